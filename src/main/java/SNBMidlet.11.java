import java.io.IOException;

public final class SNBMidlet extends GameMidlet {

    public static int nextState = -1;

    public static int[] soundIds;

    public static int cursorIndex = -1;

    public static final int[] levelFlags = {
        0x0001, 
        0x0400, 
        0x0001, 
        0x0002, 
        0x0400, 
        0x0001, 
        0x0002, 
        0x0400, 
        0x0001, 
        0x0002,
        0x0001, 
        0x0400, 
        0x0002, 
        0x0001, 
        0x0200
    };

    public static int[] blockTypes;

    public static byte[] stringData;

    public static byte[] binaryData;

    // current level selected
    public static int levelIndex;

    public static short difficulty;

    public static int inputFlags2;

    public static int fieldWidth;
    public static int clipX2;

    // screen width and height
    public static int screenWidth;
    public static int screenHeight;

    public static int layerMask;

    public static Sprite font;

    public static int stageNumber;
    public static int itemCount;
    public static int bottomBound;
    public static Sprite smallFont;
    public static int playerX;
    public static int playerY;
    public static int spawnX;
    public static int playerFrame;

    // player hit box, filled by computeHitBox
    public static int hitLeft2;
    public static int hitRight2;
    public static int hitTop2;
    public static int hitBottom;

    public static int hitFlags;
    private static Sprite[] sprites;

    // effect records of 8 ints each
    public static int[] drawQueue;
    public static int drawCount;
    public static int drawOffset;

    // effect bounds, filled by computeEffectBounds
    public static int bulletLeft;
    public static int bulletCount;
    public static int bulletTop;
    public static int bulletBottom;

    public static int ui_health;
    public static boolean blinkOn;
    public static int menuIndex;
    public static int menuTop;
    public static int menuLeft;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuCount;
    public static int menuScroll;
    public static int menuSelection;
    public static int menuTimer;
    public static int menuStart;
    public static int menuEnd;

    public static final int[] leftIcons;
    private static final int[] stepDurations;
    private static final int[] holdDurations;
    private static final int[] lagDurations;
    private static final int[] lerpDurations;
    public static final int[] bulletDamage;
    public static final int[] itemValues;
    private static int spriteIdxA;
    private static int spriteIdxB;
    private static int enemyCount;
    private static int eventTimer;
    public static int dialogBaseY;
    public static int dialogX;
    private static int stateTimer;
    private static int flashTimer;
    private static int shakeTimer;
    private static int lastEvent;
    private static int speedTable;
    private static int speedCap;
    public static int moveBase;
    public static int cwCount;
    public static int cxCount;
    private static int swingOffset;
    public static int dialogDirection;
    private static int lastX;
    public static int newGameCode;
    private static int offsetY;
    private static int fixedY;
    // parts on the scene, 8 ints each
    public static int[] dialogEntries;
    public static int drawX;
    public static int advanceCode;
    public static TileMap[] spriteArr;
    public static TileMap[] altSpriteArr;
    public static int ccCount;
    public static int dialogCode;
    public static int enemyIndex;
    public static int cfCount;
    public static int cgCount;
    public static int chCount;
    public static String[] menuLabels;
    public static int ciCount;
    public static int backCode;

    public static boolean audioChecked;

    public static int phase;

    public static int nextScreenAfter;

    public static int fadeMode;

    public static int lineHeight;

    public static int scaleFactor;

    public static int endX;

    // output of computeCurve
    public static int scrollX;
    public static int scrollY;

