import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Handles sprite font drawing — reads the image data and renders text character by character. */
public final class BitmapFont
{
	/** The font's image data. */
	public static Graphics graphics;     // the graphics context to draw on (set before each draw call)
	public static int glyphCount;        // how many font image slots we have
	public static Image[] glyphImages;   // one Image per font image slot
	public static byte[] glyphSpans;     // how many slots each {@link #glyphImages} entry covers

	/** Per-font vertical tuning. */
	public static byte[] glyphYOffsets = {
			-1, -1
	};

	/** Character code ranges used to split the font image into glyphs.
	 *  Each character maps to a pixel offset: (charCode - start) * advance. */
	private static int
			/** Uppercase letter start/end (A-Z). Also used as glyph index offsets. */
			upperStart = 65, upperEnd = 90,

			/** Lowercase letter start/end (a-z). */
			lowerStart = 97, lowerEnd = 122,

			/** Letter range sizes, used to compute sheet columns:
			 *  (charCode - upperStart) and (charCode - lowerStart + upperCount + 1). */
			upperCount = upperEnd - upperStart,
			lowerCount = lowerEnd - lowerStart,
			letterCount = upperCount + lowerCount;

	private static String
			/** Special/accented characters that aren't in the letter ranges, and the base letters they are drawn with. */
			specialChars,
			specialReplacements;

	/** Accent mode for each of {@link #specialChars}. */
	private static byte[] specialFlags;

	/** Extra (non-letter) characters of each font image, in sheet order. */
	private static String[] glyphNames;
	private static byte[] glyphAdvances;   // fixed glyph width, or -1 when per-glyph widths are used
	private static byte[] lineHeights;     // line height
	private static byte[] baseHeights;     // height derived from the base image
	private static byte[] glyphShiftX;     // horizontal accent shift
	private static byte[] glyphShiftY;     // vertical accent shift for lowercase and uppercase-only fonts
	private static byte[] glyphShiftYOther; // vertical accent shift for other glyphs
	private static byte[][] glyphMetrics;  // per-glyph widths, or null for fixed-width fonts
	/** Per-font uppercase-only rendering mode. */
	private static boolean[] glyphUppercaseOnly;
	private static boolean[] glyphUnderline;  // flag read from metadata record 7
	private static byte[] glyphMinAdvance; // space width when per-glyph widths are used
	public static byte[] glyphSpacing;   // extra pixels between glyphs (from metadata)
	public static String fontPath;  // resource path of the currently loaded font file

	/** Scratch buffer for String-to-char conversion — reused across drawString calls to avoid GC allocs. */
	public static char[] charBuffer = new char[64];

	/** Updates which font to load based on the current language.
	 *  Some languages (Greek, Russian) use different character ranges.
	 *  @return true if the font changed and needs to be reloaded */
	public static final boolean updateFont()
	{
		// Lowercased so that the language code is matched regardless of case.
		String langCode = GameAssets.languageCodes[GameAssets.currentLanguage].toLowerCase();

		String newPath;
		if(langCode.equals("el"))
		{
			/* Greek — uses Unicode characters Α-Ω (uppercase) and α-ω (lowercase) */
			newPath = "/font__el";
			upperStart = 913;  // 'Α'
			upperEnd = 937;    // 'Ω'
			lowerStart = 945;  // 'α'
			lowerEnd =   969;  // 'ω'
		}
		else if(langCode.equals("ru"))
		{
			/* Russian — uses Cyrillic А-Я (uppercase) and а-я (lowercase) */
			newPath = "/font__ru";
			upperStart = 1040; // 'А'
			upperEnd = 1071;   // 'Я'
			lowerStart = 1072; // 'а'
			lowerEnd =   1103; // 'я'
		}
		else
		{
			/* Default: standard Latin alphabet */
			newPath = "/font";
			upperStart = 65;   // 'A'
			upperEnd = 90;     // 'Z'
			lowerStart = 97;   // 'a'
			lowerEnd =   122;  // 'z'
		}

		/* Recalculate derived counts */
		upperCount = upperEnd - upperStart;
		lowerCount = lowerEnd - lowerStart;
		letterCount = upperCount + lowerCount;

		/* If the font file path changed, signal that we need to reload */
		boolean pathChanged;
		// Old images are released only when the file path changes. readFontData then allocates all
		// arrays afresh.
		if(pathChanged = !newPath.equals(fontPath))
		{
			/* Clear old images so the GC can free them */
			if(glyphImages != null && glyphImages.length > 0)
				for(int i = glyphImages.length - 1; i > -1; i--)
					glyphImages[i] = null;
		}

		fontPath = newPath;
		return pathChanged;
	}

