import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas whose state is all static; the single instance is used for getGameAction and
 * flushGraphics, so it must be set before keys arrive or a frame is painted.
 */
public final class GameScreen
  extends GameCanvas
  implements Runnable
{
  /* class variables */
  private static GameScreen instance;
  private static Graphics currentGraphics;

  private static int[] intTable;
  private static byte[] byteTable;
  private static int currentIndex = -1;
  private static long[] longTable;
  private static int[] primaryInts;
  private static int[] secondaryInts;
  private static boolean[] cellVisited;
  private static int[] extraInts;
  private static int[] spareInts;
  private static Image backgroundImage;
  private static int bannerHeight;
  private static Image spareImage;
  private static Image fontImage;
  private static boolean soundOn;
  private static int stateValue;
  private static int pendingIndex = -1;
  private static boolean gameOver2;
  private static long frameStartMs;
  private static long lastTickTime;
  private static Image endImage;
  private static int comboCount;
  private static int deathCount;
  private static boolean bossAlive;
  private static int frameSkip;
  private static int listRight;
  private static int scrollTrackHeight;
  private static int cursorOffsetX;
  private static int creditsOffset;
  private static int hitCount;
  private static boolean gameLoopRunning = true;
  private static int cursorY;
  private static int rowHeight;
  private static Image hudArrowR = null;
  private static Image bulletImageA = null;
  private static Image bulletBase = null;
  private static Image bulletImageB = null;
  private static Image barFill = null;
  private static Image barKnob = null;
  private static boolean hasScrollBar;
  private static int markerWidth;
  private static int maxTextWidth;
  private static int gameTime;
  private static int patternSize;
  private static int patternPeriod;
  private static DataInputStream dataIn;
  private static int lastSound;
  private static char[][] lines;
  private static short[] eventKeys;
  private static boolean[] eventEnabled;
  private static byte[] eventTypes;
  private static short[] eventFlags;
  private static int[] eventParams;
  private static int cursorLine;
  private static int eventCount;
  private static int visibleLines;
  private static int firstVisibleLine;
  private static int gameMode;

  // Game state flags
   private static boolean releasePending;

  /**
   * Written from the key callbacks and read elsewhere; volatile so other threads see the new value
   * without locking.
   */
  private static volatile int inputKey;
  private static volatile int gameActionCode;
  private static volatile int currentAction;

  private static volatile boolean forceRefresh;

  private static volatile int screenState;

  private static volatile long     keyPressTime;
  private static volatile long     keyReleaseTime;


  public final void sizeChanged(int paramInt1, int paramInt2) {
  }

  /**
   * Maps a raw key into the game's action codes (1 up, 2 right, 3 down, 4 left). Keypad digits are
   * matched first, so they never reach getGameAction. '0' and space both give 48.
   */
  public final void keyPressed(int keyCode)
  {
    forceRefresh = true;
    inputKey = keyCode;
    lastKeyCode = keyCode;
    keyPressTime = System.currentTimeMillis();

    switch (keyCode)
    {
      case -7:
        gameActionCode = 11;
        break;
      case -6:
        gameActionCode = 10;
        break;
      case 35: // '#'
        gameActionCode = 13;
        break;
      case 42: // '*'
        gameActionCode = 12;
        break;
      case 48: // '0'
        gameActionCode = 48;
        break;
      case 50: // '2'
        gameActionCode = 1; // UP
        break;
      case 56: // '8'
        gameActionCode = 3; // DOWN
        break;
      case 52: // '4'
        gameActionCode = 4; // LEFT
        break;
      case 54: // '6'
        gameActionCode = 2; // RIGHT
        break;
      case 55: // '7'
        gameActionCode = 7;
        break;
      case 57: // '9'
        gameActionCode = 8;
        break;
      case 49: // '1'
        gameActionCode = 5;
        break;
      case 51: // '3'
        gameActionCode = 6;
        break;
      case 53: // '5'
        gameActionCode = 9;
        break;
      case 32: // ' '
        gameActionCode = 48;

        break;
      default:
        try
        {
          // Canvas numbers LEFT 2 and RIGHT 5, while the game uses 4 and 2, so each one is
          // remapped. Any other game action becomes 17.
          int action = instance.getGameAction(keyCode);

          if (action == 1) { // UP
            gameActionCode = 1;
          }
          else if (action == 2) { // LEFT
            gameActionCode = 4;
          }
          else if (action == 5) { // RIGHT
            gameActionCode = 2;
          }
          else if (action == 6) { // DOWN
            gameActionCode = 3;
          }
          else if (action == 8) { // FIRE
            gameActionCode = 9;
          }
          else {
              gameActionCode = 17;
          }

          
        }
        catch (Exception _ex) {}
      }

      currentAction = gameActionCode;
      // In state 6 the held action is kept in frameSkip. A new press clears releasePending,
      // cancelling a deferred release.
      if (screenState == 6) {
        frameSkip = currentAction;
        releasePending = false;
      }
    
  }

  /**
   * -99999 marks "no key". State 3 keeps its action state. In state 6, while an action is held and
   * soundOn is set, the reset is deferred through releasePending. Otherwise keys and both counters
   * are cleared.
   */
  public final void keyReleased(int keyCode)
  {
    gameActionCode = 0;
    lastKeyCode = -99999;
    keyReleaseTime = System.currentTimeMillis();
    
    if (screenState == 3) {
      
    } else if (screenState == 6) {
      if (frameSkip != 0)
      {
        if(soundOn) {
            releasePending = true;
            return;
        } 
      }
      
        resetKeys();
  
        comboCount = 0;
        deathCount = 0;

        return;
      
    }
  }


  /**
   * Clears every input field to its idle value: 0 for actions, -99999 for key codes.
   */
  private static void resetKeys()
  {
    currentAction = 0;
    gameActionCode = 0;
    inputKey = -99999;
    lastKeyCode = -99999;
    
    forceRefresh = false;
  }
 
  
  private static Image backBuffer3;
  private static Graphics backBuffer;

  private static int clipLeft;
  private static int clipTop;
  private static int clipWidth;
  private static int clipHeight;

  private static volatile boolean running = true;
  private static volatile boolean keepRunning = false;
  private static volatile boolean drawing = false;
  private static int screenWidth;
  private static int screenHeight;
  private static volatile int  lastKeyCode;
  private static int clipOffsetY;

  /**
   * keepRunning is a reentrancy guard: a nested call returns without drawing or flushing.
   */
  private static void paintFrame()
  {
    if (keepRunning) {
      return;
    }
    
    drawing = false;
    Graphics g = backBuffer;

    if (!drawing)
    {
      keepRunning = true;
      currentGraphics = g;
      Graphics gc = g;
      // Records the incoming clip, with Y shifted by clipOffsetY, before the clip is widened to
      // the full screen.
      clipLeft = g.getClipX();
      clipTop = gc.getClipY() - clipOffsetY;
      clipWidth = gc.getClipWidth();
      clipHeight = gc.getClipHeight();
      setClipAndSave(g,0, 0, screenWidth, screenHeight);
      
      // When set, this image replaces all state drawing. It is anchored top-right because anchor
      // 20 is TOP|LEFT at x = width - imageWidth.
      if (backBuffer3 != null) {
        currentGraphics.drawImage(backBuffer3, screenWidth - backBuffer3.getWidth(), 0, 20);
      }
      else {
        if (gameOver2)
        {
          drawOverlay(currentGraphics);
        } else {
          switch (screenState)
          {
            case 0:
              drawOverlay(currentGraphics);
              break;
            case 2:
              // Draws one frame per raised bossAlive flag.
              if (bossAlive) {
                bossAlive = false;
                drawFrame(currentGraphics);
              }
              break;
            case 6:

              drawFrame(currentGraphics);
              break;
            case 11:
              gc.setColor(16777215);
              gc.fillRect(0, 0, screenWidth, screenHeight);
              // Minus binds tighter than >>, so this halves the free space: screen 240, image 100
              // gives x 70.
              gc.drawImage(fontImage, screenWidth - fontImage.getWidth() >> 1, screenHeight - fontImage.getHeight() >> 1, 20);
              break;


            case 15:

              gc.drawImage(endImage, screenWidth - endImage.getWidth() >> 1, screenHeight - endImage.getHeight() >> 1, 20);
              break;
          }

        }

        // Milliseconds between the starts of consecutive frames.
        lastTickTime = (System.currentTimeMillis() - frameStartMs);
        frameStartMs = System.currentTimeMillis();

        if (screenState == 2)
        {
          switch (lastSound) {
            case 0:
            {
              if (lines != null) {
                checkTrigger();
                setClipAndSave(gc,0, 0, screenWidth, screenHeight);
                drawBackground(gc);

                if (gameMode == 3) {
                  drawTextBox();
                }
                else {
                  drawScrollingTitle(gc);

                  // Scrolls down only, making the cursor the last visible row: 5 visible, cursor 7
                  // gives first row 3. The loop reads visibleLines entries from firstVisibleLine,
                  // so every event array needs that many.
                  if (cursorLine > firstVisibleLine + visibleLines - 1) {
                    firstVisibleLine = cursorLine - (visibleLines - 1);
                  }

                  for (int lineIdx = firstVisibleLine; lineIdx < firstVisibleLine + visibleLines; lineIdx++)
                  {
                    if (lineIdx == cursorLine)
                    {
                      // Room for the selected row's text, less the scroll arrow. Types 1 and 2
                      // also reserve indicator width.
                      maxTextWidth = listRight - markerWidth - (hasScrollBar ? hudArrowR.getWidth() : 0) - 1;

                      if ((eventTypes[lineIdx] == 1) || (eventTypes[lineIdx] == 2)) {
                        maxTextWidth -= 3 + maxInt(bulletImageA.getWidth() >> 1, bulletImageB.getWidth());
                      }

                      int textWidth = measureRun(0, lines[lineIdx], 0, lines[lineIdx].length);

                      if (textWidth > maxTextWidth)
                      {
                        // An over-long selected row scrolls as a marquee. The tween runs from -30
                        // to overflow+30, and the clamp to [0, overflow] holds the text still at
                        // both ends. Width 150 in 100 gives overflow 50, range -30..80 and
                        // duration 110*20 = 2200.
                        if (cellVisited[2])
                        {
                          startTween(2, -30, textWidth - maxTextWidth + 30, (textWidth - maxTextWidth + 60) * 20, -1, -1, true);
                          hitCount = 0;
                        }
                        else
                        {
                          hitCount = stepTween(2);

                          if (hitCount >= 0) {
                            if (hitCount > textWidth - maxTextWidth) {
                              hitCount = textWidth - maxTextWidth;
                            }
                          }
                          else {
                            hitCount = 0;
                          }
                        }
                      }
                      else
                      {
                        hitCount = 0;
                      }
                    }
                    else
                    {
                      hitCount = 0;
                    }

                    // The selected row shifts left by its marquee offset; other rows are indented
                    // by markerWidth.
                    int textX = cursorOffsetX + (lineIdx == cursorLine ? -hitCount : markerWidth);
                    int textY = creditsOffset + (lineIdx - firstVisibleLine) * rowHeight;
                    setClipAndSave(gc,textX - markerWidth, textY, markerWidth, bannerHeight);
                    gc.drawImage(backgroundImage, textX - markerWidth, textY, 20);
                    drawTiledRegion(gc, backgroundImage, markerWidth, 0, markerWidth, bannerHeight, textX, textY, screenWidth, -1, false);

                    // Rows keyed 84 blink: hidden while millis % 2000 is at most 700, shown for
                    // the other 1300.
                    if ((eventKeys[lineIdx] != 84) || (System.currentTimeMillis() % 2000L > 700L))
                    {
                      if ((lineIdx != cursorLine) || (gameLoopRunning))
                      {
                        // Text is clipped to a cursorY-tall band centred in the row, so a scrolled
                        // line cannot spill past its row.
                        setClipAndSave(gc,0, textY + (bannerHeight - cursorY >> 1), screenWidth, cursorY);
                        drawRun(0, lines[lineIdx], 0, lines[lineIdx].length, textX, textY + (bannerHeight - cursorY >> 1));
                        setClipAndSave(gc,0, 0, screenWidth, screenHeight);
                      }
                    }

                    if (eventTypes[lineIdx] != 0)
                    {
                      int indicatorX = screenWidth - (hasScrollBar ? hudArrowR.getWidth() : 0) - 3 - maxInt(bulletImageA.getHeight() >> 1, bulletImageB.getWidth());

                      int indicatorY = textY + (bannerHeight - bulletBase.getHeight() >> 1);

                      gc.drawImage(bulletBase, indicatorX, indicatorY, 20);

                      drawTiledRegion(gc, bulletBase, bulletBase.getWidth() >> 1, 0, bulletBase.getWidth() >> 1, bulletBase.getHeight(), indicatorX + bulletBase.getWidth(), indicatorY, screenWidth, -1, false);

                      switch (eventTypes[lineIdx])
                      {
                        case 1:
                          indicatorX += 3;
                          indicatorY += (bulletBase.getHeight() - bulletImageA.getHeight() >> 1);
                          setClipAndSave(gc,indicatorX, indicatorY, bulletImageA.getWidth() >> 1, bulletImageA.getHeight());
                          // bulletImageA holds two frames side by side. Clipping to half its width
                          // shows the left frame when the flag is set and the right frame when it
                          // is 0.
                          gc.drawImage(bulletImageA, indicatorX - (eventFlags[lineIdx] != 0 ? 0 : bulletImageA.getWidth() >> 1), indicatorY, 20);
                          break;
                        case 2:
                          indicatorX += 3;
                          indicatorY += (bulletBase.getHeight() - bulletImageB.getHeight() >> 1);
                          setClipAndSave(gc,indicatorX, indicatorY, bulletImageB.getWidth(), bulletImageB.getHeight());
                          gc.drawImage(bulletImageB, indicatorX, indicatorY, 0);
                          // eventParams packs the high bound in the top 16 bits and the low bound
                          // as a signed low short. Hi 10, lo 0, flag 5, bar 40 gives fill 20.
                          // Equal bounds throw ArithmeticException.
                          int secondHi = eventParams[lineIdx] >> 16;
                          short secondLo = (short)eventParams[lineIdx];
                          int fillW = eventFlags[lineIdx] * barFill.getWidth() / (secondHi - secondLo);
                          indicatorX += 2;
                          indicatorY += 2;
                          setClipAndSave(gc,indicatorX, indicatorY, fillW, barFill.getHeight());
                          gc.drawImage(barFill, indicatorX, indicatorY, 0);

                          if (eventEnabled[lineIdx])
                          {
                            int dotX = indicatorX + (barFill.getWidth() - barKnob.getWidth() >> 1);
                            int dotY = indicatorY + (barFill.getHeight() - barKnob.getHeight() >> 1);
                            setClipAndSave(gc,dotX, dotY, barKnob.getWidth(), barKnob.getHeight());
                            gc.drawImage(barKnob, dotX, dotY, 0);
                          }
                      }

                    }

                  }

                  if (hasScrollBar) {
                    // Thumb offset is proportional to the cursor: track 100, arrow 10, cursor 3 of
                    // 7 gives 90*3/6 = 45. A single event divides by zero.
                    drawBanner(gc, screenWidth, (scrollTrackHeight - hudArrowR.getHeight()) * cursorLine / (eventCount - 1));
                  }
                  drawBottomBar(gc);
                }

              }
              break;
            }
            case 1:
              drawTextBox();
          }

        }

        Graphics gc2 = g;
        setClipAndSave(g,0, 0, screenWidth, screenHeight);
        gc2.setColor(0);
        
        // While not running, a black transition is laid over the frame, chosen by gameTime.
        if (!running) {
          int halfW;
          int halfH;
          int x;
          int y;
          int i;
          int i2;
          switch (gameTime) {
            case 1:
            case 2:
              halfW = screenWidth;
              halfH = screenHeight;
              x = screenWidth >> 1;
              y = screenHeight >> 1;
              // Mode 2 uses period minus size, so the hole shrinks as the mode 1 hole grows.
              i = gameTime == 2 ? patternPeriod - patternSize : patternSize;
              int xc = x;
              int yc = y;
              int offX = halfW;
              int offY = halfH;
              int lx = 0;
              int ty = 0;
              Graphics gc6 = gc2;
              int[] savedClip = saveClip(gc2);
              // Black fills everything outside the circle's bounding square. The loop below then
              // blackens the square's corners with spans from the circle edge out to the square
              // edge (i and i2).
              int radius = i >> 1;
              intersectClip(gc6,0, 0, offX, offY);
              
              if (yc - radius > ty) {
                gc6.fillRect(lx, ty, offX, yc - radius);
              }

              if (yc + radius < ty + offY) {
                gc6.fillRect(lx, yc + radius, offX, ty + offY - yc - radius);
              }

              if (xc - radius > lx) {
                gc6.fillRect(lx, ty, xc - radius, offY);
              }

              if (xc + radius < lx + offX) {
                gc6.fillRect(xc + radius, ty, lx + offX - xc - radius, offY);
              }

              x = 0;
              y = radius;
              // midpoint circle decision term
              int decision = (5 - (i << 1)) / 4;
              i = xc - radius;
              i2 = xc + radius;

              while (x <= y)
              {
                int dy0 = yc + y;
                int dy1 = yc - y;
                int dx0 = xc + y;
                int dx1 = xc - y;
                // Special-cases x == 0 and x == y so that symmetric spans are not drawn twice.
                if (x == 0) {
                  gc6.drawLine(i, dy0, i2, dy0);
                  gc6.drawLine(i, dy1, i2, dy1);
                  gc6.drawLine(dx0, yc, i2, yc);
                  gc6.drawLine(dx1, yc, i, yc);
                } else {
                  int dx2 = xc + x;
                  int dx3 = xc - x;

                  if (x == y) {
                    gc6.drawLine(dx2, dy0, i2, dy0);
                    gc6.drawLine(dx3, dy0, i, dy0);
                    gc6.drawLine(dx2, dy1, i2, dy1);
                    gc6.drawLine(dx3, dy1, i, dy1);
                  } else {
                    int dy2 = yc + x;
                    int dy3 = yc - x;

                    gc6.drawLine(dx2, dy0, i2, dy0);
                    gc6.drawLine(dx3, dy0, i, dy0);
                    gc6.drawLine(dx2, dy1, i2, dy1);
                    gc6.drawLine(dx3, dy1, i, dy1);
                    gc6.drawLine(dx0, dy2, i2, dy2);
                    gc6.drawLine(dx1, dy2, i, dy2);
                    gc6.drawLine(dx0, dy3, i2, dy3);
                    gc6.drawLine(dx1, dy3, i, dy3);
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

              restoreClip(gc6, savedClip);
              break;
            
            case 3:
            case 4:
              gc2.setColor(0);
              // Centres the grid: width 240, period 50 leaves 40, so the offset is 20.
              // patternPeriod must be non-zero.
              int offsetX = (screenWidth - screenWidth / patternPeriod * patternPeriod) / 2;
              int offsetY = (screenHeight - screenHeight / patternPeriod * patternPeriod) / 2;
              
              for (int rowY = screenHeight; rowY >= 0; rowY -= patternPeriod) {
                for (int colX = screenWidth; colX >= 0; colX -= patternPeriod) {
                  gc2.fillRect(colX - offsetX - (patternSize >> 1), rowY - offsetY - (patternSize >> 1), patternSize, patternSize);
                }
              }
              
              break;
            
            case 5:
              gc2.setColor(0);
              gc2.fillRect(0, 0, screenWidth, screenHeight);
          }
          
        }
      }
      // currentGraphics is valid only during a frame; the guard is released afterwards.
      currentGraphics = null;
      keepRunning = false;
    }
    ((GameCanvas)instance).flushGraphics();
    drawing = true;
  }
}
