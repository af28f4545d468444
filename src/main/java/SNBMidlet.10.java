import java.io.IOException;

public final class SNBMidlet extends GameMidlet
{
  public static int cursorIndex = -1;
  public static int[] blockTypes;
  public static byte[] stringData;
  public static int levelIndex;
  public static short difficulty;
  public static int playerCount;
  public static int fieldWidth;
  public static int screenHeight;
  public static int cameraX;
  public static int cameraY2;
  public static int menuCount;
  public static int layerMask;
  public static Sprite font;
  public static int fixedX;
  public static int lastTileY;
  public static int bottomBound;
  public static Sprite background;
  public static int playerX;
  public static int playerY;
  public static int spawnX;
  public static int bottomLimit;
  public static int hitLeft2;
  public static int hitRight2;
  public static int hitTop2;
  public static int hitBottom;
  public static int bumpTargetX;
  public static int[] drawQueue;
  public static int effectCenterX;
  public static int bulletLeft;
  public static int bulletCount;
  public static int bulletTop;
  public static int bulletBottom;
  public static boolean blinkOn;
  public static int[] cellFlags;
  public static int blockSize;
  public static int ballX;
  public static int ballY;
  public static int ballBoxRight;
  public static int ballBoxLeft;
  public static int ballBoxBottom;
  public static int ballBoxTop;
  public static int arrowCount;
  public static int moveInterval;
  public static long elapsedTime;
  private static int stage;
  private static int phase2;
  private static int powerX;
  private static int elapsed;
  public static int baseX;
  public static int baseY;
  public static int posX;
  public static int baseX2;
  public static int baseY2;
  public static int originX;
  public static int originY;
  public static int posY;
  public static int cellX;
  public static int cellY;
  public static int direction;
  public static int moveSign;
  private static int moveRange;
  private static int moveLimit;
  private static int moveDuration;
  public static int offset;
  private static int laneMode;
  public static int hitCount;
  public static int ammo;
  public static int bottomEdge;
  public static int comboCount;
  public static int beamCount;
  public static int slimeCount;
  public static int bottomSlot;
  public static int leftTarget;
  public static int rightTarget;
  public static int topTarget;
  public static int bottomTarget;
  public static int phaseCounter;
  public static int phaseCount;
  public static int minRoll;
  public static int maxRoll;
  public static int savedMode;
  public static int bgScale;
  public static int barrelCount;
  public static int cannonCount;
  public static int clearTimer;
  public static int clickX;
  public static boolean caught;
  public static Sprite frameImage;
  public static TileMap effectSprite;
  public static int colorCount;
  public static int anchorX2;
  public static int anchorY2;
  public static int bgLength;
  private final static int[] levelSpeeds;
  private final static int[] levelDelays;
  public final static int[] leftIcons;
  private final static int[] levelSteps;
  public final static int[] spriteFlags;
  private static int spriteIdxA;
  private static int spriteIdxB;
  private static int spriteCount2;
  private static int enemyIdxA;
  private static int enemyIdxB;
  private static int enemyIdxC;
  private static int enemyIdxD;
  private static int eventTimer;
  public static int bonusPoints;
  public static int dialogX;
  private static int flashTimer;
  private static int lastEvent;
  private static int speedTable;
  private static int speedCap;
  public static int dialogBaseY;
  public static int sweepPos;
  public static int sweepLane;
  private static int swingOffset;
  public static int dialogDirection;
  private static int lastX;
  public static int newGameCode;
  private static int offsetY;
  private static int scrollBase;
  public static int[] dialogEntries;
  public static int drawX;
  public static int advanceCode;
  public static Sprite canvasImage;
  public static TileMap[] spriteArr;
  public static TileMap hitSprite;
  public static TileMap arrowSprite;
  public static TileMap flashSprite;
  public static TileMap[] altSpriteArr;
  public static TileMap[] enemySprites;
  public static int enemyFrame;
  public static int dialogCode;
  public static int enemyIndex;
  public static int stageTally;
  public static int waveTally;
  public static int mapCols;
  public static int scaleFactor;
  public static int fileListState;
  public static int endX;
  public static int badgeFrame;
  
  private static void updateBall()
  {
    if (SNBMidlet.blockSize == 1) {
      return;
    }
    // Each speed divides by moveInterval or arrowCount, so the divisor used by the current lane
    // must be nonzero. For example, fileListState 3 and moveInterval 1000 give a speed of 3, and
    // after 500 ms of elapsedTime the ball is 3*500/100 = 15 px past its start.
    int speedY = SNBMidlet.laneMode == 0 ? SNBMidlet.fileListState * 1000 / SNBMidlet.moveInterval : SNBMidlet.fileListState * 1000 / SNBMidlet.arrowCount;
    int speedX = SNBMidlet.laneMode == 0 ? SNBMidlet.scaleFactor * 1000 / SNBMidlet.moveInterval : SNBMidlet.scaleFactor * 1000 / SNBMidlet.arrowCount;
    SNBMidlet.elapsedTime += (long) frameDelta;
    
    // The hit box and collision are taken at the position from the previous frame; the new
    // position is computed only after the off-screen checks.
    updateBallBox();
    checkBallHit();
    
    // Lane 0 moves down in Y, lane 1 moves right in X, and lane 2 moves left in X. Passing the far
    // edge by 80 px (lane 0) or 40 px (lanes 1 and 2) retires the ball, because blockSize 1 marks
    // it inactive.
    if (SNBMidlet.laneMode == 0)
    {
      if (SNBMidlet.ballY > SNBMidlet.badgeFrame + 80)
      {
        SNBMidlet.blockSize = 1;
        addEffect2(1, SNBMidlet.ballX, SNBMidlet.ballY, 0);
      }
    }
    else if (SNBMidlet.laneMode == 2)
    {
      if (SNBMidlet.ballX < -40)
      {
        SNBMidlet.blockSize = 1;
        addEffect2(1, SNBMidlet.ballX, SNBMidlet.ballY, 0);
      }
    }
    else if (SNBMidlet.laneMode == 1)
    {
      if (SNBMidlet.ballX > SNBMidlet.endX + 40)
      {
        SNBMidlet.blockSize = 1;
        addEffect2(1, SNBMidlet.ballX, SNBMidlet.ballY, 0);
      }
    }
    
    if (SNBMidlet.laneMode == 0) {
      // The cast to int applies to the product, and the division by 100 comes after it.
      SNBMidlet.ballY = (int) (speedY * SNBMidlet.elapsedTime) / 100 + (SNBMidlet.anchorY2 >> 16) + 30;
    } else if (SNBMidlet.laneMode == 1) {
      SNBMidlet.ballX = (int) (speedX * SNBMidlet.elapsedTime) / 100 + (SNBMidlet.anchorX2 >> 16) + 110;
    } else {
      SNBMidlet.ballX = SNBMidlet.endX - ((int) (speedX * SNBMidlet.elapsedTime) / 100 + 70);
    }
  }
  