	/** Opens the font file for the current language and loads it. */
	public static final void loadFont()
	{
		// Loading happens only on a path change. Read errors are ignored, and the stream is always
		// closed.
		if(updateFont())
		{
			DataInputStream stream = GameUtil.openResource(fontPath);
			try
			{
				BitmapFont.readFontData(stream);
			}
			catch(Exception e) { }
			finally
			{
				try { stream.close(); } catch(Exception e) { }
			}
		}
	}

	/** Parses a font binary file. The format has two sections:
	 *  1. Image data — the font images, one sprite sheet per font.
	 *  2. Metadata — per-font spacing, height, shift, and special character rules.
	 *
	 *  @param stream input stream positioned at the start of the font data
	 *  @throws IOException if something goes wrong reading */
	public static final void readFontData(DataInputStream stream) throws IOException
	{
		/* Read the number of image frames and load them all (same format as sprites) */
		int glyphSlots;
		glyphImages = new Image[glyphCount = stream.readShort()];
		glyphSpans =  new byte[glyphCount];
		// Each read fills glyphSpans at its start slot, and the loop skips ahead by that span. One
		// image can cover several slots.
		for(glyphSlots = 0; glyphSlots < glyphCount; glyphSlots += glyphSpans[glyphSlots])
			GMIDlet.readImageFrames(stream, glyphImages, glyphSpans, glyphSlots, -1);

		specialChars =        stream.readUTF();     // read special characters
		specialReplacements = stream.readUTF();     // read their base letters
		specialFlags = new byte[stream.readShort()];
		if(specialFlags.length > 0)
			stream.readFully(specialFlags, 0, specialFlags.length);

		/* Skip an unused value */
		stream.readShort();

		glyphNames = new String[glyphCount];
		lineHeights = new byte[glyphCount];
		glyphAdvances = new byte[glyphCount];
		baseHeights = new byte[glyphCount];
		glyphShiftX = new byte[glyphCount];
		glyphShiftY = new byte[glyphCount];
		glyphShiftYOther = new byte[glyphCount];
		glyphUppercaseOnly = new boolean[glyphCount];
		glyphUnderline = new boolean[glyphCount];
		glyphMetrics = new byte[glyphCount][];
		glyphSpacing = new byte[glyphCount];
		glyphMinAdvance = new byte[glyphCount];

		/* Skip another unused value */
		stream.readShort();

		/* Read the metadata of each font image */
		for(glyphSlots = 0; glyphSlots < glyphCount; glyphSlots++)
		{
			int slotSpan = glyphSpans[glyphSlots];
			glyphNames[glyphSlots] = stream.readUTF();
			int nameLen = glyphNames[glyphSlots].length();
			baseHeights[glyphSlots] = lineHeights[glyphSlots] = (byte)glyphImages[glyphSlots].getHeight();
			// Adds a quarter of the image height for the gap between lines. For example, 12
			// becomes 15. Record type 4 can override this.
			lineHeights[glyphSlots] += (byte)(lineHeights[glyphSlots] >> 2);  // add 25% padding
			glyphUppercaseOnly[glyphSlots] = false;
			glyphMetrics[glyphSlots] = null;
			glyphSpacing[glyphSlots] = 0;

			/* Read the metadata records for this image */
			for(int recordCount = stream.readShort(); --recordCount >= 0; )
				switch(stream.readByte())
				{
				case 0:
					/* Uppercase-only mode for this font */
					glyphUppercaseOnly[glyphSlots] = stream.readBoolean();
					break;

				case 1:
					/* Per-glyph widths */
					glyphMetrics[glyphSlots] = new byte[stream.readShort()];
					if(glyphMetrics[glyphSlots].length > 0)
						stream.readFully(glyphMetrics[glyphSlots]);
					break;

				case 2:
					/* Extra horizontal spacing between glyphs */
					glyphSpacing[glyphSlots] = stream.readByte();
					break;

				case 3:
					/* Vertical accent shift for other glyphs */
					glyphShiftYOther[glyphSlots] = stream.readByte();
					break;

				case 4:
					/* Line height */
					lineHeights[glyphSlots] = stream.readByte();
					break;

				case 5:
					glyphShiftX[glyphSlots] = stream.readByte();
					break;

				case 6:
					glyphShiftY[glyphSlots] = stream.readByte();
					break;

				case 7:
					glyphUnderline[glyphSlots] = stream.readByte() != 0;
					break;

				case 8:
					/* Space width when per-glyph widths are used */
					glyphMinAdvance[glyphSlots] = stream.readByte();
					break;
				}

			/* Without per-glyph widths, split the image into equal slots. */
			if(glyphMetrics[glyphSlots] != null)
			{
				// -1 marks per-glyph width mode. drawChars and charWidth test for exactly this
				// value.
				glyphAdvances[glyphSlots] = -1;
				// With no positive space width given, the first glyph's width is used as the space
				// width.
				if(glyphMinAdvance[glyphSlots] <= 0)
					/* No space width given: use the first glyph's width. */
					glyphMinAdvance[glyphSlots] = glyphMetrics[glyphSlots][0];
			}
			else if(glyphUppercaseOnly[glyphSlots])
				/* In uppercase-only mode, the sheet has no lowercase block */
				glyphAdvances[glyphSlots] = (byte)(glyphImages[glyphSlots].getWidth() / ((letterCount - lowerCount) + nameLen));
			else
				glyphAdvances[glyphSlots] = (byte)(glyphImages[glyphSlots].getWidth() / (letterCount + nameLen));

			/* If one image covered multiple slots, copy its properties to all of them. */
			for(; slotSpan > 1; slotSpan--)
			{
				// Slots covered by the same image share its metadata, and the outer loop then
				// continues after the last of them.
				glyphSlots++;
				glyphNames[glyphSlots] = glyphNames[glyphSlots - 1];
				nameLen = glyphNames[glyphSlots].length();
				lineHeights[glyphSlots] = lineHeights[glyphSlots - 1];
				glyphAdvances[glyphSlots] = glyphAdvances[glyphSlots - 1];
				baseHeights[glyphSlots] = baseHeights[glyphSlots - 1];
				glyphUppercaseOnly[glyphSlots] = glyphUppercaseOnly[glyphSlots - 1];
				glyphMetrics[glyphSlots] = glyphMetrics[glyphSlots - 1];
				glyphSpacing[glyphSlots] = glyphSpacing[glyphSlots - 1];
				glyphMinAdvance[glyphSlots] = glyphMinAdvance[glyphSlots - 1];
				glyphShiftX[glyphSlots] = glyphShiftX[glyphSlots - 1];
				glyphShiftY[glyphSlots] = glyphShiftY[glyphSlots - 1];
				glyphShiftYOther[glyphSlots] = glyphShiftYOther[glyphSlots - 1];
				glyphUnderline[glyphSlots] = glyphUnderline[glyphSlots - 1];
			}
		}
	}

