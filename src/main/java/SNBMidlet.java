import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * All game state is held in static fields. It lives as long as the class stays loaded, and nothing
 * here resets it between state changes.
 */
public final class SNBMidlet extends GameMidlet {
   public static long frameStep;
   public static long speedScale;
   /**
    * -1 matches no case in enterState or leaveState, so it falls to the default branch until a
    * real state is assigned.
    */
   public static int state = -1;
   public static int nextState = -1;
   /**
    * Starting at -1 (≤ 11) means the first entry into a state from 12 to 26 runs
    * loadBackground. The first entry into a state from 0 to 11 does not run
    * startLevel, because that hook needs currentScreen2 > 11.
    */
   public static int currentScreen2 = -1;
   public static int stateTime;
   public static int stateRealTime;
   public static int pendingAction = -1;
   public static int[] soundIds;
   public static int activeSound = -1;
   private static boolean paused;
   private static boolean stepRunning;
   /**
    * Fifteen entries, matching the fifteen entries in levelFlags and flagBytes; index i of each
    * table goes with index i of the others. "g_boss_celestial.area" appears at indexes 1, 4, 7 and
    * 11, so one file serves several entries.
    */
   public static final String[] levelAreaFiles = {"g_tutorial_temple.area", "g_boss_celestial.area", "g_level_temple.area",
         "g_flight_temple.area", "g_boss_celestial.area", "g_level_grove.area", "g_flight_grove.area",
         "g_boss_celestial.area", "g_level_arena.area", "g_flight_arena.area", "g_level_celestial.area",
         "g_boss_celestial.area", "g_flight_malefor.area", "g_level_malefor.area", "g_boss_malefor.area"};
   /**
    * The flag follows the file name at the same index: 1 for the tutorial and "g_level_" files, 2
    * for "g_flight_" files, 1024 for "g_boss_celestial", and 512 for "g_boss_malefor". Each is a
    * single bit, so the values can be tested with a bitwise AND.
    */
   public static final int[] levelFlags = {1, 1024, 1, 2, 1024, 1, 2, 1024, 1, 2, 1, 1024, 2, 1, 512};
   /**
    * This is a blank final, so the static block must assign it exactly once. It holds fifteen
    * entries, one per levelAreaFiles entry.
    */
   public static final byte[] flagBytes;
   private static DataInputStream levelStream;
   public static int loadStep;
   public static int barHoldTime;
   public static short[] rectCoords;
   public static int hudBackgroundColor;
   public static int[] rectColors;
   public static byte[] rectLayers;
   public static short[] positionTable;
   public static byte[] objectTypes;
   public static short[][] pathCoords;
   public static byte[] pathTypes;
   public static int levelIndex;
   public static int unlockedMask;
   public static int coinTotal;
   public static short unlockedLevel;
   public static short difficulty;
   public static int inputFlags2;
   private static Sprite iconSprite;
   public static boolean hintsEnabled;
   public static boolean soundEnabled;
   public static boolean vibrationEnabled;
   public static String levelName;
   public static int playerCount;
   public static boolean hardMode;
   public static int fieldWidth;
   public static boolean active;
   public static int[] levelRecords;
   public static int[] viewports;
   public static int viewX;
   public static int viewY;
   public static int screenWidth;
   public static int screenHeight;
   public static int centerX;
   public static int centerY;
   public static int cameraX;
   public static int cameraY2;
   public static int viewRight;
   public static int viewBottom;
   public static int camWidth;
   public static int camHeight;
   public static int layerMask;
   public static Sprite font;
   private static final byte[] binaryTable;
   public static boolean camLookDown;
   public static boolean camLookDownLocked;
   public static int camFixedX;
   public static int camFixedY;
   public static int bottomBound;
   public static int shakeTime;
   public static int tremorTime;
   public static int shakeOffset;
   public static boolean collisionMapLoaded;
   public static int mapPixelWidth;
   private static int mapPixelHeight;
   private static int mapColumns;
   public static int mapRows;
   private static byte[] tileFlags;
   public static int collisionOffset;
   private static int regionCellWidth;
   private static int regionCellHeight;
   private static int regionColumns;
   private static int regionRows;
   public static final int[] spriteOffsets;
   public static final int[] speedTable2;
   public static Sprite background;
   public static TileMap[] actorTypes;
   public static boolean levelComplete;
   private static int cursorX4;
   public static int state2;
   public static int bannerOffset;
   private static int cursorY2;
   public static int backColor;
   public static int flashTimer;
   public static int playerX;
   public static int playerY;
   public static int spawnX;
   public static int bottomLimit;
   public static int spriteCount;
   public static int checkpoint;
   private static int clipX;
   private static int clipY;
   public static int animIndex;
   public static int animTime;
   private static int clipWidth;
   private static int comboIndex;
   private static int comboOffset;
   public static int selectedSlot;
   private static boolean ducking;
   private static int hitCount2;
   private static int savedTileX;
   private static int savedTileY;
   private static int savedFacing;
   private static int targetTileX;
   private static int targetY;
   private static int prevFacing;
   public static boolean moving;
   public static int bonusCount;
   public static int energyCap;
   public static int boost;
   public static int boostCap;
   public static int alarmCount;
   public static int flags;
   public static int hitLeft2;
   public static int hitRight2;
   public static int hitTop2;
   public static int hitBottom2;
   private static int dragIndex;
   private static int anchorX3;
   private static int anchorY3;
   private static int startX;
   private static int startY;
   private static int targetX;
   private static int actionId2;
   private static int attempts;
   public static int keyState;
   public static int animFrame;
   public static boolean levelDone;
   private static int rollTimer;
   public static int bonus;
   public static int bumpTargetX;
   public static int bumpTimer;
   public static boolean hideSprite;
   public static int animTime2;
   public static boolean hasReward;
   public static boolean autoJump;
   public static final int[] angleTable;
   public static final int[] frameTable;
   public static int[] frameOrder;
   private static TileMap[] frames;
   private static Sprite[] images;
   private static int objectState;
   private static int stateTimer;
   private static int frameIndex2;
   private static int animIndex2;
   private static int moveDirection;
   public static int anchorX;
   private static int posY2;
   private static int idleTime;
   private static int pathIndex;
   private static int pathStep;
   public static int stepsLeft;
   public static int stunTimer;
   private static int typeIndex;
   private static short[] currentPath;
   private static int flags2;
   private static int pixelX;
   private static int pixelY;
   private static boolean singlePoint;
   public static int boundLeft;
   public static int boundRight;
   public static int boundTop;
   public static int boundBottom;
   public static int eventCount;
   public static int bossAction;
   private static final short[] rectTable;
   private static int[] stepTable;
   private static final int[] typeFlags;
   private static final byte[] facingTable;
   private static int[] durationTable;
   public static int[][] frameIds;
   public static int[][] levelData;
   public static int[] imageIds;
   public static int[] drawQueue;
   public static int effectCount;
   public static int effectCenterX;
   public static int effectY;
   public static int bulletLeft;
   public static int bulletCount;
   public static int bulletTop;
   public static int bulletBottom;
   private static Sprite atlas;
   private static final int[] effectSpeeds;
   private static final int[] effectFrames;
   private static final byte[] effectRadius;
   private static TileMap[] effectSprites;
   private static int effectCursor2;
   public static int[] entityData;
   public static int entityCount;
   public static int collectedCount;
   public static int entityLeft;
   public static int entityRight;
   public static int entityTop;
   public static int entityBottom;
   public static int entityX;
   public static int entityY;
   public static Sprite backBuffer;
   public static TileMap[] tileSprites;
   private static TileMap vanishAnimation;
   private static TileMap appearAnimation;
   public static int collectibleTotal;
   public static int timerMode;
   public static int beatCounter;
   public static int blinkCounter;
   public static int pickupTimer;
   public static int pickupValue;
   public static boolean blinkOn;
   public static boolean focusOn;
   private static String textBox;
   public static int specialPathCount;
   public static int[] genericHitData;
   public static int blockSize;
   public static int ballX;
   public static int ballY;
   public static int bombCount;
   private static TileMap[] bulletSprites;
   public static int switchCount;
   public static int[] objectData;
   public static int ballBoxBottom;
   public static int boxLeft;
   public static int arrowCount;
   public static int moveInterval;
   private static TileMap[] iconAnimations;
   public static Sprite fontImage;
   public static int boxTop;
   public static int bonusCollected;
   public static int[] iconIds;
   public static int bonusTimer;
   public static int[] iconStates;
   public static int bonusFrame;
   public static Sprite menuBackground;
   private static TileMap[] objectSprites;
   private static TileMap menuCursor;
   private static int menuActive;
   private static int menuFrame1;
   private static int menuFrame2;
   private static int menuElapsed;
   public static int menuMotion;
   private static int menuY;
   private static int menuBaseY;
   public static boolean actionPressed;
   public static int menuIndex;
   private static int menuTargetOffset;
   private static int[] particleData;
   private static int particleTimer;
   private static TileMap particleAnim;
   private static final int[][] triggerTable;
   public static boolean needsFullRedraw;
   public static int markerCount;
   public static int[] segmentData;
   public static int hitLeft3;
   public static int hitRight3;
   public static int hitTop3;
   public static int triggerBottom;
   public static int segX;
   public static int segY;
   private static TileMap[] segmentAnims;
   public static int[] effectData;
   public static int[] effectTimers;
   public static Sprite macIcon;
   public static Sprite shadowSprite;
   private static TileMap[] effectAnims;
   private static Sprite markerSprite2;
   private static TileMap markerAnim;
   private static TileMap counterAnim;
   private static int counterState;
   private static int counterX;
   private static int counterY;
   private static TileMap arrowAnim;
   private static int arrowFrame;
   public static boolean needsRedraw;
   private static Sprite panelSprites;
   private static boolean panelDirty;
   private static int[] panelCache;
   public static int menuTop;
   public static int anchorY;
   public static int menuWidth;
   public static int menuHeight;
   public static int chaseSpeed;
   public static int chaseDistance;
   public static int menuSelection;
   public static int arenaRound;
   public static int arenaTimer;
   public static long elapsedTime;
   private static int stage;
   private static int phase2;
   private static int nextState2;
   private static int stateDuration;
   private static long stateTicks;
   private static int powerX;
   private static int elapsed;
   public static int baseX;
   public static int baseY;
   public static int posX;
   public static int baseX2;
   public static int baseY2;
   public static int originX;
   public static int originY;
   public static int posY;
   public static int cellX;
   public static int cellY;
   public static int direction;
   public static int moveSign;
   private static int moveRange;
   private static int moveLimit;
   private static int moveDuration;
   public static int offset;
   private static int laneMode;
   public static int hitCount;
   public static int ammo;
   public static int bottomEdge;
   public static int comboCount;
   public static int beamCount;
   public static int slimeCount;
   public static int bottomSlot;
   public static int leftTarget;
   public static int rightTarget;
   public static int topTarget;
   public static int bottomTarget;
   public static int phaseCounter;
   public static int phaseCount;
   public static int minRoll;
   public static int maxRoll;
   public static int savedMode;
   public static boolean isNight;
   public static int bgScale;
   public static int animFrame2;
   public static int barrelCount;
   public static int limitA;
   public static int cannonCount;
   public static int choiceSelectCode;
   public static int clearTimer;
   public static int clickX;
   public static boolean caught;
   public static int clickY;
   public static int clickCount;
   public static Sprite bgImage2;
   public static Sprite tileImage;
   public static Sprite frameImage;
   public static TileMap[] playerSprites;
   public static TileMap[] tileSprites2;
   public static TileMap effectSprite;
   public static TileMap curSprite;
   public static TileMap curTiles;
   public static int colorCount;
   public static long noInputTicks;
   public static int anchorX2;
   public static int anchorY2;
   public static int menuItemCount;
   public static int dialogIndex;
   private static final int[] levelSpeeds;
   private static final int[] levelDelays;
   public static final int[] leftIcons;
   private static final int[] stepDurations;
   public static final int[] spriteFlags;
   public static final int[] difficultyFlightSpeeds;
   private static final int[] holdDurations;
   private static final int[] lagDurations;
   private static final int[] lerpDurations;
   public static final int[] downIcons;
   private static final int[] difficultyCooldowns;
   public static final int[] itemValues;
   public static final int[] difficultyEnemyCounts;
   public static final int[] difficultyBossHits;
   public static final int[] levelStars;
   private static int spriteIdxA;
   private static int spriteIdxB;
   private static int spriteCount2;
   private static int enemyIdxA;
   private static int enemyIdxB;
   private static int enemyIdxC;
   private static int enemyIdxD;
   private static int eventTimer;
   public static int bonusPoints;
   public static int dialogX;
   private static int soundTimer;
   private static int musicTimer;
   private static int shakeTimer;
   private static int lastEvent;
   private static int speedTable;
   private static int speedCap;
   public static int dialogBaseY;
   public static int cwCount;
   public static int cxCount;
   private static int swingOffset;
   public static int dialogDirection;
   private static int lastX;
   public static int newGameCode;
   private static int offsetY;
   private static int fixedY;
   public static int[] dialogEntries;
   public static int drawX;
   public static int advanceCode;
   public static Sprite canvasImage;
   public static TileMap[] spriteArr;
   public static TileMap hitSprite;
   public static TileMap arrowSprite;
   public static TileMap flashSprite;
   public static TileMap[] altSpriteArr;
   public static TileMap[] enemySprites;
   public static int enemyFrame;
   public static int dialogCode;
   public static int enemyIndex;
   public static int cfCount;
   public static int cgCount;
   public static int chCount;
   public static String[] menuLabels;
   public static int ciCount;
   public static int backCode;
   public static boolean audioChecked;
   public static boolean textComplete;
   public static String[][] itemTexts;
   public static String[] itemSource;
   public static int[] cellFlags;
   public static String[] headerText;
   public static String[] leftTexts;
   public static String[] rightTexts;
   private static int contentX;
   private static int contentY;
   private static int contentWidth;
   private static int contentHeight;
   private static Sprite textFont;
   private static int[] pageLengths;
   private static int pageIndex;
   private static int itemOffset;
   private static int autoAdvance;
   private static int pageTime;
   private static int[] anchors;
   private static int textPageIndex;
   private static int drawY;
   private static int alignFlags;
   public static int curEffect;
   public static int textStyle;
   public static boolean useSingleText;
   public static boolean barVisible;
   public static boolean hasContinue;
   public static int scrollOffs;
   public static int selectOffs;
   public static int backOnlyCode;
   public static int bgLength;
   public static final int softKeyPad;
   public static boolean showTutorial;
   public static boolean cheatsEnabled;
   public static int flagRight;
   public static int flagLeft;
   public static int firstVisibleRow;
   private static String[] titleLines;
   private static int[] rowFlags;
   private static int[] rowWidths;
   private static int listHeight;
   private static int listWidth;
   public static int cuCount;
   private static int rowHeight;
   private static int visibleLineCount;
   private static int firstSelectable;
   private static int textX;
   private static int titleX;
   private static int listFlags;
   public static int cvState;
   public static int activeMenu;
   public static int firstVisibleLine;
   public static int[] lineStarts;
   public static String[] lineTexts;
   public static int[] lineKinds;
   public static boolean hasSaveData;
   public static boolean inputDownEnabled;
   public static int currentAction;
   public static boolean drawEnabled;
   public static Sprite tileSet;
   public static Sprite bottomLayer;
   public static TileMap iconA;
   public static TileMap iconB;
   private static int sequenceStep;
   public static boolean hasSaveA;
   public static boolean hasOldSave;
   public static int previousChoice;
   public static int nextPhase;
   private static int animStep;
   private static boolean resultReady;
   private static Sprite helpImage;
   public static boolean choiceEnabled;
   public static int phase;
   private static int fadeTime;
   private static int wobbleTime;
   private static int dropX;
   private static int dropY;
   private static int wobbleCount;
   public static int nextScreenAfter;
   public static int circleX;
   public static int circleY;
   public static int fadeMode;
   public static boolean introPending;
   public static Sprite iconSet;
   public static int dialogState;
   public static String pendingText;
   private static int splashStage;
   private static int splashColor;
   private static int splashTimer;
   private static Image splashImage;
   public static Image bgImage;
   public static boolean confirmPending;
   public static final int[][] colorMaps;
   public static final int[] charCodes;
   public static int inputFlags;
   public static int hudTopB;
   public static int cursorX2;
   public static String[] fileNames;
   public static String[] fileTitles;
   public static int fileIndex;
   public static int fileCount;
   private static int langColumn;
   private static int loadMode;
   private static int slotCount;
   private static int currentSlot;
   private static int bgColor;
   private static int barPos;
   private static int barWidth;
   private static int barDelay;
   private static boolean barScrolling;
   private static int holdTimer;
   private static boolean detailView;
   private static Image detailImage;
   private static String[] itemNames;
   private static String[] itemFiles;
   private static String[][] itemLabels;
   private static String[][] itemTexts2;
   private static int[] itemJumps;
   private static int[] itemDelays;
   public static int lineHeight;
   public static int baselineOffset;
   public static int doCounter;
   public static int charSpacing;
   private static Sprite[] fontPages;
   private static byte[][] charWidths;
   private static byte[][] charAdvances;
   private static short[][] wideCharTable;
   private static int[] pageTable;
   private static char[] charBuffer;
   private static int pageTotal;
   private static int activePage;
   private static Sprite activeFont;
   public static Sprite[] sprites;
   private static TileMap[] tileSets;
   private static int[] frameIndex;
   private static byte[] tileRefs;
   public static byte[] mapCells;
   public static int mapCols;
   public static int tileRows;
   public static int scaleFactor;
   public static int fileListState;
   public static int endX;
   public static int badgeFrame;
   public static Random rng;
   private static int color;
   public static int scrollX;
   public static int scrollY;
   private static int pointerFlags;
   private static int savedX;
   private static int savedY;
   private static int updateFlags;
   private static int pendingValue;
   private static DataInputStream inputStream;

