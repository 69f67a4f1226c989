import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * Game canvas for a tile map of 128 world units per tile. World x/y have the origin at the map
 * centre and y grows upward. Tile indexes count from the map corner, with rows growing downward.
 */
public class GameScreen extends GameCanvas implements Runnable {

	private Player introPlayer;
	public long frameTime = 0;
	private byte effectTimer;
	private byte[][] effectFrames;
	private int heading = 0;
	private int posX = 0;
	private int frameCounter = 0;
	private byte ammoCount;
	private byte bodyFrame;
	private short currentIndex;
	private byte currentLevel;
	private byte gear;
	private short ammo;
	private short animPhase;
	private int animTarget;
	private byte pendingFlag;
	private byte cursor;
	private short bonus;
	private byte hitCount;
	private byte colCount;
	private byte forwardKey;
	private byte marginY;
	private byte flashPhase;
	private byte aimY;
	private int animTick;
	private int startX;
	private int moveSpeed;
	private boolean collided = false;
	public int mapWidth;
	public int mapHeight;
	/**
	 * One entry per tile, indexed row * mapWidth + column: -1 empty, -3 item, -15 object with a
	 * state in objectFrames, -20 actor, 0 or more solid. cellIndex holds the item or actor index
	 * for those tiles.
	 */
	public int[] cellData;
	public short[] frames;
	public short[][] itemStats;
	private byte[] actorMode;
	private boolean[] flags;
	public byte itemCount;
	public short[] bounds;
	public short[] fineX;
	public int[][] depthBuffer;
	public short[] activeIndexes;
	public byte enemyCount;
	public short[] depths;
	public byte[][] animFrames;
	public short[][] actorState;
	public int viewDistance;
	public short[] assignedIndex;
	public byte[] frameIndex;
	public Sprite[] sprites;
	public Sprite[] bodyPoints;
	public Sprite[] backSprites;
	public short[] cellIndex;
	public short[] angles;
	public byte[] fadeTimers;
	public byte[] objectFrames;
	public byte[] dirTable;
	public byte[][] spriteSizes;
	public short[][] edgeTable;
	public short[] angleIndex;
	public short[] projectionTable;
	public Vector effects;
	private byte animStep;
	private int elapsed;
	private byte menuCursor;
	private byte actionCode = -1;
	private byte currentRound = 0;
	private int boostTimer;
	private byte[][] carSprites;
	private boolean finished;
	private byte deathAnim;
	private Hashtable itemCache;
	private byte[] lapTimeBytes;
	private byte[] finalGlyphs;
	private String lastError;
	private long elapsedMillis;
	private boolean dirtyFlag;
	private boolean inTransition;

