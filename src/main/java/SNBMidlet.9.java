import java.io.IOException;

public final class SNBMidlet extends GameMidlet
{
	public static int selectedItem = -1;
	public static int currentIndex = -1;
	private static boolean paused;

	public static final byte[] flagBytes;

	public static int[] blockTypes;
	public static byte[] stringData;

	/** The current level index. */
	public static int levelIndex;

	/** The current game mode. */
	public static short difficulty;
	public static int inputFlags2;
	public static int playerCount;
	public static int fieldWidth;
	public static int clipX2;
	public static int cameraX;
	public static int cameraY2;
	public static int cursorX;
	public static int menuCount;
	public static Sprite background;
	public static int spawnX;
	public static int bottomLimit;
	public static int checkpoint;
	public static int selectedSlot;
	public static int groundY;
	public static int gemCount;
	public static boolean blinkOn;
	public static int[] cellFlags;
	public static int blockSize;
	public static int ballX;
	public static int ballY;
	public static int ballTargetX;
	public static int ballTargetY;
	public static int arrowCount;
	public static int moveInterval;
	public static long elapsedTime;

	private static int stage;
	private static int phase2;
	private static int nextState2;
	private static int stateDuration;
	private static long stateTicks;
	private static int powerX;
	private static int elapsed;

	/* Positions are 16.16 fixed point; cellX and cellY hold the integer part. */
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
	public static int phaseCounter;
	public static int phaseCount;
	public static int minRoll;
	public static int maxRoll;
	public static int savedMode;

	/** Whether the current level is night mode. */
	public static boolean isNight;
	public static int bgScale;
	public static int animFrame2;
	public static int barrelCount;
	public static int limitA;
	public static int cannonCount;
	public static int choiceSelectCode;
	public static int clearTimer;
	public static int clickX;
	public static boolean caught;
	public static int clickY;
	public static int clickCount;

	public static Sprite bgImage2;
	public static Sprite tileImage;
	public static Sprite frameImage;

	/** Player tile maps (4 directions). */
	public static TileMap[] playerSprites;

	public static TileMap[] tileSprites2;

	public static TileMap effectSprite;
	public static TileMap curSprite;
	public static TileMap curTiles;
	public static int colorCount;
	public static long noInputTicks;
	public static int anchorX2;
	public static int anchorY2;
	public static int backOnlyCode;
	public static int bgLength;
	public static byte[] mapCells;
	public static int mapCols;
	public static int endX;
	public static int badgeFrame;

