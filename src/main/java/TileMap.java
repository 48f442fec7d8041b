/*
 * Loads a multi-layer tile map and its object deck from pak files, keeps a wrap-around off-screen
 * tile buffer in step with the camera, and queues map objects, upper tile layers, HUD pieces and
 * overlay effects with depth values for ImageRenderer. rebuildLevel drives loading: it clears
 * cached data, sizes the buffer, reads the map, then loads the deck and its images and resets the
 * overlays. Each frame, paint copies the buffered ground into view and then queues everything
 * else. Nearly all map, camera and layer state is static, so every instance shares one map. The
 * camera methods (centerCamera, followTarget) keep the viewport clamped to the map and can fire a
 * script callback once a scroll settles.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tiles are stored column-major: the tile at pixel (x, y) lives at index (x / tileWidth) *
 * mapSize[1] + (y / tileHeight). Each tile byte holds a sheet index in its low 6 bits and flip
 * bits in bits 6–7, and the value -1 means an empty cell.
 */
public final class TileMap {

	// ── Screen / viewport ──────────────────────────────────────
	static int screenWidth, screenHeight;
	/**
	 * Pixel size of one tile. initBuffer sets both to 16 before a map is read, and loadMapFile
	 * then overwrites them from the file.
	 */
	static byte tileWidth, tileHeight;
	/**
	 * Map size in tiles as {columns, rows}. loadMapFile rewrites this for every layer, so the last
	 * layer read sets the values used everywhere else.
	 */
	static int[] mapSize = new int[2];
	/**
	 * Map size in pixels, set by initMapLayout from mapSize and the tile size. centerCamera uses
	 * these values for clamping.
	 */
	static int mapPixelWidth, mapPixelHeight;
	/**
	 * Top-left of the viewport in map pixels. It goes negative on an axis where the map is smaller
	 * than the screen, which centres the map in view.
	 */
	static int cameraX, cameraY;
	/**
	 * Shared by every instance because the field is static, and assigned again by each constructor
	 * call.
	 */
	static GameMain host;

	// ── Render layer constants ──────────────────────────────────
	static final short zBase0 = 0;
	/**
	 * Depth bases used with the render queue; a larger value is passed for things meant to sit
	 * above smaller ones.
	 */
	static final short zBase1000 = 1000;
	static final short zBase2000 = 2000;
	static final short zBase3000 = 3000;
	static final short zBase5000 = 5000;
	static final short zBase10000 = 10000;
	static final short zBase11000 = 11000;
	static final short zBase12000 = 12000;
	static final short zBase20000 = 20000;

	// ── Map metadata ────────────────────────────────────────────
	short[] encounterIds;
	String[] encounterNames;
	byte encounterLevel;
	byte mapId;
	static String message;
	String mapName;
	String deckName;
	static int musicTrack;
	short[] spawnIds;
	String[] spawnNames;
	byte enemyLevel;
	short battleBackground;

	// ── Tile layers ─────────────────────────────────────────────
	static byte[][] tileLayers;          // [layer][tileIndex]
	/**
	 * Per layer, one attribute word per tile-sheet entry, indexed by a tile's low 6 bits. Bits 12
	 * and 15 make a tile passable, bit 14 draws it at fixed depth 3000 and bit 13 draws it
	 * depth-sorted by position.
	 */
	static short[][] tileAttrs;          // [layer][entry] attribute flags
	static String[][] tileLabels;        // [layer][entry] tile sheet names
	static int layerCount;

	// ── HUD ──────────────────────────────────────────────────────
	static boolean showHud = false;
	/**
	 * Screen-space spot for the animated hint marker. It is drawn only while highlightType equals
	 * the current mapId.
	 */
	static int hintX, hintY;
	/**
	 * Map id on which the hint is shown; -1 turns the hint off.
	 */
	static int highlightType = -1;

	// ── Draw queue ───────────────────────────────────────────────
	static Vector drawQueue = new Vector();

	// ── Animation ────────────────────────────────────────────────
	static int hitLayer = -1;
	int wobbleX = 0, wobbleY = 0;
	byte[] waveOffsets = new byte[] {
		-30, -24, -20, -16, -12, -8, -4, 0,
		  0,   0,   0,   0,   0,  0,  0, 0,
		  0,   0,   0,   0,   0,  0,  0, 0,
		  0,   0,   0,  -4,  -8, -12, -16, -20,
		-24, -30
	};
	/**
	 * Reset to 0 by resetState, alongside setting ready.
	 */
	byte cursorIndex;
	/**
	 * Gate for drawMessage; nothing is drawn until resetState sets it.
	 */
	boolean ready;
	static boolean dirty = false;

	// ── Particle system ──────────────────────────────────────────
	short[][] particles;                 // [particle][x, y, frame, velX, velY]
	byte[][] particleFrames;
	/**
	 * Zero means the particle arrays still need building; updateParticles builds them on that call
	 * and then counts up.
	 */
	int particleTick;
	static final byte particleLimit = 100;

	// ── Type constants ───────────────────────────────────────────
	public static final byte typeFloor = 0;
	public static final byte typeWall = 1;
	public static final byte typeDoor = 2;
	public static final byte typeItem = 3;

	/**
	 * Small constants passed to ImageRenderer as mode and transform bytes.
	 */
	public static final byte kindZero = 0;
	public static final byte kindOne  = 1;
	public static final byte kindTwo  = 2;
	public static final byte kindThree = 3;
	public static final byte kindFour = 4;
	public static final byte kindFive = 5;
	public static final byte kindSix  = 6;

	// [type][id, image, z mode, offset x, offset y, hit width, hit height]
	static short[][] tileTypeTable;

	/**
	 * Deck rows loaded by loadDeck as {image id, x, y, flags, ...}. Column 0 is matched against
	 * tileTypeTable column 0 to find the object's type.
	 */
	static short[][] mapObjects;
	/**
	 * Stage id at which the effect at (effectX, effectY) is drawn. -1 disables it, and so does
	 * effectType 0.
	 */
	static int activeSlot = -1;
	static int effectX, effectY, effectType;
	static boolean loaded = false;
	/**
	 * Selects the overlay drawn by drawPhase: 0 none, 1 sparks, 2 dim overlay, 3 menu wiggle, 4
	 * particles. clearCache resets it to 0.
	 */
	static int animPhase = 0;

	// ── HUD draw regions ─────────────────────────────────────────
	byte[][] hudOffsets = new byte[][] {
		{  0, 0, 59, 61 },
		{ 59, 0, 67, 73 },
		{126, 0, 76, 87 }
	};

	// ── Menu wiggle offsets ──────────────────────────────────────
	static byte wave0 = -2, wave1 = 2, wave2 = -3,
				wave3 = 4,  wave4 = -2, wave5 = -3;
	/**
	 * Current direction of each wave value, true meaning increasing. The values are written back
	 * only through stepWave's slot switch.
	 */
	static boolean waveDir0, waveDir1, waveDir2,
				waveDir3, waveDir4, waveDir5;

