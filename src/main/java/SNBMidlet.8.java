import java.io.IOException;

public final class SNBMidlet extends GameMidlet
{
    public static long speedScale;
    public static int currentScreen = -1;
    public static int nextState = -1;
    public static int accumY;
    public static int cursorIndex = -1;

    private static boolean fontLoaded;

    private static boolean paused;

    public static int[] blockTypes;
    public static short[] positionTable;
    public static byte[] stringData;

    public static int levelCount;
    public static int unlockedMask;
    public static int levelIndex;

    public static boolean hardMode;
    public static boolean active;

    public static int clipX2;
    public static int clipY2;
    public static int screenWidth;
    public static int screenHeight;

    public static int centerX;

    public static int centerY;

    public static int cameraX;
    public static int cameraY2;
    public static int viewRight;
    public static int viewBottom;
    public static int viewWidth;
    public static int viewHeight;

    public static int layerMask;

    public static Sprite font;
    public static boolean pauseRequested;

    public static int bottomBound;

    public static int bonusTimer;

    public static Sprite background;

    public static int bannerOffset;
    public static int borderWidth;

    public static int playerX;
    public static int playerY;

    public static int bottomLimit;

    public static int selectedSlot;
    public static int bonusCount;

    public static int energyCap;
    public static int boost;
    public static int boostCap;
    public static int alarmCount;
    public static int flags;

    public static int[] frameOrder;

    public static Sprite backBuffer;

    public static int hudLeftA;
    public static int beatCounter;
    public static int blinkCounter;
    public static int hudTopB;
    public static int baseY;

    public static int cursorX2;
    public static int cursorY;

    public static int hitLeft;
    public static int hitRight;
    public static int hitTop;
    public static int hitBottom;

    public static int bombCount;
    public static int objectCount;
    public static int boxLeft;
    public static int actionId;
    public static int boxBottom;
    public static int boxTop;
    public static int anchorX;

    public static int[] cellFlags;

    public static int anchorY;

    public static Sprite menuBackground;

    private static TileMap[] menuIcons;
    private static TileMap menuCursor;
    private static int menuActive;
    private static int menuFrame1;
    private static int menuFrame2;
    private static int menuElapsed;
    // 0: wobble at the player, 1: slide in then drop down, 2: move to the target offset
    public static int menuMotion;
    private static int menuY;
    private static int menuBaseY;
    public static boolean actionPressed;
    public static int menuIndex;
    private static int menuTargetOffset;

    // 14 ints per entry: 5 source values, then 3 particles of (frame, x, y)
    private static int[] particleData;
    private static int particleTimer;
    private static TileMap particleAnim;

    // key sequences: slot 0 holds the progress, the following slots the key masks
    private static final int[][] triggerTable;

    public static boolean needsFullRedraw;
    public static int segmentCount;
    // 4 ints per segment: animation kind, frame, object index, visibility mask
    public static int[] segmentData;
    public static int hitLeft3;
    public static int hitRight3;
    public static int hitTop3;
    public static int hitBottom2;
    public static int segX;
    public static int segY;

    private static TileMap[] segmentAnims;

    // 6 ints per effect: state, type, frame, x (16.16 fixed point), speed, y
    public static int[] effectData;
    // 2 ints per timer: state, remaining time
    public static int[] effectTimers;

    public static Sprite effectLayer;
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

    public static int blockWidth;
    public static int ballSpeedX;
    public static int ballSpeedY;
    public static int ballMinX;

    public static int ballMaxX;

    /**
     * index is the base offset of a 16-int entry in cellFlags, not the entry number. Slot 13 is
     * the elapsed time, slot 5 is derived from slot 6, and slot 2 from slot 3.
     */
    private static final void updateEntityMovement(int index, int value)
    {
        if (cellFlags[index + 13] >= 400)
        {
            cellFlags[index + 5] = cellFlags[index + 6] + 12;

            int yr;
            // value multiplies the whole-pixel part of the interpolated 16.16 distance, so its
            // sign sets the direction. When the result equals screenWidth << 16, slot 0 is cleared
            // instead of moving.
            if ((yr = interpolate(screenWidth << 16, screenWidth << 16, cellFlags[index + 13] - 400, 400)) != screenWidth << 16)
            {
                cellFlags[index + 2] = cellFlags[index + 3] + value * (yr >> 16);
                return;
            }
            else
            {
                cellFlags[index + 0] = 0;
            }
        }
        else
        {
            // Before 400 the offset is (6 * t / 400) << 1, giving 0, 2, ..., 10; for example t =
            // 200 gives 3 << 1 = 6. At 400 it jumps to 12.
            cellFlags[index + 5] = cellFlags[index + 6] + (6 * cellFlags[index + 13] / 400 << 1);
        }
    }

