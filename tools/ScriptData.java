import java.io.*;
import java.util.*;

/**
 * Writes the script files /data/global.dat and /data/stage&lt;N&gt;.dat (N = 1, 2, 44), read by EventSystem.read:
 * s16 events; events x { s16 trigger (0 set-up, 1 stage entry, 2 FIRE facing NPC param); s16 param;
 *   s16 rows; rows x { s16 L; s16 op; (L-1) x s16 reference } }
 * s16 nStr; nStr x UTF  |  s16 nInt; nInt x s32  |  s16 nArr; nArr x { s16 L; L x s16 }
 * Ops (ids below, one case each in ScriptRunner.step). A reference (Config.getInt, getString, getShorts) is a literal
 * in -16384..16383, 16384+i for entry i of the pool its reader takes (strings, numbers or arrays), or 0x8000|i for
 * switch i (0xBFFF: the last option's answer).
 */
public class ScriptData {
    /**
     * These numbers are the op field of the file, so each must keep matching its case in
     * ScriptRunner.step.
     */
    static final int END = 0, IFNE = 1, SET = 2, RESET_BATTLE = 3, INIT_ROLES = 4, LOAD_CONFIG = 5, LOAD_NPCS = 6,
            HEADS = 7, TITLE = 8, MESSAGES = 9, MENU = 10, OPTIONS = 11, ITEM = 12, MONEY = 13, RECORD = 14, TASK = 15,
            SHOP = 16, ENEMY = 17, BATTLE = 18, WALK = 19, WARP = 20, TUTORIAL = 21, MUSIC = 22, ENDING = 23, PAY = 24;
    /**
     * TEMP equals sw(0x3FFF), the last option's answer. NULL is a jump target that is patched once
     * the target row is known.
     */
    static final short TEMP = (short) 0xBFFF, NULL = -1;

    List<String> strs = new ArrayList<String>();
    List<Integer> ints = new ArrayList<Integer>();
    List<short[]> arrs = new ArrayList<short[]>();
    List<short[]> heads = new ArrayList<short[]>();
    List<List<short[]>> events = new ArrayList<List<short[]>>();
    List<short[]> rows;

    /**
     * Strings are deduplicated, so equal texts share one reference. A pool holds at most 16384
     * entries: 16384 + 16384 casts to 0x8000, which reads as switch 0.
     */
    short s(String v) {
        if (!strs.contains(v)) strs.add(v);
        return (short) (16384 + strs.indexOf(v));
    }

    short n(int v) {
        // Values in the literal range go inline: n(100) gives 100. n(20000) adds a pool entry, and
        // equal numbers are not merged.
        if (v >= -16384 && v <= 16383) return (short) v;
        ints.add(v);
        return (short) (16384 + ints.size() - 1);
    }

    short a(int... v) {
        short[] r = new short[v.length];
        // Each value is cast to short, so anything outside -32768..32767 wraps.
        for (int i = 0; i < v.length; i++) r[i] = (short) v[i];
        arrs.add(r);
        return (short) (16384 + arrs.size() - 1);
    }

    static short sw(int i) {
        // i must stay below 0x8000 or its high bits are lost; sw(23) gives 0x8017.
        return (short) (0x8000 | i);
    }

    void event(int trigger, int param) {
        heads.add(new short[] {(short) trigger, (short) param});
        // Later op calls add to this event. An op before the first event throws
        // NullPointerException because rows is still null.
        events.add(rows = new ArrayList<short[]>());
    }

    /** Adds a row; returns its index (for jumps). */
    int op(int op, short... args) {
        // The row is {op, args...}, so the L written by save is args + 1.
        short[] r = new short[args.length + 1];
        r[0] = (short) op;
        System.arraycopy(args, 0, r, 1, args.length);
        rows.add(r);
        return rows.size() - 1;
    }

    int here() {
        // This is the index the next op will get. Arguments are evaluated before op adds its row,
        // so inside op(...) it is that row's own index.
        return rows.size();
    }

    /** One NPC record for GameMain.loadNpcs: label, visible, mode, passThrough, showShadow, {sprite, x, yFeet, w, h, dir}. */
    short[] npc(String label, int sprite, int x, int yFeet, int dir) {
        // Exactly 6 shorts, because setup copies 6 per NPC.
        return new short[] {s(label), 1, 0, 0, 1, a(sprite, x, yFeet, 16, 16, dir)};
    }