	/**
	 * Zero makes updateSparks rebuild the spark arrays; clearOverlays resets it.
	 */
	int sparkTick;

	public final byte defaultTileSize = 12;

	// ── Sparkle particle system ──────────────────────────────────
	int[][] sparkPos;
	byte[][] sparkVel;

	// ── Camera follow ────────────────────────────────────────────
	public static byte scrollSpeed = 10;
	/**
	 * Where the followed target sits on screen. The camera origin is target minus these, so the
	 * target shows at horizontal centre and 20 pixels below vertical centre.
	 */
	int halfViewWidth, halfViewHeight;
	/**
	 * When set, followTarget fires the pending callback as soon as the camera reaches its resting
	 * position for the target.
	 */
	static boolean pendingScroll;
	ScriptRunner pendingCallback;
	short pendingArg;

	/**
	 * Maps layer 0, 1 and 2 to depth 0, 1000 and 2000; any other index gets 20000.
	 */
	public static short layerZ(int layerIndex) {
		switch (layerIndex) {
			case 0: return zBase0;
			case 1: return zBase1000;
			case 2: return zBase2000;
			default: return zBase20000;
		}
	}

	/**
	 * Screen size is written into static fields, so a second instance changes the size seen by the
	 * first.
	 */
	public TileMap(GameMain host, int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		setCamera(0, 0);
		this.host = host;
	}

	/**
	 * Drops the tile arrays so paint returns early until a map is loaded again. It also empties
	 * the draw queue and stops any overlay phase.
	 */
	public void clearCache() {
		drawQueue.removeAllElements();
		
		tileLayers = null;
		tileAttrs = null;
		tileLabels = (String[][]) null;

		animPhase = 0;
		System.gc();
	}

	/**
	 * Each args entry is an index into the EventSystem tables, read in this order: map id,
	 * message, map name, deck name, battle background, enemy level, spawn ids, spawn names. Group
	 * 8 is cleared first, so an extra image is loaded only for maps 11 and 47 and later drawn by
	 * drawBorders.
	 */
	public void loadConfig(short[] args) {
		ImageRenderer.clearGroup(8);

		this.mapId = (byte) Config.getInt(args[0], EventSystem.textData, EventSystem.numberData);
		if (mapId == 11) ImageRenderer.loadPakSubset(8, new String[] { "7" });
		if (mapId == 47) ImageRenderer.loadPakSubset(8, new String[] { "8" });
		
		message = Config.getString(args[1], EventSystem.textData);
		this.mapName = Config.getString(args[2], EventSystem.textData);
		this.deckName = Config.getString(args[3], EventSystem.textData);
		battleBackground = (short) Config.getInt(args[4], EventSystem.textData, EventSystem.numberData);
		enemyLevel = (byte) Config.getInt(args[5], EventSystem.textData, EventSystem.numberData);
		this.spawnIds = Config.getShorts(args[6], EventSystem.shortData);
		
		// The literal text "null" in the data means no spawn names, as opposed to a
		// comma-separated list.
		if (Config.getString(args[7], EventSystem.textData).equals("null")) {
			this.spawnNames = null;
		} else {
			this.spawnNames = Config.split(Config.getString(args[7], EventSystem.textData), ",");
		}
		
		// Without spawn ids the map falls back to a single default enemy with id 3 at level 1.
		if (spawnIds == null) {
			enemyLevel = 1;
			spawnIds = new short[] { 3 };
			spawnNames = new String[] { "敌人" };
		}
	}

	/**
	 * Order matters here. clearCache frees the old map, and initBuffer marks the tile buffer dirty
	 * so the first paint redraws it in full. The map file must be read before the deck, because
	 * deck image loading and camera clamping depend on the map being present. Overlays are reset
	 * last so sparks and particles rebuild around the new camera.
	 */
	public void rebuildLevel() {
		clearCache();
		initBuffer();

		mapObjects = null;

		this.halfViewWidth = screenWidth / 2;
		this.halfViewHeight = screenHeight / 2 + 20;

		MainCanvas.noOp("地图数据", false);
		initMapLayout();
		MainCanvas.noOp("地图数据", false);

		MainCanvas.noOp("装饰物", false);
		loadDeck();
		MainCanvas.noOp("装饰物", true);
		clearOverlays();
	}

	/**
	 * Replaces the object list with the grid section named by deckName, then loads only the images
	 * those objects use.
	 */
	void loadDeck() {
		mapObjects = null;
		mapObjects = PakLoader.loadShortGridSection("/data/deck.pak", deckName);
		loadDeckImages();
	}

	/**
	 * Reads the map and its tile sheets, then derives the pixel size. Example: 30 by 20 tiles of
	 * 16 pixels gives 480 by 320.
	 */
	void initMapLayout() {
		loadMapFile(mapName);
		ImageRenderer.loadTileSheet(tileLabels);
		mapPixelWidth = mapSize[0] * tileWidth;
		mapPixelHeight = mapSize[1] * tileHeight;
	}

	/**
	 * Reads one pak entry: an unsigned layer count, then for each layer its columns, rows, tile
	 * width and height, columns*rows tile bytes, a short sheet count, and per sheet a
	 * length-prefixed name followed by a short attribute word. If the entry is not found, the
	 * method returns with the tile arrays unchanged, and the finally block still closes the
	 * stream.
	 */
	public void loadMapFile(String fileName) {
		DataInputStream dis = ImageRenderer.openPakStream("/data/map.pak");
		int offset = PakLoader.seekEntry(dis, fileName);
		byte[] buf = null;

		try {
			if (offset == -1) {
				return;
			}

			// The count is read as unsigned, so a stored byte above 127 still gives a positive
			// layer count.
			layerCount = toUnsigned(dis.readByte());
			tileLayers = new byte[layerCount][];
			tileAttrs = new short[layerCount][];
			tileLabels = new String[layerCount][];

			for (int i = 0; i < layerCount; i++) {
				mapSize[0] = toUnsigned(dis.readByte());
				mapSize[1] = toUnsigned(dis.readByte());
				tileWidth = dis.readByte();
				tileHeight = dis.readByte();

				int total = mapSize[0] * mapSize[1];
				tileLayers[i] = new byte[total];
				dis.readFully(tileLayers[i]);

				short sheetCount = dis.readShort();
				tileLabels[i] = new String[sheetCount];
				tileAttrs[i] = new short[sheetCount];

				for (int j = 0; j < sheetCount; j++) {
					// The name length is a signed byte, and the bytes are turned into a String
					// using the platform default encoding.
					buf = new byte[dis.readByte()];
					dis.readFully(buf);
					tileLabels[i][j] = new String(buf);
					tileAttrs[i][j] = dis.readShort();
				}
			}
		} catch (IOException e) {
			// A read error leaves the arrays partly filled; layers that were not reached stay
			// null.
			System.out.println("************* Read Map Error !!! ******************");
		} finally {
			ImageRenderer.close(dis);
		}
	}

