import java.io.DataInputStream;
import java.io.IOException;

/**
 * Single game class that runs a state machine: update() and paint() dispatch on state, and a
 * change requested through nextState takes effect at the start of the next frame.
 */
public final class SNBMidlet extends GameMidlet {
    public static long realDeltaFixed;
    public static long deltaFixed;
    public static int state = -1;
    public static int nextState = -1;
    public static int previousState = -1;
    public static int stateTime;
    public static int stateRealTime;
    public static int resumeFlag = -1;
    public static int[] soundPid;
    public static int activeSound = -1;
    private static boolean paused;
    private static boolean stepRunning;
    public static final int[] levelTypes = {1, 1024, 1, 2, 1024, 1, 2, 1024, 1, 2, 1, 1024, 2, 1, 512};
    private static DataInputStream levelStream;
    public static int loadStep;
    public static int loadProgress;
    public static short[] rectCoords;
    public static int rectCount;
    public static int[] rectColors;
    public static byte[] rectLayers;
    public static short[] objectCoords;
    public static byte[] objectTypes;
    public static short[][] pathCoords;
    public static byte[] pathTypes;
    public static int levelIndex;
    public static int menuSelection;
    public static int menuScroll;
    public static short levelRank;
    public static short gameMode;
    public static int levelFlags;
    private static Sprite iconSprite;
    public static boolean hintsEnabled;
    public static boolean soundEnabled;
    public static String playerName;
    public static int lastKey;
    public static int keyRepeat;
    public static boolean checkpointReached;
    public static int viewX;
    public static int viewY;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int boundLeft;
    public static int boundTop;
    public static int boundRight;
    public static int boundBottom;
    public static int cameraX;
    public static int cameraY;
    public static int cameraSpeed;
    public static Sprite menuSprite;
    public static int scrollFixed;
    public static int scrollTarget;
    public static int scrollSpeed;
    public static int playerSpeedX;
    public static int playerSpeedY;
    public static boolean levelLoaded;
    public static int lives;
    private static int messageTimer;
    private static int messageFrame;
    private static int menuOffset;
    private static int fadeLevel;
    public static boolean levelComplete;
    private static int fadeStep;
    public static int playerAction;
    public static int playerDir;
    private static int soundTimer;
    public static int playerFrame;
    public static int invulnerableTime;
    public static int playerX;
    public static int playerY;
    public static int playerCenterX;
    public static int playerWidth;
    public static int playerHeight;
    private static int inputDelay;
    private static int inputTimer;
    public static int jumpPower;
    public static int graphicsLoaded;
    public static int checkpointIndex;
    public static int playerLeft;
    public static int playerRight;
    public static int playerTop;
    public static int playerBottom;
    public static int enemyTotal;
    public static int enemiesAlive;
    public static boolean frozen;
    public static int[] enemies;
    public static int enemyCenterX;
    public static int enemyCenterY;
    public static int enemyFrame;
    public static int enemyLeft;
    public static int enemyRight;
    public static int enemyTop;
    public static int enemyBottom;
    public static int enemyTimer;
    public static int[][] enemyPaths;
    public static int projectileCount;
    public static int itemTimer;
    public static int itemFrame;
    public static int itemState;
    public static int itemTotal;
    public static int[] items;
    public static int collectibleCount;
    public static int itemsCollected;
    public static int itemLeft;
    public static int itemRight;
    public static int itemTop;
    public static int itemBottom;
    public static int effectCount;
    public static int effectTimer;
    public static int effectFrame;
    public static int switchState;
    public static int switchTimer;
    public static int switchFrame;
    public static int specialPathCount;
    public static int doorState;
    public static int doorTimer;
    public static int switchCount;
    public static int hudTimer;
    public static int moverCount;
    public static int moverTimer;
    public static int moverFrame;
    public static int bonusCount;
    public static int bonusCollected;
    public static int bonusTimer;
    public static int bonusFrame;
    public static boolean stageLocked;
    public static int markerCount;
    public static int[] triggers;
    public static int triggerLeft;
    public static int triggerRight;
    public static int triggerTop;
    public static int triggerBottom;
    public static boolean needsRepaint;
    public static int goalCount;
    public static int goalTimer;
    public static int goalFrame;
    public static int chaseTimer;
    public static int chaseSpeed;
    public static int chaseDistance;
    public static int chaseFrame;
    public static int arenaRound;
    public static int arenaTimer;
    public static int arenaScore;
    public static int arenaFrame;
    public static int creditsOffset;
    public static int creditsTimer;
    public static int optionIndex;
    public static int optionCount;
    public static int promptSelection;
    public static int promptTimer;
    public static int titleTimer;
    public static int titleFrame;
    public static int summaryIndex;
    public static int summaryTimer;
    public static int confirmSelection;
    public static int confirmTimer;
    public static int levelSelectIndex;
    public static int levelSelectScroll;
    public static int unlockedLevels;
    public static int totalScore;
    public static int profileIndex;
    public static int listIndex;
    public static int listScroll;
    public static int introTimer;
    public static int introFrame;
    public static int startCountdown;
    public static int interruptTimer;
    public static int helpPage;
    public static boolean inGame;
    public static boolean soundSupported;
    public static boolean vibrationSupported;
    public static int resultTimer;
    public static int resultType;
    public static int resultSuccess;
    public static int resultScore;
    public static int resultShown;
    public static boolean resumeInSummary;
    public static int keysPressed;
    public static int keysHeld;
    public static int startupTimer;
    public static String[] profileNames;
    public static int nameCursor;
    public static int profileCount;
    public static int lineHeight;
    public static int helpScroll;
    public static int tileCols;
    public static int tileRows;
    public static int nameLength;
    public static int levelWidth;
    public static int levelHeight;

