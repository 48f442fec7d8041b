/*
 * Decodes the packed data files opened through ImageRenderer.openPakStream. Each pack starts with
 * a header that readHeader parses into the shared entryNames and entryOffsets fields. Every loader
 * sets both fields to null when it ends, so two loads must not overlap. In the animation packs,
 * entries are named by slot numbers, and readEntryData splits each entry into clip, frame and
 * motion sections that go into the matching static arrays. The database pack is dispatched by
 * entry name to GameMain and TaskLog readers.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class PakLoader {
    static short[][][] effectGroups;
    static byte[][][] roleEquipTypes;
    /**
     * Sprite arrays are indexed by the numeric entry name and sized once by maxIndex on the first
     * load. Clips are [slot][clip][4] and motions are [slot][0..15][frame][7].
     */
    static byte[][][] spriteClips;
    static byte[][][] spriteFrames;
    static byte[][][][] spriteMotions;
    static byte[][][] fighterClips;
    static byte[][][] fighterFrames;
    static byte[][][][] fighterMotions;
    static byte[][] fighterSkills;
    static byte[][] fighterInfo;
    static int[][] formulas;
    static byte[][][] effectClips;
    static byte[][][] effectFrames;
    static byte[][][][] effectMotions;
    static byte[][][] headClips;
    static byte[][][] headFrames;
    static byte[][][][] headMotions;
    /**
     * Both fields hold the last header read. entryOffsets[i] is where entry i ends, counted from
     * the first byte after the header, so entry i spans from entryOffsets[i-1] (or 0) to
     * entryOffsets[i]. For example, offsets {100, 250} give entry 1 a size of 150 bytes.
     */
    static String[] entryNames;
    static int[] entryOffsets;
    static final byte TYPE_NONE = 0;
    static final byte TYPE_A = 1;
    static final byte TYPE_B = 2;
    static final byte TYPE_C = 3;

    /**
     * Nulls each element but keeps the outer array. Its length therefore stays as maxIndex set it,
     * and the loaders, which allocate only when the array is null, refill the same slots.
     */
    private static void clearArray(Object[] array) {
        if (array == null) return;
        for (int i = 0; i < array.length; i++)
            array[i] = null;
    }

    static void clearSpriteData() {
        clearArray(spriteClips);
        clearArray(spriteFrames);
        clearArray(spriteMotions);
    }

    static void clearFighterData() {
        clearArray(fighterClips);
        clearArray(fighterFrames);
        clearArray(fighterMotions);
    }

    static void clearEffectData() {
        clearArray(effectClips);
        clearArray(effectFrames);
        clearArray(effectMotions);
    }

    /**
     * Loads only the fighter entries whose numeric names appear in ss, reading them in sorted
     * header order so that each skip moves the stream forward.
     */
    static void loadFighters(String[] ss) {
        DataInputStream is = ImageRenderer.openPakStream("/data/fighter.pak");
        try {
            readHeader(is);
            // Arrays are sized only on the first load, from that pack's largest name;
            // clearFighterData keeps them, so later loads reuse that size.
            if (fighterClips == null) {
                int count = maxIndex(entryNames);
                fighterClips = new byte[count][][];
                fighterFrames = new byte[count][][];
                fighterMotions = new byte[count][][][];
            }
            int[] indices = matchIndices(entryNames, ss);
            int prevEnd = 0;
            for (int k = 0; k < indices.length; k++) {
                int idx = indices[k];
                // The slot comes from the entry's numeric name, not from its position in the
                // header.
                int slot = Integer.parseInt(entryNames[idx]);
                // target is where entry idx begins and prevEnd is where the last entry read ended;
                // this relies on readEntryData consuming exactly one entry. For example, offsets
                // {100, 250, 400} with indices {0, 2} skip 0 bytes, read entry 0, then skip 250 -
                // 100 = 150 bytes to reach entry 2.
                int target = idx == 0 ? 0 : entryOffsets[idx - 1];
                is.skip(target - prevEnd);
                Object[] parts = readEntryData(is);
                fighterClips[slot] = (byte[][]) parts[0];
                fighterFrames[slot] = (byte[][]) parts[1];
                fighterMotions[slot] = (byte[][][]) parts[2];
                prevEnd = entryOffsets[idx];
            }
            is.close();
        } catch (Exception e) {}
        entryNames = null;
        entryOffsets = null;
    }

    /**
     * Same selective, forward-only read as loadFighters, applied to the sprite pack.
     */
    static void loadSprites(String[] ss) {
        DataInputStream is = ImageRenderer.openPakStream("/data/sprite.pak");
        try {
            readHeader(is);
            if (spriteClips == null) {
                int count = maxIndex(entryNames);
                spriteClips = new byte[count][][];
                spriteFrames = new byte[count][][];
                spriteMotions = new byte[count][][][];
            }
            int[] indices = matchIndices(entryNames, ss);
            int prevEnd = 0;
            for (int k = 0; k < indices.length; k++) {
                int idx = indices[k];
                int slot = Integer.parseInt(entryNames[idx]);
                int target = idx == 0 ? 0 : entryOffsets[idx - 1];
                is.skip(target - prevEnd);
                Object[] parts = readEntryData(is);
                spriteClips[slot] = (byte[][]) parts[0];
                spriteFrames[slot] = (byte[][]) parts[1];
                spriteMotions[slot] = (byte[][][]) parts[2];
                prevEnd = entryOffsets[idx];
            }
            is.close();
        } catch (Exception e) {}
        entryNames = null;
        entryOffsets = null;
    }

    /**
     * Reads every entry back to back with no skipping, so the entries must be stored contiguously
     * in header order; entryOffsets is not consulted.
     */
    static void loadEffects() {
        DataInputStream is = ImageRenderer.openPakStream("/data/effect.pak");
        try {
            readHeader(is);
            if (effectClips == null) {
                int count = maxIndex(entryNames);
                effectClips = new byte[count][][];
                effectFrames = new byte[count][][];
                effectMotions = new byte[count][][][];
            }
            for (int i = 0; i < entryNames.length; i++) {
                Object[] parts = readEntryData(is);
                int slot = Integer.parseInt(entryNames[i]);
                effectClips[slot] = (byte[][]) parts[0];
                effectFrames[slot] = (byte[][]) parts[1];
                effectMotions[slot] = (byte[][][]) parts[2];
            }
            is.close();
        } catch (Exception e) {}
        entryNames = null;
        entryOffsets = null;
    }

    /**
     * Same selective read as loadFighters, for the head pack.
     */
    static void loadHeads(String[] ss) {
        DataInputStream is = ImageRenderer.openPakStream("/data/head.pak");
        try {
            readHeader(is);
            if (headClips == null) {
                int count = maxIndex(entryNames);
                headClips = new byte[count][][];
                headFrames = new byte[count][][];
                headMotions = new byte[count][][][];
            }
            int[] indices = matchIndices(entryNames, ss);
            int prevEnd = 0;
            for (int k = 0; k < indices.length; k++) {
                int idx = indices[k];
                int slot = Integer.parseInt(entryNames[idx]);
                int target = idx == 0 ? 0 : entryOffsets[idx - 1];
                is.skip(target - prevEnd);
                Object[] parts = readEntryData(is);
                headClips[slot] = (byte[][]) parts[0];
                headFrames[slot] = (byte[][]) parts[1];
                headMotions[slot] = (byte[][][]) parts[2];
                prevEnd = entryOffsets[idx];
            }
            is.close();
        } catch (Exception e) {}
        entryNames = null;
        entryOffsets = null;
    }

    /**
     * Walks the database entries in header order. Each named reader must consume exactly its own
     * section, because the next reader starts where the previous one stops.
     */
    static void loadDatabase() {
        DataInputStream is = ImageRenderer.openPakStream("/data/db.pak");
        try {
            readHeader(is);
            // The three role talent tables are allocated before the walk, so the role readers can
            // fill indices 0 to 2 in whatever order the header lists them.
            GameMain.roleTalents = new byte[3][][];
            for (int i = 0; i < entryNames.length; i++) {
                if (entryNames[i].equals("talant"))
                    GameMain.loadTalents(is);
                else if (entryNames[i].equals("role1Talant"))
                    GameMain.loadRoleTalents(is, 0);
                else if (entryNames[i].equals("ahievement"))
                    GameMain.loadAchievements(is);
                else if (entryNames[i].equals("role2Talant"))
                    GameMain.loadRoleTalents(is, 1);
                else if (entryNames[i].equals("role3Talant"))
                    GameMain.loadRoleTalents(is, 2);
                else if (entryNames[i].equals("equip"))
                    GameMain.loadEquipments(is);
                else if (entryNames[i].equals("consumable"))
                    GameMain.loadItems(is);
                else if (entryNames[i].equals("fighter"))
                    GameMain.loadFighters(is);
                else if (entryNames[i].equals("formula"))
                    GameMain.loadFormulas(is);
                else if (entryNames[i].equals("other"))
                    GameMain.loadOtherItems(is);
                else if (entryNames[i].equals("crude"))
                    GameMain.loadCrudeItems(is);
                else if (entryNames[i].equals("roleEquipType"))
                    GameMain.loadRoleEquipTypes(is);
                else if (entryNames[i].equals("task"))
                    TaskLog.loadTasks(is);
                else {
                    // An unrecognized entry is skipped by its size, which is the gap between its
                    // end offset and the previous one.
                    int start = i == 0 ? 0 : entryOffsets[i - 1];
                    is.skip(entryOffsets[i] - start);
                }
            }
            is.close();
        } catch (Exception e) {}
        entryNames = null;
        entryOffsets = null;
    }

    /**
     * Returns the entry count. If the first short, read as a char, is not 'A', it returns -1 and
     * leaves both fields untouched.
     */
    public static int readHeader(DataInputStream is) throws Exception {
        if ((char) is.readShort() != 'A') {
            System.out.println("file format error");
            return -1;
        }
        // Names come first, each a one-byte unsigned length from read() followed by that many
        // UTF-8 bytes; all the four-byte offsets follow. A negative count makes the allocation
        // throw.
        short count = is.readShort();
        entryNames = new String[count];
        entryOffsets = new int[count];
        for (int i = 0; i < count; i++) {
            byte[] nameBytes = new byte[is.read()];
            is.readFully(nameBytes);
            entryNames[i] = new String(nameBytes, "UTF-8");
        }
        for (int i = 0; i < count; i++)
            entryOffsets[i] = is.readInt();
        return count;
    }

    /**
     * Returns one more than the largest numeric name, and at least 1; for example, names {"0",
     * "3", "7"} give 8. A non-numeric name throws NumberFormatException.
     */
    static int maxIndex(String[] names) {
        int max = 0;
        for (int k = 0; k < names.length; k++) {
            int value = Integer.parseInt(names[k]);
            if (value > max)
                max = value;
        }
        return max + 1;
    }

    /**
     * Returns the header indices of every name numerically equal to a wanted id, sorted ascending.
     * Because names compare as integers, "07" matches "7", and a repeated name or wanted id yields
     * repeated indices.
     */
    static int[] matchIndices(String[] names, String[] wanted) {
        Vector matches = new Vector();
        for (int i = 0; i < wanted.length; i++)
            for (int k = 0; k < names.length; k++)
                if (Integer.parseInt(names[k]) == Integer.parseInt(wanted[i]))
                    matches.addElement("" + k);
        int[] result = new int[matches.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = Integer.parseInt(matches.elementAt(i).toString());
        Object unused = null;
        // Exchange sort using an XOR swap; i and m are always different positions, so the swap
        // never zeroes a value. For example, {5, 1, 3} becomes {1, 5, 3}, then {1, 3, 5}.
        for (int i = 0; i < result.length; i++)
            for (int m = i + 1; m < result.length; m++)
                if (result[i] > result[m]) {
                    result[i] ^= result[m];
                    result[m] = result[i] ^ result[m];
                    result[i] ^= result[m];
                }
        return result;
    }

    /**
     * function name : public static int seekEntry(DataInputStream is, String
     * name) description : 在流中寻找项目 parameter : is 输入流 name 寻找的项目 result : -1
     * 未找到 other 项目大小（流的pointer指向所寻找项）
     */
    public static int seekEntry(DataInputStream is, String name) {
        try {
            readHeader(is);
            int index = -1;
            for (int k = 0; k < entryNames.length; k++) {
                if (entryNames[k].equals(name)) {
                    index = k;
                    break;
                }
            }
            if (index == -1) {
                return -1;
            } else {
                // The skip counts from the end of the header that readHeader just consumed, so the
                // stream must be at the pack's start when called. Unlike the loaders, this method
                // leaves the header fields set. For example, offsets {100, 250} with the second
                // name skip 100 bytes and return 150.
                int start = index == 0 ? 0 : entryOffsets[index - 1];
                int size = entryOffsets[index] - start;
                is.skip(start);
                return size;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * function name : public static Object[] readEntryData(DataInputStream is)
     * description : 项目数据读取 parameter : is 输入流 result : Object[0] clips[][4] 切片数据
     * Object[1] frames[][] 帧数据 Object[2] motions[16][][7] 活动数据 Object[3] clips[][4] 附加切片数据
     */
    public static Object[] readEntryData(DataInputStream is) throws Exception {
        // Each of count sections starts with a two-byte char tag. Sections may come in any order,
        // a repeated tag replaces the earlier result, and the parts for absent tags stay null; a
        // count of zero or less returns four nulls.
        byte count = is.readByte();
        Object[] parts = new Object[4];
        for (int i = 0; i < count; i++)
            switch (is.readChar()) {
                case 'c':
                    parts[0] = readClipData(is);
                    break;
                case 'f':
                    parts[1] = readFrameData(is);
                    break;
                case 'm':
                    parts[2] = readMotionData(is);
                    break;
                case 'o':
                    parts[3] = readClipData(is);
                    break;
                default:
                    break;
            }

        return parts;
    }

    /**
     * Reads a short count, then four bytes per clip. On a read error it prints the trace and
     * returns what it has: null if the count or the allocation failed, otherwise an array whose
     * unread rows are still zero.
     */
    static byte[][] readClipData(DataInputStream is) {
        byte[][] clips = null;
        int i = 0;
        try {
            short count = is.readShort();
            clips = new byte[count][4];
            for (int k = 0; k < count; k++)
                for (int c = 0; c < 4; c++)
                    clips[k][c] = is.readByte();

            return clips;
        } catch (Exception e) {
            System.out.println("read ClipData error!");
            e.printStackTrace();
        }
        return clips;
    }

    static byte[][] readFrameData(DataInputStream is) {
        byte[][] frames = null;
        try {
            byte count = is.readByte();
            frames = new byte[count][];
            for (int i = 0; i < count; i++) {
                // A frame's stored byte b gives (b - 4) * 5 + 4 bytes to read, so b = 6 gives 14
                // and b = 4 gives 4. A b below 4 makes the length negative; the allocation then
                // throws and the frames read so far are returned.
                int length = (is.readByte() - 4) * 5 + 4;
                frames[i] = new byte[length];
                for (int k = 0; k < length; k++)
                    frames[i][k] = is.readByte();

            }

            return frames;
        } catch (Exception e) {
            System.out.println("read frameData error!");
            e.printStackTrace();
        }
        return frames;
    }

    static byte[][][] readMotionData(DataInputStream is) {
        byte[][][] motions = null;
        int i = 0;
        try {
            byte count = is.readByte();
            // There are always sixteen motion slots, and each record names its own slot. Slots
            // without a record stay null, and a slot outside 0 to 15 throws, which returns the
            // slots filled so far.
            motions = new byte[16][][];
            for (int k = 0; k < count; k++) {
                byte slot = is.readByte();
                byte frameCount = is.readByte();
                // Each motion is frameCount rows of seven bytes.
                motions[slot] = new byte[frameCount][7];
                for (int f = 0; f < frameCount; f++)
                    for (int c = 0; c < 7; c++)
                        motions[slot][f][c] = is.readByte();

            }

            return motions;
        } catch (Exception e) {
            System.out.println("read motionData error!");
            e.printStackTrace();
        }
        return motions;
    }

    /**
     * function name static short[][] loadShortGridSection(String sFile, String sEntry)
     * description 向量排布装入 return 短整型二维向量
     */
    static short[][] loadShortGridSection(String sFile, String sEntry) {
        short[][] grid = null;
        DataInputStream is = ImageRenderer.openPakStream(sFile);
        if (is == null) {
            return null;
        } else {
            // Returns null when the pack cannot be opened or has no entry of that name. Otherwise
            // the stream sits at the entry, which holds a short row count and then, for each row,
            // a byte column count followed by that many shorts.
            if (seekEntry(is, sEntry) == -1) {
                ImageRenderer.close(is);
                return null;
            }
            try {
                short rows = is.readShort();
                grid = new short[rows][];
                for (int i = 0; i < rows; i++) {
                    byte cols = is.readByte();
                    grid[i] = new short[cols];
                    for (int k = 0; k < cols; k++)
                        grid[i][k] = is.readShort();

                }

                is.close();
            } catch (Exception e) {
                // After a read error the partly built grid is returned, with its later rows still
                // null.
                e.printStackTrace();
            }
        }
        return grid;
    }

    static short[][] loadShortGrid(String file) {
        DataInputStream is = ImageRenderer.openPakStream(file);
        try {
            if (is == null) {
                return null;
            }
            // The whole file is one grid: a byte row count, a byte column count, then rows times
            // columns shorts, row by row. For example, 2 rows of 3 take 2 + 12 = 14 bytes.
            byte rows = is.readByte();
            byte cols = is.readByte();
            short[][] grid = new short[rows][cols];
            for (int i = 0; i < rows; i++)
                for (int k = 0; k < cols; k++)
                    grid[i][k] = is.readShort();

            is.close();
            return grid;
        } catch (IOException e) {
            return null;
        }
    }
}
