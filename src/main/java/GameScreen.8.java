import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Raycast game screen. levels[] holds each actor's state: below 20 alive (walk or attack frame),
 * 20 to 23 dying, 24 dead.
 */
public class GameScreen extends GameCanvas implements Runnable
{
	public int x;
	private int heading= 0;
	private int scrollY;
	private int frameCounter;
	private int playerX = 0;
	private int playerY = 0;
	private byte stage;
	private short health;
	private short playerCell;
	public int cameraY;
	public short count;
	public int mapWidth;
	public int mapHeight;
	public int tileTypes[];
	public byte damageTable[][];
	public short bulletY[];
	public byte animFrames5[];
	public byte buffer[];
	public byte colorMap[];
	public short angles[];
	public short enemyIndex[];
	public short cellOffsets[][];
	public short elementData[][];
	public short actorSpeeds[];
	public int fov;
	public short enemyData[][];
	public byte animFrames3[][][];
	private short bonus;
	public byte enemyCount;
	public short actorIndexes[];
	public short actorStats[][];
	public long checksums[];
	private byte levels[];
	private byte gameState=0;
	private int flashColor;
	private byte cellOffsets4[][];
	private int counterD;
	private int counterC;
	private int scoreTotal;
	private int counterF;
	private boolean hasVisible;
	private Hashtable cacheTable;
	private byte cooldown;
	private byte flashMode;
	private boolean flipFlag;
	private byte cellVisited[];
	private byte flashPhase;
	private byte exitCount;
	private byte pendingEvent;
	private byte cellData2[][];
	private Random random;
	private byte keyCount;
	public short sinTable[];
	public short atanTable[];
	
