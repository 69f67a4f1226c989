import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Game canvas.
 *
 * Rendering uses a ray-casting pseudo-3D effect. The screen is divided into
 * thin vertical strips, each scaled according to its distance. Sprites are
 * clipped against the stored depth of every strip.
 *
 * The tile map has 128 world units per tile. World x/y have the origin at the map
 * centre and y grows upward. Tile indexes count from the map corner, with rows growing downward.
 */
public class GameScreen extends GameCanvas implements Runnable
{
	public long current_time = 0L;
	// distance from the viewer to the projection plane
	public int distance = 128;
	public int[][] gateTexture;
	public int[][] billboardTexture;
	public int[][] panoramaPixels;
	public int panoramaHeight;
	public int billboardWidth;
	public int billboardHeight;
	public Sprite[] billboardPoints;
	// normals of the three clipping planes
	public Sprite[] clipPlanes;
	public Sprite[] modelPoints;
	// per face: vertex indices, then its plane and sort depth
	public int[][] faces;
	private boolean[] faceVisible;
	private boolean[] edgeClipped;
	public Vector clipBuffer;
	public Vector visiblePoints;
	public int scrollX;
	// menu transition offset (0..66)
	public int slideOffset;
	public int[][] backdropPixels;
	private boolean[] blockedCells;
	private Image panoramaImage;
	private Image backdropImage;
	// Sound references
	private byte currentTrack = -1;
	private Player introPlayer;
	private Player loopPlayer;
	// 0 = shot sounds enabled
	private byte shotSoundsOff;
	private byte soundMessageTimer;
	private byte[][] soundMessages;
	/* Rotation angle in degrees.
	 */
	// Viewing direction in degrees.
	private int heading = 0;
	private int screenWidth;
	private int screenHeight;
	/* WORLD coordinates
	 */
	// Viewer position in map units (128 per cell).
	private int posX = 0;
	private int posY = 0;
	private byte baseTexture9;
	private byte baseTexture8;
	private byte baseTexture10;
	private byte baseTexture11;
	private short swayIndex;
	// selected weapon (0 = none)
	private byte weapon;
	private byte pendingWeapon;
	private short ammo;
	private short weaponOffsetY;
	private boolean introDone;
	private long lastShotTime;
	private int weaponLoweredY;
	private byte weaponAction;
	private byte secondWeaponOffsetY;
	private byte fade;
	public int view_v;
	private byte bottomFrameHeight;
	private short playerTile;
	public int weaponWidth;
	public int weaponHeight;
	// red hit flash intensity
	public byte hitFlash;
	public int IMG_WAY_SPACING;
	public int crosshairSize;
	public byte crosshair;
	// time of the last frame
	public long lastFrameTime;
	public int score = 0;
	public int bestScore = 0;
	/* Input.
	 */
	// Direction of movement: 1, 0 = still, -1
	private byte walkDir;
	private byte turnDir;
	private byte strafeDir;
	private byte walkTap;
	private byte turnTap;
	private byte strafeTap;
	private byte fireDelay;
	// sprite animation counter
	private int animTick;
	public int frameBufferOffset = 0;
	private int turnSpeed;
	private int moveSpeed;
	private boolean collided = false;
	// Map size in cells.
	public int mapWidth;
	public int mapHeight;
	public byte doorCount;
	// Pixels of the font and HUD glyphs, designed for use with drawRGB.
	private int[][] pixel_data;
	/**
	 * One entry per tile, indexed row * mapWidth + column: -1 empty, -3 item, -15 object with a
	 * state in doorStates, -20 actor, 0 or more solid. cellIndex holds the item or actor index
	 * for those tiles.
	 */
	// Map cells; negative values are empty, -15 marks a thin cell.
	public int[] cellData;
	public int[] frameBuffer;
	public int[][] wallTextures;
	public short[] swayOffsetX;
	public short[] bobOffsetY;
	// weapon data per weapon
	public short[][] weaponStats;
	public byte[] weaponOwned;
	// Per screen column: height, depth, texture offset and texture.
	public short[] heights;
	public short[] columnDepths;
	public short[] textureOffsets;
	public byte[] columnTextures;
	public byte[] doorTimers;
	// Per thin cell: inset from the cell border and texture.
	public byte[] doorInsets;
	public byte[] doorStates;
	public byte[] doorTextures;
	public byte entityCount;
	public byte[][] itemSizes;
	public byte[] entityKind;
	public short[] entityTile;
	// visible sprites, -1 terminated
	public short[] visibleEntities;
	public short[][] entityPos;
	public int[][] spriteBox;
	public short[] cellIndex;
	public int viewDistance;
	public short[] depths;
	public short[] spriteHeights;
	public int[][] itemPixels;
	public byte actorCount;
	public short[] actorSlot;
	public byte[][] actorSizes;
	public int[][] actorFrames;
	public short[][] actorState;
	public long[] attackTimes;
	// 18 = dying
	private byte[] actorMode;
	private byte deathAnim;
	public Image weaponImage;
	public int[][] weaponPixels;
	private byte[][] labelCodes;
	private byte[] cursorOffsets;
	private String[] menuLabels;
	private String[] titleLabels;
	private byte[][] textCodes;
	private byte[][] continueGlyphs;
	private int[][] menuRects;
	private int[][] cornerPoints;
	private byte[][] resultGlyphs;
	private int[] IMAGE_DATA_OFFSETS;
	private int[] WEAPON_DATA_OFFSETS;
	private int[] SCENE_DATA_OFFSETS;
	// 0 = menu, 1 = game, 2 = stage end fade
	private int gameState;
	private int eventState = -1;
	// player health
	private short health;
	// starting time of the round
	private long levelStartTime;
	private int elapsed;
	private byte menuCursor;
	private byte menuPage;
	private byte actionCode = -1;
	private boolean canContinue;
	private byte currentRound = 0;
	private int fillColor;
	private int slipAngle;
	private int boostLevel;
	private int scene;
	/* Raw point coordinates read by loadModel.
	 */
	private short[][] modelCoords;
	private byte[] textureIds;
	private byte[][] diagonals;
	private int roundScore;
	private int pickups;
	private int kills;
	private int totalScore;
	private int totalPickups;
	private int totalKills;
	private boolean spritesVisible;
	private byte flashX;
	private byte flashY;
	private byte legRows;
	private byte legRowsAlt;
	private byte continuesLeft;
	// cheat code input
	private byte[] cheatBuffer;
	// position within the cheat code
	private byte cheatPos;
	private int[] overlayPixels;
	// 6 = slide menu in, 7 = slide menu out
	private byte menuSlide;
	private Image[] g_images;
	private byte topFrameHeight;
	private Image[] bg_images;
	private byte stripHeight;
	private Hashtable droppedStock;
	private boolean playerSteers = false;
	private boolean vibrationEnabled = false;
	private boolean gateOpening;
	private boolean hasThirdSet;
	private boolean hasSecondSet;
	private boolean hasBoss;
	private byte[] victoryGlyphs;
	private byte[] finalGlyphs;
	private String victoryPrompt;
	private long totalTime;
	private Image bufferImage;
	private boolean dirtyFlag;
	private boolean inTransition;
	private Graphics bufferGraphics;
	// splash screen graphics
	private Image splashImage;
	// splash screen display time in ms
	private int splashDuration = 1700;
	public int[] tanValues;
	public short[] sintable;
	public int[] tantable;
	public short[] sine;
	public short[] arctanTable;
	public int[][] rotationMatrix;
	public short[][] columnOffsets;
	public short[] invSine;
	public short[] invCosine;

