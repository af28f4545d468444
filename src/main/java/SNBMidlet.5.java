import java.io.IOException;

public final class SNBMidlet extends GameMidlet {
    public static long speedScale;
    public static int currentScreen2 = -1;
    public static int nextState = -1;
    public static int accumY;
    public static int fntAscent;
    public static int currentLevel = -1;
    public static int[] soundIds;
    public static int pendingIndex = -1;
    public static final byte[] flagBytes;
    public static int bombCount;
    public static byte[] binaryData;
    public static short difficulty;
    public static int inputFlags2;
    public static boolean pauseRequested;
    public static int cameraX;
    public static int cameraY2;
    public static int viewRight;
    public static int viewBottom;
    public static boolean active;
    public static int itemCount;
    public static int bottomBound;
    public static int bonusTimer;
    public static final int[] spriteOffsets;
    public static Sprite currentSprite;
    public static boolean gameOver2;
    private static int cursorX4;
    public static int state2;
    public static int bannerOffset;
    private static int cursorY2;
    public static int backColor;
    public static int holdTimer;
    public static int playerX;
    public static int playerY;
    public static int spawnX;
    public static int bottomLimit;
    public static int spriteCount;
    public static int checkpoint;
    private static int cursorIndex;
    public static int animIndex;
    public static int animTime;
    private static int jumpTriggered;
    private static int comboIndex;
    private static int comboOffset;
    public static int selectedSlot;
    private static boolean ducking;
    private static int hitCount2;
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
    public static boolean hideSprite;
    public static int animTime2;
    public static boolean hasReward;
    public static boolean autoJump;
    public static int[] frameOrder;
    private static TileMap[] frames;
    private static Sprite[] images;
    public static int ballTimer;
    public static int eventCount;
    public static int[][] frameIds;
    public static int[][] levelData;
    public static int[] imageIds;
    public static int hiddenCount;
    public static int[] buttonData;
    public static int hitLeft;
    public static int hitRight;
    public static int hitTop;
    public static int hitBottom;
    public static int columnCount;
    public static boolean actionPressed;
    public static int extraCount;
    public static final int[] leftIcons;
    public static final int[] rightIcons;
    public static final int[] upIcons;
    public static final int[] downIcons;
    public static final int[] specialIcons;
    public static int bonusPoints;
    public static int dialogX;
    public static int dialogBaseY;
    public static int cwCount;
    public static int cxCount;
    public static int dialogDirection;
    public static int[] dialogEntries;
    public static int drawX;
    public static int advanceCode;
    public static int inputFlags;
    public static int inputHeld;
    public static int scaleFactor;
    public static int badgeFrame;