  private static void drawBall()
  {
    if (SNBMidlet.blockSize == 1) {
      return;
    }
    SNBMidlet.effectSprite.drawLayer(1, SNBMidlet.frameImage, SNBMidlet.ballX - SNBMidlet.cameraX, SNBMidlet.ballY - SNBMidlet.cameraY2, 0);
  }
  
  private static void updateBallBox()
  {
    // The box is 30 px wide and runs from 30 px to 5 px above ballY, so ballY sits just below the
    // box.
    SNBMidlet.ballBoxLeft = (SNBMidlet.ballX - 15);
    SNBMidlet.ballBoxTop = (SNBMidlet.ballY - 30);
    SNBMidlet.ballBoxBottom = (SNBMidlet.ballY - 5);
    SNBMidlet.ballBoxRight = (SNBMidlet.ballX + 15);
  }
  
  private static void setSliderRange()
  {
    if (SNBMidlet.laneMode == 1)
    {
      SNBMidlet.ammo = SNBMidlet.cellX;
      SNBMidlet.bottomEdge = (SNBMidlet.cellY - 0);
      SNBMidlet.hitCount = (SNBMidlet.cellX + 98);
    }
    else if (SNBMidlet.laneMode == 2)
    {
      SNBMidlet.ammo = (SNBMidlet.cellX - 98);
      SNBMidlet.hitCount = SNBMidlet.cellX;
      SNBMidlet.bottomEdge = (SNBMidlet.cellY - 0);
    }
    else if (SNBMidlet.laneMode == 0)
    {
      SNBMidlet.ammo = (SNBMidlet.cellX - 49);
      SNBMidlet.hitCount = (SNBMidlet.cellX + 49);
      SNBMidlet.bottomEdge = (SNBMidlet.cellY - 0);
    }
  }
  
  private static void setTargetRange()
  {
    if (SNBMidlet.laneMode == 1)
    {
      SNBMidlet.leftTarget = (SNBMidlet.cellX + 0);
      SNBMidlet.rightTarget = (SNBMidlet.cellX + 95);
      SNBMidlet.topTarget = (SNBMidlet.cellY - 32);
      SNBMidlet.bottomTarget = (SNBMidlet.cellY - 10);
    }
    else if (SNBMidlet.laneMode == 2)
    {
      SNBMidlet.leftTarget = (SNBMidlet.cellX - 95);
      SNBMidlet.rightTarget = (SNBMidlet.cellX - 0);
      SNBMidlet.topTarget = (SNBMidlet.cellY - 32);
      SNBMidlet.bottomTarget = (SNBMidlet.cellY - 10);
    }
    else if (SNBMidlet.laneMode == 0)
    {
      SNBMidlet.leftTarget = (SNBMidlet.cellX - 16);
      SNBMidlet.rightTarget = (SNBMidlet.cellX + 16);
      SNBMidlet.topTarget = (SNBMidlet.cellY - 50);
      SNBMidlet.bottomTarget = SNBMidlet.cellY;
    }
  }
  
  private static void setPaddleRange()
  {
    if (SNBMidlet.laneMode == 1)
    {
      SNBMidlet.comboCount = (SNBMidlet.cellX + 0);
      SNBMidlet.beamCount = (SNBMidlet.cellX + 95);
      SNBMidlet.slimeCount = (SNBMidlet.cellY - 32);
      SNBMidlet.bottomSlot = (SNBMidlet.cellY - 10);
    }
    else if (SNBMidlet.laneMode == 2)
    {
      SNBMidlet.comboCount = (SNBMidlet.cellX - 95);
      SNBMidlet.beamCount = (SNBMidlet.cellX - 0);
      SNBMidlet.slimeCount = (SNBMidlet.cellY - 32);
      SNBMidlet.bottomSlot = (SNBMidlet.cellY - 10);
    }
    else if (SNBMidlet.laneMode == 0)
    {
      SNBMidlet.comboCount = (SNBMidlet.cellX - 16);
      SNBMidlet.beamCount = (SNBMidlet.cellX + 16);
      SNBMidlet.slimeCount = (SNBMidlet.cellY - 50);
      SNBMidlet.bottomSlot = (SNBMidlet.cellY - 0);
    }
  }
  