	/**
	 * Initializes level-specific sprites based on the level theme.
	 * Maps game difficulty and level index to appropriate tile set and effect assets.
	 */
	private static void initLevelSprites() throws IOException
	{
		playerSprites = new TileMap[4];
		tileSprites2 = new TileMap[4];

		// Slots 0 and 3 are used only in lane 0. Slots 1 and 2 are used in the side lanes. The
		// same slot layout applies to tileSprites2.
		playerSprites[0] = TileMap.load(18, 1);
		playerSprites[1] = TileMap.load(19, 1);
		playerSprites[3] = TileMap.load(16, 0);
		playerSprites[2] = TileMap.load(17, 0);

		bgImage2 = loadSprite(136, null, null, false, true);
		frameImage = loadSprite(165, null, null, false, true);
		initEffects();

		// Every branch below sets a value from 5 to 8, so speedIndex - 5 is 0 to 3 when a case
		// matches.
		int speedIndex = -1;

		if (difficulty == 3)
		{
			backOnlyCode = randomRange(0, 3);

			switch (backOnlyCode)
			{
			case 0:
				tileImage = loadSprite(139, null, null, false, true);
				tileSprites2[0] = TileMap.load(10, 0);
				tileSprites2[1] = TileMap.load(11, 0);
				tileSprites2[3] = TileMap.load(8, 0);
				tileSprites2[2] = TileMap.load(9, 0);
				effectSprite = TileMap.load(115, 1);
				speedIndex = 6;
				break;
			case 1:
				tileImage = loadSprite(140, null, null, false, true);
				tileSprites2[0] = TileMap.load(14, 0);
				tileSprites2[1] = TileMap.load(15, 0);
				tileSprites2[3] = TileMap.load(12, 0);
				tileSprites2[2] = TileMap.load(13, 0);
				effectSprite = TileMap.load(116, 1);
				speedIndex = 5;
				break;
			case 2:
				tileImage = loadSprite(137, null, null, false, true);
				tileSprites2[0] = TileMap.load(2, 0);
				tileSprites2[1] = TileMap.load(3, 0);
				tileSprites2[3] = TileMap.load(0, 0);
				tileSprites2[2] = TileMap.load(1, 0);
				effectSprite = TileMap.load(113, 1);
				speedIndex = 7;
				break;
			case 3:
				tileImage = loadSprite(138, null, null, false, true);
				tileSprites2[0] = TileMap.load(6, 0);
				tileSprites2[1] = TileMap.load(7, 0);
				tileSprites2[3] = TileMap.load(4, 0);
				tileSprites2[2] = TileMap.load(5, 0);
				effectSprite = TileMap.load(114, 1);
				speedIndex = 7;
				break;
			}
		}
		else
		{
			switch (flagBytes[levelIndex])
			{
			case 1:
				tileImage = loadSprite(140, null, null, false, true);
				tileSprites2[0] = TileMap.load(14, 0);
				tileSprites2[1] = TileMap.load(15, 0);
				tileSprites2[3] = TileMap.load(12, 0);
				tileSprites2[2] = TileMap.load(13, 0);
				effectSprite = TileMap.load(116, 1);
				speedIndex = 5;
				break;
			case 2:
				tileImage = loadSprite(139, null, null, false, true);
				tileSprites2[0] = TileMap.load(10, 0);
				tileSprites2[1] = TileMap.load(11, 0);
				tileSprites2[3] = TileMap.load(8, 0);
				tileSprites2[2] = TileMap.load(9, 0);
				effectSprite = TileMap.load(115, 1);
				speedIndex = 6;
				break;
			case 3:
				tileImage = loadSprite(138, null, null, false, true);
				tileSprites2[0] = TileMap.load(6, 0);
				tileSprites2[1] = TileMap.load(7, 0);
				tileSprites2[3] = TileMap.load(4, 0);
				tileSprites2[2] = TileMap.load(5, 0);
				effectSprite = TileMap.load(114, 1);
				speedIndex = 7;
				break;
			case 5:
				tileImage = loadSprite(137, null, null, false, true);
				tileSprites2[0] = TileMap.load(2, 0);
				tileSprites2[1] = TileMap.load(3, 0);
				tileSprites2[3] = TileMap.load(0, 0);
				tileSprites2[2] = TileMap.load(1, 0);
				effectSprite = TileMap.load(113, 1);
				speedIndex = 8;
				break;
			}
		}

		// A zero setting for this slot applies the upgrade and starts play right away.
		if (getSpeedSetting(speedIndex - 5) == 0)
		{
			applyUpgrade(speedIndex);
			selectedSlot = speedIndex - 5;
			beginPlay();
		}
	}

