/*
 * MakeData: the generator of the game's placeholder data files.
 *
 * Run from the repository root with `java tools/MakeData.java`. It writes o.dat, a.dat, p.dat,
 * i0.dat and f0.dat into src/main/resources/, in the layouts that BaseCanvas, AnimatedSprite,
 * Banner and BattleScreen read. The art is placeholder art: solid boxes, sequences that draw
 * nothing, empty emblems and a silent MIDI clip; only the 5x7 font is real, so that the labels
 * can be read. It is not part of the MIDlet build; its output is committed and it runs again
 * only when it changes.
 *
 * Formats: integers little-endian; a string stores each char c as the byte 255-c and ends with 0.
 */
import java.io.*;
import java.util.*;
import java.util.zip.*;

public class MakeData {

    /** A byte buffer with the little-endian writers the files use. */
    static class Buf extends ByteArrayOutputStream {
        Buf u8(int v) { write(v & 0xff); return this; }
        Buf u16(int v) { return u8(v).u8(v >> 8); }
        Buf u24(int v) { return u8(v).u8(v >> 8).u8(v >> 16); }
        Buf be32(int v) { return u8(v >> 24).u8(v >> 16).u8(v >> 8).u8(v); }
        Buf add(byte[] b) { write(b, 0, b.length); return this; }
        Buf str(String s) {
            for (char c : s.toCharArray()) {
                if (c < 1 || c > 254) throw new IllegalArgumentException("char " + (int) c + " in " + s);
                u8(255 - c);
            }
            return u8(0);
        }
        Buf rec(byte[] b) { return u24(b.length).add(b); }   // u24 length + bytes
    }

    // ---------------------------------------------------------------- font (5x7, upper case)
    // Glyph k of FONT_CHARS is cell k of the art below: 5 groups of 11 glyphs, 7 rows each,
    // cells 5 columns wide and one space apart. A glyph's advance is its last used column + 1.
    // '{' and '}' are the up and down arrows.
    static final String FONT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:!?-'/%+()<>=&#{}";
    static final String[] FONT_ART = {
        ".###. ####. .###. ####. ##### ##### .###. #...# ###.. ..### #...#",
        "#...# #...# #...# #...# #.... #.... #...# #...# .#... ...#. #..#.",
        "#...# #...# #.... #...# #.... #.... #.... #...# .#... ...#. #.#..",
        "##### ####. #.... #...# ####. ####. #.### ##### .#... ...#. ##...",
        "#...# #...# #.... #...# #.... #.... #...# #...# .#... ...#. #.#..",
        "#...# #...# #...# #...# #.... #.... #...# #...# .#... #..#. #..#.",
        "#...# ####. .###. ####. ##### #.... .#### #...# ###.. .##.. #...#",

        "#.... #...# #...# .###. ####. .###. ####. .#### ##### #...# #...#",
        "#.... ##.## #...# #...# #...# #...# #...# #.... ..#.. #...# #...#",
        "#.... #.#.# ##..# #...# #...# #...# #...# #.... ..#.. #...# #...#",
        "#.... #.#.# #.#.# #...# ####. #...# ####. .###. ..#.. #...# #...#",
        "#.... #...# #..## #...# #.... #.#.# #.#.. ....# ..#.. #...# #...#",
        "#.... #...# #...# #...# #.... #..#. #..#. ....# ..#.. #...# .#.#.",
        "##### #...# #...# .###. #.... .##.# #...# ####. ..#.. .###. ..#..",

        "#...# #...# #...# ##### .###. ..#.. .###. ##### ...#. ##### ..##.",
        "#...# #...# #...# ....# #...# .##.. #...# ...#. ..##. #.... .#...",
        "#...# .#.#. .#.#. ...#. #..## ..#.. ....# ..#.. .#.#. ####. #....",
        "#.#.# ..#.. ..#.. ..#.. #.#.# ..#.. ...#. ...#. #..#. ....# ####.",
        "#.#.# .#.#. ..#.. .#... ##..# ..#.. ..#.. ....# ##### ....# #...#",
        "#.#.# #...# ..#.. #.... #...# ..#.. .#... #...# ...#. #...# #...#",
        ".#.#. #...# ..#.. ##### .###. .###. ##### .###. ...#. .###. .###.",

        "##### .###. .###. ..... ..... ..... #.... .###. ..... #.... ....#",
        "....# #...# #...# ..... ..... ..... #.... #...# ..... #.... ....#",
        "...#. #...# #...# ..... ..... #.... #.... ....# ..... ..... ...#.",
        "..#.. .###. .#### ..... ..... ..... #.... ...#. ###.. ..... ..#..",
        ".#... #...# ....# ..... ..... ..... #.... ..#.. ..... ..... .#...",
        ".#... #...# ...#. ..... .#... #.... ..... ..... ..... ..... #....",
        ".#... .###. .##.. #.... #.... ..... #.... ..#.. ..... ..... #....",

        "##..# ..... ..#.. #.... ...#. #.... ..... .##.. .#.#. ..#.. ..#..",
        "##..# ..#.. .#... .#... ..#.. .#... ..... #..#. .#.#. .###. ..#..",
        "...#. ..#.. #.... ..#.. .#... ..#.. ##### #.#.. ##### #.#.# ..#..",
        "..#.. ##### #.... ..#.. #.... ...#. ..... .#... .#.#. ..#.. ..#..",
        ".#... ..#.. #.... ..#.. .#... ..#.. ##### #.#.# ##### ..#.. #.#.#",
        "#..## ..#.. .#... .#... ..#.. .#... ..... #..#. .#.#. ..#.. .###.",
        "#..## ..... ..#.. #.... ...#. #.... ..... .##.# .#.#. ..#.. ..#..",
    };