  private static void checkBallHit()
  {
    // This is a standard rectangle test: any separating side means no overlap.
    if ((SNBMidlet.hitLeft2 > SNBMidlet.ballBoxRight) || (SNBMidlet.hitRight2 < SNBMidlet.ballBoxLeft) || (SNBMidlet.hitTop2 > SNBMidlet.ballBoxBottom) || (SNBMidlet.hitBottom < SNBMidlet.ballBoxTop)) {
      return;
    }
    addEffect2(2, SNBMidlet.ballX, SNBMidlet.ballY, 0);
    // The push goes away from the cell: -1 when the cell lies right of the player, otherwise +1.
    if (SNBMidlet.cellX - SNBMidlet.playerX > 0) {
      applyDamage(SNBMidlet.barrelCount, -1);
    } else {
      applyDamage(SNBMidlet.barrelCount, 1);
    }
  }
  
  private static void updateEnemies()
  {
    if ((SNBMidlet.stage < 6) || (SNBMidlet.stage == 7))
    {
      // drawQueue holds 8-int records, walked from the last record to the first. Slot 0 equal to 1
      // marks a live record, and slot 1 holds its number.
      int idx = SNBMidlet.drawQueue.length;
      while ((idx -= 8) >= 0) {
        if (SNBMidlet.drawQueue[idx] == 1)
        {
          setSliderRange();
          // Records whose slider range lies entirely off screen horizontally, or above the top,
          // are ignored.
          if ((SNBMidlet.ammo <= SNBMidlet.endX) && (SNBMidlet.hitCount >= 0) && (SNBMidlet.bottomEdge >= 0))
          {
            computeEffectBounds(idx);
            setPaddleRange();
            // the effect's box does not overlap the paddle area
            boolean outside = (SNBMidlet.bulletLeft > SNBMidlet.beamCount) || (SNBMidlet.bulletCount < SNBMidlet.comboCount) || (SNBMidlet.bulletTop > SNBMidlet.bottomSlot) || (SNBMidlet.bulletBottom < SNBMidlet.slimeCount);
            // A hit counts only when the player is on the lane's leading side of the cell and the
            // boxes overlap. In lanes 1 and 2, a cell at or beyond the screen edge is also
            // skipped.
            if (SNBMidlet.laneMode == 0)
            {
              if ((SNBMidlet.playerY <= SNBMidlet.cellY) || outside) {
                continue;
              }
            }
            else if (SNBMidlet.laneMode == 1)
            {
              if ((SNBMidlet.playerX <= SNBMidlet.cellX) || (SNBMidlet.cellX >= SNBMidlet.endX) || outside) {
                continue;
              }
            }
            else if ((SNBMidlet.laneMode == 2) && ((SNBMidlet.playerX >= SNBMidlet.cellX) || (SNBMidlet.cellX <= 0) || outside)) {
              continue;
            }
            int num = SNBMidlet.drawQueue[idx + 1];
            // Only the four numbers colorCount-3 to colorCount, inclusive, score; any other number
            // just removes the record.
            if ((num <= SNBMidlet.colorCount) && (num >= SNBMidlet.colorCount - 3))
            {
              skipIntro();
              removeEffect(idx, true);
              // The three damage values are 20, 30 and 40 px in 16.16 fixed point (1310720 = 20 <<
              // 16).
              switch (num % 3)
              {
                case 0: 
                  bgScale -= 1310720;
                  break;
                case 1: 
                  bgScale -= 1966080;
                  break;
                case 2: 
                  bgScale -= 2621440;
                  break;
              }
              // When bgScale reaches zero or below, the round ends in state 9 for stages below 6,
              // or state 10 for stage 7. Otherwise a fresh bounce count is rolled and the
              // cellFlags record is switched off.
              if (SNBMidlet.bgScale <= 0)
              {
                if (SNBMidlet.stage <= 6)
                {
                  changeState(9);
                }
                else
                {
                  changeState(10);
                }
              }
              else if (SNBMidlet.stage <= 6)
              {
                changeState(6);
                SNBMidlet.offset = 0;
                phaseCount = randomRange(SNBMidlet.minRoll, SNBMidlet.maxRoll);
                phaseCounter = SNBMidlet.phaseCount;
                SNBMidlet.cellFlags[(SNBMidlet.clearTimer + 0)] = 0;
              }
              else
              {
                changeState(8);
                SNBMidlet.offset = 0;
              }
            }
            else {
              removeEffect(idx, false);
            }
          }
        }
      }
    }
  }
  
  private static void checkBonusPickup()
  {
    if (SNBMidlet.phase2 < 7)
    {
      setTargetRange();
      if ((SNBMidlet.hitLeft2 > SNBMidlet.rightTarget) || (SNBMidlet.hitRight2 < SNBMidlet.leftTarget) || (SNBMidlet.hitTop2 > SNBMidlet.bottomTarget) || (SNBMidlet.hitBottom < SNBMidlet.topTarget)) {
        return;
      }
      if (SNBMidlet.cellX - SNBMidlet.playerX > 0) {}
      // The amount is 15 px in 16.16 fixed point (983040 = 15 << 16), and the direction is 1 on
      // either side.
      applyDamage(983040, 1);
    }
  }
  
