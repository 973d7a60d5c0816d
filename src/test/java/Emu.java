import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs MainMidlet in-process the way org.microemu.app.Headless does (memory RMS, default device,
 * MIDlet class loader), so each boot gets fresh static state. Also gives reflective access to
 * GameScreen's private static members.
 */
final class Emu {
    /**
     * The GameScreen class as loaded by the game's own class loader. Every get, set and call below
     * goes to its statics, so two Emu objects never share game state.
     */
    final Class<?> gs;
    final MIDlet midlet;
    final RecordStoreManager rms;

    private Emu(Class<?> gs, MIDlet midlet, RecordStoreManager rms) {
        this.gs = gs;
        this.midlet = midlet;
        this.rms = rms;
    }

    /** Boots MainMidlet; a non-null store manager carries record stores over from an earlier run. */
    static Emu boot(RecordStoreManager keep) throws Exception {
        Common c = emulator(keep);
        c.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // Anything but a running MainMidlet fails the boot here, not later in a field lookup.
        if (m == null || !m.getClass().getName().equals("MainMidlet")) {
            throw new IllegalStateException("MainMidlet did not start: " + m);
        }
        // Loaded through the MIDlet's class loader, so the fields read are the ones the running
        // game uses.
        return new Emu(m.getClass().getClassLoader().loadClass("GameScreen"), m, c.getRecordStoreManager());
    }

    /** Sets up the emulator (device, memory record stores) as Headless does, without a MIDlet. */
    static Common emulator(RecordStoreManager keep) throws Exception {
        Headless h = new Headless();
        // Headless keeps its Common in a private field; reflection reaches it so the test can set
        // it up directly.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common c = (Common) f.get(h);
        // A growable copy, since Arrays.asList alone is fixed-size. With --rms memory the record
        // stores live only in this manager, so passing it as keep is the only way to carry them to
        // another boot.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "MainMidlet"));
        c.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Applied after initParams. With null, the manager that initParams set up stays.
        if (keep != null) {
            c.setRecordStoreManager(keep);
        }
        return c;
    }