	/** Draws text at a position on screen.
	 *  @param fontIndex which font to draw with
	 *  @param chars the characters to draw
	 *  @param offset starting position in the chars array
	 *  @param length how many characters to draw
	 *  @param drawX x position (pixels)
	 *  @param drawY y position (pixels)
	 *  @param flags Graphics alignment flags (e.g., {@link Graphics#HCENTER}, {@link Graphics#RIGHT}) */
	public static final void drawChars(int fontIndex, char[] chars, int offset, int length, int drawX, int drawY, int flags)
	{
		Image image = glyphImages[fontIndex];  // get the sprite sheet for this font
		byte shiftXOffset = glyphShiftX[fontIndex];
		byte shiftYOffset = glyphShiftY[fontIndex];
		byte shiftYOtherOffset = glyphShiftYOther[fontIndex];
		boolean upperOnly = glyphUppercaseOnly[fontIndex];
		// glyphYOffsets has only two entries, so fontIndex must be 0 or 1 here.
		int finalY = drawY + glyphYOffsets[fontIndex];  // apply vertical adjustment

		/* Adjust X for horizontal alignment: RIGHT or HCENTER */
		if((flags & Graphics.RIGHT) != 0)
			drawX -= charWidthsTotal(fontIndex, chars, offset, length);           // shift left so text ends at drawX
		else if((flags & Graphics.HCENTER) != 0)
			drawX -= charWidthsTotal(fontIndex, chars, offset, length) >> 1;      // center the text

		/* Adjust Y for vertical alignment: BOTTOM or VCENTER */
		if((flags & Graphics.BOTTOM) != 0)
			finalY -= lineHeights[fontIndex];                             // shift up so text sits on drawY
		else if((flags & Graphics.VCENTER) != 0)
			finalY -= lineHeights[fontIndex] >> 1;                        // center vertically

		/* Per-character state that changes as we iterate */
		int sheetColOffset = 0;                             // current glyph's column on the sprite sheet
		int srcWidth = glyphAdvances[fontIndex] != -1
				? glyphAdvances[fontIndex]
				: glyphMinAdvance[fontIndex];               // fixed glyph width, also the space width
		int imageHeight = baseHeights[fontIndex];          // source character height (not line height)
		int lowerAccent = 0;                                 // non-zero when an accent uses the lowercase vertical shift
		int spacing = glyphSpacing[fontIndex];               // horizontal advance between characters
		int metricsTotal = 0;                 // unused
		int metricsCount = glyphAdvances[fontIndex] != -1 ? 0 : glyphMetrics[fontIndex].length;

		/* Glyph sheet layout: [upper] [lower] [extra characters]; first column of the extra characters */
		int namedColumnStart = letterCount + 2;
		// Without a lowercase block, the extras start right after the uppercase letters. For Latin
		// that is column 26, which is lowerCount+1.
		if(upperOnly)
			namedColumnStart = lowerCount + 1;

		int glyphEnd = offset + length;

		/* Draw each character one at a time */
		for(int charIdx = offset; charIdx < glyphEnd; charIdx++)
		{
			char currentChar = chars[charIdx];

			/* If this font only has uppercase, convert lowercase to uppercase */
			if(upperOnly)
				if(currentChar >= upperStart && currentChar <= upperEnd ||
						currentChar >= lowerStart && currentChar <= lowerEnd ||
						lowerStart != 97 && currentChar >= 'a' && currentChar <= 'z')
					currentChar = toUpperCase(currentChar);

			/* Classify the character: is it uppercase, lowercase, or special? */
			lowerAccent = 0;
			byte decorFlag = 0;
			boolean baseUppercase = currentChar >= upperStart && currentChar <= upperEnd;
			boolean baseLowercase = false;
			if(!baseUppercase && !upperOnly)
				baseLowercase = currentChar >= lowerStart && currentChar <= lowerEnd;
			if(baseUppercase || baseLowercase)
			{
				/* It's a normal letter — leave it as is */
			}
			else
			{
				/* Check special/accented characters lookup table */
				int specialCount = specialChars.length();
				int ci = 0;
				while(ci < specialCount)
				{
					if(specialChars.charAt(ci) == currentChar)
					{
						// An accented character is drawn as its base letter, and specialFlags then
						// selects the accent overlaid on it.
						currentChar = specialReplacements.charAt(ci);  // replace with base letter
						decorFlag = specialFlags[ci];                   // save accent mode
						if(upperOnly)
							currentChar = toUpperCase(currentChar);
						break;
					}
					else
						ci++;
				}

				/* Re-classify the replaced character */
				baseUppercase = currentChar >= upperStart && currentChar <= upperEnd;
				baseLowercase = false;
				if(!baseUppercase && !upperOnly)
					baseLowercase = currentChar >= lowerStart && currentChar <= lowerEnd;
			}

			/* Find the character's glyph sheet column */
			if(baseUppercase)
			{
				/* Uppercase: column = char - upperStart */
				sheetColOffset = currentChar - upperStart;
				if(upperOnly)
					lowerAccent = 1;
			}
			else if(baseLowercase)
			{
				/* Lowercase: column = char - lowerStart + upperCount + 1 */
				lowerAccent = 1;
				sheetColOffset = (currentChar - lowerStart) + upperCount + 1;
			}
			else if(currentChar != ' ' && currentChar != 160)  // 160 = non-breaking space
			{
				/* Try to match against the font's extra characters */
				int nameCount = glyphNames[fontIndex].length();
				char compareChar = currentChar;
				if(upperOnly && currentChar == 231)
					compareChar = 199;  // ç → Ç (uppercase)

				for(int ni = 0; ni < nameCount; ni++)
				{
					char namedGlyph;
					if((namedGlyph = glyphNames[fontIndex].charAt(ni)) == currentChar || upperOnly && namedGlyph == compareChar)
					{
						/* Found a match — compute its column offset */
						sheetColOffset = ni + namedColumnStart;
						break;
					}
					/* No match keeps the previous column */
				}
			}
			else
			{
				/* Space character — just advance the X position without drawing */
				drawX += srcWidth + spacing;
				// Spaces and non-breaking spaces advance by the fixed width (or the space width)
				// plus spacing, and nothing is drawn.
				continue;
			}

			/* Look up this character's drawn rect inside the source frame. */
			int sourceX;
			int glyphWidth;
			if(glyphAdvances[fontIndex] == -1)
			{
				int metricIndex = 0;
				sourceX = 0;
				// Sums the widths of the columns before this one to find its x. For example,
				// widths {5,6,4} and column 2 give sourceX 11 and width 4. The loop stops at
				// metricsCount.
				while(sheetColOffset > metricIndex && sheetColOffset < metricsCount)
				{
					sourceX += glyphMetrics[fontIndex][metricIndex];
					metricIndex++;
				}
				glyphWidth = glyphMetrics[fontIndex][metricIndex];
			}
			else
			{
				glyphWidth = srcWidth;
				sourceX = sheetColOffset * glyphWidth;
			}

			/* Clip and draw just this one character from the sprite sheet onto the screen. */
			graphics.setClip(drawX, finalY, glyphWidth, imageHeight);
			// The whole sheet is drawn shifted left by sourceX, and the clip set above keeps only
			// this glyph visible.
			graphics.drawImage(image, drawX - sourceX, (finalY - 0), (Graphics.TOP | Graphics.LEFT));

			/* If this is a special character, draw its accent glyph from the end of the sheet on top */
			if(decorFlag > 0)
			{
				int frameW = glyphWidth;            // source character width
				// Accents occupy the last four sheet slots. Flags 1-3 use slot 4 from the end, 4-5
				// slot 3, 6-7 slot 2, and 8 or more slot 1.
				int accentIndex = 4;            // accent slot, counted from the end of the sheet
				if(decorFlag == 4 || decorFlag == 5)
					accentIndex = 3;
				else if(decorFlag == 6 || decorFlag == 7)
					accentIndex = 2;
				else if(decorFlag > 7)
					accentIndex = 1;
				int accentWidth;
				int accentSrcX;
				if(glyphAdvances[fontIndex] == -1)
				{
					accentWidth = glyphMetrics[fontIndex][metricsCount - accentIndex];
					accentSrcX = image.getWidth();
					// With per-glyph widths, the accent's x is the sheet width minus the widths of
					// the last accentIndex glyphs.
					for(; accentIndex > 0; accentIndex--)
						accentSrcX -= glyphMetrics[fontIndex][metricsCount - accentIndex];
				}
				else
				{
					accentWidth = frameW;
					// For example, a 560-px sheet with 10-px glyphs and slot 4 puts the accent at
					// x = 520.
					accentSrcX = image.getWidth() - frameW * accentIndex;
				}
				int yAdjust = 0;
				/* Vertical adjustment based on accent type */
				if(decorFlag == 3 || decorFlag == 5 || decorFlag == 7 || decorFlag == 9)
					yAdjust = imageHeight >> 1;

				int anchorOffset;
				if(decorFlag == 2)
					/* Shift the accent right by half its width */
					anchorOffset = (frameW >> 1) + (accentWidth >> 1);
				else if(decorFlag == 8)
					anchorOffset = (frameW >> 1) - accentWidth;
				else
					anchorOffset = frameW >> 1;            // standard horizontal center offset

				int accentDx = anchorOffset + shiftXOffset;      // apply X shift
				int accentDy = shiftYOtherOffset;              // default Y
				if(lowerAccent != 0 ||
						upperOnly)   // lowercase characters use shiftY
					accentDy = shiftYOffset;
				// The combined offset is scaled to a quarter. For example, accentDx 12 gives 3 px.
				anchorOffset = accentDx >> 2;   // scale X offset down
				accentDy += 1;
				// The clip is only half the glyph height, so a single accent half sits just above
				// the letter.
				graphics.setClip(drawX + anchorOffset, (finalY + accentDy) - (imageHeight >> 1), accentWidth, imageHeight >> 1);
				graphics.drawImage(image, (drawX + anchorOffset - accentSrcX), ((finalY + accentDy) - yAdjust) - (imageHeight >> 1), (Graphics.TOP | Graphics.LEFT));
				yAdjust = 0;  // reset for next character
			}

			/* Move X position forward for the next character */
			drawX += glyphWidth + spacing;
		}
	}