	private static void initLevel()
	{
		startStage(0x0F);
		setTitleText(readStringAt(0x03));
		changeState(0);
		noInputTicks = 0;
		elapsed = 0;

		savedMode = 2;

		blockSize = 1;

		animFrame2 = 1;

		// Values outside 1, 2, 3 and 5 leave every setting below, including minRoll and maxRoll,
		// as the previous level left them.
		switch (flagBytes[levelIndex])
		{
		case 1:
			clickY = 0x77EEFF;
			clickCount = 0x55CCFF;
			colorCount = 3;
			if (difficulty == 2)
			{
				// In every branch barrelCount equals bgLength and arrowCount equals moveInterval.
				barrelCount = 0x960000;
				bgScale = 0x320000;
				isNight = false;
				arrowCount = 2000;
				moveInterval = 2000;
				limitA = 2500;
				choiceSelectCode = 1;
				cannonCount = 2500;
				minRoll = 1;
				maxRoll = 2;
				bgLength = 0x960000;
			}
			else
			{
				barrelCount = 0x280000;
				bgScale = 0x320000;
				isNight = false;
				arrowCount = 3000;
				moveInterval = 3000;
				limitA = 3000;
				choiceSelectCode = 0;
				cannonCount = 3000;
				minRoll = 2;
				maxRoll = 2;
				bgLength = 0x280000;
			}
			break;
		case 2:
			clickY = 0xFF8811;
			clickCount = 0xEE3300;
			colorCount = 6;
			if (difficulty == 2)
			{
				barrelCount = 0xC80000;
				bgScale = 0x3C0000;
				isNight = false;
				arrowCount = 1500;
				moveInterval = 1500;
				limitA = 2500;
				choiceSelectCode = 1;
				cannonCount = 2000;
				minRoll = 1;
				maxRoll = 3;
				bgLength = 0xC80000;
			}
			else
			{
				barrelCount = 0x3C0000;
				bgScale = 0x3C0000;
				isNight = false;
				arrowCount = 2500;
				moveInterval = 2500;
				limitA = 3000;
				choiceSelectCode = 1;
				cannonCount = 2500;
				minRoll = 2;
				maxRoll = 3;
				bgLength = 0x3C0000;
			}
			break;
		case 3:
			if (difficulty == 2)
			{
				clickY = 0xFFEE66;
				clickCount = 0xFFCC33;
				colorCount = 9;
				barrelCount = 0xFA0000;
				bgScale = 0x460000;
				isNight = true;
				arrowCount = 1000;
				moveInterval = 1000;
				limitA = 2500;
				choiceSelectCode = 1;
				cannonCount = 1500;
				minRoll = 1;
				maxRoll = 3;
				bgLength = 0xFA0000;
			}
			else
			{
				clickY = 0xFFEE66;
				clickCount = 0xFFCC33;
				colorCount = 9;
				barrelCount = 0x460000;
				bgScale = 0x460000;
				isNight = true;
				arrowCount = 2000;
				moveInterval = 2000;
				limitA = 3000;
				choiceSelectCode = 1;
				cannonCount = 2000;
				minRoll = 1;
				maxRoll = 2;
				bgLength = 0x460000;
			}
			break;
		case 5:
			if (difficulty == 2)
			{
				clickY = 0xBBFFBB;
				clickCount = 0x66FF66;
				colorCount = 12;
				barrelCount = 0x12C0000;
				bgScale = 0x500000;
				isNight = true;
				arrowCount = 1000;
				moveInterval = 1000;
				limitA = 2000;
				choiceSelectCode = 1;
				cannonCount = 1500;
				minRoll = 1;
				maxRoll = 4;
				bgLength = 0x12C0000;
			}
			else
			{
				clickY = 0xBBFFBB;
				clickCount = 0x66FF66;
				colorCount = 12;
				barrelCount = 0x5A0000;
				bgScale = 0x500000;
				isNight = true;
				arrowCount = 1500;
				moveInterval = 1500;
				limitA = 2500;
				choiceSelectCode = 1;
				cannonCount = 1500;
				minRoll = 1;
				maxRoll = 3;
				bgLength = 0x5A0000;
			}
			if (difficulty != 3)
			{
				int[] num = new int[]
				{
					1, 2, 4, 5, 7, 8
				};
				for (int i = 0; i < num.length; i++)
				{
					placeBlock(num[i], 8, 0x21);
					// The index mapCols * 7 + column addresses row 7, so mapCells must hold at
					// least eight full rows. Even columns get 2 and odd columns get 1.
					mapCells[(mapCols * 7 + num[i])] = (byte)(num[i] % 2 == 0 ? 2 : 1);
				}
				int elem = randomRange(0, num.length - 1);
				placeBlock(num[elem], 8, 0x25);
				mapCells[(mapCols * 7 + num[elem])] = (byte)13;

				// An offset of 1 to length-1, taken modulo the length, always lands on a different
				// column than the first pick. For example, elem 4 plus 3 gives 7 % 6 = 1. It never
				// wraps back to 4.
				elem = (elem + randomRange(1, num.length - 1)) % num.length;
				placeBlock(num[elem], 8, 0x25);
				mapCells[(mapCols * 7 + num[elem])] = (byte)13;
			}
			break;
		}
		// The roll lies between minRoll and maxRoll inclusive. When both are 2, it is always 2.
		phaseCount = randomRange(minRoll, maxRoll);
		phaseCounter = phaseCount;
	}

