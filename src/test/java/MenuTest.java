/*
 * Drives the title screen, the game menu, the shops, the mall and quitting through key presses.
 * The tests run in a fixed order and build on each other's state: test 3 starts a new game whose
 * money, items and talents the later tests keep using, and test 12 loads the save made in test 7.
 * start() wraps the emulator in a dynamic proxy that records URL requests and the exit call in
 * calls instead of carrying them out. The helpers pick title items, open the game menu at a row,
 * read and dismiss one message, return to the map and talk to an NPC.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.*;
import org.junit.jupiter.api.*;
import org.microemu.*;

/** Title items, game menu, mall and shops, run with keys. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class MenuTest {
    /**
     * The proxy fills this with platformRequest URLs and the name notifyDestroyed, in call order.
     */
    static final List<String> calls = new ArrayList<>();

    @BeforeAll
    static void start() {
        Phone.toTitle();
        MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MenuTest.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (p, m, a) -> {
                    // a0 is the first argument as a string, or the method name for a call without
                    // arguments.
                    String n = m.getName(), a0 = a == null ? n : "" + a[0];
                    if (n.equals("getAppProperty") && a0.startsWith("Tj")) return "http://" + a0;
                    // Records the URL and returns false, because add on an ArrayList always
                    // returns true.
                    if (n.equals("platformRequest")) return !calls.add(a0);
                    // Every other call is forwarded to the real emulator; notifyDestroyed is only
                    // recorded.
                    if (!n.equals("notifyDestroyed")) return m.invoke(real, a);
                    calls.add(n);
                    return null;
                }));
    }

    @AfterEach
    void noException() { if (GMIDlet.instance != null) Phone.assertNoException(); }

    /**
     * On the title, frameTick holds the cursor position; -4 moves it on until it equals item, and
     * fire then opens that item.
     */
    static void pick(int item) {
        while (MainCanvas.frameTick != item) Phone.key(-4);
        Phone.key(-5);
    }

    static void keys(int... k) { for (int c : k) Phone.key(c); }

    static BattleUnit role(int i) { return GameMain.roles[GameMain.activeRoleIndices[i]]; }

    static String msg() {
        // Returns null when no type 1 dialog is open, so an assertEquals on the text fails instead
        // of waiting.
        if (MainCanvas.dialogType != 1) return null;
        StringBuilder b = new StringBuilder();
        // Joins the first row of each message line, waits for the text to finish, presses fire and
        // waits for the dialog to close, so the next key reaches the screen behind it.
        for (char[][] l : MainCanvas.messageLines) b.append(l[0]);
        Phone.waitFor(() -> MainCanvas.dialogStep == 3, 40);
        Phone.key(-5);
        Phone.waitFor(() -> MainCanvas.dialogType == 0, 40);
        return b.toString();
    }

    static void menu(int row) {
        Phone.key(-6);
        // Waits until state 3 is shown and its slide-in has finished before moving down to the
        // row.
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 3 && !GameUi.slideInActive, 200));
        while (GameUi.selectedRow != row) Phone.key(-2);
        Phone.key(-5);
    }

    /**
     * Right soft backs out until the map or state 1 appears, then waits for the map.
     */
    static void toMap() {
        while (MainCanvas.state != 7 && MainCanvas.state != 1) Phone.key(-7);
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 7, 200));
    }

    static void talk() {
        Phone.frames(10);
        Phone.key(-5);
        while (ScriptRunner.hasPending && MainCanvas.state == 7) {
            Phone.waitFor(() -> MainCanvas.dialogType != 1 || MainCanvas.dialogStep == 3, 20);
            Phone.key(-5);
        }
    }

    @Test @Order(1)
    void helpAndAboutShowGameInfoThenBack() {
        pick(3);
        assertEquals(5, MainCanvas.state);
        assertEquals("方向键或2468键行走", GameUi.helpTexts[0]);
        Phone.key(-7);
        pick(4);
        assertEquals(6, MainCanvas.state);
        assertEquals("剑冢传说", GameUi.aboutTexts[0]);
        Phone.key(-7);
        // Backing out of the about screen returns to the title with the cursor still on item 4.
        assertEquals(4, MainCanvas.frameTick, "title, cursor back on 关于");
    }

    @Test @Order(2)
    void moreGamesOpenTjUrlsAndPurchaseLinkThePaySdkUrl() {
        pick(6);
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 115, 200));
        // The two -6 presses open two links, recorded as Tj2Url and then Tj1Url.
        keys(-4, -6, -3, -6);
        assertEquals(Arrays.asList("http://Tj2Url", "http://Tj1Url"), calls);
        Phone.key(-7);
        Phone.waitFor(() -> MainCanvas.state == 2, 200);
        pick(7);
        // The purchase item's request, third in calls, must be the empty string.
        assertEquals("", calls.get(2));
    }

    @Test @Order(3)
    void theSmithSellsEquipmentThatChangesTheStatsShownOrNeedsAHigherLevel() {
        Phone.newGame();
        // 600 covers exactly the 100 and 500 prices paid below.
        GameMain.money = 600;
        Phone.key(-3);
        Phone.frames(10);
        Phone.key(-1);
        talk();
        assertEquals(53, MainCanvas.state, "铁匠's shop");
        keys(-5, -5);
        assertEquals("失去金钱100文", msg());
        // Six downs reach 青锋剑 in the list.
        for (int i = 0; i < 6; i++) Phone.key(-2);
        keys(-5, -5);
        assertEquals("失去金钱500文", msg());
        assertEquals(1, GameMain.countItems(1, 0), "铁剑");
        assertEquals(1, GameMain.countItems(1, 6), "青锋剑");
        toMap();
        Phone.key(-4);
        Phone.frames(10);
        menu(0);
        int atk = role(0).attack;
        keys(-5, -5, -2, -2, -5);
        // Equipping 青锋剑 at the starting level fails with the level message; moving up to 铁剑 and
        // equipping it opens state 31 with attack +10.
        assertEquals("等级不够无法装备", msg(), "青锋剑 needs level 5");
        keys(-1, -5);
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 31, 40));
        Phone.paint();
        assertEquals(atk + 10, GameUi.statValues[0], "铁剑 攻+10 shown");
        // Agility must be the third stat shown, as on the other panels.
        assertEquals(role(0).agility, GameUi.statValues[2], "stat order of the other panels");
        keys(-5, -5);
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 31, 40));
        Phone.paint();
        assertEquals(atk, GameUi.statValues[0], "taken off");
        assertEquals(1, GameMain.countItems(1, 0));
        toMap();
        GameMain.equipFromBag(role(0), 0, bagIndex(1, 0));
        // After recording the herb count, the bag is filled to 100 entries with stacks of 99
        // herbs, so swapping swords has nowhere to put the old one; the equip fails and 铁剑 stays
        // worn.
        int herbs = GameMain.countItems(2, 0);
        while (GameMain.bagItems.size() < 100) GameMain.bagItems.addElement(GameMain.newItemEntry(2, 0, 99));
        GameMain.equipFromBag(role(0), 0, bagIndex(1, 6));
        assertEquals("空间不足！", msg());
        assertEquals(GameMain.packPos(1, 0), role(0).equipment[0][1], "铁剑 still worn, the bag being full");
        assertEquals(1, GameMain.countItems(1, 6));
        // One call removes every added herb across many stacks and leaves the original count.
        GameMain.removeItem(2, 0, GameMain.countItems(2, 0) - herbs);
        assertEquals(herbs, GameMain.countItems(2, 0), "removed from every stack");
    }

    static int bagIndex(int kind, int index) {
        // Entries are matched on index 1, the packed kind and index; returns -1 when none matches.
        for (int i = 0; i < GameMain.bagItems.size(); i++)
            if (((short[]) GameMain.bagItems.elementAt(i))[1] == GameMain.packPos(kind, index)) return i;
        return -1;
    }

    @Test @Order(4)
    void aPotionHealsOneAndAPartyItemHealsAllForOneItem() {
        GameMain.addItem(0, 0, 2, false);
        GameMain.addItem(0, 6, 2, false);
        // Every party member starts at 10 hp; 金创药 adds 100 to one of them, giving 110.
        for (int i = 0; i < 3; i++) role(i).hp = 10;
        menu(1);
        keys(-5, -5, -5);
        assertEquals(110, role(0).hp, "金创药 +100");
        assertEquals(1, GameMain.countItems(0, 0));
        keys(-7, -2, -5, -5);
        // Target index -1 means the whole party; a single 八珍汤 serves all three, whose hp must then
        // be 140, 55 and 58.
        assertEquals(-1, GameUi.targetIndex, "八珍汤 targets the party");
        Phone.key(-5);
        assertArrayEquals(new int[] {140, 55, 58}, new int[] {role(0).hp, role(1).hp, role(2).hp}, "+30%, capped");
        assertEquals(1, GameMain.countItems(0, 6), "one item for the party");
        toMap();
    }

    @Test @Order(5)
    void skillsListAndTalentsSpendAPointOrNameTheMissingOne() {
        menu(2);
        assertEquals(33, MainCanvas.state);
        assertEquals("对全体敌人造成伤害", GameUi.descriptionLines[0]);
        keys(-7, -2, -5);
        assertEquals(39, MainCanvas.state);
        role(0).setLevel(13); // level-up: 6 points, and 铁骨二 (row 1, col 1) needs level 13
        int atk = role(0).attack;
        // Spending one point on the first talent sets its level to 1, adds 3 attack and leaves
        // five points.
        keys(-5, -5);
        assertEquals(1, role(0).skillLevels[0][0]);
        assertEquals(atk + 3, role(0).attack, "刚猛一 攻击+3, point spent");
        assertEquals(5, role(0).talentPoints);
        // Down then right reaches a talent that needs 刚猛二, which is still inactive, and the
        // message names it.
        keys(-2, -4, -5);
        assertEquals("刚猛二未激活", msg(), "left neighbour named");
        toMap();
    }

    @Test @Order(6)
    void tasksAndAnAchievementRewardClaimedOnce() {
        TaskLog.add(0);
        // Task 0 and achievement 0 are added so both lists have an entry.
        GameMain.unlockAchievement(0);
        menu(4);
        assertEquals(30, MainCanvas.state);
        assertEquals("替村长采集3株草药。", new String(GameUi.hintLines[0]));
        keys(-7, -2, -5);
        assertEquals(42, MainCanvas.state);
        int n = GameMain.countItems(0, 0);
        Phone.key(-5);
        assertEquals("获得金创药X2", msg());
        // A second fire on the claimed reward must not pay again: the herbs rise only by 2 and the
        // flag reads 2.
        Phone.key(-5);
        assertEquals(n + 2, GameMain.countItems(0, 0));
        assertEquals(2, GameMain.achievementFlags[0]);
        toMap();
    }

    @Test @Order(7)
    void systemSavesLoadsSetsVolumeAndShowsHelp() {
        menu(6);
        // Three downs reach the save screen, state 12; fire saves to slot 0, whose name is checked
        // once the animation stops.
        keys(-2, -2, -2, -5);
        assertEquals(12, MainCanvas.state);
        Phone.key(-5);
        assertTrue(Phone.waitFor(() -> !GameUi.archiveAnimating, 40));
        assertEquals("李逍遥", SaveManager.archiveNames[0]);
        keys(-7, -2, -5);
        assertEquals(27, MainCanvas.state);
        Phone.key(-7);
        int v = SoundPlayer.volume;
        // -3 on the volume screen, state 4, lowers the volume by 20.
        keys(-2, -5, -3);
        assertEquals(4, MainCanvas.state);
        assertEquals(v - 20, SoundPlayer.volume);
        keys(-7, -2, -5);
        assertEquals(5, MainCanvas.state);
        Phone.key(-7);
        assertEquals(29, MainCanvas.state);
        toMap();
    }

    @Test @Order(8)
    void mallItemsGoToTheirPayPointsOnceActivated() {
        Phone.key(-7);
        // Right soft on the map opens the mall, state 59; its first item is not yet open.
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 59, 200));
        Phone.key(-5);
        assertEquals("此功能暂未开启", msg());
        // With the first count zeroed, the next three items each lead to state 99 with pay points
        // 1 to 3; the count is set to 2 once done.
        SmsPayment.sentCounts[0] = 0;
        for (int i = 0; i < 3; i++) {
            Phone.key(-5);
            assertEquals(99, MainCanvas.state);
            assertEquals(i + 1, SmsPayment.currentPayIndex);
            keys(-7, -2);
            assertEquals(59, MainCanvas.state);
        }
        SmsPayment.sentCounts[0] = 2;
        toMap();
    }

    @Test @Order(9)
    void shopBuysAQuantityOrSaysNoMoneyAndTheBagSells() {
        Phone.key(-4);
        talk();
        assertEquals(53, MainCanvas.state);
        GameMain.money = 0;
        int n = GameMain.countItems(0, 0);
        keys(-5, -4, -4);
        // Three at 50 each make 150, more than the 0 money, so 金钱不足 is shown.
        assertEquals(150, GameUi.totalPrice);
        Phone.key(-5);
        assertEquals("金钱不足", msg());
        GameMain.money = 200;
        // With 200 money, buying three leaves 50.
        keys(-5, -4, -4, -5);
        assertEquals(50, GameMain.money);
        assertEquals(n + 3, GameMain.countItems(0, 0));
        toMap();
        menu(1);
        keys(-5, -2, -5, -4, -5);
        // Selling two herbs at 20% of 50 brings 2 * 10 = 20, so money goes from 50 to 70 and one
        // of the three bought remains.
        assertEquals(70, GameMain.money, "2 sold at 20%");
        assertEquals(n + 1, GameMain.countItems(0, 0));
        toMap();
    }

    @Test @Order(10)
    void theGuideShopInBattleSellsAt150Percent() {
        Phone.key(-2);
        talk();
        // The guide's talk starts a battle; this waits for the first command phase.
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 19 && BattleScreen.state == 2, 600));
        keys(-2, -5);
        assertEquals(53, MainCanvas.state);
        Phone.key(-5);
        // 75 is 150% of the 50 price charged on the map.
        assertEquals(75, GameUi.unitPrice);
        Phone.key(-7);
        for (int i = 0; i < 18; i++) Phone.key(-2);
        // 18 downs land on the last row, index 18.
        assertEquals(18, GameUi.listCursor, "scrolled to the last row, id 18");
        // Leaving the shop returns to the battle, state 19, which the fire presses then fight
        // through.
        keys(-7, -1);
        assertEquals(19, MainCanvas.state);
        for (int i = 0; i < 400 && MainCanvas.state != 7; i++) Phone.key(-5);
        assertEquals(7, MainCanvas.state);
    }

    @Test @Order(11)
    void theSwordSpiritEndsTheJourneyWithTheEndMessagesThenTheTitle() {
        // The battle's closing line is still open when this test begins.
        assertEquals("武师：好身手！", msg(), "the battle's last line");
        Phone.key(51);
        assertTrue(Phone.waitFor(() -> GameMain.stageId == 44 && MainCanvas.state == 7, 400), "key 3: 剑冢");
        talk();
        // Talking in stage 44 shows the end messages, state 16, which go on to the title with no
        // further keys.
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 16, 100), "end messages");
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 2, 300));
    }

    @Test @Order(12)
    void loadFromTheTitleThenSystemBackToTheTitle() {
        pick(1);
        assertEquals(27, MainCanvas.state);
        Phone.key(-5);
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 7, 600));
        // The talent point spent in test 5 was saved in test 7 and must come back with the load.
        assertEquals(1, role(0).skillLevels[0][0], "the saved talent");
        menu(6);
        // Fire, right soft, fire lands in state 61; -6 there returns to the title.
        keys(-5, -7, -5);
        assertEquals(61, MainCanvas.state, "right soft went back to the list");
        Phone.key(-6);
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 2, 300));
    }

    @Test @Order(13)
    void quitAsksThenTheGameExits() {
        pick(5);
        assertEquals(60, MainCanvas.state);
        // Right soft cancels the quit prompt; picking quit again and pressing -6 confirms it.
        Phone.key(-7);
        pick(5);
        Phone.key(-6);
        // Polls up to 300 times, 10 ms apart, for the MIDlet instance to clear.
        for (int i = 0; i < 300 && GMIDlet.instance != null; i++) Phone.sleep(10);
        assertTrue(calls.contains("notifyDestroyed"));
        assertNull(GMIDlet.instance);
    }
}
