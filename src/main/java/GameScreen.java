import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen extends GameCanvas implements Runnable
{
	public long current_time = 0L;
	// distance from the viewer to the projection plane
	public int player_proj_dist = 128;
	public int[][] vertexGrid;
	public int[][] edgeGrid;
	public int[][] faceGrid;
	public int vertexCount;
	public int edgeCount;
	public int faceCount;
	public Sprite[] worldSprites;
	public Sprite[] viewSprites;
	public Sprite[] screenSprites;
	public int[][] transformMatrix;
	private boolean[] visibleFlags;
	private boolean[] drawnFlags;
	public Vector objectList;
	public Vector renderList;
	public int objectCount;
	public int student_max_form;
	public int[][] objectBounds;
	private boolean[] keyStates;
	private Image backgroundImage;
	private Image overlayImage;
	private byte currentTrack = -1;
	private Player stream_intro;
	private Player stream_game;
	private byte anim_seq;
	private byte anim_frame;
	private byte[][] anims;
	private int frameCounter = 0;
	private int varWidth;
	private int varHeight;
	private int scrollX = 0;
	private int scrollY = 0;
	private byte menuIndex;
	private byte menuCount;
	private byte menuTop;
	private byte menuState;
	private short textOffset;
	private byte gameState;
	private byte prevGameState;
	private short posX;
	private short posZ;
	private boolean paused;
	private long lastTickTime;
	private int tickCount;
	private byte levelIndex;
	private byte lives;
	private byte difficulty;
	public int view_v;
	private byte RET_TO_MENU_DIST;
	private short heading;
	public int speed;
	public int maxSpeed;
	public byte gear;
	public int IMG_WAY_SPACING;
	public int IMG_WAY_WIDEST_LINE;
	public byte laneIndex;
	public int distanceTravelled;
	public int score = 0;
	public int bestScore = 0;
	private byte steerDir;
	private byte throttleDir;
	private byte soundVolume;
	private byte vibraOn;
	private byte language;
	private byte selectedItem;
	private byte scrollStep;
	private int messageTimer;
	public int world_depth = 0;
	private int cameraX;
	private int cameraZ;
	private boolean running = false;
	public int cameraAngle;
	public int cameraHeight;
	public byte viewMode;
	private int[][] pixel_data;
	public int[] zBuffer;
	public int[] all_polys;
	public int[][] polyVertices;
	public short[] polyDepths;
	public short[] polyOrder;
	public short[][] polyTexCoords;
	public byte[] polyTextures;
	public short[] wallX;
	public short[] wallZ;
	public short[] wallHeight;
	public byte[] wallType;
	public byte[] wallColor;
	public byte[] wallFlags;
	public byte[] tileTypes;
	public byte[] tileFlags;
	public byte tileCount;
	public byte[][] levelMap;
	public byte[] levelRow;
	public short[] objectX;
	public short[] objectZ;
	public short[][] objectPaths;
	public int[][] objectStates;
	public short[] objectAngles;
	public int cam_far;
	public short[] spriteX;
	public short[] spriteY;
	public int[][] spriteRects;
	public byte spriteCount;
	public short[] spriteIds;
	public byte[][] spriteFrames;
	public int[][] textureData;
	public short[][] textureRows;
	public long[] recordTimes;
	private byte[] saveData;
	private byte saveVersion;
	public Image textureImage;
	public int[][] fontGlyphs;
	private byte[][] fontWidths;
	private byte[] fontMap;
	private String[] menuLabels;
	private String[] helpLabels;
	private byte[][] menuItems;
	private byte[][] menuLinks;
	private int[][] menuRects;
	private int[][] r1;
	private byte[][] textLines;
	private int[] IMAGE_DATA_OFFSETS;
	private int[] RSCI_DATA_OFFSETS;
	private int[] RSC__DATA_OFFSETS;
	private int scene_progress;
	private int anim_time_static = -1;
	private short fadeLevel;
	private long animStartTime;
	private int animDuration;
	private byte transitionStep;
	private byte menu_exit_anim;
	private byte pendingState = -1;
	private boolean menu_is_challenges;
	private byte loadStep = 0;
	private int loadProgress;
	private int loadTotal;
	private int popupTimer;
	private int boost_cmds;
	private short[][] trackSegments;
	private byte[] segmentTypes;
	private byte[][] segmentData;
	private int segmentIndex;
	private int segmentOffset;
	private int segmentLength;
	private int curveAmount;
	private int hillAmount;
	private int roadOffset;
	private boolean crashed;
	private byte crashTimer;
	private byte boostTimer;
	private byte boostCount;
	private byte hitCount;
	private byte blinkTimer;
	private byte[] cheat_buff;
	private byte last_oid;
	private int[] readBuff;
	private byte cheatIndex;
	private Image[] g_images;
	private byte cam_scale;
	private Image[] bg_images;
	private byte cam_left;
	private Hashtable resourceCache;
	private boolean soundEnabled = false;
	private boolean vibrationEnabled = false;
	private boolean gameOver;
	private boolean just_started_flag;
	private boolean levelComplete;
	private boolean newRecord;
	private byte[] rmsBuffer;
	private byte[] textBuffer;
	private String statusText;
	private long statusTime;
	private Image canvas_off_screen_img;
	private boolean initial;
	private boolean redrawAll;
	private Graphics canvas_off_screen_gfx;
	private Image logo_img;
	private int splashDuration = 1700;
	public int[] tanValues;
	public short[] sintable;
	public int[] tantable;
	public short[] sine;
	public short[] inrangeindex;
	public int[][] PROJECTION_MATRIX;
	public short[][] presTable;
	public short[] intanro;
	public short[] cstable;

	public GameScreen()
	{
		// false keeps key events going to the key callbacks.
		super( false );
		setFullScreenMode( true );

		varWidth = 132;
		varHeight = 176;
		view_v = 32;
		cam_far = 159;
		world_depth = 2772;
		cam_scale = 26;
		cam_left = 10;
		student_max_form = 0;

		buildSineTable();

		boost_cmds = 0;

		IMAGE_DATA_OFFSETS = new int[]{
			173, 23409, 23569, 23618, 24162, 
			26470, 42050, 57366, 72682, 73686,
			74690, 75694, 75779, 75927, 76075,
			78127, 80179, 82231, 84283, 91455 };
		RSCI_DATA_OFFSETS = new int[]{ 77, 2295, 4621 };
		RSC__DATA_OFFSETS = new int[]{ 101,1833 };
		pixel_data = new int[ 16 ][];

		// One int per screen pixel: 132 * 176 = 23232.
		readBuff = new int[varWidth * varHeight];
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
			copyStrided( temp_a[0],pixel_data[0], 0,132,132);
			// Offsets count pixels in a sheet 132 wide: 132*26 starts row 26, +66 its right half,
			// and 132*144 starts row 144. Strip heights 26 + 118 + 32 make 176 rows.
			copyStrided( temp_a[0],pixel_data[1], 132*26,66,132);
			copyStrided( temp_a[0],pixel_data[2], 132*26 + 66,66,132);
			copyStrided( temp_a[0],pixel_data[3], 132*144,132,132);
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

			RET_TO_MENU_DIST = 32;

			IMG_WAY_SPACING = 10;
			IMG_WAY_WIDEST_LINE = 12;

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

		initMenuLabels();

		scene_progress = 0;
		menu_exit_anim = (byte)-2;
		anim_time_static = 0;
		menu_is_challenges = false;

		// Screen corners clockwise from top-left: row 0 holds the x values, row 1 the y values.
		r1 = new int[2][4];
		r1[0][0] = 0;
		r1[0][1] = varWidth;
		r1[0][2] = varWidth;
		r1[0][3] = 0;
		r1[1][0] = 0;
		r1[1][1] = 0;
		r1[1][2] = varHeight;
		r1[1][3] = varHeight;

		cheat_buff = new byte[ 5 ];
		cheat_buff[ 0 ] = 42;
		cheat_buff[ 1 ] = 35;
		cheat_buff[ 2 ] = 0;
		cheat_buff[ 3 ] = 0;
		cheat_buff[ 4 ] = 35;

		last_oid = 0;
		just_started_flag = false;
		levelComplete = false;

		startMusic();

		try
		{
			// Same 132x176 as varWidth x varHeight. On failure both fields stay null.
			canvas_off_screen_img = Image.createImage( 132, 176 );
			canvas_off_screen_gfx = canvas_off_screen_img.getGraphics();
		}
		catch ( Exception ex )
		{

		}

		initial = true;
		redrawAll = true;
		anim_seq = 0;
		anims = new byte[2][];
		anims[0] = new byte[]{ (byte)7,(byte)2,(byte)18,(byte)9,(byte)47,(byte)2,(byte)9,(byte)10,(byte)29,(byte)22,(byte)5,(byte)12 };
		anims[1] = new byte[]{ (byte)7,(byte)2,(byte)18,(byte)9,(byte)47,(byte)2,(byte)26,(byte)9,(byte)10,(byte)29,(byte)22,(byte)5,(byte)12 };
		// logo_img stays null if /logo.png cannot be loaded.
		try {logo_img = Image.createImage("/logo.png");}
		catch (Exception e){}
 	}

	public void startMusic()
	{
		try
		{
			InputStream is;
			is = getClass().getResourceAsStream( "/0.amr" );

			// If creation fails, the start() below meets the old stream_intro, null on the first
			// call, and its empty catch absorbs the exception.
			stream_intro = Manager.createPlayer( is, "audio/amr" );

			stream_intro.prefetch();
			// play the music five times
			stream_intro.setLoopCount( 5 );

			// close source streams
			is.close();

			is = null;
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}

		try
		{
			// The loop count is already set; a started Player rejects setLoopCount.
			stream_intro.start();
		}
		catch ( Exception e ) { }
	}


	// builds the full-circle sine table (one entry per degree) from the quarter-wave table
	public void buildSineTable()
	{
		makeSineTable();

		sintable = new short[ 360];
		short i = (short)0;

		// Quadrant symmetry: sin(90+i) = sin(90-i), sin(180+i) = -sin(i), sin(270+i) = -sin(90-i).
		// sine has 91 entries, so sine[90 - i] is valid at i = 0. Example: sintable[120] =
		// sine[60] = 3547.
		for ( ; (int)i < 90; i += (short)1 )
		{
			sintable[(int)i] = sine[(int)i];
			sintable[(int)i + 90] = sine[90 - (int)i];
			sintable[(int)i + 180] = (short)-sine[(int)i];
			sintable[(int)i + 270] = (short)-sine[90 - (int)i];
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
		intanro = null;
		cstable = null;
		inrangeindex = null;
	}


	public void buildTrigTables()
	{
		// buildSineTable released sine, and the loops below index it. cstable goes through cosOf,
		// which reads sintable, so buildSineTable must run first.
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
		intanro = new short[ 91];

		// Starts at 1 because sine[0] is 0, so intanro[0] stays 0. Values are 256/sin(i), from
		// 14768 at 1 degree down to 256 at 90, so they fit a short.
		for ( int i = 1; i < intanro.length; i++ )
			intanro[i] = (short) ( ( 1 << 20 ) / sine[i] );

		// 2^20 / cos
		cstable = new short[ 91];

		// Runs 0..89 because cos 90 is 0, so cstable[90] stays 0. cstable[0] = 256 and cstable[89]
		// = 14768.
		for ( int i = 0; i < intanro.length - 1; i++ )
			cstable[i] = (short) ( ( 1 << 20 ) / cosOf( i ) );

		inrange();

		sine = null;
	}

	// arctangent lookup: the index is tan * 1024, the value the angle in degrees (0..45)
	public void inrange()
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
		inrangeindex = new short[ 1025];

		for ( int v = 0; v <= 1024; v++ )
		{
			// At most one step per v, which holds because consecutive bounds differ by at least
			// 18. bounds[45] is reached only at v = 1024, so the read never passes the table. The
			// angle is rounded down: v = 512 (tan 0.5) gives 26.
			if ( v >= bounds[angle + 1] )
			{
				angle++;
			}

			inrangeindex[v] = (short) angle;
		}
	}

	// rows of source offsets (scaled by 32) for widths rml, rml + 2, ... up to rho
	public void mk_pres_table( int rml, int rho, int step )
	{
		// One row per width w = rml + 2r, from rml up to rho in steps of 2. rho must not be below
		// rml, and rml must not be 0 or row 0 divides by zero.
		int rows = ( ( rho - rml ) >> 1 ) + 1;
		// Scratch row of 2*rows entries, reused for every row. Each row keeps min(w, 2*rows)
		// entries.
		short[] row = new short[ rows << 1];
		int count = 0;
		presTable = new short[ rows][];

		for ( int r = 0; r < rows; r++ )
		{
			for ( int c = 0; c < rows << 1; c++ )
			{
				// Maps column c onto source 0..step-1. pos < step exactly while c < w, and pos
				// never decreases with c, so the kept entries are always the leading ones of the
				// buffer. Example: step 4, w 4 gives 0, 32, 64, 96.
				int pos = c * step / ( ( r << 1 ) + rml );

				if ( pos < step )
				{
					row[c] = (short) ( pos << 5 );
					count++;
				} else
				{
					row[c] = -1;
				}
			}

			presTable[r] = new short[ count];

			for ( int c = 0; c < count; c++ )
				presTable[r][c] = row[c];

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
		
		PROJECTION_MATRIX[0][0] = rotate_c;
		PROJECTION_MATRIX[0][2] = sintable[ax];
		PROJECTION_MATRIX[2][0] = (-sintable[ax]);
		PROJECTION_MATRIX[2][2] = rotate_c;
	}

	/**
	 * Rotates x and z by the first three rows and adds row 3 as translation. y is only shifted
	 * <<12 to match the 4096 scale, so column 1 of op is ignored. The result has point.length
	 * entries, and any past index 2 stay 0.
	 */
	public int[] trans_vctr( int[] point, int[][] op )
	{
		int[] y = new int[ point.length];

		y[0] = ( point[0] * op[0][0] + point[1] * op[1][0] + point[2] * op[2][0] + op[3][0] );
		y[1] = ( point[1] << 12 );
		y[2] = ( point[0] * op[0][2] + point[1] * op[1][2] + point[2] * op[2][2] + op[3][2] );

		return y;
	}

	/**
	 * 4096 on the diagonal, zero elsewhere. On a 4x3 matrix, row 3, the translation row read by
	 * trans_vctr, becomes all zero.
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
				return (int) y;
			else
				x = y;
		}
	}

	/**
	 * Plane of a triangle, seen from a viewer at distance pers.
	 * coords[0] becomes -1 for a back face.
	 */
	public Sprite planeFromTriangle( Sprite[] tri, int pers )
	{
		int[] v = new int[ 9];
		Sprite plane = new Sprite();

		v[0] = tri[0].coords[0] >> 12;
		v[1] = tri[0].coords[1] >> 12;
		v[2] = tri[0].coords[2] >> 12;
		v[3] = tri[1].coords[0] >> 12;
		v[4] = tri[1].coords[1] >> 12;
		v[5] = tri[1].coords[2] >> 12;
		v[6] = tri[2].coords[0] >> 12;
		v[7] = tri[2].coords[1] >> 12;
		v[8] = tri[2].coords[2] >> 12;
		// Plane coefficients in whole units after the >>12: coords[0..2] are the normal and
		// coords[3] the determinant of the three vertices, the plane's offset from the origin.
		plane.coords[0] = v[1] * ( v[5] - v[8] ) - v[4] * ( v[2] - v[8] ) + v[7] * ( v[2] - v[5] );
		plane.coords[1] = -( v[0] * ( v[5] - v[8] ) - v[3] * ( v[2] - v[8] ) + v[6] * ( v[2] - v[5] ) );
		plane.coords[2] = v[0] * ( v[4] - v[7] ) - v[3] * ( v[1] - v[7] ) + v[6] * ( v[1] - v[4] );
		plane.coords[3] = v[0] * ( v[4] * v[8] - v[7] * v[5] ) - v[3] * ( v[1] * v[8] - v[7] * v[2] ) + v[6] * ( v[1] * v[5] - v[4] * v[2] );

		// The sign of the determinant depends on vertex order and on which side of the plane the
		// origin lies. Only a positive value goes on; anything else is rejected below.
		if ( plane.coords[3] > 0 )
		{
			int len = isqrt( (long)plane.coords[0] * plane.coords[0] + plane.coords[1] * plane.coords[1] + plane.coords[2] * plane.coords[2] );

			// A degenerate triangle has a zero normal. Its raw coefficients stay unnormalized and
			// no back-face test runs, but coords[1] and coords[3] are still overwritten below.
			if ( len != 0 )
			{
				// Scale the normal to length 4096, the 12-bit fixed point of the tables. Example:
				// normal (3,0,4), len 5, becomes (2457,0,3276).
				plane.coords[0] = ( plane.coords[0] << 12 ) / len;
				plane.coords[1] = ( plane.coords[1] << 12 ) / len;
				plane.coords[2] = ( plane.coords[2] << 12 ) / len;
				plane.coords[3] = ( plane.coords[3] << 12 ) / len;

				if ( plane.coords[2] >= 0 )
				{
					// The divisor is the length of the normal just scaled, about 4096, so the
					// result is c*pers + d back in whole units.
					plane.coords[0] = ( plane.coords[2] *  pers + plane.coords[3] ) / isqrt( (long) plane.coords[0] * plane.coords[0] + plane.coords[1] * plane.coords[1] + plane.coords[2] * plane.coords[2] );
				} else
				{
					plane.coords[0] = -1;	//BackFace
				}
			}

			// Midpoint of the first and third vertices. Only x and z are used, so coords[1] and
			// coords[3] both end up as its horizontal distance from the origin, replacing the y
			// normal and the offset.
			v[0] = ( v[0] + v[6] ) >> 1;
			v[1] = ( v[1] + v[7] ) >> 1;
			v[2] = ( v[2] + v[8] ) >> 1;
			plane.coords[3] = distance2D( v[0], v[2] );
			plane.coords[1] = plane.coords[3];
		} else
		{
			// Rejected plane: coords[0] is -1 here, as for a back face, and coords[3] is
			// -0x0FFFFFFF.
			plane = new Sprite( 0, 0, 0 );
			plane.coords[0] = -1;
			plane.coords[1] = -1;
			plane.coords[2] = -1;
			plane.coords[3] = -0x0FFFFFFF;
		}

		return plane;
	}

	/**
	 * x*x + z*z is formed in int before the cast, so it must fit an int. |x| and |z| below 32768
	 * is enough.
	 */
	public int distance2D( int x, int z )
	{
		return isqrt( (long) ( x * x + z * z ) );
	}

	public void allocPolyBuffer()
	{
		// Dropping the old reference first lets it be collected if the new allocation runs short
		// of memory.
		all_polys = null;
		all_polys = new int[ 14256];
	}
	
}