	private static void setState(int newState)
	{
		phase2 = newState;
		// Moves are relative to where the previous phase ended. The snapshot and the elapsed reset
		// must happen before the switch, which may overwrite them for a fresh lane.
		baseX = posX;
		baseY = posY;
		elapsed = 0;
		switch (newState)
		{
		case 2:
			// Adding 1 or 2 before the modulo always picks a lane other than the last one. For
			// example, savedMode 2 gives lane 0 or 1. initLevel seeds savedMode with 2, so the
			// first lane is never 2.
			laneMode = (savedMode + randomRange(1, 2)) % 3;
			savedMode = laneMode;
			switch (laneMode)
			{
			case 0:
				// Positions are 16.16, so this starts lane 0 at 10 units. The side lanes start 135
				// units outside either end of the field.
				baseX = posX = 0x10000 * 10;
				baseY = posY = 0;
				moveSign = 1;
				curSprite = playerSprites[0];
				curTiles = tileSprites2[0];
				break;
			case 1:
				baseX = posX = -(0x10000 * 135);
				baseY = posY = 0x10000 * 50;
				moveSign = 1;
				curSprite = playerSprites[1];
				curTiles = tileSprites2[1];
				break;
			case 2:
				baseX = posX = (endX << 16) + 0x10000 * 135;
				baseY = posY = 0x10000 * 50;
				moveSign = -1;
				curSprite = playerSprites[1];
				curTiles = tileSprites2[1];
				break;
			}
			if (laneMode == 0)
			{
				moveRange = 0x10000 * 55;
			}
			else
			{
				moveRange = 0x10000 * 100;
			}
			// advanceMove stops once offset reaches moveLimit, so the lane entry covers three
			// quarters of moveRange. For example, 55 units stop at 41.25 units. moveRange * 3 must
			// fit in an int, which holds while moveRange stays below about 10900 units.
			moveLimit = moveRange * 3 / 4;
			moveDuration = 3000;
			break;

		case 3:
			if (laneMode == 0)
			{
				// Travel heads back toward spawnX, and the power timer restarts for this shot.
				direction = baseX > spawnX ? -1 : 1;
				curSprite = playerSprites[0];
				curTiles = tileSprites2[0];
				// This range scales with endX. Together with the 3/4 step below, it limits how
				// wide endX can be before moveRange * 3 overflows.
				moveRange = (endX << 16) - 0x10000 * 10;
			}
			else
			{
				direction = baseY > bottomLimit ? -1 : 1;
				curSprite = playerSprites[1];
				curTiles = tileSprites2[1];
				moveRange = (badgeFrame << 16) - 0x10000 * 95;
			}
			moveLimit = moveRange * 3 / 4;
			moveDuration = cannonCount;

			powerX = 0;
			break;

		case 4:
			if (laneMode == 0)
			{
				curSprite = playerSprites[3];
				curTiles = tileSprites2[3];
			}
			else
			{
				curSprite = playerSprites[2];
				curTiles = tileSprites2[2];
			}
			// Phases 4, 5, 6 and 9 each reverse the direction taken by the phase before them.
			moveSign *= -1;
			moveRange = 0x10000 * 25;
			moveLimit = 0x10000 * 25 * 3 / 4;
			moveDuration = 750;

			// advanceMove reads these anchors instead of baseX and baseY while phase2 is 4.
			anchorX2 = posX;
			anchorY2 = posY;
			break;

		case 5:
			if (laneMode == 0)
			{
				curSprite = playerSprites[3];
				curTiles = tileSprites2[3];
			}
			else
			{
				curSprite = playerSprites[1];
				curTiles = tileSprites2[1];
			}
			moveSign *= -1;
			moveRange = 0x10000 * 30;
			moveLimit = 0x10000 * 30 * 3 / 4;
			moveDuration = 250;
			break;

		case 6:
			if (laneMode == 0)
			{
				curSprite = playerSprites[0];
				curTiles = tileSprites2[0];
			}
			else
			{
				curSprite = playerSprites[1];
				curTiles = tileSprites2[1];
			}
			moveSign *= -1;
			moveRange = 0x10000 * 75;
			moveLimit = 0x10000 * 75 * 3 / 4;
			moveDuration = 1000;
			break;

		case 7:
			if (laneMode == 0)
			{
				curSprite = playerSprites[3];
				curTiles = tileSprites2[3];
			}
			else
			{
				curSprite = playerSprites[2];
				curTiles = tileSprites2[2];
			}
			switch (laneMode)
			{
			case 0:
				moveSign = -1;
				moveRange = baseY + (badgeFrame << 16);
				break;

			case 1:
				moveSign = -1;
				moveRange = baseX + endX << 16;
				break;

			case 2:
				moveSign = 1;
				moveRange = baseX + endX << 16;
				break;
			}
			// The lane switch above still sets moveSign for this phase.
			moveRange = 0x10000 * 100;
			moveLimit = moveRange;
			moveDuration = 800;
			break;

		case 8:
			laneMode = (savedMode + randomRange(1, 2)) % 3;
			savedMode = laneMode;
			switch (laneMode)
			{
			case 0:
				baseX = posX = spawnX;
				baseY = posY = 0;
				moveSign = 1;
				curSprite = playerSprites[0];
				curTiles = tileSprites2[0];
				break;
			case 1:
				baseX = posX = -(0x10000 * 100);
				baseY = posY = bottomLimit;
				moveSign = 1;
				curSprite = playerSprites[1];
				curTiles = tileSprites2[1];
				break;
			case 2:
				baseX = posX = (endX << 16) + 0x10000 * 100;
				baseY = posY = bottomLimit;
				moveSign = -1;
				curSprite = playerSprites[1];
				curTiles = tileSprites2[1];
				break;
			}
			moveRange = 0x10000 * 70;
			moveLimit = moveRange * 3 / 4;
			moveDuration = 800;
			break;

		case 9:
			if (laneMode == 0)
			{
				curSprite = playerSprites[0];
				curTiles = tileSprites2[0];
			}
			else
			{
				curSprite = playerSprites[1];
				curTiles = tileSprites2[1];
			}
			moveSign *= -1;
			moveRange = 0x10000 * 100;
			moveLimit = 0x10000 * 100;
			moveDuration = 800;
			break;

		case 10:
			if (laneMode == 0)
			{
				curSprite = playerSprites[3];
				curTiles = tileSprites2[3];
				moveRange = (badgeFrame << 16) + 0x10000 * 540;
				moveSign = 1;
			}
			else
			{
				curSprite = playerSprites[2];
				curTiles = tileSprites2[2];
				moveRange = (endX << 16) + 0x10000 * 540;
				if (laneMode == 1)
				{
					moveSign = 1;
				}
				else
				{
					moveSign = -1;
				}
			}
			// moveLimit equals moveRange, so this phase runs the full distance over limitA ms.
			moveLimit = moveRange;
			moveDuration = limitA;
			break;

		case 11:
			if (laneMode == 0)
			{
				curSprite = playerSprites[3];
				curTiles = tileSprites2[3];
			}
			else
			{
				curSprite = playerSprites[2];
				curTiles = tileSprites2[2];
			}
			switch (laneMode)
			{
			case 0:
				moveSign = -1;
				break;

			case 1:
				moveSign = -1;
				break;

			case 2:
				moveSign = 1;
				break;
			}
			moveRange = 0x10000 * 180;
			moveLimit = moveRange;
			moveDuration = 1000;
			break;

		case 12:
			if (laneMode == 0)
			{
				curSprite = playerSprites[0];
				curTiles = tileSprites2[0];
			}
			else
			{
				curSprite = playerSprites[1];
				curTiles = tileSprites2[1];
			}
			break;

		case 13:
			if (laneMode == 0)
			{
				curSprite = playerSprites[0];
				curTiles = tileSprites2[0];
			}
			else
			{
				curSprite = playerSprites[1];
				curTiles = tileSprites2[1];
			}
			break;

		}
		animFrame2 = 1;
	}

