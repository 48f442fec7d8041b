/*
 * Saves through the game's menus, then continues from the title and checks what comes back. The
 * tests run in order on one game, and static fields carry the saved position, money and bag
 * between them. systemMenu opens the game menu and picks an entry of 系统 by pressing down until the
 * index matches, and backToMap presses right soft until the map state, 7, returns. The last test
 * calls SaveManager directly to stand for a new start and checks that SMS counts and volume are
 * restored from the store.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SaveTest {
    /**
     * These are captured just before the save in test 1 and compared after the load in test 2.
     */
    static int savedX, savedY, savedMoney;
    static byte savedStage;
    static String savedBag;

    @BeforeAll
    static void start() {
        Phone.newGame();
    }

    static Walker player() {
        return GameMain.npcs[GameMain.playerIndex];
    }

    static String bag() {
        // Each bag entry's whole short array is printed, so order and every field must match.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < GameMain.bagItems.size(); i++) {
            s.append(java.util.Arrays.toString((short[]) GameMain.bagItems.elementAt(i)));
        }
        return s.toString();
    }

    /** Map → game menu (left soft) → 系统 (row 6) → item n. */
    static void systemMenu(int item) {
        Phone.key(-6);
        Phone.check(Phone.waitFor(() -> MainCanvas.state == 3, 200), "game menu not reached: " + MainCanvas.state);
        while (GameUi.selectedRow != 6) Phone.key(-2);
        Phone.key(-5);
        assertEquals(29, MainCanvas.state);
        while (GameUi.systemMenuIndex != item) Phone.key(-2);
        Phone.key(-5);
    }

    static void backToMap() {
        // Presses right soft at most six times, waiting up to 200 frames each time for state 1 to
        // pass.
        for (int i = 0; i < 6 && MainCanvas.state != 7; i++) {
            Phone.key(-7);
            Phone.waitFor(() -> MainCanvas.state != 1, 200);
        }
        assertEquals(7, MainCanvas.state, "back on the map");
    }

    @Test
    @Order(1)
    void savingFillsTheBarThenTheSlotShowsTheLeader() {
        // In a fresh in-memory store, slot 0's first byte is 0.
        assertEquals(0, SaveManager.archiveData[0][0], "fresh store: 无记录");
        // Each value is changed from its new-game value so that the load must restore it.
        GameMain.money = 4321;
        Config.switches[5] = 7;
        GameMain.addItem(0, 0, 2, false);
        GameMain.roles[GameMain.activeRoleIndices[0]].exp += 55;
        GameMain.roles[GameMain.activeRoleIndices[0]].hp = 3;
        // Walks right so that the saved position differs from the starting spot.
        Phone.hold(-4, 12);
        Phone.frames(20);
        savedX = player().posX;
        savedY = player().posY;
        savedStage = GameMain.stageId;
        savedMoney = GameMain.money;
        savedBag = bag();
        // Entry 3 of 系统 opens the slot screen, state 12.
        systemMenu(3);
        assertEquals(12, MainCanvas.state);
        Phone.key(-5);
        assertTrue(GameUi.archiveAnimating, "the bar fills");
        Phone.check(Phone.waitFor(() -> !GameUi.archiveAnimating, 100), "bar never finished");
        BattleUnit leader = GameMain.roles[GameMain.activeRoleIndices[0]];
        // The filled slot lists the leader's level, name and face.
        assertNotEquals(0, SaveManager.archiveData[0][0]);
        assertEquals(leader.level, SaveManager.archiveLevels[0][0]);
        assertEquals(leader.name, SaveManager.archiveNames[0]);
        assertEquals(leader.face, SaveManager.archiveTypes[0][0]);
        assertEquals(0, SaveManager.archiveData[1][0], "slot 2 still 无记录");
        backToMap();
        Phone.assertNoException();
    }

    @Test
    @Order(2)
    void continueFromTheTitleResumesWhereTheGameWasSaved() {
        BattleUnit leader = GameMain.roles[GameMain.activeRoleIndices[0]];
        int level = leader.level, exp = leader.exp;
        short[] party = GameMain.activeRoleIndices.clone();
        // Every saved value is spoiled so that only the load can bring it back.
        leader.exp = 0;
        leader.hp = leader.maxHp;
        GameMain.money = 0;
        Config.switches[5] = 0;
        GameMain.bagItems.removeAllElements();
        Phone.hold(-3, 12);
        Phone.frames(20);
        // Entry 0 followed by left soft leads to the title, state 2.
        systemMenu(0);
        Phone.key(-6);
        Phone.check(Phone.waitFor(() -> MainCanvas.state == 2, 600), "title not reached");
        while (MainCanvas.frameTick != 1) Phone.key(-4);
        Phone.key(-5);
        assertEquals(27, MainCanvas.state, "继续 opens the slot list");
        // Down selects slot 2, which is empty.
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(27, MainCanvas.state, "empty slot: nothing loads");
        assertEquals(1, MainCanvas.dialogType, "没有存档");
        // Waits up to 50 frames for the dialog to reach step 3 before FIRE closes it; the waitFor
        // result is not checked.
        Phone.waitFor(() -> MainCanvas.dialogStep == 3, 50);
        Phone.key(-5);
        Phone.waitFor(() -> MainCanvas.dialogType == 0, 50);
        // Up goes back to slot 1.
        Phone.key(-1);
        Phone.key(-5);
        Phone.check(Phone.waitFor(() -> MainCanvas.state == 7, 1200), "map not reached after load");
        Phone.frames(5);
        assertEquals(savedStage, GameMain.stageId);
        assertEquals(savedX, player().posX);
        assertEquals(savedY, player().posY);
        assertEquals(savedMoney, GameMain.money);
        assertEquals(7, Config.switches[5]);
        assertEquals(savedBag, bag());
        assertArrayEquals(party, GameMain.activeRoleIndices);
        leader = GameMain.roles[GameMain.activeRoleIndices[0]];
        assertEquals(level, leader.level);
        assertEquals(exp, leader.exp);
        // hp comes back as the 3 saved in test 1, not the maxHp set above.
        assertEquals(3, leader.hp);
        Phone.assertNoException();
    }

    @Test
    @Order(3)
    void smsCountsAndVolumeAreKeptFromOneStartToTheNext() {
        // Entry 5 opens the volume screen, state 4.
        systemMenu(5);
        assertEquals(4, MainCanvas.state, "volume screen");
        // Left lowers the volume one step, and the resulting value is the one that must survive
        // the restart.
        Phone.key(-3);
        int volume = SoundPlayer.volume;
        backToMap();
        byte[] counts = SmsPayment.sentCounts.clone();
        // Zeroed in both the expected copy and the live array before saving, so the store holds 0
        // at index 2.
        counts[2] = 0;
        SmsPayment.sentCounts[2] = 0;
        SaveManager.save();
        // next start: the pay points are read afresh, then the store
        SmsPayment.sentCounts[2] = 9;
        SoundPlayer.volume = 100;
        // Runs prepare, both slot loads with false, then finishLoading, in that order.
        SaveManager.prepare();
        SaveManager.load(0, false);
        SaveManager.load(1, false);
        SaveManager.finishLoading();
        assertArrayEquals(counts, SmsPayment.sentCounts);
        assertEquals(volume, SoundPlayer.volume);
        // Slot 1 must still be listed after the reload.
        assertNotEquals(0, SaveManager.archiveData[0][0], "slot 1 still listed");
        Phone.assertNoException();
    }
}