	/**
	 * Applies the current stage's damage to the 3x3 block of cells around cellnr. Cells off the
	 * map are skipped, including columns that would wrap to the next row. Each cell hits at most
	 * one target, and the player is only hit when the cell is none of the other target types.
	 */
	private void damageNearby(int cellnr)
	{
		
		int xx= cellnr%mapWidth;
		int startX= xx-1;
		int endX= xx+2;
		int yy= (int)(cellnr/mapWidth);
		int startY= yy-1;
		int endY= yy+2;
		int index;
		for(int mapY= startY; mapY< endY; mapY++)
		{
			for(int mapX= startX; mapX< endX; mapX++)
			{
				index= mapY*mapWidth + mapX;
				if(mapY< 0 || mapX< 0 || mapX >=mapWidth || mapY >= mapHeight)
				{
                    continue;
                }
                if(tileTypes[index]==-20 && levels[actorSpeeds[index]] < 20)
                {
                    actorStats[actorSpeeds[index]][0]-= damageTable[stage][0];
					// A surviving actor gets a hit flag. A killed actor sets [15], which
					// updateEntities turns into the dying state.
					if(actorStats[actorSpeeds[index]][0] > 0)
					{
						actorStats[actorSpeeds[index]][6]= 1;
					}
					else
					{
						actorStats[actorSpeeds[index]][15]= 1;
					}					
                }
                else if(tileTypes[index]==-30)
                {
                	// [2] marks this object as destroyed, so further hits on it are ignored.
                	if(cellData2[actorSpeeds[index]][2]==0)
                	{
                		cellData2[actorSpeeds[index]][0] -= damageTable[stage][0];
                		cellData2[actorSpeeds[index]][1]= 1;
                		if(cellData2[actorSpeeds[index]][0] <= 0)
                		{
                			cellData2[actorSpeeds[index]][2]= 1;
                		}
                	}
                }
                else if(gameState == 5 && tileTypes[index]==-3 && colorMap[actorSpeeds[index]]==13)
                {
                	elementData[actorSpeeds[index]][2]= 1;
                }
                else if(index==playerCell)
                {                    
                    applyDamage(damageTable[stage][0]);
                }  
			}
		}
		
	}
	
	
	/**
	 * Advances one sprite a step. Returns true when the sprite is finished and its slot has been
	 * set to null.
	 */
	private boolean updateSprite(int i, int distMain, int absDx, int absDy)
	{
		boolean isDone= false;
		int distC;
		int tries=0;

		
		// A negative [9] means the sprite has finished moving, and [15] selects its end behaviour.
		if(enemyData[i][9]<0)
		{
			switch(enemyData[i][15])
			{
			case 0:
					
					enemyData[i][24]--;	//count1
					if(enemyData[i][24] > 0)
					{
						// copy this sprite into the first free slot
						byte index2=0;
						while(index2<120)
						{
							if(enemyData[index2]!=null)
							{
								index2++;
								continue;
							}
							setSpriteAttributes((short)index2, enemyData[i][0], enemyData[i][1],
									 enemyData[i][2],enemyData[i][3],
									 enemyData[i][16], (byte)1, enemyData[i][24]); //count1
							
							enemyData[index2][4]= enemyData[i][4];
							enemyData[index2][5]= enemyData[i][5];
							
							enemyData[index2][8]= enemyData[i][8];
							enemyData[index2][9]= enemyData[i][9];
							
							enemyData[index2][15]= -1;
							enemyData[index2][18]= enemyData[i][18];
							enemyData[index2][19]= enemyData[i][19];
							enemyData[index2][22]= (short)(random.nextInt() %8);
							enemyData[index2][23]= (short)-Math.abs(random.nextInt() %6);
							
							break;
						}
					}
					break;
								
				case 1:
					{
						if(enemyData[i][24]==3) //count1
						{
							int intIndex= cellIndex(enemyData[i][4], enemyData[i][5]);					
							damageNearby(intIndex);
						}
					}
					break;
					
				case 3:
					isDone= true;
					break;

				default:
					break;
			}
		}
		else
		{
			distC= enemyData[i][9];
			if(distC==0)
			{
				if(enemyData[i][20]==1)
				{
					enemyData[i][9]= 6;
				}
				else
				{
					// Step count grows by one per 64 units of depth. For example, distMain 200
					// gives 3 + 1 = 4 steps, and this value is never below 1.
					enemyData[i][9]= (short)((Math.abs(distMain)>>6)+1);
					//=1 at dist 0-63; ... =9 at dist. 512-576
					
					if(enemyData[i][9]==0)
					{
						enemyData[i][9]= 1;
					}
				}
				// Per-step increments use integer division, so the remainder is dropped. For
				// example, a gap of 100 over 4 steps moves 25 per frame, and a gap of 10 over 4
				// steps moves 2 per frame.
				enemyData[i][6]= (short)((enemyData[i][2]-enemyData[i][4])/enemyData[i][9]);//xAdd= (x2-x1)/distC
				enemyData[i][7]= (short)((enemyData[i][3]-enemyData[i][5])/enemyData[i][9]);//yAdd= (y2-y1)/distC				
			}
			else if(distC>0)
			{
				if(enemyData[i][20]==1)
				{
					enemyData[i][22]= enemyData[i][4];
					enemyData[i][23]= enemyData[i][5];
				}
				enemyData[i][4]= (short) (enemyData[i][4] + enemyData[i][6]);//xAdd			
				enemyData[i][5]= (short) (enemyData[i][5] + enemyData[i][7]);//yAdd
				enemyData[i][8]++;
			}
					
			// For these sprites [18] shrinks by 8 down to 0. [19] falls by 4 until it reaches -6
			// or below, then rises by 5 each step.
			if(enemyData[i][20]==1)
			{
				if(enemyData[i][9] > 0)
				{
					enemyData[i][18] -= 8;
					if(enemyData[i][18] < 0)
					{
						enemyData[i][18] =0;
					}
					if(enemyData[i][21]==1)
					{
						enemyData[i][19] -=4;
						if(enemyData[i][19] <= -6)
						{
							enemyData[i][21]= -1;
						}
					}
					else if(enemyData[i][21]==-1)
					{
						enemyData[i][19] += 5;
					}
					if(enemyData[i][8]==enemyData[i][9])
					{
						enemyData[i][9]= -1;
						enemyData[i][15]= -1;
					}
				}
			}
			else if(enemyData[i][8] > enemyData[i][9] || absDx <= 60 && absDy <= 60)
			{
				// close to the player: hit it
				if(absDx <= 60 && absDy <= 60)
				{
					applyDamage(actorStats[enemyData[i][16]][1]);
				}
				isDone= true;
			}

			
			if(isDone==false)
			{
				short cell= cellIndex(enemyData[i][4], enemyData[i][5]);
				// Hits a wall (tile >= 0) or a door that is not open (frame other than 2).
				if(tileTypes[cell] >=0 || tileTypes[cell]==-15 && animFrames5[actorSpeeds[cell]] != 2)
				{
					if(enemyData[i][20]==1)
					{
						// step back to the previous position
						enemyData[i][9]= -2;
						enemyData[i][15]= -1;
						
						enemyData[i][4]= enemyData[i][22];
						enemyData[i][5]=enemyData[i][23];
						enemyData[i][22]= 0;
						enemyData[i][23]=0;
						
						isDone= false;
					}
					else
					{
						isDone= true;
					}
				}
			}
		} 
		
		if(isDone==true)
		{
			if(enemyData[i][20] == 1
			&& enemyData[i][24]==0
			&& gameState==5
			&& keyCount==0)
			{
				pendingEvent= (byte)8;
				prepareFrame();
				// keyCount becomes -1 here, so this event fires at most once while keyCount stays
				// non-zero.
				keyCount--;
			}			
			enemyData[i]= null;
		}
		
		return isDone;
	}
	