	private static void changeState(int newStage)
	{
		stage = newStage;
		stateTicks = 0;
		switch (newStage)
		{
		case 2:
			setState(2);
			break;
		case 3:
			setState(3);
			break;
		case 4:
			setState(4);
			break;
		case 5:
			// Stage 5 is the timed pause. It swaps sprites but leaves phase2 and the position
			// untouched.
			if (laneMode == 0)
			{
				curSprite = playerSprites[3];
				curTiles = tileSprites2[3];
			}
			else
			{
				curSprite = playerSprites[2];
				curTiles = tileSprites2[2];
			}
			break;
		case 6:
			setState(7);
			break;
		case 7:
			setState(10);
			break;
		case 8:
			setState(11);
			break;
		case 9:
			setState(12);
			break;
		case 10:
			setState(13);
			break;
		}

		stage = newStage;
	}

	private static void updateState2()
	{
		updateTimers();
		elapsed += frameDelta;
		stateTicks += frameDelta;
		switch (stage)
		{
		case 0:
			if (elapsed > 6000)
			{
				changeState(2);
			}
			break;
		case 1:
			setTimedState(1500, 2);
			break;
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			updateSubState();
			break;

		case 5:         // timed pause
			if (elapsed >= stateDuration)
			{
				changeState(nextState2);
			}
			break;
		}

		// Stages 0 and 1 are intro waits, with no per-frame play updates or animation.
		if (stage > 1)
		{
			updateBall();
			checkBonusPickup();
			updateEnemies();
			checkTargetHit();
			updateEffects();

			powerX += frameDelta;

			animFrame2 = curSprite.resolveIndex(animFrame2, frameDelta);
		}

		// The arithmetic shift floors instead of truncating toward zero. 0x28000 gives cell 2,
		// while -0x8000 gives cell -1.
		cellX = posX >> 16;
		cellY = posY >> 16;
	}

