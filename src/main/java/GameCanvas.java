/*
 * The canvas runs the whole game loop. Each run() call waits out the rest of an 80 ms frame, then
 * dispatchInput turns key state into group states, tick advances whatever gameState selects, and
 * repaint draws through paint, which also branches on gameState. The call then queues itself again
 * with Display.callSerially. Key callbacks only record per-key flags, which updateKeyGroups folds
 * into group states at the end of each dispatchInput. Levels are read from the "/data" resource
 * into static tile layers and Level, Note and Audio objects, and runScript interprets per-level
 * byte scripts that show panels, move the camera and wait for player actions. Most state is static
 * and shared with HG, Level, Note, Audio and LoadThread, and progress and a bridge autosave are
 * stored in HG record slots.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import java.io.IOException;
import javax.microedition.lcdui.Display;

/**
 * One instance exists at a time: the constructor stores itself in instance, and static code and
 * other classes reach it through getInstance.
 */
public final class    GameCanvas    extends    Canvas    implements    Runnable
{
	/**
	 * The midlet passed to the constructor; run hands it to Display.getDisplay to queue the next
	 * frame.
	 */
	public static    HG    	game;
	public static  GameCanvas		instance 				= null;
	/**
	 * When false, run skips input, tick and the suspend check, but it still repaints and queues
	 * the next frame.
	 */
	public static  boolean 		running 				= true;
	/**
	 * Set by hideNotify, by group 19 or by a gap of more than three seconds between frames. While
	 * it is set, paint shows only the pause text, tick stops, and dispatchInput listens only for
	 * group 19, which calls resume.
	 */
	public static    boolean    isSuspended				= false;
	/**
	 * Set by group 11 during play. Like isSuspended it stops tick, but paint keeps drawing; resume
	 * clears it together with HG.interrupted.
	 */
	public static	boolean	paused    = false;
	/**
	 * Cleared when a menu takes over from play and set again when a loader resumes it. This class
	 * only writes it.
	 */
	public static    boolean    isEnabled = true;
	/**
	 * frameStart is the wall-clock time at which the current frame began. frameDelta is the
	 * measured gap since the previous one, raised to 80 when run had to sleep.
	 */
	public static    long       frameStart;
	public static    long       frameDelta;
	/**
	 * Counts frames while running is true. Pausing through hideNotify or handlePause waits until
	 * at least two frames have run.
	 */
	public static  int frameCount = 0;
	public static Thread thread       = null;
	public    static     int    screenWidth = 0, screenHeight = 0;
	public    static     int[]    colors;
	public static Font[] fonts;
	/**
	 * animTick value at the last splash image change. Integer.MIN_VALUE makes the next splash tick
	 * load an image at once, and group 4 on the splash screen sets it for that reason.
	 */
	public static int   lastFrameTick   = Integer.MIN_VALUE;
	/**
	 * The current splash image. The loading screen in state -2 draws it too, centred over
	 * splashBackground.
	 */
	public static    Image    backgroundImage = null;
	/**
	 * splashBackground is the fill colour behind the splash image, and imageIndex is the number of
	 * the next "/sNN.png" file to load.
	 */
	public static    int    splashBackground = 0,
	imageIndex = 0;
	public    static        LoadThread        loadThread;
	/**
	 * Wall-clock time of the previous frame. It starts at -1, so the three-second gap test in run
	 * cannot fire on the first frame.
	 */
	public    static        long                lastTime = -1;
	/**
	 * gameState selects what tick and paint do. -1 draws nothing and is set while changeScreen
	 * switches, -2 is the loading screen, 3 the splash, 101 play, 102 the viewer, 103 the end of a
	 * run, 104 the panel slide-in, 110 results, 120 to 123 a message chain and 150 viewer help.
	 */
	public static            int                gameState = -1;
	/**
	 * animTick value when changeScreen last ran. paint and paintByState compare against it to hold
	 * back text for 500 or 1000 ms after a switch.
	 */
	public    int    screenChangeTime = 0;
	/** key groups: a leading 15 lets the group also fire while a key is held, the rest are key indices */
	public static final byte[][]  groupTable = new byte[][]
	{
		new byte[]{ 15, 0, 7 },
		new byte[]{ 15, 3, 13 },
		new byte[]{ 15, 1, 9 },
		new byte[]{ 15, 2, 11 },
		new byte[]{ 0, 4, 10 },
		new byte[]{ 0, 1, 9 },
		new byte[]{ 0, 2, 11 },
		new byte[]{ 0, 8 },
		new byte[]{ 0, 6 },
		new byte[]{ 0, 15, 16 },
		new byte[]{ 0, 18 },
		new byte[]{ 0, 17 },
		new byte[]{ 15, 0, 7 },
		new byte[]{ 15, 3, 13 },
		new byte[]{ 0, 1, 9 },
		new byte[]{ 0, 2, 11 },
		new byte[]{ 0, 4, 10 },
		new byte[]{ 0, 18 },
		new byte[]{ 0, 17 },
		new byte[]{ 0, 5 },
		new byte[]{ 0, 12 }
	};
	/**
	 * One group per row of groupTable, so groupState and the loops in updateKeyGroups are sized
	 * from it.
	 */
	public static    int                 groupCount      = groupTable.length;
	/**
	 * Per group: 1 when any of its keys was pressed since the last update, 2 when one is only
	 * held, 0 otherwise. updateKeyGroups rebuilds it and clearGroupState zeroes it.
	 */
	public static    byte[]                 groupState  = new byte[groupCount];
	/** per key: 1 released, 2 just pressed, 3 held */
	public    static    byte[]                 keyState = new byte[20];
	/** per key: 1 or 4 means a release is pending */
	public    static    byte[]                 pendingRelease      = new byte[20];
	public static short[] playerData = new short[5 * 18];
	public static short[] bonusData = new short[5 * 10];
	/**
	 * One entry per text item, written by drawScrollingText while it scrolls vertically, with the
	 * meaning given there.
	 */
	public static short[] scrollEnds = new short[5 * 2];
	public static Vector[] entityLists = new Vector[10];
	/**
	 * cameraMode: 0 scrolls with the cursor, 1 and 4 glide cameraX to cameraTargetX, 2 hands the
	 * camera to Note.followCamera, 3 sweeps back and forth. 5 (viewer) moves nothing in
	 * updateScroll except the final clamp.
	 */
	public static int cameraMode, cameraX, cameraY;
	/**
	 * Limits and targets used by updateScroll and handleInput. initView sets cameraMinX to 6 and
	 * derives the maxima from the level size.
	 */
	public static int cameraMinX, cameraMaxX, cameraMinY, cameraMaxY, cameraTargetX, cameraTargetY, cameraOffset;
	/**
	 * The centred message overlay. overlayLines holds the wrapped text, overlayDuration the time
	 * in ms it is shown, overlayElapsed the time it has been shown, and overlayOffsetY a vertical
	 * shift.
	 */
	private Vector overlayLines; private int overlayDuration, overlayElapsed, overlayColor, overlayOffsetY;
	private boolean blinkFast = false;
	private boolean blinkSlow = false;
	/**
	 * Four tile layers indexed [column][row], filled by readLayers. Front and top entries hold
	 * packed frame numbers, with the column in the low nibble and the row in the high nibble.
	 */
	public static byte[][] backTiles;
	public static byte[][] midTiles;
	public static byte[][] frontTiles;
	public static byte[][] topTiles;
	/**
	 * Lane pieces indexed [lane][column], filled by readObjects and fillLanes and sized by
	 * allocateLanes.
	 */
	public static Level[][] lanePieces;
	/**
	 * Sprite ids of each layer's tileset, -1 until a level has been read.
	 */
	public static short backTileset = -1;
	public static short midTileset = -1;
	public static short frontTileset = -1;
	public static short topTileset = -1;
	public static int backWidth;
	public static int midWidth;
	public static int frontWidth;
	public static int topWidth;
	public static int backHeight;
	public static int midHeight;
	public static int frontHeight;
	public static int topHeight;
	/**
	 * Height in rows of the tallest layer. cameraMaxY, the board top (baseY - rowCount * 12) and
	 * Audio.grid all derive from it.
	 */
	public static int rowCount;
	/**
	 * Chooses floor colours and tiles, the music in handleCommand, the mid-layer drawing mode and
	 * the scenery sprites. It takes a value from 0 to 2 in the cases handled.
	 */
	public static int levelType;
	public static int laneCount;
	/**
	 * Horizontal padding when the level is narrower than the screen, set by initView and added
	 * when drawing. It is 0 for levels at least as wide as the screen.
	 */
	public static int boardMarginX;
	/**
	 * The header bytes readHeader reads from the start of "/data".
	 */
	public static int[] levelValues;
	public static int levelCount;
	/**
	 * A seed drawn per level next to levelSeed. Pressing go and the viewer's first frame both
	 * reseed the random generator with it.
	 */
	public static int testSeed;
	public static DataInputStream dataStream;
	/**
	 * Viewer run mode, taken from the chosen viewer button. 2 runs frames only right after a load,
	 * 3 runs one frame and then drops to 2, 4 runs every eleventh frame, 5 runs every frame, and 6
	 * is set by endReplay.
	 */
	public           int             replayMode = 0;
	/**
	 * Frames skipped so far in replay mode 4. The skipped frame is processed when this reaches 10.
	 */
	public           int             skippedFrames = 0;
	/**
	 * Viewer help page, 0 to 6. dispatchInput moves on to the viewer after page 6.
	 */
	public           int             helpPage = 0;
	public           boolean         viewerHelpSeen = false;
	public           short[]           itemIds2 = new short[64];
	/**
	 * The card strip's parallel arrays hold 64 slots. cardFrames is the frame shown, cardTypes is
	 * a Level type index or -2 or -3 for the two special cards, and cardCosts is the price shown
	 * by drawCosts.
	 */
	public           short[]           cardFrames = new short[64];
	public           byte[]            allAnims = new byte[64];
	public           short[]           cardTypes = new short[64];
	public           short[]           cardCosts = new short[64];
	/**
	 * Number of filled card slots, rebuilt by setMenuType. Selection and drawing loops stop below
	 * it.
	 */
	public           int             cardCount = 0;
	public           int             maxDescX = 0;
	public           int             itemIndex = 0;
	/**
	 * Pending horizontal scroll of the card strip in pixels. Each selection step adds or removes
	 * 42, and updateTransition keeps 60% of it per tick, so the strip eases into place.
	 */
	public           int             cardSlide = 0;
	/**
	 * actionMode is the interaction state: 0 board scrolling only, 1 card strip, 2 free cursor, 3
	 * holding a piece or special card, 4 message panel, 5 go button focused, 6 confirming go, 7
	 * full-screen panel, 8 viewer button bar, 9 viewer board scrolling.
	 */
	public           int             actionMode = 0;
	public           int             previousActionMode = 0;
	public           int             menuType = 0;
	public           int             cursorX = 60;
	public           int             cursorY = 60;
	/**
	 * Type in the player's hand: a Level type index, -2 or -3 for the special cards, and -1 when
	 * nothing is held.
	 */
	public           int             heldType = -1;
	/**
	 * Pixels the left soft key icon is still shifted by. setLeftSoftKeyIcon sets it to the icon
	 * width plus one, and updateTransition keeps 60% per tick.
	 */
	public           int             softKeySlide = 0;
	public           short           leftSoftKeyIcon = 0;
	public           int             playerX = 0;
	public           short           previousLeftSoftKeyIcon = 0;
	/**
	 * glideSpeed is the per-frame cursor glide in pixels (0 or ±10). holdFrames is a signed count
	 * of consecutive frames a direction group was active; 1 to 3 frames count as a tap, more start
	 * a glide.
	 */
	public           int             glideSpeedX = 0;
	public           int             glideSpeedY = 0;
	public           int holdFramesX = 0;
	public           int holdFramesY = 0;
	public           boolean       movingX = false;
	public           boolean       movingY = false;
	public           short               moneyIconFrame = 0;
	public           short                 clockIconFrame = 0;
	/**
	 * HUD and input switches that script opcodes 29 to 33 turn on or off, and that reset turns
	 * back on.
	 */
	public           boolean        cursorVisible = true;
	public           boolean         moneyVisible = true;
	public           boolean         timerVisible = true;
	public           boolean           goEnabled = true;
	public           boolean         inputEnabled = true;
	/**
	 * Whether the held item may be used at the cursor. moveCursor and the use attempt in
	 * handleInput recompute it, and drawCursor picks the marker frame from it.
	 */
	public           boolean         targetValid = false;
	/**
	 * The text block shown in the message panel, an Object[3] built by createTextBlock and filled
	 * by addTextItem.
	 */
	public Object[] panelText;
	/**
	 * Style arrays for addTextItem. Slot 0 holds alignment flags, 3 the font index, 4 to 6 the
	 * colour arguments for HG.drawText, and 7 to 9 (imageStyle only) the image sprite, its y
	 * offset and its frame. addTextItem writes slots 1 and 2.
	 */
	public int[] bodyStyle;
	public int[] titleStyle;
	public int[] listStyle;
	public int[] tipTitleStyle;
	public int[] imageStyle;
	/**
	 * Height of the message panel, or of the results content as measured by drawResults.
	 */
	public int panelHeight;
	/**
	 * State to enter when panel state 4 is closed. A negative value returns to previousActionMode
	 * instead, which is what a script operand byte of 0 gives after its minus one.
	 */
	public int panelReturnState = 0;
	/**
	 * Sprite frames for the panel's soft keys; -1 hides a key.
	 */
	public short panelLeftIcon = -1;
	public short panelRightIcon = -1;
	/**
	 * Records whether the last panel was closed by confirm (true) or cancel (false). Scripts read
	 * it as variable 6.
	 */
	public boolean confirmed = false;
	/**
	 * Vertical offset of the full-screen panel, which slides to 0 at 70% per tick. Field
	 * initialisers run before the constructor stores screenHeight, so the value comes from
	 * screenHeight as it stood when the instance was created.
	 */
	public int panelSlideY = screenHeight;
	/**
	 * Scroll of the results page, kept between minus the overflow and 0 by handleInput state 7.
	 */
	public int resultsScrollY = 0;
	/**
	 * Screen y of the board's bottom edge, which is also the top of the bottom panel. reset puts
	 * it at screenHeight - 44, and updateTransition moves it down while notes run.
	 */
	public static  int baseY = 0;
	/**
	 * x of the card name marquee, reset to three quarters of the width and moved 4 px left per
	 * draw.
	 */
	public static  int marqueeX = 0x00;
	/**
	 * How far baseY moved in the current tick. updateParticles shifts every live particle by it so
	 * effects stay on the board.
	 */
	public static int baseYStep = 0;
	public String marqueeText = null;
	public int scrollPos = 0;
	public int scrollMax = 0;
	public int scrollStep = 0;
	public int scrollTarget = 0;
	/**
	 * Pieces that undoLastAction toggles back. recordAction empties it at the start of each new
	 * purchase.
	 */
	public static Vector undoPieces = new Vector(5);
	/**
	 * Byte code of each script in the level, or null when there are none. Script 0 runs at level
	 * start and script 1, if present, after a win.
	 */
	public byte[][] levelScripts = null;
	/**
	 * Register file for runScript, laid out as described there. Its 20 entries leave 8 stack slots
	 * after index 12.
	 */
	public int[] scriptState = new int[20];
	public int lineCount = 0;
	/**
	 * Text ids for showMessageWithList, indexed by the script's list operand. Entry 0 is empty, so
	 * that list adds no items.
	 */
	public int[][] listTextIds = {new int[0], {33, 43}, {50}, {39, 41}, {37, 35, 36, 34}, {40, 42, 44, 46}, {38}, {51},
			{48, 49}};
	/**
	 * -1 starts the next play load from the level data. Any other value is a record slot that
	 * setScreen restores through loadBridge.
	 */
	public int bridgeSlot = -1;
	/**
	 * Pixels per tick for camera mode 3. initView sets it to 2, and updateScroll flips its sign at
	 * the limits.
	 */
	public int cameraSweepStep = -1;
	/**
	 * Record slot that saveBridge writes and a retry after a loss reloads from.
	 */
	public static int autosaveSlot = 2;
	public boolean hintShown = false;
	public boolean menuLocked = false;
	/**
	 * A pool of 50 particles as parallel arrays. A type of 0 marks a free slot, and nextParticle
	 * is a ring index, so a new effect overwrites the oldest slot.
	 */
	public static short[][] particleAnims = new short[50][];
	public static short[] particleX = new short[50];
	public static short[] particleY = new short[50];
	public static byte[] particleType = new byte[50];
	public static byte[] particleVelX = new byte[50];
	public static byte[] particleVelY = new byte[50];
	public static short[] particleLife = new short[50];
	public static int nextParticle = 0;
	/**
	 * Remaining shake strength, decreased every other frame by updateShake. spawnDebris raises it
	 * to at least 2.
	 */
	public static int shakeAmount;
	public static int animX;
	public static int animY;
	/**
	 * A pool of eight lane critters. A kind of -1 marks a free slot (clearEffects sets every slot
	 * to -1), and nextCritter is the ring index of the next spawn.
	 */
	public static byte[] critterKinds = new byte[8];
	public static short[][] critterAnims = new short[8][];
	public static short[] critterColumns = new short[8];
	public static byte[] critterLanes = new byte[8];
	public static int nextCritter = 0;
	public short[] bonusIds = new short[5];
	public short[] bonusCounts = new short[5];
	public short[] bonusTimers = new short[5];
	public short bonusTotal;
	public short bonusIndex;
	public short[] rewardIds = new short[3];
	public short[] rewardCounts = new short[3];
	public int scoreValue = 0;
	public int scoreTarget = 0;
	public int comboValue = 0;
	public int comboMax = 0;
	public int stageTime = 0;
	/**
	 * Displayed money and seconds that updateTransition eases toward moneyLeft and the timer. The
	 * results screen also compares them with the real values to tell a first confirm press from a
	 * second.
	 */
	public int shownMoney = 0;
	public int shownSeconds = 0;
	/**
	 * currentLevel is the level being played. loadedLevel is set to the next level after a win is
	 * committed, and to 0 on a restart from level 0.
	 */
	public int currentLevel = 0;
	public int loadedLevel = 0;
	/**
	 * Whether the finished run was won. It steers handleCommand 103 and 110, tick state 104 and
	 * the results input, and resetCounters clears it.
	 */
	public static boolean levelWon = false;
	public static boolean cheatUsed = false;
	/**
	 * moneyLeft starts at budget when a level starts fresh. Purchases subtract from it and undo
	 * refunds, and handleCommand 110 turns it into the amount spent.
	 */
	public int moneyLeft = 0;
	public int budget = 0;
	/**
	 * Per-level best result for 30 levels. 0 to 2 is the best rating reached, 3 means untried and
	 * 4 means tried and failed. Lower is better, so a new rating is stored only when it is
	 * smaller.
	 */
	public byte[] levelResults = new byte[0x1E];
	/**
	 * Level number saved for each of the record slots 4 to 8.
	 */
	public byte[] slotLevels = new byte[0x05];
	/**
	 * Bit masks with one bit per level: levels completed on the first try, and levels finished in
	 * under a minute.
	 */
	public int firstTryLevels = 0;
	public int underMinuteLevels = 0;
	/**
	 * Counters that checkAchievements compares with thresholds of 10, 25 and 50. They are saved
	 * with the progress record.
	 */
	public static int fallenCars = 0;
	public static int fallenKind4 = 0;
	public static int fallenTrains = 0;
	public static int fourthCounter = 0;
	/**
	 * Bit masks of the bonuses: achievements holds every bonus earned, and newAchievements the
	 * ones raised since it was last cleared.
	 */
	public int achievements = 0;
	public int newAchievements = 0;
	/**
	 * Highest open level, clamped to 0..29 and raised after wins in dispatchInput.
	 */
	public static int lastOpenLevel = 0;
	/**
	 * Per-level goals from readLevelSettings. Meeting each of them lowers the rating by one.
	 */
	public int targetSeconds = 0;
	public int targetCost = 0;
	/**
	 * beatenLevels has one bit per completed level. unlockedGroups has one bit per piece group id
	 * (typeData slot 9), set when a level that offers the group is beaten.
	 */
	public static long beatenLevels = 0;
	public static long unlockedGroups = 0;
	/**
	 * animTick is the game clock in ms, advanced by 80 per tick. animFrame counts ticks. Both are
	 * given back on frames the viewer skips.
	 */
	public static int animTick = 0;
	public static int animFrame = 0;
	/**
	 * Whether the next main menu should restart menu music. Starting play or the viewer sets it.
	 */
	public boolean menuMusicPending = true;
	/**
	 * Set by loadLevel and cleared at the end of the next tick. paint skips the board on that
	 * frame, and the viewer runs that frame and reseeds.
	 */
	public boolean levelJustLoaded = false;
	/**
	 * Play mode. 1 ignores money checks and takes piece availability from unlockedGroups, 3 skips
	 * saveBridge, and 0 and 3 show money and costs.
	 */
	public static  int gameMode = -1;
	/**
	 * Counts presses of key 16 while dialog 8 is open. The tenth press performs action 15.
	 */
	public short  starPressCount = 0;

	static
	{
		/* unused easing table */
		int[] easeTable = {65536, 65378, 64906, 64125, 63041, 61666, 60013, 58098, 55938, 53555, 50972, 48214, 45307, 42280,
				39160, 35979, 32768, 29556, 26375, 23255, 20228, 17321, 14563, 11980, 9597, 7437, 5522, 3869, 2494,
				1410, 629, 157, 0};
	}

	// 9 shorts per text item: width, height, flags, font index, state, clip x, clip y, clip width, clip height
	public static short[]		itemData			= new short[90];
	// 5 shorts per text item: two scroll steps, current offset, repeat limit, remaining repeats
	public static short[]		scrollData			= new short[50];
	/**
	 * Lines of each text item, one Vector per itemData entry. setText fills it, either wrapped or
	 * as a single line.
	 */
	public static Vector[]		itemLists			= new Vector[10];
	private int					messageStage;
	public static int			extraValue;
	public int					animState			= 0;
	public short				stepCounter			= 0;
	public int[]				stateValues;
    private boolean flagged = false;
    public static int[] dataValues;
    public static int levelSeed;
    public int lastAction = 0;
    /**
     * Opcode (48 to 56) a script is waiting on. Game code sets it back to 0 when the matching
     * action happens, for example 50 when a piece card is picked, 51 when a piece is placed, 55
     * when a panel is closed and 56 on undo, and that lets runScript continue.
     */
    public int awaitedEvent = 0;
    public static int shakeOffsetX;
    public static int shakeOffsetY;
    public static Image image = null;
    /**
     * cardSprites holds each card's sprite. cardActions is the card's action: -1 a usable piece,
     * -2 and -3 the special cards, 0 a disabled card, and 1 to 7 the viewer buttons.
     */
    public short[] cardSprites = new short[64];
    public byte[] cardActions = new byte[64];
    /**
     * selectedCard is the current card index. savedCard keeps the other menu's index so that
     * switching menus with setMenuType restores it.
     */
    public int selectedCard = 0;
    public int savedCard = 0;
    /**
     * Top y of the viewer button bar. It eases up in state 8 and down off the screen in state 9.
     */
    public static int replayBarY;
    /**
     * animTick value when the card selection last changed. The marquee waits one second after it.
     */
    public int cardSelectedTime = 0;
    /**
     * Extra strip offset that updateStateTransitions sets to -nearestCard * 42, which cancels the
     * selectedCard * 42 term when the cards are drawn.
     */
    public int cardStripOffset = 0;
    /**
     * When set, the viewer's exit button shows screen 7 instead of menu 28.
     */
    public boolean exitPending = false;
	public static int pathCount;
	private int				moveCounter;
	public static short keyRepeat;
    public static boolean enabled = true;
    public static boolean suspended = false;
    public static HG app;
    public static long timestamp = -1L;
    public static int totalCount;
    public boolean haveFocus = false;
    private Object[] buttonLabels_unused_guard;
    public static boolean loopRunning = false;
    public static int[] totals;
    public static Image backBuffer = null;
    public static byte[] byteBuffer = new byte[20];
    public static int tickDelay;
    private boolean initialized = false;
    public short animId = 0;
    public boolean slotSaved = false;
    /**
     * Play time in ms, advanced by advanceElapsed and stored in the bridge save. getVariable(0)
     * reports it as whole seconds.
     */
    public int timerMillis = 0;
    public int bonusMs = 0;
    /**
     * Counters that scripts set or add to through setVariable and addVariable ids 3 to 5.
     */
    public int collectedCoins = 0;
    public int collectedKeys = 0;
    public int collectedItems = 0;
    public int checkpointLevel = 0;
    public static int offsetX = 0;
    /**
     * Five drifting decorations drawn on the panels: frame index (-1 for a free slot), x and y
     * inside an area of decorationWidth by decorationHeight.
     */
    public short[] decorationSprites = new short[5];
    public short[] decorationX = new short[5];
    public short[] decorationY = new short[5];
    public short decorationWidth;
    public short decorationHeight;
    /**
     * Three background scenery sprites and their x positions, chosen by layoutScenery.
     */
    public short[] scenerySprites = new short[3];
    public short[] sceneryX = new short[3];
    public int counterC = 0;
    public int counterD = 0;
    public int counterB = 0;
    public int levelState = 0;

	public final    void    changeScreen(int nextCanvasID)
	{
		// Holding gameState at -1 makes paint return without drawing and sends tick to its default
		// case while handleCommand prepares the new screen.
		gameState = -1;
		// screenChangeTime records when the screen changed, in animTick milliseconds.
		screenChangeTime = animTick;
		handleCommand(nextCanvasID);
		// The new id is stored even when handleCommand had no case for it, so tick and paint then
		// follow that id.
		gameState = nextCanvasID;
	}


