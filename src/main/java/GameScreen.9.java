import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[]						intTable;
	private static byte[]						byteTable;
	private static int							selection		=	-1;
	private static int[]						intList;
	private static int							mode;
	private static Image						screenImage;
	private static Image						frameImage;
	private static Image						extraImage;
	private static boolean						enabled;
	private static int							rowIndex;
	private static int							columnIndex;
	private static int							lowerBound;
	private static int							upperBound;
	private static int							requestedIndex	=	-1;
	/** Vertical offset added to every clip rectangle. */
	private static int							clipOffsetY;
	private static boolean						initialized		=	false;
	private static boolean						active;
	private static boolean						ready;
	/** JAD property keys, looked up by getText() for indices -3 and below. */
	private static String[]						appPropertyKeys	=	{"MIDlet-Version", "GET_MORE_GAMES_URL"};
	private static byte[][]						byteBlocks;
	private static short[][][]					shortBlocks;
	private static DataInputStream				dataStream;
	private static char[]						charBuffer;
	/** Current volume for sound channel 1. */
	private static int							vol_Channel1;
	/** Current volume for sound channel 2. */
	private static int							vol_Channel2;
	private static Player						midi_channel1;
	private static Player						midi_channel2;
	/** Text strings loaded by loadText(). */
	private static char[][]						textAnim;
	private static StringBuffer					textBuffer;
	/** Clip rectangle stored by setClipAndSave(). */
	private static int							clipX;
	private static int							clipY;
	private static int							clipW;
	private static int							clipH;
	/** Base value stored in layout slot 14 for each page. */
	private static int							pageBaseScore;
	/** Value added to layout slot 14 for every counted word. */
	private static int							gapScore;
	/** Character drawn after a line that was cut short. */
	private static char[]						truncationMark;
	/** Font strip images, per font. */
	private static Image[]						textPix;
	/** Characters available in each font. */
	private static String[]						charTab;
	/** Per-character position in the strip images, per font. */
	private static int[][]						charPos;
	/** Per-character offset and cell size, per font. */
	private static int[][]						charShift;
	/** Per-font line metrics: high byte minus low byte gives the line advance. */
	private static short[]						textWidth;
	/** Per-font space width (high byte) and character spacing (low byte). */
	private static short[]						fontSpacing;
	/** Per-font flag: when false, the character set string holds two entries per glyph. */
	private static boolean[]					charSpacing;
	/** Per-font flag: whether glyph background masks are drawn. */
	private static boolean[]					textRle;
	/** Glyph background rectangles, per font and character. */
	private static int[][][]					glyphMasks;
	/** Current text color, per font. */
	private static int[]						fontColors;
	/** Color runs used by drawLayout() when none are given. */
	private static int[]						defaultColorRuns;
	private static GameScreen					instance;
	private static GameMidlet					midlet;
	private static Display						display;
	private static volatile Thread				gameThread;
	private static volatile int					state;
	/** Pause-state bitmask. */
	private static volatile int					pauseFlags;
	private static volatile long				hideTime;
	private static volatile long				showTime;
	/** Current graphics context for drawing. */
	private static Graphics						currentGraphics;
	private static int							screenWidth;

	/**
	 * Sets the volume of a sound channel.
	 * 
	 * @param channel1 true for channel 1, false for channel 2
	 * @param volume volume level
	 */
	private static void setVolume(final boolean channel1, final int volume) {
		final Controllable player = channel1 ? midi_channel1 : midi_channel2;
		final VolumeControl vc;
		if (player != null && (vc = (VolumeControl) player.getControl("VolumeControl")) != null) {
			vc.setLevel(volume);
		}
		// The level is stored even without a player, so it is kept for later.
		if (channel1)
			vol_Channel1 = volume;
		else
			vol_Channel2 = volume;
	}

	/**
	 * Parses the text resource: string count, buffer size, character range mappings,
	 * a skipped block, then the strings, each terminated by 0xFF.
	 */
	private static void loadText(final InputStream is) {
		try {
			// Little-endian: bytes 0x34, 0x12 give 0x1234 strings. The shift binds before & and |.
			textAnim = new char[is.read() & 0xFF | (is.read() & 0xFF) << 8][];

			// A string longer than this stops loading through the catch, leaving later entries
			// null.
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

			// Counts 2-byte units, hence the doubled loop bound.
			final int skipCount	=	(is.read() & 0xFF) | ((is.read() & 0xFF) << 8);
			for (int i = 0; i < (skipCount << 1); i++)
				is.read();

			final char[]	buffer	=	new char[maxLength];

			for (int i = 0; i < textAnim.length; i++) {
				int				offset	=	0;

				int			c;

				// read() returns -1 at end of stream, and -1 & 0xFF is 0xFF, so the end of the
				// stream also ends the current string instead of looping forever.
				while (( c = is.read() & 0xFF ) != 0xFF) {
					int s;

					for (s = 0;
					     s < entries.length && (c < entries[s] || c >= entries[s] + entries[s + 1]); s += 3)
						;
					// Worked example: with the mapping {0x20, 10, 0x41}, code 0x25 becomes 0x25 -
					// 0x20 + 0x41 = 'F'.
					buffer[offset++]	=	(char) (c	-	entries[s]	+	entries[s + 2]);
				}
				textAnim[i] = new char[offset];
				System.arraycopy(buffer, 0, textAnim[i], 0, offset);
			}

			is.close();
		} catch (final Exception e) {
		}
	}

	/** Returns text at given index. */
	private static char[] getText(final int index) {
		// -2 drains textBuffer, so a second call returns an empty array.
		if (index == -2) {
			final char[]	arr	=	new	char[textBuffer.length()];

			textBuffer.getChars(0, arr.length, arr, 0);
			textBuffer.setLength(0);

			return arr;
		}
		if (index <= -3)
			return getAppPropertyChars(appPropertyKeys[-index - 3]);
		if (index >= 0 && index < textAnim.length)
			return textAnim[index];
		return new char[0];
	}

	/** Returns a JAD property value as a char array, or "" if not found. */
	private static char[] getAppPropertyChars(final String key) {
		String val = ((MIDlet) midlet).getAppProperty(key);
		if (val == null)
			val = "";
		return val.toCharArray();
	}

	/** Sets the clip, cutting off negative coordinates and sizes, shifted by clipOffsetY. */
	private static void setClip(final Graphics g, int x, int y, int w, int h) {
		// Example: x -5 with w 20 becomes x 0 with w 15.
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
		clipW = w;
		clipH = h;
		setClip(g, x, y, w, h);
	}

	/** Sets the clip to the intersection of the given rectangle and the stored clip. */
	private static void intersectClip(final Graphics g, final int x, final int y, final int w,
			final int h) {
		// Example: stored clip (0,0,100,50) and rect (80,40,40,40) give (80,40,20,10). No overlap
		// gives a negative size, which setClip() clamps to 0.
		final int left = clipX > x ? clipX : x;
		final int top = clipY > y ? clipY : y;
		setClip(g, left, top, (clipX + clipW < x + w ? clipX + clipW : x + w) - left,
				(clipY + clipH < y + h ? clipY + clipH : y + h) - top);
	}

	/**
	 * Returns saved clip rect as int[8]: { x, y, width, height, clipX, clipY, clipW, clipH }
	 */
	private static int[] saveClip(final Graphics g) {
		final int[] saved = new int[8];
		saved[0] = g.getClipX();
		// Removing clipOffsetY here keeps restoreClip() from applying the offset twice, because
		// setClip() adds it again.
		saved[1] = g.getClipY() - clipOffsetY;
		saved[2] = g.getClipWidth();
		saved[3] = g.getClipHeight();
		saved[4] = clipX;
		saved[5] = clipY;
		saved[6] = clipW;
		saved[7] = clipH;
		return saved;
	}

	/**
	 * Restores a clip region saved by {@link #saveClip(Graphics)}: first the stored clip, then
	 * the actual clip.
	 */
	private static void restoreClip(final Graphics g, final int[] saved) {
		// setClipAndSave() also sets the clip, so the actual clip has to be applied second to take
		// effect.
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
		// A single System.gc() is only a hint to the VM.
		for (int i = 0; i < 4; i++) {
			System.gc();
		}
	}

	/**
	 * Measures the pixel width of a run of characters using the specified font.
	 * 
	 * @param charIdx font index
	 * @param text character array
	 * @param start starting index in array
	 * @param length number of characters to measure
	 * @return total pixel width including inter-char spacing, minus trailing spacing
	 */
	private static int measureRun(final int charIdx, final char[] text, final int start,
			final int length) {
		int total = 0;
		final String charSet = charTab[charIdx];
		final int[] offsets = charShift[charIdx];
		final int spaceWidth = fontSpacing[charIdx] >>> 8;
		// The low byte is signed, so spacing can be negative.
		final byte spacing = (byte) fontSpacing[charIdx];
		final int indexShift = !charSpacing[charIdx] ? 1 : 0;
		for (int i = start + length - 1; i >= start; i--) {
			final char ch = text[i];
			// indexOf() gives -1 for a missing character, and -1 >> 1 stays -1, so the halving for
			// two-entry sets keeps "not found" negative.
			int ci = charSet.indexOf(ch) >> indexShift;
			if (ci >= 0) {
				total += (offsets[ci] >>> 8 & 0xFF) + spacing;
			} else if (ch == ' ') {
				total += spaceWidth + spacing;
			}
		}
		// The trailing spacing is removed. An empty run returns minus the spacing.
		return total - spacing;
	}

	/**
	 * Measures the pixel width of a single character using the specified font, including
	 * spacing. Characters missing from the font measure 0, except the space.
	 * @param charIdx font index
	 * @param ch the character to measure
	 * @param singleCol not used by the measurement
	 * @return pixel width of the character
	 */
	private static int measureChar(final int charIdx, final char ch, final boolean singleCol) {
		int total = 0;
		final String charSet = charTab[charIdx];
		final int[] offsets = charShift[charIdx];
		final int spaceWidth = fontSpacing[charIdx] >>> 8;
		final byte spacing = (byte) fontSpacing[charIdx];
		final int indexShift = !charSpacing[charIdx] ? 1 : 0;
		final int ci = charSet.indexOf(ch) >> indexShift;
		if (ci >= 0) {
			total += (offsets[ci] >>> 8 & 0xFF) + spacing;
		} else if (ch == ' ') {
			total += spaceWidth + spacing;
		}
		return total;
	}

	/** Returns the line advance for the given font. */
	private static int getGlyphAdvance(final int charIdx) {
		// Example: 0x0E02 gives 14 - 2 = 12.
		return (textWidth[charIdx] >>> 8) - (textWidth[charIdx] & 0xFF);
	}

	/** Returns the low byte of the first font's line metrics. */
	private static int getFontHeight(final int charIdx) {
		return textWidth[0] & 0xFF;
	}

	/**
	 * Draws a run of characters at the specified position. Each character is looked up in the
	 * font, clipped to its cell and drawn from the font strip. Horizontal position advances by
	 * cell width plus inter-char spacing.
	 * @param charIdx font index
	 * @param text character array
	 * @param start starting index in array
	 * @param length number of characters to draw
	 * @param x starting x position
	 * @param y starting y position
	 */
	private static void drawRun(final int charIdx, final char[] text, final int start,
			final int length, int x, final int y) {
		if (length <= 0)
			return;
		final Graphics g = currentGraphics;
		final String charSet = charTab[charIdx];
		final int[] positions = charPos[charIdx];
		final int[] offsets = charShift[charIdx];
		final int spaceWidth = fontSpacing[charIdx] >>> 8;
		final byte spacing = (byte) fontSpacing[charIdx];
		final Image strip = textPix[charIdx];
		final int indexShift = !charSpacing[charIdx] ? 1 : 0;
		final int bgColor = fontColors[charIdx];
		final boolean hasMasks = textRle[charIdx];
		int[][] masks = null;
		final int end = start + length;
		final int shift = indexShift;
		final int[] savedClip = saveClip(g);
		if (hasMasks) {
			masks = glyphMasks[charIdx];
			currentGraphics.setColor(bgColor);
		}
		for (int i = start; i < end; i++) {
			final char ch = text[i];
			final int ci = charSet.indexOf(ch) >> shift;
			if (ci >= 0) {
				final int pv = positions[ci];
				final int op = offsets[ci];
				// Shifts the whole strip so that the glyph at its strip position lands at the cell
				// offset. Example: strip x 40, cell offset 1, x 10 gives destX -29, and the glyph
				// appears at 11.
				final int destX = x - (pv >>> 24) + (op >>> 24);
				final int destY = y - (pv >>> 16 & 0xFF) + ((op >>> 16) & 0xFF);
				final int pw = pv >>> 8 & 0xFF, ph = pv & 0xFF;
				final int cw = op >>> 8 & 0xFF, ch2 = op & 0xFF;
				final int cellX = x + (op >>> 24);
				final int cellY = y + ((op >>> 16) & 0xFF);
				// Clip to character cell
				intersectClip(g, x, y, cw, ch2);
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
				// Missing characters other than the space add no width.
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
		setBufferImage(4);

		int length = str.length;
		int lines = 0;
		int maxLw = 0;
		final int[] gaps = new int[100];
		// The width of 'i' limits how many characters are scanned per line. A font without 'i'
		// falls back to 2. Example: width 120 at 3 pixels scans 40 characters.
		int charWidth = measureChar(0, 'i', true);
		if (charWidth <= 0) {
			charWidth = 2;
		}
		final int maxChars = Math.max(maxLineWidth / charWidth, 1);
		int currentOffset = 0;
		final int textLen = str.length;
		// The limit of 100 matches the size of gaps.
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
					// The '|' is written back into the caller's array and measured as a space, but
					// it is not recorded as a break point in this pass, so it acts as a
					// non-breaking space.
					str[currentOffset + j] = ' ';
					ch = ' ';
				}
				lineWidth += measureChar(0, ch, true);
			}
			// Later assignments win, so the priority is page break, then text end, then forced
			// break, then last space.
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
			// No break point fits, so the line is cut 3 characters before the fit point to leave
			// room for the truncation mark. A skip of 0 makes the next line resume at the cut.
			// Example: fitCount 20 gives 17 characters.
			if (fitCount < length) {
				length = fitCount - 3;
				skip = 0;
				truncated = true;
			}
			final int nextLw = measureRun(0, str, currentOffset, length);
			if (nextLw > maxLw) {
				maxLw = nextLw;
			}
			// Offsets must stay below 65536. The count uses the low 15 bits, and bit 15 flags the
			// cut.
			gaps[lines] = (currentOffset << 16) + length + (truncated ? 0x8000 : 0);
			currentOffset += length + skip;
		}
		// Build the packed array with meta
		final int[] result = new int[lines + 16];
		final int slotH = getGlyphAdvance(0) + lineGap;

		// Example: advance 12 plus gap 2 gives 14, so a height of 100 holds 7 lines.
		final int visibleLines = maxHeight / slotH;
		result[0] = lines;
		result[15] = lineGap;
		result[1] = visibleLines;
		result[3] = -1;
		result[4] = 0;
		result[5] = maxLw;
		result[6] = lines * slotH;

		if (lines > 0) {
			// Example: 7 visible lines of 14 pixels over 20 lines gives 98 / 20 = 4, remainder 18.
			result[11] = visibleLines * slotH / lines;
			result[12] = visibleLines * slotH % lines;
		}

		result[10] = -1;
		result[9] = 0;
		result[13] = 0; // font index
		System.arraycopy(gaps, 0, result, 16, lines);

		// Lay out all pages to find the tallest one
		result[8] = 0;
		while (!isLayoutComplete(result)) {
			layoutNextLine(str, result);
			if (result[8] < result[7]) {
				result[8] = result[7];
			}
		}
		// Wraps around to lay out the first page again
		layoutNextLine(str, result);

		setBufferImage(-1);
		return result;
	}

	/**
	 * Lays out pages again until the line stored in slot 3 is reached.
	 */
	private static void layoutLines(final char[] str, final int[] arr) {
		if (arr[3] <= 0)
			return;
		final int maxLines = arr[3];
		arr[3] = -1;
		arr[4] = 0;
		// The check on slot 3 makes at least one page get laid out. A stored start beyond the line
		// count never ends, because each wrap-around resets slot 4 to 0.
		while (arr[4] < maxLines || arr[3] == -1) {
			layoutNextLine(str, arr);
		}
	}

	/**
	 * Lays out the next page of a wrapped text, restarting at the first line once all lines
	 * were used. A page ends early at a '~' or '_' after a line.
	 */
	private static void layoutNextLine(final char[] str, final int[] arr) {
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
		arr[14] = pageBaseScore;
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
			for (int c = strOff; c < strOff + charCount; c++) {
				if (str[c] == ' ') {
					// Counts gaps longer than 3 between spaces. Example: "go home now" has spaces
					// at 2 and 7, giving 2-0, 7-2 and 11-7, so 2 words.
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
			// A page ending at '_' adds nothing to slot 14.
			if (ch == '_') {
				wordCount = 0;
			}
			if (ch == '~' || ch == '_') {
				break;
			}
		}
		arr[4] = start + i;
		arr[2] = i;
		// Example: base 100, gapScore 20, 3 words gives 160.
		arr[14] += wordCount * gapScore;
		arr[7] = i * (getGlyphAdvance(arr[13]) + arr[15]);
		arr[5] = maxLineW;
		// Slot 10 starts at -1 in wrapText(), so the first page laid out is numbered 0.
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
			colors[1] = fontColors[fontIdx];
		}

		final int lineHeight = getGlyphAdvance(fontIdx) + arr[15];
		int idx = 16 + arr[3];
		final int maxLw = arr[5];
		// Lines are centered within the widest line of the page, not within boxW.
		final int left = centerX - (arr[5] >> 1);
		final int bottom = arr[7] + top;
		int colIndex = 0;
		int runEnd = (colors[0] >>> 16) + (colors[0] & 0xFFFF);
		while (idx < arr.length && top + lineHeight <= bottom) {
			int charOff = arr[idx] >>> 16;
			int charCount = arr[idx] & 0xFFFF;
			// A line starting exactly at runEnd stays in the earlier run. Its zero-length segment
			// is skipped below. Runs must be in order and reach the text end, or colIndex runs
			// past the array.
			for (; charOff > runEnd; runEnd = (colors[colIndex] >>> 16) + (colors[colIndex] & 0xFFFF)) {
				colIndex += 2;
			}
			// This leaves fontColors changed after drawing, set to the color of the last run used.
			fontColors[fontIdx] = colors[colIndex + 1];
			boolean truncated = false;
			if (charCount >>> 15 == 1) {
				charCount &= 0x7FFF;
				truncated = true;
			}
			final int lineW = measureRun(fontIdx, str, charOff, charCount);
			// The shift binds after the subtraction. Example: widest line 100, this line 60, gives
			// a pad of 20.
			int padX = maxLw - lineW >> 1;
			if (padX < 0) {
				padX = 0;
			}
			int localS = 0; // pixel offset from line start
			// Draw sub-segments that differ in color
			while (charOff + charCount > runEnd) {
				final int segLen = runEnd - charOff;
				if (segLen > 0) {
					drawRun(fontIdx, str, charOff, segLen, left + padX + localS, top);
					// measureRun() drops the trailing spacing, so it is added back before the next
					// segment.
					localS = localS + measureRun(fontIdx, str, charOff, segLen) + (byte) fontSpacing[fontIdx];
					charOff += segLen;
					charCount -= segLen;
				}
				colIndex += 2;
				runEnd = (colors[colIndex] >>> 16) + (colors[colIndex] & 0xFFFF);
				fontColors[fontIdx] = colors[colIndex + 1];
			}
			// Draw the final segment
			drawRun(fontIdx, str, charOff, charCount, left + padX + localS, top);
			if (truncated) {
				drawRun(fontIdx, truncationMark, 0, 1, left + padX + lineW, top);
			}
			top += lineHeight;
			idx++;
			// Slot 4 follows drawing progress so that isLayoutComplete() reflects drawn lines.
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

	public GameScreen(final MIDlet dlet, final Display display) {
		// With false, key events still reach the key callbacks.
		super(false);
		instance = this;
		midlet = (GameMidlet) dlet;
		GameScreen.display = display;
		state = 0;
		lifecycleEvent(0);
	}

	public final synchronized void start() {
		if (state != 0) {
			// A nonzero state means this is a resume, so it counts as being shown again.
			pauseFlags |= 2;
			showTime = System.currentTimeMillis();
		}
		if (gameThread == null) {
			(gameThread = new Thread(this)).start();
		}
		lifecycleEvent(1);
	}

	public final void hideNotify() {
		pauseFlags |= 1;
		hideTime = System.currentTimeMillis();
		// Zeroing showTime blocks the resume check until a later show.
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

	public static void stop() {
		// Clearing the thread lets a later start() create a new one.
		gameThread = null;
		lifecycleEvent(3);
		shutdown();
	}

	/**
	 * Waits while the game is paused, painting every 200 ms, until it has been shown again for
	 * more than 200 ms.
	 * 
	 * @return false if already pausing or nothing requests a pause, true after resuming
	 */
	private static boolean handlePause() {
		// State 3 means already pausing, which stops re-entry.
		if (state == 3)
			return false;
		if ((pauseFlags & 1) == 0 && (pauseFlags & 4) == 0 && (pauseFlags & 8) == 0)
			return false;
		// Bit 4 is a one-shot request. Bit 8 holds the pause until bit 0x10 is set.
		pauseFlags &= ~4;
		updateState(true);

		final int tmp = state;
		state = 3;

		while (true) {
			paintFrame();
			sleepAndMeasure(200);

			final long t = System.currentTimeMillis();
			// Pulls hideTime back if the clock went backwards, so the 200 ms check can pass.
			if (t < hideTime)
				hideTime = t;

			// Hidden is cleared only when the last show came after the last hide.
			if ((pauseFlags & 2) != 0 && hideTime <= showTime)
				pauseFlags &= ~1;

			if ((pauseFlags & 0x10) != 0)
				pauseFlags &= ~8;

			if ((pauseFlags & 1) == 0 && (pauseFlags & 8) == 0) {
				final long now = System.currentTimeMillis();
				// Both events must be over 200 ms old, so quick hide and show flicker does not
				// resume early.
				if (hideTime + 200L < now && showTime + 200L < now) {
					resetKeys();
					state = tmp;
					updateState(false);
					onResume();
					return true;
				}
			}
		}
	}
}