	/** Copies a String into the reusable charBuffer so we don't need to allocate a new char[].
	 *  @param text the string to copy
	 *  @return how many characters were copied */
	public static final int copyToBuffer(String text)
	{
		int len = text.length();

		/* Grow the buffer if needed */
		if(charBuffer.length < len)
			charBuffer = new char[len];

		text.getChars(0, len, charBuffer, 0);  // copy string chars into the buffer
		return len;
	}

	/** Convenience method — draws a String at a position.
	 *  @see #drawChars */
	public static final void drawString(int fontIndex, String text, int drawX, int drawY, int flags)
	{
		int len = copyToBuffer(text);
		// Only the first len characters of the shared buffer are drawn. Any leftover characters
		// beyond them are ignored.
		drawChars(fontIndex, charBuffer, 0, len, drawX, drawY, flags);
	}

	/** Calculates the total pixel width of a string of characters.
	 *  Used for centering and right-alignment. */
	public static final int charWidthsTotal(int fontIndex, char[] chars, int offset, int length)
	{
		int total = 0;
		for(int idx = offset; idx < offset + length; idx++)
			total += charWidth(fontIndex, chars[idx]);
		// One glyphSpacing is removed because the last character has no trailing gap.
		return total - glyphSpacing[fontIndex];
	}

