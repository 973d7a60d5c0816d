import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Test;
import org.microemu.RecordStoreManager;

/**
 * Messages, levels, saving, sounds and the extras, through MainMidlet and GameScreen running in
 * MicroEmulator. Menu ids are text ids and object ids come from tools/MakeData.java.
 */
public class PlayJobsTest {
    /**
     * Unlike GameJobsTest, FIRE here is key 5. The soft keys are LSK and RSK, and ZERO is key 0.
     */
    static final int LSK = -6, RSK = -7, FIRE = 53, UP = 50, DOWN = 56, RIGHT = 54, ZERO = 48;
    /**
     * BOX is the object the character starts in and BOX_LABEL its text id.
     */
    static final int NEW = 0, CONTINUE = 1, OPTIONS = 2, EXTRAS = 7, BOX = 20, BOX_LABEL = 10;
    private Emu e;

    @After
    public void tearDown() {
        if (e != null) e.shutdown();
    }

    /** Boots, skips the splash and answers the first-run sound question (FIRE yes, RSK no). */
    private void boot(RecordStoreManager keep, int answer) throws Exception {
        e = Emu.boot(keep);
        // Screen 15 is the splash; FIRE skips it.
        e.awaitScreen(15, 15000);
        e.key(FIRE);
        awaitMenu(3, 0);
        e.key(answer);
        awaitMenu(0, NEW);
    }

    /** A menu of that style whose first item is id0 takes keys. */
    private void awaitMenu(final int style, final int id0) throws Exception {
        // Checks menuLabels and menuCount before ids[0] is read.
        e.await("menu style " + style, 15000, () -> e.i("dialogState") == 0 && e.i("menuStyle") == style
                && e.get("menuLabels") != null && e.i("menuCount") > 0 && ((short[]) e.get("menuIds"))[0] == id0);
        Thread.sleep(100);
    }

    private void select(int id) throws Exception {
        short[] ids = (short[]) e.get("menuIds");
        int target = -1;
        for (int k = 0; k < e.i("menuCount"); k++) if (ids[k] == id) target = k;
        assertTrue("menu has item " + id, target >= 0);
        for (int n = 0; e.i("menuCursor") != target && n < 30; n++) e.key(DOWN);
        e.key(FIRE);
    }

    /** A script message (command 67) is showing. */
    private void awaitMessage() throws Exception {
        // dialogState 1 while a script message is up.
        e.await("message", 15000, () -> e.get("messageText") != null && e.i("dialogState") == 1);
    }

    /** Back in the level after the message, with player input on and no fade running (keys wait for it). */
    private void awaitPlay() throws Exception {
        // Keys sent during a fade are held back, so tests wait for fadeIdle before driving the
        // character.
        e.await("play", 8000, () -> e.i("screenState") == 6 && e.b("inputEnabled") && e.get("messageText") == null
                && e.b("fadeIdle"));
    }

    /** New game; the right soft key skips the welcome message. */
    private void play() throws Exception {
        select(NEW);
        awaitMessage();
        e.key(RSK);
        awaitPlay();
    }

    private int[] pos(int id) {
        // objectX and objectY return Integer, unboxed here.
        return new int[] {(Integer) e.call("objectX", id), (Integer) e.call("objectY", id)};
    }

    /** Holds a key until the active character stands still; returns where it stopped. */
    private int[] push(int key) throws Exception {
        int id = e.i("activeCharacter");
        int[] p = pos(id);
        e.display().keyPressed(key);
        // Ends after 5 unchanged samples (half a second still) or 100 samples (10 s), whichever
        // comes first.
        for (int still = 0, n = 0; still < 5 && n < 100; n++) {
            Thread.sleep(100);
            int[] q = pos(id);
            // Any movement resets the count.
            still = Arrays.equals(p, q) ? still + 1 : 0;
            p = q;
        }
        e.display().keyReleased(key);
        // After the release, time for the game to settle before the caller reads positions.
        Thread.sleep(200);
        return p;
    }

    /** The first line of the message page showing. */
    private int firstLine() {
        // Index 3 of the layout holds the first line of the page shown.
        return ((int[]) e.get("textLayout"))[3];
    }

    /** Command 67: fire turns the pages of a script message and ends it; the script then goes on. */
    @Test
    public void scriptMessagePagesAndEnds() throws Exception {
        boot(null, RSK);
        ((char[][]) e.get("textLines"))[9] = ("First page of the long welcome message~Second page of the welcome message"
                + "~Third and last page of the message").toCharArray();
        select(NEW);
        awaitMessage();
        assertEquals("page 1", 0, firstLine());
        // The script holds player input until the message ends.
        assertFalse("the script waits for the message", e.b("inputEnabled"));
        e.key(FIRE);
        // Each page starts on a later line than the last.
        e.await("page 2", 3000, () -> firstLine() > 0);
        final int two = firstLine();
        e.key(FIRE);
        e.await("page 3", 3000, () -> firstLine() > two);
        assertNotNull(e.get("messageText"));
        e.key(FIRE);
        e.await("fire on the last page ends the message", 3000, () -> e.get("messageText") == null);
        awaitPlay();
    }

