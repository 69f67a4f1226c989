import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public class GameScreen extends GameCanvas implements Runnable {

	public long frameTime = 0L;
	public int distance = 128;
	public int hudHeight;
	public int mapHeight;

	public Sprite[] sprites; // every sprite object used by the engine
	public Sprite[] backSprites;
	public int[][] tileMap; // 2D array represents cell map
	private boolean[] visibleCells;
	public Vector clipBuffer;
	public Vector spriteQueue;
	public int slideOffset; // menu transition offset (0..66)
	private boolean[] spriteFlags;

	private Image backBuffer;

	// Sound references
	private byte currentTrack = -1;
	private Player introPlayer;
	private Player loopPlayer;

	private byte effectIndex; // 0 = shot sounds enabled
	private byte effectTimer;

	private int heading = 0;
	private int screenWidth;
	private int screenHeight;
	private int frameCounter = 0;

	private byte ammoCount;
	private byte energy;
	private byte bodyFrame;
	private byte armFrame;
	private byte currentLevel; // selected weapon (0 = none)
	private short ammo;
	private long lastSoundTime;
	private byte pendingFlag;
	private byte fade;
	private short statusValue;

	public byte comboCount; // red hit flash intensity
	public byte mode;
	public int columns; // time of the last frame

	// Direction of movement: 1, 0 = still, -1
	private byte hitCount;
	private byte colCount;
	private byte forwardKey;
	private byte marginY;
	private byte flashPhase;
	private byte aimY;
	private byte fireDelay;

	private int animTick; // sprite animation counter
	private int startX;
	private int moveSpeed;
	public boolean collided = false;
	public int cellSize;

	// Sprite properties
	public int[] spriteTypes;
	public short[][] itemStats; // weapon data per weapon
	public byte[] colorIndex;
	public byte enemyCount;
	public byte[] frameIndex;
	public short[] fineX;
	public short[] activeIndexes; // visible sprites, -1 terminated
	public short[][] edgeTable;
	public int[][] depthBuffer;
	public short[] cellIndex;
	public short[] depths;
	public short[] assignedIndex;
	public short[] bounds;
	public byte[][] animFrames;
	public int[][] edgeBounds;
	public short[][] actorState;
	public long[] itemTimers;
	private byte[] actorMode; // 18 = dying
	private byte deathAnim;
	private int[][] cornerPoints;

	private int eventState; // 0 = menu, 1 = game, 2 = stage end fade
	private int loadProgress = -1;
	private short bonusPoints; // player health
	private long levelStartTime; // starting time of the level
	private int elapsedMillis;
	private byte menuCursor;
	private byte nextAction;
	private byte actionCode = -1;
	private boolean confirmed;
	private byte currentRound = 0;
	private int fillColor;
	private int slipAngle;
	private int boostLevel;
	private int boostTimer;
	private int dustCount;
	private int kills;
	private int levelScore;
	private int levelCounter;
	private int enemiesDown;
	private boolean finished;
	private byte layerA;
	private byte layerB;
	private byte cursorPos;
	private byte[] cheatBuffer; // cheat code input
	private byte cameraMode; // position within the cheat code
	private byte animStep; // 6 = slide menu in, 7 = slide menu out
	private boolean gamePaused = false;
	private boolean finishedLap;
	private long gameTime;
	private boolean dirtyFlag;
	private boolean inTransition;
	private Image splashImage; // splash screen graphics
	private int maxRpm = 1700; // splash screen display time in ms

	private void updateSpriteFlash(long macroTime, int spriteIndex) {

		int red = 0, green = 0, blue = 0;

		// Runs only once actorState[..][3] * 100 ms have passed since the stored timer, e.g. a
		// value of 5 gives one step per 500 ms.
		if (itemTimers[spriteIndex] + actorState[spriteIndex][3] * 100 < macroTime) {

			actorState[spriteIndex][9]++;

			// A mode above 1 is parked in slot 8 and the actor restarts the cycle from mode 0 with
			// counter slot 9.
			if (actorMode[spriteIndex] > 1) {
				actorState[spriteIndex][8] = (short) actorMode[spriteIndex];
				actorMode[spriteIndex] = 0;

			} else if (actorMode[spriteIndex] == 0) {

				if (actorState[spriteIndex][9] > 10) {

					actorMode[spriteIndex] = 1;
					int totalFrames = animFrames[0][0] * layerB;
					totalFrames += layerA;

					for (int row = 0; row < edgeBounds[0].length; row++) {

						// Only opaque source pixels are copied, so transparent ones keep whatever
						// the target already holds.
						if ((edgeBounds[0][row] & 0xff000000) == 0xff000000) {
// not transparent

							int targetIndex = (row & 0xf) + (row >> 4) * animFrames[0][0];
							blue = totalFrames + targetIndex;

							int targetFrame = (frameIndex[bounds[spriteIndex]] > 1) ? 16 : 1;
							edgeBounds[targetFrame][blue] = edgeBounds[0][row];
						}
					}

				}

			} else {

				if (actorState[spriteIndex][9] > 13) {

					itemTimers[spriteIndex] = macroTime;

					// Damage lands only when the current second is even, so about half of the
					// attack cycles hurt.
					if (macroTime / 1000 % 2 == 0) { // only on even seconds

						bonusPoints -= (int) actorState[spriteIndex][1];

						try {
							Display.getDisplay(SpecnazMIDlet.instance).vibrate(200);
						} catch (Exception e) {
						}

						if (bonusPoints > 0) {
							// 64 starts the hit flash; the run loop lowers it by 32 per frame,
							// giving two tinted frames.
							comboCount = (1 << 6);
						} else {
							bonusPoints = 0;
							onStageEvent(3);
						}
					}

					actorMode[spriteIndex] = (byte) actorState[spriteIndex][8];
					actorState[spriteIndex][8] = -1;
					actorState[spriteIndex][9] = 0;

					int totalFrames = animFrames[0][0] * layerB;
					totalFrames += layerA;

					// Every source pixel is rewritten from frame 15 or 14, undoing the opaque-only
					// copy made on entering mode 1.
					for (int row = 0; row < edgeBounds[0].length; row++) {
						int targetIndex = (row & 0xf) + (row >> 4) * animFrames[0][0];
						blue = totalFrames + targetIndex;
						int targetFrame = (frameIndex[bounds[spriteIndex]] > 1) ? 16 : 1;
						edgeBounds[targetFrame][blue] = edgeBounds[(frameIndex[bounds[spriteIndex]] > 1) ? 15 : 14][row]; // restore image
					}
				}
			}
		}
	}

	private void checkEnemyHit(byte level) {

		int centerX = (int) (screenWidth >> 1);/* SCREEN CENTER */
		int centerY = (int) (screenHeight >> 1);
		int totalBounds = 0;
		int hitIndex = -1;

// Check enemy bounding boxes against the screen center

		for (int row = 0; row < activeIndexes.length; row++) {

			if (activeIndexes[row] == -1) {
				break;

			} else {

				// Type -20 marks an enemy; mode 18 or above means it is already dying and cannot
				// be hit again.
				if (spriteTypes[fineX[activeIndexes[row]]] == -20 && actorMode[cellIndex[fineX[activeIndexes[row]]]] < 18) {
					short sprite = cellIndex[fineX[activeIndexes[row]]];

					// Slot 0 is the centre and slot 1 the width, so X is the left edge; e.g.
					// centre 60 and width 20 give a hit for a screen centre between 40 and 80
					// exclusive, with 10 px of slack each side.
					int X = depthBuffer[activeIndexes[row]][0] - (depthBuffer[activeIndexes[row]][1] >> 1);

					if (X - 10 < centerX && X + depthBuffer[activeIndexes[row]][1] + 10 > centerX) {
// Enemy was hit: apply the weapon damage
						actorState[sprite][0] -= itemStats[currentLevel > 0 ? currentLevel - 1 : 0][0];

						if (actorState[sprite][0] > 0) {
							byte pt = (byte) (4 + Math.abs((long) (System.currentTimeMillis() % 3)));
							actorState[sprite][6] = 1;
							break;
						}

						// Only one death animation runs at a time; a kill while deathAnim is in
						// use takes the damage but is not counted.
						if (deathAnim == -1) {
							actorMode[sprite] = 18;
							deathAnim = 0;
							kills++;
							enemiesDown++;
							dustCount += 40;
							levelScore += 40;
						}
						// At most one enemy, the first listed in activeIndexes, is affected per
						// shot.
						break;
					}
				}
			}
		}
	}

	private void consumeAmmo() {

		int diff = 0;
		int type = (currentLevel == 0 ? 0 : currentLevel - 1);

		// Costs per shot: weapons 0 and 1 take 1, weapon 2 takes 3, weapon 3 takes 8; other values
		// take nothing.
		switch (currentLevel) {

			case 0:
			case 1:
				diff = 1;
				break;

			case 2:
				diff = 3;
				break;

			case 3:
				diff = 8;
				break;
		}

		itemStats[type][1] -= diff;
		ammo -= diff;
		if (ammo < 0) {
			ammo = 0;
		}

		// Slot 1 is the current count, slot 2 its refill cap, slot 4 the reserve. A shortfall is
		// taken from the reserve before refilling, e.g. cap 30, count 2, reserve 50, cost 3: count
		// -1, reserve 49, then count 30 and reserve 19.
		if (itemStats[type][1] <= 0) {

			itemStats[type][4] += itemStats[type][1];

			if (itemStats[type][4] < 0) {
				itemStats[type][4] = 0;
			}

			short val = (itemStats[type][2] <= itemStats[type][4] ? itemStats[type][2] : itemStats[type][4]);
			itemStats[type][1] = val;
			itemStats[type][4] -= val;
		}

		checkEnemyHit(currentLevel);
	}

	private void handleCheatKey(int keyCode) {
/* Cheat code verification */
		if (cameraMode < 2 && boostTimer == 1) {
			if (keyCode == cheatBuffer[cameraMode]) {
				cameraMode++;
				return;
			}
			cameraMode = 0;
		}

		if (cameraMode >= 2) {

			// 48 to 57 are the digit key codes; two digits fill slots 2 and 3, other keys are
			// ignored until then.
			if (cameraMode < 4 && keyCode >= 48 && keyCode <= 57) {
				cheatBuffer[cameraMode] = (byte) keyCode;
				cameraMode++;

			} else if (cameraMode == 4) {

				// 42 is the star key and applies the code; any other key at this point discards
				// it.
				if (keyCode == 42) {

					// The two digits form a decimal number, e.g. keys 9 and 2 give 92.
					int stage = ((cheatBuffer[2] - 48) * 10 + (cheatBuffer[3] - 48));

					if (stage < 12) {

						// Values below 12 select that round, stored zero-based.
						currentRound = (byte) (stage - 1);
						actionCode = -9;
						animStep = 7;
						finishedLap = false;
						dirtyFlag = true;
						inTransition = true;

					} else {

						switch (stage) {

							case 91:
							case 92:
							case 93:
// Refill ammo of weapon 1, 2 or 3
								stage -= 91;
								itemStats[stage][1] = itemStats[stage][2];
								itemStats[stage][4] = itemStats[stage][3];

								if (stage == (currentLevel == 0 ? 0 : currentLevel - 1)) {
									ammo = (short) (itemStats[stage][1] + itemStats[stage][4]);
								}
								break;

							case 95:
							case 96:
							case 97:
								// 95 to 97 map to colorIndex entries 1 to 3.
								stage -= 94;
								colorIndex[stage] = 1;
								break;

							case 99:
								bonusPoints = 100;
								break;
						}
					}
				}

				cameraMode = 0;
				cheatBuffer[2] = cheatBuffer[3] = -1;
			}

		} else if (currentRound == 12 && (keyCode == -1 || keyCode == -4)) {
			actionCode = -6;
			animStep = 7;
			finishedLap = false;
			slideOffset = 66;
			dirtyFlag = true;
			inTransition = true;

		} else {

			switch (keyCode) {

				case Canvas.KEY_NUM6:
				case -62:
					colCount = 1;
					flashPhase = 1;
					break;

				case Canvas.KEY_NUM4:
				case -61:
					colCount = -1;
					flashPhase = -1;
					break;

				case Canvas.KEY_NUM8:
				case -60:
					hitCount = -1;
					marginY = -1;
					break;

				case Canvas.KEY_NUM2:
				case -59:
					hitCount = 1;
					marginY = 1;
					break;

				case Canvas.KEY_NUM5:
				case -26:
					if (boostTimer == 1 && pendingFlag == 0) {

						long accTime = System.currentTimeMillis();

						// Shots are at least 700 ms apart; pendingFlag also blocks firing until it
						// is cleared elsewhere.
						if ((lastSoundTime + 700) < accTime) {

							if (ammo > 0) {
								consumeAmmo();
								lastSoundTime = accTime;
								pendingFlag = 1;

// pick the shot sound for the weapon
								byte soundType = (byte) (currentLevel < 2 ? 0 : 1);
								int soundSpeed = (currentLevel == 1 ? 1 : 0);

								try {
									if (effectIndex == 0) {
										if (soundType == 0 && introPlayer != null) {

											if (soundSpeed != 0) {
												introPlayer.setLoopCount(2);
											} else if (currentLevel == 0) {
												introPlayer.setLoopCount(1);
											}

											introPlayer.prefetch();
											introPlayer.start();
											currentTrack = soundType;

										} else if (soundType == 1 && loopPlayer != null) {
											loopPlayer.prefetch();
											loopPlayer.start();
											currentTrack = soundType;
										}
									}

								} catch (Exception e) {
								}
							}
						}
					}
					break;

				case -1:
					if (!finishedLap) {
						forwardKey = 0;
						hitCount = 0;
						colCount = 0;
						fireDelay = 0;
						actionCode = -6;
						animStep = 7;
						finishedLap = false;
						slideOffset = 66;
						dirtyFlag = true;
						inTransition = true;
					}
					break;

				case Canvas.KEY_NUM0:
					if (boostTimer == 1) {
						mode++;

						if (mode > 2) {
							mode = 0;
						}
						repaint();
						serviceRepaints();
					}
					break;

				case Canvas.KEY_NUM1:
					forwardKey = 1;
					aimY = 1;
					break;

				case Canvas.KEY_NUM3:
					forwardKey = -1;
					aimY = -1;
					break;

				case Canvas.KEY_NUM7:
					if (pendingFlag == 0) {
						pendingFlag = 2;
					}
					break;

				case Canvas.KEY_NUM9:
					if (boostTimer == 1) {
						effectIndex = (byte) (effectIndex == 0 ? 1 : 0);
						effectTimer = 8;
					}
					break;
			}

			if ((keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM3) || keyCode == Canvas.KEY_NUM8 || keyCode == -59 || keyCode == -60) {
				// Speeds start at 60 or 10 when boostTimer is 0, otherwise at 30 or 15, the start
				// of the ramp in run(); keyReleased resets them to 0.
				moveSpeed = (boostTimer == 0) ? 60 : 30;

			} else if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6 || keyCode == -61 || keyCode == -62) {
				startX = (boostTimer == 0) ? 10 : 15;
			}
		}
	}

	private void handleMenuKey(int keyCode) {
		int diff = 0;

		if (nextAction == 3 || nextAction == 2) {
			actionCode = -8;
			animStep = 7;

		} else if (nextAction == -3) {

			if (currentRound == 12) { // back to main menu
				menuCursor = 1;
				actionCode = -17;
				releaseLevelData();
				resetTables();
				resetState();
				freeResources();
				resetGameData();
				resetCounters();

				animStep = 7;
				slideOffset = 66;
				dirtyFlag = true;
				inTransition = true;

			} else if (fade == 1) {
				actionCode = -9;
				animStep = 7;

			} else {
				actionCode = -10;
			}

		} else if (nextAction == -4) {

			if (cursorPos < 0) {
				menuCursor = 1;
				actionCode = -11;
				animStep = 7;
				dirtyFlag = true;
				inTransition = true;

			} else if (keyCode == -1) {
				actionCode = -11;
				animStep = 7;
				dirtyFlag = true;
				inTransition = true;

			} else if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8 || keyCode == -59 || keyCode == -60) {
				menuCursor = (byte) ((menuCursor + 1) % 2);
			}

		} else {

			switch (keyCode) {

				case Canvas.KEY_NUM8:
				case -60:
					if (nextAction == -1) {
						menuCursor = (byte) ((menuCursor + 1) % 5);
					}
					break;

				case Canvas.KEY_NUM2:
				case -59:
					if (nextAction == -1) {
						// Adding 4 modulo 5 steps back one entry without going negative: 0 becomes
						// 4.
						menuCursor = (byte) ((menuCursor + 4) % 5);
					}
					break;

				case -26:
				case -1:
					if (nextAction == -2) {
						clearMenuLabels();
						resetCounters();
						nextAction = -1;
						animStep = 6;

					} else if (menuCursor == 4) {
						// Entry 4 only hides the menu; run() then opens the exit prompt
						// (nextAction -2) once the slide ends.
						animStep = 7;

					} else if (menuCursor > 1) {
						actionCode = -16;
						animStep = 7;

					} else if (menuCursor == 0 || (menuCursor == 1 && confirmed)) {

						actionCode = -7;

						if (menuCursor == 0) {
							boostTimer = 0;
							currentRound = 0;
							enemiesDown = 0;
							levelCounter = 0;
							levelScore = 0;
							gameTime = 0L;
						}

						animStep = 7;
					}

					break;

				case -4:
					if (nextAction == -2) {
						SpecnazMIDlet.instance.quit();
					}
					break;
			}
		}

		repaint();
		serviceRepaints();
	}

	public void keyPressed(int keyCode) {

		// Input is ignored while the splash is up or an action is still pending.
		if (splashImage == null && actionCode == -1) {

			if (eventState == 1) {

				if (boostTimer != 0 || ((slideOffset == 0 || !finishedLap) && gamePaused)) {
					handleCheatKey(keyCode);
				}

			} else if (eventState == 0) {
				handleMenuKey(keyCode);
			}
		}
	}

	public void keyRepeated(int keyCode) {

		// Auto-repeat only refires, and only while no shot is pending.
		if (keyCode == Canvas.KEY_NUM5 && pendingFlag == 0) {
			keyPressed(keyCode);
		}
	}

	public void keyReleased(int keyCode) {

		if (eventState == 1) {
			switch (keyCode) {

				case -62:
				case -61:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM6:
					colCount = 0;
					break;

				case -60:
				case -59:
				case Canvas.KEY_NUM2:
				case Canvas.KEY_NUM8:
					hitCount = 0;
					break;

				case -26:
				case Canvas.KEY_NUM5:
					fireDelay = 0;
					break;

				case Canvas.KEY_NUM1:
				case Canvas.KEY_NUM3:
					forwardKey = 0;
					break;
			}

			if ((keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM3) || keyCode == Canvas.KEY_NUM8 || keyCode == -59 || keyCode == -60) {
				moveSpeed = 0;

			} else if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6 || keyCode == -61 || keyCode == -62) {
				startX = 0;
			}
		}
	}

