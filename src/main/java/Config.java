/*
 * Resolves packed 16-bit references into ints, booleans, strings or short arrays, and splits
 * delimited text. Values of 16384 and up index the caller's pools at ref - 16384, values below
 * -16384 read a variable slot, and everything else is taken as a literal. Variable slots live in
 * the shared static switches array and tempValue, so any code that writes those changes what later
 * lookups return.
 */
import java.util.Vector;

public class Config {
    /**
     * Variable storage read by variable(); holds 100 slots, so a reference must resolve to an
     * index below 100 unless it selects tempValue.
     */
    static byte[] switches = new byte[100];
    static int tempValue;

    /**
     * Cuts s at each occurrence of sep and drops one trailing carriage return from each piece;
     * empty pieces between separators are kept, but an empty piece after the last separator is
     * dropped, e.g. "a\n\nb\n" with "\n" gives "a", "", "b", and "" gives no pieces.
     */
    static String[] split(String s, String sep) {
        Vector v = new Vector();
        int start = 0;
        while (true) {
            int end = s.indexOf(sep, start);
            String t = s.substring(start, end < 0 ? s.length() : end);
            if (t.endsWith("\r"))
                t = t.substring(0, t.length() - 1);
            if (end >= 0 || t.length() > 0)
                v.addElement(t);
            if (end < 0)
                break;
            start = end + sep.length();
        }
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    static int parseInt(String s) {
        return Integer.parseInt(s.trim());
    }

    /**
     * Keeps the low 14 bits as a slot index; for example ref -32763 (0x8005) masks to 5 and reads
     * switches[5], while -16385 (0xBFFF) masks to 0x3FFF and returns tempValue.
     */
    static int variable(short ref) {
        int v = ref & 0x3FFF;
        return v == 0x3FFF ? tempValue : switches[v];
    }

    static int getInt(short ref, String[] strPool, int[] intPool) {
        if (ref >= 16384)
            return intPool[ref - 16384];
        if (ref < -16384)
            return variable(ref);
        return ref;
    }

    static boolean getBool(short ref, String[] strPool) {
        if (ref >= 16384)
            return "true".equals(strPool[ref - 16384]);
        if (ref < -16384)
            return variable(ref) != 0;
        return ref != 0;
    }

    static String getString(short ref, String[] strPool) {
        if (ref >= 16384)
            return strPool[ref - 16384];
        if (ref < -16384)
            return String.valueOf(variable(ref));
        // A literal -1 becomes the text "null"; any other literal becomes its decimal digits.
        return ref == -1 ? "null" : String.valueOf(ref);
    }

    static short[] getShorts(short ref, short[][] arrPool) {
        // Only pool references yield an array; literals and variable references give null.
        return ref >= 16384 ? arrPool[ref - 16384] : null;
    }
}