   static {
      int[] defaultFlags = {1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0,
            0, 1, 1, 0, 0};
      flagBytes = new byte[]{1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 5, 5, 4, 4, 4};
      binaryTable = new byte[]{0, 6, 5, 2, 1, 2};
      // Every value is an exact multiple of 65536 (4915200 = 75 × 65536, 32768000 = 500 × 65536),
      // so shifting right by 16 gives a whole number. Several tables below follow the same rule.
      spriteOffsets = new int[]{4915200, 32768000, 32768000};
      speedTable2 = new int[]{6553600, 131072000, 131072000};
      selectedSlot = -1;
      hitCount2 = 0;
      attempts = 0;
      keyState = 0;
      animFrame = 0;
      levelDone = false;
      hideSprite = false;
      animTime2 = 0;
      hasReward = false;
      autoJump = false;
      // Eight entries, made of 500, 300 and 0 times 65536; entries 4 to 7 repeat the 500/300 pair
      // twice.
      angleTable = new int[]{32768000, 19660800, 0, 0, 32768000, 19660800, 32768000, 19660800};
      // The triple 100, 150, 200 (× 65536) repeats four times, giving twelve entries.
      frameTable = new int[]{6553600, 9830400, 13107200, 6553600, 9830400, 13107200, 6553600, 9830400, 13107200, 6553600,
            9830400, 13107200};
      // Nine rows of four. levelData has the same shape and has -1 at the same positions.
      // imageIds, typeFlags and facingTable also have nine entries each. Rows 1 and 6
      // are identical, and so are rows 7 and 8.
      frameIds = new int[][]{{77, 74, 75, -1}, {67, 64, 65, -1}, {69, -1, 68, -1}, {57, -1, 56, -1}, {61, 58, 59, -1},
            {63, -1, 62, -1}, {67, 64, 65, -1}, {73, 70, 71, -1}, {73, 70, 71, -1}};
      levelData = new int[][]{{1, 1, 0, -1}, {1, 1, 0, -1}, {1, -1, 0, -1}, {1, -1, 0, -1}, {1, 1, 0, -1}, {1, -1, 0, -1},
            {1, 1, 0, -1}, {1, 1, 0, -1}, {1, 1, 0, -1}};
      imageIds = new int[]{149, 150, 147, 143, 144, 145, 146, 148, 148};
      rectTable = new short[]{-20, 38, -50, 4, -14, 19, -45, -2, -49, 55, -45, -6, -16, 20, -45, 0, -13, 13, -31, 4, -5, 9,
            -24, -2, -49, 55, -18, -6, -8, 10, -26, 0, -13, 13, -31, 4, -5, 9, -24, -2, -49, 55, -18, -6, -8, 10,
            -26, 0, -13, 13, -31, 4, -5, 9, -24, -2, -49, 55, -18, -6, -8, 10, -26, 0, -20, 38, -50, 4, -14, 19,
            -45, -2, -49, 55, -45, -6, -16, 20, -45, 0, -13, 13, -31, 4, -7, 11, -26, -5, -49, 55, -18, -6, -8, 10,
            -26, 0, -13, 13, -31, 4, -5, 9, -24, -2, -49, 55, -18, -6, -8, 10, -26, 0, -20, 38, -50, 4, -14, 19,
            -45, -2, -49, 55, -45, -6, -16, 20, -45, 0, -20, 38, -50, 4, -14, 19, -45, -2, -49, 55, -45, -6, -16,
            20, -45, 0};
      typeFlags = new int[]{2, 2, 1, 1, 2, 1, 2, 2, 2};
      facingTable = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
      // effectSpeeds, effectFrames and effectRadius each hold twelve entries in four groups of
      // three. Within each group effectFrames rises by 50 and effectRadius runs 2, 3, 4. Example:
      // entries 9–11 are 300, 350, 400 and 2, 3, 4.
      effectSpeeds = new int[]{7929856, 8650752, 9371648, 9371648, 10092544, 10813440, 6488064, 7208960, 7929856, 10813440,
            11534336, 12255232};
      effectFrames = new int[]{700, 750, 800, 450, 500, 550, 950, 1000, 1050, 300, 350, 400};
      effectRadius = new byte[]{2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4};
      menuElapsed = 0;
      menuMotion = 0;
      menuY = 0;
      menuBaseY = 0;
      actionPressed = false;
      menuTargetOffset = 0;
      // The array has length 0, so any indexed read throws ArrayIndexOutOfBoundsException. Code
      // can only use its length.
      triggerTable = new int[0][];
      needsFullRedraw = false;
      nextState2 = 0;
      stateDuration = 0;
      elapsed = 0;
      baseX = 0;
      baseY = 0;
      posX = 0;
      posY = 0;
      direction = 1;
      moveSign = 1;
      laneMode = 0;
      // Every difficulty table has three entries. difficulty starts at 1 in this block.
      levelSpeeds = new int[]{1, 4, 7};
      levelDelays = new int[]{2, 3, 4};
      leftIcons = new int[]{120, 100, 80};
      stepDurations = new int[]{1000, 900, 800};
      // spriteFlags and difficultyFlightSpeeds hold the same values (50, 200, 300 × 65536).
      // difficultyEnemyCounts and difficultyBossHits are both {1, 2, 3}.
      spriteFlags = new int[]{3276800, 13107200, 19660800};
      difficultyFlightSpeeds = new int[]{3276800, 13107200, 19660800};
      holdDurations = new int[]{5, 15, 18};
      lagDurations = new int[]{10000, 9000, 8000};
      lerpDurations = new int[]{300, 250, 200};
      downIcons = new int[]{1966080, 9830400, 6553600};
      difficultyCooldowns = new int[]{700, 600, 500};
      itemValues = new int[]{2621440, 9830400, 16384000};
      difficultyEnemyCounts = new int[]{1, 2, 3};
      difficultyBossHits = new int[]{1, 2, 3};
      levelStars = new int[]{3, 1, 3, 3, 1, 1, 3, 2, 1, 1};
      spriteIdxA = 0;
      // This reads spriteIdxA, so it must stay below the line that assigns it; the result is 1.
      spriteIdxB = spriteIdxA + 1;
      spriteCount2 = 4;
      enemyIdxA = 3;
      enemyIdxB = 0;
      enemyIdxC = 1;
      enemyIdxD = 2;
      eventTimer = -1;
      bonusPoints = 0;
      dialogX = 0;
      soundTimer = 0;
      musicTimer = 0;
      shakeTimer = 0;
      lastEvent = 0;
      speedTable = 0;
      speedCap = 0;
      dialogBaseY = 0;
      cwCount = 0;
      cxCount = 0;
      swingOffset = 0;
      dialogDirection = 0;
      lastX = 0;
      newGameCode = 0;
      offsetY = 0;
      fixedY = 0;
      drawX = 0;
      advanceCode = 0;
      enemyFrame = 1;
      dialogCode = 0;
      enemyIndex = 0;
      textStyle = 73;
      useSingleText = false;
      scrollOffs = 4;
      selectOffs = 3;
      backOnlyCode = 7;
      bgLength = 5;
      // This copies scrollOffs at class initialisation, so it must come after scrollOffs = 4. Later
      // changes to scrollOffs do not affect this final value.
      softKeyPad = scrollOffs;
      showTutorial = true;
      cheatsEnabled = false;
      cvState = -2;
      firstVisibleLine = 0;
      hasSaveData = false;
      inputDownEnabled = false;
      iconA = null;
      iconB = null;
      wobbleTime = 0;
      // Both rows hold the same 18 values, 0 and each power of two from 2 to 131072, each exactly
      // once, in different orders. From index 13 (8192) on, the two rows agree. Because each value
      // is a distinct bit, the results can be ORed into a mask without collisions.
      colorMaps = new int[][]{{0, 2, 4, 8, 16, 32, 512, 128, 256, 64, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072},
            {0, 512, 4096, 2, 2048, 4, 8, 16, 32, 64, 128, 1024, 256, 8192, 16384, 32768, 65536, 131072}};
      // These are the MIDP Canvas key codes for the digits '0'–'9' (48–57), '#' (35) and '*' (42),
      // each once and not in numeric order. Index 0 is 56 ('8').
      charCodes = new int[]{56, 49, 54, 48, 50, 51, 57, 52, 53, 55, 35, 42};
      loadMode = -1;
      // The buffer is fixed at 256 chars, and any text handled through it must fit in that space.
      charBuffer = new char[256];
      activePage = -1;
      // Random() uses its default seed, so sequences differ from run to run unless code reseeds
      // it.
      rng = new Random();
      scrollX = 0;
      scrollY = 0;
      pointerFlags = 0;
   }

