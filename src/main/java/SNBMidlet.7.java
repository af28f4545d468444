import java.io.DataInputStream;
import java.io.IOException;

public final class SNBMidlet extends GameMidlet {
    public static int stateToSet = -1;
    public static int pendingMenu = -1;
    public static int pendingSelection = -1;
    public static final int[] levelFlags = {1, 1024, 1, 2, 1024, 1, 2, 1024, 1, 2, 1, 1024, 2, 1, 512};
    public static int sceneId;
    public static short[] objectPositions;
    public static byte[] objectTypes;
    public static short[][] objectPaths;
    public static byte[] pathTypes;
    // Currently playing level
    public static int levelIndex;
    public static int mapWidth;
    public static int mapHeight;
    public static short difficulty;
    public static int tileColumns;
    public static int tileRows;
    public static int tileTotal;
    public static boolean rememberCollected;
    public static int[] collectedSlots;
    public static int limitLeft;
    public static int limitTop;
    public static int limitRight;
    public static int limitBottom;
    public static int cameraX;
    public static int cameraY2;
    public static int viewRight;
    public static int viewBottom;
    public static int layerMask;
    public static boolean levelLoaded;
    public static int drawColor;
    public static int gateCounter;
    public static int bumpTargetX;
    public static int bumpTimer;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeedX;
    public static int scrollSpeedY;
    public static int scrollTimer;
    public static int[] drawQueue;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int shakePower;
    public static int flashTimer;
    public static int flashColor;
    public static int flashMode;
    private static Sprite effectTarget;
    private static TileMap[] effectSprites;
    // Entity records of 5 ints: state, type, frame, position index, visibility mask
    public static int[] entityData;
    public static int entityCount;
    public static int collectedCount;
    public static int entityLeft;
    public static int entityRight;
    public static int entityTop;
    public static int entityBottom;
    public static int entityX;
    public static int entityY;
    public static Sprite backBuffer;
    public static TileMap[] tileSprites;
    private static TileMap vanishAnimation;
    private static TileMap appearAnimation;
    public static int collectibleTotal;
    public static int timerMode;
    public static int beatCounter;
    public static int blinkCounter;
    public static boolean blinkOn;
    public static boolean focusOn;
    private static String textBox;
    public static int pathCount;
    public static int[] genericHitData;
    public static int hitLeft;
    public static int hitRight;
    public static int hitTop;
    public static int bombCount;
    private static TileMap[] bulletSprites;
    public static int objectCount;
    public static int[] objectData;
    public static int boxLeft;
    public static int actionId;
    public static int boxBottom;
    public static int boxTop;
    private static TileMap[] objectSprites;
    public static Sprite macIcon;
    public static int anchorX;
    public static int anchorY;
    public static int[] wallData;
    public static int wallCount;
    public static int[] cellFlags;
    public static int curEffect;
    public static int pendingText;
    public static String textLength;
    public static int badgeFrame;
    private static DataInputStream levelStream;

    public static int hudTopB;
    public static int cursorX2;

    /**
     * Queue records are 8 ints, walked from the last; a zero first int marks a free record.
     */
    private static void drawEffectSprites() {
        for (int i = drawQueue.length - 8; i >= 0; i -= 8) {
            if (drawQueue[i] != 0) {
                // x is stored in 16.16 fixed point
                int xPos = (drawQueue[i + 2] + (1 << 15) >> 16) - cameraX;
                int yPos = drawQueue[i + 4] - cameraY2;
                int flags = 0;
                // A negative slot 6 adds flag 4 to drawLayer.
                if (drawQueue[i + 6] < 0) {
                    flags |= 1 << 2;
                }
                effectSprites[drawQueue[i + 1]].drawLayer(drawQueue[i + 7], effectTarget, xPos, yPos, flags);
            }
        }
    }

