/*
 * The generator of the game's placeholder art, silent music and data files.
 * Run from the repo root with JDK 17:  java tools/MakeResources.java
 * It writes, under src/main/resources:
 *   images/*.png  blank placeholders, each one flat opaque colour (picked from the name's hash),
 *                 sized for where the game draws it;
 *   music/0..5.mid  valid, silent standard MIDI files;
 *   data/role.bin, item.bin, title.bin, 0.map, 1.map, 2.map  in the byte layouts that
 *                 GameWorld.loadRoleData / loadItemData / loadTitleData / loadMap read.
 */
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

public class MakeResources {
    static final Path OUT = Paths.get("src/main/resources");

    public static void main(String[] a) throws Exception {
        // Title, logo and menu screens (240x320 screen).
        png("logo1", 120, 60);
        png("hand", 240, 320);
        for (int i = 0; i < 8; i++) png("logo2_" + i, 48, 60);
        png("logo2_8", 240, 320);
        png("logo", 240, 320);
        png("bg", 240, 320);
        for (int i = 0; i < 7; i++) png("menu" + i, 80, 20);
        png("menuback", 120, 24);
        png("menuleft", 8, 12);
        png("menuright", 8, 12);
        for (int i = 0; i < 6; i++) midi(i);

        // Loading bar, HUD, dialogue box, status/inventory/shop screens, story backgrounds.
        png("loadback", 160, 40); png("loadstr", 80, 16); png("loadup", 200, 8); png("loaddown", 200, 8);
        png("magicbar", 240, 24); png("disconvert", 22, 22);
        png("heroIcon", 80, 32); png("hp", 50, 4); png("mp", 53, 8);
        png("money", 48, 16);
        png("PropertyFrame", 238, 219); png("PropertyFrameClip", 238, 2); png("PropertyFrameEnd", 238, 20);
        png("PropertyFrameChoice", 38, 20); png("PropertyFrameWord", 180, 12);
        png("Herofront", 32, 48);
        for (int i = 0; i < 3; i++) png("equip" + i, 28, 28);
        png("ok", 32, 16); png("cancle", 32, 16); png("littleTip", 140, 80); png("LeftOrRight", 16, 12);
        png("frame0", 230, 60); png("frame1", 230, 5); png("frame2", 230, 12);
        for (int i = 1; i <= 3; i++) png("head" + i, 48, 64);
        for (int i = 0; i < 4; i++) png("showStory" + i, 240, 320);
        // Each strip is ten cells of the given width and height, e.g. num is 40x7.
        digits("num", 4, 7); digits("NumRed", 8, 11); digits("hurtNumRed", 18, 26);
        // Map tiles (16x16) and map-object overlays (title.bin).
        for (String t : "floor wall sand water grass path house".split(" ")) png(t, 16, 16);
        png("tree", 32, 40); png("fire0", 16, 16); png("fire1", 16, 16);

        roles();
        items();
        title();
        maps();
    }

    // ---------------------------------------------------------------- output helpers

