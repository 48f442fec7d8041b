/*
 * Generates the game's resource files under the directory given as the first argument: two text
 * files, pak archives of binary tables, animations and maps, and single-colour PNG images. main
 * sets the static res root first, because every writer ends in file(), which resolves paths
 * against it. Table and animation builders assemble bytes in Buf, collect them in
 * insertion-ordered maps, and hand each map to pak, which writes a name index and cumulative
 * offsets before the data. Once its own files are written, main passes the same directory to
 * SkillData.write and ScriptData.write.
 */
import java.io.*;
import java.util.*;
import java.util.zip.*;

/** Writes every resource under src/main/resources (run: java MakeData src/main/resources). */
public class MakeData {
    static File res;

    /**
     * In-memory big-endian writer with chainable helpers: b writes the low 8 bits of each int (so
     * -1 becomes 0xFF), s writes the low 16 bits (so 0x8000 fits), u uses writeUTF's two-byte
     * length prefix, and c writes a two-byte char.
     */
    static class Buf extends DataOutputStream {
        Buf() { super(new ByteArrayOutputStream()); }
        /**
         * The cast relies on the constructor having installed a ByteArrayOutputStream as out; each
         * call returns a copy of everything written so far.
         */
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
        Buf b(int... v) throws IOException { for (int x : v) writeByte(x); return this; }
        Buf s(int... v) throws IOException { for (int x : v) writeShort(x); return this; }
        Buf u(String... v) throws IOException { for (String x : v) writeUTF(x); return this; }
        Buf c(char t) throws IOException { writeChar(t); return this; }
    }

    public static void main(String[] a) throws IOException {
        // Must be set before any helper runs; with no argument, main throws before anything is
        // written.
        res = new File(a[0]);
        // Two header lines, then one record per line with fields separated by '#'.
        text("payPoint.txt", "payPoint\n计费点\n"
                + "2#TJ00#10660000#10#4#0#激活游戏#激活正版游戏，\n"
                + "2#TJ01#10660000#5#2#1#连升三级#全体队员立即提升三级，\n"
                + "2#TJ02#10660000#6#2#1#金钱礼包#立即获得20000文，\n"
                + "2#TJ03#10660000#4#4#0#神兽#开通神兽功能，\n"
                + "2#TJ04#10660000#40#2#1#天赋礼包#全体队员获得5点天赋点，\n"
                + "2#TJ05#10660000#2#2#1#原地复活#立即复活并获得5000文，\n"
                + "2#TJ06#10660000#8#2#1#秒杀#秒杀全部敌人并获得5000文，\n"
                + "2#TJ07#10660000#0#2#0#双倍经验#开启两倍经验，");
        // Sections open with a "<name" line and close with a "/>" line.
        text("gameInfo.txt", "<help\n"
                + "方向键或2468键行走\n5键或确定键对话、确认\n左软键打开菜单\n*键查看任务\n"
                + "战斗中左右键选择攻击、技能或物品\n角色每2级会获得一个天赋点\n/>\n"
                + "<about\n剑冢传说\n版本 1.0.0\n客服电话 010-00000000\n/>\n"
                + "<game\n武侠世界\n仙剑奇缘\n/>\n"
                + "<dis\n经典武侠角色扮演游戏\n仙侠题材回合制冒险\n/>\n"
                + "<load\n提示：记得经常存档\n提示：金创药可以恢复体力\n提示：天赋点可在菜单中分配\n提示：野外的敌人会追赶你\n/>");
        db();
        file("data/eftGroup.dat", new byte[] {0, 0});
        file("data/Def_Obj.dat", new byte[] {0, 7});
        Map<String, byte[]> m = new LinkedHashMap<String, byte[]>();
        // Keys "0" to "36", each one 48x64 frame shown in 8 motion slots.
        for (int i = 0; i <= 36; i++) m.put("" + i, anim(48, 64, 1, 8, 4));
        pak("data/fighter.pak", m);
        m.clear();
        for (int i = 0; i <= 56; i++) m.put("" + i, anim(16, 24, 1, 6, 4));
        pak("data/sprite.pak", m);
        m.clear();
        // Wrapping both the list and the probe in commas matches whole ids only, so 6 does not
        // match inside 66; ids not listed get a single zero byte, and 66 gets the 78x67 size that
        // PACKS also gives effect image 66.
        for (int i = 0; i <= 69; i++)
            m.put("" + i, ",4,23,24,49,66,69,".indexOf("," + i + ",") < 0 ? new byte[1]
                    : i == 66 ? anim(78, 67, 4, 1, 2) : anim(32, 32, 4, 1, 2));
        pak("data/effect.pak", m);
        m.clear();
        for (int i = 0; i <= 5; i++) m.put("" + i, anim(64, 80, 3, 1, 4));
        pak("data/head.pak", m);
        // Each stage gets a map, a two-byte zero deck entry and a bomb table; bomb keys are
        // zero-padded below 10 ("01", "02", "44") while map and deck keys are not.
        int[] stages = {1, 2, 44};
        Map<String, byte[]> deck = new LinkedHashMap<String, byte[]>(), bomb = new LinkedHashMap<String, byte[]>();
        m.clear();
        for (int st : stages) {
            m.put("" + st, map());
            deck.put("" + st, new byte[2]);
            Buf b = new Buf();
            if (st == 2) {
                int[][] rows = {{2, 48, 64, 1}, {2, 240, 160, 3}, {2, 96, 320, 0}};
                b.s(rows.length);
                // Each row is the byte 4 followed by four shorts, e.g. 2, 48, 64, 1.
                for (int[] r : rows) { b.b(4); b.s(r); }
            } else b.s(0);
            bomb.put((st < 10 ? "0" : "") + st, b.bytes());
        }
        pak("data/map.pak", m);
        pak("data/deck.pak", deck);
        pak("data/bomb.pak", bomb);
        images();
        SkillData.write(res);
        ScriptData.write(res);
    }