    private static void initResources() throws IOException {
        backBuffer = loadSprite(142, null, null, false, false);
        collectedCount = 0;
        collectibleTotal = 0;

        int soundIds[] = {47, 46, 45, 53, 51, 50, 52, 48, 49, 54, 54, 55};

        tileSprites = new TileMap[12];
        // Holds exactly entityCount records, so initLayers throws if more objects match than
        // entityCount.
        entityData = new int[5 * entityCount];

        // Levels whose flags include 512 or 1024 start entities in state 0, the rest start them
        // idle. levelIndex must be below 15, the length of levelFlags.
        initLayers(0, 17, soundIds, (levelFlags[levelIndex] & 0x600) != 0 ? 0 : 1);

        vanishAnimation = TileMap.load(44, 0);
        appearAnimation = TileMap.load(40, 0);
    }

    /**
     * Remembered entities go to state 0; all others get the given state and frame 1.
     * collectedCount restarts at zero.
     */
    private static void resetEntityStates(int state) {
        collectedCount = 0;
        int length = entityData.length;
        while (true) {
            length -= 5;
            if (length < 0) {
                break;
            }
            // Remembered entities stay at state 0 through every reset instead of reappearing.
            if (isCollected(length)) {
                entityData[length] = 0;
                continue;
            }
            entityData[length] = state;
            entityData[length + 2] = 1;
        }
        for (int index = 5 * entityCount; index < entityData.length; index += 5) {
            entityData[index + 0] = 0;
        }
    }

    /**
     * Builds a 5-int record for each object whose type lies in typeBase..typeBase+11, e.g. type 20
     * with base 17 gives type 3. Types 0 to 2 count toward collectibleTotal. Returns the offset of
     * the next free record.
     */
    private static int initLayers(int index, int typeBase, int[] animationIds, int mode) throws IOException {
        for (int k = 0; k < objectTypes.length; k++) {
            int type = objectTypes[k] - typeBase;
            // Tested before the range check, since 15 lies below typeBase 17 and would otherwise
            // be skipped.
            if (15 == objectTypes[k] && mode == 1) {
                type = 11;
            } else if (type < 0 || type >= 12) {
                continue;
            }
            if (type >= 0 && type <= 2) {
                collectibleTotal++;
            }
            int start = index;
            entityData[index++] = mode;
            entityData[index++] = type;
            entityData[index++] = 1;
            // Offset of the x coordinate in objectPositions; y follows it.
            entityData[index++] = k << 1;
            loadEntityBox(start);
            entityData[index++] = packBox(entityLeft, entityRight, entityTop, entityBottom);
            // One animation per type, shared by every entity of that type.
            if (tileSprites[type] == null) {
                tileSprites[type] = TileMap.load(animationIds[type], 1);
            }
        }
        return index;
    }