    /** A blank placeholder: one flat opaque colour taken from the name's hash. */
    static void png(String name, int w, int h) throws IOException {
        // Multiplying spreads the hash so similar names get different colours; each channel is
        // 0x40 plus 7 bits, so 0x40..0xBF, never black or white.
        int c = name.hashCode() * 0x9E3779B1;
        byte[] r = {(byte) (0x40 + (c >>> 16 & 0x7F))}, g = {(byte) (0x40 + (c >>> 8 & 0x7F))}, b = {(byte) (0x40 + (c & 0x7F))};
        // A 1-bit image with a one-entry palette: every pixel is index 0, so the whole image is
        // that single opaque colour.
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 1, r, g, b));
        ImageIO.write(im, "png", file("images/" + name + ".png"));
    }

    /**
     * A digit strip of ten cells: each a flat block on a one-pixel frame of another colour, since
     * createNumberImage makes the colour of the number's top-left pixel transparent.
     */
    static void digits(String name, int w, int h) throws IOException {
        BufferedImage im = new BufferedImage(10 * w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 10 * w; x++)
            for (int y = 0; y < h; y++)
                im.setRGB(x, y, x % w == 0 || y == 0 || x % w == w - 1 || y == h - 1 ? 0x202020 : 0xE02020);
        ImageIO.write(im, "png", file("images/" + name + ".png"));
    }

    /** A silent standard MIDI file: format 0, one track holding a tempo and, a bar later, its end. */
    static void midi(int n) throws IOException {
        byte[] track = {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0};
        Out o = new Out();
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter note.
        o.writeBytes("MThd"); o.ints(6); o.writeShort(0); o.writeShort(1); o.writeShort(96);
        // The track length must equal the bytes that follow, or players reject the file.
        o.writeBytes("MTrk"); o.ints(track.length); o.write(track);
        o.save("music/" + n + ".mid");
    }

    static File file(String rel) throws IOException {
        Path p = OUT.resolve(rel);
        // Creates the folders on first run.
        Files.createDirectories(p.getParent());
        return p.toFile();
    }

    /**
     * Buffers the whole file in memory, big-endian as DataOutputStream writes. writeUTF adds a
     * 2-byte length, takes 3 bytes per Chinese character and throws past 65535 encoded bytes.
     */
    static class Out extends DataOutputStream {
        Out() { super(new ByteArrayOutputStream()); }
        void ints(int... v) throws IOException { for (int x : v) writeInt(x); }
        void save(String rel) throws IOException { Files.write(file(rel).toPath(), ((ByteArrayOutputStream) out).toByteArray()); }
    }

    // ---------------------------------------------------------------- role.bin

    // Image table: role0..role36 (one body colour per template), then the slash and the effects.
    static final int SLASH = 37, EFFECT = 38;
    /**
     * These templates get 18 animations, up to special; template 0 gets all 21 and the rest only
     * walk and stand.
     */
    static final List<Integer> MONSTERS = List.of(8, 9, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 32, 33, 34);

    static void roles() throws IOException {
        Out o = new Out();
        // 41 names: role0..role36, slash, effect0..2, in the order that the indices SLASH and
        // EFFECT assume.
        o.writeByte(41);
        for (int i = 0; i < 37; i++) o.writeUTF("role" + i);
        o.writeUTF("slash");
        for (int i = 0; i < 3; i++) o.writeUTF("effect" + i);
        // Template 8 is the one 24x32 body; the size passed to role below must match this image.
        for (int i = 0; i < 37; i++) png("role" + i, i == 8 ? 24 : 16, i == 8 ? 32 : 24);
        png("slash", 28, 21);
        for (int i = 0; i < 3; i++) png("effect" + i, 32, 32);

        // 38 templates: 0..36 use image t as their body, and 37 is the effect actor.
        o.ints(38);
        for (int t = 0; t < 38; t++) {
            o.ints(t);                         // skipped by Sprite.load
            if (t == 37) {                     // effectActor: animations 0..2, one per Part.flagIndex
                o.writeByte(3);
                for (int e = 0; e < 3; e++) {
                    // The effect image is centred on the feet point and sits above it: x -16..16,
                    // y -32..0.
                    int[] part = {EFFECT + e, -16, -32, 32, 32}, base = {-6, -12, 12, 11};
                    o.writeByte(3);            // rests invisible on frame 0; hits on frame 1
                    frame(o, new int[0][], base, null);
                    frame(o, new int[][]{part}, base, new int[]{-12, -24, 24, 24});
                    frame(o, new int[][]{part}, base, null);
                }
                continue;
            }
            boolean monster = MONSTERS.contains(t);
            // Animation counts follow the layout in role: 6 covers walk and stand, 18 adds hurt,
            // dying, attack and special, and 21 adds skill 2.
            role(o, t, t == 8 ? 24 : 16, t == 8 ? 32 : 24, t == 0 ? 21 : monster ? 18 : 6);
        }
        o.save("data/role.bin");
    }

    /**
     * One actor: anims 0-2 walk, 3-5 stand, 6-8 hurt, 9-11 dying, 12-14 attack, 15-17 special,
     * 18-20 skill 2; each triple is down, side (facing left; right is it mirrored), up. The body
     * is drawn above the feet point (posX, posY), centred on posX so mirroring keeps it in place.
     */
    static void role(Out o, int img, int w, int h, int anims) throws IOException {
        // For a 16x24 body: part {img, -8, -24, 16, 24}, and the base box {-6, -12, 12, 11} is 2
        // px in from each side and ends just above the feet.
        int[] body = {img, -w / 2, -h, w, h}, base = {-(w / 2 - 2), -12, w - 4, 11};
        // Per direction, for 16x24: down {-8, -4, 16, 16} below the feet, side {-20, -16, 20, 16}
        // ending at the feet point on the left, up {-8, -28, 16, 16} over the head.
        int[][] hit = {{-w / 2, -4, w, 16}, {-(w + 4), -h * 2 / 3, w + 4, h * 2 / 3}, {-w / 2, -h - 4, w, 16}};
        o.writeByte(anims);
        for (int n = 0; n < anims; n++) {
            int dir = n % 3;
            // Both attack and special, and skill 2 for the hero, use this two-frame strike; only
            // actors with 18 or more animations reach it.
            if (n >= 12) {                     // strike: wind-up without a box, then the hit frame
                int[] hb = hit[dir];
                o.writeByte(2);
                frame(o, new int[][]{body}, base, null);
                // The slash is placed on exactly the hit rectangle.
                frame(o, new int[][]{body, {SLASH, hb[0], hb[1], hb[2], hb[3]}}, base, hb);
            } else {
                o.writeByte(1);
                // For h = 24, dying is 8 tall at y -8..0, and hurt lowers the top by 2 px while
                // the bottom stays on the feet point.
                int[] p = n >= 9 ? new int[]{img, -w / 2, -h / 3, w, h / 3}    // dying: fallen flat
                        : n >= 6 ? new int[]{img, -w / 2, 2 - h, w, h - 2}     // hurt: flinch down
                        : body;
                frame(o, new int[][]{p}, base, null);
            }
        }
    }

    /** SpriteFrames.read: parts {image, offsetX, offsetY, width, height}, body box, attack box. */
    static void frame(Out o, int[][] parts, int[] base, int[] hit) throws IOException {
        // Must match SpriteFrames.read field for field; image indices go in one byte and offsets
        // and sizes in ints.
        o.writeByte(parts.length);
        o.ints(0, 0);
        for (int[] p : parts) { o.writeByte(p[0]); o.ints(p[1], p[2], 0, 0, p[3], p[4]); }
        // Always exactly one base box, then 0 or 1 attack boxes and a closing zero byte.
        o.writeByte(1); o.ints(base);
        o.writeByte(hit == null ? 0 : 1);
        if (hit != null) o.ints(hit);
        o.writeByte(0);
    }

    // ---------------------------------------------------------------- item.bin

    static void items() throws IOException {
        Out o = new Out();
        int[] shop = {3, 4, 6, 7, 8};
        // Shop stock is given by item id, which is the row index below: 金创药, 回气散, 皮甲, 铁剑, 玉佩.
        o.ints(1, shop.length); o.ints(shop);
        // name, description, type, price, attack, defense, hpRestore, mpRestore
        Object[][] it = {
            {"布衣", "粗布缝制的衣服，聊胜于无。", 1, 20, 0, 2, 0, 0},
            {"平安符", "保佑平安的护身符。", 5, 30, 0, 1, 10, 0},
            {"木剑", "练习用的木剑。", 6, 30, 8, 0, 0, 0},
            {"金创药", "恢复50点生命值。", 7, 20, 0, 0, 50, 0},
            {"回气散", "恢复30点魔法值。", 7, 20, 0, 0, 0, 30},
            {"渔夫的信", "老渔夫托我带给王家村村长的信。", 8, 0, 0, 0, 0, 0},
            {"皮甲", "结实的皮甲。", 1, 300, 0, 8, 0, 0},
            {"铁剑", "锋利的铁剑。", 6, 500, 25, 0, 0, 0},
            {"玉佩", "温润的玉佩，能凝聚心神。", 5, 200, 0, 0, 0, 20},
            {"小还丹", "恢复30点生命值。", 7, 10, 0, 0, 30, 0},
            {"大还丹", "恢复150点生命值。", 7, 60, 0, 0, 150, 0},
            {"清心散", "恢复15点魔法值。", 7, 10, 0, 0, 0, 15},
            {"凝神丹", "恢复60点魔法值。", 7, 60, 0, 0, 0, 60},
            {"兽骨", "妖兽的骨头，可以卖些银两。", 0, 40, 0, 0, 0, 0}};
        o.writeByte(it.length);
        for (int i = 0; i < it.length; i++) {
            o.writeByte(i);                    // itemId == index
            o.writeUTF((String) it[i][0]); o.writeUTF((String) it[i][1]);
            o.writeByte((Integer) it[i][2]); o.writeByte(0);            // type, target
            // Price and attack, then a zero field, then defense, hpRestore and mpRestore from
            // columns 5..7.
            o.writeShort((Integer) it[i][3]); o.writeShort((Integer) it[i][4]); o.writeShort(0);
            for (int k = 5; k < 8; k++) o.writeShort((Integer) it[i][k]);
            o.writeShort(0); o.writeShort(0);                           // speed, luck
        }
        o.save("data/item.bin");
    }

    // ---------------------------------------------------------------- title.bin

    static void title() throws IOException {
        Out o = new Out();
        String[] img = {"tree.png", "fire0.png", "fire1.png"};
        // Three images and two object animations; a cell's object byte 1 or 2 picks them in the
        // order written below.
        o.writeByte(img.length); o.writeByte(2);
        for (String s : img) o.writeUTF(s);
        // A 12x12 box, 2 px in from each side of the 16x16 cell.
        int[] box = {2, 2, 12, 12};            // collision box, relative to the object's cell
        // The tree spans x -8..24 and y -24..16: centred on the cell, with its bottom on the
        // cell's bottom edge.
        objectAnim(o, box, new int[]{0, -8, -24, 32, 40});               // 1: tree
        objectAnim(o, box, new int[]{1, 0, 0, 16, 16}, new int[]{2, 0, 0, 16, 16}); // 2: fire
        o.save("data/title.bin");
    }

    /** FrameSequence.read of one TimedFrames per image {image, x, y, width, height}. */
    static void objectAnim(Out o, int[] box, int[]... frames) throws IOException {
        // One frame per image, so the fire alternates fire0 and fire1 and the tree has a single
        // frame.
        o.ints(0, 0); o.writeByte(0); o.writeByte(frames.length); o.writeByte(0);
        for (int[] f : frames) {
            o.writeByte(1); o.ints(0, 0, 0); o.writeByte(3); o.writeByte(0); o.ints(box);
            o.ints(f[0], f[1], f[2], 0, 0, f[3], f[4]);
        }
    }

    // ---------------------------------------------------------------- maps

    /*
     * Grid legend: '#' wall, 'h' house, '~' water (all blocking), '_' floor, '.' sand, ',' grass,
     * '=' path, '>' trigger to scene row 0, '1' dialogue line 0, 'T' tree, 'F' campfire; other
     * letters are actors (template given per map), on the ground of the cell to their left.
     * In scripts "@X" stands for the actor index of the actor letter X.
     */
    static void maps() throws IOException {
        // Stage 0, the demon king's lair: the hero (H) enters from the north; crossing row 9
        // starts the fight with 哈利 (K), which he cannot win.
        map("0", "H0K8", new String[]{
            "###############",
            "#_____________#",
            "#_____________#",
            "#______H______#",
            "#_____________#",
            "#_____________#",
            "#_____________#",
            "#_____________#",
            "#_____________#",
            "#1111111111111#",
            "#_____________#",
            "#_____________#",
            "#_____________#",
            "#_____________#",
            "#_____________#",
            "#______K______#",
            "#_____________#",
            "#_____________#",
            "#_____________#",
            "###############"},
            new String[]{"c(-2)d(0)t(0)w(0,7,12)j(@K,0)e(@K)a(2,哈利,哈哈哈，浪宇，你竟敢独自闯进我的地宫！)"
                + "a(1,hero,魔王哈利，你祸害中土，今天就是你的末日！)a(2,哈利,不自量力，受死吧！)e(0)x(0)u(@K,5)"},
            Map.of(), new String[0][]);

        // Stage 1, the seashore: the hero wakes at pixel (112, 223), cell (7, 13). Fisherman A,
        // stranger B, merchant C; bandits r and an ice beast g in the meadow east of the rock line; the path north (row 1)
        // leads to the village once storyIndex >= 2.
        map("1", "H0A2B1C4r9g15", new String[]{
            "##############################",
            "######>>>#####################",
            "#,,,,,===,,,,,,,T,,,,,,,,,,,,#",
            "#,T,,,=H=,,,,,,,,,,,,,,,,,T,,#",
            "#,,,,,===,,,,,,,,,,,,,r,,,,,,#",
            "#,,,,,===,,,,T,,,,,,,,,,,,,,,#",
            "#,,T,,===,,,,,,,,,,,,,,,,,,,,#",
            "#,,,,,===,,,,,,,,,,,,,,,,,,,,#",
            "#,,,,,===,,,,,,,,,,,,,,,,r,,,#",
            "#.....===.......#,,,,,,,,,,,,#",
            "#...............#,T,,,,,,,,,,#",
            "#...........C...#,,,,,,,,,,,,#",
            "#...F...........#,,,,,g,,,,,,#",
            "#...............#,,,,,,,,,,,,#",
            "#..A.........B..#,,,,,,,,,,,,#",
            "#11.............#,,,,,,,,,,T,#",
            "#11.............#............#",
            "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
            "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
            "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"},
            new String[]{"a(1,hero,这是一艘破船的残骸……难道我就是从这里被冲上岸的？)m()"},
            Map.of(
                'A', new String[]{
                    "c(0)j(@A,1)a(3,老渔夫,年轻人，你终于醒了。你倒在海滩上，昏迷了好几天。)a(1,hero,我……我是谁？)"
                        + "a(3,老渔夫,北边王家村的村长见多识广。我有封信要带给他，你能帮我跑一趟吗？)"
                        + "a(1,答应,2,拒绝)"
                        + "c(0)a(3,老渔夫,太好了，信就拜托你了。我划船送你到村口。)k(0,5,1)y(0,7,4)d(2)b(1,0)"
                        + "c(1)a(3,老渔夫,那你再考虑考虑吧。)d(0)",
                    "c(2)a(3,老渔夫,王家村就在北边，沿着小路一直走就到了。)",
                    "a(3,老渔夫,要去王家村吗？我划船送你过去。)i(2,7,16,-1)"},
                'B', new String[]{
                    "a(-1,神秘人,你想知道自己是谁吗？先去东边看看吧。)o(26,10)h(1500)e(0)"
                        + "t(2,120)a(-1,神秘人,黑暗之中，一切自有分晓……)t(3)4(50)v(@B)"},
                'C', new String[]{"a(3,商人,客官，看看我的货吧。)3(0)a(3,商人,欢迎再来。)"}),
            new String[][]{{"2", "7", "18", "2", "你不认识路，先找海边的渔夫打听一下吧。"}});

        // Stage 2, 王家村: the chief E takes the letter; the old man G tells a story; the path
        // south (row 19) leads back to the shore.
        map("2", "H0E3G5", new String[]{
            "###############",
            "#,,,,,,,,,,,,,#",
            "#,hhh,,H,,hhh,#",
            "#,hhh,,E,,hhh,#",
            "#,,,,,===,,,,,#",
            "#,,T,,===,,T,,#",
            "#,,,,,===,,,,,#",
            "#,hhh,===,hhh,#",
            "#,hhh,===,hhh,#",
            "#,,,,,===,,,,,#",
            "#,,,,,===,,G,,#",
            "#,,T,,===,,,,,#",
            "#,,,,,===,,,,,#",
            "#,,,,,===,,,T,#",
            "#,,,,,===,,,,,#",
            "#,,,,,===,,,,,#",
            "#,,,,,===,,,,,#",
            "#,,,,,===,,,,,#",
            "#,,,,,===,,,,,#",
            "######>>>######"},
            new String[0],
            Map.of(
                'E', new String[]{
                    "c(2)a(3,村长,你是从海边来的？老渔夫托你带信来了。)k(3,5,0)a(3,村长,多谢你了，这些银两你收下。)4(200)d(3)b(0)",
                    "c(3)a(3,村长,村子北面来了一伙流寇，你能帮忙除掉他们的头子吗？)d(4)b(1,2)",
                    "a(3,村长,流寇的据点就在村子北面，一切小心。)"},
                'G', new String[]{
                    "c(4)a(3,老人,年轻人，坐下来听我讲个故事吧。)d(5)t(1,很久以前，西方的魔王哈利带着妖兵踏平了海边的村庄，"
                        + "一位勇士挺身而出，与魔王在地宫中同归于尽。村里的老人们都说，那位勇士总有一天会回来的……老人叹了口气，望向远方的大海，久久没有说话。"
                        + "浪宇听着听着，心中隐隐作痛，脑海中闪过地宫里那场惨烈的战斗，魔王狰狞的笑声仿佛还在耳边回响。"
                        + "他握紧了拳头：无论自己是谁，这一次，绝不能再让魔王为祸人间。)",
                    "a(3,老人,年轻人，多保重。)"}),
            new String[][]{{"1", "7", "3", "0", "……"}});
    }

    static final Map<Character, String> TILES = Map.of('#', "wall", 'h', "house", '~', "water", '_', "floor",
            '.', "sand", ',', "grass", '=', "path", '>', "path");

    static void map(String id, String actorTemplates, String[] grid, String[] lines,
                    Map<Character, String[]> texts, String[][] scenes) throws IOException {
        // The width comes from the first row; the next line rejects any row of another length.
        int rows = grid.length, cols = grid[0].length();
        for (String g : grid) if (g.length() != cols) throw new IllegalStateException(id + ".map: ragged row " + g);
        Map<Character, Integer> template = new HashMap<>(), index = new HashMap<>();
        // Letter then digits: "r9g15" gives r→9 and g→15.
        for (java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\D)(\\d+)").matcher(actorTemplates); m.find(); )
            template.put(m.group(1).charAt(0), Integer.parseInt(m.group(2)));
        List<String> images = new ArrayList<>();
        byte[][][] cells = new byte[rows][cols][];
        int actors = 0;
        for (int r = 0; r < rows; r++) {
            // The tile resets to wall each row, so a non-tile letter in column 0 sits on wall.
            String tile = "wall";
            for (int c = 0; c < cols; c++) {
                char ch = grid[r].charAt(c);
                // Letters not in TILES (actors, T, F, 1) keep the ground of the cell to their
                // left.
                tile = TILES.getOrDefault(ch, tile);
                // Tile images are numbered in order of first appearance, scanning row by row.
                if (!images.contains(tile)) images.add(tile);
                // -1 blocks (#, h, ~), -100 marks a scene trigger, 1 a dialogue line, and 0 is
                // open ground.
                int terrain = "#h~".indexOf(ch) >= 0 ? -1 : ch == '>' ? -100 : ch == '1' ? 1 : 0;
                Integer t = template.get(ch);
                // Actors are numbered in row-major order, so H, found first in each grid here, is
                // 0; a repeated letter takes a new number each time, and index keeps the last.
                if (t != null) index.put(ch, actors++);
                // Four bytes per cell: terrain, template+1 (0 for no actor), object animation (0
                // for none), tile image index+1.
                cells[r][c] = new byte[]{(byte) terrain, (byte) (t == null ? 0 : t + 1),
                        (byte) (ch == 'T' ? 1 : ch == 'F' ? 2 : 0), (byte) (images.indexOf(tile) + 1)};
            }
        }
        Out o = new Out();
        // Eight zero bytes lead the file.
        o.writeLong(0);
        // Columns and rows are single bytes; the tiles are 16x16.
        o.writeByte(cols); o.writeByte(rows); o.writeByte(16); o.writeByte(16);
        o.writeByte(images.size()); o.writeByte(actors);
        for (String s : images) o.writeUTF(s + ".png");
        o.writeByte(images.size());
        for (int i = 0; i < images.size(); i++) o.ints(i, 0, 0, 0, 0, 16, 16);   // SingleFrame per tile
        for (byte[][] row : cells) for (byte[] cell : row) o.write(cell);
        o.writeByte(lines.length);
        for (String s : lines) o.writeUTF(refs(s, index));
        // The count is the number of letters with texts, so each such letter must appear exactly
        // once in the grid to match the entries written below.
        o.writeByte(texts.size());
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                String[] t = texts.get(grid[r].charAt(c));
                if (t == null) continue;
                // Position of the actor, then the number of its scripts.
                o.writeByte(r); o.writeByte(c); o.writeByte(t.length);
                for (String s : t) o.writeUTF(refs(s, index));
            }
        o.writeByte(scenes.length);
        // Only the number of scene rows is written, not the field count; each row here has five
        // strings.
        for (String[] s : scenes) for (String f : s) o.writeUTF(f);
        o.save("data/" + id + ".map");
    }

    static String refs(String script, Map<Character, Integer> index) {
        for (Map.Entry<Character, Integer> e : index.entrySet()) script = script.replace("@" + e.getKey(), "" + e.getValue());
        return script;
    }
}