  private static void chooseMode()
  {
    // A mode change happens only when this roll is 1.
    int i = randomRange(0, 5);
    
    if (i == 1) {
      if (SNBMidlet.laneMode == 0)
      {
        // Adding randomRange(1, 2) and taking the result mod 3 picks one of the other two lanes; a
        // roll of 1 or 2 never gives back the current lane.
        SNBMidlet.laneMode = ((0 + randomRange(1, 2)) % 3);
        SNBMidlet.savedMode = SNBMidlet.laneMode;
        if (SNBMidlet.laneMode == 1) {
          // Spawn points are 135 px off the left edge for lane 1 (-8847360 = -135 << 16), 135 px
          // past endX for lane 2, and 35 px above the top at spawnX for lane 0. All are in 16.16
          // fixed point.
          SNBMidlet.posX = -8847360;
        } else {
          SNBMidlet.posX = (SNBMidlet.endX << 16) + 8847360;
        }
        SNBMidlet.posY = SNBMidlet.bottomLimit;
      }
      else if (SNBMidlet.laneMode == 1)
      {
        SNBMidlet.laneMode = ((1 + randomRange(1, 2)) % 3);
        SNBMidlet.savedMode = SNBMidlet.laneMode;
        if (SNBMidlet.laneMode == 2)
        {
          SNBMidlet.posX = (SNBMidlet.endX << 16) + 8847360;
          SNBMidlet.posY = SNBMidlet.bottomLimit;
        }
        else
        {
          SNBMidlet.posY = -2293760;
          SNBMidlet.posX = SNBMidlet.spawnX;
        }
      }
      else
      {
        SNBMidlet.laneMode = ((2 + randomRange(1, 2)) % 3);
        SNBMidlet.savedMode = SNBMidlet.laneMode;
        if (SNBMidlet.laneMode == 1)
        {
          SNBMidlet.posX = -8847360;
          SNBMidlet.posY = SNBMidlet.bottomLimit;
        }
        else
        {
          SNBMidlet.posY = -2293760;
          SNBMidlet.posX = SNBMidlet.spawnX;
        }
      }
    }
  }
  
  private static void updateSprites()
  {
    // The cellFlags record starts at clearTimer. Slot 0 equal to 1 means active, slot 2 is x and
    // slot 4 is y, both in whole pixels taken from posX and posY.
    if (SNBMidlet.cellFlags[(SNBMidlet.clearTimer + 0)] != 1) {
      return;
    }
    if (SNBMidlet.laneMode == 0)
    {
      SNBMidlet.cellFlags[(SNBMidlet.clearTimer + 4)] = ((SNBMidlet.posY >> 16) - 40);
      SNBMidlet.cellFlags[(SNBMidlet.clearTimer + 2)] = (SNBMidlet.posX >> 16);
    }
    else if (SNBMidlet.laneMode == 1)
    {
      SNBMidlet.cellFlags[(SNBMidlet.clearTimer + 4)] = ((SNBMidlet.posY >> 16) - 18);
      SNBMidlet.cellFlags[(SNBMidlet.clearTimer + 2)] = ((SNBMidlet.posX >> 16) + 45);
    }
    else if (SNBMidlet.laneMode == 2)
    {
      SNBMidlet.cellFlags[(SNBMidlet.clearTimer + 4)] = ((SNBMidlet.posY >> 16) - 18);
      SNBMidlet.cellFlags[(SNBMidlet.clearTimer + 2)] = ((SNBMidlet.posX >> 16) - 45 + (SNBMidlet.endX << 3));
    }
  }
  
  private static void fadeOut()
  {
    // Each call lowers clickX by 3, along with slot 5 in lane 0 or slot 7 otherwise. At zero or
    // below, the record is switched off and caught is set.
    SNBMidlet.clickX -= 3;
    if (SNBMidlet.laneMode == 0) {
      SNBMidlet.cellFlags[(SNBMidlet.clearTimer + 5)] -= 3;
    } else {
      SNBMidlet.cellFlags[(SNBMidlet.clearTimer + 7)] -= 3;
    }
    if (SNBMidlet.clickX <= 0)
    {
      SNBMidlet.caught = true;
      SNBMidlet.cellFlags[(SNBMidlet.clearTimer + 0)] = 0;
    }
  }
  
  private static void checkTargetHit()
  {
    if (SNBMidlet.stage == 7)
    {
      setTargetRange();
      if ((SNBMidlet.hitLeft2 > SNBMidlet.rightTarget) || (SNBMidlet.hitRight2 < SNBMidlet.leftTarget) || (SNBMidlet.hitTop2 > SNBMidlet.bottomTarget) || (SNBMidlet.hitBottom < SNBMidlet.topTarget)) {
        return;
      }
      if (SNBMidlet.cellX - SNBMidlet.playerX > 0) {
        applyDamage(SNBMidlet.bgLength, -1);
      } else {
        applyDamage(SNBMidlet.bgLength, 1);
      }
    }
  }
  
