import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every field is static, so all instances of this canvas share one game state.
 */
public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Names are picked by position, so inserting or reordering entries changes what every index
	 * refers to. There are 39 entries, indices 0 to 38.
	 */
	private static String[] resourceNames = {"t0", "m0", "m1", "m2", "m3_0", "m4_0", "m4_1", "m5_0", "m5_1",
			"m5_2", "m5_3", "m5_4", "m5_5", "m5_6", "m5_7", "m5_8", "m5_9", "m6_0", "m6_1", "m6_2", "m6_3", "m6_4",
			"m6_5", "m7", "m8", "m9", "m10", "m11_0", "m11_1", "m12", "m13_1", "m13_2", "m3_1", "m3_2", "m3_3", "m3_4",
			"m4_2", "m7_0", "m11_2"};
	private static Graphics screenGraphics;
	private static int state;
	static int subState;
	private static boolean stateChanged;
	static int stateTicks;
	private static boolean suspended = false;
	static Sprite[] sprites;
	static Sprite[] levelSprites;
	static Animation[] animations;
	/**
	 * Ring buffer of ten packed entries, each holding a state in the low byte and a sub-state in
	 * the next byte; see pushState and popState.
	 */
	private static short[] stateStack = new short[10];
	private static int stateStackTop;
	static int cameraX;
	static int cameraY;
	static int volume = 50;
	private static boolean soundEnabled = true;
	private static boolean vibrationEnabled = false;
	private static boolean musicPlaying = false;
	private static boolean soundQueued = false;
	private static boolean keyLocked = false;
	private static int keyCode;
	private static int lastKeyCode;
	private static boolean keyDown;
	private static int[] fireKeyMasks = {524288, 2, 512, 128, 512};
	private static int[] selectKeyMasks = {524288, 2, 512, 128, 256};
	private static int keyMask;
	private static boolean keyRepeat = false;
	private static int repeatDelay;
	private static int[] backKeyMasks = {524288, 2};
	private static int heldMask;
	static boolean showSoftkeys = false;
	private static boolean interrupted;
	private static Image bufferImage;
	static Graphics bufferGraphics;
	private static int bufferWidth;
	private static int bufferHeight;
	private static byte[] mapData;
	private static int mapWidth;
	private static short[] tileIndices;
	private static byte[] tileFlags;
	private static int mapHeight;
	/**
	 * Fixed capacity of 40 sprites; the matching count must stay within it.
	 */
	private static Sprite[] spritePool = new Sprite[40];
	private static int spriteCount;
	/**
	 * Fixed capacity of 50 entities; the matching count must stay within it.
	 */
	private static Entity[] entityPool = new Entity[50];
	private static int entityCount;
	private static short[] tileAttributes;
	private static boolean[] tileVisited;
	private static short[] tileLinks;
	private static int[] layerOffsets;
	private static byte[] layerFlags;
	private static int[] scrollX;
	private static int[] scrollY;
	private static int[] scrollSpeedX;
	private static int[] scrollSpeedY;
	private static int[] scrollLimits;
	private static boolean mapLoaded = false;
	private static boolean mapDirty = false;
	/**
	 * Each entry is a list of steps of varying length. Some entries are empty arrays rather than
	 * null, so a reader must handle zero steps.
	 */
	private static int[][][] scriptTable = {{{3, 1, 0, 0, -1, 2}, {4, 0, 0, 64, 80, -1}, {6, 1, 3}},
			{{1, 1, 1}, {2, 1, 2, 0, -1, 10}, {3, 1, 3, 8, -1, 2}, {3, 1, 4, 4, -1, 2}, {0, 1, 5}}, new int[0][],
			{{8, 18}, {18, 0}, {18, 1}, {18, 2}, {0, 15, 16}, {0, 2, 2}, {0, 0, 0}, {0, 3, 3}, {0, 11, 11}, {0, 12, 12},
			{0, 13, 13}, {0, 14, 14}, {0, 16, 15}, {0, 17, 17}, {0, 18, 18}, {3, 3, 1, 22, 0, 2}, {3, 3, 0, 1, 0, 2},
			{17, 2}, {3, 27, 0, 3, -1, 2}, {3, 27, 2, 10, -1, 2}, {3, 27, 3, 11, -1, 2}, {3, 27, 6, 13, 0, 2},
			{3, 27, 9, 19, -1, 2}, {3, 28, 0, 7, -1, 2}, {3, 28, 1, 9, -1, 2}, {3, 28, 5, 17, -1, 2}, {14, 13}, {17, 5},
			{17, 9}, {14, 14}, {6, 21, 0}},
			{{8, 10}, {3, 3, 1, 22, 0, 2}, {3, 3, 0, 1, 0, 2}, {2, 1, 2, 0, -1, 10}, {17, 2}, {17, 8}},
			{{17, -1}, {17, 15}, {8, 10}, {3, 3, 1, 22, 0, 2}, {3, 3, 0, 1, 0, 2}, {2, 1, 2, 0, -1, 10}, {17, 2},
			{17, 8}}, {{3, -1, -1, 22, -1, -1}, {3, -1, -1, 1, -1, -1}, {16, -1, -1, -1}, {0, 4, -1}, {0, 5, -1}},
			{{17, -1}, {8, 6}, {13, 26, -1}, {17, 14}, {0, 4, 4}, {0, 9, 9}, {0, 10, 10}, {17, 7}, {11, -1, -1},
			{12, -1}, {17, 17}, {17, 6}},
			{{3, 23, -1, 5, 0, 9}, {17, 13}, {17, 3}, {3, 27, 1, 6, -1, 2}, {6, 2, 1}, {17, 4}},
			{{3, 23, -1, 5, 0, 9}, {11, -1, -1}, {12, -1}, {17, 17}, {17, 13}, {17, 3}, {3, 27, 1, 6, -1, 2}, {6, 2, 1},
			{17, 4}}, {{3, -1, -1, 5, -1, -1}, {0, 4, -1}, {0, 5, -1}, {0, 9, -1}, {0, 10, -1}},
			{{17, -1}, {17, -1}, {2, 1, 2, 0, -1, 10}, {17, 11}}, new int[0][],
			{{4, 15, 5, 0, 0, -1}, {4, 1, 3, 0, 0, -1}, {4, 6, 3, 0, 0, -1}, {4, 7, 3, 0, 0, -1}, {4, 3, 11, 0, 0, -1},
			{4, 4, 7, 0, 0, -1}, {4, 5, 7, 0, 0, -1}, {4, 10, 3, 0, 0, -1}, {4, 18, 13, 0, 0, -1}, {4, 2, 10, 0, 0, -1}},
			{{5, 30, 0, 0, 130, 1}, {5, 30, 1, 8, 2, 1}, {5, 31, 0, 1, 2, 1}, {5, 31, 1, 4, 2, 1}, {5, 31, 6, 14, 2, 1},
			{5, 31, 3, 9, 2, 1}, {5, 31, 4, 10, 2, 1}, {5, 31, 5, 12, 2, 1}, {5, 31, 2, 7, 2, 1}, {5, 31, 10, 22, 2, 1},
			{5, 31, 11, 23, 2, 1}, {5, 31, 12, 26, 2, 1}, {5, 31, 13, 27, 2, 1}, {5, 31, 14, 28, 2, 1},
			{5, 31, 7, 15, 2, 1}, {5, 31, 8, 19, 2, 1}, {5, 31, 9, 20, 2, 1}}, new int[0][], new int[0][],
			{{0, 0, 0}, {0, 1, 5}}, {{3, -1, -1, 0, -1, -1}, {4, 0, -1, -1, -1, -1}},
			{{0, 15, 16}, {0, 2, 2}, {0, 0, 0}, {0, 1, 5}, {0, 3, 3}, {0, 11, 11}, {0, 12, 12}, {0, 13, 13},
			{0, 14, 14}, {0, 16, 15}, {0, 17, 17}, {0, 4, 4}, {0, 5, 5}, {0, 9, 9}, {0, 10, 10}, {6, 20, 0}},
			{{17, -1}, {17, -1}, {17, 16}, {8, 10}, {17, -1}, {17, -1}, {17, -1}}, new int[0][]};
	private static int scriptIndex;
	private static int scriptStep;
	private static int scriptTimer;
	private static int scriptTarget;
	private static int scriptParam;
	private static boolean scriptEnabled = true;
	private static int[][] menuEntries;
	static int menuSelection;
	private static int[][] menuLayouts = {{1, -1, 45, 3, 13, 8, 4, -2, 5, 6, 7, 1, -1}, {1, -1, 10, 9, 25, 47, -1, -1},
			{1, 26, 24, 25, 1, -1}, {1, 32, 24, 25, 1, 0}, {1, 27, 24, 25, 1, -1}, {1, 32, 24, 25, 1, 0},
			{1, -1, 29, 33, 71, 73, 31, 1, 0}, {1, 46, 47, 48, 49, 1, 0}, {9, -1, 26, 27, 28, -2, -2, 1, 0},
			{1, -1, 11, 29, 5, 12, 7, 1, -1}, {1, 26, 24, 25, 1, -1}, {1, -1, 3, 94, 4, 5, 6, 7, 1, -1},
			{1, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 1, 0}};
	private static int[][] menuFrames = {{0, 0, 0, 0, 130, 5, 1}, {0, 0, 0, 0, 130, 5, 1}, {0, 0, 0, 0, 80, 5, 0},
			{0, 0, 0, 0, 80, 5, 1}};
	private static int menuX;
	private static int menuY;
	private static int menuWidth;
	private static int menuHeight;
	private static boolean menuVisible;
	private static boolean menuScrolling = false;
	private static boolean menuLocked = false;
	private static boolean menuClosing = false;
	private static boolean menuOpening = false;
	private static int fadeLevel = -128;
	private static boolean fading = false;
	private static int[] palette;
	private static int textX;
	private static int textY;
	private static String resourceName;
	private static InputStream resourceStream;
	private static byte[] readBuffer = new byte[1];
	private static boolean firstRead = true;
	private static boolean streamOpen = false;
	private static byte[][] soundData;
	private static int soundIndex;
	private static Player mediaPlayer;
	private static int[] queuedSounds = {-1, -1};
	private static boolean soundLoaded = false;
	private static byte[][] textData = new byte[19][];
	private static short[][] textOffsets = new short[19][];
	private static int textCount;
	private static boolean textCached = true;
	private static int textLine;
	private static int textLineCount;
	private static byte fontHeight;
	private static byte fontSpacing;
	private static byte fontBaseline;
	private static int particleCount;
	/**
	 * Particle arrays share one index and hold at most 100 particles.
	 */
	private static int[] particleX = new int[100];
	private static int[] particleY = new int[100];
	private static byte[] particleLife = new byte[100];
	private static int effectCount;
	/**
	 * The effect arrays are parallel, indexed together, and hold at most 10 effects.
	 */
	private static int[] effectX = new int[10];
	private static int[] effectY = new int[10];
	private static int[] effectSpeedX = new int[10];
	private static int[] effectSpeedY = new int[10];
	private static byte[] effectType = new byte[10];
	private static byte[] effectFrame = new byte[10];
	private static byte[] effectTimer = new byte[10];
	private static byte effectCursor;
	private static int[] effectColor = new int[10];
	private static int numberLength;
	private static byte[] digitBuffer = new byte[10];
	private static byte[] hexDigits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
	private static int digitCount;
	private static int numberX;
	private static int numberY;
	private static int numberAnchor;
	private static long[] timers = new long[20];
	/**
	 * The millisecond clock is truncated to its low 32 bits, so the seed differs between runs but
	 * can be negative.
	 */
	private static int randomSeed = (int) System.currentTimeMillis();
	static int[] clipRect = new int[4];
	private static short[] collisionMap = null;
	static int[] hitPoint = new int[2];
	private static int hitDistance;
	static int playerX;
	static int playerY;
	private static int playerSpeedX;
	private static int playerSpeedY;
	private static Entity targetEntity = null;
	private static int targetX;
	private static int targetY;
	private static int jumpHeight;
	private static int jumpTimer;
	private static int fallSpeed;
	private static int groundY;
	private static int[] bounds = new int[4];
	private static boolean onGround = false;
	static short[][] frameData;
	private static int[][] collisionBoxes = null;
	static Animation currentAnimation = null;
	private static int animationFrame;
	private static Entity heldEntity = null;
	private static int heldTimer;
	static byte[][] saveSlots = null;
	private static byte[][] saveBackup = null;
	/**
	 * Names and dates are 16 bytes per slot for the same three slots.
	 */
	private static byte[][][] slotNames = new byte[3][1][16];
	private static byte[][][] slotDates = new byte[3][1][16];
	static int[] slotValues = {200, 200, 200};
	private static byte[][][] slotData;
	private static byte[] slotFlags;
	private static byte[] recordBuffer;
	private static boolean saveEnabled;
	private static byte[] settingsData;
	static byte[][] recordData;
	private static short[][] recordOffsets;
	private static boolean recordsLoaded;
	private static int recordCount;
	private static int recordSize;
	private static int[] recordIds;
	private static int hudOffset;
	private static int hudX;
	private static int hudY;
	private static Sprite[] hudSprites;
	private static int hudFrame;
	private static Sprite iconSprite;
	private static int iconFrame;
	private static boolean iconVisible;
	private static int iconX;
	private static int iconY;
	private static Entity focusEntity;
	private static int focusIndex;
	private static int lives;
	private static boolean gameOver;
	private static boolean levelComplete;
	private static int bonusTimer;
	private static boolean bonusActive;
	private static int bonusValue;
	static boolean bossActive;
	private static int bossIndex;
	private static int bossState;
	private static int bossTarget;
	private static int bossHealth;
	private static int bossTimer;
	private static int bossX;
	private static boolean bossVisible;
	private static int bossY;
	private static int bossSpeed;
	private static int bossPhase;
	static boolean cutsceneActive;
	private static int cutsceneStep;
	private static boolean cutsceneWaiting;
	private static int cutsceneTimer;
	private static int dialogIndex;
	private static boolean dialogVisible;
	private static int dialogLine;
	private static boolean dialogScrolling;
	private static int dialogX;
	private static int dialogY;
	private static int[] dialogLines;
	private static boolean dialogFinished;
	static boolean tutorialActive;
	static int tutorialStep;
	private static boolean hintVisible;
	private static boolean hintEnabled;
	private static boolean autoSave;
	private static int selectedItem;
	private static int selectedWeapon;
	private static int itemCount;
	private static boolean inventoryEnabled;
	private static int[] equipped;
	private static int[] inventory;
	private static boolean weaponsEnabled;
	private static int[] ammo;
	private static int weaponIndex;
	private static int weaponTimer;
	private static boolean reloading;
	private static int[][] weaponStats;
	private static int[] currentWeaponStats;
	private static int[][] upgradeLevels;
	private static int upgradeIndex;
	private static int[] upgradeCosts;
	private static int money;
	private static int shopIndex;
	private static boolean shopOpen;
	static Entity[][][] entityLayers;
	private static Entity[][][] backgroundLayers;
	private static int[][][][] layerPositions;
	private static Entity[][][] foregroundLayers;
	private static Entity[][][] enemyLayers;
	private static Entity[][][] itemLayers;
	static Entity[][][] triggerLayers;
	private static Entity[][][] doorLayers;
	private static Entity[][][] platformLayers;
	private static int[][][][] platformPaths;
	static Entity hero;
	static Entity[] heroParts;
	static int heroState;
	private static Entity[][][] hazardLayers;
	private static Entity[][][] decorationLayers;
	private static short[] spawnTable;
	private static short[][] spawnGroups;
	private static int spawnIndex;
	private static int spawnTimer;
	private static byte[][][] levelScripts;
	private static int[][] waypoints;
	private static int[][] checkpoints;
	private static byte[] levelFlags;
	private static byte[][][] roomData;
	static int[][] roomBounds;
	static int roomX;
	static int roomY;
	private static int roomIndex;
	static int roomWidth;
	static int roomHeight;
	private static boolean roomChanged;
	private static boolean roomLocked;
	private static int nextRoom;
	static int levelIndex;
	private static int pendingLevel;
	private static int levelTimer;
	private static int loadedLevel;
	private static int[][][] levelTable;
	static int levelCount;
	private static byte[] loadSteps;
	private static int loadTarget;
	private static boolean loadFailed;
	private static byte[] keyActions;
	private static byte[] keyDirections;
	private static int menuRows;
	private static int loadProgress;
	private static int menuColumns;
	private static byte[][] actionTable;
	private static int pendingAction;
	private static boolean actionQueued;
	private static boolean actionsEnabled;
	private static int[] actionParams;
	static boolean demoMode;
	private static byte[] scoreDigits;
	private static int[] highScores;
	private static byte[] highScoreNames;
	private static int[] levelScores;
	private static boolean[] levelUnlocked;
	private static byte[] levelRatings;
	private static long[] levelTimes;
	private static int score;
	private static int displayedScore;
	private static int combo;
	private static int comboTimer;
	static Entity cursorEntity;
	private static int cursorIndex;
	private static boolean cursorVisible;
	private static boolean cursorLocked;
	private static int dragIndex;
	private static int dropIndex;
	private static boolean dragging;
	private static int dragX;
	private static int dragY;
	private static Entity draggedEntity;
	private static int shakeX;
	private static int shakeY;
	private static int shakeTimer;
	private static int flashTimer;
	private static int flashColor;
	private static short[] messageIds;
	private static boolean[] messageShown;
	private static byte[] messageQueue;
	private static int messageCount;
	private static byte[] messageTimes;
	private static int messageTimer;
	private static int messageIndex;
	private static byte[] achievementFlags;
	private static byte[] achievementProgress;
	private static byte difficulty;
	static int gameMode;
	private static short[] routeTable;
	private static boolean routeActive;
	private static int routeTimeout;
	static int enemyCount;
	static Entity[] enemies;
	private static int projectileCount;
	private static Entity[] projectiles;
	private static Entity lastHit;
	private static int hitCount;
	private static int[] hitTimers;
	static int killCount;
	static int enemyTotal;
	private static int spawnDelay;
	private static Entity spawnedEntity;
	private static byte[][] enemyData;
	static int[] stats;
	static boolean statsChanged;
	private static boolean statsVisible;
	static boolean bonusLevel;
	static boolean secretFound;
	static boolean allSecretsFound;
	private static int[] statValues;
	private static int[] statTargets;
	private static int statIndex;
	static int[][] itemStats;
	private static int[] itemPrices;
	private static int[] itemCounts;
	private static int[] itemIds;
	private static int[] itemTimers;
	private static boolean[] itemOwned;
	private static Entity[] pickups;
	private static int pickupCount;
	static Entity activePickup;
	private static int pickupX;
	private static int pickupY;
	private static int pickupTimer;
	private static int pickupType;
	static int coins;
	private static int coinTimer;
	private static int coinFrame;
	private static boolean coinsVisible;
	private static int arrowX;
	private static int arrowY;
	private static boolean arrowVisible;
	static int exitX;
	static int exitY;
	private static boolean exitOpen;
	static int[][] exitLinks;
	private static int[] exitStates;
	private static Animation[] exitAnimations;
	static Entity[] exitEntities;
	static int[] exitParams;
	private static Entity lastExit;
	private static int warpX;
	private static int warpY;
	private static int[] warpTargets;
	private static byte[][][] warpData;
	private static int[] warpTimes;
	private static int[] warpOrder;
	private static GameCanvas instance;
	private static Thread gameThread;
	/**
	 * Volatile, so a write from one thread is seen by the other without locking. The class runs
	 * its own thread as well as receiving paint calls.
	 */
	private static volatile boolean painting;
	private static boolean running;
	private static boolean visible;
	private static long lastPaintTime;
	static long frameDelta;
	private static int[] frameTimes;
	static int screenWidth;
	static int screenHeight;
	private static int frameCount;
	private static int fps;
	private static int keyState;
	private static int keysPressed;
	private static int keysReleased;
	private static int[] keyHistory;
	private static boolean hideNotified;
	private static long lastFrameTime;
	private static Graphics clipGraphics;

	static {
		// Three save slots of 100 bytes each, alongside one flag byte per slot.
		slotData = new byte[3][1][100];
		slotFlags = new byte[3];
		recordBuffer = null;
		saveEnabled = true;
		settingsData = null;
		recordsLoaded = false;
		hudOffset = 0;
		hudSprites = null;
		iconSprite = null;
		iconVisible = false;
		focusEntity = null;
		focusIndex = -1;
		lives = 2;
		gameOver = false;
		levelComplete = false;
		bonusActive = false;
		bossActive = false;
		bossIndex = -1;
		bossState = -1;
		bossTarget = -1;
		bossHealth = 62;
		bossVisible = true;
		dialogScrolling = false;
		dialogLines = new int[8];
		dialogFinished = false;
		tutorialActive = false;
		hintVisible = false;
		hintEnabled = true;
		autoSave = true;
		selectedItem = -1;
		selectedWeapon = -1;
		itemCount = 0;
		inventoryEnabled = true;
		equipped = new int[4];
		inventory = new int[8];
		weaponsEnabled = true;
		ammo = new int[7];
		weaponIndex = -1;
		weaponTimer = 0;
		// currentWeaponStats starts as the same array as row 0 of weaponStats, not a copy, so a
		// write through either name is seen through the other.
		currentWeaponStats = (weaponStats = new int[2][9])[0];
		upgradeLevels = new int[2][8];
		upgradeIndex = -1;
		upgradeCosts = null;
		shopIndex = -1;
		shopOpen = false;
		spawnIndex = 0;
		spawnTimer = 0;
		roomChanged = false;
		roomLocked = false;
		nextRoom = -1;
		loadedLevel = -1;
		levelTable = null;
		loadSteps = new byte[3];
		loadTarget = -1;
		loadFailed = false;
		keyActions = new byte[]{-1, 0, -1, 8, -1, -1, -1, -1, -1, -1};
		keyDirections = new byte[]{1, 1, 1, 1, 1, 1, 0, 1, -1, -1};
		menuRows = 7;
		menuColumns = 9;
		actionTable = new byte[][]{{0, 0, 0}, {0, 4, 0}, {1, 1, 1}, {2, 5, 2}, {3, 4, 0}, {4, 0, 0}, {4, 5, 0},
				{5, 0, 0}, {5, 1, 0}};
		pendingAction = -1;
		actionQueued = false;
		actionsEnabled = true;
		actionParams = new int[6];
		demoMode = false;
		cursorIndex = -1;
		cursorVisible = false;
		cursorLocked = false;
		dragIndex = -1;
		dropIndex = -1;
		dragging = false;
		draggedEntity = null;
		difficulty = 3;
		routeTable = null;
		routeActive = false;
		routeTimeout = 500;
		enemies = new Entity[30];
		projectiles = new Entity[70];
		lastHit = null;
		hitTimers = new int[8];
		spawnedEntity = null;
		enemyData = null;
		stats = new int[5];
		statsChanged = false;
		statsVisible = false;
		bonusLevel = false;
		secretFound = false;
		allSecretsFound = false;
		statValues = new int[9];
		itemStats = null;
		itemPrices = null;
		itemCounts = null;
		itemIds = null;
		itemTimers = null;
		itemOwned = null;
		pickups = null;
		activePickup = null;
		coinsVisible = true;
		exitOpen = false;
		exitLinks = null;
		exitStates = null;
		exitAnimations = null;
		exitEntities = null;
		exitParams = new int[5];
		lastExit = null;
		warpTargets = new int[9];
		warpData = null;
		warpTimes = null;
		warpOrder = null;
		new Entity(-256, new int[2]);
		frameTimes = new int[3];
		keyHistory = new int[5];
		hideNotified = false;
		clipGraphics = null;
	}

	// Saves the current state and sub-state on a ring buffer of ten entries.
	private static void pushState() {
		// The index advances before the write, so the top always points at the newest entry. Since
		// the top starts at 0, the first push lands in slot 1. After slot 9 it wraps to 0, so an
		// eleventh push overwrites the oldest entry.
		if (stateStackTop >= 9) {
			stateStackTop = 0;
		} else {
			stateStackTop++;
		}
		// Packs the state into the low byte and the sub-state into the next byte. For example,
		// state 4 and sub-state 3 give 0x0304 = 772. Both values must lie in 0 to 255: a state
		// above 255 spills into the sub-state bits, and any higher sub-state bits are lost.
		stateStack[stateStackTop] = (short) (state | subState << 8);
	}

	// Restores the last saved state and sub-state, wrapping around the ring buffer.
	private static void popState() {
		int mask = 255;
		// The short is cast to byte and then masked with 255, which keeps only bits 0 to 7; the
		// sub-state takes bits 8 to 15 the same way. The masks undo the sign extension, so an
		// entry of 0x8304 still gives state 4 and sub-state 131.
		state = (byte) stateStack[stateStackTop] & mask;
		subState = (byte) (stateStack[stateStackTop] >>> 8) & mask;
		// Steps back only after reading, and wraps from 0 to 9. Popping more times than pushing
		// therefore walks into older or never-written slots; an unwritten slot reads as state 0,
		// sub-state 0.
		if (stateStackTop > 0) {
			stateStackTop--;
		} else {
			stateStackTop = stateStack.length - 1;
		}
	}

	/**
	 * Saves the current state on the ring buffer, then installs the new state and sub-state.
	 */
	private static void changeState(int newState, int newSubState) {
		// Only entering state 2 stops sound here; every other state keeps what is playing.
		if (newState == 2) {
			stopSound();
		}
		// This must run before the assignments below, so the saved entry is the state being left
		// and popState can return to it.
		pushState();
		state = newState;
		subState = newSubState;
		// The flag and the zeroed tick count mark a fresh entry into the new state, even when the
		// state number is unchanged.
		stateChanged = true;
		stateTicks = 0;
	}

	/**
	 * Enters a state at sub-state 0, saving the previous one so it can be restored.
	 */
	static void switchState(int newState) {
		changeState(newState, 0);
	}

	private static void setSubState(int newSubState) {
		// Even a sub-state change pushes a stack entry and resets stateTicks. When the current
		// state is 2, it also stops sound again.
		changeState(state, newSubState);
	}

	/**
	 * Clears the screen and draws the menu backdrop when its sprite is present, then sets the menu
	 * state.
	 */
	private static void redrawMenu(boolean selectFirst) {
		// With no sprite in slot 1 the drawing is skipped, but the menu state below is still set.
		if (sprites[1] != null) {
			screenGraphics.setColor(0);
			// The clear covers a fixed 128 by 160 area, and 64, 80 is its centre. A screen of
			// another size is not fully covered.
			screenGraphics.fillRect(0, 0, 128, 160);
			sprites[1].drawFrame(13, 64, 80, 0);
		}
		// selectFirst passes 0 and otherwise passes 1 as the second argument.
		setMenuState(0, selectFirst ? 0 : 1, true);
	}

	/**
	 * Frees frame set 1 of the first level sprite sheet, silences sound and switches to state 4
	 * with the requested level pending.
	 */
	private static void resetLevel(int level) {
		Sprite sheet = levelSprites[0];
		int group = 1;
		Sprite target = sheet;
		// Release the frames of the second frame set before loading.
		if (group < target.frameSetCount && target.frameSets != null && target.frameSets[group] != null) {
			// Nulls each frame before dropping the array, so any other holder of the same inner
			// array also loses its references to the frames.
			for (int index = 0; index < target.frameSets[group].length; index++) {
				target.frameSets[group][index] = null;
			}

			target.frameSets[group] = null;
		}

		// Sound has to be stopped here, because changeState(4, 0) only stops it when entering
		// state 2.
		stopSound();
		changeState(4, 0);
		// The level to load is stored here rather than loaded now. loadProgress starts again from
		// 0, so loading restarts from the beginning even if an earlier load was part way through.
		pendingLevel = level;
		loadProgress = 0;
	}
}