    private static void handleScene2() {
        // State 18 has no exit of its own in the switch below. It leaves here once
        // lagDurations[difficulty - 1] has passed. difficulty must be at least 1 and within the
        // length of every per-difficulty table.
        if (dialogBaseY == 18 && dialogX >= lagDurations[difficulty - 1]) {
            bottomBound = 22;
            itemCount = 2000;
            swapStates(19);
        }
        updateEffects();
        dialogX += frameTime;
        stateTimer += frameTime;
        flashTimer += frameTime;
        shakeTimer += frameTime;
        ccCount = spriteArr[5].advanceFrame(ccCount, frameTime);
        checkTriggers();
        checkItemHits();
        switch (dialogBaseY) {
            case 0:
                if (dialogX > 6000) {
                    swapStates(1);
                }
                break;
            case 1:
                fixedY = 375 - (interpolate(250 * 0x10000, 250 * 0x10000, dialogX, 1500) >> 16);
                if (dialogX > 1500) {
                    swapStates(2);
                }
                break;
            case 2:
                // Each pass chooses the next attack from whichever of speedTable and speedCap is
                // still above zero, at random when both are. Once both have run out, state 11
                // starts.
                if (dialogX >= eventTimer) {
                    if (speedTable > 0 && speedCap > 0) {
                        swapStates(randomRange(0, 1) == 0 ? 3 : 7);
                    } else if (speedTable > 0) {
                        swapStates(7);
                    } else if (speedCap > 0) {
                        swapStates(3);
                    } else {
                        swapStates(11);
                    }
                }

                break;
            case 3:
                {
                    final int range = 60 + (endX >> 1);
                    final int offset = interpolate(range << 16, (range << 16) * 3 / 4, dialogX, 1000) >> 16;
                    offsetY = (endX >> 1) + dialogDirection * offset;
                    if (dialogX >= 1000) {
                        swapStates(4);
                    }
                }
                break;
            case 4:
                // The x position grows linearly with time in the state. Each entry of leftIcons
                // must be nonzero, since it is the divisor.
                cwCount = moveBase + ((dialogDirection) * (dialogX) * scaleFactor) / (leftIcons[difficulty - 1]);
                offsetY = cwCount + dialogDirection * 60;
                checkBulletHitsA();
                if (dialogX >= swingOffset) {

                    swapStates(6);
                }
                break;
            case 5:
                cwCount = moveBase + ((dialogDirection) * (dialogX) * scaleFactor) / (leftIcons[difficulty - 1]);
                offsetY = cwCount + dialogDirection * -60;

                if (dialogX >= swingOffset) {

                    swapStates(6);
                }
                break;

            case 6:
                {
                    final int range = 60 + (endX >> 1);
                    final int offset = range - (interpolate(range << 16, (range << 16) * 3 / 4, dialogX, 1000) >> 16);
                    offsetY = (endX >> 1) - dialogDirection * offset;
                    if (dialogX >= 1000) {
                        swapStates(2);
                    }
                }
                break;
            case 7:
                // 13107200 is 200 << 16. The shift back by 16 returns whole pixels.
                fixedY = 125 - (interpolate(13107200, 13107200, dialogX, stepDurations[difficulty - 1]) >> 16);
                if (dialogX >= stepDurations[difficulty - 1]) {
                    swapStates(8);
                }
                break;

            case 8:
                {
                    // The same 200 pixel curve as state 7 moves x and y together, with y starting
                    // from -75.
                    final int offset = SNBMidlet.interpolate(13107200,
                            13107200, dialogX,
                            stepDurations[difficulty - 1]) >> 16;
                    cwCount = moveBase + offset;
                    fixedY = -75 + offset;
                }

                checkBulletHitsB();
                if (dialogX >= stepDurations[difficulty - 1]) {
                    bottomBound = 22;
                    itemCount = 2000;
                    triggerFeedback(1);
                    swapStates(9);
                }
                break;
            case 9:
                checkTrigger();
                checkBulletHitsB();
                if (dialogX >= 1000) {
                    swapStates(10);
                }
                break;
            case 10:
                {
                    final int offset = SNBMidlet.interpolate((int) (200 * 0x10000), 0, dialogX, 1000) >> 16;
                    cwCount = moveBase - offset;
                }

                checkBulletHitsB();
                if (dialogX >= 1000) {
                    swapStates(2);
                }
                break;
            case 11:
                {
                    final int offset = interpolate(175 << 16, 175 << 16,
                            dialogX,
                            1000) >> 16;
                    fixedY = 125 + offset;
                }
                if (dialogX >= 1000) {
                    swapStates(12);
                    setTitleText(readStringAt(5));

                }
                break;
            case 12:
                advanceCode = 355
                        - (interpolate(200 * 0x10000, 150 * 0x10000, dialogX, 3000)
                        >> 16);

                if (dialogX >= 3000) {
                    swapStates(13);
                }
                break;
            case 13:
                // The motion spans the first 500 of the state, which then holds until 3000.
                advanceCode = 155
                        + (interpolate(10 * 0x10000, (int) (7.5 * 0x10000),
                                dialogX,
                                500) >> 16);

                if (dialogX >= 3000) {
                    stateTimer = 0;
                    swapStates(25);
                }
                break;
            case 14:
                {
                    // Once holdDurations[difficulty - 1] has passed, the scene falls back to state
                    // 23, but only while bit 256 or bit 128 of dialogCode is clear.
                    if (holdDurations[difficulty - 1] <= flashTimer
                            && ((dialogCode & 256) == 0 || (dialogCode & 128) == 0)) {
                        swapStates(23);
                    } else if (30000 <= stateTimer) {
                        stateTimer = 0;
                        if (countObjects() < 2 && dialogCode != 0) {
                            swapStates(25);
                        }
                    } else if (playerX < drawX && playerX >= (drawX - 70)
                            && (dialogCode & 256) != 0) {
                        newGameCode = 64;
                        swapStates(17);
                    } else if (playerX > drawX && playerX <= (drawX + 70)
                            && (dialogCode & 128) != 0) {
                        newGameCode = 56;
                        swapStates(17);
                    } else {
                        // Slot 72 is part 9's x in 16.16. Adding drawX << 16 gives its screen x
                        // for the comparison with spawnX.
                        int target = dialogEntries[72] + (drawX << 16);
                        int dist = Math.abs(target - spawnX);

                        if (dist >> 16 <= dialogEntries[76] >> 1
                                && dialogCode != 0) {
                            swapStates(15);
                        }
                    }
                }
                break;
            case 15:
                {
                    final int offset = interpolate(175 - (advanceCode + dialogEntries[75]) << 16, 175 - (advanceCode + dialogEntries[75]) << 16,
                            dialogX, lerpDurations[difficulty - 1]) >> 16;
                    dialogEntries[73] = dialogEntries[75] + offset;
                    if (dialogX >= lerpDurations[difficulty - 1]) {
                        triggerFeedback(1);
                        swapStates(16);
                    }
                }
                break;
            case 16:
                {
                    final int offset = interpolate(-(90 * 0x10000), 0, dialogX,
                            1000) >> 16;
                    dialogEntries[73] = dialogEntries[75] + offset;
                    if (dialogX >= 1000) {
                        swapStates(14);
                        shakeTimer = 0;
                        lastEvent = 0;
                    }
                }
                break;
            case 17:
                {
                    // 1920 * 1024 equals 30 << 16, so the arguments are 40 and 30 pixels in 16.16.
                    final int offset = interpolate(40 * 0x10000, 1920 * 1024,
                            dialogX, 400) >> 16;
                    dialogEntries[newGameCode + 1] = dialogEntries[newGameCode + 3] - offset;
                    if (dialogX >= 400) {
                        swapStates(18);
                        // newGameCode / 8 is the part number, 8 or 7, whose sprite is swapped.
                        spriteArr[newGameCode / 8] = altSpriteArr[spriteIdxB];
                    }
                }
                break;
            case 18:
                {
                    final int progress = SNBMidlet.interpolate(50 * 0x10000, 50 * 0x10000,
                            dialogX,
                            lagDurations[difficulty - 1]);
                    dialogEntries[newGameCode + 1] = dialogEntries[newGameCode + 3] + (progress >> 16);
                    // Moves x from its base toward lastX in proportion to how far the 50 pixel
                    // drop has progressed.
                    final int shift = (drawX + (dialogEntries[newGameCode + 2] >> 16)
                            - lastX)
                            * progress / (50 * 0x10000);
                    dialogEntries[newGameCode + 0] = dialogEntries[newGameCode + 2]
                            - (shift << 16);
                }
                break;

            case 19:
                if (dialogX >= 1000) {
                    swapStates(20);
                }
                break;
            case 20:
                {
                    // Part 8 (index 64) arcs out to the left and part 7 to the right, 70 pixels
                    // either way.
                    final int side = newGameCode == 64 ? -(70 * 0x10000) : 70 * 0x10000;
                    computeCurve(dialogEntries[newGameCode + 2], -10, side, 0,
                            (dialogEntries[newGameCode + 2] + side) >> 1, -80, dialogX, 700);
                    // computeCurve leaves its result in scrollX and scrollY.
                    dialogEntries[newGameCode + 0] = scrollX;
                    dialogEntries[newGameCode + 1] = scrollY;
                    // swap the sprite back once, when the halfway point is crossed
                    if (dialogX - frameTime < 350 && dialogX >= 350) {
                        spriteArr[newGameCode / 8] = altSpriteArr[spriteIdxA];
                        dialogEntries[newGameCode + 7] = 0;
                    }
                    if (dialogX >= 700) {
                        swapStates(14);
                    }
                }
                break;
            case 21:
                {
                    final int lift = interpolate(20 * 0x10000, 15 * 0x10000, dialogX, 200);
                    dialogEntries[newGameCode + 1] = dialogEntries[newGameCode + 3] - (lift >> 16);
                    final int sway = interpolate(-5 * 0x10000, -5 * 0x10000 * 3 / 4, dialogX,
                            200);
                    dialogEntries[17] = dialogEntries[19] + (sway >> 16);
                    dialogEntries[49] = dialogEntries[51] + (sway >> 16);
                    dialogEntries[1] = dialogEntries[3] + (sway >> 16);

                    if (dialogX >= 200) {
                        swapStates(22);
                    }
                }
                break;
            case 22:
                {
                    final int range = 300 - (advanceCode + dialogEntries[newGameCode + 1]) << 16;
                    final int drop = interpolate(range, range * 3 / 4,
                            dialogX,
                            400);
                    dialogEntries[newGameCode + 1] = dialogEntries[newGameCode + 3] + (drop >> 16);
                    int i = -15 * 0x10000;
                    if (dialogCode == 0) {
                        i -= cgCount;
                    }
                    final int leftOffset = interpolate(i, i * 3 / 4, dialogX, 400);

                    dialogEntries[17] = dialogEntries[19] - (leftOffset >> 16);
                    dialogEntries[49] = dialogEntries[51] - (leftOffset >> 16);

                    int j = -15 * 0x10000;
                    if (dialogCode == 0) {
                        j -= chCount;
                    }
                    final int rightOffset = interpolate(j, j * 3 / 4, dialogX, 400);
                    dialogEntries[1] = dialogEntries[3] - (rightOffset >> 16);
                    if (dialogX >= 400) {
                        // Puts the part back at y 300, 70 pixels to the side it came from.
                        dialogEntries[newGameCode + 1] = 300;
                        dialogEntries[newGameCode + 0] = newGameCode == 56 ? (70 * 0x10000)
                                : -(70 * 0x10000);

                        swapStates(14);
                    }
                }
                break;
            case 23:
                {
                    final int range = dialogEntries[newGameCode + 3] + 20 << 16;
                    final int rise = interpolate(range, range * 3 / 4, dialogX,
                            1000);
                    dialogEntries[newGameCode + 1] = dialogEntries[newGameCode + 3] - (rise >> 16);

                    int i = -15 * 0x10000;
                    if (dialogCode != (256 + 128)) {
                        i += cgCount;
                    }
                    final int leftOffset = interpolate(i, i * 3 / 4, dialogX, 1000);
                    dialogEntries[17] = dialogEntries[19] + (leftOffset >> 16);
                    dialogEntries[49] = dialogEntries[51] + (leftOffset >> 16);

                    int j = -15 * 0x10000;
                    if (dialogCode != (256 + 128)) {
                        j += chCount;
                    }

                    final int rightOffset = interpolate(j, j * 3 / 4, dialogX, 1000);
                    dialogEntries[1] = dialogEntries[3] + (rightOffset >> 16);
                    if (dialogX >= 1000) {
                        swapStates(24);
                    }
                }
                break;
            case 24:
                {
                    final int lift = interpolate(20 * 0x10000, 15 * 0x10000, dialogX, 300);
                    dialogEntries[newGameCode + 1] = dialogEntries[newGameCode + 3] + (lift >> 16);
                    final int sway = interpolate(-5 * 0x10000, -5 * 0x10000 * 3 / 4, dialogX,
                            300);
                    dialogEntries[17] = dialogEntries[19] - (sway >> 16);
                    dialogEntries[49] = dialogEntries[51] - (sway >> 16);
                    dialogEntries[1] = dialogEntries[3] - (sway >> 16);

                    if (dialogX >= 300) {

                        // Keeps cycling between states 23 and 24 until both bits 256 and 128 of
                        // dialogCode are set.
                        if ((dialogCode & 256) == 0 || (dialogCode & 128) == 0) {
                            swapStates(23);
                        } else {
                            swapStates(14);
                        }
                    }
                }
                break;
            case 25:
                {
                    final int rise = SNBMidlet.interpolate((int) (35 * 0x10000), 35 * 0x10000 * 3 / 4, dialogX,
                            1000) >> 16;
                    dialogEntries[17] = dialogEntries[19] - rise;
                    dialogEntries[1] = dialogEntries[3] - rise;

                    final int middleRise = SNBMidlet.interpolate((int) (27 * 0x10000), 27 * 0x10000 * 3 / 4, dialogX,
                            1000) >> 16;
                    dialogEntries[49] = dialogEntries[51] - middleRise;
                    if (dialogX >= 1000) {
                        swapStates(26);
                    }
                }
                break;
            case 26:
                {
                    final int wobble = computeWobble(6 * 0x10000, dialogX, 333);
                    dialogEntries[16] = dialogEntries[18] + wobble;
                    dialogEntries[48] = dialogEntries[50] + wobble;
                    dialogEntries[0] = dialogEntries[2] + (wobble >> 1);
                    // The wobble runs for 2000 before x is put back on its base.
                    if (dialogX >= 2000) {
                        dialogEntries[16] = dialogEntries[18];
                        dialogEntries[48] = dialogEntries[50];
                        swapStates(27);
                    }
                }
                break;
            case 27:

                {
                    final int rise = SNBMidlet.interpolate((int) (35 * 0x10000), 35 * 0x10000 * 3 / 4, dialogX,
                            1000) >> 16;
                    dialogEntries[17] = dialogEntries[19] + rise;
                    dialogEntries[1] = dialogEntries[3] + rise;

                    final int middleRise = SNBMidlet.interpolate((int) (27 * 0x10000), 27 * 0x10000 * 3 / 4, dialogX,
                            1000) >> 16;
                    dialogEntries[49] = dialogEntries[51] + middleRise;
                    if (dialogX >= 1000) {
                        swapStates(14);
                    }
                }
                break;

            case 28:
                // Picks the start index of a random 8-int part record. The effect then appears at
                // a random spot within that part's width and up to its height above its y.
                int partIndex = randomRange(0, (dialogEntries.length / 8) - 1) * 8;
                int scrx = drawX
                        + (dialogEntries[partIndex + 0] >> 16) + randomRange(-(dialogEntries[partIndex + 4] >> 1),
                                dialogEntries[partIndex + 4] >> 1);

                int scry = advanceCode + (dialogEntries[partIndex + 1] >> 16)
                        + randomRange(-dialogEntries[partIndex + 5], 0);

                addEffect2(2, scrx,
                        scry, 0);

                updateBlinkPhase(dialogX);

                // After 5000 of the end effects the stage starts over with the blink turned on.
                if (dialogX > 5000) {
                    blinkOn = true;
                    beginStage();
                }
                break;

            default:
                break;
        }

        // From state 12 on, and only while dialogCode is nonzero, part 9 bobs in y and slides its
        // x toward the player. The excluded states 15 and 16 set dialogEntries[73] themselves, and
        // state 28 is the end sequence.
        if (dialogBaseY >= 12
                && dialogBaseY != 28
                && dialogCode != 0
                && dialogBaseY != 15
                && dialogBaseY != 16) {
            int gg = computeWobble(8 * 0x10000, shakeTimer, 1000) >> 16;
            dialogEntries[73] = -80 + gg;

            int target = dialogEntries[72] + (drawX << 16);
            int dist = Math.abs(target - spawnX);
            // Both limits are 16.16 fixed point. 2621440 is 40 << 16, and 1966080 is 30 << 16.
            int maxAcc = 2621440;
            int acc = 4181188;
            // speed scales with the distance up to 30 pixels
            if (dist <= 1966080) {
                // The product needs a long: at the 30 pixel limit, 1966080 * 4181188 is about
                // 8.2e12, far past the int range. At 15 pixels (983040) acc comes out at 2090594,
                // half the full value.
                acc = (int) (dist * 4181188L / 1966080L);
            }
            lastEvent = moveTowards(acc, lastEvent, maxAcc);

            // lastEvent is a rate per second. Scaling it by frameTime / 1000 turns it into this
            // frame's move.
            int step = lastEvent * frameTime / 1000;

            if (playerX << 16 < target) {
                // When the gap to the target is smaller than one step, the step is set to the
                // exact gap. The part then lands on the player instead of overshooting.
                if (target - (playerX << 16) < step) {
                    step = (playerX << 16) - target;
                } else {
                    step *= -1;
                }
            } else if ((playerX << 16) > dialogEntries[72]
                    && ((playerX << 16) - target) < step) {
                step = (playerX << 16) - target;
            }
            dialogEntries[72] += step;
        }
        // The old wobble is subtracted before the new one is added, so only the current swing
        // stays on the y values and offsets never pile up from frame to frame. cfCount wraps at
        // 2000, and chCount runs 200 ahead of cgCount so the two sides move out of step.
        if ((dialogBaseY == 14 || dialogBaseY == 15 || dialogBaseY == 16)
                && dialogCode != 0) {
            cfCount = (cfCount + frameTime) % 2000;

            dialogEntries[17] -= cgCount;
            dialogEntries[49] -= cgCount >> 1;
            dialogEntries[1] -= chCount;

            cgCount = computeWobble(1 << 18, cfCount, 1000) >> 16;
            chCount = computeWobble(1 << 18, cfCount + 200,
                    1000) >> 16;
            dialogEntries[17] += cgCount;
            dialogEntries[1] += chCount;
            dialogEntries[49] += cgCount >> 1;
        }

        // These copies run after every state update, so parts 1, 4 and 5 take this frame's
        // position of part 2, and part 3 takes only its y.
        dialogEntries[25] = dialogEntries[17];
        dialogEntries[8] = dialogEntries[16];
        dialogEntries[9] = dialogEntries[17];

        dialogEntries[32] = dialogEntries[16];

        dialogEntries[33] = dialogEntries[17];

        dialogEntries[40] = dialogEntries[16];
        dialogEntries[41] = dialogEntries[17];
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
            int cpWxy1 = cwCount + dialogDirection * -30;
            int cpWyy1 = cwCount + dialogDirection * -25;
            int cpXx1 = cxCount - 20;
            int cpXy1 = cxCount + 0;

            // When dialogDirection is negative, the two x edges come out reversed: -1 gives +30
            // and +25. They are swapped so the overlap test below gets min before max.
            if (cpWxy1 > cpWyy1) {
                final int tempWy = cpWxy1;
                cpWxy1 = cpWyy1;
                cpWyy1 = tempWy;
            }
            if ((bulletLeft <= cpWyy1) && (bulletCount >= cpWxy1)
                    && (bulletTop <= cpXy1) && (bulletBottom >= cpXx1)) {
                final int type = drawQueue[index + 1];
                removeEffect(index, true);

                // type % 3 keeps the index within 0..2 whatever group the effect type is in.
                speedCap -= bulletDamage[type % 3];
                triggerFeedback(2);
                swapStates(5);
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
            int cpXx1 = cxCount - 7;
            int cpXy1 = cxCount + 7;
            int cpWyy1 = cwCount + -90;
            int cpWxy1 = cwCount + 0;

            if ((bulletLeft <= cpXy1) && (bulletCount >= cpXx1)
                    && (bulletTop <= cpWxy1) && (bulletBottom >= cpWyy1)) {
                removeEffect(index, false);
            }

        }

    }