	private static void updateSubState()
	{
		blocking:
		{
			switch (phase2)
			{
			case 2:
				if (!advanceMove())
				{
					// After the entry move ends, the lane holds for just over 300 ms of frame time
					// before the shot stage begins.
					if (noInputTicks > 300)
					{
						changeState(3);
						originX = posX;
						originY = posY;
						noInputTicks = 0;
						baseX2 = posX;
						baseY2 = posY;
					}
					else
					{
						noInputTicks += frameDelta;
					}
				}
				break blocking;

			case 3:
				cellX = posX >> 16;
				cellY = posY >> 16;
				updateProjectile();
				// While the outer stage is 4, the axis input is not applied.
				if (stage != 4)
				{
					moveAxis(0x02, 0x050000);
				}
				break blocking;

			case 4:
				if (!advanceMove())
				{
					elapsedTime = 0;
					setState(5);
				}
				break blocking;

			case 5:
				if (!advanceMove())
				{
					// A blockSize of 0 makes renderSprites draw the ball, placed 5 cells out from
					// the lane's side.
					blockSize = 0;
					if (laneMode == 1)
					{
						ballX = cellX - 5;
						ballY = cellY;
					}
					else if (laneMode == 2)
					{
						ballX = cellX + 5;
						ballY = cellY + 0;
					}
					else
					{
						ballX = cellX;
						ballY = cellY - 5;
					}

					setWaitState(1000, 6);
				}
				break blocking;

			case 6:
				if (!advanceMove())
				{
					// This phase stays here until blockSize is set back to 1.
					if (blockSize == 1)
					{
						changeState(1);
					}
				}
				break blocking;

			case 7:
				if (!advanceMove())
				{
					if (choiceSelectCode == 0)
					{
						setTimedState(3000, 2);
					}
					else
					{
						setState(8);
					}
				}
				break;

			case 8:
				if (!advanceMove())
				{
					setState(9);
				}
				break blocking;

			case 9:
				if (!advanceMove())
				{
					if (isNight)
					{
						chooseMode();
					}

					int effectX;
					int effectY;
					int effectWidth;
					int effectHeight;
					if (laneMode == 2)
					{
						effectWidth = endX << 3;
						effectHeight = 25;
						effectY = (posY >> 16) - 25;
						effectX = (posX >> 16) << 4;
					}
					else if (laneMode == 1)
					{
						effectWidth = endX << 3;
						effectHeight = 25;
						effectY = (posY >> 16) - 25;
						effectX = posX >> 16;
					}
					else
					{
						effectWidth = 25;
						effectHeight = 1000;
						effectY = cellY;
						effectX = cellX;
					}
					clearTimer = addEffect(32, effectX, effectY, effectWidth, effectHeight, laneMode == 0 ? 1 : 0, 0xffffff, clickY, clickCount, 1);
					// The scaled value is used directly as an index into cellFlags, which phase 13
					// and the code after the switch clear when the effect ends.
					clearTimer *= 16;
					clickX = 25;
					caught = false;
					changeState(7);
				}
				break blocking;

			case 10:
				if (!advanceMove())
				{
					// A catch restarts the lane run through phase 8, and a miss ends with a fade.
					if (caught)
					{
						setState(8);
					}
					else
					{
						fadeOut();
					}
				}
				updateSprites();
				break blocking;

			case 11:
				break;

			case 12:
			{
				if (laneMode == 2)
				{
					addEffect2(2, cellX + randomRange(-98, 0), cellY + randomRange(-25, 0), 0);
				}
				else if (laneMode == 1)
				{
					addEffect2(2, cellX + randomRange(-0, 98), cellY + randomRange(-25, 0), 0);
				}
				else
				{
					randomRange(-49, 49);
					randomRange(-25, 0);
					addEffect2(2, 0, 0, 0);
				}
				updateBlinkPhase(elapsed);

				// stateTicks is reset only by changeState, not setState. Phases 12 and 13 are
				// entered through changeState(9) and changeState(10), so this counts 5000 ms from
				// entering the phase.
				if (stateTicks > 5000)
				{
					blinkOn = true;
					beginStage();
				}
			}
			break blocking;

			case 13:
			{
				int x9 = 0;
				int y10 = 0;

				if (laneMode == 2)
				{
					addEffect2(2, cellX + randomRange(-98, 0), cellY + randomRange(-25, 0), 0);
				}
				else if (laneMode == 1)
				{
					addEffect2(2, cellX + randomRange(-0, 98), cellY + randomRange(-25, 0), 0);
				}
				else
				{
					x9 = randomRange(-49, 49);
					y10 = randomRange(-50, 0);
					addEffect2(2, cellX + x9, cellY + y10, 0);
				}
				updateBlinkPhase(elapsed);

				updatePauseState();

				if (stateTicks > 5000)
				{
					blinkOn = true;
					cellFlags[clearTimer + 0] = 0;
					beginStage();
				}
			}
			break blocking;

			case 14:// allows a pause in the middle of other states
				if (elapsed >= stateDuration)
				{
					setState(nextState2);
				}
				break blocking;

			default:
				break blocking;
			}

			// only reached from states 7 and 11
			if (!advanceMove())
			{
				// The effect entry is cleared before the run restarts. Lane 0 waits 1500 ms and
				// the side lanes wait 3000 ms before stage 2.
				cellFlags[clearTimer + 0] = 0;
				if (laneMode == 0)
				{
					setTimedState(1500, 2);
				}
				else
				{
					setTimedState(3000, 2);
				}
			}
			else
			{
				updateSprites();
			}
		}
		cellX = posX >> 16;
		cellY = posY >> 16;
	}

