/*
 * Drives MainMidlet, booted through Emu in MicroEmulator, by pressing keys on the emulator's
 * display and polling GameScreen's private statics until screens and menus reach the states each
 * job needs. Each test boots its own game into field e, and tearDown shuts it down so the next
 * boot starts with no game thread left over. The helpers wrap the usual sequence: wait for a menu
 * of a given style and first item, answer the first-run sound question, then walk the cursor to an
 * item id and fire it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Form;
import org.junit.After;
import org.junit.Test;

/** The game's jobs, through MainMidlet and GameScreen running in MicroEmulator. */
public class GameJobsTest {
    /**
     * FIRE and BACK are negative soft-key codes; the direction keys are the character codes of the
     * digits 2, 8, 4 and 6, which the game takes as up, down, left and right.
     */
    static final int FIRE = -6, BACK = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;
    private Emu e;

    @After
    public void tearDown() {
        // e stays null when Emu.boot throws, and the guard keeps tearDown from adding a
        // NullPointerException to that failure.
        if (e != null) e.shutdown();
    }

    /** A menu of the given style is open and taking keys. */
    private void awaitMenu(final int style, final int id0) throws Exception {
        // Every array and count must be set and dialogState must be 0, so a menu that is still
        // being built is not taken; ids[0] tells apart menus that share a style.
        e.await("menu style " + style, 15000, new Callable<Boolean>() {
            public Boolean call() {
                short[] ids = (short[]) e.get("menuIds");
                return e.i("dialogState") == 0 && e.i("menuStyle") == style && e.get("menuLabels") != null
                        && ids != null && e.i("menuCount") > 0 && ids[0] == id0;
            }
        });
        Thread.sleep(100);
    }

    /** Boots and answers the first-run sound question with the given key. */
    private void bootToMainMenu(int answer) throws Exception {
        e = Emu.boot(null);
        awaitMenu(3, 0);
        e.key(answer);
        awaitMenu(0, 0);
    }

    private int cursor() {
        return e.i("menuCursor");
    }

    private void select(int id) throws Exception {
        short[] ids = (short[]) e.get("menuIds");
        int target = -1;
        for (int k = 0; k < e.i("menuCount"); k++) if (ids[k] == id) target = k;
        assertTrue("menu has item " + id + ": " + Arrays.toString(ids), target >= 0);
        // Down wraps, so any index is reached within menuCount presses; the cap of 30 ends the
        // loop if the cursor never gets there, and FIRE is sent either way.
        for (int n = 0; cursor() != target && n < 30; n++) e.key(DOWN);
        e.key(FIRE);
    }

    @Test
    public void startShowsLoadingLogoSplashAndAKeySkips() throws Exception {
        e = Emu.boot(null);
        assertEquals("starts on the loading screen", 0, e.i("screenState"));
        e.await("loading bar", 3000, new Callable<Boolean>() {
            public Boolean call() {
                return e.i("overlayMode") == 2;
            }
        });
        e.awaitScreen(11, 8000);
        assertNotNull("logo image", e.get("lnImage"));
        e.awaitScreen(15, 8000);
        // Screen 15 is entered before its image is loaded.
        e.await("splash image", 3000, new Callable<Boolean>() {
            public Boolean call() {
                return e.get("splashImage") != null;
            }
        });
        long t = System.currentTimeMillis();
        // Key code 53 is the digit 5; any key should skip, and the 3 s limit lies well under the
        // splash's own 5 s.
        e.key(53);
        e.awaitScreen(2, 8000);
        assertTrue("a key skips the 5 s splash", System.currentTimeMillis() - t < 3000);
    }

    @Test
    public void firstRunSoundQuestionStoresSettings() throws Exception {
        bootToMainMenu(BACK); // back answers the second option: no sound
        assertFalse(e.b("firstMenuVisit"));
        assertFalse("music off", e.b("musicOn"));
        assertFalse("effects off", e.b("sfxEnabled"));
        assertFalse((Boolean) e.call("isFlagSet", 16));
        assertFalse((Boolean) e.call("isFlagSet", 18));
    }

