/*
 * Turns raw keypad callbacks into per-frame key masks and a timed digit buffer, and lays out and
 * paints numbers and word-wrapped text with either a system Font or a SpriteSet bitmap font; it
 * also holds fixed-point math, collision and screen-effect helpers. keyPressed and keyReleased
 * only set keyDown and lastKey, so updateKeys must run once per frame before isKeyPressed,
 * isKeyHeld, isJustPressed or matchDigits give current answers. setFontMode picks the font, and
 * bit 0x80 of fontMode chooses the bitmap path that most text methods need. toGlyphCodes and
 * layoutText build arrays packed as advance << 8 | frame, which the wrap, measure and draw methods
 * read; updateParticles fills rowShade, which drawRowGradient paints.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps all state in static fields, so every caller shares one key state, one digit buffer, one
 * current font and one glyph buffer.
 */
public final class KeypadText
{
	// Key state bitmasks
	public static int		pressedMask;
	/**
	 * Bit i is set while keyCodes[i] was down at the last updateKeys; pressedMask uses the same
	 * bit layout.
	 */
	public static int		heldMask;

	// Platform key codes mapped to indices
	private static final int	keyCodes[]		= {
			-3, -4, -1, -2, -5, -6, -7, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#'
		};

	/**
	 * Key auto-repeat in updateKeys runs only while this is true.
	 */
	public static boolean		timerActive;

			/**
			 * Indexed like keyCodes; the static block sets only the first four entries, so only
			 * those keys auto-repeat.
			 */
			private static final boolean repeatable[] = new boolean[19];

	/**
	 * Written by the platform callbacks; updateKeys copies it into prevKeyDown, so queries see it
	 * one update late.
	 */
	public static boolean		keyDown[]		= new boolean[keyCodes.length];
	private static boolean		prevKeyDown[]	= new boolean[keyCodes.length];
	/**
	 * Holds the previous frame's down state; a key counts as pressed when it is down now and this
	 * is false.
	 */
	private static boolean		pressLatched[]	= new boolean[keyCodes.length];
	/**
	 * Milliseconds left before the next auto-repeat: 500 after a press, then 120 between repeats.
	 */
	private static int			repeatTimers[]	= new int[keyCodes.length];
	/**
	 * Raw code of the most recent keyPressed, even one missing from keyCodes; updateKeys consumes
	 * it and sets it back to 0.
	 */
	public static int			lastKey;

	public static boolean		multiTapEnabled;

	// Digit buffer for entered key sequences
	public static int			digitBuffer[]	= new int[8];
	/**
	 * Number of valid entries in digitBuffer, at most 8.
	 */
	public static int			digitCount;
	/**
	 * Filled by matchDigits with the buffer digits found at wildcard positions, in order.
	 */
	public static int			matchedValues[]	= new int[8];
	public static int			matchedCount;

	/**
	 * Time of the last consumed key, used to drop a stale digit sequence after 4000 ms.
	 */
	public static long			lastKeyTime;

	public static SpriteSet		fonts[];
	public static int			fontMode;
	/**
	 * Null while fontMode has bit 0x80 set, since getSystemFont returns null for those modes.
	 */
	private static Font			systemFont;
	/**
	 * Index into fonts when bit 0x80 is set, otherwise -1.
	 */
	private static int			fontIndex;
	/**
	 * Extra pixels added after each bitmap glyph's width when advances are computed.
	 */
	public static int			glyphSpacing	= 1;
	/**
	 * Nine slots: up to eight digits from layoutText plus one colon glyph.
	 */
	public static int			glyphBuffer[]	= new int[9];
	private static int			glyphCount;


	static
	{
		repeatable[0] = true;
		repeatable[1] = true;
		repeatable[2] = true;
		repeatable[3] = true;
	}


	// Advances key state each frame. Call once per frame to update pressed/held transitions.
	public static final void updateKeys()
	{
		// Record digit key presses into the buffer
		if (multiTapEnabled)
		{
			// Each key code is consumed once: a code whose bits 0xf0 equal '0' (0x30) adds its low
			// nibble to the buffer, so '7' (0x37) stores 7.
			if (lastKey != 0)
			{
				lastKeyTime = GameScreen.lastTimeMillis;
				// Negative codes and '*' or '#' fail this test; once eight digits are held,
				// further digits are dropped.
				if (((lastKey & 0xf0) == '0') && (digitCount < digitBuffer.length))
				{
					digitBuffer[digitCount++] = lastKey & 0xf;
				}

				// Clearing the code keeps the same press from being added again on the next
				// update.
				lastKey = 0;
			}
			else if ((GameScreen.lastTimeMillis - lastKeyTime) > 4000L)
			{
				// A pause of more than four seconds with no key forgets a partly entered sequence.
				digitCount = 0;
			}
		}

		// Both masks are rebuilt from scratch, so a bit stays set only while the key state that
		// produced it lasts.
		pressedMask = 0;
		heldMask = 0;

		for (int i = 0; i < keyDown.length; i++)
		{
			// The order matters: the latch takes last frame's state before prevKeyDown takes this
			// frame's, and the pair yields the edge test below.
			pressLatched[i] = prevKeyDown[i];
			prevKeyDown[i] = keyDown[i];

			// Handle key repeat (disabled when timerActive = false)
			if (prevKeyDown[i] && repeatable[i] && timerActive)
			{
				// keyPressed arms the timer with 500, so a held key first repeats after about half
				// a second, then every 120 ms.
				repeatTimers[i] -= GameScreen.frameDeltaMillis;

				if (repeatTimers[i] < 0)
				{
					// Dropping the latch makes the held key report as newly pressed for this one
					// frame.
					pressLatched[i] = false;
					repeatTimers[i] = 120;
				}
			}

			if (prevKeyDown[i])
			{
				heldMask |= (1 << i);
			}

			// Example: down now and up last frame sets bit i; held across two frames leaves it
			// clear, unless a repeat just fired.
			if (prevKeyDown[i] && !pressLatched[i])
			{
				pressedMask |= (1 << i);
			}
		}

		// Soft keys are cleared every frame
		keyDown[5] = false;
		// Indices 5 and 6 are forced up after sampling, so each press of those keys gives one held
		// and one pressed frame, whether or not keyReleased arrives.
		keyDown[6] = false;
		pressLatched[5] = false;
		pressLatched[6] = false;
	}