    /**
     * This creates two events, set-up (0) and stage entry (1). Ops called after it go to the entry
     * event, such as HEADS below.
     */
    void setup(String title, int stage, short spawnIds, String spawnNames, int level, short[]... npcs) {
        event(0, 0);
        op(LOAD_CONFIG, n(stage), s(title), s("" + stage), s("" + stage), n(0), n(level), spawnIds, s(spawnNames));
        short[] all = new short[npcs.length * 6];
        for (int i = 0; i < npcs.length; i++) System.arraycopy(npcs[i], 0, all, i * 6, 6);
        op(LOAD_NPCS, all);
        // Stage 44 gets track 4; other stages get stage + 1, so 1 gives 2 and 2 gives 3.
        op(MUSIC, n(stage == 44 ? 4 : stage + 1));
        event(1, 0);
        op(TITLE, n(1));
    }

    /** FIRE at npc: ask, and on the first answer go to the stage at (x, yFeet) facing dir. */
    void warpEvent(int npc, String question, int stage, int x, int yFeet, int dir) {
        event(2, npc);
        op(OPTIONS, s(question), s("前往,留下"), n(1));
        // here() is this IFNE's own index, so +2 is the row after WARP: any answer but 0 skips the
        // warp.
        op(IFNE, TEMP, n(0), n(here() + 2));
        op(WARP, n(stage), n(x), n(yFeet), n(dir));
    }

    void save(File f) throws IOException {
        DataOutputStream o = new DataOutputStream(new FileOutputStream(f));
        // heads and events are parallel lists, so entry e of each belongs to the same event.
        o.writeShort(events.size());
        for (int e = 0; e < events.size(); e++) {
            o.writeShort(heads.get(e)[0]);
            o.writeShort(heads.get(e)[1]);
            writeArrays(o, events.get(e));
        }
        o.writeShort(strs.size());
        // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
        for (String v : strs) o.writeUTF(v);
        o.writeShort(ints.size());
        for (int v : ints) o.writeInt(v);
        writeArrays(o, arrs);
        o.close();
    }

    static void writeArrays(DataOutputStream o, List<short[]> l) throws IOException {
        o.writeShort(l.size());
        for (short[] r : l) {
            o.writeShort(r.length);
            for (short v : r) o.writeShort(v);
        }
    }