    /** Two layers of 20x25 tiles, column-major. Layer 0: label "0" floor (walkable), "1" wall on the border and
     *  two inner rows. Layer 1, the upper layer the map code reads: all tiles empty (-1), no labels. */
    static byte[] map() throws IOException {
        Buf b = new Buf().b(2, 20, 25, 16, 16);
        // The outer loop runs over x, so the tile at (x, y) sits at byte x*25+y; since && binds
        // tighter than ||, the inner walls are row 6 for x 3 to 7 and row 18 for x 12 to 16, e.g.
        // (5,6) is 1 and (8,6) is 0.
        for (int x = 0; x < 20; x++)
            for (int y = 0; y < 25; y++)
                b.b(x == 0 || x == 19 || y == 0 || y == 24 || y == 6 && x >= 3 && x <= 7
                        || y == 18 && x >= 12 && x <= 16 ? 1 : 0);
        // writeBytes stores the low byte of each char, which matches the one-byte length 1 written
        // before it.
        b.s(2).b(1).writeBytes("0");
        b.s(0x8000).b(1).writeBytes("1");
        // Closes layer 0 with a zero short, then repeats the 20x25 and 16x16 dimensions for layer
        // 1.
        b.s(0).b(20, 25, 16, 16);
        for (int i = 0; i < 20 * 25; i++) b.b(-1);
        return b.s(0).bytes();
    }

    /** One clip WxH, n frames of that clip, motion slots 0..slots-1 each stepping through the n frames. */
    static byte[] anim(int w, int h, int n, int slots, int dur) throws IOException {
        Buf b = new Buf().b(3).c('c').s(1).b(0, 0, w, h).c('f').b(n);
        // Width and height are each split into high and low bytes, e.g. 304 is written as 1, 48
        // and 240 as 0, 240.
        for (int f = 0; f < n; f++) b.b(5, w >> 8, w, h >> 8, h, 0, 0, 0, 0, 0);
        b.c('m').b(slots);
        for (int s = 0; s < slots; s++) {
            b.b(s, n);
            // The stored duration is dur shifted left by two, so dur 4 is written as 16.
            for (int f = 0; f < n; f++) b.b(f, dur << 2, 0, 0, 0, 0, 0);
        }
        return b.bytes();
    }