    // Per-state update dispatch.
    private static void updateState() {
        // Every state except those listed does nothing here, but input repeat and sounds below
        // still run each frame.
        switch (state) {
            case 0:
                updateGame();
                break;
            case 1:
                updateIntro();
                break;
            case 2:
                updateInterrupt();
                break;
            case 3:
            case 12:
            case 13:
                updatePrompt();
                break;
            case 4:
            case 10:
            case 11:
            case 16:
            case 26:
                updateMenu();
                break;
            case 5:
            case 18:
                updateList();
                break;
            case 6:
                updateResult();
                break;
            case 7:
            case 8:
                updateSummary();
                break;
            case 9:
            case 25:
                updateHelp();
                break;
            case 14:
                updateOptions();
                break;
            case 15:
                updateProfiles();
                break;
            case 19:
                updateTitle();
                break;
            case 23:
                updateLevelSelect();
                break;
            case 24:
                updateNameEntry();
                break;
            case 27:
                updateLoading();
                break;
            case 29:
                updateStartup();
                break;
            case 32:
                updateSplash();
                break;
            case 34:
                updateCredits();
                break;
            case 35:
                updateMessage();
                break;
            case 36:
                updateConfirm();
                break;
            default:
                break;
        }
        // Runs after the state's own update, so it sees keys for this frame before they are
        // consumed.
        updateInputRepeat();
        updateSounds();
    }

    // Per-state paint dispatch.
    private static void paintState() {
        selectFont(73);
        switch (state) {
            case 0:
                paintGame();
                break;
            case 1:
                paintIntro();
                break;
            case 2:
                paintInterrupt();
                break;
            case 3:
            case 12:
            case 13:
                paintPrompt();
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
                paintMenuBackground();
                paintSoftKeys();
                break;
            case 6:
                paintResult();
                break;
            case 7:
            case 8:
                paintSummary();
                break;
            case 9:
            case 25:
                paintHelp();
                break;
            case 14:
                paintOptions();
                break;
            case 15:
            case 24:
                paintMenuBackground();
                paintKeyboard(true);
                break;
            case 19:
                paintTitle();
                break;
            case 23:
                paintLevelSelect();
                break;
            case 27:
                paintLoading();
                break;
            case 29:
                paintStartup();
                break;
            case 32:
                paintSplash();
                break;
            case 34:
                paintCredits();
                break;
            case 35:
                paintMessage();
                break;
            case 36:
                paintConfirm();
                break;
            default:
                break;
        }
        // The fade overlay is drawn over every state except the splash screen.
        if (state != 32) {
            paintFade();
        }
    }