    /** New game builds level 0 with both characters; walking stops at the walkable area's edge; 0 swaps. */
    @Test
    public void newGameWalkSwapAndHitBox() throws Exception {
        boot(null, RSK);
        select(NEW);
        awaitMessage();
        // Variable 32 holds the level number.
        assertEquals((short) 0, e.call("readVariable", 32));
        // The background is 320 wide, wider than the 176 px screen.
        assertEquals("level background", 320, ((javax.microedition.lcdui.Image[]) e.get("backgroundImages"))[0].getWidth());
        assertNotNull("level images", e.get("levelImages"));
        assertArrayEquals("138 placed (objects.bin)", new int[] {100, 140}, pos(138));
        assertArrayEquals("156 placed", new int[] {130, 140}, pos(156));
        assertEquals(156, e.i("activeCharacter"));
        // RSK skips the welcome message.
        e.key(RSK);
        awaitPlay();
        assertEquals("156 stands in the box", BOX, e.i("mainHitObject"));
        assertEquals("HUD label: the box's text", BOX_LABEL, ((int[]) e.get("layoutValues"))[2]);
        e.key(RSK);
        e.await("the right soft key names the selected box", 2000,
                () -> ((int[]) e.get("layoutValues"))[6] == BOX_LABEL);

        // The walkable area is x 10..310, y 40..230 (shapes.bin); the feet are probed at x +- 8.
        assertArrayEquals("stops at the right edge", new int[] {301, 140}, push(RIGHT));
        assertEquals("out of the box: no label", -1, ((int[]) e.get("layoutValues"))[2]);
        // The bottom edge at 230 is outside the area, so 229 is the last row.
        assertArrayEquals("and at the bottom edge", new int[] {301, 229}, push(DOWN));
        // At the corner, pushing outward leaves the position unchanged.
        assertArrayEquals("pushing on does not leave the area", new int[] {301, 229}, push(RIGHT));

        e.key(ZERO);
        e.await("swapped", 3000, () -> e.i("activeCharacter") == 138);
        // Variable 36 follows the active character.
        assertEquals((short) 138, e.call("readVariable", 36));
        assertEquals(1, e.i("characterState138"));
        assertEquals(0, e.i("characterState156"));
        int[] at138 = pos(138);
        int[] to = push(UP);
        // UP changes only y.
        assertEquals("138 walks now", at138[0], to[0]);
        assertTrue(to[1] < at138[1]);
        // The inactive character stays where it was left.
        assertArrayEquals("156 stays", new int[] {301, 229}, pos(156));
        e.key(ZERO);
        e.await("swapped back", 3000, () -> e.i("activeCharacter") == 156);
    }

    /**
     * The left soft key saves the level into record store "Objects" and returns to the menu;
     * Continue asks first (no: back to the menu) and, in a new run, restores the saved game.
     */
    @Test
    public void saveAndContinue() throws Exception {
        boot(null, RSK);
        play();
        // The save is made with 138 active and moved, so a restore from defaults would fail the
        // checks.
        e.key(ZERO);
        e.await("138 active", 3000, () -> e.i("activeCharacter") == 138);
        int[] at138 = push(UP);
        int[] at156 = pos(156);
        // It started at y 140.
        assertTrue("138 moved", at138[1] < 140);
        // LSK saves and returns to the main menu.
        e.key(LSK);
        awaitMenu(0, NEW);
        assertEquals(2, e.i("screenState"));
        assertTrue("saved in record store Objects", Arrays.asList(e.rms.listRecordStores()).contains("Objects"));

        select(CONTINUE);
        awaitMenu(3, 0);
        e.key(RSK); // no
        awaitMenu(0, NEW);
        // The main menu has 5 items.
        assertEquals("no: the menu again", 5, e.i("menuCount"));
        assertEquals(2, e.i("screenState"));

        // Kept so the next boot sees the saved game.
        RecordStoreManager rms = e.rms;
        e.shutdown();
        boot(rms, RSK);
        select(CONTINUE);
        awaitMenu(3, 0);
        e.key(FIRE); // yes
        awaitMessage();
        // The active character and both positions come from the save, not from the level's start.
        assertEquals(138, e.i("activeCharacter"));
        assertEquals((short) 138, e.call("readVariable", 36));
        assertArrayEquals("138 where it was saved", at138, pos(138));
        assertArrayEquals("156 where it was saved", at156, pos(156));
        e.key(RSK);
        awaitPlay();
        int[] p = push(DOWN);
        assertTrue("138 walks on", p[1] > at138[1]);
    }