 	/**
 	 * Moves live actors (mode below 18) one step and plays the dying modes (18). A finished actor
 	 * (19) becomes a dropped item, or for frame 4 sets up the end state. Actor i uses slot
 	 * bounds[i], and fineX holds each slot's tile.
 	 */
 	private void updateEnemies() {
		int tmpIndex = 0, tmpDepth = 0, offsetIndex = -1, wall = 0;
		boolean forward = false;
		int spriteColumn = 0, spriteFrame = 0;
		
		long ms = System.currentTimeMillis();
		
		for (int i = 0; i < itemCount; i++) {
			tmpIndex = fineX[bounds[i]];
			if (actorMode[i] < 18) {
				if (actorState[i][8] != -1) {
					updateSpriteFlash(ms, i);
				}
				else {
					offsetIndex = 0;
					// Step the actor; when the target cell is blocked, step back and turn, giving up after four tries
					do {
						wall = 0;
						
						adjustOffset(actorState[i][4], bounds[i], actorState[i][2]);
						
						// Adding half the map width turns a centre-origin x into a corner-origin
						// x, and >> 7 divides by the tile size. Example with mapWidth 16: -960 +
						// 1024 = 64, column 0.
						tmpDepth = edgeTable[0][bounds[i]] + (mapWidth << 6);
						tmpDepth += carSprites[actorState[i][4]][0];
						spriteColumn = (tmpDepth >> 7);
						tmpDepth = (mapHeight << 6) - edgeTable[1][bounds[i]] + carSprites[actorState[i][4]][1];
						spriteFrame = (tmpDepth >> 7) * mapWidth + spriteColumn;
						// Blocked on the player's tile or on any other non-empty tile. Staying in
						// its own tile is allowed.
						if (spriteFrame == bonus || fineX[bounds[i]] != spriteFrame && cellData[spriteFrame] != -1) {
							wall = 1;
						}
						
						if (wall != 0) {
							// The opposite direction undoes the step before turning.
							adjustOffset((actorState[i][4] + 2) % 4, bounds[i], actorState[i][2]);
							if (offsetIndex == 0) {
								// The turn side is picked once per move, from the parity of the
								// current second, so every retry turns the same way.
								forward = System.currentTimeMillis() / 1000L % 2L == 1L;
							}
							else if (offsetIndex > 3) {
								break;
							}
							
							actorState[i][4] = (short)rotateIndex(actorState[i][4], forward);
							offsetIndex++;
						}
					}
					while(wall != 0);
					
					// Advance the walking frame within its direction group
					tmpDepth = ((actorMode[i] - 2) / 4 << 2) + 2;
					// Modes form groups of four from 2 (2-5, 6-9, ...) and cycle backwards inside
					// a group: 2, 5, 4, 3, 2.
					actorMode[i] = (byte)(tmpDepth + ((actorMode[i] + 1) % 4));
					
					// Tile ownership moves only when fewer than four turns were made. The old tile
					// is cleared before the new one is marked.
					if (offsetIndex < 4) {
						cellData[tmpIndex] = -1;
						cellData[spriteFrame] = -20;
						cellIndex[tmpIndex] = -1;
						cellIndex[spriteFrame] = (short)i;
						fineX[bounds[i]] = (short)spriteFrame;
					}
					
					// computeSpriteAngles sets flag 5 to 1 when the actor was visible. It is reset
					// at the end of every pass.
					if (actorState[i][5] == 1) {
						updateSpriteFlash(ms, i);
					}
				}
			}
			else if (actorMode[i] == 18) {
				// animStep 0 to 2 advances the dying frame. -1 or 3 ends it at once.
				if (animStep > -1 && animStep < 3) {
					animStep++;
				}
				else {
					animStep = -1;
					actorMode[i] = (byte)19;
					if (frameIndex[bounds[i]] != 4) {
						wall = edgeTable[0][bounds[i]] + (mapWidth << 6);
						wall = ((mapHeight << 6) - edgeTable[1][bounds[i]] >> 7) * mapWidth + (wall >> 7);
						
						// Find a free neighbouring cell for the dropped item
						loopx:for (offsetIndex = -1; offsetIndex < 2; offsetIndex++) {
							for(int j = -1; j < 2; j++) {
								tmpIndex = wall + offsetIndex * mapWidth + j;
								// Scans the 3x3 block row by row from the top-left. If none is
								// empty, the actor's own tile is used.
								if (cellData[tmpIndex] == -1 && tmpIndex != wall) {
									wall = tmpIndex;
									break loopx;
								}
							}
						}
						
						// Grow the per-sprite arrays by one entry
						short[][] newEdgeTable = new short[2][enemyCount + 1];
						for (int j = 0; j < enemyCount; j++) {
							newEdgeTable[0][j] = edgeTable[0][j];
							newEdgeTable[1][j] = edgeTable[1][j];
						}
						
						edgeTable = null;
						edgeTable = newEdgeTable;
						
						short[] newArray = new short[enemyCount + 1];
						for (int j = 0; j < enemyCount; j++) {
							newArray[j] = fineX[j];
						}
						
						fineX = null;
						fineX = newArray;
						
						newArray = new short[enemyCount + 1];
						for (int j = 0; j < enemyCount; j++) {
							newArray[j] = activeIndexes[j];
						}
						
						activeIndexes = null;
						activeIndexes = newArray;
						
						newArray = new short[enemyCount + 1];
						for (int j = 0; j < enemyCount; j++) {
							newArray[j] = depths[j];
						}
						
						depths = null;
						depths = newArray;
						
						newArray = new short[enemyCount + 1];
						for (int j = 0; j < enemyCount; j++) {
							newArray[j] = assignedIndex[j];
						}
						
						assignedIndex = null;
						assignedIndex = newArray;
						
						int[][] newDepthBuffer = new int[enemyCount + 1][4];
						for (int j = 0; j < enemyCount; j++) {
							newDepthBuffer[j] = depthBuffer[j];
							for (int k = 0; k < 4; k++) {
							newDepthBuffer[j][k] = depthBuffer[j][k];
							}
						}
						
						depthBuffer = null;
						depthBuffer = newDepthBuffer;
						
						byte[] newByteArray = new byte[enemyCount + 1];
						for (int j = 0; j < enemyCount; j++) {
							newByteArray[j] = frameIndex[j];
						}
						
						frameIndex = null;
						frameIndex = newByteArray;
						
						cellData[wall] = -3;
						cellIndex[wall] = (short)enemyCount;
						assignedIndex[enemyCount] = -1;
						depths[enemyCount] = -1;
						activeIndexes[enemyCount] = -1;
						// Centre of the tile in centre-origin units, the inverse of the lookup
						// above. Example with mapWidth 16, column 3: (3 - 8) * 128 + 64 = -576.
						edgeTable[0][enemyCount] = (short)(((wall % mapWidth) - (mapWidth >> 1)) * 128 + 64);
						edgeTable[1][enemyCount] = (short)(((mapHeight >> 1) - (wall / mapWidth)) * 128 - 64);
						fineX[enemyCount] = (short)wall;
						frameIndex[enemyCount] = (byte)((frameIndex[bounds[i]] > 1) ? frameIndex[bounds[i]] - 1 : 0);
						spriteFrame = (short)(itemStats[frameIndex[enemyCount]][2] / 4);
						// Hashtable needs object keys, so both values are boxed.
						itemCache.put(new Short((short)enemyCount), new Short((short)spriteFrame));
						enemyCount++;
					}
					else {
						actionCode = -7;
						deathAnim = 7;
						dirtyFlag = true;
						inTransition = true;
						elapsedMillis += (long)elapsed;
						currentRound = 12;
						menuCursor = 0;
						lapTimeBytes = new byte[] {14, 13, 1, 5, 4, 0};
						finalGlyphs = new byte[] {15, 5, 7, 18, 10, 25, 17, 0, 17, 26, 33};
						lastError = "press softkey";
					}
				}
			}
			actorState[i][5] = -1;
		}
	}


