/*
 * Tracks accepted tasks and counts their progress toward a per-task goal. loadTasks reads the task
 * definitions into parallel arrays indexed by task id, so it must run before add or onItemChanged,
 * which index those arrays. add appends an active entry and seeds its count from
 * GameMain.countItems; onItemChanged pushes item gains or losses into every matching entry;
 * advance applies the change and marks the entry done once its count reaches the goal.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class TaskLog {
    /**
     * Each element is a short[2]: [0] is the state (0 active, 1 goal reached) and [1] is the task
     * id into the arrays below.
     */
    static Vector tasks = new Vector();
    static int[] counters = new int[0];
    static String[][] itemTable = new String[0][2];
    static byte[] itemKinds;
    static short[] itemIndices;
    static short[] goals;

    /**
     * Returns positions within tasks, not task ids, of entries whose state equals tab; e.g. tasks
     * [[0,2],[1,0],[0,1]] with tab 0 gives {0, 2}.
     */
    static short[] listFor(int tab) {
        Vector found = new Vector();
        for (int i = 0; i < tasks.size(); i++) {
            if (((short[]) tasks.elementAt(i))[0] == tab) {
                found.addElement(new Integer(i));
            }
        }
        short[] list = new short[found.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = (short) ((Integer) found.elementAt(i)).intValue();
        }
        return list;
    }

    static void add(int id) {
        short[] entry = new short[]{0, (short) id};
        tasks.addElement(entry);
        // The counter is per task id, so adding the same id again resets the progress shared with
        // the earlier entry.
        counters[id] = 0;
        // A negative kind marks a task that does not track an item, so its counter starts at zero
        // and is left alone.
        if (itemKinds[id] >= 0) {
            advance(entry, GameMain.countItems(itemKinds[id], itemIndices[id]));
        }
    }

    static void onItemChanged(int kind, int index, int delta) {
        for (int i = 0; i < tasks.size(); i++) {
            short[] entry = (short[]) tasks.elementAt(i);
            if (itemKinds[entry[1]] == kind && itemIndices[entry[1]] == index) {
                advance(entry, delta);
            }
        }
    }

    static void advance(short[] entry, int delta) {
        // Entries already at state 1 stay done even if items are later lost.
        if (entry[0] != 0) {
            return;
        }
        int id = entry[1];
        // Clamps at zero, and reaching the goal finishes the task; with goal 3 and count 1, a
        // delta of +2 gives 3 and sets state 1, while a delta of -5 gives 0.
        counters[id] = Math.max(0, counters[id] + delta);
        if (counters[id] >= goals[id]) {
            entry[0] = 1;
        }
    }

    /**
     * Layout per task: a short count, then two UTF strings, an item kind byte, an item index short
     * and a goal short; all counters restart at zero, and the tasks list is not cleared.
     */
    static void loadTasks(DataInputStream is) throws IOException {
        int count = is.readShort();
        itemTable = new String[count][2];
        itemKinds = new byte[count];
        itemIndices = new short[count];
        goals = new short[count];
        counters = new int[count];
        for (int i = 0; i < count; i++) {
            itemTable[i][0] = is.readUTF();
            itemTable[i][1] = is.readUTF();
            itemKinds[i] = is.readByte();
            itemIndices[i] = is.readShort();
            goals[i] = is.readShort();
        }
    }
}
