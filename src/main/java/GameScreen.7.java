import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
	public int x;
	private int heading = 0;
	private int screenWidth;
	private int viewOffset;
	private int screenHeight;
	private int playerX = 0;
	private int playerY = 0;
	private short groundLevel;
	private byte energy;
	private short cellCount2;
	private short health;
	private long lastTime;
	private int frameTick;
	private byte soundMode;
	private byte colorMode;
	private short bonusTimer;
	public int viewHeight;
	public int viewWidth;
	public short flashTimer;
	private byte ammo;
	private byte horizontalInput;
	private byte blinkPhase;
	private int coinCount;
	private int counter;
	private boolean fastMode = false;
	public int scoreValue;
	public int timeValue;
	public byte levelIndex;
	public int[] tileTypes;
	public byte[][][] animFrames4;
	public byte currentLevel;
	public short[] wallHeights;
	public byte[] itemTypes;
	public byte[] itemStates;
	public byte actionCount;
	public byte[] colorMap;
	public short[] distances;
	public short[] enemyIndex;
	public short[][] cellOffsets;
	public short[][] elementData;
	public short[] actorSpeeds;
	public short[] actorDelays;
	public short[] actorDirs;
	public short[][] wallData;
	private short bonus;
	public byte[][][] spriteFrames;
	private byte[][] cellData;
	private byte cellWidth;
	private byte cellHeight;
	private byte[][] pendingData;
	private int[][] barBounds;
	private int dialogState;
	private int menuIndex = -1;
	private short bestScore;
	private long deadlineMillis;
	private int elapsedTicks;
	private byte gameMode;
	private byte gameState2;
	private byte nextScreen = -1;
	private byte flags2;
	private boolean paused;
	private byte gameState = 0;
	private byte columnCount = 11;
	private int flashColor;
	private int fadeDirection;
	private byte colorIndex;
	private int frameCount;
	private int totalShots;
	private int totalHits;
	private int totalScore;
	private int shotCount;
	private int hitCount;
	private int scoreCount;
	private boolean animating;
	private boolean fadeDone = false;
	private long saveTime;
	private byte redrawFlag;
	private Image bufferImage;
	private int loadingState = -1;
	private byte facing;
	private byte currentBorder;
	private byte cooldown;
	private byte flashMode;
	private boolean flipFlag;
	private byte lifeCount;
	private byte bossPhase;
	private byte backgroundMode;
	private long blinkTime;
	private byte animState2;
	private byte bannerHeight;
	private byte visibleRows;
	private byte animFrames;
	private byte[][][] frameBuffers;
	private byte sourceFrame;
	private byte bufferColumn;
	private byte bufferRow;
	private byte pageScroll;
	private byte[][] cellData2;
	private short[] cellAttrs;
	private byte cellCount;
	private int timeLimit;
	private byte timerMode;
	private byte keyCount;
	private byte menuSelection;
	private Thread gameThread;
	private short[][] enemyData;
	private short[] loadProgress;
	private boolean panelAnimating;
	private byte panelState;
	private byte animState;

	public boolean stepFade() {
		boolean returnValue = false;
		// colorIndex moves in steps of 2 and is clamped to 0..15: 0, 2, ..., 14, 16 clamps to 15.
		// fadeDirection drops to 0 at either end. The result is true only when a step was taken.
		if (fadeDirection == 1 && colorIndex < 15) {
			colorIndex += 2;
			if (colorIndex >= 15) {
				colorIndex = 15;
				fadeDirection = 0;
			}
			returnValue = true;
		} else if (fadeDirection == -1 && colorIndex > 0) {
			colorIndex -= 2;
			if (colorIndex <= 0) {
				colorIndex = 0;
				fadeDirection = 0;
			}
			returnValue = true;
		}
		return returnValue;
	}

	public void updateState() {
		boolean bLoadMap = false;
		System.currentTimeMillis();
		switch (nextScreen) {
		case -16:
			gameState2 = gameMode;
			currentBorder = 0;
			if (gameMode == 3) {
				cellHeight = 0;
				cellWidth = 0;
				blinkPhase = 0;
				redrawFlag = 1;
			}
			break;
		case -14:
			releaseLevelData();
			clearLevelArrays();
			resetLevelState();
			releaseTimeText();
			clearMapTiles();
			runStep(-1);
			currentBorder = 0;
			paused = false;
			gameState = 0;
			loadTextureMap();
			gameMode = 0;
			nextScreen = -15;
			flags2 = 0;
			colorIndex = 0;
			fadeDirection = 1;
			// Row 0 takes its limits from screenWidth and row 1 from screenHeight, so the bars
			// start at the full screen.
			barBounds[0][0] = 0;
			barBounds[0][1] = screenWidth;
			barBounds[0][2] = screenWidth;
			barBounds[0][3] = 0;
			barBounds[1][0] = 0;
			barBounds[1][1] = 0;
			barBounds[1][2] = screenHeight;
			barBounds[1][3] = screenHeight;
			break;
		case -12:
			releaseTextureMap();
			try {
				// If the record store check throws, gameMode keeps its previous value.
				gameMode = (byte) (hasSavedLevels() ? 1 : 0);
				closeRecordStore();
			} catch (Exception localException1) {
			}
			gameState2 = -1;
			flags2 = 6;
			currentBorder = 1;
			break;
		case -11:
			pendingData = null;
			if (gameMode == 0) {
				totalScore = 0;
				totalHits = 0;
				totalShots = 0;
				elapsedTicks = 0;
				loadSavedProgress();
				runStep(0);
				currentBorder = 0;
				dialogState = 1;
				menuIndex = 1;
				gameState2 = -1;
				nextScreen = -5;
			} else {
				releaseLevelData();
				clearLevelArrays();
				resetLevelState();
				releaseTimeText();
				clearMapTiles();
				runStep(-1);
				loadImages();
				currentBorder = 1;
				paused = false;
				gameState2 = -1;
				gameState = 0;
			}
			redrawFlag = 1;
			break;
		case -10:
			releaseLevelData();
			clearLevelArrays();
			resetLevelState();
			releaseTimeText();
			resetLevelData();
			initMessages();
			x = 66;
			gameMode = 0;
			gameState2 = -4;
			currentBorder = 1;
			break;
		case -9:
			// 11 in columnCount means no pending stage.
			if (columnCount != 11) {
				gameState = columnCount;
				columnCount = 11;
			}
			setUserObject(0);
			currentBorder = 0;
			redrawFlag = 1;
			break;
		case -8:
			gameState2 = -1;
			currentBorder = 1;
			break;
		case -7: {
			releaseImages();
			int stepMode;
			if (gameMode != 0 && (gameMode != 1 || paused)) {
				stepMode = 1;
			} else {
				clearMapTiles();
				initLevelStats();
				stepMode = 0;
				try {
					bLoadMap = hasSavedLevels();
					closeRecordStore();
				} catch (Exception localException2) {
				}
				if (gameMode != 0 && (gameMode != 1 || bLoadMap)) {
					loadSavedProgress();
					// Resuming saved progress costs one energy.
					energy--;
				} else {
					gameState = 0;
					backgroundMode = -1;
					bestScore = 100;
					deleteSavedLevels();
					scoreCount = 0;
					hitCount = 0;
					shotCount = 0;
					saveTime = 0L;
					totalScore = 0;
					totalHits = 0;
					totalShots = 0;
					elapsedTicks = 0;
				}
				selectStage(true);
			}
			runStep(stepMode);
			dialogState = 1;
			menuIndex = 1;
			gameState2 = -5;
			paused = true;
			redrawFlag = 1;
			if (gameMode == 1) {
				// these stages count down, the others count up
				switch (gameState) {
				case 1:
				case 3:
				case 5:
				case 10:
					// Count-down stages keep the remaining time in elapsedTicks, and count-up
					// stages keep the time already spent. The deadline is rebuilt from it, so the
					// clock resumes where it was.
					deadlineMillis = System.currentTimeMillis() + elapsedTicks;
					break;
				default:
					deadlineMillis = System.currentTimeMillis() - elapsedTicks;
					break;
				}
			}
			break;
		}
		case -6:
			// gameState 11 and above is past the last stage, so the ending is shown.
			if (gameState < 11) {
				runStep(-1);
				loadImages();
				gameState2 = -1;
				currentBorder = 1;
			} else {
				showEnding();
				gameState2 = -3;
				currentBorder = 2;
				redrawFlag = 1;
			}
			dialogState = 0;
			menuIndex = 0;
			break;
		default:
			break;
		}
	}

	private void resetFrameBuffers() {
		pageScroll = 0;
		bufferRow = 0;
		bufferColumn = 0;
		redrawFlag = 1;
		animState2 = 2;
		// frameBuffers[0] is rebuilt with the source frame's shape and filled with -1, so the run
		// loop can copy it in one cell per tick. At most 4 rows show at once.
		animFrames = (byte) frameBuffers[sourceFrame].length;
		visibleRows = animFrames < 4 ? animFrames : (byte) 4;
		frameBuffers[0] = null;
		frameBuffers[0] = new byte[animFrames][];
		for (int i = 0; i < frameBuffers[sourceFrame].length; i++) {
			frameBuffers[0][i] = new byte[frameBuffers[sourceFrame][i].length];
			for (int i2 = 0; i2 < frameBuffers[sourceFrame][i].length; i2++) {
				frameBuffers[0][i][i2] = -1;
			}
		}
	}

	private void handleHit() {
		int i2 = 0;
		if (tileTypes[bonusTimer] == -30) {
			if (gameState == 7 && keyCount == 1) {
				sourceFrame = 12;
			} else {
				sourceFrame = cellData2[actorSpeeds[bonusTimer]][4];
			}
			short s3 = cellAttrs[actorSpeeds[bonusTimer]];
			for (int a0 = 0; a0 < distances.length; a0++) {
				// A -1 entry ends the list of distances.
				if (distances[a0] == s3 && animState2 == 0) {
					resetFrameBuffers();
				} else if (distances[a0] == -1) {
					return;
				}
			}
		} else if (gameState == 3 && timerMode == -1) {
			if (bonusTimer >= 672 && bonusTimer <= 678 && animState == -1) {
				animState = 1;
			} else if (animState == 1) {
				// turn towards the target heading before showing the frames
				if (heading < 265) {
					heading += 5;
				} else if (heading > 275) {
					heading -= 5;
				} else {
					sourceFrame = 6;
					short s1 = actorSpeeds[bonusTimer];
					animState = -2;
					resetFrameBuffers();
				}
			}
		}
	}

	private void advanceCellTimers() {
		for (int i = 0; i < cellCount; i++) {
			if (cellData2[i][2] > 0) {
				cellData2[i][3]++;
				// State 1 advances only on every second tick of the counter, higher states on
				// every tick. Passing 3 calls setUserObject(3) and stops the scan, so later cells
				// wait until the next tick.
				if (cellData2[i][2] == 1 && cellData2[i][3] % 2 == 0 || cellData2[i][2] > 1) {
					cellData2[i][2]++;
					if (cellData2[i][2] > 3) {
						cellData2[i][2] = 3;
						setUserObject(3);
						return;
					}
				}
			}
		}
	}

	/**
	 * currentLevel steps through animFrames4[0][0] and wraps to 0.
	 */
	private void advanceCursor() {
		currentLevel++;
		if (currentLevel == animFrames4[0][0].length) {
			currentLevel = 0;
		}
	}

	public void run() {
		int speedTicks = 0;
		int lastKey = -1;
		int keyHold = 0;
		int step = 1;
		int idleTicks = 0;
		long loadTime = 0L;
		try {
			// The same run() serves two threads: gameThread is a one-shot loader that runs
			// updateState() or the first sprite load and then ends, while the MIDlet's thread runs
			// the endless frame loop below.
			if (Thread.currentThread() == this.gameThread) {
				// one-shot loader thread
				repaint();
				serviceRepaints();
				// loadingState is -1 when the loader starts, 1 while it works and 0 when it is
				// done; until it is 0 the frame loop only repaints.
				if (loadingState > 0) {
					Thread.sleep(loadingState);
				}
				loadingState = 1;
				loadProgress[1] = 0;
				if (bufferImage != null) {
					loadTime = 1L;
					bufferImage = null;
					loadSprites();
				} else {
					updateState();
					Thread.sleep(200L);
				}
				loadingState = 0;
				if (loadTime == 1L) {
					repaint();
					serviceRepaints();
					Thread.sleep(3000L);
					nextScreen = -12;
					updateState();
					long resetTime = 0L;
				}
				// Clearing gameThread lets the frame loop start the next loader.
				this.gameThread = null;
				return;
			}
			if (Thread.currentThread() == TitaniumMIDlet.getInstance().thread) {
				while (true) {
					if (loadingState != 0) {
						repaint();
						serviceRepaints();
						Thread.sleep(50L);
						continue;
					}
					int redraw = -1;
					int idle = 1;
					if (nextScreen <= -5 || flags2 != 0) {
						redraw = 1;
						idle = 0;
						if (fadeDirection == 0 && flags2 == 0) {
							if (nextScreen != -5 && nextScreen > -19) {
								switch (nextScreen) {
								case -11:
								case -9:
								case -7:
									if (this.gameThread == null) {
										redrawFlag = 1;
										loadingState = -1;
										this.gameThread = new Thread(this);
										this.gameThread.start();
									}
									break;
								case -6:
									if (this.gameThread == null) {
										if (gameState != 11) {
											redrawFlag = 1;
											loadingState = -1;
											this.gameThread = new Thread(this);
											this.gameThread.start();
										} else {
											updateState();
										}
									}
									break;
								default:
									updateState();
									break;
								}
								// Screens -12, -10 and -15 fade out from colorIndex 14; every
								// other screen slides in through flags2 6.
								if (nextScreen != -12 && nextScreen != -10 && nextScreen != -15 || fadeDirection != 0) {
									if (nextScreen != -15) {
										flags2 = 6;
									}
								} else {
									fadeDirection = -1;
									colorIndex = 14;
									// -15 goes on through -19 (repaint, load, wait 2 s, fade in)
									// and then -20 (fade out, enter gameState2 3).
									if (nextScreen == -15) {
										gameState2 = -2;
										nextScreen = -19;
									}
								}
								// While a loader thread runs, nextScreen is left alone because the
								// loader's updateState() switches on it.
								if (this.gameThread == null && nextScreen != -12 && nextScreen != -15 && nextScreen != -19) {
									nextScreen = -5;
								}
							} else if (nextScreen == -12) {
								nextScreen = -5;
							} else if (nextScreen == -19) {
								repaint();
								serviceRepaints();
								loadImages();
								Thread.sleep(2000L);
								fadeDirection = 1;
								colorIndex = 0;
								nextScreen = -20;
							} else if (nextScreen == -20) {
								fadeDirection = -1;
								colorIndex = 14;
								releaseTextureMap();
								cellHeight = 0;
								cellWidth = 0;
								blinkPhase = 0;
								redrawFlag = 1;
								gameState2 = 3;
								flags2 = 6;
								nextScreen = -5;
							} else {
								if (nextScreen == -8) {
									gameState2 = -1;
								}
								nextScreen = -1;
							}
						} else if (fadeDirection != 0) {
							if (stepFade()) {
								fadeDone = true;
							}
						} else if (flags2 != 0) {
							fadeDone = false;
							if (flags2 == 6) {
								if (slideIn(true)) {
									nextScreen = -1;
									redrawFlag = 0;
									// When the slide-in ends in stage 1 or 10 with no timer
									// running, the count-down starts from timeLimit.
									if (dialogState == 1 && (gameState == 1 || gameState == 10) && timerMode == -1) {
										timerMode = 1;
										deadlineMillis = System.currentTimeMillis() + timeLimit;
									}
								}
							} else if (flags2 == 7 && slideIn(false) && gameMode == 4) {
								repaint();
								serviceRepaints();
								releaseLevelData();
								clearLevelArrays();
								resetLevelState();
								releaseImages();
								TitaniumMIDlet.instance.exitApp();
								return;
							}
						}
					}
					// animState2 2 opens the banner, 4 copies the frame into it, and 3 closes it.
					if (animState2 > 0) {
						switch (animState2) {
						case 2:
							slideIn(true);
							break;
						case 3:
							if (slideIn(false)) {
								redrawFlag = 0;
								switch (gameState) {
								case 7:
									// In stage 7 an entry marked 1 is used once; the last key
									// calls setUserObject(2).
									if (cellData2[actorSpeeds[bonusTimer]][5] == 1) {
										cellData2[actorSpeeds[bonusTimer]][5] = -1;
										cellData2[actorSpeeds[bonusTimer]][4] = 11;
										if (keyCount > 0) {
											keyCount--;
											if (keyCount == 0) {
												setUserObject(2);
											}
										}
									}
									break;
								case 9:
									setUserObject(2);
									break;
								default:
									break;
								}
							}
							break;
						case 4:
							// copy the source frame into the visible buffer one cell per tick
							if (bufferRow < frameBuffers[0].length) {
								synchronized (this) {
									frameBuffers[0][bufferRow][bufferColumn] = frameBuffers[sourceFrame][bufferRow][bufferColumn];
									bufferColumn++;
									if (bufferColumn == frameBuffers[0][bufferRow].length) {
										bufferColumn = 0;
										bufferRow++;
										// Rows past the visible window scroll the page: 6 rows
										// with visibleRows 4 end with pageScroll 2.
										if (bufferRow >= visibleRows && bufferRow < frameBuffers[0].length) {
											pageScroll++;
										}
									}
									idle = 0;
									// This break leaves the switch, so animState2 becomes 1 only
									// once every row has been copied.
									break;
								}
							}
							animState2 = 1;
							break;
						default:
							break;
						}
						redraw = 1;
					}
					if (dialogState == 1) {
						if (frameCount == 1) {
							if (redrawFlag == 0) {
								animating = false;
								updateEntities();
								advanceCellTimers();
								boolean rtnVal;
								if (animState == 1) {
									rtnVal = true;
								} else {
									rtnVal = updatePlayer();
								}
								if (rtnVal) {
									idle = 0;
									allocBuffers();
									castRays();
									renderItems();
								}
								for (int u = 0; u < actionCount; u++) {
									if (elementData[u][2] == 1) {
										elementData[u][2] = 0;
										if (gameState == 5) {
											colorMap[u] = 15;
											keyCount--;
										}
									}
									// Per-actor entries start each frame at -1.
									distances[u] = -1;
									actorDelays[u] = -1;
									actorDirs[u] = -1;
								}
								if (currentLevel >= 0) {
									advanceCursor();
								}
								updateVisible();
								for (int u = 0; u < 120; u++) {
									enemyIndex[u] = -1;
								}
								projectSprites();
								if (rtnVal) {
									handleHit();
								}
								redraw = 1;
							}
						} else if (redrawFlag == 0) {
							// Every 12 s the bonus grows by 12, capped at 120.
							if (System.currentTimeMillis() - lastTime > 12000L) {
								lastTime = System.currentTimeMillis();
								bonus += 12;
								if (bonus > 120) {
									bonus = 120;
								}
							}
							switch (ammo) {
							case -1:
								// The vertical position wraps around cellCount2: with cellCount2
								// at 360, 5 minus 20 gives 345.
								playerY -= coinCount;
								if (playerY < 0) {
									playerY += cellCount2;
								}
								break;
							case 1:
								playerY += coinCount;
								if (playerY > cellCount2) {
									playerY -= cellCount2;
								}
								break;
							default:
								break;
							}
							switch (horizontalInput) {
							case -1:
								// facing tilts between 0 and 2 while moving and returns to 1 with
								// no input. playerX jumps to the other end rather than wrapping by
								// the overshoot.
								facing--;
								if (facing < 0) {
									facing = 0;
								}
								playerX -= counter;
								if (playerX < 0) {
									playerX = health;
								}
								break;
							case 0:
								facing = 1;
								break;
							case 1:
								facing++;
								if (facing > 2) {
									facing = 2;
								}
								playerX += counter;
								if (playerX > health) {
									playerX = 0;
								}
								break;
							default:
								break;
							}
							updateObjects();
							updateSprites(enemyData);
							redraw = 1;
						}
						if (flashTimer > 0) {
							// flashTimer is the alpha of a red overlay and drops by 20 per tick;
							// -1 marks it finished. The shake below only runs when no flash is
							// active.
							flashColor = 0xff0000 | flashTimer << 24;
							flashTimer -= 20;
							if (flashTimer <= 0) {
								flashTimer = -1;
							}
							redraw = 1;
						} else if (cooldown > 0) {
							// flashMode flips between v and 4 - v, so after resetShake it
							// alternates -1 and 5. lifeCount swings by 2 between -4 and 4.
							flashMode = (byte) (4 - flashMode);
							if (flipFlag) {
								lifeCount += 2;
								if (lifeCount == 4) {
									flipFlag = false;
								}
							} else {
								lifeCount -= 2;
								if (lifeCount == -4) {
									flipFlag = true;
								}
							}
							bossPhase = flashMode;
							redraw = 1;
						}
						if (cooldown > 0) {
							cooldown--;
							if (cooldown == 0) {
								resetShake();
								if (backgroundMode == -1) {
									backgroundMode = 1;
								} else if (backgroundMode != 1) {
									backgroundMode = -1;
								}
							}
						}
						blinkPhase = (byte) (1 - blinkPhase);
					} else if (dialogState != 0 && dialogState == 2) {
						idle = 0;
						// Alpha grows by 14 per tick up to 255. Once the top byte is 0xFF, the int
						// equals -16777216 and setUserObject(1) is called.
						int alpha = (flashColor >> 24 & 0xff) + 14;
						int rgb = colorMode == 1 ? 0 : 16711680;
						if (alpha > 255) {
							alpha = 255;
						}
						flashColor = rgb | alpha << 24;
						// inset follows the side panel: x at 66 gives 0.
						int inset = 66 - x;
						if (barBounds[1][0] + 3 < 24) {
							barBounds[1][0] = inset - 3;
							barBounds[1][1] = inset - 3;
						}
						barBounds[1][2] = screenHeight - inset;
						barBounds[1][3] = screenHeight - inset;
						if ((flashColor & ~0xffffff) == -16777216) {
							setUserObject(1);
						}
						redraw = 1;
					}
					if (dialogState == 1 && gameState < 11) {
						long s = System.currentTimeMillis();
						if (s > blinkTime) {
							// Once blinkTime has passed, cellData[1] is dropped; with blinkTime at
							// -1 this repeats on every later tick.
							blinkTime = -1L;
							cellData[1] = null;
						}
						if (animState2 <= 0) {
							switch (timerMode) {
							case 0:
								if (timeLimit == -1 && gameState == 0 && lastTime < s && cooldown == 0) {
									startWave();
									// The next wave comes 8 to 12 s later, taken from the current
									// second mod 5: at s = 123456 ms that is 3 + 8 = 11 s.
									lastTime = s + (s / 1000L % 5L + 8L) * 1000L;
								}
								// timerMode 0 counts up from deadlineMillis, and timerMode 1
								// counts down to it.
								elapsedTicks = (int) (s - deadlineMillis);
								break;
							case 1:
								if (timeLimit > 0) {
									elapsedTicks = (int) (deadlineMillis - s);
									if (elapsedTicks <= 0) {
										// Running out of time calls setUserObject(2) in stages 1
										// and 10, and setUserObject(3) elsewhere.
										setUserObject(gameState != 1 && gameState != 10 ? 3 : 2);
									}
								}
								break;
							default:
								break;
							}
						} else {
							// keep the timer still while a panel is shown
							switch (timerMode) {
							case 0:
								deadlineMillis = s - elapsedTicks;
								break;
							case 1:
								deadlineMillis = s + elapsedTicks;
								break;
							default:
								break;
							}
						}
						if (redraw != 1) {
							redraw = 0;
						}
						if (panelAnimating) {
							switch (panelState) {
							// Closing the panel removes 4 rows per tick and then resumes the
							// timer. A count-down has its timeLimit sign flipped, and a timeLimit
							// of 2 or less switches to counting up.
							case -1:
								if (visibleRows > 0) {
									visibleRows -= 4;
								}
								if (visibleRows <= 0) {
									panelAnimating = false;
									panelState = 0;
									redrawFlag = 0;
									if (timerMode == 1) {
										timeLimit = -timeLimit;
										deadlineMillis = System.currentTimeMillis() + elapsedTicks;
									} else if (timeLimit <= 2) {
										timerMode = 0;
										deadlineMillis = System.currentTimeMillis() - elapsedTicks;
									}
								}
								break;
							case 1:
								if (visibleRows < animFrames) {
									visibleRows += 4;
								} else {
									panelState = 2;
								}
								break;
							default:
								break;
							}
						}
					}
					if (redraw >= 0) {
						repaint();
						serviceRepaints();
					}
					if (frameCount == 1) {
						speedTicks += 10;
					} else {
						speedTicks += 35;
					}
					// Each time speedTicks passes 100, counter grows by 10 up to 70, and coinCount
					// grows by 3 (18 in fast mode) while it is from 15 to 39. At 35 per tick this
					// happens every third tick.
					if (speedTicks > 100) {
						if (counter >= 30 && counter < 70) {
							counter += 10;
						}
						if (coinCount >= 15 && coinCount < 40) {
							coinCount += 3 + (fastMode ? 15 : 0);
						}
						speedTicks = 0;
					}
					// Sleep per tick is 10 ms while a panel slides or a frame is copied, 70 ms
					// when idle without shake, and 15 to 20 ms otherwise.
					int i;
					if (panelAnimating && Math.abs(panelState) == 1) {
						i = 10;
					} else if (nextScreen <= -5) {
						i = 20;
					} else if (idle != 0) {
						if (flashMode != -1) {
							i = 20;
						} else {
							i = 70;
						}
					} else if (animState2 > 1) {
						i = 10;
					} else if (flashMode != -1) {
						i = 15;
					} else {
						i = 20;
					}
					Thread.sleep(i);
				}
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("run1113333");
			return;
		}
	}

	private void resetShake() {
		cooldown = 0;
		flashMode = -1;
		lifeCount = 0;
		bossPhase = 0;
	}

	/**
	 * true grows and false shrinks. With animState2 above 0, the banner moves 7 per tick between 0
	 * and 52; otherwise x moves 2 per tick between 0 and 66 and flags2 is cleared at the end.
	 */
	public boolean slideIn(boolean direction) {
		boolean done = false;
		if (direction) {
			if (animState2 > 0) {
				bannerHeight += 7;
				if (bannerHeight >= 52) {
					bannerHeight = 52;
					done = true;
					animState2 = 4;
				}
			} else {
				x += 2;
				if (x >= 66) {
					x = 66;
					done = true;
					flags2 = 0;
				}
			}
		} else if (animState2 > 0) {
			bannerHeight -= 7;
			if (bannerHeight <= 0) {
				bannerHeight = 0;
				done = true;
				animState2 = -1;
			}
		} else {
			x -= 2;
			if (x <= 0) {
				x = 0;
				done = true;
				flags2 = 0;
			}
		}
		return done;
	}

	/**
	 * Moves one column's offsets diagonally by numColumns; directions outside 0..3 do nothing.
	 */
	private void shiftCells(int direction, int startColumn, int numColumns) {
		switch (direction) {
		case 0:
			cellOffsets[0][startColumn] += numColumns;
			cellOffsets[1][startColumn] -= numColumns;
			break;
		case 1:
			cellOffsets[0][startColumn] += numColumns;
			cellOffsets[1][startColumn] += numColumns;
			break;
		case 2:
			cellOffsets[0][startColumn] -= numColumns;
			cellOffsets[1][startColumn] += numColumns;
			break;
		case 3:
			cellOffsets[0][startColumn] -= numColumns;
			cellOffsets[1][startColumn] -= numColumns;
			break;
		default:
			break;
		}
	}

	private void applyDamage(int paramInt) {
		bestScore -= paramInt;
		if (bestScore > 0) {
			// Damage sets the vibration length, held to 60..127 and doubled: 30 gives 120, so 240
			// ms. Integer division makes any damage below 5 give 60.
			flashTimer = (short) (paramInt / 5 * 20);
			if (flashTimer > 127) {
				flashTimer = 127;
			} else if (flashTimer < 60) {
				flashTimer = 60;
			}
		} else {
			// At zero the previous flashTimer is kept for the vibration.
			bestScore = 0;
			setUserObject(3);
		}
		try {
			Display.getDisplay(TitaniumMIDlet.getInstance()).vibrate(flashTimer << 1);
		} catch (Exception localException) {
		}
		// The overlay always restarts from 40, so it shows for two ticks (40, then 20).
		flashTimer = 40;
	}
}
