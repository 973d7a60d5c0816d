import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] tileMap;
    private static byte[] tileData;
    private static int frameCounter = 0;
    private static int pendingCommand = -1;
    private static long[] entryStartTimes;
    private static int[] slotValues;
    private static int[] entryElapsed;
    private static int[] entryTotals;
    private static int[] cellFlags;
    private static int[] cellCounts;
    private static int[] cellLevels;
    private static boolean[] cellVisited;
    private static int[] entryFrom;
    private static int[] entryTo;
    private static int[] baseOffsets;
    private static int[] entryOffsets;
    private static int[] scratch = new int[1];
    private static int pendingAction2;
    private static int cameraY;
    private static int cameraY2;
    private static int cameraX2;
    private static boolean levelReady;
    private static Image background;
    private static Image badgeImage;
    private static Image backgroundImage;
    private static int bannerHeight;
    private static Image frameImage;
    private static Image cursorImage;
    private static Image backBuffer2;
    private static Image barImage;
    private static int badgeTimer;
    private static javax.microedition.lcdui.Graphics currentGraphics;
    private static int bufferCount;
    private static int activeScene;
    private static int currentSlot = 0;
    private static int keyPressed;
    private static boolean fireHeld;
    private static int lastIndex = -1;
    private static int selCol = -1;
    private static boolean hardMode;
    private static int scrollOffset;
    private static int clipOffsetY;
    private static boolean alternateBackdrop;
    private static long lastTickTime;
    private static int screenWidth;
    private static int screenHeight;
    private static int menuOffset;
    private static short[] hitTable = new short[] {26, 33, 31, 26, 48, 57, 65, 68, 71, 75, 78, 83, 90, 100, 101, 104, 110};
    private static int[] layoutValues = new int[12];
    private static int barY;
    private static int barWidth;
    private static int bannerY;
    private static int bannerX;
    private static int barMax;
    private static Image titleImage;
    private static boolean dimmed;
    private static Image backgroundImage2;
    private static Image buttonImage;
    private static int[] hotspots;
    private static boolean initialized = false;
    private static Image[] digitImages;
    private static int[] enemyX;
    private static byte[] letterIndices;
    private static boolean flagA;
    private static boolean canSkip;
    private static int headerHeight;
    private static int headerX;
    private static Image[] spriteImages;
    private static boolean cursorLoaded;
    private static int cursorCount;
    private static int animDelay = 3;
    private static long elapsedMillis = 0L;
    private static int creditsOffset;
    private static int[] itemIds;
    private static Image[] backgroundImages;
    private static int backgroundY;
    private static int backgroundX;
    private static int mapWidth;
    private static short[][] animFrames;
    private static Image[] fontImages;
    private static int[] activeIds;
    private static int nextId = 0;
    private static byte[][][] levelData;
    private static int viewY;
    private static int viewX;
    private static char[][] textLines;

    private static void drawFrame(javax.microedition.lcdui.Graphics graphics) {
        if (!canSkip) {
            clipOffsetY = scrollOffset;
            javax.microedition.lcdui.Graphics gfx = graphics;
            if (nextId > 0) {
                // Screen shake: alternate the vertical offset while the counter runs down
                int shift;
                if (nextId < 1) {
                    shift = 0;
                } else {
                    // nextId must stay below 10, or the divisor becomes zero or negative. With
                    // screenHeight 320 the base is 40, so counts 9, 8 and 5 give steps of 40, 20
                    // and 8. Odd counts keep a positive step and even counts flip it.
                    int step = (screenHeight >> 3) / (10 - nextId);
                    if (nextId % 2 == 0) {
                        step = -step;
                    }
                    nextId--;
                    shift = step;
                }
                int dy = shift;
                // The shift is written into cameraY2 and backgroundY themselves and is not undone
                // in this method. A positive dy moves the world and the backdrop down on screen.
                cameraY2 -= dy;
                backgroundY -= dy;
                gfx.setColor(0);
                // Paints black over the strip the shift uncovers: the top dy rows when dy is
                // positive, or |dy| rows at the bottom edge of the background image when it is
                // negative.
                gfx.fillRect(0, dy > 0 ? 0 : backgroundImages[0].getHeight() + dy + clipOffsetY, screenWidth, Math.abs(dy));
            }
            if (backgroundImages != null && backgroundImages[0] != null) {
                gfx.drawImage(backgroundImages[0], -backgroundX, -backgroundY + clipOffsetY, 20);
            }
            if (cursorLoaded) {
                javax.microedition.lcdui.Graphics spriteGfx = graphics;
                // Every third frame cursorCount drops by one. Once it reaches zero, flag 23 is set
                // again every third frame.
                if (--animDelay <= 0) {
                    if (cursorCount > 0) {
                        cursorCount--;
                    } else {
                        setFlag(23, true, true);
                    }
                    animDelay = 3;
                }
                // spawnTable is read as triples of x, y and sprite index. It is walked from the
                // last triple to the first, so earlier triples are drawn later and end up on top.
                for (int idx = spawnTable.length - 1; idx >= 2; idx -= 3) {
                    spriteGfx.drawImage(spriteImages[spawnTable[idx]], spawnTable[idx - 2] - viewX, spawnTable[idx - 1] - viewY + clipOffsetY, 20);
                }
            }
            javax.microedition.lcdui.Graphics spriteGfx = graphics;
            if (animFrames != null) {
                spriteGfx.setColor(16777215);
                for (int slot = 0; slot < activeIds.length; slot++) {
                    int id;
                    if (findSlot(id = activeIds[slot]) != 0) {
                        int objectId = id;
                        int kind;
                        switch (getField(id, 2)) {
                            case 3:
                                kind = 3;
                                break;
                            default:
                                kind = -1;
                                break;
                        }
                        int base = kind;
                        // Only type 3 objects carry their own clip rectangle, in extras 3 to 6 as
                        // world x, y, width and height. A negative x there, or any other type,
                        // falls back to the full screen above the scroll offset.
                        if (kind >= 0 && getExtra(id, base) >= 0) {
                            intersectClip(spriteGfx, toScreenX(getExtra(id, base)), toScreenY(getExtra(id, base + 1)), getExtra(id, base + 2), getExtra(id, base + 3));
                        } else {
                            setClipAndSave(spriteGfx, 0, 0, screenWidth, screenHeight - scrollOffset);
                        }
                        switch (getField(id, 2)) {
                            case 0:
                                {
                                    int stateIdx = findIndexOf(id);
                                    int ref;
                                    if ((ref = getExtra(id, 3)) >= 0) {
                                        setClipAndSave(spriteGfx, toScreenX(getField(ref, 3)), toScreenY(getField(ref, 4)), getField(ref, 5), getField(ref, 6));
                                    }
                                    switch (id) {
                                        case 112:
                                            {
                                                int targetX = getStateValue(stateIdx, 4);
                                                int offset = 0;
                                                if (targetX < viewX) {
                                                    if (getStateValue(stateIdx, 0) != 11) {
                                                        initState(stateIdx, 11);
                                                    }
                                                    // The state is drawn with viewX temporarily moved so
                                                    // that it sits pinned at the left screen edge. viewX
                                                    // must be restored before any other object is drawn.
                                                    int savedViewX = viewX;
                                                    viewX = targetX - getStateValue(stateIdx, 8);
                                                    drawState(spriteGfx, stateIdx, false);
                                                    viewX = savedViewX;
                                                    setExtraField(112, 2, (short) -3);
                                                } else if (targetX > viewX + screenWidth) {
                                                    if (getStateValue(stateIdx, 0) != 12) {
                                                        initState(stateIdx, 12);
                                                    }
                                                    int savedViewX = viewX;
                                                    // Mirrors the left case: the state is pinned to the
                                                    // right screen edge, inset by state value 8.
                                                    viewX = targetX - screenWidth + getStateValue(stateIdx, 8);
                                                    drawState(spriteGfx, stateIdx, false);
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
                                                    drawState(spriteGfx, stateIdx, false);
                                                }
                                                break;
                                            }
                                        case 166:
                                        case 167:
                                            {
                                                // Objects 166 and 167 are always drawn right-aligned
                                                // to the screen. Their right end, x plus state value
                                                // 8, lands on the right edge.
                                                int endX = getStateValue(stateIdx, 4) + getStateValue(stateIdx, 8);
                                                int savedViewX = viewX;
                                                viewX = endX - screenWidth;
                                                drawState(spriteGfx, stateIdx, false);
                                                viewX = savedViewX;
                                                break;
                                            }
                                        default:
                                            drawState(spriteGfx, stateIdx, false);
                                            break;
                                    }
                                    if (ref >= 0) {
                                        setClipAndSave(spriteGfx, 0, 0, screenWidth, screenHeight);
                                    }
                                    break;
                                }
                            case 3:
                                {
                                    int ref;
                                    if ((ref = getExtra(id, 0)) > -1) {
                                        if (fontImages[ref] == null) {
                                            ensureLevelImage(ref);
                                        }
                                        spriteGfx.drawImage(fontImages[ref], toScreenX(animFrames[id][3]), toScreenY(animFrames[id][4]) + clipOffsetY, 20);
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
                                                // Mode 0 draws one line. Mode 1 draws eight lines at
                                                // steps 0, 2, ... 14, each moved down by the step at
                                                // its start and right by the step at its end.
                                                int lines = mode == 0 ? 1 : 15;
                                                int color = getExtra(id, 1);
                                                // Expands a 12-bit 0xRGB value so each nibble
                                                // becomes the high nibble of its channel. For
                                                // example 0xF80 gives red 240, green 128 and blue 0.
                                                spriteGfx.setColor((color & 0xf00) >> 4, color & 0xf0, (color & 0xf) << 4);
                                                int lineX = toScreenX(getField(id, 3));
                                                int lineY = toScreenY(getField(id, 4));
                                                for (int step = 0; step < lines; step += 2) {
                                                    spriteGfx.drawLine(lineX, lineY + step + clipOffsetY, lineX + step + getField(id, 5),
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
                                    Image image = fontImages[getExtra(id, 0)];
                                    drawTiledRegion(spriteGfx, image, 0, 0, image.getWidth(), image.getHeight(), getField(id, 3),
                                            getField(id, 4), getExtra(id, 1), getExtra(id, 2), true);
                                    break;
                                }
                            default:
                                break;
                        }
                        intersectClip(spriteGfx, 0, 0, screenWidth, screenHeight);
                    }
                }
            }
            // Reset so the menus, header and HUD below are drawn without the scroll offset.
            clipOffsetY = 0;
            if (initialized) {
                javax.microedition.lcdui.Graphics menuGfx = graphics;
                graphics.setColor(0);
                setClipAndSave(menuGfx, 0, 0, screenWidth, screenHeight);
                menuGfx.fillRect(0, 0, screenWidth, screenHeight);
                int slice = buttonImage.getWidth() / 3;
                int height = buttonImage.getHeight();
                int lineY = screenHeight * 11 / 20;
                // Shift binds looser than minus, so this is (screenWidth - width) >> 1. With 240
                // and 100 the image starts at x 70.
                menuGfx.drawImage(backgroundImage2, screenWidth - backgroundImage2.getWidth() >> 1, screenHeight >> 1, 20);
                menuGfx.setColor(0);
                menuGfx.drawLine(screenWidth - slice >> 1, lineY, screenWidth + slice >> 1, lineY);
                setClipAndSave(menuGfx, 0, 0, screenWidth, lineY);
                // hotspots uses six ints per entry. Entries with a positive value at +1 are drawn
                // at (+3, +4), clipped to one third of the button strip. +5 shifts the strip so
                // the wanted third shows through the clip.
                for (int idx = 0; idx < hotspots.length; idx += 6) {
                    if (hotspots[idx + 1] > 0) {
                        intersectClip(menuGfx, hotspots[idx + 3], hotspots[idx + 4], slice, height);
                        menuGfx.drawImage(buttonImage, hotspots[idx + 3] + hotspots[idx + 5], hotspots[idx + 4], 20);
                    }
                }
            } else if (dimmed) {
                javax.microedition.lcdui.Graphics menuGfx = graphics;
                setClipAndSave(graphics, 0, 0, screenWidth, screenHeight);
                menuGfx.setColor(randomBelow(2) * 255, randomBelow(2) * 255, randomBelow(2) * 255);
                menuGfx.fillRect(0, 0, screenWidth, screenHeight);
                if (randomBelow(10) > 3) {
                    menuGfx.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, screenHeight - titleImage.getHeight() >> 1, 20);
                }
            }
            if (!dimmed) {
                javax.microedition.lcdui.Graphics menuGfx = graphics;
                if (!alternateBackdrop) {
                    int slice = backgroundImage.getWidth() / 3;
                    int height = backgroundImage.getHeight();
                    int y = screenHeight - height;
                    for (int x = 0; x < screenWidth; x += slice) {
                        setClipAndSave(menuGfx, x, y, slice, height);
                        // Drawing the three-part strip one slice to the left, clipped to [x, x +
                        // slice], repeats only its middle third along the bottom.
                        menuGfx.drawImage(backgroundImage, x - slice, y, 20);
                    }
                } else {
                    int slice = backgroundImage.getWidth() / 3;
                    int pad = 0;
                    Image image = fontImages[14];
                    int rightX = screenWidth + slice - layoutValues[5];
                    if (layoutValues[6] > -1) {
                        int slotY = screenHeight - image.getHeight() - bannerHeight;
                        drawSlider(menuGfx, 1, 0, slotY, 0);
                        drawText(menuGfx, 1, rightX, slotY + menuOffset);
                    }
                    int edge = image.getWidth() / 3;
                    int height = image.getHeight();
                    int topY = screenHeight - height;
                    int scrollX;
                    if (activeScene == 156 || activeScene == 138) {
                        scrollX = layoutValues[1];
                    } else {
                        scrollX = 0;
                    }
                    drawTiledRegion(menuGfx, image, edge, 0, edge, height, (edge >> 1) + scrollX, topY, screenWidth - (edge >> 1), -1, false);
                    if (activeScene == 156 || activeScene == 138) {
                        drawText(menuGfx, 0, image.getWidth() / 3 + 3 + scrollX, screenHeight - (scratch[0] + getFontHeight(0) + 2));
                    }
                    intersectClip(menuGfx, 0, 0, edge, screenHeight);
                    menuGfx.drawImage(image, 0, topY, 20);
                    intersectClip(menuGfx, screenWidth - edge, 0, edge, screenHeight);
                    // screenWidth - 3 * edge places the image so that its right third fills the
                    // last edge pixels of the screen. This pairs with the left cap drawn just
                    // above.
                    menuGfx.drawImage(image, screenWidth - (edge << 1) - edge, topY, 20);
                    intersectClip(menuGfx, 0, 0, screenWidth, screenHeight);
                    if (keyPressed >= 0 && activeScene == 156) {
                        // bufferCount falls by up to 10 per frame and is clamped at zero. Once it
                        // stops at zero the message stays visible.
                        if (bufferCount > 0 && (bufferCount -= scaledTicks(20, 10)) < 0) {
                            bufferCount = 0;
                        }
                        // Blink: visible for the first half of every 20-tick cycle
                        if (bufferCount % 20 < 10) {
                            if (fontImages[keyPressed] == null) {
                                ensureLevelImage(keyPressed);
                            }
                            Image msgImage;
                            int width = (msgImage = fontImages[keyPressed]).getWidth();
                            // Ids listed in hitTable sit flush in the bottom-right corner. Other
                            // ids are moved further in, by half of their size plus the bar height.
                            int msgX = screenWidth - (isInTable(keyPressed) ? width : (width + height) / 2);
                            int msgH = msgImage.getHeight();
                            int msgY = screenHeight - (isInTable(keyPressed) ? msgH : (msgH + (height << 2) / 5) / 2);
                            if (msgImage != null) {
                                menuGfx.drawImage(msgImage, msgX, msgY, 20);
                            }
                        }
                    }
                    if (activeScene == 156) {
                        menuGfx.drawImage(fontImages[16], 0, screenHeight - fontImages[16].getHeight(), 20);
                    } else if (activeScene == 138) {
                        menuGfx.drawImage(fontImages[15], 0, screenHeight - fontImages[15].getHeight(), 20);
                    }
                }
            }
        }
        if (flagA) {
            javax.microedition.lcdui.Graphics gfx = graphics;
            graphics.setColor(141, 162, 157);
            gfx.fillRect(0, 0, screenWidth, headerHeight);
            int drawX = 0;
            // The last entry of letterIndices is drawn leftmost, and x advances by each glyph's
            // own width.
            for (int idx = letterIndices.length - 1; idx >= 0; idx--) {
                gfx.drawImage(digitImages[letterIndices[idx]], headerX + drawX, headerHeight - 1, 20);
                drawX += digitImages[letterIndices[idx]].getWidth();
            }
        }
        if (canSkip) {
            drawTextBox();
            // Zero marks the first credits frame. The clock starts there, so that frame scrolls
            // nothing.
            if (elapsedMillis == 0L) {
                elapsedMillis = System.currentTimeMillis();
            }
            if (-creditsOffset > itemIds[8]) {
                stopSession(false);
            } else {
                // Scrolls about one pixel per 30 ms. For example, 95 ms moves 3 pixels. Because
                // elapsedMillis is reset every frame, the sub-30 ms remainder is dropped, and
                // frames shorter than 30 ms do not move. The credits stop once the offset passes
                // itemIds[8].
                creditsOffset = (int) (creditsOffset - (System.currentTimeMillis() - elapsedMillis) / 30L);
                elapsedMillis = System.currentTimeMillis();
            }
        }
        if (selCol >= 0 && lastIndex >= 0 && fireHeld && findSlot(112) == 0) {
            graphics.drawImage(background, 0, 0, 20);
        }
        if (isFlagSet(21)) {
            short fillCount = readVariable(44);
            javax.microedition.lcdui.Graphics gfx = graphics;
            int half = frameImage.getWidth() >> 1;
            int iconX = screenWidth - half;
            // Three icons are drawn from the right edge leftward in half-width steps. The first
            // fillCount of them, counted from the right, also get the filled half of frameImage,
            // which sits left of the empty half.
            for (int idx = 0; idx < 3; idx++) {
                setClipAndSave(gfx, iconX, 0, half, half);
                gfx.drawImage(frameImage, iconX, 0, 20);
                if (idx < fillCount) {
                    setClipAndSave(gfx, iconX, 0, half, half);
                    gfx.drawImage(frameImage, iconX - half, 0, 20);
                }
                iconX -= half;
            }
            javax.microedition.lcdui.Graphics arcGfx = graphics;
            if (isFlagSet(25)) {
                int arcW = cursorImage.getWidth() + 1;
                int arcH = cursorImage.getHeight() + 1;
                int arcX = toScreenX(getExtent(233)) - arcW;
                int arcY = toScreenY(computeDamage(233)) - arcH;
                short sweep = readVariable(45);
                setClipAndSave(arcGfx, 0, 0, screenWidth, screenHeight);
                arcGfx.setColor(29952);
                // The first arc is the full quarter from 180 degrees, and a negative arc angle
                // runs clockwise. The second arc fills readVariable(45) degrees of that same
                // quarter, so the fill is only bounded by the quarter when that value is within 0
                // to 90.
                arcGfx.fillArc(arcX + 1, arcY + 1, (arcW << 1) - 6, (arcH << 1) - 6, 180, -90);
                arcGfx.setColor(11806236);
                arcGfx.fillArc(arcX + 1, arcY + 1, (arcW << 1) - 6, (arcH << 1) - 6, 180, -sweep);
                arcGfx.drawImage(cursorImage, arcX, arcY, 20);
            }
        }
        // While more than 20 frames remain the badge shows on every frame. After that it shows
        // only on every fifth frame, so it blinks before it disappears.
        if (badgeTimer > 0 && (--badgeTimer > 20 || badgeTimer % 5 == 0)) {
            graphics.drawImage(badgeImage, screenWidth - badgeImage.getWidth(), 0, 20);
        }
    }

    private static int scaledTicks(int divisor, int limit) {
        int ticks;
        // The cast applies to lastTickTime before the division. With divisor 20, a tick time of 50
        // gives 3, and 400 gives 21, which is capped to the limit.
        if ((ticks = (int) lastTickTime / divisor + 1) > limit) {
            return limit;
        }
        return ticks;
    }

    private static void drawSlider(javax.microedition.lcdui.Graphics graphics, int side, int baseX, int y, int span) {
        int tileW = backgroundImage.getWidth() / 3;
        int bannerH = bannerHeight;
        int drawX = baseX;
        switch (side) {
            case 1:
                // Side 1 is placed from the right using layoutValues[5] and always takes its span
                // from layoutValues[7]. Side 2 is offset by layoutValues[9]. Other sides use baseX
                // and the span passed in.
                drawX += screenWidth + tileW - layoutValues[side * 4 + 1];
                span = layoutValues[side * 4 + 3];
                break;
            case 2:
                drawX += layoutValues[side * 4 + 1];
                break;
            default:
                break;
        }
        intersectClip(graphics, drawX - tileW, y, tileW, bannerH);
        graphics.drawImage(backgroundImage, drawX - tileW, y, 20);
        intersectClip(graphics, drawX + span, y, tileW, bannerH);
        // The right cap is drawn two tiles left so that the image's last third falls in the clip
        // starting at drawX + span.
        graphics.drawImage(backgroundImage, drawX + span - (tileW << 1), y, 20);
        drawTiledRegion(graphics, backgroundImage, tileW, 0, tileW, bannerH, drawX, y, drawX + span, -1, false);
    }

    private static boolean isInTable(int id) {
        for (int idx = 0; idx < hitTable.length; idx++) {
            if (hitTable[idx] == id) {
                return true;
            }
        }
        return false;
    }

    private static void updateMenuItem(int item, int value) {
        int kind = -1;
        switch (item) {
            case 0:
            case 2:
                // Items 0 and 2 share tween 2, so starting one restarts the other.
                kind = 2;
                break;
            case 1:
                kind = 3;
                break;
            default:
                break;
        }
        if (value < 0) {
            // layoutValues keeps four ints per item: +1 the scroll position, +2 the text index
            // with -1 meaning hidden, and +3 the start x or the text width. Items 0 to 2 map to
            // indices 2, 6 and 10, which fit the 12 entries.
            layoutValues[(item << 2) + 2] = -1;
            if (item == 0) {
                layoutValues[1] = 0;
            }
            return;
        }
        // The tween restarts only when the text index changes. Passing the same value again just
        // advances the existing tween.
        if (value != layoutValues[(item << 2) + 2]) {
            layoutValues[(item << 2) + 2] = value;
            int textWidth = measureRun(0, textLines[value], 0, textLines[value].length);
            switch (item) {
                case 0:
                    {
                        int startX = screenWidth - (fontImages[14].getWidth() << 1) / 3 - 6 - textWidth;
                        layoutValues[(item << 2) + 3] = startX;
                        layoutValues[(item << 2) + 1] = 0;
                        // A negative startX means the text is wider than the space left of the
                        // right cap. The text then scrolls to startX, plus an extra 50 when it
                        // overflows by more than 2. The fourth argument is 50 per pixel of that
                        // distance, otherwise 1000. For example, startX -20 becomes -70 and gives
                        // 3500.
                        if (startX < -2) {
                            startX -= 50;
                        }
                        startTween(kind, 0, startX < 0 ? startX : 0, startX < 0 ? -startX * 50 : 1000, -1, -1, true);
                        break;
                    }
                case 1:
                    layoutValues[(item << 2) + 3] = textWidth;
                    startTween(kind, 0, screenWidth + textWidth + (backgroundImage.getWidth() / 3 << 1), 3000, -1, 1, false);
                    break;
                case 2:
                    layoutValues[(item << 2) + 3] = textWidth;
                    startTween(kind, 0, screenWidth, 3000, -1, -1, true);
                    break;
                default:
                    break;
            }
        }
        if (kind > -1) {
            int elapsed = stepTween(kind);
            if (item == 0) {
                // Item 0 only takes positions more than 25 past the start and less than 25 before
                // its end, stored shifted by 25. Outside that window it keeps its last value.
                if (-elapsed > 25 && elapsed > layoutValues[(item << 2) + 3] - 25) {
                    layoutValues[(item << 2) + 1] = elapsed + 25;
                }
            } else {
                layoutValues[(item << 2) + 1] = elapsed;
            }
            // When any of these tweens finishes, item 1 (index 6) is hidden, whichever item was
            // updated.
            if (cellVisited[kind]) {
                layoutValues[6] = -1;
            }
        }
    }

    private static void drawText(javax.microedition.lcdui.Graphics gfx, int item, int x, int y) {
        int textIndex;
        if ((textIndex = layoutValues[(item << 2) + 2]) < 0) {
            return;
        }
        char[] chars = textLines[textIndex];
        currentGraphics = gfx;
        // drawRun is given its colour through enemyX[0] and its target through currentGraphics, so
        // both must be set before it is called.
        enemyX[0] = 16711680;
        drawRun(0, chars, 0, chars.length, x, y);
    }

    private static void drawOverlay(javax.microedition.lcdui.Graphics graphics) {
        if (screenWidth != 0 && cellFlags != null) {
            switch (currentSlot) {
                case 0:
                    return;
                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // bannerX and bannerY are treated as percentages of barMax. The label prints
                    // the fill width as a percentage of bannerX.
                    barWidth = barMax * bannerX / 100;
                    barY = barMax * bannerY / 100;
                    setClipAndSave(graphics, 0, 0, barWidth, screenHeight);
                    for (int barX = barWidth; barX > 0; barX -= barImage.getWidth()) {
                        graphics.drawImage(barImage, barX - barImage.getWidth(), bannerY - barImage.getHeight(), 20);
                    }
                    setClipAndSave(graphics, 0, 0, screenWidth, screenHeight);
                    graphics.setColor(97, 68, 0);
                    graphics.drawLine(bannerX, 0, bannerX, barY);
                    graphics.setColor(0);
                    graphics.drawImage(backBuffer2, bannerX - (backBuffer2.getWidth() >> 1), barY, 20);
                    graphics.setColor(97, 68, 0);
                    graphics.drawString(new StringBuffer().append(String.valueOf(barWidth * 100 / bannerX)).append(" %").toString(),
                            5, bannerY - barImage.getHeight() - graphics.getFont().getHeight(), 20);
                    break;
                case 2:
                    {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        int barSpan;
                        // The fill is proportional to cellFlags[1] / entryTo[1] inside a one-pixel
                        // border. With screenWidth 240 the bar is 160 wide, and at 50 of 100 the
                        // fill is 79.
                        int fillW = ((barSpan = (screenWidth << 1) / 3) - 2) * cellFlags[1] / entryTo[1];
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

    private static void setSelection(int index, int sel) {
        lastIndex = index;
        selCol = sel;
        if (index >= 0 && sel >= 0) {
            // Centres object 112 on the selected object's middle: the x extent plus half its
            // range, and the damage value plus half its speed.
            setPosition(112, getExtent(index) + computeRange(index) / 2, computeDamage(index) + computeSpeed(index) / 2);
        }
        if (index >= 0) {
            startTween(4, 0, 1, 120000, -1, 0, false);
        } else {
            // A negative index clears the selection. It hides object 112 and releases fire.
            setSlotFlag(112, false);
            fireHeld = false;
        }
    }

    private static void startScroll(int id) {
        int fromX = clampX(cameraY);
        int toX = clampX(getExtent(id));
        // The fifth argument grows with distance: 5 plus one fifth of the pixels. A 100 pixel
        // scroll gives 25.
        startTween(0, fromX, toX, -1, 5 + Math.abs(toX - fromX) / 5, 1, false);
        levelReady = true;
    }

    private static int findIndexOf(int id) {
        // Searches from the end, so the last matching index wins. Returns -1 when the id is
        // absent.
        for (int idx = tileMap.length - 1; idx >= 0; idx--) {
            if (tileMap[idx] == id) {
                return idx;
            }
        }
        return -1;
    }

    // Keeps the camera centre within the map so the view never passes its edges
    private static int clampX(int x) {
        // With a 240 wide screen and a 1000 wide map the centre is kept within 120 to 880. On a
        // map narrower than the screen the result can fall below half the screen width.
        if (x <= screenWidth >> 1) {
            x = screenWidth >> 1;
        } else if (x > mapWidth - (screenWidth >> 1)) {
            x = mapWidth - (screenWidth >> 1);
        }
        return x;
    }

    private static int toScreenX(int x) {
        // The camera point maps to the screen centre. For example, with cameraX2 500 and a 240
        // wide screen, x 500 maps to 120.
        return x - cameraX2 + (screenWidth >> 1);
    }

    private static int toScreenY(int y) {
        return y - cameraY2 + (screenHeight >> 1);
    }

    private static void setPosition(int id, int x, int y) {
        switch (getField(id, 2)) {
            case 0:
                setPosition2(findIndexOf(id), x, y);
                return;
            case 4:
                {
                    int adjust;
                    // A type 4 object with a negative height is stored by its upper end. It then
                    // falls through deliberately to the shared store below.
                    if ((adjust = getField(id, 6)) < 0) {
                        y += adjust;
                    }
                }
            case 2:
            case 3:
            case 5:
            case 6:
                // Coordinates are stored as short, so values beyond the 16-bit range wrap.
                setField(id, 3, (short) x);
                setField(id, 4, (short) y);
                break;
            default:
                break;
        }
    }

    private static int getSlot(int id) {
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

    private static int getExtent(int id) {
        switch (getField(id, 2)) {
            case 0:
                {
                    int stateIdx;
                    return getStateValue(stateIdx = findIndexOf(id), 4);
                }
            case 4:
                {
                    int base = getField(id, 3);
                    int extra;
                    // A positive width reports the start x. A negative width reports the left end,
                    // x plus width.
                    if ((extra = getField(id, 5)) > 0) {
                        return base;
                    }
                    return base + extra;
                }
            default:
                return getField(id, 3);
        }
    }
}