  private static void updateProjectile()
  {
    // On the first leg of a run (phaseCounter still equal to phaseCount), the base along the
    // moving axis is captured.
    if (SNBMidlet.phaseCounter == SNBMidlet.phaseCount) {
      if (SNBMidlet.laneMode == 0) {
        SNBMidlet.baseX2 = SNBMidlet.baseX;
      } else {
        SNBMidlet.baseY2 = SNBMidlet.baseY;
      }
    }
    SNBMidlet.offset = interpolate(SNBMidlet.moveRange, SNBMidlet.moveLimit, powerX, SNBMidlet.moveDuration);
    if (SNBMidlet.laneMode == 0)
    {
      if (SNBMidlet.direction == -1) {
        SNBMidlet.posX = (SNBMidlet.baseX2 + SNBMidlet.offset * SNBMidlet.direction);
      } else {
        SNBMidlet.posX = (SNBMidlet.offset + SNBMidlet.baseX2);
      }
    }
    else if (SNBMidlet.direction == -1) {
      SNBMidlet.posY = (SNBMidlet.baseY2 + SNBMidlet.offset * SNBMidlet.direction);
    } else {
      SNBMidlet.posY = (SNBMidlet.offset + SNBMidlet.baseY2);
    }
    if (SNBMidlet.phaseCounter != 1)
    {
      // Reaching moveRange ends a leg. The next leg spans the screen minus a margin of 40 px in X
      // or 50 px in Y, with moveLimit at 3/4 of that range. The direction flips and the base is
      // moved to the current position.
      if (SNBMidlet.offset >= SNBMidlet.moveRange)
      {
        if (SNBMidlet.laneMode == 0) {
          SNBMidlet.moveRange = (SNBMidlet.endX << 16) - (40 << 16);
        } else {
          SNBMidlet.moveRange = (SNBMidlet.screenHeight << 16) - (50 << 16);
        }
        SNBMidlet.moveLimit = (SNBMidlet.moveRange * 3 / 4);
        SNBMidlet.moveDuration = SNBMidlet.cannonCount;
        powerX = 0;
        SNBMidlet.phaseCounter -= 1;
        SNBMidlet.direction *= -1;
        SNBMidlet.offset = 0;
        SNBMidlet.baseX2 = SNBMidlet.posX;
        SNBMidlet.baseY2 = SNBMidlet.posY;
      }
    }
    else if (SNBMidlet.laneMode == 0)
    {
      // On the last leg, the parity of phaseCount decides which way the run finishes. The position
      // is then snapped to its rest point, a new count is rolled, and state 4 begins.
      if (SNBMidlet.phaseCount % 2 == 0)
      {
        if (SNBMidlet.posX < SNBMidlet.spawnX)
        {
          SNBMidlet.posX = SNBMidlet.spawnX;
          phaseCount = randomRange(SNBMidlet.minRoll, SNBMidlet.maxRoll);
          phaseCounter = SNBMidlet.phaseCount;
          changeState(4);
          SNBMidlet.offset = 0;
        }
      }
      else if (SNBMidlet.posX > SNBMidlet.spawnX)
      {
        SNBMidlet.posX = SNBMidlet.spawnX;
        phaseCounter = randomRange(SNBMidlet.minRoll, SNBMidlet.maxRoll);
        phaseCount = SNBMidlet.phaseCounter;
        changeState(4);
        SNBMidlet.offset = 0;
      }
    }
    else if (SNBMidlet.phaseCount % 2 == 0)
    {
      if (SNBMidlet.cellY < SNBMidlet.playerY)
      {
        SNBMidlet.posY = SNBMidlet.bottomLimit;
        phaseCounter = randomRange(SNBMidlet.minRoll, SNBMidlet.maxRoll);
        phaseCount = SNBMidlet.phaseCounter;
        changeState(4);
        SNBMidlet.offset = 0;
      }
    }
    else if (SNBMidlet.posY > SNBMidlet.bottomLimit)
    {
      SNBMidlet.posY = SNBMidlet.bottomLimit;
      phaseCounter = randomRange(SNBMidlet.minRoll, SNBMidlet.maxRoll);
      phaseCount = SNBMidlet.phaseCounter;
      changeState(4);
      SNBMidlet.offset = 0;
    }
  }
  
  /**
   * The axis value divides moveDuration, so it must not be zero.
   */
  private static void moveAxis(int axis, int phase)
  {
    if (SNBMidlet.laneMode == 1) {
      SNBMidlet.posX = (SNBMidlet.originX + computeWobble(phase, elapsed, SNBMidlet.moveDuration / axis));
    } else if (SNBMidlet.laneMode == 2) {
      SNBMidlet.posX = (SNBMidlet.originX - computeWobble(phase, elapsed, SNBMidlet.moveDuration / axis));
    } else {
      SNBMidlet.posY = (SNBMidlet.originY + computeWobble(phase, elapsed, SNBMidlet.moveDuration / axis));
    }
  }
  
  private static void updatePauseState()
  {
    // blinkOn hides the cellFlags record, and paintSprites draws nothing while it is set.
    if (SNBMidlet.blinkOn) {
      SNBMidlet.cellFlags[(SNBMidlet.clearTimer + 0)] = 0;
    } else {
      SNBMidlet.cellFlags[(SNBMidlet.clearTimer + 0)] = 1;
    }
  }
  
  private static void loadSprites()
    throws IOException
  {
    SNBMidlet.canvasImage = loadSprite(141, null, null, false, true);
    SNBMidlet.altSpriteArr = new TileMap[2];
    SNBMidlet.altSpriteArr[spriteIdxB] = TileMap.load(22, 1);
    SNBMidlet.altSpriteArr[spriteIdxA] = TileMap.load(34, 1);
    // The array is one longer than spriteCount2. The last slot holds the default enemy sprite, and
    // slot 5 of spriteArr falls back to it.
    SNBMidlet.enemySprites = new TileMap[spriteCount2 + 1];
    SNBMidlet.enemySprites[spriteCount2] = TileMap.load(33, 0);
    SNBMidlet.enemySprites[enemyIdxA] = TileMap.load(30, 0);
    SNBMidlet.enemySprites[enemyIdxB] = TileMap.load(31, 0);
    SNBMidlet.enemySprites[enemyIdxC] = TileMap.load(32, 0);
    SNBMidlet.enemySprites[enemyIdxD] = TileMap.load(29, 0);
    SNBMidlet.spriteArr = new TileMap[10];
    SNBMidlet.spriteArr[0] = TileMap.load(38, 1);
    SNBMidlet.spriteArr[1] = TileMap.load(20, 1);
    SNBMidlet.spriteArr[6] = TileMap.load(36, 1);
    SNBMidlet.spriteArr[2] = TileMap.load(35, 1);
    // Slots 7 and 8 share the same TileMap object as altSpriteArr[spriteIdxA], so changing one
    // changes all three.
    SNBMidlet.spriteArr[7] = SNBMidlet.altSpriteArr[spriteIdxA];
    SNBMidlet.spriteArr[8] = SNBMidlet.altSpriteArr[spriteIdxA];
    SNBMidlet.spriteArr[9] = TileMap.load(39, 1);
    SNBMidlet.spriteArr[3] = TileMap.load(28, 1);
    SNBMidlet.spriteArr[4] = TileMap.load(37, 1);
    SNBMidlet.spriteArr[5] = SNBMidlet.enemySprites[spriteCount2];
    SNBMidlet.hitSprite = TileMap.load(21, 1);
    SNBMidlet.arrowSprite = TileMap.load(23, 1);
    SNBMidlet.flashSprite = TileMap.load(24, 1);
  }
  