	// Clears all key state and digit buffers.
	public static final void resetKeys()
	{
		// Clears down, previous and latch flags and the digit state; repeatTimers, lastKey and
		// both masks keep their values until the next updateKeys.
		for (int i = 0; i < keyDown.length; i++)
		{
			pressLatched[i] = false;
			prevKeyDown[i] = false;
			keyDown[i] = false;
		}

		for (int i = 0; i < digitBuffer.length; i++)
		{
			digitBuffer[i] = 0;
		}

		matchedCount = 0;
		digitCount = 0;
	}


	// --- Digit buffer matching ---

	// Confirms digit buffer against a pattern. Returns true if matched, fills matchedValues.
	public static final boolean matchDigits(int pattern[])
	{
		// A pattern entry with bit 0x10 set is a wildcard and any other value must equal the digit
		// exactly; the buffer must hold exactly pattern.length digits. Example: {1, 0x10, 3}
		// against 1,7,3 matches and sets matchedValues[0] = 7.
		if (pattern.length == digitCount)
		{
			matchedCount = 0;

			for (int i = 0; i < pattern.length; i++)
			{
				if ((pattern[i] & 0x10) == 0)
				{
					// Fixed digit — must match
					if (pattern[i] != digitBuffer[i])
					{
						// On a mismatch the buffer is kept, so a longer or different pattern can
						// still be tried, and matchedValues may hold partial captures.
						return false;
					}
				}
				else
				{
					// Wildcard — capture value
					matchedValues[matchedCount++] = digitBuffer[i];
				}
			}

			// A successful match uses up the sequence, so it can't fire twice.
			digitCount = 0;
			return true;
		}

		return false;
	}


	// Returns true if key was just pressed (down this frame, up last frame).
	public static final boolean isKeyPressed(final int key)
	{
		// Takes a keyCodes index, not a mask, and reads the same state that updateKeys used for
		// pressedMask.
		if ((key < prevKeyDown.length) && prevKeyDown[key] && !pressLatched[key])
		{
			return true;
		}

		return false;
	}


	// Returns true if any of the given key masks are currently held.
	public static final boolean isKeyHeld(final int mask)
	{
		// The mask uses bit 1 << index; several bits test whether any of those keys is held.
		if ((heldMask & mask) != 0)
		{
			return true;
		}

		return false;
	}


	// Returns true if any of the given key masks were just pressed this frame.
	public static final boolean isJustPressed(final int mask)
	{
		// Same bit layout as isKeyHeld, but reads the edge mask built in updateKeys.
		if ((pressedMask & mask) != 0)
		{
			return true;
		}

		return false;
	}


	// --- Platform input forwarding ---

	public static final void keyPressed(int keyCode)
	{
		// Every code is stored for the digit buffer, even one that matches no entry in keyCodes.
		lastKey = keyCode;

		for (int i = 0; i < keyCodes.length; i++)
		{
			if (keyCode == keyCodes[i])
			{
				keyDown[i] = true;
				// Restarting the timer on each press gives every new press the full initial delay
				// before it repeats.
				repeatTimers[i] = 500;
			}
		}
	}


	/**
	 * Only clears keyDown; the masks change at the next updateKeys.
	 */
	public static final void keyReleased(int keyCode)
	{
		for (int i = 0; i < keyCodes.length; i++)
		{
			if (keyCode == keyCodes[i])
			{
				keyDown[i] = false;
			}
		}
	}


	// --- Number / time formatting ---

	// Packs a number's decimal digits into 4-bit nibbles (max 7 digits).
	public static final int packDigits(int value)
	{
		// Stores the digits least significant first, one per 4-bit nibble, and stops once the
		// value is used up; for non-negative input, 305 gives 0x305 and 0 gives 0, and digits past
		// the seventh are dropped.
		int result = 0;

		for (int i = 0; i < 7; i++)
		{
			result |= (value % 10) << (i << 2);
			value /= 10;

			if (value == 0)
			{
				break;
			}
		}

		return result;
	}


	// Packs a frame count (20 per second) into MM:SS format as packed nibbles.
	public static final int formatTime(int frames)
	{
		// Assumes 20 frames per second: 1500 frames is 75 s, so 1 minute and 15 seconds.
		int totalSeconds = frames / 20;
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;
		// Seconds take the low two nibbles and minutes start at nibble 2, giving 0x115 for the
		// example above, which is the layout layoutText's colon option expects.
		return (packDigits(minutes) << 8) | packDigits(seconds);
	}


	// --- Font selection & rendering ---

	public static final Font getSystemFont(int mode)
	{
		// Modes 0 to 3 select small or medium size, each with style 0 or 1; any other mode, and
		// every mode with bit 0x80, gives null.
		if ((mode & 0x80) == 0)
		{
			switch (mode)
			{
				case 0: return Font.getFont(64, 0, Font.SIZE_SMALL);
				case 1: return Font.getFont(64, 1, Font.SIZE_SMALL);
				case 2: return Font.getFont(64, 0, Font.SIZE_MEDIUM);
				case 3: return Font.getFont(64, 1, Font.SIZE_MEDIUM);
			}
		}

		return null;
	}


	/**
	 * Must be called before text methods that depend on the mode bit, since they read systemFont
	 * or fontIndex without checking them first.
	 */
	public static final void setFontMode(int mode)
	{
		fontMode = mode;
		systemFont = getSystemFont(mode);
		// Bit 0x80 switches to the bitmap font, and the low seven bits pick the entry in fonts.
		fontIndex = ((mode & 0x80) != 0) ? mode & 0x7f : -1;
	}


	// Builds the glyph buffer for a packed digit value, showing at least minDigits digits.
	public static final void layoutText(int value, int minDigits, boolean colonSeparator)
	{
		// A colon needs digits on both sides of it, so at least two positions are forced.
		if (colonSeparator && (minDigits < 2))
		{
			minDigits = 2;
		}

		int charCount = 0;

		for (int i = 7; i >= 0; i--)
		{
			// Reads nibble i from the top nibble down; values of 10 or more in a nibble are
			// skipped.
			int digit = (value >> (i << 2)) & 0xf;

			// Leading zeros are skipped until position minDigits; once a digit is emitted,
			// minDigits drops to i, so every lower position is emitted, zeros included.
			if ((digit < 10) && ((digit != 0) || (i < minDigits)))
			{
				// Store glyphs as advance<<8 | frameIndex for deferred painting
				int glyphChar = fonts[fontIndex].frameData[0][digit] - 1;

				// The glyph frame comes from row 0 of the font's frame data (stored one higher,
				// hence the - 1), and the advance is that frame's width plus glyphSpacing.
				glyphBuffer[charCount++] = (fonts[fontIndex].frameRects[glyphChar][2] + glyphSpacing) << 8 | glyphChar;

				// The colon follows the nibble-2 digit only when that digit is emitted: 0x115
				// gives "1:15", but 0x015 gives "15" with no colon.
				if (colonSeparator && (i == 2))
				{
					int colonChar = fonts[fontIndex].frameData[0][10] - 1;

					glyphBuffer[charCount++] = (fonts[fontIndex].frameRects[colonChar][2] + glyphSpacing) << 8 | (fonts[fontIndex].frameData[0][10] - 1);
				}

				minDigits = i;
			}
		}

		// drawLayout and drawNumberGlyphsFixed paint only this many entries of glyphBuffer.
		glyphCount = charCount;
	}


