import java.io.IOException;

public final class SNBMidlet extends BaseMidlet {
    public static long speedScale;
    public static int nextState = -1;
    public static int queuedState = -1;
    public static int menuIndex;
    public static int menuTop;
    public static int menuSelection = -1;
    private static boolean paused;
    public static final byte[] tileFlags;
    public static short[] tileMap;
    public static int tileCount;
    public static short[] positionTable;
    public static byte[] stringData;
    public static int levelIndex;
    public static int unlockedMask;
    public static int levelCount;
    public static short difficulty;
    public static int inputFlags2;
    public static int playerCount;
    public static boolean hardMode;
    public static boolean stageCleared;
    public static int boundsLeft;
    public static int boundsTop;
    public static int boundsRight;
    public static int cameraX;
    public static int cameraY;
    public static int viewRight;
    public static int mapColumns;
    public static int panelX;
    public static int mapRows;
    public static int maxRow;
    public static final int[] speedTable2;
    public static Sprite background;
    public static TileMap[] actorTypes;
    public static boolean active;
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
    public static int hitBottom;
    public static int keyState;
    public static int animFrame;
    public static boolean levelDone;
    private static int rollTimer;
    public static int bonus;
    public static int bumpTargetX;
    public static int bumpTimer;
    public static boolean hideSprite;
    public static boolean hasReward;
    public static boolean autoJump;
    private static Sprite[] images;
    public static int cursorY;
    public static Sprite fontImage;
    public static boolean needsFullRedraw;
    public static int[] levelRowStart;
    public static int scoreValue;
    public static int phase;
    public static int nextScreenAfter;
    public static int fadeMode;
    public static int dialogState;
    public static String pendingText;
    public static int inputFlags;
    public static int inputState;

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