    private static int loops(Player p) throws Exception {
        // MicroEmulator's MIDI player keeps the loop count in this field.
        java.lang.reflect.Field f = p.getClass().getDeclaredField("iLoopCount");
        f.setAccessible(true);
        return f.getInt(p);
    }

    /**
     * With sound on, the menu music (sound 22) loops and a click is a one-shot effect on its own
     * player; the sound option stops and restarts the music. Without a MIDI device the players
     * cannot open, but they are still created and started.
     */
    @Test
    public void soundsPlayOnTheirPlayers() throws Exception {
        boot(null, FIRE);
        Player music = (Player) e.get("musicPlayer");
        assertNotNull("menu music", music);
        assertEquals(Player.STARTED, music.getState());
        // Music loops: the count is -1.
        assertEquals("music loops", -1, loops(music));
        assertNull("no effect yet", e.get("sfxPlayer"));
        select(OPTIONS);
        awaitMenu(0, 4);
        Player click = (Player) e.get("sfxPlayer");
        assertNotNull("the click", click);
        assertEquals(Player.STARTED, click.getState());
        // An effect plays once: the count is 1.
        assertEquals("an effect plays once", 1, loops(click));
        assertSame("the effect leaves the music alone", music, e.get("musicPlayer"));
        e.key(FIRE); // sound toggle off
        // Turning sound off closes the music player and clears the field.
        e.await("music stopped and closed", 3000, () -> e.get("musicPlayer") == null && music.getState() == Player.CLOSED);
        e.key(FIRE); // on again
        e.await("music again, looping", 3000, () -> {
            Player p = (Player) e.get("musicPlayer");
            // Turning sound on makes a new player; the closed one is not reused.
            return p != null && p != music && p.getState() == Player.STARTED && loops(p) == -1;
        });
    }

    /** ARGB of the pixel is c. */
    private boolean shows(int x, int y, int c) {
        // The canvas is opaque, so the alpha byte of every pixel is FF.
        return e.pixel(x, y) == (0xFF000000 | c);
    }

    /**
     * Extras: flash, particle screen, header band, sprite triples and HUD icons, then the
     * credits, which fire ends: back to the menu, nothing saved. With sound off nothing plays.
     */
    @Test
    public void extrasEffectsAndCreditsSkip() throws Exception {
        boot(null, RSK);
        select(EXTRAS);
        // Screen size of the default device that Emu sets up.
        final int w = 176, h = 220;
        e.await("flash", 8000, () -> e.b("effectVisible"));
        e.await("random full-screen colours", 2000, () -> {
            int c = e.pixel(2, 2) & 0xFFFFFF;
            // This holds only when each channel is 00 or FF. For example, 0xFF00FF & 0x010101 =
            // 0x010001, and times 0xFF gives 0xFF00FF again. For 0x808080 it gives 0.
            return c != 0 && (c & 0x010101) * 0xFF == c; // channels 0 or 255, not all 0
        });
        e.await("image 0 centred (white)", 2000, () -> shows(w / 2, h / 2, 0xFFFFFF));
        e.await("particles", 4000, () -> e.b("particlesVisible"));
        e.await("black, image 8 centred", 2000, () -> shows(2, 2, 0) && shows(w / 2, h / 2 + 15, 0xC0C0C0));
        e.await("header band", 6000, () -> e.b("tickerVisible"));
        e.await("band fill", 2000, () -> shows(2, 2, 0x8DA29D));
        e.await("band covers the screen", 10000, () -> e.i("headerHeight") >= h);
        e.await("sprite triples (the script saw flag 23)", 4000, () -> e.b("spriteLayerVisible"));
        // The triple's world position (68, 106) moved by view and scroll to screen coordinates, 4
        // px into the sprite.
        e.await("first triple drawn (b.bin 3, blue)", 2000, () -> shows(68 - e.i("viewX") + 4,
                106 - e.i("viewY") + e.i("scrollOffset") + 4, 0x0000FF));
        e.await("HUD icons (the countdown raised flag 23)", 12000, () -> (Boolean) e.call("isFlagSet", 21));
        // The icon 6 px in from the top-right corner.
        e.await("filled icon", 2000, () -> shows(w - 6, 6, 0xC04040));
        e.await("credits", 8000, () -> e.b("endingStarted"));
        e.await("credits page", 2000, () -> shows(2, 2, 0xFFFFFF));
        assertNull("sound off: the credits music does not play", e.get("musicPlayer"));
        assertNull("nor the menu click", e.get("sfxPlayer"));
        long t = System.currentTimeMillis();
        e.key(FIRE);
        awaitMenu(0, NEW);
        assertTrue("fire skips the credits", System.currentTimeMillis() - t < 3000);
        assertFalse(e.b("endingStarted"));
        // Credits end without writing record store Objects.
        assertFalse("the credits save nothing", Arrays.asList(e.rms.listRecordStores()).contains("Objects"));
    }
}
