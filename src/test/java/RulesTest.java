/*
 * Checks GameScreen's lower-level routines one at a time on a GameScreen that Emu.bare loads
 * fresh, fed with hand-made data: packs written into a temporary folder that the bare loader
 * searches first, byte streams for the text decoder, font tables, polygons, tween tables, record
 * stores and a menu. Each Emu.bare call yields a new class with its own statics, so a test that
 * writes with one Emu and reads with another checks a real round trip through the emulator's
 * record stores. The menu test runs runMenu on its own thread and injects actions between frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the game's jobs rest on, with hand-made data. */
public class RulesTest {
    /**
     * TemporaryFolder gives each test an empty directory, which Emu.bare puts ahead of
     * target/classes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A pack: 3-byte header, offsets counted from the header's end (the first is the table size), entries. */
    static byte[] pack(String... entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[] {'P', 'K', 1});
        // The table holds one offset per entry plus a closing one, so it is (n + 1) * 4 bytes, and
        // the first entry starts right after it; for pack("abc", "", "defgh") the offsets are 16,
        // 19, 19 and 24.
        int off = (entries.length + 1) * 4;
        for (String s : entries) {
            d.writeInt(off);
            off += s.length();
        }
        // The closing offset marks where the last entry ends; each entry's length is the next
        // offset minus its own.
        d.writeInt(off);
        for (String s : entries) d.writeBytes(s);
        return b.toByteArray();
    }

    private File write(String name, byte[] data) throws IOException {
        File f = new File(tmp.getRoot(), name);
        FileOutputStream o = new FileOutputStream(f);
        o.write(data);
        o.close();
        return f;
    }

    /**
     * null passes through so null results can be compared; the bytes are ASCII here, so the
     * default charset gives back the same text.
     */
    private static String str(Object bytes) {
        return bytes == null ? null : new String((byte[]) bytes);
    }

    @Test
    public void packReaderOffsetsEmptyEntriesBackwardsAndSwitching() throws Exception {
        write("pa.bin", pack("abc", "", "defgh"));
        write("pb.bin", pack("XY", "Z"));
        Emu e = Emu.bare(tmp.getRoot());
        assertEquals("defgh", str(e.call("loadBytes", "/pa.bin", 2)));
        assertEquals("reading backwards reopens", "abc", str(e.call("loadBytes", "/pa.bin", 0)));
        assertEquals("", str(e.call("loadBytes", "/pa.bin", 1)));
        assertNull("an empty entry gives no stream", e.call("openStream", "/pa.bin", 1));
        // With -1 the whole file comes back: the 3-byte header, the 16-byte table for three
        // entries and the 8 data bytes make 27.
        assertEquals("abcdefgh".length() + 19, ((byte[]) e.call("loadBytes", "/pa.bin", -1)).length);
        // A level pack stays open while entries of another pack are read.
        e.call("openResource", "/pa.bin");
        assertEquals("abc", str(e.call("loadResource", "/pa.bin", 0)));
        assertEquals("Z", str(e.call("loadResource", "/pb.bin", 1)));
        DataInputStream in = (DataInputStream) e.call("openStream", "/pb.bin", 0);
        assertEquals('X', in.read());
        assertEquals("/pa.bin", e.get("resourceName"));
        assertEquals("defgh", str(e.call("loadResource", "/pa.bin", 2)));
        // Length-prefixed arrays and unsigned reads.
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(new byte[] {0, 2, (byte) 200, 7, (byte) 0xff, (byte) 0xfe}));
        assertArrayEquals(new byte[] {(byte) 200, 7}, (byte[]) e.call("readByteArray", d, 1, 1));
        assertEquals(0xfffe, e.call("readUnsigned", d, 2));
        assertNull("a short array read fails", e.call("readByteArray", d, 1, 1));
    }

    @Test
    public void textDecoder() throws Exception {
        // Everything the decoder reads comes from this one in-memory stream: the header, the
        // mapping table, then the strings one after another.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {4, 0, 6, 0, 3}); // 4 strings, at most 6 chars, 3 mappings
        b.write(new byte[] {1, 26, 'a', 0}); // 1..26 -> a..z
        b.write(new byte[] {0x20, 1, ' ', 0}); // 0x20 -> space
        b.write(new byte[] {0x30, 2, 0x10, 0x04}); // 0x30,0x31 -> U+0410, U+0411
        b.write(new byte[] {9, 9, 1, 0, 7, 7}); // two ignored bytes, one skipped 2-byte unit
        b.write(new byte[] {8, 9, 0x20, 0x30, 0x31, (byte) 0xff}); // "hi " + two Cyrillic letters
        b.write(new byte[] {(byte) 0xff}); // empty
        b.write(new byte[] {1, 2, 3, 4, 5, 6, 7, (byte) 0xff}); // longer than 6: loading stops
        b.write(new byte[] {2, (byte) 0xff});
        Emu e = Emu.bare(null);
        e.call("loadText", new ByteArrayInputStream(b.toByteArray()));
        assertEquals("hi \u0410\u0411", new String((char[]) e.call("getText", 0)));
        assertEquals("", new String((char[]) e.call("getText", 1)));
        char[][] lines = (char[][]) e.get("textLines");
        assertEquals(4, lines.length);
        assertNull("strings after an over-long one stay unloaded", lines[3]);
        // Index 9 is past the four strings and still yields an empty array, not null.
        assertEquals("", new String((char[]) e.call("getText", 9)));
        ((StringBuffer) e.get("textBuilder")).append("ab");
        // Index -2 returns what textBuilder holds and empties it, so the second call gives "".
        assertEquals("ab", new String((char[]) e.call("getText", -2)));
        assertEquals("", new String((char[]) e.call("getText", -2)));
    }

    /** Font 0: a=5, b=6, i=2, space 3, spacing 1, advance 12. */
    private static Emu font(boolean twoCharsPerGlyph) throws Exception {
        Emu e = Emu.bare(null);
        e.set("fontChars", new String[] {twoCharsPerGlyph ? "aAbBiI" : "abi"});
        e.set("fontSingleChars", new boolean[] {!twoCharsPerGlyph});
        // The high byte of each glyph entry is its width: 5, 6 and 2 for a, b and i; characters
        // not listed, such as z, measure 0.
        e.set("fontGlyphSizes", new int[][] {{5 << 8 | 9, 6 << 8, 2 << 8}});
        e.set("fontSpacing", new short[] {3 << 8 | 1});
        e.set("fontMetrics", new short[] {14 << 8 | 2});
        return e;
    }

    /**
     * wrap keeps the chars here so that line can cut them out; line ignores its s argument and
     * reads the most recent wrap's text, so it must follow that call.
     */
    private static char[] text;

    private static int[] wrap(Emu e, String s, int width, int height) {
        return (int[]) e.call("wrapText", text = s.toCharArray(), 0, width, height, 0, 0, false);
    }

    private static String line(String s, int[] r, int k) {
        // Each line record from r[16] on holds its start in the upper 16 bits and its length in
        // the low 15; bit 15 flags a line that was cut.
        return new String(text, r[16 + k] >>> 16, r[16 + k] & 0x7fff);
    }

    @Test
    public void fontMeasuringWrappingAndPaging() throws Exception {
        Emu e = font(false);
        char[] t = "ab iz".toCharArray();
        assertEquals("glyphs + space + spacing, unknown char 0, no trailing spacing", 6 + 7 + 4 + 3 + 0 - 1,
                e.call("measureRun", 0, t, 0, 5));
        assertEquals(12, e.call("getLineAdvance", 0));
        // Trace: A and B share the glyphs of a and b, so 5 + 1 + 6 + 1 - 1 = 12.
        assertEquals("two characters per glyph", 12, font(true).call("measureRun", 0, "AB".toCharArray(), 0, 2));

        String s = "aa bb aa bb";
        // Trace: "aa bb" measures 6 + 6 + 4 + 7 + 7 - 1 = 29, which fits in 30; adding " aa" would
        // not, so the text breaks into two equal lines and 29 is the widest.
        int[] r = wrap(e, s, 30, 100);
        assertEquals(2, r[0]);
        assertEquals("aa bb", line(s, r, 0));
        assertEquals("aa bb", line(s, r, 1));
        assertEquals("widest line", 29, r[5]);

        s = "a\\b|b";
        // The backslash forces a line break, so the first line holds only "a".
        r = wrap(e, s, 60, 100);
        assertEquals("a", line(s, r, 0));
        assertEquals("'|' is a non-breaking space", "b b", line(s, r, 1));

        s = "bbbbbbbbbb";
        r = wrap(e, s, 30, 100);
        assertEquals("an unbreakable line is cut and flagged", 0x8000 | 2, r[16] & 0xffff);
        assertEquals("bb", line(s, r, 0));
        assertEquals("the next line resumes at the cut", 2, r[17] >>> 16);

        // Paging: 24 px hold two 12 px lines; '~' ends a page early.
        s = "a b a~b a b";
        r = wrap(e, s, 12, 24);
        assertEquals(5, r[0]);
        assertEquals(2, r[1]);
        assertEquals("first page after layout", 0, r[3]);
        assertEquals(2, r[2]);
        e.call("layoutNextPage", text, r);
        assertEquals("page 2 stops at '~'", 1, r[2]);
        e.call("layoutNextPage", text, r);
        assertEquals(3, r[3]);
        assertEquals(2, r[2]);
        assertTrue((Boolean) e.call("isLayoutComplete", r));
    }

    @Test
    public void walkableArea() throws Exception {
        Emu e = Emu.bare(null);
        // shapeData holds flat x, y pairs and pointInPolygon's first argument is the short index
        // where a polygon begins: 0 for the rectangle, 8 for the concave shape.
        e.set("shapeData", new short[] {0, 0, 100, 0, 100, 50, 0, 50, // rectangle
                200, 0, 250, 40, 300, 0, 250, 100}); // concave: notch at the top
        assertTrue(inside(e, 0, 50, 25));
        assertFalse(inside(e, 0, 150, 25));
        assertFalse(inside(e, 0, 50, 60));
        assertTrue("top edge belongs to the area", inside(e, 0, 50, 0));
        assertFalse("bottom edge does not", inside(e, 0, 50, 50));
        assertFalse("in the notch", inside(e, 8, 250, 20));
        assertTrue(inside(e, 8, 250, 60));
        // (50, 25) lies inside the rectangle, but with base 8 only the concave shape is tested.
        assertFalse(inside(e, 8, 50, 25));
    }

    private static boolean inside(Emu e, int base, int x, int y) {
        return (Boolean) e.call("pointInPolygon", base, x, y);
    }

    private static Emu withStores() throws Exception {
        // The emulator is set up before the bare load so that GameScreen's record-store calls
        // reach its in-memory stores.
        Emu.emulator(null);
        Emu e = Emu.bare(null);
        e.call("resetScripts", true, true);
        return e;
    }

    @Test
    public void optionsAndObjectsRoundTrips() throws Exception {
        Emu e = withStores();
        e.call("writeVariable", 32, 3, false);
        e.call("writeVariable", 33, -2, false);
        e.call("writeVariable", 31, 70, false);
        e.call("setFlag", 19, true, false);
        e.call("saveOptions");
        e.call("saveOptions"); // saving again replaces, never appends
        Emu f = Emu.bare(null);
        f.call("resetScripts", true, true);
        f.call("loadOptions");
        assertEquals((short) 3, f.call("readVariable", 32));
        assertEquals((short) -2, f.call("readVariable", 33));
        assertEquals((short) 70, f.call("readVariable", 31));
        assertEquals(70, f.i("musicVolume"));
        assertTrue((Boolean) f.call("isFlagSet", 19));
        assertTrue(f.b("optionToggle"));
        // A save whose write fails keeps the old record, and the caller is told.
        ((DataOutputStream) e.call("openRecordOutput", "Options", false)).writeShort(9);
        e.call("closeRecordStore", e.get("recordStore"));
        try {
            e.call("commitRecord");
            fail("a failed write is thrown");
        } catch (RuntimeException expected) {
        }
        // f's variable 32 is set to 0 first, so reading 3 again proves loadOptions read the old
        // record rather than keeping the value in memory.
        f.call("writeVariable", 32, 0, false);
        f.call("loadOptions");
        assertEquals((short) 3, f.call("readVariable", 32));

        // Objects: rows of the current level (field 1) and grouped rows sharing their leader.
        short[][] rows = new short[161][];
        // Field 1 alternates 0 and 1, so only odd rows belong to level 1; fields 3 and 7 carry i
        // and -i, which show after loading which rows were restored.
        for (int i = 0; i < rows.length; i++) rows[i] = new short[] {8, (short) (i % 2), 0, (short) i, 5, 1, 1, (short) -i};
        e.set("objectTable", rows);
        e.call("writeVariable", 32, 1, false);
        e.call("writeVariable", 36, 156, false);
        e.call("writeVariable", 38, 0, false);
        e.call("writeVariable", 43, 321, false);
        e.set("characterState156", 1);
        e.set("characterState138", 2);
        e.set("activeCharacter", 156);
        e.set("focusX", 77);
        e.set("focusY", 88);
        e.set("hardMode", true);
        e.set("slotObjectIds", new int[] {-1, 19, -1});
        short[] st = new short[8];
        st[0] = 1;
        st[1] = 4; // anim
        st[4] = 16; // flags
        st[5] = 120; // x
        st[6] = 60; // y
        e.set("objectData", new short[][] {null, st, null});
        e.call("saveObjects", true);
        short[][] fresh = new short[161][];
        for (int i = 0; i < fresh.length; i++) fresh[i] = new short[] {8, (short) (i % 2), 0, 0, 0, 0, 0, 0};
        f.set("objectTable", fresh);
        f.call("writeVariable", 32, 1, false);
        assertTrue((Boolean) f.call("loadObjects"));
        assertEquals((short) 156, f.call("readVariable", 36));
        assertEquals(1, f.i("characterState156"));
        assertEquals(2, f.i("characterState138"));
        assertEquals(156, f.i("activeCharacter"));
        assertEquals(77, f.i("focusX"));
        assertEquals(88, f.i("focusY"));
        assertTrue(f.b("hardMode"));
        assertEquals((short) 321, f.call("readVariable", 43));
        // Row 19 is odd and so comes back; row 20 is on level 0 and keeps its zeros, while row
        // 156, also even, is restored through its group.
        assertEquals(19, fresh[19][3]);
        assertEquals(-19, fresh[19][7]);
        assertEquals("other levels untouched", 0, fresh[20][3]);
        assertEquals("grouped rows restore the leader", 156, fresh[156][3]);
        // The one saved state comes from slot 1, whose object id is 19 in slotObjectIds, and lists
        // id, animation 4, x 120, y 60 and flags 16 in that order.
        assertArrayEquals(new int[] {19, 4, 120, 60, 16}, ((int[][]) f.get("savedStates"))[0]);
        assertTrue("pending links", f.b("hasPendingLinks"));
    }

    /** Frame mode: 0 to 3 in 10 steps moves by 0 until the remainder steps, which go up by 1. */
    @Test
    public void tweenStepsTowardItsTarget() throws Exception {
        Emu e = Emu.bare(null);
        // Each per-entry table gets 8 zeroed slots, so tween 0 starts from a clean state without
        // the rest of the game being set up.
        for (String n : new String[] {"entryDurations", "entryElapsed", "entryTotals", "entryStepsDone", "entryDeltas",
                "entryRepeats", "entryFrom", "entryTo", "entryValues", "entryOffsets"}) e.set(n, new int[8]);
        e.set("entryStartTimes", new long[8]);
        for (String n : new String[] {"tweenFinished", "entryReverse", "entryForceFinish"}) e.set(n, new boolean[8]);
        // Tween 0 goes from 0 to 3 in 10 steps; 3 / 10 is 0 with remainder 3, so seven steps add 0
        // and three add 1.
        e.call("startTween", 0, 0, 3, -1, 10, 0, false);
        int last = 0;
        for (int k = 1; k <= 10; k++) {
            int v = (Integer) e.call("stepTween", 0);
            assertTrue("step " + k + ": " + v + " after " + last, v >= last && v <= 3);
            last = v;
        }
        assertEquals(3, last);
        assertTrue(((boolean[]) e.get("tweenFinished"))[0]);
    }

    /**
     * Objects: a full set of slots adds none; a state is set up in an empty slot, cleared by a
     * negative or unloadable animation; a region turned by 90 degrees is drawn from its own size.
     */
    @Test
    public void objectSlotsStatesAndTurnedRegions() throws Exception {
        Emu.emulator(null); // images need the device
        Emu e = Emu.bare(null);
        e.call("initAnimSystem");
        short[][] objects = (short[][]) e.get("objectData");
        e.call("initState", 3, 5);
        assertEquals("base index of a first setup", 1, objects[3][0]);
        assertEquals(5, objects[3][1]);
        e.call("initState", 3, -1);
        assertEquals("a negative anim clears", -1, objects[3][1]);
        e.set("objectTable", new short[][] {{8, 0, 0, 10, 20, 0, 0, -1}});
        for (int k = 0; k < objects.length; k++) objects[k] = new short[11];
        // Every slot now holds an array, so addSprite finds no free one and returns -1 without
        // adding anything.
        assertEquals("no free slot", -1, e.call("addSprite", 0, null));

        // Entry 0 of this pack is empty and entry 1 is a single byte, giving initState one empty
        // animation and one that cannot be read.
        write("anims.bin", pack("", "x"));
        Emu empty = Emu.bare(tmp.getRoot());
        empty.call("initAnimSystem");
        empty.set("animBankBytes", new byte[77]);
        empty.call("initState", 0, 0);
        assertEquals("an empty entry clears", -1, ((short[][]) empty.get("objectData"))[0][1]);
        empty.call("initState", 0, 1);
        assertEquals("so does an entry that fails to read", -1, ((short[][]) empty.get("objectData"))[0][1]);

        // Anim 0: one keyframe at frame 0, drawing region 0 (8 x 4) turned by 90 degrees at (2, 3).
        Image red = Image.createImage(8, 4);
        Graphics g = red.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 8, 4);
        ((short[][]) e.get("animHeaders"))[0] = new short[] {1, 0, 1, 0};
        ((short[][][]) e.get("animParts"))[0] = new short[][] {{1, 0, 2, 3, 4}};
        ((byte[][]) e.get("animFlags"))[0] = new byte[2];
        ((short[][]) e.get("bankData"))[0] = new short[] {0, 0, 8, 4};
        ((Image[]) e.get("bankImages"))[0] = red;
        short[] st = objects[0] = new short[18];
        st[0] = 1;
        st[12] = (short) 0x8000;
        Image screen = Image.createImage(20, 20);
        e.call("drawState", screen.getGraphics(), 0, false);
        int[] px = new int[2];
        // Drawn 4 wide and 8 high from (2, 3), red covers x 2..5 and y 3..10, so (3, 9) is red; a
        // new MIDP mutable image starts white, and (8, 4) lies beyond the turned width, so it
        // stays white.
        screen.getRGB(px, 0, 1, 3, 9, 1, 1);
        screen.getRGB(px, 1, 1, 8, 4, 1, 1);
        assertEquals("drawn 4 wide and 8 high", 0xff0000, px[0] & 0xffffff);
        assertEquals(0xffffff, px[1] & 0xffffff);
    }

    /** A game action as keyPressed leaves it, given while the menu loop sleeps between frames. */
    private static void act(final Emu e, Thread menu, int action) throws Exception {
        while (menu.isAlive() && menu.getState() != Thread.State.TIMED_WAITING) Thread.yield();
        e.set("freshKeyPress", true);
        e.set("currentAction", action);
        e.await("action " + action, 2000, () -> e.i("currentAction") == 0);
        int cursor = e.i("menuCursor"), top = e.i("menuScroll");
        assertTrue("cursor " + cursor + " in the window from " + top, top <= cursor && cursor < top + e.i("menuVisibleRows"));
    }

    @Test(timeout = 30000) // a menu that does not end hangs
    public void menuCursorScrollsALongListAndValuesKeepTheirRange() throws Exception {
        Emu.emulator(null); // images need the device
        final Emu e = font(false);
        e.set("screenWidth", 176);
        e.set("screenHeight", 220);
        e.set("bannerHeight", 16); // rows are 15 high; m.bin 3 (the header) is 12
        e.set("markerWidth", 8);
        e.set("menuJump", -1);
        e.set("tweenFinished", new boolean[8]);
        e.set("painting", true); // no canvas: frames are not painted
        e.set("scriptLock", true);
        e.call("initMenu", 0);
        assertEquals("an empty menu returns at once", -1, e.call("runMenu", 0));
        e.call("initMenu", 0);
        for (int k = 0; k < 20; k++) e.call("addMenuItem", k, ("item " + k).toCharArray(), false);
        ((byte[]) e.get("menuTypes"))[15] = 2; // value 5 in 0..30
        final short[] values = (short[]) e.get("menuValues");
        values[15] = 5;
        ((int[]) e.get("menuRanges"))[15] = 30 << 16;
        ((boolean[]) e.get("menuDisabled"))[16] = true;
        final Object[] result = new Object[1];
        // runMenu blocks until an item is chosen, so it runs on its own thread and leaves its
        // return value in result.
        Thread menu = new Thread(() -> result[0] = e.call("runMenu", -1));
        menu.start();
        e.await("menu running", 3000, () -> e.i("menuItemTotal") == 20);
        // 192 / 15 is 12.8, and integer division keeps 12 rows.
        assertEquals("(220 - 12 - 16) / 15 rows fit", 12, e.i("menuVisibleRows"));
        assertTrue(e.b("hasScrollBar"));
        final int up = 1, right = 2, down = 3, left = 4, fire = 9;
        for (int k = 1; k < 20; k++) act(e, menu, down);
        assertEquals(19, e.i("menuCursor"));
        // With 12 rows visible, cursor 19 puts the window's top at 19 - 12 + 1 = 8.
        assertEquals("the window follows down to the last rows", 8, e.i("menuScroll"));
        act(e, menu, down);
        assertEquals("wraps to the top", 0, e.i("menuScroll") + e.i("menuCursor"));
        act(e, menu, up);
        assertEquals("wraps to the bottom", 19, e.i("menuCursor"));
        assertEquals(8, e.i("menuScroll"));
        // Moving up from 19 to 7 passes the top row 8, so the window follows to start at 7.
        for (int k = 19; k > 7; k--) act(e, menu, up);
        assertEquals("the window follows up", 7, e.i("menuScroll"));
        for (int k = 7; k < 15; k++) act(e, menu, down);
        // Cursor 15 is now on the value row, still inside the window 7..18; left subtracts 10 from
        // 5 and clamps at 0.
        act(e, menu, left);
        assertEquals("a step of 10 stops at the minimum", 0, values[15]);
        Thread.sleep(60); // one step per 50 ms
        act(e, menu, left);
        assertEquals(0, values[15]);
        Thread.sleep(60);
        act(e, menu, right);
        assertEquals(10, values[15]);
        // Fire on the value row 15 and on the disabled row 16 chooses nothing; only fire on row 17
        // ends runMenu, which returns 17.
        act(e, menu, fire);
        act(e, menu, down);
        act(e, menu, fire);
        assertTrue("a value row and a disabled row are not chosen", menu.isAlive());
        act(e, menu, down);
        act(e, menu, fire);
        menu.join(2000);
        assertEquals(17, result[0]);
    }

    @Test
    public void errorPaths() throws Exception {
        write("pa.bin", pack("abc"));
        Emu e = Emu.bare(tmp.getRoot());
        // Entry 1 does not exist in a one-entry pack and gives null, while a missing file read
        // with -1 gives an empty array instead.
        assertNull("entry past the end", e.call("loadBytes", "/pa.bin", 1));
        assertEquals("missing file", 0, ((byte[]) e.call("loadBytes", "/none.bin", -1)).length);
        assertNull(e.call("loadImage", "/none.png", -1, 0, 0));
        assertEquals("still readable afterwards", "abc", str(e.call("loadBytes", "/pa.bin", 0)));
        // Absent record stores.
        e = withStores();
        // These stores start absent: no record to check, no input stream and no objects to load.
        assertFalse((Boolean) e.call("hasRecord", "Options"));
        assertNull(e.call("openRecordInput", "Objects"));
        assertFalse((Boolean) e.call("loadObjects"));
        e.call("writeVariable", 32, 5, false);
        // With no Options record, loadOptions leaves variable 32 at the 5 written just before.
        e.call("loadOptions");
        assertEquals((short) 5, e.call("readVariable", 32));
    }
}
