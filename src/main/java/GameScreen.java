/*
 * Runs a MIDP game on one canvas. A single game thread loops through updateState (fades),
 * updateFrame (per-screen logic) and paintFrame, pacing each frame to about 30 ms. The game rules
 * live in bytecode scripts run by a small interpreter with 16 cooperative threads. The scripts
 * drive the engine through numbered commands, and through variables and flags whose changes start
 * listener scripts. Level objects sit in objectTable rows, animated sprites in objectData slots,
 * and images load lazily from indexed resource packs. Menus, confirm boxes and messages run nested
 * frame loops that swap screenState to 2 and back, and options and saved games go to record
 * stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * GameCanvas subclass whose state is all static. The constructor stores the one instance in
 * instance, so static code can call getGameAction and flushGraphics on it; every other method
 * works on the static fields only.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Global variable indices, at or above 16 so they are not thread locals, into which loadLevel
     * writes the width and height of the level's background image for the scripts to read.
     */
    private static final int INT_PLAYFIELDWIDTH = 28;
    private static final int INT_PLAYFIELDHEIGHT = 29;

    /**
     * Object id shown by each of the 15 sprite slots, or -1 for a free slot. addSprite stores
     * grouped variants under their base id, so findIndexOf must be given the base id (112, 138 or
     * 156) to find them.
     */
    private static int[] slotObjectIds;
    /**
     * Per animation id, the first bank its parts draw from. It is read from entry 0 of
     * /animBanks.bin and handed to loadAnim as bankBase, which stores it in header word 3.
     */
    private static byte[] animBankBytes;
    /**
     * How many loaded animations use each of the 15 banks. updateBankRefs raises and lowers the
     * counts, and frees a bank's region table and image when its count drops to zero.
     */
    private static byte[] bankRefCounts;
    /**
     * Path walk set by command 27: pathIndex is the next (x, y, animation) triple in
     * objectData[rangeOwner], rangeEnd the index where the walk stops, and rangeOwner -1 means no
     * walk is running.
     */
    private static int pathIndex;
    private static int rangeEnd;
    private static int rangeOwner = -1;
    /**
     * Eight tween slots share these parallel arrays, all allocated on screen 0 before any tween
     * starts. Slot 0 drives the camera pan, 1 the boot and splash timing, 2 and 3 the HUD captions
     * and menu marquee, 4 the marker timer, 6 the soft-key blink and 7 the fades.
     */
    private static long[] entryStartTimes;
    private static int[] entryDurations;
    private static int[] entryElapsed;
    private static int[] entryTotals;
    private static int[] entryStepsDone;
    private static int[] entryDeltas;
    private static int[] entryRepeats;
    private static boolean[] tweenFinished;
    private static boolean[] entryReverse;
    private static boolean[] entryForceFinish;
    private static int[] entryFrom;
    private static int[] entryTo;
    private static int[] entryValues;
    private static int[] entryOffsets;
    private static int[] fontLineHeights = new int[1];
    /**
     * Screen that updateFrame switches to once no fade runs; -1, or the screen already shown,
     * means nothing is pending. stopSession sets it to 2 to leave a level.
     */
    private static int pendingScreen;
    private static int lastKey = -1;
    /**
     * X position the camera eases toward, set by command 54. The value -1 hands the camera back to
     * the pan tween and the character-follow logic in updateFrame.
     */
    private static int cameraTargetX;
    /**
     * World point the camera wants to centre on. cameraCenterX and cameraCenterY are the clamped
     * result that toScreenX, toScreenY and the view origin use.
     */
    private static int focusX;
    private static int focusY;
    private static int cameraCenterY;
    private static int cameraCenterX;
    /**
     * True while tween 0 pans the camera to a newly chosen character. updateFrame clears it when
     * the tween finishes, and saveObjects then saves the pan's target instead of the moving focus.
     */
    private static boolean cameraScrolling;
    private static Image panelImage;
    private static Image badgeImage;
    private static Image buttonStripImage;
    /**
     * Height of buttonStripImage, which is the height of the bottom bar, of the soft-key ends and
     * of each menu row.
     */
    private static int bannerHeight;
    private static Image hudIconsImage;
    private static Image hudGaugeImage;
    private static Image oluvkoImage;
    private static Image metrImage;
    private static Image lnImage;
    private static Image buttonExtraImage;
    /**
     * Frames left to show the save badge. saveObjects and saveOptions set it to 50 before writing,
     * and a failed save sets it back to 0 so no badge appears.
     */
    private static int badgeTimer;
    /**
     * Blink counter for the HUD portrait. Command 57 sets it to 70 and drawFrame counts it down to
     * 0, after which the portrait stays visible.
     */
    private static int portraitTimer;
    /**
     * Object the player controls and the camera follows, normally 156 or 138. Command 53 can hand
     * control to any object id.
     */
    private static int activeCharacter;
    private static boolean autoMove;
    /**
     * Control state per character: 1 takes the walk input, 2 keeps the sprite's position and
     * caption refreshed without moving it, and any other value leaves the character out of the
     * movement loop.
     */
    private static int characterState156;
    private static int characterState138;
    /**
     * Set by command 10. In screen 6 no key is handled while it is false, and keyReleased only
     * defers its reset while it is true.
     */
    private static boolean inputEnabled;
    /**
     * What drawOverlay paints: 0 nothing, 1 the level-loading bar, 2 the boot progress bar.
     */
    private static int overlayMode = 0;
    /**
     * Results of findHitObject per character (mainHitObject and mainBlocker for 156, partner ones
     * for 138): the zone under the character, whose linked text becomes the HUD caption, and the
     * same id as a blocker when the first zone hit is of type 6, else -1.
     */
    private static int mainHitObject;
    private static int partnerHitObject;
    private static int mainBlocker;
    private static int partnerBlocker;
    /**
     * levelImages index of the portrait drawn in the HUD bar for character 156, or -1 for none.
     */
    private static int portraitIndex;
    /**
     * Set when the marker timer (tween 4) has run out. The star key then reveals object 112, and
     * drawFrame shows panelImage while the marker is still hidden.
     */
    private static boolean markerReady;
    /**
     * Selection set by command 12 and saved with the game. Both values must be non-negative for
     * the marker timer to run in updateFrame.
     */
    private static int pendingSource = -1;
    private static int pendingTarget = -1;
    /**
     * Set by command 13 and cleared by command 12. While set, object 112 uses animation 13 on
     * screen and sorts in front of everything (anchor -3).
     */
    private static boolean hardMode;
    /**
     * While set, paintFrame shows only the overlay, and updateFrame skips movement, camera and
     * sorting in screen 6. addLoadingProgress sets it and entering screen 6 clears it.
     */
    private static boolean loadingFreeze;
    /**
     * Vertical screen offset of the level picture, chosen in loadLevel so the map sits centred
     * above, or flush with, the HUD bar.
     */
    private static int scrollOffset;
    /**
     * Offset that setClip and the world drawing calls add to every y. drawFrame sets it to
     * scrollOffset while drawing the world and back to 0 for the HUD and overlays.
     */
    private static int clipOffsetY;
    /**
     * True during play, when drawFrame draws the HUD bar with captions and portraits instead of
     * the plain button strip. Messages and confirm boxes started from play turn it off while they
     * run.
     */
    private static boolean alternateBackdrop;
    /**
     * paintFrame measures the time between two painted frames into lastFrameDuration; scaledTicks
     * turns that into per-frame step sizes, so movement speed does not depend on the frame rate.
     */
    private static long frameStartMs;
    private static long lastFrameDuration;
    /**
     * Value of the GET_MORE_GAMES_URL application property, trimmed. Command 88 reports to the
     * scripts whether it is non-empty.
     */
    private static String moreGamesUrl;
    /**
     * Set when the player confirms leaving (command 89). lifecycleEvent(8) turns it into
     * quitRequested after the run loop ends, which makes run call the MIDlet's exitRequested.
     */
    private static boolean exitRequested = false;
    /**
     * Vertical inset that centres a line of text in the bottom bar: half of what the bar height
     * leaves after the line advance and font height.
     */
    private static int buttonTextOffset;
    private static boolean firstMenuVisit = true;
    /**
     * Marker timer time already spent, copied from tween 4 when the menu screen opens, so
     * re-entering the level resumes the two-minute countdown instead of restarting it.
     */
    private static int elapsedGameTime;
    private static Image splashImage;
    /**
     * Pixels to move the active character this frame, horizontally and vertically. A direction key
     * sets an axis only while it is 0; key release and screen entry zero both.
     */
    private static int moveDx;
    private static int moveDy;
    private static boolean bossAlive;
    /**
     * levelImages indices drawn flush with the bottom-right corner by drawFrame. isCornerImage
     * scans it linearly, so repeated values change nothing.
     */
    private static short[] cornerImageIds = {26, 33, 31, 26, 48, 57, 65, 68, 71, 75, 78, 83, 90, 100, 101, 104, 110};
    /**
     * HUD caption data, four ints per caption item: +1 scroll offset, +2 text index (-1 for none),
     * +3 start x or text width. Item 0 is the caption of the zone under the character, item 1 the
     * ticker shown above the HUD bar.
     */
    private static int[] layoutValues = new int[12];
    /**
     * Loading-bar geometry: barY and barWidth are computed each paint in drawOverlay mode 1 from
     * loadProgress, bannerX and bannerY are fixed by addLoadingProgress when a load starts.
     */
    private static int barY;
    private static int barWidth;
    private static int bannerY;
    private static int bannerX;
    /**
     * Level-load progress in percent, 0 to 100; addLoadingProgress clamps it at 100.
     */
    private static int loadProgress;
    private static long deadline = -1L;
    private static boolean menuShown = false;
    /**
     * 72 entries, so the +18 in projectX reads the entry a quarter of the table further on, giving
     * the other axis of the same direction.
     */
    private static byte[] sinTable = {0, 9, 17, 26, 34, 42, 50, 57, 64, 71, 77, 82, 87, 91, 94, 97, 98, 100, 100, 100, 98, 97, 94, 91, 87, 82, 77, 71, 64, 57, 50, 42, 34, 26, 17, 9, 0, -9, -17, -26, -34, -42, -50, -57, -64, -71, -77, -82, -87, -91, -94, -97, -98, -100, -100, -100, -98, -97, -94, -91, -87, -82, -77, -71, -64, -57, -50, -42, -34, -26, -17, -9};
    /**
     * Set to make screen 2 draw one level frame under its menu or message; paintFrame clears it
     * after that frame.
     */
    private static boolean drawGameOnce;
    /**
     * Action of the last key pressed in screen 6. While it is nonzero and input is enabled,
     * keyReleased defers its reset through releasePending; any walk step clears it.
     */
    private static int moveAction;
    /**
     * Set by keyReleased (with input enabled) or command 14. updateWalkAnim then clears the keys
     * and this frame's movement on the next walk step, so a tapped key still moves the character
     * once.
     */
    private static boolean releasePending;
    private static Random randomGen = new Random(System.currentTimeMillis());
    private static Image effectImage;
    private static boolean effectVisible;
    /**
     * Images and state of the particle set-piece (command 4). particles holds 15 entries of six
     * ints: direction, age, speed, screen x, screen y and the strip offset of the frame shown.
     */
    private static Image particleBackImage;
    private static Image particleImage;
    private static int[] particles;
    private static boolean particlesVisible = false;
    /**
     * Two digit images and the row of random digits that scroll right to left across the header
     * band (command 3).
     */
    private static Image[] digitImages;
    private static byte[] tickerDigits;
    private static boolean tickerVisible;
    /**
     * Set by command 96. drawFrame then skips the scene and scrolls the credits text, and the fire
     * key or the text's end calls stopSession.
     */
    private static boolean endingStarted;
    /**
     * Height of the ticker band, growing each frame until it covers the screen; tickerX is the
     * sub-digit scroll of the digit row.
     */
    private static int headerHeight;
    private static int tickerX;
    /**
     * Triples of x, y and an image index from 0 to 2 into spriteLayerImages, drawn in world
     * coordinates over the background while spriteLayerVisible is set.
     */
    private static short[] spawnTable = {68, 106, 2, 184, 68, 0, 148, 66, 0, 146, 92, 2, 91, 117, 2, 114, 106, 2, 35, 100, 2, 108, 62, 0, 121, 29, 0, 60, 92, 2, 161, 34, 1, 192, 25, 0, 126, 155, 2, 217, 155, 2, 148, 106, 2, 54, 118, 2, 87, 156, 2, 170, 153, 2, 33, 33, 0, 166, 120, 2, 71, 68, 1, 74, 45, 1, 27, 66, 0, 127, 121, 2, 185, 105, 2, 86, 31, 1};
    private static Image[] spriteLayerImages;
    private static boolean spriteLayerVisible;
    /**
     * spriteLayerCountdown drops by one every spriteLayerDelay frames, starting from spawnTable's
     * length; once it is zero, flag 23 is set.
     */
    private static int spriteLayerCountdown;
    private static int spriteLayerDelay = 3;
    private static long timerStart = 0L;
    /**
     * Indexed by sound id, which is also the entry of /s.bin loaded for it; -1 marks an id with no
     * sound, and bit 31 marks music.
     */
    private static int[] soundKinds = {4352, 4353, 4354, 4355, 4356, 4357, 4358, 4359, -1, -1, 4362, 4363, 4364, 4365, 4366, 4367, 4368, 4369, 4370, 4371, 4372, 4373, -2147479274, -2147479273};
    /**
     * Text ids of the two confirm-box choices; getText returns an empty label for -1.
     */
    private static int firstOptionTextId = -1;
    private static int secondOptionTextId = -1;
    private static int selectedColumn = -1;
    /**
     * Menu list geometry computed by loadMenuImages: right edge of the rows, scroll track height,
     * text inset, top of the first row and the height left for rows.
     */
    private static int listRight;
    private static int scrollTrackHeight;
    private static int cursorOffsetX;
    private static int contentTop;
    private static int availableHeight;
    /**
     * Horizontal scroll of the selected menu label, taken from tween 2 while the label is wider
     * than its row.
     */
    private static int marqueeOffset;
    /**
     * Meta block and line entries from wrapText for messageText. textPosition counts the time the
     * page has been shown while a menu runs, and is reset when the page changes.
     */
    private static int[] textLayout;
    private static int textPosition;
    /**
     * False during the dark half of a blink; the selected menu row and the soft-key icons of the
     * pressed key are hidden then.
     */
    private static boolean blinkOn = true;
    /**
     * Last time a slider value was changed, so a held key changes it at most once every 50 ms.
     */
    private static long lastAdjustTime;
    /**
     * Text id of the menu title, or -1 for no title row; command 70 sets it and loadMenuImages
     * reserves a row for it.
     */
    private static int menuJump;
    /**
     * Height of a text line (line advance plus font height), used to centre a label inside its
     * menu row.
     */
    private static int textLineHeight;
    private static int rowHeight;
    /**
     * Menu graphics from /m.bin, loaded by loadMenuImages and dropped by releaseMenuImages when a
     * level starts.
     */
    private static Image menuHeaderImage = null;
    private static Image dialogBackground = null;
    private static Image scrollTrackImage = null;
    private static Image scrollThumbImage = null;
    private static Image switchImage = null;
    private static Image indicatorFrame = null;
    private static Image sliderFrame = null;
    private static Image barFill = null;
    private static Image barKnob = null;
    private static Image leftSoftkeyIcon = null;
    private static Image rightSoftkeyIcon = null;
    private static Image cancelSoftkeyIcon = null;
    /**
     * Set when the menu has more items than rows fit, which adds the scroll bar and narrows the
     * rows by its width.
     */
    private static boolean hasScrollBar;
    /**
     * Width of one third of buttonStripImage, the end-cap width used by menu rows, soft-key caps
     * and the text margins of messages.
     */
    private static int markerWidth;
    /**
     * Width available to the selected menu label before it starts to marquee.
     */
    private static int maxTextWidth;
    /**
     * dialogVisible draws the tiled dialog background, topFrameVisible the header frame, and
     * dialogCancelable shows the cancel icon on the right soft key.
     */
    private static boolean dialogVisible;
    private static boolean topFrameVisible;
    private static boolean dialogCancelable;
    /**
     * Slot states read by loadObjects, each {object id, animation, x, y, state word 3}. loadLevel
     * applies them once the sprites exist and then drops them.
     */
    private static int[][] savedStates = null;
    /**
     * Set by loadObjects so the next full loadLevel re-applies the saved selection and the level-0
     * object frames.
     */
    private static boolean hasPendingLinks = false;
    /**
     * One background image per level, loaded from /<n>0.png; its size sets mapWidth and
     * levelHeight, and backgroundX/Y scroll it with the camera.
     */
    private static Image[] backgroundImages;
    private static int mapWidth;
    private static int levelHeight;
    private static int backgroundX;
    private static int backgroundY;
    /**
     * Walkable areas from /shapes.bin: shapeCount quadrilaterals of eight shorts, four x, y
     * corners each, tested by pointInPolygon.
     */
    private static short[] shapeData;
    private static int shapeCount;
    /**
     * One row per object from /objects.bin: 0 size (negative while hidden), 1 level, 2 type, 3 x,
     * 4 y, 5 width, 6 height, then extras read through getExtra from column 7. Types used here: 0
     * sprite, 2 and 6 zones, 3 image, 4 line, 5 tiled image.
     */
    private static short[][] objectTable;
    /**
     * Images of the level packs /l0.bin onward, indexed across all packs in order and loaded on
     * first use by ensureLevelImage.
     */
    private static Image[] levelImages;
    /**
     * Ids of this level's objects, in draw order; updateFrame re-sorts it every frame by bottom
     * edge so nearer objects are drawn last.
     */
    private static int[] activeIds;
    /**
     * Running totals of entries per level pack: entry i lives in the first pack whose total
     * exceeds i.
     */
    private static int[] levelFileTotals;
    /**
     * Frames of screen shake left; command 71 sets it and drawFrame counts it down.
     */
    private static int shakeTimer = 0;
    /**
     * Per script command, the argument count in the low 7 bits and a push-result flag in bit 7;
     * read from /functions.bin at boot.
     */
    private static byte[] commandInfo;
    /**
     * Current fade mode (see setMode), the square or circle size for this frame, the pattern
     * period or full diameter, whether no fade runs, and the mode to chain to when this one ends.
     */
    private static int fadeState;
    private static int patternSize;
    private static int patternPeriod;
    private static volatile boolean fadeIdle = true;
    private static int fadeTarget;
    private static int hudTicks;
    /**
     * getText(-3) returns the first property and getText(-4) the second.
     */
    private static String[] appPropertyKeys = {"MIDlet-Version", "GET_MORE_GAMES_URL"};
    /**
     * Per loaded animation: header {speed, loop count, keyframe count, bank base}, frame rows,
     * part flags and subframe records; all four are null for an animation not loaded.
     */
    private static short[][] animHeaders;
    private static byte[][][] animFrameData;
    private static byte[][] animFlags;
    private static short[][][] animParts;
    /**
     * Per bank: region table of four shorts per region (x, y, width, height) and the image the
     * regions are cut from.
     */
    private static short[][] bankData;
    private static Image[] bankImages;
    private static int bankCursor;
    /**
     * Per sprite slot: word 0 is the base index of the state block, the words before it are extras
     * such as path data, and the block itself is laid out as getStateValue describes.
     */
    private static short[][] objectData;
    /**
     * Top-left world position of the view; drawState subtracts it from sprite positions, and
     * drawFrame shifts it to pin sprites to the screen edges.
     */
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewLeft;
    private static int viewTop;
    /**
     * Currently open resource pack: its offset table, stream, current read position in bytes and
     * name. resourcePosition -1 means no pack is open, and the position must match the real stream
     * position for the skips to land right.
     */
    private static int[] resourceOffsets;
    private static DataInputStream resourceStream;
    private static int resourcePosition;
    private static String resourceName;
    /**
     * -1 outside dialogs, 0 while a menu runs, 1 while a message shows; paintFrame picks the
     * dialog drawing by it and updateMenu picks what keeps running.
     */
    private static int dialogState;
    /**
     * Text of the current message or confirm prompt, set by setMessage together with its layout.
     */
    private static char[] messageText;
    /**
     * Menu items, up to 26: label, id, disabled flag, type (0 plain, 1 switch, 2 and 3 slider),
     * value, packed range and the flag or variable the item writes (-1 for none).
     */
    private static char[][] menuLabels;
    private static short[] menuIds;
    private static boolean[] menuDisabled;
    private static byte[] menuTypes;
    private static short[] menuValues;
    private static int[] menuRanges;
    private static int[] menuTargets;
    /**
     * Script function started with the selected item's id whenever the cursor moves; initMenu sets
     * it to -1, which starts nothing.
     */
    private static int menuTitleId;
    /**
     * Index of the selected item, first row shown, item count, item count at run time, rows that
     * fit and the menu style (3 for a confirm box).
     */
    private static int menuCursor;
    private static int menuCount;
    private static int menuItemTotal;
    private static int menuVisibleRows;
    private static int menuScroll;
    private static int menuStyle;
    /**
     * menuDone ends the nested loop of runMenu or showMessage; menuResult is the id chosen, or -1.
     */
    private static boolean menuDone;
    private static int menuResult;
    /**
     * True when the last menu ended on its default item.
     */
    private static boolean defaultChosen;
    private static int dialogTextPos;
    private static long dialogStartTime;
    /**
     * Action that survives showMessage's key resets: 11 (right soft key) after commands 67 and 94,
     * -6 after command 66, -999 for none.
     */
    private static int heldAction;
    /**
     * Screen saved while a menu or message has replaced it with screen 2.
     */
    private static int savedState;
    /**
     * initMenu sets it, so runMenu drops the ids and values at the end; commands 62 and 63 clear
     * it so switch and slider menus keep them.
     */
    private static boolean clearMenuOnExit;
    /**
     * Buffer and store of the save in progress between openRecordOutput and commitRecord.
     */
    private static ByteArrayOutputStream saveBuffer;
    private static RecordStore recordStore;
    /**
     * Deepest stack index any thread has reached, tracked by push.
     */
    private static int maxStackDepth;
    /**
     * Script thread the interpreter is running; readVariable, writeVariable, push and most opcodes
     * work on it.
     */
    private static int currentIndex;
    /**
     * Set by commands 51 and 52 to stop the running thread for this frame; runThreads clears it
     * before each thread.
     */
    private static boolean yieldRequested;
    /**
     * Per thread: bit 0 alive, bit 1 runnable now, bits 2 to 4 the wait mode (0 suspended, 1
     * timed, 2 waiting for a thread); 0 means a free thread.
     */
    private static short[] threadFlags;
    /**
     * Per thread: milliseconds left in a timed wait, or the id of the thread awaited in wait mode
     * 2.
     */
    private static short[] threadWaits;
    /**
     * Per thread: call frames of three ints (resume pc, stack pointer, frame pointer), five frames
     * at most in 15 ints.
     */
    private static int[][] callStacks;
    private static int[] callStackTops;
    /**
     * Per thread: variables 0 to 15. Local 3 receives the argument of a listener or menu function,
     * 12 to 14 the animation event data, and writing 15 pops a call frame.
     */
    private static short[][] threadLocals;
    /**
     * Per thread: up to 30 recorded (pc, stack top) pairs added by opcode 98 and dropped by opcode
     * 99, with the count saved per call frame.
     */
    private static short[][] eventTable;
    private static byte[][] eventStackTops;
    private static byte[] eventCounts;
    private static byte[][] savedEventCounts;
    private static int[] scriptPc;
    /**
     * Bytecode of /scripts.bin, shared by all threads; each function starts at a fixed slot of
     * five bytes per function id.
     */
    private static byte[] scriptCode;
    private static int scriptLength;
    /**
     * Per thread: operand stack of 64 shorts, stack pointer (-1 when empty) and frame pointer
     * (first local of the current call).
     */
    private static short[][] threadStacks;
    private static int[] stackPointers;
    private static int[] framePointers;
    /**
     * Number of live threads, raised by startThread and lowered when a thread ends.
     */
    private static int activeThreads;
    /**
     * Depth of nested runThreads calls; it grows when startThread runs a thread at once from
     * inside a script.
     */
    private static int nestingDepth;
    private static volatile boolean scriptLock;
    /**
     * Function id each thread runs, put back when a nested preempting run ends.
     */
    private static int[] threadFunctions;
    /**
     * Global variables for indices 16 to 255 (lower indices go to thread locals) and 256 bytes of
     * flag bits, which hold 2048 flags.
     */
    private static short[] globalVars;
    private static byte[] flagBits;
    /**
     * Listener tables of (key, function) pairs: 0 for variables, 1 for flags, 2 for game actions.
     * Command 6 appends a pair; the last matching pair wins.
     */
    private static short[][] variableLists;
    /**
     * Ring of five function ids recorded when startThread finds no free thread.
     */
    private static short[] callTargets;
    private static int callTargetIndex;
    /**
     * When false, variable and flag changes start no listener scripts.
     */
    private static boolean listenersEnabled;
    /**
     * sfxEnabled and musicOn gate the effect and music players; the volumes are applied to every
     * new player and by setVolume.
     */
    private static boolean sfxEnabled;
    private static boolean musicOn;
    private static int musicVolume;
    private static int sfxVolume;
    private static Player musicPlayer;
    private static Player sfxPlayer;
    /**
     * Strings of the text resource, decoded to chars by loadText and read by getText.
     */
    private static char[][] textLines;
    /**
     * Text built up for getText(-2), which returns and empties it.
     */
    private static StringBuffer textBuilder;
    /**
     * Clip rectangle last set through setClipAndSave, without clipOffsetY; intersectClip narrows
     * against it rather than against the real clip.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Reading time per long word at three speeds; currentDelay is the one in use and longDelay the
     * base time of every page, 1500 ms with the defaults.
     */
    private static int[] speedDelays;
    private static int longDelay;
    private static int currentDelay;
    /**
     * Drawn after a line that wrapText cut short.
     */
    private static char[] truncationMark;
    /**
     * Font tables for one font: glyph strip, characters, per-glyph position and size words packed
     * as four bytes (x, y, width, height), spacing (space width in the high byte, gap in the low),
     * metrics and optional per-glyph fill rectangles.
     */
    private static Image[] fontImages;
    private static String[] fontChars;
    private static int[][] fontGlyphPositions;
    private static int[][] fontGlyphSizes;
    private static short[] fontMetrics;
    private static short[] fontSpacing;
    private static boolean[] fontSingleChars;
    private static boolean[] fontHasGlyphData;
    private static int[][][] fontGlyphData;
    private static int[] fontParams;
    /**
     * Per-font colour of the fill rectangles drawn under glyphs; drawLayout changes it per colour
     * run, and 0xFF00FF skips the fill.
     */
    private static int[] textColors;
    private static int[] defaultColorRuns;
    /**
     * The one canvas, the MIDlet and display it was built with, and the game thread; clearing
     * gameThread ends the run loop after the current frame.
     */
    private static GameScreen instance;
    private static MainMidlet midlet;
    private static Display display;
    private static volatile Thread gameThread;
    /**
     * Current screen: 0 boot, 2 menus and scripts, 3 paused, 6 level play, 11 and 15 splash
     * pictures, 12 the first fade; applyRequestedScreen sets it at frame end.
     */
    private static volatile int screenState;
    /**
     * Screen to switch to at the end of the frame, or -1 for none.
     */
    private static int requestedScreen;
    /**
     * Ends the run loop; set by command 60 or by a confirmed exit, and then makes run ask the
     * MIDlet to exit.
     */
    private static boolean quitRequested;
    /**
     * Bit 1 hidden, bit 2 shown again, bits 4 and 8 other pause requests, bit 16 lets bit 8 clear;
     * handlePause reads and clears them.
     */
    private static volatile int pauseFlags;
    private static volatile long hideTime;
    private static volatile long showTime;
    /**
     * Average clock step in ms, measured in run; sleepAndMeasure only learns its scale from sleeps
     * longer than it.
     */
    private static int sleepGranularity;
    /**
     * Start of the current frame and the ms carried over from earlier frames' over- or
     * under-sleeping, capped at 1000.
     */
    private static long frameStartTime;
    private static int frameDebt;
    private static long totalTime;
    private static long sessionTime;
    /**
     * painting blocks nested paintFrame calls; canvasShown is set once the frame has been flushed.
     */
    private static volatile boolean canvasShown;
    private static volatile boolean painting;
    private static Graphics currentGraphics;
    /**
     * Canvas size, read once in run and not updated by sizeChanged.
     */
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Graphics of the GameCanvas back buffer; paintFrame draws into it and then flushes it.
     */
    private static Graphics bufferGraphics;
    /**
     * Image that replaces all state drawing while set; setBusyOverlay shows it during loads and
     * saves unless suppressOverlay is set.
     */
    private static Image overlayImage;
    private static boolean suppressOverlay;
    /**
     * inputKey is the raw key code, gameActionCode the mapped action and currentAction the action
     * the game reads; -99999 and 0 mean none. freshKeyPress marks a press not yet used by a
     * slider.
     */
    private static volatile int inputKey;
    private static volatile int gameActionCode;
    private static volatile int heldKeyCode;
    private static volatile int currentAction;
    private static volatile boolean freshKeyPress;
    private static volatile long keyPressTime;
    private static volatile long keyReleaseTime;
    /**
     * Mirror of flag 19, toggled by command 95 and restored by loadOptions.
     */
    private static boolean optionToggle;
    /**
     * Sleep scale in 1/1024 units, so 1024 sleeps the time asked; sleepAndMeasure lowers it when
     * the device oversleeps.
     */
    private static int sleepScale;


    static {
        // Defaults that must hold before the first frame: no pack open, no dialog, no held action,
        // 16 empty thread tables and no key pressed.
        resourcePosition = -1;
        dialogState = -1;
        menuDone = false;
        menuResult = -1;
        defaultChosen = false;
        heldAction = -999;
        threadFlags = new short[16];
        threadWaits = new short[16];
        callStacks = new int[16][15];
        callStackTops = new int[16];
        threadLocals = new short[16][16];
        eventTable = new short[16][30];
        eventStackTops = new byte[16][30];
        eventCounts = new byte[16];
        savedEventCounts = new byte[16][5];
        scriptPc = new int[16];
        threadStacks = new short[16][];
        stackPointers = new int[16];
        framePointers = new int[16];
        listenersEnabled = true;
        sfxEnabled = false;
        musicOn = false;
        textBuilder = new StringBuffer();
        // Reading delays for three text speeds; the middle one is the default, and longDelay is
        // three times it.
        speedDelays = new int[]{750, 500, 250};
        longDelay = 3 * speedDelays[1];
        currentDelay = speedDelays[1];
        truncationMark = new char[]{'-'};
        defaultColorRuns = new int[]{0, 0};
        requestedScreen = -1;
        quitRequested = false;
        pauseFlags = 0;
        hideTime = 0L;
        showTime = 0L;
        canvasShown = true;
        painting = false;
        suppressOverlay = false;
        inputKey = -99999;
        gameActionCode = 0;
        heldKeyCode = -99999;
        currentAction = 0;
        freshKeyPress = false;
        optionToggle = false;
        sleepScale = 1024;
    }


    /**
     * Resets the animation system for a new level: 77 animation slots, 15 banks, 15 sprite slots,
     * a full-screen view and the per-animation bank table from /animBanks.bin. It drops every
     * loaded animation and sprite, so loadLevel calls it before adding the level's sprites.
     */
    private static void initAnimSystem() {
        animHeaders = new short[77][];
        animFlags = new byte[77][];
        animFrameData = new byte[77][][];
        animParts = new short[77][][];
        bankData = new short[15][];
        bankImages = new Image[15];
        bankCursor = 0;
        objectData = new short[15][];
        viewY = 0;
        viewX = 0;
        viewTop = 0;
        viewLeft = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        for (int n = (slotObjectIds = new int[15]).length - 1; n >= 0; n--) {
            slotObjectIds[n] = -1;
        }
        animBankBytes = loadBytes("/animBanks.bin", 0);
        bankRefCounts = new byte[15];
        for (int n = 0; n < 15; n++) {
            bankRefCounts[n] = 0;
        }
    }


    // Loads the bank on first use; bank n lives at entries 2n+1 and 2n+2 of the resource.
    private static short[] getAnimBank(int bank) {
        if (bankData[bank] == null) {
            int entry = (bank << 1) + 1;
            // Entry 2n+1 is the bank's image and 2n+2 its region table; entry 0 holds the
            // per-animation bank bytes that initAnimSystem reads.
            loadAnimBank(bank, loadImage("/animBanks.bin", entry, 0, 0), openStream("/animBanks.bin", entry + 1));
        }
        return bankData[bank];
    }


    /**
     * Frees an animation and releases the banks it used; an animation not loaded is left alone, so
     * a second call does nothing.
     */
    private static void unloadAnim(int anim) {
        if (animHeaders[anim] != null) {
            updateBankRefs(anim, false);
            clearAnim(anim);
        }
    }


    // Adjusts the reference counts of the banks used by the animation, loading or freeing them.
    private static void updateBankRefs(int anim, boolean acquire) {
        // One flag per bank offset 0 to 7 from the animation's base bank; the offset sits in bits
        // 4 to 6 of a subframe's draw flags.
        boolean[] used = new boolean[8];
        for (int n = 0; n < 8; n++) {
            used[n] = false;
        }
        short[][] parts = animParts[anim];
        short partCount = animHeaders[anim][2];
        for (int n = 0; n < partCount; n++) {
            byte flags;
            // Area type 1 parts are points that draw nothing and use no bank. Other parts have
            // subframe records of 5 shorts, 7 when the move bit 0x80 is set.
            if (((flags = animFlags[anim][partCount + n]) >> 1 & 3) != 1) {
                int stride = 5;
                if ((flags & 0x80) != 0) {
                    stride += 2;
                }
                for (int m = parts[n].length / stride - 1; m >= 0; m--) {
                    int offset = m * stride;
                    // Only subframes with a positive region index count towards the banks used.
                    if (parts[n][offset + 1] > 0) {
                        used[(parts[n][offset + stride - 1] & 0x70) >> 4] = true;
                    }
                }
            }
        }
        for (int n = 0; n < 8; n++) {
            if (used[n]) {
                int bank = animHeaders[anim][3] + n;
                // Acquiring loads the bank now if needed; releasing it to zero drops its region
                // table and image for the collector.
                bankRefCounts[bank] += acquire ? 1 : -1;
                if (acquire) {
                    getAnimBank(bank);
                } else if (bankRefCounts[bank] == 0) {
                    bankData[bank] = null;
                    bankImages[bank] = null;
                }
            }
        }
    }


    /**
     * Takes the first free sprite slot for object animId, places it at the object's x and y, and
     * starts the animation named by the object's extra 0. Returns the slot, or -1 when all 15
     * slots are taken.
     */
    private static int addSprite(int animId, short[] extra) {
        int startFrame = getExtra(animId, 0);
        int x = getField(animId, 3);
        int y = getField(animId, 4);
        int slot = -1;
        for (int n = 0; n < objectData.length; n++) {
            if (objectData[n] == null) {
                slot = n;
                break;
            }
        }
        if (slot >= 0) {
            short[] data;
            short base;
            if (extra != null) {
                // Layout: word 0 is the state base, extras follow from word 1, then ten state
                // words. With a 30-short path table the base is 31 and the array 41 long;
                // initState later grows it by seven words per keyframe.
                data = new short[1 + extra.length + 10];
                objectData[slot] = data;
                base = data[0] = (short) (extra.length + 1);
                System.arraycopy(extra, 0, data, 1, extra.length);
            } else {
                data = new short[11];
                objectData[slot] = data;
                data[0] = 1;
                base = 1;
            }
            data[base + 4] = (short) x;
            data[base + 5] = (short) y;
            data[base] = (short) startFrame;
            if (startFrame >= 0) {
                // A negative start animation leaves the slot with a position only and no animation
                // to draw.
                initState(slot, startFrame);
            }
        }
        // Variants share the id of their base animation.
        switch (animId) {
            case 113:
            case 114:
            case 115:
            case 116:
                animId = 112;
                break;
            case 139:
            case 140:
            case 141:
            case 142:
                animId = 138;
                break;
            case 157:
            case 158:
            case 159:
            case 160:
                animId = 156;
                break;
            default:
                break;
        }
        // Holds the folded id, so checks against 138 in updateWalkAnim also cover 139-142. With no
        // free slot, -1 is returned and nothing is recorded.
        if (slot >= 0) {
            slotObjectIds[slot] = animId;
        }
        return slot;
    }


    /**
     * Reports an animation event to the scripts, in level play only. A free thread gets the slot
     * in local 12, the animation in 13 and the event (-1 end, 0 restart, n frame event) in 14,
     * then is queued on function 2. currentIndex points at that thread meanwhile because
     * writeVariable writes the current thread's locals.
     */
    private static void dispatchEvent(int type, int target, int param) {
        switch (screenState) {
            case 6:
                {
                    int thread = findFreeThread();
                    int savedIndex = currentIndex;
                    currentIndex = thread;
                    writeVariable(12, type, true);
                    writeVariable(13, target, true);
                    writeVariable(14, param, true);
                    currentIndex = savedIndex;
                    startThread(2, false, thread, true);
                    break;
                }
            default:
                break;
        }
    }


    /**
     * Copies the sprite slot's x and y into the object through setPosition; updateFrame calls it
     * for each character after moving it.
     */
    private static void syncObjectPosition(int id) {
        int index = findIndexOf(id);
        setPosition(id, getStateValue(index, 4), getStateValue(index, 5));
    }


    // Switches the sprite's animation to match its movement direction.
    private static boolean updateWalkAnim(int sprite, int dx, int dy) {
        // Any movement clears moveAction, and a pending key release also clears the keys and
        // this frame's move.
        moveAction = 0;
        if (releasePending) {
            resetKeys();
            moveDx = 0;
            moveDy = 0;
        }
        int anim;
        // Returns false for any animation outside the walk set, which stops updateFrame moving the
        // character. A moving animation turns into its still one when its axis stops (25 becomes
        // 32 when dy is 0), and into the opposite one when the direction reverses (25 becomes 28
        // when dy goes negative).
        switch (anim = getStateValue(sprite, 0)) {
            case 25:
                if (dy == 0) {
                    initState(sprite, 32);
                } else if (dy < 0) {
                    initState(sprite, 28);
                }
                return true;
            case 26:
                if (dx == 0) {
                    initState(sprite, 33);
                } else if (dx > 0) {
                    initState(sprite, 27);
                }
                return true;
            case 27:
                if (dx == 0) {
                    initState(sprite, 34);
                } else if (dx < 0) {
                    initState(sprite, 26);
                }
                return true;
            case 28:
                if (dy == 0) {
                    initState(sprite, 35);
                } else if (dy > 0) {
                    initState(sprite, 25);
                }
                return true;
            case 32:
            case 33:
            case 34:
            case 35:
            case 63:
            case 64:
            case 65:
            case 66:
                // From a still animation the first nonzero axis, tested right, left, down, up,
                // picks the moving animation; object 138 uses 25 to 28 and every other sprite 55
                // to 58.
                if (dx > 0) {
                    if (slotObjectIds[sprite] == 138) {
                        if (anim != 27) {
                            initState(sprite, 27);
                        }
                    } else if (anim != 57) {
                        initState(sprite, 57);
                    }
                } else if (dx < 0) {
                    if (slotObjectIds[sprite] == 138) {
                        if (anim != 26) {
                            initState(sprite, 26);
                        }
                    } else if (anim != 56) {
                        initState(sprite, 56);
                    }
                } else if (dy > 0) {
                    if (slotObjectIds[sprite] == 138) {
                        if (anim != 25) {
                            initState(sprite, 25);
                        }
                    } else if (anim != 55) {
                        initState(sprite, 55);
                    }
                } else if (dy < 0) {
                    if (slotObjectIds[sprite] == 138) {
                        if (anim != 28) {
                            initState(sprite, 28);
                        }
                    } else if (anim != 58) {
                        initState(sprite, 58);
                    }
                }
                return true;
            case 55:
                if (dy == 0) {
                    initState(sprite, 63);
                } else if (dy < 0) {
                    initState(sprite, 58);
                }
                return true;
            case 56:
                if (dx == 0) {
                    initState(sprite, 64);
                } else if (dx > 0) {
                    initState(sprite, 57);
                }
                return true;
            case 57:
                if (dx == 0) {
                    initState(sprite, 65);
                } else if (dx < 0) {
                    initState(sprite, 56);
                }
                return true;
            case 58:
                if (dy == 0) {
                    initState(sprite, 66);
                } else if (dy > 0) {
                    initState(sprite, 55);
                }
                return true;
            default:
                return false;
        }
    }


    // Steps > 0 run the tween by frame count; otherwise it is timed over duration milliseconds.
    private static void startTween(int slot, int from, int to, int duration, int steps, int repeat, boolean reverse) {
        // Repeat 0 counts as one run; -1 repeats forever, and a larger count runs that many times
        // (see stepTween).
        if (repeat == 0) {
            repeat = 1;
        }
        // The start time is stored even for step tweens; pauseChanged moves every start time on by
        // the time the game was hidden, so timed tweens do not jump after a pause.
        entryStartTimes[slot] = System.currentTimeMillis();
        entryFrom[slot] = from;
        entryValues[slot] = from;
        entryTo[slot] = to;
        entryForceFinish[slot] = false;
        tweenFinished[slot] = false;
        entryDurations[slot] = duration;
        entryTotals[slot] = steps;
        entryStepsDone[slot] = 0;
        entryRepeats[slot] = repeat;
        entryReverse[slot] = reverse;
        // For a step tween the delta is the truncated per-step change; for a timed tween it is the
        // whole change, which stepTween scales by elapsed / duration.
        entryDeltas[slot] = steps > 0 ? (to - from) / steps : to - from;
        entryOffsets[slot] = to - from > 0 ? to - from - entryDeltas[slot] * steps : from - to + entryDeltas[slot] * steps;
        entryOffsets[slot] = entryTotals[slot] - entryOffsets[slot];
    }


    /**
     * Advances a tween by one call and returns its value. A step tween adds its delta per call and
     * finishes after its step count; a timed one computes from + elapsed × change / duration, so 0
     * to 100 over 2500 ms gives 40 after 1000 ms. When finished the value is snapped to the
     * target.
     */
    private static int stepTween(int slot) {
        entryStepsDone[slot]++;
        // A set force-finish flag ends the tween on this call without advancing the value.
        if (entryForceFinish[slot]) {
            tweenFinished[slot] = true;
        } else {
            // From here on the step grows by one toward the target to absorb the division
            // remainder.
            if (entryStepsDone[slot] == entryOffsets[slot]) {
                if (entryTo[slot] > entryFrom[slot]) {
                    entryDeltas[slot]++;
                } else {
                    entryDeltas[slot]--;
                }
            }
            if (entryTotals[slot] > 0) {
                entryValues[slot] += entryDeltas[slot];
                tweenFinished[slot] = entryStepsDone[slot] >= entryTotals[slot];
            } else {
                // A clock that went backwards counts as no time elapsed.
                entryElapsed[slot] = (int) (System.currentTimeMillis() - entryStartTimes[slot]);
                if (entryElapsed[slot] < 0) {
                    entryElapsed[slot] = 0;
                }
                tweenFinished[slot] = entryElapsed[slot] >= entryDurations[slot];
                entryValues[slot] = entryFrom[slot] + entryElapsed[slot] * entryDeltas[slot] / entryDurations[slot];
            }
        }
        if (tweenFinished[slot]) {
            entryValues[slot] = entryTo[slot];
            int repeat;
            // A repeat restarts from the target with the ends swapped when reverse is set, so a
            // reverse tween with repeat -1 swings back and forth forever. startTween clears
            // tweenFinished again, so callers see the tween finished only at the end of its last
            // run.
            if ((repeat = entryRepeats[slot]) > 1 || repeat == -1) {
                int from = entryFrom[slot];
                int to = entryTo[slot];
                if (repeat > 1) {
                    repeat--;
                }
                if (entryReverse[slot]) {
                    from = entryTo[slot];
                    to = entryFrom[slot];
                }
                startTween(slot, from, to, entryDurations[slot], entryTotals[slot], repeat, entryReverse[slot]);
            }
        }
        return entryValues[slot];
    }


    /**
     * Steps a tween, paints a frame and sleeps delay ms; the boot sequence calls it between load
     * steps to move the progress bar.
     */
    private static int tickTween(int slot, int delay) {
        int result = stepTween(slot);
        paintFrame();
        if (delay > 0) {
            sleepAndMeasure(delay);
        }
        return result;
    }


    /** Main per-frame update dispatcher. */
    private static void updateFrame(int action)
    {
        // action is the frame time in ms and is passed on to runThreads and advanceState as the
        // time step. Flag 21 blocks horizontal and diagonal walking and the character swap, and
        // makes drawFrame show the HUD icons.
        boolean gameActive = isFlagSet(21);
        // Input is ignored while paused (screen 3) and while a fade runs.
        if(screenState != 3 && fadeIdle)
        {
            // On the splash screen any key turns tween 1 into a one-step tween, so the next
            // stepTween finishes it and the splash ends early.
            if(screenState == 15 && currentAction != 0)
                startTween(1, 0, 1, -1, 1, 0, false);
            else
            if(inputEnabled || screenState != 6)
                switch(currentAction)
                {
                default:
                    // Keys without an action case land here by raw code. '0' maps to action 48,
                    // which has no case, so the character swap is reached through inputKey.
                    switch(inputKey)
                    {
                    default:
                        break;

                    case KEY_NUM0:
                        switch(screenState)
                        {
                        case 6:
                            if(!gameActive)
                            {
                                short attr = 0;
                                // With flag 27 set, message 109 replaces the swap unless bit 1 of
                                // var 41 is set and the active character is not 156. The
                                // character's animation is paused while the message runs.
                                if(isFlagSet(27) && (((attr = readVariable(41)) & 2) == 0 || (attr & 2) != 0 && activeCharacter == 156))
                                {
                                    alternateBackdrop = false;
                                    dialogVisible = false;
                                    paintFrame();
                                    pauseState(findIndexOf(activeCharacter));
                                    // scriptLock is true only while showMessage runs. Screen 2
                                    // skips runThreads while it is set.
                                    scriptLock = true;
                                    showMessage(109, -2, 0x20000);
                                    scriptLock = false;
                                    resumeState(findIndexOf(activeCharacter));
                                    alternateBackdrop = true;
                                } else
                                {
                                    cameraTargetX = -1;
                                    if(!cameraScrolling && !gameActive)
                                    {
                                        // Toggles between the two characters and records the
                                        // choice in vars 36 and 35.
                                        activeCharacter = activeCharacter != 156 ? 156 : 138;
                                        writeVariable(36, activeCharacter, true);
                                        // Each character's state flips between 0 and 1, so the
                                        // idle one takes control; the one leaving state 1 first
                                        // gets its still animation from updateWalkAnim with no
                                        // movement. State 2 is left as it is.
                                        if(characterState156 == 0)
                                            characterState156 = 1;
                                        else
                                        if(characterState156 == 1)
                                        {
                                            updateWalkAnim(findIndexOf(156), 0, 0);
                                            characterState156 = 0;
                                        }
                                        if(characterState138 == 0)
                                            characterState138 = 1;
                                        else
                                        if(characterState138 == 1)
                                        {
                                            updateWalkAnim(findIndexOf(138), 0, 0);
                                            characterState138 = 0;
                                        }
                                        startScroll(activeCharacter);
                                        writeVariable(35, activeCharacter, true);
                                        // portraitIndex is looked up only when 156 is involved, and
                                        // otherwise -1 marks it unset.
                                        if(characterState156 == 1 || activeCharacter == 156)
                                            portraitIndex = getExtra(attr = readVariable(38), getField(attr, 2) != 2 ? 3 : 4);
                                        else
                                            portraitIndex = -1;
                                    }
                                    resetKeys();
                                }
                            }
                            break;
                        }
                        break;
                    }
                    break;

                case 1:
                    // moveDx and moveDy are the horizontal and vertical move for this
                    // frame (remX and remY below). A new direction is accepted only when the
                    // affected axis is zero, so a move in progress is not overwritten.
                    if(moveDy == 0)
                        switch(screenState)
                        {
                        case 6:
                            handleGameKey(1);
                            // Vertical steps use scaledTicks(40, 5) and horizontal ones
                            // scaledTicks(20, 5): after a 50 ms frame the character moves 2 pixels
                            // vertically or 3 horizontally.
                            moveDy = -scaledTicks(40, 5);
                            break;
                        }
                    break;

                case 3:
                    if(moveDy == 0)
                        switch(screenState)
                        {
                        case 6:
                            handleGameKey(3);
                            moveDy = scaledTicks(40, 5);
                            break;
                        }
                    break;

                case 2:
                    if(moveDx == 0)
                        switch(screenState)
                        {
                        case 6:
                            handleGameKey(2);
                            if(!gameActive)
                                moveDx = scaledTicks(20, 5);
                            break;
                        }
                    break;

                case 4:
                    if(moveDx == 0)
                        switch(screenState)
                        {
                        case 6:
                            handleGameKey(4);
                            if(!gameActive)
                                moveDx = -scaledTicks(20, 5);
                            break;
                        }
                    break;

                // Keys 1, 3, 7 and 9 walk diagonally, setting both axes only when neither is
                // moving yet.
                case 5:
                    if(moveDx == 0 && moveDy == 0)
                        switch(screenState)
                        {
                        case 6:
                            if(!gameActive)
                            {
                                moveDx = -scaledTicks(20, 5);
                                moveDy = -scaledTicks(40, 5);
                            }
                            break;
                        }
                    break;

                case 6:
                    if(moveDx == 0 && moveDy == 0)
                        switch(screenState)
                        {
                        case 6:
                            if(!gameActive)
                            {
                                moveDx = scaledTicks(20, 5);
                                moveDy = -scaledTicks(40, 5);
                            }
                            break;
                        }
                    break;

                case 7:
                    if(moveDx == 0 && moveDy == 0)
                        switch(screenState)
                        {
                        case 6:
                            if(!gameActive)
                            {
                                moveDx = -scaledTicks(20, 5);
                                moveDy = scaledTicks(40, 5);
                            }
                            break;
                        }
                    break;

                case 8:
                    if(moveDx == 0 && moveDy == 0)
                        switch(screenState)
                        {
                        case 6:
                            if(!gameActive)
                            {
                                moveDx = scaledTicks(20, 5);
                                moveDy = scaledTicks(40, 5);
                            }
                            break;
                        }
                    break;

                // The star key shows the hidden marker object 112 once the marker timer has run
                // out, with sound 13.
                case 12:
                    switch(screenState)
                    {
                    case 6:
                        if(markerReady && isVisible(112) != -1)
                        {
                            setVisible(112, true);
                            playSound(13);
                        }
                        break;
                    }
                    break;

                case 13:
                    break;

                case 9:
                    switch(screenState)
                    {
                    case 6:
                        // The fire key skips the credits while they run; otherwise the scripts get
                        // action 9 through listener list 2.
                        if(endingStarted)
                            onLeftSoftKey();
                        else
                            handleGameKey(9);
                        resetKeys();
                        break;
                    }
                    break;

                case 10:
                    switch(screenState)
                    {
                    case 6:
                        onLeftSoftKey();
                        break;
                    }
                    resetKeys();
                    break;

                // The right soft key puts the caption of the selected object (var 38) in the
                // ticker, for character 156 only.
                case 11:
                    switch(screenState)
                    {
                    case 6:
                        if(activeCharacter == 156)
                            updateHudCaption(1, getLinkedValue(readVariable(38)));
                        break;
                    }
                    resetKeys();
                    break;
                }
        }
        // A pending screen is entered once no fade runs; going to the menu screen also drops the
        // level background.
        if(pendingScreen >= 0 && pendingScreen != screenState && fadeIdle)
        {
            if(pendingScreen == 2)
                releaseLevelImages();
            requestScreen(pendingScreen, true);
        }
        switch(screenState)
        {
        default:
            return;

        case 6:
            try
            {
                // An exception thrown by a script command ends this frame's script run; the frame
                // itself continues.
                runThreads(-1, action);
            }
            catch(Exception ex) { }
            if(particlesVisible)
            {
                // Particles fly out from the screen middle, shifted left by half of one frame of
                // the three-frame particle image so each particle is centred.
                int originX = screenWidth >> 1;
                originX -= particleImage.getWidth() / 6;
                int midY = screenHeight >> 1;
                // particles holds 6 ints per entry, with [i+1] as an age. A negative age is re-laid
                // out, an age above 20 is reset to -1 (so it is re-laid out next frame), and
                // otherwise the age advances and [i+3], [i+4] are projected around the screen
                // centre.
                for(int i = 0; i < particles.length; i += 6)
                    if(particles[i + 1] < 0)
                        initParticle(i, 0);
                    else
                    if(particles[i + 1] > 20)
                        particles[i + 1] = -1;
                    else
                    {
                        particles[i + 1]++;
                        particles[i + 3] = originX + projectX(particles[i + 1], particles[i], particles[i + 2]);
                        particles[i + 4] = midY - projectY(particles[i + 1], particles[i], particles[i + 2]);
                    }

                // While particlesVisible is set, the rest of screen 6 is skipped.
                break;
            }
            if(tickerVisible)
            {
                // Each frame the ticker moves one pixel left. When the leftmost digit has fully
                // left the screen, the digits shift one place and a new random digit enters at the
                // right end.
                if(headerHeight < screenHeight)
                {
                    if(-(--tickerX) > digitImages[tickerDigits[tickerDigits.length - 1]].getWidth())
                    {
                        tickerX += digitImages[tickerDigits[tickerDigits.length - 1]].getWidth();
                        for(int idx = tickerDigits.length - 1; idx > 0; idx--)
                            tickerDigits[idx] = tickerDigits[idx - 1];

                        tickerDigits[0] = (byte)random(2);
                    }
                    // Once the band covers the screen, flag 23 is set on every following frame.
                    headerHeight += scaledTicks(40, 4);
                } else
                {
                    setFlag(23, true, true);
                }
            }
            if(pendingTarget >= 0 && pendingSource >= 0 && !markerReady)
            {
                // The marker timer runs only while object 112 is hidden; tween 4 is a 120 s timed
                // tween started by setSelection.
                if(isVisible(112) == 0)
                    stepTween(4);
                if(tweenFinished[4])
                {
                    markerReady = true;
                    playSound(12);
                }
            }
            // Once loadingFreeze is set, movement, camera and sorting stop for screen 6.
            if(loadingFreeze)
                break;
            // Both characters are processed, 138 first, each with the other as its partner.
            for(int i = 0; i < 2; i++)
            {
                int state;
                int mover;
                int partner;
                if(i == 0)
                {
                    state = characterState138;
                    mover = 138;
                    partner = 156;
                } else
                {
                    state = characterState156;
                    mover = 156;
                    partner = 138;
                }
                // State 1 moves the character by (moveDx, moveDy). State 2 skips movement
                // but still refreshes the sprite. Any other state skips this character entirely.
                switch(state)
                {
                case 1:
                    // With no sprite in slot 0 the whole update ends here, skipping camera, paths
                    // and sorting.
                    if(objectData == null || objectData[0] == null)
                        return;
                    if(updateWalkAnim(findIndexOf(mover), moveDx, moveDy))
                    {
                        int dxSum = 0;
                        int dySum = 0;
                        boolean arrived = true;
                        int startX = getStateValue(findIndexOf(mover), 4);
                        int startY = getStateValue(findIndexOf(mover), 5);
                        int partnerX = getStateValue(findIndexOf(partner), 4);
                        int partnerY = getStateValue(findIndexOf(partner), 5);
                        // remX and remY count the pixels still to move; each loop iteration moves
                        // at most one pixel on each axis.
                        int remX = moveDx;
                        int remY = moveDy;
                        // Character 156 is tested against mainBlocker and 138 against
                        // partnerBlocker. The object under the start point is always looked up;
                        // the later lookups run only while that blocker is non-negative.
                        findHitObject(mover, startX, startY);
                        boolean blockedStart = (mover != 138 ? mainBlocker : partnerBlocker) > -1;
                        if((mover != 138 ? mainBlocker : partnerBlocker) > -1)
                            findHitObject(mover, startX + remX, startY + remY);
                        boolean clearPath = !((mover != 138 ? mainBlocker : partnerBlocker) > -1);
                        // Standing on a blocker and finding one at the target too cancels a
                        // diagonal step completely.
                        if(blockedStart && !clearPath && remX != 0 && remY != 0)
                        {
                            remY = 0;
                            remX = 0;
                        }
                        while(remX != 0 || remY != 0)
                        {
                            boolean hasPath = false;
                            int nudge = 0;
                            int stepX;
                            if(remX > 0)
                            {
                                remX--;
                                stepX = 1;
                            } else
                            if(remX < 0)
                            {
                                remX++;
                                stepX = -1;
                            } else
                            {
                                stepX = 0;
                            }
                            int stepY;
                            if(remY > 0)
                            {
                                remY--;
                                stepY = 1;
                            } else
                            if(remY < 0)
                            {
                                remY++;
                                stepY = -1;
                            } else
                            {
                                stepY = 0;
                            }
                            // Try sideways nudges 0, -1, 1, -2, 2, ... across the step direction
                            for(; (!hasPath || arrived || blockedStart) && nudge < 16; nudge++)
                            {
                                // For nudge 0 to 5, amt is 0, 0, 1, -1, 2, -2, so the straight
                                // step is tried twice before any sideways shift.
                                int amt = nudge % 2 != 0 ? -(nudge >> 1) : nudge >> 1;
                                // A horizontal or diagonal step is nudged vertically, a purely
                                // vertical one horizontally.
                                if(stepX != 0)
                                    dySum = amt;
                                else
                                if(stepY != 0)
                                    dxSum = amt;
                                int offY = stepY + dySum;
                                int offX = stepX + dxSum;
                                int index = findIndexOf(mover);
                                int probeX = getStateValue(index, 4) + offX;
                                int probeY = getStateValue(index, 5) + offY;
                                selectWalkAreas(mover);
                                // Both feet must lie inside some walkable area (8 values per area)
                                boolean leftInside = false;
                                boolean rightInside = false;
                                boolean inside;
                                // shapeData holds areas of 8 values each, scanned from the
                                // last to the first. Each side is probed at x-8 and x+8, at both y
                                // and y-2. The left and right probes may be satisfied by different
                                // areas.
                                int area = shapeData.length - 8;
                                while(true)
                                {
                                    if(area < 0)
                                    {
                                        inside = false;
                                        break;
                                    }
                                    if(pointInPolygon(area, probeX - 8, probeY - 2) && pointInPolygon(area, probeX - 8, probeY))
                                        leftInside = true;
                                    if(pointInPolygon(area, probeX + 8, probeY - 2) && pointInPolygon(area, probeX + 8, probeY))
                                        rightInside = true;
                                    if(leftInside && rightInside)
                                    {
                                        inside = true;
                                        break;
                                    }
                                    area -= 8;
                                }
                                hasPath = inside;
                                // arrived is true when the new spot lies within 16 pixels across
                                // and 4 down of the partner, the step counted twice. The search
                                // keeps looking past such a spot, which keeps the two characters
                                // apart.
                                arrived = Math.abs(startX - partnerX + (stepX + dxSum << 1)) < 16 && Math.abs(startY - partnerY + (stepY + dySum << 1)) < 4;
                                if(!clearPath)
                                {
                                    if((mover != 138 ? mainBlocker : partnerBlocker) > -1)
                                        findHitObject(mover, startX + stepX + dxSum, startY + stepY + dySum);
                                    blockedStart = (mover != 138 ? mainBlocker : partnerBlocker) > -1;
                                }
                            }
                            // When the straight tries failed, the step becomes a one-pixel
                            // sidestep toward the side of the last nudge; with a blocker in the
                            // way the forward part is cancelled.
                            if(nudge > 1)
                            {
                                if(stepX != 0)
                                {
                                    dxSum = !clearPath ? -stepX : 0;
                                    dySum = nudge < 20 ? dySum <= 0 ? -1 : 1 : 0;
                                } else
                                if(stepY != 0)
                                {
                                    dySum = !clearPath ? -stepY : 0;
                                    dxSum = nudge < 20 ? dxSum <= 0 ? -1 : 1 : 0;
                                }
                            }
                            if(hasPath)
                            {
                                int index = findIndexOf(mover);
                                // The character moves only if the last probe found walkable ground
                                // for both feet.
                                setSlotPosition(index, getStateValue(index, 4) + stepX + dxSum, getStateValue(index, 5) + stepY + dySum);
                            }
                            if(blockedStart)
                                break;
                        }
                    }
                    break;

                case 2:
                    break;

                default:
                    continue;
                }
                switch(mover)
                {
                // After moving, the HUD caption of the active character shows the text linked to
                // the zone it stands on.
                case 138:
                    {
                        syncObjectPosition(138);
                        int val = getLinkedValue(partnerHitObject);
                        if(activeCharacter == mover)
                            updateHudCaption(0, val);
                        break;
                    }

                case 156:
                    {
                        syncObjectPosition(156);
                        int value = getLinkedValue(mainHitObject);
                        if(activeCharacter == mover)
                            updateHudCaption(0, value);
                        break;
                    }

                default:
                    break;
                }
            }

            if(cameraTargetX != -1)
            {
                // The camera eases toward cameraTargetX by at most scaledTicks(20, 10) per frame. It
                // stops moving once within 2.
                if(Math.abs(focusX - cameraTargetX) > 2)
                    focusX += focusX <= cameraTargetX ? Math.min(scaledTicks(20, 10), cameraTargetX - focusX) : Math.max(-scaledTicks(20, 10), cameraTargetX - focusX);
            } else
            {
                // With no horizontal key, the pan tween runs scaledTicks(20, 3) steps per frame
                // until it finishes.
                if(cameraScrolling && moveDx == 0)
                {
                    // Advances tween 0 several times per frame. cameraScrolling stays set until cell 0
                    // reports visited.
                    for(int cnt = scaledTicks(20, 3); cnt > 0; cnt--)
                        stepTween(0);
                    focusX = clampX(entryValues[0]);
                    cameraScrolling = !tweenFinished[0];
                } else
                if(moveDx != 0)
                {
                    // While walking sideways, the camera tween is re-aimed at the character each
                    // frame and advanced once.
                    followCamera(activeCharacter);
                    focusX = stepTween(0);
                }
                // When auto-move hands the camera to a non-character object, the focus is locked
                // on that object's position.
                if(autoMove && activeCharacter != 156 && activeCharacter != 138)
                {
                    focusX = objectX(activeCharacter);
                    focusY = objectY(activeCharacter);
                }
            }
            int maxStepY = 2;
            int maxStep = 2;
            // objectData[rangeOwner] holds path triples (x, y, nextState) starting at
            // pathIndex. Each axis moves at most 2 per frame and snaps once within 2, so x 10
            // toward 13 gives 12, then 13. The camera follows the moving object.
            if(pathIndex < rangeEnd && rangeOwner >= 0)
            {
                int pathX = getStateValue(rangeOwner, 4);
                int pathY = getStateValue(rangeOwner, 5);
                int newX = objectData[rangeOwner][pathIndex];
                int newY = objectData[rangeOwner][pathIndex + 1];
                if(pathX > newX)
                {
                    if(pathX - maxStep <= newX)
                        pathX = newX;
                    else
                        pathX -= maxStep;
                } else
                if(pathX < newX)
                {
                    if(pathX + maxStep >= newX)
                        pathX = newX;
                    else
                        pathX += maxStep;
                }
                if(pathY > newY)
                {
                    if(pathY - maxStepY <= newY)
                        pathY = newY;
                    else
                        pathY -= maxStepY;
                } else
                if(pathY < newY)
                {
                    if(pathY + maxStepY >= newY)
                        pathY = newY;
                    else
                        pathY += maxStepY;
                }
                setSlotPosition(rangeOwner, pathX, pathY);
                focusX = pathX;
                focusY = pathY;
                if(pathX == newX && pathY == newY)
                {
                    int nextState = objectData[rangeOwner][pathIndex + 2];
                    if(nextState > -1)
                        initState(rangeOwner, nextState);
                    pathIndex += 3;
                }
                // The path ends when pathIndex reaches rangeEnd, and rangeOwner -1 then
                // means no path.
                if(pathIndex == rangeEnd)
                    rangeOwner = -1;
            }
            // The vertical centre stays at mid-screen while the level is shorter than the screen
            // or the focus is in its upper half; otherwise it follows the focus.
            cameraCenterX = clampX(focusX);
            if(levelHeight < screenHeight)
                cameraCenterY = screenHeight >> 1;
            else
            if(focusY <= screenHeight >> 1)
                cameraCenterY = screenHeight >> 1;
            else
                cameraCenterY = focusY;
            int midY = screenHeight >> 1;
            if(backgroundImages != null && backgroundImages[0] != null)
            {
                backgroundImages[0].getWidth();
                backgroundY = midY - (screenHeight >> 1);
                // The background scrolls only horizontally with the camera.
                backgroundX = cameraCenterX - (screenWidth >> 1);
            }
            viewX = cameraCenterX - (screenWidth >> 1);
            viewY = cameraCenterY - (screenHeight >> 1);
            // Animations are not advanced once the switch to the menu screen is pending.
            if(pendingScreen != 2)
            {
                for(int i = objectData.length - 1; i >= 0; i--)
                    advanceState(i, action);

            }
            if(objectData != null && objectData[0] != null)
            {
                int objects = activeIds.length;
                boolean finished = false;
                // Pairs of (id, second coordinate to restore), room for 25 objects.
                int sortArray[] = new int[50];
                int sortPtr = 0;
                for(int i = 0; i < sortArray.length; i += 2)
                    sortArray[i] = -1;

                for(int j = 0; j < objects; j++)
                {
                    int id = activeIds[j];
                    if(isVisible(id) == 0)
                        continue;
                    int anchor = getAnchor(id);
                    if(anchor == -1)
                        continue;
                    // The second coordinate is saved before anchoring moves it: y for most
                    // objects, raw field 4 for type 4 lines and the bottom edge for 156.
                    sortArray[sortPtr] = id;
                    switch(getField(id, 2))
                    {
                    default:
                        if(id == 156)
                            sortArray[sortPtr + 1] = objectY(id) + objectHeight(id);
                        else
                            sortArray[sortPtr + 1] = objectY(id);
                        break;

                    case 4:
                        sortArray[sortPtr + 1] = getField(id, 4);
                        break;
                    }
                    sortPtr += 2;
                    // A negative anchor places the object at a fixed second coordinate: -2
                    // gives 0, -3 gives 500, -4 gives -100 and -6 gives -300. Any other value is
                    // taken as another object's id, and the object is placed 1 past it, or 2 past
                    // that object's own anchor.
                    switch(anchor)
                    {
                    case -3:
                        setPosition(id, objectX(id), 500);
                        break;

                    case -2:
                        setPosition(id, objectX(id), 0);
                        break;

                    case -4:
                        setPosition(id, objectX(id), -100);
                        break;

                    case -6:
                        setPosition(id, objectX(id), -300);
                        break;

                    default:
                        int yTmp;
                        int xTmp;
                        switch(getField(id, 2))
                        {
                        default:
                            xTmp = objectX(id);
                            if(id == 156)
                                yTmp = 0;
                            else
                                yTmp = objectHeight(id);
                            break;

                        case 4:
                            xTmp = getField(id, 3);
                            yTmp = getField(id, 6);
                            break;
                        }
                        int secondAnchor;
                        if((secondAnchor = getAnchor(anchor)) == -1)
                            setPosition(id, xTmp, (objectHeight(anchor) + objectY(anchor) - yTmp) + 1);
                        else
                            setPosition(id, xTmp, (objectHeight(secondAnchor) + objectY(secondAnchor) - yTmp) + 2);
                        break;
                    }
                }

                // Bubble sort of activeIds, ascending by objectHeight+objectY. Each pass
                // shrinks the range by one, and the sort stops after a pass with no swap.
                int sortPass = 0;
                while(!finished)
                {
                    sortPass++;
                    finished = true;
                    for(int j = 0; j < objects - sortPass; j++)
                        if(objectHeight(activeIds[j + 1]) + objectY(activeIds[j + 1]) < objectHeight(activeIds[j]) + objectY(activeIds[j]))
                        {
                            int tmp = activeIds[j];
                            activeIds[j] = activeIds[j + 1];
                            activeIds[j + 1] = tmp;
                            finished = false;
                        }

                }
                // After sorting, each recorded object's second coordinate is set to the value
                // saved before anchoring.
                for(int j = 0; j < sortPtr; j += 2)
                {
                    switch(getField(sortArray[j], 2))
                    {
                    default:
                        setPosition(sortArray[j], objectX(sortArray[j]), sortArray[j + 1]);
                        break;

                    case 4:
                        setField(sortArray[j], 4, (short)sortArray[j + 1]);
                        break;
                    }
                }

            }
            // Caption 1 is stepped every frame with the text it already shows.
            updateHudCaption(1, layoutValues[6]);
            break;

        // Screens 11 and 15 run tween 1. When it finishes, they set mode 4 if fadeState is 0 and
        // move on (11 to 15, 15 to 2) once fadeTarget is 0.
        case 11:
            stepTween(1);
            if(tweenFinished[1])
            {
                if(fadeState == 0)
                    setMode(4, 3, -1);
                if(fadeTarget == 0)
                    requestScreen(15, false);
            }
            break;

        case 12:
            // Screen 12 forwards to 11 once fadeTarget is 0, unless 11 is already pending.
            if(pendingScreen != 11 && fadeTarget == 0)
                requestScreen(11, true);
            break;

        case 15:
            stepTween(1);
            if(tweenFinished[1])
            {
                if(fadeState == 0)
                    setMode(4, 3, -1);
                if(fadeTarget == 0)
                    requestScreen(2, false);
            }
            break;

        case 2:
            try
            {
                if(!scriptLock)
                    runThreads(-1, action);
            }
            catch(Exception ex) { }
            break;
        }
    }


    /**
     * Draws one frame of level play: background, sprite layer, the objects in activeIds order, the
     * set-piece overlays, the HUD bar and badges. World parts are drawn with clipOffsetY, the rest
     * after it is reset to 0. During the credits only the ticker, credits, panel, HUD icons and
     * badge parts run.
     */
    private static void drawFrame(Graphics graphics) {
        if (!endingStarted) {
            clipOffsetY = scrollOffset;
            if (shakeTimer > 0) {
                // Screen shake: alternate the vertical offset while the counter runs down
                int dy;
                if (shakeTimer < 1) {
                    dy = 0;
                } else {
                    // shakeTimer must stay below 10, or the divisor becomes zero or negative. With
                    // screenHeight 320 the base is 40, so counts 9, 8 and 5 give steps of 40, 20
                    // and 8. Odd counts keep a positive step and even counts flip it.
                    int step = (screenHeight >> 3) / (10 - shakeTimer);
                    if (shakeTimer % 2 == 0) {
                        step = -step;
                    }
                    shakeTimer--;
                    dy = step;
                }
                // The shift is written into cameraCenterY and backgroundY themselves and is not undone
                // in this method. A positive dy moves the world and the backdrop down on screen.
                cameraCenterY -= dy;
                backgroundY -= dy;
                graphics.setColor(0);
                // The band left uncovered by the shift is painted black: at the top for a downward
                // shift, below the background for an upward one.
                graphics.fillRect(0, dy > 0 ? 0 : backgroundImages[0].getHeight() + dy + clipOffsetY, screenWidth, Math.abs(dy));
            }
            if (backgroundImages != null && backgroundImages[0] != null) {
                graphics.drawImage(backgroundImages[0], -backgroundX, -backgroundY + clipOffsetY, Graphics.TOP | Graphics.LEFT);
            }
            if (spriteLayerVisible) {
                // Every third frame spriteLayerCountdown drops by one. Once it reaches zero, flag 23 is set
                // again every third frame.
                if (--spriteLayerDelay <= 0) {
                    if (spriteLayerCountdown > 0) {
                        spriteLayerCountdown--;
                    } else {
                        setFlag(23, true, true);
                    }
                    spriteLayerDelay = 3;
                }
                // spawnTable is walked as triples from its end: the image index at idx, x and y
                // just before it.
                for (int idx = spawnTable.length - 1; idx >= 2; idx -= 3) {
                    graphics.drawImage(spriteLayerImages[spawnTable[idx]], spawnTable[idx - 2] - viewX, spawnTable[idx - 1] - viewY + clipOffsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (objectTable != null) {
                graphics.setColor(16777215);
                // activeIds is in depth order from updateFrame, so later objects are drawn over
                // earlier ones.
                for (int slot = 0; slot < activeIds.length; slot++) {
                    int id;
                    if (isVisible(id = activeIds[slot]) != 0) {
                        int base;
                        switch (getField(id, 2)) {
                            case 3:
                                base = 3;
                                break;
                            default:
                                base = -1;
                                break;
                        }
                        // A type 3 image with a clip rectangle in extras 3 to 6 is drawn inside
                        // it; everything else is clipped to the screen less the scroll offset.
                        if (base >= 0 && getExtra(id, base) >= 0) {
                            intersectClip(graphics, toScreenX(getExtra(id, base)), toScreenY(getExtra(id, base + 1)), getExtra(id, base + 2), getExtra(id, base + 3));
                        } else {
                            setClipAndSave(graphics, 0, 0, screenWidth, screenHeight - scrollOffset);
                        }
                        switch (getField(id, 2)) {
                            case 0:
                                {
                                    int stateIdx = findIndexOf(id);
                                    int ref;
                                    if ((ref = getExtra(id, 3)) >= 0) {
                                        // Extra 3 of a sprite names another object whose box clips
                                        // the sprite.
                                        setClipAndSave(graphics, toScreenX(getField(ref, 3)), toScreenY(getField(ref, 4)), getField(ref, 5), getField(ref, 6));
                                    }
                                    switch (id) {
                                        // Object 112, the marker, is pinned to the screen edge it
                                        // left, with animation 11 on the left and 12 on the right,
                                        // by shifting viewX so the sprite lands just inside.
                                        // Anchor -3 then sorts it in front; on screen it uses
                                        // animation 10, or 13 in hard mode.
                                        case 112:
                                            {
                                                int targetX = getStateValue(stateIdx, 4);
                                                int offset = 0;
                                                if (targetX < viewX) {
                                                    if (getStateValue(stateIdx, 0) != 11) {
                                                        initState(stateIdx, 11);
                                                    }
                                                    int savedViewX = viewX;
                                                    viewX = targetX - getStateValue(stateIdx, 8);
                                                    drawState(graphics, stateIdx, false);
                                                    viewX = savedViewX;
                                                    setExtraField(112, 2, (short) -3);
                                                } else if (targetX > viewX + screenWidth) {
                                                    if (getStateValue(stateIdx, 0) != 12) {
                                                        initState(stateIdx, 12);
                                                    }
                                                    int savedViewX = viewX;
                                                    viewX = targetX - screenWidth + getStateValue(stateIdx, 8);
                                                    drawState(graphics, stateIdx, false);
                                                    viewX = savedViewX;
                                                    setExtraField(112, 2, (short) -3);
                                                } else {
                                                    int nextFrame;
                                                    if (hardMode) {
                                                        nextFrame = 13;
                                                        setExtraField(112, 2, (short) -3);
                                                    } else {
                                                        nextFrame = 10;
                                                        setExtraField(112, 2, (short) -4);
                                                    }
                                                    if (getStateValue(stateIdx, 0) != nextFrame) {
                                                        initState(stateIdx, nextFrame);
                                                    }
                                                    drawState(graphics, stateIdx, false);
                                                }
                                                break;
                                            }
                                        // Objects 166 and 167 are drawn with their box's right
                                        // edge on the screen's right edge, whatever the camera
                                        // position.
                                        case 166:
                                        case 167:
                                            {
                                                int endX = getStateValue(stateIdx, 4) + getStateValue(stateIdx, 8);
                                                int savedViewX = viewX;
                                                viewX = endX - screenWidth;
                                                drawState(graphics, stateIdx, false);
                                                viewX = savedViewX;
                                                break;
                                            }
                                        default:
                                            drawState(graphics, stateIdx, false);
                                            break;
                                    }
                                    if (ref >= 0) {
                                        setClipAndSave(graphics, 0, 0, screenWidth, screenHeight);
                                    }
                                    break;
                                }
                            case 3:
                                {
                                    int ref;
                                    if ((ref = getExtra(id, 0)) > -1) {
                                        if (levelImages[ref] == null) {
                                            ensureLevelImage(ref);
                                        }
                                        graphics.drawImage(levelImages[ref], toScreenX(objectTable[id][3]), toScreenY(objectTable[id][4]) + clipOffsetY, Graphics.TOP | Graphics.LEFT);
                                    }
                                    break;
                                }
                            case 4:
                                {
                                    int mode;
                                    switch (mode = getExtra(id, 0)) {
                                        case 0:
                                        case 1:
                                            {
                                                // Mode 0 draws one line, mode 1 eight lines two
                                                // pixels apart. The colour is 12-bit 0xRGB widened
                                                // to bytes, so 0xF80 gives (240, 128, 0).
                                                int lines = mode == 0 ? 1 : 15;
                                                int color = getExtra(id, 1);
                                                graphics.setColor((color & 0xf00) >> 4, color & 0xf0, (color & 0xf) << 4);
                                                int lineX = toScreenX(getField(id, 3));
                                                int lineY = toScreenY(getField(id, 4));
                                                for (int step = 0; step < lines; step += 2) {
                                                    graphics.drawLine(lineX, lineY + step + clipOffsetY, lineX + step + getField(id, 5),
                                                            lineY + getField(id, 6) + clipOffsetY);
                                                }
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            case 5:
                                {
                                    // A type 5 object tiles its level image from its x and y
                                    // toward the end point in extras 1 and 2, in world
                                    // coordinates.
                                    Image image = levelImages[getExtra(id, 0)];
                                    fillTiledRange(graphics, image, 0, 0, image.getWidth(), image.getHeight(), getField(id, 3),
                                            getField(id, 4), getExtra(id, 1), getExtra(id, 2), true);
                                    break;
                                }
                            default:
                                break;
                        }
                        intersectClip(graphics, 0, 0, screenWidth, screenHeight);
                    }
                }
            }
            clipOffsetY = 0;
            if (particlesVisible) {
                graphics.setColor(0);
                setClipAndSave(graphics, 0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The particle scene blanks the screen, draws its backdrop from mid-height, a
                // horizon line at 11/20 of the height, and particles only above that line.
                int slice = particleImage.getWidth() / 3;
                int height = particleImage.getHeight();
                int lineY = screenHeight * 11 / 20;
                graphics.drawImage(particleBackImage, screenWidth - particleBackImage.getWidth() >> 1, screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0);
                graphics.drawLine(screenWidth - slice >> 1, lineY, screenWidth + slice >> 1, lineY);
                setClipAndSave(graphics, 0, 0, screenWidth, lineY);
                // particles uses six ints per entry. Entries with a positive value at +1 are drawn
                // at (+3, +4), clipped to one third of the button strip. +5 shifts the strip so
                // the wanted third shows through the clip.
                for (int idx = 0; idx < particles.length; idx += 6) {
                    if (particles[idx + 1] > 0) {
                        intersectClip(graphics, particles[idx + 3], particles[idx + 4], slice, height);
                        graphics.drawImage(particleImage, particles[idx + 3] + particles[idx + 5], particles[idx + 4], Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else if (effectVisible) {
                setClipAndSave(graphics, 0, 0, screenWidth, screenHeight);
                // The effect fills the screen with one of eight colours whose channels are each 0
                // or 255, and shows its image on about six of every ten frames.
                graphics.setColor(random(2) * 255, random(2) * 255, random(2) * 255);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (random(10) > 3) {
                    graphics.drawImage(effectImage, screenWidth - effectImage.getWidth() >> 1, screenHeight - effectImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (!effectVisible) {
                if (!alternateBackdrop) {
                    // The plain bar tiles the middle third of buttonStripImage along the bottom
                    // edge.
                    int slice = buttonStripImage.getWidth() / 3;
                    int height = buttonStripImage.getHeight();
                    int y = screenHeight - height;
                    for (int x = 0; x < screenWidth; x += slice) {
                        setClipAndSave(graphics, x, y, slice, height);
                        graphics.drawImage(buttonStripImage, x - slice, y, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    // The HUD bar: caption 1 in a slider above it, then levelImages[14] split in
                    // thirds as left end, tiled middle and right end, with caption 0 scrolled by
                    // layoutValues[1] for the characters.
                    int slice = buttonStripImage.getWidth() / 3;
                    int pad = 0;
                    Image image = levelImages[14];
                    int rightX = screenWidth + slice - layoutValues[5];
                    if (layoutValues[6] > -1) {
                        int slotY = screenHeight - image.getHeight() - bannerHeight;
                        drawSlider(graphics, 1, 0, slotY, 0);
                        drawText(graphics, 1, rightX, slotY + buttonTextOffset);
                    }
                    int edge = image.getWidth() / 3;
                    int height = image.getHeight();
                    int topY = screenHeight - height;
                    int scrollX;
                    if (activeCharacter == 156 || activeCharacter == 138) {
                        scrollX = layoutValues[1];
                    } else {
                        scrollX = 0;
                    }
                    fillTiledRange(graphics, image, edge, 0, edge, height, (edge >> 1) + scrollX, topY, screenWidth - (edge >> 1), -1, false);
                    if (activeCharacter == 156 || activeCharacter == 138) {
                        drawText(graphics, 0, image.getWidth() / 3 + 3 + scrollX, screenHeight - (fontLineHeights[0] + getFontHeight(0) + 2));
                    }
                    intersectClip(graphics, 0, 0, edge, screenHeight);
                    graphics.drawImage(image, 0, topY, Graphics.TOP | Graphics.LEFT);
                    intersectClip(graphics, screenWidth - edge, 0, edge, screenHeight);
                    // The image is placed so its right third lands in the last edge-wide column.
                    graphics.drawImage(image, screenWidth - (edge << 1) - edge, topY, Graphics.TOP | Graphics.LEFT);
                    intersectClip(graphics, 0, 0, screenWidth, screenHeight);
                    if (portraitIndex >= 0 && activeCharacter == 156) {
                        // portraitTimer falls by up to 10 per frame and is clamped at zero. Once it
                        // stops at zero the message stays visible.
                        if (portraitTimer > 0 && (portraitTimer -= scaledTicks(20, 10)) < 0) {
                            portraitTimer = 0;
                        }
                        // Blink: visible for the first half of every 20-tick cycle
                        if (portraitTimer % 20 < 10) {
                            // The portrait image loads on first use.
                            if (levelImages[portraitIndex] == null) {
                                ensureLevelImage(portraitIndex);
                            }
                            Image msgImage;
                            int width = (msgImage = levelImages[portraitIndex]).getWidth();
                            // Ids listed in cornerImageIds sit flush in the bottom-right corner. Other
                            // ids are moved further in, by half of their size plus the bar height.
                            int msgX = screenWidth - (isCornerImage(portraitIndex) ? width : (width + height) / 2);
                            int msgH = msgImage.getHeight();
                            int msgY = screenHeight - (isCornerImage(portraitIndex) ? msgH : (msgH + (height << 2) / 5) / 2);
                            if (msgImage != null) {
                                graphics.drawImage(msgImage, msgX, msgY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    if (activeCharacter == 156) {
                        // The portrait of the active character sits in the bottom-left corner:
                        // image 16 for 156, 15 for 138.
                        graphics.drawImage(levelImages[16], 0, screenHeight - levelImages[16].getHeight(), Graphics.TOP | Graphics.LEFT);
                    } else if (activeCharacter == 138) {
                        graphics.drawImage(levelImages[15], 0, screenHeight - levelImages[15].getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        if (tickerVisible) {
            graphics.setColor(141, 162, 157);
            graphics.fillRect(0, 0, screenWidth, headerHeight);
            int drawX = 0;
            // The last entry of tickerDigits is drawn leftmost, and x advances by each glyph's
            // own width.
            for (int idx = tickerDigits.length - 1; idx >= 0; idx--) {
                graphics.drawImage(digitImages[tickerDigits[idx]], tickerX + drawX, headerHeight - 1, Graphics.TOP | Graphics.LEFT);
                drawX += digitImages[tickerDigits[idx]].getWidth();
            }
        }
        if (endingStarted) {
            drawTextBox();
            // The credits clock starts on the first credits frame.
            if (timerStart == 0L) {
                timerStart = System.currentTimeMillis();
            }
            if (-contentTop > textLayout[8]) {
                stopSession(false);
            } else {
                // Scrolls about one pixel per 30 ms. For example, 95 ms moves 3 pixels. Because
                // timerStart is reset every frame, the sub-30 ms remainder is dropped, and
                // frames shorter than 30 ms do not move. The credits stop once the offset passes
                // textLayout[8].
                contentTop = (int) (contentTop - (System.currentTimeMillis() - timerStart) / 30L);
                timerStart = System.currentTimeMillis();
            }
        }
        // The panel covers the screen top once the marker is ready and still hidden.
        if (pendingTarget >= 0 && pendingSource >= 0 && markerReady && isVisible(112) == 0) {
            graphics.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (isFlagSet(21)) {
            short fillCount = readVariable(44);
            int half = hudIconsImage.getWidth() >> 1;
            int iconX = screenWidth - half;
            // Three icons are drawn from the right edge leftward in half-width steps. The first
            // fillCount of them, counted from the right, also get the filled half of hudIconsImage,
            // which sits left of the empty half.
            for (int idx = 0; idx < 3; idx++) {
                setClipAndSave(graphics, iconX, 0, half, half);
                graphics.drawImage(hudIconsImage, iconX, 0, Graphics.TOP | Graphics.LEFT);
                if (idx < fillCount) {
                    setClipAndSave(graphics, iconX, 0, half, half);
                    graphics.drawImage(hudIconsImage, iconX - half, 0, Graphics.TOP | Graphics.LEFT);
                }
                iconX -= half;
            }
            // The gauge sits above and left of object 233: a quarter arc behind, then var 45
            // degrees of it filled clockwise from the left.
            if (isFlagSet(25)) {
                int arcW = hudGaugeImage.getWidth() + 1;
                int arcH = hudGaugeImage.getHeight() + 1;
                int arcX = toScreenX(objectX(233)) - arcW;
                int arcY = toScreenY(objectY(233)) - arcH;
                short sweep = readVariable(45);
                setClipAndSave(graphics, 0, 0, screenWidth, screenHeight);
                graphics.setColor(29952);
                graphics.fillArc(arcX + 1, arcY + 1, (arcW << 1) - 6, (arcH << 1) - 6, 180, -90);
                graphics.setColor(11806236);
                graphics.fillArc(arcX + 1, arcY + 1, (arcW << 1) - 6, (arcH << 1) - 6, 180, -sweep);
                graphics.drawImage(hudGaugeImage, arcX, arcY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // After a save sets 50, the badge shows for 29 frames, then only at counts 20, 15, 10, 5
        // and 0, which makes it blink out.
        if (badgeTimer > 0 && (--badgeTimer > 20 || badgeTimer % 5 == 0)) {
            graphics.drawImage(badgeImage, screenWidth - badgeImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
    }


    private static int scaledTicks(int divisor, int limit) {
        int ticks;
        // The cast applies to lastFrameDuration before the division. With divisor 20, a tick time of 50
        // gives 3, and 400 gives 21, which is capped to the limit.
        if ((ticks = (int) lastFrameDuration / divisor + 1) > limit) {
            return limit;
        }
        return ticks;
    }


    /**
     * Draws a horizontal bar from buttonStripImage: left cap, tiled middle of span pixels and
     * right cap. Side 1 places it from the right edge using caption 1's scroll (layoutValues[5])
     * and width (layoutValues[7]).
     */
    private static void drawSlider(Graphics graphics, int side, int baseX, int y, int span) {
        int tileW = buttonStripImage.getWidth() / 3;
        int drawX = baseX;
        switch (side) {
            case 1:
                drawX += screenWidth + tileW - layoutValues[side * 4 + 1];
                span = layoutValues[side * 4 + 3];
                break;
            case 2:
                drawX += layoutValues[side * 4 + 1];
                break;
            default:
                break;
        }
        intersectClip(graphics, drawX - tileW, y, tileW, bannerHeight);
        graphics.drawImage(buttonStripImage, drawX - tileW, y, Graphics.TOP | Graphics.LEFT);
        intersectClip(graphics, drawX + span, y, tileW, bannerHeight);
        graphics.drawImage(buttonStripImage, drawX + span - (tileW << 1), y, Graphics.TOP | Graphics.LEFT);
        fillTiledRange(graphics, buttonStripImage, tileW, 0, tileW, bannerHeight, drawX, y, drawX + span, -1, false);
    }


    private static boolean isCornerImage(int id) {
        for (int idx = 0; idx < cornerImageIds.length; idx++) {
            if (cornerImageIds[idx] == id) {
                return true;
            }
        }
        return false;
    }


    /**
     * Sets or steps a HUD caption. A negative value hides it, a new text index restarts its tween,
     * and the same index only steps it. Item 0 swings text that does not fit, item 1 runs once
     * across the bar and then hides, item 2 swings across the screen.
     */
    private static void updateHudCaption(int item, int value) {
        int tween = -1;
        switch (item) {
            case 0:
            case 2:
                tween = 2;
                break;
            case 1:
                tween = 3;
                break;
            default:
                break;
        }
        if (value < 0) {
            layoutValues[(item << 2) + 2] = -1;
            if (item == 0) {
                layoutValues[1] = 0;
            }
            return;
        }
        if (value != layoutValues[(item << 2) + 2]) {
            layoutValues[(item << 2) + 2] = value;
            int textWidth = measureRun(0, textLines[value], 0, textLines[value].length);
            switch (item) {
                case 0:
                    {
                        // Item 0's room is the screen less two thirds of the bar image and a
                        // margin; a negative start means the text is wider. Example: start -30
                        // becomes -80, and the text swings between 0 and -80 over 4000 ms each
                        // way.
                        int startX = screenWidth - (levelImages[14].getWidth() << 1) / 3 - 6 - textWidth;
                        layoutValues[(item << 2) + 3] = startX;
                        layoutValues[(item << 2) + 1] = 0;
                        if (startX < -2) {
                            startX -= 50;
                        }
                        startTween(tween, 0, startX < 0 ? startX : 0, startX < 0 ? -startX * 50 : 1000, -1, -1, true);
                        break;
                    }
                case 1:
                    layoutValues[(item << 2) + 3] = textWidth;
                    // Item 1 moves from 0 to the screen width plus the text and two bar caps, over
                    // 3000 ms, once.
                    startTween(tween, 0, screenWidth + textWidth + (buttonStripImage.getWidth() / 3 << 1), 3000, -1, 1, false);
                    break;
                case 2:
                    layoutValues[(item << 2) + 3] = textWidth;
                    startTween(tween, 0, screenWidth, 3000, -1, -1, true);
                    break;
                default:
                    break;
            }
        }
        if (tween > -1) {
            int scrollPos = stepTween(tween);
            if (item == 0) {
                // Outside the middle of the swing the offset keeps its last value, so the text
                // rests at each end for the first and last 25 pixels.
                if (-scrollPos > 25 && scrollPos > layoutValues[(item << 2) + 3] - 25) {
                    layoutValues[(item << 2) + 1] = scrollPos + 25;
                }
            } else {
                layoutValues[(item << 2) + 1] = scrollPos;
            }
            // Only item 1's run-once tween stays finished, since repeating tweens clear the flag
            // as they restart; finishing hides caption 1.
            if (tweenFinished[tween]) {
                layoutValues[6] = -1;
            }
        }
    }


    private static void drawText(Graphics gfx, int item, int x, int y) {
        int textIndex;
        if ((textIndex = layoutValues[(item << 2) + 2]) < 0) {
            return;
        }
        char[] chars = textLines[textIndex];
        currentGraphics = gfx;
        // drawRun is given its colour through textColors[0] and its target through currentGraphics, so
        // both must be set before it is called.
        textColors[0] = 16711680;
        drawRun(0, chars, 0, chars.length, x, y);
    }


    /**
     * Draws the progress overlays; nothing is drawn before the canvas size and tween arrays exist.
     */
    private static void drawOverlay(Graphics graphics) {
        if (screenWidth != 0 && entryStepsDone != null) {
            switch (overlayMode) {
                case 0:
                    return;
                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // bannerX and bannerY are treated as percentages of loadProgress. The label prints
                    // the fill width as a percentage of bannerX.
                    barWidth = loadProgress * bannerX / 100;
                    barY = loadProgress * bannerY / 100;
                    setClipAndSave(graphics, 0, 0, barWidth, screenHeight);
                    // metrImage is tiled leftward from the bar's end, so its right edge follows
                    // the progress.
                    for (int barX = barWidth; barX > 0; barX -= metrImage.getWidth()) {
                        graphics.drawImage(metrImage, barX - metrImage.getWidth(), bannerY - metrImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    }
                    setClipAndSave(graphics, 0, 0, screenWidth, screenHeight);
                    graphics.setColor(97, 68, 0);
                    graphics.drawLine(bannerX, 0, bannerX, barY);
                    graphics.setColor(0);
                    graphics.drawImage(oluvkoImage, bannerX - (oluvkoImage.getWidth() >> 1), barY, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(97, 68, 0);
                    graphics.drawString(new StringBuffer().append(String.valueOf(barWidth * 100 / bannerX)).append(" %").toString(),
                            5, bannerY - metrImage.getHeight() - graphics.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        int barSpan;
                        // The fill is proportional to entryStepsDone[1] / entryTo[1] inside a one-pixel
                        // border. With screenWidth 240 the bar is 160 wide, and at 50 of 100 the
                        // fill is 79.
                        int fillW = ((barSpan = (screenWidth << 1) / 3) - 2) * entryStepsDone[1] / entryTo[1];
                        graphics.setColor(0);
                        graphics.fillRect(screenWidth - barSpan >> 1, screenHeight - 16, barSpan, 8);
                        graphics.setColor(4820693);
                        graphics.fillRect((screenWidth - barSpan >> 1) + 1, screenHeight - 16 + 1, fillW, 6);
                        break;
                    }
                default:
                    break;
            }
        }
    }


    /**
     * Records the selected pair and, for a real selection, centres the marker object 112 on it and
     * restarts the 120 s marker timer.
     */
    private static void setSelection(int index, int sel) {
        pendingSource = index;
        pendingTarget = sel;
        if (index >= 0 && sel >= 0) {
            // Centres object 112 on the selected object's middle: its x plus half its width,
            // and its y plus half its height.
            setPosition(112, objectX(index) + objectWidth(index) / 2, objectY(index) + objectHeight(index) / 2);
        }
        if (index >= 0) {
            startTween(4, 0, 1, 120000, -1, 0, false);
        } else {
            // A negative index clears the selection. It hides object 112 and clears markerReady.
            setVisible(112, false);
            markerReady = false;
        }
    }


    /**
     * Starts a pan to object id that runs until tween 0 finishes.
     */
    private static void startScroll(int id) {
        followCamera(id);
        cameraScrolling = true;
    }


    // Re-aims camera tween 0 from the current focus at object id, so the next stepTween(0) moves
    // the focus one step toward it.
    private static void followCamera(int id) {
        int fromX = clampX(focusX);
        int toX = clampX(objectX(id));
        // Steps are 5 plus a fifth of the distance: from 120 to 220 that is 25 steps of 4 pixels.
        startTween(0, fromX, toX, -1, 5 + Math.abs(toX - fromX) / 5, 1, false);
    }


    /**
     * Returns the highest slot holding id, or -1. Grouped variants are stored under their base id,
     * so a search for 139 finds nothing.
     */
    private static int findIndexOf(int id) {
        for (int idx = slotObjectIds.length - 1; idx >= 0; idx--) {
            if (slotObjectIds[idx] == id) {
                return idx;
            }
        }
        return -1;
    }


    // Keeps the camera centre within the map so the view never passes its edges
    private static int clampX(int x) {
        // On a 240-wide screen and an 800-wide map the centre stays between 120 and 680.
        if (x <= screenWidth >> 1) {
            x = screenWidth >> 1;
        } else if (x > mapWidth - (screenWidth >> 1)) {
            x = mapWidth - (screenWidth >> 1);
        }
        return x;
    }


    private static int toScreenX(int x) {
        // The camera point maps to the screen centre. For example, with cameraCenterX 500 and a 240
        // wide screen, x 500 maps to 120.
        return x - cameraCenterX + (screenWidth >> 1);
    }


    /**
     * The y counterpart of toScreenX, relative to cameraCenterY.
     */
    private static int toScreenY(int y) {
        return y - cameraCenterY + (screenHeight >> 1);
    }


    /**
     * Moves an object by type. Sprites move their slot; types 2, 3, 5 and 6 store x and y in
     * fields 3 and 4; a type 4 line with negative height is stored by its upper end, so y 100 with
     * height -20 stores 80. Other types are left in place.
     */
    private static void setPosition(int id, int x, int y) {
        switch (getField(id, 2)) {
            case 0:
                setSlotPosition(findIndexOf(id), x, y);
                return;
            case 4:
                {
                    int adjust;
                    if ((adjust = getField(id, 6)) < 0) {
                        y += adjust;
                    }
                }
            case 2:
            case 3:
            case 5:
            case 6:
                setField(id, 3, (short) x);
                setField(id, 4, (short) y);
                break;
            default:
                break;
        }
    }


    /**
     * Returns the object id or fixed marker an object sorts against, from the extra its type keeps
     * it in; -1 for none.
     */
    private static int getAnchor(int id) {
        switch (getField(id, 2)) {
            case 0:
                return getExtra(id, 2);
            case 3:
                return getExtra(id, 2);
            case 4:
                return getExtra(id, 3);
            case 5:
                return getExtra(id, 4);
            default:
                return -1;
        }
    }


    /**
     * Left edge of an object: a sprite's slot x, a type 4 line's leftmost end (x 50 with width -30
     * gives 20), else field 3.
     */
    private static int objectX(int id) {
        switch (getField(id, 2)) {
            case 0:
                {
                    int stateIdx;
                    return getStateValue(stateIdx = findIndexOf(id), 4);
                }
            case 4:
                {
                    int base = getField(id, 3);
                    int width;
                    if ((width = getField(id, 5)) > 0) {
                        return base;
                    }
                    return base + width;
                }
            default:
                return getField(id, 3);
        }
    }


	/**
	 * Draws the two soft-key ends of the bottom bar: each icon on a strip run ending in a cap, the
	 * right one showing the cancel icon for cancelable dialogs.
	 */
	private static void drawBottomBar(final Graphics g) {
		// left part of the bottom bar
		fillTiledRange(g, buttonStripImage, markerWidth, 0, markerWidth, bannerHeight, 0, screenHeight - bannerHeight,
				leftSoftkeyIcon.getWidth() + 2, -1, false);
		// The icons are hidden only while blinkOn is false for the matching action, which
		// gives a blink.
		if (blinkOn || (currentAction != 10 && currentAction != 9)) {
			g.drawImage(leftSoftkeyIcon, 2, screenHeight - (bannerHeight + leftSoftkeyIcon.getHeight() >> 1), Graphics.TOP
					| Graphics.LEFT);
		}
		setClipAndSave(g, leftSoftkeyIcon.getWidth() + 2, screenHeight - bannerHeight, markerWidth, bannerHeight);
		g.drawImage(buttonStripImage, leftSoftkeyIcon.getWidth() - (markerWidth << 1), screenHeight - bannerHeight,
				Graphics.TOP | Graphics.LEFT);

		// right part of the bottom bar
		Image rightIcon = dialogCancelable ? cancelSoftkeyIcon : rightSoftkeyIcon;
		fillTiledRange(g, buttonStripImage, markerWidth, 0, markerWidth, bannerHeight, screenWidth - rightIcon.getWidth(),
				screenHeight - bannerHeight, screenWidth, -1, false);
		if (blinkOn || currentAction != 11) {
			g.drawImage(rightIcon, screenWidth - rightIcon.getWidth(), screenHeight - (bannerHeight + rightIcon.getHeight() >> 1),
					Graphics.TOP | Graphics.LEFT);
		}

		setClipAndSave(g, screenWidth - rightIcon.getWidth() - markerWidth, screenHeight - bannerHeight, markerWidth,
				bannerHeight);
		g.drawImage(buttonStripImage, screenWidth - rightIcon.getWidth() - markerWidth, screenHeight - bannerHeight,
				Graphics.TOP | Graphics.LEFT);
	}


	/**
	 * Per-frame work inside a menu or message loop: a message keeps the scene's animations running
	 * with 30 ms steps, and a menu runs the scripts unless scriptLock is set.
	 */
	private static void updateMenu(final int frameTime) {
		// In mode 2 with menuItemTotal at 0, each call flips blinkOn.
		if (dialogState == 2 && menuItemTotal == 0)
			blinkOn = !blinkOn;

		if (dialogState == 1 && objectData != null)
			for (int i = 0; i < objectData.length; i++)
				advanceState(i, 30);

		if (dialogState != 1) {
			try {
				if (!scriptLock)
					runThreads(-1, frameTime);
			} catch (final Exception _ex) {
			}
		}
	}

	
	/**
	 * Stores the volume in the variable and applies it to both players at once.
	 */
	private static void setVolumeVariable(final int variable, final int volume,
			final boolean flag) {
			writeVariable(variable, volume, true);
			setVolume(true, volume);
			setVolume(false, volume);
		}

	
	/**
	 * Starts function i with arg in local 3 (a negative id starts nothing) and marks tween 2
	 * finished, so the menu marquee restarts for the newly selected label.
	 */
	private static void startThreadWithArg(final int i, final int arg) {
		if (i >= 0) {
			final int t = findFreeThread();
			threadLocals[t][3] = (short) arg;
			startThread(i, true, t, false);
		}
		tweenFinished[2] = true;
	}

	
	/**
	 * Switches to the given screen and dialog mode and returns the old screen, for the nested
	 * loops to put back.
	 */
	private static int swapScreenState(final int state, final int mode) {
		final int old = screenState;
		dialogState = mode;
		screenState = state;
		return old;
	}

	
	/**
	 * On a slider row, a key released after its press is cleared here. runMenu keeps slider keys
	 * latched, so this is what ends a held adjustment.
	 */
	private static void checkTrigger() {
		if (menuCursor < menuCount
				&& (menuTypes[menuCursor] == 2 || menuTypes[menuCursor] == 3) && keyReleaseTime > keyPressTime) {
			resetKeys();
		}
	}

	
	/**
	 * Loads the menu graphics from /m.bin (entries 0 to 11) and, for style 0, computes the list
	 * geometry. The pack stays open across the loads and is closed at the end.
	 */
	private static void loadMenuImages() {
		// Each row is one line advance plus the font height tall.
		textLineHeight = getLineAdvance(0) + getFontHeight(0);

		if (menuStyle == 0) {
			dialogVisible = true;
			topFrameVisible = true;
		}

		// ------------------ IMAGES
		openResource("/m.bin");

		if (leftSoftkeyIcon == null) {
			leftSoftkeyIcon = loadImage("/m.bin", 0, 0, 0);
			rightSoftkeyIcon = loadImage("/m.bin", 1, 0, 0);
			cancelSoftkeyIcon = loadImage("/m.bin", 2, 0, 0);
		}
		if (dialogVisible) {
			if (topFrameVisible && menuHeaderImage == null)
				menuHeaderImage = loadImage("/m.bin", 3, 0, 0);
			if (dialogBackground == null)
				dialogBackground = loadImage("/m.bin", 4, 0, 0);
		}
		if (menuStyle == 0) {
			// Forcing these on makes sure menuHeaderImage is loaded above, since contentTop reads
			// its height.
			dialogVisible = true;
			topFrameVisible = true;
			if (indicatorFrame == null) {
				indicatorFrame = loadImage("/m.bin", 5, 0, 0);
				switchImage = loadImage("/m.bin", 6, 0, 0);
				sliderFrame = loadImage("/m.bin", 7, 0, 0);
				barFill = loadImage("/m.bin", 8, 0, 0);
				barKnob = loadImage("/m.bin", 9, 0, 0);
			}

			rowHeight = bannerHeight - 1;
			contentTop = menuHeaderImage.getHeight() + ((menuJump < 0) ? 0 : rowHeight + 2);
			availableHeight = screenHeight - contentTop - bannerHeight;
			listRight = screenWidth;
			cursorOffsetX = screenWidth - listRight + markerWidth;

			// calculate list length
			menuVisibleRows = minInt(availableHeight / rowHeight, menuCount);
			scrollTrackHeight = menuVisibleRows * rowHeight;
			contentTop += availableHeight - scrollTrackHeight >> 1;

			hasScrollBar = menuVisibleRows < menuCount;
		}
		if (hasScrollBar && scrollTrackImage == null) {
			scrollTrackImage = loadImage("/m.bin", 10, 0, 0);
			scrollThumbImage = loadImage("/m.bin", 11, 0, 0);
		}
		closeResource();
	}


	/**
	 * Drops every menu image so a level has the memory; loadMenuImages loads them again when a
	 * menu next runs.
	 */
	private static void releaseMenuImages() {
		leftSoftkeyIcon = null;
		rightSoftkeyIcon = null;
		cancelSoftkeyIcon = null;
		menuHeaderImage = null;
		dialogBackground = null;
		indicatorFrame = null;
		switchImage = null;
		sliderFrame = null;
		barFill = null;
		barKnob = null;
		scrollTrackImage = null;
		scrollThumbImage = null;
		runGarbageCollection();
	}


	/**
	 * Blinks the soft-key icons for 160 ms before acting on the key, with blinkOn true on odd
	 * tween values, while the scripts keep running.
	 */
	private static void blinkSoftKeys() {
		startTween(6, 0, 3, 160, -1, 0, false);
		
			while (!tweenFinished[6]) {
					blinkOn = (tickTween(6, 20) & 0x1) == 1;

					updateMenu(20);
			}
			
		blinkOn = true;
	}


	/**
	 * Fills an given area with a given image.<br>
	 * The image is tiled starting at the bottom right corner of the area, working up and to the left
	 */
	private static void fillTiled(final Graphics g, final Image image, final int x, final int y, final int w, final int h) {
		int iw = image.getWidth(), ih = image.getHeight();
		intersectClip(g, x, y, w, h);
		// Tiles are laid from the area's right and bottom edges back past the screen origin, and
		// the clip keeps only the area.
		for (int i = y + h; i > -ih; i -= ih)
			for (int j = x + w; j > -iw; j -= iw)
				g.drawImage(image, j, i, Graphics.TOP | Graphics.LEFT);
	}


	/**
	 * Saves the options
	 */
	private static void saveOptions() {
		// The badge is armed before writing; setBusyOverlay(2) shows the badge image as a busy
		// picture during the write.
		badgeTimer = 50;
		setBusyOverlay(2); 
		final DataOutputStream dos = openRecordOutput("Options", false);
			
			try {
				// Record layout, read back in the same order by loadOptions: var 32, var 33 and
				// var 31 as shorts, then flag 19 as a boolean.
				dos.writeShort(readVariable(32));
				dos.writeShort(readVariable(33));
				dos.writeShort(readVariable(31));
				dos.writeBoolean(isFlagSet(19));
			
				commitRecord(); // and store it
				} catch (Exception e) {
					// A failed save shows no save badge.
					badgeTimer = 0;
				}
		
		setBusyOverlay(-1);
	}


	/**
	 * Loads the options
	 */
	private static void loadOptions() {
		// A missing store leaves the current options untouched.
		if (!hasRecord("Options"))
			return;

		setBusyOverlay(-1);

		// load settings
		final DataInputStream dis = openRecordInput("Options");
		setBusyOverlay(1);
		
			try {
			final short level = dis.readShort();
			final short lives = dis.readShort();
			final short volume = dis.readShort();
			final boolean sound = dis.readBoolean();
				
			writeVariable(32, level, true);
			writeVariable(33, lives, true);
			// Var 31 goes through setVolumeVariable so both players take the loaded volume at
			// once.
			setVolumeVariable(31, volume, true);
			setFlag(19, sound, true);
			
			// optionToggle follows the loaded flag so command 95 toggles from the saved value.
			optionToggle = sound;
			} catch (Exception e) {
			}
		setBusyOverlay(-1);
	}


	/**
	 * Saves the current game
	 */
	private static void saveObjects(boolean startPending) {
		// Record layout: var 36, the two character states, active character, selection pair, hard
		// mode, camera x and y, var 38, this level's object rows, the sprite slot states, the
		// level and its own variables, then startPending. loadObjects reads exactly this order, so
		// the two must change together.
		badgeTimer = 50;
		setBusyOverlay(2);

		// store data
		final DataOutputStream dos = openRecordOutput("Objects", false);
		final short level = readVariable(32);
			
			try {
				dos.writeShort(readVariable(36));
				dos.writeByte(characterState156);
				dos.writeByte(characterState138);
				dos.writeShort(activeCharacter);
				dos.writeShort(pendingSource); // save index
				dos.writeShort(pendingTarget); // save col
				dos.writeBoolean(hardMode);
				// Once the level is ready, the value comes from entryTo[0], but load always puts
				// it back into focusX.
				if (!cameraScrolling)
					dos.writeShort(focusX);
				else
					dos.writeShort(entryTo[0]);
				dos.writeShort(focusY);
				dos.writeShort(readVariable(38));

				// Rows are written from the highest object index down; a grouped member writes its
				// leader's row again, and loading fills the leader from each copy in turn.
				for (int i = objectTable.length - 1; i >= 0; i--) {
					if (getField(i, 1) == level) {
						int leader;
					
						// these entries share the data of the first one of their group
						switch (i) {
							case 113:
							case 114:
							case 115:
							case 116:
								leader = 112;
								break;
							case 139:
							case 140:
							case 141:
							case 142:
								leader = 138;
								break;
							case 157:
							case 158:
							case 159:
							case 160:
								leader = 156;
								break;
							default:
								leader = i;
						}

						for (int j = objectTable[leader].length - 1; j >= 0; --j) {
							dos.writeShort(objectTable[leader][j]);
						}
					}
				}

				// save slot states
					int totalStates = 0;
					// Each slot: object id, animation as a byte, x, y and state word 3, preceded
					// by the count of used slots.
					for (int j = slotObjectIds.length - 1; j >= 0; --j) {
						if (slotObjectIds[j] != -1) {
							++totalStates;
						}
					}

					dos.writeByte(totalStates);
					for (int j = slotObjectIds.length - 1; j >= 0; --j) {
						if (slotObjectIds[j] != -1) {
							dos.writeShort(slotObjectIds[j]);
							dos.writeByte(getStateValue(j, 0));
							dos.writeShort(getStateValue(j, 4));
							dos.writeShort(getStateValue(j, 5));
							dos.writeShort(getStateValue(j, 3));

						}
					}

					// save level-specific variables
					dos.writeByte(level);
					// Levels 0 to 4 each keep their own variables; any other level writes none and
					// loadObjects reads none.
					switch (level) {
						case 0:
							dos.writeShort(readVariable(41));
							dos.writeShort(readVariable(42));
							break;

						case 1:
							dos.writeShort(readVariable(43));
							break;

						case 2:
								dos.writeShort(readVariable(46));
							break;
						case 3:
							dos.writeShort(readVariable(48));
							break;
						case 4:
						dos.writeShort(readVariable(49));
							break;
					}

					// Whether loading should start function 9.
					dos.writeBoolean(startPending);

					commitRecord();
				} catch (Exception e) {
					badgeTimer = 0;
				}
		
		setBusyOverlay(-1);
	}


	/**
	 * Loads the current game
	 */
	private static boolean loadObjects() {
		// Rows are matched by their level field against var 32, so the level must already be set
		// to the saved one before loading.
		final short level = readVariable(32);
		setBusyOverlay(-1);

		final DataInputStream dis;
		// Returns false only when there is no record; a record that fails part way keeps what was
		// read and still returns true.
		if ((dis = openRecordInput("Objects")) == null)
			return false;

		// load objects
		setBusyOverlay(1);

		
			try {
			writeVariable(36, dis.readShort(), true);
			characterState156 = dis.readByte();
			characterState138 = dis.readByte();
			activeCharacter = dis.readShort();
			pendingSource = dis.readShort();
			pendingTarget = dis.readShort();
			hardMode = dis.readBoolean();
			focusX = dis.readShort();
			focusY = dis.readShort();
			final short selectedId = dis.readShort();
			writeVariable(38, selectedId, true);

			for (int i = objectTable.length - 1; i >= 0; i--) {
				if (getField(i, 1) == level) {
					int leader;
					
					// these entries share the data of the first one of their group
					switch (i) {
						case 113:
						case 114:
						case 115:
						case 116:
							leader = 112;
							break;
						case 139:
						case 140:
						case 141:
						case 142:
							leader = 138;
							break;
						case 157:
						case 158:
						case 159:
						case 160:
							leader = 156;
							break;
						default:
							leader = i;
					}

					for (int j = objectTable[leader].length - 1; j >= 0; --j) {
						objectTable[leader][j] = dis.readShort();
					}
				}
			}

			// load slot states, applied when the level is loaded
				byte totalStates;
				// With a count of zero or less, savedStates keeps its previous value. The states
				// are applied later by loadLevel after the sprites exist.
				if ((totalStates = dis.readByte()) > 0) {
					savedStates = new int[totalStates][];

					for (int i = 0; i < totalStates; ++i) {
						savedStates[i] = new int[5];
						savedStates[i][0] = dis.readShort();
						savedStates[i][1] = dis.readByte();
						savedStates[i][2] = dis.readShort();
						savedStates[i][3] = dis.readShort();
						savedStates[i][4] = dis.readShort();
					}
				}

				// load level-specific variables
				switch (dis.readByte()) {
					case 0:
						writeVariable(41, dis.readShort(), true);
						writeVariable(42, dis.readShort(), true);
						break;

					case 1:
						writeVariable(43, dis.readShort(), true);
						break;
					case 2:
						writeVariable(46, dis.readShort(), true);
						break;
					case 3: {
						final short value = dis.readShort();
						writeVariable(48, value, true);
						// On level 3, bit 7 of var 48 starts function 8 as soon as the value is
						// loaded.
						if ((value & (1 << 7)) != 0)
							startThread(8, false, -1, true);
						break;
					}
					case 4:
						writeVariable(49, dis.readShort(), true);
						break;
				}

				if (selectedId > 0) {
					// The portrait comes from the selected object's extra 4 for type 2, else extra
					// 3, as in the character swap.
					portraitIndex = getExtra(selectedId, (getField(selectedId, 2) == 2 ? 4 : 3));
				}

				hasPendingLinks = true;

				final boolean startPending;
				if (startPending = dis.readBoolean()) {
					startThread(9, false, -1, true);
					
				}
			} catch (Exception e) {
			}
		
		setBusyOverlay(-1);
		return true;
	}


	/**
	 * Builds level `level` (0 to 4): background, size variables, scroll offset, level packs,
	 * sprites of visible objects, saved slot states and links, moving the loading bar throughout.
	 * Level 5 and above load only a background, that of level - 5.
	 */
	private static void loadLevel(int level) {
		if (level < 0)
			return;

		releaseLevelImages();

		int fullSetup;
		if ((fullSetup = (level < 5) ? 1 : 0) == 0)
			// from 5 on only the background image is loaded
			level -= 5;
		
		menuShown = false;

		int levelNm = level;
		// Levels 3 and 4 reuse the art of levels 1 and 0: level 3 loads /10.png and level 4
		// /00.png.
		if (level > 2) levelNm = 4-levelNm;
		
		if (fullSetup != 0)
			addLoadingProgress(5);

		System.gc();
		if (fullSetup != 0)
			addLoadingProgress(4);

		backgroundImages = new Image[1];
		suppressOverlay = true;
		backgroundImages[0] = loadImage("/" + levelNm + "0.png", -1, 0, 0);
		if (fullSetup != 0)
			addLoadingProgress(6);

		if (fullSetup != 0) {
			mapWidth = backgroundImages[0].getWidth();
			levelHeight = backgroundImages[0].getHeight();
			focusY = screenHeight >> 1;

			// write size
			writeVariable(INT_PLAYFIELDWIDTH, mapWidth, true);
			writeVariable(INT_PLAYFIELDHEIGHT, levelHeight, true);

			addLoadingProgress(4);

			// initialize starting coordinates
			switch (levelNm) {
				case 0:
					// (screenHeight - levelHeight - barHeight) / 2 centres the map above the bar.
					// Level 2 instead aligns the map bottom with the bar top.
					scrollOffset = (screenHeight - levelHeight - buttonStripImage.getHeight()) / 2;
					break;
				case 1:
					scrollOffset = (screenHeight - levelHeight - buttonStripImage.getHeight() - 20) / 2;
					break;
				case 2:
					scrollOffset = -levelHeight - buttonStripImage.getHeight() + screenHeight;
					break;
			}

			// initialize variables
			initAnimSystem();

			int totalFrames = 0;

			// determine number of sprite sheets and total sprites
			levelFileTotals = new int[level + 2];
			// Level n uses packs /l0.bin to /l(n+1).bin; with packs of 10 and 6 entries the totals
			// are {10, 16} and levelImages gets 16 slots.
			for (int i = 0; i < level + 2; i++) {
				
				final String levelPath = "/l" + i + ".bin";
				boolean close = false;
				// A pack already open is counted without reopening it and stays open.
				if (resourceStream == null || resourcePosition == -1 || !levelPath.equals(resourceName)) {
					// indicate that the stream should be closed again at the end of loading this file
					openResource(levelPath);
					
					close = true;
				}
				
				// A pack with k offsets holds k - 1 entries, since each entry ends where the next
				// begins.
				int totalCount = resourceOffsets.length - 1;
				
				if(close) closeResource();
				
				totalFrames = totalFrames + totalCount;
				levelFileTotals[i] = totalFrames;
			}

			// sprites are loaded on demand
			levelImages = new Image[totalFrames];

			runGarbageCollection();
			// The HUD bar (14) and the two character portraits (15, 16) are needed by every level.
			ensureLevelImage(15);
			ensureLevelImage(16);
			ensureLevelImage(14);

			addLoadingProgress(3);

			int m = objectTable.length >> 2;
			int entry;
			for (entry = 0; entry < objectTable.length; ++entry) {
				// update the loading screen every quarter of the entries
				if (m > 0) {
					--m;
				} else {
					addLoadingProgress(7);
					m = objectTable.length >> 2;
				}

				// Only objects of this level are set up: visible sprites, and the marker 112 even
				// when hidden, get a slot (object 81 with its path table), and visible image
				// objects have their image loaded.
				if (getField(entry, 1) == level) {
					switch (getField(entry, 2)) {
						case 0:
							if (isVisible(entry) != 0 || entry == 112) {
								short extra[] = null;

								if (entry == 81) {
									extra = getPathTable();
								}
								addSprite(entry, extra);
							}

							break;

						case 3:
						case 5:
							if (isVisible(entry) != 0) {
								ensureLevelImage(getExtra(entry, 0)); // image
							}
							break;
					}
				}
			}
			
			if (savedStates != null) {
				// restore the saved slot states
				for (int i = savedStates.length - 1; i >= 0; --i) {
					int q = findIndexOf(savedStates[i][0]);
					// A saved object without a slot gets one; if none is free its saved state is
					// dropped.
					if (q == -1) q = addSprite(savedStates[i][0], (short[])null);
					if (q == -1) continue;
					
					if (getStateValue(q, 0) != savedStates[i][1])
						initState(q, savedStates[i][1]);

					setStateValue(q, 4, savedStates[i][2]);

					setStateValue(q, 5, savedStates[i][3]);

					setStateValue(q, 3, savedStates[i][4]);
				}
				
				savedStates = null;
			}
			
			addLoadingProgress(4);

			// After a load, the saved selection is applied; level 0 puts object 129 on frame 1
			// when bit 1 of var 41 is set, and object 239 on frame 1 whenever it has a slot.
			if (hasPendingLinks) {
				setSelection(pendingSource, pendingTarget);

				switch (level) {
					case 0:
						if ((readVariable(41) & (1 << 1)) != 0) {
							setFrame(findIndexOf(129), 1);
						}
						int q;
						if ((q = findIndexOf(239)) != -1) {
							setFrame(q, 1);
						}
						break;
				}

				hasPendingLinks = false;
			}
		}
	}

	

	private static void ensureLevelImage(final int index) {
		if (levelImages[index] == null) {
			// get level file
			int file = 0;

			// index must be below the last running total, or the search runs past levelFileTotals. For
			// example, with {10, 16}, index = 12 is item 2 of "/l1.bin".
			while (index >= levelFileTotals[file]) {
				file++;
			}
			
			levelImages[index] = loadImage("/l" + file + ".bin", index - ((file > 0) ? levelFileTotals[file - 1] : 0), 0, 0); // load it
		}
	}


	/**
	 * Releases background images
	 */
	private static void releaseLevelImages() {
		if (backgroundImages == null) return;
		for (int i = backgroundImages.length - 1; i >= 0; --i) {
			backgroundImages[i] = null;
		}
		runGarbageCollection();
	}


	/**
	 * Tests whether a point lies in the quadrilateral whose four x/y pairs start at base
	 */
	private static boolean pointInPolygon(final int base,
			final int testX, final int testY) {
			// Even-odd ray test over the four corners, k trailing j as the previous corner. An
			// edge whose ends share a y never passes the half-open y test, so the division is not
			// reached for it.
			boolean inside = false;
			int k = base + 8 - 2;

			for (int j = base; j < base + 8; k = j, j += 2) {
				final int yj = shapeData[j + 1];
				final int yk = shapeData[k + 1];

				if (((yj <= testY && testY < yk) || (yk <= testY && testY < yj))
						&& (testX < ((shapeData[k] - shapeData[j])
								* (testY - yj) / (yk - yj)
								+ shapeData[j]))) {
					inside = !inside;
				}
			}
			return inside;
		}

	
	private static void findHitObject(final int mover, final int x,
			final int y) {
			// Finds the zone under (x, y) among this level's type 2 and 6 objects, edges included.
			// A type 6 zone is tested 4 pixels higher and skipped while its extra 0 is 0.
			int firstHit = -1;
			int laterHit = -1;
			boolean firstIsBlocker = false;

			for (int i = 0; i < activeIds.length; i++) {
				int hitY = y;
				final int id = activeIds[i];

				switch (getField(id, 2)) {

					case 2:
					case 6:
						if (getField(id, 2) == 6) {
							hitY -= 4;
							if (getExtra(id, 0) == 0) {
								continue;
							}
						}
						// if the point is within the bounding box
						if (x >= objectTable[id][3]
								&& x <= objectTable[id][3] + objectTable[id][5]
								&& hitY >= objectTable[id][4]
								&& hitY <= objectTable[id][4]
										+ objectTable[id][6]) {
							// The first hit goes to firstHit and any later hit overwrites
							// laterHit. The result prefers the later hit, and the swap applies
							// only when the first hit was type 6.
							if (firstHit == -1) {
								if (
										getField(id, 2) == 6)
									firstIsBlocker = true;
								firstHit = id;
							} else {
								laterHit = id;
							}
						}
						break;
				}
			}

			switch (mover) {
				case 156:
					if (firstIsBlocker) {
						
						mainHitObject = mainBlocker = (laterHit < 0) ? firstHit : laterHit;
					} else {
						mainHitObject = (laterHit < 0) ? firstHit : laterHit;
						mainBlocker = -1;
					}
					break;
				case 138:
					if (firstIsBlocker) {
						
						partnerHitObject = partnerBlocker = (laterHit < 0) ? firstHit : laterHit;
					} else {
						partnerHitObject = (laterHit < 0) ? firstHit : laterHit;
						partnerBlocker = -1;
					}
					break;
			}
		}

	
	/**
	 * Repeats a tile of the image from (x1, y1) towards (x2, y2); a non-positive end coordinate draws a single tile
	 */
	private static void fillTiledRange(final Graphics g,
			final Image image, final int srcX, final int srcY, final int tileW,
			final int tileH, int x1, int y1, int x2, int y2,
			final boolean worldCoords) {
			// A positive end coordinate gives a span on that axis; otherwise one tile is drawn.
			// Example: x1 10, x2 70 and a 20-pixel tile draw at 10, 30 and 50.
			int spanW = x2 > 0 ? x2 - x1 : tileW;
			int spanH = y2 > 0 ? y2 - y1 : tileH;

			// step size of filling process = 0 if no progress will be made
			int dw = (x2 > 0 && x1 != x2) ? tileW : 0;
			int dh = (y2 > 0 && y1 != y2) ? tileH : 0;
			// reverse the direction if backwards
			if (x2 < x1)
				dw = -dw;
			if (y2 < y1)
				dh = -dh;
			// translate positions to screen coordinates
			if (worldCoords) {
				x1 = toScreenX(x1);
				y1 = toScreenY(y1);
				x2 = toScreenX(x2);
				y2 = toScreenY(y2);
			}

			int qx = spanW > 0 ? x1 : x1 + spanW;
			int qy = spanH > 0 ? y1 : y1 + spanH;
			int qw = spanW >= 0 ? spanW : x1 - x2 + image.getWidth();
			int qh = spanH >= 0 ? spanH : y1 - y2 + image.getHeight();

			// check if even within visible bounds
			if (qx + qw >= 0 && qy + qh >= 0 && qx <= screenWidth && qy <= screenHeight) {
				setClipAndSave(g, qx, qy, qw, qh);

				// limited to avoid endless loops
				for (int i = 0; Math.abs(i * dw) < qw && Math.abs(i * dh) < qh && i <= 200; i++) {
					intersectClip(g, x1 + i * dw, y1 + i * dh, tileW, tileH);
					g.drawImage(image, x1 + i * dw - srcX, y1 + i * dh + clipOffsetY, Graphics.TOP | Graphics.LEFT);
				}
				// reset the clip
				setClipAndSave(g, 0, 0, screenWidth, screenHeight);
			}
		}

	
	/**
	 * Field of an object row; a negative id gives -1, so calls on a missing object (-1) read as
	 * -1.
	 */
	private static int getField(final int index,
			final int field) {
			if (index < 0) {
				return -1;
			}
			return objectTable[index][field];
		}

	/**
	 * Extra offset of an object, stored from column 7; -1 for a negative id or for an extra past
	 * the row's end.
	 */
	private static int getExtra(final int k, final int offset) {
			if (k < 0 || offset + 7 >= objectTable[k].length) {
				return -1;
			}
			return objectTable[k][offset + 7];
		}

	/**
	 * Text index kept in extra 1 of a type 2 or 6 zone; -1 for anything else, including no zone.
	 */
	private static int getLinkedValue(final int index) {
			switch (getField(index, 2)) {
				case 2:
					return getExtra(index, 1);
				case 6:
					return getExtra(index, 1);
			}
			return -1;
		}

	/**
	 * A negative id is ignored, so writes to a missing object do nothing.
	 */
	private static void setField(final int i, final int field,
			final short value) {
			if (i < 0) {
				return;
			}
			objectTable[i][field] = value;
		}

	private static void setExtraField(final int k,
			final int offset, final short value) {
			if (k < 0) {
				return;
			}
			objectTable[k][offset + 7] = value;

		}


    // Runs one script command. The low 7 bits of its info byte give the number of
    // arguments popped from the current thread's stack; the high bit means the
    // result is pushed back onto the calling thread's stack.
    private static void executeCommand(int command) {
        byte info;
        int argCount;
        // Arguments are popped top first into the last position, so args end up in push order;
        // flags[i] is true for -1, the scripts' true.
        short[] args = new short[argCount = (info = commandInfo[command]) & 0x7f];
        boolean[] flags = new boolean[argCount];
        int result = 0;
        for (int i = argCount - 1; i >= 0; i--) {
            args[i] = threadStacks[currentIndex][stackPointers[currentIndex]--];
            flags[i] = args[i] == -1;
        }
        // Commands that start threads change currentIndex, so the result is pushed on the issuing
        // thread.
        int callerThread = currentIndex;
        switch (command) {
            case 0:
                if (flags[0]) {
                    hudIconsImage = loadImage("/b.bin", 13, 0, 0);
                } else {
                    hudIconsImage = null;
                }
                if (flags[0]) {
                    hudGaugeImage = loadImage("/b.bin", 14, 0, 0);
                    break;
                }
                hudGaugeImage = null;
                break;
            case 1:
                resetScene();
                break;
            case 2:
                if (flags[0]) {
                    (spriteLayerImages = new Image[3])[0] = loadImage("/b.bin", 1, 0, 0);
                    spriteLayerImages[1] = loadImage("/b.bin", 2, 0, 0);
                    spriteLayerImages[2] = loadImage("/b.bin", 3, 0, 0);
                    // The countdown then takes spawnTable.length slow ticks before flag 23 is set.
                    spriteLayerCountdown = spawnTable.length;
                } else {
                    // Turning this off expects it to have been turned on, since spriteLayerImages is null
                    // otherwise.
                    for (int i = spriteLayerImages.length - 1; i >= 0; i--) {
                        spriteLayerImages[i] = null;
                    }
                    spriteLayerImages = null;
                }
                spriteLayerVisible = flags[0];
                break;
            case 3:
                if (flags[0]) {
                    headerHeight = 0;
                    tickerX = 0;
                    (digitImages = new Image[2])[0] = loadImage("/b.bin", 9, 0, 0);
                    digitImages[1] = loadImage("/b.bin", 10, 0, 0);
                    // Enough digits to span the screen plus two, so the row keeps covering it
                    // while it scrolls.
                    tickerDigits = new byte[screenWidth / digitImages[1].getWidth() + 2];
                    for (int i = 0; i < tickerDigits.length; i++) {
                        tickerDigits[i] = (byte) random(2);
                    }
                } else {
                    // Turning this off expects it to have been turned on, since digitImages is
                    // null otherwise.
                    for (int i = digitImages.length - 1; i >= 0; i--) {
                        digitImages[i] = null;
                    }
                    digitImages = null;
                    tickerDigits = null;
                }
                tickerVisible = flags[0];
                break;
            case 4:
                if (flags[0]) {
                    // The particle scene drops the background; switching it off reloads /00.png
                    // through loadLevel(5).
                    releaseLevelImages();
                    particleBackImage = loadImage("/b.bin", 8, 0, 0);
                    particleImage = loadImage("/b.bin", 5, 0, 0);
                    // 15 particles of six ints, started at random ages so they do not move in
                    // step.
                    particles = new int[90];
                    for (int i = 0; i < particles.length; i += 6) {
                        initParticle(i, random(20));
                    }
                } else {
                    particleImage = null;
                    particles = null;
                    particleBackImage = null;
                    loadLevel(5);
                }
                particlesVisible = flags[0];
                break;
            case 5:
                if (flags[0]) {
                    effectImage = loadImage("/b.bin", 0, 0, 0);
                } else {
                    effectImage = null;
                }
                effectVisible = flags[0];
                break;
            case 6:
                {
                    // Appends two values to a list, growing it by two entries
                    int oldLength = variableLists[args[0]].length;
                    short[] oldList = variableLists[args[0]];
                    int newLength = oldLength + 2;
                    int copyLength = oldList.length;
                    short[] grown = new short[newLength];
                    System.arraycopy(oldList, 0, grown, 0, minInt(copyLength, newLength));
                    grown[oldLength] = args[1];
                    grown[oldLength + 1] = args[2];
                    variableLists[args[0]] = grown;
                    break;
                }
            case 8:
                // Returns a character's control state; other ids give 0.
                switch (args[0]) {
                    case 138:
                        result = characterState138;
                        break;
                    case 156:
                        result = characterState156;
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                // Setting 138 to state 1 is refused while 156 is in state 1, and the reverse.
                // Afterwards the character in state 1, 156 first, becomes active and the camera
                // pans to it.
                switch (args[0]) {
                    case 138:
                        if (characterState156 == 1 && args[1] == 1) {
                            break;
                        }
                        characterState138 = args[1];
                        break;
                    case 156:
                        if (characterState138 == 1 && args[1] == 1) {
                            break;
                        }
                        characterState156 = args[1];
                        break;
                    default:
                        break;
                }
                if (1 == characterState156) {
                    activeCharacter = 156;
                    startScroll(156);
                    writeVariable(36, 156, true);
                    break;
                }
                if (1 == characterState138) {
                    activeCharacter = 138;
                    startScroll(138);
                    writeVariable(36, 138, true);
                }
                break;
            case 10:
                inputEnabled = flags[0];
                break;
            case 11:
                // Booleans go to the scripts as 65535 or 0.
                result = !inputEnabled ? 0 : 65535;
                break;
            case 12:
                hardMode = false;
                setSelection(args[0], args[1]);
                break;
            case 13:
                hardMode = true;
                break;
            case 14:
                releasePending = true;
                break;
            case 15:
                suppressOverlay = true;
                break;
            case 16:
                suppressOverlay = false;
                break;
            case 17:
                // Only objects whose state value 0 holds one of these animations get that
                // animation unloaded before the animation changes.
                switch (getStateValue(args[0], 0)) {
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 29:
                    case 30:
                    case 31:
                    case 36:
                    case 37:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 52:
                    case 53:
                    case 54:
                    case 60:
                    case 61:
                    case 62:
                    case 67:
                    case 68:
                    case 69:
                    case 70:
                    case 71:
                    case 72:
                        unloadAnim(getStateValue(args[0], 0));
                        break;
                    default:
                        break;
                }
                initState(args[0], args[1]);
                break;
            case 19:
                unloadAnim(args[0]);
                break;
            case 20:
                {
                    // Frees a sprite slot; its animation stays loaded for other users.
                    objectData[args[0]] = null;
                    slotObjectIds[args[0]] = -1;
                    break;
                }
            case 21:
                {
                    short[] extra = null;
                    if (args[0] == 81) {
                        extra = getPathTable();
                    }
                    // Returns the new slot or -1 when none is free.
                    result = addSprite(args[0], extra);
                    break;
                }
            case 22:
                result = getStateValue(args[0], 0);
                break;
            case 23:
                setFrame(args[0], args[1]);
                break;
            case 24:
                resumeState(args[0]);
                break;
            case 25:
                pauseState(args[0]);
                break;
            case 26:
                {
                    setFrame(args[0], 0);
                    break;
                }
            case 27:
                {
                    short owner = args[0];
                    short start = args[1];
                    short length = args[2];
                    rangeOwner = owner;
                    // The start is stored one higher, and command 28 subtracts the one back. Start
                    // 4 with length 3 gives pathIndex 5 and rangeEnd 8.
                    pathIndex = start + 1;
                    rangeEnd = length + pathIndex;
                    break;
                }
            case 28:
                result = pathIndex - 1;
                break;
            case 29:
                // Extras are read at index + 1, since word 0 holds the state base; a negative
                // index returns the number of extras.
                result = args[1] < 0 ? objectData[args[0]][0] - 1 : (int) objectData[args[0]][args[1] + 1];
                break;
            case 30:
                objectData[args[0]][args[1] + 1] = args[2];
                break;
            case 31:
                {
                    // Sets or clears the top bit of every entry selected by the mask
                    short id = args[0];
                    short mask = args[1];
                    boolean set = flags[2];
                    short[] data;
                    short base = (data = objectData[id])[0];
                    short type = data[base];
                    short count = animHeaders[type][2];
                    int bit = 1;
                    for (int i = 0; i < count; i++) {
                        if ((mask & bit) != 0) {
                            int pos = base + 10 + count + (i << 1);
                            data[pos] = (short) (data[pos] & 0x7fff | (set ? 32768 : 0));
                        }
                        bit <<= 1;
                    }
                    break;
                }
            case 32:
                result = getStateValue(args[0], args[1]);
                break;
            case 33:
                setPosition(args[0], args[1], args[2]);
                break;
            case 34:
                switch (getField(args[0], 2)) {
                    case 0:
                        {
                            int channel = findIndexOf(args[0]);
                            // Characters moved by a script go through their walk animation and
                            // drag the camera; other sprites are only shifted.
                            if (args[0] != 156 && args[0] != 138) {
                                setSlotPosition(channel, args[1] + getStateValue(channel, 4), getStateValue(channel, 5));
                                break;
                            }
                            updateWalkAnim(channel, args[1], 0);
                            setPosition(args[0], objectX(args[0]) + args[1], getStateValue(channel, 5));
                            followCamera(activeCharacter);
                            focusX = stepTween(0);
                            break;
                        }
                    default:
                        setField(args[0], 3, (short) (getField(args[0], 3) + args[1]));
                        break;
                }
                break;
            case 35:
                switch (getField(args[0], 2)) {
                    case 0:
                        {
                            int channel = findIndexOf(args[0]);
                            if (args[0] != 156 && args[0] != 138) {
                                setSlotPosition(channel, getStateValue(channel, 4), args[1] + getStateValue(channel, 5));
                                break;
                            }
                            updateWalkAnim(channel, 0, args[1]);
                            setPosition(args[0], objectX(args[0]), getStateValue(channel, 5) + args[1]);
                            break;
                        }
                    default:
                        setField(args[0], 4, (short) (getField(args[0], 4) + args[1]));
                        break;
                }
                break;
            case 36:
                result = objectX(args[0]);
                break;
            case 37:
                result = objectY(args[0]);
                break;
            case 38:
                result = objectWidth(args[0]);
                break;
            case 39:
                result = objectHeight(args[0]);
                break;
            case 40:
                result = objectX(args[0]) + objectWidth(args[0]);
                break;
            case 41:
                result = objectY(args[0]) + objectHeight(args[0]);
                break;
            case 42:
                if (getField(args[0], 2) == 3) {
                    int portrait = getExtra(args[0], 0);
                    if (flags[1]) {
                        ensureLevelImage(portrait);
                    } else {
                        levelImages[portrait] = null;
                    }
                }
                setVisible(args[0], flags[1]);
                break;
            case 43:
                result = isVisible(args[0]) != 0 ? 65535 : 0;
                break;
            case 44:
                result = getField(args[0], args[1]);
                break;
            case 45:
                setField(args[0], args[1], args[2]);
                break;
            case 46:
                result = getExtra(args[0], args[1]);
                break;
            case 47:
                setExtraField(args[0], args[1], args[2]);
                break;
            case 48:
                result = findIndexOf(args[0]);
                break;
            case 49:
                result = getAnchor(args[0]);
                break;
            case 50:
                requestScreen(args[0], flags[1]);
                break;
            case 51:
                yieldRequested = true;
                break;
            case 52:
                // Timed wait: wait mode 1 with args[0] ms, which runThreads counts down by each
                // frame's time before the thread runs again.
                threadWaits[currentIndex] = args[0];
                threadFlags[currentIndex] &= ~0x1e;
                threadFlags[currentIndex] |= 4;
                yieldRequested = true;
                break;
            case 53:
                // The camera follows the chosen object; with auto-move it locks onto it at once,
                // otherwise it pans there.
                cameraTargetX = -1;
                autoMove = flags[1];
                activeCharacter = args[0];
                writeVariable(35, args[0], true);
                if (!flags[1]) {
                    startScroll(args[0]);
                    break;
                }
                focusX = objectX(args[0]);
                break;
            case 54:
                cameraTargetX = args[0];
                break;
            case 55:
                if (args[0] == -1) {
                    if (portraitIndex != -1) {
                        // Clearing the portrait frees its image; choosing a new one loads it and
                        // leaves the old image loaded.
                        levelImages[portraitIndex] = null;
                    }
                } else {
                    ensureLevelImage(args[0]);
                }
                portraitIndex = args[0];
                break;
            case 56:
                {
                    // Places object args[0] horizontally centred on args[1]'s x and resting on its
                    // bottom edge, and moves its attached object (extra 3 for type 2, extra 4 for
                    // type 6) with it.
                    setField(args[0], 3, (short) (objectX(args[1]) - (objectWidth(args[0]) >> 1)));
                    setField(args[0], 4, (short) (objectY(args[1]) + objectHeight(args[1]) - objectHeight(args[0])));
                    int attached = -1;
                    int type;
                    switch (type = getField(args[0], 2)) {
                        case 2:
                            attached = getExtra(args[0], 3);
                            break;
                        case 6:
                            attached = getExtra(args[0], 4);
                            break;
                        default:
                            break;
                    }
                    setPosition(attached, (short) (objectX(args[1]) - (objectWidth(attached) >> 1)),
                            type == 2 ? (int) (short) (objectY(args[1]) + objectHeight(args[1]) - (objectHeight(args[0]) >> 1) - objectHeight(attached))
                            : (int) (short) (objectY(args[1]) + objectHeight(args[1]) - objectHeight(attached)));
                    break;
                }
            case 57:
                portraitTimer = 70;
                break;
            case 58:
                result = checkOverlap(args[0], args[1], args[2]);
                break;
            case 59:
                result = checkDistance(args[0], args[1], args[2]);
                break;
            case 60:
                quitRequested = true;
                break;
            case 61:
                // Adds a plain item titled by its own text id, selected when var 84 holds that id.
                addMenuItem(args[0], getText(args[0]), readVariable(84) == args[0]);
                break;
            case 62:
                {
                    short id = args[0];
                    char[] text = getText(args[1]);
                    boolean checked = flags[3];
                    short target = args[4];
                    boolean selected = flags[5];
                    menuIds[menuCount] = id;
                    menuLabels[menuCount] = text;
                    menuTypes[menuCount] = 1;
                    menuValues[menuCount] = (short) (checked ? 1 : 0);
                    menuTargets[menuCount] = target;
                    if (selected) {
                        menuCursor = menuCount;
                    }
                    menuCount++;
                    clearMenuOnExit = false;
                    break;
                }
            case 63:
                {
                    short id = args[0];
                    char[] text = getText(args[1]);
                    short low = args[3];
                    short high = args[4];
                    short value = args[5];
                    short target = args[6];
                    boolean wide = flags[7];
                    boolean selected = flags[8];
                    menuIds[menuCount] = id;
                    menuLabels[menuCount] = text;
                    menuTypes[menuCount] = (byte) (wide ? 3 : 2);
                    menuValues[menuCount] = value;
                    // Range packing: low 0 and high 100 give 6553600; runMenu and paintFrame split
                    // it with >> 16 and a short cast.
                    menuRanges[menuCount] = (high << 16) + low;
                    menuTargets[menuCount] = target;
                    if (selected) {
                        menuCursor = menuCount;
                    }
                    menuCount++;
                    clearMenuOnExit = false;
                    break;
                }
            case 64:
                initMenu(0);
                break;
            case 65:
                {
                    short id = args[0];
                    boolean enable = flags[1];
                    for (int i = 0; i < menuCount; i++) {
                        if (menuIds[i] == id) {
                            menuDisabled[i] = !enable;
                        }
                    }
                    break;
                }
            case 66:
                heldAction = -6;
                break;
            case 67:
                heldAction = 11;
                dialogVisible = false;
                clearDialog();
                heldAction = 11;
                dialogVisible = true;
                showMessage(args[0], -2, 0);
                break;
            case 68:
                {
                    alternateBackdrop = false;
                    dialogTextPos = -1;
                    resetKeys();
                    // The issuing thread is suspended while the nested loop runs other scripts,
                    // and revived afterwards if it is still alive.
                    int context = saveThreadState();
                    dialogVisible = flags[1];
                    result = showConfirm(getText(args[0]), null);
                    restoreThreadState(context);
                    alternateBackdrop = true;
                    break;
                }
            case 69:
                {
                    dialogVisible = true;
                    topFrameVisible = true;
                    dialogCancelable = menuItemTotal != 0 || menuJump >= 0;
                    int context = saveThreadState();
                    menuShown = true;
                    result = runMenu(args[0]);
                    restoreThreadState(context);
                    dialogCancelable = false;
                    break;
                }
            case 70:
                menuJump = args[0];
                break;
            case 71:
                shakeTimer = args[0];
                break;
            case 72:
                playSound(args[0]);
                break;
            case 73:
                stopSound();
                break;
            case 74:
                {
                    boolean wasActive = sfxEnabled;
                    // Sound 14 plays only when the flag changes from off to on. Turning the flag
                    // off does not stop a sound.
                    if ((sfxEnabled = flags[0]) && !wasActive) {
                        stopSound();
                        playSound(14);
                    }
                    break;
                }
            case 75:
                {
                    boolean wasActive = musicOn;
                    // Turning this flag off always stops the music. Sound 22 plays only when the
                    // flag changes from off to on.
                    if (!(musicOn = flags[0])) {
                        stopSound();
                        break;
                    }
                    if (!wasActive) {
                        playSound(22);
                    }
                    break;
                }
            case 76:
                result = startThread(args[0], flags[1], args[2], flags[0]);
                break;
            case 77:
                startThreadWithArg(args[0], args[1]);
                break;
            case 78:
                saveOptions();
                break;
            case 79:
                result = (short) (fadeIdle ? 65535 : 0);
                break;
            case 80:
                setStateValue(args[0], args[1], args[2]);
                break;
            case 81:
                loadLevel(args[0]);
                break;
            case 82:
                {
                    int shapeSet;
                    // Shape sets follow the level art mapping, so levels 3 and 4 use sets 1 and 0.
                    if ((shapeSet = args[0]) > 2) {
                        shapeSet = 4 - shapeSet;
                    }
                    DataInputStream stream = openStream("/shapes.bin", -1);
                    addLoadingProgress(4);
                    try {
                        // Skips records until the one with the wanted id is found
                        short setId = -1;
                        shapeCount = 0;
                        while (setId != shapeSet) {
                            // Each skipped record is shapeCount areas of 8 shorts, 16 bytes per
                            // area.
                            stream.skipBytes(shapeCount << 3 << 1);
                            setId = stream.readShort();
                            shapeCount = stream.readShort();
                        }
                        shapeData = new short[shapeCount << 3];
                        for (int i = 0; i < shapeCount << 3; i++) {
                            shapeData[i] = stream.readShort();
                        }
                    } catch (Exception e) {}
                    addLoadingProgress(5);
                    break;
                }
            case 83:
                {
                    short level = args[0];
                    addLoadingProgress(5);
                    portraitIndex = -1;
                    DataInputStream stream = openStream("/objects.bin", -1);
                    int recordCount = 0;
                    int matchCount = 0;
                    int reserved = 0;
                    try {
                        // The first pass reads the whole file into words and counts records and
                        // this level's objects; each record starts with its length in bytes.
                        int wordCount = stream.available() >> 1;
                        int nextHeader = 0;
                        int position = 0;
                        short[] words = new short[wordCount];
                        addLoadingProgress(6);
                        for (int w = 0; w < wordCount; w++) {
                            if (w == nextHeader) {
                                int recordLength = stream.readShort() >> 1;
                                nextHeader += recordLength + 1;
                                words[w] = (short) recordLength;
                                position = 0;
                                recordCount++;
                            } else {
                                words[w] = stream.readShort();
                                // The first data word of a record is its level id. Matches are
                                // counted only to size activeIds.
                                if (position == 0 && words[w] == level) {
                                    matchCount++;
                                }
                                position++;
                            }
                        }
                        objectTable = new short[recordCount][];
                        int nextRecord = 0;
                        int record = -1;
                        int column = 0;
                        for (int w = 0; w < wordCount; w++) {
                            // The second pass cuts the words into rows; the header word's place
                            // becomes word 0, the row size. A header of 14 gives 7 data words and
                            // a row of 8.
                            if (w == nextRecord) {
                                int size = words[w] + 1;
                                nextRecord += size;
                                column = 0;
                                record++;
                                objectTable[record] = null;
                                objectTable[record] = new short[size];
                                objectTable[record][0] = (short) size;
                            } else {
                                objectTable[record][column] = words[w];
                            }
                            column++;
                        }
                    } catch (Exception e) {}
                    activeIds = new int[matchCount];
                    int count = 0;
                    addLoadingProgress(4);
                    for (int objectIndex = 0; objectIndex < recordCount; objectIndex++) {
                        if (objectTable[objectIndex][1] == level) {
                            // Records 113 to 116, 139 to 142 and 157 to 160 are entered as 112,
                            // 138 and 156, so one id can appear several times in activeIds.
                            switch (objectIndex) {
                                case 113:
                                case 114:
                                case 115:
                                case 116:
                                    activeIds[count++] = 112;
                                    break;
                                case 139:
                                case 140:
                                case 141:
                                case 142:
                                    activeIds[count++] = 138;
                                    break;
                                case 157:
                                case 158:
                                case 159:
                                case 160:
                                    activeIds[count++] = 156;
                                    break;
                                default:
                                    activeIds[count++] = objectIndex;
                                    break;
                            }
                        }
                    }
                    addLoadingProgress(4);
                    break;
                }
            case 84:
                {
                    loadOptions();
                    break;
                }
            case 85:
                clearDialog();
                releaseMenuImages();
                // Command 85 starts a new game and 87 continues the saved one; both drop the
                // message and the menu images first.
                startLevel(false);
                updateHudCaption(1, 74);
                break;
            case 86:
                releaseMenuImages();
                break;
            case 87:
                clearDialog();
                releaseMenuImages();
                startLevel(true);
                updateHudCaption(1, 74);
                break;
            case 88:
                result = moreGamesUrl != null && moreGamesUrl.length() > 0 ? 65535 : 0;
                break;
            case 89:
                {
                    int context = saveThreadState();
                    // A reply of 0 clears gameThread and requests exit.
                    if (showConfirm(getText(101), null) == 0) {
                        // Clearing gameThread ends the run loop after this frame, and
                        // lifecycleEvent(8) then sets quitRequested.
                        gameThread = null;
                        exitRequested = true;
                    }
                    restoreThreadState(context);
                    break;
                }
            case 90:
                result = 0;
                break;
            case 91:
                result = 65535;
                break;
            case 92:
                result = 65535;
                break;
            case 93:
                result = 65535;
                break;
            case 94:
                {
                    alternateBackdrop = false;
                    resetKeys();
                    int context = saveThreadState();
                    menuJump = -1;
                    dialogVisible = false;
                    clearDialog();
                    heldAction = 11;
                    showMessage(args[0], -2, 131072);
                    restoreThreadState(context);
                    alternateBackdrop = true;
                    break;
                }
            case 95:
                optionToggle = !optionToggle;
                setFlag(19, optionToggle, true);
                if (optionToggle) {}
                break;
            case 96:
                endingStarted = true;
                stopAllSounds();
                // The credits text is whatever the scripts built in textBuilder.
                setMessage(getText(-2), 4, 4);
                dialogVisible = false;
                playSound(22);
                timerStart = 0L;
                break;
            case 97:
                stopAllSounds();
                break;
            case 98:
                result = fadeState;
                break;
            case 99:
                result = (int) lastFrameDuration;
                break;
            default:
                break;
        }
        if ((info & 0x80) != 0) {
            int activeThread = currentIndex;
            currentIndex = callerThread;
            push(result);
            currentIndex = activeThread;
        }
    }


	/**
	 * Path data for object 81, stored as its sprite extras from word 1, which is why command 27
	 * adds one to the start. Triples are x, y and the animation to start on arrival, -1 keeping
	 * the current one.
	 */
	private static short[] getPathTable() {
		// 每三个值为一组，以 0, 0, -1 结尾。
		return new short[]{87, 47, 5, 83, 52, -1, 83, 60, -1, 87, 65, 7, 167, 65, 4, 171, 60, -1, 171, 52, -1, 167, 47,
				6, 127, 56, -1, 0, 0, -1};
	}

	
	/**
	 * Starts fade mode `mode` and remembers nextMode, which updateState starts when this one ends.
	 * Modes 1 and 2 grow or shrink a circle spanning the screen diagonal over 1000 ms, modes 3 and
	 * 4 shrink or grow a grid of black squares over 500 ms, and mode 0 starts no tween.
	 */
	private static void setMode(int mode, int nextMode, int velocity) {
		fadeIdle = false;
		fadeState = mode;
		fadeTarget = nextMode;
		patternSize = 0;
		hudTicks = 0;

		switch (fadeState) {
			case 1:
			case 2:
				// 用牛顿迭代求屏幕对角线长度的整数平方根
				int square = screenWidth * screenWidth + screenHeight * screenHeight;
				int root;
				if (square <= 1) {
					root = 1;
				} else {
					int shift = 1;
					int rest = square - 1;
					if (rest > 65535) {
						shift = 9;
						rest >>= 16;
					}
					if (rest > 255) {
						shift += 4;
						rest >>= 8;
					}
					if (rest > 15) {
						shift += 2;
						rest >>= 4;
					}
					if (rest > 3) {
						shift++;
					}
					int guess = 1 << shift;
					int next = guess + (square >> shift) >> 1;
					while (next < guess) {
						guess = next;
						next = next + square / guess >> 1;
					}
					root = guess;
				}
				// For a 240 × 320 screen the sum is 160000 and the root 400, the circle diameter
				// that covers the whole screen.
				patternPeriod = root;
				startTween(7, 0, patternPeriod, 1000, -1,0,false);
				break;
			case 3:
			case 4:
				patternPeriod = 32;
				startTween(7, (fadeState==3 ? patternPeriod : 0), (fadeState==3 ? 0 : patternPeriod), 500, -1, 0,false);
				break;
		}
	}

	
	/**
	 * Reads one animation record into slot id: keyframe count, speed and loops, draw-order bytes,
	 * frame rows, part flags, subframe counts, then each part's subframe records. A failed read
	 * clears the slot and returns -1; an animation already loaded is kept and its id returned.
	 */
	private static int loadAnim(DataInputStream dataIn, int bankBase, int id) {
		int i = id;
		
		if(animHeaders[i] == null && i >= 0) {
			try {
				byte keyframeCount = dataIn.readByte();
				short speed = dataIn.readShort();
				byte loopCount = dataIn.readByte();
				
				// animFlags holds two halves: keyframeCount draw-order bytes first, the part flags
				// after them.
				byte[] flags = animFlags[i] = new byte[keyframeCount << 1];
				for(int i2 = 0; i2 < keyframeCount; i2++) {
					flags[i2] = dataIn.readByte();
				}
				byte frameCount = dataIn.readByte();
				
				//初始化动画数据
				animHeaders[i] = new short[4]; 
				animHeaders[i][2] = keyframeCount;
				animHeaders[i][1] = loopCount;
				animHeaders[i][0] = speed;
				animHeaders[i][3] = (short)bankBase;
				
				
				animFrameData[i] = new byte[frameCount][];
				for(int f = 0; f < frameCount; f++) {
					animFrameData[i][f] = new byte[keyframeCount];
					for(int j2 = 0; j2 < keyframeCount; j2++) {
						animFrameData[i][f][j2] = dataIn.readByte();
					}
				}
				
				//加载区域数据
				for(int k = 0; k < keyframeCount; k++) {
					flags[k + keyframeCount] = dataIn.readByte();
				}
				
				byte[] subframeCounts = new byte[keyframeCount];
				for(int k = 0; k < keyframeCount; k++) {
					subframeCounts[k] = dataIn.readByte();
				}
				animParts[i] = new short[keyframeCount][];
				
				for(int k = 0; k < keyframeCount; k++) {
					int areaType = (flags[keyframeCount+k]>>1 & 3);
					boolean isPoint = areaType == 1;
					// Subframe record: duration, region, x, y and draw flags; points have no draw
					// flags, and the move bit adds dx and dy.
					int numShorts = isPoint ? 4 : 5;
					boolean hasMove = (flags[keyframeCount+k] & 128) != 0;
					
					if(hasMove) {
						numShorts += 2;
					}
					
					numShorts *= subframeCounts[k];
					animParts[i][k] = new short[numShorts];
					
					for(int j2 = 0; j2 < numShorts; j2++) {
						animParts[i][k][j2] = dataIn.readShort();
					}
				}

			} catch (Exception exception) {
				clearAnim(i);
				i = -1;
			}
		}
		return i;
	}


	private static void clearAnim(int slot) {
		animHeaders[slot] = null;
		animFrameData[slot] = null;
		animFlags[slot] = null;
		animParts[slot] = null;
	}


	/**
	 * Reads a bank's region table (a count byte, then four shorts per region) and stores it with
	 * its image; a negative slot takes the first free bank. The stream is closed in every case.
	 */
	private static int loadAnimBank(int slot, Image image, DataInputStream in) {
		int i = slot;
		if(slot < 0) {
			for(int j = 0; j < bankData.length; j++) {
				if(bankData[j] == null) {
					i = j;
					break;
				}
			}
		}

		if(i >= 0) {
			try {
				int regionCount = in.readByte() & 255;
				int len = regionCount<<2;
				bankData[i] = new short[len];

				for(int j = 0; j < len; j++) {
					bankData[i][j] = in.readShort();
				}

				bankImages[i] = image;
				bankCursor++;
			} catch(Exception exception) {
				bankImages[i] = null;
				bankData[i] = null;
				i = -1;
			}
		}
		// The stream comes fresh from openStream, so it is closed here.
		try {
			in.close();
		} catch (Exception exception) {
		}

		return i;
	}


	/**
	 * Word of a slot's state block, relative to its base: 0 animation, 1 speed, 2 loops left, 3
	 * flags (1 events on, 2 frame events, 4 box moved, 8 restarted, 16 paused), 4 x, 5 y, 6 to 9
	 * bounding box. From base+10 come the draw order, then a (frame, timer) pair and a four-word
	 * box per keyframe.
	 */
	private static int getStateValue(int obj, int index) {
		short state[] = objectData[obj];
		int stateIndex = state[0];

		return state[stateIndex+(index)];
	}


	private static void setStateValue(int obj, int index, int value) {
		short[] state = objectData[obj];
		int stateIndex = state[0];

		state[stateIndex + index] = (short)value;
	}

	
	/**
	 * Replaces a slot's state with animation anim, loading it and its banks on first use, and
	 * keeps the extras and the position. The block is ten words plus seven per keyframe: order,
	 * frame, timer and a four-word box.
	 */
	private static void initState(int obj, int anim) {
		// An animation that fails to load leaves anim at -1, which clears the state below.
		if(anim >= 0 && animHeaders[anim] == null) {
			DataInputStream in = openStream("/anims.bin", anim);
			if((anim = loadAnim(in, animBankBytes[anim], anim)) >= 0) {
				updateBankRefs(anim, true);
			}
			try {
				in.close();
			} catch (Exception exception) {
			}
		}
		
		short state[] = objectData[obj];
		short stateI = 1;
		short x=0, y=0;

		if(state != null) {
			stateI = state[0];
			x = state[stateI+4];
			y = state[stateI+5];
		}
		
		short[] header = null;
		byte[] flags = null;
		short numKeyframes = 0;

		if(anim >= 0) {
			header = animHeaders[anim];
			flags = animFlags[anim];
			numKeyframes = header[2];
		}
		
		short[] oldState = state;
		state = objectData[obj] = new short[stateI+10+(numKeyframes*7)];
		// A first setup has no old state to copy; its base index is 1.
		if(oldState != null) {
			System.arraycopy(oldState, 0, state, 0, stateI);
		}
		state[0] = stateI;
		state[stateI] = (short)anim;

		if(anim < 0) {
			return;
		}
		
		state[stateI+1] = header[0];
		state[stateI+2] = header[1];
		state[stateI+3] |= 4;
		state[stateI+4] = x;
		state[stateI+5] = y;
		
		// Events are enabled, frame events only when the animation has frame rows.
		state[stateI+3] = (short)(1 | (animFrameData[anim].length>0 ? 2 : 0));
		int i = stateI + 10;
		int j;
		
		for(int k = 0; k < numKeyframes; k++) {
			state[i++] = flags[k];
		}
		
		for(j = 0; j < numKeyframes; j++, i++) {
			boolean shown = (flags[numKeyframes+j]&1) == 1;
			// Frame 32767 is the not-started marker; the next advance wraps it to frame 0, and its
			// timer is left at 0 so that happens at once.
			state[i++] = (short)(32767 | (shown ? 32768 : 0));
		}

		for(j = 0; j < numKeyframes; j++, i++) {
			state[i++] = (short)32767;
			state[i++] = (short)32767;
			state[i++] = (short)-32768;
			state[i] = (short)-32768;
		}
		// Bit 8 tells an advanceState loop running further up the call stack that this slot was
		// rebuilt, so it stops using the old array.
		state[stateI+3] |= 8;
		advanceState(obj, 0);
	}

	
	// 将某个精灵直接跳到指定帧
	private static void setFrame(int obj, int frame) {
		short state[] = objectData[obj];
		short si = state[0];
		short anim = state[si];
		byte[] frameRow = null;
		short[][] parts = animParts[anim];
		short numKeyframes = animHeaders[anim][2];
		
		// Frame above 0 takes each keyframe's subframe from animFrameData[anim][frame-1]. Frame -1
		// sets the not-started marker with timer 0, so the next advance restarts at 0. Bit 15 of
		// each frame word is kept.
		if(frame > 0) {
			frameRow = animFrameData[anim][frame-1];
		}
		
		int i = si + 10 + numKeyframes;
		byte[] flags = animFlags[anim];
		
		state[si+3] |= 8;
		for(int k = 0; k < numKeyframes; k++) {
			short subframe = 0;
			int frameSize = 0;
			short[] part = parts[k];
			
			if(frame > 0) {
				subframe = frameRow[k];
				
				boolean isPoint = (flags[numKeyframes+k]>>1 & 3) == 1;
				int numElem = isPoint ? 4 : 5;
				boolean hasMove = (flags[numKeyframes+k] & 128) != 0;
				
				if(hasMove) {
					numElem += 2;
				}
				
				boolean isPlayingForward = state[si+1] >= 0;
				//该帧的长度
				frameSize = (short)(state[si+1] * part[subframe*numElem]);
				
				// A forward animation whose duration product overflows a short is held as long as
				// possible instead of going negative.
				if(isPlayingForward && frameSize < 0) {
					frameSize = 32767;
				}
			} else if(frame == -1) {
				subframe = (short)32767;
				frameSize = 0;
			} else {
				boolean isPlayingForward = state[si+1] >= 0;
				frameSize = (short)(part[0] * state[si+1]);
				
				if(isPlayingForward && frameSize < 0) {
					frameSize = 32767;
				}
			}
			
			state[i] = (short)((state[i] & 32768) + subframe);
			state[i+1] = (short)frameSize;
			
			i = i + 2;
		}
	}

	
	/**
	 * Sets the paused bit; advanceState then leaves the slot alone.
	 */
	private static void pauseState(int obj) {
		short state[] = objectData[obj];
		
		if(state == null || state.length == 0) {
			return;
		}

		state[state[0]+3] |= 16;
	}

	
	/**
	 * Clears the paused bit so the next advanceState moves the slot again.
	 */
	private static void resumeState(int obj) {
		short state[] = objectData[obj];
		
		if(state == null || state.length == 0) {
			return;
		}
		
		state[state[0]+3] &= ~16;
	}


	// 将单个精灵的动画时间向前推进（step 为虚拟时间增量）；必要时触发帧事件。
	private static void advanceState(int obj, int step) {
		short[] state = objectData[obj];
		
		if(state == null || state.length == 0) {
			return;
		}
		
		int stateI = state[0];
		int speed = state[stateI+1]; //speed progress(delta)
		
		//限制虚拟时间步长
		if(step > speed) {
			// Each call moves a keyframe at most one frame; capping the step at the speed keeps
			// one long frame from cutting into the next frame's time.
			step = speed;
		}

		short anim;
		
		if((anim = state[stateI]) < 0) {
			return;
		}
		
		short[] info = animHeaders[anim];
		short[][] animFrames = animParts[anim];
		short numKeyframes = info[2];
		int i = stateI + 10 + numKeyframes;
		boolean moved = false;
		int numFramesElem;
		
		short stateFlags;
		
		if(((stateFlags = state[stateI+3]) & 16) != 0) {
			return;
		}
		
		state[stateI+3] &= ~8;
		byte flags[] = animFlags[anim];
		
		for(int j = 0; j < numKeyframes; j++) {
			// Example: speed 10 and duration 3 give a timer of 30, so at step 10 a frame lasts
			// three calls.
			state[i+1] -= step;
			
			if(state[i+1] > 0) {
				i += 2;
				continue;
			}
			
			boolean isPoint = (flags[numKeyframes+j]>>1 & 3) == 1;
			boolean hasMove = (flags[numKeyframes+j] & 128) != 0;
			
			numFramesElem = isPoint ? 4 : 5;
			if(hasMove) {
				numFramesElem += 2;
			}
			
			moved = true;

			int frame = state[i];
			int shown = (frame & 32768) != 0 ? 1 : 0;
			int absoluteFrame = (frame & 32767) + 1;
			
			if(absoluteFrame == 32768) {
				absoluteFrame = 0;
			} else if (absoluteFrame >= animFrames[j].length/numFramesElem) {
				// At a part's end, the end event fires unless the loops have already run out (-2).
				if(state[stateI+2] != -2 && (stateFlags & 1) != 0) {
					dispatchEvent(obj, anim, -1); //调用该状态的when-finished事件
					if(state != objectData[obj] || (state[stateI+3]&8)!=0) {
						return;
					}
				}
				
				// A positive loop count is used up when the last keyframe wraps; -1 loops forever;
				// anything else ends the animation, marks it -2 and pauses it.
				if(state[stateI+2] > 0 || state[stateI+2] == -1) {
					absoluteFrame = 0;
					if(j == numKeyframes-1 && state[stateI+2] > 0) {
						state[stateI+2] = (short)(state[stateI+2] - 1); //剩余播放次数减一
					}
				} else {
					state[stateI+2] = -2;
					state[stateI+3] |= 16;
					return;
				}
			}
			
			// Keyframe 0 drives the events: event 0 at each restart, and event 1+n when it reaches
			// the frame named by the first byte of frame row n.
			if(j == 0) {
				if(absoluteFrame == 0 && ((stateFlags & 1)!=0)) {
					dispatchEvent(obj, anim, 0);
					if(state != objectData[obj] || (state[stateI+3]&8)!=0) {
						return;
					}
				}
				
				if (absoluteFrame > 0 && ((stateFlags & 2)!=0)) { //状态帧变为
					for(int j2 = animFrameData[anim].length-1; j2 >= 0; j2--) {
						if(absoluteFrame == animFrameData[anim][j2][0]) {
							dispatchEvent(obj, anim, 1+j2);
							if(state != objectData[obj] || (state[stateI+3]&8) != 0) {
								return;
							}
							break;
						}
					}
				}
			}
			
			short[] frameData = animFrames[j];
			int frameOffset = absoluteFrame * numFramesElem;
			int areaNo = stateI + 10 + numKeyframes * 3 + (j << 2);
			int emptyBox = 1;
			
			// 计算新子帧的包围盒（x, y, 宽, 高）。
			if(shown != 0 && !isPoint) {
				int drawFlags = frameData[frameOffset+4];
				int regionIndex = frameData[frameOffset+1];
				if(regionIndex >= 0) {
					emptyBox = 0;
					int bank = info[3]+((drawFlags&112) >> 4);
					short[] region;
					if((region = bankData[bank])==null) {
						region = getAnimBank(bank);
					}

					state[areaNo++] = frameData[frameOffset+2];
					state[areaNo++] = frameData[frameOffset+3];
					state[areaNo++] = region[(regionIndex<<2)+2];
					state[areaNo++] = region[(regionIndex<<2)+3];
				}
			}
			
			// Hidden parts and points get the empty-box marker, as in initState.
			if(emptyBox == 1) {
				state[areaNo++] = 32767;
				state[areaNo++] = 32767;
				state[areaNo++] = -32768;
				state[areaNo] = -32768;
			}

			//移动坐标
			if(hasMove) {
				int mdx = frameData[frameOffset+5];
				int mdy = frameData[frameOffset+6];

				if(mdx != 0 || mdy != 0) {
					state[stateI+4] += mdx;
					state[stateI+5] += mdy;

					if(state != objectData[obj] || (state[stateI+3]&8) != 0) {
						return;
					}
				}
			}

			state[i] = (short)((shown != 0 ? 32768 : 0) + absoluteFrame);
			// Timer = speed × frame duration, added in int. A sum past the short range is
			// clamped: 200 × 200 = 40000 becomes 32767, also when the timer had overshot below 0.
			int timer = state[i+1] + state[stateI+1] * frameData[frameOffset];
			state[i+1] = (short)(timer > 32767 ? 32767 : timer);
			
			i += 2;
		} //当前状态所有子帧遍历
		
		//精灵状态遍历完成后，刷新所有状态帧位置
		if(moved) {
			state[stateI+3] |= 4;
			int left, top, right, bottom;
			right = bottom = -32768;
			left = top = 32767;
			int i2 = stateI + 10 + numKeyframes * 3;
			
			for(int l = 0; l<numKeyframes; l++) {
				int x2 = state[i2++];
				int y2 = state[i2++];
				int width = state[i2++];
				int height = state[i2++];
				
				if(left > x2) {
					left = x2;
				}
				
				if(top > y2) {
					top = y2;
				}
				
				if(right < x2+width) {
					right = x2 + width;
				}
				
				if(bottom < y2+height) {
					bottom = y2 + height;
				}
			}

			//状态帧位置和精灵位置相加
			state[stateI+6] = (short)(state[stateI+4] + left);
			state[stateI+7] = (short)(state[stateI+5] + top);
			state[stateI+8] = (short)(right - left);
			state[stateI+9] = (short)(bottom - top);
			return;
		}
		state[stateI+3] &= ~4;
	}

	
	// 将某个精灵的坐标移动到指定位置；同时偏移整体包围盒坐标。
	private static void setSlotPosition(int obj, int x, int y) {
		short[] state = objectData[obj];
		short stateI = state[0];
		int dx = x - state[stateI+4];
		int dy = y - state[stateI+5];

		state[stateI+4] = (short)x;
		state[stateI+5] = (short)y;
		// The box moves by the same delta, so it stays right without an advance.
		state[stateI+6] += dx;
		state[stateI+7] += dy;
	}

	
	/**
	 * Draws a sprite slot's visible parts in its draw order at its position minus viewX and viewY.
	 * Point parts draw nothing: animation 68 moves the sprite slot in var 83 to the point, and
	 * other animations report it to function 1 with the animation in var 50 and the y in var 51.
	 */
	private static void drawState(Graphics graphics,int obj, boolean onLoadList) {	
		if(objectData == null) {
			return;
		}

		short state[] = objectData[obj];
		short stateIndex = state[0];
		short anim;
		
		if ((anim = state[stateIndex]) < 0) {
			return;
		}

		short[] info = animHeaders[anim];
		short[][] animFrames = animParts[anim];
		short numKeyframes = info[2];
		int x = state[stateIndex+4] - viewX; // 相对视图的坐标 x
		int y = state[stateIndex+5] - viewY; // and y
		byte[] flags = animFlags[anim];
		short keyframeId;

		for(int j = 0; j < numKeyframes; j++) {
			keyframeId = state[stateIndex+10+j];
			
			short subframe;
			
			if(((subframe = state[stateIndex+10+numKeyframes+(keyframeId << 1)])&32768) == 0) {
				continue;
			}
			
			subframe = (short)(subframe&32767);
			// The not-started marker stops drawing of the whole slot.
			if(subframe == 32767) {
				return;
			}
			
			boolean isPoint = (flags[numKeyframes+keyframeId]>>1 & 3) == 1;
			boolean hasMove = (flags[numKeyframes+keyframeId]&128) != 0;
			
			
			int recordSize = 5;
			if(isPoint) {
				recordSize = 4;
			}
			
			if(hasMove) {
				recordSize += 2;
			}
			
			short[] frameData = animFrames[keyframeId];
			short bankOffset;
			
			int frameOffset = subframe * recordSize;
			if(isPoint) {
				if(frameData[frameOffset+1] > 0) {
					short areaX = frameData[frameOffset+2];
					short areaY = frameData[frameOffset+3];
					int x2 = x + areaX;
					int y2 = y + areaY + clipOffsetY;

					switch(anim) {
						case 68:
							setSlotPosition(readVariable(83), x2+viewX, y2+viewY-clipOffsetY);
							break;
						default:
							writeVariable(50, anim, true);
							writeVariable(51, y2-clipOffsetY, true);
							startThread(1, true, -1, true);
							break;
					}
				}
				continue;
			}
			
			int drawFlags = frameData[frameOffset+4];
			if(frameData[frameOffset+1] < 0) { // 图块编号为负时不绘制
				continue;
			}
			
			//区域编号
			bankOffset = (short)((drawFlags&112) >> 4);
			int bank = bankOffset + info[3];
			int transBits = drawFlags&15; //翻转
			short[] dat = bankData[bank];
			short dx = frameData[frameOffset+2];
			short dy = frameData[frameOffset+3];
			short sx = dat[frameData[frameOffset+1]<<2];
			short sy = dat[(frameData[frameOffset+1]<<2)+1];
			short width = dat[(frameData[frameOffset+1]<<2)+2];
			short height = dat[(frameData[frameOffset+1]<<2)+3];
			Image sprites = bankImages[bank];
			// Bits 0 and 1 mirror horizontally and vertically, bits 2 and 3 rotate in quarter
			// turns; both mirrors together equal a half turn.
			int trans = Sprite.TRANS_NONE;
			boolean flipH = (transBits&1) != 0;
			boolean flipV = (transBits&2) != 0;
			
			switch(transBits >> 2) {
				case 1:
					trans = Sprite.TRANS_ROT90;
					break;
				case 2:
					trans = Sprite.TRANS_ROT180;
					break;
				case 3:
					trans = Sprite.TRANS_ROT270;
					break;
				default:
					if(flipH && !flipV) {
						trans = Sprite.TRANS_MIRROR;
						break;
					}
					
					if(!flipH && flipV) {
						trans = Sprite.TRANS_MIRROR_ROT180;
						break;
					}
					
					if(flipH && flipV) {
						trans = Sprite.TRANS_ROT180;
						break;
					}
					break;
			}
			
			// A part whose region throws while drawing is skipped.
			try {
				graphics.drawRegion(sprites, sx, sy, width, height, trans, x+dx, y+dy+clipOffsetY, Graphics.TOP|Graphics.LEFT);
			} catch (Exception exception) {
				
			}
		}
	}


	/**
	 * An index of 0 or more reads one entry of a pack; a negative index reads the whole file.
	 */
	private static byte[] loadBytes(String resource, int index) {
		if (index >= 0) {
			return loadResource(resource, index);
		}

		return readResource(resource);
	}

	
	/**
	 * Reads a whole resource byte by byte; a missing or unreadable file gives what was read so
	 * far, an empty array if nothing.
	 */
	private static final byte[] readResource(String filename) {
		setBusyOverlay(0);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		try {
			InputStream input = midlet.getClass().getResourceAsStream(filename);
			int b;
			
			while ((b = input.read()) != -1) {
				buffer.write(b);
			}
			
			input.close();
		} catch (Exception exception) {
			
		}

		setBusyOverlay(-1);
		return buffer.toByteArray();
	}

	
	/**
	 * Returns a stream at entry index of a pack, or at the start of the whole file for a negative
	 * index. The open pack's state is set aside and put back, so the pack stays as it was; an
	 * empty entry returns null.
	 */
	private static DataInputStream openStream(String filename, int index) {
		DataInputStream in = null;

		setBusyOverlay(0);
		setBusyOverlay(-1);
		
		if (index >= 0) {
			DataInputStream backupStream;
			String backupName;
			int backupPos;
			int[] backupTable;

			backupStream = resourceStream;
			backupName = resourceName;
			backupPos = resourcePosition;
			backupTable = resourceOffsets;
			resourceStream = null;
			resourceName = null;
			resourceOffsets = null;
			int startPos;
			openResource(filename);
			if((startPos = resourceOffsets[index]) == resourceOffsets[index+1]) {
				try {
					resourceStream.close();
				} catch (Exception exception) {
				}
				resourceStream = backupStream;
				resourceName = backupName;
				resourcePosition = backupPos;
				resourceOffsets = backupTable;
				return null;
			}
			try {
				// The skip counts from resourcePosition, the cursor openResource left. A skip may
				// move less than asked, so the bytes are read; a short entry leaves in null.
				resourceStream.readFully(new byte[startPos-resourcePosition]);
				in = resourceStream;
			} catch (Exception exception2) {
				
			}
			resourceStream = backupStream;
			resourceName = backupName;
			resourcePosition = backupPos;
			resourceOffsets = backupTable;
			return in;
		}

		return in = new DataInputStream(midlet.getClass().getResourceAsStream(filename));
	}


	/**
	 * Decodes an image from a pack entry or a whole file; empty or missing data gives null.
	 */
	private static Image loadImage(String resource, int index, int extra1, int extra2) {
		byte[] loaded = loadBytes(resource, index);
		Image result = null;

		if (loaded != null && loaded.length != 0) {
			result = Image.createImage(loaded, 0, loaded.length);
		}

		return result;
	}


	/**
	 * Reads one, two or four bytes, the first two as unsigned; other sizes read nothing and give
	 * 0.
	 */
	private static int readUnsigned(DataInputStream stream, int numBytes) throws IOException {
		switch (numBytes) {
			case 1:
				return stream.readByte() & 255;
			case 2:
				return stream.readShort() & '\uffff';
			case 4:
				return stream.readInt();
			default:
				return 0;
		}
	}


	/**
	 * 从流中读取带两字节长度的字节数组。
	 * @return 读取的数据，出错时为null
	 */
	private static Object readByteArray(DataInputStream stream, int kind, int index) {
		try {
			int length = readUnsigned(stream, 2);
			byte[] data = new byte[length];
			for (int i = 0; i < length; i++) {
				data[i] = (byte) readUnsigned(stream, 1);
			}
			return data;
		} catch (Exception e) {
			return null;
		}
	}


	/**
	 * 打开资源包并读取偏移表。名称为null时关闭资源包。
	 */
	private static void openResource(String name) {
		if (name == null) {
			closeResource();
			return;
		}
		if (name.equals(resourceName)) {
			return;
		}
		try {
			if (resourceStream != null) {
				resourceStream.close();
			}
			resourceName = name;
			resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream(name));
			// Header: three skipped bytes, then offsets as ints. The first offset, where the data
			// starts, also fixes the table size at offset / 4 entries.
			resourceStream.skip(3L);
			resourcePosition = resourceStream.readInt();
			resourceOffsets = new int[resourcePosition >> 2];
			resourceOffsets[0] = resourcePosition;
			for (int i = 1; i < resourceOffsets.length; i++) {
				resourceOffsets[i] = resourceStream.readInt();
			}
			return;
		} catch (Exception e) {
			return;
		}
	}


	/**
	 * 关闭资源包。
	 */
	private static void closeResource() {
		try {
			if (resourceStream != null) {
				resourceStream.close();
			}
			resourceStream = null;
			resourceOffsets = null;
			resourceName = null;
			resourcePosition = -1;
			return;
		} catch (Exception e) {
			return;
		}
	}


	/**
	 * 读取资源包中的一个条目，之后恢复原先打开的资源包。
	 */
	private static byte[] loadResource(String name, int index) {
		setBusyOverlay(0);
		byte[] data = null;
		try {
			boolean reopened = false;
			String previousName = resourceName;
			// A different pack is opened for this read and the previous one reopened after it,
			// since only one pack stream is kept.
			if (resourceStream == null || resourcePosition == -1 || !name.equals(previousName)) {
				openResource(name);
				reopened = true;
			}
			int start = resourceOffsets[index];
			int end = resourceOffsets[index + 1];
			// 流只能向前读，需要时重新打开
			if (start < resourcePosition) {
				resourceName = null;
				openResource(name);
			}
			// The skip distance is relative to the tracked position, so resourcePosition must
			// always match the real stream position. A skip may move less than asked, so the
			// bytes are read.
			resourceStream.readFully(new byte[start - resourcePosition]);
			data = new byte[end - start];
			resourceStream.readFully(data);
			resourcePosition = end;
			if (reopened) {
				closeResource();
				if (previousName != null) {
					openResource(previousName);
				}
			}
		} catch (Exception e) {}
		System.gc();
		setBusyOverlay(-1);
		return data;
	}


	/**
	 * 初始化菜单数据。
	 * @param style 菜单样式
	 */
	private static void initMenu(int style) {
		// Style 1 is treated as style 0.
		setBusyOverlay(3);
		setBusyOverlay(-1);
		menuLabels = new char[26][];
		menuIds = new short[26];
		menuTypes = new byte[26];
		menuValues = new short[26];
		menuRanges = new int[26];
		menuTargets = new int[26];
		menuTitleId = -1;
		menuDisabled = new boolean[26];
		menuCursor = -1;
		menuCount = 0;
		menuStyle = style;
		if (style == 1) {
			menuStyle = 0;
		}
		clearMenuOnExit = true;
	}


	/**
	 * 添加一个菜单项。
	 * @param id 菜单项编号
	 * @param label 菜单项文本
	 * @param current 是否设为当前项
	 */
	private static void addMenuItem(int id, char[] label, boolean current) {
		// Adds a plain item (type 0 from the fresh arrays) with no target.
		menuIds[menuCount] = (short) id;
		menuTargets[menuCount] = -1;
		menuLabels[menuCount] = label;
		if (current) {
			menuCursor = menuCount;
		}
		menuCount++;
	}


	/**
	 * 运行菜单直到选择结束。
	 * @param defaultId 默认项的编号
	 * @return 所选菜单项的编号，没有菜单项时为-1
	 */
	private static int runMenu(int defaultId) {
		defaultChosen = false;
		loadMenuImages();
		int defaultIndex = -1;
		// Scanning down leaves the lowest index that holds the default id.
		for (int i = menuCount - 1; i >= 0; i--) {
			if (menuIds[i] == defaultId) {
				defaultIndex = i;
			}
		}
		if (menuCount <= 0) {
			return -1;
		}
		menuItemTotal = menuCount;
		// Without a preset cursor the first enabled item is selected, else item 0.
		if (menuCursor < 0) {
			for (int i = 0; i < menuCount; i++) {
				if (!menuDisabled[i]) {
					menuCursor = i;
					break;
				}
			}
			if (menuCursor < 0) {
				menuCursor = 0;
			}
		}
		startThreadWithArg(menuTitleId, menuIds[menuCursor]);
		menuScroll = 0;
		menuDone = false;
		menuResult = -1;
		resetKeys();
		// The menu runs as screen 2 in dialog mode 0, and the old screen is put back at the end.
		savedState = swapScreenState(2, 0);
		int frameTime = 30;
		while (!menuDone) {
			updateState();
			int previousCursor = menuCursor;
			boolean consumeKeys = true;
			int savedLastAction = gameActionCode;
			int savedCurrentAction = currentAction;
			if (currentAction != 0 || gameActionCode != 0) {
				// A confirm box (style 3) uses up and down to page its text instead of moving the
				// cursor.
				if (menuStyle == 3) {
					// 上下键翻页
					if (currentAction == 1 || currentAction == 3) {
						textPosition = 0;
						boolean forward = true;
						if (currentAction == 1) {
							forward = false;
						}
						resetKeys();
						if (forward) {
							if (!isLayoutComplete(textLayout)) {
								layoutNextPage(messageText, textLayout);
							}
						} else {
							layoutLines(messageText, textLayout);
						}
					}
				} else {
					switch (currentAction) {
						case 1:
							// The view scrolls with the cursor: moving up from the top wraps to
							// the last page, moving down past the end wraps to the first.
							if (menuCursor == menuScroll) {
								if (menuCursor == 0) {
									menuScroll = menuCount - menuVisibleRows;
									break;
								}
								menuScroll--;
							}
							break;
						case 3:
							if (menuCursor + 2 > menuScroll + menuVisibleRows) {
								if (menuCursor + 2 > menuCount) {
									menuScroll = 0;
									break;
								}
								menuScroll++;
							}
							break;
						default:
							break;
					}
				}
			}
			switch (currentAction) {
				case 1:
					if (menuStyle != 3 && --menuCursor < 0) {
						menuCursor = menuCount - 1;
					}
					break;
				case 2:
				case 4:
					// Left and right change a slider by 10 at most every 50 ms, clamped to its
					// range. While the key is still down it is not consumed, so holding it keeps
					// adjusting.
					if (menuStyle != 3 && (menuTypes[menuCursor] == 2 || menuTypes[menuCursor] == 3) && !menuDisabled[menuCursor]) {
						consumeKeys = false;
						if (gameActionCode != currentAction) {
							consumeKeys = true;
						}
						int value = menuValues[menuCursor];
						int maxValue = menuRanges[menuCursor] >> 16;
						short minValue = (short) menuRanges[menuCursor];
						if (!consumeKeys || freshKeyPress) {
							freshKeyPress = false;
							int delta = 0;
							if (System.currentTimeMillis() - lastAdjustTime > 50 && (menuTypes[menuCursor] == 2 || menuTypes[menuCursor] == 3)) {
								lastAdjustTime = System.currentTimeMillis();
								delta = 10;
							}
							if (currentAction == 4 && value > minValue && (value -= delta) < minValue) {
								value = minValue;
							}
							if (currentAction == 2 && value < maxValue && (value += delta) > maxValue) {
								value = maxValue;
							}
							menuValues[menuCursor] = (short) value;
						}
						if (menuTargets[menuCursor] >= 0) {
							writeVariable(menuTargets[menuCursor], value, true);
						}
					}
					break;
				case 3:
					if (menuStyle != 3 && ++menuCursor >= menuCount) {
						menuCursor = 0;
					}
					break;
				case 9:
				case 10:
					{
						byte type = menuTypes[menuCursor];
						// Confirming a slider does nothing; a switch toggles its value and flag,
						// and other items end the menu with their id.
						if (type != 2 && type != 3) {
							if (menuStyle == 3) {
								if (!menuDisabled[0]) {
									menuResult = menuIds[0];
									menuDone = true;
								}
							} else {
								switch (menuTypes[menuCursor]) {
									case 0:
									case 2:
									case 3:
									case 4:
										if (!menuDisabled[menuCursor]) {
											menuResult = menuIds[menuCursor];
											menuDone = true;
										}
										break;
									case 1:
										if (!menuDisabled[menuCursor]) {
											menuValues[menuCursor] = (short) (1 - menuValues[menuCursor]);
											playClick();
											if (menuTargets[menuCursor] >= 0) {
												setFlag(menuTargets[menuCursor], menuValues[menuCursor] == 1, true);
											}
										}
										break;
									default:
										break;
								}
							}
							if (menuDone) {
								playClick();
							}
						}
						break;
					}
				case 11:
				case 14:
					// Cancel (right soft key or action 14) picks the default item when the menu
					// has one.
					if (defaultIndex >= 0) {
						menuResult = menuIds[defaultIndex];
						menuDone = true;
						menuCursor = defaultIndex;
						playClick();
						menuDone = true;
					}
					break;
				default:
					break;
			}
			if (consumeKeys) {
				resetKeys();
			} else {
				gameActionCode = savedLastAction;
				currentAction = savedCurrentAction;
			}
			checkTrigger();
			if (previousCursor != menuCursor) {
				startThreadWithArg(menuTitleId, menuIds[menuCursor]);
			}
			// 同步菜单项与关联的标志或变量
			for (int i = 0; i < menuCount; i++) {
				if (menuTargets[i] >= 0) {
					if (menuTypes[i] == 1) {
						menuValues[i] = (short) (isFlagSet(menuTargets[i]) ? 1 : 0);
					} else {
						menuValues[i] = readVariable(menuTargets[i]);
					}
				}
			}
			updateMenu(frameTime);
			if (!menuDone && messageText != null) {
				advanceText(frameTime, 0);
			}
			paintFrame();
			frameTime = waitFrame();
		}
		swapScreenState(savedState, -1);
		menuLabels = null;
		menuTypes = null;
		menuRanges = null;
		menuTargets = null;
		setMessage((char[]) null, -1, -1);
		menuDisabled = null;
		if (defaultIndex >= 0) {
			defaultChosen = menuResult == menuIds[defaultIndex];
		}
		if (clearMenuOnExit) {
			menuIds = null;
			menuValues = null;
			menuCount = 0;
		}
		updateState();
		return menuResult;
	}


	/**
	 * 显示带两个选项的确认对话框。
	 * @return 所选项的编号
	 */
	private static int showConfirm(char[] text, char[][] options) {
		// The prompt is shown as mode-1 text; the options have ids 0 and 1, and 1 is the default,
		// so cancel answers 1.
		initMenu(3);
		setMessage(text, 1, 3);
		addMenuItem(0, getText(firstOptionTextId), true);
		addMenuItem(1, getText(secondOptionTextId), false);
		return runMenu(1);
	}


	/**
	 * 显示消息文本直到结束。
	 */
	private static void showMessage(int textId, int kind, int style) {
		char[] text = getText(textId);
		int textStart = -2;
		setMessage(text, 2, style);
		dialogTextPos = textStart;
		if (textStart == -1) {
			dialogTextPos = textPosition;
		}
		// A key held on entry survives resetKeys, so it keeps acting while the message shows.
		boolean keepHeld = currentAction == heldAction;
		resetKeys();
		if (keepHeld) {
			currentAction = heldAction;
		}
		// The message runs as screen 2 in dialog mode 1, which keeps the scene's animations
		// running through updateMenu.
		savedState = swapScreenState(2, 1);
		dialogState = 1;
		dialogStartTime = System.currentTimeMillis();
		menuDone = false;
		defaultChosen = false;
		int frameTime = 30;
		while (!menuDone) {
			updateState();
			advanceText(textStart, 2);
			updateMenu(frameTime);
			checkTrigger();
			paintFrame();
			frameTime = waitFrame();
		}
		checkTrigger();
		swapScreenState(savedState, -1);
		savedState = -1;
		setMessage((char[]) null, -1, -1);
		updateState();
		boolean stillHeld = currentAction == heldAction;
		resetKeys();
		if (stillHeld) {
			currentAction = heldAction;
		}
	}


	/**
	 * 等待到下一帧。
	 * @return 本帧经过的时间
	 */
	private static int waitFrame() {
		// Sleeps out the rest of a 30 ms frame plus the carried debt, at least 1 ms. Example: a
		// frame that used 12 ms with no debt sleeps 18 ms; oversleeping by 5 leaves -5 as debt for
		// the next frame.
		long start = System.currentTimeMillis();
		int delay;
		if ((delay = (int) (30L - start + frameStartTime + frameDebt)) > 0) {
			sleepAndMeasure(delay);
		} else {
			sleepAndMeasure(1);
		}
		long now;
		int elapsed = (int) ((now = System.currentTimeMillis()) - frameStartTime);
		if ((frameDebt = (int) (delay - (now - start))) > 1000) {
			frameDebt = 1000;
		}
		return advanceFrameTimer(elapsed);
	}


	/**
	 * 关闭记录存储，直到它不再打开。
	 */
	private static void closeRecordStore(RecordStore store) {
		// A store opened several times needs as many closes, so it is closed until the record
		// store reports it not open.
		if (store == null) {
			return;
		}
		boolean closed = false;
		while (!closed) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreNotOpenException e) {
				closed = true;
			} catch (Exception e) {}
		}
	}


	/**
	 * 读取记录存储中的最后一条记录。
	 */
	private static byte[] readRecord(String name) {
		// Reads the last record of the store, found by the next record id less one; any failure
		// gives null.
		try {
			return (recordStore = RecordStore.openRecordStore(name, false)).getRecord(recordStore.getNextRecordID() - 1);
		} catch (Exception e) {
			return null;
		}
	}


	private static DataInputStream openRecordInput(String name) {
		byte[] data;
		if ((data = readRecord(name)) == null) {
			return null;
		}
		return new DataInputStream(new ByteArrayInputStream(data));
	}


	/**
	 * 打开记录存储并返回写入用的流，写完后调用 commitRecord。
	 */
	private static DataOutputStream openRecordOutput(String name, boolean overwrite) {
		try {
			// The store keeps its record until commitRecord replaces it, so a failed save leaves
			// the old one.
			recordStore = RecordStore.openRecordStore(name, true);
			saveBuffer = new ByteArrayOutputStream();
			return new DataOutputStream(saveBuffer);
		} catch (Exception e) {
			return null;
		}
	}


	/**
	 * 把写入的数据保存为一条记录并关闭记录存储。
	 */
	private static void commitRecord() throws Exception {
		// An empty buffer adds no record, but the store is still closed. The record is replaced
		// in place, so the store holds exactly one, and a failed write is thrown to the caller.
		try {
			if (saveBuffer.size() > 0) {
				byte[] data = saveBuffer.toByteArray();
				if (recordStore.getNumRecords() > 0) {
					recordStore.setRecord(recordStore.getNextRecordID() - 1, data, 0, data.length);
				} else {
					recordStore.addRecord(data, 0, data.length);
				}
				saveBuffer.reset();
			}
		} finally {
			saveBuffer = null;
			closeRecordStore(recordStore);
		}
	}


	/**
	 * True when the store exists and its last record can be read; the store is closed either way.
	 */
	private static boolean hasRecord(String name) {
		boolean found = false;
		RecordStore store = null;
		try {
			(store = RecordStore.openRecordStore(name, false)).getRecord(store.getNextRecordID() - 1);
			closeRecordStore(store);
			found = true;
		} catch (Exception e) {
			closeRecordStore(store);
		}
		return found;
	}


	/**
	 * 压入当前脚本的栈。
	 */
	private static void push(int value) {
		threadStacks[currentIndex][++stackPointers[currentIndex]] = (short) value;
		if (stackPointers[currentIndex] > maxStackDepth) {
			maxStackDepth = stackPointers[currentIndex];
		}
	}


	private static boolean popBoolean() {
		int value;
		if ((value = threadStacks[currentIndex][stackPointers[currentIndex]--] & 0xffff) != 0) {
			return true;
		}
		return false;
	}


	private static void pushBoolean(boolean value) {
		push(value ? 65535 : 0);
	}


	/**
	 * 压入返回地址和帧指针，开始新的栈帧。
	 * @param noReturn 为true时返回地址为-1
	 */
	private static void pushFrame(boolean noReturn) {
		// Pushes the return pc as high then low half, then the old frame pointer; the new frame's
		// locals start above them. A fresh or preempting start pushes -1, so its return sets the
		// pc to -1 and ends the thread.
		int returnAddress;
		push((returnAddress = noReturn ? -1 : scriptPc[currentIndex]) >> 16);
		push(returnAddress & 0xffff);
		push(framePointers[currentIndex]);
		framePointers[currentIndex] = stackPointers[currentIndex] + 1;
	}


	private static byte nextCodeByte() {
		return scriptCode[scriptPc[currentIndex]++];
	}


	private static void jump(int address) {
		scriptPc[currentIndex] = address;
	}


	/**
	 * 重置所有脚本的状态。
	 * @param resetVariables 是否同时重置变量
	 */
	private static void resetScripts(boolean resetVariables, boolean keepState) {
		// Clears all 16 threads and their event tables; variables, flags and listener tables are
		// cleared only when asked or when they do not exist yet.
		scriptCode = new byte[0];
		scriptLength = Integer.MAX_VALUE;
		for (int i = 0; i < 16; i++) {
			threadStacks[i] = new short[64];
			scriptPc[i] = stackPointers[i] = -1;
			callStackTops[i] = -1;
			framePointers[i] = 0;
		}
		eventStackTops = new byte[16][30];
		eventTable = new short[16][30];
		eventCounts = new byte[16];
		threadFunctions = new int[16];
		savedEventCounts = new byte[16][5];
		currentIndex = 0;
		if (resetVariables || globalVars == null || flagBits == null) {
			globalVars = new short[256];
			flagBits = new byte[256];
			variableLists = new short[3][];
			for (int i = 0; i < 3; i++) {
				variableLists[i] = new short[0];
			}
			callTargets = new short[5];
			for (int i = 4; i >= 0; i--) {
				callTargets[i] = -1;
			}
			callTargetIndex = 0;
		}
	}


    // Run ready script threads until each one yields or ends.
    private static void runThreads(int onlyThread, int forceRun) {
        // onlyThread 0 or more runs just that thread; forceRun is the elapsed time that timed
        // waits count down.
        int firstThread = 0;
        int lastThread = 15;
        if (onlyThread >= 0) {
            lastThread = onlyThread;
            firstThread = onlyThread;
        }
        nestingDepth++;
        for (int i = firstThread; i <= lastThread; i++) {
            currentIndex = i;
            short flags;
            if (((flags = threadFlags[i]) & 1) != 0) {
                // A runnable thread (bit 1) continues at once; a waiting one checks its wait and
                // becomes runnable when the wait is over.
                if ((flags & 2) == 0) {
                    // Bits 2..4 hold the wait mode: 0 idle, 1 timed wait, others wait elsewhere.
                    boolean ready;
                    switch ((flags & 0x1C) >> 2) {
                        case 0:
                            continue;
                        case 1:
                            threadWaits[i] -= forceRun;
                            ready = threadWaits[i] <= 0;
                            break;
                        default:
                            ready = false;
                            break;
                    }
                    if (!ready) {
                        continue;
                    }
                    threadFlags[i] &= ~0x1C;
                    threadFlags[i] |= 0x2;
                }
                // The loop stops when yieldRequested is set or the pc leaves 0..scriptLength-1.
                yieldRequested = false;
                while (!yieldRequested && scriptPc[i] < scriptLength && scriptPc[i] >= 0) {
                    int op = scriptCode[scriptPc[currentIndex]++] & 0xFF;
                    int wide = 0;
                    switch (op) {
                        case 0: {
                            // Binary operators pop the right operand and replace the left one in
                            // place, with short wraparound.
                            short r = threadStacks[currentIndex][stackPointers[currentIndex]--];
                            threadStacks[i][stackPointers[i]] += r;
                            continue;
                        }
                        case 1: {
                            short r = threadStacks[currentIndex][stackPointers[currentIndex]--];
                            threadStacks[i][stackPointers[i]] -= r;
                            continue;
                        }
                        case 2: {
                            short r = threadStacks[currentIndex][stackPointers[currentIndex]--];
                            threadStacks[i][stackPointers[i]] &= r;
                            continue;
                        }
                        case 3: {
                            short r = threadStacks[currentIndex][stackPointers[currentIndex]--];
                            threadStacks[i][stackPointers[i]] |= r;
                            continue;
                        }
                        case 4: {
                            short r = threadStacks[currentIndex][stackPointers[currentIndex]--];
                            threadStacks[i][stackPointers[i]] ^= r;
                            continue;
                        }
                        case 5:
                            threadStacks[i][stackPointers[i]] = (short) (~threadStacks[i][stackPointers[i]]);
                            continue;
                        case 6: {
                            short r = threadStacks[currentIndex][stackPointers[currentIndex]--];
                            // Comparisons leave 65535 for true and 0 for false.
                            threadStacks[i][stackPointers[i]] =
                                    (short) (threadStacks[i][stackPointers[i]] == r ? 65535 : 0);
                            continue;
                        }
                        case 7: {
                            short r = threadStacks[currentIndex][stackPointers[currentIndex]--];
                            threadStacks[i][stackPointers[i]] =
                                    (short) (threadStacks[i][stackPointers[i]] >= r ? 65535 : 0);
                            continue;
                        }
                        case 8: {
                            short r = threadStacks[currentIndex][stackPointers[currentIndex]--];
                            threadStacks[i][stackPointers[i]] =
                                    (short) (threadStacks[i][stackPointers[i]] > r ? 65535 : 0);
                            continue;
                        }
                        case 9: {
                            short r = threadStacks[currentIndex][stackPointers[currentIndex]--];
                            threadStacks[i][stackPointers[i]] =
                                    (short) (threadStacks[i][stackPointers[i]] <= r ? 65535 : 0);
                            continue;
                        }
                        case 10: {
                            short r = threadStacks[currentIndex][stackPointers[currentIndex]--];
                            threadStacks[i][stackPointers[i]] =
                                    (short) (threadStacks[i][stackPointers[i]] < r ? 65535 : 0);
                            continue;
                        }
                        case 11:
                            // Relative jump, handled after the switch.
                            break;
                        case 12:
                            wide = 1;
                            break;
                        case 14:
                            wide = 1;
                            // fall through
                        case 13: {
                            // Call: save the current frame, then jump.
                            int callOffset = wide != 0 ? (nextCodeByte() & 255) + ((nextCodeByte() & 255) << 8) + ((nextCodeByte() & 255) << 16) + ((nextCodeByte() & 255) << 24) : scriptCode[scriptPc[currentIndex]++];
                            pushFrame(false);
                            jump(callOffset + scriptPc[i]);
                            continue;
                        }
                        case 15:
                        case 39: {
                            // Return: pops an optional result, the frame pointer and the return address.
                            boolean hasResult = framePointers[i] - 1 < stackPointers[i];
                            short result = 0;
                            if (hasResult) {
                                result = threadStacks[currentIndex][stackPointers[currentIndex]--];
                            }
                            byte n = 0;
                            if (op == 39) {
                                n = scriptCode[scriptPc[currentIndex]++];
                            }
                            framePointers[i] = threadStacks[currentIndex][stackPointers[currentIndex]--];
                            jump((threadStacks[currentIndex][stackPointers[currentIndex]--] & 65535) + ((threadStacks[currentIndex][stackPointers[currentIndex]--] & 65535) << 16));
                            stackPointers[i] -= n;
                            if (hasResult) {
                                push(result);
                            }
                            continue;
                        }
                        case 31:
                            wide = 1;
                            // fall through
                        case 16: {
                            int branchOffset = wide != 0 ? (nextCodeByte() & 255) + ((nextCodeByte() & 255) << 8) + ((nextCodeByte() & 255) << 16) + ((nextCodeByte() & 255) << 24) : scriptCode[scriptPc[currentIndex]++];
                            // Opcode 16 jumps when the popped value is nonzero, 17 when it is
                            // zero; 31 and 32 are their wide forms.
                            if (threadStacks[currentIndex][stackPointers[currentIndex]--] != 0) {
                                jump(scriptPc[i] + branchOffset);
                            }
                            continue;
                        }
                        case 32:
                            wide = 1;
                            // fall through
                        case 17: {
                            int jmp = wide != 0 ? (nextCodeByte() & 255) + ((nextCodeByte() & 255) << 8) + ((nextCodeByte() & 255) << 16) + ((nextCodeByte() & 255) << 24) : scriptCode[scriptPc[currentIndex]++];
                            if (threadStacks[currentIndex][stackPointers[currentIndex]--] == 0) {
                                jump(scriptPc[i] + jmp);
                            }
                            continue;
                        }
                        case 19:
                            // Immediates are little-endian; opcode 19 pushes a 16-bit value and 35
                            // a signed byte.
                            push((short) ((nextCodeByte() & 255) + ((nextCodeByte() & 255) << 8)));
                            continue;
                        case 20:
                            pushBoolean(isFlagSet((short) ((nextCodeByte() & 255) + ((nextCodeByte() & 255) << 8))));
                            continue;
                        case 21:
                            push(readVariable(scriptCode[scriptPc[currentIndex]++] & 0xFF));
                            continue;
                        case 22:
                            setFlag((short) ((nextCodeByte() & 255) + ((nextCodeByte() & 255) << 8)), popBoolean(), true);
                            continue;
                        case 23:
                            writeVariable(scriptCode[scriptPc[currentIndex]++] & 0xFF, threadStacks[currentIndex][stackPointers[currentIndex]--], true);
                            continue;
                        case 24:
                            executeCommand(scriptCode[scriptPc[currentIndex]++]);
                            continue;
                        case 25: {
                            // Opcode 25 skips two bytes and jumps by the next 16-bit offset,
                            // relative to the end of its four operand bytes.
                            int offs = scriptPc[i] + 4;
                            scriptPc[currentIndex]++;
                            scriptPc[currentIndex]++;
                            jump(offs + (short) ((nextCodeByte() & 255) + ((nextCodeByte() & 255) << 8)));
                            continue;
                        }
                        case 27: {
                            boolean right = popBoolean();
                            boolean left = popBoolean();
                            pushBoolean(left && right);
                            continue;
                        }
                        case 28: {
                            boolean right = popBoolean();
                            boolean left = popBoolean();
                            pushBoolean(left || right);
                            continue;
                        }
                        case 29: {
                            boolean right = popBoolean();
                            boolean left = popBoolean();
                            pushBoolean((left && !right) || (!left && right));
                            continue;
                        }
                        case 30:
                            threadStacks[i][stackPointers[i]] = (short) (threadStacks[i][stackPointers[i]] != 0 ? 0 : 65535);
                            continue;
                        case 33: {
                            short r = threadStacks[currentIndex][stackPointers[currentIndex]--];
                            threadStacks[i][stackPointers[i]] *= r;
                            continue;
                        }
                        case 34: {
                            short r = threadStacks[currentIndex][stackPointers[currentIndex]--];
                            threadStacks[i][stackPointers[i]] /= r;
                            continue;
                        }
                        case 35:
                            push(scriptCode[scriptPc[currentIndex]++]);
                            continue;
                        case 36:
                            // Opcodes 36 and 37 read and write locals relative to the frame
                            // pointer; 38 reserves or drops stack slots.
                            push(threadStacks[i][framePointers[i] + scriptCode[scriptPc[currentIndex]++]]);
                            continue;
                        case 37:
                            threadStacks[i][framePointers[i] + scriptCode[scriptPc[currentIndex]++]] = threadStacks[currentIndex][stackPointers[currentIndex]--];
                            continue;
                        case 38:
                            stackPointers[i] += scriptCode[scriptPc[currentIndex]++];
                            continue;
                        case 40:
                            // Writing local 15 later pops this frame through restoreThread,
                            // resuming at the recorded target with the saved stack and frame
                            // pointers.
                            savedEventCounts[i][callStackTops[i] / 3] = eventCounts[i];
                            // scriptPc[i] is read before the four offset bytes, so the added 4
                            // makes the target relative to the end of the operand. With one frame
                            // on the stack callStackTops is 2: the handler count goes to
                            // savedEventCounts[0], and the new frame fills 3..5.
                            callStacks[i][++callStackTops[i]] = scriptPc[i]
                                    + ((nextCodeByte() & 255)
                                    + ((nextCodeByte() & 255) << 8)
                                    + ((nextCodeByte() & 255) << 16)
                                    + ((nextCodeByte() & 255) << 24))
                                    + 4;
                            callStacks[i][++callStackTops[i]] = stackPointers[i];
                            callStacks[i][++callStackTops[i]] = framePointers[i];
                            continue;
                        case 41:
                            // Drops the frame pushed by op 40 without jumping to it; savedEventCounts is
                            // not read back.
                            callStackTops[i] -= 3;
                            continue;
                        case 42:
                            push(0);
                            continue;
                        case 43:
                            push(threadStacks[i][stackPointers[i]]);
                            continue;
                        case 45:
                            // fall through
                        case 47:
                            // fall through
                        case 49:
                            // fall through
                        case 51:
                            // fall through
                        case 53:
                            // fall through
                        case 55:
                            wide = 1;
                            // fall through
                        case 44:
                            // fall through
                        case 46:
                            // fall through
                        case 48:
                            // fall through
                        case 50:
                            // fall through
                        case 52:
                            // fall through
                        case 54: {
                            // Compare the two top values and jump when the test holds.
                            int branchOffset = wide != 0 ? (nextCodeByte() & 255) + ((nextCodeByte() & 255) << 8) + ((nextCodeByte() & 255) << 16) + ((nextCodeByte() & 255) << 24) : scriptCode[scriptPc[currentIndex]++];
                            // s is the top value and s2 the one below, so opcode 48 jumps when the
                            // lower value is smaller.
                            int s = threadStacks[currentIndex][stackPointers[currentIndex]--];
                            int s2 = threadStacks[currentIndex][stackPointers[currentIndex]--];
                            boolean cmp = false;
                            switch (op) {
                                case 44:
                                    // fall through
                                case 45:
                                    cmp = s2 == s;
                                    break;
                                case 46:
                                    // fall through
                                case 47:
                                    cmp = s2 != s;
                                    break;
                                case 48:
                                    // fall through
                                case 49:
                                    cmp = s2 < s;
                                    break;
                                case 50:
                                    // fall through
                                case 51:
                                    cmp = s2 <= s;
                                    break;
                                case 52:
                                    // fall through
                                case 53:
                                    cmp = s2 > s;
                                    break;
                                case 54:
                                    // fall through
                                case 55:
                                    cmp = s2 >= s;
                                    break;
                                default:
                                    break;
                            }
                            if (cmp) {
                                jump(scriptPc[i] + branchOffset);
                            }
                            continue;
                        }
                        case 56:
                            push(1);
                            continue;
                        case 57:
                            push(65535);
                            continue;
                        case 58:
                            threadStacks[i][stackPointers[i]]++;
                            continue;
                        case 59:
                            threadStacks[i][stackPointers[i]]--;
                            continue;
                        case 60: {
                            int varIndex = scriptCode[scriptPc[currentIndex]++] & 255;
                            writeVariable(varIndex, readVariable(varIndex) + 1, true);
                            continue;
                        }
                        case 61: {
                            int varIndex = scriptCode[scriptPc[currentIndex]++] & 255;
                            writeVariable(varIndex, readVariable(varIndex) - 1, true);
                            continue;
                        }
                        case 62:
                            threadStacks[i][framePointers[i] + scriptCode[scriptPc[currentIndex]++]]++;
                            continue;
                        case 63:
                            threadStacks[i][framePointers[i] + scriptCode[scriptPc[currentIndex]++]]--;
                            continue;
                        case 64:
                            // fall through
                        case 65: {
                            short r = op == 64 ? (short) scriptCode[scriptPc[currentIndex]++] : (short) ((nextCodeByte() & 255) + ((nextCodeByte() & 255) << 8));
                            // Opcodes 64 and 65 compare the top value in place with a byte or a
                            // 16-bit immediate.
                            threadStacks[i][stackPointers[i]] = (short) (threadStacks[i][stackPointers[i]] == r ? 65535 : 0);
                            continue;
                        }
                        case 98:
                            try {
                                // eventStackTops keeps the stack top as a byte, so tops above 127 wrap.
                                // When the count is past the end of the table, the catch drops the
                                // entry.
                                eventTable[i][eventCounts[i]] = (short) scriptPc[i];
                                eventStackTops[i][eventCounts[i]++] = (byte) stackPointers[i];
                                continue;
                            } catch (Exception e) {
                                continue;
                            }
                        case 99: {
                            int count = scriptCode[scriptPc[currentIndex]++] & 255;
                            if (count != 0) {
                                // Opcode 99 forgets the last count recorded event entries.
                                eventCounts[i] -= count;
                            }
                            continue;
                        }
                        default:
                            // Opcodes from 100 run command op - 100; the other opcodes from 66
                            // push op - 64, so 66 pushes 2.
                            if (op >= 100) {
                                executeCommand(op - 100);
                                continue;
                            }
                            if (op >= 66) {
                                push(op - 66 + 2);
                            }
                            continue;
                    }
                    // The offset is read before scriptPc[i] is added, so jumps are relative to
                    // the end of the instruction. With a one-byte offset, -2 lands back on the
                    // jump opcode itself.
                    int offset = wide != 0 ? (nextCodeByte() & 255) + ((nextCodeByte() & 255) << 8) + ((nextCodeByte() & 255) << 16) + ((nextCodeByte() & 255) << 24) : scriptCode[scriptPc[currentIndex]++];
                    jump(offset + scriptPc[i]);
                }
                // A thread ends when its pc leaves the code without a yield; threads waiting for
                // it are then woken.
                if (scriptPc[i] == -1 && stackPointers[i] == -1 && threadFlags[i] != 0) {
                    threadFlags[i] = 0; // remove thread
                    activeThreads--;
                    releaseWaiting(i);
                } else if (!yieldRequested && scriptPc[i] != -1) {
                    threadFlags[i] = 0; // remove thread
                    activeThreads--;
                    releaseWaiting(i);
                }
                // yieldRequested is shared by every thread, so it is cleared before the next thread runs.
                yieldRequested = false;
            }
        }
        nestingDepth--;
    }


    // Wake the threads that wait for the given thread to end.
    private static void releaseWaiting(int threadIndex) {
        for (int i = 0; i < 16; i++) {
            short flags;
            // Wait mode 2 keeps the awaited thread id in threadWaits.
            if (((flags = threadFlags[i]) & 1) != 0 && (flags & 2) == 0 && (flags & 0x1C) >> 2 == 2 && threadWaits[i] == threadIndex) {
                threadFlags[i] &= ~0x1C;
                threadFlags[i] |= 0x2;
            }
        }
    }


    // Pop a thread's top call frame and mark the thread runnable again.
    private static void restoreThread(int threadIndex, int endLocalPc) {
        framePointers[threadIndex] = callStacks[threadIndex][callStackTops[threadIndex]--];
        stackPointers[threadIndex] = callStacks[threadIndex][callStackTops[threadIndex]--];
        scriptPc[threadIndex] = callStacks[threadIndex][callStackTops[threadIndex]--];
        eventCounts[threadIndex] = savedEventCounts[threadIndex][callStackTops[threadIndex] / 3];
        if (threadFlags[threadIndex] != 0) {
            threadFlags[threadIndex] &= ~0x1C;
            threadFlags[threadIndex] |= 0x2;
            // Local 15 receives the value that was written, letting the resumed code see it.
            threadLocals[threadIndex][15] = (short) endLocalPc;
            // Popping the bottom frame leaves callStackTops at -1 and ends the thread. In Java -1 /
            // 3 is 0, so savedEventCounts[0] was read above.
            if (callStackTops[threadIndex] == -1) {
                activeThreads--;
                threadFlags[threadIndex] = 0; // remove thread
                releaseWaiting(threadIndex);
            }
        }
    }


    // Clear the RUN bit of the executing thread and return it with its id.
    private static int saveThreadState() {
        // Returns id << 16 plus the old flags, so restoreThreadState can put both back.
        int oldIndex = currentIndex;
        short flags = threadFlags[oldIndex];
        threadFlags[oldIndex] &= ~2;
        return (oldIndex << 16) + flags;
    }


    // Restore the thread saved by saveThreadState if it is still alive.
    private static void restoreThreadState(int saved) {
        int thread = saved >> 16;
        if (threadFlags[thread] != 0) {
            currentIndex = thread;
            threadFlags[thread] = (short) saved;
        }
    }


    // Return the lowest inactive thread id.
    private static int findFreeThread() {
        // Thread 0 is never handed out; it belongs to the boot script, which run starts with an
        // explicit id.
        for (int i = 1; i < 16; i++) {
            if (threadFlags[i] == 0) {
                return i;
            }
        }
        return -1;
    }


    // Launch a script as a thread.
    private static int startThread(int functionId, boolean preempt, int requestedThread, boolean runAll) {
        // Returns the thread id, -1 on failure, or -2 when no thread was free and the function was
        // queued.
        if (functionId < 0) {
            return -1;
        }
        int threadIndex = requestedThread;
        if (threadIndex < 0) {
            threadIndex = findFreeThread();
        }
        if (!preempt && threadIndex == -1) {
            // No free thread: queue the script in a ring of five entries.
            callTargets[callTargetIndex++] = (short) functionId;
            while (callTargetIndex >= 5) {
                callTargetIndex -= 5;
            }
            return -2;
        }
        // Functions start at fixed five-byte slots: function 16 enters at code offset 80.
        int tableOff = functionId * 5;
        short res;
        try {
            int newThread = threadIndex;
            int oldIndex = currentIndex;
            parse: {
                if (newThread < 0) {
                    newThread = findFreeThread();
                    if (newThread < 0) {
                        res = -1;
                        break parse;
                    }
                    currentIndex = newThread;
                } else {
                    currentIndex = newThread;
                }
                short oldFlags = threadFlags[newThread];
                int oldFunc = threadFunctions[newThread];
                threadFunctions[newThread] = tableOff / 5;
                threadFlags[newThread] = 3;
                // A thread with an empty stack starts fresh; a busy one gets the new function as a
                // nested frame, with its current pc, stack and frame pointers saved in callStacks.
                boolean fresh = stackPointers[newThread] == -1;
                if (fresh) {
                    activeThreads++;
                    callStackTops[newThread] = -1;
                    callStacks[newThread][++callStackTops[currentIndex]] = -1;
                    callStacks[newThread][++callStackTops[currentIndex]] = -1;
                    callStacks[newThread][++callStackTops[currentIndex]] = 0;
                    savedEventCounts[newThread][0] = 0;
                    eventCounts[newThread] = 0;
                } else {
                    savedEventCounts[newThread][callStackTops[newThread] / 3] = eventCounts[newThread];
                    callStacks[newThread][++callStackTops[newThread]] = -1;
                    callStacks[newThread][++callStackTops[newThread]] = stackPointers[newThread];
                    callStacks[newThread][++callStackTops[newThread]] = framePointers[newThread];
                }
                pushFrame(fresh || preempt);
                int oldPc = scriptPc[newThread];
                jump(tableOff);
                if (preempt) {
                    // Run the new thread at once, then restore the interrupted state.
                    short callerFlags = threadFlags[oldIndex];
                    if (oldIndex != 0 && oldIndex != currentIndex) {
                        threadFlags[oldIndex] &= ~2;
                    }
                    runThreads(runAll ? -1 : newThread, 0);
                    if (threadFlags[oldIndex] != 0) {
                        threadFlags[oldIndex] = callerFlags;
                    }
                    // A nested run is unwound and the interrupted function put back, so the thread
                    // carries on where it was.
                    if (!fresh) {
                        if (scriptPc[newThread] != -1) {
                            restoreThread(newThread, scriptLength);
                        } else {
                            callStackTops[newThread] -= 3;
                        }
                        scriptPc[newThread] = oldPc;
                        threadFlags[newThread] = oldFlags;
                        threadFunctions[newThread] = oldFunc;
                    }
                }
                currentIndex = oldIndex;
                res = (short) newThread;
            }
        } catch (Exception e) {
            res = -1;
        }
        return res;
    }


    // Read a flag value.
    private static boolean isFlagSet(int flag) {
        // Flag n is bit n & 7 of byte n >> 3, so flag 19 is bit 3 of byte 2; out-of-range flags
        // read false.
        if (flagBits == null) {
            return false;
        }
        try {
            int index = flag >> 3;
            short mask = (short) (1 << (flag & 0x7));
            if ((flagBits[index] & mask) == mask) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }


    // Set a flag and launch matching change scripts.
    private static void setFlag(int flag, boolean value, boolean fireScript) {
        // Listeners run only when the bit actually changes; they start as queued threads with the
        // flag number in local 3.
        if (flagBits == null) {
            return;
        }
        try {
            int index = flag >> 3;
            short mask = (short) (1 << (flag & 0x7));
            short old = flagBits[index];
            if (value) {
                flagBits[index] |= mask;
            } else {
                flagBits[index] &= ~mask;
            }
            if (flagBits[index] != old && listenersEnabled) {
                int threadIndex;
                int scriptIndex;
                short[] flagTable = variableLists[1];
                // variableLists[1] holds (flag, function) pairs scanned from the end, so only the
                // last matching pair starts a script.
                for (scriptIndex = flagTable.length - 2; scriptIndex >= 0; scriptIndex -= 2) {
                    if (flagTable[scriptIndex] == flag) {
                        threadIndex = findFreeThread();
                        threadLocals[threadIndex][3] = (short) flag;
                        startThread(flagTable[scriptIndex + 1], false, threadIndex, false);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    // Read a local or global variable.
    private static short readVariable(int index) {
        // Out-of-range indices read 0.
        try {
            if (index < 16) {
                return threadLocals[currentIndex][index];
            }
            return globalVars[index];
        } catch (Exception e) {
        }
        return 0;
    }


    // Write a local or global variable.
    private static void writeVariable(int index, int value, boolean callChangeEvent) {
        try {
            short old;
            if (index < 16) {
                old = threadLocals[currentIndex][index];
                threadLocals[currentIndex][index] = (short) value;
                // Writing local 15 unwinds the thread's top call frame (see opcode 40).
                if (index == 15) {
                    restoreThread(currentIndex, value);
                }
            } else {
                old = globalVars[index];
                globalVars[index] = (short) value;
            }
            if (old != value && listenersEnabled) {
                int i;
                int threadIndex;
                short[] table = variableLists[0];
                // Same scheme as setFlag over variableLists[0], keyed by variable index; locals 0..15
                // and globals share that key space.
                for (i = table.length - 2; i >= 0; i -= 2) {
                    if (table[i] == index) {
                        threadIndex = findFreeThread();
                        threadLocals[threadIndex][3] = (short) index;
                        startThread(table[i + 1], false, threadIndex, false);
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

    }


    /**
     * Bit 12 of kind must be set and bits 8..23 select the format. Bit 31 chooses the music player
     * and musicVolume over the effect player and sfxVolume. The player is realized and
     * prefetched but not started. Example: 0x80001100 prepares MIDI as music.
     */
    private static void prepareSound(int kind, byte[] data) {
        if (kind == -1 || data == null) {
            return;
        }
        try {
            int type = kind & 0xFFFF00;
            if ((type & 0x00001000) == 0) {
                return;
            }
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            String mime = null;
            switch (type) {
                case 0x00001100:
                    mime = "audio/midi";
                    break;
                case 0x00001200:
                    mime = "audio/x-wav";
                    break;
                case 0x00001300:
                    mime = "audio/amr";
                    break;
                case 0x00001400:
                    mime = "audio/x-smaf";
                    break;
            }
            Player player = Manager.createPlayer(stream, mime);
            if (player.getState() == Player.UNREALIZED) {
                try {
                    player.realize();
                } catch (Exception e) {
                }
            }
            if (player.getState() == Player.REALIZED) {
                try {
                    player.prefetch();
                } catch (Exception e) {
                }
            }
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel((kind & 0x80000000) != 0 ? musicVolume : sfxVolume);
            }
            if ((kind & 0x80000000) == 0) {
                sfxPlayer = player;
            } else {
                musicPlayer = player;
            }
        } catch (Exception e) {
        }
    }


    // Stop and release both players.
    private static void stopAllSounds() {
        stopPlayer(true);
        stopPlayer(false);
    }


    /**
     * The field is cleared before stopping, so a failing stop or close still leaves the player
     * dropped.
     */
    private static void stopPlayer(boolean music) {
        Player player = null;
        if (music) {
            player = musicPlayer;
            musicPlayer = null;
        } else {
            player = sfxPlayer;
            sfxPlayer = null;
        }
        if (player == null) {
            return;
        }
        if (player.getState() == Player.STARTED) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
        try {
            player.deallocate();
        } catch (Exception e) {
        }
        try {
            player.close();
        } catch (Exception e) {
        }
    }


	/**
	 * Sets the volume of a sound channel.
	 * 
	 * @param channel1 true for channel 1, false for channel 2
	 * @param volume volume level
	 */
	private static void setVolume(final boolean channel1, final int volume) {
		final Controllable player = channel1 ? musicPlayer : sfxPlayer;
		final VolumeControl vc;
		if (player != null && (vc = (VolumeControl) player.getControl("VolumeControl")) != null) {
			vc.setLevel(volume);
		}
		if (channel1)
			musicVolume = volume;
		else
			sfxVolume = volume;
	}


	/**
	 * Parses the text resource: string count, buffer size, character range mappings,
	 * a skipped block, then the strings, each terminated by 0xFF.
	 */
	private static void loadText(final InputStream is) {
		try {
			// Counts are little-endian 16-bit values.
			textLines = new char[is.read() & 0xFF | (is.read() & 0xFF) << 8][];

			final int maxLength	=	(is.read() & 0xFF) | ((is.read() & 0xFF) << 8);

			// Each mapping: first code, code count, first character
			final int[] entries	=	new int[is.read() * 3];

			for (int i = 0; i < entries.length; i += 3) {
				entries[i]		=	is.read() & 0xFF;
				entries[i + 1]	=	is.read() & 0xFF;
				entries[i + 2]	=	(is.read() & 0xFF) | ((is.read() & 0xFF) << 8);
			}

			is.read();
			is.read();

			final int skipCount	=	(is.read() & 0xFF) | ((is.read() & 0xFF) << 8);
			for (int i = 0; i < (skipCount << 1); i++)
				is.read();

			final char[]	buffer	=	new char[maxLength];

			for (int i = 0; i < textLines.length; i++) {
				int				offset	=	0;

				int			c;

				while (( c = is.read() & 0xFF ) != 0xFF) {
					int s;

					for (s = 0;
					     s < entries.length && (c < entries[s] || c >= entries[s] + entries[s + 1]); s += 3)
						;
					buffer[offset++]	=	(char) (c	-	entries[s]	+	entries[s + 2]);
				}
				textLines[i] = new char[offset];
				System.arraycopy(buffer, 0, textLines[i], 0, offset);
			}

			is.close();
		} catch (final Exception e) {
			try {
				is.close();
			} catch (final Exception e2) {
			}
		}
	}


	/** Returns text at given index. */
	private static char[] getText(final int index) {
		// -2 drains textBuilder, so a second call returns an empty array.
		if (index == -2) {
			final char[]	arr	=	new	char[textBuilder.length()];

			textBuilder.getChars(0, arr.length, arr, 0);
			textBuilder.setLength(0);

			return arr;
		}
		// -3 and -4 read the two application properties.
		if (index <= -3)
			return getAppPropertyChars(appPropertyKeys[-index - 3]);
		if (index >= 0 && index < textLines.length)
			return textLines[index];
		return new char[0];
	}


	/** Returns a JAD property value as a char array, or "" if not found. */
	private static char[] getAppPropertyChars(final String key) {
		String val = midlet.getAppProperty(key);
		if (val == null)
			val = "";
		return val.toCharArray();
	}


	/** Sets the clip, cutting off negative coordinates and sizes, shifted by clipOffsetY. */
	private static void setClip(final Graphics g, int x, int y, int w, int h) {
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (y < 0) {
			h += y;
			y = 0;
		}
		if (w < 0) {
			w = 0;
		}
		if (h < 0) {
			h = 0;
		}
		g.setClip(x, y + clipOffsetY, w, h);
	}


	/**
	 * Sets the clip region and stores it for later use by intersectClip().
	 */
	private static void setClipAndSave(final Graphics g, final int x, final int y,
			final int w, final int h) {
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
		setClip(g, x, y, w, h);
	}


	/** Sets the clip to the intersection of the given rectangle and the stored clip. */
	private static void intersectClip(final Graphics g, final int x, final int y, final int w,
			final int h) {
		final int left = clipX > x ? clipX : x;
		final int top = clipY > y ? clipY : y;
		setClip(g, left, top, (clipX + clipWidth < x + w ? clipX + clipWidth : x + w) - left,
				(clipY + clipHeight < y + h ? clipY + clipHeight : y + h) - top);
	}


	/**
	 * Returns saved clip rect as int[8]: { x, y, width, height, clipX, clipY, clipWidth, clipHeight }
	 */
	private static int[] saveClip(final Graphics g) {
		final int[] saved = new int[8];
		saved[0] = g.getClipX();
		saved[1] = g.getClipY() - clipOffsetY;
		saved[2] = g.getClipWidth();
		saved[3] = g.getClipHeight();
		saved[4] = clipX;
		saved[5] = clipY;
		saved[6] = clipWidth;
		saved[7] = clipHeight;
		return saved;
	}


	/**
	 * Restores a clip region saved by {@link #saveClip(Graphics)}: first the stored clip, then
	 * the actual clip.
	 */
	private static void restoreClip(final Graphics g, final int[] saved) {
		setClipAndSave(g, saved[4], saved[5], saved[6], saved[7]);
		setClip(g, saved[0], saved[1], saved[2], saved[3]);
	}


	/** Returns the larger of two values. */
	private static int maxInt(final int a, final int b) {
		return a >= b ? a : b;
	}


	/** Returns the smaller of two values. */
	private static int minInt(final int a, final int b) {
		return a <= b ? a : b;
	}


	/** Runs garbage collection 4 times. */
	private static void runGarbageCollection() {
		for (int i = 0; i < 4; i++) {
			System.gc();
		}
	}


	/**
	 * Measures the pixel width of a run of characters using the specified font.
	 * 
	 * @param fontIdx font index
	 * @param text character array
	 * @param start starting index in array
	 * @param length number of characters to measure
	 * @return total pixel width including inter-char spacing, minus trailing spacing
	 */
	private static int measureRun(final int fontIdx, final char[] text, final int start,
			final int length) {
		int total = 0;
		final String charSet = fontChars[fontIdx];
		final int[] offsets = fontGlyphSizes[fontIdx];
		final int spaceWidth = fontSpacing[fontIdx] >>> 8;
		final byte spacing = (byte) fontSpacing[fontIdx];
		final int indexShift = !fontSingleChars[fontIdx] ? 1 : 0;
		for (int i = start + length - 1; i >= start; i--) {
			final char ch = text[i];
			// With two characters per glyph the position in the character string is halved;
			// characters missing from the font add nothing, except the space.
			int ci = charSet.indexOf(ch) >> indexShift;
			if (ci >= 0) {
				total += (offsets[ci] >>> 8 & 0xFF) + spacing;
			} else if (ch == ' ') {
				total += spaceWidth + spacing;
			}
		}
		return total - spacing;
	}


	/**
	 * Measures the pixel width of a single character using the specified font, including
	 * spacing. Characters missing from the font measure 0, except the space.
	 * @param fontIdx font index
	 * @param ch the character to measure
	 * @param singleCol not used by the measurement
	 * @return pixel width of the character
	 */
	private static int measureChar(final int fontIdx, final char ch, final boolean singleCol) {
		int total = 0;
		final String charSet = fontChars[fontIdx];
		final int[] offsets = fontGlyphSizes[fontIdx];
		final int spaceWidth = fontSpacing[fontIdx] >>> 8;
		final byte spacing = (byte) fontSpacing[fontIdx];
		final int indexShift = !fontSingleChars[fontIdx] ? 1 : 0;
		final int ci = charSet.indexOf(ch) >> indexShift;
		if (ci >= 0) {
			total += (offsets[ci] >>> 8 & 0xFF) + spacing;
		} else if (ch == ' ') {
			total += spaceWidth + spacing;
		}
		return total;
	}


	/** Returns the line advance for the given font. */
	private static int getLineAdvance(final int fontIdx) {
		return (fontMetrics[fontIdx] >>> 8) - (fontMetrics[fontIdx] & 0xFF);
	}


	/** Returns the low byte of the first font's line metrics. */
	private static int getFontHeight(final int fontIdx) {
		return fontMetrics[0] & 0xFF;
	}


	/**
	 * Draws a run of characters at the specified position. Each character is looked up in the
	 * font, clipped to its cell and drawn from the font strip. Horizontal position advances by
	 * cell width plus inter-char spacing.
	 * @param fontIdx font index
	 * @param text character array
	 * @param start starting index in array
	 * @param length number of characters to draw
	 * @param x starting x position
	 * @param y starting y position
	 */
	private static void drawRun(final int fontIdx, final char[] text, final int start,
			final int length, int x, final int y) {
		if (length <= 0)
			return;
		final Graphics g = currentGraphics;
		final String charSet = fontChars[fontIdx];
		final int[] positions = fontGlyphPositions[fontIdx];
		final int[] offsets = fontGlyphSizes[fontIdx];
		final int spaceWidth = fontSpacing[fontIdx] >>> 8;
		final byte spacing = (byte) fontSpacing[fontIdx];
		final Image strip = fontImages[fontIdx];
		final int indexShift = !fontSingleChars[fontIdx] ? 1 : 0;
		final int bgColor = textColors[fontIdx];
		final boolean hasMasks = fontHasGlyphData[fontIdx];
		int[][] masks = null;
		final int end = start + length;
		final int[] savedClip = saveClip(g);
		if (hasMasks) {
			masks = fontGlyphData[fontIdx];
			currentGraphics.setColor(bgColor);
		}
		for (int i = start; i < end; i++) {
			final char ch = text[i];
			final int ci = charSet.indexOf(ch) >> indexShift;
			if (ci >= 0) {
				final int pv = positions[ci];
				final int op = offsets[ci];
				// The glyph's strip position is subtracted and its cell offset added, so after
				// clipping only that glyph's part of the strip shows.
				final int destX = x - (pv >>> 24) + (op >>> 24);
				final int destY = y - (pv >>> 16 & 0xFF) + ((op >>> 16) & 0xFF);
				final int pw = pv >>> 8 & 0xFF, ph = pv & 0xFF;
				final int cw = op >>> 8 & 0xFF, cellH = op & 0xFF;
				final int cellX = x + (op >>> 24);
				final int cellY = y + ((op >>> 16) & 0xFF);
				// Clip to character cell
				intersectClip(g, x, y, cw, cellH);
				// Fill mask background
				if (hasMasks && bgColor != 0xFF00FF) {
					final int[] rle = masks[ci];
					for (int r = rle.length - 1; r >= 0; r--) {
						final int rleVal = rle[r];
						g.fillRect(x + (rleVal >>> 24), y + (rleVal >>> 16 & 0xFF), rleVal >>> 8 & 0xFF,
								rleVal & 0xFF);
					}
				}
				// Draw character region from strip
				if (pw > 0 && ph > 0) {
					intersectClip(g, cellX, cellY, pw, ph);
					g.drawImage(strip, destX, destY, 0);
				}
				x += cw + spacing;
			} else if (ch == ' ') {
				x += spaceWidth + spacing;
			}
		}
		restoreClip(g, savedClip);
	}


	/**
	 * Wraps text into line entries. Each entry is packed as (charOffset &lt;&lt; 16) + charCount;
	 * bit 15 marks a line cut short. Lines break at spaces, '\\', '~', '_' and the text end;
	 * '|' is turned into a space. The 16-slot meta block comes first in the returned array.
	 * 
	 * @param str          the text to wrap
	 * @param terminator   not used
	 * @param maxLineWidth maximum line width in pixels
	 * @param maxHeight    height available for one page
	 * @param unusedStyle  not used
	 * @param lineGap      additional gap between lines in pixels
	 * @param drawLineBg   not used
	 * @return meta block followed by the packed line entries
	 */
	private static int[] wrapText(final char[] str, final char terminator, final int maxLineWidth,
			final int maxHeight, final int unusedStyle, final int lineGap,
			final boolean drawLineBg) {
		setBusyOverlay(4);

		int length = str.length;
		int lines = 0;
		int maxLw = 0;
		final int[] lineEntries = new int[100];
		// The narrowest glyph width bounds how many characters a line can hold.
		int charWidth = measureChar(0, 'i', true);
		if (charWidth <= 0) {
			charWidth = 2;
		}
		final int maxChars = Math.max(maxLineWidth / charWidth, 1);
		int currentOffset = 0;
		final int textLen = str.length;
		// The limit of 100 matches the size of lineEntries.
		for (; length >= 0 && lines < 100; lines++) {
			int lineWidth = 0;
			length = Math.min(maxChars, textLen - currentOffset);
			int fitCount = -1, textEnd = -1, pageBreak = -1, forcedBreak = -1, lastSpace = -1;
			boolean truncated = false;
			if (length <= 0)
				break;
			for (int j = 0; j < length && textEnd == -1 && forcedBreak == -1; j++) {
				if (lineWidth <= maxLineWidth) {
					fitCount = j + 1;
				} else if (lastSpace >= 0) {
					break;
				}
				char ch = str[currentOffset + j];
				if (ch == ' ') {
					lastSpace = j;
				} else if (forcedBreak == -1 && ch == '\\') {
					forcedBreak = j;
				} else if (pageBreak == -1 && ch == '~') {
					pageBreak = j;
				} else if (pageBreak == -1 && ch == '_') {
					pageBreak = j;
				} else if (textEnd == -1 && j == length - 1 && currentOffset + length == str.length) {
					textEnd = j + 1;
				} else if (ch == '|') {
					str[currentOffset + j] = ' ';
					ch = ' ';
				}
				lineWidth += measureChar(0, ch, true);
			}
			// Break choices in rising priority: last space, forced break, text end, page break.
			if (lastSpace > -1) {
				length = lastSpace;
			}
			if (forcedBreak > -1) {
				length = forcedBreak;
			}
			if (textEnd > -1) {
				length = textEnd;
			}
			if (pageBreak > -1) {
				length = pageBreak;
			}
			// Characters skipped after the line (the break character)
			int skip = 1;
			// A line that overflows with no break is cut three characters short of what fits and
			// marked, and the next line continues from the cut.
			if (fitCount < length) {
				length = fitCount - 3;
				skip = 0;
				truncated = true;
			}
			final int nextLw = measureRun(0, str, currentOffset, length);
			if (nextLw > maxLw) {
				maxLw = nextLw;
			}
			lineEntries[lines] = (currentOffset << 16) + length + (truncated ? 0x8000 : 0);
			currentOffset += length + skip;
		}
		// Build the packed array with meta
		final int[] result = new int[lines + 16];
		final int slotH = getLineAdvance(0) + lineGap;

		// With a 12-pixel advance, a gap of 2 and 100 pixels, a page holds 7 lines.
		final int visibleLines = maxHeight / slotH;
		result[0] = lines;
		result[15] = lineGap;
		result[1] = visibleLines;
		result[3] = -1;
		result[4] = 0;
		result[5] = maxLw;
		result[6] = lines * slotH;

		if (lines > 0) {
			result[11] = visibleLines * slotH / lines;
			result[12] = visibleLines * slotH % lines;
		}

		result[10] = -1;
		result[9] = 0;
		result[13] = 0; // font index
		System.arraycopy(lineEntries, 0, result, 16, lines);

		// Lay out all pages to find the tallest one
		result[8] = 0;
		while (!isLayoutComplete(result)) {
			layoutNextPage(str, result);
			if (result[8] < result[7]) {
				result[8] = result[7];
			}
		}
		// Wraps around to lay out the first page again
		layoutNextPage(str, result);

		setBusyOverlay(-1);
		return result;
	}


	/**
	 * Lays out pages again until the line stored in slot 3 is reached.
	 */
	private static void layoutLines(final char[] str, final int[] arr) {
		if (arr[3] <= 0)
			return;
		final int targetLine = arr[3];
		arr[3] = -1;
		arr[4] = 0;
		while (arr[4] < targetLine || arr[3] == -1) {
			layoutNextPage(str, arr);
		}
	}


	/**
	 * Lays out the next page of a wrapped text, restarting at the first line once all lines
	 * were used. A page ends early at a '~' or '_' after a line.
	 */
	private static void layoutNextPage(final char[] str, final int[] arr) {
		if (isLayoutComplete(arr)) {
			arr[3] = -1;
			arr[4] = 0;
		}
		final int start = arr[3] = arr[4];
		int pageLines = arr[1];
		if (pageLines > (arr[0] - start)) {
			pageLines = arr[0] - start;
		}
		int i = 0;
		int wordCount = 0;
		arr[14] = longDelay;
		int maxLineW = 0;
		while (i < pageLines) {
			final int packed = arr[start + 16 + i];
			final int strOff = packed >>> 16;
			final int charCount = packed & 0x7FFF;
			int wordStart = strOff;
			final int lineW = measureRun(arr[13], str, strOff, charCount);
			if (lineW > maxLineW) {
				maxLineW = lineW;
			}
			// Words longer than three characters count towards the page's reading time.
			for (int c = strOff; c < strOff + charCount; c++) {
				if (str[c] == ' ') {
					if (c - wordStart > 3) {
						wordCount++;
					}
					wordStart = c;
				}
			}
			if ((strOff + charCount - wordStart) > 3) {
				wordCount++;
			}
			i++;
			if (str.length <= strOff + charCount) {
				continue;
			}
			final char ch = str[strOff + charCount];
			if (ch == '_') {
				wordCount = 0;
			}
			if (ch == '~' || ch == '_') {
				break;
			}
		}
		arr[4] = start + i;
		arr[2] = i;
		// Example: base 100, currentDelay 20, 3 words gives 160.
		arr[14] += wordCount * currentDelay;
		arr[7] = i * (getLineAdvance(arr[13]) + arr[15]);
		arr[5] = maxLineW;
		arr[10]++;
	}


	/** Returns true when all lines have been laid out, or when there is no layout. */
	private static boolean isLayoutComplete(final int[] arr) {
		if (arr == null)
			return true;
		return arr[4] >= arr[0];
	}


	/**
	 * Draws the current page of a wrapped text, each line centered within the widest line.
	 * @param centerX center X coordinate
	 * @param top starting Y coordinate
	 * @param boxW not used
	 * @param boxH not used
	 * @param str the text
	 * @param arr wrapText() layout, or null to wrap the text here
	 * @param colors color runs as pairs {(start &lt;&lt; 16) + length, color}, or null to draw
	 *               the whole text in the font's color
	 */
	private static void drawLayout(final int centerX, int top, final int boxW, final int boxH,
			final char[] str, int[] arr, int[] colors) {
		if (arr == null)
			arr = wrapText(str, '\0', screenWidth, 1000, 0, 2, true);
		final int fontIdx = arr[13];
		if (colors == null) {
			colors = defaultColorRuns;
			colors[0] = str.length;
			colors[1] = textColors[fontIdx];
		}

		final int lineHeight = getLineAdvance(fontIdx) + arr[15];
		int idx = 16 + arr[3];
		final int maxLw = arr[5];
		final int left = centerX - (arr[5] >> 1);
		final int bottom = arr[7] + top;
		int colIndex = 0;
		int runEnd = (colors[0] >>> 16) + (colors[0] & 0xFFFF);
		while (idx < arr.length && top + lineHeight <= bottom) {
			int charOff = arr[idx] >>> 16;
			int charCount = arr[idx] & 0xFFFF;
			// Runs ending before the line start are skipped; a line crossing a run end is drawn in
			// pieces.
			for (; charOff > runEnd; runEnd = (colors[colIndex] >>> 16) + (colors[colIndex] & 0xFFFF)) {
				colIndex += 2;
			}
			// This leaves textColors changed after drawing, set to the color of the last run used.
			textColors[fontIdx] = colors[colIndex + 1];
			boolean truncated = false;
			if (charCount >>> 15 == 1) {
				charCount &= 0x7FFF;
				truncated = true;
			}
			final int lineW = measureRun(fontIdx, str, charOff, charCount);
			int padX = maxLw - lineW >> 1;
			if (padX < 0) {
				padX = 0;
			}
			int segX = 0; // pixel offset from line start
			// Draw sub-segments that differ in color
			while (charOff + charCount > runEnd) {
				final int segLen = runEnd - charOff;
				if (segLen > 0) {
					drawRun(fontIdx, str, charOff, segLen, left + padX + segX, top);
					segX = segX + measureRun(fontIdx, str, charOff, segLen) + (byte) fontSpacing[fontIdx];
					charOff += segLen;
					charCount -= segLen;
				}
				colIndex += 2;
				runEnd = (colors[colIndex] >>> 16) + (colors[colIndex] & 0xFFFF);
				textColors[fontIdx] = colors[colIndex + 1];
			}
			// Draw the final segment
			drawRun(fontIdx, str, charOff, charCount, left + padX + segX, top);
			if (truncated) {
				drawRun(fontIdx, truncationMark, 0, 1, left + padX + lineW, top);
			}
			top += lineHeight;
			idx++;
			arr[4] = idx - 16;
			if (str.length > charOff + charCount) {
				final char ch = str[charOff + charCount];
				// '~' and '_' end the page
				if (ch == '~' || ch == '_') {
					break;
				}
			}
		}
	}


	/**
	 * Builds the canvas with key events delivered (super(false)); the static state is set up later
	 * in run on screen 0.
	 */
	public GameScreen(final MIDlet dlet, final Display display) {
		super(false);
		instance = this;
		midlet = (MainMidlet) dlet;
		GameScreen.display = display;
		screenState = 0;
		lifecycleEvent(0);
	}


	/**
	 * Called by the MIDlet on start and resume: a resume counts as being shown again, and the game
	 * thread is started once.
	 */
	public final synchronized void start() {
		if (screenState != 0) {
			pauseFlags |= 2;
			showTime = System.currentTimeMillis();
		}
		if (gameThread == null) {
			(gameThread = new Thread(this)).start();
		}
		lifecycleEvent(1);
	}


	/**
	 * Hidden: handlePause pauses on the next frame.
	 */
	public final void hideNotify() {
		pauseFlags |= 1;
		hideTime = System.currentTimeMillis();
		showTime = 0L;
	}


	public final void showNotify() {
		pauseFlags |= 2;
		showTime = System.currentTimeMillis();
	}


	public static final void notifyPaused() {
		pauseFlags |= 1;
		hideTime = System.currentTimeMillis();
		showTime = 0L;
	}


	/**
	 * Ends the run loop, saves the options through lifecycleEvent(3) and stops sound.
	 */
	public static void stop() {
		gameThread = null;
		lifecycleEvent(3);
		stopAllSounds();
	}


	/**
	 * Waits while the game is paused, painting every 200 ms, until it has been shown again for
	 * more than 200 ms.
	 * 
	 * @return false if already pausing or nothing requests a pause, true after resuming
	 */
	private static boolean handlePause() {
		if (screenState == 3)
			return false;
		if ((pauseFlags & 1) == 0 && (pauseFlags & 4) == 0 && (pauseFlags & 8) == 0)
			return false;
		pauseFlags &= ~4;
		pauseChanged(true);

		final int prevState = screenState;
		screenState = 3;

		while (true) {
			paintFrame();
			sleepAndMeasure(200);

			final long t = System.currentTimeMillis();
			// A clock that moved back pulls hideTime back too, so the 200 ms test can still pass.
			if (t < hideTime)
				hideTime = t;

			if ((pauseFlags & 2) != 0 && hideTime <= showTime)
				pauseFlags &= ~1;

			if ((pauseFlags & 0x10) != 0)
				pauseFlags &= ~8;

			if ((pauseFlags & 1) == 0 && (pauseFlags & 8) == 0) {
				final long now = System.currentTimeMillis();
				if (hideTime + 200L < now && showTime + 200L < now) {
					resetKeys();
					screenState = prevState;
					pauseChanged(false);
					onResume();
					return true;
				}
			}
		}
	}


    /**
     * Game thread: waits for the canvas to be current and sized, measures the clock, then loops
     * over update, the screen's work, paint, sleep to 30 ms and the screen change. Screen 0 loads
     * fonts, text, common images and scripts, starts script function 0 on thread 0 and moves on to
     * screen 12.
     */
    public final void run() {
        int frameTime = 30;
        setFullScreenMode(true);
        while (display.getCurrent() != this) {
            display.setCurrent(this);
            try {
                Thread.sleep(20L);
            } catch (Exception e1) {}
        }
        setFullScreenMode(true);
        while (screenWidth == 0 || screenHeight == 0) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            try {
                Thread.sleep(100L);
            } catch (Exception e1) {}
        }
        bufferGraphics = null;
        bufferGraphics = getGraphics();
        paintFrame();
        runGarbageCollection();
        // Average the system clock's tick size over eight samples
        sleepGranularity = 0;
        for (int sample = 0; sample < 8; sample++) {
            long tickStart = System.currentTimeMillis();
            long tick;
            while ((tick = System.currentTimeMillis()) == tickStart) {
                Thread.yield();
            }
            int step;
            while ((step = (int) (System.currentTimeMillis() - tick)) == 0) {
                Thread.yield();
            }
            sleepGranularity += step;
        }
        sleepGranularity >>= 3;
        lifecycleEvent(7);
        while (Thread.currentThread() == gameThread && !quitRequested) {
            updateState();
            switch (screenState) {
                case 0:
                    {
                        System.gc();
                        loadingFreeze = false;
                        suppressOverlay = true;
                        entryStartTimes = new long[8];
                        entryDurations = new int[8];
                        entryElapsed = new int[8];
                        entryTotals = new int[8];
                        entryStepsDone = new int[8];
                        entryDeltas = new int[8];
                        entryRepeats = new int[8];
                        tweenFinished = new boolean[8];
                        entryReverse = new boolean[8];
                        entryForceFinish = new boolean[8];
                        entryFrom = new int[8];
                        entryTo = new int[8];
                        entryValues = new int[8];
                        entryOffsets = new int[8];
                        overlayMode = 2;
                        // Tween 1 runs 7 steps, one per tickTween call below, filling the boot
                        // bar.
                        startTween(1, 0, 7, -1, 7, 0, false);
                        if ((moreGamesUrl = midlet.getAppProperty(appPropertyKeys[1])) != null) {
                            moreGamesUrl = moreGamesUrl.trim();
                        }
                        tickTween(1, 1);
                        fontImages = new Image[1];
                        fontChars = new String[1];
                        fontGlyphPositions = new int[1][];
                        fontSpacing = new short[1];
                        fontSingleChars = new boolean[1];
                        fontGlyphSizes = new int[1][];
                        fontMetrics = new short[1];
                        fontHasGlyphData = new boolean[1];
                        fontGlyphData = new int[1][][];
                        fontParams = new int[1];
                        textColors = new int[1];
                        for (int font = 0; font < 1; font++) {
                            Image image = loadImage("/FNT.bin", 0, 0, 0);
                            byte[] fontData = loadBytes("/FNT.bin", 1);
                            fontImages[0] = image;
                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(fontData));
                            try {
                                short glyphCount = stream.readShort();
                                byte fontFlags = stream.readByte();
                                fontSingleChars[0] = (fontFlags & 1) == 1;
                                fontHasGlyphData[0] = (fontFlags & 2) == 2;
                                fontSpacing[0] = stream.readShort();
                                fontMetrics[0] = stream.readShort();
                                int[] sizes = fontGlyphSizes[0] = new int[glyphCount];
                                // Each glyph maps to one character, or to two when the flag is clear
                                int charShift = fontSingleChars[0] ? 0 : 1;
                                char[] glyphChars = new char[glyphCount << charShift];
                                int[] positions = fontGlyphPositions[0] = new int[glyphCount];
                                int[][] glyphData = fontGlyphData[0] = new int[glyphCount][];
                                for (int glyph = 0; glyph < glyphCount; glyph++) {
                                    glyphChars[glyph << charShift] = stream.readChar();
                                    if (charShift > 0) {
                                        glyphChars[(glyph << charShift) + 1] = stream.readChar();
                                    }
                                    if (fontHasGlyphData[0]) {
                                        byte dataCount = stream.readByte();
                                        glyphData[glyph] = new int[dataCount];
                                        for (int index = 0; index < dataCount; index++) {
                                            glyphData[glyph][index] = stream.readInt();
                                        }
                                    }
                                    positions[glyph] = stream.readInt();
                                    sizes[glyph] = stream.readInt();
                                }
                                fontChars[0] = String.valueOf(glyphChars);
                                stream.close();
                            } catch (Exception e1) {}
                            textColors[0] = 0;
                            fontLineHeights[0] = getLineAdvance(0);
                        }
                        tickTween(1, 1);
                        loadText(openStream("/t", -1));
                        tickTween(1, 1);
                        bannerHeight = (buttonStripImage = loadImage("/b.bin", 11, 0, 0)).getHeight();
                        markerWidth = buttonStripImage.getWidth() / 3;
                        buttonTextOffset = bannerHeight - getLineAdvance(0) - getFontHeight(0) >> 1;
                        buttonExtraImage = loadImage("/b.bin", 12, 0, 0);
                        oluvkoImage = loadImage("/oluvko.png", -1, 0, 0);
                        metrImage = loadImage("/metr.png", -1, 0, 0);
                        tickTween(1, 1);
                        badgeImage = loadImage("/b.bin", 4, 0, 0);
                        panelImage = loadImage("/b.bin", 6, 0, 0);
                        lnImage = loadImage("/ln.png", -1, 0, 0);
                        tickTween(1, 1);
                        portraitTimer = 0;
                        badgeTimer = 0;
                        portraitIndex = -1;
                        DataInputStream stream = openStream("/functions.bin", -1);
                        commandInfo = (byte[]) readByteArray(stream, 1, 1);
                        tickTween(1, 1);
                        byte[] scripts = loadBytes("/scripts.bin", -1);
                        resetScripts(true, true);
                        scriptCode = scripts;
                        scriptLength = scripts.length;
                        startThread(0, true, 0, false);
                        // Vars 26 and 27 give the scripts the screen size.
                        writeVariable(26, screenWidth, true);
                        writeVariable(27, screenHeight, true);
                        tickTween(1, 1);
                        sleepAndMeasure(500);
                        resetKeys();
                        requestScreen(12, false);
                        suppressOverlay = false;
                        break;
                    }
                case 1:
                    break;
                default:
                    updateFrame(frameTime);
                    break;
            }
            paintFrame();
            long sleepStart = System.currentTimeMillis();
            int sleepTime;
            if ((sleepTime = (int) (30L - sleepStart + frameStartTime + frameDebt)) > 0) {
                sleepAndMeasure(sleepTime);
            } else {
                sleepAndMeasure(1);
            }
            long now;
            int elapsed = (int) ((now = System.currentTimeMillis()) - frameStartTime);
            if ((frameDebt = (int) (sleepTime - (now - sleepStart))) > 1000) {
                frameDebt = 1000;
            }
            frameTime = advanceFrameTimer(elapsed);
            applyRequestedScreen();
        }
        lifecycleEvent(8);
        if (quitRequested) {
            midlet.exitRequested();
        }
    }


    private static void requestScreen(int screen, boolean applyNow) {
        requestedScreen = screen;
        if (applyNow) {
            applyRequestedScreen();
        }
    }


    /**
     * Enters a requested screen. The boot path runs 12 (fade), 11 (picture, 2.5 s), 15 (splash, 5
     * s) and then 2, each after its fade; 6 starts level play.
     */
    private static void applyRequestedScreen() {
        if (requestedScreen >= 0) {
            screenState = requestedScreen;
            requestedScreen = -1;
            switch (screenState) {
                case 2:
                    {
                        splashImage = null;
                        elapsedGameTime = entryElapsed[4];
                        lnImage = null;
                        pendingScreen = -1;
                        // The first menu visit asks about sound; answer 1 turns music and effects
                        // off.
                        if (firstMenuVisit) {
                            dialogVisible = true;
                            menuJump = -1;
                            if (showConfirm(getText(104), (char[][]) null) == 1) {
                                sfxEnabled = false;
                                musicOn = false;
                            } else {
                                sfxEnabled = true;
                                musicOn = true;
                            }
                            setFlag(18, sfxEnabled, true);
                            setFlag(16, musicOn, true);
                            firstMenuVisit = false;
                        }
                        if (musicOn) {
                            playSound(22);
                        }
                        startThread(16, false, -1, true);
                        if (fadeState == 5) {
                            setMode(0, 0, -1);
                            return;
                        }
                        break;
                    }
                case 6:
                    moveDx = 0;
                    moveDy = 0;
                    setDefaultKeys();
                    alternateBackdrop = true;
                    cameraScrolling = false;
                    spriteLayerVisible = false;
                    tickerVisible = false;
                    effectVisible = false;
                    layoutValues[6] = -1;
                    layoutValues[2] = -1;
                    // A negative var 34 restarts the marker timer and hides the marker; otherwise
                    // an unfinished timer resumes with the time already spent.
                    if (readVariable(34) < 0) {
                        markerReady = false;
                        startTween(4, 0, 1, 120000, -1, 0, false);
                        setVisible(112, false);
                    } else if (!markerReady) {
                        startTween(4, 0, 1, 120000 - elapsedGameTime, -1, 0, false);
                    }
                    cameraTargetX = -1;
                    if (!isFlagSet(21)) {
                        startScroll(activeCharacter);
                    }
                    addLoadingProgress(1);
                    // The loading bar is filled to 100 before play starts.
                    while (loadProgress < 100) {
                        addLoadingProgress(6);
                    }
                    runGarbageCollection();
                    loadingFreeze = false;
                    setMode(1, 0, -1);
                    suppressOverlay = false;
                    break;
                case 11:
                    pendingScreen = -1;
                    startTween(1, 0, 100, 2500, -1, 0, false);
                    return;
                case 12:
                    setMode(4, 3, -1);
                    return;
                case 13:
                case 14:
                    pendingScreen = -1;
                    setMode(2, 0, -1);
                    return;
                case 15:
                    splashImage = loadImage("/PMS.png", -1, 0, 0);
                    pendingScreen = -1;
                    startTween(1, 0, 100, 5000, -1, 0, false);
                    setDefaultKeys();
                    return;
                default:
                    break;
            }
        }
    }


    /**
     * Runs at each frame start: steps the fade, chaining to fadeTarget when it ends or else going
     * idle; mode 5 holds a black screen until another mode is set.
     */
    private static void updateState() {
        frameStartTime = System.currentTimeMillis();
        if (!fadeIdle) {
            switch (fadeState) {
                case 5:
                    return;
                default:
                    if (tweenFinished[7]) {
                        if (fadeTarget != 0 && fadeTarget != -1) {
                            setMode(fadeTarget, 0, -1);
                        } else {
                            fadeIdle = true;
                            fadeState = 0;
                        }
                    }
                    patternSize = stepTween(7);
                    break;
            }
        }
    }


    private static int advanceFrameTimer(int frameTime) {
        // -1 measures from the frame start; when a pause happened, 30 ms is reported so the game
        // does not jump.
        if (frameTime == -1) {
            frameTime = (int) (System.currentTimeMillis() - frameStartTime);
        }
        sessionTime += (long) frameTime;
        totalTime += (long) frameTime;
        if (handlePause()) {
            frameTime = 30;
        }
        return frameTime;
    }


    private static int sleepAndMeasure(int millis) {
        long start = System.currentTimeMillis();
        // Scale the requested sleep by a factor learnt from earlier oversleeping
        int scaled = millis * sleepScale >> 10;
        try {
            Thread.sleep(scaled);
        } catch (Exception e1) {}
        int slept;
        if ((slept = (int) (System.currentTimeMillis() - start)) > 0) {
            if (scaled > sleepGranularity && slept > sleepGranularity << 1) {
                // Example: with scale 1024, a 30 ms request that sleeps 40 sets the scale to 768,
                // so the next 30 ms request sleeps 22.
                sleepScale = scaled * 1024 / slept;
            }
        } else {
            slept = scaled;
        }
        return slept;
    }


    /**
     * Any mode other than -1 shows badgeImage as a full-frame overlay right away; only the game
     * thread paints, so calls from other threads are ignored.
     */
    private static void setBusyOverlay(int mode) {
        if (suppressOverlay) {
            return;
        }
        if (mode == -1) {
            overlayImage = null;
            return;
        }
        if (Thread.currentThread() != gameThread) {
            return;
        }
        overlayImage = badgeImage;
        paintFrame();
    }



  public final void sizeChanged(int w, int h) {
  }


  /**
   * Maps keys to actions: 1 up, 2 right, 3 down, 4 left, 5 to 8 diagonals, 9 fire, 10 and 11 the
   * left and right soft keys (-6, -7), 12 star, 13 pound, 48 for '0' and space, 17 for other keys
   * with no game action.
   */
  public final void keyPressed(int keyCode)
  {
    freshKeyPress = true;
    inputKey = keyCode;
    heldKeyCode = keyCode;
    keyPressTime = System.currentTimeMillis();

    switch (keyCode)
    {
      case -7:
        gameActionCode = 11;
        break;
      case -6:
        gameActionCode = 10;
        break;
      case KEY_POUND: // '#'
        gameActionCode = 13;
        break;
      case KEY_STAR: // '*'
        gameActionCode = 12;
        break;
      case KEY_NUM0: // '0'
        gameActionCode = 48;
        break;
      case KEY_NUM2: // '2'
        gameActionCode = 1; // UP
        break;
      case KEY_NUM8: // '8'
        gameActionCode = 3; // DOWN
        break;
      case KEY_NUM4: // '4'
        gameActionCode = 4; // LEFT
        break;
      case KEY_NUM6: // '6'
        gameActionCode = 2; // RIGHT
        break;
      case KEY_NUM7: // '7'
        gameActionCode = 7;
        break;
      case KEY_NUM9: // '9'
        gameActionCode = 8;
        break;
      case KEY_NUM1: // '1'
        gameActionCode = 5;
        break;
      case KEY_NUM3: // '3'
        gameActionCode = 6;
        break;
      case KEY_NUM5: // '5'
        gameActionCode = 9;
        break;
      case 32: // ' '
        gameActionCode = 48;

        break;
      default:
        try
        {
          int action = instance.getGameAction(keyCode);

          if (action == UP) {
            gameActionCode = 1;
          }
          else if (action == LEFT) {
            gameActionCode = 4;
          }
          else if (action == RIGHT) {
            gameActionCode = 2;
          }
          else if (action == DOWN) {
            gameActionCode = 3;
          }
          else if (action == FIRE) {
            gameActionCode = 9;
          }
          else {
              gameActionCode = 17;
          }

          
        }
        catch (Exception _ex) {}
      }

      currentAction = gameActionCode;
      // In state 6 the held action is kept in moveAction. A new press clears releasePending,
      // cancelling a deferred release.
      if (screenState == 6) {
        moveAction = currentAction;
        releasePending = false;
      }
    
  }


  /**
   * -99999 marks "no key". State 3 keeps its action state. In state 6, while an action is held and
   * inputEnabled is set, the reset is deferred through releasePending; otherwise keys and both counters
   * are cleared. In the other states the pressed action stays latched until the screen or menu
   * that reads it clears it, and the cleared gameActionCode ends a held key.
   */
  public final void keyReleased(int keyCode)
  {
    gameActionCode = 0;
    heldKeyCode = -99999;
    keyReleaseTime = System.currentTimeMillis();
    
    if (screenState == 3) {
      
    } else if (screenState == 6) {
      if (moveAction != 0)
      {
        if(inputEnabled) {
            releasePending = true;
            return;
        } 
      }
      
        resetKeys();
  
        moveDx = 0;
        moveDy = 0;

        return;
      
    }
  }



  /**
   * Clears input: actions to 0 and key codes to the -99999 no-key marker.
   */
  private static void resetKeys()
  {
    currentAction = 0;
    gameActionCode = 0;
    inputKey = -99999;
    heldKeyCode = -99999;
    
    freshKeyPress = false;
  }


  /**
   * painting is a reentrancy guard: a nested call returns without drawing or flushing.
   */
  private static void paintFrame()
  {
    if (painting) {
      return;
    }
    
    canvasShown = false;
    Graphics g = bufferGraphics;

    if (!canvasShown)
    {
      painting = true;
      currentGraphics = g;
      clipX = g.getClipX();
      clipY = g.getClipY() - clipOffsetY;
      clipWidth = g.getClipWidth();
      clipHeight = g.getClipHeight();
      setClipAndSave(g,0, 0, screenWidth, screenHeight);
      
      // When set, this image replaces all state drawing. It is anchored top-right because it is
      // drawn TOP|LEFT at x = width - imageWidth.
      if (overlayImage != null) {
        currentGraphics.drawImage(overlayImage, screenWidth - overlayImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
      }
      else {
        if (loadingFreeze)
        {
          drawOverlay(currentGraphics);
        } else {
          switch (screenState)
          {
            case 0:
              drawOverlay(currentGraphics);
              break;
            case 2:
              // Draws one frame per raised drawGameOnce flag.
              if (drawGameOnce) {
                drawGameOnce = false;
                drawFrame(currentGraphics);
              }
              break;
            case 6:

              drawFrame(currentGraphics);
              break;
            case 11:
              g.setColor(16777215);
              g.fillRect(0, 0, screenWidth, screenHeight);
              g.drawImage(lnImage, screenWidth - lnImage.getWidth() >> 1, screenHeight - lnImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
              break;


            case 15:

              g.drawImage(splashImage, screenWidth - splashImage.getWidth() >> 1, screenHeight - splashImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
              break;
          }

        }

        // lastFrameDuration is measured between paints, including the paints of nested menu and
        // message loops.
        lastFrameDuration = (System.currentTimeMillis() - frameStartMs);
        frameStartMs = System.currentTimeMillis();

        if (screenState == 2)
        {
          switch (dialogState) {
            case 0:
            {
              // The menu list is drawn only while the menu arrays exist.
              if (menuLabels != null) {
                checkTrigger();
                setClipAndSave(g,0, 0, screenWidth, screenHeight);
                drawMenuBackground(g);

                if (menuStyle == 3) {
                  drawTextBox();
                }
                else {
                  drawMenuTitle(g);

                  // Scrolls down only, making the cursor the last visible row: 5 visible, cursor 7
                  // gives first row 3. The loop reads menuVisibleRows entries from menuScroll,
                  // so every event array needs that many.
                  if (menuCursor > menuScroll + menuVisibleRows - 1) {
                    menuScroll = menuCursor - (menuVisibleRows - 1);
                  }

                  for (int lineIdx = menuScroll; lineIdx < menuScroll + menuVisibleRows; lineIdx++)
                  {
                    if (lineIdx == menuCursor)
                    {
                      // The selected row's label marquees when it is wider than its room.
                      maxTextWidth = listRight - markerWidth - (hasScrollBar ? scrollThumbImage.getWidth() : 0) - 1;

                      if ((menuTypes[lineIdx] == 1) || (menuTypes[lineIdx] == 2)) {
                        maxTextWidth -= 3 + maxInt(switchImage.getWidth() >> 1, sliderFrame.getWidth());
                      }

                      int textWidth = measureRun(0, menuLabels[lineIdx], 0, menuLabels[lineIdx].length);

                      if (textWidth > maxTextWidth)
                      {
                        if (tweenFinished[2])
                        {
                          // Marquee: -30 to overflow + 30 and back at 20 ms per pixel; the offset
                          // is clamped, so the label rests at each end.
                          startTween(2, -30, textWidth - maxTextWidth + 30, (textWidth - maxTextWidth + 60) * 20, -1, -1, true);
                          marqueeOffset = 0;
                        }
                        else
                        {
                          marqueeOffset = stepTween(2);

                          if (marqueeOffset >= 0) {
                            if (marqueeOffset > textWidth - maxTextWidth) {
                              marqueeOffset = textWidth - maxTextWidth;
                            }
                          }
                          else {
                            marqueeOffset = 0;
                          }
                        }
                      }
                      else
                      {
                        marqueeOffset = 0;
                      }
                    }
                    else
                    {
                      marqueeOffset = 0;
                    }

                    int textX = cursorOffsetX + (lineIdx == menuCursor ? -marqueeOffset : markerWidth);
                    int textY = contentTop + (lineIdx - menuScroll) * rowHeight;
                    setClipAndSave(g,textX - markerWidth, textY, markerWidth, bannerHeight);
                    g.drawImage(buttonStripImage, textX - markerWidth, textY, Graphics.TOP | Graphics.LEFT);
                    fillTiledRange(g, buttonStripImage, markerWidth, 0, markerWidth, bannerHeight, textX, textY, screenWidth, -1, false);

                    // Item 84 blinks: hidden for 700 ms of every 2 s.
                    if ((menuIds[lineIdx] != 84) || (System.currentTimeMillis() % 2000L > 700L))
                    {
                      if ((lineIdx != menuCursor) || (blinkOn))
                      {
                        // Text is clipped to a textLineHeight-tall band centred in the row, so a scrolled
                        // line cannot spill past its row.
                        setClipAndSave(g,0, textY + (bannerHeight - textLineHeight >> 1), screenWidth, textLineHeight);
                        drawRun(0, menuLabels[lineIdx], 0, menuLabels[lineIdx].length, textX, textY + (bannerHeight - textLineHeight >> 1));
                        setClipAndSave(g,0, 0, screenWidth, screenHeight);
                      }
                    }

                    if (menuTypes[lineIdx] != 0)
                    {
                      // Indicators sit at the right edge, left of the scroll bar.
                      int indicatorX = screenWidth - (hasScrollBar ? scrollThumbImage.getWidth() : 0) - 3 - maxInt(switchImage.getWidth() >> 1, sliderFrame.getWidth());

                      int indicatorY = textY + (bannerHeight - indicatorFrame.getHeight() >> 1);

                      g.drawImage(indicatorFrame, indicatorX, indicatorY, Graphics.TOP | Graphics.LEFT);

                      fillTiledRange(g, indicatorFrame, indicatorFrame.getWidth() >> 1, 0, indicatorFrame.getWidth() >> 1, indicatorFrame.getHeight(), indicatorX + indicatorFrame.getWidth(), indicatorY, screenWidth, -1, false);

                      switch (menuTypes[lineIdx])
                      {
                        case 1:
                          indicatorX += 3;
                          indicatorY += (indicatorFrame.getHeight() - switchImage.getHeight() >> 1);
                          setClipAndSave(g,indicatorX, indicatorY, switchImage.getWidth() >> 1, switchImage.getHeight());
                          // switchImage holds two frames side by side. Clipping to half its width
                          // shows the left frame when the flag is set and the right frame when it
                          // is 0.
                          g.drawImage(switchImage, indicatorX - (menuValues[lineIdx] != 0 ? 0 : switchImage.getWidth() >> 1), indicatorY, Graphics.TOP | Graphics.LEFT);
                          break;
                        case 2:
                          indicatorX += 3;
                          indicatorY += (indicatorFrame.getHeight() - sliderFrame.getHeight() >> 1);
                          setClipAndSave(g,indicatorX, indicatorY, sliderFrame.getWidth(), sliderFrame.getHeight());
                          g.drawImage(sliderFrame, indicatorX, indicatorY, 0);
                          // menuRanges packs the high bound in the top 16 bits and the low bound
                          // as a signed low short. Hi 10, lo 0, flag 5, bar 40 gives fill 20.
                          // Equal bounds throw ArithmeticException.
                          int rangeHi = menuRanges[lineIdx] >> 16;
                          short rangeLo = (short)menuRanges[lineIdx];
                          int fillW = (menuValues[lineIdx] - rangeLo) * barFill.getWidth() / (rangeHi - rangeLo);
                          indicatorX += 2;
                          indicatorY += 2;
                          setClipAndSave(g,indicatorX, indicatorY, fillW, barFill.getHeight());
                          g.drawImage(barFill, indicatorX, indicatorY, 0);

                          if (menuDisabled[lineIdx])
                          {
                            int dotX = indicatorX + (barFill.getWidth() - barKnob.getWidth() >> 1);
                            int dotY = indicatorY + (barFill.getHeight() - barKnob.getHeight() >> 1);
                            setClipAndSave(g,dotX, dotY, barKnob.getWidth(), barKnob.getHeight());
                            g.drawImage(barKnob, dotX, dotY, 0);
                          }
                      }

                    }

                  }

                  if (hasScrollBar) {
                    // The thumb position is proportional to the cursor.
                    drawScrollBar(g, screenWidth, (scrollTrackHeight - scrollThumbImage.getHeight()) * menuCursor / (menuCount - 1));
                  }
                  drawBottomBar(g);
                }

              }
              break;
            }
            case 1:
              drawTextBox();
          }

        }

        setClipAndSave(g,0, 0, screenWidth, screenHeight);
        g.setColor(0);
        
        // While not fadeIdle, a black transition is laid over the frame, chosen by fadeState.
        if (!fadeIdle) {
          int w;
          int h;
          int x;
          int y;
          int i;
          int rightEdge;
          switch (fadeState) {
            case 1:
            case 2:
              w = screenWidth;
              h = screenHeight;
              x = screenWidth >> 1;
              y = screenHeight >> 1;
              // Mode 2 shrinks the circle, mode 1 grows it.
              i = fadeState == 2 ? patternPeriod - patternSize : patternSize;
              int xc = x;
              int yc = y;
              int lx = 0;
              int ty = 0;
              int[] savedClip = saveClip(g);
              // Black fills everything outside the circle's bounding square. The loop below then
              // blackens the square's corners with spans from the circle edge out to the square
              // edge (i and rightEdge).
              int radius = i >> 1;
              intersectClip(g,0, 0, w, h);
              
              if (yc - radius > ty) {
                g.fillRect(lx, ty, w, yc - radius);
              }

              if (yc + radius < ty + h) {
                g.fillRect(lx, yc + radius, w, ty + h - yc - radius);
              }

              if (xc - radius > lx) {
                g.fillRect(lx, ty, xc - radius, h);
              }

              if (xc + radius < lx + w) {
                g.fillRect(xc + radius, ty, lx + w - xc - radius, h);
              }

              x = 0;
              y = radius;
              // midpoint circle decision term
              int decision = (5 - (i << 1)) / 4;
              i = xc - radius;
              rightEdge = xc + radius;

              while (x <= y)
              {
                int dy0 = yc + y;
                int dy1 = yc - y;
                int dx0 = xc + y;
                int dx1 = xc - y;
                if (x == 0) {
                  g.drawLine(i, dy0, rightEdge, dy0);
                  g.drawLine(i, dy1, rightEdge, dy1);
                  g.drawLine(dx0, yc, rightEdge, yc);
                  g.drawLine(dx1, yc, i, yc);
                } else {
                  int dx2 = xc + x;
                  int dx3 = xc - x;

                  if (x == y) {
                    g.drawLine(dx2, dy0, rightEdge, dy0);
                    g.drawLine(dx3, dy0, i, dy0);
                    g.drawLine(dx2, dy1, rightEdge, dy1);
                    g.drawLine(dx3, dy1, i, dy1);
                  } else {
                    int dy2 = yc + x;
                    int dy3 = yc - x;

                    g.drawLine(dx2, dy0, rightEdge, dy0);
                    g.drawLine(dx3, dy0, i, dy0);
                    g.drawLine(dx2, dy1, rightEdge, dy1);
                    g.drawLine(dx3, dy1, i, dy1);
                    g.drawLine(dx0, dy2, rightEdge, dy2);
                    g.drawLine(dx1, dy2, i, dy2);
                    g.drawLine(dx0, dy3, rightEdge, dy3);
                    g.drawLine(dx1, dy3, i, dy3);
                  }
                }

                x++;

                if (decision < 0) {
                  decision += 2 * x + 1;
                } else {
                  y--;
                  decision += 2 * (x - y) + 1;
                }
              }

              restoreClip(g, savedClip);
              break;
            
            case 3:
            case 4:
              g.setColor(0);
              // The square grid is centred on the screen.
              int offsetX = (screenWidth - screenWidth / patternPeriod * patternPeriod) / 2;
              int offsetY = (screenHeight - screenHeight / patternPeriod * patternPeriod) / 2;
              
              for (int rowY = screenHeight; rowY >= 0; rowY -= patternPeriod) {
                for (int colX = screenWidth; colX >= 0; colX -= patternPeriod) {
                  g.fillRect(colX - offsetX - (patternSize >> 1), rowY - offsetY - (patternSize >> 1), patternSize, patternSize);
                }
              }
              
              break;
            
            case 5:
              g.setColor(0);
              g.fillRect(0, 0, screenWidth, screenHeight);
          }
          
        }
      }
      currentGraphics = null;
      painting = false;
    }
    instance.flushGraphics();
    canvasShown = true;
  }


    /**
     * The y counterpart of objectX. A type 4 object with a negative height is stored by its
     * upper end (see setPosition), so its height is taken off again: setPosition(id, x,
     * objectY(id)) leaves the object where it was.
     */
    private static int objectY(int id) {
        switch (getField(id, 2)) {
            case 0:
                return getStateValue(findIndexOf(id), 5);
            case 4:
                {
                    int base = getField(id, 4);
                    int height;
                    if ((height = getField(id, 6)) < 0) {
                        return base - height;
                    }
                    return base;
                }
            default:
                return getField(id, 4);
        }
    }


    // A sprite's box height from its state; a line's height counts positive.
    private static int objectHeight(int id) {
        if (getField(id, 2) == 0) {
            return getStateValue(findIndexOf(id), 9);
        }
        return Math.abs(getField(id, 6));
    }


    private static int objectWidth(int id) {
        if (getField(id, 2) == 0) {
            return getStateValue(findIndexOf(id), 8);
        }
        return Math.abs(getField(id, 5));
    }


    /**
     * Word 0 of an object row holds its size, which nothing reads; its sign carries the shown
     * flag, so the flag is saved and restored with the row. Shown is -1, the scripts' true.
     */
    private static int isVisible(int id) {
        return getField(id, 0) > 0 ? -1 : 0;
    }


    private static void setVisible(int id, boolean shown) {
        int size = Math.abs(getField(id, 0));
        setField(id, 0, (short) (shown ? size : -size));
    }


    // A uniform value in [0, n); CLDC 1.0 has no nextInt(n).
    private static int random(int n) {
        return (randomGen.nextInt() >>> 1) % n;
    }


    /**
     * Plays sound soundId, entry soundId of /s.bin, as soundKinds gives its kind. Music (bit 31)
     * follows the sound setting (flag 16) and loops; effects follow flag 18.
     */
    private static void playSound(int soundId) {
        int kind = soundKinds[soundId];
        boolean music = (kind & 0x80000000) != 0;
        if (kind == -1 || !(music ? musicOn : sfxEnabled)) {
            return;
        }
        stopPlayer(music);
        prepareSound(kind, loadBytes("/s.bin", soundId));
        Player player = music ? musicPlayer : sfxPlayer;
        if (player != null) {
            try {
                player.setLoopCount(music ? -1 : 1);
                player.start();
            } catch (Exception e) {
            }
        }
    }


    // Sound 0 is the menu click.
    private static void playClick() {
        playSound(0);
    }


    /**
     * Adds n percent to the level-loading bar and shows it. The first step of a load puts the
     * bar up from 0; entering screen 6 fills it to 100 and takes it down (loadingFreeze).
     */
    private static void addLoadingProgress(int n) {
        if (!loadingFreeze) {
            loadingFreeze = true;
            overlayMode = 1;
            loadProgress = 0;
            // drawOverlay divides by bannerX: the line hangs at mid-width down to two thirds.
            bannerX = screenWidth >> 1;
            bannerY = screenHeight * 2 / 3;
        }
        loadProgress = Math.min(loadProgress + n, 100);
        paintFrame();
    }


    /**
     * Lays particle index out afresh at the given age: a random direction (a sinTable index), a
     * random speed in pixels per frame, and one of the three frames of the particle image.
     */
    private static void initParticle(int index, int age) {
        particles[index] = random(72);
        particles[index + 1] = age;
        particles[index + 2] = 1 + random(4);
        particles[index + 5] = -random(3) * (particleImage.getWidth() / 3);
    }


    // The distance flown after age frames, across; sinTable holds 5 degree steps scaled by 100.
    private static int projectX(int age, int direction, int speed) {
        return age * speed * sinTable[(direction + 18) % 72] / 100;
    }


    private static int projectY(int age, int direction, int speed) {
        return age * speed * sinTable[direction] / 100;
    }


    /**
     * Both characters walk the areas that command 82 loaded for the level, so there is nothing
     * to select per character.
     */
    private static void selectWalkAreas(int characterId) {
    }


    /**
     * Hands a game key in screen 6 to the scripts: listener list 2, filled by command 6, pairs a
     * game action with a function, as lists 0 and 1 do for variables and flags.
     */
    private static void handleGameKey(int action) {
        try {
            short[] table = variableLists[2];
            for (int i = table.length - 2; i >= 0; i -= 2) {
                if (table[i] == action) {
                    int threadIndex = findFreeThread();
                    threadLocals[threadIndex][3] = (short) action;
                    startThread(table[i + 1], false, threadIndex, false);
                    break;
                }
            }
        } catch (Exception e) {
        }
    }


    // The left soft key leaves the level, saving it; during the credits it only skips them.
    private static void onLeftSoftKey() {
        blinkSoftKeys();
        stopSession(!endingStarted);
    }


    // Leaves the level or the credits for the main menu, saving the game first if asked to.
    private static void stopSession(boolean save) {
        if (save) {
            saveObjects(false);
        }
        endingStarted = false;
        setMessage(null, -1, -1);
        pendingScreen = 2;
    }


    /**
     * Starts level var 32 after commands 83 and 82 have loaded its objects and walkable areas:
     * a continued game first takes back the saved state, then the level is built and shown.
     */
    private static void startLevel(boolean resume) {
        if (resume) {
            loadObjects();
        }
        loadLevel(readVariable(32));
        requestScreen(6, true);
    }


    // Switches off the visual set-pieces of commands 2 to 5.
    private static void resetScene() {
        spriteLayerVisible = false;
        tickerVisible = false;
        particlesVisible = false;
        effectVisible = false;
    }


    // Objects a and b overlap, each rectangle grown by margin on every side.
    private static int checkOverlap(int a, int b, int margin) {
        // Example: a at x 0 with width 10, b at x 12 and margin 3 overlap horizontally, since 12 -
        // 3 is less than 10.
        if (objectX(a) - margin < objectX(b) + objectWidth(b) && objectX(b) - margin < objectX(a) + objectWidth(a)
                && objectY(a) - margin < objectY(b) + objectHeight(b) && objectY(b) - margin < objectY(a) + objectHeight(a)) {
            return 65535;
        }
        return 0;
    }


    // Objects a and b stand within distance of each other.
    private static int checkDistance(int a, int b, int distance) {
        int dx = objectX(a) - objectX(b);
        int dy = objectY(a) - objectY(b);
        // Distances run between top-left corners; objects 3 across and 4 down are within 5.
        return dx * dx + dy * dy <= distance * distance ? 65535 : 0;
    }


    // Stops the music that the menu, command 75 and the credits start.
    private static void stopSound() {
        stopPlayer(true);
    }


    /**
     * 8: the game loop has ended, and an exit that command 89 confirmed becomes the quit that
     * closes the MIDlet. 3 is destroyApp: the options are kept on the way out. 0 comes before the
     * static tables exist, and the other events need nothing.
     */
    private static void lifecycleEvent(int event) {
        if (event == 8 && exitRequested) {
            quitRequested = true;
        } else if (event == 3) {
            saveOptions();
        }
    }


    /**
     * A pause silences both players; the end of a pause moves the start of every timed tween on
     * by the time hidden, so timers such as the 120 s hint timer do not jump.
     */
    private static void pauseChanged(boolean paused) {
        if (paused) {
            stopAllSounds();
        } else {
            long hidden = System.currentTimeMillis() - hideTime;
            for (int i = entryStartTimes.length - 1; i >= 0; i--) {
                entryStartTimes[i] += hidden;
            }
        }
    }


    // The menu music stopped by the pause starts again.
    private static void onResume() {
        if (musicOn && screenState == 2) {
            playSound(22);
        }
    }


    // Drops pending input, so an earlier key neither moves a character nor skips the splash.
    private static void setDefaultKeys() {
        resetKeys();
        releasePending = false;
        moveAction = 0;
    }

    /**
     * Sets the message (null clears it) and wraps it for its box: mode 1 is the confirm dialog
     * on the menu panel, 2 a message box in the lower third, 4 the credits, laid out as one page
     * that scrolls up from the bottom edge (contentTop is their offset, see drawFrame).
     */
    private static void setMessage(char[] text, int mode, int style) {
        messageText = text;
        textLayout = null;
        textPosition = 0;
        if (text == null) {
            return;
        }
        // Pages are a third of the screen by default, the screen less two bars for confirm boxes,
        // and unlimited for the credits.
        int pageHeight = screenHeight / 3;
        if (mode == 1) {
            pageHeight = screenHeight - (bannerHeight << 1);
        } else if (mode == 4) {
            pageHeight = 32767;
            contentTop = screenHeight;
        }
        // Releasing the menu images at a level start drops the background a message box needs.
        if (dialogVisible && dialogBackground == null) {
            dialogBackground = loadImage("/m.bin", 4, 0, 0);
        }
        // Lines keep a button-strip third free on each side, as far as the menu rows are indented.
        textLayout = wrapText(text, '\0', screenWidth - (markerWidth << 1), pageHeight, style, 2, true);
    }


    /**
     * Mode 0 (menu): frameTime is the frame time, added to the time the page has been shown; runMenu
     * turns the pages itself. Mode 2 (showMessage): a confirm key or the page's reading time
     * turns the page, and the last page ends the message.
     */
    private static void advanceText(int frameTime, int mode) {
        if (mode == 0) {
            textPosition += frameTime;
            return;
        }
        // The held action (11 from commands 67/94) skips the message and stays held, so that
        // showMessage lets it skip the following ones too.
        if (currentAction == heldAction) {
            menuDone = true;
        } else if (currentAction == 9 || currentAction == 10
                || System.currentTimeMillis() - dialogStartTime >= textLayout[14]) {
            resetKeys();
            if (isLayoutComplete(textLayout)) {
                menuDone = true;
            } else {
                layoutNextPage(messageText, textLayout);
                dialogStartTime = System.currentTimeMillis();
            }
        }
    }


    // Draws the current page of the message into the frame being painted.
    private static void drawTextBox() {
        Graphics g = currentGraphics;
        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
        int top;
        if (endingStarted) {
            // drawFrame skips the scene during the credits, so the old frame is cleared here, in
            // white because the font is drawn on the light menu and dialog backgrounds elsewhere.
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            top = contentTop;
        } else if (dialogState == 0) {
            // Confirm dialog (menu style 3): centred on the panel above the bottom bar.
            top = screenHeight - bannerHeight - textLayout[7] >> 1;
        } else {
            // Message: a box at the bottom as tall as the tallest page, so it keeps its size.
            // Without dialogVisible the text lies on the frame painted before the message.
            int boxTop = screenHeight - textLayout[8] - markerWidth;
            top = boxTop + (markerWidth >> 1);
            if (dialogVisible) {
                fillTiled(g, dialogBackground, 0, boxTop, screenWidth, screenHeight - boxTop);
            }
        }
        drawLayout(screenWidth >> 1, top, 0, 0, messageText, textLayout, null);
        // The soft keys of the confirm dialog: paintFrame draws the bottom bar for lists only.
        if (!endingStarted && dialogState == 0) {
            drawBottomBar(g);
        }
    }


    /**
     * Tiles the dialog background over the whole screen: the rows, the header and the two ends
     * of the bottom bar cover only parts of it. loadMenuImages loads the image only with
     * dialogVisible, which a style-0 menu forces on; otherwise the menu lies on the last frame.
     */
    private static void drawMenuBackground(Graphics g) {
        if (dialogVisible) {
            fillTiled(g, dialogBackground, 0, 0, screenWidth, screenHeight);
        }
    }


    /**
     * Draws the header frame across the top and, when menuJump is set, its text centred in the
     * title row that loadMenuImages reserves below the header (rowHeight + 2 tall).
     */
    private static void drawMenuTitle(Graphics g) {
        fillTiled(g, menuHeaderImage, 0, 0, screenWidth, menuHeaderImage.getHeight());
        if (menuJump >= 0) {
            char[] title = getText(menuJump);
            drawRun(0, title, 0, title.length, screenWidth - measureRun(0, title, 0, title.length) >> 1,
                    menuHeaderImage.getHeight() + (rowHeight + 2 - textLineHeight >> 1));
        }
    }


    /**
     * Draws the scroll bar in the column the rows leave free at rightX (the thumb's width): the
     * track tiled down the list, the thumb thumbOffset below the list top.
     */
    private static void drawScrollBar(Graphics g, int rightX, int thumbOffset) {
        int x = rightX - scrollThumbImage.getWidth();
        // The stored clip may still be a row indicator's, and fillTiled only narrows it.
        setClipAndSave(g, x, contentTop, scrollThumbImage.getWidth(), scrollTrackHeight);
        fillTiled(g, scrollTrackImage, x, contentTop, scrollThumbImage.getWidth(), scrollTrackHeight);
        g.drawImage(scrollThumbImage, x, contentTop + thumbOffset, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Drops the message and paints a frame without it, so that the next message is drawn on a
     * clean frame (the '0' key paints one the same way before its message).
     */
    private static void clearDialog() {
        setMessage(null, -1, -1);
        paintFrame();
    }

}
