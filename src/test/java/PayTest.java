/*
 * Drives the game's SMS pay points through the headless phone, with the tests running in order and
 * each one starting from the screen the previous test left. The route goes from the title to the
 * map, the mall, the system menu and then a battle. Every send fails, and each test checks that
 * the game returns to the screen it came from and grants no money, level or hit. The helpers press
 * keys with a frame gap, read the first line of the open message dialog, and press FIRE until no
 * dialog is open.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PayTest {
    @BeforeAll
    static void start() { Phone.toTitle(); }

    /**
     * Phone.key already waits two frames after the release, so each code here gets four frames
     * before the next one is pressed.
     */
    static void keys(int... k) { for (int c : k) { Phone.key(c); Phone.frames(2); } }

    static String message() { return new String(MainCanvas.messageLines[0][0]); }

    /**
     * There is no limit on this loop: a dialog that never closes makes the test hang rather than
     * fail.
     */
    static void dismiss() { while (MainCanvas.dialogType != 0) keys(-5); }

    /** Sends from the open pay dialog: the stand-in has no number, so 发送失败; then any key. */
    static void sendUnpaid() {
        assertEquals(99, MainCanvas.state);
        keys(-6);
        assertTrue(Phone.waitFor(() -> SmsPayment.sendState == 3, 100), "发送失败");
        int[] px = Phone.paint();
        int[] white = new int[2];
        // Counts pixels with the high bit of every channel set and buckets them by y / 150. Rows
        // 20..149 go to bucket 0 and rows 150..189 to bucket 1; for example, y 160 falls in bucket
        // 1. Light text must appear only below row 150.
        for (int y = 20; y < 190; y++) for (int x = 0; x < 240; x++) if ((px[y * 240 + x] & 0x808080) == 0x808080) white[y / 150]++; // light text, whatever the font
        assertTrue(white[0] == 0 && white[1] > 20, "only 发送失败 drawn, at y 160");
        keys(-5);
        // A sendState of 0 after the key shows that the failure screen was closed by that one key.
        assertEquals(0, SmsPayment.sendState);
    }

    @Test @Order(1)
    void leaderboardFromTheTitleIsDroppedAndTheTitleGoesOn() {
        while (MainCanvas.frameTick != 8) keys(-4);
        keys(-5);
        assertEquals(2, MainCanvas.state);
        keys(-4);
        // Item 8 wraps to 0 on one more right press, which shows the title is still running with
        // its cursor kept.
        assertEquals(0, MainCanvas.frameTick);
    }

    @Test @Order(2)
    void theSageOffersActivationWhichEndsUnpaid() {
        Phone.newGame();
        keys(-4);
        Phone.frames(10);
        keys(-1, -5);
        dismiss();
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 99, 20), "pay dialog");
        // The first pay point offered is index 0, named 激活游戏.
        assertEquals(0, SmsPayment.currentPayIndex);
        assertEquals("激活游戏", SmsPayment.payNames[0]);
        keys(-7);
        assertEquals(7, MainCanvas.state, "返回: the map");
        keys(-5);
        dismiss();
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 99, 20));
        sendUnpaid();
        assertEquals(7, MainCanvas.state, "back to the map");
        // The failed send leaves sentCounts[0] at 2. The mall test treats 0 as activated.
        assertEquals(2, SmsPayment.sentCounts[0], "still not activated");
        keys(-3);
        Phone.frames(10);
    }

    @Test @Order(3)
    void mallPayPointsEndUnpaidAndGrantNothing() {
        // Switch 23 must be 1 for the mall to open.
        assertEquals(1, Config.switches[23], "mall open");
        keys(-7);
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 59, 100));
        keys(-5);
        assertEquals("此功能暂未开启", message(), "activation unpaid");
        dismiss();
        // With index 0 at 0, the mall gets past its activation check to the items.
        SmsPayment.sentCounts[0] = 0; // as a phone where activation went through
        int money = GameMain.money, level = GameMain.roles[0].level;
        for (int item = 0; item < 3; item++) {
            keys(-5);
            // The three items, reached with down (-2) between them, open pay points 1, 2 and 3 in
            // menu order.
            assertEquals(new int[] {1, 2, 3}[item], SmsPayment.currentPayIndex);
            sendUnpaid();
            assertEquals(59, MainCanvas.state, "back to the pay menu");
            keys(-2);
        }
        assertEquals(money, GameMain.money);
        assertEquals(level, GameMain.roles[0].level);
        // The first four counts must read 0, 1, 1, 2 after the failed sends: index 0 as set above,
        // and the rest as the sends left them.
        assertArrayEquals(new byte[] {0, 1, 1, 2}, java.util.Arrays.copyOf(SmsPayment.sentCounts, 4));
        keys(-7);
        // Holds key 7 (code 55) for four frames while sentCounts[3] is not 0, so the game asks for
        // the beast to be bought.
        Phone.hold(55, 4);
        assertEquals("请在商城中购买神兽之后才能使用此功能", message());
        dismiss();
        Phone.assertNoException();
    }

    @Test @Order(4)
    void uploadWithNoScoreSaysSoAndWithAScoreIsDropped() {
        // Left soft on the map opens the game menu, state 3.
        keys(-6);
        assertEquals(3, MainCanvas.state);
        keys(-1, -5);
        assertEquals(29, MainCanvas.state, "system list");
        keys(-1, -5);
        assertEquals(18, MainCanvas.state);
        keys(-6);
        assertTrue(Phone.waitFor(() -> MainCanvas.dialogType != 0, 20));
        assertEquals("当前未获得任何积分", message());
        assertFalse(MainCanvas.uploadPending);
        dismiss();
        // A non-zero achievement flag counts as a score, so the upload takes its other path.
        GameMain.achievementFlags[0] = 1;
        keys(-6);
        assertFalse(MainCanvas.uploadPending, "not signed in: dropped");
        assertEquals(0, MainCanvas.dialogType);
        assertEquals(18, MainCanvas.state);
        // Reset so that later tests see no score again.
        GameMain.achievementFlags[0] = 0;
        Phone.assertNoException();
    }

    @Test @Order(5)
    void instantKillUnpaidGoesBackToTheBattle() {
        keys(-7, -7, -7);
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 7, 100));
        // Walks down at most three times, and stops early once the map state is left.
        for (int i = 0; i < 3 && MainCanvas.state == 7; i++) { Phone.hold(-2, 2); Phone.frames(6); }
        keys(-5, -5, -5);
        assertTrue(Phone.waitFor(() -> GameMain.stageId == 2 && MainCanvas.state == 7, 200), "野外");
        // Each step is taken only while still on the map, because a battle may start part-way
        // through the walk.
        for (int k : new int[] {-1, -1, -4, -4, -4, -4}) if (MainCanvas.state == 7) { Phone.hold(k, 2); Phone.frames(6); }
        assertTrue(Phone.waitFor(() -> BattleScreen.state == 2 && BattleScreen.activeUnit == 0, 600), "battle, first turn");
        BattleUnit[] u = BattleScreen.units;
        int money = GameMain.money, hp = u[3].hp;
        // Up then FIRE on the first turn picks the command tied to pay point 6.
        keys(-1, -5);
        assertEquals(6, SmsPayment.currentPayIndex);
        sendUnpaid();
        assertEquals(19, MainCanvas.state);
        assertEquals(2, BattleScreen.state, "the same turn again");
        assertEquals(money, GameMain.money);
        // The unit at index 3 keeps its hp, so nothing from the unpaid command was applied.
        assertEquals(hp, u[3].hp);
        Phone.assertNoException();
    }
}
