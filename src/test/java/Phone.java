/*
 * Runs MicroEmulator with no window so tests can drive the game. boot, which does its work once
 * per JVM, rewrites the game classes that load resources, installs an emulator context with an
 * in-memory record store, and starts the MIDlet. Keys and paints go through the emulator's event
 * thread, and sync blocks until that thread has handled everything queued. Each helper therefore
 * returns with the game's reaction already applied. Waits are measured in GMIDlet.frameCount
 * frames, not in time, and all stdout and stderr output is copied into LOG, which
 * assertNoException scans.
 */
import java.io.*;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.objectweb.asm.*;

/** Headless phone (MicroEmulator without a window): boots the game once per JVM with the record store in memory,
 *  presses keys and waits in game frames. */
final class Phone {
    /**
     * This field is set during boot, and once it is non-null every later boot call returns at
     * once.
     */
    static GMIDlet midlet;
    /**
     * LOG is never cleared, so assertNoException also sees output from every earlier test in the
     * same JVM.
     */
    static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    /**
     * Matches a line containing the word Error that is followed by a stack frame line, so Error
     * traces fail the check even without the text Exception.
     */
    static final Pattern ERROR_TRACE = Pattern.compile("Error\\b[^\\n]*\\r?\\n\\s+at ");
    /** The trace MicroEmulator prints for each MIDI player on a host without a sound card. */
    static final Pattern NO_SOUND_CARD = Pattern.compile(
            "(?m)^javax\\.sound\\.midi\\.MidiUnavailableException.*\\R(?:(?:\\s+at |\\s+\\.\\.\\. |Caused by: ).*\\R?)*");

