import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Most game state lives in static fields, so only one game exists at a time. Key events only set
 * flags, and updateKeyGroups applies them once per update.
 */
public final class    GameCanvas    extends    Canvas    implements    Runnable
{
	public static    HG    	game;
	public static  GameCanvas		instance 				= null;
	public static  boolean 		running 				= true;
	public static    boolean    isPlaying				= false;
	public static	boolean	paused    = false;
	public static    boolean    isEnabled = true;
	public static    long       frameStart;
	public static    long       frameDelta;
	public static  int frameCount = 0;
	public static Thread thread       = null;
	public    static     int    screenWidth = 0, screenHeight = 0;
	public    static     int[]    colors;
	public static Font[] fonts;
	public static int   lastFrameTick   = Integer.MIN_VALUE;
	public static    Image    backgroundImage = null;
	public static    int    frameDelay = 0,
	imageIndex = 0;
	public    static        LoadThread        currentScreen;
	public    static        long                lastTime = -1;
	public static            int                gameState = -1;
	public    int    stateTick = 0;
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
	 * groupTable must stay declared above this line, since static fields initialize in order and
	 * groupState is sized from this count.
	 */
	public static    int                 groupCount      = groupTable.length;
	public static    byte[]                 groupState  = new byte[groupCount];
	/** per key: 1 released, 2 just pressed, 3 held */
	public    static    byte[]                 keyState = new byte[20];
	/** per key: 1 or 4 means a release is pending */
	public    static    byte[]                 buffer      = new byte[20];
	public static short[] playerData = new short[5 * 18];
	public static short[] bonusData = new short[5 * 10];
	public static short[] animFrames2 = new short[5 * 2];
	public static Vector[] entityLists = new Vector[10];
	public static int keyMode, cursorX, cursorY;
	public static int baseX, baseY2, minOffsetY, maxOffsetY, dialogOpen, counter, cameraOffset;
	private Vector messages; private int messageIndex, messageTarget, blinkCounter, actionDelay;
	private boolean dirty = false;
	private boolean hovering = false;
	public static byte[][] backTiles;
	public static byte[][] mapCols;
	public static byte[][] frontTiles;
	public static byte[][] mapFlags;
	public static Level[][] levelObjects;
	public static short backTileset = -1;
	public static short cursorY2 = -1;
	public static short frontTileset = -1;
	public static short targetY = -1;
	public static int backRows;
	public static int midRows;
	public static int flashTimer;
	public static int topRows;
	public static int backCols;
	public static int midCols;
	public static int bonusValue;
	public static int comboCount;
	public static int rowCount;
	public static int levelType;
	public static int columnCount;
	public static int boardMarginX;
	public static int[] levelValues;
	public static int levelCount;
	public static int musicId;
	public static DataInputStream dataStream;
	public           int             redrawMode = 0;
	public           int             idleCount = 0;
	public           int             roundCount = 0;
	public           boolean         shopReady = false;
	public           short[]           itemIds2 = new short[64];
	public           short[]           cardLevels = new short[64];
	public           byte[]            allAnims = new byte[64];
	public           short[]           cardTypes = new short[64];
	public           short[]           itemCosts = new short[64];
	public           int             cardCount = 0;
	public           int             maxDescX = 0;
	public           int             itemIndex = 0;
	public           int             delayTimer = 0;
	public           int             actionMode = 0;
	public           int             hintIndex = 0;
	public           int             hintTimer = 0;
	public           int             centerX = 60;
	public           int             centerY = 60;
	public           int             hoverTarget = -1;
	public           int             iconOffset = 0;
	public           short           focusId = 0;
	public           int             playerX = 0;
	public           short           hoverItem = 0;
	public           int             playerFrame = 0;
	public           int             playerState = 0;
	public           int accelX = 0;
	public           int accelY = 0;
	public           boolean       introDone = false;
	public           boolean       movingY = false;
	public           short               animPhaseX = 0;
	public           short                 animPhaseY = 0;
	public           boolean        dirty3 = true;
	public           boolean         redrawTop = true;
	public           boolean         hintVisible = true;
	public           boolean           canDrop = true;
	public           boolean         inputEnabled = true;
	public           boolean         busy = false;
	public Object[] buttonLabels;
	public int[] itemXs;
	public int[] itemYs;
	public int[] itemKinds;
	public int[] itemTimers;
	public int[] itemFlags;
	public int bottomBarHeight;
	public int listOffset = 0;
	public short leftIcon = -1;
	public short pendingScreen = -1;
	public boolean confirmed = false;
	/**
	 * screenHeight is read when the instance is built. If that happens before the screen size is
	 * stored, this starts at 0.
	 */
	public int bottomPadding = screenHeight;
	public int returnPage = 0;
	public static  int baseY = 0;
	public static  int fontSize = 0x00;
	public static int bestScore = 0;
	public String hintText = null;
	public int scrollPos = 0;
	public int scrollMax = 0;
	public int scrollStep = 0;
	public int scrollTarget = 0;
	public static Vector items = new Vector(5);
	public byte[][] dialogLines = null;
	public int[] lineWidths = new int[20];
	public int lineCount = 0;
	public int[][] itemGroups = {new int[0], {33, 43}, {50}, {39, 41}, {37, 35, 36, 34}, {40, 42, 44, 46}, {38}, {51},
			{48, 49}};
	public int focusIndex = -1;
	public int focusIndex2 = -1;
	public static int selectedIndex = 2;
	public boolean hintShown = false;
	public boolean menuLocked = false;
	public static short[][] animSequences = new short[50][];
	public static short[] animIds = new short[50];
	public static short[] animTimes = new short[50];
	public static byte[] animLoops = new byte[50];
	public static byte[] animLayers = new byte[50];
	public static byte[] animStates = new byte[50];
	public static short[] animFrames = new short[50];
	public static int animCount = 0;
	public static int animCursor;
	public static int animX;
	public static int animY;
	public static byte[] soundQueue = new byte[8];
	public static short[][] soundData = new short[8][];
	public static short[] soundLengths = new short[8];
	public static byte[] soundFlags = new byte[8];
	public static int soundCount = 0;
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
	public int activeLeft = 0;
	public int activeRight = 0;
	public int activeIndex = 0;
	public int stageValue = 0;
	public static boolean allowSave = false;
	public static boolean debugMode = false;
	public int coins = 0;
	public int checkpointX = 0;
	public byte[] cellStates = new byte[0x1E];
	public byte[] cellCounts = new byte[0x05];
	public int cellCursor = 0;
	public int cellCapacity = 0;
	public static int saveSlot = 0;
	public static int saveVersion = 0;
	public static int saveFlags = 0;
	public static int saveChecksum = 0;
	public int saveOffset = 0;
	public int hasBonus = 0;
	public static int loadCount = 0;
	public int checkpointY = 0;
	public int clearTarget = 0;
	public static long animTimer = 0;
	public static long lastSaveTime = 0;
	public static int animTick = 0;
	public static int animFrame = 0;
	public boolean canDraw = true;
	public boolean dirty2 = false;
	public static  int gameMode = -1;
	public short  cursorStep = 0;

