import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	// integer variables
	private static final int INT_PLAYFIELDWIDTH	= 28;
	private static final int INT_PLAYFIELDHEIGHT= 29;

	private static boolean levelReady;
	
	private static boolean gameLoopRunning = true;

	// surface
	private static int screenWidth;
	private static int screenHeight;

	private static volatile boolean isRunning;
	private static volatile int screenState; 
	private static boolean backReady;
	private static volatile int currentAction;
	private static volatile long keyPressTime;
	private static volatile long keyReleaseTime;
	private static boolean soundEnabled;
	
	private static int[] tileMap;
	private static byte[] tileData;

	private static int frameCounter;

	private static int pendingCommand = -1;

	private static int[] slotValues;
	private static int[] entryTotals;
	private static int[] cellFlags;
	private static int[] cellCounts;
	private static int[] cellLevels;

	private static boolean[] cellVisited;
	private static boolean[] dirtyFlags;

	private static int[] entryFrom;
	private static int[] entryTo;
	private static int[] baseOffsets;

	private static int[] entryOffsets;

	private static int[] scratch = new int[1];

	private static int pendingAction2;
	private static int cameraY;
	private static int curY;

	// Images
	private static Image badgeImage;

	private static Image backgroundImage;
	private static int bannerHeight; // Y size of the bottom bar

	private static Image frameImage, cursorImage;
	private static Image backBuffer2;
	private static Image fontImage;
	
	private static int badgeTimer;

	private static int bufferCount;

	private static int activeScene;

	private static int keyLeftState;

	private static int frameCounter2;

	private static int currentSlot = 0;

	private static int scrollX;

	private static int scrollY;
	private static int hoverC;
	private static int dragX;

	private static int keyPressed;

	// stores the last playing index.
	private static int lastIndex = -1;
	// stores the last playing col.
	private static int selCol = -1;
	private static boolean hardMode;

	private static int scrollOffset;

	private static int clipOffsetY;

	private static long frameStartMs;
	private static long lastTickTime;

	private static int[] frameTable = new int[12];
	
	private static boolean hintShown = false;
	private static Random random = new Random(System.currentTimeMillis());

	// menu UI
	private static boolean flagA = false;
	private static boolean pendingFlag;
	private static int rightEdge;
	private static int barHeight;
	private static int cursorOffsetX;
	private static int creditsOffset;
	private static int panelBottom;
	
	private static int cursorX;
	private static int cursorY;
	private static int rowHeight;

	// menu images
	private static Image hudFrameTop = null;
	private static Image dialogBackground = null;
	private static Image arrowImage = null;
	private static Image hudArrowR = null;
	private static Image bulletImageA = null;
	private static Image bulletBase = null;
	private static Image bulletImageB = null;
	private static Image barFill = null;
	private static Image barKnob = null;

	private static Image imgStar = null;
	private static Image imgRock = null;
	private static Image imgSpike = null;
	
	// menu variables

	private static boolean hasScrollBar;
	private static int markerWidth;
	private static boolean firstFrame;
	private static boolean hasTopArrow;
	private static boolean inDialog;
	// variables to be read from file
	private static int[][] collisionMap = null;
	private static boolean hasPendingLinks = false;
	private static Image[] backgroundImages;
	private static int mapWidth;
	private static int spriteY;
	private static short[] collisionMap2;
	
	private static short[][] animFrames;
	private static Image[] fontImages;

	private static int[] activeIds;
	private static int animSteps[];
	private static byte[][][] levelBytes;
	private static short[][] objectData;
	private static int[] offsetTable;
	private static DataInputStream dataStream;

	private static int dataPos;
	private static String currentLevelName;
	private static int screenMode;
	private static byte[] eventTypes;
	private static int cursorLine;
	private static int eventCount;

	private static int pickupX;
	private static int visibleRows;
	private static int gameMode;
	
	private static short[][] linkTable;

	private static void drawBottomBar(final Graphics g) {
		// left part of the bottom bar
		fillTiledRange(g, backgroundImage, markerWidth, 0, markerWidth, bannerHeight, 0, screenHeight - bannerHeight,
				imgStar.getWidth() + 2, -1, false);
		// The icons are hidden only while gameLoopRunning is false for the matching action, which
		// gives a blink.
		if (gameLoopRunning || (currentAction != 10 && currentAction != 9)) {
			// + binds before >>, so y = screenHeight - (bannerHeight + iconHeight) / 2. For
			// example, a 20 bar and a 12 icon put the icon 4 pixels below the bar top.
			g.drawImage(imgStar, 2, screenHeight - (bannerHeight + imgStar.getHeight() >> 1), Graphics.TOP
					| Graphics.LEFT);
		}
		setClipAndSave(g, imgStar.getWidth() + 2, screenHeight - bannerHeight, markerWidth, bannerHeight);
		g.drawImage(backgroundImage, imgStar.getWidth() - (markerWidth << 1), screenHeight - bannerHeight,
				Graphics.TOP | Graphics.LEFT);

		// right part of the bottom bar
		Image image2 = inDialog ? imgSpike : imgRock;
		fillTiledRange(g, backgroundImage, markerWidth, 0, markerWidth, bannerHeight, screenWidth - image2.getWidth(),
				screenHeight - bannerHeight, screenWidth, -1, false);
		if (gameLoopRunning || currentAction != 11) {
			g.drawImage(image2, screenWidth - image2.getWidth(), screenHeight - (bannerHeight + image2.getHeight() >> 1),
					Graphics.TOP | Graphics.LEFT);
		}

		setClipAndSave(g, screenWidth - image2.getWidth() - markerWidth, screenHeight - bannerHeight, markerWidth,
				bannerHeight);
		g.drawImage(backgroundImage, screenWidth - image2.getWidth() - markerWidth, screenHeight - bannerHeight,
				Graphics.TOP | Graphics.LEFT);
	}

	private static void updateMenu(final int k) {
		// In mode 2 with pickupX at 0, each call flips gameLoopRunning.
		if (screenMode == 2 && pickupX == 0)
			gameLoopRunning = !gameLoopRunning;

		if (screenMode == 1 && objectData != null)
			for (int i = 0; i < objectData.length; i++)
				advanceState(i, 30);

		if (screenMode != 1) {
			// Exceptions from runThreads are dropped so the menu keeps running.
			try {
				if (!isRunning)
					runThreads(-1, k);
			} catch (final Exception _ex) {
			}
		}
	}
	
	private static void resetRange(final int k, final int l,
			final boolean flag) {
			writeVariable(k, l, true);
			setVolume(true, l);
			setVolume(false, l);
		}
	
	private static void setObjectField(final int i, final int j) {
		if (i >= 0) {
			final int t = findFreeThread();
			linkTable[t][3] = (short) j;
			startThread(i, true, t, false);
		}
		// Set even when i is negative and no thread is started.
		cellVisited[2] = true;
	}
	
	private static int exchangeWriteSeq(final int state, final int mode) {
		// Returns the screen state that was replaced.
		final int old = screenState;
		screenMode = mode;
		screenState = state;
		return old;
	}
	
	private static void checkTrigger() {
		// Only event types 2 and 3 react, and only after a key release newer than the last press.
		if (cursorLine < eventCount
				&& (eventTypes[cursorLine] == 2 || eventTypes[cursorLine] == 3) && keyReleaseTime > keyPressTime) {
			resetKeys();
		}
	}
	
	private static void loadMenuImages() {
		// Each row is one glyph advance plus the font height tall.
		cursorY = getGlyphAdvance(0) + getFontHeight(0);

		if (gameMode == 0) {
			firstFrame = true;
			hasTopArrow = true;
		}

		// ------------------ IMAGES
		openResource("/m.bin");

		// Images are read only while null. releaseMenuImages clears them so the next call reloads.
		if (imgStar == null) {
			imgStar = loadImage("/m.bin", 0, 0, 0);
			imgRock = loadImage("/m.bin", 1, 0, 0);
			imgSpike = loadImage("/m.bin", 2, 0, 0);
		}
		if (firstFrame) {
			if (hasTopArrow && hudFrameTop == null)
				hudFrameTop = loadImage("/m.bin", 3, 0, 0);
			if (dialogBackground == null)
				dialogBackground = loadImage("/m.bin", 4, 0, 0);
		}
		if (gameMode == 0) {
			// Forcing these on makes sure hudFrameTop is loaded above, since creditsOffset reads
			// its height.
			firstFrame = true;
			hasTopArrow = true;
			if (bulletBase == null) {
				bulletBase = loadImage("/m.bin", 5, 0, 0);
				bulletImageA = loadImage("/m.bin", 6, 0, 0);
				bulletImageB = loadImage("/m.bin", 7, 0, 0);
				barFill = loadImage("/m.bin", 8, 0, 0);
				barKnob = loadImage("/m.bin", 9, 0, 0);
			}

			rowHeight = bannerHeight - 1;
			creditsOffset = hudFrameTop.getHeight() + ((cursorX < 0) ? 0 : rowHeight + 2);
			panelBottom = screenHeight - creditsOffset - bannerHeight;
			rightEdge = screenWidth;
			cursorOffsetX = screenWidth - rightEdge + markerWidth;

			// calculate list length
			visibleRows = minInt(panelBottom / rowHeight, eventCount);
			barHeight = visibleRows * rowHeight;
			creditsOffset += panelBottom - barHeight >> 1;

			hasScrollBar = visibleRows < eventCount;
		}
		if (hasScrollBar && arrowImage == null) {
			arrowImage = loadImage("/m.bin", 10, 0, 0);
			hudArrowR = loadImage("/m.bin", 11, 0, 0);
		}
		closeResource();
	}

	private static void releaseMenuImages() {
		imgStar = null;
		imgRock = null;
		imgSpike = null;
		hudFrameTop = null;
		dialogBackground = null;
		bulletBase = null;
		bulletImageA = null;
		bulletImageB = null;
		barFill = null;
		barKnob = null;
		arrowImage = null;
		hudArrowR = null;
		runGarbageCollection();
	}

	private static void runIntro() {
		startTween(6, 0, 3, 160, -1, 0, false);
		
			while (!cellVisited[6]) {
					// Bit 0 of the tween value switches the icons on and off. They are forced
					// visible again afterwards.
					gameLoopRunning = (tickTween(6, 20) & 0x1) == 1;

					updateMenu(20);
			}
			
		gameLoopRunning = true;
	}

	/**
	 * Fills an given area with a given image.<br>
	 * The image is tiled starting at the bottom right corner of the area, working up and to the left
	 */
	private static void fillTiled(final Graphics g, final Image image, final int x, final int y, final int w, final int h) {
		int iw = image.getWidth(), ih = image.getHeight();
		intersectClip(g, x, y, w, h);
		for (int i = y + h; i > -ih; i -= ih)
			for (int j = x + w; j > -iw; j -= iw)
				g.drawImage(image, j, i, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Saves the options
	 */
	private static void saveOptions() {
		badgeTimer = 50;
		setBufferImage(2); 
		final DataOutputStream dos = openOutputRecord("Options", false);
			
			try {
				// The order must match loadOptions: variables 32, 33 and 31, then flag 19.
				dos.writeShort(readVariable(32));
				dos.writeShort(readVariable(33));
				dos.writeShort(readVariable(31));
				dos.writeBoolean(isFlagSet(19));
			
				flushRecord(); // and store it
				} catch (Exception e) {
				}
		
		setBufferImage(-1);
	}

	/**
	 * Loads the options
	 */
	private static void loadOptions() {
		if (!recordExists("Options"))
			return;

		setBufferImage(-1);

		// load settings
		final DataInputStream dis = openInputRecord("Options");
		setBufferImage(1);
		
			try {
			final short score = dis.readShort();
			final short lives = dis.readShort();
			final short ammo = dis.readShort();
			final boolean sound = dis.readBoolean();
				
			writeVariable(32, score, true);
			writeVariable(33, lives, true);
			// Variable 31 also sets both volume channels.
			resetRange(31, ammo, true);
			setFlag(19, sound, true);
			
			soundEnabled = sound;
			} catch (Exception e) {
			}
		setBufferImage(-1);
	}

	/**
	 * Saves the current game
	 */
	private static void saveObjects(boolean wgStage) {
		badgeTimer = 50;
		setBufferImage(2);

		// store data
		final DataOutputStream dos = openOutputRecord("Objects", false);
		final short level = readVariable(32);
			
			try {
				dos.writeShort(readVariable(36));
				dos.writeByte(keyLeftState);
				dos.writeByte(frameCounter2);
				dos.writeShort(activeScene);
				dos.writeShort(lastIndex); // save index
				dos.writeShort(selCol); // save col
				dos.writeBoolean(hardMode);
				// Once the level is ready, the value comes from entryTo[0], but load always puts
				// it back into cameraY.
				if (!levelReady)
					dos.writeShort(cameraY);
				else
					dos.writeShort(entryTo[0]);
				dos.writeShort(curY);
				dos.writeShort(readVariable(38));

				// The record layout must match loadObjects field for field and in the same order.
				// Both loops walk the entries backwards and copy only those whose field 1 equals
				// the current level.
				for (int i = animFrames.length - 1; i >= 0; i--) {
					if (getField(i, 1) == level) {
						int ln;
					
						// these entries share the data of the first one of their group
						switch (i) {
							case 113:
							case 114:
							case 115:
							case 116:
								ln = 112;
								break;
							case 139:
							case 140:
							case 141:
							case 142:
								ln = 138;
								break;
							case 157:
							case 158:
							case 159:
							case 160:
								ln = 156;
								break;
							default:
								ln = i;
						}

						// A grouped entry copies its group leader's data, so the leader's block
						// may be written several times. Loading reads the blocks back in the same
						// order, so the last copy wins.
						for (int j = animFrames[ln].length - 1; j >= 0; --j) {
							dos.writeShort(animFrames[ln][j]);
						}
					}
				}

				// save slot states
					int totalStates = 0;
					for (int j = slotValues.length - 1; j >= 0; --j) {
						if (slotValues[j] != -1) {
							++totalStates;
						}
					}

					// The count is stored in one byte and read back signed, so only counts up to
					// 127 are restored.
					dos.writeByte(totalStates);
					for (int j = slotValues.length - 1; j >= 0; --j) {
						if (slotValues[j] != -1) {
							dos.writeShort(slotValues[j]);
							dos.writeByte(getStateValue(j, 0));
							dos.writeShort(getStateValue(j, 4));
							dos.writeShort(getStateValue(j, 5));
							dos.writeShort(getStateValue(j, 3));

						}
					}

					// save level-specific variables
					dos.writeByte(level);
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

					dos.writeBoolean(wgStage);

					flushRecord();
				} catch (Exception e) {
				}
		
		setBufferImage(-1);
	}

	/**
	 * Loads the current game
	 */
	private static boolean loadObjects() {
		final short level = readVariable(32);
		setBufferImage(-1);

		final DataInputStream dis;
		if ((dis = openInputRecord("Objects")) == null)
			return false;

		// load objects
		setBufferImage(1);

		
			try {
			writeVariable(36, dis.readShort(), true);
			keyLeftState = dis.readByte();
			frameCounter2 = dis.readByte();
			activeScene = dis.readShort();
			lastIndex = dis.readShort();
			selCol = dis.readShort();
			hardMode = dis.readBoolean();
			cameraY = dis.readShort();
			curY = dis.readShort();
			final short flags = dis.readShort();
			writeVariable(38, flags, true);

			for (int i = animFrames.length - 1; i >= 0; i--) {
				if (getField(i, 1) == level) {
					int ln;
					
					// these entries share the data of the first one of their group
					switch (i) {
						case 113:
						case 114:
						case 115:
						case 116:
							ln = 112;
							break;
						case 139:
						case 140:
						case 141:
						case 142:
							ln = 138;
							break;
						case 157:
						case 158:
						case 159:
						case 160:
							ln = 156;
							break;
						default:
							ln = i;
					}

					for (int j = animFrames[ln].length - 1; j >= 0; --j) {
						animFrames[ln][j] = dis.readShort();
					}
				}
			}

			// load slot states, applied when the level is loaded
				byte totalStates;
				// With a count of zero or less, collisionMap keeps its previous value. The states
				// are applied later by loadLevel after the sprites exist.
				if ((totalStates = dis.readByte()) > 0) {
					collisionMap = new int[totalStates][];

					for (int i = 0; i < totalStates; ++i) {
						collisionMap[i] = new int[5];
						collisionMap[i][0] = dis.readShort();
						collisionMap[i][1] = dis.readByte();
						collisionMap[i][2] = dis.readShort();
						collisionMap[i][3] = dis.readShort();
						collisionMap[i][4] = dis.readShort();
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
						// Bit 7 of variable 48 starts thread 8 on load.
						if ((value & (1 << 7)) != 0)
							startThread(8, false, -1, true);
						break;
					}
					case 4:
						writeVariable(49, dis.readShort(), true);
						break;
				}

				if (flags > 0) {
					// Offset 4 is used when the entry's type is 2, otherwise offset 3.
					keyPressed = getExtra(flags, (getField(flags, 2) == 2 ? 4 : 3));
				}

				// Tells loadLevel to restore the selection and level flags once the level is
				// built.
				hasPendingLinks = true;

				final boolean startPending;
				if (startPending = dis.readBoolean()) {
					startThread(9, false, -1, true);
					
				}
			} catch (Exception e) {
			}
		
		setBufferImage(-1);
		// Returns true once the record opens. A failed read part way keeps the fields read so far.
		return true;
	}

	private static void loadLevel(int level) {
		if (level < 0)
			return;

		releaseLevelImages();

		int intro;
		// Levels 5 and up load only the background of level - 5 and skip all setup below. For
		// example, 7 gives "/20.png".
		if ((intro = (level < 5) ? 1 : 0) == 0)
			// from 5 on only the background image is loaded
			level -= 5;
		
		hintShown = false;

		int levelNm = level;
		// Levels 3 and 4 reuse the images of 1 and 0. For example, level 3 loads "/10.png".
		if (level > 2) levelNm = 4-levelNm;
		
		if (intro != 0)
			updateIntro(5);

		System.gc();
		if (intro != 0)
			updateIntro(4);

		backgroundImages = new Image[1];
		backReady = true;
		backgroundImages[0] = loadImage("/" + levelNm + "0.png", -1, 0, 0);
		if (intro != 0)
			updateIntro(6);

		if (intro != 0) {
			mapWidth = backgroundImages[0].getWidth();
			spriteY = backgroundImages[0].getHeight();
			curY = screenHeight >> 1;

			// write size
			writeVariable(INT_PLAYFIELDWIDTH, mapWidth, true);
			writeVariable(INT_PLAYFIELDHEIGHT, spriteY, true);

			updateIntro(4);

			// initialize starting coordinates
			switch (levelNm) {
				case 0:
					// (screenHeight - mapHeight - barHeight) / 2 centres the map above the bar.
					// Level 2 instead aligns the map bottom with the bar top.
					scrollOffset = (screenHeight - spriteY - backgroundImage.getHeight()) / 2;
					break;
				case 1:
					scrollOffset = (screenHeight - spriteY - backgroundImage.getHeight() - 20) / 2;
					break;
				case 2:
					scrollOffset = -spriteY - backgroundImage.getHeight() + screenHeight;
					break;
			}

			// initialize variables
			initLevelState();

			int totalFrames = 0;

			// determine number of sprite sheets and total sprites
			animSteps = new int[level + 2];
			for (int i = 0; i < level + 2; i++) {
				final int prevTotal = totalFrames;
				
				final String levelPath = "/l" + i + ".bin";
				boolean close = false;
				// A stream already open on this file is reused and left open.
				if (dataStream == null || dataPos == -1 || !levelPath.equals(currentLevelName)) {
					// indicate that the stream should be closed again at the end of loading this file
					openResource(levelPath);
					
					close = true;
				}
				
				int totalCount = offsetTable.length - 1;
				
				if(close) closeResource();
				
				totalFrames = prevTotal + totalCount;
				animSteps[i] = totalFrames;
			}

			// sprites are loaded on demand
			fontImages = new Image[totalFrames];

			runGarbageCollection();
			ensureLevelImage(15);
			ensureLevelImage(16);
			ensureLevelImage(14);

			updateIntro(3);

			int m = animFrames.length >> 2;
			int typeProgress;
			for (typeProgress = 0; typeProgress < animFrames.length; ++typeProgress) {
				// update the loading screen every quarter of the entries
				if (m > 0) {
					--m;
				} else {
					updateIntro(7);
					m = animFrames.length >> 2;
				}

				if (getField(typeProgress, 1) == level) {
					switch (getField(typeProgress, 2)) {
						case 0:
							// Entry 112 is always added, even without a slot. Entry 81 also gets
							// the key table.
							if (findSlot(typeProgress) != 0 || typeProgress == 112) {
								short particleConfig[] = null;

								if (typeProgress == 81) {
									particleConfig = getKeyTable();
								}
								addSprite(typeProgress, particleConfig);
							}

							break;

						case 3:
						case 5:
							if (findSlot(typeProgress) != 0) {
								ensureLevelImage(getExtra(typeProgress, 0)); // image
							}
							break;
					}
				}
			}
			
			if (collisionMap != null) {
				// restore the saved slot states
				for (int i = collisionMap.length - 1; i >= 0; --i) {
					int q = findIndexOf(collisionMap[i][0]);
					// A saved state whose object was not created above adds its sprite first.
					// initState runs only when the stored state differs, before the three fields
					// are set.
					if (q == -1) q = addSprite(collisionMap[i][0], (short[])null);
					
					if (getStateValue(q, 0) != collisionMap[i][1])
						initState(q, collisionMap[i][1]);

					setStateValue(q, 4, collisionMap[i][2]);

					setStateValue(q, 5, collisionMap[i][3]);

					setStateValue(q, 3, collisionMap[i][4]);
				}
				
				// Cleared so the saved states are applied only once.
				collisionMap = null;
			}
			
			updateIntro(4);

			if (hasPendingLinks) {
				setSelection(lastIndex, selCol);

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
	

	private static void ensureLevelImage(final int n) {
		if (fontImages[n] == null) {
			// get level file
			int file = 0;

			// n must be below the last running total, or the search runs past animSteps. For
			// example, with {10, 16}, n = 12 is item 2 of "/l1.bin".
			while (n >= animSteps[file]) {
				file++;
			}
			
			fontImages[n] = loadImage("/l" + file + ".bin", n - ((file > 0) ? animSteps[file - 1] : 0), 0, 0); // load it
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
			boolean su = false;
			// Four vertices take eight shorts, and k starts at the last vertex (base + 6) so the
			// first edge closes the polygon.
			int k = base + 8 - 2;

			for (int j = base; j < base + 8; k = j, j += 2) {
				final int yj = collisionMap2[j + 1];
				final int yk = collisionMap2[k + 1];

				// Even-odd ray test: each edge crossed by a ray running left from the point flips
				// the result. The half-open y test counts a vertex on the ray once, and it also
				// keeps yk - yj from being zero in the division.
				if (((yj <= testY && testY < yk) || (yk <= testY && testY < yj))
						&& (testX < ((collisionMap2[k] - collisionMap2[j])
								* (testY - yj) / (yk - yj)
								+ collisionMap2[j]))) {
					su = !su;
				}
			}
			return su;
		}
	
	private static void findHitObject(final int v, final int k,
			final int l) {
			int lastReplace = -1;
			int lastStrength = -1;
			boolean souldSwap = false;

			for (int i = 0; i < activeIds.length; i++) {
				final int i1 = k;
				int j1 = l;
				final int pq = activeIds[i];

				switch (getField(pq, 2)) {

					case 2:
					case 6:
						if (getField(pq, 2) == 6) {
							j1 -= 4;
							if (getExtra(pq, 0) == 0) {
								continue;
							}
						}
						// if the point is within the bounding box
						if (i1 >= animFrames[pq][3]
								&& i1 <= animFrames[pq][3] + animFrames[pq][5]
								&& j1 >= animFrames[pq][4]
								&& j1 <= animFrames[pq][4]
										+ animFrames[pq][6]) {
							// The first hit goes to lastReplace and any later hit overwrites
							// lastStrength. The result prefers the later hit, and the swap applies
							// only when the first hit was type 6.
							if (lastReplace == -1) {
								if (
										getField(pq, 2) == 6)
									souldSwap = true;
								lastReplace = pq;
							} else {
								lastStrength = pq;
							}
						}
						break;
				}
			}

			switch (v) {
				case 156:
					if (souldSwap) {
						
						scrollX = hoverC = (lastStrength < 0) ? lastReplace : lastStrength;
					} else {
						scrollX = (lastStrength < 0) ? lastReplace : lastStrength;
						hoverC = -1;
					}
					break;
				case 138:
					if (souldSwap) {
						
						scrollY = dragX = (lastStrength < 0) ? lastReplace : lastStrength;
					} else {
						scrollY = (lastStrength < 0) ? lastReplace : lastStrength;
						dragX = -1;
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
			final boolean flag) {
			// An end coordinate of zero or less spans a single tile with a step of zero along that
			// axis.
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
			if (flag) {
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
	
	private static int getField(final int defaultValue,
			final int param2) {
			// A negative index gives -1, so the results of a failed lookup can be passed straight
			// in.
			if (defaultValue < 0) {
				return -1;
			}
			return animFrames[defaultValue][param2];
		}
	private static int getExtra(final int k, final int offset) {
			// Extra values start at index 7 of an entry. An offset past the end gives -1.
			if (k < 0 || offset + 7 >= animFrames[k].length) {
				return -1;
			}
			return animFrames[k][offset + 7];
		}
	private static int getLinkedValue(final int index) {
			switch (getField(index, 2)) {
				case 2:
					return getExtra(index, 1);
				case 6:
					return getExtra(index, 1);
			}
			return -1;
		}
	private static void setField(final int i, final int n,
			final short j) {
			if (i < 0) {
				return;
			}
			animFrames[i][n] = j;
		}
	private static void setExtraField(final int k,
			final int offset, final short v) {
			if (k < 0) {
				return;
			}
			// Unlike getExtra, this does not check the offset against the entry's length.
			animFrames[k][offset + 7] = v;

		}
}
