// MakeResources: writes, at build time, every resource file GameScreen reads: "i" (index
// tables), "p" and "g0".."g6" (placeholder art), "l" (texts), "s" (sounds), "b0" (tile, actor
// and tile-sound tables), "b4" (stage table) and "b1" (level maps, scripts and object files).
// Texts come from <dataDir>/strings.txt, levels from <dataDir>/levels.txt; keys, menus, sprites
// and sounds are the tables below. All values are big-endian and signed (WAV inside "s" is
// little-endian). Run: java src/build/MakeResources.java <outputDir> [dataDir=src/main/data]
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class MakeResources {
    static final short[] sh = new short[894]; // the 894 shorts of "i"
    static final int[] di = new int[693];     // the 693 ints of "i"
    static final byte[] sampleType = new byte[23];
    static Path out, dataDir;

    public static void main(String[] args) throws IOException {
        out = Paths.get(args[0]);
        dataDir = Paths.get(args.length > 1 ? args[1] : "src/main/data");
        Files.createDirectories(out);
        keys();
        menus();
        art();
        texts();
        sounds();
        levels();
        tileTables();
        Bin i = new Bin();
        i.bytes(sampleType);
        for (short v : sh) i.s16(v);
        for (int v : di) i.s32(v);
        i.save("i");
    }

    /** Growing big-endian byte buffer. */
    static class Bin extends DataOutputStream {
        Bin() { super(new ByteArrayOutputStream()); }
        byte[] get() { return ((ByteArrayOutputStream) out).toByteArray(); }
        void s8(int v) { run(() -> writeByte(v)); }
        void s16(int v) { run(() -> writeShort(v)); }
        void s32(int v) { run(() -> writeInt(v)); }
        void bytes(byte[] b) { run(() -> write(b)); }
        void utf(String s) { run(() -> writeUTF(s)); }
        void save(String name) throws IOException { Files.write(MakeResources.out.resolve(name), get()); }
        interface Io { void go() throws IOException; }
        static void run(Io io) { try { io.go(); } catch (IOException e) { throw new UncheckedIOException(e); } }
    }

    // ---- key lists, sh[0..29]. Queued key = MicroEmulator key code + 50: up -1 -> 49,
    // down -2 -> 48, left -3 -> 47, right -4 -> 46, select -5 -> 45, left soft -6 -> 44,
    // right soft -7 -> 43, '0'..'9' (48..57) -> 98..107, '*' (42) -> 92.
    static final int[][] KEYS = {
        {49, 100},          // 0  up (also '2')        131072
        {48, 106},          // 2  down ('8')           131074
        {47, 102},          // 4  left ('4')           131076
        {46, 104},          // 6  right ('6')          131078
        {44, 45, 103},      // 8  OK: left soft, select, '5'   196616
        {45, 103},          // 11 launch: select, '5'  131083
        {49, 100},          // 13 menu up              131085
        {48, 106},          // 15 menu down            131087
        {44, 45, 103},      // 17 menu select / yes    196625 (sh[17] is injected to skip the splash)
        {43, 92},           // 20 pause: right soft, '*'  131092
        {44, 45, 103, 43},  // 22 splash skip          262166
        {46, 104},          // 26 slider +             131098
        {47, 102},          // 28 slider -             131100
    };

    static void keys() {
        int k = 0;
        for (int[] list : KEYS) for (int v : list) sh[k++] = (short) v;
        check(k == 30, "key lists must fill sh[0..29]");
    }

    // ---- menus. Page descriptors (type, title, ...) at sh[638+d], page offsets at sh[736+p],
    // items (kind, arg, state, label) at sh[758+4i]. Types: 0 list, 5 stage rows, 1 text page
    // (source 1, string), 2 custom screen.
    static final int[][][] PAGES = {
        // pages using it, descriptor
        {{0}, {0, -1, 5, 0, 1, 2, 3, 5}},                // root: Play Options Extras Help Exit
        {{1}, {0, 0, 5, 4, 6, 8, 29, 11}},               // options
        {{2}, {0, 15, 5, 9, 14, 10, 1, 5}},              // pause menu
        {{3, 11, 12, 13, 15}, {1, 65, 1, 66}},           // help text (+ version); unused pages
        {{4}, {0, 64, 3, 31, 32, 33}},                   // extras
        {{5}, {2, -1}},                                  // rank screen
        {{6}, {2, 68}},                                  // world cards
        {{7}, {5, 33, 6, 21, 22, 23, 24, 25, 26}},       // world 0 stages
        {{8}, {5, 35, 5, 21, 22, 23, 24, 25}},           // world 1 stages
        {{9}, {5, 37, 5, 21, 22, 23, 24, 25}},           // world 2 stages
        {{10}, {2, 70}},                                 // level select
        {{14}, {1, 14, 1, 67}},                          // "progress reset"
        {{16, 17, 18, 19, 20, 21}, {2, 64}},             // rewards, free play, locked texts
    };
    // Items 0..33: kind (1 submenu, 2/3 action, 4 toggle, 5 slider), arg (page; option byte;
    // 1 = confirm first), state (0 on, 1 grey, 2 hidden), label string.
    static final int[][] ITEMS = {
        {1, 5, 0, 63},  // 0 Play -> page 5
        {1, 1, 0, 0},   // 1 Options
        {1, 4, 0, 64},  // 2 Extras
        {1, 3, 0, 65},  // 3 Help
        {4, 0, 0, 1},   // 4 Sound on/off
        {2, 1, 0, 8},   // 5 Exit (confirm)
        {5, 0, 0, 12},  // 6 Volume
        {2, 1, 0, 60},  // 7 "Enable sound?" question
        {4, 1, 0, 13},  // 8 Vibration
        {2, 0, 0, 9},   // 9 Resume
        {3, 0, 0, 17},  // 10 View map
        {2, 0, 0, 6},   // 11 Back
        {2, 0, 0, 2},   // 12 dialog yes
        {2, 0, 0, 3},   // 13 dialog no
        {3, 1, 0, 16},  // 14 Restart level (confirm)
        {1, 6, 0, 57},  // 15 rank screen -> world cards
        {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, // 16-19 unused
        {3, 0, 0, 5},   // 20 start the chosen level
        {3, 0, 0, 39}, {3, 0, 0, 39}, {3, 0, 0, 39}, {3, 0, 0, 39}, {3, 0, 0, 39}, {3, 0, 0, 39},
                        // 21-26 stage rows (state rewritten by the game)
        {3, 0, 0, 39},  // 27 unused stage
        {0, 0, 0, 0},   // 28 unused
        {3, 1, 0, 14},  // 29 Reset progress (confirm)
        {0, 0, 0, 0},   // 30 unused
        {3, 0, 0, 72},  // 31 Bonus art
        {3, 0, 0, 73},  // 32 Secret
        {3, 0, 0, 74},  // 33 Free play
    };

    static void menus() {
        int d = 0;
        for (int[][] page : PAGES) {
            for (int p : page[0]) sh[736 + p] = (short) d;
            for (int v : page[1]) sh[638 + d++] = (short) v;
        }
        check(d <= 98 && ITEMS.length == 34, "menu tables too big");
        for (int i = 0; i < 34; i++) for (int j = 0; j < 4; j++) sh[758 + 4 * i + j] = (short) ITEMS[i][j];
    }

    // ---- art. Every sprite id 0..410 is a placeholder: a plain box of one colour. Line format:
    // "ids WxH RRGGBB flips"; later lines override earlier ones.
    // flips = the variant codes the code draws (1 rot 90 cw, 2 rot 180, 3 rot 90 ccw, 4 mirror
    // left-right, 5 mirror top-bottom).
    static final String[] SPRITES = {
        "0-410 32x32 283858 -",    // background layers (188-206, 300-311, 407-410)
        "0-3 40x40 3C7848 -",      // menu scenery
        "4 60x40 3C7848 -",
        "5-7 6x6 FFF070 -",        // particles, aim guide
        "8 10x10 FFF070 -",
        "9 40x40 5078C8 -",        // menu corner
        "10-12 8x8 FFB040 123",    // launch blast, sparks
        "13 20x20 F0F0F0 -",       // ball
        "14-21 20x20 F0F0F0 123",
        "22-24 16x16 FF9020 -",    // HUD icons
        "25 6x10 FFFFFF 4",        // row marker
        "26-37 12x20 FFFFFF -",    // digits 0-9, '/'
        "37 13x20 FFFFFF -",       // '*'
        "38 18x18 FF9020 -",       // clock
        "39 22x22 606060 -",       // stage cell: not cleared
        "40 22x22 40C040 -",       //   cleared
        "41 22x22 FFD000 -",       //   all stars
        "42 32x32 606060 -",       // big cell icons on the level page (above the "Best" line)
        "43 32x32 40C040 -",
        "44 32x32 FFD000 -",
        "45 16x16 FF5020 -",       // medal (unlike the all-stars yellow it sits on)
        "46-48 160x90 7040A0 -",   // splash pictures
        "49-50 160x40 A060D0 -",
        "51 10x16 FFFFFF 4",       // side arrow
        "52-64 40x40 3C7848 -",    // rank screen scenery
        "54 200x60 E0B000 -",      // logo
        "65-68 50x50 3060C0 -",    // world cards
        "68 50x50 707070 -",       //   locked world
        "69 20x20 FFFFFF -",       // card selector
        "70 24x24 FFD000 -",
        "71-82 50x60 E080A0 -",    // message portraits
        "83-84 8x8 D0D0FF 123",    // message box border
        "85 24x24 40E0E0 -",       // key icons: centre, up (89), up-right (90)
        "86 14x12 40C040 -",       // power bar
        "87 4x12 40C040 4",
        "88 4x12 F04040 -",
        "89 24x24 40E0E0 135",
        "90 24x24 40E0E0 123",
        "91-94 22x22 909090 -",    // pinned tiles
        "95-187 22x22 806040 -",   // tileset world 2 (theme 2)
        "193-194 32x32 283858 4",
        "207-299 22x22 806040 -",  // tileset world 1 (theme 3)
        "312 16x8 6080FF 4",       // splash, drop
        "313 4x4 6080FF 123",
        "314-406 22x22 806040 -",  // tileset world 0 (theme 1)
    };
    // Tile sprites at tileset base + r0 (bases 314, 207, 95 for worlds 0, 1, 2): offset, colour.
    static final int[] TILESETS = {314, 207, 95};
    static final int[] WALLS = {0x7088A0, 0x906848, 0x807090};
    static final int[][] TILE_LOOK = {
        {2, 0x30D030}, {3, 0xFFE020}, {4, 0x4070FF}, {5, 0xFF3030},     // goal, star, sign, hazard
        {6, 0xC040C0}, {7, 0xE060E0}, {8, 0xFF80FF}, {9, 0xE060E0},     // animated record 6
        {45, 0x404050},                                                 // drawn under ':' cells
    };
    // Image groups in record order: 0 always, 1 splash, 2 menus, 3 game, 4..6 tilesets.
    static final String[] GROUPS = {
        "0-7 9 12 13 14 25 26-37 39-45", "46-50", "51-70", "8 10 11 15-24 38 71-94",
        "95-206", "207-313", "314-410"};

    static int[] w = new int[411], h = new int[411], rgb = new int[411];
    static String[] flips = new String[411];

    static void art() throws IOException {
        for (String line : SPRITES) {
            String[] f = line.split(" ");
            String[] wh = f[1].split("x");
            for (int id : ids(f[0])) {
                w[id] = Integer.parseInt(wh[0]);
                h[id] = Integer.parseInt(wh[1]);
                rgb[id] = Integer.parseInt(f[2], 16);
                flips[id] = f[3].equals("-") ? "" : f[3];
            }
        }
        for (int t = 0; t < 3; t++) {
            rgb[TILESETS[t] + 1] = WALLS[t];
            for (int[] look : TILE_LOOK) rgb[TILESETS[t] + look[0]] = look[1];
        }
        // "p": one palette per colour: entry 0 transparent (not stored), 1 the colour.
        List<Integer> colours = new ArrayList<>();
        for (int c : rgb) if (!colours.contains(c)) colours.add(c);
        Bin p = new Bin();
        p.s8(colours.size());
        for (int c : colours) { p.s8(2); p.s16(rgb565(c)); }
        p.save("p");
        // "g<N>": per sprite u16 w, u16 h, u8 palette, w*h pixel bytes, u8 variant count, codes.
        int slot = 0;
        for (int g = 0; g < 7; g++) {
            sh[35 + g] = (short) slot;
            Bin b = new Bin();
            for (String part : GROUPS[g].split(" ")) {
                for (int id : ids(part)) {
                    sh[43 + id] = (short) slot;
                    b.s16(w[id]); b.s16(h[id]); b.s8(colours.indexOf(rgb[id]));
                    b.bytes(box(w[id] * h[id]));
                    b.s8(flips[id].length());
                    for (char c : flips[id].toCharArray()) b.s8(c - '0');
                    slot += 1 + flips[id].length();
                }
            }
            b.save("g" + g);
        }
        sh[42] = (short) slot;
        check(slot == 465, "sprite slots must total 465, got " + slot);
    }

    static int rgb565(int c) { return (c >> 8 & 0xF800) | (c >> 5 & 0x7E0) | (c >> 3 & 0x1F); }

    /** n pixels of palette entry 1, the sprite's colour. */
    static byte[] box(int n) {
        byte[] px = new byte[n];
        Arrays.fill(px, (byte) 1);
        return px;
    }

    // ---- texts "l": banks are ids [0,58) [58,62) [62,138) [138,160); di[b] = byte offset of bank b.
    static final int[] BANKS = {0, 58, 62, 138, 160};

    static void texts() throws IOException {
        String[] text = new String[160];
        for (String line : Files.readAllLines(dataDir.resolve("strings.txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            int sp = line.indexOf(' ');
            text[Integer.parseInt(line.substring(0, sp))] = line.substring(sp + 1)
                .replace("\\n", "\n").replace("\\L", "\u0014").replace("\\T", "\u0015").replace("\\C", "\u0016");
        }
        Bin l = new Bin();
        for (int b = 0; b < 5; b++) sh[30 + b] = (short) BANKS[b];
        for (int id = 0, b = 0; id < 160; id++) {
            if (id == BANKS[b]) di[b++] = l.size();
            l.utf(text[id] == null || text[id].isEmpty() ? "-" : text[id]);
        }
        l.save("l");
    }

    // ---- sounds "s": 23 samples in 3 groups (0: sample 0, title; 1: sample 1, menu jingle;
    // 2: samples 2..22, game). A used sample is a whole 0.1 s 8-bit mono 8 kHz WAV square tone
    // (type 3 = audio/x-wav); unused ones have type 0 and no bytes.
    // Pitch in Hz per sample (0 = unused): 0 title, 1 rank, 2 launch, 3 tile sound, 4 knock-out,
    // 10 badge, 11 star, 14 results, 15-18 failure, 19-21 level complete.
    static final int[] PITCH = {523, 659, 880, 440, 196, 0, 0, 0, 0, 0, 1047, 1319, 0, 0, 784,
        220, 233, 247, 262, 698, 784, 880, 0};

    static void sounds() throws IOException {
        short[][] groups = {{1, 0}, {1, 1}, {21, 2}}; // sample count, first sample
        for (int g = 0; g < 3; g++) { sh[454 + g] = groups[g][0]; sh[457 + g] = groups[g][1]; }
        Bin s = new Bin();
        for (int k = 0; k < 23; k++) {
            sh[460 + k] = (short) k;   // cache slot
            di[4 + k] = s.size();      // offset in "s"
            di[27 + k] = 100;          // priority window / tile-sound cooldown, ms
            if (PITCH[k] == 0) continue;
            byte[] wav = wav(PITCH[k], 800);
            sampleType[k] = 3;
            di[50 + k] = wav.length;
            s.bytes(wav);
        }
        s.save("s");
    }

    static byte[] wav(int hz, int n) {
        byte[] b = new byte[44 + n];
        String hdr = "RIFF....WAVEfmt ....";
        for (int i = 0; i < 20; i++) b[i] = (byte) hdr.charAt(i);
        le(b, 4, 36 + n); le(b, 16, 16);
        le(b, 20, 1 | 1 << 16);       // PCM, mono
        le(b, 24, 8000); le(b, 28, 8000);
        le(b, 32, 1 | 8 << 16);       // block align 1, 8 bits
        for (int i = 0; i < 4; i++) b[36 + i] = (byte) "data".charAt(i);
        le(b, 40, n);
        for (int i = 0; i < n; i++) b[44 + i] = (byte) ((i * hz * 2 / 8000 & 1) == 0 ? 0x60 : 0xA0);
        return b;
    }

    static void le(byte[] b, int at, int v) { for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> 8 * i); }

    // ---- levels: "b1" holds every level's map (s16 cells, then W, H), script (s32) and object
    // file (s16 startX, startY, count; per object s8 cell delta, s8 type, s8 tile record).
    // Descriptors di[228+3n] = (b-number, offset, length): maps first (at least 4, so that
    // descriptors 1 and 3, which free play may load as maps, are maps), then scripts.
    // Object file E: b-number sh[483+E], offset di[73+E]. Stage table "b4": 324 ints, world w
    // stage s at w*108+s*18: map, cell count, threshold, then per cell (script, object file, target).
    static final String OBJECTS = "G*?X";          // grid letters of objects
    static final int[] OBJ_TYPE = {1, 3, 4, 5};     // their type (handlers bind by type)
    static final int[] OBJ_TILE = {2, 3, 4, 5};     // their tile record
    static final Map<String, Integer> WORDS = Map.ofEntries(
        Map.entry("ENTRIES", -4), Map.entry("START", -3), Map.entry("STEP", -5), Map.entry("END", -6),
        Map.entry("ON", 1), Map.entry("ONTYPE", 2), Map.entry("HOOK", 3), Map.entry("SET", 1),
        Map.entry("WIN", 10), Map.entry("FAIL", 12), Map.entry("STAR", 16), Map.entry("MSG", 17),
        Map.entry("COLOFF", 8), Map.entry("HIDE", 6), Map.entry("self", -1));
    static final Map<String, Integer> TAGS = Map.of("obj", 0x4000000, "type", 0x8000000,
        "var", 0x2000000, "game", 0x10000000);

    static class Level { String name; List<String> grid = new ArrayList<>(); List<Integer> script = new ArrayList<>(); int index; }

    static void levels() throws IOException {
        Map<String, Level> levels = new LinkedHashMap<>();
        List<int[]> stageRows = new ArrayList<>();
        List<String[]> stageCells = new ArrayList<>();
        Level cur = null;
        String mode = "";
        for (String raw : Files.readAllLines(dataDir.resolve("levels.txt"), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (mode.equals("grid") && !line.isEmpty() && !line.equals("script")) { cur.grid.add(line); continue; }
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash).trim();
            if (line.isEmpty()) continue;
            String[] f = line.split("\\s+");
            if (f[0].equals("level")) { cur = new Level(); cur.name = f[1]; cur.index = levels.size(); levels.put(f[1], cur); mode = "grid"; }
            else if (f[0].equals("script")) mode = "script";
            else if (f[0].equals("stages")) mode = "stages";
            else if (mode.equals("script")) for (String word : f) cur.script.add(word(word));
            else if (mode.equals("stages")) {
                stageRows.add(new int[]{Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2])});
                stageCells.add(Arrays.copyOfRange(f, 3, f.length));
            }
        }
        int n = levels.size(), maps = Math.max(n, 4);
        check(maps + n <= 155 && n <= 155, "too many levels");
        Bin b1 = new Bin();
        for (Level lv : levels.values()) {
            // map blob
            int W = lv.grid.get(0).length(), H = lv.grid.size();
            int at = b1.size();
            for (String row : lv.grid) {
                check(row.length() == W, "level " + lv.name + ": ragged grid");
                for (char c : row.toCharArray()) b1.s16(c == '#' ? 1 : c == ':' ? 0x8000 : c == '~' ? 6 : 0);
            }
            b1.s16(W); b1.s16(H);
            descriptor(lv.index, 1, at, b1.size() - at);
            // script blob
            at = b1.size();
            for (int v : lv.script) b1.s32(v);
            descriptor(maps + lv.index, 1, at, b1.size() - at);
            check(lv.script.contains(-3) && lv.script.contains(-5), "level " + lv.name + ": script needs START and STEP");
            // object file: start position at the cell centre, then the objects in cell order. The
            // game draws the map half a cell up and left of the positions (drawMap), so the
            // centre of cell (x, y) is at world px (16x, 16y).
            at = b1.size();
            Bin objs = new Bin();
            int count = 0, last = -1, sx = -1, sy = -1;
            for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
                char c = lv.grid.get(y).charAt(x);
                if (c == 'S') { sx = x * 16; sy = y * 16; }
                int o = OBJECTS.indexOf(c);
                if (o < 0) continue;
                int delta = y * W + x - last - 1;
                if (delta > 127) { objs.s8(0x80 | delta >> 8); objs.s8(delta); } else objs.s8(delta);
                objs.s8(OBJ_TYPE[o]); objs.s8(OBJ_TILE[o]);
                last = y * W + x;
                count++;
            }
            check(sx >= 0, "level " + lv.name + ": no start S");
            b1.s16(sx); b1.s16(sy); b1.s16(count); b1.bytes(objs.get());
            sh[483 + lv.index] = 1;
            di[73 + lv.index] = at;
        }
        for (int m = n; m < maps; m++) System.arraycopy(di, 228, di, 228 + 3 * m, 3); // spare maps = map 0
        b1.save("b1");
        // stage table
        Bin b4 = new Bin();
        int[] table = new int[324];
        for (int r = 0; r < stageRows.size(); r++) {
            int[] row = stageRows.get(r);
            int base = row[0] * 108 + row[1] * 18;
            String[] cells = stageCells.get(r);
            Level first = levels.get(cells[0].split("/")[0]);
            table[base] = first.index;          // map descriptor
            table[base + 1] = cells.length;     // cell count
            table[base + 2] = row[2];           // unlock threshold
            for (int c = 0; c < cells.length; c++) {
                String[] lt = cells[c].split("/");
                Level lv = levels.get(lt[0]);
                check(lv != null && cells.length <= 5, "bad stage line " + Arrays.toString(cells));
                check(walls(lv).equals(walls(first)), "stage " + row[0] + "/" + row[1] + ": levels must share walls");
                table[base + 3 + 3 * c] = maps + lv.index;  // script descriptor
                table[base + 4 + 3 * c] = lv.index;         // object file
                table[base + 5 + 3 * c] = Integer.parseInt(lt[1]); // score target
            }
        }
        for (int v : table) b4.s32(v);
        b4.save("b4");
    }

    static void descriptor(int n, int file, int offset, int length) {
        di[228 + 3 * n] = file; di[229 + 3 * n] = offset; di[230 + 3 * n] = length;
    }

    static String walls(Level lv) { return String.join("/", lv.grid).replaceAll("[SG*?X]", "."); }

    static int word(String s) {
        if (WORDS.containsKey(s)) return WORDS.get(s);
        int colon = s.indexOf(':');
        if (colon > 0) return TAGS.get(s.substring(0, colon)) + Integer.parseInt(s.substring(colon + 1));
        return Integer.decode(s);
    }

    // ---- "b0" (5746 bytes): @0 71 tile records x 4 s16 (first sprite r0 relative to the tileset,
    // frame count | object animation << 8, ms per frame, class: 0 passable, 1 solid); @568 five
    // actor records of 18 s32 (fields 5 and 12 are periods and must not be 0); @928 64 s32 and
    // @5316 72 s32 loaded but read by no code (zero); @5604 71 s16: sample of tile record r.
    static void tileTables() throws IOException {
        Bin b0 = new Bin();
        for (int r = 0; r < 71; r++) {
            boolean anim = r == 6;                  // record 6: 4 frames, base+6..base+9
            b0.s16(r); b0.s16(anim ? 4 : 1); b0.s16(anim ? 250 : 0);
            b0.s16(r == 1 || r >= 7 ? 1 : 0);       // 0 empty, 2-5 objects, 6 decoration: passable
        }
        for (int a = 0; a < 5 * 18; a++) b0.s32(a % 18 == 5 || a % 18 == 12 ? 1000 : 0);
        while (b0.size() < 5604) b0.s8(0);
        for (int r = 0; r < 71; r++) b0.s16(r == 1 ? 3 : 0);  // walls play sample 3
        check(b0.size() == 5746, "b0 size");
        b0.save("b0");
    }

    static List<Integer> ids(String range) {
        String[] ab = range.split("-");
        int a = Integer.parseInt(ab[0]), b = Integer.parseInt(ab[ab.length - 1]);
        List<Integer> r = new ArrayList<>();
        for (int i = a; i <= b; i++) r.add(i);
        return r;
    }

    static void check(boolean ok, String msg) { if (!ok) throw new IllegalStateException(msg); }
}