    static void write(File resDir) throws IOException {
        File dir = new File(resDir, "data");
        dir.mkdirs();

        // new game: stage 1, 60 ms frames, player walker 0, party {0,1,2}; three roles at level 1; switches 23 and 82 on
        ScriptData g = new ScriptData();
        g.event(0, 0);
        g.op(RESET_BATTLE, g.n(1), g.n(60), g.n(0), g.a(0, 1, 2));
        g.op(INIT_ROLES, g.s("李逍遥,赵灵儿,林月如"), g.a(1, 1, 1));
        g.op(SET, sw(23), g.n(1));
        g.op(SET, sw(82), g.n(1));
        g.save(new File(dir, "global.dat"));

        // 村庄 (walls: border, row 6 x3..7, row 18 x12..16); player at (160,200) facing the village head above
        ScriptData s = new ScriptData();
        // Each NPC's position in this list is the param of its trigger-2 events: 0 is the player,
        // 1 村长 and so on up to 8 仙人.
        s.setup("村庄", 1, s.a(3, 4), "武师,徒弟", 1,
                s.npc("", 0, 160, 200, 0),
                s.npc("村长", 1, 160, 184, 2),
                s.npc("商人", 2, 192, 200, 3),
                s.npc("武师", 3, 176, 232, 0),
                s.npc("小童", 4, 144, 216, 1),
                s.npc("守卫", 5, 160, 264, 0),
                s.npc("老者", 1, 48, 360, 0),
                s.npc("铁匠", 6, 144, 184, 2),
                s.npc("仙人", 7, 176, 184, 2));
        s.op(HEADS, s.s("1,2,3"));
        // 村长: a choice; on yes the herb task, an item, money and an achievement, once (switch 1); then a reminder
        s.event(2, 1);
        // Once switch 1 is set, this jumps straight to the reminder. The target is patched below.
        int asked = s.op(IFNE, sw(1), s.n(0), NULL);
        s.op(MENU, s.n(1), s.n(0), s.n(0), s.s("村长"), s.s("年轻人，能替我到野外采三株草药吗？"));
        s.op(OPTIONS, s.s("帮助村长？"), s.s("愿意,不愿意"), s.n(0));
        int no = s.op(IFNE, TEMP, s.n(0), NULL);
        s.op(TASK, s.n(0));
        s.op(ITEM, s.n(0), s.n(0), s.n(2));
        s.op(MONEY, s.n(100));
        s.op(RECORD, s.n(0));
        s.op(SET, sw(1), s.n(1));
        // Stops here so the refusal message is not shown after a yes.
        s.op(END);
        // Index 3 is the jump target, since the row is {op, value, compared, target}.
        s.rows.get(no)[3] = (short) s.here();
        s.op(MESSAGES, s.s("村长：唉，那就算了。"));
        s.op(END);
        s.rows.get(asked)[3] = (short) s.here();
        s.op(MESSAGES, s.s("村长：草药长在野外，小心野狼。"));
        // 商人: the shop (consumables 0..3, full price)
        s.event(2, 2);
        s.op(MENU, s.n(2), s.n(1), s.n(0), s.s("商人"), s.s("客官，看看我的货吧。"));
        s.op(SHOP, s.n(0), s.a(0, 1, 2, 3), s.n(100));
        // 武师: a scripted battle against fighter types 3 and 4 (loaded as the stage's enemy set), then a word
        s.event(2, 3);
        s.op(MENU, s.n(3), s.n(1), s.n(0), s.s("武师"), s.s("来切磋一下吧！"));
        s.op(ENEMY, s.n(3), s.n(100), s.n(1), s.s("武师"));
        s.op(ENEMY, s.n(4), s.n(100), s.n(1), s.s("徒弟"));
        s.op(BATTLE, s.n(0), s.n(0));
        s.op(MESSAGES, s.s("武师：好身手！"));
        // 小童: walks four tiles down and two left, then speaks
        s.event(2, 4);
        s.op(MESSAGES, s.s("小童：跟我来！"));
        // From (144,216), 280 is 64 px (four 16-px tiles) down and 112 is 32 px (two tiles) left.
        s.op(WALK, s.n(4), s.a(144, 280, 112, 280));
        s.op(MESSAGES, s.s("小童：就是这里。"));
        // 守卫: to the wilds
        s.warpEvent(5, "出村去野外？", 2, 160, 200, 0);
        // 老者: the talent tutorial
        s.event(2, 6);
        s.op(MESSAGES, s.s("老者：让我教你修炼天赋。"));
        s.op(TUTORIAL, s.n(0));
        // 铁匠 (left of 村长): the equipment shop, every piece at full price
        s.event(2, 7);
        s.op(MESSAGES, s.s("铁匠：上好的兵器和护具，看看吧。"));
        s.op(SHOP, s.n(1), s.a(0, 1, 2, 3, 4, 5, 6), s.n(100));
        // 仙人 (right of 村长): offers activation, pay point 0
        s.event(2, 8);
        s.op(MESSAGES, s.s("仙人：激活正版游戏，即可开启商城的全部功能。"));
        s.op(PAY, s.n(0));
        s.save(new File(dir, "stage1.dat"));

        // 野外: wandering enemies (bomb.pak "02"), types 3..5, level 2; a guard back to the village, herbs
        s = new ScriptData();
        s.setup("野外", 2, s.a(3, 4, 5), "野狼,山贼,毒蛇", 2,
                s.npc("", 0, 160, 200, 0),
                s.npc("守卫", 5, 160, 40, 2),
                s.npc("草药", 4, 144, 200, 1));
        s.warpEvent(1, "回村庄？", 1, 160, 248, 0);
        // 草药 left of the entry: one herb (crude item 0) per FIRE
        s.event(2, 2);
        s.op(ITEM, s.n(2), s.n(0), s.n(1));
        s.save(new File(dir, "stage2.dat"));

        // 剑冢 (key 3 enters at (176,320) facing up): a spirit right above ends the journey, or leads back to the village next to 老者
        s = new ScriptData();
        s.setup("剑冢", 44, s.a(5), "剑灵", 3,
                s.npc("", 0, 176, 328, 0),
                s.npc("剑灵", 3, 176, 304, 2));
        s.event(2, 1);
        s.op(OPTIONS, s.s("剑灵：就此结束旅程吗？"), s.s("结束旅程,返回村庄"), s.n(1));
        // Each IFNE skips only the single row after it: answer 0 runs ENDING, and answer 1 runs
        // WARP.
        s.op(IFNE, TEMP, s.n(0), s.n(s.here() + 2));
        s.op(ENDING);
        s.op(IFNE, TEMP, s.n(1), s.n(s.here() + 2));
        // 344 is 16 px above 老者 at (48,360).
        s.op(WARP, s.n(1), s.n(48), s.n(344), s.n(2));
        s.save(new File(dir, "stage44.dat"));
    }
}
