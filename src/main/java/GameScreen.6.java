import java.util.Hashtable;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
	public int cameraX;
	private int screenWidth;
	private int frameCounter;
	private int actorX = 0;
	private int actorY = 0;
	private short gameDifficulty;
	private byte currentStage;
	private byte shakeCounter;
	private byte buttonMode;
	private short stage;
	private short stageTimer;
	private short stageScore;
	private long startTime;
	private byte buttonState;
	private byte colorMode;
	private short bonusTimer;
	public int cameraY;
	public int dialogState;
	private byte coinCount;
	private byte fireCount;
	private byte turnDirection;
	private byte shakeDirection;
	private int sideHoldTimer;
	private int holdTimer;
	public int mapWidth;
	public int mapHeight;
	public int tileTypes[];
	public int backgroundPixels[];
	public byte damageTable[][];
	public byte crateCounts[];
	public byte dataBuffer[];
	public byte deathTimers[];
	public byte removalFlags[];
	public byte animFrames5[];
	public byte tileFlags[];
	public byte difficulty3;
	public byte colorMap[];
	public short angles[];
	public short distances[];
	public short enemyIndex[];
	public short cellOffsets[][];
	public short elementData[][];
	public short actorSpeeds[];
	public short actorDelays[];
	public short enemyData[][];
	public byte actorCount;
	public short actorIndexes[];
	public short actorStats[][];
	public long checksums[];
	private byte levels[];
	private int screenMode;
	private short armor;
	private long deadlineMillis;
	private int elapsedTicks;
	private byte difficulty;
	private byte menuMode;
	private byte nextScreen = -1;
	private byte transitionStep;
	private byte gameMode = 0;
	private byte tonextlevel = 11;
	private int flashColor;
	private int fadeDirection;
	private byte fadeOffset;
	private int animCount;
	private int actionCount;
	private int counterE;
	private byte cheatBuffer[];
	private byte cheatIndex;
	private Hashtable enemyTable;
	private byte active;
	private int isGameThreadRunning = -1;
	private byte waveCooldown;
	private byte flashMode;
	private boolean flipFlag;
	private short nextCameraX;
	private byte backgroundMode;
	private byte bufferOffset;
	private byte visibleTileRows;
	private byte overlayHeight;
	private byte buffer[][][];
	private byte textIndex;
	private byte bufferCol;
	private byte bufferRow;
	private byte pageIndex;
	private byte cellData2[][];
	private short cellAttrs[];
	private int pageCount;
	private byte pressedStage;
	private byte keyCount;
	private short elementCount;
	private boolean reloading;
	private byte reloadState;
	private byte bossState;

	/**
	 * Codes 0-1 refill rows 1-2, codes 3-4 unlock and refill rows 1-2, and code 5 does both for
	 * row 3.
	 */
	private boolean updateEffects(int pathIndex) {
		// Apply the pickup effect of the item at this index; returns whether it was used

		boolean saveEffect = false;
		byte effectColor = colorMap[pathIndex];

		int comboCount = -1;

		new Short((short) pathIndex);
		int effectType = 0;

		switch (effectColor) {
		case 0:
		case 1:
			if (buttonState == 0) {
				int pressedIndex = effectColor - 0 + 1;

				short maxHealth = (short) damageTable[pressedIndex][2];
				// Columns 1 and 4 hold loaded and reserve rounds; columns 2 and 3 cap them. Refill
				// only while their sum is below the caps' sum. Example: caps 8 and 24, loaded 3,
				// reserve 20: 23 < 32, loaded becomes 11, the overflow 3 takes the reserve to 23.
				if (damageTable[pressedIndex][1] + damageTable[pressedIndex][4] < damageTable[pressedIndex][2]
						+ damageTable[pressedIndex][3]) {
					// Refill and move the overflow to the reserve
					damageTable[pressedIndex][1] += maxHealth;
					if (damageTable[pressedIndex][1] > damageTable[pressedIndex][2]) {
						// The sums are computed as int and stored back as byte, so every column
						// must stay within byte range.
						damageTable[pressedIndex][4] += (byte) (damageTable[pressedIndex][1] - damageTable[pressedIndex][2]);
						damageTable[pressedIndex][1] = damageTable[pressedIndex][2];
					}
					if (damageTable[pressedIndex][4] > damageTable[pressedIndex][3]) {
						damageTable[pressedIndex][4] = damageTable[pressedIndex][3];
					}
					// stage mirrors the total rounds of the selected row and must be updated
					// whenever that row changes.
					if (currentStage == pressedIndex) {
						stage = (short) (damageTable[currentStage][1] + damageTable[currentStage][4]);
					}

					saveEffect = true;
				}
			}
			break;

		case 2:
			if (armor < 100) {
				armor += 50;
				if (armor > 100) {
					armor = 100;
				}

				saveEffect = true;
			}
			break;

		case 3:
		case 4: {
			byte pressedIndex = (byte) (effectColor - 2);

			// crateCounts -1 means not yet obtained. Switching to the new row via buttonState 2
			// happens only when it ranks above the current one.
			if (crateCounts[pressedIndex] == -1 && buttonState == 0) {
				if (currentStage < pressedIndex) {
					buttonState = 2;
					buttonMode = pressedIndex;
				}
				// Mark as obtained
				crateCounts[pressedIndex] = 1;
				saveEffect = true;
			}

			// Apply the matching refill effect recursively
			colorMap[pathIndex] = (byte) (0 + (effectColor - 3));
			if (!updateEffects(pathIndex)) {
				colorMap[pathIndex] = (byte) effectColor;
			}
			break;
		}

		case 5: {
			byte pressedIndex = (byte) (effectColor - 2);

			if (buttonState == 0) {
				if (crateCounts[pressedIndex] == -1) {
					if (currentStage < pressedIndex) {
						buttonState = 2;
						buttonMode = pressedIndex;
					}
					// Mark as obtained
					crateCounts[pressedIndex] = 1;
					saveEffect = true;
				}

				short maxHealth = (short) damageTable[pressedIndex][2];
				if (damageTable[pressedIndex][1] + damageTable[pressedIndex][4] < damageTable[pressedIndex][2]
						+ damageTable[pressedIndex][3]) {
					// Refill and move the overflow to the reserve
					damageTable[pressedIndex][1] += maxHealth;
					if (damageTable[pressedIndex][1] > damageTable[pressedIndex][2]) {
						damageTable[pressedIndex][4] += (byte) (damageTable[pressedIndex][1] - damageTable[pressedIndex][2]);
						damageTable[pressedIndex][1] = damageTable[pressedIndex][2];
					}
					if (damageTable[pressedIndex][4] > damageTable[pressedIndex][3]) {
						damageTable[pressedIndex][4] = damageTable[pressedIndex][3];
					}
					if (currentStage == pressedIndex) {
						stage = (short) (damageTable[currentStage][1] + damageTable[currentStage][4]);
					}

					saveEffect = true;
				}
			}
			break;
		}

		// With pressedStage -1 the bonus goes to elapsedTicks. Otherwise it extends the deadline,
		// which is capped at now while pressedStage is 0.
		case 16:
			// Add time
			if (pressedStage == -1) {
				elapsedTicks += elementCount;
				pageCount += elementCount;
			} else {
				deadlineMillis += (long) elementCount;
				pageCount += elementCount;
				if (pressedStage == 0 && deadlineMillis > System.currentTimeMillis()) {
					deadlineMillis = System.currentTimeMillis();
				}
			}
			saveEffect = true;
			break;

		case 17:
			switch (gameMode) {
			case 2:
				if (pageCount == 1) {
					tileTypes[81] = -3;
					dataBuffer[actorSpeeds[49]] = 5;
					pageCount = 0;
					break;
				}
				pageCount = 2;
				break;
			case 8:
				dataBuffer[actorSpeeds[477]] = 1;
				break;
			default:
				break;
			}

			saveEffect = true;
			break;

		default:
			break;
		}

		// Consuming needs tile type -3. If the tile key is in enemyTable, the tile becomes -15 and
		// the stored actor gets a 120 death timer; otherwise the tile becomes -1. Setting colorMap
		// to -1 stops a second pickup.
		if (saveEffect && colorMap[pathIndex] != -1 && tileTypes[angles[pathIndex]] == -3) {
			actionCount++;
			counterE++;

			// Empty the old type
			colorMap[pathIndex] = -1;

			Object removed = null;
			Short pathIndexHash = new Short(angles[pathIndex]);

			if (enemyTable.containsKey(pathIndexHash)) {
				tileTypes[angles[pathIndex]] = -15;

				actorSpeeds[angles[pathIndex]] = (Short) enemyTable.remove(pathIndexHash);

				removalFlags[actorSpeeds[angles[pathIndex]]] = 1;
				animFrames5[actorSpeeds[angles[pathIndex]]] = 2;
				deathTimers[actorSpeeds[angles[pathIndex]]] = 120;
			} else {
				tileTypes[angles[pathIndex]] = -1;
			}
		}

		Object removed = null;
		return saveEffect;
	}

	private void updateEnemy(long t, int _index) {

		int pressedIndex = 0;
		int revert = 0;
		int changes = 0;

		// Act only once actorStats column 3 times 100 has passed since the last reset. Example:
		// column 3 = 5 means 500 after checksums.
		if (checksums[_index] + actorStats[_index][3] * 100 < t) {
			if (colorMap[actorIndexes[_index]] != 0 && colorMap[actorIndexes[_index]] != 2) {
				if (colorMap[actorIndexes[_index]] == 1) {
					// If column 7 no longer matches bonusTimer, drop back to the saved level and
					// restart the timer.
					if (actorStats[_index][7] != bonusTimer) {
						// Undo changes
						levels[_index] = (byte) actorStats[_index][8];
						actorStats[_index][8] = -1;

						if (actorStats[_index][13] == 1) {
							actorStats[_index][13] = -1;
						}

						// Reset the timer
						checksums[_index] = t;
						actorStats[_index][9] = 0;
						actorStats[_index][7] = -1;
					} else {
						actorStats[_index][9]++;

						if (levels[_index] == 0) {
							if (actorStats[_index][9] == 3) {
								levels[_index] = 1;
							}
						} else if (levels[_index] == 1) {
							if (actorStats[_index][9] == 4) {
								// Do damage to player
								if (bossState <= -1) {
									applyDamage(actorStats[_index][1]);
								}
								levels[_index]++;
							} else {
								changes = 1;
							}
						} else if (levels[_index] == 2) {
							levels[_index] = 1;
						}
					}
				} else if (colorMap[actorIndexes[_index]] == 3) {
					actorStats[_index][9]++;

					// Higher levels are saved in column 8 before dropping to 0, so the reset below
					// can restore them.
					if (levels[_index] > 1) {
						actorStats[_index][8] = (short) levels[_index];
						levels[_index] = 0;
					} else if (levels[_index] == 0) {
						if (actorStats[_index][9] > 10) {
							levels[_index] = 1;

							// Find empty spot
							for (byte i = 0; i < 120; i++) {
								if (enemyData[i] == null) {
									setSpriteAttributes((short) i, cellOffsets[0][actorIndexes[_index]],
											cellOffsets[1][actorIndexes[_index]], actorX, actorY, _index, (byte) 0, 0);
									break;
								}
							}
						}
					} else if (actorStats[_index][9] > 15) {
						changes = 1;
					}
				}
			} else {
				actorStats[_index][9]++;

				if (levels[_index] > 3) {
					actorStats[_index][8] = (short) levels[_index];
					levels[_index] = 0;
				} else if (levels[_index] == 0) {
					if (actorStats[_index][9] > 10) {
						levels[_index] = 1;

						// Find empty spot
						for (byte i = 0; i < 120; i++) {
							if (enemyData[i] == null) {
								setSpriteAttributes((short) i, cellOffsets[0][actorIndexes[_index]],
										cellOffsets[1][actorIndexes[_index]], actorX, actorY, _index, (byte) 0, 0);
								break;
							}
						}
					}
				} else if (levels[_index] < 3 && actorStats[_index][9] >= 11) {
					levels[_index]++;
					if (levels[_index] > 3) {
						levels[_index] = 3;
					}
				} else if (levels[_index] == 3) {
					changes = 1;
				}
			}
		}

		if (changes != 0) {

			// Reset the timer
			checksums[_index] = t;
			actorStats[_index][9] = 0;

			// This holds only when column 13 is 1 and column 11 lies in 64..96. Then the level
			// restarts at 0 and the saved level in column 8 is kept. Otherwise the saved level is
			// restored and column 8 is cleared to -1.
			if (actorStats[_index][13] == 1
					&& (actorStats[_index][13] != 1 || actorStats[_index][11] >= 64 && actorStats[_index][11] <= 96)) {
				levels[_index] = 0;
			} else {
				levels[_index] = (byte) actorStats[_index][8];

				actorStats[_index][8] = -1;

				if (actorStats[_index][13] == 1) {
					actorStats[_index][13] = -1;
				}
			}
		}
	}

	/**
	 * Marks every actor with column 15; in game mode 5 it also flags code-13 entries among the
	 * first difficulty3.
	 */
	private void finishWave() {
		// Kill all actors
		for (int i = 0; i < actorCount; i++) {
			actorStats[i][15] = 1;
		}

		if (gameMode == 5) {
			for (int i = 0; i < difficulty3; i++) {
				if (colorMap[i] == 13) {
					elementData[i][2] = 1;
				}
			}

			textIndex = 8;
			prepareFrame();
			keyCount = -1;
		}
	}

	/**
	 * Hits only the first in-range target whose span, widened by column 5 on each side, covers the
	 * screen centre. The scan stops at the first negative entry in distances. Any exception ends
	 * the scan without a hit.
	 */
	private void checkHits() {
		// Check what the current weapon hits

		int centerX = screenWidth >> 1;

		int size = frameCounter >> 1;

		int pressedIndex = 0;

		int prev = currentStage - 1;

		boolean obstacle = false;

		try {

			for (int i = 0; i < distances.length; i++) {
				if (distances[i] < 0) {
					// End of the visible list
					break;
				}

				int lane = -1;

				lane = actorSpeeds[angles[distances[i]]];
				if (lane <= -1) {
					continue;
				}
				// Left edge is centre minus half width. Example: centre 50, width 20 gives 40;
				// with widening 3, a hit needs 37 < centerX < 73.
				int tail = elementData[distances[i]][0] - (elementData[distances[i]][1] >> 1);

				// Only targets within weapon range
				if (actorDelays[distances[i]] <= damageTable[currentStage][6] << 3) {

					if (tileTypes[angles[distances[i]]] == -20 && levels[actorSpeeds[angles[distances[i]]]] < 20) {
						obstacle = true;
					} else if (tileTypes[angles[distances[i]]] == -30) {
						obstacle = true;
					} else if (gameMode == 5 && tileTypes[angles[distances[i]]] == -3
							&& colorMap[distances[i]] == 13) {
						obstacle = true;
					}
				}

				if (obstacle && tail - damageTable[currentStage][5] < centerX
						&& tail + elementData[distances[i]][1] + damageTable[currentStage][5] > centerX) {

					switch (tileTypes[angles[distances[i]]]) {
					case -30:
						// Column 2 set to 1 marks the entry destroyed, and later hits are ignored.
						if (cellData2[lane][2] == 0) {
							cellData2[lane][0] -= damageTable[currentStage][0];
							cellData2[lane][1] = 1;

							// Destroyed
							if (cellData2[lane][0] <= 0) {
								cellData2[lane][2] = 1;
							}
						}
						break;

					case -20:
						actorStats[lane][0] -= damageTable[currentStage][0];

						if (actorStats[lane][0] > 0) {
							// Show hit effect
							actorStats[lane][6] = 1;
						} else {
							actorStats[lane][15] = 1;
						}
						break;

					case -3:
						elementData[distances[i]][2] = 1;
						break;
					}

					// Only the first target in range is hit
					return;

				}

				// Clear the flag so one target's range check does not carry over to the next.
				obstacle = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startWave() {
		if (waveCooldown <= 0) {
			flashMode = 3;

			flipFlag = true;

			backgroundMode = -1;
			flashColor = 0;

			// Set up cooldown
			waveCooldown = 14;
		}
	}

	private void updateSelected(boolean invert) {
		// Use one round of the current weapon

		int changes = 0;

		if (currentStage > 0) {
			damageTable[currentStage][1]--;
			stage--;

			// On an empty clip, load the smaller of clip size and reserve. Example: clip 8,
			// reserve 5 gives 5 loaded and 0 left. Row 0 never spends rounds.
			if (damageTable[currentStage][1] == 0) {

				byte recharge = (byte) (damageTable[currentStage][2] <= damageTable[currentStage][4]
						? damageTable[currentStage][2]
						: damageTable[currentStage][4]);

				// Reload from the reserve
				damageTable[currentStage][1] = recharge;

				damageTable[currentStage][4] -= recharge;

			}
		}

		// Check hits
		if (invert) {
			checkHits();
		}
	}

	/**
	 * The first two keys must match cheatBuffer[0..1]. Then comes a digit 0 or 9, any digit, and
	 * star. A key that does not continue the sequence resets it and falls through to normal input.
	 */
	private void handleCheatCode(int keyCode) {
		if (cheatIndex < 2) {
			if (keyCode == cheatBuffer[cheatIndex]) {
				// Go to next step
				cheatIndex++;
				return;
			}
			cheatIndex = 0;
		} else if (cheatIndex >= 2) {
			// && binds tighter than ||, so each stage check pairs with its own key test.
			if (cheatIndex == 2 && (keyCode == KEY_NUM0 || keyCode == KEY_NUM9) || cheatIndex == 3 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				// Write the code digit
				cheatBuffer[cheatIndex] = (byte) keyCode;
				cheatIndex++;
			} else {
				// At step 4 any key ends the sequence, and both paths clear the stored digits to
				// -1.
				if (cheatIndex == 4) {
					if (keyCode == KEY_STAR) {
						// Key codes for 0-9 are 48-57, so digits 9 and 4 give 94. Values below 11
						// pick level value minus 1.
						int cheatValue = ((cheatBuffer[2] - 48) * 10) + (cheatBuffer[3] - 48);
						// Level selected
						if (cheatValue < 11) {
							tonextlevel = ((byte) (cheatValue - 1));

							resetTiming();

							nextScreen = -9;
							active = 1;
							transitionStep = 7;
							resetShake();
						} else {

							switch (cheatValue) {
							case 90:
							case 94:
							case 98:
								// Refill a weapon
								if (animCount == 1 && buttonState == 0) {
									// The shift binds after the subtraction: 90, 94, 98 give 0, 1,
									// 2, so rows 1, 2, 3.
									int pressedIndex = (cheatValue - 90 >> 2) + 1;
									damageTable[pressedIndex][1] = damageTable[pressedIndex][2];
									damageTable[pressedIndex][4] = damageTable[pressedIndex][3];
									if (pressedIndex == currentStage) {
										stage = (short) (damageTable[pressedIndex][1] + damageTable[pressedIndex][4]);
									}
								}
								break;

							case 91:
								onMenuAction(2);
								break;

							case 92:
								onMenuAction(3);
								break;

							case 93:
								finishWave();
								break;

							case 95:
							case 96:
							case 97:
								if (animCount == 1) {
									// Unlock a weapon
									cheatValue -= 94;
									crateCounts[cheatValue] = 1;
								}
								break;

							case 99:
								armor = 100;
								break;

							default:
								break;
							}
						}
					}

					// Restart the cheat
					cheatIndex = 0;
					cheatBuffer[2] = -1;
					cheatBuffer[3] = -1;
					return;
				}

				// Invalid input, restart the cheat
				cheatIndex = 0;
				cheatBuffer[2] = -1;
				cheatBuffer[3] = -1;
			}
		}

		if (cheatIndex == 0) {
			if (animCount == 0) {
				switch (keyCode) {
				case -62:
				case KEY_NUM6:
					// Move right
					fireCount = 1;
					holdTimer = 30;
					break;
				case -61:
				case KEY_NUM4:
					// Move left
					fireCount = -1;
					holdTimer = 30;
					break;
				case -60:
				case KEY_NUM8:
					// Move down
					coinCount = -1;
					sideHoldTimer = 15;
					break;
				case -59:
				case KEY_NUM2:
					// Move up
					coinCount = 1;
					sideHoldTimer = 15;
					break;
				case -4:
					reloading = true;
					reloadState = 1;
					active = 1;
					pageCount = -pageCount;
					visibleTileRows = 2;

					overlayHeight = 64;
					break;
				case -1:
					nextScreen = -6;
					active = 1;
					transitionStep = 7;
					cameraX = 66;
					break;
				default:
					break;
				}
			} else {
				switch (keyCode) {
				case -62:
				case KEY_NUM6:
					fireCount = 1;
					break;
				case -61:
				case KEY_NUM4:
					fireCount = -1;
					break;
				case -60:
				case KEY_NUM8:
					coinCount = -1;
					break;
				case -59:
				case KEY_NUM2:
					coinCount = 1;
					break;
				case -26:
				case KEY_NUM5:
					// Fire, if not on cooldown and ammo is left
					if (buttonState == 0) {
						long now = System.currentTimeMillis();
						boolean enable = true;
						// Fire at most once per 800 ms and only with rounds left; startTime moves
						// only on an accepted shot.
						if (startTime + 800L < now) {
							if (stage <= 0) {
								enable = false;
							}
							if (enable) {
								startTime = now;
								buttonState = 1;
							}
						}
					}
					break;
				case -4:
					if (bufferOffset <= 0 && buttonState == 0 && waveCooldown == 0) {
						reloading = true;
						reloadState = 1;
						active = 1;
						visibleTileRows = 2;
						overlayHeight = 36;
						if (pressedStage == 1) {
							pageCount = -pageCount;
							break;
						}
						pressedStage = -1;
					}
					break;
				case -1:
					resetShake();

					// Reset the held keys
					turnDirection = 0;
					coinCount = 0;
					fireCount = 0;

					nextScreen = -6;
					active = 1;
					transitionStep = 7;
					cameraX = 66;
					break;
				case 49:
					// Turn left
					turnDirection = 1;
					break;
				case 51:
					// Turn right
					turnDirection = -1;
					break;
				case 55:
					if (buttonState == 0) {
						buttonState = 2;
					}
					break;
				default:
					break;
				}

				// 49..51 also covers KEY_NUM2, so it restarts holdTimer, while side keys restart
				// sideHoldTimer.
				if (keyCode >= 49 && keyCode <= 51 || keyCode == KEY_NUM8 || keyCode == -59 || keyCode == -60) {
					holdTimer = 30;
				} else if (keyCode == KEY_NUM4 || keyCode == KEY_NUM6 || keyCode == -61 || keyCode == -62) {
					sideHoldTimer = 15;
				}
			}
		}
	}

	private void handleMenuKey(int keyCode) {
		boolean triggered = false;
		boolean refresh = true;

		if (menuMode == -3) {
			if (keyCode == -1 || keyCode == -26 || keyCode == KEY_NUM5) {
				if (gameMode == 11) {
					resetProgress();

					difficulty = 1;
					nextScreen = -14;
					transitionStep = 7;
					cameraX = 66;
					active = 1;
				} else if (colorMode == 1) {
					nextScreen = -9;
					transitionStep = 7;
					active = 1;
				} else {
					nextScreen = -10;
					triggered = true;
				}
			}
		}
		// Settings
		else if (menuMode == -4) {
			switch (keyCode) {

			case -60:
			case -59:
			case KEY_NUM2:
			case KEY_NUM8:
				// Toggle the option
				difficulty = (byte) (1 - difficulty);
				break;

			case -26:
			case -1:
			case KEY_NUM5:
				nextScreen = -11;
				transitionStep = 7;
				active = 1;
				break;

			default:
				break;
			}
		}
		// Main
		else {

			switch (keyCode) {

			case -60:
			case KEY_NUM8:
				if (menuMode == -1) {
					// Wraps over 0..4; adding 4 mod 5 steps back without going negative, so 0
					// becomes 4.
					difficulty = (byte) ((difficulty + 1) % 5);
					break;
				}
				refresh = false;
				break;

			case -59:
			case KEY_NUM2:
				if (menuMode == -1) {
					difficulty = (byte) ((difficulty + 4) % 5);
					break;
				}
				refresh = false;
				break;

			case -26:
			case -1:
			case KEY_NUM5:
				if (menuMode != 3 && menuMode != 2) {
					switch (difficulty) {
					case 0:
					case 1:
						nextScreen = -7;
						break;
					case 2:
					case 3:
						nextScreen = -16;
						break;
					case 4:
						nextScreen = -13;
						break;
					default:
						break;
					}
					transitionStep = 7;
					break;
				}
				nextScreen = -8;
				transitionStep = 7;
				active = 1;
				break;

			default:
				refresh = false;
				break;
			}
		}

		if (triggered) {
			fadeOffset = 0;
			fadeDirection = 1;
		}

		if (refresh) {
			// Render directly, without waiting for the queue
			repaint();
			serviceRepaints();
		}
	}

	private void handlePageKey(int keyCode) {
		if (bufferOffset == 1) {
			switch (keyCode) {

			case -60:
			case KEY_NUM8:
				// Scroll down
				if (pageIndex < buffer[textIndex].length - visibleTileRows) {
					pageIndex++;
				}
				break;

			case -59:
			case KEY_NUM2:
				// Scroll up
				if (pageIndex > 0) {
					pageIndex--;
				}
				break;

			case -26:
			case -1:
			case KEY_NUM5:
				if (tileTypes[bonusTimer] == -30) {
					switch (gameMode) {
					case 0:
						switch (colorMap[cellAttrs[actorSpeeds[bonusTimer]]]) {
						case 11:
							dataBuffer[actorSpeeds[653]] = 2;
							backgroundMode = 1;
							pageCount = -1;
							if (cellData2[actorSpeeds[bonusTimer]][4] == 1) {
								cellData2[actorSpeeds[bonusTimer]][4]++;
							}
							break;
						case 12:
							tileTypes[510] = -3;
							animFrames5[actorSpeeds[507]] = 3;
							dataBuffer[actorSpeeds[507]] = 4;
							pageCount = 0;
							if (cellData2[actorSpeeds[bonusTimer]][4] == 3) {
								cellData2[actorSpeeds[bonusTimer]][4]++;
							}
							break;
						default:
							break;
						}
						break;
					case 2:
						if (pageCount > 1) {
							tileTypes[81] = -3;
							dataBuffer[actorSpeeds[49]] = 5;
							pageCount = 0;
						} else {
							pageCount = 1;
						}
						dataBuffer[actorSpeeds[507]] = 2;
						break;
					case 4:
						tileTypes[81] = -3;
						dataBuffer[actorSpeeds[49]] = 6;
						break;
					default:
						break;
					}
				} else if (gameMode == 3 && bossState < -1 || gameMode == 5 && keyCount <= 0) {
					pressedStage = 1;
					deadlineMillis = System.currentTimeMillis() + pageCount;
					tileTypes[819] = -3;
					dataBuffer[actorSpeeds[851]] = 6;
				}

				bufferOffset = 3;
				buffer[0] = (byte[][]) null;
				break;

			default:
				break;
			}
		} else if (bufferOffset == 4) {
			// Show the rest of the text at once
			synchronized (this) {
				if (keyCode == -1 || keyCode == -26 || keyCode == KEY_NUM5) {
					for (int i = bufferRow; i < buffer[textIndex].length; i++) {
						for (int j = bufferCol; j < buffer[textIndex][i].length; j++) {
							buffer[0][i][j] = buffer[textIndex][i][j];
						}
						bufferCol = 0;
					}
					bufferCol = 0;
					bufferRow = 0;
					// With fewer than 4 visible rows start at the top, otherwise show the last 4
					// lines.
					pageIndex = (byte) (visibleTileRows < 4 ? 0 : buffer[textIndex].length - 4);
					bufferOffset = 1;
				}
			}
		}
	}

	public void keyPressed(int keyCode) {
		// Keys are ignored while a screen change is pending. Priority goes to the text page, then
		// reloading, then game input.
		if (isGameThreadRunning == 0 && nextScreen == -1 && menuMode != -2) {
			if (screenMode == 1) {
				if (bufferOffset > 0) {
					handlePageKey(keyCode);
				} else if (reloading) {
					if (reloadState == 2) {
						reloadState = -1;
					}
				} else if (bossState <= -1) {
					handleCheatCode(keyCode);
				}
			} else if (screenMode == 0) {
				handleMenuKey(keyCode);
			}
		}
	}

	public void keyRepeated(int keyCode) {
		// Holding fire repeats it
		if (screenMode == 1 && buttonState == 0 && (keyCode == KEY_NUM5 || keyCode == -26)) {
			keyPressed(keyCode);
		}
	}

	public void keyReleased(int keyCode) {

		if (screenMode == 1) {
			if (animCount == 1) {
				switch (keyCode) {
				case -62:
				case -61:
				case KEY_NUM4:
				case KEY_NUM6:
					fireCount = 0;
					break;
				case -60:
				case -59:
				case KEY_NUM2:
				case KEY_NUM8:
					coinCount = 0;
					// holdTimer clears only when neither a vertical nor a turn key is still held.
					if (turnDirection == 0) {
						holdTimer = 0;
					}
					break;
				case 49:
				case 51:
					turnDirection = 0;
					if (coinCount == 0) {
						holdTimer = 0;
					}
					break;
				default:
					break;
				}

				if (keyCode == KEY_NUM4 || keyCode == KEY_NUM6 || keyCode == -61 || keyCode == -62) {
					sideHoldTimer = 0;
				}
			} else {
				switch (keyCode) {
				case -62:
				case -61:
				case KEY_NUM4:
				case KEY_NUM6:
					holdTimer = 0;
					fireCount = 0;
					bounceParticles();
					break;
				case -60:
				case -59:
				case KEY_NUM2:
				case KEY_NUM8:
					sideHoldTimer = 0;
					coinCount = 0;
					bounceParticles();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Centres a 9 by 7 tile view on tileIndex, clamps it inside the map, and stores its top-left
	 * corner as a linear index. A map narrower than 9 or shorter than 7 yields a negative corner.
	 * Example: width 20, height 15, tile 45 gives tile (5,2), corner (1,0), result 1.
	 */
	private void clampCamera(int tileIndex) {
		int cameraLimitX = 0;
		int cameraLimitY = 0;

		// Visible area in tiles
		int visibleWidth = 9;
		int visibleHeight = 7;
		int centerX = visibleWidth >> 1;
		int centerY = visibleHeight >> 1;

		// Center the view on the tile
		int tileX = tileIndex % mapWidth;
		int tileY = tileIndex / mapWidth;

		int unclampedCameraX = tileX - centerX;
		int unclampedCameraY = tileY - centerY;
		// If over left border
		if (unclampedCameraX < 0) {
			unclampedCameraX = 0;
		} else if (unclampedCameraX + visibleWidth > mapWidth) {
			// If surpass right border
			unclampedCameraX = mapWidth - visibleWidth;
		}

		// If over top
		if (unclampedCameraY < 0) {
			unclampedCameraY = 0;
		} else if (unclampedCameraY + visibleHeight > mapHeight) {
			// If surpass bottom border
			unclampedCameraY = mapHeight - visibleHeight;
		}

		cameraLimitX = unclampedCameraX;
		cameraLimitY = unclampedCameraY;

		nextCameraX = (short) ((cameraLimitY * mapWidth) + cameraLimitX);
	}

}
