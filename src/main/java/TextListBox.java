/*
 * Draws the black letterbox bars and a scrolling, paged list of text lines wrapped from game text.
 * loadLines wraps a text into lines and sets the page count, and drawLines draws the rows picked
 * by pageIndex and scrollOffset. scrollUp, scrollDown and pageForward move through pages or rows
 * and clear the key state so one press moves once. drawBars eases the bars toward their targets
 * set by other code, and isSettled reports when both have arrived.
 */
import javax.microedition.lcdui.Graphics;

public final class TextListBox {
   /**
    * Computed once at class initialisation from MainCanvas.screenHeight, so that height must
    * already be set; HudOverlay uses it to place slot 0 below the top bar.
    */
   public static final int barHeight = MainCanvas.screenHeight / 4 + 2;
   public static int topBarHeight = 0;
   public static int bottomBarY;
   public static int targetTopBarHeight;
   public static int targetBottomBarY;
   private static short[] itemFlags;
   private static byte[] itemKinds;
   /**
    * Upper bound for row scrolling; loadLines sets it only when the line count is above pageSize
    * and below Bootstrap.linesPerPage, and otherwise it keeps its old value.
    */
   private static int itemCount;
   public static int scrollOffset;
   /**
    * Follows scrollOffset * 10, because rows are 10 pixels apart; drawLines eases it toward that
    * value.
    */
   private static int scrollPixels;
   private static int visibleRows;
   private static int pageIndex;
   private static int pageCount;
   private static int pageSize;
   public static int textWidth;
   public static String[] lines;

   public static final boolean isSettled() {
      return topBarHeight == targetTopBarHeight && bottomBarY == targetBottomBarY;
   }

   public static final void drawBars(Graphics graphics) {
      // Both bars are eased on each call, so drawing once per frame animates them. The white edge
      // lines show only while the bars are partly closed, with the top bar between zero and
      // centerY and the bottom bar above the screen bottom.
      topBarHeight = GameUtil.approachSlow(topBarHeight, targetTopBarHeight);
      bottomBarY = GameUtil.approachSlow(bottomBarY, targetBottomBarY);
      graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      graphics.setColor(0);
      if (topBarHeight != 0) {
         graphics.fillRect(0, 0, MainCanvas.screenWidth, topBarHeight);
      }

      if (bottomBarY != MainCanvas.screenHeight) {
         graphics.fillRect(0, bottomBarY, MainCanvas.screenWidth, MainCanvas.screenHeight - bottomBarY);
      }

      if (topBarHeight < MainCanvas.centerY && topBarHeight != 0 && bottomBarY != MainCanvas.screenHeight) {
         graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
         graphics.setColor(16777215);
         graphics.fillRect(0, topBarHeight, MainCanvas.screenWidth, 1);
         graphics.fillRect(0, bottomBarY, MainCanvas.screenWidth, 1);
      }

   }

   public static final void drawDefaultList(Graphics graphics) {
      drawListBox(graphics, 2, 13, MainCanvas.screenWidth, pageSize, 9);
   }

   public static final boolean isAtEnd() {
      // With itemCount 5 and pageSize 3 this is true once scrollOffset reaches 2; with itemCount 0
      // it is always true.
      return scrollOffset >= itemCount - pageSize;
   }

   public static final void advancePage() {
      scrollOffset += pageSize;
      scrollPixels = scrollOffset * 10;
   }

   public static final void pageForward() {
      // Text with more than one page moves to the next page, except in screen state 16. Otherwise
      // the list jumps pageSize rows if rows remain. Each move copies keyState to lastKeyState and
      // clears it, so the same press is not acted on again.
      if (pageCount <= 1 || pageIndex >= pageCount || GameFlow.screenState == 16) {
         if (scrollOffset + visibleRows >= itemCount) {
            return;
         }

         scrollOffset += pageSize;
         scrollPixels = scrollOffset * 10;
         MainCanvas.lastKeyState = MainCanvas.keyState;
         MainCanvas.keyState = 0;
         MainCanvas.keyHoldCount = 0;
         return;
      }

      ++pageIndex;
      scrollPixels = scrollOffset * 10;
      MainCanvas.lastKeyState = MainCanvas.keyState;
      MainCanvas.keyState = 0;
      MainCanvas.keyHoldCount = 0;
   }

   public static final void drawListBox(Graphics graphics, int x, int y, int width, int rows, int style) {
      drawLines(graphics, x, y, width, rows, style, 0);
   }