   /** Sets up the state held in state, then the state group it belongs to. */
   private static void enterState() {
      // Each state gets its own setup, and states that share a case share that setup, such as 4,
      // 10, 11, 16 and 26. States with no case, such as 17 or 30, skip this switch but can still
      // trigger the group hooks below. Per-state setup always runs before the group hooks.
      switch (state) {
         case 0:
            GameCanvas.recordEvent(2);
            break;
         case 1:
            startNewGame();
            break;
         case 2:
            showLoadMenu();
            break;
         case 3:
         case 12:
         case 13:
            showSaveSlots();
            break;
         case 4:
         case 10:
         case 11:
         case 16:
         case 26:
            showHelpScreen();
            break;
         case 5:
         case 18:
            showResultDialog();
            break;
         case 6:
            startPhase();
            break;
         case 7:
         case 8:
            finishLoad();
            break;
         case 9:
         case 25:
            saveLangRow();
            break;
         case 14:
            showAboutInfo();
            break;
         case 15:
            showConfirmExit();
            break;
         case 19:
            showMainMenu();
            break;
         case 23:
            showLevelSelect();
            break;
         case 24:
            drawLanguageMenu();
            break;
         case 27:
            enterLoading();
            break;
         case 29:
            startSplash();
            break;
         case 32:
            // loadResources2 runs first so that saveProgress sees whatever it loads.
            loadResources2();
            saveProgress();
            break;
         case 34:
            // An IOException from enterSetupMenu is discarded. Groups 3 and 4 still load either way,
            // so state 34 is entered even when that load fails part-way.
            try {
               enterSetupMenu();
            } catch (IOException ignored) {}
            GameCanvas.recordEvent(3);
            GameCanvas.recordEvent(4);
            break;
         case 35:
            selectItem();
            break;
         case 36:
            showSaveConfirm();
            break;
         default:
            break;
      }
      // States 0–11 form the low group. Its setup runs only when crossing down from above 11, and
      // it is skipped while nextScreenAfter is 23, 27, 33, 34 or 36. Example: moving from 15 to 5
      // with nextScreenAfter 0 runs it; moving from 3 to 5 does not.
      if (currentScreen2 > 11 && state <= 11 && nextScreenAfter != 27 && nextScreenAfter != 23 && nextScreenAfter != 36 && nextScreenAfter != 33 && nextScreenAfter != 34) {
         startLevel();
      }
      // States 12–26 form the mid group. Its setup runs only when arriving from outside that
      // range, whether from below or above. Examples: 30 → 15 and 4 → 15 run it; 15 → 20 does not.
      if ((currentScreen2 <= 11 || currentScreen2 > 26) && state > 11 && state <= 26) {
         loadBackground();
      }
   }