	private void projectSprites()
	{
		//Here we search for Sprites that can be
		//visible for the viewer and calculate their
		// screen position as If viewer was looking north
		
		int newX= 0, newY= 0;
		int rotCos= 0, rotSin= 0;
		// visible angles: heading-41 .. heading+41
		int beginLine= heading - 41;
		int endLine= heading + 41;
		int facing= 0;
		int value= 0;
		int deathIndex= 0;
		int visibleEnemies= 0;
		int midScreen= 0, currentTile= 0, height= 0;
		byte overflow= 0;
		int shootingTile= 0;
		
		if(beginLine < 0)
		{
			beginLine += 360;
			endLine += 360;
		}
		if(endLine > 360)
		{
			overflow= (byte)(endLine-360);
		}
		
  		for(int index=0; index <bonus;index++)
  		{
  			int index2= index;
  			if(enemyData[index]==null)
  			{
  				continue;
  			}
  			
   			int angleSprite= 360-enemyData[index2][17];
   			if(angleSprite >= 360)
   			{
   				angleSprite -= 360;
   			}
   			
        	int dx= enemyData[index2][4] - playerX;
        	int dy= enemyData[index2][5] - playerY;
        	int absDx= Math.abs(dx);
        	int absDy= Math.abs(dy);
        	
        	//swap in case of 0
        	if(absDx==0)
        	{
        		absDx= 1;
        	}
        	if(absDy==0)
        	{
        		absDy= 1;
        	}
        	
        	int arc1;
        	if(absDx >= absDy)
        	{
        		// The smaller delta over the larger, scaled by 1024, stays within 0..1024, so
        		// atanTable needs 1025 entries. The result is 0..90 degrees and is mapped to a
        		// quadrant below.
        		int area1= (absDy << 10) / absDx;
        		arc1=atanTable[area1];
        	}
        	else
        	{
        		int area1= (absDx << 10) / absDy;
        		arc1=90-atanTable[area1];
    		}
        	short baseArc= (short)arc1;
				   		
        	if(dy < 0)
        	{
        		if(dx >= 0)
        		{
        			arc1=360 -arc1;
        		}
        		else
        		{
        			arc1+=180;
        		}        		
        	}
        	else if(dx < 0)
        	{
        		arc1 = 180 - arc1;
        	}
        	
        	// Keeps the view cone contiguous across 0 degrees. For example, heading 10 gives a
        	// cone of 329 to 411 and overflow 51, so a sprite at 20 degrees becomes 380 and falls
        	// inside it.
        	if(arc1 < overflow)
        	{
	        	arc1 += 360;
        	}
        	
        	// shift the sprite position along its own angle, then rotate it into view space
        	int rotX= dx + (-(cos(enemyData[index2][17]) << 1) + (baseArc-41)*sinTable[enemyData[index2][17]] >> 12);
        	int rotY= dy + (-(sinTable[enemyData[index2][17]] << 1) - (baseArc-41)*cos(enemyData[index2][17]) >> 12);
        	int distMain= (rotX*cos(angleSprite) >> 12) - (rotY*sinTable[angleSprite] >> 12);
        	
        	boolean onGrid= updateSprite(index2, distMain, absDx, absDy);
        	
        	// When updateSprite returns true it has already nulled this slot, so nothing below may
        	// touch enemyData[index2].
        	if(onGrid==false)
        	{
				enemyData[index2][12]= (short)distMain;
				
				if(enemyData[index2][16] == -10)
				{
					if(enemyData[index2][9]>0) //distC
					{
						if(enemyData[index2][15]!=-1)
						{
							// While moving, frames cycle 0..2. When idle, frames cycle 0..3 via &
							// 3. A -1 frame restarts at 0.
							enemyData[index2][15]=(short)((enemyData[index2][15]+1)%3);
						}
						else
						{
							enemyData[index2][15]=0;							
						}
					}
					else
					{
						if(enemyData[index2][24]== 4
						&& enemyData[index2][15]==-1
						&& cooldown <=0)
						{
							// flashMode is 0 or 4 at random, and flipFlag is then forced true
							// either way. cooldown 6 blocks retriggering for six decrements.
							flipFlag= (random.nextInt() %2)==0? false: true;
							flashMode= (byte)(flipFlag? 4: 0); 
						    flipFlag= true;
						    if(flashPhase ==-1)
						    {
						    	flashPhase= 0;
						    }
						    flashColor=0xFFFFFF; 
						    cooldown= 6;
						}						
						enemyData[index2][15]= (short)((enemyData[index2][15]+1)&3);
					}
				}
				else
				{
					switch(colorMap[actorIndexes[enemyData[index2][16]]])
					{
					case 0:
						if(enemyData[index2][15]==3 )
						{
							enemyData[index2][15]=1;
						}
						else
						{
                            if(levels[enemyData[index2][16]]<2 && enemyData[index2][15]==0)
                            {
                            	enemyData[index2][15]=(short)(levels[enemyData[index2][16]]-1);
                            }
                            else
                            {
                            	enemyData[index2][15] +=1;
                        	}                            
						}
						break;
					case 2:
	                    if(enemyData[index2][15]==3)
	                    {
	                        enemyData[index2][15]-=1;
	                    }
	                    else if(enemyData[index2][15]==2)
	                    {
	                        enemyData[index2][15] +=1;
	                    }
	                    else
	                    {
	                        if(levels[enemyData[index2][16]]<20)
	                        {
	                        	enemyData[index2][15]=(short)(levels[enemyData[index2][16]]-1);
	                        }
	                        else
	                        {
                                enemyData[index2][15] +=1;
                            }                            
	                    }
	                    break;
					case 3:
	                    enemyData[index2][15]=(short)((enemyData[index2][15]+1)%3);
	                    break;
					default:
						break;
					}
				}

				try
				{				
					if(arc1 >=beginLine && arc1 <=endLine)
					{
						hasVisible=true;
						// Maps the angle offset from the cone's right edge to a column, clamped to
						// 0..131.
						int column= ((endLine-arc1) <<12)/fov;
																		
						if(column < 0)
						{
							column = 0;
						}
						else if(column > 131)
						{
							column = 131;
						}
						int spreadFactor=0;
						short arm3= 0;
						
						//Shooting range!
						enemyData[index2][10] = (short)(13000/ (Math.abs(distMain*3) + 50));

						if(enemyData[index2][16] == -10)
						{
							int animIndex;
                            if(enemyData[index2][9]>0) //distC
							{
                                if(enemyData[index2][10] > 30)
								{
									enemyData[index2][10] = 30;
									if(enemyData[index2][15]==2)
									{
										enemyData[index2][10] =(short)((enemyData[index2][10]<<2)/5);
									}                                	
                                }
								animIndex=3;
							}
							else
							{
                            	switch(enemyData[index2][15])
                            	{
	                            	case 0:
	                                    // spreadFactor is how much the frame enlarged the size. It
	                                    // is halved below and raises the sprite on screen.
	                                    spreadFactor= (short)(enemyData[index2][10]*6/5 - enemyData[index2][10]);
	                                    enemyData[index2][10] = (short)(enemyData[index2][10]*6/5);
	                                    break;

	                            	case 1:
	                                    spreadFactor= (short)((enemyData[index2][10]<<3)/5 - enemyData[index2][10]);
	                                    enemyData[index2][10] = (short)((enemyData[index2][10]<<3)/5);
	                                    break;

	                            	case 2:
	                            		spreadFactor= (short)((enemyData[index2][10]<<1) - enemyData[index2][10]);
	                                    enemyData[index2][10] = (short)(enemyData[index2][10]<<1);
	                                    break;

	                            	case 3:
	                                    spreadFactor= (short)((enemyData[index2][10]<<1) - enemyData[index2][10]);
	                                    enemyData[index2][10] = (short)(enemyData[index2][10]<<1);
	                                    break;

	                            	default:
	                            		break;
                            	}
                            	if(enemyData[index2][10] > 60)
								{
									spreadFactor =0;
									enemyData[index2][10] = 60;
								}                            	
								animIndex=4;
								spreadFactor >>=1;
							}
							// Width is the frame's width/height ratio times the size.
							value= animFrames3[animIndex][enemyData[index2][15]][0]*enemyData[index2][10]/animFrames3[animIndex][enemyData[index2][15]][1];

							if(enemyData[index2][24] < 4	//count1 < 4
							&& enemyData[index2][9]==-2)
							{
								arm3= enemyData[index2][22];
								spreadFactor -=enemyData[index2][23];
							}
							else
							{
								arm3= 0;
							}        								  
						}
						else
						{
                        	switch(colorMap[actorIndexes[enemyData[index2][16]]])
                        	{
                        	case 0:
                        		if(enemyData[index2][15]==0 && enemyData[index2][10] > 10)
                        		{
                        			enemyData[index2][10] = 10;
                        		}
                        		else if(enemyData[index2][15]==1 && enemyData[index2][10] > 14)
                        		{
                        			enemyData[index2][10] = 14;
                        		}
                        		else if(enemyData[index2][10] > 24)
                        		{
                        			enemyData[index2][10] = 24;
                        		}
								value= animFrames3[2][enemyData[index2][15]][0]*enemyData[index2][10]/animFrames3[2][enemyData[index2][15]][1];
								break;

                        	case 2:
                        		if(enemyData[index2][15]==0
                        			&& enemyData[index2][10] > 10)
                        		{
                        			enemyData[index2][10] = 10;
                        		}
                        		else if(enemyData[index2][15]==1
                                		&& enemyData[index2][10] > 16)
                        		{
                        			enemyData[index2][10] = 16;
                        		}
                        		else if(enemyData[index2][10] > 30)
                        		{
                        			enemyData[index2][10] = 30;
                        		}
                        		value= enemyData[index2][10];
                        		break;
                                                         
                            case 3:
                                if(enemyData[index2][10] > 30)
                                {
                                	enemyData[index2][10] = 30;
                                }
                                value= animFrames3[1][enemyData[index2][15]][0]*enemyData[index2][10]/animFrames3[1][enemyData[index2][15]][1];
                                break;

                            default:
                            	break;
                        	}
						}
						
                        // Smaller (farther) sprites sit lower. For example, size 30 with no
                        // offsets gives 6 + 35 = 41.
                        enemyData[index2][13] = (short)(6+ ((100 - enemyData[index2][10])>>1) + enemyData[index2][19] - spreadFactor);
							
						if(value > 0)
						{
							int fromLine= column-(value>>1);
							int toLine= fromLine+value;

							// drawn only where it is nearer than what is already in those columns
							if((fromLine >= 0 && fromLine <= 131 && bulletY[fromLine>>1] > distMain)
								||(toLine >=0 && toLine <=131 && bulletY[toLine>>1] > distMain))
							{
	                            enemyIndex[visibleEnemies]= (short)index;
	                            enemyData[index2][14] = (short)(column +enemyData[index2][18] + arm3);
	                            enemyData[index2][11] = (short)value;
	                            
	                            visibleEnemies++;																
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
        	}
        }        	
   	}

	public short chooseDirection(int x, int y, short dir, int actorIndex)
	{
		int xa= 0, ya= 0;
		short newDir=dir;
		int angle4= heading;
		int distX=0, distY=0;
		int xdif, ydif;
		int absX, absY;
		int angle2;
		int angle3;
		
		xdif= playerX-x;
		ydif= playerY-y;
		
		absX= Math.abs(xdif);
		absY= Math.abs(ydif);
		
		// When the actor shares an axis with the player, the current direction is kept.
		if(absX ==0 || absY==0)
		{
			return dir;
		}
		
		if(absX >= absY)
		{
			angle2= (absY << 10);
			angle2 /= absX;
			angle2=atanTable[angle2];
		}
		else
		{
			angle2= (absX << 10);
			angle2 /= absY;
			angle2=90-atanTable[angle2];
		}
        	
		if(ydif < 0)
		{
			if(xdif >= 0)
			{
				angle2=360 -angle2;
			}
			else
			{
				angle2+=180;
			}
        }
        else if(xdif < 0)
        {
        	angle2 = 180 - angle2;
        }
        	        	
        // direction from the actor's own angle
        angle3=actorStats[actorIndex][10]-180;
			
        if(angle3 < 0)
		{
        	angle3= (short)(angle3+360);
    	}					
			
		if(angle3 >=0 && angle3 <360/4)
		{
			newDir=1;
		}
        else if(angle3 >=360/4 && angle3 <2*360/4)
		{
			newDir=2;
		}
        else if(angle3 >=2*360/4 && angle3 <3*360/4)
		{
			newDir=3;
		}
        else if(angle3 >=3*360/4)
		{
			newDir=0;
		}
        	
		return newDir;
	}

	private void updateEntities()
	{
		int cell= 0;
		int alpha= 0;
		int angle= 0;
		int currentPos= -1;
		int dist= 0;
		boolean turnRight= false;
		long nowmillis= System.currentTimeMillis();
		int someX= 0, someY= 0;
       	
       	try
       	{       	
			for(int index= 0; index< enemyCount; index++)
			{
				short indexPos= angles[actorIndexes[index]];
				
				// The kill flag set by damageNearby starts the dying sequence at 20.
				if(actorStats[index][15]==1)
				{
					levels[index]= 20;
					actorStats[index][15]= -1;
					actorStats[index][5]= -1; //enemyMoving
				}
				else
				{
					if(levels[index]< 20)
					{
						if(actorStats[index][8]==-1)
						{
							int steps= 0;
						   	int tries= 0;

						   	// actor in the player's area: choose its direction by distance, or stop and target the player
							if(actorStats[index][12]==cellVisited[playerCell] && cellVisited[playerCell]!=-1)
							{
								int farLimit;
								int nearLimit;
								if(colorMap[actorIndexes[index]]==1)
								{
									farLimit= 96;
									nearLimit= 64;
								}
								else
								{
									farLimit= 120;
									nearLimit= 90;
								}
								if(actorStats[index][11] < 280 && actorStats[index][11] > farLimit)
								{
									actorStats[index][4]= chooseDirection(cellOffsets[0][actorIndexes[index]], cellOffsets[1][actorIndexes[index]], actorStats[index][4], index);
								}
								else if(actorStats[index][11] < nearLimit)
								{
									actorStats[index][4]= (short)(chooseDirection(cellOffsets[0][actorIndexes[index]], cellOffsets[1][actorIndexes[index]], actorStats[index][4], index)+2 & 3);
								}
								else if(actorStats[index][11] >= nearLimit && actorStats[index][11] <= farLimit)
								{
									actorStats[index][13]= 1;
									actorStats[index][8]= (short)levels[index];
									actorStats[index][7]= playerCell;
									levels[index]= 0;
									// Backdates the actor's timestamp by [3]*100 + 1 ms from now.
									// The continue skips movement and the [5] reset at the end of
									// the loop.
									checksums[index]= nowmillis - actorStats[index][3]*100 - 1L;
									continue;
								}
							}

						   	boolean cellHit;
						   	do
						   	{
								cellHit= false;
								shiftCells(actorStats[index][4], actorIndexes[index], actorStats[index][2]);
								// Position is shifted by half the map extent and Y is flipped.
								// Cells are 128 units wide, hence the >> 7.
								int cellX= cellOffsets[0][actorIndexes[index]] + (mapWidth<<6) + cellOffsets4[actorStats[index][4]][0];
								cell= ((mapHeight<<6) - cellOffsets[1][actorIndexes[index]] + cellOffsets4[actorStats[index][4]][1] >> 7)*mapWidth
										+ (cellX >> 7);
															 			
						   		// A cell blocks if it is neither the actor's own cell, empty (-1)
						   		// nor a door, or if it is a door that is not open.
						   		if(angles[actorIndexes[index]]!= cell && tileTypes[cell] != -1 && tileTypes[cell] != -15
						   		|| tileTypes[cell]==-15
						   			&& animFrames5[actorSpeeds[cell]] != 2)
								{
						   			cellHit=true;
								}
																
								if(cellHit==true)
								{
									// Undoes the probe move by shifting in the opposite direction
									// before turning.
									shiftCells((actorStats[index][4]+2)%4, actorIndexes[index], actorStats[index][2]);
									
									if(tries==0)
									{
										// The turn side is chosen once per blocked move, from the
										// parity of the current second, and kept for all retries.
										turnRight= System.currentTimeMillis()/1000%2==1;
									}
									else if(tries > 3)	//enemy continues blocked
									{
										break;
									}
									
									actorStats[index][4]= (short)turnDirection(actorStats[index][4], turnRight);
				
									cellHit=true;
									tries++;
								}
								else
								{
									break;   	   	   	
								}
						   	}while(cellHit==true);
							
							actorStats[index][12]= (short)cellVisited[cell]; //route
							// Walk frames cycle within a group of four. For example, levels 5
							// gives walkBase 4 and next value 6, levels 7 wraps to 4, and levels 0
							// to 3 stay in 0 to 3 because (-4 >> 2) << 2 is -4.
							int walkBase= ((levels[index]-4)>>2<<2)+4;
							levels[index]= (byte)(((levels[index]+1)&3)+walkBase);
																	
							if(tries < 4)
							{
								Short oldIndex= new Short(indexPos);
								boolean isRight= false;
								// The door id must be cached before this cell is overwritten with
								// -20, or the door cannot be restored when the actor leaves.
								if(tileTypes[cell] == -15)
								{
									cacheTable.put(new Short((short)cell), new Short(actorSpeeds[cell]));
								}
								// Leaving a cell that held a door puts the door back with its
								// cached id. Otherwise the old cell is cleared to -1. If the actor
								// did not change cell, the -20 below re-marks it straight away.
								if(indexPos != cell
								&& cacheTable.containsKey(oldIndex))
								{
									tileTypes[indexPos] = -15;
									actorSpeeds[indexPos] =
												(Short)cacheTable.remove(oldIndex);
									isRight= true;										   		 
								}
								if(isRight == false)
								{
									tileTypes[indexPos] = -1;
									actorSpeeds[indexPos] = -1;
								}
					                                    
								tileTypes[cell] = -20;
								actorSpeeds[cell]= (short)index;
								angles[actorIndexes[index]]= (short)cell;
								oldIndex= null;
							}
							if(actorStats[index][5]==1 && colorMap[actorIndexes[index]] != 1)
							{
								updateEnemy(nowmillis, index);
							}
						}
						else
						{
							updateEnemy(nowmillis, index);
						}
					}
					else if(levels[index] >= 20 && levels[index] < 24)
					{
						levels[index]++;
						// Actors of type 1 skip the last dying frame.
						if(colorMap[actorIndexes[index]]==1
						&& levels[index]==23)
						{
							levels[index]= 24;
						}
						if(levels[index]==24)
						{
							actorStats[index][7]= -1;
							actorStats[index][12]= -1; //route
							actorStats[index][13]= -1;
							actorStats[index][15]= -1;
							counterC++;
							counterF++;
							counterD += actorStats[index][14];
							scoreTotal += actorStats[index][14];
							
							// When the last type-3 actor dies, event 13 is raised.
							if(colorMap[actorIndexes[index]]== 3)
							{
								exitCount--;
								if(exitCount==0)
								{
                    				pendingEvent= (byte)13;
    				          		prepareFrame();                      			
								}	
							}
								                        	
							Short oldIndex= new Short(indexPos);
							int restored= 0;
							if(indexPos != cell && cacheTable.containsKey(oldIndex))
							{									
								tileTypes[indexPos] = -15;
								actorSpeeds[indexPos] =
											(Short)cacheTable.remove(oldIndex);
								colorMap[actorIndexes[index]] = -1;
							}
						}
					}
					// The moving flag is cleared every frame and must be set again before the next
					// update.
					actorStats[index][5]= -1; //enemyMoving
				}
			}
       	}
       	catch (Exception e) 
        {
            e.printStackTrace();
        }
	}
	
	
}
