import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Main MIDlet: screen transitions, splash screens, language menu and item pages.
public final class SNBMidlet extends GameMidlet {
    public static long startTime;
    public static long speedScale;
    public static int currentScreen = -1;
    public static int nextState = -1;
    public static int currentScreen2 = -1;
    public static int frameCount;
    public static int previousScreen = -1;
    private static boolean paused;
    public static short[] shortData;
    public static byte[] byteData;
    public static short[][] shortTables;
    public static int levelIndex;
    public static short shortValue;
    public static boolean optionEnabled;
    public static boolean settingEnabled;
    public static String levelName;
    public static int score;
    public static int fieldWidth;
    public static int[] levelSlots;
    public static int stepCount;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static SpriteSheet font;
    private static final byte[] byteTable;
    public static boolean displayFlag;
    public static int viewX;
    public static int viewY;
    public static int viewMode;
    public static boolean loaded;
    private static int cursorX;
    private static int cursorY;
    private static int cursorWidth;
    private static int cursorHeight;
    public static int pointerX;
    public static int pointerY;
    private static int loadStep;
    public static int[][] intTables;
    public static int[] entityData;
    public static boolean needsRedraw;
    public static int menuTop;
    public static int menuLeft;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuRows;
    public static int menuScroll;
    public static boolean barVisible;
    public static boolean hasContinue;
    public static boolean drawEnabled;
    public static SpriteSheet tileSet;
    public static boolean hasSaveA;
    public static boolean hasOldSave;
    public static int phase;
    private static int fadeTime;
    public static int nextScreenAfter;
    public static int circleX;
    public static int circleY;
    public static int fadeMode;
    public static SpriteSheet iconSet;
    public static int dialogState;
    public static String saveFailFlag;
    private static int splashStage;
    private static int splashColor;
    private static int splashTimer;
    private static Image splashImage;
    public static Image bgImage;
    public static boolean confirmPending;
    public static final int[][] colorMaps;
    public static final int[] charCodes;
    public static int inputFlags;
    public static int inputHeld;
    public static int pauseTimer;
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
    public static int charWidth;
    public static int spaceWidth;
    public static int marginX;
    public static int marginY;
    public static int titleHeight;
    public static int softKeyHeight;
    public static int listTop;
    public static int listBottom;
    public static int listItemHeight;
    public static int listVisibleRows;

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
                flushState();
            } catch (Exception e) {
            }
            // gem count panel
            if (fadeTime <= 0) {
                int gems = countLevelGaps();
                // Subtraction binds tighter than >>, so this halves the free height and centres
                // the text line plus icon row vertically.
                int panelY = screenHeight - lineHeight - iconSet.getFrameHeight(7) >> 1;
                int panelW = measureText(getText(55));
                int panelH = lineHeight;
                String gemCount = new StringBuffer().append("x")
                        .append(gems).toString();
                if (gems > 0) {
                    panelH += iconSet.getFrameHeight(7);
                    int cw = measureText(gemCount) + iconSet.getFrameWidth(7) + 2;
                    if (panelW < cw) panelW = cw;
                }
                drawFramedBox((screenWidth - measureText(getText(55))) >> 1, panelY, panelW, panelH);
                setColorValue(-1);
                drawTextAligned(getText(55), 1, -10074949, centerX, panelY, 17);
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
            flushState();
        }
        if (fadeTime > 0 || nextState == nextScreenAfter) {
            if (phase == 3 && currentScreen == 6 && currentScreen2 == 0) {
                setMode(2);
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
                // Each level owns four slots in levelSlots, and -1 marks an empty slot.
                int o = levelSlots[levelIndex * 4 + i];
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
        showMessage(saveFailFlag, 1);
        saveFailFlag = null;
        GameCanvas.resetEvents();
        if (hasContinue) {
            GameCanvas.recordEvent(0);
        } else {
            GameCanvas.recordEvent(3);
        }
        GameCanvas.recordEvent(1);
        confirmPending = true;
        barVisible = true;
    }

    private static void updateWaiting() {
        // Back (event 1 or key bit 2) always leaves to dialogState. Confirm leaves too, but only
        // when a continue option exists.
        if (barVisible) {
            if (GameCanvas.previousEvent == 1
                    || (GameCanvas.keysDown & 2) != 0) {
                barVisible = false;
                nextState = dialogState;
            }
            if (hasContinue) {
                if (GameCanvas.previousEvent == 0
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
        if (confirmPending) {
            needsRedraw = true;
            drawPanel();
            flushState();
            confirmPending = false;
        }
        paintBar();
    }

    private static void tickScreen() {
        releaseAndClose();
    }

    // Splash stages: 0 logo0.png, 1 d.png, 2 tmt.png
    private static void loadSplashImage(int map) {
        Image img = null;
        int bg = 0;
        try {
            switch (map) {
                case 0:
                    bg = 0xFFFFFF;
                    img = GameCanvas.loadImage("logo0.png");
                    break;
                case 1:
                    bg = readIntFromResource("d.png");
                    img = GameCanvas.loadImage("d.png");
                    break;
                case 2:
                    bg = 0;
                    img = GameCanvas.loadImage("tmt.png");
            }
        } catch (Exception e) {
            img = null;
        }
        splashStage = map;
        splashColor = bg;
        splashTimer = 2000;
        splashImage = img;
    }

    private static void startSplash() {
        loadSplashImage(0);
        drawEnabled = true;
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
            // The last splash stage ends by loading the level.
            loadLevel2();
        }
    }

    private static void drawSplash() {
        fillScreen(0, splashColor);
        if (splashImage != null) {
            GameCanvas.graphics.drawImage(splashImage, centerX, centerY, 3);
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
        fillScreen(0, -13430426);
        if (bgImage != null) {
            // Anchor 40 is RIGHT|BOTTOM, pinning the image to the lower-right corner.
            GameCanvas.graphics.drawImage(bgImage, screenWidth, screenHeight, 40);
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
            int offset, int anchor) {
        if (lines != null) {
            setColorValue(color);
            drawLines(lines, offset, anchor, centerX, top + 3, 17);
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
        pauseTimer = fieldWidth;
    }

    private static void handleMenuBack() {
        if (currentScreen == 9) {
            paintList();
            return;
        }
        repaintList(true);
    }

    private static void updateMenuSelection() {
        int n = pollKeyIndex();
        if (n != -1) {
            // Picking the first entry sets -1, which selects the identity key mapping.
            fieldWidth = n - 1;
            if (currentScreen == 9) {
                nextState = 10;
            } else {
                nextState = 26;
            }
        }
        // Back is checked after the selection, so pressing it in the same frame overrides a pick.
        if (GameCanvas.previousEvent == 1
                || (GameCanvas.keysDown & 2) != 0) {
            if (currentScreen == 9) {
                nextState = 3;
                return;
            }
            nextState = 12;
        }
    }

    // remaps the key bitmasks through the selected key scheme
    private static void computeKeyMaps() {
        inputFlags = mapKeyBits(GameCanvas.keysDown);
        inputHeld = mapKeyBits(GameCanvas.keysPressed);
    }

    private static int mapKeyBits(int bits) {
        // -1 passes raw key bits through unchanged.
        if (fieldWidth == -1) {
            return bits;
        }
        int out = 0;
        // Bit i of the raw mask turns into the whole mask colorMaps[fieldWidth][i]. Several raw
        // bits may map onto the same logical key.
        for (int i = 0; i < colorMaps[fieldWidth].length; i++) {
            int bit = ((bits >> i) & 1);
            if (bit == 1) {
                out |= colorMaps[fieldWidth][i];
            }
        }
        return out;
    }

    private static char mapCharCode(int vk) {
        if (fieldWidth == -1) {
            return (char) charCodes[vk];
        }
        int k = vk + 1;
        int b = 0;
        // This searches for the scheme entry whose mask is bit vk + 1 and returns the char code
        // one position before it.
        while (b < colorMaps[fieldWidth].length && (1 << k) != colorMaps[fieldWidth][b]) {
            b++;
        }
        return (char) charCodes[b - 1];
    }

    private static void drawLanguageMenu() {
        if (fileNames == null) {
            loadLanguages();
        }
        String title = null;
        if (currentScreen2 != 29) {
            title = getText(84);
        }
        int listMode = currentScreen == 3 ? 2 : 0;
        setupPagedList(title, currentScreen != 3, fileTitles, null, fileIndex, 0,
                screenWidth, -1, 2, listMode);
        if (currentScreen2 != 29) {
            GameCanvas.recordEvent(0);
            GameCanvas.recordEvent(1);
        } else {
            resetColor();
            GameCanvas.recordEvent(0);
        }
    }

    private static void loadLanguages() {
        try {
            fileNames = readLanguageList();
            fileCount = fileNames.length;
            fileIndex = 0;
        } catch (Exception e) {
        }
    }

    private static void selectLanguage() {
        int n = pollKeyIndex();
        if (n != -1) {
            levelName = fileNames[n];
            resetItems();
            fileIndex = n;
            try {
                closeResource();
                openResource(new StringBuffer().append(levelName)
                        .append(".dat").toString());
            } catch (Exception e) {
            }
            resetLevel();
            if (currentScreen2 != 29) {
                nextState = 12;
            } else if (readLangFile(1) > 0) {
                nextState = 35;
            } else if (hasSaveA || hasOldSave) {
                nextState = 13;
            } else {
                nextState = 19;
            }
            tileSet = null;
        }
        // Back overrides a language picked in the same frame. The new language's resource stays
        // open either way.
        if (GameCanvas.previousEvent == 1) {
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
        fileTitles = new String[list.size()];
        int i = names.length;
        // This walks downward, so the resource left open afterwards is the first language's.
        while (--i >= 0) {
            names[i] = (String) list.elementAt(i);
            closeResource();
            openResource(new StringBuffer().append(names[i]).append(".dat")
                    .toString());
            fileTitles[i] = getText(85);
        }
        return names;
    }

    // reads the item pages of "gmg2" for the given mode and returns their count
    private static int readLangFile(int mode) {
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
                for (int frame = 0; frame < langNb; frame++) {
                    ggSt[g][frame] = in.readUTF();
                }
                groupCount++;
            }

            if (loadMode == 0) {
                if (groupCount > 0) {
                    slotCount = groupCount;
                    itemNames = new String[groupCount];
                    itemFiles = new String[groupCount];
                    itemLabels = new String[groupCount][];
                    itemTexts2 = new String[groupCount][];
                    for (int spriteIndex = 0; spriteIndex < groupCount; spriteIndex++) {
                        if (groupNameSt[spriteIndex] == null) {
                            int e = seqRowSt[spriteIndex];
                            itemNames[spriteIndex] = fichSt[e];
                            itemFiles[spriteIndex] = dirSt[e];
                            itemLabels[spriteIndex] = transSt[e];
                        } else {
                            itemNames[spriteIndex] = groupNameSt[spriteIndex];
                        }
                        itemTexts2[spriteIndex] = ggSt[spriteIndex];
                    }
                } else {
                    resetItemState();
                }
                in.close();
                return groupCount;
            }
            // two page sequences follow; mode 1 or 2 picks one of them
            for (int pass = 1; pass <= 2; pass++) {
                int seqCount;
                int[] disksize1 = new int[seqCount = in.readByte()];
                int[] disksize2 = new int[seqCount];
                int[] disksize3 = new int[seqCount];
                for (int spriteIndex = 0; spriteIndex < seqCount; spriteIndex++) {
                    disksize1[spriteIndex] = in.readByte();
                    disksize2[spriteIndex] = in.readByte();
                    if (in.readBoolean()) {
                        // Hold times are in ms and are compared against elapsedMs. Rows with
                        // translations hold for 1500 ms and rows without for 3500 ms. A false flag
                        // means 0, which turns auto-advance off for that page.
                        if (transSt[disksize1[spriteIndex]] != null) {
                            disksize3[spriteIndex] = 1500;
                        } else {
                            disksize3[spriteIndex] = 3500;
                        }
                    } else {
                        disksize3[spriteIndex] = 0;
                    }
                }
                if (pass == loadMode) {
                    if (seqCount > 0) {
                        slotCount = seqCount;
                        itemNames = new String[seqCount];
                        itemFiles = new String[seqCount];
                        itemLabels = new String[seqCount][];
                        itemJumps = disksize2;
                        itemDelays = disksize3;
                        for (int spriteIndex = 0; spriteIndex < seqCount; spriteIndex++) {
                            int e = disksize1[spriteIndex];
                            itemNames[spriteIndex] = fichSt[e];
                            itemFiles[spriteIndex] = dirSt[e];
                            itemLabels[spriteIndex] = transSt[e];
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
        String[] tts = new String[itemTexts2.length];
        for (int i = 0; i < tts.length; i++) {
            tts[i] = itemTexts2[i][langColumn];
        }
        return tts;
    }

    private static void setCurrentSlot(int v) {
        currentSlot = v;
    }

    // the language column follows the language's display name, falling back to the list index
    private static void pickLanguageColumn() {
        String L = getText(85);
        // Known display names select fixed text columns 0..4. Any other language uses its list
        // position.
        if (L.equals("English")) {
            langColumn = 0;
        } else if (L.equals("Fran\u00e7ais")) {
            langColumn = 1;
        } else if (L.equals("Italiano")) {
            langColumn = 2;
        } else if (L.equals("Deutsch")) {
            langColumn = 3;
        } else if (L.equals("Espa\u00f1ol")) {
            langColumn = 4;
        } else {
            langColumn = fileIndex;
        }
    }

    private static void handleItemDone() {
        switch (loadMode) {
            case 0:
                nextState = 19;
                return;
            case 1:
                if (hasSaveA || hasOldSave) {
                    nextState = 13;
                } else {
                    nextState = 19;
                }
                return;
            case 2:
                enterGame();
                return;
        }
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
                bgColor = readIntFromResource(itemFiles[i]);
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
            setMode(0);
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
        itemTexts2 = null;
        itemJumps = null;
        itemDelays = null;
    }

    private static void updateItemView() {
        if (detailView) {
            // Any input other than confirm returns from the detail text. Back reloads the page or,
            // in mode 0 for a row without a folder, ends the sequence.
            if (GameCanvas.previousEvent != 0
                    && (GameCanvas.keysDown & 0x20040) == 0) {
                if (GameCanvas.previousEvent == 1) {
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
                && (GameCanvas.previousEvent == 0
                        || (GameCanvas.keysDown & 0x20040) != 0)) {
            openItemDetail();
            return;
        }
        if (itemJumps != null && itemJumps[currentSlot] != 0
                && GameCanvas.previousEvent == 5) {
            // A jump past the last page ends the sequence instead of wrapping.
            if (currentSlot + itemJumps[currentSlot] < slotCount) {
                loadItem(currentSlot + itemJumps[currentSlot]);
                return;
            }
            handleItemDone();
            return;
        }
        if (loadMode == 0 && GameCanvas.previousEvent == 1) {
            handleItemDone();
            return;
        }
        // marquee scroll; wraps back to the right edge after the text has left the screen
        int scrollWrapped = 0;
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
                    scrollWrapped = 1;
                }
            }
        }
        // auto-advance once the hold time is over and a scrolling label has finished
        if (itemDelays != null && itemDelays[currentSlot] > 0) {
            holdTimer -= elapsedMs;
            // An unfinished marquee delays the advance until its label has scrolled fully off
            // once.
            if (holdTimer <= 0 && (itemLabels[currentSlot] == null || !barScrolling
                    || scrollWrapped != 0)) {
                if (currentSlot + 1 < slotCount) {
                    loadItem(currentSlot + 1);
                    return;
                }
                handleItemDone();
                if (scrollWrapped != 0) {
                    // This puts back the off-screen position from before the reset, so a finished
                    // label does not reappear at x 3 while leaving.
                    barPos = savedPos;
                }
                return;
            }
        }
    }

    private static void drawItemView() {
        fillScreen(0, detailView ? -13430426 : bgColor);
        choosePageByY(73);
        if (detailView) {
            setColorValue(-1);
            drawLines(wrapText(getText(24), screenWidth - 10), 0, 0,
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

}
