import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
	private int heading = 0;
	private int timerValue;
	private int stateValue;
	private int playerX = 0;
	private int playerY = 0;
	private short speed;
	private byte stage;
	private byte phase;
	private byte ballCol;
	private short ballTimer;
	private short cellCount2;
	private short cellIndex;
	private int camTimer;
	private byte colorIndex2;
	private short projectileType;
	public int cameraX;
	public int cameraY;
	private byte modeFlag;
	public short[] speedTable;
	public byte[] maxKeys;
	public byte[] buffer;
	public short[] visibleEntities;
	public int angleSpan;
	public short[][] entities;
	public byte[][][] enemyScales;
	private short entityCount;
	public short[][] slotTable;
	private byte gameState = 0;
	private boolean anyVisible;
	private byte[][][] cameraDeltas;
	private byte energy;
	private byte camState;
	private byte colorIndex1;
	private byte bomb;
	private byte colorIndex3;
	public short[] sinTable;
	public short[] atanTable;

	private void updateVisibleEntities() {
		int visibleCount = 0;
		int minAngle = this.heading - 41;
		int maxAngle = this.heading + 41;
		// viewAngle is 360 minus heading, brought back into 0..359 so a heading of 0 still indexes
		// sinTable.
		int viewAngle = 360 - this.heading;
		if (viewAngle >= 360) {
			viewAngle -= 360;
		}
		int worldWidth = 880;
		int worldHeight = 510;
		int marginX = 300;
		int marginY = 160;
		int leftEdge = this.playerX - marginX;
		int rightEdge = this.playerX + marginX;
		// A negative or zero right or bottom edge marks that the view crosses the far world edge.
		// The wrap tests below check for this.
		if (rightEdge > worldWidth) {
			rightEdge = -rightEdge;
		}
		int topEdge = this.playerY - marginY;
		int bottomEdge = this.playerY + marginY;
		if (bottomEdge > worldHeight) {
			bottomEdge = -bottomEdge;
		}
		for (int index = 0; index < this.entityCount; index++) {
			try {
				if (this.entities[index] == null) {
					this.initEntity(index);
				}
				this.entities[index][5] += this.entities[index][7];
				int entityX = this.entities[index][4];
				int entityY = this.entities[index][5];
				int width = 880;
				int height = 510;
				int wrapX = 320;
				int wrapY = 160;
				// wrap entity positions across the world edges near the player
				if (leftEdge < 0 || rightEdge <= 0) {
					if (this.playerX < wrapX && this.entities[index][4] > width - wrapX) {
						entityX -= width;
					}
					if (this.playerX > width - wrapX && this.entities[index][4] < wrapX) {
						entityX += width;
					}
					if (entityX != this.entities[index][4]) {
						this.entities[index][4] = (short) entityX;
					}
				}
				if (topEdge < 0 || bottomEdge <= 0) {
					if (this.playerY < wrapY && this.entities[index][5] > height - wrapY) {
						entityY -= height;
					}
					if (this.playerY > height - wrapY && this.entities[index][5] < wrapY) {
						entityY += height;
					}
				}
				int dx = entityX - this.playerX;
				int dy = entityY - this.playerY;
				int absDx = Math.abs(dx);
				int absDy = Math.abs(dy);
				// Raising a zero distance to 1 keeps both ratio divisions from dividing by zero.
				// The signs of dx and dy are unchanged.
				if (absDx == 0) {
					absDx = 1;
				}
				if (absDy == 0) {
					absDy = 1;
				}
				int angle;
				if (absDx >= absDy) {
					// Because absDx >= absDy here, the ratio is a 10-bit fraction from 0 to 1024,
					// so atanTable needs at least 1025 entries. For example, dx 200 and dy 100
					// give index 512.
					int ratio = (absDy << 10) / absDx;
					angle = this.atanTable[ratio];
				} else {
					int ratio = (absDx << 10) / absDy;
					angle = 90 - this.atanTable[ratio];
				}
				// Folds the first-quadrant angle into 0..359 using the signs of dx and dy.
				if (dy < 0) {
					if (dx < 0) {
						angle += 180;
					} else {
						angle = 360 - angle;
					}
				} else if (dx < 0) {
					angle = 180 - angle;
				}
				// Rotates the offset by the view angle using 12-bit fixed-point sine and cosine,
				// where 4096 means 1.0. The result is the entity's depth along the view direction.
				int depth = (dx * this.cosLookup(viewAngle) >> 12) - (dy * this.sinTable[viewAngle] >> 12);
				if (!this.isHidden(index, depth, absDx, absDy)) {
					// The -1 written into visibleEntities ends the list for the sort loop. A slot
					// is marked before visibleCount can reach it, and a visible entity overwrites
					// the mark.
					this.entities[index][22] = -1;
					this.visibleEntities[index] = -1;
					// Animation frame counter cycling 0, 1, 2, 3.
					this.entities[index][15] = (short) (this.entities[index][15] + 1 & 3);
					this.entities[index][12] = (short) depth;
					if (angle >= minAngle && angle <= maxAngle) {
						this.anyVisible = true;
						// Maps the 82-degree field of view onto screen columns 0..131.
						int screenX = (maxAngle - angle << 12) / this.angleSpan;
						if (screenX < 0) {
							screenX = 0;
						} else if (screenX > 131) {
							screenX = 131;
						}
						// Size shrinks with depth and is capped at 30. Depth 300 gives 13000 / 650
						// = 20, and depth 100 gives 52, which is capped to 30.
						this.entities[index][10] = (short) (13000 / (Math.abs(depth << 1) + 50));
						if (this.entities[index][10] > 30) {
							this.entities[index][10] = 30;
						}
						if (this.entities[index][6] == 1) {
							// Type 1 entities pulse by frame, scaling by 3/4, 4/5, 5/4 and 3/2.
							switch (this.entities[index][15]) {
								case 0:
									this.entities[index][10] = (short) (this.entities[index][10] * 3 >> 2);
									break;
								case 1:
									this.entities[index][10] = (short) ((this.entities[index][10] << 2) / 5);
									break;
								case 2:
									this.entities[index][10] = (short) (this.entities[index][10] * 5 >> 2);
									break;
								case 3:
									this.entities[index][10] = (short) (this.entities[index][10] * 3 >> 1);
									break;
								default:
									break;
							}
						}
						int scaleIndex = this.entities[index][17] + 5;
						int spriteWidth = this.enemyScales[scaleIndex][this.entities[index][15]][0] * this.entities[index][10]
								/ this.enemyScales[scaleIndex][this.entities[index][15]][1];
						this.entities[index][13] = (short) ((100 - this.entities[index][10] >> 1)
								+ (this.entities[index][21] >> 5) + 6);
						this.entities[index][13] -= this.playerY;
						if (spriteWidth > 0) {
							int left = screenX - (spriteWidth >> 1);
							int right = left + spriteWidth;
							// An entity is kept if either horizontal edge falls on screen, then if
							// either vertical edge falls within rows 0..102.
							if (left >= 0 && left <= 131 || right >= 0 && right <= 131) {
								int top = this.entities[index][13] - (this.entities[index][10] >> 1);
								int bottom = top + this.entities[index][10];
								if (top >= 0 && top <= 102 || bottom >= 0 && bottom <= 102) {
									this.visibleEntities[visibleCount] = (short) index;
									this.entities[index][14] = (short) screenX;
									this.entities[index][11] = (short) spriteWidth;
									this.entities[index][22] = 0;
									visibleCount++;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(new StringBuffer().append(index).append("  ").append(this.entities[index])
						.append("  erroe").toString());
			}
		}
		// sort visible entities by depth, farthest first
		for (int first = 0; first < this.entityCount - 1; first++) {
			// The inner loop stops at the -1 end marker.
			for (int second = first + 1; second < this.entityCount && this.visibleEntities[second] != -1; second++) {
				if (this.entities[this.visibleEntities[second]][12] > this.entities[this.visibleEntities[first]][12]) {
					short tmp = this.visibleEntities[second];
					this.visibleEntities[second] = this.visibleEntities[first];
					this.visibleEntities[first] = (short) tmp;
				}
			}
		}
	}

	public boolean updatePlayer() {
		boolean flag2 = this.movePlayer();
		if (flag2) {
			this.speed++;
			// speed indexes speedTable and wraps to 0 at its length.
			if (this.speed == this.speedTable.length) {
				this.speed = 0;
			}
		}
		// colorIndex2 runs 1, 2, 3, then 0. In stage 3, camState additionally steps 0 to 3.
		if (this.colorIndex2 > 0) {
			if (this.colorIndex2 == 1) {
				if (this.stage == 3) {
					if (this.camState == 0) {
						if (this.cellCount2 == 0) {
							this.cellCount2 += 12;
							this.cellIndex += 8;
							this.camState = 1;
						}
					} else if (this.camState == 1) {
						if (this.cellCount2 <= 0) {
							this.updateSelected(false);
							byte slot = 0;
							// Uses the first empty slot of 120. If every slot is taken, no
							// projectile is spawned.
							while (slot < 120) {
								if (this.entities[slot] != null) {
									slot++;
									continue;
								}
								// The target is 384 units ahead along the heading, and the start
								// point is 16 units ahead. Both use 12-bit fixed-point sine and
								// cosine.
								int offsetX = 384 * this.cosLookup(this.heading) >> 12;
								int offsetY = 384 * this.sinTable[this.heading] >> 12;
								int targetX = this.playerX + offsetX;
								int targetY = this.playerY + offsetY;
								int startX = 16 * this.cosLookup(this.heading);
								int startY = 16 * this.sinTable[this.heading];
								this.setSpriteAttributes((short) slot, (short) (this.playerX + (startX >> 12)),
										(short) (this.playerY + (startY >> 12)), targetX, targetY, this.projectileType,
										(byte) 1, 4);
								break;
							}
							this.cameraX = this.cameraDeltas[this.stage][1][0];
							this.cameraY = this.cameraDeltas[this.stage][1][1];
							this.camTimer = this.cameraY;
							this.phase = 1;
							this.camState = 2;
							this.cellCount2 -= 4;
							this.cellIndex += 4;
						} else {
							this.cellCount2 -= 12;
							this.cellIndex -= 8;
						}
					} else if (this.camState == 2) {
						// cellCount2 grows by 12 per call until it reaches camTimer, which was
						// taken from cameraDeltas.
						if (this.cellCount2 < this.camTimer) {
							this.cellCount2 += 12;
							this.cellIndex += 6;
						} else {
							this.phase = 0;
							this.cameraX = this.cameraDeltas[this.stage][0][0];
							this.cameraY = this.cameraDeltas[this.stage][0][1];
							this.camTimer = this.cameraY;
							this.camState = 3;
							this.cellCount2 += 4;
							this.cellIndex -= 4;
							if (this.ballTimer == 0) {
								this.cellCount2 = (short) this.camTimer;
								this.colorIndex2 = 2;
								this.ballCol = (byte) (this.stage - 1);
								// A -1 entry in maxKeys makes ballCol fall back to 0.
								if (this.maxKeys[this.ballCol] == -1) {
									this.ballCol = 0;
								}
							}
						}
					} else if (this.camState == 3) {
						if (this.cellCount2 > 0) {
							this.cellCount2 -= 12;
							this.cellIndex -= 6;
						}
						if (this.cellCount2 <= 0) {
							this.camState = 0;
							this.cellCount2 = 0;
							this.cellIndex = 0;
							this.colorIndex2 = 0;
						}
					}
				} else if (this.camState == 0) {
					if (this.cellCount2 == 0) {
						this.updateSelected(true);
						this.energy = 1;
						this.cellCount2 -= 4;
						if (this.stage == 0) {
							this.cellIndex -= 4;
						} else {
							this.cellIndex += 2;
						}
					} else if (this.cellCount2 < 0 && this.cellCount2 > -6) {
						this.energy = 2;
						this.cellCount2 = -6;
						if (this.stage != 0) {
							this.cellIndex += 2;
						}
					} else if (this.cellCount2 == -6) {
						this.camState = 1;
						if (this.stage == 0) {
							this.energy = 1;
						}
					}
				} else if (this.camState == 1) {
					if (this.cellCount2 < 0) {
						this.cellCount2 += 3;
						if (this.stage == 0 && this.cellIndex < 0) {
							this.cellIndex += 2;
							this.energy = 2;
						} else if (this.stage != 0) {
							this.cellIndex -= 2;
							this.energy = -1;
						}
					}
					if (this.cellCount2 >= 0) {
						this.colorIndex2 = 0;
						this.energy = -1;
						this.camState = 0;
						this.cellCount2 = 0;
						this.cellIndex = 0;
						if (this.ballTimer == 0) {
							this.colorIndex2 = 2;
							this.ballCol = (byte) (this.stage - 1);
							if (this.maxKeys[this.ballCol] == -1) {
								this.ballCol = 0;
							}
						}
						if (this.gameState == 5 && this.colorIndex3 == 0) {
							this.bomb = 8;
							this.prepareFrame();
							// Moving colorIndex3 from 0 to -1 makes the bomb step run only once.
							this.colorIndex3--;
						}
					}
				}
			} else if (this.colorIndex2 == 2 && this.cellCount2 <= this.camTimer) {
				this.cellCount2 += 8;
				this.cellIndex += 4;
				if (this.cellCount2 >= this.camTimer) {
					boolean selected = true;
					this.colorIndex2 = 3;
					if (this.ballCol != -1) {
						// ballCol is reset to -1 so the stage change is applied once.
						this.stage = (byte) (this.ballCol - 1);
						this.ballCol = -1;
					}
					this.refreshSelection(selected);
				}
			} else if (this.colorIndex2 == 3 && this.cellCount2 > 0) {
				this.cellCount2 -= 8;
				this.cellIndex -= 4;
				if (this.cellCount2 <= 0) {
					this.colorIndex2 = 0;
					this.cellCount2 = 0;
					this.cellIndex = 0;
				}
			}
		}
		// Returns true if either the movement or the sprite update reported true.
		if (this.updateSpriteStates()) {
			flag2 = true;
		}
		return flag2;
	}

}