	static
	{
		/* unused easing table */
		int[] easeTable = {65536, 65378, 64906, 64125, 63041, 61666, 60013, 58098, 55938, 53555, 50972, 48214, 45307, 42280,
				39160, 35979, 32768, 29556, 26375, 23255, 20228, 17321, 14563, 11980, 9597, 7437, 5522, 3869, 2494,
				1410, 629, 157, 0};
	}

	public final    void    changeScreen(int nextCanvasID)
	{
		int    i = 0;
		gameState = -1;
		// stateTick records when the screen changed, in animTick milliseconds.
		stateTick = animTick;
		// gameState is -1 while the command runs. Whatever the command sets is overwritten by
		// nextCanvasID on the next line.
		handleCommand(nextCanvasID);
		gameState = nextCanvasID;
	}


	public final void startLoader(int index)
	{
		// Each call starts a new LoadThread, and currentScreen keeps only the latest one.
		currentScreen = new LoadThread(this, index);
		currentScreen.start();
	}
	public final void    handleCommand(int    nextCommand)
	{
		switch(nextCommand)
				{
			case -2:
				messages = null;
				return;

			case 2:
				HG.showMenu(11);
				HG.menuActive = true;
				break;

			case 3:
				{
					// Group state is cleared and every key is queued for release, so no input
					// carries into the next screen.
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
						// Three values are pushed in this order, so a pop returns the page first,
						// then the selection, then 0.
						HG.menuStack.push(new Integer(0));
						HG.menuStack.push(new Integer(HG.getMenuSelection(0)));
						HG.menuStack.push(new Integer(HG.menuPage));
						HG.showMenu(1);
						HG.menuActive = true; HG.resumePending = false; return;
					}

					HG.showMenu(0);
					HG.menuActive = true;
					{
						// Menu music restarts only once. canDraw stays false until command 101 or
						// 102 sets it again.
						if(canDraw)
						{
							HG.stopSound();
							HG.prepareMenu();
							if(HG.isSettingOn(1)) HG.playSound(0);
							else if(HG.isSettingOn(2)) HG.playSound(9);
							canDraw = false;
							return;
						}
					}
				}
				break;

			case 101:
				HG.stopSound();
				prepareLevel();
				canDraw = true; focusIndex = -1;

				if(HG.isSettingOn(1))
				{
					switch(levelType)
						{
						case 0:
							HG.playSound(HG.random(1, 2, false));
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
				backToMenu();
				focusIndex = -1;
				canDraw = true;
				return;

			case 103:
				if(activeIndex == 31)
				{
					// messageIndex is set and the method returns before keyMode or the sounds
					// change.
					messageIndex = 1000;
					return;
				}
				keyMode = 3;
				{
					if(allowSave)
					{
						HG.stopSound(); HG.playSound(9);
						startOverlay(0x0040, colors[10], 3);
						// With more than one dialog line the script runs and the method returns.
						// Otherwise it falls through to break.
						if(dialogLines != null && dialogLines.length > 1)
						{
							runScript(lineWidths, 1); runScript(lineWidths);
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
				bottomPadding = screenHeight;
				actionMode = 7;
				return;

			case 110:
				{
					bottomPadding = 0; returnPage = 0;
					actionMode = 7; buttonLabels = null;
					if(allowSave)
					{
						leftIcon = 0x4004;
						pendingScreen = -1;
						// coins is replaced with checkpointX minus coins, so running this case
						// twice restores the first value.
						coins = checkpointX - coins;
						int    i = 0, j = 0, k = screenWidth - 10;
						HG.setTextStyle(1);
						int    l = 0;
						// The rating starts at 2 and loses one for each threshold below that is
						// not beaten, giving 0 to 2. Text 292 is shown when the cell's stored
						// state is not above the rating, otherwise 293 plus the rating.
						int    i1 = 2;
						if(coins <= clearTarget) i1--;
						if(queryState(0) <= checkpointY) i1--;
						HG.setHighlight(true);
						setText(HG.getText(65), 2, k, -1, 1, 0x04A4);
						setText(HG.getText(169), 0, k, -1, 3, 0x0421);
						setText(HG.getText(170), 1, k, -1, 3, 0x0421);
						if(cellStates[activeIndex] <= i1) setText(HG.getText(292), 3, k, -1, 1, 0x04A4);
						else setText(HG.getText(293 + i1), 3, k, -1, 1, 0x04A4);
						setText(HG.getText(261), 5, k, -1, 3, 0x0421);
						if(animTimer == 0) setText(HG.getText(283), 6, k, -1, 1, 0x04A4);
						else if(isAvailable(-1)) setText(HG.getText(282), 6, k, -1, 1, 0x04A4);
						setText(HG.getText(5), 7, k, -1, 1, 0x04A4);
						recordResult(activeIndex, queryState(0), coins, i1, true, true);
						activeLeft = 0; activeRight = 0;
					} else
						{
							startOverlay(0x003E, colors[11], 1);
							updateScrollFor(63);
							actionDelay = 0;
							leftIcon = 0x4004;
							pendingScreen = 0x4000;
						}
					return;
				}

			case 120:
				inputEnabled = true;
				updateScrollFor(106);
				setState(4);
				if(allowSave)
				{
					startOverlay(0x0040, colors[10], 3);
					HG.playSound(9);
				} else
					{
						startOverlay(0x003D, colors[11], 3);
						HG.playSound(10);
					}
				actionDelay = 0;
				leftIcon = 0x4004;
				// 16389 is 0x4005, the same screen that commands 121 and 123 use.
				pendingScreen = 16389;
				return;

			case 121:
				inputEnabled = true;
				updateScrollFor(107);
				setState(4);
				actionDelay = 0;
				leftIcon = 0x4004;
				pendingScreen = 0x4005;
				return;

			case 122:
				inputEnabled = true;
				updateScrollFor(108);
				setState(4);
				actionDelay = 0;
				leftIcon = 0x4004;
				pendingScreen = 16389;
				return;

			case 123:
				startOverlay(0x0041, colors[10], 3);
				updateScrollFor(109);
				setState(4);
				actionDelay = 0;
				leftIcon = 0x4004;
				pendingScreen = 0x4005;
				return;

			case 150:
				inputEnabled = true;
				updateScrollItem(266 + roundCount, -1, 0);
				setState(4);
				leftIcon = 0x4004;
				return;

			default:
				break;
		}
	}
	/** advances one 80 ms frame of the current state */
	public final void    tick()
	{
		animTick += 80;
		animFrame++;
		switch(gameState)
				{
			case 1:
				imageIndex = 0;
				changeScreen(2);
				return;

			case 3:
				// lastFrameTick starts at Integer.MIN_VALUE, so the first image loads on the first
				// tick. After that one loads per 3000 ms of animTick, about every 38 frames.
				if(animTick   >=   (lastFrameTick + 3000))
				{
					lastFrameTick  =   animTick;
					try
					{
						// This builds a two-digit name: imageIndex 7 gives "/s07.png" and 12 gives
						// "/s12.png". From 100 the name grows to three digits. A failed load ends
						// the sequence and starts loader 1.
						backgroundImage = Image.createImage("/s" +
								(imageIndex / 10) + (imageIndex % 10)+ "." + "png");
						// colors needs at least 46 entries here.
						frameDelay    = colors[45];
						imageIndex++;
						return;
					}catch(Exception e){ startLoader(1); return;   }
				}
				break;

			case 4:
				HG.midlet.destroyApp(false);
				break;

			case 101:
				loadState();
				// fillSlots runs every seventh frame, and only while no Note is initialized.
				if(!Note.anyInitialized())
					if( (animFrame % 7) == 0 ) fillSlots();
				Audio.update();
				Note.tick();
				tickOverlay();
				updateScroll();
				// Entities freeze while isFlagSet is true. Sprites and background still update.
				if(!isFlagSet())
					updateEntities();
				updateSprites();
				updateBackground();
				updateTransition();
				updateShake();

				Level.advanceAll();
				dirty2 = false;
				return;

			case 102:
			case 150:
				boolean   flag = false;
				// changeScreen switches to 150, but the rest of this shared body still runs in the
				// same tick.
				if(gameState == 102 && (!shopReady))
					changeScreen(150);
				if(dirty2)   {   flag = true;   idleCount  = 0; }
				else
				{
					// Modes 3 and 5 process every frame.
					if(redrawMode == 5 || redrawMode == 3)
						{    flag = true;   idleCount  = 0; }
					else if(redrawMode == 4)
					{
						/* in mode 4 only every eleventh frame is processed */
						if(idleCount   ==   10)    {  idleCount = 0; flag = true;}
						else   idleCount++;
					}
				}
				if(flag)
				{
					Audio.update();
					Note.tick();
				} else {  animTick -= 80;  animFrame--; }
				updateScroll();
				if(flag)  {  updateEntities(); updateSprites();   }
				updateTransition();
				if(flag)  {  updateShake();   Level.advanceAll();  }
				if(dirty2)
				{
					HG.resumeSound(0x0000 | musicId);
					Note.enabled = true;
				}
				dirty2 = false;
				// Mode 3 processes one frame and then drops to mode 2, where frames run only while
				// dirty2 is set.
				if(redrawMode == 3) { redrawMode = 2; return; }
				break;

			case 103:
				if(messageTarget  == messageIndex)
				{
					if(activeIndex == 30 && !canContinue())
					{
						HG.selectLevel(selectedIndex);
						HG.menuStack.removeAllElements();
						HG.menuActive = false;
						isEnabled = true;
						getInstance().startLoader(5);
					} else if(activeIndex == 31)
					{
						changeScreen(120);
					} else
					{
						setState(7);
						changeScreen(104);
					}
				}

				loadState();
				tickOverlay();
				updateScroll();
				updateSprites();

				updateTransition(); updateShake();
				Level.advanceAll(); dirty2 = false;
				return;

			case 104:
				updateTransition();
				updateShake();

				// This waits for bottomPadding to reach 0. Command 104 starts it at screenHeight.
				if(bottomPadding == 0){
					if(gameState != 102 && gameMode == 0)
					{
						if(activeIndex == 30)
						{
							HG.selectLevel(selectedIndex);
							// With gameState at -1, later ticks do nothing until a new screen is
							// set.
							gameState = -1;
							HG.showScreen(7); return;
						}
						if(allowSave)
						{
							changeScreen(110);
							return;
						}
						isEnabled = false;
						gameState = -1;
						HG.menuStack.removeAllElements();
						if(recordResult(activeIndex, queryState(0), checkpointX - coins, 4, false, true))
							HG.showMenu(32);
						else HG.showMenu(28);
						HG.menuActive = true;
						return;
					}
					isEnabled = false;
					HG.menuStack.removeAllElements();

					HG.showMenu(28);
					HG.menuActive = true; return;
				}
				break;

			case 110:
				updateTransition();
				return;

			case 120:
			case 121:
			case 122:
			case 123:
				updateSprites();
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
		// Every key is marked for release, then the pressed key's own flag is cleared below. So a
		// new press makes all other keys read as released at the next updateKeyGroups.
		resetKeys();

		/* map key codes to key indices 0..18 */
		switch(key)
				{
			// Codes 48 to 57 are Canvas.KEY_NUM0 to KEY_NUM9, 35 is KEY_POUND and 42 is KEY_STAR.
			// Negative codes are device keys. Key index 19 is never assigned.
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
		// Unmapped codes leave i at -1, so only the release of all keys takes effect.
		if(i >= 0)
		{
			keyState[i] = 2;
			buffer[i] = 0;
		}
		return;
	}


	public final void    keyRepeated(int key){}


	public    final    void    keyReleased(int key)
	{
		/* mark key release */
		switch(key)
				{
			// This only flags the release. keyState changes at the next updateKeyGroups, and
			// unmapped codes are ignored.
			case 49:
				buffer[6] = 1;
				break;
			case -3:
				buffer[1] = 1;
				break;
			case 50:
				buffer[7] = 1;
				break;
			case 51:
				buffer[8] = 1;
				break;
			case -1:
				buffer[0] = 1;
				break;
			case -2:
				buffer[3] = 1;
				break;
			case 52:
				buffer[9] = 1;
				break;
			case -6:
				buffer[18] = 1;
				break;
			case -4:
				buffer[2] = 1;
				break;
			case -5:
				buffer[4] = 1;
				break;
			case 53:
				buffer[10] = 1;
				break;
			case -7:
				buffer[17] = 1;
				break;
			case 48:
				buffer[5] = 1;
				break;
			case 35:
				/* # key*/
				buffer[15] = 1;
				break;
			case 42:
				/* * key*/
				buffer[16] = 1;
				break;
			case 55:
				buffer[12] = 1;
				break;
			case 56:
				buffer[13] = 1;
				break;
			case 57:
				buffer[14] = 1;
				break;
			case 54:
				buffer[11] = 1;
		}
		return;
	}


	public static final    void    resetKeys()
	{
		// A buffer value of 1 forces every key to released at the next updateKeyGroups.
		for(int    i = 0; i < 20; i++) buffer[i] = 1;
	}
	public static final    void    updateKeyGroups()
	{
		for(int  i = 0; i < groupCount; i++)
		{
			/* refresh per-group press/hold */
			byte[]  j = groupTable[i];
			int    k = 0, l = 0, i1 = j.length;
			boolean overflow_at  = false,   flag1 = false;
			for(int  j1 = 1; j1 < i1; j1++)
			{
				byte  k1 = j[j1];
				if(keyState[k1] == 2) overflow_at  = true;
					else if(keyState[k1] == 3) flag1 = true;
			}
			if(overflow_at ) groupState[i] = 1;
			else if(flag1) groupState[i] = 2;
			else groupState[i] = 0;
		}
		/** advance press to hold and apply pending releases */

		for(int  i = 0; i < 20; i++)
		{
			// This loop must run after the group loop. A press is seen as group state 1 for
			// exactly one update, then it becomes held. A press and release between two updates
			// still counts once, because the groups are read before the pending release is
			// applied.
			if(keyState[i] == 2) keyState[i] = 3;
			if(buffer[i] == 1 || buffer[i] == 4)
			{
				keyState[i] = 1;
				buffer[i] = 0;
			}
		}
		return;
	}
	public static final    boolean    isGroupActive(int  keyGroup)
	{
		boolean s2 = false;
		// A fresh press returns true. A held key returns true only when the group's first byte is
		// 15. A negative group gives false, and a group at or past groupCount throws.
		if(keyGroup  >= 0 && !(s2 = (groupState[keyGroup] == 1)))
		{
			int    i = 0;
			byte[]  j = groupTable[keyGroup];
			boolean flag = false;
			if(flag = (groupState[keyGroup] == 2))
				{    boolean    l = false; s2 = (j[i] == 0x0f);   }
		}


		return s2;
	}
	public static final    void    clearGroupState()
	{
		int    i = groupState.length;
		for(int    j = 0; j < i; j++) groupState[j] = 0;
	}
}
