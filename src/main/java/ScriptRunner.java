public class ScriptRunner {
    static boolean hasPending;
    static int savedLayer;

    void runPending(short arg) {
    }

    static void resetActive() {
    }
}
