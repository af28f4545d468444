import java.io.IOException;

/**
 * Menu screens share static state. Handlers pick the next screen by setting nextState rather than
 * switching themselves.
 */
public final class SNBMidlet
    extends GameMidlet {

    public static int currentScreen = -1;
    public static int nextState = -1;
    public static int currentScreen2 = -1;
    public static int pendingAction = -1;
    public static int[] soundIds;
    public static int pendingIndex = -1;
    private static boolean fontLoaded;
    private static boolean paused;
    /**
     * Indexed by levelIndex; its 15 entries cover 0..14, the range that level selection and new
     * runs produce.
     */
    public static final int[] levelFlags = {1, 1024, 1, 2, 1024, 1, 2, 1024, 1, 2, 1, 1024, 2, 1, 512};
    public static byte[] stringData;
    public static byte[] binaryData;
    public static int levelIndex;
    public static int unlockedMask;
    public static int cameraY;
    public static short cursorX3;
    public static short difficulty;
    public static int inputFlags2;
    public static boolean soundEnabled;
    public static boolean hasSave;
    public static String levelName;
    public static int playerCount;
    public static boolean hardMode;
    public static int resumeSlot;
    public static boolean active;
    public static int fieldWidth;
    public static int viewW;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int fieldHeight;
    public static int viewRight;
    public static FrameSet font;
    private static byte[] binaryTable;
    public static int cursorX;
    public static int screenWidth;
    public static int viewY;
    public static int viewH;
    public static int panelX;
    public static FrameSet background;
    public static int itemCount;
    private static int bonusTimer;
    public static int bottomBound;
    public static boolean moving;
    public static int[][] levelData;
    public static int firstVisibleLine;
    public static int[] cellFlags;
    public static boolean needsFullRedraw;
    public static int lastTileY;
    public static int backColor;
    public static int clearTimer;
    public static int recY;
    public static int clipWidth;
    public static int clipX2;
    public static int dialogX;
    public static int dialogBaseY;
    public static int resultX;
    public static int drawX;
    public static int boxBottom;
    public static int bonusPoints;
    public static int topOffset;
    public static int leftSoftKey;
    public static int softKeyPad;
    public static int dialogDirection;
    public static int cursorX2;
    public static int newGameCode;
    public static int saveSlotsCode;
    public static int exitCode;
    public static int helpScreenCode;
    public static int advanceCode;
    public static int backCode;
    public static int choiceSelectCode;
    public static int backOnlyCode;
    public static int dialogCode;
    public static int bottomPaddedCode;
    public static int fadeUpCode;
    public static int fadeDownCode;
    public static int baseOffset;
    public static int flagRight;
    public static int flagLeft;
    public static int firstVisibleRow;
    public static int scrollOffset;
    public static int cvState;
    public static int activeMenu;
    public static int scrollLimit;
    public static int[] lineStarts;
    public static int[] lineKinds;
    public static boolean hasSaveData;
    public static boolean inputDownEnabled;
    public static int currentAction;
    public static FrameSet tileSet;
    public static FrameSet bottomLayer;
    public static TileMap iconA;
    public static TileMap iconB;
    private static int sequenceStep;
    public static boolean hasSaveA;
    public static boolean hasOldSave;
    public static int previousChoice;
    public static int nextPhase;
    private static int animStep;
    private static boolean resultReady;
    private static FrameSet helpImage;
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
    public static FrameSet iconSet;
    public static boolean confirmPending;
    public static int pauseTimer;
    public static String[] fileNames;
    public static String[] fileTitles;
    public static int fileIndex;
    public static int fileCount;
    public static int fileListState;

    private static void handleMainMenu() {
        checkTriggers();
        currentAction = pollKeyIndex();
        // Recorded for showLoadMenu, which reopens on this row unless cvState is -2.
        cvState = firstVisibleRow;
        switch (currentAction) {
            case 0: {
                nextState = 23;
                break;
            }
            case 1: {
                // With an active run this confirms through the result dialog (phase 0). Otherwise
                // it goes to state 15 if playerCount is nonzero, or starts a fresh run directly.
                if (active) {
                    levelIndex = 0;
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
                inputFlags2 = 945657;
                resetRun();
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
            // Row 5 is the save-file switch when hasSaveData is set. Otherwise it is the sound
            // toggle when inputDownEnabled is set, or else it opens state 12.
            case 5: {
                if (hasSaveData) {
                    switchSaveFile();
                    break;
                }
                if (inputDownEnabled) {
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
        if (hasSaveData && firstVisibleRow == 5 && (MainCanvas.keysDown & 0x60a0) != 0) {
            switchSaveFile();
        }
        if (inputDownEnabled && firstVisibleRow == 5 && (MainCanvas.keysDown & 0x60a0) != 0) {
            toggleSound();
        }
    }

    private static void switchSaveFile() {
        // Keys in 0x2020 step back and any other key steps forward; both ends wrap. fileCount must
        // be at least 1, since 0 makes the index -1.
        if ((MainCanvas.keysDown & 0x2020) != 0) {
            fileIndex--;
            if (fileIndex < 0) {
                fileIndex = fileCount - 1;
            }
            levelName = fileNames[fileIndex];
            reloadSave();
            // A failed reopen is ignored; levelName and the save have already switched.
            try {
                closeResource();
                openResource(levelName + ".dat");
            } catch (Exception e) {
            }
        } else {
            fileIndex++;
            if (fileIndex >= fileCount) {
                fileIndex = 0;
            }
            levelName = fileNames[fileIndex];
            reloadSave();
            try {
                closeResource();
                openResource(levelName + ".dat");
            } catch (Exception e) {
            }
        }
        tileSet = null;
        clearSaveCache();
        showMainMenu();
    }

    private static void toggleSound() {
        soundEnabled = !soundEnabled;
        MainCanvas.setSoundEnabled(soundEnabled);
        // The confirmation sound plays only when sound is switched on.
        if (soundEnabled) {
            playSound(0);
            setPendingTouch(soundIds[0], 1);
        }
        reloadSave();
        showMainMenu();
    }

    private static void showPauseScreen() {
        drawLayers();
        repaintList(false);
    }

    private static void drawLayers() {
        fillBackground(0, -0x01000000);
        // For a screen height of 320 the top margin is 21. Both layers share one anchor below the
        // two frame heights, so tileSet and bottomLayer must be loaded; releaseLayers2 sets them
        // to null.
        int top = screenHeight / 15;
        iconA.drawLayer(1, tileSet, centerX, top + tileSet.getFrameHeight(0) + bottomLayer.getFrameHeight(0), 0);
        iconB.drawLayer(1, bottomLayer, centerX, top + tileSet.getFrameHeight(0) + bottomLayer.getFrameHeight(0), 0);
    }

    private static void releaseLayers2() {
        clearListData();
        tileSet = null;
        bottomLayer = null;
    }

    private static void startNewGame() {
        sequenceStep = 0;
        resetFocus(0);
        buildMenuForState();
        MainCanvas.recordEvent(3);
        playSound(14);
        setPendingTouch(soundIds[0], -1);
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
                    resetRun();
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
        initTextList(titles, meta, null, 0, 0, viewW, screenHeight - font.getFrameHeight(0), 1, 0xFFFFFFFF, -8926, -1, 0, 0, 3);
    }

    private static void advanceSequence() {
        // Moves on for soft-key event 3 or 0, or a key in 0x20040. Remaining pages of the current
        // text are shown first.
        if ((MainCanvas.previousEvent == 3)
                || ((MainCanvas.keysDown & 0x20040) != 0)
                || (MainCanvas.previousEvent == 0))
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
                MainCanvas.resetEvents();
                MainCanvas.recordEvent(0);
            }
        }
    }

    private static void showSplash() {
        fillBackground(0, 0xFF000000);
        paintItems();
    }

    private static void resetDialog() {
        clearTextData();
    }

    private static void showLevelSelect() {
        resetSelection();
        nextScreenAfter = 27;
        fadeMode = 0;
        phase = 0;
        startPhase();
        resetFocus(0);
        String[] titles = new String[14];
        int[] meta = new int[14];
        for (int i = 0; i < 14; i++) {
            // Each title is "- n -", a newline, then the label for level n.
            titles[i] = new StringBuffer().append("- ").append(i + 1).append(" -\n").append(getLabel(i + 1)).toString();
            meta[i] = 1;
        }
        // Focus starts on the current level's row (level n is row n-1). It moves one row on when
        // levelIndex is below 13 and its bit in cameraY is set. Example: levelIndex 5 with bit 5
        // set focuses row 5, i.e. level 6. levelIndex 0 gives -1, which is clamped to row 0.
        int page = levelIndex - 1;
        if (levelIndex < 13 && (cameraY & (1 << levelIndex)) != 0) {
            page++;
        }
        if (page == -1) {
            page = 0;
        }
        // Rows start as 1 and become 0 when bit 1..14 of unlockedMask is set. Bit 0 is never read.
        for (int level = 1; level < 15; level++) {
            if ((unlockedMask & (1 << level)) != 0) {
                meta[level - 1] = 0;
            }
        }
        setupPagedList(readStringAt(83), true, titles, meta, page, 0, viewW, -1, 2, 0);
        MainCanvas.recordEvent(0);
        MainCanvas.recordEvent(1);
    }

    private static void handleLoadResult() {
        // Input is ignored while a fade is running.
        if (tickPhaseLocal()) {
            return;
        }
        int keyIndex = pollKeyIndex();
        if (((MainCanvas.keysDown & flagLeft) != 0) || ((MainCanvas.keysDown & flagRight) != 0)) {
            // On left/right the soft keys are rebuilt. Event 0 is offered only when the focused
            // row's kind is 0 or 4; event 1 always.
            MainCanvas.resetEvents();
            if ((lineKinds[lineStarts[firstVisibleRow]] == 0) || (lineKinds[lineStarts[firstVisibleRow]] == 4)) {
                MainCanvas.recordEvent(0);
            }
            MainCanvas.recordEvent(1);
        }
        if (keyIndex != -1) {
            // List row 0 is level 1, so levelIndex ends up in 1..14, all within levelFlags.
            levelIndex = keyIndex + 1;
            resetRun();
            inputFlags2 = 947993;
            nextScreenAfter = 27;
            fadeMode = 0;
            phase = 3;
            startPhase();
        }
        if (MainCanvas.previousEvent == 1) {
            if (currentScreen2 == 15) {
                nextState = 15;
                return;
            }
            nextPhase = 5;
            nextState = 18;
        }
    }

    private static void updateSaveCheck() {
        if (isTransitionIdle()) {
            repaintList(true);
        }
        finishPending();
    }

    private static void showSaveSlots() {
        // Names are loaded on first use. If levelName matches no entry, fileIndex keeps its
        // previous value.
        if (fileNames == null) {
            loadLanguages();
        }
        for (int i = 0; i < fileCount; i++) {
            if (levelName.equals(fileNames[i])) {
                fileIndex = i;
            }
        }
        resetFocus(0);
        showOptionsMenu(0);
        // Screen 13 offers only event 0; other screens get events 1 and 0.
        if (currentScreen == 13) {
            MainCanvas.recordEvent(0);
        } else {
            MainCanvas.recordEvent(1);
            MainCanvas.recordEvent(0);
        }
    }

    private static void handleOptionsInput() {
        int k = pollKeyIndex();
        // Left/right acts as selecting the focused row.
        if ((MainCanvas.keysDown & 0x60a0) != 0) {
            k = firstVisibleRow;
        }
        // A focus move is checked before back and selection, so a frame that moves the focus never
        // also acts on a key.
        if ((previousChoice != firstVisibleRow) && (currentScreen != 13)) {
            MainCanvas.resetEvents();
            MainCanvas.recordEvent(1);
            confirmPending = true;
        } else if ((currentScreen == 13) && (MainCanvas.previousEvent == 0)) {
            nextState = 19;
        } else if ((MainCanvas.previousEvent == 1) || ((MainCanvas.keysDown & 0x20040) != 0)) {
            // Back leads to state 2 from screen 3, otherwise to state 19.
            if (currentScreen == 3) {
                nextState = 2;
            } else {
                nextState = 19;
            }
        } else {
            switch (k) {
                case 0: {
                    soundEnabled = !soundEnabled;
                    MainCanvas.setSoundEnabled(soundEnabled);
                    if ((soundEnabled) && (currentScreen == 12)) {
                        // Sound switched on -> play sound
                        playSound(0);
                        setPendingTouch(soundIds[0], 1);
                    }
                    showOptionsMenu(0);
                    reloadSave();
                    break;
                }
                case 1: {
                    hasSave = !hasSave;
                    showOptionsMenu(1);
                    reloadSave();
                    break;
                }
                case 2: {
                    // next/prev savefile
                    if ((MainCanvas.keysDown & 0x2020) != 0) {
                        fileIndex--;
                        if (fileIndex < 0) {
                            fileIndex = fileCount - 1;
                        }
                        levelName = fileNames[fileIndex];
                        reloadSave();
                        try {
                            closeResource();
                            openResource(levelName + ".dat");
                        } catch (Exception e) {
                        }
                    } else {
                        fileIndex++;
                        if (fileIndex >= fileCount) {
                            fileIndex = 0;
                        }
                        levelName = fileNames[fileIndex];
                        reloadSave();
                        try {
                            closeResource();
                            openResource(levelName + ".dat");
                        } catch (Exception e) {
                        }
                    }
                    clearSaveCache();
                    showOptionsMenu(2);
                    MainCanvas.resetEvents();
                    MainCanvas.recordEvent(1);
                    break;
                }
                default:
                    break;
            }
        }
        previousChoice = firstVisibleRow;
    }

    private static void handleBackButton() {
        if (currentScreen == 3) {
            if (pendingAction == 1) {
                // Cleared before toggleMusic so that a pending request runs only once.
                pendingAction = -1;
                toggleMusic();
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
                if (hasSave) {
                    return new StringBuffer().append(readStringAt(111)).append(' ').append(readStringAt(99)).toString();
                }
                return new StringBuffer().append(readStringAt(111)).append(' ').append(readStringAt(97)).toString();
            case 2:
                return fileTitles[fileIndex];
            default:
                return "";
        }
    }

    private static void showOptionsMenu(int focus) {
        String title = null;
        clearListData();
        String[] options = {optionLabel(0), optionLabel(1), optionLabel(2)};
        int[] meta = {0, 0, 0};
        activeMenu = 7;
        // Focus is moved off rows 0 and 1 when they are marked 2. The checks run in row order, so
        // focus 0 can step past both rows to row 2.
        if (!hasSaveA) {
            meta[0] = 2;
            if (focus == 0) {
                focus++;
            }
        }
        if (!hasOldSave) {
            meta[1] = 2;
            if (focus == 1) {
                focus++;
            }
        }
        if (currentScreen != 13) {
            title = readStringAt(100);
        }
        // Row 2, the save-file switch, is left unmarked only on screen 12 with more than one file.
        if ((currentScreen != 12) || (fileCount == 1)) {
            meta[2] = 2;
        }
        int type = (currentScreen == 3) ? 2 : 0;
        setupPagedList(title, (currentScreen != 3), options, meta, focus, 0, viewW, -1, 2, type);
        // Resetting to -1 makes the next handleOptionsInput call on screens other than 13 take the
        // focus-change branch. That frame only rebuilds the soft-key events and ignores any
        // selection.
        previousChoice = -1;
    }

    private static void showConfirmExit() {
        resetFocus(0);
        String[] txt = {readStringAt(93), readStringAt(56)};
        int[] meta = {0, 0};
        setupPagedList(readStringAt(95), true, txt, meta, 0, 0, viewW, -1, 2, 0);
        MainCanvas.recordEvent(1);
        MainCanvas.recordEvent(0);
    }

    /**
     * Row 0 starts with difficulty 1. Row 1 starts with difficulty 2, which also sets bottomBound
     * to -1.
     */
    private static void startGameMode() {
        switch (pollKeyIndex()) {
            case 0:
                needsFullRedraw = false;
                levelIndex = 0;
                cursorX3 = 1;
                difficulty = 1;
                inputFlags2 = 945657;
                hardMode = false;
                nextState = 34;
                resetRun();
                stopSound();
                break;
            case 1:
                needsFullRedraw = false;
                levelIndex = 0;
                bottomBound = -1;
                cursorX3 = 2;
                difficulty = 2;
                inputFlags2 = 945657;
                hardMode = false;
                nextState = 34;
                resetRun();
                stopSound();
                break;
            default:
                break;
        }
        // Checked after the switch, so back overrides a selection made in the same frame.
        if ((MainCanvas.previousEvent == 1) || ((MainCanvas.keysDown & 2) != 0)) {
            nextState = 19;
        }
    }

    private static void showResultDialog() {
        resetFocus(0);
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
        initTextList(txt, meta, null, 0, 0, viewW, screenHeight - font.getFrameHeight(0), 1, 0xFFFFFFFF, 0, -1, 0, 0, 3);
        MainCanvas.recordEvent(0);
        MainCanvas.recordEvent(4);
    }

    private static void handleResultInput() {
        if ((MainCanvas.previousEvent == 0) || ((MainCanvas.keysDown & 0x20040) != 0)) {
            // -2 tells showLoadMenu to drop the remembered focus and open on row 0.
            cvState = -2;
            switch (nextPhase) {
                case 0:
                    if (playerCount != 0) {
                        nextState = 15;
                        break;
                    }
                    // Starting over also clears active and every unlocked level.
                    hardMode = false;
                    inputFlags2 = 945657;
                    active = false;
                    unlockedMask = 0;
                    nextState = 34;
                    resetRun();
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
        // Event 4 returns to currentScreen2.
        if (MainCanvas.previousEvent == 4) {
            nextState = currentScreen2;
        }
    }

    private static void showHelpScreen() {
        resetFocus(0);
        // Screen 11 opens on page 2 already marked ready, with no image loaded and only event 4
        // offered.
        if (currentScreen == 11) {
            animStep = 2;
            resultReady = true;
            showHelpPage();
            MainCanvas.recordEvent(4);
            return;
        }
        animStep = 0;
        resultReady = false;
        showHelpPage();
        // On IOException helpImage keeps its earlier value.
        try {
            MainCanvas.loadResource("/b.mbf");
            helpImage = loadSprite(142, null, null, false, false);
            MainCanvas.closeResource();
        }
        catch (IOException e) {
        }
        MainCanvas.recordEvent(3);
        MainCanvas.recordEvent(1);
    }

    private static void handleHelpInput() {
        // Screens 10 and 26 return to states 9 and 25 once the last page is shown and confirmed.
        if (((currentScreen == 10) || (currentScreen == 26)) && resultReady && ((MainCanvas.previousEvent == 0) || ((MainCanvas.keysDown & 0x20040) != 0))) {
            pauseTimer = resumeSlot;
            reloadSave();
            if (currentScreen == 10) {
                nextState = 9;
            }
            if (currentScreen == 26) {
                nextState = 25;
            }
        }
        // On the last page the soft keys are rebuilt once. Screens 10 and 26 get this at once;
        // other screens only on page 2.
        if (!resultReady && !hasMoreItems()) {
            if ((currentScreen != 10) && (currentScreen != 26)) {
                if (animStep == 2) {
                    MainCanvas.resetEvents();
                    MainCanvas.recordEvent(0);
                    resultReady = true;
                }
            } else {
                MainCanvas.resetEvents();
                MainCanvas.recordEvent(4);
                MainCanvas.recordEvent(0);
                resultReady = true;
            }
        }
        if ((MainCanvas.previousEvent == 3) || (MainCanvas.previousEvent == 0) || ((MainCanvas.keysDown & 0x20040) != 0)) {
            if (!hasMoreItems()) {
                // Only screens 16 and 4 step through pages. After page 2, animStep reaches 3 and
                // they leave: screen 4 to state 2, screen 16 to state 19.
                if ((currentScreen == 16) || (currentScreen == 4)) {
                    animStep++;
                    if (animStep == 3) {
                        if (currentScreen == 4) {
                            nextState = 2;
                        } else if (currentScreen == 11) {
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
        // Screens 10 and 26 copy pauseTimer back into resumeSlot on the way out.
        if ((MainCanvas.previousEvent == 1) || (MainCanvas.previousEvent == 4)) {
            switch (currentScreen) {
                case 4:
                    nextState = 2;
                    return;
                case 10:
                    nextState = 9;
                    resumeSlot = pauseTimer;
                    return;
                case 11:
                    nextState = 0;
                    return;
                case 26:
                    nextState = 25;
                    resumeSlot = pauseTimer;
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
        initTextList(txt, meta, helpImage, 1, 0, viewW - 2, screenHeight - font.getFrameHeight(0), 1, 0xFFFFFFFF, -15790321, -1, 0, 0, 3);
    }

    private static void clearHelpImage() {
        helpImage = null;
        clearTextData();
    }

    private static void showSaveConfirm() {
        int selected = 0;
        Object o = null;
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
        setupPagedList(title, false, txt, meta, selected, 0, viewW, -1, 2, 0);
        MainCanvas.resetEvents();
        MainCanvas.recordEvent(0);
        confirmPending = false;
        playSound(15);
        setPendingTouch(soundIds[0], 1);
    }

/**
 * Rows 0 and 1 start play the same way and differ only in inputFlags2. Rows 2 and 3 open the
 * result dialog, with its text set by nextPhase.
 */
private static void handleTitleInput() {
    switch (pollKeyIndex()) {
        case 0:
            inputFlags2 = 69914;
            drawPlayfield();
            nextScreenAfter = 0;
            fadeMode = 1;
            phase = 2;
            nextState = 6;
            // levelIndex must lie in 0..14 for this lookup.
            if (levelFlags[levelIndex] == 1024) {
                // Applies only to levels whose flag is 1024.
                cellFlags[clearTimer + 0] = 0;
            }
            stopSound();
            return;
        case 1:
            inputFlags2 = 947993;
            drawPlayfield();
            nextScreenAfter = 0;
            fadeMode = 1;
            phase = 2;
            nextState = 6;
            if (levelFlags[levelIndex] == 1024) {
                cellFlags[clearTimer + 0] = 0;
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
        fillBackground(0, -16777216);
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
        // cvState is the row focused on the last input pass; -2 means start at the top.
        if (cvState != -2) {
            selected = cvState;
        }
        // Row 2 becomes the sound toggle when hasOldSave is false and hasSaveA is true. With
        // neither, it is marked 2.
        if (!hasOldSave) {
            if (hasSaveA) {
                label[2] = optionLabel(0);
                choiceEnabled = true;
                activeMenu = 4;
            } else {
                meta[2] = 2;
            }
        }
        setupPagedList(null, true, label, meta, selected, 0, viewW, -1, 2, 2);
        MainCanvas.resetEvents();
        MainCanvas.recordEvent(0);
    }

private static void handleLoadMenuInput() {
    int choice = pollKeyIndex();
    // Stored before the switch so that toggleChoice, which rebuilds the menu, keeps focus on row
    // 2.
    cvState = firstVisibleRow;
    switch (choice) {
        case 0:
            nextState = 0;
            playSound(getSpriteIndex(levelIndex));
            setPendingTouch(soundIds[0], -1);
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
    if (choiceEnabled && firstVisibleRow == 2) {
        if ((MainCanvas.keysDown & 0x60a0) != 0) {
            toggleChoice();
        }
    }
}

private static void toggleChoice() {
    soundEnabled = !soundEnabled;
    MainCanvas.setSoundEnabled(soundEnabled);
    reloadSave();
    showLoadMenu();
}

    private static void handleIntroAction() {
        // Cleared before toggleMusic so that a pending request runs only once.
        if (pendingAction == 1) {
            pendingAction = -1;
            toggleMusic();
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
            MainCanvas.loadResource("/b.mbf");
            iconSet = loadSprite(142, null, null, false, false);
            MainCanvas.closeResource();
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
                    inputFlags2 = 4096;
                    drawPlayfield();
                } else {
                    updateLevel();
                }
                introPending = false;
            }
            fadeTime -= frameDelta;
        } else if (phase == 2) {
            if ((MainCanvas.keysDown != 0) || (MainCanvas.previousEvent != -1)) {
                nextState = nextScreenAfter;
                setPendingTouch(soundIds[0], -1);
            }
        } else {
            nextState = nextScreenAfter;
        }
    }

}
