import java.io.DataInputStream;
import java.io.IOException;

/**
 * All state is static. Path-following objects keep 19-int records in frameOrder and are swapped in
 * and out of the working statics by restoreState and saveState. Effects keep 8-int records in
 * drawQueue.
 */
public final class SNBMidlet extends GameMidlet {

    public static long lastTickTime;

    public static long speedScale;

    public static int currentScreen2 = -1;

    public static int cursorIndex = -1;

    public static final int[] levelFlags = {1, 0x400, 1, 2, 0x400, 1, 2, 0x400, 1, 2, 1, 0x400, 2, 1, 512};

    private static DataInputStream dataStream;

    public static int loadStep;

    public static int lastEvent2;

    public static int currentLevel;

    public static byte[] levelBytes;

    public static short[][] pathPoints;

    public static byte[] binaryData;

    public static int levelIndex;

    public static int cameraY;

    public static short difficulty;

    public static int meterFill;

    public static int cameraX;

    public static int cameraY2;

    public static int viewRight;

    public static int viewBottom;

    public static int layerMask;

    public static int stepsLeft2;

    public static int playerX;

    public static int playerY;

    public static int attackX;

    public static int hitMinX;

    public static int hitMaxX;

    public static int hitMinY;

    public static int hitMaxY;

    public static int animFrame;

    public static int playerShake;

    public static int bonus;

    public static int bumpTargetX;

    public static int bumpTimer;

    public static int itemsCollected;

    public static final int[] angleTable;

    public static final int[] frameTable;

    public static int[] frameOrder;

    private static TileMap[] frames;

    private static Sprite[] images;

    private static int objectState;

    private static int stateTimer;

    private static int frameIndex2;

    private static int animIndex2;

    private static int moveDirection;

    public static int anchorX;

    private static int posY2;

    private static int idleTime;

    private static int pathIndex;

    private static int pathStep;

    public static int stepsLeft;

    public static int stunTimer;

    private static int typeIndex;

    private static short[] currentPath;

    private static int flags2;

    private static int pixelX;

    private static int pixelY;

    private static boolean singlePoint;

    public static int boundLeft;

    public static int boundRight;

    public static int boundTop;

    public static int boundBottom;

    public static int eventCount;

    private static final short[] rectTable;

    private static int[] stepTable;

    private static final int[] typeFlags;

    private static final byte[] facingTable;

    private static int[] durationTable;

    public static int[] drawQueue;

    public static int effectCount;

    public static int effectCenterX;

    public static int effectY;

    public static int bulletLeft;

    public static int bulletCount;

    public static int bulletTop;

    public static int bulletBottom;

    private static Sprite atlas;

    private static final int[] effectSpeeds;

    private static final int[] effectFrames;

    private static final byte[] effectRadius;

    private static TileMap[] effectSprites;

    private static int effectCursor2;

    public static int badgeFrame;

