/*
 * Collects the static helpers the rest of the game shares: Q8 fixed-point and integer math, easing
 * and overlap tests, table-driven sine and cosine, packed nibble and bit arrays, text assembly and
 * glyph drawing, sheet-based panel and HUD drawing, music selection, and save-state bookkeeping.
 * Everything is static, so callers share one set of buffers and records. The text buffer is filled
 * by resetText and the append methods, then read by drawText. Progress arrays are updated by
 * recordResult, summarized by recomputeStats and flattened by serializeState. A save goes through
 * serializeState and saveString into the record store, and comes back through loadString and
 * deserializeState, which must read fields in the order they were written.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUtil {

    // =========================================================================
    // Fixed-point Math (Q8)
    // =========================================================================

    public static final int mulFixed(int a, int b) {
        // Both operands carry 8 fractional bits, so the raw product carries 16 and the shift drops
        // 8. For example, 1.5 (384) times 2.0 (512) gives 196608 >> 8 = 768, which is 3.0. The
        // product must fit in an int before the shift.
        return (a * b) >> 8;
    }

    public static final int divFixed(int a, int b) {
        // Pre-shifting the dividend keeps 8 fractional bits in the quotient: 3.0 (768) over 2.0
        // (512) gives 196608 / 512 = 384, which is 1.5. A zero divisor throws ArithmeticException.
        return (a << 8) / b;
    }

    public static final int clamp(int value, int min, int max) {
        // The max test runs first, so a value above max returns max even when min is larger than
        // max.
        if (value > max) return max;
        if (value < min) return min;
        return value;
    }

    // =========================================================================
    // RNG & Helpers
    // =========================================================================

    public static final Random random = new Random();

    /**
     * Takes the absolute value of a shared Random draw and reduces it with %, so the result is
     * meant to lie in 0..bound-1. A bound of zero throws ArithmeticException.
     */
    public static final int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    public static final int randomRange(int min, int max) {
        // The range includes min and excludes max: randomRange(3, 7) returns 3 to 6.
        return randomInt(max - min) + min;
    }

    public static final int abs(int value) {
        if (value >= 0) return value;
        return -value;
    }

    public static final int approxHypot(int X, int Y) {
        if (X < 0) X = -X;
        if (Y < 0) Y = -Y;
        int min, max;
        if (X < Y) { min = X; max = Y; }
        else { min = Y; max = X; }
        // The shifts multiply max by 256+8-16-2 = 246 and min by 128-32+8-2 = 102, so after the
        // final shift the result is about 0.96*max + 0.40*min. For (3, 4): 246*4 + 102*3 = 1290,
        // and 1290 >> 8 = 5.
        int approx = (max << 8) + (max << 3) - (max << 4) - (max << 1)
                   + (min << 7) - (min << 5) + (min << 3) - (min << 1);
        return approx >> 8;
    }

    public static final boolean rectsOverlap(int aX, int aY, int aW, int aH,
                                             int bX, int bY, int bW, int bH) {
        // The comparisons are strict, so rectangles whose edges only touch still count as
        // overlapping. With a at x 0 and width 10 and b at x 10, 10 < 10 is false, so this test
        // does not reject them.
        if (aX + aW < bX) return false;
        if (aX > bX + bW) return false;
        if (aY + aH < bY) return false;
        if (aY > bY + bH) return false;
        return true;
    }

    public static final int approachFast(int current, int target) {
        if (current != target) {
            int old = current;
            // Moves a quarter of the remaining distance each call: from 0 toward 100 it gives 25,
            // then 43, and so on.
            current = (3 * current + target) >> 2;
            // Once the shift rounding stops making progress, the value snaps to target. From 99
            // toward 100, (297 + 100) >> 2 is still 99, so the result jumps to 100. Without this
            // the value would stall short of the target.
            if (old == current) {
                current = target;
            }
        }
        return current;
    }

    public static final int approachSlow(int current, int target) {
        if (current != target) {
            int old = current;
            // Moves an eighth of the distance per call (0 toward 100 gives 12). It uses the same
            // snap as approachFast when rounding stalls.
            current = (7 * current + target) >> 3;
            if (old == current) {
                current = target;
            }
        }
        return current;
    }

    public static final int stepToward(int current, int target, int step) {
        // Snaps when the target is closer than one step. From 0 toward 10 with step 3 it returns
        // 3. From 8 toward 10 it returns 10. A distance exactly equal to step adds the full step
        // and also lands on target.
        if (abs(target - current) < step) {
            return target;
        }
        return current + (target < current ? -step : step);
    }

    // =========================================================================
    // Resource Loading (binary file format)
    // =========================================================================

    public static final DataInputStream openResource(String name) {
        // The resource is looked up on the class of GMIDlet.midlet, so names resolve against that
        // class's resource path.
        return new DataInputStream(GMIDlet.midlet.getClass().getResourceAsStream(name));
    }

    public static final DataInputStream seekToKey(DataInputStream stream, int key) {
        new StringBuffer().append("Finding key: ").append(key).toString();
        try {
            // Table layout: one unsigned count byte, then per section an unsigned key byte and a
            // signed 16-bit advance. Advances are summed up to and including the matching entry.
            int sectionCount = stream.readUnsignedByte();
            int remaining = sectionCount - 1;
            int skipOffset = 0;
            while (remaining >= 0) {
                int currentKey = stream.readUnsignedByte();
                int advance = stream.readShort();
                skipOffset += advance;
                if (key == currentKey) {
                    // The skip is taken from the stream's current position, just after the
                    // matching entry. With entries (5, 10), (7, 20), (9, 4) and key 7, the sum is
                    // 30, and 30 bytes are skipped past the second entry.
                    stream.skip(skipOffset);
                    return stream;
                }
                remaining--;
            }
            // When no key matches, the stream is closed and null is returned, so callers must
            // check for null before reading. After an IOException, null is returned without
            // closing.
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        new StringBuffer().append("failed to find key: ").append(key).toString();
        return null;
    }

    // =========================================================================
    // Sin/Cos tables (from binary resource "sin")
    // =========================================================================

    public static byte[] sinTable;

    public static final void readResourceBytes(byte[] out, String name) {
        try {
            DataInputStream stream = openResource(name);
            // readFully needs the resource to hold at least out.length bytes. On an IOException
            // the array keeps whatever was read so far.
            stream.readFully(out);
            stream.close();
        } catch (IOException e) {
            new StringBuffer().append("Error: readByteArray(").append(name).append(") failed!").toString();
        }
    }

    static {
        // Runs once when the class initializes, so the table is filled before any sin or cos call.
        sinTable = new byte[90];
        readResourceBytes(sinTable, "sin");
    }

    public static final int sin(int degrees) {
        while (degrees < 0) degrees += 360;
        while (degrees >= 360) degrees -= 360;
        // Only one quadrant is stored. The second quadrant mirrors the index (90 reads entry 89,
        // 179 reads entry 0), and the lower half negates the first two quadrants' results. Each
        // result is 128 plus a signed byte, so its magnitude is between 0 and 255.
        if (degrees < 90) {
            return 128 + sinTable[degrees];
        } else if (degrees < 180) {
            return 128 + sinTable[179 - degrees];
        } else if (degrees < 270) {
            return -(128 + sinTable[degrees - 180]);
        } else {
            return -(128 + sinTable[359 - degrees]);
        }
    }

    public static final int cos(int degrees) {
        // Relies on sin normalizing the angle, so cos(0) reads sin(-90), which wraps to 270.
        return sin(degrees - 90);
    }

    // =========================================================================
    // Nibble/Bit packing
    // =========================================================================

    public static final int[] newNibbleArray(int count) {
        // Eight 4-bit values fit in each int, and the count is rounded up: 9 nibbles need (9 + 7)
        // >> 3 = 2 ints.
        return new int[((count + 8) - 1) >> 3];
    }

    public static final int getNibble(int[] arr, int index) {
        // Index 10 reads word 1 at shift (10 & 7) << 2 = 8. The unsigned shift plus the 15 mask
        // keeps the top nibble from sign-extending.
        return (arr[index >> 3] >>> ((index & 7) << 2)) & 15;
    }

    public static final void setNibble(int[] arr, int index, int value) {
        int shift = (index & 7) << 2;
        // Clears the 4-bit slot and ORs in the new value. A value outside 0..15 would spill into
        // neighbouring nibbles.
        arr[index >> 3] = arr[index >> 3] & (~(15 << shift)) | (value << shift);
    }

    public static final int[] newBitArray(int count) {
        // Thirty-two bits per int, rounded up: 33 bits need 2 ints.
        return new int[((count + 32) - 1) >> 5];
    }

    public static final int getBit(int[] arr, int index) {
        return (arr[index >> 5] >>> (index & 31)) & 1;
    }

    public static final void setBit(int[] arr, int index, int value) {
        int shift = index & 31;
        // The value must be 0 or 1. Any other value sets bits beyond the target position.
        arr[index >> 5] = (arr[index >> 5] & ~(1 << shift)) | (value << shift);
    }

    // =========================================================================
    // Music management
    // =========================================================================

    public static int currentMusic = 255;
    /**
     * currentMusic starts at 255, which differs from every track id updateMusic compares against,
     * so the first call for a state with a track always starts playback.
     */
    public static boolean soundEnabled = false;

    /**
     * Music is restarted only when currentMusic differs from the wanted track. Modes 1 and 7 always
     * restart their track. For modes 2 and 6, nothing changes while TileMap.cutsceneActive is set, and
     * levels not listed keep the current music.
     */
    public static final void updateMusic() {
        switch (GameFlow.screenState) {
            case 1:
                GMIDlet.stopSound();
                GMIDlet.playSound(0);
                break;
            case 2:
            case 6:
                if (!TileMap.cutsceneActive) {
                    switch (GameFlow.levelIndex) {
                        case 1: case 3: case 5: case 9: case 10:
                        case 12: case 13: case 16: case 20:
                            if (currentMusic != 4) {
                                GMIDlet.stopSound();
                                GMIDlet.playSound(4);
                            }
                            break;
                        case 2: case 4: case 6: case 7: case 8:
                        case 11: case 14: case 15: case 18: case 21:
                            if (currentMusic != 0) {
                                GMIDlet.stopSound();
                                GMIDlet.playSound(0);
                            }
                            break;
                    }
                }
                break;
            case 3:
                if (currentMusic != 3) {
                    GMIDlet.stopSound();
                    GMIDlet.playSound(3);
                }
                break;
            case 4:
                if (currentMusic != 5) {
                    GMIDlet.stopSound();
                    GMIDlet.playSound(5);
                }
                break;
            case 5:
                break;
            case 7:
                GMIDlet.stopSound();
                GMIDlet.playSound(2);
                break;
        }
    }

    // =========================================================================
    // Text Buffer - draws text from numbers and chars directly to canvas
    // =========================================================================

    private static byte[] byteBuffer = new byte[256];
    /**
     * Fixed 256-entry buffers: more than 256 appended characters throws
     * ArrayIndexOutOfBoundsException. resetText must run before building a new string, or the text
     * is appended to the previous one.
     */
    private static char[] charBuffer = new char[256];

    private static int charCount = 0;

    public static final void resetText() {
        charCount = 0;
    }

    public static final void appendChar(char c) {
        charBuffer[charCount] = c;
        charCount++;
    }

    public static final void appendInt(int value) {
        appendNumber(value, 1);
    }

    public static final void appendNumber(int value, int minDigit) {
        int pos = charCount;
        boolean negative = false;
        if (value < 0) {
            negative = true;
            charBuffer[pos] = '-';
            value = -value;
            pos++;
        }
        int divisor = 1000000;
        // The divisor shrinks until it is no greater than the value or reaches minDigit, so
        // minDigit sets the smallest place value that is always printed. For appendNumber(5, 100)
        // the loop stops at 100 and prints "005". For 0 with minDigit 1 it stops at 1 and prints
        // "0". The starting divisor covers values up to seven digits.
        while (divisor > value && divisor > minDigit) {
            divisor /= 10;
        }
        while (divisor > 0) {
            // 48 is the code of '0', so each quotient from 0 to 9 becomes its digit character.
            charBuffer[pos] = (char) (48 + value / divisor);
            value %= divisor;
            divisor /= 10;
            pos++;
        }
        charCount = pos;
    }

    // --- Text drawing modes ---

    public static final void drawText(int x, int y, int font, int style, int align, Graphics g) {
        // With either flag set, the string is drawn with the platform font (GameFlow.hudFont).
        // Otherwise it is drawn from the bitmap glyph tables.
        if (GameAssets.loadingDisabled || GameAssets.cacheEnabled) {
            // MIDP path: draw chars directly to canvas
            if (style == 8) {
                // Style 8 selects black text; every other style draws white (16777215 is
                // 0xFFFFFF).
                g.setColor(0);
            } else {
                g.setColor(16777215);
            }
            int anchor = 0;
            switch (align) {
                // Alignment 0, 1 and 2 map to TOP|LEFT (20), TOP|HCENTER (17) and TOP|RIGHT (24).
                // Any other value leaves the anchor at 0.
                case 0: anchor = 20; break;
                case 1: anchor = 17; break;
                case 2: anchor = 24; break;
            }
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setFont(GameFlow.hudFont);
            g.drawChars(charBuffer, 0, charCount, x, y - 5, anchor);
        } else {
            // Sprite font path: byte buffer + bitmap font
            byte[] bytes = byteBuffer;
            for (int i = charCount - 1; i >= 0; i--) {
                // The cast keeps only the low 8 bits of each char, because the glyph tables are
                // keyed by byte.
                bytes[i] = (byte) charBuffer[i];
            }
            // Alignment is done by moving x rather than by anchors. Centre subtracts half the
            // measured width (a 40-pixel string drawn at 100 starts at 80), and right subtracts
            // the whole width.
            if (align != 0) {
                int width = measureText(bytes, 0, charCount, font);
                if (align == 1) {
                    x -= width >> 1;
                } else if (align == 2) {
                    x -= width;
                }
            }
            drawGlyphs(bytes, 0, charCount, x, y, font, style, g);
        }
    }

    public static final void drawLabel(String text, int x, int y, int font, int style, Graphics g) {
        int fontId = 0;
        // Style 9 selects bitmap font 1 and every other style font 0. The text is always drawn
        // with anchor 20 (TOP|LEFT), and g is used only to reset the clip.
        if (style == 9) {
            fontId = 1;
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        BitmapFont.drawString(fontId, text, x, y, 20);
    }

    public static final void drawTextAt(int number, int x, int y, int font, int style, int align, Graphics g) {
        // Resetting first discards any pending text in the shared buffer, so only the number is
        // drawn.
        resetText();
        appendInt(number);
        drawText(x, y, font, style, align, g);
    }

    public static final void drawPercentText(int value, int x, int y, int font, int style, int align, Graphics g) {
        resetText();
        appendInt(value);
        // For 75 the buffer holds "75%".
        appendChar('%');
        drawText(x, y, font, style, align, g);
    }

    public static final void drawSlotIcon(int id, int x, int y, int width, int style, int align, Graphics g) {
        // A non-negative id indexes GameAssets.texts. Negative ids select language images, and
        // nothing is drawn when langImages is null.
        if (id >= 0) {
            // Text slot ID
            int anchor = 0;
            switch (align) {
                case 0: anchor = 20; break;
                case 1: anchor = 17; break;
                case 2: anchor = 24; break;
            }
            int fontId = 0;
            if (style == 9) {
                fontId = 1;
            }
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            BitmapFont.drawString(fontId, GameAssets.texts[id], x, y, anchor);
        } else if (GameAssets.langImages != null) {
            // Image slot ID
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // A negative id selects a language image: -1 maps to index 0, -2 to index 1.
            // Anchor 3 is HCENTER|VCENTER.
            g.drawImage(GameAssets.langImages[-id - 1], x, y + 1, 3);
        }
    }

    // --- Internal text rendering functions ---

    private static final int measureText(byte[] text, int start, int end, int font) {
        // Returns only the width of the text after the last '*' (42), because that character
        // resets the total. drawGlyphs treats it as a line break.
        int cursor = start;
        int endPos = end;
        int totalWidth = 0;
        if (text == null) return 0;

        byte[] glyphWidths = GameAssets.fontGlyphX[font];
        byte[] glyphChars = GameAssets.fontGlyphChars[font];
        int glyphCount = GameAssets.fontGlyphCounts[font];
        int extraSpace = GameAssets.fontStyles[font];

        while (cursor < endPos) {
            byte c = text[cursor];
            cursor++;
            // A space (32) adds a fixed 4 pixels without a glyph lookup.
            if (c == 32) {
                totalWidth += 4;
            } else if (c == 42) {
                totalWidth = 0;
            } else {
                // The glyph search runs backwards through glyphChars. A character not found leaves
                // idx at 0, so unknown characters take the width of glyph 0.
                int idx = glyphCount;
                while (idx != 0) {
                    idx--;
                    if (c == glyphChars[idx]) {
                        break;
                    }
                }
                // Each glyph adds its width from fontGlyphX plus the font's extra spacing from
                // fontStyles.
                totalWidth += glyphWidths[idx] + extraSpace;
            }
        }
        return totalWidth;
    }

    private static final void drawGlyphs(byte[] text, int start, int end, int x, int y, int font, int style, Graphics g) {
        // Text whose top lies above the screen or below its bottom is skipped as a whole, before
        // any glyph is drawn.
        if (y < 0 || y > MainCanvas.screenHeight) return;

        int cursor = start;
        int endPos = end;
        int posX = x;
        int posY = y;
        if (text == null) return;

        short[] glyphSrcX = GameAssets.fontGlyphCodes[font];
        byte[] glyphWidths = GameAssets.fontGlyphX[font];
        byte[] glyphHeights = GameAssets.fontGlyphY[font];
        byte[] glyphOffsetsY = GameAssets.fontGlyphWidths[font];
        byte[] glyphChars = GameAssets.fontGlyphChars[font];
        int glyphCount = GameAssets.fontGlyphCounts[font];
        int extraSpace = GameAssets.fontStyles[font];

        while (cursor < endPos) {
            byte c = text[cursor];
            cursor++;
            if (c == 32) {
                posX += 4;
            } else if (c == 42) {
                // The '*' character returns to the starting x and moves down 10 pixels, giving
                // multi-line text.
                posX = x;
                posY += 10;
            } else {
                // The reverse search mirrors measureText: unmatched characters fall back to glyph
                // 0.
                int idx = glyphCount;
                while (idx != 0) {
                    idx--;
                    if (c == glyphChars[idx]) {
                        break;
                    }
                }
                // Each glyph gets its own vertical offset from the per-glyph offset array.
                int glyphY = posY + glyphOffsetsY[idx];
                // Styles 8 and 9 hand each character to BitmapFont through the shared one-char
                // buffer. The pen then advances by BitmapFont.charWidth, measured in font 0.
                if (style == 8 || style == 9) {
                    singleChar[0] = (char) c;
                    int fontId = 0;
                    if (style == 9) {
                        fontId = 1;
                    }
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    BitmapFont.drawChars(fontId, singleChar, 0, 1, posX, glyphY, 0);
                    posX += BitmapFont.charWidth(0, singleChar[0]);
                } else {
                    // Clips to one glyph cell and positions the sheet image
                    // GameAssets.images[style] so that source column glyphSrcX lands at posX. Only
                    // that glyph's rectangle shows.
                    g.setClip(posX, glyphY, glyphWidths[idx], glyphHeights[idx]);
                    g.drawImage(GameAssets.images[style], posX - glyphSrcX[idx], glyphY, 0);
                    posX += glyphWidths[idx] + extraSpace;
                }
            }
        }
    }

    /**
     * Reused for every styled glyph, so no char array is allocated per character.
     */
    private static char[] singleChar = new char[1];

    // =========================================================================
    // Drawing utility functions
    // =========================================================================

    public static final void drawOutlinedLine(Graphics g, int x1, int y1, int x2, int y2) {
        // Passing -1 for both colours keeps whatever colour g already has.
        drawOutlinedLineColored(g, x1, y1, x2, y2, -1, -1);
    }

    public static final void drawOutlinedLineColored(Graphics g, int x1, int y1, int x2, int y2,
                                                      int outlineColor, int lineColor) {
        if (outlineColor != -1) {
            g.setColor(outlineColor);
        }
        // The four one-pixel-shifted copies form the outline, and the centre line is drawn last so
        // it stays on top.
        g.drawLine(x1 + 1, y1, x2 + 1, y2);
        g.drawLine(x1 - 1, y1, x2 - 1, y2);
        g.drawLine(x1, y1 + 1, x2, y2 + 1);
        g.drawLine(x1, y1 - 1, x2, y2 - 1);
        if (lineColor != -1) {
            g.setColor(lineColor);
        }
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Scratch array reused by drawCompass: the Q8 offsets are written in, then overwritten in
     * place with screen coordinates.
     */
    private static final int[] compassPoints = new int[30];

    public static final void drawCompass(Graphics g, int cx, int cy, int angle) {
        int rot = -angle;
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int[] pts = compassPoints;
        // Offsets are in 1/256-pixel units: -2048 is 8 pixels left of the centre and 8192 is 32
        // pixels down.
        pts[0] = -2048;  pts[1] = 0;
        pts[2] = 2048;   pts[3] = 0;
        pts[4] = -1024;  pts[5] = 8192;
        pts[6] = 1024;   pts[7] = 8192;
        pts[8] = 0;      pts[9] = 7680;
        pts[10] = 0;     pts[11] = 6656;
        pts[12] = -512;  pts[13] = 8192;
        pts[14] = -1024; pts[15] = 0;

        int cosR = cos(rot);
        int sinR = sin(rot);

        for (int i = 14; i >= 0; i -= 2) {
            int dx = pts[i];
            int dy = pts[i + 1];
            // sin and cos return magnitudes up to 255, so each product carries about 16 fractional
            // bits, and the >> 16 on the next lines returns it to pixels. For 8192 with a full
            // cosine, 8192 * 255 >> 16 is 31.
            int rx = dx * cosR - dy * sinR;
            int ry = dx * sinR + dy * cosR;
            // Arithmetic shift rounds negative values down. Adding 1 for negative products pulls
            // them one step toward zero, so rotated points sit more evenly around the centre.
            int px = (rx >> 16) + cx + (rx < 0 ? 1 : 0);
            int py = (ry >> 16) + cy + (ry < 0 ? 1 : 0);
            pts[i] = px;
            pts[i + 1] = py;
        }

        g.setColor(2236962);
        // fillArc angles are in degrees, counter-clockwise from three o'clock. Adding 90 to the
        // rotation, then taking 5 off, centres each wedge on the needle direction.
        g.fillArc(cx - 32, cy - 32, 64, 64, (rot - 5) + 90, 10);
        g.fillArc(pts[6] - 32, pts[7] - 32, 64, 64, (rot - 5) + 90 + 180, 25);
        g.fillArc(pts[4] - 32, pts[5] - 32, 64, 64, (rot - 5) + 90 + 180 - 15, 25);
        g.fillArc(pts[8] - 4, pts[9] - 4, 8, 8, 0, 360);
        g.fillArc(pts[10] - 4, pts[11] - 4, 8, 8, 0, 360);
        drawOutlinedLineColored(g, pts[12], pts[13], pts[14], pts[15], 4473667, 9210763);

        // The final clip copies a 26x18 region at (142, 16) of image 39 centred over the compass.
        g.setClip(cx - 13, cy - 11, 26, 18);
        g.drawImage(GameAssets.images[39], cx - 13 - 142, cy - 11 - 16, 0);
    }

    // =========================================================================
    // Achievement checks
    // =========================================================================

    public static boolean tier2Reached = false;
    /**
     * Latched achievement flags: recomputeStats only ever sets them, and only serializeState
     * clears them, when cheats are on.
     */
    public static boolean tier1Reached = false;

    public static boolean levelDone = false;
    public static boolean needsRefresh = false;
    public static int nextFreeSlot = 1;
    public static int lastLevel = 1;

    /**
     * Per-level records indexed by levelIndex - 1 for 21 levels. In the first three arrays, 0
     * marks a level with no result yet.
     */
    public static int[] bestScores = new int[21];
    public static int[] bestPercents = new int[21];
    public static int[] maxCombos = new int[21];
    public static boolean[] starred = new boolean[21];
    public static boolean[] hidden = new boolean[21];
    public static boolean[] completed = new boolean[21];
    public static boolean[] bonus = new boolean[21];

    public static int totalScore = 0;
    /**
     * Six stage times and three slot records, also indexed by levelIndex - 1 in their game modes.
     */
    public static int[] stageScores = new int[6];
    public static int[] slotUses = new int[3];
    public static int[] slotBest = new int[3];

    public static int totalMaxCombo = 0;
    public static int highScore = 0;

    public static final boolean canUnlock(int tier) {
        // A latched flag answers without recomputing. Every return path gives false while
        // cheatsEnabled is set.
        if (tier1Reached && tier == 0) return MainCanvas.cheatsEnabled ? false : true;
        if (tier2Reached && tier == 1) return MainCanvas.cheatsEnabled ? false : true;
        recomputeStats();
        int score = progress;
        // Tier 0 needs 50 percent overall progress and tier 1 needs 75. Other tier values always
        // return false.
        if (tier == 0 && score >= 50) return MainCanvas.cheatsEnabled ? false : true;
        if (tier == 1 && score >= 75) return MainCanvas.cheatsEnabled ? false : true;
        return false;
    }

    public static int stageTotal = 0;
    public static int stageSum = 0;
    public static int progress = 0;

    public static final void recomputeStats() {
        totalMaxCombo = 0;
        progress = 0;
        // Levels whose GameFlow type is 4 are left out of progress. The remaining best percentages
        // are summed and divided by 14, so fourteen levels at 100 give 100. A sum of 700 gives 50,
        // which reaches tier 0.
        for (int i = 0; i < 21; i++) {
            totalMaxCombo += maxCombos[i];
            if (GameFlow.getLevelType(i + 1) != 4) {
                progress += bestPercents[i];
            }
        }
        if (progress > 0) {
            progress /= 14;
        }
        // The cap keeps progress at 100 even if more than 1400 percent points have been collected.
        if (progress > 100) {
            progress = 100;
        }
        stageTotal = 0;
        boolean missingStage = false;
        for (int i = 0; i < 6; i++) {
            if (stageScores[i] == 0) {
                missingStage = true;
            }
            stageTotal += stageScores[i];
        }
        // The stage total counts only once every one of the six stages has a time. Any zero entry
        // reports 0.
        if (missingStage) {
            stageTotal = 0;
        }
        stageSum = 0;
        for (int i = 0; i < 3; i++) {
            stageSum += slotBest[i];
        }
        if (!MainCanvas.cheatsEnabled) {
            // Tier flags only latch on here, never off, and cheated sessions never set them.
            if (progress >= 50) tier1Reached = true;
            if (progress >= 75) tier2Reached = true;
        }
    }

    public static Entity activeSprite = null;
    public static int spawnPhase = 0;

    public static final void recordResult() {
        switch (GameFlow.gameMode) {
            case 0: {
                // Lower times are better, and 0 means no time yet, so the first finish always
                // records.
                if (bestScores[GameFlow.levelIndex - 1] > StageResult.elapsedTime
                    || bestScores[GameFlow.levelIndex - 1] == 0) {
                    bestScores[GameFlow.levelIndex - 1] = StageResult.elapsedTime;
                }
                // A level with no items counts as 100 percent. Otherwise 7 of 10 items gives 70.
                int percent = StageResult.totalItems > 0
                    ? 100 * StageResult.collectedItems / StageResult.totalItems
                    : 100;
                if (bestPercents[GameFlow.levelIndex - 1] < percent) {
                    bestPercents[GameFlow.levelIndex - 1] = percent;
                }
                if (maxCombos[GameFlow.levelIndex - 1] < StageResult.moves) {
                    maxCombos[GameFlow.levelIndex - 1] = StageResult.moves;
                }
                boolean firstEmptyFound = false;
                // nextFreeSlot becomes the 1-based number of the first level with no score,
                // percent or combo. When all 21 have data it stays at 21.
                for (int i = 0; i < 21; i++) {
                    if (bestScores[i] == 0 && bestPercents[i] == 0 && maxCombos[i] == 0) {
                        firstEmptyFound = true;
                        nextFreeSlot = i + 1;
                        break;
                    }
                }
                if (!firstEmptyFound || nextFreeSlot > 21) {
                    nextFreeSlot = 21;
                }
                levelDone = true;
                break;
            }
            case 2:
                if (stageScores[GameFlow.levelIndex - 1] > StageResult.elapsedTime
                    || stageScores[GameFlow.levelIndex - 1] == 0) {
                    stageScores[GameFlow.levelIndex - 1] = StageResult.elapsedTime;
                }
                break;
            case 3:
                // Mode 3 adds each level's moves to a running total and raises highScore whenever
                // that total passes it.
                totalScore += StageResult.moves;
                lastLevel = GameFlow.levelIndex;
                if (totalScore > highScore) highScore = totalScore;
                needsRefresh = true;
                break;
            case 4:
                slotUses[GameFlow.levelIndex - 1] = 0;
                if (slotBest[GameFlow.levelIndex - 1] < HudOverlay.targetValue) {
                    slotBest[GameFlow.levelIndex - 1] = HudOverlay.targetValue;
                }
                break;
        }
        // Runs after every mode so progress, totals and tier flags reflect the new result.
        recomputeStats();
    }

    public static final String serializeState(boolean record) {
        if (record) recordResult();
        String levelData = "";
        String stageData = "";
        String slotData = "";
        // Fields are comma-separated in a fixed order, with booleans written as "true" or "false".
        // deserializeState reads them back in exactly this order.
        for (int i = 0; i < 21; i++) {
            levelData += bestScores[i] + "," + bestPercents[i] + "," + maxCombos[i] + ","
                + starred[i] + "," + hidden[i] + "," + completed[i] + "," + bonus[i] + ",";
        }
        for (int i = 0; i < 6; i++) {
            stageData += stageScores[i] + ",";
        }
        for (int i = 0; i < 3; i++) {
            slotData += slotUses[i] + "," + slotBest[i] + ",";
        }
        // With cheats on, the tier flags, levelDone and nextFreeSlot are cleared before writing,
        // so the saved string carries them cleared.
        if (MainCanvas.cheatsEnabled) {
            tier2Reached = false;
            levelDone = false;
            tier1Reached = false;
            nextFreeSlot = 1;
        }
        // The string holds 170 fields. The tier flags appear twice, and on loading the later pair
        // wins. The language is last with no trailing comma, because parseLastInt reads whatever
        // follows the final comma.
        return "" + nextFreeSlot + "," + lastLevel + "," + levelDone + ","
            + needsRefresh + "," + tier2Reached + "," + tier1Reached + ","
            + levelData + totalScore + "," + stageData + slotData
            + tier2Reached + "," + tier1Reached + "," + highScore + ","
            + GameAssets.currentLanguage;
    }

    /**
     * Shared parse cursor: each parseNext call starts just past the comma the previous call found.
     * parseFirstInt and loadString reset it.
     */
    private static int parseIndex = 0;

    public static final void deserializeState(String data) {
        // "F" is the value loadString returns when there is no saved record, so loading leaves the
        // defaults untouched.
        if (data.equals("F")) return;
        // Reads must stay in the same order as serializeState. A truncated or reordered string
        // throws StringIndexOutOfBoundsException or NumberFormatException partway through, leaving
        // some fields already overwritten.
        nextFreeSlot = parseFirstInt(data);
        lastLevel = parseNextInt(data);
        levelDone = parseNextBool(data);
        needsRefresh = parseNextBool(data);
        tier2Reached = parseNextBool(data);
        tier1Reached = parseNextBool(data);
        for (int i = 0; i < 21; i++) {
            bestScores[i] = parseNextInt(data);
            bestPercents[i] = parseNextInt(data);
            maxCombos[i] = parseNextInt(data);
            starred[i] = parseNextBool(data);
            hidden[i] = parseNextBool(data);
            completed[i] = parseNextBool(data);
            bonus[i] = parseNextBool(data);
        }
        totalScore = parseNextInt(data);
        for (int i = 0; i < 6; i++) {
            stageScores[i] = parseNextInt(data);
        }
        for (int i = 0; i < 3; i++) {
            slotUses[i] = parseNextInt(data);
            slotBest[i] = parseNextInt(data);
        }
        tier2Reached = parseNextBool(data);
        tier1Reached = parseNextBool(data);
        highScore = parseNextInt(data);
        // Read from after the last comma rather than through the cursor, so it does not depend on
        // the preceding field count.
        GameAssets.currentLanguage = (byte) parseLastInt(data);
        recomputeStats();
    }

    // =========================================================================
    // Panel / decoration drawing (from resource images)
    // =========================================================================

    public static final void drawLoadingBar(Graphics g) {
        // Each setClip and drawImage pair copies one region of image 4: the image is drawn at the
        // clip origin minus the source offset. The fill length scales percent onto 29 pixels, so
        // 50 percent gives 1450 / 100 = 14.
        int percent = GameFlow.loadProgress;
        int barLen = clamp(29 * percent / 100, 0, 29);

        int bx = MainCanvas.centerX - 16;
        int by = MainCanvas.centerY - 21;
        g.setClip(bx, by, 33, 43);
        // The sheet is loaded on demand, because this bar can be drawn before other assets are
        // ready.
        if (GameAssets.images[4] == null) GameAssets.getImage(4);
        g.drawImage(GameAssets.images[4], bx - 131, by - 0, 0);

        int ox = MainCanvas.centerX - 16 - 3;
        int oy = MainCanvas.centerY - 2 + 5;
        g.setClip(ox, oy, 3, 4);
        g.drawImage(GameAssets.images[4], ox - 31, oy - 36, 0);

        int fillLen = 29;
        int emptyLen = fillLen - barLen;

        int emptyStart = ox - 29;
        // The left bar spans barLen pixels ending at ox, so it grows leftward from the centre as
        // loading proceeds. Its cap is drawn just left of the filled part.
        g.setClip(emptyStart + emptyLen, oy, fillLen - emptyLen, 4);
        g.drawImage(GameAssets.images[4], emptyStart - 3, oy - 36, 0);

        int fillStart = emptyStart - 3 + emptyLen;
        g.setClip(fillStart, oy, 3, 4);
        g.drawImage(GameAssets.images[4], fillStart - 0, oy - 36, 0);

        int rx = MainCanvas.centerX + 16;
        g.setClip(rx, oy, 3, 4);
        g.drawImage(GameAssets.images[4], rx - 0, oy - 36, 0);

        int rightFillStart = rx + 3;
        // The right bar mirrors the left, growing rightward from rx + 3, with its cap following
        // the moving end.
        g.setClip(rightFillStart, oy, barLen, 4);
        g.drawImage(GameAssets.images[4], rightFillStart - 3, oy - 36, 0);

        int rightEmptyStart = rightFillStart + barLen;
        g.setClip(rightEmptyStart, oy, 3, 4);
        g.drawImage(GameAssets.images[4], rightEmptyStart - 31, oy - 36, 0);

        // The extra 12x14 piece appears only once the bar is full.
        if (barLen == fillLen) {
            int sx = MainCanvas.centerX - 6;
            int sy = MainCanvas.centerY - 7 + 5;
            g.setClip(sx, sy, 12, 14);
            g.drawImage(GameAssets.images[4], sx - 117, sy - 0, 0);
        }
    }

    public static final void drawPanel(int x, int y, int w, int h, Graphics g) {
        // Panels narrower than 8 or shorter than 12 pixels draw nothing.
        if (w < 8) return;
        if (h < 12) return;

        // Borders are 8 pixels at the sides, 12 at the top and 6 at the bottom. The inside is
        // filled with 0x220000 before the border pieces are drawn over it.
        int innerX = x + 8;
        int innerY = y + 12;
        int innerW = w - 8 - 8;
        int innerH = h - 12 - 6;

        g.setColor(2228224);
        g.setClip(innerX, innerY, innerW, innerH);
        g.fillRect(innerX, innerY, innerW, innerH);

        // Corners
        g.setClip(x, y, 8, 12);
        g.drawImage(GameAssets.images[4], x - 71, y - 0, 0);
        g.setClip(x + w - 8, y, 8, 12);
        g.drawImage(GameAssets.images[4], x + w - 8 - 109, y - 0, 0);
        g.setClip(x, y + h - 6, 8, 6);
        g.drawImage(GameAssets.images[4], x - 71, y + h - 6 - 17, 0);
        g.setClip(x + w - 8, y + h - 6, 8, 6);
        g.drawImage(GameAssets.images[4], x + w - 8 - 109, y + h - 6 - 17, 0);

        // Left side
        int sx = x;
        int sy = innerY;
        // Sides are tiled in 5-pixel pieces, and the remainder is drawn with a shorter clip. An
        // inner height of 23 gives four tiles plus a 3-pixel piece.
        int tileCount = innerH / 5;
        for (int i = 0; i < tileCount; i++) {
            g.setClip(sx, sy, 8, 5);
            g.drawImage(GameAssets.images[4], sx - 71, sy - 12, 0);
            sy += 5;
        }
        g.setClip(sx, sy, 8, innerH % 5);
        g.drawImage(GameAssets.images[4], sx - 71, sy - 12, 0);

        // Right side
        int rx = x + w - 8;
        int ry = innerY;
        tileCount = innerH / 5;
        for (int i = 0; i < tileCount; i++) {
            g.setClip(rx, ry, 8, 5);
            g.drawImage(GameAssets.images[4], rx - 109, ry - 12, 0);
            ry += 5;
        }
        g.setClip(rx, ry, 8, innerH % 5);
        g.drawImage(GameAssets.images[4], rx - 109, ry - 12, 0);

        // Top (horizontal)
        int hx = innerX;
        int hy = y;
        // The top strip tiles every 30 pixels and the bottom every 29, each finishing with a
        // partial clip. An inner width of 100 gives 3 top tiles plus 10 pixels, and 3 bottom tiles
        // plus 13.
        tileCount = innerW / 30;
        for (int i = 0; i < tileCount; i++) {
            g.setClip(hx, hy, 30, 12);
            g.drawImage(GameAssets.images[4], hx - 79, hy - 0, 0);
            hx += 30;
        }
        g.setClip(hx, hy, innerW % 30, 12);
        g.drawImage(GameAssets.images[4], hx - 79, hy - 0, 0);

        // Bottom (horizontal)
        int bx = innerX;
        int by = y + h - 6;
        tileCount = innerW / 29;
        for (int i = 0; i < tileCount; i++) {
            g.setClip(bx, by, 29, 6);
            g.drawImage(GameAssets.images[4], bx - 80, by - 17, 0);
            bx += 29;
        }
        g.setClip(bx, by, innerW % 29, 6);
        g.drawImage(GameAssets.images[4], bx - 80, by - 17, 0);
    }

    public static final void drawShadowLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.setColor(0);
        // Darker copies go up and left and a lighter colour down and right. The base line goes in
        // the middle.
        g.drawLine(x1 - 1, y1, x2 - 1, y2);
        g.drawLine(x1, y1 - 1, x2, y2 - 1);
        g.setColor(3811866);
        g.drawLine(x1 + 1, y1, x2 + 1, y2);
        g.drawLine(x1, y1 + 1, x2, y2 + 1);
        g.setColor(4729107);
        g.drawLine(x1, y1, x2, y2);
        g.setColor(9069866);
        // Stroke style 1 is DOTTED, so the brighter colour overlays a dotted highlight on the base
        // line. The style is then reset to SOLID (0) so later drawing is unaffected.
        g.setStrokeStyle(1);
        g.drawLine(x1, y1, x2, y2);
        g.setStrokeStyle(0);
    }

    public static final void drawBackground(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The strip is tiled every 16 pixels across the full width, 104 pixels above the vertical
        // centre, only when its image is loaded.
        if (GameAssets.images[61] != null) {
            int x = 0;
            int y = MainCanvas.centerY - 104;
            for (x = 0; x < MainCanvas.screenWidth; x += 16) {
                g.drawImage(GameAssets.images[61], x, y, 0);
            }
        }
        ParticleSystem.render(g);
        Entity.renderAll(g);
        // The two overlay images are drawn after particles and entities so they sit on top. They
        // are drawn only when both are loaded, using anchor 17 (TOP|HCENTER).
        if (GameAssets.images[2] != null && GameAssets.images[1] != null) {
            g.drawImage(GameAssets.images[1], MainCanvas.centerX, 34, 17);
            g.drawImage(GameAssets.images[2], MainCanvas.centerX, 3, 17);
        }
    }

    public static final void drawDashedLines(Graphics g, int x, int y, int w, int h, int spacing) {
        // Starting h pixels left of x lets lines whose top begins left of the rectangle still
        // cross into it. The clip trims everything outside.
        int startX = x - h;
        int endX = x + w;
        g.setClip(x, y, w, h);
        while (startX < endX) {
            g.drawLine(startX, y, startX + h, y + h);
            g.drawLine(endX - startX, y, endX - startX - h, y + h);
            startX += 1 + spacing;
        }
    }

    public static final void drawGradient(Graphics g, int x, int y, int w, int h,
                                           int colorStart, int colorEnd, int steps, boolean horizontal) {
        g.setClip(x, y, w, h);
        g.setColor(colorStart);
        // Setting each colour on g and reading its components back splits the packed RGB values
        // into channels.
        int startR = g.getRedComponent();
        int startG = g.getGreenComponent();
        int startB = g.getBlueComponent();
        g.setColor(colorEnd);
        int endR = g.getRedComponent();
        int endG = g.getGreenComponent();
        int endB = g.getBlueComponent();

        // Per-band deltas use integer division, so the last band is start - d * (steps - 1) and
        // need not equal the end colour. Red from 255 to 0 over 4 steps gives 255, 192, 129, 66.
        // steps must be positive.
        int dR = (startR - endR) / steps;
        int dG = (startG - endG) / steps;
        int dB = (startB - endB) / steps;

        int curX = x;
        int curY = y;
        // Bands are w / steps wide (or h / steps tall), so the remainder of the division is left
        // unpainted at the far edge.
        int stepW = horizontal ? w / steps : w;
        int stepH = horizontal ? h : h / steps;

        for (int i = 0; i < steps; i++) {
            g.setColor(startR - dR * i, startG - dG * i, startB - dB * i);
            g.fillRect(curX, curY, stepW, stepH);
            if (horizontal) {
                curX += stepW;
            } else {
                curY += stepH;
            }
        }
    }

    public static final void renderPanelFlow(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        // Ticks since the screen began are subtracted from the screen height, so the text starts
        // just below the screen and rises one pixel per tick.
        int startY = MainCanvas.screenHeight - (GameFlow.frameCount - GameFlow.screenStartTick);
        int y = startY;
        int lineH = BitmapFont.getLineHeight(1);

        for (int i = 0; i < TextListBox.lines.length; i++) {
            // Only lines within one line height of the visible area are drawn. y still advances
            // for every line, so spacing stays fixed.
            if (y > -lineH && y < MainCanvas.screenHeight + lineH) {
                BitmapFont.drawString(1, TextListBox.lines[i], MainCanvas.centerX, y, 17);
            }
            y += lineH;
        }
        Entity.renderAll(g);
        GameFlow.renderSoftKeys(g, 8);
    }

    public static final void updatePanelFlow() {
        // Captured before the adjustments below, so the end and rewind checks use the offset from
        // the start of this call.
        int scrolled = GameFlow.frameCount - GameFlow.screenStartTick;
        // Lowering screenStartTick adds one pixel to the scroll offset on every call.
        GameFlow.screenStartTick--;
        // A new walker is spawned only once no entity is active, and the phase cycles through the
        // eight spawn cases.
        if (Entity.countActive() == 0) {
            spawnPanelSprite();
            spawnPhase = (spawnPhase + 1) % 8;
        }
        if (activeSprite != null) {
            // Positions are in 1/256-pixel units, so 512 moves the walker 2 pixels per call in the
            // direction held in subState.
            activeSprite.posX += 512 * activeSprite.subState;
        }
        Entity.updateAll();
        // Deactivate the sprite once it has moved past the far edge of the view
        if (activeSprite.subState == 1 && activeSprite.posX > Viewport.viewX + MainCanvas.fixedCenterX + 4096) {
            activeSprite.alive = false;
        } else if (activeSprite.subState == -1
                && activeSprite.posX < Viewport.viewX - MainCanvas.fixedCenterX - (GameAssets.spriteBoxWidth[activeSprite.type] << 8) - 4096) {
            activeSprite.alive = false;
        }
        // Scrolling past 1332 pixels, or pressing key bit 0x4000, moves the flow to screen state
        // 1.
        if (scrolled > 1332 || (MainCanvas.keyState & 0x4000) != 0) {
            GameFlow.nextScreenState = 1;
        }
        if ((MainCanvas.keyState & 0x200) != 0) {
            GameFlow.screenStartTick -= 7;
        }
        // The rewind is refused once the offset is below -7, so holding the key cannot push the
        // text further below its starting point.
        if ((MainCanvas.keyState & 8) != 0 && scrolled >= -7) {
            GameFlow.screenStartTick += 7;
        }
    }

    public static final void spawnPanelSprite() {
        switch (spawnPhase) {
            case 0:
                activeSprite = Entity.spawn(0, Viewport.viewX, Viewport.viewY);
                Entity.setAnimation(activeSprite, 1);
                break;
            case 1:
                activeSprite = Entity.spawn(35, Viewport.viewX, Viewport.viewY);
                Entity.setAnimation(activeSprite, 1);
                break;
            case 2:
                activeSprite = Entity.spawn(1, Viewport.viewX, Viewport.viewY);
                Entity.setAnimation(activeSprite, 1);
                break;
            case 3:
                activeSprite = Entity.spawn(2, Viewport.viewX, Viewport.viewY);
                Entity.setAnimation(activeSprite, 1);
                break;
            case 4:
                activeSprite = Entity.spawn(22, Viewport.viewX, Viewport.viewY);
                Entity.setAnimation(activeSprite, 2);
                break;
            case 5:
                activeSprite = Entity.spawn(16, Viewport.viewX, Viewport.viewY);
                Entity.setAnimation(activeSprite, 1);
                break;
            case 6:
                activeSprite = Entity.spawn(44, Viewport.viewX, Viewport.viewY);
                Entity.setAnimation(activeSprite, 2);
                break;
            case 7:
                activeSprite = Entity.spawn(23, Viewport.viewX, Viewport.viewY);
                Entity.setAnimation(activeSprite, 2);
                break;
        }
        // Even phases walk in from the right, odd phases from the left
        activeSprite.subState = spawnPhase % 2 == 0 ? -1 : 1;
        // Right-to-left walkers start at the right edge of the view. Left-to-right walkers start
        // their own width beyond the left edge, so they enter from off screen.
        activeSprite.posX += activeSprite.subState == -1
            ? MainCanvas.fixedCenterX
            : -MainCanvas.fixedCenterX - (GameAssets.spriteBoxWidth[activeSprite.type] << 8);
        // Places the sprite so its bottom sits 16 pixels (4096) above the vertical centre offset.
        activeSprite.posY += MainCanvas.fixedCenterY - (GameAssets.spriteBoxHeight[activeSprite.type] << 8) - 4096;
        activeSprite.flags |= 1;
    }

    public static final void drawImageClipped(Graphics g, Image img, int destX, int destY, int miniImgX, int miniImgY, int miniImgW, int miniImgH) {
        // Clips to the destination rectangle and offsets the whole image so the source region at
        // (miniImgX, miniImgY) lands there.
        g.setClip(destX, destY, miniImgW, miniImgH);
        g.drawImage(img, destX - miniImgX, destY - miniImgY, 0);
    }

    // =========================================================================
    // Save/Load state (RMS)
    // =========================================================================

    private static String storeName = "";

    /**
     * listRecordStores returns null when the suite owns no stores, which counts as no save.
     * storeName must be set through setStoreName before any save or load.
     */
    private static final boolean storeExists() {
        String[] stores = RecordStore.listRecordStores();
        if (stores == null) return false;
        for (int i = 0; i < stores.length; i++) {
            if (storeName.equals(stores[i])) return true;
        }
        return false;
    }

    public static final void setStoreName(String name) {
        storeName = name;
    }

    private static final byte[] readRecord() {
        RecordStore rs = null;
        byte[] data = null;
        try {
            // Opening with create set to true makes an empty store if none exists. Record 1 holds
            // the whole save string.
            rs = RecordStore.openRecordStore(storeName, true);
            data = rs.getRecord(1);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Returns "F" when the store is missing or the record cannot be read, which deserializeState
     * treats as no save. A successful read resets the shared parse cursor.
     */
    public static final String loadString() {
        if (storeExists()) {
            String result = null;
            try {
                byte[] data = readRecord();
                result = new String(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (result != null) {
                parseIndex = 0;
                return result;
            }
        }
        return "F";
    }

    public static final void saveString(String value) {
        byte[] data = value.getBytes();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            // The first save adds the record, which in a new store receives ID 1, the ID
            // readRecord and later saves use. Later saves overwrite it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // --- Save state parsing helpers ---

    public static final int parseFirstInt(String value) {
        // Starts the cursor at the first comma: for "3,1,true," this returns 3 and leaves
        // parseIndex at 1.
        parseIndex = value.indexOf(',');
        return Integer.parseInt(value.substring(0, parseIndex));
    }

    public static final int parseNextInt(String value) {
        int start = parseIndex + 1;
        parseIndex = value.indexOf(',', start);
        // Continuing the example, parseNextInt reads "1" from index 2 up to the comma at 3. A
        // missing comma makes indexOf return -1, and substring then throws.
        return Integer.parseInt(value.substring(start, parseIndex));
    }

    public static final boolean parseNextBool(String value) {
        int start = parseIndex + 1;
        parseIndex = value.indexOf(',', start);
        // Anything but the exact text "true" reads as false.
        if (value.substring(start, parseIndex).equals("true")) {
            return true;
        }
        return false;
    }

    public static final int parseLastInt(String value) {
        int start = value.lastIndexOf(',');
        return Integer.parseInt(value.substring(start + 1));
    }

    // =========================================================================
    // Thread yield
    // =========================================================================

    public static final void yieldThread() {
        // Lets other threads, such as the platform's event or paint threads, run before the caller
        // continues.
        Thread.yield();
    }
}