    /**
     * Takes the entry number and multiplies by 16 itself, unlike updateEntityMovement, which takes
     * the offset.
     */
    private static final int getEntityState(int index)
    {
        return cellFlags[(index * 16) + 0];
    }

    private static final int getEntityHealth(int index)
    {
        return cellFlags[(index * 16) + 13];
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

        menuIcons = new TileMap[4];

        menuIcons[2] = TileMap.load(113, 1);
        menuIcons[3] = TileMap.load(114, 1);
        menuIcons[1] = TileMap.load(116, 1);
        menuIcons[0] = TileMap.load(115, 1);
        menuCursor = TileMap.load(117, 1);
        menuFrame1 = (menuFrame2 = 1);
        menuActive = 0;
    }

    private static void releaseMenu()
    {
        menuBackground = null;
        menuIcons = null;
    }

    private static final void drawMenuIcon()
    {
        if (menuActive == 0)
        {
            return;
        }

        menuIcons[menuIndex].drawLayer(menuFrame1, menuBackground, playerX - cameraX, menuY - cameraY2, 0);
    }

    private static final void drawMenuCursor()
    {
        if (menuActive == 0)
        {
            return;
        }

        menuCursor.drawLayer(menuFrame2, menuBackground, playerX - cameraX, menuY - cameraY2, 0);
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
                int offset = interpolate(viewBottom - cameraY2 << 16, viewBottom - cameraY2 << 16, menuElapsed - 400, 700);
                menuY = menuBaseY - offset + 1441792 >> 16;

                if (offset == viewBottom - cameraY2 << 16)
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
        menuFrame1 = menuIcons[menuIndex].resolveIndex(menuFrame1, frameDelta);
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

        // bottomLimit is used as a 16.16 base.
        menuBaseY = bottomLimit;
        actionPressed = false;
    }

    private static final void slideMenuOut()
    {
        menuElapsed = 0;
        menuMotion = 2;

        menuBaseY = menuY << 16;
        actionPressed = false;

        // menuTargetOffset is computed after this call and from bonusTimer, so when the offset
        // reaches the target, menuY equals bonusTimer.
        clampTarget(playerX, playerY - 1, viewBottom, 3, 32, true);

        menuTargetOffset = (bonusTimer << 16) - menuBaseY;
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
        particleData = null;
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
                particleAnim.drawLayer(particleData[slot + 0], menuBackground, particleData[slot + 1] - cameraX, particleData[slot + 2] - cameraY2, 0);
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
        // completing the row, which first calls setScreen with the row index.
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

                setScreen(i);
            }

