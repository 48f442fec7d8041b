/*
 * Loads event scripts from pak data files and starts them. read fills parallel arrays of events,
 * trigger codes and parameters, plus the text, number and short tables that script rows look up,
 * replacing the previous tables. Trigger 0 events run at load time, trigger 1 with parameter 0 is
 * the start event, and trigger 2 with an NPC index is that NPC's talk event. Each frame, update
 * starts a pending talk only when no script is pending, then steps the active runner until it
 * stops.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class EventSystem {
    static String[] textData;
    static int[] numberData;
    static short[][] shortData;
    static boolean controlEnabled = true;
    static boolean continuousWalk = true;
    static boolean showMessages;
    static int scriptEvent = -1;
    static int globalEvent = -1;
    static short[][][] events;
    static short[] triggers;
    static short[] params;
    static int pendingTalk = -1;

    static void loadGlobalEvents() throws Exception {
        read("/data/global.dat");
        runSetup();
    }

    static void loadScript(int stageId) throws Exception {
        read("/data/stage" + stageId + ".dat");
        runSetup();
    }

    /**
     * The layout is a short event count, then for each event its trigger, parameter and rows, then
     * counted UTF strings, counted ints and a final block of rows. The reads must stay in this
     * order.
     */
    static void read(String path) throws IOException {
        DataInputStream in = ImageRenderer.openPakStream(path);
        int n = in.readShort();
        events = new short[n][][];
        triggers = new short[n];
        params = new short[n];
        for (int i = 0; i < n; i++) {
            triggers[i] = in.readShort();
            params[i] = in.readShort();
            events[i] = readArrays(in);
        }
        textData = new String[in.readShort()];
        for (int i = 0; i < textData.length; i++) {
            textData[i] = in.readUTF();
        }
        numberData = new int[in.readShort()];
        for (int i = 0; i < numberData.length; i++) {
            numberData[i] = in.readInt();
        }
        shortData = readArrays(in);
        in.close();
    }

    /**
     * Reads a short row count, then for each row a short length and that many shorts.
     */
    static short[][] readArrays(DataInputStream in) throws IOException {
        short[][] a = new short[in.readShort()][];
        for (int i = 0; i < a.length; i++) {
            a[i] = new short[in.readShort()];
            for (int k = 0; k < a[i].length; k++) {
                a[i][k] = in.readShort();
            }
        }
        return a;
    }

    /**
     * Steps each trigger 0 event until step reports a stop. A row that waits or opens a dialog
     * ends its loop at that point.
     */
    static void runSetup() {
        for (int i = 0; i < events.length; i++) {
            if (triggers[i] == 0) {
                ScriptRunner r = new ScriptRunner(events[i]);
                while (!r.step()) {
                }
            }
        }
    }

    /**
     * Returns the first matching index, or -1 when nothing matches or no events are loaded.
     */
    static int find(int trigger, int param) {
        for (int i = 0; events != null && i < events.length; i++) {
            if (triggers[i] == trigger && params[i] == param) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A negative index does nothing, so run(find(...)) has no effect when no event matches.
     * Otherwise it replaces any active runner.
     */
    static void run(int i) {
        if (i < 0) {
            return;
        }
        ScriptRunner.active = new ScriptRunner(events[i]);
        ScriptRunner.hasPending = true;
        scriptEvent = i;
    }

    static void talk() {
        Walker p = GameMain.npcs[GameMain.playerIndex];
        int d = p.currentDir;
        // Probes 16 pixels ahead of the player's destination in the facing direction (0 up, 1
        // right, 2 down, 3 left). Facing 1 from (100, 200) probes (116, 200), and the hit NPC
        // index waits for the next update.
        int x = p.destX + (d == 1 ? 16 : d == 3 ? -16 : 0);
        int y = p.destY + (d == 2 ? 16 : d == 0 ? -16 : 0);
        pendingTalk = GameMain.instance.findCollidingNpc(GameMain.playerIndex, x, y, p.width, p.height);
    }

    static void start() {
        controlEnabled = true;
        run(find(1, 0));
    }

    static boolean runStep() {
        ScriptRunner r = ScriptRunner.active;
        // True means stop: there is no runner, nothing is pending, or the runner paused.
        return r == null || !ScriptRunner.hasPending || r.step();
    }

    static void update() {
        int npc = pendingTalk;
        // Clears the talk request before the check, so a talk made while a script is pending is
        // dropped rather than kept.
        pendingTalk = -1;
        if (!ScriptRunner.hasPending && npc >= 0) {
            run(find(2, npc));
        }
        while (!runStep()) {
        }
    }

    static void unload() {
        events = null;
        textData = null;
        numberData = null;
        shortData = null;
        showMessages = false;
        ScriptRunner.resetActive();
    }

    /**
     * Unlike unload, this keeps the loaded tables and only clears script variables and the active
     * runner.
     */
    static void resetVariables() {
        for (int i = 0; i < Config.switches.length; i++) {
            Config.switches[i] = 0;
        }
        Config.tempValue = 0;
        pendingTalk = -1;
        ScriptRunner.resetActive();
    }

    /**
     * Reads the whole stream in 1024-byte chunks and decodes it as UTF-8. It returns null on an
     * I/O error.
     */
    static String loadText(String path) {
        try {
            DataInputStream in = ImageRenderer.openPakStream(path);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
