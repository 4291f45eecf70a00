import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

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
	// static fields
	/**
	 * state selects which screen paint updates and draws, and subState is the step within that
	 * screen. The run loop ends when state becomes 99.
	 */
	private static int gameState;
	static int subState;
	private static boolean needsRedraw;
	static int frameCounter;
	private static boolean resumePending = false;
	static Sprite[] spriteSheets;
	static Sprite[] fonts;
	static Position[] sprites;
	/**
	 * Ring buffer of ten packed entries, each holding a state in the low byte and a sub-state in
	 * the next byte; see pushState and popState.
	 */
	private static short[] stateStack = new short[10];
	private static int stateStackTop;
	static int paintCount;
	static int spareCounter;
	static int volume = 50;
	private static boolean titleMusicPending = true;
	private static boolean busy = false;
	private static boolean gameOver = false;
	private static boolean loadingDone = false;
	private static boolean keyLocked = false;
	private static int lastGameState;
	private static int fadeTimer;
	private static boolean showPauseScreen;
	// key sequences for the hidden menu
	private static int[] cheatKeys = {524288, 2, 512, 128, 512};
	private static int[] exitKeys = {524288, 2, 512, 128, 256};
	private static int exitKeyProgress;
	private static boolean cheatsOn = false;
	private static int cheatProgress;
	private static int[] toggleKeys = {524288, 2};
	private static int toggleProgress;
	static boolean animating = false;
	private static boolean drawingTitle;
	private static Image mapBuffer;
	static Graphics mapGraphics;
	private static int bufferWidth;
	private static int mapBufferHeight;
	private static byte[] keyframeData;
	private static int keyframeScriptCount;
	private static short[] keyframeScripts;
	private static byte[] keyframeEntryCounts;
	private static int frameTicks;
	/**
	 * Fixed capacity of 40 sprites; the matching count must stay within it.
	 */
	private static Sprite[] keyframeSheets = new Sprite[40];
	private static int keyframeActorCount;
	/**
	 * Fixed capacity of 50 entities; the matching count must stay within it.
	 */
	private static Entity[] keyframeActors = new Entity[50];
	private static int keyframeEntryCount;
	private static short[] entryStarts;
	private static boolean[] entryRunning;
	private static short[] entryLengths;
	private static int[] entryTimes;
	private static byte[] entryTypes;
	private static int[] entryStates;
	private static int[] entryEntityIndex;
	private static int[] entryPcs;
	private static int[] entryDx;
	private static int[] entryDy;
	private static boolean mapLoaded = false;
	private static boolean dataLoaded = false;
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
	// menu/anim
	private static boolean waitingForKey = true;
	private static int[][] menuEntries;
	static int pendingValue;
	private static int[][] menuLayouts = {{1, -1, 45, 3, 13, 8, 4, -2, 5, 6, 7, 1, -1}, {1, -1, 10, 9, 25, 47, -1, -1},
			{1, 26, 24, 25, 1, -1}, {1, 32, 24, 25, 1, 0}, {1, 27, 24, 25, 1, -1}, {1, 32, 24, 25, 1, 0},
			{1, -1, 29, 33, 71, 73, 31, 1, 0}, {1, 46, 47, 48, 49, 1, 0}, {9, -1, 26, 27, 28, -2, -2, 1, 0},
			{1, -1, 11, 29, 5, 12, 7, 1, -1}, {1, 26, 24, 25, 1, -1}, {1, -1, 3, 94, 4, 5, 6, 7, 1, -1},
			{1, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 1, 0}};
	/**
	 * Rows are chosen by menuStyle. Columns 0 and 2 index fonts and column 5 is the line
	 * margin.
	 */
	// per style: item font, item palette, text font, text palette, width, line spacing, behaviour
	private static int[][] menuStyles = {{0, 0, 0, 0, 130, 5, 1}, {0, 0, 0, 0, 130, 5, 1}, {0, 0, 0, 0, 80, 5, 0},
			{0, 0, 0, 0, 80, 5, 1}};
	private static int currentMenu;
	private static int selectedItem;
	private static int menuStyle;
	private static int menuMode;
	private static boolean highlightWithFirstFont;
	private static boolean keepCheckpoint = false;
	private static boolean initialized = false;
	private static boolean drewFrame = false;
	private static boolean inMenu = false;
	/**
	 * -128 is the value that means the marquee has not started, and the menu drawing code replaces
	 * it with the start position.
	 */
	private static int marqueeX = -128;
	private static boolean needsReset = false;
	private static int[] resourceOffsets;
	private static int resourceCount;
	private static int lastInputState;
	private static String resourceName;
	private static InputStream resourceStream;
	private static byte[] recordBuffer = new byte[1];
	private static boolean soundOn = true;
	private static boolean vibrationOn = false;
	private static byte[][] soundData;
	private static int currentSoundIndex;
	private static Player musicPlayer;
	/**
	 * Holds the sound index and the loop count for the next sound start. -1 in the first slot
	 * means nothing is queued.
	 */
	private static int[] queuedSound = {-1, -1};
	private static boolean soundPending = false;
	private static byte[][] textData = new byte[GameCanvas.TEXT_GROUPS][];
	private static short[][] textEnds = new short[GameCanvas.TEXT_GROUPS][];
	private static int drawFlags;
	private static boolean canDraw = true;
	private static int cachedGroup;
	private static int cachedIndex;
	private static byte currentFont;
	private static byte currentStyle;
	private static byte argIndex;
	private static int lineHeight;
	/**
	 * Per-line arrays indexed by line: the text offset where the line ends, its width and its
	 * tallest font. They grow by 100 lines at a time.
	 */
	private static int[] breakEnds = new int[100];
	private static int[] breakWidths = new int[100];
	private static byte[] breakFonts = new byte[100];
	/**
	 * Index of the line being built; breakEnds, breakWidths and breakFonts are parallel arrays
	 * indexed by line.
	 */
	private static int breakCount;
	/**
	 * Per-page arrays indexed by page: text offset where the page starts, its first line, its
	 * height, its widest line, and the argument index, font and style in effect at its start.
	 */
	private static int[] pageStarts = new int[10];
	private static int[] pageFirstLines = new int[10];
	private static int[] pageHeights = new int[10];
	private static int[] pageWidths = new int[10];
	private static byte[] pageArgs = new byte[10];
	private static byte[] pageFonts = new byte[10];
	private static byte[] pageStyles = new byte[10];
	/**
	 * Index of the page being built, which is also the number of pages already completed.
	 */
	private static byte pageCount;
	private static int[] argValues = new int[10];
	private static int menuExtra;
	private static byte[] digitBuffer = new byte[10];
	// ASCII '0'-'9' and 'a'-'f'
	private static byte[] hexDigits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
	private static int viewWidth;
	private static int viewHeight;
	private static int anchorX;
	private static int anchorY;
	// -1 marks a free slot, values below -1 a paused timer (negated elapsed time)
	/**
	 * Twenty timer slots; hudSlot indexes into these.
	 */
	private static long[] timers = new long[20];
	/**
	 * The millisecond clock is truncated to its low 32 bits, so the seed differs between runs but
	 * can be negative.
	 */
	private static int randomState = (int) System.currentTimeMillis();
	static int[] boundsBuffer = new int[4];
	private static short[] sinTable = null;
	static int[] vector = new int[2];
	private static int cameraMode;
	// ---- Camera ----
	/**
	 * Camera coordinates keep 14 fractional bits, so shifting right by 14 gives whole pixels.
	 */
	static int cameraX;
	static int cameraY;
	private static int leadX;
	private static int leadY;
	private static Entity cameraTarget = null;
	private static int targetOffsetX;
	private static int targetOffsetY;
	private static int panTime;
	private static int panDuration;
	private static int panStartX;
	private static int panStartY;
	private static int[] bounds = new int[4];
	private static boolean cameraLocked = false;
	static short[][] animationTable;
	private static int[][] remapTable = null;
	static Position currentAnimation = null;
	private static int pickupStep;
	private static Entity pickupSource = null;
	private static int pickupItem;
	static byte[][] inventorySlots = null;
	private static byte[][] itemCounts = null;
	/**
	 * The player's state in each of three slots: 16 item ids and their counts, health, 100 bytes
	 * of weapon data and the equipped weapon.
	 */
	private static byte[][][] savedItems = new byte[3][1][16];
	private static byte[][][] savedItemCounts = new byte[3][1][16];
	static int[] savedHealth = {200, 200, 200};
	private static byte[][][] savedWeaponData;
	private static byte[] savedWeapons;
	private static byte[] stackLimits;
	private static boolean saveEnabled;
	private static byte[] colorBuffer;
	static byte[][] blockStates;
	private static short[][] blockIds;
	private static boolean recordsLoaded;
	private static int columnsX;
	private static int scrollLimit;
	private static int[] columnWidths;
	private static int dialogMode;
	private static int dialogGroup;
	private static int dialogIndex;
	private static Sprite[] menuSprites;
	private static int dialogFont;
	private static Sprite cursorSprite;
	private static int animTick;
	private static boolean actionPending;
	private static int hoverRow;
	private static int dialogFlags;
	private static Entity aimEntity;
	private static int hudSlot;
	private static int hudLevel;
	private static boolean clickLatched;
	private static boolean confirmPending;
	private static int hudTimer;
	private static boolean confirmed;
	private static int cooldown;
	static boolean dirtyFlag;
	private static int hudPrev;
	private static int hudNext;
	private static int hudCursor;
	private static int bossHealth;
	private static int hudMin;
	private static int baseOffset;
	private static boolean allowSkip;
	private static int panelHeight;
	private static int bonusTimer;
	private static int textBoxHeight;
	static boolean bonusFlag;
	private static int textPage;
	private static boolean lastPage;
	private static int textGroup;
	private static int textId;
	private static boolean keepBackground;
	private static int scrollY;
	private static boolean portScrollActive;
	private static int scrollVelocity;
	private static int portScrollTarget;
	private static int[] hudRect;
	private static boolean dialogFinished;
	static boolean hardMode;
	static int comboCount;
	private static boolean scrollBlinking;
	private static boolean blinkState;
	private static boolean blinkAlt;
	private static int blinkTimer;
	private static int weaponBlinkTimer;
	private static int itemCount;
	private static boolean doorReady;
	private static int[] equipped;
	private static int[] inventory;
	private static boolean weaponsEnabled;
	private static int[] doorCells;
	private static int selectedSlot;
	private static int activePlayer;
	private static boolean reloading;
	private static int[][] weaponStats;
	private static int[] currentState;
	private static int[][] upgradeLevels;
	/**
	 * -1 means the list is rebuilt on the next backward step.
	 */
	private static int pathStatus;
	private static int[] pathNodes;
	private static int pathCount;
	private static int pathIndex;
	private static boolean nextWeaponPending;
	static Entity[][][] backSprites;
	private static Entity[][][] effectSprites;
	private static int[][][][] spriteData;
	private static Entity[][][] entryListsD;
	private static Entity[][][] doors;
	private static Entity[][][] buildingMap;
	static Entity[][][] entityGrid;
	private static Entity[][][] entityGridCopy;
	private static Entity[][][] entryListsH;
	private static int[][][][] cellCosts;
	static Entity player;
	static Entity[] activeEntities;
	static int playerIndex;
	private static Entity[][][] backgroundEntities;
	private static Entity[][][] effectUnits;
	private static short[] commandData;
	private static short[][] spawnGroups;
	private static int spawnIndex;
	private static int spawnTimer;
	private static byte[][][] eventBytes;
	private static int[][] eventCounts;
	private static int[][] blockOffsets;
	private static byte[] extraData;
	private static byte[][][] slotIndexGrid;
	static int[][] actionTable;
	static int currentX;
	static int currentY;
	private static int encounterIndex;
	static int checkpointX;
	static int checkpointY;
	private static boolean continuing;
	private static boolean hasWeapon;
	private static int activeEntityIndex;
	static int checkpoint;
	private static int loadMode;
	private static int variant;
	private static int loadedLevel;
	private static int[][][] idLists;
	static int difficulty;
	private static byte[] saveSlots;
	private static int loadTarget;
	private static boolean continuingLoad;
	private static byte[] keyCodesA;
	private static byte[] keyCodesB;
	private static int menuRows;
	private static int initStage;
	private static int keyCount;
	private static byte[][] keyEntries;
	private static int exitReason;
	private static boolean keyReady;
	private static boolean actionsEnabled;
	private static int[] actionParams;
	static boolean bloodDisabled;
	private static byte[] scratchBytes;
	private static int[] itemArray;
	private static byte[] script;
	private static int[] entryOffsets;
	private static boolean[] entryFlags;
	private static byte[] entryCounts;
	// saved script states: position in the high 32 bits, count and label in the low ones
	private static long[] levelTimes;
	private static int lastIndex;
	private static int scriptPos;
	private static int currentLabel;
	private static int queueCount;
	static Entity focusEntity;
	private static int queuedScript;
	private static boolean scriptRunning;
	private static boolean playerLocked;
	private static int focusPrevAnimation;
	private static int focusTempAnimation;
	private static boolean fastForward;
	private static int transitionX;
	private static int moveCount;
	private static Entity activeUnit;
	private static int elapsedMs;
	private static int cutsceneFrameTime;
	private static int fireCount;
	private static int pageTimer;
	private static int endDelay;
	private static short[] efFrames;
	private static boolean[] blocked;
	private static byte[] cellFlags;
	private static int logLen;
	private static byte[] entryLayers;
	private static int baseX;
	private static int baseY;
	private static byte[] saveData;
	/**
	 * This keeps the last bytes read from record 2 after loadLevel returns.
	 */
	private static byte[] backupBytes;
	private static byte optionFlags;
	static int savedGame;
	private static short[] frameTimers;
	/**
	 * A mode 2 load sets this flag to true.
	 */
	private static boolean bufferDirty;
	private static int routeTimeout;
	static int entityCount;
	static Entity[] enemies;
	private static int cycleIndex;
	private static Entity[] candidates;
	private static Entity lastTarget;
	private static int candidateCount;
	private static int[] directionTargetCounts;
	static int hiddenTargetCount;
	static int facing;
	private static int lastFacing;
	private static Entity bestTarget;
	private static byte[][] loadedRounds;
	/**
	 * Slots: [0] is a millisecond timer shared by fire rate and reload, [1] the equipped weapon
	 * row or -1, [2] the special charge in ms (0 to 2800), [4] the value saved first in a slot.
	 */
	static int[] buttonTargets;
	static boolean eventFlag;
	private static boolean statsVisible;
	static boolean eventDone;
	static boolean secretFound;
	static boolean eventRepeat;
	/**
	 * Weapon meter in 14-bit fixed point: [0] level, [4] its floor, [3] its cap, [1] rise per
	 * shot, [2] fall per ms. [6] is the sweep position up to 16384, [8] the sweep speed, [7] the
	 * sweep direction ±1 and [5] the sweep mode.
	 */
	private static int[] animState;
	private static int[] aimOffset;
	private static int statIndex;
	static int[][] commandTable;
	private static int[] nodeOffsets;
	private static int[] dataA;
	private static int[] dataB;
	private static int[] dataC;
	private static boolean[] visitedNodes;
	static Entity[] effectQueue;
	private static int nextEffect;
	static Entity dragSprite;
	private static int direction;
	private static int timer;
	private static int distToTargetX;
	private static int distToTargetY;
	static int dragState;
	private static int delDragX;
	private static int delDragY;
	private static boolean done;
	private static int longPressTimer;
	private static int stagger;
	private static boolean atMinSpeed;
	static int grabOffsetX;
	static int grabOffsetY;
	private static boolean autoMove;
	static int[][] unitTemplateIds;
	private static int[] unitTemplates;
	private static Position[] unitSprites;
	static Entity[] animatedSprites;
	static int[] edgeState;
	private static Entity lastExit;
	private static int attackStep;
	private static int menuType;
	private static int[] warpTargets;
	private static byte[][][] mapData;
	private static int[] dropTable;
	private static int[] warpOrder;
	private static GameCanvas instance;
	/**
	 * Thread object
	 */
	private static Thread gameThread;
	/**
	 * Volatile, so a write from one thread is seen by the other without locking. The class runs
	 * its own thread as well as receiving paint calls.
	 */
	/**
	 * Set while a paint is running, so a paint that arrives during another one is dropped.
	 */
	private static volatile boolean painting;
	private static boolean running;
	private static boolean isPaused;
	private static long currentTime;
	/**
	 * Frame time delta
	 */
	/**
	 * Milliseconds since the previous frame, clamped by run to the range 1 to 166.
	 */
	static long frameDelta;
	private static int[] scores;
	/**
	 * keysHeld, keysPressed and keysReleased are bit masks latched once per paint and kept the
	 * same for the rest of that frame.
	 */
	static int keysHeld;
	static int keysPressed;
	private static int keysReleased;
	private static int inputDelay;
	private static int pendingPressed;
	private static int pendingReleased;
	private static int heldState;
	private static int[] keyHistory;
	private static boolean hideNotified;
	private static long paintStartTime;
	private static Graphics paintGraphics;

	static {
		// Three slots of 100 bytes of weapon data, alongside one weapon byte per slot.
		savedWeaponData = new byte[3][1][100];
		savedWeapons = new byte[3];
		stackLimits = null;
		saveEnabled = true;
		colorBuffer = null;
		recordsLoaded = false;
		dialogMode = 0;
		menuSprites = null;
		cursorSprite = null;
		actionPending = false;
		aimEntity = null;
		hudSlot = -1;
		hudLevel = 2;
		clickLatched = false;
		confirmPending = false;
		confirmed = false;
		dirtyFlag = false;
		hudPrev = -1;
		hudNext = -1;
		hudCursor = -1;
		bossHealth = 62;
		allowSkip = true;
		portScrollActive = false;
		hudRect = new int[8];
		dialogFinished = false;
		hardMode = false;
		scrollBlinking = false;
		blinkState = true;
		blinkAlt = true;
		blinkTimer = -1;
		weaponBlinkTimer = -1;
		itemCount = 0;
		doorReady = true;
		equipped = new int[4];
		inventory = new int[8];
		weaponsEnabled = true;
		doorCells = new int[7];
		selectedSlot = -1;
		activePlayer = 0;
		// currentState starts as the same array as row 0 of weaponStats, not a copy, so a
		// write through either name is seen through the other.
		currentState = (weaponStats = new int[2][9])[0];
		upgradeLevels = new int[2][8];
		pathStatus = -1;
		pathNodes = null;
		pathIndex = -1;
		nextWeaponPending = false;
		spawnIndex = 0;
		spawnTimer = 0;
		continuing = false;
		hasWeapon = false;
		activeEntityIndex = -1;
		loadedLevel = -1;
		idLists = null;
		saveSlots = new byte[3];
		loadTarget = -1;
		continuingLoad = false;
		keyCodesA = new byte[]{-1, 0, -1, 8, -1, -1, -1, -1, -1, -1};
		keyCodesB = new byte[]{1, 1, 1, 1, 1, 1, 0, 1, -1, -1};
		menuRows = 7;
		keyCount = 9;
		keyEntries = new byte[][]{{0, 0, 0}, {0, 4, 0}, {1, 1, 1}, {2, 5, 2}, {3, 4, 0}, {4, 0, 0}, {4, 5, 0},
				{5, 0, 0}, {5, 1, 0}};
		exitReason = -1;
		keyReady = false;
		actionsEnabled = true;
		actionParams = new int[6];
		bloodDisabled = false;
		queuedScript = -1;
		scriptRunning = false;
		playerLocked = false;
		focusPrevAnimation = -1;
		focusTempAnimation = -1;
		fastForward = false;
		activeUnit = null;
		optionFlags = 3;
		frameTimers = null;
		bufferDirty = false;
		routeTimeout = 500;
		enemies = new Entity[30];
		candidates = new Entity[70];
		lastTarget = null;
		directionTargetCounts = new int[8];
		bestTarget = null;
		loadedRounds = null;
		buttonTargets = new int[5];
		eventFlag = false;
		statsVisible = false;
		eventDone = false;
		secretFound = false;
		eventRepeat = false;
		animState = new int[9];
		commandTable = null;
		nodeOffsets = null;
		dataA = null;
		dataB = null;
		dataC = null;
		visitedNodes = null;
		effectQueue = null;
		dragSprite = null;
		done = true;
		autoMove = false;
		unitTemplateIds = null;
		unitTemplates = null;
		unitSprites = null;
		animatedSprites = null;
		edgeState = new int[5];
		lastExit = null;
		warpTargets = new int[9];
		mapData = null;
		dropTable = null;
		warpOrder = null;
		new Entity(-256, new int[2]);
		scores = new int[3];
		keyHistory = new int[5];
		hideNotified = false;
		paintGraphics = null;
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
		stateStack[stateStackTop] = (short) (gameState | subState << 8);
	}

	// Restores the last saved state and sub-state, wrapping around the ring buffer.
	private static void popState() {
		int mask = 255;
		// The short is cast to byte and then masked with 255, which keeps only bits 0 to 7; the
		// sub-state takes bits 8 to 15 the same way. The masks undo the sign extension, so an
		// entry of 0x8304 still gives state 4 and sub-state 131.
		gameState = (byte) stateStack[stateStackTop] & mask;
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
		gameState = newState;
		subState = newSubState;
		// The flag and the zeroed tick count mark a fresh entry into the new state, even when the
		// state number is unchanged.
		needsRedraw = true;
		frameCounter = 0;
	}

	/**
	 * Enters a state at sub-state 0, saving the previous one so it can be restored.
	 */
	static void switchState(int newState) {
		changeState(newState, 0);
	}

	private static void setSubState(int newSubState) {
		// Even a sub-state change pushes a stack entry and resets frameCounter. When the current
		// state is 2, it also stops sound again.
		changeState(gameState, newSubState);
	}

	/**
	 * Clears the screen and draws the menu backdrop when its sprite is present, then sets the menu
	 * state.
	 */
	private static void redrawMenu(boolean selectFirst) {
		// With no sprite in slot 1 the drawing is skipped, but the menu state below is still set.
		if (spriteSheets[1] != null) {
			screenGraphics.setColor(0);
			// The clear covers a fixed 128 by 160 area, and 64, 80 is its centre. A screen of
			// another size is not fully covered.
			screenGraphics.fillRect(0, 0, 128, 160);
			spriteSheets[1].drawFrame(13, 64, 80, 0);
		}
		// selectFirst passes 0 and otherwise passes 1 as the second argument.
		setMenuState(0, selectFirst ? 0 : 1, true);
	}

	/**
	 * Frees frame set 1 of the first level sprite sheet, silences sound and switches to state 4
	 * with the requested level pending.
	 */
	private static void startGame(int level) {
		Sprite sheet = fonts[0];
		int group = 1;
		Sprite target = sheet;
		// Release the frames of the second frame set before loading.
		if (group < target.paletteCount && target.images != null && target.images[group] != null) {
			// Nulls each frame before dropping the array, so any other holder of the same inner
			// array also loses its references to the frames.
			for (int index = 0; index < target.images[group].length; index++) {
				target.images[group][index] = null;
			}

			target.images[group] = null;
		}

		// Sound has to be stopped here, because changeState(4, 0) only stops it when entering
		// state 2.
		stopSound();
		changeState(4, 0);
		// The level to load is stored here rather than loaded now. initStage starts again from
		// 0, so loading restarts from the beginning even if an earlier load was part way through.
		loadMode = level;
		initStage = 0;
	}


    /**
     * Loads a level across two calls. It parses the node, drop, unit and animation resources and
     * the level script in two passes, counting first and then filling, and builds the objects of
     * every room it enters, and the actors of the start room only.
     */
    private static void loadGameState() {
        // With a live or hit enemy, the saved location replaces checkpointX and checkpointY. The
        // pair -1, -1 means nothing was saved and resets both, and the checkpoint, to 0. The
        // checkpoint is the area, except for the cells below that belong to checkpoint 1.
        if (continuing || hasWeapon) {
            int[] rawResult = readHeader(0);
            checkpointX = rawResult[0];
            checkpointY = rawResult[1];
        }
        checkpoint = checkpointX;
        if (checkpointX == -1 && checkpointY == -1) {
            checkpointX = 0;
            checkpointY = 0;
            checkpoint = 0;
        } else if ((checkpointX == 2 && checkpointY == 2) || (checkpointX == 1 && checkpointY == 2) || (checkpointX == 1 && checkpointY == 4) || (checkpointX == 0 && checkpointY == 6)) {
            checkpoint = 1;
        }
        keyLocked = keepCheckpoint;
        if (checkpointX == 2 && checkpointY == 5) {
            checkpointX = 2;
            checkpointY = 5;
            checkpoint = 2;
        } else if (checkpointX == 1 && checkpointY == 1) {
            checkpointX = 1;
            checkpointY = 1;
            checkpoint = 1;
        } else if (checkpointX == 3 && checkpointY == 4) {
            checkpointX = 3;
            checkpointY = 4;
            checkpoint = 3;
        }
        Entity.reloaded = true;
        int cp = checkpoint;
        // The first call only draws the splash and advances initStage; the level is loaded on the
        // next call.
        if (initStage == 0) {
            loadResource("/m9");
            if (spriteSheets[8] != null) {
                int[] pos = getTileBounds(spriteSheets[8], 0);
                // The splash is placed with its bottom edge at y 160, so a 40-pixel-tall image
                // starts at 120.
                int top = 160 - (pos[3] - pos[1]);
                Sprite.setGraphics(mapGraphics);
                spriteSheets[8].drawFrame(0, 0, top, 0);
            }
            initStage++;
        } else {
            byte[] data = readResource(1);
            byte[] data1 = readResource(2);
            byte[] actionData = readResource(3);
            int offset = 0;
            byte rowLength = actionData[1];
            // Each actionTable row is stored as a 2-byte header followed by rowLength shorts, and
            // rowLength comes from the second byte of the first header. With rowLength 4 a row
            // takes 10 bytes, so 50 bytes give 5 rows; every row must use the same length.
            actionTable = new int[actionData.length / (2 + (rowLength << 1))][rowLength];
            int row = 0;
            while (offset < actionData.length) {
                offset += 2;
                for (int col = 0; col < rowLength; col++) {
                    actionTable[row][col] = readShort(actionData, offset);
                    offset += 2;
                }
                row++;
            }
            Entity.resetTables();
            byte[] buf = readResource(4);
            // first pass: count nodes, links and points
            int linkCount = 0;
            int nodeCount = 0;
            int pointCount = 0;
            int recordShorts;
            // Sizing pass only. Each record is an op byte followed by recordShorts shorts, and op 6 has a
            // 2-byte id before them. So op 6 takes 67 bytes, op 7 takes 19, ops 8 and 9 take 5 and
            // op 10 takes 31. Any other op advances a single byte.
            for (int k = 0; k < buf.length; k += recordShorts << 1) {
                int op = buf[k++] & 0xff;
                recordShorts = 0;
                switch (op) {
                    case 6:
                        nodeCount++;
                        recordShorts = 32;
                        k += 2;
                        break;
                    case 7:
                        linkCount++;
                        recordShorts = 9;
                        break;
                    case 8:
                        pointCount++;
                        recordShorts = 2;
                        break;
                    case 9:
                        recordShorts = 2;
                        break;
                    case 10:
                        recordShorts = 15;
                        break;
                    default:
                        break;
                }
            }
            commandTable = new int[nodeCount][2];
            nodeOffsets = new int[nodeCount];
            // Each node gets 35 ints: its 32 shorts, then the start of its links in dataB, its
            // link count and a -1. Each link gets 12 ints: 9 shorts, the start of its points in
            // dataC, its point count and a -1. Each point gets 2 ints.
            dataA = new int[nodeCount * 35];
            dataB = new int[linkCount * 12];
            dataC = new int[pointCount << 1];
            int node = 0;
            int linkIndex = 0;
            int cursor = 0;
            int nodeEnd = 0;
            int linkEnd = 0;
            int pointEnd = 0;
            while (cursor < buf.length) {
                switch (buf[cursor++] & 0xff) {
                    case 6: {
                        short nodeId = readShort(buf, cursor);
                        cursor += 2;
                        commandTable[node][0] = nodeId;
                        commandTable[node][1] = node;
                        nodeOffsets[node] = nodeEnd;
                        for (int q = 0; q < 32; q++) {
                            dataA[nodeEnd++] = readShort(buf, cursor);
                            cursor += 2;
                        }
                        dataA[nodeEnd++] = linkEnd;
                        dataA[nodeEnd++] = 0;
                        dataA[nodeEnd++] = -1;
                        node++;
                        break;
                    }
                    case 7:
                        for (int q = 0; q < 9; q++) {
                            dataB[linkEnd++] = readShort(buf, cursor);
                            cursor += 2;
                        }
                        dataB[linkEnd++] = pointEnd;
                        dataB[linkEnd++] = 0;
                        dataB[linkEnd++] = -1;
                        // A link belongs to the node read last, and a point at 341 belongs to the
                        // link read last. The stream must therefore open with a node and put a
                        // link before any point; otherwise the index becomes -1 and the lookup
                        // throws.
                        dataA[nodeOffsets[node - 1] + 33]++;
                        linkIndex++;
                        break;
                    case 8:
                        for (int q = 0; q < 2; q++) {
                            dataC[pointEnd++] = readShort(buf, cursor);
                            cursor += 2;
                        }
                        dataB[(linkIndex - 1) * 12 + 10]++;
                        break;
                    case 9:
                        // Ops 9 and 10 are skipped as the sizing pass skips them.
                        cursor += 4;
                        break;
                    case 10:
                        cursor += 30;
                        break;
                    default:
                        break;
                }
            }
            for (int j = 0; j < nodeOffsets.length; j++) {
                // Fields 16 and 17 of every node are replaced by their squares, so a stored 12
                // becomes 144; code reading them gets the squared values.
                dataA[nodeOffsets[j] + 16] = dataA[nodeOffsets[j] + 16] * dataA[nodeOffsets[j] + 16];
                dataA[nodeOffsets[j] + 17] = dataA[nodeOffsets[j] + 17] * dataA[nodeOffsets[j] + 17];
                int linkTotal = getNodeValue(j, 33);
                int baseIndex = getNodeValue(j, 32);
                for (int q = 0; q < linkTotal; q++) {
                    // Fields 1 and 8 of each link hold node ids in the stream and are translated
                    // through commandTable, whose rows pair each node's id with its position.
                    dataB[baseIndex + q * 12 + 1] = mapValue(commandTable, dataB[baseIndex + q * 12 + 1]);
                    dataB[baseIndex + q * 12 + 8] = mapValue(commandTable, dataB[baseIndex + q * 12 + 8]);
                    int linkPoints;
                    // Field 7 of a link that has points becomes the bitwise OR of the second value
                    // of each of its points. A link without points keeps the value read from the
                    // stream.
                    if ((linkPoints = getNeighbor(j, q, 10)) != 0) {
                        int value = 0;
                        for (int r = 0; r < linkPoints; r++) {
                            int firstPoint = getNeighbor(j, q, 9);
                            value |= (getNeighbor(j, q, 10) > 0 ? dataC[firstPoint + (r << 1) + 1] : 0);
                        }
                        dataB[baseIndex + q * 12 + 7] = value;
                    }
                }
            }
            byte[] dropBytes = readResource(5);
            int size = 0;
            int entryCount = 0;
            int dropStep;
            // Each drop record is an op byte and a 2-byte id. Op 0 adds 28 shorts, so it spans 59
            // bytes, and op 1 ends the table. The terminator is counted too, so index has a row
            // for it.
            for (int k = 0; k < dropBytes.length; k += dropStep << 1) {
                int dropOp = dropBytes[k++] & 0xff;
                k += 2;
                dropStep = 0;
                switch (dropOp) {
                    case 0:
                        size += FLD_ATTR_COUNT;
                        dropStep = FLD_ATTR_COUNT;
                        break;
                    case 1:
                        k = dropBytes.length;
                        break;
                    default:
                        break;
                }
                entryCount++;
            }
            dropTable = new int[size];
            int[][] index = new int[entryCount][2];
            int dropEnd = 0;
            int dropPos = 0;
            int entry = 0;
            int dropRow = 0;
            while (dropPos < dropBytes.length) {
                int dropOp = dropBytes[dropPos++] & 0xff;
                short dropId = readShort(dropBytes, dropPos);
                dropPos += 2;
                index[entry][0] = dropId;
                switch (dropOp) {
                    case 0:
                        index[entry][1] = dropRow++;
                        for (int q = 0; q < FLD_ATTR_COUNT; q++) {
                            dropTable[dropEnd++] = readShort(dropBytes, dropPos);
                            dropPos += 2;
                        }
                        break;
                    case 1:
                        dropPos = dropBytes.length;
                        break;
                    default:
                        break;
                }
                entry++;
            }
            byte[] unitBytes = readResource(8);
            int unitCount = 0;
            // Each unit record is 33 bytes: an op byte that is not checked, a 2-byte id and 15
            // shorts. A 99-byte resource therefore gives 3 records.
            for (int k = 0; k < unitBytes.length; k += 2, k += 30) {
                k++;
                unitCount++;
            }
            unitTemplates = new int[unitCount * 15];
            unitTemplateIds = new int[unitCount][2];
            unitSprites = new Position[unitCount];
            int unitPos = 0;
            int unitIndex = 0;
            int unitEnd = 0;
            while (unitPos < unitBytes.length) {
                unitPos++;
                short unitId = readShort(unitBytes, unitPos);
                unitPos += 2;
                unitTemplateIds[unitIndex][0] = unitId;
                unitTemplateIds[unitIndex][1] = unitIndex;
                for (int q = 0; q < 15; q++) {
                    if (q == 10) {
                        // Field 10 is kept squared, like node fields 16 and 17: a stored 7 becomes
                        // 49.
                        unitTemplates[unitEnd++] = readShort(unitBytes, unitPos) * readShort(unitBytes, unitPos);
                    } else {
                        unitTemplates[unitEnd++] = readShort(unitBytes, unitPos);
                    }
                    unitPos += 2;
                }
                unitIndex++;
            }
            for (int m = 0; m < unitSprites.length; m++) {
                int val;
                // Only records whose field 13 is non-negative get a unit sprite; the others
                // leave a null entry in unitSprites.
                if ((val = getUnitTemplate(m, 13)) >= 0) {
                    unitSprites[m] = new Position(spriteSheets[14], 0, 0, null);
                    unitSprites[m].setAnimation(val);
                }
            }
            byte[] animBytes = readResource(9);
            int lastFieldCount = 0;
            int animCount = 0;
            int animPos = 0;
            // Animation records are op 14, a 2-byte id, a count byte and that many shorts; any
            // other op byte ends the table. lastFieldCount ends up as the count of the last record and
            // sizes every row.
            while (animPos < animBytes.length) {
                if ((animBytes[animPos] & 0xff) == 14) {
                    animPos++;
                    animPos += 2;
                    lastFieldCount = animBytes[animPos++] & 0xff;
                    animPos += lastFieldCount << 1;
                    animCount++;
                    continue;
                }
                animPos = animBytes.length;
            }
            animationTable = new short[animCount][lastFieldCount + 2];
            remapTable = new int[animCount][2];
            int anim = 0;
            int animRead = 0;
            while (animRead < animBytes.length) {
                if ((animBytes[animRead] & 0xff) == 14) {
                    animRead++;
                    short animId = readShort(animBytes, animRead);
                    animRead += 2;
                    remapTable[anim][0] = animId;
                    remapTable[anim][1] = anim;
                    int fieldCount = animBytes[animRead++] & 0xff;
                    for (int q = 0; q < fieldCount; q++) {
                        animationTable[anim][q] = readShort(animBytes, animRead);
                        animRead += 2;
                    }
                    // Rows are lastFieldCount + 2 long and slots 16 and 17 are written here and below. So
                    // the last record must carry at least 16 fields, and no earlier record may
                    // carry more fields than the last one.
                    animationTable[anim][16] = 0;
                    anim++;
                    continue;
                }
                animRead = animBytes.length;
            }
            currentAnimation = new Position(spriteSheets[9], 0, 0, null);
            // group animations sharing the same key (field 5)
            byte[] groupKeys = new byte[animationTable.length];
            int groupCount = 0;
            for (int k = 0; k < animationTable.length; k++) {
                int match = -1;
                for (int q = 0; q < k; q++) {
                    if (animationTable[k][5] == animationTable[q][5]) {
                        match = q;
                        break;
                    }
                }
                int group;
                if (match != -1) {
                    group = animationTable[match][17];
                } else {
                    group = groupCount++;
                    groupKeys[group] = (byte) animationTable[k][13];
                }
                animationTable[k][17] = (short) group;
            }
            stackLimits = new byte[groupCount];
            // groupKeys was sized for the worst case of one group per animation; stackLimits keeps
            // only the groups actually used.
            System.arraycopy(groupKeys, 0, stackLimits, 0, stackLimits.length);
            // The level script for checkpoint cp is resource cp + 10.
            byte[] levelScript = readResource(cp + 10);
            closeResource();
            byte[][] areaData = new byte[6][];
            byte[] dataBuf = levelScript;
            int lastArea = -1;
            int returnPos = 0;
            int readPos = 0;
            boolean[] areaUsed = new boolean[6];
            boolean[][] roomUsed = new boolean[6][9];
            int[][] backCounts = new int[6][9];
            int[][] entryHCounts = new int[6][9];
            int[][] effectCounts = new int[6][9];
            int[][] spareCounts = new int[6][9];
            int[][] spriteDataCounts = new int[6][9];
            int[][] gridCopyCounts = new int[6][9];
            int[][] entryDCounts = new int[6][9];
            int[][] doorCounts = new int[6][9];
            int[][] buildingCounts = new int[6][9];
            int[][] backgroundCounts = new int[6][9];
            int[][] effectUnitCounts = new int[6][9];
            int[][] gridCounts = new int[6][9];
            int[][] cellCostCounts = new int[6][9];
            int[] util = new int[25];
            int[] areaCommandCounts = new int[6];
            int globalCount = 0;
            int commandCount = 0;
            int actorTotal = 0;
            if (data != null) {
                countCommands(data, 0, util, 0, false, 0);
            }
            if (data1 != null) {
                countCommands(data1, 0, util, 0, false, 0);
            }
            // Header bytes: 0 is the header length, 1 and 2 the start area and room, 3 baseX, 4
            // variant and 5 playerIndex. The area and room are replaced right after, from
            // checkpointX and checkpointY or from the saved location.
            readPos++;
            int headerLength = levelScript[0] & 0xff;
            actionParams[0] = levelScript[1] & 0xff;
            readPos++;
            currentX = levelScript[1] & 0xff;
            readPos++;
            currentY = levelScript[2] & 0xff;
            if (!continuing && !hasWeapon) {
                currentX = checkpointX;
                currentY = checkpointY;
            } else {
                int[] result = readHeader(0);
                currentX = result[0];
                currentY = result[1];
            }
            // With loadMode 2 or a pending continuingLoad, baseX keeps its previous value and the flag
            // is consumed.
            if (loadMode != 2 && !continuingLoad) {
                readPos++;
                baseX = levelScript[3] & 0xff;
            } else {
                continuingLoad = false;
                readPos++;
            }
            readPos++;
            variant = levelScript[4] & 0xff;
            readPos++;
            playerIndex = levelScript[5] & 0xff;
            boolean inRoom = false;
            int area = 0;
            int room = 0;
            int roomEnd = 0;
            // first pass over the level script: count the entries of each room
            while (readPos < dataBuf.length) {
                int command;
                // Command 99 enters a room: a skipped byte, the area, the room, and 2 more bytes
                // that the second pass reads as the room's event count. Reading then continues in
                // the area's own data at that room's block until roomEnd, and then returns here.
                if ((command = dataBuf[readPos++] & 0xff) == 99) {
                    readPos++;
                    area = dataBuf[readPos] & 0xff;
                    if (!areaUsed[area]) {
                        areaUsed[area] = true;
                    }
                    readPos++;
                    room = dataBuf[readPos] & 0xff;
                    roomUsed[area][room] = true;
                    readPos++;
                    readPos += 2;
                    // The "/m8" pack is reopened on the first room entry and whenever the area
                    // number goes back down; increasing areas read from the pack already open.
                    if (area < lastArea || lastArea < 0) {
                        loadResource("/m8");
                    }
                    if (areaData[area] == null) {
                        areaData[area] = readResource(area);
                    }
                    byte[] areaBytes = areaData[area];
                    if (blockOffsets == null) {
                        blockOffsets = new int[6][];
                    }
                    // Index pass over an area's data. Code 200 opens a room block and is followed
                    // by a header length byte and the header. Any other record is a code byte, 6
                    // bytes of id, x and y, an argument count byte and that many shorts.
                    if (blockOffsets[area] == null && areaBytes != null) {
                        int roomCount = 0;
                        int scan = 0;
                        while (scan < areaBytes.length) {
                            int code;
                            if ((code = areaBytes[scan++] & 0xff) == 200) {
                                roomCount++;
                                int headerSize = areaBytes[scan++] & 0xff;
                                scan += headerSize;
                                continue;
                            }
                            scan += 6;
                            int argCount = areaBytes[scan++] & 0xff;
                            scan += argCount << 1;
                            switch (code) {
                                case 100:
                                    // Code 100 records are only 4 bytes long, so the full-record
                                    // skip above is undone down to 3 bytes past the code.
                                    scan -= (argCount << 1) + 4;
                                    break;
                                case 101:
                                case 102:
                                    // scan - 2 * argCount - 8 is the position of the code byte
                                    // itself, so countCommands reparses the whole record and
                                    // returns the offset after it.
                                    scan = countCommands(areaBytes, scan - (argCount << 1) - 8, null, 1, false, area);
                                    break;
                                default:
                                    break;
                            }
                        }
                        blockOffsets[area] = new int[roomCount];
                        int roomIndex = 0;
                        scan = 0;
                        while (scan < areaBytes.length) {
                            int code;
                            if ((code = areaBytes[scan++] & 0xff) == 200) {
                                // Rooms are numbered by the order of their 200 markers; each entry
                                // holds the offset of the marker byte itself.
                                blockOffsets[area][roomIndex] = scan - 1;
                                roomIndex++;
                                int headerSize = areaBytes[scan++] & 0xff;
                                scan += headerSize;
                                continue;
                            }
                            scan += 6;
                            int argCount = areaBytes[scan++] & 0xff;
                            scan += argCount << 1;
                            switch (code) {
                                case 100:
                                    scan -= (argCount << 1) + 4;
                                    break;
                                case 101:
                                case 102:
                                    scan = countCommands(areaBytes, scan - (argCount << 1) - 8, null, 1, false, area);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    lastArea = area;
                    if (areaData[area] != null) {
                        returnPos = readPos;
                        dataBuf = areaData[area];
                        // The room number from the script must be below the number of blocks in
                        // the area, or this lookup throws.
                        int start = blockOffsets[area][room];
                        if (room < blockOffsets[area].length - 1) {
                            roomEnd = blockOffsets[area][room + 1];
                        } else {
                            roomEnd = dataBuf.length;
                        }
                        start++;
                        int headerSize = dataBuf[start] & 0xff;
                        start++;
                        readPos = start + headerSize;
                        inRoom = true;
                    }
                } else {
                    readPos += 6;
                    int argCount = dataBuf[readPos++] & 0xff;
                    readPos += argCount << 1;
                    // Commands below 100 each need one slot in a path list: the area's list when
                    // read inside a room, the global list otherwise.
                    if (command < 100) {
                        if (inRoom) {
                            areaCommandCounts[area]++;
                        } else {
                            globalCount++;
                        }
                    }
                    switch (command) {
                        case 0:
                            // Actors are counted only for the room being started, since only those
                            // become entities.
                            if (area == currentX && room == currentY) {
                                actorTotal++;
                            }
                            break;
                        case 1:
                        case 2:
                            buildingCounts[area][room]++;
                            break;
                        case 3:
                            backgroundCounts[area][room]++;
                            break;
                        case 9:
                            effectUnitCounts[area][room]++;
                            break;
                        case 10:
                            backCounts[area][room]++;
                            break;
                        case 11:
                            entryDCounts[area][room]++;
                            break;
                        case 13:
                            commandCount++;
                            break;
                        case 14:
                            doorCounts[area][room]++;
                            break;
                        case 15:
                            effectCounts[area][room]++;
                            break;
                        case 16:
                            gridCopyCounts[area][room]++;
                            break;
                        case 17:
                            cellCostCounts[area][room]++;
                            break;
                        case 20:
                        case 21:
                        case 22:
                        case 24:
                        case 25:
                            gridCounts[area][room]++;
                            break;
                        case 23:
                            backCounts[area][room]++;
                            gridCounts[area][room]++;
                            break;
                        case 101:
                        case 102:
                            readPos = countCommands(dataBuf, readPos - (argCount << 1) - 8, util, inRoom ? 1 : 2, false, area);
                            break;
                        default:
                            break;
                    }
                }
                // Checked after every command: once the room block is used up, reading resumes in
                // the level script right after the 99 command.
                if (readPos >= roomEnd && inRoom) {
                    readPos = returnPos;
                    dataBuf = levelScript;
                    inRoom = false;
                }
            }
            closeResource();
            // Per-template buffers get one layer per actor in the start room, plus one more.
            mapData = new byte[actorTotal + 1][objectCount()][];
            for (int k = 0; k < animationTable.length; k++) {
                // An animation of type 9 names up to two others in fields 11 and 12, with -1
                // meaning none. Every animation in the same group as either one gets a 28-byte
                // buffer in every layer, allocated only once per slot.
                if (animationTable[k][0] == 9) {
                    int first = animationTable[k][11];
                    int second = animationTable[k][12];
                    if (remapTable != null) {
                        first = mapValue(remapTable, first);
                        second = mapValue(remapTable, second);
                    }
                    if (first != -1 || second != -1) {
                        for (int other = 0; other < animationTable.length; other++) {
                            int slot = -1;
                            if (first != -1 && animationTable[other][17] == animationTable[first][17]
                                    || second != -1 && animationTable[other][17] == animationTable[second][17]) {
                                int id = other;
                                if (remapTable != null) {
                                    id = remapTable[id][0];
                                }
                                slot = findObjectByType(id, remapTable == null);
                            }
                            if (slot != -1) {
                                for (int layer = 0; layer < mapData.length; layer++) {
                                    if (mapData[layer][slot] == null) {
                                        mapData[layer][slot] = new byte[28];
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Each actor layer starts with every template's field 13.
            loadedRounds = new byte[actorTotal + 1][objectCount()];
            for (int k = 0; k < loadedRounds.length; k++) {
                for (int q = 0; q < loadedRounds[k].length; q++) {
                    loadedRounds[k][q] = (byte) getCell(q, 13);
                }
            }
            buttonTargets[1] = -1;
            buttonTargets[4] = 45000;
            backSprites = new Entity[blockOffsets.length][][];
            entryListsH = new Entity[blockOffsets.length][][];
            effectSprites = new Entity[blockOffsets.length][][];
            spriteData = new int[blockOffsets.length][][][];
            activeEntities = new Entity[actorTotal];
            if (frameTimers == null) {
                frameTimers = new short[actorTotal];
            }
            entryListsD = new Entity[blockOffsets.length][][];
            doors = new Entity[blockOffsets.length][][];
            buildingMap = new Entity[blockOffsets.length][][];
            backgroundEntities = new Entity[blockOffsets.length][][];
            effectUnits = new Entity[blockOffsets.length][][];
            entityGrid = new Entity[blockOffsets.length][][];
            entityGridCopy = new Entity[blockOffsets.length][][];
            cellCosts = new int[blockOffsets.length][][][];
            eventBytes = new byte[blockOffsets.length][][];
            eventCounts = new int[blockOffsets.length][];
            commandData = new short[commandCount * 3];
            for (int k = 0; k < blockOffsets.length; k++) {
                if (blockOffsets[k] != null) {
                    backSprites[k] = new Entity[blockOffsets[k].length][];
                    entryListsH[k] = new Entity[blockOffsets[k].length][];
                    effectSprites[k] = new Entity[blockOffsets[k].length][];
                    spriteData[k] = new int[blockOffsets[k].length][][];
                    eventBytes[k] = new byte[blockOffsets[k].length][];
                    entryListsD[k] = new Entity[blockOffsets[k].length][];
                    doors[k] = new Entity[blockOffsets[k].length][];
                    buildingMap[k] = new Entity[blockOffsets[k].length][];
                    backgroundEntities[k] = new Entity[blockOffsets[k].length][];
                    effectUnits[k] = new Entity[blockOffsets[k].length][];
                    entityGrid[k] = new Entity[blockOffsets[k].length][];
                    entityGridCopy[k] = new Entity[blockOffsets[k].length][];
                    cellCosts[k] = new int[blockOffsets[k].length][][];
                    eventCounts[k] = new int[blockOffsets[k].length];
                    for (int q = 0; q < blockOffsets[k].length; q++) {
                        eventBytes[k][q] = new byte[10];
                        if (roomUsed[k][q]) {
                            backSprites[k][q] = new Entity[backCounts[k][q]];
                            entryListsH[k][q] = new Entity[entryHCounts[k][q]];
                            effectSprites[k][q] = new Entity[effectCounts[k][q]];
                            spriteData[k][q] = new int[spriteDataCounts[k][q]][];
                            entryListsD[k][q] = new Entity[entryDCounts[k][q]];
                            doors[k][q] = new Entity[doorCounts[k][q]];
                            buildingMap[k][q] = new Entity[buildingCounts[k][q]];
                            backgroundEntities[k][q] = new Entity[backgroundCounts[k][q]];
                            effectUnits[k][q] = new Entity[effectUnitCounts[k][q]];
                            entityGrid[k][q] = new Entity[gridCounts[k][q]];
                            entityGridCopy[k][q] = new Entity[gridCopyCounts[k][q]];
                            cellCosts[k][q] = new int[cellCostCounts[k][q]][];
                        }
                        // These counters were needed only to size the arrays above. Zeroing them
                        // here lets the second pass reuse each one as the fill cursor for its
                        // room, so the slot a command lands in matches the order it was counted.
                        backCounts[k][q] = 0;
                        entryDCounts[k][q] = 0;
                        doorCounts[k][q] = 0;
                        buildingCounts[k][q] = 0;
                        gridCounts[k][q] = 0;
                        backgroundCounts[k][q] = 0;
                        effectUnitCounts[k][q] = 0;
                        effectCounts[k][q] = 0;
                        gridCopyCounts[k][q] = 0;
                        cellCostCounts[k][q] = 0;
                        spareCounts[k][q] = 0;
                        spriteDataCounts[k][q] = 0;
                        entryHCounts[k][q] = 0;
                    }
                }
            }
            int commandEnd = 0;
            int actorIndex = 0;
            // Slots 0 to 4 are fixed lists, and each area adds three more placed by idListIndex.
            // Each list row pairs an id with the index of the object it produced.
            int[][][] lists = new int[5 + blockOffsets.length * 3][][];
            lists[0] = new int[util[9]][2];
            for (int k = 0; k < blockOffsets.length; k++) {
                lists[idListIndex(1, k, 0)] = new int[util[13 + (k << 1)]][2];
            }
            lists[3] = new int[util[11]][2];
            lists[1] = new int[util[10]][2];
            for (int k = 0; k < blockOffsets.length; k++) {
                lists[idListIndex(1, k, 1)] = new int[util[14 + (k << 1)]][2];
            }
            lists[2] = new int[util[12]][2];
            lists[4] = new int[globalCount][2];
            int globalIndex = 0;
            for (int k = 0; k < blockOffsets.length; k++) {
                lists[idListIndex(1, k, 2)] = new int[areaCommandCounts[k]][2];
                areaCommandCounts[k] = 0;
            }
            int length = blockOffsets.length;
            scratchBytes = new byte[util[2] * 7];
            itemArray = new int[util[1]];
            script = new byte[util[4]];
            entryOffsets = new int[util[0]];
            entryFlags = new boolean[util[0]];
            entryCounts = new byte[util[0]];
            levelTimes = new long[10];
            lastIndex = -1;
            int frameCount = util[5];
            int entryTotal = util[0];
            efFrames = new short[frameCount];
            entryLayers = new byte[frameCount];
            for (int k = 0; k < frameCount; k++) {
                efFrames[k] = -1;
            }
            logLen = 0;
            cellFlags = new byte[entryTotal];
            for (int k = 0; k < cellFlags.length; k++) {
                cellFlags[k] = -1;
            }
            blocked = new boolean[entryTotal];
            // Clears util[0] through util[12 + 2 * areas], every counter the parseCommands pass
            // reuses as a cursor. With 6 areas that is 13 + 12 = 25 entries, the full length of
            // util, so more than 6 areas would run past its end.
            for (int k = 0; k < 13 + (length << 1); k++) {
                util[k] = 0;
            }
            extraData = new byte[30];
            for (int k = 0; k < 30; k++) {
                extraData[k] = -1;
            }
            slotIndexGrid = new byte[10][10][4];
            for (int k = 0; k < 10; k++) {
                for (int q = 0; q < 10; q++) {
                    for (int r = 0; r < 4; r++) {
                        slotIndexGrid[k][q][r] = -1;
                    }
                }
            }
            // The second pass starts after the header, at headerLength + 1.
            int pos = headerLength + 1;
            parseCommands(data, 0, util, 0, lists, 0);
            parseCommands(data1, 0, util, 0, lists, 0);
            int limit = dataBuf.length;
            int savedArea = 0;
            int savedRoom = 0;
            // second pass: create the entities of each room
            while (pos < dataBuf.length) {
                parse: {
                    int command;
                    if ((command = dataBuf[pos++] & 0xff) == 99) {
                        pos++;
                        savedArea = dataBuf[pos] & 0xff;
                        pos++;
                        savedRoom = dataBuf[pos] & 0xff;
                        pos++;
                        area = savedArea;
                        room = savedRoom;
                        if (areaData[area] != null) {
                            // The 2 bytes skipped in the first pass hold the room's event count.
                            // The header bytes are copied into a 10-byte array, so a room header
                            // longer than 10 bytes throws.
                            eventCounts[area][room] = readShort(dataBuf, pos);
                            pos += 2;
                            returnPos = pos;
                            dataBuf = areaData[area];
                            if (room < blockOffsets[area].length - 1) {
                                limit = blockOffsets[area][room + 1];
                            } else {
                                limit = dataBuf.length;
                            }
                            pos = blockOffsets[area][room];
                            pos++;
                            inRoom = true;
                            int headerSize = dataBuf[pos++] & 0xff;
                            for (int k = 0; k < headerSize; k++) {
                                eventBytes[area][room][k] = dataBuf[pos++];
                            }
                        } else {
                            pos += 2;
                        }
                    } else if (command >= 101) {
                        pos = parseCommands(dataBuf, pos - 1, util, inRoom ? 1 : 2, lists, area);
                    } else {
                        short id = readShort(dataBuf, pos);
                        pos += 2;
                        int x = readShort(dataBuf, pos);
                        pos += 2;
                        int y = readShort(dataBuf, pos);
                        pos += 2;
                        int argCount = dataBuf[pos++] & 0xff;
                        int list;
                        int slot;
                        if (inRoom) {
                            list = idListIndex(1, area, 2);
                            slot = areaCommandCounts[area]++;
                        } else {
                            list = idListIndex(2, area, 2);
                            slot = globalIndex++;
                        }
                        int[] args = new int[argCount];
                        for (int k = 0; k < args.length; k++) {
                            args[k] = readShort(dataBuf, pos);
                            pos += 2;
                        }
                        switch (command) {
                            case 0:
                                // Only actors of the start room are created and listed; commands
                                // for other rooms consume their slot but leave its row zeroed.
                                if (area == currentX && room == currentY) {
                                    lists[list][slot][0] = id;
                                    lists[list][slot][1] = actorIndex;
                                    activeEntities[actorIndex] = new Entity(id, command, x, y, Entity.actorArgs(args, area, room));
                                    actorIndex++;
                                }
                                break parse;
                            case 1:
                            case 2:
                                if (command == 1) {
                                    // Kind 1 buildings get an args array of at least 28 +
                                    // extraSize() ints, and at least 18 more than were read: 12
                                    // arguments with extraSize 0 give 30. Slots 23 and 24 then
                                    // hold the area and room.
                                    int minSize = 28 + maxNodeCount();
                                    int needed;
                                    int[] expanded = new int[(needed = args.length + 3 + 15) >= minSize ? needed : minSize];
                                    System.arraycopy(args, 0, expanded, 0, args.length);
                                    Entity.initBuildingArgs(expanded);
                                    args = expanded;
                                    expanded[23] = area;
                                    args[24] = room;
                                }
                                lists[list][slot][0] = id;
                                lists[list][slot][1] = buildingCounts[area][room];
                                buildingMap[area][room][buildingCounts[area][room]++] = new Entity(id, command, x, y, args);
                                break parse;
                            case 3: {
                                // The animation frame is read from the raw args before conversion
                                // replaces them.
                                int frame = args[13];
                                int[] converted = Entity.backgroundArgs(args);
                                lists[list][slot][0] = id;
                                lists[list][slot][1] = backgroundCounts[area][room];
                                backgroundEntities[area][room][backgroundCounts[area][room]] = new Entity(id, command, x, y, converted);
                                // Converted kinds 0 and 2 keep the sprite's default animation.
                                if (converted[10] != 0 && converted[10] != 2) {
                                    backgroundEntities[area][room][backgroundCounts[area][room]].position.setAnimation(frame);
                                }
                                backgroundCounts[area][room]++;
                                break parse;
                            }
                            case 9: {
                                int[] converted = Entity.effectArgs(args);
                                lists[list][slot][0] = id;
                                lists[list][slot][1] = effectUnitCounts[area][room];
                                // Effect units are created for every room, not only the start
                                // room, so their array is sized for every used room.
                                effectUnits[area][room][effectUnitCounts[area][room]++] = new Entity(id, command, x, y, converted);
                                break parse;
                            }
                            case 10:
                                lists[list][slot][0] = id;
                                lists[list][slot][1] = backCounts[area][room];
                                backSprites[area][room][backCounts[area][room]++] = new Entity(id, command, x, y, args);
                                break parse;
                            case 11: {
                                int[] extended = new int[args.length + 4];
                                System.arraycopy(args, 0, extended, 0, args.length);
                                extended[13] = -1;
                                lists[list][slot][0] = id;
                                lists[list][slot][1] = entryDCounts[area][room];
                                entryListsD[area][room][entryDCounts[area][room]++] = new Entity(id, command, x, y, extended);
                                break parse;
                            }
                            case 13:
                                lists[list][slot][0] = id;
                                lists[list][slot][1] = commandEnd;
                                // Each command 13 entry stores x, y and its arguments. commandData
                                // reserves 3 shorts per command, so each such command may carry at
                                // most one argument.
                                commandData[commandEnd++] = (short) x;
                                commandData[commandEnd++] = (short) y;
                                for (int k = 0; k < args.length; k++) {
                                    commandData[commandEnd++] = (short) args[k];
                                }
                                break parse;
                            case 14:
                                lists[list][slot][0] = id;
                                lists[list][slot][1] = doorCounts[area][room];
                                Entity[] doorList = doors[area][room];
                                int doorIndex = doorCounts[area][room]++;
                                // The door's first argument is turned from an animation id
                                // into a row of animationTable; -1 means no animation.
                                args[0] = mapValue(remapTable, args[0]);
                                Position doorSprite = new Position(spriteSheets[9], x, y, null);
                                // Nine slots are added after the arguments, and slots 8 to 16
                                // are written below, so a door needs at least 8 arguments.
                                // Slots 9 to 12 hold the sprite's left, top, width and height,
                                // and 14 and 15 hold its area and room.
                                int[] doorArgs = new int[args.length + 9];
                                System.arraycopy(args, 0, doorArgs, 0, args.length);
                                Entity door = new Entity(doorSprite, id, 14, doorArgs);
                                Position doorAnim = door.position;
                                if (door.attributes[0] != -1 && animationTable[door.attributes[0]][2] >= 0) {
                                    doorAnim.setAnimation(animationTable[door.attributes[0]][2]);
                                }
                                door.attributes[8] = 1;
                                int[] bounds = doorAnim.getBounds();
                                door.attributes[9] = bounds[0];
                                door.attributes[10] = bounds[1];
                                door.attributes[11] = bounds[2] - bounds[0];
                                door.attributes[12] = bounds[3] - bounds[1];
                                door.attributes[16] = -1;
                                door.attributes[14] = area;
                                door.attributes[15] = room;
                                doorList[doorIndex] = door;
                                break parse;
                            case 15:
                                effectSprites[area][room][effectCounts[area][room]] = new Entity(id, command, x, y, args);
                                effectCounts[area][room]++;
                                break parse;
                            case 16:
                                lists[list][slot][0] = id;
                                lists[list][slot][1] = gridCopyCounts[area][room];
                                Entity[] copyList = entityGridCopy[area][room];
                                int copyIndex = gridCopyCounts[area][room]++;
                                int[] withFlag = new int[args.length + 1];
                                System.arraycopy(args, 0, withFlag, 0, args.length);
                                // Writing slot 28 needs at least 28 arguments; with exactly 28
                                // it is the appended slot.
                                withFlag[28] = 0;
                                copyList[copyIndex] = new Entity(id, command, x, y, withFlag);
                                break parse;
                            case 17:
                                lists[list][slot][0] = id;
                                lists[list][slot][1] = cellCostCounts[area][room];
                                // Each cell-cost entry is x, y and then the arguments.
                                cellCosts[area][room][cellCostCounts[area][room]] = new int[args.length + 2];
                                System.arraycopy(args, 0, cellCosts[area][room][cellCostCounts[area][room]], 2, args.length);
                                cellCosts[area][room][cellCostCounts[area][room]][0] = x;
                                cellCosts[area][room][cellCostCounts[area][room]][1] = y;
                                cellCostCounts[area][room]++;
                                break parse;
                            case 20:
                            case 21:
                            case 22:
                            case 24:
                            case 25:
                                // These kinds leave the switch with a plain break and so reach the
                                // shared grid code below, unlike the others.
                                break;
                            case 23:
                                backSprites[area][room][backCounts[area][room]] = Entity.createTile(x, y, args, gridCounts[area][room]);
                                // The grid entity records its backSprites index in args[4];
                                // args[5] is set to 1.
                                args[4] = backCounts[area][room]++;
                                args[5] = 1;
                                x = tilesToPixels(toTileIndex(x));
                                y = tilesToPixels(toTileIndex(y));
                                // Width and height in args 2 and 3 round up one step whenever they
                                // are not a multiple of 8; for example 13 % 8 = 5, so a width of
                                // 13 gains one step.
                                args[2] = tilesToPixels(toTileIndex(args[2]) + (args[2] % 8 > 0 ? 1 : 0));
                                args[3] = tilesToPixels(toTileIndex(args[3]) + (args[3] % 8 > 0 ? 1 : 0));
                                break;
                            default:
                                break parse;
                        }
                        lists[list][slot][0] = id;
                        lists[list][slot][1] = gridCounts[area][room];
                        entityGrid[area][room][gridCounts[area][room]++] = new Entity(id, command, x, y, args);
                        if (command == 20) {
                            // Triggers are registered for every room, not only the start room.
                            Entity.registerTrigger(args);
                        }
                    }
                }
                // Reaching the end of the level script outside a room re-enters the last room's
                // block once. When that block ends, pos goes back to the script end and the loop
                // stops.
                if (pos >= limit) {
                    if (inRoom) {
                        pos = returnPos;
                        dataBuf = levelScript;
                        area = savedArea;
                        room = savedRoom;
                        inRoom = false;
                        limit = dataBuf.length;
                        continue;
                    }
                    if (areaData[area] != null) {
                        returnPos = pos;
                        dataBuf = areaData[area];
                        pos = blockOffsets[area][room];
                        if (room < blockOffsets[area].length - 1) {
                            limit = blockOffsets[area][room + 1];
                        } else {
                            limit = dataBuf.length;
                        }
                        pos++;
                        inRoom = true;
                        int headerSize = dataBuf[pos++] & 0xff;
                        for (int k = 0; k < headerSize; k++) {
                            eventBytes[area][room][k] = dataBuf[pos++];
                        }
                    }
                }
            }
            // buildings of kind 2 share the data of the building they refer to
            for (int k = 0; k < buildingMap.length; k++) {
                if (buildingMap[k] != null) {
                    for (int q = 0; q < buildingMap[k].length; q++) {
                        if (buildingMap[k][q] != null) {
                            for (int r = 0; r < buildingMap[k][q].length; r++) {
                                if (buildingMap[k][q][r].type == 2) {
                                    int sourceArea = buildingMap[k][q][r].attributes[3];
                                    int sourceIndex = buildingMap[k][q][r].attributes[4];
                                    buildingMap[k][q][r].attributes = buildingMap[sourceArea][q][sourceIndex].attributes;
                                    buildingMap[k][q][r].type = 1;
                                }
                            }
                        }
                    }
                }
            }
            idLists = lists;
            // The actor count is taken before queueVisibleSprites runs, and it sizes the item tables.
            int actorSlots = activeEntities.length;
            queueVisibleSprites();
            inventorySlots = new byte[actorSlots][16];
            itemCounts = new byte[actorSlots][16];
            for (int k = 0; k < inventorySlots.length; k++) {
                for (int q = 0; q < inventorySlots[k].length; q++) {
                    // -1 marks an empty item slot.
                    inventorySlots[k][q] = -1;
                    itemCounts[k][q] = 0;
                }
            }
            backupBytes = null;
            // loadMode 1 restores saved state and then draws a frame; loadMode 3 only draws. A
            // frame already drawn is not drawn again, and the flag is cleared for the next load.
            if (loadMode == 1 || loadMode == 3) {
                if (loadMode == 1) {
                    loadLevel(0);
                }
                if (!drewFrame) {
                    clearScreen(0);
                    drawLoading(mapGraphics, 0);
                }
            }
            drewFrame = false;
            int[][] menu = scriptTable[7];
            // The menu shows bytes 1 and 0 of the start room's header.
            menu[8][1] = eventBytes[currentX][currentY][1] & 0xff;
            menu[8][2] = currentX;
            menu[9][1] = eventBytes[currentX][currentY][0] & 0xff;
            menu[2][2] = cp;
            menu[4][1] = 4;
            menu[4][2] = 4;
            setScript(7, true, 0, 50);
            sprites[1].setAnimation(0);
            restoreSpriteState();
            resetTimers(0);
            Entity.finishLoad();
            refreshHud();
        }
        // Requests collection of the temporary buffers built during loading before play begins.
        System.gc();
        finishLoading();
    }

    private static void redrawMap() {
        resetClip();
        anchorX = -1;
        anchorY = -1;
        // Camera coordinates carry 14 fractional bits, so a cameraX of 49152 gives 3.
        drawScrolledMap(spawnGroups, spriteSheets[5], cameraX >> 14, cameraY >> 14, 0, 0);
        flushScreen();
    }
	/**
	 * All game state lives in static fields that updateGame reads and writes directly.
	 */


    /**
     * This runs one frame of game logic. It updates objects, runs the current subState, rebuilds
     * the draw order every third frame, moves the focus marker, and then handles pause and exit.
     */
    private static void updateGame() {
        // While showPauseScreen is set, the whole update is reduced to waiting for keys 0x4020. It is set
        // by the exit handling at the end of this method when saveSlots[0] is 0.
        if (showPauseScreen) {
            if ((keysPressed & 0x4020) != 0) {
                showPauseScreen = false;
                unloadLevel(true, true, true, currentX, currentY);
                setScript(11, true);
            }
            return;
        }
        int keys;
        // Held keys must match toggleKeys[0], then toggleKeys[1], on successive updates to toggle animating.
        // Any other non-zero key state restarts the sequence. Frames with no keys held do not
        // reset it.
        if (cheatsOn && (keys = keysPressed) != 0) {
            if ((keys & toggleKeys[toggleProgress]) != 0) {
                if (++toggleProgress >= toggleKeys.length) {
                    animating = !animating;
                    toggleProgress = 0;
                }
            } else {
                toggleProgress = 0;
            }
        }
        refreshTiles();
        // World objects are frozen while a script sits on opcode 151, or while confirmed or mapLoaded
        // is set. The same test guards the NPC pass below.
        if ((subState != 1 || (script[scriptPos] & 0xff) != 151) && !confirmed && !mapLoaded) {
            player.position.update();
            for (int i = 0; i < backSprites[currentX][currentY].length; i++) {
                backSprites[currentX][currentY][i].update();
            }
            for (int i = 0; i < effectSprites[currentX][currentY].length; i++) {
                effectSprites[currentX][currentY][i].update();
            }
            for (int i = 0; i < entryListsD[currentX][currentY].length; i++) {
                entryListsD[currentX][currentY][i].update();
            }
            for (int i = 0; i < doors[currentX][currentY].length; i++) {
                doors[currentX][currentY][i].update();
            }
            for (int i = 0; i < entityGridCopy[currentX][currentY].length; i++) {
                entityGridCopy[currentX][currentY][i].update();
            }
            for (int i = 0; i < effectUnits[currentX][currentY].length; i++) {
                Entity unit;
                (unit = effectUnits[currentX][currentY][i]).update();
            }
            for (int i = 0; i < animatedSprites.length; i++) {
                if (isUnitOnScreen(animatedSprites[i])) {
                    animatedSprites[i].position.update();
                    if (animatedSprites[i].attributes[0] != 0) {
                        switch (animatedSprites[i].attributes[0]) {
                            case 1:
                                {
                                    // thrown object falling towards the player
                                    int index = i;
                                    int[] rect;
                                    // The rect is left, top, right, bottom, so width and height
                                    // are differences of its corners.
                                    int rectX = (rect = getSpriteRect(animatedSprites[index].position))[0];
                                    int rectY = rect[1];
                                    int rectWidth = rect[2] - rect[0];
                                    int rectHeight = rect[3] - rect[1];
                                    // The effect target is the player's position offset by 4 on
                                    // both axes.
                                    int targetX = player.position.getX() - 4;
                                    int targetY = player.position.getY() - 4;
                                    switch (animatedSprites[index].attributes[1]) {
                                        case 0:
                                            {
                                                int delta = (int) frameDelta;
                                                // Height changes by data[12]*delta/1000, but
                                                // data[12] loses data[13]*delta with no division.
                                                int heightStep = animatedSprites[index].attributes[12] * delta / 1000;
                                                animatedSprites[index].attributes[10] += heightStep;
                                                int gravityStep = animatedSprites[index].attributes[13] * delta;
                                                animatedSprites[index].attributes[12] -= gravityStep;
                                                // Touching the ground clamps the height and zeroes
                                                // data[13], which the landing test below treats as
                                                // done.
                                                if (animatedSprites[index].attributes[10] <= 0) {
                                                    animatedSprites[index].attributes[10] = 0;
                                                    animatedSprites[index].attributes[13] = 0;
                                                }
                                                // The product is formed before the division by 1000.
                                                // For example, data[6]=3, delta=40 and data[8]=500
                                                // give 60000/1000 = 60 fixed-point units.
                                                int stepX = animatedSprites[index].attributes[6] * delta * animatedSprites[index].attributes[8] / 1000;
                                                int stepY = animatedSprites[index].attributes[7] * delta * animatedSprites[index].attributes[8] / 1000;
                                                animatedSprites[index].position.x += stepX;
                                                animatedSprites[index].position.y += stepY;
                                                // Each axis stops when it passes its target
                                                // (data[4], data[5]) in its direction of travel and
                                                // is snapped onto it.
                                                if (animatedSprites[index].attributes[6] > 0 && animatedSprites[index].position.x >= animatedSprites[index].attributes[4]
                                                        || animatedSprites[index].attributes[6] < 0 && animatedSprites[index].position.x <= animatedSprites[index].attributes[4]) {
                                                    animatedSprites[index].attributes[6] = 0;
                                                    animatedSprites[index].position.x = animatedSprites[index].attributes[4];
                                                }
                                                if (animatedSprites[index].attributes[7] > 0 && animatedSprites[index].position.y >= animatedSprites[index].attributes[5]
                                                        || animatedSprites[index].attributes[7] < 0 && animatedSprites[index].position.y <= animatedSprites[index].attributes[5]) {
                                                    animatedSprites[index].attributes[7] = 0;
                                                    animatedSprites[index].position.y = animatedSprites[index].attributes[5];
                                                }
                                                // landed: no horizontal movement or no fall left
                                                if (!(index >= 0 && animatedSprites[index].attributes[0] != 0
                                                        && (animatedSprites[index].attributes[6] != 0 || animatedSprites[index].attributes[7] != 0)
                                                        && animatedSprites[index].attributes[13] != 0)) {
                                                    checkPlayerHit(index, rectX, rectY, rectWidth, rectHeight, targetX, targetY, 8, 8);
                                                    // Phase 1 spawns the hit effect every update until
                                                    // data[16] has gathered 10000 of frameDelta. After
                                                    // that the slot is freed by setting data[0] to 0.
                                                    animatedSprites[index].attributes[1] = 1;
                                                }
                                                // The continue inside the switch moves on to the
                                                // next sprite, so case 1 never falls through into
                                                // case 3.
                                                continue;
                                            }
                                        case 1:
                                            animatedSprites[index].attributes[16] += (int) frameDelta;
                                            if (animatedSprites[index].attributes[16] >= 10000) {
                                                animatedSprites[index].attributes[0] = 0;
                                                continue;
                                            }
                                            checkPlayerHit(index, rectX, rectY, rectWidth, rectHeight, targetX, targetY, 8, 8);
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                            case 3:
                                {
                                    // projectile
                                    int index = i;
                                    // edgeState[3] is cleared for every projectile before it is
                                    // processed.
                                    edgeState[3] = 0;
                                    switch (animatedSprites[index].attributes[1]) {
                                        case 0:
                                            {
                                                int kind;
                                                // data[15] packs several fields: kind in bits 0 to 7
                                                // (mask 255), hits left in bits 8 to 15, height
                                                // offset in bits 16 to 23, and the split flag in bit
                                                // 31.
                                                int cellType = getCell(kind = extractBits(animatedSprites[index].attributes[15], 255), FLD_KIND);
                                                // A projectile that is not visible, or that has no
                                                // bestTarget, is freed at once.
                                                if (isVisible(animatedSprites[index]) && bestTarget != null) {
                                                    int hitsLeft = extractBits(animatedSprites[index].attributes[15], 65280);
                                                    int heightOffset = extractBits(animatedSprites[index].attributes[15], 16711680);
                                                    int bounceMode = getCell(kind, 12);
                                                    int maxDistance = getCell(kind, 11);
                                                    int rangeOffset = getCell(kind, 23);
                                                    // hitPoint is the shared vector array, not a
                                                    // copy. It is read as the hit position after a
                                                    // successful sweep.
                                                    int[] hitPoint = vector;
                                                    int delta = (int) frameDelta;
                                                    int heightStep = animatedSprites[index].attributes[12] * delta;
                                                    animatedSprites[index].attributes[10] += heightStep;
                                                    if (animatedSprites[index].attributes[10] < 0) {
                                                        animatedSprites[index].attributes[10] = 0;
                                                    }
                                                    int spinStep = animatedSprites[index].attributes[11] * delta;
                                                    animatedSprites[index].attributes[9] += spinStep;
                                                    // The spin value is clamped at 0 once it crosses
                                                    // zero in the direction of data[11].
                                                    if (animatedSprites[index].attributes[11] > 0 && animatedSprites[index].attributes[9] > 0
                                                            || animatedSprites[index].attributes[11] < 0 && animatedSprites[index].attributes[9] < 0) {
                                                        animatedSprites[index].attributes[9] = 0;
                                                    }
                                                    // Here the division by 1000 comes before the
                                                    // multiplication by delta, unlike the thrown case.
                                                    // Reordering the terms changes the truncation of the
                                                    // step.
                                                    int stepX = animatedSprites[index].attributes[6] * animatedSprites[index].attributes[8] / 1000 * delta;
                                                    int stepY = animatedSprites[index].attributes[7] * animatedSprites[index].attributes[8] / 1000 * delta;
                                                    int startX = animatedSprites[index].position.x;
                                                    int startY = animatedSprites[index].position.y;
                                                    Entity hitEntity = null;
                                                    while (true) {
                                                        boolean hit;
                                                        // With no hits left, the projectile is moved back to
                                                        // the start of this pass and put in phase 2, and no
                                                        // sweep is made.
                                                        if (hitsLeft == 0) {
                                                            animatedSprites[index].attributes[1] = 2;
                                                            animatedSprites[index].position.x = startX;
                                                            animatedSprites[index].position.y = startY;
                                                            hit = false;
                                                        } else {
                                                            // This sweep runs before the entity hit on the
                                                            // previous pass is put back below. That entity
                                                            // therefore cannot stop this sweep a second time,
                                                            // and the projectile carries on past it from the hit
                                                            // point.
                                                            hit = sweepLine(startX, startY, animatedSprites[index].position.x + stepX,
                                                                    animatedSprites[index].position.y + stepY, hitPoint, false, 137);
                                                        }
                                                        // restore the entity hit on the previous pass
                                                        if (hitEntity != null) {
                                                            if (hitEntity.type < 9) {
                                                                setOccupancy(hitEntity, 0, true);
                                                            } else {
                                                                occupyEntity(hitEntity, false);
                                                            }
                                                            hitEntity = null;
                                                        }
                                                        checkHit: {
                                                            if (hit) {
                                                                int tileX = toTileIndex(hitPoint[0] >> 14);
                                                                int tileY = toTileIndex(hitPoint[1] >> 14);
                                                                // Tiles without flags 136 end the flight: the sprite
                                                                // is placed there and the loop stops.
                                                                if (hasFlags(tileX, tileY, 136)) {
                                                                    startX = hitPoint[0];
                                                                    startY = hitPoint[1];
                                                                    if ((hitEntity = lookupEntry(tileX, tileY)) != null && bestTarget == hitEntity) {
                                                                        // A hit counts only within maxDistance of the target
                                                                        // point, with heightOffset and rangeOffset added to
                                                                        // its y.
                                                                        if (distanceSquared(startX >> 14, startY >> 14,
                                                                                animatedSprites[index].attributes[4] >> 14,
                                                                                (animatedSprites[index].attributes[5] >> 14) + heightOffset + rangeOffset)
                                                                                < maxDistance) {
                                                                            if (hitEntity.type < 9) {
                                                                                if (canSpriteAttack(index, hitEntity, kind)) {
                                                                                    // split off a copy that stays at the impact point
                                                                                    if ((animatedSprites[index].attributes[15] & 0x80000000) != 0) {
                                                                                        int copy;
                                                                                        // If no slot is free, the hit is dropped. Breaking
                                                                                        // out of checkHit skips the hit count and the
                                                                                        // occupancy change, and the projectile still moves
                                                                                        // its full step below.
                                                                                        if ((copy = findFreeSlot()) != -1) {
                                                                                            animatedSprites[copy].position.setSprite(animatedSprites[index].position.sprite);
                                                                                            animatedSprites[copy].position.setAnimation(animatedSprites[index].position.animationId);
                                                                                            System.arraycopy(animatedSprites[index].attributes, 0,
                                                                                                    animatedSprites[copy].attributes, 0, animatedSprites[index].attributes.length);
                                                                                        }
                                                                                        if (copy == -1) {
                                                                                            break checkHit;
                                                                                        }
                                                                                        // The split bit is cleared only after the arraycopy,
                                                                                        // so the copy keeps bit 31. The copy is put in phase
                                                                                        // 2, which never reads that bit, and the original
                                                                                        // can split only once.
                                                                                        animatedSprites[index].attributes[15] &= 0x7fffffff;
                                                                                        animatedSprites[copy].position.x = startX;
                                                                                        animatedSprites[copy].position.y = startY;
                                                                                        animatedSprites[copy].attributes[1] = 2;
                                                                                        // If the copy's slot comes after index, this same
                                                                                        // loop reaches it this frame, and phase 2 adds
                                                                                        // frameDelta back. Its timer therefore starts from
                                                                                        // the copied value.
                                                                                        animatedSprites[copy].attributes[16] -= (int) frameDelta;
                                                                                    }
                                                                                    // A hit count of -1 is never decremented, so such a
                                                                                    // projectile never reaches the hitsLeft == 0 stop.
                                                                                    if (hitsLeft != -1) {
                                                                                        hitsLeft--;
                                                                                    }
                                                                                }
                                                                                setOccupancy(hitEntity, 1, true);
                                                                            } else {
                                                                                // For type 9 and above, an attackable entity stops
                                                                                // the projectile at the hit point. It bounces with
                                                                                // animation 8 unless bounceMode is -1, in which case
                                                                                // it is freed.
                                                                                if (canSpriteAttack(index, hitEntity, kind)) {
                                                                                    if (bounceMode != -1) {
                                                                                        animatedSprites[index].attributes[1] = 1;
                                                                                        animatedSprites[index].position.setAnimation(8);
                                                                                    } else {
                                                                                        animatedSprites[index].attributes[0] = 0;
                                                                                    }
                                                                                    animatedSprites[index].position.x = startX;
                                                                                    animatedSprites[index].position.y = startY;
                                                                                    break checkHit;
                                                                                }
                                                                                // A non-attackable entity is released and the sweep
                                                                                // goes on past it, to be reset on the next pass.
                                                                                releaseEntity(hitEntity);
                                                                            }
                                                                        } else {
                                                                            // A hit outside range puts the projectile in phase 2
                                                                            // instead of damaging anything.
                                                                            animatedSprites[index].attributes[1] = 2;
                                                                            hit = false;
                                                                        }
                                                                    } else {
                                                                        placeSprite(index, hitPoint, kind, tileX, tileY);
                                                                        hit = false;
                                                                    }
                                                                } else {
                                                                    placeSprite(index, hitPoint, kind, tileX, tileY);
                                                                    hit = false;
                                                                }
                                                            }
                                                            if (hit) {
                                                                continue;
                                                            }
                                                        }
                                                        // The hit count is written back into bits 8 to 15 of
                                                        // data[15] before any movement.
                                                        animatedSprites[index].attributes[15] = insertBits(animatedSprites[index].attributes[15], 65280, hitsLeft);
                                                        // The projectile moves only if it is still an active
                                                        // projectile in phase 0 after the sweep.
                                                        if (animatedSprites[index].attributes[0] == 3 && animatedSprites[index].attributes[1] == 0) {
                                                            animatedSprites[index].position.x += stepX;
                                                            animatedSprites[index].position.y += stepY;
                                                            // This range check leaves out rangeOffset, unlike
                                                            // the hit check above.
                                                            if (distanceSquared(animatedSprites[index].position.getX(), animatedSprites[index].position.getY(),
                                                                    animatedSprites[index].attributes[4] >> 14,
                                                                    (animatedSprites[index].attributes[5] >> 14) + heightOffset) >= maxDistance) {
                                                                animatedSprites[index].attributes[1] = 2;
                                                                break;
                                                            }
                                                            // Reaching height 0 places the sprite on the tile
                                                            // under it.
                                                            if (animatedSprites[index].attributes[10] <= 0) {
                                                                placeSprite(index, null, kind, toTileIndex(animatedSprites[index].position.getX()),
                                                                        toTileIndex(animatedSprites[index].position.getY()));
                                                            }
                                                        }
                                                        break;
                                                    }
                                                } else {
                                                    animatedSprites[index].attributes[0] = 0;
                                                }
                                                // For cell type 5, the player is alerted with 800 as
                                                // soon as the projectile leaves phase 0 or is freed.
                                                if (cellType == 5 && (animatedSprites[index].attributes[0] != 3 || animatedSprites[index].attributes[1] != 0)) {
                                                    panTo(player, 800);
                                                }
                                                continue;
                                            }
                                        case 1:
                                            // The split bit is cleared once 100 of frameDelta has
                                            // gathered. The slot is freed when the bounce
                                            // animation finishes.
                                            if (animatedSprites[index].attributes[16] < 100) {
                                                animatedSprites[index].attributes[16] += (int) frameDelta;
                                                if (animatedSprites[index].attributes[16] >= 100) {
                                                    animatedSprites[index].attributes[15] &= 0x7fffffff;
                                                }
                                            }
                                            if (animatedSprites[index].position.isFinished()) {
                                                animatedSprites[index].attributes[0] = 0;
                                            }
                                            continue;
                                        case 2:
                                            animatedSprites[index].attributes[16] += (int) frameDelta;
                                            if (animatedSprites[index].attributes[16] >= 100) {
                                                animatedSprites[index].attributes[0] = 0;
                                            }
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                            default:
                                break;
                        }
                    }
                }
            }
            for (int i = 0; i < effectQueue.length; i++) {
                if (effectQueue[i].attributes[1] != 0) {
                    effectQueue[i].position.update();
                    // State 1 lasts exactly one update before becoming 2. States 2, 4 and 5 end
                    // when their animation finishes.
                    switch (effectQueue[i].attributes[1]) {
                        case 1:
                            effectQueue[i].attributes[1] = 2;
                            break;
                        case 2:
                            if (effectQueue[i].position.isFinished()) {
                                effectQueue[i].attributes[1] = 0;
                            }
                            break;
                        case 4:
                        case 5:
                            if (effectQueue[i].position.isFinished()) {
                                effectQueue[i].attributes[1] = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        Entity.prepareFrame();
        switch (subState) {
            case 0:
                if (Entity.stateOf(player) != -1) {
                    clearBlocking(player);
                    Entity.step(player);
                    Entity.animate(player);
                    if (dragSprite == null) {
                        if (autoMove) {
                            // look for the nearest object the player can push or pull
                            dragSprite = null;
                            Entity[] candidates = enemies;
                            int playerTileX = player.position.getX() / 8;
                            int playerTileY = player.position.getY() / 8;
                            int best = -1;
                            // Only candidates whose key differs from the player's sortKey by less
                            // than 41088 can be picked.
                            int bestDistance = 41088;
                            for (int n = 0; n < entityCount; n++) {
                                if (isSelectableBuilding(candidates[n])) {
                                    int left = candidates[n].position.getX() / 8;
                                    int top = candidates[n].position.getY() / 8;
                                    int width;
                                    int height;
                                    switch (candidates[n].type) {
                                        case 9:
                                            width = getUnitTemplate(candidates[n].attributes[0], 6);
                                            height = getUnitTemplate(candidates[n].attributes[0], 7);
                                            break;
                                        case 16:
                                            width = toTileIndex(candidates[n].attributes[5]);
                                            height = toTileIndex(candidates[n].attributes[6]);
                                            break;
                                        default:
                                            width = candidates[n].attributes[2];
                                            height = candidates[n].attributes[3];
                                            break;
                                    }
                                    // Right and bottom are inclusive tile indices. For example,
                                    // width 3 at left 4 gives right 6. A width of 0 is bumped so
                                    // it still spans one tile.
                                    int right = left + width - 1;
                                    int bottom = top + height - 1;
                                    if (width == 0) {
                                        right++;
                                    }
                                    if (height == 0) {
                                        bottom++;
                                    }
                                    int pushX = 0;
                                    int pushY = 0;
                                    boolean adjacent = false;
                                    // The direction codes equal the key masks tested when dragging
                                    // (0x404, 0x900, 0x2040, 0x1010). direction 2, 3, 1 and 0
                                    // pair with 1028, 2304, 8256 and 4112. Here they are compared
                                    // exactly; the marker search further down tests them as bit
                                    // masks.
                                    if (Entity.direction == 1028 && top <= playerTileY) {
                                        if (adjacent = cornerRectsOverlap(playerTileX, playerTileY - 1, playerTileX, playerTileY, left, top, right, bottom)) {
                                            direction = 2;
                                            // A tile index is turned into pixels (<< 3, 8 px per
                                            // tile) and then into 14-bit fixed point. For example,
                                            // left = 5 gives 40 px, which is 655360.
                                            pushX = left << 3 << 14;
                                            pushY = top - 1 << 3 << 14;
                                        }
                                    } else if (Entity.direction == 2304 && bottom >= playerTileY) {
                                        if (adjacent = cornerRectsOverlap(playerTileX, playerTileY, playerTileX, playerTileY + 1, left, top, right, bottom)) {
                                            direction = 3;
                                            pushX = left << 3 << 14;
                                            pushY = top + 1 << 3 << 14;
                                        }
                                    } else if (Entity.direction == 8256 && right >= playerTileX) {
                                        if (adjacent = cornerRectsOverlap(playerTileX, playerTileY, playerTileX + 1, playerTileY, left, top, right, bottom)) {
                                            direction = 1;
                                            pushX = left + 1 << 3 << 14;
                                            pushY = top << 3 << 14;
                                        }
                                    } else if (Entity.direction == 4112 && left <= playerTileX
                                            && (adjacent = cornerRectsOverlap(playerTileX - 1, playerTileY, playerTileX, playerTileY, left, top, right, bottom))) {
                                        direction = 0;
                                        pushX = left - 1 << 3 << 14;
                                        pushY = top << 3 << 14;
                                    }
                                    if (adjacent) {
                                        // The key is y*256 + x, so a difference in y outweighs any
                                        // x difference below 256. For example, y=10 and x=5 give
                                        // 2565.
                                        int key = (candidates[n].position.getY() << 8) + candidates[n].position.getX();
                                        int distance;
                                        if ((distance = absValue(player.sortKey - key)) < bestDistance) {
                                            bestDistance = distance;
                                            best = n;
                                            // dragSprite and the move target are overwritten each
                                            // time a closer candidate is found, so after the loop
                                            // they describe the best one.
                                            dragSprite = candidates[best];
                                            dragState = 0;
                                            distToTargetX = pushX;
                                            distToTargetY = pushY;
                                            timer = 0;
                                            delDragX = getTerrain(toTileIndex(dragSprite.position.getX()), toTileIndex(dragSprite.position.getY()));
                                            delDragY = getTileIndex(toTileIndex(dragSprite.position.getX()), toTileIndex(dragSprite.position.getY()));
                                        }
                                    }
                                }
                            }
                            // When Entity.mode is 100, nothing is grabbed, even if a candidate was
                            // found.
                            if (best >= 0 && Entity.mode != 100) {
                                if (done) {
                                    clearBlocking(player);
                                    Entity.setMode(11, player);
                                }
                                dragState = 1;
                            } else {
                                dragSprite = null;
                            }
                        }
                    } else {
                        // The player's occupancy is lifted at the pre-drag position and re-applied
                        // at that same position further down, even if the drag moved the player.
                        // Only after that is the new position written back.
                        int savedX = player.position.x;
                        int savedY = player.position.y;
                        setOccupancy(player, 0, true);
                        switch (dragState) {
                            case 1:
                                // Drag input is taken only in these modes. In any other mode this
                                // frame's keys are ignored.
                                if (Entity.mode == 0 || Entity.mode == 1 || Entity.mode == 3 || Entity.mode == 6 || Entity.mode == 11) {
                                    Entity target = dragSprite;
                                    // A key matching direction moves the grabbed object when
                                    // it can be placed and the turn is done. Any other direction
                                    // key drops the grab and turns the player that way.
                                    if ((keysHeld & 0x404) != 0) {
                                        if (direction == 2) {
                                            if (canPlace(target, true) && holdComplete()) {
                                                moveToTarget(target, true);
                                            }
                                        } else {
                                            cancelSelection(false);
                                            Entity.setDirection(1028);
                                        }
                                    } else if ((keysHeld & 0x900) != 0) {
                                        if (direction == 3) {
                                            if (canPlace(target, true) && holdComplete()) {
                                                moveToTarget(target, true);
                                            }
                                        } else {
                                            cancelSelection(false);
                                            Entity.setDirection(2304);
                                        }
                                    } else if ((keysHeld & 0x2040) != 0) {
                                        if (direction == 1) {
                                            if (canPlace(target, true) && holdComplete()) {
                                                moveToTarget(target, true);
                                            }
                                        } else {
                                            cancelSelection(false);
                                            Entity.setDirection(8256);
                                        }
                                    } else if ((keysHeld & 0x1010) != 0) {
                                        if (direction == 0) {
                                            if (canPlace(target, true) && holdComplete()) {
                                                moveToTarget(target, true);
                                            }
                                        } else {
                                            cancelSelection(false);
                                            Entity.setDirection(4112);
                                        }
                                    }
                                }
                                break;
                            case 2:
                                updateUnitMove(dragSprite);
                                break;
                            default:
                                break;
                        }
                        int newX = player.position.x;
                        int newY = player.position.y;
                        // Moving fx/fy back to the saved values makes setOccupancy work on the old
                        // spot. The moved position is then restored, so for this frame occupancy
                        // stays where the player started.
                        player.position.x = savedX;
                        player.position.y = savedY;
                        setOccupancy(player, 1, true);
                        player.position.x = newX;
                        // Tiles are stamped for the player every subState 0 frame, whether or not
                        // a drag is active.
                        player.position.y = newY;
                    }
                    stampEntity(player, 1, playerIndex);
                }
                break;
            case 1:
                scriptStep: {
                    if (!stepScript()) {
                        boolean finished = false;
                        // The script is fast-forwarded either on fastForward or when there is a combo
                        // count and key 0x10000 is held. In both cases comboCount is reset.
                        if (fastForward || comboCount > 0 && (keysPressed & 0x10000) != 0) {
                            comboCount = 0;
                            scriptRunning = true;
                            dirtyFlag = true;
                            dataLoaded = true;
                            int opcode;
                            // run the script until its next stop
                            do {
                                // The opcode is read before it is stepped, so the 159 instruction
                                // itself is executed before the fast-forward stops. The loop also
                                // stops early if the script finishes.
                                opcode = script[scriptPos] & 0xff;
                                finished = stepScript();
                            } while (opcode != 159 && !finished);
                            scriptRunning = false;
                            Entity.pendingUpdate = true;
                            bonusFlag = true;
                            // The label is marked visited only when the skipped run reached the
                            // end of the script.
                            if (finished) {
                                markVisited(currentLabel);
                            }
                            if (fastForward) {
                                fastForward = false;
                                buildSave(false, 0);
                            }
                            playSound(9);
                        }
                        if (!finished) {
                            break scriptStep;
                        }
                    }
                    // The focus entity gets back animation focusPrevAnimation only if it is still showing
                    // focusTempAnimation. Both values are then set to -1 so this runs once.
                    if (focusEntity != null && (focusEntity.type == 1 || focusEntity.type == 2) && focusPrevAnimation > -1 && focusEntity.position.animationId == focusTempAnimation) {
                        focusEntity.position.setAnimation(focusPrevAnimation);
                    }
                    focusPrevAnimation = -1;
                    focusTempAnimation = -1;
                    if (focusEntity != null && (focusEntity.type == 1 || focusEntity.type == 2)) {
                        syncEntry(focusEntity.attributes[22]);
                    }
                    dirtyFlag = true;
                }
                if (dragSprite != null && dragState == 2) {
                    // Input is zeroed and done cleared just for this call, so a drag
                    // already in motion finishes during a script without reading the player's
                    // keys.
                    int savedPressed = keysHeld;
                    int savedHeld = keysPressed;
                    keysHeld = 0;
                    keysPressed = 0;
                    done = false;
                    updateUnitMove(dragSprite);
                    done = true;
                    keysHeld = savedPressed;
                    keysPressed = savedHeld;
                    // If the move ended back in dragState 1, the grab is released, because no
                    // input can continue it during a script.
                    if (dragState == 1) {
                        cancelSelection(false);
                    }
                }
                break;
            case 2:
                if (lastExit != null) {
                    switch (menuType) {
                        case 0:
                            if (lastExit.attributes[14] == -1) {
                                setSubState(0);
                                selectScript(lastExit.attributes[16]);
                            } else {
                                // Menu 1 waits on updateMode. On completion it ends the sequence
                                // and runs the script in data[16].
                                openMenu(fonts, 0, lastExit.attributes[13], lastExit.attributes[14], (int[]) null, spriteSheets[6], -1);
                                menuType = 1;
                            }
                            break;
                        case 1:
                            if (updateMode()) {
                                setSubState(0);
                                selectScript(lastExit.attributes[16]);
                            }
                            break;
                        case 2:
                            if (lastExit.attributes[17] == -1) {
                                menuType = 5;
                                lastExit.position.setAnimation(lastExit.attributes[3]);
                                // When slot 0 is empty, the script in data[19] is started right
                                // away.
                                if (lastExit.attributes[slotToIndex(0)] == -1) {
                                    selectScript(lastExit.attributes[19]);
                                }
                            } else {
                                openMenu(fonts, 0, lastExit.attributes[13], lastExit.attributes[17], (int[]) null, spriteSheets[6], -1);
                                menuType = 3;
                            }
                            break;
                        case 3:
                            if (updateMode()) {
                                menuType = 5;
                                lastExit.position.setAnimation(lastExit.attributes[3]);
                                if (lastExit.attributes[slotToIndex(0)] == -1) {
                                    selectScript(lastExit.attributes[19]);
                                }
                            }
                            break;
                        case 4:
                            openMenu(fonts, 0, lastExit.attributes[13], lastExit.attributes[25], (int[]) null, spriteSheets[6], -1);
                            menuType = 1;
                            break;
                        case 5:
                            dirtyFlag = true;
                            // This waits for the unit's animation to finish, or for it to have
                            // none, before switching to data[4]. If data[7] is 0, the unit is
                            // released.
                            if (lastExit.position.sprite == null || lastExit.position.isFinished()) {
                                lastExit.position.setAnimation(lastExit.attributes[4]);
                                lastExit.attributes[20] = 0;
                                if (lastExit.attributes[7] == 0) {
                                    releaseEntity(lastExit);
                                }
                                menuType = 6;
                            }
                            break;
                        case 6:
                            if (refreshFlags(lastExit)) {
                                // find the first slot not yet handled
                                for (attackStep = 0; (lastExit.attributes[28] & 8 << attackStep) != 0 && attackStep < 6; ++attackStep) {
                                }
                                if (attackStep < 6) {
                                    int slotIndex = slotToIndex(attackStep);
                                    startPickup(lastExit.attributes[slotIndex], false);
                                    menuType = 7;
                                    break;
                                }
                            }
                            setSubState(0);
                            break;
                        case 7:
                            if (updatePickup(false)) {
                                // An escort phase counts as done only when pickupStep is not 5
                                // and the turn is done. Otherwise control returns to subState 0.
                                boolean turnDone = pickupStep != 5 && isTurnDone();
                                if (turnDone) {
                                    if (buttonTargets[1] == -1) {
                                        resetWeapon();
                                    }
                                    menuType = 6;
                                    // When data[26] is 1, bit 0 is cleared instead of the slot
                                    // being marked done.
                                    if (lastExit.attributes[26] == 1) {
                                        lastExit.attributes[28] &= ~1;
                                    } else {
                                        lastExit.attributes[28] |= 8 << attackStep;
                                    }
                                    if (attackStep == 0) {
                                        setSubState(0);
                                        selectScript(lastExit.attributes[19]);
                                    }
                                } else {
                                    setSubState(0);
                                }
                            }
                            break;
                        case 11:
                            {
                                // This is attackStep >= 6, meaning every slot has been tried.
                                if (attackStep - 3 >= 3) {
                                    Entity unit = lastExit;
                                    for (int slot = 0; slot < 3; slot++) {
                                        int item;
                                        // A slot bit is set when the slot is empty (-1) or the
                                        // item is in stock. One item is taken only for animation
                                        // types 2 and 0.
                                        if ((item = unit.attributes[slot + 9]) != -1 && countItem(item, playerIndex) <= 0) {
                                            unit.attributes[28] &= ~(1 << slot);
                                        } else {
                                            unit.attributes[28] |= 1 << slot;
                                            if (item != -1 && animationTable[item][0] == 2) {
                                                removeFromSlot(playerIndex, findSlot(playerIndex, item), 1);
                                            } else if (item != -1 && animationTable[item][0] == 0) {
                                                removeFromSlot(playerIndex, findSlot(playerIndex, item), 1);
                                            }
                                        }
                                    }
                                    if (lastExit.attributes[20] != 1 && lastExit.attributes[7] != 2) {
                                        if (refreshFlags(lastExit)) {
                                            menuType = 6;
                                        }
                                    } else if (isReady(lastExit)) {
                                        menuType = 2;
                                    } else if (lastExit.attributes[8] == 0) {
                                        menuType = 4;
                                    } else {
                                        menuType = 0;
                                    }
                                } else {
                                    // Only one slot is advanced per frame. An empty slot
                                    // increments attackStep and is retried on the next update.
                                    int slotIndex = slotToIndex(attackStep);
                                    int item;
                                    if ((item = lastExit.attributes[slotIndex]) != -1) {
                                        if (countItem(item, playerIndex) > 0) {
                                            handleAction(item, 13);
                                            setActionState(1);
                                            menuType = 12;
                                        } else {
                                            menuType = 0;
                                        }
                                        break;
                                    }
                                    ++attackStep;
                                }
                                break;
                            }
                        case 12:
                            if (updateCurrentState()) {
                                if (isTurnDone()) {
                                    ++attackStep;
                                    menuType = 11;
                                } else {
                                    menuType = 0;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                updatePickup(true);
                break;
            default:
                break;
        }

        // These record this frame's state for the next update.
        lastGameState = gameState;
        fadeTimer = subState;
        currentAnimation.update();
        if ((subState != 1 || (script[scriptPos] & 0xff) != 151) && !confirmed && !mapLoaded && gameState == 6) {
            // NPCs and objects get full updates in subStates 0 and 4, and in subState 1 only when
            // the current label's entry flag is set.
            boolean showAll = subState == 0 || subState == 4 || (subState == 1 ? entryFlags[currentLabel] : false);
            Entity.busyCount = 0;
            boolean changed = false;
            // changed is true only on the frame showAll flips. Only then are NPCs and objects
            // stopped.
            if (showAll != keyReady) {
                keyReady = showAll;
                changed = true;
            }
            // The player's occupancy is lifted while NPCs and objects move and is put back
            // afterwards.
            setOccupancy(player, 0, true);
            for (int i = 0; i < activeEntities.length; i++) {
                // Only entities in the current map cell (data[26], data[27]) are updated, and the
                // player is skipped.
                if (i != playerIndex && activeEntities[i].attributes[26] == currentX && activeEntities[i].attributes[27] == currentY) {
                    if (showAll) {
                        clearBlocking(activeEntities[i]);
                        Entity.updateNpc(activeEntities[i]);
                        stampEntity(activeEntities[i], 1, i);
                    } else {
                        if (changed) {
                            Entity.stopNpc(activeEntities[i]);
                        }
                        activeEntities[i].update();
                    }
                }
            }
            if (buildingMap != null && buildingMap[currentX] != null && buildingMap[currentX][currentY] != null) {
                for (int i = 0; i < buildingMap[currentX][currentY].length; i++) {
                    Entity building;
                    if ((building = buildingMap[currentX][currentY][i]) != null && isUnitOnScreen(building) && building.type == 3) {
                        boolean needsUpdate = Entity.needsUpdate(building);
                        if ((showAll || needsUpdate) && isOnScreen(building)) {
                            clearBlocking(building);
                            Entity.updateObject(building, true);
                            stampEntity(building, 6, i);
                        }
                    }
                }
            }
            for (int i = 0; i < backgroundEntities[currentX][currentY].length; i++) {
                if (isUnitOnScreen(backgroundEntities[currentX][currentY][i])) {
                    boolean needsUpdate = Entity.needsUpdate(backgroundEntities[currentX][currentY][i]);
                    if (!showAll && !needsUpdate) {
                        if (changed) {
                            Entity.stopObject(backgroundEntities[currentX][currentY][i]);
                        }
                        backgroundEntities[currentX][currentY][i].position.update();
                    } else if (backgroundEntities[currentX][currentY][i].status != -100 && isOnScreen(backgroundEntities[currentX][currentY][i])
                            || backgroundEntities[currentX][currentY][i].type == 3 && (currentY == 6 || currentY == 3) && currentX == 0) {
                        clearBlocking(backgroundEntities[currentX][currentY][i]);
                        Entity.updateObject(backgroundEntities[currentX][currentY][i], true);
                        stampEntity(backgroundEntities[currentX][currentY][i], 3, i);
                    }
                }
            }
            setOccupancy(player, 1, true);
        }

        updateCamera();
        // rebuild the draw order every third frame
        if (gameState == 6 && paintCount % 3 == 0) {
            Entity.queueSorted = false;
            resetQueue(false);
            for (int i = 0; i < animatedSprites.length; i++) {
                if (isUnitOnScreen(animatedSprites[i]) && animatedSprites[i].attributes[0] != 0 && animatedSprites[i].attributes[0] != 2) {
                    queueEntity(animatedSprites[i]);
                }
            }
            for (int i = 0; i < entityGrid[currentX][currentY].length; i++) {
                if (entityGrid[currentX][currentY][i].type == 22) {
                    queueEntity(entityGrid[currentX][currentY][i]);
                }
            }
            queueEntities(backSprites[currentX][currentY], backSprites[currentX][currentY].length);
            queueEntities(entryListsD[currentX][currentY], entryListsD[currentX][currentY].length);
            for (int i = 0; i < buildingMap.length; i++) {
                if (buildingMap[i] != null) {
                    for (int j = 0; j < buildingMap[i].length; j++) {
                        // Only the current cell's building list is processed, so the third
                        // argument is always true here.
                        if (buildingMap[i][j] != null && i == currentX && j == currentY) {
                            processEntities(buildingMap[i][j], buildingMap[i][j].length, i == currentX && j == currentY);
                        }
                    }
                }
            }
            processEntities(backgroundEntities[currentX][currentY], backgroundEntities[currentX][currentY].length, true);
            queueEntities(effectUnits[currentX][currentY], effectUnits[currentX][currentY].length);
            queueEntities(entityGridCopy[currentX][currentY], entityGridCopy[currentX][currentY].length);
            for (int i = 0; i < effectQueue.length; i++) {
                if (effectQueue[i].attributes[1] != 0 && effectQueue[i].attributes[2] == currentX && effectQueue[i].attributes[3] == currentY) {
                    queueEntity(effectQueue[i]);
                }
            }
            queueEntities(effectSprites[currentX][currentY], effectSprites[currentX][currentY].length);
            queueEntities(doors[currentX][currentY], doors[currentX][currentY].length);
            queueEntities(activeEntities, activeEntities.length);
            // The end index is inclusive. The guard avoids passing -1 when no entities are active.
            if (entityCount > 0) {
                sortByKey(enemies, 0, entityCount - 1);
            }
        }

        if (subState == 0) {
            // find the nearest entity in front of the player and place the marker over it
            focusEntity = null;
            Entity[] candidates = enemies;
            int playerTileX = player.position.getX() / 8;
            int playerTileY = player.position.getY() / 8;
            int best = -1;
            int bestDistance = 41088;
            for (int n = 0; n < entityCount; n++) {
                // Only candidates for which shouldSkip returns true take part.
                if (shouldSkip(candidates[n])) {
                    int left = candidates[n].position.getX() / 8;
                    int top = candidates[n].position.getY() / 8;
                    int right;
                    int bottom;
                    if (candidates[n].type < 9) {
                        int[] bounds;
                        int boundsWidth = (bounds = candidates[n].position.getBounds())[2] - bounds[0];
                        int boundsHeight;
                        // A taller-than-wide type below 9 is given a 3x3 tile box around its
                        // position. Otherwise its bounds are converted to tiles.
                        if ((boundsHeight = bounds[3] - bounds[1]) > boundsWidth) {
                            left--;
                            top--;
                            right = left + 2;
                            bottom = top + 2;
                        } else {
                            left = bounds[0] / 8;
                            top = bounds[1] / 8;
                            right = bounds[2] / 8;
                            bottom = bounds[3] / 8;
                        }
                    } else if (candidates[n].type == 14) {
                        // With data[1] at -1, a type 14 entity counts as a single tile at its
                        // centre.
                        if (candidates[n].attributes[1] == -1) {
                            left = (candidates[n].attributes[9] + (candidates[n].attributes[11] >> 1)) / 8;
                            top = (candidates[n].attributes[10] + (candidates[n].attributes[12] >> 1)) / 8;
                            right = left;
                            bottom = top;
                        } else {
                            left = candidates[n].attributes[9] / 8;
                            top = candidates[n].attributes[10] / 8;
                            int edgeX = candidates[n].attributes[9] + candidates[n].attributes[11];
                            int edgeY = candidates[n].attributes[10] + candidates[n].attributes[12];
                            right = edgeX / 8;
                            bottom = edgeY / 8;
                            // The far edge is rounded up to the next tile. For example, 10 + 12 =
                            // 22 gives tile 2, then 3.
                            if (edgeX % 8 != 0) {
                                right++;
                            }
                            if (edgeY % 8 != 0) {
                                bottom++;
                            }
                        }
                    } else if (candidates[n].type == 16) {
                        right = left + toTileIndex(candidates[n].attributes[5]) - 1;
                        bottom = top + toTileIndex(candidates[n].attributes[6]) - 1;
                        if (toTileIndex(candidates[n].attributes[5]) == 0) {
                            right++;
                        }
                        if (toTileIndex(candidates[n].attributes[6]) == 0) {
                            bottom++;
                        }
                    } else if (candidates[n].type == 10) {
                        int[] linked;
                        // The size comes from the linked entityGrid entry data[8], rounded up to
                        // whole tiles.
                        int extraWidth = toTileIndex((linked = entityGrid[currentX][currentY][candidates[n].attributes[8]].attributes)[2]) + (linked[2] % 8 == 0 ? 0 : 1);
                        int extraHeight = toTileIndex(linked[3]) + (linked[3] % 8 == 0 ? 0 : 1);
                        right = left + extraWidth;
                        bottom = top + extraHeight;
                    } else {
                        right = left + candidates[n].attributes[2] - 1;
                        bottom = top + candidates[n].attributes[3] - 1;
                        if (candidates[n].attributes[2] == 0) {
                            right++;
                        }
                        if (candidates[n].attributes[3] == 0) {
                            bottom++;
                        }
                    }
                    boolean inFront = false;
                    // The player's front area is three tiles across and two deep, tested here with
                    // bit masks.
                    if ((Entity.direction & 0x404) != 0 && top <= playerTileY) {
                        inFront = cornerRectsOverlap(playerTileX - 1, playerTileY - 1, playerTileX + 1, playerTileY, left, top, right, bottom);
                    } else if ((Entity.direction & 0x2040) != 0 && right >= playerTileX) {
                        inFront = cornerRectsOverlap(playerTileX, playerTileY - 1, playerTileX + 1, playerTileY + 1, left, top, right, bottom);
                    } else if ((Entity.direction & 0x900) != 0 && bottom >= playerTileY) {
                        inFront = cornerRectsOverlap(playerTileX - 1, playerTileY, playerTileX + 1, playerTileY + 1, left, top, right, bottom);
                    } else if ((Entity.direction & 0x1010) != 0 && left <= playerTileX) {
                        inFront = cornerRectsOverlap(playerTileX - 1, playerTileY - 1, playerTileX, playerTileY + 1, left, top, right, bottom);
                    }
                    if (inFront && candidates[n].type != 11) {
                        int key = candidates[n].sortKey;
                        // Placed type 14 entities are ranked by their position key, not by
                        // sortKey.
                        if (candidates[n].type == 14 && candidates[n].attributes[1] >= 0) {
                            key = (candidates[n].position.getY() << 8) + candidates[n].position.getX();
                        }
                        int distance;
                        if ((distance = absValue(player.sortKey - key)) < bestDistance) {
                            bestDistance = distance;
                            best = n;
                        }
                    }
                }
            }
            if (best >= 0) {
                Entity target = candidates[best];
                focusEntity = target;
                int[] bounds;
                if (target != null && target.position != null) {
                    int[] rect;
                    // With no rendered rect, the shared boundsBuffer holds a point at the
                    // position. For type 16 it is stretched by data[5] and data[6].
                    if ((rect = renderSpriteRect(target.position)) == null) {
                        (rect = boundsBuffer)[0] = rect[2] = target.position.getX();
                        rect[1] = rect[3] = target.position.getY();
                        if (target.type == 16) {
                            rect[2] += target.attributes[5];
                            rect[3] += target.attributes[6];
                        }
                    }
                    bounds = rect;
                } else {
                    bounds = null;
                }
                // The + binds tighter than >>, so this is the midpoint of left and right. For
                // example, 10 and 30 give 20.
                int centerX = bounds[0] + bounds[2] >> 1;
                int topY = bounds[1];
                int markerAnimation;
                switch (focusEntity.type) {
                    case 1:
                    case 2:
                        markerAnimation = 0;
                        break;
                    default:
                        markerAnimation = 1;
                        break;
                }
                // The marker is placed in screen pixels by subtracting the camera's fixed-point
                // offset shifted down by 14.
                sprites[1].setPosition(centerX - (cameraX >> 14), topY - (cameraY >> 14));
                // On the frame the animation changes, the marker is not advanced.
                if (sprites[1].animationId != markerAnimation) {
                    sprites[1].setAnimation(markerAnimation);
                } else {
                    sprites[1].update();
                }
            }
        }

        updateSelectionTimers();
        updateTransition();
        advanceScroll();
        // allowSkip latches once processActionInput reports true.
        if (!allowSkip && processActionInput()) {
            allowSkip = true;
        }
        if (mapLoaded) {
            dataLoaded = updateMode();
        }
        if (confirmed) {
            updateMode();
        }
        if (gameState == 6) {
            if (busy) {
                busy = false;
                // busy triggers startLevel only once, because it is cleared first.
                startLevel(loadTarget, 1);
            }
            updateEntities();
            // gameState is tested again, so if it is no longer 6 after updateEntities, special
            // keys are skipped.
            if (gameState == 6) {
                applySpecialKeys(keysPressed);
                if ((keysPressed & 0x8000) != 0) {
                    // A running bonus timer returns early and skips the exit handling and the map
                    // draw for this frame.
                    if (bonusTimer > 0) {
                        return;
                    }
                    drawTileBackground(false);
                    pauseTimers();
                    resetOptions();
                }
            }
        }
        if (subState != 1 && keysPressed != 0) {
            advanceKeyMask(keysPressed);
        }
        if (exitReason != -1) {
            // With saveSlots[0] at 0, unloading waits for a key press through showPauseScreen on later
            // updates. Otherwise the level is unloaded now.
            if (saveSlots[0] == 0) {
                showPauseScreen = true;
                return;
            }
            unloadLevel(true, true, true, currentX, currentY);
            setScript(11, true);
        }
        if (gameState == 6) {
            drawScrolledMap(spawnGroups, spriteSheets[5], cameraX >> 14, cameraY >> 14, 0, 0);
        }
    }
	// Game canvas. Holds the scene drawing entry point, the sprite draw queue and
	// the entity-script engine that loads, steps and syncs scripted entries.

	
	/**
	 * Saving is allowed only in state 6 with no busy actors, no bonus timer running and showPauseScreen
	 * clear.
	 */
	private static boolean canSave() {
		if (gameState != 6)
			return false;
		if (Entity.busyCount != 0)
			return false;
		if (bonusTimer != 0)
			return false;
		if (showPauseScreen)
			return false;
		return true;
	}
	
	static void drawLevel(Graphics g) {
		if (needsRedraw) {
			clearScreen(0);
			drawBackground(g);
			g.setColor(0);
			g.fillRect(0, 160, 128, 0);
		}
		int topHeight = 0;
		if (spriteSheets[8] != null) {
			int[] bounds = getTileBounds(spriteSheets[8], 0);
			topHeight = bounds[3] - bounds[1];
		}
		// Flag 8 applies only to this menu draw and is cleared right after it.
		drawFlags = 8;
		fonts[0].setPalette(0);
		if (!Entity.showTips) {
			drawTextBlock(g, fonts, null, 15, 5, 0, 4, 0, 120, 160
					- topHeight, 0, 3);
		} else {
			nextRandom();
			// The start row is the random value modulo the row count minus 4.
			drawTextBlock(g, fonts, null, 17,
					nextRandom() % (textEnds[17].length - 4), 0, 8,
					0, 112, 160 - topHeight, 0, 3);
		}
		drawFlags = 0;
		if (!Entity.showTips && !drawingTitle) {
			sprites[1].setX(128);
			sprites[1].setY(160);
			sprites[1].update();
			sprites[1].draw(g);
		}
		dialogFlags = 0;
	}
	
	/**
	 * Matches keys against the exitKeys sequence one step per call. A call that lacks the
	 * expected key resets progress to the start, and completing the sequence sets exitReason to 2.
	 */
	private static void advanceKeyMask(int keyMask) {
		if ((keyMask & exitKeys[exitKeyProgress]) != 0) {
			exitKeyProgress++;
			if (exitKeyProgress < exitKeys.length) {
				return;
			}
			exitReason = 2;
		}
		exitKeyProgress = 0;
	}
	
	private static void applySpecialKeys(int keys) {
		if (cheatsOn) {
			if ((keys & 0x80) != 0) {
				player.attributes[7] = 200;
			}
		}
	}
	
	static void clearScreen(int color) {
		mapGraphics.setColor(0);
		mapGraphics.fillRect(0, 0, bufferWidth, mapBufferHeight);
	}
	
	private static void drawBackground(Graphics g) {
		g.drawImage(mapBuffer, 0, 0, 0);
	}
	
	private static void resetClip() {
		mapGraphics.setClip(0, 0, bufferWidth, mapBufferHeight);
	}
	
	private static void queueSprites(Entity[] sprs) {
		if (sprs != null) {
			for (int i = 0; i < sprs.length; i++) {
				queueSprite(sprs[i]);
			}
		}
	}
	
	/**
	 * Queue order follows this sequence: buildings, back sprites with attribute 6 set to 1,
	 * effects with attribute 4 set to 1, background entities with attribute 10 of 3 or 4, and
	 * active entities last.
	 */
	private static void queueVisibleSprites() {
		for (int i = 0; i < buildingMap.length; i++) {
			if (buildingMap[i] != null) {
				for (int j = 0; j < buildingMap[i].length; j++) {
					queueSprites(buildingMap[i][j]);
				}
			}
		}
		for (int i = 0; i < backSprites.length; i++) {
			if (backSprites[i] != null) {
				for (int j = 0; j < backSprites[i].length; j++) {
					if (backSprites[i][j] != null) {
						for (int k = 0; k < backSprites[i][j].length; k++) {
							if (backSprites[i][j][k] != null
									&& backSprites[i][j][k].attributes[6] == 1) {
								queueSprite(backSprites[i][j][k]);
							}
						}
					}
				}
			}
		}
		for (int i = 0; i < effectSprites.length; i++) {
			if (effectSprites[i] != null) {
				for (int j = 0; j < effectSprites[i].length; j++) {
					if (effectSprites[i][j] != null) {
						for (int k = 0; k < effectSprites[i][j].length; k++) {
							if (effectSprites[i][j][k] != null
									&& effectSprites[i][j][k].attributes[4] == 1) {
								queueSprite(effectSprites[i][j][k]);
							}
						}
					}
				}
			}
		}
		for (int i = 0; i < backgroundEntities.length; i++) {
			if (backgroundEntities[i] != null) {
				for (int j = 0; j < backgroundEntities[i].length; j++) {
					if (backgroundEntities[i][j] != null) {
						for (int k = 0; k < backgroundEntities[i][j].length; k++) {
							if (backgroundEntities[i][j][k] != null
									&& (backgroundEntities[i][j][k].attributes[10] == 3 || backgroundEntities[i][j][k].attributes[10] == 4)) {
								queueSprite(backgroundEntities[i][j][k]);
							}
						}
					}
				}
			}
		}
		queueSprites(activeEntities);
	}
	
	/**
	 * Null actors are ignored, and actors beyond the 50-slot queue are dropped without notice.
	 */
	private static void queueSprite(Entity sprite) {
		if (sprite != null && keyframeActorCount < keyframeActors.length) {
			keyframeActors[keyframeActorCount++] = sprite;
		}
	}
	
	/**
	 * Nulls the used slots so dropped actors are not kept alive by the queue.
	 */
	private static void clearQueue() {
		for (int i = 0; i < keyframeActorCount; i++) {
			keyframeActors[i] = null;
		}
		keyframeActorCount = 0;
	}
	
	/**
	 * Parses the script table: byte 0 is the script count, then each script has a 2-byte id and a
	 * 1-byte entry count, then all entries follow back to back. Each entry is a type byte and a
	 * flags byte, two more id bytes for types 2 and 3, a 2-byte keyframe count, then keyframes of
	 * a 2-byte time, a 1-byte opcode count and the opcodes. Offsets are held in a short, so the
	 * data must stay under 32768 bytes.
	 */
	private static void loadScript(byte[] script) {
		if (script != null) {
			keyframeData = script;
			short pos = 1;
			keyframeScripts = new short[keyframeScriptCount = script[0]];
			keyframeEntryCounts = new byte[keyframeScriptCount];
			keyframeEntryCount = 0;
			for (int i = 0; i < keyframeScriptCount; i++) {
				keyframeScripts[i] = readShort(keyframeData, pos);
				short next = (short) (pos + 2);
				pos = (short) (next + 1);
				keyframeEntryCounts[i] = keyframeData[next];
				keyframeEntryCount += keyframeEntryCounts[i];
			}
			entryStarts = new short[keyframeEntryCount];
			entryRunning = new boolean[keyframeEntryCount];
			entryLengths = new short[keyframeEntryCount];
			entryTimes = new int[keyframeEntryCount];
			entryTypes = new byte[keyframeEntryCount];
			entryStates = new int[keyframeEntryCount];
			entryEntityIndex = new int[keyframeEntryCount];
			entryPcs = new int[keyframeEntryCount];
			entryDx = new int[keyframeEntryCount];
			entryDy = new int[keyframeEntryCount];
			for (int i = 0; i < keyframeEntryCount; i++) {
				entryStarts[i] = pos;
				entryTypes[i] = keyframeData[pos++];
				entryStates[i] = keyframeData[pos++];
				if (entryTypes[i] == 2 || entryTypes[i] == 3) {
					pos += 2;
				}
				int count = readShort(keyframeData, pos);
				pos += 2;
				for (int j = 0; j < count; j++) {
					pos += 2;
					int n = keyframeData[pos++];
					for (int k = 0; k < n; k++) {
						// skip each opcode's arguments to find the entry length
						byte op = keyframeData[pos++];
						// These argument sizes must match the ones stepEntry skips, or
						// entryLengths will end inside an entry and stepEntry will read the wrong
						// bytes as opcodes.
						switch (op) {
							case 11:
								pos += 4;
								break;
							case 12:
								pos += 4;
								break;
							case 13:
								pos += 5;
								break;
							case 21:
								pos += 4;
								break;
							case 22:
								pos += 2;
								break;
							case 23:
								pos += 4;
								break;
							case 24:
								pos += 4;
								break;
							case 31:
								pos += 4;
								break;
							case 32:
								pos += 2;
								break;
							case 34:
								pos += 4;
								break;
							case 35:
								pos += 6;
								break;
							case 36:
								pos += 8;
								break;
							case 37: {
								// rewrite the script id in place with its resolved index
								short value = readShort(script, pos);
								writeShort(script, pos, (short) mapValue(idLists[idListIndex(2, 0, 0)], value));
								pos += 2;
								break;
							}
							case 38:
								pos += 4;
								break;
							case 39:
								pos += 6;
								break;
							case 41:
								pos += 4;
								break;
							case 42:
								pos++;
								break;
							case 43:
								pos += 4;
								break;
							case 44:
								pos += 4;
								break;
							case 100:
								pos += 6;
								break;
							default:
								break;
						}
					}
				}
				entryLengths[i] = (short) (pos - entryStarts[i]);
			}
		}
	}
	
	/**
	 * The first entry byte is the type and the second is the flags, hence pc + 2. Type 2 binds to
	 * an already queued actor with the given id (-1 if none is queued), so actors must be queued
	 * before the entry starts. Type 3 queues a new actor built from keyframeSheets[id].
	 */
	private static void startEntry(int index, boolean flag) {
		if (index < keyframeEntryCount && index > -1) {
			resetEntry(index);
			entryRunning[index] = true;
			int pc = entryStarts[index];
			pc += 2;
			switch (entryTypes[index]) {
				case 2: {
					short id = readShort(keyframeData, pc);
					pc += 2;
					int scan = 0;
					int found;
					while (true) {
						if (scan >= keyframeActorCount) {
							found = -1;
							break;
						}
						if (keyframeActors[scan] != null && keyframeActors[scan].id == id) {
							found = scan;
							break;
						}
						scan++;
					}
					entryEntityIndex[index] = found;
					if (entryEntityIndex[index] > -1) {
						Entity ent = keyframeActors[entryEntityIndex[index]];
						if (ent.type == 1
								|| ent.type == 2) {
							// Links the actor back to the entry that drives it.
							ent.attributes[22] = index;
						}
					}
					break;
				}
				case 3:
					short id = readShort(keyframeData, pc);
					pc += 2;
					entryEntityIndex[index] = keyframeActorCount;
					queueSprite(new Entity(new Position(keyframeSheets[id], 0, 0, null), -1,
							-1, null));
					break;
				default:
					break;
			}
			// Skips the keyframe count, so entryPcs points at the first keyframe's time.
			pc += 2;
			entryPcs[index] = pc;
			// bit 1 of the entry flags: restart the entry when it ends
			if (flag) {
				entryStates[index] |= 2;
			} else {
				entryStates[index] &= -3;
			}
		}
		return;
	}
	
	private static void resetEntry(int index) {
		if (index < keyframeEntryCount && index > -1) {
			entryRunning[index] = false;
			entryDx[index] = 0;
			entryDy[index] = 0;
			// A pc of -1 marks the entry as stopped, and stepEntry skips it.
			entryPcs[index] = -1;
			entryTimes[index] = 0;
		}
	}
	
	private static void resetAllEntries() {
		for (int i = 0; i < keyframeEntryCount; i++) {
			resetEntry(i);
		}
		return;
	}
	
	/**
	 * Advances one entry by frameDelta. Keyframe times in the data are multiplied by 90 to match
	 * frameDelta, and entryTimes holds the time already consumed. One call may fire several
	 * keyframes if the delta covers them.
	 */
	private static void stepEntry(int index, int scriptIndex) {
		int now = (int) frameDelta;
		if (index < keyframeEntryCount && index > -1) {
			if (entryPcs[index] > -1) {
				if (entryEntityIndex[index] > -1) {
					int elapsed = entryTimes[index] + now;
					do {
						int pc = entryPcs[index];
						int limit = readShort(keyframeData, pc) * 90;
						pc += 2;
						if (elapsed >= limit) {
							entryTimes[index] = limit;
							int count = keyframeData[pc++] & 0xff;
							for (int c = 0; c < count; c++) {
								int op = keyframeData[pc++] & 0xff;
								switch (op) {
									case 11:
										pc += 4;
										break;
									
									case 12:
										pc += 4;
										break;
									
									case 13:
										pc += 5;
										break;
									
									case 21: {
										// move to (coordinates are 18.14 fixed point)
										int x = (readShort(keyframeData,
												pc) << 14);
										pc += 2;
										int y = (readShort(keyframeData,
												pc) << 14);
										pc += 2;
										int px = keyframeActors[entryEntityIndex[index]].position.x
												>> 14;
										int py = keyframeActors[entryEntityIndex[index]].position.y
												>> 14;
										moveActor(keyframeActors[entryEntityIndex[index]],
												x, y);
										resolveCollision(keyframeActors[entryEntityIndex[index]],
												index, px,
												py,
												scriptIndex);
										break;
									}
									
									case 22: {
										// set animation
										short value = readShort(keyframeData, pc);
										pc += 2;
										Entity ent = keyframeActors[entryEntityIndex[index]];
										if (ent != null) {
											if (ent.type == 0) {
												ent.position.setAnimation(value);
											} else {
												if (ent.type == 10) {
													releaseEntity(ent);
													ent.position.setAnimation(value);
													occupyEntity(ent, false);
												} else {
													
													ent.position.setAnimation(value);
												}
											}
										}
										break;
									}
									
									// Sets the restart bit, so the entry loops when it ends.
									case 23:
										pc += 4;
										entryStates[index] |= 2;
										break;
									
									case 24:
										pc += 4;
										break;
									
									case 31:
										pc += 4;
										break;
									
									case 32:
										pc += 2;
										break;
									
									case 34:
										pc += 4;
										break;
									
									case 35:
										pc += 6;
										break;
									
									case 36:
										pc += 8;
										break;
									
									// Outside state 2 with subState not 1, the script is only
									// selected. Otherwise the interpreter position is saved and
									// restored around the call.
									case 37: {
										short label = readShort(keyframeData, pc);
										pc += 2;
										int eq;
										if ((eq = (gameState == 2 ? 1 : 0)) ==
												0
												&&
												subState != 1) {
											selectScript(label);
											break;
										}
										int savedLabel = currentLabel;
										int savedPos = scriptPos;
										int savedQueue = queueCount;
										int off = entryOffsets[label];
										byte cnt = entryCounts[label];
										// In state 2 the script is selected only when it has no
										// opcode 117.
										if (eq != 0) {
											if (findOpcode(off,
													cnt,
													117) < 0) {
												selectScript(label);
											}
										} else {
											// Runs the whole script at once. For a type 1 or 2
											// actor, the owner's animation is parked in the upper
											// 16 bits of entryStates with flag bit 2 set, and
											// syncEntry restores it afterwards.
											if (scriptRunning) {
												if (index > -1) {
													// remember the current animation in the upper bits
													entryStates[index] |= 4;
													Entity ent;
													if (entryEntityIndex[index] != -1
															&& ((ent = keyframeActors[entryEntityIndex[index]]).type == 1
															||
															ent.type == 2)) {
														entryStates[index] = insertBits(entryStates[index],
																-65536,
																ent.position.animationId);
														Entity.pauseActor(ent);
													}
												}
												boolean done
														= selectScript(label);
												scriptRunning = true;
												for (; !done; done = stepScript()) ;
												markVisited(label);
												syncEntry(index);
											} else {
												// If the script did not finish and contains opcode
												// 169, the new interpreter position is kept instead
												// of the saved one.
												if (!selectScript(label) &&
														findOpcode(off,
																cnt,
																169) >
																-1) {
													savedLabel
															= currentLabel;
													savedPos
															= scriptPos;
													savedQueue
															= queueCount;
												}
											}
										}
										currentLabel = savedLabel;
										scriptPos = savedPos;
										queueCount = savedQueue;
										if (eq == 0) {
											changeState(6, 1);
										}
										break;
									}
									
									case 38:
										pc += 4;
										break;
									
									case 39:
										pc += 6;
										break;
									
									case 41: {
										// set position
										short x = readShort(keyframeData, pc);
										pc += 2;
										short y = readShort(keyframeData, pc);
										pc += 2;
										Position pos
												= keyframeActors[entryEntityIndex[index]].position;
										if (pos != null) {
											pos.x = (x << 14);
											pos.y = (y << 14);
										}
										break;
									}
									
									case 42: {
										// set animation
										int value = keyframeData[pc++] & 0xff;
										keyframeActors[entryEntityIndex[index]]
												.position.setAnimation(value);
										break;
									}
									
									case 43:
										pc += 4;
										break;
									
									case 44:
										pc += 4;
										break;
									
									case 50:
										entryStates[index] |= 2;
										break;
									
									case 100: {
										short group = readShort(keyframeData, pc);
										pc += 2;
										short text = readShort(keyframeData, pc);
										pc += 2;
										short hover = readShort(keyframeData, pc);
										pc += 2;
										// The message is shown only when no script is running
										// synchronously.
										if (!scriptRunning) {
											mapLoaded = true;
											dataLoaded = false;
											openMenu(fonts, 0, group, text, null, spriteSheets[6], hover);
										}
										break;
									}
									
									default:
										break;
								}
							}
							// Past the last keyframe, the entry restarts if flag bit 1 is set and
							// stops otherwise. Otherwise it looks ahead at the next keyframe to
							// work out the per-tick velocity used between keyframes.
							if (pc
									>= entryStarts[index] + entryLengths[index]) {
								elapsed = 0;
								if ((entryStates[index] & 2) != 0) {
									startEntry(index, true);
								} else {
									entryPcs[index] = -1;
								}
							} else {
								entryPcs[index] = pc;
								int prevLimit = entryTimes[index];
								int nextLimit = readShort(keyframeData,
										pc) * 90;
								// Skips the 2-byte time and the opcode count. Only the first
								// opcode of the next keyframe decides the motion.
								pc += 3;
								int nextOp = keyframeData[pc++] & 0xff;
								switch (entryTypes[index]) {
									case 1: {
										// camera pan, kept inside the map
										int tx = readShort(keyframeData, pc) << 14;
										pc += 2;
										int ty = readShort(keyframeData, pc) << 14;
										// Clamps the target so a 128 x 160 view stays inside the
										// map.
										if (tx < 0) {
											tx = 0;
										}
										
										if (tx + 2097152 >
												getMapPixelWidth() << 14) {
											// 128 x 16384
											tx = getMapPixelWidth() - 128 << 14;
										}
										
										if (ty < 0) {
											ty = 0;
										}
										
										if (ty + 2621440 >
												getMapPixelHeight() << 14) {
											// 160 x 16384
											ty = getMapPixelHeight() - 160 << 14;
										}
										
										// The +1 keeps the divisor above zero when both keyframes
										// share a time.
										entryDx[index] = (tx - cameraX) /
												(nextLimit - prevLimit + 1);
										entryDy[index] = (ty - cameraY) /
												(nextLimit - prevLimit + 1);
										break;
									}
									
									case 2:
										if (nextOp == 21) {
											int tx = (readShort(keyframeData,
													pc)
													<< 14);
											pc += 2;
											int ty = (readShort(keyframeData,
													pc)
													<< 14);
											Position pos
													= keyframeActors[entryEntityIndex[index]]
													.position;
											// A gap of one data time unit or less gives no
											// interpolation, so the actor jumps when the next
											// keyframe fires.
											if (nextLimit -
													prevLimit > 90) {
												entryDx[index] = (tx -
														pos.x) / (nextLimit - prevLimit);
												entryDy[index] = (ty -
														pos.y) / (nextLimit - prevLimit);
												break;
											}
											entryDx[index] = 0;
											entryDy[index] = 0;
										}
										break;
									
									case 3:
										if (nextOp == 41) {
											int tx = readShort(keyframeData, pc) << 14;
											pc += 2;
											int ty = (readShort(keyframeData, pc) << 14);
											Position pos =
													keyframeActors[entryEntityIndex[index]].position;
											entryDx[index] = (tx - pos.x) /
													(nextLimit - prevLimit +
															1);
											entryDy[index] = (ty - pos.y) /
													(nextLimit - prevLimit +
															1);
										}
										break;
									
									default:
										break;
								}
							}
						} else {
							// Between keyframes the entry moves only if flag bit 0 is set, but
							// the time is consumed either way. Velocity times the ticks since the
							// last update gives the step, e.g. dx 100 over 30 ticks moves by 3000.
							if ((entryStates[index] & 1) != 0) {
								switch (entryTypes[index]) {
									case 0:
										break;
									case 1: {
										int delta = elapsed - entryTimes[index];
										cameraX += entryDx[index] * delta;
										cameraY += entryDy[index] * delta;
										break;
									}
									
									case 2:
									case 3: {
										Position pos = keyframeActors[entryEntityIndex[index]].position;
										int px = pos.x >> 14;
										int py = pos.y >> 14;
										int delta = elapsed - entryTimes[index];
										int nx = pos.x + entryDx[index] * delta;
										int ny = pos.y + entryDy[index] * delta;
										moveActor(keyframeActors[entryEntityIndex[index]], nx, ny);
										entryTimes[index] = elapsed;
										resolveCollision(keyframeActors[entryEntityIndex[index]],
												index, px, py, scriptIndex);
										// entryTimes now equals elapsed, so the loop condition
										// ends the loop.
										continue;
									}
									default:
										continue;
								}
							}
							entryTimes[index] = elapsed;
						}
					} while (entryPcs[index] >= 0 && elapsed > entryTimes[index]);
					return;
				}
			}
		}
		return;
	}
	
	/**
	 * Linear search over script ids. Returns -1 when the id is absent.
	 */
	private static int findScriptIndex(int id) {
		for (int i = 0; i < keyframeScriptCount; i++) {
			if (keyframeScripts[i] == id) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * An entry's index is the sum of the entry counts of earlier scripts, e.g. counts {3, 2, 4}
	 * give script 2 a first entry of 5. Returns -1 when the index is out of range.
	 */
	private static int scriptOffset(int index) {
		if (index < keyframeScriptCount && index > -1) {
			int offset = 0;
			for (int i = 0; i < index; i++) {
				offset += keyframeEntryCounts[i];
			}
			return offset;
		}
		return -1;
	}
	
	/**
	 * Starts every entry of the script, keeping each entry's restart bit from the data, and steps
	 * it once so keyframes at time 0 fire at once. keyLocked stays true only when a script starts.
	 */
	private static boolean startScript(int index) {
		keyLocked = true;
		int first;
		if (index != -1 && (first = scriptOffset(index)) != -1) {
			for (int i = 0; i < keyframeEntryCounts[index]; i++) {
				startEntry(first + i, (entryStates[first + i] & 2) != 0);
				stepEntry(first + i, index);
			}
			return true;
		}
		keyLocked = false;
		return false;
	}
	
	/**
	 * Undoes the animation parking done for opcode 37: it clears flag bit 2 and restores the saved
	 * upper 16 bits as the animation of a type 1 or 2 actor.
	 */
	private static void syncEntry(int index) {
		if (index > -1) {
			if ((entryStates[index] & 4) != 0) {
				entryStates[index] &= -5;
				Entity ent;
				if (entryEntityIndex[index] != -1 &&
						((ent = keyframeActors[entryEntityIndex[index]]).type == 1
								|| ent.type == 2)) {
					ent.position.setAnimation(extractBits(entryStates[index], -65536));
				}
			}
		}
	}

    private static final int TEXT_GROUPS = 19;

    /**
     * Out-of-range positions from 10 upward are ignored, but the animation counters are reset
     * either way. A negative pos throws.
     */
    static void setNumberArg(int pos, int field) {
        if (pos < 10) {
            argValues[pos] = field;
        }
        cachedIndex = cachedGroup = -1;
    }

    /**
     * Sums the height of the text lines of the current screen's entries at positions 1 to length -
     * 3. Position 0 is passed to every measurement, and the last two entries are never counted.
     */
    private static int measureMenu() {
        setNumberArg(0, 0);

        Sprite itemFont = fonts[menuStyles[menuStyle][0]];
        Sprite textFont = fonts[menuStyles[menuStyle][2]];

        final int[] items = menuLayouts[currentMenu];
        int itemWidth = charAdvance(itemFont, 0);
        int textWidth = charAdvance(textFont, 0);

        // Measures with whichever of the two fonts has the wider first character.
        int measureFont = (itemWidth >= textWidth) ? menuStyles[menuStyle][0] : menuStyles[menuStyle][2];
        int itemHeight = getLineHeight(itemFont);
        int textHeight = getLineHeight(textFont);

        int tallest = (itemHeight >= textHeight) ? itemHeight : textHeight;
        int totalHeight = 0;
        final int margin = menuStyles[menuStyle][5];

        int itemSpacing = itemFont.getSpacing();
        int textSpacing = textFont.getSpacing();

        // Both fonts use the config's margin (column 5) for measuring. Their own spacing is put
        // back afterwards, and an exception in between would leave it changed.
        itemFont.setSpacing(margin);
        textFont.setSpacing(margin);

        for (int i = 1; i < items.length - 2; i++) {
            // -1 is a blank line of the taller font's height, except at position 1, where it adds
            // nothing. Values of -2 and below are skipped. Example: margin 5, tallest 12,
            // entries {id, -1, 3, -1, -2, a, b} give measure(3) + 5 + 17.
            if (i != 1 || items[i] != -1) {
                if (items[i] > -2) {
                    totalHeight += (items[i] == -1) ?
                            tallest + margin :
                            measurePageHeight(
                                    fonts, null, items[0], items[i], measureFont, 108, 160, 0
                            ) + margin;
                }
            }
        }

        itemFont.setSpacing(itemSpacing);
        textFont.setSpacing(textSpacing);

        return totalHeight;
    }

    private static void drawCell(Graphics g, int frame, int anchor, int group, int text) {
        int[] bounds = getTileBounds(spriteSheets[4], 2);
        int textX = 0;
        // Example: bounds[1] = 10 and bounds[3] = 30 give a 20 high text box starting at y 167.
        int textY = 160 + bounds[1] - 3;
        int textWidth = 0;
        int textHeight = bounds[3] - bounds[1];

        // Bit 4 of anchor picks the variant. With it set, the text starts after the frame's right
        // bound and fills the rest of the 64 width. Otherwise the text takes the 64 wide area from
        // x 64, and frame 2 is not drawn.
        if ((anchor & 4) != 0) {
            spriteSheets[4].drawFrame(g, frame, 0, 160, 0);
            if (text != -1) {
                textX = bounds[2];
                textWidth = 64 - textX;
            }
        } else {
            if (frame != 2) {
                spriteSheets[4].drawFrame(g, frame, 128, 160, 1);
            }
            if (text != -1) {
                textX = 64;
                textWidth = 64;
            }
        }

        if (text != -1 && group != -1) {
            Sprite icons = null;
            if (text == 35) {
                icons = spriteSheets[3];
            }
            drawTextBlock(g, fonts, icons, group, text, 0, textX, textY, textWidth, textHeight, 0, anchor | 0x10);
        }
    }

    private static void handleCommand(int command) {
        highlightWithFirstFont = true;
        setPhase(1);
        switch (currentMenu) {
            case 0:
            case 1:
            case 6:
            case 11:
                switch (command) {
                    case 5:
                        setState(0);
                        break;
                    case 6:
                        setState(1);
                        break;
                    case 4:
                        setMenuState(6, 1, true);
                        break;
                    case 7:
                        setMenuState(2, 1, true);
                        needsRedraw = true;
                        break;
                    case 8:
                        setMenuState(1, 1, true);
                        changeState(8, 0);
                        break;
                    case 44:
                    case 69:
                    case 70:
                        changeState(19, 0);
                        stopSound();
                        InputScreen.open("", 0);
                        break;
                    case 31:
                        setMenuState(5, 1, true);
                        break;
                    case 45:
                        difficulty = 2;
                        fastForward = true;
                        inMenu = true;
                        checkpoint = 0;
                        Entity.count = 0;
                        checkpointX = checkpointY = 0;
                        for (int i = 0; i < colorBuffer.length; i++) {
                            colorBuffer[i] = 0;
                        }
                        clearScreen(0);
                        if (spriteSheets[8] != null) {
                            int[] bounds = getTileBounds(spriteSheets[8], 0);
                            // Puts the frame's bottom at y 160. Example: bounds 10 to 50 is 40
                            // high, so it starts at 120.
                            int top = 160 - (bounds[3] - bounds[1]);
                            spriteSheets[8].drawFrame(0, 0, top, 0);
                            drawFlags = 8;
                            fonts[0].setPalette(0);
                        }
                        startGame(0);
                        break;
                    case 0:
                        // Runs the command of the selected entry as if it had been issued
                        // directly.
                        handleCommand(menuLayouts[currentMenu][selectedItem]);
                        break;
                    case 1:
                        needsRedraw = true;
                        break;
                    case 3:
                        loadedRounds = null;
                        if (hasSavedGame()) {
                            setMenuState(3, 1, true);
                            needsRedraw = true;
                        } else
                            setMenuState(7, 1, true);
                        break;
                    case 13:
                        continuing = true;
                        clearScreen(0);
                        if (spriteSheets[8] != null) {
                            int[] bounds = getTileBounds(spriteSheets[8], 0);
                            int top = 160 - (bounds[3] - bounds[1]);
                            // Unlike command 45, this path binds the screen graphics before
                            // rendering, so the frame is drawn to the screen at once.
                            Sprite.setGraphics(mapGraphics);
                            spriteSheets[8].drawFrame(0, 0, top, 0);
                            drawLoading(mapGraphics, 0);
                            drewFrame = true;
                        }
                        startGame(1);
                        break;
                    case 94:
                        setMenuState(12, 1, true);
                        break;
                }
                break;

            case 2:
                switch (command) {
                    case 24:
                        stopSound();
                        changeState(99, 0);
                        break;
                    case 25:
                        if (menuStyle == 2) {
                            popState();
                            setMenuState(9, 2, false);
                        } else
                            redrawMenu(false);
                        break;
                }
                break;

            case 3:
                switch (command) {
                    case 24:
                        savedGame = 0;
                        resetSavedStates();
                        Entity.count = 0;
                        backupBytes = null;
                        for (int i = 0; i < colorBuffer.length; i++)
                            colorBuffer[i] = 0;
                        saveState();
                        setMenuState(7, 1, true);
                        popState();
                        break;
                    case 25:
                        redrawMenu(false);
                        break;
                }
                break;

            case 5:
                switch (command) {
                    case 24:
                        resetSavedStates();
                        savedGame = 0;
                        backupBytes = null;
                        cheatsOn = false;
                        for (int color = 0; color < colorBuffer.length; color++)
                            colorBuffer[color] = 0;
                        saveState();
                        needsReset = true;
                        changeState(15, 0);
                        break;
                    case 25:
                        handleSelect(0);
                        break;
                }
                break;

            case 7:
                inMenu = false;
                // Commands 47 to 50 set difficulty 0 to 3 with the same reset.
                switch (command) {
                    case 47:
                        difficulty = 0;
                        resetSavedStates();
                        for (int i = 0; i < colorBuffer.length; i++) {
                            colorBuffer[i] = 0;
                        }
                        // needsReset is set by the reset on screen 5, so that one save happens
                        // here only once.
                        if (needsReset) {
                            needsReset = false;
                            saveState();
                        }
                        changeState(16, 0);
                        sprites[1].setAnimation(2);
                        break;

                    case 48:
                        difficulty = 1;
                        resetSavedStates();
                        for (int i = 0; i < colorBuffer.length; i++) {
                            colorBuffer[i] = 0;
                        }
                        if (needsReset) {
                            needsReset = false;
                            saveState();
                        }
                        changeState(16, 0);
                        sprites[1].setAnimation(2);
                        break;

                    case 49:
                        difficulty = 2;
                        resetSavedStates();
                        for (int i = 0; i < colorBuffer.length; i++) {
                            colorBuffer[i] = 0;
                        }
                        if (needsReset) {
                            needsReset = false;
                            saveState();
                        }
                        changeState(16, 0);
                        sprites[1].setAnimation(2);
                        break;

                    case 50:
                        difficulty = 3;
                        resetSavedStates();
                        for (int i = 0; i < colorBuffer.length; i++) {
                            colorBuffer[i] = 0;
                        }
                        if (needsReset) {
                            needsReset = false;
                            saveState();
                        }
                        changeState(16, 0);
                        sprites[1].setAnimation(2);
                        break;
                }
                break;

            case 4:
                switch (command) {
                    case 24:
                        soundOn = true;
                        break;
                    case 25:
                        soundOn = false;
                        break;
                }
                // Runs for every command on this screen, including ones other than 24 and 25.
                setScript(3, true);
                break;

            case 8:
                switch (command) {
                    case 26:
                        buildSave(savedGame == 0, 0);
                        startTransition();
                        break;
                    case 28:
                        break;
                }
                break;

            case 9:
                switch (command) {
                    case 4:
                        setMenuState(6, 1, true);
                        break;
                    case 7:
                        pushState();
                        setMenuState(2, 2, false);
                        needsRedraw = true;
                        break;
                    case 5:
                        setState(0);
                        break;
                    case 12:
                        pushState();
                        setMenuState(10, 2, false);
                        needsRedraw = true;
                        break;
                    case 11:
                        returnToMenu();
                        break;
                }
                break;

            case 10:
                switch (command) {
                    case 24:
                        clearScreen(0);
                        setScript(5, true);
                        initialized = false;
                        break;
                    case 25:
                        popState();
                        setMenuState(9, 2, false);
                        break;
                }
                break;

            case 12:
                // Commands on this screen start at 95. Command - 95 picks the keyEntries row that
                // supplies checkpointX and checkpointY.
                checkpointX = keyEntries[command - 95][0];
                checkpointY = keyEntries[command - 95][1];
                changeState(16, 0);
                keepCheckpoint = true;
                sprites[1].setAnimation(2);
                break;
        }
    }

    private static void handleSelect(int command) {
        switch (command) {
            case 0:
                // Read before popState, so the test sees the subState from before the pop.
                int previousSubState = subState;
                popState();

                switch (gameState) {
                    case 6:
                        if (previousSubState == 9)
                            returnToMenu();
                        else {
                            dirtyFlag = true;
                            stopSound();
                            resumeTimers();
                        }
                        break;
                    case 3:
                        if (subState == 0)
                            redrawMenu(false);
                        else
                            setMenuState(subState, menuStyle, false);
                        needsRedraw = true;
                        break;
                }

                break;

            case 1:
                if (isSoundItem()) {
                    toggleSound();
                    break;
                }

                if (isVibrateItem()) {
                    toggleVibrate();
                    break;
                }

                if (isOptionAItem()) {
                    toggleOptionA(true);
                    break;
                }

                if (isOptionBItem()) {
                    toggleOptionB(true);
                    break;
                }

                // Entry 31 does nothing while savedGame is 0.
                if (menuLayouts[currentMenu][selectedItem] == 31 && savedGame == 0) {
                    break;
                }

                setPhase(2);
                break;
        }
    }

    /**
     * The sound entry is slot 2 on screen 6 and slot 3 on screen 9.
     */
    private static boolean isSoundItem() {
        if (currentMenu != 9) {
            if (currentMenu == 6 && selectedItem == 2)
                return true;
            else
                return false;
        } else if (currentMenu == 9 && selectedItem == 3)
            return true;
        else
            return false;
    }

    private static boolean isOptionAItem() {
        if (currentMenu == 6 && selectedItem == 4)
            return true;
        return false;
    }

    private static boolean isOptionBItem() {
        if (currentMenu == 6 && selectedItem == 5)
            return true;
        return false;
    }

    private static void toggleOptionA(boolean writeBack) {
        optionFlags ^= 1;
        // The entry is replaced by its label id: 71 while bit 0 is set, 72 while it is clear.
        menuLayouts[currentMenu][selectedItem] = 71 + ((optionFlags & 1) == 0 ? 1 : 0);
        needsRedraw = true;
    }

    private static void toggleOptionB(boolean writeBack) {
        optionFlags ^= 2;
        // Label 73 while bit 1 is set, 74 while it is clear.
        menuLayouts[currentMenu][selectedItem] = 73 + ((optionFlags & 2) == 0 ? 1 : 0);
        needsRedraw = true;
    }

    private static void toggleSound() {
        soundOn = !soundOn;
        // Label 29 means sound on and 30 means off. resetOptions writes the same ids.
        menuLayouts[currentMenu][selectedItem] = 29 + (soundOn ? 0 : 1);
        if (soundOn)
            queueSound(8, 1);
        else
            stopSound();
        needsRedraw = true;
    }

    private static boolean isVibrateItem() {
        if (currentMenu == 6 && selectedItem == 3)
            return true;
        return false;
    }

    private static void toggleVibrate() {
        vibrationOn = !vibrationOn;
        // Label 33 while vibrationOn is on, 34 while it is off.
        menuLayouts[currentMenu][selectedItem] = 33 + (vibrationOn ? 0 : 1);
        needsRedraw = true;
    }

    private static void resetOptions() {
        // 29 is the same sound label that toggleSound uses.
        menuLayouts[9][3] = 29 + (soundOn ? 0 : 1);
        initialized = true;
        stopSound();
        setMenuState(9, 2, true);
    }

    private static void returnToMenu() {
        initialized = false;
        resumeTimers();
        while (gameState != 6)
            popState();
        selectPlayer(0);
        dirtyFlag = true;
    }

    private static void loadResource(String path) {
        // While gameOver is set, a request for the already open file reuses its stream and read
        // position, and closeResource does nothing.
        if (gameOver) {
            if (path.equals(resourceName))
                return;
        } else
            closeResource();

        resourceName = path;
        try {
            // header: entry count, then little-endian 32-bit offsets
            resourceStream = path.getClass().getResourceAsStream(path);
            // The count is a single byte, so a file holds at most 255 offsets. Once the header is
            // read, the stream sits where offset 0 points, which is why lastInputState starts at
            // 0. Example: offset bytes 10 02 00 00 give 0x0210 = 528.
            resourceCount = resourceStream.read();
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 0xFF;
                resourceOffsets[i] |= (resourceStream.read() & 0xFF) << 8;
                resourceOffsets[i] |= (resourceStream.read() & 0xFF) << 16;
                resourceOffsets[i] |= (resourceStream.read() & 0xFF) << 24;
            }
            lastInputState = 0;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
    }

    private static byte[] readResource(int index) {
        return readResourceBytes(index);
    }

    /**
     * Reads entry index from the open stream, which can only move forward. It needs 0 <= index <
     * resourceCount - 1, because the last offset only marks where the previous entry ends. An
     * index below lastInputState has already been passed and returns null, as does an empty entry.
     * So callers must ask for entries in ascending order, or call loadResource again to start
     * over.
     */
    private static byte[] readResourceBytes(int index) {
        if (index < 0 || index >= resourceCount - 1)
            return null;

        int size = resourceOffsets[index + 1] - resourceOffsets[index];
        if (size == 0)
            return null;

        byte[] data = null;
        try {
            if (index < lastInputState)
                return null;

            // The stream is assumed to sit at resourceOffsets[lastInputState], so the gap is
            // skipped in a loop because skip may skip fewer bytes than asked. Example: offsets {0,
            // 10, 25, 40}, entry 0 already read (lastInputState 1), reading entry 2 skips 25 - 10
            // = 15 bytes and reads 40 - 25 = 15.
            int remainingSkip = resourceOffsets[index] - resourceOffsets[lastInputState];
            while (remainingSkip > 0) {
                long skipped = resourceStream.skip(remainingSkip);

                remainingSkip -= skipped;
            }
            data = new byte[size];
            // A single read may return fewer bytes than asked, as jar streams do.
            new DataInputStream(resourceStream).readFully(data);
            // Marks where the stream now stands, so the next read skips from here.
            lastInputState = index + 1;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
        return data;
    }

    private static void closeResource() {
        if (gameOver)
            return;

        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        resourceName = null;
        resourceOffsets = null;
        resourceCount = 0;
    }

    private static byte[] loadRecord(int index) {
        byte[] data = null;
        RecordStore store = null;

        try {
            // The store is created if it is absent and closed on every path. RMS record IDs start
            // at 1. A missing ID throws, which is caught, and null is returned.
            store = RecordStore.openRecordStore("a", true);
            data = store.getRecord(index);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return data;
    }

    private static void saveRecord(int index, byte[] data) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("a", true);
            // setRecord only replaces an existing record. A missing ID or null data is caught and
            // nothing is written.
            store.setRecord(index, data, 0, data.length);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static boolean isPlayerReady() {
        if (musicPlayer != null) {
            try {
                // True only while the player is STARTED. A missing player or a failed state query
                // counts as not ready.
                if (musicPlayer.getState() != Player.STARTED)
                    return false;
                else
                    return true;
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else
            return false;
    }

    static void playSound(int sound) {
        queueSound(sound, 1);
    }

    /**
     * Only records a request; nothing is played here. Sound must be 0..28 and soundOn must be
     * set, since soundOn is the sound on/off setting that toggleSound flips. A sound that is
     * already playing is not restarted, and while 1, 15 or 19 is playing no request is taken.
     */
    static void queueSound(int sound, int delay) {
        if (!soundOn || sound < 0 || sound >= 29)
            return;
        if (soundData == null || soundData[sound] == null)
            return;
        if (musicPlayer != null && sound == currentSoundIndex && musicPlayer.getState() == Player.STARTED)
            return;
        if (currentSoundIndex == 1 || currentSoundIndex == 19 || currentSoundIndex == 15) {
            if (musicPlayer != null && musicPlayer.getState() == Player.STARTED)
                return;
        }
        // the pending sound with the lower table value wins
        if (queuedSound[0] != -1)
            queuedSound[0] = (SoundTable.priorities[queuedSound[0]] > SoundTable.priorities[sound]) ? sound
                    : queuedSound[0];
        else
            queuedSound[0] = sound;
        // The delay is stored and soundPending is set only when this call's sound became the pending
        // one. On equal table values the earlier request stays.
        if (queuedSound[0] == sound) {
            queuedSound[1] = delay;
            soundPending = true;
        }
    }

    /**
     * currentSoundIndex is cleared even when there is no player, so the same sound can be queued
     * again afterwards.
     */
    static void stopSound() {
        currentSoundIndex = -1;
        try {
            if (musicPlayer == null)
                return;
            if (musicPlayer.getState() == Player.STARTED)
                musicPlayer.stop();
            // The state is read again after stop, so a player that was just stopped is also
            // deallocated before it is closed.
            if (musicPlayer.getState() == Player.PREFETCHED)
                musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Layout: a count, then count cumulative end offsets, then the image bytes. The entries are
     * kept as unsigned 16-bit values, so offsets above 65535 wrap. A count of 0 fails on the size
     * - 1 lookup.
     */
    private static void loadTextGroup(int index, byte[] data) {
        if (data == null)
            return;
        int ptr = 0;
        int size = readInt(data, ptr);
        ptr += 4;
        textEnds[index] = new short[size];
        for (int i = 0; i < size; i++) {
            textEnds[index][i] = (short) readInt(data, ptr);
            ptr += 4;
        }
        // The last end offset is the total image length. Example: ends {4, 9, 15} give 15 image
        // bytes.
        textData[index] = new byte[textEnds[index][size - 1] & 0xFFFF];
        for (int i = 0; i < textData[index].length; i++) {
            textData[index][i] = data[ptr++];
        }
    }

    /**
     * Returns the start of entry offset, which is the end of the previous entry, or 0 for the
     * first. Returns -1 when the index, offset or data is out of range.
     */
    private static int getTextStart(int index, int offset) {
        if (index < 0 || index >= TEXT_GROUPS || textData[index] == null || textEnds[index] == null || offset < 0
                || offset >= textEnds[index].length)
            return -1;
        if (offset == 0)
            return 0;
        return textEnds[index][offset - 1] & 0xFFFF;
    }

    /**
     * Returns the end of entry offset minus arg. Together with getTextStart this brackets one
     * entry: for ends {4, 9, 15} and offset 1, the entry runs from 4 to 9.
     */
    private static int getTextLength(int index, int offset, int arg) {
        if (index < 0 || index >= TEXT_GROUPS || textData[index] == null || textEnds[index] == null || offset < 0
                || offset >= textEnds[index].length || arg < 0)
            return -1;
        return (textEnds[index][offset] & 0xFFFF) - arg;
    }
	/**
	 * All text layout state is static and cached for one text at a time, keyed by group and index in
	 * cachedGroup and cachedIndex. Laying out or drawing a different text discards the cache.
	 */


   static boolean drawTextBlock(Graphics g, Sprite[] fonts, Sprite icons, int group, int index, int fontIndex, int x, int y, int width, int height, int page, int anchor) {
      // A different text resets the cached layout
      if (group != cachedGroup || index != cachedIndex) {
         pageCount = 0;
         breakCount = 0;
         cachedGroup = group;
         cachedIndex = index;
         currentFont = (byte)fontIndex;
         lineHeight = fonts[fontIndex].getSpacing();
         currentStyle = (byte)fonts[fontIndex].getPalette();
         argIndex = 0;
      }

      int textStart = getTextStart(group, index);
      int textLength = getTextLength(group, index, textStart);
      byte[] text = textData[group];
      int lineX = x;
      Sprite.setGraphics(g);
      // Lay out the text up to the requested page if that was not done yet
      if (page >= pageCount) {
         // Layout resumes only while the requested page is not complete yet, so earlier pages are
         // never laid out twice.
         int from = pageCount == 0 ? textStart : breakEnds[pageFirstLines[pageCount]] + 1;
         layoutText(fonts, icons, text, from, pageCount == 0 ? textLength : textStart + textLength - from, width, height, page);
      }

      if ((anchor & 16) == 0) {
         if ((anchor & 32) != 0) {
            y += height - pageHeights[page];
         } else {
            // Shift binds looser than minus, so this is (height - pageHeights[page]) / 2. For example,
            // height 100 and page height 60 move y down by 20.
            y += height - pageHeights[page] >> 1;
         }
      }

      // The page is painted with the argument index, font and style that held at its start. The
      // layout's running values are restored afterwards so a later call can continue the layout.
      byte savedArg = argIndex;
      argIndex = pageArgs[page];
      byte savedFont = currentFont;
      currentFont = pageFonts[page];
      if ((drawFlags & 8) == 0) {
         fonts[currentFont].setPalette(pageStyles[page]);
      }

      int lastLine = pageFirstLines[page + 1];
      for (int line = pageFirstLines[page]; line < lastLine; line++) {
         if ((anchor & 8) != 0) {
            lineX = x + width - breakWidths[line];
         } else if ((anchor & 1) != 0) {
            // Centres the line. For example, width 120 and a 50-pixel line give an offset of 35.
            lineX = x + (width - breakWidths[line] >> 1);
         }

         int lineStart = line == 0 ? textStart : breakEnds[line - 1] + 1;
         int fontHeight = getLineHeight(fonts[breakFonts[line]]);
         if ((drawFlags & 7) != 0) {
            int underlineWidth = width;
            if ((drawFlags & 4) != 0) {
               underlineWidth = breakWidths[line];
            }

            // The underline goes under the last line of the page only, unless drawFlags bit 1 asks
            // for every line. Bit 4 limits it to the line's own width.
            if (line == lastLine - 1 || (drawFlags & 1) != 0) {
               g.setColor(10031360);
               g.drawLine(x, y + fontHeight + (lineHeight >> 1), x + underlineWidth, y + fontHeight + (lineHeight >> 1));
            }
         }

         if ((drawFlags & 16) == 0 && canDraw) {
            // Lowers text in a smaller font so it shares its bottom edge with the tallest font on
            // the line.
            paintText(fonts, icons, text, lineStart, breakEnds[line] - lineStart, lineX, y + (fontHeight - getLineHeight(fonts[currentFont])));
         }

         // canDraw suppresses painting for this one call only. It is set back to true before
         // returning.
         if (!canDraw) {
            dirtyFlag = true;
         }

         if (line < lastLine - 1) {
            y += lineHeight + fontHeight;
         }
      }

      argIndex = savedArg;
      currentFont = savedFont;
      canDraw = true;
      // True when this page ends at the end of the text, meaning it is the last page.
      return pageStarts[page + 1] == textStart + textLength;
   }

   public static int measurePage(Sprite[] fonts, Sprite icons, int group, int index, int fontIndex, int maxWidth, int maxHeight, int page) {
      if (group != cachedGroup || index != cachedIndex) {
         pageCount = 0;
         breakCount = 0;
         cachedGroup = group;
         cachedIndex = index;
         currentFont = (byte)fontIndex;
         lineHeight = fonts[fontIndex].getSpacing();
         currentStyle = 0;
         argIndex = 0;
      }

      // Only the first page is needed, so layout runs only when no page has been completed yet.
      if (pageCount <= 0) {
         int textStart = getTextStart(group, index);
         int textLength = getTextLength(group, index, textStart);
         int from = pageCount == 0 ? textStart : breakEnds[pageFirstLines[pageCount]] + 1;
         int length = pageCount == 0 ? textLength : textStart + textLength - from;
         layoutText(fonts, icons, textData[group], from, length, maxWidth, maxHeight, 0);
      }

      // Width of the widest line on the first page.
      return pageWidths[0];
   }

   private static int measurePageHeight(Sprite[] fonts, Sprite icons, int group, int index, int fontIndex, int maxWidth, int maxHeight, int page) {
      if (group != cachedGroup || index != cachedIndex) {
         pageCount = 0;
         breakCount = 0;
         cachedGroup = group;
         cachedIndex = index;
         currentFont = (byte)fontIndex;
         lineHeight = fonts[fontIndex].getSpacing();
         currentStyle = 0;
         argIndex = 0;
      }

      if (page >= pageCount) {
         int textStart = getTextStart(group, index);
         int textLength = getTextLength(group, index, textStart);
         int from = pageCount == 0 ? textStart : breakEnds[pageFirstLines[pageCount]] + 1;
         int length = pageCount == 0 ? textLength : textStart + textLength - from;
         layoutText(fonts, icons, textData[group], from, length, maxWidth, maxHeight, page);
      }

      // Total height of the requested page.
      return pageHeights[page];
   }

   // Splits the text into lines and pages. Markup: %n number argument, %i icon frame,
   // %f font, %p style, %j forced page break, %% literal percent.
   private static int layoutText(Sprite[] fonts, Sprite icons, byte[] text, int start, int length, int maxWidth, int maxHeight, int stopPage) {
      int end = start + length;
      int spacePos = 0;
      int spaceWidth = 0;
      byte spaceFont = 0;
      byte spaceArg = 0;
      byte pageFont = currentFont;
      byte pageStyle = currentStyle;
      byte pageArg = argIndex;
      boolean lineEnded = false;
      boolean firstLine = false;
      int fontHeight = getLineHeight(fonts[currentFont]);
      if (breakCount == 0) {
         breakWidths[0] = 0;
         pageStarts[0] = 0;
         pageFirstLines[0] = 0;
         pageFonts[0] = pageFont;
         pageArgs[0] = 0;
         breakFonts[0] = pageFont;
         pageStyles[0] = pageStyle;
         firstLine = true;
      }

      // The extra step skips the continuation bytes of a multi-byte UTF-8 character.
      for (int pos = start; pos < end; pos += isMultiByteLead(text, pos), pos++) {
         int ch;
         if ((ch = readUtfChar(text, pos)) > 32) {
            if (ch == 37) {
               pos++;
               int code = text[pos] & 255;
               int count = -1;
               // Digits between '%' and the tag form a padding width; count stays -1 when there
               // are none.
               for (; code >= 48 && code <= 57; code = text[pos] & 255) {
                  if (count < 0) {
                     count = 0;
                  }

                  count = count * 10 + (code - 48);
                  pos++;
               }

               // A padded number takes a fixed width of one zero glyph per padding digit, whatever
               // its value.
               for (int i = 0; i < count; i++) {
                  int glyph = Sprite.charMap[48] & 255;
                  breakWidths[breakCount] += charAdvance(fonts[currentFont], glyph) - fonts[currentFont].spacing[glyph] + fonts[currentFont].spacing[0];
               }

               int tag = text[pos] & 255;
               if (tag == 110) {
                  if (count == -1) {
                     // Without padding, the number's own digits are measured. In both cases the
                     // argument is consumed.
                     int digits = formatInt(argValues[argIndex], 10, -1);
                     for (int i = 0; i < digits; i++) {
                        int glyph = Sprite.charMap[digitBuffer[i]] & 255;
                        breakWidths[breakCount] += charAdvance(fonts[currentFont], glyph);
                     }
                  }

                  argIndex++;
               } else if (tag == 105) {
                  int frame;
                  // Inline digits give the icon frame. They stop at the end of the text, at a
                  // newline or at a non-digit. Without digits, the next argument is the frame and
                  // is consumed.
                  if (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                     pos++;
                     frame = text[pos] - 48;
                     while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                        pos++;
                        frame = frame * 10 + text[pos] - 48;
                     }
                  } else {
                     frame = argValues[argIndex];
                     argIndex++;
                  }

                  // A null icon sprite or an out-of-range frame takes no width, matching
                  // paintText, which then draws nothing.
                  if (icons != null && frame < icons.tileLength.length) {
                     int[] bounds = getTileBounds(icons, frame);
                     breakWidths[breakCount] += bounds[2] - bounds[0] + fonts[currentFont].spacing[0];
                  }
               } else if (tag == 102) {
                  pos++;
                  int font = text[pos] - 48;
                  while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                     pos++;
                     font = font * 10 + text[pos] - 48;
                  }

                  if (font < fonts.length) {
                     fontHeight = getLineHeight(fonts[font]);
                     // breakFonts keeps the tallest font used on the line; its height places the
                     // line vertically.
                     if (fontHeight > getLineHeight(fonts[breakFonts[breakCount]])) {
                        breakFonts[breakCount] = (byte)font;
                     }

                     currentFont = (byte)font;
                     // Switching font resets the style, as paintText does with setStyle(0).
                     currentStyle = 0;
                  }
               } else if (tag == 112) {
                  pos++;
                  int style = text[pos] - 48;
                  while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                     pos++;
                     style = style * 10 + text[pos] - 48;
                  }

                  // Styles beyond the font's segment count are ignored.
                  if (style < fonts[currentFont].paletteCount) {
                     currentStyle = (byte)style;
                  }
               } else if (tag == 106) {
                  pos++;
                  // Forced page break: the page ends one byte past the tag, and its last line keeps
                  // everything measured up to the tag.
                  breakEnds[breakCount] = pos;
                  breakWidths[breakCount] -= fonts[currentFont].spacing[0];
                  if (firstLine) {
                     pageHeights[pageCount] = fonts[breakFonts[breakCount]].header[0] & 255;
                  } else {
                     pageHeights[pageCount] += lineHeight + (fonts[breakFonts[breakCount]].header[0] & 255);
                  }

                  addPage();
                  pageStarts[pageCount] = breakEnds[breakCount] + 1;
                  pageFirstLines[pageCount] = breakCount + 1;
                  pageArgs[pageCount] = argIndex;
                  pageFonts[pageCount] = currentFont;
                  pageStyles[pageCount] = currentStyle;
                  firstLine = true;
                  if (pos < end - 1) {
                     addBreak();
                     breakWidths[breakCount] = 0;
                     breakFonts[breakCount] = currentFont;
                     spacePos = 0;
                  }

                  // Layout stops as soon as the requested page is complete and the next one has
                  // begun. The rest is laid out on demand.
                  if (stopPage < pageCount) {
                     return pos;
                  }

                  pageFont = currentFont;
                  pageStyle = currentStyle;
                  pageArg = argIndex;
               } else if (tag == 37) {
                  int glyph = Sprite.charMap[tag] & 255;
                  breakWidths[breakCount] += charAdvance(fonts[currentFont], glyph) - fonts[currentFont].spacing[glyph] + fonts[currentFont].spacing[0];
               }
            } else if (ch == 92 && (text[pos + 1] & 255) == 110) {
               pos++;
               breakEnds[breakCount] = pos;
               lineEnded = true;
            } else {
               int glyph = Sprite.charMap[ch] & 255;
               breakWidths[breakCount] += charAdvance(fonts[currentFont], glyph);
            }

            // Too wide: wrap at the last space
            if (breakWidths[breakCount] > maxWidth && spacePos > 0) {
               // Wraps back to the last space. Width, tallest font and argument index return to
               // their values before that space, so arguments measured after it are counted again
               // on the next line. The loop increment then steps past the space.
               breakEnds[breakCount] = spacePos;
               breakWidths[breakCount] = spaceWidth;
               breakFonts[breakCount] = spaceFont;
               argIndex = spaceArg;
               pos = spacePos;
               lineEnded = true;
            }
         } else if (ch == 32) {
            // A position of 0 means no space has been seen on this line, so a line without spaces
            // never wraps and may exceed maxWidth.
            spacePos = pos;
            // The width before the space is kept, so a wrapped line does not include its trailing
            // space.
            spaceWidth = breakWidths[breakCount];
            spaceFont = breakFonts[breakCount];
            spaceArg = argIndex;
            breakWidths[breakCount] += charAdvance(fonts[currentFont], 0) + fonts[currentFont].spacing[0];
         } else if (ch == 10) {
            breakEnds[breakCount] = pos;
            lineEnded = true;
         }

         int extra = isMultiByteLead(text, pos);
         // The last character of the text closes the final line; its end is exclusive.
         if (pos + extra == end - 1) {
            breakEnds[breakCount] = end;
            lineEnded = true;
         }

         if (lineEnded) {
            // Drops the gap added after the line's last glyph, so the line's width covers only its
            // glyphs.
            breakWidths[breakCount] -= fonts[currentFont].spacing[0];
            if (firstLine) {
               pageHeights[pageCount] = fontHeight;
               pageWidths[pageCount] = breakWidths[breakCount];
               firstLine = false;
            } else {
               int advance = lineHeight + fontHeight;
               pageHeights[pageCount] += advance;
               // Page is full: the line starts a new page
               if (pageHeights[pageCount] > maxHeight) {
                  // The line that overflowed becomes the first line of a new page. The page's
                  // starting state is the state from before the line, saved in pageFont, pageStyle
                  // and pageArg.
                  pageHeights[pageCount] -= advance;
                  addPage();
                  pageStarts[pageCount] = breakEnds[breakCount - 1] + 1;
                  pageFirstLines[pageCount] = breakCount;
                  pageHeights[pageCount] = fontHeight;
                  pageWidths[pageCount] = breakWidths[breakCount];
                  pageArgs[pageCount] = pageArg;
                  pageFonts[pageCount] = pageFont;
                  pageStyles[pageCount] = pageStyle;
               } else if (breakWidths[breakCount] > pageWidths[pageCount]) {
                  pageWidths[pageCount] = breakWidths[breakCount];
               }
            }

            if (pos + extra < end - 1) {
               addBreak();
               breakWidths[breakCount] = 0;
               breakFonts[breakCount] = currentFont;
               spacePos = 0;
            }

            if (stopPage < pageCount) {
               return pos;
            }

            // Remembered as the state at the start of the next line, in case that line has to open
            // a new page.
            pageFont = currentFont;
            pageStyle = currentStyle;
            pageArg = argIndex;
            lineEnded = false;
         }
      }

      // Closes the final page. Because pageStarts ends at the text end, drawTextBlock can detect
      // the last page.
      addPage();
      pageStarts[pageCount] = end;
      pageFirstLines[pageCount] = breakCount + 1;
      return end;
   }

   private static void paintText(Sprite[] fonts, Sprite icons, byte[] text, int start, int length, int x, int y) {
      // Lines whose y lies outside 0..160 are not drawn at all.
      if (y >= 0 && y <= 160) {
         int penX = x;
         int penY = y - fonts[currentFont].baseOffsets[0];
         int fontHeight = getLineHeight(fonts[currentFont]);
         int end = start + length;

         for (int pos = start; pos < end; pos += isMultiByteLead(text, pos), pos++) {
            int ch;
            if ((ch = readUtfChar(text, pos)) > 32) {
               if (ch == 37) {
                  pos++;
                  int tag = text[pos] & 255;
                  int padding = -1;
                  for (; tag >= 48 && tag <= 57; tag = text[pos] & 255) {
                     if (padding < 0) {
                        padding = 0;
                     }

                     padding = padding * 10 + (tag - 48);
                     pos++;
                  }

                  if (tag == 110) {
                     int digits = formatInt(argValues[argIndex], 10, padding);
                     int i = 0;
                     // Leading zeros are skipped until the padding width is reached
                     while (i < digits) {
                        if (digitBuffer[i] != 48) {
                           padding = 0;
                        }

                        int glyph = Sprite.charMap[digitBuffer[i]] & 255;
                        // The padding counts down once per digit. A digit is drawn after a nonzero
                        // digit has appeared, or when it is the last position of the padding
                        // width. Blank zeros still advance penX, which keeps the number
                        // right-aligned. Without padding every digit is drawn.
                        if (padding <= 1) {
                           fonts[currentFont].drawFrame(glyph, penX, penY, 0);
                        }

                        penX += charAdvance(fonts[currentFont], glyph);
                        i++;
                        padding--;
                     }

                     argIndex++;
                  } else if (tag == 105) {
                     int frame;
                     if (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                        pos++;
                        frame = text[pos] - 48;
                        while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                           pos++;
                           frame = frame * 10 + text[pos] - 48;
                        }
                     } else {
                        frame = argValues[argIndex];
                        argIndex++;
                     }

                     if (icons != null && frame < icons.tileLength.length) {
                        icons.drawFrame(frame, penX, penY, 0);
                        int[] bounds = getTileBounds(icons, frame);
                        penX += bounds[2] - bounds[0] + fonts[currentFont].spacing[0];
                     }
                  } else if (tag == 102) {
                     pos++;
                     int font = text[pos] - 48;
                     while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                        pos++;
                        font = font * 10 + text[pos] - 48;
                     }

                     if (font < fonts.length) {
                        // Keeps the bottom edge fixed when the font height changes.
                        penY += fontHeight - getLineHeight(fonts[font]);
                        currentFont = (byte)font;
                        fonts[font].setPalette(0);
                     }

                     fontHeight = getLineHeight(fonts[currentFont]);
                  } else if (tag == 112) {
                     pos++;
                     int style = text[pos] - 48;
                     while (pos + 1 < end && text[pos + 1] != 10 && text[pos + 1] >= 48 && text[pos + 1] <= 57) {
                        pos++;
                        style = style * 10 + text[pos] - 48;
                     }

                     if (style < fonts[currentFont].paletteCount) {
                        fonts[currentFont].setPalette(style);
                     }
                  } else if (tag == 106) {
                     // Skips the byte after the tag, matching the page end that layoutText records
                     // one byte past it.
                     pos++;
                  } else if (tag == 37) {
                     int glyph = Sprite.charMap[tag] & 255;
                     fonts[currentFont].queueFrame(0, glyph, penX, penY, 0);
                     penX += charAdvance(fonts[currentFont], glyph) - fonts[currentFont].spacing[glyph] + fonts[currentFont].spacing[0];
                  }
               } else if (ch == 92 && (text[pos + 1] & 255) == 110) {
                  penX = x;
                  pos++;
               } else {
                  int glyph = Sprite.charMap[ch] & 255;
                  fonts[currentFont].drawFrame(glyph, penX, penY, 0);
                  penX += charAdvance(fonts[currentFont], glyph);
               }
            } else if (ch == 32 || ch == 10) {
               // A newline byte inside a line advances like a space.
               penX += charAdvance(fonts[currentFont], 0) + fonts[currentFont].spacing[0];
            }
         }
      }
   }

   /**
    * The three per-line arrays grow together by 100 entries and must stay the same length. The old
    * arrays are dropped and a collection requested before the copies are installed.
    */
   private static void addBreak() {
      ++breakCount;
      int length = breakEnds.length;
      if (breakCount >= length) {
         int[][] grown = new int[2][length + 100];
         byte[] grownFonts = new byte[length + 100];

         for (int i = 0; i < length; ++i) {
            grown[0][i] = breakEnds[i];
            grown[1][i] = breakWidths[i];
            grownFonts[i] = breakFonts[i];
         }

         breakEnds = null;
         breakWidths = null;
         breakFonts = null;
         System.gc();
         breakEnds = grown[0];
         breakWidths = grown[1];
         breakFonts = grownFonts;
      }

   }

   /**
    * The seven per-page arrays grow together by 10 entries and must stay the same length.
    */
   private static void addPage() {
      ++pageCount;
      int length = pageStarts.length;
      if (pageCount >= length) {
         int[][] grown = new int[4][length + 10];
         byte[][] grownBytes = new byte[3][length + 10];

         for (int i = 0; i < length; ++i) {
            grown[0][i] = pageStarts[i];
            grown[1][i] = pageFirstLines[i];
            grown[2][i] = pageHeights[i];
            grown[3][i] = pageWidths[i];
            grownBytes[0][i] = pageArgs[i];
            grownBytes[1][i] = pageFonts[i];
            grownBytes[2][i] = pageStyles[i];
         }

         pageStarts = null;
         pageFirstLines = null;
         pageHeights = null;
         pageWidths = null;
         pageArgs = null;
         pageFonts = null;
         pageStyles = null;
         System.gc();
         pageStarts = grown[0];
         pageFirstLines = grown[1];
         pageHeights = grown[2];
         pageWidths = grown[3];
         pageArgs = grownBytes[0];
         pageFonts = grownBytes[1];
         pageStyles = grownBytes[2];
      }

   }

   static void renderPage(Graphics g, Sprite[] fonts, Sprite icons, int group, int index, int fontIndex, int x, int y, int anchor) {
      int textStart = getTextStart(group, index);
      int textLength = getTextLength(group, index, textStart);
      breakCount = 0;
      argIndex = 0;
      currentFont = (byte)fontIndex;
      pageCount = 0;
      cachedGroup = group;
      cachedIndex = index;
      lineHeight = fonts[fontIndex].getSpacing();
      currentStyle = 0;
      // Makes the next cached layout rebuild
      cachedGroup = -1;
      drawAnchoredText(g, fonts, icons, textData[group], textStart, textLength, x, y, anchor);
   }

   private static void drawAnchoredText(Graphics g, Sprite[] fonts, Sprite icons, byte[] text, int start, int length, int x, int y, int anchor) {
      Sprite.setGraphics(g);
      // 43 combines bits 32, 8, 2 and 1. Only bottom, right or centred anchors need the text
      // measured first.
      if ((anchor & 43) != 0) {
         byte startFont = currentFont;
         // The very large width keeps the text from wrapping, so only newlines split it.
         layoutText(fonts, icons, text, start, length, 32768, 160, 0);
         // Layout consumed the arguments and switched fonts, so painting starts again from the
         // first argument in the starting font.
         argIndex = 0;
         currentFont = startFont;
         if ((anchor & 8) != 0) {
            x -= breakWidths[breakCount];
         } else if ((anchor & 1) != 0) {
            x -= breakWidths[breakCount] >> 1;
         }

         if ((anchor & 32) != 0) {
            y -= getLineHeight(fonts[currentFont]);
         } else if ((anchor & 2) != 0) {
            y -= getLineHeight(fonts[currentFont]) >> 1;
         }
      }

      if ((drawFlags & 7) != 0) {
         int fontHeight = getLineHeight(fonts[breakFonts[breakCount]]);
         int lineWidth = breakWidths[breakCount];
         g.setColor(10031360);
         g.drawLine(x, y + fontHeight + (lineHeight >> 1) - fonts[currentFont].baseOffsets[0], x + lineWidth, y + fontHeight + (lineHeight >> 1) - fonts[currentFont].baseOffsets[0]);
      }

      if ((drawFlags & 32) != 0) {
         // Draws a black box behind the text, with a margin of half the font height on every side.
         int margin = fonts[breakFonts[breakCount]].getSpacing() >> 1;
         g.setColor(0);
         g.fillRect(x - margin, y - margin, breakWidths[breakCount] + (margin << 1), getLineHeight(fonts[breakFonts[breakCount]]) + (margin << 1));
      }

      if ((drawFlags & 16) == 0) {
         paintText(fonts, icons, text, start, length, x, y);
      }
   }

   private static int charAdvance(Sprite font, int glyph) {
      // Advance is the glyph's width plus one pixel of gap.
      return font.glyphs[glyph][2] + 1;
   }

   private static int getLineHeight(Sprite font) {
      // Line height is the first header byte, read as unsigned (0..255).
      return font.header[0] & 255;
   }

  private static int getTextWidth(final Sprite font, final int flags,
      final int textIndex) {
    final int offset = getTextStart(0, textIndex);
    final int textSize = getTextLength(0, textIndex, offset);
    breakCount = 0;
    argIndex = 0;
    cachedGroup = -1;
    final byte[] buf = textData[0];
    Sprite.lineY = getLineHeight(font);
    int lineWidth = 0;
    final int length = offset + textSize;
    for (int i = offset; i < length; ++i) {
      int ch;
      // Two-byte sequences advance i by one extra byte via isMultiByteLead.
      if ((ch = readUtfChar(buf, i)) > 32) {
        final int glyph = Sprite.charMap[ch] & 0xff;
        // Every glyph adds the gap advances[0] after it, so one gap is subtracted at each line
        // end.
        lineWidth += charAdvance(font, glyph) - font.spacing[glyph]
            + font.spacing[0];
        i += isMultiByteLead(buf, i);
      }
      else if (ch == 32) {
        lineWidth += charAdvance(font, 0) + font.spacing[0];
      }
      else if (ch == 10) {
        breakWidths[breakCount] = lineWidth - font.spacing[0];
        addBreak();
        lineWidth = 0;
        Sprite.lineY += font.getSpacing() + getLineHeight(font);
      }
    }
    breakWidths[breakCount] = lineWidth - font.spacing[0];
    // breakWidths holds one width per line. The return value is the width of the last line.
    return breakWidths[breakCount];
  }

  private static int formatInt(int n, final int style, int count) {
    // A negative count means use as many digits as n has, with one digit for zero.
    if (count < 0) {
      count = 0;
      int rest = n;
      while (rest >= 1) {
        rest /= 10;
        ++count;
      }
      if (n == 0) {
        count = 1;
      }
    }
    // Digits are written most significant first. A fixed count pads with the zero entry and drops
    // higher digits: 42 with count 4 gives digits 0,0,4,2.
    for (int i = count; i != 0; --i) {
      digitBuffer[i - 1] = hexDigits[n % 10];
      n /= 10;
    }
    return count;
  }

  private static int readUtfChar(final byte[] text, final int off) {
    if (off > -1 && off < text.length) {
      // A lead byte of the form 110xxxxx combines with the next byte. 0xC3 0xA9 gives 0xE9. Any
      // other byte is returned alone, and offsets out of range give 0.
      if ((text[off] & 0xE0) == 192) {
        return (text[off] & 0x1F) << 6 | (text[off + 1] & 0x3F);
      }
      return text[off] & 0xFF;
    }
    else {
      return 0;
    }
  }

  private static int isMultiByteLead(final byte[] text, final int off) {
    if (off > -1 && off < text.length) {
      if ((text[off] & 0xE0) == 192) {
        // Returns how many extra bytes the character at off occupies.
        return 1;
      }
      return 0;
    }
    else {
      return 0;
    }
  }

  static int toTileIndex(final int pixels) {
    // Division truncates toward zero, so -1 maps to tile 0, unlike a shift right by 3.
    return pixels / 8;
  }

  static int tilesToPixels(final int tiles) {
    return tiles << 3;
  }

  private static short[][] decodeTileMap(final byte[] cells,
      final byte[] header) {
    if (cells == null || header == null) {
      return null;
    }
    // The first header byte is the width, the second the height.
    final int width = header[0] & 0xFF;
    final int height = header[1] & 0xFF;
    final short[][] map = new short[width][height];
    for (int i = 0; i < width; ++i) {
      for (int j = 0; j < height; ++j) {
        // Cells are little-endian shorts stored row by row, and the result is indexed
        // [column][row]. With width 20, column 3 of row 2 starts at byte (2*20+3)*2 = 86.
        map[i][j] = readShort(cells, j * width + i << 1);
      }
    }
    return map;
  }

  private static void releaseUnusedTiles(final short[][] map,
      final Sprite sprite, final int layer) {
    for (int i = 0; i < sprite.tileCount; ++i) {
      boolean unused = true;
      if ((sprite.layerFlags[layer] & 2) != 0
          && sprite.images[layer][i] != null) {
        for (int j = 0; j < map.length; ++j) {
          for (int k = 0; k < map[0].length; ++k) {
            final int value = map[j][k] & 0xFFFF;
            for (int l = sprite.tileStart[value]; l < (sprite.tileStart[value]
                & 0xFFFF) + (sprite.tileLength[value] & 0xFF); ++l) {
              if ((sprite.frameIndex[l] & 0xFF | (sprite.frameFlags[l]
                  & 0xFF & 0xC0) << 2) == i) {
                unused = false;
                break;
              }
            }
            if (!unused) {
              break;
            }
          }
          if (!unused) {
            break;
          }
        }
        // An image of a flagged layer is dropped once no cell of the map references it.
        if (unused) {
          if ((sprite.layerFlags[layer] & 2) != 0) {
            sprite.images[layer][i] = null;
          }
          else {
            ((Object[]) null)[i] = null;
          }
        }
      }
      else {
        if ((sprite.layerFlags[layer] & 4) != 0) {
          continue;
        }
      }
    }
  }

  private static void loadTileImages(final short[][] map,
      final Sprite sprite, final int layer, final int mode) {
    final boolean[] loaded = new boolean[sprite.tileStart.length];
    for (int i = 0; i < loaded.length; ++i) {
      loaded[i] = false;
    }
    if (sprite.images == null) {
      sprite.images = new Image[sprite.paletteCount][];
      // The flag is set only when the image table is first created.
      sprite.layerFlags[layer] = 2;
    }
    if (sprite.images[layer] == null) {
      sprite.images[layer] = new Image[sprite.tileCount];
    }
    for (int j = 0; j < map.length; ++j) {
      for (int k = 0; k < map[0].length; ++k) {
        final int value = map[j][k] & 0xFFFF;
        // Marks map values already handled, so each distinct value's frames load once.
        if (!loaded[value]) {
          for (int l = sprite.tileStart[value]; l < (sprite.tileStart[value]
              & 0xFFFF) + (sprite.tileLength[value] & 0xFF); ++l) {
            // Frame numbers are 10 bits: the low byte comes from frameIndex and bits 8 to 9 from
            // the top two bits of frameFlags. Index 5 with flags 0x40 gives 261.
            final int frame = sprite.frameIndex[l] & 0xFF
                | (sprite.frameFlags[l] & 0xFF & 0xC0) << 2;
            if (sprite.images[layer][frame] == null) {
              sprite.loadTile(frame, layer, 2);
            }
          }
          loaded[value] = true;
        }
      }
    }
  }

  private static void drawScrolledMap(final short[][] map,
      final Sprite sprite, final int x, final int y, final int wrapX,
      final int wrapY) {
    // A negative anchor means no previous view, which forces a full redraw. A move smaller than
    // the view on both axes redraws only the uncovered strips.
    if (anchorX >= 0 && absValue(x - anchorX) < viewWidth
        && absValue(y - anchorY) < viewHeight) {
      // only the strips uncovered by the scroll are redrawn
      final int minX = (x > anchorX) ? anchorX : x;
      final int minY = (y > anchorY) ? anchorY : y;
      final int maxX = x + anchorX - minX;
      final int maxY = y + anchorY - minY;
      final int stripX = (x > anchorX) ? (minX + viewWidth) : minX;
      final int stripY = (y > anchorY) ? maxY : minY;
      drawTileRegion(map, sprite, stripX, stripY, stripX + (maxX - minX),
          stripY + viewHeight, wrapX, wrapY);
      drawTileRegion(map, sprite, maxX,
          (y > anchorY) ? (minY + viewHeight) : minY, minX + viewWidth,
          (y > anchorY) ? (maxY + viewHeight) : maxY, wrapX, wrapY);
    }
    else {
      drawTileRegion(map, sprite, x, y, x + viewWidth, y + viewHeight,
          wrapX, wrapY);
    }
    // The anchor must be updated after drawing, because drawTileRegion compares against the
    // previous view.
    anchorX = x;
    anchorY = y;
  }

  private static void drawTileRegion(final short[][] map,
      final Sprite sprite, final int left, final int top, final int right,
      final int bottom, final int wrapX, final int wrapY) {
    if (left == right || top == bottom) {
      return;
    }
    final int firstColumn = left / 8;
    final int firstRow = top / 8;
    // The end coordinate is exclusive. right = 64 ends at column 7, right = 65 at column 8.
    int lastColumn = ((right % 8 == 0) ? (right / 8 - 1) : (right / 8));
    int lastRow = ((bottom % 8 == 0) ? (bottom / 8 - 1) : (bottom / 8));
    final int columns = map.length;
    final int rows = map[0].length;
    // without wrapping the region is clamped to the map's edge
    if (wrapX == 0 && lastColumn >= columns) {
      lastColumn = columns - 1;
    }
    if (wrapY == 0 && lastRow >= rows) {
      lastRow = rows - 1;
    }
    int y = firstRow << 3;
    int x = firstColumn << 3;
    for (int i = firstRow; i <= lastRow; ++i) {
      for (int j = firstColumn; j <= lastColumn; ++j) {
        final int offsetX = (x > anchorX) ? (x - anchorX)
            : (anchorX + viewWidth - x - 8);
        final int offsetY = (y > anchorY) ? (y - anchorY)
            : (anchorY + viewHeight - y - 8);
        // skip tiles the buffer still holds from the previous view
        if ((anchorX < 0 || offsetY >= viewHeight || offsetX >= viewWidth) && j >= 0
            && i >= 0) {
          // A flag of 1 wraps the index modulo the map size. Any other value neither wraps nor
          // clamps.
          final int column = (wrapX == 1) ? (j % columns) : j;
          final int row = (wrapY == 1) ? (i % rows) : i;
          sprite.drawFrame(mapGraphics, map[column][row] & 0xFFFF,
              x % bufferWidth, y % mapBufferHeight, 0);
        }
        x += 8;
      }
      x = firstColumn << 3;
      y += 8;
    }
  }

  private static void resetTimers(final int unused) {
    timers = new long[20];
    clearTimers();
  }

  private static void clearTimers() {
    for (int i = 0; i < timers.length; ++i) {
      timers[i] = -1L;
    }
  }

  private static int allocTimer() {
    for (int i = 0; i < timers.length; ++i) {
      if (timers[i] == -1L) {
        timers[i] = currentTime;
        return i;
      }
    }
    // All 20 slots in use; isTimerActive rejects -1, so the timer calls accept it.
    return -1;
  }

  private static void freeTimer(final int timer) {
    if (isTimerActive(timer)) {
      timers[timer] = -1L;
    }
  }

  private static boolean isTimerActive(final int timer) {
    return timer >= 0 && timer < timers.length && timers[timer] != -1L;
  }

  private static boolean checkTimer(final int timer, final int period) {
    if (!isTimerActive(timer)) {
      // An invalid or free handle, including the -1 from a full allocTimer, counts as already
      // expired.
      return true;
    }
    // A paused timer never fires. On firing, the start is reset to now, so lateness is dropped
    // rather than carried into the next period.
    if (!isTimerPaused(timer) && currentTime >= timers[timer] + period) {
      timers[timer] = currentTime;
      return true;
    }
    return false;
  }

  private static void resumeTimer(final int timer) {
    if (isTimerPaused(timer)) {
      // Adding the negated elapsed time back gives a start time that keeps the elapsed time. For
      // example, paused at -500 and resumed at 10000, the start becomes 9500.
      timers[timer] = (currentTime + timers[timer]);
    }
  }

  private static boolean isTimerPaused(final int timer) {
    return isTimerActive(timer) && timers[timer] < -1L;
  }

  private static void pauseTimers() {
    for (int i = 0; i < timers.length; ++i) {
      if (isTimerActive(i) && !isTimerPaused(i)) {
        int elapsed = 0;
        if (isTimerActive(i)) {
          if (isTimerPaused(i)) {
            elapsed = (int) -timers[i];
          }
          else {
            elapsed = (int) (currentTime - timers[i]);
          }
        }
        // Elapsed times of 0 or 1 are raised to 2, so the negated value stays below -1 and can't
        // be read as the free marker -1 or as a running start time.
        if (elapsed < 2) {
          elapsed = 2;
        }
        timers[i] = -elapsed;
      }
    }
  }

  private static void resumeTimers() {
    for (int i = 0; i < timers.length; ++i) {
      resumeTimer(i);
    }
  }

  private static void collectGarbage() {
    System.gc();
    try {
      // System.gc() is only a hint. The pause gives the VM time to run the collection.
      Thread.sleep(100L);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Little-endian; returns the offset after the written bytes.
   */
  private static int writeShort(final byte[] buffer, int pos, final short value) {
    buffer[pos++] = (byte) value;
    buffer[pos++] = (byte) (value >>> 8);
    return pos;
  }

  private static int writeInt(final byte[] buffer, int pos, final int value) {
    buffer[pos++] = (byte) value;
    buffer[pos++] = (byte) (value >>> 8);
    buffer[pos++] = (byte) (value >>> 16);
    buffer[pos++] = (byte) (value >>> 24);
    return pos;
  }

  private static short readShort(final byte[] buffer, int pos) {
    // The result is sign-extended, so callers mask with 0xFFFF for unsigned values.
    return (short) ((buffer[pos++] & 0xFF) | (buffer[pos] & 0xFF) << 8);
  }

  private static int readInt(final byte[] buffer, int pos) {
    return (buffer[pos++] & 0xFF) | (buffer[pos++] & 0xFF) << 8
        | (buffer[pos++] & 0xFF) << 16 | (buffer[pos] & 0xFF) << 24;
  }

  static int nextRandom() {
    // A 32-bit linear congruential step. Only the top 16 bits are returned, range 0 to 65535,
    // because the low bits of such a generator repeat with short periods.
    return (randomState = 1664525 * randomState + 1013904223) >>> 16;
  }

  static int absValue(final int value) {
    if (value > 0) {
      return value;
    }
    return -value;
  }

  static boolean rectsOverlap(final int x1, final int y1, final int w1,
      final int h1, final int x2, final int y2, final int w2, final int h2) {
    // Both rectangles are x, y, width and height. Edges are inclusive, so touching counts as
    // overlap.
    if ((y2 + h2 >= y1 && y1 + h1 >= y2 && x2 + w2 >= x1)
        && x1 + w1 >= x2) {
      return true;
    }
    return false;
  }

  static boolean rectContains(final int left, final int top, final int right,
      final int bottom, final int x, final int y) {
    // Checks whether point (x, y) lies inside corners (left, top) to (right, bottom), edges included.
    if (y >= top && bottom >= y && x >= left && right >= x) {
      return true;
    }
    return false;
  }

  private static boolean cornerRectsOverlap(final int left1, final int top1, final int right1,
      final int bottom1, final int left2, final int top2, final int right2, final int bottom2) {
    // True when the two corner-defined rectangles overlap or touch.
    if (bottom2 >= top1 && bottom1 >= top2 && right2 >= left1 && right1 >= left2) {
      return true;
    }
    return false;
  }

  /**
   * Positions carry 14 fraction bits. The camera view is 128 by 160 pixels.
   */
  static boolean isVisible(final Entity entity) {
    if (entity != null && entity.position != null) {
      if (entity.position.sprite != null) {
        boolean visible = false;
        if (entity.type == 9 && Entity.isMoving(entity)) {
          Entity.updateBounds(entity);
          int[] bounds;
          visible |= ((bounds = boundsBuffer) != null
              && rectsOverlap(bounds[0], bounds[1], bounds[2] - bounds[0],
                  bounds[3] - bounds[1], cameraX >> 14, cameraY >> 14, 128, 160));
        }
        Position position;
        int[] boundingBox;
        visible |= ((position = entity.position) != null && rectsOverlap(
            (boundingBox = position.getBounds())[0], boundingBox[1],
            boundingBox[2] - boundingBox[0], boundingBox[3] - boundingBox[1],
            cameraX >> 14, cameraY >> 14, 128, 160));
        return visible;
      }
      final int[] bounds = boundsBuffer;
      bounds[0] = bounds[2] = entity.position.x >> 14;
      bounds[1] = bounds[3] = entity.position.y >> 14;
      switch (entity.type) {
        // A centred box from offsets 0 and 1.
        case -256: {
          bounds[0] -= (entity.attributes[0] >> 1);
          bounds[1] -= (entity.attributes[1] >> 1);
          bounds[2] += (entity.attributes[0] >> 1);
          bounds[3] += (entity.attributes[1] >> 1);
          break;
        }
        // A box extending right and down by offsets 5 and 6. Other kinds are a single point.
        case 16: {
          bounds[2] += entity.attributes[5];
          bounds[3] += entity.attributes[6];
          break;
        }
        default:
          break;
      }
      return rectsOverlap(bounds[0], bounds[1], bounds[2] - bounds[0],
          bounds[3] - bounds[1], cameraX >> 14, cameraY >> 14, 128, 160);
    }
    return false;
  }

  static int distanceSquared(final int x1, final int y1, final int x2,
      final int y2) {
    final int dx = x1 - x2;
    final int dy = y1 - y2;
    return dx * dx + dy * dy;
  }

  static int spriteDistance(final Entity a, final Entity b) {
    return (a != null && b != null) ? distanceSquared(
        a.position.x >> 14, a.position.y >> 14,
        b.position.x >> 14, b.position.y >> 14) : 0;
  }

  static void resetSpriteFrame(final Position position) {
    if (position != null && position.sprite != null) {
      position.cell = position.sprite.frameDelays[position.animationId] - 1;
      position.phase = 0;
    }
  }

  static void setSpriteFrame(final Position position, final int cell) {
    // Clearing layer and frame makes getSpriteRect use the cell branch.
    position.layer = -1;
    position.animationId = -1;
    position.cell = cell;
  }

  private static int[] renderSpriteRect(final Position position) {
    if (position.sprite == null) {
      return null;
    }
    final int tileCol = Position.toCell(position.x);
    final int tileRow = Position.toCellRow(position.y);
    if (position.layer >= 0 && position.animationId >= 0) {
      position.sprite.getFrameBounds(boundsBuffer, position.animationId, 0,
          tileCol, tileRow, 0);
    }
    else if (position.cell >= 0) {
      position.sprite.getCellBounds(boundsBuffer, position.cell, tileCol,
          tileRow, 0);
    }
    return boundsBuffer;
  }

  /**
   * Returns the shared boundsBuffer, so the next bounds call overwrites it.
   */
  static int[] getSpriteBounds(final Entity entity) {
    if (entity != null && entity.position != null) {
      if (entity.position.sprite != null) {
        return getSpriteRect(entity.position);
      }
      final int[] bounds = boundsBuffer;
      bounds[0] = bounds[2] = entity.position.x >> 14;
      bounds[1] = bounds[3] = entity.position.y >> 14;
      switch (entity.type) {
        case -256: {
          bounds[0] -= (entity.attributes[0] >> 1);
          bounds[1] -= (entity.attributes[1] >> 1);
          bounds[2] += (entity.attributes[0] >> 1);
          bounds[3] += (entity.attributes[1] >> 1);
          break;
        }
        case 16: {
          bounds[2] += entity.attributes[5];
          bounds[3] += entity.attributes[6];
          break;
        }
        default:
          break;
      }
      return bounds;
    }
    return null;
  }

  static int[] getSpriteRect(final Position position) {
    if (position.sprite == null) {
      return null;
    }
    final int tileCol = Position.toCell(position.x);
    final int tileRow = Position.toCellRow(position.y);
    if (position.layer >= 0 && position.animationId >= 0) {
      position.sprite.getFrameBounds(boundsBuffer, position.animationId,
          position.cell, tileCol, tileRow, 0);
    }
    else if (position.cell >= 0) {
      position.sprite.getCellBounds(boundsBuffer, position.cell, tileCol,
          tileRow, 0);
    }
    return boundsBuffer;
  }

  private static int[] getTileBounds(final Sprite sprite, final int frame) {
    for (int i = 0; i < 4; ++i) {
      boundsBuffer[i] = 0;
    }
    if (sprite != null) {
      sprite.getBounds(boundsBuffer, frame, 0, 0, 0);
    }
    return boundsBuffer;
  }

  static int[] getLayerBounds(final Sprite sprite, final int frame, final int x,
      final int y, final int flags) {
    for (int i = 0; i < 4; ++i) {
      boundsBuffer[i] = 0;
    }
    if (sprite != null) {
      sprite.getBounds(boundsBuffer, 18, x, y, 0);
    }
    return boundsBuffer;
  }

  private static void clearLayerTile(final Sprite sprite, final int tile) {
    if (sprite.tiles != null && tile < sprite.tiles.length) {
      sprite.tiles[tile] = null;
      sprite.loadedMask &= ~(1 << tile);
    }
  }

  private static boolean hasLayerTile(final Sprite sprite, final int tile) {
    boolean loaded = false;
    if (sprite != null && sprite.tiles != null && tile < sprite.tiles.length) {
      loaded = (sprite.tiles[tile] != null || (sprite.loadedMask & 1 << tile) != 0);
    }
    return loaded;
  }

  private static int getLayerFlag(final Sprite sprite, final int row,
      final int unused) {
    return sprite.baseOffsets[sprite.tileStart[2]];
  }

  static int getSpriteCell(final Position position, final int animation) {
    int cell = 0;
    if (position != null) {
      final short start = position.sprite.animationStarts[animation];
      cell = (position.sprite.frameKeys[start] & 0xFF)
          | (position.sprite.cellFlags[start] & 0xC0) << 2;
    }
    return cell;
  }

  static int getTileType(final Sprite sprite, final int animation, final int unused) {
    return sprite.cellFlags[sprite.animationStarts[animation]] & 0xF;
  }

  static int extractBits(final int value, final int mask) {
    int i;
    // Finds the lowest set bit of the mask. With mask 0xF0, extractBits(0xAB0, 0xF0) is 0xB and
    // insertBits(0xAB0, 0xF0, 5) is 0xA50. A zero mask yields 0 from extractBits and leaves value
    // unchanged in insertBits.
    for (i = 0; i < 32 && (mask & 1 << i) == 0; ++i) {
    }
    return (value & mask) >> i;
  }

  static int insertBits(final int value, final int mask, final int bits) {
    int i;
    for (i = 0; i < 32 && (mask & 1 << i) == 0; ++i) {
    }
    return (value & ~mask) | (bits << i & mask);
  }

  private static void loadSinTable() {
    loadResource("/m12");
    final byte[] data = readResourceBytes(0);
    // 181 little-endian shorts cover 0 to 180 degrees.
    sinTable = new short[181];
    for (int i = 0, pos = 0; i < 181; ++i, pos += 2) {
      sinTable[i] = readShort(data, pos);
    }
  }

  static int sin(final int degrees) {
    int angle;
    // Java's remainder keeps the sign, so -30 becomes 330 here.
    if ((angle = degrees % 360) < 0) {
      angle += 360;
    }
    if (angle <= 180) {
      return sinTable[angle];
    }
    return -sinTable[360 - angle];
  }

  static int cos(final int degrees) {
    return sin(90 - degrees);
  }

  static int offsetByAngleX(final int x, final int r, final int angle) {
    return x + (100 * sin(angle) >> 8);
  }

  static int offsetByAngleY(final int y, final int r, final int angle) {
    return y + (100 * sin(90 - angle) >> 8);
  }

  // Newton iteration; with b set the input and result are 16.16 fixed point
  private static int sqrt(final int value, final boolean fixed) {
    int x = value;
    if (fixed) {
      x = value << 16;
    }
    int root = x + 65536 >> 1;
    int steps = 8;
    do {
      // Newton's step for the root of x times 65536. The long arithmetic keeps the 32-bit shift
      // from overflowing. It always runs eight steps, with no convergence test.
      root = (int) (root + (((long) x << 32) / root >> 16) >> 1);
    } while (--steps != 0);
    if (fixed) {
      root >>= 2;
    }
    return root;
  }

    // Angle of the vector from (x1, y1) to (x2, y2) in fixed point, built from a polynomial arcsine.
    static int angleTo(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1 >> 14;
        int rawDy;
        // Screen y grows downward, so dy is negated to measure the angle counter-clockwise. dx is
        // whole pixels while rawDy keeps 14 fraction bits, so rawDy / dx is a slope with 14
        // fraction bits.
        int dy = (rawDy = -(y2 - y1)) >> 14;
        int angle;
        // Less than a pixel of horizontal distance counts as vertical: 1474560 is 90 << 14 and
        // 4423680 is 270 << 14.
        if (dx == 0) {
            if (dy >= 0) {
                angle = 1474560;
            } else {
                angle = 4423680;
            }
        } else {
            int slope;
            if ((slope = rawDy / dx) > 1638400) {
                slope = 1638400;
            } else if (slope < -1638400) {
                slope = -1638400;
            }
            int scaled;
            // Turns the slope into a sine, tan / sqrt(1 + tan²), in 16.16 fixed point; << 2 moves
            // 14 fraction bits to 16.
            int sine = (int) (((long) (scaled = slope << 2) << 32)
                    / sqrt((int) (65536L + ((long) scaled * scaled >> 16)), false) >> 16);
            int magnitude = sine;
            boolean negative = sine < 0;
            if (negative) {
                magnitude = -sine;
            }
            // Arcsine of the magnitude in 16.16 radians; the sign is put back afterwards.
            int arc = (int) (102943L - (sqrt(65536 - magnitude, false)
                    * ((magnitude * ((magnitude * ((magnitude * -1228L >> 16) + 4866L) >> 16) - 13900L) >> 16)
                            + 102939L) >> 16));
            // >> 2 returns to 14 fraction bits and * 57 turns radians into degrees, so the angle
            // is degrees << 14.
            if ((angle = ((negative ? -arc : arc) >> 2) * 57) >= 0) {
                // A non-negative slope gets 180 << 14 when dx or dy is below zero; a negative
                // slope gets 180 << 14 left of the y axis and 360 << 14 right of it, so results
                // run from 0 up to 360 << 14.
                if (dx < 0 || dy < 0) {
                    angle += 2949120;
                }
            } else if (dx < 0) {
                angle += 2949120;
            } else {
                angle += 5898240;
            }
        }
        return angle;
    }

    // Unit vector from (x1, y1) to (x2, y2), written into the shared vector array.
    static int[] unitVector(int x1, int y1, int x2, int y2, boolean flag) {
        // The result lives in the shared vector array, so the next call overwrites it.
        vector[0] = 0;
        vector[1] = 0;
        int dx = x2 - x1 >> 14;
        int dy = y2 - y1 >> 14;
        int lengthSquared = dx * dx + dy * dy;
        int shift = 0;
        // Large squares are divided by 1024 before the root and the root multiplied by 32 after,
        // since sqrt(1024) = 32; 1,024,000 gives about 31.6, times 32 about 1012.
        if (lengthSquared > 32000) {
            if (lengthSquared < 32768000) {
                lengthSquared >>= 10;
                shift = 5;
            } else {
                // Squared distances of 32,768,000 or more (about 5724 pixels) give a zero vector.
                dx = 0;
                dy = 0;
                lengthSquared = 1;
            }
        }
        int length = sqrt(lengthSquared, true) << shift;
        vector[0] = (int) (((long) dx << 28) / length);
        vector[1] = (int) (((long) dy << 28) / length);
        return vector;
    }

    private static void focusOn(Entity target) {
        if (target != null) {
            cameraTarget = target;
            updateTargetOffset();
            cameraMode = 1;
        }
    }

    /**
     * Eases from the current camera to the target over duration units of frameDelta (mode 0);
     * focusOn follows directly (mode 1).
     */
    private static void panTo(Entity target, int duration) {
        if (target != null) {
            cameraTarget = target;
            panDuration = duration;
            panTime = 0;
            panStartX = cameraX;
            panStartY = cameraY;
            updateTargetOffset();
            cameraMode = 0;
        }
    }

    /**
     * For types 0 to 2 the offset runs from the body origin to the middle of its bounds, so the
     * camera centers on the bounds: x at 100 with bounds 90 to 130 gives (100 - 90 - 20) << 14,
     * i.e. -10 << 14.
     */
    private static void updateTargetOffset() {
        if (cameraTarget != null) {
            if (cameraTarget.type == 0 || cameraTarget.type == 1 || cameraTarget.type == 2) {
                int[] bounds = cameraTarget.position.getBounds();
                targetOffsetX = (cameraTarget.position.x >> 14) - bounds[0] - (bounds[2] - bounds[0] >> 1) << 14;
                targetOffsetY = (cameraTarget.position.y >> 14) - bounds[1] - (bounds[3] - bounds[1] >> 1) << 14;
                return;
            }
            targetOffsetX = 0;
            targetOffsetY = 0;
        }
    }

    private static void updateCamera() {
        // While locked the camera moves only on screen 2.
        if (cameraLocked && gameState != 2) {
            return;
        }
        if (cameraTarget == null) {
            cameraTarget = player;
        }
        if (cameraTarget != null) {
            int maxLeadX = 311296;
            int maxLeadY = 393216;
            int stepX = 0;
            int stepY = 0;
            int previousX = cameraX + (leadX + targetOffsetX);
            int previousY = cameraY + (leadY + targetOffsetY);
            // Centers the target in a 128 by 160 view: 1048576 is 64 << 14 and 1310720 is 80 <<
            // 14.
            cameraX = cameraTarget.position.x - 1048576;
            cameraY = cameraTarget.position.y - 1310720;
            int delta = (int) frameDelta;
            // Speeds are per 70 units of frameDelta: a delta of 35 moves half of 13107.
            int speedX = 10376;
            int speedY = 13107;
            modes: switch (cameraMode) {
                case 0:
                    cameraX -= targetOffsetX;
                    cameraY -= targetOffsetY;
                    cameraX += targetOffsetX;
                    cameraY += targetOffsetY;
                    // The jump from last frame's anchor to the new one is pushed into the lead, so
                    // the view stays put and then eases toward the target by the pan step.
                    leadX += cameraX - previousX;
                    leadY += cameraY - previousY;
                    if (panTime >= 0 && panTime < panDuration) {
                        int remaining = panDuration - panTime > 0 ? panDuration - panTime : 1;
                        int distanceX;
                        // Distances above 131071 are divided before the shift, because 131072 <<
                        // 14 reaches 2^31 and overflows an int; smaller ones shift first to keep
                        // the fraction.
                        if ((distanceX = (absValue(panStartX - cameraX + targetOffsetX) >> 14) * delta) > 131071) {
                            stepX = distanceX / remaining << 14;
                        } else {
                            stepX = (distanceX << 14) / remaining;
                        }
                        int distanceY;
                        if ((distanceY = (absValue(panStartY - cameraY + targetOffsetY) >> 14) * delta) > 131071) {
                            stepY = distanceY / remaining << 14;
                        } else {
                            stepY = (distanceY << 14) / remaining;
                        }
                    } else {
                        // Once the pan time is used up the step equals the whole lead, so what is
                        // left closes in one frame.
                        stepX = absValue(leadX);
                        stepY = absValue(leadY);
                    }
                    panTime += delta;
                    if (leadX == 0 && leadY == 0 || panTime >= panDuration) {
                        cameraMode = 1;
                    }
                    break;
                case 1:
                    if (cameraTarget == player) {
                        switch (Entity.mode) {
                            case 3:
                                // In state 3 a held direction grows the lead on that axis, up to
                                // 19 << 14 across and 24 << 14 down, and leaves its step at 0;
                                // break modes skips the default speeds.
                                if ((Entity.direction & 0x404) != 0) {
                                    if (absValue(leadY += delta * 13107 / 70) > maxLeadY) {
                                        leadY = maxLeadY;
                                    }
                                } else if ((Entity.direction & 0x900) != 0) {
                                    if (absValue(leadY -= delta * 13107 / 70) > maxLeadY) {
                                        leadY = -maxLeadY;
                                    }
                                } else {
                                    stepY = delta * 13107 / 70;
                                }
                                if ((Entity.direction & 0x2040) != 0) {
                                    if (absValue(leadX -= delta * 10376 / 70) > maxLeadX) {
                                        leadX = -maxLeadX;
                                    }
                                    break modes;
                                }
                                if ((Entity.direction & 0x1010) != 0) {
                                    if (absValue(leadX += delta * 10376 / 70) > maxLeadX) {
                                        leadX = maxLeadX;
                                    }
                                    break modes;
                                }
                                stepX = delta * 10376 / 70;
                                break modes;
                            case 6:
                            case 7:
                                speedX = 31129;
                                speedY = 31129;
                                break;
                            default:
                                break;
                        }
                        stepY = speedY * delta / 70;
                        stepX = speedX * delta / 70;
                        break;
                    }
                    // Any target but the player keeps no lead.
                    leadX = 0;
                    leadY = 0;
                    break;
                default:
                    break;
            }
            // Lead the camera in the direction the player is pressing.
            int goalY = 0;
            if (cameraTarget == player) {
                if ((Entity.direction & 0x900) != 0) {
                    goalY = -130912;
                } else if ((Entity.direction & 0x404) != 0) {
                    goalY = 131072;
                }
            }
            int goalX = 0;
            if (cameraTarget == player) {
                if ((Entity.direction & 0x2040) != 0) {
                    goalX = -98176;
                } else if ((Entity.direction & 0x1010) != 0) {
                    goalX = 98304;
                }
            }
            // The lead moves toward the goal by the step and stops exactly on it.
            if (leadY > goalY) {
                leadY = leadY - stepY > goalY ? leadY - stepY : goalY;
            }
            if (leadY < goalY) {
                leadY = leadY + stepY < goalY ? leadY + stepY : goalY;
            }
            if (leadX > goalX) {
                leadX = leadX - stepX > goalX ? leadX - stepX : goalX;
            }
            if (leadX < goalX) {
                leadX = leadX + stepX < goalX ? leadX + stepX : goalX;
            }
            cameraX -= leadX + targetOffsetX;
            cameraY -= leadY + targetOffsetY;
            if (cameraX < 0) {
                cameraX = 0;
            }
            // 2097152 is the 128-pixel view width << 14, and 2621440 below is 160 << 14; both keep
            // the view inside the map.
            if (cameraX + 2097152 > getMapPixelWidth() << 14) {
                cameraX = getMapPixelWidth() - 128 << 14;
            }
            if (cameraY < 0) {
                cameraY = 0;
            }
            if (cameraY + 2621440 > getMapPixelHeight() << 14) {
                cameraY = getMapPixelHeight() - 160 << 14;
            }
        }
    }

    // With commit false only checks whether the items fit; returns the slot used or -1.
    private static int addToInventory(int inventory, int item, int count, boolean commit) {
        int slot = -1;
        // Committing first runs a dry pass and returns -1 untouched if the items don't all fit, so
        // adding is all-or-nothing.
        if (commit && (slot = addToInventory(inventory, item, count, false)) < 0) {
            return slot;
        }
        boolean fromEnd = animationTable[item][0] == 6 || animationTable[item][0] == 4;
        if (inventory >= 0 && inventory < inventorySlots.length) {
            short group = animationTable[item][17];
            // First pass tops up stacks of the same group (column 17), so different item ids in
            // one group share a stack and the slot keeps its first id.
            for (int i = 0; count > 0 && i < inventorySlots[inventory].length; i++) {
                int index = i;
                if (fromEnd) {
                    index = inventorySlots[inventory].length - 1 - i;
                }
                if (inventorySlots[inventory][index] != -1
                        && animationTable[inventorySlots[inventory][index]][17] == group
                        && itemCounts[inventory][index] < stackLimits[group]) {
                    slot = index;
                    int added = count;
                    if (itemCounts[inventory][index] + added > stackLimits[group]) {
                        added = stackLimits[group] - itemCounts[inventory][index];
                    }
                    if (commit) {
                        itemCounts[inventory][index] += added;
                    }
                    count -= added;
                }
            }
            // A count of 0 returns here with slot still -1, which reads as "does not fit".
            if (count == 0) {
                return slot;
            }
            // Second pass opens empty slots of at most stackLimits[group] each; e.g. 25 items with
            // a limit of 10 take slots of 10, 10 and 5.
            for (int i = 0; i < inventorySlots[inventory].length; i++) {
                int index = i;
                if (fromEnd) {
                    index = inventorySlots[inventory].length - 1 - i;
                }
                if (inventorySlots[inventory][index] == -1) {
                    int added = count;
                    if (count > stackLimits[group]) {
                        added = stackLimits[group];
                    }
                    if (commit) {
                        inventorySlots[inventory][index] = (byte) item;
                        itemCounts[inventory][index] = (byte) added;
                    }
                    if ((count -= added) == 0) {
                        return index;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Counts by group, so items sharing column 17 add up; an inventory index past the end gives 0.
     */
    private static int countItem(int item, int inventory) {
        short group = animationTable[item][17];
        int total = 0;
        if (inventory < inventorySlots.length) {
            for (int i = 0; i < inventorySlots[inventory].length; i++) {
                if (inventorySlots[inventory][i] != -1 && group == animationTable[inventorySlots[inventory][i]][17]) {
                    total += itemCounts[inventory][i];
                }
            }
        }
        return total;
    }

    /**
     * Matches the exact item id, unlike the group counting; first slot or -1.
     */
    private static int findSlot(int inventory, int item) {
        if (inventory < inventorySlots.length) {
            for (int i = 0; i < inventorySlots[inventory].length; i++) {
                if (inventorySlots[inventory][i] == item) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Takes at most what the slot holds and marks it empty (-1) at zero; slot -1 removes nothing.
     */
    private static int removeFromSlot(int inventory, int slot, int count) {
        if (slot != -1) {
            int removed = count;
            if (count > itemCounts[inventory][slot]) {
                removed = itemCounts[inventory][slot];
            }
            itemCounts[inventory][slot] -= removed;
            if (itemCounts[inventory][slot] == 0) {
                inventorySlots[inventory][slot] = -1;
            }
            return removed;
        }
        return 0;
    }

    static int findValuableSlot(int inventory, int reserved) {
        for (int i = 0; i < inventorySlots[inventory].length; i++) {
            if (inventorySlots[inventory][i] != -1 && animationTable[inventorySlots[inventory][i]][0] == 7) {
                return i;
            }
        }
        return -1;
    }

    static void drawItemEntity(Graphics graphics, Entity entity) {
        int item = entity.attributes[0];
        if (animationTable[item][2] >= 0) {
            entity.position.draw(graphics);
        }
    }

    // A slot of -1 takes the items from every slot of the same group.
    static int removeItem(int item, int count, int inventory, int slot) {
        int removed = 0;
        if (slot == -1) {
            short group = animationTable[item][17];
            for (int i = 0; count - removed > 0 && i < inventorySlots[inventory].length; i++) {
                if (inventorySlots[inventory][i] != -1 && group == animationTable[inventorySlots[inventory][i]][17]) {
                    removed += removeFromSlot(inventory, i, count - removed);
                }
            }
        } else {
            removed = removeFromSlot(inventory, slot, count);
        }
        // Types 4 and 6 still leave the slots but report nothing removed. Type 7 pays column 10
        // per item removed; type 10 adds as many of item column 11 to the same inventory, which
        // adds nothing if they don't fit.
        switch (animationTable[item][0]) {
            case 4:
                removed = 0;
                break;
            case 6:
                removed = 0;
                break;
            case 7:
                applyScrollDelta(removed * animationTable[item][10]);
                break;
            case 10:
                {
                    addToInventory(inventory, animationTable[item][11], removed, true);
                    break;
                }
            default:
                break;
        }
        // Column 16 changes by the reported amount, not by what left the slots.
        animationTable[item][16] -= removed;
        return removed;
    }

    private static boolean giveItem(int item, boolean checkEquip, boolean equipNow, int count) {
        boolean added = false;
        if (item != -1) {
            // A count of -1 means the default amount: column 10 for types 4, 5 and 6, doubled for
            // type 5 at difficulty 0 (3 becomes 6), otherwise 1.
            if (count == -1) {
                int amount = 1;
                switch (animationTable[item][0]) {
                    case 4:
                    case 6:
                        amount = animationTable[item][10];
                        break;
                    case 5:
                        amount = animationTable[item][10];
                        if (difficulty == 0) {
                            amount <<= 1;
                        }
                        break;
                    default:
                        break;
                }
                count = amount;
            }
            // Type 11 items are never stored, so giveItem returns false for them.
            if (animationTable[item][0] != 11 && addToInventory(playerIndex, item, count, true) >= 0) {
                if (checkEquip) {
                    switch (animationTable[item][0]) {
                        case 4:
                        case 6:
                            if (buttonTargets[1] == -1) {
                                if (equipNow) {
                                    switchWeapon();
                                    break;
                                }
                                if (nextAvailableWeapon() != buttonTargets[1]) {
                                    eventRepeat = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                animationTable[item][16] += count;
                added = true;
            }
        }
        return added;
    }

    private static boolean pickUp(int item, int tip, int count, Entity source) {
        if (giveItem(item, true, false, count)) {
            if (source != null) {
                source.attributes[8] = 0;
            }
            if (saveEnabled) {
                // The first item of each type shows its own tip once.
                if (colorBuffer[animationTable[item][0]] == 0) {
                    showTip(animationTable[item][1]);
                    animationTable[item][1] = -1;
                    // Clearing the item's tip and marking its type keeps the first-pickup tip from
                    // showing again.
                    colorBuffer[animationTable[item][0]] = -1;
                    menuRows = tip;
                } else if (tip >= 0) {
                    showTip(tip);
                }
            }
            switch (animationTable[item][0]) {
                case 0:
                case 1:
                case 2:
                    {
                        queueSound(28, 1);
                        break;
                    }
                default:
                    {
                        queueSound(8, 1);
                        break;
                    }
            }
            return true;
        }
        return false;
    }

    private static boolean canCarry(Entity entity, int item) {
        if (item != -1) {
            short weight = animationTable[item][15];
            int limit = actionTable[entity.attributes[4]][6];
            // Fits when weight and limit share a sign and weight is no further from zero; weight 0
            // always fits, weight -3 fits limit -5 but not limit 5.
            if (weight >= 0 && weight <= limit || weight <= 0 && weight >= limit) {
                return true;
            }
            return false;
        }
        return false;
    }

    static void beginPickup(Entity source) {
        pickupSource = source;
        // params[8] stays 2 until pickUp succeeds and clears it.
        source.attributes[8] = 2;
        startPickup(pickupSource.attributes[0], true);
    }

    /**
     * Centers the sprites[9] frame in the width by height box; item -1 draws nothing.
     */
    private static void drawItemIcon(Graphics graphics, int item, int x, int y, int width, int height, boolean selected,
            boolean greyed, boolean withCount, boolean withFrame) {
        if (item != -1) {
            int[] bounds;
            int frameWidth = (bounds = getTileBounds(spriteSheets[9], animationTable[item][4]))[2] - bounds[0];
            int frameHeight = bounds[3] - bounds[1];
            spriteSheets[9].drawFrame(graphics, animationTable[item][4], x + (width - frameWidth >> 1),
                    y + (height - frameHeight >> 1), 0);
        }
    }

    private static void startPickup(int item, boolean changeScreen) {
        pickupItem = item;
        if (canCarry(player, item)) {
            // A source with params[6] set opens its panel first (step 0); otherwise the item shows
            // at once (step 1).
            if (pickupSource != null && pickupSource.attributes[6] != -1) {
                openMenu(fonts, 0, pickupSource.attributes[5], pickupSource.attributes[6], null, spriteSheets[6],
                        player.attributes[4]);
                pickupStep = 0;
            } else {
                handleAction(pickupItem, 12);
                pickupStep = 1;
            }
            if (changeScreen) {
                changeState(gameState, 3);
                return;
            }
        } else {
            // When the item can't be carried only the character's tip shows; pickupStep and the
            // screen are left as they were.
            showTip(actionTable[player.attributes[4]][7]);
        }
    }

    /**
     * Step 0 waits for the panel, step 1 takes the item, steps 4 and 5 show an item that could not
     * be stored. Returns true once finished, taken or not.
     */
    private static boolean updatePickup(boolean manageScreen) {
        int result = 0;
        switch (pickupStep) {
            case 0:
                if (updateMode()) {
                    handleAction(pickupItem, 12);
                    pickupStep = 1;
                }
                break;
            case 1:
                dialogFinished = true;
                if (bonusFlag) {
                    Entity.pendingUpdate = true;
                }
                if (dialogFinished) {
                    if (manageScreen) {
                        changeState(gameState, 0);
                    }
                    boolean taken;
                    if (pickupSource != null) {
                        // Without a source the default amount is given; on success the source's
                        // params[1] becomes -1 and pickupSource is cleared.
                        if (pickUp(pickupItem, pickupSource.attributes[3], pickupSource.attributes[16], pickupSource)) {
                            pickupSource.attributes[1] = -1;
                            pickupSource = null;
                            taken = true;
                        } else {
                            taken = false;
                        }
                    } else {
                        taken = pickUp(pickupItem, -1, -1, null);
                    }
                    if (taken) {
                        dirtyFlag = true;
                        result = 3;
                        break;
                    }
                    if (manageScreen) {
                        popState();
                    }
                    handleAction(pickupItem, 20);
                    pickupStep = 4;
                    break;
                }
                if (manageScreen) {
                    changeState(gameState, 0);
                }
                result = 2;
                break;
            case 4:
                if (animationDone()) {
                    handleAction(pickupItem, 12);
                    setActionState(1);
                    setActionState(3);
                    pickupStep = 5;
                }
                break;
            case 5:
                if (animationDone()) {
                    if (manageScreen) {
                        changeState(gameState, 0);
                    }
                    result = 2;
                }
                break;
            default:
                break;
        }
        if ((result & 2) != 0) {
            return true;
        }
        return false;
    }

    private static byte[][] buildTileFlags(short[][] tiles, byte[] tileTypes) {
        // The width comes from the first row, so no row may be longer than tiles[0].
        byte[][] flags = new byte[tiles.length][tiles[0].length];
        for (int row = 0; row < tiles.length; row++) {
            for (int column = 0; column < tiles[row].length; column++) {
                // Negative tile ids are rewritten to 0 in the caller's array too.
                if (tiles[row][column] < 0) {
                    tiles[row][column] = 0;
                }
                int flag;
                // Tile type 4 gives flag 2, 6 gives 68 (0x44), 12 gives 1, anything else 0.
                switch (tileTypes[tiles[row][column] & 0xffff]) {
                    case 0:
                        flag = 0;
                        break;
                    case 4:
                        flag = 2;
                        break;
                    case 6:
                        flag = 68;
                        break;
                    case 12:
                        flag = 1;
                        break;
                    default:
                        flag = 0;
                        break;
                }
                flags[row][column] = (byte) flag;
            }
        }
        return flags;
    }

    private static void markTile(int row, int column, int unused) {
        // Rows and columns outside the flag grid are ignored.
        if (blockStates != null && row < blockStates.length && row >= 0 && column < blockStates[row].length && column >= 0
                && (blockStates[row][column] & 0x44) != 1) {
            blockStates[row][column] |= 0x40;
        }
    }

    // Writes the kind (low 3 bits) and value (next 13 bits) into every 8-pixel cell the entity covers.
    private static void stampCollision(Entity entity, int kind, int value, int argX, int argY, boolean encode) {
        if (blockIds != null) {
            // Cells are 8 pixels; pixel 37 lands in cell 4.
            int tileX = (entity.position.x >> 14) / 8;
            int tileY = (entity.position.y >> 14) / 8;
            int width = 1;
            int height = 1;
            if (entity.type >= 9) {
                switch (entity.type) {
                    case 9:
                        if (entity.attributes[5] != 0) {
                            // Type 9 rounds to the nearest cell by adding half a cell and takes
                            // its size in cells from item attributes 6 and 7; with params[5] == 0
                            // it stamps nothing.
                            tileX = ((entity.position.x >> 14) + 4) / 8;
                            tileY = ((entity.position.y >> 14) + 4) / 8;
                            width = getUnitTemplate(entity.attributes[0], 6);
                            height = getUnitTemplate(entity.attributes[0], 7);
                            break;
                        }
                        return;
                    case 16:
                        {
                            // Type 16 gives its size in pixels, cut to whole cells: 20 pixels
                            // covers 2.
                            width = entity.attributes[5] / 8;
                            height = entity.attributes[6] / 8;
                            break;
                        }
                    default:
                        width = entity.attributes[2];
                        height = entity.attributes[3];
                        break;
                }
            } else {
                switch (entity.type) {
                    case 1:
                        if (encode) {
                            // Only type 1 with encode packs argX and argY into the value;
                            // stampEntity passes encode false.
                            value |= insertBits(insertBits(0, 7168, argX), 896, argY);
                        }
                        break;
                    case 3:
                        if (!Entity.isPlaced(entity)) {
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
            for (int x = tileX; x < tileX + width; x++) {
                for (int y = tileY; y < tileY + height; y++) {
                    // The map is indexed [x][y]; cells off the map are skipped, so an entity
                    // partly outside still stamps the rest.
                    if (x >= 0 && x < blockIds.length && y >= 0 && y < blockIds[x].length) {
                        blockIds[x][y] &= ~0xffff;
                        blockIds[x][y] |= kind & 7;
                        // Only 13 bits of value survive: 8193 is stored as 1.
                        blockIds[x][y] |= value << 3 & 0xfff8;
                    }
                }
            }
        }
    }

    private static void stampEntity(Entity entity, int kind, int value) {
        stampCollision(entity, kind, value, currentX, currentY, false);
    }

    /**
     * Clears the grid cells under the entity's footprint; a type 3 that is not flagged and is not
     * the registered entry at its tile is left alone.
     */
    static void clearBlocking(Entity ent) {
        if(blockIds == null) {
            return;
        }
        // Positions are fixed point (14 fraction bits); a tile is 8 pixels wide.
        int x = ent.position.x >> 14;
        int startX = x / 8;
        int y = ent.position.y >> 14;
        int startY = y / 8;
        int sizeX = 1;
        int sizeY = 1;
        // Type 9 sizes come from its unit template, type 16 sizes are in pixels, other types from
        // 9 up give tile counts in params 2 and 3, and lower types cover one tile.
        switch(ent.type) {
            case 9:
                startX = (ent.position.x >> 14) + 4;
                startY = (ent.position.y >> 14) + 4;
                startX = startX / 8;
                startY = startY / 8;

                sizeX = getUnitTemplate(ent.attributes[0], 6);
                sizeY = getUnitTemplate(ent.attributes[0], 7);
                break;
            case 16:
                sizeX = ent.attributes[5] / 8;
                sizeY = ent.attributes[6] / 8;
                break;
            default:
                if(ent.type >= 9) {
                    sizeX = ent.attributes[2];
                    sizeY = ent.attributes[3];
                } else if(ent.type == 3 && !Entity.isPlaced(ent) && lookupEntry(startX, startY) != ent) {
                    return;
                }
        }
        for(int i = startX; i < startX + sizeX; i++) {
            for(int j = startY; j < startY + sizeY; j++) {
                if(i >= 0 && i < blockIds.length && j >= 0 && j < blockIds[i].length) {
                    // -65536 keeps only bits above the low 16, so after the cast back to short
                    // every covered cell becomes 0, terrain and tile index included.
                    blockIds[i][j] = (short)(blockIds[i][j] & -65536);
                }
            }
        }
    }

    static int getTerrain(int x, int y) {
        if(blockIds != null && x >= 0 && x < blockIds.length && y >= 0 && y < blockIds[x].length) {
            // The low 3 bits of a cell hold the terrain; out-of-range cells read as 0.
            return blockIds[x][y] & 7;
        }
        return 0;
    }

    static int getTileIndex(int x, int y) {
        if(blockIds != null && x >= 0 && x < blockIds.length && y >= 0 && y < blockIds[x].length) {
            // Bits 3 to 15 hold the tile index; the mask drops the short's sign extension, so the
            // result is 0..8191. A raw value of 83 gives terrain 3 and tile index 10.
            return (blockIds[x][y] & '\uFFF8') >> 3;
        }
        return -1;
    }

    static boolean hasBlockingFlags(int x, int y) {
        if(blockStates == null || x >= blockStates.length || x < 0 || y >= blockStates[x].length || y < 0) {
            return false;
        }
        // Mask 13 covers bits 1, 4 and 8.
        if((blockStates[x][y] & 13) != 0) {
            return true;
        }
        return false;
    }

    static boolean hasFlagAt(int x, int y, int flag) {
        if(blockStates == null || x >= blockStates.length || x < 0 || y >= blockStates[x].length || y < 0) {
            return false;
        }
        if((blockStates[x][y] & flag) != 0) {
            return true;
        }
        return false;
    }

    static int getOccupancy(int x, int y) {
        if(blockStates == null || x >= blockStates.length || x < 0 || y >= blockStates[x].length || y < 0) {
            return 0;
        }
        // Returned sign-extended from a byte, so a tile with bit 7 set reads as negative.
        return blockStates[x][y];
    }

    static boolean hasFlags(int x, int y, int flag) {
        if(blockStates == null || x >= blockStates.length || x < 0 || y >= blockStates[x].length || y < 0) {
            return false;
        }
        if((blockStates[x][y] & flag) != 0) {
            return true;
        }
        return false;
    }

    static boolean sweepLine(int x1, int y1, int x2, int y2, int[] hit, boolean project, int flag) {
        // Coordinates must already be fixed point; only the centre line is sampled.
        return sweepLineCheck(x1, y1, x2, y2, hit, false, flag, 0, 0, 0, null);
    }

    static boolean sweepLineOffset(int x1, int y1, int x2, int y2, int[] hit, boolean project, int flag, int mask1, int mask2) {
        // Samples a five-tile band, mask 13 on the centre line and 136 on the sides; hit is also
        // passed as altValues, so after a side hit it holds the offset point.
        return sweepLineCheck(x1, y1, x2, y2, hit, false, 13, 0, 2, 136, hit);
    }

    private static boolean sweepLineCheck(int x1, int y1, int x2, int y2, int[] hit, boolean project, int flag, int useAlt, int spread, int altFlag, int[] altValues) {
        if(project) {
            x1 = (x1 << 14);
            y1 = (y1 << 14);
            x2 = (x2 << 14);
            y2 = (y2 << 14);
        }
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Length of the sweep in whole tiles along the longer axis; sweeps under 2 tiles report no
        // hit and leave hit and altValues untouched.
        int tileTravel = Math.max(absValue(dx >> 14) / 8, absValue(dy >> 14) / 8);
        if(tileTravel < 2) {
            return false;
        }
        // Two samples per tile plus two, so no tile on the path is stepped over. For a 40-pixel
        // run tileTravel is 5, steps is 12 and each step is about 3.3 pixels. The start point
        // itself is never tested, because the position advances before the first sample.
        int steps = (tileTravel << 1) + 2;
        int curX = x1;
        int curY = y1;
        if(hit != null) {
            hit[0] = x1;
            hit[1] = y1;
        }
        if(altValues != null) {
            altValues[0] = x1;
            altValues[1] = y1;
        }
        int stepX = dx / steps;
        int stepY = dy / steps;
        // Side samples are taken across the main direction of travel.
        for(int i = 0; i < steps; i++) {
            curX += stepX;
            curY += stepY;
            for(int j = -spread; j < spread + 1; j++) {
                int sampleFlag = altFlag;
                if(j == 0) {
                    sampleFlag = flag;
                }
                int tileOffX = 0;
                int tileOffY = 0;
                // Side samples go along the minor axis, so a mostly horizontal sweep widens
                // vertically.
                if(absValue(dx) > absValue(dy)) {
                    tileOffY = j;
                } else {
                    tileOffX = j;
                }
                int tx = (curX >> 14) / 8 + tileOffX;
                int ty = (curY >> 14) / 8 + tileOffY;
                if(hasFlags(tx, ty, sampleFlag)) {
                    if(hit != null) {
                        hit[0] = curX;
                        hit[1] = curY;
                        if(altValues != null) {
                            // Shifts the reported point by the side tile's offset, converted to
                            // fixed-point pixels (8 pixels per tile, then 14 fraction bits).
                            altValues[0] = curX + (tileOffX << 3 << 14);
                            altValues[1] = curY + (tileOffY << 3 << 14);
                        }
                    }
                    return true;
                }
            }
        }
        // With no hit, both outputs end at the target point.
        if(hit != null) {
            hit[0] = x2;
            hit[1] = y2;
        }
        if(altValues != null) {
            altValues[0] = x2;
            altValues[1] = y2;
        }
        return false;
    }

    /**
     * A null list is ignored; null entries are passed on and occupyEntity skips them.
     */
    private static void markAllOccupied(Entity[] list) {
        if(list != null) {
            for(int i = 0; i < list.length; i++) {
                occupyEntity(list[i], true);
            }
            return;
        }
    }

    private static void clearOccupied(Entity[] list, int count, int paramCount, boolean deepScan) {
        // count must not exceed list.length.
        for(int i = 0; i < count; i++) {
            setOccupancy(list[i], 0, false);
        }
    }

    static void setOccupancy(Entity ent, int action, boolean deepScan) {
        // Proceeds only for type 0 under deepScan, a type 1 anchored at currentX/currentY through
        // params 23 and 24, or a type 3 that is a blocker or is being released with action 1.
        if(ent == null || blockStates == null || (!(deepScan && ent.type == 0) && (ent.type != 1 || ent.attributes[23] != currentX || ent.attributes[24] != currentY) && (ent.type != 3 || (!Entity.isBlocker(ent) && action != 1)))) {
            return;
        }
        if(ent.type != 1 || ent.attributes[11] == 1) {
            int statusMask = 8;
            if(ent.type == 3) {
                statusMask = Entity.getBlockBits(ent, action);
            }
            int sx = ent.position.x >> 14;
            int sy = ent.position.y >> 14;
            int startX = sx / 8;
            int startY = sy / 8;
            if(startX < 0 || startX >= blockStates.length || startY < 0 || startY >= blockStates[startX].length) {
                return;
            }
            // Action 0 sets the status bits on the single anchor tile and action 1 clears them;
            // any other action does nothing.
            switch(action) {
                case 0:
                    blockStates[startX][startY] = (byte)(blockStates[startX][startY] | statusMask);
                    return;
                case 1:
                    blockStates[startX][startY] = (byte)(blockStates[startX][startY] & (statusMask ^ -1));
                    return;
                default:
                    return;
            }
        } else if(ent.attributes[11] != 2) {
            return;
        } else {
            // A type 1 whose params[11] is 2 is not written to the grid; action 1 only moves it to
            // state 1, so a later call marks it.
            switch(action) {
                case 0:
                    return;
                case 1:
                    ent.attributes[11] = 1;
                    return;
                default:
                    return;
            }
        }
    }

    static void occupyEntity(Entity ent, boolean snap) {
        if(ent == null || blockStates == null) {
            return;
        }
        int x = ent.position.x >> 14;
        int startX = x / 8;
        int y = ent.position.y >> 14;
        int startY = y / 8;
        // Type 14, type 16 with params[7] 0 and params[20] not 1, and type 9 with no params[5] and
        // a non-negative template entry 8 are not marked, but are still snapped below.
        if(ent.type != 14 && (ent.type != 16 || ent.attributes[7] != 0 || ent.attributes[20] == 1)
                && (ent.type != 9 || ent.attributes[5] > 0 || getUnitTemplate(ent.attributes[0], 8) < 0)) {
            int lvl = 4;
            int sizeX;
            int sizeY;
            switch(ent.type) {
                case 9:
                    // Adding 4 pixels before dividing rounds to the nearest tile instead of down:
                    // 12 pixels gives tile 2, not 1.
                    startX = (ent.position.x >> 14) + 4;
                    startY = (ent.position.y >> 14) + 4;
                    startX = startX / 8;
                    startY = startY / 8;

                    sizeX = getUnitTemplate(ent.attributes[0], 6);
                    sizeY = getUnitTemplate(ent.attributes[0], 7);
                    // Type 9 sets bit 8 as well as 4; bit 8 is also the default mask setOccupancy
                    // uses.
                    lvl = 12;
                    break;
                case 10:
                    sizeX = ent.attributes[2];
                    sizeY = ent.attributes[3];
                    // Type 10 takes its column from getSize()[0] and is never snapped.
                    startX = ent.position.getBounds()[0] / 8;
                    snap = false;
                    break;
                case 16:
                    sizeX = ent.attributes[5] / 8;
                    sizeY = ent.attributes[6] / 8;
                    break;
                default:
                    sizeX = ent.attributes[2];
                    sizeY = ent.attributes[3];
                    break;
            }
            for(int i = 0; i < sizeX; i++) {
                for(int j = 0; j < sizeY; j++) {
                    if(startX + i < 0 || startY + j < 0 || startX + i >= blockStates.length || startY + j >= blockStates[startX + i].length) {
                        continue;
                    }
                    blockStates[startX + i][startY + j] = (byte)(blockStates[startX + i][startY + j] | lvl);
                }
            }
        }
        // Writes the tile origin in pixels back to the position, using the rounded anchor for type
        // 9.
        if(snap) {
            ent.position.setX(startX << 3);
            ent.position.setY(startY << 3);
        }
    }

    static void releaseEntity(Entity ent) {
        if(ent == null || blockStates == null) {
            return;
        }
        int x = ent.position.x >> 14;
        int startX = x / 8;
        int y = ent.position.y >> 14;
        int startY = y / 8;
        int lvl = 4;
        int sizeX;
        int sizeY;
        // No type is skipped here, so footprint and bits must match what occupyEntity set, or bits
        // stay behind or neighbouring tiles lose theirs.
        switch(ent.type) {
            case 9:
                startX = (ent.position.x >> 14) + 4;
                startY = (ent.position.y >> 14) + 4;
                startX = startX / 8;
                startY = startY / 8;

                lvl = 12;
                sizeX = getUnitTemplate(ent.attributes[0], 6);
                sizeY = getUnitTemplate(ent.attributes[0], 7);
                break;
            case 10:
                sizeX = ent.attributes[2];
                sizeY = ent.attributes[3];
                startX = ent.position.getBounds()[0] / 8;
                break;
            case 16:
                sizeX = ent.attributes[5] / 8;
                sizeY = ent.attributes[6] / 8;
                break;
            default:
                sizeX = ent.attributes[2];
                sizeY = ent.attributes[3];
                break;
        }
        for(int i = 0; i < sizeX; i++) {
            for(int j = 0; j < sizeY; j++) {
                if(startX + i < 0 || startY + j < 0 || startX + i >= blockStates.length || startY + j >= blockStates[startX + i].length) {
                    continue;
                }
                blockStates[startX + i][startY + j] = (byte)(blockStates[startX + i][startY + j] & (lvl ^ -1));
            }
        }
    }

    static void markEntityBlock(Entity ent, int blockFlag, boolean suppress) {
        if(ent == null || blockStates == null) {
            return;
        }
        int x = ent.position.x >> 14;
        int startX = x / 8;
        int y = ent.position.y >> 14;
        int startY = y / 8;
        if(ent.type == 14 || (ent.type == 16 && ent.attributes[7] == 0 && ent.attributes[20] != 1)) {
            return;
        }
        int sizeX;
        int sizeY;
        switch(ent.type) {
            case 9:
                startX = (ent.position.x >> 14) + 4;
                startY = (ent.position.y >> 14) + 4;
                startX = startX / 8;
                startY = startY / 8;

                sizeX = getUnitTemplate(ent.attributes[0], 6);
                sizeY = getUnitTemplate(ent.attributes[0], 7);
                break;
            case 16:
                sizeX = ent.attributes[5] / 8;
                sizeY = ent.attributes[6] / 8;
                break;
            default:
                sizeX = ent.attributes[2];
                sizeY = ent.attributes[3];
                break;
        }
        for(int i = 0; i < sizeX; i++) {
            for(int j = 0; j < sizeY; j++) {
                if(startX + i < 0 || startY + j < 0 || startX + i >= blockStates.length || startY + j >= blockStates[startX + i].length) {
                    continue;
                }
                // 192 sets bits 6 and 7; bit 7 is the byte's sign bit, so getOccupancy returns a
                // negative value for these tiles.
                blockStates[startX + i][startY + j] = (byte)(blockStates[startX + i][startY + j] | 192);
            }
        }
    }

    static void clearEntityBlock(Entity ent, int blockFlag) {
        if(ent == null || blockStates == null) {
            return;
        }
        int x = ent.position.x >> 14;
        int startX = x / 8;
        int y = ent.position.y >> 14;
        int startY = y / 8;
        if(ent.type == 14 || (ent.type == 16 && ent.attributes[7] == 0 && ent.attributes[20] != 1)) {
            return;
        }
        int sizeX;
        int sizeY;
        switch(ent.type) {
            case 9:
                startX = (ent.position.x >> 14) + 4;
                startY = (ent.position.y >> 14) + 4;
                startX = startX / 8;
                startY = startY / 8;

                sizeX = getUnitTemplate(ent.attributes[0], 6);
                sizeY = getUnitTemplate(ent.attributes[0], 7);
                break;
            case 16:
                sizeX = ent.attributes[5] / 8;
                sizeY = ent.attributes[6] / 8;
                break;
            default:
                sizeX = ent.attributes[2];
                sizeY = ent.attributes[3];
                break;
        }
        for(int i = 0; i < sizeX; i++) {
            for(int j = 0; j < sizeY; j++) {
                if(startX + i < 0 || startY + j < 0 || startX + i >= blockStates.length || startY + j >= blockStates[startX + i].length) {
                    continue;
                }
                // -193 is the complement of 192, so only bits 6 and 7 are cleared.
                blockStates[startX + i][startY + j] = (byte)(blockStates[startX + i][startY + j] & -193);
            }
        }
    }

    private static void setState(int state) {
        recordsLoaded = false;
        changeState(17, state);
        switch(subState) {
            case 0:
                textPage = 0;
                lastPage = false;
                textGroup = 2;
                textId = 0;
                keepBackground = true;
                return;
            case 1:
                initScroll(true);
                break;
        }
    }

    private static void initScroll(boolean isGameOver) {
        // 1966080 is 120 pixels in fixed point, near the right edge of the 128-pixel screen.
        columnsX = 1966080;
        if(columnWidths == null) {
            columnWidths = new int[3];
        }
        scrollLimit = 0;
        int width = 0;
        for(int j = 0; j < 3; j++) {
            width = measurePageHeight(fonts, null, 15, j + 2, 0, 88, 40960, 0);
            scrollLimit += width;
            columnWidths[j] = width;
        }
        // Negative total width in fixed point; once columnsX passes it, all columns have scrolled
        // out. Widths of 50, 60 and 70 give -180 << 14.
        scrollLimit = -scrollLimit << 14;
    }

    private static boolean updateScroll(boolean isGameOver) {
        boolean scrollReset = false;
        // 2 pixels per frame, 15 while any key in mask 2304 is held or pressed.
        int step = 32768;
        if(((keysPressed | keysHeld) & 2304) != 0) {
            step = 245760;
        }
        if((columnsX -= step) < scrollLimit) {
            // Wraps to 160 pixels and reports the wrap to the caller.
            columnsX = 2621440;
            scrollReset = true;
        }
        needsRedraw = true;
        return scrollReset;
    }

    private static void drawMenu(Graphics g, boolean center) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        fonts[0].setPalette(0);
        setNumberArg(0, scores[0]);
        setNumberArg(1, scores[1]);
        setNumberArg(2, scores[2]);
        int offset = 0;
        for(int i = 0; i < 3; i++) {
            int frame = i + 2;
            g.setClip(0, 20, 128, 120);
            // Each column starts after the widths of the earlier ones, so the three read as one
            // strip clipped to rows 20 to 139.
            drawTextBlock(g, fonts, null, 15, frame, 0, 20, (columnsX >> 14) + offset, 88, absValue(scrollLimit >> 14), 0, 17);
            g.setClip(0, 0, 128, 160);
            offset += columnWidths[i];
        }
    }

    private static void openMenu(Sprite[] menuFonts, int spareIndex, int group, int index, int[] spareSprite, Sprite spareSprite2, int hover) {
        // Any hover other than 0, 3, 9, 12 or -1 is folded into 8, which must be a valid row of
        // actionTable.
        if(hover != 0 && hover != 3 && hover != 9 && hover != 12 && hover != -1) {
            hover = 8;
        }
        Entity.inputEnabled = false;
        canDraw = false;
        menuSprites = menuFonts;
        dialogFont = 0;
        dialogGroup = group;
        dialogIndex = index;
        cursorSprite = null;
        animTick = 0;
        hoverRow = hover;
        hudLevel = 2;
        clickLatched = false;
        confirmPending = true;
        hudTimer = 0;
        dialogMode = 1;
        dialogFlags = 0;
        if(hoverRow != -1) {
            // Column 2 of the row adjusts the HUD: 1 halves hudLevel to 1, 2 doubles it to 4, 3
            // sets bit 16 of dialogFlags and takes a timer slot if none is held.
            switch(actionTable[hoverRow][2]) {
                case 1:
                    hudLevel >>= 1;
                    break;
                case 2:
                    hudLevel <<= 1;
                    break;
                case 3:
                    dialogFlags |= 16;
                    if(hudSlot == -1) {
                        hudSlot = allocTimer();
                    }
                    break;
            }
        }
        baseOffset = measurePageHeight(menuFonts, null, group, index, 0, 116, 160, 0);
        // Clamped to 14..20 pixels whatever the page measures.
        if(baseOffset > 20) {
            baseOffset = 20;
        } else if(baseOffset < 14) {
            baseOffset = 14;
        }
        int row = 2;
        int offset = getLayerFlag(spriteSheets[4], row, 0);
        int height = 3 + absValue(offset);
        sprites[1].setAnimation(2);
        // Anchored to the bottom-right corner, raised by the layer offset plus 3.
        sprites[1].setPosition(128, 160 - height);
        menuFonts[0].setSpacing(2);
        updateCursor();
    }

    private static boolean updateMode() {
        boolean lastClick = false;
        updateCursor();
        switch(dialogMode) {
            case 1:
                if(confirmed) {
                    int mx = currentX;
                    int my = currentY;
                    if(!Entity.isEmpty(entityGrid[mx][my][activeEntityIndex])) {
                        dirtyFlag = true;
                        lastClick = true;
                    }
                } else if(cooldown > 0) {
                    // Counts down in elapsed time, not frames, then finishes the mode.
                    cooldown -= (int)frameDelta;
                    if(cooldown <= 0) {
                        dialogMode = 2;
                    }
                } else if((keysPressed & 16416) != 0) {
                    // Holding the keys alternates: one frame latches and restamps the timer, the
                    // next acts and clears the latch, so a held key advances animTick every other
                    // frame.
                    if(!clickLatched) {
                        clickLatched = true;
                        int s = hudSlot;
                        if(isTimerActive(s)) {
                            timers[s] = currentTime;
                        }
                    } else {
                        hudTimer = 0;
                        if(!actionPending) {
                            animTick++;
                            clickLatched = false;
                        } else {
                            dialogMode = 2;
                            animTick = 0;
                            clickLatched = false;
                            confirmPending = true;
                        }
                    }
                }
                sprites[1].update();
                hudTimer++;
                break;
            case 2:
                lastClick = true;
                aimEntity = null;
                dirtyFlag = true;
                break;
        }
        if(lastClick) {
            // setInputState(0) runs only when the mode ends without confirmation; confirmed is
            // cleared either way.
            if(!confirmed) {
                setInputState(0);
            }
            confirmed = false;
        }
        // Entity.paused mirrors whether the mode finished this frame.
        Entity.inputEnabled = lastClick;
        return lastClick;
    }

    private static void updateCursor() {
        if(aimEntity != null) {
            int frame = 4;
            if((aimEntity.type == 1 || aimEntity.type == 2) && aimEntity.attributes[15] == 1) {
                frame = 6;
            }
            // Changing frame restarts the animation; it advances only on later frames with the
            // same frame.
            if(sprites[7].animationId != frame) {
                sprites[7].setAnimation(frame);
                return;
            }
            sprites[7].update();
            return;
        }
    }

    private static void drawCursor(Graphics g) {
        if(aimEntity != null && aimEntity.position != null) {
            sprites[7].x = aimEntity.position.x - cameraX;
            sprites[7].y = aimEntity.position.y - cameraY;
            if((aimEntity.type == 1 || aimEntity.type == 2) && aimEntity.attributes[15] == 1) {
                Sprite sprite = aimEntity.position.sprite;
                int i = sprite.animationStarts[aimEntity.position.animationId] + aimEntity.position.cell;
                byte id = sprite.cellFlags[i];
                int[] flashBox = getTileBounds(sprite, sprite.frameKeys[i]);
                boolean hMirror = (id & 1) != 0;
                if(hMirror) {
                    int offsetX = flashBox[0];
                    int offsetWidth = flashBox[2];
                    // Subtraction binds tighter than the shift, so the width difference is
                    // converted to fixed point as a whole.
                    sprites[7].x += offsetWidth - offsetX << 14;
                }
            }
            sprites[7].draw(g);
            return;
        }
    }

    private static boolean isFinished() {
        // Finished only from mode 4 upward and with a non-negative dialogIndex.
        if(dialogMode < 4 || dialogIndex < 0) {
            return false;
        }
        return true;
    }

    private static void drawMenuPanel(Graphics g) {
        // guard
        if(menuSprites == null) return;
        // Layout coordinate anchors for the two stacked bottom boxes
        int y1 = 160;
        
        int textH = 1 + absValue(getLayerFlag(spriteSheets[4], 2, 0));
        // Example: baseOffset 20 and a text height of 10 give textH 11, rectHeight 37, bottomRect
        // 160 - 37 - 11 = 112, contentY 123 and titleRectY 94. The 22 px title strip overlaps the
        // message box by 4 px.
        int rectHeight = 5 + baseOffset + 12;
        int bottomRect = y1 - rectHeight - textH;
        int contentY = bottomRect + 6 + 5;
        int titleRectY = bottomRect - 18;
        
        // Fill message box background
        g.setColor(0x000000);
        g.fillRect(0, bottomRect, 128, rectHeight);
        
        // Fill background slab
        g.setColor(0x000000);
        g.fillRect(0, y1 - textH, 128, textH);

        // Decide title text: current selection, else the hovered action
        boolean hasSelection = isFinished();
        int selR = -1, selC = 0;
        if (hasSelection) {
            selR = dialogGroup;
            selC = dialogIndex;
        } else if (hoverRow >= 0) {
            selR = 9;
            selC = actionTable[hoverRow][1];
        }

        g.setColor(0x19B1);
        g.fillRect(0, titleRectY, 128, 22);

        if (selR >= 0 && selC >= 0) {
            menuSprites[dialogFont].setPalette(0);
            menuSprites[0].setPalette(0);
            menuSprites[0].setSpacing(0x02);
            // drawFlags 8 applies only to the title. It is reset and canDraw restored afterwards.
            drawFlags = 8;
            drawTextBlock(g,
                    menuSprites,
                    cursorSprite,
                    selR,
                    selC,
                    0,
                    9, titleRectY+2, 122, 18, 0, 4);
            canDraw = true;
            drawFlags = 0;
        }

        int[] keyOff = sprites[1].getBounds();
        // Message text is narrowed by the width of sprite 1, which is drawn beside it.
        int selW = keyOff[2] - keyOff[0];
        // Force font for bottom message
        menuSprites[dialogFont].setSpacing(0x02);
        if (dialogMode == 1) {
            if (confirmPending) { confirmPending = false; }
            // OR with 2 sets clickLatched after every mode-1 draw. Bit 0 carries drawPage's result
            // into actionPending.
            int result = 2 | (drawTextBlock(g,
                menuSprites,
                cursorSprite,
                dialogGroup,
                dialogIndex,
                dialogFont,
                6,
                contentY,
                116 - selW,
                baseOffset,
                animTick, 4) ? 1 : 0);
            actionPending = (result & 1) != 0;
            clickLatched = (result & 2) != 0;
            // Sprite 1 appears only before confirmation and once the cooldown has run out.
            if(!confirmed && cooldown <= 0) {
                sprites[1].draw(g);
            }
        }
    }

    private static boolean processActionInput() {
        // Already confirmed
        if (bonusFlag) {
            return true;
        }
        boolean handled = false;
        switch (dialogMode) {
            case 1: {
                sprites[1].update();
                // 0x4020 is the same confirm mask tested in updateCurrentState.
                if ((keysPressed & 0x4020) != 0) {
                    if(actionPending) {
                        // hudMin holds the dialogIndex recorded by the last drawTextBox call.
                        if (hudMin == bossHealth) {
                            bonusTimer = 6;
                        }
                        // While bit value 2 of dialogFlags is set, an unlatched press only
                        // latches and returns false. A later press confirms.
                        if ((dialogFlags & 2) != 0 && !clickLatched)
                        {
                            clickLatched = true;
                            break;
                        } else {                            
                            handled = true;
                            bonusFlag = true;
                            allowSkip = true;
                            setInputState(1);
                            Entity.pendingUpdate = true;
                        }                        
                    }else{
                        if((dialogFlags & 2) != 0 && !clickLatched) { clickLatched = true; }
                        else {
                            // When drawPage reported no end, advance animTick and set bit value 8
                            // of dialogFlags.
                            animTick++;
                            dialogFlags |= 8;
                            clickLatched = false;
                        }
                    }

                }
                break;
            }
        }
        return handled;
    }

    private static void drawTextBox(Graphics g) {
        // Centres a box of height panelHeight within 160 px. For example, panelHeight 60 gives y 50.
        int top = (160 - panelHeight) >> 1;
        switch (dialogMode) {
            case 1: {
                fonts[dialogFont].setSpacing(0x04);
                // The frame is skipped while bit 4 of dialogFlags is set.
                if (((dialogFlags & 4) == 0)) {
                    int windowWidth = 108;
                    int windowXpos = 10;
                    // Graphics.setColor(int) ignores the top byte, so only the low 24 bits take
                    // effect.
                    g.setColor(-771745742);
                    g.fillRoundRect(windowXpos, top, windowWidth, panelHeight, 30, 20);
                    g.setColor(11261695);
                    g.drawRoundRect(windowXpos, top, windowWidth, panelHeight, 30, 20);
                }

                // Recorded for processActionInput's comparison with bossHealth.
                hudMin = dialogIndex;
                actionPending = drawTextBlock(g,
                    fonts,
                    spriteSheets[3],
                    dialogGroup,
                    dialogIndex,
                    dialogFont,
                    20,
                    top,
                    88,
                    panelHeight,
                    animTick, 1);
                fonts[dialogFont].setSpacing(0x02);
                drawFlags = 0;
                // Arrow sits at x 118, just below the window: one line height plus two spacings,
                // minus 10.
                sprites[1].setPosition(118, top + panelHeight + getLineHeight(fonts[dialogFont]) + (fonts[dialogFont].getSpacing() << 1) - 10);
                sprites[1].draw(g);
                break;
            }
        }
    }

    private static void applyScrollDelta(int targetValue) {
        boolean wasScrolling = portScrollActive;

        // Apply proportional damping (30% reduction) and difficulty multiplier
        int damping = -30;
        int baseDelta = targetValue;
        // The 30% cut is truncated toward zero before it is multiplied by difficulty. For
        // targetValue 50, difficulty 0 gives 50, 1 gives 35, 2 gives 20, 3 gives 5 and 4 gives
        // -10.
        int finalDelta = baseDelta + baseDelta * damping / 100 * difficulty;

        // A new scroll starts from the current stat. A running one adds to its pending target, so
        // repeated calls accumulate.
        if (!wasScrolling) {
            portScrollTarget = player.attributes[7] + finalDelta;
        } else {
            portScrollTarget += finalDelta;
        }

        // Clamp to valid range [0, 200]
        if (portScrollTarget > 200) {
            portScrollTarget = 200;
        } else if (portScrollTarget < 0) {
            portScrollTarget = 0;
        }

        // Speed is set so every scroll takes the same time. distance << 14 covered at velocity *
        // 15 per frameDelta unit takes about 2000 / 15 ≈ 133 units. For finalDelta 20 the velocity
        // is 327680 / 2000 = 163.
        scrollVelocity = (absValue(finalDelta) << 14) / 2000;
        // Position restarts from the current stat in 14-bit fixed point, so a running scroll
        // continues from where it is.
        scrollY = player.attributes[7] << 14;
        if (finalDelta < 0) {
            scrollVelocity = -scrollVelocity;
        }

        // scrollBlinking drives the blink timer in updateSelectionTimers until advanceScroll ends the
        // scroll.
        scrollBlinking = true;
        portScrollActive = true;
        dirtyFlag = true;
    }

    /** Advances scroll; returns true when frozen. */
    private static boolean advanceScroll() {
        // Returns true only when called with no scroll running. The call that reaches the target
        // returns false.
        boolean frozen = false;

        if (portScrollActive) {
            scrollY = (int) (scrollY + scrollVelocity * frameDelta * 15L);
            player.attributes[7] = scrollY >> 14;

            // Passing the target in either direction snaps to it and ends the scroll. Zero
            // velocity falls to the second test.
            if (scrollVelocity > 0) {
                if (player.attributes[7] >= portScrollTarget) {
                    player.attributes[7] = portScrollTarget;
                    portScrollActive = false;
                }
            } else if (player.attributes[7] <= portScrollTarget) {
                player.attributes[7] = portScrollTarget;
                portScrollActive = false;
            }
        } else {
            frozen = true;
        }

        // Both flags are cleared together, so scrollBlinking never outlasts the scroll.
        if (frozen || !portScrollActive)
            scrollBlinking = portScrollActive = false;

        return frozen;
    }

    static void fillClippedRect(Graphics g, int x, int y, int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects with the current clip, so the fill stays inside both. The saved clip
        // is restored because later drawing shares this Graphics.
        g.clipRect(x, y, w, h);
        g.fillRect(x, y, w, h);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // Computes the part of a box (x0, y0, dstW, dstH, inset by dstX/dstY) that srcH out of srcW covers.
    // Bit 1 of flip: horizontal, aligned right; bits 2/4: vertical, bit 4 aligned to the bottom.
    private static int[] computeLayout(int srcW, int srcH, int x0, int y0, int dstW, int dstH, int dstX, int dstY, int flip) {
        // A zero total is treated as full (1 of 1), avoiding division by zero.
        if (srcW == 0) { srcW = 1; srcH = 1; }
        // The covered part never exceeds the whole box.
        if (srcH > srcW) srcH = srcW;

        int spanH = dstH - (dstY << 1);
        // Example: srcW 10, srcH 3, dstW 100, dstX 5 gives (100 - 10) * 3 / 10 = 27.
        int spanW = (dstW - (dstX << 1)) * srcH / srcW;
        // Any nonzero fraction shows at least 1 px wide. The vertical branch has no such minimum.
        if (spanW == 0 && srcH > 0) spanW = 1;

        int ox = x0 + dstX;
        int oy = y0 + dstY;
        // Bit 1 is tested first, so it wins over bits 2 and 4.
        if ((flip & 1) != 0) {
            ox += dstW - (dstX << 1) - spanW;
        }
        else if ((flip & 6) != 0) {
        	spanW = dstW - (dstX << 1);
            // Example: dstH 40, dstY 2, srcH 1, srcW 4 gives spanH 36 * 1 / 4 = 9. With bit 4 set,
            // oy moves down by 36 - 9 = 27.
            spanH = spanH * srcH / srcW;
            if ((flip & 4) != 0)
            	oy += dstH - (dstY << 1) - spanH;
        }

        // The result is written into the shared hudRect, which needs at least 8 entries, and
        // returned. The next call overwrites what an earlier caller holds.
        hudRect[0] = ox;
        hudRect[1] = oy;
        hudRect[2] = spanW;
        hudRect[3] = spanH;
        hudRect[4] = 0;
        hudRect[5] = 0;
        hudRect[6] = 0;
        hudRect[7] = 0;
        return hudRect;
    }

    // Draws the background frame, then tiles a frame across the rectangle from computeLayout(...)
    static void drawSpriteLayout(Graphics g, Sprite sprite, int idx, int stripe, int backFrame, int palette, int total, int visible, int x, int y, int width, int height, int roi_x, int roi_y, int flags) {
        // compute sized layout in global hudRect
        computeLayout(total, visible, x, y, width, height, 0, 0, flags);
        if (sprite != null) {
        	// Flag 16 skips the background frame, keeping whatever is already drawn there.
        	if ((flags & 16) == 0) {
                sprite.setPalette(palette);
                sprite.drawFrame(g, backFrame, x, y, 0);
            }
            // Clip to the layout rectangle then tile
            int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
            // Tiles start at the box origin and the clip shows only the computed part, so partial
            // tiles are trimmed. The previous clip is restored afterwards.
            g.clipRect(hudRect[0], hudRect[1], hudRect[2], hudRect[3]);
            sprite.setPalette(0);
            int[] r2 = getTileBounds(sprite, idx);
            if((flags & 0x6) != 0) {
                // Frame idx needs a nonzero height here, and a nonzero width below, or the loop
                // never advances.
                int tileH = r2[3] - r2[1];
	            for(int ty = 0; ty < hudRect[3]; ty += tileH) {
	                sprite.drawFrame(g, idx, x, y + ty, 0);
	            }
            }else{
                int tileW = r2[2] - r2[0];
	            for(int tx = 0; tx < hudRect[2]; tx += tileW) {
	                sprite.drawFrame(g, idx, x + tx, y, 0);
	            }
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private static void updateSelectionTimers() {

        if(gameState == 6 && subState == 0) {
            if(doorReady) {
                sprites[6].update();
            }
            
            if(Entity.mode == 100) {
                sprites[10].update();
            }
            
            // Readiness is stored after the update, so sprite 6 starts animating one call after
            // the player becomes ready.
            doorReady = Entity.isReady(player);
        }else{
            doorReady = false;
        }

        // Timer handles use -1 for none. They are allocated on first need and freed when blinking
        // stops.
        if(scrollBlinking) {
            if(blinkTimer == -1) {
                blinkTimer = allocTimer();
            }

            if(checkTimer(blinkTimer, 200)) {
                // Toggles every 200 timer units while the scroll runs. It is forced true
                // otherwise, so the item shows steadily.
                blinkState = !blinkState;
            }
        }else{
            blinkState = true;
            if(blinkTimer != -1) { freeTimer(blinkTimer); blinkTimer = -1; }
        }

        // -1 means no target, which leaves blinkAlt unchanged.
        if(buttonTargets[1] != -1) {
            int cellType = getCell(buttonTargets[1], FLD_KIND);
            // Steady when the entry is nonzero and either the cell is not type 6 or
            // buttonTargets[4] is positive. Otherwise it blinks.
            if(loadedRounds[playerIndex][buttonTargets[1]] != 0 && (cellType != 6 || buttonTargets[4] > 0)) {
                blinkAlt = true;
                if(weaponBlinkTimer != -1) { freeTimer(weaponBlinkTimer); weaponBlinkTimer = -1; }
            }else{
                if(weaponBlinkTimer == -1) {
                    weaponBlinkTimer = allocTimer();
                }

                if(checkTimer(weaponBlinkTimer, 200)) {
                    blinkAlt = !blinkAlt;
                }
            }
        }
    }

    private static void resetTransition() {
        doorCells[0] = 0;
        doorCells[3] = -1;
    }

    /** Starts the slide-in banner transition. */
    static void startTransition() {
        // Starts only from idle or during slide-out. A start during slide-out restarts from fully
        // hidden.
        if (doorCells[0] == 0 || doorCells[0] == 3) {
            doorCells[0] = 1;
            int[] edge = getTileBounds(spriteSheets[11], 4);
            // This is (right - left) << 1, leaving room for the two end caps.
            doorCells[1] = edge[2] - edge[0] << 1;
            setNumberArg(0, 99);
            setNumberArg(1, 99);
            doorCells[1] += getTextWidth(fonts[0], 0, 26);
            // start fully off screen to the left
            doorCells[2] = 0 - doorCells[1] << 14;
        }
    }

    // doorCells: [phase, width, x (fixed point, 14 bits), timer]; phase 1 slides in, 2 holds, 3 slides out
    private static boolean updateTransition() {
        if (doorCells[0] != 0) {
            int elapsed = (int) frameDelta;
            switch (doorCells[0]) {
                case 1:
                    // 150 px per second
                    doorCells[2] += elapsed * 2457600 / 1000;
                    // Slide-in ends at x 0 and starts a fresh hold timer, freeing any timer left
                    // from before.
                    if (doorCells[2] >= 0) {
                        doorCells[2] = 0;
                        doorCells[0] = 2;
                        if (doorCells[3] >= 0) {
                            freeTimer(doorCells[3]);
                        }
                        doorCells[3] = allocTimer();
                    }
                    break;
                case 2:
                    if (isTimerPaused(doorCells[3])) {
                        resumeTimer(doorCells[3]);
                    }
                    // The hold lasts 1000 timer units. The timer is freed and marked -1 before
                    // slide-out.
                    if (checkTimer(doorCells[3], 1000)) {
                        if (doorCells[3] >= 0) {
                            freeTimer(doorCells[3]);
                            doorCells[3] = -1;
                        }
                        doorCells[0] = 3;
                    }
                    break;
                case 3: {
                    doorCells[2] -= elapsed * 2457600 / 1000;
                    // Shift binds looser than minus, so this is (-width) << 14, the fully hidden
                    // position.
                    int hiddenX = 0 - doorCells[1] << 14;
                    if (doorCells[2] <= hiddenX) {
                        doorCells[2] = hiddenX;
                        doorCells[0] = 0;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // True while any phase runs. False once slide-out reaches the hidden position.
        return doorCells[0] != 0;
    }

    private static void drawTransition(Graphics g) {
        // Draw the banner while the transition is active
        if (doorCells[0] != 0) {
            // Left edge size
            int[] doorWavePos = getTileBounds(spriteSheets[11], 0x4);
            int wc = doorWavePos[2] - doorWavePos[0];
            int hc = doorWavePos[3] - doorWavePos[1];

            // Middle span is the banner width minus both caps, which is the text width added in
            // startTransition.
            int srcOffset = doorCells[1] - (wc << 1);
            
            // Get middle cell width
            int[] cellSize = getTileBounds(spriteSheets[11], 0x5);
            int cell = cellSize[2] - cellSize[0];
            // Integer pixel x from the 14-bit fixed-point position.
            int shift = doorCells[2] >> 14;
            spriteSheets[11].drawFrame(g, 0x4, shift, 50, 0);

            // clip
            int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
            g.clipRect(shift + wc, 50, srcOffset, hc);
            // Tile to cover clipped region
            for (int tx = 0; tx < srcOffset / cell + 1; tx++) {
                spriteSheets[11].drawFrame(g, 0x5, shift + wc + (tx * cell), 50, 0);
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            // Right cap placed so its right edge meets the banner width.
            spriteSheets[11].drawFrame(g, 0x6, shift + doorCells[1] - wc, 50, 0);

            // Draw the text centered on the banner
            fonts[0].setPalette(0);
            int textX = shift + (doorCells[1] >> 1);
            renderPage(g, fonts, null, 0, 0x1a, 0, textX, 50 + (hc >> 1), 0x3);
        }
    }    // [state, action, animation, x, y, velX, velY, targetX, targetY]


    private static void selectPlayer(int which) {
        activePlayer = which;
        // currentState aliases the level row, so every write through it changes weaponStats as
        // well.
        currentState = weaponStats[which];
    }

    private static void handleAction(int action, int phase) {
        Position active = sprites[4+activePlayer];
        currentState[1] = action;
        currentState[2] = phase;
        // Phase 12 restarts at state 0. Phase 13 plays animation 1 and starts state 6. Other
        // phases leave the state as is.
        switch(currentState[2]) {
            case 0x0c: {
                setActionState(0);
                break;
            }
            case 0x0d: {
                active.setAnimation(1);
                setActionState(6);
                return;
            }
            default: break;
        }
    }

    private static void setActionState(int s) {
        currentState[0] = s;

        // -1 marks idle, so nothing is set up.
        if (currentState[0] != -1) {
            Sprite srcSpr = spriteSheets[7];
            Position dstSpr = sprites[4 + activePlayer];

            byte[] info = srcSpr.getRect(currentState[2], mapAnimFrame(0));

            // unpack info
            int destW = (info[0] & 0xFF);
            int destH = (info[1] & 0xFF);
            int startX = (info[3] & 0xFF);

            int startY = (2621440);   // 160 << 14
            // Before its first presentation the instance shows no animation; its first entry
            // stands in.
            int frameIndex = srcSpr.animationStarts[dstSpr.animationId < 0 ? 0 : dstSpr.animationId] + dstSpr.cell;
            byte glyphFlags = srcSpr.offsetsX[frameIndex];
            byte glyphOffsetY = srcSpr.offsetsY[frameIndex];

            dstSpr.setPosition(0, 0);

            switch (currentState[0]) {
                case 0: {
                    dstSpr.setAnimation(0);
                    return;
                }

                case 1: {
                    updateActionAnim();
                    return;
                }

                case 2: {
                    // State 2 moves from the glyph position to x 0 and y 160 minus the painted
                    // height.
                    currentState[3] = (glyphFlags + destW) << 14;
                    currentState[4] = (glyphOffsetY + destH) << 14;

                    int fixedH = startX << 14;
                    // Positions are 14-bit fixed point. Dividing by 500 makes each move last about
                    // 500 frameDelta units whatever its length. For example, x 40 << 14 = 655360
                    // gives velocity -1310.
                    currentState[5] = -currentState[3] / 500;
                    currentState[6] = (startY - fixedH - currentState[4]) / 500;
                    return;
                }

                case 3: {
                    // State 3 is the reverse of state 2.
                    int fixedH = startX << 14;
                    currentState[3] = 0;
                    currentState[4] = startY - fixedH;

                    int targetX = (glyphFlags + destW) << 14;
                    int targetY = (glyphOffsetY + destH) << 14;

                    currentState[5] = (targetX - currentState[3]) / 500;
                    currentState[6] = (targetY - currentState[4]) / 500;
                    return;
                }

                case 4: {
                    dstSpr.setAnimation(4);
                    return;
                }

                case 5: {
                    // State 5 moves from the glyph to the target in slots 7 and 8, which must
                    // already be fixed point.
                    currentState[3] = (glyphFlags + destW) << 14;
                    currentState[4] = (glyphOffsetY + destH) << 14;

                    currentState[5] = (currentState[7] - currentState[3]) / 500;
                    currentState[6] = (currentState[8] - currentState[4]) / 500;
                    return;
                }

                case 6: {
                    // State 6 is the reverse of state 5.
                    currentState[3] = currentState[7];
                    currentState[4] = currentState[8];

                    int targetX = (glyphFlags + destW) << 14;
                    int targetY = (glyphOffsetY + destH) << 14;

                    currentState[5] = (targetX - currentState[3]) / 500;
                    currentState[6] = (targetY - currentState[4]) / 500;
                    return;
                }

                case 7: {
                    dstSpr.setAnimation(3);
                    break;
                }

                default: break;
            }
        }
    }


    private static void updateActionAnim() {
        Position orderSprite = sprites[4 + activePlayer];
        // Phases 14 and 19 use animation 2, and all others use 1.
        switch(currentState[2])
        {
            case 14:
            case 19:
                orderSprite.setAnimation(2);
                return;
            default:
                orderSprite.setAnimation(1);
                return;
        }
    }

    private static void refreshState() {
        // The animation is reapplied only in state 1.
        if(currentState[0] == 1)
            updateActionAnim();
    }

    private static boolean updateCurrentState() {
        // -- CLEAR input
        keysHeld &= ~0x20;
        keysPressed &= ~0x20;
        boolean advance = true;
        needsRedraw = true;

        // Idle reports done at once.
        if(currentState[0] == -1) {
            return advance;
        }

        advance = false;
        Sprite glyphSprites = spriteSheets[7];
        Position orderSprite = sprites[4+ activePlayer];

        // Offsets come from the frame shown before this call's update.
        int frameIndex = glyphSprites.animationStarts[orderSprite.animationId] + orderSprite.cell;
        byte flags = glyphSprites.offsetsX[frameIndex];
        byte offsetY = glyphSprites.offsetsY[frameIndex];

        byte[] info = glyphSprites.getRect(currentState[2], mapAnimFrame(0));
        int x = (info[0] & 0xFF);
        int y = (info[1] & 0xFF);
        // painted height
        int painted = (info[3] & 0xFF);

        int targetY = (2621440);    // 160 << 14
        sprites[4 + activePlayer].update();

        switch(currentState[0]) {
            case 0: {
                if(orderSprite.isFinished()) {
                    if(currentState[2] == 21) {
                        setActionState(4);
                        break;
                    }
                    setActionState(1);
                }
                break;
            }

            case 1: {
                // State 1 marks the dialog finished. Only phases 12 and 13 leave it, and any other
                // phase stays here returning false.
                dialogFinished = true;
                if(bonusFlag) { Entity.pendingUpdate = true; }
                switch(currentState[2]) {
                    case 12: {
                        setActionState(2);
                        break;
                    }
                    case 13: {
                        setActionState(7);
                        break;
                    }
                }
                break;
            }

            case 2: {
                // adjust x and y
                currentState[3] += currentState[5] * (int)frameDelta;
                currentState[4] += currentState[6] * (int)frameDelta;

                int fixedH = painted << 14;
                // Only y decides arrival. x is forced to 0 when it arrives.
                if(currentState[4] >= (targetY - fixedH)) {
                    currentState[4] = targetY - fixedH;
                    currentState[3] = 0;
                    advance = true;
                }

                break;
            }

            case 3:
            case 6: {
                // adjust x and y
                currentState[3] += currentState[5] * (int)frameDelta;
                currentState[4] += currentState[6] * (int)frameDelta;
                int destX = (flags + x) << 14;
                int destY = (offsetY + y) << 14;

                // Each axis snaps and stops on passing its goal. An axis that started at zero
                // speed counts as arrived.
                if(currentState[6] > 0 && currentState[4] >= destY || currentState[6] < 0 && currentState[4] <= destY) {
                    currentState[4] = destY;
                    currentState[6] = 0;
                }

                if(currentState[5] > 0 && currentState[3] >= destX || currentState[5] < 0 && currentState[3] <= destX) {
                    currentState[3] = destX;
                    currentState[5] = 0;
                }

                if(currentState[5] == 0 && currentState[6] == 0) {
                    // Phase 12 goes on to state 7 and phase 14 to state 1. Others report done.
                    switch(currentState[2]) {
                        case 12: {
                            setActionState(7);
                            break;
                        }
                        case 14: {
                            setActionState(1);
                            break;
                        }
                        default: {
                            advance = true;
                        }
                    }
                }
                break;
            }

            case 4: {
                // Wait for a confirm key
                if((keysPressed & 0x4020) != 0) {
                    advance = true;
                }
                break;
            }

            case 5: {
                // adjust x and y
                currentState[3] += currentState[5] * (int)frameDelta;
                currentState[4] += currentState[6] * (int)frameDelta;

                if(currentState[6] > 0 && currentState[4] >= currentState[8] || currentState[6] < 0 && currentState[4] <= currentState[8]) {
                    currentState[4] = currentState[8];
                    currentState[6] = 0;
                }

                if(currentState[5] > 0 && currentState[3] >= currentState[7] || currentState[5] < 0 && currentState[3] <= currentState[7]) {
                    currentState[3] = currentState[7];
                    currentState[5] = 0;
                }
                if(currentState[5] == 0 && currentState[6] == 0) {
                    advance = true;
                }
                break;
            }

            case 7: {
                if(orderSprite.isFinished()) {
                    advance = true;
                }
                break;
            }
        }
        return advance;
    }

    private static boolean isTurnDone() { return dialogFinished; }

    /**
     * With frame 0, which every call here passes, the result is always 0. Phase 21 maps 1 to 1 and
     * 2 to 0.
     */
    private static int mapAnimFrame(int frame) {
        int result = 0;
        switch(currentState[2]) {
            case 12:
            case 13:
            case 14:
            case 19:
            case 22:
                switch(frame) {
                    case 0: result = 0; break;
                    case 1: result = 1; break;
                    case 2: result = 2; break;
                }
                break;
            case 21:
                switch(frame) {
                    case 1: result = 1; break;
                    case 2: result = 0; break;
                }
                break;
        }
        return result;
    }

    /**
     * Rebuilds the compacted list only while pathStatus is -1. Entries of the player's inventorySlots
     * row that are -1, or for which findObjectByType returns -1, are skipped. pathIndex starts at
     * the entry equal to column 18 of the buttonTargets[1] row, or 0 if there is none.
     */
    private static void buildPathList() {
        if (pathStatus == -1) {
            pathStatus = 0;
            pathIndex = -1;
            pathCount = 0;
            nextWeaponPending = false;
            if (pathNodes == null) {
                // Sized once from the dropTable row count and reused afterwards.
                pathNodes = new int[dropTable.length / FLD_ATTR_COUNT];
            }
            int defaultId = getCell(buttonTargets[1], FLD_TEMPLATE_ID);
            byte[] items = inventorySlots[playerIndex];
            pathCount = 0;
            pathIndex = 0;
            for (int i = 0; i < items.length; ++i) {
                if (items[i] == -1 || findObjectByType(items[i], true) == -1) continue;
                if (defaultId == items[i]) {
                    pathIndex = pathCount;
                }
                pathNodes[pathCount++] = items[i];
            }
            // Unused tail slots are -1, which stepPathBackward skips when it wraps.
            for (int i = pathCount; i < pathNodes.length; ++i) {
                pathNodes[i] = -1;
            }
            // An empty list leaves pathStatus at -1, so the next call tries again.
            if (pathCount == 0) {
                pathStatus = -1;
            }
        }
    }

    /**
     * Steps backward while key bit 262144 is held. Wrapping goes to the last slot and then back
     * past -1 tail slots to the last real entry. The loop ends because pathCount above 0 means at
     * least one real entry exists. Releasing the bit resets pathStatus, so the next press rebuilds
     * the list.
     */
    static void stepPathBackward() {
        if ((keysPressed & 262144) != 0) {
            buildPathList();
            if (pathCount != 0) {
                do {
                    if (--pathIndex >= 0) continue;
                    pathIndex = pathNodes.length - 1;
                } while (pathNodes[pathIndex] == -1);
                nextWeaponPending = true;
                eventRepeat = true;
            }
        } else {
            pathStatus = -1;
        }
    }

    /**
     * Returns the index of the last matching entry. When nothing matches it returns 0, the same as
     * a match at index 0.
     */
    static int findKeyIndex(int keyA, int keyB) {
        int index = 0;
        for (int i = 0; i < keyCount; ++i) {
            if (keyEntries[i][0] != keyA || keyEntries[i][1] != keyB) continue;
            index = i;
        }
        return index;
    }

    /**
     * Returns the third byte of the first match, or 0 when none matches. restoreSpriteState uses
     * the result as a slot, so stored values must be 0 to 2.
     */
    static int getKeyValue(int keyA, int keyB) {
        for (int i = 0; i < keyCount; ++i) {
            if (keyEntries[i][0] != keyA || keyEntries[i][1] != keyB) continue;
            return keyEntries[i][2];
        }
        return 0;
    }

    static void saveSpriteState(int slot) {
        // Slot rule: attributes[1] of 0 gives slot 0, 9 gives slot 1, anything else gives slot 2,
        // the same rule restoreSpriteState uses.
        int state = player.attributes[1] == 0 ? 0 : (player.attributes[1] == 9 ? 1 : 2);
        // The live rows are copied, so later writes to the player's inventorySlots or itemCounts
        // row leave the saved slot as it was.
        System.arraycopy(inventorySlots[playerIndex], 0, savedItems[state][0], 0, 16);
        System.arraycopy(itemCounts[playerIndex], 0, savedItemCounts[state][0], 0, 16);
        savedHealth[state] = activeEntities[playerIndex].attributes[7];
        transferSlotData(savedWeaponData[state][0], 0, true);
        // Narrowed to byte; the -1 and -2 markers survive the cast.
        savedWeapons[state] = (byte)player.attributes[28];
    }

    /**
     * The empty state uses item ids -1 (skipped by buildPathList), counts 0, weapon data 0, a
     * weapon of -1, and health 200 as in the savedHealth initializer.
     */
    private static void resetSavedStates() {
        for (int slot = 0; slot < 3; ++slot) {
            for (int i = 0; i < 16; ++i) {
                savedItems[slot][0][i] = -1;
                savedItemCounts[slot][0][i] = 0;
            }
        }
        for (int slot = 0; slot < 3; ++slot) {
            for (int i = 0; i < 100; ++i) {
                savedWeaponData[slot][0][i] = 0;
            }
        }
        for (int slot = 0; slot < 3; ++slot) {
            savedWeapons[slot] = -1;
        }
        for (int slot = 0; slot < 3; ++slot) {
            savedHealth[slot] = 200;
        }
    }

    private static void restoreSpriteState() {
        int slot;
        // loadMode 1 with a player uses the same attribute rule as saveSpriteState; otherwise the
        // key table for the current cell picks the slot.
        if (loadMode == 1 && player != null) {
            slot = player.attributes[1] == 0 ? 0 : (player.attributes[1] == 9 ? 1 : 2);
        } else {
            slot = getKeyValue(currentX, currentY);
        }
        inventorySlots[playerIndex] = savedItems[slot][0];
        itemCounts[playerIndex] = savedItemCounts[slot][0];
        // Health, weapon data and attributes[28] are restored only when none of continuing,
        // hasWeapon or keepCheckpoint is set; a continued game has its health from the save.
        // transferSlotData gets false here, where saveSpriteState passes true.
        if (!continuing && !hasWeapon && !keepCheckpoint) {
            activeEntities[playerIndex].attributes[7] = savedHealth[slot];
            transferSlotData(savedWeaponData[slot][0], 0, false);
            activeEntities[playerIndex].attributes[28] = savedWeapons[slot];
        }
    }

    private static void changeLevel(int targetX, int targetY) {
        // In state 6 the level is unloaded and state 5 entered; otherwise only the coordinates and
        // the scriptTable[7] entries change.
        if (gameState == 6) {
            pauseTimers();
            activeEntityIndex = -1;
            int fromSet = eventBytes[currentX][currentY][0] & 255;
            int toSet = eventBytes[targetX][targetY][0] & 255;
            int tile = eventBytes[targetX][targetY][2 + variant] & 255;
            // A reload is needed when byte 0 differs between the two cells, or when the target's
            // tile (byte 2 + variant) is not loaded in spriteSheets[5].
            boolean reload = fromSet != toSet || !hasLayerTile(spriteSheets[5], tile);
            // unloadLevel runs while currentX and currentY still name the cell being left; they
            // are updated after it.
            unloadLevel(reload, false, false, targetX, targetY);
            stopSound();
            currentX = targetX;
            currentY = targetY;
            // attributes 26 and 27 hold the entity's cell, which selectSprite compares against
            // currentX and currentY.
            player.attributes[26] = targetX;
            player.attributes[27] = targetY;
            changeState(5, 0);
        } else {
            currentX = targetX;
            currentY = targetY;
            int[][] menu = scriptTable[7];
            menu[8][1] = eventBytes[currentX][currentY][1] & 255;
            menu[8][2] = currentX;
            menu[9][1] = eventBytes[currentX][currentY][0] & 255;
        }
    }

    private static Entity findSpriteById(int id) {
        // -1 stands for the current player. Ids are matched against attributes[4], and null is
        // returned when none matches.
        if (id == -1) {
            return player;
        }
        for (int i = 0; i < activeEntities.length; ++i) {
            if (id != activeEntities[i].attributes[4]) continue;
            return activeEntities[i];
        }
        return null;
    }

    /**
     * Returns -1 when no entity has this id.
     */
    private static int indexOfSpriteId(int id) {
        int index = -1;
        for (int i = 0; i < activeEntities.length; ++i) {
            if (activeEntities[i].attributes[4] != id) continue;
            return i;
        }
        return index;
    }

    /**
     * index is matched against attributes[4], not used as an array index. With resetOnStart,
     * entity 0 is the fallback; otherwise the current player stays when nothing matches.
     */
    private static void selectSprite(int index, boolean resetOnStart) {
        if (resetOnStart) {
            player = activeEntities[0];
            playerIndex = 0;
        }
        int previous = playerIndex;
        for (int i = 0; i < activeEntities.length; ++i) {
            if (index != activeEntities[i].attributes[4]) continue;
            player = activeEntities[i];
            playerIndex = i;
            break;
        }
        buttonTargets[1] = -1;
        // -2 in attributes[28] is replaced by buttonTargets[1], which was just set to -1 unless
        // resetWeapon changes it.
        if (player.attributes[28] == -2) {
            if (loadedRounds == null) {
                resetWeapon();
            }
            player.attributes[28] = buttonTargets[1];
        } else {
            equipWeapon(player.attributes[28]);
        }
        if (!resetOnStart) {
            // The previous player's state is cleared only if it stands in the current cell.
            if (activeEntities[previous].attributes[26] == currentX && activeEntities[previous].attributes[27] == currentY) {
                Entity.clearState(activeEntities[previous]);
            }
            int targetX = player.attributes[26];
            int targetY = player.attributes[27];
            if (currentX != targetX || currentY != targetY) {
                changeLevel(targetX, targetY);
                // Returns before panTo when the new player is in another cell.
                cameraTarget = null;
                return;
            }
            panTo(player, 1000);
        }
    }

    // Rewrites stored frame, script and item indices through the loaded remap tables, then frees them.
    private static void remapTables() {
        // Needs remapTable and idLists set on entry, and both are nulled at the end. A second
        // call would fail on remapTable.length. Column 11 of each dropTable row is squared, so a
        // repeat pass would change it again (3 becomes 9, then 81).
        for (int area = 0; area < eventBytes.length; ++area) {
            if (eventBytes[area] == null) continue;
            for (int room = 0; room < eventBytes[area].length; ++room) {
                remapSpriteFrames(entryListsD[area][room], idLists, area);
                remapSpriteFrames(buildingMap[area][room], idLists, area);
                remapSpriteFrames(entityGrid[area][room], idLists, area);
                remapSpriteFrames(backgroundEntities[area][room], idLists, area);
                remapSpriteFrames(doors[area][room], idLists, area);
                remapSpriteFrames(entityGridCopy[area][room], idLists, area);
                Entity[] copies = entityGridCopy[area][room];
                if (copies != null) {
                    for (int i = 0; i < copies.length; ++i) {
                        // For kind 16, attributes 9 to 11 and 21 to 23 are mapped through
                        // remapTable; other kinds keep their values.
                        switch (copies[i].type) {
                            case 16: {
                                copies[i].attributes[9] = mapValue(remapTable, copies[i].attributes[9]);
                                copies[i].attributes[10] = mapValue(remapTable, copies[i].attributes[10]);
                                copies[i].attributes[11] = mapValue(remapTable, copies[i].attributes[11]);
                                copies[i].attributes[21] = mapValue(remapTable, copies[i].attributes[21]);
                                copies[i].attributes[22] = mapValue(remapTable, copies[i].attributes[22]);
                                copies[i].attributes[23] = mapValue(remapTable, copies[i].attributes[23]);
                            }
                        }
                    }
                }
                eventCounts[area][room] = mapValue(idLists[idListIndex(2, area, 0)], eventCounts[area][room]);
            }
        }
        remapSpriteFrames(activeEntities, idLists, 0);
        for (int i = 0; i < activeEntities.length; ++i) {
            activeEntities[i].attributes[10] = mapValue(idLists[idListIndex(0, 0, 0)], activeEntities[i].attributes[10]);
        }
        for (int i = 0; i < actionTable.length; ++i) {
            actionTable[i][7] = mapValue(idLists[idListIndex(0, 0, 0)], actionTable[i][7]);
        }
        // Every writeShort below edits the stored script in place.
        int pos = 0;
        int op = 0;
        while (pos < script.length) {
            op = script[pos++] & 255;
            int count = script[pos++] & 255;
            switch (op) {
                case 148: {
                    writeShort(script, pos + 8, (short)mapValue(idLists[idListIndex(readShort(script, pos + 2), readShort(script, pos + 4), 2)], readShort(script, pos + 8)));
                    writeShort(script, pos + 18, (short)mapValue(idLists[idListIndex(readShort(script, pos + 12), readShort(script, pos + 14), 2)], readShort(script, pos + 18)));
                    break;
                }
                case 155: {
                    writeShort(script, pos + 8, (short)mapValue(idLists[idListIndex(readShort(script, pos + 2), readShort(script, pos + 4), 2)], readShort(script, pos + 8)));
                    break;
                }
                case 118: {
                    writeShort(script, pos + 8, (short)mapValue(idLists[idListIndex(readShort(script, pos + 2), readShort(script, pos + 4), 2)], readShort(script, pos + 8)));
                    break;
                }
                case 116: {
                    writeShort(script, pos + 6, (short)mapValue(idLists[idListIndex(readShort(script, pos), readShort(script, pos + 2), 2)], readShort(script, pos + 6)));
                    break;
                }
                case 115: {
                    writeShort(script, pos + 6, (short)mapValue(idLists[idListIndex(readShort(script, pos), readShort(script, pos + 2), 2)], readShort(script, pos + 6)));
                    break;
                }
                case 114: {
                    writeShort(script, pos + 6, (short)mapValue(idLists[idListIndex(readShort(script, pos), readShort(script, pos + 2), 2)], readShort(script, pos + 6)));
                    break;
                }
                case 113: {
                    writeShort(script, pos + 6, (short)mapValue(idLists[idListIndex(readShort(script, pos), readShort(script, pos + 2), 2)], readShort(script, pos + 6)));
                    writeShort(script, pos + 12, (short)mapValue(idLists[idListIndex(readShort(script, pos + 8), readShort(script, pos + 10), 0)], readShort(script, pos + 12)));
                    break;
                }
                case 112: {
                    writeShort(script, pos + 8, (short)mapValue(idLists[idListIndex(readShort(script, pos + 2), readShort(script, pos + 4), 2)], readShort(script, pos + 8)));
                    writeShort(script, pos + 14, (short)mapValue(idLists[idListIndex(readShort(script, pos + 10), readShort(script, pos + 12), 1)], readShort(script, pos + 14)));
                    break;
                }
                case 110: {
                    writeShort(script, pos + 8, (short)mapValue(idLists[idListIndex(readShort(script, pos + 2), readShort(script, pos + 4), 2)], readShort(script, pos + 8)));
                    break;
                }
                case 154: {
                    writeShort(script, pos, (short)findScriptIndex(readShort(script, pos)));
                    break;
                }
                case 151: {
                    writeShort(script, pos + 16, (short)mapValue(idLists[idListIndex(readShort(script, pos + 12), readShort(script, pos + 14), 2)], readShort(script, pos + 16)));
                    break;
                }
                case 150: {
                    writeShort(script, pos + 8, (short)mapValue(idLists[idListIndex(readShort(script, pos + 2), readShort(script, pos + 4), 2)], readShort(script, pos + 8)));
                    break;
                }
                case 142: {
                    writeShort(script, pos + 8, (short)mapValue(idLists[idListIndex(readShort(script, pos + 6), readShort(script, pos + 2), 2)], readShort(script, pos + 8)));
                    break;
                }
                case 119: {
                    writeShort(script, pos + 8, (short)mapValue(idLists[idListIndex(readShort(script, pos + 2), readShort(script, pos + 4), 2)], readShort(script, pos + 8)));
                    break;
                }
                case 130: {
                    writeShort(script, pos + 8, (short)mapValue(idLists[idListIndex(readShort(script, pos + 2), readShort(script, pos + 4), 2)], readShort(script, pos + 8)));
                    break;
                }
                case 124: {
                    writeShort(script, pos + 14, (short)mapValue(idLists[idListIndex(readShort(script, pos + 8), readShort(script, pos + 10), 2)], readShort(script, pos + 14)));
                    break;
                }
                case 123: {
                    writeShort(script, pos + 4, (short)mapValue(idLists[idListIndex(readShort(script, pos), readShort(script, pos + 2), 0)], readShort(script, pos + 4)));
                    break;
                }
                case 133: {
                    writeShort(script, pos, (short)findScriptIndex(readShort(script, pos)));
                }
            }
            // Each script record is an opcode byte, a count byte, then count 16-bit operands, so
            // the walk skips count*2 bytes. For example, a count of 4 moves past 8 operand bytes
            // to the next opcode. The offsets in the cases above are relative to the first
            // operand.
            pos += count << 1;
        }
        int[][] frameTable = idLists[idListIndex(0, 0, 0)];
        for (int i = 0; i < animationTable.length; ++i) {
            short frame;
            // A negative value in column 1 is kept as it is; columns 11 and 12 are mapped
            // unconditionally.
            if ((frame = animationTable[i][1]) >= 0) {
                animationTable[i][1] = (short)mapValue(frameTable, frame);
            }
            animationTable[i][11] = (short)mapValue(remapTable, animationTable[i][11]);
            animationTable[i][12] = (short)mapValue(remapTable, animationTable[i][12]);
        }
        for (int area = 0; area < doors.length; ++area) {
            if (doors[area] == null) continue;
            for (int room = 0; room < doors[area].length; ++room) {
                if (doors[area][room] == null) continue;
                for (int i = 0; i < doors[area][room].length; ++i) {
                    int id;
                    // A door's attributes[1] is turned from a backSprites id into the index of
                    // that sprite in its cell's backSprites list, or -1 when no id matches.
                    // Negative values are left alone.
                    if ((id = doors[area][room][i].attributes[1]) < 0) continue;
                    int newIndex = -1;
                    for (int j = 0; j < backSprites[area][room].length; ++j) {
                        if (backSprites[area][room][j].id != id) continue;
                        newIndex = j;
                        break;
                    }
                    doors[area][room][i].attributes[1] = newIndex;
                }
            }
        }
        // The row count is dropTable.length / FLD_ATTR_COUNT, as in buildPathList, so 280 entries give 10
        // rows.
        int rows = dropTable.length / FLD_ATTR_COUNT;
        for (int i = 0; i < rows; ++i) {
            setCell(i, 12, mapValue(remapTable, getCell(i, 12)));
            setCell(i, FLD_TEMPLATE_ID, mapValue(remapTable, getCell(i, FLD_TEMPLATE_ID)));
            int range = getCell(i, 11);
            setCell(i, 11, range * range);
        }
        // Units are re-added only when none of continuing, hasWeapon or keepCheckpoint was set, or when
        // keyLocked forces it. The three flags are cleared right after, so they affect only this one
        // load.
        boolean addUnits = false;
        if (!continuing && !hasWeapon && !keepCheckpoint) {
            addUnits = true;
        }
        if (keyLocked) {
            addUnits = true;
        }
        continuing = false;
        hasWeapon = false;
        keepCheckpoint = false;
        for (int i = 0; i < activeEntities.length; ++i) {
            for (int slot = 0; slot <= 3; ++slot) {
                activeEntities[i].attributes[slot + 12] = mapValue(remapTable, activeEntities[i].attributes[slot + 12]);
                if (!addUnits || activeEntities[i].attributes[slot + 12] < 0) continue;
                // Each entity is made the player for the giveItem call, with buttonTargets[1]
                // cleared first. The previous player and index are put back afterwards.
                Entity savedPlayer = player;
                int savedIndex = playerIndex;
                player = activeEntities[i];
                playerIndex = i;
                buttonTargets[1] = -1;
                giveItem(activeEntities[i].attributes[slot + 12], true, true, -1);
                player = savedPlayer;
                playerIndex = savedIndex;
            }
        }
        // The tables are freed only after the last mapValue call. selectSprite below runs with
        // remapTable already null, while idLists stays set until the loop after it.
        for (int i = 0; i < remapTable.length; ++i) {
            remapTable[i] = null;
        }
        remapTable = null;
        // With resetOnStart true, entity 0 becomes the player when no attributes[4] equals
        // playerIndex, and the move and level-change steps are skipped.
        selectSprite(playerIndex, true);
        for (int i = 0; i < idLists.length; ++i) {
            idLists[i] = null;
        }
        idLists = null;
        unitTemplateIds = null;
        remapTable = null;
    }

    /**
     * Frees all level state. Per-area entity lists are released only for the current area, so the
     * other areas' entries must hold no loaded data when this runs.
     */
    private static void reset() {

        if (actionTable != null) {
            for (int i = 0; i < actionTable.length; i++) {
                actionTable[i] = null;
            }
            actionTable = null;
        }

        // resetAllEntries and clearQueue run only while keyframeData is set, so a second reset skips
        // them.
        if (keyframeData != null) {

            resetAllEntries();

            clearQueue();
            keyframeEntryCount = 0;
            keyframeData = null;
            entryStarts = null;
            entryRunning = null;
            entryLengths = null;
            entryTimes = null;
            entryTypes = null;
            entryStates = null;
            entryEntityIndex = null;
            entryPcs = null;
            entryDx = null;
            entryDy = null;
            keyframeScripts = null;
            keyframeEntryCounts = null;
        }

        if (eventBytes != null) {
            for (int i = 0; i < eventBytes.length; i++) {
                if (eventBytes[i] != null) {
                    for (int j = 0; j < eventBytes[i].length; j++) {
                        // only the current area holds loaded entities
                        if (i == currentX && j == currentY) {

                            if (backSprites != null && backSprites[i] != null && backSprites[i][j] != null) {
                                // Every element of these per-area arrays must be non-null; release
                                // is called without a check.
                                for (int k = 0; k < backSprites[i][j].length; k++) {
                                    backSprites[i][j][k].release();
                                }
                            }

                            if (entityGridCopy != null && entityGridCopy[i] != null && entityGridCopy[i][j] != null) {
                                for (int k = 0; k < entityGridCopy[i][j].length; k++) {
                                    entityGridCopy[i][j][k].release();
                                }
                            }

                            if (effectSprites != null && effectSprites[i] != null && effectSprites[i][j] != null) {
                                for (int k = 0; k < effectSprites[i][j].length; k++) {
                                    // Effect sprites and doors are not released; only their sprite
                                    // and props are dropped. Effect props are kept when there is
                                    // no sprite, door props never.
                                    if (effectSprites[i][j][k].position != null) {
                                        effectSprites[i][j][k].position.sprite = null;
                                        effectSprites[i][j][k].position = null;
                                        effectSprites[i][j][k].attributes = null;
                                    }
                                }
                            }

                            if (entryListsD != null && entryListsD[i] != null && entryListsD[i][j] != null) {
                                for (int k = 0; k < entryListsD[i][j].length; k++) {
                                    entryListsD[i][j][k].release();
                                }
                            }

                            if (doors != null && doors[i] != null && doors[i][j] != null) {
                                for (int k = 0; k < doors[i][j].length; k++) {
                                    if (doors[i][j][k].position != null) {
                                        doors[i][j][k].position.sprite = null;
                                        doors[i][j][k].position = null;
                                    }
                                    doors[i][j][k].attributes = null;
                                }
                            }

                            if (backgroundEntities != null && backgroundEntities[i] != null && backgroundEntities[i][j] != null) {
                                for (int k = 0; k < backgroundEntities[i][j].length; k++) {
                                    backgroundEntities[i][j][k].release();
                                }
                            }

                            if (effectUnits != null && effectUnits[i] != null && effectUnits[i][j] != null) {
                                for (int k = 0; k < effectUnits[i][j].length; k++) {
                                    effectUnits[i][j][k].release();
                                }
                            }

                            if (buildingMap != null && buildingMap[i] != null && buildingMap[i][j] != null) {
                                for (int k = 0; k < buildingMap[i][j].length; k++) {
                                    buildingMap[i][j][k].release();
                                }
                            }

                            if (entityGrid != null && entityGrid[i] != null && entityGrid[i][j] != null) {
                                for (int k = 0; k < entityGrid[i][j].length; k++) {
                                    entityGrid[i][j][k].release();
                                }
                            }

                            if (cellCosts != null && cellCosts[i] != null && cellCosts[i][j] != null) {
                                for (int k = 0; k < cellCosts[i][j].length; k++) {
                                    cellCosts[i][j][k] = null;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Unlike the per-area arrays, activeEntities may hold null elements.
        if (activeEntities != null) {
            for (int i = 0; i < activeEntities.length; i++) {
                if (activeEntities[i] != null) {
                    activeEntities[i].release();
                    activeEntities[i] = null;
                }
            }
        }
        activeEntities = null;
        player = null;
        backSprites = null;
        entityGridCopy = null;
        entryListsH = null;
        effectSprites = null;
        entryListsD = null;
        doors = null;
        buildingMap = null;
        backgroundEntities = null;
        effectUnits = null;
        entityGrid = null;
        cellCosts = null;
        player = null;
        slotIndexGrid = null;
        extraData = null;

        if (spawnGroups != null) {
            for (int i = 0; i < spawnGroups.length; i++) {
                spawnGroups[i] = null;
            }
            spawnGroups = null;
        }
        eventBytes = null;
        eventCounts = null;
        blockStates = null;
        blockIds = null;
        scratchBytes = null;
        itemArray = null;
        script = null;
        entryOffsets = null;
        entryFlags = null;
        entryCounts = null;
        levelTimes = null;
        focusEntity = null;
        resetQueue(true);
        cameraTarget = null;
        efFrames = null;
        entryLayers = null;
        dropTable = null;
        mapData = null;
        // planLevel hands out sheet slots from index 23 upward, so this loop drops exactly the
        // per-level sheets and keeps the shared ones below.
        for (int i = 23; i < spriteSheets.length; i++) {//nur sprites bis index 22 behalten
            if (spriteSheets[i] != null) {
                spriteSheets[i].unload();
                spriteSheets[i] = null;
            }
        }
        queueCount = 0;
        animationTable = null;
        currentAnimation = null;
        itemCounts = null;
        inventorySlots = null;
        stackLimits = null;
        resetTimers(0);
        Entity.selectedIndex = -1;
        blinkTimer = -1;
        scrollBlinking = false;
        itemCount = 0;
        blinkTimer = -1;
        weaponBlinkTimer = -1;
        Entity.lastSlot = -1;
        clearScreen(0);
        dragSprite = null;
        collectGarbage();
    }

    /**
     * Sheet 6 is always unloaded, sheet 5 only with unloadMapSprite. With save every active entity
     * loses its sprite data; without it, entities at (x, y), the player and those in stage 2 or 4
     * keep theirs.
     */
    static void unloadLevel(boolean unloadMapSprite, boolean unloadEntityTiles, boolean save, int x, int y) {
        int getX, getY;// player position, restored after the entries are walked

        // move the player to the map's far corner while the entries are walked
        getX = player.position.x;
        getY = player.position.y;
        // Eight pixels per map cell: a map 40 cells wide puts the player at x 320.
        player.position.setX(spawnGroups.length << 3);
        player.position.setY(spawnGroups[0].length << 3);
        int i = 0;
        // i only advances when isPathClear(i) is true; otherwise refreshTiles runs again and the
        // same entry is checked again.
        while (i < keyframeScriptCount) {
            refreshTiles();
            if (isPathClear(i)) {
                i++;
            }
        }
        player.position.x = getX;
        player.position.y = getY;

        resetAllEntries();

        for (i = 0; i < backSprites[currentX][currentY].length; i++) {
            backSprites[currentX][currentY][i].position.sprite = null;
        }
        for (i = 0; i < entryListsD[currentX][currentY].length; i++) {
            entryListsD[currentX][currentY][i].position.sprite = null;
        }
        for (i = 0; i < buildingMap[currentX][currentY].length; i++) {
            buildingMap[currentX][currentY][i].position.sprite = null;
        }
        for (i = 0; i < backgroundEntities[currentX][currentY].length; i++) {
            backgroundEntities[currentX][currentY][i].position.sprite = null;
        }
        for (i = 0; i < effectUnits[currentX][currentY].length; i++) {
            effectUnits[currentX][currentY][i].position.sprite = null;
        }
        for (i = 0; i < entityGridCopy[currentX][currentY].length; i++) {
            entityGridCopy[currentX][currentY][i].position.sprite = null;
        }
        if (unloadMapSprite) {
            spriteSheets[5].unload();
            spriteSheets[5] = null;
        }
        if (unloadEntityTiles) {
            // An index is reset to -1 only when its sheet was loaded; an index whose sheet is
            // already null keeps its value.
            for (i = 0; i < extraData.length; i++) {
                if (extraData[i] >= 0) {
                    if (spriteSheets[extraData[i]] != null) {
                        spriteSheets[extraData[i]].unload();
                        spriteSheets[extraData[i]] = null;
                        extraData[i] = -1;
                    }
                }
            }
            for (int j = 0; j < 10; j++) {
                for (int k = 0; k < 10; k++) {
                    byte b = -1;
                    // All four layers of each cell are emptied, and only the last non-negative one
                    // decides which sheet's tile k is cleared.
                    for (int x2 = 0; x2 < 4; x2++) {
                        if (slotIndexGrid[j][k][x2] >= 0) {
                            b = slotIndexGrid[j][k][x2];
                        }
                        slotIndexGrid[j][k][x2] = -1;
                    }
                    if (b >= 0) {
                        if (spriteSheets[b] != null) {
                            clearLayerTile(spriteSheets[b], k);
                        }
                    }
                }
            }
        }
        for (i = 0; i < activeEntities.length; i++) {
            boolean close;
            // props[26] and props[27] hold the entity's area, compared here with the given x and y
            // as assignSlot compares them with currentX and currentY.
            close = activeEntities[i].attributes[26] == x && activeEntities[i].attributes[27] == y;
            boolean combat;
            combat = Entity.getStage(activeEntities[i]) == 2 || Entity.getStage(activeEntities[i]) == 4;
            if (save || (!close && i != playerIndex && !combat)) {
                if (activeEntities[i].position.sprite != null) {
                    activeEntities[i].position.sprite = null;
                }
            }
        }
        if (spriteSheets[6] != null) {
            spriteSheets[6].unload();
            spriteSheets[6] = null;
        }
        clearScreen(0);
        System.gc();
    }

    /**
     * Builds and starts a loading script for the current area. In gameState 5 the script comes
     * from scriptTable[9] and starts at 0; otherwise from scriptTable[8], starting at 50.
     */
    private static void planLevel() {
        resetAllEntries();
        int reloading = gameState == 5 ? 1 : 0;
        // Indexed by (key - 4) * 10 + sub, so keys 4 to 6 and subs 0 to 9 fit in 30 entries.
        byte[] neededSheets = new byte[30];
        byte[] alreadyAdded = new byte[30];
        byte[][][] neededLayers = new byte[10][10][4];
        boolean[][][] clearLayers = new boolean[10][10][4];
        for (int i = 0; i < neededSheets.length; i++) {
            neededSheets[i] = -1;
            alreadyAdded[i] = -1;
        }
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                for (int k = 0; k < 4; k++) {
                    neededLayers[i][j][k] = -1;
                    clearLayers[i][j][k] = false;
                }
            }
        }
        visitedNodes = null;
        // first pass: collect the sheet slots the current area still needs
        assignSlots(neededSheets, 23, neededLayers, backSprites[currentX][currentY]);
        assignSlots(neededSheets, 23, neededLayers, entryListsD[currentX][currentY]);
        for (int i = 0; i < buildingMap.length; i++) {
            if (buildingMap[i] != null) {
                for (int j = 0; j < buildingMap[i].length; j++) {
                    if (buildingMap[i][j] != null) {
                        for (int k = 0; k < buildingMap[i][j].length; k++) {
                            Entity building;
                            if ((building = buildingMap[i][j][k]) != null) {
                                // && binds tighter than ||: kind 1 counts when props[23] and
                                // props[24] name the current area, kind 3 when it sits in the
                                // current cell.
                                if (building.type == 1 && building.attributes[23] == currentX && building.attributes[24] == currentY
                                        || building.type == 3 && i == currentX
                                        && j == currentY) {
                                    assignSlot(neededSheets, 23, neededLayers, building);
                                }
                            }
                        }
                    }
                }
            }
        }
        assignSlots(neededSheets, 23, neededLayers, activeEntities);
        assignSlots(neededSheets, 23, neededLayers, backgroundEntities[currentX][currentY]);
        assignSlots(neededSheets, 23, neededLayers, effectUnits[currentX][currentY]);
        assignSlots(neededSheets, 23, neededLayers, entityGridCopy[currentX][currentY]);
        int sheetCount = 0;
        // Sheets whose key the area no longer needs are unloaded now; sheetCount counts the keys still
        // needed. extraData must have at least 30 entries.
        for (int j = 0; j < neededSheets.length; j++) {
            if (extraData[j] >= 0 && neededSheets[j] < 0) {
                spriteSheets[extraData[j]].unload();
                spriteSheets[extraData[j]] = null;
                extraData[j] = -1;
            } else if (neededSheets[j] >= 0) {
                sheetCount++;
            }
        }
        int layerCount = 0;
        int reloadCount = 0;
        for (int j = 0; j < 10; j++) {
            for (int k = 0; k < 10; k++) {
                boolean allStale = true;
                boolean anyStale = false;
                byte staleSheet = 0;
                for (int layer = 0; layer < 4; layer++) {
                    boolean stale;
                    // A layer that is loaded but not needed by the current area is stale; it is
                    // set to -2, which stays negative, so the second pass may give it a new sheet.
                    if (slotIndexGrid[j][k][layer] >= 0 && neededLayers[j][k][layer] < 0) {
                        stale = true;
                        staleSheet = slotIndexGrid[j][k][layer];
                    } else {
                        stale = false;
                    }
                    allStale = allStale && (stale || slotIndexGrid[j][k][layer] < 0 && neededLayers[j][k][layer] < 0);
                    anyStale = anyStale || stale;
                    if (stale) {
                        slotIndexGrid[j][k][layer] = -2;
                    }
                }
                // When at least one layer is stale and every other layer is stale or empty, tile k
                // is cleared once from the last stale sheet. Otherwise each layer whose tile is
                // missing, or that is newly needed, is marked for a reload.
                if (anyStale && allStale) {
                    if (spriteSheets[staleSheet] != null) {
                        clearLayerTile(spriteSheets[staleSheet], k);
                    }
                } else {
                    for (int layer = 0; layer < 4; layer++) {
                        if (slotIndexGrid[j][k][layer] >= 0 && !hasLayerTile(spriteSheets[slotIndexGrid[j][k][layer]], k) || slotIndexGrid[j][k][layer] < 0 && neededLayers[j][k][layer] >= 0) {
                            clearLayers[j][k][layer] = true;
                            layerCount++;
                            // alreadyAdded is indexed by the row j, so each row's sheet is queued
                            // for reloading at most once; reloadCount counts those rows.
                            if (extraData[j] >= 0 && alreadyAdded[j] < 0) {
                                alreadyAdded[j] = extraData[j];
                                reloadCount++;
                            }
                        }
                    }
                }
            }
        }
        // first free sheet slot after the fixed ones
        int index = 23;
        while (index < spriteSheets.length) {
            if (spriteSheets[index] == null) {
                break;
            }
            index++;
        }
        visitedNodes = null;
        // second pass: give the current area's entities their sheet slots
        int nextSheet = index;
        nextSheet = assignSlots(extraData, nextSheet, slotIndexGrid, backSprites[currentX][currentY]);
        nextSheet = assignSlots(extraData, nextSheet, slotIndexGrid, entryListsD[currentX][currentY]);
        for (int ix = 0; ix < buildingMap.length; ix++) {
            if (buildingMap[ix] != null) {
                for (int jx = 0; jx < buildingMap[ix].length; jx++) {
                    if (buildingMap[ix][jx] != null) {
                        for (int kx = 0; kx < buildingMap[ix][jx].length; kx++) {
                            Entity building;
                            if ((building = buildingMap[ix][jx][kx]) != null) {
                                if (building.type == 1 && building.attributes[23] == currentX && building.attributes[24] == currentY
                                        || building.type == 3 && ix == currentX
                                        && jx == currentY) {
                                    nextSheet = assignSlot(extraData, nextSheet, slotIndexGrid, building);
                                }
                            }
                        }
                    }
                }
            }
        }
        nextSheet = assignSlots(extraData, nextSheet, slotIndexGrid, activeEntities);
        nextSheet = assignSlots(extraData, nextSheet, slotIndexGrid, backgroundEntities[currentX][currentY]);
        nextSheet = assignSlots(extraData, nextSheet, slotIndexGrid, entityGridCopy[currentX][currentY]);
        assignSlots(extraData, nextSheet, slotIndexGrid, effectUnits[currentX][currentY]);
        int[][] levelSteps = reloading != 0 ? scriptTable[9] : scriptTable[8];
        int levelStepCount = levelSteps.length;
        // The array must hold every entry added below: sheet loads, layer entries, the single
        // opcode 17 entry and the level script. Unused tail slots stay null.
        int[][] steps = new int[sheetCount + reloadCount + layerCount + levelStepCount + 1][];
        index = 0;
        for (int j = 0; j < 10; j++) {
            if (extraData[j] >= 0) {
                if (spriteSheets[extraData[j]] == null || alreadyAdded[j] >= 0) {
                    steps[index] = new int[6];
                    steps[index][0] = 3;
                    // This inverts the (key - 4) * 10 + sub index used by assignSlot: j = 13 gives
                    // 5 and 3.
                    steps[index][1] = 4 + j / 10;
                    steps[index][2] = j % 10;
                    steps[index][3] = extraData[j];
                    steps[index][4] = 0;
                    steps[index][5] = 9;
                    index++;
                }
            }
        }
        int lastLayerEntry = -1;
        for (int j = 0; j < 10; j++) {
            for (int k = 0; k < 10; k++) {
                for (int l = 0; l < 4; l++) {
                    // Layer 1 never gets a layer entry, even when marked for a reload.
                    if (slotIndexGrid[j][k][l] >= 0 && clearLayers[j][k][l] && l != 1) {
                        steps[index] = new int[7];
                        steps[index][0] = 9;
                        steps[index][1] = 7 + j;
                        steps[index][2] = k;
                        steps[index][3] = slotIndexGrid[j][k][l];
                        steps[index][4] = k;
                        steps[index][5] = l;
                        steps[index][6] = 0;
                        lastLayerEntry = index;
                        index++;
                    }
                }
            }
            // flag the last entry of each group
            if (lastLayerEntry >= 0) {
                // lastLayerEntry is reset for every row j, so bit 0 of field 6 marks the last layer entry
                // of that row.
                steps[lastLayerEntry][6] |= 1;
                lastLayerEntry = -1;
            }
        }
        steps[index] = new int[2];
        steps[index][0] = 17;
        steps[index][1] = 12;
        index++;
        for (int j = 10; j < 30; j++) {
            if (extraData[j] >= 0) {
                steps[index] = new int[5];
                steps[index][0] = 15;
                steps[index][1] = 4 + j / 10;
                steps[index][2] = j % 10;
                steps[index][3] = extraData[j];
                steps[index][4] = 0;
                index++;
            }
        }
        // The level script rows are shared, not copied, so the writes below change the rows of
        // scriptTable[8] or [9] as well.
        for (int j = 0; j < levelSteps.length; j++) {
            steps[index + j] = levelSteps[j];
        }
        // The byte is read unsigned and doubled: a stored -56 becomes 200, then 400.
        steps[index][2] = (eventBytes[currentX][currentY][0] & 0xff) << 1;
        // variant picks which of the bytes from index 2 on is used, so eventBytes rows must be at
        // least 3 + variant long.
        steps[index][4] = eventBytes[currentX][currentY][2 + variant] & 0xff;
        if (reloading != 0) {
            steps[index + 1][1] = eventBytes[currentX][currentY][1] & 0xff;
            steps[index + 1][2] = currentX;
            steps[index + 2][1] = eventBytes[currentX][currentY][0] & 0xff;
        }
        if (reloading != 0) {
            setScript(steps, true, 0, 100);
        } else {
            setScript(steps, true, 50, 100);
        }
        visitedNodes = null;
        collectGarbage();
    }

    private static int assignSlots(byte[] sheets, int newIndex, byte[][][] layers, Entity[] list) {
        for (int i = 0; i < list.length; i++) {
            newIndex = assignSlot(sheets, newIndex, layers, list[i]);
        }
        return newIndex;
    }

    /**
     * Returns the next sheet slot to hand out, unchanged when the entity needs no new sheet.
     */
    private static int assignSlot(byte[] sheets, int newIndex, byte[][][] layers, Entity sp) {
        int value;
        int key;
        // Kind 3 needs its own layer and, when node value 10 is 0, 3, 5 or 7, layer 2 as well.
        if (sp.type == 3) {
            newIndex = assignTileIndex(sp.attributes[0], sp.attributes[1], sp.attributes[2], sheets, newIndex, layers);
            if ((value = getNodeValue(sp.attributes[0], 10)) == 0 || value == 3 || value == 5 || value == 7) {
                newIndex = assignTileIndex(sp.attributes[0], sp.attributes[1], 2, sheets, newIndex, layers);
            }
        } else if (sp.type != 0 || sp.attributes[26] == currentX && sp.attributes[27] == currentY) {
            int sheetKey = sp.attributes[0];
            int sub = sp.attributes[1];
            // Kind 9 takes its sheet key and sub from its unit template instead of its props.
            if (sp.type == 9) {
                sheetKey = getUnitTemplate(sp.attributes[0], 0);
                sub = getUnitTemplate(sp.attributes[0], 1);
            }
            // A negative sub means the entity needs no sheet.
            if (sub >= 0) {
                key = (sheetKey - 4) * 10 + sub;
                if (sheets[key] < 0) {
                    sheets[key] = (byte) newIndex++;
                    // skip to the next free sheet slot
                    while (newIndex < 40) {
                        if (spriteSheets[newIndex] == null) {
                            break;
                        }
                        newIndex++;
                    }
                }
                if (sp.type == 0 || sp.type == 1) {
                    int layer = sp.attributes[2];
                    int subtype = getSubtype(sp);
                    // The first entity to claim a cell layer keeps it; later ones only share the
                    // sheet.
                    if (layers[sub][layer][subtype] < 0) {
                        layers[sub][layer][subtype] = sheets[key];
                    }
                    // Kind 1 with a keyCodesA entry also needs that sheet; keyCodesB remaps the
                    // layer unless its entry is -1.
                    if (sp.type == 1 && keyCodesA[sub] != -1) {
                        if (keyCodesB[layer] != -1) {
                            layer = keyCodesB[layer];
                        }
                        newIndex = assignTileIndex(keyCodesA[sub], layer, subtype, sheets, newIndex, layers);
                        if ((value = getNodeValue(keyCodesA[sub], 10)) == 0 || value == 3 || value == 5 || value == 7) {
                            newIndex = assignTileIndex(keyCodesA[sub], layer, 2, sheets, newIndex, layers);
                        }
                    }
                }
            }
        }
        return newIndex;
    }

    // the props slot that holds the subtype depends on the entity kind
    static int getSubtype(Entity sp) {
        int index = -1;
        switch (sp.type) {
            case 0:
                index = 3;
                break;
            case 1:
                index = 14;
                break;
            case 2:
                index = 6;
                break;
            case 3:
                index = 2;
                break;
            default:
                break;
        }
        if (index >= 0) {
            return sp.attributes[index];
        }
        return 0;
    }

    static Entity lookupEntry(int x, int y) {
        int node = getTerrain(x, y);
        int index = getTileIndex(x, y);
        return getEntity(node, index);
    }

   static Entity getEntity(int type, int index) {
      Entity e = null;
      if (index > -1) {
         switch (type) {
            default:
               break;
            case 1:
               if (index < activeEntities.length) {
                  e = activeEntities[index];
               }
               break;
            case 2: {
               // the index also carries the map cell in its middle bits
               int mapX = extractBits(index, 7168);
               int mapY = extractBits(index, 896);
               index &= -8065;
               if (index < buildingMap[mapX][mapY].length) {
                  e = buildingMap[mapX][mapY][index];
               }
               break;
            }
            case 3:
               if (index < backgroundEntities[currentX][currentY].length) {
                  e = backgroundEntities[currentX][currentY][index];
               }
               break;
            case 5:
               if (index < effectUnits[currentX][currentY].length) {
                  e = effectUnits[currentX][currentY][index];
               }
               break;
            case 6:
               if (index < buildingMap[currentX][currentY].length) {
                  e = buildingMap[currentX][currentY][index];
               }
         }
      }

      return e;
   }

   private static boolean isOnScreen(Entity e) {
      // Positions are fixed point with 14 fraction bits, so >> 14 gives pixels. The box centre
      // sits 64 and 80 pixels from the camera, and the half-sizes are 84 and 100.
      int screenCenterX = (cameraX >> 14) + 320 / 5;
      int screenCenterY = (cameraY >> 14) + 400 / 5;
      int diffX = absValue((e.position.x >> 14) - screenCenterX);
      int diffY = absValue((e.position.y >> 14) - screenCenterY);
      return diffX < 84 && diffY < 400 / 4;
   }

   private static void updateEntities() {
      for (int x = 0; x < entityGrid.length; x++) {
         if (entityGrid[x] != null) {
            for (int y = 0; y < entityGrid[x].length; y++) {
               if (entityGrid[x][y] != null) {
                  for (int j = 0; j < entityGrid[x][y].length; j++) {
                     // Only the entities of the current map cell are updated.
                     if (x != currentX || y != currentY) {
                        break;
                     }

                     int curX = x;
                     int curY = y;
                     int state = subState;
                     entityGrid[x][y][j].update();
                     // stop once an update has moved to another map cell
                     if (currentX != curX || currentY != curY) {
                        return;
                     }

                     // Remembers which entity's update changed subState.
                     if (state != subState) {
                        activeEntityIndex = j;
                     }
                  }
               }
            }
         }
      }
   }

   private static int getMapPixelHeight() {
      // Eight pixels per cell, so 40 rows give 320. Width reads row 0, so the map needs at least
      // one row.
      return spawnGroups != null ? spawnGroups.length << 3 : 0;
   }

   private static int getMapPixelWidth() {
      return spawnGroups != null ? spawnGroups[0].length << 3 : 0;
   }

   /**
    * First pass: tallies sizes without storing anything; out may be null just to find where the
    * run ends. Any opcode below 101 ends the run, and the returned index points at it.
    */
   private static int countCommands(byte[] buf, int index, int[] out, int subMode, boolean unused, int area) {
      boolean cont = true;

      while (cont && index < buf.length) {
         int cmd = buf[index++] & 255;
         if (cmd < 101) {
            cont = false;
            --index;
         } else {
            // Only 101 and 102 carry a 2-byte id before the length byte.
            if (cmd == 102 || cmd == 101) {
               index += 2;
            }

            int length = buf[index++] & 255;
            switch (cmd) {
               case 101:
                  if (out != null) {
                     ++out[0];
                     switch (subMode) {
                        case 0:
                           ++out[9];
                           break;
                        case 1:
                           ++out[13 + (area << 1)];
                           break;
                        case 2:
                           ++out[11];
                     }

                     // out[5] ends one above the highest slot number from entries marked 1.
                     if (buf[index] == 1 && buf[index + 1] + 1 > out[5]) {
                        out[5] = buf[index + 1] + 1;
                     }
                  }

                  index += length;
                  break;
               case 102:
                  if (out != null) {
                     ++out[1];
                     switch (subMode) {
                        case 0:
                           ++out[10];
                           break;
                        case 1:
                           ++out[14 + (area << 1)];
                           break;
                        case 2:
                           ++out[12];
                     }
                  }
                  break;
               case 103:
                  if (out != null) {
                     ++out[2];
                  }

                  index += length;
                  break;
               default:
                  if (out != null) {
                     // A script record takes 2 header bytes plus two per length unit, so length 3
                     // adds 8.
                     out[4] += 2 + (length << 1);
                  }

                  index += length << 1;
            }
         }
      }

      return index;
   }

   /**
    * Second pass over the same commands. The counters sized by countCommands serve as write
    * cursors. counters[0] is the next entry, counters[1] the next 102 item, counters[2] the
    * scratch offset and counters[4] the script offset.
    */
   private static int parseCommands(byte[] buf, int index, int[] counters, int subMode, int[][][] tables, int area) {
      if (buf != null) {
         boolean inEntry = false;
         boolean cont = true;
         int counterIndex = 0;

         while (cont && index < buf.length) {
            int cmd = buf[index++] & 255;
            if (cmd < 101) {
               cont = false;
               --index;
            } else {
               short id = 0;
               if (cmd == 102 || cmd == 101) {
                  id = readShort(buf, index);
                  index += 2;
               }

               int length = buf[index++] & 255;
               switch (cmd) {
                  case 101: {
                     // start of a script entry
                     switch (subMode) {
                        case 0:
                           counterIndex = 9;
                           break;
                        case 1:
                           counterIndex = 13 + (area << 1);
                           break;
                        case 2:
                           counterIndex = 11;
                     }

                     int table = idListIndex(subMode, area, 0);
                     tables[table][counters[counterIndex]][0] = id;
                     tables[table][counters[counterIndex]++][1] = counters[0];
                     // Marker 1 binds slot buf[index+1] to this entry, with its layer in
                     // buf[index+2].
                     if (buf[index] == 1) {
                        efFrames[buf[index + 1]] = (short)counters[0];
                        entryLayers[buf[index + 1]] = buf[index + 2];
                     }

                     entryFlags[counters[0]] = buf[index + 3] == 1;
                     entryOffsets[counters[0]] = counters[4];
                     entryCounts[counters[0]++] = 0;
                     inEntry = true;
                     index += length;
                     break;
                  }
                  case 102: {
                     switch (subMode) {
                        case 0:
                           counterIndex = 10;
                           break;
                        case 1:
                           counterIndex = 14 + (area << 1);
                           break;
                        case 2:
                           counterIndex = 12;
                     }

                     int table = idListIndex(subMode, area, 1);
                     tables[table][counters[counterIndex]][0] = id;
                     tables[table][counters[counterIndex]++][1] = counters[1];
                     itemArray[counters[1]++] = counters[2];
                     inEntry = false;
                     break;
                  }
                  // Raw bytes, then the current script offset, then a zero count byte that later
                  // script opcodes increment. selectFrame reads these as 7-byte records, with the
                  // offset at +2 and the count at +6.
                  case 103:
                     for (int i = 0; i < length; ++i) {
                        scratchBytes[counters[2]++] = buf[index++];
                     }

                     counters[2] = writeInt(scratchBytes, counters[2], counters[4]);
                     scratchBytes[counters[2]++] = 0;
                     break;
                  default:
                     // Opcodes from 110 up are copied to script as opcode, length, and length
                     // 2-byte pairs. An open 101 entry counts them; otherwise the last 103
                     // record's count byte does. Outside an entry a 103 must come first, or
                     // counters[2] - 1 is -1.
                     if (cmd >= 110) {
                        if (inEntry) {
                           ++entryCounts[counters[0] - 1];
                        } else {
                           ++scratchBytes[counters[2] - 1];
                        }

                        script[counters[4]++] = (byte)cmd;
                        script[counters[4]++] = (byte)length;

                        for (int i = 0; i < length << 1; ++i) {
                           script[counters[4]++] = buf[index++];
                        }
                     } else {
                        cont = false;
                     }
               }
            }
         }
      }

      return index;
   }

   private static void popScriptFrame() {
      if (lastIndex >= 0) {
         // Unpacks one saved state, so 0x0000004000030005 gives position 64, count 3, label 5. An
         // empty stack (lastIndex -1) leaves the state unchanged.
         scriptPos = (int)(levelTimes[lastIndex] >> 32);
         queueCount = (int)(levelTimes[lastIndex] >> 16 & 65535L);
         currentLabel = (int)(levelTimes[lastIndex] & 65535L);
         --lastIndex;
      }
   }

   private static boolean shouldSkip(Entity e) {
      boolean b = false;
      if ((e.type == 11 || e.type == 1) && e.attributes[9] == 1
         || e.type == 14 && animationTable[e.attributes[0]][9] != 0
         || e.type == 16 && (e.attributes[20] == 1 || refreshFlags(e))
         || e.type == 0 && e != player && e.attributes[24] == 1
         || e.type == 10 && e.attributes.length >= 9 && Entity.isInactive(e)) {
         b = true;
      }

      return b;
   }

   /**
    * Walks at most count records from start. Returns the position of the first with opcode cmd, or
    * -1.
    */
   private static int findOpcode(int start, int count, int cmd) {
      int pos = start;
      int found = -1;

      for (int i = 0; i < count; ++i) {
         if ((script[pos] & 255) == cmd) {
            found = pos;
            break;
         }

         pos += 2 + (script[pos + 1] << 1);
      }

      return found;
   }

   /**
    * Kind 0 keeps its state index in stats[23], all other kinds in stats[8].
    */
   private static int getStateIndex(Entity e) {
      int index;
      switch (e.type) {
         case 0:
            index = e.attributes[23];
            break;
         default:
            index = e.attributes[8];
      }

      return index;
   }

   static boolean selectFrame(int frameIdx) {
      int index = frameIdx;
      int stateIndex = getStateIndex(focusEntity);
      int frameStart = itemArray[stateIndex];
      Entity e = focusEntity;
      stateIndex = getStateIndex(e);
      int entryStart = itemArray[stateIndex];
      // An item ends where the next one starts; the last item is taken as one record.
      int entryEnd = entryStart + 7;
      if (stateIndex < itemArray.length - 1) {
         entryEnd = itemArray[stateIndex + 1];
      }

      // each frame record takes 7 bytes
      int frameCount = (entryEnd - entryStart) / 7;
      if (index >= frameCount) {
         index = frameCount - 1;
      }

      frameStart += index * 7;
      scriptPos = readInt(scratchBytes, frameStart + 2);
      queueCount = scratchBytes[frameStart + 6] & 255;
      playerLocked = true;
      return runScript();
   }

   static boolean selectScript(int scriptLabel) {
      // Only labels 0 to 126 run a script; any other returns true without running.
      if (scriptLabel >= 0 && scriptLabel < 127) {
         currentLabel = scriptLabel;
         scriptPos = entryOffsets[scriptLabel];
         queueCount = entryCounts[scriptLabel];
         scriptRunning = false;
         playerLocked = true;
         return runScript();
      } else {
         return true;
      }
   }

   /**
    * Opcodes that open a block for skipBlock; 145 also closes one, and 146 only closes.
    */
   private static boolean isBlockOpcode(int op) {
      switch (op) {
         case 124:
         case 125:
         case 138:
         case 140:
         case 145:
         case 167:
            return true;
         default:
            return false;
      }
   }

   /**
    * Moves scriptPos and queueCount past a block whose opener is at scriptPos. The next record's
    * opcode is read only while more than one record remains, so the scan never reads past the
    * queue. Each step costs one queueCount; the position stops moving on the last record.
    */
   private static void skipBlock(boolean skipEnclosed) {
      int op = script[scriptPos] & 255;
      int nextter = -1;
      int nesting = 0;
      if (queueCount - 1 > 0) {
         int nextPos = scriptPos + (2 + (script[scriptPos + 1] << 1));
         nextter = script[nextPos] & 255;
      }

      if (isBlockOpcode(op)) {
         if (skipEnclosed || nextter == 143) {
            // With skipEnclosed and a following 143, skip the whole run of 143/144 records and
            // return without nesting.
            if (skipEnclosed && nextter == 143 && queueCount > 0) {
               do {
                  if (--queueCount > 0) {
                     scriptPos += 2 + (script[scriptPos + 1] << 1);
                  }

                  op = script[scriptPos] & 255;
                  if (queueCount - 1 > 0) {
                     int nextPos = scriptPos + (2 + (script[scriptPos + 1] << 1));
                     nextter = script[nextPos] & 255;
                  }
               } while ((nextter == 144 || op == 143 || nextter == 143) && queueCount > 0);

               return;
            }
         } else {
            if (nextter != 144) {
               ++nesting;
            }

            boolean escape = false;

            // advance until the matching block end at the same nesting level
            do {
               if (escape) {
                  ++nesting;
                  escape = false;
               }

               if (--queueCount > 0) {
                  scriptPos += 2 + (script[scriptPos + 1] << 1);
               }

               if (queueCount - 1 > 0) {
                  int nextPos = scriptPos + (2 + (script[scriptPos + 1] << 1));
                  nextter = script[nextPos] & 255;
               }

               if (isBlockOpcode(op = script[scriptPos] & 255) && nextter != 144) {
                  if (op == 145) {
                     --nesting;
                     escape = true;
                  } else {
                     ++nesting;
                  }
               } else if (op == 146) {
                  --nesting;
               }

               if ((op == 146 || op == 145) && nesting == 0) {
                  return;
               }
            } while (queueCount > 0);

         }
      }
   }

  // Runs the queued script commands; returns true once the current script has ended.
  private static boolean runScript()
  {
    // The mask is needed because opcodes run up to 169 and the byte is signed.
    int opcode = script[scriptPos] & 0xFF;
    int argPos = scriptPos + 2;
    boolean finished = false;
    // Catch-up mode is set while scriptRunning is true or in game state 2. In this mode, commands
    // that show text, play sound, scroll or open dialogs are skipped, and entries are not marked
    // visited.
    boolean skipping = (scriptRunning) || (gameState == 2);
    // Opcodes below 150 run back to back; the first one of 150 or above is handled after the loop.
    while ((queueCount > 0) && (opcode < 150))
    {
      boolean result = false;
      switch (opcode)
      {
      case 110:
        setSpriteTarget(readShort(script, argPos), readShort(script, argPos + 4), readShort(script, argPos + 6),
          readShort(script, argPos + 8), readShort(script, argPos + 10), readShort(script, argPos + 12),
          readShort(script, argPos + 14), readShort(script, argPos + 16));
        break;
      case 111:
      {
        short side = readShort(script, argPos);
        short offset = readShort(script, argPos + 2);
        if (focusEntity != null) {
          // The base is the focus entity's pixel position plus 4. Side 0 puts the player one tile
          // toward smaller y, 1 on the far y side, 2 one tile toward smaller x, and 3 on the far x
          // side, each shifted along the edge by whole tiles. Only type 11 pushes the far side out
          // by data[3] or data[2] tiles.
          int x = (focusEntity.position.x >> 14) + 4;
          int y = (focusEntity.position.y >> 14) + 4;
          if (side == 0) {
            x += (offset << 3);
            y -= 8;
          }
          else if (side == 1) {
            x += (offset << 3);
            if (focusEntity.type == 11) y += (focusEntity.attributes[3] << 3);
          }
          else if (side == 2) {
            x -= 8;
            y += (offset << 3);
          }
          else if (side == 3) {
            if (focusEntity.type == 11) x += (focusEntity.attributes[2] << 3);
            y += (offset << 3);
          }
          // Blocking is cleared before the move and the player is re-added to the grid after it,
          // so the bookkeeping follows the new position.
          clearBlocking(player);
          player.position.setPosition(x, y);
          stampEntity(player, 1, playerIndex);
        }
        break;
      }
      case 112:
      {
        short kind = readShort(script, argPos);
        short roomX = readShort(script, argPos + 4);
        short roomY = readShort(script, argPos + 6);
        short id = readShort(script, argPos + 8);
        short value = readShort(script, argPos + 14);
        Entity entity;
        if ((entity = findSprite(kind, roomX, roomY, id)) != null) {
          int valueIndex = 8;
          int flagIndex = 9;
          // Type 0 keeps the value and its set flag at data[23] and data[24]; other types keep
          // them at data[8] and data[9].
          if (entity.type == 0) {
            valueIndex = 23;
            flagIndex = 24;
          }
          // During state-2 catch-up, a type 1 entity whose data[21] is 1 keeps its value.
          if ((skipping) && (!scriptRunning) && (entity.type == 1) && (entity.attributes[21] == 1)) {
            break;
          }
          entity.attributes[valueIndex] = value;
          entity.attributes[flagIndex] = 1;
        }
        break;
      }
      case 113:
      {
        int roomX = readShort(script, argPos + 2);
        short roomY = readShort(script, argPos + 4);
        short id = readShort(script, argPos + 6);
        short value = readShort(script, argPos + 12);
        // A negative room x means the current room, while room y is used as given.
        if (roomX < 0) {
          roomX = currentX;
        }
        switch (entityGrid[roomX][roomY][id].type)
        {
        case 20:
          entityGrid[roomX][roomY][id].attributes[6] = value;
          break;
        case 21:
          entityGrid[roomX][roomY][id].attributes[4] = value;
          break;
        case 22:
          entityGrid[roomX][roomY][id].attributes[6] = value;
          break;
        case 24:
          entityGrid[roomX][roomY][id].attributes[2] = value;
          break;
        case 25:
          entityGrid[roomX][roomY][id].attributes[9] = value;
          break;
        default:
          break;
        }
        break;
      }
      case 114:
      {
        int roomX = readShort(script, argPos + 2);
        short roomY = readShort(script, argPos + 4);
        short id = readShort(script, argPos + 6);
        short value = readShort(script, argPos + 8);
        if (roomX < 0) {
          roomX = currentX;
        }
        if (entityGrid[roomX][roomY][id] != null) {
          entityGrid[roomX][roomY][id].attributes[0] = value;
          switch (entityGrid[roomX][roomY][id].type) {
          case 21:
            Entity.applyState(entityGrid[roomX][roomY][id].attributes);
            break;
          case 23:
          {
            // The toggle is inverted: value 1 passes 0, and any other value passes 1.
            int toggle = value == 1 ? 0 : 1;
            Entity.applyToggle(entityGrid[roomX][roomY][id].attributes, toggle, roomX, roomY);
            break;
          }
          default:
            break;
          }
        }
        break;
      }
      case 115:
      {
        int roomX = readShort(script, argPos + 2);
        short roomY = readShort(script, argPos + 4);
        short id = readShort(script, argPos + 6);
        short index = readShort(script, argPos + 8);
        short value = readShort(script, argPos + 10);
        if (roomX < 0) {
          roomX = currentX;
        }
        Entity entity;
        if ((entity = buildingMap[roomX][roomY][id]) != null) {
          entity.attributes[index] = value;
        }
        break;
      }
      case 116:
      {
        int roomX = readShort(script, argPos + 2);
        short roomY = readShort(script, argPos + 4);
        short id = readShort(script, argPos + 6);
        short index = readShort(script, argPos + 8);
        short value = readShort(script, argPos + 10);
        if (roomX < 0) {
          roomX = currentX;
        }
        buildingMap[roomX][roomY][id].attributes[index] += value;
        break;
      }
      case 117:
        startScript(readShort(script, argPos));
        if (skipping) {
          // In catch-up mode this spins until isPathClear reports true for the same argument, so
          // the call returns only once that happens.
          for (boolean done = false; !done; done = isPathClear(readShort(script, argPos))) {
            refreshTiles();
          }
        }
        break;
      case 118:
      {
        short kind = readShort(script, argPos);
        short roomX = readShort(script, argPos + 4);
        short roomY = readShort(script, argPos + 6);
        short id = readShort(script, argPos + 8);
        short tileX = readShort(script, argPos + 10);
        short tileY = readShort(script, argPos + 12);
        int layer = 0;
        Entity entity;
        if ((entity = findSprite(kind, roomX, roomY, id)) != null) {
          // Inside the current room, the entity is first taken off the obstacle, occupancy and
          // grid bookkeeping at its old spot, then moved, then re-added below. Outside the current
          // room only its position changes, and type 23 is re-attached.
          if ((currentX == roomX) && (currentY == roomY)) {
            switch (entity.type) {
            case 9:
            case 10:
            case 11:
            case 16:
              releaseEntity(entity);
              break;
            default:
              break;
            }
            switch (entity.type) {
            case 0:
              layer = 1;
              setOccupancy(entity, 1, true);
              clearBlocking(entity);
              break;
            case 1:
              layer = 2;
              setOccupancy(entity, 1, true);
              clearBlocking(entity);
              break;
            case 3:
              layer = 3;
              setOccupancy(entity, 1, true);
              clearBlocking(entity);
              break;
            case 9:
              layer = 5;
              clearBlocking(entity);
              break;
            default:
              break;
            }
          }
          // Tiles are 8 pixels wide, and the +4 puts the entity on the tile centre, so tile 5 maps
          // to pixel 44.
          entity.position.setPosition((tileX << 3) + 4, (tileY << 3) + 4);
          if ((currentX == roomX) && (currentY == roomY)) {
            switch (entity.type) {
            case 9:
            case 10:
            case 11:
            case 16:
              occupyEntity(entity, true);
              break;
            case 23:
              Entity.attachToRoom(entity, roomX, roomY);
              break;
            default:
              break;
            }
            switch (entity.type) {
            case 0:
            case 1:
            case 3:
              // The player's cell is not re-marked as occupied; the player is only re-added to the
              // grid.
              if (entity != player) {
                setOccupancy(entity, 0, true);
              }
              stampEntity(entity, layer, id);
              break;
            case 9:
              stampEntity(entity, layer, id);
              break;
            default:
              break;
            }
          } else if (entity.type == 23) {
            Entity.attachToRoom(entity, roomX, roomY);
          }
          if (entity.type == 14) {
            // This caches left, top, width and height, so bounds {16, 24, 40, 48} give 16, 24, 24,
            // 24.
            int[] bounds = entity.position.getBounds();
            entity.attributes[9] = bounds[0];
            entity.attributes[10] = bounds[1];
            entity.attributes[11] = bounds[2] - bounds[0];
            entity.attributes[12] = bounds[3] - bounds[1];
          }
        }
        break;
      }
      case 119:
        panToSprite(readShort(script, argPos), readShort(script, argPos + 4), readShort(script, argPos + 6),
          readShort(script, argPos + 8), readShort(script, argPos + 10), readShort(script, argPos + 12),
          readShort(script, argPos + 14), readShort(script, argPos + 16));
        break;
      case 124:
        // The arguments at +10, +12 and +14 are passed ahead of those at +0 to +6.
        result = checkCondition(2, readShort(script, argPos + 10), readShort(script, argPos + 12),
          readShort(script, argPos + 14), readShort(script, argPos), readShort(script, argPos + 2),
          readShort(script, argPos + 4), readShort(script, argPos + 6));
        break;
      case 125:
        result = checkCondition(1, 0, 0, 0, readShort(script, argPos), readShort(script, argPos + 2),
          readShort(script, argPos + 4), readShort(script, argPos + 6));
        break;
      case 128:
      {
        short index = readShort(script, argPos);
        short value = readShort(script, argPos + 2);
        player.attributes[index] = value;
        // Writing index 1 reinitialises the player's sprite.
        if (index == 1) {
          initSprite(player);
        }
        break;
      }
      case 130:
      {
        short kind = readShort(script, argPos);
        short roomX = readShort(script, argPos + 4);
        short roomY = readShort(script, argPos + 6);
        short id = readShort(script, argPos + 8);
        short flag = readShort(script, argPos + 10);
        short value = readShort(script, argPos + 12);
        if (id != -2) {
          setProperty(findSprite(kind, roomX, roomY, id), flag, value, skipping);
          break;
        }
        // id -2 applies to every entity of the given kind in the room
        Entity[] list = null;
        // Kind 7 uses the active entity list whatever the room, and an unlisted kind changes
        // nothing.
        switch (kind) {
        case 2:
          list = buildingMap[roomX][roomY];
          break;
        case 3:
          list = entryListsD[roomX][roomY];
          break;
        case 4:
          list = entityGrid[roomX][roomY];
          break;
        case 5:
          list = backgroundEntities[roomX][roomY];
          break;
        case 6:
          list = backSprites[roomX][roomY];
          break;
        case 7:
          list = activeEntities;
          break;
        case 8:
          list = doors[roomX][roomY];
          break;
        case 10:
          list = entityGridCopy[roomX][roomY];
          break;
        default:
          break;
        }
        if (list != null) {
          for (int i = 0; i < list.length; i++) {
            setProperty(list[i], flag, value, skipping);
          }
        }
        break;
      }
      case 131:
        variant = readShort(script, argPos);
        break;
      case 132:
        if (focusEntity != null) {
          focusEntity.attributes[9] = 0;
        }
        break;
      case 133:
      {
        short entry = readShort(script, argPos);
        cameraLocked = false;
        int offset;
        if ((entry != -1) && ((offset = scriptOffset(entry)) != -1)) {
          // This resets as many consecutive entries as keyframeEntryCounts[entry] gives, starting at the
          // entry's offset. It then clears camera lock, combo and hard mode, and gives back the
          // input that opcode 157 takes away.
          for (int n = 0; n < keyframeEntryCounts[entry]; n++) {
            resetEntry(offset + n);
          }
        }
        comboCount = 0;
        hardMode = false;
        Entity.inputEnabled = true;
        break;
      }
      case 134:
      {
        short sound = readShort(script, argPos);
        short loop = readShort(script, argPos + 4);
        if ((sound >= 0) && (!skipping)) {
          // Loop flag 1 queues the sound with mode 3; anything else uses mode 1.
          queueSound(sound, loop == 1 ? 3 : 1);
        }
        break;
      }
      case 135:
      {
        short index = readShort(script, argPos);
        short delta = readShort(script, argPos + 2);
        // During state-2 catch-up, the change to player.data[11] is not applied.
        if ((skipping) && (!scriptRunning) && (index == 11)) {
          break;
        }
        player.attributes[index] += delta;
        break;
      }
      case 138:
        result = false;
        break;
      case 139:
        selectedSlot = readShort(script, argPos);
        break;
      case 141:
        selectSprite(readShort(script, argPos), false);
        break;
      case 142:
      {
        short actorId = readShort(script, argPos);
        short roomX = readShort(script, argPos + 2);
        short roomY = readShort(script, argPos + 4);
        short doorIndex = readShort(script, argPos + 8);
        short targetX = readShort(script, argPos + 10);
        short targetY = readShort(script, argPos + 12);
        short onlyInStateTwo = readShort(script, argPos + 14);
        boolean inStateTwo = gameState == 2;
        // The command is skipped in game state 2 while loadMode is 1. When the flag at +14 is 1,
        // it runs only in game state 2.
        if ((!(inStateTwo && (loadMode == 1))) && ((onlyInStateTwo != 1) || (inStateTwo))) {
          int index = -1;
          // actorId -1 means the player. Otherwise the actor is the active entity whose data[4]
          // matches, and nothing happens if none does.
          if (actorId != -1) {
            for (int n = 0; n < activeEntities.length; n++) {
              if (actorId == activeEntities[n].attributes[4]) {
                index = n;
                break;
              }
            }
          } else {
            index = playerIndex;
          }
          if ((index >= 0) && (index < activeEntities.length)) {
            activeEntities[index].attributes[26] = roomX;
            activeEntities[index].attributes[27] = roomY;
            if (doorIndex != -1)
            {
              // place the actor just outside the door, facing away from it
              Entity actor = activeEntities[index];
              Entity door = entityGrid[roomX][roomY][doorIndex];
              int width = door.attributes[2];
              int height = door.attributes[3];
              // The actor is put past the door edge by half of the door size plus 8, plus one
              // pixel. A door 8 high on side 0 moves the actor 9 pixels from its centre toward
              // smaller y. The facing masks match those of opcode 152, so side 0 faces toward
              // smaller y (0x404).
              int x = (door.position.x >> 14) + (width >> 1);
              int y = (door.position.y >> 14) + (height >> 1);
              int facing = 0;
              switch (door.attributes[4]) {
              case 0:
                y -= (height + 8 >> 1) + 1;
                facing = Entity.directionFromMask(1028);
                break;
              case 1:
                y += (height + 8 >> 1) + 1;
                facing = Entity.directionFromMask(2304);
                break;
              case 2:
                x -= (width + 8 >> 1) + 1;
                facing = Entity.directionFromMask(4112);
                break;
              case 3:
                x += (width + 8 >> 1) + 1;
                facing = Entity.directionFromMask(8256);
                break;
              default:
                break;
              }
              actor.position.setPosition(x, y);
              if (actor == player) {
                Entity.setFacing(facing);
                Entity.refreshView(0, player);
                loadTarget = door.attributes[6];
              }
            } else {
              if ((currentX == roomX) && (currentY == roomY)) {
                setOccupancy(activeEntities[index], 1, true);
                clearBlocking(activeEntities[index]);
              }
              activeEntities[index].position.setPosition(targetX, targetY);
              if ((currentX == roomX) && (currentY == roomY)) {
                stampEntity(activeEntities[index], 1, index);
                setOccupancy(activeEntities[index], 0, true);
              }
            }
            // When the player lands in another room the level changes, and the break skips
            // resetAnimation.
            if ((activeEntities[index] == player) && ((currentX != roomX) || (currentY != roomY))) {
              changeLevel(roomX, roomY);
              break;
            }
            Entity.resetAnimation(activeEntities[index], 0);
          }
        }
        break;
      }
      case 148:
      {
        short firstKind = readShort(script, argPos);
        short firstRoomX = readShort(script, argPos + 4);
        short firstRoomY = readShort(script, argPos + 6);
        short firstId = readShort(script, argPos + 8);
        short secondKind = readShort(script, argPos + 10);
        short secondRoomX = readShort(script, argPos + 14);
        short secondRoomY = readShort(script, argPos + 16);
        short secondId = readShort(script, argPos + 18);
        short linkMode = readShort(script, argPos + 20);
        short linkFlag = readShort(script, argPos + 22);
        Entity first = findSprite(firstKind, firstRoomX, firstRoomY, firstId);
        Entity second = findSprite(secondKind, secondRoomX, secondRoomY, secondId);
        // Both entities must be type 0 or 1, otherwise nothing happens; pairing with a type 0
        // first entity also clears playerLocked.
        if ((first.type != 1) && (first.type != 0) || (second.type != 1) && (second.type != 0)) {
          break;
        }
        if (linkMode == 0) {
          Entity.unpair(first, second);
          break;
        }
        if (first.type == 0) {
          playerLocked = false;
        }
        Entity.pair(first, second, linkFlag != 0);
        break;
      }
      default:
        break;
      }

      // result stays false except for the condition opcodes 124 and 125.
      skipBlock(result);

      queueCount -= 1;
      // opcode 123 calls another script entry and pushes the return point
      boolean isCall = opcode == 123;
      // When the entry has run out, a nested entry marks its label visited and returns to its
      // caller. The top-level entry instead leaves the loop for the end branch below.
      if ((queueCount <= 0) && (!isCall)) {
        if (lastIndex >= 0) {
          if (!skipping) markVisited(currentLabel);
          popScriptFrame();
        }
      } else {
        // The length byte counts 16-bit argument words, so a command with length 8 is followed by
        // the next one 18 bytes later. scriptPos moves only while commands remain, so an entry
        // that ends here leaves it on its last command.
        if (queueCount > 0) scriptPos += 2 + (script[(scriptPos + 1)] << 1);
        if (isCall) {
          if (lastIndex < 9) {
            lastIndex += 1;
            // The return point is packed as scriptPos in the upper 32 bits, the remaining count in
            // bits 16 to 31 and the label in the low 16 bits. For scriptPos 300, count 5 and label
            // 7 that is (300 << 32) | (5 << 16) | 7. At most ten frames are kept; when all are in
            // use, the call still jumps but saves nothing.
            levelTimes[lastIndex] = (long) scriptPos << 32 | (queueCount & 0xFFFF) << 16 | currentLabel & 0xFFFF;
          }
          short label;
          // argPos still points at the call command's own arguments here, so the target label has
          // to be read before argPos is refreshed below.
          currentLabel = label = readShort(script, argPos + 4);
          scriptPos = entryOffsets[label];
          queueCount = entryCounts[label];
        }
      }
      if (queueCount > 0) {
        opcode = script[scriptPos] & 0xFF;
        argPos = scriptPos + 2;
      }
    }

    // Only the first opcode of 150 or above is handled, once per call, and it is not counted off
    // here. The method then returns false while commands remain.
    if (queueCount > 0)
    {
      switch (opcode)
      {
      case 150:
      {
        // Flag 1 at +12 passes target 0; anything else passes -1.
        int target = readShort(script, argPos + 12) == 1 ? 0 : -1;
        setSpriteTarget(readShort(script, argPos), readShort(script, argPos + 4), readShort(script, argPos + 6),
          readShort(script, argPos + 8), readShort(script, argPos + 10), target,
          readShort(script, argPos + 14), readShort(script, argPos + 16));
        break;
      }
      case 151:
        if (!skipping) {
          short messageId = readShort(script, argPos);
          int choice;
          // A negative choice takes focusEntity.data[3]. Speaker -1 is the player, -2 is the focus
          // entity, and -3 means no speaker and no aim entity.
          if ((choice = readShort(script, argPos + 2)) < 0) {
            choice = focusEntity.attributes[3];
          }
          int speakerId = readShort(script, argPos + 4);
          aimEntity = null;
          if (speakerId == -1) {
            speakerId = player.attributes[4];
            aimEntity = player;
          } else if (speakerId == -2) {
            speakerId = focusEntity.attributes[4];
            aimEntity = focusEntity;
          } else if (speakerId == -3) {
            speakerId = -1;
          }
          cooldown = readShort(script, argPos + 8);
          openMenu(fonts, 0, messageId, choice, null, spriteSheets[6], speakerId);
          confirmed = (readShort(script, argPos + 18) == 1);
        }
        break;
      case 152:
      {
        int directionMode = readShort(script, argPos);
        // A forced direction overrides the script's mode, and it is cleared when the script
        // finishes.
        if (Entity.forcedDirection != 0) {
          directionMode = Entity.forcedDirection;
        }
        short distance = readShort(script, argPos + 2);
        short entityId = readShort(script, argPos + 10);
        Entity entity = findSpriteById(entityId);
        int direction = Entity.direction;
        // The base direction is the entity's facing, or the input direction when the entity is the
        // player or is not found.
        if ((entity != null) && (entity != player)) {
          switch (Entity.facingOf(entity, false)) {
          case 0:
            direction = 1028;
            break;
          case 1:
            direction = 2304;
            break;
          case 2:
            direction = 4112;
            break;
          case 3:
            direction = 8256;
            break;
          default:
            break;
          }
        }
        // Mode 0 reverses the direction, while modes 1 to 4 set larger x, smaller x, smaller y and
        // larger y.
        switch (directionMode) {
        case 0:
        {
          // reverse the direction on each axis
          int reversed = 0;
          if ((direction & 0xD04) != 0) {
            // XOR within the vertical mask swaps 0x404 and 0x900, and the horizontal mask likewise
            // swaps 0x1010 and 0x2040. A diagonal is reversed on both axes.
            reversed = 0 | (direction ^ 0xD04) & 0xD04;
          }
          if ((direction & 0x3050) != 0) {
            reversed |= (direction ^ 0x3050) & 0x3050;
          }
          direction = reversed;
          break;
        }
        case 1:
          direction = 8256;
          break;
        case 2:
          direction = 4112;
          break;
        case 3:
          direction = 1028;
          break;
        case 4:
          direction = 2304;
          break;
        default:
          break;
        }

        // The chosen direction and, below, the target coordinate are written back into this
        // command's own arguments at +6 and +8. The script bytes change in place, so later reads
        // of this command see the computed values.
        writeShort(script, argPos + 6, (short) direction);

        int coordinate = 0;
        if (entity != null) {
          if ((direction & 0x404) != 0) {
            // Positions are fixed point with 14 fractional bits, and distance is in 8-pixel tiles.
            // An entity at pixel y 80 moving 3 tiles along 0x404 targets 56. A horizontal
            // component overrides a vertical one, and with no entity the coordinate stays 0.
            coordinate = (entity.position.y >> 14) - (distance << 3);
          }
          else if ((direction & 0x900) != 0) {
            coordinate = (entity.position.y >> 14) + (distance << 3);
          }

          if ((direction & 0x2040) != 0) {
            coordinate = (entity.position.x >> 14) + (distance << 3);
          }
          else if ((direction & 0x1010) != 0) {
            coordinate = (entity.position.x >> 14) - (distance << 3);
          }
        }
        writeShort(script, argPos + 8, (short) coordinate);
        break;
      }
      case 154:
        startScript(readShort(script, argPos));
        break;
      case 155:
        panToSprite(readShort(script, argPos), readShort(script, argPos + 4), readShort(script, argPos + 6),
          readShort(script, argPos + 8), readShort(script, argPos + 10), readShort(script, argPos + 12),
          readShort(script, argPos + 14), readShort(script, argPos + 16));
        break;
      case 156:
        if (!skipping) {
          applyScrollDelta(readShort(script, argPos + 2));
        }
        break;
      case 157:
        if ((!skipping) && (!inMenu))
        {
          fonts[0].setPalette(0);
          short group = readShort(script, argPos);
          short index = readShort(script, argPos + 2);
          boolean closable = readShort(script, argPos + 4) == 1;
          boolean extraFlag = readShort(script, argPos + 6) == 1;
          // Layout restarts only for a new text, so the same text keeps its line breaks.
          if ((group != cachedGroup) || (index != cachedIndex)) {
            pageCount = 0;
            breakCount = 0;
            cachedGroup = group;
            cachedIndex = index;
            currentFont = 0;
            lineHeight = fonts[0].getSpacing();
            currentStyle = 0;
            argIndex = 0;
          }
          int start = getTextStart(group, index);
          int length = getTextLength(group, index, start);
          int pageIndex = 0;
          int last = start - 1;
          // lay the text out page by page until its end is reached
          do
          {
            int from = last + 1;
            int to = pageCount == 0 ? length : start + length - from;
            last = layoutText(fonts, spriteSheets[3], textData[group], from, to, 88, 80, pageIndex);
            pageIndex++;
          } while (last < start + length - 1);

          byte pages = pageCount;
          textBoxHeight = 0;
          for (int p = 0; p < pages; p++) {
            int height;
            if ((height = measurePageHeight(fonts, spriteSheets[3], group, index, 0, 88, 80, p)) + 20 > textBoxHeight) {
              textBoxHeight = (height + 20);
            }
          }
          panelHeight = -20;
          // The box height is the tallest page plus 20, capped at 80.
          if (textBoxHeight > 80) {
            textBoxHeight = 80;
          }
          dialogGroup = group;
          dialogIndex = index;
          dialogFont = 0;
          animTick = 0;
          actionPending = false;
          panelHeight -= hudLevel;
          hudLevel = 2;
          clickLatched = false;
          dialogMode = 1;
          panelHeight = (textBoxHeight + 8);
          Entity.inputEnabled = false;
          dialogFlags = 0;
          // Closable text sets bits 2 and 8 of dialogFlags; otherwise clickLatched starts set.
          if (closable) {
            dialogFlags |= 2;
            dialogFlags |= 8;
          } else {
            clickLatched = true;
          }
          if (extraFlag) {
            dialogFlags |= 4;
          }
          sprites[1].setAnimation(2);
          allowSkip = (readShort(script, argPos + 8) == 1);
          // Texts 0 and 1 of group 14 can never be skipped.
          if ((group == 14) && (index <= 1)) {
            allowSkip = false;
          }
          bonusFlag = false;
          confirmed = false;
        }
        break;
      case 158:
      {
        short hard = readShort(script, argPos);
        short comboMode = readShort(script, argPos + 2);
        hardMode = hard == 1;
        // The combo count is set only for combo modes 1 and 3: 80 in hard mode, 26 otherwise.
        if ((comboMode != 1) && (comboMode != 3)) {
          break;
        }
        comboCount = (hardMode ? 80 : 26);
        break;
      }
      case 169:
        // exitReason is left unchanged during state-2 catch-up.
        if ((skipping) && (!scriptRunning)) {
          break;
        }
        exitReason = readShort(script, argPos);
        break;
      default:
        break;
      }

      // In game state 6, a script still waiting on a command moves to substate 1. When it finishes
      // there, popState restores the earlier state, and if that is not state 6, state 6 substate
      // 0 is entered.
      if ((gameState == 6) && (subState != 1))
      {
        changeState(gameState, 1);
      }
    } else {
      if (!skipping) markVisited(currentLabel);
      if ((gameState == 6) && (subState == 1))
      {
        popState();
        if (gameState != 6) {
          changeState(6, 0);
        }
      }
      finished = true;
      Entity.forcedDirection = 0;
    }

    if ((finished) && (queuedScript >= 0))
    {
      // queuedScript is cleared before selectScript, so a script queued during that call is kept.
      int next = queuedScript;
      queuedScript = -1;
      selectScript(next);
    }

    return finished;
  }

   private static boolean stepScript() {
      boolean done = false;
      boolean finished = false;
      // when set, the command completes at once without waiting on its condition
      boolean skipping = scriptRunning || gameState == 2;
      int opcode = script[scriptPos] & 255;
      // arguments follow the two-byte command header
      int argPos = scriptPos + 2;
      switch (opcode) {
         case 150:
            if (skipping) {
               done = true;
            } else {
               short kind = readShort(script, argPos);
               short roomX = readShort(script, argPos + 4);
               short roomY = readShort(script, argPos + 6);
               short id = readShort(script, argPos + 8);
               boolean stepPlayer = readShort(script, argPos + 18) == 1;
               Entity target = findSprite(kind, roomX, roomY, id);
               if (stepPlayer) {
                  Entity.step(player);
               }

               if (target == null || target.position.isFinished()) {
                  done = true;
               }
            }
            break;
         case 151:
            if (skipping) {
               done = true;
            } else if (confirmed) {
               done = true;
            } else {
               done = updateMode();
            }
            break;
         case 152:
            if (skipping) {
               done = true;
            } else {
               short direction = readShort(script, argPos + 6);
               short coordinate = readShort(script, argPos + 8);
               short pressFlag = readShort(script, argPos + 4);
               short entityId = readShort(script, argPos + 10);
               byte reached = 0;
               Entity entity = findSpriteById(entityId);
               if (entity != null) {
                  int pixel;
                  if ((direction & 1028) != 0) {
                     // Positions are fixed point with 14 fractional bits, so 49152 >> 14 gives
                     // cell 3.
                     pixel = entity.position.y >> 14;
                     if (pixel < coordinate) {
                        reached = 1;
                     }
                  } else if ((direction & 2304) != 0) {
                     pixel = entity.position.y >> 14;
                     if (pixel > coordinate) {
                        reached = 1;
                     }
                  }

                  if ((direction & 8256) != 0) {
                     pixel = entity.position.x >> 14;
                     if (pixel > coordinate) {
                        reached = 1;
                     }
                  } else if ((direction & 4112) != 0) {
                     pixel = entity.position.x >> 14;
                     if (pixel < coordinate) {
                        reached = 1;
                     }
                  }

                  // The entity is driven by faked input for one step, so both key words are saved
                  // here and must be restored after the step and the re-stamp.
                  int savedPressed = keysPressed;
                  int savedHeld = keysHeld;
                  if (reached == 0) {
                     if (pressFlag == 1 && direction == Entity.direction) {
                        keysHeld = 16416;
                     } else {
                        keysHeld = direction;
                     }

                     keysPressed = 0;
                  } else {
                     keysHeld = 0;
                     keysPressed = 0;
                  }

                  int index = indexOfSpriteId(entity.attributes[4]);
                  // Blocking is cleared before the step and re-stamped after it. A non-player
                  // entity also has its occupancy toggled around the step.
                  clearBlocking(entity);
                  if (entity != player) {
                     setOccupancy(entity, 1, true);
                  }

                  boolean stopped = Entity.step(entity) && !Entity.stepBlocked;
                  if (entity != player) {
                     setOccupancy(entity, 0, true);
                  }

                  stampEntity(entity, 1, index);
                  keysHeld = savedHeld;
                  keysPressed = savedPressed;
                  // Entity.step returns true when the entity did not move. The command keeps
                  // waiting while the target is unreached and the entity moved or is only held up
                  // by something that may move away, or while Entity.mode is 4. Reaching the
                  // target or a wall ends it.
                  boolean waiting = reached == 0 && !stopped || Entity.mode == 4;
                  if (!waiting) {
                     done = true;
                  }
               } else {
                  done = true;
               }
            }
            break;
         case 154:
            if (skipping) {
               // When fast-forwarding, tiles are refreshed first so that the path test sees the
               // current map.
               refreshTiles();
            }

            short scriptId = readShort(script, argPos);
            done = isPathClear(scriptId);
            break;
         case 155:
            // When fast-forwarding, the cursor is reset and the command then finishes only if the
            // reset leaves cameraMode at 1.
            if (skipping) {
               resetCursor();
            }

            done = cameraMode == 1;
            break;
         case 156:
            if (skipping) {
               done = true;
            } else {
               done = advanceScroll();
            }
            break;
         case 157:
            if (skipping) {
               done = true;
            } else {
               done = !allowSkip || processActionInput();
            }
            break;
         case 158:
            if (fastForward) {
               done = true;
            } else {
               byte cap = 26;
               if (hardMode) {
                  cap = 80;
               }

               int count;
               // Each call ramps comboCount up by 13 until the cap: 0, 13, 26 ends in two frames
               // normally, and 80 is reached in seven frames in hard mode.
               if ((count = comboCount + 13) >= cap) {
                  count = cap;
                  done = true;
               }

               comboCount = count;
            }
            break;
         case 159:
            portScrollActive = false;
            int count;
            // Ramps down by 13 and finishes at 0. Hard mode is dropped and a redraw is requested
            // only at that point.
            if ((count = comboCount - 13) <= 0) {
               count = 0;
               done = true;
               hardMode = false;
               Entity.redraw = true;
            }

            comboCount = count;
            break;
         case 162:
            // A zero in counters[7] means there is nothing to wait for.
            done = skipping || (inventory[7] != 0 ? updateCurrentState() : true);
            break;
         case 168:
            if (skipping) {
               done = true;
            } else {
               if (!weaponsEnabled || doorCells[0] == 0) {
                  done = true;
               }
            }
            break;
         case 170:
            break;
         case 171:
            done = true;
            break;
         default:
            done = true;
            break;
      }

      // Once the current command is finished, skip its block. If it was the last queued command,
      // either return to the caller saved on the stack or end scripting.
      if (done) {
         skipBlock(false);
         if (--queueCount <= 0) {
            if (!skipping) {
               markVisited(currentLabel);
            }

            // A non-negative lastIndex means a calling script is saved. It is restored and resumed
            // in the same frame.
            if (lastIndex >= 0) {
               popScriptFrame();
               finished = runScript();
            } else {
               Entity.forcedDirection = 0;
               if (gameState == 6) {
                  popState();
                  if (gameState != 6) {
                     changeState(6, 0);
                  }
               }

               finished = true;
            }
         } else {
            if (queueCount > 0) {
               // Skip to the next command: two header bytes plus the count in the second byte
               // taken as 16-bit arguments, so a count of 3 advances 2 + 6 = 8 bytes.
               scriptPos += 2 + (script[scriptPos + 1] << 1);
            }

            finished = runScript();
         }
      }

      // The lock set for the player is released when the script keeps running, but not when it
      // ends or is being fast-forwarded.
      if (playerLocked && !finished && !skipping && Entity.mode != 0) {
         Entity.setMode(0, player);
         playerLocked = false;
      }

      // A script queued through queuedScript starts only after the current one has ended. The index
      // is cleared first so the new script can queue another.
      if (finished && queuedScript >= 0) {
         int next = queuedScript;
         queuedScript = -1;
         selectScript(next);
      }

      return finished;
   }

   /**
    * The boolean selects the pass. True draws world-layer parts, false draws panels and the combo
    * cell.
    */
   private static void drawOp(Graphics g, boolean worldLayer) {
      switch (script[scriptPos] & 255) {
         case 151:
            if (worldLayer) {
               drawCursor(g);
            } else {
               drawMenuPanel(g);
            }
            break;
         case 154:
            if (worldLayer) {
               for (int i = 0; i < backgroundEntities[currentX][currentY].length; ++i) {
                  Entity entity;
                  if ((entity = backgroundEntities[currentX][currentY][i]).attributes[10] == 4) {
                     entity.draw(g, true);
                  }
               }
            }
            break;
         case 157:
            if (!worldLayer && !bonusFlag) {
               drawTextBox(g);
            }
            break;
         default:
            break;
      }

      if (!worldLayer && comboCount > 0) {
         drawCell(g, 2, 8, 0, 43);
      }
   }

   /**
    * Kind 1 is the player and kind 0 the focus entity. For other kinds a negative first index
    * means the current cell. Kind 7 uses only the last index, and unknown kinds give null.
    */
   private static Entity findSprite(int kind, int roomX, int roomY, int id) {
      Entity entity = null;
      if (kind == 1) {
         entity = player;
      } else if (kind == 0) {
         entity = focusEntity;
      } else {
         if (roomX < 0) {
            roomX = currentX;
         }

         switch (kind) {
            case 2:
               entity = buildingMap[roomX][roomY][id];
               break;
            case 3:
               entity = entryListsD[roomX][roomY][id];
               break;
            case 4:
            case 14:
               entity = entityGrid[roomX][roomY][id];
               break;
            case 5:
               entity = backgroundEntities[roomX][roomY][id];
               break;
            case 6:
               entity = backSprites[roomX][roomY][id];
               break;
            case 7:
               entity = activeEntities[id];
               break;
            case 8:
               entity = doors[roomX][roomY][id];
               break;
            case 9:
               entity = effectUnits[roomX][roomY][id];
               break;
            case 10:
               entity = entityGridCopy[roomX][roomY][id];
         }
      }

      return entity;
   }

   private static void setSpriteTarget(int kind, int roomX, int roomY, int id, int action, int loops, int pose, int facing) {
      Entity entity;
      if ((entity = findSprite(kind, roomX, roomY, id)) != null) {
         if (entity.type == 0) {
            if (entity == player) {
               playerLocked = false;
            }

            // An action of -1 means pick the animation from the facing in facing. Directions map to
            // the same key masks that command 152 tests.
            if (action == -1) {
               int weapon = entity.attributes[28];
               int keyMask = 0;
               if (facing == 0 || facing == 1 || facing == 7) {
                  keyMask = 8256;
               } else if (facing != 4 && facing != 3 && facing != 5) {
                  if (facing == 2) {
                     keyMask = 1028;
                  } else if (facing == 6) {
                     keyMask = 2304;
                  }
               } else {
                  keyMask = 4112;
               }

               action = Entity.pickAnimation(entity, pose, facing, keyMask, weapon);
            }
         }

         if (entity.type != 3 || entity.attributes[12] != 101) {
            if (entity.type != 3 || entity.attributes[12] != -1) {
               entity.position.setAction(action, loops);
            }
         }
      }
   }

   private static void panToSprite(int kind, int roomX, int roomY, int id, int duration, int setOffset, int offsetX, int offsetY) {
      Entity entity;
      if ((entity = findSprite(kind, roomX, roomY, id)) != null) {
         // Targets whose delay is below the frame delta are focused at once instead of moved to.
         if (duration >= (int)frameDelta) {
            panTo(entity, duration);
         } else {
            focusOn(entity);
         }

         if (setOffset == 1) {
            // Offsets are stored in the same 14-bit fixed point as positions.
            targetOffsetX = offsetX << 14;
            targetOffsetY = offsetY << 14;
         }
      }

   }

   static boolean checkCondition(int kind, int roomX, int roomY, int id, int attribute, int operator, int value, int invert) {
      boolean result = false;
      Entity entity = findSprite(kind, roomX, roomY, id);
      int current = entity.attributes[attribute];
      switch (operator) {
         case 0:
            result = current == value;
            break;
         case 1:
            result = current != value;
            break;
         case 2:
            result = current < value;
            break;
         case 3:
            result = current > value;
            break;
         case 4:
            result = current <= value;
            break;
         case 5:
            result = current >= value;
      }

      // A last argument of 1 inverts the result. An unknown operator gives false, which then
      // becomes true.
      result ^= invert == 1;
      return result;
   }

   private static void setProperty(Entity entity, int index, int value, boolean guarded) {
      if (entity != null) {
         // Writes to attr 11 of a type 0 entity are ignored when flagged, unless a script is
         // running.
         if (guarded && !scriptRunning && entity.type == 0 && index == 11) {
            return;
         }

         entity.attributes[index] = value;
         switch (entity.type) {
            case 3:
               // Setting attr 10 to 3 disables and resets a type 3 entity, except when its attr 12
               // is 101 or -1.
               if (index == 10 && value == 3 && entity.attributes[12] != 101) {
                  if (entity.type == 3 && entity.attributes[12] == -1) {
                     return;
                  }

                  Entity.disable(entity);
                  Entity.setAction(entity, 0);
               }
               break;
            case 18:
               return;
         }
      }

   }

   static void resetLevel() {
      drawTileBackground(true);
      activeUnit = null;
      if (subState != 4) {
         activeUnit = player;
         Entity.setMode(666, activeUnit);
         activeUnit.position.setAction(activeUnit.position.animationId, 0);
         // The player is made camera-relative, and the camera origin is kept in transitionX and
         // moveCount.
         activeUnit.position.x -= cameraX;
         activeUnit.position.y -= cameraY;
         transitionX = cameraX;
         moveCount = cameraY;
      }

      elapsedMs = 0;
      pageTimer = 0;
      fireCount = 0;
      cutsceneFrameTime = 0;
      changeState(7, 0);
      stopSound();
      queueSound(20, 1);
   }

   private static void runFrames() {
      int savedPressed = keysPressed;
      keysPressed = 16416;
      int[][] positions = new int[activeEntities.length][2];
      int[][] values = new int[activeEntities.length][1];

      int i;
      for (i = 0; i < activeEntities.length; ++i) {
         positions[i][0] = activeEntities[i].position.x >> 14;
         positions[i][1] = activeEntities[i].position.y >> 14;
         values[i][0] = activeEntities[i].attributes[11];
      }

      boolean savedSoundOn = soundOn;
      soundOn = false;
      Position.stepMode = 1;
      // With nothing replayed, the increment after the loop makes the log start at slot 0.
      logLen = -1;
      // On load, every script recorded in cellFlags is replayed to completion in its original
      // order, with held keys forced and soundOn cleared.
      if (loadMode == 1) {
         for (i = 0; i < cellFlags.length; ++i) {
            if (cellFlags[i] > -1) {
               // logLen points at the replayed slot so that markVisited writes the same entry
               // back. The increment after the loop moves it past the last one. The replay runs
               // with markVisited skipped, so the label is marked as logged here, or a later visit
               // would log it once more.
               logLen = i;
               blocked[cellFlags[i]] = true;

               boolean done;
               for (done = selectScript(cellFlags[i]); !done; done = stepScript()) {
               }
            }
         }
      }

      ++logLen;
      keysPressed = savedPressed;
      soundOn = savedSoundOn;
      // Entity positions and attr 11 captured before the replay are restored here. The replay
      // therefore keeps script side effects but does not leave entities moved.
      if (loadMode == 1) {
         playerIndex = baseY;
         player = activeEntities[playerIndex];
         changeLevel(player.attributes[26], player.attributes[27]);

         for (i = 0; i < activeEntities.length; ++i) {
            activeEntities[i].position.setX(positions[i][0]);
            activeEntities[i].position.setY(positions[i][1]);
            activeEntities[i].attributes[11] = values[i][0];
         }
      }

      for (i = 0; i < activeEntities.length; ++i) {
         positions[i] = null;
         values[i] = null;
      }
   }

   private static void markVisited(int label) {
      // Each label is recorded only once. The blocked flag also keeps cellFlags from filling with
      // duplicates.
      if (!blocked[label]) {
         blocked[label] = true;
         cellFlags[logLen++] = (byte)label;
         int next = baseX;

         // Negative entries in efFrames are skipped. baseX advances only when the next real entry
         // is the label just visited.
         while (next < efFrames.length && efFrames[next] < 0) {
            ++next;
         }

         if (next < efFrames.length && efFrames[next] == label) {
            baseX = next + 1;
            // Layer 1 entries trigger a save and a transition only while bit 0 of optionFlags is
            // set.
            if (entryLayers[next] == 1 && (optionFlags & 1) != 0) {
               buildSave(false, 0);
               startTransition();
            }
         }

      }
   }

   private static boolean hasSavedGame() {
      return savedGame == 1;
   }

   /**
    * Layout is savedGame, encounter index, checkpoint, vibration flag, difficulty and option
    * flags, then the save slots. With 9 bytes this leaves room for at most three slots, and every
    * value is cut to a byte.
    */
   private static void saveState() {
      if (saveData == null) {
         saveData = new byte[9];
      }

      encounterIndex = findKeyIndex(currentX, currentY);
      int pos = 0;
      saveData[pos++] = (byte)savedGame;
      saveData[pos++] = (byte)encounterIndex;
      saveData[pos++] = (byte)checkpoint;
      saveData[pos++] = (byte)(vibrationOn ? 1 : 0);
      saveData[pos++] = (byte)difficulty;
      saveData[pos++] = optionFlags;

      for (int i = 0; i < saveSlots.length; ++i) {
         saveData[pos++] = saveSlots[i];
      }

      saveRecord(1, saveData);
   }

   /**
    * Record 2 layout: 48 bytes of saved item ids, 48 bytes of their counts, three 16-bit health
    * values, 300 bytes of weapon data and 3 weapon bytes. Then come the save flag (offset 405), a
    * mode byte, checkpoint and scroll offset (408).
    */
   private static int[] readHeader(int mode) {
      int[] result = new int[2];
      backupBytes = loadRecord(2);
      int pos = 0;

      for (int slot = 0; slot < 3; ++slot) {
         for (int i = 0; i < 16; ++i) {
            savedItems[slot][0][i] = backupBytes[pos++];
         }
      }

      for (int slot = 0; slot < 3; ++slot) {
         for (int i = 0; i < 16; ++i) {
            savedItemCounts[slot][0][i] = backupBytes[pos++];
         }
      }

      for (int slot = 0; slot < 3; ++slot) {
         savedHealth[slot] = readShort(backupBytes, pos);
         pos += 2;
      }

      for (int slot = 0; slot < 3; ++slot) {
         for (int i = 0; i < 100; ++i) {
            savedWeaponData[slot][0][i] = backupBytes[pos++];
         }
      }

      for (int slot = 0; slot < 3; ++slot) {
         savedWeapons[slot] = backupBytes[pos++];
      }

      Entity.globalState = backupBytes[pos++];
      // Bytes are masked with 255 so that values from 128 to 255 do not read as negative.
      int modeByte = backupBytes[pos++] & 255;
      checkpoint = backupBytes[pos++] & 255;
      pendingValue = backupBytes[pos] & 255;
      ++pos;
      // The position block is read only when the mode byte is 0: baseY at 409 and baseX at 410,
      // then 4 skipped bytes, the counter at 415 and the cell at 419 and 420. Otherwise the
      // current cell is returned unchanged.
      if (modeByte == 0) {
         baseY = backupBytes[pos++] & 255;
         baseX = backupBytes[pos++] & 255;
         pos += 4;
         Entity.count = readInt(backupBytes, pos);
         pos += 4;
         currentX = backupBytes[pos++] & 255;
         currentY = backupBytes[pos] & 255;
      }

      result[0] = currentX;
      result[1] = currentY;
      return result;
   }
	// Core game canvas


    // Restores the saved game state from record 2; mode 1 and 2 skip parts of it
    private static void loadLevel(int mode) {
        // With no record 2 the method returns and leaves all state untouched.
        if ((backupBytes = loadRecord(2)) == null) {
            return;
        } else {
            // Every read advances pos in a fixed order. Each skip exists so later fields stay
            // aligned, and a missing skip shifts everything after it.
            int pos = 0;

            for (int p = 0; p < 3; ++p) {
                for (int q = 0; q < 16; ++q) {
                    savedItems[p][0][q] = backupBytes[pos++];
                }
            }

            for (int p = 0; p < 3; ++p) {
                for (int q = 0; q < 16; ++q) {
                    savedItemCounts[p][0][q] = backupBytes[pos++];
                }
            }

            for (int p = 0; p < 3; ++p) {
                savedHealth[p] = readShort(backupBytes, pos);
                pos += 2;
            }

            int slot;

            for (int p = 0; p < 3; ++p) {
                for (slot = 0; slot < 100; ++slot) {
                    savedWeaponData[p][0][slot] = backupBytes[pos++];
                }
            }

            for (int p = 0; p < 3; ++p) {
                savedWeapons[p] = backupBytes[pos++];
            }

            Entity.globalState = backupBytes[pos++];
            // A nonzero value selects the shorter entity layout and, at the end, a rebuild through
            // buildSave instead of reading cell data.
            int fullLoad = backupBytes[pos++] & 255;
            if (mode != 2) {
                checkpoint = backupBytes[pos++] & 255;
            } else {
                // Mode 2 keeps the current checkpoint but must still step over its byte.
                ++pos;
            }

            if (mode != 1) {
                pendingValue = backupBytes[pos] & 255;
            }

            // The scroll byte is consumed in every mode, even when mode 1 ignores it.
            ++pos;
            int n;
            if (fullLoad == 0 && mode != 2) {
                baseY = backupBytes[pos++] & 255;
                baseX = backupBytes[pos++] & 255;
                // These four bytes are not used by this path.
                pos += 4;
                Entity.count = readInt(backupBytes, pos);
                pos += 4;

                for (slot = 0; slot < activeEntities.length; ++slot) {
                    activeEntities[slot].attributes[26] = backupBytes[pos++] & 255;
                    // currentX and currentY end up holding the last active entity's values, and
                    // they choose the only map cell whose doors, background entities, grid
                    // entities and buildings are read below.
                    currentX = activeEntities[slot].attributes[26];
                    activeEntities[slot].attributes[27] = backupBytes[pos++] & 255;
                    currentY = activeEntities[slot].attributes[27];
                    activeEntities[slot].attributes[28] = backupBytes[pos++];
                    activeEntities[slot].attributes[29] = backupBytes[pos++];
                    activeEntities[slot].attributes[11] = backupBytes[pos++] & 255;
                    activeEntities[slot].position.setX(readShort(backupBytes, pos));
                    pos += 2;
                    activeEntities[slot].position.setY(readShort(backupBytes, pos));
                    pos += 2;
                    if (mode != 1) {
                        activeEntities[slot].attributes[7] = readShort(backupBytes, pos);
                        // attributes[7] is never restored below 20.
                        if (activeEntities[slot].attributes[7] < 20) {
                            activeEntities[slot].attributes[7] = 20;
                        }

                        pos += 2;
                    } else {
                        // Mode 1 keeps the current attributes[7] but still skips its two bytes.
                        pos += 2;
                    }
                }
            } else {
                // A scriptIndex of 1 is raised to 2 only on this path.
                if (scriptIndex == 1) {
                    scriptIndex = 2;
                }

                // These two bytes hold baseY and baseX in the other layout and are not applied
                // here.
                pos += 2;
                pos += 4;
                Entity.count = readInt(backupBytes, pos);
                pos += 4;

                for (slot = 0; slot < activeEntities.length; ++slot) {
                    // These skipped bytes are the cell and position fields, which this layout
                    // leaves unchanged. attributes[7] is read in every mode here, with no lower
                    // bound.
                    pos += 2;
                    activeEntities[slot].attributes[28] = backupBytes[pos++];
                    activeEntities[slot].attributes[29] = backupBytes[pos++];
                    activeEntities[slot].attributes[11] = backupBytes[pos++] & 255;
                    pos += 2;
                    pos += 2;
                    activeEntities[slot].attributes[7] = readShort(backupBytes, pos);
                    pos += 2;
                }
            }

            for (n = 0; n < inventorySlots.length; ++n) {
                // States and flags alternate per row, and each copy's length comes from the array
                // already allocated.
                System.arraycopy(backupBytes, pos, inventorySlots[n], 0, inventorySlots[n].length);
                pos += inventorySlots[n].length;
                System.arraycopy(backupBytes, pos, itemCounts[n], 0, itemCounts[n].length);
                pos += itemCounts[n].length;
            }

            for (n = 0; n < animationTable.length; ++n) {
                if (fullLoad == 0 && mode != 1) {
                    animationTable[n][16] = (short)(backupBytes[pos++] & 255);
                } else {
                    ++pos;
                }

                // A flag of 1 sets entry 1 to -1. Any other value leaves it as it was.
                if (mode != 1 && backupBytes[pos] == 1) {
                    animationTable[n][1] = -1;
                }

                ++pos;
            }

            // Both helpers take the current offset and return the offset after their data.
            pos = unpackMapData(backupBytes, pos, false);
            pos = transferSlotData(backupBytes, pos, false);
            if (mode == 2) {
                bufferDirty = true;

                int p;
                // This assumes frameTimers is no longer than activeEntities.
                for (p = 0; p < frameTimers.length; ++p) {
                    activeEntities[p].attributes[7] = frameTimers[p];
                }

            } else if (fullLoad != 0) {
                // playerIndex is swapped only for the buildSave call and restored afterwards.
                n = playerIndex;
                if (mode != 1) {
                    playerIndex = indexOfSpriteId(n);
                }

                buildSave(true, 0);
                playerIndex = n;
            } else {
                System.arraycopy(backupBytes, pos, cellFlags, 0, cellFlags.length);
                pos += cellFlags.length;
                slot = 0;

                int p;
                int q;
                // one bit per door in the current cell
                for (p = 0; p < doors.length; ++p) {
                    if (doors[p] != null) {
                        for (q = 0; q < doors[p].length; ++q) {
                            if (p == currentX && q == currentY && doors[p][q] != null) {
                                for (n = 0; n < doors[p][q].length; ++n) {
                                    if (p == currentX && q == currentY) {
                                        // Door bits are read lowest bit first, one bit per door of
                                        // the current cell, eight to a byte. For example, 11 doors
                                        // use bits 0 to 7 of one byte and bits 0 to 2 of the next.
                                        if ((backupBytes[pos] & 1 << slot) != 0) {
                                            doors[p][q][n].attributes[8] = 1;
                                        } else {
                                            doors[p][q][n].attributes[8] = 0;
                                        }
                                    }

                                    ++slot;
                                    if (slot >= 8) {
                                        slot = 0;
                                        ++pos;
                                    }
                                }
                            }
                        }
                    }
                }

                // A partly used byte is still consumed, so the next bit list starts on a fresh
                // byte.
                if (slot > 0) {
                    ++pos;
                }

                slot = 0;

                // a cleared bit marks a background entity as gone
                for (p = 0; p < backgroundEntities.length; ++p) {
                    if (backgroundEntities[p] != null) {
                        for (q = 0; q < backgroundEntities[p].length; ++q) {
                            if (p == currentX && q == currentY && backgroundEntities[p][q] != null) {
                                for (n = 0; n < backgroundEntities[p][q].length; ++n) {
                                    if (p == currentX && q == currentY && (backupBytes[pos] & 1 << slot) == 0) {
                                        backgroundEntities[p][q][n].attributes[16] |= 1024;
                                        // attributes[9] is held at -1 only for the state 101
                                        // change and is restored before initEntity runs.
                                        int savedState = backgroundEntities[p][q][n].attributes[9];
                                        backgroundEntities[p][q][n].attributes[9] = -1;
                                        Entity.setAction(backgroundEntities[p][q][n], 101);
                                        backgroundEntities[p][q][n].attributes[9] = savedState;
                                        Entity.initEntity(backgroundEntities[p][q][n]);
                                        Entity.refreshEntity(backgroundEntities[p][q][n]);
                                        Entity.setAction(backgroundEntities[p][q][n], -1);
                                    }

                                    ++slot;
                                    if (slot >= 8) {
                                        slot = 0;
                                        ++pos;
                                    }
                                }
                            }
                        }
                    }
                }

                if (slot > 0) {
                    ++pos;
                }

                for (p = 0; p < entityGridCopy.length; ++p) {
                    if (entityGridCopy[p] != null) {
                        for (q = 0; q < entityGridCopy[p].length; ++q) {
                            if (p == currentX && q == currentY && entityGridCopy[p][q] != null) {
                                for (n = 0; n < entityGridCopy[p][q].length; ++n) {
                                    if (p == currentX && q == currentY) {
                                        Entity gridEntity;
                                        (gridEntity = entityGridCopy[p][q][n]).attributes[28] = 0;
                                        // Each grid entity takes exactly one byte. The top bit
                                        // sets attributes[20], and the low seven bits give a
                                        // count.
                                        if ((backupBytes[pos] & 128) != 0) {
                                            gridEntity.attributes[20] = 1;
                                        } else {
                                            gridEntity.attributes[20] = 0;
                                            entityGridCopy[p][q][n].position.setAnimation(entityGridCopy[p][q][n].attributes[4]);
                                            gridEntity.attributes[28] = 7;
                                        }

                                        byte count = (byte)extractBits(backupBytes[pos], 127);
                                        // Each counted step sets one more bit from bit 3 upward.
                                        // For example, a count of 3 ORs in 56, so with the top bit
                                        // clear attributes[28] becomes 63.
                                        for (int bitIndex = 0; bitIndex < count; bitIndex++) {
                                            gridEntity.attributes[28] |= (8 << bitIndex);
                                        }
                                    }
                                    ++pos;
                                }
                            }
                        }
                    }
                }

                // lowest bit of the x value clear means the unit was removed
                for (p = 0; p < effectUnits.length; ++p) {
                    if (effectUnits[p] != null) {
                        for (q = 0; q < effectUnits[p].length; ++q) {
                            if (effectUnits[p][q] != null) {
                                for (n = 0; n < effectUnits[p][q].length; ++n) {
                                    Entity unit = effectUnits[p][q][n];
                                    short rawX = readShort(backupBytes, pos);
                                    pos += 2;
                                    short rawY = readShort(backupBytes, pos);
                                    pos += 2;
                                    boolean state = (rawX & 1) == 0;
                                    int cellX = rawX >> 1;
                                    if (state) {
                                        Entity.removeEntity(unit);
                                    }

                                    unit.position.setPosition(cellX * 8, rawY * 8);
                                }
                            }
                        }
                    }
                }

                for (p = 0; p < buildingMap.length; ++p) {
                    if (buildingMap[p] != null) {
                        for (q = 0; q < buildingMap[p].length; ++q) {
                            if (p == currentX && q == currentY && buildingMap[p][q] != null) {
                                for (n = 0; n < buildingMap[p][q].length; ++n) {
                                    Entity building;
                                    // Only buildings whose attributes[21] is 1 consume 7 bytes.
                                    // Setting it to 255 afterwards means a later load skips them.
                                    if (p == currentX && q == currentY && (building = buildingMap[p][q][n]).attributes[21] == 1) {
                                        building.position.setX(readShort(backupBytes, pos));
                                        pos += 2;
                                        building.position.setY(readShort(backupBytes, pos));
                                        pos += 2;
                                        building.attributes[23] = extractBits(backupBytes[pos], 15);
                                        // Masks 15 and 240 split one byte between two attributes.
                                        building.attributes[24] = extractBits(backupBytes[pos], 240);
                                        ++pos;
                                        building.attributes[9] = extractBits(backupBytes[pos], 15);
                                        building.attributes[17] = extractBits(backupBytes[pos], 240);
                                        ++pos;
                                        building.attributes[8] = backupBytes[pos];
                                        ++pos;
                                        building.attributes[21] = 255;
                                    }
                                }
                            }
                        }
                    }
                }

                for (p = 0; p < entityGrid.length; ++p) {
                    if (entityGrid[p] != null) {
                        for (q = 0; q < entityGrid[p].length; ++q) {
                            if (p == currentX && q == currentY && entityGrid[p][q] != null) {
                                for (n = 0; n < entityGrid[p][q].length; ++n) {
                                    if (p == currentX && q == currentY) {
                                        // Type 25 skips one byte, type 20 reads two, and other
                                        // types read none, so the stream depends on the entity
                                        // types present.
                                        if (entityGrid[p][q][n].type == 25) {
                                            ++pos;
                                        } else if (entityGrid[p][q][n].type == 20) {
                                            entityGrid[p][q][n].attributes[0] = backupBytes[pos];
                                            ++pos;
                                            entityGrid[p][q][n].attributes[4] = backupBytes[pos];
                                            ++pos;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    }
    
    /**
     * Saves the game into backupBytes in two passes: a sizing pass that computes the record
     * length, then a write pass. Each size term has to match what the write pass emits, because
     * every section is written at the running offset with no length prefix.
     */
    static void buildSave(final boolean regenerate, int mode) {
        // The sizing pass runs only when the buffer must be rebuilt or checked: on regenerate,
        // with no buffer, in mode 2, or after bufferDirty was set.
        if (regenerate || backupBytes == null || mode == 2 || bufferDirty) {
            // A dirty buffer is dropped here. In mode 2 that makes the next check return without
            // saving.
            if (bufferDirty) {
                backupBytes = null;
                bufferDirty = false;
            }
            // Mode 2 only refreshes an existing buffer. It never allocates one.
            if (mode == 2) {
                if (regenerate || backupBytes == null) {
                    return;
                }
            }
            // 初始化 "doors" 相关字节大小
            int totalDoorBits = 0;
            for (int i = 0; i < doors.length; ++i) {
                if (doors[i] != null) {
                    for (int j = 0; j < doors[i].length; ++j) {
                        if (doors[i][j] != null) {
                            totalDoorBits += doors[i][j].length;
                        }
                    }
                }
            }
            // Doors take one bit each, rounded up to whole bytes. For example, 13 doors need 13/8
            // = 1 byte plus 1 for the remainder, so 2 bytes.
            final int doorBytes = totalDoorBits / 8 + ((totalDoorBits % 8 > 0) ? 1 : 0);

            // 初始化 "inventorySlots" 和 "itemCounts" 相关字节大小
            int itemBytes = 0;
            for (int i = 0; i < inventorySlots.length; ++i) {
                itemBytes += inventorySlots[i].length;
                itemBytes += itemCounts[i].length;
            }

            // 初始化 "backgroundEntities" 相关字节大小
            int totalBackgroundBits = 0;
            for (int i = 0; i < backgroundEntities.length; ++i) {
                if (backgroundEntities[i] != null) {
                    for (int j = 0; j < backgroundEntities[i].length; ++j) {
                        if (backgroundEntities[i][j] != null) {
                            totalBackgroundBits += backgroundEntities[i][j].length;
                        }
                    }
                }
            }
            final int backgroundBytes = totalBackgroundBits / 8 + ((totalBackgroundBits % 8 > 0) ? 1 : 0);

            // 初始化 "effectUnits" 相关字节大小
            int totalEffectBytes = 0;
            for (int i = 0; i < effectUnits.length; ++i) {
                if (effectUnits[i] != null) {
                    for (int j = 0; j < effectUnits[i].length; ++j) {
                        if (effectUnits[i][j] != null) {
                            totalEffectBytes += effectUnits[i][j].length;
                        }
                    }
                }
            }
            // Each effect unit is written as two shorts, so it takes 4 bytes.
            final int effectBytes = totalEffectBytes << 2;

            // 初始化 "entityGridCopy" 相关字节大小
            int gridCopyBytes = 0;
            for (int i = 0; i < entityGridCopy.length; ++i) {
                if (entityGridCopy[i] != null) {
                    for (int j = 0; j < entityGridCopy[i].length; ++j) {
                        if (entityGridCopy[i][j] != null) {
                            gridCopyBytes += entityGridCopy[i][j].length;
                        }
                    }
                }
            }

            // 初始化 "buildingMap" 相关字节大小
            int totalBuildingBits = 0;
            for (int i = 0; i < buildingMap.length; ++i) {
                if (buildingMap[i] != null) {
                    for (int j = 0; j < buildingMap[i].length; ++j) {
                        if (buildingMap[i][j] != null) {
                            for (int k = 0; k < buildingMap[i][j].length; ++k) {
                                if (i == currentX && j == currentY
                                    && buildingMap[i][j][k].attributes[21] == 1) {
                                    ++totalBuildingBits;
                                }
                            }
                        }
                    }
                }
            }
            // Each building with attributes[21] == 1 in the current cell takes 7 bytes: two shorts
            // for x and y, then two nibble-packed bytes and one plain byte.
            final int buildingBytes = totalBuildingBits * 7;

            // 初始化 "entityGrid" 相关字节大小
            int gridBytes = 0;
            for (int i = 0; i < entityGrid.length; ++i) {
                if (entityGrid[i] != null) {
                    for (int j = 0; j < entityGrid[i].length; ++j) {
                        if (entityGrid[i][j] != null) {
                            for (int k = 0; k < entityGrid[i][j].length; ++k) {
                                // In the current cell, a type 25 entry reserves 1 byte and a type
                                // 20 entry reserves 2. Every other entry reserves nothing, which
                                // matches the entityGrid write loop below.
                                if (i != currentX || j != currentY
                                    || entityGrid[i][j][k].type != 25) {
                                    if (i == currentX && j == currentY
                                        && entityGrid[i][j][k].type == 20) {
                                        ++gridBytes;
                                        ++gridBytes;
                                    }
                                }
                                else {
                                    ++gridBytes;
                                }
                            }
                        }
                    }
                }
            }

            // 总字节数
            int combinedSize = routeTimeout + 13 + 11 * activeEntities.length + (animationTable.length << 1)
                + doorBytes + itemBytes;
            // The combinedSize line reserves 11 bytes per active entity (five single bytes plus
            // three shorts, as written below) and 2 bytes per animation-table row.
            int sizeLayers = 0;
            // The first layer counts 4 bytes and each later layer counts 2.
            for (int i = 0; i < warpTargets.length; ++i) {
                switch (i) {
                    case 0: {
                        sizeLayers += 4;
                        break;
                    }
                    default: {
                        sizeLayers += 2;
                        break;
                    }
                }
            }
            combinedSize += sizeLayers + backgroundBytes + effectBytes + cellFlags.length + gridCopyBytes + buildingBytes + gridBytes;

            // 统计符合条件的动画表返回的字节数
            int refCount = 0;
            // Counts, for each animation row of kind 9, the rows whose column 17 matches the left
            // or right reference's group and that resolve through findObjectByType. The result is
            // reserved once per mapData entry.
            for (int i = 0; i < animationTable.length; ++i) {
                if (animationTable[i][0] == 9) {
                    int leftRef = animationTable[i][11];
                    int rightRef = animationTable[i][12];
                    if (remapTable != null) {
                        leftRef = mapValue(remapTable, leftRef);
                        rightRef = mapValue(remapTable, rightRef);
                    }
                    if (leftRef != -1 || rightRef != -1) {
                        for (int j = 0; j < animationTable.length; ++j) {
                            int refIndex = -1;
                            if ((leftRef != -1 && animationTable[j][17] == animationTable[leftRef][17])
                                || (rightRef != -1 && animationTable[j][17] == animationTable[rightRef][17])) {
                                int tableIndex = j;
                                if (remapTable != null) {
                                    tableIndex = remapTable[tableIndex][0];
                                }
                                refIndex = findObjectByType(tableIndex, remapTable == null);
                            }
                            if (refIndex != -1) {
                                ++refCount;
                            }
                        }
                    }
                }
            }
            combinedSize += refCount * mapData.length;

            // 最终的字节数
            final int finalSize = combinedSize + ((loadedRounds.length * loadedRounds[0].length) + 2);

            // 分配内存
            if (mode == 2 && backupBytes != null && finalSize > backupBytes.length) {
                // In mode 2, an existing buffer smaller than the computed size is left alone and
                // nothing is saved.
                return;
            }
            // A new array is made only on regenerate or when there is no buffer. Otherwise the
            // existing array is reused.
            if (regenerate || backupBytes == null) {
                backupBytes = new byte[finalSize];
            }
        }
        
        // Mode 2 loads level 1 first and is then saved as mode 0, so the cell sections below are
        // written as well.
        if (mode == 2) {
            loadLevel(1);
            mode = 0;
        }
        // From here on, the order of writes is the record format. Moving or resizing any section
        // shifts every later one.
        int pos = 0;
        
        // 写入savedItems
        for (int i = 0; i < 3; ++i)
            for (int j = 0; j < 16; ++j)
                backupBytes[pos++] = savedItems[i][0][j];
        
        // 写入savedItemCounts
        for (int i = 0; i < 3; ++i)
            for (int j = 0; j < 16; ++j)
                backupBytes[pos++] = savedItemCounts[i][0][j];
        
        // 写入savedHealth
        for (int i = 0; i < 3; ++i)
            pos = writeShort(backupBytes, pos, (short)savedHealth[i]);
        
        // 写入savedWeaponData
        for (int i = 0; i < 3; ++i)
            for (int j = 0; j < 100; ++j)
                backupBytes[pos++] = savedWeaponData[i][0][j];
        
        // 写入savedWeapons
        for (int i = 0; i < 3; ++i)
            backupBytes[pos++] = savedWeapons[i];
        
        // 写入Entity.globalState
        backupBytes[pos++] = (byte)Entity.globalState;
        
        // 写入模式
        backupBytes[pos++] = (byte)mode;
        
        // 写入checkpoint
        backupBytes[pos++] = (byte)checkpoint;
        
        // 写入pendingValue
        backupBytes[pos++] = (byte)pendingValue;
        
        // 写入playerIndex
        backupBytes[pos++] = (byte)playerIndex;
        
        // 写入baseX
        backupBytes[pos++] = (byte)baseX;
        
        // 写入0
        pos = writeInt(backupBytes, pos, 0);
        
        // 写入Entity.globalValue
        pos = writeInt(backupBytes, pos, Entity.count);

        // 写入活动实体信息
        // Each active entity takes 11 bytes: attributes 26, 27, 28, 29 and 11 as single bytes,
        // then x, y and attributes[7] as shorts.
        for (int i = 0; i < activeEntities.length; ++i) {
            backupBytes[pos++] = (byte)activeEntities[i].attributes[26];
            backupBytes[pos++] = (byte)activeEntities[i].attributes[27];
            backupBytes[pos++] = (byte)activeEntities[i].attributes[28];
            backupBytes[pos++] = (byte)activeEntities[i].attributes[29];
            backupBytes[pos++] = (byte)activeEntities[i].attributes[11];
            // 暂时加上偏移量，写入后再减回
            if (activeEntities[i].attributes[7] <= 0) {
                activeEntities[i].position.x += transitionX;
                activeEntities[i].position.y += moveCount;
            }
            // Positions are fixed point with 14 fractional bits, so only whole pixels are stored.
            // For example, x = 81920 is saved as 5.
            pos = writeShort(backupBytes, pos, (short)(activeEntities[i].position.x >> 14));
            pos = writeShort(backupBytes, pos, (short)(activeEntities[i].position.y >> 14));
            pos = writeShort(backupBytes, pos, (short)activeEntities[i].attributes[7]);
            // This uses the same test as the offset step above, and attributes[7] does not change
            // in between. That pairing puts the position back to its in-memory value, and it must
            // be kept if either test is edited.
            if (activeEntities[i].attributes[7] <= 0) {
                activeEntities[i].position.x -= transitionX;
                activeEntities[i].position.y -= moveCount;
            }
        }
        
        // 写入物品状态
        for (int i = 0; i < inventorySlots.length; ++i) {
            // Each index writes its inventorySlots row and then its itemCounts row, matching itemBytes.
            System.arraycopy(inventorySlots[i], 0, backupBytes, pos, inventorySlots[i].length);
            pos += inventorySlots[i].length;
            System.arraycopy(itemCounts[i], 0, backupBytes, pos, itemCounts[i].length);
            pos += itemCounts[i].length;
        }
        
        // 写入animationTable相关信息
        for (int i = 0; i < animationTable.length; ++i) {
            // Two bytes per animation row: column 16 truncated to a byte, then 1 if column 1 is
            // negative, else 0.
            backupBytes[pos++] = (byte)animationTable[i][16];
            backupBytes[pos++] = (byte)((animationTable[i][1] < 0) ? 1 : 0);
        }

        // Both helpers take the offset and return the next one. Each must advance it by exactly
        // the amount the sizing pass reserved.
        pos = unpackMapData(backupBytes, pos, true);

        pos = transferSlotData(backupBytes, pos, true);

        // The mode byte written above tells a reader whether these cell sections follow.
        if (mode == 0) {
            // 将 cellFlags 的数据写入备份字节数组
            System.arraycopy(cellFlags, 0, backupBytes, pos, cellFlags.length);
            pos += cellFlags.length;
            int bit = 0;

            // doors 位数据处理
            for (int i = 0; i < doors.length; ++i) {
                if (doors[i] != null) {
                    for (int j = 0; j < doors[i].length; ++j) {
                        // Only the current cell (currentX, currentY) is written here.
                        if (i == currentX && j == currentY && doors[i][j] != null) {
                            for (int k = 0; k < doors[i][j].length; ++k) {
                                // Bits are packed starting from the lowest bit. Each bit is
                                // explicitly set or cleared, because a reused buffer still holds
                                // the previous save's bits.
                                if (doors[i][j][k].attributes[8] != 0) {
                                    backupBytes[pos] |= (byte)(1 << bit);
                                }
                                else {
                                    backupBytes[pos] &= (byte)~(1 << bit);
                                }
                                if (++bit >= 8) {
                                    bit = 0;
                                    ++pos;
                                }
                            }
                        }
                    }
                }
            }
            // 未满一字节的剩余位也占一个字节
            if (bit > 0) {
                ++pos;
            }
            bit = 0;

            // backgroundEntities 数据处理
            for (int i = 0; i < backgroundEntities.length; ++i) {
                if (backgroundEntities[i] != null) {
                    for (int j = 0; j < backgroundEntities[i].length; ++j) {
                        if (i == currentX && j == currentY && backgroundEntities[i][j] != null) {
                            for (int k = 0; k < backgroundEntities[i][j].length; ++k) {
                                // The bit is set when flag 0x40 is clear, so the stored sense is
                                // inverted.
                                if ((backgroundEntities[i][j][k].attributes[16] & 0x40) == 0x0) {
                                    backupBytes[pos] |= (byte)(1 << bit);
                                }
                                else {
                                    backupBytes[pos] &= (byte)~(1 << bit);
                                }
                                if (++bit >= 8) {
                                    bit = 0;
                                    ++pos;
                                }
                            }
                        }
                    }
                }
            }
            // 未满一字节的剩余位也占一个字节
            if (bit > 0) {
                ++pos;
            }

            // entityGridCopy 数据处理
            for (int i = 0; i < entityGridCopy.length; ++i) {
                if (entityGridCopy[i] != null) {
                    for (int j = 0; j < entityGridCopy[i].length; ++j) {
                        if (i == currentX && j == currentY && entityGridCopy[i][j] != null) {
                            for (int k = 0; k < entityGridCopy[i][j].length; ++k) {
                                // The byte is zeroed first. The top bit then holds attributes[20]
                                // == 1 and the low 7 bits hold run.
                                backupBytes[pos] = 0;
                                final Entity copy = entityGridCopy[i][j][k];
                                if (copy.attributes[20] == 1) {
                                    backupBytes[pos] |= -128;
                                }
                                else {
                                    backupBytes[pos] &= 127;
                                }
                                int run = 0;
                                // run counts consecutive set bits of attributes[28] starting at
                                // bit 3, capped at 6. For example, 0x18 (bits 3 and 4 set) gives
                                // 2, and 0x10 gives 0.
                                while (run < 6 && (copy.attributes[28] & 8 << run) != 0x0) {
                                    ++run;
                                }
                                backupBytes[pos] = (byte)insertBits(backupBytes[pos], 127, run);
                                ++pos;
                            }
                        }
                    }
                }
            }

            // effectUnits 位置数据处理
            for (int i = 0; i < effectUnits.length; ++i) {
                if (effectUnits[i] != null) {
                    for (int j = 0; j < effectUnits[i].length; ++j) {
                        if (effectUnits[i][j] != null) {
                            for (int k = 0; k < effectUnits[i][j].length; ++k) {
                                final Entity unit = effectUnits[i][j][k];
                                // Stored as 8-pixel tile coordinates. For example, pixel 13 gives
                                // tile 1.
                                int tileX = (unit.position.x >> 14) / 8;
                                int tileY = (unit.position.y >> 14) / 8;
                                // In gameState 2 the position is rounded to the nearest tile: (13
                                // + 4) / 8 = 2.
                                if (gameState == 2) {
                                    tileX = ((unit.position.x >> 14) + 4) / 8;
                                    tileY = ((unit.position.y >> 14) + 4) / 8;
                                }
                                // The tile x is shifted left one bit, and the low bit is 1 when
                                // attributes[4] != 3. For example, tile 5 with type 3 is stored as
                                // 10, and otherwise as 11.
                                int packedX = tileX << 1;
                                if (unit.attributes[4] != 3) {
                                    packedX |= 0x1;
                                }
                                pos = writeShort(backupBytes, pos, (short)packedX);
                                pos = writeShort(backupBytes, pos, (short)tileY);
                            }
                        }
                    }
                }
            }

            // buildingMap 数据处理
            for (int i = 0; i < buildingMap.length; ++i) {
                if (buildingMap[i] != null) {
                    for (int j = 0; j < buildingMap[i].length; ++j) {
                        if (buildingMap[i][j] != null) {
                            for (int k = 0; k < buildingMap[i][j].length; ++k) {
                                if (i == currentX && j == currentY) {
                                    final Entity building = buildingMap[i][j][k];
                                    if (building.attributes[21] == 1) {
                                        pos = writeShort(backupBytes, pos, (short)(building.position.x >> 14));
                                        pos = writeShort(backupBytes, pos, (short)(building.position.y >> 14));
                                        // Masks 15 and 240 place attributes[23] and [9] in the low
                                        // nibble and [24] and [17] in the high nibble of their
                                        // bytes.
                                        backupBytes[pos] = (byte)insertBits(backupBytes[pos], 15, building.attributes[23]);
                                        backupBytes[pos] = (byte)insertBits(backupBytes[pos], 240, building.attributes[24]);
                                        ++pos;
                                        backupBytes[pos] = (byte)insertBits(backupBytes[pos], 15, building.attributes[9]);
                                        backupBytes[pos] = (byte)insertBits(backupBytes[pos], 240, building.attributes[17]);
                                        ++pos;
                                        // attributes[8] is truncated to one byte.
                                        backupBytes[pos] = (byte)building.attributes[8];
                                        ++pos;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // entityGrid 数据处理
            for (int i = 0; i < entityGrid.length; ++i) {
                if (entityGrid[i] != null) {
                    for (int j = 0; j < entityGrid[i].length; ++j) {
                        if (entityGrid[i][j] != null) {
                            for (int k = 0; k < entityGrid[i][j].length; ++k) {
                                // A type 25 entry in the current cell skips its reserved byte
                                // without writing it.
                                if (i != currentX || j != currentY || entityGrid[i][j][k].type != 25) {
                                    if (i == currentX && j == currentY
                                        && entityGrid[i][j][k].type == 20) {

                                        backupBytes[pos] = (byte)entityGrid[i][j][k].attributes[0];
                                        ++pos;
                                        backupBytes[pos] = (byte)entityGrid[i][j][k].attributes[4];
                                        ++pos;
                                    }
                                }
                                else {
                                    ++pos;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // 保存记录
        saveRecord(2, backupBytes);

        // These run only after the record has been handed to saveRecord.
        savedGame = 1;
        saveState();
    }
    
    /**
     * Empties the draw queue. With clearSlots set, it also nulls every slot so no stale references remain.
     */
    private static void resetQueue(final boolean clearSlots) {
        entityCount = 0;
        autoMove = false;
        if (clearSlots) {
            for (int i = 0; i < enemies.length; ++i) {
                enemies[i] = null;
            }
        }
    }
    
    /**
     * Adds an entity to the draw queue and computes its sortKey first. Type 3 with attributes[12]
     * == 101 is never queued.
     */
    private static void queueEntity(final Entity entity) {
        if (entity.type == 3 && entity.attributes[12] == 101) {
            return;
        }
        // The queue holds at most 30 entities. Any beyond that are dropped silently, so
        // enemies needs at least 30 slots.
        if (entityCount < 30) {
            if (entity == player) {
                Entity.computePlayerSortKey(entity);
            }
            else if (entity.type == 10 && entity.attributes[7] == 1) {
                // Adding 160 rows and 128 pixels sorts this entity after anything up to 160 rows
                // below it.
                entity.sortKey = ((entity.position.y >> 14) + 160 << 8) + (entity.position.x >> 14) + 128;
            }
            else if (entity.type != -100) {
                if (entity.type == 14 && entity.attributes[1] >= 0) {
                    // Sorts directly after the back sprite it refers to, using that sprite's key
                    // plus 1.
                    entity.sortKey = (backSprites[currentX][currentY][entity.attributes[1]].position.y >> 14 << 8) + (backSprites[currentX][currentY][entity.attributes[1]].position.x >> 14) + 1;
                }
                else if (entity.type == -200 && entity.attributes[1] == 3) {
                    // Key 0 puts this entity before everything else with a non-negative key.
                    entity.sortKey = 0;
                }
                else if (entity.type == 3) {
                    Entity.computeType3SortKey(entity);
                }
                else if (entity.type != 18) {
                    if (entity.type == 9) {
                        Entity.prepareType9SortKey(entity);
                        Entity.computeType9SortKey(entity);
                    }
                    else {
                        // Row in the high bits, column in the low 8 bits, so drawing goes by y and
                        // then x. For example, y = 10 and x = 40 give 2600. The ordering holds
                        // while x stays below 256.
                        entity.sortKey = (entity.position.y >> 14 << 8) + (entity.position.x >> 14);
                    }
                }
            }
            enemies[entityCount++] = entity;
            // autoMove is set if any queued entity is a selectable building.
            if (isSelectableBuilding(entity)) {
                autoMove = true;
            }
        }
    }
    
    // 按 sortKey 快速排序
    private static void sortByKey(final Entity[] list, int low, final int high) {
        // Quicksort by ascending sortKey over the inclusive range low..high, with the middle element as
        // pivot. Every slot in the range must be non-null.
        while (true) {
            int left = low;
            int right = high;
            int pivot = list[low + high >> 1].sortKey;
            while (true) {
                if (left < high && list[left].sortKey < pivot) {
                    ++left;
                }
                else {
                    while (right > low && list[right].sortKey > pivot) {
                        --right;
                    }
                    if (left <= right) {
                        final Entity entity = list[left];
                        list[left] = list[right];
                        list[right] = entity;
                        ++left;
                        --right;
                    }
                    if (left >= right) {
                        break;
                    }
                    continue;
                }
            }
            // It recurses into the left part and loops on the right part, which limits recursion
            // depth.
            if (low < right) {
                sortByKey(list, low, right);
            }
            if (high <= left) {
                break;
            }
            low = left;
        }
    }
    
    /**
     * With includeObjects false, type 3 entities fail the last filter clause and are never queued through this
     * call.
     */
    private static void queueEntities(final Entity[] list, final int count) {
        processEntities(list, count, false);
    }
    
    /**
     * Queues the first count entries of list that pass the filter. A null list queues nothing.
     */
    private static void processEntities(final Entity[] list, final int count, final boolean includeObjects) {
        if (list != null) {
            for (int i = 0; i < count; ++i) {
                if (isUnitOnScreen(list[i])) {
                    // To pass, an entry must be on screen, and either have status other than -100
                    // and be visible, or be type 3 in cell (0, 3) or (0, 6). Types 1, 0 and 14
                    // must also belong to the current cell, and type 14 needs attributes[8] != 0.
                    if (((list[i].status != -100 && isVisible(list[i])) || (list[i].type == 3 && (currentY == 6 || currentY == 3) && currentX == 0)) && (!(list[i].type == 1 && (list[i].attributes[23] != currentX || list[i].attributes[24] != currentY)) && !(list[i].type == 0 && (list[i].attributes[26] != currentX || list[i].attributes[27] != currentY)) && (list[i].type != 14 || (list[i].attributes[8] != 0 && list[i].attributes[14] == currentX && list[i].attributes[15] == currentY)) && (list[i].type != 3 || (includeObjects && list[i].attributes[12] != -1)))) {
                        queueEntity(list[i]);
                    }
                }
            }
        }
    }
    
    /**
     * Draws the tiles inside the pixel rectangle rect = {x0, y0, x1, y1}. When withCutoff is set, tiles
     * whose bit 0x1 is set are also drawn, limited by a cutoff row derived from y.
     */
    static void drawTileLayer(final Graphics graphics, final int[] rect, final int y, final boolean withCutoff) {
        if (rect != null)  {
            // Pixel bounds become 8-pixel tile indices. For example, 16..47 covers tiles 2..5.
            final int left = rect[0] / 8;
            final int top = rect[1] / 8;
            final int right = rect[2] / 8;
            final int bottom = rect[3] / 8;
            int cutoffRow = -1;
            // Finds cutoffRow by scanning outward from the center column on row y/8 for
            // occupancy bit 0x1. If nothing is found it defaults to y/8 + 1, and it moves one row
            // lower if the next row is also occupied.
            if (withCutoff) {
                cutoffRow = y / 8 + 1;
                // Half the width in tiles, rounded up. For example, a span of 5 gives 3.
                final int halfWidth = (right - left >> 1) + (((right - left) % 2 == 0) ? 0 : 1);
                final int center = left + halfWidth;
                final int row = y / 8;
                int i = 0;
                while (i <= halfWidth) {
                    if ((getOccupancy(center - i, row) & 0x1) == 0x0 && (getOccupancy(center + i, row) & 0x1) == 0x0) {
                        ++i;
                    }
                    else {
                        cutoffRow = row;
                        if ((getOccupancy(center - i, cutoffRow + 1) & 0x1) != 0x0 || (getOccupancy(center + i, cutoffRow + 1) & 0x1) != 0x0) {
                            ++cutoffRow;
                            break;
                        }
                        break;
                    }
                }
            }

            // Rows are drawn from bottom to top.
            int j = bottom;
            while ( j >= top) {
                for (int k = left; k <= right; ++k) {
                    // The rectangle may extend past the map, so out-of-range tiles are skipped.
                    if (k >= 0 && k < blockStates.length && j >= 0 && j < blockStates[k].length) {

                        int runEnd = -1;
                        if (withCutoff) {
                            runEnd = j;
                            // runEnd ends at the first row at or below j in this column without bit
                            // 0x1.
                            while ( j <= bottom && runEnd < blockStates[k].length && ( blockStates[k][runEnd] & 0x1) != 0x0) {
                                ++runEnd;
                            }
                        }
                        // A tile is drawn if bit 0x2 is set. With withCutoff, it is also drawn if it has
                        // bit 0x1, is not marked 0x44, its run reaches cutoffRow, and y is above row cutoffRow.
                        if (( blockStates[k][j] & 0x2) == 0x0 && (!withCutoff || ( blockStates[k][j] & 0x1) == 0x0 || ( blockStates[k][j] & 0x44) == 0x44 || runEnd < cutoffRow || y >= cutoffRow << 3)) {
                            continue;
                        }
                        // The clip is saved, narrowed to the rectangle in screen pixels, and
                        // restored for each tile, so the caller's clip is unchanged afterwards.
                        final int clipX = graphics.getClipX();
                        final int clipY = graphics.getClipY();
                        final int clipWidth = graphics.getClipWidth();
                        final int clipHeight = graphics.getClipHeight();
                        graphics.clipRect(-( cameraX >> 14) + rect[0], -( cameraY >> 14) + rect[1], rect[2] - rect[0], rect[3] - rect[1]);
                        // The mask reads the short as unsigned, so a stored -1 selects frame
                        // 65535.
                        spriteSheets[5].drawFrame(graphics,  spawnGroups[k][j] & 0xFFFF, -( cameraX >> 14) + (k << 3), -( cameraY >> 14) + (j << 3), 0);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                }
                --j;
            }
        }
    }

	private static void drawScene(Graphics graphics, boolean drawHud) {
		if (Entity.highlightEnabled) {
			for (int i = 0; i < entityCount; i++) {
				if (enemies[i].type == 9) {
					Entity.drawHighlight(graphics, enemies[i], true);
				}
			}
		}

		for (int i = 0; i < entityCount; i++) {
			enemies[i].draw(graphics, true);
		}

		if (selectedSlot > -1) {
			// World coordinates carry 14 fractional bits. Subtracting the camera and shifting by
			// 14 gives screen pixels, so 16384 world units equal one pixel.
			spriteSheets[3].drawFrame(graphics, selectedSlot, player.position.x - cameraX >> 14, player.position.y - cameraY >> 14, 0);
		}

		if (Entity.mode >= 6 && Entity.mode <= 9) {
			int buttonSlot = buttonTargets[1];
			boolean hasIcon = getCell(buttonSlot, 22) == 1;
			if (hasIcon) {
				Entity target = bestTarget;
				if (target != null) {
					int[] offsets = getScrollOffsets(target, player);
					int tx = (target.position.x - cameraX >> 14) + offsets[0];
					int ty = (target.position.y - cameraY >> 14) + offsets[1];
					int nodeValue;
					// For a type 3 target with node value 0, 3, 5 or 7 and attribute 12 equal to
					// 8, the marker is placed at the entity centre instead of its position.
					if (target.type == 3
							&& (((nodeValue = getNodeValue(target.attributes[0], 10)) == 0 || nodeValue == 3 || nodeValue == 5 || nodeValue == 7)
									&& target.attributes[12] == 8)) {
						int baseX = offsets[0];
						int baseY = offsets[1];
						int[] centre = Entity.getCenter(target,
								true);
						tx = (centre[0] >> 14) + baseX;
						ty = (centre[1] >> 14) + baseY;
					}

					// The frame cycles 0 to 3 from a counter that advances once per drawn marker.
					// Row 2 is used in mode 9 and row 1 in modes 6 to 8.
					spriteSheets[10].queueFrame(Entity.mode == 9 ? 2 : 1, statIndex++ % 4, tx, ty, 0);
				}
			} else {
				if (bestTarget != null) {
					getScrollOffsets(bestTarget, player);
				}
			}
		}

		if (subState == 0) {
			if (doorReady) {
				sprites[6].x = player.position.x - cameraX;
				sprites[6].y = player.position.y - cameraY;
				sprites[6].draw(graphics);
			}

			if (Entity.mode == 100) {
				sprites[10].x = player.position.x - cameraX;
				sprites[10].y = player.position.y - cameraY;
				sprites[10].draw(graphics);
			}
		}

		if (subState == 1) {
			drawOp(graphics, true);
		}

		if (bonusTimer == 0 && focusEntity != null && gameState == 6 && subState == 0 && Entity.mode != 100 && Entity.mode != 12 && Entity.mode != 11) {
			sprites[1].draw(graphics);
		}

		if (drawHud) {
			drawTransition(graphics);
		}

		if (Entity.counterVisible) {
			setNumberArg(0, Entity.counterValue);
			setNumberArg(1, 4);
			// The colour is saved so that the filled box does not change the colour seen by later
			// drawing.
			int savedColor = graphics.getColor();
			graphics.setColor(3100787);
			graphics.fillRect(88, 30, 40, 14);
			graphics.setColor(savedColor);
			renderPage(graphics, fonts, null, 0, 33, 0, 108, 37, 3);
		}

		graphics.setClip(0, 0, 128, 160);
		if (drawHud) {
			boolean hudFlag = true;
			// The HUD is repainted only when one of these cached values changes or dirtyFlag is
			// already set.
			if (hudPrev != buttonTargets[2] && getCell(buttonTargets[1], FLD_KIND) == 4) {
				hudPrev = buttonTargets[2];
				dirtyFlag = true;
			}

			if (buttonTargets[1] != -1 && hudNext != getCell(buttonTargets[1], FLD_KIND)) {
				hudNext = getCell(buttonTargets[1], FLD_KIND);
				dirtyFlag = true;
			}

			if (hudCursor != player.attributes[7]) {
				hudCursor = player.attributes[7];
				dirtyFlag = true;
			}

			if (Entity.selected != null && Entity.selected.attributes[12] < 101 && gameState == 6 && subState == 0 && isUnitOnScreen(Entity.selected) && Entity.selected.health > 0) {
				Entity.drawStatus(graphics, Entity.selected);
			}

			if (dirtyFlag) {
				// HUD drawing forces canDraw on. The caller's value is put back at the end of this
				// block.
				boolean savedQueueFlag = canDraw;
				canDraw = true;
				dirtyFlag = false;
				drawFlags = 8;
				fonts[0].setPalette(0);
				drawFlags = 8;
				fonts[0].setPalette(0);
				spriteSheets[19].drawFrame(graphics, 0, 0, 160, 0);
				byte[] rect;
				if (buttonTargets[1] != -1) {
					int unitType = getCell(buttonTargets[1], FLD_KIND);
					int cost = getCell(buttonTargets[1], 19);
					int frameFirst = cost + 2;
					int frameFull = cost + 7;
					byte filled = loadedRounds[playerIndex][buttonTargets[1]];
					int count = getCell(buttonTargets[1], 13);
					int iconId = getCell(buttonTargets[1], 12);
					byte[] hdr = spriteSheets[19].getRect(0, 1);
					// X, width and height are read as unsigned bytes. The y byte stays signed and
					// is an offset from 160.
					int iconX = hdr[0] & 255;
					int iconY = 160 + hdr[1];
					int iconW = hdr[2] & 255;
					int iconH = hdr[3] & 255;
					switch (unitType) {
						case 4:
							if (blinkAlt || !hudFlag) {
								rect = spriteSheets[19].getRect(0, 0);
								int originX = 0;
								int originY = 0;
								if (unitType == 4) {
									originX = 2800;
									originY = 2800 - buttonTargets[2];
								}

								drawSpriteLayout(graphics, spriteSheets[19], 17, 0, 16, 0, originX, originY, rect[0] & 255, 160 + rect[1], rect[2] & 255, rect[3] & 255, 0, 0, 0);
							}
							break;
						default:
							if (iconId != -1) {
								drawItemIcon(graphics, iconId, iconX - 3, iconY, iconW, iconH, false, false, true, true);
								setNumberArg(0, countItem(iconId, playerIndex));
								drawTextBlock(graphics, fonts, null, 0, 9, 0, iconX, iconY - 2, iconW, iconH, 0, 40);
								if (loadedRounds[playerIndex][buttonTargets[1]] == 0 && weaponBlinkTimer == -1) {
									weaponBlinkTimer = allocTimer();
								}

								rect = spriteSheets[19].getRect(0, 0);
								// The pips are centred in the rect. Example: width 40, cell width
								// 6 and 4 charges give a total of 24, a gap of 16 and a start of
								// 8, before the extra 3-pixel shift.
								int[] bounds = getTileBounds(spriteSheets[19], frameFirst);
								int cellW = bounds[2] - bounds[0];
								int totalW = cellW * count;
								int gap = rect[2] - totalW;
								int start = gap / 2;

								// one empty slot frame per charge, overlaid with a full frame for each filled one
								for (int slot = 0; slot < count; slot++) {
									int slotX = rect[0] + cellW * slot + start + 3;
									spriteSheets[19].drawFrame(graphics, frameFirst, slotX, 160 + rect[1], 0);
									if (slot < filled) {
										spriteSheets[19].drawFrame(graphics, frameFull, slotX, 160 + rect[1], 0);
									}
								}
							}
							break;
					}

					int statusIcon = getCell(buttonTargets[1], FLD_TEMPLATE_ID);
					rect = spriteSheets[19].getRect(0, 2);
					drawItemIcon(graphics, statusIcon, (rect[0] & 255) - 3, 160 + rect[1], rect[2] & 255, rect[3] & 255, false, false, true, true);
					if (player.attributes[4] != 9) {
						paintText(fonts, null, new byte[] { 42 }, 0, 1, -4 + (rect[0] & 255) + (rect[2] & 255), 160 + rect[1] + ((rect[3] & 255) >> 2));
					}
				}

				spriteSheets[19].drawFrame(graphics, 1, 0, 0, 0);
				int bigUnit = findValuableSlot(playerIndex, 7);
				byte[] portraitRect = spriteSheets[19].getRect(1, 0);
				int portraitX = portraitRect[0] & 255;
				int portraitY = portraitRect[1] & 255;
				int portraitW = portraitRect[2] & 255;
				int portraitH = portraitRect[3] & 255;
				if (bigUnit != -1) {
					drawItemIcon(graphics, inventorySlots[playerIndex][bigUnit], portraitX - 3, portraitY, portraitW, portraitH, false, false, true, true);
					if (stackLimits[animationTable[inventorySlots[playerIndex][bigUnit]][17]] > 1) {
						setNumberArg(0, countItem(inventorySlots[playerIndex][bigUnit], playerIndex));
						drawTextBlock(graphics, fonts, null, 0, 9, 0, portraitX, portraitY, portraitW, portraitH, 0, 40);
					}

					if (hudFlag) {
						rect = spriteSheets[19].getRect(1, 2);
						int badgeX = (rect[0] & 255) - 20;
						int badgeY = (rect[1] & 255) + 13;
						int badgeW = rect[2] & 255;
						int badgeH = rect[3] & 255;
						drawTextBlock(graphics, fonts, null, 0, 37, 0, badgeX, badgeY, badgeW, badgeH, 0, 20);
					}
				}

				rect = spriteSheets[19].getRect(1, 1);
				int barX = rect[0] & 255;
				int barY = rect[1] & 255;
				int barFrame = actionTable[player.attributes[4]][0];
				spriteSheets[6].drawFrame(graphics, barFrame, barX, barY, 0);
				rect = spriteSheets[19].getRect(1, 3);
				int panelX = rect[0] & 255;
				int panelY = rect[1] & 255;
				int panelW = rect[2] & 255;
				int panelH = rect[3] & 255;
				int panelKind = player.attributes[4];
				int panelFrame = actionTable[panelKind][1];
				drawTextBlock(graphics, fonts, null, 9, panelFrame, 0, panelX, panelY, panelW, panelH, 0, 24);
				rect = spriteSheets[19].getRect(1, 4);
				int meterX = (rect[0] & 255) - 10;
				int meterY = (rect[1] & 255) + 2;
				int meterW = (rect[2] & 255) - 2;
				int meterH = rect[3] & 255;
				// meter frame depends on how full the value is
				int meterFrame = 12;
				if (player.attributes[7] < 66) {
					scrollBlinking = true;
					meterFrame = 14;
				} else if (player.attributes[7] < 134) {
					meterFrame = 13;
				}

				spriteSheets[19].drawFrame(graphics, 15, meterX, meterY, 0);
				drawSpriteLayout(graphics, spriteSheets[19], meterFrame, 0, 0, 0, 200, player.attributes[7], meterX, meterY, meterW, meterH, 0, 0, 16);
				drawFlags = 0;
				canDraw = savedQueueFlag;
			}
		}

		if (comboCount > 0) {
			// While the bars are shown the HUD is marked dirty every frame, so it is repainted on
			// the next frame that has drawHud set.
			dirtyFlag = true;
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, comboCount);
			// The bottom bar is one pixel taller than the top one and ends at y = 160.
			graphics.fillRect(0, 160 - comboCount - 1, 128, comboCount + 1);
		}

		if (!allowSkip) {
			drawTextBox(graphics);
		}

		if (confirmed || mapLoaded) {
			drawCursor(graphics);
			drawMenuPanel(graphics);
		}

		switch (subState) {
			case 1:
				drawOp(graphics, false);
				break;
			case 2:
				if (lastExit != null) {
					switch (menuType) {
						case 1:
						case 3:
							drawMenuPanel(graphics);
							break;
						case 7:
							drawCursor(graphics);
							drawMenuPanel(graphics);
							break;
						case 12:
							if (currentState[0] != -1) {
								Sprite sheet = spriteSheets[7];
								Position action = sprites[4 + activePlayer];
								int frame = sheet.animationStarts[action.animationId] + action.cell;
								int offsetY = sheet.offsetsY[frame] - 45;
								int offsetX = sheet.offsetsX[frame] - 50;
								drawFlags = 8;
								fonts[0].setPalette(0);
								switch (currentState[2]) {
									case 12:
									case 13:
									case 14:
									case 19:
										byte[] textRect = sheet.getRect(currentState[2],
												mapAnimFrame(1));
										int textX = (textRect[0] & 255) - offsetX;
										int textY = (textRect[1] & 255) + offsetY;
										short textIndex = animationTable[currentState[1]][5];
										drawTextBlock(graphics, fonts, null, 13, textIndex, 0, textX, textY, textRect[2] & 255, (textRect[3] & 255) + 120, 0, 6);
										break;
								}

								drawFlags = 0;
							}
					}
				}
		}

		for (int i = 0; i < entityGrid.length; i++) {
			if (entityGrid[i] != null) {
				for (int j = 0; j < entityGrid[i].length; j++) {
					if (entityGrid[i][j] != null) {
						for (int k = 0; k < entityGrid[i][j].length; k++) {
							// Triggers are drawn only for the grid cell at (currentX, currentY).
							if (i == currentX && j == currentY) {
								switch (entityGrid[i][j][k].type) {
									case 21:
										Entity.drawTrigger(graphics, entityGrid[i][j][k].attributes);
										break;
									case 22:
										if (i == currentX && j == currentY) {
											Entity.drawTriggerAt(graphics, entityGrid[i][j][k].attributes, entityGrid[i][j][k].position.x >> 14, entityGrid[i][j][k].position.y >> 14,
													entityGrid[i][j][k].attributes[0] == 1);
										}
								}
							}
						}
					}
				}
			}
		}
	}

	private static void drawTileBackground(boolean withHud) {
		// drawScene reads gameState, subState and the active player. The background is therefore
		// drawn with lastGameState, fadeTimer and player 0 swapped in. All three are restored only
		// after drawScene returns.
		int savedState = gameState;
		int savedSub = subState;
		int savedPlayer = activePlayer;
		selectPlayer(0);
		gameState = lastGameState;
		subState = fadeTimer;
		Graphics screen = mapGraphics;
		short[][] map = spawnGroups;
		Sprite tileSprite = spriteSheets[5];
		int camX = cameraX >> 14;
		int camY = cameraY >> 14;
		int wrapRows = 0;
		int wrapCols = 0;
		int viewH = 160;
		int viewW = 128;
		int startRow = 0;
		int startCol = 0;
		int baseX = startRow + camX;
		int baseY = startCol + camY;
		// Tiles are 8x8 and the map is indexed [column][row]. Example: a camera 100 pixels in
		// gives first column 12, and 100 + 128 = 228 gives last column 28.
		int regionX = baseX / 8;
		int regionY = baseY / 8;
		int endX = baseX + viewW;
		int endY = baseY + viewH;
		int endCol = endX / 8;
		int endRow = endY / 8;
		// The end column and row are clamped to the map edge, so a view past the right or bottom
		// edge does not index outside the map.
		if (wrapCols == 0 && endCol >= map.length) {
			endCol = map.length - 1;
		}

		if (wrapRows == 0 && endRow >= map[0].length) {
			endRow = map[0].length - 1;
		}

		int mapLen = map.length;
		int mapWidth = map[0].length;
		int clipX = screen.getClipX();
		int clipY = screen.getClipY();
		int clipWidth = screen.getClipWidth();
		int clipHeight = screen.getClipHeight();
		screen.setClip(0, 0, viewW, viewH);

		// tiles are 8x8 pixels
		for (int col = regionX; col <= endCol; col++) {
			for (int row = regionY; row <= endRow; row++) {
				int srcCol = wrapCols == 1 ? col % mapLen : col;
				int srcRow = wrapRows == 1 ? row % mapWidth : row;
				int tileX = col << 3;
				int tileY = row << 3;
				// Masking with 0xffff reads the short tile id as unsigned, so ids above 32767 do
				// not turn negative.
				tileSprite.drawFrame(screen, map[srcCol][srcRow] & '\uffff', -baseX + tileX, -baseY + tileY, 0);
			}
		}

		// The caller's clip is restored before drawScene, which sets its own full-screen clip.
		screen.setClip(clipX, clipY, clipWidth, clipHeight);
		drawScene(mapGraphics, withHud);
		gameState = savedState;
		subState = savedSub;
		selectPlayer(savedPlayer);
		resetClip();
	}

	// segment 0 wraps around the end of the range
	static boolean isInRange(int segment, int position) {
		if (segment == 0) {
			if (position >= 5529600 || position < 368640) {
				return true;
			}
		} else if (position >= 368640 + 737280 * (segment - 1) && position < 368640 + segment * 737280) {
			return true;
		}

		return false;
	}

	static Entity getTrackedEntity(boolean includeHidden) {
		return bestTarget;
	}

	/**
	 * Each direction key is tested as a pair of bits: 1028 = 1024|4, 2304 = 2048|256, 4112 =
	 * 4096|16, 8256 = 8192|64. A pair from the 1028 or 2304 group combined with 4112 or 8256 gives
	 * the diagonals 3, 1, 5 and 7. If both 4112 and 8256 are set, 4112 wins. The single bits 2, 8,
	 * 128 and 512 map straight to those diagonals. No recognised bit returns 0, the same result as
	 * 8256 alone.
	 */
	static int flagsToDirection(int flags) {
		int dir = 0;
		if ((flags & 1028) != 0) {
			if ((flags & 4112) != 0) {
				dir = 3;
			} else if ((flags & 8256) != 0) {
				dir = 1;
			} else {
				dir = 2;
			}
		} else if ((flags & 2304) != 0) {
			if ((flags & 4112) != 0) {
				dir = 5;
			} else if ((flags & 8256) != 0) {
				dir = 7;
			} else {
				dir = 6;
			}
		} else if ((flags & 4112) != 0) {
			dir = 4;
		} else if ((flags & 8256) != 0) {
			dir = 0;
		} else if ((flags & 2) != 0) {
			dir = 3;
		} else if ((flags & 8) != 0) {
			dir = 1;
		} else if ((flags & '\u0080') != 0) {
			dir = 5;
		} else if ((flags & 512) != 0) {
			dir = 7;
		}

		return dir;
	}

	static int getIndexedValue(int index) {
		return directionTargetCounts[index];
	}

	static int getKeyMask() {
		return indexToKeyMask(facing);
	}

	// inverse of flagsToDirection: direction index to key flag mask
	static int indexToKeyMask(int index) {
		int mask = 0;
		switch (index) {
			case 0:
				mask = 8256;
				break;
			case 1:
				mask = 9284;
				break;
			case 2:
				mask = 1028;
				break;
			case 3:
				mask = 5140;
				break;
			case 4:
				mask = 4112;
				break;
			case 5:
				mask = 6416;
				break;
			case 6:
				mask = 2304;
				break;
			case 7:
				mask = 10560;
		}

		return mask;
	}

	static void collectTargets(Entity seeker) {
		candidateCount = 0;
		for (int i = 0; i < directionTargetCounts.length; i++) {
			directionTargetCounts[i] = 0;
		}
		hiddenTargetCount = 0;
		int seekerX = seeker.position.x;
		int seekerY = seeker.position.y;
		Entity[] targets = enemies;
		int count = entityCount;
		int maxDist = 10000;
		int yOffset = 0;
		int facingOnly = 0;
		int weaponKind = 0;
		int weapon;
		if ((weapon = buttonTargets[1]) != -1) {
			maxDist = getCell(weapon, 11);
			yOffset = getCell(weapon, 23);
			// Ranges below 10000 are raised to 10000, so no weapon reaches less far than the
			// default.
			if (maxDist < 10000) {
				maxDist = 10000;
			}
			facingOnly = getCell(weapon, 1);
			weaponKind = getCell(weapon, FLD_KIND);
		}
		for (int i = 0; i < count; i++) {
			if (targets[i] != null && (targets[i].type == 3 && targets[i].attributes[12] < 100 && targets[i].attributes[12] != 17
					&& targets[i].attributes[10] != 3 && targets[i].attributes[10] != 4 && targets[i].attributes[10] != 5
					|| targets[i].type == 9 && targets[i].attributes[4] == 0 && targets[i].attributes[5] > 0 && getUnitTemplate(targets[i].attributes[0], 9) > 0)) {
				// snap to the centre of the target's 8-pixel cell
				int targetX = ((targets[i].position.x >> 14) / 8 << 3) + 4 << 14;
				int targetY = ((targets[i].position.y >> 14) / 8 << 3) + 4 << 14;
				if (targets[i].type == 9) {
					int w = getUnitTemplate(targets[i].attributes[0], 6);
					int h = getUnitTemplate(targets[i].attributes[0], 7);
					// Object size is in 8-pixel cells. w = 3 moves the point by half the object,
					// 12 pixels.
					targetX += w << 3 >> 1 << 14;
					targetY += h << 3 >> 1 << 14;
				}
				int mask = angleTo(seekerX, seekerY, targetX, targetY);
				int next;
				// Only the facing sector and its two neighbours, wrapping 7 to 0, are measured.
				// Targets in other sectors are only counted.
				if ((next = facing + 1) >= 8) {
					next = 0;
				}
				int prev;
				if ((prev = facing - 1) < 0) {
					prev = 7;
				}
				for (int dir = 0; dir < 8; dir++) {
					if (isInRange(dir, mask)) {
						directionTargetCounts[dir]++;
						if (dir != facing && dir != next && dir != prev) {
							hiddenTargetCount++;
						} else {
							targets[i].sortKey = distanceSquared(seekerX >> 14, (seekerY >> 14) + yOffset, targetX >> 14, targetY >> 14);
							boolean selectable = true;
							if (facingOnly == 1 && dir != facing && targets[i].sortKey >= 1024
									|| targets[i].type == 9 && targets[i].sortKey <= 576 && weaponKind != 4 || targets[i].sortKey >= maxDist) {
								selectable = false;
							}
							// take the target out of the map so it does not block its own line of sight
							if (targets[i].type < 9) {
								setOccupancy(targets[i], 1, false);
							} else {
								releaseEntity(targets[i]);
							}
							if (selectable && !sweepLine(seekerX, seekerY, targetX, targetY, null, false, 129)) {
								// Candidates beyond the array size are dropped, but their distance
								// is still scaled.
								if (candidateCount < candidates.length) {
									candidates[candidateCount++] = targets[i];
								}
								// prefer targets straight ahead and objects
								if (dir == facing) {
									// Both cuts can apply, so an object straight ahead sorts at a
									// sixteenth of its distance. The sort uses these altered
									// values.
									targets[i].sortKey >>= 2;
								}
								if (targets[i].type == 9) {
									targets[i].sortKey >>= 2;
								}
							}
							// Restored whether or not the target was selectable, so the map is
							// left as it was before the scan.
							if (targets[i].type < 9) {
								setOccupancy(targets[i], 0, false);
							} else {
								occupyEntity(targets[i], false);
							}
						}
					}
				}
			}
		}
		if (candidateCount > 0) {
			sortByKey(candidates, 0, candidateCount - 1);
		}
		// The target shown is the one chosen by findNearestTarget, not the first sorted candidate.
		setLastTarget(bestTarget);
	}

	static void findNearestTarget(Entity player, int buttonDir, boolean buttonHeld, boolean activeActionIsFire) {
		// Facing is only updated below, so the cycle resets on the call after it changes.
		if (lastFacing != facing) {
			lastFacing = facing;
			cycleIndex = 0;
		}

		if (!buttonHeld) {
			facing = flagsToDirection(buttonDir);
		}

		// Find closest target in the pressed direction
		Entity[] targets = enemies;
		bestTarget = null;
		int minDist = 0;
		int len = entityCount;

		for (int i = 0; i < len; i++) {
			Entity e;
			if ((e = targets[i]) != null && (e.type == 3 && e.attributes[12] < 100 && e.attributes[12] != 17 && e.attributes[10] != 3
					&& e.attributes[10] != 4 && e.attributes[10] != 5
					|| e.type == 9 && e.attributes[4] == 0 && e.attributes[5] > 0 && getUnitTemplate(e.attributes[0], 9) > 0)) {
				int selfX = player.position.x >> 14;
				int selfY = player.position.y >> 14;
				int offX = (e.position.x >> 14) - selfX;
				// Flipped so that positive means up.
				int offY = selfY - (e.position.y >> 14);

				// 1 = up, then clockwise to 8 = up-left; 0 when out of range
				int dir;
				if (offX <= 60 && offY <= 60 && offX >= -60 && offY >= -60) {
					if (offX >= 0 && offY > 0) {
						// A side more than twice the other gives a straight direction, otherwise
						// the diagonal. offX 10, offY 3 gives 3; offX 10, offY 6 gives 2. A target
						// on the same pixel falls into the next branch as 4.
						dir = offX >= offY ? offX > offY << 1 ? 3 : 2 : offY > offX << 1 ? 1 : 2;
					} else if (offX >= 0 && offY <= 0) {
						int down = -offY;
						dir = offX >= down ? offX > down << 1 ? 3 : 4 : down > offX << 1 ? 5 : 4;
					} else if (offX < 0 && offY > 0) {
						int left = -offX;
						dir = left >= offY ? left > offY << 1 ? 7 : 8 : offY > left << 1 ? 1 : 8;
					} else if (offX < 0 && offY <= 0) {
						int left = -offX;
						int down = -offY;
						dir = left > down ? left > down << 1 ? 7 : 6 : down > left << 1 ? 5 : 6;
					} else {
						dir = 0;
					}
				} else {
					dir = 0;
				}

				// key flags that select each direction
				int testDir = -1;
				switch (dir) {
					case 1: testDir = 1038; break;
					case 2: testDir = 9292; break;
					case 3: testDir = 8776; break;
					case 4: testDir = 11072; break;
					case 5: testDir = 2944; break;
					case 6: testDir = 6544; break;
					case 7: testDir = 4242; break;
					case 8: testDir = 5142; break;
					default: break;
				}
				if (testDir != -1 && (testDir & buttonDir) != 0) {
					int dist = (player.position.x >> 14) - (e.position.x >> 14);
					dist *= dist;
					dist += ((player.position.y >> 14) - (e.position.y >> 14)) * ((player.position.y >> 14) - (e.position.y >> 14));
					if (minDist == 0) {
						bestTarget = e;
						minDist = dist;
					} else if (dist < minDist) {
						minDist = dist;
						bestTarget = e;
					}
				}
			}
		}

		setLastTarget(bestTarget);

		// weapon meter
		if (buttonTargets[1] != -1) {
			int elapsed = (int) frameDelta;
			// Sinks by the fall rate per elapsed ms, but never below the floor.
			animState[0] -= animState[2] * elapsed;
			if (animState[0] < animState[4]) {
				animState[0] = animState[4];
			}

			switch (animState[5]) {
				case 1:
					// Speed grows by 13104 per second before it moves the position. A 50 ms frame
					// adds 655.
					animState[8] += elapsed * 13104 / 1000;
					animState[6] += animState[8] * elapsed / 1000;
					// 16384 is a full sweep. Mode 1 jumps back to 0 at the low speed 1638.
					if (animState[6] >= 16384) {
						animState[6] = 0;
						animState[8] = 1638;
					}
					break;

				case 2:
					// Mode 2 speeds up below 8192 and slows above it, never drops under 1638, and
					// reverses at either end.
					if (animState[6] < 8192) {
						animState[8] += elapsed * 13104 / 1000 * animState[7];
					} else {
						animState[8] -= elapsed * 13104 / 1000 * animState[7];
					}
					if (animState[8] < 1638) {
						animState[8] = 1638;
					}
					animState[6] += animState[8] * elapsed / 1000 * animState[7];
					if (animState[7] > 0) {
						if (animState[6] >= 16384) {
							animState[7] = -1;
							animState[8] = 1638;
						}
					} else {
						if (animState[6] <= 0) {
							animState[7] = 1;
							animState[8] = 1638;
						}
					}
					break;

				default:
					break;
			}

			if (activeActionIsFire) {
				fireWeapon(true);
			}
		}

		// Key 0x40000 wins; a reload is only checked without it.
		if ((keysPressed & 0x40000) != 0) {
			buildPathList();
		} else if ((keysPressed & 1) != 0) {
			checkReload();
		}

		// cycle through the collected targets
		if ((keysPressed & 0x10000) != 0) {
			cycleIndex++;
			if (cycleIndex >= candidateCount) {
				cycleIndex = 0;
			}
		}

		// Keeps the index valid after the candidate list shrinks. An empty list gives 0.
		if (cycleIndex >= candidateCount) {
			cycleIndex = (candidateCount == 0 ? 0 : candidateCount - 1);
		}
	}

	/**
	 * Layout is a 2-byte value followed by every loadedRounds row back to back. Returns the offset
	 * after the data, or 0 when reading an unused slot. Row lengths must match between write and
	 * read.
	 */
	private static int transferSlotData(byte[] buffer, int offset, boolean bWrite) {
		// an unused slot holds nothing to read
		if (buffer[offset] == 0 && !bWrite) {
			return 0;
		}

		if (bWrite) {
			writeShort(buffer, offset, (short) buttonTargets[4]);
			offset += 2;

			for (int i = 0; i < loadedRounds.length; i++) {
				System.arraycopy(loadedRounds[i], 0, buffer, offset, loadedRounds[i].length);
				offset += loadedRounds[i].length;
			}
		} else {
			// Masked so the value is read as unsigned, 0 to 65535.
			buttonTargets[4] = readShort(buffer, offset) & 0xffff;
			offset += 2;

			for (int i = 0; i < loadedRounds.length; i++) {
				System.arraycopy(buffer, offset, loadedRounds[i], 0, loadedRounds[i].length);
				offset += loadedRounds[i].length;
			}
		}

		return offset;
	}

	static int slotDelay(int slot) {
		int time = 0;
		if (slot >= 0) {
			// Cell 0 times 60, so 5 gives 300. A negative slot gives 0.
			time = getCell(slot, 0) * 60;
		}

		return time;
	}

	static void updateReload() {
		if (eventDone) {
			// Ammo is topped up only once the shared timer reaches 0 or below.
			if (buttonTargets[0] > 0) {
				buttonTargets[0] -= (int) frameDelta;
				return;
			}

			int type = getCell(buttonTargets[1], 12);
			int maxAmmo = getCell(buttonTargets[1], 13);
			int oldAmmo = loadedRounds[playerIndex][buttonTargets[1]];
			// Asks for the shortfall to full and adds whatever consumeItems returns.
			int consume = removeItem(type, maxAmmo - oldAmmo, playerIndex, -1);

			loadedRounds[playerIndex][buttonTargets[1]] += consume;
			eventDone = false;
			dirtyFlag = true;
		}
	}

	private static void checkReload() {
		if (buttonTargets[1] != -1) {
			int maxAmmo = getCell(buttonTargets[1], 13);
			int type;

			// A reload starts only for a weapon with an ammo item (cell 12 not -1) that is not
			// full and whose item is in stock.
			if ((type = getCell(buttonTargets[1], 12)) != -1 && loadedRounds[playerIndex][buttonTargets[1]] != maxAmmo && countItem(type, playerIndex) > 0) {
				eventDone = true;
				secretFound = true;
			}
		}
	}

	/**
	 * Frame durations summed, times 62, less 10% rounded down. Durations 3, 3, 4 give 620 - 62 =
	 * 558.
	 */
	static int computeLoad(Entity e) {
		int driveId = e.position.sprite.frameCount(e.position.animationId);
		int capacity = 0;
		for (int i = 0; i < driveId; i++) {
			capacity += e.position.sprite.frameDuration(e.position.animationId, i) * 62;
		}

		return capacity - (capacity * 10 / 100);
	}

	static void setEntityFrame(Entity e) {
		int capacity = computeLoad(e);
		int total = 0;
		int weight = capacity - buttonTargets[0];

		int driveId = e.position.sprite.frameCount(e.position.animationId);
		for (int i = 0; i < driveId; i++) {
			total += e.position.sprite.frameDuration(e.position.animationId, i) * 62;
			// Leaves frame at the last index whose running total stays below weight. If the first
			// frame already reaches it, frame is unchanged.
			if (total >= weight) {
				break;
			}
			e.position.cell = i;
		}
	}

	private static int nextAvailableWeapon() {
		int weapon = buttonTargets[1];
		int total = dropTable.length / FLD_ATTR_COUNT;
		int c = 0;
		int item;
		do {
			// Starts after the current row and wraps to 0. From -1 the first row tried is 0.
			weapon = weapon + 1 >= total ? 0 : weapon + 1;
			item = getCell(weapon, FLD_TEMPLATE_ID);
			c++;
		} while (item != -1 && (countItem(item, playerIndex) <= 0 || !canUseWeapon(player, weapon)) && c < total);
		if (c > total) {
			return -1;
		} else {
			return weapon;
		}
	}

	static void switchWeapon() {
		int newWeapon = nextAvailableWeapon();

		// a specific weapon was requested by its item id
		if (nextWeaponPending) {
			// Replaces the cycled choice with the row whose cell 18 equals the requested id, or -1
			// if none matches.
			int idWanted = pathNodes[pathIndex];
			newWeapon = -1;
			int total = dropTable.length / FLD_ATTR_COUNT;
			for (int i = 0; i < total; i++) {
				int cWpn = getCell(i, FLD_TEMPLATE_ID);
				if (cWpn == idWanted) {
					newWeapon = i;
					break;
				}
			}

			nextWeaponPending = false;
		}

		equipWeapon(newWeapon);
		Entity.updateEquipment(player);
		System.out.println("NEXT WEAPON (" + newWeapon + ")");
		eventRepeat = false;
	}

	private static boolean canUseWeapon(Entity e, int weaponDropIdx) {
		return canCarry(e, getCell(weaponDropIdx, FLD_TEMPLATE_ID));
	}

	private static void equipWeapon(int newWeapon) {
		// Keeps the current weapon when the new row is not allowed or lies past the table.
		if (canUseWeapon(player, newWeapon) && newWeapon < dropTable.length / FLD_ATTR_COUNT) {
			buttonTargets[1] = newWeapon;
			buttonTargets[0] = 0;

			// reset the weapon meter
			if (buttonTargets[1] >= 0) {
				animState[0] = getCell(buttonTargets[1], 7) << 14;
				animState[4] = animState[0];
				animState[3] = getCell(buttonTargets[1], 8) << 14;
				animState[1] = getCell(buttonTargets[1], 9) << 14;
				// Spreads the cap-to-floor range over cell 10 milliseconds. Cell 7 = 1, cell 8 = 5
				// and cell 10 = 2000 give 65536 / 2000 = 32 per ms. A zero in cell 10 throws
				// ArithmeticException.
				animState[2] = (animState[3] - animState[4]) / getCell(buttonTargets[1], 10);
				animState[6] = 0;
				animState[8] = 1638;
				animState[7] = 1;
			}

			player.attributes[28] = buttonTargets[1];
		}
	}

	static void setReloadTimer(int timer) {
		buttonTargets[0] = timer;
	}

	private static void resetWeapon() {
		buttonTargets[1] = -1;
		equipWeapon(nextAvailableWeapon());
	}

	static int getWeaponDamage(int weaponDropIdx) {
		int dmg = getCell(weaponDropIdx, 5);
		int dmgRand = getCell(weaponDropIdx, 6);
		if (dmgRand > 0) {
			// Adds 0 to dmgRand - 1 when nextRandom is non-negative.
			dmg += nextRandom() % dmgRand;
		}

		return dmg;
	}

	static void applyTargetEffect(Entity source, Entity target, int weaponDropIdx) {
		if (target != null) {
			int targetX = target.position.x >> 14;
			int targetY = target.position.y >> 14;
			int sourceX = source.position.x >> 14;
			int sourceY = source.position.y >> 14;

			// objects are measured from their edge nearest to the source
			if (target.type == 9) {
				int w = getUnitTemplate(target.attributes[0], 6) << 3;
				int h = getUnitTemplate(target.attributes[0], 7) << 3;

				if (sourceX > targetX) {
					targetX += w;
				}
				if (sourceY > targetY) {
					targetY += h;
				}
			}

			if (distanceSquared(targetX, targetY, sourceX, sourceY) <= getCell(weaponDropIdx, 11)) {
				switch (target.type) {
					case 3:
						if (target.attributes[12] != 15 && target.attributes[12] != 14 && target.attributes[12] < 100) {
							Entity.applyHit(target);
							return;
						}
						break;

					case 9:
						Entity.activateObject(target.attributes[5], target);
						break;

					default:
						break;
				}
			}
		}
	}

	static boolean isSpecialReady() {
		if (buttonTargets[2] < 2800) {
			return false;
		}

		return true;
	}

	static void updateCharge() {
		// Charge drains at the same ms rate when the fire keys are up or controlMode is not 9. It
		// is clamped to 0..2800, so a full charge takes 2800 ms.
		if ((keysHeld & 0x4020) == 0 || Entity.mode != 9) {
			buttonTargets[2] -= (int) frameDelta;

			if (buttonTargets[2] < 0) {
				buttonTargets[2] = 0;
			}

			return;
		}

		// charging while the fire key is pressed
		buttonTargets[2] += (int) frameDelta;

		if (buttonTargets[2] > 2800) {
			buttonTargets[2] = 2800;
		}
	}

	static void fireWeapon(boolean button) {
		int type = getCell(buttonTargets[1], 12);

		// Cleared on every call, so it is true only on a frame that fired.
		eventFlag = false;

		// Limit ROF
		if (buttonTargets[0] > 0) {
			buttonTargets[0] -= (int) frameDelta;
			return;
		}

		// The fire timer above counts down even when button is false.
		if (!button) {
			return;
		}

		int bit = keysPressed;
		if (getCell(buttonTargets[1], 2) == 1) {
			bit |= keysHeld;
		}

		// Fire weapon
		if ((bit & 0x4020) != 0) {
			// Weapons without an ammo item still need a positive count, but they never use it up.
			int ammo = loadedRounds[playerIndex][buttonTargets[1]];
			// A non-null focusEntity blocks firing without starting a reload.
			if (ammo <= 0 || focusEntity != null) {
				if (focusEntity == null) {
					checkReload();
				}
				return;
			}

			eventFlag = true;
			int ROF = getCell(buttonTargets[1], 3);
			buttonTargets[0] = ROF;

			// Deduct ammo
			if (type != -1) {
				loadedRounds[playerIndex][buttonTargets[1]]--;
				dirtyFlag = true;
			}

			Entity target = bestTarget;
			int weapon = buttonTargets[1];
			int kind = getCell(weapon, FLD_KIND);
			int projectile = getCell(weapon, 20);
			Entity.hitConfirmed = false;
			if (target != null) {
				int reaction;
				// Targets whose node value 10 is 4 or 6 turn to face the player and take action
				// 18, unless they are in one of the listed states.
				if (target.type == 3 && ((reaction = getNodeValue(target.attributes[0], 10)) == 4 || reaction == 6) && target.attributes[12] != 7
						&& target.attributes[12] != 12 && target.attributes[12] != 8 && target.attributes[12] != 13 && target.attributes[12] != 19
						&& target.attributes[12] != 18) {
					Entity.turnTowards(target, player.position.x, player.position.y, 0);
					Entity.setAction(target, 18);
					Entity.resetAnimation(target);
				}
				switch (kind) {
					case 4:
						applyTargetEffect(player, target, weapon);
						break;
					default:
						// Computed once and reused by later shots. It is applied negated.
						if (aimOffset == null) {
							getScrollOffsets(target, player);
						}
						int[] offset = aimOffset;
						launchSprite(player, target, -offset[0], -offset[1], weapon, projectile);
						break;
				}
			} else {
				switch (kind) {
					// Kind 4 with no target fires nothing, though the ammo and the fire timer are
					// already spent.
					case 4:
						break;
					default:
						launchSprite(player, null, 0, 0, weapon, projectile);
						break;
				}
			}

			// advance the weapon meter
			animState[0] += animState[1];
			if (animState[0] >= animState[3]) {
				animState[0] = animState[3];
			}

			// Sound
			int sound = getCell(buttonTargets[1], 16);
			queueSound(sound, 1);
		}
	}

	private static void setLastTarget(Entity e) {
		// The meter resets only when the target changes. A null target leaves the meter as it is.
		if (lastTarget != e) {
			lastTarget = e;
			if (e != null) {
				// Reset display
				if (e.type == 3) {
					animState[5] = getNodeValue(e.attributes[0], 21);
				} else {
					animState[5] = 0;
				}

				animState[6] = 0;
				animState[8] = 1638;
				animState[7] = 1;
			}
		}
	}

	private static int[] getScrollOffsets(Entity a, Entity d)
	{
		int anim = -1;
		int cmd = 0;
		if (a.type == 3)
		{
			anim = getNodeValue(a.attributes[0], 9);
			cmd = Entity.getCmd(a);
		}

		int[] ret = boundsBuffer;
		if (anim >= 0 && cmd >= 0)
		{
			byte[] e = a.position.sprite.getRect(anim, cmd);

			ret[0] = (a.position.x >> 14) + e[0];
			ret[1] = (a.position.y >> 14) + e[1];
			ret[2] = ret[0] + e[2];
			ret[3] = ret[1] + e[3];
		}
		else
		{
			ret = a.position.getBounds();
		}

		int px = a.position.x >> 14;
		int py = a.position.y >> 14;

		int boxH = ret[3] - ret[1];
		int boxW = ret[2] - ret[0];

		// The result is the shared vector array, and offsets points at it too. Each call
		// overwrites the previous result, and a switch value other than 0 to 2 leaves it at zero.
		int[] out = vector;
		out[0] = 0;
		out[1] = 0;

		int t = 0;
		int off = 100;
		int dist = 4900;

		int distance = spriteDistance(a, d);

		int spread = getCell(buttonTargets[1], 26);

		// Widen the range with distance beyond 256
		int ra = animState[0];
		if (spread > 0 && distance > 256)
		{
			// Integer arithmetic: with spread = 10 and distance = 9472, 10 * 9216 / 9216 = 10, so ra
			// grows by 10%. Smaller gaps can round the increase to zero.
			ra += ra * (spread * (distance - 256) / 9216) / 100;
		}
		// Drops the 14 fractional bits, so ra is in whole pixels from here on.
		ra >>= 14;

		switch (animState[5])
		{
			case 0:
			{
				out[0] = ret[0] + (boxW >> 1) - px;
				out[1] = ret[1] + (boxH >> 1) - py;
				break;
			}

			case 1:
			{
				dist = spriteDistance(a, d);

				if (dist < 4900)
				{
					// For dist 4000 this gives 100 - 81 = 19. For dist 2450 it gives 50, which is
					// capped to 30.
					off = 100 - (dist * 100 / 4900);
					if (off > 30)
					{
						off = 30;
					}
				}
			}

			case 2:
			{
				if (boxH > boxW)
				{
					if (dist < 4900)
					{
						t = off * (boxH - ra) / 100;
					}
					// The axis (1 vertical, 0 horizontal) and travel length are recorded only
					// while edgeState[3] is 0.
					if (edgeState[3] == 0)
					{
						edgeState[2] = 1;
						edgeState[4] = boxH - ra - t;
					}

					// animState[6] is a fraction with 14 fractional bits, so 8192 places the
					// offset halfway along the free length.
					out[1] = ((((animState[6] * (boxH - ra - t)) >> 14) + t));

					if (absValue(ret[1] - py) > absValue(ret[3] - py))
					{
						out[1] += (py - ret[3]) + (ra >> 1);
						out[1] = -out[1];
					}
					else
					{
						out[1] += (ret[1] - py) + (ra >> 1);
					}

					out[0] = ret[0] + (boxW >> 1) - px;
				}
				else
				{
					if (dist < 4900)
					{
						t = off * (boxW - ra) / 100;
					}

					if (edgeState[3] == 0)
					{
						edgeState[2] = 0;
						edgeState[4] = boxW - ra - t;
					}

					out[0] = ((((animState[6] * (boxW - ra - t)) >> 14) + t));

					if (absValue(ret[0] - px) > absValue(ret[2] - px))
					{
						out[0] += (px - ret[2]) + (ra >> 1);
						out[0] = -out[0];
					}
					else
					{
						out[0] += (ret[0] - px) + (ra >> 1);
					}

					out[1] = ret[1] + (boxH >> 1) - py;
				}
				break;
			}
		}
		aimOffset = out;
		return out;
	}
	
	/**
	 * Out-of-range lookups return 0, so a missing value cannot be told apart from a stored 0.
	 */
	static int getNodeValue(int index, int offset)
	{
		if (index < 0 || index >= nodeOffsets.length || nodeOffsets[index] + offset >= dataA.length)
		{
			return 0;
		}
		return dataA[nodeOffsets[index] + offset];
	}

	private static int assignTileIndex(int id, int level, int subtype, byte[] sheets, int nextSheet,
			byte[][][] layers)
	{
		if (visitedNodes == null)
		{
			// Allocated once and cleared nowhere here, so subtype node visited in an earlier call stays
			// marked.
			visitedNodes = new boolean[nodeOffsets.length];
		}
		visitedNodes[id] = true;

		// Assign tile index
		int layer = getNodeValue(id, 0);
		int variation = getNodeValue(id, 1);
		int pos = (layer - 4) * 10 + variation;
		// A negative entry means no tile index has been assigned yet. Layer 5 with variation 3
		// gives pos 13, and any layer below 4 indexes out of the array.
		if (sheets[pos] < 0)
		{
			sheets[pos] = (byte)(nextSheet++);
			// Skips sprite sheet slots that are already filled, stopping at 40.
			while (nextSheet < 40 && spriteSheets[nextSheet] != null)
			{
				nextSheet++;
			}
		}

		// Only unassigned cells are filled, so existing map entries are kept.
		if (layers[variation][level][subtype] < 0)
		{
			layers[variation][level][subtype] = sheets[pos];
		}

		int count = getNodeValue(id, 33);
		for (int k = 0; k < count; k++)
		{
			// Follow links 1 and 8 of each path to nodes not visited yet
			int next = getNeighbor(id, k, 1);
			if (next != -1 && !visitedNodes[next])
			{
				// The updated counter is passed on so sibling branches continue from it.
				nextSheet = assignTileIndex(next, level, subtype, sheets, nextSheet, layers);
			}
			next = getNeighbor(id, k, 8);
			if (next != -1 && !visitedNodes[next])
			{
				nextSheet = assignTileIndex(next, level, subtype, sheets, nextSheet, layers);
			}
		}
		return nextSheet;
	}

	static int getNeighbor(int id, int link, int field)
	{
		int baseLink = getNodeValue(id, 32);
		int linkCount = getNodeValue(id, 33);
		if (baseLink < 0 || baseLink >= dataB.length
				|| baseLink + link * 12 + field < 0
				|| baseLink + link * 12 + field >= dataB.length
				|| baseLink + link * 12 + field >= baseLink + ((linkCount - 1) * 12) + 12)
		{
			return 0;
		}
		// Each path has 12 links starting at baseLink. With baseLink 24, link = 2 and field = 8, the
		// index is 24 + 24 + 8 = 56. Anything out of range returns 0.
		return dataB[baseLink + link * 12 + field];
	}

	static int maxNodeCount()
	{
		int maxNode = 0;
		for (int i = 0; i < nodeOffsets.length; i++)
		{
			// There is no bounds check here, so every node must have at least 34 entries in dataA.
			if (maxNode < dataA[nodeOffsets[i] + 33])
			{
				maxNode = dataA[nodeOffsets[i] + 33];
			}
		}
		return maxNode;
	}

	private static void blastAt(int cellX, int cellY)
	{
		spawnBlast(cellX, cellY, 0, 1392640, 10000, true);
	}

	static void spawnBlast(int cellX, int cellY, int unused, int radius, int power, boolean resolveCollisions)
	{
		effectQueue[nextEffect].attributes[0] = 0;
		effectQueue[nextEffect].attributes[1] = 1;
		effectQueue[nextEffect].attributes[2] = currentX;
		effectQueue[nextEffect].attributes[3] = currentY;
		effectQueue[nextEffect].setSprite(spriteSheets[17]);
		effectQueue[nextEffect].position.setAnimation(0);
		effectQueue[nextEffect].position.setPosition(cellX, cellY);
		nextEffect++;
		// effectQueue is used as unused ring of 20 slots.
		if (nextEffect >= 20)
		{
			nextEffect = 0;
		}

		queueSound(7, 1);

		Entity.applyBlast(cellX, cellY, radius, power, player);
		Entity.updateAll(cellX, cellY, radius, power, backgroundEntities[currentX][currentY]);
		Entity.updateAll(cellX, cellY, radius, power, buildingMap[currentX][currentY]);
		Entity.updateAll(cellX, cellY, radius, power, effectUnits[currentX][currentY]);
	}

	private static boolean isSelectableBuilding(Entity e)
	{
		boolean result = false;
		if (e.type == 9 && e.attributes[4] == 0)
		{
			int answer = getUnitTemplate(e.attributes[0], 11);
			if (answer == 1)
			{
				result = true;
			}
		}
		return result;
	}

	private static boolean canPlace(Entity e, boolean useRedraw)
	{
		boolean result = true;
		if (useRedraw)
		{
			// The entity's own cells are released first so they do not count against it. They are
			// taken again at the end.
			releaseEntity(e);
		}

		int cx = (distToTargetX >> 14) / 8;
		int cy = (distToTargetY >> 14) / 8;

		int width = 0;
		int height = 0;

		switch (e.type)
		{
			default:
			{
				width = e.attributes[2];
				height = e.attributes[3];
				break;
			}

			case 9:
			{
				width = getUnitTemplate(e.attributes[0], 6);
				height = getUnitTemplate(e.attributes[0], 7);
				break;
			}

			case 16:
			{
				width = e.attributes[5] / 8;
				height = e.attributes[6] / 8;
				break;
			}
		}

		for (int i = 0; i < width; i++)
		{
			for (int j = 0; j < height; j++)
			{
				Entity l = lookupEntry(cx + i, cy + j);
				if (hasFlags(cx + i, cy + j, 0x8D) || (l != null && l != e))
				{
					result = false;
					// This only leaves the inner loop, but result stays false.
					break;
				}
			}
		}

		if (useRedraw)
		{
			occupyEntity(e, false);
		}

		return result;
	}

	private static boolean holdComplete()
	{
		boolean result = false;
		timer += (int)(frameDelta);

		// Counts up with dt and is reset to 0 in cancelSelection.
		if (timer >= 200)
		{
			result = true;
		}
		return result;
	}

	static boolean longPressComplete()
	{
		boolean result = false;
		longPressTimer += (int)(frameDelta);

		if (longPressTimer >= 600)
		{
			result = true;
		}
		return result;
	}

	static void startDrag(Entity e)
	{
		moveToTarget(e, false);
		atMinSpeed = false;
		// Must come after moveToTarget, which zeroes stagger.
		stagger = 786000;
	}

	private static void nudgeUnit(Entity e, int step)
	{
		switch (direction)
		{
			case 0:
			{
				e.position.x -= step;
				break;
			}

			case 1:
			{
				e.position.x += step;
				break;
			}

			case 2:
			{
				e.position.y -= step;
				break;
			}

			case 3:
			{
				e.position.y += step;
				break;
			}
		}
	}

	private static void finishMove()
	{
		if (Entity.mode == 12)
		{
			panTo(player, 1000);
			dragState = 1;
			if (done)
			{
				Entity.setMode(11, player);
			}
		}
		else
		{
			cancelSelection(true);
		}
	}

	private static void updateUnitMove(Entity e)
	{
		clearBlocking(e);
		releaseEntity(e);

		int distance = (int)(frameDelta);
		// Positions carry 14 fractional bits, so 491520 per second is 30 pixels per second. At dt
		// = 20 that gives 9830.
		int speed = distance * 491520 / 1000;
		if (stagger > 0)
		{
			// Slow down each frame until the minimum speed is reached
			int temp = distance * 314000 / 1000;
			// Slows by 314000 per second from 786000 (about 48 px/s) down to a floor of 98250
			// (about 6 px/s).
			if (stagger - temp > 98250)
			{
				stagger -= temp;
			}
			else
			{
				atMinSpeed = true;
				stagger = 98250;
			}
			speed = stagger * distance / 1000;
		}

		Entity currentDragSprite = e;
		boolean flComplete =
				((direction == 2 && currentDragSprite.position.y <= distToTargetY)
						|| (direction == 3 && currentDragSprite.position.y >= distToTargetY)
						|| (direction == 0 && currentDragSprite.position.x <= distToTargetX)
						|| (direction == 1 && currentDragSprite.position.x >= distToTargetX));

		if (!flComplete)
		{
			nudgeUnit(e, speed);
		}
		else
		{
			// Rounds down to a multiple of 8, for example 45 becomes 40.
			dragSprite.position.setPosition((distToTargetX >> 14) / 8 << 3,
					(distToTargetY >> 14) / 8 << 3);

			boolean invalidPushdown = false;
			// Holding the key for the current direction keeps pushing one more cell instead of
			// stopping.
			if (((keysHeld & 0x00001010) != 0 && direction == 0)
					|| ((keysHeld & 0x00002040) != 0 && direction == 1)
					|| ((keysHeld & 0x00000404) != 0 && direction == 2)
					|| ((keysHeld & 0x00000900) != 0 && direction == 3))
			{
				invalidPushdown = true;
			}

			if (!invalidPushdown && atMinSpeed)
			{
				e.position.x = distToTargetX;
				e.position.y = distToTargetY;
				if (Entity.mode == 12)
				{
					int zx = player.position.x + grabOffsetX;
					int zy = player.position.y + grabOffsetY;

					if (Entity.isBlocked(zx >> 14, zy >> 14))
					{
						// 65536 is 4 pixels. The player is shifted sideways when the grab point is
						// blocked.
						int offset = 65536;
						switch (direction)
						{
							case 0:
							case 1:
							{
								// Try move vertically

								if (!Entity.isBlocked(zx >> 14, (zy - (1 << 16)) >> 14))
								{
									player.position.x = zx;
									player.position.y = zy - offset;
								}
								else if (!Entity.isBlocked(zx >> 14, (zy + (1 << 16)) >> 14))
								{
									player.position.x = zx;
									player.position.y = zy + offset;
								}
								break;
							}

							case 2:
							case 3:
							{
								// Try move horizontally
								if (!Entity.isBlocked((zx - offset) >> 14, zy >> 14))
								{
									player.position.x = zx - offset;
									player.position.y = zy;
								}
								else if (!Entity.isBlocked((zx + offset) >> 14, zy >> 14))
								{
									player.position.x = zx + offset;
									player.position.y = zy;
								}
								break;
							}
						}
					}
					else
					{
						player.position.x += grabOffsetX;
						player.position.y += grabOffsetY;
					}
				}

				finishMove();
			}
			else
			{
				int gx = dragSprite.position.x >> 14;
				int gy = dragSprite.position.y >> 14;

				gx /= 8;
				gy /= 8;

				if (((keysHeld & 0x00001010) != 0 || !atMinSpeed) && direction == 0)
				{
					// Cell index back to fixed point, for example gx = 5 gives 4 * 8 = 32 pixels,
					// then << 14.
					distToTargetX = (gx - 1) << 3 << 14;
					distToTargetY = (gy << 3) << 14;

				}
				else if (((keysHeld & 0x00002040) != 0 || !atMinSpeed) && direction == 1)
				{
					distToTargetX = (gx + 1) << 3 << 14;
					distToTargetY = (gy << 3) << 14;
				}
				else if (((keysHeld & 0x00000404) != 0 || !atMinSpeed) && direction == 2)
				{
					distToTargetX = (gx << 3) << 14;
					distToTargetY = (gy - 1) << 3 << 14;
				}
				else if (((keysHeld & 0x00000900) != 0 || !atMinSpeed) && direction == 3)
				{
					distToTargetX = (gx << 3) << 14;
					distToTargetY = (gy + 1) << 3 << 14;
				}

				if (canPlace(e, false) && (Entity.mode == 12 || !atMinSpeed))
				{
					boolean saveCurrentFlag = atMinSpeed;
					int saveDynamicMomentum = 0;
					if (!atMinSpeed)
					{
						saveDynamicMomentum = stagger;
						nudgeUnit(e, speed);
					}

					moveToTarget(e, (Entity.mode == 12) ? true : false);
					// moveToTarget resets stagger and atMinSpeed, so both are restored afterwards.
					// stagger becomes 0 when atMinSpeed was already true.
					atMinSpeed = saveCurrentFlag;
					stagger = saveDynamicMomentum;
				}
				else
				{
					finishMove();
				}
			}
		}
		// Runs on every path, including after finishMove.
		occupyEntity(e, false);
		stampEntity(e, delDragX, delDragY);
	}

	static void resumeSelection()
	{
		if (Entity.mode == 11)
		{
			// Clearing done stops cancelSelection from putting the player back into state 0.
			done = false;
			cancelSelection(false);
			done = true;
		}
	}

	private static void moveToTarget(Entity e, boolean recalculateOffset)
	{
		int savedX = e.position.x;
		int savedY = e.position.y;

		releaseEntity(e);

		e.position.x = distToTargetX;
		e.position.y = distToTargetY;
		// Occupies the target cells, then restores the position so the entity slides there over
		// later frames.
		occupyEntity(e, true);

		e.position.x = savedX;
		e.position.y = savedY;
		dragState = 2;
		if (recalculateOffset && done)
		{
			clearBlocking(player);
			Entity.setMode(12, player);
		}

		stagger = 0;
		atMinSpeed = true;
	}

	static void cancelSelection(boolean discardPending)
	{
		dragState = 0;
		dragSprite = null;
		timer = 0;
		// The player returns to state 0 only when done is set, and only if nothing is discarded or
		// the player is in state 12.
		if (done && (!discardPending || Entity.mode == 12))
		{
			Entity.setMode(0, player);
		}
	}

	static void setTargetOffset(Entity e, boolean hover)
	{
		int x = dragSprite.position.x;
		int y = dragSprite.position.y;

		int cx = 0;
		int cy = 0;

		switch (dragSprite.type)
		{
			default:
			{
				cx = dragSprite.attributes[2];
				cy = dragSprite.attributes[3];
				break;
			}

			case 9:
			{
				cx = getUnitTemplate(dragSprite.attributes[0], 6);
				cy = getUnitTemplate(dragSprite.attributes[0], 7);
				break;
			}

			case 16:
			{
				cx = dragSprite.attributes[5] / 8;
				cy = dragSprite.attributes[6] / 8;
				break;
			}
		}

		switch (direction)
		{
			case 0:
			{
				// Pixel offsets are converted with << 14. (4 << 3) >> 1 adds 16 px, so the total
				// shift is cx * 8 + 12.
				x += ((cx << 3) - (1 << 2)) << 14;
				x += (4 << 3) >> 1 << 14;
				y += (cy << 3) >> 1 << 14;
				break;
			}

			case 1:
			{
				x -= (3 << 3) >> 1 << 14;
				y += (cy << 3) >> 1 << 14;
				break;
			}

			case 2:
			{
				x += (cx << 3) >> 1 << 14;
				y += ((cy << 3) - (1 << 2)) << 14;
				y += (2 << 3) >> 1 << 14;
				break;
			}

			case 3:
			{
				x += (cx << 3) >> 1 << 14;
				y -= (1 << 3) >> 1 << 14;
				break;
			}
		}

		// While hovering, the grab offset is captured, so e does not move this call. Later calls
		// reuse the stored offset.
		if (hover)
		{
			grabOffsetX = x - e.position.x;
			grabOffsetY = y - e.position.y;
		}

		x -= grabOffsetX;
		y -= grabOffsetY;

		e.position.x = x;
		e.position.y = y;

	}

	static int getUnitTemplate(int index, int cmd)
	{
		if (index < 0 || index >= unitTemplates.length / 15 || index * 15 + cmd >= unitTemplates.length)
		{
			return 0;
		}

		// Templates are 15 ints each, for example index 2 with cmd 6 reads entry 36. Out of range
		// returns 0.
		return unitTemplates[index * 15 + cmd];
	}

	private static int findFreeSlot()
	{
		for (int i = 0; i < animatedSprites.length; i++)
		{
			// values[0] == 0 marks a free slot. Returns -1 when every slot is in use.
			if (animatedSprites[i].attributes[0] == 0)
			{
				return i;
			}
		}
		return -1;
	}

	static void drawUnit(Graphics g, Entity e)
	{
		// The shift is temporary and is undone after drawing.
		e.position.x -= e.attributes[9];
		e.position.y -= e.attributes[10];

		switch (e.attributes[0])
		{
			default:
			{
				e.position.draw(g);
				break;
			}

			case 3:
			{
				// Type 3 is not drawn here
				break;
			}
		}

		e.position.x += e.attributes[9];
		e.position.y += e.attributes[10];
	}

	private static void checkPlayerHit(int index, int x, int y, int width, int height, int targetX, int targetY, int targetWidth, int targetHeight)
	{
		// Only in game state 6, sub-state 0, against an 8 by 8 box.
		if (gameState == 6 && subState == 0 && rectsOverlap(x, y, width, height, targetX, targetY, 8, 8))
		{
			Entity.setValue(player, animatedSprites[index].attributes[15]);
		}
	}

	/**
	 * Each object in dropTable takes this many consecutive ints, so object i starts at i * 28.
	 */
	private static final int FLD_ATTR_COUNT = 28;
	static final int FLD_TEMPLATE_ID = 18;
	static final int FLD_KIND = 21;

	/**
	 * Launches a projectile from proj toward entity, or toward a point set by facing when entity
	 * is null. Gives up silently if findFreeSlot returns -1. Positions here are fixed point with
	 * 14 fractional bits.
	 */
	private static void launchSprite(Entity proj, Entity entity, int targetX, int targetY, int weapon, int hits) {
		int spriteId;
		if((spriteId = findFreeSlot()) == -1) {
			return;
		}

		int kind = getCell(weapon, FLD_KIND);

		animatedSprites[spriteId].position.setSprite(spriteSheets[13]);
		animatedSprites[spriteId].position.setAnimation(8);
		animatedSprites[spriteId].attributes[1] = 0;
		animatedSprites[spriteId].attributes[0] = 3;

		int src_x, src_y, dst_x, dst_y;
		dst_x = src_x = proj.position.x;
		dst_y = src_y = proj.position.y;

		edgeState[0] = targetX;
		edgeState[1] = targetY;
		edgeState[3] = 1;
		
		if(entity != null) {
			switch(entity.type) {
				case 3:
					// Snaps to the centre of the 8-pixel cell: pixel x 37 gives 37 / 8 = 4, then 4
					// * 8 + 4 = 36.
					dst_x = (((entity.position.x >> 14) / 8) << 3) + 4;
					dst_x <<= 14;
					dst_y = (((entity.position.y >> 14) / 8) << 3) + 4;
					dst_y <<= 14;
					entity.attributes[16] |= 0x80;
					break;
					
				case 9 :
					// Columns 6 and 7 are read as width and height in 8-pixel units. The target
					// becomes the centre of that rectangle.
					int scaleX = getUnitTemplate(entity.attributes[0], 6), newWidth = (scaleX << 3) << 14;
			   		int scaleY = getUnitTemplate(entity.attributes[0], 7), newHeight = (scaleY << 3) << 14;
					dst_x = entity.position.x + (newWidth >> 1);
					dst_y = entity.position.y + (newHeight >> 1);
					targetY = (newHeight >> 1) >> 14;
					break;
			}
		}
		else {
			// Facing 2 and 6 leave dst_x at the source, and 0 and 4 leave dst_y there. 16 << 17
			// equals 128 pixels in fixed point.
			switch(facing) {
				case 0:
				case 1:
				case 7:
					dst_x = proj.position.x + (16 << 17);
					break;
				case 3:
				case 4:
				case 5:
					dst_x = proj.position.x - (16 << 17);
					break;
			}
	
			switch(facing) {
				case 1:
				case 2:
				case 3:
					dst_y = proj.position.y - (20 << 17);
					break;
				case 5:
				case 6:
				case 7:
					dst_y = proj.position.y + (20 << 17);
					break;
			}
		}
	
		getSpriteRect(proj.position);
		// Entity.targetBelow is assigned before getAnchorPoint runs and is cleared on every launch
		// without a target.
		if(entity != null && proj.position.y < entity.position.y) {
			Entity.targetBelow = true;
		}
		else {
			Entity.targetBelow = false;
		}

	
		int[] spriteXY = Entity.getAnchorPoint(proj, false, true);

		int p_x = spriteXY[0], p_y = spriteXY[1];
		if(entity == null) {
			// With no target, the start and end heights are the same, so params[12] comes out as
			// 0.
			targetY = p_y;
		}
	
		switch(kind) {
			case 5:
				animatedSprites[spriteId].position.setAnimation(13 + facing);
				animatedSprites[spriteId].attributes[8] = 500;
				panTo(animatedSprites[spriteId], 800);
				break;
        
			case 7:
				animatedSprites[spriteId].position.setAnimation(21);
				animatedSprites[spriteId].attributes[8] = 700;
				break;
        
			default:
				animatedSprites[spriteId].attributes[8] = 2000;
				break;
		}
	
		int[] distance = unitVector(src_x, src_y, dst_x, dst_y, false);
	
		animatedSprites[spriteId].attributes[6] = distance[0];
		animatedSprites[spriteId].attributes[7] = distance[1];
	
		int maxDistance = Math.max(absValue(dst_x - src_x), absValue(dst_y - src_y));
	
		// Travel time uses params[8] as the speed. For example, 100 px (100 << 14) at speed 2000
		// gives (1638400 / 2000) * 1000 >> 14 = 49.
		int time = (maxDistance / animatedSprites[spriteId].attributes[8]) * 1000 >> 14;
	
		// The + 1 keeps the divisions below from dividing by zero when source and destination
		// coincide.
		int duration = time + 1;
	
		// Per-step increments that reach targetX and targetY after duration steps, in fixed point.
		animatedSprites[spriteId].attributes[11] = ((targetX - p_x) << 14) / duration;
		animatedSprites[spriteId].attributes[9] = p_x << 14;
	
		animatedSprites[spriteId].attributes[12] = ((targetY - p_y) << 14) / duration;
		animatedSprites[spriteId].attributes[10] = p_y << 14;
	
		animatedSprites[spriteId].position.x = src_x;
		animatedSprites[spriteId].position.y = src_y;
	
		// Offset between the sprite position and the anchor track, kept so the sprite can follow
		// the track.
		animatedSprites[spriteId].attributes[4] = src_x - animatedSprites[spriteId].attributes[9];
		animatedSprites[spriteId].attributes[5] = src_y - animatedSprites[spriteId].attributes[10];
	
		// bytes 0..2 hold weapon, hits and p_y
		animatedSprites[spriteId].attributes[15] = 0;
		animatedSprites[spriteId].attributes[15] = insertBits(animatedSprites[spriteId].attributes[15], 0xff, weapon);
		animatedSprites[spriteId].attributes[15] = insertBits(animatedSprites[spriteId].attributes[15], 0xff00, hits);
		animatedSprites[spriteId].attributes[15] = insertBits(animatedSprites[spriteId].attributes[15], 0xff0000, p_y);
	
		// Bit 31 is set on every launch. Bit 30 is set only when the launcher is the player.
		animatedSprites[spriteId].attributes[15] |= 0x80000000;
		if(proj == player)
			animatedSprites[spriteId].attributes[15] |= 0x40000000;
    
		animatedSprites[spriteId].attributes[16] = 0x0;
		animatedSprites[spriteId].attributes[14] = -1;
	}
  
	private static boolean canSpriteAttack(int spriteId, Entity entity, int weapon) {
		boolean result = false;
		int kind = getCell(weapon, FLD_KIND);
		switch(kind) {
			case 5:
				if((entity.type == 1 && entity.attributes[10] < 0) || entity.type == 0)
					break;

				blastAt(entity.position.x >> 14, entity.position.y >> 14);
				result = true;
				break;
        
			default:
				switch(entity.type) {
					case 3:
						// Object types other than 3 and 9 never count as a hit here.
						result = Entity.hitTileObject(entity, weapon);
						break;
          
					case 9:
						result = Entity.hitBuilding(entity, weapon);
						break;
				}
				break;
		}
	
		return result;
	}
  
	private static void placeSprite(int spriteId, int[] args, int weapon, int targetX, int targetY) {
		int kind = getCell(weapon, FLD_KIND);
		int attackRange = getCell(weapon, 12);
	
		if(args != null) {
			animatedSprites[spriteId].position.x = args[0];
			animatedSprites[spriteId].position.y = args[1];
		}
	
		// getCell returns 0, not -1, when the row is out of range, which sends invalid rows down
		// this branch.
		if((attackRange != -1 || kind == 7) && hasFlags(targetX, targetY - 1, 2) == false) {
			animatedSprites[spriteId].attributes[1] = 1;
			animatedSprites[spriteId].position.setAnimation(8);
		}
		else {
			animatedSprites[spriteId].attributes[10] = 2 << 16;
			animatedSprites[spriteId].attributes[1] = 2;
		}
	
		if(kind == 5)
			blastAt(animatedSprites[spriteId].position.x >> 14, animatedSprites[spriteId].position.y >> 14);
	}
	
	private static boolean isReady(Entity entity) {
		// Requires params[8] == 1 and all three low bits of params[28] set.
		if(entity.attributes[8] == 1 && (entity.attributes[28] & 0x7) == 0x7) {
			return true;
		}
		return false;
	}
	
	/**
	 * Slots 0..2 are params 21..23 and slots 3..5 are params 9..11, the same mapping as
	 * slotToIndex. Each empty slot sets bit 8 << i, which covers bits 3..8. Bits are only ever
	 * added here, never cleared.
	 */
	private static boolean refreshFlags(Entity entity) {
		for(int i = 0; i < 6; i++) {
			int pos = i + FLD_KIND;
			if(i >= 3) {
				pos = (9 + (i - 3));
				// An occupied slot 3..5 also counts as done when its template kind is not 2.
				if(entity.attributes[pos] != -1 && animationTable[entity.attributes[pos]][0] != 2)
					entity.attributes[28] |= 8 << i;
			}
		
			if(entity.attributes[pos] == -1)
				entity.attributes[28] |= 8 << i;
		}
	
		// 504 is 0x1F8, so the method returns false once all six slot bits are set.
		if((entity.attributes[28] & 504) == 504)
			return false;
	
		return true;
	}
	
	static void selectTarget(Entity entity) {
		// Bit 9 lies just above the six slot bits tested by refreshFlags.
		entity.attributes[28] |= 0x200;
  
		lastExit = entity;
  
		if(entity.attributes[8] == 0) {
			menuType = 4;
		}
		else if(isReady(lastExit)) {
			menuType = 6;
		}
		else {
			menuType = 11;
			attackStep = 3;
		}
	
		changeState(gameState, 2);
	}
	
	private static int slotToIndex(int setIndex) {
		int attrIndex = (setIndex + FLD_KIND);
  
		if(setIndex >= 3)
			attrIndex = (9 + (setIndex - 3));
  
		return attrIndex;
	}
  
	private static int objectCount() {
		return dropTable.length / FLD_ATTR_COUNT;
	}
  
	/**
	 * Returns 0 for any index outside the table. For example, row 2 column 18 reads dropTable[74].
	 */
	static int getCell(int objectIndex, int offset) {
		int index = (objectIndex * FLD_ATTR_COUNT) + offset;
  
		if(index < 0 || index >= dropTable.length || offset < 0 || offset >= FLD_ATTR_COUNT) {
			return 0;
		}
  
		return dropTable[index];
	}
  
	/**
	 * Writes outside the table are dropped without notice.
	 */
	private static void setCell(int objectIndex, int offset, int value) {
		int index = (objectIndex * FLD_ATTR_COUNT) + offset;
  
		if(index < 0 || index >= dropTable.length || offset < 0 || offset >= FLD_ATTR_COUNT) {
			return;
		}
  
		dropTable[index] = value;
	}
  
	private static int findObjectByType(int type, boolean found) {
		int index = -1;
  
		// When found is true, only templates of kind 6 or 4 are searched. It returns the first
		// matching row, or -1.
		if(type == -1 || (found && (animationTable[type][0] != 6 && animationTable[type][0] != 4)))
			return index;
	
		int count = dropTable.length / FLD_ATTR_COUNT;
  
		for(int i = 0; i < count; i++) {
			if(getCell(i, FLD_TEMPLATE_ID) == type) {
				index = i;
				break;
			}
		}
    
		return index;
	}
  
	/**
	 * Reads one byte per map for every object that matches the before/after template of each
	 * kind-9 template. When ignoreTilesLeft is true, it writes those bytes at the same offsets
	 * instead, so the buffer layout is the same either way. Returns the advanced offset.
	 */
	private static int unpackMapData(byte[] dataBuffer, int offset, boolean ignoreTilesLeft) {
		int entryIndex = playerIndex;
    
		for(int i = 0; i < animationTable.length; i++) {
			if(animationTable[i][0] == 9) {
				short addr = animationTable[i][14];
				int before = animationTable[i][11];
				int after = animationTable[i][12];

				if(remapTable != null) {
					before = mapValue(remapTable, before);
					after = mapValue(remapTable, after);
				}
	      
				if(before == -1 && after == -1)
					continue;
	      
				for(int n = 0; n < animationTable.length; n++) {
					int newIndex = -1;

					if((before != -1 && animationTable[n][17] == animationTable[before][17]) || (after != -1 && animationTable[n][17] == animationTable[after][17])) {
						int remappedTemplate = n;
          
						if(remapTable != null) {
							remappedTemplate =  remapTable[remappedTemplate][0];
						}
          
						newIndex = findObjectByType(remappedTemplate, remapTable == null);
					}
          
					if(newIndex != -1) {
						for(int j = 0; j < mapData.length; j++) {
							// playerIndex is changed while looping and restored only on normal
							// return.
							playerIndex = j;
	            
							if(ignoreTilesLeft == true) {
								if(newIndex != -1) {
									dataBuffer[offset++] = mapData[playerIndex][newIndex][(int)addr];
								}
							} 
							else {
								if(newIndex != -1) {
									mapData[playerIndex][newIndex][(int)addr] = dataBuffer[offset++];
								}
							}
						}
					}
				}
			}
		}
	
		playerIndex = entryIndex;
	
		return offset;
	}
  
	/**
	 * instance is set before the thread starts, so run can use it right away.
	 */
	GameCanvas() {
		instance = this;
  
		Display.getDisplay(GameMIDlet.instance).setCurrent(this);
		setFullScreenMode(true);
  
		gameThread = new Thread(this);
  
		gameThread.start();
	}
  
	private static void initStep(int step) {
		switch(step) {
			case 0:
				String midletVersion = GameMIDlet.instance.getAppProperty("MIDlet-Version");
		
				if(midletVersion == null) {
					midletVersion = "0.2.2";
				}
		
				// Takes the characters at even positions as single digits: "1.2.3" gives 1, 2, 3.
				// Components of more than one digit would be split up.
				for(int i = 0; i < midletVersion.length(); i += 2) {
					if((i >> 1) < scores.length) {
						scores[i >> 1] = midletVersion.charAt(i) - '0';
					}
				}
		
				InputScreen.init(GameMIDlet.instance, instance, 128, 160);
				break;
      
			case 1:
				bloodDisabled = false;

				try {
					String hasBlood = GameMIDlet.instance.getAppProperty("Has-Blood");
					if(hasBlood != null) {
						hasBlood = hasBlood.trim();
					}

					// Only a Has-Blood value of exactly "0", after trimming, turns blood off.
					if(hasBlood != null && hasBlood.length() != 0 && hasBlood.compareTo("0") == 0) {
						bloodDisabled = true;
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				break;
      
			case 2: // Load Saved state
				saveData = loadRecord(1);
        
				if(saveData == null) {
					RecordStore recordStore = null;
          
					try {
						recordStore = RecordStore.openRecordStore("a", true);
            
						// A new store gets two one-byte records before saveState writes the real
						// data.
						if(recordStore.getNumRecords() == 0) {
							for(int i = 0; i < 2; i++) {
								recordStore.addRecord(recordBuffer, 0, 1);
							}
						}
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					finally {
						if(recordStore != null) {
							try {
								recordStore.closeRecordStore();
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
          
					saveState();
				}
				else {
					int offset = 0;
          
					// The layout is five unsigned bytes, then optionFlags as a signed byte, then one
					// byte per save slot. It must stay in step with saveState.
					savedGame                       = saveData[offset++] & 0xff;
					encounterIndex              = saveData[offset++] & 0xff;
					checkpoint                  = saveData[offset++] & 0xff;
					vibrationOn                   = (saveData[offset++] & 0xff) == 1;
					difficulty                 = saveData[offset++] & 0xff;
					optionFlags           = saveData[offset++];
          
					for(int i = 0; i < saveSlots.length; i++) {
						saveSlots[i] = saveData[offset++];
					}
				}
        
				// This sets the timer to -1.
				currentSoundIndex = 0xffffffff;
				soundData = new byte[29][];
				break;
		}
	}
  
	static void requestRepaint() {
		running = true;
	}
  
	final void refreshScreen() {
		if(running) {
			running = false;
			Display.getDisplay(GameMIDlet.instance).setCurrent(this);
		}
    
		repaint();
	}
  
	protected final void hideNotify() {
		try {
			// The 100 ms pause and the input block around suspendGame keep key events from
			// arriving while the game suspends. setInputState(0) clears every key state
			// afterwards.
			Thread.sleep(100L);
		}
		catch(InterruptedException hideErr) {
			hideErr.printStackTrace();
		}

		setInputState(1);
		isPaused = true;
		resumePending = true;

		pauseTimers();
		stopSound();
		setInputState(0);

		// Audio is paused and resumed only in state 19.
		if(gameState == 19) {
			InputScreen.setPaused(true);
		}
	}
  
	protected final void showNotify() {
		isPaused = false;
		if(gameState == 19) {
			InputScreen.setPaused(false);
		}
	}
  
	protected final void keyPressed(int keyCode) {
		if(inputDelay > 0) {
			return;
		}
    
		// Presses go into pendingPressed and releases into pendingReleased.
		pendingPressed |= keyToButtonMask(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		if(inputDelay > 0) {
			return;
		}
    
		pendingReleased |= keyToButtonMask(keyCode);
	}
  
	protected final void keyRepeated(int keyCode) {
		if(inputDelay > 0) {
			return;
		}
	}
  
	static void setInputState(int value) {
		inputDelay = value;
		keysHeld = 0;
		keysPressed = 0;
		pendingPressed = 0;
		keysReleased = 0;
		heldState = 0;
		pendingReleased = 0;
	}
  
	private static int keyToButtonMask(int k) {
		// Negative key codes are folded to positive, so codes -1..-7 and 1..7 both map to bits
		// 10..16. Digits use bits 0..9, star uses bit 18 and pound uses bit 19. Any other key
		// gives 0.
		k = (k < 0) ? -k : k;  
		switch(k) {
			case KEY_NUM0: return 1 << 0;
			case KEY_NUM1: return 1 << 1;
			case KEY_NUM2: return 1 << 2;
			case KEY_NUM3: return 1 << 3;
			case KEY_NUM4: return 1 << 4;
			case KEY_NUM5: return 1 << 5;
			case KEY_NUM6: return 1 << 6;
			case KEY_NUM7: return 1 << 7;
			case KEY_NUM8: return 1 << 8;
			case KEY_NUM9: return 1 << 9;
			case KEY_STAR: return 1 << 18;
			case KEY_POUND: return 1 << 19;
			case 1: return 1 << 10;
			case 2: return 1 << 11;
			case 3: return 1 << 12;
			case 4: return 1 << 13;
			case 5: return 1 << 14;
			case 6: return 1 << 15;
			case 7: return 1 << 16;
			default: return 0;
		}
	}
	/**
	 * The one canvas of the game. All state is static, and every paint runs one whole frame: it
	 * latches input, updates the current state, draws it, and then starts any queued sound. The run
	 * thread only paces frames and asks for repaints.
	 */


    /**
     * Runs a whole frame: input latching, resume handling, the update for the current state,
     * drawing, a short sleep, and any queued sound start.
     */
    public final void paint(Graphics graphics) {
        // While sound is off, queued sounds are thrown away at the start of every paint, so
        // nothing queued in that time plays later.
        if (!isSoundOn()) {
            queuedSound[0] = -1;
            queuedSound[1] = -1;
        }
        // The painting flag is cleared on every way out of this method, including the early return
        // while suspended.
        if (painting) {
            return;
        }
        paintGraphics = graphics;
        painting = true;
        if (isPaused) {
            painting = false;
            return;
        }
        System.currentTimeMillis();
        paintStartTime = System.currentTimeMillis();
        // While inputDelay is positive no input is latched, and the pending bits keep building up.
        // inputDelay is also counted down in run, so one frame can use up two counts.
        if (inputDelay > 0) {
            inputDelay--;
        } else {
            // keysHeld takes the held state from before this frame's presses. heldState then adds
            // the presses and removes the releases, so a key pressed and released in the same
            // frame does not stay held.
            keysHeld = heldState;
            keysPressed = pendingPressed;
            keysReleased = pendingReleased;
            pendingPressed = 0;
            pendingReleased = 0;
            heldState = (heldState | keysPressed) & ~keysReleased;
        }
        screenGraphics = graphics;
        Sprite.setGraphics(graphics);
        // bonusTimer drops by one on each paint. The settings update and the sound fire once,
        // on the paint where it reaches 3; from 5 that is the second paint.
        if (bonusTimer > 0) {
            dirtyFlag = true;
            if (bonusTimer > 0) {
                bonusTimer--;
            }
            if (bonusTimer == 3) {
                buildSave(savedGame == 0, 0);
                startTransition();
                queueSound(8, 1);
            }
        }
        paintCount++;
        // After a resume, each state rebuilds what it needs. States 0, 1, 2 and 17 need nothing,
        // and any state not listed stops its sound and restarts.
        if (resumePending) {
            resumePending = false;
            notifyEvent(5);
            needsRedraw = true;
            switch (gameState) {
                case 0:
                case 1:
                case 2:
                case 17:
                    break;
                case 3:
                    if (subState == 0) {
                        stopSound();
                    }
                    if (subState == 9) {
                        setPhase(1);
                    }
                    refreshMenu();
                    break;
                case 6:
                    if (canSave()) {
                        redrawMap();
                        drawTileBackground(false);
                        resetOptions();
                    }
                    break;
                case 7:
                    fireCount = 0;
                    stopSound();
                    resumeTimers();
                    break;
                case 12:
                    redrawMap();
                    break;
                case 13:
                    redrawMap();
                    break;
                default:
                    stopSound();
                    resumeTimers();
                    break;
            }
        }
        // key masks: 0x4020 confirm, 0x404 up, 0x900 down, 0x1010 left, 0x2040 right,
        // 0x8000 left soft key, 0x10000 right soft key
        switch (gameState) {
            // Every save slot byte and every slot id is set to -1, the value used for empty,
            // before initSlots runs.
            case 0:
                for (int slot = 0; slot < 3; slot++) {
                    for (int row = 0; row < 1; row++) {
                        for (int index = 0; index < 16; index++) {
                            savedItems[slot][0][index] = -1;
                        }
                    }
                }
                for (int slot = 0; slot < 3; slot++) {
                    savedWeapons[slot] = -1;
                }
                colorBuffer = new byte[14];
                initSlots();
                changeState(1, 1);
                break;
            case 1:
                {
                    boolean minimumTimeElapsed = false;
                    switch (subState) {
                        case 1:
                            {
                                spriteSheets = new Sprite[40];
                                fonts = new Sprite[1];
                                sprites = new Position[19];
                                // The old map buffer is released and collected before the new one
                                // is made, so two buffers never have to fit in memory together.
                                if (mapBuffer != null) {
                                    mapBuffer = null;
                                    mapGraphics = null;
                                    System.gc();
                                }
                                viewWidth = 128;
                                viewHeight = 160;
                                anchorX = -1;
                                anchorY = -1;
                                int bufferHeight = 168;
                                // The buffer is 8 pixels larger than the 128x160 view in each
                                // direction. The wrap-around drawing in state 6 uses these sizes
                                // through bufferWidth and mapBufferHeight.
                                int bufferWidth = 136;
                                mapGraphics = (mapBuffer = Image.createImage(136, bufferHeight)).getGraphics();
                                GameCanvas.bufferWidth = bufferWidth;
                                mapBufferHeight = bufferHeight;
                                clearScreen(0);
                                setScript(0, false);
                                changeState(gameState, 2);
                                break;
                            }
                        case 2:
                            gameOver = true;
                            // This paint blocks until loadStep reports that loading is complete.
                            while (!loadStep()) {}
                            sprites[0].setAction(0, 0);
                            break;
                        case 3:
                            {
                                setScript(1, false);
                                System.currentTimeMillis();
                                changeState(gameState, 4);
                                break;
                            }
                        case 4:
                            loadingDone = loadStep();
                            // frameCounter grows in 62 ms ticks, so the splash stays up for at
                            // least 46 ticks, about 2.85 s, even when loading ends sooner.
                            if (frameCounter > 45) {
                                minimumTimeElapsed = true;
                            }
                            if (loadingDone && minimumTimeElapsed) {
                                clearScreen(0);
                                gameOver = false;
                                setMenuState(4, 3, true);
                            }
                            break;
                        case 5:
                            setScript(2, false);
                            while (!loadStep()) {}
                            clearScreen(0);
                            setScript(3, true);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 2:
                switch (subState) {
                    case 0:
                        {
                            loadStep();
                            break;
                        }
                    case 1:
                        if ((keysPressed & 0x4020) != 0) {
                            waitingForKey = false;
                            changeState(2, 0);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                {
                    measureMenu();
                    switch (menuMode) {
                        case 1:
                            {
                                // Menu row layout: index 0 is the text group, 1 is the title text
                                // id, 2 to length-3 are item ids, and the last two slots are the
                                // left and right soft key actions.
                                int[] menu = menuLayouts[currentMenu];
                                if ((keysPressed & 0x404) != 0) {
                                    // Moving up skips items of -1 or less and wraps from index 2
                                    // to the last item. At least one item must be non-negative, or
                                    // this loop never ends.
                                    do {
                                        if (--selectedItem < 2) {
                                            selectedItem = menu.length - 3;
                                        }
                                    } while (menu[selectedItem] <= -1);
                                    needsRedraw = true;
                                } else if ((keysPressed & 0x900) != 0) {
                                    // Moving down skips items of -1 or less and wraps from the
                                    // last item back to index 2. The same rule applies: at least
                                    // one item must be non-negative.
                                    do {
                                        if (++selectedItem > menu.length - 3) {
                                            selectedItem = 2;
                                        }
                                    } while (menu[selectedItem] <= -1);
                                    needsRedraw = true;
                                } else if ((keysPressed & 0x8000) != 0) {
                                    if (menu[menu.length - 2] > -1) {
                                        handleSelect(menu[menu.length - 2]);
                                    }
                                    queueSound(8, 1);
                                } else if ((keysPressed & 0x10000) != 0) {
                                    if (menu[menu.length - 1] > -1) {
                                        handleSelect(menu[menu.length - 1]);
                                    }
                                } else if ((keysPressed & 0x4020) != 0) {
                                    if (isSoundItem()) {
                                        toggleSound();
                                    } else if (isVibrateItem()) {
                                        toggleVibrate();
                                    } else if (isOptionAItem()) {
                                        toggleOptionA(true);
                                    } else if (isOptionBItem()) {
                                        toggleOptionB(true);
                                    } else if (menuLayouts[currentMenu][selectedItem] != 31 || savedGame != 0) {
                                        setPhase(2);
                                        queueSound(8, 1);
                                    }
                                }
                                if (currentMenu == 8 && updateOptionAnim()) {
                                    needsRedraw = true;
                                }
                                // The hidden sequence is read only on menus 0 and 11, and only on
                                // frames with a key press.
                                if (currentMenu != 0 && currentMenu != 11 || keysPressed == 0) {
                                    break;
                                }
                                // entering the key sequence toggles the hidden menu
                                int keys = keysPressed;
                                // When the menu is hidden, a wrong key restarts the sequence, and
                                // all five steps in order open menu 11. When it is shown, the same
                                // five steps go back to menu 0. In both cases a wrong key or a
                                // finished sequence ends at the reset below.
                                if (!cheatsOn) {
                                    if ((keys & cheatKeys[cheatProgress]) == 0) {
                                        cheatProgress = 0;
                                        break;
                                    }
                                    if (++cheatProgress < cheatKeys.length) {
                                        break;
                                    }
                                    cheatsOn = true;
                                    applyCheat();
                                    setMenuState(11, 0, true);
                                    needsRedraw = true;
                                    queueSound(10, 1);
                                } else if ((keys & cheatKeys[cheatProgress]) != 0) {
                                    if (++cheatProgress < cheatKeys.length) {
                                        break;
                                    }
                                    cheatsOn = false;
                                    applyCheat();
                                    setMenuState(0, 0, true);
                                    needsRedraw = true;
                                    queueSound(10, 1);
                                }
                                cheatProgress = 0;
                                break;
                            }
                        case 2:
                            // Column 6 of the style sets the behaviour: 0 and 1 force a redraw
                            // after the item is handled, while 2 and 3 leave redrawing to
                            // handleItem.
                            switch (menuStyles[menuStyle][6]) {
                                case 0:
                                case 1:
                                    handleCommand(menuLayouts[currentMenu][selectedItem]);
                                    needsRedraw = true;
                                    break;
                                case 2:
                                case 3:
                                    handleCommand(menuLayouts[currentMenu][selectedItem]);
                                    break;
                                default:
                                    break;
                            }
                            if (currentMenu == 8 && updateOptionAnim()) {
                                needsRedraw = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 4:
                updateLoading();
                break;
            case 5:
                updateLoading();
                break;
            case 6:
                updateGame();
                break;
            case 7:
                switch (subState) {
                    case 0:
                        {
                            boolean finished = true;
                            if (activeUnit != null) {
                                finished = activeUnit.position.isFinished();
                            }
                            // Animation frames advance at most once per 80 ms. The time is added
                            // after this check, so the first advance comes on the frame after 80
                            // ms have built up.
                            if (cutsceneFrameTime >= 80) {
                                cutsceneFrameTime = 0;
                                if (activeUnit != null && !finished) {
                                    activeUnit.position.update();
                                }
                                needsRedraw = true;
                            }
                            cutsceneFrameTime += (int) frameDelta;
                            // The cutscene ends only after at least 80 ms and once the entity's
                            // animation has finished. With no entity it counts as finished.
                            if ((elapsedMs += (int) frameDelta) >= 80 && finished) {
                                setScript(20, false);
                                changeState(gameState, 1);
                            }
                            break;
                        }
                    case 1:
                        {
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 160, 128, 0);
                            drawBackground(screenGraphics);
                            mapGraphics.setClip(0, 0, 1, 1);
                            if (loadStep()) {
                                finishLoading();
                                changeState(gameState, 2);
                            }
                            break;
                        }
                    case 2:
                    case 3:
                        needsRedraw = true;
                        // Substates 2 and 3 last 50 ms each and then move on to 4.
                        if ((pageTimer += (int) frameDelta) >= 50) {
                            pageTimer = 0;
                            subState++;
                        }
                        break;
                    case 4:
                        needsRedraw = true;
                        // endDelay counts paints, not milliseconds, so the game starts 20 paints
                        // after substate 4 begins.
                        if (endDelay >= 20) {
                            endDelay = 0;
                            moveCount = 0;
                            transitionX = 0;
                            Entity.count = 0;
                            clearScreen(0);
                            // A saved game is continued. Otherwise all session values,
                            // checkpoints, saved data and progress flags are cleared before a new
                            // game starts.
                            if (hasSavedGame()) {
                                continuing = true;
                                continuingLoad = true;
                                startGame(1);
                                break;
                            }
                            currentX = 0;
                            currentY = 0;
                            checkpointX = 0;
                            checkpointY = 0;
                            checkpoint = 0;
                            resetSavedStates();
                            loadedRounds = null;
                            for (int index = 0; index < colorBuffer.length; index++) {
                                colorBuffer[index] = 0;
                            }
                            // fullRedraw is true only around this one drawLevel call.
                            Entity.showTips = true;
                            drawLevel(mapGraphics);
                            Entity.showTips = false;
                            startGame(0);
                            break;
                        }
                        endDelay++;
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                if ((keysPressed & 0x4020) != 0) {
                    if (InputScreen.isAvailable()) {
                        titleMusicPending = false;
                        setOverlay(false);
                        changeState(19, 0);
                        InputScreen.open("", 0);
                        break;
                    }
                    setOverlay(true);
                }
                break;
            case 15:
                if ((keysPressed & 0x4020) != 0) {
                    setOverlay(false);
                    setMenuState(6, menuStyle, true);
                    needsRedraw = true;
                }
                break;
            case 16:
                if ((keysPressed & 0x4020) != 0) {
                    drawLevel(mapGraphics);
                    if (spriteSheets[8] != null) {
                        int[] bounds = getTileBounds(spriteSheets[8], 0);
                        // The frame is aligned to the bottom: its height, bounds[3] minus
                        // bounds[1], is taken from the 160-pixel screen height.
                        int frameY = 160 - (bounds[3] - bounds[1]);
                        spriteSheets[8].drawFrame(0, 0, frameY, 0);
                    }
                    checkpoint = 0;
                    pendingValue = 0;
                    startGame(0);
                    Entity.count = 0;
                    // -1 in both checkpoint values means no checkpoint unless keepCheckpoint is
                    // set.
                    if (!keepCheckpoint) {
                        checkpointX = -1;
                        checkpointY = -1;
                    }
                }
                break;
            case 17:
                {
                    int savedKeys = keysPressed;
                    // the left soft key acts as confirm on this screen
                    if ((keysPressed & 0x8000) != 0) {
                        keysPressed |= 0x4020;
                    }
                    switch (subState) {
                        case 0:
                            // lastPage comes from the most recent draw of the page, so paging
                            // forward uses what was shown on the last frame.
                            if ((keysPressed & 0x2040) != 0 && !lastPage) {
                                textPage++;
                                needsRedraw = true;
                            }
                            if ((keysPressed & 0x1010) != 0 && textPage - 1 >= 0) {
                                textPage--;
                                needsRedraw = true;
                            }
                            break;
                        case 1:
                            {
                                updateScroll(true);
                                break;
                            }
                        default:
                            break;
                    }
                    if ((keysPressed & 0x10000) != 0) {
                        handleSelect(0);
                        needsRedraw = true;
                    }
                    // keysPressed is restored so the confirm bits added for the left soft key
                    // affect only this state's handling.
                    keysPressed = savedKeys;
                    break;
                }
            case 18:
                switch (subState) {
                    case 0:
                        {
                            boolean done = updateScroll(true);
                            if ((keysPressed & 0x8000) != 0) {
                                done = true;
                                needsRedraw = true;
                            }
                            if (done) {
                                changeState(gameState, 1);
                            }
                            break;
                        }
                    case 1:
                        setScript(4, true);
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                {
                    int key = 0;
                    // The first match wins, so with several keys pressed, up beats down and the
                    // right soft key beats confirm. 0xc020 takes the left soft key as confirm as
                    // well.
                    if ((keysPressed & 0x404) != 0) {
                        key = 21;
                    } else if ((keysPressed & 0x900) != 0) {
                        key = 22;
                    } else if ((keysPressed & 0x1010) != 0) {
                        key = 23;
                    } else if ((keysPressed & 0x2040) != 0) {
                        key = 24;
                    } else if ((keysPressed & 0x10000) != 0) {
                        key = 26;
                    } else if ((keysPressed & 0xc020) != 0) {
                        key = 25;
                    }
                    // A status of 0 sends event 3 and swallows the key for this frame.
                    if (InputScreen.getStatus() == 0) {
                        notifyEvent(3);
                        key = 0;
                    }
                    if (InputScreen.handleKey(key)) {
                        setOverlay(false);
                        setMenuState(0, menuStyle, true);
                        needsRedraw = true;
                        queueSound(0, 1);
                        restoreMenu();
                    }
                    break;
                }
            case 21:
                {
                    // The title music starts once, on the first paint of this state.
                    if (titleMusicPending) {
                        titleMusicPending = false;
                        queueSound(0, 1);
                    }
                    Graphics screen = screenGraphics;
                    switch (subState) {
                        case 0:
                            if (spriteSheets[1] != null) {
                                screen.setColor(0);
                                screen.fillRect(0, 0, 128, 160);
                                spriteSheets[1].drawFrame(13, 64, 80, 0);
                            }
                            changeState(gameState, 1);
                            break;
                        case 1:
                            if ((keysPressed & 0x4020) != 0) {
                                changeState(3, 0);
                                setOverlay(false);
                            }
                            break;
                        default:
                            break;
                    }
                    screen.setColor(0);
                    screen.fillRect(0, 0, 128, 160);
                    spriteSheets[1].drawFrame(13, 64, 80, 0);
                    if (frameCounter % 8 < 4) {
                        renderPage(screen, fonts, null, 0, 10, 0, 64, 107, 1);
                    }
                    try {
                        String notice = "? 2010 ACME GAMES";
                        byte[] chars;
                        // the first two bytes are the UTF-8 encoding of the copyright sign
                        (chars = new byte["? 2010 ACME GAMES".length() + 1])[0] = -62;
                        chars[1] = -87;
                        // The notice's first character is replaced by the two bytes, so its 17
                        // characters become 18 bytes and every later character moves one place
                        // right. The byte cast keeps only the low 8 bits.
                        for (int index = 2; index < chars.length; index++) {
                            chars[index] = (byte) notice.charAt(index - 1);
                        }
                        drawAnchoredText(screen, fonts, fonts[0], chars, 0, chars.length, 64, 145, 3);
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
            case 22:
                if ((keysPressed & 0x4020) != 0) {
                    startGame(0);
                }
                break;
            default:
                break;
        }
        frameCounter += Position.ticks;
        draw: switch (gameState) {
            case 0:
                {
                    Graphics screen = screenGraphics;
                    screen.setColor(0);
                    screen.fillRect(0, 0, 128, 160);
                    break;
                }
            case 1:
                {
                    Graphics screen;
                    (screen = screenGraphics).setColor(16777215);
                    screen.fillRect(0, 0, 128, 160);
                    if (subState >= 3 && spriteSheets != null && spriteSheets[0] != null) {
                        screen.setColor(0);
                        screen.fillRect(0, 0, 128, 160);
                        spriteSheets[0].drawFrame(0, 64, 80, 0);
                    }
                    break;
                }
            case 2:
                {
                    Graphics screen = screenGraphics;
                    switch (subState) {
                        case 0:
                            drawingTitle = true;
                            drawProgress(screenGraphics, false);
                            break;
                        case 1:
                            {
                                drawingTitle = true;
                                // The title buffer is redrawn on a forced redraw or during the off
                                // half of the blink. The prompt shows while frameCounter % 8 is
                                // below 4, about 250 ms on and 250 ms off.
                                if (needsRedraw || frameCounter % 8 >= 4) {
                                    drawBackground(screen);
                                    needsRedraw = false;
                                    screen.setColor(0);
                                    screen.fillRect(0, 160, 128, 0);
                                }
                                if (frameCounter % 8 < 4) {
                                    fonts[0].setPalette(0);
                                    renderPage(screen, fonts, null, 0, 10, 0, 64, 143, 1);
                                }
                                break;
                            }
                        default:
                            break draw;
                    }
                    drawingTitle = false;
                    break;
                }
            case 3:
                {
                    Graphics screen = screenGraphics;
                    switch (menuMode) {
                        case 1:
                        case 2:
                            {
                                screen.setColor(0);
                                screen.fillRect(0, 0, 128, 160);
                                if (spriteSheets[1] != null) {
                                    spriteSheets[1].drawFrame(13, 64, 80, 0);
                                }
                                if (currentMenu == 9 || menuStyle == 2 || currentMenu == 6 || currentMenu == 5) {
                                    screen.setColor(0);
                                    screen.fillRect(0, 0, 128, 160);
                                    screen.setColor(0);
                                    screen.fillRect(0, 0, 128, 160);
                                    int color = screen.getColor();
                                    screen.setColor(0);
                                    screen.drawLine(0, 0, 128, 0);
                                    screen.drawLine(0, 160, 128, 160);
                                    screen.setColor(color);
                                }
                                if (currentMenu == 6) {
                                    // The left soft key of menu 6 is hidden while item 31 is
                                    // selected and still locked, and shown otherwise.
                                    menuLayouts[currentMenu][menuLayouts[currentMenu].length - 2] =
                                            menuLayouts[currentMenu][selectedItem] == 31 && savedGame == 0 ? -1 : 1;
                                }
                                Sprite itemFont = fonts[menuStyles[menuStyle][0]];
                                Sprite textFont = fonts[menuStyles[menuStyle][2]];
                                int[] menu = menuLayouts[currentMenu];
                                int itemFontSpacing = itemFont.getSpacing();
                                int textFontSpacing = textFont.getSpacing();
                                int styleSpacing = menuStyles[menuStyle][5];
                                // Fonts are shared, so the style's line spacing is applied here
                                // and each font's own spacing is put back at the end of this
                                // block.
                                itemFont.setSpacing(styleSpacing);
                                textFont.setSpacing(styleSpacing);
                                int menuHeight = measureMenu();
                                int top;
                                if (currentMenu == 9) {
                                    top = 33;
                                } else {
                                    // The list is centred on y 80. Menus 0 and 7 sit 15 pixels
                                    // lower, and menu 9 starts at 33. For example, a 60-pixel menu
                                    // starts at 50, or at 65 on menu 0.
                                    top = 80 - menuHeight / 2 + (currentMenu != 0 && currentMenu != 7 ? 0 : 15);
                                }
                                int titleY = top;
                                int[] titleMenu = menuLayouts[currentMenu];
                                Sprite titleFont;
                                int titleFontSpacing = (titleFont = fonts[menuStyles[menuStyle][2]]).getSpacing();
                                titleFont.setSpacing(menuStyles[menuStyle][5]);
                                int titleTextId;
                                if ((titleTextId = titleMenu[1]) > -1) {
                                    titleFont.setPalette(menuStyles[menuStyle][3]);
                                    drawTextBlock(screen, fonts, null, titleMenu[0], titleTextId, menuStyles[menuStyle][2],
                                            10, titleY, 108, menuHeight, 0, 17);
                                    Sprite measureFont = fonts[menuStyles[menuStyle][2]];
                                    int[] rows;
                                    int measureTextId = (rows = menuLayouts[currentMenu])[1];
                                    int measureSpacing = menuStyles[menuStyle][5];
                                    int savedSpacing = measureFont.getSpacing();
                                    int titleHeight = 0;
                                    if (measureTextId > -1) {
                                        titleHeight = measurePageHeight(fonts, null, rows[0], measureTextId,
                                                menuStyles[menuStyle][2], 108, 160, 0) + measureSpacing;
                                    }
                                    measureFont.setSpacing(savedSpacing);
                                    // Items start below the title box, whose height is measured
                                    // with the style spacing added once.
                                    titleY = titleY + titleHeight;
                                }
                                titleFont.setSpacing(titleFontSpacing);
                                int nextY = titleY;
                                int[] items;
                                // Items of -1 draw nothing but still take a row, while -2 or less
                                // take no space.
                                for (int item = 2; item < (items = menuLayouts[currentMenu]).length - 2; item++) {
                                    int rowY = nextY;
                                    Sprite normalFont = fonts[menuStyles[menuStyle][0]];
                                    Sprite otherFont = fonts[menuStyles[menuStyle][2]];
                                    int normalHeight = getLineHeight(normalFont);
                                    int otherHeight = getLineHeight(otherFont);
                                    // Text width is measured with whichever font has the taller
                                    // character, so the width covers either font used for the row.
                                    int measureFontIndex = charAdvance(normalFont, 0) >= charAdvance(otherFont, 0)
                                            ? menuStyles[menuStyle][0] : menuStyles[menuStyle][2];
                                    int savedNormalSpacing = normalFont.getSpacing();
                                    int savedOtherSpacing = otherFont.getSpacing();
                                    // The row height is the taller of the two fonts, so selected
                                    // rows and plain rows keep the same pitch.
                                    int rowHeight = normalHeight >= otherHeight ? normalHeight : otherHeight;
                                    int spacing = menuStyles[menuStyle][5];
                                    normalFont.setSpacing(spacing);
                                    otherFont.setSpacing(spacing);
                                    drawFlags &= ~0x10;
                                    int textWidth = 128;
                                    if (items[item] > -1) {
                                        textWidth = measurePage(fonts, null, items[0], items[item], measureFontIndex,
                                                108, menuHeight, 0);
                                    }
                                    int fontIndex;
                                    if (item == selectedItem) {
                                        if (highlightWithFirstFont) {
                                            fontIndex = menuStyles[menuStyle][0];
                                            normalFont.setPalette(menuStyles[menuStyle][1]);
                                        } else {
                                            drawFlags |= 0x10;
                                            fontIndex = menuStyles[menuStyle][2];
                                            otherFont.setPalette(menuStyles[menuStyle][3]);
                                        }
                                        // selection bar behind the highlighted item
                                        int barHeight = rowHeight + spacing + 2;
                                        int barY = rowY - (spacing >> 1) - 2;
                                        int clipX = screen.getClipX();
                                        int clipY = screen.getClipY();
                                        int clipWidth = screen.getClipWidth();
                                        int clipHeight = screen.getClipHeight();
                                        screen.clipRect(0, barY, 128, barHeight);
                                        screen.setColor(8060928);
                                        screen.fillRect(0, barY, 128, barHeight);
                                        screen.setColor(9633792);
                                        screen.drawLine(0, barY, 128, barY);
                                        screen.drawLine(0, barY + barHeight - 1, 128, barY + barHeight - 1);
                                        spriteSheets[4].drawFrame(screen, 5, 15, barY + 9, 0);
                                        screen.setClip(clipX, clipY, clipWidth, clipHeight);
                                    } else {
                                        fontIndex = menuStyles[menuStyle][2];
                                        otherFont.setPalette(menuStyles[menuStyle][3]);
                                    }
                                    if (item == 7 && currentMenu == 0) {
                                        normalFont.setPalette(1);
                                        otherFont.setPalette(1);
                                    }
                                    if (items[item] == 13) {
                                        // The number is shown counting from 1.
                                        setNumberArg(0, encounterIndex + 1);
                                    } else if (items[item] == 31 && savedGame == 0 && normalFont.paletteCount >= 3) {
                                        normalFont.setPalette(2);
                                        otherFont.setPalette(2);
                                    }
                                    if (items[item] > -1) {
                                        if (currentMenu == 0 && item == 7) {
                                            // scrolls a text that is wider than its box
                                            int startX = 64 + (textWidth <= 79 ? 0 : (textWidth - 79) / 2 + 20);
                                            if (marqueeX == -128) {
                                                marqueeX = startX;
                                            }
                                            screen.setClip(22, rowY - 8, 79, 18);
                                            renderPage(screen, fonts, null, items[0], items[item], fontIndex, marqueeX--, rowY,
                                                    17);
                                            // The full screen clip is put back after the marquee.
                                            screen.setClip(0, 0, 128, 160);
                                            if (marqueeX < startX - (textWidth - 79 << 1) - 40) {
                                                marqueeX = startX;
                                            }
                                        } else {
                                            renderPage(screen, fonts, null, items[0], items[item], fontIndex, 64, rowY, 17);
                                        }
                                    }
                                    if (currentMenu == 0 && item == 7 && InputScreen.isAvailable()) {
                                        InputScreen.drawImage(screen, spriteSheets[22].images[0][0], 96, rowY, 20);
                                    }
                                    // The row position only moves for items above -2, matching the
                                    // rule for items that take no space.
                                    if (items[item] > -2) {
                                        rowY += rowHeight + spacing;
                                    }
                                    normalFont.setSpacing(savedNormalSpacing);
                                    otherFont.setSpacing(savedOtherSpacing);
                                    nextY = rowY;
                                }
                                textFont.setPalette(menuStyles[menuStyle][3]);
                                if (menuMode != 2) {
                                    if (menu[menu.length - 1] > -1) {
                                        drawCell(screen, menu[menu.length - 1], 8, -1, -1);
                                    }
                                    if (menu[menu.length - 2] > -1) {
                                        drawCell(screen, menu[menu.length - 2], 4, -1, -1);
                                    }
                                }
                                // drawFlags and menuExtra apply to one draw only.
                                drawFlags = 0;
                                menuExtra = 0;
                                if (currentMenu == 8) {
                                    drawOptionExtras(screen);
                                }
                                itemFont.setSpacing(itemFontSpacing);
                                textFont.setSpacing(textFontSpacing);
                                break;
                            }
                        default:
                            break;
                    }
                    if (currentMenu == 0) {
                        try {
                            String notice = "? 2010 ACME GAMES";
                            byte[] chars;
                            // the first two bytes are the UTF-8 encoding of the copyright sign
                            (chars = new byte["? 2010 ACME GAMES".length() + 1])[0] = -62;
                            chars[1] = -87;
                            for (int index = 2; index < chars.length; index++) {
                                chars[index] = (byte) notice.charAt(index - 1);
                            }
                            drawAnchoredText(screen, fonts, fonts[0], chars, 0, chars.length, 64, 152, 3);
                        } catch (Exception e) {}
                    }
                    break;
                }
            case 4:
            case 5:
                drawBackground(screenGraphics);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 160, 128, 0);
                break;
            case 6:
                {
                    Graphics screen = screenGraphics;
                    if (showPauseScreen) {
                        int color = screen.getColor();
                        screen.setColor(0);
                        screen.fillRect(0, 0, 128, 160);
                        int palette = fonts[0].getPalette();
                        fonts[0].setPalette(0);
                        renderPage(screen, fonts, null, 1, 57, 0, 64, 80, 3);
                        if (frameCounter % 8 < 4) {
                            renderPage(screen, fonts, null, 0, 10, 0, 64, 140, 1);
                        }
                        screen.setColor(color);
                        fonts[0].setPalette(palette);
                        break;
                    }
                    int bottomMargin = 0;
                    // The & 0xff mask reads the script byte as unsigned, so values above 127
                    // compare as written.
                    if (subState == 1 && (script[scriptPos] & 0xff) == 151) {
                        bottomMargin = baseOffset + 12 + (1 + absValue(getLayerFlag(spriteSheets[4], 2, 0)))
                                + (hasExtraLine() ? 18 : 0);
                    }
                    if (comboCount > bottomMargin) {
                        bottomMargin = comboCount;
                    }
                    int topAdjust = 0;
                    // A negative comboCount pushes the clip start down by the same amount, so the clip
                    // never starts above the screen.
                    if (comboCount < 0) {
                        topAdjust = 0 - comboCount;
                    }
                    screen.setClip(0, comboCount + topAdjust, 128, 160 - comboCount - bottomMargin - topAdjust);
                    screen.setClip(0, 22, 128, 115);
                    // the map buffer wraps around, so it is drawn in up to four pieces
                    int scrollX = cameraX >> 14;
                    int scrollY = cameraY >> 14;
                    int offsetX = scrollX % bufferWidth;
                    int offsetY = scrollY % mapBufferHeight;
                    int remainingWidth;
                    int firstWidth = (remainingWidth = bufferWidth - offsetX) > viewWidth ? viewWidth : remainingWidth;
                    int secondWidth = viewWidth - firstWidth;
                    int remainingHeight;
                    int firstHeight = (remainingHeight = mapBufferHeight - offsetY) > viewHeight ? viewHeight
                            : remainingHeight;
                    int secondHeight = viewHeight - firstHeight;
                    // The play area is clipped to rows 22 through 136. The top pieces are drawn
                    // only when the buffer below offsetY reaches past row 22 on screen.
                    if (mapBufferHeight - offsetY > 22) {
                        screen.setClip(0, 0, firstWidth, firstHeight);
                        screen.clipRect(0, 22, 128, 115);
                        screen.drawImage(mapBuffer, 0 - offsetX, 0 - offsetY, 20);
                        if (secondWidth > 0) {
                            screen.setClip(0, 22, 128, 115);
                            screen.clipRect(firstWidth, 0, secondWidth, firstHeight);
                            screen.drawImage(mapBuffer, firstWidth, 0 - offsetY, 20);
                        }
                    }
                    // The bottom pieces start at the wrap seam, and they are drawn only when that
                    // seam is at or above row 137, the bottom of the play area.
                    if (firstHeight <= 137) {
                        screen.setClip(0, 22, 128, 115);
                        screen.clipRect(0, firstHeight, firstWidth, secondHeight);
                        screen.drawImage(mapBuffer, 0 - offsetX, firstHeight, 20);
                        if (secondWidth > 0) {
                            screen.setClip(0, 22, 128, 115);
                            screen.clipRect(firstWidth, firstHeight, secondWidth, secondHeight);
                            screen.drawImage(mapBuffer, firstWidth, firstHeight, 20);
                        }
                    }
                    screen.setClip(0, 22, 128, 115);
                    // The HUD flag depends on whether comboCount has reached 26.
                    if (comboCount >= 26) {
                        drawScene(screen, false);
                    } else {
                        drawScene(screen, true);
                    }
                    if (canSave()) {
                        drawCell(screen, 2, 4, 0, 36);
                    }
                    if (subState == 1 && pathCount == 3) {
                        drawCell(screen, 2, 8, -1, -1);
                    }
                    break;
                }
            case 7:
                {
                    Graphics screen = screenGraphics;
                    switch (subState) {
                        case 0:
                            {
                                if (needsRedraw) {
                                    needsRedraw = false;
                                    screen.setColor(0);
                                    screen.setClip(0, 0, 128, 160);
                                    screen.fillRect(0, 0, 128, 160);
                                    clearScreen(0);
                                    fillClippedRect(mapGraphics, 0, 0, 128, 160);
                                    if (activeUnit != null) {
                                        activeUnit.position.draw(mapGraphics);
                                    }
                                    drawBackground(screen);
                                }
                                break;
                            }
                        case 1:
                            screen.setClip(0, 136, 128, 24);
                            drawProgress(screen, false);
                            break;
                        case 2:
                        case 3:
                        case 4:
                            {
                                if (needsRedraw) {
                                    screen.setColor(0);
                                    screen.setClip(0, 0, 128, 160);
                                    screen.fillRect(0, 0, 128, 160);
                                    drawBackground(screen);
                                    drawTextBlock(screen, fonts, null, 0, 44, 0, 0, 0, 128, 80, 0, 3);
                                    needsRedraw = false;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                }
            case 14:
                {
                    Graphics screen;
                    (screen = screenGraphics).setClip(0, 0, 128, 160);
                    screen.setColor(0);
                    screen.fillRect(0, 0, 128, 160);
                    int palette = fonts[0].getPalette();
                    fonts[0].setPalette(0);
                    drawTextBlock(screen, fonts, null, 0, 99, 0, 8, 5, 112, 80, 0, 3);
                    if (frameCounter % 8 < 5) {
                        renderPage(screen, fonts, null, 0, 10, 0, 64, 128, 1);
                    }
                    fonts[0].setPalette(palette);
                    break;
                }
            case 15:
                {
                    Graphics screen;
                    (screen = screenGraphics).setClip(0, 0, 128, 160);
                    screen.setColor(0);
                    screen.fillRect(0, 0, 128, 160);
                    drawTextBlock(screen, fonts, null, 1, 108, 0, 8, 5, 112, 80, 0, 3);
                    if (frameCounter % 8 < 5) {
                        renderPage(screen, fonts, null, 0, 10, 0, 64, 128, 1);
                    }
                    break;
                }
            case 16:
                drawLevel(screenGraphics);
                break;
            case 17:
                {
                    Graphics screen = screenGraphics;
                    if (needsRedraw) {
                        screen.setColor(0);
                        screen.fillRect(0, 0, 128, 160);
                        switch (subState) {
                            case 0:
                                {
                                    if (!keepBackground) {
                                        screen.setColor(0);
                                        screen.fillRect(0, 0, 128, 160);
                                    }
                                    int[] bounds = getTileBounds(spriteSheets[4], 0);
                                    cachedGroup = -1;
                                    lastPage = drawTextBlock(screen, fonts, null, textGroup, textId, 0, 10, 10, 108,
                                            140 - (bounds[3] - bounds[1]), textPage, 3);
                                    setNumberArg(0, textPage + 1);
                                    // The footer sits one line height plus the line spacing above
                                    // the bottom of the screen.
                                    int footerY = 160 - (getLineHeight(fonts[0]) + fonts[0].getSpacing());
                                    int footerWidth = getTextWidth(fonts[0], 0, 82);
                                    // The page footer is hidden only for text that fits on one
                                    // page. The back arrow shows after the first page, and the
                                    // forward arrow shows before the last page.
                                    if (!lastPage || textPage != 0) {
                                        renderPage(screen, fonts, null, 0, 82, 0, 64, footerY, 17);
                                    }
                                    if (textPage > 0) {
                                        spriteSheets[4].drawFrame(screen, 3, 64 - (footerWidth >> 1), footerY, 0);
                                    }
                                    if (!lastPage) {
                                        spriteSheets[4].drawFrame(screen, 4, 64 + (footerWidth >> 1), footerY, 0);
                                    }
                                    break;
                                }
                            case 1:
                                drawMenu(screen, true);
                                break;
                            default:
                                break;
                        }
                        drawCell(screen, 0, 8, -1, -1);
                        needsRedraw = false;
                    }
                    break;
                }
            case 18:
                {
                    Graphics screen = screenGraphics;
                    if (needsRedraw) {
                        drawBackground(screen);
                        switch (subState) {
                            case 0:
                                {
                                    drawMenu(screen, true);
                                    drawCell(screen, 1, 4, -1, -1);
                                    break;
                                }
                            default:
                                break;
                        }
                        needsRedraw = false;
                    }
                    break;
                }
            case 19:
                {
                    InputScreen.draw(screenGraphics);
                    break;
                }
            case 22:
                {
                    Graphics target;
                    int color = (target = paintGraphics).getColor();
                    target.setColor(0);
                    target.fillRect(0, 0, 128, 160);
                    int palette = fonts[0].getPalette();
                    fonts[0].setPalette(0);
                    renderPage(target, fonts, null, 17, 6, 0, 64, 80, 3);
                    if (frameCounter % 8 < 4) {
                        renderPage(target, fonts, null, 0, 10, 0, 64, 140, 1);
                    }
                    target.setColor(color);
                    fonts[0].setPalette(palette);
                    break;
                }
            default:
                break;
        }
        try {
            // The short sleep and the yield let other threads run before the sound work.
            Thread.sleep(10L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Thread.yield();
        // Sounds start only at the end of a paint, after drawing, and only when soundPending is
        // set. An index from 0 to 28 stops the old player and creates a new one.
        if (queuedSound[0] != -1 && soundPending) {
            if (musicPlayer != null) {
                stopSound();
            }
            int sound;
            if ((sound = queuedSound[0]) >= 0 && sound < 29) {
                try {
                    // pick the content type from the header bytes
                    if (soundData[sound][0] == 77 && soundData[sound][1] == 84 && soundData[sound][2] == 104
                            && soundData[sound][3] == 100) {
                        musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), "audio/midi");
                    } else if (soundData[sound][0] == 82 && soundData[sound][1] == 73 && soundData[sound][2] == 70
                            && soundData[sound][3] == 70) {
                        musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), "audio/x-wav");
                    } else if (soundData[sound][0] == -1 && (byte) (soundData[sound][1] & 0xf0) == -16) {
                        musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), "audio/mpeg");
                    } else {
                        musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), "audio/amr");
                    }
                    // The player is realized here, then prefetched and started below with the
                    // requested loop count. Exceptions are printed and not passed on, so the paint
                    // always finishes.
                    musicPlayer.realize();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            currentSoundIndex = queuedSound[0];
            try {
                musicPlayer.setLoopCount(queuedSound[1]);
                musicPlayer.prefetch();
                musicPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // soundPending is cleared even when starting failed, so a sound that fails is not
            // tried again every frame.
            soundPending = false;
        }
        painting = false;
    }

    /**
     * True when the entity has a position within 50 pixels outside any screen edge. A null entity
     * or a null position gives false.
     */
    static boolean isUnitOnScreen(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (entity.position == null) {
            return false;
        }
        // The view is 128x160, so its centre is the camera plus 64 and 80. The limits 114 and 130
        // are those halves plus 50.
        int centerX = (cameraX >> 14) + 64;
        int centerY = (cameraY >> 14) + 80;
        if (absValue((entity.position.x >> 14) - centerX) < 114 && absValue((entity.position.y >> 14) - centerY) < 130) {
            return true;
        }
        return false;
    }

    /**
     * Frame pacing thread: it measures the time since the last frame, turns it into 62 ms ticks,
     * and asks for a paint unless suspended.
     */
    public final void run() {
        do {
            long now;
            // frameDelta is clamped to 166 ms, so a stall or a clock that goes backwards cannot
            // feed a huge or non-positive step into the game.
            if ((frameDelta = (now = System.currentTimeMillis()) - currentTime) > 166L) {
                frameDelta = 166L;
            } else if (frameDelta <= 0L) {
                frameDelta = 166L;
            }
            currentTime = now;
            int elapsedMillis = (int) frameDelta;
            Position.tickAccumulator += elapsedMillis;
            Position.ticks = 0;
            // Time becomes whole 62 ms ticks and the remainder carries over. For example, 130 ms
            // with an empty accumulator gives 2 ticks and leaves 6.
            while (Position.tickAccumulator >= 62) {
                Position.tickAccumulator -= 62;
                Position.ticks++;
            }
            if (!isPaused) {
                if (inputDelay > 0) {
                    inputDelay--;
                }
                repaint();
                // serviceRepaints makes this thread wait until the paint has run.
                serviceRepaints();
            }
            long sinceFrame;
            // Waits until 66 ms have passed since the frame began, which keeps the loop to about
            // 15 frames a second. A negative difference from a clock step ends the wait at once.
            do {
                sinceFrame = System.currentTimeMillis() - currentTime;
                Thread.yield();
            } while (sinceFrame >= 0L && sinceFrame < 66L);
        } while (gameState != 99);
        // The application is destroyed only after the loop sees state 99.
        GameMIDlet.instance.destroyApp(true);
    }

	/**
	 * Starts the load script steps, whose rows are shared with scriptTable and never written.
	 * show enters the loading screen, state 2, where paint steps the script; otherwise the caller
	 * steps it with loadStep. The progress runs from progressFrom to progressTo percent.
	 */
	static void setScript(int[][] steps, boolean show, int progressFrom, int progressTo) {
		menuEntries = steps;
		scriptIndex = 0;
		scriptTimer = progressFrom;
		scriptTarget = progressTo;
		scriptStep = progressFrom;
		scriptParam = 0;
		waitingForKey = false;
		if (show) {
			changeState(2, 0);
		}
	}

	static void setScript(int script, boolean show, int progressFrom, int progressTo) {
		setScript(scriptTable[script], show, progressFrom, progressTo);
	}

	static void setScript(int script, boolean show) {
		setScript(scriptTable[script], show, 0, 100);
	}

	/**
	 * Runs the next row of the load script and returns true once no row is left. A row that
	 * starts another script hands over to it.
	 */
	static boolean loadStep() {
		int[][] steps = menuEntries;
		if (steps == null || scriptIndex >= steps.length) {
			return true;
		}
		if (steps[scriptIndex] != null) {
			runLoadRow(steps[scriptIndex]);
			if (menuEntries != steps) {
				return false;
			}
		}
		scriptIndex++;
		// Only rows that are not null count for the progress.
		int done = 0;
		int total = 0;
		for (int row = 0; row < steps.length; row++) {
			if (steps[row] != null) {
				total++;
				if (row < scriptIndex) {
					done++;
				}
			}
		}
		if (done < total) {
			scriptStep = scriptTimer + (scriptTarget - scriptTimer) * done / total;
			return false;
		}
		scriptStep = scriptTarget;
		scriptIndex = steps.length;
		closeResource();
		return true;
	}

	/**
	 * Returns entry of pack file, reopening the pack when another one is open or the entry lies
	 * behind the read position; gameOver keeps a pack open between calls.
	 */
	private static byte[] readEntry(int file, int entry) {
		String name = "/" + resourceNames[file];
		if (!name.equals(resourceName) || entry < lastInputState) {
			boolean keepOpen = gameOver;
			gameOver = false;
			loadResource(name);
			gameOver = keepOpen;
		}
		return readResource(entry);
	}

	private static void runLoadRow(int[] row) {
		switch (row[0]) {
			case 0:
				if (row[2] >= 0) {
					loadTextGroup(row[1], readEntry(0, row[2]));
				} else {
					textData[row[1]] = null;
					textEnds[row[1]] = null;
				}
				cachedGroup = -1;
				break;
			case 1:
				Sprite.charMap = readEntry(row[1], row[2]);
				break;
			case 2:
				fonts[row[3]] = row[1] < 0 ? null : new Sprite(readEntry(row[1], row[2]), row[4], row[5]);
				break;
			case 3:
			case 15:
				{
					Sprite sheet = spriteSheets[row[3]];
					int palette = row[4] < 0 ? 0 : row[4];
					if (sheet != null && row[1] >= 0 && (row[0] == 15 || hasLayerTile(sheet, palette))) {
						sheet.setPalette(palette);
						break;
					}
					if (sheet != null) {
						sheet.unload();
					}
					spriteSheets[row[3]] = row[1] < 0 ? null
							: new Sprite(readEntry(row[1], row[2]), row[4], row[0] == 3 ? row[5] : 9);
					break;
				}
			case 4:
				if (row[2] < 0) {
					sprites[row[1]] = null;
				} else {
					sprites[row[1]] = new Position(spriteSheets[row[2]], row[3], row[4], null);
					if (row[5] >= 0) {
						sprites[row[1]].setAnimation(row[5]);
					}
				}
				break;
			case 5:
				soundData[row[3]] = readEntry(row[1], row[2]);
				SoundTable.priorities[row[3]] = row[4];
				break;
			case 6:
				changeState(row[1], row[2]);
				waitingForKey = row[1] == 2 && row[2] == 1;
				break;
			case 8:
				scriptParam = row[1];
				break;
			case 9:
				spriteSheets[row[3]].loadPalette(row[4], readEntry(row[1], row[2]));
				if ((row[6] & 1) != 0) {
					closeResource();
				}
				break;
			case 11:
				{
					byte[] header = readEntry(17 + row[2], 2 * row[1]);
					spawnGroups = decodeTileMap(readEntry(17 + row[2], 2 * row[1] + 1), header);
					anchorX = anchorY = -1;
					break;
				}
			case 12:
				blockStates = buildTileFlags(spawnGroups, readEntry(23, 2 * row[1] + 1));
				blockIds = new short[spawnGroups.length][spawnGroups[0].length];
				break;
			case 13:
				loadScript(readEntry(row[1], row[2]));
				break;
			case 14:
				for (int i = 0; i < scriptTable[row[1]].length; i++) {
					runLoadRow(scriptTable[row[1]][i]);
				}
				break;
			case 17:
				runLoadStep(row[1]);
				break;
			case 18:
				initStep(row[1]);
				break;
			default:
				break;
		}
	}

	/**
	 * The hard-coded load steps that script rows {17, step} name.
	 */
	private static void runLoadStep(int step) {
		switch (step) {
			case -1:
				break;
			case 2:
				// The option labels follow the loaded settings, and the main menu is made ready for
				// the title, which enters state 3 directly.
				refreshMenu();
				selectMenu(0, 0);
				break;
			case 5:
				loadSinTable();
				clearTimers();
				break;
			case 8:
				redrawMenu(true);
				queueSound(0, 1);
				titleMusicPending = false;
				break;
			case 9:
				runLoadRow(new int[] {14, 18});
				titleMusicPending = true;
				break;
			case 3:
				// The room's objects get their sheets, the camera its target, and the buffer the
				// frozen first view that state 2/1 shows under its prompt.
				bindSprites(activeEntities);
				bindSprites(backSprites[currentX][currentY]);
				bindSprites(entryListsD[currentX][currentY]);
				bindSprites(buildingMap[currentX][currentY]);
				bindSprites(backgroundEntities[currentX][currentY]);
				bindSprites(effectUnits[currentX][currentY]);
				bindSprites(entityGridCopy[currentX][currentY]);
				bindSprites(entityGrid[currentX][currentY]);
				focusOn(player);
				updateCamera();
				drawTileBackground(false);
				break;
			case 4:
				// The map and the HUD are drawn anew.
				anchorX = anchorY = -1;
				dirtyFlag = true;
				exitReason = -1;
				busy = loadTarget >= 0;
				resumeTimers();
				changeState(6, 0);
				break;
			case 6:
				planLevel();
				break;
			case 7:
				runFrames();
				break;
			case 12:
				collectGarbage();
				break;
			case 13:
				if (spriteSheets[5].images != null) {
					releaseUnusedTiles(spawnGroups, spriteSheets[5], 0);
				}
				loadTileImages(spawnGroups, spriteSheets[5], 0, 2);
				sprites[15].setSprite(spriteSheets[5]);
				break;
			case 14:
				runLoadRow(new int[] {14, 6});
				remapTables();
				break;
			case 17:
				stampRoom();
				break;
			case 15:
				// Leaving the level for the main menu.
				if (player != null && spawnGroups != null) {
					unloadLevel(true, true, true, currentX, currentY);
				}
				reset();
				runLoadRow(new int[] {14, 10});
				stopSound();
				initialized = false;
				break;
			case 11:
				// After a level exit: the character keeps what it carries, and the chapter after
				// the one left loads, or after the last one the ending scrolls.
				saveSpriteState(0);
				reset();
				runLoadRow(new int[] {14, 10});
				exitReason = -1;
				stopSound();
				int next = findKeyIndex(currentX, currentY) + 1;
				if (next < keyCount) {
					currentX = checkpointX = checkpoint = keyEntries[next][0];
					currentY = checkpointY = keyEntries[next][1];
					keepCheckpoint = false;
					saveState();
					startGame(0);
				} else {
					initScroll(true);
					changeState(18, 0);
				}
				break;
			case 16:
				// After a death the level goes; state 7 then starts the game again.
				reset();
				runLoadRow(new int[] {14, 10});
				stopSound();
				break;
			default:
				// Steps 0, 1 and 10 are named by no script.
				break;
		}
	}

	/**
	 * Opens menu in state 3 with the menu as sub-state; push saves the state being left.
	 */
	static void setMenuState(int menu, int style, boolean push) {
		if (push) {
			changeState(3, menu);
		} else {
			gameState = 3;
			subState = menu;
			needsRedraw = true;
			frameCounter = 0;
		}
		selectMenu(menu, style);
	}

	/**
	 * Makes menu current in style with its first item selected, without changing state.
	 */
	private static void selectMenu(int menu, int style) {
		currentMenu = menu;
		menuStyle = style;
		selectedItem = 2;
		while (menuLayouts[menu][selectedItem] < 0) {
			selectedItem++;
		}
		menuMode = 1;
		if (menu == 0) {
			marqueeX = -128;
		}
	}

	/**
	 * 1 browses the menu, 2 runs the selected item on the next frame.
	 */
	static void setPhase(int mode) {
		menuMode = mode;
		needsRedraw = true;
	}

	private static void bindSprites(Entity[] list) {
		for (int i = 0; i < list.length; i++) {
			if (list[i] != null && list[i].position != null && list[i].position.sprite == null) {
				initSprite(list[i]);
			}
		}
	}

	/**
	 * Writes the objects of the current room into the collision grid, with the kind and index
	 * that getEntity decodes, and marks the cells they occupy.
	 */
	private static void stampRoom() {
		for (int i = 0; i < activeEntities.length; i++) {
			if (activeEntities[i].attributes[26] == currentX && activeEntities[i].attributes[27] == currentY) {
				stampEntity(activeEntities[i], 1, i);
				setOccupancy(activeEntities[i], 0, true);
			}
		}
		Entity[] list = buildingMap[currentX][currentY];
		for (int i = 0; i < list.length; i++) {
			stampEntity(list[i], 6, i);
			setOccupancy(list[i], 0, true);
		}
		list = backgroundEntities[currentX][currentY];
		for (int i = 0; i < list.length; i++) {
			stampEntity(list[i], 3, i);
			setOccupancy(list[i], 0, true);
		}
		list = effectUnits[currentX][currentY];
		for (int i = 0; i < list.length; i++) {
			stampEntity(list[i], 5, i);
		}
		// Buildings of other rooms that stand in this one carry their room in the index.
		for (int k = 0; k < buildingMap.length; k++) {
			for (int q = 0; buildingMap[k] != null && q < buildingMap[k].length; q++) {
				for (int i = 0; buildingMap[k][q] != null && i < buildingMap[k][q].length; i++) {
					Entity building = buildingMap[k][q][i];
					if ((k != currentX || q != currentY) && building != null && building.type == 1
							&& building.attributes[23] == currentX && building.attributes[24] == currentY) {
						stampCollision(building, 2, i, k, q, true);
					}
				}
			}
		}
		markAllOccupied(backSprites[currentX][currentY]);
		markAllOccupied(entryListsD[currentX][currentY]);
		markAllOccupied(effectUnits[currentX][currentY]);
		markAllOccupied(entityGridCopy[currentX][currentY]);
	}

	/**
	 * State 4 loads a level in two calls of loadGameState; state 5 plans the room entered.
	 */
	static void updateLoading() {
		if (gameState == 4) {
			loadGameState();
		} else {
			planLevel();
		}
	}

	/**
	 * Steps every running entry of the keyframe scripts by one frame.
	 */
	static void refreshTiles() {
		if (keyframeData == null) {
			return;
		}
		for (int s = 0; s < keyframeScriptCount; s++) {
			int first = scriptOffset(s);
			for (int e = first; e < first + keyframeEntryCounts[s]; e++) {
				if (entryPcs[e] >= 0) {
					stepEntry(e, s);
				}
			}
		}
	}

	/**
	 * True when no entry of the script still runs: stopped, bound to no actor, or repeating.
	 */
	static boolean isPathClear(int script) {
		int first = scriptOffset(script);
		if (first == -1) {
			return true;
		}
		for (int e = first; e < first + keyframeEntryCounts[script]; e++) {
			if (entryPcs[e] >= 0 && entryEntityIndex[e] >= 0 && (entryStates[e] & 2) == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The index paired with key in an {id, index} table; -1 for no match, key -1 or no table.
	 */
	static int mapValue(int[][] table, int key) {
		if (table == null || key == -1) {
			return -1;
		}
		for (int i = 0; i < table.length; i++) {
			if (table[i][0] == key) {
				return table[i][1];
			}
		}
		return -1;
	}

	/**
	 * The id list of idLists for labels (kind 0), frames (1) or objects (2): subMode 0 the
	 * global blocks, 2 the level script outside rooms, 1 the rooms of area.
	 */
	static int idListIndex(int subMode, int area, int kind) {
		switch (subMode) {
			case 0:
				return kind == 2 ? 4 : kind;
			case 2:
				return kind == 2 ? 4 : 3 - kind;
			default:
				return 5 + 3 * area + kind;
		}
	}

	/**
	 * Turns the script label and frame ids that the objects of list hold into indices.
	 */
	static void remapSpriteFrames(Entity[] list, int[][][] lists, int area) {
		if (list == null) {
			return;
		}
		boolean actors = list == activeEntities;
		for (int i = 0; i < list.length; i++) {
			Entity e = list[i];
			if (e == null) {
				continue;
			}
			switch (e.type) {
				case 0:
					e.attributes[23] = remapId(lists, area, 1, e.attributes[23], actors);
					break;
				case 1:
				case 11:
					e.attributes[8] = remapId(lists, area, 1, e.attributes[8], actors);
					break;
				case 14:
					e.attributes[3] = remapId(lists, area, 0, e.attributes[3], actors);
					break;
				case 16:
					e.attributes[16] = remapId(lists, area, 0, e.attributes[16], actors);
					e.attributes[19] = remapId(lists, area, 0, e.attributes[19], actors);
					break;
				default:
					if (e.type >= 20) {
						e.attributes[1] = remapId(lists, area, 0, e.attributes[1], actors);
					}
					break;
			}
		}
	}

	/**
	 * Looks id up in the room lists of area, then the global and the level lists; global first
	 * for actors.
	 */
	private static int remapId(int[][][] lists, int area, int kind, int id, boolean globalFirst) {
		int[][] room = lists[idListIndex(1, area, kind)];
		int[][] global = lists[idListIndex(0, 0, kind)];
		int index = mapValue(globalFirst ? global : room, id);
		if (index == -1) {
			index = mapValue(globalFirst ? room : global, id);
		}
		if (index == -1) {
			index = mapValue(lists[idListIndex(2, area, kind)], id);
		}
		return index;
	}

	/**
	 * The loading screen: the off-screen buffer, redrawn when asked, under a bar for scriptStep.
	 */
	static void drawProgress(Graphics g, boolean full) {
		if (full || needsRedraw) {
			drawBackground(g);
			needsRedraw = false;
		}
		drawProgressBar(g, scriptStep);
	}

	private static void drawProgressBar(Graphics g, int percent) {
		g.setColor(0);
		g.fillRect(0, 136, 128, 24);
		g.setColor(16777215);
		g.drawRect(13, 146, 101, 5);
		g.fillRect(14, 147, percent, 4);
	}

	/**
	 * The loading art at the bottom, its text and the progress bar.
	 */
	static void drawLoading(Graphics g, int percent) {
		if (spriteSheets[8] != null) {
			int[] bounds = getTileBounds(spriteSheets[8], 0);
			spriteSheets[8].drawFrame(g, 0, 0, 160 - (bounds[3] - bounds[1]), 0);
		}
		drawLevel(g);
		drawProgressBar(g, percent);
	}

	static void finishLoading() {
		needsRedraw = true;
		System.gc();
	}

	static boolean isSoundOn() {
		return soundOn;
	}

	/**
	 * Places a scripted actor at the fixed-point point (x, y); resolveCollision then mends the
	 * grids.
	 */
	static void moveActor(Entity actor, int x, int y) {
		if (actor != null && actor.position != null) {
			actor.position.x = x;
			actor.position.y = y;
		}
	}

	/**
	 * After a scripted move from pixel (oldPixelX, oldPixelY): an actor or object that changed
	 * cell leaves the grids there and is entered where it stands now.
	 */
	static void resolveCollision(Entity actor, int entry, int oldPixelX, int oldPixelY, int script) {
		if (actor == null || blockIds == null || actor.position == null
				|| (actor.position.x >> 14) / 8 == oldPixelX / 8 && (actor.position.y >> 14) / 8 == oldPixelY / 8) {
			return;
		}
		int x = actor.position.x;
		int y = actor.position.y;
		actor.position.setPosition(oldPixelX, oldPixelY);
		boolean object = actor.type == 9 || actor.type == 10 || actor.type == 11 || actor.type == 16;
		clearBlocking(actor);
		if (object) {
			releaseEntity(actor);
		} else {
			setOccupancy(actor, 1, true);
		}
		actor.position.x = x;
		actor.position.y = y;
		int kind = -1;
		int index = indexIn(activeEntities, actor);
		if (index >= 0) {
			kind = 1;
		} else if ((index = indexIn(buildingMap[currentX][currentY], actor)) >= 0) {
			kind = 6;
		} else if ((index = indexIn(backgroundEntities[currentX][currentY], actor)) >= 0) {
			kind = 3;
		} else if ((index = indexIn(effectUnits[currentX][currentY], actor)) >= 0) {
			kind = 5;
		}
		if (kind >= 0) {
			stampEntity(actor, kind, index);
		}
		if (object) {
			occupyEntity(actor, false);
		} else {
			setOccupancy(actor, 0, true);
		}
	}

	private static int indexIn(Entity[] list, Entity e) {
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i] == e) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Gives the entity's Position the sheet that planLevel loaded for its key and sub, if there
	 * is one.
	 */
	static void initSprite(Entity e) {
		int key = e.attributes[0];
		int sub = e.attributes[1];
		if (e.type == 9) {
			key = getUnitTemplate(e.attributes[0], 0);
			sub = getUnitTemplate(e.attributes[0], 1);
		} else if (e.type == 3) {
			key = getNodeValue(e.attributes[0], 0);
			sub = getNodeValue(e.attributes[0], 1);
		} else if (e.type >= 14 && e.type != 16) {
			return;
		}
		if (sub < 0 || key < 4) {
			return;
		}
		int slot = extraData[(key - 4) * 10 + sub];
		if (slot >= 0 && spriteSheets[slot] != null) {
			e.setSprite(spriteSheets[slot]);
		}
	}

	/**
	 * Ends a camera pan at once: the camera stands on its target.
	 */
	static void resetCursor() {
		if (cameraTarget != null) {
			focusOn(cameraTarget);
		} else {
			cameraMode = 1;
		}
		leadX = leadY = 0;
		panTime = panDuration;
		updateCamera();
	}

	/**
	 * Steps the item presentation; true once it is done, or rests in state 1 outside phases 12
	 * and 13, as the refusal does.
	 */
	static boolean animationDone() {
		return updateCurrentState() || currentState[0] == 1 && currentState[2] != 12 && currentState[2] != 13;
	}

	/**
	 * Runs the script of a tip; the tip columns of the item and character tables hold script
	 * labels, as remapTables maps them.
	 */
	static void showTip(int textId) {
		if (textId >= 0) {
			selectScript(textId);
		}
	}

	/**
	 * Runs once in the first frame after a door: plays its arrival sound.
	 */
	static void startLevel(int value, int count) {
		if (value >= 0) {
			queueSound(value, count);
		}
		loadTarget = -1;
	}

	static void refreshHud() {
		resetTransition();
		dirtyFlag = true;
	}

	static void flushScreen() {
		needsRedraw = true;
		dirtyFlag = true;
	}

	static void initSlots() {
		resetSavedStates();
		clearTimers();
	}

	/**
	 * With no portal to show, the notice of state 14 leaves for the main menu.
	 */
	static void setOverlay(boolean on) {
		keyLocked = on;
		if (on && gameState == 14) {
			redrawMenu(true);
		}
	}

	/**
	 * Sets the option labels from the settings: sound, vibration, option A and option B in the
	 * options menu, and sound in the pause menu.
	 */
	static void refreshMenu() {
		menuLayouts[6][2] = soundOn ? 29 : 30;
		menuLayouts[6][3] = vibrationOn ? 33 : 34;
		menuLayouts[6][4] = (optionFlags & 1) != 0 ? 71 : 72;
		menuLayouts[6][5] = (optionFlags & 2) != 0 ? 73 : 74;
		menuLayouts[9][3] = soundOn ? 29 : 30;
		needsRedraw = true;
	}

	static void restoreMenu() {
		marqueeX = -128;
		refreshMenu();
	}

	static void notifyEvent(int event) {
		// The portal takes no events.
	}

	/**
	 * Called after cheatsOn flipped; switching it off drops what it left running.
	 */
	static void applyCheat() {
		if (!cheatsOn) {
			animating = false;
			toggleProgress = 0;
			exitKeyProgress = 0;
		}
	}

	static boolean updateOptionAnim() {
		// Menu 8 has no animation.
		return false;
	}

	static void drawOptionExtras(Graphics g) {
		// Menu 8 draws nothing beyond its items.
	}

	/**
	 * The message panel shows a title row for a finished selection or a hovered action.
	 */
	static boolean hasExtraLine() {
		return isFinished() || hoverRow >= 0;
	}
}