	/**
	 * Queues four corner images, all image 12 of group 9. Their x position shifts by 0 or 1 pixel
	 * every 8 frames: frameCount % 16 / 8 gives 0 for frames 0–7 and 1 for frames 8–15.
	 */
	public void drawControls() {
		if (!showHud) return;

		int frameIdx = GMIDlet.frameCount % 16;
		int offsetNum = frameIdx / 8;
		byte b0 = 0;
		byte b1 = 1;
		byte b2 = 2;
		byte b3 = 3;
		byte b4 = 0;

		ImageRenderer.queueImage(9, 12, cameraX + offsetNum,                 cameraY + 30,            b4, b1, 3000);
		ImageRenderer.queueImage(9, 12, cameraX + screenWidth - 91 + offsetNum, cameraY + 30,          b4, b0, 3000);
		ImageRenderer.queueImage(9, 12, cameraX + offsetNum,                 cameraY + screenHeight - 105 - 30, b4, b3, 3000);
		ImageRenderer.queueImage(9, 12, cameraX + screenWidth - 91 + offsetNum, cameraY + screenHeight - 105 - 30, b4, b2, 3000);
	}

	/**
	 * The ground comes from the tile buffer and is drawn straight away. Everything after it is
	 * queued with depths for later rendering. The map-wide effect is shown only while no script
	 * event is running.
	 */
	public void paint(Graphics g) {
		if (tileLayers == null) return;

		paintViewport(g, cameraX, cameraY);
		drawTiles(g);
		drawBorders();
		drawHint();

		if (EventSystem.scriptEvent == -1) {
			drawEffect(1000);
		}

		drawControls();
		drawPhase();
	}

	private void drawHint() {
		if (highlightType == -1) return;
		if (mapId != highlightType) return;

		// globalTick % 6 / 2 cycles 0, 0, 1, 1, 2, 2, selecting a 17-pixel-wide frame. The depth
		// hintY + 31 sorts the marker by its bottom edge.
		int idx = MainCanvas.globalTick % 6 / 2;
		ImageRenderer.queueImageSized(9, 2, hintX + 1, hintY, idx * 17, 0, 17, 32, kindTwo, kindZero, hintY + 31);
	}

	/**
	 * A queue entry is {image id, x, y, transform, layer id}. Each value is narrowed to short.
	 */
	static void addDrawCommand(int type, int x, int y, int param, int layerId) {
		drawQueue.addElement(new short[] { (short) type, (short) x, (short) y, (short) param, (short) layerId });
	}

	/**
	 * Walks backwards so removals do not shift entries that are still to be checked. ref ends up
	 * as the image id of the lowest-index match, and only that one image is released from group 1.
	 * For image 1 the panel images 7 and 8 used by drawPanel are released too.
	 */
	static void clearLayer(int layerId) {
		int size = drawQueue.size();
		boolean found = false;
		short ref = -1;

		for (int i = size - 1; i >= 0; i--) {
			short[] elem = (short[]) drawQueue.elementAt(i);

			if (elem[4] == layerId) {
				ref = elem[0];
				found = true;
				drawQueue.removeElementAt(i);
			}
		}

		if (found) {
			ImageRenderer.removeImage(1, ref);
			if (ref == 1) {
				ImageRenderer.removeImage(1, 7);
				ImageRenderer.removeImage(1, 8);
			}
		}
	}

	/**
	 * Each call moves the sprite 2 pixels right and 8 pixels up. Starting from -17, it takes 23
	 * calls to pass -200 (reaching -201), and then the offset resets to (7, -17).
	 */
	public void animateWobble(int screenX, int screenY) {
		wobbleX += 2;
		wobbleY -= 8;

		ImageRenderer.queueImage(1, 9, screenX + wobbleX, screenY + wobbleY, kindZero, kindZero, 3000);

		if (wobbleY < -200) {
			wobbleX = 7;
			wobbleY = -17;
		}
	}

	public void drawPanel(int screenX, int screenY) {
		byte z = kindZero;
		int[] animParam = new int[] { 0, screenX - 2, screenY, z };

		int[][] texRegions = new int[][] {
			{   0,   0, 120, 152 },
			{ 120,   0, 119, 152 },
			{   0, 152, 120,  98 },
			{ 121, 152,  69,  44 },
			{ 121, 196,  86,  54 }
		};
		int[][] sizeAdj = new int[][] {
			{ 0, 0, 0, 0 },
			{ -1, 0, 0, 0 },
			{ 0, 0, 54, 0 }
		};
		short[][] rowIndices = new short[][] {
			{ 0 },
			{ 1 },
			{ 2, 4 }
		};
		short[][] yOffsets = new short[][] {
			{ 0 },
			{ 0 },
			{ 0, 98 }
		};
		short[][] xOffsets = new short[][] {
			{ 5 },
			{ 5 },
			{ 5, 40 }
		};

		// frameLookup holds 31 entries, so the panel pose (0, 1 or 2) repeats every 31 frames. The
		// pose picks which rows of texRegions are drawn and their offsets; pose 2 draws two
		// pieces, one 98 pixels lower.
		byte animFrame = 0;
		int frameStep = GMIDlet.frameCount % 30;
		int animGroup = frameStep / 10;
		byte[] frameLookup = new byte[] {
			0,0,0,0, 1,1,1,1,1,1, 2,2,2,2,2,2, 1,1,1,1,1,1, 0,0,0,0,0,0,0,0,0
		};
		animFrame = frameLookup[GMIDlet.frameCount % frameLookup.length];

		for (int i = 0; i < rowIndices[animFrame].length; i++) {
			int drawX = cameraX + animParam[1] + 117 - sizeAdj[animFrame][0] + xOffsets[animFrame][i];
			int drawY = cameraY + animParam[2] + 80 - sizeAdj[animFrame][3] + yOffsets[animFrame][i];
			ImageRenderer.queueImageFromInts(1, 7, drawX, drawY, texRegions[rowIndices[animFrame][i]], z, (byte) animParam[3], 3000);
		}

		int[][] subRegions = new int[][] {
			{  0, 233, 34, 17 },
			{ 37, 233, 34, 17 },
			{  0,   0,155, 233 }
		};

		ImageRenderer.queueImageFromInts(1, 8,
			cameraX + animParam[1] + 18,
			cameraY + animParam[2] + 7,
			subRegions[2], z, (byte) animParam[3], 3000);

		// (frameCount % 30) / 15 alternates between sub-region 0 and 1 every 15 frames, giving a
		// two-state blink.
		int blinkIndex = GMIDlet.frameCount % 30;
		int blinkGroup = blinkIndex / 15;

		ImageRenderer.queueImageFromInts(1, 8,
			cameraX + animParam[1] + 68,
			cameraY + animParam[2] + 67,
			subRegions[blinkGroup], z, (byte) animParam[3], 3000);

		ImageRenderer.queueImageFromInts(1, 8,
			cameraX + animParam[1] + 68,
			cameraY + animParam[2] + 67,
			subRegions[blinkGroup], z, (byte) animParam[3], 3000);

		ImageRenderer.queueImageFromInts(1, 7,
			cameraX + animParam[1] + 172,
			cameraY + animParam[2] + 196,
			texRegions[3], z, (byte) animParam[3], 3000);
	}