  private static void initGame2()
  {
    resetObjects();
    
    setTitleText(readStringAt(4));
    
    SNBMidlet.stageTally = 0;
    SNBMidlet.waveTally = 0;
    SNBMidlet.enemyFrame = 1;
    SNBMidlet.lastEvent = 0;
    SNBMidlet.eventTimer = -1;
    
    // difficulty is used 1-based. A value of 0 or one past the table length throws
    // ArrayIndexOutOfBoundsException.
    SNBMidlet.speedCap = levelSpeeds[(difficulty - 1)];
    SNBMidlet.speedTable = levelDelays[(difficulty - 1)];
    
    SNBMidlet.scrollBase = 375;
    
    SNBMidlet.drawX = (SNBMidlet.endX >> 1);
    SNBMidlet.enemyIndex = spriteCount2;
    
    startStage(levelSteps[(difficulty - 1)]);
    
    // This holds 10 records of 8 ints, one per spriteArr slot (offset / 8). Slot 0 is x in 16.16
    // fixed point, slot 1 is y in pixels, slots 2 and 3 are copies made by triggerEvent, slot 6 is
    // a layer mask tested by paintSprites, and slot 7 is a flag.
    SNBMidlet.dialogEntries = new int[80];
    SNBMidlet.dialogEntries[48] = 0;
    SNBMidlet.dialogEntries[49] = -15;
    SNBMidlet.dialogEntries[52] = 26;
    SNBMidlet.dialogEntries[53] = 55;
    SNBMidlet.dialogEntries[54] = 1;
    SNBMidlet.dialogEntries[55] = 0;
    SNBMidlet.dialogEntries[0] = 0;
    SNBMidlet.dialogEntries[1] = -20;
    SNBMidlet.dialogEntries[4] = 26;
    SNBMidlet.dialogEntries[5] = 55;
    SNBMidlet.dialogEntries[6] = 1;
    SNBMidlet.dialogEntries[7] = 0;
    SNBMidlet.dialogEntries[8] = 0;
    SNBMidlet.dialogEntries[9] = -20;
    SNBMidlet.dialogEntries[12] = 26;
    SNBMidlet.dialogEntries[13] = 55;
    SNBMidlet.dialogEntries[14] = 1;
    SNBMidlet.dialogEntries[15] = 0;
    SNBMidlet.dialogEntries[16] = 0;
    SNBMidlet.dialogEntries[17] = -20;
    SNBMidlet.dialogEntries[20] = 26;
    SNBMidlet.dialogEntries[21] = 55;
    SNBMidlet.dialogEntries[22] = 1;
    SNBMidlet.dialogEntries[23] = 0;
    SNBMidlet.dialogEntries[24] = 0;
    SNBMidlet.dialogEntries[25] = -20;
    SNBMidlet.dialogEntries[28] = 26;
    SNBMidlet.dialogEntries[29] = 55;
    SNBMidlet.dialogEntries[30] = 1;
    SNBMidlet.dialogEntries[31] = 0;
    SNBMidlet.dialogEntries[32] = 0;
    SNBMidlet.dialogEntries[33] = -20;
    SNBMidlet.dialogEntries[36] = 26;
    SNBMidlet.dialogEntries[37] = 55;
    SNBMidlet.dialogEntries[38] = 1;
    SNBMidlet.dialogEntries[39] = 0;
    SNBMidlet.dialogEntries[40] = 0;
    SNBMidlet.dialogEntries[41] = -20;
    SNBMidlet.dialogEntries[44] = 26;
    SNBMidlet.dialogEntries[45] = 55;
    SNBMidlet.dialogEntries[46] = 1;
    SNBMidlet.dialogEntries[47] = 0;
    // The records at offsets 56 and 64 are the only ones with a nonzero x, at +70 and -70 px.
    // Their bits in dialogCode are 0x80 and 0x100.
    SNBMidlet.dialogEntries[56] = 70 << 16;
    SNBMidlet.dialogEntries[57] = 0;
    SNBMidlet.dialogEntries[60] = 27;
    SNBMidlet.dialogEntries[61] = 24;
    SNBMidlet.dialogEntries[62] = 1;
    SNBMidlet.dialogEntries[63] = 0;
    SNBMidlet.dialogEntries[64] = (-70 << 16);
    SNBMidlet.dialogEntries[65] = 0;
    SNBMidlet.dialogEntries[68] = 27;
    SNBMidlet.dialogEntries[69] = 24;
    SNBMidlet.dialogEntries[70] = 1;
    SNBMidlet.dialogEntries[71] = 0;
    SNBMidlet.dialogEntries[72] = 0;
    SNBMidlet.dialogEntries[73] = -80;
    SNBMidlet.dialogEntries[76] = 22;
    SNBMidlet.dialogEntries[77] = 50;
    SNBMidlet.dialogEntries[78] = 1;
    SNBMidlet.dialogEntries[79] = 0;
    
    // This snapshots the starting positions into slots 2 and 3 before any other event runs.
    triggerEvent(0);
    
    // The two set bits are 1 << (64 / 8) and 1 << (56 / 8), one for each record that triggerEvent
    // cases 21 and 23 clear and re-arm.
    SNBMidlet.dialogCode |= 0x100;
    SNBMidlet.dialogCode |= 0x80;
    SNBMidlet.advanceCode = 355;
    SNBMidlet.offsetY = (SNBMidlet.endX >> 1);
    
    // These slots may have been re-pointed by triggerEvent cases 21, 22 and 23 in an earlier game,
    // so they are restored to the defaults that loadSprites set.
    SNBMidlet.spriteArr[5] = SNBMidlet.enemySprites[spriteCount2];
    SNBMidlet.enemyFrame = 1;
    
    SNBMidlet.spriteArr[7] = SNBMidlet.altSpriteArr[spriteIdxA];
    SNBMidlet.spriteArr[8] = SNBMidlet.altSpriteArr[spriteIdxA];
  }
  