    /**
     * Loads a fresh GameScreen without starting anything, for rule tests. Resources come from
     * dir (may be null) first. Field midlet gets an unconstructed MainMidlet so resource lookups work.
     */
    static Emu bare(File dir) throws Exception {
        List<URL> urls = new ArrayList<URL>();
        if (dir != null) {
            urls.add(dir.toURI().toURL());
        }
        // Listed after dir, so a file in dir shadows a built resource of the same name.
        urls.add(new File("target/classes").toURI().toURL());
        // Child-first for the game classes only, so each bare() gets its own copies with fresh
        // statics. Everything else, including the MIDP API, comes from the parent.
        ClassLoader cl = new URLClassLoader(urls.toArray(new URL[0]), Emu.class.getClassLoader()) {
            protected synchronized Class<?> loadClass(String n, boolean r) throws ClassNotFoundException {
                // startsWith also takes GameScreen's nested classes, so they link to this fresh
                // GameScreen and not the parent's.
                if (n.startsWith("GameScreen") || n.equals("MainMidlet")) {
                    Class<?> c = findLoadedClass(n);
                    return c != null ? c : findClass(n);
                }
                return super.loadClass(n, r);
            }

            // Looks in this loader's URLs before the parent, so test data overrides resources
            // found further up.
            public URL getResource(String n) {
                URL u = findResource(n);
                return u != null ? u : super.getResource(n);
            }
        };
        Class<?> mm = cl.loadClass("MainMidlet");
        // allocateInstance makes the object without running any constructor, MIDlet's included.
        // Its fields keep their default values.
        Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        uf.setAccessible(true);
        Object unsafe = uf.get(null);
        Object m = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, mm);
        // No store manager: tests that use record stores call emulator() first.
        Emu e = new Emu(cl.loadClass("GameScreen"), (MIDlet) m, null);
        e.set("midlet", m);
        return e;
    }

    // ---- reflection on GameScreen's private statics ----

    Object get(String name) {
        try {
            Field f = gs.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError("field " + name + ": " + e);
        }
    }

    int i(String name) {
        // Any numeric field fits; a long is cut to its low 32 bits.
        return ((Number) get(name)).intValue();
    }

    boolean b(String name) {
        return (Boolean) get(name);
    }

    void set(String name, Object v) {
        try {
            Field f = gs.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, v);
        } catch (Exception e) {
            throw new AssertionError("field " + name + ": " + e);
        }
    }

    /** Calls the private static method with that name and argument count; boxed ints fit short/byte/char/boolean params. */
    Object call(String name, Object... args) {
        // The first method with that name and argument count wins. Overloads of equal arity are
        // not told apart by type.
        for (Method m : gs.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) {
                continue;
            }
            Class<?>[] p = m.getParameterTypes();
            // A copy, so the caller's array keeps its Integers.
            Object[] a = args.clone();
            for (int k = 0; k < p.length; k++) {
                if (a[k] instanceof Integer) {
                    int v = (Integer) a[k];
                    // Narrowing wraps: 70000 passed to a short parameter arrives as 4464.
                    if (p[k] == short.class) a[k] = (short) v;
                    else if (p[k] == byte.class) a[k] = (byte) v;
                    else if (p[k] == char.class) a[k] = (char) v;
                }
            }
            m.setAccessible(true);
            // A method handle, not Method.invoke: after some calls reflection generates an
            // accessor class, which the MIDlet class loader of a booted game cannot define.
            try {
                return java.lang.invoke.MethodHandles.lookup().unreflect(m).invokeWithArguments(a);
            } catch (RuntimeException t) {
                throw t;
            } catch (Error t) {
                throw t;
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
        }
        throw new AssertionError("no method " + name + "/" + args.length);
    }

    // ---- driving the running MIDlet ----

    MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    DisplayAccess display() {
        return access().getDisplayAccess();
    }

    /** Presses and releases a key through the emulator's display, as the device keypad does. */
    void key(int code) throws InterruptedException {
        DisplayAccess d = display();
        d.keyPressed(code);
        // Pauses between press, release and the next key, so each step is a separate input for the
        // game thread.
        Thread.sleep(120);
        d.keyReleased(code);
        Thread.sleep(120);
    }

    /** Waits up to ms for the condition; fails with msg otherwise. */
    void await(String msg, long ms, Callable<Boolean> c) throws Exception {
        // The condition is tried at least once, even with ms 0. An exception from it ends the wait
        // at once.
        long end = System.currentTimeMillis() + ms;
        while (!c.call()) {
            if (System.currentTimeMillis() > end) {
                // Read through safe(), so a missing field cannot hide the timeout message.
                throw new AssertionError("timed out: " + msg + " (screenState=" + safe("screenState") + ")");
            }
            Thread.sleep(20);
        }
    }

    void awaitScreen(final int state, long ms) throws Exception {
        await("screen " + state, ms, new Callable<Boolean>() {
            public Boolean call() {
                return i("screenState") == state;
            }
        });
    }

    private Object safe(String n) {
        try {
            return get(n);
        } catch (Throwable t) {
            return "?";
        }
    }

    /** ARGB of one pixel of what the canvas shows now. */
    int pixel(int x, int y) {
        javax.microedition.lcdui.Displayable d = display().getCurrent();
        // Paints into a mutable image the size of the current displayable; x and y must lie inside
        // it.
        Image img = Image.createImage(d.getWidth(), d.getHeight());
        display().paint(img.getGraphics());
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0];
    }

    /** Ends the game thread so the next boot starts clean. */
    void shutdown() {
        try {
            // destroyApp may throw when the MIDlet is already gone; that is ignored.
            access().destroyApp(true);
        } catch (Throwable t) {
            // already gone
        }
        set("gameThread", null);
    }
}
