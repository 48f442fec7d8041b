/*
 * Stores the game in one RMS record store. open pads the store with empty records so every fixed
 * record id exists. animateSlot serializes the whole game into a slot record. load with full false
 * reads only the header used for slot lists, and with full true it restores the game in the same
 * field order. Length-prefixed helpers write short counts, with -1 standing for null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class SaveManager {
    static int archiveCount = 2;
    /**
     * Per-slot header: four timestamp bytes (month, day, hour, minute) plus the leader's level,
     * face and name.
     */
    static byte[][] archiveData = new byte[2][4];
    static byte[][] archiveLevels = new byte[2][1];
    static byte[][] archiveTypes = new byte[2][1];
    static String[] archiveNames = new String[2];

    static final String STORE = "jxsave";
    // record 1 = system (sms counts, volume), record 2 + slot = a saved game

    static void prepare() {
        try {
            open().closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record ids start at 1, so archiveCount 2 needs 3 records. The caller must close the returned
     * store.
     */
    static RecordStore open() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(STORE, true);
        while (rs.getNumRecords() < 1 + archiveCount) {
            rs.addRecord(null, 0, 0);
        }
        return rs;
    }

    static DataInputStream read(int id) throws Exception {
        RecordStore rs = open();
        byte[] b = rs.getRecord(id);
        rs.closeRecordStore();
        // An empty record reads as null, so a slot that was never saved looks missing.
        return b == null || b.length == 0 ? null : new DataInputStream(new ByteArrayInputStream(b));
    }

    static void write(int id, ByteArrayOutputStream bytes) throws Exception {
        RecordStore rs = open();
        try {
            byte[] b = bytes.toByteArray();
            rs.setRecord(id, b, 0, b.length);
        } finally {
            // The store is closed even when setRecord fails.
            rs.closeRecordStore();
        }
    }

    static void load(int slot, boolean full) {
        try {
            DataInputStream in = read(2 + slot);
            if (in == null) {
                // An empty slot gets a zero timestamp and no name.
                archiveData[slot] = new byte[4];
                archiveNames[slot] = null;
                return;
            }
            // Reads the header in the order animateSlot writes it. The face byte goes into
            // archiveTypes.
            in.readFully(archiveData[slot]);
            archiveLevels[slot][0] = in.readByte();
            archiveTypes[slot][0] = in.readByte();
            archiveNames[slot] = in.readUTF();
            if (!full) {
                return;
            }
            GameMain.stageId = in.readByte();
            GameMain.setTarget(in.readShort(), in.readShort(), in.readShort(), in.readBoolean());
            GameMain.activeRoleIndices = readShorts(in);
            // Starts from an empty roster, and each saved role is recreated at its own index.
            GameMain.initRoles(new String[0], new short[0]);
            int n = in.readByte();
            for (int i = 0; i < n; i++) {
                if (!in.readBoolean()) {
                    continue;
                }
                String name = in.readUTF();
                byte level = in.readByte();
                GameMain.createRole(i, new byte[]{(byte) i, 100, level}, name);
                BattleUnit u = GameMain.roles[i];
                u.exp = in.readInt();
                u.talentPoints = in.readShort();
                u.attackGrowth = in.readShort();
                u.defenseGrowth = in.readShort();
                for (int r = 0; r < u.skillLevels.length; r++) {
                    u.skillLevels[r] = readBytes(in);
                }
                u.equipment = readRows(in);
                u.skills = readRows(in);
                // Runs after talents and equipment are restored. The saved hp and mp are assigned
                // next so they replace the full heal from creation and are not clamped against
                // stale maxima.
                u.recalcStats();
                u.hp = in.readInt();
                u.mp = in.readShort();
            }
            GameMain.money = in.readInt();
            readVector(in, GameMain.bagItems);
            readVector(in, TaskLog.tasks);
            TaskLog.counters = new int[in.readShort()];
            for (int i = 0; i < TaskLog.counters.length; i++) {
                TaskLog.counters[i] = in.readInt();
            }
            Config.switches = readBytes(in);
            Config.tempValue = in.readInt();
            GameMain.achievementFlags = readBytes(in);
            GameMain.score = in.readShort();
            GameMain.hasWonBattle = in.readBoolean();
            GameMain.killCount = in.readShort();
            GameMain.itemsUsed = in.readShort();
            TileMap.musicTrack = in.readInt();
            GameMain.mounted = in.readBoolean();
            // Arguments follow the write order of the return fields in animateSlot.
            GameMain.setReturnPoint(in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readBoolean(), in.readShort());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void finishLoading() {
        try {
            DataInputStream in = read(1);
            if (in != null) {
                byte[] counts = readBytes(in);
                // Copies only as many counts as both arrays hold.
                System.arraycopy(counts, 0, SmsPayment.sentCounts, 0, Math.min(counts.length, SmsPayment.sentCounts.length));
                int volume = in.readInt();
                // The saved volume is applied only when the current volume is not 0. setVolume
                // also writes the system record back.
                if (SoundPlayer.volume != 0) {
                    SoundPlayer.setVolume(volume);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void animateSlot(int slot, int tick) {
        // Only tick 10 saves, so calling this every frame of a slot animation writes once.
        if (tick != 10) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Calendar c = Calendar.getInstance();
            // Calendar months are zero-based, so 1 is added.
            out.writeByte(c.get(Calendar.MONTH) + 1);
            out.writeByte(c.get(Calendar.DAY_OF_MONTH));
            out.writeByte(c.get(Calendar.HOUR_OF_DAY));
            out.writeByte(c.get(Calendar.MINUTE));
            // The header describes the first active role.
            BattleUnit leader = GameMain.roles[GameMain.activeRoleIndices[0]];
            out.writeByte(leader.level);
            out.writeByte(leader.face);
            out.writeUTF(leader.name);
            Walker p = GameMain.npcs[GameMain.playerIndex];
            out.writeByte(GameMain.stageId);
            out.writeShort(p.posX);
            out.writeShort(p.posY);
            out.writeShort(p.currentDir);
            out.writeBoolean(p.visible);
            writeShorts(out, GameMain.activeRoleIndices);
            // The role count and a presence flag per role let empty role entries round-trip.
            out.writeByte(GameMain.roles.length);
            for (int i = 0; i < GameMain.roles.length; i++) {
                BattleUnit u = GameMain.roles[i];
                out.writeBoolean(u != null);
                if (u == null) {
                    continue;
                }
                out.writeUTF(u.name);
                out.writeByte(u.level);
                out.writeInt(u.exp);
                out.writeShort(u.talentPoints);
                out.writeShort(u.attackGrowth);
                out.writeShort(u.defenseGrowth);
                for (int r = 0; r < u.skillLevels.length; r++) {
                    writeBytes(out, u.skillLevels[r]);
                }
                writeRows(out, u.equipment);
                writeRows(out, u.skills);
                out.writeInt(u.hp);
                out.writeShort(u.mp);
            }
            out.writeInt(GameMain.money);
            writeVector(out, GameMain.bagItems);
            writeVector(out, TaskLog.tasks);
            out.writeShort(TaskLog.counters.length);
            for (int i = 0; i < TaskLog.counters.length; i++) {
                out.writeInt(TaskLog.counters[i]);
            }
            writeBytes(out, Config.switches);
            out.writeInt(Config.tempValue);
            writeBytes(out, GameMain.achievementFlags);
            out.writeShort(GameMain.score);
            out.writeBoolean(GameMain.hasWonBattle);
            out.writeShort(GameMain.killCount);
            out.writeShort(GameMain.itemsUsed);
            out.writeInt(TileMap.musicTrack);
            out.writeBoolean(GameMain.mounted);
            out.writeShort(GameMain.returnX);
            out.writeShort(GameMain.returnY);
            out.writeShort(GameMain.returnDir);
            out.writeShort(GameMain.returnPlayerIndex);
            out.writeBoolean(GameMain.returnMounted);
            out.writeShort(GameMain.returnStageId);
            write(2 + slot, bytes);
        } catch (Exception e) {
            e.printStackTrace();
            MainCanvas.showMessages(new String[] { "存档失败" });
        }
        // Rereads the slot header so the slot list shows the new save. This also runs after a
        // failed write.
        load(slot, false);
    }

    static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeBytes(out, SmsPayment.sentCounts);
            out.writeInt(SoundPlayer.volume);
            write(1, bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void writeBytes(DataOutputStream out, byte[] a) throws IOException {
        out.writeShort(a.length);
        out.write(a);
    }

    static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] a = new byte[in.readShort()];
        in.readFully(a);
        return a;
    }

    static void writeShorts(DataOutputStream out, short[] a) throws IOException {
        // -1 marks null, which keeps it distinct from an empty array.
        out.writeShort(a == null ? -1 : a.length);
        for (int i = 0; a != null && i < a.length; i++) {
            out.writeShort(a[i]);
        }
    }

    static short[] readShorts(DataInputStream in) throws IOException {
        int n = in.readShort();
        if (n < 0) {
            return null;
        }
        short[] a = new short[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    static void writeRows(DataOutputStream out, short[][] rows) throws IOException {
        out.writeShort(rows == null ? -1 : rows.length);
        for (int i = 0; rows != null && i < rows.length; i++) {
            writeShorts(out, rows[i]);
        }
    }

    static short[][] readRows(DataInputStream in) throws IOException {
        int n = in.readShort();
        if (n < 0) {
            return null;
        }
        short[][] rows = new short[n][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = readShorts(in);
        }
        return rows;
    }

    static void writeVector(DataOutputStream out, Vector v) throws IOException {
        out.writeShort(v.size());
        for (int i = 0; i < v.size(); i++) {
            writeShorts(out, (short[]) v.elementAt(i));
        }
    }

    static void readVector(DataInputStream in, Vector v) throws IOException {
        // Clears the vector before reading, so its old contents do not survive a load.
        v.removeAllElements();
        for (int n = in.readShort(); n > 0; n--) {
            v.addElement(readShorts(in));
        }
    }
}
