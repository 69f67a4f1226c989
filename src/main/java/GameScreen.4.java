import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen extends GameCanvas implements Runnable {

	private static final byte MODE_NULL = -1;
	public static final int DT_SPRITE = -15;
	private static final int DT_GATE = -20;
	private static final int DT_ENEMY = -3;
	private static final int DT_RGB = -2;

	public long frameTime = 0;
	public int pendingCount;
	public Sprite sprites[];
	public Sprite backSprites[];
	public int tileMap[][];
	public int slideOffset;
	private boolean flags[];
	private Image backBuffer;
	private Player introPlayer;
	private Player loopPlayer;
	private byte effectIndex;
	private int heading = 0;
	private int screenWidth;
	private int screenHeight;
	private int posX = 0;
	private int frameCounter = 0;
	private byte ammoCount;
	private byte energy;
	private byte bodyFrame;
	private byte armFrame;
	private short currentIndex;
	private byte currentLevel;
	private byte gear;
	private short ammo;
	private short animPhase;
	private boolean introDone;
	private int animTarget;
	private byte pendingFlag;
	private byte cursor;
	private byte fade;
	private short bonus;
	public int cellWidth;
	public int cellHeight;
	public byte comboCount;
	public byte mode;
	private byte hitCount;
	private byte colCount;
	private byte forwardKey;
	private byte flashPhase;
	private byte fireDelay;
	public int distanceTravelled = 0;
	public int mapWidth;
	public int mapHeight;
	public byte colorTheme;
	private int fontPixels[][];
	public int cellData[];
	public int frameBuffer[];
	public int columnData[][];
	public short itemStats[][];
	public byte colorIndex[];
	public short heights[];
	public short angles[];
	public short offsetTable[];
	public byte flagTable[];
	public byte fadeTimers[];
	public byte dirTable[];
	public byte objectFrames[];
	public byte brightness[];
	public byte enemyCount;
	public byte spriteSizes[][];
	public byte frameIndex[];
	public short fineX[];
	public short activeIndexes[];
	public short edgeTable[][];
	public int depthBuffer[][];
	public short cellIndex[];
	public short depths[];
	public short assignedIndex[];
	public int levelBounds[][];
	public byte itemCount;
	public short bounds[];
	public byte animFrames[][];
	public int edgeBounds[][];
	public short actorState[][];
	public long itemTimers[];
	private byte actorMode[];
	private byte animStep;
	public Image itemImage;
	public int pixelBuffer[][];
	private int cornerPoints[][];
	private byte soundIds[][];
	private int resourceOffsets[];
	private int loadProgress;
	private int eventState = -1;
	private short bonusPoints;
	private long levelStartTime;
	private int elapsed;
	private byte nextAction;
	private boolean confirmed;
	private byte currentRound = 0;
	private int boostTimer;
	private byte gearRatios[];
	private byte carSprites[][];
	private int dustCount;
	private int smokeCount;
	private int kills;
	private int levelCounter;
	private Hashtable itemCache;
	private boolean hasExtra;
	private boolean hasBonus;
	private boolean hasBossItem;
	private long elapsedMillis;
	private boolean dirtyFlag;
	private boolean inTransition;
	public short columnOffsets[][];

	public void releaseLevelData() {
		frameBuffer = ((null));
		columnData = null;
		levelBounds = null;
		spriteSizes = ((null));
		edgeBounds = null;
		animFrames = ((null));
		heights = null;
		columnOffsets = null;
		angles = null;
		offsetTable = null;
		flagTable = null;
		cornerPoints = null;
		releaseSwayTables();
		releaseTrigTables();
	}

	private void resetTables() {
		enemyCount = 0;
		itemCount = 0;
		ammoCount = 0;
		energy = 0;
		cellIndex = null;
		cellData = null;
		fadeTimers = null;
		dirTable = null;
		objectFrames = null;
		brightness = null;
		spriteSizes = null;
		frameIndex = null;
		fineX = null;
		activeIndexes = null;
		edgeTable = null;
		depthBuffer = null;
		actorState = null;
		bounds = null;
		itemTimers = null;
		actorMode = null;
		carSprites = null;
		gearRatios = null;
		depths = null;
		assignedIndex = null;
	}

	public void resetState() {
		posX = 0;
		frameCounter = 0;
		colCount = 0;
		hitCount = 0;
		forwardKey = 0;
		fireDelay = 0;
		bonus = 0;
		heading = 0;
		currentIndex = 0;
		elapsed = 0;
		comboCount = 0;
		confirmed = false;
		fade = 0;
		kills = 0;
		smokeCount = 0;
		dustCount = 0;
		levelStartTime = System.currentTimeMillis();
		animPhase = (short) 8;
		cursor = 8;
	}

	private void initPath() {
		cornerPoints[0][0] = 0;
		cornerPoints[1][0] = 0;

		cornerPoints[0][1] = screenWidth;
		cornerPoints[1][1] = 0;

		cornerPoints[0][2] = screenWidth;
		cornerPoints[1][2] = screenHeight;

		cornerPoints[0][3] = 0;
		cornerPoints[1][3] = screenHeight;

		soundIds = new byte[7][];
		soundIds[0] = (new byte[] {
			2, 15, 5, 11, 30, 47, 8, 3, 15, 26, 
			33, 47, 35, 33, 35, 35, 33, 35, 35
		});
		soundIds[1] = (new byte[] {
			18, 15, 13, 2, 5, 12, 25, 47, 13, 9, 
			13, 12, 22, 5, 12
		});
		soundIds[2] = (new byte[] {
			14, 15, 13, 17, 8, 2, 12, 8, 9, 8
		});
		soundIds[3] = (new byte[] {
			14, 15, 5, 4, 11, 5, 17, 26
		});
		soundIds[4] = (new byte[] {
			13, 22, 9, 8
		});
		soundIds[5] = (new byte[] {
			18, 15, 13, 2, 5, 12, 25, 47
		});
		soundIds[6] = (new byte[] {
			11, 8, 16, 16, 8, 30, 47, 14, 15, 13, 
			2, 0, 10, 5, 12, 0
		});
	}

	private void releaseText() {
		soundIds = ((null));
	}

	private void releaseItemStats() {
		itemStats = null;
		colorIndex = null;
		// -1 makes the next loadStage(true) start at level 0. initItemStats must run before that,
		// because itemStats is cleared here.
		currentLevel = -1;
		gear = -1;
	}

	// Copies a width-wide block, row by row, out of a source image with the given stride.
	private void copyRegion(int[] src, int[] dst, int offset, int width, int stride) {
		// The length of dst sets how many rows are copied. For example, with width 4 and stride
		// 10, k = 5 reads src[offset + 11].
		for (int k = 0; k < dst.length; k++) {
			dst[k] = src[offset + k % width + k / width * stride];
		}
	}

	private void initSprites() {
		actorState = new short[itemCount][12];
		for (int i = 0; i < itemCount; i++) {
			// A kind outside 0..4 leaves the first four fields at zero.
			switch (frameIndex[bounds[i]]) {
			case 0:
				actorState[i][0] = 60;
				actorState[i][1] = 20;
				actorState[i][2] = 20;
				actorState[i][3] = 50;
				break;
			case 1:
				actorState[i][0] = 100;
				actorState[i][1] = 25;
				actorState[i][2] = 20;
				actorState[i][3] = 50;
				break;
			case 2:
				actorState[i][0] = 140;
				actorState[i][1] = 30;
				actorState[i][2] = 20;
				actorState[i][3] = 40;
				break;
			case 3:
				actorState[i][0] = 200;
				actorState[i][1] = 40;
				actorState[i][2] = 25;
				actorState[i][3] = 30;
				break;
			case 4:
				actorState[i][0] = 1500;
				actorState[i][1] = 40;
				actorState[i][2] = 25;
				actorState[i][3] = 30;
				break;
			}
			// starting phase taken from the clock
			actorState[i][4] = (short) (byte) (System.currentTimeMillis() / 1000L % 4L);
			actorState[i][5] = -1;
			actorState[i][6] = -1;
			actorState[i][8] = -1;
		}
		// Four diagonal offsets of 50, ordered so that rotateIndex moves between neighbouring
		// quadrants.
		carSprites = new byte[4][2];
		carSprites[0][0] = 50;
		carSprites[0][1] = 50;
		carSprites[1][0] = 50;
		carSprites[1][1] = -50;
		carSprites[2][0] = -50;
		carSprites[2][1] = -50;
		carSprites[3][0] = -50;
		carSprites[3][1] = 50;
	}

	public void loadLevel(String fileName) {
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(fileName));
		int maxSpriteSize = 64;
		Random r = new Random();
		hasExtra = false;
		hasBonus = false;
		hasBossItem = false;
		if (itemCache == null) {
			itemCache = new Hashtable();
		} else {
			itemCache.clear();
		}
		if (gearRatios != null) {
			gearRatios = null;
		}
		try {
			mapWidth = dis.readByte();
			mapHeight = dis.readByte();
			posX = dis.readShort();
			frameCounter = dis.readShort();
			heading = dis.readShort();
			bonus = toTileIndex(posX, frameCounter);
			short entryCount = dis.readShort();
			colorTheme = dis.readByte();
			enemyCount = dis.readByte();
			itemCount = dis.readByte();
			ammoCount = dis.readByte();
			energy = dis.readByte();
			bodyFrame = dis.readByte();
			armFrame = dis.readByte();
			byte extraCount = dis.readByte();
			gearRatios = new byte[extraCount];
			for (int i = 0; i < gearRatios.length; i++) {
				gearRatios[i] = dis.readByte();
			}
			// Gate entries are stored in the same per-entity arrays as enemies, so those arrays
			// are sized for both; the bounds array maps each gate slot back to its entity slot.
			enemyCount += itemCount;
			cellData = new int[mapWidth * mapHeight];
			cellIndex = new short[mapWidth * mapHeight];
			if (colorTheme > 0) {
				fadeTimers = new byte[colorTheme];
				dirTable = new byte[colorTheme];
				objectFrames = new byte[colorTheme];
				brightness = new byte[colorTheme];
			}
			if (enemyCount > 0) {
				activeIndexes = new short[enemyCount];
				frameIndex = new byte[enemyCount];
				fineX = new short[enemyCount];
				depths = new short[enemyCount];
				assignedIndex = new short[enemyCount];
				depthBuffer = new int[enemyCount][4];
				edgeTable = new short[2][enemyCount];
				if (itemCount > 0) {
					bounds = new short[itemCount];
					itemTimers = new long[itemCount];
					actorMode = new byte[itemCount];
				}
				for (int i = 0; i < activeIndexes.length; i++){
					activeIndexes[i] = -1;
				}
			}
			for (int i=0; i<itemCount; i++) {
				// nextInt() can be negative, so the remainder lies in -3..3 and each mode is one
				// of 5 + 4k for k in -3..3, from -7 to 17.
				actorMode[i] = (byte)(5 + ((r.nextInt() % 4) << 2));
			}
			for (int i = 0; i < cellData.length; i++) {
				cellData[i] = -1;
			}
			int tbIdx = 0;
			int tmIdx = 0;
			int txIdx = 0;
			for (int i = 0; i < entryCount; i++) {
				// low 10 bits: cell index, next 5 bits: negated cell type
				short v = dis.readShort();
				short idx = (short) (v & 0x03ff);
				short tmp = (short) -((v >> 10) & 0x001f);
				if (tmp == DT_RGB) {
					int c = dis.readShort();
					// Each 5-bit channel of the 5-5-5 colour goes into its own byte without
					// scaling, so 0x7FFF becomes 0x1F1F1F; the next byte adds 5 more bits at the
					// top.
					cellData[idx] = (((c >> 10) & 31) << 16) | (((c >> 5) & 31) << 8) | ((c >> 0) & 31);
					cellData[idx] |= ((dis.readByte() & 31) << 24);
				} else {
					cellData[idx] = tmp;
					tmp = dis.readByte();
					if (cellData[idx] == DT_SPRITE) {
						switch (tmp) {
						case 0: 
							brightness[txIdx] = (byte)(0 + 19);
							break;
						case 1: 
							brightness[txIdx] = (byte)(0 + 20);
							break;
						}
						objectFrames[txIdx] = (byte)(0 + 8);
						dirTable[txIdx] = (byte)(0 +64);
						cellIndex[idx] = (short) txIdx;
						txIdx++;
					} else if (cellData[idx] == DT_ENEMY || cellData[idx] == DT_GATE) {
						// Cell centre in world units, 128 per cell with the origin at the map
						// centre: with mapWidth 32 and idx 37 (column 5), x = (5 - 16) * 128 + 64
						// = -1344.
						edgeTable[0][tbIdx] = (short) (((idx % mapWidth - (mapWidth >> 1)) << 7) + maxSpriteSize);
						edgeTable[1][tbIdx] = (short) ((((mapHeight >> 1) - idx / mapWidth) << 7) - maxSpriteSize);
						fineX[tbIdx] = idx;
						frameIndex[tbIdx] = (byte) tmp;
						// For gates, cellIndex holds the gate slot; for enemies it holds the
						// entity slot.
						if (cellData[idx] == DT_GATE) {
							bounds[tmIdx] = (short) tbIdx;
							cellIndex[idx] = (short) tmIdx;
							if (tmp < 2 && (!hasBonus)) {
								hasBonus = true;
							}
							if (tmp > 1 && (!hasExtra)) {
								hasExtra = true;
								if (tmp == 4) {
									hasBossItem = true;
								}
							}
							tmIdx++;
						} else {
							cellIndex[idx] = (short) tbIdx;
						}
						tbIdx++;
					}
				}
			}
		}   catch (Exception ex) {
		}
	}

	// Converts a world position (blocks of 128 units, origin at the map centre) into a cell index.
	private short toTileIndex(int x, int y) {
		int topX = x + (mapWidth >> 1) * 128;
		return (short) ((((mapHeight >> 1) * 128 - y) / 128 * mapWidth + topX / 128));
	}

	public void loadStage(boolean upgrade) {
		boolean unused = true;
		// Steps through levels until one is unlocked in colorIndex and has ammo; passing 4 or
		// dropping below 0 wraps to level 0, which always ends the loop.
		do {
			if (upgrade)
				currentLevel++;
			else
				currentLevel--;
			if (currentLevel == 4 || currentLevel < 0) {
				currentLevel = 0;
				ammo = (short) (itemStats[0][1] + itemStats[0][4]);
				unused = false;
			} else {
				// Levels 0 and 1 both draw ammo from itemStats row 0.
				int prevLevel = (currentLevel > 0 ? currentLevel - 1 : 0);
				ammo = (short) (itemStats[prevLevel][1] + itemStats[prevLevel][4]);
				if (colorIndex[currentLevel] != -1 && ammo > 0) {
					unused = false;
				}
			}
		} while (unused);
		switch(currentLevel){
		    case 0:
		    case 1:	
				cellWidth = 54;
				cellHeight = 41;
				break;
		    case 2:
		    	cellWidth = 54;
				cellHeight = 43;	
		        break;
		    case 3:
		    	cellWidth = 64;
				cellHeight = 43;		
				break;
		}
		pixelBuffer = new int[1][cellWidth * (cellHeight + 1)];
		// The sheet is read at the full cellWidth; it is halved further down, only after the image
		// has been built.
		loadSpriteSheet("/w.s", resourceOffsets[0], resourceOffsets[currentLevel > 0 ? currentLevel - 1 : currentLevel],
				pixelBuffer, 0, 1, -1, 0, false, false);
		try {
			itemImage = Image.createRGBImage(pixelBuffer[0], cellWidth, cellHeight, true);
		} catch (Exception e) {
		}
		
		try {
			// Levels below 2 use the intro track and the others use the loop track; the player
			// that is not needed is released first.
			if (currentLevel < 2) {
				if (loopPlayer != null){
					loopPlayer.deallocate();
				}
				loopPlayer = null;
				introPlayer = null;
				if (introPlayer == null) {
					InputStream inputStream = this.getClass()
							.getResourceAsStream("/0.amr");
					introPlayer = Manager.createPlayer(inputStream,
							"audio/amr");
					introPlayer.realize();
					introPlayer.prefetch();
					inputStream.close();
					inputStream = null;
				}
			} else {
				if (introPlayer != null) {
					try {
						introPlayer.deallocate();
					} catch (Exception ex) {
						;
					}
				}
				introPlayer = null;
				loopPlayer = null;

				if (loopPlayer == null) {
					InputStream inputStream = this.getClass()
							.getResourceAsStream("/1.amr");
					loopPlayer = Manager.createPlayer(inputStream,
							"audio/amr");
					loopPlayer.realize();
					loopPlayer.prefetch();
					inputStream.close();
					inputStream = null;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		pixelBuffer = ((null));
        // From here on, levels 0 and 1 report half the width used for their image.
        if (currentLevel < 2) {
			cellWidth /= 2;
		}
		animTarget = cellHeight;
		if (currentLevel == 1 && !introDone) {
			introDone = true;
		}
	}

	public void allocateScreenArrays() {
		frameBuffer = ((null));
		angles = null;
		offsetTable = null;
		// 12936 = 132 * 98 rows.
		frameBuffer = new int[12936];
		angles = new short[66];
		offsetTable = new short[66];
	}

	public void applyAlphaMask(int[] src, int[] mask, int[] dst) {
		for (int i = 0; i < dst.length; i++) {
			// 检查ALPHA通道，如果是255则取MASK的值，否则取ORI的值
			if (((mask[i] >> 24) & 0xff) == 0xff) {
				dst[i] = mask[i];
			} else {
				dst[i] = src[i];
			}
		}
	}

	// Draws a vertically scaled column from both ends towards the middle, skipping non-opaque pixels.
	public void drawScaledStrip(int baseX, int baseY,
			int columnIdx, int phase, int frameSelect,
			int[][] frames, int planeIdx, int stride,
			int[] dst, int roleCol, int bwd) {
		int di = columnIdx;
		int mask = 0;
		int bm = stride;
		// 8.8 fixed-point source step. For example, stride 32 and phase 16 give 512, two source
		// rows per output row; phase must not be zero.
		int yi = (bm << 8) / phase;
		int py = 0;
		int ey = yi * (phase - 1);
		int si = 0;
		int sl = 0;
		int ptr = baseY;
		int ptrbot = baseY + (phase - 1);
		int ptrpos = baseX + (ptr * bwd);
		int ptrposbot = baseX + (ptrbot * bwd);
		int pyi = (phase >> 1);
		// (phase >> 1) + 1 passes: each pass fills one row from the top and one from the bottom.
		while (pyi >= 0) {
			di = columnIdx + (py >> 8)*planeIdx;
			mask = columnIdx + (ey >> 8)*planeIdx;
			si = ptrpos;
			sl = ptrposbot;
			if ((frames[frameSelect][di] >> 24 & 0xff) == 0xff) {
				dst[si] = frames[frameSelect][di]| roleCol;
			}
			if ((frames[frameSelect][mask] >> 24 & 0xff) == 0xff) {
				dst[sl] = frames[frameSelect][mask] | roleCol;
			}
			ptrpos += bwd;
			ptrposbot -= bwd;
			pyi--;
			py += yi;
			ey -= yi;
		}
	}

	// Draws a column into the 132-pixel-wide frame buffer, two pixels wide,
	// from the top and the bottom at once, clipped to rows 21..116.
	public void drawRow(int startX, int startY,
			int columnIdx, int seg,
			byte stDir, int[][] frames) {
		int endY = startY + seg;
		// The segment length selects the row of columnOffsets: seg 44 uses row 16.
		int wi = (seg - 12) >> 1;
		int px = 0;
		int hai = seg + startY >= 116 ? 116 - startY : seg;
		if (startY <= 20) {
			px = 21 - startY;
			startY = 21;
		}
		if (endY >= 117) {
			endY = 116;
		}
		// y * 132 == (y << 7) + (y << 2)
		int si = startX + ((startY << 7) + (startY << 2)) - distanceTravelled;
		int e = startX + ((endY << 7) + (endY << 2)) - distanceTravelled;
		int py = hai - 1;
		// Each pass writes two rows at each end, so the pointers move by 264 = 2 * 132.
		for (int ci = px; ci <= py + 1; ci += 2, py -= 2) {
			int she = columnIdx + columnOffsets[wi][ci];
			int swi = columnIdx + columnOffsets[wi][py];
			frameBuffer[si] = frames[stDir][she];
			frameBuffer[si + 1] = frames[stDir][she];
			frameBuffer[e] = frames[stDir][swi];
			frameBuffer[e + 1] = frames[stDir][swi];
			she = columnIdx + columnOffsets[wi][ci + 1];
			swi = columnIdx + columnOffsets[wi][py - 1];
			frameBuffer[si + 132] = frames[stDir][she];
			frameBuffer[si + 133] = frames[stDir][she];
			frameBuffer[e - 132] = frames[stDir][swi];
			frameBuffer[e - 131] = frames[stDir][swi];
			si += 264;
			e -= 264;
		}
	}

	public void hideNotify() {
		// Cleared so that no input state carries over while the canvas is hidden.
		forwardKey = 0;
		hitCount = 0;
		colCount = 0;
	}

	private void onStageEvent(int num) {
		if (num >= 2) {
			loadProgress = 2;
			// 2 fades one way and any larger value fades the other.
			fade = (byte) (num == 2 ? 1 : -1);
			initPath();
		}
		else if (num == 1) {
			loadProgress = 0;
			eventState = 0;
			elapsedMillis += elapsed;
			nextAction = -3;
			inTransition = true;
			dirtyFlag = true;
		} else if (num == 0) {
			releaseText();
			currentRound++;
			// After 12 rounds the counter wraps to 0 and everything is torn down instead of
			// loading the next map.
			if (currentRound < 12) {
				nextAction = -5;
				switchMode(0);
				loadProgress = 1;
				eventState = 1;
				nextAction = -1;
			} else {
				currentRound = 0;
				nextAction = -5;
				resetTables();
				resetState();
				releaseTextData();
				switchMode(MODE_NULL);
				nextAction = -1;
			}
		}
	}

	/**
	 * Adding 3 instead of subtracting 1 keeps the remainder non-negative, so index 0 turned the
	 * other way gives 3.
	 */
	private int rotateIndex(int idx, boolean ccw) {
		if (ccw == true) {
			return (idx + 1) % 4;
		} else {
			return (idx + 3) % 4;
		}
	}

	private void switchMode(int mid) {
		if (mid >= 0) {
			fontPixels[0] = null;
			if (mid == 0) {
				// Old data is released before loading, and loadLevel must come before initSprites,
				// which reads itemCount, frameIndex and bounds.
				prepareStageSwitch();
				releaseLevelData();
				resetTables();
				resetState();
				freeResources();
				if(boostTimer==1){
				   loadLevel(Integer.toString(currentRound) + ".m");
				   initSprites();
				}
				confirmed = true;
			}
			if (boostTimer == 0) {
				mode = 2;
				initGame();
			}  else {
				mode = 0;
				buildSprites();
				castRays();
				renderColumns();
			}
			dirtyFlag = true;
			inTransition = true;
		} else {
			// A negative mode only frees resources, and which set is freed depends on boostTimer.
			if (boostTimer == 0) {
				freeResources();
		    } else {
				releaseLevelData();
		    }
		}
	}

	public void initItemStats() {
		itemStats = (new short[3][6]);
		itemStats[0][0] = 30;
		itemStats[0][1] = 8;
		itemStats[0][2] =  8;
		itemStats[0][3] = 8*7;
		itemStats[0][4] = 0;
		itemStats[1][0] = 40;
		itemStats[1][1] = 20;
		itemStats[1][2] = 30;
		itemStats[1][3] = 30*3;
		itemStats[1][4] = 0;
		itemStats[2][0] = 60;
		itemStats[2][1] = 125;
		itemStats[2][2] = 250;
		itemStats[2][3] = 250;
		itemStats[2][4] = 0;
		colorIndex = new byte[4];
		// colorIndex[0] stays 0, so level 0 is always available; the other levels start locked.
		for (int i = 1; i < colorIndex.length; i++) {
			colorIndex[i] = -1;
		}
		ammo = (short) (itemStats[0][1] + itemStats[0][4]);
	}

	private boolean applyItem(int index) {
		boolean active = false;
		byte kind = frameIndex[index];
		byte current = -1;
		Short key = new Short((short) index);
		boolean gotFrozen = false;
		switch (kind) {
		case 0:
		case 1:
		case 2:
			short stock;
			// A stock left in itemCache for this entity is used once, then removed after a
			// successful pickup.
			if (itemCache.containsKey(key)) {
				stock = ((Short) itemCache.get(key)).shortValue();
				gotFrozen = true;
			} else {
				stock = itemStats[kind][2];
			}		
			// Column 1 is filled up to column 2; the excess spills into column 4, which is capped
			// at column 3. Example for kind 0 starting at 8 and 0: a stock of 8 gives 16, so the
			// result is 8 and 8.
			if (itemStats[kind][1] + itemStats[kind][4] < itemStats[kind][2] + itemStats[kind][3]) {
				itemStats[kind][1] += stock;
				if (itemStats[kind][1] > itemStats[kind][2]) {
					itemStats[kind][4] += itemStats[kind][1] - itemStats[kind][2];
					itemStats[kind][1] = itemStats[kind][2];
				}
				if (itemStats[kind][4] > itemStats[kind][3]) {
					itemStats[kind][4] = itemStats[kind][3];
				}
				if (kind == (currentLevel > 0 ? currentLevel - 1 : 0)) {
					ammo = (short) (itemStats[kind][1] + itemStats[kind][4]);
				}
				active = true;
				if (gotFrozen) {
					itemCache.remove(key);
				}
			}
			break;
		case 3:
		case 4:
		case 5:
			// Kinds 3..5 unlock the entries 1..3 of colorIndex.
			byte index0 = (byte) (kind - 2);
			if (colorIndex[index0] == -1) {
				// pendingFlag and gear are set only when the unlocked level is above the current
				// one.
				if (currentLevel < index0) {
					pendingFlag = 2;
					gear = index0;
				}
				colorIndex[index0] = 1;
				active = true;
			}
			// the unlock also grants the matching ammo kind
			frameIndex[index] = (byte) (0 + (kind - 3));
			if (applyItem(index) == false) {
				frameIndex[index] = kind;
			}
			break;
		case 6:
			if(bonusPoints < 100 ){
				bonusPoints = 100;
				active = true;
			}
			break;
		}

		// Only DT_ENEMY cells are removed; kind 7 and gate cells stay on the map.
		if (active && frameIndex[index] != -1 && frameIndex[index]!=7 && cellData[this.fineX[index]] == DT_ENEMY) {
			cellData[this.fineX[index]] = -1;
			frameIndex[index] = (byte) (-1);
			smokeCount++;
			levelCounter++;
		}
		key = null;
		return active;
	}

}