	/**
	 * Every entry first queues a 240x320 rect at depth 3000, then its image. Image 1 also gets the
	 * animated panel, 40-pixel bars at the top and bottom at depth 20000, and a full-screen RGB
	 * block above everything else.
	 */
	void drawDrawQueue() {
		int size = drawQueue.size();

		for (int i = 0; i < size; i++) {
			short[] entry = (short[]) drawQueue.elementAt(i);

			ImageRenderer.queueRect(cameraX, cameraY, 240, 320, true, kindZero, 0, 3000);

			if (entry[0] == 1) {
				ImageRenderer.queueImage(1, entry[0],
					cameraX + entry[1],
					cameraY + entry[2] + 40,
					kindZero, (byte) entry[3], 3000);

				drawPanel(entry[1], entry[2] + 40);

				ImageRenderer.queueRect(cameraX + entry[1], cameraY + entry[2], 240, 40, true, kindZero, 0, 20000);
				ImageRenderer.queueRect(cameraX + entry[1], cameraY + entry[2] + screenHeight - 40, 240, 40, true, kindZero, 0, 20000);

				ImageRenderer.queueRgbBlock(cameraX, cameraY, screenWidth, screenHeight, 587200720, 20000);
			} else {
				ImageRenderer.queueImage(1, entry[0],
					cameraX + entry[1],
					cameraY + entry[2],
					kindZero, (byte) entry[3], 3000);
			}
		}
	}