	/**
	 * Steps each object's state. State 1 lowers dirTable by 16 to 0 and then holds in state 2 for
	 * 120 calls. State 4 raises it by 16 to 64 and then rests in state 8. Returns true only while
	 * a value changes. Example: from 64 it takes four calls to reach 0 and a fifth to enter state
	 * 2.
	 */
	public boolean updateFades() {
		boolean update = false;
		if (fadeTimers != null) {
			for (int i = 0; i < objectFrames.length; i++) {
				if (objectFrames[i] == 1) {
					if (dirTable[i] <= 0) {
						dirTable[i] = 0;
						objectFrames[i] = 2;
						fadeTimers[i] = 120;
					}
					else {
						dirTable[i] -= 16;
					}
					update = true;
				}
				else if (objectFrames[i] == 4) {
					if (dirTable[i] >= 64) {
						dirTable[i] = 64;
						objectFrames[i] = 8;
					}
					else {
						dirTable[i] += 16;
					}
					update = true;
				}
				else if (objectFrames[i] == 2) {
					if (fadeTimers[i] == 0) {
						objectFrames[i] = 4;
					}
					else if (fadeTimers[i] > 0) {
						fadeTimers[i]--;
					}
				}
			}
		}
		return update;
	}

	/**
	 * Applies one tick of input. Returns true when the position changed, or when an actor or the
	 * stage event stops the move. Returns false when walls stop it.
	 */
	public boolean movePlayer() {
		int velocity = 0, strafe = 0;
		boolean moved = false;
		int canLeft = 0, canRight = 0;
		int newX = 0, newY = 0, curX = 0, curY = 0, curTile = 0, adjTileX = 0, adjTileY = 0;
		int tileWidth = 128, tileHeight = 128;

		// aimY and marginY are one-shot requests cleared once read. forwardKey and hitCount are
		// held.
		if (forwardKey == 1 || (aimY == 1)) {
			velocity = moveSpeed;
			aimY = 0;
		}
		else if (forwardKey == -1 || (aimY == -1)) {
			velocity = -moveSpeed;
			aimY = 0;
		}

		if (hitCount == 1 || (marginY == 1)) {
			strafe = moveSpeed;
			marginY = 0;
		}
		else if (hitCount == -1 || (marginY == -1)) {
			strafe = -moveSpeed;
			marginY = 0;
		}

		byte turn = colCount != 0 ? colCount : flashPhase;

		if (turn != 0) {
			// A one-shot turn with no turn rate turns 5 degrees. Turn 1 lowers the heading.
			if ((startX == 0) && flashPhase != 0) {
				heading += (flashPhase == 1) ? -5 : 5;
			}
			else {
				heading += (turn == 1 ? -startX : startX);
			}
			flashPhase = 0;
			if (heading >= 360) {
				heading -= 360;
			}
			else if (heading < 0) {
				heading += 360;
			}
		}

		if (turn != 0 || strafe != 0 || velocity != 0) {
			newX = (strafe * cosOf(heading)) - (velocity * projectionTable[heading]);
			newY = (velocity * cosOf(heading)) + (strafe * projectionTable[heading]);

			// Cache the current offset for comparison in for loop below
			curX = posX + ((mapWidth >> 1) * 128);
			curY = ((mapHeight >> 1) * 128) - frameCounter;

			// Set end offset
			newX = curX + (newX >> 12);
			// The minus turns an upward world step into a downward map step.
			newY = curY - (newY >> 12);

			// Cache current tile
			curTile = (newY >> 7) * mapWidth + (newX >> 7);

			// Collect item based on tile
			if (cellData[curTile] == -3) {
				// Frame 7 items fire the stage event and leave the position unchanged.
				if (frameIndex[cellIndex[curTile]] == 7) {
					onStageEvent(2);
					return true;
				}
				applyItem(cellIndex[curTile]);
			}

			byte curTileX = (byte)(curX / tileWidth);
			byte curTileY = (byte)(curY / tileHeight);

			// A live actor on the target tile or under any of the four corner offsets stops the
			// move.
			if (cellData[curTile] == -20 && actorMode[cellIndex[curTile]] < 18) {
				return true;
			}
			else {
				for (int i = 0; i < 4; i++) {
					curTile = (newY + carSprites[i][1] >> 7) * mapWidth + (newX + carSprites[i][0] >> 7);
					if (cellData[curTile] == -20 && actorMode[cellIndex[curTile]] < 18) {
						return true;
					}
				}
			}

			if (!moved) {
				// From here moved means blocked. Tests the 3x3 tiles around the player with a
				// 40-unit margin, first new x with old y, then old x with new y, so each axis is
				// known separately.
				for (int y = curTileY - 1; y < curTileY + 2; y++) {
					for (int x = curTileX - 1; x < curTileX + 2; x++) {
						adjTileX = x * tileWidth;
						adjTileY = y * tileHeight;
						curTile = y * mapWidth + x;
						if (newX >= adjTileX - 40 && newX <= adjTileX + tileWidth + 40
								&& curY >= adjTileY - 40 && curY <= adjTileY + tileHeight + 40
								&& (cellData[curTile] >= 0 || (cellData[curTile] == -15) && objectFrames[cellIndex[curTile]] != 2)) {
							moved = true;
							canLeft = 1;
							collided = true;
						}
						if (curX >= adjTileX - 40 && curX <= adjTileX + tileWidth + 40
								&& newY >= adjTileY - 40 && newY <= adjTileY + tileHeight + 40
								&& (cellData[curTile] >= 0 || (cellData[curTile] == -15) && objectFrames[cellIndex[curTile]] != 2)) {
							moved = true;
							canRight = 1;
							collided = true;
						}

						// Only the first blocking tile is handled. Bumping an object in state 4 or
						// more starts its lowering.
						if (moved) {
							if (cellData[curTile] == -15) {
								if (objectFrames[cellIndex[curTile]] >= 4) {
									objectFrames[cellIndex[curTile]] = 1;
								}
							}
							break;
						}
					}
					if (moved) {
						break;
					}
				}
			}

			if (!moved) {
				posX = newX - ((mapWidth >> 1) * 128);
				frameCounter = ((mapHeight >> 1) * 128) - newY;
				if (collided) {
					collided = false;
				}
			}
			else {
				// Blocked on x only: slide along y if the tile 40 units ahead is passable (empty,
				// item, object in state 2 or finished actor).
				if (canLeft == 1 && canRight == 0) {
					adjTileX = curX / tileWidth;
					adjTileY = newY + (newY > curY ? 40 : -40);
					curTile = (adjTileY / tileHeight) * mapWidth + adjTileX;
					if (cellData[curTile] == -15) {
						if (objectFrames[cellIndex[curTile]] >= 4) {
							objectFrames[cellIndex[curTile]] = 1;
						}
					}
					if (cellData[curTile] == -1 || cellData[curTile] == -3 ||
							((cellData[curTile] == -15) && objectFrames[cellIndex[curTile]] == 2) || 
							((cellData[curTile] == -20) && actorMode[cellIndex[curTile]] == 19)) {
						frameCounter = ((mapHeight >> 1) * 128) - newY;
						moved = false;
					}
				}
				else if (canRight == 1 && canLeft == 0) {
					// Blocked on y only: the same test along x.
					adjTileX = newX + (newX > curX ? 40 : -40);
					curTile = (curY / tileHeight) * mapWidth + (adjTileX / tileWidth);
					if (cellData[curTile] == -15) {
						if (objectFrames[cellIndex[curTile]] >= 4) {
							objectFrames[cellIndex[curTile]] = 1;
						}
					}
					if (cellData[curTile] == -1 || cellData[curTile] == -3 ||
							((cellData[curTile] == -15) && objectFrames[cellIndex[curTile]] == 2) || 
							((cellData[curTile] == -20) && actorMode[cellIndex[curTile]] == 19)) {
						posX = newX - ((mapWidth >> 1) * 128);
						moved = false;
					}
				}
			}
			moved = !moved;
		}

		// Refreshed even without input. updateEnemies keeps actors off this tile.
		bonus = toTileIndex(posX, frameCounter);

		return moved;
		}

