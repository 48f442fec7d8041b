/*
 * Plays the first task and the map effects, in order, on one new game. Setup puts a 32x32 red
 * image at cache[3] ids 4, 23, 24 and 49, so an effect drawn from those ids shows red pixels. red
 * counts those pixels in a freshly painted frame. fire presses FIRE and keeps pressing through
 * dialogs and pending script steps. playsAndEnds checks the newest effect's id, sees it drawn, and
 * waits for the effect list to empty.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.*;

/** Tasks (`*` on the map, collection progress) and the effects of /data/effect.pak (key 7 mount/dismount, talent). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TaskEffectTest {
    @BeforeAll
    static void start() throws Exception {
        Phone.newGame();
        Field f = ImageRenderer.class.getDeclaredField("imageCache");
        f.setAccessible(true);
        Image red = Image.createImage(32, 32);
        Graphics g = red.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 32, 32);
        for (int id : new int[]{4, 23, 24, 49}) ((Image[][]) f.get(null))[3][id] = red;
    }

    static int red() {
        int n = 0;
        // Phone.paint also runs one step of game logic, so each count advances the effect.
        for (int p : Phone.paint()) if ((p & 0xFFFFFF) == 0xFF0000) n++;
        return n;
    }

    static void closeDialog() {
        while (MainCanvas.dialogType != 0) Phone.key(-5);
    }

    /** Shows effect id, which is drawn, then ends. */
    static void playsAndEnds(int id) {
        // The third int of an effect entry holds its id.
        assertEquals(id, ((int[]) EffectManager.effects.lastElement())[2]);
        assertTrue(red() > 0);
        assertTrue(Phone.waitFor(() -> EffectManager.effects.isEmpty(), 30));
        assertEquals(0, red());
    }

    /** FIRE at what stands ahead, then FIRE through its event's dialogs (first option each time). */
    static void fire() {
        Phone.key(-5);
        while (MainCanvas.dialogType != 0 || ScriptRunner.hasPending) {
            // A text dialog, type 1, is pressed only after reaching step 3 or after 20 frames;
            // other dialogs are pressed at once.
            Phone.waitFor(() -> MainCanvas.dialogType != 1 || MainCanvas.dialogStep == 3, 20);
            Phone.key(-5);
        }
    }

    @Test @Order(1)
    void starOpensTheTaskTheVillageHeadGave() {
        fire(); // 村长 stands ahead: yes gives task 0
        // Key 42, `*`, opens the task screen, state 30.
        Phone.key(42);
        assertEquals(30, MainCanvas.state);
        short[] open = TaskLog.listFor(0);
        assertEquals(1, open.length);
        // listFor returns indices into TaskLog.tasks, and slot 1 of the entry holds the task
        // number.
        assertEquals(0, ((short[]) TaskLog.tasks.elementAt(open[0]))[1]);
        assertEquals("替村长采集3株草药。", new String(GameUi.hintLines[0]));
        Phone.key(-7);
        assertEquals(7, MainCanvas.state);
        Phone.assertNoException();
    }

    @Test @Order(2)
    void herbsPickedInTheWildsAdvanceUsingOneSetsBackAndTheGoalCompletes() {
        // Holds down for 30 frames to stand before the guard.
        Phone.hold(-2, 30);
        fire(); // the guard: to the wilds
        assertTrue(Phone.waitFor(() -> GameMain.stageId == 2 && MainCanvas.state == 7, 300), "野外");
        Phone.key(-3); // face the herb
        short[] task = (short[]) TaskLog.tasks.lastElement();
        fire();
        fire();
        // Two herbs picked give a counter of 2. Removing one herb from the last bag entry lowers
        // it to 1, so the counter follows the bag.
        assertEquals(2, TaskLog.counters[0]);
        GameMain.reduceItem(GameMain.bagItems.size() - 1, 1);
        assertEquals(1, TaskLog.counters[0]);
        fire();
        // task[0] stays 0 until the goal is met and then becomes 1, which moves the task into
        // listFor(1).
        assertEquals(0, task[0]);
        fire();
        assertEquals(1, task[0]);
        assertEquals(TaskLog.tasks.indexOf(task), TaskLog.listFor(1)[0]);
        Phone.assertNoException();
    }

    @Test @Order(3)
    void key7AsksToBuyTheBeastWhileUnpaid() {
        // With switch 23 on and sentCounts[3] not 0, key 7 asks for the beast instead of mounting.
        Config.switches[23] = 1;
        Phone.key(55);
        assertTrue(new String(MainCanvas.messageLines[0][0]).contains("购买神兽"));
        assertFalse(GameMain.mounted);
        assertTrue(EffectManager.effects.isEmpty());
        closeDialog();
    }

    @Test @Order(4)
    void mountAndDismountEffectsPlayAndEnd() {
        // A count of 0 counts as paid, so key 7 mounts.
        SmsPayment.sentCounts[3] = 0;
        Phone.key(55);
        assertTrue(GameMain.mounted);
        // Mounting queues two effects, and the newest must be id 24.
        assertEquals(2, EffectManager.effects.size());
        playsAndEnds(24);
        Phone.key(55);
        assertFalse(GameMain.mounted);
        playsAndEnds(49);
        Phone.assertNoException();
    }

    @Test @Order(5)
    void talentUpgradePlaysItsEffect() {
        GameMain.roles[0].setLevel(2); // level-up: 1 talent point
        Phone.key(-6);
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 3, 60));
        // Three down presses and three FIRE presses reach state 39, where the talent upgrade plays
        // effect 23.
        for (int k : new int[]{-2, -2, -2, -5, -5, -5}) Phone.key(k);
        assertEquals(39, MainCanvas.state);
        playsAndEnds(23);
        Phone.assertNoException();
    }
}