        state2 = 0;
        bannerOffset = 0;
        cursorY2 = 0;
        backColor = 1;
        flashTimer = 0;
        playerX = 0;
        playerY = 0;
        spawnX = 0;
        bottomLimit = 0;
        spriteCount = 0;
        checkpoint = 0;
        clipX = 0;
        clipY = 0;
        animIndex = 0;
        animTime = 0;
        clipWidth = 0;
        ducking = false;
        rollTimer = 0;
        bonus = 0;
        bumpTargetX = 0;
        bumpTimer = 0;
        levelDone = false;
        hideSprite = false;
    }

    private static void resetStage() {
        if (getLevelFlags() == 2)
            setState2(18);
        else {
            setState2(0);
        }

        alarmCount = 0;
        spriteCount = 0;
        checkpoint = 0;
        active = false;
        flashTimer = 0;
        rollTimer = 0;
        bonus = 0;
        bumpTargetX = 0;
        bumpTimer = 0;

        // Caps are raised before the refills below, so a refill uses the new cap. 19660800 is 300
        // << 16.
        if ((inputFlags2 & 0x20) != 0)
        {
            energyCap = 19660800;
        }
        if ((inputFlags2 & 0x40) != 0)
        {
            boostCap = 19660800;
        }
        if ((inputFlags2 & 0x8) != 0)
        {
            bonusCount = energyCap;
        }
        if ((inputFlags2 & 0x10) != 0)
        {
            boost = boostCap;
        }
        if ((inputFlags2 & 0x1) != 0)
        {
            backColor = 1;
            int i;
            // search backwards for the last zero entry
            for (i = stringData.length; --i >= 0; ) {
                if (stringData[i] == 0) {
                    break;
                }
            }

            if (i >= 0) {
                // The index is doubled because positionTable holds x,y pairs. y is moved up by one
                // pixel.
                setPosition(positionTable[(i *= 2)], positionTable[(i + 1)] - 1);

                moving = false;
            }
        } else if ((inputFlags2 & 0x2) != 0)
        {
            setPosition(targetTileX, targetY);
            backColor = prevFacing;
        } else if ((inputFlags2 & 0x4) != 0)
        {
            setPosition(savedTileX, savedTileY);
            backColor = savedFacing;
        }

        // This clears every upgrade level, including the speed settings read by getSpeedSetting.
        if (((inputFlags2 & 0x80) != 0) &&
            (!(needsFullRedraw))) {
            flags = 0;
        }

        // An empty or unset slot moves the selection on.
        if ((getSpeedSetting(selectedSlot) == 0) || (selectedSlot == -1)) {
            cycleSelection(1);
        }
        levelDone = false;
    }

    private static void releaseResources()
    {
        background = null;
        actorTypes = null;
    }

    private static void setPosition(int tx, int ty)
    {
        spawnX = (tx << 16);
        bottomLimit = (ty << 16);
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
            if (backColor < 0) {
                int temp = l;
                l = -r;
                r = -temp;
            }

            l += x;
            r += x;
            t += y;
            b += y;

            hitLeft2 = l;
            hitRight2 = r;
            hitTop2 = t;
            hitBottom = b;
        }

        return valid;
    }

    private static void applyUpgrade(int trigger)
    {
        switch (trigger)
        {
        case 0:
            bonusCount += 4915200;
            if (bonusCount > energyCap)
                bonusCount = energyCap;
            break;
        case 1:
            boost += 3276800;
            if (boost > boostCap)
                boost = boostCap;
            break;
        case 2:
            boost = boostCap;
            bonusCount = energyCap;
            break;
        case 3:
            energyCap += 6553600;
            if (energyCap > 45875200)
                energyCap = 45875200;
            bonusCount = energyCap;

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
            alarmCount = 15000;
            break;
        case 11:
            beginStage();
            break;
        default:
            bonusCount = energyCap;
            boost = boostCap;

            // two bits of level per upgrade slot, capped at 3
            int shift = trigger << 1;
            // Each trigger from 5 up owns two bits of flags starting at bit trigger*2, so trigger
            // 5 uses bits 10–11 and trigger 8 uses bits 16–17. getSpeedSetting(slot) reads back
            // the level that trigger slot+5 writes. A level of 3 stays 3.
            int currentLevel = flags >>> shift & 0x3;
            if (currentLevel <= 2)
                currentLevel++;
            // << binds tighter than ^, so this is flags & ~(3 << shift). It clears only this
            // trigger's two bits before the new level is ORed in.
            flags &= (0xFFFFFFFF ^ 3 << shift);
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
                    pendingText = new StringBuffer().append(readStringAt(15).substring(0, readStringAt(15).indexOf('%'))).append(text).append("").append(readStringAt(15).substring(readStringAt(15).indexOf('%') + 1)).toString();
                }

                else
                    pendingText = new StringBuffer().append(readStringAt(14).substring(0, readStringAt(14).indexOf('%'))).append(text).append(readStringAt(14).substring(readStringAt(14).indexOf('%') + 1)).toString();

                nextState = 7;
                dialogState = 0;

                pendingText = pendingText.replace('5', mapCharCode(5));
            }
        }
    }

    private static void beginStage()
    {
        stopSound();
        phase = 3;
        fadeMode = 1;
        nextState = 6;
        nextScreenAfter = 23;

        stageCleared = true;

        if (getLevelFlags() == 512)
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

        refreshPlayfield();
        resetFlags();
    }

    private static void computeTargetPosition(int dir)
    {
        prevFacing = backColor;

        moving = true;
        // levelRowStart[dir + 2] is a pair index into positionTable, so dir + 2 must be a valid
        // index into levelRowStart.
        int tx = positionTable[(levelRowStart[(dir + 2)] << 1)];
        int ty = positionTable[((levelRowStart[(dir + 2)] << 1) + 1)];

        if (getLevelFlags() == 2)
        {
            targetTileX = tx;
            targetY = (ty + 30);
            return;
        }

        int column = toTileX(tx);
        int row = toTileY(ty);

        // drop down to the first solid tile below the target
        while ((row <= maxRow) && (tileAt(column, row) == 0))
        {
            row++;
        }

        // Rows are 22 pixels high, so this is one pixel above the tile's top edge. For example,
        // row 5 gives 109.
        targetY = (row * 22 - 1);
        targetTileX = tx;
    }

    private static void setState2(int newState2) {
        // cursorY2 keeps the previous state. Case 7 below picks its animation from it.
        cursorY2 = state2;
        state2 = newState2;
        bannerOffset = 0;

        // Leaving state 8 resets hitCount2.
        if (cursorY2 == 8)
            hitCount2 = 0;
        switch (newState2)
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
            levelDone = true;
            break;
        case 11:
            if (getLevelFlags() == 2)
            {
                animIndex = 14;
            }
            else
            {
                if ((keyState != 1) && (keyState != 2))
                {
                    resetSelection();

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

            if ((cursorY2 != 0) && (cursorY2 != 3) && (cursorY2 != 2)) {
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
            if (keyState == 2)
            {
                if (getLevelFlags() == 2)
                {
                    animIndex = 11;
                }

                else {
                    animIndex = 0;
                }

                if (!(hasReward)) {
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
            if (state2 == 0)
            {
                if (backColor == direction)
                {
                    setState2(1);
                    spriteCount = (direction * 4181188);
                }
                else {
                    backColor = direction;
                }
            }
            else if (state2 == 1)
            {
                backColor = direction;
                spriteCount = (direction * 4181188);
            }
            break;
        case 1:
            // Steering only works in the airborne and action states listed here.
            if ((state2 != 3) && (state2 != 2) && (state2 != 4) && (state2 != 5) && (state2 != 9) && (state2 != 10) && (state2 != 11))
            {
                break;
            }

            // Steering only applies while speed in that direction is under 3316104.
            if ((direction > 0) && (spriteCount < 3316104))
            {
                clipX = 10813440;
                backColor = 1;
            }
            else if ((direction < 0) && (spriteCount > -3316104))
            {
                clipX = -10813440;
                backColor = -1;
            }
            break;
        // Saves the respawn point used by inputFlags2 bit 0x4, then handles the landing like case
        // 3.
        case 2:
            savedTileX = playerX;
            savedTileY = playerY;
            savedFacing = backColor;
            // falls through
        case 3:
            if ((state2 == 2) || (state2 == 4))
            {
                setState2(0);
                spriteCount = 0;
                startCounter(playerX, playerY);
            }
            else if (state2 == 7)
            {
                spriteCount = 0;
            }
            else if (state2 == 11)
            {
                switch (keyState)
                {
                case 2:
                    setState2(10);
                    break;
                case 0:
                case 1:
                case 3:
                    spriteCount = 0;
                    setState2(0);
                }

                startCounter(playerX, playerY);
            }
            break;
        case 6:
            if (state2 == 2)
            {
                setState2(4);
                if (direction == 0)
                {
                    spriteCount = 0;
                }
                else {
                    backColor = direction;
                    spriteCount = (direction * 4613730);
                }
            }
            break;
        case 5:
            if ((state2 != 0) && (state2 != 1))
            {
                break;
            }
            setState2(3);
            if (direction == 0)
            {
                spriteCount = 0;
            }
            else {
                backColor = direction;
                spriteCount = (direction * 4902084);
            }

            checkpoint = -13624930;
            break;
        case 4:
            if ((state2 == 1) || (state2 == 0))
            {
                setState2(2);
            }
            break;
        case 7:
            if (state2 == 4)
            {
                setState2(2);
                if (direction == 0)
                {
                    spriteCount = 0;
                }
                else {
                    backColor = direction;
                    spriteCount = (direction * 2739396);
                }
            }
            break;
        case 8:
            if (state2 == 0)
            {
                setState2(6);
                backColor = direction;
                spriteCount = (direction * 865062);
                checkpoint = -3748646;
                clipWidth = 0;
            }
            break;
        case 15:
            if (state2 != 14)
            {
                setState2(14);
                cursorX4 = 0;
            }
            startPulse(300);
            break;
        case 16:
            setState2(15);
            spriteCount = 0;
            checkpoint = 0;
            break;
        case 10:
            if (state2 == 6)
            {
                if (clipWidth == 1)
                {
                    // Multiplying by -45875/65536 reverses the velocity at about 0.7 of its size.
                    // This happens only once, because clipWidth moves to 2.
                    spriteCount = ((int)(spriteCount * -45875L >> 16));
                    clipWidth = 2;
                }
                else
                {
                    spriteCount = 0;
                }
            }
            else if (state2 == 4)
            {
                // Landing from state 4 faster than 3316104 in either direction goes to state 2.
                if ((spriteCount < -3316104) || (spriteCount > 3316104))
                {
                    setState2(2);
                }
                spriteCount = 0;
            }
            else
            {
                if (state2 == 1)
                {
                    setState2(0);
                }
                spriteCount = 0;
            }
            break;
        case 12:
            if ((state2 != 5) && (state2 != 7) && (state2 != 13) && (state2 != 14))
            {
                setState2(5);
            }

            if ((state2 == 5) && (checkpoint >= -8650752))
            {
                clipY = -46137344;
            }
            break;
        case 11:
            if (state2 != 13)
            {
                setState2(13);
                // difficulty must be at least 1, since it indexes speedTable2 from 0.
                bonusCount -= speedTable2[(difficulty - 1)];
                if (bonusCount < 0)
                {
                    bonusCount = 0;
                }
                checkpoint = -4325376;
            }
            break;
        case 13:
            if (state2 == 4)
            {
                setState2(2);
            }
            break;
        case 14:
            if (clipWidth < 2)
            {
                // Multiplying by -78643/65536 reverses the velocity at about 1.2 times its size.
                spriteCount = ((int)(spriteCount * -78643L >> 16));

                clipWidth = 2;
                addEffect2(2, backColor > 0 ? hitRight2 : hitLeft2, playerY - 16 + 6, 0);
            }

            break;
        case 9:
            if ((state2 != 0) && (state2 != 2) && (state2 != 3) && (state2 != 4) && (state2 != 5) && (state2 != 18))
            {
                break;
            }

            if (selectedSlot < 0)
            {
                return;
            }
            // While alarmCount is running, the action starts without spending boost.
            if (alarmCount > 0)
            {
                animFrame = spriteCount;
                if ((state2 == 1) || (state2 == 0))
                {
                    hasReward = true;
                }
                else
                {
                    hasReward = false;

                }

                spriteCount = 0;
                if (getLevelFlags() != 2)
                {
                    checkpoint = -8650752;
                }
                else {
                    checkpoint = 0;
                }
                keyState = selectedSlot;

                setState2(9);
                startMenu(selectedSlot);

                alarmCount = 0;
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
                    if (getLevelFlags() == 2)
                        setState2(8);
                    else {
                        setState2(7);
                    }

                    ducking = false;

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
        if ((flashTimer > 0) || (state2 == 14))
        {
            return;
        }
        bonusCount -= damage;
        // Only a value below zero is fatal. Damage that leaves exactly 0 keeps the player alive.
        if (bonusCount < 0)
        {
            bonusCount = 0;
            handleInput(15, 0);
            return;
        }

        startPulse(300);

        // Only the sign of direction is kept. A direction of 0 gives no knockback.
        if (direction < 0)
        {
            direction = -1;
        }
        else if (direction > 0)
        {
            direction = 1;
        }

        if (getLevelFlags() == 2)
        {
            setState2(19);
            flashTimer = 2000;
            return;
        }
        spriteCount = direction;
        spriteCount *= 2162688;

        checkpoint = -5046272;
        flashTimer = 2000;
    }

    private static void updatePhysics()
    {
        if (getLevelFlags() == 2)
        {
            updateMovement();
            return;
        }

        // alarmCount never goes below zero.
        alarmCount -= frameDelta;
        alarmCount = (alarmCount < 0 ? 0 : alarmCount);

        bannerOffset += frameDelta;

        alarmCount -= frameDelta;
        alarmCount = (alarmCount < 0 ? 0 : alarmCount);

        clipX = 0;
        clipY = 24510464;

        animTime = actorTypes[(animIndex)].resolveIndex(animTime, frameDelta);

        if (state2 == 14)
        {
            updateState();
            return;
        }

        // Boost regains 15 << 16 per unit of speedScale, up to boostCap.
        boost += (int)(speedScale * 983040L >> 16);
        if (boost > boostCap)
        {
            boost = boostCap;
        }

        // States 15–17 skip input and movement.
        if ((state2 >= 15) && (state2 <= 17))
        {
            updateState();
            return;
        }

        if (flashTimer > 0)
        {
            flashTimer -= frameDelta;
        }

        pollInput();

        updateState();

        int oldX = playerX; int i = playerY; int arrowX = bottomLimit;

        clipY = 24510464;

        long linearDrag = 0L;
        // Drag is stronger in state 4, and in states 7 and 8 when they were entered from state 4.
        // State 10 has no gravity or vertical speed.
        if ((state2 == 4) || ((state2 == 7) && (cursorY2 == 4)) || ((state2 == 8) && (cursorY2 == 4)))
        {
            linearDrag = -589824L;
        }
        else if (state2 == 10)
        {
            linearDrag = 0L;
            clipY = 0;
            checkpoint = 0;
            clipY = 0;
        }
        else
        {
            linearDrag = -6553L;
        }

        long oldEnergyCap = 50L;

        long remaining = speedScale;
        clipY += (int)(linearDrag * checkpoint >> 16);

        // integrate velocity and position in fixed-size steps
        while (remaining > 0L)
        {
            remaining -= oldEnergyCap;
            if (remaining < 0L)
            {
                oldEnergyCap += remaining;
            }
            spriteCount += (int)(oldEnergyCap * clipX >> 16);
            checkpoint += (int)(oldEnergyCap * clipY >> 16);

            spawnX += (int)(oldEnergyCap * spriteCount >> 16);
            bottomLimit += (int)(oldEnergyCap * checkpoint >> 16);
        }

        // Limits a frame's downward travel to 1376256 (21 << 16), which is less than the 22-pixel
        // row height used in computeTargetPosition.
        if (bottomLimit - arrowX > 1376256)
        {
            bottomLimit = (arrowX + 1376256);
            // 90194313216 is 1376256 << 16. The velocity set here times speedScale >> 16 gives
            // back exactly the capped distance. bottomLimit only grows inside the loop above, so
            // speedScale cannot be zero here.
            checkpoint = ((int)(90194313216L / speedScale));
        }

        // Adding 32768 (0.5 in 16.16) rounds to the nearest pixel, so 0x18000 becomes 2.
        playerX = (spawnX + 32768 >> 16);
        playerY = (bottomLimit + 32768 >> 16);

        if (cursorY > 0)
        {
            checkCollisions(oldX, i);
        }
        if (state2 != 13) {
            moveHorizontal(oldX, i);
        }
        // Wall resolution runs only when getLevelFlags() is 512.
        switch (getLevelFlags())
        {
        case 512:
            resolveWallHit(oldX, i);
        }
    }

    private static void updateMovement()
    {
        bannerOffset += frameDelta;

        alarmCount -= frameDelta;
        alarmCount = (alarmCount < 0 ? 0 : alarmCount);

        animTime = actorTypes[(animIndex)].resolveIndex(animTime, frameDelta);

        if (state2 == 14)
        {
            updateState();
            return;
        }

        if ((state2 >= 9) && (state2 <= 11))
        {
            updateState();
            return;
        }

        panelX = 4757896;

        if (flashTimer > 0)
        {
            flashTimer -= frameDelta;
        }

        updateState();

        spriteCount = 4757896;
        int d = inputState;
        int fadeAlpha = inputFlags;
        // When any of the bits in 0x1E000 is held, every other bit in d is dropped. Only those
        // four bits can then steer below.
        if ((d & 122880) != 0)
        {
            d &= 122880;
        }

        if (((fadeAlpha & 0x2) != 0) && (isMenuActive()))
        {
            autoJump = true;
            alarmCount = 1;

            handleInput(9, 0);
        }

        if ((state2 == 18) || (state2 == 7) || (state2 == 8))
        {
            checkpoint = 0;

            rollTimer = moveTowards(bumpTargetX, rollTimer, 1441792);
            if (rollTimer < 0) {
                rollTimer = 0;
            }
            if ((d & 0x801c) != 0)
            {
                checkpoint = -5767168 - rollTimer;
            }
            if ((d & 0x10700) != 0)
            {
                checkpoint = 5767168 + rollTimer;
            }

            if ((fadeAlpha & 0x20040) != 0)
            {
                autoJump = false;
                handleInput(9, 0);
            }

            if ((fadeAlpha & 0x800) != 0)
            {
                cycleSelection(1);
            }

            if (((d & 0x4490) != 0) && (playerX + 7 <= viewRight))
            {
                spriteCount = 7208960;
            }

            if ((d & 0x2124) != 0)
            {
                // Near the camera's left edge, a backward input pushes forward instead.
                if (playerX - 10 >= cameraX) {
                    spriteCount = -1441792;
                } else {
                    spriteCount = 2883584;
                    panelX = 2883584;
                }
            }
            bonus = moveTowards(bumpTimer, bonus, 2883584);
            spriteCount += bonus;
            panelX += bonus;
        }

        spawnX += (int)(spriteCount * speedScale >> 16);
        bottomLimit += (int)(checkpoint * speedScale >> 16);

        int oldX = playerX; int i = playerY;

        playerX = (spawnX + 32768 >> 16);
        playerY = (bottomLimit + 32768 >> 16);

        moveToward(oldX, i);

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
            beginStage();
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
        else if ((state2 == 14) && (cursorX4 >= 2))
        {
            visible = false;
        }

        if (visible)
        {
            // No shadow is drawn in states 9–11 or while hideSprite is set.
            if (((state2 < 9) || (state2 > 11)) && !hideSprite)
            {
                drawShadow(playerX, playerY);
            }
            Sprite image = background;
            // Animation 12 is drawn from fontImage, and every other animation from background.
            if (animIndex == 12)
            {
                image = fontImage;
            }
            actorTypes[animIndex].draw(animTime, image, playerX - cameraX, playerY - cameraY, backColor < 0 ? 4 : 0);
        }

        if ((alarmCount > 0) && (animIndex != 12))
        {
            drawAlarmIndicator();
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

    private static void resetSelection()
    {
        switch (getLevelFlags())
        {
        case 512:
            endHardModeAction(keyState);
            break;
        default:
            break;
        }
        // The per-level cleanup for level flag 512 runs before the common end-of-action calls.
        endActionEffect(keyState);
        endAction(keyState);
        levelDone = false;
    }
}