   public static final void drawLines(Graphics graphics, int x, int y, int width, int rows, int style, int align) {
      if (lines != null) {
         visibleRows = rows;
         scrollPixels = GameUtil.approachFast(scrollPixels, scrollOffset * 10);
         int lineY = y;
         graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
         int anchor = 0;
         // The align codes map to standard MIDP anchors: 20 is TOP|LEFT, 17 is TOP|HCENTER and 24
         // is TOP|RIGHT.
         switch(align) {
         case 0:
            anchor = 20;
            break;
         case 1:
            anchor = 17;
            break;
         case 2:
            anchor = 24;
         }

         int font = 0;
         if (style == 9) {
            font = 1;
         }

         int firstLine = Bootstrap.linesPerPage * (pageIndex - 1) + scrollOffset;
         for(int line = firstLine; line < firstLine + rows; ++line) {
            if (line < lines.length) {
               BitmapFont.drawString(font, lines[line], x, lineY - 5, anchor);
               lineY += 10;
            }
         }

         // A single page that fits shows the soft-key hint only when more items lie below;
         // otherwise up and down arrows from images[3] mark earlier and later pages.
         if (pageCount <= 1 && rows <= pageSize) {
            if (scrollOffset + pageSize < itemCount) {
               GameFlow.renderSoftKeys(graphics, 1);
            }
         } else {
            if (pageIndex > 1) {
               graphics.setClip(MainCanvas.centerX - 6, y - 20, 12, 5);
               graphics.drawImage(GameAssets.images[3], MainCanvas.centerX - 6 - 0, y - 20 - 72, 0);
            }

            if (pageIndex < pageCount) {
               y += rows * 10;
               graphics.setClip(MainCanvas.centerX - 6, y, 12, 5);
               graphics.drawImage(GameAssets.images[3], MainCanvas.centerX - 6 - 12, y - 72, 0);
            }
         }

      }
   }

   public static final void loadTextById(int textId) {
      loadLines(textId, textWidth);
   }

   public static final void loadLines(int textId, int width) {
      // textId -16 wraps the demo message, and 65 wraps text 64 followed by the version string;
      // every other id indexes GameAssets.texts.
      if (textId == -16) {
         lines = GMIDlet.wrapText(GameFlow.demoMessage, width + 8, 0);
      } else if (textId != 65) {
         lines = GMIDlet.wrapText(GameAssets.texts[textId], width + 8, 0);
      } else {
         lines = GMIDlet.wrapText(GameAssets.texts[64] + " " + GMIDlet.version, width + 8, 0);
      }

      // Rounds up by pages: 9 lines with 4 per page give (9 - 1) / 4 + 1 = 3 pages.
      pageCount = (lines.length - 1) / Bootstrap.linesPerPage + 1;
      if (lines.length > pageSize && lines.length < Bootstrap.linesPerPage) {
         itemCount = lines.length;
      }

   }

   public static final void reset() {
      itemCount = 0;
      scrollOffset = 0;
      scrollPixels = 0;
      // pageIndex restarts at 1 because drawLines offsets by pageIndex - 1; pageCount is not reset
      // here.
      pageIndex = 1;
      lines = null;

      for(int i = 0; i < itemFlags.length; ++i) {
         itemFlags[i] = 0;
         itemKinds[i] = 0;
      }

   }

   public static final void scrollUp() {
      // Steps back a page on multi-page text outside state 16, and otherwise scrolls one row. Key
      // state is cleared even when nothing moved.
      if (pageCount > 1 && pageIndex > 1 && GameFlow.screenState != 16) {
         --pageIndex;
      } else if (scrollOffset > 0) {
         --scrollOffset;
      }

      MainCanvas.lastKeyState = MainCanvas.keyState;
      MainCanvas.keyState = 0;
      MainCanvas.keyHoldCount = 0;
   }

   public static final void scrollDown() {
      // Unlike scrollUp, key state is cleared only when a page or row actually moved.
      if (pageCount > 1 && pageIndex < pageCount && GameFlow.screenState != 16) {
         ++pageIndex;
         MainCanvas.lastKeyState = MainCanvas.keyState;
         MainCanvas.keyState = 0;
         MainCanvas.keyHoldCount = 0;
      } else if (scrollOffset + visibleRows < itemCount) {
         ++scrollOffset;
         MainCanvas.lastKeyState = MainCanvas.keyState;
         MainCanvas.keyState = 0;
         MainCanvas.keyHoldCount = 0;
      }
   }

   public static final void yieldFrame() {
      Thread.yield();
   }

   static {
      // The bottom bar starts at the screen bottom, so no bar shows at first. visibleRows keeps 4
      // until drawLines sets it, and the text is wrapped 12 pixels narrower than the screen.
      bottomBarY = MainCanvas.screenHeight;
      targetTopBarHeight = 0;
      targetBottomBarY = MainCanvas.screenHeight;
      itemFlags = new short[64];
      itemKinds = new byte[64];
      itemCount = 0;
      scrollOffset = 0;
      scrollPixels = 0;
      visibleRows = 4;
      pageIndex = 1;
      pageCount = 0;
      pageSize = 3;
      textWidth = MainCanvas.screenWidth - 12;
   }
}