    private static final void checkItemHits() {
        if (dialogBaseY == 28) {
            return;
        }
        int cpWxy1, cpWyy1, cpXx1, cpXy1;
        if (enemyIndex != enemyCount) {
            cpWxy1 = advanceCode
                    + dialogEntries[17] - dialogEntries[21];
            cpWyy1 = drawX
                    + (dialogEntries[16] >> 16) - (dialogEntries[20] >> 1);
            // Bounds of part 2 in screen space; y comes from advanceCode and x from drawX plus the
            // 16.16 x.
            cpXx1 = cpWxy1 + dialogEntries[21] + cpWxy1 + dialogEntries[53];
            cpXy1 = cpWyy1 + dialogEntries[20];
        } else {
            if (dialogBaseY != 19) {
                return;
            }
            // When enemyIndex equals enemyCount, only the part chosen by newGameCode is
            // hit-tested, and only in state 19.
            cpWxy1 = advanceCode + dialogEntries[newGameCode + 1] - dialogEntries[newGameCode + 5];
            cpWyy1 = drawX + (dialogEntries[newGameCode + 0] >> 16) - (dialogEntries[newGameCode + 4] >> 1);
            cpXx1 = cpWxy1 + dialogEntries[newGameCode + 5];
            cpXy1 = cpWyy1 + dialogEntries[newGameCode + 4];
        }
        for (int index = drawQueue.length; (index -= 8) >= 0;) {
            final int kind = drawQueue[index];
            if (kind != 1) {
                continue;
            }
            computeEffectBounds(index);

            if ((bulletLeft <= cpXy1) && (bulletCount >= cpWyy1)
                    && (bulletTop <= cpXx1) && (bulletBottom >= cpWxy1)) {
                final int type = drawQueue[index + 1];
                if (enemyIndex != enemyCount) {

                    // The effect type divided by 3 gives its group. Only effects whose group
                    // matches enemyIndex do damage; the rest are removed without credit.
                    if ((type / 3) != enemyIndex) {
                        removeEffect(index, false);
                        continue;
                    }
                    removeEffect(index, true);

                    // With the group matched above, type - enemyIndex * 3 is the same as type % 3,
                    // so itemValues is read at 0..2.
                    ui_health -= itemValues[type - (enemyIndex * 3)];
                    skipIntro();
                    triggerFeedback(2);
                    if (ui_health <= 0) {
                        swapStates(28);
                        resetObjects();
                        continue;
                    }
                    swapStates(23);
                    continue;

                }
                // When enemyIndex equals enemyCount, only group 2 counts, and a hit sends the
                // scene to state 21.
                if ((type / 3) != 2) {
                    removeEffect(index, false);
                    continue;
                }
                removeEffect(index, true);

                swapStates(21);
            }

        }

    }

