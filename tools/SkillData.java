import java.io.*;

/** Writes /data/skill.dat (RESOURCES §2.3): 3 plain skills, no action rows; the string pool holds names and texts. */
public class SkillData {
    static void write(File resDir) throws IOException {
        String[] pool = {"普通攻击", "对单个敌人造成伤害", "破风斩", "对全体敌人造成伤害", "疗伤术", "恢复单个队友的体力"};
        // name, desc, typeId, rarity, slot, bonus, power, price, level, element, cooldown, range, target, icon(MP), flags, effect, stackLimit
        int[][] sk = {
            {P(0), P(1), 0, 0, 0, 0, 100, 0, 0, 0, 0, 4, 0, 0, 0, 0, 10},
            {P(2), P(3), 1, 0, 0, 0, 80, 5, 0, 0, 0, 6, 0, 10, 5, 1, 10},
            {P(4), P(5), 3, 0, 0, 0, 30, 20, 0, 0, 0, 1, 0, 8, 3, 1, 10}};
        File f = new File(resDir, "data/skill.dat");
        f.getParentFile().mkdirs();
        DataOutputStream o = new DataOutputStream(new FileOutputStream(f));
        o.writeShort(sk.length);
        for (int[] s : sk) {
            o.writeShort(s.length);
            for (int v : s) o.writeShort(v);
            o.writeShort(0);
        }
        o.writeShort(pool.length);
        for (String s : pool) o.writeUTF(s);
        o.writeShort(0);
        o.writeShort(0);
        o.close();
    }

    static int P(int i) { return 16384 + i; }
}
