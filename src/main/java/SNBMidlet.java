import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * All game state is held in static fields. It lives as long as the class stays loaded, and nothing
 * here resets it between state changes.
 */
public final class SNBMidlet extends GameMidlet {
   public static long startTime;
   public static long lastFrameTime;
   /**
    * -1 matches no case in enterState or leaveState, so it falls to the default branch until a
    * real state is assigned.
    */
   public static int currentState = -1;
   public static int nextState = -1;
   /**
    * Starting at -1 (≤ 11) means the first entry into a state from 12 to 26 runs
    * enterMidStateGroup. The first entry into a state from 0 to 11 does not run
    * enterLowStateGroup, because that hook needs previousState > 11.
    */
   public static int previousState = -1;
   public static int frameCount;
   public static int tickCount;
   public static int selectedIndex = -1;
   public static int[] stateStack;
   public static int pendingIndex = -1;
   private static boolean paused;
   private static boolean resumed;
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
   private static DataInputStream dataStream;
   public static int areaWidth;
   public static int areaHeight;
   public static short[] tileMap;
   public static int tileCount;
   public static int[] tileFlags;
   public static byte[] tileTypes;
   public static short[] objectData;
   public static byte[] objectTypes;
   public static short[][] pathPoints;
   public static byte[] pathTypes;
   public static int objectCount;
   public static int pathCount;
   public static int layerCount;
   public static short spawnX;
   public static short spawnY;
   public static int areaType;
   private static Sprite tileSprite;
   public static boolean areaLoaded;
   public static boolean bossArea;
   public static boolean flightArea;
   public static String areaName;
   public static int levelIndex;
   public static boolean levelComplete;
   public static int levelTimer;
   public static boolean levelFailed;
   public static int[] checkpointX;
   public static int[] checkpointY;
   public static int cameraX;
   public static int cameraY;
   public static int cameraTargetX;
   public static int cameraTargetY;
   public static int cameraMinX;
   public static int cameraMaxX;
   public static int cameraMinY;
   public static int cameraMaxY;
   public static int viewWidth;
   public static int viewHeight;
   public static int scrollSpeedX;
   public static int scrollSpeedY;
   public static int shakeTimer;
   public static Sprite backgroundSprite;
   private static final byte[] binaryTable;
   public static boolean shakeEnabled;
   public static boolean cameraLocked;
   public static int playerX;
   public static int playerY;
   public static int playerSpeedX;
   public static int playerSpeedY;
   public static int playerDirection;
   public static int playerAction;
   public static boolean playerOnGround;
   public static int playerFrame;
   private static int playerFrameTimer;
   private static int playerJumpTimer;
   public static int playerHealth;
   private static byte[] playerAnimData;
   public static int playerMaxHealth;
   private static int dashTimer;
   private static int dashCooldown;
   private static int glideTimer;
   private static int attackTimer;
   public static final int[] spriteOffsets;
   public static final int[] speedTable2;
   public static Sprite playerSprite;
   public static Animation[] playerAnimations;
   public static boolean playerInvulnerable;
   private static int invulnerableTimer;
   public static int breathMeter;
   public static int breathMax;
   private static int breathRegenTimer;
   public static int manaMeter;
   public static int manaMax;
   public static int gemCount;
   public static int gemTotal;
   public static int lifeCount;
   public static int score;
   public static int comboCount;
   public static int comboTimer;
   private static int hitFlashTimer;
   private static int knockbackTimer;
   public static int breathType;
   public static int selectedBreath;
   private static int breathFrame;
   private static int breathX;
   private static int breathY;
   public static int selectedSlot;
   private static boolean breathActive;
   private static int hitCount2;
   private static int targetX;
   private static int targetY;
   private static int targetDistance;
   private static int lockOnTimer;
   private static int lockOnTarget;
   private static int lockOnFrame;
   public static boolean lockOnActive;
   public static int flightX;
   public static int flightY;
   public static int flightZ;
   public static int flightSpeed;
   public static int flightAngle;
   public static int flightPitch;
   public static int flightRoll;
   public static int flightBoost;
   public static int flightDistance;
   public static int flightLength;
   private static int ringCount;
   private static int ringTotal;
   private static int ringTimer;
   private static int ringX;
   private static int ringY;
   private static int ringZ;
   private static int ringFrame;
   private static int attempts;
   public static int keyState;
   public static int animFrame;
   public static boolean levelDone;
   private static int boostTimer;
   public static int horizonY;
   public static int horizonOffset;
   public static int skyOffset;
   public static boolean hideSprite;
   public static int animTime2;
   public static boolean ducking;
   public static boolean autoJump;
   public static final int[] angleTable;
   public static final int[] frameTable;
   public static int[] laneOffsets;
   private static Animation[] flightAnimations;
   private static Sprite[] flightSprites;
   private static int obstacleCount;
   private static int obstacleIndex;
   private static int obstacleTimer;
   private static int spawnTimer;
   private static int spawnInterval;
   public static int laneIndex;
   private static int laneTarget;
   private static int laneTimer;
   private static int rollTimer;
   private static int rollDirection;
   public static int bossHealth;
   public static int bossMaxHealth;
   private static int bossPhase;
   private static short[] bossPattern;
   private static int bossPatternIndex;
   private static int bossTimer;
   private static int bossAttack;
   private static boolean bossDefeated;
   public static int bossX;
   public static int bossY;
   public static int bossTargetX;
   public static int bossTargetY;
   public static int bossFrame;
   public static int bossAction;
   private static final short[] bossHitBoxes;
   private static int[] bossHitState;
   private static final int[] bossPartSizes;
   private static final byte[] bossPartStates;
   private static int[] bossPartTimers;
   public static int[][] enemyAnimIds;
   public static int[][] enemyAnimLoops;
   public static int[] enemySoundIds;
   public static int[] enemyCounts;
   public static int enemyTotal;
   public static int enemyActive;
   public static int enemyKilled;
   public static int enemySpawnTimer;
   public static int enemyWave;
   public static int enemyWaveTimer;
   public static int enemyType;
   private static Sprite enemySprite;
   private static final int[] effectSpeeds;
   private static final int[] effectFrames;
   private static final byte[] effectRadius;
   private static Animation[] effectAnimations;
   private static int effectCount;
   public static int[] effectStates;
   public static int effectX;
   public static int effectY;
   public static int effectType;
   public static int effectTimer;
   public static int particleCount;
   public static int particleX;
   public static int particleY;
   public static int particleTimer;
   public static Sprite particleSprite;
   public static Animation[] particleAnimations;
   private static Animation sparkAnimation;
   private static Animation smokeAnimation;
   public static int pickupCount;
   public static int pickupX;
   public static int pickupY;
   public static int pickupType;
   public static int pickupTimer;
   public static int pickupValue;
   public static boolean pickupCollected;
   public static boolean pickupVisible;
   private static String pickupText;
   public static int messageTimer;
   public static int[] messageIds;
   public static int messageX;
   public static int messageY;
   public static int messageWidth;
   public static int messageHeight;
   private static Animation[] hudAnimations;
   public static int hudX;
   public static int[] hudValues;
   public static int hudY;
   public static int hudWidth;
   public static int hudHeight;
   public static int hudFlash;
   private static Animation[] iconAnimations;
   public static Sprite hudSprite;
   public static int iconX;
   public static int iconY;
   public static int[] iconIds;
   public static int iconCount;
   public static int[] iconStates;
   public static int iconFrame;
   public static Sprite iconSprite;
   private static Animation[] doorAnimations;
   private static Animation doorAnimation;
   private static int doorX;
   private static int doorY;
   private static int doorState;
   private static int doorTimer;
   public static int switchCount;
   private static int switchTimer;
   private static int switchState;
   public static boolean switchActive;
   public static int platformCount;
   private static int platformTimer;
   private static int[] platformStates;
   private static int platformIndex;
   private static Animation platformAnimation;
   private static final int[][] triggerTable;
   public static boolean triggerActive;
   public static int triggerCount;
   public static int[] triggerStates;
   public static int triggerX;
   public static int triggerY;
   public static int triggerWidth;
   public static int triggerHeight;
   public static int triggerType;
   public static int triggerTarget;
   private static Animation[] chestAnimations;
   public static int[] chestX;
   public static int[] chestY;
   public static Sprite chestSprite;
   public static Sprite crystalSprite;
   private static Animation[] crystalAnimations;
   private static Sprite shadowSprite;
   private static Animation shadowAnimation;
   private static Animation glowAnimation;
   private static int glowX;
   private static int glowY;
   private static int glowTimer;
   private static Animation flashAnimation;
   private static int flashTimer;
   public static boolean lowStateReached;
   private static Sprite fadeSprite;
   private static boolean fadeActive;
   private static int[] fadeColors;
   public static int fadeLevel;
   public static int fadeSpeed;
   public static int fadeTarget;
   public static int cutsceneIndex;
   public static int cutsceneTimer;
   public static int cutsceneFrame;
   public static int cutsceneX;
   public static int cutsceneY;
   public static int cutsceneLength;
   public static long cutsceneStart;
   private static int dialogIndex;
   private static int dialogTimer;
   private static int dialogLine;
   private static int dialogPage;
   private static long dialogStart;
   private static int dialogSpeaker;
   private static int dialogChar;
   public static int puzzleState;
   public static int puzzleStep;
   public static int puzzleTimer;
   public static int puzzleX;
   public static int puzzleY;
   public static int puzzleRows;
   public static int puzzleColumns;
   public static int puzzleMoves;
   public static int puzzleCursorX;
   public static int puzzleCursorY;
   public static int difficulty;
   public static int gameSpeed;
   private static int rewardTimer;
   private static int rewardType;
   private static int rewardValue;
   public static int rewardCount;
   private static int rewardIndex;
   public static int statGems;
   public static int statEnemies;
   public static int statTime;
   public static int statDeaths;
   public static int statChests;
   public static int statBonus;
   public static int statTotal;
   public static int statRank;
   public static int bestGems;
   public static int bestEnemies;
   public static int bestTime;
   public static int bestScore;
   public static int bestRank;
   public static int totalGems;
   public static int totalEnemies;
   public static int totalTime;
   public static boolean newRecord;
   public static int upgradeLevel;
   public static int upgradePoints;
   public static int upgradeCost;
   public static int upgradeIndex;
   public static int upgradeSelected;
   public static int fireLevel;
   public static int iceLevel;
   public static int electricLevel;
   public static boolean upgradeAvailable;
   public static int earthLevel;
   public static int furyLevel;
   public static Sprite menuSprite;
   public static Sprite menuIconSprite;
   public static Sprite menuFrameSprite;
   public static Animation[] menuAnimations;
   public static Animation[] menuIconAnimations;
   public static Animation cursorAnimation;
   public static Animation arrowAnimation;
   public static Animation titleAnimation;
   public static int menuTimer;
   public static long menuStartTime;
   public static int menuScroll;
   public static int menuScrollTarget;
   public static int menuItemCount;
   public static int menuItemHeight;
   private static final int[] difficultyLives;
   private static final int[] difficultyHits;
   public static final int[] difficultyTimeLimits;
   private static final int[] difficultyDelays;
   public static final int[] difficultySpeeds;
   public static final int[] difficultyFlightSpeeds;
   private static final int[] difficultyDamage;
   private static final int[] difficultyScoreBase;
   private static final int[] difficultyIntervals;
   public static final int[] difficultyRanges;
   private static final int[] difficultyCooldowns;
   public static final int[] difficultyBossSpeeds;
   public static final int[] difficultyEnemyCounts;
   public static final int[] difficultyBossHits;
   public static final int[] levelStars;
   private static int firstOption;
   private static int secondOption;
   private static int optionCount;
   private static int optionRows;
   private static int optionSound;
   private static int optionVibration;
   private static int optionLanguage;
   private static int optionSelected;
   public static int soundVolume;
   public static int musicVolume;
   private static int soundTimer;
   private static int musicTimer;
   private static int soundId;
   private static int musicId;
   private static int soundPriority;
   private static int soundLoop;
   public static int vibrationTimer;
   public static int vibrationStrength;
   public static int lightsTimer;
   private static int popupTimer;
   public static int popupType;
   private static int popupFrame;
   public static int popupValue;
   private static int popupX;
   private static int popupY;
   public static int[] popupValues;
   public static int mapX;
   public static int mapY;
   public static Sprite mapSprite;
   public static Animation[] mapAnimations;
   public static Animation mapCursorAnimation;
   public static Animation mapMarkerAnimation;
   public static Animation mapLockAnimation;
   public static Animation[] mapNodeAnimations;
   public static Animation[] mapPathAnimations;
   public static int mapSelected;
   public static int mapScroll;
   public static int mapTimer;
   public static int mapNodeCount;
   public static int mapUnlocked;
   public static int mapCompleted;
   public static String[] mapNames;
   public static int textWidth;
   public static int textHeight;
   public static boolean textScrolling;
   public static boolean textComplete;
   public static String[][] textPages;
   public static String[] textLines;
   public static int[] textLineWidths;
   public static String[] menuItems;
   public static String[] softKeyLabels;
   public static String[] helpLines;
   private static int textLineIndex;
   private static int textLineCount;
   private static int textScroll;
   private static int textScrollTarget;
   private static Sprite textBoxSprite;
   private static int[] textBoxColors;
   private static int textBoxX;
   private static int textBoxY;
   private static int textBoxWidth;
   private static int textBoxHeight;
   private static int[] textBoxBorders;
   private static int textPageIndex;
   private static int textPageCount;
   private static int textTimer;
   public static int screenWidth;
   public static int statusBarHeight;
   public static boolean soundEnabled;
   public static boolean musicEnabled;
   public static boolean vibrationEnabled;
   public static int maxLives;
   public static int startLives;
   public static int maxBreath;
   public static int startBreath;
   public static final int defaultMaxLives;
   public static boolean showTutorial;
   public static boolean cheatsEnabled;
   public static int languageIndex;
   public static int languageCount;
   public static int languageSelected;
   private static String[] languageNames;
   private static int[] languageCodes;
   private static int[] languageOffsets;
   private static int languageScroll;
   private static int languageTimer;
   public static int saveSlot;
   private static int saveTimer;
   private static int saveState;
   private static int saveProgress;
   private static int loadProgress;
   private static int loadTotal;
   private static int loadStep;
   public static int loadState;
   public static int loadTarget;
   public static int loadTimer;
   public static int[] unlockedLevels;
   public static String[] unlockNames;
   public static int[] unlockFlags;
   public static boolean unlockShown;
   public static boolean unlockPending;
   public static int unlockIndex;
   public static boolean galleryOpen;
   public static Sprite gallerySprite;
   public static Sprite galleryFrameSprite;
   public static Animation galleryAnimation;
   public static Animation galleryCursorAnimation;
   private static int galleryIndex;
   public static boolean galleryUnlocked;
   public static boolean galleryLoaded;
   public static int galleryCount;
   public static int galleryScroll;
   private static int galleryTimer;
   private static boolean creditsActive;
   private static Sprite creditsSprite;
   public static boolean creditsDone;
   public static int creditsScroll;
   private static int creditsLine;
   private static int creditsTimer;
   private static int creditsSpeed;
   private static int creditsY;
   private static int creditsCount;
   public static int pendingState;
   public static int pendingStateParam;
   public static int transitionTimer;
   public static int transitionType;
   public static boolean transitionActive;
   public static Sprite loadingSprite;
   public static int loadingFrame;
   public static String loadingText;
   private static int loadingX;
   private static int loadingY;
   private static int loadingTimer;
   private static Image splashImage;
   public static Image screenBuffer;
   public static boolean splashShown;
   public static final int[][] keyMappings;
   public static final int[] numericKeyCodes;
   public static int keyCode;
   public static int keysDown;
   public static int keysPressed;
   public static String[] commandLabels;
   public static String[] commandHints;
   public static int leftSoftKey;
   public static int rightSoftKey;
   private static int softKeyTimer;
   private static int lastKeyCode;
   private static int keyRepeatTimer;
   private static int keyRepeatDelay;
   private static int pointerX;
   private static int pointerY;
   private static int pointerDownX;
   private static int pointerDownY;
   private static boolean pointerPressed;
   private static int pointerTimer;
   private static boolean pointerDragged;
   private static Image softKeyImage;
   private static String[] textKeys;
   private static String[] textValues;
   private static String[][] textTables;
   private static String[][] textTableValues;
   private static int[] textOffsets;
   private static int[] textLengths;
   public static int fontHeight;
   public static int fontBaseline;
   public static int fontSpacing;
   public static int fontColor;
   private static Sprite[] fontPages;
   private static byte[][] charWidths;
   private static byte[][] charAdvances;
   private static short[][] charOffsets;
   private static int[] pageTable;
   private static char[] charBuffer;
   private static int pageTotal;
   private static int activeFontPage;
   private static Sprite fontSprite;
   public static Sprite[] loadedSprites;
   private static Animation[] loadedAnimations;
   private static int[] resourceOffsets;
   private static byte[] resourceBuffer;
   public static byte[] saveData;
   public static int randomSeed;
   public static int randomValue;
   public static int frameDelay;
   public static int frameTime;
   public static int fps;
   public static int fpsCounter;
   public static Random random;
   private static int fpsTimer;
   public static int fileListState;
   public static int endX;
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
      ducking = false;
      autoJump = false;
      // Eight entries, made of 500, 300 and 0 times 65536; entries 4 to 7 repeat the 500/300 pair
      // twice.
      angleTable = new int[]{32768000, 19660800, 0, 0, 32768000, 19660800, 32768000, 19660800};
      // The triple 100, 150, 200 (× 65536) repeats four times, giving twelve entries.
      frameTable = new int[]{6553600, 9830400, 13107200, 6553600, 9830400, 13107200, 6553600, 9830400, 13107200, 6553600,
            9830400, 13107200};
      // Nine rows of four. enemyAnimLoops has the same shape and has -1 at the same positions.
      // enemySoundIds, bossPartSizes and bossPartStates also have nine entries each. Rows 1 and 6
      // are identical, and so are rows 7 and 8.
      enemyAnimIds = new int[][]{{77, 74, 75, -1}, {67, 64, 65, -1}, {69, -1, 68, -1}, {57, -1, 56, -1}, {61, 58, 59, -1},
            {63, -1, 62, -1}, {67, 64, 65, -1}, {73, 70, 71, -1}, {73, 70, 71, -1}};
      enemyAnimLoops = new int[][]{{1, 1, 0, -1}, {1, 1, 0, -1}, {1, -1, 0, -1}, {1, -1, 0, -1}, {1, 1, 0, -1}, {1, -1, 0, -1},
            {1, 1, 0, -1}, {1, 1, 0, -1}, {1, 1, 0, -1}};
      enemySoundIds = new int[]{149, 150, 147, 143, 144, 145, 146, 148, 148};
      bossHitBoxes = new short[]{-20, 38, -50, 4, -14, 19, -45, -2, -49, 55, -45, -6, -16, 20, -45, 0, -13, 13, -31, 4, -5, 9,
            -24, -2, -49, 55, -18, -6, -8, 10, -26, 0, -13, 13, -31, 4, -5, 9, -24, -2, -49, 55, -18, -6, -8, 10,
            -26, 0, -13, 13, -31, 4, -5, 9, -24, -2, -49, 55, -18, -6, -8, 10, -26, 0, -20, 38, -50, 4, -14, 19,
            -45, -2, -49, 55, -45, -6, -16, 20, -45, 0, -13, 13, -31, 4, -7, 11, -26, -5, -49, 55, -18, -6, -8, 10,
            -26, 0, -13, 13, -31, 4, -5, 9, -24, -2, -49, 55, -18, -6, -8, 10, -26, 0, -20, 38, -50, 4, -14, 19,
            -45, -2, -49, 55, -45, -6, -16, 20, -45, 0, -20, 38, -50, 4, -14, 19, -45, -2, -49, 55, -45, -6, -16,
            20, -45, 0};
      bossPartSizes = new int[]{2, 2, 1, 1, 2, 1, 2, 2, 2};
      bossPartStates = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
      // effectSpeeds, effectFrames and effectRadius each hold twelve entries in four groups of
      // three. Within each group effectFrames rises by 50 and effectRadius runs 2, 3, 4. Example:
      // entries 9–11 are 300, 350, 400 and 2, 3, 4.
      effectSpeeds = new int[]{7929856, 8650752, 9371648, 9371648, 10092544, 10813440, 6488064, 7208960, 7929856, 10813440,
            11534336, 12255232};
      effectFrames = new int[]{700, 750, 800, 450, 500, 550, 950, 1000, 1050, 300, 350, 400};
      effectRadius = new byte[]{2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4};
      doorTimer = 0;
      switchCount = 0;
      switchTimer = 0;
      switchState = 0;
      switchActive = false;
      platformTimer = 0;
      // The array has length 0, so any indexed read throws ArrayIndexOutOfBoundsException. Code
      // can only use its length.
      triggerTable = new int[0][];
      triggerActive = false;
      dialogLine = 0;
      dialogPage = 0;
      dialogChar = 0;
      puzzleState = 0;
      puzzleStep = 0;
      puzzleTimer = 0;
      puzzleMoves = 0;
      difficulty = 1;
      gameSpeed = 1;
      rewardIndex = 0;
      // Every difficulty table has three entries. difficulty starts at 1 in this block.
      difficultyLives = new int[]{1, 4, 7};
      difficultyHits = new int[]{2, 3, 4};
      difficultyTimeLimits = new int[]{120, 100, 80};
      difficultyDelays = new int[]{1000, 900, 800};
      // difficultySpeeds and difficultyFlightSpeeds hold the same values (50, 200, 300 × 65536).
      // difficultyEnemyCounts and difficultyBossHits are both {1, 2, 3}.
      difficultySpeeds = new int[]{3276800, 13107200, 19660800};
      difficultyFlightSpeeds = new int[]{3276800, 13107200, 19660800};
      difficultyDamage = new int[]{5, 15, 18};
      difficultyScoreBase = new int[]{10000, 9000, 8000};
      difficultyIntervals = new int[]{300, 250, 200};
      difficultyRanges = new int[]{1966080, 9830400, 6553600};
      difficultyCooldowns = new int[]{700, 600, 500};
      difficultyBossSpeeds = new int[]{2621440, 9830400, 16384000};
      difficultyEnemyCounts = new int[]{1, 2, 3};
      difficultyBossHits = new int[]{1, 2, 3};
      levelStars = new int[]{3, 1, 3, 3, 1, 1, 3, 2, 1, 1};
      firstOption = 0;
      // This reads firstOption, so it must stay below the line that assigns it; the result is 1.
      secondOption = firstOption + 1;
      optionCount = 4;
      optionRows = 3;
      optionSound = 0;
      optionVibration = 1;
      optionLanguage = 2;
      optionSelected = -1;
      soundVolume = 0;
      musicVolume = 0;
      soundTimer = 0;
      musicTimer = 0;
      soundId = 0;
      musicId = 0;
      soundPriority = 0;
      soundLoop = 0;
      vibrationTimer = 0;
      vibrationStrength = 0;
      lightsTimer = 0;
      popupTimer = 0;
      popupType = 0;
      popupFrame = 0;
      popupValue = 0;
      popupX = 0;
      popupY = 0;
      mapX = 0;
      mapY = 0;
      mapSelected = 1;
      mapScroll = 0;
      mapTimer = 0;
      statusBarHeight = 73;
      soundEnabled = false;
      maxLives = 4;
      startLives = 3;
      maxBreath = 7;
      startBreath = 5;
      // This copies maxLives at class initialisation, so it must come after maxLives = 4. Later
      // changes to maxLives do not affect this final value.
      defaultMaxLives = maxLives;
      showTutorial = true;
      cheatsEnabled = false;
      loadState = -2;
      loadTimer = 0;
      unlockShown = false;
      unlockPending = false;
      galleryAnimation = null;
      galleryCursorAnimation = null;
      creditsTimer = 0;
      // Both rows hold the same 18 values, 0 and each power of two from 2 to 131072, each exactly
      // once, in different orders. From index 13 (8192) on, the two rows agree. Because each value
      // is a distinct bit, the results can be ORed into a mask without collisions.
      keyMappings = new int[][]{{0, 2, 4, 8, 16, 32, 512, 128, 256, 64, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072},
            {0, 512, 4096, 2, 2048, 4, 8, 16, 32, 64, 128, 1024, 256, 8192, 16384, 32768, 65536, 131072}};
      // These are the MIDP Canvas key codes for the digits '0'–'9' (48–57), '#' (35) and '*' (42),
      // each once and not in numeric order. Index 0 is 56 ('8').
      numericKeyCodes = new int[]{56, 49, 54, 48, 50, 51, 57, 52, 53, 55, 35, 42};
      lastKeyCode = -1;
      // The buffer is fixed at 256 chars, and any text handled through it must fit in that space.
      charBuffer = new char[256];
      activeFontPage = -1;
      // Random() uses its default seed, so sequences differ from run to run unless code reseeds
      // it.
      random = new Random();
      fileListState = 0;
      endX = 0;
      pointerFlags = 0;
   }

   /** Sets up the state held in currentState, then the state group it belongs to. */
   private static void enterState() {
      // Each state gets its own setup, and states that share a case share that setup, such as 4,
      // 10, 11, 16 and 26. States with no case, such as 17 or 30, skip this switch but can still
      // trigger the group hooks below. Per-state setup always runs before the group hooks.
      switch (currentState) {
         case 0:
            ResourceManager.loadGroup(2);
            break;
         case 1:
            enterState1();
            break;
         case 2:
            enterState2();
            break;
         case 3:
         case 12:
         case 13:
            enterState3();
            break;
         case 4:
         case 10:
         case 11:
         case 16:
         case 26:
            enterState4();
            break;
         case 5:
         case 18:
            enterState5();
            break;
         case 6:
            enterState6();
            break;
         case 7:
         case 8:
            enterState7();
            break;
         case 9:
         case 25:
            enterState9();
            break;
         case 14:
            enterState14();
            break;
         case 15:
            enterState15();
            break;
         case 19:
            enterState19();
            break;
         case 23:
            enterState23();
            break;
         case 24:
            enterState24();
            break;
         case 27:
            enterState27();
            break;
         case 29:
            enterState29();
            break;
         case 32:
            // loadState32 runs first so that enterState32 sees whatever it loads.
            loadState32();
            enterState32();
            break;
         case 34:
            // An IOException from loadState34 is discarded. Groups 3 and 4 still load either way,
            // so state 34 is entered even when that load fails part-way.
            try {
               loadState34();
            } catch (IOException ignored) {}
            ResourceManager.loadGroup(3);
            ResourceManager.loadGroup(4);
            break;
         case 35:
            enterState35();
            break;
         case 36:
            enterState36();
            break;
         default:
            break;
      }
      // States 0–11 form the low group. Its setup runs only when crossing down from above 11, and
      // it is skipped while pendingState is 23, 27, 33, 34 or 36. Example: moving from 15 to 5
      // with pendingState 0 runs it; moving from 3 to 5 does not.
      if (previousState > 11 && currentState <= 11 && pendingState != 27 && pendingState != 23 && pendingState != 36 && pendingState != 33 && pendingState != 34) {
         enterLowStateGroup();
      }
      // States 12–26 form the mid group. Its setup runs only when arriving from outside that
      // range, whether from below or above. Examples: 30 → 15 and 4 → 15 run it; 15 → 20 does not.
      if ((previousState <= 11 || previousState > 26) && currentState > 11 && currentState <= 26) {
         enterMidStateGroup();
      }
   }

   /** Tears down the state held in currentState before moving to nextState. */
   private static void leaveState() {
      // States 1, 2, 3, 9, 12, 13, 15, 23, 24 and 25 share one teardown even though their setups
      // differ. States 0, 32 and 34 have no teardown case.
      switch (currentState) {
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
            leaveState1();
            break;
         case 4:
         case 10:
         case 11:
         case 16:
         case 26:
            leaveState4();
            break;
         case 5:
         case 18:
            leaveState5();
            break;
         case 6:
            leaveState6();
            break;
         case 7:
         case 8:
            leaveState7();
            break;
         case 14:
            leaveState14();
            break;
         case 19:
            leaveState19();
            break;
         case 27:
            leaveState27();
            break;
         case 29:
            leaveState29();
            break;
         case 35:
            leaveState35();
            break;
         case 36:
            leaveState36();
            break;
         default:
            break;
      }
      // Nothing in this method sets the flag back to false, so once any transition targets a low
      // state (≤ 11), it stays true.
      if (nextState <= 11) {
         lowStateReached = true;
      }
      // This mirrors the low-group setup rule, but only pendingState 33 and 34 suppress it. A
      // pendingState of 23, 27 or 36 still tears the group down here even though enterState skips
      // setting it up.
      if (nextState > 11 && currentState <= 11 && pendingState != 33 && pendingState != 34) {
         leaveLowStateGroup();
      }
      // The mid group is torn down only when leaving the 12–26 range. Moves within it, such as 13
      // → 24, keep it.
      if ((nextState <= 11 || nextState > 26) && currentState > 11 && currentState <= 26) {
         leaveMidStateGroup();
      }
      // cleanUp runs after every transition, and after the group teardowns, whatever the state.
      ResourceManager.cleanUp();
   }
}
