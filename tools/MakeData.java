import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files (placeholder art, texts, objects, animations, scripts, sounds)
 * into src/main/resources. Run from the repository root: java tools/MakeData.java
 * Byte formats: see the readers in GameScreen.java (packs, font, /t, objects, shapes, anims, VM).
 */
public class MakeData {
    static final String OUT = "src/main/resources/";

    // ---------------------------------------------------------------- texts (ids used by code and scripts)
    static final int T_NEW = 0, T_CONT = 1, T_OPTIONS = 2, T_EXIT = 3, T_SOUND = 4, T_VOLUME = 5, T_BACK = 6,
            T_EXTRAS = 7, T_LOADQ = 8, T_WELCOME = 9, T_CHEST = 10;
    /**
     * Ids index the 110-slot array in texts(), so an id must stay below 110.
     */
    static final String[][] TEXTS = {
        {"0", "New game"}, {"1", "Continue"}, {"2", "Options"}, {"3", "Exit"}, {"4", "Sound"},
        {"5", "Volume"}, {"6", "Back"}, {"7", "Extras"}, {"8", "Load the saved game?"},
        {"9", "Hello! Walk with the arrows, 0 swaps, right soft key names the box, left soft key leaves."},
        {"10", "A box"},
        {"74", "Level 1"}, {"101", "Exit the game?"}, {"104", "Enable sound?"}, {"109", "Not now."},
    };

    public static void main(String[] a) throws IOException {
        new File(OUT).mkdirs();
        font();
        texts();
        // ---- UI images, b.bin entries 0-14 (7 is never read)
        byte[][] b = new byte[15][];
        b[0] = png(60, 30, 0xFFFFFF);              // flash screen image
        b[1] = png(8, 8, 0xFF0000);                // sprite triples 0..2
        b[2] = png(8, 8, 0x00C000);
        b[3] = png(8, 8, 0x0000FF);
        b[4] = png(12, 12, 0xFF8000);              // busy / saved badge
        b[5] = png(18, 6, 0xFFFF00);               // particle strip, 3 frames
        b[6] = png(176, 24, 0x4080C0);             // hint panel
        // An empty entry still takes an offset, which keeps entries 8..14 at their indices.
        b[7] = new byte[0];
        b[8] = png(40, 20, 0xC0C0C0);              // particle screen centre image
        b[9] = png(8, 8, 0x303030);                // header band "0" tile
        b[10] = png(8, 8, 0xE0E0E0);               // header band "1" tile
        b[11] = png(24, 16, 0x8090A0);             // button strip: 3 frames of 8x16
        b[12] = png(8, 8, 0x8090A0);
        // Only the left 12 of the 24 columns are painted. The right half stays transparent as the
        // empty frame.
        b[13] = png(24, 12, 0xC04040, 12);             // HUD icon strip: filled | empty halves
        b[14] = png(16, 16, 0x606060);             // gauge icon
        write("b.bin", pack(b));
        // ---- menu chrome, m.bin 0-11
        write("m.bin", pack(new byte[][] {
            png(12, 12, 0x40A040), png(12, 12, 0xA04040), png(12, 12, 0x4040A0), // soft-key icons
            png(176, 12, 0x506070),                  // top frame
            png(16, 16, 0xD0D8E0),                   // dialog / menu background
            png(16, 10, 0x707070),                   // toggle base
            png(20, 10, 0x20A020, 10),               // toggle mark: on | off (empty)
            png(40, 8, 0x707070), png(40, 8, 0x20A020), png(4, 10, 0x202020), // slider frame, fill, knob
            png(6, 6, 0x505050), png(6, 12, 0x505050), // scroll bar track, thumb
        }));
        write("oluvko.png", png(12, 12, 0xC08000));
        write("metr.png", png(8, 8, 0xE0C000));
        write("ln.png", png(80, 40, 0x2050A0));
        write("PMS.png", png(120, 60, 0xA02050));
        // ---- level 0: background, image packs (l0 + l1 = 17 images), objects, walk areas
        write("00.png", png(320, 240, 0x70A070));             // tall enough to cover a 176x220 screen
        byte[][] l0 = new byte[17][];
        for (int i = 0; i < 17; i++) l0[i] = png(16, 16, 0x404040 + i * 0x0A0A0A);
        l0[14] = png(48, 18, 0xB0B8C0);             // HUD bar: caps + tile
        l0[15] = png(20, 20, 0x3050D0);             // portrait of 138
        l0[16] = png(20, 20, 0xD05030);             // portrait of 156
        write("l0.bin", pack(l0));
        // With no entries the pack is 7 bytes: three zero bytes and the single offset 4.
        write("l1.bin", pack(new byte[0][]));
        objects();
        DataOutputStream d = dos();
        d.writeShort(0); d.writeShort(1);           // set 0, one quad
        // The box object (x 80..160, y 110..160) and both character starts lie inside this quad.
        for (int v : new int[] {10, 40, 310, 40, 310, 230, 10, 230}) d.writeShort(v);
        write("shapes.bin", bytes(d));
        anims();
        sounds();
        scripts();
    }

