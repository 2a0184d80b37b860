/*
 * Stand-in, not the game's server: the world of the stand-in server (StubServer), read from the
 * plain text files in stubs/world, and the encoders that turn it into the formats the client
 * reads: the item database, the tileset as stripped PNGs, the minimap colours, the LZSS map and
 * the object scripts of packet 24.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class StubWorld {
    /** A row of item words (10, or 11 with word 10 when the row is carried) and its name. */
    public static final class Row {
        public final short[] w;
        public final String name;

        Row(short[] w, String name) {
            this.w = w;
            this.name = name;
        }

        Row copy(int size) {
            short[] c = new short[size];
            System.arraycopy(w, 0, c, 0, Math.min(size, w.length));
            return new Row(c, name);
        }
    }

    public static final class Monster {
        public short[] w = new short[24];
        public String name;
        public String[] lines = new String[5];
        public int colour;
    }

    public static final class MapInfo {
        public int id;
        public String name;
        public int tileset;
        public int stage;
        public List<int[]> exits = new ArrayList<int[]>();
        public List<Integer> monsters = new ArrayList<Integer>();
        public List<byte[]> objects = new ArrayList<byte[]>();
        public List<String> objectNames = new ArrayList<String>();
        public byte[] cells = new byte[2 + 2 * 64 * 64 + 512];
    }

    public final Map<String, String> settings = new HashMap<String, String>();
    public final Map<String, String> messages = new HashMap<String, String>();
    public final List<String[]> accounts = new ArrayList<String[]>();
    public final List<String[]> characters = new ArrayList<String[]>();
    /** The server list: "region", the region's name, then its servers' names. */
    public final List<String[]> regions = new ArrayList<String[]>();
    public final Map<Short, Row> items = new LinkedHashMap<Short, Row>();
    public final Map<Short, Row> skills = new LinkedHashMap<Short, Row>();
    public final List<Short> starterSkills = new ArrayList<Short>();
    public final List<Short> skillShop = new ArrayList<Short>();
    public final Map<Integer, Monster> monsters = new HashMap<Integer, Monster>();
    public final Map<Integer, MapInfo> maps = new HashMap<Integer, MapInfo>();
    public int[] levels;
    public short[] startStats = new short[10];
    /** What each map character stands for: layer 0 tile, layer 1 tile (-1 none), blocked. */
    private final Map<Character, int[]> legend = new HashMap<Character, int[]>();
    /** Colours of the tileset: the tile with index i is filled with palette[i % length]. */
    public int[] palette;

    private final File dir;

    public StubWorld(File dir) throws IOException {
        this.dir = dir;
        for (String[] f : lines(new File(dir, "world.txt"))) {
            String key = f[0];
            if (key.equals("account")) {
                accounts.add(new String[] {f[1], f[2]});
            } else if (key.equals("character")) {
                characters.add(f);
            } else if (key.equals("region")) {
                regions.add(f);
            } else if (key.equals("message")) {
                messages.put(f[1], f[2]);
            } else if (key.equals("levels")) {
                levels = new int[f.length - 1];
                for (int i = 1; i < f.length; i++) {
                    levels[i - 1] = Integer.parseInt(f[i]);
                }
            } else if (key.equals("stats")) {
                for (int i = 0; i < 10; i++) {
                    startStats[i] = (short) num(f[i + 1]);
                }
            } else if (key.equals("palette")) {
                palette = new int[f.length - 1];
                for (int i = 1; i < f.length; i++) {
                    palette[i - 1] = num(f[i]);
                }
            } else if (key.equals("tile")) {
                legend.put(f[1].charAt(0), new int[] {num(f[2]), num(f[3]), num(f[4])});
            } else if (key.equals("item")) {
                items.put((short) num(f[1]), row(f, 10));
            } else if (key.equals("skill")) {
                Row r = row(f, 9);
                skills.put(r.w[1], r);
                if (f[f.length - 1].equals("starter")) {
                    starterSkills.add(r.w[1]);
                } else {
                    skillShop.add(r.w[1]);
                }
            } else if (key.equals("monster")) {
                Monster m = new Monster();
                for (int i = 0; i < 24; i++) {
                    m.w[i] = (short) num(f[i + 2]);
                }
                m.colour = num(f[26]);
                m.name = f[27];
                for (int i = 0; i < 5; i++) {
                    m.lines[i] = f.length > 28 + i ? f[28 + i] : "";
                }
                monsters.put(num(f[1]), m);
            } else if (key.equals("map")) {
                MapInfo map = readMap(new File(dir, f[2]));
                map.id = num(f[1]);
                maps.put(map.id, map);
            } else {
                settings.put(key, f.length > 1 ? f[1] : "");
            }
        }
    }

    /** The words of a data line: the numbers after the keyword, then the name. */
    private static Row row(String[] f, int words) {
        short[] w = new short[words];
        for (int i = 0; i < words; i++) {
            w[i] = (short) num(f[i + 1]);
        }
        return new Row(w, f[words + 1]);
    }

    static int num(String s) {
        return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    /** The lines of a data file split at blanks, without blank lines and comments. */
    private static List<String[]> lines(File file) throws IOException {
        List<String[]> out = new ArrayList<String[]>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.equals("#") && !line.startsWith("# ")) {
                    out.add(line.split("\\s+"));
                }
            }
        } finally {
            in.close();
        }
        return out;
    }

    // A map file: settings, exits, monster kinds, objects with their scripts, then 64 rows.
    private MapInfo readMap(File file) throws IOException {
        MapInfo map = new MapInfo();
        List<String[]> ls = lines(file);
        int row = 0;
        Script script = null;
        for (String[] f : ls) {
            String key = f[0];
            if (row > 0 || key.equals("rows")) {
                if (key.equals("rows")) {
                    row = 1;
                    continue;
                }
                String cells = f[0];
                for (int x = 0; x < 64; x++) {
                    int[] t = legend.get(cells.charAt(x));
                    int y = row - 1;
                    map.cells[2 + y * 64 + x] = (byte) t[0];
                    map.cells[2 + 4096 + y * 64 + x] = (byte) t[1];
                    if (t[2] != 0) {
                        map.cells[2 + 8192 + y * 8 + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
                row++;
            } else if (key.equals("name")) {
                map.name = f[1];
            } else if (key.equals("tileset")) {
                map.tileset = num(f[1]);
            } else if (key.equals("stage")) {
                map.stage = num(f[1]);
            } else if (key.equals("exit")) {
                map.exits.add(new int[] {num(f[1]), num(f[2]), num(f[3]), num(f[4]), num(f[5])});
            } else if (key.equals("monster")) {
                map.monsters.add(num(f[1]));
            } else if (key.equals("object")) {
                script = new Script(f);
                map.objectNames.add(f[4]);
            } else if (key.equals("end")) {
                map.objects.add(script.bytes());
                script = null;
            } else {
                script.line(f);
            }
        }
        map.cells[0] = 64;
        map.cells[1] = 64;
        return map;
    }

    /**
     * An object's record after its label: 4 header bytes (kind, tile x, tile y, block count) and
     * its script blocks. A block is its conditions, then a body of one text page group that the
     * dialog shows, an optional note (the quest-log line), and the events that run at its end.
     */
    private static final class Script {
        private final byte[] header = new byte[4];
        private final ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        private DataOutputStream conditions;
        private ByteArrayOutputStream conditionBytes;
        private StringBuilder text;
        private String note;
        private String accept;
        private String decline;
        private ByteArrayOutputStream events;
        private DataOutputStream ev;
        private int eventCount;

        Script(String[] f) {
            header[0] = (byte) num(f[1]);
            header[1] = (byte) num(f[2]);
            header[2] = (byte) num(f[3]);
        }

        void line(String[] f) throws IOException {
            String key = f[0];
            if (key.equals("block")) {
                finishBlock();
                header[3]++;
                conditionBytes = new ByteArrayOutputStream();
                conditions = new DataOutputStream(conditionBytes);
                text = new StringBuilder();
                note = null;
                accept = " ";
                decline = " ";
                events = new ByteArrayOutputStream();
                ev = new DataOutputStream(events);
                eventCount = 0;
                condition(f, 1);
            } else if (key.equals("say")) {
                // Each line starts a new row of the 8-char dialog rows.
                String s = join(f, 1);
                text.append(s);
                while (text.length() % 8 != 0) {
                    text.append(' ');
                }
            } else if (key.equals("note")) {
                note = join(f, 1);
            } else if (key.equals("accept")) {
                accept = join(f, 1);
            } else if (key.equals("decline")) {
                decline = join(f, 1);
            } else if (key.equals("do")) {
                event(f);
            }
        }

        // Conditions, joined by "and": the first joins by or, since the result starts false.
        private void condition(String[] f, int i) throws IOException {
            int joiner = 1;
            while (i < f.length) {
                int negate = 0;
                if (f[i].equals("not")) {
                    negate = 0x80;
                    i++;
                }
                String c = f[i];
                conditions.writeByte(joiner);
                if (c.equals("always")) {
                    conditions.writeByte(16 | negate);
                    conditions.writeByte(0);
                    i += 1;
                } else if (c.equals("flag")) {
                    int v = f[i + 2].equals("is") ? i + 3 : i + 2;
                    conditions.writeByte(num(f[v]) | negate);
                    conditions.writeShort(num(f[i + 1]));
                    i = v + 1;
                } else if (c.equals("item")) {
                    conditions.writeByte(4 | negate);
                    conditions.writeShort(num(f[i + 1]));
                    conditions.writeByte(num(f[i + 2]));
                    i += 3;
                } else if (c.equals("money")) {
                    conditions.writeByte(8 | negate);
                    conditions.writeInt(num(f[i + 1]));
                    i += 2;
                } else if (c.equals("level")) {
                    conditions.writeByte(16 | negate);
                    conditions.writeByte(num(f[i + 1]));
                    i += 2;
                } else if (c.equals("class")) {
                    conditions.writeByte(32 | negate);
                    conditions.writeByte(num(f[i + 1]));
                    i += 2;
                } else {
                    throw new IOException("unknown condition " + c);
                }
                if (i < f.length && f[i].equals("and")) {
                    i++;
                }
                joiner = 0;
            }
            conditions.writeByte(-1);
        }

        private void event(String[] f) throws IOException {
            String e = f[1];
            eventCount++;
            if (e.equals("flag")) {
                ev.writeByte(0);
                ev.writeShort(num(f[2]));
                ev.writeByte(num(f[3]));
            } else if (e.equals("give") || e.equals("take")) {
                ev.writeByte(4);
                ev.writeShort(num(f[2]));
                ev.writeByte(e.equals("give") ? num(f[3]) : -num(f[3]));
            } else if (e.equals("chance")) {
                ev.writeByte(num(f[2]));
                ev.writeShort(num(f[3]));
                ev.writeByte(num(f[4]));
                ev.writeByte(num(f[5]));
            } else if (e.equals("money")) {
                ev.writeByte(8);
                ev.writeInt(num(f[2]));
            } else if (e.equals("heal")) {
                ev.writeByte(16);
                ev.writeByte(0);
            } else if (e.equals("class")) {
                ev.writeByte(32);
                ev.writeByte(num(f[2]));
            } else if (e.equals("exp")) {
                ev.writeByte(64);
                ev.writeInt(num(f[2]));
            } else if (e.equals("points")) {
                ev.writeByte(65);
                ev.writeInt(num(f[2]));
            } else if (e.equals("region")) {
                ev.writeByte(66);
                for (int i = 2; i < 6; i++) {
                    ev.writeByte(num(f[i]));
                }
            } else if (e.equals("battle")) {
                ev.writeByte(67);
            } else if (e.equals("report")) {
                ev.writeByte(68);
                ev.writeShort(num(f[2]));
            } else if (e.equals("warp")) {
                ev.writeByte(69);
                ev.writeByte(num(f[2]));
                ev.writeByte(num(f[3]));
                ev.writeByte(num(f[4]));
            } else if (e.equals("title")) {
                ev.writeByte(72);
                ev.writeByte(num(f[2]));
            } else {
                throw new IOException("unknown event " + e);
            }
        }

        // Body. Without a note: a page-group count of -1, the text, and the events that run when
        // the dialog ends. With a note, an offer the player takes with OK or turns down with
        // Back: 4, the groups shown on turning it down, on the offer and on taking it, the note,
        // then the length of the events run on taking it, those events, and none on turning it
        // down.
        private void finishBlock() throws IOException {
            if (conditions == null) {
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(body);
            if (note != null) {
                b.writeByte(4);
                group(b, decline);
                group(b, text.toString());
                group(b, accept);
                group(b, note);
                b.writeShort(1 + events.size());
                b.writeByte(eventCount);
                b.write(events.toByteArray());
                b.writeByte(0);
            } else {
                b.writeByte(-1);
                group(b, text.toString());
                b.writeShort(0);
                b.writeByte(eventCount);
                b.write(events.toByteArray());
            }
            DataOutputStream out = new DataOutputStream(blocks);
            out.writeShort(0);
            out.write(conditionBytes.toByteArray());
            out.writeShort(body.size());
            out.write(body.toByteArray());
            conditions = null;
        }

        private static void group(DataOutputStream b, String s) throws IOException {
            b.writeByte(s.length());
            b.writeChars(s);
        }

        byte[] bytes() throws IOException {
            finishBlock();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(header);
            if (header[3] != 0) {
                new DataOutputStream(out).writeShort(blocks.size());
                out.write(blocks.toByteArray());
            }
            return out.toByteArray();
        }
    }

    static String join(String[] f, int from) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < f.length; i++) {
            s.append(i > from ? " " : "").append(f[i]);
        }
        return s.toString();
    }

    /** The bytes of a file of the world, such as the picture that objects are drawn with. */
    public byte[] file(String name) throws IOException {
        return java.nio.file.Files.readAllBytes(new File(dir, name).toPath());
    }

    // ---------------------------------------------------------------- encoders

    /** The item database of packet 25 (RMS "shop"): count, then 10 words and a name each. */
    public byte[] itemDatabase() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(items.size());
        for (Row r : items.values()) {
            for (int i = 0; i < 10; i++) {
                out.writeShort(r.w[i]);
            }
            out.writeByte(r.name.length());
            out.writeChars(r.name);
        }
        return bytes.toByteArray();
    }

    /** The minimap colours (RMS "mc"): R, G, B of each of the 128 tile numbers. */
    public byte[] minimapColours() {
        byte[] mc = new byte[384];
        for (int i = 0; i < 128; i++) {
            int c = palette[i % palette.length];
            mc[3 * i] = (byte) (c >> 16);
            mc[3 * i + 1] = (byte) (c >> 8);
            mc[3 * i + 2] = (byte) c;
        }
        return mc;
    }

    /**
     * The tileset of packet 25 as the client stores it: the shared head (palette size, IEND,
     * signature, IHDR of a 16x16 indexed tile, PLTE, tRNS), then 12 parts of 10 tiles, each an
     * IDAT length and the IDAT data with its CRC. Tile i is filled with colour i of the palette,
     * offset by the tileset number so that each tileset looks different.
     */
    public byte[][] tileset(int id) throws IOException {
        int n = palette.length;
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(head);
        h.writeByte(n);
        chunk(h, "IEND", new byte[0]);
        h.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(h, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 3, 0, 0, 0});
        byte[] plte = new byte[3 * n];
        for (int i = 0; i < n; i++) {
            int c = palette[(i + id) % n];
            plte[3 * i] = (byte) (c >> 16);
            plte[3 * i + 1] = (byte) (c >> 8);
            plte[3 * i + 2] = (byte) c;
        }
        chunk(h, "PLTE", plte);
        byte[] trns = new byte[n];
        java.util.Arrays.fill(trns, (byte) 255);
        chunk(h, "tRNS", trns);
        byte[][] parts = new byte[13][];
        parts[0] = head.toByteArray();
        for (int k = 0; k < 12; k++) {
            ByteArrayOutputStream part = new ByteArrayOutputStream();
            DataOutputStream p = new DataOutputStream(part);
            for (int t = 10 * k; t < 10 * k + 10; t++) {
                byte[] raw = new byte[16 * 17];
                for (int y = 0; y < 16; y++) {
                    for (int x = 1; x < 17; x++) {
                        raw[17 * y + x] = (byte) (t % n);
                    }
                }
                byte[] data = deflate(raw);
                p.writeShort(data.length);
                p.write(data);
                p.writeInt(crc("IDAT", data));
            }
            parts[k + 1] = part.toByteArray();
        }
        return parts;
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt(crc(type, data));
    }

    private static int crc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        return (int) crc.getValue();
    }

    private static byte[] deflate(byte[] raw) {
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[raw.length + 64];
        int len = d.deflate(buf);
        d.end();
        byte[] out = new byte[len];
        System.arraycopy(buf, 0, out, 0, len);
        return out;
    }

    /**
     * The map as the LZSS stream the client decodes: the length, little-endian, then groups of
     * a flag byte and 8 items; every item here is a literal, so every flag byte is FF.
     */
    public static byte[] lzss(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data.length & 0xff);
        out.write(data.length >> 8);
        for (int i = 0; i < data.length; i += 8) {
            out.write(0xff);
            out.write(data, i, Math.min(8, data.length - i));
        }
        return out.toByteArray();
    }

    /** The 11x14 battle backdrop (RMS "ft"): the ground tile of the map's centre everywhere. */
    public static byte[] battleMap(MapInfo map) {
        byte[] ft = new byte[2 + 2 * 11 * 14];
        ft[0] = 11;
        ft[1] = 14;
        for (int i = 0; i < 11 * 14; i++) {
            ft[2 + i] = map.cells[2 + 32 * 64 + 32];
            ft[2 + 154 + i] = -1;
        }
        return ft;
    }

    /**
     * A one-frame animation entry (.ac) that draws one filled shape in the colour 0xRGB:
     * shape 253 an ellipse w x h standing on the draw point, 254 a box.
     */
    public static byte[] shape(int op, int colour, int w, int h) {
        int rg = (colour >> 4) & 0xff;
        int b = ((colour & 0xf) >> 1) << 5 | 0x10;
        if (op == 253) {
            return new byte[] {1, 0, 8, 1, (byte) 253, (byte) rg, (byte) b, (byte) (-w / 2), (byte) -h, (byte) w, (byte) h};
        }
        return new byte[] {1, 0, 8, 1, (byte) 254, (byte) rg, (byte) b, (byte) (-w / 2), (byte) -h, (byte) (w / 2), 0};
    }
}