    private static void onEvent(final int event) {
        if (dialogBaseY == 28) {
            return;
        }
        // In states 4 and 9 events are handled here and never reach the checks below.
        if (dialogBaseY == 4) {
            if (event == 3) {
                speedCap -= 3;
                triggerFeedback(2);
                swapStates(5);
            }
            return;
        } else if (dialogBaseY == 9) {
            if (event == 1) {
                // Event 1 during state 9 pushes the timer back 2000. State 9 ends at 1000, so each
                // such event keeps it running longer.
                dialogX -= 2000;
            }
            return;
        }
        // Any event other than enemyIndex is ignored while enemyIndex differs from enemyCount. A
        // matching one costs 3 health, and at zero or below the end sequence in state 28 starts.
        if (enemyIndex != enemyCount) {
            if (enemyIndex != event) {
                return;
            }
            ui_health -= 3;
            skipIntro();
            triggerFeedback(2);
            if (ui_health <= 0) {
                swapStates(28);
                resetObjects();
            } else {
                swapStates(23);
            }
            return;
        } else if (dialogBaseY == 19) {
            if (event == 2) {
                swapStates(21);
            }
        }
    }

    private static void checkTrigger() {

        // Nothing is tested when computeHitBox reports no box for the player.
        if (!computeHitBox(1, playerX, playerY)) {
            return;
        }

        int cpWxy1 = cxCount - 7;
        int cpWyy1 = cxCount + 7;
        int cpXx1 = cwCount + -90;
        int cpXy1 = cwCount + 0;

        if ((hitLeft2 <= cpWyy1) && (hitRight2 >= cpWxy1)
                && (hitTop2 <= cpXy1) && (hitBottom >= cpXx1)) {

            // Each hit uses up one speedTable charge. State 2 stops picking state 7 once the
            // charges run out.
            speedTable--;

            triggerFeedback(2);
            handleInput(14, 0);

            swapStates(10);

        }

    }