	// Paints buffered glyphs, shifted left by the width of the glyphs before the first separator frame (38 or 10).
	public static final void drawLayout(Graphics g, int x, int y)
	{
		// Adds up the advances of the glyphs before the first frame 38 or 10 and moves x left by
		// that amount, so that glyph starts at the x passed in; if neither frame appears, x is
		// unchanged.
		int leadingWidth = 0;

		for (int i = 0; i < glyphCount; i++)
		{
			int ch = glyphBuffer[i] & 0xff;

			if ((ch == 38) || (ch == 10))
			{
				x -= leadingWidth;
				break;
			}

			leadingWidth += (glyphBuffer[i] >> 8) & 0xff;
		}

		drawGlyphPrefix(g, x, y, glyphBuffer, glyphCount);
	}


	// Paints buffered glyphs centered in fixed-width cells.
	public static final void drawNumberGlyphsFixed(Graphics g, int x, int y)
	{
		// Applies the same left shift as drawLayout, then paints every glyph in a cell of equal
		// width.
		int totalWidth = 0;

		for (int i = 0; i < glyphCount; i++)
		{
			int ch = glyphBuffer[i] & 0xff;

			if ((ch == 38) || (ch == 10))
			{
				x -= totalWidth;
				break;
			}

			totalWidth += (glyphBuffer[i] >> 8) & 0xff;
		}

		if ((fontMode & 0x80) != 0)
		{
			int count = glyphCount;
			// The cell width is the width of the font's digit-1 frame plus glyphSpacing on each
			// side.
			int spacing = (fonts[fontIndex].getFrameWidth(fonts[fontIndex].frameData[0][1] - 1) + (glyphSpacing << 1));

			for (int i = 0; i < count; i++)
			{
				int frame = glyphBuffer[i] & 0xff;
				// Centers each glyph in its cell: with a cell of 10 and an advance of 6, the glyph
				// is drawn 2 pixels in.
				int offset = (spacing - ((glyphBuffer[i] >> 8) & 0xff)) >> 1;

				// Frames of 85 or more, such as 255 from an unmapped character, are not painted,
				// but the cell is still skipped.
				if (frame < 85)
				{
					fonts[fontIndex].paint(g, x + offset, y, frame + 1, false);
				}

				x += spacing;
			}

			return;
		}
	}


	// --- Text-to-glyph conversion ---

	// Wraps text into word-wrapped lines. Returns packed array (charCount|startIndex<<8|width<<20).
	public static final int[] wrapText(String text, int maxWidth)
	{
		// Runs the same scan twice: the first pass only counts lines so that the second can size
		// the array and fill it. Each line is packed as width << 20 | start << 8 | count, with 12,
		// 12 and 8 bits, so starts or widths past 4095 and counts past 255 wrap within their
		// fields.
		int lineCount = 0;
		int[] result = (int[]) null;
		int textLen = text.length();

		for (int pass = 0; pass < 2; pass++)
		{
			boolean storeResults = (pass & 1) != 0;

			if (storeResults)
			{
				result = new int[lineCount];
			}

			lineCount = 0;
			int outIdx = 0;
			int lineStart = 0;
			int lastBreak = 0;

			// Going one index past the end, with a space put there, makes the last word go through
			// the same width check as the others.
			for (int idx = 0; idx <= textLen; idx++)
			{
				char c = ' ';

				if (idx < textLen)
				{
					c = text.charAt(idx);
				}

				if ((c == ' ') || (c == '\n'))
				{
					// Measures from lineStart up to this space or newline and compares that width
					// with maxWidth.
					if (lineStart != idx + 1)
					{
						int w = getSubstringWidth(text, lineStart, idx - lineStart);

						if (w > maxWidth)
						{
							// When no earlier break exists on the line, the whole measured span
							// becomes one line even if it is wider than maxWidth, and the scan
							// resumes at idx + 2.
							if (lineStart == lastBreak)
							{
								if (storeResults)
								{
									result[outIdx++] = ((w & 0xfff) << 20) | ((lineStart & 0xfff) << 8) | (idx - lineStart & 0xff);
								}

								lineStart = idx + 2;
								lastBreak = idx + 2;
							}
							else
							{
								if (storeResults)
								{
									// Otherwise the line ends at lastBreak; the measured width
									// from lastBreak to idx is taken off the stored width, and the
									// next line starts at lastBreak + 2.
									w -= getSubstringWidth(text, lastBreak, idx - lastBreak);
									result[outIdx++] = ((w & 0xfff) << 20) | ((lineStart & 0xfff) << 8) | (lastBreak + 1 - lineStart & 0xff);
								}

								lineStart = lastBreak + 2;
								lastBreak = idx - 1;
							}

							lineCount++;
						}
						else
						{
							// The span fits, so lastBreak moves to the character before this space
							// as the next possible line end.
							lastBreak = idx - 1;
						}
					}

					// A newline always ends the line; an empty line is stored as -1, which
					// drawWrappedLines skips while still moving down one line.
					if (c == '\n')
					{
						if (storeResults)
						{
							if (lineStart != idx)
							{
								result[outIdx] = ((getSubstringWidth(text, lineStart, idx - lineStart) & 0xfff) << 20) | ((lineStart & 0xfff) << 8) | (idx - lineStart & 0xff);
							}
							else
							{
								result[outIdx] = -1;
							}

							outIdx++;
						}

						lineCount++;
						lastBreak = idx + 1;
						lineStart = idx + 1;
					}
				}
			}

			// Whatever follows the last break or newline becomes the final line.
			if (lineStart != textLen)
			{
				if (storeResults)
				{
					result[outIdx] = ((getSubstringWidth(text, lineStart, text.length() - lineStart) & 0xfff) << 20) | ((lineStart & 0xfff) << 8) | (text.length() - lineStart & 0xff);
				}

				lineCount++;
			}
		}

		return result;
	}