            sequence[0] = 0;
        }
    }

    private static final void setScreen(int screen)
    {
        // On screen 19 only screen 0 is accepted; anything else returns before setPendingValue.
        if (currentScreen == 19 && screen != 0)
        {
            return;
        }

        switch (screen)
        {
            case 0:
                resetSessionData();
                resetScoring();

                // 32767 sets the low 15 bits.
                unlockedMask = 32767;
                levelIndex = 0;
                selectedSlot = 0;

                active = true;
                hardMode = true;
                needsFullRedraw = true;

                resetTimerState();

                if (currentScreen == 19)
                {
                    nextState = currentScreen;
                }

                // 261120 sets bits 10 to 17, so every indicator pair drawn by drawPanel reads 3.
                flags = 261120;
                resetPanelFlags();
                break;

            default:
                break;
        }

        // Runs for every accepted screen, not just 0.
        setPendingValue(300);
    }

    private static void initSegments()
        throws IOException
    {
        segmentAnims = new TileMap[]{TileMap.load(41, 1), TileMap.load(43, 0), TileMap.load(42, 1)};

        // segmentCount must equal the number of bytes equal to 1 in stringData, or the writes
        // below overrun the array.
        segmentData = new int[4 * segmentCount];
        int k = 0;

        for (int j = 0; j < stringData.length; j++)
        {
            if (stringData[j] == 1)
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
                segmentData[k++] = computeHitMask(hitLeft3, hitRight3, hitTop3, hitBottom2);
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

        hitLeft3 = segX - 10;
        hitRight3 = segX + 10;
        hitTop3 = segY - 22;
        hitBottom2 = segY + 22;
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

        while (true)
        {
            if ((length -= 4) >= 0)
            {
                // keep must be a base offset, or every segment is cleared.
                if (length == keep)
                {
                    continue;
                }

                segmentData[length] = 0;
                segmentData[(length + 1)] = 1;

                continue;
            }

            break;
        }
    }

    private static final void updateSegments()
    {
        int length = segmentData.length;

        while (true)
        {
            if ((length -= 4) >= 0)
            {
                int kind = segmentData[length];

                // Kinds 0 and 2 animate only while visible in layerMask. Kind 1 always animates,
                // and when it finishes it becomes kind 2 at frame 1.
                if (kind != 0 && kind != 2 || (layerMask & segmentData[(length + 3)]) != 0)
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

                continue;
            }

            break;
        }
    }

    private static final void drawSegments()
    {
        int length = segmentData.length;

        while (true)
        {
            if ((length -= 4) >= 0)
            {
                if ((layerMask & segmentData[(length + 3)]) == 0)
                {
                    continue;
                }

                loadSegmentBounds(length);

                // Culls against the view rectangle from cameraX, cameraY2 to viewRight,
                // viewBottom.
                if (hitLeft3 > viewRight || hitRight3 < cameraX || hitTop3 > viewBottom || hitBottom2 < cameraY2)
                {
                    continue;
                }

                segmentAnims[segmentData[length]].drawLayer(segmentData[(length + 1)], backBuffer, segX - cameraX, segY - cameraY2, 0);

                continue;
            }

            break;
        }
    }

    private static void initEffects2()
        throws IOException
    {
        markerSprite2 = loadSprite(164, null, null, false, false);
        markerAnim = TileMap.load(107, 0);
        counterAnim = TileMap.load(108, 0);
        effectLayer = loadSprite(151, null, null, false, false);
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

    private static final void releaseEffects2()
    {
        markerSprite2 = null;
        markerAnim = null;
        counterAnim = null;
        effectLayer = null;
        effectData = null;
        effectAnims = null;
        effectTimers = null;
        shadowSprite = null;
        arrowAnim = null;
    }

    private static final void clearEffects2()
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
            counterAnim.drawLayer(counterState, markerSprite2, counterX - cameraX, counterY - cameraY2, 0);
        }
    }

    // draws the animation in each tile column down to the first solid tile, clipped to that tile
    private static final void drawClippedAnim(int x, int y, int width, Sprite sprite, TileMap anim)
    {
        int startX = toTileX(x - width / 2);
        int endX = toTileX(x + width / 2);
        int startY = toTileY(y);
        int endY = toTileY(cameraY2 + viewHeight);

        for (int tx = startX; tx <= endX; tx++)
        {
            boolean found = false;

            int ty;

            for (ty = startY; ty <= endY; ty++)
            {
                int flags = tileFlags(tx, ty);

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
            if (!found || ty <= startY)
            {
                continue;
            }

            // Tiles are 22 pixels. The clip covers this column from one tile above the hit tile.
            int px = tx * 22 - cameraX;
            int py = ty * 22 - cameraY2;
            int ht = py - 22;

            if (ht < clipY2)
            {
                ht = clipY2;
            }

            int savedX = clipX2;
            int savedY = clipY2;
            int savedW = screenWidth;
            int savedH = screenHeight;

            setClipRect(px + clipX2, ht + clipY2, 22, 44);
            // Coordinates are relative to the column's clip origin. The previous clip is restored
            // after each column.
            anim.drawLayer(1, sprite, x - cameraX - px, py - ht, 0);
            setClipRect(savedX, savedY, savedW, savedH);
        }
    }

    private static final void drawMarker(int x, int y)
    {
        drawClippedAnim(x, y, 19, markerSprite2, markerAnim);
    }

    /**
     * Searches from the last slot down. When all five slots are busy, the effect is dropped
     * silently.
     */
    private static final void addEffect2(int kind, int x, int y, int speed)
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

    private static final void updateEffects3()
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
            int next;

            if (((next = effectAnims[type].resolveIndex(frame, frameDelta)) & 3) == 0)
            {
                kind = 0;
            }

            effectData[index] = kind;
            effectData[(index + 1)] = type;
            effectData[(index + 2)] = next;
        }
    }

    private static final void drawEffects()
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
            effectAnims[effectData[(index + 1)]].drawLayer(effectData[(index + 2)], effectLayer, (effectData[(index + 3)] + 32768 >> 16) - cameraX, effectData[(index + 5)] - cameraY2, 0);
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

    private static final void updateTimers2()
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
            GameCanvas.graphics.fillRect(0, 0, viewWidth - 1, viewHeight - 1);
        }
    }

    private static final void updateArrow()
    {
        arrowFrame = arrowAnim.resolveIndex(arrowFrame, frameDelta);
    }

    private static final void drawArrow()
    {
        arrowAnim.drawLayer(arrowFrame, shadowSprite, playerX - cameraX, playerY - cameraY2, 0);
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
        selectLayer(1);
        // needsRedraw is consumed here and folded into panelDirty.
        panelDirty |= needsRedraw;
        needsRedraw = false;

        // While alarmCount is positive the static part is redrawn every call, so the selected slot
        // can blink.
        if (panelDirty || alarmCount > 0)
        {
            setColorValue(-16777216);
            GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
            alignSprite(panelSprites, 15, centerX, 0, 24);
            alignSprite(panelSprites, 16, centerX, 0, 20);
            alignSprite(panelSprites, 0, centerX - 11, 14, 24);
            alignSprite(panelSprites, 1, centerX + 11, 14, 20);

            int[] xs = {centerX - 58, centerX - 32, centerX + 32, centerX + 58};
            int[] xs1 = {centerX - 55, centerX - 29, centerX + 29, centerX + 55};

            for (int i = 0; i < xs.length; i++)
            {
                // Items left of centre use 24 and the rest 20, matching Graphics TOP|RIGHT and
                // TOP|LEFT.
                int anchor = 20;

                if (xs[i] < centerX)
                {
                    anchor = 24;
                }

                if (getSpeedSetting(i) > 0)
                {
                    alignSprite(panelSprites, 2 + i, xs[i], 3, anchor);
                }

                // Blinks on for 500 units of accumY, then off for 500.
                if (selectedSlot == i && alarmCount > 0 && (accumY / 500 & 1) == 0)
                {
                    alignSprite(panelSprites, 14, xs1[i], 0, anchor);
                }
            }

            int[] xs2 = {centerX - 69, centerX - 69 + 17, centerX - 43, centerX - 43 + 17, centerX + 43 - 17, centerX + 43, centerX + 69 - 17, centerX + 69};

            int[] heights = {10, 10, 10, 10, 10, 10, 10, 10};

            for (int i = 0; i < xs2.length; i++)
            {
                int anchor = 20;

                if (xs2[i] < centerX)
                {
                    anchor = 24;
                }

                // two bits per pair of indicators
                int bitsValue;
                // For pair p = i / 2 the shift is (p + 5) * 2, i.e. 10, 12, 14, 16. An even index
                // shows when the pair's value is 2 or 3, an odd index only when it is 3. With
                // flags = 261120 every pair is 3, so all eight show.
                int bits = (bitsValue = flags >> (i / 2 + 5) * 2) & 3;

                if (i % 2 == 0 && bits > 1 || i % 2 != 0 && bits > 2)
                {
                    alignSprite(panelSprites, 6 + (i >> 1), xs2[i], heights[i], anchor);
                }
            }

            if (selectedSlot != -1)
            {
                alignSprite(panelSprites, 10 + selectedSlot, centerX, 13, 3);
            }

            if (alarmCount > 0)
            {
                panelDirty = true;
            }
            else
            {
                panelDirty = false;
            }
        }

        // The bars are redrawn on every call, outside the dirty check.
        int index = 0;

        // Values are 16.16, rounded, then scaled so 700 maps to 55 pixels. For example, 350 << 16
        // gives 350 * 55 / 700 = 27.
        int boostBar = (boost + 32768 >> 16) * 55 / 700;
        int boostCapBar = (boostCap + 32768 >> 16) * 55 / 700;
        int bonusBar = (bonusCount + 32768 >> 16) * 55 / 700;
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
}
