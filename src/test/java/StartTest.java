/*
 * Follows boot from the first frame to the title menu, then checks the title cursor. Setup boots,
 * starts a daemon thread that records each change of MainCanvas.state, samples the screen centre
 * two frames in, and walks to the title. Boot runs once per JVM, so the recorded sequence is only
 * complete when this class is the first to boot.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The README's start path: splash, logo, sound prompt, loading, title menu. */
class StartTest {
    static final List<Integer> states = new ArrayList<>();
    static int splashCentre;

    @BeforeAll
    static void start() {
        long t = System.currentTimeMillis();
        Phone.boot();
        Thread watch = new Thread(() -> {
            // last starts at 999, so the first state read is always recorded. Polling every
            // millisecond can miss a state that lasts less than that.
            for (int last = 999; ; Phone.sleep(1)) {
                int s = MainCanvas.state;
                if (s != last) synchronized (states) { states.add(last = s); }
            }
        });
        watch.setDaemon(true);
        watch.start();
        Phone.frames(2);
        // Samples pixel (120, 160), the centre of the 240x320 screen.
        splashCentre = Phone.paint()[160 * 240 + 120];
        Phone.toTitle();
        System.out.println("boot to title: " + (System.currentTimeMillis() - t) + " ms");
    }

    @Test
    void bootShowsSplashLogoSoundPromptLoadingThenTitle() {
        // Locks on states because the watch thread is still adding to it.
        synchronized (states) { assertEquals(Arrays.asList(-4, -3, -2, -1, 2), states); }
        assertNotEquals(0xff000000, splashCentre, "splash image /sp.png drawn");
        assertEquals(7, MainCanvas.instance.animStep, "title pieces slid down");
        assertEquals(300, MainCanvas.instance.slideX, "title menu slid in");
        assertEquals(0, MainCanvas.frameTick, "cursor on 新游戏");
        assertTrue(Arrays.stream(Phone.paint()).filter(c -> c != 0xff000000).count() > 240 * 160, "title drawn");
        Phone.assertNoException();
    }

    @Test
    void leftAndRightMoveTheTitleCursorAndWrap() {
        Phone.toTitle();
        while (MainCanvas.frameTick != 0) Phone.key(-3);
        // frameTick holds the title cursor index.
        Phone.key(-4);
        assertEquals(1, MainCanvas.frameTick);
        Phone.key(52);
        assertEquals(0, MainCanvas.frameTick, "digit 4 is left");
        Phone.key(-3);
        // Left from item 0 wraps to item 8.
        assertEquals(8, MainCanvas.frameTick, "left from the first item wraps to the last");
        Phone.key(54);
        assertEquals(0, MainCanvas.frameTick, "digit 6 is right; wraps to the first");
        assertEquals(2, MainCanvas.state);
        Phone.assertNoException();
    }
}