	public boolean updateFrame() {
		int leftBound = 0;
		// With boostTimer 0, update() runs instead of movePlayer().
		boolean update = boostTimer == 0 ? update() : movePlayer();
		if (update) {
			currentIndex++;
			if (currentIndex == frames.length) {
				currentIndex = 0;
			}
		}

		if (pendingFlag > 0) {
			// State 1 steps animPhase and cursor by 4 every 30 animTicks up to 8. On level 1 each
			// ammo use restarts the cursor from 0. Running out of ammo above level 0 then moves on
			// to state 2.
			if (pendingFlag == 1) {
				if (animPhase == 8 && 
						(currentLevel != 1 || (currentLevel == 1) && cursor == 8)) {
					animPhase = 0;
				}
				else {
					if (animTick >= 30) {
						animTick = 0;
						if (animPhase < 8) {
							animPhase += 4;
						}
						if (cursor < 8) {
							cursor += 4;
						}
						if (currentLevel == 1 && animPhase == 4 && ammo > 0) {
							consumeAmmo();
							cursor = 0;
						}
						if ((animPhase >= 8 && currentLevel != 1) || 
								(currentLevel == 1 && cursor >= 8)) {
							pendingFlag = 0;
							cursor = 8;
							animPhase = 8;
							if (currentLevel > 0 && ammo == 0) {
								pendingFlag = 2;
							}
						}
					}
				}
			}
			else if (pendingFlag == 2) {
				// State 2 raises animPhase by 8 up to animTarget and then loads the stage. A
				// pending gear selects level gear - 1.
				if (animPhase < animTarget) {
					animPhase += 8;
					if (animPhase >= animTarget) {
						leftBound = 1;
						pendingFlag = 3;
						if (currentLevel > 0 && ammo == 0) {
							leftBound = 0;
						}
						if (gear != -1) {
							currentLevel = (byte)(gear - 1);
							gear = -1;
						}
						loadStage(leftBound == 1);
					}
				}
			}
			else if (pendingFlag == 3) {
				if (animPhase > 8) {
					animPhase -= 8;
					if (animPhase <= 8) {
						pendingFlag = 0;
						animPhase = 8;
					}
				}
			}
			update = true;
		}

		if (boostTimer == 1) {
			if (updateFades()) {
				update = true;
			}
		}
		
		return update;
	}

