/*
 * Central static game state and per-frame driver: an inventory bag of packed item entries,
 * item/equipment/skill/talent tables read from data streams, the party and enemy battle units, map
 * walkers, roaming map enemies that start encounters, and many timed screen effects. The stream
 * loaders fill static tables, and bag, skill and item-effect methods index those tables by kind
 * and index. update() advances events, roaming enemies, queued achievements, walkers and the
 * camera. render() and renderBasic() queue drawing into ImageRenderer per visible layer. Bar
 * slides and fades finish by firing a one-shot pending action registered through setPendingAction,
 * and stage entry, exit and battle transitions call unloadAll, enterStage and loadBattleRes in set
 * orders.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMain {
    MainCanvas canvas;
    static BattleScreen battleScreen;

    public static GameMain instance;

    /**
     * One visibility flag per draw layer, indexed by the LAYER_* constants; render reads indices 0
     * to 4 and enterStage turns all ten on.
     */
    static boolean[] layerVisible = new boolean[10];

    static final byte LAYER_BACK = 0;
    static final byte LAYER_MAP = 1;
    static final byte LAYER_SPRITES = 2;
    static final byte LAYER_EFFECTS = 3;
    static final byte LAYER_UI = 4;

    /**
     * Each element is a short[3]: [0] a flag word that newItemEntry sets to 1 and resetAllFlags
     * clears, [1] the packed kind and index from packPos, [2] the stack count; hasEnoughSpace and
     * addItem keep the vector at MAX_BAG_SLOTS entries or fewer.
     */
    static Vector bagItems = new Vector();
    static final int MAX_BAG_SLOTS = 100;

    static KeywordTable[] achievements;

    /**
     * The four item tables below are picked by kind 0 to 3 in getItemByKind, and bag entries index
     * into them.
     */
    static Monster[] items;
    static Fighter[] equipments;
    static Actor[] crudeItems;
    static Actor[] otherItems;
    static byte[][][] roleTalents;
    static TalentEntry[] talentTable;
    static final byte TYPE_ZERO = 0;
    static final byte TYPE_ONE = 1;
    static final byte TYPE_TWO = 2;
    static final byte TYPE_THREE = 3;
    static final byte MAX_TYPE = 10;

    /**
     * Shared scratch list of indices stored as strings; each find method clears it first, then
     * turns its contents into a fresh short[] before returning.
     */
    static Vector tempIndexList = new Vector();

    static short achievementCount;
    /**
     * One byte per achievement plus one spare, set to 1 once that achievement is unlocked; sized
     * in both loadAchievements and initNewGame.
     */
    static byte[] achievementFlags;
    static short score = 0;
    static boolean hasWonBattle;
    static short killCount = 0;
    static short itemsUsed = 0;

    static boolean achievementShown = false;
    static byte currentAchievement;
    static byte scoreTimer;
    static int panelY;

    /**
     * Queue of one-byte arrays, each holding an achievement index waiting for its panel; update()
     * drains it one entry at a time.
     */
    static Vector pendingAchievements = new Vector();

    static ItemData[] skills;

    /**
     * Map walkers; index playerIndex is the controlled one, while mountBeast and dismountBeast
     * always act on index 0.
     */
    static Walker[] npcs;

    public static TileMap gameView;

    public static byte playerIndex;

    static byte stageId = 0;

    public static boolean inCutscene = false;

    static boolean inputLocked;

    static int inputLockTimer;

    public static int money;

    public static BattleUnit[] roles;
    public static BattleUnit[] enemyUnits;
    public static final byte ROLE_SLOTS = 10;

    /**
     * Indices into roles for the current party; many loops here walk only these roles.
     */
    public static short[] activeRoleIndices;
    public static byte[][] battleRes;

    public static String[] roleNames;

    /**
     * Rows of {fighter id, 100, level} filled by buildEnemyGroup, with the matching display names
     * in enemyNames.
     */
    public static byte[][] enemySlots;
    public static String[] enemyNames;

    public static byte pauseFlag = 0;

    static boolean inCombat;
    /**
     * Replaced during loadDataStep(1) by a random pick from a fixed list of fighter ids, then used
     * to load that fighter's images and data.
     */
    static byte introFighterId = 20;

    byte layerMode;

    // bag entries pack the item kind above bit 10 and the index into the low 10 bits
    public static short packPos(int i, int i2) {
        // Example: packPos(1, 5) gives 1024 + 5 = 1029, and unpackKind(1029) is 1 while
        // unpackIndex(1029) is 5; an index of 1024 or more would spill into the kind bits.
        return (short) ((i << 10) | i2);
    }

    /**
     * Reverses packPos by dropping the low ten index bits.
     */
    public static byte unpackKind(int i) {
        return (byte) (i >> 10);
    }

    /**
     * Masks off everything but the low ten bits, so the result is always 0 to 1023.
     */
    public static short unpackIndex(int i) {
        return (short) (i & 1023);
    }

    /**
     * Sums counts over every bag entry with this kind and index, because addItem splits one item
     * into several entries once a stack reaches its stackLimit.
     */
    static short countItems(int i, int i2) {
        short s = 0;
        for (int i3 = 0; i3 < bagItems.size(); i3++) {
            short[] sArr = (short[]) bagItems.elementAt(i3);
            byte kind = unpackKind(sArr[1]);
            short index = unpackIndex(sArr[1]);
            if (kind == i && index == i2) {
                s = (short) (s + sArr[2]);
            }
        }
        return s;
    }

    /**
     * Puts a bag-format entry (for example an equipment slot array) back into the bag with its
     * full count; on a space failure nothing changes and false is returned, after hasEnoughSpace
     * has shown its message.
     */
    static boolean tryReturnToBag(short[] sArr, boolean z) {
        byte kind = unpackKind(sArr[1]);
        short index = unpackIndex(sArr[1]);
        short s = sArr[2];
        if (hasEnoughSpace(kind, index, s)) {
            addItem(kind, index, s, z);
            return true;
        }
        return false;
    }

    /**
     * Same check-then-add as tryReturnToBag, but takes the kind, index and count directly.
     */
    static boolean tryConsumeAt(int i, int i2, int i3, boolean z) {
        if (hasEnoughSpace(i, i2, i3)) {
            addItem(i, i2, i3, z);
            return true;
        }
        return false;
    }

    /**
     * Capacity is free entries times stackLimit plus the headroom left in existing stacks of the
     * same item. Example: stackLimit 99 with 98 entries used gives 2 * 99 = 198; a request for 250
     * then scans the bag, and one stack of that item holding 40 adds 59 for 257, so it passes. It
     * shows a message only when the scan ends short.
     */
    static boolean hasEnoughSpace(int i, int i2, int i3) {
        short s = getItemByKind(i, i2).stackLimit;
        int size = bagItems.size();
        int i4 = (MAX_BAG_SLOTS - size) * s;
        if (i4 >= i3) {
            return true;
        }
        for (int i5 = 0; i5 < size; i5++) {
            short[] sArr = (short[]) bagItems.elementAt(i5);
            byte kind = unpackKind(sArr[1]);
            short index = unpackIndex(sArr[1]);
            if (kind == i && index == i2) {
                // A full stack adds zero here, since its count equals the stack limit.
                i4 += s - sArr[2];
            }
            if (i4 >= i3) {
                return true;
            }
        }
        MainCanvas.showMessages(new String[]{"空间不足！"});
        return false;
    }

    /**
     * Fills matching stacks first in bag order, then appends new entries of at most stackLimit
     * each until the count is spent. Callers in this class run hasEnoughSpace first. Example:
     * stackLimit 10, one stack holding 7, adding 15: the stack takes 3, a new entry takes 10,
     * another takes the last 2, and then the message and TaskLog report the original 15.
     */
    static void addItem(int i, int i2, int i3, boolean z) {
        // Keeps the requested count for the message and TaskLog, because i3 is spent down inside
        // the loop.
        int i4 = i3;
        short s = getItemByKind(i, i2).stackLimit;
        int i5 = 0;
        while (i5 < MAX_BAG_SLOTS) {
            // Positions below size are existing entries to top up; once the loop passes the end,
            // each further step appends a new entry.
            if (i5 < bagItems.size()) {
                short[] sArr = (short[]) bagItems.elementAt(i5);
                byte kind = unpackKind(sArr[1]);
                short index = unpackIndex(sArr[1]);
                if (kind == i && index == i2) {
                    int min = Math.min(i3, s - sArr[2]);
                    sArr[2] = (short) (sArr[2] + min);
                    i3 -= min;
                }
            } else {
                int min2 = Math.min(i3, s);
                bagItems.addElement(newItemEntry(i, i2, min2));
                i3 -= min2;
            }
            if (i3 != 0) {
                i5++;
            } else {
                if (z) {
                    MainCanvas.showMessages(new String[]{"获得" + getItemByKind(i, i2).name + "x" + i4});
                }
                TaskLog.onItemChanged(i, i2, i4);
                return;
            }
        }
    }

    /**
     * Every kind currently gets the same layout: flag 1, packed kind and index, count.
     */
    public static short[] newItemEntry(int i, int i2, int i3) {
        switch (i) {
            default:
                return new short[]{1, packPos(i, i2), (short) i3};
        }
    }

    /**
     * Walks the bag from the end, so removing an entry never shifts one still to be visited, and
     * reports each stack's share to TaskLog. Returns true when the last stack touched was deleted
     * or nothing matched, and false when a stack was only reduced. Example: stacks of 5 then 3 and
     * a request for 4: the 3 is removed, 1 remains, the 5 becomes 4, and the result is false.
     */
    public static boolean removeItem(int i, int i2, int i3) {
        for (int size = bagItems.size() - 1; size >= 0; size--) {
            short[] sArr = (short[]) bagItems.elementAt(size);
            byte unpackKind = unpackKind(sArr[1]);
            short unpackIndex = unpackIndex(sArr[1]);
            if (unpackKind == i && unpackIndex == i2) {
                TaskLog.onItemChanged(i, i2, -Math.min(i3, sArr[2]));
                if (sArr[2] <= i3) {
                    bagItems.removeElementAt(size);
                    i3 -= sArr[2];
                    if (i3 > 0) continue;
                    return true;
                }
                // Here the stack holds more than the remaining request, so the result stays
                // positive.
                sArr[2] = (short) Math.max(0, sArr[2] - i3);
                return false;
            }
        }
        return true;
    }

    /**
     * Works on a bag position, not an item identity; returns true when the entry was deleted,
     * which moves every later entry down one position.
     */
    public static boolean reduceItem(int i, int i2) {
        short[] sArr = (short[]) bagItems.elementAt(i);
        // TaskLog gets the full requested amount even when the stack holds less.
        TaskLog.onItemChanged(unpackKind(sArr[1]), unpackIndex(sArr[1]), -i2);
        if (sArr[2] > i2) {
            sArr[2] = (short) (sArr[2] - i2);
            return false;
        }
        bagItems.removeElementAt(i);
        return true;
    }

    /**
     * Returns bag positions, not table indices, for every entry of the given kind, in bag order.
     */
    public static short[] findItemsOfKind(int i) {
        tempIndexList.removeAllElements();
        for (int i2 = 0; i2 < bagItems.size(); i2++) {
            if (unpackKind(((short[]) bagItems.elementAt(i2))[1]) == i) {
                tempIndexList.addElement("" + i2);
            }
        }
        int size = tempIndexList.size();
        short[] sArr = new short[size];
        for (int i3 = 0; i3 < size; i3++) {
            sArr[i3] = Short.parseShort((String) tempIndexList.elementAt(i3));
        }
        return sArr;
    }

    /**
     * Returns a leading -1 followed by the bag positions of equipment entries (kind 1) whose
     * equipType appears in bArr, so callers reading the result must allow for that first slot.
     * Example: bArr {2, 3} and equipment of type 3 at position 4 give {-1, 4}.
     */
    public static short[] findItemsByEquipType(byte[] bArr) {
        tempIndexList.removeAllElements();
        tempIndexList.addElement("-1");
        for (int i = 0; i < bagItems.size(); i++) {
            short[] sArr = (short[]) bagItems.elementAt(i);
            if (unpackKind(sArr[1]) == 1) {
                Fighter fighter = equipments[unpackIndex(sArr[1])];
                boolean z = false;
                int i2 = 0;
                while (true) {
                    if (i2 >= bArr.length) {
                        break;
                    } else if (fighter.equipType == bArr[i2]) {
                        z = true;
                        break;
                    } else {
                        i2++;
                    }
                }
                if (z) {
                    tempIndexList.addElement("" + i);
                }
            }
        }
        int size = tempIndexList.size();
        short[] sArr2 = new short[size];
        for (int i3 = 0; i3 < size; i3++) {
            sArr2[i3] = Short.parseShort((String) tempIndexList.elementAt(i3));
        }
        return sArr2;
    }

    /**
     * Copies a bag entry into a fresh slot array, forcing [0] to 0 and [2] (the count) to 1, so
     * the equipped copy never represents more than one piece.
     */
    public static void setEquipmentSlot(BattleUnit unit, int i, short[] sArr) {
        unit.equipment[i] = new short[sArr.length];
        for (int i2 = 0; i2 < sArr.length; i2++) {
            switch (i2) {
                case 0:
                    unit.equipment[i][i2] = 0;
                    break;
                case 2:
                    unit.equipment[i][i2] = 1;
                    break;
                default:
                    unit.equipment[i][i2] = sArr[i2];
                    break;
            }
        }
    }

    /**
     * Order matters: the old piece goes back to the bag first, and if that fails for lack of room
     * the slot stays occupied and nothing is equipped. The entry is copied before reduceItem,
     * which may delete it from the bag.
     */
    public static void equipFromBag(BattleUnit unit, int i, int i2) {
        unequipSlot(unit, i);
        if (unit.equipment[i] != null) {
            return;
        }
        short[] sArr = (short[]) bagItems.elementAt(i2);
        setEquipmentSlot(unit, i, sArr);
        reduceItem(i2, 1);
    }

    /**
     * The slot is emptied only when the piece fit back into the bag; the return is silent because
     * the message flag passed is false.
     */
    public static void unequipSlot(BattleUnit unit, int i) {
        if (unit.equipment[i] == null) {
            return;
        }
        if (tryReturnToBag(unit.equipment[i], false)) {
            unit.equipment[i] = null;
        }
    }

    public static Actor getItemOf(short[] sArr) {
        return getItemByKind(unpackKind(sArr[1]), unpackIndex(sArr[1]));
    }

    /**
     * Kinds 0 to 3 select items, equipments, crudeItems and otherItems; any other kind prints a
     * line and returns null, which callers such as hasEnoughSpace then dereference.
     */
    public static Actor getItemByKind(int i, int i2) {
        switch (i) {
            case 0:
                return items[i2];
            case 1:
                return equipments[i2];
            case 2:
                return crudeItems[i2];
            case 3:
                return otherItems[i2];
            default:
                System.out.println("no such kind item!");
                return null;
        }
    }

    /**
     * Clears element [0] of every short[] in the vector, such as the flag word of bag entries.
     */
    public static void resetAllFlags(Vector vector) {
        for (int i = 0; i < vector.size(); i++) {
            ((short[]) vector.elementAt(i))[0] = 0;
        }
    }

    static short getScore() {
        return score;
    }

    /**
     * Returns the indices of all achievements whose typeCode equals i, via the shared
     * tempIndexList.
     */
    static short[] findAchievementsOfType(int i) {
        tempIndexList.removeAllElements();
        for (int i2 = 0; i2 < achievements.length; i2++) {
            if (achievements[i2].typeCode == i) {
                tempIndexList.addElement("" + i2);
            }
        }
        int size = tempIndexList.size();
        short[] sArr = new short[size];
        for (int i3 = 0; i3 < size; i3++) {
            sArr[i3] = Short.parseShort((String) tempIndexList.elementAt(i3));
        }
        return sArr;
    }

    /**
     * Only the first unlock queues a panel; later calls for the same index see the flag already
     * set and do nothing.
     */
    static void unlockAchievement(int i) {
        if (achievementFlags[i] == 0) {
            achievementFlags[i] = 1;
            pendingAchievements.addElement(new byte[]{(byte) i});
        }
    }

    /**
     * Starts the panel 33 px above the camera top with a fresh timer. Achievement indices 27
     * through 32 also make every active role recompute its stats.
     */
    static void showAchievement(int i) {
        achievementShown = true;
        panelY = TileMap.cameraY - 33;
        currentAchievement = (byte) i;
        scoreTimer = 0;
        if (i >= 27 && i <= 32) {
            for (int i2 = 0; i2 < activeRoleIndices.length; i2++) {
                roles[activeRoleIndices[i2]].recalcStats();
            }
        }
    }

    /**
     * Queues four copies offset by one pixel diagonally in colour i5, then the main text in colour
     * i4 on top, all at depth i3, giving an outlined look.
     */
    static void drawShadowText(String str, int i, int i2, byte b, int i3, int i4, int i5) {
        ImageRenderer.queueText(str, i + 1, i2 + 1, b, i5, i3);
        ImageRenderer.queueText(str, i + 1, i2 - 1, b, i5, i3);
        ImageRenderer.queueText(str, i - 1, i2 + 1, b, i5, i3);
        ImageRenderer.queueText(str, i - 1, i2 - 1, b, i5, i3);
        ImageRenderer.queueText(str, i, i2, b, i4, i3);
    }

    /**
     * Each frame draws the panel, then moves it: 30 px down per frame until it passes cameraY +
     * 102, then a short bounce from bArr, then a hold until scoreTimer reaches 40. Example with
     * cameraY 0: -33, -3, 27, 57, 87, 117, then the bounce offsets 0, 16, -8, 0, 8, -2, 2 leave it
     * at 133.
     */
    private static void drawAchievementPanel() {
        if (!achievementShown) {
            return;
        }
        // Indexed by the pre-incremented scoreTimer, so the bounce uses positions 1 through 7.
        byte[] bArr = {-16, 0, 16, -8, 0, 8, -4 + 2, 2};
        int i = TileMap.cameraX + 35;
        ImageRenderer.queueImage(11, 34, i, panelY, (byte) 0, (byte) 0, 10000);
        ImageRenderer.queueImage(11, 34, i + 85, panelY, (byte) 0, (byte) 1, 10000);
        ImageRenderer.queueImage(11, 33, i + 33, panelY - 8, (byte) 0, (byte) 0, 10000);
        // The same four-offset outline as drawShadowText, drawn inline with the achievement name.
        ImageRenderer.queueText(achievements[currentAchievement].name, i + 85 + 1, panelY + 25 + 1, (byte) 3, 0, 10000);
        ImageRenderer.queueText(achievements[currentAchievement].name, i + 85 + 1, panelY + 25 - 1, (byte) 3, 0, 10000);
        ImageRenderer.queueText(achievements[currentAchievement].name, (i + 85) - 1, panelY + 25 + 1, (byte) 3, 0, 10000);
        ImageRenderer.queueText(achievements[currentAchievement].name, (i + 85) - 1, panelY + 25 - 1, (byte) 3, 0, 10000);
        ImageRenderer.queueText(achievements[currentAchievement].name, i + 85, panelY + 25, (byte) 3, 16777215, 10000);
        gameView.drawOutlinedText("获得一点积分请及时上传", i, panelY + 80, 10000);
        if (panelY < TileMap.cameraY + 160 - 58) {
            panelY += 30;
        } else if (++scoreTimer < bArr.length) {
            panelY += bArr[scoreTimer];
        } else if (scoreTimer == 40) {
            achievementShown = false;
        }
    }

    /**
     * Money never goes below zero, but the message shows the requested amount. Example: money 30
     * and addMoney(-50) leave 0 and report 50.
     */
    public static void addMoney(int i) {
        money = Math.max(0, i + money);
        MainCanvas.showMessages(new String[]{(i >= 0 ? "得到" : "失去") + "金钱" + Math.abs(i) + "文"});
    }

    /**
     * Reads sArr[1] straight as an items index; for kind 0 the packed value equals the index, so
     * this is meant for consumable entries. usableIn 0 refuses (1), 1 is refused in combat (2), 2
     * is refused outside combat (3); effect kinds 6, 8 and 9 return 1 without a message, and
     * anything else returns 0.
     */
    public static byte checkItemUsable(short[] sArr) {
        Monster consumable = items[sArr[1]];
        byte b = consumable.usableIn;
        if (b == 0) {
            MainCanvas.showMessages(new String[]{"无法使用"});
            return 1;
        }
        if (inCombat) {
            if (b == 1) {
                MainCanvas.showMessages(new String[]{"战斗中无法使用"});
                return 2;
            }
        } else if (b == 2) {
            MainCanvas.showMessages(new String[]{"非战斗无法使用"});
            return 3;
        }
        switch (consumable.effectKind) {
            case 6:
                return 1;
            case 8:
                return 1;
            case 9:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Returns false only when the target is already full and the item's targetMode is 0, 1, 4 or
     * 7; every other path applies its effect, if any, and returns true.
     */
    public static boolean applyItemEffect(short[] sArr, BattleUnit unit) {
        Monster consumable = items[sArr[1]];
        byte b = consumable.targetMode;
        int[] iArr = {0, 1, 4, 7};
        boolean z = false;
        for (int i = 0; i < iArr.length; i++) {
            if (b == iArr[i]) {
                z = true;
            }
        }
        switch (consumable.effectKind) {
            case 0:
                if (unit.hp >= unit.maxHp && z) {
                    MainCanvas.showMessages(new String[]{"生命已满"});
                    return false;
                }
                // Flat amount plus a percentage of max HP, then capped. Example: flatValue 50,
                // percent 10, maxHp 400, hp 300 gives 300 + 90 = 390.
                unit.hp += (short) (consumable.flatValue + ((consumable.percent * unit.maxHp) / 100));
                unit.hp = Math.min(unit.hp, unit.maxHp);
                break;
            case 1:
                if (unit.mp >= unit.maxMp && z) {
                    MainCanvas.showMessages(new String[]{"内力已满"});
                    return false;
                }
                unit.mp = (short) (unit.mp + ((short) (consumable.flatValue + ((consumable.percent * unit.maxMp) / 100))));
                unit.mp = (short) Math.min(unit.mp, unit.maxMp);
                break;
            case 2:
                if (unit.hp >= unit.maxHp && unit.mp >= unit.maxMp && z) {
                    MainCanvas.showMessages(new String[]{"状态已满"});
                    return false;
                }
                // For this kind percent scales max HP and flatValue is also read as a percentage,
                // of max MP.
                short s = (short) ((consumable.percent * unit.maxHp) / 100);
                short s2 = (short) ((consumable.flatValue * unit.maxMp) / 100);
                unit.hp += s;
                unit.mp = (short) (unit.mp + s2);
                unit.hp = Math.min(unit.hp, unit.maxHp);
                unit.mp = (short) Math.min(unit.mp, unit.maxMp);
                break;
            case 3:
                // percent picks the sub-effect here: 1 clears status row 2, 2 clears skill
                // cooldowns.
                switch ((byte) consumable.percent) {
                    case 1:
                        unit.statusEffects[2][0] = 0;
                        unit.statusEffects[2][1] = 0;
                        break;
                    case 2:
                        unit.clearCooldowns();
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                unit.statusEffects[1][0] = 0;
                unit.statusEffects[1][1] = 0;
                break;
            case 5:
                // A permanent stat gain: percent 0 raises attack growth and 1 raises defense
                // growth by flatValue.
                switch ((byte) consumable.percent) {
                    case 0:
                        unit.attackGrowth += consumable.flatValue;
                        MainCanvas.showMessages(new String[]{unit.name + "攻击+" + consumable.flatValue});
                        break;
                    case 1:
                        unit.defenseGrowth += consumable.flatValue;
                        MainCanvas.showMessages(new String[]{unit.name + "防御+" + consumable.flatValue});
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                unit.talentPoints += consumable.percent;
                MainCanvas.showMessages(new String[]{unit.name + "天赋点+" + consumable.percent});
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Returns 0 when the unit cannot pay its current skill's cost and -1 when it can; a negative
     * cost counts as zero.
     */
    public static byte checkSkillMp(BattleUnit unit) {
        if (unit.mp < Math.max(unit.skill.mpCost, 0)) {
            return 0;
        }
        return -1;
    }

    /**
     * Deducts the skill cost and clamps MP at zero.
     */
    public static void consumeRoleMp(BattleUnit unit) {
        unit.mp = (short) (unit.mp - unit.skill.mpCost);
        unit.mp = (short) Math.max(0, unit.mp);
    }

    /**
     * Only skills of typeId 3 act: HP rises by BattleScreen.healAmount, capped at max, then the
     * skill's status type is applied to the target.
     */
    public static void applyHealSkill(BattleUnit unit, BattleUnit target) {
        switch (unit.skill.typeId) {
            case 3:
                target.hp += BattleScreen.healAmount(target, unit.skill);
                target.hp = Math.min(target.hp, target.maxHp);
                target.applySkillEffect(unit.skill.statusType);
                break;
            default:
                break;
        }
    }

    /**
     * sArr[0] is the skill id and the optional sArr[1] its level; the unit's ItemData is reused,
     * so fields not set here keep their earlier values. With a level above 0, power and MP cost
     * grow linearly: base 100, powerPerLevel 15, level 4 gives 100 + 15 * 3 = 145.
     */
    public static void loadSkillToRole(BattleUnit unit, short[] sArr, boolean z) {
        if (unit.skill == null) {
            unit.skill = new ItemData();
        }
        short s = sArr[0];
        // Without a level element the reused object keeps its previous skillLevel, and the scaling
        // below uses that.
        if (sArr.length > 1) {
            unit.skill.skillLevel = (byte) sArr[1];
        }
        unit.skill.name = skills[s].name;
        unit.skill.description = skills[s].description;
        unit.skill.typeId = skills[s].typeId;
        unit.skill.statusChance = skills[s].statusChance;
        unit.skill.statusRounds = skills[s].statusRounds;
        unit.skill.statusValue = skills[s].statusValue;
        unit.skill.power = skills[s].power;
        if (unit.skill.skillLevel > 0) {
            unit.skill.power = (short) ((skills[s].powerPerLevel * (unit.skill.skillLevel - 1)) + skills[s].power);
        }
        unit.skill.flatValue = skills[s].flatValue;
        unit.skill.level = skills[s].level;
        unit.skill.restoreKind = skills[s].restoreKind;
        unit.skill.cooldown = skills[s].cooldown;
        unit.skill.targetMode = skills[s].targetMode;
        unit.skill.statusType = skills[s].statusType;
        unit.skill.mpCost = skills[s].mpCost;
        unit.skill.powerPerLevel = skills[s].powerPerLevel;
        unit.skill.mpCostPerLevel = skills[s].mpCostPerLevel;
        if (unit.skill.skillLevel > 0) {
            unit.skill.mpCost = (short) ((skills[s].mpCostPerLevel * (unit.skill.skillLevel - 1)) + skills[s].mpCost);
        }
        unit.skill.stackLimit = skills[s].stackLimit;
        // The table copy reads sArr[1], so callers passing true must supply a level element.
        if (z) {
            copySkillBoards(unit, sArr);
        }
        onSkillLoaded(unit, sArr);
    }

    /**
     * Deep-copies the shared skill table, so edits to a unit's table never reach skills[s].
     */
    public static void copySkillBoards(BattleUnit unit, short[] sArr) {
        short s = sArr[0];
        unit.skill.skillLevel = (byte) sArr[1];
        unit.skill.table = new short[skills[s].table.length][];
        for (int i = 0; i < unit.skill.table.length; i++) {
            unit.skill.table[i] = new short[skills[s].table[i].length];
            for (int i2 = 0; i2 < unit.skill.table[i].length; i2++) {
                unit.skill.table[i][i2] = skills[s].table[i][i2];
            }
        }
    }

    /**
     * Called at the end of every loadSkillToRole; its body is empty.
     */
    public static void onSkillLoaded(BattleUnit unit, short[] sArr) {
    }

    /**
     * Returns every index of unit.skills except 0, so the result is empty when skills is null or
     * has one element.
     */
    static short[] findRoleSlots(BattleUnit unit) {
        tempIndexList.removeAllElements();
        if (unit.skills != null) {
            for (int i = 0; i < unit.skills.length; i++) {
                if (i > 0) {
                    tempIndexList.addElement("" + i);
                }
            }
        }
        int size = tempIndexList.size();
        short[] sArr = new short[size];
        for (int i2 = 0; i2 < size; i2++) {
            sArr[i2] = Short.parseShort((String) tempIndexList.elementAt(i2));
        }
        return sArr;
    }

    /**
     * Must run before the static methods that use instance, gameView or battleScreen; loadNpcs,
     * for example, passes instance to each new Walker.
     */
    public GameMain() {
        instance = this;
        this.canvas = MainCanvas.instance;
        gameView = new TileMap(this, 240, 320);
        battleScreen = new BattleScreen(this);
    }

    /**
     * Set by changeStage and consumed by enterStage, which loads the stage script only while this
     * is true.
     */
    static boolean scriptPending;

    /**
     * sArr holds four config keys resolved through Config against the EventSystem tables: start
     * stage, frame interval, player index and party list. Money, tasks, bag, events, achievements
     * and counters are reset. achievementFlags is sized from achievementCount, so loadAchievements
     * has to have run first.
     */
    static void initNewGame(short[] sArr) {
        targetX = -1;
        targetY = -1;
        targetDir = -1;
        inCutscene = false;
        money = 0;
        TaskLog.tasks.removeAllElements();
        for (int i = 0; i < TaskLog.counters.length; i++) {
            TaskLog.counters[i] = 0;
        }
        bagItems.removeAllElements();
        EventSystem.resetVariables();
        stageId = (byte) Config.getInt(sArr[0], EventSystem.textData, EventSystem.numberData);
        GMIDlet.frameInterval = (short) Config.getInt(sArr[1], EventSystem.textData, EventSystem.numberData);
        playerIndex = (byte) Config.getInt(sArr[2], EventSystem.textData, EventSystem.numberData);
        activeRoleIndices = Config.getShorts(sArr[3], EventSystem.shortData);
        TileMap.musicTrack = 0;
        achievementFlags = new byte[achievementCount + 1];
        pendingAchievements.removeAllElements();
        score = 0;
        hasWonBattle = false;
        killCount = 0;
        itemsUsed = 0;
    }

    /**
     * Two loading phases, each step bracketed by MainCanvas.noOp calls with false before and true
     * after. Phase 1 loads the database, skills, fighter and effect images and data plus a
     * randomly chosen intro fighter. Phase 2 loads UI images, effect groups, the tile type table,
     * help text, global events, then both save slots; a failure in global events is printed and
     * loading goes on.
     */
    static void loadDataStep(int i) {
        switch (i) {
            case 1:
                MainCanvas.noOp("数据库", false);
                PakLoader.loadDatabase();
                MainCanvas.noOp("数据库", true);
                MainCanvas.noOp("任务", false);
                MainCanvas.noOp("任务", true);
                MainCanvas.noOp("技能", false);
                loadSkills();
                MainCanvas.noOp("技能", true);
                MainCanvas.noOp("战斗组", false);
                ImageRenderer.loadPakImages(0);
                MainCanvas.noOp("战斗组", true);
                byte[] bArr = {20, 36, 28, 35, 7};
                introFighterId = bArr[ImageRenderer.randomUpTo(bArr.length - 1)];
                ImageRenderer.loadPakSubset(4, new String[]{"" + introFighterId});
                PakLoader.loadFighters(new String[]{"" + introFighterId});
                MainCanvas.noOp("load图片", false);
                ImageRenderer.loadPakImages(6);
                MainCanvas.noOp("load图片", true);
                MainCanvas.noOp("效果数据", false);
                PakLoader.loadEffects();
                MainCanvas.noOp("效果数据", true);
                MainCanvas.noOp("效果图片", false);
                ImageRenderer.loadPakImages(3);
                MainCanvas.noOp("效果图片", true);
                BattleScreen.loadBackground();
                return;
            case 2:
                MainCanvas.noOp("other图片", false);
                ImageRenderer.loadPakImages(9);
                MainCanvas.noOp("other图片", true);
                MainCanvas.noOp("UI图片", false);
                ImageRenderer.loadPakImages(11);
                MainCanvas.noOp("UI图片", true);
                MainCanvas.noOp("特效组", false);
                loadEffectGroups();
                MainCanvas.noOp("特效组", true);
                TileMap.tileTypeTable = PakLoader.loadShortGrid("/data/Def_Obj.dat");
                MainCanvas.noOp("UI", false);
                GameUi.loadHelpText();
                MainCanvas.noOp("UI", true);
                try {
                    MainCanvas.noOp("全局事件", false);
                    EventSystem.loadGlobalEvents();
                    MainCanvas.noOp("全局事件", true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MainCanvas.noOp("存档", false);
                SaveManager.prepare();
                SaveManager.load(0, false);
                SaveManager.load(1, false);
                SaveManager.finishLoading();
                // This counter value from SmsPayment decides whether BattleScreen.expRate is set
                // to 200.
                if (SmsPayment.sentCounts[7] == 0) {
                    BattleScreen.expRate = 200;
                }
                MainCanvas.noOp("存档", true);
                ImageRenderer.loadPakImages(8);
                return;
            default:
                return;
        }
    }

    int cellWidth;
    int cellHeight;
    int cellX;
    int cellY;
    int swayStep;
    int speedY;
    /**
     * Each particle is an int[7]: x, y, width, height, x step, y step and a draw kind.
     */
    Vector particles = new Vector();
    int maxFrames = 10;
    /**
     * Six four-int rows, picked by frame number modulo six in updateSparks and passed to
     * queueImageFromInts.
     */
    int[][] frameTable = {new int[]{0, 0, 19, 18}, new int[]{21, 0, 11, 10}, new int[]{21, 10, 9, 9}, new int[]{31, 11, 7, 7}, new int[]{33, 6, 4, 4}, new int[]{34, 3, 2, 2}};

    /**
     * Splits an i-by-i2 area into an i3-by-i4 grid and makes one particle per cell. Columns in the
     * left third step left by i5, and the other columns use a step chosen per random branch;
     * columns that match no range keep the step of the previous cell. Cells in the top half move
     * up and the rest down. setupParticles uses 240x320 with 10x10 cells of 24x32 px.
     */
    void buildParticles(int i, int i2, int i3, int i4, int i5, int i6) {
        int i7;
        this.cellWidth = i / i3;
        this.cellHeight = i2 / i4;
        for (int i8 = 0; i8 < i4; i8++) {
            this.cellY = i8 * this.cellHeight;
            for (int i9 = 0; i9 < i3; i9++) {
                this.cellX = i9 * this.cellWidth;
                if (i9 < i3 / 3) {
                    this.swayStep = -i5;
                }
                if (ImageRenderer.randomUpTo(10) >= 6) {
                    if (i9 > i3 / 3 && i9 < i3 / 2) {
                        this.swayStep = 0;
                    }
                    if (i9 > i3 / 2 && i9 < (i3 / 3) * 2) {
                        this.swayStep = 0;
                    }
                    if (this.cellY < i2 / 2) {
                        this.speedY = -ImageRenderer.randomRange(6, i6 + 7);
                    } else {
                        this.speedY = ImageRenderer.randomRange(6, i6 + 7);
                    }
                } else {
                    if (i9 > i3 / 3 && i9 < i3 / 2) {
                        this.swayStep = (-i5) * 12 / 10;
                    }
                    if (i9 > i3 / 2 && i9 < (i3 / 3) * 2) {
                        this.swayStep = (i5 * 12) / 10;
                    }
                    if (i9 > (i3 / 3) * 2) {
                        this.swayStep = i5;
                    }
                    if (this.cellY < i2 / 2) {
                        this.speedY = -ImageRenderer.randomRange(4, i6 + 5);
                    } else {
                        this.speedY = ImageRenderer.randomRange(4, i6 + 5);
                    }
                }
                // Sizes are usually drawn from a range near the cell size and sometimes from a
                // slightly larger range; the kind in [6] decides whether updateParticles draws the
                // particle.
                int[] iArr = new int[7];
                iArr[0] = this.cellX;
                iArr[1] = this.cellY;
                if (ImageRenderer.randomUpTo(10) < 9) {
                    i7 = ImageRenderer.randomRange(this.cellWidth - 10, 5);
                } else {
                    i7 = ImageRenderer.randomRange(this.cellWidth, this.cellWidth + 10);
                }
                iArr[2] = i7;
                iArr[3] = ImageRenderer.randomUpTo(10) < 9 ? ImageRenderer.randomRange(this.cellHeight - 10, 5) : ImageRenderer.randomRange(this.cellHeight, this.cellHeight + 10);
                iArr[4] = this.swayStep;
                iArr[5] = this.speedY;
                iArr[6] = ImageRenderer.randomUpTo(2);
                this.particles.addElement(iArr);
            }
        }
    }

    void setupParticles() {
        buildParticles(240, 320, 10, 10, 2, 2);
    }

    /**
     * Draws kinds 0 and 2 (kind 1 moves but is not drawn) at camera-relative positions, then steps
     * each particle. A particle is dropped once its x leaves 0..240; the camera terms in the test
     * cancel out.
     */
    void updateParticles() {
        for (int i = 0; i < this.particles.size(); i++) {
            int[] iArr = (int[]) this.particles.elementAt(i);
            switch (iArr[6]) {
                case 0:
                    ImageRenderer.queueRect(TileMap.cameraX + iArr[0], TileMap.cameraY + iArr[1], iArr[2], iArr[3], true, (byte) 0, 16777215, 20000);
                    break;
                case 2:
                    ImageRenderer.queueRect(TileMap.cameraX + iArr[0], TileMap.cameraY + iArr[1], iArr[2], iArr[3], true, (byte) 0, 16777215, 20000);
                    break;
                default:
                    break;
            }
            if (TileMap.cameraX + iArr[0] < TileMap.cameraX + 0 || TileMap.cameraX + iArr[0] > TileMap.cameraX + 240) {
                this.particles.removeElementAt(i);
                // Steps back so the element that slid into this position is not skipped.
                i--;
            } else {
                iArr[0] = iArr[0] + iArr[4];
                iArr[1] = iArr[1] + iArr[5];
            }
        }
    }

    /**
     * barOffset moves 5 * barSpeed per frame, and crossing either end clamps to 0 or BAR_MAX,
     * stops, and fires the pending action once. Example: speed 1 from 0 goes 5, 10, ... 50, then
     * 55 clamps to 50 on the eleventh frame and fires. When barOffset sits at an end with speed 0,
     * nothing fires.
     */
    public void updateBar() {
        barOffset += barSpeed * 5;
        if (barOffset < 0) {
            barOffset = 0;
            barSpeed = 0;
            runPendingAction();
        } else if (barOffset > BAR_MAX) {
            barOffset = BAR_MAX;
            barSpeed = 0;
            runPendingAction();
        }
        // Two filled strips and two edge images that grow inward from the top and bottom of the
        // screen as barOffset rises.
        ImageRenderer.queueRect(TileMap.cameraX, TileMap.cameraY - 32 + barOffset - 24, 240, barOffset, true, (byte) 0, 0, 10000);
        ImageRenderer.queueRect(TileMap.cameraX, TileMap.cameraY + 320 + 32 - barOffset + 24, 240, barOffset, true, (byte) 2, 0, 10000);
        ImageRenderer.queueImage(9, 13, TileMap.cameraX, TileMap.cameraY - 32 + barOffset, (byte) 0, (byte) 0, 10000);
        ImageRenderer.queueImage(9, 13, TileMap.cameraX, TileMap.cameraY + 320 + 32 - barOffset, (byte) 2, (byte) 2, 10000);
    }

    static int barSpeed;
    static int barOffset;

    static final int BAR_MAX = 50;

    /**
     * true counts fadeOutTicks (state 2), false resets both counters and counts fadeInTicks (state
     * 1). fadeOutTicks is only reset here in the false branch, so a fade-out expects a fade-in
     * started with setFade(false) earlier.
     */
    static void setFade(boolean z) {
        if (z) {
            fadeState = 2;
        } else {
            fadeState = 1;
            fadeInTicks = 0;
            fadeOutTicks = 0;
        }
    }

    /**
     * Draws 17 vertical slices of up to 15 px (255 px, wider than the 240 screen). Each slice's
     * width is its fade-in progress minus its fade-out progress, both staggered by slice index.
     * Example: fadeInTicks 3 gives slices 0, 1 and 2 widths 9, 6 and 3. After 22 ticks the pending
     * action fires; state 1 stays on with the screen covered, and state 2 ends the fade.
     */
    static void drawFade(int i) {
        if (fadeState == 0) {
            return;
        }
        int i2 = 17;
        for (int i3 = 0; i3 < i2; i3++) {
            int max = Math.max(0, Math.max(0, Math.min(SLICE_WIDTH, (fadeInTicks - i3) * SPEED_FACTOR)) - Math.max(0, Math.min(SLICE_WIDTH, (fadeOutTicks - i3) * SPEED_FACTOR)));
            ImageRenderer.queueRect(TileMap.cameraX + (i3 * SLICE_WIDTH), TileMap.cameraY, max, 320, true, (byte) 0, 0, i);
        }
        switch (fadeState) {
            case 0:
            default:
                return;
            case 1:
                fadeInTicks++;
                // runPendingAction clears the action after running it, so later frames in this
                // state fire nothing more.
                if (fadeInTicks > i2 + 5) {
                    runPendingAction();
                    return;
                }
                return;
            case 2:
                fadeOutTicks++;
                if (fadeOutTicks > i2 + 5) {
                    runPendingAction();
                    fadeState = 0;
                    return;
                }
                return;
        }
    }

    static final int SLICE_WIDTH = 15;
    static final int SPEED_FACTOR = 3;
    static int fadeInTicks;
    static int fadeOutTicks;
    static byte fadeState;

    static byte glowTick;
    static byte wipeTick;
    static byte ringTick;
    static byte effectTick;
    static short effectX;
    static short effectY;
    static boolean showGlow;
    static boolean showWipe;
    static boolean showRing;
    static boolean showEffect;
    static int ringColor = 16711680;

    /**
     * Clears the glow, wipe and ring flags and their ticks, stores the effect point, then enables
     * the one effect chosen by i3 (3 and 4 differ only in ring colour). Case 5 sets showEffect but
     * leaves effectTick to drawFlash, which resets it when a run ends.
     */
    static void startGlow(int i, int i2, int i3, boolean z) {
        glowTick = 0;
        wipeTick = 0;
        ringTick = 0;
        effectX = (short) i;
        effectY = (short) i2;
        showGlow = false;
        showWipe = false;
        showRing = false;
        switch (i3) {
            case 1:
                showGlow = z;
                return;
            case 2:
                showWipe = z;
                return;
            case 3:
                ringColor = 16711680;
                showRing = z;
                return;
            case 4:
                ringColor = 16777215;
                showRing = z;
                return;
            case 5:
                showEffect = z;
                return;
            default:
                return;
        }
    }

    /**
     * A 61-tick sequence on effectTick: ticks 1 to 49 darken the screen with a block from the
     * first table (index capped at 9), ticks 10 to 21 drop an image whose y grows by effectY/12
     * per tick, ticks 24, 30, 36 and 42 add hit rings near the effect point, and ticks 50 on use
     * the second table. After tick 60 the effect switches off.
     */
    void drawFlash(int i) {
        int[] iArr = {570425344, 855638016, 1140850688, 1426063360, 1711276032, -2013265920, -1442840576, -872415232, -16777216, -16777216};
        if (!showEffect) {
            return;
        }
        int i2 = effectY / 12;
        if (effectTick > 0 && effectTick < 50) {
            ImageRenderer.queueRgbBlock(TileMap.cameraX, TileMap.cameraY, 240, 320, iArr[Math.min(9, effectTick)], i);
        }
        if (effectTick >= 10 && effectTick < 22) {
            ImageRenderer.queueImage(9, 19, effectX, (effectTick - 10) * i2, (byte) 0, (byte) 0, 3000);
        }
        if (effectTick >= 20 && effectTick <= 46 && effectTick % 6 == 0) {
            addHitEffect(effectX - 23, effectY - 9, 0, i);
        }
        int[] iArr2 = {-16777216, -16777216, -872415232, -1442840576, -2013265920, 1711276032, 1140850688, 855638016, 570425344, 285212672};
        if (effectTick >= 50) {
            ImageRenderer.queueRgbBlock(TileMap.cameraX, TileMap.cameraY, 240, 320, iArr2[Math.min(8, effectTick - 50)], i);
        }
        effectTick++;
        if (effectTick > 60) {
            effectTick = 0;
            showEffect = false;
        }
    }

    /**
     * Record layout: x, y, age, width, height, depth; every ring starts at 47x18.
     */
    public void addHitEffect(int i, int i2, int i3, int i4) {
        this.hitEffects.addElement(new int[]{i, i2, i3, 47, 18, i4});
    }

    /**
     * On ages 2, 4 and 6 the ellipse grows 11 px wide and 6 px tall while x moves left 5 and y up
     * 3, keeping it roughly centred, so it ends at 80x36. At age 8 it is removed, yet it is still
     * queued once that frame.
     */
    public void updateHitEffects() {
        for (int i = 0; i < this.hitEffects.size(); i++) {
            int[] iArr = (int[]) this.hitEffects.elementAt(i);
            iArr[2] = iArr[2] + 1;
            if (iArr[2] < 8) {
                if (iArr[2] % 2 == 0) {
                    iArr[3] = iArr[3] + 11;
                    iArr[0] = iArr[0] - 5;
                    iArr[4] = iArr[4] + 6;
                    iArr[1] = iArr[1] - 3;
                }
            } else {
                this.hitEffects.removeElementAt(i);
                i--;
            }
            ImageRenderer.queueArc(iArr[0], iArr[1], iArr[3], iArr[4], 0, 360, false, (byte) 0, 16711680, iArr[5]);
        }
    }

    Vector hitEffects = new Vector();

    int panelHeight = 76;

    /**
     * Three 30-degree wedges of a 640 px circle around the effect point, 120 degrees apart,
     * rotating 75 degrees per tick; glowTick wraps to 0 after 30. Example tick 2: the wedges start
     * at 180, 300 and 420 degrees.
     */
    void drawGlow(int i) {
        if (!showGlow) {
            return;
        }
        for (int i2 = 0; i2 < 3; i2++) {
            ImageRenderer.queueArc(effectX - 320, effectY - 320, 640, 640, 30 + (2 * 60 * i2) + (glowTick * 75), 30, true, (byte) 0, 16777215, i);
        }
        glowTick++;
        if (glowTick > 30) {
            glowTick = 0;
        }
    }

    /**
     * A filled strip starts 76 px wide near the screen centre and grows 30 px per tick while its
     * left edge moves 15 px left, so it widens evenly on both sides. wipeTick stops at 8, where
     * the width is 316. Example with cameraX 0: the left edge goes from 82 to 82 - 120 = -38.
     */
    void drawWhiteWipe(int i) {
        if (!showWipe) {
            return;
        }
        int max = Math.max(0, TileMap.cameraX + ((240 - this.panelHeight) / 2));
        int min = Math.min(wipeTick * 30, 240);
        ImageRenderer.queueRect(max - (wipeTick * 15), 0, this.panelHeight + min, 320, true, (byte) 0, 16777215, i);
        wipeTick++;
        if (wipeTick > 8) {
            wipeTick = 8;
        }
    }

    /**
     * The filled circle's radius is 1 + 30 * ringTick, and ringTick stops at 50. The variant whose
     * colour was set to 16777215 also spins three wedges one depth below; every other colour steps
     * through a fixed colour sequence as ringTick passes 6, 8 and 10.
     */
    void drawRing(int i) {
        if (!showRing) {
            return;
        }
        int max = 1 + (30 * Math.max(0, ringTick));
        ImageRenderer.queueArc(effectX - max, effectY - max, max + max, max + max, 0, 360, true, (byte) 0, ringColor, i);
        if (ringColor == 16777215) {
            for (int i2 = 0; i2 < 3; i2++) {
                ImageRenderer.queueArc(effectX - 320, effectY - 320, 640, 640, 30 + (2 * 60 * i2) + (ringTick * 30), 30, true, (byte) 0, 16777215, i - 1);
            }
        } else {
            if (ringTick > 0 && ringTick <= 6) {
                ringColor = 16711680;
            }
            if (ringTick > 6 && ringTick <= 8) {
                ringColor = 11601664;
            } else if (ringTick > 8 && ringTick < 10) {
                ringColor = 5833728;
            } else if (ringTick >= 10) {
                ringColor = 0;
            }
        }
        ringTick++;
        if (ringTick > 50) {
            ringTick = 50;
        }
    }

    /**
     * Records for banner sparks: x, x step, y, depth, age.
     */
    static Vector fxEffects = new Vector();

    /**
     * Places a spark at x i with a y from randomRange(i2, i3) and an x step from randomRange(1,
     * 2).
     */
    public void addSparkEffect(int i, int i2, int i3, int i4) {
        int randomRange = ImageRenderer.randomRange(i2, i3);
        int randomRange2 = ImageRenderer.randomRange(1, 2);
        fxEffects.addElement(new int[]{i, randomRange2, randomRange, i4, 0});
    }

    /**
     * x moves on even ages only. The spark is removed when its age reaches maxFrames but is drawn
     * once more that frame, using frame row age % 6.
     */
    public void updateSparks() {
        for (int i = 0; i < fxEffects.size(); i++) {
            int[] iArr = (int[]) fxEffects.elementAt(i);
            if (iArr[4] % 2 == 0) {
                iArr[0] = iArr[0] + iArr[1];
            }
            iArr[4] = iArr[4] + 1;
            if (iArr[4] >= maxFrames) {
                fxEffects.removeElementAt(i);
                i--;
            }
            ImageRenderer.queueImageFromInts(9, 21, iArr[0], iArr[2], frameTable[iArr[4] % frameTable.length], (byte) 0, (byte) 0, iArr[3]);
        }
    }

    static boolean showBanner = false;
    static int bannerSlide = 0;
    static int bannerTimer = 0;
    static int bannerIndex = 0;

    /**
     * Resets the reveal, drops old banner sparks and switches the canvas to state 25.
     */
    public static void showBanner(int i) {
        showBanner = true;
        bannerSlide = 0;
        bannerTimer = 0;
        bannerIndex = i;
        fxEffects.removeAllElements();
        MainCanvas.setState((byte) 25);
    }

    /**
     * Ends the banner early, with the same state change to 7 that drawBanner makes on its own
     * finish.
     */
    void hideBanner(int i) {
        showBanner = false;
        MainCanvas.setState((byte) 7);
    }

    /**
     * Over black, reveals a 20 px strip of the banner image, its source row being (bannerIndex %
     * 6) * 20 and its width bannerSlide; indices above 5 add a second strip from row 120. The
     * reveal grows 6 px per frame with a spark at its edge, reaching 175 on frame 30, and then
     * holds until bannerTimer passes 50, about frame 80, before returning to state 7.
     */
    public void drawBanner(int i) {
        if (!showBanner) {
            return;
        }
        ImageRenderer.queueRect(TileMap.cameraX, TileMap.cameraY, 240, 320, true, (byte) 0, 0, i);
        int i4 = TileMap.cameraX + ((240 - 175) / 2);
        int i5 = TileMap.cameraY + (320 / 2) - 40;
        ImageRenderer.queueImageSized(9, 20, i4, i5, 0, (bannerIndex % 6) * 20, bannerSlide, 20, (byte) 0, (byte) 0, i);
        if (bannerIndex > 5) {
            ImageRenderer.queueImageSized(9, 20, TileMap.cameraX + 240 - 140, TileMap.cameraY + 320 - 30, 0, 120, bannerSlide, 20, (byte) 0, (byte) 0, i);
        }
        updateSparks();
        bannerSlide++;
        if (bannerSlide < 175) {
            bannerSlide += 5;
            addSparkEffect(i4 + bannerSlide, i5 - 5, i5 + 25, i);
        }
        if (bannerSlide >= 175) {
            if (++bannerTimer > 50) {
                showBanner = false;
                MainCanvas.setState((byte) 7);
            }
        }
    }

    /**
     * Stored as x, speed, y, age, length, a different order from the parameters.
     */
    public void addTip(int i, int i2, int i3, int i4) {
        hudEffects.addElement(new int[]{i, i3, i2, 0, i4});
    }

    /**
     * Each call flips tipToggle; drawTip only draws while it is false, and it starts true, so the
     * first call turns the band on.
     */
    public static void toggleTip(int i, int i2, int i3, int i4) {
        tipTop = i;
        tipHeight = i2;
        tipToggle = !tipToggle;
        tipX = (short) i3;
        tipY = (short) i4;
    }

    /**
     * Draws a black band tipHeight tall at tipTop, adds two streaks at the right edge each frame
     * with a speed drawn between tipX and tipY and a length of 10 to 40, then moves every streak
     * left by its speed and drops it after 50 frames.
     */
    public void drawTip() {
        if (tipToggle) {
            return;
        }
        ImageRenderer.queueRect(TileMap.cameraX, tipTop, 240, tipHeight, true, (byte) 0, 0, 0);
        int randomRange = ImageRenderer.randomRange(tipX, tipY);
        int randomRange2 = ImageRenderer.randomRange(10, 40);
        int randomRange3 = ImageRenderer.randomRange(5, tipHeight);
        addTip(TileMap.cameraX + 240, tipTop + randomRange3, randomRange, randomRange2);
        int randomRange4 = ImageRenderer.randomRange(tipX, tipY);
        int randomRange5 = ImageRenderer.randomRange(10, 40);
        int randomRange6 = ImageRenderer.randomRange(5, tipHeight);
        addTip(TileMap.cameraX + 240, tipTop + randomRange6, randomRange4, randomRange5);
        for (int i = 0; i < hudEffects.size(); i++) {
            int[] iArr = (int[]) hudEffects.elementAt(i);
            iArr[0] = iArr[0] - iArr[1];
            iArr[3] = iArr[3] + 1;
            if (iArr[3] >= 50) {
                hudEffects.removeElementAt(i);
                i--;
            }
            ImageRenderer.queueRect(iArr[0], iArr[2], iArr[4], 1, true, (byte) 0, 16777215, 0);
        }
    }

    Vector hudEffects = new Vector();

    static boolean tipToggle = true;

    static short tipX;

    static short tipY;

    static int tipTop;

    static int tipHeight = 40;

    public final byte frameLimit = 50;

    /**
     * Layers draw in index order when their flag is set; the sprite layer is also skipped while
     * stageLocked or stageLoading is set. drawDrawQueue runs inside the UI layer, before the HUD,
     * bar, fade and spark calls below queue their own items.
     */
    public void render(Graphics graphics) {
        gameView.clearScreen(graphics);
        updateParticles();
        if (layerVisible[LAYER_BACK]) {
            gameView.paint(graphics);
        }
        if (layerVisible[1]) {
            drawFlash(1000);
            updateHitEffects();
            renderNpcs(graphics);
            battleScreen.drawFade();
        }
        if (layerVisible[LAYER_SPRITES] && !stageLocked && !stageLoading) {
            drawBombs();
        }
        if (layerVisible[LAYER_EFFECTS]) {
            drawGlow(2000);
            drawWhiteWipe(2000);
            drawRing(2000);
            EffectManager.update();
            EffectManager.draw();
        }
        if (layerVisible[LAYER_UI]) {
            gameView.drawDrawQueue();
            drawAchievementPanel();
            drawOverlay();
        }
        drawMapHud(graphics, TileMap.cameraX, TileMap.cameraY);
        updateBar();
        drawFade(5000);
        updateSparksFx();
    }

    void drawOverlay() {
        if (!showOverlay) {
            return;
        }
        ImageRenderer.queueRgbBlock(TileMap.cameraX, TileMap.cameraY, 240, 320, -2013265920, 3000);
    }

    static boolean showOverlay = false;

    // same layers as render(), without particles, overlay, battle hud and sparks
    public void renderBasic(Graphics graphics) {
        gameView.clearScreen(graphics);
        if (layerVisible[LAYER_BACK]) {
            gameView.paint(graphics);
        }
        if (layerVisible[1]) {
            drawFlash(1000);
            updateHitEffects();
            renderNpcs(graphics);
        }
        if (layerVisible[LAYER_SPRITES] && !stageLocked && !stageLoading) {
            drawBombs();
        }
        if (layerVisible[LAYER_EFFECTS]) {
            drawGlow(2000);
            drawWhiteWipe(2000);
            drawRing(2000);
            EffectManager.update();
            EffectManager.draw();
        }
        if (layerVisible[LAYER_UI]) {
            gameView.drawDrawQueue();
            drawAchievementPanel();
        }
        updateBar();
        drawFade(5000);
    }

    /**
     * Events advance only while no dialog is open. Then roaming enemies, the achievement queue,
     * walkers and the camera update, and the shake runs last so it offsets the position just set.
     */
    public void update() {
        if (MainCanvas.dialogType == 0) {
            EventSystem.update();
        }
        if (layerVisible[LAYER_SPRITES]) {
            updateBombs();
        }
        // showAchievement sets achievementShown, so one entry is taken per frame at most and the
        // rest wait until its panel ends.
        if (pendingAchievements.size() >= 0) {
            for (int i = 0; i < pendingAchievements.size(); i++) {
                byte[] bArr = (byte[]) pendingAchievements.elementAt(i);
                if (!achievementShown) {
                    showAchievement(bArr[0]);
                    pendingAchievements.removeElementAt(i);
                    i--;
                }
            }
        }
        updateNpcs();
        // In manual mode the camera pans one pixel a frame via moveCamera; otherwise it follows
        // the player's centre, and cameraX/cameraY keep their last values while cameraLocked is
        // set.
        if (manualCamera) {
            moveCamera();
        } else {
            if (!cameraLocked) {
                cameraX = npcs[playerIndex].posX + (npcs[playerIndex].width / 2);
                cameraY = (npcs[playerIndex].posY - (TileMap.tileWidth / 2)) + (npcs[playerIndex].height / 2);
            }
            gameView.followTarget(cameraX, cameraY);
        }
        updateCameraShake();
    }

    /**
     * Direction 0 pans left, 1 down, 2 right, 3 up, one pixel per call, and stops within 10 px of
     * the map edge on that side.
     */
    void moveCamera() {
        if (TileMap.cameraX < 10 && cameraDirection == 0) {
            return;
        }
        if (TileMap.cameraY > (TileMap.mapPixelHeight - 320) - 10 && cameraDirection == 1) {
            return;
        }
        if (TileMap.cameraX > (TileMap.mapPixelWidth - 240) - 10 && cameraDirection == 2) {
            return;
        }
        if (TileMap.cameraY < 10 && cameraDirection == 3) {
            return;
        }
        switch (cameraDirection) {
            case 0:
                TileMap.cameraX--;
                return;
            case 1:
                TileMap.cameraY++;
                return;
            case 2:
                TileMap.cameraX++;
                return;
            case 3:
                TileMap.cameraY--;
                return;
            default:
                return;
        }
    }

    static boolean manualCamera = false;

    static byte cameraDirection = 0;

    public static int cameraX;

    public static int cameraY;

    static boolean cameraLocked = false;

    static boolean mounted = false;

    /**
     * Restores sprite 0 and move rate 4 on walker 0; mountBeast uses sprite 56 and rate 2.
     * refreshNpcResources always loads both sprites, so switching needs no load.
     */
    public static void dismountBeast() {
        npcs[0].frameCounter = 0;
        npcs[0].setSprite(0);
        npcs[0].moveRate = 4;
        mounted = false;
    }

    public static void mountBeast() {
        npcs[0].frameCounter = 0;
        npcs[0].setSprite(56);
        npcs[0].moveRate = 2;
        mounted = true;
    }

    public void updateNpcs() {
        if (npcs == null) {
            return;
        }
        for (int i = 0; i < npcs.length; i++) {
            npcs[i].update();
        }
    }

    public void renderNpcs(Graphics graphics) {
        if (npcs == null) {
            return;
        }
        for (int i = 0; i < npcs.length; i++) {
            npcs[i].draw();
        }
    }

    /**
     * Returns the first other walker that is visible, blocks movement and whose destination box
     * overlaps the given rectangle; -1 when there is only one walker or player control is off.
     */
    public int findCollidingNpc(int i, int i2, int i3, int i4, int i5) {
        if (npcs.length > 1 && EventSystem.controlEnabled) {
            for (int i6 = 0; i6 < npcs.length; i6++) {
                if (i6 != i && npcs[i6].visible && !npcs[i6].passThrough && ImageRenderer.overlaps(i2, i3, i4, i5, npcs[i6].destX, npcs[i6].destY, npcs[i6].width, npcs[i6].height)) {
                    return i6;
                }
            }
            return -1;
        }
        return -1;
    }

    public void handleKeyRelease(int i) {
        if (npcs == null) {
            return;
        }
        npcs[playerIndex].queueRestart();
    }

    /**
     * The key always goes to the player walker first; menu and action keys act only once the
     * walker is at its destination. Keys 42 and 51 match the MIDP star and 3 key codes.
     */
    public void handleKey(int i) {
        if (!EventSystem.controlEnabled) {
            return;
        }
        npcs[playerIndex].onKey(i);
        if (npcs[playerIndex].atDest) {
            switch (i) {
                case -7:
                    if (!MainCanvas.isDemo && Config.switches[23] == 1) {
                        scheduleSceneThen((byte) 9, (byte) 59);
                        return;
                    }
                    return;
                case -6:
                    scheduleSceneThen((byte) 9, (byte) 3);
                    GameUi.selectedRow = 0;
                    return;
                case -5:
                    EventSystem.talk();
                    return;
                case 42:
                    GameUi.taskTabIndex = 0;
                    GameUi.showOptions(TaskLog.tasks, TaskLog.listFor(GameUi.taskTabIndex), true);
                    GameUi.descriptionLines = null;
                    GameUi.updateSelectedTask();
                    MainCanvas.setState((byte) 30);
                    return;
                // Sends the party to map 44 unless already on one of the listed maps and switch 82
                // is on: it records a return point, dismounts, sets the arrival spot, then changes
                // stage.
                case 51:
                    boolean z = true;
                    byte[] bArr = {44, 45, 46, 52};
                    int i2 = 0;
                    while (true) {
                        if (i2 >= bArr.length) {
                            break;
                        } else if (gameView.mapId == bArr[i2]) {
                            z = false;
                            break;
                        } else {
                            i2++;
                        }
                    }
                    if (z && Config.switches[82] == 1) {
                        ScriptRunner.resetActive();
                        setReturnPoint(npcs[0].posX, npcs[0].posY, npcs[0].currentDir, playerIndex, mounted, stageId);
                        dismountBeast();
                        setTarget(176, 320, 0, true);
                        changeStage(44);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * A value of -1 means no target; applyTarget acts only when x, y and direction are all set.
     */
    static short targetX = -1;

    static short targetY = -1;

    static short targetDir = -1;

    static boolean targetFlag;

    static short returnX = -1;

    static short returnY = -1;

    static short returnDir = -1;

    static short returnPlayerIndex = -1;

    static short returnStageId;

    static boolean returnMounted = false;

    /**
     * Places the player walker at the stored target with all its direction fields and visibility,
     * then remounts if mounted was set. The target stays stored after use, and initNewGame resets
     * it to -1.
     */
    public static void applyTarget() {
        if (npcs == null || targetX == -1 || targetY == -1 || targetDir == -1) {
            return;
        }
        npcs[playerIndex].posX = targetX;
        npcs[playerIndex].posY = targetY;
        npcs[playerIndex].queuedDir = targetDir;
        npcs[playerIndex].nextDir = targetDir;
        npcs[playerIndex].currentDir = targetDir;
        npcs[playerIndex].facing = targetDir;
        npcs[playerIndex].visible = targetFlag;
        npcs[playerIndex].resetDest();
        if (mounted) {
            mountBeast();
        }
    }

    /**
     * Only stores the values.
     */
    public static void setReturnPoint(int i, int i2, int i3, int i4, boolean z, int i5) {
        returnX = (short) i;
        returnY = (short) i2;
        returnDir = (short) i3;
        returnPlayerIndex = (short) i4;
        returnMounted = z;
        returnStageId = (short) i5;
    }

    public static void setTarget(int i, int i2, int i3, boolean z) {
        targetX = (short) i;
        targetY = (short) i2;
        targetDir = (short) i3;
        targetFlag = z;
    }

    /**
     * Clears npcs first, so a null argument leaves no walkers; each Walker gets its own array
     * index.
     */
    public static void loadNpcs(short[][] sArr) {
        npcs = null;
        if (sArr == null) {
            System.out.println("Load npc Data Fail");
            return;
        }
        npcs = new Walker[sArr.length];
        for (int i = 0; i < npcs.length; i++) {
            npcs[i] = new Walker(instance, i);
            npcs[i].load(sArr[i]);
        }
    }

    /**
     * Builds a list of distinct sprite ids as strings, always including 0 and 56, and loads their
     * images (group 10) and sprite data; unloadAll clears group 10 again.
     */
    public static void refreshNpcResources() {
        Vector vector = new Vector();
        vector.addElement("0");
        vector.addElement("56");
        if (npcs == null) {
            System.out.println("spirte == null");
            System.out.println("Map id:" + gameView.mapId);
            return;
        }
        for (int i = 0; i < npcs.length; i++) {
            String str = "" + npcs[i].spriteId;
            if (!vector.contains(str)) {
                vector.addElement(str);
            }
        }
        String[] strArr = new String[vector.size()];
        vector.copyInto(strArr);
        ImageRenderer.loadPakSubset(10, strArr);
        PakLoader.loadSprites(strArr);
    }

    /**
     * Gathers the distinct fighterInfo[id][1] resource ids of the party, the enemies and the
     * allies (allies take their id from row[0]) and loads image group 4 and fighter data for
     * exactly those.
     */
    static void loadBattleRes(short[] sArr, byte[][] bArr, short[] sArr2) {
        Vector vector = new Vector();
        if (sArr != null) {
            System.out.println("开始加载主角");
            for (int i = 0; i < sArr.length; i++) {
                String str = "" + PakLoader.fighterInfo[sArr[i]][1];
                System.out.println(" !!!!!!!!!!! loadFighterRes   role[i]:" + sArr[i]);
                if (!vector.contains(str)) {
                    vector.addElement(str);
                }
            }
            System.out.println("主角加载结束");
        }
        if (sArr2 != null) {
            System.out.println("开始加载敌人");
            for (int i2 = 0; i2 < sArr2.length; i2++) {
                String str2 = "" + PakLoader.fighterInfo[sArr2[i2]][1];
                if (!vector.contains(str2)) {
                    vector.addElement(str2);
                }
            }
        }
        if (bArr != null) {
            System.out.println("开始加载友军");
            for (int i3 = 0; i3 < bArr.length; i3++) {
                String str3 = "" + PakLoader.fighterInfo[bArr[i3][0]][1];
                if (!vector.contains(str3)) {
                    vector.addElement(str3);
                }
            }
        }
        String[] strArr = new String[vector.size()];
        vector.copyInto(strArr);
        System.out.println("开始加载图片");
        ImageRenderer.loadPakSubset(4, strArr);
        System.out.println("开始战斗队伍数据");
        PakLoader.loadFighters(strArr);
    }

    /**
     * Adds i6 sparks at random points inside the rectangle from (i, i2) to (i3, i4), each with a
     * lifetime of 10 to 20 and depth i5.
     */
    void addSparkBurst(int i, int i2, int i3, int i4, int i5, int i6) {
        for (int i7 = 0; i7 < i6; i7++) {
            addSpark((short) ImageRenderer.randomRange(i, i3), (short) ImageRenderer.randomRange(i2, i4), (short) ImageRenderer.randomRange(10, 20), (short) i5);
        }
    }

    /**
     * Spark record: x, y, lifetime, depth, phase, age. The phase sets the drift direction and
     * wobble; age counts every frame and, after 20 frames, the phase advances each frame, so a
     * spark with lifetime 10 is removed on frame 31 after being drawn.
     */
    public void updateSparksFx() {
        for (int i = 0; i < sparks.size(); i++) {
            short[] sArr = (short[]) sparks.elementAt(i);
            ImageRenderer.queueArc(sArr[0], sArr[1], 3, 3, 0, 360, true, (byte) 0, 16777215, sArr[3]);
            switch (sArr[4] % 2) {
                case 0:
                    sArr[0] = (short) (sArr[0] + 1);
                    if (ImageRenderer.randomUpTo(50) < 50) {
                        sArr[1] = (short) (sArr[1] + 2);
                        break;
                    } else {
                        sArr[1] = (short) (sArr[1] - 2);
                        break;
                    }
                case 1:
                    sArr[0] = (short) (sArr[0] - 1);
                    if (ImageRenderer.randomUpTo(50) < 50) {
                        sArr[1] = (short) (sArr[1] + 2);
                        break;
                    } else {
                        sArr[1] = (short) (sArr[1] - 2);
                        break;
                    }
                case 2:
                    sArr[1] = (short) (sArr[1] - 1);
                    if (ImageRenderer.randomUpTo(50) < 50) {
                        sArr[0] = (short) (sArr[0] + 2);
                        break;
                    } else {
                        sArr[0] = (short) (sArr[0] - 2);
                        break;
                    }
                case 3:
                    sArr[1] = (short) (sArr[1] + 1);
                    if (ImageRenderer.randomUpTo(50) < 50) {
                        sArr[0] = (short) (sArr[0] + 2);
                        break;
                    } else {
                        sArr[0] = (short) (sArr[0] - 2);
                        break;
                    }
                default:
                    break;
            }
            if (sArr[4] % 3 == 0) {
                sArr[0] = (short) (sArr[0] + 1);
                sArr[1] = (short) (sArr[1] - 1);
            } else {
                if (sArr[4] % 2 == 0) {
                    sArr[0] = (short) (sArr[0] - 1);
                    sArr[1] = (short) (sArr[1] + 1);
                } else {
                    sArr[0] = (short) (sArr[0] + 1);
                    sArr[1] = (short) (sArr[1] + 1);
                }
            }
            sArr[5] = (short) (sArr[5] + 1);
            if (sArr[5] > 20) {
                sArr[4] = (short) (sArr[4] + 1);
            }
            if (sArr[4] > sArr[2]) {
                sparks.removeElementAt(i);
                i--;
            }
        }
    }

    void addSpark(short s, short s2, short s3, short s4) {
        sparks.addElement(new short[]{s, s2, s3, s4, 0, 0});
    }

    Vector sparks = new Vector();

    public static final int maxSparks = 20;

    /**
     * Switches to state 14 and marks the script as pending, so the next enterStage loads the
     * script for the new stage id.
     */
    public static void changeStage(int i) {
        MainCanvas.setState((byte) 14);
        scriptPending = true;
        stageId = (byte) i;
        ScriptRunner.hasPending = false;
    }

    static void updateTimers() {
        updateFlash();
        if (inputLocked) {
            inputLockTimer++;
        }
    }

    /**
     * flashTicks counts down from a positive value and odd values fill the screen, so the screen
     * flashes every other frame. Example: startFlash(3, 0) sets 6, which draws at 5, 3 and 1:
     * three flashes.
     */
    static void updateFlash() {
        if (flashTicks == 0) {
            return;
        }
        if (flashTicks > 0) {
            flashTicks = (byte) (flashTicks - 1);
        }
        if (flashTicks % 2 != 0) {
            ImageRenderer.queueRect(TileMap.cameraX, TileMap.cameraY, TileMap.screenWidth, TileMap.screenHeight, true, (byte) 0, flashColor, 5000);
        }
    }

    /**
     * i2 picks one of six colours and i sets the number of flashes.
     */
    static void startFlash(int i, int i2) {
        int[] iArr = {16777215, 16711680, 255, 16776960, 65280, 0};
        flashTicks = (byte) (i * 2);
        flashColor = iArr[i2];
    }

    /**
     * A positive duration counts down to 0; a negative one is never decremented, so the shake
     * keeps going. Each frame adds plus or minus the amplitude by frame parity and clamps cameraY
     * to the map height, widened by the amplitude on each side.
     */
    static void updateCameraShake() {
        if (shakeDuration == 0) {
            return;
        }
        if (shakeDuration > 0) {
            shakeDuration--;
        }
        TileMap.cameraY += shakeOffset();
        TileMap.cameraY = (short) Math.max(TileMap.cameraY, -shakeAmplitude);
        TileMap.cameraY = (short) Math.min(TileMap.cameraY, (TileMap.mapSize[1] * TileMap.tileHeight) - TileMap.screenHeight + shakeAmplitude);
    }

    static byte flashTicks = 0;
    static int flashColor = 0;
    static int shakeDuration;
    static int shakeAmplitude = 2;

    public static int shakeOffset() {
        return GMIDlet.frameCount % 2 == 0 ? shakeAmplitude : -shakeAmplitude;
    }

    /**
     * Save slot to restore on the next enterStage, or -1; continueStage also skips reloading
     * global events while it is set.
     */
    static byte pendingSaveSlot = -1;

    /**
     * The map message always draws; the rest only in canvas state 7 with control on. The icon
     * animations come from frameCount: (frameCount % 12) / 4 steps through three 32 px frames of 4
     * ticks each, and (frameCount % 9) / 3 through three 13 px rows.
     */
    void drawMapHud(Graphics graphics, int i, int i2) {
        gameView.drawMessage(i, i2);
        if (MainCanvas.state != 7 || !EventSystem.controlEnabled) {
            return;
        }
        ImageRenderer.queueImage(11, 6, i + 2, i2 + TileMap.screenHeight - 2, (byte) 2, (byte) 0, 20000);
        if (!MainCanvas.isDemo && Config.switches[23] == 1) {
            ImageRenderer.queueImageSized(11, 9, i + TileMap.screenWidth - 32, i2 + TileMap.screenHeight - 2, ((GMIDlet.frameCount % 12) / 4) * 32, 0, 32, 38, (byte) 2, (byte) 0, 10000);
            ImageRenderer.queueImageSized(11, 52, i + 54, i2 + TileMap.screenHeight - 4, 0, (GMIDlet.frameCount % 9) / 3 * 13, 43, 13, (byte) 2, (byte) 0, 20000);
        }
        if (Config.switches[82] == 1) {
            ImageRenderer.queueImageSized(11, 52, i + 142, i2 + TileMap.screenHeight - 4, 43, (GMIDlet.frameCount % 9) / 3 * 13, 43, 13, (byte) 2, (byte) 0, 20000);
        }
    }

    static boolean sceneLoaded;
    static byte nextState;
    static Timer sceneTimer = new Timer();

    /**
     * Frees everything tied to the current stage: walkers, enemy group, map cache, events,
     * effects, image groups 2, 5 and 10, and sprite data.
     */
    static void unloadAll() {
        npcs = null;
        enemySlots = null;
        gameView.clearCache();
        EventSystem.unload();
        EffectManager.effects.removeAllElements();
        ImageRenderer.clearGroup(2);
        ImageRenderer.clearGroup(5);
        ImageRenderer.clearGroup(10);
        PakLoader.clearSpriteData();
    }

    /**
     * Restores a pending save first, so the resets and loading below work on restored state, then
     * resets stage flags and the camera. A pending script is loaded (errors printed, loading
     * continues); applyTarget runs before rebuildLevel and returns early if npcs is still null.
     * The event system then steps until runStep returns true. The final centring reads
     * npcs[playerIndex], so by then the stage must have produced its walkers.
     */
    public static void enterStage() {
        if (pendingSaveSlot >= 0) {
            SaveManager.load(pendingSaveSlot, true);
            pendingSaveSlot = -1;
        }
        gameView.cursorIndex = 0;
        gameView.ready = false;
        inCutscene = false;
        TileMap.setCamera(0, 0);
        pauseFlag = 0;
        cameraLocked = false;
        BattleScreen.autoBattle = false;
        BattleScreen.canEscape = true;
        MainCanvas.globalTick = 0;
        playerIndex = 0;
        inCombat = false;
        ImageRenderer.clearGroup(5);
        for (int i = 0; i < layerVisible.length; i++) {
            layerVisible[i] = true;
        }
        gameView.encounterIds = null;
        stageLocked = false;
        barOffset = 0;
        barSpeed = 0;
        if (scriptPending) {
            MainCanvas.noOp("脚本" + stageId, false);
            try {
                EventSystem.loadScript(stageId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            MainCanvas.noOp("脚本" + stageId, true);
            scriptPending = false;
        }
        applyTarget();
        gameView.rebuildLevel();
        TileMap.musicTrack = Math.max(TileMap.musicTrack, 0);
        SoundPlayer.enabled = false;
        SoundPlayer.play(TileMap.musicTrack, -1);
        SoundPlayer.enabled = true;
        loadBombs();
        scriptPending = false;
        refreshNpcResources();
        System.out.println("开始加载战斗人物图片数据");
        loadBattleRes(activeRoleIndices, battleRes, gameView.spawnIds);
        System.out.println("结束加载战斗人物图片数据");
        EventSystem.start();
        while (!EventSystem.runStep()) {
        }
        if (npcs == null) {
            System.out.println("sprite null");
        }
        gameView.centerCamera(npcs[playerIndex].posX + 8, npcs[playerIndex].posY - 8);
        System.out.println("关卡" + stageId + "载入完成！");
    }

    /**
     * Fills an ellipse centred on (i, i2) instead of anchored at its corner.
     */
    static void fillEllipse(int i, int i2, int i3, int i4, int i5, int i6) {
        ImageRenderer.queueArc(i - (i3 / 2), i2 - (i4 / 2), i3, i4, 0, 360, true, (byte) 0, i5, i6);
    }

    /**
     * Stores the player's position, facing and visibility as the target, so applyTarget puts the
     * player back there on the next stage entry.
     */
    public static void beginBattle() {
        setTarget(npcs[playerIndex].posX, npcs[playerIndex].posY, npcs[playerIndex].currentDir, npcs[playerIndex].visible);
        battleScreen.startBattle();
        battleScreen.setState((byte) -1);
    }

    /**
     * Every active role with 0 HP or less leaves battle with 1 HP.
     */
    public static void returnFromBattle() {
        inCombat = false;
        gameView.centerCamera(npcs[playerIndex].posX + 8, npcs[playerIndex].posY - 8);
        BattleScreen.popups.removeAllElements();
        SoundPlayer.enabled = false;
        SoundPlayer.play(TileMap.musicTrack, -1);
        SoundPlayer.enabled = true;
        for (int i = 0; i < activeRoleIndices.length; i++) {
            if (roles[activeRoleIndices[i]].hp <= 0) {
                roles[activeRoleIndices[i]].hp = 1;
            }
        }
    }

    /**
     * Queued by addScriptedEnemy and consumed, then cleared, by buildEnemyGroup(false).
     */
    private static Vector scriptedEnemies = new Vector();
    private static Vector scriptedEnemyNames = new Vector();

    public static void addScriptedEnemy(int i, int i2, int i3, String str) {
        scriptedEnemies.addElement(new byte[]{(byte) i, (byte) i2, (byte) i3});
        scriptedEnemyNames.addElement(new String(str));
    }

    /**
     * Overdraws 20 px above and below the screen.
     */
    static void queueScreenFill(int i, int i2) {
        ImageRenderer.queueRect(TileMap.cameraX, TileMap.cameraY - 20, TileMap.screenWidth, TileMap.screenHeight + 40, true, (byte) 0, i, i2);
    }

    static boolean battleFlag;

    /**
     * z picks a random group over the scripted queue, z2 allows escape, z3 turns on auto battle
     * and z4 is stored in battleFlag; random encounters also reset the battle target index.
     */
    public static void startEncounter(boolean z, boolean z2, boolean z3, boolean z4) {
        MainCanvas.fadeOut();
        buildEnemyGroup(z);
        npcs[playerIndex].queueRestart();
        BattleScreen.canEscape = z2;
        BattleScreen.autoBattle = z3;
        battleFlag = z4;
        MainCanvas.setState((byte) 20);
        SoundPlayer.enabled = false;
        SoundPlayer.play(SoundPlayer.battleTrack, -1);
        SoundPlayer.enabled = true;
        if (z) {
            BattleScreen.targetIndex = -1;
        }
    }

    static int spawnRate = 3;

    /**
     * Random groups take a size from rollEnemyCount and draw each enemy from the encounter list at
     * encounterLevel; when no list is set (enterStage clears it), the map's spawn lists are copied
     * in. Scripted groups copy the queue in order and then clear it, so the next scripted battle
     * starts empty.
     */
    static void buildEnemyGroup(boolean z) {
        if (z) {
            int count = rollEnemyCount();
            enemySlots = new byte[count][3];
            enemyNames = new String[count];
            if (gameView.encounterIds == null) {
                gameView.encounterIds = gameView.spawnIds;
                gameView.encounterNames = gameView.spawnNames;
                gameView.encounterLevel = gameView.enemyLevel;
            }
            for (int i = 0; i < enemySlots.length; i++) {
                byte randomUpTo = (byte) ImageRenderer.randomUpTo(gameView.encounterIds.length - 1);
                enemySlots[i][0] = (byte) gameView.encounterIds[randomUpTo];
                enemySlots[i][1] = 100;
                enemySlots[i][2] = gameView.encounterLevel;
                enemyNames[i] = gameView.encounterNames[randomUpTo];
            }
            return;
        }
        int size = scriptedEnemies.size();
        enemySlots = new byte[size][3];
        enemyNames = new String[size];
        for (int i2 = 0; i2 < size; i2++) {
            byte[] bArr = (byte[]) scriptedEnemies.elementAt(i2);
            enemySlots[i2][0] = bArr[0];
            enemySlots[i2][1] = bArr[1];
            enemySlots[i2][2] = bArr[2];
            enemyNames[i2] = (String) scriptedEnemyNames.elementAt(i2);
        }
        scriptedEnemies.removeAllElements();
        scriptedEnemyNames.removeAllElements();
    }

    /**
     * A one-member party meets randomRange(1, 2) enemies; any other party size meets
     * randomRange(2, 3).
     */
    static int rollEnemyCount() {
        switch (activeRoleIndices.length) {
            case 1:
                return ImageRenderer.randomRange(1, 2);
            default:
                return ImageRenderer.randomRange(2, 3);
        }
    }

    static short[][] bombs;
    /**
     * Rows come from the bomb.pak section named by the two-digit map id (map 7 reads "07"). Kinds
     * 1 and 3 start in the waiting state 0 with direction 2, and every other kind starts
     * patrolling in state 1. The tick starts at 6, so the first patrol leg is 7 steps of 4 px and
     * later legs are 13 steps.
     */
    public static void loadBombs() {
        bombs = null;
        short[][] loadShortGridSection = PakLoader.loadShortGridSection("/data/bomb.pak", "" + (gameView.mapId < 10 ? "0" : "") + gameView.mapId);
        if (loadShortGridSection == null) {
            System.out.println("关卡: " + gameView.mapId + " 敌人未载入！");
            return;
        }
        bombs = new short[loadShortGridSection.length][9];
        for (int i = 0; i < bombs.length; i++) {
            bombs[i][0] = loadShortGridSection[i][0];
            bombs[i][1] = loadShortGridSection[i][1];
            bombs[i][2] = loadShortGridSection[i][2];
            bombs[i][3] = loadShortGridSection[i][3];
            if (bombs[i][0] != 1 && bombs[i][0] != 3) {
                bombs[i][4] = 1;
            } else {
                bombs[i][3] = 2;
                bombs[i][4] = 0;
            }
            bombs[i][5] = 6;
            bombs[i][7] = (short) ImageRenderer.randomUpTo(2);
        }
    }

    /**
     * Moves 1/i5 of the remaining distance, truncated; when both parts truncate to 0 it returns
     * (1, 1) so the mover never stalls. Example: (0, 0) toward (25, -12) with divisor 10 gives (2,
     * -1).
     */
    public static short[] stepToward(int i, int i2, int i3, int i4, int i5) {
        short[] sArr = new short[2];
        sArr[0] = (short) ((i3 - i) / i5);
        sArr[1] = (short) ((i4 - i2) / i5);
        if (sArr[0] == 0 && sArr[1] == 0) {
            sArr[0] = 1;
            sArr[1] = 1;
        }
        return sArr;
    }

    // bomb row: 0 kind, 1 x, 2 y, 3 direction, 4 state, 5 tick, 6 chase divisor, 7 animation frame
    public void updateBombs() {
        // The player's reference point is (posX + 8, posY - 8), and "near" means within 30 px on
        // both axes. State 3 waits 450 ticks, then patrols again. State 0 waits for the player to
        // come near, state 1 patrols and starts a chase on sight unless the player uses sprite 56,
        // and state 2 chases. A chase lost returns the row to patrol.
        if (bombs != null && !stageLocked && !stageLoading) {
            int i = npcs[playerIndex].posX + 8;
            int i2 = npcs[playerIndex].posY - 8;
            for (int i3 = 0; i3 < bombs.length; i3++) {
                if (bombs[i3][4] == 3) {
                    if (++bombs[i3][5] >= 450) {
                        bombs[i3][4] = 1;
                        bombs[i3][5] = 0;
                    }
                } else {
                    switch (bombs[i3][4]) {
                        case 0:
                            if (Math.abs(bombs[i3][1] - i) < 31 && Math.abs(bombs[i3][2] - i2) < 31) {
                                bombs[i3][4] = 2;
                                bombs[i3][6] = 10;
                            }
                            break;
                        case 1: {
                            // Direction 1 moves right, 3 left, 2 down and 0 up; XOR with 2 turns 0
                            // into 2 and 1 into 3, reversing the patrol.
                            int i4 = bombs[i3][3] == 1 ? 1 : bombs[i3][3] == 3 ? -1 : 0;
                            int i5 = bombs[i3][3] == 2 ? 1 : bombs[i3][3] == 0 ? -1 : 0;
                            bombs[i3][1] += 4 * i4;
                            bombs[i3][2] += 4 * i5;
                            if (++bombs[i3][5] > 12) {
                                bombs[i3][5] = 0;
                                bombs[i3][3] ^= 2;
                            }
                            if (npcs[playerIndex].spriteId != 56 && Math.abs(bombs[i3][1] - i) < 31 && Math.abs(bombs[i3][2] - i2) < 31) {
                                bombs[i3][4] = 2;
                                bombs[i3][6] = 10;
                            }
                            break;
                        }
                        case 2:
                            if (Math.abs(bombs[i3][1] - i) < 31 && Math.abs(bombs[i3][2] - i2) < 31) {
                                // The divisor starts at 10 and drops by one per step down to 1, so
                                // each step covers a larger share of the gap: from 20 px away the
                                // first step is 2 px.
                                short[] sArr = stepToward(bombs[i3][1], bombs[i3][2], i, i2, bombs[i3][6]);
                                if (bombs[i3][6] > 1) {
                                    bombs[i3][6]--;
                                }
                                bombs[i3][1] += sArr[0];
                                bombs[i3][2] += sArr[1];
                                // Contact needs the enemy within 4 px, canvas state 7 and the
                                // player at these position checks; it then waits in state 3 and
                                // starts an escapable random encounter, flagged when the kind is 2
                                // or more.
                                if (Math.abs(bombs[i3][1] - i) < 5 && Math.abs(bombs[i3][2] - i2) < 5 && MainCanvas.state == 7
                                        && npcs[playerIndex].posX == npcs[playerIndex].destX && npcs[playerIndex].posY == npcs[playerIndex].destY + 1) {
                                    bombs[i3][4] = 3;
                                    startEncounter(true, true, false, bombs[i3][0] >= 2);
                                }
                                break;
                            }
                            bombs[i3][4] = 1;
                            break;
                        default:
                            break;
                    }
                    // The animation frame cycles 0, 1, 2 in all states except 3, which neither
                    // moves nor animates.
                    if (++bombs[i3][7] >= 3) {
                        bombs[i3][7] = 0;
                    }
                }
            }
        }
    }

    /**
     * Rows in state 3 are hidden. Others draw a 14x6 shadow and a 17x27 frame taken 17 px per
     * animation step, using a different image for kind 0, with depth growing with y.
     */
    public void drawBombs() {
        if (bombs == null) {
            return;
        }
        for (int i = 0; i < bombs.length; i++) {
            if (bombs[i][4] != 3) {
                fillEllipse(bombs[i][1], bombs[i][2], 14, 6, 0, 30);
                ImageRenderer.queueImageSized(9, bombs[i][0] == 0 ? 1 : 0, bombs[i][1] - 8, bombs[i][2] - 4, 17 * bombs[i][7], 0, 17, 27, (byte) 2,
                        (byte) 0, bombs[i][2] + 1000);
            }
        }
    }

    /**
     * Record format: a count, then for each piece a length-prefixed UTF-8 name, type byte, level
     * byte, attack and defense shorts, a length-prefixed bonus string ("null" for none) and a
     * price short. Any exception prints a line and stops, leaving later pieces null.
     */
    static void loadEquipments(DataInputStream stream) {
        try {
            equipments = new Fighter[stream.readShort()];
            for (int i = 0; i < equipments.length; i++) {
                equipments[i] = new Fighter();
                byte[] bArr = new byte[stream.readShort()];
                stream.readFully(bArr);
                equipments[i].name = new String(bArr, "UTF-8");
                equipments[i].equipType = stream.readByte();
                equipments[i].requiredLevel = stream.readByte();
                equipments[i].attackBonus = stream.readShort();
                equipments[i].defenseBonus = stream.readShort();
                byte[] bArr2 = new byte[stream.readShort()];
                stream.readFully(bArr2);
                String str = new String(bArr2, "UTF-8");
                if (!str.equals("null")) {
                    // pairs of stat id and value; a trailing '%' marks a percentage bonus
                    String[] strArr = Config.split(str, ",");
                    // Example: "3,20%,5,15" gives {3, 20, 0} and {5, 0, 15}; an odd trailing
                    // element is dropped by the division.
                    equipments[i].statBonuses = new short[strArr.length / 2][3];
                    for (int i2 = 0; i2 < equipments[i].statBonuses.length; i2++) {
                        equipments[i].statBonuses[i2][0] = (short) Config.parseInt(strArr[i2 * 2]);
                        String value = strArr[i2 * 2 + 1];
                        if (value.charAt(value.length() - 1) == '%') {
                            String percent = value.substring(0, value.length() - 1);
                            equipments[i].statBonuses[i2][1] = (short) Config.parseInt(percent);
                            equipments[i].statBonuses[i2][2] = 0;
                        } else {
                            equipments[i].statBonuses[i2][1] = 0;
                            equipments[i].statBonuses[i2][2] = (short) Config.parseInt(value);
                        }
                    }
                } else {
                    equipments[i].statBonuses = null;
                }
                equipments[i].price = stream.readShort();
            }
        } catch (Exception e) {
            System.out.println("equipment data error!");
        }
    }

    /**
     * Record format: count, then a name followed by fixed byte and short fields in the order read;
     * on error the array stays partly filled.
     */
    static void loadItems(DataInputStream stream) {
        try {
            items = new Monster[stream.readShort()];
            for (int i = 0; i < items.length; i++) {
                items[i] = new Monster();
                byte[] bArr = new byte[stream.readShort()];
                stream.readFully(bArr);
                items[i].name = new String(bArr, "UTF-8");
                items[i].effectKind = stream.readByte();
                items[i].targetMode = stream.readByte();
                items[i].usableIn = stream.readByte();
                items[i].percent = stream.readShort();
                items[i].flatValue = stream.readShort();
                items[i].actionId = stream.readByte();
                items[i].statusType = stream.readByte();
                items[i].price = stream.readShort();
                items[i].iconId = stream.readByte();
            }
        } catch (Exception e) {
            System.out.println("item data error!");
        }
    }

    /**
     * Flags get one spare slot, the reward item is read as a byte, and flagIndex records each
     * achievement's own position.
     */
    static void loadAchievements(DataInputStream stream) {
        try {
            short readShort = stream.readShort();
            achievementCount = readShort;
            achievementFlags = new byte[achievementCount + 1];
            achievements = new KeywordTable[readShort];
            for (int i = 0; i < achievements.length; i++) {
                achievements[i] = new KeywordTable();
                byte[] bArr = new byte[stream.readShort()];
                stream.readFully(bArr);
                achievements[i].name = new String(bArr, "UTF-8");
                achievements[i].typeCode = stream.readByte();
                byte[] bArr2 = new byte[stream.readShort()];
                stream.readFully(bArr2);
                achievements[i].description = new String(bArr2, "UTF-8");
                achievements[i].rewardItem = (short) stream.readByte();
                achievements[i].rewardCount = stream.readShort();
                achievements[i].flagIndex = (short) i;
            }
        } catch (Exception e) {
            System.out.println("initAhievement data error!");
        }
    }

    static void loadTalents(DataInputStream stream) {
        try {
            talentTable = new TalentEntry[stream.readShort()];
            for (int i = 0; i < talentTable.length; i++) {
                talentTable[i] = new TalentEntry();
                byte[] bArr = new byte[stream.readShort()];
                stream.readFully(bArr);
                talentTable[i].name = new String(bArr, "UTF-8");
                talentTable[i].roleId = stream.readByte();
                talentTable[i].row = stream.readByte();
                talentTable[i].column = stream.readByte();
                talentTable[i].maxLevel = stream.readByte();
                byte[] bArr2 = new byte[stream.readShort()];
                stream.readFully(bArr2);
                talentTable[i].description = new String(bArr2, "UTF-8");
                talentTable[i].kind = stream.readByte();
                talentTable[i].value = stream.readShort();
                // Derived rather than read. Example: row 2, column 1 gives levelReq 2 * 10 + 1 * 2
                // + 1 = 23, and roleId 0 gives iconIndex 10 + 6 + 1 = 17.
                talentTable[i].levelReq = (byte) (talentTable[i].row * 10 + talentTable[i].column * 2 + 1);
                talentTable[i].iconIndex = (byte) ((talentTable[i].roleId + 1) * 10 + talentTable[i].row * 3 + talentTable[i].column);
            }
        } catch (Exception e) {
            System.out.println("TalantTable data error!");
        }
    }

    /**
     * roleTalents must already hold an outer array with slot i; only that slot is filled, with
     * four bytes per row.
     */
    static void loadRoleTalents(DataInputStream stream, int i) {
        try {
            roleTalents[i] = new byte[stream.readShort()][4];
            for (int i2 = 0; i2 < roleTalents[i].length; i2++) {
                roleTalents[i][i2][0] = stream.readByte();
                roleTalents[i][i2][1] = stream.readByte();
                roleTalents[i][i2][2] = stream.readByte();
                roleTalents[i][i2][3] = stream.readByte();
            }
        } catch (Exception e) {
            System.out.println("Role1Talant data error!");
        }
    }

    /**
     * otherItems and crudeItems share this format: count, then name, description, price short and
     * icon byte for each.
     */
    static void loadOtherItems(DataInputStream stream) {
        try {
            otherItems = new Actor[stream.readShort()];
            for (int i = 0; i < otherItems.length; i++) {
                otherItems[i] = new Actor();
                byte[] bArr = new byte[stream.readShort()];
                stream.readFully(bArr);
                otherItems[i].name = new String(bArr, "UTF-8");
                byte[] bArr2 = new byte[stream.readShort()];
                stream.readFully(bArr2);
                otherItems[i].description = new String(bArr2, "UTF-8");
                otherItems[i].price = stream.readShort();
                otherItems[i].iconId = stream.readByte();
            }
        } catch (Exception e) {
            System.out.println("other data error!");
        }
    }

    static void loadCrudeItems(DataInputStream stream) {
        try {
            crudeItems = new Actor[stream.readShort()];
            for (int i = 0; i < crudeItems.length; i++) {
                crudeItems[i] = new Actor();
                byte[] bArr = new byte[stream.readShort()];
                stream.readFully(bArr);
                crudeItems[i].name = new String(bArr, "UTF-8");
                byte[] bArr2 = new byte[stream.readShort()];
                stream.readFully(bArr2);
                crudeItems[i].description = new String(bArr2, "UTF-8");
                crudeItems[i].price = stream.readShort();
                crudeItems[i].iconId = stream.readByte();
            }
        } catch (Exception e) {
            System.out.println("crude data error!");
        }
    }

    /**
     * Format: a group count, then per group one skipped short, a frame count and frames, each a
     * length, one raw short and length - 1 shorts passed through ItemData.decode. A missing stream
     * returns at once, and an IOException is swallowed, leaving later groups null.
     */
    public static void loadEffectGroups() {
        DataInputStream stream = ImageRenderer.openPakStream("/data/eftGroup.dat");
        try {
            if (stream == null) {
                return;
            }
            short groupCount = stream.readShort();
            PakLoader.effectGroups = new short[groupCount][][];
            for (int i = 0; i < groupCount; i++) {
                // skipped field of the group header
                stream.readShort();
                short frameCount = stream.readShort();
                PakLoader.effectGroups[i] = new short[frameCount][];
                for (int i2 = 0; i2 < frameCount; i2++) {
                    short length = stream.readShort();
                    PakLoader.effectGroups[i][i2] = new short[length];
                    PakLoader.effectGroups[i][i2][0] = stream.readShort();
                    for (int i3 = 1; i3 < length; i3++) {
                        PakLoader.effectGroups[i][i2][i3] = (short) ItemData.decode(stream.readShort());
                    }
                }
            }
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Per skill, raw shorts and a table whose rows keep the first short raw and decode the rest;
     * then shared strings, ints and short sequences stored in ItemData statics. Each skill's
     * load() runs only after all those shared tables are filled, and errors are swallowed.
     */
    static void loadSkills() {
        DataInputStream stream = ImageRenderer.openPakStream("/data/skill.dat");
        try {
            if (stream == null) {
                return;
            }
            short skillCount = stream.readShort();
            skills = new ItemData[skillCount];
            for (int i = 0; i < skillCount; i++) {
                skills[i] = new ItemData();
                short frameCount = stream.readShort();
                skills[i].raw = new short[frameCount];
                for (int i2 = 0; i2 < frameCount; i2++) {
                    skills[i].raw[i2] = stream.readShort();
                }
                short rowCount = stream.readShort();
                skills[i].table = new short[rowCount][];
                for (int i2 = 0; i2 < rowCount; i2++) {
                    short length = stream.readShort();
                    skills[i].table[i2] = new short[length];
                    skills[i].table[i2][0] = stream.readShort();
                    for (int i3 = 1; i3 < length; i3++) {
                        skills[i].table[i2][i3] = (short) ItemData.decode(stream.readShort());
                    }
                }
            }
            short textCount = stream.readShort();
            ItemData.strings = new String[textCount];
            for (int i = 0; i < textCount; i++) {
                byte[] bArr = new byte[stream.readShort()];
                stream.readFully(bArr);
                ItemData.strings[i] = new String(bArr, "UTF-8");
            }
            short colorCount = stream.readShort();
            ItemData.ints = new int[colorCount];
            for (int i = 0; i < colorCount; i++) {
                ItemData.ints[i] = stream.readInt();
            }
            short sequenceCount = stream.readShort();
            ItemData.shorts = new short[sequenceCount][];
            for (int i = 0; i < sequenceCount; i++) {
                short length = stream.readShort();
                ItemData.shorts[i] = new short[length];
                for (int i2 = 0; i2 < length; i2++) {
                    ItemData.shorts[i][i2] = stream.readShort();
                }
            }
            for (int i = 0; i < skills.length; i++) {
                skills[i].load();
            }
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Each role has four comma-separated lists of equip type numbers.
     */
    static void loadRoleEquipTypes(DataInputStream stream) {
        try {
            PakLoader.roleEquipTypes = new byte[stream.readShort()][][];
            for (int i = 0; i < PakLoader.roleEquipTypes.length; i++) {
                PakLoader.roleEquipTypes[i] = new byte[4][];
                for (int i2 = 0; i2 < PakLoader.roleEquipTypes[i].length; i2++) {
                    byte[] bArr = new byte[stream.readShort()];
                    stream.readFully(bArr);
                    String[] strArr = Config.split(new String(bArr, "UTF-8"), ",");
                    PakLoader.roleEquipTypes[i][i2] = new byte[strArr.length];
                    for (int i3 = 0; i3 < strArr.length; i3++) {
                        PakLoader.roleEquipTypes[i][i2][i3] = (byte) Config.parseInt(strArr[i3]);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("roleEquipType data error!");
        }
    }

    /**
     * fighterInfo row: [0] is read before the skill list and [1] to [4] after it; loadBattleRes
     * uses [1] as the resource id to load.
     */
    static void loadFighters(DataInputStream stream) {
        try {
            short readShort = stream.readShort();
            PakLoader.fighterSkills = new byte[readShort][];
            PakLoader.fighterInfo = new byte[readShort][5];
            for (int i = 0; i < readShort; i++) {
                PakLoader.fighterInfo[i][0] = stream.readByte();
                byte[] bArr = new byte[stream.readShort()];
                stream.readFully(bArr);
                String str = new String(bArr, "UTF-8");
                if (!str.equals("null")) {
                    String[] strArr = Config.split(str, ",");
                    PakLoader.fighterSkills[i] = new byte[strArr.length];
                    for (int i2 = 0; i2 < strArr.length; i2++) {
                        PakLoader.fighterSkills[i][i2] = (byte) Config.parseInt(strArr[i2]);
                    }
                } else {
                    PakLoader.fighterSkills[i] = null;
                }
                PakLoader.fighterInfo[i][1] = stream.readByte();
                PakLoader.fighterInfo[i][2] = stream.readByte();
                PakLoader.fighterInfo[i][3] = stream.readByte();
                PakLoader.fighterInfo[i][4] = stream.readByte();
            }
        } catch (Exception e) {
            System.out.println("fighter data error!");
        }
    }

    /**
     * Each row has 11 columns: an int first, then ten shorts widened to int.
     */
    static void loadFormulas(DataInputStream stream) {
        try {
            PakLoader.formulas = new int[stream.readShort()][];
            int columns = 11;
            for (int i = 0; i < PakLoader.formulas.length; i++) {
                PakLoader.formulas[i] = new int[columns];
                for (int i2 = 0; i2 < PakLoader.formulas[i].length; i2++) {
                    // first column is stored as int, the rest as shorts
                    if (i2 == 0) {
                        PakLoader.formulas[i][i2] = stream.readInt();
                    } else {
                        PakLoader.formulas[i][i2] = stream.readShort();
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("formula data error!");
        }
    }

    static void createRole(int i, byte[] bArr, String str) {
        roles[i] = new BattleUnit();
        roles[i].init(bArr, str);
    }

    public void removeRole(int i) {
        roles[i] = null;
    }

    /**
     * Allocates ten role slots and three reusable enemy units, then creates one role per name with
     * bytes {index, 100, level}, the level being sArr[i] cut to a byte.
     */
    static void initRoles(String[] strArr, short[] sArr) {
        roles = new BattleUnit[ROLE_SLOTS];
        enemyUnits = new BattleUnit[3];
        for (int i = 0; i < 3; i++) {
            enemyUnits[i] = new BattleUnit();
        }
        for (int i = 0; i < strArr.length; i++) {
            createRole(i, new byte[]{(byte) i, 100, (byte) sArr[i]}, strArr[i]);
        }
    }

    /**
     * tier = level / 10; each finished tier t adds 10 * (35 + 5 * (t - 1)), each level inside the
     * current tier costs 35 + 5 * tier, plus a flat 85. Example level 23: 350 + 400 + 3 * 45 + 85
     * = 970, so levelExp(23) = 970 * 25 / 10 = 2425.
     */
    public static int baseExp(int i) {
        int step = 10;
        int base = 35;
        int growth = 5;
        byte tier = (byte) (i / step);
        short perLevel = (short) (tier * growth + base);
        int total = 0;
        int offset = 85;
        for (int i2 = 1; i2 < tier + 1; i2++) {
            total += step * ((i2 - 1) * growth + base);
        }
        return total + ((i - tier * step) * perLevel + offset);
    }

    public static int levelExp(int i) {
        return baseExp(i) * 25 / 10;
    }

    public static int rewardFor(int i) {
        // Example i = 10: (33 + 90) * 120 / 40 = 369; if digitCount reports 3 digits the step is
        // 5, and roundTo gives 370.
        int i2 = (3 * (i + 1) + (i - 1) * i) * (11 * i + 10) / 40;
        return roundTo(i2, roundingStep(i2));
    }

    public static int rewardRatio(int i) {
        // The reward as a percentage of levelExp, rounded the same way. Example level 10: baseExp
        // 435, levelExp 1087, so 37000 / 1087 = 34.
        int i2 = rewardFor(i) * 100 / levelExp(i);
        return roundTo(i2, roundingStep(i2));
    }

    /**
     * 3, 4, 5 and 6 digits round to steps of 5, 10, 50 and 100; any other count uses 2.
     */
    private static int roundingStep(int i) {
        switch (ImageRenderer.digitCount(i)) {
            case 3:
                return 5;
            case 4:
                return 10;
            case 5:
                return 50;
            case 6:
                return 100;
            default:
                return 2;
        }
    }

    // rounds to the nearest multiple of the step, keeping the sign
    private static int roundTo(int i, int i2) {
        // A remainder of at least step / 2 rounds up, so with step 5 a remainder of 2 already
        // does: 12 becomes 15 and -7 becomes -10.
        int abs = Math.abs(i);
        return (abs / i2 + (abs % i2 >= i2 / 2 ? 1 : 0)) * i2 * (i > 0 ? 1 : -1);
    }

    /**
     * Prints experience summed over bands of ten levels from 0 to 59; battleCount is random, so
     * output differs between runs.
     */
    public static void printExpTable() {
        for (int i = 0; i <= 50; i += 10) {
            int sum = 0;
            for (int i2 = i; i2 < i + 10; i2++) {
                sum += levelExp(i2) * battleCount(i2);
            }
            System.out.println(i + " ~  " + (i + 10) + " : " + sum);
        }
    }

    public static int battleCount(int i) {
        // Example level 12: 12 / 4 * 3 = 9 plus randomRange(4, 6).
        return i / 4 * 3 + ImageRenderer.randomRange(4, 6);
    }

    /**
     * Acts only when the player walker is in state -2, queuing state -1 and restarting its
     * animation.
     */
    public static void resetPlayerAction() {
        if (npcs[playerIndex].state == -2) {
            npcs[playerIndex].setPendingState(-1);
            npcs[playerIndex].frameCounter = 0;
        }
    }

    public static void enterCutscene() {
        MainCanvas.setState((byte) 14);
        inCutscene = true;
    }

    static void resetRoles(short[] sArr) {
        for (int i = 0; i < sArr.length; i++) {
            roles[sArr[i]].resetBattleState();
        }
    }

    static void reviveRoles(short[] sArr) {
        for (int i = 0; i < sArr.length; i++) {
            if (roles[sArr[i]].hp <= 0) {
                roles[sArr[i]].revive();
            }
        }
    }

    /**
     * Puts the canvas into state 1, remembers which state to go to afterwards, then schedules the
     * scene task.
     */
    public static void scheduleSceneThen(byte task, byte state) {
        MainCanvas.setState((byte) 1);
        nextState = state;
        scheduleScene(task);
    }

    /**
     * Clears sceneLoaded and runs a SceneTask on the shared java.util.Timer thread after
     * GMIDlet.frameInterval milliseconds.
     */
    public static void scheduleScene(byte b) {
        sceneLoaded = false;
        sceneTimer.schedule(new SceneTask(b), GMIDlet.frameInterval);
    }

    public static void enterBattle() {
        beginBattle();
    }

    public static void finishBattle() {
        battleScreen.runCallback();
    }

    public static void startMenuSlideIn() {
        GameUi.slideInActive = true;
        GameUi.slideOffset = 0;
    }

    public static void idle() {
    }

    public static void reloadStage() {
        unloadAll();
        enterStage();
    }

    /**
     * Releases image group 8, which leaveStage and exitBattle load, and reloads global events only
     * when no save slot is pending, ignoring errors.
     */
    public static void continueStage() {
        ImageRenderer.clearGroup(8);
        if (pendingSaveSlot < 0) {
            try {
                EventSystem.loadGlobalEvents();
            } catch (Exception e) {
            }
        }
        enterStage();
    }

    public static void leaveStage() {
        unloadAll();
        ImageRenderer.loadPakImages(8);
    }

    public static void loadPartOne() {
        loadDataStep(1);
    }

    /**
     * The canvas moves to state 2 only after the second phase has finished.
     */
    public static void loadPartTwo() {
        loadDataStep(2);
        MainCanvas.setState((byte) 2);
    }

    public static void loadUiImages() {
        ImageRenderer.loadPakImages(7);
    }

    public static void unloadUiImages() {
        ImageRenderer.clearGroup(7);
    }

    /**
     * The battle callback runs first, then the fighter images and data from loadBattleRes and all
     * stage data are freed and group 8 is loaded.
     */
    public static void exitBattle() {
        battleScreen.runCallback();
        ImageRenderer.clearGroup(4);
        PakLoader.clearFighterData();
        unloadAll();
        ImageRenderer.loadPakImages(8);
    }

    /**
     * Loads fighter resources for the party and allies only, with no enemies.
     */
    public static void loadPartyRes() {
        loadBattleRes(activeRoleIndices, battleRes, null);
    }

    private static final byte SIZE_PRIMARY = 12;
    private static final byte SIZE_SECONDARY = 31;
    private static final byte SIZE_TERTIARY = 4;

    private static final byte STEP_COUNT = 10;

    private static final byte PHASE_0 = 0;
    private static final byte PHASE_1 = 1;
    private static final byte PHASE_2 = 2;
    private static final byte PHASE_3 = 3;
    private static final byte PHASE_4 = 4;
    private static final byte PHASE_5 = 5;
    private static final byte PHASE_6 = 6;
    private static final byte PHASE_7 = 7;

    private static final byte MODE_0 = 0;
    private static final byte MODE_1 = 1;
    private static final byte MODE_2 = 2;
    private static final byte MODE_3 = 3;

    private static final byte STAGE_0 = 0;
    private static final byte STAGE_1 = 1;
    private static final byte STAGE_2 = 2;
    private static final byte STAGE_3 = 3;

    private static final short ACTIVE_TICKS = 450;

    /**
     * Only one action is held; setting another replaces it before it has run.
     */
    static void setPendingAction(ScriptRunner delegate, short s) {
        pendingAction = delegate;
        pendingActionArg = s;
    }

    /**
     * Fires at most once per registration: updateBar edges and fade completion call this, and the
     * field is cleared after the call.
     */
    static void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.runPending(pendingActionArg);
            pendingAction = null;
        }
    }

    static ScriptRunner pendingAction;
    static short pendingActionArg;

    /**
     * While either flag is set, roaming enemies neither update nor draw.
     */
    static boolean stageLocked;
    static boolean stageLoading;
    static byte npcKindLimit = 99;

    private static final byte FADE_TICKS = 25;

    private static final byte FLOOR_COUNT = 11;

    static final byte SCENE_0 = 0;
    static final byte SCENE_1 = 1;
    static final byte SCENE_2 = 2;
    static final byte SCENE_3 = 3;
    static final byte SCENE_4 = 4;
    static final byte SCENE_5 = 5;
    static final byte SCENE_6 = 6;
    static final byte SCENE_7 = 7;
    static final byte SCENE_8 = 8;
    static final byte SCENE_9 = 9;
    static final byte SCENE_10 = 10;
    static final byte SCENE_11 = 11;
    static final byte SCENE_12 = 12;
}
