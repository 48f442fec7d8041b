/*
 * Runs a turn-based battle on a 240x320 screen. startBattle gathers player roles, enemies and
 * allied units into the shared static units array, puts each on one of twelve screen slots, and
 * seeds a readiness gauge from its agility. Each frame, update advances the state machine held in
 * state: in state 1 gauges fill until a living, idle unit reaches 192000, and state 4 shows any
 * turn-start message and then either opens the command menu for a player role or hands the unit to
 * aiAct. keyPressed drives the player's menus (states 2, 3, 5 and 7), and each finished choice
 * resolves targets, marks the unit acting and returns to state 1. Once checkOutcome reports an
 * end, drawOutcome leads either to the rewards of state 11 and the level-ups of state 12, or back
 * to MainCanvas.
 */
import java.util.Vector;

public final class BattleScreen {
	/**
	 * Static and reassigned by every constructor call, so the static helpers reach the most recent
	 * GameMain.
	 */
	static GameMain game;
	MainCanvas controller;
	private static final int screenWidth = 240;
	private static final int screenHeight = 320;
	public static final byte ACTION_NONE = -1;
	public static final byte ACTION_ATTACK = 0;
	public static final byte ACTION_DEFEND = 1;
	public static final byte ACTION_SKILL = 2;
	public static final byte ACTION_ITEM = 3;
	public static final byte ACTION_MOVE = 4;
	public static final byte ACTION_FLEE = 5;
	public static final byte ACTION_WAIT = 6;
	public static final byte ACTION_FORMATION = 7;
	public static final byte ACTION_COMMAND = 8;
	public static final byte SIDE_ENEMY = 9;
	public static final byte ACTION_SUMMON = 10;
	public static final byte ACTION_GUARD = 11;
	public static final byte ACTION_RETREAT = 12;
	public static final byte ACTION_USE = 13;
	public static final byte MAX_ACTION_TYPE = 6;
	public static final short COL_LEFT = 45;
	public static final short COL_MID = 70;
	public static final short ROW_TOP = 190;
	public static final short ROW_BOTTOM = 220;
	public static final short ROW_FRONT = 255;
	public static final int[][] FRONT_SLOTS = {
			{70, 220},
			{120, 220},
			{170, 220}
	};
	/**
	 * Twelve {x, y} screen positions. Indices 2k and 2k+1 share a row (y 190, 220, 255 for k = 0,
	 * 1, 2 and again for k = 3, 4, 5); even indices are the inner column and odd ones the outer.
	 * Slots 0 to 5 sit on the left half and 6 to 11 mirror them on the right. startBattle puts
	 * enemies on 0 to 5 and player roles on 6 to 11.
	 */
	public static final int[][] SLOT_POSITIONS = {
			{70, 190},
			{45, 190},
			{70, 220},
			{45, 220},
			{70, 255},
			{45, 255},
			{170, 190},
			{195, 190},
			{170, 220},
			{195, 220},
			{170, 255},
			{195, 255}
	};
	public static final byte PHASE_IDLE = 0;
	public static final byte PHASE_PREPARE = 1;
	public static final byte PHASE_ACT = 2;
	public static final byte PHASE_RESULT = 3;
	public static final byte PHASE_END = 4;
	public static final byte PHASE_WIN = 5;
	/**
	 * Built by startBattle in spec order: player roles first, then enemies, then allied units. The
	 * enemy branch of startBattle relies on this order to index enemyUnits.
	 */
	public static BattleUnit[] units;
	/**
	 * Shared counter whose meaning depends on state: the target cursor's slot in state 3, and a
	 * frame counter in the intro, outcome, reward and level-up displays. setState resets it to 0.
	 */
	private static int menuIndex = 0;
	/**
	 * Battle phase: 0 intro, 1 gauges filling, 2 command menu, 3 target select, 4 turn start, 5
	 * item list, 7 skill list, 8 outcome, 11 win rewards, 12 or 13 level-up.
	 */
	public static byte state = 0;
	/**
	 * The state in force before the last setState. Target select uses it to know where cancel
	 * returns and whether an item must be spent.
	 */
	private static byte previousState = 0;
	/**
	 * Set by checkOutcome: -1 while the battle runs, 0 when the player side is wiped out, 1 when
	 * the enemies are, and 2 when battleOver was set.
	 */
	public static byte battleOutcome;
	static boolean canEscape;
	static boolean autoBattle;
	private static boolean autoMode;
	static byte targetIndex = -1;
	/**
	 * Index in units of the unit taking its turn, as found by findReadyUnit; -1 while gauges are
	 * still filling.
	 */
	static byte activeUnit = 0;
	static boolean battleOver;
	/**
	 * When false, gauges stop, key presses are ignored and drawOverlay draws only the background.
	 */
	static boolean running = true;
	/**
	 * While set, applyPoison deals no damage to units whose modelId is below 3. It is cleared when
	 * the battle moves to the outcome state.
	 */
	static boolean frozen = false;
	/**
	 * Holds one {index within its source list, type (0 player, 1 enemy, 2 ally), slot} triple per
	 * unit between the two passes of startBattle.
	 */
	Vector unitSpecs = new Vector();
	static final short UNIT_WIDTH = 192;
	/**
	 * Fill divisors indexed by gaugeRateIndex. A unit gains 192000 / PRIORITY_TABLE[i] per tick,
	 * so index 0 needs 80 ticks to fill an empty gauge and index 10 only 25. initGauges also
	 * divides 192000 by the table length (11).
	 */
	static final byte [] PRIORITY_TABLE = new byte[] {
			80, 72, 64, 57, 51,
			45, 40, 36, 32, 28,
			25 };
	private static byte selectedTarget;
	static final byte FORMATION_FRONT = 0;
	static final byte FORMATION_MID = 1;
	static final byte FORMATION_BACK = 2;
	static final byte FORMATION_GUARD = 3;
	static final byte FORMATION_FLANK = 4;
	String message;
	int messageTimer = 0;
	static short fadeStep = 0;
	static boolean fadeOn = false;
	String levelUpName;
	String actionName;
	int levelUpLevel;
	int levelUpPoints = 0;
	/**
	 * Scratch buffer reused by drawPartyStatus for the four numbers shown per role.
	 */
	static short[] combatStats = new short[4];
	/**
	 * Percent multipliers applied to the summed experience and gold in grantRewards; 100 leaves
	 * them unchanged.
	 */
	static int expRate = 100;
	static int goldRate = 100;
	/**
	 * Frame counter for the reward and level-up phases. The call made at 0 does the bookkeeping,
	 * and later calls only draw.
	 */
	int phaseTicks;
	int baseGold;
	int baseExp;
	int bonusGold;
	int bonusExp;
	static byte tierA = 3;
	static byte tierB = 1;
	static byte tierC = 1;
	static byte tierD = 3;
	static int offsetA = 20;
	static int offsetB = 40;
	static int offsetC = 46;
	static int offsetD = 4;
	/**
	 * When set, drawOverlay shows a banner for about 11 frames and then clears the flag.
	 */
	static boolean comboOn = false;
	int comboTimer = 0;
	public static final byte STYLE_0 = 0;
	public static final byte STYLE_1 = 1;
	public static final byte STYLE_2 = 2;
	static byte backgroundType;
	/**
	 * Per-frame {x, y} offsets for rising popups. x stays 0 while y climbs by up to 34 pixels over
	 * nine frames, slowing toward the end.
	 */
	byte[][] layoutOffsets = new byte [][]{
			new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0},
			new byte[] {0,-12,-22,-27,-31,-33,-34,-34,-34}
		};
	/**
	 * Each entry is an int[6] of {value, kind, x, y, frame, depth}. addPopup adds it and
	 * drawPopups removes it once its frame runs out.
	 */
	static Vector popups = new Vector();
	public static final byte MENU_0 = 0;
	public static final byte MENU_1 = 1;
	public static final byte screenHeightAlt = 2;
	public static final byte MENU_3 = 3;
	public static final byte MENU_4 = 4;
	public static final byte MENU_5 = 5;
	/**
	 * Command icon under the cursor, 0 to 4, in the icon order of drawCommandIcons. keyPressed
	 * moves it and startBattle starts it at 1.
	 */
	public static int menuCursor;
	/**
	 * Rows of four ints handed to queueImageFromInts. drawCommandIcons picks rows through its
	 * frame, highlight and label tables.
	 */
	int[][] iconTable = new int[][]{ { 0, 0, 48, 48},
					{ 48, 36, 36, 36 },
					{ 38, 72, 50, 50 },
					{ 0, 48, 38, 38 },
					{ 48, 0, 36, 36 },
					{ 0, 85, 38, 38 },
					{ 86, 0, 27, 21 },
					{ 85, 21, 28, 21 },
					{ 88, 42, 25, 21 },
					{ 88, 63, 25, 22 },
					{ 89, 85, 24, 22 }
				};
	static final byte PRIORITY_HIGH = 3;
	static final byte PRIORITY_LOW = 2;
	/**
	 * Runner kept by setCallback until runCallback fires it once.
	 */
	ScriptRunner callback;
	short callbackArg;

	public BattleScreen(final GameMain gameMain) {
		game = gameMain;
		controller = MainCanvas.instance;
	}
	public void init() {
	}
	/**
	 * Resetting menuIndex gives every state a fresh cursor or frame count. previousState lets
	 * target select return to the menu it came from.
	 */
	public void setState(final byte newState) {
		menuIndex = 0;
		previousState = state;
		state = newState;
	}
	/**
	 * Builds the unit list in two passes: first a spec per combatant with its slot, then the units
	 * array from those specs. It then seeds speed levels and gauges. assignSpeedLevels must run
	 * before initGauges, because each gauge starts at speedLevel times a fixed step.
	 */
	public void startBattle() {
		unitSpecs.removeAllElements();
		byte[] parts = null;
		// Player roles take the side's layout shifted by 6 onto the right half. With three roles,
		// createTurnSlots gives {2, 5, 1}, so the roles land on slots 8, 11 and 7.
		if (game.activeRoleIndices != null)
			for (int i = 0; i < game.activeRoleIndices.length; ++i) {
				parts = createTurnSlots(game.activeRoleIndices.length);
				unitSpecs.addElement(new byte[] { (byte) i, 0, (byte) (parts[i] + 6) });
			}
		// Enemies use the layout unshifted, on slots 0 to 5.
		if (game.enemySlots != null)
			for (int i = 0; i < game.enemySlots.length; ++i) {
				parts = createTurnSlots(game.enemySlots.length);
				unitSpecs.addElement(new byte[]{(byte) i, 1, parts[i]});
			}
		// Every allied unit is given slot 6.
		if (game.battleRes != null)
			for (int i = 0; i < game.battleRes.length; ++i)
				unitSpecs.addElement(new byte[]{(byte) i, 2, 6});
		units = new BattleUnit[unitSpecs.size()];
		for (int i = 0; i < unitSpecs.size(); ++i) {
			byte[] params = (byte[]) unitSpecs.elementAt(i);
			byte idx = params[0];
			byte type = params[1];
			byte lv = params[2];
			switch (type) {
				case 0:
					units[i] = game.roles[game.activeRoleIndices[idx]];
					break;
				// Enemy objects come from the reusable enemyUnits array, at the position that
				// follows the player roles. Each is re-initialised from its slot data and name.
				case 1:
					game.enemyUnits[i - game.activeRoleIndices.length].init(game.enemySlots[idx], game.enemyNames[idx]);
					units[i] = game.enemyUnits[i - game.activeRoleIndices.length];
					break;
				// Allied units are created fresh for each battle and given a fixed name string.
				case 2:
					units[i] = new BattleUnit();
					units[i].init(game.battleRes[idx], "\u53cb\u519b");
					break;
			}
			// setupUnit runs for every type, so reused role objects also get a cleared status
			// table and a new position.
			setupUnit(units[i], type, lv);
		}
		game.battleFlag = false;
		autoMode = false;
		game.inCombat = true;
		// The cursor starts on icon 1, which on confirm loads the unit's first skill.
		menuCursor = 1;
		menuIndex = 0;
		assignSpeedLevels();
		initGauges();
		battleOver = false;
		running = true;
	}

	/**
	 * Gives the unit an empty 16-by-2 status table, records its side and slot, moves it to the
	 * slot's screen position and resets its animation and state.
	 */
	private static void setupUnit(final BattleUnit unit, final int type, final int lv) {
		unit.statusEffects = new short[16][2];
		unit.side = (byte) type;
		unit.slot = (byte) lv;
		unit.posX = SLOT_POSITIONS[lv][0];
		unit.posY = SLOT_POSITIONS[lv][1];
		unit.setAnimation((byte) 0);
		unit.resetState();
	}

	// slot layout for a side with the given number of members
	private static byte[] createTurnSlots(final int maxSlots) {
		// Entry i is the slot for the side's i-th member, before startBattle adds 6 for player
		// roles. One member takes slot 3, two take 5 and 1, and six fill every slot. Counts
		// outside 1 to 6 leave the result null.
		byte[] slots = null;
		switch (maxSlots) {
			case 1:
				slots = new byte[]{3};
				break;
			case 2:
				slots = new byte[]{5, 1};
				break;
			case 3:
				slots = new byte[]{2, 5, 1};
				break;
			case 4:
				slots = new byte[]{0, 2, 4, 3};
				break;
			case 5:
				slots = new byte[]{0, 2, 4, 1, 5};
				break;
			case 6:
				slots = new byte[]{0, 2, 4, 1, 3, 5};
				break;
		}
		return slots;
	}

	/**
	 * Sorts agility into descending order with a bubble sort that swaps order alongside, so
	 * order[0] ends up as the fastest unit's index. The spread between fastest and slowest,
	 * divided by the highest level present, sets the fastest unit's level through speedLevelFor.
	 * Every other unit drops one level per spread-sized gap below the fastest, never under 1.
	 * Example: agilities 50, 30 and 20 with a highest level of 5 give (50-20)/5+1 = 7, so top is
	 * 7; the others get 7-20/5 = 3 and 7-30/5 = 1.
	 */
	private void assignSpeedLevels() {
		int[] order = new int[units.length];
		int[] agility = new int[units.length];
		for (int i = 0; i < order.length; ++i) {
			order[i] = i;
			agility[i] = getAgility(units[i]);
		}
		// sort by agility, fastest first
		for (int pass = 0; pass < order.length - 1; ++pass) {
			for (int i = 0; i < order.length - 1; ++i) {
				if (agility[i] < agility[i + 1]) {
					int tmp = agility[i];
					agility[i] = agility[i + 1];
					agility[i + 1] = tmp;
					int tmpIndex = order[i];
					order[i] = order[i + 1];
					order[i + 1] = tmpIndex;
				}
			}
		}
		int spread = maxLevel();
		// The argument is capped at PRIORITY_TABLE.length - 2 = 9, so the fastest unit gets a
		// level from 5 to 9.
		byte top = (byte) speedLevelFor(Math.min((agility[0] - agility[agility.length - 1]) / spread + 1, PRIORITY_TABLE.length - 2));
		units[order[0]].speedLevel = top;
		for (int i = 1; i < order.length; ++i) {
			int level = Math.max(top - (agility[0] - agility[i]) / spread, 1);
			units[order[i]].speedLevel = (byte) level;
		}
	}

	/**
	 * Each speed level is worth 192000 / 11 = 17454 gauge points. A unit at level 7 therefore
	 * starts at 122178 and has less left to fill than slower units.
	 */
	private void initGauges() {
		int step = 192000 / PRIORITY_TABLE.length;
		for (int i = 0; i < units.length; ++i)
			units[i].gauge = Math.max(units[i].speedLevel, 0) * step;
	}

	/**
	 * Maps the spread bucket to a starting level: 1 to 3 give 5, 4 and 5 give 6, 6 and 7 give 7, 8
	 * gives 8, and anything else gives 9.
	 */
	private int speedLevelFor(final int value) {
		switch (value) {
			case 1:
			case 2:
			case 3:
				return 5;
			case 4:
			case 5:
				return 6;
			case 6:
			case 7:
				return 7;
			case 8:
				return 8;
			default:
				return 9;
		}
	}

	/**
	 * Highest level among all units, which assignSpeedLevels uses as its agility step. The scan
	 * starts from 0, so the result is 0 when no level is positive.
	 */
	private int maxLevel() {
		byte max = 0;
		for (int i = 0; i < units.length; ++i)
			if (units[i].level > max)
				max = units[i].level;
		return max;
	}

	private int getAgility(final BattleUnit unit) {
		return unit.agility;
	}

	/**
	 * Draws the bar background and one marker per living unit, shifted right by gauge/1000, so a
	 * full 192000 gauge sits 192 pixels along. Marker depth grows with gauge/2000. Side 0 shows
	 * the unit's face frame, side 1 a fixed 16x21 cell, and any other side another fixed cell.
	 */
	private void drawTurnBar(final int x, final int y, final int depth) {
		ImageRenderer.queueImage(0, 3, x, y, (byte) 0, (byte) 0, depth);
		for (int i = 0; i < units.length; ++i) {
			if (units[i].isAlive()) {
				switch (units[i].side) {
					case 0:
						ImageRenderer.queueImageSized(0, 4, x + 24 - 8 + units[i].gauge / 1000, y + 18, units[i].face * 16, 0, 16, 18, (byte) 2,
								(byte) 0, depth + units[i].gauge / 2000);
						break;
					case 1:
						ImageRenderer.queueImageSized(0, 4, x + 24 - 8 + units[i].gauge / 1000, y + 11, 64, 0, 16, 21, (byte) 0, (byte) 0,
								depth + units[i].gauge / 2000);
						break;
					default:
						ImageRenderer.queueImageSized(0, 4, x + 24 - 8 + units[i].gauge / 1000, y + 18, 48, 0, 16, 18, (byte) 2, (byte) 0,
								depth + units[i].gauge / 2000);
						break;
				}
			}
		}
	}

	/**
	 * Each call either hands the turn to a ready unit (state 4, with the menu cursor back on icon
	 * 1) or, when none is ready, adds each living unit's rate to its gauge, clamped at 192000. At
	 * table index 7 the rate is 192000/36 = 5333 per tick. Fallen units keep whatever gauge they
	 * had.
	 */
	private void updateGauges() {
		if (!running)
			return;
		activeUnit = findReadyUnit();
		if (activeUnit == -1) {
			for (int i = 0; i < units.length; ++i) {
				int rate = 192000 / PRIORITY_TABLE[gaugeRateIndex(units[i])];
				if (units[i].isAlive()) {
					units[i].gauge += rate;
					units[i].gauge = Math.min(units[i].gauge, 192000);
				}
			}
			return;
		}
		setState((byte) 4);
		menuCursor = 1;
	}

	/**
	 * Index into PRIORITY_TABLE: speedLevel plus statusEffects[8][1]/15, cast to byte and clamped
	 * to 0..10. Speed level 5 with a status value of 30 gives index 7.
	 */
	private byte gaugeRateIndex(final BattleUnit unit) {
		return (byte) Math.min(Math.max((byte) (unit.speedLevel + unit.statusEffects[8][1] / 15), 0), PRIORITY_TABLE.length - 1);
	}

	/**
	 * Scans in array order, so when several units fill on the same tick, the earliest in units
	 * goes first. A unit still marked acting is skipped. With no ready unit, the tile camera is
	 * reset to 0, 0.
	 */
	public byte findReadyUnit() {
		for (int i = 0; i < units.length; ++i)
			if (units[i].isAlive() && !units[i].acting && units[i].gauge >= 192000)
				return (byte) i;
		TileMap.setCamera(0, 0);
		return -1;
	}

	/**
	 * State 1 waits on this: events and gauges advance only while no unit is busy.
	 */
	public static boolean anyBusy() {
		for (int i = 0; i < units.length; ++i)
			if (units[i].busy)
				return true;
		return false;
	}

	/**
	 * Fills unit.targets for the loaded skill. Modes 0, 1, 4 and 7 take the single unit at
	 * selectedTarget. Modes 2 and 5 take it plus random extra units of the allied or opposing
	 * team, up to two in all. Modes 3, 6 and 8 take every living unit of the allied team, the
	 * opposing team, or all three sides. Any other mode leaves targets null. selectedTarget must
	 * be set before the call.
	 */
	private static void selectTargets(final BattleUnit unit) {
		unit.targets = null;
		int count = 2;
		switch (unit.skill.targetMode) {
			case 0:
			case 1:
			case 4:
			case 7:
				unit.targets = new BattleUnit[1];
				unit.targets[0] = units[selectedTarget];
				break;
			case 2:
				selectRandomTargets(unit, allySidesOf(unit.side), count);
				break;
			case 3:
				selectAllTargets(unit, allySidesOf(unit.side));
				break;
			case 5:
				selectRandomTargets(unit, enemySidesOf(unit.side), count);
				break;
			case 6:
				selectAllTargets(unit, enemySidesOf(unit.side));
				break;
			case 8:
				selectAllTargets(unit, new byte[]{0, 1, 2});
				break;
		}
	}

	/**
	 * The first target is selectedTarget. The rest are redrawn at random until a living unit on
	 * one of the sides, not already chosen, turns up. The array length is capped at the number of
	 * living units on those sides; for example, max 2 with three living enemies gives two targets.
	 */
	private static void selectRandomTargets(final BattleUnit unit, final byte[] sides, final int max) {
		unit.targets = new BattleUnit[Math.min(max, countAlive(sides))];
		unit.targets[0] = units[selectedTarget];
		byte[] chosen = new byte[unit.targets.length];
		for (int i = 0; i < chosen.length; ++i)
			chosen[i] = -1;
		chosen[0] = selectedTarget;
		for (int i = 1; i < unit.targets.length; ++i) {
			byte pick;
			for (pick = (byte) ImageRenderer.randomUpTo(units.length - 1); !units[pick].isAlive() || !isOnSide(units[pick], sides) || !notChosen(chosen, pick, i); pick = (byte) ImageRenderer.randomUpTo(units.length
					- 1)) {}
			unit.targets[i] = units[pick];
			chosen[i] = pick;
		}
	}

	/**
	 * True when index does not occur among the first count entries of chosen.
	 */
	private static boolean notChosen(final byte[] chosen, final int index, final int count) {
		for (int i = 0; i < count; ++i)
			if (chosen[i] == index)
				return false;
		return true;
	}

	/**
	 * Collects every living unit on the given sides in units order. start resumes the scan one
	 * past the last match, so no unit is taken twice.
	 */
	private static void selectAllTargets(final BattleUnit unit, final byte[] sides) {
		int start = 0;
		unit.targets = new BattleUnit[countAlive(sides)];
		for (int i = 0; i < unit.targets.length; ++i) {
			boolean found = false;
			for (int j = start; j < units.length; ++j) {
				for (int k = 0; k < sides.length; ++k) {
					if (units[j].side == sides[k] && units[j].isAlive()) {
						unit.targets[i] = units[j];
						found = true;
						break;
					}
				}
				if (found) {
					start = j + 1;
					break;
				}
			}
		}
	}

	/**
	 * Counts the living units whose side appears in sides.
	 */
	private static byte countAlive(final byte[] sides) {
		byte count = 0;
		for (int i = 0; i < units.length; ++i)
			for (int j = 0; j < sides.length; ++j)
				if (units[i].side == sides[j] && units[i].isAlive())
					count++;
		return count;
	}

	/**
	 * Sides 0 and 2 oppose side 1, and side 1 opposes both; any other side yields null.
	 */
	private static byte[] enemySidesOf(final int side) {
		switch (side) {
			case 0:
			case 2:
				return new byte[]{1};
			case 1:
				return new byte[]{0, 2};
			default:
				return null;
		}
	}

	/**
	 * Sides 0 and 2 form one team and side 1 is its own; any other side yields null.
	 */
	private static byte[] allySidesOf(final int side) {
		switch (side) {
			case 0:
			case 2:
				return new byte[]{0, 2};
			case 1:
				return new byte[]{1};
			default:
				return null;
		}
	}

	/**
	 * Also true when the side has no units at all.
	 */
	public boolean isSideDefeated(final byte side) {
		for (int i = 0; i < units.length; ++i)
			if (units[i].side == side && units[i].isAlive())
				return false;
		return true;
	}

	/**
	 * Enemies are checked before players, so if both are wiped out on the same frame the result is
	 * 1. Only side 0 counts for defeat, so standing side-2 units do not prevent outcome 0.
	 */
	private void checkOutcome() {
		if (battleOver)
			battleOutcome = 2;
		else if (isSideDefeated((byte) 1))
			battleOutcome = 1;
		else if (isSideDefeated((byte) 0))
			battleOutcome = 0;
		else
			battleOutcome = -1;
	}

	/**
	 * Reached from startTurn for side 1 and 2 units, and from drawCommandMenu when auto mode or a
	 * non-player unit holds state 2. After targeting, the unit starts acting and the battle
	 * returns to state 1.
	 */
	private void aiAct(final BattleUnit unit) {
		chooseAiSkill(unit);
		selectTargets(unit);
		unit.acting = true;
		unit.actionFrame = 0;
		setState((byte) 1);
	}

	/**
	 * aiType picks the skill from turnCount patterns. Type 0 uses skill 0. Type 1 uses a random
	 * skill from index 1 up, with a level-based chance. Type 2 uses skill 1 when turnCount % 3 is
	 * 1. Type 3 uses skill 2 on multiples of 5 and skill 1 at remainder 3. Type 4 uses skill 2 at
	 * turnCount % 6 of 1, and skill 1 at 2 or 5. Units below level 5 use skill 0 whatever their
	 * type.
	 */
	private void chooseAiSkill(final BattleUnit unit) {
		byte skillIndex = 0;
		switch (unit.aiType) {
			case 0:
				skillIndex = 0;
				break;
			case 1:
				if (rollSkillChance(unit.level)) {
					skillIndex = (byte) ImageRenderer.randomRange(1, unit.skills.length - 1);
					break;
				}
				skillIndex = 0;
				break;
			case 2:
				if (unit.turnCount % 3 == 1) {
					skillIndex = 1;
					break;
				}
				skillIndex = 0;
				break;
			case 3: {
				int cycle = 5;
				if (unit.turnCount % cycle == 0) {
					skillIndex = 2;
					break;
				}
				if (unit.turnCount % cycle == 3) {
					skillIndex = 1;
					break;
				}
				skillIndex = 0;
				break;
			}
			case 4: {
				int cycle = 6;
				if (unit.turnCount % cycle == 1) {
					skillIndex = 2;
					break;
				}
				if (unit.turnCount % cycle != 2 && unit.turnCount % cycle != 5) {
					skillIndex = 0;
					break;
				}
				skillIndex = 1;
				break;
			}
		}
		if (unit.level < 5)
			skillIndex = 0;
		GameMain.loadSkillToRole(unit, unit.skills[skillIndex], true);
		selectedTarget = pickAiTarget(unit.skill.targetMode, unit);
	}

	/**
	 * The chance starts at 22 and grows by 1 per two levels, capped at 60. Level 20 gives 32;
	 * level 76 and above give 60.
	 */
	private boolean rollSkillChance(final int level) {
		return ImageRenderer.chance(Math.min(22 + level / 2, 60));
	}

	/**
	 * Modes 0 and 8 return activeUnit. Modes 1 to 3 pick a random living member of the unit's own
	 * team, and 4 to 6 a random living opponent. Mode 7 and any unknown mode fall back to unit 0.
	 */
	private byte pickAiTarget(final byte mode, final BattleUnit unit) {
		byte target = 0;
		switch (mode) {
			case 0:
			case 8:
				target = activeUnit;
				break;
			case 1:
			case 2:
			case 3:
				target = randomUnitOf(allySidesOf(unit.side));
				break;
			case 4:
			case 5:
			case 6:
				target = randomUnitOf(enemySidesOf(unit.side));
				break;
		}
		return target;
	}

	/**
	 * Needs at least one living unit on the given sides, since it keeps redrawing random indices
	 * until one lands on such a unit.
	 */
	private byte randomUnitOf(final byte[] sides) {
		byte pick;
		for (pick = (byte) ImageRenderer.randomUpTo(units.length - 1); !units[pick].isAlive() || !isOnSide(units[pick], sides); pick = (byte) ImageRenderer.randomUpTo(units.length - 1)) {}
		return pick;
	}

	private static boolean isOnSide(final BattleUnit unit, final byte[] sides) {
		for (int i = 0; i < sides.length; ++i)
			if (unit.side == sides[i])
				return true;
		return false;
	}

	/**
	 * Every unit animates each frame. The switch then handles only the states that advance without
	 * input: 0 moves on after one frame, 1 fills gauges or ends the battle, and 4 runs the turn
	 * start. The other states are driven by keyPressed and draw.
	 */
	public void update() {
		GameMain.updateCameraShake();
		for (int i = 0; i < units.length; ++i)
			units[i].update();
		switch (state) {
			case 0:
				if (++menuIndex >= 1)
					setState((byte) 1);
				break;
			case 1:
				// The outcome is rechecked every frame before statuses tick.
				checkOutcome();
				updateStatuses();
				if (battleOutcome == -1) {
					if (!anyBusy()) {
						EventSystem.update();
						updateGauges();
					}
					break;
				}
				// The battle leaves state 1 only once no unit is busy, so the last animations can
				// finish.
				if (!anyBusy()) {
					frozen = false;
					setState((byte) 8);
				}
				break;
			case 4:
				startTurn(units[activeUnit]);
				break;
		}
	}

	private void updateStatuses() {
		for (int i = 0; i < units.length; ++i)
			units[i].updateStatus();
	}

	/**
	 * On the first frame (messageTimer 0), a unit with status 2 takes its poison damage, and a
	 * unit that cannot act gets a message. Otherwise the timer jumps to 10 to skip the message.
	 * The banner shows until the timer passes 10, and the turn is dispatched when it passes 14:
	 * after 15 frames with a message, or 5 without. A unit that died or cannot act ends its turn
	 * and gauges resume.
	 */
	private void startTurn(final BattleUnit unit) {
		if (messageTimer == 0) {
			message = null;
			if (unit.hasStatus(2)) {
				message = new StringBuffer().append(unit.name).append("\u6bd2\u53d1").toString();
				applyPoison(unit);
			} else if (unit.cannotAct()) {
				message = new StringBuffer().append(unit.name).append("\u4e0d\u80fd\u884c\u52a8").toString();
			} else {
				messageTimer = 10;
			}
		}
		// drawBanner ignores null, so frames without a message draw nothing.
		drawBanner(message, 0);
		if (++messageTimer > 10) {
			message = null;
			if (messageTimer > 14) {
				messageTimer = 0;
				if (unit.isAlive() && !unit.cannotAct()) {
					switch (unit.side) {
						case 0:
							setState((byte) 2);
							break;
						case 1:
						case 2:
							aiAct(unit);
							break;
					}
				} else {
					unit.endTurn();
					setState((byte) 1);
				}
			}
		}
	}

	/**
	 * Restarts the overlay from its first color; drawFade advances it.
	 */
	public static void startFade() {
		fadeOn = true;
		fadeStep = 0;
	}

	public static void stopFade() {
		fadeOn = false;
	}

	/**
	 * Moves one color per call and then holds the last entry until stopFade. Each color is queued
	 * as a 240x320 block at the camera, at depth 2000.
	 */
	public void drawFade() {
		if (!fadeOn)
			return;
		int[] colors = {0, 570425344, 1140850688, -2013265920, -1442840576, -16777216};
		ImageRenderer.queueRgbBlock(TileMap.cameraX, TileMap.cameraY, 240, 320, colors[fadeStep], 2000);
		if (++fadeStep > colors.length - 1)
			fadeStep = (short) (colors.length - 1);
	}

	/**
	 * Every frame queues the background and overlay, popups, tip, units, fade and effects, then
	 * the panel for the current state. drawCommandMenu can call aiAct, so state may change during
	 * drawing.
	 */
	public void draw() {
		drawOverlay();
		drawPopups();
		game.drawTip();
		for (int i = 0; i < units.length; ++i)
			units[i].draw();
		drawFade();
		EffectManager.update();
		EffectManager.draw();
		switch (state) {
			case 0:
				drawIntro();
				break;
			case 2:
				drawCommandMenu();
				break;
			case 3:
				drawTargetSelect();
				break;
			case 5:
				GameUi.drawBattleItemList();
				break;
			case 7:
				GameUi.drawBattleSkillList();
				break;
			case 8:
				drawOutcome();
				break;
			case 11:
				drawVictory();
				break;
			case 12:
				processLevelUps();
				break;
			case 13:
				processLevelUps();
				break;
		}
	}

	/**
	 * One talent point on even levels, none on odd ones.
	 */
	byte talentPointsGained(final BattleUnit unit, final int level) {
		if (level % 2 == 0)
			return 1;
		return 0;
	}

	/**
	 * Handles one level-up per cycle. At phaseTicks 0 it takes the first player role whose exp
	 * covers expNext below level 99, spends that exp and raises its level by one; later frames
	 * draw the panel. A key press in state 12 resets phaseTicks once the panel has run three
	 * frames, so the scan repeats, and further level-ups, even for the same role, come one at a
	 * time. When no role qualifies, the next frame switches MainCanvas to state 14.
	 */
	public void processLevelUps() {
		if (phaseTicks == 0) {
			levelUpName = null;
			levelUpLevel = 0;
			levelUpPoints = 0;
			for (int i = 0; i < units.length; ++i) {
				if (units[i].side == 0 && units[i].exp >= units[i].expNext && units[i].level < 99) {
					units[i].exp -= units[i].expNext;
					int newLevel = units[i].level + 1;
					levelUpPoints = talentPointsGained(units[i], newLevel);
					units[i].setLevel(newLevel);
					levelUpLevel = units[i].level;
					levelUpName = units[i].name;
					break;
				}
			}
		} else {
			if (levelUpName != null) {
				drawLevelUpPanel(levelUpName, levelUpLevel, levelUpPoints);
				return;
			}
			menuIndex = 0;
			MainCanvas.setState((byte) 14);
		}
		phaseTicks++;
	}

	/**
	 * Loads skill 36 onto the acting unit, aims it at whatever unit occupies slot menuIndex and
	 * starts the action at once. It skips target selection and the MP deduction.
	 */
	public void useInstantKill() {
		int skillId = 36;
		if (SmsPayment.sentCounts[0] != 0) {
			int paidSkillId = 36;
		}
		GameMain.loadSkillToRole(units[activeUnit], new short[]{36, 0}, true);
		selectedTarget = unitAtSlot(menuIndex);
		selectTargets(units[activeUnit]);
		setState((byte) 1);
		units[activeUnit].acting = true;
		units[activeUnit].actionFrame = 0;
	}

	/**
	 * The panel is 66 pixels tall when talent points were gained and 48 otherwise, centred
	 * vertically and 32 pixels in from the camera's left. It shows the old level, a bouncing arrow
	 * and the new level. menuIndex counts frames up to 7 so keyPressed can tell when three have
	 * passed.
	 */
	private void drawLevelUpPanel(final String name, final int level, final int points) {
		short x = (short) (TileMap.cameraX + 32);
		short y = (short) (TileMap.cameraY + (TileMap.screenHeight - (levelUpPoints > 0 ? 66 : 48)) / 2);
		byte[] bounce = {0, 0, 0, 0, 1, 1, 1, 1};
		ImageRenderer.queuePanel(11, 27, x, y, 176, points > 0 ? 66 : 48, true, 10000);
		ImageRenderer.queueText(new StringBuffer().append(name).append("\u5347\u7ea7\u4e86!").toString(), x + 88, y + 15, (byte) 4, 0,
				10000);
		ImageRenderer.queueImageSized(11, 13, x + 44, y + 42, 0, 0, 26, 13, (byte) 2, (byte) 0, 10000);
		ImageRenderer.queueNumber(level - 1, 11, 29, x + 77, y + 41, 13, 0, (byte) 2, 10000);
		ImageRenderer.queueImageSized(11, 42, x + 98 + bounce[MainCanvas.globalTick % bounce.length], y + 41, 0, 13, 12, 9, (byte) 2, (byte) 0, 10000);
		ImageRenderer.queueNumber(level, 11, 29, x + 116, y + 41, 13, 0, (byte) 2, 10000);
		if (points > 0) {
			// The points line cycles through four colors, one per frame.
			int[] colors = {10027008, 6684672, 3342336, 6684672};
			ImageRenderer.queueText(new StringBuffer().append("\u83b7\u5f97").append(points).append("\u70b9\u5929\u8d4b").toString(), x + 88,
					y + 52, (byte) 4, colors[GMIDlet.frameCount % colors.length], 10000);
		}
		if (++menuIndex >= bounce.length)
			menuIndex = bounce.length - 1;
	}

	/**
	 * Draws one block per active role, 63 pixels apart: a portrait, an exp bar and four numbers in
	 * a 2x2 grid, with 58 pixels between columns and 14 between rows. The fourth number is luck
	 * plus level plus 1.
	 */
	public static void drawPartyStatus() {
		int x = TileMap.cameraX + 30;
		int y = TileMap.cameraY + 40;
		int innerX = x + 3;
		int innerY = y + 3;
		int rowHeight = 63;
		ImageRenderer.queueImage(11, 36, x - 9, y + 1, (byte) 2, (byte) 0, 10000);
		ImageRenderer.queueImageSized(11, 37, x - 3, y, 0, 0, 3, 194, (byte) 0, (byte) 0, 10000);
		ImageRenderer.queueImageSized(11, 37, x + 176, y, 0, 0, 3, 194, (byte) 0, (byte) 0, 10000);
		ImageRenderer.queueImage(11, 0, x, y, (byte) 0, (byte) 0, 10000);
		for (int i = 0; i < GameMain.activeRoleIndices.length; ++i) {
			BattleUnit unit = GameMain.roles[GameMain.activeRoleIndices[i]];
			ImageRenderer.queueRoundRect(innerX + 46, innerY + rowHeight * i, 123, 62, 4, 4, true, (byte) 0, 3051387, 10000);
			ImageRenderer.queueRoundRect(innerX + 46 + 2, innerY + rowHeight * i + 2, 119, 58, 4, 4, true, (byte) 0, 9101292, 10000);
			ImageRenderer.queueRoundRect(innerX + 46 + 3, innerY + rowHeight * i + 3, 117, 56, 4, 4, true, (byte) 0, 4313020, 10000);
			GameUi.drawPortrait(innerX, innerY + rowHeight * i, unit.face, unit.level, 1);
			GameUi.drawBar(2, innerX + 62, innerY + rowHeight * i + 14, 90, 6, unit.exp, unit.expNext);
			ImageRenderer.queueImageGrid(11, 13, x + 55, y + 20 + i * rowHeight, GameUi.statIconSize, GameUi.statIconFrame, 4, 0, (byte) 0, (byte) 0, 10000);
			combatStats[0] = unit.attack;
			combatStats[1] = unit.defense;
			combatStats[2] = unit.agility;
			combatStats[3] = (short) (unit.luck + unit.level + 1);
			for (int j = 0; j < combatStats.length; ++j) {
				ImageRenderer.queueImageGrid(11, 13, x + 58 * (j % 2) + 55, y + i * rowHeight + 14 * (j / 2) + 34, GameUi.statIconSize, GameUi.statIconFrame, j, 0, (byte) 0,
						(byte) 0, 10000);
				ImageRenderer.queueNumber(combatStats[j], 11, 29, x + 58 * (j % 2) + 55 + 18, y + i * rowHeight + 14 * (j / 2) + 2 + 34, 13, 0,
						(byte) 0, 10000);
			}
		}
	}

	/**
	 * Runs every frame of state 11; hasWonBattle is only ever raised here.
	 */
	public void drawVictory() {
		drawBanner("\u6218\u6597\u80dc\u5229\uff01", 0);
		if (!game.hasWonBattle)
			game.hasWonBattle = true;
		grantRewards();
	}

	/**
	 * On the first call it sums gold and experience from each rewarding unit and scales them by
	 * goldRate and expRate. It adds 20% bonuses (at least 1) when achievement flags 29 and 27 are
	 * set, pays the gold, and gives each living player role below level 99 the full experience.
	 * Later calls only draw the totals. Example: goldValues 3 and 5 at rate 100 give
	 * (300+500)*100/100 = 800 gold, plus a bonus of 160. killCount rises by the number of side-1
	 * units, living or not.
	 */
	private void grantRewards() {
		if (phaseTicks == 0) {
			for (int i = 0; i < units.length; ++i)
				if (units[i].side == 1)
					GameMain.killCount++;
			baseGold = totalGold() * goldRate / 100;
			baseExp = totalExp() * expRate / 100;
			if (GameMain.achievementFlags[29] > 0)
				bonusExp = Math.max(baseExp / 5, 1);
			else
				bonusExp = 0;
			if (GameMain.achievementFlags[27] > 0)
				bonusGold = Math.max(baseGold / 5, 1);
			else
				bonusGold = 0;
			GameMain.money += baseGold;
			GameMain.money += bonusGold;
			for (int i = 0; i < units.length; ++i) {
				if (units[i].side == 0 && units[i].hp > 0 && units[i].level < 99) {
					units[i].exp += baseExp;
					units[i].exp += bonusExp;
				}
			}
		} else {
			drawRewards(baseExp, baseGold, bonusExp, bonusGold);
		}
		phaseTicks++;
	}

	/**
	 * Each rewarding unit's goldValue is scaled by 100.
	 */
	private int totalGold() {
		int total = 0;
		for (int i = 0; i < units.length; ++i)
			if (units[i].givesReward())
				total += units[i].goldValue * 100;
		return total;
	}

	/**
	 * Each rewarding unit's exp field is scaled by 10.
	 */
	private int totalExp() {
		int total = 0;
		for (int i = 0; i < units.length; ++i)
			if (units[i].givesReward())
				total += units[i].exp * 10;
		return total;
	}

	/**
	 * The panel slides in by halving offsets, one step per frame through menuIndex. On a 240-wide
	 * screen left is 20, giving offsets 110, 55, 27 and 0. Its height is 48 with no bonus, 70 with
	 * one and 92 with both. The extra-gold line moves up to row 44 when there is no extra
	 * experience.
	 */
	private void drawRewards(final int exp, final int gold, final int extraExp, final int extraGold) {
		int panelHeight = 94;
		short left = (short) ((TileMap.screenWidth - 200) / 2);
		short top = (short) ((TileMap.screenHeight - panelHeight) / 2);
		// panel slides in from the right over the first frames
		int[] slide = {(TileMap.screenWidth - left) / 2, (TileMap.screenWidth - left) / 4, (TileMap.screenWidth - left) / 8, 0};
		int height;
		if (extraGold > 0 && extraExp > 0)
			height = 92;
		else if (extraGold <= 0 && extraExp <= 0)
			height = 48;
		else
			height = 70;
		ImageRenderer.queuePanel(11, 27, TileMap.cameraX + left + slide[Math.min(menuIndex, 3)], TileMap.cameraY + top - 2, 200, height + 4, true, 3000);
		ImageRenderer.queueText(new StringBuffer().append("\u7ecf\u9a8c\u83b7\u5f97\uff1a").append(exp).toString(),
				TileMap.cameraX + left + slide[Math.min(menuIndex, 3)] + 28, TileMap.cameraY + top + 2, (byte) 0, 0, 3000);
		ImageRenderer.queueText(new StringBuffer().append("\u91d1\u94b1\u83b7\u5f97\uff1a").append(gold).toString(),
				TileMap.cameraX + left + slide[Math.min(menuIndex, 3)] + 28, TileMap.cameraY + top + 2 + 22, (byte) 0, 0, 3000);
		if (extraExp > 0)
			ImageRenderer.queueText(new StringBuffer().append("\u989d\u5916\u7ecf\u9a8c\uff1a").append(extraExp).toString(),
					TileMap.cameraX + left + slide[Math.min(menuIndex, 3)] + 28, TileMap.cameraY + top + 2 + 44, (byte) 0, 13395456, 3000);
		if (extraGold > 0)
			ImageRenderer.queueText(new StringBuffer().append("\u989d\u5916\u91d1\u94b1\uff1a").append(extraGold).toString(),
					TileMap.cameraX + left + slide[Math.min(menuIndex, 3)] + 28, TileMap.cameraY + top + 2 + (extraExp == 0 ? 44 : 66), (byte) 0, 13395456, 3000);
		if (++menuIndex >= slide.length)
			menuIndex = slide.length - 1;
	}

	/**
	 * The combo banner lasts about 11 frames before comboOn clears. In auto mode, a label blinks
	 * for 3 of every 6 ticks.
	 */
	private void drawOverlay() {
		drawBackground();
		if (!running)
			return;
		if (comboOn) {
			drawBanner("\u8fde\u52a8", 0);
			if (++comboTimer > 10) {
				comboTimer = 0;
				comboOn = false;
			}
		}
		if (autoMode && MainCanvas.globalTick % 6 < 3)
			ImageRenderer.queueOutlinedText("\u81ea\u52a8", TileMap.cameraX + 120, TileMap.cameraY + 50, (byte) 5, 0, 16711680, 11000);
	}

	/**
	 * Only background type 0 loads anything.
	 */
	static void loadBackground() {
		switch (backgroundType) {
			case 0:
				ImageRenderer.loadPakSubset(1, new String[]{"0"});
				break;
		}
	}

	/**
	 * Loads each distinct unit modelId once, as a string key, into image set 4 and the fighter
	 * data.
	 */
	private static void preloadUnitImages() {
		Vector keys = new Vector();
		for (int i = 0; i < units.length; ++i) {
			String key = new StringBuffer().append("").append(units[i].modelId).toString();
			if (!keys.contains(key))
				keys.addElement(key);
		}
		String[] names = new String[keys.size()];
		keys.copyInto(names);
		ImageRenderer.loadPakSubset(4, names);
		PakLoader.loadFighters(names);
	}

	/**
	 * Type 0 draws a full-screen image, using a different image region on map 47. Types 1 and 2
	 * fill the screen with a solid color.
	 */
	private void drawBackground() {
		switch (backgroundType) {
			case 0:
				if (game.gameView.mapId != 47) {
					ImageRenderer.queueImage(1, 0, TileMap.cameraX, TileMap.cameraY, (byte) 0, (byte) 0, 0);
					break;
				}
				ImageRenderer.queueImageSized(8, 8, TileMap.cameraX, TileMap.cameraY, 64, 46, 240, 323, (byte) 0, (byte) 0, 0);
				break;
			case 1:
				game.queueScreenFill(0, 0);
				break;
			case 2:
				game.queueScreenFill(16777215, 0);
				break;
		}
	}

	/**
	 * Each popup advances one frame per draw and is removed once its frame reaches length. i is
	 * stepped back after a removal so the following entry is not skipped. Kinds 0 and 1 are
	 * numbers in fonts 0 and 5 that rise along layoutOffsets for nine frames. Kind 2 is a shaking
	 * number. Kinds 3 to 5 are three 44x23 cells of one image that rise the same way.
	 */
	private void drawPopups() {
		for (int i = 0; i < popups.size(); ++i) {
			// value, kind, x, y, frame, depth
			int[] popup = (int[]) popups.elementAt(i);
			int length = layoutOffsets[0].length;
			switch (popup[1]) {
				case 0: {
					int font = 0;
					// Values are capped at 99999 before drawing.
					popup[0] = Math.min(99999, popup[0]);
					ImageRenderer.queueNumber(popup[0], 0, font, popup[2] + layoutOffsets[0][popup[4]], popup[3] + layoutOffsets[1][popup[4]], 11, 1, (byte) 5, popup[5]);
					break;
				}
				case 1: {
					int font = 5;
					popup[0] = Math.min(99999, popup[0]);
					ImageRenderer.queueNumber(popup[0], 0, font, popup[2] + layoutOffsets[0][popup[4]], popup[3] + layoutOffsets[1][popup[4]], 11, 1, (byte) 5, popup[5]);
					break;
				}
				case 2: {
					int font = 1;
					popup[0] = Math.min(99999, popup[0]);
					int digits = ImageRenderer.digitCount(popup[0]);
					int spacing = 2;
					// Shaking numbers live longer: the shake table length, plus two frames per
					// digit, plus 5.
					length = ImageRenderer.shakeOffsets.length + digits * spacing + 5;
					// Centres the digits: four digits span 24*4+3 = 99 pixels, so the number
					// starts 49 pixels left of x, never below 0.
					int left = Math.max(popup[2] - (24 * digits + (digits - 1)) / 2, 0);
					ImageRenderer.queueShakingNumber(popup[0], 0, font, left, popup[3] - 30, 24, 32, 1, spacing, popup[5], popup[4]);
					break;
				}
				case 3:
					ImageRenderer.queueImageSized(0, 2, popup[2] - 22 + layoutOffsets[0][popup[4]], popup[3] + layoutOffsets[1][popup[4]], 0, 0, 44, 23, (byte) 2, (byte) 0,
							popup[5]);
					break;
				case 4:
					ImageRenderer.queueImageSized(0, 2, popup[2] - 22 + layoutOffsets[0][popup[4]], popup[3] + layoutOffsets[1][popup[4]], 0, 23, 44, 23, (byte) 2, (byte) 0,
							popup[5]);
					break;
				case 5:
					ImageRenderer.queueImageSized(0, 2, popup[2] - 22 + layoutOffsets[0][popup[4]], popup[3] + layoutOffsets[1][popup[4]], 0, 46, 44, 23, (byte) 2, (byte) 0,
							popup[5]);
					break;
			}
			if (++popup[4] >= length) {
				popups.removeElementAt(i);
				i--;
			}
		}
	}

	/**
	 * Zero values are dropped, so a zero result shows no popup.
	 */
	public static void addPopup(final int value, final int kind, final int x, final int y, final int depth) {
		if (value == 0)
			return;
		popups.addElement(new int[]{value, kind, x, y, 0, depth});
	}

	/**
	 * Draws a 28-pixel panel across the top of the camera view. Style 0 centres the text at x 120,
	 * and any other style left-aligns it at x 10. The text is centred vertically within 26 pixels,
	 * then shifted down 2.
	 */
	public static void drawBanner(final String text, final int style) {
		if (text == null)
			return;
		int fontHeight = MainCanvas.fontHeight;
		int x = style == 0 ? 120 : 10;
		int anchor = style == 0 ? 3 : 0;
		ImageRenderer.queuePanel(11, 27, TileMap.cameraX, TileMap.cameraY, 240, 28, true, 10000);
		ImageRenderer.queueText(text, TileMap.cameraX + x, TileMap.cameraY + (26 - fontHeight) / 2 + 2, (byte) anchor, 0, 12000);
	}

	private void drawIntro() {
		drawBanner("\u6218\u6597\u5373\u5c06\u5f00\u59cb\uff01", 0);
	}

	/**
	 * For a side-0 unit outside auto mode, it draws the marker, a banner with the unit's name, the
	 * five command icons and the HP and MP bars. Otherwise it hands the unit to aiAct from inside
	 * the draw pass.
	 */
	private void drawCommandMenu() {
		if (!autoMode && units[activeUnit].side == 0) {
			drawActiveMarker(units[activeUnit].posX, units[activeUnit].posY);
			drawBanner(new StringBuffer().append(units[activeUnit].name).append("\u884c\u52a8\u4e2d").toString(), 0);
			drawCommandIcons(units[activeUnit], TileMap.cameraX, TileMap.cameraY);
			int left = TileMap.cameraX;
			int bottom = TileMap.cameraY + 320;
			ImageRenderer.queueImage(0, 4, TileMap.cameraX + 240 - 211, bottom - 2, (byte) 2, (byte) 0, 10000);
			ImageRenderer.queueImageSized(0, 13, TileMap.cameraX + 240 - 15, bottom - 2 - 10, 0, units[activeUnit].face * 26, 57, 26, (byte) 8, (byte) 0, 10000);
			ImageRenderer.queueImageGrid(11, 28, left, bottom, 3, 1, units[activeUnit].face, 0, (byte) 2, (byte) 1, 10000);
			int barX = left + 80;
			int hp = units[activeUnit].hp;
			int maxHp = units[activeUnit].maxHp;
			// The bars are 84 pixels at full: 30 of 120 HP gives 84*30/120 = 21 pixels.
			ImageRenderer.queueImageSized(0, 3, barX, bottom - 20, 0, 0, 84 * hp / maxHp, 8, (byte) 2, (byte) 0, 10000);
			GameUi.drawNumber(hp, maxHp, 11, 32, barX + 42 - 5, bottom - 26, 0, 11, 10000);
			short mp = units[activeUnit].mp;
			short maxMp = units[activeUnit].maxMp;
			ImageRenderer.queueImageSized(0, 3, barX, bottom - 7, 0, 8, 84 * mp / maxMp, 8, (byte) 2, (byte) 0, 10000);
			GameUi.drawNumber(mp, maxMp, 11, 32, barX + 42 - 5, bottom - 13, 0, 11, 10000);
			return;
		}
		aiAct(units[activeUnit]);
	}

	/**
	 * The cursor bobs 0, 1, 2, 1 pixels over four ticks; flip mirrors it for slots on the right
	 * half.
	 */
	private void drawCursor(final int x, final int y, final boolean flip) {
		byte[] bounce = {0, 1, 2, 1};
		ImageRenderer.queueImage(0, 8, x - 12 + bounce[MainCanvas.globalTick % bounce.length], y + 6, (byte) 2, flip ? (byte) 1 : (byte) 0, y + 1000 + 100);
	}

	/**
	 * Four 64x48 frames, each held for two ticks, drawn just below the unit's position.
	 */
	private void drawActiveMarker(final int x, final int y) {
		byte[] frames = {0, 0, 1, 1, 2, 2, 3, 3};
		ImageRenderer.queueImageSized(0, 9, x - 32 + 0, y + 0 + 9, frames[MainCanvas.globalTick % frames.length] * 64, 0, 64, 48, (byte) 2, (byte) 0, 1000);
	}

	/**
	 * Five icons sit around (120, 140): 0 left, 1 near the centre, 2 right, 3 above and 4 below,
	 * matching menuCursor. The highlight for menuCursor is shown for 8 of every 12 frames. Icon 3
	 * gets an extra animation when switch 23 is on and autoBattle is off.
	 */
	private void drawCommandIcons(final BattleUnit unit, final int offsetX, final int offsetY) {
		int centerX = 120;
		int centerY = 160 - 20;
		int[][] iconOffsets = {{-61, -18}, {-24, -24}, {24, -18}, {-18, -62}, {-18, 28}};
		int[] frameIcons = {1, 0, 1, 4, 1};
		for (int i = 0; i < 5; ++i) {
			ImageRenderer.queueImageFromInts(0, 6, offsetX + centerX + iconOffsets[i][0], offsetY + centerY + iconOffsets[i][1], iconTable[frameIcons[i]], (byte) 0, (byte) 0, 10000);
			if (i == 3 && Config.switches[23] == 1 && !autoBattle) {
				byte[][] clips = {{0, 0, 36, 67}, {36, 0, 42, 67}};
				byte[][] anim = {{0, 1, 1}, {0, 0, 1}};
				byte frame = (byte) (MainCanvas.globalTick % anim[0].length);
				ImageRenderer.queueImageFromBytes(3, 66, offsetX + centerX + iconOffsets[i][0] + 18 - clips[anim[0][frame]][2] / 2, offsetY + centerY + iconOffsets[i][1] + 38, clips[anim[0][frame]],
						(byte) 2, anim[1][frame], 9999);
			}
		}
		int[] highlightIcons = {3, 2, 3, 5, 3};
		if (GMIDlet.frameCount % 12 < 8)
			ImageRenderer.queueImageFromInts(0, 6, offsetX + centerX + iconOffsets[menuCursor][0], offsetY + centerY + iconOffsets[menuCursor][1], iconTable[highlightIcons[menuCursor]], (byte) 0, (byte) 0, 10000);
		int[] labelIcons = {8, 7, 10, 6, 9};
		for (int i = 0; i < 5; ++i)
			ImageRenderer.queueImageFromInts(0, 6, offsetX + centerX + iconOffsets[i][0] + 6 + (i == 1 ? 5 : 0), offsetY + centerY + iconOffsets[i][1] + 7 + (i == 1 ? 5 : 0),
					iconTable[labelIcons[i]], (byte) 0, (byte) 0, 10000);
	}

	/**
	 * The frame cycles 0 to 2, each held for two ticks, but stays at 0 during target selection.
	 * Nothing is drawn unless visible is true.
	 */
	void drawSmallCursor(final int x, final int y, final boolean visible, final int depth) {
		byte frame = (new byte[]{0, 0, 1, 1, 2, 2})[MainCanvas.globalTick % 6];
		BattleScreen screen = game.battleScreen;
		if (state == 3)
			frame = 0;
		if (visible)
			ImageRenderer.queueImageSized(0, 7, x + 1, y + 1, frame * 21, 0, 21, 21, (byte) 0, (byte) 0, depth);
	}

	/**
	 * Mode 0 marks the acting unit itself. Single-target modes show the unit at slot menuIndex,
	 * with a cursor 30 pixels toward the screen centre (flipped on the right half). Group modes
	 * put a cursor on every living unit of the covered sides.
	 */
	private void drawTargetSelect() {
		drawActiveMarker(units[activeUnit].posX, units[activeUnit].posY);
		byte mode = units[activeUnit].skill.targetMode;
		switch (mode) {
			case 0: {
				drawBanner(units[activeUnit].name, 1);
				// The HP bar starts after the name, so its x grows with the name's length.
				int barX = 40 + units[activeUnit].name.length() * MainCanvas.charWidth;
				GameUi.drawBar(0, TileMap.cameraX + barX, TileMap.cameraY + 14, 46, 4, units[activeUnit].hp, units[activeUnit].maxHp);
				drawCursor(SLOT_POSITIONS[units[activeUnit].slot][0] - 30, SLOT_POSITIONS[units[activeUnit].slot][1] - units[activeUnit].height / 2, true);
				break;
			}
			case 1:
			case 2:
			case 4:
			case 5:
			case 7: {
				byte target = unitAtSlot(menuIndex);
				// No unit occupies that slot, so only the marker is drawn.
				if (target < 0) {
					System.out.println("null");
					break;
				}
				BattleUnit unit = units[target];
				drawBanner(new StringBuffer().append(unit.name).append("(").append(unit.level).append("\u7ea7)").toString(), 1);
				GameUi.drawBar(0, TileMap.cameraX + 240 - 50 - 30, TileMap.cameraY + 14, 46, 4, unit.hp, unit.maxHp);
				drawCursor(SLOT_POSITIONS[menuIndex][0] + (menuIndex < 6 ? 30 : -30), SLOT_POSITIONS[menuIndex][1] - unit.height / 2, menuIndex >= 6);
				break;
			}
			case 3:
			case 6:
			case 8: {
				byte[] sides;
				if (mode == 3) {
					drawBanner("\u6211\u65b9\u5168\u4f53", 0);
					sides = new byte[]{0, 2};
				} else if (mode == 6) {
					drawBanner("\u654c\u65b9\u5168\u4f53", 0);
					sides = new byte[]{1};
				} else {
					drawBanner("\u5168\u90e8", 0);
					sides = new byte[]{0, 2, 1};
				}
				for (int i = 0; i < units.length; ++i) {
					if (units[i].isAlive() && isOnSide(units[i], sides)) {
						byte slot = units[i].slot;
						drawCursor(SLOT_POSITIONS[slot][0] + (slot < 6 ? 30 : -30), SLOT_POSITIONS[slot][1] - units[i].height / 2, slot >= 6);
					}
				}
				break;
			}
		}
	}

	/**
	 * Clears all status tables every frame of this state. Outcome 0 shows its banner for 10 frames
	 * and then returns to MainCanvas state 14. Outcome 1 resets phaseTicks and switches to state
	 * 11 at once. Any other outcome shows a third banner and returns to state 14 immediately.
	 */
	private void drawOutcome() {
		for (int i = 0; i < units.length; ++i)
			units[i].statusEffects = new short[16][2];
		if (battleOutcome == 0) {
			drawBanner("\u6218\u6597\u5931\u8d25\uff01", 0);
			if (++menuIndex >= 10) {
				menuIndex = 0;
				MainCanvas.setState((byte) 14);
			}
		} else if (battleOutcome == 1) {
			drawBanner("\u6218\u6597\u80dc\u5229\uff01", 0);
			phaseTicks = 0;
			setState((byte) 11);
		} else {
			drawBanner("\u9003\u8dd1\u6210\u529f\uff01", 0);
			menuIndex = 0;
			MainCanvas.setState((byte) 14);
		}
	}

	/**
	 * Only single-target modes move the cursor: modes 1, 2 and 7 over player slots 6 to 11, and
	 * modes 4 and 5 over enemy slots 0 to 5. Mode 7 looks for fallen units instead of living ones.
	 * Direction 0 moves a row back (slot - 2) and direction 2 a row forward (slot + 2). Directions
	 * 1 and 3 switch column: on the enemy side, direction 1 goes from slot 3 at x 45 to slot 2 at
	 * x 70, so on both sides it moves the cursor right on screen.
	 */
	private void moveTargetCursor(final byte mode, final int direction) {
		switch (mode) {
			case 1:
			case 2:
			case 4:
			case 5:
			case 7: {
				boolean targetAllies = mode == 1 || mode == 2 || mode == 7;
				int wantDead = mode == 7 ? 1 : 0;
				switch (direction) {
					case 0:
						moveVertical(direction, targetAllies, menuIndex - 2, wantDead);
						break;
					case 1:
						moveHorizontal(direction, targetAllies, menuIndex + (targetAllies ? 1 : -1), wantDead);
						break;
					case 2:
						moveVertical(direction, targetAllies, menuIndex + 2, wantDead);
						break;
					case 3:
						moveHorizontal(direction, targetAllies, menuIndex + (targetAllies ? -1 : 1), wantDead);
						break;
				}
				return;
			}
			default:
				return;
		}
	}

	/**
	 * Moves straight to the next row's slot if it holds a unit in the wanted state on the wanted
	 * side. Otherwise findSlotInColumn scans onward, and the cursor stays put if nothing matches.
	 */
	private void moveVertical(final int direction, final boolean targetAllies, final int slot, final int wantDead) {
		byte target = unitAtSlot(slot);
		if (target != -1 && (wantDead == 1 ? !units[unitAtSlot(slot)].isAlive() : units[unitAtSlot(slot)].isAlive())) {
			if (units[target].side == 0 && targetAllies || units[target].side == 1 && !targetAllies)
				menuIndex = slot;
		} else if (findSlotInColumn(targetAllies, slot, wantDead, direction) != -1) {
			menuIndex = findSlotInColumn(targetAllies, slot, wantDead, direction);
		}
	}

	/**
	 * Refuses to step past the column edge in the requested direction. It takes the neighbour slot
	 * only if a unit in the wanted state is there.
	 */
	private void moveHorizontal(final int direction, final boolean targetAllies, final int slot, final int wantDead) {
		switch (direction) {
			case 1:
				if (targetAllies && menuIndex % 2 == 1)
					return;
				if (!targetAllies && menuIndex % 2 == 0)
					return;
				break;
			case 3:
				if (targetAllies && menuIndex % 2 == 0)
					return;
				if (!targetAllies && menuIndex % 2 == 1)
					return;
				break;
		}
		if (unitAtSlot(slot) != -1 && (wantDead == 1 ? !units[unitAtSlot(slot)].isAlive() : units[unitAtSlot(slot)].isAlive()))
			menuIndex = slot;
	}

	/**
	 * Direction 0 scans downward from the odd slot of the target row to the side's first slot;
	 * direction 2 scans upward from the even slot to the side's last. Example: from player slot 6,
	 * direction 0 asks for slot 4, so the scan starts at 5 with end 6 and checks nothing. From
	 * enemy slot 0 the start is -1, so nothing is checked either.
	 */
	private byte findSlotInColumn(final boolean targetAllies, final int slot, final int wantDead, final int direction) {
		switch (direction) {
			case 0: {
				int start = slot / 2 * 2 + 2 - 1;
				int end = targetAllies ? 6 : 0;
				for (int i = start; i >= end; --i)
					if (slotMatches(i, wantDead))
						return (byte) i;
				break;
			}
			case 2: {
				int start = slot / 2 * 2;
				int end = targetAllies ? SLOT_POSITIONS.length : 6;
				for (int i = start; i < end; ++i)
					if (slotMatches(i, wantDead))
						return (byte) i;
				break;
			}
		}
		return -1;
	}

	/**
	 * wantDead 0 matches a living unit and 1 a fallen one; an empty slot never matches.
	 */
	private boolean slotMatches(final int slot, final int wantDead) {
		if (unitAtSlot(slot) != -1) {
			byte index = unitAtSlot(slot);
			switch (wantDead) {
				case 0:
					if (units[index].isAlive())
						return true;
					break;
				case 1:
					if (!units[index].isAlive())
						return true;
					break;
			}
		}
		return false;
	}

	/**
	 * Returns the first unit on that slot, or -1 for an empty or out-of-range slot.
	 */
	private static byte unitAtSlot(final int slot) {
		if (slot >= 0 && slot < SLOT_POSITIONS.length) {
			for (int i = 0; i < units.length; ++i)
				if (units[i].slot == slot)
					return (byte) i;
			return -1;
		}
		return -1;
	}

	// restoring skills may only target units that are missing what they restore
	private boolean canTarget(final ItemData skill, final int index) {
		// Only type 3 skills with nonzero power or flat value are restricted, and mode 3 is
		// exempt. restoreKind 0 needs missing HP, 1 missing MP and 2 either; any other kind
		// passes. Under kind 0, a target at 100 of 100 HP is refused.
		if (skill.typeId == 3 && (skill.power != 0 || skill.flatValue != 0)) {
			if (skill.targetMode == 3)
				return true;
			switch (skill.restoreKind) {
				case 0:
					return units[index].hp != units[index].maxHp;
				case 1:
					return units[index].mp != units[index].maxMp;
				case 2:
					return units[index].mp != units[index].maxMp || units[index].hp != units[index].maxHp;
			}
		}
		return true;
	}

	/**
	 * Sets where the target cursor starts: the acting unit's own slot for modes 0 to 3 and 8, the
	 * first living enemy's slot for modes 4 to 6, and the first fallen player role's slot for mode
	 * 7.
	 */
	private int initialCursor(final ItemData skill) {
		switch (skill.targetMode) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 8:
				return slotOf(activeUnit);
			case 4:
			case 5:
			case 6:
				return firstAliveEnemySlot();
			case 7:
				return firstDeadAllySlot();
			default:
				return 0;
		}
	}

	/**
	 * Falls back to slot 0 when no enemy is alive.
	 */
	private byte firstAliveEnemySlot() {
		for (int i = 0; i < units.length; ++i)
			if (units[i].isAlive() && units[i].side == 1)
				return slotOf(i);
		return 0;
	}

	/**
	 * Falls back to slot 0 when no player role has fallen.
	 */
	private byte firstDeadAllySlot() {
		for (int i = 0; i < units.length; ++i)
			if (!units[i].isAlive() && units[i].side == 0)
				return slotOf(i);
		return 0;
	}

	/**
	 * Returns -1 for an index outside units.
	 */
	private static byte slotOf(final int index) {
		if (index >= 0 && index < units.length)
			return units[index].slot;
		return -1;
	}

	/**
	 * Negative key codes and keypad digits (50, 52, 53, 54, 56) trigger the same actions. In the
	 * item and skill menus nothing is spent until the target is confirmed in state 3.
	 */
	public void keyPressed(final int key) {
		if (!running)
			return;
		switch (state) {
			case 2:
				if (autoMode)
					return;
				switch (key) {
					// -7 puts the cursor back on icon 1.
					case -7:
						menuCursor = 1;
						break;
					case -6:
					case -5:
					case 53:
						switch (menuCursor) {
							case 0:
								GameUi.showOptions(null, GameMain.findRoleSlots(units[activeUnit]), true);
								GameUi.updateSkillDetail(units[activeUnit]);
								setState((byte) 7);
								break;
							case 1:
								GameMain.loadSkillToRole(units[activeUnit], units[activeUnit].skills[0], true);
								setState((byte) 3);
								// initialCursor is applied after setState, because setState resets
								// menuIndex.
								menuIndex = initialCursor(units[activeUnit].skill);
								break;
							case 2:
								GameUi.showOptions(GameMain.bagItems, GameMain.findItemsOfKind(0), true);
								GameUi.updateSelectedText();
								setState((byte) 5);
								break;
							// Icon 3 is gated by switch 23 and autoBattle. When sentCounts[0] is
							// nonzero it fires useInstantKill; otherwise it calls
							// selectPayPoint(6).
							case 3:
								if (Config.switches[23] == 1) {
									if (!autoBattle) {
										if (SmsPayment.sentCounts[0] != 0) {
											GameMain.battleScreen.useInstantKill();
											break;
										}
										MainCanvas.instance.cache.selectPayPoint(6);
										break;
									}
									MainCanvas.showMessages(new String[]{"\u6b64\u573a\u6218\u6597\u4e0d\u80fd\u7528\u79d2\u6740"});
									break;
								}
								MainCanvas.showMessages(new String[]{"\u6b64\u529f\u80fd\u5c1a\u672a\u5f00\u653e"});
								break;
							case 4:
								GameUi.startBuy(0, new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18},
										150);
								break;
						}
						break;
					// -4/54 and -3/52 cycle menuCursor through 0, 1, 2 in opposite directions and
					// do nothing from 3 or 4. -2/56 cycles 1, 4, 3 and -1/50 cycles 1, 3, 4; both
					// do nothing from 0 or 2.
					case -4:
					case 54:
						if (menuCursor < 3)
							menuCursor = menuCursor == 2 ? 0 : menuCursor + 1;
						break;
					case -3:
					case 52:
						if (menuCursor < 3)
							menuCursor = menuCursor == 0 ? 2 : menuCursor - 1;
						break;
					case -2:
					case 56:
						if (menuCursor == 1) {
							menuCursor = 4;
							break;
						}
						if (menuCursor == 4) {
							menuCursor = 3;
							break;
						}
						if (menuCursor == 3)
							menuCursor = 1;
						break;
					case -1:
					case 50:
						if (menuCursor == 1) {
							menuCursor = 3;
							break;
						}
						if (menuCursor == 3) {
							menuCursor = 4;
							break;
						}
						if (menuCursor == 4)
							menuCursor = 1;
						break;
				}
				break;
			// Cancel returns to whichever menu opened target selection. Confirm resolves the slot
			// to a unit and checks canTarget. It then spends one of the chosen item (only when
			// coming from the item list) and the unit's MP, fixes the targets and starts the
			// action.
			case 3:
				switch (key) {
					case -11:
					case -7:
						setState(previousState);
						break;
					case -6:
					case -5:
					case 53:
						switch (previousState) {
							case 2:
							case 5:
							case 7:
								selectedTarget = unitAtSlot(menuIndex);
								if (canTarget(units[activeUnit].skill, selectedTarget)) {
									if (previousState == 5) {
										GameMain.reduceItem(GameUi.itemIndexes[GameUi.listCursor], 1);
										game.itemsUsed++;
									}
									GameMain.consumeRoleMp(units[activeUnit]);
									selectTargets(units[activeUnit]);
									setState((byte) 1);
									units[activeUnit].acting = true;
									units[activeUnit].actionFrame = 0;
									break;
								}
								MainCanvas.showMessages(new String[]{"\u76ee\u6807\u4e0d\u7b26\u5408"});
								break;
						}
						break;
					case -4:
					case 54:
						moveTargetCursor(units[activeUnit].skill.targetMode, 1);
						break;
					case -3:
					case 52:
						moveTargetCursor(units[activeUnit].skill.targetMode, 3);
						break;
					case -2:
					case 56:
						moveTargetCursor(units[activeUnit].skill.targetMode, 2);
						break;
					case -1:
					case 50:
						moveTargetCursor(units[activeUnit].skill.targetMode, 0);
						break;
				}
				break;
			case 5:
				switch (key) {
					case -11:
					case -7:
						setState((byte) 2);
						break;
					case -6:
					case -5:
						// Sets fallen if any player role has 0 HP or less, poisoned if any has
						// status 2 active, and ailing if poisoned or any of statuses 7, 5, 10 or
						// 11 is active. Items of statusType 1, 2 and 15 need fallen, poisoned and
						// ailing respectively. An item with actionId 5 is refused when canEscape
						// is false. The item only shapes the skill here; it is spent in state 3.
						if (GameUi.itemIndexes.length > 0) {
							short[] entry = (short[]) GameUi.itemVector.elementAt(GameUi.itemIndexes[GameUi.listCursor]);
							byte blocked = GameMain.checkItemUsable(entry);
							int poisoned = 0;
							int ailing = 0;
							int fallen = 0;
							for (int i = 0; i < units.length; ++i)
								if (units[i].side == 0 && units[i].hp <= 0)
									fallen = 1;
							for (int i = 0; i < units.length; ++i) {
								if (units[i].side == 0 && units[i].statusEffects[2][0] > 0) {
									poisoned = 1;
									ailing = 1;
								}
								byte[] ailments = {7, 5, 10, 11};
								for (int j = 0; j < ailments.length; ++j)
									if (units[i].side == 0 && units[i].statusEffects[ailments[j]][0] > 0)
										ailing = 1;
							}
							if (GameMain.items[entry[1]].statusType == 1 && fallen == 0) {
								blocked = 1;
								MainCanvas.showMessages(new String[]{"\u65e0\u6cd5\u4f7f\u7528\uff01"});
							}
							if (GameMain.items[entry[1]].statusType == 2 && poisoned == 0) {
								blocked = 1;
								MainCanvas.showMessages(new String[]{"\u65e0\u6cd5\u4f7f\u7528\uff01"});
							}
							if (GameMain.items[entry[1]].statusType == 15 && ailing == 0) {
								blocked = 1;
								MainCanvas.showMessages(new String[]{"\u65e0\u6cd5\u4f7f\u7528\uff01"});
							}
							if (blocked == 0) {
								if (!canEscape && GameMain.items[entry[1]].actionId == 5) {
									MainCanvas.showMessages(new String[]{"\u4e0d\u80fd\u9003\u8dd1\uff01"});
								} else {
									useItem(entry[1]);
									setState((byte) 3);
									menuIndex = initialCursor(units[activeUnit].skill);
								}
							}
						}
						break;
					default:
						GameUi.handleBattleItemListKey(key);
						break;
				}
				break;
			// On confirm, checkSkillMp returns -1 when the skill can be paid for, or 0, 1 or 2 for
			// the resource that falls short, each with its own message. MP is deducted only when
			// the target is confirmed.
			case 7:
				switch (key) {
					case -11:
					case -7:
						setState((byte) 2);
						break;
					case -6:
					case -5:
						if (GameUi.itemIndexes.length > 0) {
							byte lacking = GameMain.checkSkillMp(units[activeUnit]);
							if (lacking == -1) {
								GameMain.loadSkillToRole(units[activeUnit], units[activeUnit].skills[GameUi.itemIndexes[GameUi.listCursor]], true);
								setState((byte) 3);
								menuIndex = initialCursor(units[activeUnit].skill);
							} else if (lacking == 0) {
								MainCanvas.showMessages(new String[]{"\u5185\u529b\u4e0d\u591f"});
							} else if (lacking == 1) {
								MainCanvas.showMessages(new String[]{"\u6c14\u529b\u4e0d\u591f"});
							} else if (lacking == 2) {
								MainCanvas.showMessages(new String[]{"\u4f53\u529b\u4e0d\u591f"});
							}
						}
						break;
					default:
						GameUi.handleBattleSkillListKey(units[activeUnit], key);
						break;
				}
				break;
			// The reward panel must have run for more than 3 frames before a key moves on to the
			// level-ups.
			case 11:
				if (phaseTicks > 3) {
					phaseTicks = 0;
					setState((byte) 12);
				}
				break;
			// A key press after the level-up panel has run three frames restarts processLevelUps,
			// so it looks for the next level-up.
			case 12:
				if (menuIndex >= 3) {
					phaseTicks = 0;
					menuIndex = 0;
				}
				break;
			case 13:
				if (menuIndex >= 3) {
					phaseTicks = 0;
					menuIndex = 0;
				}
				break;
		}
	}

	/**
	 * Replaces any pending callback.
	 */
	public void setCallback(final ScriptRunner runner, final short callbackArg) {
		callback = runner;
		this.callbackArg = callbackArg;
	}

	/**
	 * Runs the pending callback at most once and then drops it.
	 */
	public void runCallback() {
		if (callback != null) {
			callback.runPending(callbackArg);
			callback = null;
		}
	}

	/**
	 * maxHp scaled by the skill's power through percentOf, plus flatValue.
	 */
	public static int healAmount(final BattleUnit unit, final ItemData skill) {
		return ImageRenderer.percentOf(unit.maxHp, skill.power) + skill.flatValue;
	}

	/**
	 * Type 0 skills return percentOf(attack, power) + flatValue at once, ignoring defense and
	 * modifiers. Other types take the power share of attack minus half the defense and add
	 * flatValue. They scale that by attackModifier minus armorModifier (armor counts for types 1
	 * and 2 only) in percent, double it on a critical, and never go below 1. Example: a percentOf
	 * result of 80, flat 10, attack modifier 110, armor 20 and a critical give 90*90/100 = 81,
	 * then 162.
	 */
	public static int damage(final BattleUnit attacker, final BattleUnit defender, final ItemData skill) {
		if (!defender.hittable)
			return 0;
		short attack = attacker.attack;
		short defense = defender.defense;
		short attackMod = attackModifier(attacker);
		short armorMod = 0;
		switch (skill.typeId) {
			case 0:
				return ImageRenderer.percentOf(attack, skill.power) + skill.flatValue;
			case 1:
				armorMod = armorModifier(defender);
				break;
			case 2:
				armorMod = armorModifier(defender);
				break;
		}
		short percent = skill.power;
		int flat = skill.flatValue;
		return Math.max((ImageRenderer.percentOf(attack - defense / 2, percent) + flat) * (attackMod - armorMod) / 100 * (attacker.critical ? 200 : 100) / 100, 1);
	}

	/**
	 * Status 6's value minus status 7's, subtracted from the attack percentage in damage.
	 */
	public static short armorModifier(final BattleUnit unit) {
		return (short) (unit.statusEffects[6][1] - unit.statusEffects[7][1]);
	}

	/**
	 * 100 percent plus status 4's value minus status 5's: values 20 and 10 give 110.
	 */
	public static short attackModifier(final BattleUnit unit) {
		return (short) (100 + unit.statusEffects[4][1] - unit.statusEffects[5][1]);
	}

	public static short poisonDamage(final BattleUnit unit) {
		return unit.statusEffects[2][1];
	}

	/**
	 * Deals the unit's poison value, or zero under frozen for modelId below 3, and shows it as a
	 * popup at the unit. It clamps HP at 0 and plays animation 4 if the unit survives or 5 if not.
	 * A zero value shows no popup, since addPopup drops it.
	 */
	public static void applyPoison(final BattleUnit unit) {
		unit.damageTaken = poisonDamage(unit);
		if (frozen && unit.modelId < 3)
			unit.damageTaken = 0;
		addPopup(unit.damageTaken, 0, unit.posX, unit.posY, unit.posY + 2000);
		unit.hp -= unit.damageTaken;
		unit.hp = Math.max(0, unit.hp);
		unit.setAnimation(unit.isAlive() ? (byte) 4 : (byte) 5);
		unit.updateAfterHit();
	}

	public static void setBusy(final BattleUnit unit) {
		unit.busy = true;
	}

	public static void clearBusy(final BattleUnit unit) {
		unit.busy = false;
	}

	/**
	 * Marks every unit busy except the given one.
	 */
	public static void setOthersBusy(final BattleUnit unit) {
		setAllBusy();
		clearBusy(unit);
	}

	public static void setAllBusy() {
		for (int i = 0; i < units.length; ++i)
			setBusy(units[i]);
	}

	public static void clearAllBusy() {
		for (int i = 0; i < units.length; ++i)
			units[i].busy = false;
	}

	/**
	 * true scans slots 0 to 5 and false scans 6 to 11. Returns the first slot with no unit, or -1
	 * when all six are taken.
	 */
	private static byte freeSlot(final boolean allySide) {
		int start = allySide ? 0 : 6;
		for (int i = start; i < start + 6; ++i)
			if (unitAtSlot(i) == -1)
				return (byte) i;
		return -1;
	}

	/**
	 * Like a confirmed player action, but for any unit and without a state change; target is an
	 * index into units rather than a slot.
	 */
	public static void forceAction(final int unitIndex, final int target, final int actionId) {
		GameMain.loadSkillToRole(units[unitIndex], new short[]{(short) actionId, 0}, true);
		selectedTarget = (byte) target;
		selectTargets(units[unitIndex]);
		units[unitIndex].acting = true;
		units[unitIndex].actionFrame = 0;
	}

	/**
	 * Turns the acting unit's skill into the item's effect. loadSkillToRole must come first, since
	 * the assignments below overwrite the skill it loaded. Unless effectKind is 11, power, flat
	 * value, status type and restore kind come from the item, and status chance and rounds are
	 * cleared.
	 */
	public static void useItem(final int index) {
		GameMain.loadSkillToRole(units[activeUnit], new short[]{GameMain.items[index].actionId, 0}, true);
		units[activeUnit].skill.level = GameMain.items[index].iconId;
		units[activeUnit].skill.targetMode = GameMain.items[index].targetMode;
		if (GameMain.items[index].effectKind != 11) {
			units[activeUnit].skill.power = GameMain.items[index].percent;
			units[activeUnit].skill.flatValue = GameMain.items[index].flatValue;
			units[activeUnit].skill.statusType = GameMain.items[index].statusType;
			units[activeUnit].skill.restoreKind = GameMain.items[index].effectKind;
			units[activeUnit].skill.statusChance = 0;
			units[activeUnit].skill.statusRounds = 0;
		}
	}

	/**
	 * Returns the index of the nth unit (counting from 0) on side in units order, fallen units
	 * included; -1 when the side has fewer.
	 */
	public static byte unitIndexOnSide(final int side, final int nth) {
		int count = 0;
		for (int i = 0; i < units.length; ++i) {
			if (units[i].side == side) {
				if (count == nth)
					return (byte) i;
				count++;
			}
		}
		return -1;
	}
}