    private static void checkTriggers() {
        if (dialogBaseY == 28) {
            return;
        }

        if (!computeHitBox(1, playerX, playerY)) {
            return;
        }

        // Parts whose slot 7 is zero are inactive and skipped. A hit counts only on parts 7 and 8
        // and only during state 19.
        for (int entry = 0; entry < dialogEntries.length; entry += 8) {
            if (dialogEntries[entry + 7] == 0) {
                continue;
            }

            int cpWxy1 = advanceCode + dialogEntries[entry + 1]
                    - dialogEntries[entry + 5];

            int cpWyy1 = drawX + (dialogEntries[entry] >> 16)
                    - (dialogEntries[entry + 4] >> 1);
            int cpXx1 = cpWxy1 + dialogEntries[entry + 5];
            int cpXy1 = cpWyy1 + dialogEntries[entry + 4];
            if ((hitLeft2 <= cpXy1)
                    && (hitRight2 >= cpWyy1)
                    && (hitTop2 <= cpXx1)
                    && (hitBottom >= cpWxy1)
                    && (entry / 8 == 7 || entry / 8 == 8)
                    && dialogBaseY == 19) {
                triggerFeedback(2);
                swapStates(21);
            }

        }

    }

    /**
     * Sets the setup menu
     *
     * @throws IOException There is a problem loading the resources.
     */
    private static void enterSetupMenu() throws IOException {

        final Object background = null;

        audioChecked = false;
        setDialogMode(0);
        fadeMode = 1;

        ciCount = 3;

        // Each label gets four ints, and the last of each four is that label's index.
        final int items2[];
        // A levelIndex below 1 gets the three-entry menu; otherwise the five-entry one is shown.
        if (levelIndex < 1) {
            menuLabels = new String[]{
                readStringAt(40),
                readStringAt(41),
                readStringAt(42)
            };

            items2 = new int[]{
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

            items2 = new int[]{
                10, 0, 0, 0,
                10, 0, 0, 1,
                10, 0, 0, 2,
                10, 0, 0, 3,
                10, 0, 0, 4
            };
        }

        initTextList(menuLabels, items2,
                null,
                0,
                0,
                screenWidth, screenHeight - 11,
                1, -1,
                0xff0f0f0f,
                -1,
                0, 0, 3);

        playSound(13);

        setPendingTouch(soundIds[0], -1);
    }

    /**
     * Updates the setup menu and handles the input.
     */
    private static void handleTitleInput() {
        // The flag is set only once no pages remain. The event record is then reset once, with
        // event 0 stored as the starting entry.
        if (!audioChecked) {
            audioChecked = !hasMoreItems();
            if (audioChecked) {
                GameCanvas.resetEvents();
                GameCanvas.recordEvent(0);
            }
        }

        // Confirming moves to the next page while pages remain. On the last page it queues state
        // 6, then 27 or 36 depending on levelIndex.
        if ((GameCanvas.previousEvent == 3) || (GameCanvas.previousEvent == 0)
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
        if (GameCanvas.previousEvent == 4) {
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

}