	// Same as wrapText but measures widths from a glyph array built by toGlyphs.
	public static final int[] wrapTextWidths(final int[] widths, String text, int maxWidth)
	{
		// Uses the same scan and packing as wrapText, but widths come from an array packed as
		// advance << 8 | frame, as built by toGlyphCodes; text is read only for spaces and
		// newlines and must be at least as long as widths.
		int lineCount = 0;
		int[] result = (int[]) null;
		int widthCount = widths.length;

		for (int pass = 0; pass < 2; pass++)
		{
			boolean storeResults = (pass & 1) != 0;

			if (storeResults)
			{
				result = new int[lineCount];
			}

			lineCount = 0;
			int outIdx = 0;
			int lineStart = 0;
			int lastBreak = 0;
			int idx = 0;

			while (idx <= widthCount)
			{
				char c = ' ';

				if (idx < widthCount)
				{
					c = text.charAt(idx);
				}

				if ((c == ' ') || (c == '\n'))
				{
					if (lineStart != idx + 1)
					{
						// getGlyphRangeWidth returns -1 unless bit 0x80 is set, so the width
						// checks here only work with the bitmap font.
						int w = getGlyphRangeWidth(widths, lineStart, idx - lineStart);

						if (w > maxWidth)
						{
							if (lineStart == lastBreak)
							{
								if (storeResults)
								{
									result[outIdx++] = ((w & 0xfff) << 20) | ((lineStart & 0xfff) << 8) | (idx - lineStart & 0xff);
								}

								lineStart = idx + 2;
								lastBreak = idx + 2;
							}
							else
							{
								if (storeResults)
								{
									w -= getGlyphRangeWidth(widths, lastBreak, idx - lastBreak);
									result[outIdx++] = ((w & 0xfff) << 20) | ((lineStart & 0xfff) << 8) | (lastBreak + 1 - lineStart & 0xff);
								}

								lineStart = lastBreak + 2;
								lastBreak = idx - 1;
							}

							lineCount++;
						}
						else
						{
							lastBreak = idx - 1;
						}
					}

					if (c == '\n')
					{
						if (storeResults)
						{
							if (lineStart != idx)
							{
								result[outIdx] = ((getGlyphRangeWidth(widths, lineStart, idx - lineStart) & 0xfff) << 20) | ((lineStart & 0xfff) << 8) | (idx - lineStart & 0xff);
							}
							else
							{
								result[outIdx] = -1;
							}

							outIdx++;
						}

						lineCount++;
						lastBreak = idx + 1;
						lineStart = idx + 1;
					}
				}

				idx++;
			}

			if (lineStart != widthCount)
			{
				if (storeResults)
				{
					result[outIdx] = ((getGlyphRangeWidth(widths, lineStart, widths.length - lineStart) & 0xfff) << 20) |
							((lineStart & 0xfff) << 8) | (widths.length - lineStart & 0xff);
				}

				lineCount++;
			}
		}

		return result;
	}


	// --- Multi-line text rendering with scrolling ---

	// Paints word-wrapped text with vertical scrolling and optional centering.
	public static final void drawWrappedLines(Graphics g, int textWidths[], int glyphWidths[], int x, int y,
							   int maxWidth, int maxHeight, int scrollOffset, int lineSpacing, boolean centered, int scrollSpeed)
	{
		// Only the bitmap font is drawn here; in system-font mode the method does nothing.
		// textWidths is a glyph array from toGlyphCodes, and glyphWidths holds packed lines from a
		// wrap method.
		if ((fontMode & 0x80) != 0)
		{
			int lineHeight = getLineHeight();
			int startLine;

			if (scrollOffset < 0)
			{
				startLine = -scrollOffset / (lineHeight + lineSpacing);
			}
			else
			{
				startLine = 0;
			}

			// lineY is relative to y; lines are drawn only while some part of them falls between 0
			// and maxHeight.
			int lineY = scrollOffset + (startLine * (lineHeight + lineSpacing));
			int renderedLines = 0;

			for (int line = startLine; line < glyphWidths.length; line++)
			{
				if (glyphWidths[line] != -1)
				{
					int charCount = glyphWidths[line] & 0xff;

					if (((lineY + lineHeight) > 0) && (lineY < maxHeight))
					{
						int startIdx = (glyphWidths[line] >> 8) & 0xfff;
						int lineWidth = (glyphWidths[line] >> 20) & 0xfff;

						if (charCount > (scrollSpeed - line))
						{
							charCount = scrollSpeed - line;
						}

						// The first line allowed no characters ends the drawing, since later lines
						// get an even lower limit.
						if (charCount <= 0)
						{
							break;
						}

						if (centered)
						{
							// Centers using the width stored in the line's packed value.
							drawGlyphRange(g, textWidths, startIdx, charCount, x + ((maxWidth - lineWidth) >> 1), y + lineY);
						}
						else
						{
							drawGlyphRange(g, textWidths, startIdx, charCount, x, y + lineY);
						}
					}
				}

				// Also stops once the next line would begin below maxHeight.
				lineY += lineHeight + lineSpacing;

				if (lineY > maxHeight)
				{
					break;
				}
			}

			return;
		}
	}


	// --- Text measurement ---

	// Returns total pixel height of a wrapped text block.
	public static final int measureHeight(final int[] wrappedText, final int lineSpacing)
	{
		// n lines take (n - 1) line steps plus one line height: three lines of height 10 with
		// spacing 2 give 34.
		if ((fontMode & 0x80) == 0)
		{
			return ((wrappedText.length - 1) * (systemFont.getHeight() + lineSpacing)) + systemFont.getHeight();
		}
		else
		{
			return ((wrappedText.length - 1) * (fonts[fontIndex].anchors[0][1] + lineSpacing)) + fonts[fontIndex].anchors[0][1];
		}
	}


	// --- String rendering ---

