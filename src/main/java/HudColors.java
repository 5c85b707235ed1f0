/*
 * Keeps a scrolling tile-map background in an off-screen image that works as a ring buffer one
 * tile wider and taller than the view, and copies it to the screen. A static initializer loads
 * overlay-sprite tables from the "mg" resource. configure picks the tile strip, backdrop and
 * overlay images, the fill colours and which tile ids are see-through. setViewport sizes and fully
 * paints the buffer and must run first, since scrollBy does nothing until ready is set. scrollBy
 * then shifts the tile origin, rotates ringCol/ringRow and repaints through refreshColumn or
 * refreshRow only the columns and rows that entered the view, and paint blits the buffer so the
 * wrapped ring looks contiguous.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudColors {

	/**
	 * Buffer size in tiles; setViewport makes each one more than the view needs, so a partly
	 * scrolled tile at either edge is still covered.
	 */
	public static int cols = 0;

	public static int rows = 0;

	/**
	 * Pixel size of the buffer image: cols*16 by rows*16.
	 */
	public static int bufWidth = 0;

	public static int bufHeight = 0;

	public static int viewWidth = 0;

	public static int viewHeight = 0;

	private static Image overlayImage = null;

	private static Image buffer = null;

	public static Graphics bufferGraphics = null;

	/**
	 * Map tile shown at the view's top-left; ringCol/ringRow name the buffer slot that holds it,
	 * and later tiles follow in slot order, wrapping modulo cols and rows.
	 */
	public static int tileX = 0;

	public static int tileY = 0;

	public static int ringCol = 0;

	public static int ringRow = 0;

	public static boolean smoothEdges = false;

	/**
	 * One entry per buffer slot, indexed row + column*rows: 1 where that cell's tile is
	 * see-through, 0 where it is not.
	 */
	private static byte[] cellFlags = null;

	private static boolean[] dirtyCols = null;

	private static boolean[] dirtyRows = null;

	/**
	 * Per column slot counter, advanced modulo 128 by every refreshColumn.
	 */
	public static int[] colStamps = null;

	/**
	 * Fixed-point pixels with 8 fractional bits, added to each position passed to setViewport,
	 * scrollBy and paint.
	 */
	public static int scrollX = 0;

	public static int scrollY = 0;

	/**
	 * The backdrop-relative pixel row of map row r is (r - rowBase)*16 - rowOffset; 0 to 207 lies
	 * on the backdrop image, smaller values use topColor and larger ones bottomColor.
	 */
	public static int rowBase = 0;

	public static int rowOffset = 0;

	/** stage fully painted and ready */
	public static boolean ready = false;

	private static Image tileImage = null;

	private static Image backdropImage = null;

	/**
	 * Column-major tile ids: cell (x, y) is at y + x*mapHeight, so mapWidth*mapHeight must not
	 * exceed 32768.
	 */
	public static final byte[] mapData = new byte[32768];

	/** one bit per tile id; a set bit means the backdrop shows through that tile */
	private static final int[] seeThroughBits = GameUtil.newBitArray(256);

	public static int mapWidth = 0;

	public static int mapHeight = 0;

	public static int topColor = 0x317691;

	public static int bottomColor = 0xffff;

	public static int accentColor = 0;

	public static int waterImage = 0x35;

	/**
	 * One slice number for each group of 11 tile columns; 0 means that group has no overlay
	 * sprites.
	 */
	private static byte[] columnTable = new byte[256 / 8];

	/**
	 * Slice s owns sprites sliceOffsets[s] up to, but not including, sliceOffsets[s+1].
	 */
	private static byte[] sliceOffsets = new byte[16];

	/**
	 * Per sprite: frame index, then x and y offsets in tiles, counted from the start of its
	 * 11-column group.
	 */
	private static byte[] spriteIds = new byte[100];

	private static byte[] spriteDx = new byte[100];

	private static byte[] spriteDy = new byte[100];

	/**
	 * Per frame: its rectangle within the overlay image, as offset and size.
	 */
	private static byte[] frameOffsetX = new byte[8];

	private static byte[] frameOffsetY = new byte[8];

	private static byte[] frameWidths = new byte[8];

	private static byte[] frameHeights = new byte[8];

	/**
	 * Holds the cell values of one column or row, so cols and rows must stay at most 32.
	 */
	private static int[] rowScratch;

	static {

		for (int idx = 0; idx < columnTable.length; idx++) {
			columnTable[idx] = 0x0;
		}

		DataInputStream stream = null;
		try {
			// Layout of "mg": slice count and its offsets, then sprite count and three bytes per
			// sprite, then frame count and four bytes per frame. The fixed arrays allow at most 15
			// slices, 100 sprites and 8 frames.
			int sliceCount = (stream = GameUtil.openResource("mg")).readUnsignedByte();

			stream.readFully(sliceOffsets, 0, sliceCount);

			int spriteCount = stream.readUnsignedByte();
			for (int idx = 0; idx < spriteCount; idx++) {
				spriteIds[idx] = stream.readByte();
				spriteDx[idx] = stream.readByte();
				spriteDy[idx] = stream.readByte();
			}

			// Sentinel entry, so the last slice's range ends at the sprite count.
			sliceOffsets[sliceCount] = (byte) spriteCount;

			int frameCount = stream.readUnsignedByte();
			for (int idx = 0; idx < frameCount; idx++) {
				frameOffsetX[idx] = stream.readByte();
				frameOffsetY[idx] = stream.readByte();
				frameWidths[idx] = stream.readByte();
				frameHeights[idx] = stream.readByte();
			}
		} catch (IOException ex) {
			// On a read failure the tables keep whatever was read, and the rest stays zero.
			IOException copy = ex;

			ex.printStackTrace();
		} finally {
			// stream can still be null here; the NullPointerException is caught right away.
			try {
				stream.close();
			} catch (Exception ex) {
			}
		}

		rowScratch = new int[32];
	}

	/**
	 * Gives every column group the same slice; 0 turns overlay sprites off everywhere.
	 */
	public static final void fillColumns(final int value) {
		for (int idx = columnTable.length - 1; idx >= 0; idx--) {
			columnTable[idx] = (byte) value;
		}
	}

	/**
	 * Reads a count, then pairs of start group and slice; each pair fills from its start to the
	 * last group, so later pairs override earlier ones. Example: (0,1) then (10,2) leaves groups
	 * 0-9 at 1 and 10-31 at 2.
	 */
	public static final void readColumns(final DataInputStream stream)
			throws IOException {
		int count;
		for (int idx = count = stream.readUnsignedByte(); idx > 0; idx--) {
			int start = stream.readUnsignedByte();

			byte value = stream.readByte();
			for (int col = start; col < columnTable.length; col++) {
				columnTable[col] = value;
			}
		}
	}

	/**
	 * Packs 0-255 components as 0xRRGGBB; for example 49, 118, 145 gives 0x317691.
	 */
	private static final int packColor(final int r, final int g, final int b) {
		return (r * 256 + g) * 256 + b;
	}

	public static final void configure(final int tileSet,
			final int backdropSet) {

		// Zeroes the GameAssets reference counts of fifteen image slots before the getImage calls
		// below.
		GameAssets.imageRefCounts[23] = 0;
		GameAssets.imageRefCounts[25] = 0;
		GameAssets.imageRefCounts[26] = 0;
		GameAssets.imageRefCounts[24] = 0;
		GameAssets.imageRefCounts[48] = 0;
		GameAssets.imageRefCounts[49] = 0;
		GameAssets.imageRefCounts[59] = 0;
		GameAssets.imageRefCounts[60] = 0;
		GameAssets.imageRefCounts[47] = 0;
		GameAssets.imageRefCounts[29] = 0;
		GameAssets.imageRefCounts[30] = 0;
		GameAssets.imageRefCounts[31] = 0;
		GameAssets.imageRefCounts[32] = 0;
		GameAssets.imageRefCounts[33] = 0;
		GameAssets.imageRefCounts[20] = 0;

		// Starts with every id see-through; each case then overwrites only some 32-id words, so
		// ids in the words it leaves alone, including the out-of-map id 0xff, stay see-through.
		for (int idx = seeThroughBits.length - 1; idx >= 0; idx--) {
			seeThroughBits[idx] = ~0;
		}

		int overlay = 0;

		int tile;

		// The last digit of tileSet picks the see-through table; for the default digit the tens
		// digit also picks the tile strip. Example: 21 selects case 1, while 20 selects the
		// default with tile 0x24.
		switch (tileSet % 10) {
		default:
			tile = 0x17;
			switch (tileSet / 10) {
			default:
				break;

			case 1:
				tile = 0x23;
				break;

			case 2:
				tile = 0x24;
				break;

			case 3:
				tile = 0x25;
				break;

			}

			seeThroughBits[0] = 1946140672;
			seeThroughBits[1] = 1912500942;
			seeThroughBits[2] = 184533376;
			seeThroughBits[3] = -66981207;
			break;

		case 1:
			tile = 0x19;
			seeThroughBits[0] = 1572864;
			seeThroughBits[1] = 98425;
			seeThroughBits[2] = -516096;
			break;

		case 2:
			tile = 0x1a;
			seeThroughBits[0] = -536752640;
			seeThroughBits[1] = -8071;
			break;

		case 3:
			tile = 0x18;
			seeThroughBits[0] = -920384;
			break;

		}

		int backdrop;

		// Cases 5 and 6 leave overlay at 0, so overlayImage becomes null and drawSprites draws
		// nothing.
		switch (backdropSet % 10) {
		default:
			backdrop = 0x2f;
			topColor = packColor(49, 118, 145);
			bottomColor = packColor(61, 100, 92);
			accentColor = packColor(50, 82, 73);
			waterImage = 0x35;
			overlay = 0x30;
			break;

		case 2:
			backdrop = 0x1d;
			topColor = 4869001;
			bottomColor = packColor(37, 73, 110);
			accentColor = packColor(29, 65, 101);
			waterImage = 0x36;
			overlay = 0x31;
			break;

		case 3:
			backdrop = 0x1e;
			topColor = 6428439;
			bottomColor = packColor(12, 48, 65);
			accentColor = packColor(11, 38, 50);
			waterImage = 0x37;
			overlay = 0x3b;
			break;

		case 4:
			backdrop = 0x1f;
			topColor = packColor(48, 133, 184);
			bottomColor = packColor(50, 97, 138);
			accentColor = packColor(42, 85, 135);
			waterImage = 0x38;
			overlay = 0x30;
			break;

		case 5:
			backdrop = 0x20;
			topColor = 9255700;
			bottomColor = packColor(11, 16, 8);
			accentColor = packColor(21, 14, 44);
			waterImage = 0x39;
			break;

		case 6:
			backdrop = 0x21;
			topColor = packColor(140, 59, 21);
			bottomColor = packColor(45, 6, 2);
			accentColor = packColor(21, 14, 44);
			waterImage = 0x39;
			break;

		case 7:
			backdrop = 0x14;
			topColor = packColor(20, 12, 28);
			bottomColor = packColor(21, 14, 44);
			accentColor = packColor(21, 14, 44);
			waterImage = 0x39;
			overlay = 0x3c;
			break;

		}

		tileImage = GameAssets.getImage(tile);

		if (0 == overlay) {
			overlayImage = null;
		} else {
			overlayImage = GameAssets.getImage(overlay);
		}

		backdropImage = GameAssets.getImage(backdrop);
	}

	public static final void setViewport(final int x, final int y,
			final int width, final int height, final boolean smooth) {

		// x + scrollY-style sums are fixed point: shifting by 8 gives pixels, and dividing by 16
		// gives tiles. For example, 8192 becomes 32 pixels, which is tile 2.
		tileX = (x + scrollX >> 8) / 16;
		tileY = (y + scrollY >> 8) / 16;

		ringCol = 0;
		ringRow = 0;

		smoothEdges = smooth;

		viewWidth = width;
		viewHeight = height;

		// Example: width 176 gives 11 + 1 = 12 columns and a 192-pixel buffer.
		cols = (width + 15) / 16 + 1;
		rows = (height + 15) / 16 + 1;

		bufWidth = cols * 16;
		bufHeight = rows * 16;

		// Reallocates only when the size changes. Dropping the old image before System.gc lets its
		// memory be reclaimed before the new one is created.
		if (null == buffer
				|| bufWidth != buffer.getWidth()
				|| bufHeight != buffer.getHeight()) {
			cellFlags = new byte[cols * rows];

			dirtyCols = new boolean[cols];
			dirtyRows = new boolean[rows];
			colStamps = new int[cols];

			buffer = null;
			bufferGraphics = null;

			System.gc();
			buffer = Image.createImage(bufWidth, bufHeight);
			bufferGraphics = buffer.getGraphics();
		}

		for (int idx = cols - 1; idx >= 0; idx--) {
			// refreshColumn increments the stamp first, so (0xff + 1) & 0x7f starts every column
			// at 0.
			colStamps[idx] = 0xff;
			refreshColumn(idx + tileX, tileY, idx, 0);
		}

		// Each column was just painted at full height, so no row is pending.
		for (int idx = rows - 1; idx >= 0; idx--) {
			dirtyRows[idx] = false;
		}

		ready = true;
	}

	public static final void scrollBy(int dx, int dy) {
		if (!ready) {
			return;
		}

		int absX = dx + scrollX;
		int absY = dy + scrollY;

		// Sub-tile offset from the current origin; each loop below moves one tile until the offset
		// lies in 0 to 4095.
		int offX = absX - (tileX * 16 << 8);
		int offY = absY - (tileY * 16 << 8);

		while (offX < 0) {
			tileX -= 1;

			ringCol--;

			if (ringCol < 0) {
				ringCol = cols - 1;
			}

			// Moving left, the slot that becomes the first one must show the new left tile.
			dirtyCols[ringCol] = true;

			offX += 16 << 8;
		}
		while (offX >= 16 << 8) {
			tileX += 1;

			ringCol++;

			if (ringCol >= cols) {
				ringCol = 0;
				// Moving right, the slot that was first now holds the new rightmost tile; it is
				// the slot just before the new ringCol, wrapping to cols-1.
				dirtyCols[cols - 1] = true;
			} else {
				dirtyCols[ringCol - 1] = true;
			}

			offX -= 16 << 8;
		}

		for (int colIdx = 0, slot = ringCol; colIdx < cols; colIdx++, slot++) {
			if (slot >= cols) {
				slot -= cols;
			}

			int density = 0;

			// With smoothEdges, a column with more than two see-through cells is repainted on
			// every call, even when it is not dirty.
			if (smoothEdges) {
				for (int row = 0; row < rows; row++) {
					density += cellFlags[slot * rows + row];
				}
			}

			if (dirtyCols[slot] || density > 2) {
				refreshColumn(tileX + colIdx, tileY, slot, ringRow);
			}
		}

		while (offY < 0) {
			tileY -= 1;

			ringRow--;

			if (ringRow < 0) {
				ringRow = rows - 1;
			}

			dirtyRows[ringRow] = true;

			offY += 16 << 8;
		}
		while (offY >= 16 << 8) {
			tileY += 1;

			ringRow++;

			if (ringRow >= rows) {
				ringRow = 0;
				dirtyRows[rows - 1] = true;
			} else {
				dirtyRows[ringRow - 1] = true;
			}

			offY -= 16 << 8;
		}

		for (int rowIdx = 0, slot = ringRow; rowIdx < rows; rowIdx++, slot++) {
			if (slot >= rows) {
				slot -= rows;
			}

			if (dirtyRows[slot]) {
				// Rows are handled after columns, so repainted rows use the updated tileX and
				// ringCol.
				refreshRow(tileX, tileY + rowIdx, ringCol, slot);
			}
		}
	}

	public static final void paint(final Graphics graphics, int x, int y) {

		int absX = x + scrollX;
		int absY = y + scrollY;

		// Pixel offset inside the first tile; the *16/16 cancels out.
		int offX = (absX - (tileX * 16 << 8)) * 16 / 16 >> 8;
		int offY = (absY - (tileY * 16 << 8)) * 16 / 16 >> 8;

		int shiftX = ringCol * 16;
		int shiftY = ringRow * 16;

		graphics.setClip(0, 0, viewWidth, viewHeight);

		// The ring's logical origin sits at slot (ringCol, ringRow). Drawing four copies shifted
		// by the buffer size fills the parts that wrap. Example: ringCol 2 and offX 5 put copies
		// at x -37 and bufWidth-37.
		graphics.drawImage(buffer, 0 - shiftX - offX, 0 - shiftY - offY, 0);
		graphics.drawImage(buffer, 0 - shiftX - offX, bufHeight - shiftY - offY,
				0);
		graphics.drawImage(buffer, bufWidth - shiftX - offX, 0 - shiftY - offY,
				0);
		graphics.drawImage(buffer, bufWidth - shiftX - offX, bufHeight
				- shiftY - offY, 0);
	}

	private static final void paintRowBackdrop(final int scrollPos,
			final int row, final int startCol, final int rowIndex) {

		Graphics graphics = bufferGraphics;

		int baseY = (row - rowBase) * 16 - rowOffset;
		int yPos = rowIndex * 16;

		graphics.setClip(0, yPos, bufWidth, 16);

		while (true) {
			if (baseY < 0) {
				graphics.setColor(topColor);
				graphics.fillRect(0, yPos, bufWidth, 16);
				break;
			}

			if (baseY >= 208) {
				graphics.setColor(bottomColor);
				graphics.fillRect(0, yPos, bufWidth, 16);
				break;
			}

			for (int idx = cols - 1; idx >= 0; idx--) {
				graphics.drawImage(backdropImage, idx * 16, -baseY + yPos, 0);
			}
			break;
		}

		// Column group index from the map column; the group and the next one cover every sprite
		// that can reach this row.
		int firstCol = scrollPos / 0xb;
		int offY = -(row - rowBase) * 16 + rowOffset;
		int offX = -scrollPos * 16;

		// The first pair draws the part of the row from startCol to the buffer's right edge; the
		// second pair, shifted left by the buffer width, draws the part that wrapped to column 0.
		graphics.translate(startCol * 16, rowIndex * 16);

		drawSprites(graphics, firstCol, offX, offY, (bufWidth - startCol) * 16,
				16);
		drawSprites(graphics, firstCol + 1, offX, offY,
				(bufWidth - startCol) * 16, 16);

		graphics.translate(-startCol * 16, -rowIndex * 16);

		int wrapX = offX - (bufWidth - startCol * 16);

		graphics.translate(0, rowIndex * 16);

		drawSprites(graphics, firstCol, wrapX, offY, startCol * 16, 16);
		drawSprites(graphics, firstCol + 1, wrapX, offY, startCol * 16, 16);

		graphics.translate(0, -rowIndex * 16);
	}

	private static final void drawSprites(final Graphics graphics, int col,
			final int baseX, final int baseY, final int clipW, final int clipH) {

		if (null == overlayImage) {
			return;
		}

		// Clamps to the 32 groups, so maps wider than the table reuse the edge groups.
		if (col < 0) {
			col = 0;
		}

		if (col >= columnTable.length) {
			col = columnTable.length - 1;
		}

		byte slice;
		if (0 == (slice = columnTable[col])) {
			return;
		}

		int first = sliceOffsets[slice] & 0xFF;
		int last = sliceOffsets[slice + 1] & 0xFF;

		for (int spr = first; spr < last; spr++) {
			byte frame = spriteIds[spr];
			// Group col starts at map x col*11*16; baseX shifts that into row-local pixels.
			int sx = baseX + spriteDx[spr] * 16 + col * 0xb * 16;
			int sy = baseY + spriteDy[spr] * 16;

			byte w = frameWidths[frame];
			byte h = frameHeights[frame];

			int dxAbs;
			// Twice the distance between centres, compared with the summed sizes. A sprite is
			// drawn when either axis passes.
			if ((dxAbs = sx + sx + w - clipW) < 0) {
				dxAbs = -dxAbs;
			}

			int dyAbs;
			if ((dyAbs = sy + sy + h - clipH) < 0) {
				dyAbs = -dyAbs;
			}

			if (dxAbs <= w + clipW || dyAbs <= h + clipH) {
				// The clip is the frame rectangle intersected with the target area; shifting by
				// the frame offset places the frame's part of the overlay image at sx, sy.
				graphics.setClip(sx, sy, w, h);
				graphics.clipRect(0, 0, clipW, clipH);
				graphics.drawImage(overlayImage, sx - frameOffsetX[frame], sy
						- frameOffsetY[frame], 0);
			}
		}
	}

	private static final void paintColumnBackdrop(final int xScroll,
			final int row, final int column, final int startRow) {

		Graphics graphics = bufferGraphics;

		int count = 0;

		// Negated backdrop-relative y of the first row painted, so the backdrop image lands at
		// baseY + py.
		int baseY = -(row - rowBase) * 16 + rowOffset;

		int unusedZero = 0;

		int px = column * 16, py = startRow * 16;

		graphics.setClip(px, py, 16, bufHeight - py);

		graphics.setColor(topColor);

		// 2048-pixel fills reach far enough to cover everything above and below the 208-pixel
		// backdrop band within the clip.
		int topY = baseY - 2048 + py;
		int unusedOne = 0;

		graphics.fillRect(px, topY, 16, 2048);

		graphics.drawImage(backdropImage, px, baseY + py, 0);

		graphics.setColor(bottomColor);
		graphics.fillRect(px, baseY + 208 + py, 16, 2048);

		int bottomY = baseY - (bufHeight - startRow * 16);

		int px2 = column * 16;

		graphics.setClip(px2, 0, 16, py);
		graphics.setColor(topColor);
		graphics.fillRect(px2, bottomY - 2048, 16, 2048);

		graphics.drawImage(backdropImage, px2, bottomY, Graphics.TOP
				| Graphics.LEFT);

		graphics.setColor(bottomColor);
		graphics.fillRect(px2, bottomY + 208, 16, 2048);
	}

	private static final void refreshColumn(final int mapX, int mapY,
			final int ringCol, int ringStart) {

		// Ensures the stamp changes on each repaint, wrapping from 127 to 0.
		colStamps[ringCol] = colStamps[ringCol] + 1 & 0x7f;

		int[] columnValues = rowScratch;

		dirtyCols[ringCol] = false;

		int blocked = 0;

		int startY = mapY;
		int startSlot = ringStart;

		// Values are stored from index rows-1 downward while map rows go up; the paint loop walks
		// the same way, so index and slot stay paired.
		for (int idx = rows - 1; idx >= 0; idx--) {
			int cell = 0xff;

			// Cells outside the map read as 0xff, which is never drawn as a tile.
			if (mapX >= 0 && mapX < mapWidth && mapY >= 0 && mapY < mapHeight) {
				cell = mapData[mapY + mapX * mapHeight] & 0xFF;
			}

			// Tests bit (cell & 31) of word cell/32 in seeThroughBits.
			if ((seeThroughBits[cell >> 5] >>> (cell & 0x1f) & 1) == 0) {
				blocked++;
				cellFlags[ringStart + ringCol * rows] = 0;
			} else {
				cellFlags[ringStart + ringCol * rows] = 1;
			}

			columnValues[idx] = cell;

			mapY++;
			ringStart++;

			if (ringStart >= rows) {
				ringStart = 0;
			}
		}

		int y = startY;
		int slot = startSlot;

		// The backdrop is skipped only when every cell is opaque.
		if (blocked != rows) {
			paintColumnBackdrop(mapX, y, ringCol, slot);
		}

		bufferGraphics.setClip(ringCol * 16, 0, 16, bufHeight);

		for (int idx = rows - 1, value; idx >= 0; idx--) {
			// The tile strip holds id v at x = v*16, so drawing at (ringCol - v)*16 inside the
			// column clip shows just that tile. Example: v 3 in slot 5 draws at 32, which shows
			// strip pixels 48-63 at 80-95. Ids from 0xfc upward are left as backdrop.
			if ((value = columnValues[idx]) < 0xfc) {
				bufferGraphics.drawImage(tileImage, (ringCol - value) * 16,
						slot * 16, 0);
			}

			slot++;

			if (slot >= rows) {
				slot = 0;
			}
		}
	}

	private static final void refreshRow(int mapX, final int mapY,
			int ringCol, final int ringRow) {

		dirtyRows[ringRow] = false;

		int[] columnValues = rowScratch;

		int blocked = 0;

		int startX = mapX;
		int startSlot = ringCol;

		// Same scheme as refreshColumn, walking across one row slot from ringCol and wrapping at
		// cols.
		for (int idx = cols - 1; idx >= 0; idx--) {
			int cell = 0xff;

			if (mapX >= 0 && mapX < mapWidth && mapY >= 0 && mapY < mapHeight) {
				cell = mapData[mapY + mapX * mapHeight] & 0xFF;
			}

			if ((seeThroughBits[cell >> 5] >>> (cell & 0x1f) & 1) == 0) {
				blocked++;
				cellFlags[ringRow + ringCol * rows] = 0;
			} else {
				cellFlags[ringRow + ringCol * rows] = 1;
			}

			columnValues[idx] = cell;

			mapX++;
			ringCol++;

			if (ringCol >= cols) {
				ringCol = 0;
			}
		}

		int x = startX;
		int slot = startSlot;

		if (blocked != cols) {
			paintRowBackdrop(x, mapY, slot, ringRow);
		}

		for (int idx = cols - 1, value; idx >= 0; idx--) {
			if ((value = columnValues[idx]) < 0xfc) {
				// A per-cell clip, since the row's cells sit in different wrapped column slots.
				bufferGraphics.setClip(slot * 16, ringRow * 16, 16, 16);
				bufferGraphics.drawImage(tileImage, (slot - value) * 16, ringRow
						* 16, 0);
			}

			slot++;

			if (slot >= cols) {
				slot = 0;
			}
		}
	}

	/**
	 * Gives other runnable threads a turn; it touches no state of this class.
	 */
	public static final void yieldThread() {
		Thread.yield();
	}
}
