import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public final class SNBMidlet extends GameMidlet {
	public static long speedScale;

	public static int frameTick;

	public static int focusIndex = -1;

	public static int cursorIndex = -1;

	private static boolean fontLoaded;

	private static boolean paused;

	public static int currentLevel;

	public static int[] blockTypes;

	public static byte[] stringData;

	public static short cursorX3;

	public static String levelName;

	public static int[] palette;

	public static int clipX2;

	public static Sprite font;

	public static int bonusTimer;

	private static int blockCount;

	private static int dirtyBottom;

	public static Sprite background;

	public static boolean gameOver2;

	private static int cursorX4;

	public static int state2;

	public static int bannerOffset;

	private static int cursorY2;

	public static int backColor;

	public static int extraCount;

	private static int clipX;

	private static int clipY;

	private static int clipWidth;

	private static Sprite[] images;

	public static int[][] levelData;

	public static int blockSize;

	public static int bgLength;

	public static int lineHeight;

	public static int baselineOffset;

	public static int doCounter;

	public static int charSpacing;

	private static final byte OFS_BASE = 0;

	private static final byte OFS_LINEHEIGHT = 1;

	private static final byte OFS_BASELINEOFFSET = 2;

	private static final byte OFS_SPACING = 3;

	private static final byte OFS_ID = 4;

	private static final byte OFS_START = 5;

	private static final byte OFS_END = 6;

	private static final byte OFS_MINWIDTH = 7;

	private static final byte OFS_MAXWIDTH = 8;

	private static final byte OFS_SIZE = 9;

	private static Sprite[] fontPages;

	private static byte[][] charWidths;

	private static byte[][] charAdvances;

	private static short[][] wideCharTable;

	private static int[] pageTable;

	private static char[] charBuffer;

	private static int pageTotal;

	private static int activePage;

	private static Sprite activeFont;

	static final byte ANGLE_STEP = 4;

	public static Sprite[] sprites;

	private static TileMap[] tileSets;

	private static int[] frameIndex;

	private static byte[] tileRefs;

	public static byte[] mapCells;

	public static int mapCols;

	public static int mapRows;

	public static int scaleFactor;

	public static int fileListState;

	public static int endX;

	public static int badgeFrame;

	public static Random rng;

	private static int color;

	public static int scrollX;

	public static int scrollY;

	private static int pointerFlags;

	private static int savedX;

	private static int savedY;

	private static int updateFlags;

	private static int pendingValue;

	static final byte NI_SHOW_MENU_AFTER_FADE_OUT = 1;

	private static DataInputStream inputStream;

	// Splits text into lines no wider than width, breaking where classifyChar allows.
	private static String[] wrapText(String text, int width) {
		boolean isWhitespace = false;
		char[] chars = text.toCharArray();
		int index = 0;
		int lastWS = 0;
		int lastWSlen = 0;
		int lastWStype = 0;
		int fallbackWS = 0;
		int fallbackLen = 0;
		int fallbackType = 0;
		int type = 0;
		StringBuffer lineBuffer = new StringBuffer(width / SNBMidlet.doCounter);
		Vector lines = new Vector();
		while (index < chars.length) {
			char ch = chars[index];
			if ((type = classifyChar(chars, index)) > 0) {
				fallbackWS = lastWS;
				fallbackLen = lastWSlen;
				fallbackType = lastWStype;
				lastWS = index;
				lastWSlen = lineBuffer.length();
				lastWStype = type;
				isWhitespace = true;
				// Type 1 ends the line at once, and its character is dropped.
				if (type == 1) {
					lines.addElement(lineBuffer.toString());
					lineBuffer.setLength(0);
					isWhitespace = false;
					index++;
					continue;
				}
			}
			if (type != 4)
				lineBuffer.append(ch);
			// Overflow is only checked once a break point has been seen on this line, so an
			// unbreakable run wider than width stays whole.
			if (isWhitespace == true
					&& measureText(lineBuffer.toString()) >= width) {
				// If the overflow happens at a type 3 character or right after a type 4 mark, the
				// break goes back to the break point before it.
				if (type == 3 || (lastWStype == 4 && index - lastWS == 1)) {
					lastWS = fallbackWS;
					lastWSlen = fallbackLen;
					lastWStype = fallbackType;
				}
				// lastWSlen was taken before the break character was appended, so a type 3 break
				// keeps that character at the line end.
				if (lastWStype == 3)
					lastWSlen++;
				lineBuffer.setLength(lastWSlen);
				// Type 4 characters are never stored, so a break there shows as '-'.
				if (lastWStype == 4)
					lineBuffer.append('-');
				lines.addElement(lineBuffer.toString());
				lineBuffer.setLength(0);
				// The index++ below resumes right after the break character.
				index = lastWS;
				isWhitespace = false;
			}
			index++;
		}
		// The remainder is always added, so empty text yields one empty line.
		lines.addElement(lineBuffer.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Page headers come first because OFS_BASE holds the image record id to load. After loading,
	 * that slot holds the page index.
	 */
	private static void loadFontData(int resId) {
		try {
			GameCanvas.loadResource("/b.mbf");
			DataInputStream is;
			pageTotal = (is = GameCanvas.openRecordStream(resId))
					.readUnsignedByte();
			pageTable = new int[pageTotal * OFS_SIZE];
			charWidths = new byte[pageTotal][];
			charAdvances = new byte[pageTotal][];
			wideCharTable = new short[pageTotal][];
			int i = 0;
			while (i < pageTotal)
				readPageHeader(is, i++);
			fontPages = new Sprite[pageTotal];
			i = 0;
			while (i < pageTotal) {
				fontPages[i] = loadSprite(pageTable[i * OFS_SIZE
						+ OFS_BASE], null, null, false, false);
				pageTable[i * OFS_SIZE + OFS_BASE] = i;
				i++;
			}
			GameCanvas.closeResource();
		} catch (IOException e) {
		}
		int h1, h2;
		for (int j = 0; j < pageTotal; j++) {
			h1 = Integer.MAX_VALUE;
			h2 = 0;
			Sprite currentSpr = fontPages[j];
			for (int i = 0; i < currentSpr.frameCount; i++) {
				int h;
				if ((h = currentSpr.getFrameWidth(i)) < h1)
					h1 = h;
				if (h > h2)
					h2 = h;
			}
			int spacing;
			spacing = pageTable[j * OFS_SIZE + OFS_SPACING];
			pageTable[j * OFS_SIZE + OFS_MINWIDTH] = h1 + spacing;
			pageTable[j * OFS_SIZE + OFS_MAXWIDTH] = h2 + spacing;
		}
		setActivePage(0);
	}

	private static void readPageHeader(DataInputStream is, int pageId)
			throws IOException {
		int offset;
		offset = pageId * OFS_SIZE;
		pageTable[offset + OFS_BASE] = is.readUnsignedShort();
		pageTable[offset + OFS_LINEHEIGHT] = is.readUnsignedByte();
		pageTable[offset + OFS_BASELINEOFFSET] = is.readUnsignedByte();
		pageTable[offset + OFS_SPACING] = is.readUnsignedByte();
		pageTable[offset + OFS_ID] = is.readUnsignedByte();
		// Colour bounds are kept to 24 bits to match the masked colour in choosePageByX.
		pageTable[offset + OFS_START] = is.readInt() & 0xffffff;
		pageTable[offset + OFS_END] = is.readInt() & 0xffffff;
		int[] chars = new int[is.readUnsignedByte()];
		byte[] charW = new byte[chars.length];
		byte[] advX = new byte[chars.length];
		int wideCount = 0;
		int i = 0;
		while (i < chars.length) {
			chars[i] = is.readUnsignedShort();
			charW[i] = is.readByte();
			advX[i] = is.readByte();
			if ((chars[i] & 0xFF00) != 0)
				wideCount++;
			i++;
		}
		// Codes with a zero high byte index the 256-entry arrays directly. Others are stored as
		// (code, frame, offset) triples and searched linearly.
		charWidths[pageId] = new byte[256];
		charAdvances[pageId] = new byte[256];
		if (wideCount != 0)
			wideCharTable[pageId] = new short[wideCount * 3];
		wideCount = 0;
		int j = 0;
		while (j < chars.length) {
			if ((chars[j] & 0xFF00) == 0) {
				charWidths[pageId][chars[j]] = charW[j];
				charAdvances[pageId][chars[j]] = advX[j];
			} else {
				wideCharTable[pageId][wideCount++] = (short) chars[j];
				wideCharTable[pageId][wideCount++] = (short) charW[j];
				wideCharTable[pageId][wideCount++] = (short) advX[j];
			}
			j++;
		}
	}

	/**
	 * Nearest OFS_ID wins; ties keep the lower index.
	 */
	private static void choosePageByY(int y) {
		int min = Integer.MAX_VALUE;
		int minId = 0;
		int ofs = 0;
		for (int i = 0; i < pageTotal; i++) {
			int dy;
			if ((dy = y - pageTable[ofs + OFS_ID]) < 0)
				dy = -dy;
			if (dy < min) {
				min = dy;
				minId = i;
			}
			ofs += OFS_SIZE;
		}
		setActivePage(minId);
	}

	/**
	 * Among pages that share the active page's OFS_ID and whose colour range contains x, this
	 * takes the narrowest range, lower index on ties. With no match the active page stays.
	 */
	private static void choosePageByX(int x) {
		x &= 0xffffff;
		int targetY = pageTable[activePage * OFS_SIZE + OFS_ID];
		int page = activePage;
		int minWidth = Integer.MAX_VALUE;
		int ofs = 0;
		int i = 0;
		while (i < pageTotal) {
			int w;
			if (pageTable[ofs + OFS_ID] == targetY
					&& pageTable[ofs + OFS_START] <= x
					&& pageTable[ofs + OFS_END] >= x
					&& (w = pageTable[ofs + OFS_END] - pageTable[ofs + OFS_START]) < minWidth) {
				minWidth = w;
				page = i;
			}
			ofs += OFS_SIZE;
			i++;
		}
		setActivePage(page);
	}

	private static void setActivePage(int pageId) {
		if (pageId != activePage) {
			activePage = pageId;
			int ofs;
			ofs = pageId * OFS_SIZE;
			lineHeight = pageTable[ofs + OFS_LINEHEIGHT];
			baselineOffset = pageTable[ofs + OFS_BASELINEOFFSET];
			charSpacing = pageTable[ofs + OFS_SPACING];
			activeFont = fontPages[pageId];
			doCounter = pageTable[ofs + OFS_MINWIDTH];
		}
	}

	private static int measureText(String text) {
		int len = text.length();
		text.getChars(0, len, charBuffer, 0);
		return measureChars(charBuffer, 0, len);
	}

	/**
	 * Trailing spacing is included: three 5-pixel glyphs with spacing 1 measure 18.
	 */
	private static int measureChars(char[] chars, int start,
			int len) {
		int result = 0;
		while (--len >= 0)
			result += activeFont.getFrameWidth(charWidth(chars[start++]))
					+ charSpacing;
		return result;
	}

	/**
	 * Returns the glyph's frame index in the active page's sprite, 0 to 255. An unlisted wide
	 * character maps to frame 0.
	 */
	private static int charWidth(char ch) {
		if ((ch & 0xFF00) == 0)
			return charWidths[activePage][ch] & 0xFF;
		int i = 0;
		while (i < wideCharTable[activePage].length) {
			if (wideCharTable[activePage][i] == ch)
				return wideCharTable[activePage][i + 1] & 0xFF;
			i += 3;
		}
		return 0;
	}

	/**
	 * Signed vertical offset that is subtracted from y when drawing. It is 0 for unlisted wide
	 * characters.
	 */
	private static int charOffset(char ch) {
		if ((ch & 0xFF00) == 0)
			return charAdvances[activePage][ch];
		int i = 0;
		while (i < wideCharTable[activePage].length) {
			if (wideCharTable[activePage][i] == ch)
				return wideCharTable[activePage][i + 2];
			i += 3;
		}
		return 0;
	}

	private static void drawText(String text, int x, int y, int anchor) {
		int len = text.length();
		text.getChars(0, len, charBuffer, 0);
		drawChars(charBuffer, 0, len, x, y, anchor);
	}

	private static void drawTextAligned(String text,
			int type, int shadowColor, int x, int y, int anchor) {
		int len = text.length();
		text.getChars(0, len, charBuffer, 0);
		if (type == 0) {
			drawChars(charBuffer, 0, len, x, y, anchor);
			return;
		}
		if (type == 1) {
			int currentColor = getColorValue();
			// The shadow goes one pixel down-right first so the text lands on top. Types other
			// than 0 and 1 draw nothing.
			setColorValue(shadowColor);
			drawChars(charBuffer, 0, len, x + 1, y + 1, anchor);
			setColorValue(currentColor);
			drawChars(charBuffer, 0, len, x, y, anchor);
			return;
		}
	}

	private static void drawLines(String[] lines, int type,
			int color, int x, int y, int anchor) {
		// Bit 0x40 puts the last line's baseline on y. Bit 2 centres the block: 3 lines of height
		// 10 move up 15. Bit 0x20 puts its bottom on y.
		if ((anchor & 0x40) != 0)
			y -= baselineOffset + (lines.length - 1) * lineHeight;
		else if ((anchor & 2) != 0)
			y -= lines.length * lineHeight / 2;
		else if ((anchor & 0x20) != 0)
			y -= lines.length * lineHeight;
		// Vertical bits are cleared so each line is drawn top-anchored at its own y.
		anchor &= 0x0D;
		int i = 0;
		while (i < lines.length) {
			drawTextAligned(lines[i], type, color, x, y, anchor);
			y += lineHeight;
			i++;
		}
	}

	/**
	 * Bit 8 right-aligns and bit 1 centres. With neither 0x20 nor 0x40 set, y is taken as the top
	 * and moved down to the baseline.
	 */
	private static void drawChars(char[] chars, int start,
			int len, int x, int y, int anchor) {
		if ((anchor & 8) != 0)
			x -= measureChars(chars, start, len);
		else if ((anchor & 1) != 0)
			x -= measureChars(chars, start, len) / 2;
		if ((anchor & 0x60) == 0)
			y += baselineOffset;
		else if ((anchor & 0x20) != 0)
			y = y - lineHeight + baselineOffset;
		y++;
		int oldActive = activePage;
		// The colour picks the page. The caller's page is restored afterwards so its metrics stay
		// in force.
		choosePageByX(getColorValue());
		char currentChar;
		int charFrame;
		while (--len >= 0) {
			currentChar = chars[start++];
			activeFont.drawFrame(
					charFrame = charWidth(currentChar),
					x,
					y - charOffset(currentChar)
							- activeFont.getFrameHeight(charFrame));
			x += activeFont.getFrameWidth(charFrame) + charSpacing;
		}
		setActivePage(oldActive);
	}

	private static void initMap(Sprite[] tiles, TileMap[] frames,
			byte[] attributes, byte[] layout, int width, int height, int cellWidth,
			int cellHeight) {
		sprites = tiles;
		tileSets = frames;
		frameIndex = new int[frames.length];
		int i = 0;
		while (i < frameIndex.length)
			frameIndex[i++] = 1;
		tileRefs = attributes;
		mapCells = layout;
		mapCols = width;
		mapRows = height;
		scaleFactor = cellWidth;
		fileListState = cellHeight;
		endX = width * cellWidth;
		badgeFrame = height * cellHeight;
	}

	private static void clearMapData() {
		sprites = null;
		tileSets = null;
		tileRefs = null;
		mapCells = null;
		frameIndex = null;
	}

	private static void drawMapLayer(int x, int y, int width, int height) {
		int py = -y % fileListState;
		int ty = y / fileListState * mapCols;
		int px = -x % scaleFactor;
		int tx = x / scaleFactor;
		int index;
		int px2;
		int tileId;
		while (py < height && py < badgeFrame) {
			index = ty + tx;
			px2 = px;
			while (px2 < width) {
				if (index >= 0 && index < mapCells.length) {
					// cell value 255 marks an empty cell
					if ((tileId = (mapCells[index++] & 0xFF) << 1) != 510) {
						byte sprId;
						if ((sprId = tileRefs[tileId++]) >= 0)
							sprites[sprId].drawFrame(tileRefs[tileId], px2,
									py);
						else {
							sprId = (byte) (-sprId - 1);
							byte setId;
							tileSets[setId = tileRefs[tileId]].drawLayer(
									frameIndex[setId], sprites[sprId], px2, py,
									0);
						}
					}
					px2 += scaleFactor;
					continue;
				}
				index++;
				px2 += scaleFactor;
			}
			py += fileListState;
			ty += mapCols;
		}
	}

	/**
	 * Layout is u16 width, u16 height, u8 cell width, u8 cell height, u8 reference count, two
	 * ignored bytes, u8 TileMap count and u8 sprite count. Next come each sprite's record id,
	 * frame/transform pairs and TileMaps, then one byte per cell. A failed read leaves the
	 * previous map in place.
	 */
	private static void loadMapFile(DataInputStream is) {
		try {
			int mapWidth = is.readUnsignedShort();
			int mapHeight = is.readUnsignedShort();
			int tileWidth = is.readUnsignedByte();
			int tileHeight = is.readUnsignedByte();
			int tileCount = is.readUnsignedByte();
			is.readUnsignedByte();
			is.readUnsignedByte();
			int mapTileCount = is.readUnsignedByte();
			int spriteCount;
			Sprite[] mapSprites = new Sprite[spriteCount = is
					.readUnsignedByte()];
			TileMap[] mapTileSet = new TileMap[mapTileCount];
			int tileSetIndex = 0;
			byte[] indexData;
			// Two bytes per reference; the count must cover every frame and TileMap of every
			// sprite.
			indexData = new byte[2 * tileCount];
			int indexCount = 0;
			for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
				int imageId = is.readUnsignedShort();
				int frameCount;
				byte[] frames = new byte[frameCount = is.readUnsignedByte()];
				byte[] transforms = new byte[frameCount];
				int frameIndex = 0;
				while (frameIndex < frameCount) {
					frames[frameIndex] = is.readByte();
					transforms[frameIndex] = is.readByte();
					indexData[indexCount * 2] = (byte) spriteIndex;
					indexData[indexCount * 2 + 1] = (byte) frameIndex;
					indexCount++;
					frameIndex++;
				}
				mapSprites[spriteIndex] = loadSprite(imageId, frames,
						transforms, true, false);
				int scaleCount = is.readUnsignedByte();
				int scaleIndex = 0;
				while (scaleIndex < scaleCount) {
					int entryCount = is.readUnsignedByte();
					TileMap tileMap = new TileMap(entryCount, entryCount, 1);
					int scaleEntry = 0;
					while (scaleEntry < entryCount) {
						tileMap.addEntry(scaleEntry, scaleEntry, is
								.readByte(), is.readUnsignedShort(), 0, 0);
						scaleEntry++;
					}
					indexData[indexCount * 2] = (byte) (-spriteIndex - 1);
					indexData[indexCount * 2 + 1] = (byte) tileSetIndex;
					indexCount++;
					mapTileSet[tileSetIndex] = tileMap;
					tileSetIndex++;
					scaleIndex++;
				}
			}
			byte[] pixelData = new byte[mapHeight * mapWidth];
			for (int i = 0; i < pixelData.length; i++)
				pixelData[i] = (byte) is.readUnsignedByte();
			initMap(mapSprites, mapTileSet, indexData, pixelData,
					mapWidth, mapHeight, tileWidth, tileHeight);
		} catch (Exception e) {
		}
	}

	/**
	 * Inclusive on both ends: min 3, max 5 gives 3, 4 or 5.
	 */
	private static int randomRange(int min, int max) {
		return Math.abs(rng.nextInt() % (max - min + 1)) + min;
	}

	// Integer square root.
	private static int isqrt(int n) {
		int r = 0;
		// Roots of values below 65536 fit in 8 bits, so the digit search can start at bit 14.
		// Negative n returns 0.
		for (int i = n >= 65536 ? 1073741824 : 16384; i != 0; i >>>= 2) {
			if (n >= r + i) {
				n -= r + i;
				r = r + i * 2;
			}
			r >>>= 1;
		}
		return r;
	}

	/**
	 * Record layout is a UTF path, a count, and that many longs. Missing frames default to
	 * 0..count-1, and missing transforms default to 0.
	 */
	private static Sprite loadSprite(int id, byte[] frameSeq,
			byte[] transformSeq, boolean tiled, boolean mirror)
			throws IOException {
		DataInputStream is;
		String path = (is = GameCanvas.openRecordStream(id)).readUTF();
		int pc;
		long[] pal = new long[pc = is.readUnsignedByte()];
		int i = 0;
		while (i < pc) {
			pal[i] = is.readLong();
			i++;
		}
		if (frameSeq == null) {
			frameSeq = new byte[pc];
			i = pc - 1;
			while (i >= 0) {
				frameSeq[i] = (byte) i;
				i--;
			}
		}
		if (transformSeq == null)
			transformSeq = new byte[pc];
		// Frame k+n repeats frame k with its transform advanced by ANGLE_STEP modulo 8.
		if (mirror) {
			byte[] nf;
			byte[] nt;
			int l2 = frameSeq.length;
			nf = new byte[l2 << 1];
			nt = new byte[l2 << 1];
			int j = l2 - 1;
			while (j >= 0) {
				nf[j] = frameSeq[j];
				nf[j + l2] = frameSeq[j];
				nt[j] = transformSeq[j];
				nt[j + l2] = (byte) ((transformSeq[j] + ANGLE_STEP) % 8);
				j--;
			}
			frameSeq = nf;
			transformSeq = nt;
		}
		Sprite spr;
		return spr = Sprite.load(path, pal, frameSeq,
				transformSeq);
	}

	private static void alignSprite(Sprite spr, int frame, int x,
			int y, int anchor) {
		if ((anchor & 9) != 0) {
			int w;
			w = spr.getFrameWidth(frame);
			if ((anchor & 8) != 0)
				x -= w;
			else
				x -= w >>> 1;
		}
		if ((anchor & 0x22) != 0) {
			int h;
			h = spr.getFrameHeight(frame);
			if ((anchor & 0x20) != 0)
				y -= h;
			else
				y -= h >>> 1;
		}
		spr.drawFrame(frame, x, y);
	}

	private static void setColorValue(int value) {
		color = value;
		if (GameCanvas.graphics != null)
			GameCanvas.graphics.setColor(value);
	}

	private static int getColorValue() {
		return color;
	}

	// Returns the first RGB entry of a PNG's PLTE chunk (skips signature and IHDR first).
	private static int readIntFromResource(String path) {
		int value = 0;
		try {
			// The 33 skipped bytes are 8 signature bytes plus IHDR's 4 length, 4 type, 13 data and
			// 4 CRC bytes.
			DataInputStream dis;
			(dis = GameCanvas.openStream(path)).skipBytes(33);
			boolean foundPalette = false;
			// Skipping length+4 passes data and CRC. With no matching chunk, reading past the end
			// stops the loop and 0 is returned.
			do {
				int length = dis.readInt();
				int type = dis.readInt();
				if (type == 1347179589) {
					// Keeps the first three data bytes, the first palette entry, as 0xRRGGBB.
					value = dis.readInt() >>> 8;
					foundPalette = true;
				} else
					dis.skipBytes(length + 4);
			} while (!foundPalette);
			dis.close();
		} catch (Exception e) {
		}
		return value;
	}

	private static void fillRectangle(int x, int y, int w, int h) {
		GameCanvas.graphics.fillRect(x, y, w, h);
	}

	/**
	 * Piecewise-quadratic ease in 16.16 fixed point: rises from 0 at x=0 to y0 at x=xmax and
	 * passes y1 at x=b=xmax*y1/y0, where both halves meet with the same slope 2*y0/xmax. Example:
	 * y0=100, y1=50, xmax=10 gives b=5, and x=2 gives 100*4/(10*5)=8.
	 */
	private static int interpolate(int y0, int y1, int x, int xmax) {
		if (x >= xmax)
			return y0;
		if (x <= 0 || y0 == 0)
			return 0;
		long a;
		a = (long) (y0 << 1) << 16;
		a /= xmax;
		long b;
		b = (long) xmax * y1;
		b /= y0;
		long s;
		if (x < b) {
			s = x * (a * x / b >> 1);
			return (int) (s >> 16);
		}
		if (x == b)
			return y1;
		int xt = xmax - x;
		s = xt * (a * xt / (xmax - b) >> 1);
		return (int) ((long) y0 - (s >> 16));
	}

	/**
	 * Quadratic Bezier by repeated interpolation at fraction t/d: (x0,y0) is the start, (xm,ym)
	 * the control point and (x1,y1) the end. The point goes to scrollX/scrollY and is not
	 * returned. Example: start 0, control 10, end 0 at t=d/2 gives 5.
	 */
	private static void setScrollTarget(int x0, int y0, int x1, int y1,
			int xm, int ym, int t, int d) {
		if (t >= d) {
			scrollX = x1;
			scrollY = y1;
			return;
		}
		x0 -= (int) (((long) (x0 - xm) * t) / d);
		y0 -= (int) (((long) (y0 - ym) * t) / d);
		xm -= (int) (((long) (xm - x1) * t) / d);
		ym -= (int) (((long) (ym - y1) * t) / d);
		x0 -= (int) (((long) (x0 - xm) * t) / d);
		y0 -= (int) (((long) (y0 - ym) * t) / d);
		scrollX = x0;
		scrollY = y0;
	}

	/**
	 * Arch of height scale over each period, because a curve's midpoint is half its 2*scale
	 * control point. The arch is negated on every odd period. Example: scale 8, period 20, elapsed
	 * 30 gives -8.
	 */
	private static int computeWobble(int scale, int elapsed, int period) {
		int sign;
		sign = (elapsed / period) % 2 == 0 ? 1 : -1;
		setScrollTarget(0, 0, 0, 0, 0, scale << 1, elapsed % period, period);
		return sign * scrollY;
	}

	/**
	 * The result starts from target and moves toward current by (speed*speedScale)>>17. The step
	 * is clamped to the gap, so the result never passes current, and equal inputs return target.
	 */
	private static int moveTowards(int current, int target,
			int speed) {
		int dc;
		if ((dc = Math.abs(current - target)) > 0) {
			int stepX2;
			stepX2 = (int) (((speed * speedScale) >> 16) >> 1);
			if (stepX2 > dc)
				stepX2 = dc;
			if (current > target)
				target += stepX2;
			else
				target -= stepX2;
		}
		return target;
	}

	private static void resetInput() {
		pointerFlags = 0;
		// savedX -1 marks no point; setPendingTouch ignores negative x.
		savedX = -1;
		savedY = 0;
	}

	private static void setPendingTouch(int x, int y) {
		if (x < 0)
			return;
		pointerFlags |= 2;
		savedX = x;
		savedY = y;
	}

	private static void flushPointerA() {
		flushPointer(2);
	}

	private static void flushPointerB() {
		flushPointer(4);
	}

	/**
	 * After a flush only bit 4 remains. flushPointerB can then replay the same saved point, while
	 * flushPointerA waits for another setPendingTouch.
	 */
	private static void flushPointer(int which) {
		if ((pointerFlags & which) != 0) {
			GameCanvas.playSound(savedX, savedY);
			pointerFlags = 4;
		}
	}

	private static void clearPending() {
		pendingValue = 0;
	}

	/**
	 * clearPending leaves this flag set.
	 */
	private static void setPendingValue(int value) {
		pendingValue = value;
		updateFlags |= NI_SHOW_MENU_AFTER_FADE_OUT;
	}

	private static void clearUpdateFlags() {
		updateFlags = 0;
	}

	/**
	 * The whole resource is buffered so readStringAt can reset to its start.
	 */
	private static void openResource(String path) throws IOException {
		byte[] data = GameCanvas.readResource(path);
		inputStream = new DataInputStream(new ByteArrayInputStream(data));
	}

	private static void closeResource() throws IOException {
		if (inputStream != null) {
			inputStream.close();
			inputStream = null;
		}
	}

	/**
	 * The string starts at byte 12 + tableSize + the entry at index*4. Returns null on any
	 * failure, including no open resource.
	 */
	private static String readStringAt(int index) {
		String result = null;
		int extraLen;
		try {
			inputStream.reset();
			inputStream.readInt();
			int tableSize = inputStream.readInt();
			int offset = index * 4;
			inputStream.skipBytes(offset);
			extraLen = inputStream.readInt();
			inputStream.skipBytes(tableSize - offset + extraLen);
			result = inputStream.readUTF();
		} catch (Exception e) {
		}
		return result;
	}
}