    static boolean glyphBit(int k, int x, int y) {
        return FONT_ART[k / 11 * 7 + y].charAt(k % 11 * 6 + x) == '#';
    }

    static int glyphWidth(int k) {
        int w = 1;
        for (int y = 0; y < 7; y++) for (int x = 0; x < 5; x++) if (glyphBit(k, x, y)) w = Math.max(w, x + 1);
        return w;
    }

    /** Draws glyph ch at (x, y), each font pixel as an s x s block of index idx. */
    static void glyph(Img m, char ch, int x, int y, int s, int idx) {
        int k = FONT_CHARS.indexOf(ch);
        for (int gy = 0; gy < 7; gy++)
            for (int gx = 0; gx < 5; gx++)
                if (glyphBit(k, gx, gy)) m.fill(x + gx * s, y + gy * s, s, s, idx);
    }

    // ---------------------------------------------------------------- palettes (/p.dat)
    // Colours as 0xRRGGBB; entry 0 is the transparent colour. Stored as R5 | G5<<5 | B5<<10.
    static final int[] FIGHTERS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x808080, 0xFF00FF, 0x00FFFF};
    static final String[] FIGHTER_PAL = {"pKa", "pPi", "pCz", "pBo", "pNi", "pAk", "pPe"};
    static final int[][] STAGE = {   // per stage: l?a (ground sheet), l?b (layer sheet), l?d (floor), 2 colours each
        {0x7A5A3A, 0x5A4028, 0x406080, 0x304860, 0x8A6A4A, 0x604830},
        {0x5A6A4A, 0x404C34, 0x607050, 0x485838, 0x6A7A5A, 0x4A5A3A},
        {0xB09060, 0x806840, 0x5080B0, 0x406890, 0xC0A070, 0x907850},
        {0x505060, 0x383844, 0x606070, 0x484858, 0x686878, 0x404050},
    };
    static final LinkedHashMap<String, int[]> PAL = new LinkedHashMap<>();

    static void palettes() {
        int[] faces = new int[10], fRed = new int[10];
        for (int i = 0; i < 7; i++) { faces[i + 1] = FIGHTERS[i]; fRed[i + 1] = 0xFF3030; }
        faces[8] = 0xC0C0C0; faces[9] = 0x606060;   // "?" (random) and the lock
        fRed[8] = 0xFF8080;  fRed[9] = 0x802020;
        PAL.put("f", new int[] {0, 0x000000, 0xFFFFFF, 0xFFFF00});   // shadow band, font 1, font 2
        PAL.put("faces", faces);
        PAL.put("fRed", fRed);
        PAL.put("karma", new int[] {0, 0x304080, 0x5070C0});
        PAL.put("karmaB", new int[] {0, 0x603040, 0xA05070});
        PAL.put("flagi", new int[] {0, 0xFFFFFF});
        PAL.put("logo", new int[] {0, 0xC04020, 0xFFD040});
        PAL.put("energy", new int[] {0, 0xFFFFFF, 0x202020});
        PAL.put("special", new int[] {0, 0xFFFFFF, 0x202020});
        PAL.put("dymek", new int[] {0, 0xFFFFFF, 0xC0C0C0});
        PAL.put("dymekA", new int[] {0, 0xFFD040, 0xC08020});
        for (int s = 0; s < 4; s++)
            for (int j = 0; j < 3; j++)
                PAL.put("l" + (s + 1) + "abd".charAt(j), new int[] {0, STAGE[s][2 * j], STAGE[s][2 * j + 1]});
        PAL.put("klatki", new int[] {0, 0xFFFFFF});
        for (int i = 0; i < 7; i++) PAL.put(FIGHTER_PAL[i], new int[] {0, FIGHTERS[i]});
    }

    static int rgb15(int c) { return (c >> 19 & 31) | (c >> 11 & 31) << 5 | (c >> 3 & 31) << 10; }

    // ---------------------------------------------------------------- images (/i0.dat)
    /** An indexed image: w x h pixels, n palette entries. */
    static class Img {
        final String name; final int w, h, n; final byte[] px;
        Img(String name, int w, int h, int n) { this.name = name; this.w = w; this.h = h; this.n = n; px = new byte[w * h]; }
        Img fill(int x, int y, int rw, int rh, int idx) {
            for (int j = Math.max(y, 0); j < Math.min(y + rh, h); j++)
                for (int i = Math.max(x, 0); i < Math.min(x + rw, w); i++) px[j * w + i] = (byte) idx;
            return this;
        }
        Img frame(int inner) { fill(0, 0, w, h, 1); return fill(1, 1, w - 2, h - 2, inner); }
    }

    static List<Img> images() {
        List<Img> l = new ArrayList<>();
        Img f = new Img("f", 8, 1728, 4);   // font strip: glyph k at rows 8k; band b (shadow, font 1, font 2) at 576b
        for (int b = 0; b < 3; b++)
            for (int k = 0; k < FONT_CHARS.length(); k++) glyph(f, FONT_CHARS.charAt(k), 0, b * 576 + k * 8, 1, b + 1);
        l.add(f);
        Img faces = new Img("faces", 20, 320, 10);   // 16 rows of 20 px: fighters 0-6, "?", lock, fighters 0-6
        for (int r = 0; r < 16; r++) {
            int y = r * 20;
            if (r == 7) { faces.fill(1, y + 1, 18, 18, 8); glyph(faces, '?', 5, y + 3, 2, 0); }
            else if (r == 8) faces.fill(5, y + 9, 10, 8, 9).fill(7, y + 3, 6, 2, 9).fill(7, y + 3, 2, 6, 9).fill(11, y + 3, 2, 6, 9);
            else faces.fill(1, y + 1, 18, 18, r < 7 ? r + 1 : r - 8);
        }
        l.add(faces);
        l.add(new Img("karma", 160, 91, 3).fill(0, 0, 160, 39, 1).fill(0, 39, 160, 52, 2));
        Img flagi = new Img("flagi", 16, 20, 2);   // arrows at rows 13-19: left in cols 0-7, right in cols 8-15
        for (int r = 0; r < 7; r++) { int d = Math.abs(r - 3); flagi.fill(2 + d, 13 + r, 5 - d, 1, 1).fill(9, 13 + r, 5 - d, 1, 1); }
        l.add(flagi);
        l.add(new Img("logo", 96, 32, 3).frame(2));
        l.add(new Img("energy", 70, 9, 3).frame(2));
        l.add(new Img("special", 40, 5, 3).frame(2));
        l.add(new Img("dymek", 16, 8, 3).fill(1, 1, 6, 6, 1).fill(9, 1, 6, 6, 2));
        for (int s = 1; s <= 4; s++) {
            Img a = new Img("l" + s + "a", 320, s == 3 ? 210 : 40, 3).fill(0, 0, 320, 210, 1).fill(0, 0, 320, 2, 2);
            Img d = new Img("l" + s + "d", 256, 24, 3).fill(0, 0, 256, 24, 1);
            for (int x = 0; x < 320; x += 40) a.fill(x, 0, 2, 210, 2);   // marks, so that scrolling shows
            for (int x = 0; x < 256; x += 32) d.fill(x, 0, 2, 24, 2);
            l.add(a);
            l.add(new Img("l" + s + "b", 320, 40, 3).fill(0, 0, 320, 40, 1));
            l.add(d);
        }
        l.add(new Img("klatki", 25, 47, 2).fill(0, 0, 25, 47, 1));   // fighter texture (RLE), recoloured by pXx
        return l;
    }

    /** The zlib stream of the PNG scanlines (filter 0, indices packed MSB-first at bpp bits). */
    static byte[] zlib(Img m, int bpp) {
        Buf raw = new Buf();
        for (int y = 0; y < m.h; y++) {
            raw.u8(0);
            int acc = 0, bits = 0;
            for (int x = 0; x < m.w; x++) {
                acc = acc << bpp | m.px[y * m.w + x];
                if ((bits += bpp) == 8) { raw.u8(acc); acc = bits = 0; }
            }
            if (bits > 0) raw.u8(acc << (8 - bits));
        }
        Deflater z = new Deflater(9);
        z.setInput(raw.toByteArray());
        z.finish();
        Buf out = new Buf();
        byte[] b = new byte[4096];
        while (!z.finished()) out.write(b, 0, z.deflate(b));
        return out.toByteArray();
    }

    static int bpp(int n) { return n <= 2 ? 1 : n <= 4 ? 2 : n <= 16 ? 4 : 8; }

    static int crc(byte[]... parts) {
        CRC32 c = new CRC32();
        for (byte[] p : parts) c.update(p);
        return (int) c.getValue();
    }

    /** PNG record (BaseCanvas.createPng): s16 w, s16 h, u8 bpp, u8 n-1, u8 transparent, u24 D, zlib + CRC. */
    static byte[] pngRecord(Img m) {
        byte[] z = zlib(m, bpp(m.n));
        Buf b = new Buf().u16(m.w).u16(m.h).u8(bpp(m.n)).u8(m.n - 1).u8(1).u24(z.length + 4);
        return b.add(z).be32(crc("IDAT".getBytes(), z)).toByteArray();
    }

    /** RLE record (BaseCanvas.loadImageWithPalette): s16 w, s16 h, u8 0, u8 n-1, u8 transparent, (run, index) pairs. */
    static byte[] rleRecord(Img m) {
        Buf b = new Buf().u16(m.w).u16(m.h).u8(0).u8(m.n - 1).u8(1);
        for (int i = 0; i < m.px.length; ) {
            int j = i;
            while (j < m.px.length && j - i < 255 && m.px[j] == m.px[i]) j++;
            b.u8(j - i).u8(m.px[i]);
            i = j;
        }
        return b.toByteArray();
    }

    static void chunk(Buf b, String type, byte[] data) {
        b.be32(data.length).add(type.getBytes()).add(data).be32(crc(type.getBytes(), data));
    }

    /** The shadow: a complete PNG file, a 45x8 ellipse in translucent black (tRNS alpha 0x80). */
    static byte[] shadowPng() {
        Img m = new Img("shadow", 45, 8, 2);
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 45; x++) {
                double dx = (x - 22) / 22.5, dy = (y - 3.5) / 4.0;
                if (dx * dx + dy * dy <= 1) m.px[y * 45 + x] = 1;
            }
        Buf b = new Buf().add(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(b, "IHDR", new Buf().be32(45).be32(8).u8(1).u8(3).u8(0).u8(0).u8(0).toByteArray());
        chunk(b, "PLTE", new byte[6]);
        chunk(b, "tRNS", new byte[] {0, (byte) 0x80});
        chunk(b, "IDAT", zlib(m, 1));
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- sequences (/a.dat)
    // Fighter sequences, name:frames[:duration[:stepX[:jump]]]; each frame 25x47 with one region of
    // the recoloured texture on layer 0. Frame counts are the minimums the CpuFighter frame logic
    // needs; the crouch D and the take-offs JUp and JF last 6 ticks, so that fire pressed 1 to 6
    // frames into them gives a low or an air attack. The fighters move by their frames' offsets:
    // stepX px a frame, backward for Walk (state 1 plays it on, state 2 in reverse to walk forward)
    // and forward for JFB, JFBK and JFBP; jump 1 lifts the frames along an arc.
    static final String FIGHTER_SEQ =
        "Idle:5 Walk:4:2:-3 JUn:1 JUp:1:6 JF:1:6 JUpB:9:2:0:1 JFB:8:2:4:1 FH:10 F1:10 F2:5 H1:2 H2:5 HU:1 GD:1 D:1:6 "
        + "DB:1 B:1 Dizzy:2:16 JUpBK:10:2:0:1 JUpBP:10:2:0:1 JFBK:9:2:3:1 JFBP:9:2:3:1 K1:6 K2:6 K3:4 K4:3 P1:5 "
        + "P2:4 P3:4 H:3 DK1:4 DK2:4 DP:5 "
        + "S1:10 S2:8 S3:8 S4:8 S5:25 S6:8 S7:8 S8:12 S9:19 S11:6";
    // Other sequences: name frames width height offY region (1 = one region of the frame's size).
    static final String OTHER_SEQ =
        "Sp 4 16 16 0 0, starHit 4 8 8 0 0, starHit2 4 8 8 0 0, dymek 4 8 8 0 0, stars 4 8 8 0 0, logo 1 96 32 0 1, "
        + "l1a1 1 320 40 -138 0, l1u 1 320 40 0 1, l1u1 1 320 40 0 0, l1m 1 320 60 0 0, l1m1 1 320 40 0 0, "
        + "l2l 1 320 40 0 0, l2p 4 320 40 0 0, l2u 1 320 40 0 1, l2m 1 320 60 0 0, "
        + "l3u 1 320 40 -159 1, l3u1 1 320 40 0 0, l3b 1 320 210 0 1, "
        + "l4f 1 320 40 -142 0, l4p 1 320 40 0 0, l4u 1 320 40 -142 1, l4m 3 320 60 0 0";

    /**
     * One sequence: s16 originX, s16 originY, u8 frames; per frame u8 duration, s16 offX, offY,
     * width, height, u8 flags (0 = no parts; 1 = one part), then u16 partBytes and the part:
     * u16 group (layer 0, 1 region) and the region srcX, srcY, w, h, dstX, dstY as s16.
     */
    static byte[] sequence(int frames, int dur, int w, int h, int offY, boolean region, int stepX, boolean jump) {
        Buf b = new Buf().u16(0).u16(0).u8(frames);
        for (int i = 0; i < frames; i++) {
            int lift = jump ? -40 * i * (frames - 1 - i) / Math.max(1, (frames - 1) * (frames - 1) / 4) : 0;
            b.u8(dur).u16(i * stepX).u16(offY + lift).u16(w).u16(h).u8(region ? 1 : 0);
            if (region) b.u16(14).u16(0x0001).u16(0).u16(0).u16(w).u16(h).u16(0).u16(0);
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- texts
    // id|English|Czech (ASCII). Ids 24-30 (names), 115-124 (stage names) are added in code.
    static final String[] TEXTS = {
        "0|COMBO|KOMBO", "1|FIRST HIT|PRVNI UDER", "2|PTS|BODU", "3|PRESS ANY KEY|STISKNI KLAVESU",
        "4|SKIP|DALSI", "5|SCORE|SKORE", "6|HEALTH|ZDRAVI", "7|TIME|CAS", "8|TIME UP|CAS VYPRSEL",
        "9|PAUSE|PAUZA", "10|EXIT|KONEC",
        "11|START A NEW GAME? PROGRESS WILL BE LOST.|ZACIT NOVOU HRU? POSTUP SE ZTRATI.",
        "12|RESUME|DALE", "13|CHOOSE YOUR FIGHTER.|VYBER SI BOJOVNIKA.", "14|YES|ANO", "15|NO|NE",
        "17|HIT|UDER", "18|SUPER|SUPER", "19|HELP|NAPOVEDA", "20|OK|OK", "21|QUIT FIGHT?|UKONCIT ZAPAS?",
        "22|BACK|ZPET", "31|RANDOM|NAHODNE", "32|LOADING|NACITANI", "33|GAME OVER|KONEC HRY",
        "34|NEW FIGHTER UNLOCKED!|NOVY BOJOVNIK ODEMCEN!", "36|SELECT|VYBER",
        "37|CHOOSE FIGHTER|VYBER BOJOVNIKA", "40|YOUR SCORE|TVE SKORE", "41|READY TO FIGHT|PRIPRAV SE",
        "42|SKIP TUTORIAL?|PRESKOCIT VYUKU?", "43|???|???", "44|SOUND ON?|ZVUK?",
        "45|QUICK FIGHT|RYCHLY ZAPAS", "46|ARCADE|ARKADA", "47|SURVIVAL|PREZITI", "48|TUTORIAL|VYUKA",
        "49|HIGH SCORES|REKORDY", "50|HELP|NAPOVEDA", "51|OPTIONS|NASTAVENI", "52|EXIT|KONEC",
        "54|ENGLISH|CESKY", "61|LOCKED|ZAMCENO", "63|VS|VS", "64|FIGHT|BOJ", "65|MUSIC|HUDBA",
        "66|TIME|CAS", "67|CONTROLS|OVLADANI", "68|LANGUAGE|JAZYK", "73|ON|ZAP", "74|OFF|VYP",
        "75|EASY|SNADNE", "76|NORMAL|NORMALNI", "78|CONTINUE|POKRACOVAT", "79|NEW GAME|NOVA HRA",
        "84|TOTAL|CELKEM", "85|RANK|HODNOST", "86|NOVICE|NOVACEK", "87|FIGHTER|BOJOVNIK",
        "88|WARRIOR|VALECNIK", "89|MASTER|MISTR", "90|CHAMPION|SAMPION", "91|ENTER NAME|ZADEJ JMENO",
        "93|MENU|MENU", "94|EXIT TUTORIAL?|UKONCIT VYUKU?",
        "95|SURVIVE AS MANY FIGHTS AS YOU CAN.|VYDRZ CO NEJVIC ZAPASU.",
        "100|WIN ALL SIX ARCADE FIGHTS TO UNLOCK A NEW FIGHTER.|VYHRAJ VSECH SEST ZAPASU ARKADY A ODEMKNI NOVEHO BOJOVNIKA.",
        "140|YOU WIN|VYHRA", "141|YOU LOSE|PROHRA", "142|PERFECT|PERFEKTNI", "143|SUPERB|SKVELE",
        "144|ROUND|KOLO", "146|NEW RANK:|NOVA HODNOST:", "149|YOU LOST. TRY AGAIN.|PROHRA. ZKUS TO ZNOVU.",
        "150|CONTROLS|OVLADANI", "151|MOVES|CHVATY", "152|ABOUT|O HRE",
        "160|WELCOME TO THE TUTORIAL. DO EACH MOVE TO GO ON.|VITEJ VE VYUCE. PROVED KAZDY CHVAT A POKRACUJ.",
        "161|WALK WITH LEFT AND RIGHT.|CHUZE: VLEVO A VPRAVO.",
        "162|JUMP WITH UP.|SKOK: NAHORU.",
        "163|DUCK WITH DOWN.|PRIKRCENI: DOLU.",
        "164|PUNCH WITH FIRE (NORMAL CONTROLS: 5, 3, 1).|UDER PESTI: FIRE (NORMALNI OVLADANI: 5, 3, 1).",
        "165|KICK WITH FIRE (NORMAL CONTROLS: 0, 9, 7).|KOP: FIRE (NORMALNI OVLADANI: 0, 9, 7).",
        "166|HOLD DOWN AND ATTACK.|DRZ DOLU A UTOC.",
        "167|JUMP AND ATTACK IN THE AIR.|VYSKOC A UTOC VE VZDUCHU.",
        "168|THE TOP BARS SHOW LIFE. THE CLOCK SHOWS THE TIME LEFT.|HORNI PRUHY UKAZUJI ZIVOT. HODINY UKAZUJI ZBYVAJICI CAS.",
        "169|THE FACES SHOW THE FIGHTERS AND THEIR WINS.|TVARE UKAZUJI BOJOVNIKY A JEJICH VYHRY.",
        "170|THE SMALL BAR IS THE SUPER METER. HITS FILL IT.|MALY PRUH JE SUPER METR. UDERY HO PLNI.",
        "171|WITH A FULL METER, TAP A DIRECTION TWICE, DUCK OR JUMP FOR A SPECIAL MOVE.|S PLNYM METREM DVAKRAT STISKNI SMER, PRIKRC SE NEBO SKOC PRO ZVLASTNI CHVAT.",
        "172|WELL DONE! TUTORIAL COMPLETE.|VYBORNE! VYUKA DOKONCENA.",
        "200|UP OR 2: JUMP. DOWN OR 8: DUCK. LEFT AND RIGHT OR 4 AND 6: WALK.|NAHORU NEBO 2: SKOK. DOLU NEBO 8: PRIKRCENI. VLEVO A VPRAVO NEBO 4 A 6: CHUZE.",
        "201|EASY CONTROLS: FIRE, 5 OR STAR ATTACKS. FOR ALL KEYS SET NORMAL CONTROLS IN OPTIONS.|SNADNE OVLADANI: FIRE, 5 NEBO HVEZDICKA UTOCI. PRO VSECHNY KLAVESY NASTAV NORMALNI OVLADANI.",
        "202|NORMAL CONTROLS: FIRE OR 5, 3, 1 PUNCH. 0, 9, 7 KICK.|NORMALNI OVLADANI: FIRE NEBO 5, 3, 1 UDER. 0, 9, 7 KOP.",
        "203|DUCK AND ATTACK FOR A LOW PUNCH OR KICK.|PRIKRC SE A UTOC: NIZKY UDER NEBO KOP.",
        "204|JUMP AND ATTACK FOR AN AIR PUNCH OR KICK.|VYSKOC A UTOC: UDER NEBO KOP VE VZDUCHU.",
        "205|HITS FILL THE SUPER METER. THREE QUICK HITS MAKE A FOE DIZZY.|UDERY PLNI SUPER METR. TRI RYCHLE UDERY SOUPERE OMAMI.",
        "206|WITH A FULL METER, TAP A DIRECTION TWICE, DUCK OR JUMP FOR A SPECIAL MOVE.|S PLNYM METREM DVAKRAT STISKNI SMER, PRIKRC SE NEBO SKOC PRO ZVLASTNI CHVAT.",
        "207|VERSION <V>|VERZE <V>",
    };
    static final String[] NAMES = {"KAI", "MIRA", "BRUNO", "SVEN", "LIN", "OTTO", "RAFA"};
    static final int[] CENTRED = {7, 8, 41, 46, 63, 78, 79, 115, 116, 117, 118, 150, 151, 152};
    static final int[] POPUPS = {0, 1, 2, 17, 18};

    /** text file: u8 count, then count x {u8 flags, u8 id, u8 spacing, str text}. */
    static byte[] textFile(int lang) {
        TreeMap<Integer, String> t = new TreeMap<>();
        for (String s : TEXTS) { String[] p = s.split("\\|"); t.put(Integer.parseInt(p[0]), p[1 + lang]); }
        for (int i = 0; i < 7; i++) t.put(24 + i, NAMES[i]);
        for (int i = 1; i <= 4; i++) t.put(114 + i, "ARENA " + i);
        for (int i = 1; i <= 6; i++) t.put(118 + i, (lang == 0 ? "STAGE " : "ETAPA ") + i);
        Buf b = new Buf().u8(t.size());
        for (Map.Entry<Integer, String> e : t.entrySet()) {
            int id = e.getKey(), flags = 0x10;
            if (Arrays.stream(CENTRED).anyMatch(c -> c == id)) flags = 0x11;
            if (Arrays.stream(POPUPS).anyMatch(c -> c == id)) flags = 0x14;
            for (char c : e.getValue().toCharArray())
                if (c != ' ' && FONT_CHARS.indexOf(c) < 0) throw new IllegalArgumentException("no glyph for '" + c + "' in text " + id);
            b.u8(flags).u8(id).u8(1).str(e.getValue());
        }
        if (b.size() >= 32768) throw new IllegalStateException("text too long");
        return b.toByteArray();
    }

    // Tutorial steps: the CpuFighter states that complete (and enable) each step; text 160 + step.
    // The duck step lists 16 and 18 but not 17, which a jump's landing enters too.
    static final int[][] TUT = {
        {}, {1, 2}, {23, 3, 4, 7, 8, 19}, {16, 18}, {35, 36, 37, 38}, {31, 32, 33, 34}, {39, 40, 41},
        {25, 26, 29, 30}, {}, {}, {}, {42, 43, 44, 45, 46, 47, 48, 49, 50, 52, 54, 55}, {},
    };

    static final int[] COLORS = {   // the 22 colours, in BattleScreen's read order
        0x202850, 0x3050A0, 0x101830, 0x6070C0, 0x304080, 0x182040, 0x102040, 0x808080, 0x808080, 0xC04020, 0x602010,
        0x2858A8, 0x102040, 0x405878, 0x304890, 0x182448, 0xA0B0D0, 0xE0C040, 0x40C0E0, 0xE04040, 0x485868, 0xC08020,
    };

    static final String MIDI = "4D546864000000060000000100604D54726B0000000C00FF510307A1208300FF2F00";

    // ---------------------------------------------------------------- main
    public static void main(String[] args) throws Exception {
        File dir = new File("src/main/resources");
        dir.mkdirs();
        palettes();

        // /p.dat: the palettes back to back; o.dat keeps each offset as an s16
        Buf p = new Buf();
        Buf oPal = new Buf().u16(PAL.size());
        for (Map.Entry<String, int[]> e : PAL.entrySet()) {
            oPal.str(e.getKey()).u16(p.size());
            for (int c : e.getValue()) p.u16(rgb15(c));
        }
        if (p.size() >= 32768) throw new IllegalStateException("p.dat too big");

        // /i0.dat: an RLE record for klatki, a PNG record for every other image
        Buf i0 = new Buf();
        List<Img> imgs = images();
        Buf oImg = new Buf().u16(imgs.size());
        for (Img m : imgs) {
            if (PAL.get(m.name).length < m.n) throw new IllegalStateException(m.name);
            oImg.str(m.name).u24(i0.size()).u8(0);
            i0.add(m.name.equals("klatki") ? rleRecord(m) : pngRecord(m));
        }

        // /a.dat: the 65 sequences, each u24 length + data, contiguous, then 3 pad bytes
        Buf a = new Buf();
        Buf oSeq = new Buf();
        int seqs = 0;
        for (String s : FIGHTER_SEQ.split(" ")) {
            String[] f = s.split(":");
            oSeq.str(f[0]).u24(a.size());
            a.rec(sequence(Integer.parseInt(f[1]), f.length > 2 ? Integer.parseInt(f[2]) : 2, 25, 47, 0, true,
                    f.length > 3 ? Integer.parseInt(f[3]) : 0, f.length > 4));
            seqs++;
        }
        for (String s : OTHER_SEQ.split(", ")) {
            String[] f = s.split(" ");
            int[] v = Arrays.stream(f).skip(1).mapToInt(Integer::parseInt).toArray();
            oSeq.str(f[0]).u24(a.size());
            a.rec(sequence(v[0], 2, v[1], v[2], v[3], v[4] == 1, 0, false));
            seqs++;
        }
        a.add(new byte[3]);

        // /f0.dat: regular files, each u24 length + bytes; o.dat points at the length field
        LinkedHashMap<String, byte[]> files = new LinkedHashMap<>();
        Buf col = new Buf();
        for (int c : COLORS) col.u24(c);
        files.put("colors", col.toByteArray());
        Buf font = new Buf();
        for (int k = 0; k < FONT_CHARS.length(); k++) font.u8(FONT_CHARS.charAt(k)).u8(glyphWidth(k));
        files.put("font", font.u8(0xFF).toByteArray());
        Buf lang = new Buf().str("ENGLISH").str("LANGUAGE").str("OK").str("BACK").str("CESKY").str("JAZYK").str("OK").str("ZPET");
        for (int i = 0; i < 16; i++) lang.str("");
        files.put("lang", lang.toByteArray());
        files.put("text0", textFile(0));
        files.put("text2", textFile(1));
        Buf tut = new Buf();
        for (int s = 0; s < TUT.length; s++) {
            tut.u8(TUT[s].length);
            for (int st : TUT[s]) tut.u8(st);
            tut.u8(160 + s);
        }
        files.put("tut", tut.u8(0xFF).toByteArray());
        for (String e : "tRound tFigth tSuperb tYW tYL tPerf tTO".split(" ")) files.put(e, new byte[2]);   // no rects, no pixels
        files.put("shadow", shadowPng());
        byte[] midi = new byte[MIDI.length() / 2];
        for (int i = 0; i < midi.length; i++) midi[i] = (byte) Integer.parseInt(MIDI.substring(2 * i, 2 * i + 2), 16);
        for (String m : "mMenu mL1 mL2 mL3 mL4".split(" ")) files.put(m, midi);
        Buf f0 = new Buf();
        Buf oFile = new Buf().u16(files.size());
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            oFile.str(e.getKey()).u24(f0.size()).u8(0);
            f0.rec(e.getValue());
        }

        // /o.dat: the four tables, then the settings tail
        Buf o = new Buf().add(oPal.toByteArray()).add(oImg.toByteArray()).u16(seqs).add(oSeq.toByteArray()).add(oFile.toByteArray());
        o.u8(2);            // size code: 176 x 208 view
        o.u8(10).u8(6);     // score grid: 10 ranks, names of 6 bytes
        o.str("save");      // RecordStore name
        o.u8(2);            // 2 tables: arcade, survival
        o.u16(28);          // save slots
        o.u16(176).u16(220);// screen
        o.u8(23);           // frame rate

        String[] names = {"o", "a", "p", "i0", "f0"};
        Buf[] bufs = {o, a, p, i0, f0};
        for (int i = 0; i < 5; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, names[i] + ".dat"))) { bufs[i].writeTo(out); }
            System.out.println(names[i] + ".dat: " + bufs[i].size() + " bytes");
        }
    }
}
