import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/** The script machine, fed with small hand-assembled programs. */
public class ScriptTest {
    private Emu e;

    /** Tiny assembler: bytes, labels and s8 / s32 / JMP4 fix-ups. */
    static final class Asm {
        /**
         * Every instruction goes through this one stream, so out.size() is always the position of
         * the next byte to be written.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final Map<String, Integer> labels = new HashMap<String, Integer>();
        /**
         * Each fix-up map is keyed by the position of the first operand byte. code() fills them in
         * once every label is known, which lets a jump refer to a label defined later.
         */
        final Map<Integer, String> rel8 = new HashMap<Integer, String>();
        final Map<Integer, String> rel32 = new HashMap<Integer, String>();
        final Map<Integer, String> slot = new HashMap<Integer, String>();

        Asm b(int... bs) {
            for (int v : bs) out.write(v);
            return this;
        }

        Asm at(String l) {
            labels.put(l, out.size());
            return this;
        }

        /** op with an s8 offset to l, relative to the end of the instruction. */
        Asm j8(int op, String l) {
            b(op);
            // The operand sits at out.size() after the opcode, and its s8 is counted from the byte
            // after it.
            rel8.put(out.size(), l);
            return b(0);
        }

        Asm j32(int op, String l) {
            b(op);
            rel32.put(out.size(), l);
            return b(0, 0, 0, 0);
        }

        /** A 5-byte entry slot (op 25) jumping to l. */
        Asm entry(String l) {
            // Keyed by the slot's first byte. Bytes 1 and 2 stay zero and only bytes 3-4 get the
            // offset.
            slot.put(out.size(), l);
            return b(25, 0, 0, 0, 0);
        }

        byte[] code() {
            byte[] c = out.toByteArray();
            for (Map.Entry<Integer, String> f : rel8.entrySet())
                c[f.getKey()] = (byte) (labels.get(f.getValue()) - f.getKey() - 1);
            for (Map.Entry<Integer, String> f : rel32.entrySet()) {
                // The offset is counted from the end of the 4-byte operand and stored
                // little-endian.
                int v = labels.get(f.getValue()) - f.getKey() - 4;
                for (int k = 0; k < 4; k++) c[f.getKey() + k] = (byte) (v >> (8 * k));
            }
            for (Map.Entry<Integer, String> f : slot.entrySet()) {
                // The offset is counted from the end of the 5-byte slot and stored as 16 bits, low
                // byte first. Example: a slot at 0 jumping to 15 stores 10.
                int v = labels.get(f.getValue()) - f.getKey() - 5;
                c[f.getKey() + 3] = (byte) v;
                c[f.getKey() + 4] = (byte) (v >> 8);
            }
            return c;
        }
    }

    @Before
    public void setUp() throws Exception {
        e = Emu.bare(null);
        e.call("resetScripts", true, true);
        // One argument count per command. Only commands 6 (three arguments) and 52 (one) are used
        // here, the same as entries 6 and 52 of the signature table in MakeData.
        byte[] info = new byte[156];
        info[6] = 3; // register listener: list key fn
        info[52] = 1; // wait ms
        e.set("commandInfo", info);
    }

    private void load(Asm a) {
        byte[] c = a.code();
        e.set("scriptCode", c);
        e.set("scriptLength", c.length);
    }

    private int var(int n) {
        return ((Short) e.call("readVariable", n)).intValue();
    }

    private int thread(int t) {
        return ((short[]) e.get("threadFlags"))[t];
    }

    /** The job: threads, timed waits, variables, flags and their listeners. */
    @Test
    public void threadsWaitsVariablesFlagsListeners() {
        // The slots land at bytes 0, 5 and 10, so main, onVar and onFlag are functions 0, 1 and 2.
        // Those are the numbers the listener registrations below pass.
        Asm a = new Asm().entry("main").entry("onVar").entry("onFlag");
        // The wait operand 0x13 0x2c 0x01 is 300 little-endian. Setting flag 100 pushes -1 (0x39),
        // so a set flag holds -1.
        a.at("main")
                .b(0x23, 0, 0x23, 41, 0x23, 1, 24, 6) // listen: variable 41 -> function 1
                .b(0x23, 1, 0x13, 100, 0, 0x23, 2, 24, 6) // listen: flag 100 -> function 2
                .b(0x23, 7, 0x17, 40) // var 40 = 7
                .b(0x23, 9, 0x17, 5) // local 5 = 9
                .b(0x13, 0x2c, 0x01, 24, 52) // wait 300 ms
                .b(0x38, 0x17, 41) // var 41 = 1 (fires onVar)
                .b(0x39, 0x16, 100, 0) // flag 100 = true (fires onFlag)
                .b(0x15, 5, 0x17, 44) // var 44 = local 5
                .b(0x0f);
        a.at("onVar").b(0x15, 3, 0x17, 42, 0x15, 5, 0x17, 45, 0x0f); // var 42 = key, var 45 = own local 5
        a.at("onFlag").b(0x15, 3, 0x17, 43, 0x0f);
        load(a);
        // thread(1) below reads the same index that startThread returned.
        assertEquals(1, e.call("startThread", 0, false, 1, false));
        // A run with 0 ms executes up to the wait, so var 40 is set and var 41 is not yet.
        e.call("runThreads", -1, 0);
        assertEquals(7, var(40));
        assertEquals("waiting: live, mode 1", 5, thread(1));
        // 200 ms alone stays under the 300 ms wait. Adding 150 more makes 350 and passes it.
        e.call("runThreads", -1, 200);
        assertEquals("still waiting after 200 of 300 ms", 0, var(41));
        e.call("runThreads", -1, 150);
        assertEquals(1, var(41));
        assertEquals("variable listener got its key in local 3", 41, var(42));
        assertEquals("flag listener got its flag", 100, var(43));
        assertEquals(Boolean.TRUE, e.call("isFlagSet", 100));
        // main reads its own local 5 as 9, while onVar's local 5 reads 0, so each thread has its
        // own locals.
        assertEquals("locals belong to their thread", 9, var(44));
        assertEquals(0, var(45));
        for (int t = 0; t < 16; t++) assertEquals("thread " + t + " ended", 0, thread(t));
    }