    // Each object is a record of 19 ints in frameOrder; state 4 marks a free slot.
    private static void addObject(int type, int index) {
        // Types outside 0..8 add nothing, since the per-type tables cover only nine types.
        if (type < 0 || type >= 9) {
            return;
        }
        // Reuses the first free slot, or else grows the array by one record.
        int slot = -1;
        for (int k = 0; k < frameOrder.length; k += 19) {
            if (frameOrder[k + 0] == 4) {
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
        short[] pts;
        int length = (pts = pathPoints[index]).length;
        short tmpX;
        // Points are flat x,y pairs, and at least one pair is required. The box starts from the
        // last pair and the scan walks backward two at a time.
        short tmpY = pts[--length];
        short minX = tmpX = pts[--length];
        short maxX = tmpX;
        short minY = tmpY;
        short maxY = tmpY;
        while (length > 0) {
            short valueY = pts[--length];
            short valueX;
            if ((valueX = pts[--length]) < minX) {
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
        frameOrder[slot++] = getTableValue(0, 0);
        frameOrder[slot++] = 0;
        frameOrder[slot++] = type;
        frameOrder[slot++] = index;
        frameOrder[slot++] = packBounds(left, right, top, bottom);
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
        for (int index = 0; index < binaryData.length; ++index) {
            short[] pts = pathPoints[index];
            if ((typeIndex = binaryData[index]) < 0 || typeIndex >= 9) {
                continue;
            }
            int length = pts.length;
            short tmpX;
            short tmpY = pts[--length];
            short minX = tmpX = pts[--length];
            short maxX = tmpX;
            short minY = tmpY;
            short maxY = tmpY;
            while (length > 0) {
                short valueY = pts[--length];
                short valueX;
                if ((valueX = pts[--length]) < minX) {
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
            // typeIndex was set by the loop test above, so this looks up the starting stepsLeft
            // for this entry's type.
            frameOrder[out++] = getTableValue(0, 0);
            frameOrder[out++] = 0;
            frameOrder[out++] = typeIndex;
            frameOrder[out++] = index;
            frameOrder[out++] = packBounds(left, right, top, bottom);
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
        int x1 = rectTable[base++];
        int y1 = rectTable[base++];
        int x2 = rectTable[base++];
        int y2 = rectTable[base];
        // Mirror the box horizontally when facing left.
        if (moveDirection < 0) {
            // Left and right swap and negate, e.g. offsets -10..4 become -4..10.
            int tmp = x1;
            x1 = -y1;
            y1 = -tmp;
        }
        boundLeft = x1 + pixelX;
        boundRight = y1 + pixelX;
        boundTop = x2 + pixelY;
        boundBottom = y2 + pixelY;
        return true;
    }

    /**
     * Must follow every restoreState whose changes should persist, or they are discarded when the
     * next record is loaded.
     */
    private static void saveState(int offset) {
        frameOrder[offset++] = objectState;
        frameOrder[offset++] = stateTimer;
        frameOrder[offset++] = frameIndex2;
        frameOrder[offset++] = animIndex2;
        frameOrder[offset++] = moveDirection;
        frameOrder[offset++] = anchorX;
        frameOrder[offset++] = posY2;
        frameOrder[offset++] = idleTime;
        frameOrder[offset++] = pathIndex;
        frameOrder[offset++] = pathStep;
        frameOrder[offset++] = stepsLeft;
        frameOrder[offset] = stunTimer;
    }

    /**
     * Loads one record into the working statics. Fields 0-11 are mutable state, 12 the type, 13 an
     * index into pathPoints and 14 the layer flags. saveState writes back only the first 12, so a
     * change to type, path or flags made while a record is loaded is lost.
     */
    private static void restoreState(int offset) {
        objectState = frameOrder[offset++];
        stateTimer = frameOrder[offset++];
        frameIndex2 = frameOrder[offset++];
        animIndex2 = frameOrder[offset++];
        moveDirection = frameOrder[offset++];
        anchorX = frameOrder[offset++];
        posY2 = frameOrder[offset++];
        idleTime = frameOrder[offset++];
        pathIndex = frameOrder[offset++];
        pathStep = frameOrder[offset++];
        stepsLeft = frameOrder[offset++];
        stunTimer = frameOrder[offset++];
        typeIndex = frameOrder[offset++];
        currentPath = pathPoints[frameOrder[offset++]];
        flags2 = frameOrder[offset];
        // Positions are 16.16 fixed point; adding 32768 rounds to the nearest pixel, e.g. 0x18000
        // (1.5) gives 2.
        pixelX = (anchorX + 32768) >> 16;
        pixelY = (posY2 + 32768) >> 16;
        singlePoint = currentPath.length == 2;
    }

    /**
     * durationTable has four ints per type: starting stepsLeft, a code whose value >> 2 is
     * compared in kinds 2 and 4, and values for states 1 and 2.
     */
    private static int getTableValue(int kind, int arg) {
        int type = typeIndex;
        int base = type << 2;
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
                    value = stepsLeft;
                } else {
                    value = 3276800;
                }
                break;
            case 2:
                int index;
                // Integer division groups arguments by three.
                if ((arg / 3) == (index = durationTable[base + 1]) >> 2) {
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
                if (arg == (index = durationTable[base + 1]) >> 2) {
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
    private static void setState3(int state) {
        if (state == 4) {
            eventCount++;
        }
        objectState = state;
        stateTimer = 0;
        frameIndex2 = 1;
        if (state >= 1 && state <= 3) {
            animIndex2 = (typeIndex << 2) + (state - 1);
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
                    setState3(2);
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
                        setState3(1);
                    }
                } else if (flagsType == 3) {
                    setState3(1);
                }
                break;
        }
    }

    /**
     * dir is the knockback sign (anchorX - attackX in findObjectsAt) and amount the damage. While
     * stunned, hits are absorbed until stepsLeft runs out, which also ends the stun.
     */
    private static void consumeFuel(int dir, int amount) {
        if (amount > 0) {
            if (objectState == 1 || objectState == 2 || objectState == 3) {
                stepsLeft -= amount;
                if (stunTimer > 0) {
                    if (stepsLeft > 0) {
                        return;
                    }
                    stunTimer = 0;
                }
                // Each hit restarts the hurt state, so the 400 ms removal countdown in tickObject
                // starts over.
                setState3(3);
                if (dir != 0) {
                    int next;
                    if (dir * moveDirection > 0 && !atPathEnd()) {
                        if ((next = pathIndex + pathStep) < 0) {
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
        if (stepsLeft <= 0) {
            addEffect2(0, boundLeft + (boundRight - boundLeft) / 2, boundTop + (boundBottom - boundTop) / 2, 0);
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
                    frameIndex2 = frames[animIndex2].resolveIndex(frameIndex2, frameDelta);
                    // In state 1, an overlap between box 2 and the player's box makes the object
                    // steer toward the player.
                    if (objectState == 1 && computeRect(2) && boundLeft <= hitMaxX && boundRight >= hitMinX && boundTop <= hitMaxY && boundBottom >= hitMinY) {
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
        int kind;
        int length = frameOrder.length;
        while ((length -= 19) >= 0) {
            if ((kind = frameOrder[length]) != 4 && kind != 0) {
                restoreState(length);
                drawMarker(pixelX, pixelY);
                if ((flags2 & layerMask) == 0) {
                    continue;
                }
                computeRect(0);
                if (boundLeft <= viewRight && boundRight >= cameraX && boundTop <= viewBottom && boundBottom >= cameraY2) {
                    int flip;
                    byte scale = facingTable[typeIndex];
                    frames[animIndex2].drawLayer(frameIndex2, images[typeIndex], pixelX - cameraX, pixelY - cameraY2, (flip = scale * moveDirection) < 0 ? 4 : 0);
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
            setState3(4);
            saveState(length);
        }
    }

    /**
     * xHit 1 stuns every visible object on the current layer for 5000 and collects its record
     * offset and bounds, five ints each; the array has room for every slot. Other values deal
     * getTableValue(4, xHit) damage. Returns the last badge effect, or -1.
     */
    private static int findObjectsAt(int xHit) {
        int length = frameOrder.length;
        int result = -1;
        int[] found = new int[(frameOrder.length / 19) * 5];
        int count = 0;
        int kind;
        while ((length -= 19) >= 0) {
            if ((kind = frameOrder[length]) == 4 || kind == 0) {
                continue;
            }
            restoreState(length);
            if ((flags2 & layerMask) == 0) continue;
            computeRect(0);
            if (boundLeft <= viewRight && boundRight >= cameraX && boundTop <= viewBottom && boundBottom >= cameraY2) {

                int base;
                if (xHit == 1) {
                    stunTimer = 5000;
                    found[(base = count * 5) + 0] = length;
                    found[base + 1] = boundLeft;
                    found[base + 2] = boundRight;
                    found[base + 3] = boundTop;
                    found[base + 4] = boundBottom;
                    ++count;
                    // The badge sits half the box height above pixelY.
                    result = addEffect(2, pixelX, pixelY - ((boundBottom - boundTop) >> 1), 2, badgeFrame,
                            1, 0xFFFFFF, 0x77EEFF, 0x55CCFF, 1);
                } else {
                    int tableValue = getTableValue(4, xHit);
                    consumeFuel(anchorX - attackX, tableValue);
                }
                saveState(length);
            }
        }
        // Called even when count is 0.
        loadParticles(count, found);
        return result;
    }

    /**
     * Fields 15-18 hold the left, right, top and bottom computed at creation. Whatever the local
     * names say, the test is left <= viewRight, right >= cameraX, top <= viewBottom and bottom >=
     * cameraY2. Objects off the current layer never count as in view.
     */
    private static void tickObject(int index) {
        int minX;
        int maxX;
        int maxY;
        int minY;
        int flagsType, frame, phase, hit = 0;
        if ((flags2 & layerMask) != 0) {
            int pos = index;
            minX = frameOrder[pos += 15];
            minY = frameOrder[++pos];
            maxX = frameOrder[++pos];
            maxY = frameOrder[++pos];
            if (minX <= viewRight && minY >= cameraX && maxX <= viewBottom && maxY >= cameraY2) {
                hit = 1;
            }
        }
        if (hit == 0) {
            idleTime += frameDelta;
        } else {
            idleTime = 0;
        }
        int prevTimer = stateTimer;
        stateTimer += frameDelta;
        flagsType = typeFlags[typeIndex];
        phase = (frame = frameIndex2) & 3;
        switch (objectState) {
            case 0:
                if (hit != 0) {
                    setState3(1);
                }
                break;
            case 1:
                // After 2000 ms out of view the object goes dormant.
                if (hit == 0 && idleTime >= 2000) {
                    setState3(0);
                } else if (flagsType == 3 && prevTimer / 2000 != stateTimer / 2000) {
                    moveDirection = -moveDirection;
                }
                break;
            case 2:
                if (flagsType == 0 && phase == 0) {
                    setState3(1);
                }
                break;
            case 3:
                if (stepsLeft > 0) {
                    if (phase == 0) {
                        setState3(1);
                    }
                } else if (stateTimer >= 400) {
                    setState3(4);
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
        int speed;
        if ((speed = stepTable[(typeIndex << 1) + objectState - 1]) == 0) {
            return;
        }
        int nextIndex;
        if ((nextIndex = pathIndex + pathStep) == currentPath.length) {
            nextIndex = 0;
        } else if (nextIndex < 0) {
            nextIndex = currentPath.length - 2;
        }
        int curX = currentPath[pathIndex] << 16;
        int nextX;
        int dirX;
        if ((dirX = (nextX = currentPath[nextIndex] << 16) - curX) < 0) {
            dirX = -1;
        } else if (dirX > 0) {
            dirX = 1;
        }
        // speed is 16.16 and scaled by speedScale, where 65536 is 1.0.
        int step = (int) (((long) speed * speedScale) >> 16);
        int turned = 0;
        if (dirX != 0) {
            anchorX += step * dirX;
            // An overshoot clamps onto the target point, then pathIndex moves to it.
            if ((dirX > 0 && anchorX > nextX) || (dirX < 0 && anchorX < nextX)) {
                anchorX = nextX;
                turned = 1;
            }
            pixelX = (anchorX + 32768) >> 16;
            moveDirection = dirX;
        } else {
            int curY = currentPath[pathIndex + 1] << 16;
            int nextY;
            int dirY;
            if ((dirY = (nextY = currentPath[nextIndex + 1] << 16) - curY) < 0) {
                dirY = -1;
            } else if (dirY > 0) {
                dirY = 1;
            }
            posY2 += step * dirY;
            if ((dirY > 0 && posY2 > nextY) || (dirY < 0 && posY2 < nextY)) {
                posY2 = nextY;
                turned = 1;
                // On a two-point path vertical movement never sets facing, so each end flips it.
                if (currentPath.length == 4) {
                    moveDirection = -moveDirection;
                }
            }
            pixelY = (posY2 + 32768) >> 16;
        }
        if (turned != 0) {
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
        effectCursor2 = 0;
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

    private static void releaseResources2() {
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
        int radiusIdx;
        int radius;
        effectCenterX = (drawQueue[base + 2] + 32768) >> 16;
        effectY = drawQueue[base + 4];
        radius = effectRadius[radiusIdx = drawQueue[base + 1]] & 0xFF;
        bulletLeft = effectCenterX - radius;
        bulletCount = effectCenterX + radius;
        bulletTop = effectY - radius;
        bulletBottom = effectY + radius;
        int shift;
        // A positive shift widens the left edge; otherwise subtracting zero or a negative value
        // widens the right edge.
        if ((shift = (int) (((long) drawQueue[base + 3] * (long) speedScale) >> 16 >> 16)) > 0) {
            bulletLeft -= shift;
        } else {
            bulletCount -= shift;
        }
    }

    // Effects live in a ring of 10 records of 8 ints in drawQueue.
    private static void spawnEffect(int type, int x, int y, int scale) {
        // The cursor wraps after 10 and overwrites that slot whether or not it is active.
        int base = effectCursor2 * 8;
        effectCursor2 = (effectCursor2 + 1) % 10;
        int speed = effectSpeeds[type] * scale;
        // Level flag 2 adds a fixed boost plus bonus to the base speed before scaling.
        if (getLevelFlags() == 2) {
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
            addEffect2(2, x, y, 0);
        } else {
            addEffect2(1, x, y, drawQueue[index + 3]);
        }
        drawQueue[index] = 0;
        --effectCount;
    }

    private static void updateEffects2() {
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
            int targetY;
            int hit;
            int travel = (int) (((long) drawQueue[length + 3] * (long) speedScale) >> 16);
            int startX;
            // checkWall is given the old and new tile columns; on a hit x snaps to tileX +
            // stepsLeft2.
            int newX = (startX = drawQueue[length + 2]) + travel;
            int tileX = (startX + 32768) >> 16;
            if ((hit = checkWall(targetY = drawQueue[length + 4], tileX, (newX + 32768) >> 16, 33, true)) != 0) {
                newX = (tileX + stepsLeft2) << 16;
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
}