    public final void init() {
        updateScreenSize();
        soundSupported = GameCanvas.isSoundSupported();
        vibrationSupported = GameCanvas.isVibrationSupported();
        // The platform query above is overridden, so vibration always counts as unsupported.
        vibrationSupported = false;
        loadConfig();
        resetProgress();
        loadTexts(135);
        selectFont(73);
        if (soundSupported) {
            GameCanvas.setSoundEnabled(soundEnabled);
        }
        clearMusicQueue();
        clearEffectQueue();
        // The first update switches to the startup state; nothing runs in state -1.
        nextState = 29;
        finishInit();
    }

    public final void pauseGem() {
        GameCanvas.setSoundEnabled(false);
        GameCanvas.setSoundEnabled(false);
        // Neither the startup state nor name entry opened from startup sets paused, so they keep
        // running while hidden. Sound is turned off either way.
        if (state != 29 && (state != 24 || previousState != 29)) {
            paused = true;
        }
    }

    public final void resumeGem() {
        // Clearing input on resume stops keys held during the interruption from registering as
        // presses.
        GameCanvas.resetInputState();
        keysHeld = 0;
        keysPressed = 0;
    }

    public final void destroy() {
        GameCanvas.setSoundEnabled(false);
        stopSound();
    }

    public final void sizeChanged() {
        updateScreenSize();
    }

    private static void playSound(int id) {
        // One sound slot: any playing sound is stopped before loading another. Only id 0 is in
        // range; any other id, including -1, leaves the slot at -1 and activeSound at -1.
        String[] soundFiles = {"ms"};
        if (soundPid == null) {
            soundPid = new int[1];
            soundPid[0] = -1;
        } else {
            GameCanvas.stopSound(soundPid[0]);
        }
        if (id < soundFiles.length && id >= 0) {
            GameCanvas.setSoundEnabled(soundEnabled);
            soundPid[0] = GameCanvas.loadSound(soundFiles[id], false);
            activeSound = id;
            return;
        }
        soundPid[0] = -1;
        activeSound = -1;
    }

    private static void stopSound() {
        GameCanvas.setSoundEnabled(false);
        if (soundPid != null) {
            for (int sound = 0; sound < 1; ++sound) {
                GameCanvas.stopSound(soundPid[0]);
                soundPid[0] = -1;
            }
        }
        clearMusicQueue();
        clearEffectQueue();
    }