   /** Tears down the state held in state before moving to nextState. */
   private static void leaveState() {
      // States 1, 2, 3, 9, 12, 13, 15, 23, 24 and 25 share one teardown even though their setups
      // differ. States 0, 32 and 34 have no teardown case.
      switch (state) {
         case 1:
         case 2:
         case 3:
         case 9:
         case 12:
         case 13:
         case 15:
         case 23:
         case 24:
         case 25:
            resetDialog();
            break;
         case 4:
         case 10:
         case 11:
         case 16:
         case 26:
            clearHelpImage();
            break;
         case 5:
         case 18:
            clearTextData();
            break;
         case 6:
            clearIconSet();
            break;
         case 7:
         case 8:
            tickScreen();
            break;
         case 14:
            resetLayout();
            break;
         case 19:
            releaseLayers2();
            break;
         case 27:
            exitLoading();
            break;
         case 29:
            clearSplash();
            break;
         case 35:
            resetItemState();
            break;
         case 36:
            clearListData();
            break;
         default:
            break;
      }
      // Nothing in this method sets the flag back to false, so once any transition targets a low
      // state (≤ 11), it stays true.
      if (nextState <= 11) {
         needsRedraw = true;
      }
      // This mirrors the low-group setup rule, but only nextScreenAfter 33 and 34 suppress it. A
      // nextScreenAfter of 23, 27 or 36 still tears the group down here even though enterState skips
      // setting it up.
      if (nextState > 11 && state <= 11 && nextScreenAfter != 33 && nextScreenAfter != 34) {
         endGame();
      }
      // The mid group is torn down only when leaving the 12–26 range. Moves within it, such as 13
      // → 24, keep it.
      if ((nextState <= 11 || nextState > 26) && state > 11 && state <= 26) {
         clearBackground();
      }
      // cleanUp runs after every transition, and after the group teardowns, whatever the state.
      GameCanvas.resetEvents();
   }
}