	// Paints a string character-by-character using the bitmap font.
	public static final void drawString(Graphics g, int x, int y, String text)
	{
		// Bitmap path: uppercases the text and maps each character to a frame index, with A-Z as
		// 0-25, 0-9 as 26-35, the listed punctuation as 36-46, the range '¿' to 'ß' from 47 on,
		// and $ # - + * as 80-84.
		if ((fontMode & 0x80) != 0)
		{
			int len = text.length();
			// The original text is kept so that 'ß' can be checked before uppercasing.
			String original = text;
			text = text.toUpperCase();

			for (int i = 0; i < len; i++)
			{
				char ch = text.charAt(i);
				int idx = -1;

				if ((ch >= 'A') && (ch <= 'Z'))
				{
					idx = ch - 'A';
				}
				else if ((ch >= '0') && (ch <= '9'))
				{
					idx = 26 + (ch - '0');
				}
				else if (ch == ',')  { idx = 36; }
				else if (ch == '.')  { idx = 37; }
				else if (ch == ':')  { idx = 38; }
				else if (ch == '"')  { idx = 39; }
				else if (ch == '/')  { idx = 40; }
				else if (ch == '?')  { idx = 41; }
				else if (ch == '!')  { idx = 42; }
				else if (ch == '\'') { idx = 43; }
				else if (ch == '(')  { idx = 44; }
				else if (ch == ')')  { idx = 45; }
				else if (ch == '$')  { idx = 80; }
				else if (ch == '#')  { idx = 81; }
				else if (ch == '-')  { idx = 82; }
				else if (ch == '+')  { idx = 83; }
				else if (ch == '*')  { idx = 84; }
				else if (ch == '¡')  { idx = 46; }
				else if ((ch >= '¿') && (ch <= 'ß'))
				{
					// Uses the original character when it is 'ß', so its index is 47 + ('ß' -
					// '¿').
					if (original.charAt(i) == 'ß')
					{
						ch = original.charAt(i);
					}

					idx = 47 + ch - '¿';
				}

				// Painted frames are one higher than the index.
				if (idx != -1)
				{
					fonts[fontIndex].paint(g, x, y, idx + 1, false);
					// Advances by frame width + 1 rather than + glyphSpacing, so getTextWidth
					// gives the drawn width only while glyphSpacing is 1.
					x += fonts[fontIndex].frameRects[idx][2] + 1;
				}
				else
				{
					// Characters with no glyph, such as a space, paint nothing and advance by the
					// font's first anchor x value.
					x += fonts[fontIndex].anchors[0][0];
				}
			}

			return;
		}

		g.setFont(systemFont);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the top-left corner of the text.
		g.drawString(text, x, y, 20);
	}


	// Paints a packed glyph-width array rendering all glyphs.
	public static final void drawGlyphArray(Graphics g, int x, int y, final int glyphWidths[])
	{
		// Walks the whole array, painting frames below 85 and always adding each entry's advance
		// to x.
		if ((fontMode & 0x80) != 0)
		{
			int count = glyphWidths.length;

			for (int i = 0; i < count; i++)
			{
				int frame = glyphWidths[i] & 0xff;
				int spacing = (glyphWidths[i] >> 8) & 0xff;

				if (frame < 85)
				{
					fonts[fontIndex].paint(g, x, y, frame + 1, false);
				}

				x += spacing;
			}

			return;
		}
	}


	// Paints the first glyphCount glyphs of a packed glyph-width array.
	public static final void drawGlyphPrefix(Graphics g, int x, int y, int[] glyphWidths, int glyphCount)
	{
		if ((glyphWidths != null) && ((fontMode & 0x80) != 0))
		{
			// Paints no more than the array holds even when glyphCount is larger; a null array or
			// system-font mode paints nothing.
			int count = (glyphCount < glyphWidths.length) ? glyphCount : glyphWidths.length;

			for (int i = 0; i < count; i++)
			{
				int frame = glyphWidths[i] & 0xff;
				int spacing = (glyphWidths[i] >> 8) & 0xff;

				if (frame < 85)
				{
					fonts[fontIndex].paint(g, x, y, frame + 1, false);
				}

				x += spacing;
			}

			return;
		}
	}


	// Paints glyphs from startIdx for glyphCount entries.
	public static final void drawGlyphRange(Graphics g, int glyphWidths[], int startIdx, int glyphCount, int x, int y)
	{
		if ((glyphWidths != null) && ((fontMode & 0x80) != 0))
		{
			// The caller must keep startIdx + glyphCount within the array; drawWrappedLines takes
			// both from a packed line.
			int idx = startIdx;

			for (int i = 0; i < glyphCount; i++)
			{
				int frame = glyphWidths[idx] & 0xff;
				int spacing = (glyphWidths[idx] >> 8) & 0xff;

				if (frame < 85)
				{
					fonts[fontIndex].paint(g, x, y, frame + 1, false);
				}

				x += spacing;
				idx++;
			}

			return;
		}
	}


	// --- Glyph buffer management ---

	// Converts a string into a packed glyph-width buffer (frameIndex|spacing<<8).
	public static final int[] toGlyphCodes(String text)
	{
		// Returns null for null text or in system-font mode, so callers must handle null before
		// measuring or drawing.
		if ((text == null) || ((fontMode & 0x80) == 0))
		{
			return null;
		}

		int len = text.length();
		int[] glyphWidths = new int[len];
		String original = text;
		text = text.toUpperCase();
		int frame = 0;

		for (int i = 0; i < len; i++)
		{
			char ch = text.charAt(i);
			int idx = -1;

			if ((ch >= 'A') && (ch <= 'Z'))
			{
				idx = ch - 'A';
			}
			else if ((ch >= '0') && (ch <= '9'))
			{
				idx = 26 + (ch - '0');
			}
			else if (ch == ',')  { idx = 36; }
			else if (ch == '.')  { idx = 37; }
			else if (ch == ':')  { idx = 38; }
			else if (ch == '"')  { idx = 39; }
			else if (ch == '/')  { idx = 40; }
			else if (ch == '?')  { idx = 41; }
			else if (ch == '!')  { idx = 42; }
			else if (ch == '\'') { idx = 43; }
			else if (ch == '(')  { idx = 44; }
			else if (ch == ')')  { idx = 45; }
			else if (ch == '$')  { idx = 80; }
			else if (ch == '#')  { idx = 81; }
			else if (ch == '-')  { idx = 82; }
			else if (ch == '+')  { idx = 83; }
			else if (ch == '*')  { idx = 84; }
			else if (ch == '¡')  { idx = 46; }
			else if ((ch >= '¿') && (ch <= 'ß'))
			{
				if (original.charAt(i) == 'ß')
				{
					ch = original.charAt(i);
				}

				idx = 47 + ch - '¿';
			}

			if (idx != -1)
			{
				// Advance is the frame width plus glyphSpacing, the same sum getTextWidth and
				// getSubstringWidth use, so wrapped widths agree with measured ones.
				frame = fonts[fontIndex].frameRects[idx][2] + glyphSpacing;
			}
			else
			{
				// An unmapped character stores index -1, which & 0xff turns into 255; the painters
				// skip it because it is 85 or more.
				frame = fonts[fontIndex].anchors[0][0];
			}

			// Only 8 bits of the advance are read back, so advances above 255 wrap.
			glyphWidths[i] = (frame << 8) | (idx & 0xff);
		}

		return glyphWidths;
	}