	public final void startLoader(int index)
	{
		// Each call starts a new LoadThread, and loadThread keeps only the latest one.
		loadThread = new LoadThread(this, index);
		// The thread's own work starts here, so callers continue at once while loading runs.
		loadThread.start();
	}
	public final void    handleCommand(int    nextCommand)
	{
		// Performs the one-time setup for the screen being entered. tick then does that screen's
		// per-frame work under the same id.
		switch(nextCommand)
				{
			// The loading screen drops any overlay message so that drawMessages has nothing left
			// to show.
			case -2:
				overlayLines = null;
				return;

			case 2:
				HG.showMenu(11);
				HG.menuActive = true;
				break;

			// The splash clears held keys so an earlier press does not skip it. The MIN_VALUE tick
			// makes the next splash tick load the first image at once.
			case 3:
				{
					clearGroupState();
					resetKeys();
					backgroundImage = null;
					lastFrameTick = Integer.MIN_VALUE;
					HG.menuActive = false;
				}
				return;

			case 5:
				{
					if(HG.resumePending)
					{
						// Menu 0, its selection and menuPage are pushed onto HG.menuStack, and
						// then menu 1 is shown in place of the main menu.
						HG.menuStack.push(new Integer(0));
						HG.menuStack.push(new Integer(HG.getMenuSelection(0)));
						HG.menuStack.push(new Integer(HG.menuPage));
						HG.showMenu(1);
						HG.menuActive = true; HG.resumePending = false; return;
					}

					HG.showMenu(0);
					HG.menuActive = true;
					{
						// Menu music restarts only once. menuMusicPending stays false until command 101 or
						// 102 sets it again.
						if(menuMusicPending)
						{
							HG.stopSound();
							HG.prepareMenu();
							// Sound 0 plays when setting 1 is on, otherwise sound 9 when setting 2
							// is on, otherwise nothing.
							if(HG.isSettingOn(1)) HG.playSound(0);
							else if(HG.isSettingOn(2)) HG.playSound(9);
							menuMusicPending = false;
							return;
						}
					}
				}
				break;

			case 101:
				HG.stopSound();
				startLevel();
				// bridgeSlot is reset after startLevel has read it, so a later play load reads the
				// level data unless a retry sets it again.
				menuMusicPending = true; bridgeSlot = -1;

				// With setting 1 on, the music follows levelType: 0 picks HG.randomRange(1, 2,
				// false), 1 plays 4 and 2 plays 3. With the setting off, sound 8 plays.
				if(HG.isSettingOn(1))
				{
					switch(levelType)
						{
						case 0:
							HG.playSound(HG.randomRange(1, 2, false));
							break;
						case 1:
							HG.playSound(4);
							break;
						case 2:
							HG.playSound(3);
							break;
						default:
							break;
						}
					return;
				}
				HG.playSound(8);
				return;

			case 102:
				HG.stopSound();
				startViewer();
				bridgeSlot = -1;
				menuMusicPending = true;
				return;

			case 103:
				if(currentLevel == 31)
				{
					// overlayDuration is set and the method returns before cameraMode or the sounds
					// change.
					overlayDuration = 1000;
					return;
				}
				// Camera mode 3 starts the end-of-run sweep between cameraMinX and cameraMaxX.
				cameraMode = 3;
				{
					// A win plays sound 9 and overlay 0x40 for 3 seconds, then starts script 1 at
					// once if the level has one. A loss plays sound 10 with overlay 0x3D.
					if(levelWon)
					{
						HG.stopSound(); HG.playSound(9);
						startOverlay(0x0040, colors[10], 3);
						if(levelScripts != null && levelScripts.length > 1)
						{
							startScript(scriptState, 1); runScript(scriptState);
							return;
						}
					} else
					{
						HG.stopSound(); HG.playSound(10);
						startOverlay(0x003D, colors[11], 3);
						return;
					}
				}
				break;

			case 104:
				// The panel starts one screen down, and tick state 104 waits until
				// updateTransition has eased it to 0.
				panelSlideY = screenHeight;
				actionMode = 7;
				return;

			case 110:
				{
					panelSlideY = 0; resultsScrollY = 0;
					actionMode = 7; panelText = null;
					if(levelWon)
					{
						panelLeftIcon = 0x4004;
						panelRightIcon = -1;
						// moneyLeft is replaced with budget minus moneyLeft, the cost, so running
						// this case twice restores the first value.
						moneyLeft = budget - moneyLeft;
						// Text items 0 to 3 and 5 to 7 are written at full width less 10.
						// drawResults reads them back by these item numbers and their itemData
						// slots.
						int    width = screenWidth - 10;
						HG.setTextStyle(1);
						// The rating starts at 2 and loses one for each target that is met,
						// giving 0 (best) to 2. Text 292 is shown when the level's stored
						// result is not above the rating, otherwise 293 plus the rating.
						int    rating = 2;
						if(moneyLeft <= targetCost) rating--;
						if(getVariable(0) <= targetSeconds) rating--;
						HG.setHighlight(true);
						setText(HG.getText(65), 2, width, -1, 1, 0x04A4);
						setText(HG.getText(169), 0, width, -1, 3, 0x0421);
						setText(HG.getText(170), 1, width, -1, 3, 0x0421);
						if(levelResults[currentLevel] <= rating) setText(HG.getText(292), 3, width, -1, 1, 0x04A4);
						else setText(HG.getText(293 + rating), 3, width, -1, 1, 0x04A4);
						setText(HG.getText(261), 5, width, -1, 3, 0x0421);
						if(beatenLevels == 0) setText(HG.getText(283), 6, width, -1, 1, 0x04A4);
						else if(markUnlocked(-1)) setText(HG.getText(282), 6, width, -1, 1, 0x04A4);
						setText(HG.getText(5), 7, width, -1, 1, 0x04A4);
						// levelComplete true makes checkAchievements record the completion bonuses
						// and save the record.
						checkAchievements(currentLevel, getVariable(0), moneyLeft, rating, true, true);
						// Zeroing the shown values makes drawResults count up. The first confirm
						// press in dispatchInput then only copies the real values.
						shownMoney = 0; shownSeconds = 0;
					} else
						{
							// A loss shows overlay 0x3E for one second and message 63, with both
							// panel soft keys.
							startOverlay(0x003E, colors[11], 1);
							showMessage(63);
							overlayOffsetY = 0;
							panelLeftIcon = 0x4004;
							panelRightIcon = 0x4000;
						}
					return;
				}

			// States 120 to 123 form a message chain. Each shows a panel in state 4, and
			// dispatchInput moves from 120 to 121 to 122 on confirm, while 123 ends the chain.
			case 120:
				inputEnabled = true;
				showMessage(106);
				setState(4);
				if(levelWon)
				{
					startOverlay(0x0040, colors[10], 3);
					HG.playSound(9);
				} else
					{
						startOverlay(0x003D, colors[11], 3);
						HG.playSound(10);
					}
				overlayOffsetY = 0;
				panelLeftIcon = 0x4004;
				panelRightIcon = 16389;
				return;

			case 121:
				inputEnabled = true;
				showMessage(107);
				setState(4);
				overlayOffsetY = 0;
				panelLeftIcon = 0x4004;
				panelRightIcon = 0x4005;
				return;

			case 122:
				inputEnabled = true;
				showMessage(108);
				setState(4);
				overlayOffsetY = 0;
				panelLeftIcon = 0x4004;
				panelRightIcon = 16389;
				return;

			case 123:
				startOverlay(0x0041, colors[10], 3);
				showMessage(109);
				setState(4);
				overlayOffsetY = 0;
				panelLeftIcon = 0x4004;
				panelRightIcon = 0x4005;
				return;

			// Help pages 0 to 6 are texts 266 to 272. The first page has no image, and
			// dispatchInput shows the later ones with sprite 203.
			case 150:
				inputEnabled = true;
				showMessageWithImage(266 + helpPage, -1, 0);
				setState(4);
				panelLeftIcon = 0x4004;
				return;

			default:
				break;
		}
	}
	/** advances one 80 ms frame of the current state */
	public final void    tick()
	{
		// The clock advances by the nominal frame length, not by the measured frameDelta, so game
		// time ignores slow frames.
		animTick += 80;
		animFrame++;
		switch(gameState)
				{
			case 1:
				// State 1 resets the splash counter and moves straight to state 2.
				imageIndex = 0;
				changeScreen(2);
				return;

			case 3:
				// Every 3000 ms the next image "/sNN.png" loads, with imageIndex written as two
				// digits, so index 7 gives "/s07.png". When an image cannot be created, the splash
				// ends and loader 1 starts.
				if(animTick   >=   (lastFrameTick + 3000))
				{
					lastFrameTick  =   animTick;
					try
					{
						backgroundImage = Image.createImage("/s" +
								(imageIndex / 10) + (imageIndex % 10)+ "." + "png");
						splashBackground    = colors[45];
						imageIndex++;
						return;
					}catch(Exception e){ startLoader(1); return;   }
				}
				break;

			case 4:
				// State 4 closes the application, and run ticks it even while suspended or paused.
				HG.midlet.destroyApp(false);
				break;

			case 101:
				// Play order: the script runs first, then lanes refill, notes and audio advance,
				// and the camera, critters, particles, timer, panel transitions and shake update.
				// Level pieces advance last.
				stepScript();
				// fillLanes runs every seventh frame, and only while no Note is initialized.
				if(!Note.anyInitialized())
					if( (animFrame % 7) == 0 ) fillLanes();
				Audio.update();
				Note.tick();
				tickOverlay();
				updateScroll();
				// Entities freeze while isScriptRunning is true. Sprites and background still update.
				if(!isScriptRunning())
					updateCritters();
				updateParticles();
				advanceElapsed();
				updateTransition();
				updateShake();

				Level.advanceAll();
				levelJustLoaded = false;
				return;

			case 102:
			case 150:
				// Help (150) shares the viewer's update path. flag tells whether this tick is
				// processed or skipped under the current replay mode.
				boolean   flag = false;
				if(gameState == 102 && (!viewerHelpSeen))
					changeScreen(150);
				if(levelJustLoaded)   {   flag = true;   skippedFrames  = 0; }
				else
				{
					if(replayMode == 5 || replayMode == 3)
						{    flag = true;   skippedFrames  = 0; }
					else if(replayMode == 4)
					{
						/* in mode 4 only every eleventh frame is processed */
						if(skippedFrames   ==   10)    {  skippedFrames = 0; flag = true;}
						else   skippedFrames++;
					}
				}
				if(flag)
				{
					Audio.update();
					Note.tick();
				} else {  animTick -= 80;  animFrame--; }
				updateScroll();
				if(flag)  {  updateCritters(); updateParticles();   }
				updateTransition();
				if(flag)  {  updateShake();   Level.advanceAll();  }
				// The first frame after a load reseeds with testSeed, the same seed that pressing
				// go uses, and turns notes on.
				if(levelJustLoaded)
				{
					HG.setSeed(0x0000 | testSeed);
					Note.enabled = true;
				}
				levelJustLoaded = false;
				// Mode 3 processes one frame and then drops to mode 2, where frames run only while
				// levelJustLoaded is set.
				if(replayMode == 3) { replayMode = 2; return; }
				break;

			case 103:
				// The test usually passes once tickOverlay has reset both fields to 0 after the
				// time ran out. For 3000 ms, elapsed goes 2960 and 3040, then both become 0 and
				// the next tick takes this branch.
				if(overlayElapsed  == overlayDuration)
				{
					// Level 30 returns to the menu through loader 5 unless checkBonus reports a
					// new bonus. Level 31 opens the message chain, and any other level slides in
					// the results panel.
					if(currentLevel == 30 && !checkBonus())
					{
						HG.selectLevel(autosaveSlot);
						HG.menuStack.removeAllElements();
						HG.menuActive = false;
						isEnabled = true;
						getInstance().startLoader(5);
					} else if(currentLevel == 31)
					{
						changeScreen(120);
					} else
					{
						setState(7);
						changeScreen(104);
					}
				}

				// The end-of-run scene keeps the script, overlay, camera sweep, particles and
				// pieces moving, but critters and the timer stop.
				stepScript();
				tickOverlay();
				updateScroll();
				updateParticles();

				updateTransition(); updateShake();
				Level.advanceAll(); levelJustLoaded = false;
				return;

			case 104:
				updateTransition();
				updateShake();

				// This waits for panelSlideY to reach 0. Command 104 starts it at screenHeight.
				if(panelSlideY == 0){
					if(gameState != 102 && gameMode == 0)
					{
						if(currentLevel == 30)
						{
							HG.selectLevel(autosaveSlot);
							gameState = -1;
							HG.showScreen(7); return;
						}
						if(levelWon)
						{
							changeScreen(110);
							return;
						}
						isEnabled = false;
						gameState = -1;
						HG.menuStack.removeAllElements();
						// A failed run is checked with rating 4 and levelComplete false, which
						// marks an untried level as failed. Menu 32 is shown when that raised a
						// new bonus, otherwise menu 28.
						if(checkAchievements(currentLevel, getVariable(0), budget - moneyLeft, 4, false, true))
							HG.showMenu(32);
						else HG.showMenu(28);
						HG.menuActive = true;
						return;
					}
					isEnabled = false;
					gameState = -1;
					HG.menuStack.removeAllElements();

					HG.showMenu(28);
					HG.menuActive = true; return;
				}
				break;

			case 110:
				// Results only animate counters and the panel slide. Input is handled in
				// dispatchInput.
				updateTransition();
				return;

			case 120:
			case 121:
			case 122:
			case 123:
				// Message states freeze the board but keep particles, shake and the overlay
				// running.
				updateParticles();
				updateShake();
				tickOverlay();
				return;

			default:
				break;
		}
	}


	public    final    void    keyPressed(int    key)
	{
		int i = -1;
		// Every key is first marked for release, and then the pressed key cancels its own mark.
		// The next updateKeyGroups therefore releases all other keys, so only the newest key
		// counts as held.
		resetKeys();

		/* map key codes to key indices 0..18 */
		switch(key)
				{
			// Digit keys arrive as their character codes 48 to 57, the values of the MIDP KEY_NUM
			// constants. The negative codes are mapped to indices as they are listed.
			case 49:
				i = 6;
				break;
			case -3:
				i = 1;
				break;
			case 50:
				i = 7;
				break;
			case 51:
				i = 8;
				break;
			case -1:
				i = 0;
				break;
			case -2:
				i = 3;
				break;
			case 52:
				i = 9;
				break;
			case -6:
				i = 18;
				break;
			case -4:
				i = 2;
				break;
			case -5:
				i = 4;
				break;
			case 53:
				i = 10;
				break;
			case -7:
				i = 17;
				break;
			case 48:
				i = 5;
				break;
			case 35:
				/* # key*/
				i = 15;
				break;
			case 42:
				/* * key*/
				i = 16;
				break;
			case 55:
				i = 12;
				break;
			case 56:
				i = 13;
				break;
			case 57:
				i = 14;
				break;
			case 54:
				i = 11;
				break;

			default:

		}
		// Unknown codes leave i at -1. The resetKeys call above still releases every key.
		if(i >= 0)
		{
			keyState[i] = 2;
			pendingRelease[i] = 0;
		}
		return;
	}


	/**
	 * Repeats are ignored. Holding is tracked through key state 3 and group state 2 instead.
	 */
	public final void    keyRepeated(int key){}


	public    final    void    keyReleased(int key)
	{
		/* mark key release */
		switch(key)
				{
			case 49:
				pendingRelease[6] = 1;
				break;
			case -3:
				pendingRelease[1] = 1;
				break;
			case 50:
				pendingRelease[7] = 1;
				break;
			case 51:
				pendingRelease[8] = 1;
				break;
			case -1:
				pendingRelease[0] = 1;
				break;
			case -2:
				pendingRelease[3] = 1;
				break;
			case 52:
				pendingRelease[9] = 1;
				break;
			case -6:
				pendingRelease[18] = 1;
				break;
			case -4:
				pendingRelease[2] = 1;
				break;
			case -5:
				pendingRelease[4] = 1;
				break;
			case 53:
				pendingRelease[10] = 1;
				break;
			case -7:
				pendingRelease[17] = 1;
				break;
			case 48:
				pendingRelease[5] = 1;
				break;
			case 35:
				/* # key*/
				pendingRelease[15] = 1;
				break;
			case 42:
				/* * key*/
				pendingRelease[16] = 1;
				break;
			case 55:
				pendingRelease[12] = 1;
				break;
			case 56:
				pendingRelease[13] = 1;
				break;
			case 57:
				pendingRelease[14] = 1;
				break;
			case 54:
				pendingRelease[11] = 1;
		}
		return;
	}


	public static final    void    resetKeys()
	{
		// A pendingRelease value of 1 forces every key to released at the next updateKeyGroups.
		for(int    i = 0; i < 20; i++) pendingRelease[i] = 1;
	}
	public static final    void    updateKeyGroups()
	{
		// Groups are built from keyState before the second loop advances it, so a new press reads
		// as pressed (1) for exactly one update and as held (2) afterwards.
		for(int  i = 0; i < groupCount; i++)
		{
			/* refresh per-group press/hold */
			byte[]  keys = groupTable[i];
			boolean pressed  = false,   held = false;
			// Index 0 of each row is the hold flag, not a key, so the key scan starts at 1.
			for(int  j = 1; j < keys.length; j++)
			{
				byte  key = keys[j];
				if(keyState[key] == 2) pressed  = true;
					else if(keyState[key] == 3) held = true;
			}
			// A press wins over a hold. For group 0, key 0 held together with key 7 newly pressed
			// gives 1.
			if(pressed ) groupState[i] = 1;
			else if(held) groupState[i] = 2;
			else groupState[i] = 0;
		}
		/** advance press to hold and apply pending releases */

		for(int  i = 0; i < 20; i++)
		{
			if(keyState[i] == 2) keyState[i] = 3;
			if(pendingRelease[i] == 1 || pendingRelease[i] == 4)
			{
				keyState[i] = 1;
				pendingRelease[i] = 0;
			}
		}
		return;
	}
	public static final    boolean    isGroupActive(int  keyGroup)
	{
		boolean active = false;
		// A negative group returns false. A press always counts, and a hold counts only for rows
		// that start with 15: group 0 repeats every frame while held, while group 4 fires once per
		// press.
		if(keyGroup  >= 0 && !(active = (groupState[keyGroup] == 1)))
		{
			if(groupState[keyGroup] == 2)
				{    active = (groupTable[keyGroup][0] == 0x0f);   }
		}


		return active;
	}
	public static final    void    clearGroupState()
	{
		// Zeroing the groups drops presses already folded in. Callers pair it with resetKeys so
		// held keys are released as well.
		int    i = groupState.length;
		for(int    j = 0; j < i; j++) groupState[j] = 0;
	}

	public final void dispatchInput()
	{
		// Runs once per frame before tick. It reads groupState from the previous frame's
		// updateKeyGroups and ends by building the next one, so a press made between frames is
		// acted on one frame later.
		if (isSuspended)
		{
			if (isGroupActive(19))
			{
				resume();
			}
		}
		else
		{
			// While a menu is open, only menu keys apply: 13 and 12 move the selection, 17 and 18
			// are the soft keys (a fixed action or select/back), 16 selects and 14/15 turn dialog
			// 13 pages.
			if (HG.menuActive)
			{
				if (isGroupActive(19))
				{
					isSuspended = true;
					handlePause();
				}

				if (isGroupActive(13))
				{
					HG.nextItem();
				}

				if (isGroupActive(12))
				{
					HG.previousItem();
				}
				if (isGroupActive(17))
				{
					if (HG.leftAction >= 0)
					{
						HG.performAction(HG.leftAction);
					}
					else
					{
						HG.selectItem();
					}
				}

				if (isGroupActive(16))
				{
					HG.selectItem();
				}
				if (isGroupActive(18))
				{
					if (HG.rightAction >= 0)
					{
						HG.performAction(HG.rightAction);
					}
					else
					{
						HG.goBack();
					}
				}
				if (HG.dialogType == 13)
				{
					if (isGroupActive(14))
					{
						HG.previousPage();
					}

					if (isGroupActive(15))
					{
						HG.nextPage();
					}
				}

				if (HG.dialogType == 8)
				{
					// keyState 2 lasts only until the next updateKeyGroups, so each press of key
					// 16 counts once.
					if (keyState[16] == 2)
					{
						if (++starPressCount == 10)
							HG.performAction(15);
					}
				}
			}
			else if (gameState != -2)
			{
				// The splash (state 3) cannot be paused. Elsewhere group 19 suspends and group 11
				// opens the pause menu.
				if (gameState != 3)
				{
					if (isGroupActive(19))
					{
						isSuspended = true;
						handlePause();
					}
					switch (actionMode)
					{
						case 6:
							break;
						case 7:
						{
							// In state 7 the pause key is ignored on the results screen (110), and
							// state 6 never pauses.
							if (gameState != 110 && isGroupActive(11))
							{
								paused = true;
								isEnabled = false;
								handlePause();
								clearGroupState();
								resetKeys();
							}
							break;
						}
						default:
						{
							if (isGroupActive(11))
							{
								paused = true;
								isEnabled = false;
								handlePause();
								clearGroupState();
								resetKeys();
							}
							break;
						}
					}
				}

				switch (gameState)
				{
					case 3:
					{
						// Resetting lastFrameTick makes the next tick load the next splash image
						// at once.
						if (isGroupActive(4))
						{
							lastFrameTick = Integer.MIN_VALUE;
						}
					}
						break;
					case 101:
					case 102:
					{
						handleInput();
					}
						break;
					case 103:
					{
						// Confirm or cancel cuts the overlay short. With a duration of 1,
						// tickOverlay soon resets both fields to 0, which tick state 103 treats as
						// finished.
						if (isGroupActive(10) || isGroupActive(11) || isGroupActive(4))
						{
							messageStage = 0;
							overlayDuration = 1;
						}
						break;
					}
					case 110:
					{
						handleInput();
						if (isGroupActive(10) || isGroupActive(4))
						{
							if (levelWon)
							{
								// Results are committed only when moneyLeft and getVariable(0) equal
								// the values recorded on the previous press; otherwise the press
								// just records them at the else branch below.
								if (shownMoney == moneyLeft && shownSeconds == getVariable(0))
								{
									// true when this level is the only one rated 3 or more
									boolean hiddenMap = false;
									if (levelResults[currentLevel] >= 3)
									{
										hiddenMap = true;
										for (int index = 0; index < levelResults.length; index++)
										{
											if (levelResults[index] >= 3 && index != currentLevel)
											{
												hiddenMap = false;
											}
										}
									}

									// Rating is 2, minus one if the cost (moneyLeft by now) is within
									// targetCost and minus one if getVariable(0) is within
									// targetSeconds; for example a cost of 12 over target 10 with
									// getVariable(0) 5 under target 8 gives 1.
									int score = 2;
									if (moneyLeft <= targetCost)
									{
										score--;
									}
									if (getVariable(0) <= targetSeconds)
									{
										score--;
									}

									if (levelResults[currentLevel] > score)
									{
										levelResults[currentLevel] = (byte) score;
									}

									// loadedLevel moves on to the next level once the result has
									// been committed.
									loadedLevel = currentLevel + 1;

									int currentState = 0;
									// Clamped to 0..29 so the loop below stays inside the 30
									// entries of levelResults.
									lastOpenLevel = clampRange(lastOpenLevel, 0, 29);
									for (int index = 0; index <= lastOpenLevel; index++)
									{
										if (levelResults[index] >= 3)
										{
											currentState++;
										}
									}
									// Both checks can pass in one call: with no entry rated 3 or
									// more, lastOpenLevel 5 becomes 7. Each step stays within 29 so it
									// remains a valid levelResults index.
									if (currentState == 0 && lastOpenLevel < 29)
									{
										currentState++;
										lastOpenLevel++;
									}
									if (currentState == 1 && lastOpenLevel < 29)
									{
										lastOpenLevel++;
									}

									// The level's beaten bit is set here, and the piece groups it
									// offered become unlocked.
									markUnlocked(currentLevel);

									// Saved after updateLevel so the stored data includes the new
									// rating and lastOpenLevel.
									saveData();

									// New bonuses lead to menu 32, or to 29 when hiddenMap is set.
									// Without any, levels below 29 show menu 28 or 29, and the
									// last level starts loader 5.
									if (newAchievements != 0)
									{
										isEnabled = false;
										HG.menuStack.removeAllElements();
										if (hiddenMap)
										{
											HG.showMenu(29);
										}
										else
										{
											HG.showMenu(32);
										}
										HG.menuActive = true;
									}
									else
									{
										if (currentLevel < 29)
										{
											isEnabled = false;
											HG.menuStack.removeAllElements();
											if (hiddenMap)
											{
												HG.showMenu(29);
											}
											else
											{
												HG.showMenu(28);
											}
											HG.menuActive = true;
										}
										else
										{
											startLoader(5);
										}
									}
								}
								else
								{
									shownMoney = moneyLeft;
									shownSeconds = getVariable(0);
								}
							}
							else
							{
								// A loss retries from the autosave: bridgeSlot makes setScreen
								// restore the record saved when go was pressed.
								bridgeSlot = autosaveSlot;
								startLoader(101);
							}
						}
						break;
					}
					case 120:
					case 121:
					case 122:
					{
						handleInput();
						if (isGroupActive(10) || isGroupActive(4))
						{
							// Each confirm in states 120 to 122 moves to the next message of the
							// chain.
							changeScreen((gameState + 1));
						}
						break;
					}
					case 123:
					{
						handleInput();
						if (isGroupActive(10) || isGroupActive(4))
						{
							// After the last message, the game either returns to the menu or
							// restarts from level 0 in gameMode 0 with the default autosave slot.
							if (HG.returnToMenu)
							{
								HG.menuStack.removeAllElements();
								HG.menuActive = false;
								isEnabled = true;
								startLoader(5);
							}
							else
							{
								currentLevel = 0;
								loadedLevel = 0;
								gameMode = 0;
								autosaveSlot = 2;
								startLoader(101);
							}
						}
						break;
					}
					case 150:
					{
						handleInput();
						if (isGroupActive(10) || isGroupActive(4))
						{
							// Seven pages (0 to 6) are shown. The help seen flag is then saved,
							// and gameState switches straight to 102, so handleCommand 102 is not
							// run again.
							helpPage++;
							if (helpPage >= 7)
							{
								viewerHelpSeen = true;
								saveData();
								gameState = 102;
								setState(8);
							}
							else
							{
								showMessageWithImage((266 + helpPage), 203, (helpPage - 1));
								setState(4);
							}
						}
						break;
					}
					default:
						break;
				}
			}
		}
		// Must run after every handler so that the press/hold states of this frame are advanced
		// for the next one.
		updateKeyGroups();
	}

	public static final void drawStyledText(final String text, int x, int y, int cx, int cy, final int index, int color0, int color1,
			final Graphics g)
	{
		// itemData slots for the item: width, height and option flags. 0x100 clips to the bounds
		// stored by setBounds, 0x400 clips to the current clip, 0x80 draws an outline and 0x200
		// takes the second colour from colors[15].
		final short flags = itemData[(index * 9) + 2];
		int w = itemData[(index * 9) + 0];
		int h = itemData[(index * 9) + 1];
		int oldClipX = 0;
		int oldClipY = 0;
		int oldClipWidth = 0;
		int oldClipHeight = 0;
		final boolean clipToBounds = (flags & 0x100) == 0x100;
		final boolean outlined = (flags & 0x80) == 0x80;
		final boolean greyOutline = (flags & 0x200) == 0x200;
		final boolean clipToCurrent = (flags & 0x400) == 0x400;

		if (clipToBounds || clipToCurrent)
		{
			int clipLeft = 0;
			int clipTop = 0;
			int clipRight = 0;
			int clipBottom = 0;
			if (clipToBounds)
			{
				clipLeft = itemData[(index * 9) + 5];
				clipTop = itemData[(index * 9) + 6];
				clipRight = clipLeft + itemData[(index * 9) + 7];
				clipBottom = clipTop + itemData[(index * 9) + 8];
			}
			else
			{
				clipLeft = oldClipX = g.getClipX();
				clipTop = oldClipY = g.getClipY();
				clipRight = clipLeft + (oldClipWidth = g.getClipWidth());
				clipBottom = clipTop + (oldClipHeight = g.getClipHeight());
			}
			// Only the right and bottom overshoot shrink the box. With cx 0, width 100 and a clip
			// right of 80, w becomes 80.
			final int textRight = cx + w;
			final int textBottom = cy + h;
			if (cx < clipLeft)
			{
				cx = clipLeft;
			}
			if (cy < clipTop)
			{
				cy = clipTop;
			}
			if (textRight > clipRight)
			{
				w -= (textRight - clipRight);
			}
			if (textBottom > clipBottom)
			{
				h -= (textBottom - clipBottom);
			}
		}
		// Drawing goes through a clip of the trimmed box. Anchor 20 is Graphics.TOP |
		// Graphics.LEFT.
		if (w > 0 && h > 0)
		{
			g.setClip(cx, cy, w, h);
			int mainColor = color0;
			int subColor = color1;
			if (greyOutline)
			{
				subColor = colors[15];
			}
			if (outlined)
			{
				// outline drawn in the sub color around the main text
				g.setColor(subColor);
				g.drawString(text, x + 1, y + 1, 20);
				g.drawString(text, x + 1, y, 20);
				g.drawString(text, x + 1, y - 1, 20);
				g.drawString(text, x, y + 1, 20);
				g.drawString(text, x, y - 1, 20);
				g.drawString(text, x - 1, y + 1, 20);
				g.drawString(text, x - 1, y, 20);
				g.drawString(text, x - 1, y - 1, 20);
				g.setColor(mainColor);
				g.drawString(text, x, y, 20);
			}
			else
			{
				if (greyOutline)
				{
					g.setColor(mainColor);
					g.drawString(text, x, y, 20);
				}
				else
				{
					g.setColor(mainColor);
					g.drawString(text, x, y, 20);
				}
			}
			// Only the clipToCurrent path restores the caller's clip. The other paths leave the
			// clip set to the text box.
			if (clipToCurrent)
			{
				g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
			}
		}
	}

	public static final void setEntryFlag(final int index, final int flags)
	{
		// Slot 4 is the item's state, and drawScrollingText draws only items whose state is 1.
		itemData[(index * 9) + 4] = (short) flags;
	}

	public static final void setBounds(final int index, final int x, final int y, final int w, final int h)
	{
		itemData[(index * 9) + 5] = (short) x;
		itemData[(index * 9) + 6] = (short) y;
		itemData[(index * 9) + 7] = (short) w;
		itemData[(index * 9) + 8] = (short) h;
	}

	public static final void setText(final String text, final int index, final int width, final int height, final int fontIndex,
			final int options)
	{
		// Resets the item and stores its size, options and font. Option 0x20 wraps the text to
		// width with HG.wrapText, and otherwise the text stays on one line. A height of -1 becomes
		// line count times font height, so 3 lines of 12 px give 36.
		itemLists[index] = null;
		itemData[(index * 9) + 0] = (short) width;
		itemData[(index * 9) + 1] = (short) height;
		itemData[(index * 9) + 2] = (short) options;
		itemData[(index * 9) + 3] = (short) fontIndex;
		if (text != null)
		{
			final boolean wrap = (options & 0x20) == 0x20;
			if (wrap)
			{
				itemLists[index] = HG.wrapText(text, fonts[fontIndex], width, null);
			}
			else
			{
				itemLists[index] = new Vector(1);
				itemLists[index].addElement(text);
			}
			if (height == -1)
			{
				final int newHeight = itemLists[index].size() * HG.getFontHeight(fontIndex);
				itemData[(index * 9) + 1] = (short) newHeight;
			}
		}
		setEntryFlag(index, 1);
	}

	public static final void initScroll(final int index, final int pause, final int speed)
	{
		// Slot 0 is the step added while it is nonzero and slot 1 the step used otherwise. The
		// offset in slot 2 restarts at 0.
		scrollData[(index * 5) + 0] = (short) pause;
		scrollData[(index * 5) + 1] = (short) speed;
		scrollData[(index * 5) + 2] = 0;
	}

	public static final void setScrollLimit(final int index, final int times)
	{
		// Slot 3 is the limit and slot 4 the countdown that drawScrollingText decrements before
		// scrolling begins.
		scrollData[(index * 5) + 3] = (short) times;
		scrollData[(index * 5) + 4] = (short) times;
	}

	public static final void drawScrollingText(final int index, final int x, final int y, final int color0, final int color1, final Graphics g)
	{
		if (itemData[(index * 9) + 4] == 1)
		{
			final Vector lines = itemLists[index];
			final short fontIndex = itemData[(index * 9) + 3];
			final short flags = itemData[(index * 9) + 2];
			final int defX = x;
			final int defY = y;
			final short w = itemData[(index * 9) + 0];
			final short h = itemData[(index * 9) + 1];
			final Font font = fonts[fontIndex];
			final int textH = HG.getFontHeight(fontIndex);

			int startY = defY;
			// Flag 8 centres a line vertically: a 30 px box with a 12 px font starts 9 px lower.
			if ((flags & 8) == 8)
			{
				startY += ((h - textH) / 2);
			}

			final int cx = defX;
			final int cy = defY;
			final int linesHeight = lines.size() * textH;
			final String firstText = (String) lines.elementAt(0);
			final int firstTextW = HG.getStringWidth(firstText, font);
			// Flags 1, 2 and 4 choose left (1 px in), right or centred lines. Centred lines never
			// start left of x, and with none of the flags set lineX stays 0. Flag 0x10 enables
			// horizontal scrolling and 0x40 vertical.
			final boolean pLeft = (flags & 1) == 1;
			final boolean pRight = (flags & 2) == 2;
			final boolean pCenter = (flags & 4) == 4;
			final boolean scrollX = (flags & 0x10) == 0x10;
			final boolean scrollY = (flags & 0x40) == 0x40;

			int lineX = 0;
			int lineY = startY;
			int distance = 0;

			// In the loop, a nonzero slot 0 shifts lines left by the offset, and a zero slot 0
			// shifts them down by it.
			final boolean valid = scrollData[(index * 5) + 0] != 0;
			short pause = scrollData[(index * 5) + 0];
			short speed = scrollData[(index * 5) + 1];
			boolean shouldPause = false;
			// offset of the repeated copy of the text once it has scrolled far enough
			int middle = -1;
			if (scrollY == false)
			{
				if (scrollX)
				{
					int endThreshold = 0;
					// The run length is the text width beyond the box plus a 20 px gap. Text 150
					// wide in a 100 box scrolls 70 before a second copy appears 170 to the right.
					distance = firstTextW - w + 20;
					int scrolled = scrollData[(index * 5) + 2];
					if (scrolled < 0)
						scrolled = -scrolled;
					if (firstTextW > w)
					{
						shouldPause = true;
						// While slot 3 is positive, slot 4 drops by one per draw down to -1. The
						// offset advances only once slot 4 is at most 0, so it works as a start
						// delay in frames.
						if (scrollData[(index * 5) + 3] > 0 && scrollData[(index * 5) + 4] >= 0)
							--scrollData[(index * 5) + 4];
						if (scrolled >= distance)
						{
							middle = firstTextW + 20;
						}
					}
					else
					{
						if (speed == 0)
							scrollData[(index * 5) + 2] = 0;
					}
					if (linesHeight > h)
					{
						shouldPause = true;

						if (scrollData[(index * 5) + 3] > 0 && scrollData[(index * 5) + 4] >= 0)
							--scrollData[(index * 5) + 4];
						if (linesHeight <= scrolled)
						{
							scrollData[(index * 5) + 2] = h;
						}
					}
					else
					{
						if (pause == 0)
							scrollData[(index * 5) + 2] = 0;
					}
				}
			}
			else
			{
				if (scrollX)
				{
					if (firstTextW > w)
					{
						shouldPause = true;
					}
					else
					{
						if (speed == 0)
							scrollData[(index * 5) + 2] = 0;
					}
					if (linesHeight > h)
					{
						shouldPause = true;
					}
					else
					{
						if (pause == 0)
							scrollData[(index * 5) + 2] = 0;
					}
				}
			}

			// Vertical offset stays between h - linesHeight and 0; scrollEnds records 1 at the
			// bottom limit, 2 at the top and 0 in between.
			if (scrollY && shouldPause == true)
			{
				final int minOffset = h - linesHeight;
				final short offset = scrollData[(index * 5) + 2];
				scrollEnds[index] = 0;

				if (offset < minOffset)
				{
					scrollData[(index * 5) + 2] = (short) minOffset;
					scrollEnds[index] = 1;
				}
				if (offset > 0)
				{
					scrollData[(index * 5) + 2] = 0;
					scrollEnds[index] = 2;
				}
			}

			g.setFont(font);
			for (int line = 0; line < lines.size(); line++)
			{
				final String text = (String) lines.elementAt(line);

				final int length = HG.getStringWidth(text, font);
				if (pLeft)
				{
					lineX = defX + 1;
				}
				else if (pRight)
				{
					lineX = defX + (w - length);
				}
				else if (pCenter)
				{
					lineX = defX + ((w - length) >> 1);
					if (lineX < cx)
						lineX = cx;
				}
				lineY = startY;

				if (valid)
				{
					pause = scrollData[(index * 5) + 0];
					if (pause != 0)
					{
						lineX -= scrollData[(index * 5) + 2];
						// Once the first copy has moved its full width plus the gap past the left
						// edge, the offset returns to 0, where the second copy stood, so the
						// ticker loops without a jump.
						if (length > w && (lineX + middle <= cx) && middle != -1)
							scrollData[(index * 5) + 2] = 0;
					}
				}
				else
				{
					lineY += scrollData[(index * 5) + 2];
				}
				// Each line is passed through drawStyledText, which applies this item's clip and
				// outline options.
				drawStyledText(text, lineX, lineY + (line * textH), cx, cy, index, color0, color1, g);
				if (middle > 0)
				{
					drawStyledText(text, lineX + middle, lineY + (line * textH), cx, cy, index, color0, color1, g);
				}
			}
			if (shouldPause == true)
			{
				// Only horizontal items advance here: by slot 0 when it is nonzero, otherwise by
				// slot 1. The new offset is used on the next draw.
				if (scrollY == false && scrollData[(index * 5) + 4] <= 0)
				{
					if (pause != 0)
					{
						scrollData[(index * 5) + 2] += pause;
						return;
					}
					scrollData[(index * 5) + 2] += speed;
				}
			}
		}
	}

