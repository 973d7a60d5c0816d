import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] objectStates;
    private static byte[] byteValues;
    private static byte[] byteFlags;
    private static int rangeStart;
    private static int rangeEnd;
    private static int rangeOwner = -1;
    private static long[] longValues;
    private static int[] counters;
    private static int[] offsets;
    private static int[] indices;
    private static int[] positions;
    private static boolean[] switches;
    private static int[] sizes;
    private static int[] slots;
    private static int[] totals;
    private static int[] marks;
    private static int[] holder = new int[1];
    private static int pendingIndex = -1;
    private static int targetIndex;
    private static int focusX;
    private static int stepCount;
    private static int stateValue;
    private static boolean enabled;
    private static Image frameImage;
    private static Image overlayTopImage;
    private static Image overlayBottomImage;
    private static Image panelImage;
    private static Image iconImage;
    private static int scrollOffset;
    private static int modeValue;
    private static int activeCharacter;
    private static boolean cameraFixed;
    private static int characterState156;
    private static int characterState138;
    private static boolean globalFlag;
    private static int tickCount = 0;
    private static int currentRow;
    private static int currentColumn;
    private static int portraitIndex;
    private static int lastIndex = -1;
    private static boolean controlEnabled;
    private static boolean updatesEnabled;
    private static long elapsedTime;
    private static long playTime;
    private static String nameText;
    private static boolean exitRequested = false;
    private static boolean menuShown = false;
    private static boolean finishFlag;
    private static Image effectImage;
    private static boolean effectVisible;
    private static Image particleBackImage;
    private static Image particleImage;
    private static int[] particles;
    private static boolean particlesVisible = false;
    private static Image[] scrollImages;
    private static byte[] scrollTiles;
    private static boolean scrollVisible;
    private static boolean endingStarted;
    private static int scrollX;
    private static int scrollY;
    private static Image[] animImages;
    private static boolean animVisible;
    private static int animLength;
    private static long timerStart = 0L;
    private static int menuJump;
    private static boolean dialogSkippable;
    private static boolean dialogLocal;
    private static boolean dialogCancelable;
    private static short[] shapeData;
    private static int shapeCount;
    private static short[][] objectTable;
    private static Image[] portraitImages;
    private static int[] levelObjects;
    private static int worldMode = 0;
    private static byte[] commandInfo;
    private static int resultValue;
    private static volatile boolean running = true;
    private static short[][] objectTypes;
    private static byte[][][] textTables;
    private static byte[][] textBytes;
    private static short[][] objectData;
    private static char[][] menuTexts;
    private static short[] menuIds;
    private static boolean[] menuDisabled;
    private static byte[] menuTypes;
    private static short[] menuValues;
    private static int[] menuRanges;
    private static int[] menuTargets;
    private static int menuSelected;
    private static int menuCount;
    private static int dialogDepth;
    private static int dialogResult;
    private static int dialogMode;
    private static boolean menuValid;
    private static int threadIndex;
    private static boolean yieldRequested;
    private static short[] threadFlags;
    private static short[] threadWaits;
    private static short[][] threadStacks;
    private static int[] stackPointers;
    private static short[][] lists;
    private static boolean firstPanelActive;
    private static boolean secondPanelActive;
    private static volatile Thread mainThread;
    private static boolean shakeRequested;
    private static int screenWidth;
    private static boolean inputBlocked;
    private static boolean optionToggle;

    // Runs one script command. The low 7 bits of its info byte give the number of
    // arguments popped from the current thread's stack; the high bit means the
    // result is pushed back onto the calling thread's stack.
    private static void executeCommand(int command) {
        byte info;
        int argCount;
        short[] args = new short[argCount = (info = commandInfo[command]) & 0x7f];
        boolean[] flags = new boolean[argCount];
        int result = 0;
        // The stack pointer indexes the top entry and pops run from the top down, so args[0] is
        // the first value the script pushed. The thread must have at least argCount values on its
        // stack.
        for (int i = argCount - 1; i >= 0; i--) {
            args[i] = threadStacks[threadIndex][stackPointers[threadIndex]--];
            // A script true is -1, with all sixteen bits set; any other value reads as false.
            // Commands return 65535 for true, which is -1 once held in a 16-bit stack slot.
            flags[i] = args[i] == -1;
        }
        // Saved so the result can be pushed onto this thread's stack after the switch runs.
        int callerThread = threadIndex;
        switch (command) {
            case 0:
                // Both overlays are loaded or released together.
                if (flags[0]) {
                    overlayTopImage = loadImage("/b.bin", 13, 0, 0);
                } else {
                    overlayTopImage = null;
                }
                if (flags[0]) {
                    overlayBottomImage = loadImage("/b.bin", 14, 0, 0);
                    break;
                }
                overlayBottomImage = null;
                break;
            case 1:
                resetScene();
                break;
            case 2:
                if (flags[0]) {
                    (animImages = new Image[3])[0] = loadImage("/b.bin", 1, 0, 0);
                    animImages[1] = loadImage("/b.bin", 2, 0, 0);
                    animImages[2] = loadImage("/b.bin", 3, 0, 0);
                    animLength = animSequence.length;
                } else {
                    // Turning this off expects it to have been turned on, since animImages is null
                    // otherwise.
                    for (int i = animImages.length - 1; i >= 0; i--) {
                        animImages[i] = null;
                    }
                    animImages = null;
                }
                animVisible = flags[0];
                break;
            case 3:
                if (flags[0]) {
                    scrollX = 0;
                    scrollY = 0;
                    (scrollImages = new Image[2])[0] = loadImage("/b.bin", 9, 0, 0);
                    scrollImages[1] = loadImage("/b.bin", 10, 0, 0);
                    // One entry per whole tile across the screen, plus two. A 176-pixel screen
                    // with 32-pixel tiles gives 7.
                    scrollTiles = new byte[screenWidth / scrollImages[1].getWidth() + 2];
                    for (int i = 0; i < scrollTiles.length; i++) {
                        scrollTiles[i] = (byte) randomInt(2);
                    }
                } else {
                    // Turning this off expects it to have been turned on, since scrollImages is
                    // null otherwise.
                    for (int i = scrollImages.length - 1; i >= 0; i--) {
                        scrollImages[i] = null;
                    }
                    scrollImages = null;
                    scrollTiles = null;
                }
                scrollVisible = flags[0];
                break;
            case 4:
                if (flags[0]) {
                    prepareParticles();
                    particleBackImage = loadImage("/b.bin", 8, 0, 0);
                    particleImage = loadImage("/b.bin", 5, 0, 0);
                    // 15 particles of 6 ints each; the loop steps by 6 to the start of each one.
                    particles = new int[90];
                    for (int i = 0; i < particles.length; i += 6) {
                        spawnParticle(i, randomInt(20));
                    }
                } else {
                    particleImage = null;
                    particles = null;
                    particleBackImage = null;
                    unloadGroup(5);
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
                    int oldLength = lists[args[0]].length;
                    short[][] allLists = lists;
                    short listIndex = args[0];
                    short[] oldList = lists[args[0]];
                    int newLength = oldLength + 2;
                    short[] source = oldList;
                    int copyLength = oldList.length;
                    short[] grown = new short[newLength];
                    // newLength is always larger, so the whole old list is copied and the new pair
                    // follows it. The list for args[0] must already exist.
                    System.arraycopy(source, 0, grown, 0, min(copyLength, newLength));
                    allLists[listIndex] = grown;
                    short[] list = grown;
                    grown[oldLength] = args[1];
                    list[oldLength + 1] = args[2];
                    lists[args[0]] = list;
                    break;
                }
            case 8:
                switch (args[0]) {
                    // Only the two character ids keep this state; any other id yields 0.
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
                switch (args[0]) {
                    case 138:
                        // The two characters never both hold state 1: setting one to 1 is ignored
                        // while the other already has it.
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
                // A character holding state 1 becomes the active one, and the camera centres on
                // it; 156 is checked first. If neither holds 1, activeCharacter stays as it was.
                if (1 == characterState156) {
                    activeCharacter = 156;
                    centerOn(156);
                    sendEvent(36, 156, true);
                    break;
                }
                if (1 == characterState138) {
                    activeCharacter = 138;
                    centerOn(138);
                    sendEvent(36, 138, true);
                }
                break;
            case 10:
                globalFlag = flags[0];
                break;
            case 11:
                result = !globalFlag ? 0 : 65535;
                break;
            case 12:
                controlEnabled = false;
                startTransition(args[0], args[1]);
                break;
            case 13:
                controlEnabled = true;
                break;
            case 14:
                finishFlag = true;
                break;
            case 15:
                inputBlocked = true;
                break;
            case 16:
                inputBlocked = false;
                break;
            case 17:
                // Only objects whose field 0 holds one of these values get that sprite preloaded
                // before the animation changes.
                switch (getValue(args[0], 0)) {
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
                        preloadSprite(getValue(args[0], 0));
                        break;
                    default:
                        break;
                }
                setAnimation(args[0], args[1]);
                break;
            case 19:
                preloadSprite(args[0]);
                break;
            case 20:
                {
                    short id = args[0];
                    // Removes the object: its data is dropped and its state set to -1.
                    objectData[id] = null;
                    objectStates[args[0]] = -1;
                    break;
                }
            case 21:
                {
                    short[] extra = null;
                    if (args[0] == 81) {
                        extra = collectItems();
                    }
                    result = queryObject(args[0], extra);
                    break;
                }
            case 22:
                result = getValue(args[0], 0);
                break;
            case 23:
                setState(args[0], args[1]);
                break;
            case 24:
                startMotion(args[0]);
                break;
            case 25:
                stopMotion(args[0]);
                break;
            case 26:
                {
                    short id;
                    setState(id = args[0], 0);
                    break;
                }
            case 27:
                {
                    short owner = args[0];
                    short start = args[1];
                    short length = args[2];
                    short startCopy = start;
                    short ownerCopy = owner;
                    rangeOwner = owner;
                    // The start is stored one higher, and command 28 subtracts the one back. Start
                    // 4 with length 3 gives rangeStart 5 and rangeEnd 8.
                    rangeStart = startCopy + 1;
                    rangeEnd = length + rangeStart;
                    break;
                }
            case 28:
                result = rangeStart - 1;
                break;
            case 29:
                // Word 0 of an object's data is a header, so field n is stored at n + 1. A
                // negative field index returns the header minus one. Command 30 writes with the
                // same offset.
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
                    short bits = mask;
                    short[] data;
                    short base = (data = objectData[id])[0];
                    short type = data[base];
                    short[] typeData;
                    short count = (typeData = objectTypes[type])[2];
                    int bit = 1;
                    // Bit i of the mask selects entry i. The entry count comes from the object's
                    // type table.
                    for (int i = 0; i < count; i++) {
                        if ((bits & bit) != 0) {
                            // Entries are word pairs starting count + 10 words after base. With
                            // base 5 and count 3 they sit at 18, 20 and 22. Only the top bit
                            // changes; the low 15 bits are kept.
                            int pos = base + 10 + count + (i << 1);
                            data[pos] = (short) (data[pos] & 0x7fff | (set ? 32768 : 0));
                        }
                        bit <<= 1;
                    }
                    break;
                }
            case 32:
                result = getValue(args[0], args[1]);
                break;
            case 33:
                moveTo((int) args[0], (int) args[1], (int) args[2]);
                break;
            case 34:
                switch (getProperty(args[0], 2)) {
                    case 0:
                        {
                            int channel = getChannel(args[0]);
                            // Objects whose property 2 is 0 move through their channel. Other ids
                            // are placed at the channel's values 4 and 5 plus the offset. The two
                            // character ids instead shift the channel, move the object and keep
                            // the camera on the active character.
                            if (args[0] != 156 && args[0] != 138) {
                                setPosition(channel, args[1] + getValue(channel, 4), getValue(channel, 5));
                                break;
                            }
                            moveChannel(channel, args[1], 0);
                            moveTo(args[0], objectX(args[0]) + args[1], getValue(channel, 5));
                            followObject(activeCharacter);
                            focusX = computeFocus(0);
                            break;
                        }
                    default:
                        // Other objects keep x and y in properties 3 and 4, which take the offset
                        // directly.
                        setProperty(args[0], 3, (short) (getProperty(args[0], 3) + args[1]));
                        break;
                }
                break;
            case 35:
                switch (getProperty(args[0], 2)) {
                    case 0:
                        {
                            int channel = getChannel(args[0]);
                            if (args[0] != 156 && args[0] != 138) {
                                setPosition(channel, getValue(channel, 4), args[1] + getValue(channel, 5));
                                break;
                            }
                            moveChannel(channel, 0, args[1]);
                            moveTo(args[0], objectX(args[0]), getValue(channel, 5) + args[1]);
                            break;
                        }
                    default:
                        setProperty(args[0], 4, (short) (getProperty(args[0], 4) + args[1]));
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
                // Objects whose property 2 is 3 own a portrait, whose image is loaded on show and
                // released on hide.
                if (getProperty(args[0], 2) == 3) {
                    int portrait = getAttribute(args[0], 0);
                    if (flags[1]) {
                        loadPortrait(portrait);
                    } else {
                        portraitImages[portrait] = null;
                    }
                }
                setVisible(args[0], flags[1]);
                break;
            case 43:
                result = checkShown(args[0]) != 0 ? 65535 : 0;
                break;
            case 44:
                result = getProperty(args[0], args[1]);
                break;
            case 45:
                setProperty(args[0], args[1], args[2]);
                break;
            case 46:
                result = getAttribute(args[0], args[1]);
                break;
            case 47:
                setAttribute(args[0], args[1], args[2]);
                break;
            case 48:
                result = getChannel(args[0]);
                break;
            case 49:
                result = lookup(args[0]);
                break;
            case 50:
                setActive(args[0], flags[1]);
                break;
            case 51:
                yieldRequested = true;
                break;
            case 52:
                threadWaits[threadIndex] = args[0];
                // Clears flag bits 1 to 4 and sets bit 2, leaving bit 0 and the higher bits alone,
                // then yields.
                threadFlags[threadIndex] &= ~0x1e;
                threadFlags[threadIndex] |= 4;
                yieldRequested = true;
                break;
            case 53:
                targetIndex = -1;
                cameraFixed = flags[1];
                activeCharacter = args[0];
                sendEvent(35, args[0], true);
                // With a fixed camera, only focusX takes the object's x; otherwise the camera
                // centres on the object.
                if (!flags[1]) {
                    centerOn(args[0]);
                    break;
                }
                focusX = objectX(args[0]);
                break;
            case 54:
                targetIndex = args[0];
                break;
            case 55:
                // -1 releases the current portrait's image, and portraitIndex then becomes -1 as
                // well.
                if (args[0] == -1) {
                    if (portraitIndex != -1) {
                        portraitImages[portraitIndex] = null;
                    }
                } else {
                    loadPortrait(args[0]);
                }
                portraitIndex = args[0];
                break;
            case 56:
                {
                    // Centres args[0] horizontally on the x of args[1] and lines up the two
                    // bottoms.
                    setProperty(args[0], 3, (short) (objectX(args[1]) - (objectWidth(args[0]) >> 1)));
                    setProperty(args[0], 4, (short) (objectY(args[1]) + objectHeight(args[1]) - objectHeight(args[0])));
                    int attached = -1;
                    int type;
                    switch (type = getProperty(args[0], 2)) {
                        case 2:
                            attached = getAttribute(args[0], 3);
                            break;
                        case 6:
                            attached = getAttribute(args[0], 4);
                            break;
                        default:
                            break;
                    }
                    // The attached object comes from attribute 3 for type 2 and attribute 4 for
                    // type 6. For type 2 its bottom rests at the vertical middle of args[0];
                    // otherwise at the bottom of args[1]. Take y 100, height 40, args[0] height 30
                    // and attached height 10: type 2 gives 115, others 130. Coordinates are cut to
                    // short.
                    moveTo(attached, (int) (short) (objectX(args[1]) - (objectWidth(attached) >> 1)),
                            type == 2 ? (int) (short) (objectY(args[1]) + objectHeight(args[1]) - (objectHeight(args[0]) >> 1) - objectHeight(attached))
                            : (int) (short) (objectY(args[1]) + objectHeight(args[1]) - objectHeight(attached)));
                    break;
                }
            case 57:
                modeValue = 70;
                break;
            case 58:
                result = checkOverlap(args[0], args[1], args[2]);
                break;
            case 59:
                result = checkDistance(args[0], args[1], args[2]);
                break;
            case 60:
                shakeRequested = true;
                break;
            case 61:
                showCaption(args[0], getText(args[0]), getSetting(84) == args[0]);
                break;
            case 62:
                {
                    short id = args[0];
                    char[] text = getText(args[1]);
                    boolean checked = flags[3];
                    short target = args[4];
                    boolean selected = flags[5];
                    short targetValue = target;
                    boolean checkedValue = checked;
                    char[] label = text;
                    // Appends at menuCount, so the caller keeps menuCount below the size of the
                    // menu arrays. Type 1 stores a 0 or 1 value.
                    menuIds[menuCount] = (short) id;
                    menuTexts[menuCount] = label;
                    menuTypes[menuCount] = 1;
                    menuValues[menuCount] = (short) (checkedValue ? 1 : 0);
                    menuTargets[menuCount] = targetValue;
                    if (selected) {
                        menuSelected = menuCount;
                    }
                    menuCount++;
                    menuValid = false;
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
                    boolean wideValue = wide;
                    short targetValue = target;
                    short currentValue = value;
                    short highValue = high;
                    short lowValue = low;
                    char[] label = text;
                    menuIds[menuCount] = (short) id;
                    menuTexts[menuCount] = label;
                    // Type 3 when the wide flag is set, 2 otherwise.
                    menuTypes[menuCount] = (byte) (wideValue ? 3 : 2);
                    menuValues[menuCount] = (short) currentValue;
                    // Low is sign-extended before the add, so a negative low borrows one from the
                    // upper half. High 10 with low -1 gives 0x9FFFF. To decode, take low = (short)
                    // value and high = (value - low) >> 16.
                    menuRanges[menuCount] = ((short) highValue << 16) + (short) lowValue;
                    menuTargets[menuCount] = targetValue;
                    if (selected) {
                        menuSelected = menuCount;
                    }
                    menuCount++;
                    menuValid = false;
                    break;
                }
            case 64:
                openPopup(0);
                break;
            case 65:
                {
                    short id = args[0];
                    boolean enable = flags[1];
                    short searchId = id;
                    // Every entry with this id changes, not only the first.
                    for (int i = 0; i < menuCount; i++) {
                        if (menuIds[i] == searchId) {
                            menuDisabled[i] = !enable;
                        }
                    }
                    break;
                }
            case 66:
                dialogMode = -6;
                break;
            case 67:
                dialogMode = 11;
                dialogSkippable = false;
                clearDialog();
                // Set again after clearDialog so the marquee sees mode 11 and a skippable dialog,
                // whatever clearDialog left.
                dialogMode = 11;
                dialogSkippable = true;
                showMarquee(args[0], -2, 0);
                break;
            case 68:
                {
                    // Updates stay off and the context is saved across the nested dialog. Both are
                    // restored once it returns.
                    updatesEnabled = false;
                    dialogResult = -1;
                    resetInput();
                    int context = saveContext();
                    dialogSkippable = flags[1];
                    result = showDialog((char[]) getText(args[0]), (char[][]) null);
                    restoreContext(context);
                    updatesEnabled = true;
                    break;
                }
            case 69:
                {
                    dialogSkippable = true;
                    dialogLocal = true;
                    // Cancel is offered only inside a nested dialog or while a menu jump of 0 or
                    // more is set.
                    dialogCancelable = dialogDepth != 0 || menuJump >= 0;
                    int context = saveContext();
                    menuShown = true;
                    result = runMenu(args[0]);
                    restoreContext(context);
                    dialogCancelable = false;
                    break;
                }
            case 70:
                menuJump = args[0];
                break;
            case 71:
                worldMode = args[0];
                break;
            case 72:
                openScreen(args[0]);
                break;
            case 73:
                closePanels();
                break;
            case 74:
                {
                    boolean wasActive = firstPanelActive;
                    // Screen 14 opens only when the flag changes from off to on. Turning the flag
                    // off does not close panels.
                    if ((firstPanelActive = flags[0]) && !wasActive) {
                        closePanels();
                        openScreen(14);
                    }
                    break;
                }
            case 75:
                {
                    boolean wasActive = secondPanelActive;
                    // Turning this flag off always closes panels. Screen 22 opens only when the
                    // flag changes from off to on.
                    if (!(secondPanelActive = flags[0])) {
                        closePanels();
                        break;
                    }
                    if (!wasActive) {
                        openScreen(22);
                    }
                    break;
                }
            case 76:
                // flags[0] is true exactly when args[0] is -1.
                result = spawnScript(args[0], flags[1], args[2], flags[0]);
                break;
            case 77:
                scheduleEvent(args[0], args[1]);
                break;
            case 78:
                refresh();
                break;
            case 79:
                result = (short) (running ? 65535 : 0);
                break;
            case 80:
                setRegion(args[0], args[1], args[2]);
                break;
            case 81:
                unloadGroup(args[0]);
                break;
            case 82:
                {
                    int shapeSet;
                    // Set ids above 2 fold back: 3 loads set 1, and 4 loads set 0.
                    if ((shapeSet = args[0]) > 2) {
                        shapeSet = 4 - shapeSet;
                    }
                    DataInputStream stream = openResource("/shapes.bin", -1);
                    setProgress(4);
                    try {
                        // Skips records until the one with the wanted id is found
                        short setId = -1;
                        shapeCount = 0;
                        while (setId != shapeSet) {
                            // Each record is an id, a count and count * 8 shorts, so skipping
                            // count << 4 bytes passes the previous record's body. On the first
                            // pass the count is 0 and nothing is skipped.
                            stream.skipBytes(shapeCount << 3 << 1);
                            setId = stream.readShort();
                            shapeCount = stream.readShort();
                        }
                        shapeData = new short[shapeCount << 3];
                        for (int i = 0; i < shapeCount << 3; i++) {
                            shapeData[i] = stream.readShort();
                        }
                    } catch (Exception e) {}
                    setProgress(5);
                    break;
                }
            case 83:
                {
                    short level = args[0];
                    setProgress(5);
                    portraitIndex = -1;
                    DataInputStream stream = openResource("/objects.bin", -1);
                    int recordCount = 0;
                    int matchCount = 0;
                    int reserved = 0;
                    try {
                        // The word buffer is sized from available(), so this relies on it
                        // reporting the whole rest of the file.
                        int wordCount = stream.available() >> 1;
                        int nextHeader = 0;
                        int position = 0;
                        short[] words = new short[wordCount];
                        setProgress(6);
                        for (int w = 0; w < wordCount; w++) {
                            if (w == nextHeader) {
                                // Headers hold a byte length, which is halved to words and stored
                                // in place of the header so the second pass can find record
                                // boundaries. A 6-byte header gives 3 data words, and the next
                                // header comes 4 words later.
                                int recordLength = stream.readShort() >> 1;
                                nextHeader += recordLength + 1;
                                words[w] = (short) recordLength;
                                position = 0;
                                recordCount++;
                            } else {
                                words[w] = stream.readShort();
                                // The first data word of a record is its level id. Matches are
                                // counted only to size levelObjects.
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
                            if (w == nextRecord) {
                                int size = words[w] + 1;
                                nextRecord += size;
                                column = 0;
                                record++;
                                objectTable[record] = null;
                                objectTable[record] = new short[size];
                                // Slot 0 holds the row size, which is the data words plus one, so
                                // the level id lands in slot 1. A 3-word record becomes [4, level,
                                // a, b].
                                objectTable[record][0] = (short) size;
                            } else {
                                objectTable[record][column] = words[w];
                            }
                            column++;
                        }
                    } catch (Exception e) {}
                    levelObjects = new int[matchCount];
                    int count = 0;
                    setProgress(4);
                    for (int objectIndex = 0; objectIndex < recordCount; objectIndex++) {
                        if (objectTable[objectIndex][1] == level) {
                            // Records 113 to 116, 139 to 142 and 157 to 160 are entered as 112,
                            // 138 and 156, so one id can appear several times in levelObjects.
                            switch (objectIndex) {
                                case 113:
                                case 114:
                                case 115:
                                case 116:
                                    levelObjects[count++] = 112;
                                    break;
                                case 139:
                                case 140:
                                case 141:
                                case 142:
                                    levelObjects[count++] = 138;
                                    break;
                                case 157:
                                case 158:
                                case 159:
                                case 160:
                                    levelObjects[count++] = 156;
                                    break;
                                default:
                                    levelObjects[count++] = objectIndex;
                                    break;
                            }
                        }
                    }
                    setProgress(4);
                    break;
                }
            case 84:
                {
                    redraw();
                    break;
                }
            case 85:
                clearDialog();
                clearScene();
                startLevel(false);
                queueEvent(1, 74);
                break;
            case 86:
                clearScene();
                break;
            case 87:
                clearDialog();
                clearScene();
                startLevel(true);
                queueEvent(1, 74);
                break;
            case 88:
                result = nameText != null && nameText.length() > 0 ? 65535 : 0;
                break;
            case 89:
                {
                    int context = saveContext();
                    // A reply of 0 clears mainThread and requests exit.
                    if (showDialog((char[]) getText(101), (char[][]) null) == 0) {
                        mainThread = null;
                        exitRequested = true;
                    }
                    restoreContext(context);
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
                    updatesEnabled = false;
                    resetInput();
                    int context = saveContext();
                    menuJump = -1;
                    dialogSkippable = false;
                    clearDialog();
                    dialogMode = 11;
                    showMarquee(args[0], -2, 131072);
                    restoreContext(context);
                    updatesEnabled = true;
                    break;
                }
            case 95:
                optionToggle = !optionToggle;
                setOption(19, optionToggle, true);
                if (optionToggle) {}
                break;
            case 96:
                endingStarted = true;
                stopAll();
                showBanner(getText(-2), 4, 4);
                dialogSkippable = false;
                openScreen(22);
                timerStart = 0L;
                break;
            case 97:
                stopAll();
                break;
            case 98:
                result = resultValue;
                break;
            case 99:
                result = (int) playTime;
                break;
            default:
                break;
        }
        // The result goes onto the stack of the thread that issued the command, even if the
        // command left a different thread current. The current thread is put back afterwards.
        if ((info & 0x80) != 0) {
            int activeThread = threadIndex;
            threadIndex = callerThread;
            push(result);
            threadIndex = activeThread;
        }
    }
}