	/** Gets the pixel width of a single character. */
	public static final int charWidth(int fontIndex, char charCode)
	{
		// Returns -1 before any font has loaded, or for a font index past the loaded ones.
		if(glyphMetrics == null || fontIndex >= glyphMetrics.length)
			return -1;

		boolean upperOnly = glyphUppercaseOnly[fontIndex];
		int advance = glyphAdvances[fontIndex];
		int column = 0;
		if(advance == -1)
		{
			// Characters outside both letter ranges are looked up as accented characters, as in
			// drawChars.
			if(!(charCode >= upperStart && charCode <= upperEnd) && !(charCode >= lowerStart && charCode <= lowerEnd))
			{
				int count = specialChars.length();
				for(int idx = 0; idx < count; idx++)
					if(specialChars.charAt(idx) == charCode)
					{
						charCode = specialReplacements.charAt(idx);
						break;
					}
			}
			if(upperOnly)
				if(charCode >= upperStart && charCode <= upperEnd ||
						charCode >= lowerStart && charCode <= lowerEnd ||
						lowerStart != 97 && charCode >= 'a' && charCode <= 'z')
					charCode = toUpperCase(charCode);
			if(charCode >= upperStart && charCode <= upperEnd)
				column = charCode - upperStart;
			else if(charCode >= lowerStart && charCode <= lowerEnd)
			{
				column = (charCode - lowerStart) + upperCount + 1;
				if(upperOnly)
					column -= upperCount + 1;
			}
			else if(charCode != 32 && charCode != 160)
			{
				int nameCount = glyphNames[fontIndex].length();
				int idx = 0;
				while(idx < nameCount)
					if(glyphNames[fontIndex].charAt(idx) == charCode)
					{
						// The extra characters follow the letter columns. For Latin in mixed-case
						// mode, the first extra is column 52.
						column = upperOnly ? (idx + letterCount) - lowerCount + 1 : (idx + letterCount) + 2;
						break;
					}
					else
						idx++;
			}
			else return glyphMinAdvance[fontIndex];

			// Only this per-glyph path adds glyphSpacing. Fixed-width fonts return the bare
			// advance.
			advance = glyphMetrics[fontIndex][column] + glyphSpacing[fontIndex];
		}

		return advance;
	}

	/** Converts a lowercase character to uppercase. Handles different alphabets. */
	public static final char toUpperCase(char charCode)
	{
		if(charCode >= upperStart && charCode <= upperEnd)
			return charCode;                          // already uppercase

		// Final sigma has no matching uppercase position, so it is mapped to capital sigma
		// directly.
		if(charCode == 962)
			return 931;  // ς (final sigma) → Σ (uppercase)

		// Shifts by the gap between the alphabets. For example, 'a' 97 + 65 - 97 gives 65 'A', and
		// Cyrillic 1072 + 1040 - 1072 gives 1040.
		return (char)(charCode + upperStart - lowerStart);  // offset by the alphabet gap
	}

	/** Returns the line height for spacing calculations. */
	public static final int getLineHeight(int fontIndex)
	{
		if(lineHeights == null || fontIndex >= lineHeights.length)
			return -1;
		return lineHeights[fontIndex];
	}
}