    public final void update() {
        // Frame times as 16.16 fixed-point seconds.
        realDeltaFixed = ((long) realDeltaMs << 16) / 1000L;
        // 16.16 seconds: a 33 ms frame gives (33 << 16) / 1000 = 2162, about 0.033. The long cast
        // keeps the shift from overflowing an int.
        deltaFixed = ((long) deltaMs << 16) / 1000L;
        if (!paused) {
            // A state change uses a whole frame: the new state's enterState runs, and its first
            // updateState comes next frame with stateTime at 0.
            if (nextState < 0) {
                stateRealTime += realDeltaMs;
                stateTime += deltaMs;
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

    public final void paint() {
        if (!paused) {
            paintState();
            return;
        }
        paintPaused();
    }

    public final void endFrame() {
        // Exit of the old state runs at the end of the frame that requested the change, before the
        // next update calls enterState for the new one.
        if (!paused && nextState >= 0) {
            exitState();
        }
    }

    private static void selectProfile() {
        listProfiles();
        // With exactly one stored profile it is chosen without asking.
        if (profileCount == 1) {
            playerName = profileNames[0];
        }
        if (playerName == "") {
            nextState = 24;
            return;
        }
        try {
            if (playerName != "") {
                loadProfile(playerName + ".dat");
            }
        } catch (IOException e) {}
        // A profile that fails to load is ignored and the current values are applied as they are.
        applyProfile();
        if (countMessages(1) > 0) {
            nextState = 35;
            return;
        }
        // With neither sound nor vibration available the title is reached directly, skipping the
        // prompt in state 13.
        if (!soundSupported && !vibrationSupported) {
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
                restoreSoundState();
            }
            needsRepaint = true;
            if (state == 8 || state == 7) {
                resumeInSummary = true;
            }
            paused = false;
            // State 2 is told through resumeFlag that it has just been resumed.
            if (state == 2) {
                resumeFlag = 1;
            }
            GameCanvas.resetInputState();
            keysHeld = 0;
            keysPressed = 0;
        }
    }

    private static void paintPaused() {
        fillBackground(0, -13430426);
        setColor(-1);
        selectFont(73);
        drawTextLines(wrapText(getText(107), screenWidth), 1, -10074949, centerX, centerY, 3);
    }

    private static void endGame() {
        inGame = false;
        releaseGame();
    }

    private static void updateSplash() {
        // Uses game time (deltaMs), so the 2000 ms splash measures stateTime, not stateRealTime.
        if (stateTime >= 2000) {
            GameCanvas.setSoundEnabled(false);
            stopSound();
            if (countMessages(2) > 0) {
                nextState = 35;
                return;
            }
            leaveSplash();
        }
    }

    private static void paintSplash() {
        fillBackground(0, -16777216);
        paintLogo();
        setColor(-1);
        drawTextLines(wrapText(getText(49), screenWidth), 1, -10074949, centerX, 3 * screenHeight >>> 2, 3);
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
                lines = new String[]{getText(92), getText(72)};
                layout = new int[]{10, 0, 0, 0, 0, 1};
                break;
            case 1:
                lines = new String[]{getText(92), getText(66)};
                layout = new int[]{10, 0, 0, 0, 0, 1};
                break;
            case 2:
                lines = new String[]{getText(92), getText(59)};
                layout = new int[]{10, 0, 0, 0, 7, 2, 0, 1};
                break;
            case 3:
                lines = new String[]{getText(92), getText(60)};
                layout = new int[]{10, 0, 0, 0, 7, 4, 0, 1};
                break;
            case 4:
                lines = new String[]{getText(92), getText(61)};
                layout = new int[]{10, 0, 0, 0, 7, 6, 0, 1};
                break;
            case 5:
                lines = new String[]{getText(92), getText(77)};
                layout = new int[]{10, 0, 0, 0, 0, 1};
                break;
            case 6:
                lines = new String[]{getText(92), getText(68)};
                layout = new int[]{10, 0, 0, 0, 0, 1};
                break;
            default:
                break;
        }
        try {
            GameCanvas.openArchive("/b.mbf");
            // If the archive fails to open, iconSprite stays null and the dialog is shown without
            // it.
            iconSprite = loadSprite(142, null, null, false, false);
            GameCanvas.closeArchive();
        } catch (IOException e) {}
        showDialog(lines, layout, iconSprite, 1, screenHeight >> 3, screenWidth - 2,
                screenHeight - (screenHeight >> 3) - menuSprite.frameHeight(0), 1, -1, -15790321, -1, 0, 0, 3);
    }

    private static int getLevelType() {
        // levelIndex must be 0 to 14, the length of levelTypes.
        return levelTypes[levelIndex];
    }

    // Runs one loading step per frame.
    private static void updateLoading() {
        // Exactly one case runs per frame, and loadStep advances even when a step throws
        // IOException, so a failed read does not stop loading. Steps 7, 9 and 12 have no case and
        // only advance the counter.
        stepDone: {
            if (!stepRunning) {
                System.currentTimeMillis();
                // Set before the step's work and cleared after it, so a step cannot start again
                // while one is running.
                stepRunning = true;
                try {
                    switch (loadStep) {
                        case 0:
                            GameCanvas.openArchive("/b.mbf");
                            loadPlayer();
                            graphicsLoaded = 1;
                            // Every case that breaks to stepDone skips loadProjectiles and
                            // loadItems. Only steps 10 and 11, which use a plain break, reach
                            // them.
                            break stepDone;
                        case 1:
                            levelStream = GameCanvas.openStream(levelFiles[levelIndex]);
                            break stepDone;
                        case 2:
                            // Six header bytes are skipped before the header fields.
                            levelStream.skipBytes(6);
                            readLevelHeader(levelStream);
                            break stepDone;
                        case 3:
                            // A zero flag byte means the level has no tile map. tileCols and
                            // tileRows must be set before this step.
                            if (levelStream.readByte() != 0) {
                                readTileMap(tileCols, tileRows, levelStream);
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
                            collectibleCount = 0;
                            specialPathCount = 0;
                            bonusCount = 0;
                            switchCount = 0;
                            markerCount = 0;
                            int count = levelStream.readUnsignedByte();
                            objectCoords = new short[count << 1];
                            objectTypes = new byte[count];
                            int coord = -1;
                            int object = -1;
                            while (--count >= 0) {
                                // Each object is two shorts and a type byte; the counters above
                                // are zeroed so they count only this level's objects.
                                objectCoords[++coord] = levelStream.readShort();
                                objectCoords[++coord] = levelStream.readShort();
                                byte type = levelStream.readByte();
                                objectTypes[++object] = type;
                                // Collectible types are 15 and 17 to 28; bonus types are 48 to 57;
                                // type 1 is counted as a marker.
                                if (type >= 17 && type <= 28 || 15 == type) {
                                    collectibleCount++;
                                }
                                if (type >= 48 && type <= 57) {
                                    bonusCount++;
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
                                // The two added paths run between x = 15 and levelWidth - 15 at y
                                // = 175, one in each direction.
                                pathCoords[count - 2] = new short[]{15, 175, (short) (levelWidth - 15), 175};
                                pathCoords[count - 1] = new short[]{(short) (levelWidth - 15), 175, 15, 175};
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
                            if (getLevelType() == 512) {}
                            break stepDone;
                        }
                        case 8:
                            levelStream.close();
                            levelStream = null;
                            loadPlatforms();
                            break stepDone;
                        case 10:
                            loadBonuses();
                            loadGoals();
                            switch (getLevelType()) {
                                case 512:
                                    loadArenaMode();
                                    break;
                                case 1024:
                                    loadChaseMode();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 11:
                            break;
                        case 13:
                            loadDecor();
                            loadTriggers();
                            break stepDone;
                        case 14:
                            loadEnemies();
                            break stepDone;
                        case 15:
                            loadEffects();
                            loadSwitches();
                            loadDoors();
                            break stepDone;
                        case 16:
                            loadMovers();
                            break stepDone;
                        case 17:
                            playSound(getLevelMusic(levelIndex));
                            GameCanvas.closeArchive();
                            break stepDone;
                        case 18:
                            // The last step ends loading by requesting state 6.
                            resultShown = 1;
                            resultType = 2;
                            resultSuccess = 0;
                            nextState = 6;
                            break stepDone;
                        default:
                            break stepDone;
                    }
                    loadProjectiles();
                    loadItems();
                } catch (IOException e) {}
            }
        }
        loadStep++;
        stepRunning = false;
    }

    private static void paintLoading() {
        resetView(0);
        String[] lines = wrapText(getLevelTitle(levelIndex), screenWidth - 10);
        // Height left after the title lines, one spare line and the 8-pixel bar band. At 320 high
        // with 2 lines of 16 this is 320 - 32 - 16 - 8 = 264, the top is 528 >> 5 = 16, and bottom
        // is 16 + 32 + (7656 >> 5) = 287.
        int space = screenHeight - lineHeight * lines.length - lineHeight;
        space -= 8;
        int top = space * 2 >> 5;
        fillBackground(0, -13430426);
        int width = maxTextWidth(lines);
        drawPanel(screenWidth - width >> 1, top, width, lineHeight * lines.length);
        setColor(-1);
        drawTextLines(lines, 1, -10074949, centerX, top, 17);
        int bottom = top + (lineHeight * lines.length + (space * 29 >> 5));
        drawText(getText(91), 0, 0, centerX, bottom - 10, 17);
        // The bar fills as loadStep rises: at step 9 it gets (9 << 16) / 18 = 32768, half of 1.0.
        setColor(-2258791);
        // Progress over the 18 loading steps, as 16.16 fixed point.
        drawProgressBar(0, screenHeight - 8, screenWidth, 2, (loadStep << 16) / 18);
        if (gameMode != 3) {
            paintSoftKeys();
        }
    }

    private static void exitLoading() {
        iconSprite = null;
        freeDialog();
    }

    private static String getLevelTitle(int index) {
        return new String[]{getText(109), getText(2), getText(88), getText(51), getText(2), getText(86), getText(50),
                getText(2), getText(89), getText(52), getText(87), getText(2), getText(53), getText(90), getText(6)}[index];
    }

    private static int getLevelMusic(int index) {
        return new int[]{1, 9, 1, 11, 6, 9, 2, 11, 7, 9, 3, 8, 11, 4, 9, 11, 5, 10, 4}[index];
    }

    private static void startLevel() {
        // The countdown and inGame are set before the resets below.
        startCountdown = -2;
        inGame = true;
        resetBonuses();
        if (gameMode == 3 && hintsEnabled) {
            hintsEnabled = false;
        }
        resetPlayer();
        resetDoors();
        if (getLevelType() == 2) {
            // Auto-scroll levels start the scroll position at boundLeft in 16.16.
            setPlayerPosition(playerX, playerY, 3);
            scrollFixed = boundLeft << 16;
        } else {
            // The bottom 26 pixels of the screen are not part of the camera area here or in
            // updateGame.
            updateCamera(GameCanvas.width, GameCanvas.height - 26, levelWidth, levelHeight, false);
        }
        if ((levelFlags & 0x4000) != 0) {
            resetPlatforms();
        }
        if ((levelFlags & 0x80000) != 0) {
            resetTriggers();
        }
        if ((levelFlags & 0x100) != 0) {
            resetProjectiles();
        }
        // resetProgress clears the checkpoint, so the index is saved first and put back unless it
        // was -1.
        if ((levelFlags & 0x200) != 0 && checkpointReached) {
            int savedCheckpoint = checkpointIndex;
            resetProgress();
            if (savedCheckpoint != -1) {
                checkpointIndex = savedCheckpoint;
            }
        }
        if ((levelFlags & 0x800) != 0 && !stageLocked) {
            clearCheckpoint();
            checkpointReached = false;
            placePlayer();
        }
        if ((levelFlags & 0x400) != 0) {
            spawnEnemies(-1);
        }
        if ((levelFlags & 0x1000) != 0) {
            switch (getLevelType()) {
                case 512:
                    resetArenaMode();
                    break;
                case 1024:
                    resetChaseMode();
                    break;
                default:
                    break;
            }
        }
        if ((levelFlags & 0x2000) != 0) {
            // Mask 0x600 covers types 512 and 1024; those levels get control mode 0, all others
            // mode 1.
            setControlMode((levelTypes[levelIndex] & 0x600) != 0 ? 0 : 1);
        }
    }

    private static void unloadLevel() {
        stopSound();
        rectCoords = null;
        rectColors = null;
        objectCoords = null;
        objectTypes = null;
        pathCoords = null;
        pathTypes = null;
        freeTiles();
        freePlayer();
        freePlatforms();
        freeProjectiles();
        freeEnemies();
        freeEffects();
        freeSwitches();
        freeDoors();
        freeItems();
        freeDecor();
        freeTriggers();
        freeMovers();
        freeBonuses();
        freeGoals();
        // levelIndex must still be the loaded level's index, or the wrong mode's data is freed.
        switch (getLevelType()) {
            case 512:
                freeArenaMode();
                break;
            case 1024:
                freeChaseMode();
                break;
            default:
                break;
        }
        freeBackground();
    }

    private static void updateGame() {
        // Later assignments win: a completed level's request for state 6 further down replaces
        // both of these.
        if (GameCanvas.systemEvent == 2) {
            nextState = 2;
        }
        if ((keysPressed & 0x1000) != 0) {
            nextState = 11;
        }
        updateControls();
        if (!levelComplete) {
            updatePlayer();
        }
        updateEffects();
        updateSwitches();
        updateBonuses();
        updateTimer();
        // While frozen, only the player, effects, switches, bonuses and timer advance; the camera,
        // enemies and collisions wait.
        if (!levelComplete && frozen) {
            return;
        }
        if (getLevelType() == 2) {
            // Auto-scrolling level.
            scrollFixed += (int) (deltaFixed * scrollSpeed >> 16);
            // Adding 32768 (0.5) before the shift rounds the scroll to the nearest pixel.
            setPlayerPosition(scrollFixed + 32768 >> 16, playerY, 2);
            scrollTo(boundRight + boundLeft >> 1);
        } else if (playerAction != 13) {
            boolean followVertical = true;
            if (playerAction >= 15 && playerAction <= 17) {
                followVertical = false;
            }
            updateCamera(GameCanvas.width, GameCanvas.height - 26, levelWidth, levelHeight, followVertical);
        }
        updatePlatforms();
        updateEnemies();
        updateTriggers();
        updateItems();
        if (projectileCount > 0) {
            updateProjectiles();
            checkProjectileCollisions();
        }
        updateMovers();
        updateScore();
        updateHud();
        updateBonuses();
        if (!levelComplete && playerAction != 13) {
            checkItemCollisions();
            // Actions 15 to 17 skip trigger and enemy checks; action 12 and any remaining
            // invulnerability time skip enemy hits only.
            if (playerAction != 16 && playerAction != 17 && playerAction != 15) {
                checkTriggerCollisions();
                if (playerAction == 6) {
                    checkGrabCollision();
                }
                if (playerAction != 12 && invulnerableTime <= 0) {
                    checkEnemyCollisions();
                }
            }
        }
        updateGoals();
        if (levelComplete) {
            resultType = 3;
            resultShown = 1;
            resultSuccess = 1;
            nextState = 6;
        }
        switch (getLevelType()) {
            case 512:
                updateArenaMode();
                return;
            case 1024:
                updateChaseMode();
                break;
            default:
                break;
        }
    }

    // Enemies are stored 19 ints each; the first is their state.
    private static void checkEnemyCollisions() {
        // Walks the records from the last one back; a length that is not a multiple of 19 leaves
        // the leading remainder unchecked.
        if (playerAction >= 15 && playerAction <= 17) {
            return;
        }
        computePlayerBounds(2, playerX, playerY);
        int index = enemies.length;
        while (true) {
            index -= 19;
            if (index < 0) {
                return;
            }
            int enemyState = enemies[index];
            // Only enemies in states 1 or 2 can touch the player.
            if (enemyState != 1 && enemyState != 2) {
                continue;
            }
            computeEnemyBounds(index);
            if (!isVulnerable(1) || playerLeft > enemyRight || playerRight < enemyLeft || playerTop > enemyBottom || playerBottom < enemyTop) {
                continue;
            }
            // The sign of the centre difference tells hurtPlayer which side the hit came from.
            hurtPlayer(damageAmount(3, 0), playerCenterX - enemyCenterX);
            hitEnemy(index);
        }
    }

    // Items are stored 5 ints each: state, value, ..., region mask.
    private static void checkItemCollisions() {
        computePlayerBounds(2, playerX, playerY);
        int mask = regionMask(playerLeft, playerRight, playerTop, playerBottom);
        // Five-int records walked from the end; only state 1 is collectable.
        int index = items.length;
        while (true) {
            index -= 5;
            if (index < 0) {
                return;
            }
            // The region mask rejects items in other regions before the exact bounds test.
            if (items[index] != 1 || (mask & items[index + 4]) == 0) {
                continue;
            }
            computeItemBounds(index);
            // Bounds are inclusive, so edges that only touch count as a hit.
            if (itemLeft <= playerRight && itemRight >= playerLeft && itemTop <= playerBottom && itemBottom >= playerTop) {
                collectItem(index);
                // The score is read from the record after collectItem has run.
                addScore(items[index + 1]);
            }
        }
    }

    // Triggers are stored 4 ints each: state, ..., region mask.
    private static void checkTriggerCollisions() {
        computePlayerBounds(2, playerX, playerY);
        int mask = regionMask(playerLeft, playerRight, playerTop, playerBottom);
        int index = triggers.length;
        while (true) {
            index -= 4;
            if (index < 0) {
                return;
            }
            // Only triggers in state 0 can fire.
            if (triggers[index] != 0 || (mask & triggers[index + 3]) == 0) {
                continue;
            }
            computeTriggerBounds(index);
            if (triggerLeft <= playerRight && triggerRight >= playerLeft && triggerTop <= playerBottom && triggerBottom >= playerTop) {
                // The trigger is removed before it fires.
                removeTrigger(index);
                fireTrigger(index);
            }
        }
    }
}