	// Returns the total pixel width of a string.
	public static final int getTextWidth(String text)
	{
		// Bitmap mode adds up the same per-character advances that toGlyphCodes stores; system
		// mode asks the Font.
		if ((fontMode & 0x80) != 0)
		{
			int totalWidth = 0;
			int len = text.length();
			String original = text;
			text = text.toUpperCase();

			for (int i = 0; i < len; i++)
			{
				char ch = text.charAt(i);
				int idx = -1;

				if ((ch >= 'A') && (ch <= 'Z'))
				{
					idx = ch - 'A';
				}
				else if ((ch >= '0') && (ch <= '9'))
				{
					idx = 26 + (ch - '0');
				}
				else if (ch == ',')  { idx = 36; }
				else if (ch == '.')  { idx = 37; }
				else if (ch == ':')  { idx = 38; }
				else if (ch == '"')  { idx = 39; }
				else if (ch == '/')  { idx = 40; }
				else if (ch == '?')  { idx = 41; }
				else if (ch == '!')  { idx = 42; }
				else if (ch == '\'') { idx = 43; }
				else if (ch == '(')  { idx = 44; }
				else if (ch == ')')  { idx = 45; }
				else if (ch == '$')  { idx = 80; }
				else if (ch == '#')  { idx = 81; }
				else if (ch == '-')  { idx = 82; }
				else if (ch == '+')  { idx = 83; }
				else if (ch == '*')  { idx = 84; }
				else if (ch == '¡')  { idx = 46; }
				else if ((ch >= '¿') && (ch <= 'ß'))
				{
					if (original.charAt(i) == 'ß')
					{
						ch = original.charAt(i);
					}

					idx = 47 + ch - '¿';
				}

				if (idx != -1)
				{
					totalWidth += fonts[fontIndex].frameRects[idx][2] + glyphSpacing;
				}
				else
				{
					totalWidth += fonts[fontIndex].anchors[0][0];
				}
			}

			return totalWidth;
		}
		else
		{
			return systemFont.stringWidth(text);
		}
	}


	// Returns the total advance width of count glyphs starting at startIdx.
	public static final int getGlyphRangeWidth(int[] glyphWidths, int startIdx, int count)
	{
		// Sums bits 8 to 15 of count entries starting at startIdx; it returns -1 in system-font
		// mode instead of a width.
		if ((fontMode & 0x80) != 0)
		{
			int totalWidth = 0;
			int idx = startIdx;

			for (int i = 0; i < count; i++)
			{
				totalWidth += (glyphWidths[idx] >> 8) & 0xff;
				idx++;
			}

			return totalWidth;
		}
		else
		{
			return -1;
		}
	}


	// Returns the total pixel width of count characters starting at startIdx.
	public static final int getSubstringWidth(String text, int startIdx, int count)
	{
		// Uppercases the whole string on every call, even to measure a few characters, and then
		// uses the same character table as drawString.
		if ((fontMode & 0x80) != 0)
		{
			int totalWidth = 0;
			String original = text;
			text = text.toUpperCase();
			int idx = startIdx;

			for (int i = 0; i < count; i++)
			{
				char ch = text.charAt(idx);
				int fontIdx = -1;

				if ((ch >= 'A') && (ch <= 'Z'))
				{
					fontIdx = ch - 'A';
				}
				else if ((ch >= '0') && (ch <= '9'))
				{
					fontIdx = 26 + (ch - '0');
				}
				else if (ch == ',')  { fontIdx = 36; }
				else if (ch == '.')  { fontIdx = 37; }
				else if (ch == ':')  { fontIdx = 38; }
				else if (ch == '"')  { fontIdx = 39; }
				else if (ch == '/')  { fontIdx = 40; }
				else if (ch == '?')  { fontIdx = 41; }
				else if (ch == '!')  { fontIdx = 42; }
				else if (ch == '\'') { fontIdx = 43; }
				else if (ch == '(')  { fontIdx = 44; }
				else if (ch == ')')  { fontIdx = 45; }
				else if (ch == '$')  { fontIdx = 80; }
				else if (ch == '#')  { fontIdx = 81; }
				else if (ch == '-')  { fontIdx = 82; }
				else if (ch == '+')  { fontIdx = 83; }
				else if (ch == '*')  { fontIdx = 84; }
				else if (ch == '¡')  { fontIdx = 46; }
				else if ((ch >= '¿') && (ch <= 'ß'))
				{
					if (original.charAt(idx) == 'ß')
					{
						ch = original.charAt(idx);
					}

					fontIdx = 47 + ch - '¿';
				}

				if (fontIdx != -1)
				{
					totalWidth += fonts[fontIndex].frameRects[fontIdx][2] + glyphSpacing;
				}
				else
				{
					totalWidth += fonts[fontIndex].anchors[0][0];
				}

				idx++;
			}

			return totalWidth;
		}
		else
		{
			// System mode hands the same range to Font.substringWidth.
			return systemFont.substringWidth(text, startIdx, count);
		}
	}


	// Returns the line height of the current font.
	public static final int getLineHeight()
	{
		// The bitmap font's line height is its first anchor y value, the same value measureHeight
		// uses.
		if ((fontMode & 0x80) == 0)
		{
			return systemFont.getHeight();
		}
		else
		{
			return fonts[fontIndex].anchors[0][1];
		}
	}


	// Returns total advance width of all glyphs in a packed glyph-width array.
	public static final int totalWidth(int[] glyphWidths)
	{
		// Unlike getGlyphRangeWidth, this does not check the font mode.
		return getGlyphPrefixWidth(glyphWidths, glyphWidths.length);
	}


	// Returns total advance width of the first count glyphs.
	public static final int getGlyphPrefixWidth(int[] glyphWidths, int count)
	{
		// Sums the advances of the first count entries; count must not exceed the array length.
		int totalWidth = 0;

		for (int i = 0; i < count; i++)
		{
			totalWidth += (glyphWidths[i] >> 8) & 0xff;
		}

		return totalWidth;
	}


	// --- Stream reading ---

	// Reads up to length bytes from the input stream, returns total bytes read.
	public static final int readFully(InputStream stream, byte[] buffer, int offset, int length) throws IOException
	{
		// Reads in chunks of at most 1024 bytes until length bytes arrive or read returns less
		// than 1, so at end of stream the count can be short of length.
		int totalRead = 0;

		do
		{
			int remaining = length - totalRead;
			// A length of 0 asks for 0 bytes; the loop then stops at once and returns 0.
			int readSize = (remaining > 1024) ? 1024 : remaining;
			int bytesRead = stream.read(buffer, offset, readSize);

			if (bytesRead < 1)
			{
				break;
			}

			offset += bytesRead;
			totalRead += bytesRead;
		}
		while (totalRead < length);

		return totalRead;
	}