  /**
   * Every event first copies each record's current x and y (slots 0 and 1) into slots 2 and 3, so
   * the position in force when the event fired is kept. The event number is then stored in
   * bonusPoints, which paintSprites uses to choose what to draw.
   */
  private static void triggerEvent(int event)
  {
    for(int i = 0; i < SNBMidlet.dialogEntries.length; i += 8)
    {
      SNBMidlet.dialogEntries[(i + 2)] = SNBMidlet.dialogEntries[(i + 0)];
      SNBMidlet.dialogEntries[(i + 3)] = SNBMidlet.dialogEntries[(i + 1)];
    }
    switch(event)
    {
      case 15:
        SNBMidlet.dialogBaseY = SNBMidlet.sweepPos;
        break;
      case 16:
        SNBMidlet.dialogBaseY = SNBMidlet.sweepPos;
        break;
      case 17:
        lastX = SNBMidlet.playerX;
        break;
      case 3:
        if(randomRange(0, 1) == 0)
        {
          // The sweep starts 90 px beyond the right edge with direction 1, or 90 px before the
          // left edge with direction -1.
          SNBMidlet.sweepPos = (SNBMidlet.dialogBaseY = (SNBMidlet.endX + 90));
          SNBMidlet.dialogDirection = 1;
        }
        else
        {
          SNBMidlet.sweepPos = (SNBMidlet.dialogBaseY = -90);
          SNBMidlet.dialogDirection = -1;
        }
        if(randomRange(0, 1) == 0) {
          SNBMidlet.sweepLane = 165 - (SNBMidlet.fileListState << 1);
        } else {
          SNBMidlet.sweepLane = 165;
        }
        break;
      case 4:
        SNBMidlet.dialogBaseY = SNBMidlet.sweepPos;
        // For example, mapCols 2, leftIcons 3 and scaleFactor 60 give 2*3 + 180*3/60 = 15.
        // scaleFactor must not be zero, and difficulty must be at least 1.
        SNBMidlet.swingOffset = SNBMidlet.mapCols * leftIcons[(difficulty - 1)] + 180 * leftIcons[(difficulty - 1)] / SNBMidlet.scaleFactor;
        SNBMidlet.dialogDirection *= -1;
        break;
      case 5:
        SNBMidlet.dialogBaseY = SNBMidlet.sweepPos;
        SNBMidlet.dialogDirection *= -1;
        SNBMidlet.swingOffset = SNBMidlet.dialogX;
        break;
      case 6:
        SNBMidlet.dialogDirection *= -1;
        break;
      case 2:
        SNBMidlet.eventTimer = randomRange(1000, 2000);
        break;
      case 8:
        SNBMidlet.sweepLane = SNBMidlet.playerX;
        SNBMidlet.sweepPos = (SNBMidlet.dialogBaseY = -25);
        break;
      case 9:
        SNBMidlet.dialogBaseY = SNBMidlet.sweepPos;
        break;
      case 10:
        SNBMidlet.dialogBaseY = SNBMidlet.sweepPos;
        break;
      case 12:
        SNBMidlet.bottomBound = 22;
        SNBMidlet.lastTileY = 3500;
        break;
      case 13:
        SNBMidlet.dialogEntries[79] = 1;
        for(int i = 0; i < SNBMidlet.dialogEntries.length; i += 8) {
          SNBMidlet.dialogEntries[(i + 6)] = 2;
        }
        break;
      case 18:
        SNBMidlet.dialogEntries[(SNBMidlet.newGameCode + 7)] = 1;
        break;
      case 21:
        SNBMidlet.dialogEntries[(SNBMidlet.newGameCode + 7)] = 0;
        flashTimer = 0;
        // Operator precedence makes this ~(1 << (newGameCode / 8)), which clears only the bit of
        // the current record. For example, newGameCode 64 clears 0x100 and newGameCode 56 clears
        // 0x80, the two bits initGame2 sets.
        SNBMidlet.dialogCode &= (1 << SNBMidlet.newGameCode / 8 ^ 0xFFFFFFFF);
        // When no record bits are left, a random sprite from 0..spriteCount2-1 is drawn into slot
        // 5, and record 16's flag (index 23) is set.
        if(SNBMidlet.dialogCode == 0)
        {
          SNBMidlet.enemyIndex = randomRange(0, spriteCount2 - 1);
          SNBMidlet.spriteArr[5] = SNBMidlet.enemySprites[SNBMidlet.enemyIndex];
          SNBMidlet.enemyFrame = 1;
          SNBMidlet.dialogEntries[23] = 1;
        }
        break;
      case 22:
        SNBMidlet.spriteArr[(SNBMidlet.newGameCode / 8)] = SNBMidlet.altSpriteArr[spriteIdxA];
        SNBMidlet.dialogEntries[(SNBMidlet.newGameCode + 6)] = 1;
        break;
      case 23:
        SNBMidlet.enemyIndex = spriteCount2;
        SNBMidlet.spriteArr[5] = SNBMidlet.enemySprites[SNBMidlet.enemyIndex];
        SNBMidlet.enemyFrame = 1;
        SNBMidlet.dialogEntries[23] = 0;
        // This re-arms exactly one record. If bit 0x100 is clear, the record at offset 64 is
        // chosen; otherwise the record at offset 56 is chosen. Its bit is set again so case 21 can
        // clear it later.
        if((SNBMidlet.dialogCode & 0x100) == 0)
        {
          SNBMidlet.newGameCode = 64;
          SNBMidlet.dialogCode |= 0x100;
        }
        else
        {
          SNBMidlet.newGameCode = 56;
          SNBMidlet.dialogCode |= 0x80;
        }
        break;
      case 24:
        SNBMidlet.dialogEntries[(SNBMidlet.newGameCode + 6)] = 2;
        break;
      case 26:
        SNBMidlet.bottomBound = 11;
        SNBMidlet.lastTileY = 2000;
        break;
      case 27:
        if(SNBMidlet.playerX >= SNBMidlet.endX >> 1) {
          addObject(8, 0);
        } else {
          addObject(8, 1);
        }
        break;
    }
    SNBMidlet.bonusPoints = event;
    SNBMidlet.dialogX = 0;
  }
  