    @Test
    public void mainMenuItemKinds() throws Exception {
        bootToMainMenu(FIRE); // first option: sound on
        assertTrue(e.b("musicOn"));
        assertTrue((Boolean) e.call("isFlagSet", 16));
        int n = e.i("menuCount");
        assertEquals(0, cursor());
        e.key(DOWN);
        assertEquals(1, cursor());
        e.key(UP);
        e.key(UP);
        // Trace: cursor 0, DOWN gives 1, the first UP gives 0, and the second UP wraps to n - 1.
        assertEquals("up from the first item wraps", n - 1, cursor());
        e.key(DOWN);
        assertEquals("down from the last item wraps", 0, cursor());
        select(2); // Options: a toggle and a value range
        awaitMenu(0, 4);
        byte[] types = (byte[]) e.get("menuTypes");
        assertEquals("toggle", 1, types[0]);
        assertEquals("value range", 2, types[1]);
        // values is read once and checked after later key presses, so these checks see changes
        // only because the game edits this same array in place.
        short[] values = (short[]) e.get("menuValues");
        int toggle = values[0];
        e.key(FIRE);
        assertEquals("fire flips a toggle", 1 - toggle, values[0]);
        e.key(DOWN);
        int v = values[1];
        int max = ((int[]) e.get("menuRanges"))[1] >> 16;
        for (int k = 0; k < 30 && values[1] < max; k++) e.key(RIGHT);
        assertEquals("right raises to the top of the range", max, values[1]);
        e.key(RIGHT);
        assertEquals("and no further", max, values[1]);
        e.key(LEFT);
        assertTrue(values[1] < max && v <= max);
    }

    @Test
    public void pauseAndResumeOnHideShowAndPauseApp() throws Exception {
        bootToMainMenu(FIRE);
        Object canvas = e.display().getCurrent();
        // Showing a Form hides the canvas, which must pause the game (screen 3); showing the saved
        // canvas again returns to the menu (screen 2).
        e.display().setCurrent(new Form("call"));
        e.awaitScreen(3, 3000);
        e.display().setCurrent((javax.microedition.lcdui.Displayable) canvas);
        e.awaitScreen(2, 3000);
        e.access().pauseApp();
        e.awaitScreen(3, 3000);
        Thread.sleep(500);
        assertEquals("stays paused until shown again", 3, e.i("screenState"));
        e.access().startApp();
        e.awaitScreen(2, 3000);
        e.key(DOWN);
        assertEquals("menu works after resume", 1, cursor());
    }

    @Test
    public void exitAsksForConfirmation() throws Exception {
        bootToMainMenu(FIRE);
        select(3);
        awaitMenu(3, 0);
        e.key(BACK); // no
        awaitMenu(0, 0);
        assertFalse(e.b("quitRequested"));
        select(3);
        awaitMenu(3, 0);
        e.key(FIRE); // yes
        e.await("the MIDlet exits", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return e.get("gameThread") == null;
            }
        });
        assertTrue(e.b("quitRequested"));
    }

    @Test
    public void optionsKeptInRecordStoreOptions() throws Exception {
        bootToMainMenu(FIRE);
        select(2);
        awaitMenu(0, 4);
        e.key(DOWN);
        e.key(LEFT);
        short volume = ((short[]) e.get("menuValues"))[1];
        select(6); // Back stores the options
        awaitMenu(0, 0);
        assertTrue(Arrays.asList(e.rms.listRecordStores()).contains("Options"));
        e.shutdown();
        Emu first = e;
        // The first run is shut down before the second boot, and its record-store manager is
        // handed over so the Options store written above is still there.
        e = Emu.boot(first.rms);
        e.await("options loaded", 8000, new Callable<Boolean>() {
            public Boolean call() {
                return e.i("screenState") >= 11;
            }
        });
        // readVariable returns a boxed Short and volume is boxed as Short too, so assertEquals
        // compares like with like; a boxed int would never be equal to it.
        assertEquals("volume restored on the next start", volume, e.call("readVariable", 31));
    }
}
