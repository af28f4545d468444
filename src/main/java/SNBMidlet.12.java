public final class SNBMidlet extends GameMidlet
{
    public static int previousState = -1;
    public static int nextState = -1;
    public static int currentScreen2 = -1;
    public static int accumY;
    public static int accumX;
    public static int[] soundIds;
    public static int cursorIndex = -1;
    private static boolean paused;
    public static byte[] stringData;
    public static byte[] binaryData;
    public static short primaryValue;
    public static short secondaryValue;
    public static boolean optionFlag;
    public static String levelName;
    public static boolean active;
    public static int gameState;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static Sprite font;
    public static int levelIndex;
    public static boolean gameOver;
    public static int cannonCount;
    public static int barrelCount;
    public static boolean needsRedraw;
    public static int moveCount;
    public static int totalScore;
    public static int bestScore;
    public static int levelScore;
    public static int bonusScore;
    public static int timeBonus;
    public static int livesLeft;
    public static int stageNumber;
    public static int worldNumber;
    public static int shotsFired;
    public static int shotsHit;
    public static int comboCount;
    public static int maxCombo;
    public static int playTime;
    public static int ballCount;
    public static int targetCount;
    public static boolean inputDone;
    public static String[][] itemTexts;
    public static String[] itemSource;
    public static int[] itemFlags;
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
    private static int drawX;
    private static int drawY;
    private static int alignFlags;
    public static int exitCode;
    public static int textStyle;
    public static boolean useSingleText;
    public static boolean barVisible;
    public static boolean hasContinue;
    public static int scrollOffs;
    public static int selectOffs;
    public static int backOnlyCode;
    public static int softKeyCode;
    public static int softKeyPad;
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
    public static int currentAction;
    public static boolean drawEnabled;
    public static Sprite topLayer;
    public static Sprite bottomLayer;
    public static TileMap iconA;
    public static TileMap iconB;
    public static boolean hasSaveA;
    public static boolean hasOldSave;
    public static boolean confirmPending;
    public static String[] fileNames;
    public static int fileIndex;
    public static int fileCount;
    public static int lineHeight;
    public static int baselineOffset;
    public static int charSpacing;
    public static int textMargin;

    private static void showAboutInfo()
    {
        int[] actions;
        beginPage(0);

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
            actions = new int[] { 2, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 2, 0 };
        }

        // Align 3 centres the text both ways, and the height leaves room for frame 0 of font at
        // the bottom. Continuous 1 turns pages only on input.
        initTextList(lines, actions, (Sprite)null, 0, 0, screenWidth, screenHeight - font.getFrameHeight(0), 1, -1, -8926, -1, 0, 0, 3);

        if (SNBMidlet.currentScreen2 == 19) {
            GameCanvas.recordEvent(3);
            GameCanvas.recordEvent(1);
        }
        if (SNBMidlet.currentScreen2 != 19 && SNBMidlet.drawEnabled) {
            // The sound plays only once, as drawEnabled is cleared after it; loadResources2 shares
            // the flag.
            playSound(0);
            SNBMidlet.setPendingTouch(SNBMidlet.soundIds[0], 1);
            SNBMidlet.drawEnabled = false;
        }
        SNBMidlet.inputDone = false;
    }

    private static void updateState3()
    {
        if (GameCanvas.previousEvent == 1) {
            SNBMidlet.nextState = 19;
        }

        if (!SNBMidlet.inputDone) {
            SNBMidlet.inputDone = !SNBMidlet.hasMoreItems();
            if (SNBMidlet.inputDone) {
                // Once the last page is reached, pending events are replaced by event 0, which the
                // check below treats as an advance.
                GameCanvas.resetEvents();
                GameCanvas.recordEvent(0);
            }
        }

        // Confirm key, event 3 or event 0 turns the page, or leaves for state 19 after the last
        // one.
        boolean advance = (GameCanvas.previousEvent == 3) || ((GameCanvas.keysDown & 0x20040) != 0) || (GameCanvas.previousEvent == 0);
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
    private static void initTextList(String[] strings, int[] actions, Sprite font, int x, int y, int width, int height, int continuous, int colorGroup0, int colorGroup1, int colorGroup2, int offX, int offY, int align)
    {
        headerText = null;

        anchors = new int[3];
        anchors[0] = colorGroup0;
        anchors[1] = colorGroup1;
        anchors[2] = colorGroup2;
        alignFlags = align;
        drawX = offX;
        drawY = offY;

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

        itemFlags = actions;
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
        int color = 0;
        boolean overrideColor = false;
        int overrideIndex = 0;

        int baseOffset = contentY;
        int x = contentX;

        if (headerText != null) {
            setColorValue(anchors[2]);
            drawStringList(contentY, headerText, anchors[2], 1, -10074949);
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
            // Example: contentHeight 100 and a page height (exitCode) of 60 start the page 20
            // pixels lower.
            baseOffset += (contentHeight - exitCode) >> 1;
        }

        // anchor vertically to the bottom edge
        if ((alignFlags & 32) != 0) {
            baseOffset += contentHeight - exitCode;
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
            switch (itemFlags[itemOffset + i]) {
            case 0:
                if (overrideColor) {
                    setColorValue(overrideIndex);
                }
                else {
                    setColorValue(anchors[0]);
                }
                color = itemFlags[itemOffset + i + 1];
                drawLines(itemTexts[color], drawX, drawY, x, baseOffset, flags);
                baseOffset += lineHeight * itemTexts[color].length;
                break;

            case 1:
                if (overrideColor) {
                    setColorValue(overrideIndex);
                }
                else {
                    setColorValue(anchors[1]);
                }
                color = itemFlags[itemOffset + i + 1];
                drawLines(itemTexts[color], drawX, drawY, x, baseOffset, flags);
                baseOffset += lineHeight * itemTexts[color].length;
                break;

            case 11:
            case 12:
                if (overrideColor) {
                    setColorValue(overrideIndex);
                }
                else {
                    setColorValue(anchors[0]);
                }
                String[] texts = leftTexts;
                if (itemFlags[itemOffset + i] == 12) {
                    texts = rightTexts;
                }
                drawLines(texts, drawX, drawY, x, baseOffset, flags);
                baseOffset += lineHeight * leftTexts.length;
                --i;
                break;

            case 9:
                --i;
                break;

            case 3:
                overrideColor = true;
                // A kind 3 entry overrides the text colour for the rest of this page.
                overrideIndex = itemFlags[itemOffset + i + 1];
                break;

            case 7:
                // Kind 7 draws that frame of textFont and moves down by the frame's height.
                alignSprite(textFont, itemFlags[itemOffset + i + 1], x, baseOffset, flags);
                baseOffset += SNBMidlet.textFont.getFrameHeight(itemFlags[itemOffset + i + 1]);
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
            if (itemOffset < itemFlags.length) {
                return true;
            }
            return false;
        }

        if (itemOffset + SNBMidlet.pageLengths[SNBMidlet.pageIndex] < itemFlags.length) {
            return true;
        }
        return false;
    }

    /**
     * Lays out the next page of the (kind, value) list in itemFlags, starting where the current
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
            if (pos < itemFlags.length && itemFlags[pos] != 2) {
                height += stringListHeight(headerText);
            }
        }

        avail = contentHeight - height;
        while (!done && height < contentHeight && pos < itemFlags.length) {
            boolean validBreak = true; // true if this place is usable as a page break

            int itemY;
            switch (itemFlags[pos]) {
            case 0:
            case 1:
                // word wrap the text
                if (itemFlags[pos] == 1) {
                    // Kind 1 text keeps the following entry on the same page.
                    validBreak = false;
                }
                int color = itemFlags[pos + 1];
                if (useSingleText) {
                    itemTexts[color] = new String[1];
                    itemTexts[color][0] = itemSource[color];
                }
                else {
                    itemTexts[color] = wrapText(itemSource[color], contentWidth);
                }

                // if wrapped text is overflowing
                itemY = lineHeight * itemTexts[color].length;
                // A text too tall for the space left is rewritten in place as two single-slot
                // entries, 11 and 12, with its halves in leftTexts and rightTexts; 5 lines give 2
                // and 3. The rewrite overwrites the string index at pos + 1, and only one split is
                // held at a time.
                if (itemY >= avail) {

                    // split the text into two halves
                    itemFlags[pos] = 11;
                    itemFlags[pos + 1] = 12;

                    leftTexts = new String[itemTexts[color].length / 2];
                    rightTexts = new String[itemTexts[color].length - leftTexts.length];

                    // re-write each of the strings to it's designated output
                    for (int i = 0; i < itemTexts[color].length; ++i) {
                        if (i < leftTexts.length) {
                            leftTexts[i] = itemTexts[color][i];
                        }
                        else {
                            rightTexts[i - leftTexts.length] = itemTexts[color][i];
                        }
                    }

                    // re-process it
                    pos -= 2;
                    // Together with the pos += 2 below, pos -= 2 revisits this slot, now read as
                    // kind 11; itemY is zeroed so the text's height is not counted twice.
                    itemY = 0;
                }
                else {
                    ++pageRows;
                }
                height += itemY;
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
                    int string = itemFlags[pos + 1];
                    headerText = wrapText(SNBMidlet.itemSource[string], contentWidth);
                    height += stringListHeight(headerText);
                    avail = contentHeight - height;
                }
                validBreak = false;
                break;

            case 7:
                // Falls through to default, so no page break is taken right after a sprite frame.
                height += textFont.getFrameHeight(itemFlags[pos + 1]);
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
            if (pos < itemFlags.length && itemFlags[pos] == 9) {
                validBreak = false;
                ++pos;
            }

            // the end of the list is always a valid break
            if (pos == itemFlags.length) {
                validBreak = true;
            }

            // if it is a valid break point, and if we've got some height remaining
            if (validBreak && (height < contentHeight || pageRows == 1)) {
                bestPos = pos;
                exitCode = height;
            }
        }

        SNBMidlet.pageLengths[SNBMidlet.pageIndex] = bestPos - SNBMidlet.itemOffset;
    }

    private static void clearTextData()
    {
        itemTexts = null;
        headerText = null;
        itemSource = null;
        itemFlags = null;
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
        beginPage(0);
        int topGap = 3;
        int bottomGap = 3;
        int right = bottomGap + 19;
        // Example: screenWidth 176 gives 176 - 3 - 22 + 1 - 11 = 141 pixels of text width.
        int width = screenWidth - topGap - right + 1;
        width -= (8 + 3);
        String[] texts = SNBMidlet.wrapText(str, width);
        // The text box sits 3 pixels inside the 41-pixel bar drawn by paintBar; align 20 is
        // top-left.
        initTextList(texts, null, (Sprite)null, 8 + 7, screenHeight - 41 + 3, width, 40 - 3, 1, -1, -15790321, -1, 1, -10074949, 20);
    }

    private static void updateScrollState()
    {
        boolean shouldContinue = (GameCanvas.previousEvent == 3) || ((GameCanvas.keysDown & 0x20040) != 0);
        if (shouldContinue) {
            advancePage();
        }
        // hasContinue turns true once the last page is showing.
        hasContinue = !hasMoreItems();
    }

    private static void paintBar()
    {
        beginPage(0);
        if (barVisible) {
            int top = screenHeight - 41;
            int height = 41;
            setColorValue(-7837987);
            GameCanvas.graphics.fillRect(0, top, screenWidth, 41);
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
     * 4 blinks, 3 is highlighted. state is the row selected first, listHeightParam caps the
     * visible lines (-1 for no cap), and keyMode picks the key masks for moving down and up; any
     * other mode leaves none.
     */
    private static void setupPagedList(String title, boolean keepHeaderMask, String[] items, int[] itemFlags, int state, int keyMode, int width, int listHeightParam, int buttonFlags, int listFlagsParam)
    {
        beginPage(listFlagsParam);

        listFlags = listFlagsParam;
        if (itemFlags != null) {
            rowFlags = itemFlags;
        }
        else {
            rowFlags = new int[items.length];
            for (int i = rowFlags.length; --i >= 0;) {
                rowFlags[i] = 0;
            }
        }
        cuCount = keyMode;
        switch (cuCount) {
        case 0:
            flagRight = 66048;
            flagLeft = 32776;
            break;

        case 1:
            flagRight = 16512;
            flagLeft = 8224;
            break;

        default:
            flagRight = 0;
            flagLeft = 0;
            break;
        }
        titleLines = null;
        listHeight = (listWidth = 0);

        rowWidths = new int[items.length];

        int strMaxW = width;
        // Leaves room for an arrow frame plus 2 pixels on each side.
        strMaxW -= (font.getFrameWidth(SNBMidlet.softKeyPad) + 2) * 2;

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

            String[] strings = SNBMidlet.wrapText(items[i], strMaxW - (font.getFrameWidth(scrollOffs) + 2 << 1));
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
            String[] strings = SNBMidlet.wrapText(items[i], strMaxW - (font.getFrameWidth(scrollOffs) + 2 << 1));
            for (int j = 0; j < strings.length; ++j) {
                lineTexts[numLines + j] = strings[j];
                lineKinds[numLines + j] = rowFlags[i];
            }
            numLines += strings.length;
        }

        rowHeight = lineHeight;
        listHeight += lineTexts.length * rowHeight;
        int arrowH = font.getFrameHeight(backOnlyCode) << 1;

        if (listHeight > screenHeight - titleH) {
            // Example: screenHeight 208, no title, rowHeight 16 and arrowH 16 give (208 - 16) / 16
            // = 12 lines.
            visibleLineCount = (screenHeight - titleH - arrowH) / rowHeight;
        }
        else {
            visibleLineCount = lineTexts.length;
        }

        if (listHeightParam != -1) {
            visibleLineCount = listHeightParam < visibleLineCount ? listHeightParam : visibleLineCount;
        }

        listHeight = visibleLineCount * rowHeight;

        textX = 0;
        if (visibleLineCount < lineTexts.length) {
            listHeight += arrowH;
        }

        if ((buttonFlags & 2) != 0) {
            // textX holds the y where rows start: flag 2 centres the list below the title, and 32
            // puts it at the bottom.
            textX += titleH + (screenHeight - titleH >> 1) - (listHeight >> 1);
        }
        else if ((buttonFlags & 32) != 0) {
            textX += screenHeight - listHeight;
        }

        if (keepHeaderMask) {
            titleX = 0;
        }
        else {
            // Without keepHeaderMask the title sits directly above the list and counts in its
            // height.
            titleX = textX - titleH;
            listHeight += titleH;
        }

        firstVisibleRow = (state > 0) ? state : 0;
        if (visibleLineCount < lineTexts.length) {
            firstVisibleLine = lineStarts[firstVisibleRow] - (visibleLineCount >> 1);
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

        listWidth += ((font.getFrameWidth(SNBMidlet.softKeyPad) + 2) * 2);

        // Makes the next paintList redraw the panel and layout once.
        confirmPending = true;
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

        if ((GameCanvas.keysDown & flagRight) != 0) {
            int i = firstVisibleRow;
            boolean good = false;
            while (i < rowFlags.length - 1) {
                if (rowFlags[++i] != 2) {
                    good = true;
                    break;
                }
            }
            if (good) {
                firstVisibleRow = i;
                halfRows = (visibleLineCount - 1) >> 1;
                firstVisibleLine = lineStarts[firstVisibleRow] - (visibleLineCount >> 1);
                if (lineStarts[firstVisibleRow] + halfRows >= lineTexts.length) {
                    firstVisibleLine = lineTexts.length - visibleLineCount;
                }
                if (firstVisibleLine < 0) {
                    firstVisibleLine = 0;
                }
            }
        }
        else if ((GameCanvas.keysDown & flagLeft) != 0) {
            int i = firstVisibleRow;
            boolean good = false;
            while (i > 0) {
                if (rowFlags[--i] != 2) {
                    good = true;
                    break;
                }
            }
            if (good) {
                firstVisibleRow = i;
                firstVisibleLine = lineStarts[firstVisibleRow] - (visibleLineCount >> 1);
                if (lineTexts.length - firstVisibleLine < visibleLineCount) {
                    firstVisibleLine = lineTexts.length - visibleLineCount;
                }
                else if (firstVisibleLine < 0) {
                    firstVisibleLine = 0;
                }
            }
        }
        else if (((GameCanvas.keysDown & 0x20040) != 0) || (GameCanvas.previousEvent == 0)) {
            if (rowFlags[firstVisibleRow] == 0 || rowFlags[firstVisibleRow] == 4) {
                selected = firstVisibleRow;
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
        beginPage(listFlags);
        if (update) {
            drawBackground();
        }
        paintEntries();
    }

    private static void paintList()
    {
        beginPage(listFlags);
        if (confirmPending) {
            needsRedraw = true;
            drawPanel();
            rebuildLayout();
            confirmPending = false;
            beginPage(listFlags);
        }
        int boxY = (screenHeight - listHeight) >> 1;
        int boxX = (screenWidth - listWidth) >> 1;
        drawFramedBox(boxX, boxY, listWidth, listHeight);
        paintEntries();
    }

    private static void paintEntries()
    {
        int tY = textX;
        drawStringList(titleX, titleLines, -1, 1, -10074949);
        if (visibleLineCount < lineTexts.length) {
            // The up arrow is drawn only when lines are hidden above, but its space is always kept
            // while the list scrolls.
            if (firstVisibleLine > 0) {
                alignSprite(font, backOnlyCode, centerX, tY, 16 | 1);
            }
            tY += font.getFrameHeight(backOnlyCode);
        }

        for (int i = firstVisibleLine; i < firstVisibleLine + visibleLineCount && i < lineTexts.length; i++) {
            int nextRow;
            if (lineKinds[i] == 0 || lineKinds[i] == 4) {
                nextRow = -1;
                int j;
                for (j = firstVisibleRow + 1; j < lineStarts.length; j++) {
                    if (rowFlags[j] != 2) {
                        nextRow = j;
                        break;
                    }
                }
                // The selected row spans its lines up to the start of the next shown row, or to
                // the end of the list.
                if (lineStarts[firstVisibleRow] <= i && (nextRow == -1 || lineStarts[nextRow] > i)) {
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

            // Kind 4 lines show for 500 ms and hide for 500 ms as accumX grows.
            if (lineKinds[i] != 4 || 0 == accumX / 500 % 2) {
                drawTextAligned(lineTexts[i], 1, -10074949, centerX, tY, 16 | 1);
            }
            if (lineStarts[firstVisibleRow] == i) {
                nextRow = -1;
                int j;
                for (j = firstVisibleRow + 1; j < lineStarts.length; j++) {
                    if (rowFlags[j] != 2) {
                        nextRow = j;
                        break;
                    }
                }
                if (nextRow == -1) {
                    j = lineTexts.length - lineStarts[firstVisibleRow];
                }
                else {
                    j = lineStarts[nextRow] - lineStarts[firstVisibleRow];
                }
                boolean normalOrder = true;
                if ((1 << firstVisibleRow & activeMenu) != 0) {
                    normalOrder = false;
                }
                // The arrows are centred over the selected row's j lines; a bit set in activeMenu
                // for the row swaps the arrow frames.
                paintLabel(tY + ((j - 1) * lineHeight >> 1), rowWidths[firstVisibleRow], normalOrder);
            }
            tY += lineHeight;
        }
        if (firstVisibleLine + visibleLineCount < lineTexts.length) {
            alignSprite(font, softKeyCode, centerX, tY, 16 | 1);
        }
    }

    private static void paintLabel(int yPos, int itemWidth, boolean flag)
    {
        int offset = (itemWidth >> 1) + font.getFrameWidth(SNBMidlet.scrollOffs) + 2;
        // The arrows shift one pixel outward for 200 ms of every 400, by accumY.
        if (accumY % 400 < 200) {
            offset++;
        }
        int leftFrame = scrollOffs;
        int rightFrame = selectOffs;
        if (!flag) {
            leftFrame = selectOffs;
            rightFrame = scrollOffs;
        }
        int arrowY = yPos + (2 * baselineOffset / 3 - (font.getFrameHeight(SNBMidlet.scrollOffs) >> 1) + 2);
        alignSprite(font, leftFrame, centerX - offset - 1, arrowY, 16 | 4);
        alignSprite(font, rightFrame, (centerX + offset) + 1 - charSpacing, arrowY, 16 | 8);
    }

    private static void clearListData()
    {
        rowFlags = null;
        rowWidths = null;
        activeMenu = 0;
        titleLines = null;
        lineTexts = null;
        lineStarts = null;
    }

    private static void showMainMenu()
    {
        clearTriggers();
        String[] langOptions = null;
        if (SNBMidlet.readLangFile(0) > 0) {
            langOptions = SNBMidlet.getItemTexts();
        }
        beginPage(0);
        SNBMidlet.loadResources2();
        String[] labels = new String[] {
                SNBMidlet.readStringAt(102), SNBMidlet.readStringAt(95), "", "", "", SNBMidlet.readStringAt(100),
                SNBMidlet.readStringAt(58), SNBMidlet.readStringAt(0), SNBMidlet.readStringAt(101)
        };
        // Rows 2 to 4 are hidden placeholders; language options fill them, the first as a blinking
        // kind 4 row. Row 0 is shown only when active.
        int[] types = new int[] { 2, 0, 2, 2, 2, 0, 0, 0, 0 };

        if (!SNBMidlet.hasOldSave && !SNBMidlet.hasSaveA) {
            if (fileNames == null) {
                SNBMidlet.loadLanguages();
            }
            // The last file name equal to levelName wins; with no match fileIndex keeps its value.
            for (int q = 0; q < fileCount; ++q) {
                if (levelName.equals(fileNames[q])) {
                    fileIndex = q;
                }
            }
            labels[5] = SNBMidlet.optionLabel(2);
            // Bit 5 is row 5, whose arrows are drawn swapped.
            activeMenu = 0x20;
            SNBMidlet.hasSaveData = true;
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
        if (SNBMidlet.cvState != -2) {
            // cvState -2 means no stored row, keeping the default of row 0 when active or row 1
            // otherwise.
            currentAction = SNBMidlet.cvState;
        }
        // At most 3 lines are shown, anchored to the bottom of the screen.
        setupPagedList((String)null, false, labels, types, currentAction, 0, screenWidth, 3, 32, 0);
        GameCanvas.resetInputState();
        GameCanvas.resetEvents();
        GameCanvas.recordEvent(0);
    }

    private static void loadResources2()
    {
        // Loads only once, as a non-null topLayer skips it. Any exception stops the application.
        if (topLayer == null) {
            try {
                GameCanvas.loadResource("/b.mbf");
                topLayer = loadSprite(160, null, null, false, false);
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
                if (SNBMidlet.drawEnabled) {
                    playSound(0);
                    SNBMidlet.setPendingTouch(SNBMidlet.soundIds[0], 1);
                    SNBMidlet.drawEnabled = false;
                }
                return;
            }
            catch (Exception e) {
                GameMidlet.requestStop();
                return;
            }
        }
    }
}