    static synchronized void boot() {
        if (midlet != null) return;
        // This must run before any game class is loaded in the normal way. Defining a class that
        // is already loaded fails and is reported as the AssertionError below.
        loadLikeMicroEmulator();
        // The streams are swapped before the emulator starts so that its start-up output also
        // reaches LOG.
        System.setOut(tee(System.out));
        System.setErr(tee(System.err));
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // The memory record store means each JVM starts with no saves. The 240x320 size matches
        // the pixel arithmetic that the tests use.
        new Common(context).initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        midlet = new GMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        try {
            MIDletBridge.getMIDletAccess(midlet).startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Returns only after the work that startApp queued on the event thread has been handled.
        sync();
    }

    /** As MicroEmulator does for a MIDlet: Class.getResourceAsStream calls read through the MIDlet's class
     *  loader ("".getClass() alone finds nothing on Java 9+). Such game classes are defined rewritten here. */
    static void loadLikeMicroEmulator() {
        try {
            MIDletResourceLoader.classLoader = Phone.class.getClassLoader();
            // Game classes are taken to be every file in the directory that holds GMIDlet.class.
            File dir = new File(Phone.class.getClassLoader().getResource("GMIDlet.class").toURI()).getParentFile();
            for (File f : dir.listFiles()) {
                // Non-class files get no bytes, so the check below skips them.
                byte[] b = f.getName().endsWith(".class") ? Files.readAllBytes(f.toPath()) : new byte[0];
                // ISO-8859-1 maps each byte to one char, so the method name in the constant pool
                // is found in the raw bytes. Classes that lack the name are left to normal
                // loading.
                if (!new String(b, "ISO-8859-1").contains("getResourceAsStream")) continue;
                ClassWriter w = new ClassWriter(0);
                new ClassReader(b).accept(new ClassAdapter(w) {
                    public MethodVisitor visitMethod(int a, String n, String d, String s, String[] x) {
                        return new MethodAdapter(super.visitMethod(a, n, d, s, x)) {
                            public void visitMethodInsn(int op, String owner, String name, String desc) {
                                // The Class receiver and the name are already on the stack, so
                                // they become the two arguments of the static MIDletResourceLoader
                                // call. Stack depth stays the same, which is why the ClassWriter
                                // needs no recomputation.
                                if (owner.equals("java/lang/Class") && name.equals("getResourceAsStream"))
                                    super.visitMethodInsn(Opcodes.INVOKESTATIC, "org/microemu/app/util/MIDletResourceLoader",
                                            name, "(Ljava/lang/Class;Ljava/lang/String;)Ljava/io/InputStream;");
                                else super.visitMethodInsn(op, owner, name, desc);
                            }
                        };
                    }
                }, 0);
                try {
                    // Lookup.defineClass exists only on Java 9 and later. It is called
                    // reflectively and defines the class in this lookup's package and class
                    // loader.
                    MethodHandles.Lookup.class.getMethod("defineClass", byte[].class).invoke(MethodHandles.lookup(), w.toByteArray());
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new AssertionError(f.getName() + " loaded before Phone.boot()", e.getCause());
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static PrintStream tee(PrintStream echo) {
        return new PrintStream(new OutputStream() {
            // Each byte goes to LOG under LOG's lock, because both output streams write into it,
            // and is then echoed to the original stream.
            public void write(int b) { synchronized (LOG) { LOG.write(b); } echo.write(b); }
            public void write(byte[] b, int off, int len) { synchronized (LOG) { LOG.write(b, off, len); } echo.write(b, off, len); }
            public void flush() { echo.flush(); }
        }, true);
    }

    static void toTitle() {
        boot();
        // A state below 2 means the title has not yet been reached. Only then is the sound prompt
        // answered, with left soft, which SoundTest shows starts the title music.
        if (MainCanvas.state < 2) {
            check(waitFor(() -> MainCanvas.state == -2, 600), "sound prompt (state -2) not reached");
            key(-6);
        }
        // The title also needs slideX of at least 300, the point at which the menu has slid in.
        check(waitFor(() -> MainCanvas.state == 2 && MainCanvas.instance.slideX >= 300, 1200), "title menu not reached");
    }

    static void newGame() {
        toTitle();
        while (MainCanvas.frameTick != 0) key(-3);
        key(-5);
        check(waitFor(() -> MainCanvas.state == 7, 1200), "map (state 7) not reached");
        frames(5);
    }

    static DisplayAccess display() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }

    static void key(int code) {
        display().keyPressed(code);
        // Press and release are queued back to back, so the game sees a key tap, followed by two
        // frames.
        display().keyReleased(code);
        frames(2);
    }

    static void hold(int code, int n) {
        display().keyPressed(code);
        frames(n);
        display().keyReleased(code);
        sync();
    }

    static void frames(int n) {
        // Polls every 5 ms with no timeout; if frameCount stops rising, this never returns.
        int end = GMIDlet.frameCount + n;
        while (GMIDlet.frameCount < end) sleep(5);
        sync();
    }

    static boolean waitFor(BooleanSupplier c, int maxFrames) {
        int end = GMIDlet.frameCount + maxFrames;
        while (!c.getAsBoolean()) {
            // The condition is checked before any wait, so a condition that is already true
            // returns at once. Otherwise the result is false after maxFrames frames, and the
            // callers decide whether that fails the test.
            if (GMIDlet.frameCount >= end) return false;
            frames(1);
        }
        return true;
    }

    /** Waits until the emulator's event thread has handled everything queued so far (keys, paints). */
    static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after every event already queued, so the countdown marks that point.
        Display.getDisplay(midlet).callSerially(done::countDown);
        try {
            check(done.await(20, TimeUnit.SECONDS), "event thread stuck");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Paints one frame on the event thread (the game's per-frame logic runs in paint too). */
    static int[] paint() {
        Image image = Image.createImage(240, 320);
        // Calls the game canvas's paint into an off-screen image. Each call also runs one step of
        // game logic.
        Display.getDisplay(midlet).callSerially(() -> midlet.gameCanvas.paint(image.getGraphics()));
        sync();
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    static String log() {
        // Flushes first so that buffered output is in LOG before it is read.
        System.out.flush();
        System.err.flush();
        synchronized (LOG) { return LOG.toString(); }
    }

    static void assertNoException() {
        // Traces from missing MIDI devices are stripped before searching, because they appear on
        // any host with no sound card.
        String log = NO_SOUND_CARD.matcher(log()).replaceAll("");
        check(!log.contains("Exception") && !ERROR_TRACE.matcher(log).find(), "exception in the log:\n" + log);
    }

    static void check(boolean ok, String message) { if (!ok) throw new AssertionError(message); }

    static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); } }
}