	public void computeSpriteAngles() {
		int rightAngle, leftAngle, angle, tmpZ = 0, tmpIndex = 0, tmpSize = 0;
		int adjLeftAngle = 0, adjRightAngle = 0, adjAngle = 0, leftWall = 0, rightWall = 0, col = 0, baseFrame = 0;
		int screenX, visibleCount = 0;
		byte wrapAngle = 0;

		// The view spans 41 degrees either side of the heading. Shifting both ends by 360 keeps
		// rightAngle non-negative.
		rightAngle = heading - 41;
		leftAngle = heading + 41;

		if (rightAngle < 0) {
			rightAngle += 360;
			leftAngle += 360;
		}

		// Example: heading 350 gives 309..391 and wrapAngle 31, so a sprite at 10 degrees tests as
		// 370.
		if (leftAngle > 360) {
			wrapAngle = (byte)(leftAngle - 360);
		}

		int adjRightAngle1 = 360 - heading;

		if (adjRightAngle1 >= 360) {
			adjRightAngle1 -= 360;
		}

		// Project each sprite into view space
		for (int i = 0; i < enemyCount; i++) {
			if (frameIndex[i] == 7 || (frameIndex[i] == -1)) {
				continue;
			}
			col = edgeTable[0][i] - posX;
			adjAngle = edgeTable[1][i] - frameCounter;
			adjLeftAngle = Math.abs(col);
			adjRightAngle = Math.abs(adjAngle);

			// Arctangent by table, indexed by the smaller/larger ratio scaled by 1024 so the index
			// stays within 0..1024.
			if (adjLeftAngle >= adjRightAngle) {
				angle = (adjRightAngle << 10) / adjLeftAngle;
				angle = angleIndex[angle];
			}
			else {
				angle = (adjLeftAngle << 10) / adjRightAngle;
				angle = 90 - angleIndex[angle];
			}

			if (adjAngle < 0) {
				if (col < 0) {
					angle += 180;
				}
				else {
					angle = 360 - angle;
				}
			}
			else if (col < 0) {
				angle = 180 - angle;
			}
			if (angle < wrapAngle) {
				angle += 360;
			}

			tmpZ = (col * cosOf(adjRightAngle1) >> 12) - (adjAngle * projectionTable[adjRightAngle1] >> 12);
			// Stored before the view test so every sorted slot has a current depth.
			depths[i] = (short)tmpZ;

			if (!(angle >= rightAngle) || !(angle <= leftAngle)) {
				continue;
			}

			finished = true;
			screenX = ((leftAngle - angle) << 8) / viewDistance;
			if (screenX < 0) {
				screenX = 0;
			}
			else if (screenX > 130) {
				screenX = 130;
			}

			if (cellData[fineX[i]] == -3) {
				// Items scale as 15000 / (|3z| + 50), rounded down to even and capped at 33. The
				// vertical offset uses the uncapped value.
				assignedIndex[i] = (short)((15000 / (Math.abs(tmpZ * 3) + 50)) >> 1 << 1);
				depthBuffer[i][3] = (143 + assignedIndex[i]) >> 1;

				if (assignedIndex[i] > 33) {
					assignedIndex[i] = 33;
				}

				tmpSize = (spriteSizes[frameIndex[i]][0] * assignedIndex[i]) / spriteSizes[frameIndex[i]][1];
			}
			else {
				if (actorMode[cellIndex[fineX[i]]] == 19) {
					assignedIndex[i] = (short)(15000 / (Math.abs(tmpZ * 4) + 50));
					depthBuffer[i][3] = (128 + assignedIndex[i]) >> 1;
					depthBuffer[i][3] += 10;

					if (assignedIndex[i] > 25) {
						assignedIndex[i] = 25;
					}
					else if (assignedIndex[i] < 6) {
						assignedIndex[i] = 6;
					}

					baseFrame = 2;
				}
				else {
					baseFrame = 0;
					// Example: z = 100 gives 15000 / 150 = 100. Dying actors cap at 70, others at
					// 100, and all floor at 20.
					assignedIndex[i] = (short)(15000 / (Math.abs(tmpZ) + 50));

					if (actorMode[cellIndex[fineX[i]]] == 18) {
						if (assignedIndex[i] > 70) {
							assignedIndex[i] = 70;
						}
					}
					else {
						if (assignedIndex[i] > 100) {
							assignedIndex[i] = 100;
						}
					}

					if (assignedIndex[i] < 20) {
						assignedIndex[i] = 20;
					}

					adjAngle = 128 - assignedIndex[i];
					depthBuffer[i][3] = 8 + (adjAngle >> 1);
					if (actorMode[cellIndex[fineX[i]]] == 18) {
						depthBuffer[i][3] += animStep;
						baseFrame = 1;
					}
				}
				tmpSize = (animFrames[baseFrame][0] * assignedIndex[i]) / animFrames[baseFrame][1];
			}

			if (tmpSize > 0) {
				leftWall = screenX - (tmpSize >> 1);
				rightWall = screenX + (tmpSize >> 1);
				// angles holds the wall depth per 2-pixel column. A sprite is kept when either
				// edge is on screen with no nearer wall there.
				if ((leftWall < 0 || leftWall > 130 || !(angles[leftWall >> 1] > tmpZ)) && 
						(rightWall < 0 || rightWall > 130 || !(angles[(rightWall >> 1)] > tmpZ))) {
				} 
				else {
					if (cellData[fineX[i]] == -20) {
						actorState[cellIndex[fineX[i]]][5] = 1;
					}
					activeIndexes[visibleCount] = (short)i;
					depthBuffer[i][0] = screenX;
					depthBuffer[i][1] = tmpSize;
					visibleCount++;
				}
			}

			if (cellData[fineX[i]] == -20 && actorMode[cellIndex[fineX[i]]] < 18 && actorState[cellIndex[fineX[i]]][5] == 1) {
				if (actorState[cellIndex[fineX[i]]][10] > angle) {
					if (actorMode[cellIndex[fineX[i]]] < 5 || (actorMode[cellIndex[fineX[i]]] > 9 && actorMode[cellIndex[fineX[i]]] < 14)) {
						actorMode[cellIndex[fineX[i]]] = (byte)(actorMode[cellIndex[fineX[i]]] < 5 ? 9 : 17);
					}
				}
				else if (actorState[cellIndex[fineX[i]]][10] < angle) {
					if ((actorMode[cellIndex[fineX[i]]] > 5 && actorMode[cellIndex[fineX[i]]] < 10) ||
							(actorMode[cellIndex[fineX[i]]] > 13)) {
						actorMode[cellIndex[fineX[i]]] = (byte)(actorMode[cellIndex[fineX[i]]] > 13 ? 13 : 5);
					}
				}

				if (actorState[cellIndex[fineX[i]]][11] < tmpZ && actorMode[cellIndex[fineX[i]]] < 10) {
					// Growing depth moves modes 2-9 into 10-17, and shrinking depth moves them
					// back, keeping the frame: 5 becomes 13, and 13 becomes 5.
					actorMode[cellIndex[fineX[i]]] = (byte)(((actorMode[cellIndex[fineX[i]]] - 2) & 0x07) + 10);
				}
				else if (actorState[cellIndex[fineX[i]]][11] > tmpZ && actorMode[cellIndex[fineX[i]]] > 10) {
					actorMode[cellIndex[fineX[i]]] = (byte)(((actorMode[cellIndex[fineX[i]]] - 2) & 0x07) + 2);
				}

				actorState[cellIndex[fineX[i]]][11] = (short)tmpZ;
				actorState[cellIndex[fineX[i]]][10] = (short)angle;
			}
		}

		// Sort by depth, farthest first
		for (int i = 0; i < activeIndexes.length - 1; i++) {
			for (int j = i + 1; j < activeIndexes.length; j++) {
				// -1 ends the list. Sorting puts the farthest first, so nearer sprites draw over
				// them.
				if (!(activeIndexes[j] != -1)) {
					break;
				}
				if (depths[activeIndexes[j]] > depths[activeIndexes[i]]) {
					tmpIndex = activeIndexes[j];
					activeIndexes[j] = activeIndexes[i];
					activeIndexes[i] = (short)tmpIndex;
				}
			}
		}
	}

	public void drawSprites(Graphics g) {
		int tmpIndex = 0;
		// Items draw by slot, actors by the actor index in cellIndex.
		for (int i = 0; i < enemyCount && activeIndexes[i] != -1; i++) {
			tmpIndex = activeIndexes[i];
			if (cellData[fineX[tmpIndex]] == -3) {
				drawSprite(g, tmpIndex);
			}
			else if (cellData[fineX[tmpIndex]] == -20) {
				drawSlot(g, cellIndex[fineX[tmpIndex]]);
			}
		}
	}

}
