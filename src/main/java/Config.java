public class Config {
    static byte[] switches = new byte[100];
    static int tempValue;

    static String[] split(String s, String sep) {
        return null;
    }

    static int parseInt(String s) {
        return 0;
    }

    static int getInt(short ref, String[] strPool, int[] intPool) {
        return 0;
    }

    static boolean getBool(short ref, String[] strPool) {
        return false;
    }

    static String getString(short ref, String[] strPool) {
        return "null";
    }

    static short[] getShorts(short ref, short[][] arrPool) {
        return null;
    }
}
