/*
 * Checks ImageRenderer's draw queue and TileMap's layer clearing on the running emulator. Setup
 * fetches the private image cache by reflection and puts a 20x20 red image at cache[3][0], which
 * the drawing tests queue. draw queues and flushes in one event-thread task onto a blank 240x320
 * image and returns its pixels. After each test the shared log must hold no exception.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.*;

/** The draw queue: what is queued is drawn at the flush where its anchor puts it, in its colours; map layers. */
class RendererTest {
    /**
     * The cache is shared by the whole JVM, so images put here stay visible to later test classes.
     */
    static Image[][] cache;

    @BeforeAll
    static void start() throws Exception {
        Phone.toTitle();
        Field f = ImageRenderer.class.getDeclaredField("imageCache");
        f.setAccessible(true);
        cache = (Image[][]) f.get(null);
        cache[3][0] = filled(20, 20, 0xFF0000);
    }

    @AfterEach
    void noException() { Phone.assertNoException(); }

    static Image filled(int w, int h, int rgb) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, w, h);
        return image;
    }

    /** Queues on the event thread between two game frames, as the game does, and flushes onto a blank screen. */
    static int[] draw(Runnable queue) {
        Image image = Image.createImage(240, 320);
        Display.getDisplay(Phone.midlet).callSerially(() -> {
            queue.run();
            // Flushing in the same task as the queuing means no game frame can run between the
            // two.
            ImageRenderer.flushQueue(image.getGraphics());
        });
        Phone.sync();
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    static int count(int[] rgb, int color) {
        int n = 0;
        // Alpha is masked off, so only the colour is compared.
        for (int p : rgb) if ((p & 0xFFFFFF) == color) n++;
        return n;
    }

    @Test
    void anImageAnchoredLeftMiddleIsCentredOnItsY() {
        // Queue positions are in world coordinates, so adding the camera offset puts the anchor at
        // screen (10, 100).
        int[] rgb = draw(() -> ImageRenderer.queueImage(3, 0, TileMap.cameraX + 10, TileMap.cameraY + 100,
                ImageRenderer.ALIGN_LEFT_MIDDLE, ImageRenderer.FLIP_NONE, 100));
        // 20 x 20 gives 400 red pixels, so the whole image is on screen.
        assertEquals(400, count(rgb, 0xFF0000));
        // Left-middle anchoring places the image on rows 90..109. Row 100 is inside it, while rows
        // 85 and 115 are outside.
        assertEquals(0xFF0000, rgb[100 * 240 + 10] & 0xFFFFFF);
        assertEquals(0xFFFFFF, rgb[85 * 240 + 10] & 0xFFFFFF, "above the image");
        assertEquals(0xFFFFFF, rgb[115 * 240 + 10] & 0xFFFFFF, "below the image");
    }

    @Test
    void outlinedTextKeepsItsOutlineColour() {
        int[] rgb = draw(() -> ImageRenderer.queueOutlinedText("国国", TileMap.cameraX + 100, TileMap.cameraY + 100,
                ImageRenderer.ALIGN_LEFT_TOP, 0x00FF00, 0x0000FF, 100));
        // Counts pixels that are strongly green and weakly blue, split by their red channel.
        // Neither the outline nor the text colour has red, so no yellowish pixel may appear.
        int green = 0, yellow = 0; // whatever the font's smoothing mixes in
        for (int p : rgb) {
            int r = p >> 16 & 0xFF, g = p >> 8 & 0xFF, b = p & 0xFF;
            if (g > 0xC0 && b < 0x80) {
                if (r < 0x80) green++;
                else yellow++;
            }
        }
        assertTrue(green > 0, "green outline");
        assertEquals(0, yellow);
    }

    @Test
    void spritePartsFromShortTablesAreDrawnAsFromByteTables() {
        short[][] parts = {{0, 20, 0, 20, 0, 5, 6, 0, 0}};
        short[][] clips = {{0, 0, 20, 20}};
        int[] rgb = draw(() -> ImageRenderer.queueShortSpriteParts(3, 0, parts, clips, TileMap.cameraX + 50,
                TileMap.cameraY + 50, 0, false, ImageRenderer.ALIGN_LEFT_TOP, 100));
        // The assertions put the 20x20 clip at screen (55, 56), 5 and 6 away from the anchor at
        // (50, 50).
        assertEquals(400, count(rgb, 0xFF0000));
        assertEquals(0xFF0000, rgb[56 * 240 + 55] & 0xFFFFFF);
    }

    @Test
    void squareRootIsScaledByAHundredAboveAndBelowTenThousand() {
        // The root comes back multiplied by 100. For example, 40000 gives 200 * 100 = 20000, 2
        // gives 1.414... as 141, and 0 gives 0.
        assertEquals(20000, ImageRenderer.sqrtLong(40000));
        assertEquals(141, ImageRenderer.sqrtLong(2));
        assertEquals(0, ImageRenderer.sqrtLong(0));
    }

    @Test
    void clearingAMapLayerDropsOnlyItsCommandsAndTheirImage() {
        // Layer 1's slot may still be null if no map has filled it.
        if (cache[1] == null) cache[1] = new Image[10];
        cache[1][2] = filled(1, 1, 0);
        cache[1][3] = filled(1, 1, 0);
        TileMap.drawQueue.removeAllElements();
        TileMap.addDrawCommand(2, 0, 0, 0, 0);
        TileMap.addDrawCommand(3, 0, 0, 0, 1);
        // Clearing layer 1 must remove only the command whose last argument is 1 and null
        // cache[1][3], which is the image that command named. The command for image 2 stays.
        TileMap.clearLayer(1);
        assertNull(cache[1][3]);
        assertNotNull(cache[1][2]);
        assertEquals(1, TileMap.drawQueue.size());
        assertEquals(2, ((short[]) TileMap.drawQueue.elementAt(0))[0]);
    }
}
