public class EventSystem {
    static String[] textData;
    static int[] numberData;
    static short[][] shortData;
    static boolean controlEnabled = true;
    static boolean continuousWalk = true;
    static boolean showMessages;
    static int scriptEvent = -1;
    static int globalEvent = -1;

    static void loadGlobalEvents() throws Exception {
    }

    static void loadScript(int stageId) throws Exception {
    }

    static void start() {
    }

    static boolean runStep() {
        return true;
    }

    static void update() {
    }

    static void unload() {
    }

    static void resetVariables() {
    }

    static String loadText(String path) {
        return null;
    }
}