	public void clearScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
	}

	void resetState() {
		ready = true;
		cursorIndex = kindZero;
	}

	/**
	 * The four diagonal one-pixel copies in colour 0 form an outline. Three clipped passes then
	 * paint horizontal bands fontHeight / 3 tall in different colours; with fontHeight 16, the
	 * bands start at y, y+5 and y+10.
	 */
	void drawOutlinedText(String text, int x, int y, int layerZ) {
		int textLen = MainCanvas.charWidth * text.length();

		ImageRenderer.queueText(text, x + 1, y - 1, kindZero, 0, layerZ);
		ImageRenderer.queueText(text, x + 1, y + 1, kindZero, 0, layerZ);
		ImageRenderer.queueText(text, x - 1, y + 1, kindZero, 0, layerZ);
		ImageRenderer.queueText(text, x - 1, y - 1, kindZero, 0, layerZ);

		ImageRenderer.queueClip(x, y, textLen, MainCanvas.fontHeight / 3, layerZ);
		ImageRenderer.queueText(text, x, y, kindZero, 16316664, layerZ);

		ImageRenderer.queueClip(x, y + MainCanvas.fontHeight / 3, textLen, MainCanvas.fontHeight / 3, layerZ);
		ImageRenderer.queueText(text, x, y, kindZero, 10092543, layerZ);

		ImageRenderer.queueClip(x, y + MainCanvas.fontHeight / 3 * 2, textLen, MainCanvas.fontHeight / 3, layerZ);
		ImageRenderer.queueText(text, x, y, kindZero, 39372, layerZ);

	}

	/**
	 * Drawn only while ready is set, messages are enabled and the canvas is in state 7. The
	 * trailing clip restores the full viewport after the banded text.
	 */
	void drawMessage(int x, int y) {
		if (!ready) return;

		if (!EventSystem.showMessages) return;
		if (MainCanvas.state != 7) return;

		byte msgLen = (byte) message.length();
		drawOutlinedText(message, x + 10, y + 1, 10000);

		ImageRenderer.queueClip(cameraX, cameraY, screenWidth, screenHeight, 10000);
	}

	/**
	 * When the map is smaller than the screen, it sits centred, and the margins on both sides are
	 * covered with black at depth 1111. Example: a 160-pixel-wide map on a 240-pixel screen gives
	 * 40-pixel bars left and right.
	 */
	public void drawBorders() {
		drawMapObjects();

		int mapW = mapSize[0] * tileWidth;
		int mapH = mapSize[1] * tileHeight;
		int offsetX = (screenWidth - mapW) / 2;
		int offsetY = (screenHeight - mapH) / 2;

		if (offsetX > 0) {
			ImageRenderer.queueRect(cameraX, cameraY, offsetX, screenHeight, true, kindZero, 0, 1111);
			ImageRenderer.queueRect(cameraX + mapW + offsetX, cameraY, offsetX, screenHeight, true, kindZero, 0, 1111);
		}

		if (offsetY > 0) {
			ImageRenderer.queueRect(cameraX, cameraY, screenWidth, offsetY, true, kindZero, 0, 1111);
			ImageRenderer.queueRect(cameraX, cameraY + mapH + offsetY, screenWidth, offsetY, true, kindZero, 0, 1111);
		}

		if (mapId == 11) {
			ImageRenderer.queueImage(8, 7, 0, 0, kindZero, kindZero, 0);
		}
		if (mapId == 47) {
			ImageRenderer.queueImage(8, 8, 0, 0, kindZero, kindZero, 0);
		}
	}

	/**
	 * Respawns a particle in a band around the camera, starting 30 pixels left and above it. The x
	 * velocity is negated, so particles drift left while falling.
	 */
	public void resetParticle(int i) {
		particles[i][0] = (short) (cameraX - 30 + ImageRenderer.randomUpTo(300));
		particles[i][1] = (short) (cameraY - 30 + ImageRenderer.randomUpTo(380));
		particles[i][2] = (short) ImageRenderer.randomUpTo(5);

		short speedX = (short) ImageRenderer.randomRange(3, 4);
		particles[i][3] = (short) (-speedX);
		particles[i][4] = (short) ImageRenderer.randomRange(5, 6);
	}

	public void initParticles() {
		particles = new short[100][5];
		particleFrames = new byte[][] {
			{  0, 0, 9, 9 },
			{  9, 0, 9, 9 },
			{ 18, 0, 7, 7 },
			{ 25, 0, 3, 3 },
			{ 25, 3, 3, 3 },
			{ 25, 6, 3, 3 }
		};
		particleTick = 0;
		for (int i = 0; i < particles.length; i++) {
			resetParticle(i);
		}
	}

	/**
	 * The arrays are built lazily on the first call after clearParticles. A particle that passes
	 * 40 pixels beyond the left edge or below the bottom is respawned. Each is drawn at layerId +
	 * 1, above the full-screen rect queued at layerId.
	 */
	public void updateParticles(int layerId) {

		if (particleTick == 0) {
			initParticles();
		}

		for (int i = 0; i < particles.length; i++) {
			particles[i][0] += particles[i][3];
			particles[i][1] += particles[i][4];

			if (particles[i][0] <= cameraX - 40 || particles[i][1] >= cameraY + screenHeight + 40) {
				resetParticle(i);
			}

			ImageRenderer.queueRect(cameraX, cameraY, screenWidth, screenHeight, true, kindZero, 0, layerId);
			ImageRenderer.queueImageFromBytes(9, 16,
				particles[i][0], particles[i][1],
				particleFrames[particles[i][2]], kindTwo, (byte) 1, layerId + 1);
		}

		particleTick++;
	}

	void clearParticles() {
		particles = null;
		particleFrames = null;
		particleTick = 0;
	}

	/**
	 * Linear search of column 0; returns the first matching row or -1.
	 */
	int findTileType(int imageId) {
		for (int i = 0; i < tileTypeTable.length; i++) {
			if (tileTypeTable[i][0] == imageId) return i;
		}
		return -1;
	}

	/**
	 * The three effect types differ only in image, frame size and speed. Type 1 swaps frames every
	 * 6 frames, types 2 and 3 every 12, and type 3 also bobs 1 pixel every 3 frames.
	 */
	public void drawEffect(int layerId) {
		if (activeSlot == -1 || GameMain.stageId != activeSlot) return;
		if (effectType == 0) return;

		switch (effectType) {
			case 1: {
				int frame = GMIDlet.frameCount % 12;
				int cell = frame / 6;
				ImageRenderer.queueImageSized(9, 18,
					effectX - 4, effectY,
					cell * 25, 0, 25, 48,
					kindTwo, kindZero, layerId);
				break;
			}
			case 2: {
				int frame = GMIDlet.frameCount % 24;
				int cell = frame / 12;
				ImageRenderer.queueImageSized(9, 15,
					effectX - 4, effectY,
					cell * 27, 0, 27, 44,
					kindTwo, kindZero, layerId);
				break;
			}
			case 3: {
				int frame = GMIDlet.frameCount % 24;
				int cell = frame / 12;
				int yOffset = GMIDlet.frameCount % 6 / 3;
				ImageRenderer.queueImageSized(9, 28,
					effectX - 4, effectY + yOffset,
					cell * 28, 0, 28, 17,
					kindTwo, kindZero, layerId);
				break;
			}
		}
	}

	/**
	 * Objects whose image id has no type row are skipped. The type's frame mode picks depth: 1 is
	 * fixed at 3000, 0 is posY + 1000 so lower objects draw over higher ones, -1 is 0, and any
	 * other value uses posY.
	 */
	public void drawMapObjects() {
		if (mapObjects == null) return;

		for (int i = 0; i < mapObjects.length; i++) {
			short imageId = mapObjects[i][0];
			short posX = mapObjects[i][1];
			short posY = mapObjects[i][2];
			byte flags = (byte) mapObjects[i][3];

			int typeIdx = findTileType(imageId);
			if (typeIdx == -1) continue;

			short baseImage = tileTypeTable[typeIdx][1];
			short frameMode = tileTypeTable[typeIdx][2];
			short offsetX = tileTypeTable[typeIdx][3];
			short offsetY = tileTypeTable[typeIdx][4];

			short zLayer;
			switch (frameMode) {
				case 1: zLayer = 3000; break;
				case 0: zLayer = (short) (posY + 1000); break;
				case -1: zLayer = 0; break;
				default: zLayer = posY;
			}

			// animated types are selected by their index in the type table
			switch (typeIdx) {
				case 33: {
					int frame = GMIDlet.frameCount % 8;
					ImageRenderer.queueImageSized(2, baseImage,
						posX + offsetX, posY + offsetY,
						frame / 2 * 15, 0, 15, 29,
						kindTwo, flags, zLayer);
					break;
				}
				case 3: {
					int frame = GMIDlet.frameCount % 8;
					ImageRenderer.queueImageSized(2, baseImage,
						posX + offsetX, posY + offsetY,
						frame / 4 * 23, 0, 23, 23,
						kindTwo, flags, zLayer);
					break;
				}
				case 34: {
					int frame = GMIDlet.frameCount % 8;
					ImageRenderer.queueImageSized(2, baseImage,
						posX + offsetX, posY + offsetY,
						frame / 4 * 52, 0, 52, 35,
						kindTwo, flags, zLayer);
					break;
				}
				case 38: {
					int frame = GMIDlet.frameCount % 12;
					ImageRenderer.queueImageSized(2, baseImage,
						posX + offsetX, posY + offsetY,
						frame / 4 * 32, 0, 32, 31,
						kindTwo, flags, zLayer);
					break;
				}
				default:
					ImageRenderer.queueImage(2, baseImage,
						posX + offsetX, posY + offsetY,
						kindTwo, flags, zLayer);
					break;
			}
		}
	}

	/**
	 * Builds the distinct set of base image ids as decimal strings and loads them into group 2.
	 * Vector.contains compares with equals, so each id is listed once.
	 */
	void loadDeckImages() {
		if (mapObjects == null) return;

		Vector paths = new Vector();
		for (int i = 0; i < mapObjects.length; i++) {
			int typeIdx = findTileType(mapObjects[i][0]);
			if (typeIdx < 0) continue;
			String path = tileTypeTable[typeIdx][1] + "";
			if (!paths.contains(path)) {
				paths.addElement(path);
			}
		}

		String[] pathArray = new String[paths.size()];
		paths.copyInto(pathArray);
		ImageRenderer.loadPakSubset(2, pathArray);
	}

	void clearOverlays() {
		sparkTick = 0;
		clearSparks();
		clearParticles();
	}

	/**
	 * Six strips of image 14 stacked down the left edge, each shifted by its own wave value. The
	 * values advance only on every third global tick.
	 */
	public void drawMenuWiggle() {
		ImageRenderer.queueImageFromBytes(9, 14, cameraX - 3, cameraY -  20 + wave0, hudOffsets[1], (byte) 0, kindZero, 3000);
		ImageRenderer.queueImageFromBytes(9, 14, cameraX - 3, cameraY -  12 + wave1, hudOffsets[1], (byte) 0, kindZero, 3000);
		ImageRenderer.queueImageFromBytes(9, 14, cameraX - 3, cameraY -   2 + wave2, hudOffsets[2], (byte) 0, kindZero, 3000);
		ImageRenderer.queueImageFromBytes(9, 14, cameraX - 3, cameraY +   8 + wave3, hudOffsets[1], (byte) 0, kindZero, 3000);
		ImageRenderer.queueImageFromBytes(9, 14, cameraX - 3, cameraY +  20 + wave4, hudOffsets[2], (byte) 0, kindZero, 3000);
		ImageRenderer.queueImageFromBytes(9, 14, cameraX - 3, cameraY +  34 + wave5, hudOffsets[1], (byte) 0, kindZero, 3000);

		if (MainCanvas.globalTick % 3 != 0) return;

		stepWave(waveDir0, wave0, (byte) 1, (byte) -4, (byte) 0);
		stepWave(waveDir1, wave1, (byte) 3, (byte) -4, (byte) 1);
		stepWave(waveDir2, wave2, (byte) 4, (byte) -2, (byte) 2);
		stepWave(waveDir3, wave3, (byte) 3, (byte) -1, (byte) 3);
		stepWave(waveDir4, wave4, (byte) 4, (byte) -3, (byte) 4);
		stepWave(waveDir5, wave5, (byte) 2, (byte) -4, (byte) 5);
	}

	/**
	 * Java passes the arguments by value, so the new direction and value are written back through
	 * the slot switch. The turn happens only after the value passes a bound. For slot 0 (max 1,
	 * min -4), a rising value goes 1, 2, then turns and goes 1, 0, …, -4, -5, then turns back, so
	 * it swings between -5 and 2.
	 */
	public static void stepWave(boolean dir, byte val, byte max, byte min, byte slot) {
		if (val > max) {
			dir = false;
		} else if (val < min) {
			dir = true;
		}

		byte newVal;
		if (dir) {
			newVal = (byte) (val + 1);
		} else {
			newVal = (byte) (val - 1);
		}

		switch (slot) {
			case 0: waveDir0 = dir; wave0 = newVal; break;
			case 1: waveDir1 = dir; wave1 = newVal; break;
			case 2: waveDir2 = dir; wave2 = newVal; break;
			case 3: waveDir3 = dir; wave3 = newVal; break;
			case 4: waveDir4 = dir; wave4 = newVal; break;
			case 5: waveDir5 = dir; wave5 = newVal; break;
		}
	}

	void drawPhase() {
		switch (animPhase) {
			case 0: break;
			case 1: updateSparks(4500); break;
			case 2: drawOverlay(4800); break;
			case 3: drawMenuWiggle(); break;
			case 4: updateParticles(kindZero); break;
		}
	}

	void drawOverlay(int layerId) {
		ImageRenderer.queueRgbBlock(cameraX, cameraY, screenWidth, screenHeight, -2013265920, layerId);
	}

	/**
	 * Sparks are built lazily on the first call after clearOverlays. Each step adds a random
	 * amount up to the spark's velocity to its position. A spark is respawned once it passes 10
	 * pixels beyond the right edge of a 240-pixel view or reaches the bottom of a 320-pixel view.
	 */
	void updateSparks(int layerId) {
		if (sparkTick == 0) {
			initSparks(5, 2);
		}

		for (int i = 0; i < 12; i++) {
			sparkPos[i][0] += ImageRenderer.randomRange(0, sparkVel[i][0]);
			sparkPos[i][1] += ImageRenderer.randomRange(1, sparkVel[i][1]);

			ImageRenderer.queueImageSized(9, 17, sparkPos[i][0], sparkPos[i][1], ImageRenderer.randomUpTo(4) * 10, 0, 10, 5, kindZero, kindZero, layerId);
		}

		for (int i = 0; i < 12; i++) {
			if (sparkPos[i][0] >= cameraX + 240 + 10 || sparkPos[i][1] >= cameraY + 320) {
				respawnSpark(i);
			}
		}

		sparkTick++;
	}

	/**
	 * After respawning, each spark is pushed along its velocity by a random multiple. This spreads
	 * the sparks out at the start instead of bunching them at the spawn edges.
	 */
	void initSparks(int velX, int velY) {
		sparkPos = new int[12][2];
		sparkVel = new byte[12][2];

		for (int i = 0; i < 12; i++) {
			sparkVel[i][0] = (byte) velX;
			sparkVel[i][1] = (byte) velY;
			respawnSpark(i);
			sparkPos[i][0] += velX * ImageRenderer.randomRange(5, 20);
			sparkPos[i][1] += velY * ImageRenderer.randomRange(5, 25);
		}
	}

	/**
	 * Spawns either just above the top edge, over its left half, or just left of the left edge,
	 * over its upper half.
	 */
	void respawnSpark(int i) {
		byte dir = (byte) ImageRenderer.randomRange(0, 1);
		if (dir == 0) {
			sparkPos[i][0] = cameraX + ImageRenderer.randomRange(0, 120);
			sparkPos[i][1] = cameraY - ImageRenderer.randomRange(0, 40);
		} else {
			sparkPos[i][0] = cameraX - ImageRenderer.randomRange(0, 30);
			sparkPos[i][1] = cameraY + ImageRenderer.randomRange(0, 160);
		}
	}

	void clearSparks() {
		sparkPos = null;
		sparkVel = null;
	}

	public static void setCamera(int x, int y) {
		cameraX = x;
		cameraY = y;
	}

	/**
	 * Snaps the camera so the target sits at the follow point, then clamps it to the map. Example:
	 * a 160-pixel-wide map on a 240-pixel screen gives cameraX = -40, which centres the map.
	 * Results are narrowed to short.
	 */
	public void centerCamera(int targetX, int targetY) {
		cameraX = (short) (targetX - halfViewWidth);
		cameraX = (short) Math.max(cameraX, 0);

		if (mapPixelWidth >= screenWidth) {
			cameraX = (short) Math.min(cameraX, mapPixelWidth - screenWidth);
		} else {
			cameraX = (mapPixelWidth - screenWidth) / 2;
		}

		cameraY = (short) (targetY - halfViewHeight);
		cameraY = (short) Math.max(cameraY, 0);

		if (mapPixelHeight >= screenHeight) {
			cameraY = (short) Math.min(cameraY, mapPixelHeight - screenHeight);
		} else {
			cameraY = (mapPixelHeight - screenHeight) / 2;
		}
	}

	/**
	 * Moves at most scrollSpeed pixels per axis per call and snaps once within that distance. With
	 * speed 10 and a 25-pixel gap, it steps 10, then 10, then snaps the last 5. Clamping matches
	 * centerCamera, but uses mapSize times the tile size.
	 */
	public void followTarget(int targetX, int targetY) {
		if (Math.abs(targetX - cameraX - halfViewWidth) > scrollSpeed) {
			if (targetX - cameraX - halfViewWidth >= scrollSpeed) {
				cameraX += scrollSpeed;
			} else {
				cameraX -= scrollSpeed;
			}
		} else {
			cameraX = (short) (targetX - halfViewWidth);
		}

		cameraX = (short) Math.max(cameraX, 0);
		int mapW = mapSize[0] * tileWidth;
		if (mapW >= screenWidth) {
			cameraX = (short) Math.min(cameraX, mapW - screenWidth);
		} else {
			cameraX = (mapW - screenWidth) / 2;
		}

		if (Math.abs(targetY - cameraY - halfViewHeight) > scrollSpeed) {
			if (targetY - cameraY - halfViewHeight >= scrollSpeed) {
				cameraY += scrollSpeed;
			} else {
				cameraY -= scrollSpeed;
			}
		} else {
			cameraY = (short) (targetY - halfViewHeight);
		}

		cameraY = (short) Math.max(cameraY, 0);
		int mapH = mapSize[1] * tileHeight;
		if (mapH >= screenHeight) {
			cameraY = (short) Math.min(cameraY, mapH - screenHeight);
		} else {
			cameraY = (mapH - screenHeight) / 2;
		}

		// The callback fires only when pendingScroll is set and the camera has settled on the same
		// spot isCameraAt computes.
		if (pendingScroll && isCameraAt(targetX, targetY)) {
			pendingScroll = false;
			firePendingCallback();
		}
	}

	/**
	 * Recomputes the clamped camera position for the target without moving the camera, and
	 * compares it with the current one.
	 */
	public boolean isCameraAt(int targetX, int targetY) {
		short tx = (short) Math.max((short) (targetX - halfViewWidth), 0);
		int mapW = mapSize[0] * tileWidth;
		int expectedX;
		if (mapW >= screenWidth) {
			expectedX = (short) Math.min(tx, mapW - screenWidth);
		} else {
			expectedX = (short) (mapW - screenWidth) / 2;
		}

		short ty = (short) Math.max((short) (targetY - halfViewHeight), 0);
		int mapH = mapSize[1] * tileHeight;
		int expectedY;
		if (mapH > screenHeight) {
			expectedY = (short) Math.min(ty, mapSize[1] * tileHeight - screenHeight);
		} else {
			expectedY = (mapH - screenHeight) / 2;
		}

		return cameraX == expectedX && cameraY == expectedY;
	}

	public void setPendingCallback(ScriptRunner callback, short arg) {
		pendingCallback = callback;
		pendingArg = arg;
	}

	/**
	 * Runs the callback at most once; it is cleared after running.
	 */
	public void firePendingCallback() {
		if (pendingCallback != null) {
			pendingCallback.runPending(pendingArg);
			pendingCallback = null;
		}
	}

	/**
	 * The point must lie inside the map, and layer 0 must have a tile there. Any non-empty tile on
	 * any layer must also be passable; empty cells on upper layers are ignored.
	 */
	public boolean isWalkable(int x, int y) {
		if (x < 0 || x > mapSize[0] * tileWidth - tileWidth) return false;
		if (y < tileHeight - 1 || y > mapSize[1] * tileHeight) return false;

		for (int layer = 0; layer < layerCount; layer++) {
			if (getTile(x, y, layer) == -1) {
				if (layer == 0) return false;
			} else if (!isTilePassable(x, y, layer)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Needs a tile on layer 0 or layer 1 and the same bounds as isWalkable, but does not check
	 * passability.
	 */
	public boolean canStand(int x, int y) {
		if (getTile(x, y, 0) == -1 && getTile(x, y, 1) == -1) return false;
		if (x < 0 || x > mapSize[0] * tileWidth - tileWidth) return false;
		if (y < tileHeight - 1 || y > mapSize[1] * tileHeight) return false;
		return true;
	}

	/**
	 * Bit 12 or bit 15 of the tile's sheet attribute makes it passable. Only a bit-12 pass records
	 * hitLayer.
	 */
	public boolean isTilePassable(int x, int y, int layer) {
		if (ImageRenderer.testBit(tileAttrs[layer][getTileIndex(getTile(x, y, layer))], (byte) 12)) {
			hitLayer = layer;
			return true;
		}
		if (ImageRenderer.testBit(tileAttrs[layer][getTileIndex(getTile(x, y, layer))], (byte) 15)) {
			return true;
		}
		return false;
	}

	/**
	 * An index outside the layer gives -1, the same value as an empty cell.
	 */
	public static byte getTile(int x, int y, int layer) {
		int idx = (x / tileWidth) * mapSize[1] + (y / tileHeight);
		if (idx < 0 || idx >= tileLayers[layer].length) return -1;
		return tileLayers[layer][idx];
	}

	/**
	 * Has no bounds check, and it does not set bufferDirty. The cached ground buffer keeps the old
	 * image until that cell is rendered again.
	 */
	public static void clearTile(int x, int y, int layer) {
		int idx = (x / tileWidth) * mapSize[1] + (y / tileHeight);
		tileLayers[layer][idx] = -1;
	}

	public static int getTileFlip(int tile) {
		// Bits 6–7 of the tile, giving 0–3.
		return tile >> 6 & 3;
	}

	public static int getTileFlag(int tile) {
		// Bit 6 of the tile as 0 or 1.
		return (tile << 1) >> 7 & 1;
	}

	public static int getTileIndex(int tile) {
		return tile & 63;
	}

	/**
	 * Maps a signed byte to 0–255; for example, -1 becomes 255.
	 */
	static int toUnsigned(byte b) {
		int val = b;
		if (b < 0) val += 256;
		return val;
	}

	/**
	 * Returns the index of the first object with a non-zero hit size whose box, anchored at its x
	 * and y, overlaps the probe box moved 1 pixel down. Returns -1 if no object matches or no deck
	 * is loaded.
	 */
	public int findHitObject(int px, int py, int pw, int ph) {
		if (mapObjects == null) return -1;

		for (int i = 0; i < mapObjects.length; i++) {
			int typeIdx = findTileType(mapObjects[i][0]);
			if (typeIdx == -1) continue;

			short hitW = tileTypeTable[typeIdx][5];
			short hitH = tileTypeTable[typeIdx][6];

			if (hitW != 0 && hitH != 0) {
				if (ImageRenderer.overlaps(px, py + 1, pw, ph,
						mapObjects[i][1], mapObjects[i][2], hitW, hitH)) {
					return i;
				}
			}
		}
		return -1;
	}

	public static int getTileFrame(int tile) {
		return tile & 63;
	}

	public int getTileFrameAt(int x, int y, int layer) {
		return getTileFrame(getTile(x, y, layer));
	}

	/**
	 * -1 for an empty cell. Otherwise 1 when bit 14 is set, 2 when bit 13 is set (bit 14 wins if
	 * both are set), and 0 for neither.
	 */
	private int getTileLayerState(int tile, int layer) {
		if (tile == -1) return -1;
		if (ImageRenderer.testBit(tileAttrs[layer][getTileIndex(tile)], (byte) 14)) return 1;
		if (ImageRenderer.testBit(tileAttrs[layer][getTileIndex(tile)], (byte) 13)) return 2;
		return 0;
	}

	/**
	 * Queues only layers 1 and up whose tiles carry bit 13 or 14, so they can be sorted among
	 * objects. All other tiles come only from the buffer. idx / mapSize[1] is the tile column; its
	 * pixel value, held in drawY, is passed as x. Example: with 20 rows and 16-pixel tiles, idx 45
	 * is column 2, row 5, drawn at (32, 80).
	 */
	public void drawTiles(Graphics g) {
		int startCol = (cameraX / tileWidth) * mapSize[1] + cameraY / tileHeight;
		int maxCols = screenWidth / tileWidth + 2;
		int maxRows = screenHeight / tileHeight + 2;

		for (int col = 0; col < maxCols; col++) {
			int colStart = startCol + col * mapSize[1];
			for (int idx = colStart; idx < colStart + maxRows; idx++) {
				if (idx >= tileLayers[0].length || idx < 0) continue;

				int drawY = (idx / mapSize[1]) * tileHeight;
				int drawX = (idx % mapSize[1]) * tileWidth;

				for (int layer = 1; layer < layerCount; layer++) {
					int tileIdx = getTileIndex(tileLayers[layer][idx]);
					int state = getTileLayerState(tileLayers[layer][idx], layer);
					int zLayer;
					byte offsetY = 0;

					switch (state) {
						case 1: zLayer = 3000; break;
						case 2: zLayer = drawX + 1000 + 32; break;
						default: continue;
					}

					ImageRenderer.queueImageSized(ImageRenderer.tileBaseIndex + layer, tileIdx,
						drawY, drawX,
						0, 0, tileWidth, tileHeight,
						kindZero, (byte) getTileFlip(tileLayers[layer][idx]), zLayer);
				}
			}
		}
	}
	/**
	 * Off-screen ring buffer one tile larger than the screen in each direction. Camera tiles map
	 * into it modulo its size, so scrolling only needs newly exposed tiles drawn.
	 */
	Image buffer;
	int bufferWidth, bufferHeight;
	Graphics bufferGraphics;
	boolean bufferDirty;
	/**
	 * The tile range that was visible the last time the buffer was updated. It is compared with
	 * the current range to find which columns and rows to redraw.
	 */
	int lastTileX, lastTileY, lastTileEndX, lastTileEndY;

	/**
	 * The buffer is created only once and is sized for 16-pixel tiles. Example: a 240 by 320
	 * screen gives 16 by 21 tiles, which is 256 by 336 pixels.
	 */
	void initBuffer() {
		bufferDirty = true;
		if (buffer == null) {
			tileWidth = 16; tileHeight = 16;
			bufferWidth = (screenWidth + tileWidth - 1) / tileWidth + 1;
			bufferWidth *= tileWidth;
			bufferHeight = (screenHeight + tileHeight - 1) / tileHeight + 1;
			bufferHeight *= tileHeight;
			buffer = Image.createImage(bufferWidth, bufferHeight);
			bufferGraphics = buffer.getGraphics();
		}
	}

	/**
	 * Clips to the destination rectangle and draws the whole buffer offset so buffer point (bx,
	 * by) lands at (sx, sy). Anchor 20 is TOP|LEFT in MIDP.
	 */
	void drawBufferRegion(Graphics g, int bx, int by, int bw, int bh, int sx, int sy) {
		if (buffer != null) {
			g.setClip(sx, sy, bw, bh);
			g.drawImage(buffer, sx - bx, sy - by, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * numScreens is used as the camera y. After a full redraw when dirty, only the columns and
	 * rows that entered view are redrawn. This relies on the camera moving less than the buffer's
	 * spare tile per axis between calls.
	 */
	void paintViewport(Graphics g, int cam, int numScreens) {

		int startTileX = cam / tileWidth;
		int endTileX = startTileX + (screenWidth + tileWidth - 1) / tileWidth;
		int startTileY = numScreens / tileHeight;
		int endTileY = startTileY + (screenHeight + tileHeight - 1) / tileHeight;

		if (bufferDirty) {
			bufferDirty = false;
			renderRegion(bufferGraphics, startTileX, startTileY, endTileX, endTileY);
			lastTileX = startTileX; lastTileY = startTileY;
			lastTileEndX = endTileX; lastTileEndY = endTileY;
		}

		if (lastTileX != startTileX) {
			int col, endCol;
			if (lastTileX < startTileX) {
				col = lastTileEndX + 1;
				endCol = endTileX;
			} else {
				col = startTileX;
				endCol = lastTileX - 1;
			}
			renderRegion(bufferGraphics, col, startTileY, endCol, endTileY);
			lastTileX = startTileX; lastTileEndX = endTileX;
		}

		if(lastTileY != startTileY) {
			int row, endRow;
			if(lastTileY < startTileY) {
				row = lastTileEndY + 1;
				endRow = endTileY;
			} else {
				row = startTileY;
				endRow = lastTileY - 1;
			}
			renderRegion(bufferGraphics, startTileX, row, endTileX, endRow);
			lastTileY = startTileY; lastTileEndY = endTileY;
		}

		// Maps the view into buffer space. When the end wraps past the start, the view is split
		// into two or four pieces. Example: bufferWidth 256 and cam 200 give sx 200 and exc 184.
		// Buffer x 200–255 fills screen x 0–55, and buffer x 0–183 fills screen x 56 onward.
		int sx = cam % bufferWidth;
		int sy = numScreens % bufferHeight;
		int exc = (cam + screenWidth) % bufferWidth;
		int eyc = (numScreens + screenHeight) % bufferHeight;

		if(exc > sx) {
			if(eyc > sy) {
				drawBufferRegion(g, sx, sy, screenWidth, screenHeight, 0, 0);
			} else {
				drawBufferRegion(g, sx, sy, screenWidth, screenHeight - eyc, 0, 0);
				drawBufferRegion(g, sx, 0, screenWidth, eyc, 0, screenHeight - eyc);
			}
		} else {
			if(eyc > sy) {
				drawBufferRegion(g, sx, sy, screenWidth - exc, screenHeight, 0, 0);
				drawBufferRegion(g, 0, sy, exc, screenHeight, screenWidth - exc, 0);
			} else {
				drawBufferRegion(g, sx, sy, screenWidth - exc, screenHeight - eyc, 0, 0);
				drawBufferRegion(g, sx, 0, screenWidth - exc, eyc, 0, screenHeight - eyc);
				drawBufferRegion(g, 0, sy, exc, screenHeight - eyc, screenWidth - exc, 0);
				drawBufferRegion(g, 0, 0, exc, eyc, screenWidth - exc, screenHeight - eyc);
			}
		}
	}

	/**
	 * Here tilex walks rows and tiley walks columns. Buffer positions wrap modulo the buffer size.
	 * Every layer is drawn in order, clipped to one cell, and an empty layer-0 cell is filled
	 * black. The image id is (tileBaseIndex + layer) * 800 plus the tile frame.
	 */
	void renderRegion(Graphics destGraphics, int startTileX, int startTileY, int endTileX, int endTileY) {
		int y = startTileY * tileHeight % bufferHeight;
		for(int tilex = startTileY; tilex <= endTileY; tilex++) {
			int x = startTileX * tileWidth % bufferWidth;
			for(int tiley = startTileX; tiley <= endTileX; tiley++) {
				for(int layer = 0; layer < layerCount; layer++) {
					byte tile = getTile(tiley * tileWidth, tilex * tileHeight, layer);
					int tileIdx = getTileFrame(tile);
					int tileFlip = getTileFlip(tile);

					if(tile != -1) {
						destGraphics.setClip(x, y, tileWidth, tileHeight);
						ImageRenderer.drawImageRegion(destGraphics, 
								(ImageRenderer.tileBaseIndex + layer) * 800 + tileIdx, 
								x, y, 0, 0, tileWidth, tileHeight, kindZero, tileFlip);
						destGraphics.setClip(0, 0, bufferWidth, bufferHeight);
					} else {
						if(layer == 0) {
							destGraphics.setClip(x, y, tileWidth, tileHeight);
							destGraphics.setColor(0);
							destGraphics.fillRect(x, y, tileWidth, tileHeight);
							destGraphics.setClip(0, 0, bufferWidth, bufferHeight);
						}
					}
				}
				x += tileWidth;
				if(x >= bufferWidth) x -= bufferWidth;
			}
			y += tileHeight;
			if(y >= bufferHeight) y -= bufferHeight;
		}
	}	
}