	private static void renderSprites()
	{
		if (blinkOn)
		{
			return;
		}

		updateBall();
		if (stage > 1)
		{
			if (blockSize == 0)
			{
				drawBall();
			}

			if (laneMode == 0)
			{
				// Lane 0 draws layers 0 and 4, lane 1 only layer 4, and lane 2 only layer 0.
				curSprite.drawLayer(animFrame2, bgImage2, cellX - cameraX, cellY - cameraY2, 0);
				curSprite.drawLayer(animFrame2, bgImage2, cellX - cameraX, cellY - cameraY2, 4);
				curTiles.drawLayer(1, tileImage, cellX - cameraX, cellY - cameraY2, 0);
				curTiles.drawLayer(1, tileImage, cellX - cameraX, cellY - cameraY2, 4);
			}
			else if (laneMode == 1)
			{
				curSprite.drawLayer(animFrame2, bgImage2, cellX - cameraX, cellY - cameraY2, 4);
				curTiles.drawLayer(1, tileImage, cellX - cameraX, cellY - cameraY2, 4);
			}
			else
			{
				curSprite.drawLayer(animFrame2, bgImage2, cellX - cameraX, cellY - cameraY2, 0);
				curTiles.drawLayer(1, tileImage, cellX - cameraX, cellY - cameraY2, 0);
			}
		}
	}

