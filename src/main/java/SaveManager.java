public class SaveManager {
    static int archiveCount = 2;
    static byte[][] archiveData = new byte[2][4];
    static byte[][] archiveLevels = new byte[2][1];
    static byte[][] archiveTypes = new byte[2][1];
    static String[] archiveNames = new String[2];

    static void prepare() {
    }

    static void load(int slot, boolean full) {
    }

    static void finishLoading() {
    }

    static void animateSlot(int slot, int tick) {
    }

    static void save() {
    }
}