	// --- Math utilities ---

	// Linearly interpolates between two RGB colors by pct (0=from, 256=to).
	public static final int blendColor(int from, int to, int pct)
	{
		// pct runs from 0 to 256, and values outside that range give an endpoint directly.
		if (pct <= 0)
		{
			return from;
		}

		if (pct >= 256)
		{
			return to;
		}

		int r1 = (from & 0xff0000) >> 16;
		int g1 = (from & 0xff00) >> 8;
		int b1 = from & 0xff;
		int dr = (to & 0xff0000) >> 16;
		int dg = (to & 0xff00) >> 8;
		int db = to & 0xff;
		// Each channel moves pct/256 of the way; for 0x000000 to 0xFF0000 at 128, red becomes 255
		// * 128 >> 8 = 127, giving 0x7F0000, and the top byte is dropped.
		r1 = r1 + (((dr - r1) * pct) >> 8) & 0xff;
		g1 = g1 + (((dg - g1) * pct) >> 8) & 0xff;
		b1 = b1 + (((db - b1) * pct) >> 8) & 0xff;
		return (r1 << 16) | (g1 << 8) | b1;
	}


	// Smooth ease-in/ease-out cubic curve. Input x in [0,256], returns [0,256].
	public static final int easeCurve(int x)
	{
		if (x >= 256)
		{
			return 256;
		}
		else if (x <= 0)
		{
			return 0;
		}
		else
		{
			// Computes (64x²/256 - 42x³/65536) / 22 in long arithmetic; at 256 that is (16384 -
			// 10752) / 22 = 256, and at 128 it is (4096 - 1344) / 22 = 125.
			long x3 = (long) x * x * x;
			long eased = ((-42L * x3) >> 16) + ((64L * ((long) x * x)) >> 8);
			return (int) (eased / 22L);
		}
	}


	// Integer square root: returns sqrt(value << shift) using Newton's method.
	public static final int sqrtShifted(long value, int shift)
	{
		// Starts from value / 2 and runs at most five Newton steps, so the result is approximate;
		// a value of 0 or 1 gives a guess of 0 and returns 0 at once.
		long guess = value >> 1;
		int iter = 0;

		// Example with value 100 and shift 0: the guesses go 50, 26, 14, 10, 10, 10, and 10 is
		// returned.
		while ((iter < 5) && (guess != 0L))
		{
			long quotient = (value << shift) / guess;
			guess = (int) ((guess + quotient) >> 1);
			iter++;
		}

		return (int) guess;
	}


	// Normalizes a 2D vector into normalized (fixed-point). Returns integer magnitude.
	public static final int normalizeVector(int[] vec, int normalized[], int scaleFactor)
	{
		// The squared length is shifted up by 2 * scaleFactor before the root, so the magnitude
		// approximates the length << scaleFactor.
		int shift = 32 - (scaleFactor << 1);
		long magnitude = (((long) vec[0] * vec[0]) + ((long) vec[1] * vec[1]));
		magnitude = sqrtShifted(magnitude, (scaleFactor << 1));

		// When the magnitude is 0, normalized keeps its old contents and 0 is returned.
		if (magnitude > 0L)
		{
			normalized[0] = (int) (((long) vec[0] << shift) / magnitude);
			normalized[1] = (int) (((long) vec[1] << shift) / magnitude);
		}

		return (int) magnitude;
	}


	// Returns the squared magnitude of a 2D vector, right-shifted.
	public static final int squaredLength(int[] vec, int shift)
	{
		// With (3, 4), shift 0 gives 25 and shift 2 gives 6.
		return (int) ((((long) vec[0] * vec[0]) + ((long) vec[1] * vec[1])) >> shift);
	}


	// Approximates Euclidean distance using max + min/2 heuristic.
	public static final int approxDistance(int x1, int y1, int x2, int y2)
	{
		// Adds the larger axis distance to half the smaller one: dx 3 and dy 4 give 4 + 1 = 5.
		int dx = (x2 - x1 < 0) ? -(x2 - x1) : x2 - x1;
		int dy = (y2 - y1 < 0) ? -(y2 - y1) : y2 - y1;

		if (dx > dy)
		{
			return dx + (dy >> 1);
		}
		else
		{
			return dy + (dx >> 1);
		}
	}


	// Returns true if two points are closer than halfWidth/halfHeight on each axis.
	public static final boolean isWithinBox(int centerX1, int centerY1, int centerX2, int centerY2, int halfWidth, int halfHeight)
	{
		// The comparison is strict, so points exactly halfWidth apart do not count.
		if ((Math.abs(centerX1 - centerX2) < halfWidth) && (Math.abs(centerY1 - centerY2) < halfHeight))
		{
			return true;
		}

		return false;
	}


	// Returns true if two entities' collision boxes overlap.
	public static final boolean collides(SceneNode entity1, SceneNode entity2)
	{
		// Each box is centered at position - box offset + frameOffsets[0 or 1], with half-sizes
		// frameOffsets[4] and [5]; the test uses <=, so boxes that only touch still collide.
		if ((Math.abs((entity1.posX - entity1.boxX + entity1.frameOffsets[0]) - (entity2.posX - entity2.boxX + entity2.frameOffsets[0])) <= (entity1.frameOffsets[4] + entity2.frameOffsets[4])) &&
				(Math.abs((entity1.posY - entity1.boxY + entity1.frameOffsets[1]) - (entity2.posY - entity2.boxY + entity2.frameOffsets[1])) <= (entity1.frameOffsets[5] + entity2.frameOffsets[5])))
		{
			return true;
		}

		return false;
	}


	// Returns true if point (x,y) is inside an entity's collision box.
	public static final boolean containsPoint(final SceneNode entity, int x, int y)
	{
		// Uses the same box center and half-sizes as collides, but with a strict < on both axes.
		if ((Math.abs(x - (entity.posX - entity.boxX + entity.frameOffsets[0])) < entity.frameOffsets[4]) &&
				(Math.abs(y - (entity.posY - entity.boxY + entity.frameOffsets[1])) < entity.frameOffsets[5]))
		{
			return true;
		}

		return false;
	}