    private static void updateState() {
        if (alarmCount > 0) {
            runPendingAction();
        }
        switch (state2) {
            case 0:
            case 1:
            case 2:
                return;
            case 3:
                if (checkpoint >= 0) {
                    setState2(2);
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
                if (checkpoint >= 0) {
                    setState2(2);
                    return;
                }
                break;
            case 6:
                if ((animTime & 3) == 0) {
                    setState2(0);
                    spriteCount = 0;
                    return;
                }
                if (jumpTriggered == 0) {
                    // the upper 16 bits of animTime hold the elapsed time
                    if (((animTime & 0xFFFF0000) >>> 0x10) >= 400) {
                        spriteCount = 6055522;
                        spriteCount *= backColor;
                        checkpoint = 1441792;
                        jumpTriggered = 1;
                    }
                    return;
                }
                break;
            case 7:
                if (cursorY2 == 4) {
                    boost -= speedScale * 0x4B0000L >> 0x10;
                    if (boost < 0) {
                        boost = 0;
                        handleInput(13, 0);
                    }
                }
                if ((animTime & 3) == 0) {
                    setState2(cursorY2);
                    return;
                }
                if (!ducking && ((animTime & 0xFFFF0000) >>> 0x10) >= 200) {
                    spawnAttack(comboIndex * 3 + comboOffset, spawnX, bottomLimit, backColor);
                    ducking = true;
                    return;
                }
                break;
            case 8:
                if (cursorY2 == 4) {
                    boost -= speedScale * 0x4B0000L >> 0x10;
                    if (boost < 0) {
                        boost = 0;
                        handleInput(13, 0);
                    }
                }
                if ((animTime & 3) == 0 && hitCount2 == 3) {
                    hitCount2 = 0;
                    setState2(18);
                    return;
                }
                if (!ducking) {
                    if (hitCount2 == 0 && ((animTime & 0xFFFF0000) >>> 0x10) > 200) {
                        spawnAttack(comboIndex * 3 + comboOffset, spawnX, bottomLimit, backColor);
                        hitCount2++;
                        return;
                    }
                    if (hitCount2 > 0 && hitCount2 < 3 && (((animTime & 0xFFFF0000) >>> 0x10) - 200) / 400 > hitCount2 - 1) {
                        spawnAttack(comboIndex * 3 + comboOffset, spawnX, bottomLimit, backColor);
                        hitCount2++;
                        return;
                    }
                }
                break;
            case 9:
                updateIntro();
                return;
            case 10:
                updateMenu2();
                return;
            case 11:
                updateEnd();
                return;
            case 12:
                if ((animTime & 3) == 0) {
                    setState2(3);
                    return;
                }
                break;
            case 13:
                if (bannerOffset >= 1500) {
                    if (bonusCount > 0) {
                        inputFlags2 = 260;
                        resetStage();
                        holdTimer = 2000;
                        return;
                    }
                    gameOver2 = true;
                    return;
                }
                break;
            case 14:
                switch (cursorX4) {
                    case 0:
                        playEffect(0, playerX, playerY - 13, 0);
                        addTimer(400);
                        cursorX4 = 1;
                        return;
                    case 1:
                        if ((animTime & 3) == 0) {
                            cursorX4 = 2;
                            return;
                        }
                        break;
                    case 2:
                        if (bannerOffset > 1000)
                            gameOver2 = true;
                        break;
                    default:
                        break;
                }
                return;
            case 15:
                if (getEntityState(actionId2) == 0) {
                    addTimer(0);
                    setState2(16);
                    animTime2 = 0;
                    return;
                }
                break;
            case 16:
                {
                    int delta;
                    animTime2 += frameDelta;
                    delta = interpolate(anchorX3 - startX << 16, anchorX3 - startX >> 1 << 16, animTime2, targetX);
                    spawnX = (startX << 16) + delta;
                    playerX = spawnX >> 16;
                    delta = interpolate(anchorY3 - startY << 16, anchorY3 - startY >> 1 << 16, animTime2, targetX);
                    bottomLimit = (startY << 16) + delta;
                    playerY = bottomLimit >> 16;
                    if (animTime2 >= targetX) {
                        hideSprite = true;
                        spriteCount = 0;
                        actionId2 = addEffect(16, playerX, bottomLimit >> 16, 2, badgeFrame, 1, 0xFFFFFF, 0x77EEFF, 0x55CCFF, -1);
                        setState2(17);
                        return;
                    }
                    break;
                }
            case 17:
                if (getEntityState(actionId2) == 0) {
                    addTimer(0);
                    setState2(0);
                    return;
                }
                break;
            case 18:
                if (checkpoint == 0) {
                    animIndex = 14;
                } else if (checkpoint > 0) {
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
                    setState2(18);
                break;
            default:
                break;
        }
    }

    private static void processInput() {
        int keyState = inputHeld;
        int keyPressed = inputFlags;
        if (!levelDone) {
            if ((keyState & 0x2020) != 0) {
                handleInput(0, -1);
                handleInput(1, -1);
            } else if ((keyState & 0x4080) != 0) {
                handleInput(0, 1);
                handleInput(1, 1);
            } else if ((keyState & 4) != 0 || ((keyState & 0xA000) == 0xA000)) {
                handleInput(1, -1);
            } else if ((keyState & 0x10) != 0 || ((keyState & 0xC000) == 0xC000)) {
                handleInput(1, 1);
            }
        }
        if (state2 == 1 && (keyState & 0x60A0) == 0) {
            setState2(0);
            spriteCount = 0;
        }
        if ((keyPressed & 4) != 0 && (keyState & 0x1E000) == 0 || ((keyPressed & 0xA000) == 0xA000)) {
            handleInput(5, -1);
            handleInput(6, -1);
        } else if ((keyPressed & 0x10) != 0 && (keyState & 0x1E000) == 0 || ((keyPressed & 0xC000) == 0xC000)) {
            handleInput(5, 1);
            handleInput(6, 1);
        } else if ((keyPressed & 8) != 0 && (keyState & 0x1E000) == 0 || (keyPressed & 0x8000) != 0) {
            handleInput(5, 0);
            handleInput(6, 0);
        }
        if ((keyPressed & 0x100) != 0 || ((keyPressed & 0x12000) == 0x12000)) {
            handleInput(7, -1);
            handleInput(8, -1);
        } else if ((keyPressed & 0x400) != 0 || ((keyPressed & 0x14000) == 0x14000)) {
            handleInput(7, 1);
            handleInput(8, 1);
        } else if ((keyPressed & 0x10200) != 0) {
            handleInput(7, 0);
        }
        if ((keyPressed & 0x20040) != 0) {
            autoJump = false;
            handleInput(9, 0);
        }
        if ((keyPressed & 2) != 0 && isMenuActive()) {
            autoJump = true;
            alarmCount = 1;
            handleInput(9, 0);
        }
        if ((keyPressed & 0x800) != 0) {
            cycleSelection(1);
        }
    }

    private static void checkCollisions(int playerLeft, int playerRight) {
        computeHitBox(2, playerX, playerY);
        int playerMask = scanBox(hitLeft2, hitRight2, hitTop2, hitBottom2);
        // each platform takes 11 ints: two ends of 5 ints each, then the slide duration
        int i = buttonData.length - 11;
        while (i >= 0) {
            for (int s = 0; s < 2; s++) {
                if ((playerMask & buttonData[i + s * 5 + 2]) == 0) {
                    buttonData[i + s * 5 + 3] = 0;
                } else {
                    setHitBox(i, s, 0);
                    if (hitLeft <= viewRight && hitRight >= cameraX && hitTop <= viewBottom && hitBottom >= cameraY2) {
                        setHitBox(i, s, 1);
                        if (hitLeft <= hitRight2 && hitRight >= hitLeft2 && hitTop <= hitBottom2 && hitBottom >= hitTop2 && state2 != 3 && (state2 != 2 || playerRight <= hitTop) && (state2 != 4 || playerRight <= hitTop) && (hideSprite || state2 == 2 || state2 == 4)) {
                            computeHitBox(2, playerLeft, playerY);
                            if (hitLeft <= hitRight2 && hitRight >= hitLeft2) {
                                computeHitBox(2, playerX, playerY);
                                hideSprite = true;
                                checkpoint = 0;
                                handleInput(2, 0);
                                bottomLimit = hitTop - 0 << 16;
                                playerY = bottomLimit + 0x8000 >> 16;
                                int surfaceX = buttonData[i + s * 5 + 0];
                                if (i != dragIndex && (hideSprite && (surfaceX - playerX) * (surfaceX - playerLeft) <= 0 || Math.abs(surfaceX - playerX) <= 2)) {
                                    startX = playerX;
                                    startY = hitBottom2 - 0;
                                    int dragPart = s == 0 ? 1 : 0;
                                    setHitBox(i, dragPart, 1);
                                    anchorX3 = buttonData[i + dragPart * 5 + 0];
                                    anchorY3 = hitTop + 2;
                                    dragIndex = i;
                                    setState2(15);
                                    targetX = buttonData[i + 10];
                                    actionId2 = addEffect(16, surfaceX, bottomLimit >> 16, 2, badgeFrame, 1, 0xFFFFFF, 0x77EEFF, 0x55CCFF, -1);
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
            int result = sweepX(deltaX > 0 ? hitRight2 : hitLeft2, hitTop2, hitBottom2, deltaX, 37);
            if ((result & 4) != 0)
                applyDamage(spriteOffsets[difficulty - 1], 0);
            if ((result & 33) != 0) {
                playerX += bonusTimer;
                spawnX = playerX << 16;
                handleInput(10, backColor);
            }
        }
        if (hideSprite)
            return;
        int deltaY = playerY - oldY;
        int adjY = deltaY == 0 ? playerY + 1 : playerY;
        computeHitBox(0, playerX, adjY);
        boolean landed = false;
        int bodyResult = sweepY(deltaY >= 0 ? hitBottom2 : hitTop2, hitLeft2, hitRight2, deltaY, 47);
        if ((bodyResult & 35) != 0) {
            boolean shouldUpdatePos = true;
            int correction = deltaY == 0 ? 0 : bonusTimer;
            if ((bodyResult & 2) != 0) {
                shouldUpdatePos = false;
                if (deltaY >= 0) {
                    computeHitBox(0, playerX, oldY);
                    int groundResult = sweepY(hitBottom2, hitLeft2, hitRight2, deltaY, 2);
                    if (groundResult == 0)
                        shouldUpdatePos = true;
                }
            }
            if (shouldUpdatePos) {
                playerY += correction;
                bottomLimit = playerY << 16;
                if (state2 != 5)
                    checkpoint = 0;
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

    private static void moveToward(int targetX, int targetY) {
        int diffX = playerX - targetX;
        int direction = playerX > targetX ? 1 : -1;
        if (diffX != 0) {
            computeHitBox(3, playerX, targetY);
            int prevResult = 0;
            while (true) {
                if (diffX == 0)
                    break;
                // move in steps of at most 22 pixels
                int step = 22 > direction * diffX ? diffX : direction * 22;
                int newDelta = step + prevResult;
                int result = sweepX(diffX > 0 ? hitRight2 - diffX + newDelta : hitLeft2 - diffX + newDelta, hitTop2, hitBottom2, diffX, 45);
                if ((result & 8) != 0)
                    applyDamage(spriteOffsets[difficulty - 1], 0);
                if ((result & 4) != 0) {
                    computeHitBox(4, playerX, targetY);
                    int result2 = sweepX(diffX > 0 ? hitRight2 : hitLeft2, hitTop2, hitBottom2, diffX, 37);
                    if ((result2 & 4) != 0)
                        applyDamage(spriteOffsets[difficulty - 1], 0);
                }
                if ((result & 33) != 0) {
                    playerX = targetX + newDelta + bonusTimer;
                    spawnX = playerX << 16;
                    diffX = 0;
                } else {
                    prevResult = newDelta;
                    diffX -= step;
                }
            }
        }
        int diffY = playerY - targetY;
        if (diffY != 0) {
            computeHitBox(3, playerX, playerY);
            if (hitTop2 < 0) {
                playerY = 30;
                computeHitBox(3, playerX, playerY);
            }
            int result = sweepY(diffY > 0 ? hitBottom2 : hitTop2, hitLeft2, hitRight2, diffY, 45);
            if ((result & 4) != 0) {
                computeHitBox(4, playerX, targetY);
                int result2 = sweepY(diffY > 0 ? hitBottom2 : hitTop2, hitLeft2, hitRight2, diffY, 37);
                if ((result2 & 4) != 0)
                    applyDamage(spriteOffsets[difficulty - 1], 0);
            }
            if ((result & 8) != 0)
                applyDamage(spriteOffsets[difficulty - 1], 0);
            if ((result & 33) != 0) {
                playerY += bonusTimer;
                bottomLimit = playerY << 16;
                checkpoint = 0;
            }
        }
    }

    private static void resolveWallHit(int newX, int oldX) {
        if (holdTimer <= 0 && state2 != 14 && bonusPoints != 28) {
            if (bonusPoints < 12) {
                if (bonusPoints == 10 || bonusPoints == 9 || bonusPoints == 8) {
                    int bLeft = cxCount - 7;
                    int bRight = cxCount + 7;
                    int bTop = cwCount - 90;
                    int result = checkOverlap(newX, oldX, bRight, bLeft, cwCount + 0, bTop);
                    if (result == 0)
                        return;
                    boolean wide = result == 2;
                    int centerX = bLeft + bRight >> 1;
                    if (bonusPoints == 8 || wide) {
                        applyDamage(upIcons[difficulty - 1], spawnX - centerX);
                    } else if (newX > centerX) {
                        playerX = bRight + 8 + 1;
                    } else {
                        playerX = bLeft - 8 - 1;
                    }
                } else if (bonusPoints == 4) {
                    int bLeft = cxCount - 20;
                    int bRight = cxCount + 0;
                    int bTop = dialogBaseY + dialogDirection * (dialogX - frameDelta) * scaleFactor / leftIcons[difficulty - 1];
                    int bL;
                    int bR;
                    if (dialogDirection > 0) {
                        bR = cwCount - 25;
                        bL = bTop - 30;
                    } else {
                        bR = bTop - -25;
                        bL = cwCount - -30;
                    }
                    int result = checkOverlap(newX, oldX, bR, bL, bRight, bLeft);
                    if (result == 0)
                        return;
                    applyDamage(rightIcons[difficulty - 1], spawnX - (bL + bR >> 1));
                }
            } else {
                // each entry takes 8 ints
                for (int i = 0; i < dialogEntries.length; i += 8) {
                    if (dialogEntries[i + 7] == 0)
                        continue;
                    int entryT = advanceCode + dialogEntries[i + 1] - dialogEntries[i + 5];
                    int cx = drawX + (dialogEntries[i + 0] >> 16);
                    int entryL = cx - (dialogEntries[i + 4] >> 1);
                    int entryB = entryT + dialogEntries[i + 5];
                    int result = checkOverlap(newX, oldX, entryL + dialogEntries[i + 4], entryL, entryB, entryT);
                    if (result == 0)
                        continue;
                    if (bonusPoints == 18) {
                        applyDamage(downIcons[difficulty - 1], spawnX - entryL + (dialogEntries[i + 4] >> 1));
                    } else if (bonusPoints != 15 && bonusPoints != 15 || i != 72) {
                        if (newX > cx) {
                            playerX = entryL + dialogEntries[i + 4] + 8 + 1;
                        } else {
                            playerX = entryL - 8 - 1;
                        }
                    } else {
                        applyDamage(specialIcons[difficulty - 1], spawnX - entryL + (dialogEntries[i + 4] >> 1));
                    }
                }
            }
            spawnX = playerX << 16;
        }
    }

    // 0: no overlap, 1: overlap only at the current position, 2: overlap also at the given position
    private static int checkOverlap(int newX, int oldX, int right, int left, int bottom, int top) {
        computeHitBox(0, playerX, playerY);
        if (hitLeft2 <= right && hitRight2 >= left && hitTop2 <= bottom && hitBottom2 >= top) {
            computeHitBox(0, newX, oldX);
            if (hitLeft2 <= right && hitRight2 >= left && hitTop2 <= bottom && hitBottom2 >= top)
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
        int particleColor = 0xFFFFFF;
        int enemyColor = 0xFFEE66;
        int spriteColors = 0xFFCC33;
        int x = randomRange(cameraX, viewRight);
        drawSegment(x, viewBottom, cameraY2, 3, 32, true);
        actionId2 = addEffect(2, x, bonusTimer, 2, badgeFrame, 1, particleColor, enemyColor, spriteColors, 3);
    }

    private static void spawnItem() {
        int x = playerX;
        int y = viewBottom;
        actionId2 = addEffect(4, x, y, 2, badgeFrame, 1, 0xFFFFFF, 0xFF8811, 0xEE3300, 0);
        addEffect(8, x, y, 2, badgeFrame, 1, 0xFFFFFF, 0xFF8811, 0xEE3300, 0);
    }

    private static boolean isMenuActive() {
        int s = selectedSlot < 0 ? 0 : (flags >>> 20) & 3;
        return s != 0;
    }

    private static void updateIntro() {
        int reason = 0;
        cursorIndex = reason;
        if (getLevelFlags() == 2 || checkpoint < 0) {
            if (getLevelFlags() != 2) {
                return;
            }
        }
        if (autoJump) {
            if (boost < 0x15e0000) {
                if (getLevelFlags() != 2) {
                    spriteCount = 0;
                    setState2(2);
                } else {
                    spriteCount = animFrame;
                    setState2(18);
                }
                stopMenu();
                levelDone = false;
                return;
            }
            boost -= 0x15e0000;
        }
        autoJump = false;
        attempts = 0;
        switch (keyState) {
            case 0:
                spawnItem();
                break;
            case 1:
                actionId2 = findObjectsAt(keyState);
                if (actionId2 == -1) {
                    actionId2 = addEffect(2, 0, cameraY2 - 5, 2, badgeFrame, 1, 0xFFFFFF, 0x77EEFF, 0x55CCFF, 1);
                }
                setState2(10);
                return;
            case 2:
                slideMenuIn();
                if (hasReward) {
                    setState2(11);
                    return;
                }
                break;
            case 3:
                spawnEnemy();
                break;
            default:
                return;
        }
        setState2(10);
    }

    private static void updateMenu2() {
        switch (keyState) {
            case 0:
                if (getEntityHealth(actionId2) >= 400) {
                    attempts++;
                    if (attempts < 4) {
                        spawnItem();
                        break;
                    }
                    if (getEntityState(actionId2) == 0) {
                        addTimer(0);
                        stopMenu();
                        if (getLevelFlags() != 2) {
                            spriteCount = 0;
                            setState2(2);
                        } else {
                            spriteCount = animFrame;
                            setState2(18);
                        }
                        resetSelection();
                    }
                }
                break;
            case 1:
                if (getEntityState(actionId2) == 0) {
                    stopMenu();
                    if (getLevelFlags() != 2) {
                        spriteCount = 0;
                        setState2(2);
                    } else {
                        spriteCount = animFrame;
                        setState2(18);
                    }
                    resetSelection();
                }
                break;
            case 2:
                if (columnCount == 1 && actionPressed)
                    slideMenuOut();
                else if (columnCount == 2 && actionPressed) {
                    stopMenu();
                    itemCount = 2000;
                    bottomBound = 22;
                    addTimer(0);
                    if (getLevelFlags() != 2) {
                        if (hasReward) {
                            spriteCount = 0;
                            setState2(0);
                        } else {
                            spriteCount = 0;
                            setState2(2);
                        }
                    } else {
                        spriteCount = animFrame;
                        setState2(18);
                    }
                    resetSelection();
                }
                break;
            case 3:
                if (getEntityState(actionId2) == 0) {
                    addTimer(0);
                    attempts++;
                    if (attempts < 6) {
                        spawnEnemy();
                        break;
                    }
                    stopMenu();
                    if (getLevelFlags() != 2) {
                        spriteCount = 0;
                        setState2(2);
                    } else {
                        spriteCount = animFrame;
                        setState2(18);
                    }
                    resetSelection();
                }
                break;
            default:
                break;
        }
        cursorIndex = 0;
    }

    private static void updateEnd() {
        cursorIndex = 0;
        if (getLevelFlags() != 2) {
            return;
        }
        switch (keyState) {
            case 0:
            case 1:
            case 3:
                spriteCount = animFrame;
                if (keyState != 1) {
                    resetSelection();
                }
                setState2(18);
                break;
            case 2:
                setState2(10);
                break;
            default:
                break;
        }
    }

    private static void loadLevel() throws IOException {
        initTables();
        frames = new TileMap[frameIds.length * 4];
        images = new Sprite[imageIds.length];
        ballTimer = 0;
        eventCount = 0;
        for (int i = 0; i < binaryData.length; i++) {
            int t = binaryData[i] - 0;
            if (t < 0 || t >= 9)
                continue;
            ballTimer++;
            if (images[t] == null) {
                int id = imageIds[t];
                images[t] = loadSprite(id, null, null, false, true);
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
        if (getLevelFlags() == 512 && images[8] == null) {
            int id = imageIds[8];
            images[8] = loadSprite(id, null, null, false, true);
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
        frameOrder = new int[19 * ballTimer];
        frameOrder = new int[19 * ballTimer];
    }
}