    /**
     * Slots hold entity record offsets (multiples of 5) written by collectEntity, and -1 marks a
     * free slot. Each level owns four consecutive entries of collectedSlots.
     */
    private static boolean isCollected(int index) {
        if (rememberCollected) {
            for (int slot = 0; slot < 4; slot++) {
                if (index == collectedSlots[levelIndex * 4 + slot]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void releaseResources() {
        entityData = null;
        tileSprites = null;
        vanishAnimation = null;
        backBuffer = null;
        appearAnimation = null;
    }

    /**
     * Builds a 14-pixel square around the entity: x 100 gives left 93 and right 107.
     */
    private static void loadEntityBox(int index) {
        int position = entityData[index + 3];
        entityX = objectPositions[position++];
        entityY = objectPositions[position];
        entityLeft = -7;
        entityRight = 7;
        entityTop = -7;
        entityBottom = 7;
        entityLeft += entityX;
        entityRight += entityX;
        entityTop += entityY;
        entityBottom += entityY;
    }

    /**
     * Types 0 to 2 raise collectedCount, and types 3 to 8 are remembered per level. Other types
     * are only hidden.
     */
    private static void collectEntity(int index) {
        entityData[index] = 2;
        entityData[index + 2] = 1;
        int slot = 0;
        if (entityData[index + 1] >= 0 && entityData[index + 1] <= 2) {
            collectedCount++;
        }
        if (entityData[index + 1] >= 3 && entityData[index + 1] <= 8) {
            int previous = 0;
            // store the index in the first free slot of this level
            for (; slot < 4 && previous != -1; slot++) {
                int at = levelIndex * 4 + slot;
                if ((previous = collectedSlots[at]) == -1) {
                    collectedSlots[at] = index;
                }
            }
        }
    }

    /**
     * States are 0 gone, 1 idle, 2 vanishing and 3 appearing. Any other value leaves sprite null
     * and fails at resolveIndex. Vanish and appear animations advance even on inactive layers,
     * while idle ones freeze.
     */
    private static void updateEntities() {
        int length = entityData.length;
        while (true) {
            length -= 5;
            if (length < 0) {
                return;
            }
            int state;
            if ((state = entityData[length]) == 0) {
                // A gone type 9 entity starts appearing whenever gateCounter is zero.
                if (entityData[length + 1] == 9 && gateCounter == 0) {
                    entityData[length] = 3;
                    entityData[length + 2] = 1;
                }
                continue;
            }
            if (state == 1 && (layerMask & entityData[length + 4]) == 0) {
                continue;
            }
            int type = entityData[length + 1];
            TileMap sprite = null;
            switch (state) {
                case 1:
                    sprite = tileSprites[type];
                    break;
                case 2:
                    sprite = vanishAnimation;
                    break;
                case 3:
                    sprite = appearAnimation;
                    break;
                default:
                    break;
            }
            int frame = sprite.resolveIndex(entityData[length + 2], frameDelta);
            entityData[length + 2] = frame;
            // A frame whose low two bits are zero ends the vanish animation. The appear animation
            // below ends the same way and returns to idle at frame 1.
            if (state == 2 && (frame & 3) == 0) {
                entityData[length] = 0;
                continue;
            }
            if (state == 3 && (frame & 3) == 0) {
                entityData[length] = 1;
                entityData[length + 2] = 1;
            }
        }
    }

    private static void drawEntities() {
        int length = entityData.length;
        while (true) {
            length -= 5;
            if (length < 0) {
                return;
            }
            int state;
            if ((state = entityData[length]) == 0 || (layerMask & entityData[length + 4]) == 0) {
                continue;
            }
            loadEntityBox(length);
            // Culls against the view rectangle cameraX..viewRight by cameraY2..viewBottom.
            if (entityLeft <= viewRight && entityRight >= cameraX && entityTop <= viewBottom && entityBottom >= cameraY2) {
                int type = entityData[length + 1];
                TileMap sprite = null;
                switch (state) {
                    case 1:
                        sprite = tileSprites[type];
                        break;
                    case 2:
                        sprite = vanishAnimation;
                        break;
                    case 3:
                        sprite = appearAnimation;
                        break;
                    default:
                        break;
                }
                sprite.drawLayer(entityData[length + 2], backBuffer, entityX - cameraX, entityY - cameraY2, 0);
            }
        }
    }

    /**
     * The parameter shadows the field, hence the class qualifier.
     */
    private static void startTimer(int timerMode) {
        beatCounter = 0;
        blinkOn = false;
        SNBMidlet.timerMode = timerMode;
        focusOn = true;
        blinkCounter = 0;
        cursorX2 = 0;
    }

    private static void scheduleDelays(int frame) {
        for (int i = 0; i < frame; i++) {
            // Delays of 0, 200, 400 and so on; a zero or negative frame schedules none.
            addTimer(i * 200);
        }
    }

    /**
     * Past 2000 the blink period shrinks as time nears 5000. For 2500, 5*2500/5000 = 2 and 2*3+2 =
     * 8, so blinkOn holds for counts 4 to 7 of each 8. A period of 3n+2 is never zero, so the
     * modulo cannot divide by zero.
     */
    private static void updateBlinkPhase(int time) {
        if (time > 2000) {
            beatCounter++;
            int blinkPeriod = 5 * (5000 - time) / 5000;
            blinkPeriod *= 3;
            blinkPeriod += 2;
            blinkOn = (beatCounter % blinkPeriod) >= (blinkPeriod >> 1);
        }
    }

    /**
     * Restarts the 120000 countdown in updateTimers.
     */
    private static void setTitleText(String text) {
        textBox = text;
        hudTopB = 0;
    }

    private static void updateTimers() {
        cursorX2 += frameDelta;

        if (cursorX2 < 1000) {
            focusOn = true;
        } else if (cursorX2 > 6000) {
            focusOn = false;
        } else {
            blinkCounter++;
            // Here cursorX2 lies in 1000..6000, so the period runs from 17 down to 2. focusOn is
            // set for the first half of each period.
            int blinkPeriod = 5 * (5000 - (cursorX2 - 1000)) / 5000;
            blinkPeriod *= 3;
            blinkPeriod += 2;
            focusOn = (blinkCounter % blinkPeriod) < (blinkPeriod >> 1);
        }

        // Edge test: true only on the frame where cursorX2 steps across 21000, e.g. 20990 to 21010
        // with frameDelta 20. Uncollected entities therefore replay their appear animation once;
        // difficulty 3 skips this.
        if (difficulty != 3 && cursorX2 - frameDelta <= 21000 && cursorX2 > 21000) {
            resetEntityStates(3);
        }
        hudTopB += frameDelta;

        // Same one-shot crossing test for hudTopB; setTitleText restarts this count.
        if (hudTopB - frameDelta <= 120000 && hudTopB > 120000) {
            stateToSet = 7;
            textLength = textBox;
            pendingText = 0;
        }
    }

    private static void skipIntro() {
        // Puts hudTopB past 120000 before the next updateTimers call. Its crossing test then sees
        // a previous value already above 120000, so it does not fire while frameDelta stays
        // non-negative.
        hudTopB = 120002 + frameDelta;
    }

    /**
     * Each type 32 path yields 11 ints. The first 5 are a button (x, y, packed box, sprite index,
     * frame) at its first point, the next 5 a button at its last point, then a travel value.
     * pathCount must cover every such path.
     */
    private static void initButtons() throws IOException {
        genericHitData = new int[11 * pathCount];
        int k = 0;
        bulletSprites = new TileMap[2];
        bulletSprites[0] = TileMap.load(90, 1);
        // Loaded only if absent. initObjects reloads it unconditionally, and releaseButtons leaves
        // it set.
        if (macIcon == null) {
            macIcon = loadSprite(152, null, null, false, true);
        }
        for (int i = 0; i < pathTypes.length; i++) {
            if (pathTypes[i] == 32) {
                short[] path = objectPaths[i];
                int start = k;

                genericHitData[k++] = (path[0]);
                genericHitData[k++] = (path[1]);
                setHitBox(start, 0, 0);
                genericHitData[k++] = (packBox(hitLeft, hitRight, hitTop,
                        bombCount));
                genericHitData[k++] = (0);
                genericHitData[k++] = (1);

                genericHitData[k++] = (path[path.length - 2]);
                genericHitData[k++] = (path[path.length - 1]);
                setHitBox(start, 1, 0);
                genericHitData[k++] = (packBox(hitLeft, hitRight, hitTop,
                        bombCount));
                genericHitData[k++] = (0);
                genericHitData[k++] = (1);

                int dist = isqrt(
                        (path[0] - path[path.length - 2])
                                *
                                (path[0] - path[path.length - 2])
                                +
                                (path[1] - path[path.length - 1])
                                *
                                (path[1] - path[path.length - 1])
                );
                // Scales the straight-line length by 1000/150, so 300 gives 2000. A zero length
                // gets 500, so the stored value is never zero.
                dist = (dist * 1000) / 150;
                if (dist == 0) dist = 500;
                genericHitData[k++] = (dist);
            }
        }
    }

    private static void releaseButtons() {
        genericHitData = null;
        bulletSprites = null;
    }

    /**
     * sbansi is a record start and packed picks button 0 or 1. Type 0 gives a 70 by 35 box, type 1
     * a 44 by 18 box, and other types keep the previous values. bombCount holds the bottom edge.
     */
    private static void setHitBox(int sbansi, int packed, int type) {
        int x = genericHitData[sbansi + packed * 5 + 0];
        int y = genericHitData[sbansi + packed * 5 + 1];

        if (type == 0) {
            hitLeft = x - 35;
            hitTop = y - 20;
            hitRight = x + 35;
            bombCount = y + 15;
        } else if (type == 1) {
            hitLeft = x - 22;
            hitTop = y - 12;
            hitRight = x + 22;
            bombCount = y + 6;
        }
    }

    private static void updateButtons() {
        for (int i = 0; i < genericHitData.length; i += 11) {
            int numberOfButtons = 2;
            for (int j = 0; j < numberOfButtons; j++) {
                if ((layerMask & genericHitData[i + 2 + j * 5]) != 0) {
                    // Culling always uses the type 0 box.
                    setHitBox(i, j, 0);
                    if (hitLeft <= viewRight
                            && hitRight >= cameraX
                            && hitTop <= viewBottom
                            && bombCount >= cameraY2) {

                        genericHitData[i + 4 + j * 5] =
                                bulletSprites[genericHitData[i + 3 + j * 5]].resolveIndex(genericHitData[i + 4 + j * 5], frameDelta);
                    }
                }
            }
        }
    }

    private static void drawButtons() {
        for (int i = 0; i < genericHitData.length; i += 11) {
            int numberOfButtons = 2;
            for (int j = 0; j < numberOfButtons; j++) {
                if ((layerMask & genericHitData[i + 2 + j * 5]) != 0) {
                    setHitBox(i, j, 0);
                    if (hitLeft <= viewRight
                            && hitRight >= cameraX
                            && hitTop <= viewBottom
                            && bombCount >= cameraY2) {
                        bulletSprites[genericHitData[i + 3 + j * 5]].drawLayer(genericHitData[i + 4 + j * 5],
                                macIcon,
                                genericHitData[i + 0 + j * 5] - cameraX,
                                genericHitData[i + 1 + j * 5] - cameraY2, 0);
                    }
                }
            }
        }
    }

    /**
     * Types 59 to 62 become objects 0 to 3 with flags 0, and 91 to 94 the same objects with flags
     * 4, which are passed to drawLayer. Each gets 7 ints: x, y, packed box, state (1 once opened),
     * type, frame, flags. objectCount must cover all of them.
     */
    private static void initObjects() throws IOException {
        int k = 0;
        macIcon = loadSprite(152, null, null, false, true);
        objectSprites = new TileMap[4];
        objectSprites[0] = TileMap.load(88, 1);
        objectSprites[1] = TileMap.load(89, 1);
        objectSprites[2] = TileMap.load(86, 1);
        objectSprites[3] = TileMap.load(87, 1);

        objectData = new int[objectCount * 7];
        for (int i = 0; i < objectTypes.length; i++) {
            int world = 0;
            int objectType = objectTypes[i] - 59;
            if (objectType > 3) {
                objectType -= 32;
                world = 4;
            }
            if (objectType >= 0 && objectType <= 3) {
                short x = objectPositions[i << 1];
                short y = objectPositions[(i << 1) + 1];
                int start = k;

                int column = tileColumn(x);
                int row = tileRow(y);
                // Snaps to the 22-pixel grid: column 3 and row 5 give x 77, the tile centre, and y
                // 109.
                int px = column * 22 + 11;
                int py = row * 22 - 1;

                objectData[k++] = (px);
                objectData[k++] = (py);

                loadObjectBox(start, 0);
                objectData[k++] = (packBox(boxLeft, actionId, boxBottom,
                        boxTop));
                objectData[k++] = (0);
                objectData[k++] = (objectType);

                objectData[k++] = (1);
                objectData[k++] = (world);

                // Marks blocking cells from the tile after the box's upper edge down to the row
                // before the anchor.
                int ix = tileColumn(boxBottom) + 1;
                for (; ix < row; ix++) {
                    paintTile(column, ix, 1);
                }
            }
        }
    }

    private static void releaseObjects() {
        macIcon = null;
        objectData = null;
        objectSprites = null;
    }

    /**
     * Closes every object again and repaints its blocking cells.
     */
    private static void updateObjectBoxes() {
        for (int i = 0; i < objectData.length; i += 7) {
            objectData[i + 3] = 0;

            loadObjectBox(i, 0);
            int mx = tileColumn(objectData[i + 0]);
            int sy = tileRow(boxTop);

            int ey = tileRow(boxBottom) + 1;
            for (; ey < sy; ey++) {
                paintTile(mx, ey, 1);
            }
        }
    }

    /**
     * This opens objects, not just draws them. Every unopened object that is on screen, on an
     * active layer and of type step goes to collectObject. Step 1 also starts a growing bar effect
     * at its centre.
     */
    private static void drawObjectsByState(int step) {
        for (int i = 0; i < objectData.length; i += 7) {
            if (objectData[i + 3] == 1) {
                continue;
            }
            loadObjectBox(i, 0);
            if (boxLeft <= viewRight
                    && actionId >= cameraX
                    && boxTop >= cameraY2
                    && boxBottom <= viewBottom) {
                if ((layerMask & objectData[i + 2]) == 0) {
                    continue;
                }
                if (objectData[i + 4] != step) {
                    continue;
                }

                int mx = tileColumn(anchorX);
                int sy = tileRow(boxTop);

                int ey = tileColumn(boxBottom);
                collectObject(ey, sy, mx, i);

                if (step == 1) {
                    addEffect(2,
                            boxLeft + actionId >> 1,
                            boxTop,
                            2,
                            badgeFrame,
                            1,
                            0xffffff,
                            0x77eeff,
                            0x55ccff,
                            1);
                }
            }
        }
    }

    /**
     * Spawns an effect 40 pixels above the object and clears blocking cells from row ey+1 through
     * sy. The object is then marked opened, so later passes skip it.
     */
    private static void collectObject(int ey, int sy, int mx, int ix) {
        addEffect2(0, objectData[ix + 0], objectData[ix + 1] - 40, 0);
        addTimer(400);

        for (int row = ey + 1; row <= sy; row++) {
            paintTile(mx, row, 0);
        }
        objectData[ix + 3] = (1);
    }

    /**
     * boxBottom receives the upper edge (smaller y) and boxTop the lower one. Type 0 spans
     * x-14..x+14 and 80 pixels above the anchor, so anchorX 77 gives 63..91.
     */
    private static void loadObjectBox(int k, int type) {
        anchorX = (objectData[k++]);
        anchorY = (objectData[k]);

        if (type == 0) {
            boxLeft = anchorX - 15 + 1;
            boxBottom = anchorY - 80;
            boxTop = anchorY + 00;
            actionId = anchorX + 15 - 1;
            return;
        }
        boxLeft = anchorX - 64;
        boxBottom = anchorY - 130;
        boxTop = anchorY + 50;
        actionId = anchorX + 64;
    }

    private static void tickObjectAnimations() {
        for (int i = 0; i < objectData.length; i += 7) {
            if (objectData[i + 3] == 1) {
                continue;
            }
            if (objectData[i + 3] != 0) {
                continue;
            }
            if ((layerMask & objectData[i + 2]) == 0) {
                continue;
            }
            int index = objectData[i + 5];
            TileMap list = objectSprites[objectData[i + 4]];
            index = list.resolveIndex(index, frameDelta);
            objectData[i + 5] = (index);
        }
    }

    /**
     * The bottom edge of the view is not tested, and opened objects are skipped.
     */
    private static void drawObjectSprites() {
        for (int i = 0; i < objectData.length; i += 7) {
            if ((layerMask & objectData[i + 2]) == 0) {
                continue;
            }
            loadObjectBox(i, 0);
            if (boxLeft <= viewRight
                    && actionId >= cameraX
                    && boxTop >= cameraY2) {
                if (objectData[i + 3] == 1) {
                    continue;
                }
                int type = objectData[i + 4];
                objectSprites[type].drawLayer(objectData[i + 5],
                        macIcon,
                        objectData[i + 0] - cameraX,
                        objectData[i + 1] - cameraY2,
                        objectData[i + 6]);
            }
        }
    }

    // Offsets in 16.16 fixed point
    private static final int gemX1[] =
            {-55 << 16, -44 << 16, -33 << 16, -22 << 16, -11 << 16,
                    +11 << 16, +22 << 16, +33 << 16, +44 << 16, +55 << 16};
    private static final int gemY1[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Types 48 to 57 pick offsets 0 to 9. Each wall keeps its x offset, y offset and x position.
     * wallCount must cover them.
     */
    private static void initWalls() throws IOException {
        wallData = new int[3 * wallCount];
        int collectorIndex = 0;
        for (int i = 0; i < objectTypes.length; i++) {
            int b = objectTypes[i] - 48;
            if (b < 0 || b >= gemX1.length) {
                continue;
            }
            {
                wallData[collectorIndex++] = (gemX1[b]);
                wallData[collectorIndex++] = (gemY1[b]);
                wallData[collectorIndex++] = (objectPositions[i << 1]);
            }
        }
    }

    private static void releaseWalls() {
        wallData = null;
    }

    /**
     * Sums the offsets of walls lying left of i. Walls at 100 (type 53, +11) and 300 (type 48,
     * -55) give 11 << 16 for i = 200. The x sum goes to bumpTimer and the y sum to bumpTargetX.
     */
    private static void sumWallOffsets(int i) {
        int x = 0;
        int y = 0;
        for (int ll = 0; ll < wallData.length; ll += 3) {
            if (i > wallData[ll + 2]) {
                x += wallData[ll + 0];
                y += wallData[ll + 1];
            }
        }
        bumpTimer = (x);
        bumpTargetX = (y);
    }

    /**
     * 8 slots of 16 ints; curEffect starts at -1 so the first addEffect uses slot 0.
     */
    private static void initEffects() throws IOException {
        cellFlags = new int[16 * 8];
        curEffect = -1;
    }

    private static void releaseEffects() {
        cellFlags = null;
    }

    /**
     * Slot layout: 0 active, 1 id bit, 2 and 3 x, 4 y, 5 and 6 current and base size, 7 and 8
     * second size, 9 orientation. 10 to 12 hold colours inner to outer, 13 elapsed time, 14 and 15
     * extra values.
     */
    private static int addEffect(int id, int x, int y, int collectorIndex, int gemDataIndex, int type, int color, int c, int w, int j) {
        // Ring buffer: a ninth effect overwrites the oldest slot even while it is active.
        curEffect = (curEffect + 1) % (8);
        int i = curEffect * 16;
        cellFlags[i + 0] = 1;
        cellFlags[i + 1] = (id);
        cellFlags[i + 2] = (x);
        cellFlags[i + 3] = (x);
        cellFlags[i + 4] = (y);
        cellFlags[i + 5] = (collectorIndex);
        cellFlags[i + 6] = (collectorIndex);
        cellFlags[i + 7] = (gemDataIndex);
        cellFlags[i + 8] = (gemDataIndex);
        cellFlags[i + 9] = (type);
        cellFlags[i + 10] = (color);
        cellFlags[i + 11] = (c);
        cellFlags[i + 12] = (w);
        cellFlags[i + 13] = (0);
        cellFlags[i + 14] = (1);
        cellFlags[i + 15] = (j);
        return curEffect;
    }

    /**
     * Type 1 draws ids with bit 32; other types draw ids 2, 4, 8 or 16.
     */
    private static void drawEffects(int type) {
        int k = 0;
        final int eff = (type == 1 ? 32 : 30);

        for (int i = 0; i < 8; i++) {
            k = i * 16;
            if (cellFlags[k + 0] == 0 || (eff & cellFlags[k + 1]) == 0) {
                continue;
            }
            if (cellFlags[k + 9] == 0) {
                // Splits the size into symmetric bands: 60 gives outer 6, middle 10 and centre 60
                // - 32 = 28.
                int hc = cellFlags[k + 7] / 10;
                int mc = cellFlags[k + 7] / 6;
                int eh = cellFlags[k + 7] - ((hc + mc) << 1);
                setColorValue(cellFlags[k + 12]);
                fillRectangle(cellFlags[k + 2] - cellFlags[k + 5] - cameraX,
                        cellFlags[k + 4] - (eh >> 1) - (mc + hc) - cameraY2,
                        cellFlags[k + 5],
                        hc);
                fillRectangle(cellFlags[k + 2] - cellFlags[k + 5] - cameraX,
                        cellFlags[k + 4] + (eh >> 1) + (mc) - cameraY2,
                        cellFlags[k + 5],
                        hc);
                setColorValue(cellFlags[k + 11]);
                fillRectangle(cellFlags[k + 2] - cellFlags[k + 5] - cameraX,
                        cellFlags[k + 4] - (eh >> 1) - mc - cameraY2,
                        cellFlags[k + 5],
                        mc);
                fillRectangle(cellFlags[k + 2] - cellFlags[k + 5] - cameraX,
                        cellFlags[k + 4] + (eh >> 1) - cameraY2,
                        cellFlags[k + 5],
                        mc);
                setColorValue(cellFlags[k + 10]);
                fillRectangle(cellFlags[k + 2] - cellFlags[k + 5] - cameraX,
                        cellFlags[k + 4] - (eh >> 1) - cameraY2,
                        cellFlags[k + 5],
                        eh);

            } else {
                int hc = cellFlags[k + 5] / 10;
                int mc = cellFlags[k + 5] / 6;
                int eh = cellFlags[k + 5] - ((hc + mc) << 1);
                setColorValue(cellFlags[k + 12]);
                fillRectangle(cellFlags[k + 2] - (eh >> 1) - (mc + hc) - cameraX,
                        0 + cellFlags[k + 4] - cellFlags[k + 7] - cameraY2,
                        hc,
                        cellFlags[k + 7]);
                fillRectangle(cellFlags[k + 2] + (eh >> 1) + (mc) - cameraX,
                        0 + cellFlags[k + 4] - cellFlags[k + 7] - cameraY2,
                        hc,
                        cellFlags[k + 7]);
                setColorValue(cellFlags[k + 11]);
                fillRectangle(cellFlags[k + 2] - (eh >> 1) - mc - cameraX,
                        0 + cellFlags[k + 4] - cellFlags[k + 7] - cameraY2,
                        mc,
                        cellFlags[k + 7]);
                fillRectangle(cellFlags[k + 2] + (eh >> 1) - cameraX,
                        0 + cellFlags[k + 4] - cellFlags[k + 7] - cameraY2,
                        mc,
                        cellFlags[k + 7]);
                setColorValue(cellFlags[k + 10]);
                fillRectangle(cellFlags[k + 2] - (eh >> 1) - cameraX,
                        0 + cellFlags[k + 4] - cellFlags[k + 7] - cameraY2,
                        eh,
                        cellFlags[k + 7]);
            }

        }
    }

    /**
     * Id 2 widens in even steps, 12 at most, over 400 of elapsed time, then calls startCounter and
     * frees its slot. At 200 it adds (1200/400) << 1 = 6. Id 16 grows the same way up to 34 and
     * then just frees its slot.
     */
    private static void updateEffects() {
        for (int i = 0; i < 8; i++) {
            int k = i * 16;
            if (cellFlags[k + 0] != 0) {
                cellFlags[k + 13] += frameDelta;
                switch (cellFlags[k + 1]) {
                    case 2:
                        if (cellFlags[k + 13] >= 400) {
                            startCounter(cellFlags[k + 2], cellFlags[k + 4]);
                            cellFlags[k + 0] = 0;
                        } else {
                            cellFlags[k + 5] = cellFlags[k + 6] + (((cellFlags[k + 13] * 6) / 400) << 1);
                        }
                        break;
                    case 4:
                        updateEntityMovement(k, -1);
                        break;
                    case 8:
                        updateEntityMovement(k, 1);
                        break;
                    case 16:
                        if (cellFlags[k + 13] >= 400) {
                            cellFlags[k + 0] = 0;
                        } else {
                            cellFlags[k + 5] = cellFlags[k + 6] + (((cellFlags[k + 13] * 18) / 400) << 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