    static void db() throws IOException {
        Map<String, byte[]> m = new LinkedHashMap<String, byte[]>();
        Buf b = new Buf().s(6);
        String[] sk = {"0,1", "0,2", "0,1,2,3", "0", "0,1", "0,3"};
        for (int i = 0; i < 6; i++) {
            // Row i is a byte, a skill list string and four bytes; e.g. i=4 writes 0, "0,1", 4, 1,
            // 8, 2, while rows below 3 end in three zeros.
            b.b(i < 3 ? i : 0).u(sk[i]).b(i, i < 3 ? 0 : i - 3, i < 3 ? 0 : 5 + (i - 3) * 3, i < 3 ? 0 : i - 2);
        }
        m.put("fighter", b.bytes());
        b = new Buf().s(6);
        for (int i = 0; i < 6; i++) {
            // One int then ten shorts per row; the first three rows start at 120, 130, 140, and
            // the rest at 40, 70, 100.
            if (i < 3) { b.writeInt(120 + i * 10); b.s(20, 40, 8, 20, 4, 10, 2, 10, 1, 5); }
            else { b.writeInt(40 + (i - 3) * 30); b.s(15, 10, 2, 10 + (i - 3) * 4, 3, 4, 1, 8, 1, 2); }
        }
        m.put("formula", b.bytes());
        // name, kind, scope, usage, pct, flat, x1 (battle skill), x2 (battle condition), price, icon
        Object[][] it = {
            {"金创药", 0, 1, 3, 0, 100, 4, 0, 50}, {"回气丹", 1, 1, 3, 0, 50, 4, 0, 60},
            {"大还丹", 2, 1, 3, 50, 50, 4, 0, 200}, {"解毒丹", 3, 1, 3, 1, 0, 4, 2, 40},
            {"万灵丹", 3, 1, 3, 2, 0, 4, 15, 150}, {"还魂丹", 4, 7, 3, 30, 0, 4, 1, 300},
            {"八珍汤", 0, 3, 3, 30, 0, 4, 0, 300}, {"力量丹", 5, 1, 1, 0, 2, 4, 0, 500},
            {"天赋丹", 10, 1, 1, 2, 0, 4, 0, 800},
            {"止血散", 0, 1, 3, 0, 200, 4, 0, 100}, {"续命丹", 0, 1, 3, 0, 400, 4, 0, 200},
            {"九转丹", 0, 1, 3, 60, 0, 4, 0, 400}, {"清心丹", 1, 1, 3, 0, 100, 4, 0, 120},
            {"凝神丹", 1, 1, 3, 0, 200, 4, 0, 240}, {"紫金丹", 1, 1, 3, 60, 0, 4, 0, 400},
            {"玉露丸", 2, 1, 3, 30, 30, 4, 0, 300}, {"天香丹", 2, 1, 3, 80, 80, 4, 0, 600},
            {"百花酿", 0, 3, 3, 50, 0, 4, 0, 600}, {"琼浆玉液", 2, 3, 3, 50, 50, 4, 0, 1000}};
        b = new Buf().s(it.length);
        for (int i = 0; i < it.length; i++) {
            Object[] r = it[i];
            // The final byte is the row index i, so the icon value is taken from the row's
            // position rather than from a column.
            b.u((String) r[0]).b((Integer) r[1], (Integer) r[2], (Integer) r[3]).s((Integer) r[4], (Integer) r[5])
                    .b((Integer) r[6], (Integer) r[7]).s((Integer) r[8]).b(i);
        }
        m.put("consumable", b.bytes());
        // name, slotType, reqLevel, atk, def, bonus, price
        Object[][] eq = {
            {"铁剑", 0, 1, 10, 0, "null", 100}, {"钢刀", 1, 1, 12, 0, "null", 120},
            {"木杖", 2, 1, 8, 0, "1,20", 100}, {"布衣", 3, 1, 0, 8, "null", 80},
            {"皮帽", 4, 1, 0, 4, "null", 60}, {"玉佩", 5, 1, 0, 0, "3,5%", 200},
            {"青锋剑", 0, 5, 25, 0, "3,5%,0,50", 500}};
        b = new Buf().s(eq.length);
        for (Object[] r : eq)
            b.u((String) r[0]).b((Integer) r[1], (Integer) r[2]).s((Integer) r[3], (Integer) r[4])
                    .u((String) r[5]).s((Integer) r[6]);
        m.put("equip", b.bytes());
        m.put("other", items("村长的信", "交给村长的书信", "剑冢令牌", "进入剑冢的凭证"));
        m.put("crude", items("草药", "山间采集的草药", "兽皮", "野兽的皮毛", "铁矿石", "可以打造兵器"));
        String[] tn = {"刚猛", "铁骨", "长生", "聚气"}, st = {"攻击", "防御", "体力上限", "内力上限"};
        int[] tv = {3, 2, 20, 10};
        // 3 roles × 3 tiers × 4 kinds = 36 rows in role-major order; the value is tv[j]*(i+1),
        // e.g. role 0, tier 2, kind 2 gets the name "长生三" and the value 60.
        b = new Buf().s(36);
        for (int r = 0; r < 3; r++)
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 4; j++)
                    b.u(tn[j] + "一二三".charAt(i)).b(r, i, j, 5).u("每级" + st[j] + "+" + tv[j] * (i + 1)).b(j).s(tv[j] * (i + 1));
        m.put("talant", b.bytes());
        for (int r = 0; r < 3; r++) {
            b = new Buf().s(3);
            // Role r lists ids r*12 to r*12+11, exactly its block of rows in the role-major table
            // above.
            for (int i = 0; i < 12; i++) b.b(r * 12 + i);
            m.put("role" + (r + 1) + "Talant", b.bytes());
        }
        b = new Buf().s(33);
        for (int i = 0; i < 33; i++)
            b.u("江湖历练" + (i + 1)).b(i / 9)
                    .u(i == 27 ? "战斗获得的金钱增加20%" : i == 29 ? "战斗获得的经验增加20%" : "完成江湖历练,奖励#B金创药x2").b(0).s(2);
        m.put("ahievement", b.bytes());
        b = new Buf().s(3);
        for (int r = 0; r < 3; r++) b.u("" + r, "3", "4", "5");
        m.put("roleEquipType", b.bytes());
        b = new Buf().s(3);
        // Rows follow the layout TaskLog.loadTasks reads; the first task tracks item kind 2, index
        // 0 with goal 3, while kind -1 marks the others as untracked.
        b.u("村长的委托", "#A替村长采集#B3株草药#A。").b(2).s(0, 3);
        b.u("清剿野狼", "#A到#B野外#A击败游荡的野狼。").b(-1).s(0, 3);
        b.u("剑冢之谜", "#A前往#B剑冢#A一探究竟。").b(-1).s(0, 1);
        m.put("task", b.bytes());
        pak("data/db.pak", m);
    }

    static byte[] items(String... nd) throws IOException {
        Buf b = new Buf().s(nd.length / 2);
        // Takes name/description pairs; the price is 10*(i+1) with i the even array index, so the
        // crude items cost 10, 30 and 50, and the last byte is the pair number.
        for (int i = 0; i < nd.length; i += 2) b.u(nd[i], nd[i + 1]).s(10 * (i + 1)).b(i / 2);
        return b.bytes();
    }

    // pack name, max id, default size[:colour], then id=WxH[:colour] overrides (colour hex RGB; none = transparent)
    static final String[][] PACKS = {
        {"battle", "13", "16x16", "0=110x14 1=240x32 2=44x69 3=84x16 4=80x21 5=110x14 6=113x123 7=63x21 8=24x16 9=256x48 13=57x78"},
        {"bg", "9", "16x16", "0=240x320:203828 7=240x250 8=155x250 9=64x64"},
        {"deck", "0", "16x16", ""},
        {"effect", "69", "32x32", "66=78x67"},
        {"fighter", "36", "48x64:3060C0", ""},
        {"head", "5", "64x80:806040", ""},
        {"load", "0", "200x100:303030", ""},
        {"more", "4", "176x165", "0=18x18 1=106x9 2=160x20"},
        {"open", "8", "16x16", "0=240x320:202050 1=105x198 2=55x76 4=100x120 5=110x130 6=226x60 7=240x320 8=304x369"},
        {"other", "30", "16x16", "0=51x27 1=51x27 2=51x32 12=91x105 13=240x32 14=202x87 15=54x44 16=28x9 17=50x5 18=50x48 19=32x32 "
                + "20=175x140 21=38x18 22=120x80 23=72x25 24=48x25 25=48x25 28=56x17 3=84x23 4=84x23 5=84x23"},
        {"sprite", "56", "16x24:C08040", ""},
        {"ui", "52", "16x16", "0=38x17 1=68x15 2=60x192 3=24x33 5=50x128 6=60x40 9=96x38 10=60x8 12=16x48 13=91x13 14=9x9 15=64x16 "
                + "16=18x34 18=96x64 19=80x40 20=96x64 23=48x16 24=82x12 25=76x6:E03020 26=8x12 27=24x8 28=240x70 29=104x10 30=60x8 "
                + "31=56x14 32=72x8 33=20x20 34=85x40 36=40x45 37=64x194 38=64x32 40=46x230 41=46x230 42=37x22 43=108x27 "
                + "44=108x27 45=46x230 46=46x230 47=49x26 48=64x32 49=72x20 50=37x26 51=114x18 52=86x39"}};

    static void images() throws IOException {
        for (String[] p : PACKS) {
            Map<String, String> ov = new HashMap<String, String>();
            // Splitting an empty override string yields one empty token, which the length check
            // skips.
            for (String t : p[3].split(" ")) if (t.length() > 0) ov.put(t.substring(0, t.indexOf('=')), t.substring(t.indexOf('=') + 1));
            Map<String, byte[]> m = new LinkedHashMap<String, byte[]>();
            // Ids run from 0 to the maximum inclusive, and any id without an override gets the
            // pack's default size.
            for (int i = 0; i <= Integer.parseInt(p[1]); i++) m.put("" + i, png(ov.containsKey("" + i) ? ov.get("" + i) : p[2]));
            pak("images/" + p[0] + ".pak", m);
        }
        Map<String, byte[]> m = new LinkedHashMap<String, byte[]>();
        m.put("0", png("16x16:407040"));
        m.put("1", png("16x16:604830"));
        pak("images/tile.pak", m);
        file("sp.png", png("120x40:802020"));
        file("cp.png", png("120x40:204080"));
    }

    /** "WxH[:RRGGBB]": a 1-bit palette PNG of one flat colour, or fully transparent without a colour. */
    static byte[] png(String spec) throws IOException {
        String[] sc = spec.split(":"), wh = sc[0].split("x");
        int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]), rgb = sc.length > 1 ? Integer.parseInt(sc[1], 16) : 0;
        Buf p = new Buf();
        // Standard PNG signature.
        p.writeLong(0x89504E470D0A1A0AL);
        Buf hd = new Buf();
        hd.writeInt(w);
        hd.writeInt(h);
        // Bit depth 1, colour type 3 (palette), then zero compression, filter and interlace
        // methods.
        chunk(p, "IHDR", hd.b(1, 3, 0, 0, 0).bytes());
        // One palette entry; b keeps the low byte of each shifted value, giving R, G and B.
        chunk(p, "PLTE", new Buf().b(rgb >> 16, rgb >> 8, rgb).bytes());
        // A single zero alpha makes palette entry 0, the only colour used, fully transparent.
        if (sc.length == 1) chunk(p, "tRNS", new byte[1]);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream dz = new DeflaterOutputStream(z, new Deflater(9));
        // Each row is a zero filter byte plus ceil(w/8) index bytes, all zero so every pixel uses
        // entry 0; e.g. 240x320 gives 31*320 = 9920 bytes before compression.
        dz.write(new byte[h * (1 + (w + 7) / 8)]);
        dz.close();
        chunk(p, "IDAT", z.toByteArray());
        chunk(p, "IEND", new byte[0]);
        return p.bytes();
    }

    /**
     * The length counts only the data, and the CRC covers the type plus data, as PNG requires.
     */
    static void chunk(Buf p, String type, byte[] d) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(d);
        p.writeInt(d.length);
        p.writeBytes(type);
        p.write(d);
        p.writeInt((int) crc.getValue());
    }

    /** u16 0x0041, s16 count, names (u8 len + UTF-8), cumulative s32 end offsets, data. */
    static void pak(String path, Map<String, byte[]> m) throws IOException {
        // LinkedHashMap iteration keeps the names, offsets and data in the same insertion order,
        // so the i-th name matches the i-th offset.
        Buf h = new Buf().s(0x41, m.size());
        for (String n : m.keySet()) {
            byte[] nb = n.getBytes("UTF-8");
            h.b(nb.length).write(nb);
        }
        int end = 0;
        // Each offset is the running end of an entry; entries of 3, 0 and 5 bytes give 3, 3, 8.
        for (byte[] v : m.values()) h.writeInt(end += v.length);
        for (byte[] v : m.values()) h.write(v);
        file(path, h.bytes());
    }

    static void text(String path, String s) throws IOException {
        file(path, s.getBytes("UTF-8"));
    }

    static void file(String path, byte[] data) throws IOException {
        File f = new File(res, path);
        // Creates "data" and "images" subdirectories as needed; existing files are overwritten.
        f.getParentFile().mkdirs();
        FileOutputStream o = new FileOutputStream(f);
        o.write(data);
        o.close();
    }
}
