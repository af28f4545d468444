import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SNBMidlet extends GameMidlet {
	public static long frameStep;
	public static int gameTime;
	public static int[] valueTable;
	public static int currentIndex = -1;
	private static boolean pendingFlag;
	private static boolean readyFlag;
	private static DataInputStream resourceStream;
	public static int barTimer;
	public static int barHoldTime;
	public static short[] rectBounds;
	public static int hudBackgroundColor;
	public static int[] rectColors;
	public static byte[] rectLayers;
	public static byte[] byteTable;
	public static int savedStage;
	public static int scoreTotal;
	public static int coinTotal;
	public static short unlockedLevel;
	public static short selectedLevel;
	public static boolean soundEnabled;
	public static boolean vibrationEnabled;
	public static String profileName;
	public static int bonusCount;
	public static boolean tutorialDone;
	public static int languageIndex;
	public static boolean gameCompleted;
	public static int[] levelRecords;
	public static int[] viewports;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int viewCenterX;
	public static int viewCenterY;
	public static int camX;
	public static int camY;
	public static int camRight;
	public static int camBottom;
	public static int camWidth;
	public static int camHeight;
	public static int camRegionMask;
	public static SpriteSheet softKeyIcons;
	private static final byte[] softKeyFrames;
	public static boolean camLookDown;
	public static boolean camLookDownLocked;
	public static int camFixedX;
	public static int camFixedY;
	public static int camVelocity;
	public static int shakeTime;
	public static int tremorTime;
	public static int shakeOffset;
	public static boolean collisionMapLoaded;
	public static int mapPixelWidth;
	private static int mapPixelHeight;
	private static int mapColumns;
	public static int mapRows;
	private static byte[] tileFlags;
	public static int collisionOffset;
	private static int regionCellWidth;
	private static int regionCellHeight;
	private static int regionColumns;
	private static int regionRows;
	public static boolean hudHidden;
	public static int playerJumpState;
	public static int playerSpeedX;
	public static int playerFacing;
	public static int playerSpeedY;
	public static int playerX;
	public static int playerY;
	public static int playerHitX;
	public static int camLookOffset;
	public static int lastLevelPlayed;
	public static int bestTime;
	public static int targetTime;
	public static int coinCount;
	public static int playerLeft;
	public static int playerRight;
	public static int playerTop;
	public static int playerBottom;
	public static boolean effectsPaused;
	public static int spawnCount;
	public static int[] entities;
	public static int entityX;
	public static int entityHealth;
	public static int entityLeft;
	public static int entityRight;
	public static int entityTop;
	public static int entityBottom;
	public static int entityState;
	public static int[] projectiles;
	public static int overlayCount;
	public static int projectileLeft;
	public static int projectileRight;
	public static int projectileTop;
	public static int projectileBottom;
	public static int scoreBuffer;
	public static int levelTimer;
	public static int starCount;
	public static boolean backgroundOpaque;
	public static int pickupCount;
	public static int lifeCount;
	public static boolean demoMode;
	public static int menuSelection;
	public static int menuScroll;
	public static int menuItemCount;
	public static int dialogIndex;
	public static int transitionTimer;
	public static int loadingStep;
	public static int keyStates;
	public static int levelWidth;
	public static int levelHeight;

	private static void checkEntityContacts() {
		if (!computeHitBox(1, playerX, playerY)) {
			return;
		}
		// Records are 19 ints, type first, walked from the last back to the first; only types 1
		// and 2 touch the player.
		int offset = entities.length;
		while (true) {
			offset -= 19;
			if (offset < 0) {
				return;
			}
			int type;
			if ((type = entities[offset]) != 1 && type != 2) {
				continue;
			}
			restoreState(offset);
			computeRect(3);
			if (playerLeft <= entityRight && playerRight >= entityLeft && playerTop <= entityBottom && playerBottom >= entityTop) {
				int damage;
				if ((damage = getTableValue(1, 0)) > 0) {
					consumeFuel(entityX - playerHitX, damage);
					handleInput(14, 0);
				}
				// Saved back on any overlap, even when damage is 0.
				saveState(offset);
			}
		}
	}

	private static void checkProjectileHits() {
		// Projectile records are 8 ints; type 1 is checked against living entities of types 1, 2
		// and 3.
		int offset = projectiles.length;
		while (true) {
			offset -= 8;
			if (offset < 0) {
				return;
			}
			int type;
			if ((type = projectiles[offset]) != 1) {
				continue;
			}
			computeEffectBounds(offset);
			int entityOffset = entities.length;
			while (true) {
				entityOffset -= 19;
				if (entityOffset < 0) {
					break;
				}
				int entityType;
				if ((entityType = entities[entityOffset]) != 1 && entityType != 2 && entityType != 3) {
					continue;
				}
				restoreState(entityOffset);
				if (entityHealth <= 0) {
					continue;
				}
				computeRect(3);
				if (projectileLeft <= entityRight && projectileRight >= entityLeft && projectileTop <= entityBottom && projectileBottom >= entityTop) {
					int damage;
					if ((damage = getTableValue(2, projectiles[offset + 1])) > 0) {
						consumeFuel(entityX - projectiles[offset + 2], damage);
					}
					saveState(entityOffset);
					// The second argument is true only when damage was dealt.
					removeEffect(offset, damage > 0);
				}
			}
		}
	}

	/**
	 * Draws back to front: background rectangles and layers, map, objects, then HUD and overlays
	 * on top.
	 */
	private static void renderGame() {
		drawPanel();
		selectViewport(2);
		if (getLevelFlags() == 2 && shakeTime > 0) {
			clearViewport(2, hudBackgroundColor);
		}
		fillRects(1);
		switch (getLevelFlags()) {
			case 512:
			case 1024:
				if (!backgroundOpaque) {
					// Opaque black in ARGB.
					setColorValue(-16777216);
					Platform.graphics.fillRect(0, 0, camWidth, camHeight);
				}
				break;
			default:
				break;
		}
		if (getLevelFlags() == 512) {
			paintSprites(1);
		}
		fillRects(2);
		drawMapLayer(camX, camY, camWidth, camHeight);
		drawEffects(1);
		switch (getLevelFlags()) {
			case 512:
				paintSprites(2);
				break;
			case 1024:
				drawEffectOverlay();
				break;
			default:
				break;
		}
		renderSprites();
		drawEntities();
		drawButtons();
		drawObjectSprites();
		drawSegments();
		if (!effectsPaused) {
			drawObjects();
		}
		if (overlayCount > 0) {
			drawParticles();
		}
		drawEffects(2);
		if (!hudHidden) {
			drawQueuedSprites();
			drawMenuIcon();
			render2();
		}
		drawMenuCursor();
		drawCounter();
		drawTimerFlashes();
	}

	// Fills the coloured rectangles whose layer bits match the mask, clipped to the camera.
	private static void fillRects(int layerMask) {
		// rectBounds holds x, y, width, height per rectangle in level coordinates; rectLayers
		// holds one layer byte each.
		int count = rectColors.length;
		for (int index = 0; index < count; index++) {
			if ((rectLayers[index] & layerMask) != 0) {
				int pos = index * 4;
				short rectX = rectBounds[pos++];
				short rectY;
				int top = (rectY = rectBounds[pos++]) - camY;
				int left;
				// Rejects rectangles starting past the right or bottom edge before right and
				// bottom are computed inclusively.
				if ((left = rectX - camX) < camWidth && top < camHeight) {
					int originalLeft = left;
					int right = left + rectBounds[pos++];
					right--;
					int originalTop = top;
					int bottom = top + rectBounds[pos];
					bottom--;
					if (right >= 0 && bottom >= 0) {
						// Clips to 0..camWidth-1 and 0..camHeight-1; a relative left of -5 with
						// width 20 becomes left 0, width 15.
						if (left < 0) {
							left = 0;
						}
						if (right >= camWidth) {
							right = camWidth;
							right--;
						}
						if (top < 0) {
							top = 0;
						}
						if (bottom >= camHeight) {
							bottom = camHeight;
							bottom--;
						}
						int clippedRight = right;
						int width = right - left;
						width++;
						int clippedBottom = bottom;
						int height = bottom - top;
						height++;
						setColorValue(rectColors[index]);
						Platform.graphics.fillRect(left, top, width, height);
					}
				}
			}
		}
	}

	private static void loadSettings() {
		try {
			byte[] data;
			if ((data = Platform.readRecord("p")) == null) {
				throw new IOException();
			}
			DataInputStream stream;
			short version;
			// Only this exact format is accepted; a missing record, other version or short read
			// falls back to the defaults below.
			if ((version = (stream = new DataInputStream(new ByteArrayInputStream(data))).readShort()) != 10105) {
				throw new Exception();
			}
			if (version >= 1) {
				soundEnabled = stream.readBoolean();
				vibrationEnabled = stream.readBoolean();
				profileName = stream.readUTF();
				languageIndex = stream.readInt();
			}
			return;
		} catch (Exception e) {
			soundEnabled = false;
			vibrationEnabled = false;
			profileName = "";
			languageIndex = -1;
			return;
		}
	}

	private static void saveSettings() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(bytes)).writeShort(10105);
			out.writeBoolean(soundEnabled);
			out.writeBoolean(vibrationEnabled);
			out.writeUTF(profileName);
			out.writeInt(languageIndex);
			Platform.writeRecord("p", bytes.toByteArray());
			return;
		} catch (Exception e) {
			Platform.writeRecord("p", null);
			return;
		}
	}

	private static void loadProgress() {
		// Demo mode neither loads nor saves, so stored progress is left untouched.
		if (demoMode) {
			return;
		}
		try {
			byte[] data;
			if ((data = Platform.readRecord("g")) == null) {
				throw new IOException();
			}
			DataInputStream stream;
			short version;
			if ((version = (stream = new DataInputStream(new ByteArrayInputStream(data))).readShort()) != 10103) {
				throw new Exception();
			}
			if (version >= 1) {
				// Stored with write(), so only the low 8 bits persist: 0..255.
				savedStage = stream.read();
				coinCount = stream.readInt();
				gameCompleted = stream.readBoolean();
				unlockedLevel = stream.readShort();
				selectedLevel = unlockedLevel;
				scoreTotal = stream.readInt();
				coinTotal = stream.readInt();
				bonusCount = stream.readInt();
				tutorialDone = stream.readBoolean();
				levelRecords = new int[60];
				for (int i = 0; i < 60; i++) {
					levelRecords[i] = stream.readInt();
				}
				bestTime = stream.readInt();
				targetTime = stream.readInt();
				lastLevelPlayed = stream.readInt();
			}
			return;
		} catch (Exception e) {
			savedStage = 0;
			coinCount = 0;
			gameCompleted = false;
			unlockedLevel = 1;
			selectedLevel = unlockedLevel;
			resetProgress();
			bonusCount = 0;
			tutorialDone = false;
			bestTime = 19660800;
			targetTime = 19660800;
			lastLevelPlayed = -1;
			return;
		}
	}

	private static void saveProgress() {
		if (demoMode) {
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out;
			(out = new DataOutputStream(bytes)).writeShort(10103);
			out.write(savedStage);
			out.writeInt(coinCount);
			out.writeBoolean(gameCompleted);
			out.writeShort(unlockedLevel);
			out.writeInt(scoreTotal);
			out.writeInt(coinTotal);
			out.writeInt(bonusCount);
			out.writeBoolean(tutorialDone);
			// levelRecords must hold 60 entries; a shorter or null array ends in the catch below.
			for (int i = 0; i < 60; i++) {
				out.writeInt(levelRecords[i]);
			}
			out.writeInt(bestTime);
			out.writeInt(targetTime);
			out.writeInt(lastLevelPlayed);
			Platform.writeRecord("g", bytes.toByteArray());
			return;
		} catch (Exception e) {
			Platform.writeRecord("g", null);
			return;
		}
	}

	/**
	 * Every level record starts at -1.
	 */
	private static void resetProgress() {
		scoreTotal = 0;
		coinTotal = 0;
		levelRecords = new int[60];
		for (int i = 0; i < 60; i++) {
			levelRecords[i] = -1;
		}
		savedStage = 0;
	}

	private static void loadSoftKeyIcons() {
		// Loaded once and kept for later calls.
		if (softKeyIcons == null) {
			try {
				Platform.openResource("/b.mbf");
				softKeyIcons = loadSprite(159, null, null, false, false);
				Platform.closeResource();
				return;
			} catch (Exception e) {
				GameMidlet.handleError();
				return;
			}
		}
	}

	private static void showOkSoftKey() {
		byte[] keys = {0};
		(new String[1])[0] = "OK";
		Platform.setSoftKeys(keys);
	}

	private static void showMenuSoftKeys() {
		byte[] keys = {0, 1, 2, 0, 1, 1};
		String[] labels = {readStringAt(98), readStringAt(1), readStringAt(94), readStringAt(96), readStringAt(7), ">>"};
		Platform.setSoftKeys(keys);
	}

	// Four viewports of x, y, width, height each.
	private static void initViewports() {
		if (viewports == null) {
			viewports = new int[16];
		}
		viewports[0] = 0;
		viewports[1] = 0;
		viewports[2] = Platform.screenWidth;
		viewports[3] = Platform.screenHeight;
		viewports[4] = 0;
		viewports[5] = 0;
		viewports[6] = Platform.screenWidth;
		viewports[7] = 26;
		viewports[8] = 0;
		viewports[9] = 26;
		viewports[10] = Platform.screenWidth;
		viewports[11] = Platform.screenHeight - 26;
		viewports[12] = 0;
		viewports[13] = 0;
		viewports[14] = Platform.screenWidth;
		viewports[15] = Platform.screenHeight - 0;
	}

	private static void selectViewport(int index) {
		int viewportIndex = index;
		// Each viewport takes four ints, so index must be 0..3.
		int pos = index << 2;
		viewX = viewports[pos];
		viewY = viewports[++pos];
		viewWidth = viewports[++pos];
		viewHeight = viewports[++pos];
		Platform.setClip(viewX, viewY, viewWidth, viewHeight);
		viewCenterX = viewWidth / 2;
		viewCenterY = viewHeight / 2;
	}

	private static void setViewport(int x, int y, int width, int height) {
		SNBMidlet.viewX = x;
		SNBMidlet.viewY = y;
		SNBMidlet.viewWidth = width;
		SNBMidlet.viewHeight = height;
		Platform.setClip(SNBMidlet.viewX, SNBMidlet.viewY, SNBMidlet.viewWidth, SNBMidlet.viewHeight);
		viewCenterX = SNBMidlet.viewWidth / 2;
		viewCenterY = SNBMidlet.viewHeight / 2;
	}

	private static void clearViewport(int index, int color) {
		selectViewport(index);
		setColorValue(color);
		Platform.graphics.fillRect(0, 0, viewWidth, viewHeight);
	}

	// Left soft key anchored bottom-left (36), right soft key bottom-right (40).
	private static void drawSoftKeys() {
		drawSoftKey(Platform.getSoftKeyType(0), 1, viewHeight - 1, 36);
		drawSoftKey(Platform.getSoftKeyType(1), viewWidth - 1, viewHeight - 1, 40);
	}

	private static void drawSoftKey(int type, int x, int y, int anchor) {
		// A negative type means the key is empty.
		if (type < 0) {
			return;
		}
		int lift = 0;
		// Type 2 is raised one pixel for the first 300 of every 600 units of gameTime.
		if (type == 2 && gameTime % 600 < 300) {
			lift = 1;
		}
		drawSpriteFrame(softKeyIcons, softKeyFrames[type], x, y - lift, anchor);
	}

	// Fraction is 16.16 fixed point.
	private static void drawBar(int x, int y, int width, int height, int fraction) {
		int scaled;
		int filled;
		// Width times the 16.16 fraction, then rounded to whole pixels and clamped to 0..width;
		// width 40 at 0x8000 gives 20.
		if ((filled = (scaled = (int) ((long) (width << 16) * fraction >> 16)) + 32768 >> 16) < 0) {
			filled = 0;
		} else if (filled > width) {
			filled = width;
		}
		if (barTimer > 0 || barHoldTime > 0) {
			setColorValue(-2258791);
			Platform.graphics.fillRect(x, y - 10, filled, height);
		}
	}

	private static void setCamera(int x, int y, int width, int height, int anchor, int boundsWidth, int boundsHeight) {
		// Anchor bits: 1 centres horizontally, 8 right-aligns, 2 centres vertically, 0x20
		// bottom-aligns; otherwise x, y are the top-left corner.
		if ((anchor & 1) != 0) {
			x -= width >> 1;
		} else if ((anchor & 8) != 0) {
			x -= width;
		}
		if ((anchor & 2) != 0) {
			y -= height >> 1;
		} else if ((anchor & 0x20) != 0) {
			y -= height;
		}
		if (x < 0) {
			x = 0;
		} else if (x + width > boundsWidth) {
			x = boundsWidth - width;
		}
		if (y < 0) {
			y = 0;
		} else if (y + height > boundsHeight) {
			y = boundsHeight - height;
		}
		// Shake alternates sign and decays with the remaining time; it is added after clamping, so
		// the camera can leave the level bounds by the offset. Vibration starts only on the frame
		// where shakeTime is exactly 2000.
		if (shakeTime > 0) {
			if (shakeTime == 2000) {
				vibrate(300);
			}
			shakeOffset = -shakeOffset * shakeTime / 2000;
			shakeTime -= frameMillis;
			y += shakeOffset;
		}
		if (tremorTime > 0) {
			if (shakeTime == 2000) {
				vibrate(300);
			}
			tremorTime -= frameMillis;
			shakeOffset *= -1;
			y += shakeOffset;
		}
		SNBMidlet.camX = x;
		SNBMidlet.camY = y;
		camWidth = width;
		camHeight = height;
		// Right and bottom are inclusive here.
		camRight = x + width - 1;
		camBottom = y + height - 1;
		// regionCellWidth and regionCellHeight are set only by loadCollisionMap; before that they
		// are zero and regionMask would divide by zero.
		if (collisionMapLoaded) {
			camRegionMask = regionMask(SNBMidlet.camX, camRight, SNBMidlet.camY, camBottom);
		}
	}

	private static void setCameraInView(int x, int y, int anchor) {
		// The camera takes the size of viewport 2, the area below the top strip.
		setCamera(x, y, viewports[10], viewports[11], anchor, levelWidth, levelHeight);
	}

	// Moves the camera towards the player, leading in the facing direction; smooth eases in 16.16 fixed point.
	private static void followPlayer(int width, int height, int boundsWidth, int boundsHeight, boolean smooth) {
		// Looking down needs one of the keys in 0x10200 held while playerJumpState is 0, and is
		// suppressed while camLookDownLocked is set.
		camLookDown = (keyStates & 0x10200) != 0 && playerJumpState == 0;
		if (camLookDownLocked) {
			camLookDown = false;
		}
		int playerPosY = playerY;
		int halfWidth = width >> 1;
		int halfHeight = height >> 1;
		int lead = width / 5;
		int centerX = camX + halfWidth;
		int playerPosX;
		// Leads by a fifth of the width in the facing direction.
		int targetX = (playerPosX = playerX) + (playerFacing < 0 ? -lead : lead);
		if (smooth) {
			// The gap to the target, times 4 in 16.16. With the step capped at 16384, a quarter,
			// one frame closes at most the whole gap and never overshoots; 40 pixels at 16384
			// moves 40, at 8192 moves 20. Gaps of 8192 pixels or more overflow the shift.
			camVelocity = targetX - centerX << 18;
			long step;
			if ((step = SNBMidlet.frameStep) > 16384L) {
				step = 16384L;
			}
			camFixedX += (int) (camVelocity * step >> 16);
			targetX = camFixedX >> 16;
		} else {
			camFixedX = targetX << 16;
		}
		int centerY = SNBMidlet.camY + halfHeight;
		int targetY;
		if (camLookDown) {
			targetY = playerPosY + halfHeight;
		} else {
			targetY = playerPosY - height / 4;
		}
		if (smooth) {
			camVelocity = targetY - centerY << 18;
			long step = SNBMidlet.frameStep;
			if (camLookOffset > 0) {
				camVelocity += camLookOffset;
			}
			camFixedY += (int) (camVelocity * step >> 16);
			targetY = camFixedY >> 16;
		} else {
			camFixedY = targetY << 16;
		}
		camWidth = width;
		camHeight = height;
		if (shakeTime > 0) {
			if (shakeTime == 2000) {
				vibrate(300);
			}
			shakeOffset = -shakeOffset * shakeTime / 2000;
			shakeTime -= frameMillis;
			targetY += shakeOffset;
		}
		if (tremorTime > 0) {
			if (shakeTime == 2000) {
				vibrate(300);
			}
			tremorTime -= frameMillis;
			shakeOffset *= -1;
			targetY += shakeOffset;
		}
		camX = targetX - halfWidth;
		camRight = camX + width;
		SNBMidlet.camY = targetY - halfHeight;
		camBottom = SNBMidlet.camY + height;
		int clamped = 0;
		if (camX < 0) {
			camX = 0;
			camRight = camX + width;
			clamped = 1;
		} else if (camRight >= boundsWidth) {
			camRight = boundsWidth - 1;
			camX = camRight - width;
			clamped = 1;
		}
		if (SNBMidlet.camY < 0) {
			SNBMidlet.camY = 0;
			camBottom = SNBMidlet.camY + height;
			clamped = 1;
		} else if (camBottom >= boundsHeight) {
			camBottom = boundsHeight - 1;
			SNBMidlet.camY = camBottom - height;
			clamped = 1;
		}
		// Resyncs the eased centres to the clamped camera so easing does not keep pushing beyond
		// the level edge.
		if (clamped != 0) {
			camFixedX = camX + halfWidth << 16;
			camFixedY = SNBMidlet.camY + halfHeight << 16;
		}
		if (collisionMapLoaded) {
			camRegionMask = regionMask(camX, camRight, SNBMidlet.camY, camBottom);
		}
	}

	// Tiles are 22 pixels square; one flag byte per tile.
	private static void loadCollisionMap(int columns, int rows, DataInputStream stream) throws IOException {
		mapPixelWidth = columns * 22;
		mapPixelHeight = rows * 22;
		SNBMidlet.mapColumns = columns;
		mapRows = rows;
		tileFlags = new byte[columns * rows];
		stream.readFully(tileFlags);
		collisionMapLoaded = true;
		regionColumns = 8;
		regionRows = 4;
		if (getLevelFlags() == 2) {
			regionColumns = 32;
			regionRows = 1;
		}
		// Cell size is rounded to the nearest pixel through 16.16 arithmetic; 100 columns give
		// 2200 pixels and cells of 275. The map must stay under 32768 pixels per side for the
		// shift to fit an int.
		regionCellWidth = (mapPixelWidth << 16) / regionColumns + 32768 >> 16;
		regionCellHeight = (mapPixelHeight << 16) / regionRows + 32768 >> 16;
	}

	private static void unloadCollisionMap() {
		tileFlags = null;
		collisionMapLoaded = false;
	}

	private static int getTile(int column, int row) {
		int defaultTile = 0;
		if (row < 0) {
			row = 0;
		} else if (row >= mapRows) {
			row = mapRows - 1;
		}
		int tile;
		if (column >= 0 && column < mapColumns) {
			tile = tileFlags[row * mapColumns + column] & 0xff;
		} else {
			// Columns outside the map read as 1; rows are clamped to the nearest edge row instead.
			tile = 1;
		}
		return tile;
	}

	private static void setTile(int column, int row, int value) {
		// No bounds check: column and row must lie inside the map.
		tileFlags[mapColumns * row + column] = (byte) value;
	}

	// Floor division by the tile size, also for negative coordinates.
	private static int pixelToColumn(int x) {
		if (x >= 0) {
			return x / 22;
		}
		// Floor division for negatives: -1 and -22 give column -1, -23 gives -2.
		return -((-x - 1) / 22 + 1);
	}

	private static int pixelToRow(int y) {
		if (y >= 0 && y < mapPixelHeight) {
			return y / 22;
		}
		if (y < 0) {
			return 0;
		}
		// Below the map clamps to the last row, above it to row 0.
		return (mapPixelHeight - 1) / 22;
	}

	// One bit per screen region covered by the rectangle, rows packed from the high bits.
	private static int regionMask(int left, int right, int top, int bottom) {
		// Clamps the rectangle into the map so every cell index is in range.
		if (left < 0) {
			left = 0;
		} else if (left >= mapPixelWidth) {
			left = mapPixelWidth - 1;
		}
		if (right < 0) {
			right = 0;
		} else if (right >= mapPixelWidth) {
			right = mapPixelWidth - 1;
		}
		if (top < 0) {
			top = 0;
		} else if (top >= mapPixelHeight) {
			top = mapPixelHeight - 1;
		}
		if (bottom < 0) {
			bottom = 0;
		} else if (bottom >= mapPixelHeight) {
			bottom = mapPixelHeight - 1;
		}
		int firstColumn = left / regionCellWidth;
		int firstRow = top / regionCellHeight;
		int lastColumn = right / regionCellWidth;
		int lastRow = bottom / regionCellHeight;
		int rowBits = 0;
		for (int column = firstColumn; column <= lastColumn; column++) {
			// Precedence reads this as (1 << (regionColumns - 1)) >>> column, so column 0 sets the
			// row's highest bit; with 8 columns, column 2 gives 0x20. With 32 columns the start is
			// the sign bit, which is why the shift is unsigned.
			rowBits |= 1 << regionColumns - 1 >>> column;
		}
		int mask = 0;
		// Each pass shifts earlier rows up, so row 0 ends in the highest bits; 8 by 4 and 32 by 1
		// both use exactly 32 bits.
		for (int row = 0; row < regionRows; row++) {
			mask <<= regionColumns;
			if (row >= firstRow && row <= lastRow) {
				mask |= rowBits;
			}
		}
		return mask;
	}

	private static int scanRow(int y, int fromX, int toX, int mask, boolean adjust) {
		int row = pixelToRow(y);
		int startColumn;
		int column = startColumn = pixelToColumn(fromX);
		int remaining = pixelToColumn(toX) - column;
		int step = 1;
		if (toX < fromX) {
			remaining = -remaining;
			step = -1;
		}
		int hit = 0;
		int rowStart = row * mapColumns;
		for (; remaining >= 0; remaining--) {
			if (column >= 0 && column < mapColumns) {
				hit |= tileFlags[rowStart + column];
			} else if (getLevelFlags() != 2) {
				hit |= 1;
			}
			// Only mask bits survive, so hit is zero on every pass that continues; columns outside
			// the map count as 1 except under level flags 2.
			if ((hit &= mask) != 0) {
				break;
			}
			column += step;
		}
		if (hit != 0 && adjust) {
			collisionOffset = 0;
			if (column != startColumn) {
				if (step > 0) {
					// Distance from fromX to the last pixel before the hit tile (or the first
					// pixel after it when scanning left); fromX 10 hitting column 2 gives 33.
					// Stays 0 when the first column already hits.
					collisionOffset = column * 22 - 1 - fromX;
				} else {
					collisionOffset = (column + 1) * 22 - fromX;
				}
			}
		}
		return hit;
	}

	private static int scanColumn(int x, int fromY, int toY, int mask, int passMask, boolean adjust) {
		int fromRow = pixelToRow(fromY);
		int toRow = pixelToRow(toY);
		int step;
		int rowCount;
		if (toY > fromY) {
			step = 1;
			rowCount = toRow - fromRow;
			// Preset to the far edge of the sweep; replaced by the top pixel of the hit row when
			// adjust is set.
			collisionOffset = toY;
		} else {
			step = -1;
			rowCount = toRow - fromRow;
			collisionOffset = fromY;
		}
		int column = pixelToColumn(x);
		int offset = 0;
		int hit = 0;
		// The start row is tested and the end row is not; when both pixels fall in the same row
		// nothing is tested and the result is 0.
		for (; offset != rowCount; offset += step) {
			int index;
			int flags;
			if ((index = (fromRow + offset) * mapColumns + column) >= 0 && index < mapColumns * mapRows) {
				flags = 0 | tileFlags[index];
			} else {
				flags = 1;
			}
			// A tile carrying any passMask bit is skipped even when it matches mask.
			if ((hit = flags & mask) != 0 && (flags & passMask) == 0) {
				break;
			}
			hit = 0;
		}
		if (hit != 0 && adjust) {
			collisionOffset = (fromRow + offset) * 22;
		}
		return hit;
	}

	private static int checkColumn(int x, int top, int bottom, int direction, int mask) {
		int column = pixelToColumn(x);
		int firstRow = pixelToRow(top);
		int lastRow;
		int remaining = (lastRow = pixelToRow(bottom)) - firstRow;
		int flags = 0;
		int index = firstRow * mapColumns;
		while (remaining >= 0) {
			if (column >= 0 && column < mapColumns) {
				flags |= tileFlags[index + column];
			} else if (getLevelFlags() != 2) {
				flags |= 1;
			}
			remaining--;
			index += mapColumns;
		}
		int hit;
		if ((hit = flags & mask) != 0 && direction != 0) {
			if (direction > 0) {
				// Shift that puts x just outside the hit column; x 50 in column 2 gives -7 moving
				// right (to 43) and 16 moving left (to 66).
				collisionOffset = column * 22 - 1 - x;
			} else {
				collisionOffset = (column + 1) * 22 - x;
			}
		}
		return hit;
	}

	private static int checkRow(int y, int left, int right, int direction, int mask) {
		int row = pixelToRow(y);
		int column = pixelToColumn(left);
		int remaining = pixelToColumn(right) - column;
		int flags = 0;
		int rowStart = row * mapColumns;
		for (; remaining >= 0; remaining--) {
			if (column >= 0 && column < mapColumns) {
				flags |= tileFlags[rowStart + column];
			} else {
				// Unlike checkColumn and scanRow, columns outside the map count as solid under
				// every level flag.
				flags |= 1;
			}
			column++;
		}
		int hit;
		if ((hit = flags & mask) != 0 && direction != 0) {
			if (direction > 0) {
				// Same as checkColumn but vertical, giving the pixel just above or just below the
				// hit row.
				collisionOffset = row * 22 - 1 - y;
			} else {
				collisionOffset = (row + 1) * 22 - y;
			}
		}
		return hit;
	}
}
