/*
 * Draws and drives the in-game menu screens: the pop-up game menu, return and quit prompts, the
 * mall, the character and equipment screens, the bag, talents, skills, the task log, achievements,
 * the system menu, save slots, the shop's buy and sell screens, volume, help and about. Each
 * screen is a pair of methods. A draw method queues images, rectangles and text through
 * ImageRenderer at positions offset from the camera, and a key handler takes a key code, updates
 * shared static state and switches MainCanvas to another state. The list screens share one model:
 * showOptions installs itemVector and itemIndexes and sets listCursor and listOffset,
 * drawListFrame renders it, and the update helpers turn the row under the cursor into
 * descriptionLines, hintLines or achievementLines. Text boxes draw through helpers that clip,
 * auto-scroll and restore the full-screen clip afterwards.
 */
import java.util.Vector;

public class GameUi {

	static final int screenWidth = 176;

	static final int screenHeight = 220;

	static final int rowHeight = 44;

	static final int highlightColor = 12309122;

	static final int baseOffset = 0;

	static final int lineSpacing = 20;

	static final int pageSize = 5;

	static final int cellGap = 4;

	static final int frameGap = 4;

	static final int boxGap = 4;

	static final byte modeCodeA = 6;

	static final byte modeCodeB = 3;

	static final byte modeCodeC = 2;

	static final byte modeCodeD = 2;

	static final byte modeCodeE = 2;

	static final byte modeCodeF = 1;

	static final int contentWidth = 168;

	static final int innerWidth = 160;

	/**
	 * Clip height for the sliding equipment list in drawEquipPanel; 114 equals drawListFrame's
	 * frame height for five rows (3*2 + 20*5 + 2*4).
	 */
	static int panelHeight = 114;

	static int frameTop = 87;

	static int frameBorder = 4;

	/**
	 * Top of the description box. Most list screens set it just before drawing their box,
	 * sometimes as an absolute y and sometimes as an offset added to top. drawSellScreen reads it
	 * without setting it, so it uses whatever the last screen left here.
	 */
	static int contentY = 159;

	/**
	 * Two rows filled by parseColoredText: row 0 holds the visible characters and row 1 the color
	 * code letter for each of them.
	 */
	static char[][] wrappedLines = new char[2][];

	/**
	 * originX and originY place the 176x220 menu frame relative to TileMap.cameraX/cameraY; every
	 * draw method and drawSoftKeys add them to the camera position.
	 */
	private static int originX = 32;

	private static int originY = 50;

	/**
	 * One icon id per game-menu row. The array length (7) sets how many rows drawGameMenu shows
	 * and the wrap modulus in handleGameMenuKey, which dispatches on the row position, not on the
	 * icon id.
	 */
	static byte[] menuIconIds = { 0, 1, 2, 3, 4, 6, 5 };

	static int selectedRow = 0;

	private static byte fontHeight = 12;

	private static byte headerGap = 13;

	/**
	 * Vertical pitch between game-menu rows; the cursor image uses the same step so it lines up
	 * with the selected icon.
	 */
	private static byte rowSpacing = 24;

	private static byte sideTabOffset = 50;

	/**
	 * While true, drawGameMenu draws the growing panel instead of the full menu and advances
	 * slideOffset by 20 each frame.
	 */
	static boolean slideInActive = false;

	/**
	 * Half the current height of the growing game-menu panel; reset to 0 when the slide ends.
	 */
	static short slideOffset = 0;

	static final byte tabSpacing = 25;

	/**
	 * Mall entries; the position in this array is the case number handleMallKey switches on.
	 */
	static String[] menuItems = { "连升三级", "金钱礼包", "购买神兽" };

	static int menuIndex;

	/**
	 * Position in GameMain.activeRoleIndices, not in GameMain.roles; every screen resolves the
	 * fighter through that indirection, and the handlers wrap it modulo the party size.
	 */
	static int selectedPartyIndex;

	static String hintText;

	static byte[] subTabIds = { 0, 1 };

	static byte[] filterModes = { 0, 1, 2, 3 };

	/**
	 * Maps subTabIndex to the item kind passed to GameMain.findItemsOfKind; the bag only cycles
	 * through the first subTabIds.length entries.
	 */
	static byte[] tabOrder = { 0, 1, 3, 2 };

	static int subTabIndex;

	/**
	 * Character width passed to MainCanvas.splitText when item and spell descriptions are wrapped.
	 */
	static byte textWrapWidth = 9;

	/**
	 * Party member chosen for an item or a skill; -1 means the whole party, and the up and down
	 * handlers never move it off -1.
	 */
	static int targetIndex;

	static boolean uploadFinished;

	/**
	 * Equipment slot 0..3 on the character and equipment screens; also picks the equip type filter
	 * for the equipment list.
	 */
	static int slotIndex;

	static int animFrame;

	/**
	 * True while the equipment list is shown over the character panel; once cleared,
	 * drawEquipPanel returns to state 31 on its next frame.
	 */
	static boolean isEquipPanel;

	static String selectedTalentName;

	static String requirementText;

	static int selectedTalentId;

	static short selectedTalentLevel;

	static byte requiredLevel;

	/**
	 * Byte arrays handed to ImageRenderer.queueImageFromBytes for tab backgrounds: row 4 is used
	 * for every tab, and for the selected tab rows 0..3 are also drawn, cycling with
	 * MainCanvas.globalTick % 4.
	 */
	static byte[][] slotColorPalette = { { 0, 0, 9, 17 }, { 0, 17, 9, 17 },
			{ 9, 17, 9, 17 }, { 0, 17, 9, 17 }, { 9, 0, 9, 17 } };

	/**
	 * Result of talentUnlockState for the cell under the cursor. drawTalentScreen sets it in
	 * detail mode and handleTalentKey reads it, so a frame must be drawn before a confirm press is
	 * judged.
	 */
	static byte selectedTalentState;

	/**
	 * Center of the talent cell under the cursor, stored by drawTalentScreen so handleTalentKey
	 * can spawn its effect there.
	 */
	static int cursorX;

	static int cursorY;

	/**
	 * talentRow is clamped to 0..2 and talentCol to 0..3 by handleTalentKey; both index
	 * GameMain.roleTalents and fighter.skillLevels.
	 */
	static int talentRow = 0;

	static int talentCol = 0;

	/**
	 * Shared by the character, talent and equipment flows: false means the key handlers switch
	 * party members, true means they move within slots or talent cells.
	 */
	static boolean isDetailMode = false;

	/**
	 * Only changed by handleFilterKey.
	 */
	static int alternateIndex = 0;

	static int taskTabIndex;

	static byte[] taskTabIds = { 0, 1 };

	static byte[] systemMenuIcons = { 0, 1, 2, 3, 4, 5, 7, 6 };

	static int systemMenuIndex;

	static int archiveSlot;

	/**
	 * Progress counter 0..10 for the save animation in drawArchiveList; archiveAnimating turns it
	 * on and it switches itself off after the count passes 10.
	 */
	static int archiveAnimTick;

	static boolean archiveAnimating;

	/**
	 * Percentage of an item's list price used by getItemValue. startBuy and setSubTabAndList take
	 * it from the caller, and selectSellItem forces it to 20.
	 */
	static int pricePercent;

	/**
	 * listCursor is the absolute row in itemIndexes and listOffset the first row shown; the
	 * handlers keep listOffset <= listCursor < listOffset + visible rows.
	 */
	static int listCursor;

	static int listOffset;

	/**
	 * Wrapped description of the selected entry, drawn by drawPlainBox and the character panel;
	 * null draws an empty box.
	 */
	static String[] descriptionLines;

	/**
	 * Scratch buffer refilled from the fighter's attack, defense, agility and luck on every draw
	 * that shows them.
	 */
	static short[] statValues = new short[4];

	static byte statIconSize = 7;

	static byte statIconFrame = 1;

	static int sidebarWidth = 104;

	static int sidebarHeight = 65;

	/**
	 * Rows of the current list. Each entry indexes itemVector, fighter.skills or
	 * GameMain.achievements depending on the screen, and -1 marks the unequip row drawn by
	 * drawItemRow.
	 */
	static short[] itemIndexes;

	static Vector itemVector;

	/**
	 * Colored character rows for the task box and the talent description, filled by
	 * parseColoredText; hintLines[0] == null hides the task text.
	 */
	static char[][] hintLines = new char[2][];

	static byte lineHeightHint = 8;

	static char[][] achievementLines = new char[2][];

	/**
	 * Size of the party pick panel drawn by drawPartyList; the caller centres it with left + 88 -
	 * dialogWidth / 2.
	 */
	static int dialogWidth = 137;

	static int dialogHeight = 110;

	static int rowStep = 32;

	static final byte tabMain = 0;

	static final byte tabEquipList = 1;

	static final byte tabFormation = 2;

	static final byte tabItems2 = 3;

	static final byte tabEquip = 4;

	static final byte tabTreasure = 5;

	static int colorAccent = 4727552;

	static int colorFrame = 11379076;

	static int textFlags = 0;

	static int colorText = 12944203;

	static final byte maxLevel = 20;

	static final byte maxItems = 20;

	static final byte flagA = 1;

	/**
	 * scrollTimer and scrollPos drive the automatic scrolling of drawScrollableList and
	 * drawScrollableChars: the timer counts 20 frames down, then the text moves up one pixel per
	 * frame. Both helpers share them, and pressing a key resets them.
	 */
	static byte scrollTimer;

	static int scrollPos;

	/**
	 * barWidth is the scrollbar's width and its inset from the right edge; barHeight is the thumb
	 * height subtracted from the track when positioning the thumb.
	 */
	static byte barWidth = 9;

	static byte barHeight = 9;

	static final byte pageTabA = 0;

	static final byte pageTabB = 1;

	static final byte pageTabC = 2;

	static final byte pageTabD = 3;

	static final byte pageTabE = 4;

	static final byte pageTabF = 5;

	static String[] helpTexts;

	static String[] aboutTexts;

	/**
	 * Set to 1 or -1 by the help, about and upload key handlers and applied every frame by
	 * drawScrollText as 5 pixels of movement, until clearScroll sets it back to 0.
	 */
	static byte scrollDirection = 0;

	static byte optionA = 1;

	static byte optionB = 2;

	static byte optionC = 1;

	static byte iconSize = 12;

	static byte[] slotFlags = { 1 };

	static byte slotLevelA = 4;

	static byte slotLevelB = 2;

	static byte defaultLevel = 29;

	static byte statIconType = 4;

	static byte smallIconType = 2;

	static byte barStyle = 1;

	static byte barStyleB = 2;

	static byte[] flashColors = { 0, 1, 2, 1 };

	/**
	 * Subtracted twice from a bar's width before drawBar scales the fill; at 0 the fill spans the
	 * full width.
	 */
	static byte shadowOffset = 0;

	static byte shadowOffsetB = 0;

	static byte iconAnimType = 3;

	static byte iconAnimSpeed = 1;

	static byte iconFrameId = 1;

	static byte iconFrameAlt = 3;

	static int scrollStep = 20;

	static int listStartY = 42;

	static int listEndY = 46;

	static int columnCount = 4;

	static final byte maxColumns = 5;

	static int panelTop = 68;

	/**
	 * buyQuantity, totalPrice, unitPrice and maxQuantity are shared by the buy and sell quantity
	 * dialogs; the handlers keep 1 <= buyQuantity <= maxQuantity and recompute totalPrice as
	 * unitPrice * buyQuantity.
	 */
	static int buyQuantity;

	static int totalPrice;

	static int unitPrice;

	static int maxQuantity;

	/**
	 * range holds {cursor, offset, count, rows}. A cursor at or past count is pulled back to the
	 * last row, and an offset that would show rows past the end is pulled back to the last full
	 * page. For example {6, 3, 5, 5} becomes {4, 0, 5, 5}; an empty list (count 0) gives {0, 0}.
	 */
	public static void clampRange(int[] range) {
		if (range[0] >= range[2]) {
			range[0] = Math.max(0, range[2] - 1);
		}
		if (range[1] + range[3] > range[2]) {
			range[1] = Math.max(0, range[2] - range[3]);
		}
	}

	/**
	 * The menu panel is h1 = 180 pixels tall. When not sliding, it draws the full panel with caps
	 * top and bottom, the cursor at selectedRow and one icon per row. When sliding, the panel
	 * grows from its centre by 2 * slideOffset.
	 */
	static void drawGameMenu() {
		int h1 = 180;
		int left = TileMap.cameraX + originX - 6;
		int top = TileMap.cameraY + originY - 20;
		int off = 58;
		int oy = 110 - h1 / 2;
		if (!slideInActive) {
			ImageRenderer.queueRect(left + off + 6, top + oy + 20, 60, h1,
					true, (byte) 0, 5530256, 10000);
			ImageRenderer.queueRect(left + off + 6 + 1, top + oy + 20 + 1, 58,
					h1 - 2, true, (byte) 0, 14997171, 10000);
			ImageRenderer.queueImage(11, 49, left + off, top + oy, (byte) 0,
					(byte) 0, 10000);
			ImageRenderer.queueImage(11, 49, left + off, top + oy + 20 + h1,
					(byte) 0, (byte) 2, 10000);
			ImageRenderer.queueImage(11, 8, left + off + 12 + 11 - 10, top + oy
					+ 7 + 20 + selectedRow * rowSpacing, (byte) 0, (byte) 0, 10000);
			for (int row = 0; row < menuIconIds.length; row++) {
				ImageRenderer.queueImageGrid(11, 2, left + off + 6 + 11, top + oy
						+ 7 + 20 + row * rowSpacing, optionC, iconSize, 0,
						menuIconIds[row], (byte) 0, (byte) 0, 10000);
			}
		}
		if (slideInActive) {
			ImageRenderer.queueImage(11, 49, left + off, top + oy + h1 / 2
					- slideOffset + 10, (byte) 0, (byte) 0, 10000);
			ImageRenderer.queueRect(left + off + 6, top + oy + 20 + h1 / 2
					- slideOffset + 10, 60, slideOffset * 2, true,
					(byte) 0, 5530256, 10000);
			ImageRenderer.queueRect(left + off + 6 + 1, top + oy + 20 + h1 / 2
					- slideOffset + 10 + 1, 58,
					slideOffset * 2 - 2, true, (byte) 0, 14997171, 10000);
			ImageRenderer.queueImage(11, 49, left + off, top + oy + h1 / 2
					+ slideOffset + 10, (byte) 0, (byte) 2, 10000);

			// slideOffset runs 0, 20, 40, 60, 80, 100; the frame drawn at 100 (a 200 pixel panel)
			// is the last, because 100 is not below h1 / 2 = 90, so the slide then ends and the
			// offset resets.
			if (slideOffset < h1 / 2) {
				slideOffset += 20;
			} else {
				slideInActive = false;
				slideOffset = 0;
			}
		}
	}