// Performs the requested action and sets the next application stage

	public void processAction() {

		switch (actionCode) {

			case -16:
				nextAction = menuCursor;
				break;

			case -15:
				freeResources();
				currentRound = 0;
				boostTimer = 1;
				switchMode(0);
				slideOffset = 0;
				break;

			case -13:
				releaseTextData();
				nextAction = -2;
				initTextData();
				confirmed = false;
				break;

			case -12:
				clearMenuLabels();
				resetCounters();
				nextAction = -1;
				animStep = 6;
				break;

			case -11:
				if (menuCursor == 0) {
					bonusPoints = 100;
					switchMode(0);
					eventState = 1;
					loadProgress = 1;
					nextAction = -1;
					break;
				}
				releaseTextTable();
				resetGameData();
				switchMode(-1);
				nextAction = -1;
				menuCursor = 0;
				currentRound = 0;
				break;

			case -10: // player died
				releaseLevelData();
				resetTables();
				resetState();
				releaseTextTable();
				resetCounters();
				slideOffset = 66;
				// cursorPos starts at 3 for a new game; once it drops below 0 the -4 screen forces
				// menuCursor 1.
				cursorPos--;
				menuCursor = 0;
				nextAction = -4;
				inTransition = false;
				actionCode = -1;
				break;

			case -9:
				onStageEvent(0);
				break;

			case -8:
				nextAction = -1;
				break;

			case -7: // new game or continue
				initTextData();
				if (menuCursor == 0) {
					cursorPos = 3;
					bonusPoints = 100;
					if (currentRound < 12) {
						resetGameData();
						loadLevel();
						setupLevel(true);
					} else {
						boostTimer = 0;
					}
				}
				switchMode(menuCursor);
				eventState = 1;
				loadProgress = 1;
				nextAction = -5;
				if (menuCursor == 1) {
					// Moves the start time back by the time already played, so elapsedMillis
					// resumes rather than restarting.
					levelStartTime = System.currentTimeMillis() - elapsedMillis;
				}
				break;

			case -6:
				eventState = 0;
				loadProgress = 0;

				if (currentRound < 12) {
					resetCounters();
					switchMode(-1);
					nextAction = -1;
					break;
				}

// Finished all 12 levels - display game completion screen
				cornerPoints = new int[2][4];
				initPathTables();
				nextAction = -3;
				confirmed = false;
				inTransition = true;
				dirtyFlag = true;
				break;

			default:
				break;
		}
	}

	public void run() {

		int tick = 0;

		if (Thread.currentThread() == SpecnazMIDlet.getInstance().gameThread) {

			if (splashImage != null) {
// draw splashscreen for some time

				repaint();
				serviceRepaints();

				try {
					Thread gameThread = SpecnazMIDlet.getInstance().gameThread;
					Thread.sleep(maxRpm);

				} catch (Exception e) {
				}

				splashImage = null;

				repaint();
				serviceRepaints();
			}

			while (true) {

				int indexRef = -1; // repaint when not negative

				// -5 and lower, or a running slide, drive the menu state machine; -5 itself means
				// the action has run and its slide is in progress.
				if (actionCode <= -5 || animStep != 0) {

					indexRef = 1;

					if (slipAngle == 0 && animStep == 0) {

						if (actionCode != -5) {
							processAction();

							if (actionCode == -13 || actionCode == -12 || actionCode == -10) {
								slipAngle = -1;
								boostLevel = 14;
							} else {
								animStep = 6;
							}

							// -12 and -17 keep their code after processing because later frames
							// still check it.
							if (actionCode == -12 || actionCode == -17) {
							} else {
								actionCode = -5;
							}

						} else {

							if (actionCode == -12) {
								actionCode = -5;

							} else {

								if (actionCode == -8) {
									nextAction = -1;
								}

								actionCode = -1;
							}
						}

					} else {

						if (animStep != 0) {

							if (animStep == 6) { // show

								if (slideMenu(true)) {

									if (actionCode != -17) {

										actionCode = -1;

										if (loadProgress == 1 && boostTimer == 0) {
											slideOffset = 0;
										}

									} else {

										if (actionCode == -17 && nextAction == -1) {
											actionCode = -1;
										}
									}

									inTransition = false;
								}

							} else if (animStep == 7) { // hide

								if (slideMenu(false)) {

									if (menuCursor == 4) {
										releaseTextData();
										nextAction = -2;
										initTextData();
										confirmed = false;
									}

									if (actionCode == -17) {
										animStep = 6;
										slideOffset = 0;
										nextAction = -1;
									}

									inTransition = false;
								}
							}
						}
					}
				}

				if (eventState == 1) {

					if (boostTimer == 0) {

						if (inTransition && (!inTransition || !dirtyFlag)) {
							indexRef = 1;

						} else if (actionCode != -15 && actionCode != -14 && updateFrame()) {
							allocPolyBuffer();
							indexRef = 1;
						}

					} else {

						if (!inTransition) {

							finished = false;

							if (updateFrame()) {
								allocateScreenArrays();
								castRays();
								renderColumns();
							}

							for (int row = 0; row < enemyCount; row++) {
								activeIndexes[row] = -1;
								depths[row] = -1;
								assignedIndex[row] = -1;
							}

							updateEnemies();
							computeSpriteAngles();

							if (comboCount > 0) {
								fillColor = 0xff0000 | (comboCount << 24);
								comboCount -= 32;
							}
						}

						indexRef = 1;
					}

				} else if (eventState == 2) {
// fade the screen out at the end of the stage

					if (((fillColor >> 24) & 0xff) < 255) {

						// Alpha rises 40 per frame, capped at 255: 40, 80 ... 240, 255, then
						// onStageEvent(1) on the following frame.
						int rr = ((fillColor >> 24) & 0xff) + 40;
						// Fades to black when fade is 1, otherwise to red.
						int rgbat = (fade == 1) ? 0 : 0xff0000;

						if (rr > 255) {
							rr = 255;
						}

						fillColor = rgbat | (rr << 24);

						indexRef = 1;

					} else {
						onStageEvent(1);
						indexRef = 1;
					}
				}

				if (eventState == 1 && currentRound < 12) {
					elapsedMillis = (int) (System.currentTimeMillis() - levelStartTime);

					if (indexRef != 1) {
						indexRef = 0;
					}
				}

				if (indexRef >= 0) {
					repaint();
					serviceRepaints();
				}

				// Cycles 0, 20, 40, 60, 80 and back to 0.
				animTick += 20;

				if (animTick >= 100) {
					animTick = 0;
				}

				if (!inTransition && boostTimer == 1) {

					// tick gains 10 per frame and fires on passing 100, so the ramp runs every
					// 11th frame.
					tick += 10;
					if (tick > 100) {

						// Values from 30 to 74 gain 10, so a held key starting at 30 climbs 30,
						// 40, ... up to 80 and stops there.
						if (moveSpeed >= 30 && moveSpeed < 75) {
							moveSpeed += 10;
						}

						// Values from 15 to 39 gain 3, or 18 while collided, so the step can
						// overshoot 40 (e.g. 39 + 18 = 57).
						if (startX >= 15 && startX < 40) {
							startX += 3 + (collided ? 15 : 0);
						}
						tick = 0;
					}
				}

				try {
					int tm = columns + 100;
					Thread gameThread = SpecnazMIDlet.instance.gameThread;
					Thread.yield();

					// Spins until 100 ms past the stamp saved in columns, so each pass of the loop
					// takes at least about 100 ms and all per-frame counts below are in these
					// frames.
					while (tm >= System.currentTimeMillis()) {
					}

					columns = (int) System.currentTimeMillis();

				} catch (Exception e) {
					return;
				}
			}
		}
	}

	/**
	 * Moves 2 px per call between 0 and 66 and returns true on the call that clamps; a full slide
	 * takes 34 calls.
	 */
	public boolean slideMenu(boolean show) {
		boolean yy = false;

		if (show) {
			slideOffset += 2;

			if (slideOffset > 66) {
				slideOffset = 66;
				yy = true;
				animStep = 0;
			}

		} else {
			slideOffset -= 2;

			if (slideOffset < 0) {
				slideOffset = 0;
				yy = true;
				animStep = 0;
			}
		}

		return yy;
	}

	/**
	 * idxUsed picks the sign pair applied to the two edge rows: 0 is +/-, 1 is +/+, 2 is -/+, 3 is
	 * -/-; other values change nothing.
	 */
	private void adjustOffset(int idxUsed, int screenX, int sbx) {

		switch (idxUsed) {
			case 0:
				edgeTable[0][screenX] += sbx;
				edgeTable[1][screenX] -= sbx;
				break;

			case 1:
				edgeTable[0][screenX] += sbx;
				edgeTable[1][screenX] += sbx;
				break;

			case 2:
				edgeTable[0][screenX] -= sbx;
				edgeTable[1][screenX] += sbx;
				break;

			case 3:
				edgeTable[0][screenX] -= sbx;
				edgeTable[1][screenX] -= sbx;
				break;
		}
	}
}
