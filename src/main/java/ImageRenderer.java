/*
 * Collects 2D drawing commands into fixed parallel slot arrays and later replays them onto a MIDP
 * Graphics in depth order. It also loads and caches images from packed resource files. Each queue
 * method may first cull with isInView, then calls queueOp, which narrows the fields into one slot
 * and records that slot in drawOrder; table arguments go into objectRefs and are referenced by
 * position. flushQueue buckets the queued slots by depthThresholds, insertion-sorts each bucket,
 * runs executeDrawOp on each slot, then resets the counts and the table list. Images are addressed
 * by pack and sub-index, or by the flat index pack * 800 + sub. Random-number, bit, packed-field
 * and fixed-point helpers are included.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageRenderer {

	/**
	 * Capacity of the slot ring and also the multiplier for flat image indices, so a sub-index
	 * must stay below 800 to round-trip through imageAt: pack 3, sub 12 gives 2412, and 2412 / 800
	 * = 3, 2412 % 800 = 12.
	 */
	static final short SLOT_COUNT = 800;
	/**
	 * The array position is the pack index used by imageCache and the loaders, which open
	 * "/images/<name>.pak".
	 */
	public static final String[] packNames = {"battle", "bg", "deck",
			"effect", "fighter", "head", "load", "more", "open", "other",
			"sprite", "ui"};
	/**
	 * Tile groups from loadTileSheet are stored after the 12 named packs, starting at row 12.
	 */
	static int tileBaseIndex = packNames.length;
	/**
	 * Rows stay null until a loader fills them; the 5 extra rows hold tile groups 0 to 4.
	 */
	private static Image[][] imageCache = new Image[tileBaseIndex + 5][];
	/**
	 * Stored in opType and dispatched by executeDrawOp; the column layout uses the literal code
	 * 12, and clips use OP_CLIP.
	 */
	public static final byte OP_ROUND_RECT = 0, OP_RECT = 1, OP_ARC = 2,
			OP_LINE = 3, OP_TEXT = 4, OP_IMAGE_REGION = 5,
			OP_NUMBER = 6, OP_PANEL = 7, OP_SPRITE_FRAME = 8,
			OP_OUTLINED_TEXT = 9, OP_CHAR_ROW = 10, OP_SOLID_BLOCK = 11;
	private static final int PAD_SIZE = 5;
	/**
	 * Indexed by the ALIGN_ constants below, so the order here must match their values.
	 */
	private static int[] anchorFlags = new int[]{
		Graphics.LEFT | Graphics.TOP,
		Graphics.LEFT | Graphics.VCENTER,
		Graphics.LEFT | Graphics.BOTTOM,
		Graphics.HCENTER | Graphics.TOP,
		Graphics.HCENTER | Graphics.VCENTER,
		Graphics.HCENTER | Graphics.BOTTOM,
		Graphics.RIGHT | Graphics.TOP,
		Graphics.RIGHT | Graphics.VCENTER,
		Graphics.RIGHT | Graphics.BOTTOM
	};
	/**
	 * Left anchors are 0 to 2, centred anchors 3 to 5 and right anchors 6 to 8; within each group
	 * the order is top, middle, bottom.
	 */
	public static final byte ALIGN_LEFT_TOP = 0, ALIGN_LEFT_MIDDLE = 1,
			ALIGN_LEFT_BOTTOM = 2, ALIGN_CENTER_TOP = 3,
			ALIGN_CENTER_MIDDLE = 4, ALIGN_CENTER_BOTTOM = 5,
			ALIGN_RIGHT_TOP = 6, ALIGN_RIGHT_MIDDLE = 7,
			ALIGN_RIGHT_BOTTOM = 8;
	/**
	 * drawImageRegion maps 1 to a mirror, 2 to mirror plus 180-degree rotation (a vertical flip),
	 * and 3 to a 180-degree rotation (both flips).
	 */
	public static final byte FLIP_NONE = 0, FLIP_HORIZONTAL = 1,
			FLIP_VERTICAL = 2, FLIP_BOTH = 3;
	/**
	 * Vertical offsets indexed by a clamped tick in queueShakingNumber; they start and end at 0
	 * and peak at -12 at index 4.
	 */
	static byte[] shakeOffsets = new byte[]{0, -6, -10, -11, -12, -11,
			-10, -6, 0};
	public static final byte EFFECT_FLASH = 0, EFFECT_FADE = 1,
			EFFECT_SHAKE = 2, EFFECT_PULSE = 3, EFFECT_SLIDE = 4,
			EFFECT_BLINK = 5, EFFECT_ZOOM = 6, EFFECT_ROTATE = 7,
			EFFECT_WOBBLE = 8, EFFECT_TRAIL = 9, EFFECT_SPARK = 10,
			EFFECT_GLOW = 11, EFFECT_BURST = 12;
	public static final byte OP_CLIP = 99;
	private static final int GRID_WIDTH = SLOT_COUNT;
	/**
	 * Slot that the next queueOp fills; it wraps to 0 at SLOT_COUNT, so slots are reused across
	 * flushes.
	 */
	private static int writeIndex = 0;
	/**
	 * Number of commands queued since the last flush and the next free position in drawOrder. At
	 * most SLOT_COUNT commands fit between flushes.
	 */
	static short queueCount = 0;
	static short[] drawOrder = new short[SLOT_COUNT];
	/**
	 * Per-op meaning varies: source x, source y, width and height for images; arc sizes or angles
	 * for shapes; start and end for character rows; table keys and frame for sprites. Each value
	 * is narrowed to short.
	 */
	private static short[] paramA = new short[SLOT_COUNT];
	private static short[] paramB = new short[SLOT_COUNT];
	private static short[] paramC = new short[SLOT_COUNT];
	private static short[] paramD = new short[SLOT_COUNT];
	private static short[] posX = new short[SLOT_COUNT];
	private static short[] posY = new short[SLOT_COUNT];
	/**
	 * Layer of each slot, which chooses its bucket and its order inside the bucket.
	 */
	static short[] depth = new short[SLOT_COUNT];
	/**
	 * Holds an RGB colour for shapes and text, but a flat image index for images, panels and
	 * sprites, the value for numbers, and the objectRefs key for character tables.
	 */
	private static int[] colors = new int[SLOT_COUNT];
	private static byte[] anchorMode = new byte[SLOT_COUNT];
	/**
	 * Holds the fill flag (99 means fill), the flip code, the sprite flip switch, or items per
	 * row, narrowed to a byte.
	 */
	private static byte[] extraByte = new byte[SLOT_COUNT];
	private static String[] textItems = new String[SLOT_COUNT];
	private static byte[] opType = new byte[SLOT_COUNT];
	/**
	 * Tables registered while queueing, addressed by position. flushQueue empties this list, so a
	 * key is only valid until the end of the next flush.
	 */
	private static Vector objectRefs = new Vector();
	/**
	 * FLAG_FILL equals the value toFlag(true) stores.
	 */
	public static final byte FLAG_FILL = 99, SPACING_15 = 15, SPACING_14 = 14,
			SPACING_13 = 13, SPACING_12 = 12, SPACING_11 = 11,
			SPACING_10 = 10, SPACING_9 = 9, SPACING_8 = 8, SPACING_7 = 7,
			SPACING_6 = 6, SPACING_5 = 5, SPACING_4 = 4, SPACING_3 = 3,
			SPACING_2 = 2, SPACING_1 = 1, SPACING_0 = 0;
	public static final byte CORNER_TOP_LEFT = 0, CORNER_TOP_RIGHT = 1,
			CORNER_BOTTOM_LEFT = 2, CORNER_BOTTOM_RIGHT = 3,
			EDGE_TOP = 4, EDGE_BOTTOM = 5, EDGE_LEFT = 6;
	static Random random = new Random();
	/**
	 * Lower bounds of the 9 buckets. A command goes to the highest threshold not above its depth,
	 * so depth 2500 lands in bucket 2. A negative depth matches no threshold and is never drawn.
	 */
	static short[] depthThresholds = new short[]{0, 1000, 2000, 3000, 5000,
			10000, 11000, 12000, 20000};
	/**
	 * Each bucket holds 300 slot indices, which limits how many commands one bucket can take in a
	 * single flush.
	 */
	static short[][] depthBuckets = new short[depthThresholds.length][300];
	static short[] bucketCounts = new short[depthThresholds.length];

	/**
	 * Loads a classpath resource through String's class; the caller receives null when the
	 * resource is missing.
	 */
	public static DataInputStream openPakStream(String pakName) {
		InputStream is = "".getClass().getResourceAsStream(pakName);
		if (is == null)
			return null;
		return new DataInputStream(is);
	}

	/**
	 * Ignores null and swallows any close failure.
	 */
	public static void close(InputStream is) {
		try {
			if (is != null)
				is.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Maps the colour-code character stored in a character table's second row to a fixed RGB
	 * value; any unlisted code, including lowercase letters, gets the default.
	 */
	public static int colorForCode(char code) {
		int result = 0;
		switch (code) {
			case 'A' :
				result = 0x322E24;
				break;
			case 'C' :
				result = 0xFF6F18;
				break;
			case 'B' :
				result = 0xFF0000;
				break;
			case 'G' :
				result = 0x00FF00;
				break;
			case 'W' :
				result = 0xE6E8FA;
				break;
			case 'Y' :
				result = 0xF6E09D;
				break;
			case 'T' :
				result = 0xFFFFFF;
				break;
			default :
				result = 0x6DFFFC;
				break;
		}
		return result;
	}

	/**
	 * Splits a flat index back into pack and sub-index; for example, 9605 gives pack 12 (the first
	 * tile group) and sub-index 5.
	 */
	private static Image imageAt(int flatIndex) {
		return getImage(flatIndex / 800, flatIndex % 800);
	}

	/**
	 * Returns null when the pack row was never loaded or the entry is empty; indices outside the
	 * arrays throw.
	 */
	public static Image getImage(int imageIdx, int subIdx) {
		return imageCache[imageIdx] == null || imageCache[imageIdx][subIdx] == null
				? null
				: imageCache[imageIdx][subIdx];
	}

	/**
	 * A piece record starts with 4 size bytes, then one 5-byte group per part: a params row index,
	 * x, y, an alternate x and a flip code. With the switch on, the alternate x is used and flip
	 * bit 0 is toggled (0↔1, 2↔3). Each params row gives source x, y, width and height as unsigned
	 * bytes, 0 to 255.
	 */
	private static void drawSpriteParts(Graphics g, int imagePack,
			byte[][] pieces, byte[][] params, int drawX, int drawY,
			int pieceIdx, boolean hasFlipByte) {
		byte[] parts = pieces[pieceIdx];
		for (int j = 4; j < parts.length; j += 5) {
			drawImageRegion(g, imagePack, drawX
					+ toUnsigned(parts[j + (hasFlipByte ? 3 : 1)]), drawY
					+ toUnsigned(parts[j + 2]),
					toUnsigned(params[parts[j]][0]),
					toUnsigned(params[parts[j]][1]),
					toUnsigned(params[parts[j]][2]),
					toUnsigned(params[parts[j]][3]),
					ALIGN_LEFT_TOP, hasFlipByte ? parts[j
							+ 4] ^ 1 : parts[j + 4]);
		}
	}

	/**
	 * Reads the header, then every entry in stream order. entryOffsets are cumulative end offsets,
	 * so offsets {100, 250} give entry lengths of 100 and 150. Each entry name is parsed as the
	 * integer sub-index. Any exception is printed, leaving the rest of the pack unloaded; the
	 * stream is always closed.
	 */
	public static void loadPakImages(int packIdx) {
		DataInputStream dis = openPakStream("/images/"
				+ packNames[packIdx] + ".pak");
		try {
			PakLoader.readHeader(dis);
			// An existing row is kept, so loading again adds to or overwrites entries rather than
			// clearing them.
			if (imageCache[packIdx] == null) {
				int maxSubIdx = PakLoader
						.maxIndex(PakLoader.entryNames);
				imageCache[packIdx] = new Image[maxSubIdx];
			}
			for (int i = 0; i < PakLoader.entryNames.length; ++i) {
				int bufLen = i == 0 ? PakLoader.entryOffsets[0]
						: PakLoader.entryOffsets[i]
								- PakLoader.entryOffsets[i - 1];
				byte[] buf = new byte[bufLen];
				dis.readFully(buf);
				Image img = Image.createImage(buf, 0, buf.length);
				int subIdx = Integer
						.parseInt(PakLoader.entryNames[i]);
				imageCache[packIdx][subIdx] = img;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(dis);
		}
	}

	/**
	 * Loads only the entries named in subNames, moving forward through the stream. It skips from
	 * the end of the last read entry to the start of the next, so this relies on matchIndices
	 * returning ascending positions. It returns false for a missing file, no matches, or any
	 * exception.
	 */
	public static boolean loadPakSubset(int packIdx, String[] subNames) {
		DataInputStream dis = openPakStream("/images/"
				+ packNames[packIdx] + ".pak");
		if (dis == null)
			return false;
		try {
			PakLoader.readHeader(dis);
			if (imageCache[packIdx] == null) {
				int maxSubIdx = PakLoader
						.maxIndex(PakLoader.entryNames);
				imageCache[packIdx] = new Image[maxSubIdx];
			}
			int[] targets;
			{
				targets = PakLoader.matchIndices(PakLoader.entryNames,
						subNames);
				if (targets.length == 0) {
					return false;
				}
			}
			int currentOffset = 0;
			for (int k = 0; k < targets.length; ++k) {
				int target = targets[k];
				// An entry starts where the previous one ends; with offsets {100, 250}, target 1
				// reads bytes 100 to 249.
				int start = target == 0 ? 0
						: PakLoader.entryOffsets[target - 1];
				byte[] buf = new byte[PakLoader.entryOffsets[target]
						- start];
				dis.skip(start - currentOffset);
				dis.readFully(buf);
				Image img = Image.createImage(buf, 0, buf.length);
				int subIdx = Integer
						.parseInt(PakLoader.entryNames[target]);
				imageCache[packIdx][subIdx] = img;
				// Records the stream position after this entry, which the next skip is measured
				// from.
				currentOffset = PakLoader.entryOffsets[target];
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			close(dis);
		}
		return true;
	}

	/**
	 * Returns null instead of throwing when the image cannot be created.
	 */
	public static Image createImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Checks only upper bounds against the cache and prints a message instead of removing when
	 * they fail.
	 */
	public static void removeImage(int imageIdx, int subIdx) {
		if (imageIdx < imageCache.length
				&& subIdx < imageCache[imageIdx].length) {
			imageCache[imageIdx][subIdx] = null;
		} else {
			System.out.println("removeImage error!");
		}
	}

	public static void clearGroup(int imageIdx) {
		imageCache[imageIdx] = null;
	}

	public static void clearAllImages() {
		for (int i = 0; i < imageCache.length; ++i)
			imageCache[i] = null;
	}

	/**
	 * executeDrawOp never restores the clip, so it affects every command drawn after it in flush
	 * order until another clip command runs.
	 */
	public static void queueClip(int x, int y, int w, int h, int depth) {
		queueOp(OP_CLIP, x, y, 0, 0, w, h, depth, 0, ALIGN_LEFT_TOP, 0,
				null);
	}

	/**
	 * Text is never culled.
	 */
	public static void queueText(String str, int x, int y, byte anchor,
			int color, int depth) {
		queueOp(OP_TEXT, x, y, 0, 0, 0, 0, depth, color,
				anchor, 0, str);
	}

	/**
	 * Row 0 of chars holds the glyphs and row 1 their colour codes; all glyphs from 0 to the row
	 * length are drawn, wrapping after perRow items.
	 */
	public static void queueCharRow(char[][] chars, int x, int y, int charW,
			int lineH, int perRow, byte anchor, int depth) {
		int key = registerCharTable(chars);
		queueOp(OP_CHAR_ROW, x, y, 0, chars[0].length, charW, lineH, depth, key, anchor, perRow, null);
	}

	/**
	 * Uses op 12, which stacks each group of perRow glyphs downward and moves successive groups to
	 * the left.
	 */
	public static void queueCharColumns(char[][] chars, int x, int y,
			int charW, int lineH, int perRow, byte anchor, int depth) {
		int key = registerCharTable(chars);
		queueOp((byte) 12, x, y, 0, chars[0].length, charW, lineH, depth, key, anchor, perRow, null);
	}

	/**
	 * Draws only glyphs start through end - 1 of the table.
	 */
	public static void queueCharRowOffset(char[][] chars, int x, int y,
			int charW, int lineH, int start, int end, int perRow, byte anchor, int depth) {
		int key = registerCharTable(chars);
		queueOp(OP_CHAR_ROW, x, y, start, end, charW, lineH, depth, key, anchor, perRow, null);
	}

	/**
	 * The start and arc angles travel in paramA and paramB.
	 */
	public static void queueArc(int x, int y, int w, int h, int startAngle,
			int arcAngle, boolean filled, byte anchor, int color, int depth) {
		if (isInView(x, y, w, h, anchor)) {
			queueOp(OP_ARC, x, y, startAngle, arcAngle, w, h, depth, color,
					anchor, toFlag(filled), null);
		}
	}

	public static void queueRoundRect(int x, int y, int w, int h,
			int arcW, int arcH, boolean filled, byte anchor, int color,
			int depth) {
		if (isInView(x, y, w, h, anchor)) {
			queueOp(OP_ROUND_RECT, x, y, arcW, arcH, w, h, depth,
					color, anchor, toFlag(filled), null);
		}
	}

	/**
	 * The value goes into the int colour slot so it is not narrowed; spacing and frame count go
	 * into paramC and paramD.
	 */
	public static void queueNumber(int value, int pack, int sub, int x,
			int y, int frames, int spacing, byte anchor, int depth) {
		queueOp(OP_NUMBER, x, y, pack * SLOT_COUNT + sub, 0, spacing,
				frames, depth, value, anchor, 0, null);
	}

	/**
	 * The flat sheet index is carried in the colour slot.
	 */
	public static void queuePanel(int pack, int sub, int x, int y, int w,
			int h, boolean filled, int depth) {
		queueOp(OP_PANEL, x, y, 0, 0, w, h, depth, pack * SLOT_COUNT
				+ sub, ALIGN_LEFT_TOP,
				toFlag(filled), null);
	}

	/**
	 * Both tables get keys into objectRefs; the frame becomes the piece index that executeDrawOp
	 * reads.
	 */
	public static void queueByteSpriteParts(int pack, int sub,
			byte[][] spriteParts, byte[][] params, int x, int y, int frame,
			boolean hasFlip, byte anchor, int depth) {
		int key1 = registerByteTable(spriteParts);
		int key2 = registerByteTable(params);
		queueOp(OP_SPRITE_FRAME, x, y, key1, key2, frame, 0, depth, pack * SLOT_COUNT + sub,
				anchor, hasFlip ? 1 : 0, null);
	}

	public static void queueShortSpriteParts(int pack, int sub,
			short[][] spriteParts, short[][] params, int x, int y, int frame,
			boolean hasFlip, byte anchor, int depth) {
		int key1 = registerShortTable(spriteParts);
		int key2 = registerShortTable(params);
		queueOp(OP_SPRITE_FRAME, x, y, key1, key2, frame, 0, depth, pack * SLOT_COUNT + sub,
				anchor, hasFlip ? 1 : 0, null);
	}

	/**
	 * True stores 99, matching FLAG_FILL; false stores 255, which narrows to -1.
	 */
	private static byte toFlag(boolean cond) {
		return (byte) (cond ? 99 : 255);
	}

	public static void queueLine(int x, int y, int w, int h, byte anchor,
			int color, int depth) {
		if (isInView(x, y, w, h, anchor))
			queueOp(OP_LINE, x, y, 0, 0, w, h, depth, color, anchor, 0, null);
	}

	public static void queueRect(int x, int y, int w, int h, boolean filled,
			byte anchor, int color, int depth) {
		if (isInView(x, y, w, h, anchor)) {
			queueOp(OP_RECT, x, y, 0, 0, w, h, depth, color, anchor, toFlag(filled),
					null);
		}
	}

	/**
	 * drawRGB is called with alpha processing on, so the colour's top byte is its alpha: 0xFF0000
	 * with no alpha bits draws fully transparent.
	 */
	public static void queueRgbBlock(int x, int y, int w, int h, int color, int depth) {
		if (isInView(x, y, w, h, ALIGN_LEFT_TOP)) {
			queueOp(OP_SOLID_BLOCK, x, y, 0, 0, w, h, depth, color, ALIGN_LEFT_TOP,
					toFlag(true), null);
		}
	}

	/**
	 * The outline colour is split into two shorts to fit paramA and paramB; 0x00FF8000 becomes
	 * 0x00FF and -32768, and executeDrawOp rebuilds it.
	 */
	public static void queueOutlinedText(String str, int x, int y,
			byte anchor, int outlineColor, int color, int depth) {
		queueOp(OP_OUTLINED_TEXT, x, y,
				(short) (outlineColor >> 16 & 65535), (short) (outlineColor & 65535),
				0, 0, depth, color, anchor, 0, str);
	}

	/**
	 * The image must already be loaded, since its width and height are read here for culling.
	 */
	public static void queueImage(int pack, int sub, int x, int y, byte anchor,
			byte flip, int depth) {
		int flat = pack * SLOT_COUNT + sub;
		int w = imageAt(flat).getWidth();
		int h = imageAt(flat).getHeight();
		if (isInView(x, y, w, h, anchor))
			queueOp(OP_IMAGE_REGION, x, y, 0, 0, w, h, depth, flat,
					anchor, flip, null);
	}

	public static void queueImageSized(int pack, int sub, int x, int y,
			int srcX, int srcY, int w, int h, byte anchor, byte flip,
			int depth) {
		int flat = pack * SLOT_COUNT + sub;
		if (isInView(x, y, w, h, anchor)) {
			queueOp(OP_IMAGE_REGION, x, y, srcX, srcY, w, h, depth,
					flat, anchor, flip, null);
		}
	}

	/**
	 * The four bytes are read as unsigned source x, y, width and height, each 0 to 255.
	 */
	public static void queueImageFromBytes(int pack, int sub, int x, int y,
			byte[] params, byte anchor, byte flip, int depth) {
		int flat = pack * SLOT_COUNT + sub;
		int p0 = toUnsigned(params[0]);
		int p1 = toUnsigned(params[1]);
		int p2 = toUnsigned(params[2]);
		int p3 = toUnsigned(params[3]);
		if (isInView(x, y, p2, p3, anchor))
			queueOp(OP_IMAGE_REGION, x, y, p0, p1, p2, p3, depth, flat,
					anchor, flip, null);
	}

	public static void queueImageFromShorts(int pack, int sub, int x,
			int y, short[] params, byte anchor, byte flip,
			int depth) {
		int flat = pack * SLOT_COUNT + sub;
		short s0 = params[0];
		short s1 = params[1];
		short s2 = params[2];
		short s3 = params[3];
		if (isInView(x, y, s2, s3, anchor))
			queueOp(OP_IMAGE_REGION, x, y, s0, s1, s2, s3, depth,
					flat, anchor, flip, null);
	}

	public static void queueImageFromInts(int pack, int sub, int x, int y,
			int[] params, byte anchor, byte flip, int depth) {
		int flat = pack * SLOT_COUNT + sub;
		int i0 = params[0];
		int i1 = params[1];
		int i2 = params[2];
		int i3 = params[3];
		if (isInView(x, y, i2, i3, anchor))
			queueOp(OP_IMAGE_REGION, x, y, i0, i1, i2, i3, depth, flat,
					anchor, flip, null);
	}

	/**
	 * Splits the image into equal cells; a 120-wide image with 4 columns gives 30-pixel cells, and
	 * column 2 starts at source x 60.
	 */
	public static void queueImageGrid(int pack, int sub, int x, int y, int cols,
			int rows, int col, int row, byte anchor, byte flip, int depth) {
		int flat = pack * SLOT_COUNT + sub;
		int w = imageAt(flat).getWidth();
		int h = imageAt(flat).getHeight();
		int cellW = w / cols;
		int cellH = h / rows;
		int srcX = cellW * col;
		int srcY = cellH * row;
		if (isInView(x, y, cellW, cellH, anchor)) {
			queueOp(OP_IMAGE_REGION, x, y, srcX, srcY, cellW, cellH, depth,
					flat, anchor, flip, null);
		}
	}

	/**
	 * Draws each digit as a separate cell, left to right from the most significant digit,
	 * bottom-anchored. Value 0 still gets one digit because digitCount returns 0 for it. Later
	 * digits lag by delay ticks: with 3 digits, delay 2 and tick 4, the offsets index 4, 2 and 0,
	 * giving -12, -10 and 0.
	 */
	public static void queueShakingNumber(int value, int pack, int sub, int x,
			int y, int digitW, int digitH, int gap, int delay, int depth, int tick) {
		int n = value;
		int numDigits = Math.max(digitCount(n), 1);
		int frameOffset = 0;
		int dIdx = numDigits - 1;
		while (dIdx >= 0) {
			// Extracts the leading digit, then the modulo below drops it: 472 gives 4, then n
			// becomes 72.
			int spriteIdx = n / power(10, dIdx);
			// each digit lags the previous one by delay ticks in the bounce table
			int offsetIdx = Math.min(
					Math.max(tick - (numDigits - 1 - dIdx) * delay, 0),
					shakeOffsets.length - 1);
			int yWithOffset = y + shakeOffsets[offsetIdx];
			queueImageSized(pack, sub, x + frameOffset, yWithOffset, spriteIdx * digitW,
					0, digitW, digitH, ALIGN_LEFT_BOTTOM,
					FLIP_NONE, depth);
			n %= power(10, dIdx);
			--dIdx;
			frameOffset += digitW + gap;
		}
		++tick;
	}

	/**
	 * Does nothing if the image is missing, the size is not positive, or the source origin is
	 * negative. Otherwise it trims the region to the image's right and bottom edges: in a 100-wide
	 * image, srcX 80 with width 40 becomes width 20.
	 */
	public static void drawImageRegion(Graphics g, int flatIdx, int x,
			int y, int srcX, int srcY, int clipW, int clipH, byte anchor,
			int flip) {
		Image img = imageAt(flatIdx);
		if (img == null)
			return;
		int xform;
		switch (flip) {
			case 1 :
				xform = Sprite.TRANS_MIRROR;
				break;
			case 2 :
				xform = Sprite.TRANS_MIRROR_ROT180;
				break;
			case 3 :
				xform = Sprite.TRANS_ROT180;
				break;
			default :
				xform = Sprite.TRANS_NONE;
		}
		if (clipW <= 0 || clipH <= 0 || srcX < 0 || srcY < 0)
			return;
		if (srcX + clipW > img.getWidth()) {
			clipW = img.getWidth() - srcX;
		}
		if (srcY + clipH > img.getHeight()) {
			clipH = img.getHeight() - srcY;
		}
		// The anchor is applied to the transformed region at the destination.
		g.drawRegion(img, srcX, srcY, clipW, clipH, xform, x, y,
				anchorFlags[anchor]);
	}

	/**
	 * With a 16-pixel font, a middle anchor at y 100 becomes a bottom anchor at y 108.
	 */
	public static void drawTextAligned(Graphics g, String str, int x, int y,
			byte anchor, int color) {
		// strings cannot use VCENTER, so middle anchors are emulated with BOTTOM
		switch (anchor) {
			case ALIGN_LEFT_MIDDLE :
				anchor = ALIGN_LEFT_BOTTOM;
				y += MainCanvas.fontHeight / 2;
				break;
			case ALIGN_CENTER_MIDDLE :
				anchor = ALIGN_CENTER_BOTTOM;
				y += MainCanvas.fontHeight / 2;
				break;
			case ALIGN_RIGHT_MIDDLE :
				anchor = ALIGN_RIGHT_BOTTOM;
				y += MainCanvas.fontHeight / 2;
		}
		g.setColor(color);
		g.drawString(str, x, y, anchorFlags[anchor]);
	}

	/**
	 * Only anchors 0 (top-left) and 2 (bottom-left) are tested; every other anchor counts as
	 * visible. For these two, it returns false only when the box lies wholly left or right of the
	 * 240-pixel span from the camera while its vertical position is inside the 320-pixel span.
	 * With the camera at 0, x -50, width 40 and y 10 returns false.
	 */
	public static final boolean isInView(int x, int y, int w, int h, byte anchor) {
		switch (anchor) {
			case 0 :
				if ((x - TileMap.cameraX <= -w || x
						- TileMap.cameraX >= 240)
						&& y - TileMap.cameraY > -h
						&& y - TileMap.cameraY < 320)
					return false;
				return true;
			case 2 :
				if ((x - TileMap.cameraX <= -w || x
						- TileMap.cameraX >= 240)
						&& y - TileMap.cameraY > 0
						&& y - TileMap.cameraY < 320 + h)
					return false;
				return true;
		}
		return true;
	}

	/**
	 * Records the slot just filled, then moves the ring; queueCount is not bounded here.
	 */
	private static void advanceWriteIndex() {
		drawOrder[queueCount++] = (short) writeIndex;
		if (++writeIndex == SLOT_COUNT)
			writeIndex = 0;
	}

	/**
	 * Each call appends, so registering the same table twice yields two keys.
	 */
	private static int registerByteTable(byte[][] table) {
		objectRefs.addElement(table);
		return objectRefs.size() - 1;
	}

	// the flush draws byte tables: a short table's values are stored narrowed to bytes
	private static int registerShortTable(short[][] table) {
		byte[][] bytes = new byte[table.length][];
		for (int i = 0; i < table.length; ++i) {
			bytes[i] = new byte[table[i].length];
			for (int j = 0; j < table[i].length; ++j)
				bytes[i][j] = (byte) table[i][j];
		}
		return registerByteTable(bytes);
	}

	private static int registerCharTable(char[][] table) {
		objectRefs.addElement(table);
		return objectRefs.size() - 1;
	}

	/**
	 * Every field is narrowed: positions, parameters and depth to short, key to byte; colour and
	 * text are kept whole. The slot must be fully written before advanceWriteIndex moves on.
	 */
	private static void queueOp(byte type, int x, int y, int a, int b, int c,
			int d, int layer, int color, byte anchor, int key, String text) {
		opType[writeIndex] = type;
		paramA[writeIndex] = (short) a;
		paramB[writeIndex] = (short) b;
		paramC[writeIndex] = (short) c;
		paramD[writeIndex] = (short) d;
		posX[writeIndex] = (short) x;
		posY[writeIndex] = (short) y;
		depth[writeIndex] = (short) layer;
		colors[writeIndex] = color;
		anchorMode[writeIndex] = anchor;
		extraByte[writeIndex] = (byte) key;
		textItems[writeIndex] = text;
		advanceWriteIndex();
	}

	/**
	 * The camera offset is subtracted at draw time, so the camera value at flush decides where
	 * queued positions land.
	 */
	public static void executeDrawOp(Graphics g, int opIdx) {
		int dx = posX[opIdx] - TileMap.cameraX;
		int dy = posY[opIdx] - TileMap.cameraY;
		switch (opType[opIdx]) {
			case OP_ROUND_RECT :
				int rdy = dy;
				short arcW = paramA[opIdx];
				short arcH = paramB[opIdx];
				short w = paramC[opIdx];
				short h = paramD[opIdx];
				// Only the bottom-left anchor shifts the box up; every other anchor treats dy as
				// the top.
				if (anchorMode[opIdx] == ALIGN_LEFT_BOTTOM) {
					rdy = dy - h;
				}
				g.setColor(colors[opIdx]);
				if (extraByte[opIdx] == FLAG_FILL) {
					g.fillRoundRect(dx, rdy, w, h, arcW, arcH);
				} else {
					g.drawRoundRect(dx, rdy, w, h, arcW, arcH);
				}
				break;
			case OP_RECT :
				int ry = dy;
				w = paramC[opIdx];
				h = paramD[opIdx];
				if (anchorMode[opIdx] == ALIGN_LEFT_BOTTOM) {
					ry = dy - h;
				}
				g.setColor(colors[opIdx]);
				if (extraByte[opIdx] == FLAG_FILL) {
					// For a one-pixel-wide or one-pixel-tall fill, a line covering the length is
					// drawn before the fillRect as well.
					if (w == 1) {
						g.drawLine(dx, ry, dx, ry + h);
					} else if (h == 1) {
						g.drawLine(dx, ry, dx + w, ry);
					}
					g.fillRect(dx, ry, w, h);
				} else {
					g.drawRect(dx, ry, w, h);
				}
				break;
			// The arguments are the value from the colour slot, the sheet from paramA, spacing
			// from paramC and frame count from paramD.
			case OP_NUMBER :
				drawNumber(g, colors[opIdx], paramA[opIdx], dx, dy,
						paramC[opIdx], paramD[opIdx], anchorMode[opIdx]);
				break;
			case OP_PANEL :
				drawPanel(g, colors[opIdx], dx, dy, paramC[opIdx],
						paramD[opIdx], extraByte[opIdx] == FLAG_FILL);
				break;
			case OP_TEXT :
				drawTextAligned(g, textItems[opIdx], dx, dy, anchorMode[opIdx],
						colors[opIdx]);
				// Drops the string reference once it has been drawn.
				textItems[opIdx] = null;
				break;
			case OP_IMAGE_REGION :
				drawImageRegion(g, colors[opIdx], dx, dy, paramA[opIdx],
						paramB[opIdx], paramC[opIdx], paramD[opIdx],
						anchorMode[opIdx], extraByte[opIdx]);
				break;
			case OP_ARC :
				int ady = dy;
				arcW = paramA[opIdx];
				arcH = paramB[opIdx];
				w = paramC[opIdx];
				h = paramD[opIdx];
				// Unlike rectangles, any anchor other than top-left shifts the arc up by its
				// height.
				if (anchorMode[opIdx] != ALIGN_LEFT_TOP) {
					ady = dy - h;
				}
				g.setColor(colors[opIdx]);
				if (extraByte[opIdx] == FLAG_FILL) {
					g.fillArc(dx, ady, w, h, arcW, arcH);
				} else {
					g.drawArc(dx, ady, w, h, arcW, arcH);
				}
				break;
			case OP_CLIP :
				g.setClip(dx, dy, paramC[opIdx], paramD[opIdx]);
				break;
			case OP_SOLID_BLOCK :
				w = paramC[opIdx];
				h = paramD[opIdx];
				// A single row of w pixels serves as the source for all h lines.
				int[] buffer = new int[w];
				for (int i = 0; i < buffer.length; i++) {
					buffer[i] = colors[opIdx];
				}
				// scan length 0 repeats the single row for every line
				g.drawRGB(buffer, 0, 0, dx, dy, w, h, true);
				break;
			// The piece's first 4 bytes give its width and height. Right anchors shift by the full
			// width and middle or bottom anchors shift by half or all of the height; centred
			// anchors are not listed and leave both offsets at zero.
			case OP_SPRITE_FRAME :
				byte[][] spriteParts = (byte[][]) objectRefs
						.elementAt(paramA[opIdx]);
				byte[][] params = (byte[][]) objectRefs
						.elementAt(paramB[opIdx]);
				short pieceIdx = paramC[opIdx];
				boolean hasFlipByte = extraByte[opIdx] == 1;
				short[] dims = decodeShortPair(spriteParts[pieceIdx]);
				short offsetX = 0;
				int offsetY = 0;
				switch (anchorMode[opIdx]) {
					case ALIGN_LEFT_MIDDLE :
						offsetY = dims[1] / 2;
						break;
					case ALIGN_LEFT_BOTTOM :
						offsetY = dims[1];
						break;
					case ALIGN_RIGHT_TOP :
						offsetX = dims[0];
						break;
					case ALIGN_RIGHT_MIDDLE :
						offsetX = dims[0];
						offsetY = dims[1] / 2;
						break;
					case ALIGN_RIGHT_BOTTOM :
						offsetX = dims[0];
						offsetY = dims[1];
						break;
				}
				drawSpriteParts(g, colors[opIdx], spriteParts, params, dx
						- offsetX, dy - offsetY, pieceIdx, hasFlipByte);
				break;
			// The row width counts only charWidth for the last glyph: 10 glyphs, perRow 4, step 12
			// and charWidth 8 give 4*12 - 4 = 44. Bit 1 of the anchor is HCENTER, so centred
			// anchors start half that width to the left; vertical anchor bits are ignored. perRow
			// must be positive, since it divides below.
			case OP_CHAR_ROW :
				char[][] charTable = (char[][]) objectRefs
						.elementAt(colors[opIdx]);
				int anchorFlag = anchorFlags[anchorMode[opIdx]];
				w = paramC[opIdx];
				h = paramD[opIdx];
				short start = paramA[opIdx];
				short end = paramB[opIdx];
				byte itemsPerRow = extraByte[opIdx];
				int cx = dx;
				int rowWidth = Math.min(charTable[0].length, itemsPerRow) * w
						- (w - MainCanvas.charWidth);
				if (hasFlagBit(anchorFlag, 1)) {
					cx -= rowWidth / 2;
				}
				for (int i = start; i < end; i++) {
					g.setColor(colorForCode(charTable[1][i]));
					int lineOffset = ((i - start) / itemsPerRow) * h;
					int colOffset = ((i - start) % itemsPerRow) * w;
					g.drawChar(charTable[0][i], cx + colOffset, dy
							+ lineOffset, Graphics.TOP | Graphics.LEFT);
				}
				break;
			// Column layout: within a group, glyphs step down by the line height; each new group
			// of perRow glyphs moves left by the character step. Centring still uses the row-width
			// formula.
			case 12 :
				charTable = (char[][]) objectRefs
						.elementAt(colors[opIdx]);
				anchorFlag = anchorFlags[anchorMode[opIdx]];
				w = paramC[opIdx];
				h = paramD[opIdx];
				start = paramA[opIdx];
				end = paramB[opIdx];
				itemsPerRow = extraByte[opIdx];
				cx = dx;
				rowWidth = Math.min(charTable[0].length, itemsPerRow) * w
						- (w - MainCanvas.charWidth);
				if (hasFlagBit(anchorFlag, 1)) {
					cx -= rowWidth / 2;
				}
				for (int i = start; i < end; i++) {
					g.setColor(colorForCode(charTable[1][i]));
					int lineOffset = ((i - start) / itemsPerRow) * w;
					int colOffset = ((i - start) % itemsPerRow) * h;
					g.drawChar(charTable[0][i], cx - lineOffset, dy
							+ colOffset, Graphics.TOP | Graphics.LEFT);
				}
				break;
			case OP_OUTLINED_TEXT :
				// Rebuilds the colour split by queueOutlinedText; masking paramB stops its sign
				// from spreading into the top half.
				int outlineColor = paramA[opIdx] << 16 | (paramB[opIdx] & 0xFFFF);
				// Draws four copies offset by one pixel in the outline colour, then the main copy
				// on top.
				drawTextAligned(g, textItems[opIdx], dx - 1, dy,
						anchorMode[opIdx], outlineColor);
				drawTextAligned(g, textItems[opIdx], dx + 1, dy,
						anchorMode[opIdx], outlineColor);
				drawTextAligned(g, textItems[opIdx], dx, dy - 1,
						anchorMode[opIdx], outlineColor);
				drawTextAligned(g, textItems[opIdx], dx, dy + 1,
						anchorMode[opIdx], outlineColor);
				drawTextAligned(g, textItems[opIdx], dx, dy, anchorMode[opIdx],
						colors[opIdx]);
				textItems[opIdx] = null;
		}
	}
	/**
	 * The bit is given as its mask value (1, 2, 4 up to 32); any other value returns false.
	 */
	private static boolean hasFlagBit(int flags, int bit) {
		switch (bit) {
			case 1 :
				return (flags & 1) == 1;
			case 2 :
				return ((flags >> 1) & 1) == 1;
			case 4 :
				return ((flags >> 2) & 1) == 1;
			case 8 :
				return ((flags >> 3) & 1) == 1;
			case 16 :
				return ((flags >> 4) & 1) == 1;
			case 32 :
				return ((flags >> 5) & 1) == 1;
		}
		return false;
	}
	/**
	 * Reads two big-endian shorts from bytes 0-1 and 2-3; sprite pieces use them as width and
	 * height.
	 */
	static short[] decodeShortPair(byte[] bytes) {
		short highHalf = (short) (toUnsigned(bytes[0]) << 8
				| toUnsigned(bytes[1]));
		short lowHalf = (short) (toUnsigned(bytes[2]) << 8
				| toUnsigned(bytes[3]));
		return new short[]{highHalf, lowHalf};
	}
	/**
	 * Uses integer division and clamps negatives to 0: 250 and 40 give 100.
	 */
	public static int percentOf(int value, int percent) {
		return Math.max(0, value * percent / 100);
	}
	/**
	 * Row-major index: x 3, y 2 in a grid 10 wide gives 23.
	 */
	public static int toIndex(int x, int y, int gridWidth) {
		return y * gridWidth + x;
	}
	public static byte clampPercent(int value) {
		return (byte) Math.max(0, Math.min(value, 100));
	}

	/**
	 * Returns 0 for 0 and for negative numbers.
	 */
	public static int digitCount(int n) {
		int digits = 0;
		while (n > 0) {
			n = n / 10;
			digits++;
		}
		return digits;
	}
	/**
	 * Collects digits least significant first, producing one digit for 0. Each frame is the sheet
	 * width divided by totalFrames, and digit d is cut from source x d * frameW. Centred numbers
	 * start half the span to the left: 3 digits with frameW 10 and spacing 2 start at x - 12.
	 * Right-anchored numbers are drawn from the last digit, moving left.
	 */
	private static void drawNumber(Graphics g, int n, int sheetIdx, int x,
			int y, int spacing, int totalFrames, byte anchor) {
		int numDigits = 0;
		int[] digits = new int[10];
		do {
			digits[numDigits] = n % 10;
			n /= 10;
			numDigits++;
		} while (n > 0);
		int frameW = imageAt(sheetIdx).getWidth() / totalFrames;
		int frameH = imageAt(sheetIdx).getHeight();
		int curX;
		switch (anchor) {
			case ALIGN_LEFT_TOP :
			case ALIGN_LEFT_MIDDLE :
			case ALIGN_LEFT_BOTTOM : {
				for (int i = numDigits - 1; i >= 0; --i, x += spacing
						+ frameW)
					drawImageRegion(g, sheetIdx, x, y, digits[i] * frameW,
							0, frameW, frameH, anchor, FLIP_NONE);
				break;
			}
			case ALIGN_CENTER_TOP :
			case ALIGN_CENTER_MIDDLE :
			case ALIGN_CENTER_BOTTOM : {
				curX = x - (spacing + frameW) * (numDigits - 1) / 2;
				for (int i = numDigits - 1; i >= 0; --i, curX += spacing
						+ frameW)
					drawImageRegion(g, sheetIdx, curX, y, digits[i]
							* frameW, 0, frameW, frameH, anchor,
							FLIP_NONE);
				break;
			}
			case ALIGN_RIGHT_TOP :
			case ALIGN_RIGHT_MIDDLE :
			case ALIGN_RIGHT_BOTTOM : {
				curX = x;
				for (int i = 0; i <= numDigits - 1; ++i, curX -= spacing
						+ frameW)
					drawImageRegion(g, sheetIdx, curX, y, digits[i]
							* frameW, 0, frameW, frameH, anchor,
							FLIP_NONE);
			}
		}
	}
	/**
	 * Reads one pixel as ARGB through a one-element buffer.
	 */
	public static int getPixelRgb(Image img, int x, int y) {
		int[] workBuf = new int[1];
		img.getRGB(workBuf, 0, 1, x, y, 1, 1);
		return workBuf[0];
	}
	/**
	 * The sheet is a strip of square pieces sized by its height: a corner at 0, a horizontal edge
	 * at 1 and a vertical edge at 2. The interior is filled with the sheet's top-left pixel, inset
	 * 3 pixels. Edges tile between the corners, and the corners are drawn last so they cover any
	 * overlap. With width 100 and piece 16, (100 - 17) / 16 = 5 top edges are drawn.
	 */
	private static void drawPanel(Graphics g, int sheetIdx, int x, int y,
			int drawW, int drawH, boolean fillInterior) {
		Image srcImg = imageAt(sheetIdx);
		if (fillInterior) {
			g.setColor(getPixelRgb(srcImg, 0, 0));
			g.fillRect(x + 3, y + 3, drawW - 6, drawH - 6);
		}
		int pieceSize = srcImg.getHeight();
		int horizCount = (drawW - pieceSize - 1) / pieceSize;
		int vertCount = (drawH - pieceSize - 1) / pieceSize;
		for (int i = 0; i < horizCount; ++i) {
			drawImageRegion(g, sheetIdx, x + pieceSize + i * pieceSize,
					y, pieceSize, 0, pieceSize, pieceSize,
					ALIGN_LEFT_TOP, 0);
			drawImageRegion(g, sheetIdx, x + pieceSize + i * pieceSize, y
					+ drawH - pieceSize, pieceSize, 0, pieceSize, pieceSize,
					ALIGN_LEFT_TOP, 2);
		}
		for (int i = 0; i < vertCount; ++i) {
			drawImageRegion(g, sheetIdx, x, y + pieceSize + i * pieceSize,
					pieceSize * 2, 0, pieceSize, pieceSize, ALIGN_LEFT_TOP,
					0);
			drawImageRegion(g, sheetIdx, x + drawW - pieceSize, y
					+ pieceSize + i * pieceSize, pieceSize * 2, 0, pieceSize,
					pieceSize, ALIGN_LEFT_TOP, 1);
		}
		// The corner piece is drawn unflipped only at bottom-right; the other corners flip both
		// ways, vertically, or horizontally.
		drawImageRegion(g, sheetIdx, x, y, 0, 0, pieceSize, pieceSize,
				ALIGN_LEFT_TOP, 3);
		drawImageRegion(g, sheetIdx, x + drawW - pieceSize, y, 0, 0,
				pieceSize, pieceSize, ALIGN_LEFT_TOP, 2);
		drawImageRegion(g, sheetIdx, x, y + drawH - pieceSize, 0, 0,
				pieceSize, pieceSize, ALIGN_LEFT_TOP, 1);
		drawImageRegion(g, sheetIdx, x + drawW - pieceSize, y + drawH
				- pieceSize, 0, 0, pieceSize, pieceSize, ALIGN_LEFT_TOP, 0);
	}
	public static boolean testBit(short value, byte bitIdx) {
		return (value >> bitIdx & 1) == 1;
	}

	public short setBit(short value, int bitIdx) {
		return (short) (value | 1 << bitIdx);
	}
	/**
	 * Each row of filenames becomes tile group row 12 + i, with one slot per name, replacing any
	 * earlier group. Names are gathered without duplicates, read from tile.pak in one forward
	 * pass, and assignTile puts each image into every slot that names it.
	 */
	static void loadTileSheet(String[][] filenames) {
		Vector matched = new Vector();
		String[] flat;
		{
			String[] names;
			for (int i = 0; i < filenames.length; ++i) {
				names = filenames[i];
				int nameCount = names.length;
				imageCache[tileBaseIndex + i] = new Image[nameCount];
				for (int j = 0; j < nameCount; ++j) {
					String fname = names[j];
					// The duplicate check lets a name shared by several rows be read only once.
					if (!matched.contains(fname)) {
						matched.addElement(fname);
					}
				}
			}
		}
		flat = new String[matched.size()];
		matched.copyInto(flat);
		DataInputStream dis = openPakStream("/images/tile.pak");
		try {
			PakLoader.readHeader(dis);
			int[] targets = PakLoader.matchIndices(PakLoader.entryNames,
					flat);
			int currentOffset = 0;
			for (int k = 0; k < targets.length; ++k) {
				int target = targets[k];
				int start = target == 0 ? 0
						: PakLoader.entryOffsets[target - 1];
				byte[] buf = new byte[PakLoader.entryOffsets[target]
						- start];
				dis.skip(start - currentOffset);
				dis.readFully(buf);
				Image img = Image.createImage(buf, 0, buf.length);
				assignTile(filenames,
						PakLoader.entryNames[targets[k]], img);
				currentOffset = PakLoader.entryOffsets[target];
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(dis);
		}
	}
	/**
	 * The break leaves only the inner loop, so every row naming this file gets the same Image, but
	 * only at its first matching position.
	 */
	private static void assignTile(String[][] filenames, String name,
			Image img) {
		for (int i = 0; i < filenames.length; ++i) {
			for (int j = 0; j < filenames[i].length; ++j) {
				if (name.equals(filenames[i][j])) {
					imageCache[tileBaseIndex + i][j] = img;
					break;
				}
			}
		}
	}
	/**
	 * -1 gives 255 and 127 stays 127.
	 */
	public static int toUnsigned(byte b) {
		int val = b;
		if (b < 0)
			val += 256;
		return val;
	}

	/**
	 * A percent of 0 never succeeds, and 100 or more always does.
	 */
	public static boolean chance(int percent) {
		if (randomRange(0, 99) < percent)
			return true;
		return false;
	}

	// Newton iteration; the result is scaled by 100
	public static final long sqrtLong(long value) {
		// Scaling by 10000 makes the root come out scaled by 100. For 2, the estimate falls from
		// 10000 to 141, which is returned once the next estimate no longer drops. Non-positive
		// input gives 0.
		if (value > 0L) {
			long base = value * 10000L;
			long estimate = Math.max(value, 10000L);
			long last;
			do {
				last = estimate;
				estimate = (base / estimate + estimate) / 2L;
			} while (estimate < last);
			return last;
		}
		return 0L;
	}

	/**
	 * Returns 1 for an exponent of 0 or less.
	 */
	static int power(int base, int exp) {
		int result = 1;
		for (int i = 0; i < exp; ++i) {
			result *= base;
		}
		return result;
	}

	/**
	 * The y arguments are bottom edges and the tops are y - h. The inequalities are strict, so
	 * boxes that only touch do not overlap.
	 */
	public static boolean overlaps(int xa, int ya, int wa, int ha, int xb,
			int yb, int wb, int hb) {
		int ya2 = ya - ha;
		int yb2 = yb - hb;
		if (xa < xb + wb && xb < xa + wa && ya2 < yb2 + hb
				&& yb2 < ya2 + ha)
			return true;
		return false;
	}

	/**
	 * Mode 0 reads byte 0 unsigned. Mode 1 reads the low 2 bits of byte 1. Mode 2 reads bits 2 to
	 * 7 of byte 1, using 5 bits of magnitude and bit 5 as the sign. Any other mode prints a
	 * message and returns Integer.MAX_VALUE.
	 */
	static int getMotionValue(byte[] data, int mode) {
		switch (mode) {
			case 0 : {
				return toUnsigned(data[0]);
			}
			case 1 : {
				return data[1] & 3;
			}
			case 2 : {
				int bits = data[1] >> 2 & 63;
				int id = bits & 31;
				if ((bits >> 5 & 1) == 0)
					return id;
				return -id;
			}
			case 3 :
			case 4 :
			case 5 :
			case 6 :
				break;
			default : {
				System.out.println("getMotionValue error!");
				return Integer.MAX_VALUE;
			}
		}
		// modes 3..6 read successive 10-bit sign-magnitude fields from bytes 2..6
		int id = (int) (((long) toUnsigned(data[2]) << 32
				| (long) toUnsigned(data[3]) << 24
				| (long) toUnsigned(data[4]) << 16
				| (long) toUnsigned(data[5]) << 8 | toUnsigned(data[6])) >> 30 - (mode - 3)
				* 10)
				& 1023;
		if ((id & 512) == 0) {
			return id & 511;
		}
		return -(id & 511);
	}

	/**
	 * Returns a value from 0 to n inclusive.
	 */
	public static int randomUpTo(int n) {
		return Math.abs(random.nextInt()) % (n + 1);
	}

	/**
	 * Swaps reversed bounds, and both ends are inclusive.
	 */
	public static int randomRange(int min, int max) {
		if (min == max)
			return min;
		if (min > max) {
			int t = min;
			min = max;
			max = t;
		}
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}
	/**
	 * Draws buckets in ascending order and ascending depth within each. It then resets queueCount
	 * and the bucket counts but not writeIndex, and clears objectRefs only after drawing, since
	 * the sprite and character commands look their tables up during it.
	 */
	static void flushQueue(Graphics g) {
		ImageRenderer.sortIntoBuckets();
		for (int i = 0; i < depthBuckets.length; ++i) {
			for (int j = 0; j < bucketCounts[i]; ++j) {
				ImageRenderer.executeDrawOp(g, depthBuckets[i][j]);
			}
		}
		for (int i = 0; i < bucketCounts.length; ++i) {
			bucketCounts[i] = 0;
		}
		queueCount = 0;
		objectRefs.removeAllElements();
	}
	/**
	 * Scans thresholds from highest to lowest so each command lands in the first bucket whose
	 * bound it reaches.
	 */
	private static void sortIntoBuckets() {
		for (int i = 0; i < queueCount; ++i) {
			for (int j = depthThresholds.length - 1; j >= 0; --j) {
				if (depth[drawOrder[i]] < depthThresholds[j])
					continue;
				depthBuckets[j][bucketCounts[j]] = drawOrder[i];
				++bucketCounts[j];
				break;
			}
		}
		for (int i = 0; i < depthBuckets.length; ++i) {
			insertionSortByDepth(depthBuckets[i], bucketCounts[i]);
		}
	}
	/**
	 * Only strictly smaller depths move, so commands at equal depth keep their queue order, and
	 * the later ones are drawn on top.
	 */
	private static void insertionSortByDepth(short[] arr, int count) {
		for (int i = 1; i < count; ++i) {
			if (depth[arr[i]] >= depth[arr[i - 1]])
				continue;
			short save = arr[i];
			int j = i - 1;
			do {
				arr[j + 1] = arr[j];
			} while (--j >= 0 && depth[save] < depth[arr[j]]);
			arr[j + 1] = save;
		}
	}
}
