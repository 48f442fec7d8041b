/*
 * Runs an in-game debug menu that draws one page per frame and edits live game state from key
 * presses. paint dispatches on the current page, and every page drawer queues its text and
 * rectangles through ImageRenderer at a given ordinal instead of drawing directly. onKeyPressed
 * moves the selection, flips flags or switches pages through setPage, which pauses the game and
 * resets the shared selectedIndex. Direction keys set held flags that the drawers consume each
 * frame together with repeatDelay, and onKeyReleased clears them. Static helpers also collect heap
 * samples into logEntries, which the memory page lists.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {//调试菜单界面
	GameMain gameState;
	TileMap map;

	/**
	 * Incremented once per paint and once per drawDebugOverlay; the drawers take it modulo 2, 3, 4
	 * or 10 to make markers blink.
	 */
	private int tickCounter;//时间递进参数
	private static final byte PAGE_MENU = 0;//主菜单界面
	private static final byte PAGE_EVENTS = 1;//关卡事件界面
	private static final byte PAGE_MAP_INFO = 2;//地图信息界面
	private static final byte PAGE_UNIT_LIST = 3;//精灵列表界面
	private static final byte PAGE_OPTIONS = 4;//选项界面 内存监视，精灵标记，游戏减速
	private static final byte PAGE_UNIT_SETTINGS = 5;//精灵设置界面

	private static final byte PAGE_SYSTEM_INFO = 6;//系统信息界面
	private static final byte PAGE_LEVEL_SELECT = 7;//关卡选择界面
	private static final byte PAGE_MAP_VIEW = 8;//地图视图界面
	private static final byte PAGE_PLACEMENT = 9;//放置界面
	private static final byte PAGE_EXTRA = 10;
	private static final byte PAGE_MEMORY = 11;
	
	
	/**
	 * Also used as the per-character width of the main-menu underline.
	 */
	private int fontHeight = MainCanvas.fontSmall.getHeight();//获取当前字体的高度
	private static final String VERSION = "[#] 1.0";//版本信息
	/**
	 * Shared by every page, with a meaning that depends on the page: menu row, event index, digit
	 * position, unit index, toggle index or memory-log row. setPage resets it to 0.
	 */
	private int selectedIndex;//记录选中项索引
	/**
	 * Holds one of the PAGE_ constants and selects the drawer in paint and the branch in both key
	 * handlers.
	 */
	private int page;//当前页
	/**
	 * Set by every setPage call; cleared only by the back key on the main menu and by a level
	 * jump.
	 */
	public static boolean paused;
	// 标题项
	private String[] menuItems = new String[] {
		"脚本事件", "设置关卡", "地图属性", "精灵属性", "系统信息",
		"常用功能", "增加金钱", "增加经验", "更改移速", "内存监控"
	};
	/**
	 * Three decimal digits, each kept in 0..9 by the key handler, so digitsToInt yields a level
	 * number from 0 to 999.
	 */
	private int[] levelDigits = new int[] { 0, 0, 0 };//level select page
	/**
	 * Camera position saved by initCursor and restored by map.setCamera when backing out of the
	 * map view or placement page. paint's parameters of the same name shadow it.
	 */
	int originX;
	int originY;
	boolean showDecor = true;
	/**
	 * Used only by drawMapScreen; the placement page always draws the grid and the blocked tiles.
	 */
	boolean showBlocked = true;//toggle with '0'
	boolean showGridLines = true;
	/**
	 * Cursor position in map pixels, moved in whole tiles and clamped to the map, so it always
	 * sits on a tile corner.
	 */
	int cursorX;
	int cursorY;
	/**
	 * Page size for both the event list and the memory log. For example, selectedIndex 20 gives a
	 * page start of 20 / 14 * 14 = 14, so rows 14..27 are shown.
	 */
	private int eventsPerPage = 14;//how many events per page
	/**
	 * Held-key flags set on press and cleared on release. The drawers read them every frame to
	 * keep moving while the key is held.
	 */
	private boolean moveUp;//上键按住
	private boolean moveDown;//下键按住
    private boolean moveLeft;
    private boolean moveRight;
	/**
	 * Index into gameState.npcs chosen on the unit list; the settings and placement pages act on
	 * this unit.
	 */
	byte selectedUnit;
	String[] toggleNames = new String[] { "内存监视", "精灵标记", "游戏速度", "地图网格", "触雷开关" };
	String[] toggleHints = new String[] {
		"打印内存使用情况和绘图次数",
		"在每个精灵身上标记出精灵的ID",
		"可以按1，3键改变游戏速度",
		"显示地图网格",
		"关闭/开启地图上的明雷"
	};
	/**
	 * Kept in the same order as toggleNames and toggleHints. drawDebugOverlay and adjustSpeed read
	 * the flags by position.
	 */
	boolean[] toggles = new boolean[toggleNames.length];
	/**
	 * Values written to GMIDlet.frameInterval by adjustSpeed; speedIndex starts at 1, which
	 * selects 45.
	 */
	private short[] speedSteps = {30, 45, 60, 90, 120, 300, 500, 1000};
	private byte speedIndex = 1;
	/**
	 * Auto-repeat countdown shared by all directions. A press steps once at once unless the
	 * counter is exactly 0. Each frame a flag is held, it is decremented, and from 0 downward it
	 * steps every frame. For example: press, then 8 frames of waiting, then continuous movement.
	 * Releasing a key resets it to 8. Two held directions decrement it twice per frame.
	 */
	int repeatDelay = 8;//key repeat trigger delay (in frames)

	/**
	 * Each element is a String[2] of {label, value}. recordMemory appends free-memory deltas, and
	 * recordEvent appends absolute used memory with a "*" prefix.
	 */
	static Vector logEntries = new Vector();//{名称, 内存差}
	/**
	 * Slot 0 is written by a start sample and slot 1 by an end sample. A start must come before
	 * its end, because the delta is taken from both slots.
	 */
	static long[] memorySamples = new long[2];//[0] 开始时空闲内存, [1] 结束时空闲内存
	
    
	//游戏菜单
	public MenuScreen(GameMain control) {
		gameState = control;
		// map and gameState.gameView are the same object, so camera changes made through map
		// affect the game view.
		map = gameState.gameView;
	}

	 /**
	 * 绘制游戏主菜单.
	 */
	private void drawMainMenu(int originX, int originY, int ordinal) {
		drawPanel(0, ordinal);
		String[] menuHints = new String[] {
			"查看、设置、脚本事件",
			"设置开始游戏的关卡，跳关",
			"查看地图属性，装饰，切片属性等",
			"查看、设置精灵属性",
			"查看常见的系统变量值",
			"常用功能合集",
			"每次点击增加一万金钱",
			"每次点击增加一万经验",
			"每次点击更改当前控制精灵nextSpeed",
			"查看游戏各部分内存使用状况"
		};//显示提示信息
		int itemGap = fontHeight + 2;//菜单项与选项之间的间隔
		for (int i = 0; i < menuItems.length; i++) {//显示菜单项
			// The grey check comes first, so the unit row stays grey even when selected while no
			// NPC array exists. The key handler also refuses to open that page in this case.
			int itemColor = i == 3 && !hasUnits() ? 0x999999 : i != selectedIndex ? 0xffffff : 0xffff33;//精灵未加载 灰色
			ImageRenderer.queueText(menuItems[i], originX + 20, originY + 30 + i * itemGap, (byte)0x02, itemColor, ordinal);
		}
		// Positions here and in drawSoftKeys use fixed offsets of a 240x320 layout; the hint sits
		// 60 pixels above the bottom.
		ImageRenderer.queueText(menuHints[selectedIndex], originX + 20, originY + 320 - 60, (byte)0x02, 0xfff8a9, ordinal);//绘制提示
		// The underline starts 2 pixels left of and below the row's text origin. Its width is
		// fontHeight per character, so a 4-character item with a 12-pixel font gets 48 pixels.
		ImageRenderer.queueRect(originX + 18, originY + 32 + selectedIndex * itemGap, fontHeight * menuItems[selectedIndex].length(), 1, true, (byte)0x02, 0xffffff, ordinal);//选中项下划线
		drawSoftKeys("确定", "退出", ordinal);//绘制软键 
	}
	private boolean hasUnits() {
		return gameState.npcs != null;
	}
	 /**
	 * 绘制关卡选择界，显示并选择关卡。
	 */
	private void drawLevelSelect(int originX, int originY, int ordinal) {
		drawPanel(0, ordinal);//背面填充颜色
		String[] hintLines = new String[] {
			"请选择初始化关卡"
		};
		for (int i = 0; i < hintLines.length; i++) {//关卡选择界面提示信息
			ImageRenderer.queueText(hintLines[i], originX + 120, originY + 30 + i * 15, (byte)4, 0xfff8a9, ordinal);
		}
		for (int i = 0; i < levelDigits.length; i++) {//显示关卡数字
			String strNum = levelDigits[i] + "";
			// The three digits sit 20 pixels apart, at -30, -10 and +10 from the screen's
			// horizontal centre.
			ImageRenderer.queueText(strNum, originX + map.screenWidth / 2 - 30 + i * 20, originY + 100, (byte)0x02, 0xffffff, ordinal);
		}
		// Asterisks above and below the selected digit shift by one pixel on alternate frames to
		// make the marker bob.
		ImageRenderer.queueText("*", originX + map.screenWidth / 2 - 30 + (selectedIndex) * 20, originY + 80 + (tickCounter % 2 == 0 ? -1 : 0), (byte)0x02, 0xffffff, ordinal);//动画效果
		ImageRenderer.queueText("*", originX + map.screenWidth / 2 - 30 + (selectedIndex) * 20, originY + 105 + (tickCounter % 2 == 0 ? 1 : 0), (byte)0, 0xffffff, ordinal);
		// The left label is shown only when MainCanvas.state is positive; otherwise an empty
		// string is queued.
		drawSoftKeys(MainCanvas.state > 0 ? "跳至此关" : "", "更改", ordinal);
	}
	//数字转化为整型(例：{1, 2, 6} -> 126)
	private int digitsToInt(int[] digits) {
		// Each digit is weighted by 10 to the power of its distance from the last digit, so {0, 4,
		// 5} gives 0 + 40 + 5 = 45.
		int total = 0;
		for (int i = 0; i < digits.length; i++) {
			total += digits[i] * powerOf(10, digits.length - 1 - i);
		}
		return total;
	}
	 /**
	 * 计算base的exp次幂
	 */
	static int powerOf(int base, int exp) {
		// Repeated multiplication: an exp of 0 or less returns 1, and results beyond the int range
		// wrap silently.
		int factor = 1;
		for (int i = 0; i < exp; i ++) {
			factor *= base;
		}
		return factor;
	}

	private void drawMapInfo(int originX, int originY, int ordinal) {
		String[] infoLines = new String[] {
			"地图序号 ： " + map.mapId,
			"地图名称 ： " + map.message,
			"地图文件 ： " + (gameState.gameView.mapName == null ? "null" : map.mapName + "a.dat"),
			"战斗背景 ： " + map.battleBackground,
			"敌人等级 ： " + map.enemyLevel,
			"敌人类型 ： " + joinShorts(map.spawnIds),
		};
		drawPanel(0, ordinal);
		for (int i = 0; i < infoLines.length; i++) {
			ImageRenderer.queueText(infoLines[i], originX + 20, originY + 30 + i * 15, (byte)0x02, 0xffffff, ordinal);//地图信息文字绘制效果
		}
		// The left label only appears when the base tile layer is loaded, which matches the guard
		// in onKeyPressed that opens the map view.
		drawSoftKeys(map.tileLayers[0] == null ? "" : "全局地图", "返回", ordinal);
	}
	
	//short数组转字符串
	private String joinShorts(short[] values) {
		// A null array returns null, which the caller's string concatenation prints as "null". An
		// empty array gives "", and {3, 5} gives "3,5," with a trailing comma.
		String string = null;
		if (values != null) {
			string = new String("");
			for (int i = 0; i < values.length; i++)
				string += values[i] + ",";
		}
		return string;
	}
	private void initCursor() {
		// Saves the current camera so that the back key can restore it, then puts the cursor on
		// the top-left tile.
		originX = map.cameraX;//摄像机视角X
		originY = map.cameraY;//摄像机视角Y
		cursorX = 0;
		cursorY = 0;
	}
	 /**
	  * 在地图背景画面中绘制坐标。
	  */
	private void drawCoords(int ordinal) {
		ImageRenderer.queueOutlinedText("坐标 (" + cursorX + "," + cursorY + ")", map.cameraX + 2, map.cameraY + 2, (byte)0, 0, 0xe5d56f, ordinal);//画面左上角 绘制
		// Tile coordinates are the pixel coordinates divided by the tile size; with a 16-pixel
		// tile, cursorX 48 is column 3.
		ImageRenderer.queueOutlinedText("格子 (" + cursorX / TileMap.tileWidth + "," + cursorY / TileMap.tileHeight + ")", map.cameraX + map.screenWidth - 2, map.cameraY + 2, (byte)6, 0, 0xe5d56f, ordinal);
		String[] helpLines = new String[] {//tips
			"[#] 装饰",
			"[0] 阻挡",
			"[*] 网格"
		};//基础文字菜单提示绘制
		for(int i = 0; i < helpLines.length; i++) {
			// The help lines stack upward from the bottom edge, 15 pixels apart.
			ImageRenderer.queueOutlinedText(helpLines[i], map.cameraX + 2, map.cameraY + map.screenHeight - 2 - 15 * i, (byte)2, 0, 0xe5d56f, ordinal);
		}
	}
	
	private void drawGrid(int ordinal) {//标出不可通行的格子
		// Tiles are indexed column by column: index = column * mapSize[1] + row, so mapSize[1] is
		// the map height in tiles. With mapSize[1] = 20 and the camera on tile (3, 5), startIndex
		// is 65.
		int minX = map.cameraX / TileMap.tileWidth;//表示最左边横向网格位置
		int minY = map.cameraY / TileMap.tileHeight;//表示最上边纵向网格位置
		int startIndex = minX * map.mapSize[1] + minY;//网格起始下标位置
		// Two extra columns and rows cover tiles that are only partly visible when the camera is
		// not tile-aligned.
		int cols = map.screenWidth / TileMap.tileWidth + 2;
		int rows = map.screenHeight / TileMap.tileHeight + 2;
		for (int j = 0; j < cols; j++) {
			int startRow = startIndex + j * map.mapSize[1];
			for (int i = startRow; i < startRow + rows; i++) {
				// Indices outside tileLayers[1] are skipped, so scanning past the map's edge
				// cannot read out of bounds.
				if (i >= map.tileLayers[1].length || i < 0) {
					continue;
				}
				int posX = i / map.mapSize[1] * TileMap.tileHeight;
				int posY = i % map.mapSize[1] * TileMap.tileWidth;
				// Walkability is tested at the tile centre. Blocked tiles are outlined, and the
				// colour flips between red and yellow every 5 frames.
				if (!map.isWalkable(posX + TileMap.tileWidth / 2, posY + TileMap.tileHeight / 2)) {
					ImageRenderer.queueRect(posX, posY, TileMap.tileWidth, TileMap.tileHeight, false, (byte)0, tickCounter % 10 < 5 ? 0xFF0000 : 0xffff99, ordinal);
				}
			}
		}
	}
	
	private void drawDecor() {
	}
	//绘制地图视图界面
	private void drawMapScreen(Graphics g) {
		// The map layers are painted straight to g, while overlays go through the queue. The
		// ordinals put text and the cursor (9999) above the grid (30).
		gameState.gameView.paintViewport(g, map.cameraX , map.cameraY);	//地图层绘制
		drawCoords(9999);	//绘制坐标系参照
		if (showGridLines) drawGridLines(30);
		if (showBlocked) drawGrid(30);
		if (showDecor) drawDecor();
		drawCursor(9999);//绘制光标
		// Called every frame so the camera keeps following the cursor as it moves.
		map.followTarget(cursorX, cursorY);
		// Each held direction is clamped after stepping: x to [0, (mapSize[0] - 1) * tileWidth]
		// and y to [0, (mapSize[1] - 1) * tileHeight].
		if (moveUp) {//按住方向键时连续移动
			if(--repeatDelay <= 0) {
				cursorY -= map.tileHeight;
			}
			cursorY = Math.max(0, cursorY);
		}
		if (moveDown) {
			if (--repeatDelay <= 0) {
				cursorY += map.tileHeight;
			}
			cursorY = Math.min(cursorY, (map.mapSize[1] - 1) * map.tileHeight);
		}
		if (moveLeft) {
			if(--repeatDelay <= 0) {
				cursorX -= map.tileWidth;
			}
			cursorX = Math.max(0, cursorX);
		}
		if (moveRight) {
			if (--repeatDelay <= 0) {
				cursorX += map.tileWidth;
			}
			cursorX = Math.min(cursorX, (map.mapSize[0] - 1) * map.tileWidth);
		}
		drawSoftKeys("", "返回", 9999);
	}
	
	private void drawCursor(int ordinal) {//在地图选择界面画指示光标
		// An 8x8 filled circle inset 4 pixels from the tile corner, blinking every 2 frames.
		ImageRenderer.queueArc(cursorX + 4, cursorY + 4, 8, 8, 0, 360, true, (byte)0, tickCounter % 4 < 2 ? 0xFF0000 : 0xffff99, ordinal);
	}

	private void drawEventMenu(int originX, int originY, int ordinal) {
		drawPanel(0, ordinal);
		String[] tableHeader = new String[] { "事件ID", "事件值" };//列名定义
		int lineHeight = 15;
		for (int i = 0; i < tableHeader.length; i++) {//绘制标题
			ImageRenderer.queueText(tableHeader[i], originX + 60 + i * 240 / 2, originY + 30, (byte)4, 0xe5d56f, ordinal);
		}
		// 仅显示当前页的事件值
		for (int i = selectedIndex / eventsPerPage * eventsPerPage;
				i < Math.min((selectedIndex / eventsPerPage) * eventsPerPage + eventsPerPage,
						Config.switches.length); i++) {
			// Row y uses i % eventsPerPage, so each page starts again at the top; index 15 is
			// drawn in the second row of page two.
			ImageRenderer.queueText("event[" + i + "] : ", originX + 60, originY + 50 + (i % eventsPerPage) * lineHeight, (byte)4, 0xffffff, ordinal);
			// Non-zero switch values are drawn in green.
			ImageRenderer.queueText(Config.switches[i] + "", originX + 180, originY + 50 + (i % eventsPerPage) * lineHeight, (byte)4, Config.switches[i] == 0 ? 0xffffff : 0x33FF33, ordinal);
		}
		ImageRenderer.queueRect(originX + 10, originY + 58 + (selectedIndex % eventsPerPage) * lineHeight, 200, 1, true, (byte)0x02, 0xffffff, ordinal);
		//显示当前序号与总数
		ImageRenderer.queueText(selectedIndex + " / " + Config.switches.length, originX + 120, originY + 320 - 10, (byte)4, 0xffffff, ordinal);
		// "<<" appears on any page after the first. ">>" appears while selectedIndex is below the
		// last page start: with 30 switches that start is 30 / 14 * 14 = 28.
		if (selectedIndex >= eventsPerPage) ImageRenderer.queueText("<<", originX + 60, originY + 320 - 10, (byte)4, tickCounter % 3 == 0 ? 0xffffff : 0xFF0000, ordinal);
		if (selectedIndex < Config.switches.length / eventsPerPage * eventsPerPage) ImageRenderer.queueText(">>", originX + 180, originY + 320 - 10, (byte)4, tickCounter % 3 == 0 ? 0xffffff : 0xFF0000, ordinal);
		// Held up/down scroll the selection using the same repeatDelay countdown as cursor
		// movement, clamped to the switch range.
		if (moveUp) {
			if(--repeatDelay <= 0) {
				selectedIndex--;
			}
			selectedIndex = Math.max(0, selectedIndex);
		}
		if (moveDown) {
			if(--repeatDelay <= 0) {
				selectedIndex++;
			}
			selectedIndex = Math.min(selectedIndex, Config.switches.length - 1);
		}
		drawSoftKeys("修改", "返回", ordinal);
	}
	 /**
	 * 绘制精灵列表界面
	 */
	private void drawUnitList(int originX, int originY, int ordinal) {
		// With no NPC array this page queues nothing at all, not even the panel or the soft keys.
		if (gameState.npcs == null) {//empty unit
			return;
		}
		drawPanel(0, ordinal);
		int lineHeight = 15;
		String[] tableLabels = new String[] { "精灵ID", "名称", "可见", "整格" };
		for (int i = 0; i < tableLabels.length; i++) {
			ImageRenderer.queueText(tableLabels[i], originX + 50 + i * 50, originY + 30, (byte)4, 0xe5d56f, ordinal);
		}
		for (int i = 0; i < gameState.npcs.length; i++) {
			ImageRenderer.queueText(i + "", originX + 50, originY + 50 + i * lineHeight, (byte)4, 0xffffff, ordinal);
			ImageRenderer.queueText(gameState.npcs[i].label, originX + 100, originY + 50 + i * lineHeight, (byte)4, 0xffffff, ordinal);
			ImageRenderer.queueText(gameState.npcs[i].visible + "", originX + 150, originY + 50 + i * lineHeight, (byte)4, 0xffffff, ordinal);
			// The alignment column turns red for units that stand between tile corners.
			ImageRenderer.queueText(isAligned(gameState.npcs[i]) + "", originX + 200, originY + 50 + i * lineHeight, (byte)4, isAligned(gameState.npcs[i]) ? 0xffffff : 0xFF0000, ordinal);
		}
		ImageRenderer.queueText("[0]设置当前控制精灵", originX + 120, originY + 320 - fontHeight / 2 - 2, (byte)4, 0xffffff, ordinal);
		// The asterisk marks the row of gameState.playerIndex, the unit under player control,
		// rather than the selected row.
		ImageRenderer.queueText("*", originX + 30, originY + 50 + gameState.playerIndex * lineHeight, (byte)4, tickCounter % 2 == 0 ? 0xffffff : 0xFF0000, ordinal);
		ImageRenderer.queueRect(originX + 10, originY + 58 + (selectedIndex) * lineHeight, 220, 1, true, (byte)0x02, 0xffffff, ordinal);
		drawSoftKeys("查看", "返回", ordinal);
	}
	boolean isAligned(Walker npc) {
		// A unit is aligned when both coordinates are whole multiples of the tile size; with
		// 16-pixel tiles, posX 32 passes and posX 40 fails.
		return npc.posX % TileMap.tileWidth == 0 && npc.posY % TileMap.tileHeight == 0;//是否对齐整格
	}
	//查看精灵属性
	private void drawUnitInfo(Walker unit, int originX, int originY, int ordinal) {
		// Indexed by currentDir in the order up, right, down, left.
		String[] dirTitles = new String[] { "上", "右", "下", "左"};
		String[] infoItems = new String[] {
			"序号 ： " + unit.index,
			"坐标 ： (" + unit.posX + " , " + unit.posY + ")" +
			"(" + (unit.posX / TileMap.tileWidth) + " , " + (unit.posY / TileMap.tileHeight) + ")",
			"面向 ： " + dirTitles[unit.currentDir],
			"状态 ： " + unit.state,
			"步长 ： " + unit.moveStep + " 像素" + (unit.moveStep >= TileMap.tileWidth ? "（值过大）" : ""),
			"行动 ： " + unit.mode,
			"图片 ： " + "s" + unit.spriteId + (".png"),
			"索引 ： " + unit.frameCounter,
		};
		drawPanel(0, ordinal);
		for (int i = 0; i < infoItems.length; i++) {
			ImageRenderer.queueText(infoItems[i], originX + 20, originY + 30 + i * 15, (byte)0x02, 0xffffff, ordinal);//面板绘制信息
		}
		drawSoftKeys("设置", "返回", ordinal);
	}
	//放置精灵界面
	private void drawPlacementScreen(Graphics g) {
		// Works like the map view, except that the grid and blocked tiles are always drawn. The
		// bottom line shows the selected unit's visibility, which '0' toggles.
		gameState.gameView.paintViewport(g, map.cameraX , map.cameraY);	//地图层绘制
		ImageRenderer.queueOutlinedText("坐标 (" + cursorX + "," + cursorY + ")", map.cameraX + 2, map.cameraY + 2, (byte)0, 0, 0xe5d56f, 9999);//画面左上角 绘制
		ImageRenderer.queueOutlinedText("格子 (" + cursorX / TileMap.tileWidth + "," + cursorY / TileMap.tileHeight + ")", map.cameraX + map.screenWidth - 2, map.cameraY + 2, (byte)6, 0, 0xe5d56f, 9999);
		ImageRenderer.queueOutlinedText("[0] " + (gameState.npcs[selectedUnit].visible ? "可见" : "隐藏"), map.cameraX + map.screenWidth / 2, map.cameraY + map.screenHeight - fontHeight / 2 - 2, (byte)4, 0, 0xe5d56f, 9999);
		//以上为坐标参照，预览模式文字指示
		drawGridLines(30);
		drawGrid(30);
		drawDecor();
		drawCursor(9999);
		map.followTarget(cursorX, cursorY);//镜头跟随光标
		// Held-direction movement and clamping here match drawMapScreen.
		if (moveUp) {
			if(--repeatDelay <= 0) {
				cursorY -= map.tileHeight;
			}
			cursorY = Math.max(0, cursorY);
		}
		if (moveDown) {
			if (--repeatDelay <= 0) {
				cursorY += map.tileHeight;
			}
			cursorY = Math.min(cursorY, (map.mapSize[1] - 1) * map.tileHeight);
		}
		if (moveLeft) {
			if (--repeatDelay <= 0) {
				cursorX -= map.tileWidth;
			}
			cursorX = Math.max(0, cursorX);
		}
		if (moveRight) {
			if(--repeatDelay <= 0) {
				cursorX += map.tileWidth;
			}
			cursorX = Math.min(cursorX, (map.mapSize[0] - 1) * map.tileWidth);
		}
		drawSoftKeys("确定放置", "返回", 9999);
	}
	
	//系统变量信息
	private void drawSystemInfo(int originX, int originY, int ordinal) {
		// Shows live values of static engine fields, read fresh on every frame.
		String[] values = new String[] {
				"玩家控制权: " + EventSystem.controlEnabled,
				"系统事件: " + MainCanvas.dialogType,
				"当前脚本事件: " + EventSystem.scriptEvent,
				"当前全局事件: " + EventSystem.globalEvent,
				"temp : " + Config.tempValue,//全局变量
				"焦点精灵ID: " + gameState.playerIndex,
				"其他1: "
		}; 
		drawPanel(0, ordinal);
		for (int i = 0; i < values.length; i++) {
			ImageRenderer.queueText(values[i], originX + 20, originY + 30 + i * 15, (byte)0x02, 0xffffff, ordinal);
		}
		drawSoftKeys("", "返回", ordinal);
	}
	
	//选项页面
	private void drawToggleMenu(int originX, int originY, int ordinal) {
		drawPanel(0, ordinal);
		int gap = 15;
		for (int i = 0; i < toggleNames.length; i++) {
			ImageRenderer.queueText(toggleNames[i], originX + 80, originY + 50 + i * gap, (byte)4, 0xffffff, ordinal);
			ImageRenderer.queueText(toggles[i] ? "开启" : "关闭", originX + 160, originY + 50 + i * gap, (byte)4, 0xffffff, ordinal);
		}
		ImageRenderer.queueRect(originX + 10, originY + 58 + (selectedIndex) * gap, 220, 1, true, (byte)0x02, 0xffffff, ordinal);
		// The hint for the selected toggle is drawn at a fixed y of 240.
		ImageRenderer.queueText(toggleHints[selectedIndex], originX + 20, originY + 240, (byte)0x02, 0xfff8a9, ordinal);//选项说明
		drawSoftKeys("确定", "返回", ordinal);
	}
	
	/**
	 * 游戏中绘制调试信息.
	 */
	public void drawDebugOverlay(int originX, int originY, int ordinal) {
		// Also advances the blink counter, because this overlay is drawn during play when paint is
		// not called.
		tickCounter++;
		if (toggles[0]) {
			ImageRenderer.queueText("总内存: " + Runtime.getRuntime().totalMemory(), originX + 5, originY + 10, (byte)0, 0xFF0000, ordinal);
			ImageRenderer.queueText("剩余内存: " + Runtime.getRuntime().freeMemory(), originX + 5, originY + 30, (byte)0, 0xFF0000, ordinal);
			ImageRenderer.queueText("绘图次数: " + ImageRenderer.queueCount, originX + 5, originY + 50, (byte)0, 0xFF0000, ordinal);
		}
		// Unit IDs are drawn at each unit's map position, and only while MainCanvas.state is 0x07.
		if (toggles[1] && gameState.npcs != null && MainCanvas.state == 0x07) {
			for (int i = 0; i < gameState.npcs.length; i++) {
				ImageRenderer.queueOutlinedText(i + "", gameState.npcs[i].posX + 4, gameState.npcs[i].posY, (byte)2, 0, tickCounter % 4 < 2 ? 0xFF0000 : 0xffff99, ordinal);
			}
		}
		if (toggles[2]) {
			ImageRenderer.queueText("线程: " + GMIDlet.frameInterval, originX + 240 - 3, originY + 10, (byte)6, 0xFF0000, ordinal);
			// The check guards the division: FPS is 1000 ms divided by the gap between frame
			// starts, so a 45 ms gap shows 22.
			if(GMIDlet.frameStartTime > GMIDlet.prevFrameStartTime) {
				ImageRenderer.queueText("FPS: " + (1000L / (GMIDlet.frameStartTime - GMIDlet.prevFrameStartTime)), originX + 240 - 3, originY + 30, (byte)6, 0xFF0000, ordinal);
			}
		}
		if (toggles[3] && MainCanvas.state == 0x07) {
			drawGridLines(30);
		}
		
	}
	
	/**
	 * 绘制地图网格（隔行隔列）
	 */
	private void drawGridLines(int ordinal) {
		//绘制竖向格子（每隔一列）
		for (int i = 0; i < map.mapSize[0]; i += 2) {
			// Every other column is outlined at full map height; combined with the row outlines
			// below, this gives a checkered grid.
			ImageRenderer.queueRect(TileMap.tileWidth * i, 0, TileMap.tileWidth, TileMap.tileHeight * map.mapSize[1], false, (byte)0, 0xff, ordinal);
		}
		//绘制横向格子（每隔一行）
		for (int i = 0; i < map.mapSize[1]; i += 2) {
			ImageRenderer.queueRect(0, TileMap.tileHeight * i, TileMap.tileWidth * map.mapSize[0], TileMap.tileHeight, false, (byte)0, 0xff, ordinal);
		}
	}

	/**
	 * Adjusts the engine's frame delay when the speed toggle is enabled.
	 */
	public void adjustSpeed(int key) {
		// Works only while the speed toggle is on. '1' steps toward shorter frame intervals and
		// '3' toward longer ones, stopping at either end: from index 1, '1' gives index 0 and an
		// interval of 30.
		if (toggles[2]) {
			if (key == '1') {
				speedIndex = (byte) (speedIndex == 0 ? 0 : speedIndex - 1);
				GMIDlet.frameInterval = speedSteps[speedIndex];
			} else if (key == '3') {
				speedIndex = (byte) (speedIndex == speedSteps.length - 1 ? speedSteps.length - 1 : speedIndex + 1);
				GMIDlet.frameInterval = speedSteps[speedIndex];
			}
		}
	}

	/**
	 * Renders the currently selected menu page.
	 */
	public void paint(Graphics g, int originX, int originY, int ordinal) {
		tickCounter++;
		// PAGE_EXTRA has no drawer and falls to default, so nothing is queued for it.
		switch (page) {
			case PAGE_MENU:
				drawMainMenu(originX, originY, ordinal);
				break;
			case PAGE_EVENTS:
				drawEventMenu(originX, originY, ordinal);
				break;
			case PAGE_PLACEMENT:
				drawPlacementScreen(g);
				break;
			case PAGE_SYSTEM_INFO:
				drawSystemInfo(originX, originY, ordinal);
				break;
			case PAGE_MAP_INFO:
				drawMapInfo(originX, originY, ordinal);
				break;
			case PAGE_UNIT_LIST:
				drawUnitList(originX, originY, ordinal);
				break;
			case PAGE_UNIT_SETTINGS://查看属性
				// Reachable only through the unit list, which opens only when gameState.npcs
				// exists.
				drawUnitInfo(gameState.npcs[selectedUnit], originX, originY, ordinal);
				break;
			case PAGE_OPTIONS:
				drawToggleMenu(originX, originY, ordinal);
				break;
			case PAGE_LEVEL_SELECT:
				drawLevelSelect(originX, originY, ordinal);
				break;
			case PAGE_MAP_VIEW:
				drawMapScreen(g);
				break;
			case PAGE_MEMORY:
				drawMemoryMonitor(originX, originY, ordinal);
				break;
			default:
				break;
		}
	}

	public void onKeyReleased(int keyCode) {
		// A release clears the matching held flag and resets the shared countdown to 8. Negative
		// codes are treated as direction keys and '2', '8', '4', '6' as their keypad equivalents.
		switch (page) {
			case PAGE_EVENTS:
			case PAGE_EXTRA:
				switch (keyCode) {
					case -1:
					case '2':
						moveUp = false;
						repeatDelay = 8;
						break;
					case -2:
					case '8':
						moveDown = false;
						repeatDelay = 8;
						break;
					default:
						break;
				}
				break;
			case PAGE_MAP_VIEW:
			case PAGE_PLACEMENT:
				switch (keyCode) {
					case -1:
					case '2':
						moveUp = false;
						repeatDelay = 8;
						break;
					case -2:
					case '8':
						moveDown = false;
						repeatDelay = 8;
						break;
					case -3:
					case '4':
						moveLeft = false;
						repeatDelay = 8;
						break;
					case -4:
					case '6':
						moveRight = false;
						repeatDelay = 8;
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}	
	}
	public void onKeyPressed(int keyCode) {
		int len;
		switch (page) {//menu page
			case PAGE_MENU:
				switch (keyCode) {
					// -6, -5 and '5' act as confirm throughout the menu, and -7 acts as back.
					case -6:
					case -5:
					case '5':
						switch (selectedIndex) {//选择条0到n
							case 0:
								setPage(PAGE_EVENTS);
								break;
							case 1:
								setPage(PAGE_LEVEL_SELECT);
								break;
							case 2:
								setPage(PAGE_MAP_INFO);
								break;
							case 3:
								if (hasUnits()) {
									setPage(PAGE_UNIT_LIST);
								}
								break;
							case 4:
								setPage(PAGE_SYSTEM_INFO);
								break;
							case 5:
								setPage(PAGE_OPTIONS);
								break;
							case 6:
								// Pressing the money or experience rows queues a white full-screen
								// panel at ordinal 10000 as visible feedback.
								drawPanel(0xffffff, 10000);
								gameState.money += 10000;
								break;
							case 7:
								if (gameState.roles != null) {
									drawPanel(0xffffff, 10000);
									// Experience is added only to the roles listed in
									// activeRoleIndices, each entry being an index into roles.
									for (int i = 0; i < gameState.activeRoleIndices.length; i++) {
										gameState.roles[gameState.activeRoleIndices[i]].exp += 10000;
									}
								}
								break;
							case 8:
								toggleMoveSpeed();
								break;
							case 9:
								setPage(PAGE_MEMORY);
								break;
						}
						break;
					case -2:
					case '8':
						// Up and down wrap around the menu ends.
						selectedIndex = selectedIndex == menuItems.length - 1 ? 0 : selectedIndex + 1;
						break;
					case -1:
					case '2':
						selectedIndex = selectedIndex == 0 ? menuItems.length - 1 : selectedIndex - 1;
						break;
					case -7:
						// Back on the main menu only clears the pause; the page stays PAGE_MENU.
						paused = false;//继续游戏
						break;
				}
				break;
			case PAGE_EVENTS:
				switch (keyCode) {//Event menu
					case -1:
					case '2':
						moveUp = true;
						// The immediate step is skipped when the countdown is exactly 0; the held
						// flag then drives further steps from paint.
						if(repeatDelay != 0) {
							selectedIndex = selectedIndex == 0 ? 0 : selectedIndex - 1;
						}
						break;
					case -2:
					case '8':
						moveDown = true;
						if(repeatDelay != 0) {
							selectedIndex = selectedIndex == Config.switches.length - 1 ? Config.switches.length - 1 : selectedIndex + 1;
						}
						break;
					case -3:
					case '4':
						// Left and right jump a whole page, clamped to the first and last switch.
						selectedIndex -= eventsPerPage;
						selectedIndex = Math.max(0, selectedIndex);
						break;
					case -4:
					case '6':
						selectedIndex += eventsPerPage;
						selectedIndex = Math.min(Config.switches.length - 1, selectedIndex);
						break;
					case -5:
					case '5':
						// Flips the switch: 0 becomes 1 and any non-zero value becomes 0.
						Config.switches[selectedIndex] = (byte) (Config.switches[selectedIndex] == 0 ? 1 : 0);
						break;
					case -7://back
						setPage(PAGE_MENU);
						break;
				}
				break;
			case PAGE_MAP_INFO:
				switch (keyCode) {
					case -6:
					case -5:
					case '5':
						// The map view opens only when the base tile layer is loaded, and only
						// after initCursor has saved the camera.
						if (map.tileLayers[0] != null) {
							initCursor();
							setPage(PAGE_MAP_VIEW);
						}
						break;
					case -7:
						setPage(PAGE_MENU);
						break;
				}
				break;
			case PAGE_LEVEL_SELECT:
				switch (keyCode) {
					case -3:
					case '4':
						selectedIndex = selectedIndex == 0 ? levelDigits.length - 1 : selectedIndex - 1;
						break;
					case -4:
					case '6':
						selectedIndex = selectedIndex == levelDigits.length - 1 ? 0 : selectedIndex + 1;
						break;
					case -6:
					case -5:
					case '5':
						// Clears the target position and direction to -1 before changing stage,
						// then unpauses so the new stage runs.
						gameState.targetX = gameState.targetY = gameState.targetDir = -1;
						gameState.changeStage(digitsToInt(levelDigits));
						paused = false;
						break;
					case -7:
						setPage(PAGE_MENU);
						break;
					case -1:
					case '2':
						// Digits cycle in both directions: up turns 9 into 0, down turns 0 into 9.
						levelDigits[selectedIndex] = levelDigits[selectedIndex] == 9 ? 0 : levelDigits[selectedIndex] + 1;
						break;
					case -2:
					case '8':
						levelDigits[selectedIndex] = levelDigits[selectedIndex] == 0 ? 9 : levelDigits[selectedIndex] - 1;
						break;
				}
				break;
			case PAGE_UNIT_LIST:
				switch (keyCode) {
					case -1:
					case '2':
						// Wraps using the NPC count, so the selection stays a valid index into
						// npcs.
						selectedIndex = selectedIndex == 0 ? gameState.npcs.length - 1 : selectedIndex - 1;
						break;
					case -2:
					case '8':
						selectedIndex = selectedIndex == gameState.npcs.length - 1 ? 0 : selectedIndex + 1;
						break;
					case -6:
					case -5:
					case '5':
						selectedUnit = (byte) selectedIndex;
						setPage(PAGE_UNIT_SETTINGS);//查看属性
						break;
					case -7:
						setPage(PAGE_MENU);
						break;
					case '0':
						// '0' hands player control to the highlighted unit without leaving the
						// list.
						gameState.playerIndex = (byte) selectedIndex;
						break;
				}
				break;
			case PAGE_OPTIONS:
				switch (keyCode) {
					case -1:
					case '2':
						selectedIndex = selectedIndex == 0 ? toggleNames.length - 1 : selectedIndex - 1;
						break;
					case -2:
					case '8':
						selectedIndex = selectedIndex == toggleNames.length - 1 ? 0 : selectedIndex + 1;
						break;
					case -6:
					case -5:
					case '5':
						toggles[selectedIndex] = !toggles[selectedIndex];//选项反转
						break;
					case -7://返回
						setPage(PAGE_MENU);
						break;
				}
				break;
			case PAGE_UNIT_SETTINGS://查看
				switch (keyCode) {
					case -7:
						setPage(PAGE_UNIT_LIST);
						break;
					case -6:
					case -5:
					case '5'://进入放置界面，光标对准精灵所在格子的上一格
						initCursor();
						// Snaps the cursor to the tile corner that contains the unit, then one
						// tile above it. With 16-pixel tiles, posX 37 and posY 50 give cursor (32,
						// 32). Placement adds the tile height back.
						cursorX = gameState.npcs[selectedUnit].posX / TileMap.tileWidth * TileMap.tileWidth;
						cursorY = gameState.npcs[selectedUnit].posY / TileMap.tileHeight * TileMap.tileHeight - TileMap.tileHeight;
						setPage(PAGE_PLACEMENT);
						break;
				}
				break;
			case PAGE_SYSTEM_INFO://system info
				switch (keyCode) {
					case -7://back
						setPage(PAGE_MENU);
						break;
				}
				break;
			case PAGE_MAP_VIEW:
				switch (keyCode) {//地图绘制
					case -7://back
						setPage(PAGE_MAP_INFO);
						// Restores the camera saved by initCursor, since followTarget moved it
						// while browsing.
						map.setCamera(originX, originY);//回到原来的地图视角
						break;
					case -3://地图画面移动
					case '4':
						moveLeft = true;
						if(repeatDelay != 0) {
							cursorX = cursorX == 0 ? 0 : cursorX - map.tileWidth;
						}
						break;
					case -4:
					case '6':
						moveRight = true;
						if (repeatDelay != 0) {
							cursorX = cursorX == (map.mapSize[0] - 1) * map.tileWidth ? (map.mapSize[0] - 1) * map.tileWidth : cursorX + map.tileWidth;
						}
						break;
					case -1:
					case '2':
						moveUp = true;
						if (repeatDelay != 0) {
							cursorY = cursorY == 0 ? 0 : cursorY - map.tileHeight;
						}
						break;
					case -2:
					case '8':
						moveDown = true;
						if (repeatDelay != 0) {
							cursorY = cursorY == (map.mapSize[1] - 1) * map.tileHeight ? (map.mapSize[1] - 1) * map.tileHeight : cursorY + map.tileHeight;
						}
						break;
					case '#':
						showDecor = !showDecor;
						break;
					case '*':
						showGridLines = !showGridLines;
						break;
					case '0':
						showBlocked = !showBlocked;
						break;
				}
				break;
			case PAGE_EXTRA:
				break;
			case PAGE_PLACEMENT://精灵放置
				switch (keyCode) {
					case -7://back
						setPage(PAGE_UNIT_LIST);
						map.setCamera(originX, originY);
						break;
					case -6:
					case -5:
					case '5':
						// Writes the cursor position back to the unit, one tile lower on y as the
						// cursor offset requires, then resets its destination and re-centres the
						// camera on the new spot instead of restoring the saved one.
						gameState.npcs[selectedUnit].posX = cursorX;
						gameState.npcs[selectedUnit].posY = cursorY + TileMap.tileHeight;
						gameState.npcs[selectedUnit].resetDest();
						setPage(PAGE_UNIT_LIST);
						map.centerCamera(cursorX, cursorY + TileMap.tileHeight);//摄像机居中刷新
						break;
					case -4://地图画面移动
					case '6':
						moveRight = true;
						if (repeatDelay != 0) {
							cursorX = cursorX == (map.mapSize[0] - 1) * map.tileWidth ? (map.mapSize[0] - 1) * map.tileWidth : cursorX + map.tileWidth;
						}
						break;
					case -3:
					case '4':
						moveLeft = true;
						if(repeatDelay != 0) {
							cursorX = cursorX == 0 ? 0 : cursorX - map.tileWidth;
						}
						break;
					case -2:
					case '8':
						moveDown = true;
						if (repeatDelay != 0) {
							cursorY = cursorY == (map.mapSize[1] - 1) * map.tileHeight ? (map.mapSize[1] - 1) * map.tileHeight : cursorY + map.tileHeight;
						}
						break;
					case -1:
					case '2':
						moveUp = true;
						if (repeatDelay != 0) {
							cursorY = cursorY == 0 ? 0 : cursorY - map.tileHeight;
						}
						break;
					case '0':
						// '0' toggles the selected unit's visibility in place.
						gameState.npcs[selectedUnit].visible = !gameState.npcs[selectedUnit].visible;
						break;
				}
				break;
			case PAGE_MEMORY:
				// On this page, left and right jump a whole page through the log. Up/down
				// scrolling comes from the held flags read in drawMemoryMonitor.
				len = logEntries.size();
				switch (keyCode) {
					case -4:
					case '6':
						selectedIndex = Math.min(len - 1, selectedIndex + eventsPerPage);
						break;
					case -3:
					case '4':
						selectedIndex = Math.max(0, selectedIndex - eventsPerPage);
						break;
					case -7:
						setPage(PAGE_MENU);
						break;
				}
				break;
		}
	}
	//game menu switch to specific page
	public void setPage(byte page) {
		paused = true;
		this.page = page;
		selectedIndex = 0;
	}
	
	//绘制背景面板
	private void drawPanel(int color, int ordinal) {
		// Fills the camera view plus 20 pixels above and 20 below it.
		ImageRenderer.queueRect(map.cameraX, map.cameraY - 20, map.screenWidth, map.screenHeight + 40, true, (byte)0, color, ordinal);
	}
	
	//绘制尾部 说明内容 、软键 对应描述
	private void drawSoftKeys(String left, String right, int ordinal) {
		// Null skips a label, while an empty string still queues an empty text.
		if (left != null)
			ImageRenderer.queueText(left, map.cameraX + 2, map.cameraY + 320 - 2, (byte)0x02, 0xfff8a9, ordinal);
		if (right != null)
			ImageRenderer.queueText(right, map.cameraX + 240 - 2, map.cameraY + 320 - 2, (byte)0x08, 0xfff8a9, ordinal);
	}

	private void toggleMoveSpeed() {
		if (gameState.npcs == null) {
			return;
		}
		drawPanel(0xffffff, 10000);
		// Flips the controlled unit's moveRate between 4 and 2; any other value becomes 4.
		gameState.npcs[gameState.playerIndex].moveRate =
				(byte) (gameState.npcs[gameState.playerIndex].moveRate == 4 ? 2 : 4);
	}

	static void recordMemory(String label, boolean isEnd) {
		// Runs garbage collection and gives other threads a turn before sampling, so the reading
		// reflects live data rather than uncollected garbage.
		System.gc();
		GMIDlet.instance.gameThread.yield();
		long freeMem = GMIDlet.runtime.freeMemory();
		memorySamples[isEnd ? 1 : 0] = freeMem;
		// On an end sample, appends start free minus end free: 500000 then 480000 records "20000",
		// the memory consumed in between.
		if (isEnd) logEntries.addElement(new String[] {label, (memorySamples[0] - memorySamples[1]) + ""});
	}

	//记录脚本事件内存占用
	static void recordEvent(String label) {
		System.gc();
		// Records absolute used heap, total minus free, marked with "*" to set it apart from the
		// deltas.
		long usedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		logEntries.addElement(new String[] {"*" + label, usedMem + ""});
	}
	
	//游戏内存监控项列表绘制
	private void drawMemoryMonitor(int originX, int originY, int ordinal) {
		drawPanel(0, ordinal);
		// The bottom line shows used and total heap, computed fresh on every frame.
		long memory = Runtime.getRuntime().totalMemory();
		long usedMemory = memory - Runtime.getRuntime().freeMemory();
		ImageRenderer.queueText(usedMemory + " / " + memory, originX, originY + 320, (byte)0x02, 0xFF0000, ordinal);
		String[] tableHeader = new String[] { "监控项", "内存使用" };//列名定义
		int lineHeight = 17;
		for (int i = 0; i < tableHeader.length; i++) {
			ImageRenderer.queueText(tableHeader[i], originX + 60 + i * 240 / 2, originY + 30, (byte)0x04, 0xe5d56f, ordinal);
		}
		// Paging works as on the event page, but with 17-pixel rows over logEntries.
		for (int i = selectedIndex / eventsPerPage * eventsPerPage;
				i < Math.min((selectedIndex / eventsPerPage) * eventsPerPage + eventsPerPage,
						logEntries.size()); i++) {
			// Each entry is the two-string array built by recordMemory or recordEvent.
			String[] entry = (String[]) logEntries.elementAt(i);
			ImageRenderer.queueText(entry[0] + " : ", originX + 60, originY + 50 + (i % eventsPerPage) * lineHeight, (byte)0x04, 0xffffff, ordinal);
			ImageRenderer.queueText(entry[1], originX + 180, originY + 50 + (i % eventsPerPage) * lineHeight, (byte)0x04, Config.switches[i] == 0 ? 0xffffff : 0x33FF33, ordinal);
		}
		if (selectedIndex >= eventsPerPage) ImageRenderer.queueText("<<", originX + 60, originY + 320 - 25, (byte)4, tickCounter % 3 == 0 ? 0xffffff : 0xFF0000, ordinal);
		if (selectedIndex < logEntries.size() / eventsPerPage * eventsPerPage) ImageRenderer.queueText(">>", originX + 180, originY + 320 - 25, (byte)4, tickCounter % 3 == 0 ? 0xffffff : 0xFF0000, ordinal);
		// Held up/down scroll through the log with the shared repeatDelay countdown, clamped to
		// the log size.
		if (moveUp) {
			if(--repeatDelay <= 0) {
				selectedIndex--;
			}
			selectedIndex = Math.max(0, selectedIndex);
		}
		if (moveDown) {
			if(--repeatDelay <= 0) {
				selectedIndex++;
			}
			selectedIndex = Math.min(selectedIndex, logEntries.size() - 1);
		}
		drawSoftKeys("", "返回", ordinal);
	}

	//访问各模块的静态字段，记录其前后的内存差
	static void logStatsSnapshot() {
		// Brackets one static field read per module with start and end samples, adding four delta
		// entries labelled Tools, UI, Variable and Event. A class's first static field read may
		// trigger its initialization, which the delta then includes.
		recordMemory("Tools", false);
		short imgUsage = ImageRenderer.queueCount;
		recordMemory("Tools", true);
		recordMemory("UI", false);
		int frameCount = GameUi.scrollStep;
		recordMemory("UI", true);
		recordMemory("Variable", false);
		int loopIter = Config.tempValue;
		recordMemory("Variable", true);
		recordMemory("Event", false);
		int sceneState = ScriptRunner.savedLayer;
		recordMemory("Event", true);
	}
}
