import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] tileMap;
    private static byte[] animBankBytes;
    private static byte[] tileData;
    private static int pathIndex;
    private static int frameCounter;
    private static int pendingCommand = -1;
    private static long[] entryStartTimes;
    private static int[] slotValues;
    private static int[] entryElapsed;
    private static int[] entryTotals;
    private static int[] cellFlags;
    private static int[] cellCounts;
    private static int[] cellLevels;
    private static boolean[] cellVisited;
    private static boolean[] cellLocked;
    private static boolean[] dirtyFlags;
    private static int[] entryFrom;
    private static int[] entryTo;
    private static int[] baseOffsets;
    private static int[] entryOffsets;
    private static int[] scratch = new int[1];
    private static int pendingAction2;
    private static int lastKey = -1;
    private static int cameraX;
    private static int cameraY;
    private static int curY;
    private static int cameraY2;
    private static int cameraX2;
    private static boolean levelReady;
    private static Image background;
    private static Image strip;
    private static Image panelImage;
    private static int bannerHeight;
    private static Image layerImage;
    private static Image icons;
    private static Image frame;
    private static Image mask;
    private static Image barImage;
    private static Image fontImage;
    private static int badgeTimer;
    private static int bufferCount;
    private static int activeScene;
    private static boolean autoMove;
    private static int keyLeftState;
    private static int frameCounter2;
    private static boolean soundOn;
    private static int currentSlot = 0;
    private static int scrollX;
    private static int scrollY;
    private static int hoverC;
    private static int dragX;
    private static int dragY;
    private static boolean fireHeld;
    private static int pressedKey = -1;
    private static int lastIndex = -1;
    private static boolean hardMode;
    private static boolean gameOver;
    private static int scrollOffset;
    private static int selCol;
    private static boolean alternateBackdrop;
    private static long frameStartMs;
    private static long lastTickTime;
    private static String statusText;
    private static boolean debugMode = false;
    private static int levelHeight;
    private static boolean firstRun = true;
    private static int ammo;
    private static Image endImage;
    private static int comboCount;
    private static int deathCount;
    private static boolean bossAlive;
    private static short[] hitTable = {26, 33, 31, 26, 48, 57, 65, 68, 71, 75, 78, 83, 90, 100, 101, 104, 110};
    private static int[] whiteCols = new int[12];
    private static int barY;
    private static int barWidth;
    private static int bannerY;
    private static int bannerX;
    private static int barMax;
    private static long deadline = -1L;
    private static boolean hintShown = false;
    private static byte[] sinTable = {0, 9, 17, 26, 34, 42, 50, 57, 64, 71, 77, 82, 87, 91, 94, 97, 98, 100, 100, 100, 98,
            97, 94, 91, 87, 82, 77, 71, 64, 57, 50, 42, 34, 26, 17, 9, 0, -9, -17, -26, -34, -42, -50, -57, -64, -71,
            -77, -82, -87, -91, -94, -97, -98, -100, -100, -100, -98, -97, -94, -91, -87, -82, -77, -71, -64, -57, -50,
            -42, -34, -26, -17, -9};
    private static boolean moveBlocked;
    private static int frameSkip;
    private static boolean releasePending;
    private static Random random = new Random(System.currentTimeMillis());
    private static Image titleImage;
    private static boolean dimmed;
    private static Image backgroundImage2;
    private static Image buttonImage;
    private static int[] hotspots;
    private static boolean initialized = false;
    private static Image[] digitImages;
    private static byte[] letterIndices;
    private static boolean optionEnabled;
    private static boolean canSkip;
    private static int headerHeight;
    private static int headerX;
    private static short[] spawnPoints = {68, 106, 2, 184, 68, 0, 148, 66, 0, 146, 92, 2, 91, 117, 2, 114, 106, 2, 35, 100, 2,
            108, 62, 0, 121, 29, 0, 60, 92, 2, 161, 34, 1, 192, 25, 0, 126, 155, 2, 217, 155, 2, 148, 106, 2, 54, 118,
            2, 87, 156, 2, 170, 153, 2, 33, 33, 0, 166, 120, 2, 71, 68, 1, 74, 45, 1, 27, 66, 0, 127, 121, 2, 185, 105,
            2, 86, 31, 1};
    private static Image[] effectImages;
    private static boolean paused;
    private static int lives;
    private static int maxLives = 3;
    private static long lastSaveTime = 0L;
    private static int[] eventIds = {4352, 4353, 4354, 4355, 4356, 4357, 4358, 4359, -1, -1, 4362, 4363, 4364, 4365, 4366,
            4367, 4368, 4369, 4370, 4371, 4372, 4373, -2147479274, -2147479273};
    private static int selectedItem = -1;
    private static int selectedRow = -1;
    private static int selectedColumn = -1;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuItemCount;
    private static int menuScroll;
    private static int[] menuItems;
    private static int menuSelection;
    private static boolean menuVisible = true;
    private static long menuOpenTime;
    private static int popupX;
    private static int popupY;
    private static int popupTimer;
    private static Image arrowUpImage = null;
    private static Image arrowDownImage = null;
    private static Image arrowLeftImage = null;
    private static Image arrowRightImage = null;
    private static Image softkeyLeftImage = null;
    private static Image softkeyRightImage = null;
    private static Image cursorImage = null;
    private static Image checkboxImage = null;
    private static Image checkedImage = null;
    private static Image sliderImage = null;
    private static Image knobImage = null;
    private static Image dialogImage = null;
    private static boolean dialogOpen;
    private static int dialogWidth;
    private static int dialogHeight;
    private static boolean needsRepaint;
    private static boolean fullRepaint;
    private static boolean layoutDirty;
    private static int[][] layoutRects = null;
    private static boolean layoutReady = false;
    private static Image[] tileImages;
    private static int tileCols;
    private static int tileRows;
    private static int tileWidth;
    private static int tileHeight;
    private static short[] tileIndices;
    private static int tileLayerCount;
    private static short[][] tileLayers;
    private static Image[] tilesetImages;
    private static int[] tileOffsetsX;
    private static int[] tileOffsetsY;
    private static int tileAnimFrame = 0;
    private static byte[] collisionMap;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapLayer;
    private static volatile boolean running = true;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static String[] appPropertyKeys = {"MIDlet-Version", "GET_MORE_GAMES_URL"};
    private static short[][] animHeaders;
    private static byte[][][] animFrameData;
    private static byte[][] animFlags;
    private static short[][][] animParts;
    private static short[][] bankData;
    private static Image[] bankImages;
    private static int bankCursor;
    private static short[][] objectData;
    private static int cameraPosX;
    private static int cameraPosY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewLeft;
    private static int viewTop;
    private static int[] textOffsets;
    private static DataInputStream resourceStream;
    private static int resourceIndex;
    private static String resourceName;
    private static int textBankIndex;
    private static char[] textBuffer;
    private static char[][] textLines;
    private static short[] textLineWidths;
    private static boolean[] textLineFlags;
    private static byte[] fontWidths;
    private static short[] fontOffsets;
    private static int[] fontColors;
    private static int[] fontOutlineColors;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textScroll;
    private static int textLineCount;
    private static int textPage;
    private static boolean textVisible;
    private static int textId;
    private static boolean textWaiting;
    private static int textSpeed;
    private static long textStartTime;
    private static int lastTextId;
    private static int textCursor;
    private static boolean saveDirty;
    private static ByteArrayOutputStream saveBuffer;
    private static RecordStore recordStore;
    private static int recordId;
    private static int currentIndex;
    private static boolean scriptsRunning;
    private static short[] scriptIds;
    private static short[] scriptPositions;
    private static int[][] scriptRegisters;
    private static int[] scriptWaitTimes;
    private static short[][] scriptStacks;
    private static short[][] scriptArgs;
    private static byte[][] scriptArgTypes;
    private static byte[] scriptStates;
    private static byte[][] scriptFlags;
    private static int[] scriptTimers;
    private static byte[] scriptCode;
    private static int scriptCodeLength;
    private static short[][] scriptLocals;
    private static int[] scriptParams;
    private static int[] scriptResults;
    private static int scriptVariableCount;
    private static int scriptGlobalCount;
    private static volatile boolean scriptLock;
    private static int[] scriptVariables;
    private static short[] scriptEntryPoints;
    private static byte[] scriptOpcodes;
    private static short[][] scriptTables;
    private static short[] scriptJumpTable;
    private static int scriptCount;
    private static boolean musicEnabled;
    private static boolean sfxEnabled;
    private static boolean vibrationEnabled;
    private static int musicTrack;
    private static int sfxTrack;
    private static Player musicPlayer;
    private static Player sfxPlayer;
    private static char[][] menuLabels;
    private static StringBuffer textBuilder;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int[] speedDelays;
    private static int longDelay;
    private static int currentDelay;
    private static char[] dashChars;
    private static Image[] fontImages;
    private static String[] textStrings;
    private static int[][] particleData;
    private static int[][] particleVelocities;
    private static short[] pathXs;
    private static short[] pathYs;
    private static boolean[] layerVisible;
    private static boolean[] layerDirty;
    private static int[][][] levelObjects;
    private static int[] levelObjectCounts;
    private static int[] levelObjectTypes;
    private static int[] softkeyIds;
    private static GameScreen instance;
    private static GameMidlet midlet;
    private static Display display;
    private static volatile Thread gameThread;
    private static volatile int screenState;
    private static int nextState;
    private static boolean stateChanged;
    private static volatile int stateTimer;
    private static volatile long frameTime;
    private static volatile long lastFrameTime;
    private static int fps;
    private static long fpsTimer;
    private static int fpsFrames;
    private static long frameDuration;
    private static long frameEndTime;
    private static volatile boolean canvasShown;
    private static volatile boolean suspended;
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    private static boolean bufferReady;
    private static volatile int keyCode;
    private static volatile int gameAction;
    private static volatile int heldKeyCode;
    private static volatile int heldGameAction;
    private static volatile boolean keyRepeat;
    private static volatile long keyPressTime;
    private static volatile long keyRepeatTime;
    private static boolean pointerDown;
    private static int bufferSize;

    static {
        int[] colors = {-16777216, -11834152, -3511040};
        resourceIndex = -1;
        textBankIndex = -1;
        textVisible = false;
        textId = -1;
        textWaiting = false;
        lastTextId = -999;
        // Script state is sized for 16 threads, each with 15 registers, a 16-entry stack and 30
        // arguments.
        scriptIds = new short[16];
        scriptPositions = new short[16];
        scriptRegisters = new int[16][15];
        scriptWaitTimes = new int[16];
        scriptStacks = new short[16][16];
        scriptArgs = new short[16][30];
        scriptArgTypes = new byte[16][30];
        scriptStates = new byte[16];
        scriptFlags = new byte[16][5];
        scriptTimers = new int[16];
        scriptLocals = new short[16][];
        scriptParams = new int[16];
        scriptResults = new int[16];
        musicEnabled = true;
        sfxEnabled = false;
        vibrationEnabled = false;
        textBuilder = new StringBuffer();
        (new Random[1])[0] = new Random();
        speedDelays = new int[]{750, 500, 250};
        // Three times the middle speed: 1500 ms.
        longDelay = 3 * speedDelays[1];
        currentDelay = speedDelays[1];
        dashChars = new char[]{'-'};
        softkeyIds = new int[]{0, 0};
        nextState = -1;
        stateChanged = false;
        stateTimer = 0;
        frameTime = 0L;
        lastFrameTime = 0L;
        canvasShown = true;
        suspended = false;
        bufferReady = false;
        // -99999 stands for no key, since it lies outside the range of ordinary key codes.
        keyCode = -99999;
        gameAction = 0;
        heldKeyCode = -99999;
        heldGameAction = 0;
        keyRepeat = false;
        pointerDown = false;
        bufferSize = 1024;
    }

    /**
     * Sizes the tables for 77 animations and 15 banks/object slots. screenWidth and screenHeight
     * must already be set, since the view takes its size from them.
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
        cameraPosY = 0;
        cameraPosX = 0;
        viewTop = 0;
        viewLeft = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        // -1 marks a slot with no animation id recorded.
        for (int n = (tileMap = new int[15]).length - 1; n >= 0; n--) {
            tileMap[n] = -1;
        }
        animBankBytes = loadResource("/animBanks.bin", 0);
        // Per-bank reference counts, kept by updateBankRefs; a bank is freed when its count drops
        // back to zero.
        tileData = new byte[15];
        for (int n = 0; n < 15; n++) {
            tileData[n] = 0;
        }
    }

    // Loads the bank on first use; bank n lives at entries 2n+1 and 2n+2 of the resource.
    private static short[] getAnimBank(int bank) {
        if (bankData[bank] == null) {
            int entry = (bank << 1) + 1;
            loadAnimBank(bank, loadResourceEntry("/animBanks.bin", entry, 0, 0), openResourceStream("/animBanks.bin", entry + 1));
        }
        return bankData[bank];
    }

    /**
     * Does nothing when the animation has no header.
     */
    private static void unloadAnim(int anim) {
        if (animHeaders[anim] != null) {
            // Runs before clearAnim, while the header and parts it reads are still in place.
            updateBankRefs(anim, false);
            clearAnim(anim);
        }
    }

    // Adjusts the reference counts of the banks used by the animation, loading or freeing them.
    private static void updateBankRefs(int anim, boolean acquire) {
        // An animation can reach up to 8 banks, numbered from the base bank in header field 3.
        boolean[] used = new boolean[8];
        for (int n = 0; n < 8; n++) {
            used[n] = false;
        }
        short[][] parts = animParts[anim];
        short partCount = animHeaders[anim][2];
        for (int n = 0; n < partCount; n++) {
            byte flags;
            // Part flags sit in the second half of animFlags, after partCount entries. Parts whose
            // bits 1-2 equal 1 are skipped and hold no bank references.
            if (((flags = animFlags[anim][partCount + n]) >> 1 & 3) != 1) {
                int stride = 5;
                // Records are 5 shorts, or 7 when the part's top flag bit is set; the bank field
                // is always the last short of a record.
                if ((flags & 0x80) != 0) {
                    stride += 2;
                }
                // Walks the records from the last one back to the first.
                for (int m = parts[n].length / stride - 1; m >= 0; m--) {
                    int offset = m * stride;
                    // Only records whose second field is positive count toward bank usage.
                    if (parts[n][offset + 1] > 0) {
                        // Bits 4-6 give a bank offset of 0-7.
                        used[(parts[n][offset + stride - 1] & 0x70) >> 4] = true;
                    }
                }
            }
        }
        for (int n = 0; n < 8; n++) {
            if (used[n]) {
                // Base plus offset must stay below 15, the size of the bank tables.
                int bank = animHeaders[anim][3] + n;
                // Counts are bytes, so one bank can hold at most 127 references.
                tileData[bank] += acquire ? 1 : -1;
                if (acquire) {
                    // Loads the bank if it is not yet resident; already loaded banks are returned
                    // as is.
                    getAnimBank(bank);
                } else if (tileData[bank] == 0) {
                    // Dropping both arrays at zero lets the next acquire reload the bank from the
                    // resource.
                    bankData[bank] = null;
                    bankImages[bank] = null;
                }
            }
        }
    }

    /**
     * Places an object in the first free slot and returns that slot. Extra data, when given, goes
     * in front of the state block.
     */
    private static int addSprite(int animId, short[] extra) {
        int startFrame = getExtra(animId, 0);
        int x = getField(animId, 3);
        int y = getField(animId, 4);
        int slot = -1;
        // The first null entry wins, so freed slots are reused lowest first.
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
                // Layout: data[0] holds the index where the state begins. With 3 extra shorts the
                // array holds 14 shorts, data[0] = 4, extra fills 1-3, state fills 4-13, x goes to
                // 8 and y to 9.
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
            // A negative start frame is stored but leaves the state uninitialised.
            data[base] = (short) startFrame;
            if (startFrame >= 0) {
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
        // Holds the folded id, so checks against 138 in updateWalkAnim also cover 139-142.
        tileMap[slot] = animId;
        return slot;
    }

    /**
     * Events are passed on only in screen state 6 and dropped in all others.
     */
    private static void dispatchEvent(int type, int target, int param) {
        switch (screenState) {
            case 6:
                {
                    int thread = findFreeThread();
                    // writeVariable writes to the current thread, so the new thread is made
                    // current while its variables 12-14 get the event arguments, then the caller's
                    // index is restored.
                    int savedIndex = currentIndex;
                    currentIndex = thread;
                    writeVariable(12, type, true);
                    writeVariable(13, target, true);
                    writeVariable(14, param, true);
                    currentIndex = savedIndex;
                    // Starts script entry 2 on the thread that now holds the arguments.
                    startThread(2, false, thread, true);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Copies state fields 4 and 5, where addSprite stores x and y, to the object's position.
     */
    private static void syncObjectPosition(int id) {
        int index = findIndexOf(id);
        setObjectPosition(id, getStateValue(index, 4), getStateValue(index, 5));
    }

    // Switches the sprite's animation to match its movement direction.
    private static boolean updateWalkAnim(int sprite, int dx, int dy) {
        // Any movement clears the frame-skip count, and a pending key release also clears the
        // combo and death counts.
        frameSkip = 0;
        if (releasePending) {
            resetKeys();
            comboCount = 0;
            deathCount = 0;
        }
        int anim;
        switch (anim = getStateValue(sprite, 0)) {
            // Moving states 25-28 (down, left, right, up) switch to idle 32-35 when motion on
            // their axis stops, or turn around when it reverses. Motion across the axis keeps the
            // current animation.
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
            // Idle states of both sets pick the set from the folded id: sprites folded to 138 use
            // 25-28, all others use 55-58.
            case 32:
            case 33:
            case 34:
            case 35:
            case 63:
            case 64:
            case 65:
            case 66:
                // Horizontal motion takes priority over vertical. With no motion at all the idle
                // animation stays as it is.
                if (dx > 0) {
                    if (tileMap[sprite] == 138) {
                        if (anim != 27) {
                            initState(sprite, 27);
                        }
                    } else if (anim != 57) {
                        initState(sprite, 57);
                    }
                } else if (dx < 0) {
                    if (tileMap[sprite] == 138) {
                        if (anim != 26) {
                            initState(sprite, 26);
                        }
                    } else if (anim != 56) {
                        initState(sprite, 56);
                    }
                } else if (dy > 0) {
                    if (tileMap[sprite] == 138) {
                        if (anim != 25) {
                            initState(sprite, 25);
                        }
                    } else if (anim != 55) {
                        initState(sprite, 55);
                    }
                } else if (dy < 0) {
                    if (tileMap[sprite] == 138) {
                        if (anim != 28) {
                            initState(sprite, 28);
                        }
                    } else if (anim != 58) {
                        initState(sprite, 58);
                    }
                }
                return true;
            // Moving states 55-58 follow the same rules, with idle states 63-66.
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
            // Returns false and leaves the animation unchanged when it is not one of the walk or
            // idle states.
            default:
                return false;
        }
    }

    // Steps > 0 run the tween by frame count; otherwise it is timed over duration milliseconds.
    private static void startTween(int slot, int from, int to, int duration, int steps, int repeat, boolean reverse) {
        // A repeat count of 0 still plays once; -1 makes stepTween restart without end; larger
        // counts are used up one per pass.
        if (repeat == 0) {
            repeat = 1;
        }
        // Start time for timed mode, and reset on every restart so each pass is timed from zero.
        entryStartTimes[slot] = System.currentTimeMillis();
        entryFrom[slot] = from;
        baseOffsets[slot] = from;
        entryTo[slot] = to;
        dirtyFlags[slot] = false;
        cellVisited[slot] = false;
        slotValues[slot] = duration;
        entryTotals[slot] = steps;
        cellFlags[slot] = 0;
        cellLevels[slot] = repeat;
        cellLocked[slot] = reverse;
        // Per-step delta, truncated toward zero: 0→10 in 4 steps gives 2, and 10→0 gives -2.
        cellCounts[slot] = steps > 0 ? (to - from) / steps : to - from;
        // Both branches give the size of the division remainder: 0→10 in 4 steps gives 10 - 2*4 =
        // 2, and 10→0 gives 10 + (-2)*4 = 2.
        entryOffsets[slot] = to - from > 0 ? to - from - cellCounts[slot] * steps : from - to + cellCounts[slot] * steps;
        // Step index at which stepTween grows the delta by one: 4 - 2 = 2 in the example. In timed
        // mode steps <= 0, so this is <= 0 and never matches the step counter, which is at least
        // 1.
        entryOffsets[slot] = entryTotals[slot] - entryOffsets[slot];
    }

    /**
     * Advances the tween one step and returns its current value; on completion it returns the end
     * value, or restarts when repeats remain.
     */
    private static int stepTween(int slot) {
        cellFlags[slot]++;
        // A set dirty flag ends the tween on this call without advancing the value.
        if (dirtyFlags[slot]) {
            cellVisited[slot] = true;
        } else {
            // From here on the step grows by one to absorb the division remainder.
            if (cellFlags[slot] == entryOffsets[slot]) {
                if (cellCounts[slot] > 0) {
                    cellCounts[slot]++;
                } else {
                    cellCounts[slot]--;
                }
            }
            // Frame mode adds the delta once per call and finishes after steps calls, whatever
            // time has passed.
            if (entryTotals[slot] > 0) {
                baseOffsets[slot] += cellCounts[slot];
                cellVisited[slot] = cellFlags[slot] >= entryTotals[slot];
            } else {
                entryElapsed[slot] = (int) (System.currentTimeMillis() - entryStartTimes[slot]);
                // Clamped so a clock that steps backwards cannot move the value before its start.
                if (entryElapsed[slot] < 0) {
                    entryElapsed[slot] = 0;
                }
                cellVisited[slot] = entryElapsed[slot] >= slotValues[slot];
                // Linear in elapsed time: 0→200 over 1000 ms gives 50 at 250 ms. Duration must be
                // nonzero here, and elapsed times total change must fit in an int.
                baseOffsets[slot] = entryFrom[slot] + entryElapsed[slot] * cellCounts[slot] / slotValues[slot];
            }
        }
        // The last value is always snapped to the target, so truncation in the delta never leaves
        // it short.
        if (cellVisited[slot]) {
            baseOffsets[slot] = entryTo[slot];
            int repeat;
            // Only counts above 1 or -1 restart; a count of 1 ends here with the value held at the
            // target.
            if ((repeat = cellLevels[slot]) > 1 || repeat == -1) {
                int from = entryFrom[slot];
                int to = entryTo[slot];
                if (repeat > 1) {
                    repeat--;
                }
                // With reverse set, each pass runs back the way the last one came, giving a
                // back-and-forth motion.
                if (cellLocked[slot]) {
                    from = entryTo[slot];
                    to = entryFrom[slot];
                }
                // startTween resets the value to the new start, so a non-reversing loop returns
                // its start value, not the target, on the call that completes a pass.
                startTween(slot, from, to, slotValues[slot], entryTotals[slot], repeat, cellLocked[slot]);
            }
        }
        return baseOffsets[slot];
    }

    /**
     * Advances one step, repaints, then waits delay ms when delay is positive; returns the value
     * from before the paint.
     */
    private static int tickTween(int slot, int delay) {
        int result = stepTween(slot);
        paintFrame();
        if (delay > 0) {
            sleepAndMeasure(delay);
        }
        return result;
    }
}