	/**
	 * The prompt text is centred at left + 88, half of the 176 pixel frame width, a pattern every
	 * screen here uses.
	 */
	static void drawReturnPrompt() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawFrame(left, top, 10000);
		ImageRenderer.queueText("是否返回主菜单?", left + 88, top + 110 - 10,
				(byte) 3, 0, 10000);
		drawSoftKeys(0, 1);
	}

	/**
	 * Only the two soft-key codes act: -7 switches to state 29, -6 schedules scene 5 followed by
	 * 2; every other key is ignored.
	 */
	static void handleReturnPromptKey(int key) {
		switch (key) {
		case -7:
			MainCanvas.setState((byte) 29);
			break;
		case -6:
			GameMain.scheduleSceneThen((byte) 5, (byte) 2);
			break;
		default:
			break;
		}
	}

	static void drawQuitPrompt() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawFrame(left, top, 10000);
		ImageRenderer.queueText("是否退出游戏?", left + 88, top + 110 - 10,
				(byte) 3, 0, 10000);
		drawSoftKeys(0, 1);
	}

	/**
	 * -7 switches to state 2 and -6 to state 17; other keys do nothing.
	 */
	static void handleQuitPromptKey(int key) {
		switch (key) {
		case -7:
			MainCanvas.setState((byte) 2);
			break;
		case -6:
			MainCanvas.setState((byte) 17);
			break;
		default:
			break;
		}
	}

	/**
	 * Moving down wraps with % count, and moving up adds count first so (0 + 7 - 1) % 7 gives 6
	 * rather than a negative index. Confirm dispatches on selectedRow; each list entry installs
	 * its list with showOptions before switching state, because the next draw reads itemIndexes at
	 * once.
	 */
	static void handleGameMenuKey(int key) {
		int count = menuIconIds.length;
		switch (key) {
		case -2:
			selectedRow = (selectedRow + 1) % count;
			break;
		case -1:
			selectedRow = (selectedRow + count - 1) % count;
			break;
		case -6:
		case -5:
			switch (selectedRow) {
			case 0:
				// The selected member's stats are recalculated before entering state 31, so the
				// panel shows current values.
				GameMain.roles[GameMain.activeRoleIndices[selectedPartyIndex]]
						.recalcStats();
				MainCanvas.setState((byte) 31);
				break;
			case 1:
				subTabIndex = 0;
				// The bag opens on sub-tab 0, whose item kind comes from tabOrder[0].
				showOptions(GameMain.bagItems, GameMain.findItemsOfKind(
						tabOrder[subTabIndex]), true);
				descriptionLines = null;
				updateSelectedText();
				MainCanvas.setState((byte) 32);
				break;
			case 2:
				showOptions(
						null,
						GameMain.findRoleSlots(GameMain.roles[GameMain.activeRoleIndices[selectedPartyIndex]]),
						true);
				descriptionLines = null;
				updateSkillDetail(GameMain.roles[GameMain.activeRoleIndices[selectedPartyIndex]]);
				MainCanvas.setState((byte) 33);
				break;
			case 3:
				resetSelection();
				// The talent screen opens at cell (0, 0) in party mode; updateTalentInfo fills the
				// name, requirement text and level for that cell.
				updateTalentInfo();
				isDetailMode = false;
				MainCanvas.setState((byte) 39);
				break;
			case 4:
				taskTabIndex = 0;
				// The task log opens on tab 0, and updateSelectedTask fills hintLines for its
				// first row.
				showOptions(TaskLog.tasks, TaskLog.listFor(taskTabIndex),
						true);
				descriptionLines = null;
				updateSelectedTask();
				MainCanvas.setState((byte) 30);
				break;
			case 5:
				// subTabIndex is kept from the last visit, so the achievement list reopens on the
				// previous filter.
				showOptions(GameMain.bagItems, GameMain.findAchievementsOfType(subTabIndex), true);
				descriptionLines = null;
				updateSelectedAchievement();
				MainCanvas.setState((byte) 42);
				break;
			case 6:
				systemMenuIndex = 0;
				MainCanvas.setState((byte) 29);
				break;
			default:
				break;
			}
			break;
		case -7:
			GameMain.scheduleSceneThen((byte) 10, (byte) 7);
			break;
		}
	}

	/**
	 * Each mall entry is a 158 pixel bar at tabSpacing (25) pixel steps. The selected bar gets two
	 * 80 pixel halves, the second mirrored, laid over its ends, and its label is drawn in
	 * highlightColor.
	 */
	static void drawMallScreen() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawFrame(left, top, 10000);
		int w1 = 158;
		int x1 = left + 88 - w1 / 2;
		int y1 = top + 30;
		for (int i = 0; i < menuItems.length; i++) {
			drawPanelEdges(11, 19, x1, y1 + tabSpacing * i, w1, 20, 10000);
			if (i == menuIndex) {
				ImageRenderer.queueImageSized(11, 19, x1, y1 + tabSpacing * i,
						0, 0, 80, 20, (byte) 0, (byte) 0, 10000);
				ImageRenderer.queueImageSized(11, 19, x1 + (w1 - 80), y1
						+ tabSpacing * i, 0, 0, 80, 20, (byte) 0, (byte) 1,
						10000);
			}
			ImageRenderer.queueText(menuItems[i], left + 88, y1 + 10 + tabSpacing
					* i - 1, (byte) 4, (i == menuIndex) ? highlightColor : 0,
					10000);
		}
		drawSoftKeys(0, 1);
	}

	/**
	 * Confirm is refused with a message whenever SmsPayment.sentCounts[0] is non-zero. Otherwise,
	 * entry 0 buys levels only if some party member is below level 99, entry 1 buys money only
	 * while GameMain.money is below 999999, and entry 2 needs Config.switches[23] on and
	 * SmsPayment.sentCounts[3] non-zero, otherwise it reports the item as already bought.
	 */
	static void handleMallKey(int key) {
		int count = menuItems.length;
		switch (key) {
		case -2:
			menuIndex = (menuIndex + 1) % count;
			break;
		case -1:
			menuIndex = (menuIndex + count - 1) % count;
			break;
		case -6:
		case -5:
			if (SmsPayment.sentCounts[0] != 0) {
				MainCanvas.showMessages(new String[] { "此功能暂未开启" });
				return;
			}
			switch (menuIndex) {
			case 0: {
				boolean found = false;
				for (byte i = 0; i < GameMain.activeRoleIndices.length; i++) {
					if (GameMain.roles[GameMain.activeRoleIndices[i]].level < 99) {
						found = true;
						break;
					}
				}
				if (found) {
					MainCanvas.instance.cache.selectPayPoint(1);
				} else {
					MainCanvas.showMessages(new String[] { "您的等级已达到上限",
							"无需购买等级" });
				}
				break;
			}
			case 1:
				if (GameMain.money < 999999) {
					MainCanvas.instance.cache.selectPayPoint(2);
					break;
				}
				MainCanvas.showMessages(new String[] { "您的金币已达到上限", "无需购买金币" });
				break;
			case 2:
				if (Config.switches[23] == 0) {
					MainCanvas.showMessages(new String[] { "此功能暂未开启" });
					return;
				}
				if (SmsPayment.sentCounts[3] != 0) {
					MainCanvas.instance.cache.selectPayPoint(3);
				} else {
					MainCanvas.showMessages(new String[] { "您已经购买过此项" });
				}
				break;
			default:
				break;
			}
			break;
		case -7:
			GameMain.scheduleSceneThen((byte) 10, (byte) 7);
			break;
		}
	}

	/**
	 * Draws the selected member's portrait, taken from an 80 pixel wide strip at fighter.face *
	 * 80, then level, HP, MP and experience bars, a 2x2 stat grid, the four equipment slots and a
	 * text box. Switch arrows appear only for a party of more than one.
	 */
	static void drawCharacterPanel() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawFrame(left, top, 10000);
		drawPanelHeader(0, left + 54, top, false);
		BattleUnit fighter = GameMain.roles[GameMain.activeRoleIndices[selectedPartyIndex]];

		ImageRenderer.queueImageSized(11, 28, left + 6, top + 11,
				fighter.face * 80, 0, 80, 70, (byte) 0, (byte) 0, 10000);
		if (GameMain.activeRoleIndices.length > 1) {
			drawArrowPair(left + 3 + 40, top + 45, 40);
		}

		int x3 = left + 82 + 5;
		ImageRenderer.queueImageGrid(11, 13, x3, top + 19, 7, 1, 0, 0,
				(byte) 0, (byte) 0, 10000);
		ImageRenderer.queueNumber(fighter.level, 11, 32, x3 + 36, top + 19
				+ 3, 12, 0, (byte) 0, 10000);
		ImageRenderer.queueImageGrid(11, 36, x3, top + 19 + 15, 1, 3, 0, 0,
				(byte) 0, (byte) 0, 10000);
		drawBar(0, x3 + 16, top + 19 + 15 + 8, 70, 4, fighter.hp, fighter.maxHp);
		ImageRenderer.queueImageGrid(11, 36, x3, top + 19 + 15 + 15, 1, 3, 0,
				1, (byte) 0, (byte) 0, 10000);
		drawBar(1, x3 + 16, top + 19 + 15 + 8 + 15, 70, 4, fighter.mp,
				fighter.maxMp);
		ImageRenderer.queueImageGrid(11, 36, x3, top + 19 + 15 + 30, 1, 3, 0,
				2, (byte) 0, (byte) 0, 10000);
		drawBar(2, x3 + 16, top + 19 + 15 + 8 + 30, 70, 4,
				fighter.exp, fighter.expNext);

		ImageRenderer.queueRoundRect(left + 4, top + 19 + 62, 169,
				30, 2, 2, true, (byte) 0, 9535334, 10000);
		ImageRenderer.queueRoundRect(left + 4 + 1, top + 19 + 62
				+ 1, 167, 28, 2, 2, true, (byte) 0, colorFrame, 10000);

		statValues[0] = fighter.attack;
		statValues[1] = fighter.defense;
		statValues[2] = fighter.agility;
		statValues[3] = (short) fighter.luck;
		// Offsets place the four stats in two columns 80 pixels apart and two rows 14 pixels
		// apart.
		int[][] offA = { { 0, 0 }, { 0, 14 }, { 80, 0 }, { 80, 14 } };
		for (int i = 0; i < 4; i++) {
			ImageRenderer.queueImageGrid(11, 13, left + 9 + offA[i][0], top
					+ 19 + 62 + 2 + offA[i][1], 7, 1, 1 + i, 0, (byte) 0,
					(byte) 0, 10000);
			ImageRenderer.queueNumber(statValues[i], 11, 32,
					left + 9 + 38 + offA[i][0], top + 19 + 62 + 2
							+ offA[i][1] + 4, 12, 0, (byte) 0, 10000);
		}

		// Slots 0 and 1 sit in the left column and 2 and 3 in the right, 85 pixels apart;
		// handleCharacterKey relies on this layout when it steps by 1 or by 2.
		int[][] offB = { { 0, 0 }, { 0, 22 }, { 85, 0 }, { 85, 22 } };
		for (int i = 0; i < 4; i++) {
			ImageRenderer.queueImageGrid(11, 15, left + 4 + offB[i][0], top
					+ 19 + 62 + 30 + offB[i][1] + 2, 4, 1, i, 0, (byte) 0,
					(byte) 0, 10000);
			ImageRenderer.queueImageSized(11, 19, left + 4 + offB[i][0] + 20,
					top + 19 + 62 + 30 + offB[i][1] + 1, 17, 20, 63, 20,
					(byte) 0, (byte) 1, 10000);
			// The slot highlight is drawn only in detail mode, so party mode shows no slot as
			// chosen.
			if ((isDetailMode) && (i == slotIndex)) {
				ImageRenderer.queueImageSized(11, 19, left + 4
						+ offB[slotIndex][0] + 20, top + 19 + 62 + 30
						+ offB[slotIndex][1] + 1, 0, 0, 63, 20, (byte) 0,
						(byte) 0, 10000);
			}
			if (fighter.equipment[i] != null) {
				Actor item = GameMain.getItemOf(fighter.equipment[i]);
				int color = (isDetailMode) ? (i == slotIndex ? highlightColor : 0) : 0;
				ImageRenderer.queueText(item.name, left + 4 + offB[i][0] + 20
						+ 31, top + 19 + 62 + 30 + offB[i][1] + 3
						+ (20 - MainCanvas.fontHeight) / 2, (byte) 3, color,
						10000);
			}
		}

		// contentY is an absolute y here (top + 155), recomputed every frame.
		contentY = top + 19 + 62 + 30 + 44;
		ImageRenderer.queueRoundRect(left + 4, contentY, 169, 44,
				4, 4, true, (byte) 0, 9535334, 10000);
		ImageRenderer.queueRoundRect(left + 4 + 1, contentY + 1, 167,
				42, 4, 4, true, (byte) 0, colorFrame, 10000);
		if ((descriptionLines != null) && (isDetailMode)) {
			drawScrollableList(descriptionLines, left + 4 + 3, contentY + 1,
					163, 42, textFlags, 10000);
		}
		// Outside detail mode the box shows a key hint; the #B/#A codes mark colored spans, which
		// parseColoredText splits into wrappedLines before drawing.
		if (!isDetailMode) {
			if (GameMain.activeRoleIndices.length > 1) {
				hintText = new String("按#B左右键#A切换人物，按#B确定键#A进行装备");
			} else {
				hintText = new String("按#B确定键#A进行装备");
			}
			parseColoredText(hintText, wrappedLines);
			ImageRenderer.queueCharRowOffset(wrappedLines, left + 4 + 3,
					contentY + 1, MainCanvas.charWidth, 20, 0,
					wrappedLines[0].length, 9, (byte) 0, 10000);
		}
		drawSoftKeys(0, 1);
	}

	/**
	 * In detail mode up and down step through slots 0..3, and left and right add or subtract 2,
	 * jumping between the two columns (slot 1 + 2 gives 3, slot 0 - 2 gives 2). Outside detail
	 * mode, left and right change the party member and up and down do nothing.
	 */
	static void handleCharacterKey(int key) {
		int count = GameMain.activeRoleIndices.length;
		switch (key) {
		case -2:
			if (isDetailMode) {
				slotIndex = (slotIndex + 1) % 4;
				refreshItemText();
			}
			break;
		case -1:
			if (isDetailMode) {
				slotIndex = (slotIndex + 4 - 1) % 4;
				refreshItemText();
			}
			break;
		case -6:
		case -5:
			// The first confirm only enters detail mode. The second opens the equipment list,
			// filtered by the equip type the role allows in this slot, with the panel flagged to
			// show (isEquipPanel, animFrame 0), and switches to state 38.
			if (!isDetailMode) {
				isDetailMode = true;
				refreshItemText();
			} else {
				showOptions(
						GameMain.bagItems,
						GameMain.findItemsByEquipType(PakLoader.roleEquipTypes[GameMain.activeRoleIndices[selectedPartyIndex]][slotIndex]),
						true);
				updateSelectedText();
				animFrame = 0;
				isEquipPanel = true;
				MainCanvas.setState((byte) 38);
			}
			break;
		// Backing out leaves detail mode first and returns to state 3 only on a second press.
		case -7:
			if (isDetailMode) {
				isDetailMode = false;
			} else {
				MainCanvas.setState((byte) 3);
			}
			break;
		case -4:
			if (!isDetailMode) {
				selectedPartyIndex = (selectedPartyIndex + 1) % count;
			} else {
				slotIndex = (slotIndex + 2) % 4;
				refreshItemText();
			}
			break;
		case -3:
			if (!isDetailMode) {
				selectedPartyIndex = (selectedPartyIndex + count - 1) % count;
			} else {
				slotIndex = (slotIndex + 4 - 2) % 4;
				refreshItemText();
			}
			break;
		}
	}

	/**
	 * Here contentY (152) is an offset added to top, unlike the character panel, where it is
	 * absolute.
	 */
	static void drawBagScreen() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawFrame(left, top, 10000);
		drawPanelHeader(1, left + 54, top, false);
		drawTabStrip(subTabIds, subTabIndex, left, top + 19, 0);
		int x4 = left + 4;
		drawListFrame(x4, top + 21 + 17 + 2, 6, 3, 2, 5, 0);
		contentY = 152;
		drawPlainBox(x4 + 2, top + contentY + 4, 164, 44);
		drawSoftKeys(0, 1);
		drawFooter();
	}

	/**
	 * The left and right keys cycle the sub-tabs and rebuild the list from GameMain.bagItems with
	 * a fresh cursor.
	 */
	static void handleBagKey(int key) {
		int count = itemIndexes.length;
		switch (key) {
		case -4:
			subTabIndex = (subTabIndex + 1) % subTabIds.length;
			showOptions(GameMain.bagItems, GameMain.findItemsOfKind(tabOrder[subTabIndex]), true);
			updateSelectedText();
			break;
		case -3:
			subTabIndex = (subTabIndex + subTabIds.length - 1)
					% subTabIds.length;
			showOptions(GameMain.bagItems, GameMain.findItemsOfKind(tabOrder[subTabIndex]), true);
			updateSelectedText();
			break;
		// Five rows are visible. With 8 items, cursor 4 and offset 0, moving down gives cursor 5,
		// which is not below 0 + 5, so the offset becomes 1 and the window scrolls by one row.
		case -2:
			if (listCursor < count - 1) {
				listCursor++;
			}
			if (listCursor >= listOffset + 5) {
				listOffset = listCursor - 5 + 1;
			}
			updateSelectedText();
			break;
		case -1:
			if (listCursor > 0) {
				listCursor--;
			}
			if (listCursor < listOffset) {
				listOffset = listCursor;
			}
			updateSelectedText();
			break;
		case -6:
		case -5:
			// Confirm goes to state 37 only when the current tab has at least one item.
			if (count > 0) {
				MainCanvas.setState((byte) 37);
			}
			break;
		case -7:
			MainCanvas.setState((byte) 3);
			break;
		}
	}

	/**
	 * Rows marked -1 (the unequip row) and empty lists clear the description instead of reading
	 * itemVector.
	 */
	static void updateSelectedText() {
		if ((itemIndexes.length > 0) && (itemIndexes[listCursor] >= 0)) {
			descriptionLines = describeEntry((short[]) itemVector
					.elementAt(itemIndexes[listCursor]));
		} else {
			descriptionLines = null;
		}
	}

	/**
	 * loadSkillToRole must run first: it loads the chosen skill into fighter.skill, which
	 * describeSpell then reads. Here itemIndexes indexes fighter.skills.
	 */
	static void updateSkillDetail(BattleUnit fighter) {
		if (itemIndexes.length > 0) {
			GameMain.loadSkillToRole(fighter, fighter.skills[itemIndexes[listCursor]], false);
			descriptionLines = describeSpell(fighter.skill);
		} else {
			descriptionLines = null;
		}
	}

	static void updateSelectedTask() {
		if (itemIndexes.length > 0) {
			showTaskText((short[]) itemVector.elementAt(itemIndexes[listCursor]));
		} else {
			hintLines[0] = null;
			hintLines[1] = null;
		}
	}

	/**
	 * On this screen itemIndexes holds indexes into GameMain.achievements, so the description
	 * comes straight from that table.
	 */
	private static void updateSelectedAchievement() {
		if (itemIndexes.length > 0) {
			parseColoredText(GameMain.achievements[itemIndexes[listCursor]].description,
					achievementLines);
		} else {
			achievementLines[0] = null;
			achievementLines[1] = null;
		}
	}

	/**
	 * entry[1] packs a kind and a table index, split by GameMain.unpackKind and unpackIndex. Kind
	 * 0 reads GameMain.items, kind 1 reads GameMain.equipments, and any other kind gives null,
	 * which leaves the description box empty.
	 */
	static String[] describeEntry(short[] entry) {
		byte kind = GameMain.unpackKind(entry[1]);
		short index = GameMain.unpackIndex(entry[1]);
		switch (kind) {
		case 0:
			return describeUsableItem(GameMain.items[index]);
		case 1:
			return describeEquipment(GameMain.equipments[index]);
		}
		return null;
	}

	/**
	 * The description is built as scope + effect + value, for example "全体" + "恢复" + "30%的体力", and
	 * then wrapped to textWrapWidth characters per line.
	 */
	private static String[] describeUsableItem(Monster item) {
		return MainCanvas.splitText(itemScopeText(item) + itemEffectText(item)
				+ itemValueText(item), textWrapWidth);
	}

	/**
	 * Kinds 0, 1 and 2 share one restore wording; each kind's amount comes from itemValueText.
	 */
	private static String itemEffectText(Monster item) {
		switch (item.effectKind) {
		case 0:
		case 1:
		case 2:
			return "恢复";
		case 3:
			return "解除";
		case 4:
			return "复活并恢复";
		case 5:
			return "永久增加";
		case 6:
			return "有效时间内不会被敌人追赶";
		case 7:
			return "脱离战斗,头领战不能逃跑";
		case 8:
			return "回到绑定的地点";
		case 10:
			return "增加2点天赋点";
		case 11:
			return "战斗中可以施放";
		}
		return null;
	}

	/**
	 * Returns the whole-party prefix only for the restore kinds 0..2 with targetMode 3, the same
	 * targetMode that handleUseMenuKey turns into targetIndex -1.
	 */
	private static String itemScopeText(Monster item) {
		if ((item.effectKind != 0 && item.effectKind != 1 && item.effectKind != 2)
				|| (item.targetMode != 3)) {
			return "";
		}
		return "全体";
	}

	/**
	 * For kinds 0 and 1, percent and flatValue each appear only when positive, with "+" between
	 * them when both do: percent 30 and flat 50 give "30%+50的体力", percent 0 and flat 50 give
	 * "50的体力". For kind 5, percent picks the stat name from statLabel and flatValue is the amount.
	 */
	private static String itemValueText(Monster item) {
		short percent = item.percent;
		short flatValue = item.flatValue;
		switch (item.effectKind) {
		case 0:
		case 1:
			return ((percent > 0) ? percent + "%" + ((flatValue > 0) ? "+" : "")
					: "") + ((flatValue > 0) ? flatValue + "" : "") + "的"
					+ ((item.effectKind == 0) ? "体力" : "内力");
		case 2:
			return percent + "%的体力和" + flatValue + "%的内力";
		case 3:
			return (percent == 1) ? "毒状态,恢复1%体力" : "全部不良状态,恢复2%体力";
		case 4:
			return percent + "%的体力";
		case 5:
			return flatValue + "点" + statLabel(percent);
		case 11:
			return GameMain.skills[item.actionId].name;
		case 7:
			return "";
		case 10:
			return "";
		}
		return null;
	}

	/**
	 * Returns an empty string for an index outside the seven labels, so a bad stat index prints
	 * only the number.
	 */
	private static String statLabel(int index) {
		String[] labels = { "攻击", "防御", "等级", "魔防", "体力上限", "内力上限", "怒气上限" };
		if ((index >= 0) && (index < labels.length)) {
			return labels[index];
		}
		return "";
	}

	/**
	 * The required level always comes first. The attack and defense line follows only when
	 * non-empty, then one line per statBonuses entry; an entry with an unknown name index still
	 * adds an empty line.
	 */
	static String[] describeEquipment(Fighter equipment) {
		Vector list = new Vector();
		list.addElement("等级：" + equipment.requiredLevel);
		String bonus = equipBonusText(equipment);
		if (!bonus.equals("")) {
			list.addElement(bonus);
		}
		if (equipment.statBonuses != null) {
			for (int i = 0; i < equipment.statBonuses.length; i++) {
				list.addElement(gemBonusText(equipment.statBonuses[i]));
			}
		}
		String[] result = new String[list.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((String) list.elementAt(i));
		}
		return result;
	}

	/**
	 * Each non-zero bonus adds a label, its value and a trailing space; both zero gives "", which
	 * describeEquipment skips.
	 */
	private static String equipBonusText(Fighter equipment) {
		String text = "";
		if (equipment.attackBonus != 0) {
			text = text + "攻+" + equipment.attackBonus + " ";
		}
		if (equipment.defenseBonus != 0) {
			text = text + "防+" + equipment.defenseBonus + " ";
		}
		return text;
	}

	/**
	 * bonus holds {name index, percent value, flat value}; each value is appended only when
	 * non-zero, so {3, 5, 0} gives "暴击+5%". A name index out of range gives "".
	 */
	private static String gemBonusText(short[] bonus) {
		String[] names = { "体力+", "内力+", "怒气上限增加", "暴击+", "闪避+", "抗性增加", "连击率增加",
				"反击率增加", "吸血率增加", "物免率增加", "魔免率增加", "体力回复率增加", "内力回复率增加",
				"怒气回复率增加", "所有伤害提高", "获得怒气增加", "施放技能消耗减少", "逃跑成功率提高" };
		if ((bonus[0] >= 0) && (bonus[0] < names.length)) {
			return names[bonus[0]]
					+ ((bonus[1] == 0) ? "" : bonus[1] + "%")
					+ ((bonus[2] == 0) ? "" : bonus[2] + "");
		}
		return "";
	}

	/**
	 * A skill with no description gives null, which hides the text box. Otherwise the description,
	 * effect and cost are joined with commas and wrapped.
	 */
	static String[] describeSpell(ItemData skill) {
		if (skill.description == null) {
			return null;
		}
		return MainCanvas.splitText(skill.description + "," + spellEffectText2(skill) + ","
				+ spellCostText(skill), textWrapWidth);
	}

	/**
	 * The power percent is labelled as damage except for typeId 3. A status effect adds chance,
	 * status name, duration and statusValue multiplied by skillLevel: value 5 at skill level 3
	 * shows 15%.
	 */
	static String spellEffectText2(ItemData skill) {
		String text = "";
		if (skill.power > 0) {
			text = skill.power + "%";
			if (skill.typeId != 3) {
				text = text + "伤害";
			}
		}
		if (skill.statusType > 0) {
			text = text + skill.statusChance + "%" + "附加" + buffLabel(skill.statusType) + "状态," + "持续"
					+ skill.statusRounds + "回合," + "效果" + skill.statusValue * skill.skillLevel + "%";
		}
		return text;
	}

	/**
	 * Status types not listed give an empty name.
	 */
	static String buffLabel(byte type) {
		switch (type) {
		case 4:
			return "攻击增加";
		case 6:
			return "防御增加";
		case 12:
			return "暴击增加";
		case 13:
			return "反击增加";
		case 14:
			return "连击增加";
		}
		return "";
	}

	/**
	 * A zero MP cost leaves only the prefix.
	 */
	private static String spellCostText(ItemData skill) {
		String text = "消耗";
		if (skill.mpCost != 0) {
			text = text + skill.mpCost + "点内力";
		}
		return text;
	}

	/**
	 * entry[1] selects the task's row in TaskLog.itemTable: column 1 is the text parsed here and
	 * column 0 the title drawTaskRow shows.
	 */
	static void showTaskText(short[] entry) {
		parseColoredText(TaskLog.itemTable[entry[1]][1], hintLines);
	}

	/**
	 * The bag screen is drawn underneath, so the party pick panel appears over the item list.
	 */
	static void drawItemTarget() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawBagScreen();
		drawPartyList(left + 88 - dialogWidth / 2, top + 48, targetIndex);
	}

	/**
	 * Up and down move between members only when a single target is chosen; a whole-party item
	 * keeps targetIndex at -1.
	 */
	static void handleItemTargetKey(int key) {
		int count = GameMain.activeRoleIndices.length;
		switch (key) {
		case -2:
			if ((targetIndex >= 0) && (targetIndex < count - 1)) {
				targetIndex++;
			}
			break;
		case -1:
			if (targetIndex > 0) {
				targetIndex--;
			}
			break;
		case -6:
		case -5: {
			short[] entry = (short[]) itemVector.elementAt(itemIndexes[listCursor]);
			boolean ok = false;
			// applyItemEffect is called before || ok so that every member gets the effect; written
			// the other way round, the first success would skip the rest of the party.
			if (targetIndex == -1) {
				for (int i = 0; i < count; i++) {
					ok = GameMain
							.applyItemEffect(
									entry,
									GameMain.roles[GameMain.activeRoleIndices[i]]) || ok;
				}
			} else {
				ok = GameMain
						.applyItemEffect(
								entry,
								GameMain.roles[GameMain.activeRoleIndices[targetIndex]]);
			}
			// A use that changes nothing consumes no item. After a use, the count goes up, one
			// item is removed and the list is rebuilt with reset false so clampRange keeps the
			// cursor valid. When reduceItem returns true, the screen also goes back to state 32;
			// otherwise it stays open for another use.
			if (ok) {
				GameMain.itemsUsed += 1;
				if (GameMain.reduceItem(itemIndexes[listCursor], 1)) {
					showOptions(GameMain.bagItems,
							GameMain.findItemsOfKind(tabOrder[subTabIndex]), false);
					updateSelectedText();
					recalcTargetStats();
					MainCanvas.setState((byte) 32);
					break;
				}
				showOptions(GameMain.bagItems,
						GameMain.findItemsOfKind(tabOrder[subTabIndex]), false);
				updateSelectedText();
				recalcTargetStats();
			}
			break;
		}
		case -7:
			MainCanvas.setState((byte) 32);
			break;
		}
	}

	// Recalculates the chosen target, or every party member when the item targets the whole party.
	private static void recalcTargetStats() {
		if (targetIndex == -1) {
			for (int i = 0; i < GameMain.activeRoleIndices.length; i++) {
				GameMain.roles[GameMain.activeRoleIndices[i]].recalcStats();
			}
		} else {
			GameMain.roles[GameMain.activeRoleIndices[targetIndex]].recalcStats();
		}
	}

	/**
	 * Before an upload, the score line is the number of achievement flags above 0. Afterwards,
	 * MainCanvas.uploadStatus chooses the message: 0 and 2 show failure texts, and 1 shows the
	 * server's result line.
	 */
	public static void drawUploadScreen() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		int w1 = 138;
		int h1 = 182;
		int x1 = left + 88 - w1 / 2;
		int y1 = top + 21;
		drawFrame(left, top, 10000);
		if (!uploadFinished) {
			String[] lines = { "你获得的积分为", "", "上传积分即可保存至社区并与其他QQ玩家分享！", "是否免费上传？" };
			int count = 0;
			for (int i = 0; i < GameMain.achievementFlags.length; i++) {
				if (GameMain.achievementFlags[i] > 0) {
					count++;
				}
			}
			lines[1] = count + "";
			drawScrollText(lines, x1, y1, w1, h1, lineSpacing, 10000);
		} else if (MainCanvas.uploadStatus == 0) {
			ImageRenderer.queueText("连接超时", left + 88, top + 110 - 10, (byte) 3,
					16777215, 10000);
		} else if (MainCanvas.uploadStatus == 2) {
			ImageRenderer.queueText("上传失败", left + 88, top + 110 - 10, (byte) 3,
					16777215, 10000);
		} else if (MainCanvas.uploadStatus == 1) {
			drawScrollText(new String[] {
					(MainCanvas.uploadResult != null) ? MainCanvas.uploadResult
							: "", "是否进入QQ社区？" }, x1, y1, w1, h1,
					lineSpacing, 10000);
		}
		drawSoftKeys(0, 1);
	}

	public static void drawPlainDialog() {
		drawFrame(TileMap.cameraX + originX, TileMap.cameraY + originY, 10000);
		drawSoftKeys(0, 1);
	}

	/**
	 * Up and down only set scrollDirection for drawScrollText. The first -6 requests the upload
	 * with the achievement count. Once uploadFinished is true, -6 and -7 both return to the
	 * previous state and clear the flag so the next visit starts over.
	 */
	public static void handleUploadKey(int key) {
		switch (key) {
		case -2:
			scrollDirection = 1;
			break;
		case -1:
			scrollDirection = -1;
			break;
		case -6:
			if (!uploadFinished) {
				int count = 0;
				for (int i = 0; i < GameMain.achievementFlags.length; i++) {
					if (GameMain.achievementFlags[i] > 0) {
						count++;
					}
				}
				MainCanvas.requestScoreUpload(count, "");
			} else {
				MainCanvas.instance.uploader.a(1, 10);
				MainCanvas.setState(MainCanvas.prevState);
				uploadFinished = false;
			}
			break;
		case -7:
			MainCanvas.setState(MainCanvas.prevState);
			uploadFinished = false;
			break;
		}
	}

	/**
	 * The same equipment is shown as on the character panel, but with a portrait, a stat grid and
	 * a vertical slot list; contentY (170) is added to top here.
	 */
	static void drawEquipScreen() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawFrame(left, top, 10000);
		drawPanelHeader(7, left + 115, top + 13, false);
		BattleUnit fighter = GameMain.roles[GameMain.activeRoleIndices[selectedPartyIndex]];

		drawPortrait(left + 12, top + 25, fighter.face, fighter.level, 1);
		drawStatGrid(fighter, left + 60, top + 39 + 7, 55, 15, 25, 1);
		if (GameMain.activeRoleIndices.length > 1) {
			drawArrowPair(left + 15 + 20 - 6, top + 40, 25);
		}
		drawEquipSlots(fighter, slotIndex, left + 88 - 80 + 3, top + 83);

		int x3 = left + 9;
		contentY = 170;
		drawPlainBox(x3, top + contentY, 158, 44);
		drawSoftKeys(0, 1);
	}

	/**
	 * Slots form a single column here, so up and down wrap through 0..3. Changing party member
	 * resets the slot to 0 so the description follows the new member's first slot.
	 */
	static void handleEquipScreenKey(int key) {
		int count = GameMain.activeRoleIndices.length;
		switch (key) {
		case -2:
			slotIndex = (slotIndex + 1) % 4;
			refreshItemText();
			break;
		case -1:
			slotIndex = (slotIndex + 4 - 1) % 4;
			refreshItemText();
			break;
		case -4:
			selectedPartyIndex = (selectedPartyIndex + 1) % count;
			slotIndex = 0;
			refreshItemText();
			break;
		case -3:
			selectedPartyIndex = (selectedPartyIndex + count - 1) % count;
			slotIndex = 0;
			refreshItemText();
			break;
		case -6:
		case -5:
			showOptions(
					GameMain.bagItems,
					GameMain.findItemsByEquipType(PakLoader.roleEquipTypes[GameMain.activeRoleIndices[selectedPartyIndex]][slotIndex]),
					true);
			updateSelectedText();
			animFrame = 0;
			isEquipPanel = true;
			MainCanvas.setState((byte) 38);
			break;
		case -7:
			MainCanvas.setState((byte) 3);
			break;
		}
	}

	/**
	 * An empty slot clears the description rather than passing null to describeEntry.
	 */
	private static void refreshItemText() {
		short[] entry = GameMain.roles[GameMain.activeRoleIndices[selectedPartyIndex]].equipment[slotIndex];
		if (entry == null) {
			descriptionLines = null;
		} else {
			descriptionLines = describeEntry(entry);
		}
	}

	/**
	 * The character panel is redrawn under the list every frame. The list sits at left while
	 * isEquipPanel is true and at left - 176 once it is cleared. That hidden position always meets
	 * x0 + 160 < left, so the frame after the list is closed switches back to state 31 and
	 * refreshes the slot text.
	 */
	static void drawEquipPanel() {
		drawCharacterPanel();
		int left = TileMap.cameraX + originX + 8 - 4;
		int top = TileMap.cameraY + originY + 60;
		int x0;
		if (isEquipPanel) {
			x0 = left;
		} else {
			x0 = left - 176;
		}
		// The clip keeps the four-row list inside the panel area, and it is reset to the whole
		// screen straight after, because later draws rely on an unclipped screen.
		ImageRenderer.queueClip(left, top, 176, panelHeight, 10000);
		drawListFrame(x0, top, 6, 3, 2, 4, 0);
		ImageRenderer.queueClip(TileMap.cameraX, TileMap.cameraY,
				TileMap.screenWidth, TileMap.screenHeight, 10000);
		if ((!isEquipPanel) && (x0 + 160 < left)) {
			MainCanvas.setState((byte) 31);
			refreshItemText();
		}
		animFrame++;
	}

	/**
	 * Four rows are visible here, so scrolling uses 4 instead of 5.
	 */
	static void handleEquipKey(int key) {
		int count = itemIndexes.length;
		switch (key) {
		case -2:
			if (listCursor < count - 1) {
				listCursor++;
			}
			if (listCursor >= listOffset + 4) {
				listOffset = listCursor - 4 + 1;
			}
			updateSelectedText();
			break;
		case -1:
			if (listCursor > 0) {
				listCursor--;
			}
			if (listCursor < listOffset) {
				listOffset = listCursor;
			}
			updateSelectedText();
			break;
		case -6:
		case -5: {
			BattleUnit fighter = GameMain.roles[GameMain.activeRoleIndices[selectedPartyIndex]];
			// This handler treats row 0 as the unequip row. Choosing it empties the slot and
			// closes the list, and the stats are recalculated.
			if (listCursor == 0) {
				GameMain.unequipSlot(fighter, slotIndex);
				animFrame = 0;
				isEquipPanel = false;
				fighter.recalcStats();
			} else {
				byte roleLevel = fighter.level;
				short kind = GameMain
						.unpackIndex(((short[]) GameMain.bagItems
								.elementAt(itemIndexes[listCursor]))[1]);
				// The item's required level is read from GameMain.equipments via the packed index
				// in the bag entry, and a lower fighter level blocks equipping with a message.
				if (roleLevel < GameMain.equipments[kind].requiredLevel) {
					MainCanvas.showMessages(new String[] { "等级不够无法装备" });
				} else {
					GameMain.equipFromBag(fighter, slotIndex,
							itemIndexes[listCursor]);
					fighter.recalcStats();
					animFrame = 0;
					isEquipPanel = false;
					// The list is rebuilt without resetting the cursor, because equipping changes
					// the bag contents.
					showOptions(
							GameMain.bagItems,
							GameMain.findItemsByEquipType(PakLoader.roleEquipTypes[GameMain.activeRoleIndices[selectedPartyIndex]][slotIndex]),
							false);
				}
			}
			break;
		}
		case -7:
			animFrame = 0;
			isEquipPanel = false;
			break;
		}
	}

	public static void resetSelection() {
		talentCol = 0;
		talentRow = 0;
	}

	/**
	 * The talent id comes from roleTalents indexed by the member's face, then the row and column.
	 * The requirement text is parsed into hintLines for the detail box, and the current level is
	 * read from skillLevels.
	 */
	public static void updateTalentInfo() {
		selectedTalentId = GameMain.roleTalents[GameMain.roles[GameMain.activeRoleIndices[selectedPartyIndex]].face][talentRow][talentCol];
		selectedTalentName = GameMain.talentTable[selectedTalentId].name;
		requiredLevel = GameMain.talentTable[selectedTalentId].levelReq;
		requirementText = new StringBuffer().append("需要等级").append(requiredLevel)
				.append(",").append(GameMain.talentTable[selectedTalentId].description)
				.toString();
		parseColoredText(requirementText, hintLines);
		selectedTalentLevel = (short) talentLevel(GameMain.roles[GameMain.activeRoleIndices[selectedPartyIndex]],
				talentRow, talentCol);
	}

	/**
	 * Party tabs split the 176 pixel width evenly: with 3 members each tab is 58 pixels wide. The
	 * selected tab gets the palette rows that cycle with globalTick.
	 */
	static void drawTalentScreen() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawFrame(left, top, 10000);
		drawPanelHeader(3, left + 54, top, false);
		int cw = 176 / GameMain.activeRoleIndices.length;
		ImageRenderer.queueRect(left, top + 19 - 2, 175, 21, false, (byte) 0,
				6635273, 10000);
		ImageRenderer.queueRect(left, top + 19 - 1, 175, 19, false, (byte) 0,
				13413416, 10000);
		for (int i = 0; i < GameMain.activeRoleIndices.length; i++) {
			ImageRenderer.queueImageFromBytes(11, 16, left + cw * i, top + 19,
					slotColorPalette[4], (byte) 0, (byte) 0, 10000);
			ImageRenderer.queueImageFromBytes(11, 16, left + cw * i + cw,
					top + 19, slotColorPalette[4], (byte) 6, (byte) 1, 10000);
			if (i == selectedPartyIndex) {
				ImageRenderer.queueImageFromBytes(11, 16, left + cw * i,
						top + 19, slotColorPalette[MainCanvas.globalTick % 4],
						(byte) 0, (byte) 0, 10000);
				ImageRenderer.queueImageFromBytes(11, 16, left + cw * i + cw,
						top + 19, slotColorPalette[MainCanvas.globalTick % 4],
						(byte) 6, (byte) 1, 10000);
			}
			ImageRenderer.queueImageGrid(11, 18, left + i * cw + (cw - 32) / 2,
					top + 19 + 2, 3, 2, GameMain.activeRoleIndices[i],
					(i == selectedPartyIndex ? 1 : 0), (byte) 0, (byte) 0,
					10000);
		}
		BattleUnit fighter = GameMain.roles[GameMain.activeRoleIndices[selectedPartyIndex]];
		int x4 = left + 4;
		int y4 = top + 38 + 2;
		ImageRenderer.queueRoundRect(x4, y4, 168, 90, 2, 2, true,
				(byte) 0, 9535334, 10000);
		ImageRenderer.queueRoundRect(x4 + 1, y4 + 1, 166, 88, 2, 2,
				true, (byte) 0, colorFrame, 10000);
		drawTalentGrid(x4 + 19, y4 + 5, fighter);
		int cellX = x4 + 19 - 2 + talentCol * 38;
		int cellY = y4 + 5 - 2 + talentRow * 28;
		// The cursor alternates between frames 43 and 44 every 4 frames, and its source x walks 0,
		// 27, 54, 81 as frameCount % 8 / 2 goes 0..3.
		int cursorFrame = ((GMIDlet.frameCount % 4) == 0) ? 43 : 44;
		cursorX = cellX + 14;
		cursorY = cellY + 14;

		// Detail mode splits the lower area into a 22 pixel name bar and a 43 pixel text box;
		// otherwise one 66 pixel box holds the key hint.
		if (isDetailMode) {
			ImageRenderer.queueRoundRect(x4, y4 + 90 + 1, 168, 22, 2,
					2, true, (byte) 0, 9535334, 10000);
			ImageRenderer.queueRoundRect(x4 + 1, y4 + 90 + 2, 166, 20,
					2, 2, true, (byte) 0, colorFrame, 10000);

			ImageRenderer.queueRoundRect(x4, y4 + 90 + 1 + 22 + 1,
					168, 43, 2, 2, true, (byte) 0, 9535334, 10000);
			ImageRenderer.queueRoundRect(x4 + 1, y4 + 90 + 2 + 23,
					166, 41, 2, 2, true, (byte) 0, colorFrame, 10000);
		} else {
			ImageRenderer.queueRoundRect(x4, y4 + 90 + 1, 168, 66,
					2, 2, true, (byte) 0, 9535334, 10000);
			ImageRenderer.queueRoundRect(x4 + 1, y4 + 90 + 2, 166, 64,
					2, 2, true, (byte) 0, colorFrame, 10000);
		}
		drawTalentArrows(x4, y4, talentRow);
		if (isDetailMode) {
			selectedTalentState = talentUnlockState(fighter,
					GameMain.roleTalents[fighter.face], talentRow, talentCol);
			ImageRenderer.queueImageSized(11, cursorFrame, cellX, cellY,
					27 * (GMIDlet.frameCount % 8 / 2), 0, 27, 27, (byte) 0,
					(byte) 0, 10100);
			ImageRenderer.queueText(selectedTalentName, x4 + 4,
					y4 + 2 + 90 + 2 + 1, (byte) 0, 13382400, 10000);
			ImageRenderer.queueText(selectedTalentLevel + "/"
					+ GameMain.talentTable[selectedTalentId].maxLevel,
					x4 + 168 - 2 - 4, y4 + 2 + 90 + 2 + 1, (byte) 6, 204,
					10000);
			drawScrollableChars(hintLines, x4 + 4, y4 + 2 + 90 + 22 + 1,
					160, 40, lineHeightHint, 10000);
			// The talent point counter uses 20000 as its last argument, above the 10000 used by
			// the rest of this screen.
			ImageRenderer.queueImageSized(11, 42, x4 + 88 - 29, top + 220
					- 15, 0, 0, 37, 13, (byte) 0, (byte) 0, 20000);
			ImageRenderer.queueNumber(fighter.talentPoints, 11, 10, x4
					+ 88 - 29 + 38, top + 220 - 13, 10, 1, (byte) 0, 20000);
			drawSoftKeys(2, 1);
		} else {
			if (GameMain.activeRoleIndices.length > 1) {
				hintText = new String("按#B左右键#A切换人物，按#B确定键#A进行天赋分配");
			} else {
				hintText = new String("按#B确定键#A进行天赋分配");
			}
			parseColoredText(hintText, wrappedLines);
			ImageRenderer.queueCharRowOffset(wrappedLines, x4 + 4,
					y4 + 2 + 90 + 1, MainCanvas.charWidth, 20, 0,
					wrappedLines[0].length, 9, (byte) 0, 10000);
			drawSoftKeys(0, 1);
		}
	}

	/**
	 * cols receives talentRow. The three arrows on that row shift right by one pixel for 4 of
	 * every 8 frames in detail mode; all other arrows stay still.
	 */
	static void drawTalentArrows(int x, int y, int cols) {
		byte[] flash = { 0, 0, 0, 0, 1, 1, 1, 1 };
		for (int row = 0; row < 3; row++) {
			byte dx = ((isDetailMode) && (row == cols)) ? flash[GMIDlet.frameCount
					% flash.length]
					: 0;
			for (int col = 0; col < 3; col++) {
				ImageRenderer.queueImageSized(11, 42, x + 43 + col * 38 + dx,
						y + 12 + row * 28, 0, 13, 12, 9, (byte) 0, (byte) 0,
						10000);
			}
		}
	}

	/**
	 * Cells are 38 pixels apart across and 28 down. A cell whose state is above 0 (upgradable or
	 * maxed) draws from source x 0 and shows its level; one that is locked (state -1 or -2) draws
	 * from source x 23. Two-digit levels move 7 pixels left to stay inside the cell.
	 */
	static void drawTalentGrid(int x, int y, BattleUnit fighter) {
		byte[][] talentRows = GameMain.roleTalents[fighter.face];
		for (int r = 0; r < talentRows.length; r++) {
			for (int c = 0; c < talentRows[r].length; c++) {
				byte[] icon = talentIcon(GameMain.talentTable[talentRows[r][c]].iconIndex);
				byte level = talentUnlockState(fighter, talentRows, r, c);
				ImageRenderer.queueImageSized(11, icon[0], x + c * 38, y + r
						* 28, (level > 0) ? 0 : 23, icon[1] * 23, 23, 23,
						(byte) 0, (byte) 0, 10000);
				if (level > 0) {
					ImageRenderer.queueNumber(fighter.skillLevels[r][c], 11, 30, x + c
							* 38 + 15 + ((fighter.skillLevels[r][c] >= 10) ? -7
							: 0), y + r * 28 + 12, 10, 0, (byte) 0, 10000);
				}
			}
		}
	}

	/**
	 * The checks run in order, so the first failure decides: -1 when the fighter's level is below
	 * the talent's levelReq, -2 when the cell to the left still has level 0, 99 when the level has
	 * reached maxLevel, and 1 when it can be raised. Column 0 has no prerequisite.
	 */
	static byte talentUnlockState(BattleUnit fighter, byte[][] talentRows, int r, int c) {
		if (fighter.level < GameMain.talentTable[talentRows[r][c]].levelReq) {
			return -1;
		}
		if ((c > 0) && (fighter.skillLevels[r][c - 1] == 0)) {
			return -2;
		}
		if (fighter.skillLevels[r][c] >= GameMain.talentTable[talentRows[r][c]].maxLevel) {
			return 99;
		}
		return 1;
	}

	/**
	 * The tens digit picks the image frame and the ones digit the row in it: index 23 gives {40,
	 * 3}. A tens digit outside 1..4 leaves the frame at 0.
	 */
	static byte[] talentIcon(int index) {
		byte[] icon = { 0, 0 };
		switch (index / 10) {
		case 1:
			icon[0] = 41;
			break;
		case 2:
			icon[0] = 40;
			break;
		case 3:
			icon[0] = 45;
			break;
		case 4:
			icon[0] = 46;
			break;
		default:
			break;
		}
		icon[1] = (byte) (index % 10);
		return icon;
	}

	static int talentLevel(BattleUnit fighter, int row, int col) {
		return fighter.skillLevels[row][col];
	}

	/**
	 * Uses the same party tabs as the talent screen above a five-row skill list; contentY (114) is
	 * added to top + 38.
	 */
	static void drawSkillScreen() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawFrame(left, top, 10000);
		drawPanelHeader(2, left + 54, top, false);

		ImageRenderer.queueRect(left, top + 19 - 2, 175, 21, false, (byte) 0,
				6635273, 10000);
		ImageRenderer.queueRect(left, top + 19 - 1, 175, 19, false, (byte) 0,
				13413416, 10000);
		int cw = 176 / GameMain.activeRoleIndices.length;
		for (int i = 0; i < GameMain.activeRoleIndices.length; i++) {
			ImageRenderer.queueImageFromBytes(11, 16, left + cw * i, top + 19,
					slotColorPalette[4], (byte) 0, (byte) 0, 10000);
			ImageRenderer.queueImageFromBytes(11, 16, left + cw * i + cw,
					top + 19, slotColorPalette[4], (byte) 6, (byte) 1, 10000);
			if (i == selectedPartyIndex) {
				ImageRenderer.queueImageFromBytes(11, 16, left + cw * i,
						top + 19, slotColorPalette[MainCanvas.globalTick % 4],
						(byte) 0, (byte) 0, 10000);
				ImageRenderer.queueImageFromBytes(11, 16, left + cw * i + cw,
						top + 19, slotColorPalette[MainCanvas.globalTick % 4],
						(byte) 6, (byte) 1, 10000);
			}
			ImageRenderer.queueImageGrid(11, 18, left + i * cw + (cw - 32) / 2,
					top + 19 + 2, 3, 2, GameMain.activeRoleIndices[i],
					(i == selectedPartyIndex ? 1 : 0), (byte) 0, (byte) 0,
					10000);
		}
		int x4 = left + 4;
		drawListFrame(x4, top + 17 + 21 + 2, 6, 3, 2, 5, 1);
		contentY = 114;
		drawPlainBox(x4 + 2, top + 38 + contentY + 4, 166, 44);
		drawSoftKeys(-1, 1);
	}

	/**
	 * Each move accepts both a directional code and a numeric keypad code; MIDP gives the keypad
	 * keys the character codes of '6', '4', '8' and '2'. In detail mode, moves stop at the grid
	 * edges instead of wrapping.
	 */
	static void handleTalentKey(int key) {
		BattleUnit fighter = GameMain.roles[GameMain.activeRoleIndices[selectedPartyIndex]];
		switch (key) {
		case 54:
		case -4:
			if (isDetailMode) {
				talentCol = (talentCol == 3 ? 3 : talentCol + 1);
				updateTalentInfo();
			} else {
				int count = GameMain.activeRoleIndices.length;
				selectedPartyIndex = (selectedPartyIndex + 1) % count;
				resetSelection();
			}
			break;
		case 52:
		case -3: {
			int count = GameMain.activeRoleIndices.length;
			if (isDetailMode) {
				talentCol = (talentCol == 0 ? 0 : talentCol - 1);
				updateTalentInfo();
			} else {
				selectedPartyIndex = (selectedPartyIndex + count - 1)
						% count;
				resetSelection();
			}
			break;
		}
		case 56:
		case -2:
			if (isDetailMode) {
				talentRow = (talentRow == 2 ? 2 : talentRow + 1);
				updateTalentInfo();
			}
			break;
		case 50:
		case -1:
			if (isDetailMode) {
				talentRow = (talentRow == 0 ? 0 : talentRow - 1);
				updateTalentInfo();
			}
			break;
		case -6:
		case -5:
			// Points are checked before the cell state, so with no points left the player sees the
			// points message even on a locked cell. State -2 names the talent to the left; that
			// state only occurs when talentCol is above 0, so talentCol - 1 is a valid index.
			if (isDetailMode) {
				if (fighter.talentPoints < 1) {
					MainCanvas.showMessages(new String[] { "无天赋点" });
					return;
				}
				if (selectedTalentState == -1) {
					MainCanvas.showMessages(new String[] { "角色等级不够" });
					return;
				}
				if (selectedTalentState == 99) {
					MainCanvas.showMessages(new String[] { "当前天赋已到上限" });
					return;
				}
				if (selectedTalentState == -2) {
					String talentName = GameMain.talentTable[GameMain.roleTalents[fighter.face][talentRow][talentCol - 1]].name;
					MainCanvas.showMessages(new String[] { new StringBuffer()
							.append(talentName).append("未激活").toString() });
					break;
				}
				// After the level is raised, updateTalentInfo refreshes the shown level before the
				// effect is spawned at the stored cursor centre, one point is spent, the screen
				// flashes and the stats are recalculated.
				fighter.bumpHitCount(talentRow, talentCol);
				fighter.applyHitEffects();
				updateTalentInfo();
				EffectManager.spawn(cursorX, cursorY, 23, 0, 11000);
				fighter.talentPoints--;
				GameMain.queueScreenFill(16777215, 10000);
				fighter.recalcStats();
				return;
			}
			// The first confirm only enters detail mode and loads the info for the current cell.
			isDetailMode = true;
			updateTalentInfo();
			break;
		case -7:
			if (!isDetailMode) {
				MainCanvas.setState((byte) 3);
			} else {
				isDetailMode = false;
			}
			break;
		}
	}

	static void handleFilterKey(int key) {
		switch (key) {
		case -4:
			alternateIndex = (alternateIndex + 1) % subTabIds.length;
			break;
		case -3:
			alternateIndex = (alternateIndex + subTabIds.length - 1)
					% subTabIds.length;
			break;
		case -7:
			MainCanvas.setState((byte) 3);
			break;
		}
	}

	/**
	 * Changing party member rebuilds the list from the new fighter's skill slots, because
	 * itemIndexes here indexes fighter.skills.
	 */
	static void handleSkillScreenKey(int key) {
		int count = GameMain.activeRoleIndices.length;
		int listCount = itemIndexes.length;
		switch (key) {
		case -4: {
			selectedPartyIndex = (selectedPartyIndex + 1) % count;
			BattleUnit fighter = GameMain.roles[GameMain.activeRoleIndices[selectedPartyIndex]];
			showOptions(null, GameMain.findRoleSlots(fighter), true);
			updateSkillDetail(fighter);
			break;
		}
		case -3: {
			selectedPartyIndex = (selectedPartyIndex + count - 1) % count;
			BattleUnit fighter = GameMain.roles[GameMain.activeRoleIndices[selectedPartyIndex]];
			showOptions(null, GameMain.findRoleSlots(fighter), true);
			updateSkillDetail(fighter);
			break;
		}
		case -2:
			if (listCursor < listCount - 1) {
				listCursor++;
			}
			if (listCursor >= listOffset + 5) {
				listOffset = listCursor - 5 + 1;
			}
			updateSkillDetail(GameMain.roles[GameMain.activeRoleIndices[selectedPartyIndex]]);
			break;
		case -1:
			if (listCursor > 0) {
				listCursor--;
			}
			if (listCursor < listOffset) {
				listOffset = listCursor;
			}
			updateSkillDetail(GameMain.roles[GameMain.activeRoleIndices[selectedPartyIndex]]);
			break;
		case -7:
			MainCanvas.setState((byte) 3);
			break;
		}
	}

	static void drawSkillTarget() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawSkillScreen();
		drawPartyList(left + 88 - dialogWidth / 2, top + 48, targetIndex);
	}

	/**
	 * Healing is applied only when checkSkillMp returns -1, to the target or to every party member
	 * when targetIndex is -1; any confirm then returns to state 33.
	 */
	static void handleSkillTargetKey(int key) {
		switch (key) {
		case -2:
			if ((targetIndex >= 0)
					&& (targetIndex < GameMain.activeRoleIndices.length - 1)) {
				targetIndex++;
			}
			break;
		case -1:
			if (targetIndex > 0) {
				targetIndex--;
			}
			break;
		case -6:
		case -5: {
			BattleUnit fighter = GameMain.roles[GameMain.activeRoleIndices[selectedPartyIndex]];
			switch (GameMain.checkSkillMp(fighter)) {
			case -1:
				if (targetIndex == -1) {
					for (int i = 0; i < GameMain.activeRoleIndices.length; i++) {
						GameMain.applyHealSkill(fighter,
								GameMain.roles[GameMain.activeRoleIndices[i]]);
					}
				} else {
					GameMain.applyHealSkill(
							fighter,
							GameMain.roles[GameMain.activeRoleIndices[targetIndex]]);
				}
				break;
			}
			MainCanvas.setState((byte) 33);
			break;
		}
		case -7:
			MainCanvas.setState((byte) 33);
			break;
		}
	}

	/**
	 * The tabs use a fixed icon order {3, 2, 0, 1} and tab mode 3, with the selection following
	 * subTabIndex.
	 */
	static void drawAchievementScreen() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawFrame(left, top, 10000);
		drawPanelHeader(6, left + 54, top, false);
		drawTabStrip(new byte[] { 3, 2, 0, 1 }, subTabIndex, left, top + 19, 3);
		int x4 = left + 4;
		drawListFrame(x4, top + 21 + 17 + 2, 6, 3, 2, 4, 5);
		contentY = 130;
		drawAchievementTextBox(x4 + 2, top + contentY + 4, 164, 66);
		drawSoftKeys(3, 1);
	}

	/**
	 * On tab 0 the row count is treated as 1, so the cursor stays on the first row there. Tabs
	 * stop at either end instead of wrapping, and leaving sets taskTabIndex to -1 before returning
	 * to the previous state.
	 */
	static void handleTaskLogKey(int key) {
		int count = taskTabIndex == 0 ? 1 : itemIndexes.length;
		switch (key) {
		case -7:
			taskTabIndex = -1;
			MainCanvas.setState(MainCanvas.prevState);
			break;
		case -4:
			if (taskTabIndex < taskTabIds.length - 1) {
				taskTabIndex++;
			}
			showOptions(TaskLog.tasks, TaskLog.listFor(taskTabIndex), true);
			updateSelectedTask();
			break;
		case -3:
			if (taskTabIndex > 0) {
				taskTabIndex--;
			}
			showOptions(TaskLog.tasks, TaskLog.listFor(taskTabIndex), true);
			updateSelectedTask();
			break;
		case -2:
			if (listCursor < count - 1) {
				listCursor++;
			}
			if (listCursor >= listOffset + 4) {
				listOffset = listCursor - 4 + 1;
			}
			updateSelectedTask();
			break;
		case -1:
			if (listCursor > 0) {
				listCursor--;
			}
			if (listCursor < listOffset) {
				listOffset = listCursor;
			}
			updateSelectedTask();
			break;
		default:
			break;
		}
	}

	static void drawTaskLog() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawFrame(left, top, 10000);
		drawPanelHeader(4, left + 54, top, false);
		drawTabStrip(taskTabIds, taskTabIndex, left, top + 19, 1);
		int x4 = left + 4;
		drawListFrame(x4, top + 21 + 17 + 2, 6, 3, 2, 4, 2);
		contentY = 128;
		drawTaskTextBox(x4 + 2, top + contentY + 8, 164, 60);
		drawSoftKeys(-1, 1);
	}

	/**
	 * Left and right cycle the four filterModes and rebuild the list from GameMain.achievements.
	 */
	static void handleAchievementKey(int key) {
		int count = itemIndexes.length;
		switch (key) {
		case -4:
			subTabIndex = (subTabIndex + 1) % filterModes.length;
			showOptions(GameMain.bagItems, GameMain.findAchievementsOfType(filterModes[subTabIndex]),
					true);
			updateSelectedAchievement();
			break;
		case -3:
			subTabIndex = (subTabIndex + filterModes.length - 1)
					% filterModes.length;
			showOptions(GameMain.bagItems, GameMain.findAchievementsOfType(filterModes[subTabIndex]),
					true);
			updateSelectedAchievement();
			break;
		case -2:
			if (listCursor < count - 1) {
				listCursor++;
			}
			if (listCursor >= listOffset + 4) {
				listOffset = listCursor - 4 + 1;
			}
			updateSelectedAchievement();
			break;
		case -1:
			if (listCursor > 0) {
				listCursor--;
			}
			if (listCursor < listOffset) {
				listOffset = listCursor;
			}
			updateSelectedAchievement();
			break;
		// Flag 1 marks a reward that can be claimed: the reward is added, its name and count are
		// shown, and the flag moves to 2, so a second confirm does nothing. An empty list returns
		// early before itemIndexes is read.
		case -6:
		case -5: {
			if (count == 0) {
				break;
			}
			KeywordTable achievement = GameMain.achievements[itemIndexes[listCursor]];
			if (GameMain.achievementFlags[achievement.flagIndex] == 1) {
				GameMain.addItem(0, achievement.rewardItem, achievement.rewardCount, false);
			}
			String text = "";
			if (GameMain.achievementFlags[achievement.flagIndex] == 1) {
				text = text + "获得" + GameMain.getItemByKind(0, achievement.rewardItem).name
						+ "X" + achievement.rewardCount;
			}
			if (!text.equals("")) {
				MainCanvas.showMessages(new String[] { text });
			}
			if (GameMain.achievementFlags[achievement.flagIndex] == 1) {
				GameMain.achievementFlags[achievement.flagIndex] = 2;
			}
			break;
		}
		case -7:
			subTabIndex = 0;
			MainCanvas.setState((byte) 3);
			break;
		}
	}

	/**
	 * Eight rows at 21 pixel steps sit on one background 8 * 21 + 6 = 174 pixels tall; the
	 * selected row gets the highlight halves and icon column 0, the others column 1.
	 */
	static void drawSystemMenu() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawFrame(left, top, 10000);
		drawPanelHeader(5, left + 54, top, false);
		int x4 = left + 4;
		int y4 = top + 31;
		ImageRenderer.queueRoundRect(x4 + 2, y4 - 8, 164, systemMenuIcons.length
				* 21 + 6, 4, 4, true, (byte) 0, colorFrame, 10000);
		for (int i = 0; i < systemMenuIcons.length; i++) {
			drawPanelEdges(11, 19, x4 + 5, y4 + i * 21 - 5, 158, 4, 10000);
			if (i == systemMenuIndex) {
				ImageRenderer.queueImageSized(11, 19, x4 + 5, y4 + i * 21 - 5,
						0, 0, 80, 20, (byte) 0, (byte) 0, 10000);
				ImageRenderer.queueImageSized(11, 19, x4 + 5 + 168 - 4 - 6
						- 80, y4 + i * 21 - 5, 0, 0, 80, 20, (byte) 0,
						(byte) 1, 10000);
			}
			ImageRenderer.queueImageGrid(11, 5, x4 + 84 - 25, y4 + 21 * i, 2,
					8, i == systemMenuIndex ? 0 : 1, systemMenuIcons[i], (byte) 0,
					(byte) 0, 10000);
		}
		drawSoftKeys(0, 1);
	}

	/**
	 * Rows 1 and 2 repeat the mall's money and level purchases, with the same checks.
	 */
	static void handleSystemMenuKey(int key) {
		int count = systemMenuIcons.length;
		switch (key) {
		case -2:
			systemMenuIndex = (systemMenuIndex + 1) % count;
			break;
		case -1:
			systemMenuIndex = (systemMenuIndex + count - 1) % count;
			break;
		case -6:
		case -5:
			switch (systemMenuIndex) {
			case 0:
				MainCanvas.setState((byte) 61);
				break;
			case 1:
				if (SmsPayment.sentCounts[0] != 0) {
					MainCanvas.showMessages(new String[] { "此功能暂未开启" });
					return;
				}
				if (GameMain.money < 999999) {
					MainCanvas.instance.cache.selectPayPoint(2);
					break;
				}
				MainCanvas.showMessages(new String[] { "您的金币已达到上限",
						"无需购买金币" });
				break;
			case 2: {
				if (SmsPayment.sentCounts[0] != 0) {
					MainCanvas.showMessages(new String[] { "此功能暂未开启" });
					return;
				}
				boolean found = false;
				for (byte i = 0; i < GameMain.activeRoleIndices.length; i++) {
					if (GameMain.roles[GameMain.activeRoleIndices[i]].level < 99) {
						found = true;
						break;
					}
				}
				if (found) {
					MainCanvas.instance.cache.selectPayPoint(1);
				} else {
					MainCanvas
							.showMessages(new String[] { "您的等级已达到上限", "无需购买等级" });
				}
				break;
			}
			case 3:
				MainCanvas.setState((byte) 12);
				break;
			case 4:
				MainCanvas.setState((byte) 27);
				break;
			case 5:
				MainCanvas.setState((byte) 4);
				break;
			case 6:
				// The pak subset is loaded before entering state 5, so that state's assets exist
				// when it first draws.
				ImageRenderer.loadPakSubset(8, new String[] { "1" });
				MainCanvas.setState((byte) 5);
				break;
			case 7:
				MainCanvas.setState((byte) 18);
				break;
			}
			break;
		case -7:
			MainCanvas.setState((byte) 3);
			break;
		}
	}

	/**
	 * List mode 4 draws skill rows for BattleScreen's active unit, not the menu's selected party
	 * member.
	 */
	static void drawBattleSkillList() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawFrame(left, top, 10000);
		drawPanelHeader(2, left + 54, top, false);

		int x4 = left + 4;
		int y4 = top + 22;
		drawListFrame(x4, y4, 6, 3, 2, 5, 4);
		contentY = 116;
		drawPlainBox(x4, y4 + contentY, 168, 44);
		drawSoftKeys(0, 1);
	}

	/**
	 * Only moves the cursor and refreshes the description; confirm and back are handled outside
	 * this method.
	 */
	static void handleBattleSkillListKey(BattleUnit fighter, int key) {
		int count = itemIndexes.length;
		switch (key) {
		case -2:
			if (listCursor < count - 1) {
				listCursor++;
			}
			if (listCursor >= listOffset + 5) {
				listOffset = listCursor - 5 + 1;
			}
			updateSkillDetail(fighter);
			break;
		case -1:
			if (listCursor > 0) {
				listCursor--;
			}
			if (listCursor < listOffset) {
				listOffset = listCursor;
			}
			updateSkillDetail(fighter);
			break;
		}
	}

	static void drawBattleItemList() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawFrame(left, top, 10000);
		drawPanelHeader(1, left + 54, top, false);
		int x4 = left + 4;
		int y4 = top + 22;
		drawListFrame(x4, y4, 6, 3, 2, 5, 0);
		contentY = 116;
		drawPlainBox(x4, y4 + contentY, 168, 44);
		drawSoftKeys(0, 1);
	}

	/**
	 * Uses pageSize (5), the same window as the five-row battle item list.
	 */
	static void handleBattleItemListKey(int key) {
		int count = itemIndexes.length;
		switch (key) {
		case -2:
			if (listCursor < count - 1) {
				listCursor++;
			}
			if (listCursor >= listOffset + pageSize) {
				listOffset = listCursor - pageSize + 1;
			}
			updateSelectedText();
			break;
		case -1:
			if (listCursor > 0) {
				listCursor--;
			}
			if (listCursor < listOffset) {
				listOffset = listCursor;
			}
			updateSelectedText();
			break;
		}
	}

	/**
	 * Slots are 82 pixels apart; the selected slot's inner fill alternates between two colors
	 * every 4 frames. archiveData[i][0] == 0 shows an empty slot; otherwise the portrait, name,
	 * level and saved time are drawn.
	 */
	static void drawArchiveList() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawFrame(left, top, 10000);
		drawPanelHeader(9, left + 54, top, false);
		int w1 = 154;
		int h1 = 76;
		int x4 = left + 88 - w1 / 2;
		int y4 = top + 28;
		int gap = 82;
		for (int i = 0; i < SaveManager.archiveCount; i++) {
			boolean selected = i == archiveSlot;
			ImageRenderer.queueRoundRect(x4, y4 + gap * i, w1, h1, 4, 4,
					true, (byte) 0, 16772235, 10000);
			ImageRenderer.queueRoundRect(x4 + 1, y4 + gap * i + 1, w1 - 2,
					h1 - 2, 4, 4, true, (byte) 0, 15255936, 10000);
			if (selected) {
				ImageRenderer.queueRoundRect(x4, y4 + gap * i, w1, h1, 4, 4,
						true, (byte) 0, 16772235, 10000);
				ImageRenderer.queueRoundRect(x4 + 1, y4 + gap * i + 1, w1 - 2,
						h1 - 2, 4, 4, true, (byte) 0, (GMIDlet.frameCount
								% 8 / 4 == 0 ? 5453607 : 5718568), 10000);
			}
			if (SaveManager.archiveData[i][0] == 0) {
				ImageRenderer.queueText("无记录", x4 + w1 / 2, y4 + h1 / 2 + gap
						* i, (byte) 4, 16777215, 10000);
			} else {
				drawPortrait(x4 + w1 - 80, y4 - 8 + gap * i + 3,
						SaveManager.archiveTypes[i][0],
						SaveManager.archiveLevels[i][0], 3);
				if (SaveManager.archiveNames[i] != null) {
					ImageRenderer.queueText(SaveManager.archiveNames[i], x4 + 10,
							y4 + 10 + gap * i, (byte) 0, selected ? 16711680 : 0,
							10000);
				}
				byte level = SaveManager.archiveLevels[i][0];
				ImageRenderer.queueText(level + "级", x4 + 10, y4 + 30 + gap * i,
						(byte) 0, selected ? 16711680 : 0, 10000);
				drawSaveTime(SaveManager.archiveData[i], x4 + 10, y4 + 52 + gap * i,
						10000, selected);
			}
		}
		drawSoftKeys(0, 1);
		// While saving, a bar fills (w2 - 4) * tick / 10 pixels, and SaveManager.animateSlot gets
		// each tick. Ticks 0..10 are drawn, then the counter resets and the animation stops.
		if (archiveAnimating) {
			int w2 = 100;
			ImageRenderer.queueRect(left + 88 - w2 / 2, top + 220 - 3, w2, 8,
					true, (byte) 2, 12814395, 10000);
			ImageRenderer.queueRect(left + 88 - w2 / 2 + 2, top + 220 - 3 - 2,
					(w2 - 4) * archiveAnimTick / 10, 4, true, (byte) 2,
					4727552, 10000);
			SaveManager.animateSlot(archiveSlot, archiveAnimTick);
			if (++archiveAnimTick > 10) {
				archiveAnimTick = 0;
				archiveAnimating = false;
			}
		}
	}

	/**
	 * The confirm flag decides the mode. When true, confirm starts the save animation, which runs
	 * the save through drawArchiveList. When false, confirm loads: an empty slot
	 * (archiveData[slot][1] == 0) shows a message, otherwise the slot is recorded, scene 4 is
	 * scheduled, state 1 is set and a script is marked pending.
	 */
	static void handleArchiveKey(int key, boolean confirm) {
		switch (key) {
		case -2:
			archiveSlot = (archiveSlot + 1) % SaveManager.archiveCount;
			break;
		case -1:
			archiveSlot = (archiveSlot + SaveManager.archiveCount - 1)
					% SaveManager.archiveCount;
			break;
		case -6:
		case -5:
			if (confirm) {
				archiveAnimating = true;
				break;
			}
			if (SaveManager.archiveData[archiveSlot][1] == 0) {
				MainCanvas.showMessages(new String[] { "没有存档" });
				return;
			}
			GameMain.pendingSaveSlot = (byte) archiveSlot;
			GameMain.scheduleScene((byte) 4);
			MainCanvas.setState((byte) 1);
			GameMain.scriptPending = true;
			break;
		case -7:
			MainCanvas.setState(MainCanvas.prevState);
			break;
		}
	}

	/**
	 * Builds eleven cells, two digits from each of the four values, with glyph 11 after the first
	 * pair, a skipped cell (-1) after the second and glyph 10 after the third, but only cells
	 * 6..10 are drawn. The x shift of -54 (6 * 9) moves cell 6 to x: values[2] = 14 and values[3]
	 * = 5 draw 1, 4, glyph 10, 0, 5 at x, x+9, x+18, x+27 and x+36.
	 */
	static void drawSaveTime(byte[] values, int x, int y, int alpha,
			boolean selected) {
		int[] digits = new int[11];
		digits[0] = values[0] / 10;
		digits[1] = values[0] % 10;
		digits[2] = 11;
		digits[3] = values[1] / 10;
		digits[4] = values[1] % 10;
		digits[5] = -1;
		digits[6] = values[2] / 10;
		digits[7] = values[2] % 10;
		digits[8] = 10;
		digits[9] = values[3] / 10;
		digits[10] = values[3] % 10;
		for (int i = 6; i < digits.length; i++) {
			if (digits[i] >= 0) {
				ImageRenderer.queueImageSized(11, 29, x + 9 * i - 54, y,
						digits[i] * 8, 0, 8, 10, (byte) 0, (byte) 0, alpha);
			}
		}
	}

	/**
	 * Integer division rounds down: price 95 at 20 percent gives 19.
	 */
	static int getItemValue(Actor item) {
		return item.price * pricePercent / 100;
	}

	/**
	 * Builds a new vector with one entry of count 1 per id, in the given order, so itemIndexes is
	 * simply 0..n-1. The auto-scroll timer is reset so the first description starts still.
	 */
	static void startBuy(int itemId, short[] ids, int discount) {
		Vector list = new Vector();
		pricePercent = discount;
		short[] order = new short[ids.length];
		for (int i = 0; i < ids.length; i++) {
			list.addElement(GameMain.newItemEntry(itemId, ids[i], 1));
			order[i] = ((short) i);
		}
		showOptions(list, order, true);
		descriptionLines = null;
		updateSelectedText();
		scrollPos = 0;
		scrollTimer = 20;
		MainCanvas.setState((byte) 53);
	}

	static void drawBuyScreen() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawFrame(left, top, 10000);
		drawPanelHeader(10, left + 54, top, false);

		int x4 = left + 4;
		drawListFrame(x4, top + 20 + 2, 6, 3, 2, 5, 3);
		contentY = 134;
		drawPlainBox(x4 + 2, top + contentY + 4, 164, 44);
		drawSoftKeys(0, 1);
		drawFooter();
	}

	/**
	 * Backing out returns to state 19 in combat and to state 7 otherwise.
	 */
	static void handleBuyScreenKey(int key) {
		int count = itemIndexes.length;
		switch (key) {
		case -2:
			if (listCursor < count - 1) {
				listCursor++;
			}
			if (listCursor >= listOffset + pageSize) {
				listOffset = listCursor - pageSize + 1;
			}
			updateSelectedText();
			break;
		case -1:
			if (listCursor > 0) {
				listCursor--;
			}
			if (listCursor < listOffset) {
				listOffset = listCursor;
			}
			updateSelectedText();
			break;
		case -6:
		case -5:
			if (count > 0) {
				selectBuyItem(itemIndexes[listCursor]);
			}
			break;
		case -7:
			if (GameMain.inCombat) {
				MainCanvas.setState((byte) 19);
			} else {
				MainCanvas.setState((byte) 7);
			}
			break;
		}
	}

	/**
	 * The quantity starts at 1 with maxQuantity from the item's stackLimit, so the first total
	 * equals the unit price.
	 */
	static void selectBuyItem(int index) {
		buyQuantity = 1;
		maxQuantity = 1;

		Actor item = GameMain.getItemOf((short[]) itemVector.elementAt(index));
		unitPrice = getItemValue(item);
		maxQuantity = item.stackLimit;

		totalPrice = buyQuantity * unitPrice;
		MainCanvas.setState((byte) 54);
	}

	static void drawBuyQuantity() {
		drawBuyScreen();
		drawBuyPanel(TileMap.cameraX + originX + 88, TileMap.cameraY + originY
				+ 62, buyQuantity, totalPrice);
	}

	/**
	 * Left and right keep the quantity between 1 and maxQuantity. A purchase needs enough money
	 * and bag space, and is charged only after the items are added; if either check fails, nothing
	 * changes, and the dialog returns to state 53 either way.
	 */
	static void handleBuyQuantityKey(int key) {
		switch (key) {
		case -4:
			if (buyQuantity < maxQuantity) {
				buyQuantity++;
			}
			totalPrice = (unitPrice * buyQuantity);
			break;
		case -3:
			if (buyQuantity > 1) {
				buyQuantity--;
			}
			totalPrice = (unitPrice * buyQuantity);
			break;
		case -6:
		case -5:
			if (GameMain.money < totalPrice) {
				showNoMoneyMessage();
			} else {
				short[] entry = (short[]) itemVector.elementAt(itemIndexes[listCursor]);
				byte kind = GameMain.unpackKind(entry[1]);
				short index = GameMain.unpackIndex(entry[1]);
				if (GameMain.hasEnoughSpace(kind, index, buyQuantity)) {
					GameMain.addItem(kind, index, buyQuantity, true);
					GameMain.addMoney(-totalPrice);
				}
			}
			MainCanvas.setState((byte) 53);
			break;
		case -7:
			MainCanvas.setState((byte) 53);
			break;
		}
	}

	static void showNoMoneyMessage() {
		MainCanvas.showMessages(new String[] { "金钱不足" });
	}

	/**
	 * subTabIndex is passed to findItemsOfKind directly, without the tabOrder mapping the bag
	 * uses.
	 */
	static void setSubTabAndList(int index, int discount) {
		subTabIndex = index;
		pricePercent = discount;
		showOptions(GameMain.bagItems, GameMain.findItemsOfKind(subTabIndex), true);
		MainCanvas.setState((byte) 52);
	}

	/**
	 * contentY is not set here, so the box sits where the previous screen left it.
	 */
	static void drawSellScreen() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawFrame(left, top, 10000);
		drawPanelHeader(6, left + 176 - 50, top, false);

		int x4 = left + 4;
		int y4 = top + 36;
		drawListFrame(x4, y4, 6, 3, 2, 5, 0);
		drawPlainBox(x4, top + contentY, 168, 44);
		drawSoftKeys(0, 1);
		drawFooter();
	}

	static void handleSellScreenKey(int key) {
		int count = itemIndexes.length;
		switch (key) {
		case -2:
			if (listCursor < count - 1) {
				listCursor++;
			}
			if (listCursor >= listOffset + pageSize) {
				listOffset = listCursor - pageSize + 1;
			}
			updateSelectedText();
			break;
		case -1:
			if (listCursor > 0) {
				listCursor--;
			}
			if (listCursor < listOffset) {
				listOffset = listCursor;
			}
			updateSelectedText();
			break;
		case -6:
		case -5:
			if (count > 0) {
				selectSellItem(itemIndexes[listCursor]);
			}
			break;
		case -7:
			MainCanvas.setState((byte) 7);
			break;
		}
	}

	/**
	 * MainCanvas.frameTick is the option cursor. Tab 0 offers use and sell and tab 1 only sell.
	 * The width comes from the first label's length and the box is centred in a 240x320 area.
	 */
	static void drawPopupMenu() {
		int left = TileMap.cameraX;
		int top = TileMap.cameraY;
		int fw = MainCanvas.charWidth;
		int fontH = MainCanvas.fontHeight;

		String[] options = { "使用", "卖出" };
		if (subTabIndex == 1) {
			options = new String[] { "卖出" };
		}
		int w1 = options[0].length() * fw + 40;
		int h1 = options.length * fontH + 4;
		int alpha = 10000;
		int x4 = left + (240 - w1) / 2;
		int y4 = top + (320 - h1) / 2;

		ImageRenderer.queuePanel(11, 27, x4, y4, w1, h1, true, alpha);
		ImageRenderer.queueRect(x4 + 3, y4 + 3 + MainCanvas.frameTick
				* fontH, w1 - 6, (h1 - 6) / options.length, true, (byte) 0,
				5453607, alpha);
		for (int i = 0; i < options.length; i++) {
			ImageRenderer.queueText(options[i], x4 + w1 / 2, y4 + 2 + fontH / 2
					+ i * fontH, (byte) 4, i == MainCanvas.frameTick ? 16777215 : 0,
					alpha);
		}
	}

	/**
	 * Up and down toggle the cursor between 0 and 1 only on tab 0, since tab 1 has a single
	 * option.
	 */
	static void handleUseMenuKey(int key) {
		switch (key) {
		case -2:
		case 56:
			if (subTabIndex == 0) {
				if (MainCanvas.frameTick == 1) {
					MainCanvas.frameTick = 0;
				} else {
					MainCanvas.frameTick = 1;
				}
			}
			break;
		case 50:
		case -1:
			if (subTabIndex == 0) {
				if (MainCanvas.frameTick == 1) {
					MainCanvas.frameTick = 0;
				} else {
					MainCanvas.frameTick = 1;
				}
			}
			break;
		case -6:
		case -5:
			// Use needs option 0 on tab 0, a non-empty list and checkItemUsable returning 0;
			// targetMode 3 items start with targetIndex -1 (whole party), the rest with member 0.
			if ((MainCanvas.frameTick == 0) && (subTabIndex == 0)
					&& (itemVector.size() > 0)) {
				short[] entry = (short[]) itemVector.elementAt(itemIndexes[listCursor]);
				if (GameMain.checkItemUsable(entry) == 0) {
					targetIndex = (((Monster) GameMain
							.getItemOf(entry)).targetMode == 3 ? -1 : 0);
					MainCanvas.setState((byte) 34);
				}
			}
			// Selling is option 1 on tab 0, or option 0 on tab 1 where it is the only option.
			if (((MainCanvas.frameTick == 1) && (subTabIndex == 0))
					|| ((MainCanvas.frameTick == 0) && (subTabIndex == 1))) {
				selectSellItem(itemIndexes[listCursor]);
			}
			break;
		case -7:
			MainCanvas.setState((byte) 32);
			break;
		}
	}

	/**
	 * Selling pays 20 percent of the list price, and the quantity is capped by the stack count
	 * stored in entry[2].
	 */
	static void selectSellItem(int index) {
		short[] entry = (short[]) itemVector.elementAt(index);
		pricePercent = 20;
		unitPrice = getItemValue(GameMain.getItemOf(entry));
		buyQuantity = 1;
		maxQuantity = entry[2];
		MainCanvas.setState((byte) 58);
		totalPrice = (buyQuantity * unitPrice);
	}

	static void drawSellQuantity() {
		drawBagScreen();
		drawBuyPanel(TileMap.cameraX + originX + 88, TileMap.cameraY + originY
				+ 62, buyQuantity, totalPrice);
	}

	/**
	 * Confirm removes the chosen quantity, rebuilds the list with the cursor clamped, returns to
	 * state 32 and pays totalPrice.
	 */
	static void handleSellQuantityKey(int key) {
		switch (key) {
		case -4:
			if (buyQuantity < maxQuantity) {
				buyQuantity++;
			}
			totalPrice = (unitPrice * buyQuantity);
			break;
		case -3:
			if (buyQuantity > 1) {
				buyQuantity--;
			}
			totalPrice = (unitPrice * buyQuantity);
			break;
		case -6:
		case -5: {
			GameMain.reduceItem(itemIndexes[listCursor], buyQuantity);
			showOptions(GameMain.bagItems, GameMain.findItemsOfKind(subTabIndex), false);
			updateSelectedText();
			MainCanvas.setState((byte) 32);
			GameMain.addMoney(totalPrice);
			break;
		}
		case -7:
			MainCanvas.setState((byte) 32);
			break;
		}
	}

	/**
	 * The fill is 76 * volume / 100 pixels wide (volume 60 gives 45). The side arrows move outward
	 * by one pixel for 6 of every 12 frames.
	 */
	static void drawVolumeScreen() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawFrame(left, top, 10000);
		drawPanelHeader(11, left + 54, top, false);
		int w1 = 176;
		int y4 = top + 110;
		ImageRenderer.queueImageSized(11, 47, left + (w1 - 49) / 2, y4 - 30,
				0, 0, 49, 13, (byte) 0, (byte) 0, 10000);
		int wobble = GMIDlet.frameCount % 12 / 6;
		ImageRenderer.queueImage(11, 26, left + (w1 - 82) / 2 - 20 - wobble,
				y4, (byte) 0, (byte) 0, 10000);
		ImageRenderer.queueImage(11, 24, left + (w1 - 82) / 2, y4, (byte) 0,
				(byte) 0, 10000);
		ImageRenderer.queueImage(11, 26, left + (w1 - 82) / 2 + 82 + 13
				+ wobble, y4, (byte) 0, (byte) 1, 10000);
		ImageRenderer.queueImageSized(11, 25, left + (w1 - 82) / 2 + 3,
				y4 + 3, 0, 0, 76 * SoundPlayer.volume / 100, 6, (byte) 0,
				(byte) 0, 10000);
		drawSoftKeys(-1, 1);
	}

	/**
	 * Left and right change the volume in steps of 20. Leaving restores frameTick from
	 * MainCanvas.savedTitleCursor, since frameTick also serves as a menu cursor elsewhere.
	 */
	static void handleVolumeKey(int key) {
		switch (key) {
		case -7:
			MainCanvas.setState(MainCanvas.prevState);
			MainCanvas.frameTick = MainCanvas.savedTitleCursor;
			break;
		case -4:
			SoundPlayer.setVolume(SoundPlayer.volume + 20);
			break;
		case -3:
			SoundPlayer.setVolume(SoundPlayer.volume - 20);
			break;
		default:
			break;
		}
	}

	static void drawHelpScreen() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawFrame(left, top, 10000);
		ImageRenderer.queueImageSized(8, 1, left + 35, top, 0, 36, 105, 18,
				(byte) 0, (byte) 0, 10000);
		int w1 = 166;
		int h1 = 180;
		int x4 = left + 88 - w1 / 2;
		drawScrollText(helpTexts, x4, top + 20, w1, h1, 20, 10000);
		ImageRenderer.queueImage(11, 49, left, top + 320, (byte) 2, (byte) 0,
				10000);
		drawSoftKeys(-1, 1);
	}

	/**
	 * The direction stays set after the key is handled, and drawScrollText keeps moving the text
	 * until clearScroll resets it.
	 */
	static void handleHelpKey(int key) {
		switch (key) {
		case -7:
			MainCanvas.setState(MainCanvas.prevState);
			MainCanvas.frameTick = MainCanvas.savedTitleCursor;
			break;
		case -2:
			scrollDirection = 1;
			break;
		case -1:
			scrollDirection = -1;
			break;
		default:
			break;
		}
	}

	static void clearScroll() {
		scrollDirection = 0;
	}

	/**
	 * Pixel scroll position shared by every drawScrollText caller (help, about and upload
	 * screens).
	 */
	static int scrollOffset;

	/**
	 * Wraps each line to (w - 8) / charWidth characters, or 99 in state 6, draws the lines under a
	 * clip and counts the wrapped lines. It then moves the text 5 pixels per frame in
	 * scrollDirection, clamped to 0..lineTotal - h. Applying max after min makes text shorter than
	 * the box stay at 0. The scrollbar treats each scroll pixel as one position.
	 */
	private static void drawScrollText(String[] lines, int x, int y, int w, int h,
			int lineH, int alpha) {
		int lineChars = (w - 8) / MainCanvas.charWidth;
		if (MainCanvas.state == 6) {
			lineChars = 99;
		}
		ImageRenderer.queueClip(x, y, w, h, alpha);
		int baseY = y - scrollOffset;
		int total = 0;
		for (int i = 0; i < lines.length; i++) {
			total += drawWrappedText(lines[i], x, baseY + total * lineH,
					lineH, 0, alpha, lineChars, (byte) 0);
		}
		ImageRenderer.queueClip(TileMap.cameraX, TileMap.cameraY, 240, 320,
				alpha);
		int lineTotal = total * lineH;

		drawScrollbar(x + w, y, h, 1, lineTotal - h + 1, scrollOffset, alpha);
		scrollOffset += scrollDirection * 5;
		scrollOffset = Math.min(lineTotal - h, scrollOffset);
		scrollOffset = Math.max(0, scrollOffset);
	}

	static void drawAboutScreen() {
		int left = TileMap.cameraX + originX;
		int top = TileMap.cameraY + originY;
		drawFrame(left, top, 10000);
		ImageRenderer.queueImageSized(8, 1, left + 35, top, 0, 54, 105, 18,
				(byte) 0, (byte) 0, 10000);
		int w1 = 168;
		int h1 = 180;
		int x4 = left + 88 - w1 / 2;
		drawScrollText(aboutTexts, x4, top + 20, w1, h1, 20, 10000);
		drawSoftKeys(-1, 1);
	}

	static void handleAboutKey(int key) {
		handleHelpKey(key);
	}

	/**
	 * The top and bottom edges are tiled from a 10 pixel left cap, 20 pixel middle pieces every 10
	 * pixels and a right cap; the bottom edge uses transform 2. Then come the fill, two double
	 * divider lines, four corner ornaments on each edge and an outline whose last argument is one
	 * above the fill's.
	 */
	private static void drawFrame(int x, int y, int alpha) {
		ImageRenderer.queueImageSized(11, 49, x - 6, y - 8, 0, 0, 10, 20, (byte) 0, (byte) 0, 10000);
		for (int i = 10; i < 166; i += 10) {
			ImageRenderer.queueImageSized(11, 49, x + i - 6, y - 8, 10, 0, 20, 20, (byte) 0, (byte) 0, 10000);
		}
		ImageRenderer.queueImageSized(11, 49, x + 176 - 10 + 7, y - 8, 62, 0, 10, 20, (byte) 0, (byte) 0, 10000);
		ImageRenderer.queueImageSized(11, 49, x - 6, y + 220
				- 12, 0, 0, 10, 20, (byte) 0, (byte) 2, 10000);
		for (int i = 10; i < 166; i += 10) {
			ImageRenderer.queueImageSized(11, 49, x + i - 6, y + 220
					- 12, 10, 0, 20, 20, (byte) 0, (byte) 2, 10000);
		}
		ImageRenderer.queueImageSized(11, 49, x + 176 - 10 + 7, y + 220
				- 12, 62, 0, 10, 20, (byte) 0, (byte) 2, 10000);
		ImageRenderer.queueRect(x, y, 176, 220, true, (byte) 0, 14997171, alpha);
		ImageRenderer.queueRect(x, y + 17, 175, 1, false,
				(byte) 0, 6635273, 10000);
		ImageRenderer.queueRect(x, y + 17 + 1, 175, 1, false,
				(byte) 0, 13413416, 10000);
		ImageRenderer.queueRect(x, y + 220 - 19, 175, 1, false,
				(byte) 0, 6635273, 10000);
		ImageRenderer.queueRect(x, y + 220 - 18, 175, 1, false,
				(byte) 0, 13413416, 10000);
		for (int i = 0; i < 4; i++) {
			ImageRenderer.queueImage(11, 0, x + 38 * i, y, (byte) 0, (byte) 0, alpha);
			ImageRenderer.queueImage(11, 0, x + 38 * i, y + 220
					- 17, (byte) 0, (byte) 0, alpha);
		}
		ImageRenderer.queueImage(11, 0, x + 176, y, (byte) 6, (byte) 0, alpha);
		ImageRenderer.queueImage(11, 0, x + 176, y + 220
				- 17, (byte) 6, (byte) 0, alpha);
		ImageRenderer.queueRect(x, y, 176, 220, false, (byte) 0, 5530256, alpha + 1);
	}

	/**
	 * index chooses the title icon row in the header grid.
	 */
	private static void drawPanelHeader(int index, int x, int y, boolean flag) {
		ImageRenderer.queueImage(11, 1, x, y, (byte) 0, (byte) 0, 10005);
		ImageRenderer.queueImageGrid(11, 2, x + 16, y - 3, optionC, iconSize, 0, index,
				(byte) 0, (byte) 0, 10005);
	}

	/**
	 * Tab width is 176 / items.length. mode picks the icon sheet and grid layout; mode 3 uses
	 * column 0 for the selected tab and 1 for the others, the reverse of the other modes.
	 */
	private static void drawTabStrip(byte[] items, int selected, int x, int y, int mode) {
		int cellW = 176 / items.length;
		for (int i = 0; i < items.length; i++) {
			ImageRenderer.queueRect(x, y - 2, 175, 21, false, (byte) 0, 6635273, 10000);
			ImageRenderer.queueRect(x, y - 1, 175, 19, false, (byte) 0, 13413416, 10000);
			ImageRenderer.queueImageFromBytes(11, 16, x + cellW * i, y, slotColorPalette[4],
					(byte) 0, (byte) 0, 10000);
			ImageRenderer.queueImageFromBytes(11, 16, x + cellW * i + cellW, y, slotColorPalette[4],
					(byte) 6, (byte) 1, 10000);
			if (i == selected) {
				ImageRenderer.queueImageFromBytes(11, 16, x + cellW * i, y,
						slotColorPalette[MainCanvas.globalTick % 4],
						(byte) 0, (byte) 0, 10000);
				ImageRenderer.queueImageFromBytes(11, 16, x + cellW * i + cellW, y,
						slotColorPalette[MainCanvas.globalTick % 4],
						(byte) 6, (byte) 1, 10000);
			}

			switch (mode) {
			case 0:
				ImageRenderer.queueImageGrid(11, 20, x + i * cellW
						+ (cellW - 32) / 2, y + 2, 3, smallIconType, items[i],
						i == selected ? 1 : 0, (byte) 0, (byte) 0, 10000);
				break;
			case 1:
				ImageRenderer.queueImageGrid(11, 37, x + i * cellW
						+ (cellW - 32) / 2, y + 2, 2, 2, items[i],
						i == selected ? 1 : 0, (byte) 0, (byte) 0, 10000);
				break;
			case 2:
				ImageRenderer.queueImageGrid(11, 38, x + i * cellW
						+ (cellW - 32) / 2, y + 2, 4, 2, items[i],
						i == selected ? 1 : 0, (byte) 0, (byte) 0, 10000);
				break;
			case 3:
				ImageRenderer.queueImageGrid(11, 48, x + i * cellW
						+ (cellW - 27) / 2, y + 2, statIconType, smallIconType,
						items[i], i == selected ? 0 : 1, (byte) 0,
						(byte) 0, 10000);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A label index of -1 hides that side. Otherwise index * 11 selects an 11 pixel high label
	 * from the strip, and the right plate is drawn mirrored at the far edge.
	 */
	public static void drawSoftKeyBar(int x, int y, int left, int right,
			boolean flag) {
		if (left != -1) {
			ImageRenderer.queueImageSized(11, 1, x, y - 1, 20, 0, 48, 15, (byte) 2,
					(byte) 0, 10000);
			ImageRenderer.queueImageSized(11, 3, x + 5, y - 3, 0, left * 11, 24,
					11, (byte) 2, (byte) 0, 10000);
		}
		if (right != -1) {
			ImageRenderer.queueImageSized(11, 1, x + 176 + 20 - 68, y
					- 1, 20, 0, 48, 15, (byte) 2, (byte) 1, 10000);
			ImageRenderer.queueImageSized(11, 3, x + 176 - 24 - 5, y
					- 3, 0, right * 11, 24, 11, (byte) 2, (byte) 0, 10000);
		}
	}

	private static void drawSoftKeys(int left, int right) {
		drawSoftKeyBar(TileMap.cameraX + originX, TileMap.cameraY + originY + 220 - 1
				+ 3, left, right, true);
	}

	/**
	 * The coin icon column steps through flashColors, each entry held for 2 frames (frameCount % 8
	 * / 2 gives 0..3). Money is drawn 25 pixels right of centre.
	 */
	private static void drawFooter() {
		int x = TileMap.cameraX + originX + 88;
		int y = TileMap.cameraY + originY + 220 - 1 + 2;
		ImageRenderer.queueImageGrid(11, 23, x - 25, y, 3, 1,
				flashColors[GMIDlet.frameCount % (flashColors.length * 2) / 2],
				0, (byte) 2, (byte) 0, 10000);
		ImageRenderer.queueNumber(GameMain.money, 11, 30, x + 25, y - 2,
				10, 1, (byte) 8, 10000);
	}

	/**
	 * The three bars stack upward from y in steps of step pixels: HP highest, then MP, then
	 * experience.
	 */
	private static void drawSkillStatsPanel(BattleUnit fighter, int x, int y,
			int w, int h, int step) {
		drawBar(0, x, y - step * 3, w, h, fighter.hp, fighter.maxHp);
		drawBar(1, x, y - step * 2, w, h, fighter.mp, fighter.maxMp);
		drawBar(2, x, y - step, w, h, fighter.exp, fighter.expNext);
	}

	/**
	 * A max of 0 draws only the background and returns before the division. Otherwise fill = value
	 * * (w - 2 * shadowOffset) / max: value 30, max 120, width 70 gives 17. The colored bar is
	 * drawn 2 pixels narrower, with "value/max" above it.
	 */
	static void drawBar(int index, int x, int y, int w, int h,
			int value, int max) {
		ImageRenderer.queueRect(x, y, w, h, true, (byte) 0, 9667177, 10000);
		if (max == 0) {
			return;
		}
		int fill = value * (w - shadowOffset * 2) / max;
		int[] colors = { 15859712, 754139, 2156190, 0, 0, 0 };
		ImageRenderer.queueRect(x + 1, y + 1, w - 2, h - 2, true, (byte) 0, 3940623, 10000);
		ImageRenderer.queueRect(x + 1, y + 1, fill - 2, h - 2, true, (byte) 0,
				colors[index], 10000);
		drawNumber(value, max, 11, 32, x + w / 2, y - 1, 0, 11, 10000);
	}

	/**
	 * Cell width is the strip width divided by cells. Cell 10 is the separator, drawn at the
	 * centre, with value drawn ending before it and max starting after it.
	 */
	static void drawNumber(int value, int max, int image, int frame, int x,
			int y, int gap, int cells, int alpha) {
		int width = (ImageRenderer.getImage(image, frame).getWidth() / cells);
		int height = (ImageRenderer.getImage(image, frame).getHeight());
		ImageRenderer.queueImageSized(image, frame, x
				- width / 2, y, width * 10, 0, width, height, (byte) 2,
				(byte) 0, alpha);
		ImageRenderer.queueNumber(value, image, frame, x - width / 2 - gap, y,
				cells, gap, (byte) 8, alpha);
		ImageRenderer.queueNumber(max, image, frame, x - width / 2 + width + gap,
				y, cells, gap, (byte) 2, alpha);
	}

	/**
	 * Draws cell (row, 0) of the portrait grid.
	 */
	public static void drawPortrait(int x, int y, int row, int level, int mode) {
		ImageRenderer.queueImageGrid(11, 28, x, y, iconAnimType,
				iconAnimSpeed, row, 0, (byte) 0, (byte) 0, 10000);
	}

	private static void drawOverlayIcon(int x, int y, int index) {
		ImageRenderer.queueImageGrid(11, 12, x, y, iconFrameId,
				iconFrameAlt, 0, index, (byte) 0, (byte) 0, 10000);
	}

	/**
	 * i % 2 picks the column and i / 2 the row, so four stats form a 2x2 grid with dx and dy
	 * spacing.
	 */
	static void drawStatGrid(BattleUnit fighter, int x, int y, int dx, int dy,
			int numberOffset, int mode) {
		statValues[0] = fighter.attack;
		statValues[1] = fighter.defense;
		statValues[2] = fighter.agility;
		statValues[3] = (short) fighter.luck;
		byte[] icons = { 0, 1, 3, 5 };
		if (mode == 0) {
			for (int i = 0; i < statValues.length; i++) {
				ImageRenderer.queueImage(11, 31, x + dx * (i % 2), y + dy
						* (i / 2) - 2, (byte) 0, (byte) 0, 10000);
				ImageRenderer.queueImageGrid(11, 13, x + dx * (i % 2) + 2, y
						+ dy * (i / 2), statIconSize, statIconFrame, icons[i],
						0, (byte) 0, (byte) 0, 10000);
				ImageRenderer.queueNumber(statValues[i], 11, 29, x + dx
						* (i % 2) + numberOffset, y + dy * (i / 2) + 2, 12, 0,
						(byte) 0, 10000);
			}
			return;
		}
		for (int i = 0; i < statValues.length; i++) {
			ImageRenderer.queueImage(11, 31, x + dx * (i % 2), y + dy
					* (i / 2) - 2, (byte) 0, (byte) 0, 10000);
			ImageRenderer.queueImageGrid(11, 13, x + dx * (i % 2) + 2, y
					+ dy * (i / 2), statIconSize, statIconFrame, icons[i],
					0, (byte) 0, (byte) 0, 10000);
			ImageRenderer.queueNumber(statValues[i], 11, 29, x + dx
					* (i % 2) + numberOffset, y + dy * (i / 2) + 2, 12, 0,
					(byte) 0, 10000);
		}
	}

	/**
	 * Four slots one above another at 21 pixel steps: the slot icon, a bar, the highlight halves
	 * for the chosen slot and the equipped item's name.
	 */
	private static void drawEquipSlots(BattleUnit fighter, int slot, int x, int y) {
		for (int i = 0; i < 4; i++) {
			ImageRenderer.queueImageGrid(11, 15, x + 2, y + 2 + i * 21 + 2, 4,
					1, i, 0, (byte) 0, (byte) 0, 10000);
			drawPanelEdges(11, 19, x + 21, y + 2 + i * 21, 130, 4, 10000);
			if (i == slot) {
				ImageRenderer.queueImage(11, 19, x + 21, y + 2 + i * 21,
						(byte) 0, (byte) 0, 10000);
				ImageRenderer.queueImage(11, 19, x + 21 + 160 - 30 - 80, y + 2
						+ i * 21, (byte) 0, (byte) 1, 10000);
			}
			if (fighter.equipment[i] != null) {
				ImageRenderer.queueText(GameMain.getItemOf(fighter.equipment[i]).name,
						x + 21 + 68, y + 2 + i * 21 + 10, (byte) 4,
						i == slot ? highlightColor : 0, 10000);
			}
		}
	}

	/**
	 * Frame height is padY * 2 + 20 * rows + gap * (rows - 1): 114 for 5 rows and 92 for 4 with
	 * padY 3 and gap 2. When there are more entries than rows, rows shrink by 7 pixels to make
	 * room for the scrollbar. It reads itemIndexes, so showOptions must have run for this screen.
	 */
	private static void drawListFrame(int x, int y, int padX, int padY,
			int gap, int rows, int mode) {
		int frameH = padY * 2 + 20 * rows + gap * (rows - 1);
		ImageRenderer.queueRoundRect(x + 2, y, 164, frameH, 3, 3, true,
				(byte) 0, 9535334, 10000);
		ImageRenderer.queueRoundRect(x + 3, y + 1, 162, frameH - 2, 3, 3,
				true, (byte) 0, colorFrame, 10000);
		int count = itemIndexes.length;
		int barSpace = count > rows ? 7 : 0;
		for (int r = 0; r < rows; r++) {
			int rowX = x + 2 + padX;
			int rowY = y + padY + r * (20 + gap);
			drawPanelEdges(11, 19, rowX, rowY, 164 - padX * 2 - barSpace, 20,
					10000);
			// The highlight goes on the visible row at listCursor - listOffset, and entries come
			// from listOffset onward; rows past the end stay empty frames.
			if (r == listCursor - listOffset) {
				ImageRenderer.queueImageSized(11, 19, rowX, rowY, 0, 0, 80, 20,
						(byte) 0, (byte) 0, 10000);
				ImageRenderer.queueImageSized(11, 19, rowX
						+ (164 - padX * 2 - barSpace) - 80, rowY, 0, 0, 80,
						20, (byte) 0, (byte) 1, 10000);
			}
			int index = r + listOffset;
			if (index < count) {
				boolean selected = index == listCursor;
				switch (mode) {
				case 0:
					drawItemRow(rowX + 2, rowY, index, selected, 10000);
					break;
				case 1:
					drawSkillRow(GameMain.roles[GameMain.activeRoleIndices[selectedPartyIndex]],
							rowX, rowY, index, selected, 10000);
					break;
				case 2:
					drawTaskRow(rowX, rowY, index, selected, 10000);
					break;
				case 3:
					drawPriceRow(rowX, rowY, index, selected, 10000);
					break;
				case 4:
					drawSkillRow(BattleScreen.units[BattleScreen.activeUnit],
							rowX, rowY, index, selected, 10000);
					break;
				case 5:
					drawAchievementRow(rowX, rowY, index, selected, 10000);
					break;
				default:
					break;
				}
			}
		}
		drawScrollbar(x + 168 - padX + 1, y + padY, 20 * rows + gap
				* (rows - 1), rows, count, listCursor, 10000);
	}

	/**
	 * A -1 entry draws the unequip label. Otherwise the item name and the stack count from
	 * entry[2] are drawn.
	 */
	private static void drawItemRow(int x, int y, int index, boolean selected,
			int alpha) {
		if (itemIndexes[index] == -1) {
			ImageRenderer.queueText("卸下", x + 2, y + 10 - 1, (byte) 1,
					16711680, 10000);
			return;
		}
		short[] entry = (short[]) itemVector.elementAt(itemIndexes[index]);
		Actor item = GameMain.getItemOf(entry);
		short amount = entry[2];
		ImageRenderer.queueText(item.name, x + 2, y + 10 - 1, (byte) 1,
				selected ? highlightColor : 0, alpha);
		ImageRenderer.queueNumber(amount, 11, 30, x + 168 - 22 - barWidth,
				y + 10, 10, 1, (byte) 7, alpha);
	}

	/**
	 * Linear search by exact name; returns the first match, or -1 when none matches.
	 */
	private static int findAchievement(String name) {
		for (int i = 0; i < GameMain.achievements.length; i++) {
			if (GameMain.achievements[i].name.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A flagIndex of -1 means no badge. A flag above 0 draws a badge, from source row 13 for 1
	 * (claimable) and row 0 for other values such as 2 (claimed).
	 */
	private static void drawAchievementRow(int x, int y, int index,
			boolean selected, int alpha) {
		ImageRenderer.queueText(GameMain.achievements[itemIndexes[index]].name,
				x + 2, y + 10 - 1, (byte) 1, selected ? highlightColor : 0, alpha);
		short flagIndex = GameMain.achievements[itemIndexes[index]].flagIndex;
		if (flagIndex > -1 && GameMain.achievementFlags[flagIndex] > 0) {
			ImageRenderer.queueImageSized(11, 50, x + 168 - 64, y + 4, 0,
					GameMain.achievementFlags[flagIndex] == 1 ? 13 : 0, 37, 13,
					(byte) 0, (byte) 0, alpha + 100);
		}
	}

	private static void drawPriceRow(int x, int y, int index, boolean selected,
			int alpha) {
		Actor item = GameMain.getItemOf((short[]) itemVector.elementAt(itemIndexes[index]));
		int price = getItemValue(item);
		ImageRenderer.queueText(item.name, x + 2, y + 10 - 1, (byte) 1,
				selected ? highlightColor : 0, alpha);
		ImageRenderer.queueNumber(price, 11, 30, x + 168 - 22 - barWidth,
				y + 10 - 1, 10, 1, (byte) 7, alpha);
	}

	/**
	 * A skill costing more MP than the fighter has gets its own name color in place of the
	 * selection color.
	 */
	private static void drawSkillRow(BattleUnit fighter, int x, int y, int index,
			boolean selected, int alpha) {
		short[] entry = fighter.skills[itemIndexes[index]];
		ItemData skill = GameMain.skills[entry[0]];
		short cost = skill.mpCost;
		ImageRenderer.queueText(skill.name, x + 79, y + 10 - 1, (byte) 4,
				fighter.mp < cost ? 13369344 : selected ? highlightColor : 0,
				alpha);
	}

	private static void drawTaskRow(int x, int y, int index,
			boolean selected, int alpha) {
		short[] entry = (short[]) itemVector.elementAt(itemIndexes[index]);
		ImageRenderer.queueText(TaskLog.itemTable[entry[1]][0], x + 2,
				y + 10 - 1, (byte) 1, selected ? highlightColor : 0, alpha);
	}

	/**
	 * Stores the references passed in. reset starts at the top; otherwise clampRange keeps the old
	 * cursor and offset valid for the new length with a five-row window, as when items are used up
	 * or sold.
	 */
	static void showOptions(Vector list, short[] indexes, boolean reset) {
		itemVector = list;
		itemIndexes = indexes;
		if (reset) {
			listOffset = 0;
			listCursor = 0;
		} else {
			int[] range = { listCursor, listOffset, indexes.length, 5 };
			clampRange(range);
			listCursor = range[0];
			listOffset = range[1];
		}
	}

	/**
	 * Draws two 80 pixel halves from source y 20, the left one mirrored, so they meet in a bar of
	 * width w; w below 160 makes them overlap.
	 */
	private static void drawPanelEdges(int image, int frame, int x, int y,
			int w, int h, int alpha) {
		ImageRenderer.queueImageSized(image, frame, x, y, 0, 20, 80, 20,
				(byte) 0, (byte) 1, 10000);
		ImageRenderer.queueImageSized(image, frame, x + w - 80, y, 0, 20, 80,
				20, (byte) 0, (byte) 0, 10000);
	}

	/**
	 * A null descriptionLines leaves the box empty.
	 */
	private static void drawPlainBox(int x, int y, int w, int h) {
		ImageRenderer.queueRoundRect(x, y, w, h, 4, 4, true,
				(byte) 0, 9535334, 10000);
		ImageRenderer.queueRoundRect(x + 1, y + 1, w - 2, h - 2, 4, 4,
				true, (byte) 0, colorFrame, 10000);
		if (descriptionLines != null) {
			drawScrollableList(descriptionLines, x + 3, y + 1, w - 6, h - 2,
					textFlags, 10000);
		}
	}

	private static void drawTaskTextBox(int x, int y, int w, int h) {
		ImageRenderer.queueRoundRect(x, y, w, h, 4, 4, true,
				(byte) 0, 9535334, 10000);
		ImageRenderer.queueRoundRect(x + 1, y + 1, w - 2, h - 2, 4, 4,
				true, (byte) 0, colorFrame, 10000);
		if (hintLines[0] != null) {
			drawScrollableChars(hintLines, x + 3, y + 3, w - 6, h - 6,
					lineHeightHint, 10000);
		}
	}

	private static void drawAchievementTextBox(int x, int y, int w, int h) {
		ImageRenderer.queueRoundRect(x, y, w, h, 4, 4, true,
				(byte) 0, 9535334, 10000);
		ImageRenderer.queueRoundRect(x + 1, y + 1, w - 2, h - 2, 4, 4,
				true, (byte) 0, colorFrame, 10000);
		if (achievementLines[0] != null) {
			drawScrollableChars(achievementLines, x + 3, y + 3, w - 6, h - 6,
					lineHeightHint, 10000);
		}
	}

	/**
	 * When a single member is selected, the other rows get the plain color. When selected is -1
	 * (whole party), every row gets the highlight color.
	 */
	private static void drawPartyList(int x, int y, int selected) {
		ImageRenderer.queuePanel(11, 27, x, y, dialogWidth, dialogHeight, true, 10000);
		for (int i = 0; i < GameMain.activeRoleIndices.length; i++) {
			ImageRenderer.queueRoundRect(x + 8, y + 8 + rowStep * i, 121, 30,
					4, 4, true, (byte) 0,
					(i != selected && selected != -1) ? 11379076 : 9139519,
					10000);
			BattleUnit fighter = GameMain.roles[GameMain.activeRoleIndices[i]];
			ImageRenderer.queueImageGrid(11, 12, x + 12, y + 8 + rowStep * i
					+ 6, 1, 3, 0, fighter.face, (byte) 0, (byte) 0,
					10000);
			drawBar(0, x + 61, y + 19 + rowStep * i, 46, 4, fighter.hp,
					fighter.maxHp);
			drawBar(1, x + 61, y + 19 + 12 + rowStep * i, 46, 4,
					fighter.mp, fighter.maxMp);
		}
	}

	/**
	 * Draws the quantity between the switch arrows and the price on a bar under it, with the panel
	 * centred on x.
	 */
	private static void drawBuyPanel(int x, int y, int quantity, int price) {
		int left = x - sidebarWidth / 2;

		ImageRenderer.queuePanel(11, 27, left, y, sidebarWidth,
				sidebarHeight, true, 10000);
		ImageRenderer.queueRoundRect(left + 36, y + 14, 32, 16, 4, 4, true,
				(byte) 0, 13603393, 10000);
		ImageRenderer.queueNumber(quantity, 11, 30, left + 36 + 16,
				y + 14 + 8, 10, 1, (byte) 4, 10000);
		ImageRenderer.queueRoundRect(left + 15, y + 39, 74, 17, 4, 4, true,
				(byte) 0, 12755291, 10000);
		ImageRenderer.queueRoundRect(left + 15 + 1, y + 39 + 1, 72, 15, 4,
				4, true, (byte) 0, 4727552, 10000);
		drawArrowPair(left + 50, y + 17, 19);
		ImageRenderer.queueImageGrid(11, 23, left + 20, y + 41, 3, 1, 0, 0,
				(byte) 0, (byte) 0, 10000);
		ImageRenderer.queueNumber(price, 11, 30, left + 40, y + 43, 10,
				1, (byte) 0, 10000);
	}

	/**
	 * The two arrows move one pixel further apart for 3 of every 6 frames, the right one mirrored.
	 */
	private static void drawArrowPair(int x, int y, int gap) {
		int offset = gap + ((GMIDlet.frameCount % 6 / 3 == 0) ? 1 : 0);
		ImageRenderer.queueImage(11, 26, x - offset, y, (byte) 0, (byte) 0, 10000);
		ImageRenderer.queueImage(11, 26, x + offset - 3, y, (byte) 0,
				(byte) 1, 10000);
	}

	/**
	 * visible = h / 20 lines. A held key resets the timer and position. When the lines overflow,
	 * the text starts moving up one pixel per frame after the 20-frame delay, and past 20 * count
	 * it restarts at -h - 5 so it scrolls in again from below. With h 42 and 3 lines, scrolling
	 * runs to 60 and then resets to -47.
	 */
	public static void drawScrollableList(String[] lines, int x, int y, int w,
			int h, int color, int alpha) {
		ImageRenderer.queueClip(x, y, w, h, alpha);
		int visible = h / 20;
		int count = lines.length;
		if (MainCanvas.keyHeld) {
			scrollTimer = 20;
			scrollPos = 0;
		}
		if (count > visible) {
			if (scrollTimer > 0) {
				scrollTimer -= 1;
			}
			if (scrollTimer == 0) {
				scrollPos += 1;
				if (scrollPos >= 20 * count) {
					scrollPos = -h - 5;
				}
			}
		}
		for (int i = 0; i < count; i++) {
			ImageRenderer.queueText(lines[i], x, y + 20 * i
					- scrollPos, (byte) 0, color, alpha);
		}
		ImageRenderer.queueClip(TileMap.cameraX, TileMap.cameraY, 240, 320,
				alpha);
	}

	/**
	 * Line count is the character count divided by lineWidth, rounded up: 20 characters at 8 per
	 * line give 3. Overflowing text scrolls with the same timer rules as drawScrollableList.
	 */
	public static void drawScrollableChars(char[][] cs, int x, int y, int w,
			int h, int lineWidth, int alpha) {
		ImageRenderer.queueClip(x, y, w, h, alpha);
		int visible = h / 20;
		int total = (cs[0].length + lineWidth - 1)
				/ lineWidth;
		if (MainCanvas.keyHeld) {
			scrollTimer = 20;
			scrollPos = 0;
		}
		if (total > visible) {
			if (scrollTimer > 0) {
				scrollTimer -= 1;
			}
			if (scrollTimer == 0) {
				scrollPos += 1;
				if (scrollPos >= 20 * total) {
					scrollPos = -h - 5;
				}
			}
		}
		ImageRenderer.queueCharRow(cs, x, y - scrollPos,
				MainCanvas.charWidth, 20, lineWidth, (byte) 0, alpha);
		ImageRenderer.queueClip(TileMap.cameraX, TileMap.cameraY, 240, 320,
				alpha);
	}

	/**
	 * Returns when everything fits. Since visible is at least 1 for every caller, total is then at
	 * least 2 and total - 1 is never zero. Thumb y = y + (h - barHeight) * pos / (total - 1):
	 * track 108, pos 3, total 8 gives y + 42.
	 */
	private static void drawScrollbar(int x, int y, int h, int visible,
			int total, int pos, int alpha) {
		if (visible >= total) {
			return;
		}
		ImageRenderer.queueRect(x - barWidth, y, barWidth - 2, h,
				true, (byte) 0, 3478272, alpha);
		ImageRenderer.queueRect(x - barWidth + 1, y + 1, barWidth - 4,
				h - 2, true, (byte) 0, 13732422, alpha);
		ImageRenderer.queueRect(x - barWidth + 2, y + 2, barWidth - 6,
				h - 4, true, (byte) 0, 15255936, alpha);
		ImageRenderer.queueImage(11, 14, x - barWidth - 2,
				y + (h - barHeight) * pos / (total - 1),
				(byte) 0, (byte) 0, alpha);
	}

	/**
	 * Cuts s into pieces of width characters, one per line, and returns the number of lines drawn.
	 * The do-while means an empty string still draws one empty line and counts 1: length 30 at
	 * width 13 gives 13, 13 and 4 characters and returns 3.
	 */
	public static int drawWrappedText(String s, int x, int y, int lineH,
			int color, int alpha, int width, byte modeA) {
		int start = 0;
		int lines = 0;
		int length = s.length();
		int end;
		do {
			end = Math.min(start + width, length);
			ImageRenderer.queueText(s.substring(start, end), x, y + lines
					* lineH, modeA, color, alpha);
			start = end;
			lines++;
		} while (end < length);
		return lines;
	}

	// "#X" switches the color code for the characters that follow it.
	public static void parseColoredText(String s, char[][] out) {
		// Each '#' and the code character after it take no output cells, so the arrays are length
		// - 2 per '#'. Every '#' must be followed by a code character, since the loop reads it.
		// Colors start at 'A': "ab#Bcd" gives characters a, b, c, d with colors A, A, B, B.
		int length = s.length();
		int count = length;
		for (int i = 0; i < length; i++) {
			if (s.charAt(i) == '#') {
				count -= 2;
			}
		}
		out[0] = new char[count];
		out[1] = new char[count];
		int n = 0;
		char color = 'A';
		for (int i = 0; i < length; i++) {
			char ch = s.charAt(i);
			if (ch == '#') {
				i++;
				color = s.charAt(i);
			} else {
				out[0][n] = ch;
				out[1][n] = color;
				n++;
			}
		}
	}

	/**
	 * Reads /gameInfo.txt line by line. A line containing an opening tag starts a section, and the
	 * lines after it are collected until one containing "/>" copies them into the matching array
	 * (help, about, game names, game descriptions, tips). The tag lines themselves are never
	 * stored, and lines outside a section are ignored.
	 */
	static void loadHelpText() {
		int section = 0;
		Vector list = new Vector();
		String[] lines = Config.split(
				EventSystem.loadText("/gameInfo.txt"), "\n");
		for (int i = 0; i < lines.length; i++) {
			if (section != 0) {
				if (lines[i].indexOf("/>") != -1) {
					switch (section) {
					case 1:
						helpTexts = new String[list.size()];
						list.copyInto(helpTexts);
						break;
					case 2:
						aboutTexts = new String[list.size()];
						list.copyInto(aboutTexts);
						break;
					case 3:
						MainCanvas.moreGameNames = new String[list.size()];
						list.copyInto(MainCanvas.moreGameNames);
						break;
					case 4:
						MainCanvas.moreGameDescriptions = new String[list.size()];
						list.copyInto(MainCanvas.moreGameDescriptions);
						break;
					case 5:
						MainCanvas.tips = new String[list.size()];
						list.copyInto(MainCanvas.tips);
						break;
					default:
						break;
					}
					list.removeAllElements();
					section = 0;
				} else {
					list.addElement(lines[i]);
				}
			} else if (lines[i].indexOf("<help") != -1) {
				section = 1;
			} else if (lines[i].indexOf("<about") != -1) {
				section = 2;
			} else if (lines[i].indexOf("<game") != -1) {
				section = 3;
			} else if (lines[i].indexOf("<dis") != -1) {
				section = 4;
			} else if (lines[i].indexOf("<load") != -1) {
				section = 5;
			}
		}
	}
}
