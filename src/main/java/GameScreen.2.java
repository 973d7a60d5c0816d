import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so only one screen instance is meaningful at a time.
 */
public final class GameScreen extends GameCanvas
    implements Runnable
{
    private static int stateTable[];
    private static byte stateBytes[];
    private static int pathIndex;
    private static int frameCounter;
    /**
     * -1 means no path is being followed.
     */
    private static int pendingCommand = -1;
    private static long entryStartTimes[];
    private static int slotValues[];
    private static int entryElapsed[];
    private static int entryTotals[];
    private static int cellFlags[];
    private static int cellCounts[];
    private static int cellLevels[];
    private static boolean cellVisited[];
    private static boolean cellLocked[];
    private static int entryFrom[];
    private static int entryTo[];
    private static int baseOffsets[];
    private static int entryOffsets[];
    private static int scratch[] = new int[1];
    private static int pendingAction2;
    private static int lastKey = -1;
    private static int lastIndex;
    private static int cameraY;
    private static int curY;
    private static int cameraY2;
    private static int cameraX;
    private static boolean levelReady;
    private static Image frameImage;
    private static Image frameImage2;
    private static Image badgeImage;
    private static Image iconImage;
    private static Image panelImage;
    private static int activeScene;
    private static boolean autoMove;
    private static int keyLeftState;
    private static int frameCounter2;
    private static boolean soundOn;
    private static int tickCount = 0;
    private static int scrollX;
    private static int scrollY;
    private static int mainBlocker;
    private static int partnerBlocker;
    private static int keyPressed;
    private static boolean fireHeld;
    private static int pendingSource = -1;
    private static int pendingTarget = -1;
    private static boolean gameOver2;
    private static boolean alternateBackdrop;
    private static long lastTickTime;
    private static int comboCount;
    private static int deathCount;
    private static int layoutValues[] = new int[12];
    private static Image buttonImage;
    private static int hotspots[];
    private static boolean initialized = false;
    private static Image digitImages[];
    private static byte letterIndices[];
    private static boolean flagA;
    private static boolean canSkip;
    private static int headerHeight;
    private static int headerX;
    private static boolean firstFrame;
    private static Image backgroundImages[];
    private static int levelHeight;
    private static int backgroundX;
    private static int backgroundH;
    private static short collisionMap2[];
    private static int activeIds[];
    private static int gameTime;
    private static volatile boolean running = true;
    private static int menuTimer;
    private static byte levelData[][][];
    private static short objectData[][];
    private static int viewX;
    private static int viewY;
    private static volatile boolean isRunning;
    private static volatile int screenState;
    private static int screenWidth;
    private static int screenHeight;
    private static volatile int inputKey;
    private static volatile int currentAction;

    /** Main per-frame update dispatcher. */
    private static void updateFrame(int action)
    {
        boolean gameActive = isFlagSet(21);
        if(screenState != 3 && running)
        {
            if(screenState == 15 && currentAction != 0)
                setFlag(1, 0, 1, -1, 1, 0, false);
            else
            if(soundOn || screenState != 6)
                switch(currentAction)
                {
                default:
                    switch(inputKey)
                    {
                    default:
                        break;

                    // Key code 48 is the '0' key. It swaps the active character between 156 and
                    // 138 and flips both follow states between 0 and 1. A character leaving state
                    // 1 gets a zero-length move.
                    case 48:
                        switch(screenState)
                        {
                        case 6:
                            if(!gameActive)
                            {
                                short attr = 0;
                                // This branch runs when flag 27 is set and either bit 2 of
                                // variable 41 is clear, or that bit is set and 156 is active. The
                                // active object is paused around the sequence.
                                if(isFlagSet(27) && (((attr = readVariable(41)) & 2) == 0 || (attr & 2) != 0 && activeScene == 156))
                                {
                                    alternateBackdrop = false;
                                    firstFrame = false;
                                    paintFrame();
                                    pauseState(findIndexOf(activeScene));
                                    // isRunning is true only while playSequence runs. Screen 2
                                    // skips runThreads while it is set.
                                    isRunning = true;
                                    playSequence(109, -2, 0x20000);
                                    isRunning = false;
                                    resumeState(findIndexOf(activeScene));
                                    alternateBackdrop = true;
                                } else
                                {
                                    lastIndex = -1;
                                    if(!levelReady && !gameActive)
                                    {
                                        activeScene = activeScene != 156 ? 156 : 138;
                                        writeVariable(36, activeScene, true);
                                        if(keyLeftState == 0)
                                            keyLeftState = 1;
                                        else
                                        if(keyLeftState == 1)
                                        {
                                            applyMoveInput(findIndexOf(156), 0, 0);
                                            keyLeftState = 0;
                                        }
                                        if(frameCounter2 == 0)
                                            frameCounter2 = 1;
                                        else
                                        if(frameCounter2 == 1)
                                        {
                                            applyMoveInput(findIndexOf(138), 0, 0);
                                            frameCounter2 = 0;
                                        }
                                        startScroll(activeScene);
                                        writeVariable(35, activeScene, true);
                                        // keyPressed is looked up only when 156 is involved, and
                                        // otherwise -1 marks it unset.
                                        if(keyLeftState == 1 || activeScene == 156)
                                            keyPressed = getExtra(attr = readVariable(38), getField(attr, 2) != 2 ? 3 : 4);
                                        else
                                            keyPressed = -1;
                                    }
                                    resetKeys();
                                }
                            }
                            break;
                        }
                        break;
                    }
                    break;

                case 1: // '\001'
                    // comboCount and deathCount are the horizontal and vertical move for this
                    // frame (remX and remY below). A new direction is accepted only when the
                    // affected axis is zero, so a move in progress is not overwritten.
                    if(deathCount == 0)
                        switch(screenState)
                        {
                        case 6:
                            handleSelect(1);
                            deathCount = -scaledTicks(40, 5);
                            break;
                        }
                    break;

                case 3: // '\003'
                    if(deathCount == 0)
                        switch(screenState)
                        {
                        case 6:
                            handleSelect(3);
                            deathCount = scaledTicks(40, 5);
                            break;
                        }
                    break;

                case 2: // '\002'
                    // Unlike the vertical keys, the horizontal keys set no move while flag 21 is
                    // set.
                    if(comboCount == 0)
                        switch(screenState)
                        {
                        case 6:
                            handleSelect(2);
                            if(!gameActive)
                                comboCount = scaledTicks(20, 5);
                            break;
                        }
                    break;

                case 4: // '\004'
                    if(comboCount == 0)
                        switch(screenState)
                        {
                        case 6:
                            handleSelect(4);
                            if(!gameActive)
                                comboCount = -scaledTicks(20, 5);
                            break;
                        }
                    break;

                case 5: // '\005'
                    // Diagonals need both axes idle and flag 21 clear.
                    if(comboCount == 0 && deathCount == 0)
                        switch(screenState)
                        {
                        case 6:
                            if(!gameActive)
                            {
                                comboCount = -scaledTicks(20, 5);
                                deathCount = -scaledTicks(40, 5);
                            }
                            break;
                        }
                    break;

                case 6: // '\006'
                    if(comboCount == 0 && deathCount == 0)
                        switch(screenState)
                        {
                        case 6:
                            if(!gameActive)
                            {
                                comboCount = scaledTicks(20, 5);
                                deathCount = -scaledTicks(40, 5);
                            }
                            break;
                        }
                    break;

                case 7: // '\007'
                    if(comboCount == 0 && deathCount == 0)
                        switch(screenState)
                        {
                        case 6:
                            if(!gameActive)
                            {
                                comboCount = -scaledTicks(20, 5);
                                deathCount = scaledTicks(40, 5);
                            }
                            break;
                        }
                    break;

                case 8: // '\b'
                    if(comboCount == 0 && deathCount == 0)
                        switch(screenState)
                        {
                        case 6:
                            if(!gameActive)
                            {
                                comboCount = scaledTicks(20, 5);
                                deathCount = scaledTicks(40, 5);
                            }
                            break;
                        }
                    break;

                case 12: // '\f'
                    switch(screenState)
                    {
                    case 6:
                        if(fireHeld && findSlot(112) != -1)
                        {
                            setSlotFlag(112, true);
                            playSound(13);
                        }
                        break;
                    }
                    break;

                case 13: // '\r'
                    break;

                case 9: // '\t'
                    switch(screenState)
                    {
                    case 6:
                        if(canSkip)
                            endSession();
                        else
                            handleSelect(9);
                        resetKeys();
                        break;
                    }
                    break;

                case 10: // '\n'
                    switch(screenState)
                    {
                    case 6:
                        endSession();
                        break;
                    }
                    resetKeys();
                    break;

                case 11: // '\013'
                    switch(screenState)
                    {
                    case 6:
                        if(activeScene == 156)
                            updateMenuItem(1, getLinkedValue(readVariable(38)));
                        break;
                    }
                    resetKeys();
                    break;
                }
        }
        // A pending screen change is applied only while running and only if it differs from the
        // current screen. Leaving for screen 2 releases the level images first.
        if(pendingAction2 >= 0 && pendingAction2 != screenState && running)
        {
            if(pendingAction2 == 2)
                releaseLevelImages();
            requestScreen(pendingAction2, true);
        }
        switch(screenState)
        {
        default:
            return;

        case 6: // '\006'
            try
            {
                // Any exception from runThreads is discarded so the rest of the frame still runs.
                runThreads(-1, action);
            }
            catch(Exception ex) { }
            if(initialized)
            {
                int sy = screenWidth >> 1;
                sy -= buttonImage.getWidth() / 6;
                int midY = screenHeight >> 1;
                // hotspots holds 6 ints per entry, with [i+1] as an age. A negative age is re-laid
                // out, an age above 20 is reset to -1 (so it is re-laid out next frame), and
                // otherwise the age advances and [i+3], [i+4] are projected around the screen
                // centre.
                for(int i = 0; i < hotspots.length; i += 6)
                    if(hotspots[i + 1] < 0)
                        layoutParticle(i, 0);
                    else
                    if(hotspots[i + 1] > 20)
                        hotspots[i + 1] = -1;
                    else
                    {
                        hotspots[i + 1]++;
                        hotspots[i + 3] = sy + projectX(hotspots[i + 1], hotspots[i], hotspots[i + 2]);
                        hotspots[i + 4] = midY - projectY(hotspots[i + 1], hotspots[i], hotspots[i + 2]);
                    }

                // While initialized is set, the rest of screen 6 is skipped.
                break;
            }
            if(flagA)
            {
                if(headerHeight < screenHeight)
                {
                    // Scrolls the header one pixel per frame. Once the last letter has fully left,
                    // the letters shift right and a random 0 or 1 enters at index 0. When
                    // headerHeight reaches the screen height, event 23 fires instead.
                    if(-(--headerX) > digitImages[letterIndices[letterIndices.length - 1]].getWidth())
                    {
                        headerX += digitImages[letterIndices[letterIndices.length - 1]].getWidth();
                        for(int idx = letterIndices.length - 1; idx > 0; idx--)
                            letterIndices[idx] = letterIndices[idx - 1];

                        letterIndices[0] = (byte)randomBelow(2);
                    }
                    headerHeight += scaledTicks(40, 4);
                } else
                {
                    triggerEvent(23, true, true);
                }
            }
            // Fire becomes held only after tween 4 has finished (cell 4 visited), and only while
            // both pending source and target are set.
            if(pendingTarget >= 0 && pendingSource >= 0 && !fireHeld)
            {
                if(findSlot(112) == 0)
                    stepTween(4);
                if(cellVisited[4])
                {
                    fireHeld = true;
                    playSound(12);
                }
            }
            // Once gameOver2 is set, movement, camera and sorting stop for screen 6.
            if(gameOver2)
                break;
            for(int i = 0; i < 2; i++)
            {
                int state;
                int mover;
                int partner;
                if(i == 0)
                {
                    state = frameCounter2;
                    mover = 138;
                    partner = 156;
                } else
                {
                    state = keyLeftState;
                    mover = 156;
                    partner = 138;
                }
                // State 1 moves the character by (comboCount, deathCount). State 2 skips movement
                // but still refreshes the sprite. Any other state skips this character entirely.
                switch(state)
                {
                case 1: // '\001'
                    // Returns from the whole update, skipping camera, object states and sorting
                    // for this frame.
                    if(objectData == null || objectData[0] == null)
                        return;
                    if(applyMoveInput(findIndexOf(mover), comboCount, deathCount))
                    {
                        int dxSum = 0;
                        int dySum = 0;
                        boolean arrived = true;
                        int startX = getStateValue(findIndexOf(mover), 4);
                        int startY = getStateValue(findIndexOf(mover), 5);
                        int partnerX = getStateValue(findIndexOf(partner), 4);
                        int partnerY = getStateValue(findIndexOf(partner), 5);
                        int remX = comboCount;
                        int remY = deathCount;
                        // Character 156 is tested against mainBlocker and 138 against
                        // partnerBlocker. findHitObject is only called while that blocker is
                        // non-negative.
                        if((mover != 138 ? mainBlocker : partnerBlocker) > -1)
                            findHitObject(mover, startX, startY);
                        boolean blockedStart = (mover != 138 ? mainBlocker : partnerBlocker) > -1;
                        if((mover != 138 ? mainBlocker : partnerBlocker) > -1)
                            findHitObject(mover, startX + remX, startY + remY);
                        boolean clearPath = !((mover != 138 ? mainBlocker : partnerBlocker) > -1);
                        // A diagonal move that is blocked both where it starts and where it would
                        // end is dropped entirely. Straight moves still go through the per-step
                        // search.
                        if(blockedStart && !clearPath && remX != 0 && remY != 0)
                        {
                            remY = 0;
                            remX = 0;
                        }
                        // Consumes the move one unit per axis per iteration. A move of (3,-2) runs
                        // as (1,-1), (1,-1), (1,0).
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
                                // The offset sequence for nudge 0..5 is 0, 0, 1, -1, 2, -2. The
                                // first two tries are both straight ahead, and the widest offset
                                // reached is 7 (nudge 14) or -7 (nudge 15).
                                int amt = nudge % 2 != 0 ? -(nudge >> 1) : nudge >> 1;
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
                                loadArea(mover);
                                // Both feet must lie inside some walkable area (8 values per area)
                                boolean leftInside = false;
                                boolean rightInside = false;
                                boolean inside;
                                // collisionMap2 holds areas of 8 values each, scanned from the
                                // last to the first. Each side is probed at x-8 and x+8, at both y
                                // and y-2. The left and right probes may be satisfied by different
                                // areas.
                                int area = collisionMap2.length - 8;
                                while(true)
                                {
                                    if(area < 0)
                                    {
                                        inside = false;
                                        break;
                                    }
                                    if(isInsideArea(area, probeX - 8, probeY - 2) && isInsideArea(area, probeX - 8, probeY))
                                        leftInside = true;
                                    if(isInsideArea(area, probeX + 8, probeY - 2) && isInsideArea(area, probeX + 8, probeY))
                                        rightInside = true;
                                    if(leftInside && rightInside)
                                    {
                                        inside = true;
                                        break;
                                    }
                                    area -= 8;
                                }
                                hasPath = inside;
                                // The shift binds after the addition, so the test uses
                                // 2*(stepX+dxSum). For example, with startX 100, partnerX 110 and
                                // step +1, it checks |100-110+2| = 8 < 16. It measures from the
                                // start of the move, not from the current position.
                                arrived = Math.abs(startX - partnerX + (stepX + dxSum << 1)) < 16 && Math.abs(startY - partnerY + (stepY + dySum << 1)) < 4;
                                if(!clearPath)
                                {
                                    if((mover != 138 ? mainBlocker : partnerBlocker) > -1)
                                        findHitObject(mover, startX + stepX + dxSum, startY + stepY + dySum);
                                    blockedStart = (mover != 138 ? mainBlocker : partnerBlocker) > -1;
                                }
                            }
                            // A nudge count above 1 means the straight step had to be retried. The
                            // side offset is then cut to a single unit toward the side found. When
                            // the target was blocked, the forward component is cancelled, so
                            // stepX+dxSum (or stepY+dySum) becomes 0.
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
                                setPosition2(index, getStateValue(index, 4) + stepX + dxSum, getStateValue(index, 5) + stepY + dySum);
                            }
                            // Once a probed step is blocked, the rest of this frame's move is
                            // abandoned.
                            if(blockedStart)
                                break;
                        }
                    }
                    break;

                case 2: // '\002'
                    break;

                default:
                    continue;
                }
                switch(mover)
                {
                case 138:
                    {
                        updateSpriteFrame(138);
                        int val = getLinkedValue(scrollY);
                        if(activeScene == mover)
                            updateMenuItem(0, val);
                        break;
                    }

                case 156:
                    {
                        updateSpriteFrame(156);
                        int value = getLinkedValue(scrollX);
                        if(activeScene == mover)
                            updateMenuItem(0, value);
                        break;
                    }

                default:
                    break;
                }
            }

            if(lastIndex != -1)
            {
                // The camera eases toward lastIndex by at most scaledTicks(20, 10) per frame. It
                // stops moving once within 2.
                if(Math.abs(cameraY - lastIndex) > 2)
                    cameraY += cameraY <= lastIndex ? Math.min(scaledTicks(20, 10), lastIndex - cameraY) : Math.max(-scaledTicks(20, 10), lastIndex - cameraY);
            } else
            {
                if(levelReady && comboCount == 0)
                {
                    // Advances tween 0 several times per frame. levelReady stays set until cell 0
                    // reports visited.
                    for(int cnt = scaledTicks(20, 3); cnt > 0; cnt--)
                        stepTween(0);
                    cameraY = clampX(baseOffsets[0]);
                    levelReady = !cellVisited[0];
                } else
                if(comboCount != 0)
                {
                    updateCamera(activeScene);
                    cameraY = stepTween(0);
                }
                // When autoMove is set and neither character is active, the camera tracks the
                // active object instead.
                if(autoMove && activeScene != 156 && activeScene != 138)
                {
                    cameraY = getExtent(activeScene);
                    curY = computeDamage(activeScene);
                }
            }
            int yyS = 2;
            int maxStep = 2;
            // objectData[pendingCommand] holds path triples (x, y, nextState) starting at
            // pathIndex. Each axis moves at most 2 per frame and snaps once within 2, so x 10
            // toward 13 gives 12, then 13. The camera follows the moving object.
            if(pathIndex < frameCounter && pendingCommand >= 0)
            {
                int ssyy = getStateValue(pendingCommand, 4);
                int ssyyy = getStateValue(pendingCommand, 5);
                int newX = objectData[pendingCommand][pathIndex];
                int newY = objectData[pendingCommand][pathIndex + 1];
                if(ssyy > newX)
                {
                    if(ssyy - maxStep <= newX)
                        ssyy = newX;
                    else
                        ssyy -= maxStep;
                } else
                if(ssyy < newX)
                {
                    if(ssyy + maxStep >= newX)
                        ssyy = newX;
                    else
                        ssyy += maxStep;
                }
                if(ssyyy > newY)
                {
                    if(ssyyy - yyS <= newY)
                        ssyyy = newY;
                    else
                        ssyyy -= yyS;
                } else
                if(ssyyy < newY)
                {
                    if(ssyyy + yyS >= newY)
                        ssyyy = newY;
                    else
                        ssyyy += yyS;
                }
                setPosition2(pendingCommand, ssyy, ssyyy);
                cameraY = ssyy;
                curY = ssyyy;
                if(ssyy == newX && ssyyy == newY)
                {
                    // A nextState of -1 or less leaves the object's state unchanged when the point
                    // is reached.
                    int nextState = objectData[pendingCommand][pathIndex + 2];
                    if(nextState > -1)
                        setStateValue(pendingCommand, nextState);
                    pathIndex += 3;
                }
                // The path ends when pathIndex reaches frameCounter, and pendingCommand -1 then
                // means no path.
                if(pathIndex == frameCounter)
                    pendingCommand = -1;
            }
            cameraX = clampX(cameraY);
            // Keeps the view vertically centred when the level is shorter than the screen or the
            // focus is in the upper half.
            if(levelHeight < screenHeight)
                cameraY2 = screenHeight >> 1;
            else
            if(curY <= screenHeight >> 1)
                cameraY2 = screenHeight >> 1;
            else
                cameraY2 = curY;
            int midY = screenHeight >> 1;
            int camX = cameraX;
            if(backgroundImages != null && backgroundImages[0] != null)
            {
                backgroundImages[0].getWidth();
                backgroundH = midY - (screenHeight >> 1);
                backgroundX = camX - (screenWidth >> 1);
            }
            viewX = cameraX - (screenWidth >> 1);
            viewY = cameraY2 - (screenHeight >> 1);
            // Object states advance from last to first, except while a switch to screen 2 is
            // pending.
            if(pendingAction2 != 2)
            {
                int partTime = action;
                for(int i = objectData.length - 1; i >= 0; i--)
                    advanceState(i, partTime);

            }
            if(objectData != null && objectData[0] != null)
            {
                int objects = activeIds.length;
                boolean finished = false;
                // Holds id/value pairs, which gives room for 25 objects. Slots with an id of -1
                // are unused. More than 25 eligible ids would index past the end.
                int sortArray[] = new int[50];
                int sortPtr = 0;
                for(int i = 0; i < sortArray.length; i += 2)
                    sortArray[i] = -1;

                for(int j = 0; j < objects; j++)
                {
                    int id = activeIds[j];
                    if(findSlot(id) == 0)
                        continue;
                    int pri = getSlot(id);
                    if(pri == -1)
                        continue;
                    sortArray[sortPtr] = id;
                    switch(getField(id, 2))
                    {
                    default:
                        if(id == 156)
                            sortArray[sortPtr + 1] = computeDamage(id) + computeSpeed(id);
                        else
                            sortArray[sortPtr + 1] = computeDamage(id);
                        break;

                    case 4: // '\004'
                        sortArray[sortPtr + 1] = getField(id, 4);
                        break;
                    }
                    sortPtr += 2;
                    // A negative slot code places the object at a fixed second coordinate: -2
                    // gives 0, -3 gives 500, -4 gives -100 and -6 gives -300. Any other value is
                    // taken as another object's id, and the object is placed 1 past it, or 2 past
                    // that object's own slot target.
                    switch(pri)
                    {
                    case -3:
                        setPosition(id, getExtent(id), 500);
                        break;

                    case -2:
                        setPosition(id, getExtent(id), 0);
                        break;

                    case -4:
                        setPosition(id, getExtent(id), -100);
                        break;

                    case -6:
                        setPosition(id, getExtent(id), -300);
                        break;

                    default:
                        int yTmp;
                        int xTmp;
                        switch(getField(id, 2))
                        {
                        default:
                            xTmp = getExtent(id);
                            if(id == 156)
                                yTmp = 0;
                            else
                                yTmp = computeSpeed(id);
                            break;

                        case 4: // '\004'
                            xTmp = getField(id, 3);
                            yTmp = getField(id, 6);
                            break;
                        }
                        int pri2;
                        if((pri2 = getSlot(pri)) == -1)
                            setPosition(id, xTmp, (computeSpeed(pri) + computeDamage(pri) - yTmp) + 1);
                        else
                            setPosition(id, xTmp, (computeSpeed(pri2) + computeDamage(pri2) - yTmp) + 2);
                        break;
                    }
                }

                // Bubble sort of activeIds, ascending by computeSpeed+computeDamage. Each pass
                // shrinks the range by one, and the sort stops after a pass with no swap.
                int sortPass = 0;
                while(!finished)
                {
                    sortPass++;
                    finished = true;
                    for(int j = 0; j < objects - sortPass; j++)
                        if(computeSpeed(activeIds[j + 1]) + computeDamage(activeIds[j + 1]) < computeSpeed(activeIds[j]) + computeDamage(activeIds[j]))
                        {
                            int tmp = activeIds[j];
                            activeIds[j] = activeIds[j + 1];
                            activeIds[j + 1] = tmp;
                            finished = false;
                        }

                }
                // Writes back the values saved in sortArray before the placements, so the
                // temporary positions only serve the ordering.
                for(int j = 0; j < sortPtr; j += 2)
                {
                    switch(getField(sortArray[j], 2))
                    {
                    default:
                        setPosition(sortArray[j], getExtent(sortArray[j]), sortArray[j + 1]);
                        break;

                    case 4: // '\004'
                        setField(sortArray[j], 4, (short)sortArray[j + 1]);
                        break;
                    }
                }

            }
            updateMenuItem(1, layoutValues[6]);
            break;

        // Screens 11 and 15 run tween 1. When it finishes, they set mode 4 if gameTime is 0 and
        // move on (11 to 15, 15 to 2) once menuTimer is 0.
        case 11: // '\013'
            stepTween(1);
            if(cellVisited[1])
            {
                if(gameTime == 0)
                    setMode(4, 3, -1);
                if(menuTimer == 0)
                    requestScreen(15, false);
            }
            break;

        case 12: // '\f'
            // Screen 12 forwards to 11 once menuTimer is 0, unless 11 is already pending.
            if(pendingAction2 != 11 && menuTimer == 0)
                requestScreen(11, true);
            break;

        case 15: // '\017'
            stepTween(1);
            if(cellVisited[1])
            {
                if(gameTime == 0)
                    setMode(4, 3, -1);
                if(menuTimer == 0)
                    requestScreen(2, false);
            }
            break;

        case 2: // '\002'
            try
            {
                if(!isRunning)
                    runThreads(-1, action);
            }
            catch(Exception ex) { }
            break;
        }
    }

}