	/**
 * Initialises a timed pause state.
 * Sets nextState2 and stateDuration, then changes to stage 5 (timed pause).
 *
 * @param duration Pause duration in milliseconds
 * @param next     Stage to enter after the pause expires
 */
private static void setTimedState(int duration, int next)
	{
		nextState2 = next;
		stateDuration = duration;
		// Only the outer stage changes here, and phase2 is kept. Stage 5 does not call setState,
		// so elapsed is not reset and the pause counts from the last setState call.
		changeState(5);
	}

	/**
 * Initialises a timed wait state.
 * Sets nextState2 and stateDuration, then transitions to state 14 (timed wait handler).
 *
 * @param duration Wait duration in milliseconds
 * @param next     State code to enter after the wait completes
 */
private static void setWaitState(int duration, int next)
	{
		nextState2 = next;
		stateDuration = duration;
		// Only phase2 changes here, and stage is kept. setState resets elapsed, so this wait
		// counts from now.
		setState(14);
	}

	/**
	 * Moves along the current lane by the interpolated offset.
	 * Returns true while the move has not yet reached moveLimit.
	 */
	private static boolean advanceMove()
	{
		// Lane 0 moves on Y and the side lanes move on X. Phase 4 measures from the anchor saved
		// on entry, and every other phase measures from baseX and baseY.
		offset = interpolate(moveRange, moveLimit, elapsed, moveDuration);
		if (laneMode == 0)
		{
			if (phase2 == 4)
			{
				posY = anchorY2 + moveSign * offset;
			}
			else
			{
				posY = baseY + moveSign * offset;
			}
		}
		else
		{
			if (phase2 == 4)
			{
				if (laneMode == 1)
				{
					posX = anchorX2 + moveSign * offset;
				}
				else
				{
					posX = anchorX2 + moveSign * offset;
				}
			}
			else
			{
				posX = baseX + moveSign * offset;
			}
		}

		if (offset >= moveLimit)
		{
			return false;
		}

		// These stay at the last in-progress position, because they are not updated on the frame
		// the move finishes.
		baseX2 = posX;
		baseY2 = posY;
		return true;
	}

	private static void releaseSprites()
	{
		bgImage2 = null;
		tileImage = null;
		playerSprites = null;
		tileSprites2 = null;
		curSprite = null;
		curTiles = null;
		effectSprite = null;
		frameImage = null;
		// Resetting stage to 0 keeps updateState2 and renderSprites from using the sprites nulled
		// above, because both touch curSprite only when stage is above 1.
		stage = 0;
	}
}
