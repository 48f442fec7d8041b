import java.io.DataInputStream;
import java.util.Vector;

public class TaskLog {
    static Vector tasks = new Vector();
    static int[] counters = new int[0];
    static String[][] itemTable = new String[0][2];

    static short[] listFor(int tab) {
        return new short[0];
    }

    static void onItemChanged(int kind, int index, int delta) {
    }

    static void loadTasks(DataInputStream is) {
    }
}
