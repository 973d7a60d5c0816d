import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] sharedValues;
    private static byte[] sharedBytes;
    private static int selectedIndex = -1;
    private static long[] tweenStartTimes;
    private static int[] tweenFromValues;
    private static int[] tweenElapsed;
    private static int[] tweenToValues;
    private static int[] tweenDurations;
    private static int[] tweenValues;
    private static int[] tweenDelays;
    private static boolean[] tweenFinished;
    private static boolean[] tweenLooping;
    private static boolean[] tweenPaused;
    private static int[] tweenModes;
    private static int[] tweenRepeatCounts;
    private static int[] tweenTargets;
    private static int[] tweenParams;
    private static int[] fontLineHeights = new int[1];
    private static int focusedItem;
    private static int currentEventId;
    private static int loadingStage;
    private static int currentSound;
    private static boolean gameOver;
    private static Image panelImage;
    private static Image waitImage;
    private static Image buttonImage;
    private static int buttonHeight;
    private static Image oluvkoImage;
    private static Image metrImage;
    private static Image lnImage;
    private static Image buttonExtraImage;
    private static int scriptPosition;
    private static int scriptLine;
    private static int activeScene;
    private static boolean repaintNeeded;
    private static int initStage = 0;
    private static int stackDepth;
    private static int returnAddress;
    private static int scriptTimer;
    private static int currentFunction;
    private static boolean timerResumed;
    private static int lastKey = -1;
    private static boolean keyHeld;
    private static boolean levelStarted;
    private static long startTime;
    private static String moreGamesUrl;
    private static int buttonTextOffset;
    private static boolean firstMenuVisit = true;
    private static int elapsedGameTime;
    private static Image splashImage;
    private static int scoreValue;
    private static int comboValue;
    private static short[] layoutTable = {26, 33, 31, 26, 48, 57, 65, 68, 71, 75, 78, 83, 90, 100, 101, 104, 110};
    private static int[] slotIndices = new int[12];
    private static int loadProgress;
    private static boolean bonusActive;
    private static boolean demoMode = false;
    private static boolean levelFailed;
    private static boolean levelWon;
    private static boolean timeUp;
    private static int menuChoice;
    private static int buttonWidth;
    private static boolean dialogVisible;
    private static byte[] functionData;
    private static int fadeState;
    private static int fadeLevel;
    private static volatile boolean fadeIdle = true;
    private static int fadeTarget;
    private static String[] propertyKeys = {"MIDlet-Version", "GET_MORE_GAMES_URL"};
    private static byte[][][] packedData;
    private static byte[][] packedIndex;
    private static byte[] scriptData;
    private static int scriptLength;
    private static boolean vibrationEnabled;
    private static boolean soundEnabled;
    private static Image[] fontImages;
    private static String[] fontChars;
    private static int[][] fontGlyphPositions;
    private static int[][] fontGlyphSizes;
    private static short[] fontSpacings;
    private static short[] fontHeights;
    private static boolean[] fontSingleChars;
    private static boolean[] fontHasGlyphData;
    private static int[][][] fontGlyphData;
    private static int[] fontColors;
    private static int[] fontStyles;
    private static ActionMidlet midlet;
    private static Display display;
    private static volatile Thread gameThread;
    private static volatile int screenState;
    private static int requestedScreen;
    private static boolean quitRequested;
    private static int sleepGranularity;
    private static long frameStartTime;
    private static int sleepCarry;
    private static long totalTime;
    private static long sessionTime;
    private static int screenWidth;
    private static int screenHeight;
    private static Graphics graphics;
    private static Image overlayImage;
    private static boolean suppressOverlay;
    private static int sleepScale;

    public final void run() {
        int frameTime = 30;
        setFullScreenMode(true);
        // Keep asking until this canvas is really the current one, retrying every 20 ms.
        while (display.getCurrent() != this) {
            display.setCurrent(this);
            try {
                Thread.sleep(20L);
            } catch (Exception e1) {}
        }
        setFullScreenMode(true);
        // Width and height can read as zero until the canvas is shown, so poll until both are
        // known.
        while (screenWidth == 0 || screenHeight == 0) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            try {
                Thread.sleep(100L);
            } catch (Exception e1) {}
        }
        graphics = null;
        graphics = getGraphics();
        paintFrame();
        runGarbageCollection();
        // Average the system clock's tick size over eight samples
        sleepGranularity = 0;
        for (int sample = 0; sample < 8; sample++) {
            long tickStart = System.currentTimeMillis();
            long tick;
            // Wait for the clock to change first, so each sample starts on a tick boundary and
            // measures one whole tick.
            while ((tick = System.currentTimeMillis()) == tickStart) {
                Thread.yield();
            }
            int step;
            while ((step = (int) (System.currentTimeMillis() - tick)) == 0) {
                Thread.yield();
            }
            sleepGranularity += step;
        }
        // Divide the sum of the eight samples by eight.
        sleepGranularity >>= 3;
        handleCommand(7);
        // The loop ends when quit is requested or when gameThread no longer refers to this thread.
        while (Thread.currentThread() == gameThread && !quitRequested) {
            updateState();
            switch (screenState) {
                case 0:
                    {
                        System.gc();
                        keyHeld = false;
                        suppressOverlay = true;
                        // Eight tween slots; slot 7 drives the fade in updateState and slot 4
                        // holds the level timer.
                        tweenStartTimes = new long[8];
                        tweenFromValues = new int[8];
                        tweenElapsed = new int[8];
                        tweenToValues = new int[8];
                        tweenDurations = new int[8];
                        tweenValues = new int[8];
                        tweenDelays = new int[8];
                        tweenFinished = new boolean[8];
                        tweenLooping = new boolean[8];
                        tweenPaused = new boolean[8];
                        tweenModes = new int[8];
                        tweenRepeatCounts = new int[8];
                        tweenTargets = new int[8];
                        tweenParams = new int[8];
                        initStage = 2;
                        startTween(1, 0, 7, -1, 7, 0, false);
                        // The property may be absent, so it is trimmed only when present.
                        if ((moreGamesUrl = ((MIDlet) midlet).getAppProperty(propertyKeys[1])) != null) {
                            moreGamesUrl = moreGamesUrl.trim();
                        }
                        advanceProgress(1, 1);
                        fontImages = new Image[1];
                        fontChars = new String[1];
                        fontGlyphPositions = new int[1][];
                        fontHeights = new short[1];
                        fontSingleChars = new boolean[1];
                        fontGlyphSizes = new int[1][];
                        fontSpacings = new short[1];
                        fontHasGlyphData = new boolean[1];
                        fontGlyphData = new int[1][][];
                        fontColors = new int[1];
                        fontStyles = new int[1];
                        for (int font = 0; font < 1; font++) {
                            Image image = loadImage("/FNT.bin", 0, 0, 0);
                            byte[] bs = loadResource("/FNT.bin", 1);
                            fontImages[0] = image;
                            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bs));
                            try {
                                // Font layout: glyph count, flag byte, height, spacing, then per
                                // glyph its characters, optional int data, position and size.
                                short glyphCount = stream.readShort();
                                byte fontFlags = stream.readByte();
                                fontSingleChars[0] = (fontFlags & 1) == 1;
                                fontHasGlyphData[0] = (fontFlags & 2) == 2;
                                fontHeights[0] = stream.readShort();
                                fontSpacings[0] = stream.readShort();
                                int[] sizes = fontGlyphSizes[0] = new int[glyphCount];
                                // Each glyph maps to one character, or to two when the flag is clear
                                int charShift = fontSingleChars[0] ? 0 : 1;
                                // With two characters per glyph, 3 glyphs give 6 chars and glyph 2
                                // uses indices 4 and 5.
                                char[] cs = new char[glyphCount << charShift];
                                int[] positions = fontGlyphPositions[0] = new int[glyphCount];
                                int[][] glyphData = fontGlyphData[0] = new int[glyphCount][];
                                for (int glyph = 0; glyph < glyphCount; glyph++) {
                                    cs[glyph << charShift] = stream.readChar();
                                    if (charShift > 0) {
                                        cs[(glyph << charShift) + 1] = stream.readChar();
                                    }
                                    if (fontHasGlyphData[0]) {
                                        // The count is a signed byte read straight into the array
                                        // size.
                                        byte dataCount = stream.readByte();
                                        glyphData[glyph] = new int[dataCount];
                                        for (int index = 0; index < dataCount; index++) {
                                            glyphData[glyph][index] = stream.readInt();
                                        }
                                    }
                                    positions[glyph] = stream.readInt();
                                    sizes[glyph] = stream.readInt();
                                }
                                fontChars[0] = String.valueOf(cs);
                                stream.close();
                            } catch (Exception e1) {}
                            fontStyles[0] = 0;
                            fontLineHeights[0] = getFontHeight(0);
                        }
                        advanceProgress(1, 1);
                        readTexts(openStream("/t", -1));
                        advanceProgress(1, 1);
                        buttonHeight = (buttonImage = loadImage("/b.bin", 11, 0, 0)).getHeight();
                        // The button image holds three equal frames side by side, so a 90 px strip
                        // gives 30 px per frame.
                        buttonWidth = buttonImage.getWidth() / 3;
                        // The shift binds after the subtractions, so the whole gap is halved:
                        // height 24, font 14 and descent 2 give an offset of 4.
                        buttonTextOffset = buttonHeight - getFontHeight(0) - getFontDescent(0) >> 1;
                        buttonExtraImage = loadImage("/b.bin", 12, 0, 0);
                        oluvkoImage = loadImage("/oluvko.png", -1, 0, 0);
                        metrImage = loadImage("/metr.png", -1, 0, 0);
                        advanceProgress(1, 1);
                        waitImage = loadImage("/b.bin", 4, 0, 0);
                        panelImage = loadImage("/b.bin", 6, 0, 0);
                        lnImage = loadImage("/ln.png", -1, 0, 0);
                        advanceProgress(1, 1);
                        scriptLine = 0;
                        scriptPosition = 0;
                        currentFunction = -1;
                        DataInputStream stream = openStream("/functions.bin", -1);
                        functionData = (byte[]) readArray(stream, 1, 1);
                        advanceProgress(1, 1);
                        byte[] scripts = loadResource("/scripts.bin", -1);
                        resetState(true, true);
                        scriptData = scripts;
                        scriptLength = scripts.length;
                        startThread(0, true, 0, false);
                        setVariable(26, screenWidth, true);
                        setVariable(27, screenHeight, true);
                        advanceProgress(1, 1);
                        sleepAndMeasure(500);
                        resetInput();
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
            // Sleep for what is left of a 30 ms frame plus the carry; a frame begun at 1000 and
            // reaching here at 1012 with no carry sleeps 18 ms.
            if ((sleepTime = (int) (30L - sleepStart + frameStartTime + sleepCarry)) > 0) {
                sleepAndMeasure(sleepTime);
            } else {
                // An overrun frame still sleeps 1 ms so other threads get a turn.
                sleepAndMeasure(1);
            }
            long now;
            int elapsed = (int) ((now = System.currentTimeMillis()) - frameStartTime);
            // The carry is planned minus actual sleep, so oversleeping 18 ms into 22 gives -4 and
            // the next frame sleeps 4 ms less; it is capped above at 1000.
            if ((sleepCarry = (int) (sleepTime - (now - sleepStart))) > 1000) {
                sleepCarry = 1000;
            }
            frameTime = advanceFrameTimer(elapsed);
            applyRequestedScreen();
        }
        handleCommand(8);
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

    private static void applyRequestedScreen() {
        // A negative request means none is pending.
        if (requestedScreen >= 0) {
            screenState = requestedScreen;
            // Cleared before the switch so a request made while handling this one survives to the
            // next frame.
            requestedScreen = -1;
            switch (screenState) {
                case 2:
                    {
                        splashImage = null;
                        // Keeps the time already used from the level timer so a later level start
                        // can resume with the remainder.
                        elapsedGameTime = tweenElapsed[4];
                        lnImage = null;
                        focusedItem = -1;
                        if (firstMenuVisit) {
                            dialogVisible = true;
                            menuChoice = -1;
                            // Answer 1 turns off both vibration and sound; any other answer turns
                            // both on, and both are stored.
                            if (showMenu(getText(104), (char[][]) null) == 1) {
                                vibrationEnabled = false;
                                soundEnabled = false;
                            } else {
                                vibrationEnabled = true;
                                soundEnabled = true;
                            }
                            storeSetting(18, vibrationEnabled, true);
                            storeSetting(16, soundEnabled, true);
                            firstMenuVisit = false;
                        }
                        if (soundEnabled) {
                            playSound(22);
                        }
                        startThread(16, false, -1, true);
                        // With the fade frozen in state 5, control passes to mode 0 and the rest
                        // is skipped.
                        if (fadeState == 5) {
                            setMode(0, 0, -1);
                            return;
                        }
                        break;
                    }
                case 6:
                    scoreValue = 0;
                    comboValue = 0;
                    setDefaultKeys();
                    levelStarted = true;
                    gameOver = false;
                    timeUp = false;
                    levelFailed = false;
                    bonusActive = false;
                    slotIndices[6] = -1;
                    slotIndices[2] = -1;
                    // A negative variable 34 starts a fresh 120000 ms timer; otherwise an
                    // unresumed timer restarts with what is left, so 45000 ms used leaves 75000.
                    if (readVariable(34) < 0) {
                        timerResumed = false;
                        startTween(4, 0, 1, 120000, -1, 0, false);
                        setFlag(112, false);
                    } else if (!timerResumed) {
                        startTween(4, 0, 1, 120000 - elapsedGameTime, -1, 0, false);
                    }
                    currentEventId = -1;
                    if (!isFlagSet(21)) {
                        loadScene(activeScene);
                    }
                    advanceLoading(1);
                    // Blocks the game thread until loading reports 100.
                    while (loadProgress < 100) {
                        advanceLoading(6);
                    }
                    runGarbageCollection();
                    keyHeld = false;
                    setMode(1, 0, -1);
                    suppressOverlay = false;
                    break;
                case 11:
                    focusedItem = -1;
                    startTween(1, 0, 100, 2500, -1, 0, false);
                    return;
                case 12:
                    setMode(4, 3, -1);
                    return;
                case 13:
                case 14:
                    focusedItem = -1;
                    setMode(2, 0, -1);
                    return;
                case 15:
                    splashImage = loadImage("/PMS.png", -1, 0, 0);
                    focusedItem = -1;
                    startTween(1, 0, 100, 5000, -1, 0, false);
                    setDefaultKeys();
                    return;
                default:
                    break;
            }
        }
    }

    private static void updateState() {
        frameStartTime = System.currentTimeMillis();
        // While the fade runs, state 5 holds it still; otherwise its level follows tween slot 7
        // each frame.
        if (!fadeIdle) {
            switch (fadeState) {
                case 5:
                    return;
                default:
                    if (tweenFinished[7]) {
                        // When the fade finishes, a real target switches mode and 0 or -1 means
                        // just go idle.
                        if (fadeTarget != 0 && fadeTarget != -1) {
                            setMode(fadeTarget, 0, -1);
                        } else {
                            fadeIdle = true;
                            fadeState = 0;
                        }
                    }
                    fadeLevel = stepTween(7);
                    break;
            }
        }
    }

    private static int advanceFrameTimer(int frameTime) {
        // A value of -1 asks for the time since the frame began to be measured here.
        if (frameTime == -1) {
            frameTime = (int) (System.currentTimeMillis() - frameStartTime);
        }
        sessionTime += (long) frameTime;
        totalTime += (long) frameTime;
        // When the game loop reports true, the next update gets the nominal 30 ms instead of the
        // measured time.
        if (runGameLoop()) {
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
            // Recalibrate only when both the request and the real sleep clearly exceed the clock
            // tick, so a coarse clock cannot skew the factor.
            if (scaled > sleepGranularity && slept > sleepGranularity << 1) {
                // If 100 ms was asked and 125 ms passed, the scale becomes 100 * 1024 / 125 = 819,
                // shortening later sleeps.
                sleepScale = scaled * 1024 / slept;
            }
        } else {
            // A zero reading means the clock did not tick, so the requested time is reported
            // instead of zero.
            slept = scaled;
        }
        return slept;
    }

    private static void setBufferImage(int mode) {
        if (suppressOverlay) {
            return;
        }
        // Mode -1 removes the overlay from any thread.
        if (mode == -1) {
            overlayImage = null;
            return;
        }
        // Only the game thread sets the wait image and paints, so calls from other threads do
        // nothing.
        if (Thread.currentThread() != gameThread) {
            return;
        }
        overlayImage = waitImage;
        paintFrame();
    }
}
