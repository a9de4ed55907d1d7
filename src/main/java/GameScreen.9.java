import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
   private int heading = 0;  // player's viewing angle in degrees
   private int screenWidth;
   private int canvasHeight;
   private int screenHeight;
   private int cameraX = 0;
   private int occupancy = 0;
   private byte[] resourceData;
   private byte stage;
   private short bossTimer;
   private short maxDistance;
   private short health;
   private long startTime;
   private long lastTime;
   private short currentCell;
   public int viewState;
   private byte heightOffset;
   private byte horizontalInput;
   private byte fireInput;
   private int coinCount;
   private int counter;
   private boolean fastMode = false; // set while the last move was pushed back by a collision
   public int mapWidth;
   public int mapHeight;
   public int[] tileTypes; // cell types of the map, non-negative cells block movement
   public int[] backgroundPixels;
   public int[][] colorTable;
   public byte currentLevel;
   public byte[] dataBuffer;
   public byte[] deathTimers;
   public byte[] cellOffsets2;
   public byte[] animFrames5;
   public byte[] buffer;
   public byte[] colorMap;
   public short[] enemyIndex;
   public short[] cellActors; // actor index stored for each map cell
   public byte[][][] frameData;
   public short[][] enemyData; // enemy related data
   public byte[][][] animFrames3;
   private short bonus;
   private byte gearLevel;
   public short[][] actorStats;
   private byte[][] mapTiles;
   private int[][] barBounds;
   private byte columnCount = 11;
   private int frameCounter;
   private byte facing;
   private byte animSpeed;
   private byte animPhase;
   private byte bannerHeight;
   private byte visibleRows;
   private Random random; // randomizer
   private int[][] colorPalette;
   private short[][] dotPositions;
   private short[] loadProgress; // loading progress percentage
   private byte menuState;
   public short[] sinTable;

   /**
    * Steps each actor through its states. State 1 moves the offset down to 0. State 2 waits out
    * deathTimers, which starts at 90. State 3 moves the offset back up to the limit. State 4
    * rests. Returns true while any actor is in state 1 or 3, and does nothing when deathTimers is
    * null.
    */
   public boolean updateActorStats() {
      var anyDestroyed = false;
      if (deathTimers != null) {
         for (var i = 0; i < animFrames5.length; i++) {
            // Bits 5-6 of buffer set the pace. Value 1 moves 8 per call up to a limit of 64; any
            // other value moves 16 up to 127.
            var value = ((buffer[i] >> 5) & (byte)3);    
            if (animFrames5[i] == 1) {
               if (cellOffsets2[i] <= 0) {
                  cellOffsets2[i] = 0;
                  animFrames5[i] = 2;
                  // From 64 in steps of 8, the offset reaches 0 after 8 calls; 90 calls of waiting
                  // follow.
                  deathTimers[i] = 90;
               } else {
                  if (value == 1)
                     cellOffsets2[i] -= 8;
                  else
                     cellOffsets2[i] -= 16;
               }
               anyDestroyed = true;
            } else if (animFrames5[i] == 3) {
               var limit = value == 1 ? 64 : 127;
               if (cellOffsets2[i] >= limit) {
                  cellOffsets2[i] = (byte)limit;
                  animFrames5[i] = 4;
               } else {                  
                  if (value == 1)
                     cellOffsets2[i] += 8;
                  else {
                     cellOffsets2[i] += 16;
                     // Adding 16 to a byte near 127 wraps it negative, for example 120 + 16 gives
                     // -120. A non-positive result therefore means the limit was passed, and the
                     // offset is set to 127.
                     if (cellOffsets2[i] <= 0)
                        cellOffsets2[i] = (byte)limit;
                  }
               }               
               anyDestroyed = true;
            } else if (animFrames5[i] == 2) {
               if (deathTimers[i] == 0)
                  animFrames5[i] = 3;
               else if (deathTimers[i] > 0)
                  deathTimers[i]--;
            } 
         }
      }
      
      return anyDestroyed;
   }
   
   public boolean movePlayer() {
      int step = 0;
      int stepY = 0;
      int targetX = 0;
      int targetY = 0;
      int nextCell = 0;
      int transformedX = 0;
      int transformedY = 0;
      int xo2 = 0;
      int yo2 = 0;
      int adjustCellAX = 0;
      int adjustCellAY = 0;
      var moved = false;   
      if (fireInput == 1)
         stepY = counter;
      else if (fireInput == -1)
         stepY = -counter;
         
      if (heightOffset == 1)
         step = counter;
      else if (heightOffset == -1)
         step = -counter;

      // player rotation
      if (horizontalInput != 0) {
         heading += horizontalInput == 1 ? -coinCount : coinCount;
         // One wrap is enough only while coinCount stays below 360.
         if (heading >= 360)
            heading -= 360;
         else if (heading < 0)
            heading += 360;
         moved = true;
      }
      
      if (step == 0 && stepY == 0) {
         // Standing still on a -15 cell restarts its actor at state 1 once the actor has reached
         // state 3 or later. This applies only to actors whose dataBuffer value is 2 or less.
         if (tileTypes[currentCell] == -15 && dataBuffer[cellActors[currentCell]] <= 2 && animFrames5[cellActors[currentCell]] >= 3)
            animFrames5[cellActors[currentCell]] = 1;
      } else {
         // heading indexes the tables directly, so it must stay within 0..359. The products are
         // shifted right by 12 below, so table entries carry 12 fractional bits.
         int offsetX = step * cosLookup(heading) - stepY * sinTable[heading];
         int offsetY = stepY * cosLookup(heading) + step * sinTable[heading];
         // Converts camera coordinates, which are centred on the map and have Y opposite to map
         // rows, into map units of 128 per cell with cell 0 at the origin.
         transformedX = cameraX + (mapWidth << 6);
         transformedY = (mapHeight << 6) - occupancy;
         targetX = transformedX + (offsetX >> 12);
         targetY = transformedY - (offsetY >> 12);
         // first step
         nextCell = (((targetY) >> 7) * (mapWidth)) + (targetX >> 7); 
         
         // A -3 cell whose actor has colour map value 0x12 ends the move at once through
         // onMenuAction(2), and the position is left unchanged.
         if (tileTypes[nextCell] == (byte)-3) {
            if (colorMap[cellActors[nextCell]] == 0x12) {
               onMenuAction(2);
               return true;
            }
            
            applyEffect(cellActors[nextCell]);
         }
         
         if (tileTypes[nextCell] >= 0 || (tileTypes[nextCell] == -15 && animFrames5[cellActors[nextCell]] != 2)) {
            // a -15 cell only lets the player through in state 2
            if (tileTypes[nextCell] == -15 && dataBuffer[cellActors[nextCell]] <= 2) {
               if (animFrames5[cellActors[nextCell]] >= 3) {
                  animFrames5[cellActors[nextCell]] = 1;
               }
            }

            var transformedCellX = ((nextCell % (mapWidth)) << 7);
            var transformedCellY = ((nextCell / mapWidth) << 7);
            // The target cell is blocked. On each axis, work out the move that puts the target 46
            // units outside that cell on the side it came from: the radius is 45 and a cell is 128
            // units wide. Moving right into a cell at x 256 with target 270 gives -(14 + 46) =
            // -60, which lands at 210.
            if (targetX > transformedX)
               adjustCellAX = -((targetX - transformedCellX) + 45 + 1);
            else if (transformedX >= targetX)
               adjustCellAX = (transformedCellX + 128) - targetX + 45 + 1;
   
            if (targetY > transformedY)
               adjustCellAY = -((targetY - transformedCellY) + 45 + 1);
            else if (transformedY >= targetY)
               adjustCellAY = (transformedCellY + 128) - targetY + 45 + 1;
   
            var absCellX = Math.abs(adjustCellAX);
            var absCellY = Math.abs(adjustCellAY);
            // push back along the axis with the smaller correction
            if (absCellX > absCellY)
               targetY += adjustCellAY;
            else
               targetX += adjustCellAX;
            
            nextCell = (((targetY) >> 7) * (mapWidth)) + (targetX >> 7);  // second step
            
            if (tileTypes[nextCell] >= 0 || (tileTypes[nextCell] == -15 && animFrames5[cellActors[nextCell]] != 2)) { // still blocked, try the other axis
               // Undo the first correction and apply the other one. If that cell is also blocked,
               // the step below applies both corrections.
               if (absCellX > absCellY) {
                  targetY -= adjustCellAY;
                  targetX += adjustCellAX;
               } else {
                  targetX -= adjustCellAX;
                  targetY += adjustCellAY;
               }
               // third step
               nextCell = (((targetY) >> 7) * (mapWidth)) + (targetX >> 7);
               if (tileTypes[nextCell] >= 0 || (tileTypes[nextCell] == -15 && animFrames5[cellActors[nextCell]] != 2))
                  if (absCellX > absCellY)
                     targetY += adjustCellAY;
                  else
                     targetX += adjustCellAX;
            }
            fastMode = true;
         }
         nextCell = (((targetY) >> 7) * (mapWidth)) + (targetX >> 7);
         
         var cellA = nextCell - 1; // cell at horizontal left
         var cellB = nextCell + 1; // cell at horizontal right
         
         int adjustX = 0;
         int adjustY = 0;
         
         int cX = Math.abs(targetX) & 0x7f; // offset inside the cell
         int cY = Math.abs(targetY) & 0x7f; // offset inside the cell
         // A radius of 45 reaches into the left neighbour when the offset is 45 or less, and into
         // the right one when it is 83 (128 - 45) or more. A solid neighbour pushes the offset to
         // 46, so cX 30 gets +16.
         if (cX <= 45) {
            if (tileTypes[cellA] < 0 && (tileTypes[cellA] != -15 || animFrames5[cellActors[cellA]] == 2))
               xo2 = -1;
            else {
               if (tileTypes[cellA] == -15 && dataBuffer[cellActors[cellA]] <= 2) {
                  if (animFrames5[cellActors[cellA]] >= 3)
                     animFrames5[cellActors[cellA]] = 1;
               }
               adjustX = 45 - cX + 1;
               xo2 = 1;
            }
         } else if (cX >= 83) {
            if (tileTypes[cellB] < 0 && (tileTypes[cellB] != -15 || animFrames5[cellActors[cellB]] == 2))
               xo2 = -1;
            else {
               if (tileTypes[cellB] == -15 && dataBuffer[cellActors[cellB]] <= 2) {
                  if (animFrames5[cellActors[cellB]] >= 3)
                     animFrames5[cellActors[cellB]] = 1;
               }
               // This pulls the offset back to 82, so cX 100 gets -18.
               adjustX = -(45 - (128 - cX) + 1);
               xo2 = 1;
            }
         }
         
         var cellC = nextCell - mapWidth; // cell at vertical top
         var cellD = nextCell + mapWidth; // cell at vertical bottom

         if (cY <= 45) { // top edge
            if (tileTypes[cellC] < 0 && (tileTypes[cellC] != -15 || animFrames5[cellActors[cellC]] == 2))
               yo2 = -1;
            else {
               if (tileTypes[cellC] == -15 && dataBuffer[cellActors[cellC]] <= 2) {
                  if (animFrames5[cellActors[cellC]] >= 3)
                     animFrames5[cellActors[cellC]] = 1;
               }
               adjustY = 45 - cY + 1;
               yo2 = 1; 
            }
         } else if (cY >= 83) { // bottom edge
            if (tileTypes[cellD] < 0 && (tileTypes[cellD] != -15 || animFrames5[cellActors[cellD]] == 2))
               yo2 = -1;
            else {
               if (tileTypes[cellD] == -15 && dataBuffer[cellActors[cellD]] <= 2) {
                  if (animFrames5[cellActors[cellD]] >= 3)
                     animFrames5[cellActors[cellD]] = 1;
               }
               adjustY = -(45 - (128 - cY) + 1);
               yo2 = 1;
            }
         }
         // diagonal check
         if (xo2 < 0 && yo2 < 0) {
            if (cX <= 45)
               nextCell -= 1;
            else
               nextCell += 1;
            
            int diagonalCell;
            if (cY <= 45)
               diagonalCell = nextCell - mapWidth;
            else
               diagonalCell = nextCell + mapWidth;
            
            if (tileTypes[diagonalCell] >= 0) {
               int adx = 0;
               if (cX <= 45) 
                  adx = Math.abs(transformedX - targetX);
               else
                  adx = -Math.abs(transformedX - targetX);
               
               int ady = 0;
               if (cY <= 45)
                  ady = Math.abs(transformedY - targetY);
               else
                  ady = -Math.abs(transformedY - targetY);
               
               if (Math.abs(adx) < Math.abs(ady))
                  targetY += ady;
               else
                  targetX += adx;
               
               adjustX = 0;
               adjustY = 0;
            }
         }
         if (adjustX != 0) {
            targetX += adjustX;
            fastMode = true;
         }

         if (adjustY != 0) {
            targetY += adjustY;
            fastMode = true;
         }

         if (adjustY == 0 && adjustX == 0)
            fastMode = false;
         
         // Inverse of the conversion into map units above.
         cameraX = targetX - (mapWidth << 6);
         occupancy = (mapHeight << 6) - targetY;
         short newCellIndex = cellIndex(cameraX, occupancy);

         // entered a new cell
         if (newCellIndex != currentCell) {
            currentCell = (short)newCellIndex;
            clampCamera(currentCell);
            animPhase = 0;
         }
         
         moved = true;
      }
      
      return moved;
   }
   
   private void resetLevelData() {
      colorTable = null;
      mapTiles = null;
      frameData = null;
      animFrames3 = null;
      colorPalette = null;
      animSpeed = 0;
      visibleRows = 0;
      bannerHeight = 0;
      dotPositions = null;
      counterC();
      releaseTrigTables();
   }
   
   private void initGame() {
      // loadProgress[1] holds the percent done and is raised as each step finishes.
      loadProgress[1] = 10;
      colorTable = new int[7][];
      lastTime = System.currentTimeMillis();
      bonus = 60;
      maxDistance = 510;
      health = (short)(screenWidth * 5);
      loadFrameData();
      loadProgress[1] = 50;
      initMessages();
      resetState();
      loadProgress[1] = 60;
      loadTrigTables();
      loadProgress[1] = 80;
      barBounds[1][0] = 24;
      barBounds[1][1] = 24;
      barBounds[1][2] = screenHeight - 52;
      barBounds[1][3] = screenHeight - 52;

      colorPalette = new int[4][];
      // Each bank runs from dark to light, and a particle's [4] indexes into it.
      colorPalette[0] = new int[] {0x1788, 0x7588ec, 0xabc1ff, 0xd9e7ff};
      colorPalette[1] = new int[] {0x640066, 0xbf2dcc, 0xf266ff, 0xf9bbff};
      colorPalette[2] = new int[] {0x999600, 0xfbfa91, 0xfffec4, 0xf8f8df};         
      colorPalette[3] = new int[] {0x5c5c5c, 0x8c8c8c, 0xc4c4c4, 0xefefef};
      // Creates 100 particles of 12 shorts each. Setting [5] to 1 makes every one a warp star.
      dotPositions = new short[100][12];
      
      for (var i=0;i<dotPositions.length;i++) {
         dotPositions[i][5] = 1;
      }
      loadProgress[1] = 100;
   }
   
   private void bounceParticles() {
      int mash = screenWidth;
      int mash2 = 102;
      int dw = mash >> 1;
      int dh = mash2 >> 1;

      for (int i = 0; i < dotPositions.length; i++) {
         // Points each velocity away from the centre of the 102-row field.
         if (dotPositions[i][0] > dw) dotPositions[i][6] = (short)Math.abs(dotPositions[i][6]);
         else dotPositions[i][6] = (short)-Math.abs(dotPositions[i][6]);
         if (dotPositions[i][1] > dh) dotPositions[i][7] = (short)Math.abs(dotPositions[i][7]);
         else dotPositions[i][7] = (short)-Math.abs(dotPositions[i][7]);
      }
   }
   
   private void updateSprites(short[][] particles) {
      int mash2 = 102; // height
      int miu = 0;
      int imc = 16;
      int dw = screenWidth >> 1;
      int dh = mash2 >> 1;
      int fac = (facing < 2) ? counter : -counter;
      int vimp = (fac) >> 3;
      fac = heightOffset < 1 ? coinCount : -coinCount;
      int himp = (fac) >> 2;
      
      for (int i = 0; i < particles.length; i++) {
         switch (particles[i][3]) {
            case -1: // fading in
               if (particles[i][4] >= 0) {
                  particles[i][4] -= 1;

                  if (particles[i][4] < 0) {
                     particles[i][4] = 0;
                     // Warp stars keep cycling between the two fades. Other particles respawn once
                     // their index drops below 0.
                     if (particles[i][5] != 1)
                        particles[i][3] = 2;
                     else
                        particles[i][3] = 1;
                  }
               }
               break;
            case 2:
            case 0:
               particles[i][0] = (short)(Math.abs(random.nextInt()) % screenWidth); // x
               particles[i][1] = (short)(Math.abs(random.nextInt()) % mash2); // y
               particles[i][2] = (short)((random.nextInt() & 3)); // color bank
               if (particles[i][3] == 0) {
                  particles[i][3] = (short)((random.nextInt() & 1) == 1 ? 1 : -1);
                  particles[i][4] = (short)(Math.abs(random.nextInt()) % colorPalette[particles[i][2]].length);
               } else
                  particles[i][3] = 1;

               // The position is also kept in [8] and [9] with 4 fractional bits, so slow
               // velocities build up. [10] records the spawn ring: within 20 of the centre, within
               // 40, or further out.
               if (particles[i][5] == 1) { // warp star
                  int ico;
                  int ico3;
                  if (particles[i][0] > dw - 20 && particles[i][0] < dw + 20) {
                     ico = 0;
                     ico3 = 0;
                     particles[i][10] = 1;
                  } else if (particles[i][0] > dw - 40 && particles[i][0] < dw + 40) {
                     ico = 10;
                     ico3 = 6;
                     particles[i][10] = 2;
                  } else {
                     ico = 20;
                     ico3 = 12;
                     particles[i][10] = 3;
                  }

                  // The velocity points away from the centre, so stars stream outward.
                  particles[i][6] = (short)(Math.abs(random.nextInt()) % imc + ico); // velocity x
                  particles[i][6] = (short)((particles[i][0] > dw) ? particles[i][6] : -particles[i][6]);

                  particles[i][7] = (short)(Math.abs(random.nextInt()) % imc + ico3); // velocity y
                  // 50 serves as the vertical centre here, while dh is 51.
                  particles[i][7] = (short)((particles[i][1] > 50) ? particles[i][7] : -particles[i][7]);

                  particles[i][8] = (short)(particles[i][0] << 4);
                  particles[i][9] = (short)(particles[i][1] << 4);
               }
               break;
            case 1: // fading out
               if (particles[i][4] < colorPalette[particles[i][2]].length) {
                  particles[i][4]++;

                  if (particles[i][4] == colorPalette[particles[i][2]].length) {
                     particles[i][4] = (short)(colorPalette[particles[i][2]].length - 1);
                     particles[i][3] = -1;
                  }
               }
               break;
         }

         if (particles[i][5] == 1) {// warp star
            particles[i][8] += particles[i][6];
            particles[i][9] += particles[i][7];
            particles[i][0] = (short)(particles[i][8] >> 4);
            particles[i][1] = (short)(particles[i][9] >> 4);

            // The player's speed adds horizontal drift (counter / 8, with its sign from facing).
            // Turning adds vertical drift (coinCount / 4).
            if (vimp != 0) {
               particles[i][0] += vimp;
               particles[i][8] += (short)(vimp << 4);
            }

            if (particles[i][0] < miu) {
               // A wrap moves both copies of the position. 2176 and 1664 are 136 and 104 shifted
               // left by 4.
               particles[i][0] += 136;
               particles[i][8] += 2176;

               if (particles[i][0] > dw)
                  particles[i][6] = (short)Math.abs(particles[i][6]);
               else
                  particles[i][6] = (short)-Math.abs(particles[i][6]);
            } else if (particles[i][0] >= screenWidth) {
               particles[i][0] -= 136;
               particles[i][8] -= 2176;

               if (particles[i][0] > dw)
                  particles[i][6] = (short)Math.abs(particles[i][6]);
               else
                  particles[i][6] = (short)-Math.abs(particles[i][6]);
            }

            if (himp != 0) {
               particles[i][1] += himp;
               particles[i][9] += (short)(himp << 4);
            }

            if (particles[i][1] < miu) {
               particles[i][1] += 104;
               particles[i][9] += 1664;

               if (particles[i][1] > dh)
                  particles[i][7] = (short)Math.abs(particles[i][7]);
               else
                  particles[i][7] = (short)-Math.abs(particles[i][7]);
            } else if (particles[i][1] >= mash2) {
               particles[i][1] -= 104;
               particles[i][9] -= 1664;
               
               if (particles[i][1] > dh)
                  particles[i][7] = (short)Math.abs(particles[i][7]);
               else
                  particles[i][7] = (short)-Math.abs(particles[i][7]);
            }
            
            // A star speeds up as it passes each ring. Tier 1 gains 10 and 6 inside 40 of the
            // centre, and tier 2 gains 20 and 12 beyond it, matching the spawn bases of rings 2
            // and 3.
            if (particles[i][0] > dw - 40 && particles[i][0] < dw + 40) {
               if (particles[i][10] == 1) {
                  particles[i][10]++;
                  particles[i][6] += particles[i][6] > 0 ? 10 : -10;
                  particles[i][7] += particles[i][7] > 0 ? 6 : -6;
               }
            } else {
               if (particles[i][10] == 2) {
                  particles[i][10]++;
                  particles[i][6] += particles[i][6] > 0 ? 20 : -20;
                  particles[i][7] += particles[i][7] > 0 ? 12 : -12;
               }
            }

            // left the screen: respawn and process this particle again
            if (particles[i][0] < miu || particles[i][0] > screenWidth || particles[i][1] < miu || particles[i][1] > 100) {
               particles[i][3] = 2;
               // Revisits this index so that case 2 respawns the particle in the same call.
               i--;
            }
         }
      }
   }
   
   private boolean updateEnemy(int index, int k, int enemyX, int enemyY) {
      boolean destroyed = false;
      // On the first call, [9] becomes the step count |k| / 32 (at least 1) and [7] the per-step
      // share of [3] - [5]. For example, k = 200 gives 6 steps, and a difference of 70 gives 10
      // per step.
      if (enemyData[index][9] == 0) {
         enemyData[index][9] = (short)(Math.abs(k) >> 5);
         if (enemyData[index][9] == 0)
            enemyData[index][9] = 1;
         enemyData[index][7] = (short)((enemyData[index][3] - enemyData[index][5])
               / (enemyData[index][9] + 1));
      } else if (enemyData[index][9] > 0 && enemyData[index][6] == 0) {
         // [21] advances by [19] on each call, and [8] counts calls until it passes [9].
         enemyData[index][21] += enemyData[index][19];
         enemyData[index][8]++;
      } else if (enemyData[index][6] == 1 && enemyData[index][15] == 3) {
         destroyed = true;
      }

      if (enemyData[index][6] == 0 && (enemyData[index][8] > enemyData[index][9] || k < 0))
         destroyed = true;
      
      if (enemyData[index][22] != -1) {
         // Hit box: [13] + [10] / 2 within 36..66 and [14] - [11] / 2 within 44..84, with k below
         // 128.
         int dY = enemyData[index][13] + (enemyData[index][10] >> 1);
         
         if (dY >= 36 && dY <= 66) {
            int dX = enemyData[index][14] - (enemyData[index][11] >> 1);

            if (dX >= 44 && dX <= 84 && k < 128) {
               applyDamage(enemyData[index][20]);
               destroyed = true;
            }
         }
      }
      
      // The slot is cleared and then refilled. respawnEnemy writes into enemyData[idx] after
      // setSpriteAttributes, so that call has to leave a row there.
      if (destroyed) {
         enemyData[index] = null;
         enemyIndex[index] = (short)-1;
         respawnEnemy(index);
      }
      
      return destroyed;
   }
   
   private void respawnEnemy(int idx) {
      int s;
      int d;
      int e;
      int h;
      int w;

      // gearLevel picks the spawn area. Level 0 spawns exactly at the camera, since any value % 1
      // is 0. Level 1 spawns up to 383 past the camera. Later levels spread from 0 over 880.
      switch (gearLevel) {
         case 0:
            {
               s = 1;
               d = cameraX;
               e = occupancy;
               w = 1;
               h = 1;
            }
            break;
         case 1:
            {
               s = 384;
               d = cameraX;
               e = occupancy;
               w = 96;
               h = 64;
            }
            break;
         default:
            {
               s = 880;
               d = 0;
               e = 0;
               w = 510;
               h = 96;
            }
            break;
      }
      
      gearLevel++;
      if (gearLevel > 150)
         gearLevel = 0;
      
      d = (Math.abs(random.nextInt() % s)) + d ; 
      // The absolute value of a remainder by 720 is 0..719, so temp is 640..1359.
      int temp = Math.abs(random.nextInt() % 720) + 640;
      setSpriteAttributes((short)idx, (short)d, (short)(temp), (short)d, 0, -1, (byte)2, 0);
      
      enemyData[idx][15] = (short)(random.nextInt() & 3);
      
      enemyData[idx][17] = (short)(Math.abs(random.nextInt()) % 2);
      
      // random % w can be negative, giving -(w-1)..w-1 around e. The result is stored with 5
      // fractional bits.
      enemyData[idx][18] = (short)((random.nextInt() % w + e) << 5);
      enemyData[idx][21] = enemyData[idx][18];
      enemyData[idx][19] = (short)(Math.abs(random.nextInt()) % h); 
      // [19] takes the sign of [18], so the drift carries [21] further from zero.
      enemyData[idx][19] = (short)((enemyData[idx][18] < 0) ? -enemyData[idx][19] : enemyData[idx][19]);

      // This is the damage passed to applyDamage on a hit.
      switch (enemyData[idx][17]) {
         case 0:
            enemyData[idx][20] = 6;
            break;

         case 1:
            enemyData[idx][20] = 8;
            break;

         case 2:
            enemyData[idx][20] = 10;          
            break;
      }
      
      // -1 turns off the hit check in updateEnemy for this enemy.
      enemyData[idx][22] = -1;
   }
}
