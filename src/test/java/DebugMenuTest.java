/*
 * Checks the debug menu opened with '#': pausing, its pages, the memory and speed toggles, adding
 * money, the sprite and map views, and stage select. Each test starts from whatever the previous
 * one left, so most of them close the menu again with right soft presses. Stage select has
 * @Order(Integer.MAX_VALUE) so it runs after the unannotated tests, because it loads another
 * stage. noException fails a test if the phone recorded an exception during it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DebugMenuTest {
    @BeforeAll
    static void start() { Phone.newGame(); }

    @AfterEach
    void noException() { Phone.assertNoException(); }

    static MenuScreen menu() { return MainCanvas.instance.debugMenu; }

    /** Opens the menu with '#' and moves the cursor to item i. */
    static void open(int item) {
        Phone.key(35);
        // Assumes the cursor is on item 0 every time the menu opens.
        for (int i = 0; i < item; i++) Phone.key(-2);
    }

    static int count(int[] rgb, int color, int x0, int y0, int x1, int y1) {
        int n = 0;
        // The pixel buffer is 240 wide and stored row by row; the alpha byte is masked off before
        // the color is compared.
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if ((rgb[y * 240 + x] & 0xffffff) == color) n++;
        return n;
    }

    /** Tiles marked as blocked by the map pages: red or pale yellow, whichever the blink shows. */
    static int marked(int[] rgb) {
        return count(rgb, 0xff0000, 0, 0, 240, 320) + count(rgb, 0xffff99, 0, 0, 240, 320);
    }

    @Test
    void poundOpensTheMenuAndPausesPlay() {
        open(0);
        assertTrue(MenuScreen.paused);
        int tick = MainCanvas.globalTick;
        Phone.frames(3);
        // globalTick must not advance while the menu is paused.
        assertEquals(tick, MainCanvas.globalTick, "play is paused");
        assertTrue(count(Phone.paint(), 0xffff33, 0, 0, 240, 320) > 0, "selected item 脚本事件 drawn in yellow");
        Phone.key(-7);
    }

    @Test
    void memoryOverlayToggleIsDrawnDuringPlay() {
        // No red pixel in the top-left 120 by 60 area before the toggle, so any red found there
        // afterward comes from the overlay.
        assertEquals(0, count(Phone.paint(), 0xff0000, 0, 0, 120, 60));
        open(5);
        Phone.key(-5);
        Phone.key(-5);
        // On item 5, the first fire opens its page and the second flips toggles[0]; two right soft
        // presses then leave the page and the menu.
        assertTrue(menu().toggles[0]);
        Phone.key(-7);
        Phone.key(-7);
        assertFalse(MenuScreen.paused);
        assertTrue(count(Phone.paint(), 0xff0000, 0, 0, 120, 60) > 0, "memory lines drawn in red");
    }

    @Test
    void memoryLogStartsWithTheMemoryInUse() {
        // The first log entry is a pair: the marker "*begin" and a positive number that parses as
        // a long.
        String[] begin = (String[]) MenuScreen.logEntries.elementAt(0);
        assertEquals("*begin", begin[0]);
        assertTrue(Long.parseLong(begin[1]) > 0);
    }

    @Test
    void speedToggleLetsOneAndThreeChangeTheFrameDelay() {
        open(5);
        Phone.key(-5);
        // Two downs move from the first toggle to the speed toggle; after the menu closes, '1'
        // sets frameInterval to 30 and '3' sets it to 45.
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        Phone.key(-7);
        Phone.key(-7);
        Phone.key(49);
        assertEquals(30, GMIDlet.frameInterval);
        Phone.key(51);
        assertEquals(45, GMIDlet.frameInterval);
    }

    @Test
    void addMoneyAddsTenThousand() {
        int money = GameMain.money;
        open(6);
        Phone.key(-5);
        assertEquals(money + 10000, GameMain.money);
        Phone.key(-7);
    }

    @Test
    void listsTheStageSpritesAndViewsOne() {
        // A second sprite must exist for the cursor to move onto.
        assertTrue(GameMain.npcs.length > 1);
        open(3);
        Phone.key(-5);
        Phone.key(-2);
        Phone.paint();
        Phone.key(-5);
        // Fire selects the sprite under the cursor, index 1 after one down press; the next fire
        // opens its placement page.
        assertEquals(1, menu().selectedUnit);
        Phone.paint();
        Phone.key(-5);
        assertTrue(marked(Phone.paint()) > 0, "placement page marks the blocked tiles");
        Phone.key(-7);
        Phone.key(-7);
        Phone.key(-7);
        assertFalse(MenuScreen.paused);
    }

    @Test
    void globalMapMarksTheBlockedTilesAndBackLeavesIt() {
        open(2);
        Phone.key(-5);
        Phone.key(-5);
        assertTrue(marked(Phone.paint()) > 0, "border walls marked");
        // Three right soft presses back out of the map page and the submenu and close the menu.
        Phone.key(-7);
        Phone.paint();
        Phone.key(-7);
        Phone.key(-7);
        assertFalse(MenuScreen.paused);
        int tick = MainCanvas.globalTick;
        Phone.frames(3);
        assertTrue(MainCanvas.globalTick > tick, "play resumes");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void levelSelectJumpsToTheStage() {
        open(1);
        Phone.key(-5);
        // These presses choose the stage; the wait allows 1200 polls for stage 2 to load.
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-1);
        Phone.key(-1);
        Phone.paint();
        Phone.key(-5);
        assertFalse(MenuScreen.paused);
        assertTrue(Phone.waitFor(() -> MainCanvas.state == 7 && GameMain.gameView.mapId == 2, 1200), "stage 2 loaded");
    }

    @Test
    void rightSoftKeyClosesTheMenu() {
        open(0);
        Phone.key(-7);
        assertFalse(MenuScreen.paused);
        int tick = MainCanvas.globalTick;
        Phone.frames(3);
        assertTrue(MainCanvas.globalTick > tick, "play resumes");
    }
}