	public GameScreen()
	{
		// false keeps key events going to the key callbacks.
		super( false );
		setFullScreenMode( true );

		screenWidth = 132;
		screenHeight = 176;
		view_v = 32;
		viewDistance = 159;
		frameBufferOffset = 2772;
		topFrameHeight = 26;
		stripHeight = 10;
		slideOffset = 0;

		buildSineTable();

		scene = 0;

		IMAGE_DATA_OFFSETS = new int[]{
			173, 23409, 23569, 23618, 24162, 
			26470, 42050, 57366, 72682, 73686,
			74690, 75694, 75779, 75927, 76075,
			78127, 80179, 82231, 84283, 91455 };
		WEAPON_DATA_OFFSETS = new int[]{ 77, 2295, 4621 };
		SCENE_DATA_OFFSETS = new int[]{ 101,1833 };
		pixel_data = new int[ 16 ][];

		// One int per screen pixel: 132 * 176 = 23232.
		overlayPixels = new int[screenWidth * screenHeight];
		// Each size equals width*height of the image made from it: 132*26 = 3432, 66*118 = 7788,
		// 132*32 = 4224.
		pixel_data[0] = new int[3432];
		pixel_data[1] = new int[7788];
		pixel_data[2] = new int[7788];
		pixel_data[3] = new int[4224];
		pixel_data[13] = new int[2376];

		final int temp_a[][] = new int[1][];

		try
		{
			// load raw image data
			loadSpriteSheet( "/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[0], temp_a, 0, 1, -1, 0, true, false );

			// cut the big sheet into separate rectangles
			copyRegion( temp_a[0],pixel_data[0], 0,132,132);
			// Offsets count pixels in a sheet 132 wide: 132*26 starts row 26, +66 its right half,
			// and 132*144 starts row 144. Strip heights 26 + 118 + 32 make 176 rows.
			copyRegion( temp_a[0],pixel_data[1], 132*26,66,132);
			copyRegion( temp_a[0],pixel_data[2], 132*26 + 66,66,132);
			copyRegion( temp_a[0],pixel_data[3], 132*144,132,132);
			temp_a[0] = null;

			loadSpriteSheet( "/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[5], pixel_data, 4, 1, -1, 0, true, false );
			loadSpriteSheet( "/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[6], pixel_data, 5, 1, -1, 0, true, false );
			loadSpriteSheet( "/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[7], pixel_data, 6, 1, -1, 0, true, false );
			loadSpriteSheet( "/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[1], pixel_data, 7, 1, -1, 0, true, false );
			loadSpriteSheet( "/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[11], pixel_data, 8, 1, -1, 0, true, false );
			loadSpriteSheet( "/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[2], pixel_data, 9, 1, -1, 0, true, false );
			loadSpriteSheet( "/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[3], pixel_data, 10, 1, -1, 0, true, false );
			loadSpriteSheet( "/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[12], pixel_data, 11, 1, -1, 0, true, false );
			loadSpriteSheet( "/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[13], pixel_data, 12, 1, -1, 0, true, false );
			loadSpriteSheet( "/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[4], pixel_data, 13, 1, -1, 0, false, false );

			bottomFrameHeight = 32;

			IMG_WAY_SPACING = 10;
			crosshairSize = 12;

  			g_images = new Image[12];
  			g_images[0] = Image.createRGBImage( pixel_data[0], 132,26, false );
  			g_images[1] = Image.createRGBImage( pixel_data[1], 66,118, false );
  			g_images[2] = Image.createRGBImage( pixel_data[2], 66,118, false );
  			g_images[3] = Image.createRGBImage( pixel_data[3], 132,32, false );
  			g_images[4] = Image.createRGBImage( pixel_data[4], 132,118, false );
  			g_images[5] = Image.createRGBImage( pixel_data[5], 132,116, false );
  			g_images[6] = Image.createRGBImage( pixel_data[6], 132,116, false );
  			g_images[7] = Image.createRGBImage( pixel_data[7], 13,12, false );
  			g_images[8] = Image.createRGBImage( pixel_data[8], 9,9, false );
  			g_images[9] = Image.createRGBImage( pixel_data[9], 5,9, false );
  			// Index shift: g_images[10] and [11] come from pixel_data[11] and [12]. Only these two
  			// keep alpha; the rest are opaque.
  			g_images[10] = Image.createRGBImage( pixel_data[11], 12,12, true );
  			g_images[11] = Image.createRGBImage( pixel_data[12], 12,12, true );
		}
		catch ( Exception e )
		{
			// A failure leaves the remaining g_images entries null, and the cleanup below still
			// runs.
			e.printStackTrace();
  		}

		// help to GC
		pixel_data[0] = null;
		pixel_data[1] = null;
		pixel_data[2] = null;
		pixel_data[3] = null;
		pixel_data[4] = null;
		pixel_data[5] = null;
		pixel_data[6] = null;
		pixel_data[7] = null;
		pixel_data[8] = null;
		pixel_data[9] = null;
		// Entry 10 is skipped here, so it and entry 13 stay referenced after the constructor.
		pixel_data[11] = null;
		pixel_data[12] = null;

		// load horizons
		bg_images = new Image[3];
		try
		{
			loadSpriteSheet( "/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[8], temp_a, 0, 1, -1, 0, true, false );
			bg_images[0] = Image.createRGBImage( temp_a[0], 100,10, false );
			temp_a[0] = null;
			loadSpriteSheet( "/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[9], temp_a, 0, 1, -1, 0, true, false );
			bg_images[1] = Image.createRGBImage( temp_a[0], 100,10, false );
			temp_a[0] = null;
			loadSpriteSheet( "/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[10], temp_a, 0, 1, -1, 0, true, false );
			bg_images[2] = Image.createRGBImage( temp_a[0], 100,10, false );
			temp_a[0] = null;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		initTitleLabels();

		gameState = 0;
		menuPage = -2;
		initTextData();
		eventState = 0;
		canContinue = false;

		// Screen corners clockwise from top-left: row 0 holds the x values, row 1 the y values.
		cornerPoints = new int[2][4];
		cornerPoints[0][0] = 0;
		cornerPoints[0][1] = screenWidth;
		cornerPoints[0][2] = screenWidth;
		cornerPoints[0][3] = 0;
		cornerPoints[1][0] = 0;
		cornerPoints[1][1] = 0;
		cornerPoints[1][2] = screenHeight;
		cornerPoints[1][3] = screenHeight;

		cheatBuffer = new byte[ 5 ];
		cheatBuffer[ 0 ] = Canvas.KEY_STAR;
		cheatBuffer[ 1 ] = Canvas.KEY_POUND;
		cheatBuffer[ 2 ] = 0;
		cheatBuffer[ 3 ] = 0;
		cheatBuffer[ 4 ] = Canvas.KEY_POUND;

		cheatPos = 0;
		hasThirdSet = false;
		hasSecondSet = false;

		startMusic();

		try
		{
			// On failure both fields stay null.
			bufferImage = Image.createImage( screenWidth, screenHeight );
			bufferGraphics = bufferImage.getGraphics();
		}
		catch ( Exception ex )
		{

		}

		dirtyFlag = true;
		inTransition = true;
		shotSoundsOff = 0;
		soundMessages = new byte[2][];
		soundMessages[0] = new byte[]{ 7,2,18,9,47,2,9,10,29,22,5,12 };
		soundMessages[1] = new byte[]{ 7,2,18,9,47,2,26,9,10,29,22,5,12 };
		// splashImage stays null if /logo.png cannot be loaded.
		try {splashImage = Image.createImage("/logo.png");}
		catch (Exception e){}
 	}

	public void startMusic()
	{
		InputStream is = null;
		try
		{
			is = getClass().getResourceAsStream( "/0.amr" );

			// If creation fails, the start() below meets the old introPlayer, null on the first
			// call, and its empty catch absorbs the exception.
			introPlayer = Manager.createPlayer( is, "audio/amr" );

			introPlayer.prefetch();
			// play the music five times
			introPlayer.setLoopCount( 5 );

			// close source streams
			is.close();

			is = null;
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			try { is.close(); } catch ( Exception e ) { }
		}

		try
		{
			// The loop count is already set; a started Player rejects setLoopCount.
			introPlayer.start();
		}
		catch ( Exception e ) { }
	}


	// builds the full-circle sine table (one entry per degree) from the quarter-wave table
	public void buildSineTable()
	{
		makeSineTable();

		sintable = new short[ 360];
		short i = 0;

		// Quadrant symmetry: sin(90+i) = sin(90-i), sin(180+i) = -sin(i), sin(270+i) = -sin(90-i).
		// sine has 91 entries, so sine[90 - i] is valid at i = 0. Example: sintable[120] =
		// sine[60] = 3547.
		for ( ; i < 90; i++ )
		{
			sintable[i] = sine[i];
			sintable[i + 90] = sine[90 - i];
			sintable[i + 180] = (short)-sine[i];
			sintable[i + 270] = (short)-sine[90 - i];
		}

		// sine is dropped here, so buildTrigTables rebuilds it with makeSineTable.
		sine = null;	// GC
	}


	// sine of 0..90 degrees, scaled by 4096
	private void makeSineTable()
	{
		 sine = new short[]
		{
			0, 71, 142, 214, 285,
			356, 428, 499, 570, 640,
			711, 781, 851, 921, 990,
			1060, 1129, 1197, 1265, 1333,
			1400, 1467, 1534, 1600, 1665,
			1731, 1795, 1859, 1922, 1985,
			2047, 2109, 2170, 2230, 2290,
			2349, 2407, 2465, 2521, 2577,
			2632, 2687, 2740, 2793, 2845,
			2896, 2946, 2995, 3043, 3091,
			3137, 3183, 3227, 3271, 3313,
			3355, 3395, 3435, 3473, 3510,
			3547, 3582, 3616, 3649, 3681,
			3712, 3741, 3770, 3797, 3823,
			3848, 3872, 3895, 3917, 3937,
			3956, 3974, 3991, 4006, 4020,
			4033, 4045, 4056, 4065, 4073,
			4080, 4086, 4090, 4093, 4095,
			4096
		};
	}

	public void releaseTrigTables()
	{
		// help to GC
		tanValues = null;
		tantable = null;
		invSine = null;
		invCosine = null;
		arctanTable = null;
	}


	public void buildTrigTables()
	{
		// buildSineTable released sine, and the loops below index it. invCosine goes through
		// cosOf, which reads sintable, so buildSineTable must run first.
		makeSineTable();

		// tangent of 0..180 degrees, scaled by 4096
		tanValues = new int[]
		{
			0, 71, 143, 215, 286,
			358, 431, 503, 576, 649,
			722, 796, 871, 946, 1021,
			1098, 1175, 1252, 1331, 1410,
			1491, 1572, 1655, 1739, 1824,
			1910, 1998, 2087, 2178, 2270,
			2365, 2461, 2559, 2660, 2763,
			2868, 2976, 3087, 3200, 3317,
			3437, 3561, 3688, 3820, 3955,
			4096, 4242, 4392, 4549, 4712,
			4881, 5058, 5243, 5436, 5638,
			5850, 6073, 6307, 6555, 6817,
			7094, 7389, 7703, 8039, 8398,
			8784, 9200, 9650, 10138, 10670,
			11254, 11896, 12606, 13397, 14284,
			15286, 16428, 17742, 19270, 21072,
			23230, 25861, 29145, 33359, 38971,
			46817, 58576, 78156, 117294, 234660,

			0,
			-234660, -117294, -78156, -58576, -46817, -38971, -33359, -29145, -25861,  
			-23230, -21072, -19270, -17742, -16428, -15286, -14284, -13397, -12606, -11896,
			-11254, -10670, -10138, -9650, -9200, -8784, -8398, -8039, -7703, -7389,
			-7094, -6817, -6555, -6307, -6073, -5850, -5638, -5436, -5243, -5058,
			-4881, -4712, -4549, -4392, -4242, -4096, -3955, -3820, -3688, -3561,
			-3437, -3317, -3200, -3087, -2976, -2868, -2763, -2660, -2559, -2461,
			-2365, -2270, -2178, -2087, -1998, -1910, -1824, -1739, -1655, -1572,
			-1491, -1410, -1331, -1252, -1175, -1098, -1021, -946, -871, -796,
			-722, -649, -576, -503, -431, -358, -286, -215, -143, -71,
			0
		};

		// Entries 0 and 90 are never assigned and stay 0. Entries 1..89 hold 128/tan(i): i = 45
		// gives 524288/4096 = 128, and i = 1 gives 7384.
		tantable = new int[ 181];

		for ( int i = 1; i < 90; i++ )
			tantable[i] = ( 128 << 12 ) / tanValues[i];

		// Entries 91..179 hold 128*tan(i-90), positive throughout: i = 135 gives 128.
		for ( int i = 91; i < 180; i++ )
			tantable[i] = 128 * tanValues[i - 90] >> 12;

		tantable[180] = 0;

		// 2^20 / sin
		invSine = new short[ 91];

		// Starts at 1 because sine[0] is 0, so invSine[0] stays 0. Values are 256/sin(i), from
		// 14768 at 1 degree down to 256 at 90, so they fit a short.
		for ( int i = 1; i < invSine.length; i++ )
			invSine[i] = (short) ( ( 1 << 20 ) / sine[i] );

		// 2^20 / cos
		invCosine = new short[ 91];

		// Runs 0..89 because cos 90 is 0, so invCosine[90] stays 0. invCosine[0] = 256 and
		// invCosine[89] = 14768.
		for ( int i = 0; i < invSine.length - 1; i++ )
			invCosine[i] = (short) ( ( 1 << 20 ) / cosOf( i ) );

		buildArctanTable();

		sine = null;
	}

	// arctangent lookup: the index is tan * 1024, the value the angle in degrees (0..45)
	public void buildArctanTable()
	{
		int angle = 0;
		// bounds[k] is tan(k degrees) * 1024 rounded, for k = 0..45, e.g. bounds[30] = 591.
		short[] bounds =
		{
			0, 18, 36, 54, 72, 90, 108, 126, 144, 162,
			181, 199, 218, 236, 255, 274, 294, 313, 333, 353,
			373, 393, 414, 435, 456, 477, 499, 522, 544, 568,
			591, 615, 640, 665, 691, 717, 744, 772, 800, 829,
			859, 890, 922, 955, 989, 1024
		};
		arctanTable = new short[ 1025];

		for ( int v = 0; v <= 1024; v++ )
		{
			// At most one step per v, which holds because consecutive bounds differ by at least
			// 18. bounds[45] is reached only at v = 1024, so the read never passes the table. The
			// angle is rounded down: v = 512 (tan 0.5) gives 26.
			if ( v >= bounds[angle + 1] )
			{
				angle++;
			}

			arctanTable[v] = (short) angle;
		}
	}

	// rows of source offsets (scaled by 32) for widths minWidth, minWidth + 2, ... up to maxWidth
	public void buildSpanTable( int minWidth, int maxWidth, int step )
	{
		// One row per width w = minWidth + 2r, from minWidth up to maxWidth in steps of 2.
		// maxWidth must not be below minWidth, and minWidth must not be 0 or row 0 divides by zero.
		int rows = ( ( maxWidth - minWidth ) >> 1 ) + 1;
		// Scratch row of 2*rows entries, reused for every row. Each row keeps min(w, 2*rows)
		// entries.
		short[] row = new short[ rows << 1];
		int count = 0;
		columnOffsets = new short[ rows][];

		for ( int r = 0; r < rows; r++ )
		{
			for ( int c = 0; c < rows << 1; c++ )
			{
				// Maps column c onto source 0..step-1. pos < step exactly while c < w, and pos
				// never decreases with c, so the kept entries are always the leading ones of the
				// buffer. Example: step 4, w 4 gives 0, 32, 64, 96.
				int pos = c * step / ( ( r << 1 ) + minWidth );

				if ( pos < step )
				{
					row[c] = (short) ( pos << 5 );
					count++;
				} else
				{
					row[c] = -1;
				}
			}

			columnOffsets[r] = new short[ count];

			for ( int c = 0; c < count; c++ )
				columnOffsets[r][c] = row[c];

			count = 0;
		}
	}

 	
	/////////////////////////////////////    
	public int foldAngle( int angle )
	{
		if ( angle >= 90 && angle < 180 )
		{
			angle = 180 - angle;
		} else
		if ( angle >= 180 && angle < 270 )
		{
			angle -= 180;
		} else
		if ( angle >= 270 && angle < 360 )
		{
			angle = 360 - angle;
		}
		
		return angle;
	}
	/**
	 * Cosine as sin(90 - angle). For angle above 90 the index becomes 450 - angle. Valid for angle
	 * -269..360: cosOf(120) = sintable[330] = -3547.
	 */
	public int cosOf( int angle )
	{
		if ( angle > 90 )
		{
			angle = angle - 360;
		}
		
		return sintable[90-angle];
	}

	// rotation about the vertical axis
	public void setRotation( int ax )
	{
		int rotate_c = cosOf( ax );
		
		rotationMatrix[0][0] = rotate_c;
		rotationMatrix[0][2] = sintable[ax];
		rotationMatrix[2][0] = (-sintable[ax]);
		rotationMatrix[2][2] = rotate_c;
	}

	/**
	 * Rotates x and z by the first three rows and adds row 3 as translation. y is only shifted
	 * <<12 to match the 4096 scale, so column 1 of op is ignored. The result has point.length
	 * entries, and any past index 2 stay 0.
	 */
	public int[] applyMatrix( int[] point, int[][] op )
	{
		int[] result = new int[ point.length];

		result[0] = ( point[0] * op[0][0] + point[1] * op[1][0] + point[2] * op[2][0] + op[3][0] );
		result[1] = ( point[1] << 12 );
		result[2] = ( point[0] * op[0][2] + point[1] * op[1][2] + point[2] * op[2][2] + op[3][2] );

		return result;
	}

	/**
	 * 4096 on the diagonal, zero elsewhere. On a 4x3 matrix, row 3, the translation row read by
	 * applyMatrix, becomes all zero.
	 */
	public void setIdentity( int[][] op )
	{
		for ( int i = 0; i < op.length; i++ )
		{
			for ( int j = 0; j < op[i].length; j++ )
			{
				if ( j == i )
				{
					op[i][j] = ( 1 << 12 );
				} else
				{
					op[i][j] = 0;
				}
			}
		}
	}

	/////////////////////////////////////
	// integer square root by Newton's iteration
	public int isqrt( long num )
	{
		if ( num <= 0 )
			return 0;

		long x = num;

		for ( ;; )
		{
			long y = ( x + num / x ) >> 1;

			if ( y >= x )
				return (int) x;
			else
				x = y;
		}
	}

	/**
	 * Plane of a triangle, seen from a viewer at distance pers.
	 * pos[0] becomes -1 for a back face.
	 */
	public Sprite planeFromTriangle( Sprite[] tri, int pers )
	{
		int[] v = new int[ 9];
		Sprite plane = new Sprite();

		v[0] = tri[0].pos[0] >> 12;
		v[1] = tri[0].pos[1] >> 12;
		v[2] = tri[0].pos[2] >> 12;
		v[3] = tri[1].pos[0] >> 12;
		v[4] = tri[1].pos[1] >> 12;
		v[5] = tri[1].pos[2] >> 12;
		v[6] = tri[2].pos[0] >> 12;
		v[7] = tri[2].pos[1] >> 12;
		v[8] = tri[2].pos[2] >> 12;
		// Plane coefficients in whole units after the >>12: pos[0..2] are the normal and
		// pos[3] the determinant of the three vertices, the plane's offset from the origin.
		plane.pos[0] = v[1] * ( v[5] - v[8] ) - v[4] * ( v[2] - v[8] ) + v[7] * ( v[2] - v[5] );
		plane.pos[1] = -( v[0] * ( v[5] - v[8] ) - v[3] * ( v[2] - v[8] ) + v[6] * ( v[2] - v[5] ) );
		plane.pos[2] = v[0] * ( v[4] - v[7] ) - v[3] * ( v[1] - v[7] ) + v[6] * ( v[1] - v[4] );
		plane.pos[3] = v[0] * ( v[4] * v[8] - v[7] * v[5] ) - v[3] * ( v[1] * v[8] - v[7] * v[2] ) + v[6] * ( v[1] * v[5] - v[4] * v[2] );

		// The sign of the determinant depends on vertex order and on which side of the plane the
		// origin lies. Only a positive value goes on; anything else is rejected below.
		if ( plane.pos[3] > 0 )
		{
			int len = isqrt( (long)plane.pos[0] * plane.pos[0] + (long)plane.pos[1] * plane.pos[1] + (long)plane.pos[2] * plane.pos[2] );

			// A degenerate triangle has a zero normal. Its raw coefficients stay unnormalized and
			// no back-face test runs, but pos[1] and pos[3] are still overwritten below.
			if ( len != 0 )
			{
				// Scale the normal to length 4096, the 12-bit fixed point of the tables. Example:
				// normal (3,0,4), len 5, becomes (2457,0,3276).
				plane.pos[0] = ( plane.pos[0] << 12 ) / len;
				plane.pos[1] = ( plane.pos[1] << 12 ) / len;
				plane.pos[2] = ( plane.pos[2] << 12 ) / len;
				plane.pos[3] = ( plane.pos[3] << 12 ) / len;

				if ( plane.pos[2] >= 0 )
				{
					// The divisor is the length of the normal just scaled, about 4096, so the
					// result is c*pers + d back in whole units.
					plane.pos[0] = ( plane.pos[2] *  pers + plane.pos[3] ) / isqrt( (long) plane.pos[0] * plane.pos[0] + plane.pos[1] * plane.pos[1] + plane.pos[2] * plane.pos[2] );
				} else
				{
					plane.pos[0] = -1;	//BackFace
				}
			}

			// Midpoint of the first and third vertices. Only x and z are used, so pos[1] and
			// pos[3] both end up as its horizontal distance from the origin, replacing the y
			// normal and the offset.
			v[0] = ( v[0] + v[6] ) >> 1;
			v[1] = ( v[1] + v[7] ) >> 1;
			v[2] = ( v[2] + v[8] ) >> 1;
			plane.pos[3] = distance2D( v[0], v[2] );
			plane.pos[1] = plane.pos[3];
		} else
		{
			// Rejected plane: pos[0] is -1 here, as for a back face, and pos[3] is
			// -0x0FFFFFFF.
			plane = new Sprite( 0, 0, 0 );
			plane.pos[0] = -1;
			plane.pos[1] = -1;
			plane.pos[2] = -1;
			plane.pos[3] = -0x0FFFFFFF;
		}

		return plane;
	}

	/**
	 * x*x + z*z is formed in int, so it must fit an int. |x| and |z| below 32768
	 * is enough.
	 */
	public int distance2D( int x, int z )
	{
		return isqrt( x * x + z * z );
	}

	public void allocPolyBuffer()
	{
		// Dropping the old reference first lets it be collected if the new allocation runs short
		// of memory.
		frameBuffer = null;
		frameBuffer = new int[ 14256];
	}

    public void initApproach() {
        // Identity matrix in 4.12 fixed point.
        rotationMatrix = new int[][]{
                {4096, 0, 0, 0},
                {0, 4096, 0, 0},
                {0, 0, 4096, 0},
                {0, 0, 0, 4096}
        };
        setRotation(heading);
        frameBuffer = new int[14256];
        frameBufferOffset = 2772;
        slideOffset = 0;
        clipBuffer = new Vector();
        visiblePoints = new Vector();
        clipPlanes = new Sprite[5];
        /* Clipping plane normals.
         */
        clipPlanes[0] = new Sprite(0, 0, 1);
        // Slots 1 and 2 mirror each other in x. Only slots 0 to 2 are filled, matching the three
        // planes both clippers loop over.
        clipPlanes[1] = new Sprite(distance, 0, ((screenWidth >> 1) + 40));
        clipPlanes[2] = new Sprite(-distance, 0, ((screenWidth >> 1) + 40));
        billboardWidth = 32;
        billboardHeight = 54;
        panoramaHeight = 54;
        panoramaPixels = new int[1][];

        billboardTexture = new int[1][];
        loadSpriteSheet("/l.s", SCENE_DATA_OFFSETS[0], SCENE_DATA_OFFSETS[0],
                billboardTexture, 0, 1, -1, 0, true, true);
        loadSpriteSheet("/l.s", SCENE_DATA_OFFSETS[0], SCENE_DATA_OFFSETS[1],
                panoramaPixels, 0, 1, -1, 0, true, true);
        backdropPixels = new int[1][];
        loadSpriteSheet("/b.s", 61, 61,
                backdropPixels, 0, 1, -1, 0, true, false);
        try {
            // If image creation throws, panoramaImage stays null and drawBackground falls back to a
            // plain fill. Each image holds its own pixels, so the source arrays are released just
            // after.
            panoramaImage = Image.createRGBImage(panoramaPixels[0],
                    screenWidth, panoramaHeight, false);
            backdropImage = Image.createRGBImage(backdropPixels[0],
                    132, 98, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        panoramaPixels = null;
        backdropPixels = null;
        gateTexture = new int[1][1024];
        loadSpriteSheet("/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[18],
                gateTexture, 0, 1, 32, 4, false, true);
        // Load and set up the model points:
        initPoints();
        initSwayTables();
        gateOpening = false;
        /* Blocked map cells.
         */
        int blocked[] = {27, 26, 20, 32, 33, 40, 41, 91, 92, 101,
                150, 151, 161, 162, 209, 210, 222, 223, 269, 282,
                283, 329, 342, 343, 389, 401, 402, 449, 450, 460,
                461, 510, 511, 519, 520, 571, 572, 578, 579, 632,
                633, 634, 637, 638, 693, 694, 695, 696, 697, 755,
                756, 918, 919, 920, 921, 922, 923, 924, 925, 926,
                927, 977, 978, 987, 988, 1037, 1048, 1097, 1108,
                1157, 1168, 1217, 1228, 1277, 1288, 1337, 1348,
                1397, 1408, 1457, 1468, 1517, 1518, 1527, 1528,
                1578, 1579, 1580, 1581, 1582, 1583, 1584, 1585,
                1586, 1587, 1509, 1510, 1568, 1569, 1570, 1571,
                1627, 1628, 1631, 1632, 1686, 1687, 1692, 1693,
                1745, 1746, 1753, 1754, 1804, 1805, 1814, 1815,
                1863, 1864, 1875, 1876, 1922, 1923, 1936, 1937,
                1982, 1997, 2042, 2057, 2102, 2103, 2116, 2117,
                2163, 2164, 2175, 2176, 2224, 2225, 2234, 2235,
                2285, 2286, 2293, 2294, 2346, 2347, 2352, 2353,
                2407, 2408, 2409, 2410, 2411, 2412,
                1664, 1665, 1666, 1667, 1668, 1669, 1670, 1671,
                1672, 1673, 1723, 1724, 1733, 1734, 1783, 1794,
                1843, 1854, 1903, 1914, 1963, 1974, 2023, 2034,
                2083, 2094, 2143, 2154, 2203, 2214, 2263, 2264,
                2273, 2274, 2324, 2325, 2326, 2327, 2328, 2329,
                2330, 2331, 2332, 2333, 917, 928, 1577, 1588};
        // Indexed by cell = row * 60 + column; a length of 2413 covers the highest listed cell,
        // 2412.
        blockedCells = new boolean[2413];
        for (int i = 0; i < blocked.length; i++) {
            blockedCells[blocked[i]] = true;
        }
        /* Remove reference to save memory.
         */
        blocked =
                null;
        /* Compute the first frame.
         */
        updateApproach();
        // The player steers from the first frame on; updateApproach clears playerSteers once the
        // player reaches the end zone.
        playerSteers = true;
    }

    public void freeResources() {
        frameBuffer = null;
        if (clipBuffer != null) {
            clipBuffer.removeAllElements();
            clipBuffer = null;
        }
        if (visiblePoints != null) {
            visiblePoints.removeAllElements();
            visiblePoints = null;
        }
        clipPlanes = null;
        backdropPixels = null;
        backdropImage = null;
        panoramaPixels = null;
        panoramaImage = null;
        billboardTexture = null;
        gateTexture = null;
        modelCoords = null;
        billboardPoints = null;
        modelPoints = null;
        faces = null;
        faceVisible = null;
        edgeClipped = null;
        blockedCells = null;
        rotationMatrix = null;
        releaseSwayTables();
    }

    /*
     * Loads point coordinates (a count, then x, y, z shorts per point) from a resource.
     */
    public void loadModel(String s) {
        DataInputStream dis;
        try {
            dis = new DataInputStream(
                    getClass().getResourceAsStream(s));
            // A negative count or a missing resource throws, leaving modelCoords as it was; the
            // exception is only printed.
            short coord_count = dis.readShort();
            // setupPoints needs at least 11 rows here, one for each body point, and at most 11 +
            // 164.
            modelCoords = new short[coord_count][3];
            for (int i = 0; i < coord_count; i++) {
                for (int j = 0; j < 3; j++) {
                    modelCoords[i][j] = dis.readShort();
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dis = null;
    }

    public void initPoints() {
        // setupPoints fills these from the first rows of modelCoords, in order, and the rest go to
        // modelPoints.
        billboardPoints = new Sprite[6 + 5];
        for (int i = 0; i < billboardPoints.length; i++) {
            billboardPoints[i] = new Sprite();
        }
        modelPoints = new Sprite[4 * 41];
        for (int i = 0; i < modelPoints.length; i++) {
            modelPoints[i] = new Sprite();
        }
        loadModel("/p.s");
        setupPoints();
        /* Faces as vertex indices into modelPoints; the rows of eight
         * keep room for plane and depth data.
         */
        faces = new int[][]{
                {0, 1, 2, 3, 0, 0, 0, 0},
                {5, 4, 7, 6, 0, 0, 0, 0},
                {3, 6, 7, 0, 0, 0, 0, 0},
                {1, 4, 5, 2, 0, 0, 0, 0},
                {8, 9, 10, 11, 0, 0, 0, 0},
                {13, 12, 15, 14, 0, 0, 0, 0},
                {11, 14, 15, 8, 0, 0, 0, 0},
                {9, 12, 13, 10, 0, 0, 0, 0},
                {16, 17, 18, 19, 0, 0, 0, 0},
                {21, 20, 23, 22, 0, 0, 0, 0},
                {19, 22, 23, 16, 0, 0, 0, 0},
                {17, 20, 21, 18, 0, 0, 0, 0},
                {24, 25, 26, 27, 0, 0, 0, 0},
                {29, 28, 31, 30, 0, 0, 0, 0},
                {27, 30, 31, 24, 0, 0, 0, 0},
                {25, 28, 29, 26, 0, 0, 0, 0},
                {32, 33, 34, 35, 0, 0, 0, 0},
                {37, 36, 39, 38, 0, 0, 0, 0},
                {35, 38, 39, 32, 0, 0, 0, 0},
                {33, 36, 37, 34, 0, 0, 0, 0},
                {40, 41, 2, 3, 0, 0, 0, 0},
                {42, 43, 6, 5, 0, 0, 0, 0},
                {40, 3, 6, 43, 0, 0, 0, 0},
                {41, 42, 5, 2, 0, 0, 0, 0},
                {44, 45, 10, 11, 0, 0, 0, 0},
                {46, 47, 14, 13, 0, 0, 0, 0},
                {44, 11, 14, 47, 0, 0, 0, 0},
                {45, 46, 13, 10, 0, 0, 0, 0},
                {48, 49, 18, 19, 0, 0, 0, 0},
                {50, 51, 22, 21, 0, 0, 0, 0},
                {48, 19, 22, 51, 0, 0, 0, 0},
                {49, 50, 21, 18, 0, 0, 0, 0},
                {52, 53, 26, 27, 0, 0, 0, 0},
                {54, 55, 30, 29, 0, 0, 0, 0},
                {52, 27, 30, 55, 0, 0, 0, 0},
                {53, 54, 29, 26, 0, 0, 0, 0},
                {56, 57, 34, 35, 0, 0, 0, 0},
                {58, 59, 38, 37, 0, 0, 0, 0},
                {56, 35, 38, 59, 0, 0, 0, 0},
                {57, 58, 37, 34, 0, 0, 0, 0},
                {3, 2, 61, 60}, {62, 5, 6, 63},
                {60, 63, 6, 3}, {2, 5, 62, 61},
                {11, 10, 65, 64}, {66, 13, 14, 67},
                {64, 67, 14, 11}, {10, 13, 66, 65},
                {19, 18, 69, 68}, {70, 21, 22, 71},
                {68, 71, 22, 19}, {18, 21, 70, 69},
                {27, 26, 73, 72}, {74, 29, 30, 75},
                {72, 75, 30, 27}, {26, 29, 74, 73},
                {35, 34, 77, 76}, {78, 37, 38, 79},
                {76, 79, 38, 35}, {34, 37, 78, 77},
                {80, 81, 82, 83}, {84, 85, 86, 87},
                {92, 93, 94, 95}, {96, 97, 98, 99},
                {88, 89, 90, 91},
                {116, 117, 118, 119},
                {124, 125, 126, 127},
                {128, 129, 130, 131},
                {120, 121, 122, 123},
                {100, 101, 102, 103},
                {108, 109, 110, 111},
                {112, 113, 114, 115},
                {104, 105, 106, 107},
                {132, 133, 134, 135},
                {140, 141, 142, 143},
                {144, 145, 146, 147},
                {136, 137, 138, 139},
                {148, 149, 150, 151},
                {156, 157, 158, 159},
                {152, 153, 154, 155},
                {160, 161, 162, 163},};
    }

    public void setupPoints() {
        faceVisible = null;
        edgeClipped = null;
        faceVisible = new boolean[40];
        edgeClipped = new boolean[40];
        for (int i = 0; i < billboardPoints.length; i++) {
            billboardPoints[i].set(modelCoords[i][0], modelCoords[i][1],
                    modelCoords[i][2]);
        }
        /* The remaining points go to modelPoints.
         */
        for (int i = billboardPoints.length, j = 0; i < modelCoords.length; i++, j++) {
            modelPoints[j].set(modelCoords[i][0], modelCoords[i][1],
                    modelCoords[i][2]);
        }
    }

    public void transformPoint(Sprite sprite) {
        // Each call rotates the point again with nothing undone, so a point must be transformed
        // once per reload.
        int nuPos[] = applyMatrix(sprite.pos, rotationMatrix);
        sprite.pos = null;
        sprite.pos = nuPos;
        nuPos =
                null;
    }

    public void projectPoint(Sprite sprite) {
        int x, y, z, screen_x = 0, screen_y = 0;
        x = sprite.pos[0];
        y = sprite.pos[1];
        z = sprite.pos[2];
        // This is a perspective divide around the screen centre. With distance 128, x = 64 at z =
        // 128 lands 64 * 128 / 256 = 32 pixels right of centre. Row 61 is the horizon, and y grows
        // upward.
        screen_x = screenWidth / 2 + (x * (distance) / (distance + z));
        screen_y = (61 - ((y * distance) / (distance + z)));
        sprite.screen[0] = screen_x;
        sprite.screen[1] = screen_y;
    }

    public Sprite subtract(Sprite lhs, Sprite rhs) {
        Sprite result = new Sprite();
        result.pos[0] = lhs.pos[0] - rhs.pos[0];
        result.pos[1] = lhs.pos[1] - rhs.pos[1];
        result.pos[2] = lhs.pos[2] - rhs.pos[2];
        return result;
    }

    public long dot(Sprite lhs, Sprite rhs) {
        return (long) lhs.pos[0] * rhs.pos[0] + (long) lhs.pos[1] * rhs.pos[1]
                + (long) lhs.pos[2] * rhs.pos[2];
    }

    public void clipAgainstPlanes(Sprite[] verts, int num_verts,
                                  Sprite[] face_normals) {
        Sprite in, v0_d;
        in = new Sprite(0, 0, 0);
        long v0_dist = 0L;
        int j = 0;
        // This is the position of the plane.
        Sprite pos = new Sprite(0, 0, 0);
        // Add all of the points to a Vector.
        for (int i = 0; i < num_verts; ++i) {
            // This appends to visiblePoints without clearing it, so the caller must empty it first,
            // as paintApproach does. On return visiblePoints holds only the points on or in front
            // of all three planes.
            visiblePoints.addElement(verts[i]);
        }
        do {
            pos.set(0, 0, -distance + (j == 0 ? +5 : 0));
            // Drop the points behind this plane.
            for (int i = visiblePoints.size() - 1; i >= 0; i--) {
                v0_d = (Sprite) visiblePoints.elementAt(i);
                in.set(v0_d.pos[0], v0_d.pos[1], v0_d.pos[2] - pos.pos[2]);
                v0_dist = dot(in, face_normals[j]);
                if (0 > v0_dist) {
                    visiblePoints.removeElement(v0_d);
                }
            }
            v0_d =
                    null;
        }
        while (++j < 3);
    }

    public void clipPolygon(Sprite[] points, int[] face_verts, int num_verts,
                            Sprite[] face_normals, int index) {
        Sprite in, v0_d, v1_d;
        Vector cross_section = new Vector();
        long v0_dist = 0;
        long v1_dist = 0;
        long intersect_dist = 0;
        int j = 0;
        /* This is the position of the plane.
         */ Sprite pos = new Sprite(0, 0, 0);
        for (int i = 0; i < num_verts; ++i) {
            // This appends to clipBuffer, so it must be empty on entry or leftover vertices join
            // this polygon. After the call it holds the clipped polygon, or nothing if the polygon
            // was clipped away.
            clipBuffer.addElement(points[face_verts[i]]);
        }
        do {
            // The shift applies to the whole sum, since + binds tighter than <<. With distance 128
            // the first plane sits at (-128 + 64) << 12 = -262144 in 4.12 units, and the other two
            // at -524288.
            pos.set(0, 0, -distance + (j == 0 ? +64 : 0) << 12);
            for (int i = 0; i < clipBuffer.size(); ++i) {
                v0_d = (Sprite) clipBuffer.elementAt(i);
                // The modulo closes the polygon: the last vertex pairs with the first.
                int nextIndex = (i + 1) % clipBuffer.size();
                v1_d = (Sprite) clipBuffer.elementAt(nextIndex);
                intersect_dist = dot(subtract(v1_d, v0_d),
                        face_normals[j]);
                v0_dist = dot(subtract(v0_d, pos), face_normals[j]);
                v1_dist = dot(subtract(v1_d, pos), face_normals[j]);
                v0_d = v1_d = null;
                if (0 <= v0_dist) {
                    /* v0 is in front of the plane, so it goes on
                     * the output list.
                     */
                    cross_section.addElement(
                            clipBuffer.elementAt(i));
                    // faceVisible and edgeClipped have 40 slots, but only faces below 20 are
                    // recorded here.
                    if (index < 20) {
                        faceVisible[index] = true;
                    }
                }
                /* If v0_dist is > 0 and v1_dist < 0, or if v0_dist < 0 and
                 * v1_dist is >= 0, the edge crosses the plane.
                 */
                if (((0 < v0_dist) && (0 > v1_dist)) ||
                        (0 <= v1_dist && 0 > v0_dist)) {
                    // get the fraction of the segment to compute clip point
                    long fraction = -((v0_dist << 12) /
                            intersect_dist);
                    // The fraction above is in 4.12, where 4096 is the whole edge. A v0 distance
                    // of 100 over an intersect_dist of -400 gives 1024, a quarter of the way to
                    // v1. intersect_dist equals v1_dist minus v0_dist, so it is not zero when the
                    // signs differ as tested above.
                    v0_d = (Sprite) clipBuffer.elementAt(i);
                    v1_d = (Sprite) clipBuffer.
                            elementAt((i + 1) % clipBuffer.size());
                    /* Put the intersection point between
                     * v0 and the plane
                     * on the output list.
                     */
                    in =
                            new Sprite(
                                    (int) (v0_d.pos[0] + ((fraction *
                                            (v1_d.pos[0] -
                                                    v0_d.pos[0])) >> 12)),
                                    (int) (v0_d.pos[1] + ((fraction *
                                            (v1_d.pos[1] -
                                                    v0_d.pos[1])) >> 12)),
                                    (int) (v0_d.pos[2] + ((fraction *
                                            (v1_d.pos[2] -
                                                    v0_d.pos[2])) >> 12)));
                    if (index < 20) {
                        edgeClipped[index] = true;
                    }
                    cross_section.addElement(in);
                }
            }
            v0_d = v1_d = null;
            in =
                    null;
            /* Replace the input polygon with the clipped one.
             */
            clipBuffer.removeAllElements();
            for (int i = 0; i < cross_section.size(); i++) {
                clipBuffer.addElement(cross_section.elementAt(i));
            }
            /* If the clipped polygon is empty, the face is not visible
             * and we bail from the function.
             */
            if ((cross_section.size() <= 0) && index < 20) {
                faceVisible[index] = false;
                return;
            }
            // Reset this list in case it's needed again
            cross_section.removeAllElements();
        }
        while (++j < 3);
        cross_section = null;
    }

    private void drawBackground(Graphics g) {
        int currentColor = g.getColor();
        g.setColor(1262099);
        g.fillRect(0, 53 + topFrameHeight + stripHeight,
                screenWidth, 75);
        if (panoramaImage != null) {
            // The second copy at scrollX - 132 fills the strip left of the first as the background
            // scrolls.
            g.drawImage(panoramaImage, scrollX, (topFrameHeight + stripHeight),
                    Graphics.TOP | Graphics.LEFT);
            g.drawImage(panoramaImage, -(132 - scrollX),
                    (topFrameHeight + stripHeight), Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(973567);
            g.fillRect(0, topFrameHeight, screenWidth, 54);
        }
        g.setColor(currentColor);
    }

    public void updateFaceDepths() {
        int avgX = 0;
        Sprite triangle[], plane;
        for (int i = 0, numFaces = 20; i < numFaces; i++) {
            triangle = new Sprite[3];
            for (int l = 0; l < triangle.length; l++) {
                triangle[l] = modelPoints[faces[i][l]];
            }
            /* Plane through the face's first three vertices.
             */
            plane = planeFromTriangle(triangle, distance);
            for (int l = 0; l < 4; l++) {
                // Columns 4 to 7 receive the plane. paintApproach reads column 6 as the facing test
                // and column 7 as the sort depth.
                faces[i][l + 4] =
                        plane.pos[l];
            }
            if (faces[i][6] >= 0) {
                // Shifting the sum of two 4.12 values by 13 gives their average in world units;
                // for example, 8192 + 16384 gives 3.
                avgX = (modelPoints[faces[i + 20][0]].pos[0] +
                        modelPoints[faces[i + 20][2]].pos[0]) >> 13;
                int avgZ = (modelPoints[faces[i + 20][0]].pos[2] +
                        modelPoints[faces[i + 20][2]].pos[2]) >> 13;
                // Rows 20 to 39 take their sort depth from the horizontal midpoint of vertices 0
                // and 2 of that row.
                faces[i + 20][7] =
                        distance2D((avgX),
                                (avgZ));
                // This keeps row i+20 at least 4 below row i, so paintApproach, which draws the
                // largest depth first, draws it after row i.
                if ((faces[i + 20][7] >= faces[i][7])) {
                    faces[i + 20][7] =
                            faces[i][7] - 4;
                }
            } else {
                // When a face's column 6 is negative, its partner row gets the sentinel, which
                // paintApproach never picks because it compares with > against that same value.
                faces[i + 20][7] = -268435455;
            }
            plane = null;
            triangle =
                    null;
        }
    }

    public boolean updateApproach() {
        int dx = 0, dz = 0, delta;
        boolean changed = false,
                ok = true;
        // strafeTap is a one-shot input cleared once used, while strafeDir stays as set. If either
        // is 1, it wins over -1.
        if (strafeDir != 1 && strafeTap !=
                1) {
            if (strafeDir == -1 || strafeTap ==
                    -1) {
                dz = -moveSpeed;
                strafeTap = 0;
            }
        } else {
            dz = moveSpeed;
            strafeTap = 0;
        }
        // The same rule applies sideways: walkTap is one-shot, and 1 wins over -1.
        if (walkDir != 1 && walkTap !=
                1) {
            if (walkDir == -1 || walkTap ==
                    -1) {
                dx = -moveSpeed;
                walkTap = 0;
            }
        } else {
            dx = moveSpeed;
            walkTap = 0;
        }
        // Turning only happens while slideOffset is 0, so the end sequence locks steering. Because
        // turnDir must be nonzero here, turnRate always equals turnDir.
        if (turnDir != 0 && turnTap != 0 && slideOffset == 0) {
            byte turnRate = (byte) (turnDir !=
                    0 ?
                    turnDir : turnTap);
            heading += (turnRate == 1 ? -turnSpeed : turnSpeed);
            /* Scroll the background along with turn.
             */
            scrollX += (turnRate == 1 ? -3 : 3);
            // This keeps scrollX in 0..131, the width of the background image.
            if (scrollX >= 132) {
                scrollX -= 132;
            } else {
                if (scrollX < 0) {
                    scrollX += 132;
                }
            }
            // A single subtraction or addition keeps heading in 0..359 only while one turn step,
            // turnSpeed, stays below 360.
            if (heading >= 360) {
                heading -= 360;
            } else {
                if (heading < 0) {
                    heading += 360;
                }
            }
        }
        // A turn alone, with turnDir nonzero, also rebuilds the rotation even when there is no
        // step.
        if (turnDir != 0 || dx != 0 || dz != 0) {
            Sprite sprite = new Sprite(dx, 0, dz);
            int angle = heading;
            if (angle >= 360) {
                angle -= 360;
            } else {
                if (angle < 0) {
                    angle += 360;
                }
            }
            setIdentity(rotationMatrix);
            setRotation(angle);
            transformPoint(sprite);
            // The rotated step is in 4.12 fixed point; >> 12 brings it back to world units.
            int x = (posX + (sprite.pos[0] >> 12)),
                    z = (posY + (sprite.pos[2] >> 12));
            int collX = x + 1920,
                    collZ = 1280 - z;
            // The map is 60 cells wide with 64-unit cells; x is shifted by 1920 and z is flipped
            // about 1280. For x = 0 and z = 0 the column is 1920 >> 6 = 30 and the row is 1280 >>
            // 6 = 20, giving cell 20 * 60 + 30 = 1230.
            int cell = ((collZ >> 6) * 60) + (collX >>
                    6);
            // Negative cells -27, -26 and -20 are mapped to their positive twins. Every other
            // negative cell, and cells 27, 26 and 20 themselves, skip the terrain check. ok gates
            // only that check; the range tests below can still move the player.
            if (cell < 0) {
                if (cell == -27 || cell == -26 ||
                        cell == -20) {
                    cell = -cell;
                } else {
                    ok = false;
                }
            } else {
                if (cell == 27 || cell == 26 || cell == 20) {
                    ok = false;
                }
            }
            if (ok) {
                if (cell < 2413) {
                    // Check for prohibited terrain.
                    if (blockedCells[cell]) {
                        if ((((collZ >> 6) * 60) + ((posX +
                                1920) >> 6)) < 2413) {
                            if (blockedCells[((collZ >> 6) *
                                    60) + ((posX +
                                    1920) >> 6)]) {
                                z = posY;
                            }
                        }
                        if (((1280 -
                                posY) >> 6) * 60 +
                                (collX >> 6) < 2413) {
                            if (blockedCells[(((1280 -
                                    posY) >> 6) * 60) + (collX >> 6)]) {
                                x = posX;
                            }
                        }
                    }
                }
            }
            // Each axis is range-checked separately, so an out-of-range move on one axis still
            // applies on the other.
            if ((x <= 1750 &&
                    x >= -1920)) {
                posX = x;
            }
            if ((z <= 1280 &&
                    z >= -1280)) {
                posY = z;
            }
            changed = true;
        }
        // Near the end point.
        if (Math.abs(posY) <= 80 &&
                posX >= 1650 &&
                currentRound < 12) {
            playerSteers = false;
            if (heading > 5 &&
                    heading < 355) {
                posX = 1740;
                /* Turn back toward heading 0 the short way.
                 */
                delta = heading - 180 == 0 ? 1 : heading - 180;
                heading += 4 * delta / Math.abs(delta);
                if (heading >= 360) {
                    heading -= 360;
                } else {
                    if (heading < 0) {
                        heading += 360;
                    }
                }
                changed = true;
            } else {
                if (Math.abs(posY) > 25) {
                    // Move z toward 0.
                    delta = -posY;
                    posY += 20 * delta / Math.abs(delta);
                    if (heading >= 360) {
                        heading -=
                                360;
                    } else {
                        if (heading < 0) {
                            heading +=
                                    360;
                        }
                    }
                    changed = true;
                } else {
                    // Home position.
                    posX = 1740;
                    heading = 0;
                    posY = 0;
                    gateOpening = true;
                    if (slideOffset < 16) {
                        slideOffset += 2;
                    } else {
                        // This runs once: actionCode leaves -1, and slideOffset jumps to 66, which
                        // keeps turning disabled.
                        if (actionCode == -1) {
                            actionCode = -15;
                            menuSlide = 7;
                            gateOpening = false;
                            slideOffset = 66;
                        }
                    }
                    changed = true;
                }
            }
        }
        // The camera angle is 90 - heading, normalised into 0..359.
        int angle = 90 - heading;
        if (angle >= 360) {
            angle -= 360;
        } else {
            if (angle < 0) {
                angle += 360;
            }
        }
        // transformPoint overwrites pos in place, so the model points are reloaded from modelCoords
        // every frame. Without this, each frame's offset and rotation would stack on the last. It
        // also replaces faceVisible and edgeClipped, so both start all false each frame.
        setupPoints();
        setIdentity(rotationMatrix);
        setRotation(angle);
        for (int i = 0; i < billboardPoints.length; i++) {
            billboardPoints[i].pos[0] -= posX;
            billboardPoints[i].pos[2] -= posY;
            transformPoint(billboardPoints[i]);
        }
        // Only modelPoints 0 to 83 are moved here. Points 84 to 163 belong to faces 61 to 80 and
        // are moved in paintApproach just before those faces are drawn. paintApproach must
        // therefore run once per updateApproach, or those points get transformed twice.
        for (int i = 0; i < 84; i++) {
            modelPoints[i].pos[0] -= posX;
            modelPoints[i].pos[2] -= posY;
            transformPoint(modelPoints[i]);
        }
        updateFaceDepths();
        return changed;
    }

    public void paintApproach(Graphics g) {
        drawBackground(g);
        visiblePoints.removeAllElements();
        clipAgainstPlanes(billboardPoints, billboardPoints.length, clipPlanes);
        Sprite points[] = new Sprite[visiblePoints.size()];
        visiblePoints.copyInto(points);
        int dist[] =
                new int[points.length];
        for (int i = 0; i < points.length; i++) {
            // This is the horizontal distance of each surviving point in world units.
            dist[i] = isqrt(((((points[i].pos[0] >> 12)) *
                    ((points[i].pos[0] >> 12)) +
                    ((points[i].pos[2] >> 12)) *
                            ((points[i].pos[2] >> 12))
            )));
        }
        do {
            // Pick the farthest remaining point or face.
            int dd, best = -268435455, face = -1;
            for (int i = 0; i < dist.length; i++) {
                if (dist[i] > best) {
                    best = dist[i];
                    face = -(i + 2);
                }
            }
            for (int i = 0; i < 40; i++) {
                if (faces[i][6] >= 0 &&
                        faces[i][7] > best) {
                    dd =
                            faces[i][7];
                    face = i;
                    best = dd;
                }
            }
            if (face == -1) {
                break;
            } else {
                if (face < -1) {
                    dist[-face - 2] =
                            -268435455;
                    drawBillboard(g, -face - 2, points[-face - 2]);
                } else {
                    if (face > -1) {
                        // Faces 16 to 19 are drawn whatever their clip result. Rows 20 to 39 are
                        // drawn only when the paired face survived clipping.
                        if ((face >> 2) == 4) {
                            drawFace(g, face, -6904155, true);
                        } else {
                            if (face >= 20) {
                                if (faceVisible[face - 20]) {
                                    drawFace(g, face, -8355712, true);
                                }
                            } else {
                                drawFace(g, face, -6724045, true);
                            }
                        }
                        if (face < 20) {
                            if (faceVisible[face]) {
                                drawFace(g, face + 40, -8355712, edgeClipped[face]);
                            }
                        }
                        // Row 60 is drawn only together with face 16.
                        if (faceVisible[face] && face == 16) {
                            drawFace(g, 60, -8289396, edgeClipped[face]);
                        }
                        if (faceVisible[face] && face < 16) {
                            for (int j = 0; j < 4; j++) {
                                modelPoints[faces[face + 61][j]].pos[0] -= posX;
                                modelPoints[faces[face + 61][j]].pos[2] -= posY;
                                transformPoint(modelPoints[
                                        faces[face + 61][j]]);
                            }
                            drawFace(g, face + 61, -3342337, edgeClipped[face]);
                            // Once per group of four faces, rows 77 to 80 add one extra quad for
                            // that group.
                            if ((face & 0x03) == 0) {
                                for (int j = 0; j < 4; j++) {
                                    modelPoints[faces[(face >> 2) + 77][j]].pos[0] -= posX;
                                    modelPoints[faces[(face >> 2) + 77][j]].pos[2] -= posY;
                                    transformPoint(modelPoints[
                                            faces[(face >> 2) + 77][j]]);
                                }
                                drawFace(g, (face >> 2) + 77, -10599932, edgeClipped[face]);
                            }
                        }
                    }
                    // This marks the row as drawn; updateFaceDepths refills column 7 on the next
                    // updateApproach.
                    faces[face][7] = -268435455;
                }
            }
        }
        while (true);
        // Restores a 132 by 176 clip after drawing.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void drawFace(Graphics g, int face, int color, boolean clip) {
        // The shared clip buffer is emptied so points from the previous face don't carry over.
        clipBuffer.removeAllElements();
        if(!clip) { for(int i = 0; i < 4; i++) { clipBuffer.addElement(modelPoints[faces[face][i]]); } }
        else clipPolygon(modelPoints, faces[face], 4, clipPlanes, face);
        // The point count comes from clipBuffer, so it can differ from 4 when clipPolygon builds
        // the face.
        Sprite[] poly = new Sprite[clipBuffer.size()];
        clipBuffer.copyInto(poly);
        // Holds x values in the first half and y values in the second half.
        int[] screenXY = new int[poly.length * 2];
        if(face != 60) {
            for(int i = 0; i < poly.length; i++) { projectPoint(poly[i]); screenXY[i] = poly[i].screen[0]; screenXY[i + poly.length] = poly[i].screen[1] + topFrameHeight; }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(color);
            // Fan fill from vertex 0. With fewer than 3 points nothing is filled.
            for(int i = 1; i < poly.length - 1; i++) { g.fillTriangle(screenXY[0], screenXY[0 + poly.length], screenXY[i], screenXY[i + poly.length], screenXY[i + 1], screenXY[i + 1 + poly.length]); }
            g.setColor(0);
            // The modulo closes the outline back to vertex 0.
            for(int i = 0; i < poly.length; i++) { g.drawLine(screenXY[i], screenXY[i + poly.length], screenXY[(i + 1) % poly.length], screenXY[(i + 1) % poly.length + poly.length]); }
            poly = null;
        } else {
            Sprite pt = new Sprite(0, 0, -5);
            transformPoint(pt);
            // The transformed x and z of (0,0,-5) serve as the per-column step in world space.
            int stepX = pt.pos[0], stepZ = pt.pos[2];
            for(int i = 0; i < poly.length; i++) { projectPoint(poly[i]); screenXY[i] = poly[i].screen[0]; screenXY[i + poly.length] = poly[i].screen[1] + topFrameHeight; }
            // The backdrop is clipped to a 109x111 window at the third point, then the full clip
            // is restored.
            if(slideOffset != 0 && gateOpening) { g.setClip(poly[2].screen[0], poly[2].screen[1] + topFrameHeight, 109, 111); g.drawImage(backdropImage, 0, topFrameHeight + stripHeight, Graphics.TOP | Graphics.LEFT); g.setClip(0, 0, screenWidth, screenHeight);}
            // faces[16][7] picks the detail level: above 1500 the face is one flat fill,
            // otherwise texels are splatted as blocks that grow as it falls (above 700 1x1, then
            // 2x2, below 350 3x3, below 226 4x4, below 190 5 wide by 6 rows).
            if(faces[16][7] > 1500) {
                g.setColor(color);
                for(int i = 1; i < poly.length - 1; i++) { g.fillTriangle(screenXY[0], screenXY[0 + poly.length], screenXY[i], screenXY[i + poly.length], screenXY[i + 1], screenXY[i + 1 + poly.length]); }
            } else {
                int sx = 0, sy = 0, rowY = 0;
                for(int i = 0; i < 32; i++) {
                    // Each texture row moves 20784 along transformed y from modelPoints[82].
                    rowY = modelPoints[82].pos[1] - i * 20784;
                    for(int j = 0; j < 32; j++) {
                        // Columns within slideOffset of column 15 are skipped. With slideOffset 0
                        // every column is drawn.
                        if(Math.abs(j - 15) >= slideOffset) {
                            int bx = (gateOpening ? slideOffset : 0);
                            // Texel index in a 32x32 texture, row i*32. With gateOpening, columns
                            // left of 17 read slideOffset texels further right and the rest read
                            // that far left. Example: slideOffset 3 maps j=2 to texel 5 and j=20
                            // to texel 17.
                            int newIndex = (j <= 16 ? bx + j : j - bx) + (i << 5); // precomute shift
                            int col = gateTexture[0][newIndex];
                            pt.set(modelPoints[82].pos[0] + stepX * j, rowY, modelPoints[82].pos[2] + stepZ * j);
                            projectPoint(pt);
                            sx = pt.screen[0];
                            // Row start in the 132-wide frame buffer: y*128 + y*4 = y*132, so y=3
                            // gives 396.
                            sy = (pt.screen[1] << 7) + ((pt.screen[1] << 2)); // Multiply by 132
                            // Start offsets of the six consecutive buffer rows a block may cover.
                            int a0 = sx + sy, a1 = a0 + 132, a2 = a1 + 132, a3 = a2 + 132, a4 = a3 + 132, a5 = a4 + 132;
                            // Ends the row once a sample falls past x=130.
                            if(sx > 130) { break; }
                            if(sy >= 0) {
                                if(sx >= 0) {
                                    if(a0 < frameBuffer.length) frameBuffer[a0] = col;
                                    if(faces[16][7] <= 700) {
                                        a0++;
                                        if(a0 < frameBuffer.length) frameBuffer[a0] = col;
                                        if(a1 + 1 < frameBuffer.length) { frameBuffer[a1++] = col; frameBuffer[a1] = col; }
                                        if(faces[16][7] < 350) {
                                            // Keeps blocks 3 or more pixels wide inside the
                                            // 132-pixel row so they don't wrap onto the next row.
                                            if(sx > 126) { break; }
                                            a0++;
                                            if(a0 < frameBuffer.length) frameBuffer[a0] = col;
                                            a1++;
                                            if(a1 < frameBuffer.length) frameBuffer[a1] = col;
                                            if(a2 + 2 < frameBuffer.length) { frameBuffer[a2++] = col; frameBuffer[a2++] = col; frameBuffer[a2] = col; }
                                            if(faces[16][7] < 226) {
                                                a0++;
                                                if(a0 < frameBuffer.length) frameBuffer[a0] = col;
                                                a1++;
                                                if(a1 < frameBuffer.length) frameBuffer[a1] = col;
                                                a2++;
                                                if(a2 < frameBuffer.length) frameBuffer[a2] = col;
                                                if(a3 + 3 < frameBuffer.length) { frameBuffer[a3++] = col; frameBuffer[a3++] = col; frameBuffer[a3++] = col; frameBuffer[a3] = col; }
                                                if(faces[16][7] < 190) {
                                                    a0++;
                                                    if(a0 < frameBuffer.length) frameBuffer[a0] = col;
                                                    a1++;
                                                    if(a1 < frameBuffer.length) frameBuffer[a1] = col;
                                                    a2++;
                                                    if(a2 < frameBuffer.length) frameBuffer[a2] = col;
                                                    a3++;
                                                    if(a3 < frameBuffer.length) frameBuffer[a3] = col;
                                                    if(a4 + 4 < frameBuffer.length) { frameBuffer[a4++] = col; frameBuffer[a4++] = col; frameBuffer[a4++] = col; frameBuffer[a4++] = col; frameBuffer[a4] = col; }
                                                    if(a5 + 5 < frameBuffer.length) { frameBuffer[a5++] = col; frameBuffer[a5++] = col; frameBuffer[a5++] = col; frameBuffer[a5++] = col; frameBuffer[a5] = col; }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Above 1200 every other column and row is skipped, halving the
                                // samples each way.
                                if(faces[16][7] > 1200) j++;
                            }
                        }
                    }
                    if(faces[16][7] > 1200) i++;
                }
                // The frame buffer is not cleared in this method, so pixels not written keep their
                // earlier values.
                g.drawRGB(frameBuffer, 0, 132, 0, topFrameHeight, 132, 108, true);
            }
        }
    }

    public void drawBillboard(Graphics g, int index, Sprite v0) {
        int outHeight = 0, outWidth = 0, scaleStep = 0,
            rowStart = 0, rowOffset = 0, pixelIndex = 0, sourceRow = 0, sourceRowStart = 0;
        int[] pixelBuffer;
        projectPoint(v0);
        int top = v0.screen[1], left = v0.screen[0];
        // Span height is twice the distance of the projected point above row 64. Example: top=40
        // gives 48.
        outHeight = ((64 - top)) << 1;
        if(outHeight <= 0) return;
        // 8.8 fixed-point source step per output row: billboardHeight*256/outHeight. Example:
        // billboardHeight 32 and outHeight 64 give 128, half a texel per pixel.
        scaleStep = (billboardHeight << 8) / outHeight;
        // Output width is billboardWidth scaled by the same ratio. Example: billboardWidth 32 with
        // step 128 gives 64 pixels.
        outWidth = (billboardWidth << 8) / scaleStep;
        if(outHeight > 128) {
            // Spans taller than 128 rows are capped at 128 rows, 76 pixels wide, starting at row
            // 0.
            top = 0; outHeight = 128; outWidth = 76; scaleStep = (billboardHeight << 8) / outHeight;
        }
        // Clips at row 14 and advances the source by the skipped rows.
        if(top < 14) { rowStart = (14 - top) * scaleStep; outHeight -= 14 - top; top = 14; }
        // Clips at x=0, advancing the source column and narrowing the width.
        if(left < 0) { rowOffset = (0 - left) * scaleStep; outWidth += (left); left = 0; }
        if(left + outWidth > screenWidth) { outWidth = screenWidth - left; }
        // Bottom limit is row 0x72 (114).
        if(top + outHeight > 0x72) { outHeight -= (top + outHeight) - 0x72; }
        if(outWidth <= 0 || outHeight <= 0) return;
        // One spare row beyond outHeight.
        pixelBuffer = new int[outWidth * (outHeight + 1)];
        for(int y = 0; y < outHeight; y++) {
            int c = rowOffset;
            sourceRow =  rowStart >> 8;
            // Source row offset in a 32-wide texture.
            sourceRowStart = sourceRow << 5;
            for(int x = 0; x < outWidth; x++) {
                int pixelColor = billboardTexture[0][sourceRowStart + (c >> 8)];
                // Texels whose red high nibble is 0xf are left as 0, which drawRGB with alpha
                // treats as fully transparent.
                if (((pixelColor >> 16) & 240) != 240) { if (pixelIndex + x < pixelBuffer.length) { pixelBuffer[pixelIndex + x] = pixelColor; } }
                c += scaleStep;
            }
            rowStart += scaleStep;
            pixelIndex += outWidth;
        }
        g.drawRGB(pixelBuffer, 0, outWidth, left, top + 21, outWidth, outHeight, true);
    }
    
    private void initTitleLabels() { titleLabels = new String[4]; titleLabels[0] = "EXAMPLE GAMES STUDIO"; titleLabels[1] = "3D Specnaz"; titleLabels[2] = "START"; titleLabels[3] = "EXIT"; }

    private void clearTitleLabels() { titleLabels = null; }

    private void loadSpriteSheet(String fileName, int dataStart, int imageStart, int[][] targetArray, int targetIndex, int blockCount, int blockWidth, int firstBlock, boolean allocate, boolean cutBlocks) {
        int w;
        DataInputStream in = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(fileName));
            int len = in.readUnsignedByte();
            short[] palette = new short[len];
            for(int i = 0; i < len; i++) { palette[i] = in.readShort(); }
            // Skips imageStart-dataStart bytes past the palette to reach the wanted image. Equal
            // positions read the image right after the palette.
            in.skipBytes(imageStart - dataStart);
            short sheetWidth = in.readShort(), sheetHeight = in.readShort();
            // A blockWidth of -1 means the whole image width.
            w = blockWidth == -1 ? sheetWidth : blockWidth;
            int pixelsPerBlock = w * sheetHeight;
            if(allocate) for(int i = 0; i < blockCount; i++) { targetArray[targetIndex + i] = new int[w * sheetHeight]; }
            if(cutBlocks) {
                int[] colours = new int[sheetWidth * sheetHeight];
                // Masking with 0xff keeps palette indices 128 to 255 from turning negative.
                for(int i = 0; i < colours.length; i++) { byte data = in.readByte(); colours[i] = palette[data & 0xff]; }
                palette = null;
                for(int i = 0; i < blockCount; i++) {
                    // Block i is the w-wide column strip starting at column (firstBlock+i)*w.
                    // Example: w=32 and firstBlock=3 start at column 96.
                    int shift = (firstBlock + i) * w;
                    for(int j = 0; j < pixelsPerBlock; j++) { 
                        int x = j % w;
                        // Rows step by the full sheet width, not by the block width.
                        int useY = j / w * sheetWidth;
                        int index = colours[shift + x + useY];
                        // Expands a 4-bit-per-channel palette entry to 8 bits per channel by
                        // shifting each nibble up; the alpha nibble also gets 0xf below it.
                        // Example: 0xF80F gives 0xFF8000F0.
                        targetArray[targetIndex + i][j] = (((index >> 12) & 0xf) << 4 | 0xf) << 24 | (((index >> 8) & 0xf) << 4) << 16 | (((index >> 4) & 0xf) << 4) << 8 | ((index & 0xf) << 4);
                    }
                }
                colours = null;
            } else {
                for(int i = 0; i < (sheetWidth * sheetHeight); i++) {  byte data = in.readByte(); short index = palette[data & 0xff];
                    targetArray[targetIndex][i] = (((index >> 12) & 0xf) << 4 | 0xf) << 24 | (((index >> 8) & 0xf) << 4) << 16 | (((index >> 4) & 0xf) << 4) << 8 | ((index & 0xf) << 4);
                }
            }
            in.close(); in = null; palette = null;
        } catch(Exception e) { try { in.close(); } catch(Exception e2) { } }
    }
    
    private void initTextData() { 
        cursorOffsets = new byte[] { 0, -3, 0, -5, 12, 34, 56, 78, 100, 122 }; continueGlyphs = new byte[4][]; continueGlyphs[0] = new byte[] { 8, 3, 15, 0, 47, 13, 9, 13, 12, 22, 5, 12, 0 }; continueGlyphs[1] = new byte[] { 13, 16, 17, 0, 10, 13, 16, 25, 47, 14, 13, 14, 26, 17, 13, 9, 33, 47, 47 }; continueGlyphs[2] = new byte[] { 12, 0, 22, 0, 17, 25, 47, 7, 0, 12, 13, 2, 13 }; continueGlyphs[3] = new byte[] { 2, 5, 15, 12, 18, 17, 25, 16, 30, 47, 2, 47, 11, 5, 12, 29 };
        slideOffset = 0;
    }

    private void releaseTextData() { cursorOffsets = null; menuLabels = null; textCodes = null; continueGlyphs = null; }

    public void initSwayTables() { 
        labelCodes = new byte[5][]; labelCodes[0] = new byte[] { 14, 8, 16, 17, 13, 10, 5, 17, 47, 44, 11, 11 }; labelCodes[1] = new byte[] { 0, 2, 17, 13, 11, 0, 17, 47, 11, 14, 38, 43 }; labelCodes[2] = new byte[] { 14, 18, 10, 5, 11, 5, 17, 47, 11, 3, 38, 39 }; labelCodes[3] = new byte[] { -1, -1, -1 }; labelCodes[4] = new byte[] { 0x23, 0x23, 0x21, 0x23, 0x23 }; 
        swayOffsetX = new short[] { -2, -2, -1, -1, 0, 1, 1, 2, 2, 2, 1, 1, 0, -1, -1, -2 }; bobOffsetY = new short[] { 0, 0, 1, 2, 3, 3, 4, 4, 5, 4, 4, 3, 3, 2, 1, 0 };
    }

    public void releaseSwayTables() { labelCodes = null; swayOffsetX = null; bobOffsetY = null; }
    public void buildSprites() {
        // Slots 0 to 15 are filled by id from textureIds, and slots 16 to 20 below.
        wallTextures = new int[21][];
        for(int i = 0; i < textureIds.length; i++) {
            wallTextures[textureIds[i]] = new int[32 << 5];
            if(textureIds[i] < 8) {
                // Ids below 8 share images two per sheet: id>>1 picks IMAGE_DATA_OFFSETS[14..17]
                // and id%2 picks the 32-wide block. Example: id 5 reads IMAGE_DATA_OFFSETS[16],
                // block 1 (columns 32 to 63).
                loadSpriteSheet("/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[14 + (textureIds[i] >> 1)], wallTextures, textureIds[i], 1, 32, textureIds[i] % 2, false, true);
            } else if(textureIds[i] < 10) {
                int[][] imageData = new int[1][32 << 5];
                if(textureIds[i] == 8) {
                    loadSpriteSheet("/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[18], imageData, 0, 1, 32, 1, false, true);
                    // Reads the slot of baseTexture8, which is null unless that id appeared
                    // earlier in textureIds, so the order of textureIds matters. The same holds
                    // for baseTexture9 below and for baseTexture10 and baseTexture11 in the next
                    // branch.
                    applyAlphaMask(wallTextures[baseTexture8], imageData[0], wallTextures[8]);
                } else {
                    loadSpriteSheet("/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[18], imageData, 0, 1, 32, 0, false, true);
                    applyAlphaMask(wallTextures[baseTexture9], imageData[0], wallTextures[9]);
                }
                imageData = null;
            } else if(textureIds[i] < 16) {
                int[][] imageData = new int[1][32 << 5];
                int imageIndex = 0;
                byte base = 0;
                switch(textureIds[i]) {
                    case 10:
                        // The image blocks used are 0, 1, 5, 2, 3 and 4 for ids 10 to 15.
                        imageIndex = 0;
                        base = baseTexture10;
                        break;
                    case 11:
                        imageIndex = 1;
                        base = baseTexture11;
                        break;
                    case 12:
                        imageIndex = 5;
                        base = baseTexture11;
                        break;
                    case 13:
                        imageIndex = 2;
                        base = baseTexture10;
                        break;
                    case 14:
                        imageIndex = 3;
                        base = baseTexture10;
                        break;
                    case 15:
                        imageIndex = 4;
                        base = baseTexture10;
                        break;
                }
                loadSpriteSheet("/f.s", 115, 115, imageData, 0, 1, 32, imageIndex, false, true);
                applyAlphaMask(wallTextures[base], imageData[0], wallTextures[textureIds[i]]);
                imageData = null;
            }
        }
        for(int i = 0; i < 5; i++) { wallTextures[16 + i] = new int[32 << 5]; }
        loadSpriteSheet("/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[18], wallTextures, 16, 1, 32, 3, false, true);
        // blockCount 2 fills slots 17 and 18 from blocks 5 and 6.
        loadSpriteSheet("/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[18], wallTextures, 17, 2, 32, 5, false, true);
        loadSpriteSheet("/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[18], wallTextures, 19, 1, 32, 2, false, true);
        loadSpriteSheet("/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[18], wallTextures, 20, 1, 32, 4, false, true);
        itemSizes = new byte[7][]; itemSizes[0] = new byte[] { 13, 16 }; itemSizes[1] = new byte[] { 15, 20 }; itemSizes[2] = new byte[] { 14, 14 }; itemSizes[3] = new byte[] { 21, 22 }; itemSizes[4] = new byte[] { 45, 22 }; itemSizes[5] = new byte[] { 108, 22 }; itemSizes[6] = new byte[] { 16, 14 };
        itemPixels = new int[7][];
        for(int i = 0; i < itemPixels.length; i++) { itemPixels[i] = new int[itemSizes[i][0] * itemSizes[i][1]]; }
        int[][] imageData = new int[1][];
        loadSpriteSheet("/h.s", 67, 67, imageData, 0, 1, -1, 0, true, false);
        // The sheet width is pixel count divided by 20 (itemSizes[1][1]), which holds only while
        // this image is exactly 20 rows tall. The same holds for 22 rows at the second sheet.
        int actualWidth = imageData[0].length / itemSizes[1][1];
        copyRegion(imageData[0], itemPixels[0], 16, 13, actualWidth);
        copyRegion(imageData[0], itemPixels[1], 43, 15, actualWidth);
        copyRegion(imageData[0], itemPixels[2], 29, 14, actualWidth);
        copyRegion(imageData[0], itemPixels[6], 0, 16, actualWidth);
        imageData = null;
        imageData = new int[1][];
        loadSpriteSheet("/i.s", IMAGE_DATA_OFFSETS[0], IMAGE_DATA_OFFSETS[19], imageData, 0, 1, -1, 0, true, false);
        actualWidth = imageData[0].length / itemSizes[3][1];
        copyRegion(imageData[0], itemPixels[3], 153, 21, actualWidth);
        copyRegion(imageData[0], itemPixels[4], 108, 45, actualWidth);
        copyRegion(imageData[0], itemPixels[5], 0, 108, actualWidth);
        imageData = null; buildActorFrames(); heights = new short[66]; columnOffsets = new short[65][65 << 1]; buildSpanTable(12, 140, 32);
        // Corners of the play area from row 21 to screenHeight-9, clockwise from top-left. 12936
        // is 132*98.
        columnDepths = new short[66]; textureOffsets = new short[66]; columnTextures = new byte[66]; cornerPoints = new int[2][4]; cornerPoints[0][0] = 0; cornerPoints[1][0] = 21; cornerPoints[0][1] = screenWidth; cornerPoints[1][1] = 21; cornerPoints[0][2] = screenWidth; cornerPoints[1][2] = screenHeight - 9; cornerPoints[0][3] = 0; cornerPoints[1][3] = screenHeight - 9; initSwayTables(); buildTrigTables(); frameBuffer = new int[12936];
    }
    
    private void buildActorFrames() {
        this.actorSizes = new byte[3][];
        this.actorSizes[0] = new byte[] { 27, 51 };
        this.actorSizes[1] = new byte[] { 33, 35 };
        this.actorSizes[2] = new byte[] { 47, 14 };
        byte[][] cellSizes = new byte[15][];
        cellSizes[0] = new byte[] { 16, 8 };
        cellSizes[1] = new byte[] { 27, 51 };
        cellSizes[2] = new byte[] { 27, 51 };
        cellSizes[3] = new byte[] { 27, 51 };
        cellSizes[4] = new byte[] { 27, 20 };
        cellSizes[5] = new byte[] { 27, 20 };
        cellSizes[6] = new byte[] { 27, 20 };
        cellSizes[7] = new byte[] { 27, 20 };
        cellSizes[8] = new byte[] { 27, 21 };
        cellSizes[9] = new byte[] { 27, 21 };
        cellSizes[10] = new byte[] { 27, 21 };
        cellSizes[11] = new byte[] { 27, 21 };
        cellSizes[12] = new byte[] { 33, 35 };
        cellSizes[13] = new byte[] { 47, 14 };
        cellSizes[14] = new byte[] { 16, 8 };
        int cells = 15;
        // Slots 15 to 18 exist only with hasThirdSet. Slots 1 to 3 and 14 stay null without
        // hasSecondSet.
        if(hasThirdSet) { cells += 4; }
        this.actorFrames = new int[cells][];
        this.actorFrames[0] = new int[16 << 3];
        for(int i = 4; i < 14; i++) { this.actorFrames[i] = new int[cellSizes[i][0] * cellSizes[i][1]]; }
        if(hasSecondSet) {
            this.actorFrames[14] = new int[16 << 3];
            // 1377 = 27*51.
            this.actorFrames[1] = new int[1377];
            this.actorFrames[2] = new int[1377];
            this.actorFrames[3] = new int[1377];
        }
        if(hasThirdSet) {
            this.actorFrames[15] = new int[16 << 3];
            this.actorFrames[16] = new int[1377];
            this.actorFrames[17] = new int[1377];
            this.actorFrames[18] = new int[1377];
        }
        int[][] temp = new int[1][];
        loadSpriteSheet("/e.s", 37, 37, temp, 0, 1, -1, 0, true, false);
        // Source offsets are row*303 + column. Example: w*31+60 is row 31, column 60.
        int w = 303;
        copyRegion(temp[0], this.actorFrames[0], w * 37, 16, w);
        copyRegion(temp[0], this.actorFrames[4], w * 31 + 60, 27, w);
        copyRegion(temp[0], this.actorFrames[5], w * 31 + 87, 27, w);
        copyRegion(temp[0], this.actorFrames[6], w * 31 + 114, 27, w);
        copyRegion(temp[0], this.actorFrames[7], w * 31 + 141, 27, w);
        copyRegion(temp[0], this.actorFrames[8], w * 6 + 60, 27, w);
        copyRegion(temp[0], this.actorFrames[9], w * 6 + 87, 27, w);
        copyRegion(temp[0], this.actorFrames[10], w * 6 + 114, 27, w);
        copyRegion(temp[0], this.actorFrames[11], w * 6 + 141, 27, w);
        copyRegion(temp[0], this.actorFrames[12], 0, 33, w);
        copyRegion(temp[0], this.actorFrames[13], w * 37 + 172, 47, w);
        if(hasSecondSet) {
            copyRegion(temp[0], this.actorFrames[14], w * 19 + 43, 16, w);
            copyRegion(temp[0], this.actorFrames[1], 33, 27, w);
            copyRegion(temp[0], this.actorFrames[2], 168, 27, w);
            copyRegion(temp[0], this.actorFrames[3], 195, 27, w);
        }
        if(hasThirdSet) {
            copyRegion(temp[0], this.actorFrames[15], (w * 19 + 43) + 188, 16, w);
            copyRegion(temp[0], this.actorFrames[16], 222, 27, w);
            copyRegion(temp[0], this.actorFrames[17], 249, 27, w);
            copyRegion(temp[0], this.actorFrames[18], 276, 27, w);
            if(hasBoss) {
                int col = 0, row = 0;
                int[][] temp2 = new int[3][];
                temp2[0] = new int[60];
                temp2[1] = new int[55]; 
                temp2[2] = new int[50]; 
                copyRegion(temp[0], temp2[0], w * 33 + 259, 12, w);
                copyRegion(temp[0], temp2[1], w * 39 + 259, 11, w);
                copyRegion(temp[0], temp2[2], w * 45 + 259, 10, w);
                // Pastes a 12x5, an 11x5 and a 10x5 patch into 27-wide frames at columns 7, 11 and
                // 12. Example: i1=13 lands at 7+1+27 = 35.
                for(int i1 = 0; i1 < temp2[0].length; i1++) { col = i1 % 12; row = i1 / 12 * 27; this.actorFrames[16][7 + col + (row)] = temp2[0][i1]; }
                for(int i1 = 0; i1 < temp2[1].length; i1++) { col = i1 % 11; row = i1 / 11 * 27; this.actorFrames[17][11 + col + (row)] = temp2[1][i1]; }
                for(int i1 = 0; i1 < temp2[2].length; i1++) { col = i1 % 10; row = i1 / 10 * 27; this.actorFrames[18][12 + col + (row)] = temp2[2][i1]; }
            }
        }
        temp = null; cellSizes = null; temp = null;
        this.flashX = 11; this.flashY = 19; this.legRows = 20; this.legRowsAlt = 21;
        this.deathAnim = -1;
    }

	private static final byte MODE_NULL = -1;
	public static final int DT_DOOR = -15;
	private static final int DT_ACTOR = -20;
	private static final int DT_ITEM = -3;
	private static final int DT_WALL = -2;


	public void releaseLevelData() {
		frameBuffer = null;
		wallTextures = null;
		itemPixels = null;
		itemSizes = null;
		actorFrames = null;
		actorSizes = null;
		heights = null;
		columnOffsets = null;
		columnDepths = null;
		textureOffsets = null;
		columnTextures = null;
		cornerPoints = null;
		releaseSwayTables();
		releaseTrigTables();
	}

	private void resetTables() {
		entityCount = 0;
		actorCount = 0;
		baseTexture9 = 0;
		baseTexture8 = 0;
		cellIndex = null;
		cellData = null;
		doorTimers = null;
		doorInsets = null;
		doorStates = null;
		doorTextures = null;
		itemSizes = null;
		entityKind = null;
		entityTile = null;
		visibleEntities = null;
		entityPos = null;
		spriteBox = null;
		actorState = null;
		actorSlot = null;
		attackTimes = null;
		actorMode = null;
		diagonals = null;
		textureIds = null;
		depths = null;
		spriteHeights = null;
	}

	public void resetState() {
		posX = 0;
		posY = 0;
		turnDir = 0;
		walkDir = 0;
		strafeDir = 0;
		fireDelay = 0;
		playerTile = 0;
		heading = 0;
		swayIndex = 0;
		elapsed = 0;
		hitFlash = 0;
		canContinue = false;
		fade = 0;
		kills = 0;
		pickups = 0;
		roundScore = 0;
		levelStartTime = System.currentTimeMillis();
		weaponOffsetY = 8;
		secondWeaponOffsetY = 8;
	}

	private void initResultText() {
		cornerPoints[0][0] = 0;
		cornerPoints[1][0] = 0;

		cornerPoints[0][1] = screenWidth;
		cornerPoints[1][1] = 0;

		cornerPoints[0][2] = screenWidth;
		cornerPoints[1][2] = screenHeight;

		cornerPoints[0][3] = 0;
		cornerPoints[1][3] = screenHeight;

		resultGlyphs = new byte[7][];
		resultGlyphs[0] = (new byte[] {
			2, 15, 5, 11, 30, 47, 8, 3, 15, 26, 
			33, 47, 35, 33, 35, 35, 33, 35, 35
		});
		resultGlyphs[1] = (new byte[] {
			18, 15, 13, 2, 5, 12, 25, 47, 13, 9, 
			13, 12, 22, 5, 12
		});
		resultGlyphs[2] = (new byte[] {
			14, 15, 13, 17, 8, 2, 12, 8, 9, 8
		});
		resultGlyphs[3] = (new byte[] {
			14, 15, 5, 4, 11, 5, 17, 26
		});
		resultGlyphs[4] = (new byte[] {
			13, 22, 9, 8
		});
		resultGlyphs[5] = (new byte[] {
			18, 15, 13, 2, 5, 12, 25, 47
		});
		resultGlyphs[6] = (new byte[] {
			11, 8, 16, 16, 8, 30, 47, 14, 15, 13, 
			2, 0, 10, 5, 12, 0
		});
	}

	private void releaseResultText() {
		resultGlyphs = null;
	}

	private void releaseWeaponStats() {
		weaponStats = null;
		weaponOwned = null;
		// -1 makes the next changeWeapon(true) start at weapon 0. initWeaponStats must run before
		// that, because weaponStats is cleared here.
		weapon = -1;
		pendingWeapon = -1;
	}

	// Copies a width-wide block, row by row, out of a source image with the given stride.
	private void copyRegion(int[] src, int[] dst, int offset, int width, int stride) {
		// The length of dst sets how many rows are copied. For example, with width 4 and stride
		// 10, k = 5 reads src[offset + 11].
		for (int k = 0; k < dst.length; k++) {
			dst[k] = src[offset + k % width + k / width * stride];
		}
	}

	private void initActors() {
		actorState = new short[actorCount][12];
		for (int i = 0; i < actorCount; i++) {
			// A kind outside 0..4 leaves the first four fields at zero.
			switch (entityKind[actorSlot[i]]) {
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
			actorState[i][4] = (short) (System.currentTimeMillis() / 1000L % 4L);
			actorState[i][5] = -1;
			actorState[i][6] = -1;
			actorState[i][8] = -1;
		}
		// Four diagonal offsets of 50, ordered so that rotateIndex moves between neighbouring
		// quadrants.
		diagonals = new byte[4][2];
		diagonals[0][0] = 50;
		diagonals[0][1] = 50;
		diagonals[1][0] = 50;
		diagonals[1][1] = -50;
		diagonals[2][0] = -50;
		diagonals[2][1] = -50;
		diagonals[3][0] = -50;
		diagonals[3][1] = 50;
	}

	public void loadLevel(String fileName) {
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(fileName));
		int halfCell = 64;
		Random r = new Random();
		hasThirdSet = false;
		hasSecondSet = false;
		hasBoss = false;
		if (droppedStock == null) {
			droppedStock = new Hashtable();
		} else {
			droppedStock.clear();
		}
		if (textureIds != null) {
			textureIds = null;
		}
		try {
			mapWidth = dis.readByte();
			mapHeight = dis.readByte();
			posX = dis.readShort();
			posY = dis.readShort();
			heading = dis.readShort();
			playerTile = toTileIndex(posX, posY);
			short entryCount = dis.readShort();
			doorCount = dis.readByte();
			entityCount = dis.readByte();
			actorCount = dis.readByte();
			baseTexture9 = dis.readByte();
			baseTexture8 = dis.readByte();
			baseTexture10 = dis.readByte();
			baseTexture11 = dis.readByte();
			byte textureCount = dis.readByte();
			textureIds = new byte[textureCount];
			for (int i = 0; i < textureIds.length; i++) {
				textureIds[i] = dis.readByte();
			}
			// Actor entries are stored in the same per-entity arrays as items, so those arrays
			// are sized for both; the actorSlot array maps each actor back to its entity slot.
			entityCount += actorCount;
			cellData = new int[mapWidth * mapHeight];
			cellIndex = new short[mapWidth * mapHeight];
			if (doorCount > 0) {
				doorTimers = new byte[doorCount];
				doorInsets = new byte[doorCount];
				doorStates = new byte[doorCount];
				doorTextures = new byte[doorCount];
			}
			if (entityCount > 0) {
				visibleEntities = new short[entityCount];
				entityKind = new byte[entityCount];
				entityTile = new short[entityCount];
				depths = new short[entityCount];
				spriteHeights = new short[entityCount];
				spriteBox = new int[entityCount][4];
				entityPos = new short[2][entityCount];
				if (actorCount > 0) {
					actorSlot = new short[actorCount];
					attackTimes = new long[actorCount];
					actorMode = new byte[actorCount];
				}
				for (int i = 0; i < visibleEntities.length; i++){
					visibleEntities[i] = -1;
				}
			}
			for (int i=0; i<actorCount; i++) {
				// nextInt() can be negative, so the remainder lies in -3..3 and each mode is one
				// of 5 + 4k for k in -3..3, from -7 to 17.
				actorMode[i] = (byte)(5 + ((r.nextInt() % 4) << 2));
			}
			for (int i = 0; i < cellData.length; i++) {
				cellData[i] = -1;
			}
			int entityIdx = 0;
			int actorIdx = 0;
			int doorIdx = 0;
			for (int i = 0; i < entryCount; i++) {
				// low 10 bits: cell index, next 5 bits: negated cell type
				short v = dis.readShort();
				short idx = (short) (v & 0x03ff);
				short tmp = (short) -((v >> 10) & 0x001f);
				if (tmp == DT_WALL) {
					int c = dis.readShort();
					// Each 5-bit channel of the 5-5-5 colour goes into its own byte without
					// scaling, so 0x7FFF becomes 0x1F1F1F; the next byte adds 5 more bits at the
					// top.
					cellData[idx] = (((c >> 10) & 31) << 16) | (((c >> 5) & 31) << 8) | ((c >> 0) & 31);
					cellData[idx] |= ((dis.readByte() & 31) << 24);
				} else {
					cellData[idx] = tmp;
					tmp = dis.readByte();
					if (cellData[idx] == DT_DOOR) {
						switch (tmp) {
						case 0: 
							doorTextures[doorIdx] = 19;
							break;
						case 1: 
							doorTextures[doorIdx] = 20;
							break;
						}
						doorStates[doorIdx] = 8;
						doorInsets[doorIdx] = 64;
						cellIndex[idx] = (short) doorIdx;
						doorIdx++;
					} else if (cellData[idx] == DT_ITEM || cellData[idx] == DT_ACTOR) {
						// Cell centre in world units, 128 per cell with the origin at the map
						// centre: with mapWidth 32 and idx 37 (column 5), x = (5 - 16) * 128 + 64
						// = -1344.
						entityPos[0][entityIdx] = (short) (((idx % mapWidth - (mapWidth >> 1)) << 7) + halfCell);
						entityPos[1][entityIdx] = (short) ((((mapHeight >> 1) - idx / mapWidth) << 7) - halfCell);
						entityTile[entityIdx] = idx;
						entityKind[entityIdx] = (byte) tmp;
						// For actors, cellIndex holds the actor index; for items it holds the
						// entity slot.
						if (cellData[idx] == DT_ACTOR) {
							actorSlot[actorIdx] = (short) entityIdx;
							cellIndex[idx] = (short) actorIdx;
							if (tmp < 2 && (!hasSecondSet)) {
								hasSecondSet = true;
							}
							if (tmp > 1 && (!hasThirdSet)) {
								hasThirdSet = true;
								if (tmp == 4) {
									hasBoss = true;
								}
							}
							actorIdx++;
						} else {
							cellIndex[idx] = (short) entityIdx;
						}
						entityIdx++;
					}
				}
			}
		}   catch (Exception ex) {
		}
		try { dis.close(); } catch (Exception ex) { }
	}

	// Converts a world position (blocks of 128 units, origin at the map centre) into a cell index.
	private short toTileIndex(int x, int y) {
		int topX = x + (mapWidth >> 1) * 128;
		return (short) ((((mapHeight >> 1) * 128 - y) / 128 * mapWidth + topX / 128));
	}

	public void changeWeapon(boolean upgrade) {
		boolean searching = true;
		// Steps through weapons until one is unlocked in weaponOwned and has ammo; passing 4 or
		// dropping below 0 wraps to weapon 0, which always ends the loop.
		do {
			if (upgrade)
				weapon++;
			else
				weapon--;
			if (weapon == 4 || weapon < 0) {
				weapon = 0;
				ammo = (short) (weaponStats[0][1] + weaponStats[0][4]);
				searching = false;
			} else {
				// Weapons 0 and 1 both draw ammo from weaponStats row 0.
				int ammoKind = (weapon > 0 ? weapon - 1 : 0);
				ammo = (short) (weaponStats[ammoKind][1] + weaponStats[ammoKind][4]);
				if (weaponOwned[weapon] != -1 && ammo > 0) {
					searching = false;
				}
			}
		} while (searching);
		switch(weapon){
		    case 0:
		    case 1:	
				weaponWidth = 54;
				weaponHeight = 41;
				break;
		    case 2:
		    	weaponWidth = 54;
				weaponHeight = 43;	
		        break;
		    case 3:
		    	weaponWidth = 64;
				weaponHeight = 43;		
				break;
		}
		weaponPixels = new int[1][weaponWidth * (weaponHeight + 1)];
		// The sheet is read at the full weaponWidth; it is halved further down, only after the
		// image has been built.
		loadSpriteSheet("/w.s", WEAPON_DATA_OFFSETS[0], WEAPON_DATA_OFFSETS[weapon > 0 ? weapon - 1 : weapon],
				weaponPixels, 0, 1, -1, 0, false, false);
		try {
			weaponImage = Image.createRGBImage(weaponPixels[0], weaponWidth, weaponHeight, true);
		} catch (Exception e) {
		}
		
		InputStream inputStream = null;
		try {
			// Weapons below 2 use the intro track and the others use the loop track; both old
			// players are released first.
			if (weapon < 2) {
				if (loopPlayer != null){
					loopPlayer.deallocate();
				}
				loopPlayer = null;
				if (introPlayer != null) {
					introPlayer.deallocate();
				}
				introPlayer = null;
				if (introPlayer == null) {
					inputStream = this.getClass()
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
				if (loopPlayer != null) {
					loopPlayer.deallocate();
				}
				loopPlayer = null;

				if (loopPlayer == null) {
					inputStream = this.getClass()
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
			try { inputStream.close(); } catch (Exception e) { }
		}
		
		weaponPixels = null;
        // From here on, weapons 0 and 1 report half the width used for their image.
        if (weapon < 2) {
			weaponWidth /= 2;
		}
		weaponLoweredY = weaponHeight;
		if (weapon == 1 && !introDone) {
			introDone = true;
		}
	}

	public void allocateScreenArrays() {
		frameBuffer = null;
		columnDepths = null;
		textureOffsets = null;
		// 12936 = 132 * 98 rows.
		frameBuffer = new int[12936];
		columnDepths = new short[66];
		textureOffsets = new short[66];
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
			int columnIdx, int height, int frame,
			int[][] frames, int sourceWidth, int sourceHeight,
			int[] dst, int tint, int dstWidth) {
		int topSource = columnIdx;
		int bottomSource = 0;
		// 8.8 fixed-point source step. For example, sourceHeight 32 and height 16 give 512, two
		// source rows per output row; height must not be zero.
		int step = (sourceHeight << 8) / height;
		int topY = 0;
		int bottomY = step * (height - 1);
		int top = 0;
		int bottom = 0;
		int firstRow = baseY;
		int lastRow = baseY + (height - 1);
		int topPos = baseX + (firstRow * dstWidth);
		int bottomPos = baseX + (lastRow * dstWidth);
		int passes = (height >> 1);
		// (height >> 1) + 1 passes: each pass fills one row from the top and one from the bottom.
		while (passes >= 0) {
			topSource = columnIdx + (topY >> 8)*sourceWidth;
			bottomSource = columnIdx + (bottomY >> 8)*sourceWidth;
			top = topPos;
			bottom = bottomPos;
			if ((frames[frame][topSource] >> 24 & 0xff) == 0xff) {
				dst[top] = frames[frame][topSource]| tint;
			}
			if ((frames[frame][bottomSource] >> 24 & 0xff) == 0xff) {
				dst[bottom] = frames[frame][bottomSource] | tint;
			}
			topPos += dstWidth;
			bottomPos -= dstWidth;
			passes--;
			topY += step;
			bottomY -= step;
		}
	}

	// Draws a column into the 132-pixel-wide frame buffer, two pixels wide,
	// from the top and the bottom at once, clipped to rows 21..116.
	public void drawColumn(int startX, int startY,
			int columnIdx, int height,
			byte texture, int[][] frames) {
		int endY = startY + height;
		// The height selects the row of columnOffsets: height 44 uses row 16.
		int spanRow = (height - 12) >> 1;
		int skipped = 0;
		int visibleHeight = height + startY >= 116 ? 116 - startY : height;
		if (startY <= 20) {
			skipped = 21 - startY;
			startY = 21;
		}
		if (endY >= 117) {
			endY = 116;
		}
		// y * 132 == (y << 7) + (y << 2)
		int top = startX + ((startY << 7) + (startY << 2)) - frameBufferOffset;
		int bottom = startX + ((endY << 7) + (endY << 2)) - frameBufferOffset;
		int lastRow = visibleHeight - 1;
		// Each pass writes two rows at each end, so the pointers move by 264 = 2 * 132.
		for (int row = skipped; row <= lastRow + 1; row += 2, lastRow -= 2) {
			int topTexel = columnIdx + columnOffsets[spanRow][row];
			int bottomTexel = columnIdx + columnOffsets[spanRow][lastRow];
			frameBuffer[top] = frames[texture][topTexel];
			frameBuffer[top + 1] = frames[texture][topTexel];
			frameBuffer[bottom] = frames[texture][bottomTexel];
			frameBuffer[bottom + 1] = frames[texture][bottomTexel];
			topTexel = columnIdx + columnOffsets[spanRow][row + 1];
			bottomTexel = columnIdx + columnOffsets[spanRow][lastRow - 1];
			frameBuffer[top + 132] = frames[texture][topTexel];
			frameBuffer[top + 133] = frames[texture][topTexel];
			frameBuffer[bottom - 132] = frames[texture][bottomTexel];
			frameBuffer[bottom - 131] = frames[texture][bottomTexel];
			top += 264;
			bottom -= 264;
		}
	}

	public void hideNotify() {
		// Cleared so that no input state carries over while the canvas is hidden.
		strafeDir = 0;
		walkDir = 0;
		turnDir = 0;
	}

	private void onStageEvent(int event) {
		if (event >= 2) {
			gameState = 2;
			// 2 fades one way and any larger value fades the other.
			fade = (byte) (event == 2 ? 1 : -1);
			initResultText();
		}
		else if (event == 1) {
			gameState = 0;
			eventState = 0;
			totalTime += elapsed;
			menuPage = -3;
			inTransition = true;
			dirtyFlag = true;
		} else if (event == 0) {
			releaseResultText();
			currentRound++;
			// After 12 rounds the counter wraps to 0 and everything is torn down instead of
			// loading the next map.
			if (currentRound < 12) {
				menuPage = -5;
				switchMode(0);
				gameState = 1;
				eventState = 1;
				menuPage = -1;
			} else {
				currentRound = 0;
				menuPage = -5;
				resetTables();
				resetState();
				releaseTextData();
				switchMode(MODE_NULL);
				menuPage = -1;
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

	// A new stage starts with no fade colour left from the last one.
	private void prepareStageSwitch() {
		fillColor = 0;
	}

	private void switchMode(int mode) {
		if (mode >= 0) {
			pixel_data[0] = null;
			if (mode == 0) {
				// Old data is released before loading, and loadLevel must come before initActors,
				// which reads actorCount, entityKind and actorSlot.
				prepareStageSwitch();
				releaseLevelData();
				resetTables();
				resetState();
				freeResources();
				if(scene==1){
				   loadLevel(Integer.toString(currentRound) + ".m");
				   initActors();
				}
				canContinue = true;
			}
			if (scene == 0) {
				crosshair = 2;
				initApproach();
			}  else {
				crosshair = 0;
				buildSprites();
				castRays();
				renderColumns();
			}
			dirtyFlag = true;
			inTransition = true;
		} else {
			// A negative mode only frees resources, and which set is freed depends on scene.
			if (scene == 0) {
				freeResources();
		    } else {
				releaseLevelData();
		    }
		}
	}

	public void initWeaponStats() {
		weaponStats = (new short[3][6]);
		weaponStats[0][0] = 30;
		weaponStats[0][1] = 8;
		weaponStats[0][2] =  8;
		weaponStats[0][3] = 8*7;
		weaponStats[0][4] = 0;
		weaponStats[1][0] = 40;
		weaponStats[1][1] = 20;
		weaponStats[1][2] = 30;
		weaponStats[1][3] = 30*3;
		weaponStats[1][4] = 0;
		weaponStats[2][0] = 60;
		weaponStats[2][1] = 125;
		weaponStats[2][2] = 250;
		weaponStats[2][3] = 250;
		weaponStats[2][4] = 0;
		weaponOwned = new byte[4];
		// weaponOwned[0] stays 0, so weapon 0 is always available; the other weapons start locked.
		for (int i = 1; i < weaponOwned.length; i++) {
			weaponOwned[i] = -1;
		}
		ammo = (short) (weaponStats[0][1] + weaponStats[0][4]);
	}

	private boolean applyItem(int index) {
		boolean taken = false;
		byte kind = entityKind[index];
		Short key = new Short((short) index);
		boolean dropped = false;
		switch (kind) {
		case 0:
		case 1:
		case 2:
			short stock;
			// A stock left in droppedStock for this entity is used once, then removed after a
			// successful pickup.
			if (droppedStock.containsKey(key)) {
				stock = ((Short) droppedStock.get(key)).shortValue();
				dropped = true;
			} else {
				stock = weaponStats[kind][2];
			}		
			// Column 1 is filled up to column 2; the excess spills into column 4, which is capped
			// at column 3. Example for kind 0 starting at 8 and 0: a stock of 8 gives 16, so the
			// result is 8 and 8.
			if (weaponStats[kind][1] + weaponStats[kind][4] < weaponStats[kind][2] + weaponStats[kind][3]) {
				weaponStats[kind][1] += stock;
				if (weaponStats[kind][1] > weaponStats[kind][2]) {
					weaponStats[kind][4] += weaponStats[kind][1] - weaponStats[kind][2];
					weaponStats[kind][1] = weaponStats[kind][2];
				}
				if (weaponStats[kind][4] > weaponStats[kind][3]) {
					weaponStats[kind][4] = weaponStats[kind][3];
				}
				if (kind == (weapon > 0 ? weapon - 1 : 0)) {
					ammo = (short) (weaponStats[kind][1] + weaponStats[kind][4]);
				}
				taken = true;
				if (dropped) {
					droppedStock.remove(key);
				}
			}
			break;
		case 3:
		case 4:
		case 5:
			// Kinds 3..5 unlock the entries 1..3 of weaponOwned.
			byte unlocked = (byte) (kind - 2);
			if (weaponOwned[unlocked] == -1) {
				// weaponAction and pendingWeapon are set only when the unlocked weapon is above the
				// current one.
				if (weapon < unlocked) {
					weaponAction = 2;
					pendingWeapon = unlocked;
				}
				weaponOwned[unlocked] = 1;
				taken = true;
			}
			// the unlock also grants the matching ammo kind
			entityKind[index] = (byte) (kind - 3);
			if (applyItem(index) == false) {
				entityKind[index] = kind;
			}
			break;
		case 6:
			if(health < 100 ){
				health = 100;
				taken = true;
			}
			break;
		}

		// Only DT_ITEM cells are removed; kind 7 and actor cells stay on the map.
		if (taken && entityKind[index] != -1 && entityKind[index]!=7 && cellData[this.entityTile[index]] == DT_ITEM) {
			cellData[this.entityTile[index]] = -1;
			entityKind[index] = -1;
			pickups++;
			totalPickups++;
		}
		key = null;
		return taken;
	}

	private void updateAttack(long now, int actor) {

		int target = 0;

		// Runs only once actorState[..][3] * 100 ms have passed since the stored timer, e.g. a
		// value of 5 gives one step per 500 ms.
		if (attackTimes[actor] + actorState[actor][3] * 100 < now) {

			actorState[actor][9]++;

			// A mode above 1 is parked in slot 8 and the actor restarts the cycle from mode 0 with
			// counter slot 9.
			if (actorMode[actor] > 1) {
				actorState[actor][8] = actorMode[actor];
				actorMode[actor] = 0;

			} else if (actorMode[actor] == 0) {

				if (actorState[actor][9] > 10) {

					actorMode[actor] = 1;
					int totalFrames = actorSizes[0][0] * flashY;
					totalFrames += flashX;

					for (int row = 0; row < actorFrames[0].length; row++) {

						// Only opaque source pixels are copied, so transparent ones keep whatever
						// the target already holds.
						if ((actorFrames[0][row] & 0xff000000) == 0xff000000) {
// not transparent

							int targetIndex = (row & 0xf) + (row >> 4) * actorSizes[0][0];
							target = totalFrames + targetIndex;

							int targetFrame = (entityKind[actorSlot[actor]] > 1) ? 16 : 1;
							actorFrames[targetFrame][target] = actorFrames[0][row];
						}
					}

				}

			} else {

				if (actorState[actor][9] > 13) {

					attackTimes[actor] = now;

					// Damage lands only when the current second is even, so about half of the
					// attack cycles hurt.
					if (now / 1000 % 2 == 0) { // only on even seconds

						health -= actorState[actor][1];

						try {
							Display.getDisplay(SpecnazMIDlet.instance).vibrate(200);
						} catch (Exception e) {
						}

						if (health > 0) {
							// 64 starts the hit flash; the run loop lowers it by 32 per frame,
							// giving two tinted frames.
							hitFlash = (1 << 6);
						} else {
							health = 0;
							onStageEvent(3);
						}
					}

					actorMode[actor] = (byte) actorState[actor][8];
					actorState[actor][8] = -1;
					actorState[actor][9] = 0;

					int totalFrames = actorSizes[0][0] * flashY;
					totalFrames += flashX;

					// Every source pixel is rewritten from frame 15 or 14, undoing the opaque-only
					// copy made on entering mode 1.
					for (int row = 0; row < actorFrames[0].length; row++) {
						int targetIndex = (row & 0xf) + (row >> 4) * actorSizes[0][0];
						target = totalFrames + targetIndex;
						int targetFrame = (entityKind[actorSlot[actor]] > 1) ? 16 : 1;
						actorFrames[targetFrame][target] = actorFrames[(entityKind[actorSlot[actor]] > 1) ? 15 : 14][row]; // restore image
					}
				}
			}
		}
	}

	private void checkEnemyHit(byte weapon) {

		int centerX = screenWidth >> 1;/* SCREEN CENTER */

// Check enemy bounding boxes against the screen center

		for (int row = 0; row < visibleEntities.length; row++) {

			if (visibleEntities[row] == -1) {
				break;

			} else {

				// DT_ACTOR marks an enemy; mode 18 or above means it is already dying and cannot
				// be hit again.
				if (cellData[entityTile[visibleEntities[row]]] == DT_ACTOR && actorMode[cellIndex[entityTile[visibleEntities[row]]]] < 18) {
					short actor = cellIndex[entityTile[visibleEntities[row]]];

					// Slot 0 is the centre and slot 1 the width, so left is its left edge; e.g.
					// centre 60 and width 20 give a hit for a screen centre between 40 and 80
					// exclusive, with 10 px of slack each side.
					int left = spriteBox[visibleEntities[row]][0] - (spriteBox[visibleEntities[row]][1] >> 1);

					if (left - 10 < centerX && left + spriteBox[visibleEntities[row]][1] + 10 > centerX) {
// Enemy was hit: apply the weapon damage
						actorState[actor][0] -= weaponStats[weapon > 0 ? weapon - 1 : 0][0];

						if (actorState[actor][0] > 0) {
							actorState[actor][6] = 1;
							break;
						}

						// Only one death animation runs at a time; a kill while deathAnim is in
						// use takes the damage but is not counted.
						if (deathAnim == -1) {
							actorMode[actor] = 18;
							deathAnim = 0;
							kills++;
							totalKills++;
							roundScore += 40;
							totalScore += 40;
						}
						// At most one enemy, the first listed in visibleEntities, is affected per
						// shot.
						break;
					}
				}
			}
		}
	}

	private void consumeAmmo() {

		int cost = 0;
		int ammoKind = (weapon == 0 ? 0 : weapon - 1);

		// Costs per shot: weapons 0 and 1 take 1, weapon 2 takes 3, weapon 3 takes 8; other values
		// take nothing.
		switch (weapon) {

			case 0:
			case 1:
				cost = 1;
				break;

			case 2:
				cost = 3;
				break;

			case 3:
				cost = 8;
				break;
		}

		weaponStats[ammoKind][1] -= cost;
		ammo -= cost;
		if (ammo < 0) {
			ammo = 0;
		}

		// Slot 1 is the current count, slot 2 its refill cap, slot 4 the reserve. A shortfall is
		// taken from the reserve before refilling, e.g. cap 30, count 2, reserve 50, cost 3: count
		// -1, reserve 49, then count 30 and reserve 19.
		if (weaponStats[ammoKind][1] <= 0) {

			weaponStats[ammoKind][4] += weaponStats[ammoKind][1];

			if (weaponStats[ammoKind][4] < 0) {
				weaponStats[ammoKind][4] = 0;
			}

			short val = (weaponStats[ammoKind][2] <= weaponStats[ammoKind][4] ? weaponStats[ammoKind][2] : weaponStats[ammoKind][4]);
			weaponStats[ammoKind][1] = val;
			weaponStats[ammoKind][4] -= val;
		}

		checkEnemyHit(weapon);
	}

	private void handleCheatKey(int keyCode) {
/* Cheat code verification */
		if (cheatPos < 2 && scene == 1) {
			if (keyCode == cheatBuffer[cheatPos]) {
				cheatPos++;
				return;
			}
			cheatPos = 0;
		}

		if (cheatPos >= 2) {

			// Two digit keys fill slots 2 and 3; other keys are ignored until then.
			if (cheatPos < 4 && keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
				cheatBuffer[cheatPos] = (byte) keyCode;
				cheatPos++;

			} else if (cheatPos == 4) {

				// The star key applies the code; any other key at this point discards it.
				if (keyCode == Canvas.KEY_STAR) {

					// The two digits form a decimal number, e.g. keys 9 and 2 give 92.
					int code = ((cheatBuffer[2] - Canvas.KEY_NUM0) * 10 + (cheatBuffer[3] - Canvas.KEY_NUM0));

					if (code < 12) {

						// Values below 12 select that round, stored zero-based.
						currentRound = (byte) (code - 1);
						actionCode = -9;
						menuSlide = 7;
						gateOpening = false;
						dirtyFlag = true;
						inTransition = true;

					} else {

						switch (code) {

							case 91:
							case 92:
							case 93:
// Refill ammo of weapon 1, 2 or 3
								code -= 91;
								weaponStats[code][1] = weaponStats[code][2];
								weaponStats[code][4] = weaponStats[code][3];

								if (code == (weapon == 0 ? 0 : weapon - 1)) {
									ammo = (short) (weaponStats[code][1] + weaponStats[code][4]);
								}
								break;

							case 95:
							case 96:
							case 97:
								// 95 to 97 map to weaponOwned entries 1 to 3.
								code -= 94;
								weaponOwned[code] = 1;
								break;

							case 99:
								health = 100;
								break;
						}
					}
				}

				cheatPos = 0;
				cheatBuffer[2] = cheatBuffer[3] = -1;
			}

		} else if (currentRound == 12 && (keyCode == -1 || keyCode == -4)) {
			actionCode = -6;
			menuSlide = 7;
			gateOpening = false;
			slideOffset = 66;
			dirtyFlag = true;
			inTransition = true;

		} else {

			switch (keyCode) {

				case Canvas.KEY_NUM6:
				case -62:
					turnDir = 1;
					turnTap = 1;
					break;

				case Canvas.KEY_NUM4:
				case -61:
					turnDir = -1;
					turnTap = -1;
					break;

				case Canvas.KEY_NUM8:
				case -60:
					walkDir = -1;
					walkTap = -1;
					break;

				case Canvas.KEY_NUM2:
				case -59:
					walkDir = 1;
					walkTap = 1;
					break;

				case Canvas.KEY_NUM5:
				case -26:
					if (scene == 1 && weaponAction == 0) {

						long now = System.currentTimeMillis();

						// Shots are at least 700 ms apart; weaponAction also blocks firing until it
						// is cleared elsewhere.
						if ((lastShotTime + 700) < now) {

							if (ammo > 0) {
								consumeAmmo();
								lastShotTime = now;
								weaponAction = 1;

// pick the shot sound for the weapon
								byte soundType = (byte) (weapon < 2 ? 0 : 1);
								int soundSpeed = (weapon == 1 ? 1 : 0);

								try {
									if (shotSoundsOff == 0) {
										if (soundType == 0 && introPlayer != null) {

											if (soundSpeed != 0) {
												introPlayer.setLoopCount(2);
											} else if (weapon == 0) {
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
					if (!gateOpening) {
						strafeDir = 0;
						walkDir = 0;
						turnDir = 0;
						fireDelay = 0;
						actionCode = -6;
						menuSlide = 7;
						gateOpening = false;
						slideOffset = 66;
						dirtyFlag = true;
						inTransition = true;
					}
					break;

				case Canvas.KEY_NUM0:
					if (scene == 1) {
						crosshair++;

						if (crosshair > 2) {
							crosshair = 0;
						}
						repaint();
						serviceRepaints();
					}
					break;

				case Canvas.KEY_NUM1:
					strafeDir = 1;
					strafeTap = 1;
					break;

				case Canvas.KEY_NUM3:
					strafeDir = -1;
					strafeTap = -1;
					break;

				case Canvas.KEY_NUM7:
					if (weaponAction == 0) {
						weaponAction = 2;
					}
					break;

				case Canvas.KEY_NUM9:
					if (scene == 1) {
						shotSoundsOff = (byte) (shotSoundsOff == 0 ? 1 : 0);
						soundMessageTimer = 8;
					}
					break;
			}

			if ((keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM3) || keyCode == Canvas.KEY_NUM8 || keyCode == -59 || keyCode == -60) {
				// Speeds start at 60 or 10 when scene is 0, otherwise at 30 or 15, the start
				// of the ramp in run(); keyReleased resets them to 0.
				moveSpeed = (scene == 0) ? 60 : 30;

			} else if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6 || keyCode == -61 || keyCode == -62) {
				turnSpeed = (scene == 0) ? 10 : 15;
			}
		}
	}

	private void handleMenuKey(int keyCode) {

		if (menuPage == 3 || menuPage == 2) {
			actionCode = -8;
			menuSlide = 7;

		} else if (menuPage == -3) {

			if (currentRound == 12) { // back to main menu
				menuCursor = 1;
				actionCode = -17;
				releaseLevelData();
				resetTables();
				resetState();
				freeResources();
				releaseWeaponStats();
				resetCounters();

				menuSlide = 7;
				slideOffset = 66;
				dirtyFlag = true;
				inTransition = true;

			} else if (fade == 1) {
				actionCode = -9;
				menuSlide = 7;

			} else {
				actionCode = -10;
			}

		} else if (menuPage == -4) {

			if (continuesLeft < 0) {
				menuCursor = 1;
				actionCode = -11;
				menuSlide = 7;
				dirtyFlag = true;
				inTransition = true;

			} else if (keyCode == -1) {
				actionCode = -11;
				menuSlide = 7;
				dirtyFlag = true;
				inTransition = true;

			} else if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8 || keyCode == -59 || keyCode == -60) {
				menuCursor = (byte) ((menuCursor + 1) % 2);
			}

		} else {

			switch (keyCode) {

				case Canvas.KEY_NUM8:
				case -60:
					if (menuPage == -1) {
						menuCursor = (byte) ((menuCursor + 1) % 5);
					}
					break;

				case Canvas.KEY_NUM2:
				case -59:
					if (menuPage == -1) {
						// Adding 4 modulo 5 steps back one entry without going negative: 0 becomes
						// 4.
						menuCursor = (byte) ((menuCursor + 4) % 5);
					}
					break;

				case -26:
				case -1:
					if (menuPage == -2) {
						clearTitleLabels();
						resetCounters();
						menuPage = -1;
						menuSlide = 6;

					} else if (menuCursor == 4) {
						// Entry 4 only hides the menu; run() then opens the exit prompt
						// (menuPage -2) once the slide ends.
						menuSlide = 7;

					} else if (menuCursor > 1) {
						actionCode = -16;
						menuSlide = 7;

					} else if (menuCursor == 0 || (menuCursor == 1 && canContinue)) {

						actionCode = -7;

						if (menuCursor == 0) {
							scene = 0;
							currentRound = 0;
							totalKills = 0;
							totalPickups = 0;
							totalScore = 0;
							totalTime = 0L;
						}

						menuSlide = 7;
					}

					break;

				case -4:
					if (menuPage == -2) {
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

			if (gameState == 1) {

				if (scene != 0 || ((slideOffset == 0 || !gateOpening) && playerSteers)) {
					handleCheatKey(keyCode);
				}

			} else if (gameState == 0) {
				handleMenuKey(keyCode);
			}
		}
	}

	public void keyRepeated(int keyCode) {

		// Auto-repeat only refires, and only while no shot is pending.
		if (keyCode == Canvas.KEY_NUM5 && weaponAction == 0) {
			keyPressed(keyCode);
		}
	}

	public void keyReleased(int keyCode) {

		if (gameState == 1) {
			switch (keyCode) {

				case -62:
				case -61:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM6:
					turnDir = 0;
					break;

				case -60:
				case -59:
				case Canvas.KEY_NUM2:
				case Canvas.KEY_NUM8:
					walkDir = 0;
					break;

				case -26:
				case Canvas.KEY_NUM5:
					fireDelay = 0;
					break;

				case Canvas.KEY_NUM1:
				case Canvas.KEY_NUM3:
					strafeDir = 0;
					break;
			}

			if ((keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM3) || keyCode == Canvas.KEY_NUM8 || keyCode == -59 || keyCode == -60) {
				moveSpeed = 0;

			} else if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6 || keyCode == -61 || keyCode == -62) {
				turnSpeed = 0;
			}
		}
	}

	// Play left for a menu screen: no fade colour carries over.
	private void resetCounters() {
		fillColor = 0;
	}

// Performs the requested action and sets the next application stage

	public void processAction() {

		switch (actionCode) {

			case -16:
				menuPage = menuCursor;
				break;

			case -15:
				freeResources();
				currentRound = 0;
				scene = 1;
				switchMode(0);
				slideOffset = 0;
				break;

			case -13:
				releaseTextData();
				menuPage = -2;
				initTextData();
				canContinue = false;
				break;

			case -12:
				clearTitleLabels();
				resetCounters();
				menuPage = -1;
				menuSlide = 6;
				break;

			case -11:
				if (menuCursor == 0) {
					health = 100;
					switchMode(0);
					gameState = 1;
					eventState = 1;
					menuPage = -1;
					break;
				}
				releaseResultText();
				releaseWeaponStats();
				switchMode(MODE_NULL);
				menuPage = -1;
				menuCursor = 0;
				currentRound = 0;
				break;

			case -10: // player died
				releaseLevelData();
				resetTables();
				resetState();
				releaseResultText();
				resetCounters();
				slideOffset = 66;
				// continuesLeft starts at 3 for a new game; once it drops below 0 the -4 screen
				// forces menuCursor 1.
				continuesLeft--;
				menuCursor = 0;
				menuPage = -4;
				inTransition = false;
				actionCode = -1;
				break;

			case -9:
				onStageEvent(0);
				break;

			case -8:
				menuPage = -1;
				break;

			case -7: // new game or continue
				initTextData();
				if (menuCursor == 0) {
					continuesLeft = 3;
					health = 100;
					if (currentRound < 12) {
						releaseWeaponStats();
						initWeaponStats();
						changeWeapon(true);
					} else {
						scene = 0;
					}
				}
				switchMode(menuCursor);
				gameState = 1;
				eventState = 1;
				menuPage = -5;
				if (menuCursor == 1) {
					// Moves the start time back by the time already played, so elapsed
					// resumes rather than restarting.
					levelStartTime = System.currentTimeMillis() - elapsed;
				}
				break;

			case -6:
				gameState = 0;
				eventState = 0;

				if (currentRound < 12) {
					resetCounters();
					switchMode(MODE_NULL);
					menuPage = -1;
					break;
				}

// Finished all 12 levels - display game completion screen
				cornerPoints = new int[2][4];
				initResultText();
				menuPage = -3;
				canContinue = false;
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
					Thread.sleep(splashDuration);

				} catch (Exception e) {
				}

				splashImage = null;

				repaint();
				serviceRepaints();
			}

			while (true) {

				int redraw = -1; // repaint when not negative

				// -5 and lower, or a running slide, drive the menu state machine; -5 itself means
				// the action has run and its slide is in progress.
				if (actionCode <= -5 || menuSlide != 0) {

					redraw = 1;

					if (slipAngle == 0 && menuSlide == 0) {

						if (actionCode != -5) {
							processAction();

							if (actionCode == -13 || actionCode == -12 || actionCode == -10) {
								slipAngle = -1;
								boostLevel = 14;
							} else {
								menuSlide = 6;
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
									menuPage = -1;
								}

								actionCode = -1;
							}
						}

					} else {

						if (menuSlide != 0) {

							if (menuSlide == 6) { // show

								if (slideMenu(true)) {

									if (actionCode != -17) {

										actionCode = -1;

										if (eventState == 1 && scene == 0) {
											slideOffset = 0;
										}

									} else {

										if (actionCode == -17 && menuPage == -1) {
											actionCode = -1;
										}
									}

									inTransition = false;
								}

							} else if (menuSlide == 7) { // hide

								if (slideMenu(false)) {

									if (menuCursor == 4) {
										releaseTextData();
										menuPage = -2;
										initTitleLabels();
										initTextData();
										canContinue = false;
									}

									if (actionCode == -17) {
										menuSlide = 6;
										slideOffset = 0;
										menuPage = -1;
									}

									inTransition = false;
								}
							}
						}
					}
				}

				if (gameState == 1) {

					if (scene == 0) {

						if (inTransition && (!inTransition || !dirtyFlag)) {
							redraw = 1;

						} else if (actionCode != -15 && actionCode != -14 && updateFrame()) {
							allocPolyBuffer();
							redraw = 1;
						}

					} else {

						if (!inTransition) {

							spritesVisible = false;

							if (updateFrame()) {
								allocateScreenArrays();
								castRays();
								renderColumns();
							}

							for (int row = 0; row < entityCount; row++) {
								visibleEntities[row] = -1;
								depths[row] = -1;
								spriteHeights[row] = -1;
							}

							updateEnemies();
							computeSpriteAngles();

							if (hitFlash > 0) {
								fillColor = 0xff0000 | (hitFlash << 24);
								hitFlash -= 32;
							}
						}

						redraw = 1;
					}

				} else if (gameState == 2) {
// fade the screen out at the end of the stage

					if (((fillColor >> 24) & 0xff) < 255) {

						// Alpha rises 40 per frame, capped at 255: 40, 80 ... 240, 255, then
						// onStageEvent(1) on the following frame.
						int alpha = ((fillColor >> 24) & 0xff) + 40;
						// Fades to black when fade is 1, otherwise to red.
						int fadeColor = (fade == 1) ? 0 : 0xff0000;

						if (alpha > 255) {
							alpha = 255;
						}

						fillColor = fadeColor | (alpha << 24);

						redraw = 1;

					} else {
						onStageEvent(1);
						redraw = 1;
					}
				}

				if (gameState == 1 && currentRound < 12) {
					elapsed = (int) (System.currentTimeMillis() - levelStartTime);

					if (redraw != 1) {
						redraw = 0;
					}
				}

				if (redraw >= 0) {
					repaint();
					serviceRepaints();
				}

				// Cycles 0, 20, 40, 60, 80 and back to 0.
				animTick += 20;

				if (animTick >= 100) {
					animTick = 0;
				}

				if (!inTransition && scene == 1) {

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
						if (turnSpeed >= 15 && turnSpeed < 40) {
							turnSpeed += 3 + (collided ? 15 : 0);
						}
						tick = 0;
					}
				}

				try {
					long frameEnd = lastFrameTime + 100;
					Thread.yield();

					// Spins until 100 ms past the stamp saved in lastFrameTime, so each pass of the
					// loop takes at least about 100 ms and all per-frame counts below are in these
					// frames.
					while (frameEnd >= System.currentTimeMillis()) {
					}

					lastFrameTime = System.currentTimeMillis();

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
		boolean done = false;

		if (show) {
			slideOffset += 2;

			if (slideOffset > 66) {
				slideOffset = 66;
				done = true;
				menuSlide = 0;
			}

		} else {
			slideOffset -= 2;

			if (slideOffset < 0) {
				slideOffset = 0;
				done = true;
				menuSlide = 0;
			}
		}

		return done;
	}

	/**
	 * direction picks the sign pair applied to the two position rows: 0 is +/-, 1 is +/+, 2 is
	 * -/+, 3 is -/-; other values change nothing.
	 */
	private void adjustOffset(int direction, int slot, int step) {

		switch (direction) {
			case 0:
				entityPos[0][slot] += step;
				entityPos[1][slot] -= step;
				break;

			case 1:
				entityPos[0][slot] += step;
				entityPos[1][slot] += step;
				break;

			case 2:
				entityPos[0][slot] -= step;
				entityPos[1][slot] += step;
				break;

			case 3:
				entityPos[0][slot] -= step;
				entityPos[1][slot] -= step;
				break;
		}
	}

 	/**
 	 * Moves live actors (mode below 18) one step and plays the dying modes (18). A finished actor
 	 * (19) becomes a dropped item, or for kind 4 sets up the end state. Actor i uses slot
 	 * actorSlot[i], and entityTile holds each slot's tile.
 	 */
 	private void updateEnemies() {
		int tmpIndex = 0, tmpDepth = 0, offsetIndex = -1, wall = 0;
		boolean forward = false;
		int spriteColumn = 0, spriteFrame = 0;
		
		long ms = System.currentTimeMillis();
		
		for (int i = 0; i < actorCount; i++) {
			tmpIndex = entityTile[actorSlot[i]];
			if (actorMode[i] < 18) {
				if (actorState[i][8] != -1) {
					updateAttack(ms, i);
				}
				else {
					offsetIndex = 0;
					// Step the actor; when the target cell is blocked, step back and turn, giving up after four tries
					do {
						wall = 0;
						
						adjustOffset(actorState[i][4], actorSlot[i], actorState[i][2]);
						
						// Adding half the map width turns a centre-origin x into a corner-origin
						// x, and >> 7 divides by the tile size. Example with mapWidth 16: -960 +
						// 1024 = 64, column 0.
						tmpDepth = entityPos[0][actorSlot[i]] + (mapWidth << 6);
						tmpDepth += diagonals[actorState[i][4]][0];
						spriteColumn = (tmpDepth >> 7);
						tmpDepth = (mapHeight << 6) - entityPos[1][actorSlot[i]] + diagonals[actorState[i][4]][1];
						spriteFrame = (tmpDepth >> 7) * mapWidth + spriteColumn;
						// Blocked on the player's tile or on any other non-empty tile. Staying in
						// its own tile is allowed.
						if (spriteFrame == playerTile || entityTile[actorSlot[i]] != spriteFrame && cellData[spriteFrame] != -1) {
							wall = 1;
						}
						
						if (wall != 0) {
							// The opposite direction undoes the step before turning.
							adjustOffset((actorState[i][4] + 2) % 4, actorSlot[i], actorState[i][2]);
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
						cellData[spriteFrame] = DT_ACTOR;
						cellIndex[tmpIndex] = -1;
						cellIndex[spriteFrame] = (short)i;
						entityTile[actorSlot[i]] = (short)spriteFrame;
					}
					
					// computeSpriteAngles sets flag 5 to 1 when the actor was visible. It is reset
					// at the end of every pass.
					if (actorState[i][5] == 1) {
						updateAttack(ms, i);
					}
				}
			}
			else if (actorMode[i] == 18) {
				// deathAnim 0 to 2 advances the dying frame. -1 or 3 ends it at once.
				if (deathAnim > -1 && deathAnim < 3) {
					deathAnim++;
				}
				else {
					deathAnim = -1;
					actorMode[i] = 19;
					if (entityKind[actorSlot[i]] != 4) {
						wall = entityPos[0][actorSlot[i]] + (mapWidth << 6);
						wall = ((mapHeight << 6) - entityPos[1][actorSlot[i]] >> 7) * mapWidth + (wall >> 7);
						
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
						short[][] newEdgeTable = new short[2][entityCount + 1];
						for (int j = 0; j < entityCount; j++) {
							newEdgeTable[0][j] = entityPos[0][j];
							newEdgeTable[1][j] = entityPos[1][j];
						}
						
						entityPos = null;
						entityPos = newEdgeTable;
						
						short[] newArray = new short[entityCount + 1];
						for (int j = 0; j < entityCount; j++) {
							newArray[j] = entityTile[j];
						}
						
						entityTile = null;
						entityTile = newArray;
						
						newArray = new short[entityCount + 1];
						for (int j = 0; j < entityCount; j++) {
							newArray[j] = visibleEntities[j];
						}
						
						visibleEntities = null;
						visibleEntities = newArray;
						
						newArray = new short[entityCount + 1];
						for (int j = 0; j < entityCount; j++) {
							newArray[j] = depths[j];
						}
						
						depths = null;
						depths = newArray;
						
						newArray = new short[entityCount + 1];
						for (int j = 0; j < entityCount; j++) {
							newArray[j] = spriteHeights[j];
						}
						
						spriteHeights = null;
						spriteHeights = newArray;
						
						int[][] newDepthBuffer = new int[entityCount + 1][4];
						for (int j = 0; j < entityCount; j++) {
							newDepthBuffer[j] = spriteBox[j];
							for (int k = 0; k < 4; k++) {
							newDepthBuffer[j][k] = spriteBox[j][k];
							}
						}
						
						spriteBox = null;
						spriteBox = newDepthBuffer;
						
						byte[] newByteArray = new byte[entityCount + 1];
						for (int j = 0; j < entityCount; j++) {
							newByteArray[j] = entityKind[j];
						}
						
						entityKind = null;
						entityKind = newByteArray;
						
						cellData[wall] = DT_ITEM;
						cellIndex[wall] = (short)entityCount;
						spriteHeights[entityCount] = -1;
						depths[entityCount] = -1;
						visibleEntities[entityCount] = -1;
						// Centre of the tile in centre-origin units, the inverse of the lookup
						// above. Example with mapWidth 16, column 3: (3 - 8) * 128 + 64 = -576.
						entityPos[0][entityCount] = (short)(((wall % mapWidth) - (mapWidth >> 1)) * 128 + 64);
						entityPos[1][entityCount] = (short)(((mapHeight >> 1) - (wall / mapWidth)) * 128 - 64);
						entityTile[entityCount] = (short)wall;
						entityKind[entityCount] = (byte)((entityKind[actorSlot[i]] > 1) ? entityKind[actorSlot[i]] - 1 : 0);
						spriteFrame = (short)(weaponStats[entityKind[entityCount]][2] / 4);
						// Hashtable needs object keys, so both values are boxed.
						droppedStock.put(new Short((short)entityCount), new Short((short)spriteFrame));
						entityCount++;
					}
					else {
						actionCode = -7;
						menuSlide = 7;
						dirtyFlag = true;
						inTransition = true;
						totalTime += elapsed;
						currentRound = 12;
						menuCursor = 0;
						victoryGlyphs = new byte[] {14, 13, 1, 5, 4, 0};
						finalGlyphs = new byte[] {15, 5, 7, 18, 10, 25, 17, 0, 17, 26, 33};
						victoryPrompt = "press softkey";
					}
				}
			}
			actorState[i][5] = -1;
		}
	}


	/**
	 * Steps each object's state. State 1 lowers doorInsets by 16 to 0 and then holds in state 2 for
	 * 120 calls. State 4 raises it by 16 to 64 and then rests in state 8. Returns true only while
	 * a value changes. Example: from 64 it takes four calls to reach 0 and a fifth to enter state
	 * 2.
	 */
	public boolean updateDoors() {
		boolean update = false;
		if (doorTimers != null) {
			for (int i = 0; i < doorStates.length; i++) {
				if (doorStates[i] == 1) {
					if (doorInsets[i] <= 0) {
						doorInsets[i] = 0;
						doorStates[i] = 2;
						doorTimers[i] = 120;
					}
					else {
						doorInsets[i] -= 16;
					}
					update = true;
				}
				else if (doorStates[i] == 4) {
					if (doorInsets[i] >= 64) {
						doorInsets[i] = 64;
						doorStates[i] = 8;
					}
					else {
						doorInsets[i] += 16;
					}
					update = true;
				}
				else if (doorStates[i] == 2) {
					if (doorTimers[i] == 0) {
						doorStates[i] = 4;
					}
					else if (doorTimers[i] > 0) {
						doorTimers[i]--;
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
		int sideStep = 0, forwardStep = 0;
		boolean moved = false;
		int blockedX = 0, blockedY = 0;
		int newX = 0, newY = 0, curX = 0, curY = 0, curTile = 0, adjTileX = 0, adjTileY = 0;
		int tileWidth = 128, tileHeight = 128;

		// strafeTap and walkTap are one-shot requests cleared once read. strafeDir and walkDir are
		// held.
		if (strafeDir == 1 || (strafeTap == 1)) {
			sideStep = moveSpeed;
			strafeTap = 0;
		}
		else if (strafeDir == -1 || (strafeTap == -1)) {
			sideStep = -moveSpeed;
			strafeTap = 0;
		}

		if (walkDir == 1 || (walkTap == 1)) {
			forwardStep = moveSpeed;
			walkTap = 0;
		}
		else if (walkDir == -1 || (walkTap == -1)) {
			forwardStep = -moveSpeed;
			walkTap = 0;
		}

		byte turn = turnDir != 0 ? turnDir : turnTap;

		if (turn != 0) {
			// A one-shot turn with no turn rate turns 5 degrees. Turn 1 lowers the heading.
			if ((turnSpeed == 0) && turnTap != 0) {
				heading += (turnTap == 1) ? -5 : 5;
			}
			else {
				heading += (turn == 1 ? -turnSpeed : turnSpeed);
			}
			turnTap = 0;
			if (heading >= 360) {
				heading -= 360;
			}
			else if (heading < 0) {
				heading += 360;
			}
		}

		if (turn != 0 || forwardStep != 0 || sideStep != 0) {
			newX = (forwardStep * cosOf(heading)) - (sideStep * sintable[heading]);
			newY = (sideStep * cosOf(heading)) + (forwardStep * sintable[heading]);

			// Cache the current offset for comparison in for loop below
			curX = posX + ((mapWidth >> 1) * 128);
			curY = ((mapHeight >> 1) * 128) - posY;

			// Set end offset
			newX = curX + (newX >> 12);
			// The minus turns an upward world step into a downward map step.
			newY = curY - (newY >> 12);

			// Cache current tile
			curTile = (newY >> 7) * mapWidth + (newX >> 7);

			// Collect item based on tile
			if (cellData[curTile] == DT_ITEM) {
				// Kind 7 items fire the stage event and leave the position unchanged.
				if (entityKind[cellIndex[curTile]] == 7) {
					onStageEvent(2);
					return true;
				}
				applyItem(cellIndex[curTile]);
			}

			byte curTileX = (byte)(curX / tileWidth);
			byte curTileY = (byte)(curY / tileHeight);

			// A live actor on the target tile or under any of the four corner offsets stops the
			// move.
			if (cellData[curTile] == DT_ACTOR && actorMode[cellIndex[curTile]] < 18) {
				return true;
			}
			else {
				for (int i = 0; i < 4; i++) {
					curTile = (newY + diagonals[i][1] >> 7) * mapWidth + (newX + diagonals[i][0] >> 7);
					if (cellData[curTile] == DT_ACTOR && actorMode[cellIndex[curTile]] < 18) {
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
								&& (cellData[curTile] >= 0 || (cellData[curTile] == DT_DOOR) && doorStates[cellIndex[curTile]] != 2)) {
							moved = true;
							blockedX = 1;
							collided = true;
						}
						if (curX >= adjTileX - 40 && curX <= adjTileX + tileWidth + 40
								&& newY >= adjTileY - 40 && newY <= adjTileY + tileHeight + 40
								&& (cellData[curTile] >= 0 || (cellData[curTile] == DT_DOOR) && doorStates[cellIndex[curTile]] != 2)) {
							moved = true;
							blockedY = 1;
							collided = true;
						}

						// Only the first blocking tile is handled. Bumping an object in state 4 or
						// more starts its lowering.
						if (moved) {
							if (cellData[curTile] == DT_DOOR) {
								if (doorStates[cellIndex[curTile]] >= 4) {
									doorStates[cellIndex[curTile]] = 1;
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
				posY = ((mapHeight >> 1) * 128) - newY;
				if (collided) {
					collided = false;
				}
			}
			else {
				// Blocked on x only: slide along y if the tile 40 units ahead is passable (empty,
				// item, object in state 2 or finished actor).
				if (blockedX == 1 && blockedY == 0) {
					adjTileX = curX / tileWidth;
					adjTileY = newY + (newY > curY ? 40 : -40);
					curTile = (adjTileY / tileHeight) * mapWidth + adjTileX;
					if (cellData[curTile] == DT_DOOR) {
						if (doorStates[cellIndex[curTile]] >= 4) {
							doorStates[cellIndex[curTile]] = 1;
						}
					}
					if (cellData[curTile] == -1 || cellData[curTile] == DT_ITEM ||
							((cellData[curTile] == DT_DOOR) && doorStates[cellIndex[curTile]] == 2) || 
							((cellData[curTile] == DT_ACTOR) && actorMode[cellIndex[curTile]] == 19)) {
						posY = ((mapHeight >> 1) * 128) - newY;
						moved = false;
					}
				}
				else if (blockedY == 1 && blockedX == 0) {
					// Blocked on y only: the same test along x.
					adjTileX = newX + (newX > curX ? 40 : -40);
					curTile = (curY / tileHeight) * mapWidth + (adjTileX / tileWidth);
					if (cellData[curTile] == DT_DOOR) {
						if (doorStates[cellIndex[curTile]] >= 4) {
							doorStates[cellIndex[curTile]] = 1;
						}
					}
					if (cellData[curTile] == -1 || cellData[curTile] == DT_ITEM ||
							((cellData[curTile] == DT_DOOR) && doorStates[cellIndex[curTile]] == 2) || 
							((cellData[curTile] == DT_ACTOR) && actorMode[cellIndex[curTile]] == 19)) {
						posX = newX - ((mapWidth >> 1) * 128);
						moved = false;
					}
				}
			}
			moved = !moved;
		}

		// Refreshed even without input. updateEnemies keeps actors off this tile.
		playerTile = toTileIndex(posX, posY);

		return moved;
		}

	public boolean updateFrame() {
		int upward = 0;
		// With scene 0, updateApproach() runs instead of movePlayer().
		boolean update = scene == 0 ? updateApproach() : movePlayer();
		if (update) {
			swayIndex++;
			if (swayIndex == bobOffsetY.length) {
				swayIndex = 0;
			}
		}

		if (weaponAction > 0) {
			// State 1 steps weaponOffsetY and secondWeaponOffsetY by 4 every 30 animTick up to 8.
			// On weapon 1 each ammo use restarts secondWeaponOffsetY from 0. Running out of ammo
			// above weapon 0 then moves on to state 2.
			if (weaponAction == 1) {
				if (weaponOffsetY == 8 && 
						(weapon != 1 || (weapon == 1) && secondWeaponOffsetY == 8)) {
					weaponOffsetY = 0;
				}
				else {
					if (animTick >= 30) {
						animTick = 0;
						if (weaponOffsetY < 8) {
							weaponOffsetY += 4;
						}
						if (secondWeaponOffsetY < 8) {
							secondWeaponOffsetY += 4;
						}
						if (weapon == 1 && weaponOffsetY == 4 && ammo > 0) {
							consumeAmmo();
							secondWeaponOffsetY = 0;
						}
						if ((weaponOffsetY >= 8 && weapon != 1) || 
								(weapon == 1 && secondWeaponOffsetY >= 8)) {
							weaponAction = 0;
							secondWeaponOffsetY = 8;
							weaponOffsetY = 8;
							if (weapon > 0 && ammo == 0) {
								weaponAction = 2;
							}
						}
					}
				}
			}
			else if (weaponAction == 2) {
				// State 2 raises weaponOffsetY by 8 up to weaponLoweredY, or finds it there, and
				// then changes the weapon. A pending weapon is reached from the one below it.
				if (weaponOffsetY < weaponLoweredY) {
					weaponOffsetY += 8;
				}
				if (weaponOffsetY >= weaponLoweredY) {
					upward = 1;
					weaponAction = 3;
					if (weapon > 0 && ammo == 0) {
						upward = 0;
					}
					if (pendingWeapon != -1) {
						weapon = (byte)(pendingWeapon - 1);
						pendingWeapon = -1;
					}
					changeWeapon(upward == 1);
				}
			}
			else if (weaponAction == 3) {
				if (weaponOffsetY > 8) {
					weaponOffsetY -= 8;
					if (weaponOffsetY <= 8) {
						weaponAction = 0;
						weaponOffsetY = 8;
					}
				}
			}
			update = true;
		}

		if (scene == 1) {
			if (updateDoors()) {
				update = true;
			}
		}
		
		return update;
	}

	public void computeSpriteAngles() {
		int rightAngle, leftAngle, angle, tmpZ = 0, tmpIndex = 0, tmpSize = 0;
		int absDx = 0, absDy = 0, adjAngle = 0, leftEdge = 0, rightEdge = 0, dx = 0, baseFrame = 0;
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

		int viewAngle = 360 - heading;

		if (viewAngle >= 360) {
			viewAngle -= 360;
		}

		// Project each sprite into view space
		for (int i = 0; i < entityCount; i++) {
			if (entityKind[i] == 7 || (entityKind[i] == -1)) {
				continue;
			}
			dx = entityPos[0][i] - posX;
			adjAngle = entityPos[1][i] - posY;
			absDx = Math.abs(dx);
			absDy = Math.abs(adjAngle);

			// Arctangent by table, indexed by the smaller/larger ratio scaled by 1024 so the index
			// stays within 0..1024.
			if (absDx >= absDy) {
				angle = (absDy << 10) / absDx;
				angle = arctanTable[angle];
			}
			else {
				angle = (absDx << 10) / absDy;
				angle = 90 - arctanTable[angle];
			}

			if (adjAngle < 0) {
				if (dx < 0) {
					angle += 180;
				}
				else {
					angle = 360 - angle;
				}
			}
			else if (dx < 0) {
				angle = 180 - angle;
			}
			if (angle < wrapAngle) {
				angle += 360;
			}

			tmpZ = (dx * cosOf(viewAngle) >> 12) - (adjAngle * sintable[viewAngle] >> 12);
			// Stored before the view test so every sorted slot has a current depth.
			depths[i] = (short)tmpZ;

			if (!(angle >= rightAngle) || !(angle <= leftAngle)) {
				continue;
			}

			spritesVisible = true;
			screenX = ((leftAngle - angle) << 8) / viewDistance;
			if (screenX < 0) {
				screenX = 0;
			}
			else if (screenX > 130) {
				screenX = 130;
			}

			if (cellData[entityTile[i]] == DT_ITEM) {
				// Items scale as 15000 / (|3z| + 50), rounded down to even and capped at 33. The
				// vertical offset uses the uncapped value.
				spriteHeights[i] = (short)((15000 / (Math.abs(tmpZ * 3) + 50)) >> 1 << 1);
				spriteBox[i][3] = (143 + spriteHeights[i]) >> 1;

				if (spriteHeights[i] > 33) {
					spriteHeights[i] = 33;
				}

				tmpSize = (itemSizes[entityKind[i]][0] * spriteHeights[i]) / itemSizes[entityKind[i]][1];
			}
			else {
				if (actorMode[cellIndex[entityTile[i]]] == 19) {
					spriteHeights[i] = (short)(15000 / (Math.abs(tmpZ * 4) + 50));
					spriteBox[i][3] = (128 + spriteHeights[i]) >> 1;
					spriteBox[i][3] += 10;

					if (spriteHeights[i] > 25) {
						spriteHeights[i] = 25;
					}
					else if (spriteHeights[i] < 6) {
						spriteHeights[i] = 6;
					}

					baseFrame = 2;
				}
				else {
					baseFrame = 0;
					// Example: z = 100 gives 15000 / 150 = 100. Dying actors cap at 70, others at
					// 100, and all floor at 20.
					spriteHeights[i] = (short)(15000 / (Math.abs(tmpZ) + 50));

					if (actorMode[cellIndex[entityTile[i]]] == 18) {
						if (spriteHeights[i] > 70) {
							spriteHeights[i] = 70;
						}
					}
					else {
						if (spriteHeights[i] > 100) {
							spriteHeights[i] = 100;
						}
					}

					if (spriteHeights[i] < 20) {
						spriteHeights[i] = 20;
					}

					adjAngle = 128 - spriteHeights[i];
					spriteBox[i][3] = 8 + (adjAngle >> 1);
					if (actorMode[cellIndex[entityTile[i]]] == 18) {
						spriteBox[i][3] += deathAnim;
						baseFrame = 1;
					}
				}
				tmpSize = (actorSizes[baseFrame][0] * spriteHeights[i]) / actorSizes[baseFrame][1];
			}

			if (tmpSize > 0) {
				leftEdge = screenX - (tmpSize >> 1);
				rightEdge = screenX + (tmpSize >> 1);
				// columnDepths holds the wall depth per 2-pixel column. A sprite is kept when
				// either edge is on screen with no nearer wall there.
				if ((leftEdge < 0 || leftEdge > 130 || !(columnDepths[leftEdge >> 1] > tmpZ)) && 
						(rightEdge < 0 || rightEdge > 130 || !(columnDepths[(rightEdge >> 1)] > tmpZ))) {
				} 
				else {
					if (cellData[entityTile[i]] == DT_ACTOR) {
						actorState[cellIndex[entityTile[i]]][5] = 1;
					}
					visibleEntities[visibleCount] = (short)i;
					spriteBox[i][0] = screenX;
					spriteBox[i][1] = tmpSize;
					visibleCount++;
				}
			}

			if (cellData[entityTile[i]] == DT_ACTOR && actorMode[cellIndex[entityTile[i]]] < 18 && actorState[cellIndex[entityTile[i]]][5] == 1) {
				if (actorState[cellIndex[entityTile[i]]][10] > angle) {
					if (actorMode[cellIndex[entityTile[i]]] < 5 || (actorMode[cellIndex[entityTile[i]]] > 9 && actorMode[cellIndex[entityTile[i]]] < 14)) {
						actorMode[cellIndex[entityTile[i]]] = (byte)(actorMode[cellIndex[entityTile[i]]] < 5 ? 9 : 17);
					}
				}
				else if (actorState[cellIndex[entityTile[i]]][10] < angle) {
					if ((actorMode[cellIndex[entityTile[i]]] > 5 && actorMode[cellIndex[entityTile[i]]] < 10) ||
							(actorMode[cellIndex[entityTile[i]]] > 13)) {
						actorMode[cellIndex[entityTile[i]]] = (byte)(actorMode[cellIndex[entityTile[i]]] > 13 ? 13 : 5);
					}
				}

				if (actorState[cellIndex[entityTile[i]]][11] < tmpZ && actorMode[cellIndex[entityTile[i]]] < 10) {
					// Growing depth moves modes 2-9 into 10-17, and shrinking depth moves them
					// back, keeping the frame: 5 becomes 13, and 13 becomes 5.
					actorMode[cellIndex[entityTile[i]]] = (byte)(((actorMode[cellIndex[entityTile[i]]] - 2) & 0x07) + 10);
				}
				else if (actorState[cellIndex[entityTile[i]]][11] > tmpZ && actorMode[cellIndex[entityTile[i]]] >= 10) {
					actorMode[cellIndex[entityTile[i]]] = (byte)(((actorMode[cellIndex[entityTile[i]]] - 2) & 0x07) + 2);
				}

				actorState[cellIndex[entityTile[i]]][11] = (short)tmpZ;
				actorState[cellIndex[entityTile[i]]][10] = (short)angle;
			}
		}

		// Sort by depth, farthest first
		for (int i = 0; i < visibleEntities.length - 1; i++) {
			for (int j = i + 1; j < visibleEntities.length; j++) {
				// -1 ends the list. Sorting puts the farthest first, so nearer sprites draw over
				// them.
				if (!(visibleEntities[j] != -1)) {
					break;
				}
				if (depths[visibleEntities[j]] > depths[visibleEntities[i]]) {
					tmpIndex = visibleEntities[j];
					visibleEntities[j] = visibleEntities[i];
					visibleEntities[i] = (short)tmpIndex;
				}
			}
		}
	}

	public void drawSprites(Graphics g) {
		int tmpIndex = 0;
		// Items draw by slot, actors by the actor index in cellIndex.
		for (int i = 0; i < entityCount && visibleEntities[i] != -1; i++) {
			tmpIndex = visibleEntities[i];
			if (cellData[entityTile[tmpIndex]] == DT_ITEM) {
				drawItem(g, tmpIndex);
			}
			else if (cellData[entityTile[tmpIndex]] == DT_ACTOR) {
				drawActor(g, cellIndex[entityTile[tmpIndex]]);
			}
		}
	}

	/** Draws a sprite scaled to its distance, clipped by the wall depths. */
	public void drawItem(Graphics g, int i) {
		try {
			final int middle = spriteBox[i][1] >> 1;
			final byte width = itemSizes[entityKind[i]][0], height = itemSizes[entityKind[i]][1];
			// The buffer is one row taller than the drawn height, and its rows are
			// spriteBox[i][1] wide, matching the scan length passed to drawRGB.
			final int[] pixels = new int[spriteBox[i][1]
			      * (spriteHeights[i] + 1)];
			// Source column step in 8.8 fixed point
			final int step = (width << 8) / spriteBox[i][1];
			int sourceStrip = 0, loop = 0, xxx;
			for (int expand = -middle, usedStrips = 0; usedStrips < spriteBox[i][1]; expand++, usedStrips++, loop++, sourceStrip += step) {
				xxx = spriteBox[i][0] + expand;
				if (xxx >= 0 && xxx <= 130) {
					// Only drawn where the sprite is closer than the wall
					if (depths[i] < columnDepths[xxx >> 1]) {
						// columnDepths is indexed by x >> 1 because each cast column covers two
						// screen pixels; the 0..130 range matches the 66 columns.
						drawScaledStrip(loop, 0, sourceStrip >> 8, spriteHeights[i], entityKind[i],
						      itemPixels, width, height, pixels, 0xFF000000, spriteBox[i][1]);
					}
				} else {
					// Off-screen columns are not written and the index is held back, so visible
					// columns pack from the buffer's left edge; this matches blitX being clamped
					// to 0.
					loop--;
				}
			}
			final int blitX = (xxx = spriteBox[i][0] - middle) < 0 ? 0 : xxx, blitY =
			      spriteBox[i][3] + 15;
			g.drawRGB(pixels, 0, spriteBox[i][1], blitX, blitY, spriteBox[i][1],
			      spriteHeights[i], true);
			g = null;
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws an actor slot scaled to its distance, clipped by the wall depths.
	 */
	private void drawActor(Graphics g, int i) {
		try {
			int sizeIndex, frame, color, x, xxx;
			boolean altVariant = false;
			// A flagged slot is drawn once in the highlight color
			if (actorState[i][6] == 1) {
				color = 0xFF7F5F0F;
				actorState[i][6] = -1;
			} else {
				color = 0xFF000000;
			}
			final int radius = spriteBox[actorSlot[i]][1] >> 1;
			if (actorMode[i] > 17) {
				sizeIndex = actorMode[i] - 17;
				frame = sizeIndex + 11;
			} else {
				sizeIndex = 0;
				if (actorMode[i] < 2) {
					frame = (entityKind[actorSlot[i]] > 1) ? 16 : 1;
				} else {
					final int destOffset, sourceFrame, count;
					if (actorMode[i] < 10) {
						frame = (entityKind[actorSlot[i]] > 1) ? 17 : 2;
						destOffset = 31 * actorSizes[0][0];
						sourceFrame = ((actorMode[i] - 2) & 3) + 4;
						count = 10 * actorSizes[0][0];
					} else {
						altVariant = true;
						frame = (entityKind[actorSlot[i]] > 1) ? 18 : 3;
						destOffset = 30 * actorSizes[0][0];
						sourceFrame = ((actorMode[i] - 2) & 3) + 8;
						count = 11 * actorSizes[0][0];
					}
					// Copies the animation frame into the target frame, from both ends
					xxx = (altVariant ? legRowsAlt : legRows) * actorSizes[0][0] - 1;
					for (x = 0; x < count; x++, xxx--) {
						actorFrames[frame][destOffset + xxx] = actorFrames[sourceFrame][xxx];
						actorFrames[frame][destOffset + x] = actorFrames[sourceFrame][x];
					}
				}
			}
			final byte width = actorSizes[sizeIndex][0], height = actorSizes[sizeIndex][1];
			final int[] atlas = new int[spriteBox[actorSlot[i]][1]
			      * (spriteHeights[actorSlot[i]] + 1)];
			int xstep = (width << 8) / spriteBox[actorSlot[i]][1], sourceStrip = 0;
			// These poses are drawn mirrored
			if ((actorMode[i] > 5 && actorMode[i] < 10)
			      || (actorMode[i] > 13 && actorMode[i] < 18)) {
				// Mirrored poses start at the last source column, step * (width - 1), and walk
				// backwards.
				sourceStrip = xstep * spriteBox[actorSlot[i]][1] - xstep;
				xstep = -xstep;
			}
			xxx = 0;
			for (int expand = -radius, drawn = 0; drawn < spriteBox[actorSlot[i]][1]; expand++, drawn++, xxx++, sourceStrip += xstep) {
				x = spriteBox[actorSlot[i]][0] + expand;
				if ((x >= 0) && (x <= 130)) {
					if (depths[actorSlot[i]] < columnDepths[x >> 1]) {
						drawScaledStrip(xxx, 0, sourceStrip >> 8, spriteHeights[actorSlot[i]],
						      frame, actorFrames, width, height, atlas, color,
						      spriteBox[actorSlot[i]][1]);
					}
				} else {
					// Same packing as in drawItem, so the clamped blitX lines up with the first
					// visible column.
					xxx--;
				}
			}
			final int blitX = (x = spriteBox[actorSlot[i]][0] - radius) < 0 ? 0 : x, blitY =
			      spriteBox[actorSlot[i]][3] + 15;
			g.drawRGB(atlas, 0, spriteBox[actorSlot[i]][1], blitX, blitY,
			      spriteBox[actorSlot[i]][1], spriteHeights[actorSlot[i]], true);
			g = null;
		} catch (final Exception thex) {
			thex.printStackTrace();
		}
	}

	/** Draws the wall columns computed by castRays, two pixels wide each. */
	private void renderColumns() {
		final int length = columnDepths.length;
		for (int i = 0; i < length; i++) {
			// Column i is drawn at x = 2 * i, centred in a 128-pixel band that starts 5 pixels
			// down. Example: a height of 40 gives a top of 49.
			drawColumn(i << 1, ((128 - heights[i]) >> 1) + 5, textureOffsets[i], heights[i], columnTextures[i],
			      wallTextures);
		}
	}

	/**
	 * Casts one ray per column pair across the field of view. For every ray,
	 * the crossings with vertical and horizontal grid lines are followed until
	 * both hit a wall; the nearer hit gives the column's depth, height, texture
	 * and texture offset.
	 */
	public void castRays() {
		final int cellSize = 128;
		final int px = posX;
		final int py = posY;
		// This gives 66 rays, stored at indexes 0..65 and drawn at x 0..130, the same range that
		// sprites are clipped to.
		final int halfColumns = 33;
		int rayAngle = heading;
		int vHitX = 0, vHitY = 0, hHitY = 0, hHitX = 0;
		int lastDepthA = -1, lastDepthB = -1;
		// viewAngle turns the hit back into view space with cosine and sine. This gives
		// the depth along the view direction rather than the ray length, so walls do not bow.
		int viewAngle = 360 - heading;
		if (viewAngle >= 360) {
			viewAngle -= 360;
		}
		// The first ray is the left edge. Sixty-six steps of 1.25 degrees span 82.5 degrees.
		rayAngle += 41;
		if (rayAngle < 0) {
			rayAngle += 360;
		} else if (rayAngle >= 360) {
			rayAngle -= 360;
		}
		int angle = rayAngle;
		// Angle in quarter degrees
		int angle4 = angle << 2;
		for (int column = -halfColumns; column < halfColumns; column++) {
			int complement = 90 - angle;
			if (complement < 0) {
				complement += 360;
			} else if (complement >= 360) {
				complement -= 360;
			}
			int folded, hYStep, hy, hx, hRowOfs, vYRound, vYSign;
			if (angle >= 0 && angle < 180) {
				if (angle >= 90) {
					folded = 90 - (angle - 90);
				} else {
					folded = angle;
				}
				hYStep = cellSize;
				if (py < 0) {
					hy = py + (Math.abs(py) & 0x7f);
				} else {
					// The first horizontal grid line above py. Example: py = 300 gives 300 & 127 =
					// 44, so hy = 384.
					hy = py + (hYStep - Math.abs(py & 0x7f));
				}
				final int offset = (hy - py) * (angle > 90 ? -tanValues[360 - complement] : tanValues[complement]);
				hx = (offset + ((px << 12) + (offset < 0 ? 4096 : 0))) >> 12;
				if (angle % 45 == 0 && angle % 90 != 0) {
					hx++;
				}
				hRowOfs = -1;
				vYRound = 1;
				vYSign = 1;
			} else {
				if (angle < 270) {
					folded = angle - 180;
				} else {
					folded = 90 - (angle - 270);
				}
				hYStep = -cellSize;
				if (py <= 0) {
					hy = py + (hYStep + (Math.abs(py) & 0x7f));
				} else {
					hy = py - Math.abs(py & 0x7f);
				}
				final int offset = (hy - py) * (angle >= 270 ? tanValues[complement] : -tanValues[360 - complement]);
				hx = (offset + ((px << 12) + (offset < 0 ? 4096 : 0))) >> 12;
				hRowOfs = 0;
				vYSign = -1;
				if (angle % 45 == 0 && angle % 90 != 0) {
					hx++;
				}
				vYRound = -1;
			}
			int vXStep, vx, vy, vColOfs, hXSign, hXRound;
			if (angle >= 90 && angle < 270) {
				vXStep = -cellSize;
				if (px <= 0) {
					vx = px + (vXStep + (Math.abs(px) & 0x7f));
				} else {
					vx = px - Math.abs(px & 0x7f);
				}
				final int offset = tanValues[angle >= 180 ? angle - 180 : angle] * (vx - px);
				vy = (offset + ((py << 12) + (offset < 0 ? 4096 : 0))) >> 12;
				vColOfs = -1;
				hXSign = -1;
				if (angle % 45 == 0 && angle % 90 != 0) {
					vy++;
				}
				hXRound = -1;
			} else {
				vXStep = cellSize;
				if (px < 0) {
					vx = px + (Math.abs(px) & 0x7f);
				} else {
					vx = px + (vXStep - Math.abs(px & 0x7f));
				}
				final int offset = tanValues[angle >= 270 ? angle - 180 : angle] * (vx - px);
				vy = (offset + ((py << 12) + (offset < 0 ? 4096 : 0))) >> 12;
				vColOfs = 0;
				hXSign = 1;
				if (angle % 45 == 0 && angle % 90 != 0) {
					vy++;
				}
				hXRound = 1;
			}
			// Both searches step in turn, and the loop ends only once both have met a wall. The
			// clamped row and column keep every index inside cellData.
			int pending = 2;
			boolean vDone = false, hDone = false;
			int vDist = 1073741824;
			int hDist = 1073741824;
			int vCell = 0, hCell = 0;
			while (pending > 0) {
				// Crossings with vertical grid lines
				if (!vDone) {
					int row;
					if (Math.abs(vy % 128) == 0) {
						// The map is centred on the origin with y pointing up, so row 0 is the top
						// row. A crossing exactly on a grid line is moved by vYRound into the cell
						// on the ray's side. Example: with mapWidth 16, x = 0 lies in column 8.
						row = ((mapHeight >> 1) * 128 - (vy + vYRound)) >> 7;
					} else {
						row = ((mapHeight >> 1) * 128 - vy) >> 7;
					}
					if (vy > (mapHeight >> 1) * 128) {
						row = 0;
						vx = vx > 0 ? (mapWidth >> 1) * 128 : -(mapWidth >> 1) * 128;
					}
					final int cellRow = row >= mapHeight ? mapHeight - 1 : row < 0 ? 0 : row;
					final int col = ((vx + (mapWidth >> 1) * 128) >> 7) + vColOfs;
					final int cellCol = col >= mapWidth ? mapWidth - 1 : col < 0 ? 0 : col;
					vCell = cellRow * mapWidth + cellCol;
					if (cellData[vCell] >= 0 || cellData[vCell] == DT_DOOR) {
						final int tableAngle = foldAngle(angle);
						boolean thin = cellData[vCell] == DT_DOOR;
						final int savedY = vy;
						final int savedX = vx;
						if (thin) {
							// Thin cells are tested half a cell further in
							vy += vYSign * tantable[folded + 90] >> 1;
							vx += vXStep >> 1;
							final int inCell = Math.abs(vy & 0x7f);
							if (inCell > doorInsets[cellIndex[vCell]] && inCell < 128 - doorInsets[cellIndex[vCell]]) {
								vy = savedY;
								vx = savedX;
							} else {
								thin = false;
							}
						}
						if (!thin) {
							if (tableAngle >= 9) {
								vDist = Math.abs(Math.abs(vy - py) * invSine[tableAngle]) >> 8;
							} else {
								vDist = Math.abs(vx - px);
							}
							vHitX = vx;
							vHitY = vy;
							vDone = true;
							pending--;
						}
					}
					if (!vDone) {
						vy += vYSign * tantable[folded + 90];
						vx += vXStep;
					}
				}
				// Crossings with horizontal grid lines
				if (!hDone) {
					final int row = (((mapHeight >> 1) * 128 - hy) >> 7) + hRowOfs;
					final int cellRow = row >= mapHeight ? mapHeight - 1 : row < 0 ? 0 : row;
					int col;
					if (hx % 128 == 0) {
						col = ((mapWidth >> 1) * 128 + (hx + hXRound)) >> 7;
					} else {
						col = ((mapWidth >> 1) * 128 + hx) >> 7;
					}
					if (hx < -(mapWidth >> 1) * 128) {
						col = 0;
						hx = -(mapWidth >> 1) * 128;
						hy = hy > 0 ? (mapHeight >> 1) * 128 : -(mapHeight >> 1) * 128;
					}
					final int cellCol = col >= mapWidth ? mapWidth - 1 : col < 0 ? 0 : col;
					hCell = cellRow * mapWidth + cellCol;
					if (cellData[hCell] >= 0 || cellData[hCell] == DT_DOOR) {
						final int tableAngle = foldAngle(angle);
						boolean solid = cellData[hCell] >= 0;
						final int savedX = hx;
						final int savedY = hy;
						if (!solid) {
							// Thin cells are tested half a cell further in
							hx += hXSign * tantable[folded] >> 1;
							hy += hYStep >> 1;
							final int inCell = Math.abs(hx & 0x7f);
							if (inCell > doorInsets[cellIndex[hCell]] && inCell < 128 - doorInsets[cellIndex[hCell]]) {
								hx = savedX;
								hy = savedY;
							} else {
								solid = true;
							}
						}
						if (solid) {
							if (tableAngle <= 81) {
								hDist = Math.abs((hx - px) * invCosine[tableAngle]) >> 8;
							} else {
								hDist = Math.abs(hy - py);
							}
							hHitY = hy;
							hHitX = hx;
							hDone = true;
							pending--;
						}
					}
					if (!hDone) {
						hx += hXSign * tantable[folded];
						hy += hYStep;
					}
				}
			}
			// The vertical hit wins when it is positive and nearer, or when the horizontal
			// distance is 0.
			if (vDist > 0 && vDist < Math.abs(hDist) || hDist == 0) {
				// The texture offset runs from 0 to 31 across a cell.
				textureOffsets[column + 33] = (short) ((vHitY & 0x7f) >> 2);
				vHitX = (((vHitX - px) * cosOf(viewAngle)) >> 12) - (((vHitY - py) * sintable[viewAngle]) >> 12);
				// Example: a depth of 100 gives 15000 / 150 = 100. A depth of 0 gives 300, which
				// is later clamped to 140. The result is always even.
				heights[column + 33] = (short) (((15000 / (Math.abs(vHitX) + 50)) >> 1) << 1);
				columnDepths[column + 33] = (short) vHitX;
				if (cellData[vCell] == DT_DOOR) {
					columnTextures[column + 33] = doorTextures[cellIndex[vCell]];
					// Thin cells shift the offset by 16 - inset / 4. Example: an inset of 32
					// shifts it by 8.
					if (textureOffsets[column + 33] <= 16) {
						textureOffsets[column + 33] += 16 - (doorInsets[cellIndex[vCell]] >> 2);
					} else {
						textureOffsets[column + 33] -= 16 - (doorInsets[cellIndex[vCell]] >> 2);
					}
				} else {
					// A solid cell packs one texture per face. Vertical hits use bits 8..15 when
					// the ray goes left and bits 24..31 when it goes right; horizontal hits use
					// bits 16..23 going up and bits 0..7 otherwise.
					columnTextures[column + 33] = (byte) (vColOfs == -1 ? cellData[vCell] >> 8 & 0xff : cellData[vCell] >> 24 & 0xff);
				}
				lastDepthA = vHitX;
				lastDepthB = -1;
			} else if (vDist != 0 && (hDist <= 0 || hDist >= Math.abs(vDist))) {
				// Equal distances keep the side used by the previous column
				if (vDist > 0 && vDist == hDist && column > -32) {
					if (lastDepthB == -1) {
						textureOffsets[column + 33] = (short) ((vHitY & 0x7f) >> 2);
						vHitX = (((vHitX - px) * cosOf(viewAngle)) >> 12) - (((vHitY - py) * sintable[viewAngle]) >> 12);
						heights[column + 33] = (short) (((15000 / (Math.abs(vHitX) + 50)) >> 1) << 1);
						columnDepths[column + 33] = (short) vHitX;
						if (cellData[vCell] == DT_DOOR) {
							columnTextures[column + 33] = doorTextures[cellIndex[vCell]];
							if (textureOffsets[column + 33] <= 16) {
								textureOffsets[column + 33] += 16 - (doorInsets[cellIndex[vCell]] >> 2);
							} else {
								textureOffsets[column + 33] -= 16 - (doorInsets[cellIndex[vCell]] >> 2);
							}
						} else {
							columnTextures[column + 33] = (byte) (vColOfs == -1 ? cellData[vCell] >> 8 & 0xff : cellData[vCell] >> 24 & 0xff);
						}
						lastDepthA = vHitX;
						lastDepthB = -1;
					} else if (lastDepthA == -1) {
						textureOffsets[column + 33] = (short) ((hHitX & 0x7f) >> 2);
						hHitX = (((hHitX - px) * cosOf(viewAngle)) >> 12) - (((hHitY - py) * sintable[viewAngle]) >> 12);
						heights[column + 33] = (short) (((15000 / (Math.abs(hHitX) + 50)) >> 1) << 1);
						columnDepths[column + 33] = (short) hHitX;
						if (cellData[hCell] == DT_DOOR) {
							columnTextures[column + 33] = doorTextures[cellIndex[hCell]];
							if (textureOffsets[column + 33] <= 16) {
								textureOffsets[column + 33] += 16 - (doorInsets[cellIndex[hCell]] >> 2);
							} else {
								textureOffsets[column + 33] -= 16 - (doorInsets[cellIndex[hCell]] >> 2);
							}
						} else {
							columnTextures[column + 33] = (byte) (hRowOfs == -1 ? cellData[hCell] >> 16 & 0xff : cellData[hCell] & 0xff);
						}
						lastDepthA = -1;
						lastDepthB = hHitX;
					}
				}
			} else {
				textureOffsets[column + 33] = (short) ((hHitX & 0x7f) >> 2);
				hHitX = (((hHitX - px) * cosOf(viewAngle)) >> 12) - (((hHitY - py) * sintable[viewAngle]) >> 12);
				heights[column + 33] = (short) (((15000 / (Math.abs(hHitX) + 50)) >> 1) << 1);
				columnDepths[column + 33] = (short) hHitX;
				if (cellData[hCell] == DT_DOOR) {
					columnTextures[column + 33] = doorTextures[cellIndex[hCell]];
					if (textureOffsets[column + 33] <= 16) {
						textureOffsets[column + 33] += 16 - (doorInsets[cellIndex[hCell]] >> 2);
					} else {
						textureOffsets[column + 33] -= 16 - (doorInsets[cellIndex[hCell]] >> 2);
					}
				} else {
					columnTextures[column + 33] = (byte) (hRowOfs == -1 ? cellData[hCell] >> 16 & 0xff : cellData[hCell] & 0xff);
				}
				lastDepthA = -1;
				lastDepthB = hHitX;
			}
			// Clamps the height to 12..140 whatever the depth, including a depth of 0.
			if (heights[column + 33] < 12) {
				heights[column + 33] = 12;
			} else if (heights[column + 33] > 140) {
				heights[column + 33] = 140;
			}
			// Next ray, 1.25 degrees further
			angle4 -= 5;
			// 1440 quarter degrees make a full turn.
			if (angle4 < 0) {
				angle4 += 1440;
			}
			angle = angle4 >> 2;
			if (angle < 0) {
				angle += 360;
			}
		}
	}

	/** Fills the ceiling and the floor. */
	private void drawHorizon(Graphics g) {
		final int color = g.getColor();
		g.setColor(0x808080);
		// The ceiling starts at y = 36, below the top HUD. The floor leaves 42 rows at the bottom.
		g.fillRect(0, 36, screenWidth, (screenHeight >> 1) - 36);
		g.setColor(0x333333);
		g.fillRect(0, (screenHeight >> 1), screenWidth,
		      (screenHeight >> 1) - 42);
		g.setColor(color);
	}

	/** Renders a string of our game bitmap font. */
	private void drawGlyphs(Graphics g, byte[] glyphs, int x, int y, int padn) {
		for (int i1 = 0; i1 < glyphs.length; i1++)
			if (glyphs[i1] >= 0) {
				// The font atlas holds 12 glyphs of 6 by 8 pixels per row, with a scan length of
				// 72. Example: glyph 14 starts at offset 12 + 576 = 588. Negative codes leave a
				// blank gap.
				final int atlasX = (glyphs[i1]) % 12 * 6;
				final int atlasRow = ((glyphs[i1]) / 12 * 12 * 6) * 8;
				g.drawRGB(pixel_data[13], atlasX + atlasRow, 12 * 6, x + (i1) * (6 + padn), y, 6,
				      8, true);
			}
	}

	/** Renders a number right-aligned at xpos. */
	private void drawNumber(Graphics g, int n, int xpos, int ypos, int padn) {
		byte[] w;
		int num = 0;
		int i1 = 0;
		if (n >= 0 && n < 2) {
			// Glyph code = digit + 35. Zero needs this case because the counting loop finds no
			// digits for it. A negative n draws nothing.
			w = new byte[] { (byte)(n + 35) };
			num = 1;
		} else {
			for (i1 = 1; i1 <= n; i1 *= 10)
				num++;
			w = new byte[num];
			i1 = 0;
			for (int i = 1; i1 < num; i1++, i *= 10)
				w[num - i1 - 1] = (byte)(n / i % 10 + 35);
		}
		// Right alignment counts 6 pixels per digit and ignores padn.
		drawGlyphs(g, w, xpos - num * 6, ypos, padn);
		w = null;
	}

	/** Renders the HUD: weapon banner, ammo counter, health bar and frames. */
	private void drawHud(Graphics g) {
		int i = 0, i0 = 0, i1 = 0, bgidx, numx = 118;
		// Weapons 0 and 1 share background image 0.
		bgidx = ((weapon == 0) ? 0 : weapon - 1);

		g.setColor(0);
		g.fillRect(0, topFrameHeight, 132, stripHeight + 1);
		g.fillRect(0, screenHeight - bottomFrameHeight - stripHeight, 132, stripHeight);

		g.drawImage(bg_images[bgidx], 0, topFrameHeight, Graphics.TOP | Graphics.LEFT);
		// Up to three ammo digits, right to left; zero still shows one digit
		for (i1 = 0, i = 1; i1 < 3; i1++, i *= 10)
			if (i <= ammo || ammo == 0 && i == 1) {
				// The digit strip is 60 pixels wide and holds ten 6-pixel digits. Ammo of 1000 or
				// more shows only its lowest three digits.
				i0 = ammo / i % 10;
				g.drawRGB(pixel_data[10], i0 * 6, 60, numx - i1 * 6, topFrameHeight, 6, 8,
				      false);
			}
		i0 = screenHeight - (bottomFrameHeight + stripHeight);
		// The bar has 23 segments at full health. Example: health 100 draws segments at x = 14 to
		// 124.
		i = 23 * health / 100;
		g.drawImage(g_images[8], 3, i0, Graphics.TOP | Graphics.LEFT);
		for (int seg = 0; seg < i; seg++) {
			g.drawImage(g_images[9], seg * 5 + 14, i0, Graphics.TOP | Graphics.LEFT);
		}
		g.drawImage(g_images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(g_images[3], 0, screenHeight - bottomFrameHeight, Graphics.TOP | Graphics.LEFT);
	}

  /**
   * Full-screen help page: white background, 19 px black top bar and 19 px blue (0x0000CC) bottom
   * bar. titleLabels needs at least four entries. Colour is restored, the font is not.
   */
  private void drawTitlePage(Graphics graphics)
  {
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    int i = graphics.getColor();
    graphics.setFont(font);
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, this.screenWidth, 19);
    graphics.setColor(204);
    graphics.fillRect(0, this.screenHeight - 19, this.screenWidth, 19);
    graphics.setColor(16777215);
    int k = font.stringWidth(this.titleLabels[0]);
    graphics.drawString(this.titleLabels[0], this.screenWidth - k >> 1, 3, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(0);
    k = font.stringWidth(this.titleLabels[1]);
    graphics.drawString(this.titleLabels[1], this.screenWidth - k >> 1, (this.screenHeight >> 1) - 10, Graphics.TOP | Graphics.LEFT);
    k = font.stringWidth(this.titleLabels[2]);
    graphics.drawString(this.titleLabels[2], 3, this.screenHeight - 16, Graphics.TOP | Graphics.LEFT);
    k = font.stringWidth(this.titleLabels[3]);
    graphics.drawString(this.titleLabels[3], this.screenWidth - k - 3, this.screenHeight - 16, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(i);
  }

  private void clearScreen(Graphics graphics) {
    int i = graphics.getColor();
    graphics.setColor(0);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    graphics.setColor(i);
  }

  private void drawCursor(Graphics graphics, int x, int y) {
    graphics.drawImage(this.g_images[7], x, y, Graphics.TOP | Graphics.LEFT);
  }

  private void drawContinuePrompt(Graphics graphics) {
    int i = graphics.getColor();
    int x = 0;
    int y = 0;
    int shadeWidth = 0;
    int shadeHeight = 0;
    clearScreen(graphics);
    graphics.setColor(16777215);
    graphics.drawRect(2, 29, this.screenWidth - 5, 111);
    // When continuesLeft is negative only the heading (entry 0) is drawn, lowered to y 64.
    for (int entry = 0; (entry < 4) && ((entry <= 0) || (this.continuesLeft >= 0)); entry++) {
      x = (this.screenWidth - 6 * this.continueGlyphs[(entry % 4)].length >> 1) + (entry == 1 ? 3 : 4);
      int shadeColor;
      if (entry == 0) {
        y = this.continuesLeft < 0 ? 64 : 40;
        shadeColor = 0x11000000;
      } else if (entry == 1) {
        y = 61;
        shadeColor = 0xAA000000;
        drawNumber(graphics, this.continuesLeft + 1, 123, 61, 0);
      } else {
        y = 51 + entry * 15;
        shadeColor = 0xAA000000;
      }
      drawGlyphs(graphics, this.continueGlyphs[(entry % 4)], x, y, 0);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      // dim the entries that are not selected
      if ((entry > 1) && (entry - 2 != this.menuCursor)) {
        shadeWidth = 6 * this.continueGlyphs[(entry % 4)].length;
        shadeHeight = 8;
        int[] shade = new int[shadeWidth * shadeHeight];
        for (int i6 = 0; i6 < shade.length; i6++) {
          shade[i6] = shadeColor;
        }
        graphics.drawRGB(shade, 0, shadeWidth, x, y, shadeWidth, shadeHeight, true);
      }
    }

    graphics.drawImage(this.g_images[3], 0, this.screenHeight - this.bottomFrameHeight, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(i);
  }

  private void drawResults(Graphics graphics) {
    // Counters are read as milliseconds; rounds below 12 use elapsed, later rounds totalTime,
    // and both become whole seconds.
    int i = graphics.getColor();
    int k = (int)((this.currentRound < 12 ? this.elapsed : this.totalTime) / 1000L);

    // write hours, minutes and seconds as glyph codes
    int m = 3600; int n = 0;
    for (int j = 0; j < 3; j++) {
      if (j == 0) {
        this.resultGlyphs[0][(12 + n)] = (byte)(35 + k / m % 10);
        n += 2;
      } else {
        this.resultGlyphs[0][(12 + n)] = (byte)(35 + k / m / 10);
        this.resultGlyphs[0][(13 + n)] = (byte)(35 + k / m % 10);
        n += 3;
      }
      k %= m;
      m /= 60;
    }
    clearScreen(graphics);
    graphics.setColor(16777215);
    graphics.drawRect(2, 29, this.screenWidth - 5, 111);
    // Centres the heading plus one glyph; widths assume 6 px per glyph.
    int i1 = (this.screenWidth - 6 * (this.resultGlyphs[5].length + 1) >> 1) + 5;
    int i2;
    if (this.currentRound < 12) {
      drawGlyphs(graphics, this.resultGlyphs[5], i1, 40, 0);
      // Rounds shown as 1 to 9 take one glyph after the heading, 10 and up take two.
      drawNumber(graphics, this.currentRound + 1, i1 + 6 * (this.resultGlyphs[5].length + (this.currentRound < 9 ? 1 : 2)), 40, 0);
    } else {
      i2 = (this.screenWidth - 6 * this.finalGlyphs.length >> 1) + 5;
      drawGlyphs(graphics, this.finalGlyphs, i2, 40, 0);
    }

    i2 = 0;
    // Label rows run from resultGlyphs[2] to length-3, 11 px apart, lining up with the three value
    // rows at y 63, 74 and 85.
    for (int j = 2; j < this.resultGlyphs.length - 2; j++) {
      drawGlyphs(graphics, this.resultGlyphs[j], 15, 63 + i2 * 11, 1);

      i2++;
    }
    drawNumber(graphics, this.currentRound < 12 ? this.kills : this.totalKills, 117, 63, 0);
    drawNumber(graphics, this.currentRound < 12 ? this.pickups : this.totalPickups, 117, 74, 0);
    drawNumber(graphics, this.currentRound < 12 ? this.roundScore : this.totalScore, 117, 85, 0);

    drawGlyphs(graphics, this.resultGlyphs[0], this.screenWidth - 6 * this.resultGlyphs[0].length >> 1, 103, 0);

    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    graphics.setColor(i);
    graphics.drawImage(this.g_images[3], 0, this.screenHeight - this.bottomFrameHeight, Graphics.TOP | Graphics.LEFT);
  }

  private void drawVictory(Graphics graphics) {
    int i = graphics.getColor();
    Font oldFont = graphics.getFont();
    Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    drawGlyphs(graphics, this.victoryGlyphs, this.screenWidth - 6 * this.victoryGlyphs.length >> 1, 78, 1);

    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    graphics.setFont(smallFont);
    graphics.setColor(16777215);
    graphics.drawString(this.victoryPrompt, this.screenWidth - smallFont.stringWidth(this.victoryPrompt) >> 1, 118, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(i);
    graphics.setFont(oldFont);
  }

  private void drawWeapon(Graphics graphics) {
    // swayIndex selects the per-frame sway and bob offsets from swayOffsetX and bobOffsetY, so
    // both arrays must be at least as long.
    int i = this.screenWidth - this.weaponWidth + this.swayOffsetX[this.swayIndex] + 2;
    int j = this.screenHeight - this.weaponHeight - (this.bottomFrameHeight + this.stripHeight) + this.bobOffsetY[this.swayIndex] + this.weaponOffsetY;
    if (this.weapon < 2) {
      graphics.setClip(i, j, this.weaponWidth, this.weaponHeight);

      // The clip stays at the target cell while the image shifts left one weaponWidth, so the
      // strip's second cell is what shows.
      graphics.translate(-this.weaponWidth, 0);
      graphics.drawImage(this.weaponImage, i, j, Graphics.TOP | Graphics.LEFT);
      graphics.translate(this.weaponWidth, 0);
      if (this.weapon == 1) {
        // Looks 7 entries back and 1 forward in the offset tables, wrapping around the table
        // length.
        int k = this.swayIndex - 7 < 0 ? this.swayOffsetX.length + this.swayIndex - 7 : this.swayIndex - 7;

        int m = this.swayIndex + 1 >= this.swayOffsetX.length ? this.swayIndex + 1 - this.swayOffsetX.length : this.swayIndex + 1;
         j = this.screenHeight - this.weaponHeight - (this.bottomFrameHeight + this.stripHeight) + this.bobOffsetY[k] + (this.weaponAction > 1 ? this.weaponOffsetY : this.secondWeaponOffsetY);

        graphics.setClip(this.swayOffsetX[m] - 2, j, this.weaponWidth, this.weaponHeight);
        graphics.drawImage(this.weaponImage, this.swayOffsetX[m] - 2, j, Graphics.TOP | Graphics.LEFT);
      }
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    } else {
      graphics.drawImage(this.weaponImage, i, j, Graphics.TOP | Graphics.LEFT);
    }

    if (this.crosshair < 2)
      graphics.drawImage(this.g_images[(this.crosshair == 0 ? 10 : 11)], this.screenWidth - this.crosshairSize >> 1, 19 + (128 - this.crosshairSize >> 1), Graphics.TOP | Graphics.LEFT);
  }

  public void paint(Graphics graphics)
  {
    try
    {
      // A splash image, while set, replaces every other screen.
      if (this.splashImage != null)
        graphics.drawImage(this.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      else {
        if (this.eventState == 0) {
          // A failure while drawing one of these screens is swallowed so the frame below is still
          // drawn.
          try {
            switch (this.menuPage) {
            case -3:
              // While in transition the screen is rendered once into the off-screen buffer and
              // only re-rendered after dirtyFlag is set again; otherwise the cached image is
              // copied.
              if (this.inTransition) {
                if (this.dirtyFlag) {
                  drawResults(this.bufferGraphics);
                  this.dirtyFlag = false;
                }
                graphics.drawImage(this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
              } else {
                drawResults(graphics);
              }break;
            case -4:
              if (this.inTransition) {
                if (this.dirtyFlag) {
                  drawContinuePrompt(this.bufferGraphics);
                  this.dirtyFlag = false;
                }
                graphics.drawImage(this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
              } else {
                drawContinuePrompt(graphics);
              }break;
            case -1:
              graphics.drawImage(this.g_images[4], 0, 26, Graphics.TOP | Graphics.LEFT);
              // cursorOffsets holds five x offsets followed by five y offsets, so menuCursor must
              // stay within 0..4.
              drawCursor(graphics, 10 + this.cursorOffsets[this.menuCursor], this.cursorOffsets[(this.menuCursor + 5)] + 1);
              break;
            case -2:
              drawTitlePage(graphics);
              break;
            case 2:
            case 3:
              {
                int i = graphics.getColor();
                graphics.setColor(0);
                graphics.fillRect(0, 26, 132, 118);
                graphics.setColor(i);
                graphics.drawImage(this.g_images[(this.menuPage == 2 ? 5 : 6)], 0, 27, Graphics.TOP | Graphics.LEFT);
              }
            }
          }
          catch (Exception ex) {
          }
          // The help page covers the whole screen, so it gets no frame or side panels.
          if (this.menuPage != -2) {
            graphics.drawImage(this.g_images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.g_images[3], 0, this.screenHeight - this.bottomFrameHeight, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.g_images[1], -this.slideOffset, 26, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(this.g_images[2], 66 + this.slideOffset, 26, Graphics.TOP | Graphics.LEFT);
          }
        } else if (this.eventState >= 1) {
          if (this.scene == 0) {
            if (this.inTransition) {
              if (this.dirtyFlag) {
                if ((this.actionCode != -15) && (this.actionCode != -14))
                  paintApproach(this.bufferGraphics);
                if (this.currentRound == 12) {
                  drawVictory(this.bufferGraphics);
                }
                this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                drawWeapon(this.bufferGraphics);
                drawHud(this.bufferGraphics);
                this.dirtyFlag = false;
              }
              graphics.drawImage(this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
              if ((this.actionCode != -15) && (this.actionCode != -14))
                paintApproach(graphics);
              if (this.currentRound == 12) {
                drawVictory(graphics);
              }
              graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
              drawWeapon(graphics);
              drawHud(graphics);
            }
          } else if (this.inTransition) {
            if (this.dirtyFlag) {
              drawHorizon(this.bufferGraphics);
              // frameBuffer is a 132 x 98 block drawn at y 36, so it needs at least 12936 entries.
              this.bufferGraphics.drawRGB(this.frameBuffer, 0, 132, 0, 36, 132, 98, true);
              if (this.spritesVisible)
                drawSprites(this.bufferGraphics);
              drawWeapon(this.bufferGraphics);
              drawHud(this.bufferGraphics);

              this.dirtyFlag = false;
            }
            graphics.drawImage(this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          } else {
            drawHorizon(graphics);
            graphics.drawRGB(this.frameBuffer, 0, 132, 0, 36, 132, 98, true);
            if (this.spritesVisible)
              drawSprites(graphics);
            drawWeapon(graphics);
            drawHud(graphics);
            // soundMessageTimer counts down only on frames painted directly, not on buffered ones.
            if (this.soundMessageTimer > 0) {
              drawGlyphs(graphics, this.soundMessages[this.shotSoundsOff], this.shotSoundsOff == 0 ? 30 : 27, 40, 0);

              graphics.setClip(0, 0, screenWidth, screenHeight);
              this.soundMessageTimer = (byte)(this.soundMessageTimer - 1);
            }
          }
          // fill the overlay from both ends towards the middle
          if (this.hitFlash > 0) {
            // overlayPixels is indexed like a full 132-wide screen, starting at row 36 (offset
            // 4752). Writes reach index 17688, so the array must hold at least 17689 entries.
            int i = 0; int j = 132 * 98; int k = 36 * 132; int m = k + j; while (i < j) {
              this.overlayPixels[(k++)] = this.fillColor;
              this.overlayPixels[(m--)] = this.fillColor; i++; }
            graphics.drawRGB(this.overlayPixels, 4752, 132, 0, 36, 132, 98, true);
          } else if (this.gameState == 2) {
            // Starts at row 26 (offset 3432) and fills 59 rows from each end of the 118-row block.
            // Writes reach index 19007, so the array must hold at least 19008 entries.
            int i = 0; int j = 59 * 132; int k = 26 * 132; int m = 132 * 144 - 1; while (i < j) {
              this.overlayPixels[(k++)] = this.fillColor;
              this.overlayPixels[(m--)] = this.fillColor; i++; }
            graphics.drawRGB(this.overlayPixels, 3432, 132, 0, 26, 132, 118, true);
            drawGlyphs(graphics, this.fade == 1 ? this.resultGlyphs[1] : this.resultGlyphs[6], this.fade == 1 ? 21 : 18, 78, 0);

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
          }
        }

        // The two side panels open from the centre (66 is half of 132) by slideOffset each.
        if ((this.eventState != 0) && (this.actionCode != -1) && (this.actionCode != -11) && (this.actionCode != -10))
        {
          graphics.drawImage(this.g_images[1], -this.slideOffset, 26, Graphics.TOP | Graphics.LEFT);
          graphics.drawImage(this.g_images[2], 66 + this.slideOffset, 26, Graphics.TOP | Graphics.LEFT);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace(); } 
  }
}
