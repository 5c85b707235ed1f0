/*
 * Positions, animates and draws a heads-up display of twelve numbered slots, each with a current
 * position, a target position and a visibility flag. applyLayout picks targets and visibility from
 * GameFlow.screenState, and drawHud is then called per frame to ease every slot toward its target
 * and draw the visible ones through drawSlot. Slots show the two bars, the percentage, the kill
 * count, the counting score, the right-hand gauge, the wave panel, the weapon sprite and the timed
 * indicator banners. Displayed values lag behind the public level fields, and resetCounters zeroes
 * them so they ramp up again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudOverlay {
   /**
    * Current drawn position per slot, moved one approachFast step toward targetX/targetY on each
    * drawHud call; every array here holds the twelve slots that drawHud loops over.
    */
   private static int[] posX = new int[12];
   private static int[] posY = new int[12];
   private static int[] targetX = new int[12];
   private static int[] targetY = new int[12];
   /**
    * Written only by setSlot; a hidden slot still eases its position, so when shown again it
    * starts from wherever the easing left it.
    */
   private static boolean[] visible = new boolean[12];
   /**
    * Bar levels on a 0 to 256 scale, where 256 is a full bar; drawSlot clamps both into that range
    * and writes the clamped value back.
    */
   public static int leftBarLevel = 0;
   public static int rightBarLevel = 0;
   /**
    * Slot 1 prints this number when it is below 100 and a single '@' character otherwise, followed
    * by '%' in both cases.
    */
   public static int displayValue = 100;
   public static int targetValue = 100;
   /**
    * Slot 4 fills 44 * counterShown >> 8 pixels, so 256 gives the full 44-pixel gauge; this value
    * is not clamped.
    */
   public static int counterTarget = 0;
   public static int phase = 0;
   /**
    * Values actually on screen, eased or stepped toward the public fields each frame and zeroed by
    * resetCounters.
    */
   private static int leftBarShown = 0;
   private static int counterShown = 0;
   private static int rightBarShown = 0;
   private static int currentValue = 0;
   private static int enemyTotalShown = 0;
   private static int waveShown = 0;

   /**
    * Only records targets and visibility, and the movement then happens over later drawHud calls;
    * screen states other than 2, 4, 6 and 11 leave the previous layout unchanged, and slot 5 is
    * never set here.
    */
   public static final void applyLayout() {
      switch(GameFlow.screenState) {
      case 2:
         setSlot(0, true, -4, 0);
         // gameMode 4 hides the percentage and kill-count slots in this state.
         if (GameFlow.gameMode == 4) {
            setSlot(1, false, 0, 0);
            setSlot(2, false, 0, 0);
         } else {
            setSlot(1, true, 0, 21);
            setSlot(2, true, 35, 21);
         }

         setSlot(3, true, MainCanvas.screenWidth - 1, 1);
         // Slot 4 is parked at the right screen edge while hidden, so a later layout that shows it
         // slides it in from the right.
         setSlot(4, false, MainCanvas.screenWidth, 0);
         setSlot(6, true, 2, MainCanvas.screenHeight - 25);
         setSlot(7, false, 0, 0);
         setSlot(8, false, 0, 0);
         setSlot(9, false, 0, 0);
         setSlot(10, false, 0, 0);
         setSlot(11, true, 0, 0);
         break;
      case 4:
         setSlot(0, true, -4, 0);
         setSlot(1, false, 0, 21);
         setSlot(2, false, 35, 21);
         setSlot(3, true, MainCanvas.screenWidth - 1, 1);
         setSlot(4, false, MainCanvas.screenWidth, 0);
         setSlot(6, false, 2, MainCanvas.screenHeight - 25);
         setSlot(7, true, 10, MainCanvas.screenHeight - 8);
         setSlot(8, false, 0, 0);
         setSlot(9, false, 0, 0);
         setSlot(10, true, 0, 0);
         setSlot(11, false, 0, 0);
         break;
      case 6:
         // Slot 0 drops below the top letterbox bar, and slots 1 and 3 are sent 128 pixels off
         // screen so they slide away; slots 1 and 2 read targetY[0] and targetX[1] set on the
         // lines just above, so these calls must stay in this order.
         setSlot(0, true, -4, TextListBox.barHeight + 1);
         setSlot(1, false, -128, targetY[0] + 21);
         setSlot(2, false, targetX[1] + 35, targetY[0] + 21);
         setSlot(3, false, MainCanvas.screenWidth + 128, 1);
         setSlot(4, true, MainCanvas.screenWidth - 48, TextListBox.barHeight + 1);
         setSlot(6, false, 2, MainCanvas.screenHeight - 25);
         setSlot(7, false, 0, 0);
         setSlot(8, false, 0, 0);
         setSlot(10, false, 0, 0);
         setSlot(9, true, 0, 0);
         setSlot(11, false, 0, 0);
         break;
      case 11:
         // Case 11 falls through into the empty cases, so the only change for it is showing slot 8
         // when no cutscene is running.
         if (!TileMap.cutsceneActive) {
            setSlot(8, true, 0, 0);
         }
      case 3:
      case 5:
      case 7:
      case 8:
      case 9:
      case 10:
      default:
      }
   }

   /**
    * counterTarget is zeroed too, but the public bar levels, displayValue and targetValue are left
    * as they are.
    */
   public static final void resetCounters() {
      leftBarShown = 0;
      counterShown = 0;
      rightBarShown = 0;
      currentValue = 0;
      counterTarget = 0;
      enemyTotalShown = 0;
      waveShown = 0;
   }

   /**
    * Slots are drawn in index order, so higher slots paint over lower ones.
    */
   public static final void drawHud(Graphics graphics) {
      for(int slot = 0; slot < 12; ++slot) {
         posX[slot] = GameUtil.approachFast(posX[slot], targetX[slot]);
         posY[slot] = GameUtil.approachFast(posY[slot], targetY[slot]);
         if (visible[slot]) {
            drawSlot(slot, graphics);
         }
      }

   }

   private static final void setSlot(int slot, boolean shown, int x, int y) {
      targetX[slot] = x;
      targetY[slot] = y;
      visible[slot] = shown;
   }

   /**
    * Every sprite comes from the sheet in GameAssets.images[4]: a clip of the part's size is set
    * at the slot position and the sheet is drawn shifted by the part's sheet offset, so only that
    * part shows.
    */
   private static final void drawSlot(int slot, Graphics graphics) {
      int x = posX[slot];
      int y = posY[slot];
      int clipDx = 0;
      int clipDy = 0;
      Image sheet = GameAssets.images[4];
      switch(slot) {
      case 0:
         // Levels are clamped before easing so the shown bars never go past a full 256.
         HudOverlay.leftBarLevel = GameUtil.clamp(HudOverlay.leftBarLevel, 0, 256);
         rightBarLevel = GameUtil.clamp(rightBarLevel, 0, 256);
         leftBarShown = GameUtil.approachFast(leftBarShown, HudOverlay.leftBarLevel);
         rightBarShown = GameUtil.approachFast(rightBarShown, rightBarLevel);
         graphics.setClip(x, y, 71, 20);
         graphics.drawImage(sheet, x - 0, y - 0, 0);
         x += 4;
         y += 2;
         // Bar width scales from 63 pixels: leftBarShown 128 gives 63 * 128 >> 8 = 31 pixels, and
         // the sheet shifted up by 20 shows the filled strip.
         graphics.setClip(x, y, 63 * leftBarShown >> 8, 8);
         graphics.drawImage(sheet, x - 0, y - 20, 0);
         y += 9;
         // The lower bar is 44 pixels at full scale, so 256 gives 44 and 64 gives 11.
         graphics.setClip(x, y, 44 * rightBarShown >> 8, 4);
         graphics.drawImage(sheet, x - 0, y - 29, 0);
         if (rightBarLevel >= 256) {
            for(int i = 2; i >= 0; --i) {
               // Three marks loop across the bar while it is full. markX is an absolute screen x,
               // not offset from the slot, and cycles over -4 to 38 in steps of 3: at frameCount 0
               // and i = 2 it is (2 % 15) * 3 - 4 = 2.
               int markX = (GameFlow.frameCount + i) % 15 * 3 - 4;
               graphics.setClip(markX, y, 6, 4);
               graphics.drawImage(sheet, markX - 90, y - 38, 0);
            }
         }
         break;
      case 1:
         graphics.setClip(x, y, 11, 12);
         graphics.drawImage(sheet, x - 118, y - 26, 0);
         x += 12;
         GameUtil.resetText();
         if (displayValue < 100) {
            GameUtil.appendInt(displayValue);
         } else {
            GameUtil.appendChar('@');
         }

         GameUtil.appendChar('%');
         GameUtil.drawText(x, y, 3, 5, 0, graphics);
         break;
      case 2:
         graphics.setClip(x, y, 13, 12);
         graphics.drawImage(sheet, x - 118, y - 14, 0);
         x += 14;
         // The '/' is placed a fixed 5 pixels after the kill count whatever its digit count, with
         // platformCount after it.
         GameUtil.drawTextAt(ObjectFactory.killCount, x, y, 3, 5, 0, graphics);
         x += 5;
         ++y;
         GameUtil.resetText();
         GameUtil.appendChar('/');
         GameUtil.drawText(x, y, 3, 5, 0, graphics);
         x += 4;
         y += 2;
         GameUtil.drawTextAt(ObjectFactory.platformCount, x, y, 3, 5, 0, graphics);
         break;
      case 3:
         int step = 0;
         int diff;
         // Step size grows with the gap: a gap of 300 steps by 20 and a gap of 60 by 10. The clamp
         // to 0..targetValue stops overshoot, so target 12 from 0 goes 5, 10, then 15 clamped to
         // 12, and any drop in targetValue shows at once.
         if ((diff = targetValue - currentValue) >= 250) {
            step = 20;
         } else if (diff >= 100) {
            step = 15;
         } else if (diff >= 50) {
            step = 10;
         } else {
            step = 5;
         }

         if (targetValue > currentValue) {
            currentValue += step;
         }

         if (targetValue < currentValue) {
            currentValue -= step;
         }

         currentValue = GameUtil.clamp(currentValue, 0, targetValue);
         GameUtil.drawTextAt(currentValue, x, y, 2, 5, 2, graphics);
         break;
      case 4:
         counterShown = GameUtil.approachFast(counterShown, counterTarget);
         graphics.setClip(x, y, 48, 11);
         graphics.drawImage(sheet, x - 0, y - 0, 0);
         x += 4;
         y += 2;
         // The fill grows from the right end: counterShown 128 gives fill 22, and the clip starts
         // at x + 22.
         int fill = 44 * counterShown >> 8;
         graphics.setClip(x + 44 - fill, y, fill, 6);
         graphics.drawImage(sheet, x - 0, y - 20, 0);
         break;
      case 5:
      case 8:
      default:
         break;
      case 6:
         // The wave panel draws only in screen state 2 with levelMode 6. gameMode 0 shows
         // waveShown, stepping by 1 toward waveNumber, over the enemy total; gameMode 4 shows only
         // waveNumber.
         if (GameFlow.screenState == 2 && ObjectFactory.levelMode == 6) {
            graphics.setClip(x, y, 46, 23);
            graphics.drawImage(GameAssets.images[4], x - 71, y - 0, 0);
            switch(GameFlow.gameMode) {
            case 0:
               enemyTotalShown = ObjectFactory.waveEnemyTotal;
               waveShown = GameUtil.stepToward(waveShown, ObjectFactory.waveNumber, 1);
               GameUtil.resetText();
               GameUtil.appendChar('/');
               GameUtil.drawText(x + 20, y + 6, 4, 5, 0, graphics);
               GameUtil.drawTextAt(waveShown, x + 8, y + 6, 3, 5, 0, graphics);
               GameUtil.drawTextAt(enemyTotalShown, x + 25, y + 10, 3, 5, 0, graphics);
               break;
            case 4:
               GameUtil.drawTextAt(ObjectFactory.waveNumber, x + 8, y + 10, 3, 5, 0, graphics);
            }
         }
         break;
      case 7:
         // elapsedDistance looks like an 8.8 fixed-point value, so >> 8 turns it into whole pixels.
         int spriteY = y + (CannonBattle.elapsedDistance >> 8);
         Entity sprite = CannonBattle.groundSprite;
         int mode = CannonBattle.weaponMode;
         int count;
         // With a burst left, mode 3 draws one sprite with animation 4 and mode 2 draws three in a
         // triangle. Any other mode draws no sprite, but the count is still printed above.
         if ((count = CannonBattle.burstCount) > 0) {
            if (mode == 3) {
               Entity.setAnimation(sprite, 4);
               Entity.renderFrame(graphics, x, spriteY, sprite, MainCanvas.screenWidth, MainCanvas.screenHeight);
            } else if (mode == 2) {
               Entity.setAnimation(sprite, 0);
               Entity.renderFrame(graphics, x, spriteY - 4, sprite, MainCanvas.screenWidth, MainCanvas.screenHeight);
               Entity.renderFrame(graphics, x - 4, spriteY + 4, sprite, MainCanvas.screenWidth, MainCanvas.screenHeight);
               Entity.renderFrame(graphics, x + 4, spriteY + 4, sprite, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }

            GameUtil.drawTextAt(count, x + 3, spriteY - 5 - 1, 2, 5, 2, graphics);
            break;
         }

         // Without a burst, the plain sprite with animation 0 is drawn.
         Entity.setAnimation(sprite, 0);
         Entity.renderFrame(graphics, x, spriteY, sprite, MainCanvas.screenWidth, MainCanvas.screenHeight);
         break;
      case 9:
         // The indicator slots draw only within a set number of frames after screenStartTick, and
         // only in their matching mode. Nothing is drawn while prevScreenState is 5.
         if (GameFlow.frameCount - GameFlow.screenStartTick < 30 && GameFlow.screenState == 6 && GameFlow.prevScreenState != 5) {
            drawIndicator(graphics, 0);
         }
         break;
      case 10:
         if (GameFlow.frameCount - GameFlow.screenStartTick < 40 && GameFlow.screenState == 4 && GameFlow.prevScreenState != 5) {
            drawIndicator(graphics, 1);
         }
         break;
      case 11:
         // Same timing rule as slot 9 with a 40-frame window; levelMode 0 returns without a
         // banner, levelMode 6 uses kind 4, and any other mode uses kind 3.
         if (GameFlow.frameCount - GameFlow.screenStartTick < 40 && GameFlow.screenState == 2 && GameFlow.prevScreenState != 5) {
            if (ObjectFactory.levelMode == 0) {
               return;
            }

            if (ObjectFactory.levelMode == 6) {
               drawIndicator(graphics, 4);
            } else {
               drawIndicator(graphics, 3);
            }
         }
      }

   }

   // Draws the sliding banner lines and the icon for the given indicator kind.
   public static final void drawIndicator(Graphics graphics, int kind) {
      // Runs on frames counted from GameFlow.screenStartTick: for frames 0 to 7 two white lines
      // slide in by screenWidth / 8 per frame; for holdFrames more they drift one pixel per frame
      // over a dashed band; after that they slide out at the same step while short dashes flash.
      // Kind 0 uses a taller band and 12 hold frames, and other kinds use 16.
      int barPad = 0;
      int markPad = 0;
      byte holdFrames;
      int topY;
      int bottomY;
      if (kind == 0) {
         holdFrames = 12;
         topY = MainCanvas.centerY - 20;
         bottomY = MainCanvas.centerY + 15;
      } else {
         holdFrames = 16;
         topY = MainCanvas.centerY - 15;
         bottomY = MainCanvas.centerY + 10;
      }

      int step = MainCanvas.screenWidth / 8;
      // With screenWidth 128 the step is 16, so for kind 0 the line length is 128 + 32 + 12 = 172,
      // long enough to span the screen through the whole hold.
      int lineLength = 8 * step + 8 * step / 4 + holdFrames * 1;
      int elapsed = GameFlow.frameCount - GameFlow.screenStartTick;
      // During slide-in the top line comes from the right and the bottom line from the left. At
      // width 128, frame 7 gives topLineX = 128 - 112 = 16, and frame 8 gives -8, after which the
      // line drifts left.
      int topLineX = elapsed < 8 ? MainCanvas.screenWidth - elapsed * step : 0 - elapsed * 1;
      int bottomLineX = elapsed < 8 ? 0 + elapsed * step : MainCanvas.screenWidth + elapsed * 1;
      int topIconX = elapsed < 8 ? topLineX + MainCanvas.centerX : MainCanvas.centerX;
      int bottomIconX = elapsed < 8 ? bottomLineX - MainCanvas.centerX : MainCanvas.centerX;
      // Exit phase: every line and icon moves a further step per frame past the hold, the top ones
      // left and the bottom ones right.
      if (elapsed >= 8 + holdFrames) {
         topLineX -= (elapsed - 8 - holdFrames) * step;
         bottomLineX += (elapsed - 8 - holdFrames) * step;
         topIconX -= (elapsed - 8 - holdFrames) * step;
         bottomIconX += (elapsed - 8 - holdFrames) * step;
      }

      if (elapsed >= 8 && elapsed < 8 + holdFrames) {
         graphics.setColor(0);
         GameUtil.drawDashedLines(graphics, 0, topY, MainCanvas.screenWidth, bottomY - topY, 1);
      }

      if (elapsed < 8 + holdFrames) {
         graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
         graphics.setColor(16777215);
         graphics.drawLine(topLineX, topY, topLineX + lineLength, topY);
         graphics.drawLine(bottomLineX - lineLength, bottomY, bottomLineX, bottomY);
      }

      // Converts the screen to world coordinates for the particle spawn below, which takes
      // positions shifted left by 8 bits.
      int worldOffsetX = Viewport.viewX - MainCanvas.fixedCenterX;
      int worldOffsetY = Viewport.viewY - MainCanvas.fixedCenterY;
      if (elapsed >= 8 + holdFrames) {
         graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
         graphics.setColor(16777215);
         int dash;
         // dash is 9 on the first exit frame and counts down, so the dashes show for nine frames.
         // Each pass scales dash by (5 - n) / 2, and the new value sets both the next segment's
         // start and its length; the bottom dashes mirror the top ones.
         if ((dash = -(elapsed - (8 + holdFrames + 8 + 1))) > 0) {
            for(int n = 0; n < 5; ++n) {
               int segmentWidth = MainCanvas.screenWidth / 5;
               int dashX = segmentWidth * n + dash / 2;
               dash = dash * (5 - n) / 2;
               graphics.drawLine(dashX, topY, dashX + dash, topY);
               int mirrorX = MainCanvas.screenWidth - dashX;
               graphics.drawLine(mirrorX, bottomY, mirrorX - dash, bottomY);
            }
         }
      }

      // Each icon is drawn twice, first one pixel left and down with argument 8, then in place
      // with argument 9, so the second draw lands over the first.
      if (kind == 0) {
         GameUtil.drawSlotIcon(152, topIconX - 1, topY + 6 + 1, 1, 8, 1, graphics);
         GameUtil.drawSlotIcon(152, topIconX, topY + 6, 1, 9, 1, graphics);
      } else if (kind == 1) {
         GameUtil.drawSlotIcon(153, topIconX - 1, topY + 6 + 1, 1, 8, 1, graphics);
         GameUtil.drawSlotIcon(154, bottomIconX - 1, bottomY - 10 + 1, 1, 8, 1, graphics);
         GameUtil.drawSlotIcon(153, topIconX, topY + 6, 1, 9, 1, graphics);
         GameUtil.drawSlotIcon(154, bottomIconX, bottomY - 10, 1, 9, 1, graphics);
      } else if (kind == 2) {
         GameUtil.drawSlotIcon(150, topIconX - 1, topY + 6 + 1, 1, 8, 1, graphics);
         GameUtil.drawSlotIcon(151, bottomIconX - 1, bottomY - 10 + 1, 1, 8, 1, graphics);
         GameUtil.drawSlotIcon(150, topIconX, topY + 6, 1, 9, 1, graphics);
         GameUtil.drawSlotIcon(151, bottomIconX, bottomY - 10, 1, 9, 1, graphics);
      } else if (kind == 3) {
         GameUtil.drawSlotIcon(155, topIconX - 1, topY + 9 + 1, 1, 8, 1, graphics);
         GameUtil.drawSlotIcon(155, topIconX, topY + 9, 1, 9, 1, graphics);
      } else if (kind == 4) {
         GameUtil.drawSlotIcon(156, topIconX - 1, topY + 9 + 1, 1, 8, 1, graphics);
         GameUtil.drawSlotIcon(156, topIconX, topY + 9, 1, 9, 1, graphics);
      } else if (kind == 5) {
         GameUtil.drawSlotIcon(157, topIconX - 1, topY + 9 + 1, 1, 8, 1, graphics);
         GameUtil.drawSlotIcon(157, topIconX, topY + 9, 1, 9, 1, graphics);
      }

      if (kind == 0) {
         byte arrowSize = 10;
         // Image 18 is loaded on first use, because only kind 0 needs it.
         if (GameAssets.images[18] == null) {
            GameAssets.getImage(18);
         }

         int iconPad = 0;
         int leftArrowX = topIconX + arrowSize - 5;
         int arrowY = bottomY - arrowSize;
         graphics.setClip(leftArrowX, arrowY, 10, 9);
         graphics.drawImage(GameAssets.images[18], leftArrowX - 172, arrowY - 60, 0);
         graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
         graphics.setColor(0);
         // Each arrow gets a diagonal line drawn twice, in black one pixel to the side and then in
         // white.
         graphics.drawLine(leftArrowX + 1, arrowY, leftArrowX + 1 - arrowSize, arrowY - arrowSize);
         graphics.setColor(16777215);
         graphics.drawLine(leftArrowX, arrowY, leftArrowX - arrowSize, arrowY - arrowSize);
         int rightArrowX = bottomIconX - arrowSize - 5;
         graphics.setClip(rightArrowX, arrowY, 10, 9);
         graphics.drawImage(GameAssets.images[18], rightArrowX - 99, arrowY - 40, 0);
         graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
         graphics.setColor(0);
         graphics.drawLine(rightArrowX + arrowSize - 2, arrowY, rightArrowX + arrowSize - 2 + arrowSize, arrowY - arrowSize);
         graphics.setColor(16777215);
         graphics.drawLine(rightArrowX + arrowSize - 1, arrowY, rightArrowX + arrowSize - 1 + arrowSize, arrowY - arrowSize);
         // elapsed equals 8 on one frame only, so the particle burst at screen centre spawns once
         // per banner.
         if (elapsed == 8) {
            ParticleSystem.spawn(30, 6, worldOffsetX + (MainCanvas.centerX << 8), worldOffsetY + (arrowY - 5 << 8), 0, 0, 0, 0);
         }
      }
   }

   public static final void yieldFrame() {
      Thread.yield();
   }
}
