import java.io.*;

/**
 * Writes /data/skill.dat. Each skill: 17 raw references (ItemData.load order), then action rows
 * {op, frame, arg} run by BattleUnit.update when actionFrame == frame: POSE (arg = pose), HIT (damage or heal every
 * target), STATUS (apply status `statusType` to every target), END (end the turn).
 */
public class SkillData {
    static final int POSE = 0, HIT = 1, STATUS = 2, END = 3;

    static void write(File resDir) throws IOException {
        // Entry i of this pool is referenced as P(i), using the same 16384 offset as the script
        // pools.
        String[] pool = {"攻击", "对单个敌人造成伤害", "破风斩", "对全体敌人造成伤害", "疗伤术", "恢复单个队友的体力",
                "毒针", "造成伤害并使敌人中毒", "用药", "使用物品"};
        // name, desc, typeId, statusChance %, statusRounds, statusValue, power %, flatValue, level, restoreKind,
        // cooldown, targetMode, statusType, mpCost, powerPerLevel, mpCostPerLevel, stackLimit
        int[][] sk = {
            {P(0), P(1), 1, 0, 0, 0, 100, 0, 0, 0, 0, 4, 0, 0, 0, 0, 10},
            {P(2), P(3), 2, 0, 0, 0, 80, 5, 0, 0, 0, 6, 0, 10, 5, 1, 10},
            {P(4), P(5), 3, 0, 0, 0, 30, 20, 0, 0, 0, 1, 0, 8, 3, 1, 10},
            {P(6), P(7), 1, 100, 3, 8, 60, 0, 0, 0, 0, 4, 2, 6, 5, 1, 10},
            {P(8), P(9), 3, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 10}};
        // rows[i] belongs to sk[i]. HIT, STATUS and END rows carry no arg, so row lengths differ,
        // and each row's length is written ahead of it.
        int[][][] rows = {
            {{POSE, 0, 1}, {HIT, 6}, {END, 14}},
            {{POSE, 0, 2}, {HIT, 8}, {END, 18}},
            {{POSE, 0, 2}, {HIT, 8}, {END, 16}},
            {{POSE, 0, 1}, {HIT, 6}, {STATUS, 7}, {END, 14}},
            {{POSE, 0, 2}, {HIT, 4}, {END, 12}}};
        File f = new File(resDir, "data/skill.dat");
        f.getParentFile().mkdirs();
        DataOutputStream o = new DataOutputStream(new FileOutputStream(f));
        o.writeShort(sk.length);
        for (int i = 0; i < sk.length; i++) {
            // This writes the count of 17 ahead of the references, so the reader takes its length
            // from the file.
            o.writeShort(sk[i].length);
            for (int v : sk[i]) o.writeShort(v);
            o.writeShort(rows[i].length);
            for (int[] r : rows[i]) {
                o.writeShort(r.length);
                for (int v : r) o.writeShort(v);
            }
        }
        o.writeShort(pool.length);
        for (String s : pool) o.writeUTF(s);
        // These are empty number and array pools, written so the file ends in the same three-pool
        // layout as the script files.
        o.writeShort(0);
        o.writeShort(0);
        o.close();
    }

    static int P(int i) { return 16384 + i; }
}