  private static void paintSprites(int layers)
  {
    if(blinkOn) {
      return;
    }
    // Events below 12 draw single effect sprites. Events 8 to 10 draw the hit sprite with
    // sweepLane as x. Events 4 and 5 draw the arrow with sweepPos as x and sweepLane as y.
    if(SNBMidlet.bonusPoints < 12)
    {
      if((layers & 0x1) != 0) {
        SNBMidlet.flashSprite.drawLayer(1, SNBMidlet.canvasImage, SNBMidlet.offsetY - SNBMidlet.cameraX, SNBMidlet.scrollBase - SNBMidlet.cameraY2, 0);
      }
      if((SNBMidlet.bonusPoints >= 8) && (SNBMidlet.bonusPoints <= 10))
      {
        SNBMidlet.hitSprite.drawLayer(1, SNBMidlet.canvasImage, SNBMidlet.sweepLane - SNBMidlet.cameraX, SNBMidlet.sweepPos - SNBMidlet.cameraY2, 0);
        return;
      }
      if((SNBMidlet.bonusPoints < 4) || (SNBMidlet.bonusPoints > 5)) {
        return;
      }
      // Transform 4 mirrors the arrow when the direction is -1; event 5 inverts that choice.
      int mirror = SNBMidlet.dialogDirection == -1 ? 4 : 0;
      if(SNBMidlet.bonusPoints == 5) {
        mirror = mirror == 4 ? 0 : 4;
      }
      SNBMidlet.arrowSprite.drawLayer(1, SNBMidlet.canvasImage, SNBMidlet.sweepPos - SNBMidlet.cameraX, SNBMidlet.sweepLane - SNBMidlet.cameraY2, mirror);
      int i = 0;
      return;
    }
    for(int i = 0; i < SNBMidlet.dialogEntries.length; i += 8)
    {
      int j = 1;
      if((layers & SNBMidlet.dialogEntries[(i + 6)]) != 0)
      {
        // The record at offset 40 is spriteArr slot 5, the enemy sprite, and it alone uses
        // enemyFrame.
        if(i == 40) {
          j = SNBMidlet.enemyFrame;
        }
        // spriteFlags bit 0x1 draws the sprite plain and bit 0x2 draws it mirrored; with both bits
        // set it is drawn twice. x is drawX plus the integer part of slot 0, and y is advanceCode
        // plus slot 1.
        if((spriteFlags[(i / 8)] & 0x1) != 0) {
          SNBMidlet.spriteArr[(i / 8)].drawLayer(j, SNBMidlet.canvasImage, SNBMidlet.drawX + (SNBMidlet.dialogEntries[(i + 0)] >> 16) - SNBMidlet.cameraX, SNBMidlet.advanceCode + SNBMidlet.dialogEntries[(i + 1)] - SNBMidlet.cameraY2, 0);
        }
        if((spriteFlags[(i / 8)] & 0x2) != 0) {
          SNBMidlet.spriteArr[(i / 8)].drawLayer(j, SNBMidlet.canvasImage, SNBMidlet.drawX + (SNBMidlet.dialogEntries[(i + 0)] >> 16) - SNBMidlet.cameraX, SNBMidlet.advanceCode + SNBMidlet.dialogEntries[(i + 1)] - SNBMidlet.cameraY2, 4);
        }
      }
    }
  }
  
  /**
   * After this runs, paintSprites and triggerEvent would hit null until loadSprites and initGame2
   * run again.
   */
  private static void releaseResources3()
  {
    SNBMidlet.dialogEntries = null;
    SNBMidlet.canvasImage = null;
    SNBMidlet.spriteArr = null;
    SNBMidlet.hitSprite = null;
    SNBMidlet.arrowSprite = null;
    SNBMidlet.flashSprite = null;
    SNBMidlet.altSpriteArr = null;
    SNBMidlet.enemySprites = null;
  }
  
}