	public final Object[] createTextBlock(final int width, final int height, final int options, final int iconIndex)
	{
		// Block layout: param[0] holds options (1 single-line items, 5 items side by side, 2
		// wrap-around scrolling), [1] the sprite used for the margin and arrows, [2] and [3] the
		// visible size, [4] and [5] the scroll offset, [6] and [7] the scroll velocity, [8] and
		// [9] the content size. Slot 1 of the result holds the lines and slot 2 each line's style
		// array.
		final Object[] result = new Object[3];
		final int[] param = new int[10];
		param[0] = options;
		param[2] = width;
		param[3] = height;
		param[1] = iconIndex;
		final Vector lst = new Vector();
		final Vector dat = new Vector();
		result[0] = param;
		result[1] = lst;
		result[2] = dat;
		return result;
	}

	public final void addTextItem(final Object[] block, final Object src, final int[] params)
	{
		// drawTextBlock locks the same array, so a draw never sees a half-added item.
		synchronized (block)
		{
			final int[] param = (int[]) block[0];
			final Vector lst = (Vector) block[1];
			final Vector dat = (Vector) block[2];
			if (src instanceof String)
			{
				final int height = HG.getFontHeight(params[3]);
				int widthHint = 0;
				// In single-line mode the text is one entry measured with the item's font. Content
				// grows sideways when options are 5, otherwise downwards.
				if ((param[0] & 1) == 1)
				{
					lst.addElement(src);
					dat.addElement(params);
					final int width = HG.getStringWidth((String) src, fonts[params[3]]);
					params[1] = width;
					params[2] = height;

					if ((param[0] & 5) == 5)
					{
						param[8] += width;
						param[9] = Math.max(param[9], height);
					}
					else
					{
						param[8] = Math.max(param[8], width);
						param[9] += height;
					}
				}
				else
				{
					// Wrapped text leaves room for the arrow sprite's width l. With an image (a
					// 10-slot style whose slot 7 is not -1), the lines beside it are also
					// shortened by the image width plus 5. A 30 px image with a 12 px font covers
					// 30 / 12 + 1 = 3 lines.
					final int l = HG.spriteInfo[(param[1] * 10) + 4];
					int[] hint = null;
					if (params.length == 10 && params[7] != -1)
					{
						// lines beside the icon are shortened by the icon width
						hint = new int[HG.spriteInfo[(params[7] * 10) + 5] / HG.getFontHeight(params[3]) + 1];
						for (int index = 0; index < hint.length; index++)
							hint[index] = (param[2] - l - (HG.spriteInfo[(params[7] * 10) + 4]) - 5);
					}

					final Vector v = HG.wrapText((String) src, fonts[params[3]], param[2] - l, hint);
					if (params.length == 10 && params[7] != -1)
					{
						if (v.size() > 1)
						{
							// The image is centred on the lines it spans. Three 12 px lines beside
							// a 30 px image add (36 - 30) / 2 = 3 to its y offset.
							final int max = 1 + (HG.spriteInfo[(params[7] * 10) + 5] / HG.getFontHeight(params[3]));

							final int result = (max * HG.getFontHeight(params[3])) - HG.spriteInfo[(params[7] * 10) + 5];
							params[8] += (result >> 1);
						}
						else
						{
							final int result2 = HG.getFontHeight(params[3]) - HG.spriteInfo[(params[7] * 10) + 5];
							params[8] += (result2 >> 1);
						}
					}

					// Every line stores the caller's style array itself, so slots 1 and 2 are
					// written into the shared style (bodyStyle and the others).
					params[1] = param[2];
					params[2] = height;
					for (int index = 0; index < v.size(); index++)
					{
						lst.addElement(v.elementAt(index));
						dat.addElement(params);
						param[9] += height;
					}
					param[8] = Math.max(param[8], param[2]);
				}
			}
		}
	}

	public final void drawTextBlock(final Graphics g, final Object[] block, int x, int y, final int anchor)
	{
		synchronized (block)
		{
			final int[] param = (int[]) block[0];
			if (param[8] != 0 && param[9] != 0)
			{
				final Vector lst = (Vector) block[1];
				final Vector dat = (Vector) block[2];
				// anchor uses the Graphics bit values: 1 HCENTER, 8 RIGHT, 2 VCENTER, 0x20 BOTTOM.
				// Callers pass 20 (TOP | LEFT), which moves nothing.
				if (anchor != 0)
				{
					if ((anchor & 1) == 1)
					{
						x -= param[2] / 2;
					}
					else if ((anchor & 8) == 8)
					{
						x -= param[2];
					}
					if ((anchor & 2) == 2)
					{
						y -= param[3] / 2;
					}
					else if ((anchor & 0x20) == 0x20)
					{
						y -= param[3];
					}
				}
				// The offset moves by the velocity on every draw. Option 2 wraps it around the
				// content size, so -10 in 100 px becomes 90. Otherwise it is clamped to 0..content
				// minus visible size, which clampRange pins to 0 when the content fits.
				param[4] += param[6];
				param[5] += param[7];
				if ((param[0] & 2) == 2)
				{
					param[4] %= param[8];
					param[5] %= param[9];
					if (param[4] < 0)
						param[4] += param[8];
					if (param[5] < 0)
						param[5] += param[9];
				}
				else
				{
					param[4] = clampRange(param[4], 0, param[8] - param[2]);
					param[5] = clampRange(param[5], 0, param[9] - param[3]);
				}
				// The window is the block's box cut to the current clip, and nothing is drawn when
				// they do not overlap.
				final int px = g.getClipX();
				final int py = g.getClipY();
				final int ph = g.getClipHeight();
				final int pw = g.getClipWidth();
				final int x2 = Math.max(px, x);
				final int y2 = Math.max(py, y);
				final int w2 = Math.min(px - x + pw, param[2]);
				final int h2 = Math.min((py - y) + ph, param[3]);
				if (w2 <= 0 || h2 <= 0)
					return;
				g.setClip(x2, y2, w2, h2);

				int scrollY;
				final int endY = (scrollY = param[5]) + param[3];
				int yy = 0 - scrollY;
				final int l = HG.spriteInfo[(param[1] * 10) + 4];
				final int t = HG.spriteInfo[(param[1] * 10) + 5];
				loop: for (int i = 0; i < lst.size(); i++)
				{
					final Object o = lst.elementAt(i);
					final int[] a = (int[]) dat.elementAt(i);
					int m = 0;
					if (a.length == 10 && a[7] != -1)
					{
						m = HG.spriteInfo[(a[7] * 10) + 5] / HG.getFontHeight(a[3]) + 1;
					}
					// Lines wholly above the scroll offset are only counted.
					if (yy + a[2] < 0)
					{
						yy += a[2];
						continue;
					}
					final int yyy = (yy + y2);
					if (o instanceof String)
					{
						final String text = (String) o;
						int xx = x2;
						int anchor2 = 20;
						// Style slot 0 & 0xD selects centred (1), right (8) or left. When all
						// content is visible (no scroll) the full width is used, otherwise l is
						// kept free for the arrows.
						switch (a[0] & 0xd)
						{
						case 1:
						{
							if (param[5] <= 0 && param[3] >= param[9] - param[5])
								xx = x2 + w2 / 2;
							else
							{
								xx = x2 + (w2 - l) / 2;
							}
							anchor2 = 17;
							break;
						}
						case 8:
						{
							if (param[5] <= 0 && param[3] >= param[9] - param[5])
								xx = x2 + w2;
							else
							{
								xx = x2 + w2 - l;
							}
							anchor2 = 24;
							break;
						}
						default:
						{
							xx = x2;
							anchor2 = 20;
							break;
						}
						}
						if (i < m)
						{
							if (i == 0)
							{
								HG.drawSprite(g, xx, yyy + a[8], a[7], a[9]);
							}
							xx += HG.spriteInfo[(a[7] * 10) + 4] + 5;
						}
						HG.drawText(g, xx, yyy, text, a[3], anchor2, a[4], a[5], a[6]);
					}
					yy += a[2];
					if (yy > endY)
					{
						break loop;
					}
				}
				// scroll arrows when more text lies above or below
				if (param[5] > 0)
				{
					HG.drawSprite(g, x2 + w2 - l, y2 + t, param[1], 16392);
				}
				if (param[3] < param[9] - param[5])
				{
					HG.drawSprite(g, x2 + w2 - l, y2 + h2, param[1], 16391);
				}
				g.setClip(px, py, pw, ph);
			}
		}
	}

    public final void setPosition(Object[] slots, int x, int y) {
        // The velocity goes into block slots 6 and 7, which drawTextBlock adds to the offset on
        // every draw. handleInput sets ±6 while a direction is held and 0 otherwise.
        synchronized (slots) {
            int[] position;
            (position = (int[])slots[0])[6] = x;
            position[7] = y;
        }
    }

    public static final int clampSymmetric(int value, int limit) {
        // Limits value to -limit..limit; 9 with limit 6 gives 6, and -9 gives -6.
        if (value < -limit) {
            return -limit;
        }
        if (value > limit) {
            return limit;
        }
        return value;
    }

    /**
     * Returns min whenever min >= max, so a collapsed range, as when cameraMaxX equals cameraMinX, pins the
     * value to min.
     */
    public static final int clampRange(int value, int min, int max) {
        if (min < max) {
            if (value < min) {
                return min;
            }
            if (value > max) {
                return max;
            }
            return value;
        }
        return min;
    }

    public static final int sign(int value) {
        // Returns -1, 0 or 1. updateStateTransitions uses it to round card distances away from
        // zero.
        if (value < 0) {
            return -1;
        }
        if (value > 0) {
            return 1;
        }
        return 0;
    }

    private final synchronized void updateScroll() {
        int delta2 = 0;

        switch (cameraMode) {
            // Mode 0 moves the camera only when the cursor nears an edge (see scrollWithCursor).
            case 0:
                scrollWithCursor();
                break;
            case 1:
            case 4:
                // Moves cameraX toward cameraTargetX by 1/20 of the remaining distance, kept between
                // 2 and 14 per call. For example, 100 px away steps 5, 300 steps 14 and 10 steps
                // 2.
                if ((delta2 = cameraTargetX - cameraX) > 0) {
                    delta2 = clampRange(delta2 / 20, 2, 14);
                }
                if (delta2 < 0) {
                    delta2 = clampRange(delta2 / 20, -14, -2);
                }
                if (Math.abs(delta2) > Math.abs(cameraTargetX - cameraX)) {
                    delta2 = cameraTargetX - cameraX;
                }
                cameraX += delta2;
                // Reached only when cameraX already equals cameraTargetX. The glide ends and control
                // returns to mode 0.
                if (delta2 == 0) {
                    cameraMode = 0;
                    if (awaitedEvent == 48)
                        awaitedEvent = 0;
                }
                break;

            case 2:
                // Mode 2 leaves cameraX to the notes. Its y still eases in the second switch.
                Note.followCamera();
                break;
            case 3:
                // Mode 3 sweeps cameraX by cameraSweepStep and reverses on leaving cameraMinX..cameraMaxX. The
                // clamp at the end holds it inside.
                cameraX += cameraSweepStep;
                if (cameraX > cameraMaxX || cameraX < cameraMinX)
                {
                    cameraSweepStep *= -1;
                }
                break;
        }
        switch (cameraMode) {
            case 1:
            case 4:
            case 2:
            case 3:
                // cameraY eases toward cameraTargetY with the same 1/20 step clamped to 2..14.
                if ((delta2 = cameraTargetY - cameraY) > 0) {
                    delta2 = clampRange(delta2 / 20, 2, 14);
                }
                if (delta2 < 0) {
                    delta2 = clampRange(delta2 / 20, -14, -2);
                }
                if (Math.abs(delta2) > Math.abs(cameraTargetY - cameraY)) {
                    delta2 = cameraTargetY - cameraY;
                }
                cameraY += delta2;
                break;
        }
        // The final clamps keep cameraX at least cameraMinX (6), which keeps the start column in
        // drawFrontLayer and drawTopLayer non-negative.
        cameraX = clampRange(cameraX, cameraMinX, cameraMaxX);
        cameraY = clampRange(cameraY, cameraMinY, cameraMaxY);
    }

    private final synchronized void tickOverlay() {
        if (overlayElapsed < overlayDuration) {
            // Elapsed grows by 80 per tick while below the duration. The next call after that
            // zeros both, and drawMessages shows text only while elapsed is below duration.
            overlayElapsed += 80;
        } else {
            overlayElapsed = 0;
            overlayDuration = 0;
        }
    }

    private final synchronized void startOverlay(int textId, int color, int seconds) {
        overlayColor = color;
        // Text is wrapped to the screen width in font 8, the font drawMessages uses.
        overlayLines = HG.wrapText(HG.getText(textId), fonts[8], screenWidth, null);
        overlayElapsed = 0;
        // A negative duration selects 3000. A duration of 0 gives overlayDuration 0, so the next
        // tickOverlay resets it at once.
        if (seconds >= 0) {
            overlayDuration = seconds * 1000;
        } else {
            overlayDuration = 3000;
        }
    }

    private final synchronized void initView() {
        cameraMinX = 6;
        // The right scroll limit is the level width in pixels (12 per column) minus the screen and
        // a 7 px border, never below cameraMinX.
        cameraMaxX = Math.max(frontTiles.length * 12 - screenWidth - 1 - 6, cameraMinX);
        cameraMode = 0;
        // The view starts centred on the level. With 40 columns (480 px) on a 240 px screen the
        // target is 120, and cameraMaxX is 480 - 240 - 7 = 233, so 120 is kept.
        cameraTargetX = frontTiles.length * 12 / 2 - screenWidth / 2;
        cameraX = cameraTargetX;
        cameraX = clampRange(cameraX, cameraMinX, cameraMaxX);
        // A negative half-gap means the level is narrower than the screen. With 15 columns (180
        // px) on 240 px, (180 - 240 - 13) >> 1 = -37, so the margin is 37.
        boardMarginX = (frontTiles.length * 12 - screenWidth - 1 - 12 >> 1);
        if (boardMarginX < 0) {
            boardMarginX *= -1;
        } else {
            boardMarginX = 0;
        }
        cameraSweepStep = 2;
        cameraMinY = 0;
        // The vertical range is how far the board reaches above baseY. 20 rows (240 px) with baseY
        // 276 give max(-36, 0) = 0, so there is no vertical scrolling.
        cameraMaxY = Math.max(rowCount * 12 - baseY, cameraMinY);
        cameraTargetY = cameraMinY;
        cameraY = cameraTargetY;
        overlayOffsetY = 0;
        shakeAmount = 0;
        shakeOffsetY = 0;
        shakeOffsetX = 0;
    }

    /**
     * Recomputes the range after rowCount or baseY change and pulls cameraY back into it.
     */
    private final synchronized void updateScrollBounds() {
        // Called while baseY slides down during a run, so cameraY stays within the shrinking
        // range.
        cameraMinY = 0;
        cameraMaxY = Math.max(rowCount * 12 - baseY, cameraMinY);
        cameraY = clampRange(cameraY, cameraMinY, cameraMaxY);
    }

    public final void updateShake() {
        // Shake offsets are drawn within ±shakeAmount. The amplitude drops by 1 on even animFrame
        // values, so it fades over about twice its starting count of frames.
        if (shakeAmount > 0) {
            // Offsets are fresh random values each tick within ±shakeAmount.
            shakeOffsetX = HG.randomRange(-shakeAmount, shakeAmount, false);
            shakeOffsetY = HG.randomRange(-shakeAmount, shakeAmount, false);
            if (animFrame % 2 == 0) {
                --shakeAmount;
            }
        } else {
            shakeOffsetY = 0;
            shakeOffsetX = 0;
        }
    }