    /** Arithmetic, logic, comparisons, pushes, loops and conditional jumps, 16-bit wrap. */
    @Test
    public void opcodes() {
        Asm a = new Asm();
        // 0x13 0xf9 0xff pushes -7 and 0x13 0xff 0x7f pushes 32767, both 16-bit little-endian.
        a.b(0x23, 7, 0x23, 3, 0x01, 0x23, 5, 0x21, 0x17, 16) // (7-3)*5 = 20
                .b(0x13, 0xf9, 0xff, 0x23, 2, 0x22, 0x17, 17) // -7/2 = -3
                .b(0x23, 12, 0x23, 10, 0x02, 0x23, 3, 0x03, 0x23, 1, 0x04, 0x05, 0x17, 18) // ~((12&10|3)^1) = -11
                .b(0x13, 0xff, 0x7f, 0x3a, 0x17, 19) // 32767+1 wraps
                .b(0x23, 3, 0x23, 5, 0x0a, 0x23, 3, 0x23, 5, 0x07, 0x1c, 0x1e, 0x17, 20) // !(3<5 || 3>=5) = 0
                .b(0x23, 5, 0x17, 21, 0x2a, 0x17, 22) // counter 5, sum 0
                .at("loop").b(0x15, 22, 0x15, 21, 0x00, 0x17, 22, 0x3d, 21, 0x15, 21).j8(0x10, "loop") // sum 5..1
                .b(0x46, 0x40, 6, 0x17, 23) // PUSHK 6 == 6
                .b(0x23, 4, 0x2b, 0x21, 0x23, 16).j8(0x2c, "eq") // 4*4 == 16 jumps
                .b(0x23, 99, 0x17, 24)
                .at("eq").b(0x23, 3, 0x23, 5).j32(0x37, "no") // 3 >= 5 does not jump
                .b(0x38, 0x17, 25)
                .at("no").b(0x2a).j8(0x11, "z").b(0x23, 98, 0x17, 24) // JZ taken
                .at("z").j32(0x0c, "end") // JMPW skips
                .b(0x23, 97, 0x17, 24)
                .at("end").b(0x0f);
        load(a);
        e.call("startThread", 0, false, 1, false);
        e.call("runThreads", -1, 0);
        assertEquals(20, var(16));
        assertEquals(-3, var(17));
        assertEquals(-11, var(18));
        assertEquals(-32768, var(19));
        assertEquals(0, var(20));
        assertEquals(15, var(22));
        assertEquals(0, var(21));
        // A true comparison yields -1, not 1.
        assertEquals(-1, var(23));
        assertEquals("JEQ, JZ and JMPW jump over their stores", 0, var(24));
        assertEquals("JGEW falls through when false", 1, var(25));
        assertEquals(0, thread(1));
    }

    /** Calls with arguments, locals and results; TRY frames, throwing through local 15. */
    @Test
    public void callsReturnsAndTryFrames() {
        // main is function 0 and exit is function 1, matching the two startThread calls.
        Asm a = new Asm().entry("main").entry("exit");
        a.at("main")
                .b(0x23, 5).j8(0x0d, "twice").b(0x17, 32) // var 32 = twice(5)
                .b(0x23, 6).j32(0x0e, "inc").b(0x17, 33) // var 33 = inc(6) via CALLW and a local
                .j32(0x28, "handler") // TRY
                .b(0x23, 1).j8(0x0d, "thrower") // call a function that throws 9
                .b(0x23, 1, 0x17, 34) // skipped
                .at("handler").b(0x15, 15, 0x17, 35) // var 35 = thrown value
                .j32(0x28, "h2").b(0x29) // TRY then ENDTRY: handler dropped
                .b(0x0f)
                .at("h2").b(0x23, 1, 0x17, 36, 0x0f);
        a.at("twice").b(0x24, 0xfc, 0x23, 2, 0x21, 0x27, 1);
        a.at("inc").b(0x26, 1, 0x24, 0xfc, 0x25, 0, 0x3e, 0, 0x27, 1); // local0 = arg; local0++; return it
        a.at("thrower").b(0x23, 9, 0x17, 15, 0x23, 1, 0x17, 34, 0x0f);
        a.at("exit").b(0x23, 4, 0x17, 15, 0x23, 1, 0x17, 37, 0x0f); // throw with no TRY ends the thread
        load(a);
        e.call("startThread", 0, false, 1, false);
        // The second thread runs exit, which writes local 15 with no TRY active, so it must end
        // before var 37 is stored.
        e.call("startThread", 1, false, 2, false);
        e.call("runThreads", -1, 0);
        assertEquals(10, var(32));
        assertEquals(7, var(33));
        assertEquals("code after the throw must not run", 0, var(34));
        assertEquals(9, var(35));
        assertEquals("ENDTRY dropped the handler", 0, var(36));
        // Once main returns, its stack pointer is back at -1.
        assertEquals(-1, ((int[]) e.get("stackPointers"))[1]);
        assertEquals(0, var(37));
        assertEquals(0, thread(1));
        assertEquals(0, thread(2));
    }
}