	// Draws a progress bar with filled/empty colors and border.
	public static final void fillSplitBar(Graphics g, int x, int y, int width, int height, int fill, int bgColor, int fillColor, int x2, boolean centered)
	{
		// fill is out of 256: a width of 100 and fill 64 give 25 pixels filled and 75 empty.
		int filledWidth = width * fill >> 8;
		int emptyWidth = width - filledWidth;
		// When centered, x is the middle of the bar rather than its left edge.
		int left = x - (centered ? (width >> 1) : 0);

		if (filledWidth > 0)
		{
			g.setColor(bgColor);
			g.fillRect(left, y, filledWidth, height);
		}

		if (emptyWidth > 0)
		{
			g.setColor(fillColor);
			g.fillRect(left + filledWidth, y, emptyWidth, height);
		}

		g.setColor(x2);
		// The outline starts one pixel up and to the left of the bar.
		g.drawRect(left - 1, y - 1, width, height);
	}


	// --- Gradient rendering ---

	// Allocates a rowShade buffer for gradient effects.
	public static final void allocateRows(int height)
	{
		// Must run before updateParticles, which reads rowShade.length.
		rowShade = new int[height];
	}


	/**
	 * One shade value per screen row, from 0 to 256, used as the pct for blendColor in
	 * drawRowGradient.
	 */
	public static int rowShade[];

	// Frees the rowShade buffer.
	public static final void freeRowShade()
	{
		// While rowShade is null, drawRowGradient draws nothing.
		rowShade = null;
	}


	/**
	 * Ten records of four ints: position in 8.8 fixed point, velocity, remaining life, and band
	 * height in rows.
	 */
	public static int particles[] = new int[40];

	// Updates rowShade via particle system.
	public static final void updateParticles()
	{
		// Clear rowShade
		for (int i = 0; i < rowShade.length; i++)
		{
			// Cleared each call, so only the bands drawn in this call set the shade.
			rowShade[i] = 0;
		}

		// Update particles
		for (int i = 0; i < particles.length; i += 4)
		{
			// Life of 0 or less marks a free slot.
			if (particles[i + 2] > 0)
			{
				particles[i + 2] -= 4;
				particles[i + 0] += particles[i + 1];

				// Draw particle band into rowShade
				int pos = particles[i + 2];

				// Life starts between 512 and 575, so a new band stays hidden for a few calls
				// before it shows.
				if (pos < 512)
				{
					// Makes a triangle: the shade rises from 0 as life falls toward 256, peaks at
					// 256, then falls back to 0.
					if (pos > 256)
					{
						pos = 512 - pos;
					}

					int startRow = particles[i + 0] >> 8;

					for (int r = startRow; r < (startRow + particles[i + 3]); r++)
					{
						// Where bands overlap, a row keeps the brightest shade.
						if ((r >= 0) && (r < rowShade.length) && (rowShade[r] < pos))
						{
							rowShade[r] = pos;
						}
					}
				}
			}
		}

		// Spawn new particle
		int r = Main.random.nextInt();

		// Randomly spawn depending on bit value
		if ((r & 0x1f) > 24)
		{
			for (int i = 0; i < particles.length; i += 4)
			{
				if (particles[i + 2] <= 0)
				{
					// A random byte times screenHeight in 8.8 form puts the band's top row
					// anywhere between 0 and almost screenHeight.
					particles[i + 0] = (((r >> 5) & 0xff) * GameScreen.screenHeight);
					// Nine random bits minus 256 give a velocity from -256 to 255, meaning up to
					// about one row per call either way.
					particles[i + 1] = (((((r >> 13) & 0x1ff) - 256) * 256) >> 8);
					// The band is 0 to 15 rows tall; a height of 0 draws nothing.
					particles[i + 3] = (r >> 22) & 0xf;
					// Spawning happens when the low 5 bits exceed 24, which is 7 of the 32 values,
					// and fills the first free slot only.
					particles[i + 2] = (512 + ((r >> 26) & 0x3f));
					break;
				}
			}
		}
	}


	/**
	 * The colors blended between by rowShade values, from gradientStart at 0 to gradientEnd at
	 * 256.
	 */
	public static int gradientStart;
	public static int gradientEnd;

	// Paints the rowShade buffer as horizontal color bands.
	public static final void drawRowGradient(Graphics g, int offsetY, int clipHeight)
	{
		// Merges runs of rows with the same shade into one full-width fillRect each.
		if (rowShade != null)
		{
			int bandStart = 0;
			int shadeVal = rowShade[0];

			for (int i = 0; (i < rowShade.length) && (bandStart < clipHeight); i++)
			{
				// Stops looking at new runs once a run starts at or below clipHeight.
				if (rowShade[i] != shadeVal)
				{
					g.setColor(blendColor(gradientStart, gradientEnd, shadeVal));
					g.fillRect(0, offsetY + bandStart, GameScreen.screenWidth, i - bandStart);
					shadeVal = rowShade[i];
					bandStart = i;
				}
			}

			g.setColor(blendColor(gradientStart, gradientEnd, shadeVal));
			// The last run is stretched to clipHeight, so rows past the end of rowShade take the
			// final shade.
			g.fillRect(0, offsetY + bandStart, GameScreen.screenWidth, clipHeight - bandStart);
		}
	}


	// --- Animated line drawing ---

	// Draws animated L-shaped line. flag=true draws X-then-Y, false draws Y-then-X.
	public static final void drawAnimatedLine(Graphics g, final int lineData[], boolean flag)
	{
		// lineData holds x0, y0, x1, y1 and a step t; the first leg grows while t runs from 0 to
		// 127 and the second while t runs from 128 to 255, so t = 192 gives a full first leg and a
		// half second leg.
		int progress1 = (lineData[4] < 128) ? lineData[4] << 1 : 256;
		int progress2 = (lineData[4] >= 128) ? (lineData[4] - 128) << 1 : 0;
		int dx = lineData[2] - lineData[0];
		int dy = lineData[3] - lineData[1];

		if (flag)
		{
			if (progress1 > 0)
			{
				// With flag set, the first leg runs horizontally along y0 from x0 toward x1.
				g.drawLine(lineData[0], lineData[1], lineData[0] + (dx * progress1 >> 8), lineData[1]);
			}

			if (progress2 > 0)
			{
				// The second leg then runs vertically at x1 from y0 toward y1.
				g.drawLine(lineData[2], lineData[1], lineData[2], lineData[1] + (dy * progress2 >> 8));
			}
		}
		else
		{
			if (progress1 > 0)
			{
				// With flag clear, the first leg runs vertically at x0 from y0 toward y1.
				g.drawLine(lineData[0], lineData[1], lineData[0], lineData[1] + (dy * progress1 >> 8));
			}

			if (progress2 > 0)
			{
				// The second leg then runs horizontally along y1 from x0 toward x1.
				g.drawLine(lineData[0], lineData[3], lineData[0] + (dx * progress2 >> 8), lineData[3]);
			}
		}
	}
}