    public final void drawFloor(Graphics graphics) {
        int colorIndex = 0;
        int accentColor = 0;
        int tileSet = 0;
        // levelType chooses the floor fill colour and the tile sprite. Only type 0 sets an accent
        // colour index.
        switch (levelType) {
            case 0:
                colorIndex = 41;
                accentColor = 42;
                tileSet = 0;
                break;
            case 1:
                colorIndex = 43;
                tileSet = 14;
                break;
            case 2:
                colorIndex = 44;
                tileSet = 7;
                break;
        }
        graphics.setColor(colors[colorIndex]);
        // Fills the board's full height above baseY with the floor colour, then tiles the sprite
        // at floorY, midHeight rows above baseY and moved with cameraY.
        graphics.fillRect(-6, baseY - rowCount * 12, screenWidth + 12, rowCount * 12);
        short step = HG.spriteInfo[tileSet * 10 + 4];
        int floorY = baseY - HG.spriteInfo[tileSet * 10 + 5] - 12 * midHeight + cameraY;
        short floorHeight;
        // When entry 7 of the tile's sprite record is nonzero, the band below the tiles down to
        // baseY is filled with the accent colour.
        if ((floorHeight = HG.spriteInfo[tileSet * 10 + 7]) != 0) {
            graphics.setColor(colors[accentColor]);
            graphics.fillRect(-6, floorY + HG.spriteInfo[tileSet * 10 + 5] + floorHeight, screenWidth + 12, baseY - (floorY + HG.spriteInfo[tileSet * 10 + 5] + floorHeight));
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Clipped to exclude the strip that shake moved above the screen, then the caller's clip
        // comes back.
        graphics.setClip(-6, shakeOffsetY, screenWidth + 12, screenHeight - shakeOffsetY);
        for (int x = -6; x < screenWidth + 12; x += step) {
            HG.drawSprite(graphics, x, floorY, tileSet, 0);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawBackLayer(Graphics graphics) {
        byte row = 0;
        for (int i = 0; i < backTiles.length; ++i) {
            // Only row 0 of each column is drawn, at the top of the mid layer. render scrolls this
            // layer at half the camera speed.
            if (i * 12 < cameraX + screenWidth) {
                HG.drawSprite(graphics, i * 12, baseY - 12 * midHeight, backTileset, backTiles[i][row]);
            }
        }
    }

    public final void drawMidLayer(Graphics graphics) {
        int i;
        switch (levelType) {
            case 0:
                // Type 0 draws every column one row lower and is scrolled at 75% by render.
                for (i = 0; i < midTiles.length; ++i) {
                    for (int i1 = midHeight - 1; i1 >= 0; --i1) {
                        if (midTiles[i][i1] != -1) {
                            HG.drawSprite(graphics, i * 12, baseY - 12 * (midHeight - i1) + 12, midTileset, midTiles[i][i1]);
                        }
                    }
                }
                break;
            case 1:
            case 2:
                // Types 1 and 2 draw only visible columns and animate three frames 16 apart. Row r
                // changes phase every 8 + r ticks, so row 0 moves every 640 ms, and the column
                // number staggers neighbouring tiles.
                for ( i = cameraX / 12; i <= (cameraX + screenWidth) / 12; ++i)
                {
                    if(i >= midTiles.length)
                    {
                        return;
                    }
                    for (int i1 = midHeight - 1; i1 >= 0; --i1)
                    {
                        if (midTiles[i][i1] != -1)
                        {
                            HG.drawSprite(graphics, i * 12, baseY - 12 * (midHeight - i1), midTileset, i1 + (i + animTick / (80 * (8 + i1))) % 3 * 16);
                        }
                    }
                }
                break;
        }
    }

    public final void drawFrontLayer(Graphics graphics) {
        // Visible columns from (cameraX - 6) / 12 to (cameraX + 12 + screenWidth) / 12. Rows are
        // stored top first, so the last stored row is drawn at baseY - 12.
        for (int i = (cameraX - 6) / 12; i <= (cameraX + 12 + screenWidth) / 12; ++i) {
            if (i >= frontTiles.length) {
                return;
            }
            for (int i1 = 0; i1 < frontHeight; ++i1) {
                short tile;
                if ((tile = (short)frontTiles[i][frontHeight - 1 - i1]) >= 0) {
                    HG.drawSprite(graphics, i * 12, baseY - 12 * (i1 + 1), frontTileset, tile);
                }
            }
        }
    }

    public final void drawTopLayer(Graphics graphics) {
        // Each top column uses its own length, and its last entry is drawn at baseY.
        for (int i = (cameraX - 6) / 12; i <= (cameraX + 12 + screenWidth) / 12; ++i) {
            if(i >= topTiles.length)
            {
                return;
            }
            for (int i2 = 0; i2 < topTiles[i].length; ++i2) {
                byte tile;
                if ((tile = topTiles[i][i2]) >= 0) {
                    HG.drawSprite(graphics, i * 12, baseY - (topTiles[i].length - i2 - 1) * 12, topTileset, tile);
                }
            }
        }
    }

    public final void render(Graphics graphics) {
        // Draw order: background, shake and margin offset, floor, parallax layers (back 50%, mid
        // 75% for type 0 and 100% otherwise), front tiles, Level pieces in depth passes with notes
        // or critters and the top layer between them, particles and scenery. After that,
        // screen-space margins, HUD and messages.
        graphics.setColor(colors[3]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.translate(shakeOffsetX + boardMarginX, shakeOffsetY);
        drawFloor(graphics);
        if (levelType != 0) {
            graphics.translate(-cameraX, cameraY);
            drawMidLayer(graphics);
            graphics.translate(cameraX, -cameraY);
        }
        graphics.translate((-cameraX) * 50 / 100, cameraY);
        drawBackLayer(graphics);
        graphics.translate((cameraX) * 50 / 100, -cameraY);
        if (levelType == 0) {
            graphics.translate((-cameraX) * 75 / 100, cameraY);
            drawMidLayer(graphics);
            graphics.translate((cameraX) * 75 / 100, -cameraY);
        }
        graphics.translate(-cameraX, cameraY);
        drawFrontLayer(graphics);
        Level.renderAll(graphics, cameraX, cameraX + screenWidth);
        // Each depth pass returns a depth for the next, so pieces are split around the notes or
        // critters and around the top layer.
        int depth = Level.renderUntilDepth(graphics, cameraX, cameraX + screenWidth);
       
        // While notes exist, notes and vehicle debris (drawParticles with false) are drawn, and
        // critters are not.
        if (Note.anyInitialized()) {
            Note.drawAll(graphics);
            drawParticles(graphics, false);
        } else {
            drawCritters(graphics);
        }
        int rangeDepth = Level.renderFrom(graphics, cameraX, cameraX + screenWidth, depth);
        drawTopLayer(graphics);
        Level.renderRange(graphics, cameraX, cameraX + screenWidth, rangeDepth);
        drawParticles(graphics, true);
        drawScenery(graphics);
        // Subtracting the current translation returns to screen coordinates for the HUD.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        if (boardMarginX > 0) {
            // Bars cover the screen on both sides of a level narrower than the screen.
            graphics.setColor(colors[3]);
            graphics.fillRect(0, 0, boardMarginX, screenHeight);
            graphics.fillRect(screenWidth - boardMarginX, 0, boardMarginX + 6, screenHeight);
        }
        Note.drawAllBackwards(graphics);
        paintByState(graphics);
        drawMessages(graphics);
    }

    public static final void drawTiled(Graphics graphics, int tileSet, int startX, int startY, int endX, int endY) {
        // Steps by the sprite's width (entry 4) and height (entry 5). The ends are exclusive, so
        // endY = startY + 1 draws a single row.
        for (int y = startY; y < endY; y += HG.spriteInfo[tileSet * 10 + 5]) {
            for (int x = startX; x < endX; x += HG.spriteInfo[tileSet * 10 + 4]) {
                HG.drawSprite(graphics, x, y, tileSet, 0);
            }
        }
    }

    public final void readHeader() {
        try {
            // The first byte gives how many signed bytes follow. Any failure returns quietly, and
            // the finally block closes the stream and clears the field.
            dataStream = new DataInputStream(getClass().getResourceAsStream("/data"));
            byte count;
            dataValues = new int[count = dataStream.readByte()];
            for (int i = 0; i < count; ++i) {
                dataValues[i] = dataStream.readByte();
            }
        } catch (Exception ex) {
            return;
        } finally {
            try {
                dataStream.close();
            } catch (Exception ex) {}
            dataStream = null;
        }
    }

    private final void loadLevel(int level, boolean keepSeeds) {
        levelJustLoaded = true;
        // A fresh load draws two new seeds, and a reload with keepSeeds reuses both.
        if (!keepSeeds) {
            levelSeed = HG.nextRandom(false);
            testSeed = HG.nextRandom(false);
        }

        // With keepSeeds the previous levelSeed is reused as the seed, so reloading repeats the
        // same random sequence.
        HG.setSeed(levelSeed);
        unloadLevel();

        try {
            dataStream = new DataInputStream(getClass().getResourceAsStream("/data"));
            // "/data" layout: header bytes, the piece-type block, the material block, one short
            // that is skipped, the level count, then one block per level, each led by its length.
            // Earlier levels are skipped by those lengths.
            byte skipCount = dataStream.readByte();
            dataStream.skip(skipCount);
            // The piece-type and material tables stay loaded across levels. Once present, their blocks are
            // skipped by the leading length short, which the read methods otherwise consume as
            // payloadSize.
            if (Level.typeData == null) {
                readPieceTypes(dataStream);
            } else {
                short len = dataStream.readShort();
                dataStream.skip(len);
            }
            if (Level.materials == null) {
                readMaterials(dataStream);
            } else {
                short len = dataStream.readShort();
                dataStream.skip(len);
            }
            dataStream.readShort();
            short levelCount = dataStream.readShort();

            if (levelCount - 1 < level) {
                // An out-of-range level is caught below and only printed, which leaves the level
                // unloaded.
                throw new Exception("Invalid Level Selected!");
            }

            for (int index = 0; index < level; ++index) {
                short skipLen = dataStream.readShort();
                dataStream.skip(skipLen);
            }

            // Order matters. readLevelSettings sets laneCount and needs Level.typeData, readLayers
            // allocates object slots from laneCount, and readObjects fills those slots.
            readLevelSettings(dataStream);
            readLayers(dataStream);
            readObjects(dataStream);
            readVehicles(dataStream);
            readScripts(dataStream);
            dataStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final void readPieceTypes(DataInputStream stream) throws IOException {
        short payloadSize = stream.readShort();
        short count = stream.readShort();
        // Per type: typeData[0] holds flags (low 3 bits the kind, 0x400 available, 0x1000 locked
        // by script), [1] the sprite, [3] the frame (-32768 for none), [5] and [6] the draw
        // offset, [8] a material index or a negative value, [9] the group id and [10] the count on
        // offer. Nodes and links are byte pairs.
        Level.typeData = new short[count][];
        Level.nodeOffsets = new byte[count][];
        Level.linkPairs = new byte[count][];
        for (int i = 0; i < count; ++i) {
            Level.typeData[i] = new short[11];
            Level.typeData[i][0] = stream.readShort();
            Level.typeData[i][1] = stream.readShort();
            Level.typeData[i][2] = stream.readShort();
            Level.typeData[i][3] = stream.readShort();
            // Slots 5 and 6 are stored halved with truncation, so 25 becomes 12. Slot 4 is never
            // read and stays 0, and slot 10 is set per level in readLevelSettings.
            Level.typeData[i][5] = (short)(stream.readShort() * 1 / 2);
            Level.typeData[i][6] = (short)(stream.readShort() * 1 / 2);
            Level.typeData[i][7] = stream.readShort();
            Level.typeData[i][8] = stream.readShort();
            Level.typeData[i][9] = stream.readShort();
            byte nodeCount = stream.readByte();
            Level.nodeOffsets[i] = new byte[nodeCount * 2];
            stream.readFully(Level.nodeOffsets[i]);
            byte pairCount = stream.readByte();
            Level.linkPairs[i] = new byte[pairCount * 2];
            stream.readFully(Level.linkPairs[i]);
        }
    }

    private final void readMaterials(DataInputStream stream) throws IOException {
        short payloadSize = stream.readShort();
        short count = stream.readShort();
        // Fourteen shorts and a text id per material. Slot 0 is the price used for cards,
        // purchases and refunds, and slot 13 is stored plus one.
        Level.materials = new short[count][];
        Level.materialTextIds = new int[count];
        for (int i = 0; i < count; ++i) {
            Level.materials[i] = new short[14];
            Level.materials[i][0] = stream.readShort();
            Level.materials[i][1] = stream.readShort();
            Level.materials[i][2] = stream.readShort();
            Level.materials[i][3] = stream.readShort();
            Level.materials[i][4] = stream.readShort();
            Level.materials[i][5] = stream.readShort();
            Level.materials[i][6] = stream.readShort();
            Level.materials[i][7] = stream.readShort();
            Level.materials[i][8] = stream.readShort();
            Level.materials[i][9] = stream.readShort();
            Level.materials[i][10] = stream.readShort();
            Level.materials[i][11] = stream.readShort();
            Level.materials[i][12] = stream.readShort();
            Level.materials[i][13] = (short)(stream.readShort() + 1);

            Level.materialTextIds[i] = stream.readInt();
        }
    }

    private final void readLevelSettings(DataInputStream stream) throws IOException {
        short payloadSize = stream.readShort();
        // laneCount read here sizes allocateLanes in readLayers. The targets and budget set the
        // rating and starting money.
        levelType = stream.readByte();
        laneCount = stream.readByte();
        targetCost = stream.readShort();
        targetSeconds = stream.readShort();

        budget = stream.readShort();

        for (int i = 0; i < Level.typeData.length; ++i) {
            // The masks -1025 and -4097 are ~0x400 and ~0x1000, so every type starts unavailable
            // and unlocked with a count of 0.
            Level.typeData[i][0] &= -1025;
            Level.typeData[i][0] &= -4097;
            Level.typeData[i][10] = 0;
        }

        byte count = stream.readByte();
        switch (gameMode) {
            case 0:
            case 2:
            case 3:
                for (byte i = 0; i < count; ++i) {
                    short fromId = stream.readShort();
                    short toId = stream.readShort();
                    byte flag = stream.readByte();

                    // Each record covers group ids fromId..toId. A nonzero flag makes every type
                    // in those groups available with flag as its count, and 0 makes them
                    // unavailable. A record 3..5 with flag 2 offers groups 3, 4 and 5 with count 2
                    // each.
                    for (int id = fromId; id <= toId; ++id) {
                        for (int j = 0; j < Level.typeData.length; ++j) {
                            if (Level.typeData[j][9] == id) {
                                if (flag != 0) {
                                    Level.typeData[j][0] |= 0x400;
                                    Level.typeData[j][10] = (short)flag;
                                } else {
                                    Level.typeData[j][0] &= -1025;
                                }
                            }
                        }
                    }
                }
                break;
            case 1:
                // Each record is 5 bytes (two shorts and a byte). In this mode they are skipped,
                // and bit n of unlockedGroups, with n taken from slot 9, sets the flag instead. Java
                // masks a long shift count to its low 6 bits, so id 64 reads the same bit as id 0.
                stream.skip(count * 5);
                for (int i = 0; i < Level.typeData.length; ++i) {
                    if ((unlockedGroups >> Level.typeData[i][9] & 1L) == 1L) {
                        Level.typeData[i][0] |= 0x400;
                        Level.typeData[i][10] = -1;
                    }
                }
                break;
            default:
                break;
        }

        setMenuType(1);
    }

    private final void readVehicles(DataInputStream stream) throws IOException {
        Note.reset();
        // Each note record is a short, three bytes, a short and two bytes, passed to Note.create
        // in stream order after Note.reset.
        byte count = stream.readByte();
        for (byte i = 0; i < count; ++i) {
            Note.create(stream.readShort(), stream.readByte(), stream.readByte(), stream.readByte(), stream.readShort(), stream.readByte(), stream.readByte());
        }
    }

    private final void readLayers(DataInputStream stream) throws IOException {
        stream.readByte();
        // Each layer is stored as width, height and tileset, then the run-length data. The layers
        // come in the order back, mid, front, top.
        backWidth = stream.readShort();
        backHeight = stream.readShort();
        // rowCount takes the tallest layer height as stored in the header, before readLayer trims
        // it. cameraMaxY and the Audio slot table are sized from it.
        rowCount = backHeight;
        backTileset = stream.readShort();
        backTiles = readLayer(stream, backWidth, backHeight);
        // The stored heights are replaced by the rows actually kept, since readLayer drops rows
        // first.
        backHeight = backTiles[0].length;
        midWidth = stream.readShort();
        midHeight = stream.readShort();
        if (midHeight > rowCount) {
            rowCount = midHeight;
        }
        midTileset = stream.readShort();
        midTiles = readLayer(stream, midWidth, midHeight);
        midHeight = midTiles[0].length;
        frontWidth = stream.readShort();
        frontHeight = stream.readShort();
        if (frontHeight > rowCount) {
            rowCount = frontHeight;
        }
        frontTileset = stream.readShort();
        frontTiles = readLayer(stream, frontWidth, frontHeight);
        frontHeight = frontTiles[0].length;
        // Example with frontDivisor 5: tile 13 becomes 3 | 2 << 4 = 0x23. The quotient must stay below
        // 8, or the byte turns negative and drawFrontLayer skips the tile.
        short frontDivisor = HG.spriteInfo[frontTileset * 10 + 1];
        // Pack each tile index as column in the low nibble and row in the high nibble
        for (int x = 0; x < frontTiles.length; ++x) {
            for (int y = 0; y < frontTiles[x].length; ++y) {
                if (frontTiles[x][y] >= 0) {
                    frontTiles[x][y] = (byte)(frontTiles[x][y] % frontDivisor << 0 | frontTiles[x][y] / frontDivisor << 4);
                }
            }
        }
        topWidth = stream.readShort();
        topHeight = stream.readShort();
        if (topHeight > rowCount) {
            rowCount = topHeight;
        }
        topTileset = stream.readShort();
        topTiles = readLayer(stream, topWidth, topHeight);
        topHeight = topTiles[0].length;
        short topDivisor = HG.spriteInfo[topTileset * 10 + 1];
        for (int x = 0; x < topTiles.length; ++x) {
            for (int y = 0; y < topTiles[x].length; ++y) {
                if (topTiles[x][y] >= 0) {
                    topTiles[x][y] = (byte)(topTiles[x][y] % topDivisor << 0 | topTiles[x][y] / topDivisor << 4);
                }
            }
        }

        // Must come after topTiles is read, since allocateLanes sizes lanePieces from
        // topTiles.length.
        allocateLanes(laneCount);

        // Sixty-four columns by rowCount rows, so the Audio grid spans the full board height.
        Audio.grid = new Audio[64][rowCount];
    }

    // Reads a run-length encoded layer: values above 1 are run lengths followed by the repeated byte
    private final byte[][] readLayer(DataInputStream stream, int width, int height) throws IOException {
        // Marker 5 must come first, otherwise null is returned. The next byte is the number of
        // rows to drop.
        byte[][] result = null;
        byte marker;
        if ((marker = stream.readByte()) != 5) {
            return null;
        }

        height -= stream.readByte();
        result = new byte[width][height];
        int y = 0;
        int x = 0;
        while (y < height && x < width) {
            int count;
            // A byte of at most 1 is a single cell holding its negation, so 1 becomes -1 and -7
            // becomes 7. A larger byte is a run length followed by a value stored as read.
            if ((count = stream.readByte()) <= 1) {
                result[x][y] = (byte)(-count);
            }
            else {
                byte value = stream.readByte();
                int ny = y;
                int nx = x;
                for (int k = 0; k < count; ++k) {
                    // Runs fill row by row and wrap to the next row. At width 4 from (3, 0), a run
                    // of 3 fills (3, 0), (0, 1) and (1, 1), and the cursor then moves to (2, 1).
                    ny = y + (x + k) / width;
                    nx = (x + k) % width;
                    result[nx][ny] = value;
                }
                y = ny;
                x = nx;
            }

            if (++x >= width) {
                x = 0;
                ++y;
            }
        }
        return result;
    }

    private final void readObjects(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        for (int i = 0; i < count; ++i) {
            byte type = stream.readByte();
            byte col = stream.readByte();
            byte row = stream.readByte();
            // Objects come as type, column and row bytes and are placed at 12 px per cell.
            Level level = new Level(type, col * 12, row * 12, false);
            level.insertSorted();
            // Kind 5 pieces are lane pieces. Each goes to the lane already using its row, or else
            // the first lane still at -1, which takes that row.
            if ((Level.typeData[type][0] & 0x7) == 0x5) {
                int slot = -1;
                for (int j = 0; j < Level.laneRows.length; ++j) {
                    if (row == Level.laneRows[j]) {
                        slot = j;
                        break;
                    }
                    if (Level.laneRows[j] == -1) {
                        Level.laneRows[j] = row;
                        slot = j;
                        break;
                    }
                }
                Level.laneTypes[slot] = type;
                Level.laneRows[slot] = row;
                lanePieces[slot][col] = level;
            }
        }
    }

    private final void readScripts(DataInputStream stream) throws IOException {
        byte count;
        // The count is a signed byte, so values above 127 read negative and leave levelScripts
        // null, the same as 0.
        if ((count = stream.readByte()) > 0) {
            levelScripts = new byte[count][];
            for (int i = 0; i < count; ++i) {
                short len = stream.readShort();
                levelScripts[i] = new byte[len];
                stream.readFully(levelScripts[i]);
            }
        } else {
            levelScripts = null;
        }
    }

    public final void unloadLevel() {
        // Drops the layers and resets the shared Level, Audio and Note state and the undo history.
        // loadLevel and the menu screens in setScreen call it.
        backTiles = null;
        midTiles = null;
        frontTiles = null;
        topTiles = null;
        lanePieces = null;
        Level.resetAll();
        Audio.clearAll();
        lastAction = 0;
        undoPieces.removeAllElements();
        Note.reset();
    }

    public final void allocateLanes(int count) {
        // Every lane starts unassigned (-1 row and type). lanePieces gets one slot per top-layer
        // column.
        Level.laneTypes = new int[count];
        Level.laneRows = new int[count];
        for (int i = 0; i < count; ++i) {
            Level.laneRows[i] = -1;
            Level.laneTypes[i] = -1;
        }
        lanePieces = new Level[laneCount][topTiles.length];
    }

    /**
     * Returns true only when every column was already full. When Level.laneTypes is null it
     * returns false without touching the board, the same value it returns after a fill.
     */
    public final boolean fillLanes() {
        if (Level.laneTypes == null) return false;

        boolean none = true;
        for (int lane = 0; lane < laneCount; lane++) {
            int first;
            for (first = 0; first < lanePieces[lane].length; first++) {
                if (lanePieces[lane][first] == null) {
                    lanePieces[lane][first] = new Level(Level.laneTypes[lane], first * 12, Level.laneRows[lane] * 12, false);
                    lanePieces[lane][first].insertSorted();
                    none = false;
                    break;
                }
            }

            // Scans back from the end but stops after the slot just filled, so each lane gains at
            // most two pieces per call, one from each end. A lane of five empty slots fills as 0
            // and 4, then 1 and 3, then 2. When the first loop found no gap, first equals the
            // length and this loop does not run.
            for (int last = lanePieces[lane].length - 1; last > first; last--) {
                if (lanePieces[lane][last] == null) {
                    lanePieces[lane][last] = new Level(Level.laneTypes[lane], last * 12, Level.laneRows[lane] * 12, false);
                    lanePieces[lane][last].insertSorted();
                    none = false;
                    break;
                }
            }
        }

        // Audio is refreshed only when a piece was added.
        if (!none) Audio.refresh();
        return none;
    }

    public final void paintByState(Graphics graphics) {
        switch (actionMode) {
            case 0x00:
                 {
                    graphics.setColor(colors[3]);

                    // The margin is half the screen not covered by the board, plus one: a 320 px
                    // screen with 20 rows (240 px) gives 41.
                    int margin = (screenHeight - Math.min(screenHeight, rowCount * 12)) >> 1;
                    margin += 1;
                    graphics.fillRect(0, (baseY + margin - screenHeight), screenWidth, margin+shakeOffsetY);
                    graphics.fillRect(0, Math.max(screenHeight - margin + shakeOffsetY, (screenHeight - 44) + shakeOffsetY), screenWidth, margin+shakeOffsetY);

                    setDecorationArea(screenWidth, 39);
                    drawBottomPanel(graphics);

                    // Soft keys are drawn while more than one note is active. Otherwise only the
                    // right soft key sprite appears, except in state 103.
                    if (Note.countActive() > 1) {
                        drawSoftKeys(graphics, true);
                    }
                    else {
                        if (gameState != 0x67) {
                            HG.drawSprite(graphics, screenWidth - 1 - HG.spriteInfo[1854], screenHeight, 185, 16389);
                        }
                    }
                }
                break;

            case 0x07:
                 {
                    // The full-screen panel is drawn sliding down by panelSlideY, with a top edge,
                    // a body fill, decorations and bottom edges.
                    setDecorationArea(screenWidth, screenHeight);
                    drawTiled(graphics, 162, 0, panelSlideY , screenWidth, panelSlideY + 1);

                    graphics.setColor(colors[26]);
                    graphics.fillRect(0, panelSlideY + HG.spriteInfo[1625], screenWidth, screenHeight-panelSlideY);

                    drawTiled(graphics, 163, 0, panelSlideY + screenHeight - HG.spriteInfo[1625] - HG.spriteInfo[1635], screenWidth, HG.spriteInfo[1635]);
                    drawDecorations(graphics, 0, panelSlideY + 5);
                    drawTiled(graphics, 162, 0, screenHeight - HG.spriteInfo[1625], screenWidth, screenHeight);

                    // soft key labels are held back for a second on these two states
                    if (gameState != 0x6E && gameState != 0x68 || animTick - screenChangeTime > 0x3E8) {
                        if (panelLeftIcon != -1) {
                            HG.drawSprite(graphics, 0 + HG.spriteInfo[1604], screenHeight, 160, panelLeftIcon);
                        }

                        if (panelRightIcon != -1) {
                            HG.drawSprite(graphics, screenWidth - (HG.spriteInfo[1604] << 1), screenHeight, 160, panelRightIcon);
                        }
                    }
                }
                break;

            case 0x08:
            case 0x09:
                 {
                    // The viewer draws margins, the button bar while it is on screen, sprite 201
                    // at the top right (plus 202 in board mode 9) and the right soft key.
                    graphics.setColor(colors[3]);
                    int margin = ((screenHeight - Math.min(screenHeight, rowCount * 12)) >> 1) + 1;
                    graphics.fillRect(0, 0, screenWidth, margin+shakeOffsetY);
                    graphics.fillRect(0, screenHeight - margin, screenWidth, margin+shakeOffsetY);
                    if (replayBarY < screenHeight) drawBottomPanel(graphics);
                    HG.drawSprite(graphics, screenWidth, 0, 201, 0);
                    if (actionMode == 9) HG.drawSprite(graphics, screenWidth - HG.spriteInfo[2014] + HG.spriteInfo[2016], 0, 202, 0);
                    HG.drawSprite(graphics, (screenWidth - 1 - HG.spriteInfo[1854]), screenHeight, 185, 16389);
                }
                break;

            default:
                 {
                    int bottomPadLine;
                    // The top is padded when the board and the 44 px panel are shorter than the
                    // screen.
                    if ((bottomPadLine = (screenHeight - (44 + (rowCount * 12)))) > 0) {
                        graphics.setColor(colors[3]);
                        graphics.fillRect(0, 0, screenWidth, bottomPadLine + shakeOffsetY + 1);
                    }

                    setDecorationArea(screenWidth, 39);
                    drawBottomPanel(graphics);
                    drawSoftKeys(graphics, actionMode != 4 && actionMode != 0x06);
                    // Money appears in gameMode 0 and 3. The go button shows frame 1 while
                    // confirming (state 6), and the cursor is hidden in panel state 4.
                    if (gameMode == 0 || gameMode == 3) drawMoney(graphics);
                    drawTimer(graphics);

                    if (goEnabled) {
                        if (actionMode == 6) {
                            HG.drawSprite(graphics, HG.spriteInfo[1954] + ((screenWidth - HG.spriteInfo[1954] - HG.spriteInfo[1904] - HG.spriteInfo[1974]) >> 1), 0, 197, 1);
                        }
                        else {
                            HG.drawSprite(graphics, HG.spriteInfo[1954] + ((screenWidth - HG.spriteInfo[1954] - HG.spriteInfo[1904] - HG.spriteInfo[1974]) >> 1), 0, 197, 0);
                        }
                    }

                    if (actionMode != 4) {
                        drawCursor(graphics);
                    }
                }
                break;
        }
    }

    public final void updateTransition() {

        // This is a fifth of cardSlide, while the reassignment below keeps 60% of it. With
        // cardSlide 100, moveDecorations receives -20 and 60 remains.
        int num = (cardSlide - (cardSlide * 0x3C / 0x64)) / 2;

        moveDecorations(-num, 0);
        refillDecorations();


        cardSlide = cardSlide * 0x3C / 100;
        // These decay to 60% per tick from the values setLeftSoftKeyIcon sets, e.g. 20, 12, 7, 4, 2, 1,
        // 0. panelSlideY keeps 70% per tick.
        softKeySlide = softKeySlide * 6 / 10;
        playerX = playerX * 6 / 10;
        panelSlideY = panelSlideY * 70 / 100;

        // displayed counters ease towards their real values
        int diff;
        // shownMoney keeps 70% of the gap per tick. From 0 toward 100 it goes 30, 51, 66 and so on
        // until it equals moneyLeft. The icon animates every other frame and settles back on frame
        // 0.
        if ((diff = moneyLeft - shownMoney) != 0) {
            if (animFrame % 2 == 0) {
                moneyIconFrame += 1;
                moneyIconFrame %= 4;
            }

            int step = diff * 70 / 100;
            shownMoney = moneyLeft - step;
        }
        else if (moneyIconFrame != 0) {
            if (animFrame % 2 == 0) {
                moneyIconFrame += 1;
                moneyIconFrame %= 4;
            }
        }
        // A negative shownSeconds switches off easing of the shown time.
        if (shownSeconds >= 0) {
            int diffRight;
            if ((diffRight = getVariable(0) - shownSeconds) != 0) {
                if (animFrame % 2 == 0) {
                    clockIconFrame += 1;
                    clockIconFrame %= 4;
                }

                int step = diffRight * 70 / 100;
                shownSeconds = getVariable(0) - step;
            }
            else if (clockIconFrame != 0) {
                if (animFrame % 2 == 0) {
                    clockIconFrame += 1;
                    clockIconFrame %= 4;
                }
            }
        }


        // Cursor motion and automatic state changes run in every interaction state except 0.
        if (actionMode != 0) {
            moveCursor();
            updateStateTransitions();
        }

        if (Note.enabled) {
            int padBottom = (screenHeight - Math.min(screenHeight, rowCount * 12)) >> 1;
            padBottom += 1;

            baseYStep = 0;
            if (baseY < screenHeight - padBottom) {
                // The gap is always 44, so step is 44/20 = 2, then 2*70/100 = 1. baseY grows by
                // one per tick within 44 and screenHeight - padBottom, and baseYStep receives the
                // distance actually moved.
                int step = ((screenHeight - (screenHeight - 44)) / 20) * 70 / 100;
                int prevBaseY = baseY;

                baseY += step;
                baseY = clampRange(baseY, screenHeight - (screenHeight - 44), screenHeight - padBottom);

                baseYStep = baseY - prevBaseY;
                updateScrollBounds();
            }
        }

    }

    public final void recordAction(int action) {
        // Codes are 1 for a placed piece, 2 for the -2 special card and 3 for the -3 special card.
        // undoLastAction refunds according to the code.
        undoPieces.removeAllElements();
        this.lastAction = action;
    }

    public final void undoLastAction() {
        // This undoes the last purchase made in state 3, and the refund mirrors the charge taken
        // there: the type cost or 20, then 20, then 35. Only the first element triggers the
        // refund, while every element in undoPieces is toggled. With undoPieces empty nothing is refunded,
        // but the pending mode is still cleared.
        if (lastAction != 0) {
            for (int i = 0; i < undoPieces.size(); ++i) {
                Level piece = (Level) undoPieces.elementAt(i);
                if (lastAction == 1) {
                    if (i == 0) {
                        moneyLeft += Level.typeData[piece.typeIndex][8] >= 0 ? Level.materials[Level.typeData[piece.typeIndex][8]][0] : 20;
                    }

                    piece.setActive(false);
                }
                else if (lastAction == 2) {
                    if (i == 0) {
                        moneyLeft += 20;
                    }

                    piece.setActive(true);
                }
                else if (lastAction == 3) {
                    if (i == 0) {
                        moneyLeft += 35;
                    }

                    piece.setActive(true);
                }
            }

            undoPieces.removeAllElements();
            lastAction = 0;
            // Recomputes card availability for the refunded money and drops the focus.
            setMenuType(-menuType);
            setLeftSoftKeyIcon(-1);
            if (awaitedEvent == 56) {
                awaitedEvent = 0;
            }
        }
    }

    public final void setMenuType(int type) {
        // Asking for the current type does nothing. A negated type such as -1 while menuType is 1
        // rebuilds costs and availability in place.
        if (type == menuType) {
            return;
        }

        // a negated type only refreshes the current menu without swapping the selected card
        if (type != -menuType) {
            // Switching type swaps selectedCard with savedCard, so the outgoing menu's position is
            // kept in savedCard and restored on the next switch.
            menuType = type;
            int swap = selectedCard;
            selectedCard = savedCard;
            savedCard = swap;
        }

        switch(menuType) {
            case 0x01:
                // Menu 1 holds the two special cards (costs 20 and 35) followed by every type with
                // both 0xC00 flag bits set. A card is usable (-1) when not locked by 0x1000,
                // affordable or in gameMode 1, and with a count other than 0. Otherwise it is
                // disabled (0).
                cardCount = 0;

                cardSprites[cardCount] = 188;
                cardFrames[cardCount] = 0;
                cardActions[cardCount] = (byte) (moneyLeft < 20 && gameMode != 1?0:-2);
                cardTypes[cardCount] = -2;
                cardCosts[cardCount] = 20;
                ++cardCount;

                cardSprites[cardCount] = 189;
                cardFrames[cardCount] = 0;
                cardActions[cardCount] = (byte) (moneyLeft < 35 && gameMode != 1?0:-3);
                cardTypes[cardCount] = -3;
                cardCosts[cardCount] = 35;
                ++cardCount;

                for (int invIndex = 0; invIndex < Level.typeData.length; invIndex++) {
                    if ((Level.typeData[invIndex][0] & 0xC00) == 0xC00) {
                        // On a refresh, sprite, frame and type stay as they are, so a type picked
                        // with groups 7 and 8 remains on its card.
                        if (type != -menuType) {
                            cardSprites[cardCount] = Level.typeData[invIndex][1];
                            cardFrames[cardCount] = (short) Math.max(0, Level.typeData[invIndex][3]);
                            cardTypes[cardCount] = (short)invIndex;
                        }

                        cardCosts[cardCount] = Level.typeData[invIndex][8] >= 0 ? Level.materials[Level.typeData[invIndex][8]][0] : 20;
                        if ((Level.typeData[invIndex][0] & 0x1000) == 0 && (moneyLeft >= cardCosts[cardCount] || gameMode == 1) && Level.typeData[invIndex][10] != 0) {
                            cardActions[cardCount] = -1;
                        }
                        else cardActions[cardCount] = 0;

                        ++cardCount;
                    }
                }
                break;

            case 0x02:
                // Menu 2 holds the six viewer buttons (sprite 203, frames 0x4000 to 0x4008) with
                // actions 1, 7, 2, 3, 4 and 5. Once replayMode is 6 the last four become 0, which
                // disables them.
                cardCount = 0;

                cardSprites[cardCount] = 203;
                cardFrames[cardCount] = 0x4000;
                cardActions[cardCount] = 1;
                cardTypes[cardCount] = 0;
                cardCosts[cardCount] = 0;
                cardCount += 1;

                cardSprites[cardCount] = 203;
                cardFrames[cardCount] = 0x4004;
                cardActions[cardCount] = 7;
                cardTypes[cardCount] = 0;
                cardCosts[cardCount] = 0;
                cardCount += 1;

                cardSprites[cardCount] = 203;
                cardFrames[cardCount] = 0x4005;
                cardActions[cardCount] = (byte) (replayMode == 0x6 ? 0 : 2);
                cardTypes[cardCount] = 0;
                cardCosts[cardCount] = 0;
                cardCount += 1;

                cardSprites[cardCount] = 203;
                cardFrames[cardCount] = 0x4006;
                cardActions[cardCount] = (byte) (replayMode == 0x6 ? 0 : 3);
                cardTypes[cardCount] = 0;
                cardCosts[cardCount] = 0;
                cardCount += 1;

                cardSprites[cardCount] = 203;
                cardFrames[cardCount] = 0x4007;
                cardActions[cardCount] = (byte) (replayMode == 0x6 ? 0 : 4);
                cardTypes[cardCount] = 0;
                cardCosts[cardCount] = 0;
                cardCount += 1;

                cardSprites[cardCount] = 203;
                cardFrames[cardCount] = 0x4008;
                cardActions[cardCount] = (byte) (replayMode == 0x6 ? 0 : 5);
                cardTypes[cardCount] = 0;
                cardCosts[cardCount] = 0;
                cardCount += 1;

                break;

        }

        // An empty menu resets the selection to its first slot.
        if (cardCount == 0) selectedCard = 0;

    }

    private final void setLeftSoftKeyIcon(int icon) {
        if (leftSoftKeyIcon == icon) {
            return;
        }
        else {
            // The old icon is kept so drawSoftKeys can slide it out while the new one slides in
            // from softKeySlide, which is the icon width plus one.
            previousLeftSoftKeyIcon = leftSoftKeyIcon;
            playerX = HG.spriteInfo[1855];

            leftSoftKeyIcon = (short) icon;
            softKeySlide = HG.spriteInfo[1854] + 1;
        }
    }

    public final void setState(int state) {
        // cardSelectedTime stamps the time of the change. The first switch runs while actionMode still
        // holds the old state.
        cardSelectedTime = animTick;

        // Chooses the left soft key for the new state: 0x4006 in state 0, 0x4004 in states 1 and
        // 3, 0x4000 in state 2 only while an undo is available, and none otherwise.
        switch (state) {
            case 0x00:
                setLeftSoftKeyIcon(0x4006);
                break;

            case 0x03:
                Level.updateAll();
                // fall through
            case 0x01:
                setLeftSoftKeyIcon(0x4004);
                break;

            case 0x02:
                if (lastAction != 0) {
                    setLeftSoftKeyIcon(0x4000);
                }
                else {
                    setLeftSoftKeyIcon(-1);
                }
                break;

            case 0x04:
            case 0x05:
            case 0x08:
            case 0x09:
                setLeftSoftKeyIcon(-1);
                break;

            case 0x06:
                setLeftSoftKeyIcon(-1);
                break;
        }

        // The previous state is kept so state 4 can return to it when panelReturnState is negative.
        previousActionMode = actionMode;
        actionMode = state;

        // Each state entered gets its own setup: cursors below baseY are lifted onto the board,
        // panels get their soft keys, and state 7 restarts its slide.
        switch(actionMode) {
            case 0x09:
                cameraTargetX = cameraX;

                // If the view centre lies below baseY, it is lifted one 12-pixel row and recentred
                // horizontally, counting the scroll still pending in cardSlide.
                if (cursorY > baseY) {
                    cursorX = (screenWidth/2) + cardSlide;
                    cursorY = cursorY - 0xC;
                    snapToGrid();
                }
                break;

            case 0x01:
            case 0x08:
                if (awaitedEvent == 49) {
                    awaitedEvent = 0;
                }
                break;

            case 0x02:
            case 0x03:
                if (cursorY > baseY) {
                    cursorX = (screenWidth/2) + cardSlide;
                    cursorY = cursorY - 0xC;
                    snapToGrid();
                }
                break;

            case 0x04:
                panelLeftIcon = 0x4004;
                panelRightIcon = -1;
                break;

            case 0x06:
                showMessage(0x8);
                panelLeftIcon = 0x4004;
                panelRightIcon = 0x4000;
                snapToGrid();
                break;

            case 0x07:
                panelSlideY = screenHeight;
                panelLeftIcon = 0x4004;
                panelRightIcon = -1;
                break;


        }
    }

    public final void handleInput() {
        // Handles the active interaction state's keys. It is called from dispatchInput while
        // playing, in the viewer and on panel screens, and does nothing while a script has
        // disabled input.
        if (!inputEnabled) {
            return;
        }

        switch(actionMode) {
            case 0x00:
                // Board-only state: directions scroll the camera and group 10 selects the next
                // note while the camera follows notes.
                if (isGroupActive(2)) {
                    cameraX -= 14;
                }
                if (isGroupActive(3)) {
                    cameraX += 14;
                }

                if (cameraMode == 2) {
                    if (isGroupActive(10)) {
                        Note.selectNext();
                    }
                }

                if (isGroupActive(1)) {
                    cameraY -= 14;
                }
                if (isGroupActive(0)) {
                    cameraY += 14;
                }

                // Each press moves 14. X is held to cameraMinX..cameraMaxX and Y to cameraMinY..cameraMaxY.
                cameraX = clampRange(cameraX, cameraMinX, cameraMaxX);

                cameraY = clampRange(cameraY, cameraMinY, cameraMaxY);
                break;

            case 0x01:
                if (!inputEnabled) {
                    return;
                }

                // Card strip: group 9 opens the go confirmation, and groups 10 and 0 return to the
                // cursor (0 also places it just above the panel). Groups 5 and 6 step along the
                // cards.
                if (goEnabled) {
                    if (isGroupActive(9)) {
                        setState(6);
                    }
                }

                if (isGroupActive(10)) {
                    setMenuType(1);
                    setState(2);
                }

                if (isGroupActive(0)) {
                    cursorY = baseY - 1;
                    setMenuType(1);
                    setState(2);
                }

                // Each card step queues 42 of scroll in cardSlide for updateTransition to pay
                // out, and cardStripOffset moves the opposite way.
                if (isGroupActive(5) && selectedCard > 0) {
                    cardSlide -= 42;
                    cardStripOffset += 42;
                    selectedCard -= 1;
                    cardSelectedTime = animTick;
                }

                if (isGroupActive(6) && selectedCard < cardCount - 1){
                    cardSlide += 42;
                    cardStripOffset -= 42;
                    selectedCard += 1;
                    cardSelectedTime = animTick;
                }


                // Group 4 takes a usable card into the hand (state 3). Disabled cards (action 0)
                // are ignored.
                if (isGroupActive(4) && cardCount > 0) {
                    switch(cardActions[selectedCard]) {
                        case -3:
                        case -2:
                            heldType = cardTypes[selectedCard];
                            setState(3);
                            setMenuType(1);
                            if (awaitedEvent == 52) {
                                awaitedEvent = 0;
                            }
                            break;

                        case -1:
                            setState(3);
                            heldType = cardTypes[selectedCard];
                            if (awaitedEvent == 50) {
                                awaitedEvent = 0;
                            }
                            break;
                    }
                }

                // From the third card onward, groups 7 and 8 cycle the card through its piece
                // group.
                if (selectedCard >= 2) {
                    if (isGroupActive(7)) {
                        cardTypes[selectedCard] = (short) Level.findSameGroup(cardTypes[selectedCard], true);
                        cardSprites[selectedCard] = (short) Math.max(0, Level.typeData[cardTypes[selectedCard]][1]);
                        cardFrames[selectedCard] = (short) Math.max(0, Level.typeData[cardTypes[selectedCard]][3]);
                    }
                    else if (isGroupActive(8)) {
                        cardTypes[selectedCard] = (short) Level.findSameGroup(cardTypes[selectedCard], false);
                        cardSprites[selectedCard] = (short) Math.max(0, Level.typeData[cardTypes[selectedCard]][1]);
                        cardFrames[selectedCard] = (short) Math.max(0, Level.typeData[cardTypes[selectedCard]][3]);
                    }
                }

                break;

            case 0x02:
                if (!inputEnabled) {
                    return;
                }

                if (goEnabled) {
                    if (isGroupActive(9)) {
                        setState(6);
                    }
                }

                // In cursor state 2, group 10 undoes the last purchase and group 4 returns to the
                // card strip.
                if (isGroupActive(10)) {
                    undoLastAction();
                }

                readDirectionInput();


                if (isGroupActive(4) && cardCount > 0) {
                    setState(1);
                }

                break;

            case 0x03:
                if (!inputEnabled) {
                    return;
                }

                if (goEnabled) {
                    if (isGroupActive(9)) {
                        setState(6);
                    }
                }

                if (isGroupActive(10)) {
                    setMenuType(1);
                    setState(2);
                }

                // While a piece is held, groups 7 and 8 change it within its group, and the card
                // shows the new piece.
                if (heldType >= 0) {
                    if (isGroupActive(7)) {
                        heldType = Level.findSameGroup(heldType, true);
                        cardTypes[selectedCard] = (short) heldType;
                        cardSprites[selectedCard] = (short) Math.max(0, Level.typeData[heldType][1]);
                        cardFrames[selectedCard] = (short) Math.max(0, Level.typeData[heldType][3]);
                    }
                    else if (isGroupActive(8)) {
                        heldType = Level.findSameGroup(heldType, false);
                        cardTypes[selectedCard] = (short) heldType;
                        cardSprites[selectedCard] = (short) Math.max(0, Level.typeData[heldType][1]);
                        cardFrames[selectedCard] = (short) Math.max(0, Level.typeData[heldType][3]);
                    }
                }

                readDirectionInput();

                if (isGroupActive(4)) {
                    switch(heldType) {
                        case -3:
                            // In gameMode 1 the purchase goes ahead whatever moneyLeft holds, and the
                            // price is still subtracted, so moneyLeft can go below zero.
                            if (moneyLeft >= 35 || gameMode == 1) {
                                // recordAction runs first so undoPieces is emptied before the
                                // placement, leaving undoLastAction only this purchase.
                                recordAction(3);

                                Level.updateAll();
                                Audio.demolishAt(cursorX + cameraX, cursorY - cameraY, true);
                                setState(2);

                                if (awaitedEvent == 53) {
                                    awaitedEvent = 0;
                                }
                                moneyLeft -= 35;
                                setMenuType(-menuType);

                                Audio.refresh();
                                if (HG.isSettingOn(2)) {
                                    HG.playSound(12);
                                }
                            }
                            break;

                        case -2:
                            targetValid = Audio.canDemolishAt(cursorX + cameraX, cursorY - cameraY);
                            if (targetValid)
                                if (moneyLeft >= 20 || gameMode == 1) {
                                    recordAction(2);
                                    Audio.demolishAt(cursorX + cameraX, cursorY - cameraY, false);
                                    setState(2);
                                    if (awaitedEvent == 53) {
                                        awaitedEvent = 0;
                                    }
                                    moneyLeft -= 20;
                                    setMenuType(-menuType);

                                    Audio.refresh();
                                    if (HG.isSettingOn(2)) {
                                        HG.playSound(12);
                                    }
                                }
                            break;

                        default:
                            // y is measured from the board top, baseY - rowCount * 12. With baseY
                            // 276, 20 rows, cursorY 100 and cameraY 0, that is 100 - 36 = 64.
                            targetValid = Level.canPlace(heldType, cursorX + cameraX, cursorY - cameraY - (baseY - (rowCount) * 12));
                            if (targetValid)
                                if (moneyLeft >= (Level.typeData[heldType][8] >= 0 ? Level.materials[Level.typeData[heldType][8]][0] : 20) || gameMode == 1) {
                                    recordAction(1);

                                    Level piece = new Level(heldType, cursorX + cameraX, cursorY - cameraY - (baseY - (rowCount) * 12), true);
                                    piece.insertSorted();

                                    setState(1);
                                    if (awaitedEvent == 51) {
                                        awaitedEvent = 0;
                                    }

                                    moneyLeft -= Level.typeData[heldType][8] >= 0 ? Level.materials[Level.typeData[heldType][8]][0] : 20;

                                    setMenuType(-menuType);

                                    Audio.refresh();
                                    piece.playPlaceSound();
                                }
                            break;
                    }

                }
                break;

            case 0x04:
                // Confirm (10 or 4) and cancel (11) leave the same way: to panelReturnState when it is
                // non-negative, otherwise to the previous state. Only confirmed differs.
                if (isGroupActive(10) || isGroupActive(4)) {
                    if (awaitedEvent == 55) {
                        awaitedEvent = 0;
                    }
                    confirmed = true;

                    if (panelReturnState >= 0) setState(panelReturnState);
                    else
                    setState(previousActionMode);
                }

                if (isGroupActive(11)) {
                    if (awaitedEvent == 55) {
                        awaitedEvent = 0;
                    }
                    confirmed = false;

                    if (panelReturnState >= 0) setState(panelReturnState);
                    else
                        setState(previousActionMode);
                }

                if (isGroupActive(1)) {
                    setPosition(panelText, 0, 6);
                }
                else if (isGroupActive(0)) {
                    setPosition(panelText, 0, -6);
                }
                else setPosition(panelText, 0, 0);
                break;

            case 0x05:
                if (isGroupActive(4)) {
                    // With the go button focused, group 4 asks for confirmation, and directions
                    // leave to state 2 with the cursor placed below, right of or left of the
                    // button.
                    setState(6);
                }
                if (isGroupActive(1)) {
                    setState(2);
                    cursorX = HG.spriteInfo[1954] + ((screenWidth - HG.spriteInfo[1954] - HG.spriteInfo[1904] - HG.spriteInfo[1974]) >> 1) + 12 - boardMarginX;
                    cursorY = 24 + 2 * HG.spriteInfo[1975] / 3;
                    snapToGrid();
                }
                if (isGroupActive(3)) {
                    setState(2);
                    cursorX = HG.spriteInfo[1954] + ((screenWidth - HG.spriteInfo[1954] - HG.spriteInfo[1904] - HG.spriteInfo[1974]) >> 1) + HG.spriteInfo[1974] + 6 + 1 - boardMarginX;
                    cursorY = 12;
                    snapToGrid();
                }
                if (isGroupActive(2)) {
                    setState(2);
                    cursorX = HG.spriteInfo[1954] + ((screenWidth - HG.spriteInfo[1954] - HG.spriteInfo[1904] - HG.spriteInfo[1974]) >> 1) - 6 - 1 - boardMarginX;
                    cursorY = 12;
                    snapToGrid();
                }
                break;

            case 0x06:
                if (isGroupActive(10) || isGroupActive(4)) {
                    // Confirm starts the run: it seeds with testSeed, saves the bridge (except in
                    // gameMode 3), enables notes, aims the camera at y 0 and starts the run music.
                    HG.setSeed(testSeed);
                    if (gameMode != 3) saveBridge();
                    Note.enabled = true;
                    cameraTargetY = 0;

                    if (HG.isSettingOn(1)) {
                        HG.stopSound();
                        HG.playSound(5);
                    }
                }

                if (isGroupActive(11)) {
                    // Cancel clears both soft key icons and returns the cursor to the screen
                    // centre.
                    leftSoftKeyIcon = -1;
                    previousLeftSoftKeyIcon = -1;
                    setState(2);
                    cursorY = screenHeight / 2;
                    cursorX = screenWidth / 2;
                    snapToGrid();
                }

                if (isGroupActive(1)) {
                    setPosition(panelText, 0, 6);
                }
                else if (isGroupActive(0)) {
                    setPosition(panelText, 0, -6);
                }
                else setPosition(panelText, 0, 0);
                break;

            case 0x07:
                // A text panel scrolls its block by velocity. Without one, the results page
                // scrolls by 6 px when it is taller than the visible area.
                if (panelText != null) {
                    if (isGroupActive(1)) {
                        setPosition(panelText, 0, 6);
                    }
                    else if (isGroupActive(0)) {
                        setPosition(panelText, 0, -6);
                    }
                    else setPosition(panelText, 0, 0);
                } else if (panelHeight > screenHeight - HG.spriteInfo[1625]) {
                    if (isGroupActive(1)) {
                        resultsScrollY -= 6;
                    }
                    else if (isGroupActive(0)) {
                        resultsScrollY += 6;
                    }

                    // Scroll stays between minus the overflow and 0. With content 300 high and 250
                    // visible, resultsScrollY ranges from -50 to 0.
                    resultsScrollY = clampRange(resultsScrollY, -(panelHeight - (screenHeight - HG.spriteInfo[1625])), 0);
                }
                break;

            case 0x08:
                // Viewer bar: groups 5 and 6 step the selection without changing cardStripOffset,
                // and group 0 switches to board scrolling (state 9).
                if (isGroupActive(5) && selectedCard > 0) {
                    cardSlide -= 42;
                    selectedCard -= 1;
                    cardSelectedTime = animTick;
                }

                if (isGroupActive(6) && selectedCard < cardCount - 1){
                    cardSlide += 42;
                    selectedCard += 1;
                    cardSelectedTime = animTick;
                }


                if (isGroupActive(0)) {
                    cursorY = baseY - 1;
                    setMenuType(2);
                    setState(0x09);
                }

                if (isGroupActive(4)) {
                    // replayMode keeps the chosen code, and setMenuType(2) checks it against 6.
                    replayMode = cardActions[selectedCard];
                    switch (cardActions[selectedCard]) {
                        // Action 1 opens screen 37 and action 7 leaves the viewer. Actions 4 and 5
                        // change to board state 9, while codes 2 and 3 only set replayMode.
                        case 0x01:
                            HG.showScreen(37);
                            break;

                        case 0x07:
                            if (exitPending) {
                                isEnabled = true;
                                HG.showScreen(7);
                            }
                            else {
                                isEnabled = false;
                                HG.menuStack.removeAllElements();
                                HG.showMenu(28);
                                HG.menuActive = true;
                            }
                            break;

                        case 0x04:
                        case 0x05:
                            heldType = cardTypes[selectedCard];
                            setState(0x9);
                            break;
                    }
                }
                break;

            case 0x09:
                // Board view: directions scroll by 14 px, and group 4 returns to the bar if it has
                // buttons.
                if (isGroupActive(2)) {
                    cameraX -= 14;
                }
                if (isGroupActive(3)) {
                    cameraX += 14;
                }

                if (isGroupActive(1)) {
                    cameraY -= 14;
                }
                if (isGroupActive(0)) {
                    cameraY += 14;
                }

                if (isGroupActive(4)) {
                    if (cardCount > 0) setState(8);
                }
                cameraX = clampRange(cameraX, cameraMinX, cameraMaxX);

                break;
        }
    }

	private final void readDirectionInput()
	{
		// Both flags start false and are set again by any direction active this frame.
		movingY = false;

		movingX = false;

		// Reversing flips the sign and continues the count, so five frames right (5) followed by
		// left gives -6, which already counts as a long hold.
		if (isGroupActive(2))
		{
			if (holdFramesX > 0)
				holdFramesX *= -1;
			holdFramesX--;
			movingX = true;
		}

		if (isGroupActive(3))
		{
			if (holdFramesX < 0)
				holdFramesX *= -1;
			holdFramesX++;
			movingX = true;
		}

		if (isGroupActive(0))
		{
			if (holdFramesY > 0)
				holdFramesY *= -1;
			holdFramesY--;
			movingY = true;
		}

		// Group 1 increases holdFramesY and so moves the cursor to larger y, and group 0 to
		// smaller y.
		if (isGroupActive(1))
		{
			if (holdFramesY < 0)
				holdFramesY *= -1;
			holdFramesY++;
			movingY = true;
		}
	}

	private final void moveCursor()
	{
		// A key let go after 1 to 3 frames steps exactly one 12 px cell. A longer hold glides at
		// 10 px per frame and then settles onto the grid.
		if (!movingX)
		{
			if (holdFramesX <= 3 && holdFramesX > 0)
			{
				// This floors to the grid rather than rounding. With cameraX 30 and cursorX 40: 46
				// / 12 * 12 = 36, minus 6 plus 12 gives 42, and 42 + 30 = 72 is on the grid.
				cursorX = (cursorX + cameraX % 12) / 12 * 12 - cameraX % 12 + 12;
				holdFramesX = 0;
			}
			else
			{
				if (holdFramesX >= -3 && holdFramesX < 0)
				{
					cursorX = (cursorX + cameraX % 12) / 12 * 12 - cameraX % 12 - 12;
					holdFramesX = 0;
				}
				else
				{
					holdFramesX = 0;

					// round to the nearest 12-pixel grid cell
					int dist = cameraX + cursorX;
					if (dist % 12 > 6)
						dist += 12;
					final int snappedX = dist / 12 * 12 - cameraX;

					// When gliding toward the nearest cell it stops on it. When gliding away it
					// stops one cell further on, which then becomes the nearest cell, so
					// glideSpeedX resets the next frame.
					if (cursorX != snappedX)
						if (glideSpeedX == 0)
						{
							cursorX = snappedX;
						}
						else if (cursorX < snappedX)
						{
							cursorX += glideSpeedX;
							if (glideSpeedX > 0)
							{
								if (cursorX > snappedX)
									cursorX = snappedX;
							}
							else
							{
								if (cursorX < snappedX - 12)
									cursorX = snappedX - 12;
							}
						}
						else
						{
							cursorX += glideSpeedX;
							if (glideSpeedX > 0)
							{
								if (cursorX > snappedX + 12)
									cursorX = snappedX + 12;
							}
							else
							{
								if (cursorX < snappedX)
									cursorX = snappedX;
							}
						}
					else
						glideSpeedX = 0;
				}
			}
		}
		else
		{
			// Glide speed is set only past three frames of holding and keeps its last value
			// otherwise.
			if (holdFramesX > 3)
				glideSpeedX = 10;
			if (holdFramesX < -3)
				glideSpeedX = -10;
			cursorX += glideSpeedX;
		}

		if (!movingY)
		{
			// The y grid is counted upward from the panel line screenHeight - 44 plus cameraY, so
			// cells line up with the board bottom.
			int dist = cameraY + screenHeight - 44 - cursorY;

			if (dist % 12 > 6)
				dist += 12;

			int snappedY = cameraY + screenHeight - 44 - dist / 12 * 12;
			if (holdFramesY <= 3 && holdFramesY > 0)
			{
				cursorY = snappedY + 12;
				holdFramesY = 0;
			}
			else
			{
				if (holdFramesY >= -3 && holdFramesY < 0)
				{
					cursorY = snappedY - 12;
					holdFramesY = 0;
				}
				else
				{
					holdFramesY = 0;
					if (cursorY != snappedY)
						if (glideSpeedY == 0)
						{
							cursorY = snappedY;
						}
						else if (cursorY < snappedY)
						{
							cursorY += glideSpeedY;
							if (glideSpeedY > 0)
							{
								if (cursorY > snappedY)
									cursorY = snappedY;
							}
							else
							{
								if (cursorY < snappedY - 12)
									cursorY = snappedY - 12;
							}
						}
						else
						{
							cursorY += glideSpeedY;
							if (glideSpeedY > 0)
							{
								if (cursorY > snappedY + 12)
									cursorY = snappedY + 12;
							}
							else
							{
								if (cursorY < snappedY)
									cursorY = snappedY;
							}
						}
					else
						glideSpeedY = 0;
				}
			}
		}
		else
		{
			if (holdFramesY > 3)
				glideSpeedY = 10;
			if (holdFramesY < -3)
				glideSpeedY = -10;
			cursorY += glideSpeedY;
		}
		// The cursor never leaves the screen, including through glides.
		cursorX = clampRange(cursorX, 0, screenWidth);
		cursorY = clampRange(cursorY, 0, screenHeight);
		// targetValid is recomputed only while an item is held. Type -3 always passes, and other types
		// are tested with y relative to the board top, baseY - rowCount * 12.
		if (actionMode == 3)
		{
			if (heldType == -2)
			{
				targetValid = Audio.canDemolishAt(cursorX + cameraX, cursorY - cameraY);
				return;
			}
			else
			{
				if (heldType != -3)
					targetValid = Level.canPlace(heldType, cursorX + cameraX, cursorY - cameraY - (baseY - rowCount * 12));
				else
					targetValid = true;
			}
		}
	}

	/**
	 * Within 25 pixels of an edge, the view scrolls by half the overshoot through clampSymmetric
	 * with bound 6. For example, cursorX 13 gives 6 and cursorX 21 gives 2. cameraX and cursorX
	 * move in opposite senses, so the board point stays put.
	 */
	private final void scrollWithCursor()
	{
		if (cameraMode == 0)
		{
			if (cameraX > cameraMinX)
			{
				if (cursorX < 25)
				{
					int chosenX = clampSymmetric((25 - cursorX) / 2, 6);
					cameraX -= chosenX;
					cursorX += chosenX;
				}
			}

			if (cameraX < cameraMaxX)
			{
				// At the right edge, the held item's sprite width (state 3) counts as part of the
				// cursor, so the whole item stays visible. The same applies to its height at the
				// top.
				int itemWidth = 0;
				if (actionMode == 3)
					itemWidth += HG.spriteInfo[cardSprites[selectedCard] * 10 + 4];
				if (cursorX + itemWidth > screenWidth - 25)
				{
					int chosenX = clampSymmetric((screenWidth - 25 - (cursorX + itemWidth)) / 2, 6);
					cameraX -= chosenX;
					cursorX += chosenX;
				}
			}

			if (cameraY < cameraMaxY)
			{
				int itemHeight = 0;

				if (actionMode == 3)
					itemHeight -= HG.spriteInfo[cardSprites[selectedCard] * 10 + 5];

				if (cursorY + itemHeight < 25)
				{
					int chosenY = clampSymmetric((25 - (cursorY + itemHeight)) / 2, 6);
					cameraY += chosenY;
					cursorY += chosenY;
				}
			}

			if (cameraY > cameraMinY)
			{
				if (cursorY > screenHeight - 44 - 25)
				{
					int chosenY = clampSymmetric((screenHeight - 44 - 25 - cursorY) / 2, 6);
					cameraY += chosenY;
					cursorY += chosenY;
				}
			}

			// The clamp comes after the shift, so a shift past the bounds is cut here while
			// cursorX keeps the full shift.
			cameraX = clampRange(cameraX, cameraMinX, cameraMaxX);
			cameraY = clampRange(cameraY, cameraMinY, cameraMaxY);
		}
	}

	private final void updateStateTransitions()
	{
		if (actionMode != 0 && actionMode != 7)
		{
			if (actionMode == 8)
			{
				// The replay bar eases in by a fifth of the remaining gap plus one. 50 px away
				// moves 11, and it stops exactly at the target.
				final int targetY = screenHeight - (HG.spriteInfo[2034] + 7);
				if (replayBarY > targetY)
				{
					replayBarY -= (replayBarY - targetY) * 2 / 10 + 1;
					if (replayBarY < targetY)
						replayBarY = targetY;
				}
			}

			if (actionMode == 9)
				if (replayBarY < screenHeight)
				{
					replayBarY += (screenHeight - replayBarY) * 2 / 10 + 1;
					if (replayBarY > screenHeight)
						replayBarY = screenHeight;
				}

			// A cursor pushed below the board leaves for the card strip (1, or 8 in the viewer)
			// and picks the card nearest its x. With a 240 px screen and cursorX 30, (90 + 18) /
			// 42 = 2, so card 5 becomes card 3.
			if (actionMode != 1 && actionMode != 8 && cursorY > baseY)
			{
				if (cardCount > 0)
				{
					if (gameState == 102)
						setState(8);
					else
						setState(1);
					final int delta = screenWidth / 2 - cursorX;
					final int chosenDist = delta + sign(delta) * 18;
					final int cardsMoved = chosenDist / 42;
					final int nearestCard = clampRange(selectedCard - cardsMoved, 0, cardCount - 1);
					if (nearestCard != selectedCard)
					{
						cardSlide -= cardsMoved * 42;
						// cardStripOffset = -selectedCard * 42 cancels the selectedCard * 42 term in drawBottomPanel, so
						// the selected card is centred.
						cardStripOffset = -nearestCard * 42;
					}
					selectedCard = nearestCard;
					holdFramesY = 0;
					holdFramesX = 0;
					glideSpeedY = 0;
					glideSpeedX = 0;
				}
				else
				{
					// With no cards the cursor is held on baseY.
					cursorY = baseY;
				}
			}

			if (actionMode == 2)
			{
				final int x = HG.spriteInfo[1954] + (screenWidth - HG.spriteInfo[1954] - HG.spriteInfo[1904] - HG.spriteInfo[1974] >> 1) - boardMarginX;
				final int y = 0;
				// Entering the go button's area focuses it (state 5). Keys are cleared first so
				// the direction still held does not act on it.
				if (goEnabled)
					if (x < cursorX && x + HG.spriteInfo[1974] > cursorX && y <= cursorY && y + HG.spriteInfo[1975] * 2 / 3 > cursorY)
					{
						resetKeys();
						updateKeyGroups();
						clearGroupState();
						setState(5);
						holdFramesY = 0;
						holdFramesX = 0;
						glideSpeedY = 0;
						glideSpeedX = 0;
					}
			}
		}
	}

	public final void endReplay()
	{
		// Code 6 disables the four run buttons through setMenuType(-2), which refreshes menu 2 in
		// place. The bar comes back and notes stop.
		replayMode = 6;
		setMenuType(-2);
		setState(8);
		Note.enabled = false;
	}

	private final void drawCardText(Graphics graphics)
	{
		if (cardSprites.length == 0)
			return;
		// Until animTick is more than 1000 past cardSelectedTime, the scroll position is held at three
		// quarters of the width.
		if (animTick - cardSelectedTime > 1000)
		{
			// Menu 1 names the card: texts 189 and 188 for the first two cards, otherwise the
			// piece's material text, or 207 when it has none.
			switch (menuType)
			{
			case 1:
				if (selectedCard < 2)
				{
					if (cardSprites.length > 0)
					{
						if (selectedCard == 0)
							marqueeText = HG.getText(189);
						else
							marqueeText = HG.getText(188);
					}
				}
				else
				{
					final int spawnId = cardTypes[selectedCard];
					if (Level.typeData[spawnId][8] >= 0)
						marqueeText = HG.getText(Level.materialTextIds[Level.typeData[spawnId][8]]);
					else
						marqueeText = HG.getText(207);
				}
				break;
			default:
				break;
			}
			final Font font = fonts[3];
			final int fontHeight = HG.getFontHeight(3);
			// The name scrolls left 4 px per draw inside the middle half, between two divider
			// lines, with a one-pixel shadow. Anchor 36 is BOTTOM | LEFT, and drawing stops once
			// the text has passed the quarter mark.
			if (marqueeX > screenWidth / 4 - font.stringWidth(marqueeText))
			{
				graphics.setColor(colors[5]);
				graphics.drawLine(screenWidth / 4 - 1, screenHeight - fontHeight - 1, screenWidth / 4 - 1, screenHeight);
				graphics.drawLine(screenWidth / 4 * 3, screenHeight - fontHeight - 1, screenWidth / 4 * 3, screenHeight);
				graphics.setClip(screenWidth / 4, 0, screenWidth - 2 * (screenWidth / 4), screenHeight);
				graphics.setFont(font);
				graphics.setColor(colors[3]);
				graphics.drawString(marqueeText, marqueeX + 1, screenHeight, 36);
				graphics.setColor(colors[12]);
				graphics.drawString(marqueeText, marqueeX, screenHeight - 1, 36);
				marqueeX = marqueeX - 4;
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
		}
		else
		{
			marqueeX = screenWidth / 4 * 3;
		}
	}

	private final void drawBottomPanel(Graphics graphics)
	{

		switch (actionMode)
		{
		case 0:
			final int y = (screenHeight - Math.min(screenHeight, rowCount * 12) >> 1) + 1;
			// In state 0 the panel is skipped once baseY has slid down into the bottom margin.
			// Otherwise state 0 falls through to the common panel.
			if (baseY >= screenHeight - y)
				return;
		case 1:
		case 2:
		case 3:
		case 5:
			graphics.setColor(colors[26]);
			graphics.fillRect(0, baseY, screenWidth, 44);
			drawTiled(graphics, 162, 0, baseY, screenWidth, baseY + 1);
			drawTiled(graphics, 163, 0, screenHeight - HG.spriteInfo[1635] - (screenHeight - 44 - baseY), screenWidth, screenHeight);
			drawDecorations(graphics, 0, baseY + 5);
			break;
		case 8:
		case 9:
			// The bar is one icon width per button plus 7, centred, with corner sprites and side
			// pieces down to the screen bottom.
			int width = HG.spriteInfo[2034] * HG.spriteInfo[2031] + 7;
			int height = HG.spriteInfo[2034] + 7;
			final int barTop = replayBarY;

			HG.drawSprite(graphics, screenWidth - width >> 1, barTop + height, 199, 0);
			HG.drawSprite(graphics, screenWidth + width >> 1, barTop + height, 200, 0);

			int barLeft = screenWidth - width >> 1;
			graphics.setColor(colors[36]);

			graphics.fillRect(barLeft + HG.spriteInfo[1674], barTop, width - 2 * HG.spriteInfo[1674], HG.spriteInfo[2034] + 7);
			for (int x = barLeft + HG.spriteInfo[1674]; x < (screenWidth + width >> 1) - HG.spriteInfo[1674]; x += HG.spriteInfo[1674])
				HG.drawSprite(graphics, x, barTop, 167, 1);

			HG.drawSprite(graphics, barLeft, barTop, 167, 0);

			HG.drawSprite(graphics, (screenWidth + width >> 1) - HG.spriteInfo[1674], barTop, 167, 0 | 0x2);

			int rowY = 0;
			if (actionMode == 8)
				HG.drawSprite(graphics, screenWidth - HG.spriteInfo[1604] >> 1, barTop + (HG.spriteInfo[1605] << 1) / 3, 160, 16392);
			for (rowY = barTop + HG.spriteInfo[1675]; rowY < screenHeight; rowY += HG.spriteInfo[1675])
			{
				HG.drawSprite(graphics, barLeft, rowY, 167, 0 | 0x10);
				HG.drawSprite(graphics, (screenWidth + width >> 1) - HG.spriteInfo[1674], rowY, 167, 0 | 0x12);
			}

			break;
		default:
			break;
		}

		graphics.setColor(colors[5]);

		// Cards are 37 px boxes 2 px above the panel bottom, which follow baseY as it slides.
		int cardTop = screenHeight - 37 - 2 - (screenHeight - 44 - baseY);

		int cardSpacing = 42;

		switch (actionMode)
		{
		case 1:
			if (cardCount > 0)
				graphics.fillRect(screenWidth/2-18+cardSlide+cardStripOffset+selectedCard*cardSpacing+2,cardTop+2,33,33);
		default:

			// Cards are drawn outward from selectedCard in both directions. Each loop stops at the first
			// card fully off screen.
			for (int i = selectedCard; i < cardCount; i++)
			{
				final int dist = i - selectedCard;
				// With cardStripOffset at -selectedCard * 42, px is centre - 18 + cardSlide + dist
				// * 42.
				final int px = screenWidth / 2 - 18 + cardSlide + dist * cardSpacing + cardStripOffset+selectedCard*cardSpacing;
				if (px > screenWidth)
					break;

				graphics.drawRect(px,cardTop,36,36);
				HG.drawSprite(graphics,px+(37-HG.spriteInfo[cardSprites[i]*10 + 4])/2,cardTop+(37-HG.spriteInfo[cardSprites[i]*10 + 5])/2,cardSprites[i],cardFrames[i]);

				// Disabled cards are marked with the corner sprites 186 and 187.
				if (cardActions[i] == 0)
				{
					HG.drawSprite(graphics,px,cardTop,186,0);
					HG.drawSprite(graphics,px+37,cardTop+37,187,0);
				}
			}
			for (int i = selectedCard - 1; i >= 0; i--)
			{
				final int dist = selectedCard - i;

				final int px = screenWidth / 2 - 18 + cardSlide - dist * cardSpacing + cardStripOffset+selectedCard*cardSpacing;

				if (px < -37)
					break;

				graphics.drawRect(px, cardTop, 36, 36);
				HG.drawSprite(graphics, px + (37 - HG.spriteInfo[cardSprites[i] * 10 + 4]) / 2, cardTop + (37 - HG.spriteInfo[cardSprites[i] * 10 + 5]) / 2, cardSprites[i], cardFrames[i]);

				if (cardActions[i] == 0)
				{
					HG.drawSprite(graphics, px, cardTop, 186, 0);
					HG.drawSprite(graphics, px + 37, cardTop + 37, 187, 0);
				}
			}
			break;
		case 4:
		// Panel states show the text panel in place of the cards.
		case 6:
			drawTextPanel(graphics);
			break;
		case 8:
		case 9:
			int width = HG.spriteInfo[2034] * HG.spriteInfo[2031] + 7;
			int height = HG.spriteInfo[2034] + 7;
			final int firstIconX = screenWidth - width + 7 >> 1;
			// Viewer icons use frame i, with bit 0x10 added on the selected one.
			for (int i = 0; i < HG.spriteInfo[2031]; i++)
				if (i == selectedCard )  
				{
					HG.drawSprite(graphics, firstIconX + i * HG.spriteInfo[2034], replayBarY + height, 203, i << 0 | 0x10);
				}
				else  
					HG.drawSprite(graphics, firstIconX + i * HG.spriteInfo[2034], replayBarY + height, 203, i << 0 | 0);

			break;
		}

		if (actionMode == 1)
		{
			// Side arrows use their alternate frame while the strip is still sliding more than 10
			// px toward that side.
			if (selectedCard > 0)
			{
				final int x = (screenWidth / 2) + cardSlide - 18 + cardStripOffset+selectedCard*cardSpacing;
				if (cardSlide < -10)
				{
					HG.drawSprite(graphics,x,cardTop+18,161,16389);
				}
				else
				{
					HG.drawSprite(graphics,x,cardTop+18,161,16384);
				}
			}

			if (selectedCard < cardCount - 1)
			{
				final int x = (screenWidth / 2) + cardSlide + 18 + cardStripOffset+selectedCard*cardSpacing;
				if (cardSlide > 10)
				{
					HG.drawSprite(graphics,x,cardTop+18,161,16394);
				}
				else
				{
					HG.drawSprite(graphics,x,cardTop+18,161,16393);
				}
			}
			drawCardText(graphics);
                        if (GameCanvas.gameMode == 0 || GameCanvas.gameMode == 3)
                            drawCosts(graphics);

		}
		
	}

	private final void drawSoftKeys(Graphics graphics, boolean range)
	{
		// The previous icon slides out to the left while the new one slides in from below.
		if (previousLeftSoftKeyIcon != -1)
			HG.drawSprite(graphics, 1 + HG.spriteInfo[1854] - softKeySlide, screenHeight + HG.spriteInfo[1855] * 2, 185, previousLeftSoftKeyIcon);
		if (leftSoftKeyIcon != -1)
		{
			// The undo icon (0x4000) blinks with blinkSlow while a script waits for an undo (event
			// 56).
			if (leftSoftKeyIcon != 16384 || awaitedEvent != 56 || !blinkSlow)
				HG.drawSprite(graphics, 1 - softKeySlide, screenHeight + softKeySlide, 185, leftSoftKeyIcon);
		}
		if (range)
			HG.drawSprite(graphics, screenWidth - 1 - HG.spriteInfo[1854], screenHeight, 185, 16389);
	}

	private final void drawCursor(Graphics graphics)
	{
		if (!cursorVisible)
			return;
		int markerX = 0;
		int markerY = 0;
		// When holding, the special cards are drawn centred on the cursor and pieces at their
		// typeData offsets. The marker's x offset is then computed for the cursor sprite.
		if (actionMode == 3)
		{
			switch (heldType)
			{
			case -3: 
				markerX = HG.spriteInfo[1894] / 2;
				markerY = HG.spriteInfo[1895] / 2;
				HG.drawSprite(graphics, cursorX - markerX + boardMarginX, cursorY - markerY, 189, 0);
				break;
			case -2:
				markerX = HG.spriteInfo[1884] / 2;
				markerY = HG.spriteInfo[1885] / 2;
				HG.drawSprite(graphics, cursorX - markerX + boardMarginX, cursorY - markerY, 188, 0);
				break;
			default:
				final short spriteOffsetX = Level.typeData[heldType][5];
				final short spriteOffsetY = Level.typeData[heldType][6];
				if (Level.typeData[heldType][3] != -32768)
					HG.drawSprite(graphics, cursorX - spriteOffsetX + boardMarginX, cursorY - spriteOffsetY, Level.typeData[heldType][1], Level.typeData[heldType][3]);
				else
					HG.drawSprite(graphics, cursorX - spriteOffsetX + boardMarginX, cursorY - spriteOffsetY, Level.typeData[heldType][1], 0);
				if (targetValid)
				{
					// Node squares flash when placement is valid, alternating 0xFFFFFF for two of
					// every five frames and 0x900000 for the rest.
					Level.drawNodeSquares(graphics, heldType, cursorX + boardMarginX, cursorY, animFrame % 5 < 2 ? 16777215 : 9437184);
				}
				int markerNodeX = 0;
				// Starting from Integer.MIN_VALUE lets the first node always win. The result is
				// the node with the largest y, and the largest x among ties, and the marker sits
				// on its column.
				int markerNodeY = 0x80000000;
				for (int i = 0; i < Level.nodeOffsets[heldType].length; i += 2)
					if (markerNodeY < Level.nodeOffsets[heldType][i + 1])
					{
						markerNodeX = Level.nodeOffsets[heldType][i + 0];
						markerNodeY = Level.nodeOffsets[heldType][i + 1];
					}
					else if (markerNodeY == Level.nodeOffsets[heldType][i + 1])
						markerNodeX = Math.max(markerNodeX, Level.nodeOffsets[heldType][i + 0]);

				markerX = markerNodeX * 12;
				markerY = 0;
				break;
			}
		}
		switch (actionMode)
		{
		case 2:
			HG.drawSprite(graphics, cursorX + boardMarginX, cursorY, 184, 16395);
			break;
		case 3:
			if (targetValid)
				HG.drawSprite(graphics, cursorX + markerX + boardMarginX, cursorY + markerY, 184, 16396);
			else
				HG.drawSprite(graphics, cursorX + markerX + boardMarginX, cursorY + markerY, 184, 16397);
			break;
		case 5:
		case 6:
			HG.drawSprite(graphics, HG.spriteInfo[1954] + (screenWidth - HG.spriteInfo[1954] - HG.spriteInfo[1904] - HG.spriteInfo[1974] >> 1) + 5, 9, 184, 16396);
			break;
		case 0:
		case 1:
		case 4:
		case 7:
		case 8: 
		case 9:
			break;
		default:
			break;
		}
	}

	/**
	 * Snaps both axes to the nearest cell with the same rounding as moveCursor and stops
	 * all motion.
	 */
	private final void snapToGrid()
	{
		// round both coordinates to the nearest 12-pixel grid cell
		int dist = cameraX + cursorX;
		if (dist % 12 > 6)
			dist += 12;
		cursorX = dist / 12 * 12 - cameraX;
		dist = cameraY + screenHeight - 44 - cursorY;
		if (dist % 12 > 6)
			dist += 12;
		cursorY = cameraY + screenHeight - 44 - dist / 12 * 12;
		holdFramesX = 0;
		holdFramesY = 0;
		glideSpeedY = 0;
		glideSpeedX = 0;
	}

	public final void drawTextPanel(Graphics graphics)
	{
		// The panel sits above the bottom edge sprites, panelHeight tall plus 7 px of padding, and
		// the text block is drawn 2 px inside it.
		int y = screenHeight - HG.spriteInfo[1625] - panelHeight - 5 - 2;
		graphics.setColor(colors[26]);
		graphics.fillRect(0, y + HG.spriteInfo[1625], screenWidth, panelHeight - HG.spriteInfo[1625]);
		drawTiled(graphics, 162, 0, y, screenWidth, y + HG.spriteInfo[1625]);
		drawTiled(graphics, 163, 0, screenHeight - HG.spriteInfo[1625] - HG.spriteInfo[1635],screenWidth, screenHeight - HG.spriteInfo[1625]);
		drawTiled(graphics, 162, 0, screenHeight - HG.spriteInfo[1625], screenWidth, screenHeight);
		if (panelLeftIcon != -1)
			HG.drawSprite(graphics, HG.spriteInfo[1604], screenHeight, 160, panelLeftIcon);
		if (panelRightIcon != -1)
			HG.drawSprite(graphics, screenWidth - HG.spriteInfo[1604] * 2, screenHeight, 160, panelRightIcon);

		drawTextBlock(graphics, panelText, 2, screenHeight - HG.spriteInfo[1625] - panelHeight - 2, 20);
	}

	private final int drawNumber(Graphics graphics, int x, int y, int value)
	{
		// Negative values draw nothing and measure as 0.
		if (value < 0)
		{
			return 0;
		}
		int digits = 0;
		int n = value;
		do
		{
			digits++;
		}
		while ((n /= 10) > 0);
		int diff = HG.spriteInfo[1924];

		if (graphics != null)
		{
			// Digits are drawn right to left, starting digits * width to the right of x. 305 with
			// 6 px digits draws 5, 0, 3 at x + 18, x + 12, x + 6. A null Graphics only measures.
			x += digits * diff;
			do
			{
				HG.drawSprite(graphics, x, y, 192, value % 10);
				value /= 10;
				x -= diff;
			}
			while (value > 0);
		}
		return digits * diff;
	}

	private final void drawMoney(Graphics graphics)
	{
		if (!moneyVisible)
			return;
		// During play the amount is right-aligned at the top right. On the full panel (state 7) it
		// is centred with the animated coin.
		if (actionMode != 7)
		{
			HG.drawSprite(graphics, screenWidth, 0, 190, 0);

			drawNumber(graphics,screenWidth-16-drawNumber(null,0,0,shownMoney),2,shownMoney);
			return;
		}

		HG.drawSprite(graphics,screenWidth/2+HG.spriteInfo[1904]/2, screenHeight/2+3, 191,moneyIconFrame);
		drawNumber(graphics,screenWidth/2+HG.spriteInfo[1904]/2 - HG.spriteInfo[1914]-drawNumber(null,0,0,shownMoney),screenHeight/2+3,shownMoney);
	}

    /** Draws the selected card's cost (and its group's pieces left, if counted) in a framed box above baseY. */
    private final void drawCosts( Graphics g )
    {
        if( cardSlide != 0 )
        {
            return;
        }
        // Measures the cost, and the count when the type has one, before drawing the box.
        int costWidth = drawNumber( null, 0, 0, cardCosts[selectedCard] ) + 12 + HG.spriteInfo[1914];
        short type = cardTypes[selectedCard];
        int countWidth = 0;
        if( type >= 0 && Level.typeData[type][10] >= 0 )
        {
            countWidth = drawNumber( null, 0, 0, Level.typeData[type][10] ) + HG.spriteInfo[1944] + 10;
        }
        int left = ( screenWidth >> 1 ) - HG.spriteInfo[1674];
        int extra = costWidth + countWidth - ( HG.spriteInfo[1674] << 1 );
        // The box is rounded up to whole border pieces. With 8 px pieces and 14 px over the two
        // corners it takes 2 pieces and shifts left by 8 to stay centred.
        int pieces = extra / HG.spriteInfo[1674];
        if( extra % HG.spriteInfo[1674] > 0 )
        {
            pieces++;
        }
        if( pieces > 0 )
        {
            left -= pieces * HG.spriteInfo[1674] >> 1;
        }
        int x = left;
        HG.drawSprite( g, x, baseY - HG.spriteInfo[1675], 167, 0 ); /* Top-left corner piece. */
        HG.drawSprite( g, x, baseY, 167, 32 ); /* Lower-left corner piece. */
        x += HG.spriteInfo[1674];
        for( int piece = 0; piece < pieces; piece++ )
        {
            HG.drawSprite( g, x, baseY - HG.spriteInfo[1675], 167, 1 ); /* Top border piece. */
            HG.drawSprite( g, x, baseY, 167, 33 ); /* Lower border piece. */
            x += HG.spriteInfo[1674];
        }
        HG.drawSprite( g, x, baseY - HG.spriteInfo[1675], 167, 2 ); /* Top-right corner piece. */
        HG.drawSprite( g, x, baseY, 167, 34 ); /* Lower-right corner piece. */
        x += HG.spriteInfo[1674] - drawNumber( null, 0, 0, cardCosts[selectedCard] ) - 6;
        int coinY = baseY - ( HG.spriteInfo[1915] >> 1 ) + HG.spriteInfo[1677];
        HG.drawSprite( g, x, baseY - ( HG.spriteInfo[1915] >> 1 ) + HG.spriteInfo[1677], 191, 0 ); /* Cost coin graphic. */
        int textY = coinY + ( HG.spriteInfo[1915] - HG.spriteInfo[1925] >> 1 );
        drawNumber( g, x, textY, cardCosts[selectedCard] ); /* Cost amount. */
        if( countWidth > 0 )
        {
            int countX = left + 6;
            HG.drawSprite( g, countX, textY, 194, 0 );
            drawNumber( g, countX + HG.spriteInfo[1944], textY, Level.typeData[type][10] );
        }
    }

    /** Draws the timer panel with the current time. */
    private final void drawTimer( Graphics g )
    {
        if( !timerVisible )
        {
            return;
        }
        // Sprite 195 is the panel background, and the time is drawn 23 px in.
        HG.drawSprite( g, 0, 0, 195, 0 ); /* Background image of the timer panel. */
        drawTime( g, 23, 2, getVariable( 0 ), false );
    }

    /** Draws seconds as mm:ss; the colon blinks on odd seconds unless showColon is set. */
    private final void drawTime( Graphics g, int x, int y, int seconds, boolean showColon )
    {
        // Minutes and seconds below 10 get a leading zero, so 75 s shows 01:15 and 6000 s shows
        // 100:00.
        int minutes = seconds / 60;
        int secs = seconds % 60;
        if( minutes < 10 )
        {
            x += drawNumber( g, x, y, 0 );
        }
        int colonX = x + drawNumber( g, x, y, minutes );
        if( ( secs & 1 ) == 0 || showColon )
        {
            HG.drawSprite( g, colonX, y, 193, 0 );
        }
        int secondsX = colonX + HG.spriteInfo[1934];
        if( secs < 10 )
        {
            secondsX += drawNumber( g, secondsX, y, 0 );
        }
        drawNumber( g, secondsX, y, secs );
    }

    /** Draws the pending message lines centred on the screen. */
    private final void drawMessages( Graphics g )
    {
        // Nothing is drawn once overlayElapsed reaches overlayDuration, even while overlayLines is still
        // set.
        if( overlayLines != null && overlayElapsed < overlayDuration )
        {
            // A single line is centred on the screen with anchor 0x21 (HCENTER | BOTTOM).
            if( overlayLines.size() == 1 )
            {
                HG.drawText( g, screenWidth / 2, screenHeight / 2 + overlayOffsetY,
                        (String) overlayLines.elementAt( 0 ), 0x8, 0x21, 3,
                        overlayColor, 0 );
                return;
            }
            // Lines stack upward so the last sits on the centre line. With 3 lines they are at -2,
            // -1 and 0 font heights.
            for( int i = 0; i < overlayLines.size(); i++ )
            {
                HG.drawText( g, screenWidth / 2, screenHeight / 2
                        + overlayOffsetY + ( i - ( overlayLines.size() - 1 ) )
                        * HG.getFontHeight( 0x8 ),
                        (String) overlayLines.elementAt( i ), 0x8, 0x21, 3,
                        overlayColor, 0 );
            }
        }
    }

    /** Draws the result page: the values reached and, when the target was met, the rating and the best values. */
    public final void drawResults( Graphics g )
    {
        // itemData holds 9 slots per item, so [19] is item 2's height, [1] and [3] item 0's height
        // and font, [10] and [12] item 1's, and [28], [46], [55] and [64] the heights of items 3,
        // 5, 6 and 7.
        int y = HG.spriteInfo[1625] * 2 + resultsScrollY;
        if( panelSlideY == 0 )
        {
            g.setFont( fonts[1] );
            g.setColor( 0xFFFFFF );
            g.setClip( 0, HG.spriteInfo[1625] * 2, screenWidth, screenHeight - HG.spriteInfo[1625] - HG.spriteInfo[1625] * 2 );
            drawScrollingText( 2, 5, y, colors[19], colors[14], g );
            y += itemData[19] + 2;
            drawScrollingText( 0, 5, y, colors[18], colors[14], g );
            y += itemData[1] + 2;
            int labelWidth = HG.getStringWidth( (String) itemLists[0].lastElement(), fonts[itemData[3]] );
            int numberWidth = drawNumber( null, 0, 0, moneyLeft );
            // the value goes on the label's line if both fit, else below it
            if( numberWidth + HG.spriteInfo[1914] + labelWidth + 15 < screenWidth )
            {
                int lineHeight = Math.max( HG.spriteInfo[1915], HG.getFontHeight( itemData[3] ) );
                HG.drawSprite( g, screenWidth - numberWidth - 5, y - 2 - lineHeight + ( lineHeight - HG.spriteInfo[1915] >> 1 ), 191, moneyIconFrame );
                drawNumber( g, screenWidth - numberWidth - 5, y - 2 - lineHeight + ( lineHeight - HG.spriteInfo[1925] >> 1 ), shownMoney );
            }
            else
            {
                HG.drawSprite( g, screenWidth - numberWidth - 5, y, 191, moneyIconFrame );
                drawNumber( g, screenWidth - numberWidth - 5, y + ( HG.spriteInfo[1915] - HG.spriteInfo[1925] >> 1 ), shownMoney );
                y += HG.spriteInfo[1915];
            }
            drawScrollingText( 1, 5, y, colors[18], colors[14], g );
            y += itemData[10] + 10;
            int timeLabelWidth = HG.getStringWidth( (String) itemLists[1].lastElement(), fonts[itemData[12]] );
            int timeWidth = 4 * HG.spriteInfo[1924] + HG.spriteInfo[1934];
            if( timeWidth + HG.spriteInfo[1964] + timeLabelWidth + 15 < screenWidth )
            {
                int lineHeight = Math.max( HG.spriteInfo[1965], HG.getFontHeight( itemData[12] ) );
                HG.drawSprite( g, screenWidth - timeWidth - 2 - 5, y - 10 - lineHeight + ( lineHeight - HG.spriteInfo[1965] >> 1 ), 196, clockIconFrame );
                drawTime( g, screenWidth - timeWidth - 5, y - 10 - lineHeight + ( lineHeight - HG.spriteInfo[1925] >> 1 ), shownSeconds, true );
            }
            else
            {
                HG.drawSprite( g, screenWidth - timeWidth - 5, y, 196, clockIconFrame );
                drawTime( g, screenWidth - timeWidth - 5, y + ( HG.spriteInfo[1965] - HG.spriteInfo[1925] >> 1 ), shownSeconds, true );
                y += HG.spriteInfo[1965];
            }
            // The rating and the target values appear once the money count-up has finished.
            if( shownMoney == moneyLeft )
            {
                int rating = 2;
                if( moneyLeft <= targetCost )
                {
                    rating--;
                }
                if( getVariable( 0 ) <= targetSeconds )
                {
                    rating--;
                }
                drawScrollingText( 3, 5, y, colors[19], colors[14], g );
                y += itemData[28] + 2;
                // The rating sprite appears only when it improves on the stored result. Its frame
                // cycles every 5 frames.
                if( levelResults[currentLevel] > rating )
                {
                    // Each animation frame is held for 5 ticks of animFrame, and the frames
                    // cycle through HG.spriteInfo[1641]. With 4 frames and a counter of 37, 37 % 20
                    // = 17 and 17 / 5 gives frame 3. The frame takes the low 4 bits and the rating
                    // the bits above, so the frame count must stay below 16.
                    int frame = animFrame % ( HG.spriteInfo[1641] * 5 ) / 5;
                    HG.drawSprite( g, screenWidth / 2, y, 164, frame | rating << 4 );
                    y += HG.spriteInfo[1645];
                }
                y += 10;
                drawScrollingText( 5, 5, y, colors[18], colors[14], g );
                y += itemData[46] + 2;
                drawScrollingText( 0, 5, y, colors[18], colors[14], g );
                y += itemData[1] + 2;
                int bestLabelWidth = HG.getStringWidth( (String) itemLists[0].lastElement(), fonts[itemData[3]] );
                int bestWidth = drawNumber( null, 0, 0, targetCost );
                if( bestWidth + HG.spriteInfo[1914] + bestLabelWidth + 15 < screenWidth )
                {
                    int lineHeight = Math.max( HG.spriteInfo[1915], HG.getFontHeight( itemData[3] ) );
                    HG.drawSprite( g, screenWidth - bestWidth - 5, y - 2 - lineHeight + ( lineHeight - HG.spriteInfo[1915] >> 1 ), 191, 0 );
                    drawNumber( g, screenWidth - bestWidth - 5, y - 2 - lineHeight + ( lineHeight - HG.spriteInfo[1925] >> 1 ), targetCost );
                }
                else
                {
                    HG.drawSprite( g, screenWidth - bestWidth - 5, y, 191, 0 );
                    drawNumber( g, screenWidth - bestWidth - 5, y + ( HG.spriteInfo[1915] - HG.spriteInfo[1925] >> 1 ), targetCost );
                    y += HG.spriteInfo[1915];
                }
                drawScrollingText( 1, 5, y, colors[18], colors[14], g );
                y += itemData[10] + 2;
                int bestTimeLabelWidth = HG.getStringWidth( (String) itemLists[1].lastElement(), fonts[itemData[12]] );
                int bestTimeWidth = 4 * HG.spriteInfo[1924] + HG.spriteInfo[1934];
                if( bestTimeWidth + HG.spriteInfo[1964] + bestTimeLabelWidth + 15 < screenWidth )
                {
                    int lineHeight = Math.max( HG.spriteInfo[1965], HG.getFontHeight( itemData[12] ) );
                    HG.drawSprite( g, screenWidth - bestTimeWidth - 2 - 5, y - 2 - lineHeight + ( lineHeight - HG.spriteInfo[1965] >> 1 ), 196, 0 );
                    drawTime( g, screenWidth - bestTimeWidth - 5, y - 2 - lineHeight + ( lineHeight - HG.spriteInfo[1925] >> 1 ), targetSeconds, true );
                }
                else
                {
                    HG.drawSprite( g, screenWidth - bestTimeWidth - 5, y, 196, 0 );
                    drawTime( g, screenWidth - bestTimeWidth - 5, y + ( HG.spriteInfo[1965] - HG.spriteInfo[1925] >> 1 ), targetSeconds, true );
                    y += HG.spriteInfo[1965];
                }
                if( beatenLevels == 0L || markUnlocked( -1 ) )
                {
                    y += 10;
                    drawScrollingText( 6, 5, y, colors[18], colors[14], g );
                    y += itemData[55] + 2;
                }
                // shown when this entry is the only one with a state set and the best rating was reached
                boolean onlyEntry = false;
                if( levelResults[currentLevel] != 0 && rating == 0 )
                {
                    onlyEntry = true;
                    for( int j = 0; j < levelResults.length; j++ )
                    {
                        if( levelResults[j] != 0 && j != currentLevel )
                        {
                            onlyEntry = false;
                        }
                    }
                }
                if( onlyEntry )
                {
                    y += 10;
                    drawScrollingText( 7, 5, y, colors[19], colors[14], g );
                    y += itemData[64] + 2 + 10;
                }
            }
            // The total height without scrolling, which handleInput uses to limit resultsScrollY.
            panelHeight = y - resultsScrollY;
            g.setClip( 0, screenHeight - HG.spriteInfo[1625], screenWidth, HG.spriteInfo[1625] );
            // scroll arrows
            if( y > screenHeight - HG.spriteInfo[1625] )
            {
                HG.drawSprite( g, ( screenWidth >> 1 ) - HG.spriteInfo[1604], screenHeight, 160, 16391 );
            }
            if( resultsScrollY < 0 )
            {
                HG.drawSprite( g, ( screenWidth >> 1 ) + HG.spriteInfo[1604], screenHeight, 160, 16392 );
            }
        }
    }

    public final synchronized void showMessage( int textId )
    {
        // The block is screenWidth - 4 wide with sprite 0xA0 for its arrows. The panel height is
        // at least 44 (22 on the full panel) less the frame height, and at most half the screen
        // less a font 8 line and the frame.
        panelText = createTextBlock( screenWidth - 4, 37, 0, 0xA0 );
        addTextItem( panelText, HG.getText( textId ), bodyStyle );
        final int[] params = (int[]) panelText[0];
        if( actionMode != 7 )
        {
            panelHeight = Math.min( screenHeight / 2 - fonts[8].getHeight() - HG.spriteInfo[1625],
                    Math.max( 44 - HG.spriteInfo[1625], params[9] ) );
        }
        else
        {
            panelHeight = Math.min( screenHeight / 2 - fonts[8].getHeight() - HG.spriteInfo[1625],
                    Math.max( 22 - HG.spriteInfo[1625], params[9] ) );
        }
        params[3] = panelHeight;
    }

    public final synchronized void showTip( int textId )
    {
        panelText = createTextBlock( screenWidth - 4, 37, 0, 0xA0 );
        // Tips put title text 0x42 in the tip title style above the body.
        addTextItem( panelText, HG.getText( 0x42 ), tipTitleStyle );
        addTextItem( panelText, HG.getText( textId ), bodyStyle );
        final int[] params = (int[]) panelText[0];
        if( actionMode != 7 )
        {
            panelHeight = Math.min( screenHeight / 2 - fonts[8].getHeight() - HG.spriteInfo[1625],
                    Math.max( 44 - HG.spriteInfo[1625], params[9] ) );
        }
        else
        {
            panelHeight = Math.min( screenHeight / 2 - fonts[8].getHeight() - HG.spriteInfo[1625],
                    Math.max( 22 - HG.spriteInfo[1625], params[9] ) );
        }
        params[3] = panelHeight;
    }

    public final synchronized void showMessageWithList( int textId, int list )
    {
        panelText = createTextBlock( screenWidth - 4, 37, 0, 0xA0 );
        addTextItem( panelText, HG.getText( textId ), bodyStyle );
        // The list operand selects listTextIds, and each entry is added in the list style, with 7
        // px of padding added to the height.
        for( int i = 0; i < listTextIds[list].length; i++ )
        {
            addTextItem( panelText, HG.getText( listTextIds[list][i] ), listStyle );
        }
        final int[] params = (int[]) panelText[0];
        panelHeight = Math.min( screenHeight / 2 - fonts[8].getHeight() - HG.spriteInfo[1625],
                Math.max( 44 - HG.spriteInfo[1625], params[9] + 2 + 5 ) );
        params[3] = panelHeight;
    }

    public final synchronized void showDialog( int titleTextId, int textId )
    {
        panelText = createTextBlock( screenWidth - 4, 37, 0, 0xA0 );
        // The title uses titleStyle and the body bodyStyle, in one scrolling block.
        addTextItem( panelText, HG.getText( titleTextId ), titleStyle );
        addTextItem( panelText, HG.getText( textId ), bodyStyle );
        final int[] params = (int[]) panelText[0];
        panelHeight = Math.min( screenHeight / 2 - fonts[8].getHeight() - HG.spriteInfo[1625],
                Math.max( 44 - HG.spriteInfo[1625], params[9] + 2 + 5 ) );
        params[3] = panelHeight;
    }

    public final synchronized void showMessageWithImage( int textId, int imageSprite, int imageFrame )
    {
        panelText = createTextBlock( screenWidth - 4, 37, 0, 0xA0 );
        // imageStyle is shared and rewritten on every call. Slot 8 receives the image's y offset,
        // chosen by bits 0x20 and 0x2 of entry 3 in the sprite's record.
        imageStyle[7] = imageSprite;
        imageStyle[9] = imageFrame;
        if( imageSprite != -1 )
        {
            // horizontal offset of the image from its alignment flags
            if( ( HG.spriteInfo[( imageSprite * 0xA ) + 3] & 0x20 ) != 0 )
            {
                imageStyle[8] = HG.spriteInfo[( imageSprite * 0xA ) + 5]
                        - HG.spriteInfo[( imageSprite * 0xA ) + 7];
            }
            else if( ( HG.spriteInfo[( imageSprite * 0xA ) + 3] & 0x2 ) != 0 )
            {
                imageStyle[8] = ( HG.spriteInfo[( imageSprite * 0xA ) + 5] / 2 )
                        - HG.spriteInfo[( imageSprite * 0xA ) + 7];
            }
            else
            {
                imageStyle[8] = -HG.spriteInfo[( imageSprite * 0xA ) + 7];
            }
        }
        addTextItem( panelText, HG.getText( textId ), imageStyle );
        final int[] params = (int[]) panelText[0];
        panelHeight = Math.min( screenHeight / 2 - fonts[8].getHeight() - HG.spriteInfo[1625],
                Math.max( 44 - HG.spriteInfo[1625], params[9] + 2 + 5 ) );
        params[3] = panelHeight;
    }

    public final void reset()
    {
        // Puts the HUD back to its defaults at the start of a level or the viewer.
        goEnabled = true;
        inputEnabled = true;
        timerVisible = true;
        cursorVisible = true;
        moneyVisible = true;
        overlayDuration = 0;
        overlayOffsetY = 0;

        baseY = screenHeight - 44;
        baseYStep = 0;
        replayBarY = screenHeight - ( HG.spriteInfo[2034] + 7 );

        setLeftSoftKeyIcon( -1 );
        leftSoftKeyIcon = -1;
        previousLeftSoftKeyIcon = -1;
        actionMode = 0;
        menuType = 0;
        // Slot 2 is the first piece card after the two special cards.
        selectedCard = 2;
        // With selectedCard 2 this is -84, i.e. two 42-pixel steps.
        cardStripOffset = -( selectedCard * 42 );
        savedCard = 2;
        cursorX = screenWidth / 2;
        cursorY = screenHeight / 2;
        snapToGrid();
        // Every card slot is cleared to sprite and frame -1 before setMenuType fills them.
        for( int card = 0; card < 64; card++ )
        {
            cardSprites[card] = cardFrames[card] = -1;
            cardActions[card] = 0;
            cardTypes[card] = 0;
        }

        // The styles are rebuilt with fonts 5, 6 and 7 and colours 6 to 9, so colors must be
        // loaded before reset runs.
        bodyStyle = new int[7];
        bodyStyle[0] = 1;
        bodyStyle[4] = 0;
        bodyStyle[3] = 5;
        bodyStyle[5] = colors[6];
        bodyStyle[6] = 0;

        titleStyle = new int[7];
        titleStyle[0] = 1;
        titleStyle[4] = 0;
        titleStyle[3] = 6;
        titleStyle[5] = colors[7];
        titleStyle[6] = 0;

        // This style has 10 slots rather than 7 because showMessageWithImage keeps image data in slots
        // 7 to 9. Slots 7 and 9 start at -1 (no image).
        imageStyle = new int[10];
        imageStyle[0] = 4;
        imageStyle[4] = 0;
        imageStyle[3] = 5;
        imageStyle[5] = colors[6];
        imageStyle[6] = 0;
        imageStyle[7] = -1;
        imageStyle[9] = -1;

        listStyle = new int[7];
        listStyle[0] = 1;
        listStyle[4] = 0;
        listStyle[3] = 7;
        listStyle[5] = colors[8];
        listStyle[6] = 0;

        tipTitleStyle = new int[7];
        tipTitleStyle[0] = 1;
        tipTitleStyle[4] = 0;
        tipTitleStyle[3] = 6;
        tipTitleStyle[5] = colors[9];
        tipTitleStyle[6] = 0;
    }

    public final void stepScript()
    {
        // tick calls this once per frame. Each call runs the script until it yields or ends.
        runScript( scriptState );
    }

    public final boolean isScriptRunning()
    {
        // True from startScript, whose header sets slot 0 of scriptState to 1, until runScript
        // ends the script and clears it.
        if( scriptState[0] == 1 )
        {
            return true;
        }
        return false;
    }

    /**
     * A null array is ignored. Otherwise every slot is zeroed and awaitedEvent restarts. A negative
     * script leaves the array all zero; any other script writes the header. The array needs at least
     * 12 entries, since index 11 is written.
     */
    public final void startScript( int[] state, int script )
    {
        if( state == null )
        {
            return;
        }
        awaitedEvent = 0;
        // Zeroing every slot also clears the saved call return at index 10 before it is set to -1
        // below.
        for( int cnt = 0; cnt < state.length; cnt++ )
        {
            state[cnt] = 0;
        }
        if( script < 0 )
        {
            return;
        }
        state[0] = 1;
        state[1] = script;
        state[11] = 12;
        state[10] = -1;
    }

    /**
     * Runs a script until it ends or yields.
     * state[0] active flag, [1] script index, [2] program counter, [3] current opcode,
     * [4..8] operands, [10] saved return address, [11] stack pointer; the stack starts at index 12.
     */
    public final void runScript(int[] state)
    {
        // A null array and an inactive script both return at once.
        if (state == null)
        {
            return;
        }
        if (state[0] == 0)
        {
            return;
        }
        // Registers are loaded into locals here and written back at the end unless the script
        // finished.
        byte[] script = levelScripts[state[1]];
        int pc = state[2];
        int op = state[3];
        int arg0 = state[4];
        int arg1 = state[5];
        int arg2 = state[6];
        int arg3 = state[7];
        int arg4 = state[8];
        int sp = state[11];
        int finished = 0;
        int yielded = 0;
        do
        {
            // decode the operands of a new opcode
            if (op == 0)
            {
                if (pc >= script.length)
                {
                    finished = 1;
                    break;
                }
                // Operands are big-endian. Two-byte ones are sign-extended shorts, text ids use
                // three bytes with the high byte shifted by 16, and return-state bytes are stored
                // minus one, so 0 means -1.
                switch (op = script[pc++])
                {
                    case 2:
                        arg0 = (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        break;
                    case 4:
                    case 5:
                        arg0 = script[pc++] & 0xff;
                        break;
                    case 18:
                        arg0 = script[pc++] & 0xff;
                        break;
                    case 19:
                        arg0 = script[pc++];
                        arg1 = script[pc++];
                        break;
                    case 21:
                        arg0 = script[pc++];
                        arg1 = (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg2 = script[pc++];
                        break;
                    case 22:
                        arg0 = (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg1 = script[pc++];
                        break;
                    case 24:
                        arg0 = (script[pc++] & 0xff) << 16 | (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg1 = (script[pc++] & 0xff) << 16 | (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg2 = script[pc++];
                        break;
                    case 25:
                        arg0 = (script[pc++] & 0xff) << 16 | (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg1 = script[pc++] - 1;
                        break;
                    case 26:
                        arg0 = (script[pc++] & 0xff) << 16 | (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg1 = script[pc++];
                        arg2 = script[pc++] - 1;
                        break;
                    case 27:
                    case 28:
                        arg0 = (script[pc++] & 0xff) << 16 | (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg1 = (script[pc++] & 0xff) << 16 | (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg2 = script[pc++] - 1;
                        break;
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                        arg0 = script[pc++];
                        break;
                    case 34:
                        arg0 = (script[pc++] & 0xff) << 16 | (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg1 = (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg2 = (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        arg3 = script[pc++] - 1;
                        break;
                    case 81:
                    case 82:
                    case 83:
                    case 84:
                    case 86:
                    case 87:
                    case 88:
                        arg0 = (script[pc++] & 0xff) << 8 | script[pc++] & 0xff;
                        break;
                    case 90:
                        arg0 = ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff) << 16 | ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        break;
                    case 97:
                        arg0 = script[pc++] & 0xff;
                        break;
                    case 98:
                        // Opcode 98 pops its value while decoding, before the variable id is read.
                        sp--;
                        arg1 = state[sp];
                        arg0 = script[pc++] & 0xff;
                        break;
                    case 99:
                        arg0 = script[pc++] & 0xff;
                        arg1 = ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff) << 16 | ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        break;
                    case 100:
                        arg0 = ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff) << 16 | ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        break;
                    case 113:
                        arg0 = (short) ((script[pc++] & 0xff) << 8 | script[pc++] & 0xff);
                        break;
                    case 127:
                        // Opcode 127 skips one byte and does nothing else.
                        pc++;
                        break;
                    default:
                        break;
                }
            }
            int consumeOp = 1;
            switch (op)
            {
                case 0:
                // Opcodes 21, 22 and 127 only consume their operands.
                case 21:
                case 22:
                case 127:
                    break;
                case 1:
                    finished = 1;
                    break;
                case 2:
                    // wait: counts down in steps of 80 and yields each frame
                    if (arg0 >= 0)
                    {
                        consumeOp = 0;
                        arg0 -= 80;
                    }
                    // A wait of 400 counts 320, 240, 160, 80, 0 and -80, and so yields on seven
                    // calls before the next opcode runs.
                    yielded = 1;
                    break;
                case 3:
                    yielded = 1;
                    break;
                case 4:
                    // Opcode 4 jumps to the start of another script, resetting every register and
                    // the stack.
                    startScript(state, arg0);
                    op = 0;
                    pc = 0;
                    sp = 12;
                    script = levelScripts[state[1]];
                    break;
                case 5:
                    // call: remember return address and script index
                    if (state[10] == -1)
                    {
                        state[10] = pc + (state[1] << 16);
                        state[1] = arg0;
                        script = levelScripts[state[1]];
                        pc = 0;
                        break;
                    }
                    finished = 1;
                    break;
                case 6:
                    // return from call
                    if (state[10] != -1)
                    {
                        state[1] = state[10] >> 16 & 0xff;
                        script = levelScripts[state[1]];
                        pc = state[10] & 0xffff;
                        state[10] = -1;
                        break;
                    }
                    finished = 1;
                    break;
                case 18:
                    // Glides the camera to column arg0, clamped to the view limits.
                    cameraMode = 1;
                    cameraTargetX = clampRange(arg0 * 12, cameraMinX, cameraMaxX);
                    break;
                case 19:
                    // Opcode 19 unlocks every type in groups arg0..arg1 by clearing 0x1000. Opcode
                    // 20 reads its two operands only now and locks them again. Both refresh the
                    // card strip.
                    for (int group = arg0; group <= arg1; group++)
                    {
                        for (int n = 0; n < Level.typeData.length; n++)
                        {
                            if (Level.typeData[n][9] == group)
                            {
                                Level.typeData[n][0] &= ~0x1000;
                            }
                        }
                    }
                    setMenuType(-menuType);
                    break;
                case 20:
                    arg0 = script[pc++];
                    arg1 = script[pc++];
                    for (int group = arg0; group <= arg1; group++)
                    {
                        for (int n = 0; n < Level.typeData.length; n++)
                        {
                            if (Level.typeData[n][9] == group)
                            {
                                Level.typeData[n][0] |= 0x1000;
                            }
                        }
                    }
                    setMenuType(-menuType);
                    break;
                case 24:
                    // Opcodes 25, 26, 27 and 34 open a panel in state 4 and set the state it
                    // returns to.
                    startOverlay(arg0, arg1, arg2);
                    break;
                case 25:
                    showMessage(arg0);
                    setState(4);
                    panelReturnState = arg1;
                    break;
                case 26:
                    showMessageWithList(arg0, arg1);
                    setState(4);
                    panelReturnState = arg2;
                    break;
                case 27:
                    showDialog(arg0, arg1);
                    setState(4);
                    panelReturnState = arg2;
                    break;
                case 28:
                    // With tips on (setting 6) a random tip from arg0..arg1 is shown. Otherwise
                    // the return state is entered directly, and a following opcode 55, the wait
                    // for the panel to close, is dropped.
                    if (HG.isSettingOn(6))
                    {
                        showTip(HG.randomRange(arg0, arg1, false));
                        setState(4);
                        panelReturnState = arg2;
                        break;
                    }
                    setState(arg2);
                    awaitedEvent = 0;
                    if ((op = script[pc++]) != 55)
                    {
                        // A different opcode read here runs on the next call without its operands
                        // being decoded.
                        consumeOp = 0;
                        yielded = 1;
                    }
                    break;
                case 29:
                    moneyVisible = arg0 == 1;
                    break;
                case 30:
                    timerVisible = arg0 == 1;
                    break;
                case 31:
                    cursorVisible = arg0 == 1;
                    break;
                case 32:
                    inputEnabled = arg0 == 1;
                    break;
                case 33:
                    goEnabled = arg0 == 1;
                    break;
                case 34:
                    showMessageWithImage(arg0, arg1, arg2);
                    setState(4);
                    panelReturnState = arg3;
                    break;
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                    // wait until the matching opcode is signalled
                    if (awaitedEvent == op)
                    {
                        consumeOp = 0;
                        yielded = 1;
                        break;
                    }
                    // Setting arg0 to Integer.MAX_VALUE marks this wait as registered. Later calls
                    // keep yielding while awaitedEvent still equals op. Once it no longer does, the
                    // marker lets the opcode complete and arg0 is reset to 0.
                    if (arg0 != Integer.MAX_VALUE)
                    {
                        awaitedEvent = op;
                        consumeOp = 0;
                        yielded = 1;
                        arg0 = Integer.MAX_VALUE;
                        break;
                    }
                    arg0 = 0;
                    break;
                case 81:
                    // Jump targets are byte offsets into the current script. 81 always jumps, 82
                    // and 88 jump on nonzero, 83 and 87 on zero, 84 on negative and 86 on
                    // positive, each after popping one value.
                    pc = arg0;
                    break;
                case 82:
                    sp--;
                    if (state[sp] != 0)
                    {
                        pc = arg0;
                    }
                    break;
                case 83:
                    sp--;
                    if (state[sp] == 0)
                    {
                        pc = arg0;
                    }
                    break;
                case 84:
                    sp--;
                    if (state[sp] < 0)
                    {
                        pc = arg0;
                    }
                    break;
                case 86:
                    sp--;
                    if (state[sp] > 0)
                    {
                        pc = arg0;
                    }
                    break;
                case 87:
                    sp--;
                    if (state[sp] == 0)
                    {
                        pc = arg0;
                    }
                    break;
                case 88:
                    sp--;
                    if (state[sp] != 0)
                    {
                        pc = arg0;
                    }
                    break;
                case 89:
                    // 89 pops two values and 90 compares an immediate against one popped value.
                    // The result is 1, -1 or 0: push 5, push 3, then 89 pushes 1.
                    sp--;
                    arg0 = state[sp];
                    // falls through to compare with the popped value
                case 90:
                    sp--;
                    arg1 = state[sp];
                    arg2 = 0;
                    if (arg1 > arg0)
                    {
                        arg2 = 1;
                    }
                    else if (arg1 < arg0)
                    {
                        arg2 = -1;
                    }
                    state[sp++] = arg2;
                    break;
                case 97:
                    // Stack operations: 97 pushes a variable, 98 stores into one, 99 adds to one,
                    // 100 pushes a constant, 101 drops, 102 swaps, 103 duplicates and 104 copies
                    // the second value to the top.
                    arg1 = getVariable(arg0);
                    state[sp++] = arg1;
                    break;
                case 98:
                    setVariable(arg0, arg1);
                    break;
                case 99:
                    addVariable(arg0, arg1);
                    break;
                case 100:
                    state[sp++] = arg0;
                    break;
                case 101:
                    sp--;
                    break;
                case 102:
                    sp--;
                    arg0 = state[sp];
                    sp--;
                    arg1 = state[sp];
                    state[sp++] = arg1;
                    state[sp++] = arg0;
                    break;
                case 103:
                    sp--;
                    arg0 = state[sp];
                    state[sp++] = arg0;
                    state[sp++] = arg0;
                    break;
                case 104:
                    sp--;
                    arg0 = state[sp];
                    sp--;
                    arg1 = state[sp];
                    state[sp++] = arg1;
                    state[sp++] = arg0;
                    state[sp++] = arg1;
                    break;
                case 113:
                    // A non-negative argument pushes HG.randomInt(arg0). A negative one pushes a
                    // value from arg0 to -arg0.
                    if (arg0 >= 0)
                    {
                        state[sp++] = HG.randomInt(arg0, false);
                        break;
                    }
                    state[sp++] = HG.randomRange(arg0, -arg0, false);
                    break;
                case 114:
                    // Arithmetic works on the lower value against the top one: push 10, push 3,
                    // then 115 gives 7. 117 is integer division and throws ArithmeticException on
                    // a zero divisor.
                    sp--;
                    arg1 = state[sp];
                    sp--;
                    arg0 = state[sp];
                    state[sp++] = arg0 + arg1;
                    break;
                case 115:
                    sp--;
                    arg1 = state[sp];
                    sp--;
                    arg0 = state[sp];
                    state[sp++] = arg0 - arg1;
                    break;
                case 116:
                    sp--;
                    arg1 = state[sp];
                    sp--;
                    arg0 = state[sp];
                    state[sp++] = arg0 * arg1;
                    break;
                case 117:
                    sp--;
                    arg1 = state[sp];
                    sp--;
                    arg0 = state[sp];
                    state[sp++] = arg0 / arg1;
                    break;
                default:
                    // Unknown opcodes end the script.
                    finished = 1;
                    break;
            }
            // stack underflow ends the script
            if (sp < 12)
            {
                finished = 1;
            }
            if (consumeOp != 0)
            {
                op = 0;
            }
        }
        while (yielded == 0 && finished == 0);
        if (finished != 0)
        {
            // A finished script only clears the active flag. Its registers are not saved, so
            // startScript is needed before it can run again.
            state[0] = 0;
            return;
        }
        state[2] = pc;
        state[3] = op;
        state[11] = sp;
        state[4] = arg0;
        state[5] = arg1;
        state[6] = arg2;
        state[7] = arg3;
        state[8] = arg4;
    }

    public final int getVariable(int id)
    {
        // Id 0 gives seconds rounded up (1001 ms gives 2), 2 gives bonus seconds, 3 money, 4 and 5
        // the Level counters, and 6 whether the last panel was confirmed. Any other id gives 0.
        switch (id)
        {
            case 0:
                // whole seconds, rounded up
                return timerMillis / 1000 + (timerMillis % 1000 > 0 ? 1 : 0);
            case 2:
                return bonusMs / 1000 + (bonusMs % 1000 > 0 ? 1 : 0);
            case 3:
                return moneyLeft;
            case 4:
                return Level.placedCount;
            case 5:
                return Level.dismantledCount;
            case 6:
                if (confirmed)
                {
                    return 1;
                }
                return 0;
            default:
                return 0;
        }
    }

    private final void setVariable(int id, int value)
    {
        // Ids 0 to 2 are read-only. Ids 3 to 5 write the collected counters, which getVariable
        // does not return.
        switch (id)
        {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                this.collectedItems = value;
                return;
            case 4:
                collectedKeys = value;
                return;
            case 5:
                collectedCoins = value;
                break;
            default:
                break;
        }
    }

    /**
     * Only id 1 changes moneyLeft, and it refreshes the HUD; unknown ids are ignored.
     */
    private final void addVariable(int id, int delta)
    {
        switch (id)
        {
            case 1:
                moneyLeft += delta;
                setMenuType(-menuType);
                return;
            case 3:
                collectedItems += delta;
                return;
            case 4:
                collectedKeys += delta;
                return;
            case 5:
                collectedCoins += delta;
                break;
            default:
                break;
        }
    }

    /**
     * Record layout: levelSeed, testSeed, currentLevel; the piece count; per piece either -1 or id,
     * x, y; then Level.placedCount and Level.dismantledCount as shorts, moneyLeft and timerMillis.
     * loadBridge reads in this same order, so both must change together. Any exception ends the save without a report.
     */
    public final void saveBridge()
    {
        try
        {
            // Writes to autosaveSlot through HG's shared write stream.
            HG.openStore(autosaveSlot);
            HG.openWrite();
            HG.writeStream.writeInt(levelSeed);
            HG.writeStream.writeInt(testSeed);
            HG.writeStream.writeInt(currentLevel);
            int size = Level.sortedInstances.size();
            // The count includes lane pieces, each written as a single -1, so the reader
            // still finds count entries.
            HG.writeStream.writeInt(size);
            for (int i = 0; i < size; i++)
            {
                Level piece = (Level) Level.sortedInstances.elementAt(i);
                int inLane = 0;
                for (int n = 0; n < laneCount; n++)
                {
                    if (piece.typeIndex == Level.laneTypes[n])
                    {
                        inLane = 1;
                    }
                }
                if (inLane != 0)
                {
                    HG.writeStream.writeInt(-1);
                }
                else
                {
                    HG.writeStream.writeInt(piece.typeIndex);
                    HG.writeStream.writeInt(piece.pixelX);
                    HG.writeStream.writeInt(piece.pixelY);
                }
            }
            HG.writeStream.writeShort(Level.placedCount);
            HG.writeStream.writeShort(Level.dismantledCount);
            HG.writeStream.writeInt(moneyLeft);
            HG.writeStream.writeInt(timerMillis);
            HG.commitSlot(autosaveSlot);
            HG.byteOut = null;
            // After the commit, HG's stream fields are cleared and slotSaved is reset, so
            // saveToSlot is needed again.
            HG.writeStream = null;
            HG.byteIn = null;
            HG.inStream = null;
            slotSaved = false;
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    public final void loadBridge(int slot)
    {
        // A missing slot returns without loading anything.
        if (!HG.hasSlot(slot))
        {
            return;
        }
        try
        {
            HG.openSlot(slot);
            levelSeed = HG.inStream.readInt();
            testSeed = HG.inStream.readInt();
            currentLevel = HG.inStream.readInt();
            // The level restored from the record also becomes the checkpoint.
            checkpointLevel = currentLevel;
            // The level loads first and its pieces outside the lanes are then removed. Only the
            // saved entries respawn those.
            loadLevel(currentLevel, true);
            // drop every piece outside the lanes; the saved ones are recreated below
            for (int i = 0; i < Level.sortedInstances.size(); i++)
            {
                Level piece = (Level) Level.sortedInstances.elementAt(i);
                int inLane = 0;
                for (int n = 0; n < laneCount; n++)
                {
                    if (piece.typeIndex == Level.laneTypes[n])
                    {
                        inLane = 1;
                    }
                }
                if (inLane == 0)
                {
                    piece.removeFromGrid();
                    piece.unregister();
                    // Steps back so the piece that shifts into slot i after the removal is checked
                    // too.
                    i--;
                }
            }
            int count = HG.inStream.readInt();
            for (int i = 0; i < count; i++)
            {
                int id;
                // -1 marks a lane piece that was kept through the reload, so nothing more is
                // read or spawned for it.
                if ((id = HG.inStream.readInt()) != -1)
                {
                    int x = HG.inStream.readInt();
                    int y = HG.inStream.readInt();
                    new Level(id, x, y, false).insertSorted();
                }
            }
            Level.placedCount = HG.inStream.readShort();
            Level.dismantledCount = HG.inStream.readShort();
            moneyLeft = HG.inStream.readInt();
            timerMillis = HG.inStream.readInt();
            Level.linksBuilt = false;
            // Blocks here until fillLanes reports true.
            while (!getInstance().fillLanes()) {}
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        HG.byteOut = null;
        HG.writeStream = null;
        HG.byteIn = null;
        HG.inStream = null;
    }

    /**
     * Slots 4 to 8 map to slotLevels 0 to 4, so slot 6 stores its level in slotLevels[2]. The slot
     * receives a byte copy of the autosave record, so it only holds current progress if
     * saveBridge ran first.
     */
    public final void saveToSlot(int slot)
    {
        HG.openStore(slot);
        // The slot number must be between 4 and 8 to index slotLevels.
        slotLevels[slot - 4] = (byte) currentLevel;
        saveData();
        HG.writeRecord(slot, HG.readRecord(autosaveSlot));
        slotSaved = true;
    }

    public static final void spawnEffect(int type, int x, int y)
    {
        // Type 0 marks a free slot, so it is never spawned.
        if (type == 0)
        {
            return;
        }
        synchronized (particleType)
        {
            particleType[nextParticle] = (byte) type;
            particleX[nextParticle] = (short) x;
            particleY[nextParticle] = (short) y;
            // Each slot creates its animation once and reuses it. Types 6, 7 and 11 to 14 get an
            // animation id and 500 ms of life, and 14 also plays sound 20 outside the viewer.
            if (particleAnims[nextParticle] == null)
            {
                particleAnims[nextParticle] = HG.createAnim(-1);
            }
            switch (type)
            {
                case 6:
                    HG.setAnim(particleAnims[nextParticle], 76);
                    particleLife[nextParticle] = 500;
                    break;
                case 7:
                    HG.setAnim(particleAnims[nextParticle], 79);
                    particleLife[nextParticle] = 500;
                    break;
                case 11:
                    HG.setAnim(particleAnims[nextParticle], 77);
                    particleLife[nextParticle] = 500;
                    break;
                case 12:
                    HG.setAnim(particleAnims[nextParticle], 78);
                    particleLife[nextParticle] = 500;
                    break;
                case 13:
                    HG.setAnim(particleAnims[nextParticle], 80);
                    particleLife[nextParticle] = 500;
                    break;
                case 14:
                    if (gameState != 102)
                    {
                        HG.playSound(20);
                    }
                    HG.setAnim(particleAnims[nextParticle], 77);
                    particleLife[nextParticle] = 500;
                    break;
                default:
                    break;
            }
            nextParticle = (nextParticle + 1) % particleType.length;
        }
    }

    public static final void spawnDebris(int type, int x, int y, short spriteId, short spriteFrame, int velX)
    {
        if (type == 0)
        {
            return;
        }
        synchronized (particleType)
        {
            particleType[nextParticle] = (byte) type;
            particleX[nextParticle] = (short) x;
            particleY[nextParticle] = (short) y;
            if (particleAnims[nextParticle] == null)
            {
                particleAnims[nextParticle] = HG.createAnim(spriteId);
            }
            switch (type)
            {
                // Type 8 is stored as 9 and thrown upward with a random sideways speed. Types 10
                // and 15 take velX and a slight random lift, and they start a shake of at least 2.
                // Debris lives until it lands or falls off the screen.
                case 8:
                    particleType[nextParticle] = 9;
                    HG.setAnim(particleAnims[nextParticle], 75);
                    particleAnims[nextParticle][2] = spriteId;
                    particleAnims[nextParticle][3] = spriteFrame;
                    particleLife[nextParticle] = 32767;
                    particleVelX[nextParticle] = (byte) HG.randomRange(-5, 5, true);
                    particleVelY[nextParticle] = (byte) -HG.randomInt(10, true);
                    break;
                case 10:
                case 15:
                    particleAnims[nextParticle][2] = spriteId;
                    particleAnims[nextParticle][3] = spriteFrame;
                    HG.setAnim(particleAnims[nextParticle], -1);
                    particleLife[nextParticle] = 32767;
                    particleVelX[nextParticle] = (byte) velX;
                    particleVelY[nextParticle] = (byte) HG.randomRange(-2, 0, true);
                    shakeAmount = Math.max(shakeAmount, 2);
                    break;
                default:
                    break;
            }
            nextParticle = (nextParticle + 1) % particleType.length;
        }
    }

    public static final void updateParticles()
    {
        synchronized (particleType)
        {
            for (int i = 0; i < particleType.length; i++)
            {
                if (particleType[i] != 0)
                {
                    // Life drops by 80 per tick, so 500 ms lasts seven ticks (20 is left after
                    // six).
                    particleLife[i] -= 80;
                    if (particleLife[i] < 0)
                    {
                        particleLife[i] = 0;
                        particleType[i] = 0;
                    }
                    else
                    {
                        if (baseYStep != 0)
                        {
                            particleY[i] += baseYStep;
                        }
                        HG.updateAnim(particleAnims[i]);
                        switch (particleType[i])
                        {
                            case 8:
                            case 9:
                                particleX[i] += particleVelX[i];
                                particleY[i] += particleVelY[i];
                                // Falling types gain one pixel per tick of downward speed and are
                                // freed when below the screen or touching ground.
                                if (frameCount % 1 == 0 || particleVelY[i] < 0)
                                {
                                    particleVelY[i]++;
                                }
                                if (particleY[i] <= screenHeight && !Level.hitsGround(particleX[i] + 6, particleY[i], false))
                                {
                                    break;
                                }
                                particleType[i] = 0;
                                break;
                            case 10:
                                particleX[i] += particleVelX[i];
                                particleY[i] += particleVelY[i];
                                if (frameCount % 1 == 0 || particleVelY[i] < 0)
                                {
                                    particleVelY[i]++;
                                }
                                if (particleY[i] <= screenHeight && !Level.hitsGround(particleX[i] + HG.spriteInfo[954] / 2, particleY[i], true))
                                {
                                    break;
                                }
                                particleType[i] = 0;
                                break;
                            case 15:
                                particleY[i] += particleVelY[i];
                                if (frameCount % 1 == 0 || particleVelY[i] < 0)
                                {
                                    particleVelY[i]++;
                                }
                                // drifts sideways only every fourth tick
                                if ((32767 - particleLife[i]) % 320 == 0)
                                {
                                    particleX[i] += particleVelX[i];
                                }
                                if (particleY[i] <= screenHeight && !Level.hitsGround(particleX[i] + HG.spriteInfo[954] / 2, particleY[i], true))
                                {
                                    break;
                                }
                                particleType[i] = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * With allButVehicleDebris every live type except 10, 14 and 15 is drawn, and without it only
     * those three, the vehicle debris. Across both calls, each live particle is drawn exactly once.
     */
    public final void drawParticles(Graphics graphics, boolean allButVehicleDebris)
    {
        synchronized (particleType)
        {
            for (int i = 0; i < particleType.length; i++)
            {
                if (allButVehicleDebris)
                {
                    switch (particleType[i])
                    {
                        case 0:
                        case 10:
                        case 14:
                        case 15:
                            break;
                        default:
                            HG.drawAnim(graphics, particleAnims[i], particleX[i], particleY[i]);
                            break;
                    }
                }
                else
                {
                    switch (particleType[i])
                    {
                        case 10:
                        case 14:
                        case 15:
                            HG.drawAnim(graphics, particleAnims[i], particleX[i], particleY[i]);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Queues a critter on a lane column; if the column already holds one, that one is cleared instead
    public static final void spawnCritter(int kind, int column, int lane) {
        if (kind <= -1) {
            return;
        }
        // Shares its lock with drawCritters, so the paint thread never sees a half-filled entry.
        synchronized (critterKinds) {
            if (!removeCritters(column)) {
                critterKinds[nextCritter] = (byte) kind;
                critterColumns[nextCritter] = (short) column;
                critterLanes[nextCritter] = (byte) lane;
                if (critterAnims[nextCritter] == null) {
                    critterAnims[nextCritter] = HG.createAnim(-1);
                }
                // The animation is 0x57 + kind. A dust effect (type 6) marks the spawn at the
                // critter's spot, with sound 0x16.
                HG.setAnim(critterAnims[nextCritter], 0x57 + kind);
                spawnEffect(0x06, column * 12, baseY - rowCount * 12 + Level.laneRows[lane] * 12 + HG.spriteInfo[HG.frameTable[0x57 + kind][0] * 10 + 0x07]);
                HG.playSound(0x16);
                nextCritter = (nextCritter + 1) % critterKinds.length;
            }
        }
    }

    public static final boolean removeCritters(int column) {
        boolean found = false;
        // Each critter found in the column leaves with the same dust and sound as a spawn.
        for (int i = 0; i < critterKinds.length; i++) {
            if (critterKinds[i] != -1 && critterColumns[i] == column) {
                spawnEffect(0x06, column * 12, baseY - rowCount * 12 + Level.laneRows[critterLanes[i]] * 12 + HG.spriteInfo[HG.frameTable[0x57 + critterKinds[i]][0] * 10 + 0x07]);
                HG.playSound(0x16);
                critterKinds[i] = -1;
                found = true;
            }
        }
        return found;
    }

    public static final void removeAllCritters() {
        for (int i = 0; i < critterKinds.length; i++) {
            if (critterKinds[i] != -1) {
                spawnEffect(0x06, critterColumns[i] * 12, baseY - rowCount * 12 + Level.laneRows[critterLanes[i]] * 12 + HG.spriteInfo[HG.frameTable[0x57 + critterKinds[i]][0] * 10 + 0x07]);
                critterKinds[i] = -1;
                HG.playSound(0x16);
            }
        }
    }

    public final void updateCritters() {
        // Critters are cleared whenever the camera follows notes or glides (modes 2 and 4), while
        // a special card is held, while confirming go, and while notes run.
        if (cameraMode == 0x04 || cameraMode == 0x02) {
            removeAllCritters();
            return;
        } else if (actionMode == 0x03 && (heldType == -2 || heldType == -3)) {
            removeAllCritters();
            return;
        } else if (actionMode == 0x06) {
            removeAllCritters();
            return;
        }
        if (Note.enabled) {
            removeAllCritters();
            return;
        }
        for (int i = 0; i < critterKinds.length; i++) {
            if (critterKinds[i] != -1) {
                HG.updateAnim(critterAnims[i]);
            }
        }
        // A spawn is tried every 70 ticks (5.6 s at 80 ms), at a random column and lane with a
        // random kind from 0 to 4.
        if ((animFrame % 70) != 0) {
            return;
        }

        int column = HG.randomInt(topTiles.length, false);
        int lane = HG.randomInt(laneCount, false);
        // A spawn needs a lane piece at the chosen spot and a value of -1 at row rowCount -
        // laneRows[lane] - 2 of that map column. Otherwise this tick is skipped.
        if (lanePieces[lane][column] == null || topTiles[column][rowCount - Level.laneRows[lane] - 2] != -1) {
            return;
        }

        spawnCritter(HG.randomInt(5, false), column, lane);
    }

    public final void drawCritters(Graphics g) {
        synchronized (critterKinds) {
            for (int i = 0; i < critterKinds.length; i++) {
                if (critterKinds[i] != -1) {
                    // Critters stand at their column times 12 on their lane's row, measured from
                    // the board top.
                    HG.drawAnim(g, critterAnims[i], critterColumns[i] * 12, baseY - rowCount * 12 + Level.laneRows[critterLanes[i]] * 12);
                }
            }
        }
    }

    /**
     * decorationSprites holds the frame index, with -1 for a free slot. decorationX and decorationY are the
     * horizontal and vertical offsets inside the area, so dx moves decorationX.
     */
    public final void moveDecorations(int dx, int dy) {
        for (int i = 0; i < 0x05; i++) {
            if (decorationSprites[i] != -1) {
                decorationX[i] += dx;
                decorationY[i] += dy;

                // Entry 4 of a frame's 10-value record is used as its width. A decoration is freed
                // once it is fully past the left edge or beyond the area width decorationWidth.
                if (decorationX[i] < -HG.spriteInfo[decorationSprites[i] * 10 + 4]) {
                    decorationSprites[i] = -1;
                } else if (decorationX[i] > decorationWidth) {
                    decorationSprites[i] = -1;
                }
            }
        }
    }

    public final void drawDecorations(Graphics g, int startX, int startY) {
        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        // Clips to the area so decorations entering from an edge are cut off. The caller's clip is
        // restored afterwards.
        g.setClip(startX, startY, decorationWidth, decorationHeight);
        for (int i = 0; i < 0x05; ++i) {
            if (decorationSprites[i] != -1) {
                HG.drawSprite(g, decorationX[i] + startX, decorationY[i] + startY, decorationSprites[i], 0);
            }
        }
        g.setClip(x, y, w, h);
    }

    public final void refillDecorations() {
        for (int i = 0; i < 0x05; i++) {
            if (decorationSprites[i] == -1) {
                // Frames 170 to 174 are chosen at random.
                decorationSprites[i] = (short) (170 + HG.randomInt(0x05, false));
                // A refilled decoration starts either just off the left edge or at the right edge.
                decorationX[i] = (short) (HG.randomFlag(false) ? -HG.spriteInfo[decorationSprites[i] * 10 + 4] : decorationWidth);
                decorationY[i] = (short) HG.randomRange(-HG.spriteInfo[decorationSprites[i] * 10 + 5], decorationHeight, false);
            }
        }
    }

    public final void setDecorationArea(int areaWidth, int areaHeight) {
        // Decorations are re-scattered only when the size really changes, so repeated calls keep their
        // positions.
        if (decorationWidth == areaWidth && decorationHeight == areaHeight) {
            return;
        }
        decorationWidth = (short) areaWidth;
        decorationHeight = (short) areaHeight;
        for (int i = 0; i < 0x05; i++) {
            // Every slot gets a new random frame from 170 to 174.
            decorationSprites[i] = (short) (170 + HG.randomInt(0x05, false));
            // Unlike refillDecorations, this spreads every decoration across the whole area at once.
            decorationX[i] = (short) (HG.randomRange(-HG.spriteInfo[decorationSprites[i] * 10 + 4], decorationWidth, false));
            decorationY[i] = (short) (HG.randomRange(0, decorationHeight - HG.spriteInfo[decorationSprites[i] * 10 + 5], false));
        }
    }

    public final void drawScenery(Graphics g) {
        for (int i = 0; i < 0x03; ++i) {
            // Parallax: x moves by 150% of cameraX and y by half of cameraY. For example, cameraX
            // 20 shifts x by 30.
            HG.drawSprite(g, sceneryX[i] - cameraX * 0x96 / 100, baseY + cameraY / 0x02, scenerySprites[i], 0);
        }
    }

    public final void layoutScenery(int width) {
        // One random value picks all three sprites, staggered by i: levelType 0 uses 106 to 109, 1
        // uses 124 to 126 and 2 uses 114 to 116.
        int rng = HG.nextRandom(true);
        for (int i = 0; i < 0x03; i++) {
            switch (levelType) {
                case 0:
                    // Math.abs is needed because the random value can be negative and % keeps its
                    // sign. For other levelType values, scenerySprites is left unchanged.
                    scenerySprites[i] = (short) (106 + Math.abs((rng + i) % 0x04));
                    break;

                case 1:
                    scenerySprites[i] = (short) (124 + Math.abs((rng + i) % 0x03));
                    break;

                case 2:
                    scenerySprites[i] = (short) (114 + Math.abs((rng + i) % 0x03));
                    break;
            }

            // Each scenery sprite is placed in its own third of the width. With width 360, the ranges are
            // 0–120, 120–240 and 240–360.
            sceneryX[i] = (short) (HG.randomRange(i * width / 0x03, (i + 1) * width / 0x03, true));
        }
    }

    private final void clearEffects() {
        // Frees every particle and critter slot. The animation arrays stay for reuse.
        for (int i = 0; i < particleType.length; i++) {
            particleType[i] = 0;
        }
        for (int i = 0; i < critterKinds.length; i++) {
            critterKinds[i] = -1;
        }
    }

    public final void resetCounters() {
        // Clears the run counters and the won flag.
        counterC = 0;
        counterD = 0;
        counterB = 0;
        bonusMs = 0;
        levelWon = false;
    }

    public final void startLevel() {
        // bridgeSlot -1 starts from scratch, with the timer cleared and moneyLeft taken from
        // budget. Otherwise the current moneyLeft carries over into shownMoney.
        if (bridgeSlot == -1) {
            timerMillis = 0;
            moneyLeft = budget;
            shownMoney = 0;
        } else {
            shownMoney = moneyLeft;
        }
        Audio.structureHeld = true;
        counterC = 0;
        counterD = 0;
        counterB = 0;
        bonusMs = 0;
        shownSeconds = -1;
        reset();
        clearEffects();
        initView();
        // With a restored bridge or in gameMode 1 the script registers are only cleared (-1) and
        // play starts in cursor state 2. Otherwise script 0 starts and runs its first steps at
        // once.
        if (levelScripts != null) {
            if (bridgeSlot != -1 || gameMode == 1) {
                startScript(scriptState, -0x01);
            } else {
                startScript(scriptState, 0);
                runScript(scriptState);
            }
        }
        setMenuType(1);
        if (bridgeSlot != -1 || gameMode == 1) {
            setState(2);
        }
        leftSoftKeyIcon = -1;
        previousLeftSoftKeyIcon = -1;
        // The scenery spans 1.5 times the level width, matching its 150% scroll in drawScenery.
        layoutScenery(topTiles.length * 12 * 3 / 2);
        resetKeys();
        clearGroupState();
    }

    public final void startViewer() {
        reset();
        int temp = Math.min(screenHeight, rowCount * 12);
        // The board is centred vertically: a 320 px screen with 20 rows (240 px) gives baseY 279.
        baseY = screenHeight - ((screenHeight - temp) >> 1) - 0x01;
        clearEffects();
        initView();
        // Camera mode 5 leaves the camera to the player, replayMode 2 holds frames until a button
        // is chosen, and the button bar (state 8) opens.
        cameraMode = 5;
        replayMode = 2;
        setMenuType(2);
        setState(8);
        layoutScenery(topTiles.length * 12 * 3 / 2);
        Audio.resetTest();
        resetKeys();
        clearGroupState();
    }

    private final void advanceElapsed() {
        // The timer stops while the camera glides, sweeps or follows notes.
        if (cameraMode == 0) {
            // Adds 80 per call, and only while cameraMode is 0.
            timerMillis += 80;
        }
    }

    /**
     * Reads fields in exactly the order saveData writes them; any change to one must be mirrored
     * in the other. newAchievements is not stored. If the stream holds 4-byte ints and 8-byte longs, the
     * record is 84 bytes: 48 for the numeric fields, then 30, 5 and 1 byte.
     */
    public final void loadData() {
        try {
            // Progress lives in record slot 1. Errors are ignored, leaving whatever values were
            // already set.
            if (HG.hasSlot(1)) {
                HG.openSlot(1);
                lastOpenLevel = HG.inStream.readInt();
                beatenLevels = HG.inStream.readLong();
                unlockedGroups = HG.inStream.readLong();
                achievements = HG.inStream.readInt();
                firstTryLevels = HG.inStream.readInt();
                underMinuteLevels = HG.inStream.readInt();
                fallenCars = HG.inStream.readInt();
                fallenKind4 = HG.inStream.readInt();
                fallenTrains = HG.inStream.readInt();
                fourthCounter = HG.inStream.readInt();
                for (int i = 0; i < levelResults.length; i++) {
                    levelResults[i] = HG.inStream.readByte();
                }
                for (int i = 0; i < slotLevels.length; i++) {
                    slotLevels[i] = HG.inStream.readByte();
                }
                viewerHelpSeen = HG.inStream.readByte() == 1;
                HG.byteOut = null;
                HG.writeStream = null;
                HG.byteIn = null;
                HG.inStream = null;
            } else {
                for (int i = 0; i < levelResults.length; i++) {
                    // Result 3 (untried) is the starting result of every level in a fresh record.
                    levelResults[i] = 3;
                }
                achievements = 0;
                newAchievements = 0;
                firstTryLevels = 0;
                underMinuteLevels = 0;
                fallenCars = 0;
                fallenKind4 = 0;
                fallenTrains = 0;
                fourthCounter = 0;
                HG.saveCount = 0;
                // first run: store the defaults
                saveData();
            }
        } catch (Exception e) {
        }
    }

    public final void saveData() {
        // Nothing is written while currentLevel is above 30.
        if (currentLevel > 30) {
            return;
        }
        try {
            HG.openWrite();
            HG.writeStream.writeInt(lastOpenLevel);
            HG.writeStream.writeLong(beatenLevels);
            HG.writeStream.writeLong(unlockedGroups);
            HG.writeStream.writeInt(achievements);
            HG.writeStream.writeInt(firstTryLevels);
            HG.writeStream.writeInt(underMinuteLevels);
            HG.writeStream.writeInt(fallenCars);
            HG.writeStream.writeInt(fallenKind4);
            HG.writeStream.writeInt(fallenTrains);
            HG.writeStream.writeInt(fourthCounter);
            for (int i = 0; i < levelResults.length; i++) {
                HG.writeStream.writeByte(levelResults[i]);
            }
            for (int i = 0; i < slotLevels.length; i++) {
                HG.writeStream.writeByte(slotLevels[i]);
            }
            if (viewerHelpSeen) {
                HG.writeStream.writeByte(1);
            } else {
                HG.writeStream.writeByte(0);
            }
            HG.commitSlot(1);
            HG.byteOut = null;
            HG.writeStream = null;
            HG.byteIn = null;
            HG.inStream = null;
        } catch (Exception e) {
        }
    }

    // With -1 only reports whether new entries would be unlocked; otherwise marks level beaten and unlocks them
    public static final boolean markUnlocked(int level) {
        if (level == -1) {
            // For -1, the flags of the current level are checked against the stored mask without
            // changing it.
            long groups = unlockedGroups;
            for (int i = 0; i < Level.typeData.length; i++) {
                if (((Level.typeData[i][0] & 0x400) != 0)) {
                    groups |= (((long) 1) << Level.typeData[i][9]);
                }
            }
            if (groups != unlockedGroups) {
                return true;
            } else {
                return false;
            }
        } else {
            // Level numbers from 0 to 63 each have their own bit in the long.
            beatenLevels |= (((long) 1) << level);
            for (int i = 0; i < Level.typeData.length; i++) {
                if (((Level.typeData[i][0] & 0x400) != 0)) {
                    unlockedGroups |= (((long) 1) << Level.typeData[i][9]);
                }
            }
            return false;
        }
    }

    /**
     * Raises bits in newAchievements for each threshold reached, merges them into achievements and
     * saves. It returns true while any new bit is pending. Bits 0 to 4 count beaten levels (1, 5,
     * 10, 20, 30), 10 is first tries, 11 under a minute, 12 to 14 best ratings, 15 cost over 1000,
     * 16 time over 600 s, 5 to 9 the fallen counters, 17 the cheat flag and 18 fourthCounter.
     */
    public final boolean checkAchievements(int levelIndex, int seconds, int cost, int rating, boolean levelComplete, boolean updateResults) {
        if (updateResults) {
            if (levelComplete) {
                // Counts the completion just made plus every level whose result is below 3. For
                // example, four such levels give 5, which meets the second threshold but not the
                // third.
                int beatenCount = 1;
                for (int i = 0; i < levelResults.length; i++) {
                    if (levelResults[i] < 3) {
                        beatenCount++;
                    }
                }
                // Each bonus bit is raised only if the same bit is not yet in achievements, so a
                // bonus is reported once and then stays recorded in the save.
                if (beatenCount >= 1 && (achievements >> 0 & 0x1) == 0) {
                    newAchievements |= 0x1;
                }
                if (beatenCount >= 5 && (achievements >> 1 & 0x1) == 0) {
                    newAchievements |= 0x2;
                }
                if (beatenCount >= 10 && (achievements >> 2 & 0x1) == 0) {
                    newAchievements |= 0x4;
                }
                if (beatenCount >= 20 && (achievements >> 3 & 0x1) == 0) {
                    newAchievements |= 0x8;
                }
                if (beatenCount >= 30 && (achievements >> 4 & 0x1) == 0) {
                    newAchievements |= 0x10;
                }
                if (levelResults[levelIndex] == 3) {
                    // firstTryLevels and underMinuteLevels hold one bit per level in an int, so levelIndex
                    // must stay below 32; levelResults also limits it to below 30.
                    firstTryLevels |= (1 << levelIndex);
                    int firstTryCount = 0;
                    for (int i = 0; i < 32; i++) {
                        if (((firstTryLevels >> i) & 1) == 1) {
                            firstTryCount++;
                        }
                    }
                    if (firstTryCount >= 10 && (achievements >> 10 & 0x1) == 0) {
                        newAchievements |= 0x400;
                    }
                }
                if (seconds < 60) {
                    underMinuteLevels |= (1 << levelIndex);
                    int quickCount = 0;
                    for (int i = 0; i < 32; i++) {
                        if (((underMinuteLevels >> i) & 1) == 1) {
                            quickCount++;
                        }
                    }
                    if (quickCount >= 15 && (achievements >> 11 & 0x1) == 0) {
                        newAchievements |= 0x800;
                    }
                }
                if (rating == 0) {
                    int bestRatingCount = 0;
                    for (int i = 0; i < levelResults.length; i++) {
                        if (levelResults[i] == 0) {
                            bestRatingCount++;
                        }
                        // The level just finished counts once more when it reached rating 0 but
                        // its stored result is not yet 0.
                        if (i == levelIndex && levelResults[i] != 0 && rating == 0) {
                            bestRatingCount++;
                        }
                    }
                    if (bestRatingCount >= 10
                            && (achievements >> 12 & 0x1) == 0) {
                        newAchievements |= 0x1000;
                    }
                    if (bestRatingCount >= 20
                            && (achievements >> 13 & 0x1) == 0) {
                        newAchievements |= 0x2000;
                    }
                    if (bestRatingCount >= 30
                            && (achievements >> 14 & 0x1) == 0) {
                        newAchievements |= 0x4000;
                    }
                }
            } else {
                // A failed attempt moves an untried level (result 3) to 4; any other result is
                // kept.
                if (levelResults[levelIndex] == 3) {
                    levelResults[levelIndex] = 4;
                }
            }

            if (seconds > 600
                    && (achievements >> 16 & 0x1) == 0) {
                newAchievements |= 0x10000;
            }

            if (cost > 1000
                    && (achievements >> 15 & 0x1) == 0) {
                newAchievements |= 0x8000;
            }
        }

        // These counter checks run even when updateResults is false.
        if (fallenCars >= 10 && (achievements >> 6 & 0x1) == 0) {
            newAchievements |= 0x40;
        }

        if (fallenKind4 >= 10 && (achievements >> 5 & 0x1) == 0) {
            newAchievements |= 0x20;
        }

        if (fourthCounter >= 10
                && (achievements >> 18 & 0x1) == 0) {
            newAchievements |= 0x40000;
        }

        if (fallenTrains >= 10 && (achievements >> 7 & 0x1) == 0) {
            newAchievements |= 0x80;
        }

        if (fallenTrains >= 25 && (achievements >> 8 & 0x1) == 0) {
            newAchievements |= 0x100;
        }

        if (fallenTrains >= 50 && (achievements >> 9 & 0x1) == 0) {
            newAchievements |= 0x200;
        }

        if (cheatUsed
                && (achievements >> 17 & 0x1) == 0) {
            newAchievements |= 0x20000;
            cheatUsed = false;
        }
        // newAchievements is never cleared in this method, so bits from earlier calls keep the result
        // true until it is reset elsewhere. The record is saved on every call.
        achievements |= newAchievements;
        saveData();
        if (newAchievements > 0) {
            return true;
        }
        return false;
    }

    public final boolean checkBonus() {
        // Only the fourthCounter bonus (bit 18) is checked. It merges and saves like
        // checkAchievements.
        if (fourthCounter >= 10
                && (achievements >> 18 & 0x1) == 0) {
            newAchievements |= 0x40000;
        }
        achievements |= newAchievements;
        saveData();
        if (newAchievements > 0) {
            return true;
        }
        return false;
    }

    public static final void onKeyEvent(int keyCode) {
        // Key 17 plays the pending note sound if there is one, and keys 9 and 10 play sound 6.
        if (keyCode == 17 && Note.pendingSound >= 0) {
            HG.playSound(Note.pendingSound);
        }
        if (keyCode == 9 || keyCode == 10) {
            HG.playSound(6);
        }
    }

    public GameCanvas(HG midlet) {
        game = midlet;
        // Full-screen mode is set before the size is read, so screenWidth and screenHeight cover
        // the whole display.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        instance = this;
    }

    public final void paint(Graphics graphics) {
        // While isSuspended is set, only the pause text is drawn. Without text 302, the flag is
        // dropped and this frame draws nothing.
        if (isSuspended) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(colors[3]);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (HG.getText(302) != null) {
                String s = new StringBuffer().append(HG.getText(302)).append(' ').append(HG.getText(38)).toString();
                graphics.setFont(fonts[3]);
                graphics.setColor(colors[0]);
                int lineHeight = HG.getFontHeight(3);
                // Options 28 are 4, 8 and 0x10: centred, vertically centred and scrolling when too
                // wide. Text 301 is drawn above the middle and 302 plus 38 below it.
                setText(HG.getText(301), 8, screenWidth, lineHeight, 3, 28);
                drawScrollingText(8, 0, screenHeight / 2 - 3 - lineHeight, colors[0], colors[0], graphics);
                setText(s, 9, screenWidth, lineHeight, 3, 28);
                drawScrollingText(9, 0, screenHeight / 2 + 3 + 15, colors[0], colors[0], graphics);
                return;
            }
            isSuspended = false;
            return;
        }
        if (!HG.interrupted) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // blinkFast flips every frame and blinkSlow every second frame, giving two blink rates.
            blinkFast = !blinkFast;
            if (blinkFast) {
                blinkSlow = !blinkSlow;
            }
            switch (gameState) {
                case -2:
                    // loading screen with a progress bar
                    if (HG.loading && loadThread != null && HG.getText(260) != null) {
                        int percent;
                        // Progress is capped at 100. The bar fills (half width - 3) * percent /
                        // 100, so a 240 px screen at 50% fills 58 px.
                        if ((percent = LoadThread.loadProgress) > 100) {
                            percent = 100;
                        }
                        if (backgroundImage != null) {
                            graphics.setColor(splashBackground);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
                            graphics.setColor(colors[3]);
                            int cursorX = screenWidth >> 1;
                            int textY = (screenHeight + backgroundImage.getHeight() >> 1) + (screenHeight >> 4 >> 1);
                            try {
                                if (fonts != null) {
                                    graphics.setFont(fonts[1]);
                                    graphics.drawString(HG.getText(260), cursorX, textY, 17);
                                    int barY = textY + HG.getFontHeight(1);
                                    graphics.drawRect(cursorX - (screenWidth >> 1) / 2, barY, screenWidth >> 1, screenHeight >> 4);
                                    graphics.fillRect(cursorX + 2 - (screenWidth >> 1) / 2, barY + 2, ((screenWidth >> 1) - 3) * percent / 100,
                                            (screenHeight >> 4) - 3);
                                }
                                return;
                            } catch (Exception e) {
                                return;
                            }
                        }
                        graphics.setColor(colors[3]);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        // Without an image, the text and bar appear only once more than 500 animTick
                        // units have passed since screenChangeTime. Until then the screen stays blank.
                        if (animTick - this.screenChangeTime > 500) {
                            graphics.setColor(colors[0]);
                            int cursorX = screenWidth / 2;
                            int textY = screenHeight / 2 - HG.getFontHeight(1);
                            try {
                                if (fonts != null) {
                                    graphics.setFont(fonts[1]);
                                    graphics.drawString(HG.getText(260), cursorX, textY, 17);
                                }
                            } catch (Exception e) {}
                            int barY = textY + HG.getFontHeight(1);
                            graphics.drawRect(cursorX - (screenWidth >> 1) / 2, barY, screenWidth >> 1, screenHeight >> 4);
                            graphics.fillRect(cursorX + 2 - (screenWidth >> 1) / 2, barY + 2, ((screenWidth >> 1) - 3) * percent / 100,
                                    (screenHeight >> 4) - 3);
                            return;
                        }
                    }
                    break;
                case -1:
                    return;
                case 3:
                    if (backgroundImage != null) {
                        graphics.setColor(splashBackground);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
                        return;
                    }
                    break;
                case 101:
                    // Play, viewer and end-of-run screens draw the scene, except on the first
                    // frame after a load.
                    if (!levelJustLoaded) {
                        render(graphics);
                        return;
                    }
                    break;
                case 102:
                    if (!levelJustLoaded) {
                        render(graphics);
                        return;
                    }
                    break;
                case 103:
                    if (!levelJustLoaded) {
                        render(graphics);
                        return;
                    }
                    break;
                case 104:
                    paintByState(graphics);
                    return;
                case 110:
                    // The results screen shows the results page after a win and the text panel
                    // after a loss.
                    paintByState(graphics);
                    // While levelWon is set, the message replaces the interface layer.
                    if (levelWon) {
                        drawResults(graphics);
                        return;
                    }
                    drawTextPanel(graphics);
                    return;
                case 120:
                case 121:
                case 122:
                case 123:
                    render(graphics);
                    paintByState(graphics);
                    drawTextPanel(graphics);
                    drawMessages(graphics);
                    return;
                case 150:
                    render(graphics);
                    paintByState(graphics);
                    drawTextPanel(graphics);
                    return;
                default:
                    graphics.setColor(colors[3]);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    return;
            }
        } else {
            HG.paintInterrupted(graphics);
        }
    }

    public final void hideNotify() {
        // Pauses only after at least two frames and outside states 3, 1 and -2. isSuspended makes
        // paint show the pause text.
        if (gameState != 3 && gameState != 1 && gameState != -2 && frameCount >= 2) {
            isSuspended = true;
            handlePause();
        }
    }

    public final void showNotify() {}

    public final void resume() {
        // Input is cleared so the key that resumed is not also seen by the game.
        clearGroupState();
        resetKeys();
        if (isSuspended) {
            isSuspended = false;
            HG.resumeGame();
            return;
        }
        if (paused) {
            paused = false;
            HG.interrupted = false;
        }
    }

    public final void handlePause() {
        if (gameState != 3 && gameState != 1 && gameState != -2) {
            if (frameCount >= 2) {
                if (isSuspended) {
                    // With option 2 on, or with none of options 1, 2 and 5, every sound stops;
                    // with option 1 or 5 alone, the music is kept to resume.
                    if (HG.hasFlag(1) || HG.hasFlag(2) || HG.hasFlag(5)) {
                        if (HG.hasFlag(2)) HG.stopMusic();
                        else {
                            HG.suspendMusic();
                        }
                    } else {
                        HG.stopMusic();
                    }
                } else if (paused) {
                    if (HG.hasFlag(2)) {
                        HG.stopMusic();
                    }
                    HG.menuStack.removeAllElements();
                    HG.showMenu(8);
                    HG.menuActive = true;
                }
            }
        }
    }

    public final void run() {
        // The measured gap covers the previous frame's work and the wait for this call.
        frameDelta = System.currentTimeMillis() - frameStart;

        // Keep each frame at least 80 ms long.
        if (frameDelta < 80L) {
            try {
                Thread.sleep(80L - frameDelta);
            } catch (Exception e) {
            }
            frameDelta = 80L;
        }
        frameStart = System.currentTimeMillis();

        if (running) {
            frameCount++;

            // Input is handled before tick, so a press acts in the same frame's update.
            dispatchInput();

            // Ticks only when neither suspended nor paused, except state 4, which ticks regardless.
            if (!(isSuspended || paused) || gameState == 4) {
                tick();
            }

            // HG updates run every frame, even while paused.
            HG.updateAll();
            // A gap of more than three seconds between frames means the app was suspended.
            if (0L < lastTime && !isSuspended && gameState != -2 && System.currentTimeMillis() - lastTime > 3000L) {
                // Set before handlePause so that it takes its isSuspended branch.
                isSuspended = true;
                handlePause();
            }
            lastTime = System.currentTimeMillis();

            Thread.yield();
        }
        // Repaint and rescheduling happen even when running is false. Under MIDP, callSerially
        // runs this after pending repaints have been serviced.
        repaint();

        Display.getDisplay(game).callSerially(this);
    }

    public final void sizeChanged(int width, int height) {
        // Only the stored size changes. baseY, camera limits and layout keep their old values
        // until reset and initView run again.
        screenWidth = width;
        screenHeight = height;
    }

    // Each object takes ten ints in objectData: slot 8 holds its kind, slot 9 its enabled flag.
    public final boolean setScreen(int type) {
        // Every object is disabled first, then kinds 18 and 20 are always enabled. Type 1 runs the
        // first-time load (progress in 5% steps) and falls through to the menu setup of 2 and 5.
        // Types 101 and 102 enable play kinds, load the level or bridge, then enable the kinds for
        // levelType.
        int i;
        i = HG.objects.length;
        while (--i >= 0) HG.objectData[i * 10 + 9] = 0;

        i = HG.objects.length;
        while (--i >= 0) if (HG.objectData[i * 10 + 8] == 18) HG.objectData[i * 10 + 9] = 1;
        i = HG.objects.length;
        while (--i >= 0) if (HG.objectData[i * 10 + 8] == 20) HG.objectData[i * 10 + 9] = 1;

        switch (type) {
            case 1:
                LoadThread.loadProgress = 0;
                LoadThread.loadProgress += 5;
                HG.init();
                String locale;
                // The locale is upper-cased when present, and null is passed on unchanged.
                if ((locale = System.getProperty("microedition.locale")) != null) {
                    locale = locale.toUpperCase();
                }
                HG.setLocale(locale);
                HG.flags[0] = true;
                HG.loadAssets();
                LoadThread.loadProgress += 5;
                LoadThread.loadProgress += 5;
                readHeader();
                HG.finishLoad();
                LoadThread.loadProgress += 5;

            case 2:
            case 5:
                unloadLevel();
                // Each index is object number times 10 plus 9, the enabled slot: 1499 enables
                // object 149.
                HG.objectData[1499] = 1;
                HG.objectData[1509] = 1;
                HG.objectData[609] = 1;
                HG.objectData[229] = 1;
                HG.objectData[309] = 1;
                HG.objectData[449] = 1;
                HG.objectData[799] = 1;
                HG.objectData[839] = 1;
                HG.objectData[1009] = 1;
                HG.objectData[1649] = 1;
                HG.objectData[2039] = 1;
                HG.objectData[1859] = 1;
                break;

            case 101:
            case 102:
                i = HG.objects.length;
                while (--i >= 0) if (HG.objectData[i * 10 + 8] == 16) HG.objectData[i * 10 + 9] = 1;
                i = HG.objects.length;
                while (--i >= 0) if (HG.objectData[i * 10 + 8] == 10) HG.objectData[i * 10 + 9] = 1;
                i = HG.objects.length;
                while (--i >= 0) if (HG.objectData[i * 10 + 8] == 15) HG.objectData[i * 10 + 9] = 1;
                i = HG.objects.length;
                while (--i >= 0) if (HG.objectData[i * 10 + 8] == 17) HG.objectData[i * 10 + 9] = 1;
                i = HG.objects.length;
                while (--i >= 0) if (HG.objectData[i * 10 + 8] == 19) HG.objectData[i * 10 + 9] = 1;
                i = HG.objects.length;
                while (--i >= 0) if (HG.objectData[i * 10 + 8] == 7) HG.objectData[i * 10 + 9] = 1;
                i = HG.objects.length;
                while (--i >= 0) if (HG.objectData[i * 10 + 8] == 8) HG.objectData[i * 10 + 9] = 1;
                i = HG.objects.length;
                while (--i >= 0) if (HG.objectData[i * 10 + 8] == 9) HG.objectData[i * 10 + 9] = 1;
                i = HG.objects.length;
                while (--i >= 0) if (HG.objectData[i * 10 + 8] == 11) HG.objectData[i * 10 + 9] = 1;
                // A bridgeSlot of -1 means a fresh level from currentLevel; otherwise a stored
                // state is restored.
                if (this.bridgeSlot == -1) this.loadLevel(this.currentLevel, false);
                else this.loadBridge(this.bridgeSlot);
                switch (levelType) {
                    case 0:
                        i = HG.objects.length;
                        while (--i >= 0) if (HG.objectData[i * 10 + 8] == 1) HG.objectData[i * 10 + 9] = 1;
                        i = HG.objects.length;
                        while (--i >= 0) if (HG.objectData[i * 10 + 8] == 2) HG.objectData[i * 10 + 9] = 1;
                        i = HG.objects.length;
                        while (--i >= 0) if (HG.objectData[i * 10 + 8] == 12) HG.objectData[i * 10 + 9] = 1;
                        break;

                    case 1:
                        i = HG.objects.length;
                        while (--i >= 0) if (HG.objectData[i * 10 + 8] == 5) HG.objectData[i * 10 + 9] = 1;
                        i = HG.objects.length;
                        while (--i >= 0) if (HG.objectData[i * 10 + 8] == 6) HG.objectData[i * 10 + 9] = 1;
                        i = HG.objects.length;
                        while (--i >= 0) if (HG.objectData[i * 10 + 8] == 14) HG.objectData[i * 10 + 9] = 1;
                        break;

                    case 2:
                        i = HG.objects.length;
                        while (--i >= 0) if (HG.objectData[i * 10 + 8] == 3) HG.objectData[i * 10 + 9] = 1;
                        i = HG.objects.length;
                        while (--i >= 0) if (HG.objectData[i * 10 + 8] == 4) HG.objectData[i * 10 + 9] = 1;
                        i = HG.objects.length;
                        while (--i >= 0) if (HG.objectData[i * 10 + 8] == 13) HG.objectData[i * 10 + 9] = 1;
                        break;
                }
                break;
        }

        Thread.yield();

        // Returns false while HG is not ready, and notes are then not prepared.
        if (HG.isReady()) {
            // Notes are prepared only for play and the viewer, and only once HG is ready.
            switch (type) {
                case 101:
                case 102:
                    Note.prepareAll();
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    public static final GameCanvas getInstance() {
        // Returns the instance the constructor stored, or null before one exists.
        return instance;
    }
}
