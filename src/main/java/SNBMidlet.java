import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is held in static fields. It lives as long as the class stays loaded, and nothing
 * here resets it between state changes.
 *
 * Single game class that runs a state machine: update() and paint() dispatch on state, and a
 * change requested through nextState takes effect at the start of the next frame.
 * All state is static. Path-following objects keep 19-int records in frameOrder and are swapped in
 * and out of the working statics by restoreState and saveState. Effects keep 8-int records in
 * drawQueue.
 * Menu screens share static state. Handlers pick the next screen by setting nextState rather than
 * switching themselves.
 * Main MIDlet: screen transitions, splash screens, language menu and item pages.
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
    * startLevel, because that hook needs previousState > 11.
    */
   public static int previousState = -1;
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
   public static int levelStartFlags;
   private static Sprite iconSprite;
   public static boolean hintsEnabled;
   public static boolean soundEnabled;
   public static boolean vibrationEnabled;
   public static String languageName;
   public static int playerCount;
   public static boolean hardMode;
   public static int keyScheme;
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
   public static int cameraY;
   public static int viewRight;
   public static int viewBottom;
   public static int camWidth;
   public static int camHeight;
   public static int viewRegionMask;
   public static Sprite font;
   private static final byte[] softKeyFrames;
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
   private static int deathStep;
   public static int playerState;
   public static int playerStateTime;
   private static int previousPlayerState;
   public static int playerFacing;
   public static int flashTimer;
   public static int playerX;
   public static int playerY;
   public static int playerFixedX;
   public static int playerFixedY;
   public static int playerVelocityX;
   public static int playerVelocityY;
   private static int accelerationX;
   private static int accelerationY;
   public static int animIndex;
   public static int animTime;
   private static int clipWidth;
   private static int comboIndex;
   private static int comboOffset;
   public static int selectedSlot;
   private static boolean shotFired;
   private static int shotCount;
   private static int savedPlayerX;
   private static int savedPlayerY;
   private static int savedFacing;
   private static int targetTileX;
   private static int targetY;
   private static int prevFacing;
   public static boolean moving;
   public static int currentEnergy;
   public static int energyCap;
   public static int boost;
   public static int boostCap;
   public static int powerUpTime;
   public static int flags;
   public static int hitLeft;
   public static int hitRight;
   public static int hitTop;
   public static int hitBottom;
   private static int dragIndex;
   private static int slideEndX;
   private static int slideEndY;
   private static int startX;
   private static int startY;
   private static int targetX;
   private static int actionEffectSlot;
   private static int attempts;
   public static int specialSlot;
   public static int savedVelocityX;
   public static boolean worldFrozen;
   private static int rollTimer;
   public static int bonus;
   public static int bumpTargetX;
   public static int bumpTimer;
   public static boolean hideSprite;
   public static int slideTime;
   public static boolean startedOnGround;
   public static boolean autoJump;
   public static final int[] angleTable;
   public static final int[] frameTable;
   public static int[] frameOrder;
   private static TileMap[] frames;
   private static Sprite[] images;
   private static int objectState;
   private static int stateTimer;
   private static int objectFrame;
   private static int objectAnim;
   private static int moveDirection;
   public static int anchorX;
   private static int anchorY;
   private static int idleTime;
   private static int pathIndex;
   private static int pathStep;
   public static int objectHealth;
   public static int stunTimer;
   private static int typeIndex;
   private static short[] currentPath;
   private static int objectRegionMask;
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
   public static int bulletRight;
   public static int bulletTop;
   public static int bulletBottom;
   private static Sprite atlas;
   private static final int[] effectSpeeds;
   private static final int[] effectFrames;
   private static final byte[] effectRadius;
   private static TileMap[] effectSprites;
   private static int effectCursor;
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
   public static int finalBossHitsLeft;
   public static int beatCounter;
   public static int blinkCounter;
   public static int textTimer;
   public static int timerElapsed;
   public static boolean blinkOn;
   public static boolean focusOn;
   private static String textBox;
   public static int specialPathCount;
   public static int[] buttonData;
   public static int buttonLeft;
   public static int buttonRight;
   public static int buttonTop;
   public static int buttonBottom;
   private static TileMap[] buttonAnims;
   public static int switchCount;
   public static int[] objectData;
   public static int objectBoxLeft;
   public static int objectBoxRight;
   public static int objectBoxTop;
   public static int objectBoxBottom;
   private static TileMap[] iconAnimations;
   public static Sprite fontImage;
   public static int objectBoxX;
   public static int objectBoxY;
   public static int[] iconIds;
   public static int bonusObjectCount;
   public static int[] iconStates;
   public static int lastEffectSlot;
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
   public static int segLeft;
   public static int segRight;
   public static int segTop;
   public static int segBottom;
   public static int segX;
   public static int segY;
   private static TileMap[] segmentAnims;
   public static int[] effectData;
   public static int[] effectTimers;
   public static Sprite hitEffectSprite;
   public static Sprite shadowSprite;
   private static TileMap[] effectAnims;
   private static Sprite markerSprite;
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
   public static int ballHidden;
   public static int ballPosX;
   public static int ballPosY;
   public static int ballBoxRight;
   public static int ballBoxLeft;
   public static int ballBoxLow;
   public static int ballBoxTop;
   public static int ballTimeSide;
   public static int ballTimeDown;
   public static long elapsedTime;
   private static int stage;
   private static int bossPhase;
   private static int nextAfterPause;
   private static int stateDuration;
   private static long stateTicks;
   private static int legTime;
   private static int elapsed;
   public static int baseX;
   public static int baseY;
   public static int posX;
   public static int legBaseX;
   public static int legBaseY;
   public static int originX;
   public static int originY;
   public static int posY;
   public static int bossX;
   public static int bossY;
   public static int direction;
   public static int moveSign;
   private static int moveRange;
   private static int moveLimit;
   private static int moveDuration;
   public static int offset;
   private static int laneMode;
   public static int bossSpanRight;
   public static int bossSpanLeft;
   public static int bossSpanTop;
   public static int hurtLeft;
   public static int hurtRight;
   public static int hurtTop;
   public static int hurtBottom;
   public static int leftTarget;
   public static int rightTarget;
   public static int topTarget;
   public static int bottomTarget;
   public static int phaseCounter;
   public static int phaseCount;
   public static int minRoll;
   public static int maxRoll;
   public static int lastLane;
   public static boolean isNight;
   public static int bossHealth;
   public static int bossFrame;
   public static int ballDamage;
   public static int laneSweepDuration;
   public static int legDuration;
   public static int beamEnabled;
   public static int beamIndex;
   public static int beamThickness;
   public static boolean beamFaded;
   public static int beamMiddleColor;
   public static int beamOuterColor;
   public static Sprite bossImage;
   public static Sprite themeImage;
   public static Sprite ballImage;
   public static TileMap[] bossAnims;
   public static TileMap[] themeAnims;
   public static TileMap ballAnim;
   public static TileMap bossAnim;
   public static TileMap themeAnim;
   public static int scoringTypeMax;
   public static long laneHoldTime;
   public static int anchorX2;
   public static int anchorY2;
   public static int randomTheme;
   public static int sweepDamage;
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
   public static final int[] partDrawFlags;
   private static int spriteIdxA;
   private static int spriteIdxB;
   private static int enemySpriteCount;
   private static int enemyIdxA;
   private static int enemyIdxB;
   private static int enemyIdxC;
   private static int enemyIdxD;
   private static int attackDelay;
   public static int finalBossEvent;
   public static int finalBossEventTime;
   private static int soundTimer;
   private static int musicTimer;
   private static int shakeTimer;
   private static int trackingSpeed;
   private static int speedTable;
   private static int speedCap;
   public static int dialogBaseY;
   public static int cwCount;
   public static int cxCount;
   private static int finalSweepDuration;
   public static int sweepDirection;
   private static int lastX;
   public static int partOffset;
   private static int flashX;
   private static int flashY;
   public static int[] partData;
   public static int partBaseX;
   public static int partBaseY;
   public static Sprite canvasImage;
   public static TileMap[] spriteArr;
   public static TileMap hitSprite;
   public static TileMap arrowSprite;
   public static TileMap flashSprite;
   public static TileMap[] altSpriteArr;
   public static TileMap[] enemySprites;
   public static int enemyFrame;
   public static int armedParts;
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
   public static int[] textEntries;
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
   private static int textDrawMode;
   private static int textShadowColor;
   private static int alignFlags;
   public static int pageHeight;
   public static int textStyle;
   public static boolean useSingleText;
   public static boolean barVisible;
   public static boolean hasContinue;
   public static int leftArrowFrame;
   public static int rightArrowFrame;
   public static int upArrowFrame;
   public static int downArrowFrame;
   public static final int sideArrowFrame;
   public static boolean showTutorial;
   public static boolean cheatsEnabled;
   public static int nextKeyMask;
   public static int prevKeyMask;
   public static int selectedRow;
   private static String[] titleLines;
   private static int[] rowFlags;
   private static int[] rowWidths;
   private static int listHeight;
   private static int listWidth;
   public static int listKeyMode;
   private static int rowHeight;
   private static int visibleLineCount;
   private static int firstSelectable;
   private static int listTop;
   private static int titleTop;
   private static int listViewport;
   public static int lastFocusedRow;
   public static int swappedArrowRows;
   public static int firstVisibleLine;
   public static int[] lineStarts;
   public static String[] lineTexts;
   public static int[] lineKinds;
   public static boolean languageInMainMenu;
   public static boolean soundInMainMenu;
   public static int currentAction;
   public static boolean menuSoundPending;
   public static Sprite tileSet;
   public static Sprite bottomLayer;
   public static TileMap iconA;
   public static TileMap iconB;
   private static int sequenceStep;
   public static boolean audioSupported;
   public static boolean vibrationSupported;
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
   public static boolean panelRedrawPending;
   public static final int[][] keyMaps;
   public static final int[] charCodes;
   public static int inputFlags;
   public static int keysHeld;
   public static int savedKeyScheme;
   public static String[] languageNames;
   public static String[] languageTitles;
   public static int languageIndex;
   public static int languageCount;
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
   private static String[][] groupTexts;
   private static int[] itemJumps;
   private static int[] itemDelays;
   public static int lineHeight;
   public static int baselineOffset;
   public static int minGlyphWidth;
   public static int charSpacing;
   private static Sprite[] fontPages;
   private static byte[][] glyphFrames;
   private static byte[][] glyphOffsets;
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
   public static int mapCellWidth;
   public static int mapCellHeight;
   public static int endX;
   public static int mapEndY;
   public static Random rng;
   private static int color;
   public static int scrollX;
   public static int scrollY;
   private static int soundQueueFlags;
   private static int queuedSound;
   private static int queuedSoundLoops;
   private static int updateFlags;
   private static int pendingVibration;
   private static DataInputStream inputStream;

   static {
      int[] defaultFlags = {1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0,
            0, 1, 1, 0, 0};
      flagBytes = new byte[]{1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 5, 5, 4, 4, 4};
      softKeyFrames = new byte[]{0, 6, 5, 2, 1, 2};
      // Every value is an exact multiple of 65536 (4915200 = 75 × 65536, 32768000 = 500 × 65536),
      // so shifting right by 16 gives a whole number. Several tables below follow the same rule.
      spriteOffsets = new int[]{4915200, 32768000, 32768000};
      speedTable2 = new int[]{6553600, 131072000, 131072000};
      selectedSlot = -1;
      shotCount = 0;
      attempts = 0;
      specialSlot = 0;
      savedVelocityX = 0;
      worldFrozen = false;
      hideSprite = false;
      slideTime = 0;
      startedOnGround = false;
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
      nextAfterPause = 0;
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
      partDrawFlags = new int[]{3, 1, 3, 3, 1, 1, 3, 2, 1, 1};
      spriteIdxA = 0;
      // This reads spriteIdxA, so it must stay below the line that assigns it; the result is 1.
      spriteIdxB = spriteIdxA + 1;
      enemySpriteCount = 4;
      enemyIdxA = 3;
      enemyIdxB = 0;
      enemyIdxC = 1;
      enemyIdxD = 2;
      attackDelay = -1;
      finalBossEvent = 0;
      finalBossEventTime = 0;
      soundTimer = 0;
      musicTimer = 0;
      shakeTimer = 0;
      trackingSpeed = 0;
      speedTable = 0;
      speedCap = 0;
      dialogBaseY = 0;
      cwCount = 0;
      cxCount = 0;
      finalSweepDuration = 0;
      sweepDirection = 0;
      lastX = 0;
      partOffset = 0;
      flashX = 0;
      flashY = 0;
      partBaseX = 0;
      partBaseY = 0;
      enemyFrame = 1;
      armedParts = 0;
      enemyIndex = 0;
      textStyle = 73;
      useSingleText = false;
      leftArrowFrame = 4;
      rightArrowFrame = 3;
      upArrowFrame = 7;
      downArrowFrame = 5;
      // This copies leftArrowFrame at class initialisation, so it must come after leftArrowFrame = 4. Later
      // changes to leftArrowFrame do not affect this final value.
      sideArrowFrame = leftArrowFrame;
      showTutorial = true;
      cheatsEnabled = false;
      lastFocusedRow = -2;
      firstVisibleLine = 0;
      languageInMainMenu = false;
      soundInMainMenu = false;
      iconA = null;
      iconB = null;
      wobbleTime = 0;
      // Both rows hold the same 18 values, 0 and each power of two from 2 to 131072, each exactly
      // once, in different orders. From index 13 (8192) on, the two rows agree. Because each value
      // is a distinct bit, the results can be ORed into a mask without collisions.
      keyMaps = new int[][]{{0, 2, 4, 8, 16, 32, 512, 128, 256, 64, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072},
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
      soundQueueFlags = 0;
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
            enterOptions();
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
            // loadMenuArt runs first so that saveProgress sees whatever it loads.
            loadMenuArt();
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
      if (previousState > 11 && state <= 11 && nextScreenAfter != 27 && nextScreenAfter != 23 && nextScreenAfter != 36 && nextScreenAfter != 33 && nextScreenAfter != 34) {
         startLevel();
      }
      // States 12–26 form the mid group. Its setup runs only when arriving from outside that
      // range, whether from below or above. Examples: 30 → 15 and 4 → 15 run it; 15 → 20 does not.
      if ((previousState <= 11 || previousState > 26) && state > 11 && state <= 26) {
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
            releaseMainMenu();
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
      // resetEvents runs after every transition, and after the group teardowns, whatever the state.
      GameCanvas.resetEvents();
   }

    // Per-state update dispatch.
    private static void updateState() {
        // Every state except those listed does nothing here, but the vibration and sound queues
        // below still run each frame.
        switch (state) {
            case 0:
                updateGame();
                break;
            case 1:
                advanceSequence();
                break;
            case 2:
                handleLoadMenuInput();
                break;
            case 3:
            case 12:
            case 13:
                handleOptionsInput();
                break;
            case 4:
            case 10:
            case 11:
            case 16:
            case 26:
                handleHelpInput();
                break;
            case 5:
            case 18:
                handleResultInput();
                break;
            case 6:
                updatePhase();
                break;
            case 7:
            case 8:
                updateWaiting();
                break;
            case 9:
            case 25:
                updateMenuSelection();
                break;
            case 14:
                handleAboutInput();
                break;
            case 15:
                startGameMode();
                break;
            case 19:
                handleMainMenu();
                break;
            case 23:
                handleLevelSelect();
                break;
            case 24:
                selectLanguage();
                break;
            case 27:
                updateLoading();
                break;
            case 29:
                updateSplash();
                break;
            case 32:
                updateExitScreen();
                break;
            case 34:
                handleStoryInput();
                break;
            case 35:
                updateItemView();
                break;
            case 36:
                handleTitleInput();
                break;
            default:
                break;
        }
        // Runs after the state's own update, so requests queued during this frame take effect in
        // it.
        flushVibration();
        playQueuedSound();
    }

    // Carries out a vibration queued by queueVibration, once, if vibration is switched on.
    private static void flushVibration() {
        if ((updateFlags & 1) != 0) {
            if (vibrationEnabled && GameMidlet.display != null) {
                GameMidlet.display.vibrate(pendingVibration);
            }
            clearUpdateFlags();
        }
    }

    // Per-state paint dispatch.
    private static void paintState() {
        choosePageByY(73);
        switch (state) {
            case 0:
                renderGame();
                break;
            case 1:
                showSplash();
                break;
            case 2:
                handleIntroAction();
                break;
            case 3:
            case 12:
            case 13:
                handleBackButton();
                break;
            case 4:
            // States 5 and 18 are updated as lists but painted with the plain menu background and
            // soft keys.
            case 5:
            case 10:
            case 11:
            case 16:
            case 18:
            case 26:
                drawBackground();
                paintItems();
                break;
            case 6:
                drawFade();
                break;
            case 7:
            case 8:
                updateInit();
                break;
            case 9:
            case 25:
                handleMenuBack();
                break;
            case 14:
                refreshIfUnset();
                break;
            case 15:
            case 24:
                drawBackground();
                repaintList(true);
                break;
            case 19:
                paintMainMenu();
                break;
            case 23:
                paintLevelSelect();
                break;
            case 27:
                paintLoading();
                break;
            case 29:
                drawSplash();
                break;
            case 32:
                paintSplash();
                break;
            case 34:
                refreshMenus();
                break;
            case 35:
                drawItemView();
                break;
            case 36:
                showStartScreen();
                break;
            default:
                break;
        }
        // The soft keys are drawn over every state except the splash screen.
        if (state != 32) {
            drawSoftKeys();
        }
    }

    public final void init() {
        initViewports();
        audioSupported = GameCanvas.canPlayAudio();
        vibrationSupported = GameCanvas.isVibrationSupported();
        // The platform query above is overridden, so vibration always counts as unsupported.
        vibrationSupported = false;
        loadSettings();
        loadProgress();
        loadFontData(135);
        choosePageByY(73);
        if (audioSupported) {
            GameCanvas.setSoundEnabled(soundEnabled);
        }
        resetSoundQueue();
        clearPendingVibration();
        // The first update switches to the startup state; nothing runs in state -1.
        nextState = 29;
        loadSoftKeyIcons();
    }

    public final void pauseGame() {
        GameCanvas.setSoundEnabled(false);
        // Neither the startup state nor name entry opened from startup sets paused, so they keep
        // running while hidden. Sound is turned off either way.
        if (state != 29 && (state != 24 || previousState != 29)) {
            paused = true;
        }
    }

    public final void resumeGame() {
        // Clearing input on resume stops keys held during the interruption from registering as
        // presses.
        GameCanvas.resetInputState();
        keysHeld = 0;
        inputFlags = 0;
    }

    public final void release() {
        GameCanvas.setSoundEnabled(false);
        stopSound();
    }

    public final void refresh() {
        initViewports();
    }

    private static void playSound(int id) {
        // One sound slot: any playing sound is stopped before loading another. Only id 0 is in
        // range; any other id, including -1, leaves the slot at -1 and activeSound at -1.
        String[] soundFiles = {"ms"};
        if (soundIds == null) {
            soundIds = new int[1];
            soundIds[0] = -1;
        } else {
            GameCanvas.stopSound(soundIds[0]);
        }
        if (id < soundFiles.length && id >= 0) {
            GameCanvas.setSoundEnabled(soundEnabled);
            soundIds[0] = GameCanvas.loadSound(soundFiles[id], false);
            activeSound = id;
            return;
        }
        soundIds[0] = -1;
        activeSound = -1;
    }

    private static void stopSound() {
        GameCanvas.setSoundEnabled(false);
        if (soundIds != null) {
            for (int sound = 0; sound < 1; ++sound) {
                GameCanvas.stopSound(soundIds[0]);
                soundIds[0] = -1;
            }
        }
        resetSoundQueue();
        clearPendingVibration();
    }

    public final void update() {
        // Frame times as 16.16 fixed-point seconds.
        frameStep = ((long) elapsedMs << 16) / 1000L;
        // 16.16 seconds: a 33 ms frame gives (33 << 16) / 1000 = 2162, about 0.033. The long cast
        // keeps the shift from overflowing an int.
        speedScale = ((long) frameDelta << 16) / 1000L;
        if (!paused) {
            // A state change uses a whole frame: the new state's enterState runs, and its first
            // updateState comes next frame with stateTime at 0.
            if (nextState < 0) {
                stateRealTime += elapsedMs;
                stateTime += frameDelta;
                updateState();
                return;
            }
            previousState = state;
            state = nextState;
            nextState = -1;
            stateTime = 0;
            stateRealTime = 0;
            enterState();
            return;
        }
        // While paused, only the resume check runs; the state and its timers are frozen.
        tryResume();
    }

    public final void render() {
        if (!paused) {
            paintState();
            return;
        }
        paintPaused();
    }

    public final void postFrame() {
        // Exit of the old state runs at the end of the frame that requested the change, before the
        // next update calls enterState for the new one.
        if (!paused && nextState >= 0) {
            leaveState();
        }
    }

    private static void openSavedLanguage() {
        loadLanguages();
        // With exactly one language it is chosen without asking.
        if (languageCount == 1) {
            languageName = languageNames[0];
        }
        if (languageName == "") {
            nextState = 24;
            return;
        }
        try {
            openResource(languageName + ".dat");
        } catch (IOException e) {}
        // A string table that fails to open is ignored and the current values are applied as they are.
        showMenuSoftKeys();
        if (loadItemPages(1) > 0) {
            nextState = 35;
            return;
        }
        // With neither sound nor vibration available the title is reached directly, skipping the
        // prompt in state 13.
        if (!audioSupported && !vibrationSupported) {
            nextState = 19;
            return;
        }
        nextState = 13;
    }

    private static void tryResume() {
        // Resume waits until the canvas is visible again; until then every update retries.
        if (GameCanvas.isVisible) {
            GameCanvas.setSoundEnabled(soundEnabled);
            // Music is not restarted in state 1.
            if (soundEnabled && state != 1) {
                playSound(activeSound);
                replayQueuedSound();
            }
            needsRedraw = true;
            if (state == 8 || state == 7) {
                panelRedrawPending = true;
            }
            paused = false;
            // State 2 is told through pendingAction that it has just been resumed.
            if (state == 2) {
                pendingAction = 1;
            }
            GameCanvas.resetInputState();
            keysHeld = 0;
            inputFlags = 0;
        }
    }

    private static void paintPaused() {
        clearViewport(0, -13430426);
        setColorValue(-1);
        choosePageByY(73);
        drawLines(wrapText(readStringAt(107), screenWidth), 1, -10074949, centerX, centerY, 3);
    }

    private static void endGame() {
        isNight = false;
        saveProgress();
    }

    private static void updateExitScreen() {
        // Uses game time (frameDelta), so the 2000 ms splash measures stateTime, not stateRealTime.
        if (stateTime >= 2000) {
            GameCanvas.setSoundEnabled(false);
            stopSound();
            if (loadItemPages(2) > 0) {
                nextState = 35;
                return;
            }
            stopMidlet();
        }
    }

    private static void paintSplash() {
        clearViewport(0, -16777216);
        drawLayers();
        setColorValue(-1);
        drawLines(wrapText(readStringAt(49), screenWidth), 1, -10074949, centerX, 3 * screenHeight >>> 2, 3);
    }

    private static void enterLoading() {
        stopSound();
        loadStep = 0;
        stepRunning = false;
        String[] lines = null;
        int[] layout = null;
        // The dialog text and layout repeat every 7 levels.
        switch (levelIndex % 7) {
            case 0:
                lines = new String[]{readStringAt(92), readStringAt(72)};
                layout = new int[]{10, 0, 0, 0, 0, 1};
                break;
            case 1:
                lines = new String[]{readStringAt(92), readStringAt(66)};
                layout = new int[]{10, 0, 0, 0, 0, 1};
                break;
            case 2:
                lines = new String[]{readStringAt(92), readStringAt(59)};
                layout = new int[]{10, 0, 0, 0, 7, 2, 0, 1};
                break;
            case 3:
                lines = new String[]{readStringAt(92), readStringAt(60)};
                layout = new int[]{10, 0, 0, 0, 7, 4, 0, 1};
                break;
            case 4:
                lines = new String[]{readStringAt(92), readStringAt(61)};
                layout = new int[]{10, 0, 0, 0, 7, 6, 0, 1};
                break;
            case 5:
                lines = new String[]{readStringAt(92), readStringAt(77)};
                layout = new int[]{10, 0, 0, 0, 0, 1};
                break;
            case 6:
                lines = new String[]{readStringAt(92), readStringAt(68)};
                layout = new int[]{10, 0, 0, 0, 0, 1};
                break;
            default:
                break;
        }
        try {
            GameCanvas.loadResource("/b.mbf");
            // If the archive fails to open, iconSprite stays null and the dialog is shown without
            // it.
            iconSprite = loadSprite(142, null, null, false, false);
            GameCanvas.closeResource();
        } catch (IOException e) {}
        initTextList(lines, layout, iconSprite, 1, screenHeight >> 3, screenWidth - 2,
                screenHeight - (screenHeight >> 3) - font.getFrameHeight(0), 1, -1, -15790321, -1, 0, 0, 3);
    }

    private static int getLevelType() {
        // levelIndex must be 0 to 14, the length of levelFlags.
        return levelFlags[levelIndex];
    }

    // Runs one loading step per frame.
    private static void updateLoading() {
        // Exactly one case runs per frame, and loadStep advances even when a step throws
        // IOException, so a failed read does not stop loading. Steps 7, 9 and 12 have no case and
        // only advance the counter.
        stepDone: {
            if (!stepRunning) {
                // Set before the step's work and cleared after it, so a step cannot start again
                // while one is running.
                stepRunning = true;
                try {
                    switch (loadStep) {
                        case 0:
                            GameCanvas.loadResource("/b.mbf");
                            initGame();
                            animTime = 1;
                            // Every case that breaks to stepDone skips loadResources and
                            // initResources. Only steps 10 and 11, which use a plain break, reach
                            // them.
                            break stepDone;
                        case 1:
                            levelStream = GameCanvas.openStream(levelAreaFiles[levelIndex]);
                            break stepDone;
                        case 2:
                            // Six header bytes are skipped before the header fields.
                            levelStream.skipBytes(6);
                            loadMapFile(levelStream);
                            break stepDone;
                        case 3:
                            // A zero flag byte means the level has no tile map. mapCols and
                            // tileRows must be set before this step.
                            if (levelStream.readByte() != 0) {
                                loadCollisionMap(mapCols, tileRows, levelStream);
                            }
                            break stepDone;
                        case 4: {
                            // Each rectangle is four shorts, a colour int and a layer byte. The
                            // count is an unsigned byte (0 to 255); zero gives empty arrays.
                            int count = levelStream.readUnsignedByte();
                            rectCoords = new short[count * 4];
                            rectColors = new int[count];
                            rectLayers = new byte[count];
                            int coord = -1;
                            int rect = -1;
                            while (--count >= 0) {
                                rectCoords[++coord] = levelStream.readShort();
                                rectCoords[++coord] = levelStream.readShort();
                                rectCoords[++coord] = levelStream.readShort();
                                rectCoords[++coord] = levelStream.readShort();
                                // Keeps only the low 24 bits of the colour, so the top byte of the
                                // stored int is dropped.
                                rectColors[++rect] = levelStream.readInt() & 0xffffff;
                                rectLayers[rect] = levelStream.readByte();
                            }
                            break stepDone;
                        }
                        case 5: {
                            entityCount = 0;
                            specialPathCount = 0;
                            bonusObjectCount = 0;
                            switchCount = 0;
                            markerCount = 0;
                            int count = levelStream.readUnsignedByte();
                            positionTable = new short[count << 1];
                            objectTypes = new byte[count];
                            int coord = -1;
                            int object = -1;
                            while (--count >= 0) {
                                // Each object is two shorts and a type byte; the counters above
                                // are zeroed so they count only this level's objects.
                                positionTable[++coord] = levelStream.readShort();
                                positionTable[++coord] = levelStream.readShort();
                                byte type = levelStream.readByte();
                                objectTypes[++object] = type;
                                // Collectible types are 15 and 17 to 28; bonus types are 48 to 57;
                                // type 1 is counted as a marker.
                                if (type >= 17 && type <= 28 || 15 == type) {
                                    entityCount++;
                                }
                                if (type >= 48 && type <= 57) {
                                    bonusObjectCount++;
                                }
                                if (type == 1) {
                                    markerCount++;
                                }
                                int baseType = type;
                                // Types above 62 are folded down by 32, so 91 to 94 count as
                                // switches just like 59 to 62.
                                if (type > 62) {
                                    baseType -= 32;
                                }
                                if (baseType >= 59 && baseType <= 62) {
                                    switchCount++;
                                }
                            }
                            break stepDone;
                        }
                        case 6: {
                            int count = levelStream.readUnsignedByte();
                            int pathCount = count;
                            pathCoords = new short[count][];
                            pathTypes = new byte[count];
                            // For level type 512 the array is rebuilt with two extra slots at the
                            // end; pathTypes keeps the original length, so those two paths have no
                            // type entry.
                            if (getLevelType() == 512) {
                                // Two extra paths spanning the level width.
                                count += 2;
                                pathCoords = new short[count][];
                                // The two added paths run between x = 15 and endX - 15 at y
                                // = 175, one in each direction.
                                pathCoords[count - 2] = new short[]{15, 175, (short) (endX - 15), 175};
                                pathCoords[count - 1] = new short[]{(short) (endX - 15), 175, 15, 175};
                            }
                            for (int path = 0; path < pathCount; path++) {
                                int points = levelStream.readUnsignedByte();
                                pathCoords[path] = new short[points << 1];
                                int coord = -1;
                                while (--points >= 0) {
                                    short pointX = levelStream.readShort();
                                    // Every path point's y is stored one less than in the file.
                                    short pointY = (short) (levelStream.readShort() - 1);
                                    pathCoords[path][++coord] = pointX;
                                    pathCoords[path][++coord] = pointY;
                                }
                                pathTypes[path] = levelStream.readByte();
                                // Paths of type 32 are counted separately.
                                if (pathTypes[path] == 32) {
                                    specialPathCount++;
                                }
                            }
                            break stepDone;
                        }
                        case 8:
                            levelStream.close();
                            levelStream = null;
                            initMenu();
                            break stepDone;
                        case 10:
                            initHitEffects();
                            initPanel();
                            switch (getLevelType()) {
                                case 512:
                                    loadSprites();
                                    break;
                                case 1024:
                                    initLevelSprites();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 11:
                            break;
                        case 13:
                            initWalls();
                            initSegments();
                            break stepDone;
                        case 14:
                            loadLevel();
                            break stepDone;
                        case 15:
                            initEffects();
                            initButtons();
                            initObjects();
                            break stepDone;
                        case 16:
                            initParticles();
                            break stepDone;
                        case 17:
                            playSound(getLevelMusic(levelIndex));
                            GameCanvas.closeResource();
                            break stepDone;
                        case 18:
                            // The last step ends loading by requesting state 6.
                            fadeMode = 1;
                            phase = 2;
                            nextScreenAfter = 0;
                            nextState = 6;
                            break stepDone;
                        default:
                            break stepDone;
                    }
                    loadResources();
                    initResources();
                } catch (IOException e) {}
            }
        }
        loadStep++;
        stepRunning = false;
    }

    private static void paintLoading() {
        selectViewport(0);
        String[] lines = wrapText(getLevelTitle(levelIndex), screenWidth - 10);
        // Height left after the title lines, one spare line and the 8-pixel bar band. At 320 high
        // with 2 lines of 16 this is 320 - 32 - 16 - 8 = 264, the top is 528 >> 5 = 16, and bottom
        // is 16 + 32 + (7656 >> 5) = 287.
        int space = screenHeight - lineHeight * lines.length - lineHeight;
        space -= 8;
        int top = space * 2 >> 5;
        clearViewport(0, -13430426);
        int width = maxStringWidth(lines);
        drawFramedBox(screenWidth - width >> 1, top, width, lineHeight * lines.length);
        setColorValue(-1);
        drawLines(lines, 1, -10074949, centerX, top, 17);
        int bottom = top + (lineHeight * lines.length + (space * 29 >> 5));
        drawTextAligned(readStringAt(91), 0, 0, centerX, bottom - 10, 17);
        // The bar fills as loadStep rises: at step 9 it gets (9 << 16) / 18 = 32768, half of 1.0.
        setColorValue(-2258791);
        // Progress over the 18 loading steps, as 16.16 fixed point.
        drawBar(0, screenHeight - 8, screenWidth, 2, (loadStep << 16) / 18);
        if (difficulty != 3) {
            paintItems();
        }
    }

    private static void exitLoading() {
        iconSprite = null;
        clearTextData();
    }

    private static String getLevelTitle(int index) {
        return new String[]{readStringAt(109), readStringAt(2), readStringAt(88), readStringAt(51), readStringAt(2), readStringAt(86), readStringAt(50),
                readStringAt(2), readStringAt(89), readStringAt(52), readStringAt(87), readStringAt(2), readStringAt(53), readStringAt(90), readStringAt(6)}[index];
    }

    private static int getLevelMusic(int index) {
        return new int[]{1, 9, 1, 11, 6, 9, 2, 11, 7, 9, 3, 8, 11, 4, 9, 11, 5, 10, 4}[index];
    }

    private static void startLevel() {
        // The countdown and isNight are set before the resets below.
        bottomTarget = -2;
        isNight = true;
        clearHitEffects();
        if (difficulty == 3 && hintsEnabled) {
            hintsEnabled = false;
        }
        resetStage();
        updateObjectBoxes();
        if (getLevelType() == 2) {
            // Auto-scroll levels start the scroll position at cameraX in 16.16.
            setCameraInView(playerX, playerY, 3);
            camFixedX = cameraX << 16;
        } else {
            // The bottom 26 pixels of the screen are not part of the camera area here or in
            // updateGame.
            followPlayer(GameCanvas.screenWidth, GameCanvas.screenHeight - 26, endX, mapEndY, false);
        }
        if ((levelStartFlags & 0x4000) != 0) {
            resetObjects();
        }
        if ((levelStartFlags & 0x80000) != 0) {
            rebuildObjectTable();
        }
        if ((levelStartFlags & 0x100) != 0) {
            clearEffects();
        }
        // loadProgress overwrites selectedSlot, so the slot is saved first and put back unless it
        // was -1. It also reads back the stored level, so the level being started is kept.
        if ((levelStartFlags & 0x200) != 0 && active) {
            int savedSlot = selectedSlot;
            int startedLevel = levelIndex;
            loadProgress();
            levelIndex = startedLevel;
            if (savedSlot != -1) {
                selectedSlot = savedSlot;
            }
        }
        if ((levelStartFlags & 0x800) != 0 && !needsFullRedraw) {
            resetProgress();
            active = false;
            saveProgress();
        }
        if ((levelStartFlags & 0x400) != 0) {
            clearSegmentsExcept(-1);
        }
        if ((levelStartFlags & 0x1000) != 0) {
            switch (getLevelType()) {
                case 512:
                    initFinalBoss();
                    break;
                case 1024:
                    initLevel();
                    break;
                default:
                    break;
            }
        }
        if ((levelStartFlags & 0x2000) != 0) {
            // Mask 0x600 covers types 512 and 1024; those levels get control mode 0, all others
            // mode 1.
            resetEntityStates((levelFlags[levelIndex] & 0x600) != 0 ? 0 : 1);
        }
    }

    private static void unloadLevel() {
        stopSound();
        rectCoords = null;
        rectColors = null;
        positionTable = null;
        objectTypes = null;
        pathCoords = null;
        pathTypes = null;
        unloadCollisionMap();
        releaseResources();
        releaseMenu();
        releaseProjectiles();
        clearTables();
        releaseEffects();
        releaseButtons();
        releaseObjects();
        releaseObjectResources();
        releaseWalls();
        releaseSegments();
        releaseParticles();
        releaseHitEffects();
        releasePanel();
        // levelIndex must still be the loaded level's index, or the wrong mode's data is freed.
        switch (getLevelType()) {
            case 512:
                releaseFinalBoss();
                break;
            case 1024:
                releaseSprites();
                break;
            default:
                break;
        }
        clearMapData();
    }

    private static void updateGame() {
        // Later assignments win: a completed level's request for state 6 further down replaces
        // both of these.
        if (GameCanvas.softKeyEvent == 2) {
            nextState = 2;
        }
        if ((inputFlags & 0x1000) != 0) {
            nextState = 11;
        }
        computeKeyMaps();
        if (!levelComplete) {
            updatePhysics();
        }
        updateEffects();
        updateMenu();
        updateHitEffects();
        updateFlashTimers();
        // While frozen, only the player, effects, switches, bonuses and timer advance; the camera,
        // enemies and collisions wait.
        if (!levelComplete && worldFrozen) {
            return;
        }
        if (getLevelType() == 2) {
            // Auto-scrolling level.
            camFixedX += (int) (speedScale * bottomBound >> 16);
            // Adding 32768 (0.5) before the shift rounds the scroll to the nearest pixel.
            setCameraInView(camFixedX + 32768 >> 16, playerY, 2);
            sumWallOffsets(viewRight + cameraX >> 1);
        } else if (playerState != 13) {
            boolean followVertical = true;
            if (playerState >= 15 && playerState <= 17) {
                followVertical = false;
            }
            followPlayer(GameCanvas.screenWidth, GameCanvas.screenHeight - 26, endX, mapEndY, followVertical);
        }
        updateButtons();
        updateObjects();
        updateSegments();
        updateEntities();
        if (effectCount > 0) {
            updateProjectiles();
            checkProjectileHits();
        }
        updateParticles();
        updateCounter();
        checkPanelChanged();
        updateHitEffects();
        if (!levelComplete && playerState != 13) {
            checkItemCollisions();
            // Actions 15 to 17 skip trigger and enemy checks; action 12 and any remaining
            // invulnerability time skip enemy hits only.
            if (playerState != 16 && playerState != 17 && playerState != 15) {
                checkTriggerCollisions();
                if (playerState == 6) {
                    checkEntityContacts();
                }
                if (playerState != 12 && flashTimer <= 0) {
                    checkEnemyCollisions();
                }
            }
        }
        tickObjectAnimations();
        if (levelComplete) {
            phase = 3;
            fadeMode = 1;
            nextScreenAfter = 1;
            nextState = 6;
        }
        switch (getLevelType()) {
            case 512:
                updateFinalBoss();
                return;
            case 1024:
                updateLaneBoss();
                break;
            default:
                break;
        }
    }

    // Enemies are stored 19 ints each; the first is their state.
    private static void checkEnemyCollisions() {
        // Walks the records from the last one back; a length that is not a multiple of 19 leaves
        // the leading remainder unchecked.
        if (playerState >= 15 && playerState <= 17) {
            return;
        }
        computeHitBox(2, playerX, playerY);
        int index = frameOrder.length;
        while (true) {
            index -= 19;
            if (index < 0) {
                return;
            }
            int enemyState = frameOrder[index];
            // Only enemies in states 1 or 2 can touch the player.
            if (enemyState != 1 && enemyState != 2) {
                continue;
            }
            restoreState(index);
            if (!computeRect(1) || hitLeft > boundRight || hitRight < boundLeft || hitTop > boundBottom || hitBottom < boundTop) {
                continue;
            }
            // The sign of the centre difference tells applyDamage which side the hit came from.
            applyDamage(getTableValue(3, 0), playerFixedX - anchorX);
            saveState(index);
        }
    }

    // Items are stored 5 ints each: state, value, ..., region mask.
    private static void checkItemCollisions() {
        computeHitBox(2, playerX, playerY);
        int mask = regionMask(hitLeft, hitRight, hitTop, hitBottom);
        // Five-int records walked from the end; only state 1 is collectable.
        int index = entityData.length;
        while (true) {
            index -= 5;
            if (index < 0) {
                return;
            }
            // The region mask rejects items in other regions before the exact bounds test.
            if (entityData[index] != 1 || (mask & entityData[index + 4]) == 0) {
                continue;
            }
            loadEntityBox(index);
            // Bounds are inclusive, so edges that only touch count as a hit.
            if (entityLeft <= hitRight && entityRight >= hitLeft && entityTop <= hitBottom && entityBottom >= hitTop) {
                collectEntity(index);
                // The score is read from the record after collectEntity has run.
                applyUpgrade(entityData[index + 1]);
            }
        }
    }

    // Triggers are stored 4 ints each: state, ..., region mask.
    private static void checkTriggerCollisions() {
        computeHitBox(2, playerX, playerY);
        int mask = regionMask(hitLeft, hitRight, hitTop, hitBottom);
        int index = segmentData.length;
        while (true) {
            index -= 4;
            if (index < 0) {
                return;
            }
            // Only triggers in state 0 can fire.
            if (segmentData[index] != 0 || (mask & segmentData[index + 3]) == 0) {
                continue;
            }
            loadSegmentBounds(index);
            if (segLeft <= hitRight && segRight >= hitLeft && segTop <= hitBottom && segBottom >= hitTop) {
                // The trigger is removed before it fires.
                resetSegment(index);
                computeTargetPosition(index);
            }
        }
    }

	private static void checkEntityContacts() {
		if (!computeHitBox(1, playerX, playerY)) {
			return;
		}
		// Records are 19 ints, type first, walked from the last back to the first; only types 1
		// and 2 touch the player.
		int offset = frameOrder.length;
		while (true) {
			offset -= 19;
			if (offset < 0) {
				return;
			}
			int type = frameOrder[offset];
			if (type != 1 && type != 2) {
				continue;
			}
			restoreState(offset);
			computeRect(3);
			if (hitLeft <= boundRight && hitRight >= boundLeft && hitTop <= boundBottom && hitBottom >= boundTop) {
				int damage = getTableValue(1, 0);
				if (damage > 0) {
					damageObject(anchorX - playerFixedX, damage);
					handleInput(14, 0);
				}
				// Saved back on any overlap, even when damage is 0.
				saveState(offset);
			}
		}
	}

	private static void checkProjectileHits() {
		// Projectile records are 8 ints; type 1 is checked against living entities of types 1, 2
		// and 3.
		int offset = drawQueue.length;
		while (true) {
			offset -= 8;
			if (offset < 0) {
				return;
			}
			if (drawQueue[offset] != 1) {
				continue;
			}
			computeEffectBounds(offset);
			int entityOffset = frameOrder.length;
			while (true) {
				entityOffset -= 19;
				if (entityOffset < 0) {
					break;
				}
				int entityType = frameOrder[entityOffset];
				if (entityType != 1 && entityType != 2 && entityType != 3) {
					continue;
				}
				restoreState(entityOffset);
				if (objectHealth <= 0) {
					continue;
				}
				computeRect(3);
				if (bulletLeft <= boundRight && bulletRight >= boundLeft && bulletTop <= boundBottom && bulletBottom >= boundTop) {
					int damage = getTableValue(2, drawQueue[offset + 1]);
					if (damage > 0) {
						damageObject(anchorX - drawQueue[offset + 2], damage);
					}
					saveState(entityOffset);
					// The second argument is true only when damage was dealt.
					removeEffect(offset, damage > 0);
				}
			}
		}
	}

	/**
	 * Draws back to front: background rectangles and layers, map, objects, then HUD and overlays
	 * on top.
	 */
	private static void renderGame() {
		drawPanel();
		selectViewport(2);
		if (getLevelType() == 2 && shakeTime > 0) {
			clearViewport(2, hudBackgroundColor);
		}
		fillRects(1);
		switch (getLevelType()) {
			case 512:
			case 1024:
				if (!blinkOn) {
					// Opaque black in ARGB.
					setColorValue(-16777216);
					GameCanvas.graphics.fillRect(0, 0, camWidth, camHeight);
				}
				break;
			default:
				break;
		}
		if (getLevelType() == 512) {
			paintSprites(1);
		}
		fillRects(2);
		drawMapLayer(cameraX, cameraY, camWidth, camHeight);
		drawEffects(1);
		switch (getLevelType()) {
			case 512:
				paintSprites(2);
				break;
			case 1024:
				renderSprites();
				break;
			default:
				break;
		}
		drawPlayer();
		drawEntities();
		drawButtons();
		drawObjectSprites();
		drawSegments();
		if (!worldFrozen) {
			drawObjects();
		}
		if (effectCount > 0) {
			drawEffectSprites();
		}
		drawEffects(2);
		if (!levelComplete) {
			drawParticles();
			drawMenuIcon();
			drawHitEffects();
		}
		drawMenuCursor();
		drawCounter();
		drawTimerFlashes();
	}

	// Fills the coloured rectangles whose layer bits match the mask, clipped to the camera.
	private static void fillRects(int layers) {
		// rectCoords holds x, y, width, height per rectangle in level coordinates; rectLayers
		// holds one layer byte each.
		int count = rectColors.length;
		for (int index = 0; index < count; index++) {
			if ((rectLayers[index] & layers) != 0) {
				int pos = index * 4;
				int left = rectCoords[pos++] - cameraX;
				int top = rectCoords[pos++] - cameraY;
				// Rejects rectangles starting past the right or bottom edge before right and
				// bottom are computed inclusively.
				if (left < camWidth && top < camHeight) {
					int right = left + rectCoords[pos++] - 1;
					int bottom = top + rectCoords[pos] - 1;
					if (right >= 0 && bottom >= 0) {
						// Clips to 0..camWidth-1 and 0..camHeight-1; a relative left of -5 with
						// width 20 becomes left 0, width 15.
						if (left < 0) {
							left = 0;
						}
						if (right >= camWidth) {
							right = camWidth - 1;
						}
						if (top < 0) {
							top = 0;
						}
						if (bottom >= camHeight) {
							bottom = camHeight - 1;
						}
						int width = right - left + 1;
						int height = bottom - top + 1;
						setColorValue(rectColors[index]);
						GameCanvas.graphics.fillRect(left, top, width, height);
					}
				}
			}
		}
	}

	private static void loadSettings() {
		try {
			byte[] data = GameCanvas.loadRecord("p");
			if (data == null) {
				throw new IOException();
			}
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			short version = stream.readShort();
			// Only this exact format is accepted; a missing record, other version or short read
			// falls back to the defaults below.
			if (version != 10105) {
				throw new Exception();
			}
			if (version >= 1) {
				soundEnabled = stream.readBoolean();
				vibrationEnabled = stream.readBoolean();
				languageName = stream.readUTF();
				keyScheme = stream.readInt();
			}
		} catch (Exception e) {
			soundEnabled = false;
			vibrationEnabled = false;
			languageName = "";
			keyScheme = -1;
		}
	}

	private static void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(10105);
			out.writeBoolean(soundEnabled);
			out.writeBoolean(vibrationEnabled);
			out.writeUTF(languageName);
			out.writeInt(keyScheme);
			GameCanvas.saveRecord("p", bytes.toByteArray());
		} catch (Exception e) {
			GameCanvas.saveRecord("p", null);
		}
	}

	private static void loadProgress() {
		// Demo mode neither loads nor saves, so stored progress is left untouched.
		if (needsFullRedraw) {
			return;
		}
		try {
			byte[] data = GameCanvas.loadRecord("g");
			if (data == null) {
				throw new IOException();
			}
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			short version = stream.readShort();
			if (version != 10103) {
				throw new Exception();
			}
			if (version >= 1) {
				// Stored with write(), so only the low 8 bits persist: 0..255.
				levelIndex = stream.read();
				flags = stream.readInt();
				active = stream.readBoolean();
				unlockedLevel = stream.readShort();
				difficulty = unlockedLevel;
				unlockedMask = stream.readInt();
				coinTotal = stream.readInt();
				playerCount = stream.readInt();
				hardMode = stream.readBoolean();
				levelRecords = new int[60];
				for (int i = 0; i < 60; i++) {
					levelRecords[i] = stream.readInt();
				}
				energyCap = stream.readInt();
				boostCap = stream.readInt();
				selectedSlot = stream.readInt();
			}
		} catch (Exception e) {
			levelIndex = 0;
			flags = 0;
			active = false;
			unlockedLevel = 1;
			difficulty = unlockedLevel;
			resetProgress();
			playerCount = 0;
			hardMode = false;
			energyCap = 19660800;
			boostCap = 19660800;
			selectedSlot = -1;
		}
	}

	private static void saveProgress() {
		if (needsFullRedraw) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(10103);
			out.write(levelIndex);
			out.writeInt(flags);
			out.writeBoolean(active);
			out.writeShort(unlockedLevel);
			out.writeInt(unlockedMask);
			out.writeInt(coinTotal);
			out.writeInt(playerCount);
			out.writeBoolean(hardMode);
			// levelRecords must hold 60 entries; a shorter or null array ends in the catch below.
			for (int i = 0; i < 60; i++) {
				out.writeInt(levelRecords[i]);
			}
			out.writeInt(energyCap);
			out.writeInt(boostCap);
			out.writeInt(selectedSlot);
			GameCanvas.saveRecord("g", bytes.toByteArray());
		} catch (Exception e) {
			GameCanvas.saveRecord("g", null);
		}
	}

	/**
	 * Every level record starts at -1.
	 */
	private static void resetProgress() {
		unlockedMask = 0;
		coinTotal = 0;
		levelRecords = new int[60];
		for (int i = 0; i < 60; i++) {
			levelRecords[i] = -1;
		}
		levelIndex = 0;
	}

	private static void loadSoftKeyIcons() {
		// Loaded once and kept for later calls.
		if (font == null) {
			try {
				GameCanvas.loadResource("/b.mbf");
				font = loadSprite(159, null, null, false, false);
				GameCanvas.closeResource();
			} catch (Exception e) {
				GameMidlet.requestStopSafely();
			}
		}
	}

	private static void showOkSoftKey() {
		byte[] keys = {0};
		GameCanvas.setEvents(keys);
	}

	private static void showMenuSoftKeys() {
		byte[] keys = {0, 1, 2, 0, 1, 1};
		String[] labels = {readStringAt(98), readStringAt(1), readStringAt(94), readStringAt(96), readStringAt(7), ">>"};
		GameCanvas.setEvents(keys);
	}

	// Four viewports of x, y, width, height each.
	private static void initViewports() {
		if (viewports == null) {
			viewports = new int[16];
		}
		viewports[0] = 0;
		viewports[1] = 0;
		viewports[2] = GameCanvas.screenWidth;
		viewports[3] = GameCanvas.screenHeight;
		viewports[4] = 0;
		viewports[5] = 0;
		viewports[6] = GameCanvas.screenWidth;
		viewports[7] = 26;
		viewports[8] = 0;
		viewports[9] = 26;
		viewports[10] = GameCanvas.screenWidth;
		viewports[11] = GameCanvas.screenHeight - 26;
		viewports[12] = 0;
		viewports[13] = 0;
		viewports[14] = GameCanvas.screenWidth;
		viewports[15] = GameCanvas.screenHeight;
	}

	private static void selectViewport(int index) {
		// Each viewport takes four ints, so index must be 0..3.
		int pos = index << 2;
		viewX = viewports[pos];
		viewY = viewports[++pos];
		screenWidth = viewports[++pos];
		screenHeight = viewports[++pos];
		GameCanvas.setViewport(viewX, viewY, screenWidth, screenHeight);
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
	}

	private static void setViewport(int x, int y, int width, int height) {
		viewX = x;
		viewY = y;
		screenWidth = width;
		screenHeight = height;
		GameCanvas.setViewport(viewX, viewY, screenWidth, screenHeight);
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
	}

	private static void clearViewport(int index, int color) {
		selectViewport(index);
		setColorValue(color);
		GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	// Left soft key anchored bottom-left (36), right soft key bottom-right (40).
	private static void drawSoftKeys() {
		drawSoftKey(GameCanvas.getEvent(0), 1, screenHeight - 1, 36);
		drawSoftKey(GameCanvas.getEvent(1), screenWidth - 1, screenHeight - 1, 40);
	}

	private static void drawSoftKey(int type, int x, int y, int anchor) {
		// A negative type means the key is empty.
		if (type < 0) {
			return;
		}
		int lift = 0;
		// Type 2 is raised one pixel for the first 300 of every 600 units of stateTime.
		if (type == 2 && stateTime % 600 < 300) {
			lift = 1;
		}
		alignSprite(font, softKeyFrames[type], x, y - lift, anchor);
	}

	// Fraction is 16.16 fixed point.
	private static void drawBar(int x, int y, int width, int height, int fraction) {
		// Width times the 16.16 fraction, then rounded to whole pixels and clamped to 0..width;
		// width 40 at 0x8000 gives 20.
		int scaled = (int) ((long) (width << 16) * fraction >> 16);
		int filled = scaled + 32768 >> 16;
		if (filled < 0) {
			filled = 0;
		} else if (filled > width) {
			filled = width;
		}
		if (loadStep > 0 || barHoldTime > 0) {
			setColorValue(-2258791);
			GameCanvas.graphics.fillRect(x, y - 10, filled, height);
		}
	}

	private static void setCamera(int x, int y, int width, int height, int anchor, int boundsWidth, int boundsHeight) {
		// Anchor bits: 1 centres horizontally, 8 right-aligns, 2 centres vertically, 0x20
		// bottom-aligns; otherwise x, y are the top-left corner.
		if ((anchor & 1) != 0) {
			x -= width >> 1;
		} else if ((anchor & 8) != 0) {
			x -= width;
		}
		if ((anchor & 2) != 0) {
			y -= height >> 1;
		} else if ((anchor & 0x20) != 0) {
			y -= height;
		}
		if (x < 0) {
			x = 0;
		} else if (x + width > boundsWidth) {
			x = boundsWidth - width;
		}
		if (y < 0) {
			y = 0;
		} else if (y + height > boundsHeight) {
			y = boundsHeight - height;
		}
		// Shake alternates sign and decays with the remaining time; it is added after clamping, so
		// the camera can leave the level bounds by the offset. Vibration starts only on the frame
		// where shakeTime is exactly 2000.
		if (shakeTime > 0) {
			if (shakeTime == 2000) {
				queueVibration(300);
			}
			shakeOffset = -shakeOffset * shakeTime / 2000;
			shakeTime -= frameDelta;
			y += shakeOffset;
		}
		if (tremorTime > 0) {
			if (shakeTime == 2000) {
				queueVibration(300);
			}
			tremorTime -= frameDelta;
			shakeOffset *= -1;
			y += shakeOffset;
		}
		cameraX = x;
		cameraY = y;
		camWidth = width;
		camHeight = height;
		// Right and bottom are inclusive here.
		viewRight = x + width - 1;
		viewBottom = y + height - 1;
		// regionCellWidth and regionCellHeight are set only by loadCollisionMap; before that they
		// are zero and regionMask would divide by zero.
		if (collisionMapLoaded) {
			viewRegionMask = regionMask(cameraX, viewRight, cameraY, viewBottom);
		}
	}

	private static void setCameraInView(int x, int y, int anchor) {
		// The camera takes the size of viewport 2, the area below the top strip.
		setCamera(x, y, viewports[10], viewports[11], anchor, endX, mapEndY);
	}

	// Moves the camera towards the player, leading in the facing direction; smooth eases in 16.16 fixed point.
	private static void followPlayer(int width, int height, int boundsWidth, int boundsHeight, boolean smooth) {
		// Looking down needs one of the keys in 0x10200 held while playerState is 0, and is
		// suppressed while camLookDownLocked is set.
		camLookDown = (keysHeld & 0x10200) != 0 && playerState == 0;
		if (camLookDownLocked) {
			camLookDown = false;
		}
		int playerPosY = playerY;
		int halfWidth = width >> 1;
		int halfHeight = height >> 1;
		int lead = width / 5;
		int centerX = cameraX + halfWidth;
		// Leads by a fifth of the width in the facing direction.
		int targetX = playerX + (playerFacing < 0 ? -lead : lead);
		if (smooth) {
			// The gap to the target, times 4 in 16.16. With the step capped at 16384, a quarter,
			// one frame closes at most the whole gap and never overshoots; 40 pixels at 16384
			// moves 40, at 8192 moves 20. Gaps of 8192 pixels or more overflow the shift.
			bottomBound = targetX - centerX << 18;
			long step = frameStep;
			if (step > 16384L) {
				step = 16384L;
			}
			camFixedX += (int) (bottomBound * step >> 16);
			targetX = camFixedX >> 16;
		} else {
			camFixedX = targetX << 16;
		}
		int centerY = cameraY + halfHeight;
		int targetY;
		if (camLookDown) {
			targetY = playerPosY + halfHeight;
		} else {
			targetY = playerPosY - height / 4;
		}
		if (smooth) {
			bottomBound = targetY - centerY << 18;
			long step = frameStep;
			if (step > 16384L) {
				step = 16384L;
			}
			if (playerVelocityY > 0) {
				bottomBound += playerVelocityY;
			}
			camFixedY += (int) (bottomBound * step >> 16);
			targetY = camFixedY >> 16;
		} else {
			camFixedY = targetY << 16;
		}
		camWidth = width;
		camHeight = height;
		if (shakeTime > 0) {
			if (shakeTime == 2000) {
				queueVibration(300);
			}
			shakeOffset = -shakeOffset * shakeTime / 2000;
			shakeTime -= frameDelta;
			targetY += shakeOffset;
		}
		if (tremorTime > 0) {
			if (shakeTime == 2000) {
				queueVibration(300);
			}
			tremorTime -= frameDelta;
			shakeOffset *= -1;
			targetY += shakeOffset;
		}
		cameraX = targetX - halfWidth;
		viewRight = cameraX + width;
		cameraY = targetY - halfHeight;
		viewBottom = cameraY + height;
		boolean clamped = false;
		if (cameraX < 0) {
			cameraX = 0;
			viewRight = cameraX + width;
			clamped = true;
		} else if (viewRight >= boundsWidth) {
			viewRight = boundsWidth - 1;
			cameraX = viewRight - width;
			clamped = true;
		}
		if (cameraY < 0) {
			cameraY = 0;
			viewBottom = cameraY + height;
			clamped = true;
		} else if (viewBottom >= boundsHeight) {
			viewBottom = boundsHeight - 1;
			cameraY = viewBottom - height;
			clamped = true;
		}
		// Resyncs the eased centres to the clamped camera so easing does not keep pushing beyond
		// the level edge.
		if (clamped) {
			camFixedX = cameraX + halfWidth << 16;
			camFixedY = cameraY + halfHeight << 16;
		}
		if (collisionMapLoaded) {
			viewRegionMask = regionMask(cameraX, viewRight, cameraY, viewBottom);
		}
	}

	// Tiles are 22 pixels square; one flag byte per tile.
	private static void loadCollisionMap(int columns, int rows, DataInputStream stream) throws IOException {
		mapPixelWidth = columns * 22;
		mapPixelHeight = rows * 22;
		mapColumns = columns;
		mapRows = rows;
		tileFlags = new byte[columns * rows];
		stream.readFully(tileFlags);
		collisionMapLoaded = true;
		regionColumns = 8;
		regionRows = 4;
		if (getLevelType() == 2) {
			regionColumns = 32;
			regionRows = 1;
		}
		// Cell size is rounded to the nearest pixel through 16.16 arithmetic; 100 columns give
		// 2200 pixels and cells of 275. The map must stay under 32768 pixels per side for the
		// shift to fit an int.
		regionCellWidth = (mapPixelWidth << 16) / regionColumns + 32768 >> 16;
		regionCellHeight = (mapPixelHeight << 16) / regionRows + 32768 >> 16;
	}

	private static void unloadCollisionMap() {
		tileFlags = null;
		collisionMapLoaded = false;
	}

	private static int getTile(int column, int row) {
		if (row < 0) {
			row = 0;
		} else if (row >= mapRows) {
			row = mapRows - 1;
		}
		int tile;
		if (column >= 0 && column < mapColumns) {
			tile = tileFlags[row * mapColumns + column] & 0xff;
		} else {
			// Columns outside the map read as 1; rows are clamped to the nearest edge row instead.
			tile = 1;
		}
		return tile;
	}

	private static void setTile(int column, int row, int value) {
		// No bounds check: column and row must lie inside the map.
		tileFlags[mapColumns * row + column] = (byte) value;
	}

	// Floor division by the tile size, also for negative coordinates.
	private static int pixelToColumn(int x) {
		if (x >= 0) {
			return x / 22;
		}
		// Floor division for negatives: -1 and -22 give column -1, -23 gives -2.
		return -((-x - 1) / 22 + 1);
	}

	private static int pixelToRow(int y) {
		if (y >= 0 && y < mapPixelHeight) {
			return y / 22;
		}
		if (y < 0) {
			return 0;
		}
		// Below the map clamps to the last row, above it to row 0.
		return (mapPixelHeight - 1) / 22;
	}

	// One bit per screen region covered by the rectangle, rows packed from the high bits.
	private static int regionMask(int left, int right, int top, int bottom) {
		// Clamps the rectangle into the map so every cell index is in range.
		if (left < 0) {
			left = 0;
		} else if (left >= mapPixelWidth) {
			left = mapPixelWidth - 1;
		}
		if (right < 0) {
			right = 0;
		} else if (right >= mapPixelWidth) {
			right = mapPixelWidth - 1;
		}
		if (top < 0) {
			top = 0;
		} else if (top >= mapPixelHeight) {
			top = mapPixelHeight - 1;
		}
		if (bottom < 0) {
			bottom = 0;
		} else if (bottom >= mapPixelHeight) {
			bottom = mapPixelHeight - 1;
		}
		int firstColumn = left / regionCellWidth;
		int firstRow = top / regionCellHeight;
		int lastColumn = right / regionCellWidth;
		int lastRow = bottom / regionCellHeight;
		int rowBits = 0;
		for (int column = firstColumn; column <= lastColumn; column++) {
			// Precedence reads this as (1 << (regionColumns - 1)) >>> column, so column 0 sets the
			// row's highest bit; with 8 columns, column 2 gives 0x20. With 32 columns the start is
			// the sign bit, which is why the shift is unsigned.
			rowBits |= 1 << regionColumns - 1 >>> column;
		}
		int mask = 0;
		// Each pass shifts earlier rows up, so row 0 ends in the highest bits; 8 by 4 and 32 by 1
		// both use exactly 32 bits.
		for (int row = 0; row < regionRows; row++) {
			mask <<= regionColumns;
			if (row >= firstRow && row <= lastRow) {
				mask |= rowBits;
			}
		}
		return mask;
	}

	private static int scanRow(int y, int fromX, int toX, int mask, boolean adjust) {
		int row = pixelToRow(y);
		int startColumn = pixelToColumn(fromX);
		int column = startColumn;
		int remaining = pixelToColumn(toX) - column;
		int step = 1;
		if (toX < fromX) {
			remaining = -remaining;
			step = -1;
		}
		int hit = 0;
		int rowStart = row * mapColumns;
		for (; remaining >= 0; remaining--) {
			if (column >= 0 && column < mapColumns) {
				hit |= tileFlags[rowStart + column];
			} else if (getLevelType() != 2) {
				hit |= 1;
			}
			// Only mask bits survive, so hit is zero on every pass that continues; columns outside
			// the map count as 1 except under level flags 2.
			hit &= mask;
			if (hit != 0) {
				break;
			}
			column += step;
		}
		if (hit != 0 && adjust) {
			collisionOffset = 0;
			if (column != startColumn) {
				if (step > 0) {
					// Distance from fromX to the last pixel before the hit tile (or the first
					// pixel after it when scanning left); fromX 10 hitting column 2 gives 33.
					// Stays 0 when the first column already hits.
					collisionOffset = column * 22 - 1 - fromX;
				} else {
					collisionOffset = (column + 1) * 22 - fromX;
				}
			}
		}
		return hit;
	}

	private static int scanColumn(int x, int fromY, int toY, int mask, int passMask, boolean adjust) {
		int fromRow = pixelToRow(fromY);
		int toRow = pixelToRow(toY);
		int step;
		int rowCount;
		if (toY > fromY) {
			step = 1;
			rowCount = toRow - fromRow;
			// Preset to the far edge of the sweep; replaced by the top pixel of the hit row when
			// adjust is set.
			collisionOffset = toY;
		} else {
			step = -1;
			rowCount = toRow - fromRow;
			collisionOffset = fromY;
		}
		int column = pixelToColumn(x);
		int offset = 0;
		int hit = 0;
		// The start row is tested and the end row is not; when both pixels fall in the same row
		// nothing is tested and the result is 0.
		for (; offset != rowCount; offset += step) {
			int index = (fromRow + offset) * mapColumns + column;
			int flags;
			if (index >= 0 && index < mapColumns * mapRows) {
				flags = tileFlags[index];
			} else {
				flags = 1;
			}
			// A tile carrying any passMask bit is skipped even when it matches mask.
			hit = flags & mask;
			if (hit != 0 && (flags & passMask) == 0) {
				break;
			}
			hit = 0;
		}
		if (hit != 0 && adjust) {
			collisionOffset = (fromRow + offset) * 22;
		}
		return hit;
	}

	private static int checkColumn(int x, int top, int bottom, int direction, int mask) {
		int column = pixelToColumn(x);
		int firstRow = pixelToRow(top);
		int remaining = pixelToRow(bottom) - firstRow;
		int flags = 0;
		int index = firstRow * mapColumns;
		while (remaining >= 0) {
			if (column >= 0 && column < mapColumns) {
				flags |= tileFlags[index + column];
			} else if (getLevelType() != 2) {
				flags |= 1;
			}
			remaining--;
			index += mapColumns;
		}
		int hit = flags & mask;
		if (hit != 0 && direction != 0) {
			if (direction > 0) {
				// Shift that puts x just outside the hit column; x 50 in column 2 gives -7 moving
				// right (to 43) and 16 moving left (to 66).
				collisionOffset = column * 22 - 1 - x;
			} else {
				collisionOffset = (column + 1) * 22 - x;
			}
		}
		return hit;
	}

	private static int checkRow(int y, int left, int right, int direction, int mask) {
		int row = pixelToRow(y);
		int column = pixelToColumn(left);
		int remaining = pixelToColumn(right) - column;
		int flags = 0;
		int rowStart = row * mapColumns;
		for (; remaining >= 0; remaining--) {
			if (column >= 0 && column < mapColumns) {
				flags |= tileFlags[rowStart + column];
			} else {
				// Unlike checkColumn and scanRow, columns outside the map count as solid under
				// every level flag.
				flags |= 1;
			}
			column++;
		}
		int hit = flags & mask;
		if (hit != 0 && direction != 0) {
			if (direction > 0) {
				// Same as checkColumn but vertical, giving the pixel just above or just below the
				// hit row.
				collisionOffset = row * 22 - 1 - y;
			} else {
				collisionOffset = (row + 1) * 22 - y;
			}
		}
		return hit;
	}

    private static void initGame() throws IOException {
        background = loadSprite(166, null, null, false, true);

        // fontImage is loaded once and kept. releaseResources does not clear it.
        if (fontImage == null) {
            fontImage = loadSprite(152, null, null, false, true);
        }

        // animIndex indexes this array, so it must stay within 0..16.
        actorTypes = new TileMap[17];

        actorTypes[0] = TileMap.load(132, 1);
        actorTypes[1] = TileMap.load(134, 1);
        actorTypes[2] = TileMap.load(120, 0);
        actorTypes[3] = TileMap.load(126, 0);
        actorTypes[4] = TileMap.load(128, 0);
        actorTypes[5] = TileMap.load(124, 1);
        actorTypes[6] = TileMap.load(129, 0);
        actorTypes[7] = TileMap.load(130, 0);
        actorTypes[8] = TileMap.load(118, 0);
        actorTypes[9] = TileMap.load(125, 0);
        actorTypes[10] = TileMap.load(119, 0);
        actorTypes[11] = TileMap.load(133, 1);
        actorTypes[12] = TileMap.load(91, 1);
        actorTypes[13] = TileMap.load(127, 0);
        actorTypes[14] = TileMap.load(122, 1);
        actorTypes[15] = TileMap.load(123, 1);
        actorTypes[16] = TileMap.load(121, 1);

        playerState = 0;
        playerStateTime = 0;
        previousPlayerState = 0;
        playerFacing = 1;
        flashTimer = 0;
        playerX = 0;
        playerY = 0;
        playerFixedX = 0;
        playerFixedY = 0;
        playerVelocityX = 0;
        playerVelocityY = 0;
        accelerationX = 0;
        accelerationY = 0;
        animIndex = 0;
        animTime = 0;
        clipWidth = 0;
        shotFired = false;
        rollTimer = 0;
        bonus = 0;
        bumpTargetX = 0;
        bumpTimer = 0;
        worldFrozen = false;
        hideSprite = false;
    }

    private static void resetStage() {
        if (getLevelType() == 2)
            setPlayerState(18);
        else {
            setPlayerState(0);
        }

        powerUpTime = 0;
        playerVelocityX = 0;
        playerVelocityY = 0;
        levelComplete = false;
        flashTimer = 0;
        rollTimer = 0;
        bonus = 0;
        bumpTargetX = 0;
        bumpTimer = 0;

        // Caps are raised before the refills below, so a refill uses the new cap. 19660800 is 300
        // << 16.
        if ((levelStartFlags & 0x20) != 0)
        {
            energyCap = 19660800;
        }
        if ((levelStartFlags & 0x40) != 0)
        {
            boostCap = 19660800;
        }
        if ((levelStartFlags & 0x8) != 0)
        {
            currentEnergy = energyCap;
        }
        if ((levelStartFlags & 0x10) != 0)
        {
            boost = boostCap;
        }
        if ((levelStartFlags & 0x1) != 0)
        {
            playerFacing = 1;
            int i;
            // search backwards for the last zero entry
            for (i = objectTypes.length; --i >= 0; ) {
                if (objectTypes[i] == 0) {
                    break;
                }
            }

            if (i >= 0) {
                // The index is doubled because positionTable holds x,y pairs. y is moved up by one
                // pixel.
                setPosition(positionTable[i * 2], positionTable[i * 2 + 1] - 1);

                moving = false;
            }
        } else if ((levelStartFlags & 0x2) != 0)
        {
            setPosition(targetTileX, targetY);
            playerFacing = prevFacing;
        } else if ((levelStartFlags & 0x4) != 0)
        {
            setPosition(savedPlayerX, savedPlayerY);
            playerFacing = savedFacing;
        }

        // This clears every upgrade level, including the speed settings read by getSpeedSetting.
        if (((levelStartFlags & 0x80) != 0) &&
            (!needsFullRedraw)) {
            flags = 0;
        }

        // An empty or unset slot moves the selection on.
        if ((getSpeedSetting(selectedSlot) == 0) || (selectedSlot == -1)) {
            cycleSelection(1);
        }
        worldFrozen = false;
    }

    private static void releaseResources()
    {
        background = null;
        actorTypes = null;
    }

    private static void setPosition(int tx, int ty)
    {
        playerFixedX = (tx << 16);
        playerFixedY = (ty << 16);
        playerX = tx;
        playerY = ty;
    }

    private static boolean computeHitBox(int animId, int x, int y)
    {
        boolean valid = false;
        int l = 0;
        int r = 0;
        int t = 0;
        int b = 0;

        switch (animId) {
        case 1:
            // This box exists only in animation 8, between 300 and 700 in the integer part of
            // animTime.
            if ((animIndex == 8) &&
                (animTime >>> 16 >= 300) &&
                (animTime >>> 16 <= 700)) {
                valid = true;
                l = 7;
                r = 25;
                t = -16;
                b = -3;
            }

            break;
        case 3:
            valid = true;
            l = -10;
            r = 7;
            t = -30;
            b = 0;

            break;
        case 4:
            valid = true;
            l = -10;
            r = 7;
            t = -20;
            b = 4;

            break;
        case 0:
            valid = true;
            l = -8;
            r = 8;
            t = -25;
            b = 0;

            break;
        case 2:
            valid = true;
            l = -7;
            r = 7;
            t = -26;
            b = 0;
        }

        if (valid) {
            // mirror the box when facing left
            if (playerFacing < 0) {
                int temp = l;
                l = -r;
                r = -temp;
            }

            l += x;
            r += x;
            t += y;
            b += y;

            hitLeft = l;
            hitRight = r;
            hitTop = t;
            hitBottom = b;
        }

        return valid;
    }

    private static void applyUpgrade(int trigger)
    {
        switch (trigger)
        {
        case 0:
            currentEnergy += 4915200;
            if (currentEnergy > energyCap)
                currentEnergy = energyCap;
            break;
        case 1:
            boost += 3276800;
            if (boost > boostCap)
                boost = boostCap;
            break;
        case 2:
            boost = boostCap;
            currentEnergy = energyCap;
            break;
        case 3:
            energyCap += 6553600;
            if (energyCap > 45875200)
                energyCap = 45875200;
            currentEnergy = energyCap;

            nextState = 7;
            pendingText = readStringAt(16);
            dialogState = 0;
            break;
        case 4:
            boostCap += 6553600;
            if (boostCap > 45875200)
                boostCap = 45875200;
            boost = boostCap;

            nextState = 7;
            pendingText = readStringAt(17);
            dialogState = 0;
            break;
        case 9:
            boost += 655360;
            if (boost > boostCap)
                boost = boostCap;
            powerUpTime = 15000;
            break;
        case 11:
            completeLevel();
            break;
        default:
            currentEnergy = energyCap;
            boost = boostCap;

            // two bits of level per upgrade slot, capped at 3
            int shift = trigger << 1;
            // Each trigger from 5 up owns two bits of flags starting at bit trigger*2, so trigger
            // 5 uses bits 10–11 and trigger 8 uses bits 16–17. getSpeedSetting(slot) reads back
            // the level that trigger slot+5 writes. A level of 3 stays 3.
            int currentLevel = flags >>> shift & 0x3;
            if (currentLevel <= 2)
                currentLevel++;
            // Clears only this trigger's two bits before the new level is ORed in.
            flags &= ~(3 << shift);
            flags |= currentLevel << shift;

            String text = null;
            switch (trigger)
            {
            case 5:
                text = readStringAt(47);
                break;
            case 6:
                text = readStringAt(48);
                break;
            case 7:
                text = readStringAt(45);
                break;
            case 8:
                text = readStringAt(46);
            }

            // Only triggers 5–8 have a name, and the first level gives no message. Level 2 uses
            // template 15 and level 3 uses template 14.
            if ((text != null) && (currentLevel > 1))
            {
                if (currentLevel == 2)
                {
                    // The template string must contain '%': it is split there and the upgrade name
                    // goes in its place. With no '%', indexOf gives -1 and substring(0, -1)
                    // throws.
                    pendingText = new StringBuffer().append(readStringAt(15).substring(0, readStringAt(15).indexOf('%'))).append(text).append(readStringAt(15).substring(readStringAt(15).indexOf('%') + 1)).toString();
                }

                else
                    pendingText = new StringBuffer().append(readStringAt(14).substring(0, readStringAt(14).indexOf('%'))).append(text).append(readStringAt(14).substring(readStringAt(14).indexOf('%') + 1)).toString();

                nextState = 7;
                dialogState = 0;

                pendingText = pendingText.replace('5', mapCharCode(5));
            }
        }
    }

    private static void completeLevel()
    {
        stopSound();
        phase = 3;
        fadeMode = 1;
        nextState = 6;
        nextScreenAfter = 23;

        active = true;

        if (getLevelType() == 512)
        {
            // The first pass sets playerCount to 1. Any later pass sets it to 2.
            if (playerCount == 0)
                playerCount = 1;
            else {
                playerCount = 2;
            }
            hardMode = true;

            nextScreenAfter = 36;
        }

        // The shift count is levelIndex + 1, so this unlocks the level after the current one.
        unlockedMask |= 1 << levelIndex + 1;

        markLevelCleared();
        saveProgress();
    }

    /**
     * Marks the level just finished as cleared in coinTotal, which the level select reads to put
     * its focus on the next level.
     */
    private static void markLevelCleared()
    {
        coinTotal |= 1 << levelIndex;
    }

    private static void computeTargetPosition(int dir)
    {
        prevFacing = playerFacing;

        moving = true;
        // segmentData[dir + 2] is a pair index into positionTable, so dir + 2 must be a valid
        // index into segmentData.
        int tx = positionTable[(segmentData[(dir + 2)] << 1)];
        int ty = positionTable[((segmentData[(dir + 2)] << 1) + 1)];

        if (getLevelType() == 2)
        {
            targetTileX = tx;
            targetY = (ty + 30);
            return;
        }

        int column = pixelToColumn(tx);
        int row = pixelToRow(ty);

        // drop down to the first solid tile below the target
        while ((row <= mapRows) && (getTile(column, row) == 0))
        {
            row++;
        }

        // Rows are 22 pixels high, so this is one pixel above the tile's top edge. For example,
        // row 5 gives 109.
        targetY = (row * 22 - 1);
        targetTileX = tx;
    }

    private static void setPlayerState(int newState) {
        // previousPlayerState keeps the previous state. Case 7 below picks its animation from it.
        previousPlayerState = playerState;
        playerState = newState;
        playerStateTime = 0;

        // Leaving state 8 resets shotCount.
        if (previousPlayerState == 8)
            shotCount = 0;
        switch (newState)
        {
        case 0:
            animIndex = 0;
            animTime = 1;
            break;
        case 2:
            animIndex = 2;
            animTime = 1;
            break;
        case 1:
            animIndex = 1;
            animTime = 1;
            break;
        case 5:
            animIndex = 3;
            animTime = 1;
            break;
        case 13:
            animIndex = 2;
            animTime = 1;
            break;
        case 3:
            animIndex = 3;
            animTime = 1;
            break;
        case 9:
            animIndex = 11;
            animTime = 1;
            worldFrozen = true;
            break;
        case 11:
            if (getLevelType() == 2)
            {
                animIndex = 14;
            }
            else
            {
                if ((specialSlot != 1) && (specialSlot != 2))
                {
                    finishSpecial();

                }

                animIndex = 2;
            }

            animTime = 1;
            break;
        case 8:
            animIndex = 7;
            animTime = 1;
            break;
        case 7:
            animIndex = 6;

            if ((previousPlayerState != 0) && (previousPlayerState != 3) && (previousPlayerState != 2)) {
                animIndex = 13;
            }
            animTime = 1;
            break;
        case 4:
            animIndex = 4;
            animTime = 1;
            break;
        case 6:
            animIndex = 8;
            animTime = 1;
            break;
        case 10:
            if (specialSlot == 2)
            {
                if (getLevelType() == 2)
                {
                    animIndex = 11;
                }

                else {
                    animIndex = 0;
                }

                if (!(startedOnGround)) {
                    animIndex = 11;
                }
            }
            else
            {
                animIndex = 11;
            }

            animTime = 1;
            break;
        case 14:
            animIndex = 10;
            animTime = 1;
            break;
        case 18:
            animIndex = 14;
            animTime = 1;
            break;
        case 19:
            animIndex = 9;
            animTime = 1;
            break;
        case 12:
            animIndex = 9;
            animTime = 1;
            break;
        case 16:
            animIndex = 12;
            animTime = 1;
            break;
        case 15:
            animIndex = 0;
            animTime = 1;
            break;
        }
    }

    private static void handleInput(int action, int direction)
    {
        switch (action)
        {
        case 0:
            if (playerState == 0)
            {
                if (playerFacing == direction)
                {
                    setPlayerState(1);
                    playerVelocityX = (direction * 4181188);
                }
                else {
                    playerFacing = direction;
                }
            }
            else if (playerState == 1)
            {
                playerFacing = direction;
                playerVelocityX = (direction * 4181188);
            }
            break;
        case 1:
            // Steering only works in the airborne and action states listed here.
            if ((playerState != 3) && (playerState != 2) && (playerState != 4) && (playerState != 5) && (playerState != 9) && (playerState != 10) && (playerState != 11))
            {
                break;
            }

            // Steering only applies while speed in that direction is under 3316104.
            if ((direction > 0) && (playerVelocityX < 3316104))
            {
                accelerationX = 10813440;
                playerFacing = 1;
            }
            else if ((direction < 0) && (playerVelocityX > -3316104))
            {
                accelerationX = -10813440;
                playerFacing = -1;
            }
            break;
        // Saves the respawn point used by levelStartFlags bit 0x4, then handles the landing like case
        // 3.
        case 2:
            savedPlayerX = playerX;
            savedPlayerY = playerY;
            savedFacing = playerFacing;
            // falls through
        case 3:
            if ((playerState == 2) || (playerState == 4))
            {
                setPlayerState(0);
                playerVelocityX = 0;
                startCounter(playerX, playerY);
            }
            else if (playerState == 7)
            {
                playerVelocityX = 0;
            }
            else if (playerState == 11)
            {
                switch (specialSlot)
                {
                case 2:
                    setPlayerState(10);
                    break;
                case 0:
                case 1:
                case 3:
                    playerVelocityX = 0;
                    setPlayerState(0);
                }

                startCounter(playerX, playerY);
            }
            break;
        case 6:
            if (playerState == 2)
            {
                setPlayerState(4);
                if (direction == 0)
                {
                    playerVelocityX = 0;
                }
                else {
                    playerFacing = direction;
                    playerVelocityX = (direction * 4613730);
                }
            }
            break;
        case 5:
            if ((playerState != 0) && (playerState != 1))
            {
                break;
            }
            setPlayerState(3);
            if (direction == 0)
            {
                playerVelocityX = 0;
            }
            else {
                playerFacing = direction;
                playerVelocityX = (direction * 4902084);
            }

            playerVelocityY = -13624930;
            break;
        case 4:
            if ((playerState == 1) || (playerState == 0))
            {
                setPlayerState(2);
            }
            break;
        case 7:
            if (playerState == 4)
            {
                setPlayerState(2);
                if (direction == 0)
                {
                    playerVelocityX = 0;
                }
                else {
                    playerFacing = direction;
                    playerVelocityX = (direction * 2739396);
                }
            }
            break;
        case 8:
            if (playerState == 0)
            {
                setPlayerState(6);
                playerFacing = direction;
                playerVelocityX = (direction * 865062);
                playerVelocityY = -3748646;
                clipWidth = 0;
            }
            break;
        case 15:
            if (playerState != 14)
            {
                setPlayerState(14);
                deathStep = 0;
            }
            queueVibration(300);
            break;
        case 16:
            setPlayerState(15);
            playerVelocityX = 0;
            playerVelocityY = 0;
            break;
        case 10:
            if (playerState == 6)
            {
                if (clipWidth == 1)
                {
                    // Multiplying by -45875/65536 reverses the velocity at about 0.7 of its size.
                    // This happens only once, because clipWidth moves to 2.
                    playerVelocityX = ((int)(playerVelocityX * -45875L >> 16));
                    clipWidth = 2;
                }
                else
                {
                    playerVelocityX = 0;
                }
            }
            else if (playerState == 4)
            {
                // Landing from state 4 faster than 3316104 in either direction goes to state 2.
                if ((playerVelocityX < -3316104) || (playerVelocityX > 3316104))
                {
                    setPlayerState(2);
                }
                playerVelocityX = 0;
            }
            else
            {
                if (playerState == 1)
                {
                    setPlayerState(0);
                }
                playerVelocityX = 0;
            }
            break;
        case 12:
            if ((playerState != 5) && (playerState != 7) && (playerState != 13) && (playerState != 14))
            {
                setPlayerState(5);
            }

            if ((playerState == 5) && (playerVelocityY >= -8650752))
            {
                accelerationY = -46137344;
            }
            break;
        case 11:
            if (playerState != 13)
            {
                setPlayerState(13);
                // difficulty must be at least 1, since it indexes speedTable2 from 0.
                currentEnergy -= speedTable2[(difficulty - 1)];
                if (currentEnergy < 0)
                {
                    currentEnergy = 0;
                }
                playerVelocityY = -4325376;
            }
            break;
        case 13:
            if (playerState == 4)
            {
                setPlayerState(2);
            }
            break;
        case 14:
            if (clipWidth < 2)
            {
                // Multiplying by -78643/65536 reverses the velocity at about 1.2 times its size.
                playerVelocityX = ((int)(playerVelocityX * -78643L >> 16));

                clipWidth = 2;
                addHitEffect(2, playerFacing > 0 ? hitRight : hitLeft, playerY - 16 + 6, 0);
            }

            break;
        case 9:
            if ((playerState != 0) && (playerState != 1) && (playerState != 2) && (playerState != 3) && (playerState != 4) && (playerState != 5) && (playerState != 18))
            {
                break;
            }

            if (selectedSlot < 0)
            {
                return;
            }
            // While powerUpTime is running, the action starts without spending boost.
            if (powerUpTime > 0)
            {
                savedVelocityX = playerVelocityX;
                if ((playerState == 1) || (playerState == 0))
                {
                    startedOnGround = true;
                }
                else
                {
                    startedOnGround = false;

                }

                playerVelocityX = 0;
                if (getLevelType() != 2)
                {
                    playerVelocityY = -8650752;
                }
                else {
                    playerVelocityY = 0;
                }
                specialSlot = selectedSlot;

                setPlayerState(9);
                startMenu(selectedSlot);

                powerUpTime = 0;
            }
            else {
                int selItem = getSpeedSetting(selectedSlot);
                int cost = 0;

                // Levels 1–3 cost 2621440, 3932160 and 5242880 (40, 60 and 80 << 16). Level 0
                // costs nothing.
                if (selItem == 1)
                {
                    cost = 2621440;
                }
                else if (selItem == 2)
                {
                    cost = 3932160;
                }
                else if (selItem == 3)
                {
                    cost = 5242880;
                }

                // Nothing happens when boost is short, and no boost is spent.
                if (boost >= cost)
                {
                    if (getLevelType() == 2)
                        setPlayerState(8);
                    else {
                        setPlayerState(7);
                    }

                    shotFired = false;

                    comboOffset = (selItem - 1);
                    comboIndex = selectedSlot;

                    boost -= cost;
                }
            }
        }
    }

    private static void applyDamage(int damage, int direction)
    {
        // Hits are ignored while invulnerable and once state 14 has begun.
        if ((flashTimer > 0) || (playerState == 14))
        {
            return;
        }
        currentEnergy -= damage;
        // Only a value below zero is fatal. Damage that leaves exactly 0 keeps the player alive.
        if (currentEnergy < 0)
        {
            currentEnergy = 0;
            handleInput(15, 0);
            return;
        }

        queueVibration(300);

        // Only the sign of direction is kept. A direction of 0 gives no knockback.
        if (direction < 0)
        {
            direction = -1;
        }
        else if (direction > 0)
        {
            direction = 1;
        }

        if (getLevelType() == 2)
        {
            setPlayerState(19);
            flashTimer = 2000;
            return;
        }
        playerVelocityX = direction * 2162688;

        playerVelocityY = -5046272;
        flashTimer = 2000;
    }

    private static void updatePhysics()
    {
        if (getLevelType() == 2)
        {
            updateMovement();
            return;
        }

        // powerUpTime never goes below zero.
        powerUpTime -= frameDelta;
        powerUpTime = (powerUpTime < 0 ? 0 : powerUpTime);

        playerStateTime += frameDelta;

        accelerationX = 0;
        accelerationY = 24510464;

        animTime = actorTypes[(animIndex)].resolveIndex(animTime, frameDelta);

        if (playerState == 14)
        {
            updatePlayerState();
            return;
        }

        // Boost regains 15 << 16 per unit of speedScale, up to boostCap.
        boost += (int)(speedScale * 983040L >> 16);
        if (boost > boostCap)
        {
            boost = boostCap;
        }

        // States 15–17 skip input and movement.
        if ((playerState >= 15) && (playerState <= 17))
        {
            updatePlayerState();
            return;
        }

        if (flashTimer > 0)
        {
            flashTimer -= frameDelta;
        }

        processInput();

        updatePlayerState();

        int oldX = playerX; int oldY = playerY; int oldFixedY = playerFixedY;

        accelerationY = 24510464;

        long linearDrag;
        // Drag is stronger in state 4, and in states 7 and 8 when they were entered from state 4.
        // State 10 has no gravity or vertical speed.
        if ((playerState == 4) || ((playerState == 7) && (previousPlayerState == 4)) || ((playerState == 8) && (previousPlayerState == 4)))
        {
            linearDrag = -589824L;
        }
        else if (playerState == 10)
        {
            linearDrag = 0L;
            accelerationY = 0;
            playerVelocityY = 0;
        }
        else
        {
            linearDrag = -6553L;
        }

        long stepSize = 50L;

        long remaining = speedScale;
        accelerationY += (int)(linearDrag * playerVelocityY >> 16);

        // integrate velocity and position in fixed-size steps
        while (remaining > 0L)
        {
            remaining -= stepSize;
            if (remaining < 0L)
            {
                stepSize += remaining;
            }
            playerVelocityX += (int)(stepSize * accelerationX >> 16);
            playerVelocityY += (int)(stepSize * accelerationY >> 16);

            playerFixedX += (int)(stepSize * playerVelocityX >> 16);
            playerFixedY += (int)(stepSize * playerVelocityY >> 16);
        }

        // Limits a frame's downward travel to 1376256 (21 << 16), which is less than the 22-pixel
        // row height used in computeTargetPosition.
        if (playerFixedY - oldFixedY > 1376256)
        {
            playerFixedY = (oldFixedY + 1376256);
            // 90194313216 is 1376256 << 16. The velocity set here times speedScale >> 16 gives
            // back exactly the capped distance. playerFixedY only grows inside the loop above, so
            // speedScale cannot be zero here.
            playerVelocityY = ((int)(90194313216L / speedScale));
        }

        // Adding 32768 (0.5 in 16.16) rounds to the nearest pixel, so 0x18000 becomes 2.
        playerX = (playerFixedX + 32768 >> 16);
        playerY = (playerFixedY + 32768 >> 16);

        if (specialPathCount > 0)
        {
            checkCollisions(oldX, oldY);
        }
        if (playerState != 13) {
            moveHorizontal(oldX, oldY);
        }
        // Wall resolution runs only when getLevelType() is 512.
        if (getLevelType() == 512)
        {
            resolveWallHit(oldX, oldY);
        }
    }

    private static void updateMovement()
    {
        playerStateTime += frameDelta;

        powerUpTime -= frameDelta;
        powerUpTime = (powerUpTime < 0 ? 0 : powerUpTime);

        animTime = actorTypes[(animIndex)].resolveIndex(animTime, frameDelta);

        if (playerState == 14)
        {
            updatePlayerState();
            return;
        }

        if ((playerState >= 9) && (playerState <= 11))
        {
            updatePlayerState();
            return;
        }

        bottomBound = 4757896;

        if (flashTimer > 0)
        {
            flashTimer -= frameDelta;
        }

        updatePlayerState();

        playerVelocityX = 4757896;
        int held = keysHeld;
        int pressed = inputFlags;
        // When any of the bits in 0x1E000 is held, every other bit in held is dropped. Only those
        // four bits can then steer below.
        if ((held & 122880) != 0)
        {
            held &= 122880;
        }

        if (((pressed & 0x2) != 0) && (isMenuActive()))
        {
            autoJump = true;
            powerUpTime = 1;

            handleInput(9, 0);
        }

        if ((playerState == 18) || (playerState == 7) || (playerState == 8))
        {
            playerVelocityY = 0;

            rollTimer = moveTowards(bumpTargetX, rollTimer, 1441792);
            if (rollTimer < 0) {
                rollTimer = 0;
            }
            if ((held & 0x801c) != 0)
            {
                playerVelocityY = -5767168 - rollTimer;
            }
            if ((held & 0x10700) != 0)
            {
                playerVelocityY = 5767168 + rollTimer;
            }

            if ((pressed & 0x20040) != 0)
            {
                autoJump = false;
                handleInput(9, 0);
            }

            if ((pressed & 0x800) != 0)
            {
                cycleSelection(1);
            }

            if (((held & 0x4490) != 0) && (playerX + 7 <= viewRight))
            {
                playerVelocityX = 7208960;
            }

            if ((held & 0x2124) != 0)
            {
                // Near the camera's left edge, a backward input pushes forward instead.
                if (playerX - 10 >= cameraX) {
                    playerVelocityX = -1441792;
                } else {
                    playerVelocityX = 2883584;
                    bottomBound = 2883584;
                }
            }
            bonus = moveTowards(bumpTimer, bonus, 2883584);
            playerVelocityX += bonus;
            bottomBound += bonus;
        }

        playerFixedX += (int)(playerVelocityX * speedScale >> 16);
        playerFixedY += (int)(playerVelocityY * speedScale >> 16);

        int oldX = playerX; int oldY = playerY;

        playerX = (playerFixedX + 32768 >> 16);
        playerY = (playerFixedY + 32768 >> 16);

        moveToward(oldX, oldY);

        if (playerX + 7 < cameraX)
        {
            // The invulnerability timer is cleared first because applyDamage ignores hits while
            // flashTimer > 0. 91750400 is more than the 45875200 cap applyUpgrade allows.
            flashTimer = 0;
            applyDamage(91750400, 0);
        }

        // Moving more than 40 pixels past the right edge of the view ends the stage.
        if (playerX - 40 > viewRight)
        {
            completeLevel();
        }
    }

    private static void drawPlayer()
    {
        boolean visible = true;
        // blink while invulnerable
        if (flashTimer > 0)
        {
            // Visibility flips every 200 time units. At 2000, 2000 / 200 = 10 is even, so the
            // sprite is shown.
            visible = flashTimer / 200 % 2 == 0;
        }
        else if ((playerState == 14) && (deathStep >= 2))
        {
            visible = false;
        }

        if (visible)
        {
            // No shadow is drawn in states 9–11 or while hideSprite is set.
            if (((playerState < 9) || (playerState > 11)) && !hideSprite)
            {
                drawMarker(playerX, playerY);
            }
            Sprite image = background;
            // Animation 12 is drawn from fontImage, and every other animation from background.
            if (animIndex == 12)
            {
                image = fontImage;
            }
            actorTypes[animIndex].drawLayer(animTime, image, playerX - cameraX, playerY - cameraY, playerFacing < 0 ? 4 : 0);
        }

        if ((powerUpTime > 0) && (animIndex != 12))
        {
            drawArrow();
        }
    }

    private static int getSpeedSetting(int slot) {
        int speed = 0;
        if (slot >= 0) {
            // Shifting by slot twice moves right by 2*slot bits, which selects the same two-bit
            // field applyUpgrade writes. A negative slot gives 0.
            speed = flags >>> 10 >>> slot >>> slot & 0x3;
        }
        return speed;
    }

    private static void finishSpecial()
    {
        if (getLevelType() == 512)
        {
            onEvent(specialSlot);
        }
        // The per-level cleanup for level flag 512 runs before the common end-of-action calls.
        findObjectsAt(specialSlot);
        openObjects(specialSlot);
        worldFrozen = false;
    }

    private static void updatePlayerState() {
        if (powerUpTime > 0) {
            updateArrow();
        }
        switch (playerState) {
            case 0:
            case 1:
            case 2:
                return;
            case 3:
                if (playerVelocityY >= 0) {
                    setPlayerState(2);
                    return;
                }
                break;
            case 4:
                boost -= speedScale * 0x4B0000L >> 0x10;
                if (boost < 0) {
                    boost = 0;
                    handleInput(13, 0);
                }
                if (animIndex == 4 && (animTime & 3) == 0) {
                    animIndex = 5;
                    animTime = 1;
                    return;
                }
                break;
            case 5:
                if (playerVelocityY >= 0) {
                    setPlayerState(2);
                    return;
                }
                break;
            case 6:
                if ((animTime & 3) == 0) {
                    setPlayerState(0);
                    playerVelocityX = 0;
                    return;
                }
                if (clipWidth == 0) {
                    // the upper 16 bits of animTime hold the elapsed time
                    if (((animTime & 0xFFFF0000) >>> 0x10) >= 400) {
                        playerVelocityX = 6055522 * playerFacing;
                        playerVelocityY = 1441792;
                        clipWidth = 1;
                    }
                    return;
                }
                break;
            case 7:
                if (previousPlayerState == 4) {
                    boost -= speedScale * 0x4B0000L >> 0x10;
                    if (boost < 0) {
                        boost = 0;
                        handleInput(13, 0);
                    }
                }
                if ((animTime & 3) == 0) {
                    setPlayerState(previousPlayerState);
                    return;
                }
                if (!shotFired && ((animTime & 0xFFFF0000) >>> 0x10) >= 200) {
                    spawnEffect(comboIndex * 3 + comboOffset, playerFixedX, playerFixedY, playerFacing);
                    shotFired = true;
                    return;
                }
                break;
            case 8:
                if (previousPlayerState == 4) {
                    boost -= speedScale * 0x4B0000L >> 0x10;
                    if (boost < 0) {
                        boost = 0;
                        handleInput(13, 0);
                    }
                }
                if ((animTime & 3) == 0 && shotCount == 3) {
                    shotCount = 0;
                    setPlayerState(18);
                    return;
                }
                if (!shotFired) {
                    if (shotCount == 0 && ((animTime & 0xFFFF0000) >>> 0x10) > 200) {
                        spawnEffect(comboIndex * 3 + comboOffset, playerFixedX, playerFixedY, playerFacing);
                        shotCount++;
                        return;
                    }
                    if (shotCount > 0 && shotCount < 3 && (((animTime & 0xFFFF0000) >>> 0x10) - 200) / 400 > shotCount - 1) {
                        spawnEffect(comboIndex * 3 + comboOffset, playerFixedX, playerFixedY, playerFacing);
                        shotCount++;
                        return;
                    }
                }
                break;
            case 9:
                updateSpecialStart();
                return;
            case 10:
                updateSpecialRunning();
                return;
            case 11:
                updateEnd();
                return;
            case 12:
                if ((animTime & 3) == 0) {
                    setPlayerState(3);
                    return;
                }
                break;
            case 13:
                if (playerStateTime >= 1500) {
                    if (currentEnergy > 0) {
                        levelStartFlags = 260;
                        startLevel();
                        flashTimer = 2000;
                        return;
                    }
                    levelComplete = true;
                    return;
                }
                break;
            case 14:
                switch (deathStep) {
                    case 0:
                        addHitEffect(0, playerX, playerY - 13, 0);
                        addTimer(400);
                        deathStep = 1;
                        return;
                    case 1:
                        if ((animTime & 3) == 0) {
                            deathStep = 2;
                            return;
                        }
                        break;
                    case 2:
                        if (playerStateTime > 1000)
                            levelComplete = true;
                        break;
                    default:
                        break;
                }
                return;
            case 15:
                if (getEffectState(actionEffectSlot) == 0) {
                    addTimer(0);
                    setPlayerState(16);
                    slideTime = 0;
                    return;
                }
                break;
            case 16:
                {
                    slideTime += frameDelta;
                    int delta = interpolate(slideEndX - startX << 16, slideEndX - startX >> 1 << 16, slideTime, targetX);
                    playerFixedX = (startX << 16) + delta;
                    playerX = playerFixedX >> 16;
                    delta = interpolate(slideEndY - startY << 16, slideEndY - startY >> 1 << 16, slideTime, targetX);
                    playerFixedY = (startY << 16) + delta;
                    playerY = playerFixedY >> 16;
                    if (slideTime >= targetX) {
                        hideSprite = true;
                        playerVelocityX = 0;
                        actionEffectSlot = addEffect(16, playerX, playerFixedY >> 16, 2, mapEndY, 1, 0xFFFFFF, 0x77EEFF, 0x55CCFF, -1);
                        setPlayerState(17);
                        return;
                    }
                    break;
                }
            case 17:
                if (getEffectState(actionEffectSlot) == 0) {
                    addTimer(0);
                    setPlayerState(0);
                    return;
                }
                break;
            case 18:
                if (playerVelocityY == 0) {
                    animIndex = 14;
                } else if (playerVelocityY > 0) {
                    animIndex = 16;
                } else {
                    animIndex = 15;
                }
                if (boost < 0) {
                    boost = 0;
                    animIndex = 16;
                    return;
                }
                break;
            case 19:
                if ((animTime & 3) == 0)
                    setPlayerState(18);
                break;
            default:
                break;
        }
    }

    private static void processInput() {
        int held = keysHeld;
        int pressed = inputFlags;
        if (!worldFrozen) {
            if ((held & 0x2020) != 0) {
                handleInput(0, -1);
                handleInput(1, -1);
            } else if ((held & 0x4080) != 0) {
                handleInput(0, 1);
                handleInput(1, 1);
            } else if ((held & 4) != 0 || ((held & 0xA000) == 0xA000)) {
                handleInput(1, -1);
            } else if ((held & 0x10) != 0 || ((held & 0xC000) == 0xC000)) {
                handleInput(1, 1);
            }
        }
        if (playerState == 1 && (held & 0x60A0) == 0) {
            setPlayerState(0);
            playerVelocityX = 0;
        }
        if ((pressed & 4) != 0 && (held & 0x1E000) == 0 || ((pressed & 0xA000) == 0xA000)) {
            handleInput(5, -1);
            handleInput(6, -1);
        } else if ((pressed & 0x10) != 0 && (held & 0x1E000) == 0 || ((pressed & 0xC000) == 0xC000)) {
            handleInput(5, 1);
            handleInput(6, 1);
        } else if ((pressed & 8) != 0 && (held & 0x1E000) == 0 || (pressed & 0x8000) != 0) {
            handleInput(5, 0);
            handleInput(6, 0);
        }
        if ((pressed & 0x100) != 0 || ((pressed & 0x12000) == 0x12000)) {
            handleInput(7, -1);
            handleInput(8, -1);
        } else if ((pressed & 0x400) != 0 || ((pressed & 0x14000) == 0x14000)) {
            handleInput(7, 1);
            handleInput(8, 1);
        } else if ((pressed & 0x10200) != 0) {
            handleInput(7, 0);
        }
        if ((pressed & 0x20040) != 0) {
            autoJump = false;
            handleInput(9, 0);
        }
        if ((pressed & 2) != 0 && isMenuActive()) {
            autoJump = true;
            powerUpTime = 1;
            handleInput(9, 0);
        }
        if ((pressed & 0x800) != 0) {
            cycleSelection(1);
        }
    }

    private static void checkCollisions(int oldX, int oldY) {
        computeHitBox(2, playerX, playerY);
        int playerMask = regionMask(hitLeft, hitRight, hitTop, hitBottom);
        // each platform takes 11 ints: two ends of 5 ints each, then the slide duration
        int i = buttonData.length - 11;
        while (i >= 0) {
            for (int s = 0; s < 2; s++) {
                if ((playerMask & buttonData[i + s * 5 + 2]) == 0) {
                    buttonData[i + s * 5 + 3] = 0;
                } else {
                    setHitBox(i, s, 0);
                    if (buttonLeft <= viewRight && buttonRight >= cameraX && buttonTop <= viewBottom && buttonBottom >= cameraY) {
                        setHitBox(i, s, 1);
                        if (buttonLeft <= hitRight && buttonRight >= hitLeft && buttonTop <= hitBottom && buttonBottom >= hitTop && playerState != 3 && (playerState != 2 || oldY <= buttonTop) && (playerState != 4 || oldY <= buttonTop) && (hideSprite || playerState == 2 || playerState == 4)) {
                            computeHitBox(2, oldX, playerY);
                            if (buttonLeft <= hitRight && buttonRight >= hitLeft) {
                                computeHitBox(2, playerX, playerY);
                                hideSprite = true;
                                playerVelocityY = 0;
                                handleInput(2, 0);
                                playerFixedY = buttonTop << 16;
                                playerY = playerFixedY + 0x8000 >> 16;
                                int surfaceX = buttonData[i + s * 5 + 0];
                                if (i != dragIndex && (hideSprite && (surfaceX - playerX) * (surfaceX - oldX) <= 0 || Math.abs(surfaceX - playerX) <= 2)) {
                                    startX = playerX;
                                    startY = hitBottom;
                                    int dragPart = s == 0 ? 1 : 0;
                                    setHitBox(i, dragPart, 1);
                                    slideEndX = buttonData[i + dragPart * 5 + 0];
                                    slideEndY = buttonTop + 2;
                                    dragIndex = i;
                                    setPlayerState(15);
                                    targetX = buttonData[i + 10];
                                    actionEffectSlot = addEffect(16, surfaceX, playerFixedY >> 16, 2, mapEndY, 1, 0xFFFFFF, 0x77EEFF, 0x55CCFF, -1);
                                }
                                return;
                            }
                        }
                    } else {
                        buttonData[i + s * 5 + 3] = 0;
                    }
                }
            }
            i -= 11;
        }
        hideSprite = false;
        dragIndex = -1;
    }

    private static void moveHorizontal(int oldX, int oldY) {
        int deltaX = playerX - oldX;
        if (deltaX != 0) {
            computeHitBox(0, playerX, oldY);
            int result = checkColumn(deltaX > 0 ? hitRight : hitLeft, hitTop, hitBottom, deltaX, 37);
            if ((result & 4) != 0)
                applyDamage(spriteOffsets[difficulty - 1], 0);
            if ((result & 33) != 0) {
                playerX += collisionOffset;
                playerFixedX = playerX << 16;
                handleInput(10, playerFacing);
            }
        }
        if (hideSprite)
            return;
        int deltaY = playerY - oldY;
        int adjY = deltaY == 0 ? playerY + 1 : playerY;
        computeHitBox(0, playerX, adjY);
        boolean landed = false;
        int bodyResult = checkRow(deltaY >= 0 ? hitBottom : hitTop, hitLeft, hitRight, deltaY, 47);
        if ((bodyResult & 35) != 0) {
            boolean shouldUpdatePos = true;
            int correction = deltaY == 0 ? 0 : collisionOffset;
            if ((bodyResult & 2) != 0) {
                shouldUpdatePos = false;
                if (deltaY >= 0) {
                    computeHitBox(0, playerX, oldY);
                    int groundResult = checkRow(hitBottom, hitLeft, hitRight, deltaY, 2);
                    if (groundResult == 0)
                        shouldUpdatePos = true;
                }
            }
            if (shouldUpdatePos) {
                playerY += correction;
                playerFixedY = playerY << 16;
                if (playerState != 5)
                    playerVelocityY = 0;
                if (deltaY >= 0)
                    landed = true;
            }
        }
        boolean wallHit = false;
        if ((bodyResult & 4) != 0) {
            applyDamage(spriteOffsets[difficulty - 1], 0);
            wallHit = true;
        }
        if (deltaY >= 0 && (bodyResult & 35) == 0) {
            if ((bodyResult & 8) != 0)
                handleInput(11, 0);
        }
        if (landed) {
            if (wallHit)
                handleInput(3, 0);
            else
                handleInput(2, 0);
        } else {
            handleInput(4, 0);
        }
    }

    private static void moveToward(int oldX, int oldY) {
        int diffX = playerX - oldX;
        int direction = playerX > oldX ? 1 : -1;
        if (diffX != 0) {
            computeHitBox(3, playerX, oldY);
            int prevResult = 0;
            while (diffX != 0) {
                // move in steps of at most 22 pixels
                int step = 22 > direction * diffX ? diffX : direction * 22;
                int newDelta = step + prevResult;
                int result = checkColumn(diffX > 0 ? hitRight - diffX + newDelta : hitLeft - diffX + newDelta, hitTop, hitBottom, diffX, 45);
                if ((result & 8) != 0)
                    applyDamage(spriteOffsets[difficulty - 1], 0);
                if ((result & 4) != 0) {
                    computeHitBox(4, playerX, oldY);
                    int result2 = checkColumn(diffX > 0 ? hitRight : hitLeft, hitTop, hitBottom, diffX, 37);
                    if ((result2 & 4) != 0)
                        applyDamage(spriteOffsets[difficulty - 1], 0);
                }
                if ((result & 33) != 0) {
                    playerX = oldX + newDelta + collisionOffset;
                    playerFixedX = playerX << 16;
                    diffX = 0;
                } else {
                    prevResult = newDelta;
                    diffX -= step;
                }
            }
        }
        int diffY = playerY - oldY;
        if (diffY != 0) {
            computeHitBox(3, playerX, playerY);
            if (hitTop < 0) {
                playerY = 30;
                computeHitBox(3, playerX, playerY);
            }
            int result = checkRow(diffY > 0 ? hitBottom : hitTop, hitLeft, hitRight, diffY, 45);
            if ((result & 4) != 0) {
                computeHitBox(4, playerX, oldY);
                int result2 = checkRow(diffY > 0 ? hitBottom : hitTop, hitLeft, hitRight, diffY, 37);
                if ((result2 & 4) != 0)
                    applyDamage(spriteOffsets[difficulty - 1], 0);
            }
            if ((result & 8) != 0)
                applyDamage(spriteOffsets[difficulty - 1], 0);
            if ((result & 33) != 0) {
                playerY += collisionOffset;
                playerFixedY = playerY << 16;
                playerVelocityY = 0;
            }
        }
    }

    private static void resolveWallHit(int oldX, int oldY) {
        if (flashTimer <= 0 && playerState != 14 && finalBossEvent != 28) {
            if (finalBossEvent < 12) {
                if (finalBossEvent == 10 || finalBossEvent == 9 || finalBossEvent == 8) {
                    int bLeft = cxCount - 7;
                    int bRight = cxCount + 7;
                    int bTop = cwCount - 90;
                    int result = checkOverlap(oldX, oldY, bRight, bLeft, cwCount, bTop);
                    if (result == 0)
                        return;
                    boolean wide = result == 2;
                    int centerX = bLeft + bRight >> 1;
                    if (finalBossEvent == 8 || wide) {
                        applyDamage(difficultyFlightSpeeds[difficulty - 1], playerFixedX - centerX);
                    } else if (oldX > centerX) {
                        playerX = bRight + 8 + 1;
                    } else {
                        playerX = bLeft - 8 - 1;
                    }
                } else if (finalBossEvent == 4) {
                    int top = cxCount - 20;
                    int bottom = cxCount;
                    int edgeX = dialogBaseY + sweepDirection * (finalBossEventTime - frameDelta) * mapCellWidth / leftIcons[difficulty - 1];
                    int left;
                    int right;
                    if (sweepDirection > 0) {
                        right = cwCount - 25;
                        left = edgeX - 30;
                    } else {
                        right = edgeX + 25;
                        left = cwCount + 30;
                    }
                    int result = checkOverlap(oldX, oldY, right, left, bottom, top);
                    if (result == 0)
                        return;
                    applyDamage(spriteFlags[difficulty - 1], playerFixedX - (left + right >> 1));
                }
            } else {
                // each entry takes 8 ints
                for (int i = 0; i < partData.length; i += 8) {
                    if (partData[i + 7] == 0)
                        continue;
                    int entryT = partBaseY + partData[i + 1] - partData[i + 5];
                    int cx = partBaseX + (partData[i + 0] >> 16);
                    int entryL = cx - (partData[i + 4] >> 1);
                    int entryB = entryT + partData[i + 5];
                    int result = checkOverlap(oldX, oldY, entryL + partData[i + 4], entryL, entryB, entryT);
                    if (result == 0)
                        continue;
                    if (finalBossEvent == 18) {
                        applyDamage(downIcons[difficulty - 1], playerFixedX - entryL + (partData[i + 4] >> 1));
                    } else if (finalBossEvent != 15 || i != 72) {
                        if (oldX > cx) {
                            playerX = entryL + partData[i + 4] + 8 + 1;
                        } else {
                            playerX = entryL - 8 - 1;
                        }
                    } else {
                        applyDamage(itemValues[difficulty - 1], playerFixedX - entryL + (partData[i + 4] >> 1));
                    }
                }
            }
            playerFixedX = playerX << 16;
        }
    }

    // 0: no overlap, 1: overlap only at the current position, 2: overlap also at the old position
    private static int checkOverlap(int oldX, int oldY, int right, int left, int bottom, int top) {
        computeHitBox(0, playerX, playerY);
        if (hitLeft <= right && hitRight >= left && hitTop <= bottom && hitBottom >= top) {
            computeHitBox(0, oldX, oldY);
            if (hitLeft <= right && hitRight >= left && hitTop <= bottom && hitBottom >= top)
                return 2;
            return 1;
        }
        return 0;
    }

    private static void cycleSelection(int dir) {
        boolean found = false;
        for (int i = 0; i < 4; i++) {
            if ((selectedSlot += dir) > 3) {
                selectedSlot = 0;
            } else if (selectedSlot < 0) {
                selectedSlot = 3;
            }
            if (getSpeedSetting(selectedSlot) != 0) {
                found = true;
                break;
            }
        }
        if (found)
            return;
        selectedSlot = -1;
    }

    private static void spawnEnemy() {
        int x = randomRange(cameraX, viewRight);
        scanColumn(x, viewBottom, cameraY, 3, 32, true);
        actionEffectSlot = addEffect(2, x, collisionOffset, 2, mapEndY, 1, 0xFFFFFF, 0xFFEE66, 0xFFCC33, 3);
    }

    private static void spawnItem() {
        int x = playerX;
        int y = viewBottom;
        actionEffectSlot = addEffect(4, x, y, 2, mapEndY, 1, 0xFFFFFF, 0xFF8811, 0xEE3300, 0);
        addEffect(8, x, y, 2, mapEndY, 1, 0xFFFFFF, 0xFF8811, 0xEE3300, 0);
    }

    private static boolean isMenuActive() {
        int s = selectedSlot < 0 ? 0 : (flags >>> 20) & 3;
        return s != 0;
    }

    private static void updateSpecialStart() {
        accelerationX = 0;
        if (getLevelType() != 2 && playerVelocityY < 0) {
            return;
        }
        if (autoJump) {
            if (boost < 0x15e0000) {
                if (getLevelType() != 2) {
                    playerVelocityX = 0;
                    setPlayerState(2);
                } else {
                    playerVelocityX = savedVelocityX;
                    setPlayerState(18);
                }
                stopMenu();
                worldFrozen = false;
                return;
            }
            boost -= 0x15e0000;
        }
        autoJump = false;
        attempts = 0;
        switch (specialSlot) {
            case 0:
                spawnItem();
                break;
            case 1:
                actionEffectSlot = findObjectsAt(specialSlot);
                if (actionEffectSlot == -1) {
                    actionEffectSlot = addEffect(2, 0, cameraY - 5, 2, mapEndY, 1, 0xFFFFFF, 0x77EEFF, 0x55CCFF, 1);
                }
                setPlayerState(10);
                return;
            case 2:
                slideMenuIn();
                if (startedOnGround) {
                    setPlayerState(11);
                    return;
                }
                break;
            case 3:
                spawnEnemy();
                break;
            default:
                return;
        }
        setPlayerState(10);
    }

    private static void updateSpecialRunning() {
        switch (specialSlot) {
            case 0:
                if (getEffectTime(actionEffectSlot) >= 400) {
                    attempts++;
                    if (attempts < 4) {
                        spawnItem();
                        break;
                    }
                    if (getEffectState(actionEffectSlot) == 0) {
                        addTimer(0);
                        stopMenu();
                        if (getLevelType() != 2) {
                            playerVelocityX = 0;
                            setPlayerState(2);
                        } else {
                            playerVelocityX = savedVelocityX;
                            setPlayerState(18);
                        }
                        finishSpecial();
                    }
                }
                break;
            case 1:
                if (getEffectState(actionEffectSlot) == 0) {
                    stopMenu();
                    if (getLevelType() != 2) {
                        playerVelocityX = 0;
                        setPlayerState(2);
                    } else {
                        playerVelocityX = savedVelocityX;
                        setPlayerState(18);
                    }
                    finishSpecial();
                }
                break;
            case 2:
                if (menuMotion == 1 && actionPressed)
                    slideMenuOut();
                else if (menuMotion == 2 && actionPressed) {
                    stopMenu();
                    shakeTime = 2000;
                    shakeOffset = 22;
                    addTimer(0);
                    if (getLevelType() != 2) {
                        if (startedOnGround) {
                            playerVelocityX = 0;
                            setPlayerState(0);
                        } else {
                            playerVelocityX = 0;
                            setPlayerState(2);
                        }
                    } else {
                        playerVelocityX = savedVelocityX;
                        setPlayerState(18);
                    }
                    finishSpecial();
                }
                break;
            case 3:
                if (getEffectState(actionEffectSlot) == 0) {
                    addTimer(0);
                    attempts++;
                    if (attempts < 6) {
                        spawnEnemy();
                        break;
                    }
                    stopMenu();
                    if (getLevelType() != 2) {
                        playerVelocityX = 0;
                        setPlayerState(2);
                    } else {
                        playerVelocityX = savedVelocityX;
                        setPlayerState(18);
                    }
                    finishSpecial();
                }
                break;
            default:
                break;
        }
        accelerationX = 0;
    }

    private static void updateEnd() {
        accelerationX = 0;
        if (getLevelType() != 2) {
            return;
        }
        switch (specialSlot) {
            case 0:
            case 1:
            case 3:
                playerVelocityX = savedVelocityX;
                if (specialSlot != 1) {
                    finishSpecial();
                }
                setPlayerState(18);
                break;
            case 2:
                setPlayerState(10);
                break;
            default:
                break;
        }
    }

    private static void loadLevel() throws IOException {
        initTables();
        frames = new TileMap[frameIds.length * 4];
        images = new Sprite[imageIds.length];
        anchorX = 0;
        eventCount = 0;
        for (int i = 0; i < pathTypes.length; i++) {
            int t = pathTypes[i];
            if (t < 0 || t >= 9)
                continue;
            anchorX++;
            if (images[t] == null) {
                images[t] = loadSprite(imageIds[t], null, null, false, true);
            }
            for (int j = 0; j < 4; j++) {
                int a = t * 4 + j;
                if (frames[a] == null) {
                    int id = frameIds[t][j];
                    if (id != -1) {
                        frames[a] = TileMap.load(id, levelData[t][j]);
                    }
                }
            }
        }
        if (getLevelType() == 512 && images[8] == null) {
            images[8] = loadSprite(imageIds[8], null, null, false, true);
            for (int j = 0; j < 4; j++) {
                int a = 32 + j;
                if (frames[a] == null) {
                    int frameId = frameIds[8][j];
                    if (frameId != -1) {
                        frames[a] = TileMap.load(frameId, levelData[8][j]);
                    }
                }
            }
        }
        frameOrder = new int[19 * anchorX];
    }

    // Each object is a record of 19 ints in frameOrder; state 4 marks a free slot.
    private static void addObject(int type, int index) {
        // Types outside 0..8 add nothing, since the per-type tables cover only nine types.
        if (type < 0 || type >= 9) {
            return;
        }
        // Reuses the first free slot, or else grows the array by one record.
        int slot = -1;
        for (int k = 0; k < frameOrder.length; k += 19) {
            if (frameOrder[k] == 4) {
                slot = k;
                break;
            }
        }
        if (slot == -1) {
            int[] grown = new int[frameOrder.length + 19];
            System.arraycopy(frameOrder, 0, grown, 0, frameOrder.length);
            slot = frameOrder.length;
            frameOrder = grown;
        }
        short[] pts = pathCoords[index];
        int length = pts.length;
        // Points are flat x,y pairs, and at least one pair is required. The box starts from the
        // last pair and the scan walks backward two at a time.
        short minY = pts[--length];
        short minX = pts[--length];
        short maxX = minX;
        short maxY = minY;
        while (length > 0) {
            short valueY = pts[--length];
            short valueX = pts[--length];
            if (valueX < minX) {
                minX = valueX;
            } else if (valueX > maxX) {
                maxX = valueX;
            }
            if (valueY < minY) {
                minY = valueY;
            } else if (valueY > maxY) {
                maxY = valueY;
            }
        }
        // Box 0 widens the path extent into the area tickObject tests against the view.
        int offset = type << 4;
        int left = minX + rectTable[offset++];
        int right = maxX + rectTable[offset++];
        int top = minY + rectTable[offset++];
        int bottom = maxY + rectTable[offset];
        frameOrder[slot++] = 0;
        frameOrder[slot++] = 0;
        frameOrder[slot++] = 0;
        frameOrder[slot++] = 0;
        // Initial facing is 1 when the second point lies right of the first, otherwise -1,
        // including for single-point paths.
        frameOrder[slot++] = (pts.length >= 3 && (pts[2] - pts[0]) > 0) ? 1 : -1;
        frameOrder[slot++] = pts[0] << 16;
        frameOrder[slot++] = pts[1] << 16;
        frameOrder[slot++] = 0;
        frameOrder[slot++] = 0;
        // A pathStep of 2 walks forward one pair per segment; -2 walks back.
        frameOrder[slot++] = 2;
        // getTableValue reads the type from typeIndex, which still holds the last loaded record's.
        typeIndex = type;
        frameOrder[slot++] = getTableValue(0, 0);
        frameOrder[slot++] = 0;
        frameOrder[slot++] = type;
        frameOrder[slot++] = index;
        frameOrder[slot++] = regionMask(left, right, top, bottom);
        frameOrder[slot++] = left;
        frameOrder[slot++] = right;
        frameOrder[slot++] = top;
        frameOrder[slot] = bottom;
    }

    /**
     * Rebuilds from slot 0 with one record per entry whose type is 0..8. Nothing is grown here, so
     * frameOrder must already hold 19 ints for each such entry.
     */
    private static void rebuildObjectTable() {
        int out = 0;
        eventCount = 0;
        for (int index = 0; index < pathTypes.length; ++index) {
            short[] pts = pathCoords[index];
            typeIndex = pathTypes[index];
            if (typeIndex < 0 || typeIndex >= 9) {
                continue;
            }
            int length = pts.length;
            short minY = pts[--length];
            short minX = pts[--length];
            short maxX = minX;
            short maxY = minY;
            while (length > 0) {
                short valueY = pts[--length];
                short valueX = pts[--length];
                if (valueX < minX) {
                    minX = valueX;
                } else if (valueX > maxX) {
                    maxX = valueX;
                }
                if (valueY < minY) {
                    minY = valueY;
                } else if (valueY > maxY) {
                    maxY = valueY;
                }
            }
            int offset = typeIndex << 4;
            int left = minX + rectTable[offset++];
            int right = maxX + rectTable[offset++];
            int top = minY + rectTable[offset++];
            int bottom = maxY + rectTable[offset];
            frameOrder[out++] = 0;
            frameOrder[out++] = 0;
            frameOrder[out++] = 0;
            frameOrder[out++] = 0;
            frameOrder[out++] = (pts.length >= 3 && (pts[2] - pts[0]) > 0) ? 1 : -1;
            frameOrder[out++] = pts[0] << 16;
            frameOrder[out++] = pts[1] << 16;
            frameOrder[out++] = 0;
            frameOrder[out++] = 0;
            frameOrder[out++] = 2;
            // typeIndex was set at the top of this pass, so this looks up the starting objectHealth
            // for this entry's type.
            frameOrder[out++] = getTableValue(0, 0);
            frameOrder[out++] = 0;
            frameOrder[out++] = typeIndex;
            frameOrder[out++] = index;
            frameOrder[out++] = regionMask(left, right, top, bottom);
            frameOrder[out++] = left;
            frameOrder[out++] = right;
            frameOrder[out++] = top;
            frameOrder[out++] = bottom;
        }
    }

    private static void clearTables() {
        frameOrder = null;
        frames = null;
        images = null;
        currentPath = null;
    }

    /**
     * Returns false with the bounds unchanged when the box's left and right offsets are both zero,
     * and for box 1 while in state 3.
     */
    private static boolean computeRect(int dir) {
        if (dir == 1 && objectState == 3) {
            return false;
        }
        // 16 shorts per type, four per box: left, right, top and bottom offsets.
        int base = (typeIndex << 4) + (dir << 2);
        if ((rectTable[base] | rectTable[base + 1]) == 0) {
            return false;
        }
        int left = rectTable[base++];
        int right = rectTable[base++];
        int top = rectTable[base++];
        int bottom = rectTable[base];
        // Mirror the box horizontally when facing left.
        if (moveDirection < 0) {
            // Left and right swap and negate, e.g. offsets -10..4 become -4..10.
            int tmp = left;
            left = -right;
            right = -tmp;
        }
        boundLeft = left + pixelX;
        boundRight = right + pixelX;
        boundTop = top + pixelY;
        boundBottom = bottom + pixelY;
        return true;
    }

    /**
     * Must follow every restoreState whose changes should persist, or they are discarded when the
     * next record is loaded.
     */
    private static void saveState(int offset) {
        frameOrder[offset++] = objectState;
        frameOrder[offset++] = stateTimer;
        frameOrder[offset++] = objectFrame;
        frameOrder[offset++] = objectAnim;
        frameOrder[offset++] = moveDirection;
        frameOrder[offset++] = anchorX;
        frameOrder[offset++] = anchorY;
        frameOrder[offset++] = idleTime;
        frameOrder[offset++] = pathIndex;
        frameOrder[offset++] = pathStep;
        frameOrder[offset++] = objectHealth;
        frameOrder[offset] = stunTimer;
    }

    /**
     * Loads one record into the working statics. Fields 0-11 are mutable state, 12 the type, 13 an
     * index into pathCoords and 14 the layer flags. saveState writes back only the first 12, so a
     * change to type, path or flags made while a record is loaded is lost.
     */
    private static void restoreState(int offset) {
        objectState = frameOrder[offset++];
        stateTimer = frameOrder[offset++];
        objectFrame = frameOrder[offset++];
        objectAnim = frameOrder[offset++];
        moveDirection = frameOrder[offset++];
        anchorX = frameOrder[offset++];
        anchorY = frameOrder[offset++];
        idleTime = frameOrder[offset++];
        pathIndex = frameOrder[offset++];
        pathStep = frameOrder[offset++];
        objectHealth = frameOrder[offset++];
        stunTimer = frameOrder[offset++];
        typeIndex = frameOrder[offset++];
        currentPath = pathCoords[frameOrder[offset++]];
        objectRegionMask = frameOrder[offset];
        // Positions are 16.16 fixed point; adding 32768 rounds to the nearest pixel, e.g. 0x18000
        // (1.5) gives 2.
        pixelX = (anchorX + 32768) >> 16;
        pixelY = (anchorY + 32768) >> 16;
        singlePoint = currentPath.length == 2;
    }

    /**
     * durationTable has four ints per type: starting objectHealth, a code whose value >> 2 is
     * compared in kinds 2 and 4, and values for states 1 and 2.
     */
    private static int getTableValue(int kind, int arg) {
        int base = typeIndex << 2;
        int value = 0;
        switch (kind) {
            case 0:
                value = durationTable[base];
                if (difficulty == 2) {
                    // Difficulty 2 adds half, e.g. 7864320 becomes 11796480.
                    value += value / 2;
                }
                break;
            case 1:
                if (stunTimer > 0) {
                    value = objectHealth;
                } else {
                    value = 3276800;
                }
                break;
            case 2:
                // Integer division groups arguments by three.
                if ((arg / 3) == durationTable[base + 1] >> 2) {
                    value = frameTable[arg];
                } else {
                    value = 0;
                }
                break;
            case 3:
                if (objectState == 1) {
                    value = durationTable[base + 2];
                } else if (objectState == 2) {
                    value = durationTable[base + 3];
                }
                if (difficulty == 2) {
                    value *= 2;
                }
                break;
            case 4:
                if (arg == durationTable[base + 1] >> 2) {
                    value = angleTable[arg >> 1];
                } else {
                    value = angleTable[(arg >> 1) + 1];
                }
                break;
        }
        return value;
    }

    /**
     * State 4 frees the record and counts it in eventCount. Only states 1-3 have an animation
     * (four per type), so states 0 and 4 keep the previous one.
     */
    private static void setObjectState(int state) {
        if (state == 4) {
            eventCount++;
        }
        objectState = state;
        stateTimer = 0;
        objectFrame = 1;
        if (state >= 1 && state <= 3) {
            objectAnim = (typeIndex << 2) + (state - 1);
        }
    }

    /**
     * dir 0 turns toward the side given by the sign of amount (0 keeps facing) and enters state 2
     * for flag types 0, 2 and 3. dir 1 returns types 2 and 3 to state 1.
     */
    private static void steer(int dir, int amount) {
        int flagsType = typeFlags[typeIndex];
        switch (dir) {
            case 0:
                if (flagsType == 0 || flagsType == 2 || flagsType == 3) {
                    setObjectState(2);
                    // If facing the other way and not parked on an end point, pathIndex moves to
                    // the next point and the step is negated, so travel reverses toward the point
                    // just left.
                    if (amount * moveDirection < 0 && !atPathEnd()) {
                        pathIndex += pathStep;
                        if (pathIndex < 0) {
                            pathIndex = currentPath.length - 2;
                        } else if (pathIndex == currentPath.length) {
                            pathIndex = 0;
                        }
                        pathStep = -pathStep;
                    }
                    if (amount != 0) {
                        moveDirection = amount > 0 ? 1 : -1;
                    }
                }
                break;
            case 1:
                if (flagsType == 2) {
                    if (objectState == 2) {
                        setObjectState(1);
                    }
                } else if (flagsType == 3) {
                    setObjectState(1);
                }
                break;
        }
    }

    /**
     * dir is the knockback sign (anchorX - playerFixedX in findObjectsAt) and amount the damage. While
     * stunned, hits are absorbed until objectHealth runs out, which also ends the stun.
     */
    private static void damageObject(int dir, int amount) {
        if (amount > 0) {
            if (objectState == 1 || objectState == 2 || objectState == 3) {
                objectHealth -= amount;
                if (stunTimer > 0) {
                    if (objectHealth > 0) {
                        return;
                    }
                    stunTimer = 0;
                }
                // Each hit restarts the hurt state, so the 400 ms removal countdown in tickObject
                // starts over.
                setObjectState(3);
                if (dir != 0) {
                    if (dir * moveDirection > 0 && !atPathEnd()) {
                        int next = pathIndex + pathStep;
                        if (next < 0) {
                            next = currentPath.length - 2;
                        } else if (next == currentPath.length) {
                            next = 0;
                        }
                        // Only x coordinates are compared, so the reversal happens only when the
                        // two points differ in x.
                        if (currentPath[pathIndex] != currentPath[next]) {
                            pathIndex = next;
                            pathStep = -pathStep;
                        }
                    }
                    // Turns to face the side the hit came from.
                    moveDirection = dir > 0 ? -1 : 1;
                }
            }
        }
        // Checked even when nothing was subtracted this call. The effect is centred on the box
        // from the last computeRect, e.g. 10..30 gives 20.
        if (objectHealth <= 0) {
            addHitEffect(0, boundLeft + (boundRight - boundLeft) / 2, boundTop + (boundBottom - boundTop) / 2, 0);
            addTimer(400);
        }
    }

    /**
     * The player's hit box is computed once before the loop. Records are walked from the last one
     * down.
     */
    private static void updateObjects() {
        computeHitBox(2, playerX, playerY);
        int length = frameOrder.length;
        while ((length -= 19) >= 0) {
            if (frameOrder[length] == 4) {
                continue;
            }
            restoreState(length);

            stunTimer -= frameDelta;
            stunTimer = stunTimer > 0 ? stunTimer : 0;
            // A stunned object is frozen: no animation, path movement or state ticks, only the
            // stun countdown.
            if (stunTimer == 0) {
                if (objectState != 0) {
                    objectFrame = frames[objectAnim].resolveIndex(objectFrame, frameDelta);
                    // In state 1, an overlap between box 2 and the player's box makes the object
                    // steer toward the player.
                    if (objectState == 1 && computeRect(2) && boundLeft <= hitRight && boundRight >= hitLeft && boundTop <= hitBottom && boundBottom >= hitTop) {
                        steer(0, playerX - pixelX);
                    }
                    if (!singlePoint) {
                        advancePath();
                    }
                }
                tickObject(length);
            }
            saveState(length);
        }
    }

    /**
     * Dormant (0) and free (4) records are skipped. drawMarker runs for every other record, even
     * off layer or out of view. The last drawLayer argument is 4 when the sign from facingTable
     * and moveDirection disagree.
     */
    private static void drawObjects() {
        int length = frameOrder.length;
        while ((length -= 19) >= 0) {
            int kind = frameOrder[length];
            if (kind != 4 && kind != 0) {
                restoreState(length);
                drawMarker(pixelX, pixelY);
                if ((objectRegionMask & viewRegionMask) == 0) {
                    continue;
                }
                computeRect(0);
                if (boundLeft <= viewRight && boundRight >= cameraX && boundTop <= viewBottom && boundBottom >= cameraY) {
                    byte scale = facingTable[typeIndex];
                    frames[objectAnim].drawLayer(objectFrame, images[typeIndex], pixelX - cameraX, pixelY - cameraY, scale * moveDirection < 0 ? 4 : 0);
                }
            }
        }
    }

    /**
     * Dormant objects are counted too.
     */
    private static int countObjects() {
        int count = 0;
        int length = frameOrder.length;
        while ((length -= 19) >= 0) {
            if (frameOrder[length] != 4) ++count;
        }
        return count;
    }

    /**
     * Frees every live record; each one adds to eventCount.
     */
    private static void resetObjects() {
        int length = frameOrder.length;
        while ((length -= 19) >= 0) {
            if (frameOrder[length] == 4) {
                continue;
            }
            restoreState(length);
            setObjectState(4);
            saveState(length);
        }
    }

    /**
     * slot is the selected slot. Slot 1 stuns every visible object on the current layer for 5000
     * and collects its record offset and bounds, five ints each; the array has room for every
     * record. Other slots deal getTableValue(4, slot) damage. Returns the last badge effect, or -1.
     */
    private static int findObjectsAt(int slot) {
        int length = frameOrder.length;
        int result = -1;
        int[] found = new int[(frameOrder.length / 19) * 5];
        int count = 0;
        while ((length -= 19) >= 0) {
            int kind = frameOrder[length];
            if (kind == 4 || kind == 0) {
                continue;
            }
            restoreState(length);
            if ((objectRegionMask & viewRegionMask) == 0) continue;
            computeRect(0);
            if (boundLeft <= viewRight && boundRight >= cameraX && boundTop <= viewBottom && boundBottom >= cameraY) {

                if (slot == 1) {
                    stunTimer = 5000;
                    int base = count * 5;
                    found[base] = length;
                    found[base + 1] = boundLeft;
                    found[base + 2] = boundRight;
                    found[base + 3] = boundTop;
                    found[base + 4] = boundBottom;
                    ++count;
                    // The badge sits half the box height above pixelY.
                    result = addEffect(2, pixelX, pixelY - ((boundBottom - boundTop) >> 1), 2, mapEndY,
                            1, 0xFFFFFF, 0x77EEFF, 0x55CCFF, 1);
                } else {
                    int tableValue = getTableValue(4, slot);
                    damageObject(anchorX - playerFixedX, tableValue);
                }
                saveState(length);
            }
        }
        // Called even when count is 0.
        loadParticles(count, found);
        return result;
    }

    /**
     * Fields 15-18 hold the left, right, top and bottom computed at creation. The test is left <=
     * viewRight, right >= cameraX, top <= viewBottom and bottom >= cameraY. Objects off the
     * current layer never count as in view.
     */
    private static void tickObject(int index) {
        int left;
        int top;
        int bottom;
        int right;
        int flagsType, phase;
        boolean inView = false;
        if ((objectRegionMask & viewRegionMask) != 0) {
            int pos = index;
            left = frameOrder[pos += 15];
            right = frameOrder[++pos];
            top = frameOrder[++pos];
            bottom = frameOrder[++pos];
            if (left <= viewRight && right >= cameraX && top <= viewBottom && bottom >= cameraY) {
                inView = true;
            }
        }
        if (!inView) {
            idleTime += frameDelta;
        } else {
            idleTime = 0;
        }
        int prevTimer = stateTimer;
        stateTimer += frameDelta;
        flagsType = typeFlags[typeIndex];
        phase = objectFrame & 3;
        switch (objectState) {
            case 0:
                if (inView) {
                    setObjectState(1);
                }
                break;
            case 1:
                // After 2000 ms out of view the object goes dormant.
                if (!inView && idleTime >= 2000) {
                    setObjectState(0);
                } else if (flagsType == 3 && prevTimer / 2000 != stateTimer / 2000) {
                    moveDirection = -moveDirection;
                }
                break;
            case 2:
                if (flagsType == 0 && phase == 0) {
                    setObjectState(1);
                }
                break;
            case 3:
                if (objectHealth > 0) {
                    if (phase == 0) {
                        setObjectState(1);
                    }
                } else if (stateTimer >= 400) {
                    setObjectState(4);
                }
                break;
        }
    }

    /**
     * A speed of 0 in stepTable means the type does not move in that state. A segment with any x
     * change moves only along x, otherwise along y. The path is a loop: stepping past either end
     * wraps to the other.
     */
    private static void advancePath() {
        if (objectState != 1 && objectState != 2) {
            return;
        }
        int speed = stepTable[(typeIndex << 1) + objectState - 1];
        if (speed == 0) {
            return;
        }
        int nextIndex = pathIndex + pathStep;
        if (nextIndex == currentPath.length) {
            nextIndex = 0;
        } else if (nextIndex < 0) {
            nextIndex = currentPath.length - 2;
        }
        int curX = currentPath[pathIndex] << 16;
        int nextX = currentPath[nextIndex] << 16;
        int dirX = nextX - curX;
        if (dirX < 0) {
            dirX = -1;
        } else if (dirX > 0) {
            dirX = 1;
        }
        // speed is 16.16 and scaled by speedScale, where 65536 is 1.0.
        int step = (int) ((speed * speedScale) >> 16);
        boolean turned = false;
        if (dirX != 0) {
            anchorX += step * dirX;
            // An overshoot clamps onto the target point, then pathIndex moves to it.
            if ((dirX > 0 && anchorX > nextX) || (dirX < 0 && anchorX < nextX)) {
                anchorX = nextX;
                turned = true;
            }
            pixelX = (anchorX + 32768) >> 16;
            moveDirection = dirX;
        } else {
            int curY = currentPath[pathIndex + 1] << 16;
            int nextY = currentPath[nextIndex + 1] << 16;
            int dirY = nextY - curY;
            if (dirY < 0) {
                dirY = -1;
            } else if (dirY > 0) {
                dirY = 1;
            }
            anchorY += step * dirY;
            if ((dirY > 0 && anchorY > nextY) || (dirY < 0 && anchorY < nextY)) {
                anchorY = nextY;
                turned = true;
                // On a two-point path vertical movement never sets facing, so each end flips it.
                if (currentPath.length == 4) {
                    moveDirection = -moveDirection;
                }
            }
            pixelY = (anchorY + 32768) >> 16;
        }
        if (turned) {
            pathIndex = nextIndex;
            // Reaching the first or last point signals steer(1, 0).
            if (nextIndex == 0 || nextIndex == currentPath.length - 2) {
                steer(1, 0);
            }
        }
    }

    /**
     * True only when sitting exactly on the first or last point, in whole pixels.
     */
    private static boolean atPathEnd() {
        boolean atEnd = false;
        if (pathIndex == 0) {
            if (pixelX == currentPath[0] && pixelY == currentPath[1]) {
                atEnd = true;
            }
        } else if (pathIndex == currentPath.length - 2 && pixelX == currentPath[currentPath.length - 2] && pixelY == currentPath[currentPath.length - 1]) {
            atEnd = true;
        }
        return atEnd;
    }

    private static void initTables() {
        switch (difficulty) {
            case 1:
                // Difficulty 1 gets these tables and every other difficulty the default ones.
                // stepTable holds two 16.16 speeds per type, for states 1 and 2, e.g. 865075 is
                // about 13.2 px per advancePath call at speedScale 1.0.
                stepTable = new int[]{865075, 1730150, 1009254, 2595225, 1874329, 4613734, 1585971, 4613734, 1585971, 4613734, 1585971, 1585971, 2306867, 4613734, 1585971, 4613734, 865075, 1730150};
                durationTable = new int[]{7864320, 2, 1966080, 3276800, 3276800, 2, 1966080, 2621440, 3276800, 6, 3276800, 3276800, 6553600, 10, 3932160, 3932160, 9830400, 10, 1966080, 5242880, 6553600, 6, 6553600, 6553600, 13107200, 2, 1966080, 4587520, 16384000, 14, 3276800, 6553600, 6553600, 14, 2621440, 4587520};
                break;
            default:
                stepTable = new int[]{1297612, 2162688, 1585971, 4325376, 3748659, 6055526, 2883584, 5190451, 1585971, 5190451, 2883584, 2883584, 2595225, 5046272, 1585971, 4613734, 865075, 1730150};
                durationTable = new int[]{14417920, 2, 3932160, 5898240, 3276800, 6, 3932160, 5898240, 4915200, 6, 6553600, 6553600, 9830400, 10, 9830400, 9830400, 19660800, 10, 3932160, 13107200, 9830400, 6, 13107200, 13107200, 19660800, 2, 3932160, 9830400, 32768000, 14, 6553600, 16384000, 6553600, 14, 2621440, 4587520};
                break;
        }
    }

    private static void loadResources() throws IOException {
        effectCursor = 0;
        atlas = loadSprite(0xA3, null, null, false, true);
        drawQueue = new int[80];
        effectCount = 0;
        effectSprites = new TileMap[12];
        effectSprites[0] = TileMap.load(101, 1);
        effectSprites[1] = TileMap.load(102, 1);
        effectSprites[2] = TileMap.load(103, 1);
        effectSprites[3] = TileMap.load(104, 1);
        effectSprites[4] = TileMap.load(105, 1);
        effectSprites[5] = TileMap.load(106, 1);
        effectSprites[6] = TileMap.load(95, 1);
        effectSprites[7] = TileMap.load(96, 1);
        effectSprites[8] = TileMap.load(97, 1);
        effectSprites[9] = TileMap.load(98, 1);
        effectSprites[10] = TileMap.load(99, 1);
        effectSprites[11] = TileMap.load(100, 1);
    }

    private static void releaseProjectiles() {
        atlas = null;
        drawQueue = null;
        effectSprites = null;
    }

    /**
     * Only the active flag of each record is cleared.
     */
    private static void clearEffects() {
        int length = drawQueue.length;
        while ((length -= 8) >= 0) {
            drawQueue[length] = 0;
        }
        effectCount = 0;
    }

    /**
     * The box is the type's radius around the centre, stretched on the trailing side by this
     * frame's travel (velocity × speedScale >> 32, in whole px).
     */
    private static void computeEffectBounds(int base) {
        effectCenterX = (drawQueue[base + 2] + 32768) >> 16;
        effectY = drawQueue[base + 4];
        int radius = effectRadius[drawQueue[base + 1]] & 0xFF;
        bulletLeft = effectCenterX - radius;
        bulletRight = effectCenterX + radius;
        bulletTop = effectY - radius;
        bulletBottom = effectY + radius;
        int shift = (int) ((drawQueue[base + 3] * speedScale) >> 16 >> 16);
        // A positive shift widens the left edge; otherwise subtracting zero or a negative value
        // widens the right edge.
        if (shift > 0) {
            bulletLeft -= shift;
        } else {
            bulletRight -= shift;
        }
    }

    // Effects live in a ring of 10 records of 8 ints in drawQueue.
    private static void spawnEffect(int type, int x, int y, int scale) {
        // The cursor wraps after 10 and overwrites that slot whether or not it is active.
        int base = effectCursor * 8;
        effectCursor = (effectCursor + 1) % 10;
        if (drawQueue[base] != 0) {
            --effectCount;
        }
        int speed = effectSpeeds[type] * scale;
        // Level flag 2 adds a fixed boost plus bonus to the base speed before scaling.
        if (getLevelType() == 2) {
            speed = (effectSpeeds[type] + 4757896 + bonus) * scale;
        }
        // Record layout: 0 active, 1 type, 2 x in 16.16, 3 velocity, 4 y in whole pixels, 5
        // remaining lifetime, 6 scale, 7 animation state.
        drawQueue[base++] = 1;
        drawQueue[base++] = type;
        // Starts (17 + half the frame width) px from x, on the side given by the sign of scale,
        // e.g. width 10 and scale 1 gives 22 px.
        drawQueue[base++] = ((17 + atlas.getFrameWidth(type) / 2) * scale << 16) + x;
        drawQueue[base++] = speed;
        // y arrives as 16.16; 720896 is 11 px up, rounded, e.g. 100<<16 gives 89.
        drawQueue[base++] = (-720896 + y + 32768) >> 16;
        drawQueue[base++] = effectFrames[type];
        drawQueue[base++] = scale;
        drawQueue[base] = 1;
        ++effectCount;
    }

    /**
     * Spawns a follow-up at this position: kind 2 when instant, otherwise kind 1 carrying the
     * velocity.
     */
    private static void removeEffect(int index, boolean instant) {
        int x = (drawQueue[index + 2] + 32768) >> 16;
        int y = drawQueue[index + 4];
        if (instant) {
            addHitEffect(2, x, y, 0);
        } else {
            addHitEffect(1, x, y, drawQueue[index + 3]);
        }
        drawQueue[index] = 0;
        --effectCount;
    }

    private static void updateProjectiles() {
        int length = drawQueue.length;
        while ((length -= 8) >= 0) {
            if (drawQueue[length] == 0) {
                continue;
            }
            // Lifetime runs down by frameDelta, and expiry removes the effect just as a wall hit
            // does.
            if ((drawQueue[length + 5] -= frameDelta) <= 0) {
                removeEffect(length, false);
                continue;
            }
            int travel = (int) ((drawQueue[length + 3] * speedScale) >> 16);
            // scanRow is given the old and new pixel x; on a hit x snaps to tileX +
            // collisionOffset.
            int oldX = drawQueue[length + 2];
            int newX = oldX + travel;
            int tileX = (oldX + 32768) >> 16;
            int hit = scanRow(drawQueue[length + 4], tileX, (newX + 32768) >> 16, 33, true);
            if (hit != 0) {
                newX = (tileX + collisionOffset) << 16;
            }
            // x is stored before removal so removeEffect spawns its follow-up at the snapped
            // position.
            drawQueue[length + 2] = newX;
            if (hit != 0) {
                removeEffect(length, false);
                continue;
            }
            int frameState = drawQueue[length + 7];
            int nextFrame = effectSprites[drawQueue[length + 1]].resolveIndex(frameState, frameDelta);
            drawQueue[length + 7] = nextFrame;
        }
    }

    /**
     * Queue records are 8 ints, walked from the last; a zero first int marks a free record.
     */
    private static void drawEffectSprites() {
        for (int i = drawQueue.length - 8; i >= 0; i -= 8) {
            if (drawQueue[i] != 0) {
                // x is stored in 16.16 fixed point
                int xPos = (drawQueue[i + 2] + (1 << 15) >> 16) - cameraX;
                int yPos = drawQueue[i + 4] - cameraY;
                int flags = 0;
                // A negative slot 6 adds flag 4 to drawLayer.
                if (drawQueue[i + 6] < 0) {
                    flags |= 1 << 2;
                }
                effectSprites[drawQueue[i + 1]].drawLayer(drawQueue[i + 7], atlas, xPos, yPos, flags);
            }
        }
    }

    private static void initResources() throws IOException {
        backBuffer = loadSprite(142, null, null, false, false);
        collectedCount = 0;
        collectibleTotal = 0;

        int[] animationIds = {47, 46, 45, 53, 51, 50, 52, 48, 49, 54, 54, 55};

        tileSprites = new TileMap[12];
        // Holds exactly entityCount records, so initLayers throws if more objects match than
        // entityCount.
        entityData = new int[5 * entityCount];

        // Levels whose flags include 512 or 1024 start entities in state 0, the rest start them
        // idle. levelIndex must be below 15, the length of levelFlags.
        initLayers(0, 17, animationIds, (levelFlags[levelIndex] & 0x600) != 0 ? 0 : 1);

        vanishAnimation = TileMap.load(44, 0);
        appearAnimation = TileMap.load(40, 0);
    }

    /**
     * Remembered entities go to state 0; all others get the given state and frame 1.
     * collectedCount restarts at zero.
     */
    private static void resetEntityStates(int state) {
        collectedCount = 0;
        int length = entityData.length;
        while (true) {
            length -= 5;
            if (length < 0) {
                break;
            }
            // Remembered entities stay at state 0 through every reset instead of reappearing.
            if (isCollected(length)) {
                entityData[length] = 0;
                continue;
            }
            entityData[length] = state;
            entityData[length + 2] = 1;
        }
        for (int index = 5 * entityCount; index < entityData.length; index += 5) {
            entityData[index + 0] = 0;
        }
    }

    /**
     * Builds a 5-int record for each object whose type lies in typeBase..typeBase+11, e.g. type 20
     * with base 17 gives type 3. Types 0 to 2 count toward collectibleTotal. Returns the offset of
     * the next free record.
     */
    private static int initLayers(int index, int typeBase, int[] animationIds, int mode) throws IOException {
        for (int k = 0; k < objectTypes.length; k++) {
            int type = objectTypes[k] - typeBase;
            // Tested before the range check, since 15 lies below typeBase 17 and would otherwise
            // be skipped.
            if (15 == objectTypes[k] && mode == 1) {
                type = 11;
            } else if (type < 0 || type >= 12) {
                continue;
            }
            if (type >= 0 && type <= 2) {
                collectibleTotal++;
            }
            int start = index;
            entityData[index++] = mode;
            entityData[index++] = type;
            entityData[index++] = 1;
            // Offset of the x coordinate in positionTable; y follows it.
            entityData[index++] = k << 1;
            loadEntityBox(start);
            entityData[index++] = regionMask(entityLeft, entityRight, entityTop, entityBottom);
            // One animation per type, shared by every entity of that type.
            if (tileSprites[type] == null) {
                tileSprites[type] = TileMap.load(animationIds[type], 1);
            }
        }
        return index;
    }

    /**
     * Slots hold entity record offsets (multiples of 5) written by collectEntity, and -1 marks a
     * free slot. Each level owns four consecutive entries of levelRecords.
     */
    private static boolean isCollected(int index) {
        if (active) {
            for (int slot = 0; slot < 4; slot++) {
                if (index == levelRecords[levelIndex * 4 + slot]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void releaseObjectResources() {
        entityData = null;
        tileSprites = null;
        vanishAnimation = null;
        backBuffer = null;
        appearAnimation = null;
    }

    /**
     * Builds a 14-pixel square around the entity: x 100 gives left 93 and right 107.
     */
    private static void loadEntityBox(int index) {
        int position = entityData[index + 3];
        entityX = positionTable[position++];
        entityY = positionTable[position];
        entityLeft = -7;
        entityRight = 7;
        entityTop = -7;
        entityBottom = 7;
        entityLeft += entityX;
        entityRight += entityX;
        entityTop += entityY;
        entityBottom += entityY;
    }

    /**
     * Types 0 to 2 raise collectedCount, and types 3 to 8 are remembered per level. Other types
     * are only hidden.
     */
    private static void collectEntity(int index) {
        entityData[index] = 2;
        entityData[index + 2] = 1;
        int slot = 0;
        if (entityData[index + 1] >= 0 && entityData[index + 1] <= 2) {
            collectedCount++;
        }
        if (entityData[index + 1] >= 3 && entityData[index + 1] <= 8) {
            int previous = 0;
            // store the index in the first free slot of this level
            for (; slot < 4 && previous != -1; slot++) {
                int at = levelIndex * 4 + slot;
                if ((previous = levelRecords[at]) == -1) {
                    levelRecords[at] = index;
                }
            }
        }
    }

    /**
     * States are 0 gone, 1 idle, 2 vanishing and 3 appearing. Any other value leaves sprite null
     * and fails at resolveIndex. Vanish and appear animations advance even on inactive layers,
     * while idle ones freeze.
     */
    private static void updateEntities() {
        int length = entityData.length;
        while (true) {
            length -= 5;
            if (length < 0) {
                return;
            }
            int state = entityData[length];
            if (state == 0) {
                // A gone type 9 entity starts appearing whenever powerUpTime is zero.
                if (entityData[length + 1] == 9 && powerUpTime == 0) {
                    entityData[length] = 3;
                    entityData[length + 2] = 1;
                }
                continue;
            }
            if (state == 1 && (viewRegionMask & entityData[length + 4]) == 0) {
                continue;
            }
            int type = entityData[length + 1];
            TileMap sprite = null;
            switch (state) {
                case 1:
                    sprite = tileSprites[type];
                    break;
                case 2:
                    sprite = vanishAnimation;
                    break;
                case 3:
                    sprite = appearAnimation;
                    break;
                default:
                    break;
            }
            int frame = sprite.resolveIndex(entityData[length + 2], frameDelta);
            entityData[length + 2] = frame;
            // A frame whose low two bits are zero ends the vanish animation. The appear animation
            // below ends the same way and returns to idle at frame 1.
            if (state == 2 && (frame & 3) == 0) {
                entityData[length] = 0;
                continue;
            }
            if (state == 3 && (frame & 3) == 0) {
                entityData[length] = 1;
                entityData[length + 2] = 1;
            }
        }
    }

    private static void drawEntities() {
        int length = entityData.length;
        while (true) {
            length -= 5;
            if (length < 0) {
                return;
            }
            int state = entityData[length];
            if (state == 0 || (viewRegionMask & entityData[length + 4]) == 0) {
                continue;
            }
            loadEntityBox(length);
            // Culls against the view rectangle cameraX..viewRight by cameraY..viewBottom.
            if (entityLeft <= viewRight && entityRight >= cameraX && entityTop <= viewBottom && entityBottom >= cameraY) {
                int type = entityData[length + 1];
                TileMap sprite = null;
                switch (state) {
                    case 1:
                        sprite = tileSprites[type];
                        break;
                    case 2:
                        sprite = vanishAnimation;
                        break;
                    case 3:
                        sprite = appearAnimation;
                        break;
                    default:
                        break;
                }
                sprite.drawLayer(entityData[length + 2], backBuffer, entityX - cameraX, entityY - cameraY, 0);
            }
        }
    }

    /**
     * The parameter shadows the field, hence the class qualifier.
     */
    private static void startTimer(int finalBossHitsLeft) {
        beatCounter = 0;
        blinkOn = false;
        SNBMidlet.finalBossHitsLeft = finalBossHitsLeft;
        focusOn = true;
        blinkCounter = 0;
        timerElapsed = 0;
    }

    private static void scheduleDelays(int count) {
        for (int i = 0; i < count; i++) {
            // Delays of 0, 200, 400 and so on; a zero or negative count schedules none.
            addTimer(i * 200);
        }
    }

    /**
     * Past 2000 the blink period shrinks as time nears 5000. For 2500, 5*2500/5000 = 2 and 2*3+2 =
     * 8, so blinkOn holds for counts 4 to 7 of each 8. A period of 3n+2 is never zero, so the
     * modulo cannot divide by zero.
     */
    private static void updateBlinkPhase(int time) {
        if (time > 2000) {
            beatCounter++;
            int blinkPeriod = 5 * (5000 - time) / 5000;
            blinkPeriod *= 3;
            blinkPeriod += 2;
            blinkOn = (beatCounter % blinkPeriod) >= (blinkPeriod >> 1);
        }
    }

    /**
     * Restarts the 120000 countdown in updateTimers.
     */
    private static void setTitleText(String text) {
        textBox = text;
        textTimer = 0;
    }

    private static void updateTimers() {
        timerElapsed += frameDelta;

        if (timerElapsed < 1000) {
            focusOn = true;
        } else if (timerElapsed > 6000) {
            focusOn = false;
        } else {
            blinkCounter++;
            // Here timerElapsed lies in 1000..6000, so the period runs from 17 down to 2. focusOn is
            // set for the first half of each period.
            int blinkPeriod = 5 * (5000 - (timerElapsed - 1000)) / 5000;
            blinkPeriod *= 3;
            blinkPeriod += 2;
            focusOn = (blinkCounter % blinkPeriod) < (blinkPeriod >> 1);
        }

        // Edge test: true only on the frame where timerElapsed steps across 21000, e.g. 20990 to 21010
        // with frameDelta 20. Uncollected entities therefore replay their appear animation once;
        // difficulty 3 skips this.
        if (difficulty != 3 && timerElapsed - frameDelta <= 21000 && timerElapsed > 21000) {
            resetEntityStates(3);
        }
        textTimer += frameDelta;

        // Same one-shot crossing test for textTimer; setTitleText restarts this count.
        if (textTimer - frameDelta <= 120000 && textTimer > 120000) {
            nextState = 7;
            pendingText = textBox;
            dialogState = 0;
        }
    }

    private static void skipIntro() {
        // Puts textTimer past 120000 before the next updateTimers call. Its crossing test then sees
        // a previous value already above 120000, so it does not fire while frameDelta stays
        // non-negative.
        textTimer = 120002 + frameDelta;
    }

    /**
     * Each type 32 path yields 11 ints. The first 5 are a button (x, y, packed box, sprite index,
     * frame) at its first point, the next 5 a button at its last point, then a travel value.
     * specialPathCount must cover every such path.
     */
    private static void initButtons() throws IOException {
        buttonData = new int[11 * specialPathCount];
        int k = 0;
        buttonAnims = new TileMap[2];
        buttonAnims[0] = TileMap.load(90, 1);
        // Loaded only if absent. initObjects reloads it unconditionally, and releaseButtons leaves
        // it set.
        if (fontImage == null) {
            fontImage = loadSprite(152, null, null, false, true);
        }
        for (int i = 0; i < pathTypes.length; i++) {
            if (pathTypes[i] == 32) {
                short[] path = pathCoords[i];
                int start = k;

                buttonData[k++] = path[0];
                buttonData[k++] = path[1];
                setHitBox(start, 0, 0);
                buttonData[k++] = regionMask(buttonLeft, buttonRight, buttonTop,
                        buttonBottom);
                buttonData[k++] = 0;
                buttonData[k++] = 1;

                buttonData[k++] = path[path.length - 2];
                buttonData[k++] = path[path.length - 1];
                setHitBox(start, 1, 0);
                buttonData[k++] = regionMask(buttonLeft, buttonRight, buttonTop,
                        buttonBottom);
                buttonData[k++] = 0;
                buttonData[k++] = 1;

                int dist = isqrt(
                        (path[0] - path[path.length - 2])
                                *
                                (path[0] - path[path.length - 2])
                                +
                                (path[1] - path[path.length - 1])
                                *
                                (path[1] - path[path.length - 1])
                );
                // Scales the straight-line length by 1000/150, so 300 gives 2000. A zero length
                // gets 500, so the stored value is never zero.
                dist = (dist * 1000) / 150;
                if (dist == 0) dist = 500;
                buttonData[k++] = dist;
            }
        }
    }

    private static void releaseButtons() {
        buttonData = null;
        buttonAnims = null;
    }

    /**
     * start is a record start and button (0 or 1) picks one of its two buttons. Type 0 gives a 70
     * by 35 box, type 1 a 44 by 18 box, and other types keep the previous values. buttonBottom holds
     * the bottom edge.
     */
    private static void setHitBox(int start, int button, int type) {
        int x = buttonData[start + button * 5 + 0];
        int y = buttonData[start + button * 5 + 1];

        if (type == 0) {
            buttonLeft = x - 35;
            buttonTop = y - 20;
            buttonRight = x + 35;
            buttonBottom = y + 15;
        } else if (type == 1) {
            buttonLeft = x - 22;
            buttonTop = y - 12;
            buttonRight = x + 22;
            buttonBottom = y + 6;
        }
    }

    private static void updateButtons() {
        for (int i = 0; i < buttonData.length; i += 11) {
            int numberOfButtons = 2;
            for (int j = 0; j < numberOfButtons; j++) {
                if ((viewRegionMask & buttonData[i + 2 + j * 5]) != 0) {
                    // Culling always uses the type 0 box.
                    setHitBox(i, j, 0);
                    if (buttonLeft <= viewRight
                            && buttonRight >= cameraX
                            && buttonTop <= viewBottom
                            && buttonBottom >= cameraY) {

                        buttonData[i + 4 + j * 5] =
                                buttonAnims[buttonData[i + 3 + j * 5]].resolveIndex(buttonData[i + 4 + j * 5], frameDelta);
                    }
                }
            }
        }
    }

    private static void drawButtons() {
        for (int i = 0; i < buttonData.length; i += 11) {
            int numberOfButtons = 2;
            for (int j = 0; j < numberOfButtons; j++) {
                if ((viewRegionMask & buttonData[i + 2 + j * 5]) != 0) {
                    setHitBox(i, j, 0);
                    if (buttonLeft <= viewRight
                            && buttonRight >= cameraX
                            && buttonTop <= viewBottom
                            && buttonBottom >= cameraY) {
                        buttonAnims[buttonData[i + 3 + j * 5]].drawLayer(buttonData[i + 4 + j * 5],
                                fontImage,
                                buttonData[i + 0 + j * 5] - cameraX,
                                buttonData[i + 1 + j * 5] - cameraY, 0);
                    }
                }
            }
        }
    }

    /**
     * Types 59 to 62 become objects 0 to 3 with flags 0, and 91 to 94 the same objects with flags
     * 4, which are passed to drawLayer. Each gets 7 ints: x, y, packed box, state (1 once opened),
     * type, frame, flags. switchCount must cover all of them.
     */
    private static void initObjects() throws IOException {
        int k = 0;
        fontImage = loadSprite(152, null, null, false, true);
        iconAnimations = new TileMap[4];
        iconAnimations[0] = TileMap.load(88, 1);
        iconAnimations[1] = TileMap.load(89, 1);
        iconAnimations[2] = TileMap.load(86, 1);
        iconAnimations[3] = TileMap.load(87, 1);

        objectData = new int[switchCount * 7];
        for (int i = 0; i < objectTypes.length; i++) {
            int drawFlags = 0;
            int objectType = objectTypes[i] - 59;
            if (objectType > 3) {
                objectType -= 32;
                drawFlags = 4;
            }
            if (objectType >= 0 && objectType <= 3) {
                short x = positionTable[i << 1];
                short y = positionTable[(i << 1) + 1];
                int start = k;

                int column = pixelToColumn(x);
                int row = pixelToRow(y);
                // Snaps to the 22-pixel grid: column 3 and row 5 give x 77, the tile centre, and y
                // 109.
                int px = column * 22 + 11;
                int py = row * 22 - 1;

                objectData[k++] = px;
                objectData[k++] = py;

                loadObjectBox(start, 0);
                objectData[k++] = regionMask(objectBoxLeft, objectBoxRight, objectBoxTop,
                        objectBoxBottom);
                objectData[k++] = 0;
                objectData[k++] = objectType;

                objectData[k++] = 1;
                objectData[k++] = drawFlags;

                // Marks blocking cells from the tile after the box's upper edge down to the row
                // before the anchor.
                int cellRow = pixelToColumn(objectBoxTop) + 1;
                for (; cellRow < row; cellRow++) {
                    setTile(column, cellRow, 1);
                }
            }
        }
    }

    private static void releaseObjects() {
        fontImage = null;
        objectData = null;
        iconAnimations = null;
    }

    /**
     * Closes every object again and repaints its blocking cells.
     */
    private static void updateObjectBoxes() {
        for (int i = 0; i < objectData.length; i += 7) {
            objectData[i + 3] = 0;

            loadObjectBox(i, 0);
            int column = pixelToColumn(objectData[i + 0]);
            int bottomRow = pixelToRow(objectBoxBottom);

            int row = pixelToRow(objectBoxTop) + 1;
            for (; row <= bottomRow; row++) {
                setTile(column, row, 1);
            }
        }
    }

    /**
     * This opens objects, not just draws them. Every unopened object that is on screen, on an
     * active layer and of type slot goes to collectObject. Slot 1 also starts a growing bar effect
     * at its centre.
     */
    private static void openObjects(int slot) {
        for (int i = 0; i < objectData.length; i += 7) {
            if (objectData[i + 3] == 1) {
                continue;
            }
            loadObjectBox(i, 0);
            if (objectBoxLeft <= viewRight
                    && objectBoxRight >= cameraX
                    && objectBoxBottom >= cameraY
                    && objectBoxTop <= viewBottom) {
                if ((viewRegionMask & objectData[i + 2]) == 0) {
                    continue;
                }
                if (objectData[i + 4] != slot) {
                    continue;
                }

                int column = pixelToColumn(objectBoxX);
                int bottomRow = pixelToRow(objectBoxBottom);

                int topRow = pixelToColumn(objectBoxTop);
                collectObject(topRow, bottomRow, column, i);

                if (slot == 1) {
                    addEffect(2,
                            objectBoxLeft + objectBoxRight >> 1,
                            objectBoxBottom,
                            2,
                            mapEndY,
                            1,
                            0xffffff,
                            0x77eeff,
                            0x55ccff,
                            1);
                }
            }
        }
    }

    /**
     * Spawns an effect 40 pixels above the object and clears blocking cells from row topRow+1
     * through bottomRow. The object is then marked opened, so later passes skip it.
     */
    private static void collectObject(int topRow, int bottomRow, int column, int record) {
        addHitEffect(0, objectData[record + 0], objectData[record + 1] - 40, 0);
        addTimer(400);

        for (int row = topRow + 1; row <= bottomRow; row++) {
            setTile(column, row, 0);
        }
        objectData[record + 3] = 1;
    }

    /**
     * objectBoxTop receives the upper edge (smaller y) and objectBoxBottom the lower one. Type 0 spans
     * x-14..x+14 and 80 pixels above the anchor, so objectBoxX 77 gives 63..91.
     */
    private static void loadObjectBox(int k, int type) {
        objectBoxX = objectData[k++];
        objectBoxY = objectData[k];

        if (type == 0) {
            objectBoxLeft = objectBoxX - 15 + 1;
            objectBoxTop = objectBoxY - 80;
            objectBoxBottom = objectBoxY;
            objectBoxRight = objectBoxX + 15 - 1;
            return;
        }
        objectBoxLeft = objectBoxX - 64;
        objectBoxTop = objectBoxY - 130;
        objectBoxBottom = objectBoxY + 50;
        objectBoxRight = objectBoxX + 64;
    }

    private static void tickObjectAnimations() {
        for (int i = 0; i < objectData.length; i += 7) {
            if (objectData[i + 3] != 0) {
                continue;
            }
            if ((viewRegionMask & objectData[i + 2]) == 0) {
                continue;
            }
            int index = objectData[i + 5];
            TileMap list = iconAnimations[objectData[i + 4]];
            index = list.resolveIndex(index, frameDelta);
            objectData[i + 5] = index;
        }
    }

    /**
     * The bottom edge of the view is not tested, and opened objects are skipped.
     */
    private static void drawObjectSprites() {
        for (int i = 0; i < objectData.length; i += 7) {
            if ((viewRegionMask & objectData[i + 2]) == 0) {
                continue;
            }
            loadObjectBox(i, 0);
            if (objectBoxLeft <= viewRight
                    && objectBoxRight >= cameraX
                    && objectBoxBottom >= cameraY) {
                if (objectData[i + 3] == 1) {
                    continue;
                }
                int type = objectData[i + 4];
                iconAnimations[type].drawLayer(objectData[i + 5],
                        fontImage,
                        objectData[i + 0] - cameraX,
                        objectData[i + 1] - cameraY,
                        objectData[i + 6]);
            }
        }
    }

    // Offsets in 16.16 fixed point
    private static final int gemX1[] =
            {-55 << 16, -44 << 16, -33 << 16, -22 << 16, -11 << 16,
                    +11 << 16, +22 << 16, +33 << 16, +44 << 16, +55 << 16};
    private static final int gemY1[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Types 48 to 57 pick offsets 0 to 9. Each wall keeps its x offset, y offset and x position.
     * bonusObjectCount must cover them.
     */
    private static void initWalls() throws IOException {
        iconIds = new int[3 * bonusObjectCount];
        int collectorIndex = 0;
        for (int i = 0; i < objectTypes.length; i++) {
            int b = objectTypes[i] - 48;
            if (b < 0 || b >= gemX1.length) {
                continue;
            }
            iconIds[collectorIndex++] = gemX1[b];
            iconIds[collectorIndex++] = gemY1[b];
            iconIds[collectorIndex++] = positionTable[i << 1];
        }
    }

    private static void releaseWalls() {
        iconIds = null;
    }

    /**
     * Sums the offsets of walls lying left of i. Walls at 100 (type 53, +11) and 300 (type 48,
     * -55) give 11 << 16 for i = 200. The x sum goes to bumpTimer and the y sum to bumpTargetX.
     */
    private static void sumWallOffsets(int i) {
        int x = 0;
        int y = 0;
        for (int entry = 0; entry < iconIds.length; entry += 3) {
            if (i > iconIds[entry + 2]) {
                x += iconIds[entry + 0];
                y += iconIds[entry + 1];
            }
        }
        bumpTimer = x;
        bumpTargetX = y;
    }

    /**
     * 8 slots of 16 ints; lastEffectSlot starts at -1 so the first addEffect uses slot 0.
     */
    private static void initEffects() throws IOException {
        iconStates = new int[16 * 8];
        lastEffectSlot = -1;
    }

    private static void releaseEffects() {
        iconStates = null;
    }

    /**
     * Slot layout: 0 active, 1 id bit, 2 and 3 x, 4 y, 5 and 6 current and base width, 7 and 8
     * height, 9 orientation. 10 to 12 hold colours inner to outer, 13 elapsed time, 14 and 15
     * extra values.
     */
    private static int addEffect(int id, int x, int y, int width, int height, int orientation, int innerColor, int middleColor, int outerColor, int extra) {
        // Ring buffer: a ninth effect overwrites the oldest slot even while it is active.
        lastEffectSlot = (lastEffectSlot + 1) % 8;
        int i = lastEffectSlot * 16;
        iconStates[i + 0] = 1;
        iconStates[i + 1] = id;
        iconStates[i + 2] = x;
        iconStates[i + 3] = x;
        iconStates[i + 4] = y;
        iconStates[i + 5] = width;
        iconStates[i + 6] = width;
        iconStates[i + 7] = height;
        iconStates[i + 8] = height;
        iconStates[i + 9] = orientation;
        iconStates[i + 10] = innerColor;
        iconStates[i + 11] = middleColor;
        iconStates[i + 12] = outerColor;
        iconStates[i + 13] = 0;
        iconStates[i + 14] = 1;
        iconStates[i + 15] = extra;
        return lastEffectSlot;
    }

    /**
     * Type 1 draws ids with bit 32; other types draw ids 2, 4, 8 or 16.
     */
    private static void drawEffects(int type) {
        final int idMask = (type == 1 ? 32 : 30);

        for (int i = 0; i < 8; i++) {
            int k = i * 16;
            if (iconStates[k + 0] == 0 || (idMask & iconStates[k + 1]) == 0) {
                continue;
            }
            if (iconStates[k + 9] == 0) {
                // Splits the size into symmetric bands: 60 gives outer 6, middle 10 and centre 60
                // - 32 = 28.
                int outerBand = iconStates[k + 7] / 10;
                int middleBand = iconStates[k + 7] / 6;
                int innerBand = iconStates[k + 7] - ((outerBand + middleBand) << 1);
                setColorValue(iconStates[k + 12]);
                fillRectangle(iconStates[k + 2] - iconStates[k + 5] - cameraX,
                        iconStates[k + 4] - (innerBand >> 1) - (middleBand + outerBand) - cameraY,
                        iconStates[k + 5],
                        outerBand);
                fillRectangle(iconStates[k + 2] - iconStates[k + 5] - cameraX,
                        iconStates[k + 4] + (innerBand >> 1) + (middleBand) - cameraY,
                        iconStates[k + 5],
                        outerBand);
                setColorValue(iconStates[k + 11]);
                fillRectangle(iconStates[k + 2] - iconStates[k + 5] - cameraX,
                        iconStates[k + 4] - (innerBand >> 1) - middleBand - cameraY,
                        iconStates[k + 5],
                        middleBand);
                fillRectangle(iconStates[k + 2] - iconStates[k + 5] - cameraX,
                        iconStates[k + 4] + (innerBand >> 1) - cameraY,
                        iconStates[k + 5],
                        middleBand);
                setColorValue(iconStates[k + 10]);
                fillRectangle(iconStates[k + 2] - iconStates[k + 5] - cameraX,
                        iconStates[k + 4] - (innerBand >> 1) - cameraY,
                        iconStates[k + 5],
                        innerBand);

            } else {
                int outerBand = iconStates[k + 5] / 10;
                int middleBand = iconStates[k + 5] / 6;
                int innerBand = iconStates[k + 5] - ((outerBand + middleBand) << 1);
                setColorValue(iconStates[k + 12]);
                fillRectangle(iconStates[k + 2] - (innerBand >> 1) - (middleBand + outerBand) - cameraX,
                        iconStates[k + 4] - iconStates[k + 7] - cameraY,
                        outerBand,
                        iconStates[k + 7]);
                fillRectangle(iconStates[k + 2] + (innerBand >> 1) + (middleBand) - cameraX,
                        iconStates[k + 4] - iconStates[k + 7] - cameraY,
                        outerBand,
                        iconStates[k + 7]);
                setColorValue(iconStates[k + 11]);
                fillRectangle(iconStates[k + 2] - (innerBand >> 1) - middleBand - cameraX,
                        iconStates[k + 4] - iconStates[k + 7] - cameraY,
                        middleBand,
                        iconStates[k + 7]);
                fillRectangle(iconStates[k + 2] + (innerBand >> 1) - cameraX,
                        iconStates[k + 4] - iconStates[k + 7] - cameraY,
                        middleBand,
                        iconStates[k + 7]);
                setColorValue(iconStates[k + 10]);
                fillRectangle(iconStates[k + 2] - (innerBand >> 1) - cameraX,
                        iconStates[k + 4] - iconStates[k + 7] - cameraY,
                        innerBand,
                        iconStates[k + 7]);
            }

        }
    }

    /**
     * Id 2 widens in even steps, 12 at most, over 400 of elapsed time, then calls startCounter and
     * frees its slot. At 200 it adds (1200/400) << 1 = 6. Id 16 grows the same way up to 34 and
     * then just frees its slot.
     */
    private static void updateEffects() {
        for (int i = 0; i < 8; i++) {
            int k = i * 16;
            if (iconStates[k + 0] != 0) {
                iconStates[k + 13] += frameDelta;
                switch (iconStates[k + 1]) {
                    case 2:
                        if (iconStates[k + 13] >= 400) {
                            startCounter(iconStates[k + 2], iconStates[k + 4]);
                            iconStates[k + 0] = 0;
                        } else {
                            iconStates[k + 5] = iconStates[k + 6] + (((iconStates[k + 13] * 6) / 400) << 1);
                        }
                        break;
                    case 4:
                        updateSlidingEffect(k, -1);
                        break;
                    case 8:
                        updateSlidingEffect(k, 1);
                        break;
                    case 16:
                        if (iconStates[k + 13] >= 400) {
                            iconStates[k + 0] = 0;
                        } else {
                            iconStates[k + 5] = iconStates[k + 6] + (((iconStates[k + 13] * 18) / 400) << 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * index is the base offset of a 16-int entry in iconStates, not the entry number. Slot 13 is
     * the elapsed time, slot 5 is derived from slot 6, and slot 2 from slot 3.
     */
    private static final void updateSlidingEffect(int index, int sign)
    {
        if (iconStates[index + 13] >= 400)
        {
            iconStates[index + 5] = iconStates[index + 6] + 12;

            // sign multiplies the whole-pixel part of the interpolated 16.16 distance, so it sets
            // the direction. When the result equals screenWidth << 16, slot 0 is cleared instead
            // of moving.
            int distance = interpolate(screenWidth << 16, screenWidth << 16, iconStates[index + 13] - 400, 400);
            if (distance != screenWidth << 16)
            {
                iconStates[index + 2] = iconStates[index + 3] + sign * (distance >> 16);
            }
            else
            {
                iconStates[index + 0] = 0;
            }
        }
        else
        {
            // Before 400 the offset is (6 * t / 400) << 1, giving 0, 2, ..., 10; for example t =
            // 200 gives 3 << 1 = 6. At 400 it jumps to 12.
            iconStates[index + 5] = iconStates[index + 6] + (6 * iconStates[index + 13] / 400 << 1);
        }
    }

    /**
     * Takes the entry number and multiplies by 16 itself, unlike updateSlidingEffect, which takes
     * the offset.
     */
    private static final int getEffectState(int index)
    {
        return iconStates[(index * 16) + 0];
    }

    private static final int getEffectTime(int index)
    {
        return iconStates[(index * 16) + 13];
    }

    private static void initMenu()
        throws IOException
    {
        // Shared with initParticles; whichever runs first loads the sprite, and the other reuses
        // it.
        if (menuBackground == null)
        {
            menuBackground = loadSprite(165, null, null, false, true);
        }

        objectSprites = new TileMap[4];

        objectSprites[2] = TileMap.load(113, 1);
        objectSprites[3] = TileMap.load(114, 1);
        objectSprites[1] = TileMap.load(116, 1);
        objectSprites[0] = TileMap.load(115, 1);
        menuCursor = TileMap.load(117, 1);
        menuFrame1 = menuFrame2 = 1;
        menuActive = 0;
    }

    private static void releaseMenu()
    {
        menuBackground = null;
        objectSprites = null;
    }

    private static final void drawMenuIcon()
    {
        if (menuActive == 0)
        {
            return;
        }

        objectSprites[menuIndex].drawLayer(menuFrame1, menuBackground, playerX - cameraX, menuY - cameraY, 0);
    }

    private static final void drawMenuCursor()
    {
        if (menuActive == 0)
        {
            return;
        }

        menuCursor.drawLayer(menuFrame2, menuBackground, playerX - cameraX, menuY - cameraY, 0);
    }

    private static final void updateMenu()
    {
        if (menuActive == 0)
        {
            return;
        }

        menuElapsed += frameDelta;

        if (menuMotion == 1)
        {
            if (menuElapsed < 400)
            {
                // 1441792 is 22 << 16 and 1081344 is 16.5 << 16. Offsets are 16.16, and menuBaseY
                // is added before the shift.
                int offset = interpolate(1441792, 1081344, menuElapsed, 400);
                menuY = menuBaseY + offset >> 16;
            }
            else
            {
                // After 400 the second phase runs over 700. Reaching the full view-bottom offset
                // sets actionPressed.
                int offset = interpolate(viewBottom - cameraY << 16, viewBottom - cameraY << 16, menuElapsed - 400, 700);
                menuY = menuBaseY - offset + 1441792 >> 16;

                if (offset == viewBottom - cameraY << 16)
                {
                    actionPressed = true;
                }
            }
        }
        else if (menuMotion == 2)
        {
            int offset = interpolate(menuTargetOffset, menuTargetOffset, menuElapsed, 700);
            menuY = menuBaseY + offset >> 16;

            if (offset == menuTargetOffset)
            {
                actionPressed = true;
            }
        }
        else
        {
            // 131072 is 2 << 16. This mode follows playerY instead of menuBaseY.
            int v = computeWobble(131072, menuElapsed, 200) >> 16;
            menuY = playerY + v;
        }

        // Both frames advance after the position update in every motion mode.
        menuFrame1 = objectSprites[menuIndex].resolveIndex(menuFrame1, frameDelta);
        menuFrame2 = menuCursor.resolveIndex(menuFrame2, frameDelta);
    }

    private static final void startMenu(int value)
    {
        menuIndex = value;
        menuActive = 1;
        menuElapsed = 0;
        menuMotion = 0;

        // Only the icon frame restarts; the cursor keeps its frame.
        menuFrame1 = 1;
    }

    private static final void stopMenu()
    {
        menuActive = 0;
    }

    private static final void slideMenuIn()
    {
        menuElapsed = 0;
        menuMotion = 1;

        // playerFixedY is used as a 16.16 base.
        menuBaseY = playerFixedY;
        actionPressed = false;
    }

    private static final void slideMenuOut()
    {
        menuElapsed = 0;
        menuMotion = 2;

        menuBaseY = menuY << 16;
        actionPressed = false;

        // menuTargetOffset is computed after this call and from collisionOffset, so when the offset
        // reaches the target, menuY equals collisionOffset.
        scanColumn(playerX, playerY - 1, viewBottom, 3, 32, true);

        menuTargetOffset = (collisionOffset << 16) - menuBaseY;
    }

    private static void initParticles()
        throws IOException
    {
        if (menuBackground == null)
        {
            menuBackground = loadSprite(165, null, null, false, true);
        }

        particleAnim = TileMap.load(109, 0);
        particleData = null;
        particleTimer = 0;
    }

    private static final void releaseParticles()
    {
        particleAnim = null;
        particleData = null;
    }

    /**
     * source holds 5 ints per entry and needs at least count * 5 values. Value 0 indexes
     * frameOrder, values 1 and 2 give the x range, values 3 and 4 the y range.
     */
    private static final void loadParticles(int count, int[] source)
    {
        // Particles update and draw for 5000 units of frameDelta after loading.
        particleTimer = 5000;
        particleData = new int[count * 14];

        for (int i = 0; i < count; i++)
        {
            int base = i * 14;
            int src = i * 5;

            particleData[base + 0] = source[src + 0];
            particleData[base + 1] = source[src + 1];
            particleData[base + 2] = source[src + 2];
            particleData[base + 3] = source[src + 3];
            particleData[base + 4] = source[src + 4];

            for (int frame = 0; frame < 3; frame++)
            {
                int slot = (i * 14 + 5) + (frame * 3);
                // The three particles start a third of the animation span apart, so they do not
                // restart together.
                int spriteFrame = particleAnim.resolveIndex(1, particleAnim.totalSpan * frame / 3);

                particleData[slot + 0] = spriteFrame;
                particleData[slot + 1] = randomRange(source[src + 1], source[src + 2]);
                particleData[slot + 2] = randomRange(source[src + 3], source[src + 4]);
            }
        }
    }

    private static final void drawParticles()
    {
        if (particleTimer < 0 || particleData == null)
        {
            return;
        }

        for (int i = 0; i < particleData.length; i += 14)
        {
            // Entries whose frameOrder value is 4 are neither drawn nor updated.
            if (frameOrder[particleData[i + 0] + 0] == 4)
            {
                continue;
            }

            for (int frame = 0; frame < 3; frame++)
            {
                int slot = (i + 5) + (frame * 3);
                particleAnim.drawLayer(particleData[slot + 0], menuBackground, particleData[slot + 1] - cameraX, particleData[slot + 2] - cameraY, 0);
            }
        }
    }

    private static final void updateParticles()
    {
        particleTimer -= frameDelta;

        if (particleTimer < 0)
        {
            return;
        }

        for (int i = 0; i < particleData.length; i += 14)
        {
            if (frameOrder[particleData[i + 0] + 0] == 4)
            {
                continue;
            }

            for (int frame = 0; frame < 3; frame++)
            {
                int slot = (i + 5) + (frame * 3);
                particleData[slot + 0] = particleAnim.resolveIndex(particleData[slot + 0], frameDelta);

                // A finished particle restarts at frame 1 at a new random spot in its entry's
                // ranges.
                if ((particleData[slot + 0] & 3) == 0)
                {
                    particleData[slot + 0] = 1;
                    particleData[slot + 1] = randomRange(particleData[i + 1], particleData[i + 2]);
                    particleData[slot + 2] = randomRange(particleData[i + 3], particleData[i + 4]);
                }
            }
        }
    }

    private static final void clearTriggers()
    {
        for (int i = 0; i < triggerTable.length; i++)
        {
            triggerTable[i][0] = 0;
        }
    }

    private static final void checkTriggers()
    {
        // Frames with no key down return early, so idle time never resets a sequence.
        if (GameCanvas.keysDown == 0)
        {
            return;
        }

        // Each row holds its progress in slot 0 and key masks from slot 1, so a row needs at least
        // two slots. A matching key advances the row. Any other key resets it, and so does
        // completing the row, which first calls applyCheat with the row index.
        for (int i = 0; i < triggerTable.length; i++)
        {
            int[] sequence = triggerTable[i];
            int next = sequence[0] + 1;
            int key = sequence[next];

            if ((GameCanvas.keysDown & key) != 0)
            {
                sequence[0] = next;

                if (next != sequence.length - 1)
                {
                    continue;
                }

                applyCheat(i);
            }

            sequence[0] = 0;
        }
    }

    private static final void applyCheat(int cheat)
    {
        // In state 19 only cheat 0 is accepted; anything else returns before queueVibration.
        if (state == 19 && cheat != 0)
        {
            return;
        }

        switch (cheat)
        {
            case 0:
                unloadLevel();
                resetProgress();

                // 32767 sets the low 15 bits.
                unlockedMask = 32767;
                playerCount = 0;
                selectedSlot = 0;

                active = true;
                hardMode = true;
                needsFullRedraw = true;

                resetTimerState();

                if (state == 19)
                {
                    nextState = state;
                }

                // 261120 sets bits 10 to 17, so every indicator pair drawn by drawPanel reads 3.
                flags = 261120;
                resetPanelFlags();
                break;

            default:
                break;
        }

        // Runs for every accepted cheat, not just 0.
        queueVibration(300);
    }

    /**
     * Called only by applyCheat(0). It does nothing: the call comes after needsFullRedraw is set,
     * and the cheat then re-enters state 19, which restarts the state timer by itself.
     */
    private static final void resetTimerState()
    {
    }

    /**
     * Makes the next drawPanel redraw the static HUD, so that it picks up the flags just set.
     * panelCache is not touched, because it is null outside a level.
     */
    private static final void resetPanelFlags()
    {
        needsRedraw = true;
    }

    private static void initSegments()
        throws IOException
    {
        segmentAnims = new TileMap[]{TileMap.load(41, 1), TileMap.load(43, 0), TileMap.load(42, 1)};

        // markerCount must equal the number of bytes equal to 1 in objectTypes, or the writes
        // below overrun the array.
        segmentData = new int[4 * markerCount];
        int k = 0;

        for (int j = 0; j < objectTypes.length; j++)
        {
            if (objectTypes[j] == 1)
            {
                int start = k;

                segmentData[k++] = 0;
                segmentData[k++] = 1;
                // The byte index is stored as the object index and also selects the position pair
                // in positionTable.
                segmentData[k++] = j;

                // Reads slot 2, which was just written, so it must come after that store and
                // before the mask is computed.
                loadSegmentBounds(start);
                segmentData[k++] = regionMask(segLeft, segRight, segTop, segBottom);
            }
        }
    }

    private static final void releaseSegments()
    {
        segmentData = null;

        segmentAnims = null;
    }

    /**
     * i is the segment's base offset, a multiple of 4. Overwrites the shared segX, segY and hit
     * box globals, which give a 20 by 44 box around the position.
     */
    private static final void loadSegmentBounds(int i)
    {
        int index = segmentData[i + 2] << 1;

        segX = positionTable[(index++)];
        segY = positionTable[index];

        segLeft = segX - 10;
        segRight = segX + 10;
        segTop = segY - 22;
        segBottom = segY + 22;
    }

    /**
     * i is a base offset. The chosen segment becomes kind 1 and the rest kind 0, all restarting at
     * frame 1.
     */
    private static final void resetSegment(int i)
    {
        segmentData[i] = 1;
        segmentData[(i + 1)] = 1;

        clearSegmentsExcept(i);
    }

    private static final void clearSegmentsExcept(int keep)
    {
        int length = segmentData.length;

        while ((length -= 4) >= 0)
        {
            // keep must be a base offset, or every segment is cleared.
            if (length == keep)
            {
                continue;
            }

            segmentData[length] = 0;
            segmentData[(length + 1)] = 1;
        }
    }

    private static final void updateSegments()
    {
        int length = segmentData.length;

        while ((length -= 4) >= 0)
        {
            int kind = segmentData[length];

            // Kinds 0 and 2 animate only while visible in viewRegionMask. Kind 1 always animates,
            // and when it finishes it becomes kind 2 at frame 1.
            if (kind != 0 && kind != 2 || (viewRegionMask & segmentData[(length + 3)]) != 0)
            {
                int frame = segmentData[(length + 1)];
                int next = segmentAnims[kind].resolveIndex(frame, frameDelta);

                // Throughout this class, a resolved frame with its low two bits clear is
                // treated as the end of the animation.
                if (kind == 1 && (next & 3) == 0)
                {
                    segmentData[length] = 2;
                    next = 1;
                }

                segmentData[(length + 1)] = next;
            }
        }
    }

    private static final void drawSegments()
    {
        int length = segmentData.length;

        while ((length -= 4) >= 0)
        {
            if ((viewRegionMask & segmentData[(length + 3)]) == 0)
            {
                continue;
            }

            loadSegmentBounds(length);

            // Culls against the view rectangle from cameraX, cameraY to viewRight,
            // viewBottom.
            if (segLeft > viewRight || segRight < cameraX || segTop > viewBottom || segBottom < cameraY)
            {
                continue;
            }

            segmentAnims[segmentData[length]].drawLayer(segmentData[(length + 1)], backBuffer, segX - cameraX, segY - cameraY, 0);
        }
    }

    private static void initHitEffects()
        throws IOException
    {
        markerSprite = loadSprite(164, null, null, false, false);
        markerAnim = TileMap.load(107, 0);
        counterAnim = TileMap.load(108, 0);
        hitEffectSprite = loadSprite(151, null, null, false, false);
        shadowSprite = loadSprite(151, null, null, false, false);
        arrowAnim = TileMap.load(85, 1);
        arrowFrame = 1;

        effectAnims = new TileMap[3];
        effectAnims[0] = TileMap.load(82, 0);
        effectAnims[1] = TileMap.load(84, 0);
        effectAnims[2] = TileMap.load(83, 0);

        effectData = new int[30];
        effectTimers = new int[6];
    }

    private static final void releaseHitEffects()
    {
        markerSprite = null;
        markerAnim = null;
        counterAnim = null;
        hitEffectSprite = null;
        effectData = null;
        effectAnims = null;
        effectTimers = null;
        shadowSprite = null;
        arrowAnim = null;
    }

    private static final void clearHitEffects()
    {
        // Clears only the state slot of each entry; the other fields are rewritten by the add
        // methods.
        int index = 30;

        while ((index -= 6) >= 0)
        {
            effectData[index] = 0;
        }

        int t = 6;

        while ((t -= 2) >= 0)
        {
            effectTimers[t] = 0;
        }

        counterState = 0;
    }

    private static final void startCounter(int counterX, int counterY)
    {
        counterState = 1;
        SNBMidlet.counterX = counterX;
        SNBMidlet.counterY = counterY;
    }

    private static final void updateCounter()
    {
        if (counterState != 0)
        {
            counterState = counterAnim.resolveIndex(counterState, frameDelta);

            // The counter runs once from state 1 and stops at the end of its animation.
            if ((counterState & 3) == 0)
            {
                counterState = 0;
            }
        }
    }

    private static final void drawCounter()
    {
        if (counterState != 0)
        {
            counterAnim.drawLayer(counterState, markerSprite, counterX - cameraX, counterY - cameraY, 0);
        }
    }

    // draws the animation in each tile column down to the first solid tile, clipped to that tile
    private static final void drawClippedAnim(int x, int y, int width, Sprite sprite, TileMap anim)
    {
        int firstColumn = pixelToColumn(x - width / 2);
        int lastColumn = pixelToColumn(x + width / 2);
        int firstRow = pixelToRow(y);
        int lastRow = pixelToRow(cameraY + camHeight);

        for (int tx = firstColumn; tx <= lastColumn; tx++)
        {
            boolean found = false;

            int ty;

            for (ty = firstRow; ty <= lastRow; ty++)
            {
                int flags = getTile(tx, ty);

                if ((flags & 0x10) != 0)
                {
                    break;
                }

                if ((flags & 0x23) != 0)
                {
                    found = true;

                    break;
                }
            }

            // Skips columns where the scan found nothing before a 0x10 tile or the end, and
            // columns where the hit is on the first row.
            if (!found || ty <= firstRow)
            {
                continue;
            }

            // Tiles are 22 pixels. The clip covers this column from one tile above the hit tile.
            int px = tx * 22 - cameraX;
            int py = ty * 22 - cameraY;
            int clipTop = py - 22;

            if (clipTop < viewY)
            {
                clipTop = viewY;
            }

            int savedViewX = viewX;
            int savedViewY = viewY;
            int savedW = screenWidth;
            int savedH = screenHeight;

            setViewport(px + viewX, clipTop + viewY, 22, 44);
            // Coordinates are relative to the column's clip origin. The previous clip is restored
            // after each column.
            anim.drawLayer(1, sprite, x - cameraX - px, py - clipTop, 0);
            setViewport(savedViewX, savedViewY, savedW, savedH);
        }
    }

    private static final void drawMarker(int x, int y)
    {
        drawClippedAnim(x, y, 19, markerSprite, markerAnim);
    }

    /**
     * Searches from the last slot down. When all five slots are busy, the effect is dropped
     * silently.
     */
    private static final void addHitEffect(int kind, int x, int y, int speed)
    {
        int index = 30;

        do
        {
            if ((index -= 6) < 0)
            {
                return;
            }
        }
        while (effectData[index] != 0);

        // State 1 and frame 1 start the effect; x is converted to 16.16.
        effectData[(index++)] = 1;
        effectData[(index++)] = kind;
        effectData[(index++)] = 1;
        effectData[(index++)] = x << 16;
        effectData[(index++)] = speed;
        effectData[index] = y;
    }

    private static final void updateHitEffects()
    {
        int index = 30;

        while ((index -= 6) >= 0)
        {
            int kind = effectData[index];

            if (kind == 0)
            {
                continue;
            }

            int speed = effectData[(index + 4)];

            if (speed != 0)
            {
                // speedScale is a long, so the product is shifted in 64 bits before narrowing to
                // int.
                effectData[(index + 3)] += (int)(speed * speedScale >> 16);
            }

            int type = effectData[(index + 1)];
            int frame = effectData[(index + 2)];
            int next = effectAnims[type].resolveIndex(frame, frameDelta);

            if ((next & 3) == 0)
            {
                kind = 0;
            }

            effectData[index] = kind;
            effectData[(index + 1)] = type;
            effectData[(index + 2)] = next;
        }
    }

    private static final void drawHitEffects()
    {
        int index = 30;

        while ((index -= 6) >= 0)
        {
            if (effectData[index] == 0)
            {
                continue;
            }

            // Adding 32768, half a unit, rounds the 16.16 x to the nearest pixel. y is kept in
            // whole pixels.
            effectAnims[effectData[(index + 1)]].drawLayer(effectData[(index + 2)], hitEffectSprite, (effectData[(index + 3)] + 32768 >> 16) - cameraX, effectData[(index + 5)] - cameraY, 0);
        }
    }

    /**
     * Three slots of two ints. A new timer is dropped when all are in use.
     */
    private static final void addTimer(int value)
    {
        int index = 6;

        do
        {
            if ((index -= 2) < 0)
            {
                return;
            }
        }
        while (effectTimers[index] != 0);

        effectTimers[(index++)] = 1;
        effectTimers[index] = value;
    }

    private static final void updateFlashTimers()
    {
        int index = 6;

        while ((index -= 2) >= 0)
        {
            int kind = effectTimers[index];

            if (kind == 0)
            {
                continue;
            }

            // State 1 counts down. On reaching zero or below it becomes 2 for exactly one update,
            // then 0, so a flash shows for one frame.
            if (kind == 1)
            {
                if ((effectTimers[(index + 1)] -= frameDelta) <= 0)
                {
                    kind = 2;
                }
            }
            else if (kind == 2)
            {
                kind = 0;
            }

            effectTimers[index] = kind;
        }
    }

    private static final void drawTimerFlashes()
    {
        setColorValue(-1);

        int index = 6;

        while ((index -= 2) >= 0)
        {
            if (effectTimers[index] != 2)
            {
                continue;
            }

            // Each timer in state 2 fills the view again.
            GameCanvas.graphics.fillRect(0, 0, camWidth, camHeight);
        }
    }

    private static final void updateArrow()
    {
        arrowFrame = arrowAnim.resolveIndex(arrowFrame, frameDelta);
    }

    private static final void drawArrow()
    {
        arrowAnim.drawLayer(arrowFrame, shadowSprite, playerX - cameraX, playerY - cameraY, 0);
    }

    private static void initPanel()
        throws IOException
    {
        panelSprites = loadSprite(157, new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, new byte[]
                {
                    0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0
                }, false, true);

        // Both flags start set, so the first drawPanel draws everything.
        panelDirty = true;
        needsRedraw = true;
        // The cache starts as {0, 0}, so the first check marks the panel dirty unless flags and
        // slot are both 0.
        panelCache = new int[2];
    }

    private static final void drawPanel()
    {
        selectViewport(1);
        // needsRedraw is consumed here and folded into panelDirty.
        panelDirty |= needsRedraw;
        needsRedraw = false;

        // While powerUpTime is positive the static part is redrawn every call, so the selected slot
        // can blink.
        if (panelDirty || powerUpTime > 0)
        {
            setColorValue(-16777216);
            GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
            alignSprite(panelSprites, 15, centerX, 0, 24);
            alignSprite(panelSprites, 16, centerX, 0, 20);
            alignSprite(panelSprites, 0, centerX - 11, 14, 24);
            alignSprite(panelSprites, 1, centerX + 11, 14, 20);

            int[] slotXs = {centerX - 58, centerX - 32, centerX + 32, centerX + 58};
            int[] blinkXs = {centerX - 55, centerX - 29, centerX + 29, centerX + 55};

            for (int i = 0; i < slotXs.length; i++)
            {
                // Items left of centre use 24 and the rest 20, matching Graphics TOP|RIGHT and
                // TOP|LEFT.
                int anchor = 20;

                if (slotXs[i] < centerX)
                {
                    anchor = 24;
                }

                if (getSpeedSetting(i) > 0)
                {
                    alignSprite(panelSprites, 2 + i, slotXs[i], 3, anchor);
                }

                // Blinks on for 500 units of stateTime, then off for 500.
                if (selectedSlot == i && powerUpTime > 0 && (stateTime / 500 & 1) == 0)
                {
                    alignSprite(panelSprites, 14, blinkXs[i], 0, anchor);
                }
            }

            int[] indicatorXs = {centerX - 69, centerX - 69 + 17, centerX - 43, centerX - 43 + 17, centerX + 43 - 17, centerX + 43, centerX + 69 - 17, centerX + 69};

            int[] heights = {10, 10, 10, 10, 10, 10, 10, 10};

            for (int i = 0; i < indicatorXs.length; i++)
            {
                int anchor = 20;

                if (indicatorXs[i] < centerX)
                {
                    anchor = 24;
                }

                // two bits per pair of indicators
                // For pair p = i / 2 the shift is (p + 5) * 2, i.e. 10, 12, 14, 16. An even index
                // shows when the pair's value is 2 or 3, an odd index only when it is 3. With
                // flags = 261120 every pair is 3, so all eight show.
                int bits = (flags >> (i / 2 + 5) * 2) & 3;

                if (i % 2 == 0 && bits > 1 || i % 2 != 0 && bits > 2)
                {
                    alignSprite(panelSprites, 6 + (i >> 1), indicatorXs[i], heights[i], anchor);
                }
            }

            if (selectedSlot != -1)
            {
                alignSprite(panelSprites, 10 + selectedSlot, centerX, 13, 3);
            }

            panelDirty = powerUpTime > 0;
        }

        // The bars are redrawn on every call, outside the dirty check.
        // Values are 16.16, rounded, then scaled so 700 maps to 55 pixels. For example, 350 << 16
        // gives 350 * 55 / 700 = 27.
        int boostBar = (boost + 32768 >> 16) * 55 / 700;
        int boostCapBar = (boostCap + 32768 >> 16) * 55 / 700;
        int bonusBar = (currentEnergy + 32768 >> 16) * 55 / 700;
        int energyBar = (energyCap + 32768 >> 16) * 55 / 700;

        setColorValue(-10072983);
        GameCanvas.graphics.fillRect(centerX + 22, 16, energyBar, 4);
        setColorValue(-1933063);
        GameCanvas.graphics.fillRect(centerX + 22, 16, bonusBar, 4);
        setColorValue(-7653702);
        GameCanvas.graphics.drawLine(centerX + 22, 16, centerX + 22 - 1 + bonusBar, 16);
        setColorValue(-10072983);
        // Boost bars grow left from centerX - 22, energy and bonus bars right from centerX + 22.
        // The cap is drawn first, the current value over it, then a line along its top edge.
        GameCanvas.graphics.fillRect(centerX - 22 - boostCapBar, 16, boostCapBar, 4);
        setColorValue(-6030328);
        GameCanvas.graphics.fillRect(centerX - 22 - boostBar, 16, boostBar, 4);
        setColorValue(-10245364);
        GameCanvas.graphics.drawLine(centerX - 22 - boostBar, 16, centerX - 22 - 1, 16);
    }

    private static final void releasePanel()
    {
        panelSprites = null;
        panelCache = null;
    }

    private static final void checkPanelChanged()
    {
        // Comparing against the cache means only a real change in flags or slot forces a full
        // redraw.
        if (panelCache[0] != flags || panelCache[1] != selectedSlot)
        {
            panelDirty = true;
            panelCache[0] = flags;
            panelCache[1] = selectedSlot;
        }
    }

	/**
	 * Initializes level-specific sprites based on the level theme.
	 * Maps game difficulty and level index to appropriate tile set and effect assets.
	 */
	private static void initLevelSprites() throws IOException
	{
		bossAnims = new TileMap[4];
		themeAnims = new TileMap[4];

		// Slots 0 and 3 are used only in lane 0. Slots 1 and 2 are used in the side lanes. The
		// same slot layout applies to themeAnims.
		bossAnims[0] = TileMap.load(18, 1);
		bossAnims[1] = TileMap.load(19, 1);
		bossAnims[3] = TileMap.load(16, 0);
		bossAnims[2] = TileMap.load(17, 0);

		bossImage = loadSprite(136, null, null, false, true);
		ballImage = loadSprite(165, null, null, false, true);
		initEffects();

		// Every branch below sets a value from 5 to 8, so speedIndex - 5 is 0 to 3 when a case
		// matches.
		int speedIndex = -1;

		if (difficulty == 3)
		{
			randomTheme = randomRange(0, 3);

			switch (randomTheme)
			{
			case 0:
				themeImage = loadSprite(139, null, null, false, true);
				themeAnims[0] = TileMap.load(10, 0);
				themeAnims[1] = TileMap.load(11, 0);
				themeAnims[3] = TileMap.load(8, 0);
				themeAnims[2] = TileMap.load(9, 0);
				ballAnim = TileMap.load(115, 1);
				speedIndex = 6;
				break;
			case 1:
				themeImage = loadSprite(140, null, null, false, true);
				themeAnims[0] = TileMap.load(14, 0);
				themeAnims[1] = TileMap.load(15, 0);
				themeAnims[3] = TileMap.load(12, 0);
				themeAnims[2] = TileMap.load(13, 0);
				ballAnim = TileMap.load(116, 1);
				speedIndex = 5;
				break;
			case 2:
				themeImage = loadSprite(137, null, null, false, true);
				themeAnims[0] = TileMap.load(2, 0);
				themeAnims[1] = TileMap.load(3, 0);
				themeAnims[3] = TileMap.load(0, 0);
				themeAnims[2] = TileMap.load(1, 0);
				ballAnim = TileMap.load(113, 1);
				speedIndex = 7;
				break;
			case 3:
				themeImage = loadSprite(138, null, null, false, true);
				themeAnims[0] = TileMap.load(6, 0);
				themeAnims[1] = TileMap.load(7, 0);
				themeAnims[3] = TileMap.load(4, 0);
				themeAnims[2] = TileMap.load(5, 0);
				ballAnim = TileMap.load(114, 1);
				speedIndex = 7;
				break;
			}
		}
		else
		{
			switch (flagBytes[levelIndex])
			{
			case 1:
				themeImage = loadSprite(140, null, null, false, true);
				themeAnims[0] = TileMap.load(14, 0);
				themeAnims[1] = TileMap.load(15, 0);
				themeAnims[3] = TileMap.load(12, 0);
				themeAnims[2] = TileMap.load(13, 0);
				ballAnim = TileMap.load(116, 1);
				speedIndex = 5;
				break;
			case 2:
				themeImage = loadSprite(139, null, null, false, true);
				themeAnims[0] = TileMap.load(10, 0);
				themeAnims[1] = TileMap.load(11, 0);
				themeAnims[3] = TileMap.load(8, 0);
				themeAnims[2] = TileMap.load(9, 0);
				ballAnim = TileMap.load(115, 1);
				speedIndex = 6;
				break;
			case 3:
				themeImage = loadSprite(138, null, null, false, true);
				themeAnims[0] = TileMap.load(6, 0);
				themeAnims[1] = TileMap.load(7, 0);
				themeAnims[3] = TileMap.load(4, 0);
				themeAnims[2] = TileMap.load(5, 0);
				ballAnim = TileMap.load(114, 1);
				speedIndex = 7;
				break;
			case 5:
				themeImage = loadSprite(137, null, null, false, true);
				themeAnims[0] = TileMap.load(2, 0);
				themeAnims[1] = TileMap.load(3, 0);
				themeAnims[3] = TileMap.load(0, 0);
				themeAnims[2] = TileMap.load(1, 0);
				ballAnim = TileMap.load(113, 1);
				speedIndex = 8;
				break;
			}
		}

		// A zero setting for this slot applies the upgrade and starts play right away.
		if (getSpeedSetting(speedIndex - 5) == 0)
		{
			applyUpgrade(speedIndex);
			selectedSlot = speedIndex - 5;
			beginPlay();
		}
	}

	/**
	 * Runs once, right after initLevelSprites grants and selects the breath slot of the level's
	 * theme. Nothing that it has to change can be derived from its only caller: the slot level is
	 * already written by applyUpgrade and the selection by the caller, and the HUD panel picks both
	 * up through checkPanelChanged.
	 */
	private static void beginPlay()
	{
	}

	private static void initLevel()
	{
		startTimer(0x0F);
		setTitleText(readStringAt(0x03));
		changeState(0);
		laneHoldTime = 0;
		elapsed = 0;

		lastLane = 2;

		ballHidden = 1;

		bossFrame = 1;

		// Values outside 1, 2, 3 and 5 leave every setting below, including minRoll and maxRoll,
		// as the previous level left them.
		switch (flagBytes[levelIndex])
		{
		case 1:
			beamMiddleColor = 0x77EEFF;
			beamOuterColor = 0x55CCFF;
			scoringTypeMax = 3;
			if (difficulty == 2)
			{
				// In every branch ballDamage equals sweepDamage and ballTimeSide equals ballTimeDown.
				ballDamage = 0x960000;
				bossHealth = 0x320000;
				isNight = false;
				ballTimeSide = 2000;
				ballTimeDown = 2000;
				laneSweepDuration = 2500;
				beamEnabled = 1;
				legDuration = 2500;
				minRoll = 1;
				maxRoll = 2;
				sweepDamage = 0x960000;
			}
			else
			{
				ballDamage = 0x280000;
				bossHealth = 0x320000;
				isNight = false;
				ballTimeSide = 3000;
				ballTimeDown = 3000;
				laneSweepDuration = 3000;
				beamEnabled = 0;
				legDuration = 3000;
				minRoll = 2;
				maxRoll = 2;
				sweepDamage = 0x280000;
			}
			break;
		case 2:
			beamMiddleColor = 0xFF8811;
			beamOuterColor = 0xEE3300;
			scoringTypeMax = 6;
			if (difficulty == 2)
			{
				ballDamage = 0xC80000;
				bossHealth = 0x3C0000;
				isNight = false;
				ballTimeSide = 1500;
				ballTimeDown = 1500;
				laneSweepDuration = 2500;
				beamEnabled = 1;
				legDuration = 2000;
				minRoll = 1;
				maxRoll = 3;
				sweepDamage = 0xC80000;
			}
			else
			{
				ballDamage = 0x3C0000;
				bossHealth = 0x3C0000;
				isNight = false;
				ballTimeSide = 2500;
				ballTimeDown = 2500;
				laneSweepDuration = 3000;
				beamEnabled = 1;
				legDuration = 2500;
				minRoll = 2;
				maxRoll = 3;
				sweepDamage = 0x3C0000;
			}
			break;
		case 3:
			if (difficulty == 2)
			{
				beamMiddleColor = 0xFFEE66;
				beamOuterColor = 0xFFCC33;
				scoringTypeMax = 9;
				ballDamage = 0xFA0000;
				bossHealth = 0x460000;
				isNight = true;
				ballTimeSide = 1000;
				ballTimeDown = 1000;
				laneSweepDuration = 2500;
				beamEnabled = 1;
				legDuration = 1500;
				minRoll = 1;
				maxRoll = 3;
				sweepDamage = 0xFA0000;
			}
			else
			{
				beamMiddleColor = 0xFFEE66;
				beamOuterColor = 0xFFCC33;
				scoringTypeMax = 9;
				ballDamage = 0x460000;
				bossHealth = 0x460000;
				isNight = true;
				ballTimeSide = 2000;
				ballTimeDown = 2000;
				laneSweepDuration = 3000;
				beamEnabled = 1;
				legDuration = 2000;
				minRoll = 1;
				maxRoll = 2;
				sweepDamage = 0x460000;
			}
			break;
		case 5:
			if (difficulty == 2)
			{
				beamMiddleColor = 0xBBFFBB;
				beamOuterColor = 0x66FF66;
				scoringTypeMax = 12;
				ballDamage = 0x12C0000;
				bossHealth = 0x500000;
				isNight = true;
				ballTimeSide = 1000;
				ballTimeDown = 1000;
				laneSweepDuration = 2000;
				beamEnabled = 1;
				legDuration = 1500;
				minRoll = 1;
				maxRoll = 4;
				sweepDamage = 0x12C0000;
			}
			else
			{
				beamMiddleColor = 0xBBFFBB;
				beamOuterColor = 0x66FF66;
				scoringTypeMax = 12;
				ballDamage = 0x5A0000;
				bossHealth = 0x500000;
				isNight = true;
				ballTimeSide = 1500;
				ballTimeDown = 1500;
				laneSweepDuration = 2500;
				beamEnabled = 1;
				legDuration = 1500;
				minRoll = 1;
				maxRoll = 3;
				sweepDamage = 0x5A0000;
			}
			if (difficulty != 3)
			{
				int[] columns = new int[]
				{
					1, 2, 4, 5, 7, 8
				};
				for (int i = 0; i < columns.length; i++)
				{
					setTile(columns[i], 8, 0x21);
					// The index mapCols * 7 + column addresses row 7, so mapCells must hold at
					// least eight full rows. Even columns get 2 and odd columns get 1.
					mapCells[(mapCols * 7 + columns[i])] = (byte)(columns[i] % 2 == 0 ? 2 : 1);
				}
				int pick = randomRange(0, columns.length - 1);
				setTile(columns[pick], 8, 0x25);
				mapCells[(mapCols * 7 + columns[pick])] = 13;

				// An offset of 1 to length-1, taken modulo the length, always lands on a different
				// column than the first pick. For example, pick 4 plus 3 gives 7 % 6 = 1. It never
				// wraps back to 4.
				pick = (pick + randomRange(1, columns.length - 1)) % columns.length;
				setTile(columns[pick], 8, 0x25);
				mapCells[(mapCols * 7 + columns[pick])] = 13;
			}
			break;
		}
		// The roll lies between minRoll and maxRoll inclusive. When both are 2, it is always 2.
		phaseCount = randomRange(minRoll, maxRoll);
		phaseCounter = phaseCount;
	}

	private static void setState(int newState)
	{
		bossPhase = newState;
		// Moves are relative to where the previous phase ended. The snapshot and the elapsed reset
		// must happen before the switch, which may overwrite them for a fresh lane.
		baseX = posX;
		baseY = posY;
		elapsed = 0;
		switch (newState)
		{
		case 2:
			// Adding 1 or 2 before the modulo always picks a lane other than the last one. For
			// example, lastLane 2 gives lane 0 or 1. initLevel seeds lastLane with 2, so the
			// first lane is never 2.
			laneMode = (lastLane + randomRange(1, 2)) % 3;
			lastLane = laneMode;
			switch (laneMode)
			{
			case 0:
				// Positions are 16.16, so this starts lane 0 at 10 units. The side lanes start 135
				// units outside either end of the field.
				baseX = posX = 0x10000 * 10;
				baseY = posY = 0;
				moveSign = 1;
				bossAnim = bossAnims[0];
				themeAnim = themeAnims[0];
				break;
			case 1:
				baseX = posX = -(0x10000 * 135);
				baseY = posY = 0x10000 * 50;
				moveSign = 1;
				bossAnim = bossAnims[1];
				themeAnim = themeAnims[1];
				break;
			case 2:
				baseX = posX = (endX << 16) + 0x10000 * 135;
				baseY = posY = 0x10000 * 50;
				moveSign = -1;
				bossAnim = bossAnims[1];
				themeAnim = themeAnims[1];
				break;
			}
			if (laneMode == 0)
			{
				moveRange = 0x10000 * 55;
			}
			else
			{
				moveRange = 0x10000 * 100;
			}
			// advanceMove stops once offset reaches moveLimit, so the lane entry covers three
			// quarters of moveRange. For example, 55 units stop at 41.25 units. moveRange * 3 must
			// fit in an int, which holds while moveRange stays below about 10900 units.
			moveLimit = moveRange * 3 / 4;
			moveDuration = 3000;
			break;

		case 3:
			if (laneMode == 0)
			{
				// Travel heads back toward playerFixedX, and the leg timer restarts for this shot.
				direction = baseX > playerFixedX ? -1 : 1;
				bossAnim = bossAnims[0];
				themeAnim = themeAnims[0];
				// This range scales with endX. Together with the 3/4 step below, it limits how
				// wide endX can be before moveRange * 3 overflows.
				moveRange = (endX << 16) - 0x10000 * 10;
			}
			else
			{
				direction = baseY > playerFixedY ? -1 : 1;
				bossAnim = bossAnims[1];
				themeAnim = themeAnims[1];
				moveRange = (mapEndY << 16) - 0x10000 * 95;
			}
			moveLimit = moveRange * 3 / 4;
			moveDuration = legDuration;

			legTime = 0;
			break;

		case 4:
			if (laneMode == 0)
			{
				bossAnim = bossAnims[3];
				themeAnim = themeAnims[3];
			}
			else
			{
				bossAnim = bossAnims[2];
				themeAnim = themeAnims[2];
			}
			// Phases 4, 5, 6 and 9 each reverse the direction taken by the phase before them.
			moveSign *= -1;
			moveRange = 0x10000 * 25;
			moveLimit = 0x10000 * 25 * 3 / 4;
			moveDuration = 750;

			// advanceMove reads these anchors instead of baseX and baseY while bossPhase is 4.
			anchorX2 = posX;
			anchorY2 = posY;
			break;

		case 5:
			if (laneMode == 0)
			{
				bossAnim = bossAnims[3];
				themeAnim = themeAnims[3];
			}
			else
			{
				bossAnim = bossAnims[1];
				themeAnim = themeAnims[1];
			}
			moveSign *= -1;
			moveRange = 0x10000 * 30;
			moveLimit = 0x10000 * 30 * 3 / 4;
			moveDuration = 250;
			break;

		case 6:
			if (laneMode == 0)
			{
				bossAnim = bossAnims[0];
				themeAnim = themeAnims[0];
			}
			else
			{
				bossAnim = bossAnims[1];
				themeAnim = themeAnims[1];
			}
			moveSign *= -1;
			moveRange = 0x10000 * 75;
			moveLimit = 0x10000 * 75 * 3 / 4;
			moveDuration = 1000;
			break;

		case 7:
			if (laneMode == 0)
			{
				bossAnim = bossAnims[3];
				themeAnim = themeAnims[3];
			}
			else
			{
				bossAnim = bossAnims[2];
				themeAnim = themeAnims[2];
			}
			switch (laneMode)
			{
			case 0:
				moveSign = -1;
				moveRange = baseY + (mapEndY << 16);
				break;

			case 1:
				moveSign = -1;
				moveRange = baseX + endX << 16;
				break;

			case 2:
				moveSign = 1;
				moveRange = baseX + endX << 16;
				break;
			}
			// The lane switch above still sets moveSign for this phase.
			moveRange = 0x10000 * 100;
			moveLimit = moveRange;
			moveDuration = 800;
			break;

		case 8:
			laneMode = (lastLane + randomRange(1, 2)) % 3;
			lastLane = laneMode;
			switch (laneMode)
			{
			case 0:
				baseX = posX = playerFixedX;
				baseY = posY = 0;
				moveSign = 1;
				bossAnim = bossAnims[0];
				themeAnim = themeAnims[0];
				break;
			case 1:
				baseX = posX = -(0x10000 * 100);
				baseY = posY = playerFixedY;
				moveSign = 1;
				bossAnim = bossAnims[1];
				themeAnim = themeAnims[1];
				break;
			case 2:
				baseX = posX = (endX << 16) + 0x10000 * 100;
				baseY = posY = playerFixedY;
				moveSign = -1;
				bossAnim = bossAnims[1];
				themeAnim = themeAnims[1];
				break;
			}
			moveRange = 0x10000 * 70;
			moveLimit = moveRange * 3 / 4;
			moveDuration = 800;
			break;

		case 9:
			if (laneMode == 0)
			{
				bossAnim = bossAnims[0];
				themeAnim = themeAnims[0];
			}
			else
			{
				bossAnim = bossAnims[1];
				themeAnim = themeAnims[1];
			}
			moveSign *= -1;
			moveRange = 0x10000 * 100;
			moveLimit = 0x10000 * 100;
			moveDuration = 800;
			break;

		case 10:
			if (laneMode == 0)
			{
				bossAnim = bossAnims[3];
				themeAnim = themeAnims[3];
				moveRange = (mapEndY << 16) + 0x10000 * 540;
				moveSign = 1;
			}
			else
			{
				bossAnim = bossAnims[2];
				themeAnim = themeAnims[2];
				moveRange = (endX << 16) + 0x10000 * 540;
				if (laneMode == 1)
				{
					moveSign = 1;
				}
				else
				{
					moveSign = -1;
				}
			}
			// moveLimit equals moveRange, so this phase runs the full distance over laneSweepDuration ms.
			moveLimit = moveRange;
			moveDuration = laneSweepDuration;
			break;

		case 11:
			if (laneMode == 0)
			{
				bossAnim = bossAnims[3];
				themeAnim = themeAnims[3];
			}
			else
			{
				bossAnim = bossAnims[2];
				themeAnim = themeAnims[2];
			}
			switch (laneMode)
			{
			case 0:
				moveSign = -1;
				break;

			case 1:
				moveSign = -1;
				break;

			case 2:
				moveSign = 1;
				break;
			}
			moveRange = 0x10000 * 180;
			moveLimit = moveRange;
			moveDuration = 1000;
			break;

		case 12:
			if (laneMode == 0)
			{
				bossAnim = bossAnims[0];
				themeAnim = themeAnims[0];
			}
			else
			{
				bossAnim = bossAnims[1];
				themeAnim = themeAnims[1];
			}
			break;

		case 13:
			if (laneMode == 0)
			{
				bossAnim = bossAnims[0];
				themeAnim = themeAnims[0];
			}
			else
			{
				bossAnim = bossAnims[1];
				themeAnim = themeAnims[1];
			}
			break;

		}
		bossFrame = 1;
	}

	private static void changeState(int newStage)
	{
		stage = newStage;
		stateTicks = 0;
		switch (newStage)
		{
		case 2:
			setState(2);
			break;
		case 3:
			setState(3);
			break;
		case 4:
			setState(4);
			break;
		case 5:
			// Stage 5 is the timed pause. It swaps sprites but leaves bossPhase and the position
			// untouched.
			if (laneMode == 0)
			{
				bossAnim = bossAnims[3];
				themeAnim = themeAnims[3];
			}
			else
			{
				bossAnim = bossAnims[2];
				themeAnim = themeAnims[2];
			}
			break;
		case 6:
			setState(7);
			break;
		case 7:
			setState(10);
			break;
		case 8:
			setState(11);
			break;
		case 9:
			setState(12);
			break;
		case 10:
			setState(13);
			break;
		}

		stage = newStage;
	}

	private static void updateLaneBoss()
	{
		updateTimers();
		elapsed += frameDelta;
		stateTicks += frameDelta;
		switch (stage)
		{
		case 0:
			if (elapsed > 6000)
			{
				changeState(2);
			}
			break;
		case 1:
			setTimedState(1500, 2);
			break;
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			updateSubState();
			break;

		case 5:         // timed pause
			if (elapsed >= stateDuration)
			{
				changeState(nextAfterPause);
			}
			break;
		}

		// Stages 0 and 1 are intro waits, with no per-frame play updates or animation.
		if (stage > 1)
		{
			updateBall();
			checkBonusPickup();
			updateEnemies();
			checkTargetHit();
			updateEffects();

			legTime += frameDelta;

			bossFrame = bossAnim.resolveIndex(bossFrame, frameDelta);
		}

		// The arithmetic shift floors instead of truncating toward zero. 0x28000 gives cell 2,
		// while -0x8000 gives cell -1.
		bossX = posX >> 16;
		bossY = posY >> 16;
	}

	private static void updateSubState()
	{
		blocking:
		{
			switch (bossPhase)
			{
			case 2:
				if (!advanceMove())
				{
					// After the entry move ends, the lane holds for just over 300 ms of frame time
					// before the shot stage begins.
					if (laneHoldTime > 300)
					{
						changeState(3);
						originX = posX;
						originY = posY;
						laneHoldTime = 0;
						legBaseX = posX;
						legBaseY = posY;
					}
					else
					{
						laneHoldTime += frameDelta;
					}
				}
				break blocking;

			case 3:
				bossX = posX >> 16;
				bossY = posY >> 16;
				updateProjectile();
				// While the outer stage is 4, the axis input is not applied.
				if (stage != 4)
				{
					moveAxis(0x02, 0x050000);
				}
				break blocking;

			case 4:
				if (!advanceMove())
				{
					elapsedTime = 0;
					setState(5);
				}
				break blocking;

			case 5:
				if (!advanceMove())
				{
					// A ballHidden of 0 makes renderSprites draw the ball, placed 5 cells out from
					// the lane's side.
					ballHidden = 0;
					if (laneMode == 1)
					{
						ballPosX = bossX - 5;
						ballPosY = bossY;
					}
					else if (laneMode == 2)
					{
						ballPosX = bossX + 5;
						ballPosY = bossY + 0;
					}
					else
					{
						ballPosX = bossX;
						ballPosY = bossY - 5;
					}

					setWaitState(1000, 6);
				}
				break blocking;

			case 6:
				if (!advanceMove())
				{
					// This phase stays here until ballHidden is set back to 1.
					if (ballHidden == 1)
					{
						changeState(1);
					}
				}
				break blocking;

			case 7:
				if (!advanceMove())
				{
					if (beamEnabled == 0)
					{
						setTimedState(3000, 2);
					}
					else
					{
						setState(8);
					}
				}
				break;

			case 8:
				if (!advanceMove())
				{
					setState(9);
				}
				break blocking;

			case 9:
				if (!advanceMove())
				{
					if (isNight)
					{
						chooseMode();
					}

					int effectX;
					int effectY;
					int effectWidth;
					int effectHeight;
					if (laneMode == 2)
					{
						effectWidth = endX << 3;
						effectHeight = 25;
						effectY = (posY >> 16) - 25;
						effectX = (posX >> 16) + (endX << 3);
					}
					else if (laneMode == 1)
					{
						effectWidth = endX << 3;
						effectHeight = 25;
						effectY = (posY >> 16) - 25;
						effectX = posX >> 16;
					}
					else
					{
						effectWidth = 25;
						effectHeight = 1000;
						effectY = bossY;
						effectX = bossX;
					}
					beamIndex = addEffect(32, effectX, effectY, effectWidth, effectHeight, laneMode == 0 ? 1 : 0, 0xffffff, beamMiddleColor, beamOuterColor, 1);
					// The scaled value is used directly as an index into iconStates, which phase 13
					// and the code after the switch clear when the effect ends.
					beamIndex *= 16;
					beamThickness = 25;
					beamFaded = false;
					changeState(7);
				}
				break blocking;

			case 10:
				if (!advanceMove())
				{
					// fadeOut shrinks the beam each frame and sets beamFaded once it is gone; the
					// lane run then restarts through phase 8.
					if (beamFaded)
					{
						setState(8);
					}
					else
					{
						fadeOut();
					}
				}
				updateSprites();
				break blocking;

			case 11:
				break;

			case 12:
			{
				if (laneMode == 2)
				{
					addHitEffect(2, bossX + randomRange(-98, 0), bossY + randomRange(-25, 0), 0);
				}
				else if (laneMode == 1)
				{
					addHitEffect(2, bossX + randomRange(-0, 98), bossY + randomRange(-25, 0), 0);
				}
				else
				{
					addHitEffect(2, bossX + randomRange(-49, 49), bossY + randomRange(-25, 0), 0);
				}
				updateBlinkPhase(elapsed);

				// stateTicks is reset only by changeState, not setState. Phases 12 and 13 are
				// entered through changeState(9) and changeState(10), so this counts 5000 ms from
				// entering the phase.
				if (stateTicks > 5000)
				{
					blinkOn = true;
					completeLevel();
				}
			}
			break blocking;

			case 13:
			{
				if (laneMode == 2)
				{
					addHitEffect(2, bossX + randomRange(-98, 0), bossY + randomRange(-25, 0), 0);
				}
				else if (laneMode == 1)
				{
					addHitEffect(2, bossX + randomRange(-0, 98), bossY + randomRange(-25, 0), 0);
				}
				else
				{
					addHitEffect(2, bossX + randomRange(-49, 49), bossY + randomRange(-50, 0), 0);
				}
				updateBlinkPhase(elapsed);

				updatePauseState();

				if (stateTicks > 5000)
				{
					blinkOn = true;
					iconStates[beamIndex + 0] = 0;
					completeLevel();
				}
			}
			break blocking;

			case 14:// allows a pause in the middle of other states
				if (elapsed >= stateDuration)
				{
					setState(nextAfterPause);
				}
				break blocking;

			default:
				break blocking;
			}

			// only reached from states 7 and 11
			if (!advanceMove())
			{
				// The effect entry is cleared before the run restarts. Lane 0 waits 1500 ms and
				// the side lanes wait 3000 ms before stage 2.
				iconStates[beamIndex + 0] = 0;
				if (laneMode == 0)
				{
					setTimedState(1500, 2);
				}
				else
				{
					setTimedState(3000, 2);
				}
			}
			else
			{
				updateSprites();
			}
		}
		bossX = posX >> 16;
		bossY = posY >> 16;
	}

	private static void renderSprites()
	{
		if (blinkOn)
		{
			return;
		}

		updateBall();
		if (stage > 1)
		{
			if (ballHidden == 0)
			{
				drawBall();
			}

			if (laneMode == 0)
			{
				// Lane 0 draws layers 0 and 4, lane 1 only layer 4, and lane 2 only layer 0.
				bossAnim.drawLayer(bossFrame, bossImage, bossX - cameraX, bossY - cameraY, 0);
				bossAnim.drawLayer(bossFrame, bossImage, bossX - cameraX, bossY - cameraY, 4);
				themeAnim.drawLayer(1, themeImage, bossX - cameraX, bossY - cameraY, 0);
				themeAnim.drawLayer(1, themeImage, bossX - cameraX, bossY - cameraY, 4);
			}
			else if (laneMode == 1)
			{
				bossAnim.drawLayer(bossFrame, bossImage, bossX - cameraX, bossY - cameraY, 4);
				themeAnim.drawLayer(1, themeImage, bossX - cameraX, bossY - cameraY, 4);
			}
			else
			{
				bossAnim.drawLayer(bossFrame, bossImage, bossX - cameraX, bossY - cameraY, 0);
				themeAnim.drawLayer(1, themeImage, bossX - cameraX, bossY - cameraY, 0);
			}
		}
	}

	/**
 * Initialises a timed pause state.
 * Sets nextAfterPause and stateDuration, then changes to stage 5 (timed pause).
 *
 * @param duration Pause duration in milliseconds
 * @param next     Stage to enter after the pause expires
 */
private static void setTimedState(int duration, int next)
	{
		nextAfterPause = next;
		stateDuration = duration;
		// Only the outer stage changes here, and bossPhase is kept. Stage 5 does not call setState,
		// so elapsed is not reset and the pause counts from the last setState call.
		changeState(5);
	}

	/**
 * Initialises a timed wait state.
 * Sets nextAfterPause and stateDuration, then transitions to state 14 (timed wait handler).
 *
 * @param duration Wait duration in milliseconds
 * @param next     State code to enter after the wait completes
 */
private static void setWaitState(int duration, int next)
	{
		nextAfterPause = next;
		stateDuration = duration;
		// Only bossPhase changes here, and stage is kept. setState resets elapsed, so this wait
		// counts from now.
		setState(14);
	}

	/**
	 * Moves along the current lane by the interpolated offset.
	 * Returns true while the move has not yet reached moveLimit.
	 */
	private static boolean advanceMove()
	{
		// Lane 0 moves on Y and the side lanes move on X. Phase 4 measures from the anchor saved
		// on entry, and every other phase measures from baseX and baseY.
		offset = interpolate(moveRange, moveLimit, elapsed, moveDuration);
		if (laneMode == 0)
		{
			if (bossPhase == 4)
			{
				posY = anchorY2 + moveSign * offset;
			}
			else
			{
				posY = baseY + moveSign * offset;
			}
		}
		else
		{
			if (bossPhase == 4)
			{
				posX = anchorX2 + moveSign * offset;
			}
			else
			{
				posX = baseX + moveSign * offset;
			}
		}

		if (offset >= moveLimit)
		{
			return false;
		}

		// These stay at the last in-progress position, because they are not updated on the frame
		// the move finishes.
		legBaseX = posX;
		legBaseY = posY;
		return true;
	}

	private static void releaseSprites()
	{
		bossImage = null;
		themeImage = null;
		bossAnims = null;
		themeAnims = null;
		bossAnim = null;
		themeAnim = null;
		ballAnim = null;
		ballImage = null;
		// Resetting stage to 0 keeps updateLaneBoss and renderSprites from using the sprites nulled
		// above, because both touch bossAnim only when stage is above 1.
		stage = 0;
	}

  private static void updateBall()
  {
    if (SNBMidlet.ballHidden == 1) {
      return;
    }
    // Each speed divides by ballTimeDown or ballTimeSide, so the divisor used by the current lane
    // must be nonzero. For example, mapCellHeight 3 and ballTimeDown 1000 give a speed of 3, and
    // after 500 ms of elapsedTime the ball is 3*500/100 = 15 px past its start.
    int speedY = SNBMidlet.laneMode == 0 ? SNBMidlet.mapCellHeight * 1000 / SNBMidlet.ballTimeDown : SNBMidlet.mapCellHeight * 1000 / SNBMidlet.ballTimeSide;
    int speedX = SNBMidlet.laneMode == 0 ? SNBMidlet.mapCellWidth * 1000 / SNBMidlet.ballTimeDown : SNBMidlet.mapCellWidth * 1000 / SNBMidlet.ballTimeSide;
    SNBMidlet.elapsedTime += frameDelta;
    
    // The hit box and collision are taken at the position from the previous frame; the new
    // position is computed only after the off-screen checks.
    updateBallBox();
    checkBallHit();
    
    // Lane 0 moves down in Y, lane 1 moves right in X, and lane 2 moves left in X. Passing the far
    // edge by 80 px (lane 0) or 40 px (lanes 1 and 2) retires the ball, because ballHidden 1 marks
    // it inactive.
    if (SNBMidlet.laneMode == 0)
    {
      if (SNBMidlet.ballPosY > SNBMidlet.mapEndY + 80)
      {
        SNBMidlet.ballHidden = 1;
        addHitEffect(1, SNBMidlet.ballPosX, SNBMidlet.ballPosY, 0);
      }
    }
    else if (SNBMidlet.laneMode == 2)
    {
      if (SNBMidlet.ballPosX < -40)
      {
        SNBMidlet.ballHidden = 1;
        addHitEffect(1, SNBMidlet.ballPosX, SNBMidlet.ballPosY, 0);
      }
    }
    else if (SNBMidlet.laneMode == 1)
    {
      if (SNBMidlet.ballPosX > SNBMidlet.endX + 40)
      {
        SNBMidlet.ballHidden = 1;
        addHitEffect(1, SNBMidlet.ballPosX, SNBMidlet.ballPosY, 0);
      }
    }
    
    if (SNBMidlet.laneMode == 0) {
      // The cast to int applies to the product, and the division by 100 comes after it.
      SNBMidlet.ballPosY = (int) (speedY * SNBMidlet.elapsedTime) / 100 + (SNBMidlet.anchorY2 >> 16) + 30;
    } else if (SNBMidlet.laneMode == 1) {
      SNBMidlet.ballPosX = (int) (speedX * SNBMidlet.elapsedTime) / 100 + (SNBMidlet.anchorX2 >> 16) + 110;
    } else {
      SNBMidlet.ballPosX = SNBMidlet.endX - ((int) (speedX * SNBMidlet.elapsedTime) / 100 + 70);
    }
  }
  
  private static void drawBall()
  {
    if (SNBMidlet.ballHidden == 1) {
      return;
    }
    SNBMidlet.ballAnim.drawLayer(1, SNBMidlet.ballImage, SNBMidlet.ballPosX - SNBMidlet.cameraX, SNBMidlet.ballPosY - SNBMidlet.cameraY, 0);
  }
  
  private static void updateBallBox()
  {
    // The box is 30 px wide and runs from 30 px to 5 px above ballPosY, so ballPosY sits just below the
    // box.
    SNBMidlet.ballBoxLeft = (SNBMidlet.ballPosX - 15);
    SNBMidlet.ballBoxTop = (SNBMidlet.ballPosY - 30);
    SNBMidlet.ballBoxLow = (SNBMidlet.ballPosY - 5);
    SNBMidlet.ballBoxRight = (SNBMidlet.ballPosX + 15);
  }
  
  private static void setBossSpan()
  {
    if (SNBMidlet.laneMode == 1)
    {
      SNBMidlet.bossSpanLeft = SNBMidlet.bossX;
      SNBMidlet.bossSpanTop = (SNBMidlet.bossY - 0);
      SNBMidlet.bossSpanRight = (SNBMidlet.bossX + 98);
    }
    else if (SNBMidlet.laneMode == 2)
    {
      SNBMidlet.bossSpanLeft = (SNBMidlet.bossX - 98);
      SNBMidlet.bossSpanRight = SNBMidlet.bossX;
      SNBMidlet.bossSpanTop = (SNBMidlet.bossY - 0);
    }
    else if (SNBMidlet.laneMode == 0)
    {
      SNBMidlet.bossSpanLeft = (SNBMidlet.bossX - 49);
      SNBMidlet.bossSpanRight = (SNBMidlet.bossX + 49);
      SNBMidlet.bossSpanTop = (SNBMidlet.bossY - 0);
    }
  }
  
  private static void setTargetRange()
  {
    if (SNBMidlet.laneMode == 1)
    {
      SNBMidlet.leftTarget = (SNBMidlet.bossX + 0);
      SNBMidlet.rightTarget = (SNBMidlet.bossX + 95);
      SNBMidlet.topTarget = (SNBMidlet.bossY - 32);
      SNBMidlet.bottomTarget = (SNBMidlet.bossY - 10);
    }
    else if (SNBMidlet.laneMode == 2)
    {
      SNBMidlet.leftTarget = (SNBMidlet.bossX - 95);
      SNBMidlet.rightTarget = (SNBMidlet.bossX - 0);
      SNBMidlet.topTarget = (SNBMidlet.bossY - 32);
      SNBMidlet.bottomTarget = (SNBMidlet.bossY - 10);
    }
    else if (SNBMidlet.laneMode == 0)
    {
      SNBMidlet.leftTarget = (SNBMidlet.bossX - 16);
      SNBMidlet.rightTarget = (SNBMidlet.bossX + 16);
      SNBMidlet.topTarget = (SNBMidlet.bossY - 50);
      SNBMidlet.bottomTarget = SNBMidlet.bossY;
    }
  }
  
  private static void setHurtBox()
  {
    if (SNBMidlet.laneMode == 1)
    {
      SNBMidlet.hurtLeft = (SNBMidlet.bossX + 0);
      SNBMidlet.hurtRight = (SNBMidlet.bossX + 95);
      SNBMidlet.hurtTop = (SNBMidlet.bossY - 32);
      SNBMidlet.hurtBottom = (SNBMidlet.bossY - 10);
    }
    else if (SNBMidlet.laneMode == 2)
    {
      SNBMidlet.hurtLeft = (SNBMidlet.bossX - 95);
      SNBMidlet.hurtRight = (SNBMidlet.bossX - 0);
      SNBMidlet.hurtTop = (SNBMidlet.bossY - 32);
      SNBMidlet.hurtBottom = (SNBMidlet.bossY - 10);
    }
    else if (SNBMidlet.laneMode == 0)
    {
      SNBMidlet.hurtLeft = (SNBMidlet.bossX - 16);
      SNBMidlet.hurtRight = (SNBMidlet.bossX + 16);
      SNBMidlet.hurtTop = (SNBMidlet.bossY - 50);
      SNBMidlet.hurtBottom = (SNBMidlet.bossY - 0);
    }
  }
  
  private static void checkBallHit()
  {
    // This is a standard rectangle test: any separating side means no overlap.
    if ((SNBMidlet.hitLeft > SNBMidlet.ballBoxRight) || (SNBMidlet.hitRight < SNBMidlet.ballBoxLeft) || (SNBMidlet.hitTop > SNBMidlet.ballBoxLow) || (SNBMidlet.hitBottom < SNBMidlet.ballBoxTop)) {
      return;
    }
    addHitEffect(2, SNBMidlet.ballPosX, SNBMidlet.ballPosY, 0);
    // The push goes away from the cell: -1 when the cell lies right of the player, otherwise +1.
    if (SNBMidlet.bossX - SNBMidlet.playerX > 0) {
      applyDamage(SNBMidlet.ballDamage, -1);
    } else {
      applyDamage(SNBMidlet.ballDamage, 1);
    }
  }
  
  private static void updateEnemies()
  {
    if ((SNBMidlet.stage < 6) || (SNBMidlet.stage == 7))
    {
      // drawQueue holds 8-int records, walked from the last record to the first. Slot 0 equal to 1
      // marks a live record, and slot 1 holds its type.
      int idx = SNBMidlet.drawQueue.length;
      while ((idx -= 8) >= 0) {
        if (SNBMidlet.drawQueue[idx] == 1)
        {
          setBossSpan();
          // Records whose slider range lies entirely off screen horizontally, or above the top,
          // are ignored.
          if ((SNBMidlet.bossSpanLeft <= SNBMidlet.endX) && (SNBMidlet.bossSpanRight >= 0) && (SNBMidlet.bossSpanTop >= 0))
          {
            computeEffectBounds(idx);
            setHurtBox();
            // the effect's box does not overlap the paddle area
            boolean outside = (SNBMidlet.bulletLeft > SNBMidlet.hurtRight) || (SNBMidlet.bulletRight < SNBMidlet.hurtLeft) || (SNBMidlet.bulletTop > SNBMidlet.hurtBottom) || (SNBMidlet.bulletBottom < SNBMidlet.hurtTop);
            // A hit counts only when the player is on the lane's leading side of the cell and the
            // boxes overlap. In lanes 1 and 2, a cell at or beyond the screen edge is also
            // skipped.
            if (SNBMidlet.laneMode == 0)
            {
              if ((SNBMidlet.playerY <= SNBMidlet.bossY) || outside) {
                continue;
              }
            }
            else if (SNBMidlet.laneMode == 1)
            {
              if ((SNBMidlet.playerX <= SNBMidlet.bossX) || (SNBMidlet.bossX >= SNBMidlet.endX) || outside) {
                continue;
              }
            }
            else if ((SNBMidlet.laneMode == 2) && ((SNBMidlet.playerX >= SNBMidlet.bossX) || (SNBMidlet.bossX <= 0) || outside)) {
              continue;
            }
            int type = SNBMidlet.drawQueue[idx + 1];
            // Only the four types scoringTypeMax-3 to scoringTypeMax, inclusive, score; any other type just
            // removes the record.
            if ((type <= SNBMidlet.scoringTypeMax) && (type >= SNBMidlet.scoringTypeMax - 3))
            {
              skipIntro();
              removeEffect(idx, true);
              // The three damage values are 20, 30 and 40 px in 16.16 fixed point (1310720 = 20 <<
              // 16).
              switch (type % 3)
              {
                case 0: 
                  bossHealth -= 1310720;
                  break;
                case 1: 
                  bossHealth -= 1966080;
                  break;
                case 2: 
                  bossHealth -= 2621440;
                  break;
              }
              // When bossHealth reaches zero or below, the round ends in state 9 for stages below 6,
              // or state 10 for stage 7. Otherwise a fresh bounce count is rolled and the
              // iconStates record is switched off.
              if (SNBMidlet.bossHealth <= 0)
              {
                if (SNBMidlet.stage <= 6)
                {
                  changeState(9);
                }
                else
                {
                  changeState(10);
                }
              }
              else if (SNBMidlet.stage <= 6)
              {
                changeState(6);
                SNBMidlet.offset = 0;
                phaseCount = randomRange(SNBMidlet.minRoll, SNBMidlet.maxRoll);
                phaseCounter = SNBMidlet.phaseCount;
                SNBMidlet.iconStates[(SNBMidlet.beamIndex + 0)] = 0;
              }
              else
              {
                changeState(8);
                SNBMidlet.offset = 0;
              }
            }
            else {
              removeEffect(idx, false);
            }
          }
        }
      }
    }
  }
  
  private static void checkBonusPickup()
  {
    if (SNBMidlet.bossPhase < 7)
    {
      setTargetRange();
      if ((SNBMidlet.hitLeft > SNBMidlet.rightTarget) || (SNBMidlet.hitRight < SNBMidlet.leftTarget) || (SNBMidlet.hitTop > SNBMidlet.bottomTarget) || (SNBMidlet.hitBottom < SNBMidlet.topTarget)) {
        return;
      }
      // The amount is 15 px in 16.16 fixed point (983040 = 15 << 16), and the direction is 1 on
      // either side.
      applyDamage(983040, 1);
    }
  }
  
  private static void chooseMode()
  {
    // A mode change happens only when this roll is 1.
    if (randomRange(0, 5) == 1) {
      if (SNBMidlet.laneMode == 0)
      {
        // Adding randomRange(1, 2) and taking the result mod 3 picks one of the other two lanes; a
        // roll of 1 or 2 never gives back the current lane.
        SNBMidlet.laneMode = ((0 + randomRange(1, 2)) % 3);
        SNBMidlet.lastLane = SNBMidlet.laneMode;
        if (SNBMidlet.laneMode == 1) {
          // Spawn points are 135 px off the left edge for lane 1 (-8847360 = -135 << 16), 135 px
          // past endX for lane 2, and 35 px above the top at playerFixedX for lane 0. All are in 16.16
          // fixed point.
          SNBMidlet.posX = -8847360;
        } else {
          SNBMidlet.posX = (SNBMidlet.endX << 16) + 8847360;
        }
        SNBMidlet.posY = SNBMidlet.playerFixedY;
      }
      else if (SNBMidlet.laneMode == 1)
      {
        SNBMidlet.laneMode = ((1 + randomRange(1, 2)) % 3);
        SNBMidlet.lastLane = SNBMidlet.laneMode;
        if (SNBMidlet.laneMode == 2)
        {
          SNBMidlet.posX = (SNBMidlet.endX << 16) + 8847360;
          SNBMidlet.posY = SNBMidlet.playerFixedY;
        }
        else
        {
          SNBMidlet.posY = -2293760;
          SNBMidlet.posX = SNBMidlet.playerFixedX;
        }
      }
      else
      {
        SNBMidlet.laneMode = ((2 + randomRange(1, 2)) % 3);
        SNBMidlet.lastLane = SNBMidlet.laneMode;
        if (SNBMidlet.laneMode == 1)
        {
          SNBMidlet.posX = -8847360;
          SNBMidlet.posY = SNBMidlet.playerFixedY;
        }
        else
        {
          SNBMidlet.posY = -2293760;
          SNBMidlet.posX = SNBMidlet.playerFixedX;
        }
      }
    }
  }
  
  private static void updateSprites()
  {
    // The iconStates record starts at beamIndex. Slot 0 equal to 1 means active, slot 2 is x and
    // slot 4 is y, both in whole pixels taken from posX and posY.
    if (SNBMidlet.iconStates[(SNBMidlet.beamIndex + 0)] != 1) {
      return;
    }
    if (SNBMidlet.laneMode == 0)
    {
      SNBMidlet.iconStates[(SNBMidlet.beamIndex + 4)] = ((SNBMidlet.posY >> 16) - 40);
      SNBMidlet.iconStates[(SNBMidlet.beamIndex + 2)] = (SNBMidlet.posX >> 16);
    }
    else if (SNBMidlet.laneMode == 1)
    {
      SNBMidlet.iconStates[(SNBMidlet.beamIndex + 4)] = ((SNBMidlet.posY >> 16) - 18);
      SNBMidlet.iconStates[(SNBMidlet.beamIndex + 2)] = ((SNBMidlet.posX >> 16) + 45);
    }
    else if (SNBMidlet.laneMode == 2)
    {
      SNBMidlet.iconStates[(SNBMidlet.beamIndex + 4)] = ((SNBMidlet.posY >> 16) - 18);
      SNBMidlet.iconStates[(SNBMidlet.beamIndex + 2)] = ((SNBMidlet.posX >> 16) - 45 + (SNBMidlet.endX << 3));
    }
  }
  
  private static void fadeOut()
  {
    // Each call lowers beamThickness by 3, along with slot 5 in lane 0 or slot 7 otherwise. At zero or
    // below, the record is switched off and beamFaded is set.
    SNBMidlet.beamThickness -= 3;
    if (SNBMidlet.laneMode == 0) {
      SNBMidlet.iconStates[(SNBMidlet.beamIndex + 5)] -= 3;
    } else {
      SNBMidlet.iconStates[(SNBMidlet.beamIndex + 7)] -= 3;
    }
    if (SNBMidlet.beamThickness <= 0)
    {
      SNBMidlet.beamFaded = true;
      SNBMidlet.iconStates[(SNBMidlet.beamIndex + 0)] = 0;
    }
  }
  
  private static void checkTargetHit()
  {
    if (SNBMidlet.stage == 7)
    {
      setTargetRange();
      if ((SNBMidlet.hitLeft > SNBMidlet.rightTarget) || (SNBMidlet.hitRight < SNBMidlet.leftTarget) || (SNBMidlet.hitTop > SNBMidlet.bottomTarget) || (SNBMidlet.hitBottom < SNBMidlet.topTarget)) {
        return;
      }
      if (SNBMidlet.bossX - SNBMidlet.playerX > 0) {
        applyDamage(SNBMidlet.sweepDamage, -1);
      } else {
        applyDamage(SNBMidlet.sweepDamage, 1);
      }
    }
  }
  
  private static void updateProjectile()
  {
    // On the first leg of a run (phaseCounter still equal to phaseCount), the base along the
    // moving axis is captured.
    if (SNBMidlet.phaseCounter == SNBMidlet.phaseCount) {
      if (SNBMidlet.laneMode == 0) {
        SNBMidlet.legBaseX = SNBMidlet.baseX;
      } else {
        SNBMidlet.legBaseY = SNBMidlet.baseY;
      }
    }
    SNBMidlet.offset = interpolate(SNBMidlet.moveRange, SNBMidlet.moveLimit, legTime, SNBMidlet.moveDuration);
    if (SNBMidlet.laneMode == 0)
    {
      if (SNBMidlet.direction == -1) {
        SNBMidlet.posX = (SNBMidlet.legBaseX + SNBMidlet.offset * SNBMidlet.direction);
      } else {
        SNBMidlet.posX = (SNBMidlet.offset + SNBMidlet.legBaseX);
      }
    }
    else if (SNBMidlet.direction == -1) {
      SNBMidlet.posY = (SNBMidlet.legBaseY + SNBMidlet.offset * SNBMidlet.direction);
    } else {
      SNBMidlet.posY = (SNBMidlet.offset + SNBMidlet.legBaseY);
    }
    if (SNBMidlet.phaseCounter != 1)
    {
      // Reaching moveRange ends a leg. The next leg spans the screen minus a margin of 40 px in X
      // or 50 px in Y, with moveLimit at 3/4 of that range. The direction flips and the base is
      // moved to the current position.
      if (SNBMidlet.offset >= SNBMidlet.moveRange)
      {
        if (SNBMidlet.laneMode == 0) {
          SNBMidlet.moveRange = (SNBMidlet.endX << 16) - (40 << 16);
        } else {
          SNBMidlet.moveRange = (SNBMidlet.screenHeight << 16) - (50 << 16);
        }
        SNBMidlet.moveLimit = (SNBMidlet.moveRange * 3 / 4);
        SNBMidlet.moveDuration = SNBMidlet.legDuration;
        legTime = 0;
        SNBMidlet.phaseCounter -= 1;
        SNBMidlet.direction *= -1;
        SNBMidlet.offset = 0;
        SNBMidlet.legBaseX = SNBMidlet.posX;
        SNBMidlet.legBaseY = SNBMidlet.posY;
      }
    }
    else if (SNBMidlet.laneMode == 0)
    {
      // On the last leg, the parity of phaseCount decides which way the run finishes. The position
      // is then snapped to its rest point, a new count is rolled, and state 4 begins.
      if (SNBMidlet.phaseCount % 2 == 0)
      {
        if (SNBMidlet.posX < SNBMidlet.playerFixedX)
        {
          SNBMidlet.posX = SNBMidlet.playerFixedX;
          phaseCount = randomRange(SNBMidlet.minRoll, SNBMidlet.maxRoll);
          phaseCounter = SNBMidlet.phaseCount;
          changeState(4);
          SNBMidlet.offset = 0;
        }
      }
      else if (SNBMidlet.posX > SNBMidlet.playerFixedX)
      {
        SNBMidlet.posX = SNBMidlet.playerFixedX;
        phaseCounter = randomRange(SNBMidlet.minRoll, SNBMidlet.maxRoll);
        phaseCount = SNBMidlet.phaseCounter;
        changeState(4);
        SNBMidlet.offset = 0;
      }
    }
    else if (SNBMidlet.phaseCount % 2 == 0)
    {
      if (SNBMidlet.posY < SNBMidlet.playerFixedY)
      {
        SNBMidlet.posY = SNBMidlet.playerFixedY;
        phaseCounter = randomRange(SNBMidlet.minRoll, SNBMidlet.maxRoll);
        phaseCount = SNBMidlet.phaseCounter;
        changeState(4);
        SNBMidlet.offset = 0;
      }
    }
    else if (SNBMidlet.posY > SNBMidlet.playerFixedY)
    {
      SNBMidlet.posY = SNBMidlet.playerFixedY;
      phaseCounter = randomRange(SNBMidlet.minRoll, SNBMidlet.maxRoll);
      phaseCount = SNBMidlet.phaseCounter;
      changeState(4);
      SNBMidlet.offset = 0;
    }
  }
  
  /**
   * The periods value divides moveDuration, so it must not be zero.
   */
  private static void moveAxis(int periods, int amplitude)
  {
    if (SNBMidlet.laneMode == 1) {
      SNBMidlet.posX = (SNBMidlet.originX + computeWobble(amplitude, elapsed, SNBMidlet.moveDuration / periods));
    } else if (SNBMidlet.laneMode == 2) {
      SNBMidlet.posX = (SNBMidlet.originX - computeWobble(amplitude, elapsed, SNBMidlet.moveDuration / periods));
    } else {
      SNBMidlet.posY = (SNBMidlet.originY + computeWobble(amplitude, elapsed, SNBMidlet.moveDuration / periods));
    }
  }
  
  private static void updatePauseState()
  {
    // blinkOn hides the iconStates record, and paintSprites draws nothing while it is set.
    if (SNBMidlet.blinkOn) {
      SNBMidlet.iconStates[(SNBMidlet.beamIndex + 0)] = 0;
    } else {
      SNBMidlet.iconStates[(SNBMidlet.beamIndex + 0)] = 1;
    }
  }
  
  private static void loadSprites()
    throws IOException
  {
    SNBMidlet.canvasImage = loadSprite(141, null, null, false, true);
    SNBMidlet.altSpriteArr = new TileMap[2];
    SNBMidlet.altSpriteArr[spriteIdxB] = TileMap.load(22, 1);
    SNBMidlet.altSpriteArr[spriteIdxA] = TileMap.load(34, 1);
    // The array is one longer than enemySpriteCount. The last slot holds the default enemy sprite, and
    // slot 5 of spriteArr falls back to it.
    SNBMidlet.enemySprites = new TileMap[enemySpriteCount + 1];
    SNBMidlet.enemySprites[enemySpriteCount] = TileMap.load(33, 0);
    SNBMidlet.enemySprites[enemyIdxA] = TileMap.load(30, 0);
    SNBMidlet.enemySprites[enemyIdxB] = TileMap.load(31, 0);
    SNBMidlet.enemySprites[enemyIdxC] = TileMap.load(32, 0);
    SNBMidlet.enemySprites[enemyIdxD] = TileMap.load(29, 0);
    SNBMidlet.spriteArr = new TileMap[10];
    SNBMidlet.spriteArr[0] = TileMap.load(38, 1);
    SNBMidlet.spriteArr[1] = TileMap.load(20, 1);
    SNBMidlet.spriteArr[6] = TileMap.load(36, 1);
    SNBMidlet.spriteArr[2] = TileMap.load(35, 1);
    // Slots 7 and 8 share the same TileMap object as altSpriteArr[spriteIdxA], so changing one
    // changes all three.
    SNBMidlet.spriteArr[7] = SNBMidlet.altSpriteArr[spriteIdxA];
    SNBMidlet.spriteArr[8] = SNBMidlet.altSpriteArr[spriteIdxA];
    SNBMidlet.spriteArr[9] = TileMap.load(39, 1);
    SNBMidlet.spriteArr[3] = TileMap.load(28, 1);
    SNBMidlet.spriteArr[4] = TileMap.load(37, 1);
    SNBMidlet.spriteArr[5] = SNBMidlet.enemySprites[enemySpriteCount];
    SNBMidlet.hitSprite = TileMap.load(21, 1);
    SNBMidlet.arrowSprite = TileMap.load(23, 1);
    SNBMidlet.flashSprite = TileMap.load(24, 1);
  }
  
  private static void initFinalBoss()
  {
    resetObjects();
    
    setTitleText(readStringAt(4));
    
    SNBMidlet.cgCount = 0;
    SNBMidlet.chCount = 0;
    SNBMidlet.enemyFrame = 1;
    SNBMidlet.trackingSpeed = 0;
    SNBMidlet.attackDelay = -1;
    
    // difficulty is used 1-based. A value of 0 or one past the table length throws
    // ArrayIndexOutOfBoundsException.
    SNBMidlet.speedCap = levelSpeeds[(difficulty - 1)];
    SNBMidlet.speedTable = levelDelays[(difficulty - 1)];
    
    SNBMidlet.flashY = 375;
    
    SNBMidlet.partBaseX = (SNBMidlet.endX >> 1);
    SNBMidlet.enemyIndex = enemySpriteCount;
    
    startTimer(holdDurations[(difficulty - 1)]);
    
    // This holds 10 records of 8 ints, one per spriteArr slot (offset / 8). Slot 0 is x in 16.16
    // fixed point, slot 1 is y in pixels, slots 2 and 3 are copies made by triggerEvent, slot 6 is
    // a layer mask tested by paintSprites, and slot 7 is a flag.
    SNBMidlet.partData = new int[80];
    SNBMidlet.partData[48] = 0;
    SNBMidlet.partData[49] = -15;
    SNBMidlet.partData[52] = 26;
    SNBMidlet.partData[53] = 55;
    SNBMidlet.partData[54] = 1;
    SNBMidlet.partData[55] = 0;
    SNBMidlet.partData[0] = 0;
    SNBMidlet.partData[1] = -20;
    SNBMidlet.partData[4] = 26;
    SNBMidlet.partData[5] = 55;
    SNBMidlet.partData[6] = 1;
    SNBMidlet.partData[7] = 0;
    SNBMidlet.partData[8] = 0;
    SNBMidlet.partData[9] = -20;
    SNBMidlet.partData[12] = 26;
    SNBMidlet.partData[13] = 55;
    SNBMidlet.partData[14] = 1;
    SNBMidlet.partData[15] = 0;
    SNBMidlet.partData[16] = 0;
    SNBMidlet.partData[17] = -20;
    SNBMidlet.partData[20] = 26;
    SNBMidlet.partData[21] = 55;
    SNBMidlet.partData[22] = 1;
    SNBMidlet.partData[23] = 0;
    SNBMidlet.partData[24] = 0;
    SNBMidlet.partData[25] = -20;
    SNBMidlet.partData[28] = 26;
    SNBMidlet.partData[29] = 55;
    SNBMidlet.partData[30] = 1;
    SNBMidlet.partData[31] = 0;
    SNBMidlet.partData[32] = 0;
    SNBMidlet.partData[33] = -20;
    SNBMidlet.partData[36] = 26;
    SNBMidlet.partData[37] = 55;
    SNBMidlet.partData[38] = 1;
    SNBMidlet.partData[39] = 0;
    SNBMidlet.partData[40] = 0;
    SNBMidlet.partData[41] = -20;
    SNBMidlet.partData[44] = 26;
    SNBMidlet.partData[45] = 55;
    SNBMidlet.partData[46] = 1;
    SNBMidlet.partData[47] = 0;
    // The records at offsets 56 and 64 are the only ones with a nonzero x, at +70 and -70 px.
    // Their bits in armedParts are 0x80 and 0x100.
    SNBMidlet.partData[56] = 70 << 16;
    SNBMidlet.partData[57] = 0;
    SNBMidlet.partData[60] = 27;
    SNBMidlet.partData[61] = 24;
    SNBMidlet.partData[62] = 1;
    SNBMidlet.partData[63] = 0;
    SNBMidlet.partData[64] = (-70 << 16);
    SNBMidlet.partData[65] = 0;
    SNBMidlet.partData[68] = 27;
    SNBMidlet.partData[69] = 24;
    SNBMidlet.partData[70] = 1;
    SNBMidlet.partData[71] = 0;
    SNBMidlet.partData[72] = 0;
    SNBMidlet.partData[73] = -80;
    SNBMidlet.partData[76] = 22;
    SNBMidlet.partData[77] = 50;
    SNBMidlet.partData[78] = 1;
    SNBMidlet.partData[79] = 0;
    
    // This snapshots the starting positions into slots 2 and 3 before any other event runs.
    triggerEvent(0);
    
    // The two set bits are 1 << (64 / 8) and 1 << (56 / 8), one for each record that triggerEvent
    // cases 21 and 23 clear and re-arm.
    SNBMidlet.armedParts |= 0x100;
    SNBMidlet.armedParts |= 0x80;
    SNBMidlet.partBaseY = 355;
    SNBMidlet.flashX = (SNBMidlet.endX >> 1);
    
    // These slots may have been re-pointed by triggerEvent cases 21, 22 and 23 in an earlier game,
    // so they are restored to the defaults that loadSprites set.
    SNBMidlet.spriteArr[5] = SNBMidlet.enemySprites[enemySpriteCount];
    SNBMidlet.enemyFrame = 1;
    
    SNBMidlet.spriteArr[7] = SNBMidlet.altSpriteArr[spriteIdxA];
    SNBMidlet.spriteArr[8] = SNBMidlet.altSpriteArr[spriteIdxA];
  }
  
  /**
   * Every event first copies each record's current x and y (slots 0 and 1) into slots 2 and 3, so
   * the position in force when the event fired is kept. The event number is then stored in
   * finalBossEvent, which paintSprites uses to choose what to draw.
   */
  private static void triggerEvent(int event)
  {
    for(int i = 0; i < SNBMidlet.partData.length; i += 8)
    {
      SNBMidlet.partData[(i + 2)] = SNBMidlet.partData[(i + 0)];
      SNBMidlet.partData[(i + 3)] = SNBMidlet.partData[(i + 1)];
    }
    switch(event)
    {
      case 15:
        SNBMidlet.dialogBaseY = SNBMidlet.cwCount;
        break;
      case 16:
        SNBMidlet.dialogBaseY = SNBMidlet.cwCount;
        break;
      case 17:
        lastX = SNBMidlet.playerX;
        break;
      case 3:
        if(randomRange(0, 1) == 0)
        {
          // The sweep starts 90 px beyond the right edge with direction 1, or 90 px before the
          // left edge with direction -1.
          SNBMidlet.cwCount = (SNBMidlet.dialogBaseY = (SNBMidlet.endX + 90));
          SNBMidlet.sweepDirection = 1;
        }
        else
        {
          SNBMidlet.cwCount = (SNBMidlet.dialogBaseY = -90);
          SNBMidlet.sweepDirection = -1;
        }
        if(randomRange(0, 1) == 0) {
          SNBMidlet.cxCount = 165 - (SNBMidlet.mapCellHeight << 1);
        } else {
          SNBMidlet.cxCount = 165;
        }
        break;
      case 4:
        SNBMidlet.dialogBaseY = SNBMidlet.cwCount;
        // For example, mapCols 2, leftIcons 3 and mapCellWidth 60 give 2*3 + 180*3/60 = 15.
        // mapCellWidth must not be zero, and difficulty must be at least 1.
        SNBMidlet.finalSweepDuration = SNBMidlet.mapCols * leftIcons[(difficulty - 1)] + 180 * leftIcons[(difficulty - 1)] / SNBMidlet.mapCellWidth;
        SNBMidlet.sweepDirection *= -1;
        break;
      case 5:
        SNBMidlet.dialogBaseY = SNBMidlet.cwCount;
        SNBMidlet.sweepDirection *= -1;
        SNBMidlet.finalSweepDuration = SNBMidlet.finalBossEventTime;
        break;
      case 6:
        SNBMidlet.sweepDirection *= -1;
        break;
      case 2:
        SNBMidlet.attackDelay = randomRange(1000, 2000);
        break;
      case 8:
        SNBMidlet.cxCount = SNBMidlet.playerX;
        SNBMidlet.cwCount = (SNBMidlet.dialogBaseY = -25);
        break;
      case 9:
        SNBMidlet.dialogBaseY = SNBMidlet.cwCount;
        break;
      case 10:
        SNBMidlet.dialogBaseY = SNBMidlet.cwCount;
        break;
      case 12:
        SNBMidlet.shakeOffset = 22;
        SNBMidlet.tremorTime = 3500;
        break;
      case 13:
        SNBMidlet.partData[79] = 1;
        for(int i = 0; i < SNBMidlet.partData.length; i += 8) {
          SNBMidlet.partData[(i + 6)] = 2;
        }
        break;
      case 18:
        SNBMidlet.partData[(SNBMidlet.partOffset + 7)] = 1;
        break;
      case 21:
        SNBMidlet.partData[(SNBMidlet.partOffset + 7)] = 0;
        musicTimer = 0;
        // This clears only the bit of the current record. For example, partOffset 64 clears 0x100
        // and partOffset 56 clears 0x80, the two bits initFinalBoss sets.
        SNBMidlet.armedParts &= ~(1 << SNBMidlet.partOffset / 8);
        // When no record bits are left, a random sprite from 0..spriteCount2-1 is drawn into slot
        // 5, and record 16's flag (index 23) is set.
        if(SNBMidlet.armedParts == 0)
        {
          SNBMidlet.enemyIndex = randomRange(0, enemySpriteCount - 1);
          SNBMidlet.spriteArr[5] = SNBMidlet.enemySprites[SNBMidlet.enemyIndex];
          SNBMidlet.enemyFrame = 1;
          SNBMidlet.partData[23] = 1;
        }
        break;
      case 22:
        SNBMidlet.spriteArr[(SNBMidlet.partOffset / 8)] = SNBMidlet.altSpriteArr[spriteIdxA];
        SNBMidlet.partData[(SNBMidlet.partOffset + 6)] = 1;
        break;
      case 23:
        SNBMidlet.enemyIndex = enemySpriteCount;
        SNBMidlet.spriteArr[5] = SNBMidlet.enemySprites[SNBMidlet.enemyIndex];
        SNBMidlet.enemyFrame = 1;
        SNBMidlet.partData[23] = 0;
        // This re-arms exactly one record. If bit 0x100 is clear, the record at offset 64 is
        // chosen; otherwise the record at offset 56 is chosen. Its bit is set again so case 21 can
        // clear it later.
        if((SNBMidlet.armedParts & 0x100) == 0)
        {
          SNBMidlet.partOffset = 64;
          SNBMidlet.armedParts |= 0x100;
        }
        else
        {
          SNBMidlet.partOffset = 56;
          SNBMidlet.armedParts |= 0x80;
        }
        break;
      case 24:
        SNBMidlet.partData[(SNBMidlet.partOffset + 6)] = 2;
        break;
      case 26:
        SNBMidlet.shakeOffset = 11;
        SNBMidlet.tremorTime = 2000;
        break;
      case 27:
        if(SNBMidlet.playerX >= SNBMidlet.endX >> 1) {
          addObject(8, 0);
        } else {
          addObject(8, 1);
        }
        break;
    }
    SNBMidlet.finalBossEvent = event;
    SNBMidlet.finalBossEventTime = 0;
  }
  
  private static void paintSprites(int layers)
  {
    if(blinkOn) {
      return;
    }
    // Events below 12 draw single effect sprites. Events 8 to 10 draw the hit sprite with
    // cxCount as x. Events 4 and 5 draw the arrow with cwCount as x and cxCount as y.
    if(SNBMidlet.finalBossEvent < 12)
    {
      if((layers & 0x1) != 0) {
        SNBMidlet.flashSprite.drawLayer(1, SNBMidlet.canvasImage, SNBMidlet.flashX - SNBMidlet.cameraX, SNBMidlet.flashY - SNBMidlet.cameraY, 0);
      }
      if((SNBMidlet.finalBossEvent >= 8) && (SNBMidlet.finalBossEvent <= 10))
      {
        SNBMidlet.hitSprite.drawLayer(1, SNBMidlet.canvasImage, SNBMidlet.cxCount - SNBMidlet.cameraX, SNBMidlet.cwCount - SNBMidlet.cameraY, 0);
        return;
      }
      if((SNBMidlet.finalBossEvent < 4) || (SNBMidlet.finalBossEvent > 5)) {
        return;
      }
      // Transform 4 mirrors the arrow when the direction is -1; event 5 inverts that choice.
      int mirror = SNBMidlet.sweepDirection == -1 ? 4 : 0;
      if(SNBMidlet.finalBossEvent == 5) {
        mirror = mirror == 4 ? 0 : 4;
      }
      SNBMidlet.arrowSprite.drawLayer(1, SNBMidlet.canvasImage, SNBMidlet.cwCount - SNBMidlet.cameraX, SNBMidlet.cxCount - SNBMidlet.cameraY, mirror);
      return;
    }
    for(int i = 0; i < SNBMidlet.partData.length; i += 8)
    {
      int frame = 1;
      if((layers & SNBMidlet.partData[(i + 6)]) != 0)
      {
        // The record at offset 40 is spriteArr slot 5, the enemy sprite, and it alone uses
        // enemyFrame.
        if(i == 40) {
          frame = SNBMidlet.enemyFrame;
        }
        // partDrawFlags bit 0x1 draws the sprite plain and bit 0x2 draws it mirrored; with both bits
        // set it is drawn twice. x is partBaseX plus the integer part of slot 0, and y is partBaseY
        // plus slot 1.
        if((partDrawFlags[(i / 8)] & 0x1) != 0) {
          SNBMidlet.spriteArr[(i / 8)].drawLayer(frame, SNBMidlet.canvasImage, SNBMidlet.partBaseX + (SNBMidlet.partData[(i + 0)] >> 16) - SNBMidlet.cameraX, SNBMidlet.partBaseY + SNBMidlet.partData[(i + 1)] - SNBMidlet.cameraY, 0);
        }
        if((partDrawFlags[(i / 8)] & 0x2) != 0) {
          SNBMidlet.spriteArr[(i / 8)].drawLayer(frame, SNBMidlet.canvasImage, SNBMidlet.partBaseX + (SNBMidlet.partData[(i + 0)] >> 16) - SNBMidlet.cameraX, SNBMidlet.partBaseY + SNBMidlet.partData[(i + 1)] - SNBMidlet.cameraY, 4);
        }
      }
    }
  }
  
  /**
   * After this runs, paintSprites and triggerEvent would hit null until loadSprites and initFinalBoss
   * run again.
   */
  private static void releaseFinalBoss()
  {
    SNBMidlet.partData = null;
    SNBMidlet.canvasImage = null;
    SNBMidlet.spriteArr = null;
    SNBMidlet.hitSprite = null;
    SNBMidlet.arrowSprite = null;
    SNBMidlet.flashSprite = null;
    SNBMidlet.altSpriteArr = null;
    SNBMidlet.enemySprites = null;
  }

    private static void updateFinalBoss() {
        // State 18 has no exit of its own in the switch below. It leaves here once
        // lerpDurations[difficulty - 1] has passed. difficulty must be at least 1 and within the
        // length of every per-difficulty table.
        if (finalBossEvent == 18 && finalBossEventTime >= lerpDurations[difficulty - 1]) {
            shakeOffset = 22;
            shakeTime = 2000;
            triggerEvent(19);
        }
        updateEffects();
        finalBossEventTime += frameDelta;
        soundTimer += frameDelta;
        musicTimer += frameDelta;
        shakeTimer += frameDelta;
        enemyFrame = spriteArr[5].resolveIndex(enemyFrame, frameDelta);
        checkBossContact();
        checkItemHits();
        switch (finalBossEvent) {
            case 0:
                if (finalBossEventTime > 6000) {
                    triggerEvent(1);
                }
                break;
            case 1:
                flashY = 375 - (interpolate(250 * 0x10000, 250 * 0x10000, finalBossEventTime, 1500) >> 16);
                if (finalBossEventTime > 1500) {
                    triggerEvent(2);
                }
                break;
            case 2:
                // Each pass chooses the next attack from whichever of speedTable and speedCap is
                // still above zero, at random when both are. Once both have run out, state 11
                // starts.
                if (finalBossEventTime >= attackDelay) {
                    if (speedTable > 0 && speedCap > 0) {
                        triggerEvent(randomRange(0, 1) == 0 ? 3 : 7);
                    } else if (speedTable > 0) {
                        triggerEvent(7);
                    } else if (speedCap > 0) {
                        triggerEvent(3);
                    } else {
                        triggerEvent(11);
                    }
                }

                break;
            case 3:
                {
                    final int range = 60 + (endX >> 1);
                    final int offset = interpolate(range << 16, (range << 16) * 3 / 4, finalBossEventTime, 1000) >> 16;
                    flashX = (endX >> 1) + sweepDirection * offset;
                    if (finalBossEventTime >= 1000) {
                        triggerEvent(4);
                    }
                }
                break;
            case 4:
                // The x position grows linearly with time in the state. Each entry of leftIcons
                // must be nonzero, since it is the divisor.
                cwCount = dialogBaseY + ((sweepDirection) * (finalBossEventTime) * mapCellWidth) / (leftIcons[difficulty - 1]);
                flashX = cwCount + sweepDirection * 60;
                checkBulletHitsA();
                if (finalBossEventTime >= finalSweepDuration) {

                    triggerEvent(6);
                }
                break;
            case 5:
                cwCount = dialogBaseY + ((sweepDirection) * (finalBossEventTime) * mapCellWidth) / (leftIcons[difficulty - 1]);
                flashX = cwCount + sweepDirection * -60;

                if (finalBossEventTime >= finalSweepDuration) {

                    triggerEvent(6);
                }
                break;

            case 6:
                {
                    final int range = 60 + (endX >> 1);
                    final int offset = range - (interpolate(range << 16, (range << 16) * 3 / 4, finalBossEventTime, 1000) >> 16);
                    flashX = (endX >> 1) - sweepDirection * offset;
                    if (finalBossEventTime >= 1000) {
                        triggerEvent(2);
                    }
                }
                break;
            case 7:
                // 13107200 is 200 << 16. The shift back by 16 returns whole pixels.
                flashY = 125 - (interpolate(13107200, 13107200, finalBossEventTime, stepDurations[difficulty - 1]) >> 16);
                if (finalBossEventTime >= stepDurations[difficulty - 1]) {
                    triggerEvent(8);
                }
                break;

            case 8:
                {
                    // The same 200 pixel curve as state 7 moves x and y together, with y starting
                    // from -75.
                    final int offset = SNBMidlet.interpolate(13107200,
                            13107200, finalBossEventTime,
                            stepDurations[difficulty - 1]) >> 16;
                    cwCount = dialogBaseY + offset;
                    flashY = -75 + offset;
                }

                checkBulletHitsB();
                if (finalBossEventTime >= stepDurations[difficulty - 1]) {
                    shakeOffset = 22;
                    shakeTime = 2000;
                    scheduleDelays(1);
                    triggerEvent(9);
                }
                break;
            case 9:
                checkTrigger();
                checkBulletHitsB();
                if (finalBossEventTime >= 1000) {
                    triggerEvent(10);
                }
                break;
            case 10:
                {
                    final int offset = SNBMidlet.interpolate(200 * 0x10000, 0, finalBossEventTime, 1000) >> 16;
                    cwCount = dialogBaseY - offset;
                }

                checkBulletHitsB();
                if (finalBossEventTime >= 1000) {
                    triggerEvent(2);
                }
                break;
            case 11:
                {
                    final int offset = interpolate(175 << 16, 175 << 16,
                            finalBossEventTime,
                            1000) >> 16;
                    flashY = 125 + offset;
                }
                if (finalBossEventTime >= 1000) {
                    triggerEvent(12);
                    setTitleText(readStringAt(5));

                }
                break;
            case 12:
                partBaseY = 355
                        - (interpolate(200 * 0x10000, 150 * 0x10000, finalBossEventTime, 3000)
                        >> 16);

                if (finalBossEventTime >= 3000) {
                    triggerEvent(13);
                }
                break;
            case 13:
                // The motion spans the first 500 of the state, which then holds until 3000.
                partBaseY = 155
                        + (interpolate(10 * 0x10000, (int) (7.5 * 0x10000),
                                finalBossEventTime,
                                500) >> 16);

                if (finalBossEventTime >= 3000) {
                    soundTimer = 0;
                    triggerEvent(25);
                }
                break;
            case 14:
                {
                    // Once lagDurations[difficulty - 1] has passed, the scene falls back to state
                    // 23, but only while bit 256 or bit 128 of armedParts is clear.
                    if (lagDurations[difficulty - 1] <= musicTimer
                            && ((armedParts & 256) == 0 || (armedParts & 128) == 0)) {
                        triggerEvent(23);
                    } else if (30000 <= soundTimer) {
                        soundTimer = 0;
                        if (countObjects() < 2 && armedParts != 0) {
                            triggerEvent(25);
                        }
                    } else if (playerX < partBaseX && playerX >= (partBaseX - 70)
                            && (armedParts & 256) != 0) {
                        partOffset = 64;
                        triggerEvent(17);
                    } else if (playerX > partBaseX && playerX <= (partBaseX + 70)
                            && (armedParts & 128) != 0) {
                        partOffset = 56;
                        triggerEvent(17);
                    } else {
                        // Slot 72 is part 9's x in 16.16. Adding partBaseX << 16 gives its screen x
                        // for the comparison with playerFixedX.
                        int target = partData[72] + (partBaseX << 16);
                        int dist = Math.abs(target - playerFixedX);

                        if (dist >> 16 <= partData[76] >> 1
                                && armedParts != 0) {
                            triggerEvent(15);
                        }
                    }
                }
                break;
            case 15:
                {
                    final int offset = interpolate(175 - (partBaseY + partData[75]) << 16, 175 - (partBaseY + partData[75]) << 16,
                            finalBossEventTime, difficultyCooldowns[difficulty - 1]) >> 16;
                    partData[73] = partData[75] + offset;
                    if (finalBossEventTime >= difficultyCooldowns[difficulty - 1]) {
                        scheduleDelays(1);
                        triggerEvent(16);
                    }
                }
                break;
            case 16:
                {
                    final int offset = interpolate(-(90 * 0x10000), 0, finalBossEventTime,
                            1000) >> 16;
                    partData[73] = partData[75] + offset;
                    if (finalBossEventTime >= 1000) {
                        triggerEvent(14);
                        shakeTimer = 0;
                        trackingSpeed = 0;
                    }
                }
                break;
            case 17:
                {
                    // 1920 * 1024 equals 30 << 16, so the arguments are 40 and 30 pixels in 16.16.
                    final int offset = interpolate(40 * 0x10000, 1920 * 1024,
                            finalBossEventTime, 400) >> 16;
                    partData[partOffset + 1] = partData[partOffset + 3] - offset;
                    if (finalBossEventTime >= 400) {
                        triggerEvent(18);
                        // partOffset / 8 is the part number, 8 or 7, whose sprite is swapped.
                        spriteArr[partOffset / 8] = altSpriteArr[spriteIdxB];
                    }
                }
                break;
            case 18:
                {
                    final int progress = SNBMidlet.interpolate(50 * 0x10000, 50 * 0x10000,
                            finalBossEventTime,
                            lerpDurations[difficulty - 1]);
                    partData[partOffset + 1] = partData[partOffset + 3] + (progress >> 16);
                    // Moves x from its base toward lastX in proportion to how far the 50 pixel
                    // drop has progressed.
                    final int shift = (partBaseX + (partData[partOffset + 2] >> 16)
                            - lastX)
                            * progress / (50 * 0x10000);
                    partData[partOffset + 0] = partData[partOffset + 2]
                            - (shift << 16);
                }
                break;

            case 19:
                if (finalBossEventTime >= 1000) {
                    triggerEvent(20);
                }
                break;
            case 20:
                {
                    // Part 8 (index 64) arcs out to the left and part 7 to the right, 70 pixels
                    // either way.
                    final int side = partOffset == 64 ? -(70 * 0x10000) : 70 * 0x10000;
                    setScrollTarget(partData[partOffset + 2], -10, side, 0,
                            (partData[partOffset + 2] + side) >> 1, -80, finalBossEventTime, 700);
                    // setScrollTarget leaves its result in scrollX and scrollY.
                    partData[partOffset + 0] = scrollX;
                    partData[partOffset + 1] = scrollY;
                    // swap the sprite back once, when the halfway point is crossed
                    if (finalBossEventTime - frameDelta < 350 && finalBossEventTime >= 350) {
                        spriteArr[partOffset / 8] = altSpriteArr[spriteIdxA];
                        partData[partOffset + 7] = 0;
                    }
                    if (finalBossEventTime >= 700) {
                        triggerEvent(14);
                    }
                }
                break;
            case 21:
                {
                    final int lift = interpolate(20 * 0x10000, 15 * 0x10000, finalBossEventTime, 200);
                    partData[partOffset + 1] = partData[partOffset + 3] - (lift >> 16);
                    final int sway = interpolate(-5 * 0x10000, -5 * 0x10000 * 3 / 4, finalBossEventTime,
                            200);
                    partData[17] = partData[19] + (sway >> 16);
                    partData[49] = partData[51] + (sway >> 16);
                    partData[1] = partData[3] + (sway >> 16);

                    if (finalBossEventTime >= 200) {
                        triggerEvent(22);
                    }
                }
                break;
            case 22:
                {
                    final int range = 300 - (partBaseY + partData[partOffset + 1]) << 16;
                    final int drop = interpolate(range, range * 3 / 4,
                            finalBossEventTime,
                            400);
                    partData[partOffset + 1] = partData[partOffset + 3] + (drop >> 16);
                    int leftRange = -15 * 0x10000;
                    if (armedParts == 0) {
                        leftRange -= cgCount;
                    }
                    final int leftOffset = interpolate(leftRange, leftRange * 3 / 4, finalBossEventTime, 400);

                    partData[17] = partData[19] - (leftOffset >> 16);
                    partData[49] = partData[51] - (leftOffset >> 16);

                    int rightRange = -15 * 0x10000;
                    if (armedParts == 0) {
                        rightRange -= chCount;
                    }
                    final int rightOffset = interpolate(rightRange, rightRange * 3 / 4, finalBossEventTime, 400);
                    partData[1] = partData[3] - (rightOffset >> 16);
                    if (finalBossEventTime >= 400) {
                        // Puts the part back at y 300, 70 pixels to the side it came from.
                        partData[partOffset + 1] = 300;
                        partData[partOffset + 0] = partOffset == 56 ? (70 * 0x10000)
                                : -(70 * 0x10000);

                        triggerEvent(14);
                    }
                }
                break;
            case 23:
                {
                    final int range = partData[partOffset + 3] + 20 << 16;
                    final int rise = interpolate(range, range * 3 / 4, finalBossEventTime,
                            1000);
                    partData[partOffset + 1] = partData[partOffset + 3] - (rise >> 16);

                    int leftRange = -15 * 0x10000;
                    if (armedParts != (256 + 128)) {
                        leftRange += cgCount;
                    }
                    final int leftOffset = interpolate(leftRange, leftRange * 3 / 4, finalBossEventTime, 1000);
                    partData[17] = partData[19] + (leftOffset >> 16);
                    partData[49] = partData[51] + (leftOffset >> 16);

                    int rightRange = -15 * 0x10000;
                    if (armedParts != (256 + 128)) {
                        rightRange += chCount;
                    }

                    final int rightOffset = interpolate(rightRange, rightRange * 3 / 4, finalBossEventTime, 1000);
                    partData[1] = partData[3] + (rightOffset >> 16);
                    if (finalBossEventTime >= 1000) {
                        triggerEvent(24);
                    }
                }
                break;
            case 24:
                {
                    final int lift = interpolate(20 * 0x10000, 15 * 0x10000, finalBossEventTime, 300);
                    partData[partOffset + 1] = partData[partOffset + 3] + (lift >> 16);
                    final int sway = interpolate(-5 * 0x10000, -5 * 0x10000 * 3 / 4, finalBossEventTime,
                            300);
                    partData[17] = partData[19] - (sway >> 16);
                    partData[49] = partData[51] - (sway >> 16);
                    partData[1] = partData[3] - (sway >> 16);

                    if (finalBossEventTime >= 300) {

                        // Keeps cycling between states 23 and 24 until both bits 256 and 128 of
                        // armedParts are set.
                        if ((armedParts & 256) == 0 || (armedParts & 128) == 0) {
                            triggerEvent(23);
                        } else {
                            triggerEvent(14);
                        }
                    }
                }
                break;
            case 25:
                {
                    final int rise = SNBMidlet.interpolate(35 * 0x10000, 35 * 0x10000 * 3 / 4, finalBossEventTime,
                            1000) >> 16;
                    partData[17] = partData[19] - rise;
                    partData[1] = partData[3] - rise;

                    final int middleRise = SNBMidlet.interpolate(27 * 0x10000, 27 * 0x10000 * 3 / 4, finalBossEventTime,
                            1000) >> 16;
                    partData[49] = partData[51] - middleRise;
                    if (finalBossEventTime >= 1000) {
                        triggerEvent(26);
                    }
                }
                break;
            case 26:
                {
                    final int wobble = computeWobble(6 * 0x10000, finalBossEventTime, 333);
                    partData[16] = partData[18] + wobble;
                    partData[48] = partData[50] + wobble;
                    partData[0] = partData[2] + (wobble >> 1);
                    // The wobble runs for 2000 before x is put back on its base.
                    if (finalBossEventTime >= 2000) {
                        partData[16] = partData[18];
                        partData[48] = partData[50];
                        triggerEvent(27);
                    }
                }
                break;
            case 27:

                {
                    final int rise = SNBMidlet.interpolate(35 * 0x10000, 35 * 0x10000 * 3 / 4, finalBossEventTime,
                            1000) >> 16;
                    partData[17] = partData[19] + rise;
                    partData[1] = partData[3] + rise;

                    final int middleRise = SNBMidlet.interpolate(27 * 0x10000, 27 * 0x10000 * 3 / 4, finalBossEventTime,
                            1000) >> 16;
                    partData[49] = partData[51] + middleRise;
                    if (finalBossEventTime >= 1000) {
                        triggerEvent(14);
                    }
                }
                break;

            case 28:
                // Picks the start index of a random 8-int part record. The effect then appears at
                // a random spot within that part's width and up to its height above its y.
                int partIndex = randomRange(0, (partData.length / 8) - 1) * 8;
                int spotX = partBaseX
                        + (partData[partIndex + 0] >> 16) + randomRange(-(partData[partIndex + 4] >> 1),
                                partData[partIndex + 4] >> 1);

                int spotY = partBaseY + (partData[partIndex + 1] >> 16)
                        + randomRange(-partData[partIndex + 5], 0);

                addHitEffect(2, spotX,
                        spotY, 0);

                updateBlinkPhase(finalBossEventTime);

                // After 5000 of the end effects the stage starts over with the blink turned on.
                if (finalBossEventTime > 5000) {
                    blinkOn = true;
                    completeLevel();
                }
                break;

            default:
                break;
        }

        // From state 12 on, and only while armedParts is nonzero, part 9 bobs in y and slides its
        // x toward the player. The excluded states 15 and 16 set partData[73] themselves, and
        // state 28 is the end sequence.
        if (finalBossEvent >= 12
                && finalBossEvent != 28
                && armedParts != 0
                && finalBossEvent != 15
                && finalBossEvent != 16) {
            int bob = computeWobble(8 * 0x10000, shakeTimer, 1000) >> 16;
            partData[73] = -80 + bob;

            int target = partData[72] + (partBaseX << 16);
            int dist = Math.abs(target - playerFixedX);
            // Both limits are 16.16 fixed point. 2621440 is 40 << 16, and 1966080 is 30 << 16.
            int acceleration = 2621440;
            int targetSpeed = 4181188;
            // speed scales with the distance up to 30 pixels
            if (dist <= 1966080) {
                // The product needs a long: at the 30 pixel limit, 1966080 * 4181188 is about
                // 8.2e12, far past the int range. At 15 pixels (983040) targetSpeed comes out at
                // 2090594, half the full value.
                targetSpeed = (int) (dist * 4181188L / 1966080L);
            }
            trackingSpeed = moveTowards(targetSpeed, trackingSpeed, acceleration);

            // trackingSpeed is a rate per second. Scaling it by frameDelta / 1000 turns it into this
            // frame's move.
            int step = trackingSpeed * frameDelta / 1000;

            if (playerX << 16 < target) {
                // When the gap to the target is smaller than one step, the step is set to the
                // exact gap. The part then lands on the player instead of overshooting.
                if (target - (playerX << 16) < step) {
                    step = (playerX << 16) - target;
                } else {
                    step *= -1;
                }
            } else if ((playerX << 16) > partData[72]
                    && ((playerX << 16) - target) < step) {
                step = (playerX << 16) - target;
            }
            partData[72] += step;
        }
        // The old wobble is subtracted before the new one is added, so only the current swing
        // stays on the y values and offsets never pile up from frame to frame. cfCount wraps at
        // 2000, and chCount runs 200 ahead of cgCount so the two sides move out of step.
        if ((finalBossEvent == 14 || finalBossEvent == 15 || finalBossEvent == 16)
                && armedParts != 0) {
            cfCount = (cfCount + frameDelta) % 2000;

            partData[17] -= cgCount;
            partData[49] -= cgCount >> 1;
            partData[1] -= chCount;

            cgCount = computeWobble(1 << 18, cfCount, 1000) >> 16;
            chCount = computeWobble(1 << 18, cfCount + 200,
                    1000) >> 16;
            partData[17] += cgCount;
            partData[1] += chCount;
            partData[49] += cgCount >> 1;
        }

        // These copies run after every state update, so parts 1, 4 and 5 take this frame's
        // position of part 2, and part 3 takes only its y.
        partData[25] = partData[17];
        partData[8] = partData[16];
        partData[9] = partData[17];

        partData[32] = partData[16];

        partData[33] = partData[17];

        partData[40] = partData[16];
        partData[41] = partData[17];
    }

    private static final void checkBulletHitsA() {
        // Visits each 8-int effect record from the last to the first. Slot 0 is the kind, and only
        // kind 1 is tested.
        for (int index = drawQueue.length; (index -= 8) >= 0;) {
            final int kind = drawQueue[index];
            if (kind != 1) {
                continue;
            }
            computeEffectBounds(index);
            int left = cwCount + sweepDirection * -30;
            int right = cwCount + sweepDirection * -25;
            int top = cxCount - 20;
            int bottom = cxCount;

            // When sweepDirection is negative, the two x edges come out reversed: -1 gives +30
            // and +25. They are swapped so the overlap test below gets min before max.
            if (left > right) {
                final int swap = left;
                left = right;
                right = swap;
            }
            if ((bulletLeft <= right) && (bulletRight >= left)
                    && (bulletTop <= bottom) && (bulletBottom >= top)) {
                final int type = drawQueue[index + 1];
                removeEffect(index, true);

                // type % 3 keeps the index within 0..2 whatever group the effect type is in.
                speedCap -= difficultyEnemyCounts[type % 3];
                scheduleDelays(2);
                triggerEvent(5);
            }

        }

    }

    private static final void checkBulletHitsB() {
        for (int index = drawQueue.length; (index -= 8) >= 0;) {
            final int kind = drawQueue[index];
            if (kind != 1) {
                continue;
            }
            computeEffectBounds(index);
            // Target box 14 pixels wide around cxCount, spanning 90 pixels above cwCount.
            int left = cxCount - 7;
            int right = cxCount + 7;
            int top = cwCount - 90;
            int bottom = cwCount;

            if ((bulletLeft <= right) && (bulletRight >= left)
                    && (bulletTop <= bottom) && (bulletBottom >= top)) {
                removeEffect(index, false);
            }

        }

    }

    private static final void checkItemHits() {
        if (finalBossEvent == 28) {
            return;
        }
        int top, left, bottom, right;
        if (enemyIndex != enemySpriteCount) {
            top = partBaseY
                    + partData[17] - partData[21];
            left = partBaseX
                    + (partData[16] >> 16) - (partData[20] >> 1);
            // Bounds of part 2 in screen space; y comes from partBaseY and x from partBaseX plus the
            // 16.16 x.
            bottom = top + partData[21];
            right = left + partData[20];
        } else {
            if (finalBossEvent != 19) {
                return;
            }
            // When enemyIndex equals enemySpriteCount, only the part chosen by partOffset is
            // hit-tested, and only in state 19.
            top = partBaseY + partData[partOffset + 1] - partData[partOffset + 5];
            left = partBaseX + (partData[partOffset + 0] >> 16) - (partData[partOffset + 4] >> 1);
            bottom = top + partData[partOffset + 5];
            right = left + partData[partOffset + 4];
        }
        for (int index = drawQueue.length; (index -= 8) >= 0;) {
            final int kind = drawQueue[index];
            if (kind != 1) {
                continue;
            }
            computeEffectBounds(index);

            if ((bulletLeft <= right) && (bulletRight >= left)
                    && (bulletTop <= bottom) && (bulletBottom >= top)) {
                final int type = drawQueue[index + 1];
                if (enemyIndex != enemySpriteCount) {

                    // The effect type divided by 3 gives its group. Only effects whose group
                    // matches enemyIndex do damage; the rest are removed without credit.
                    if ((type / 3) != enemyIndex) {
                        removeEffect(index, false);
                        continue;
                    }
                    removeEffect(index, true);

                    // With the group matched above, type - enemyIndex * 3 is the same as type % 3,
                    // so difficultyBossHits is read at 0..2.
                    finalBossHitsLeft -= difficultyBossHits[type - (enemyIndex * 3)];
                    skipIntro();
                    scheduleDelays(2);
                    if (finalBossHitsLeft <= 0) {
                        triggerEvent(28);
                        resetObjects();
                        continue;
                    }
                    triggerEvent(23);
                    continue;

                }
                // When enemyIndex equals enemySpriteCount, only group 2 counts, and a hit sends the
                // scene to state 21.
                if ((type / 3) != 2) {
                    removeEffect(index, false);
                    continue;
                }
                removeEffect(index, true);

                triggerEvent(21);
            }

        }

    }

    private static void onEvent(final int event) {
        if (finalBossEvent == 28) {
            return;
        }
        // In states 4 and 9 events are handled here and never reach the checks below.
        if (finalBossEvent == 4) {
            if (event == 3) {
                speedCap -= 3;
                scheduleDelays(2);
                triggerEvent(5);
            }
            return;
        } else if (finalBossEvent == 9) {
            if (event == 1) {
                // Event 1 during state 9 pushes the timer back 2000. State 9 ends at 1000, so each
                // such event keeps it running longer.
                finalBossEventTime -= 2000;
            }
            return;
        }
        // Any event other than enemyIndex is ignored while enemyIndex differs from enemySpriteCount. A
        // matching one costs 3 health, and at zero or below the end sequence in state 28 starts.
        if (enemyIndex != enemySpriteCount) {
            if (enemyIndex != event) {
                return;
            }
            finalBossHitsLeft -= 3;
            skipIntro();
            scheduleDelays(2);
            if (finalBossHitsLeft <= 0) {
                triggerEvent(28);
                resetObjects();
            } else {
                triggerEvent(23);
            }
            return;
        } else if (finalBossEvent == 19) {
            if (event == 2) {
                triggerEvent(21);
            }
        }
    }

    private static void checkTrigger() {

        // Nothing is tested when computeHitBox reports no box for the player.
        if (!computeHitBox(1, playerX, playerY)) {
            return;
        }

        int left = cxCount - 7;
        int right = cxCount + 7;
        int top = cwCount - 90;
        int bottom = cwCount;

        if ((hitLeft <= right) && (hitRight >= left)
                && (hitTop <= bottom) && (hitBottom >= top)) {

            // Each hit uses up one speedTable charge. State 2 stops picking state 7 once the
            // charges run out.
            speedTable--;

            scheduleDelays(2);
            handleInput(14, 0);

            triggerEvent(10);

        }

    }

    private static void checkBossContact() {
        if (finalBossEvent == 28) {
            return;
        }

        if (!computeHitBox(1, playerX, playerY)) {
            return;
        }

        // Parts whose slot 7 is zero are inactive and skipped. A hit counts only on parts 7 and 8
        // and only during state 19.
        for (int entry = 0; entry < partData.length; entry += 8) {
            if (partData[entry + 7] == 0) {
                continue;
            }

            int top = partBaseY + partData[entry + 1]
                    - partData[entry + 5];

            int left = partBaseX + (partData[entry] >> 16)
                    - (partData[entry + 4] >> 1);
            int bottom = top + partData[entry + 5];
            int right = left + partData[entry + 4];
            if ((hitLeft <= right)
                    && (hitRight >= left)
                    && (hitTop <= bottom)
                    && (hitBottom >= top)
                    && (entry / 8 == 7 || entry / 8 == 8)
                    && finalBossEvent == 19) {
                scheduleDelays(2);
                triggerEvent(21);
            }

        }

    }

    /**
     * Sets the setup menu
     *
     * @throws IOException There is a problem loading the resources.
     */
    private static void enterSetupMenu() throws IOException {

        textComplete = false;
        selectViewport(0);
        fadeMode = 1;

        ciCount = 3;

        // Each label gets four ints, and the last of each four is that label's index.
        final int actions[];
        // A levelIndex below 1 gets the three-entry menu; otherwise the five-entry one is shown.
        if (levelIndex < 1) {
            menuLabels = new String[]{
                readStringAt(40),
                readStringAt(41),
                readStringAt(42)
            };

            actions = new int[]{
                10, 0, 0, 0,
                10, 0, 0, 1,
                10, 0, 0, 2
            };
        } else {
            menuLabels = new String[]{
                readStringAt(35),
                readStringAt(36),
                readStringAt(37),
                readStringAt(38),
                readStringAt(39)
            };

            actions = new int[]{
                10, 0, 0, 0,
                10, 0, 0, 1,
                10, 0, 0, 2,
                10, 0, 0, 3,
                10, 0, 0, 4
            };
        }

        initTextList(menuLabels, actions,
                null,
                0,
                0,
                screenWidth, screenHeight - 11,
                1, -1,
                0xff0f0f0f,
                -1,
                0, 0, 3);

        playSound(13);

        queueSound(soundIds[0], -1);
    }

    /**
     * Updates the setup menu and handles the input.
     */
    private static void handleStoryInput() {
        // The flag is set only once no pages remain. The event record is then reset once, with
        // event 0 stored as the starting entry.
        if (!textComplete) {
            textComplete = !hasMoreItems();
            if (textComplete) {
                GameCanvas.resetEvents();
                GameCanvas.recordEvent(0);
            }
        }

        // Confirming moves to the next page while pages remain. On the last page it queues state
        // 6, then 27 or 36 depending on levelIndex.
        if ((GameCanvas.softKeyEvent == 3) || (GameCanvas.softKeyEvent == 0)
                || (GameCanvas.keysDown & 0x20040) != 0) {
            if (!hasMoreItems()) {
                if (levelIndex < 1) {
                    phase = ciCount;
                    fadeMode = backCode;
                    nextState = 6;
                    nextScreenAfter = 27;
                } else {
                    fadeMode = backCode;
                    phase = ciCount;

                    nextScreenAfter = 36;
                    nextState = 6;
                }
                stopSound();
            } else {
                advancePage();
            }
        }
        // Event 4 goes straight to 27 or 36 without passing through state 6.
        if (GameCanvas.softKeyEvent == 4) {
            if (levelIndex < 1) {
                nextState = 27;
            } else {
                nextState = 36;
            }
            stopSound();
        }

    }

    /**
     * Paints the setup menu.
     */
    private static void refreshMenus() {
        drawBackground();
        paintItems();
    }

    private static void showAboutInfo()
    {
        int[] actions;
        selectViewport(0);

        String version = GameMidlet.instance.getAppProperty("MIDlet-Version");
        String vendor = GameMidlet.instance.getAppProperty("MIDlet-Vendor");

        String[] lines;
        if (version != null && vendor != null) {
            lines = new String[] {
                    SNBMidlet.readStringAt(0),
                    SNBMidlet.readStringAt(25),
                    SNBMidlet.readStringAt(26),
                    SNBMidlet.readStringAt(27),
                    SNBMidlet.readStringAt(28),
                    SNBMidlet.readStringAt(29),
                    SNBMidlet.readStringAt(30),
                    new StringBuffer().append(SNBMidlet.readStringAt(31)).append(" ").append(version).append('\n').toString(),
                    SNBMidlet.readStringAt(32)
            };
            // The leading (2, 0) makes string 0 a header on every page; the second (2, 0) ends the
            // page after the version line and repeats the header above the last string.
            actions = new int[] { 2, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 2, 0, 0, 8 };
        }
        else {
            lines = new String[] {
                    SNBMidlet.readStringAt(0),
                    SNBMidlet.readStringAt(25),
                    SNBMidlet.readStringAt(26),
                    SNBMidlet.readStringAt(27),
                    SNBMidlet.readStringAt(28),
                    SNBMidlet.readStringAt(29),
                    SNBMidlet.readStringAt(30),
                    SNBMidlet.readStringAt(32)
            };
            actions = new int[] { 2, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 2, 0, 0, 7 };
        }

        // Align 3 centres the text both ways, and the height leaves room for frame 0 of font at
        // the bottom. Continuous 1 turns pages only on input.
        initTextList(lines, actions, null, 0, 0, screenWidth, screenHeight - font.getFrameHeight(0), 1, -1, -8926, -1, 0, 0, 3);

        if (SNBMidlet.previousState == 19) {
            GameCanvas.recordEvent(3);
            GameCanvas.recordEvent(1);
        }
        if (SNBMidlet.previousState != 19 && SNBMidlet.menuSoundPending) {
            // The sound plays only once, as menuSoundPending is cleared after it; loadMenuArt shares
            // the flag.
            playSound(0);
            SNBMidlet.queueSound(SNBMidlet.soundIds[0], 1);
            SNBMidlet.menuSoundPending = false;
        }
        SNBMidlet.textComplete = false;
    }

    private static void handleAboutInput()
    {
        if (GameCanvas.softKeyEvent == 1) {
            SNBMidlet.nextState = 19;
        }

        if (!SNBMidlet.textComplete) {
            SNBMidlet.textComplete = !SNBMidlet.hasMoreItems();
            if (SNBMidlet.textComplete) {
                // Once the last page is reached, pending events are replaced by event 0, which the
                // check below treats as an advance.
                GameCanvas.resetEvents();
                GameCanvas.recordEvent(0);
            }
        }

        // Confirm key, event 3 or event 0 turns the page, or leaves for state 19 after the last
        // one.
        boolean advance = (GameCanvas.softKeyEvent == 3) || ((GameCanvas.keysDown & 0x20040) != 0) || (GameCanvas.softKeyEvent == 0);
        if (advance) {
            if (!SNBMidlet.hasMoreItems()) {
                SNBMidlet.nextState = 19;
                return;
            }
            SNBMidlet.advancePage();
        }
    }

    private static void refreshIfUnset()
    {
        // Redraws only while no state change is pending.
        if (SNBMidlet.nextState < 0) {
            drawBackground();
            paintItems();
        }
    }

    private static void resetLayout()
    {
        clearTextData();
    }

    /**
     * Starts a paged text view. Each action pair is (kind, index into strings); null actions show
     * every string as kind 0 in order. anchors holds the colours of kind 0, kind 1 and the header.
     * Ends by laying out the first page.
     */
    private static void initTextList(String[] strings, int[] actions, Sprite font, int x, int y, int width, int height, int continuous, int colorGroup0, int colorGroup1, int colorGroup2, int textType, int shadowColor, int align)
    {
        headerText = null;

        anchors = new int[3];
        anchors[0] = colorGroup0;
        anchors[1] = colorGroup1;
        anchors[2] = colorGroup2;
        alignFlags = align;
        textDrawMode = textType;
        textShadowColor = shadowColor;

        itemOffset = 0;
        pageTime = 0;
        pageLengths = new int[30];

        contentX = x;
        contentY = y;
        contentWidth = width;
        contentHeight = height;

        if (actions == null) {
            actions = new int[strings.length * 2];
            for (int i = 0; i < strings.length; ++i) {
                actions[i * 2] = 0;
                actions[i * 2 + 1] = i;
            }
        }

        textEntries = actions;
        textFont = font;
        itemSource = strings;
        itemTexts = new String[strings.length][];
        autoAdvance = continuous;
        pageIndex = 0;
        advancePage();
    }

    /**
     * Draws the current page: the optional header, then the entries from itemOffset for
     * pageLengths[pageIndex] slots.
     */
    private static void paintItems()
    {
        int textIndex = 0;
        boolean colorOverridden = false;
        int overrideColor = 0;

        int baseOffset = contentY;
        int x = contentX;

        if (headerText != null) {
            setColorValue(anchors[2]);
            drawMenuList(contentY, headerText, anchors[2], 1, -10074949);
            baseOffset += stringListHeight(headerText);
        }

        choosePageByY(textStyle);

        // center horizontally
        if ((alignFlags & 1) != 0) {
            x += contentWidth >> 1;
        }

        // anchor to the right edge
        if ((alignFlags & 8) != 0) {
            x += contentWidth;
        }

        // anchor vertically to the center
        if ((alignFlags & 2) != 0) {
            // Example: contentHeight 100 and a page height (pageHeight) of 60 start the page 20
            // pixels lower.
            baseOffset += (contentHeight - pageHeight) >> 1;
        }

        // anchor vertically to the bottom edge
        if ((alignFlags & 32) != 0) {
            baseOffset += contentHeight - pageHeight;
        }

        int flags = alignFlags;
        // Vertical anchoring is already applied to baseOffset, so only the horizontal bits are
        // passed on and 16 (Graphics.TOP) is forced, since each line is placed by its top.
        flags &= (1 | 4 | 8);
        flags |= 16;

        // entries are (kind, value) pairs; kinds 9, 11 and 12 take a single slot
        for (int i = 0; i < pageLengths[pageIndex]; i += 2) {
            // The value of kinds 0 and 1 indexes itemTexts, filled when advancePage laid this page
            // out.
            switch (textEntries[itemOffset + i]) {
            case 0:
                if (colorOverridden) {
                    setColorValue(overrideColor);
                }
                else {
                    setColorValue(anchors[0]);
                }
                textIndex = textEntries[itemOffset + i + 1];
                drawLines(itemTexts[textIndex], textDrawMode, textShadowColor, x, baseOffset, flags);
                baseOffset += lineHeight * itemTexts[textIndex].length;
                break;

            case 1:
                if (colorOverridden) {
                    setColorValue(overrideColor);
                }
                else {
                    setColorValue(anchors[1]);
                }
                textIndex = textEntries[itemOffset + i + 1];
                drawLines(itemTexts[textIndex], textDrawMode, textShadowColor, x, baseOffset, flags);
                baseOffset += lineHeight * itemTexts[textIndex].length;
                break;

            case 11:
            case 12:
                if (colorOverridden) {
                    setColorValue(overrideColor);
                }
                else {
                    setColorValue(anchors[0]);
                }
                String[] texts = leftTexts;
                if (textEntries[itemOffset + i] == 12) {
                    texts = rightTexts;
                }
                drawLines(texts, textDrawMode, textShadowColor, x, baseOffset, flags);
                baseOffset += lineHeight * leftTexts.length;
                --i;
                break;

            case 9:
                --i;
                break;

            case 3:
                colorOverridden = true;
                // A kind 3 entry overrides the text colour for the rest of this page.
                overrideColor = textEntries[itemOffset + i + 1];
                break;

            case 7:
                // Kind 7 draws that frame of textFont and moves down by the frame's height.
                alignSprite(textFont, textEntries[itemOffset + i + 1], x, baseOffset, flags);
                baseOffset += SNBMidlet.textFont.getFrameHeight(textEntries[itemOffset + i + 1]);
                break;
            }
        }
    }

    /**
     * Every call adds elapsedMs to pageTime. With autoAdvance 0, pages turn on their own after
     * 5000 ms and the current page still counts as remaining; otherwise this is true only while
     * items lie beyond the current page.
     */
    private static boolean hasMoreItems()
    {
        pageTime += elapsedMs;
        if (autoAdvance == 0) {
            if (pageTime > 5000) {
                advancePage();
            }
            if (itemOffset < textEntries.length) {
                return true;
            }
            return false;
        }

        if (itemOffset + SNBMidlet.pageLengths[SNBMidlet.pageIndex] < textEntries.length) {
            return true;
        }
        return false;
    }

    /**
     * Lays out the next page of the (kind, value) list in textEntries, starting where the current
     * page ends, and stores its length in slots in pageLengths. Right after initTextList
     * pageLengths[0] is 0, so the first call lays out page 1 from slot 0. pageLengths has 30
     * entries, so a list can span at most 29 pages.
     */
    private static void advancePage()
    {
        SNBMidlet.pageTime = 0;
        SNBMidlet.itemOffset += SNBMidlet.pageLengths[SNBMidlet.pageIndex];
        ++SNBMidlet.pageIndex;

        int pos = SNBMidlet.itemOffset;
        int bestPos = SNBMidlet.itemOffset;

        int height = 0; // total height of the current page
        boolean done = false;
        int avail = 0; // available height for this page

        int pageRows = 0;
        // A header kept from the previous page is repeated, and its height reserved, unless the
        // page itself opens with a new kind 2 header.
        if (headerText != null) {
            if (pos < textEntries.length && textEntries[pos] != 2) {
                height += stringListHeight(headerText);
            }
        }

        avail = contentHeight - height;
        while (!done && height < contentHeight && pos < textEntries.length) {
            boolean validBreak = true; // true if this place is usable as a page break

            int itemHeight;
            switch (textEntries[pos]) {
            case 0:
            case 1:
                // word wrap the text
                if (textEntries[pos] == 1) {
                    // Kind 1 text keeps the following entry on the same page.
                    validBreak = false;
                }
                int textIndex = textEntries[pos + 1];
                if (useSingleText) {
                    itemTexts[textIndex] = new String[1];
                    itemTexts[textIndex][0] = itemSource[textIndex];
                }
                else {
                    itemTexts[textIndex] = wrapText(itemSource[textIndex], contentWidth);
                }

                // if wrapped text is overflowing
                itemHeight = lineHeight * itemTexts[textIndex].length;
                // A text too tall for the space left is rewritten in place as two single-slot
                // entries, 11 and 12, with its halves in leftTexts and rightTexts; 5 lines give 2
                // and 3. The rewrite overwrites the string index at pos + 1, and only one split is
                // held at a time.
                if (itemHeight >= avail) {

                    // split the text into two halves
                    textEntries[pos] = 11;
                    textEntries[pos + 1] = 12;

                    leftTexts = new String[itemTexts[textIndex].length / 2];
                    rightTexts = new String[itemTexts[textIndex].length - leftTexts.length];

                    // re-write each of the strings to it's designated output
                    for (int i = 0; i < itemTexts[textIndex].length; ++i) {
                        if (i < leftTexts.length) {
                            leftTexts[i] = itemTexts[textIndex][i];
                        }
                        else {
                            rightTexts[i - leftTexts.length] = itemTexts[textIndex][i];
                        }
                    }

                    // re-process it
                    pos -= 2;
                    // Together with the pos += 2 below, pos -= 2 revisits this slot, now read as
                    // kind 11; itemHeight is zeroed so the text's height is not counted twice.
                    itemHeight = 0;
                }
                else {
                    ++pageRows;
                }
                height += itemHeight;
                break;

            case 11:
                height += lineHeight * leftTexts.length;
                // Kinds 11 and 12 take one slot, so pos -= 1 with the pos += 2 below steps a
                // single slot.
                pos -= 1;
                ++pageRows;
                break;

            case 12:
                height += lineHeight * rightTexts.length;
                pos -= 1;
                // The second half of a split text always closes the page.
                done = true;
                ++pageRows;
                break;

            case 2:
                // A header that is not at the page's start ends the page before it, so every
                // header opens a new page.
                if (pos != SNBMidlet.itemOffset) {
                    done = true;
                }
                else {
                    int headerIndex = textEntries[pos + 1];
                    headerText = wrapText(SNBMidlet.itemSource[headerIndex], contentWidth);
                    height += stringListHeight(headerText);
                    avail = contentHeight - height;
                }
                validBreak = false;
                break;

            case 7:
                // Falls through to default, so no page break is taken right after a sprite frame.
                height += textFont.getFrameHeight(textEntries[pos + 1]);
            default:
                validBreak = false;
                break;

            case 10:
                // Kind 10 forces a page break unless it is already the first entry of the page.
                if (pos != SNBMidlet.itemOffset) {
                    done = true;
                }
                validBreak = false;
                break;
            }

            pos += 2;
            // A single-slot kind 9 after an entry forbids breaking after that entry.
            if (pos < textEntries.length && textEntries[pos] == 9) {
                validBreak = false;
                ++pos;
            }

            // the end of the list is always a valid break
            if (pos == textEntries.length) {
                validBreak = true;
            }

            // if it is a valid break point, and if we've got some height remaining
            if (validBreak && (height < contentHeight || pageRows == 1)) {
                bestPos = pos;
                pageHeight = height;
            }
        }

        SNBMidlet.pageLengths[SNBMidlet.pageIndex] = bestPos - SNBMidlet.itemOffset;
    }

    private static void clearTextData()
    {
        itemTexts = null;
        headerText = null;
        itemSource = null;
        textEntries = null;
        pageLengths = null;
        textFont = null;
        anchors = null;
        SNBMidlet.useSingleText = false;
        SNBMidlet.leftTexts = null;
        SNBMidlet.rightTexts = null;
    }

    private static void showMessage(String str, int buttons)
    {
        SNBMidlet.hasContinue = false;
        selectViewport(0);
        int topGap = 3;
        int bottomGap = 3;
        int right = bottomGap + 19;
        // Example: screenWidth 176 gives 176 - 3 - 22 + 1 - 11 = 141 pixels of text width.
        int width = screenWidth - topGap - right + 1;
        width -= (8 + 3);
        String[] texts = SNBMidlet.wrapText(str, width);
        // The text box sits 3 pixels inside the 41-pixel bar drawn by paintBar; align 20 is
        // top-left.
        initTextList(texts, null, null, 8 + 7, screenHeight - 41 + 3, width, 40 - 3, 1, -1, -15790321, -1, 1, -10074949, 20);
    }

    private static void updateScrollState()
    {
        boolean shouldContinue = (GameCanvas.softKeyEvent == 3) || ((GameCanvas.keysDown & 0x20040) != 0);
        if (shouldContinue) {
            advancePage();
        }
        // hasContinue turns true once the last page is showing.
        hasContinue = !hasMoreItems();
    }

    private static void paintBar()
    {
        selectViewport(0);
        if (barVisible) {
            int top = screenHeight - 41;
            int height = 41;
            setColorValue(-7837987);
            GameCanvas.graphics.fillRect(0, top, screenWidth, height);
            setColorValue(-16777216);
            GameCanvas.graphics.drawLine(0, top, screenWidth, top);
            setColorValue(-10083687);
            GameCanvas.graphics.drawLine(0, top + 2, screenWidth, top + 2);
            setColorValue(-8875);
            GameCanvas.graphics.drawRect(0, top + 1, screenWidth - 1, height - 2);
            paintItems();
        }
    }

    private static void releaseAndClose()
    {
        clearTextData();
        GameCanvas.resetEvents();
    }

    /**
     * Builds a vertical menu. Row kinds: 2 is hidden and never selectable, 0 and 4 are selectable,
     * 4 blinks, 3 is highlighted. initialRow is the row selected first, maxLines caps the
     * visible lines (-1 for no cap), and keyMode picks the key masks for moving down and up; any
     * other mode leaves none.
     */
    private static void setupPagedList(String title, boolean titleAtTop, String[] items, int[] rowKinds, int initialRow, int keyMode, int width, int maxLines, int layoutFlags, int viewportIndex)
    {
        selectViewport(viewportIndex);

        listViewport = viewportIndex;
        if (rowKinds != null) {
            rowFlags = rowKinds;
        }
        else {
            rowFlags = new int[items.length];
            for (int i = rowFlags.length; --i >= 0;) {
                rowFlags[i] = 0;
            }
        }
        listKeyMode = keyMode;
        switch (listKeyMode) {
        case 0:
            nextKeyMask = 66048;
            prevKeyMask = 32776;
            break;

        case 1:
            nextKeyMask = 16512;
            prevKeyMask = 8224;
            break;

        default:
            nextKeyMask = 0;
            prevKeyMask = 0;
            break;
        }
        titleLines = null;
        listHeight = (listWidth = 0);

        rowWidths = new int[items.length];

        int strMaxW = width;
        // Leaves room for an arrow frame plus 2 pixels on each side.
        strMaxW -= (font.getFrameWidth(SNBMidlet.sideArrowFrame) + 2) * 2;

        int titleH = 0;
        if (title != null) {
            titleLines = SNBMidlet.wrapText(title, strMaxW - 6);
            titleH = stringListHeight(titleLines);
            if (maxStringWidth(titleLines) > listWidth) {
                listWidth = maxStringWidth(titleLines);
            }
        }

        firstSelectable = -1;
        int numLines = 0;
        // This first pass only counts wrapped lines to size the arrays; the second pass must wrap
        // with the same width or its lines won't fit.
        for (int i = 0; i < items.length; ++i) {
            if (rowFlags[i] == 2) {
                continue;
            }

            String[] strings = SNBMidlet.wrapText(items[i], strMaxW - (font.getFrameWidth(leftArrowFrame) + 2 << 1));
            rowWidths[i] = maxStringWidth(strings);
            if (rowWidths[i] > listWidth) {
                listWidth = rowWidths[i];
            }
            if (firstSelectable == -1) {
                firstSelectable = i;
            }
            numLines += strings.length;
        }

        lineTexts = new String[numLines];
        lineKinds = new int[numLines];
        lineStarts = new int[items.length];

        numLines = 0;
        for (int i = 0; i < items.length; ++i) {
            // A hidden row still gets a start, equal to that of the next shown line.
            lineStarts[i] = numLines;
            if (rowFlags[i] == 2) {
                continue;
            }
            String[] strings = SNBMidlet.wrapText(items[i], strMaxW - (font.getFrameWidth(leftArrowFrame) + 2 << 1));
            for (int j = 0; j < strings.length; ++j) {
                lineTexts[numLines + j] = strings[j];
                lineKinds[numLines + j] = rowFlags[i];
            }
            numLines += strings.length;
        }

        rowHeight = lineHeight;
        listHeight += lineTexts.length * rowHeight;
        int arrowH = font.getFrameHeight(upArrowFrame) << 1;

        if (listHeight > screenHeight - titleH) {
            // Example: screenHeight 208, no title, rowHeight 16 and arrowH 16 give (208 - 16) / 16
            // = 12 lines.
            visibleLineCount = (screenHeight - titleH - arrowH) / rowHeight;
        }
        else {
            visibleLineCount = lineTexts.length;
        }

        if (maxLines != -1) {
            visibleLineCount = maxLines < visibleLineCount ? maxLines : visibleLineCount;
        }

        listHeight = visibleLineCount * rowHeight;

        listTop = 0;
        if (visibleLineCount < lineTexts.length) {
            listHeight += arrowH;
        }

        if ((layoutFlags & 2) != 0) {
            // listTop holds the y where rows start: flag 2 centres the list below the title, and 32
            // puts it at the bottom.
            listTop += titleH + (screenHeight - titleH >> 1) - (listHeight >> 1);
        }
        else if ((layoutFlags & 32) != 0) {
            listTop += screenHeight - listHeight;
        }

        if (titleAtTop) {
            titleTop = 0;
        }
        else {
            // Without titleAtTop the title sits directly above the list and counts in its
            // height.
            titleTop = listTop - titleH;
            listHeight += titleH;
        }

        selectedRow = (initialRow > 0) ? initialRow : 0;
        if (visibleLineCount < lineTexts.length) {
            firstVisibleLine = lineStarts[selectedRow] - (visibleLineCount >> 1);
            if (lineTexts.length - firstVisibleLine < visibleLineCount) {
                firstVisibleLine = lineTexts.length - visibleLineCount;
            }
            else if (firstVisibleLine < 0) {
                firstVisibleLine = 0;
            }
        }
        else {
            firstVisibleLine = 0;
        }

        listWidth += ((font.getFrameWidth(SNBMidlet.sideArrowFrame) + 2) * 2);

        // Makes the next paintList redraw the panel and layout once.
        panelRedrawPending = true;
    }

    /**
     * Moves the selection to the next or previous row that is not kind 2, stopping at the ends
     * without wrapping, and keeps it centred. Returns the selected row when confirmed on a kind 0
     * or 4 row, else -1.
     */
    private static int pollKeyIndex()
    {
        int selected = -1;
        int halfRows = 0;

        if ((GameCanvas.keysDown & nextKeyMask) != 0) {
            int i = selectedRow;
            boolean good = false;
            while (i < rowFlags.length - 1) {
                if (rowFlags[++i] != 2) {
                    good = true;
                    break;
                }
            }
            if (good) {
                selectedRow = i;
                halfRows = (visibleLineCount - 1) >> 1;
                firstVisibleLine = lineStarts[selectedRow] - (visibleLineCount >> 1);
                if (lineStarts[selectedRow] + halfRows >= lineTexts.length) {
                    firstVisibleLine = lineTexts.length - visibleLineCount;
                }
                if (firstVisibleLine < 0) {
                    firstVisibleLine = 0;
                }
            }
        }
        else if ((GameCanvas.keysDown & prevKeyMask) != 0) {
            int i = selectedRow;
            boolean good = false;
            while (i > 0) {
                if (rowFlags[--i] != 2) {
                    good = true;
                    break;
                }
            }
            if (good) {
                selectedRow = i;
                firstVisibleLine = lineStarts[selectedRow] - (visibleLineCount >> 1);
                if (lineTexts.length - firstVisibleLine < visibleLineCount) {
                    firstVisibleLine = lineTexts.length - visibleLineCount;
                }
                else if (firstVisibleLine < 0) {
                    firstVisibleLine = 0;
                }
            }
        }
        else if (((GameCanvas.keysDown & 0x20040) != 0) || (GameCanvas.softKeyEvent == 0)) {
            if (rowFlags[selectedRow] == 0 || rowFlags[selectedRow] == 4) {
                selected = selectedRow;
            }
        }

        // When every line fits, the list never scrolls.
        if (visibleLineCount == lineTexts.length) {
            firstVisibleLine = 0;
        }
        return selected;
    }

    private static void repaintList(boolean update)
    {
        selectViewport(listViewport);
        if (update) {
            drawBackground();
        }
        paintEntries();
    }

    private static void paintList()
    {
        selectViewport(listViewport);
        if (panelRedrawPending) {
            needsRedraw = true;
            drawPanel();
            renderGame();
            panelRedrawPending = false;
            selectViewport(listViewport);
        }
        int boxY = (screenHeight - listHeight) >> 1;
        int boxX = (screenWidth - listWidth) >> 1;
        drawFramedBox(boxX, boxY, listWidth, listHeight);
        paintEntries();
    }

    private static void paintEntries()
    {
        int tY = listTop;
        drawMenuList(titleTop, titleLines, -1, 1, -10074949);
        if (visibleLineCount < lineTexts.length) {
            // The up arrow is drawn only when lines are hidden above, but its space is always kept
            // while the list scrolls.
            if (firstVisibleLine > 0) {
                alignSprite(font, upArrowFrame, centerX, tY, 16 | 1);
            }
            tY += font.getFrameHeight(upArrowFrame);
        }

        for (int i = firstVisibleLine; i < firstVisibleLine + visibleLineCount && i < lineTexts.length; i++) {
            int nextRow;
            if (lineKinds[i] == 0 || lineKinds[i] == 4) {
                nextRow = -1;
                int j;
                for (j = selectedRow + 1; j < lineStarts.length; j++) {
                    if (rowFlags[j] != 2) {
                        nextRow = j;
                        break;
                    }
                }
                // The selected row spans its lines up to the start of the next shown row, or to
                // the end of the list.
                if (lineStarts[selectedRow] <= i && (nextRow == -1 || lineStarts[nextRow] > i)) {
                    setColorValue(-8926);
                }
                else {
                    setColorValue(-1);
                }
            }
            else
            if (lineKinds[i] == 3) {
                setColorValue(-8926);
            }
            else {
                setColorValue(-10074949);
            }

            // Kind 4 lines show for 500 ms and hide for 500 ms as stateRealTime grows.
            if (lineKinds[i] != 4 || 0 == stateRealTime / 500 % 2) {
                drawTextAligned(lineTexts[i], 1, -10074949, centerX, tY, 16 | 1);
            }
            if (lineStarts[selectedRow] == i) {
                nextRow = -1;
                int j;
                for (j = selectedRow + 1; j < lineStarts.length; j++) {
                    if (rowFlags[j] != 2) {
                        nextRow = j;
                        break;
                    }
                }
                if (nextRow == -1) {
                    j = lineTexts.length - lineStarts[selectedRow];
                }
                else {
                    j = lineStarts[nextRow] - lineStarts[selectedRow];
                }
                boolean normalOrder = true;
                if ((1 << selectedRow & swappedArrowRows) != 0) {
                    normalOrder = false;
                }
                // The arrows are centred over the selected row's j lines; a bit set in swappedArrowRows
                // for the row swaps the arrow frames.
                paintLabel(tY + ((j - 1) * lineHeight >> 1), rowWidths[selectedRow], normalOrder);
            }
            tY += lineHeight;
        }
        if (firstVisibleLine + visibleLineCount < lineTexts.length) {
            alignSprite(font, downArrowFrame, centerX, tY, 16 | 1);
        }
    }

    private static void paintLabel(int yPos, int itemWidth, boolean normalOrder)
    {
        int offset = (itemWidth >> 1) + font.getFrameWidth(SNBMidlet.leftArrowFrame) + 2;
        // The arrows shift one pixel outward for 200 ms of every 400, by stateTime.
        if (stateTime % 400 < 200) {
            offset++;
        }
        int leftFrame = leftArrowFrame;
        int rightFrame = rightArrowFrame;
        if (!normalOrder) {
            leftFrame = rightArrowFrame;
            rightFrame = leftArrowFrame;
        }
        int arrowY = yPos + (2 * baselineOffset / 3 - (font.getFrameHeight(SNBMidlet.leftArrowFrame) >> 1) + 2);
        alignSprite(font, leftFrame, centerX - offset - 1, arrowY, 16 | 4);
        alignSprite(font, rightFrame, (centerX + offset) + 1 - charSpacing, arrowY, 16 | 8);
    }

    private static void clearListData()
    {
        rowFlags = null;
        rowWidths = null;
        swappedArrowRows = 0;
        titleLines = null;
        lineTexts = null;
        lineStarts = null;
    }

    private static void showMainMenu()
    {
        clearTriggers();
        String[] langOptions = null;
        if (SNBMidlet.loadItemPages(0) > 0) {
            langOptions = SNBMidlet.getItemTexts();
        }
        selectViewport(0);
        SNBMidlet.loadMenuArt();
        String[] labels = new String[] {
                SNBMidlet.readStringAt(102), SNBMidlet.readStringAt(95), "", "", "", SNBMidlet.readStringAt(100),
                SNBMidlet.readStringAt(58), SNBMidlet.readStringAt(0), SNBMidlet.readStringAt(101)
        };
        // Rows 2 to 4 are hidden placeholders; language options fill them, the first as a blinking
        // kind 4 row. Row 0 is shown only when active.
        int[] types = new int[] { 2, 0, 2, 2, 2, 0, 0, 0, 0 };

        if (!SNBMidlet.vibrationSupported && !SNBMidlet.audioSupported) {
            if (languageNames == null) {
                SNBMidlet.loadLanguages();
            }
            // The last file name equal to languageName wins; with no match languageIndex keeps its value.
            for (int q = 0; q < languageCount; ++q) {
                if (languageName.equals(languageNames[q])) {
                    languageIndex = q;
                }
            }
            labels[5] = SNBMidlet.optionLabel(2);
            // Bit 5 is row 5, whose arrows are drawn swapped.
            swappedArrowRows = 0x20;
            SNBMidlet.languageInMainMenu = true;
        }
        if (langOptions != null) {
            for (int i = 0; i < langOptions.length; ++i) {
                labels[i + 2] = langOptions[i];
                types[i + 2] = (i == 0 ? 4 : 0);
            }
        }
        if (active) {
            types[0] = 0;
            currentAction = 0;
        }
        else {
            currentAction = 1;
        }
        if (SNBMidlet.lastFocusedRow != -2) {
            // lastFocusedRow -2 means no stored row, keeping the default of row 0 when active or row 1
            // otherwise.
            currentAction = SNBMidlet.lastFocusedRow;
        }
        // At most 3 lines are shown, anchored to the bottom of the screen.
        setupPagedList(null, false, labels, types, currentAction, 0, screenWidth, 3, 32, 0);
        GameCanvas.resetInputState();
        GameCanvas.resetEvents();
        GameCanvas.recordEvent(0);
    }

    private static void loadMenuArt()
    {
        // Loads only once, as a non-null tileSet skips it. Any exception stops the application.
        if (tileSet == null) {
            try {
                GameCanvas.loadResource("/b.mbf");
                tileSet = loadSprite(160, null, null, false, false);
                String name = SNBMidlet.readStringAt(85);
                // Sprite 162 replaces 161 when string 85 starts with "Espa".
                if (name.startsWith("Espa")) {
                    bottomLayer = loadSprite(162, null, null, false, false);
                }
                else {
                    bottomLayer = loadSprite(161, null, null, false, false);
                }
                SNBMidlet.iconA = TileMap.load(92, 1);
                SNBMidlet.iconB = TileMap.load(93, 1);
                GameCanvas.closeResource();
                if (SNBMidlet.menuSoundPending) {
                    playSound(0);
                    SNBMidlet.queueSound(SNBMidlet.soundIds[0], 1);
                    SNBMidlet.menuSoundPending = false;
                }
                return;
            }
            catch (Exception e) {
                GameMidlet.requestStop();
                return;
            }
        }
    }

    private static void handleMainMenu() {
        checkTriggers();
        currentAction = pollKeyIndex();
        // Recorded for showLoadMenu, which reopens on this row unless lastFocusedRow is -2.
        lastFocusedRow = selectedRow;
        switch (currentAction) {
            case 0: {
                nextState = 23;
                break;
            }
            case 1: {
                // With an active run this confirms through the result dialog (phase 0). Otherwise
                // it goes to state 15 if playerCount is nonzero, or starts a fresh run directly.
                if (active) {
                    nextPhase = 0;
                    nextState = 18;
                    break;
                }
                if (playerCount != 0) {
                    nextState = 15;
                    break;
                }
                nextState = 34;
                hardMode = false;
                levelStartFlags = 945657;
                unloadLevel();
                levelIndex = 0;
                resetProgress();
                stopSound();
                break;
            }
            case 2:
            case 3:
            case 4: {
                // Rows 2..4 select slots 0..2.
                setCurrentSlot(currentAction - 2);
                nextState = 35;
                break;
            }
            // Row 5 is the language switch when languageInMainMenu is set. Otherwise it is the sound
            // toggle when soundInMainMenu is set, or else it opens state 12.
            case 5: {
                if (languageInMainMenu) {
                    cycleLanguage();
                    break;
                }
                if (soundInMainMenu) {
                    toggleSound();
                    break;
                }
                nextState = 12;
                break;
            }
            case 6: {
                nextState = 16;
                break;
            }
            case 7: {
                nextState = 14;
                break;
            }
            case 8: {
                nextPhase = 4;
                nextState = 18;
                break;
            }
            default:
                break;
        }
        // left/right on the focused row changes the value in place
        if (languageInMainMenu && selectedRow == 5 && (GameCanvas.keysDown & 0x60a0) != 0) {
            cycleLanguage();
        }
        if (soundInMainMenu && selectedRow == 5 && (GameCanvas.keysDown & 0x60a0) != 0) {
            toggleSound();
        }
    }

    private static void cycleLanguage() {
        // Keys in 0x2020 step back and any other key steps forward; both ends wrap. languageCount must
        // be at least 1, since 0 makes the index -1.
        if ((GameCanvas.keysDown & 0x2020) != 0) {
            languageIndex--;
            if (languageIndex < 0) {
                languageIndex = languageCount - 1;
            }
            languageName = languageNames[languageIndex];
            saveSettings();
            // A failed reopen is ignored; languageName has already switched and been saved.
            try {
                closeResource();
                openResource(languageName + ".dat");
            } catch (Exception e) {
            }
        } else {
            languageIndex++;
            if (languageIndex >= languageCount) {
                languageIndex = 0;
            }
            languageName = languageNames[languageIndex];
            saveSettings();
            try {
                closeResource();
                openResource(languageName + ".dat");
            } catch (Exception e) {
            }
        }
        tileSet = null;
        showMenuSoftKeys();
        showMainMenu();
    }

    private static void toggleSound() {
        soundEnabled = !soundEnabled;
        GameCanvas.setSoundEnabled(soundEnabled);
        // The confirmation sound plays only when sound is switched on.
        if (soundEnabled) {
            playSound(0);
            queueSound(soundIds[0], 1);
        }
        saveSettings();
        showMainMenu();
    }

    private static void paintMainMenu() {
        drawLayers();
        repaintList(false);
    }

    private static void drawLayers() {
        clearViewport(0, -0x01000000);
        // For a screen height of 320 the top margin is 21. Both layers share one anchor below the
        // two frame heights, so tileSet and bottomLayer must be loaded; releaseMainMenu sets them
        // to null.
        int top = screenHeight / 15;
        iconA.drawLayer(1, tileSet, centerX, top + tileSet.getFrameHeight(0) + bottomLayer.getFrameHeight(0), 0);
        iconB.drawLayer(1, bottomLayer, centerX, top + tileSet.getFrameHeight(0) + bottomLayer.getFrameHeight(0), 0);
    }

    private static void releaseMainMenu() {
        clearListData();
        tileSet = null;
        bottomLayer = null;
    }

    private static void startNewGame() {
        sequenceStep = 0;
        selectViewport(0);
        buildMenuForState();
        GameCanvas.recordEvent(3);
        playSound(14);
        queueSound(soundIds[0], -1);
    }

    /**
     * meta holds one record per title, each ending with that title's index. Records starting with
     * 10 are four ints long and those starting with 0 are two, so titles and meta must be edited
     * together.
     */
    private static void buildMenuForState() {
        String[] titles = null;
        int[] meta = null;
        switch (sequenceStep) {
            case 0: {
                titles = new String[]{readStringAt(43), readStringAt(108)};
                meta = new int[]{10, 0, 0, 0, 10, 0, 0, 1};
                break;
            }
            case 1: {
                if (difficulty == 1) {
                    if (playerCount == 1) {
                        titles = new String[]{readStringAt(10), readStringAt(11), readStringAt(12), readStringAt(13), readStringAt(57), readStringAt(44)};
                        meta = new int[]{10, 0, 0, 0, 0, 1, 10, 0, 0, 2, 0, 3, 10, 0, 0, 4, 10, 0, 0, 5};
                    } else {
                        titles = new String[]{readStringAt(10), readStringAt(11), readStringAt(12), readStringAt(13), readStringAt(44)};
                        meta = new int[]{10, 0, 0, 0, 0, 1, 10, 0, 0, 2, 0, 3, 10, 0, 0, 4};
                    }
                    // Only the difficulty-1 branch resets the run here.
                    unloadLevel();
                    break;
                }
                titles = new String[]{readStringAt(10), readStringAt(8), readStringAt(9), readStringAt(44)};
                meta = new int[]{10, 0, 0, 0, 10, 0, 0, 1, 0, 2, 10, 0, 0, 3};
                break;
            }
            case 2: {
                titles = new String[]{""};
                meta = new int[]{10, 0, 0, 0};
                break;
            }
            default:
                break;
        }
        initTextList(titles, meta, null, 0, 0, screenWidth, screenHeight - font.getFrameHeight(0), 1, 0xFFFFFFFF, -8926, -1, 0, 0, 3);
    }

    private static void advanceSequence() {
        // Moves on for soft-key event 3 or 0, or a key in 0x20040. Remaining pages of the current
        // text are shown first.
        if ((GameCanvas.softKeyEvent == 3)
                || ((GameCanvas.keysDown & 0x20040) != 0)
                || (GameCanvas.softKeyEvent == 0))
        {
            if (!hasMoreItems()) {
                sequenceStep++;
                // Step 2 is stepped over, so after step 1 the count goes straight to 3 and the
                // sequence ends in state 23.
                if (sequenceStep == 2) {
                    sequenceStep++;
                }
                if (sequenceStep == 3) {
                    stopSound();
                    nextState = 23;
                } else {
                    buildMenuForState();
                }
            } else {
                advancePage();
            }
            if (!hasMoreItems() && (sequenceStep == 2)) {
                GameCanvas.resetEvents();
                GameCanvas.recordEvent(0);
            }
        }
    }

    private static void showSplash() {
        clearViewport(0, 0xFF000000);
        paintItems();
    }

    private static void resetDialog() {
        clearTextData();
    }

    /**
     * The level select's own reset on entry. It is not the player's end-of-action finishSpecial:
     * that one needs a loaded level, and the level select also opens from the main menu before any
     * level is loaded. Nothing that it has to reset can be derived from its only caller.
     */
    private static void resetLevelSelect() {
    }

    private static void showLevelSelect() {
        resetLevelSelect();
        nextScreenAfter = 27;
        fadeMode = 0;
        phase = 0;
        startPhase();
        selectViewport(0);
        String[] titles = new String[14];
        int[] meta = new int[14];
        for (int i = 0; i < 14; i++) {
            // Each title is "- n -", a newline, then the label for level n.
            titles[i] = new StringBuffer().append("- ").append(i + 1).append(" -\n").append(getLevelTitle(i + 1)).toString();
            meta[i] = 1;
        }
        // Focus starts on the current level's row (level n is row n-1). It moves one row on when
        // levelIndex is below 13 and its bit in coinTotal is set. Example: levelIndex 5 with bit 5
        // set focuses row 5, i.e. level 6. levelIndex 0 gives -1, which is clamped to row 0.
        int row = levelIndex - 1;
        if (levelIndex < 13 && (coinTotal & (1 << levelIndex)) != 0) {
            row++;
        }
        if (row == -1) {
            row = 0;
        }
        // Rows start as 1 and become 0 when bit 1..14 of unlockedMask is set. Bit 0 is never read.
        for (int level = 1; level < 15; level++) {
            if ((unlockedMask & (1 << level)) != 0) {
                meta[level - 1] = 0;
            }
        }
        setupPagedList(readStringAt(83), true, titles, meta, row, 0, screenWidth, -1, 2, 0);
        GameCanvas.recordEvent(0);
        GameCanvas.recordEvent(1);
    }

    private static void handleLevelSelect() {
        // Input is ignored while a fade is running.
        if (tickPhaseLocal()) {
            return;
        }
        int keyIndex = pollKeyIndex();
        if (((GameCanvas.keysDown & prevKeyMask) != 0) || ((GameCanvas.keysDown & nextKeyMask) != 0)) {
            // On left/right the soft keys are rebuilt. Event 0 is offered only when the focused
            // row's kind is 0 or 4; event 1 always.
            GameCanvas.resetEvents();
            if ((lineKinds[lineStarts[selectedRow]] == 0) || (lineKinds[lineStarts[selectedRow]] == 4)) {
                GameCanvas.recordEvent(0);
            }
            GameCanvas.recordEvent(1);
        }
        if (keyIndex != -1) {
            // List row 0 is level 1, so levelIndex ends up in 1..14, all within levelFlags.
            levelIndex = keyIndex + 1;
            unloadLevel();
            levelStartFlags = 947993;
            nextScreenAfter = 27;
            fadeMode = 0;
            phase = 3;
            startPhase();
        }
        if (GameCanvas.softKeyEvent == 1) {
            if (previousState == 15) {
                nextState = 15;
                return;
            }
            nextPhase = 5;
            nextState = 18;
        }
    }

    private static void paintLevelSelect() {
        if (isTransitionIdle()) {
            repaintList(true);
        }
        drawFade();
    }

    private static void enterOptions() {
        // Names are loaded on first use. If languageName matches no entry, languageIndex keeps its
        // previous value.
        if (languageNames == null) {
            loadLanguages();
        }
        for (int i = 0; i < languageCount; i++) {
            if (languageName.equals(languageNames[i])) {
                languageIndex = i;
            }
        }
        selectViewport(0);
        showOptionsMenu(0);
        // Screen 13 offers only event 0; other screens get events 1 and 0.
        if (state == 13) {
            GameCanvas.recordEvent(0);
        } else {
            GameCanvas.recordEvent(1);
            GameCanvas.recordEvent(0);
        }
    }

    private static void handleOptionsInput() {
        int choice = pollKeyIndex();
        // Left/right acts as selecting the focused row.
        if ((GameCanvas.keysDown & 0x60a0) != 0) {
            choice = selectedRow;
        }
        // A focus move is checked before back and selection, so a frame that moves the focus never
        // also acts on a key.
        if ((previousChoice != selectedRow) && (state != 13)) {
            GameCanvas.resetEvents();
            GameCanvas.recordEvent(1);
            panelRedrawPending = true;
        } else if ((state == 13) && (GameCanvas.softKeyEvent == 0)) {
            nextState = 19;
        } else if ((GameCanvas.softKeyEvent == 1) || ((GameCanvas.keysDown & 0x20040) != 0)) {
            // Back leads to state 2 from screen 3, otherwise to state 19.
            if (state == 3) {
                nextState = 2;
            } else {
                nextState = 19;
            }
        } else {
            switch (choice) {
                case 0: {
                    soundEnabled = !soundEnabled;
                    GameCanvas.setSoundEnabled(soundEnabled);
                    if ((soundEnabled) && (state == 12)) {
                        // Sound switched on -> play sound
                        playSound(0);
                        queueSound(soundIds[0], 1);
                    }
                    showOptionsMenu(0);
                    saveSettings();
                    break;
                }
                case 1: {
                    vibrationEnabled = !vibrationEnabled;
                    showOptionsMenu(1);
                    saveSettings();
                    break;
                }
                case 2: {
                    // next/prev language
                    if ((GameCanvas.keysDown & 0x2020) != 0) {
                        languageIndex--;
                        if (languageIndex < 0) {
                            languageIndex = languageCount - 1;
                        }
                        languageName = languageNames[languageIndex];
                        saveSettings();
                        try {
                            closeResource();
                            openResource(languageName + ".dat");
                        } catch (Exception e) {
                        }
                    } else {
                        languageIndex++;
                        if (languageIndex >= languageCount) {
                            languageIndex = 0;
                        }
                        languageName = languageNames[languageIndex];
                        saveSettings();
                        try {
                            closeResource();
                            openResource(languageName + ".dat");
                        } catch (Exception e) {
                        }
                    }
                    showMenuSoftKeys();
                    showOptionsMenu(2);
                    GameCanvas.resetEvents();
                    GameCanvas.recordEvent(1);
                    break;
                }
                default:
                    break;
            }
        }
        previousChoice = selectedRow;
    }

    private static void handleBackButton() {
        if (state == 3) {
            if (pendingAction == 1) {
                // Cleared before renderGame so that a pending request runs only once.
                pendingAction = -1;
                renderGame();
            }
            paintList();
        } else {
            repaintList(true);
        }
    }

    private static String optionLabel(int id) {
        switch (id) {
            case 0:
                if (soundEnabled) {
                    return new StringBuffer().append(readStringAt(106)).append(' ').append(readStringAt(99)).toString();
                }
                return new StringBuffer().append(readStringAt(106)).append(' ').append(readStringAt(97)).toString();
            case 1:
                if (vibrationEnabled) {
                    return new StringBuffer().append(readStringAt(111)).append(' ').append(readStringAt(99)).toString();
                }
                return new StringBuffer().append(readStringAt(111)).append(' ').append(readStringAt(97)).toString();
            case 2:
                return languageTitles[languageIndex];
            default:
                return "";
        }
    }

    private static void showOptionsMenu(int focus) {
        String title = null;
        clearListData();
        String[] options = {optionLabel(0), optionLabel(1), optionLabel(2)};
        int[] meta = {0, 0, 0};
        swappedArrowRows = 7;
        // Focus is moved off rows 0 and 1 when they are marked 2. The checks run in row order, so
        // focus 0 can step past both rows to row 2.
        if (!audioSupported) {
            meta[0] = 2;
            if (focus == 0) {
                focus++;
            }
        }
        if (!vibrationSupported) {
            meta[1] = 2;
            if (focus == 1) {
                focus++;
            }
        }
        if (state != 13) {
            title = readStringAt(100);
        }
        // Row 2, the language switch, is left unmarked only on screen 12 with more than one language.
        if ((state != 12) || (languageCount == 1)) {
            meta[2] = 2;
        }
        int type = (state == 3) ? 2 : 0;
        setupPagedList(title, (state != 3), options, meta, focus, 0, screenWidth, -1, 2, type);
        // Resetting to -1 makes the next handleOptionsInput call on screens other than 13 take the
        // focus-change branch. That frame only rebuilds the soft-key events and ignores any
        // selection.
        previousChoice = -1;
    }

    private static void showConfirmExit() {
        selectViewport(0);
        String[] txt = {readStringAt(93), readStringAt(56)};
        int[] meta = {0, 0};
        setupPagedList(readStringAt(95), true, txt, meta, 0, 0, screenWidth, -1, 2, 0);
        GameCanvas.recordEvent(1);
        GameCanvas.recordEvent(0);
    }

    /**
     * Row 0 starts with difficulty 1. Row 1 starts with difficulty 2, which also sets playerFacing
     * to -1.
     */
    private static void startGameMode() {
        switch (pollKeyIndex()) {
            case 0:
                needsFullRedraw = false;
                levelIndex = 0;
                unlockedLevel = 1;
                difficulty = 1;
                levelStartFlags = 945657;
                hardMode = false;
                nextState = 34;
                unloadLevel();
                stopSound();
                break;
            case 1:
                needsFullRedraw = false;
                levelIndex = 0;
                playerFacing = -1;
                unlockedLevel = 2;
                difficulty = 2;
                levelStartFlags = 945657;
                hardMode = false;
                nextState = 34;
                unloadLevel();
                stopSound();
                break;
            default:
                break;
        }
        // Checked after the switch, so back overrides a selection made in the same frame.
        if ((GameCanvas.softKeyEvent == 1) || ((GameCanvas.keysDown & 2) != 0)) {
            nextState = 19;
        }
    }

    private static void showResultDialog() {
        selectViewport(0);
        String[] txt = null;
        int[] meta = {2, 0, 0, 1};
        // nextPhase picks the dialog text, and handleResultInput uses the same value to choose the
        // next state.
        switch (nextPhase) {
            case 0: {
                txt = new String[]{readStringAt(95), readStringAt(20)};
                break;
            }
            case 1: {
                txt = new String[]{readStringAt(104), new StringBuffer().append(readStringAt(19)).append("\n").append(readStringAt(21)).toString()};
                break;
            }
            case 2: {
                txt = new String[]{readStringAt(105), new StringBuffer().append(readStringAt(23)).append("\n").append(readStringAt(21)).toString()};
                break;
            }
            case 3: {
                txt = new String[]{readStringAt(101), new StringBuffer().append(readStringAt(22)).append("\n").append(readStringAt(21)).toString()};
                break;
            }
            case 4: {
                txt = new String[]{readStringAt(101), readStringAt(22)};
                break;
            }
            case 5: {
                txt = new String[]{readStringAt(105), readStringAt(23)};
                break;
            }
            default:
                break;
        }
        initTextList(txt, meta, null, 0, 0, screenWidth, screenHeight - font.getFrameHeight(0), 1, 0xFFFFFFFF, 0, -1, 0, 0, 3);
        GameCanvas.recordEvent(0);
        GameCanvas.recordEvent(4);
    }

    private static void handleResultInput() {
        if ((GameCanvas.softKeyEvent == 0) || ((GameCanvas.keysDown & 0x20040) != 0)) {
            // -2 tells showLoadMenu to drop the remembered focus and open on row 0.
            lastFocusedRow = -2;
            switch (nextPhase) {
                case 0:
                    if (playerCount != 0) {
                        nextState = 15;
                        break;
                    }
                    // Starting over also clears active and every unlocked level.
                    hardMode = false;
                    levelStartFlags = 945657;
                    active = false;
                    unlockedMask = 0;
                    nextState = 34;
                    unloadLevel();
                    levelIndex = 0;
                    break;
                case 1:
                    nextState = 23;
                    break;
                case 2:
                case 5:
                    nextState = 19;
                    break;
                case 3:
                case 4:
                    nextState = 32;
                    break;
                default:
                    break;
            }
        }
        // Event 4 returns to previousState.
        if (GameCanvas.softKeyEvent == 4) {
            nextState = previousState;
        }
    }

    private static void showHelpScreen() {
        selectViewport(0);
        // Screen 11 opens on page 2 already marked ready, with no image loaded and only event 4
        // offered.
        if (state == 11) {
            animStep = 2;
            resultReady = true;
            showHelpPage();
            GameCanvas.recordEvent(4);
            return;
        }
        animStep = 0;
        resultReady = false;
        showHelpPage();
        // On IOException helpImage keeps its earlier value.
        try {
            GameCanvas.loadResource("/b.mbf");
            helpImage = loadSprite(142, null, null, false, false);
            GameCanvas.closeResource();
        }
        catch (IOException e) {
        }
        GameCanvas.recordEvent(3);
        GameCanvas.recordEvent(1);
    }

    private static void handleHelpInput() {
        // Screens 10 and 26 return to states 9 and 25 once the last page is shown and confirmed.
        if (((state == 10) || (state == 26)) && resultReady && ((GameCanvas.softKeyEvent == 0) || ((GameCanvas.keysDown & 0x20040) != 0))) {
            savedKeyScheme = keyScheme;
            saveSettings();
            if (state == 10) {
                nextState = 9;
            }
            if (state == 26) {
                nextState = 25;
            }
        }
        // On the last page the soft keys are rebuilt once. Screens 10 and 26 get this at once;
        // other screens only on page 2.
        if (!resultReady && !hasMoreItems()) {
            if ((state != 10) && (state != 26)) {
                if (animStep == 2) {
                    GameCanvas.resetEvents();
                    GameCanvas.recordEvent(0);
                    resultReady = true;
                }
            } else {
                GameCanvas.resetEvents();
                GameCanvas.recordEvent(4);
                GameCanvas.recordEvent(0);
                resultReady = true;
            }
        }
        if ((GameCanvas.softKeyEvent == 3) || (GameCanvas.softKeyEvent == 0) || ((GameCanvas.keysDown & 0x20040) != 0)) {
            if (!hasMoreItems()) {
                // Only screens 16 and 4 step through pages. After page 2, animStep reaches 3 and
                // they leave: screen 4 to state 2, screen 16 to state 19.
                if ((state == 16) || (state == 4)) {
                    animStep++;
                    if (animStep == 3) {
                        if (state == 4) {
                            nextState = 2;
                        } else if (state == 11) {
                            nextState = 0;
                        } else {
                            nextState = 19;
                        }
                    } else {
                        showHelpPage();
                    }
                }
            } else {
                advancePage();
            }
        }
        // Screens 10 and 26 copy savedKeyScheme back into keyScheme on the way out.
        if ((GameCanvas.softKeyEvent == 1) || (GameCanvas.softKeyEvent == 4)) {
            switch (state) {
                case 4:
                    nextState = 2;
                    return;
                case 10:
                    nextState = 9;
                    keyScheme = savedKeyScheme;
                    return;
                case 11:
                    nextState = 0;
                    return;
                case 26:
                    nextState = 25;
                    keyScheme = savedKeyScheme;
                    return;
                default:
                    nextState = 19;
                    break;
            }
        }
    }

    /**
     *  Builds the help page for the current step.
     */
    private static void showHelpPage() {
        String[] txt = null;
        int[] meta = null;
        switch (animStep) {
            case 0: {
                txt = new String[]{readStringAt(58), readStringAt(71), readStringAt(72), readStringAt(73), readStringAt(74), readStringAt(75), readStringAt(76), readStringAt(77), readStringAt(78)};
                meta = new int[]{2, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8};
                break;
            }
            case 1: {
                txt = new String[]{readStringAt(80), readStringAt(59), readStringAt(60), readStringAt(61), readStringAt(62), readStringAt(63), readStringAt(64)};
                meta = new int[]{2, 0, 7, 2, 0, 1, 7, 4, 0, 2, 7, 6, 0, 3, 7, 3, 0, 4, 7, 5, 0, 5, 7, 7, 0, 6};
                break;
            }
            case 2: {
                txt = new String[]{readStringAt(58), readStringAt(66), "", readStringAt(67)};
                meta = new int[]{2, 0, 0, 1, 0, 2, 0, 3};
                break;
            }
            default:
                break;
        }
        initTextList(txt, meta, helpImage, 1, 0, screenWidth - 2, screenHeight - font.getFrameHeight(0), 1, 0xFFFFFFFF, -15790321, -1, 0, 0, 3);
    }

    private static void clearHelpImage() {
        helpImage = null;
        clearTextData();
    }

    private static void showSaveConfirm() {
        int selected = 0;
        String title = readStringAt(54);
        int[] meta = {0, 0, 0, 0};
        String[] txt = {readStringAt(102), readStringAt(102), readStringAt(105), readStringAt(101)};
        // Exactly one of the first two rows is marked 2, and focus starts on the other one.
        if (!moving) {
            meta[0] = 2;
            selected = 1;
        } else {
            meta[1] = 2;
        }
        setupPagedList(title, false, txt, meta, selected, 0, screenWidth, -1, 2, 0);
        GameCanvas.resetEvents();
        GameCanvas.recordEvent(0);
        panelRedrawPending = false;
        playSound(15);
        queueSound(soundIds[0], 1);
    }

/**
 * Rows 0 and 1 start play the same way and differ only in levelStartFlags. Rows 2 and 3 open the
 * result dialog, with its text set by nextPhase.
 */
private static void handleTitleInput() {
    switch (pollKeyIndex()) {
        case 0:
            levelStartFlags = 69914;
            startLevel();
            nextScreenAfter = 0;
            fadeMode = 1;
            phase = 2;
            nextState = 6;
            // levelIndex must lie in 0..14 for this lookup.
            if (levelFlags[levelIndex] == 1024) {
                // Applies only to levels whose flag is 1024.
                iconStates[beamIndex + 0] = 0;
            }
            stopSound();
            return;
        case 1:
            levelStartFlags = 947993;
            startLevel();
            nextScreenAfter = 0;
            fadeMode = 1;
            phase = 2;
            nextState = 6;
            if (levelFlags[levelIndex] == 1024) {
                iconStates[beamIndex + 0] = 0;
            }
            stopSound();
            return;
        case 2:
            nextPhase = 2;
            nextState = 5;
            stopSound();
            return;
        case 3:
            nextPhase = 3;
            nextState = 5;
            stopSound();
            break;
        default:
            break;
    }
}

    private static void showStartScreen() {
        clearViewport(0, -16777216);
        paintList();
    }

    private static void showLoadMenu() {
        choiceEnabled = false;
        stopSound();
        int[] meta = {0, 0, 0, 0, 0, 0};
        String[] label = {
            readStringAt(103),
            readStringAt(104),
            readStringAt(100),
            readStringAt(58),
            readStringAt(105),
            readStringAt(101)};

        // Row 1 is marked 2 when difficulty is 3 or no run is active.
        if (difficulty == 3) {
            meta[1] = 2;
        }
        if (!active) {
            meta[1] = 2;
        }
        int selected = 0;
        // lastFocusedRow is the row focused on the last input pass; -2 means start at the top.
        if (lastFocusedRow != -2) {
            selected = lastFocusedRow;
        }
        // Row 2 becomes the sound toggle when vibrationSupported is false and audioSupported is true. With
        // neither, it is marked 2.
        if (!vibrationSupported) {
            if (audioSupported) {
                label[2] = optionLabel(0);
                choiceEnabled = true;
                swappedArrowRows = 4;
            } else {
                meta[2] = 2;
            }
        }
        setupPagedList(null, true, label, meta, selected, 0, screenWidth, -1, 2, 2);
        GameCanvas.resetEvents();
        GameCanvas.recordEvent(0);
    }

private static void handleLoadMenuInput() {
    int choice = pollKeyIndex();
    // Stored before the switch so that toggleChoice, which rebuilds the menu, keeps focus on row
    // 2.
    lastFocusedRow = selectedRow;
    switch (choice) {
        case 0:
            nextState = 0;
            playSound(getLevelMusic(levelIndex));
            queueSound(soundIds[0], -1);
            break;
        case 1:
            nextPhase = 1;
            nextState = 5;
            break;

        case 2:
            if (choiceEnabled) {
                toggleChoice();
                break;
            }
            nextState = 3;
            break;

        case 3:
            nextState = 4;
            break;

        case 4:
            nextPhase = 2;
            nextState = 5;
            break;

        case 5:
            nextPhase = 3;
            nextState = 5;
            break;

        case 6:
            nextPhase = 3;
            nextState = 18;
            break;

        default:
            break;
    }
    if (choiceEnabled && selectedRow == 2) {
        if ((GameCanvas.keysDown & 0x60a0) != 0) {
            toggleChoice();
        }
    }
}

private static void toggleChoice() {
    soundEnabled = !soundEnabled;
    GameCanvas.setSoundEnabled(soundEnabled);
    saveSettings();
    showLoadMenu();
}

    private static void handleIntroAction() {
        // Cleared before renderGame so that a pending request runs only once.
        if (pendingAction == 1) {
            pendingAction = -1;
            renderGame();
        }
        paintList();
    }

    private static void startPhase() {
        // Fade length is in the units of frameDelta: mode 0 gives 700, mode 2 gives 3000, any
        // other mode 500.
        if (fadeMode == 0) {
            fadeTime = 700;
        } else if (fadeMode == 2) {
            fadeTime = 3000;
        } else {
            fadeTime = 500;
        }
        circleX = centerX;
        circleY = centerY;
        introPending = true;
        wobbleCount = 0;
        wobbleTime = 0;
        // On IOException iconSet keeps its earlier value.
        try {
            GameCanvas.loadResource("/b.mbf");
            iconSet = loadSprite(142, null, null, false, false);
            GameCanvas.closeResource();
        }
        catch (IOException e) {
        }
    }

    private static boolean tickPhaseLocal() {
        // Returns true while the fade runs, including the frame where it reaches zero, so callers
        // skip input until the next frame. In fade mode 2 the time is not reduced here; only
        // updatePhase counts it down.
        if (fadeTime > 0) {
            if (fadeMode != 2) {
                fadeTime -= frameDelta;
            }
            // Only phase 3 moves on from here; other phases leave the screen change to
            // updatePhase.
            if ((fadeTime <= 0) && (phase == 3)) {
                nextState = nextScreenAfter;
            }
            return true;
        }
        return false;
    }

    private static void updatePhase() {
        if ((fadeMode == 2) && (wobbleCount == 0)) {
            wobbleTime += frameDelta;
            // The arguments are 16.16 fixed point. With screenHeight 320 they are 161<<16 and
            // 80<<16, timed over 1500 units of wobbleTime. dropX mirrors the offset against the
            // full height, so an offset of 161<<16 gives dropX 159<<16, while dropY equals the
            // offset.
            int offset = interpolate(((screenHeight >> 1) + 1) << 16, (screenHeight >> 2) << 16, wobbleTime, 1500);
            dropX = (screenHeight << 16) - offset;
            dropY = 0 + offset;
        }
        if (fadeTime > 0) {
            // introPending lets level setup run once, on the first fade frame of phase 1 or 2.
            // Difficulty 3 draws the playfield with fixed flags instead of updating the level.
            if (((phase == 2) || (phase == 1)) && introPending) {
                if (difficulty == 3) {
                    levelStartFlags = 4096;
                    startLevel();
                } else {
                    saveProgress();
                }
                introPending = false;
            }
            fadeTime -= frameDelta;
        } else if (phase == 2) {
            if ((GameCanvas.keysDown != 0) || (GameCanvas.softKeyEvent != -1)) {
                nextState = nextScreenAfter;
                queueSound(soundIds[0], -1);
            }
        } else {
            nextState = nextScreenAfter;
        }
    }

    // false while an intro transition is still running or the requested state is already reached
    private static boolean isTransitionIdle() {
        if (phase == 3 && fadeTime > 0 || nextState == nextScreenAfter) {
            return false;
        }
        return true;
    }

    // fade overlay: horizontal wipe (fadeMode 1) or circular iris
    private static void drawFade() {
        if (phase == 2) {
            try {
                renderGame();
            } catch (Exception e) {
            }
            // gem count panel
            if (fadeTime <= 0) {
                int gems = countLevelGaps();
                // Subtraction binds tighter than >>, so this halves the free height and centres
                // the text line plus icon row vertically.
                int panelY = screenHeight - lineHeight - iconSet.getFrameHeight(7) >> 1;
                int panelW = measureText(readStringAt(55));
                int panelH = lineHeight;
                String gemCount = new StringBuffer().append("x")
                        .append(gems).toString();
                if (gems > 0) {
                    panelH += iconSet.getFrameHeight(7);
                    int cw = measureText(gemCount) + iconSet.getFrameWidth(7) + 2;
                    if (panelW < cw) panelW = cw;
                }
                drawFramedBox((screenWidth - panelW) >> 1, panelY, panelW, panelH);
                setColorValue(-1);
                drawTextAligned(readStringAt(55), 1, -10074949, centerX, panelY, 17);
                if (gems > 0) {
                    panelY += lineHeight;
                    int stripX = ((screenWidth
                            - measureText(gemCount)
                            - iconSet.getFrameWidth(7)) - 2) >> 1;
                    alignSprite(iconSet, 7, stripX, panelY + 2, 20);
                    drawTextAligned(gemCount, 1, -10074949,
                            stripX + (iconSet.getFrameWidth(7) + 2),
                            panelY + ((iconSet.getFrameHeight(7) - baselineOffset >> 1) - 1) + 2,
                            20);
                }
            }
        }
        if (phase == 1) {
            renderGame();
        }
        if (fadeTime > 0 || nextState == nextScreenAfter) {
            if (phase == 3 && state == 6 && previousState == 0) {
                selectViewport(2);
            }
            if (fadeMode == 1) {
                // The wipe width is proportional to fadeTime over 250. For example, screenWidth
                // 240 and fadeTime 125 give 120 px. The clamp handles fadeTime overshooting below
                // zero.
                int wipe = (screenWidth * fadeTime) / 250;
                setColorValue(-16777216);
                if (wipe < 0) {
                    wipe = 0;
                }
                // Phase 3 covers the part right of the wipe edge. Other phases cover the part left
                // of it.
                if (phase != 3) {
                    GameCanvas.graphics.fillRect(0, 0, wipe, screenHeight);
                } else {
                    GameCanvas.graphics.fillRect(wipe, 0,
                            screenWidth - wipe, screenHeight);
                }
            } else {
                // The radius scales the average screen side by the fraction of 700. For example,
                // 240x320 and fadeTime 350 give 140. Phase 3 uses 700 - fadeTime, so its disc
                // grows as fadeTime runs down.
                int radius = ((((screenWidth + screenHeight)
                        >> 1) * ((phase == 3) ? (700 - fadeTime) : fadeTime)) / 700);
                if (radius < 0) {
                    radius = 0;
                }
                setColorValue(-16777216);
                if (phase == 3) {
                    GameCanvas.graphics.fillArc(circleX - radius, circleY - radius,
                            radius << 1, radius << 1, 0, 360);
                } else {
                    // Outside phase 3 the disc is padded by 10 px and shifted 2 px right, so it
                    // still covers the edges when the radius is 0.
                    GameCanvas.graphics.fillArc(circleX + 2 - (radius + 10),
                            circleY - (radius + 10),
                            (radius + 10) << 1, (radius + 10) << 1, 0, 360);
                }
            }
        }
    }

    private static void clearIconSet() {
        iconSet = null;
    }

    // objects of type 3..8 in the whole level minus those referenced by the level's four slots;
    // -1 when the level has none
    private static int countLevelGaps() {
        int keys = 0;
        int gems = 0;
        if (entityData != null) {
            for (int i = 0; i < 4; i++) {
                // Each level owns four slots in levelRecords, and -1 marks an empty slot.
                int o = levelRecords[levelIndex * 4 + i];
                if (o != -1 && entityData[o + 1] >= 3 && entityData[o + 1] <= 8) {
                    keys++;
                }
            }
            // entityData holds 5-int records with the object type at offset 1. The length is
            // assumed to be a multiple of 5.
            for (int obj = entityData.length - 5; obj >= 0; obj -= 5) {
                if (entityData[obj + 1] >= 3 && entityData[obj + 1] <= 8) {
                    gems++;
                }
            }
        }
        if (gems == 0) {
            // -1 rather than 0 makes the gem row in drawFade stay hidden. This also covers a null
            // entityData.
            return -1;
        }
        return gems - keys;
    }

    private static void finishLoad() {
        showMessage(pendingText, 1);
        pendingText = null;
        GameCanvas.resetEvents();
        if (hasContinue) {
            GameCanvas.recordEvent(0);
        } else {
            GameCanvas.recordEvent(3);
        }
        GameCanvas.recordEvent(1);
        panelRedrawPending = true;
        barVisible = true;
    }

    private static void updateWaiting() {
        // Back (event 1 or key bit 2) always leaves to dialogState. Confirm leaves too, but only
        // when a continue option exists.
        if (barVisible) {
            if (GameCanvas.softKeyEvent == 1
                    || (GameCanvas.keysDown & 2) != 0) {
                barVisible = false;
                nextState = dialogState;
            }
            if (hasContinue) {
                if (GameCanvas.softKeyEvent == 0
                        || (GameCanvas.keysDown & 0x20040) != 0) {
                    barVisible = false;
                    nextState = dialogState;
                    return;
                }
            } else {
                updateScrollState();
                // updateScrollState may turn on hasContinue, which adds the confirm soft key from
                // then on.
                if (hasContinue) {
                    GameCanvas.resetEvents();
                    GameCanvas.recordEvent(0);
                }
            }
        }
    }

    private static void updateInit() {
        // This runs once after finishLoad to paint the panel before the bar.
        if (panelRedrawPending) {
            needsRedraw = true;
            drawPanel();
            renderGame();
            panelRedrawPending = false;
        }
        paintBar();
    }

    private static void tickScreen() {
        releaseAndClose();
    }

    // Splash stages: 0 logo0.png, 1 d.png, 2 tmt.png
    private static void loadSplashImage(int index) {
        Image img = null;
        int bg = 0;
        try {
            switch (index) {
                case 0:
                    bg = 0xFFFFFF;
                    img = GameCanvas.loadImage("logo0.png");
                    break;
                case 1:
                    bg = readPaletteColor("d.png");
                    img = GameCanvas.loadImage("d.png");
                    break;
                case 2:
                    bg = 0;
                    img = GameCanvas.loadImage("tmt.png");
            }
        } catch (Exception e) {
            img = null;
        }
        splashStage = index;
        splashColor = bg;
        splashTimer = 2000;
        splashImage = img;
    }

    private static void startSplash() {
        loadSplashImage(0);
        menuSoundPending = true;
    }

    private static void clearSplash() {
        splashImage = null;
    }

    private static void updateSplash() {
        splashTimer -= frameDelta;
        if (splashTimer > 0) {
            return;
        }
        if (splashStage < 2) {
            loadSplashImage(splashStage + 1);
            // A missing second splash image skips straight to stage 2, so no blank screen shows
            // for 2000 ms.
            if (splashStage == 1 && splashImage == null) {
                loadSplashImage(2);
            }
        } else {
            // The last splash stage ends by opening the saved language, or its list.
            openSavedLanguage();
        }
    }

    private static void drawSplash() {
        clearViewport(0, splashColor);
        if (splashImage != null) {
            GameCanvas.graphics.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        } else if (splashStage == 2) {
            setColorValue(-1);
            drawLines(wrapText("Bright Pebble Games", screenWidth), 0, 0,
                    centerX, centerY, 3);
        }
    }

    private static void loadBackground() {
        if (bgImage == null) {
            try {
                bgImage = GameCanvas.loadImage("b_ogi_bg_small_fixe.png");
            } catch (Exception e) {
                // The menu cannot run without its background, so a load failure stops the MIDlet.
                GameMidlet.requestStop();
            }
        }
    }

    private static void drawBackground() {
        clearViewport(0, -13430426);
        if (bgImage != null) {
            // Anchor 40 is RIGHT|BOTTOM, pinning the image to the lower-right corner.
            GameCanvas.graphics.drawImage(bgImage, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    private static void clearBackground() {
        bgImage = null;
    }

    // three-ring border around a filled dialog box
    private static void drawFramedBox(int x, int y, int w, int h) {
        int[] rings = {-10083687, -8875, -16777216};
        for (int i = 0; i < rings.length; i++) {
            setColorValue(rings[i]);
            GameCanvas.graphics.drawRect(x - 3 - i, y - 3 - i,
                    w + 6 + (i << 1), h + 6 + (i << 1));
        }
        setColorValue(-7837987);
        GameCanvas.graphics.fillRect((x - 3) + 1, (y - 3) + 1,
                w + 6, h + 6);
    }

    private static void drawMenuList(int top, String[] lines, int color,
            int type, int shadowColor) {
        if (lines != null) {
            setColorValue(color);
            drawLines(lines, type, shadowColor, centerX, top + 3, 17);
        }
    }

    private static int maxStringWidth(String[] s) {
        int w = 0;
        for (int i = 0; i < s.length; i++) {
            if (measureText(s[i]) > w) {
                w = measureText(s[i]);
            }
        }
        return w;
    }

    private static int stringListHeight(String[] s) {
        // 6 px covers the 3 px padding above and below the lines. A null list takes no space.
        return s != null ? (s.length * lineHeight + 6) : 0;
    }

    private static void saveLangRow() {
        GameCanvas.recordEvent(1);
        GameCanvas.recordEvent(0);
        savedKeyScheme = keyScheme;
    }

    private static void handleMenuBack() {
        if (state == 9) {
            paintList();
            return;
        }
        repaintList(true);
    }

    private static void updateMenuSelection() {
        int n = pollKeyIndex();
        if (n != -1) {
            // Picking the first entry sets -1, which selects the identity key mapping.
            keyScheme = n - 1;
            if (state == 9) {
                nextState = 10;
            } else {
                nextState = 26;
            }
        }
        // Back is checked after the selection, so pressing it in the same frame overrides a pick.
        if (GameCanvas.softKeyEvent == 1
                || (GameCanvas.keysDown & 2) != 0) {
            if (state == 9) {
                nextState = 3;
                return;
            }
            nextState = 12;
        }
    }

    // remaps the key bitmasks through the selected key scheme
    private static void computeKeyMaps() {
        inputFlags = mapKeyBits(GameCanvas.keysDown);
        keysHeld = mapKeyBits(GameCanvas.keysPressed);
    }

    private static int mapKeyBits(int bits) {
        // -1 passes raw key bits through unchanged.
        if (keyScheme == -1) {
            return bits;
        }
        int out = 0;
        // Bit i of the raw mask turns into the whole mask keyMaps[keyScheme][i]. Several raw
        // bits may map onto the same logical key.
        for (int i = 0; i < keyMaps[keyScheme].length; i++) {
            if (((bits >> i) & 1) == 1) {
                out |= keyMaps[keyScheme][i];
            }
        }
        return out;
    }

    private static char mapCharCode(int vk) {
        if (keyScheme == -1) {
            return (char) charCodes[vk];
        }
        int k = vk + 1;
        int b = 0;
        // This searches for the scheme entry whose mask is bit vk + 1 and returns the char code
        // one position before it.
        while (b < keyMaps[keyScheme].length && (1 << k) != keyMaps[keyScheme][b]) {
            b++;
        }
        return (char) charCodes[b - 1];
    }

    private static void drawLanguageMenu() {
        if (languageNames == null) {
            loadLanguages();
        }
        String title = null;
        if (previousState != 29) {
            title = readStringAt(84);
        }
        int listMode = state == 3 ? 2 : 0;
        setupPagedList(title, state != 3, languageTitles, null, languageIndex, 0,
                screenWidth, -1, 2, listMode);
        if (previousState != 29) {
            GameCanvas.recordEvent(0);
            GameCanvas.recordEvent(1);
        } else {
            showOkSoftKey();
            GameCanvas.recordEvent(0);
        }
    }

    private static void loadLanguages() {
        try {
            languageNames = readLanguageList();
            languageCount = languageNames.length;
            languageIndex = 0;
        } catch (Exception e) {
        }
    }

    private static void selectLanguage() {
        int n = pollKeyIndex();
        if (n != -1) {
            languageName = languageNames[n];
            saveSettings();
            languageIndex = n;
            try {
                closeResource();
                openResource(new StringBuffer().append(languageName)
                        .append(".dat").toString());
            } catch (Exception e) {
            }
            showMenuSoftKeys();
            if (previousState != 29) {
                nextState = 12;
            } else if (loadItemPages(1) > 0) {
                nextState = 35;
            } else if (audioSupported || vibrationSupported) {
                nextState = 13;
            } else {
                nextState = 19;
            }
            tileSet = null;
        }
        // Back overrides a language picked in the same frame. The new language's resource stays
        // open either way.
        if (GameCanvas.softKeyEvent == 1) {
            nextState = 12;
        }
    }

    // reads the comma-separated language list and each language's display name
    private static String[] readLanguageList() throws IOException {
        DataInputStream in = GameCanvas.openStream("lang.txt");
        StringBuffer sb = new StringBuffer();
        Vector list = new Vector();
        boolean moreData = true;
        while (moreData) {
            try {
                // Each byte becomes one char, so names in lang.txt are not decoded as multi-byte
                // text.
                char c = (char) in.readByte();
                if (c == ',') {
                    list.addElement(sb.toString());
                    sb.setLength(0);
                } else {
                    sb.append(c);
                }
            } catch (EOFException e) {
                moreData = false;
                // The text after the last comma is always added. A trailing comma therefore yields
                // an empty name, and an empty file yields one empty name.
                list.addElement(sb.toString());
            }
        }
        in.close();
        String[] names = new String[list.size()];
        languageTitles = new String[list.size()];
        int i = names.length;
        // This walks downward, so the resource left open afterwards is the first language's.
        while (--i >= 0) {
            names[i] = (String) list.elementAt(i);
            closeResource();
            openResource(new StringBuffer().append(names[i]).append(".dat")
                    .toString());
            languageTitles[i] = readStringAt(85);
        }
        return names;
    }

    // reads the item pages of "gmg2" for the given mode and returns their count
    private static int loadItemPages(int mode) {
        try {
            DataInputStream in = GameCanvas.openStream("gmg2");
            loadMode = mode;
            in.readByte();
            in.readUTF();
            in.readByte();
            in.readBoolean();
            in.readShort();
            in.readShort();
            in.readInt();
            int langNb = in.readByte();
            int itemNb = in.readByte();
            int grpSize = in.readByte();
            String[] dirSt = new String[itemNb];
            String[] fichSt = new String[itemNb];
            String[][] transSt = new String[itemNb][];
            for (int p = 0; p < grpSize; p++) {
                dirSt[p] = in.readUTF();
                fichSt[p] = in.readUTF();
                // Empty strings become null so callers can test for a missing file or folder. In
                // mode 0, a null folder makes selectItem show the detail text instead.
                if (dirSt[p].equals("")) {
                    dirSt[p] = null;
                }
                if (fichSt[p].equals("")) {
                    fichSt[p] = null;
                }
                transSt[p] = new String[langNb];
                for (int k = 0; k < langNb; k++) {
                    transSt[p][k] = in.readUTF();
                }
            }
            int ntn = in.readByte();
            // Rows grpSize .. grpSize + ntn - 1 get a folder only; their file and translations
            // stay null. If grpSize + ntn exceeds itemNb, the write throws and the catch below
            // clears all item state.
            for (int p = grpSize; p < grpSize + ntn; p++) {
                dirSt[p] = in.readUTF();
                if (dirSt[p].equals("")) {
                    dirSt[p] = null;
                }
            }
            // up to three groups; an empty name refers to an item row by index
            int groupCount = 0;
            String[] groupNameSt = new String[3];
            int[] seqRowSt = new int[3];
            String[][] ggSt = new String[3][];
            // The g < 3 test must stay first: once three groups are read, the loop stops without
            // consuming another presence flag, which would shift every later field in the stream.
            for (int g = 0; g < 3 && in.readBoolean(); g++) {
                groupNameSt[g] = in.readUTF();
                seqRowSt[g] = -1;
                // An empty group name means the group reuses item row seqRowSt[g]. Only in that
                // case is the row byte present in the stream.
                if (groupNameSt[g].equals("")) {
                    groupNameSt[g] = null;
                    seqRowSt[g] = in.readByte();
                }
                ggSt[g] = new String[langNb];
                for (int k = 0; k < langNb; k++) {
                    ggSt[g][k] = in.readUTF();
                }
                groupCount++;
            }

            if (loadMode == 0) {
                if (groupCount > 0) {
                    slotCount = groupCount;
                    itemNames = new String[groupCount];
                    itemFiles = new String[groupCount];
                    itemLabels = new String[groupCount][];
                    groupTexts = new String[groupCount][];
                    for (int i = 0; i < groupCount; i++) {
                        if (groupNameSt[i] == null) {
                            int row = seqRowSt[i];
                            itemNames[i] = fichSt[row];
                            itemFiles[i] = dirSt[row];
                            itemLabels[i] = transSt[row];
                        } else {
                            itemNames[i] = groupNameSt[i];
                        }
                        groupTexts[i] = ggSt[i];
                    }
                } else {
                    resetItemState();
                }
                in.close();
                return groupCount;
            }
            // two page sequences follow; mode 1 or 2 picks one of them
            for (int pass = 1; pass <= 2; pass++) {
                int seqCount = in.readByte();
                int[] pageRows = new int[seqCount];
                int[] pageJumps = new int[seqCount];
                int[] pageDelays = new int[seqCount];
                for (int i = 0; i < seqCount; i++) {
                    pageRows[i] = in.readByte();
                    pageJumps[i] = in.readByte();
                    if (in.readBoolean()) {
                        // Hold times are in ms and are compared against elapsedMs. Rows with
                        // translations hold for 1500 ms and rows without for 3500 ms. A false flag
                        // means 0, which turns auto-advance off for that page.
                        if (transSt[pageRows[i]] != null) {
                            pageDelays[i] = 1500;
                        } else {
                            pageDelays[i] = 3500;
                        }
                    } else {
                        pageDelays[i] = 0;
                    }
                }
                if (pass == loadMode) {
                    if (seqCount > 0) {
                        slotCount = seqCount;
                        itemNames = new String[seqCount];
                        itemFiles = new String[seqCount];
                        itemLabels = new String[seqCount][];
                        itemJumps = pageJumps;
                        itemDelays = pageDelays;
                        for (int i = 0; i < seqCount; i++) {
                            int row = pageRows[i];
                            itemNames[i] = fichSt[row];
                            itemFiles[i] = dirSt[row];
                            itemLabels[i] = transSt[row];
                        }
                    } else {
                        resetItemState();
                    }
                    in.close();
                    return seqCount;
                }
            }
        } catch (Exception e) {
        }
        // Reached on any read or index failure, or when the mode matches neither sequence. The
        // loader then reports zero pages with loadMode -1.
        resetItemState();
        return 0;
    }

    private static String[] getItemTexts() {
        pickLanguageColumn();
        String[] texts = new String[groupTexts.length];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = groupTexts[i][langColumn];
        }
        return texts;
    }

    private static void setCurrentSlot(int v) {
        currentSlot = v;
    }

    // the language column follows the language's display name, falling back to the list index
    private static void pickLanguageColumn() {
        String name = readStringAt(85);
        // Known display names select fixed text columns 0..4. Any other language uses its list
        // position.
        if (name.equals("English")) {
            langColumn = 0;
        } else if (name.equals("Fran\u00e7ais")) {
            langColumn = 1;
        } else if (name.equals("Italiano")) {
            langColumn = 2;
        } else if (name.equals("Deutsch")) {
            langColumn = 3;
        } else if (name.equals("Espa\u00f1ol")) {
            langColumn = 4;
        } else {
            langColumn = languageIndex;
        }
    }

    private static void handleItemDone() {
        switch (loadMode) {
            case 0:
                nextState = 19;
                return;
            case 1:
                if (audioSupported || vibrationSupported) {
                    nextState = 13;
                } else {
                    nextState = 19;
                }
                return;
            case 2:
                stopMidlet();
                return;
        }
    }

    // Mode 2 pages are shown only on the way out (exit screen), so their end stops the MIDlet.
    private static void stopMidlet() {
        GameMidlet.requestStop();
    }

    private static void openItemDetail() {
        GameCanvas.resetEvents();
        GameCanvas.recordEvent(0);
        GameCanvas.recordEvent(1);
        detailView = true;
    }

    private static void loadItem(int i) {
        GameCanvas.resetEvents();
        // The loaded image is kept only while the same slot is redisplayed.
        if (i != currentSlot) {
            detailImage = null;
        }
        if (detailImage == null) {
            try {
                // The background colour comes from the same file as the image and is read first.
                // If the read fails, the old bgColor is kept and no image is shown.
                bgColor = readPaletteColor(itemFiles[i]);
                detailImage = GameCanvas.loadImage(itemFiles[i]);
            } catch (Exception e) {
                detailImage = null;
            }
        }
        if (itemNames[i] != null) {
            GameCanvas.recordEvent(0);
        }
        if (itemJumps != null && itemJumps[i] != 0) {
            GameCanvas.recordEvent(5);
        }
        if (loadMode == 0) {
            GameCanvas.recordEvent(1);
        }
        // label band: scrolls as a marquee when wider than the screen
        if (itemLabels[i] != null) {
            selectViewport(0);
            choosePageByY(73);
            // The width includes 10 px padding, which centring and wrapping both count.
            barWidth = 10 + measureText(itemLabels[i][langColumn]);
            if (barWidth > screenWidth) {
                // barPos is 16.16 fixed point and is drawn at barPos >> 16, so 196608 (3 << 16)
                // starts a wide label at x 3.
                barPos = 196608;
                barDelay = 1500;
                barScrolling = true;
            } else {
                // Shifting by 15 rather than 16 halves the free space, centring the label. For
                // example, screenWidth 176 and barWidth 100 give 86 << 15, which draws at x 43.
                barPos = ((screenWidth - barWidth) + 10) << 15;
                barDelay = 0;
                barScrolling = false;
            }
        }
        holdTimer = 0;
        if (itemDelays != null) {
            holdTimer = itemDelays[i];
        }
        detailView = false;
        currentSlot = i;
    }

    private static void selectItem() {
        pickLanguageColumn();
        if (loadMode == 0 && itemFiles[currentSlot] == null) {
            openItemDetail();
            return;
        }
        loadItem(currentSlot);
    }

    private static void resetItemState() {
        loadMode = -1;
        slotCount = 0;
        currentSlot = 0;
        detailView = false;
        detailImage = null;
        itemNames = null;
        itemFiles = null;
        itemLabels = null;
        groupTexts = null;
        itemJumps = null;
        itemDelays = null;
    }

    private static void updateItemView() {
        if (detailView) {
            // Any input other than confirm returns from the detail text. Back reloads the page or,
            // in mode 0 for a row without a folder, ends the sequence.
            if (GameCanvas.softKeyEvent != 0
                    && (GameCanvas.keysDown & 0x20040) == 0) {
                if (GameCanvas.softKeyEvent == 1) {
                    if (loadMode == 0 && itemFiles[currentSlot] == null) {
                        handleItemDone();
                        return;
                    }
                    loadItem(currentSlot);
                }
                return;
            }
            // Confirming on the detail text requests the MIDlet to stop.
            GameMidlet.requestStopSafely();
            return;
        }
        if (itemNames[currentSlot] != null
                && (GameCanvas.softKeyEvent == 0
                        || (GameCanvas.keysDown & 0x20040) != 0)) {
            openItemDetail();
            return;
        }
        if (itemJumps != null && itemJumps[currentSlot] != 0
                && GameCanvas.softKeyEvent == 5) {
            // A jump past the last page ends the sequence instead of wrapping.
            if (currentSlot + itemJumps[currentSlot] < slotCount) {
                loadItem(currentSlot + itemJumps[currentSlot]);
                return;
            }
            handleItemDone();
            return;
        }
        if (loadMode == 0 && GameCanvas.softKeyEvent == 1) {
            handleItemDone();
            return;
        }
        // marquee scroll; wraps back to the right edge after the text has left the screen
        boolean scrollWrapped = false;
        int savedPos = 0;
        if (itemLabels[currentSlot] != null && barScrolling) {
            barDelay -= elapsedMs;
            if (barDelay <= 0) {
                // 2621440 is 40 << 16, so each frame moves the label by speedScale * 40 in the
                // 1/65536-pixel units of barPos.
                barPos -= (int) (speedScale * 2621440L >> 16);
                // The label restarts only after its whole padded width has passed the left edge,
                // and it waits 1500 ms before moving again.
                if ((barPos >> 16) < -barWidth) {
                    savedPos = barPos;
                    barPos = 196608;
                    barDelay = 1500;
                    scrollWrapped = true;
                }
            }
        }
        // auto-advance once the hold time is over and a scrolling label has finished
        if (itemDelays != null && itemDelays[currentSlot] > 0) {
            holdTimer -= elapsedMs;
            // An unfinished marquee delays the advance until its label has scrolled fully off
            // once.
            if (holdTimer <= 0 && (itemLabels[currentSlot] == null || !barScrolling
                    || scrollWrapped)) {
                if (currentSlot + 1 < slotCount) {
                    loadItem(currentSlot + 1);
                    return;
                }
                handleItemDone();
                if (scrollWrapped) {
                    // This puts back the off-screen position from before the reset, so a finished
                    // label does not reappear at x 3 while leaving.
                    barPos = savedPos;
                }
                return;
            }
        }
    }

    private static void drawItemView() {
        clearViewport(0, detailView ? -13430426 : bgColor);
        choosePageByY(73);
        if (detailView) {
            setColorValue(-1);
            drawLines(wrapText(readStringAt(24), screenWidth - 10), 0, 0,
                    centerX, centerY, 3);
            return;
        }
        // The band is 2.5 lines high, for example 30 px for lineHeight 12. Its top leaves the
        // height of font frame 0 plus 3 px free below it.
        int bandH = itemLabels[currentSlot] == null ? 0 : lineHeight * 25 / 10;
        int y = (screenHeight - bandH) - font.getFrameHeight(0) - 3;
        if (detailImage != null) {
            // The image is centred horizontally and within the area above the band.
            GameCanvas.graphics.drawImage(detailImage, (screenWidth - detailImage.getWidth()) >> 1, (y - detailImage.getHeight()) >> 1, 0);
        }
        if (bandH > 0) {
            setColorValue(-10083687);
            GameCanvas.graphics.fillRect(0, y, screenWidth, bandH);
            setColorValue(-1);
            // Anchor 68 is LEFT|BASELINE. Adding half of baselineOffset to the middle centres the
            // glyphs in the band.
            drawText(itemLabels[currentSlot][langColumn], barPos >> 16,
                    y + ((bandH + baselineOffset) >> 1), 68);
            setColorValue(-16777216);
            GameCanvas.graphics.drawRect(0, y, screenWidth - 1, bandH - 1);
            setColorValue(-8875);
            GameCanvas.graphics.drawRect(0, y + 1, screenWidth - 2, bandH - 2);
        }
    }

    // 0 in-word, 1 newline, 2 space, 3 '-', 4 '|', -1 a space before '!', '?' or ':'
    private static int classifyChar(char[] s, int i) {
        char c = s[i];
        if (i < s.length - 1) {
            char n = s[i + 1];
            // A space before '!', '?' or ':' returns -1, which keeps it distinct from an ordinary
            // space (2).
            if (c == ' ' && (n == '!' || n == '?' || n == ':')) {
                return -1;
            }
        }
        // The newline test must come before the <= ' ' test, because '\n' is below ' ' and would
        // otherwise count as a space.
        if (c == '\n') {
            return 1;
        }
        // Tabs and other control characters also count as spaces.
        if (c <= ' ') {
            return 2;
        }
        if (c == '-') {
            return 3;
        }
        if (c == '|') {
            return 4;
        }
        return 0;
    }

	private static final byte OFS_BASE = 0;

	private static final byte OFS_LINEHEIGHT = 1;

	private static final byte OFS_BASELINEOFFSET = 2;

	private static final byte OFS_SPACING = 3;

	private static final byte OFS_ID = 4;

	private static final byte OFS_START = 5;

	private static final byte OFS_END = 6;

	private static final byte OFS_MINWIDTH = 7;

	private static final byte OFS_MAXWIDTH = 8;

	private static final byte OFS_SIZE = 9;

	static final byte ANGLE_STEP = 4;

	static final byte NI_SHOW_MENU_AFTER_FADE_OUT = 1;

	// Splits text into lines no wider than width, breaking where classifyChar allows.
	private static String[] wrapText(String text, int width) {
		boolean hasBreak = false;
		char[] chars = text.toCharArray();
		int index = 0;
		int lastWS = 0;
		int lastWSlen = 0;
		int lastWStype = 0;
		int fallbackWS = 0;
		int fallbackLen = 0;
		int fallbackType = 0;
		int type = 0;
		StringBuffer lineBuffer = new StringBuffer(width / minGlyphWidth);
		Vector lines = new Vector();
		while (index < chars.length) {
			char ch = chars[index];
			type = classifyChar(chars, index);
			if (type > 0) {
				fallbackWS = lastWS;
				fallbackLen = lastWSlen;
				fallbackType = lastWStype;
				lastWS = index;
				lastWSlen = lineBuffer.length();
				lastWStype = type;
				hasBreak = true;
				// Type 1 ends the line at once, and its character is dropped.
				if (type == 1) {
					lines.addElement(lineBuffer.toString());
					lineBuffer.setLength(0);
					hasBreak = false;
					index++;
					continue;
				}
			}
			if (type != 4)
				lineBuffer.append(ch);
			// Overflow is only checked once a break point has been seen on this line, so an
			// unbreakable run wider than width stays whole.
			if (hasBreak
					&& measureText(lineBuffer.toString()) >= width) {
				// If the overflow happens at a type 3 character or right after a type 4 mark, the
				// break goes back to the break point before it.
				if (type == 3 || (lastWStype == 4 && index - lastWS == 1)) {
					lastWS = fallbackWS;
					lastWSlen = fallbackLen;
					lastWStype = fallbackType;
				}
				// lastWSlen was taken before the break character was appended, so a type 3 break
				// keeps that character at the line end.
				if (lastWStype == 3)
					lastWSlen++;
				lineBuffer.setLength(lastWSlen);
				// Type 4 characters are never stored, so a break there shows as '-'.
				if (lastWStype == 4)
					lineBuffer.append('-');
				lines.addElement(lineBuffer.toString());
				lineBuffer.setLength(0);
				// The index++ below resumes right after the break character.
				index = lastWS;
				hasBreak = false;
			}
			index++;
		}
		// The remainder is always added, so empty text yields one empty line.
		lines.addElement(lineBuffer.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Page headers come first because OFS_BASE holds the image record id to load. After loading,
	 * that slot holds the page index.
	 */
	private static void loadFontData(int resId) {
		try {
			GameCanvas.loadResource("/b.mbf");
			DataInputStream is = GameCanvas.openRecordStream(resId);
			pageTotal = is.readUnsignedByte();
			pageTable = new int[pageTotal * OFS_SIZE];
			glyphFrames = new byte[pageTotal][];
			glyphOffsets = new byte[pageTotal][];
			wideCharTable = new short[pageTotal][];
			int i = 0;
			while (i < pageTotal)
				readPageHeader(is, i++);
			fontPages = new Sprite[pageTotal];
			i = 0;
			while (i < pageTotal) {
				fontPages[i] = loadSprite(pageTable[i * OFS_SIZE
						+ OFS_BASE], null, null, false, false);
				pageTable[i * OFS_SIZE + OFS_BASE] = i;
				i++;
			}
			GameCanvas.closeResource();
		} catch (IOException e) {
		}
		int minWidth, maxWidth;
		for (int j = 0; j < pageTotal; j++) {
			minWidth = Integer.MAX_VALUE;
			maxWidth = 0;
			Sprite currentSpr = fontPages[j];
			for (int i = 0; i < currentSpr.frameCount; i++) {
				int w = currentSpr.getFrameWidth(i);
				if (w < minWidth)
					minWidth = w;
				if (w > maxWidth)
					maxWidth = w;
			}
			int spacing = pageTable[j * OFS_SIZE + OFS_SPACING];
			pageTable[j * OFS_SIZE + OFS_MINWIDTH] = minWidth + spacing;
			pageTable[j * OFS_SIZE + OFS_MAXWIDTH] = maxWidth + spacing;
		}
		setActivePage(0);
	}

	private static void readPageHeader(DataInputStream is, int pageId)
			throws IOException {
		int offset = pageId * OFS_SIZE;
		pageTable[offset + OFS_BASE] = is.readUnsignedShort();
		pageTable[offset + OFS_LINEHEIGHT] = is.readUnsignedByte();
		pageTable[offset + OFS_BASELINEOFFSET] = is.readUnsignedByte();
		pageTable[offset + OFS_SPACING] = is.readUnsignedByte();
		pageTable[offset + OFS_ID] = is.readUnsignedByte();
		// Colour bounds are kept to 24 bits to match the masked colour in choosePageByX.
		pageTable[offset + OFS_START] = is.readInt() & 0xffffff;
		pageTable[offset + OFS_END] = is.readInt() & 0xffffff;
		int[] chars = new int[is.readUnsignedByte()];
		byte[] charFrames = new byte[chars.length];
		byte[] charOffsets = new byte[chars.length];
		int wideCount = 0;
		int i = 0;
		while (i < chars.length) {
			chars[i] = is.readUnsignedShort();
			charFrames[i] = is.readByte();
			charOffsets[i] = is.readByte();
			if ((chars[i] & 0xFF00) != 0)
				wideCount++;
			i++;
		}
		// Codes with a zero high byte index the 256-entry arrays directly. Others are stored as
		// (code, frame, offset) triples and searched linearly.
		glyphFrames[pageId] = new byte[256];
		glyphOffsets[pageId] = new byte[256];
		if (wideCount != 0)
			wideCharTable[pageId] = new short[wideCount * 3];
		wideCount = 0;
		int j = 0;
		while (j < chars.length) {
			if ((chars[j] & 0xFF00) == 0) {
				glyphFrames[pageId][chars[j]] = charFrames[j];
				glyphOffsets[pageId][chars[j]] = charOffsets[j];
			} else {
				wideCharTable[pageId][wideCount++] = (short) chars[j];
				wideCharTable[pageId][wideCount++] = charFrames[j];
				wideCharTable[pageId][wideCount++] = charOffsets[j];
			}
			j++;
		}
	}

	/**
	 * Nearest OFS_ID wins; ties keep the lower index.
	 */
	private static void choosePageByY(int y) {
		int min = Integer.MAX_VALUE;
		int minId = 0;
		int ofs = 0;
		for (int i = 0; i < pageTotal; i++) {
			int dy = y - pageTable[ofs + OFS_ID];
			if (dy < 0)
				dy = -dy;
			if (dy < min) {
				min = dy;
				minId = i;
			}
			ofs += OFS_SIZE;
		}
		setActivePage(minId);
	}

	/**
	 * Among pages that share the active page's OFS_ID and whose colour range contains x, this
	 * takes the narrowest range, lower index on ties. With no match the active page stays.
	 */
	private static void choosePageByX(int x) {
		x &= 0xffffff;
		int targetY = pageTable[activePage * OFS_SIZE + OFS_ID];
		int page = activePage;
		int minWidth = Integer.MAX_VALUE;
		int ofs = 0;
		int i = 0;
		while (i < pageTotal) {
			int w;
			if (pageTable[ofs + OFS_ID] == targetY
					&& pageTable[ofs + OFS_START] <= x
					&& pageTable[ofs + OFS_END] >= x
					&& (w = pageTable[ofs + OFS_END] - pageTable[ofs + OFS_START]) < minWidth) {
				minWidth = w;
				page = i;
			}
			ofs += OFS_SIZE;
			i++;
		}
		setActivePage(page);
	}

	private static void setActivePage(int pageId) {
		if (pageId != activePage) {
			activePage = pageId;
			int ofs = pageId * OFS_SIZE;
			lineHeight = pageTable[ofs + OFS_LINEHEIGHT];
			baselineOffset = pageTable[ofs + OFS_BASELINEOFFSET];
			charSpacing = pageTable[ofs + OFS_SPACING];
			activeFont = fontPages[pageId];
			minGlyphWidth = pageTable[ofs + OFS_MINWIDTH];
		}
	}

	private static int measureText(String text) {
		int len = text.length();
		text.getChars(0, len, charBuffer, 0);
		return measureChars(charBuffer, 0, len);
	}

	/**
	 * Trailing spacing is included: three 5-pixel glyphs with spacing 1 measure 18.
	 */
	private static int measureChars(char[] chars, int start,
			int len) {
		int result = 0;
		while (--len >= 0)
			result += activeFont.getFrameWidth(glyphFrame(chars[start++]))
					+ charSpacing;
		return result;
	}

	/**
	 * Returns the glyph's frame index in the active page's sprite, 0 to 255. An unlisted wide
	 * character maps to frame 0.
	 */
	private static int glyphFrame(char ch) {
		if ((ch & 0xFF00) == 0)
			return glyphFrames[activePage][ch] & 0xFF;
		int i = 0;
		while (i < wideCharTable[activePage].length) {
			if (wideCharTable[activePage][i] == ch)
				return wideCharTable[activePage][i + 1] & 0xFF;
			i += 3;
		}
		return 0;
	}

	/**
	 * Signed vertical offset that is subtracted from y when drawing. It is 0 for unlisted wide
	 * characters.
	 */
	private static int charOffset(char ch) {
		if ((ch & 0xFF00) == 0)
			return glyphOffsets[activePage][ch];
		int i = 0;
		while (i < wideCharTable[activePage].length) {
			if (wideCharTable[activePage][i] == ch)
				return wideCharTable[activePage][i + 2];
			i += 3;
		}
		return 0;
	}

	private static void drawText(String text, int x, int y, int anchor) {
		int len = text.length();
		text.getChars(0, len, charBuffer, 0);
		drawChars(charBuffer, 0, len, x, y, anchor);
	}

	private static void drawTextAligned(String text,
			int type, int shadowColor, int x, int y, int anchor) {
		int len = text.length();
		text.getChars(0, len, charBuffer, 0);
		if (type == 0) {
			drawChars(charBuffer, 0, len, x, y, anchor);
			return;
		}
		if (type == 1) {
			int currentColor = getColorValue();
			// The shadow goes one pixel down-right first so the text lands on top. Types other
			// than 0 and 1 draw nothing.
			setColorValue(shadowColor);
			drawChars(charBuffer, 0, len, x + 1, y + 1, anchor);
			setColorValue(currentColor);
			drawChars(charBuffer, 0, len, x, y, anchor);
			return;
		}
	}

	private static void drawLines(String[] lines, int type,
			int color, int x, int y, int anchor) {
		// Bit 0x40 puts the last line's baseline on y. Bit 2 centres the block: 3 lines of height
		// 10 move up 15. Bit 0x20 puts its bottom on y.
		if ((anchor & 0x40) != 0)
			y -= baselineOffset + (lines.length - 1) * lineHeight;
		else if ((anchor & 2) != 0)
			y -= lines.length * lineHeight / 2;
		else if ((anchor & 0x20) != 0)
			y -= lines.length * lineHeight;
		// Vertical bits are cleared so each line is drawn top-anchored at its own y.
		anchor &= 0x0D;
		int i = 0;
		while (i < lines.length) {
			drawTextAligned(lines[i], type, color, x, y, anchor);
			y += lineHeight;
			i++;
		}
	}

	/**
	 * Bit 8 right-aligns and bit 1 centres. With neither 0x20 nor 0x40 set, y is taken as the top
	 * and moved down to the baseline.
	 */
	private static void drawChars(char[] chars, int start,
			int len, int x, int y, int anchor) {
		if ((anchor & 8) != 0)
			x -= measureChars(chars, start, len);
		else if ((anchor & 1) != 0)
			x -= measureChars(chars, start, len) / 2;
		if ((anchor & 0x60) == 0)
			y += baselineOffset;
		else if ((anchor & 0x20) != 0)
			y = y - lineHeight + baselineOffset;
		y++;
		int oldActive = activePage;
		// The colour picks the page. The caller's page is restored afterwards so its metrics stay
		// in force.
		choosePageByX(getColorValue());
		char currentChar;
		int charFrame;
		while (--len >= 0) {
			currentChar = chars[start++];
			charFrame = glyphFrame(currentChar);
			activeFont.drawFrame(
					charFrame,
					x,
					y - charOffset(currentChar)
							- activeFont.getFrameHeight(charFrame));
			x += activeFont.getFrameWidth(charFrame) + charSpacing;
		}
		setActivePage(oldActive);
	}

	private static void initMap(Sprite[] tiles, TileMap[] tileMaps,
			byte[] attributes, byte[] layout, int width, int height, int cellWidth,
			int cellHeight) {
		sprites = tiles;
		tileSets = tileMaps;
		frameIndex = new int[tileMaps.length];
		int i = 0;
		while (i < frameIndex.length)
			frameIndex[i++] = 1;
		tileRefs = attributes;
		mapCells = layout;
		mapCols = width;
		tileRows = height;
		mapCellWidth = cellWidth;
		mapCellHeight = cellHeight;
		endX = width * cellWidth;
		mapEndY = height * cellHeight;
	}

	private static void clearMapData() {
		sprites = null;
		tileSets = null;
		tileRefs = null;
		mapCells = null;
		frameIndex = null;
	}

	private static void drawMapLayer(int x, int y, int width, int height) {
		int py = -y % mapCellHeight;
		int ty = y / mapCellHeight * mapCols;
		int px = -x % mapCellWidth;
		int tx = x / mapCellWidth;
		int index;
		int px2;
		int tileId;
		while (py < height && py < mapEndY) {
			index = ty + tx;
			px2 = px;
			while (px2 < width) {
				if (index >= 0 && index < mapCells.length) {
					// cell value 255 marks an empty cell
					tileId = (mapCells[index++] & 0xFF) << 1;
					if (tileId != 510) {
						byte sprId = tileRefs[tileId++];
						if (sprId >= 0)
							sprites[sprId].drawFrame(tileRefs[tileId], px2,
									py);
						else {
							sprId = (byte) (-sprId - 1);
							byte setId = tileRefs[tileId];
							tileSets[setId].drawLayer(
									frameIndex[setId], sprites[sprId], px2, py,
									0);
						}
					}
					px2 += mapCellWidth;
					continue;
				}
				index++;
				px2 += mapCellWidth;
			}
			py += mapCellHeight;
			ty += mapCols;
		}
	}

	/**
	 * Layout is u16 width, u16 height, u8 cell width, u8 cell height, u8 reference count, two
	 * ignored bytes, u8 TileMap count and u8 sprite count. Next come each sprite's record id,
	 * frame/transform pairs and TileMaps, then one byte per cell. A failed read leaves the
	 * previous map in place.
	 */
	private static void loadMapFile(DataInputStream is) {
		try {
			int mapWidth = is.readUnsignedShort();
			int mapHeight = is.readUnsignedShort();
			int tileWidth = is.readUnsignedByte();
			int tileHeight = is.readUnsignedByte();
			int refCount = is.readUnsignedByte();
			is.readUnsignedByte();
			is.readUnsignedByte();
			int mapTileCount = is.readUnsignedByte();
			int mapSpriteCount = is.readUnsignedByte();
			Sprite[] mapSprites = new Sprite[mapSpriteCount];
			TileMap[] mapTileSet = new TileMap[mapTileCount];
			int tileSetIndex = 0;
			// Two bytes per reference; the count must cover every frame and TileMap of every
			// sprite.
			byte[] indexData = new byte[2 * refCount];
			int indexCount = 0;
			for (int spriteIndex = 0; spriteIndex < mapSpriteCount; spriteIndex++) {
				int imageId = is.readUnsignedShort();
				int frameCount = is.readUnsignedByte();
				byte[] frames = new byte[frameCount];
				byte[] transforms = new byte[frameCount];
				int frame = 0;
				while (frame < frameCount) {
					frames[frame] = is.readByte();
					transforms[frame] = is.readByte();
					indexData[indexCount * 2] = (byte) spriteIndex;
					indexData[indexCount * 2 + 1] = (byte) frame;
					indexCount++;
					frame++;
				}
				mapSprites[spriteIndex] = loadSprite(imageId, frames,
						transforms, true, false);
				int tileMapCount = is.readUnsignedByte();
				int tileMapIndex = 0;
				while (tileMapIndex < tileMapCount) {
					int entryCount = is.readUnsignedByte();
					TileMap tileMap = new TileMap(entryCount, entryCount, 1);
					int entry = 0;
					while (entry < entryCount) {
						tileMap.addEntry(entry, entry, is
								.readByte(), is.readUnsignedShort(), 0, 0);
						entry++;
					}
					indexData[indexCount * 2] = (byte) (-spriteIndex - 1);
					indexData[indexCount * 2 + 1] = (byte) tileSetIndex;
					indexCount++;
					mapTileSet[tileSetIndex] = tileMap;
					tileSetIndex++;
					tileMapIndex++;
				}
			}
			byte[] cellData = new byte[mapHeight * mapWidth];
			for (int i = 0; i < cellData.length; i++)
				cellData[i] = (byte) is.readUnsignedByte();
			initMap(mapSprites, mapTileSet, indexData, cellData,
					mapWidth, mapHeight, tileWidth, tileHeight);
		} catch (Exception e) {
		}
	}

	/**
	 * Inclusive on both ends: min 3, max 5 gives 3, 4 or 5.
	 */
	private static int randomRange(int min, int max) {
		return Math.abs(rng.nextInt() % (max - min + 1)) + min;
	}

	// Integer square root.
	private static int isqrt(int n) {
		int r = 0;
		// Roots of values below 65536 fit in 8 bits, so the digit search can start at bit 14.
		// Negative n returns 0.
		for (int i = n >= 65536 ? 1073741824 : 16384; i != 0; i >>>= 2) {
			if (n >= r + i) {
				n -= r + i;
				r = r + i * 2;
			}
			r >>>= 1;
		}
		return r;
	}

	/**
	 * Record layout is a UTF path, a count, and that many longs. Missing frames default to
	 * 0..count-1, and missing transforms default to 0.
	 */
	private static Sprite loadSprite(int id, byte[] frameSeq,
			byte[] transformSeq, boolean tiled, boolean mirror)
			throws IOException {
		DataInputStream is = GameCanvas.openRecordStream(id);
		String path = is.readUTF();
		int frameCount = is.readUnsignedByte();
		long[] packedFrames = new long[frameCount];
		int i = 0;
		while (i < frameCount) {
			packedFrames[i] = is.readLong();
			i++;
		}
		if (frameSeq == null) {
			frameSeq = new byte[frameCount];
			i = frameCount - 1;
			while (i >= 0) {
				frameSeq[i] = (byte) i;
				i--;
			}
		}
		if (transformSeq == null)
			transformSeq = new byte[frameCount];
		// Frame k+n repeats frame k with its transform advanced by ANGLE_STEP modulo 8.
		if (mirror) {
			byte[] nf;
			byte[] nt;
			int l2 = frameSeq.length;
			nf = new byte[l2 << 1];
			nt = new byte[l2 << 1];
			int j = l2 - 1;
			while (j >= 0) {
				nf[j] = frameSeq[j];
				nf[j + l2] = frameSeq[j];
				nt[j] = transformSeq[j];
				nt[j + l2] = (byte) ((transformSeq[j] + ANGLE_STEP) % 8);
				j--;
			}
			frameSeq = nf;
			transformSeq = nt;
		}
		return Sprite.load(path, packedFrames, frameSeq,
				transformSeq);
	}

	private static void alignSprite(Sprite spr, int frame, int x,
			int y, int anchor) {
		if ((anchor & 9) != 0) {
			int w = spr.getFrameWidth(frame);
			if ((anchor & 8) != 0)
				x -= w;
			else
				x -= w >>> 1;
		}
		if ((anchor & 0x22) != 0) {
			int h = spr.getFrameHeight(frame);
			if ((anchor & 0x20) != 0)
				y -= h;
			else
				y -= h >>> 1;
		}
		spr.drawFrame(frame, x, y);
	}

	private static void setColorValue(int value) {
		color = value;
		if (GameCanvas.graphics != null)
			GameCanvas.graphics.setColor(value);
	}

	private static int getColorValue() {
		return color;
	}

	// Returns the first RGB entry of a PNG's PLTE chunk (skips signature and IHDR first).
	private static int readPaletteColor(String path) {
		int value = 0;
		try {
			// The 33 skipped bytes are 8 signature bytes plus IHDR's 4 length, 4 type, 13 data and
			// 4 CRC bytes.
			DataInputStream dis = GameCanvas.openStream(path);
			dis.skipBytes(33);
			boolean foundPalette = false;
			// Skipping length+4 passes data and CRC. With no matching chunk, reading past the end
			// stops the loop and 0 is returned.
			do {
				int length = dis.readInt();
				int type = dis.readInt();
				if (type == 1347179589) {
					// Keeps the first three data bytes, the first palette entry, as 0xRRGGBB.
					value = dis.readInt() >>> 8;
					foundPalette = true;
				} else
					dis.skipBytes(length + 4);
			} while (!foundPalette);
			dis.close();
		} catch (Exception e) {
		}
		return value;
	}

	private static void fillRectangle(int x, int y, int w, int h) {
		GameCanvas.graphics.fillRect(x, y, w, h);
	}

	/**
	 * Piecewise-quadratic ease in 16.16 fixed point: rises from 0 at x=0 to y0 at x=xmax and
	 * passes y1 at x=b=xmax*y1/y0, where both halves meet with the same slope 2*y0/xmax. Example:
	 * y0=100, y1=50, xmax=10 gives b=5, and x=2 gives 100*4/(10*5)=8.
	 */
	private static int interpolate(int y0, int y1, int x, int xmax) {
		if (x >= xmax)
			return y0;
		if (x <= 0 || y0 == 0)
			return 0;
		long a = (long) (y0 << 1) << 16;
		a /= xmax;
		long b = (long) xmax * y1;
		b /= y0;
		long s;
		if (x < b) {
			s = x * (a * x / b >> 1);
			return (int) (s >> 16);
		}
		if (x == b)
			return y1;
		int xt = xmax - x;
		s = xt * (a * xt / (xmax - b) >> 1);
		return (int) (y0 - (s >> 16));
	}

	/**
	 * Quadratic Bezier by repeated interpolation at fraction t/d: (x0,y0) is the start, (xm,ym)
	 * the control point and (x1,y1) the end. The point goes to scrollX/scrollY and is not
	 * returned. Example: start 0, control 10, end 0 at t=d/2 gives 5.
	 */
	private static void setScrollTarget(int x0, int y0, int x1, int y1,
			int xm, int ym, int t, int d) {
		if (t >= d) {
			scrollX = x1;
			scrollY = y1;
			return;
		}
		x0 -= (int) (((long) (x0 - xm) * t) / d);
		y0 -= (int) (((long) (y0 - ym) * t) / d);
		xm -= (int) (((long) (xm - x1) * t) / d);
		ym -= (int) (((long) (ym - y1) * t) / d);
		x0 -= (int) (((long) (x0 - xm) * t) / d);
		y0 -= (int) (((long) (y0 - ym) * t) / d);
		scrollX = x0;
		scrollY = y0;
	}

	/**
	 * Arch of height scale over each period, because a curve's midpoint is half its 2*scale
	 * control point. The arch is negated on every odd period. Example: scale 8, period 20, elapsed
	 * 30 gives -8.
	 */
	private static int computeWobble(int scale, int elapsed, int period) {
		int sign = (elapsed / period) % 2 == 0 ? 1 : -1;
		setScrollTarget(0, 0, 0, 0, 0, scale << 1, elapsed % period, period);
		return sign * scrollY;
	}

	/**
	 * The result starts from value and moves toward goal by (speed*speedScale)>>17. The step is
	 * clamped to the gap, so the result never passes goal, and equal inputs return value.
	 */
	private static int moveTowards(int goal, int value,
			int speed) {
		int gap = Math.abs(goal - value);
		if (gap > 0) {
			int step = (int) (((speed * speedScale) >> 16) >> 1);
			if (step > gap)
				step = gap;
			if (goal > value)
				value += step;
			else
				value -= step;
		}
		return value;
	}

	private static void resetSoundQueue() {
		soundQueueFlags = 0;
		// queuedSound -1 marks no queued sound; queueSound ignores a negative slot.
		queuedSound = -1;
		queuedSoundLoops = 0;
	}

	private static void queueSound(int slot, int loops) {
		if (slot < 0)
			return;
		soundQueueFlags |= 2;
		queuedSound = slot;
		queuedSoundLoops = loops;
	}

	private static void playQueuedSound() {
		flushSound(2);
	}

	private static void replayQueuedSound() {
		flushSound(4);
	}

	/**
	 * After a flush only bit 4 remains. replayQueuedSound can then replay the same saved sound, while
	 * playQueuedSound waits for another queueSound.
	 */
	private static void flushSound(int which) {
		if ((soundQueueFlags & which) != 0) {
			GameCanvas.playSound(queuedSound, queuedSoundLoops);
			soundQueueFlags = 4;
		}
	}

	private static void clearPendingVibration() {
		pendingVibration = 0;
	}

	/**
	 * clearPendingVibration leaves this flag set.
	 */
	private static void queueVibration(int value) {
		pendingVibration = value;
		updateFlags |= NI_SHOW_MENU_AFTER_FADE_OUT;
	}

	private static void clearUpdateFlags() {
		updateFlags = 0;
	}

	/**
	 * The whole resource is buffered so readStringAt can reset to its start.
	 */
	private static void openResource(String path) throws IOException {
		byte[] data = GameCanvas.readResource(path);
		inputStream = new DataInputStream(new ByteArrayInputStream(data));
	}

	private static void closeResource() throws IOException {
		if (inputStream != null) {
			inputStream.close();
			inputStream = null;
		}
	}

	/**
	 * The string starts at byte 12 + tableSize + the entry at index*4. Returns null on any
	 * failure, including no open resource.
	 */
	private static String readStringAt(int index) {
		String result = null;
		try {
			inputStream.reset();
			inputStream.readInt();
			int tableSize = inputStream.readInt();
			int offset = index * 4;
			inputStream.skipBytes(offset);
			int extraLen = inputStream.readInt();
			inputStream.skipBytes(tableSize - offset + extraLen);
			result = inputStream.readUTF();
		} catch (Exception e) {
		}
		return result;
	}
}