    // ---------------------------------------------------------------- helpers
    static ByteArrayOutputStream buf;
    /**
     * buf is shared by all builders, so each dos() must be finished with bytes() before the next
     * dos() is called.
     */
    static DataOutputStream dos() { buf = new ByteArrayOutputStream(); return new DataOutputStream(buf); }
    static byte[] bytes(DataOutputStream d) throws IOException { d.flush(); return buf.toByteArray(); }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(OUT + name)) { f.write(data); }
    }

    static byte[] png(int w, int h, int rgb) throws IOException { return png(w, h, rgb, w); }

    /** A w x h image in one colour; columns from filled on are transparent (an "empty" second frame). */
    static byte[] png(int w, int h, int rgb, int filled) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // New ARGB pixels are 0, which is fully transparent, so columns from filled on stay empty.
        for (int y = 0; y < h; y++) for (int x = 0; x < filled; x++) im.setRGB(x, y, 0xFF000000 | rgb);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }

    /** Pack: 3 ignored bytes, then E+1 big-endian offsets counted from byte 3, then the entries. */
    static byte[] pack(byte[][] entries) throws IOException {
        DataOutputStream d = dos();
        d.write(new byte[3]);
        // The first offset equals the size of the offset table itself. Example: entries of 10 and
        // 5 bytes give offsets 12, 22 and 27.
        int off = 4 * (entries.length + 1);
        d.writeInt(off);
        // Each written offset is where the entry ends, so entry i spans offset i to offset i+1.
        for (byte[] e : entries) d.writeInt(off += e.length);
        for (byte[] e : entries) d.write(e);
        return bytes(d);
    }

    // ---------------------------------------------------------------- font: chars '!'..'~' as 5x7 boxes in 6x8 cells
    static void font() throws IOException {
        DataOutputStream d = dos();
        // 94 glyphs cover '!' (0x21) through '~' (0x7E).
        d.writeShort(94);
        d.writeByte(1);                 // one char per glyph, no masks
        d.writeShort(0x0400);           // space 4 px, no extra spacing
        d.writeShort(0x0A00);           // line height 10
        for (int g = 0; g < 94; g++) {
            d.writeChar(0x21 + g);
            // x, y, width and height are packed one byte each. There are 16 cells of 6 px per row
            // and rows are 8 px apart. Example: 'A' is g = 32, at (0, 16). Six rows fill the 96x48
            // image.
            d.writeInt((g % 16 * 6) << 24 | (g / 16 * 8) << 16 | 5 << 8 | 7);
            d.writeInt(0 << 24 | 1 << 16 | 6 << 8 | 8);
        }
        // bytes(d) is evaluated while the array is built, before pack's own dos() replaces buf.
        write("FNT.bin", pack(new byte[][] {png(96, 48, 0x101010), bytes(d)}));
    }

    // ---------------------------------------------------------------- /t: little-endian, one code range 0x00-0xFE -> U+0000
    static void texts() throws IOException {
        String[] t = new String[110];
        int max = 1;
        for (String[] e : TEXTS) { t[Integer.parseInt(e[0])] = e[1]; max = Math.max(max, e[1].length()); }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The count and the longest text length are little-endian. max starts at 1, so it is never
        // 0.
        o.write(new byte[] {(byte) t.length, (byte) (t.length >> 8), (byte) max, (byte) (max >> 8),
                1, 0, (byte) 0xFF, 0, 0, 0, 0, 0, 0});
        for (String s : t) {
            // 0xFF ends each text, and US-ASCII output never contains it. An id without text is
            // written as the terminator alone.
            if (s != null) o.write(s.getBytes("US-ASCII"));
            o.write(0xFF);
        }
        write("t", o.toByteArray());
    }

    // ---------------------------------------------------------------- objects.bin: record number = object id
    static final int BOX = 20;
    static void objects() throws IOException {
        Map<Integer, int[]> obj = new HashMap<>();
        // type 0 sprites: level, type, x, y, w, h, ext0 anim, ext1, ext2 sort slot, ext3 clip
        int[][] sprites = {{81, 280, 120, 40}, {112, 0, 0, 10}, {129, 40, 60, 41}, {138, 100, 140, 32},
            {156, 130, 140, 63}, {166, 300, 20, 42}, {167, 300, 40, 43}, {233, 200, 70, 44}, {239, 260, 60, 45}};
        // A row holds id, x, y and anim. Each anim lies in its owner's bank: 32 falls in 25..35
        // (bank 0, 138), 63 in 55..66 (bank 1, 156), and 10 in 10..13 (bank 3, marker 112).
        for (int[] s : sprites) obj.put(s[0], new int[] {0, 0, s[1], s[2], 16, 16, s[3], -1, -1, -1});
        // type 2 hit box under both characters' start: ext1 = text label, ext4 = message image
        obj.put(BOX, new int[] {0, 2, 80, 110, 80, 50, 0, T_CHEST, -1, -1, 5});
        DataOutputStream d = dos();
        for (int id = 0; id < 240; id++) {
            // Ids with no object get a 7-short filler record.
            int[] r = obj.getOrDefault(id, new int[] {-1, -1, 0, 0, 0, 0, -1});
            // The length prefix counts bytes: 20 for a sprite, 22 for the box and 14 for a filler.
            d.writeShort(r.length * 2);
            for (int v : r) d.writeShort(v);
        }
        write("objects.bin", bytes(d));
    }

    // ---------------------------------------------------------------- anims.bin (77 anims) and animBanks.bin (4 banks)
    static void anims() throws IOException {
        int[][] bankSize = {{12, 20}, {12, 20}, {10, 10}, {10, 10}}; // 138, 156, other sprites, marker 112
        int[] colour = {0x2040E0, 0xE04020, 0x20A040, 0xFFE000};
        byte[] base = new byte[77];
        byte[][] anims = new byte[77][];
        for (int n = 0; n < 77; n++) {
            // The ranges must match the anim numbers used in objects(), or a sprite draws with
            // another bank's image.
            int bank = (n >= 25 && n <= 35) ? 0 : (n >= 55 && n <= 66) ? 1 : (n >= 10 && n <= 13) ? 3 : 2;
            base[n] = (byte) bank;
            DataOutputStream d = dos();
            d.writeByte(1); d.writeShort(1); d.writeByte(-1); // 1 part, speed 1, loop forever
            d.writeByte(0);                                   // draw order
            d.writeByte(1); d.writeByte(0);                   // 1 frame: part 0 at subframe 0
            d.writeByte(1); d.writeByte(1);                   // part visible, 1 record
            // The offsets are minus half the width and minus the height. For bank 0 (12x20) they
            // are -6 and -20.
            for (int v : new int[] {100, 1, -bankSize[bank][0] / 2, -bankSize[bank][1], 0}) d.writeShort(v);
            anims[n] = bytes(d);
        }
        write("anims.bin", pack(anims));
        // Entry 0 is the per-anim bank table. Bank b then has its image at 2b+1 and its regions at
        // 2b+2, which makes 9 entries.
        byte[][] e = new byte[9][];
        e[0] = base;
        for (int b = 0; b < 4; b++) {
            int w = bankSize[b][0], h = bankSize[b][1];
            e[2 * b + 1] = png(w, h, colour[b]);
            DataOutputStream d = dos();
            d.writeByte(2);                                   // regions 0 and 1: the whole image
            for (int r = 0; r < 2; r++) { d.writeShort(0); d.writeShort(0); d.writeShort(w); d.writeShort(h); }
            e[2 * b + 2] = bytes(d);
        }
        write("animBanks.bin", pack(e));
    }

    // ---------------------------------------------------------------- s.bin: sound id N = entry N, tiny MIDI files
    static void sounds() throws IOException {
        byte[][] s = new byte[24][];
        for (int i = 0; i < 24; i++) {
            // Sounds 8 and 9 stay empty but keep their entries, so ids still equal entry numbers.
            if (i == 8 || i == 9) { s[i] = new byte[0]; continue; }
            DataOutputStream d = dos();
            // Format 0, one track, 96 ticks per quarter note.
            d.writeBytes("MThd"); d.writeInt(6); d.writeShort(0); d.writeShort(1); d.writeShort(96);
            // Note-on for note 72 at velocity 64 on channel 0, then note-off 48 ticks (an eighth
            // note) later, then end of track.
            byte[] ev = {0, (byte) 0x90, 72, 64, 48, (byte) 0x80, 72, 0, 0, (byte) 0xFF, 0x2F, 0};
            d.writeBytes("MTrk"); d.writeInt(ev.length); d.write(ev);
            s[i] = bytes(d);
        }
        write("s.bin", pack(s));
    }

    // ---------------------------------------------------------------- functions.bin: per command, arg count | 0x80 if it pushes
    static final String SIG =
        "01 00 01 01 01 01 03 00 81 02 01 80 02 00 00 00 00 02 00 01 01 81 81 02 01 01 01 03 80 82 "
      + "03 03 82 03 02 02 81 81 81 81 81 81 02 81 82 03 82 03 81 81 02 00 01 02 01 01 02 00 83 83 "
      + "00 01 06 09 00 02 00 01 82 81 01 01 01 00 01 01 83 02 00 80 03 01 01 01 00 00 00 00 80 00 "
      + "80 80 80 80 01 00 00 00 80 80";

    // ---------------------------------------------------------------- script assembler (ops, LE operands)
    static ByteArrayOutputStream code = new ByteArrayOutputStream();
    static Map<String, Integer> labels = new HashMap<>();
    /**
     * Each fix-up holds the operand position and the label it must reach.
     */
    static List<Object[]> fixups = new ArrayList<>();

    static void op(int... bs) { for (int x : bs) code.write(x); }
    static void L(String name) { labels.put(name, code.size()); }
    static void cmd(int c) { op(100 + c); }
    static void push(int v) {
        // Shortest encoding first. 156 exceeds 127 and takes three bytes (19, 0x9C, 0). Values
        // beyond 16 bits lose their high bits.
        if (v == 0) op(42); else if (v == 1) op(56); else if (v == -1) op(57);
        else if (v >= 2 && v <= 33) op(64 + v);
        else if (v >= -128 && v < 128) op(35, v & 0xFF);
        else op(19, v & 0xFF, (v >> 8) & 0xFF);
    }
    /** Jump with an s8 operand relative to the end of the instruction (JMP 11, JNZ 16, JZ 17, JEQ 44, JNE 46). */
    static void jump(int opcode, String label) { op(opcode); fixups.add(new Object[] {code.size(), label}); op(0); }
    static void pushVar(int n) { op(21, n); }
    static void setVar(int n) { op(23, n); }
    /**
     * The flag number is written as two bytes, low first.
     */
    static void pushFlag(int n) { op(20, n & 0xFF, n >> 8); }
    static void setFlag(int n) { op(22, n & 0xFF, n >> 8); }
    static void waitMs(int ms) { push(ms); cmd(52); }

    static void scripts() throws IOException {
        final int SLOTS = 17;                        // function f starts at byte 5*f
        // The zero-filled slot area comes first, so the bodies start at byte 85.
        code.write(new byte[SLOTS * 5], 0, SLOTS * 5);
        String[] body = new String[SLOTS];
        body[0] = "boot"; body[3] = "sound"; body[4] = "sync"; body[16] = "menu";
        // ---- boot: options (volume 100 unless saved; save + load applies it), then the sound listeners:
        // the first-run answer (flag 16) is copied to the sound option (flag 19), which drives command 75
        L("boot");
        push(100); setVar(31); cmd(84); cmd(78); cmd(84);
        push(0); setFlag(19);
        // The arguments are list (1 = flags, as in ScriptTest), key and function. Functions 3 and
        // 4 must match body[3] and body[4].
        push(1); push(19); push(3); cmd(6);
        push(1); push(16); push(4); cmd(6);
        op(15);
        L("sound");                                  // listener of flag 19: sound on / off
        pushFlag(19); cmd(75); op(15);
        L("sync");                                   // listener of flag 16: copy to the saved option flag 19
        pushFlag(16); setFlag(19); op(15);
        // ---- main menu (function 16, started on every entry to screen 2)
        L("menu");
        cmd(64);
        for (int t : new int[] {T_NEW, T_CONT, T_OPTIONS, T_EXTRAS, T_EXIT}) { push(t); cmd(61); }
        push(T_EXIT); cmd(69); setVar(84);
        pushVar(84); push(T_NEW); jump(44, "new");
        pushVar(84); push(T_CONT); jump(44, "cont");
        pushVar(84); push(T_OPTIONS); jump(44, "options");
        pushVar(84); push(T_EXTRAS); jump(44, "extras");
        cmd(89); cmd(51); jump(11, "menu");         // exit: confirmation (text 101); yes ends the game loop
        // ---- options: sound toggle (flag 19) and volume range (variable 31)
        L("options");
        cmd(64);
        push(T_SOUND); push(T_SOUND); push(0); pushFlag(19); push(19); push(-1); cmd(62);
        push(T_VOLUME); push(T_VOLUME); push(0); push(0); push(100); pushVar(31); push(31); push(0); push(0); cmd(63);
        push(T_BACK); cmd(61);
        push(T_BACK); cmd(69); op(38, 0xFF);         // drop the chosen id
        cmd(78); cmd(84);                            // save the options; loading them sets the volume
        jump(11, "menu");
        // ---- new game: level 0, fresh level timer, active character 156
        L("new");
        push(-1); setVar(34);
        push(0); setVar(32);
        push(156); setVar(36);
        cmd(78);                                     // the level is kept in the options record
        push(0); cmd(83); push(0); cmd(82);
        cmd(85);
        jump(11, "play");
        // ---- continue: ask, then the saved level (variable 32) with the saved state
        L("cont");
        // A nonzero result from command 68 goes back to the menu.
        push(T_LOADQ); push(0); cmd(68); jump(16, "menu");
        cmd(84);                                     // saved options: the level (variable 32)
        pushVar(32); cmd(83); pushVar(32); cmd(82);
        cmd(87);
        L("play");                                   // both characters in the walk area: the active one walks
        // Any active character other than 138 is replaced by 156.
        pushVar(36); push(138); jump(44, "act");
        push(156); setVar(36);
        L("act");
        pushVar(36); push(1); cmd(9);
        push(BOX); setVar(38);                       // selected object: its label on the right soft key
        push(BOX); push(0); cmd(12);                 // selection marker on the box, 120 s level timer
        waitMs(1000);
        push(T_WELCOME); cmd(67);                    // message
        push(-1); cmd(10);                           // player input on
        op(15);
        // ---- extras: the effect screens once each, then the credits (in a level, screen 6)
        L("extras");
        push(0); setVar(32); push(-1); setVar(34);
        push(0); cmd(10);                            // no input (no leaving) until the credits
        push(0); cmd(83); push(0); cmd(82);
        cmd(85);
        waitMs(1000);
        push(-1); cmd(5); waitMs(2000); push(0); cmd(5);                    // flash
        push(-1); cmd(4); waitMs(3000); push(0); cmd(4);                    // particles
        // Flag 23 is cleared before each effect, so a value left over from the previous one does
        // not end the wait loop at once.
        push(0); setFlag(23); push(-1); cmd(3);                              // header band until it covers the screen
        // Polls every 100 ms. JZ loops back while flag 23 is 0.
        L("band"); waitMs(100); pushFlag(23); jump(17, "band");
        push(0); cmd(3);
        push(0); setFlag(23); push(-1); cmd(2);                              // sprite triples until the countdown ends
        L("tri"); waitMs(100); pushFlag(23); jump(17, "tri");
        push(0); cmd(2); push(0); setFlag(23);
        push(-1); cmd(0); push(2); setVar(44); push(45); setVar(45);       // HUD icons and gauge
        push(-1); setFlag(21); push(-1); setFlag(25); waitMs(3000);
        push(0); setFlag(25); push(0); setFlag(21); push(0); cmd(0);
        push(-1); cmd(10); cmd(96);                                          // credits: fire or left soft key skips
        op(15);
        // ---- slots: RET, or a 5-byte jump to the body
        byte[] c = code.toByteArray();
        // Patched only after all code is emitted, since most jump targets are defined later.
        for (Object[] f : fixups) {
            // A label never defined makes labels.get return null, and the unboxing throws
            // NullPointerException.
            int at = (Integer) f[0], rel = labels.get((String) f[1]) - (at + 1);
            if (rel < -128 || rel > 127) throw new IllegalStateException("jump too far: " + f[1]);
            c[at] = (byte) rel;
        }
        for (int f = 0; f < SLOTS; f++) {
            int at = 5 * f;
            // An unused slot is RET followed by four zero bytes.
            if (body[f] == null) { c[at] = 15; continue; }
            // Counted from the slot's end. Example: slot 16 starts at 80, so the offset is label -
            // 85.
            int rel = labels.get(body[f]) - (at + 5);
            c[at] = 25; c[at + 3] = (byte) rel; c[at + 4] = (byte) (rel >> 8);
        }
        write("scripts.bin", c);
        String[] sig = SIG.trim().split(" ");
        byte[] fb = new byte[2 + sig.length];
        // Byte 0 stays 0 and byte 1 holds the count (100), so the table cannot exceed 255
        // commands.
        fb[1] = (byte) sig.length;
        // Each pair is one command number's entry. Index 6 is 03 (three arguments), 52 is 01, and
        // 68 is 82 (two arguments plus a pushed result). The pushes before every cmd() must match
        // these counts.
        for (int i = 0; i < sig.length; i++) fb[2 + i] = (byte) Integer.parseInt(sig[i], 16);
        write("functions.bin", fb);
    }
}
