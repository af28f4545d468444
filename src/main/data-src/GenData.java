import java.awt.*;
import java.awt.image.*;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder data into src/main/resources: /b.mbf, the PNG sheets and images,
 * lang.txt, en.dat and fr.dat (from strings.tsv beside this file), gmg2, the level .area files and ms.mid.
 * Run from the project root: java src/main/data-src/GenData.java
 */
public class GenData {
    static final Path SRC = Paths.get("src/main/data-src"), OUT = Paths.get("src/main/resources");
    static final int RECORDS = 167, FONT = 135, FONT_LIGHT = 153, FONT_DARK = 154;
    // id, png, frame w, frame h, frame count, columns (0 = one row)
    static final Object[][] SHEETS = {
        {136, "boss", 48, 48, 4, 0}, {137, "theme0", 22, 22, 4, 0}, {138, "theme1", 22, 22, 4, 0},
        {139, "theme2", 22, 22, 4, 0}, {140, "theme3", 22, 22, 4, 0}, {141, "arena", 32, 32, 8, 4},
        {142, "icons", 16, 16, 8, 0}, {143, "enemy0", 24, 24, 4, 0}, {144, "enemy1", 24, 24, 4, 0},
        {145, "enemy2", 24, 24, 4, 0}, {146, "enemy3", 24, 24, 4, 0}, {147, "enemy4", 24, 24, 4, 0},
        {148, "enemy5", 24, 24, 4, 0}, {149, "enemy6", 24, 24, 4, 0}, {150, "enemy7", 24, 24, 4, 0},
        {151, "effects", 16, 16, 4, 0}, {152, "gates", 24, 32, 4, 0}, {157, "panel", 16, 16, 17, 6},
        {159, "softkeys", 16, 12, 8, 0}, {160, "title", 200, 60, 1, 0}, {161, "subtitle", 160, 24, 1, 0},
        {163, "shots", 12, 12, 12, 6}, {164, "marker", 16, 8, 2, 0}, {165, "ball", 24, 24, 4, 0},
        {166, "player", 24, 32, 4, 0}};
    // records that no reader here tells apart share another record: unread 153-156/158 slots, 162
    static final int[][] SHARED = {{155, 142}, {156, 142}, {158, 142}, {162, 161}};
    static final String GLYPHS = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`"
        + "abcdefghijklmnopqrstuvwxyz{|}~ÀÂÇÈÉÊÎÔÙÛàâçèéêëîïôùûüñ";

    static byte[][] rec = new byte[RECORDS][];
    static Map<Integer, int[]> frameSize = new HashMap<>();

    public static void main(String[] a) throws Exception {
        Files.createDirectories(OUT);
        int colour = 0;
        for (Object[] s : SHEETS) {
            int id = (Integer) s[0], w = (Integer) s[2], h = (Integer) s[3], n = (Integer) s[4];
            int cols = (Integer) s[5] == 0 ? n : (Integer) s[5];
            long[] frames = new long[n];
            for (int i = 0; i < n; i++) frames[i] = frame(i % cols * w, i / cols * h, w, h);
            sheet(s[1] + ".png", cols * w, (n + cols - 1) / cols * h, frames, hue(colour++));
            rec[id] = spriteRecord(s[1] + ".png", frames);
            frameSize.put(id, new int[] {w, h});
        }
        font();
        animations();
        for (int[] s : SHARED) rec[s[0]] = rec[s[1]];
        writeArchive();
        sheet("logo0.png", 120, 60, new long[] {frame(0, 0, 120, 60)}, hue(colour++));
        sheet("d.png", 120, 60, new long[] {frame(0, 0, 120, 60)}, hue(colour++));
        sheet("tmt.png", 120, 60, new long[] {frame(0, 0, 120, 60)}, hue(colour++));
        sheet("b_ogi_bg_small_fixe.png", 120, 90, new long[] {frame(0, 0, 120, 90)}, hue(colour++));
        strings();
        gmg2();
        levels();
        music();
    }

    /**
     * gmg2, as loadItemPages reads it: the skipped header; 2 language columns (English, Français), 1 item row
     * (image /title.png, a link, a label per language), no folder-only rows; one menu group that reuses row 0;
     * then the start and the exit sequence, each one page of row 0 with no jump and its hold on.
     */
    static void gmg2() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(0); d.writeUTF(""); d.writeByte(0); d.writeBoolean(false); d.writeShort(0); d.writeShort(0); d.writeInt(0);
        d.writeByte(2); d.writeByte(1); d.writeByte(1);
        d.writeUTF("/title.png"); d.writeUTF("http://localhost/snb"); d.writeUTF("SNB news"); d.writeUTF("Nouvelles de SNB");
        d.writeByte(0);
        d.writeBoolean(true); d.writeUTF(""); d.writeByte(0); d.writeUTF("News"); d.writeUTF("Nouvelles");
        d.writeBoolean(false);
        for (int seq = 0; seq < 2; seq++) { d.writeByte(1); d.writeByte(0); d.writeByte(0); d.writeBoolean(true); }
        Files.write(OUT.resolve("gmg2"), b.toByteArray());
    }

    /** ms.mid: a standard MIDI file, format 0, one track at 96 ticks a beat: four short notes and the track's end. */
    static void music() throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        for (int note : new int[] {60, 64, 67, 72}) t.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0});
        t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("MThd"); d.writeInt(6); d.writeShort(0); d.writeShort(1); d.writeShort(96);
        d.writeBytes("MTrk"); d.writeInt(t.size()); t.writeTo(d);
        Files.write(OUT.resolve("ms.mid"), b.toByteArray());
    }

    static Color hue(int i) { return Color.getHSBColor((i * 0.618f) % 1f, 0.45f, 0.9f); }

    static long frame(int x, int y, int w, int h) {
        return (long) x << 48 | (long) y << 32 | (long) w << 16 | h;
    }

    static byte[] spriteRecord(String png, long[] frames) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeUTF(png);
        d.writeByte(frames.length);
        for (long f : frames) d.writeLong(f);
        return b.toByteArray();
    }

    /** One flat colour, each frame outlined in black; a 2-entry palette whose first entry is the fill. */
    static void sheet(String name, int w, int h, long[] frames, Color c) throws IOException {
        IndexColorModel cm = new IndexColorModel(1, 2, new byte[] {(byte) c.getRed(), 0},
            new byte[] {(byte) c.getGreen(), 0}, new byte[] {(byte) c.getBlue(), 0});
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cm);
        for (long f : frames) {
            int x = (int) (f >>> 48), y = (int) (f >>> 32 & 65535), fw = (int) (f >>> 16 & 65535), fh = (int) (f & 65535);
            for (int i = 0; i < fw; i++) { img.setRGB(x + i, y, 0xFF000000); img.setRGB(x + i, y + fh - 1, 0xFF000000); }
            for (int j = 0; j < fh; j++) { img.setRGB(x, y + j, 0xFF000000); img.setRGB(x + fw - 1, y + j, 0xFF000000); }
        }
        ImageIO.write(img, "png", OUT.resolve(name).toFile());
    }

    /**
     * Record 135: two pages of size id 73 with the same glyph table. Page 0 (sheet 153, white
     * glyphs) takes colours 0x000000-0xFFFFFF, page 1 (sheet 154, dark glyphs) the narrower
     * 0x000000-0x7FFFFF, so dark text and shadows draw dark and light text draws white.
     */
    static void font() throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Font f = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        int asc = fm.getAscent(), h = asc + fm.getDescent(), n = GLYPHS.length();
        long[] frames = new long[n];
        int x = 0, y = 0, width = 128;
        for (int i = 0; i < n; i++) {
            int w = Math.max(1, fm.charWidth(GLYPHS.charAt(i)));
            if (x + w > width) { x = 0; y += h; }
            frames[i] = frame(x, y, w, h);
            x += w;
        }
        int sheetH = y + h;
        glyphSheet("font0.png", frames, width, sheetH, f, asc, Color.WHITE);
        glyphSheet("font1.png", frames, width, sheetH, f, asc, new Color(0x221133));
        rec[FONT_LIGHT] = spriteRecord("font0.png", frames);
        rec[FONT_DARK] = spriteRecord("font1.png", frames);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(2);
        int[][] pages = {{FONT_LIGHT, 0xFFFFFF}, {FONT_DARK, 0x7FFFFF}};
        for (int[] p : pages) {
            // glyph top = line top + baseline + 1 - yOffset - height; baseline asc-1 and yOffset
            // -descent put the glyph cell's top on the line's top
            d.writeShort(p[0]);
            d.writeByte(h + 1);
            d.writeByte(asc - 1);
            d.writeByte(0);
            d.writeByte(73);
            d.writeInt(0);
            d.writeInt(p[1]);
            d.writeByte(n);
            for (int i = 0; i < n; i++) {
                d.writeShort(GLYPHS.charAt(i));
                d.writeByte(i);
                d.writeByte(-(h - asc));
            }
        }
        rec[FONT] = b.toByteArray();
    }

    static void glyphSheet(String name, long[] frames, int w, int h, Font f, int asc, Color c) throws IOException {
        BufferedImage argb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = argb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        g.setColor(Color.WHITE);
        for (int i = 0; i < frames.length; i++)
            g.drawString(GLYPHS.substring(i, i + 1), (int) (frames[i] >>> 48), (int) (frames[i] >>> 32 & 65535) + asc);
        IndexColorModel cm = new IndexColorModel(1, 2, new byte[] {0, (byte) c.getRed()},
            new byte[] {0, (byte) c.getGreen()}, new byte[] {0, (byte) c.getBlue()}, 0);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cm);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.getRaster().setSample(x, y, 0, (argb.getRGB(x, y) >>> 24) > 127 ? 1 : 0);
        ImageIO.write(img, "png", OUT.resolve(name).toFile());
    }

    /**
     * Records 0-134: one group of 100 ms (breath 129: 400 ms, 130: 1200 ms, lunge 118: 800 ms) showing frame 0 of the sheet the record is drawn with.
     * Actors (boss, enemies, gates, player) are anchored bottom-centre, the main-menu layers
     * 92/93 stack title over subtitle, everything else is centred.
     */
    static void animations() throws IOException {
        int[] sheetOf = new int[135];
        for (int i = 0; i < 16; i++) sheetOf[i] = 137 + i / 4;
        fill(sheetOf, 16, 19, 136); fill(sheetOf, 20, 39, 141); fill(sheetOf, 40, 55, 142);
        fill(sheetOf, 56, 77, 143); fill(sheetOf, 82, 85, 151); fill(sheetOf, 86, 90, 152);
        fill(sheetOf, 95, 106, 163); fill(sheetOf, 107, 108, 164); fill(sheetOf, 109, 117, 165);
        fill(sheetOf, 118, 134, 166); sheetOf[91] = 152;
        int titleH = frameSize.get(160)[1], subH = frameSize.get(161)[1];
        for (int i = 0; i < 135; i++) {
            int[] s = sheetOf[i] == 0 ? new int[] {0, 0} : frameSize.get(sheetOf[i]);
            boolean actor = (i >= 16 && i <= 19) || (i >= 56 && i <= 77) || (i >= 86 && i <= 91) || i >= 118;
            int dx = s[0] / 2, dy = actor ? s[1] : s[1] / 2;
            if (i == 92) { dx = frameSize.get(160)[0] / 2; dy = titleH + subH; }
            if (i == 93) { dx = frameSize.get(161)[0] / 2; dy = subH; }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeByte(0); d.writeByte(1); d.writeByte(1);
            // The breath (129 on foot, 130 in flight) spawns its effects 200 ms, and in flight also
            // 600 and 1000 ms, into the animation, so these two last past that; the lunge (118)
            // leaps 400 ms in and hits from 300 to 700 ms.
            d.writeShort(i == 129 ? 400 : i == 130 ? 1200 : i == 118 ? 800 : 100); d.writeByte(1);
            d.writeByte(0); d.writeShort(dx); d.writeShort(dy);
            rec[i] = b.toByteArray();
        }
    }

    static void fill(int[] t, int from, int to, int v) { for (int i = from; i <= to; i++) t[i] = v; }

    /** s32 length, then: s32 base (= 8 * count), s32 count, count x {s32 length, s32 offset}, data. */
    static void writeArchive() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream idx = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(idx);
        Map<byte[], Integer> at = new IdentityHashMap<>();
        t.writeInt(8 * RECORDS);
        t.writeInt(RECORDS);
        for (int i = 0; i < RECORDS; i++) {
            if (rec[i] == null) throw new IllegalStateException("record " + i);
            if (!at.containsKey(rec[i])) { at.put(rec[i], data.size()); data.write(rec[i]); }
            t.writeInt(rec[i].length);
            t.writeInt(at.get(rec[i]));
        }
        DataOutputStream o = new DataOutputStream(new FileOutputStream(OUT.resolve("b.mbf").toFile()));
        o.writeInt(idx.size() + data.size());
        idx.writeTo(o);
        data.writeTo(o);
        o.close();
    }

    /** lang.txt "en,fr"; each .dat: s32 N, s32 4N, N+1 offsets (the last ends the data), UTF strings. */
    static void strings() throws IOException {
        String[][] s = new String[2][112];
        for (String[] l : s) Arrays.fill(l, "");
        for (String line : Files.readAllLines(SRC.resolve("strings.tsv"), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.isEmpty()) continue;
            String[] p = line.split("\t");
            for (int k = 0; k < 2; k++) {
                for (char ch : p[k + 1].toCharArray())
                    if (GLYPHS.indexOf(ch) < 0) throw new IllegalStateException("no glyph for " + ch);
                s[k][Integer.parseInt(p[0])] = p[k + 1];
            }
        }
        String[] names = {"en", "fr"};
        for (int k = 0; k < 2; k++) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream bd = new DataOutputStream(body);
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(file);
            d.writeInt(112);
            d.writeInt(4 * 112);
            for (String str : s[k]) { d.writeInt(body.size()); bd.writeUTF(str); }
            d.writeInt(body.size());
            body.writeTo(d);
            Files.write(OUT.resolve(names[k] + ".dat"), file.toByteArray());
        }
        Files.write(OUT.resolve("lang.txt"), "en,fr".getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Each .area: 6 skipped bytes; a map of 22-px cells, 12 rows, drawn with frame 0 of the theme
     * sheet, its bottom row the floor (the final arena: rows 8-11, top at y 176, where its scenes
     * land the boss's attacks); collision bytes with the floor rows solid (1); one
     * background rectangle. Platform and flight levels (40 columns) hold one of each object the code
     * handles: start (0), checkpoint (1), pickups 17-27, walls 48-57, gates 59-62 and 91 (each
     * opened by the breath slot its pickup 22-25 gives), the exit (15) at the end, an enemy path
     * of each type 0-7 and a type-32 pad pair. Boss arenas are one screen (11 columns) with only
     * a start: the fight ends the level, and the final arena's two paths are added by the code.
     */
    static void levels() throws IOException {
        String[] files = {"g_tutorial_temple", "g_boss_celestial", "g_level_temple", "g_flight_temple",
            "g_level_grove", "g_flight_grove", "g_level_arena", "g_flight_arena", "g_level_celestial",
            "g_flight_malefor", "g_level_malefor", "g_boss_malefor"};
        int h = 12;
        for (String name : files) {
            boolean boss = name.startsWith("g_boss");
            int w = boss ? 11 : 40;
            int floorRow = name.equals("g_boss_malefor") ? 8 : h - 1, floorY = floorRow * 22;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.write(new byte[6]);
            d.writeShort(w); d.writeShort(h); d.writeByte(22); d.writeByte(22);
            // 14 cell references, frames of sheet 137: the boss fights place cells 1, 2 and 13
            d.writeByte(14); d.writeByte(0); d.writeByte(0); d.writeByte(0); d.writeByte(1);
            d.writeShort(137); d.writeByte(14);
            for (int i = 0; i < 14; i++) { d.writeByte(i % 4); d.writeByte(0); }
            d.writeByte(0);
            for (int i = 0; i < w * h; i++) d.writeByte(i / w >= floorRow ? 0 : 255);
            d.writeByte(1);
            for (int i = 0; i < w * h; i++) d.writeByte(i / w >= floorRow ? 1 : 0);
            // one rectangle, the playfield's background: x, y, width, height, colour, layer 1
            d.writeByte(1);
            d.writeShort(0); d.writeShort(0); d.writeShort(w * 22); d.writeShort(320); d.writeInt(0x203040); d.writeByte(1);
            java.util.List<int[]> objects = new java.util.ArrayList<>();
            objects.add(new int[]{44, floorY, 0});
            if (!boss) {
                objects.add(new int[]{110, floorY, 1});
                for (int t = 17; t <= 27; t++) objects.add(new int[]{150 + 20 * (t - 17), floorY - 22, t});
                for (int t = 48; t <= 57; t++) objects.add(new int[]{380 + 10 * (t - 48), floorY, t});
                int[] gates = {59, 60, 61, 62, 91};
                for (int k = 0; k < 5; k++) objects.add(new int[]{700 + 26 * k, floorY, gates[k]});
                objects.add(new int[]{840, floorY, 15});
            }
            d.writeByte(objects.size());
            for (int[] o : objects) { d.writeShort(o[0]); d.writeShort(o[1]); d.writeByte(o[2]); }
            if (boss) { d.writeByte(0); }
            else {
                d.writeByte(9);
                for (int t = 0; t < 8; t++) { d.writeByte(2); d.writeShort(450 + 25 * t); d.writeShort(floorY + 1); d.writeShort(480 + 25 * t); d.writeShort(floorY + 1); d.writeByte(t); }
                d.writeByte(2); d.writeShort(150); d.writeShort(floorY + 1); d.writeShort(600); d.writeShort(floorY + 1); d.writeByte(32);
            }
            Files.write(OUT.resolve(name + ".area"), b.toByteArray());
        }
    }
}
