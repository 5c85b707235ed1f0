/*
 * Runs the game's single update thread and its screen state machine, and draws whichever screen is
 * current. run() waits for the canvas, runs the staged loading sequence, then loops toward a 50 ms
 * frame, calling updateFrame and repainting. Code never switches screens directly: it writes
 * nextScreenState, and updateFrame applies the change through setScreenState at the start of the
 * next frame, which runs leave and enter actions, sets banner bar targets and updates music.
 * advanceScreen maps a screen's result code to the screen to queue. A cleared level goes to 11,
 * then to the results screen 7, then to 13, which loads the next stage, with 14 shown first on a
 * first sub-level.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameFlow implements Runnable
{
   /**
    * Vertical base for the level title screen: the upper text block starts here, and the bottom
    * icon sits the same distance above the screen bottom.
    */
   public static int textBaseY;
   public static byte gameMode = 0;
   public static byte duelPhase = 0;
   public static int levelIndex = 1;    // 1-based
   public static int subLevelIndex = 1; // 1-based
   /**
    * Screen being updated and drawn; only setScreenState changes it, apart from a brief swap
    * inside advanceScreen's 0xD branch.
    */
   public static int screenState = 0;
   public static int nextScreenState = 255; // 255 = no change pending
   /**
    * Screen in place before the current one; pause drawing, the 0xA/0xB background and several
    * transitions branch on it.
    */
   public static int prevScreenState = 255;
   /**
    * frameCount value when the current screen began; frame-based timers subtract it, and screens
    * 0xB and 0xF move it back to skip ahead.
    */
   public static int screenStartTick = 0;
   public static boolean stopRequested = false;
   public static boolean appHidden = false;
   public static int frameCount = 0;
   /**
    * Startup loading progress in percent (0 to 100); the splash loading bar fills barWidth *
    * loadProgress / 100 pixels.
    */
   public static int loadProgress = 0;
   /**
    * Frames rendered in the current one-second window, counted only while the fps overlay is on.
    */
   public static int framesThisSecond = 0;
   public static long fpsWindowStart = 0L;
   /**
    * Wall-clock base for splash timing; leaving pause also moves it forward by the paused time.
    */
   public static long screenStartMillis = 0L;
   /**
    * Time at which screen 5 was entered, used to shift the running timers when it is left.
    */
   public static long pausedAtMillis = 0L;
   public static boolean demoMode = false;
   public static String demoMessage;
   public static String demoUrl;
   public static int errorCode; // set when a battle stage fails to load
   public static boolean demoFinished;
   public static Font hudFont = null;

   /**
    * All loading, updates and repaint requests then run on this one thread.
    */
   public static final void startGameThread() { new Thread(new GameFlow()).start(); }

   public final void run()
   {
      while (MainCanvas.instance == null) Thread.yield();
      screenStartMillis = System.currentTimeMillis();
      runLoadingSequence();

      int sleepMillis = 0;
      long frameStart;

      // Each pass is one frame; setting stopRequested ends the loop after the current frame.
      while (!stopRequested)
      {
         frameStart = System.currentTimeMillis();
         try {
            // updateFrame runs only while appHidden is false; repainting and the key-hold
            // count continue either way.
            if (!appHidden) updateFrame();
            MainCanvas.repaintScreen();
            ++MainCanvas.keyHoldCount;
         } catch (Exception e) { e.printStackTrace(); }

         // Sleep remaining time toward 50ms frame; yield if we're over.
         sleepMillis = (int)(50L - (System.currentTimeMillis() - frameStart));
         if (sleepMillis < 0) { Thread.yield(); continue; }
         try { Thread.sleep(sleepMillis); } catch (Exception _ex) { }
      }
      // The app is destroyed only once the loop has stopped.
      GMIDlet.midlet.destroyApp(true);
      ((MIDlet) GMIDlet.midlet).notifyDestroyed();
   }

   public static final void updateFrame() {
      // frameCount advances only here, so every frame-based timer stops while the app is hidden.
      ++frameCount;

      // A change queued during the previous frame is applied before anything else, so the new
      // screen's own update already runs this frame.
      if (nextScreenState != 255) setScreenState(screenState, nextScreenState);

      // One-shot unlock: fills all 21 best-score slots and the progress flags, then clears the
      // flag so the block runs once per request.
      if (MainCanvas.unlockAllEnabled && !demoMode)
      {
         // Clearing keyState keeps the same key press from also acting on the current screen.
         MainCanvas.keyState = 0;
         GameUtil.tier2Reached = true;
         GameUtil.tier1Reached = true;
         for (int i = 0; i < 21; ++i) GameUtil.bestScores[i] = 598999;
         GameUtil.nextFreeSlot = 21;
         GameUtil.levelDone = true;
         GameUtil.needsRefresh = true;
         // On the menu, the last node is entered again so it is rebuilt with the unlocked state.
         if (screenState == 1) Bootstrap.enterNode(Bootstrap.prevNode);
         MainCanvas.unlockAllEnabled = false;
      }

      // A 0x4000 key during any play screen (2, 4 or 6) queues pause screen 5, stops sound and
      // opens the pause menu.
      if (isGameplayState() && (MainCanvas.keyState & 0x4000) != 0)
      { MainCanvas.keyState = 0; nextScreenState = 5; GMIDlet.stopSound(); Bootstrap.enterNode(Bootstrap.pauseMenuNode); }

      switch (screenState)
      {
         case 0x0: // Splash screen
         {
            // Blocks this thread until 4000 ms after screenStartMillis, repainting directly, so no
            // other update runs during that time.
            while (System.currentTimeMillis() - screenStartMillis < 4000L)
            { MainCanvas.repaintScreen(); Thread.yield(); }

            // The menu is queued whether or not the language branch below runs.
            nextScreenState = 1;

            // With only one language code present, it is chosen without asking.
            if (GameAssets.languageCodes.length == 1) GameAssets.currentLanguage = 0;

            // Language text and the bitmap font are loaded here only under this condition;
            // otherwise the frame just ends.
            if (GMIDlet.ready || GameAssets.currentLanguage != 127)
            {
               GameAssets.loadLanguages();
               GameAssets.loadText(GameAssets.currentLanguage);

               BitmapFont.loadFont();

               // Making the sound prompt the previous node makes setScreenState enter it when the
               // menu opens.
               Bootstrap.prevNode = Bootstrap.soundPromptNode;

               GameAssets.langImages = null; // Release language images.
               return;
            }
            break;
         }
         case 0x1: // Menu
            ParticleSystem.maybeSpawnTarget();
            Bootstrap.handleInput();
            ParticleSystem.update();
            break;
         case 0x2:
            ObjectFactory.updateFrame();
            break;
         case 0x3:
            GameUtil.updateMusic();
            Entity.updateAll();
            ParticleSystem.update();
            // GameLogic keeps running under screen 3 only when it was entered from screen 6.
            if (prevScreenState == 6) GameLogic.updateFrame();

            // In mode 4, a 0x2000 or 0x40 key queues results screen 7; keyState is not cleared on
            // this path.
            if (gameMode == 4)
            {
               if ((MainCanvas.keyState & 0x2000) != 0 || (MainCanvas.keyState & 0x40) != 0)
               { nextScreenState = 7; break; }
            }
            else if (gameMode == 3)
            {
               // In mode 3, keyState is cleared every frame whether or not a key matched.
               if ((MainCanvas.keyState & 0x2000) != 0 || (MainCanvas.keyState & 0x40) != 0)
               { GMIDlet.stopSound(); nextScreenState = 13; }
               else if ((MainCanvas.keyState & 0x4000) != 0)
               { nextScreenState = 1; }
               MainCanvas.keyState = 0;
            }
            else
            {
               // A 0x4000 key queues the menu, but a 0x2000 or 0x40 key in the same frame
               // overrides it, because that check runs after.
               if ((MainCanvas.keyState & 0x4000) != 0) nextScreenState = 1;
               if ((MainCanvas.keyState & 0x2000) != 0 || (MainCanvas.keyState & 0x40) != 0)
               {
                  // Coming from any screen other than 2 or 6, confirm goes to loading screen 13;
                  // from those two it resumes play.
                  if (prevScreenState != 2 && prevScreenState != 6) { GMIDlet.stopSound(); nextScreenState = 13; }
                  else
                  {
                     GMIDlet.stopSound();
                     // A running timer is stopped and the stage is reloaded through 13; otherwise
                     // play returns to screen 2 with the phase counter reset and, in mode 2, enemy
                     // types assigned again.
                     if (ObjectFactory.timerStarted)
                     { ObjectFactory.timerStarted = false; nextScreenState = 13; }
                     else
                     {
                        if (gameMode == 2) GameLogic.assignEnemyTypes();
                        nextScreenState = 2;
                        ObjectFactory.phaseCounter = 0;
                     }
                  }
                  MainCanvas.keyState = 0;
               }
            }
            break;
         case 0x4:
            CannonBattle.updateFrame();
            break;
         case 0x5: // Pause
            ParticleSystem.update();
            Bootstrap.handleInput();
            break;
         case 0x6:
            GameLogic.updateFrame();
            break;
         case 0x7:
            StageResult.updatePhase();
            break;
         case 0x9:
            CutscenePlayer.update();
            break;
         case 0xA:
            Entity.updateAll();
            // Screen 0xA waits until the top bar has grown past centerY, then queues loading
            // screen 13.
            if (TextListBox.topBarHeight > MainCanvas.centerY)
               nextScreenState = 13;
            break;
         case 0xB:
            // When TileMap.cutsceneActive is set, the start is moved back 30 frames so the hold below is
            // already over. Example: frameCount 100 gives screenStartTick 70, and 100 - 70 = 30 is
            // not below 30.
            if (TileMap.cutsceneActive) screenStartTick = frameCount - 30;
            if (frameCount - screenStartTick < 30)
            {
               // Keep the bars closed for the first 30 frames.
               TextListBox.topBarHeight = -MainCanvas.centerY;
               TextListBox.bottomBarY = MainCanvas.screenHeight + MainCanvas.centerY;
            }
            Entity.updateAll();
            ParticleSystem.update();
            // advanceScreen only queues a screen, and the queued change is applied at the start
            // of the next frame, so this branch acts once per opening.
            if (TextListBox.topBarHeight > MainCanvas.centerY)
               advanceScreen(-1);
            break;
         case 0xD:
            if (TextListBox.topBarHeight > MainCanvas.centerY)
               advanceScreen(-1);
            break;
         case 0xE: // Wait for any key.
            if (MainCanvas.keyState != 0) { MainCanvas.keyState = 0;
            // Any key leaves the title: screen 2 during a cutscene, otherwise the screen number
            // from getLevelType (2 or 4).
            if (TileMap.cutsceneActive) nextScreenState = 2; else nextScreenState = getLevelType(levelIndex); }
            break;
         case 0xF:
         {
            // elapsed is read before the skip below, so a skip only takes effect on the next
            // frame.
            int elapsed = frameCount - screenStartTick;
            if ((MainCanvas.keyState & 0x40) != 0 || (MainCanvas.keyState & 0x2000) != 0)
            { MainCanvas.keyState = 0; screenStartTick -= elapsed < 70 ? 70 : 170; }
            else if ((MainCanvas.keyState & 0x4000) != 0) screenStartTick -= 170;
            // After 170 frames, about 8.5 s at the 50 ms target, the text for screen 16 is wrapped
            // into TextListBox.lines before that screen is queued.
            if (elapsed >= 170)
            {
               nextScreenState = 16;
               TextListBox.lines = GMIDlet.wrapText(GameAssets.texts[63], TextListBox.textWidth, 1);
               return;
            }
            break;
         }
         case 0x10:
            GameUtil.updatePanelFlow();
            break;
         default: break;
      }
   }

   public static final void render(Graphics g) {
      // The HUD font is created on the first render call and kept.
      if (hudFont == null) hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

      switch (screenState)
      {
         case 0x0: // Splash
         {
            long elapsed = System.currentTimeMillis() - screenStartMillis;
            g.setColor(0xffffff); g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // Splash timing: one image for the first 2000 ms, a second up to 4000 ms, then the
            // loading bar.
            if (elapsed < 2000L)
            {
               g.setColor(0xffffff); g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
               if (GameAssets.images[51]!= null) g.drawImage(GameAssets.images[51], MainCanvas.centerX, MainCanvas.centerY, 0x3);
            }
            else if (elapsed >= 2000L && elapsed < 4000L)
            {
               if (GameAssets.images[52]!= null) g.drawImage(GameAssets.images[52], MainCanvas.centerX, MainCanvas.centerY, 0x3);
            }
            else // after 4 secs: loading bar
            {
               // Example: width 176 gives pad 22, barWidth 132, and at loadProgress 50 a 66-pixel
               // fill.
               int pad = MainCanvas.screenWidth >> 3;         // screenWidth / 8
               int barX = pad;

               int barY = MainCanvas.screenHeight - pad;
               int barWidth = MainCanvas.screenWidth - (pad << 1); // screenWidth - 2*(screenWidth/8)
               int barHeight = 3;
               int fillWidth = barWidth * loadProgress / 100;

               g.setColor(0x000000); g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
               g.setColor(0xc00000); g.fillRect(barX, barY, fillWidth, barHeight); //progress
               g.setColor(0xff8080); g.drawLine(barX, barY, barX + barWidth -1, barY);
            }
            break;
         }
         case 0x1: // Menu
            GameUtil.drawBackground(g);
            Bootstrap.drawMenu(g);
            break;
         case 0x2:
            ObjectFactory.renderWorld(g);
            renderSoftKeys(g, 0x4);
            break;
         case 0x3:
            // Battle stages draw through CannonBattle; other stages draw the tile map, entities,
            // particles and banner bars.
            if (getLevelType(levelIndex) == 4) CannonBattle.render(g);
            else
            {
               TileMap.render(g);
               Entity.renderAll(g);
               ParticleSystem.render(g);
               TextListBox.drawBars(g);
            }
            // Mode 4 draws icon 0x42 and soft key bit 1; other modes draw icon 0x8d and bits 16
            // and 32.
            if (gameMode == 4) { GameUtil.drawSlotIcon(0x0042, MainCanvas.centerX, 25, 0x1, 9, 1, g); renderSoftKeys(g, 1); }
            else { GameUtil.drawSlotIcon(0x008d, MainCanvas.centerX, 25, 0x1, 9, 1, g); renderSoftKeys(g, 0x30); }
            break;
         case 0x4:
            CannonBattle.render(g);
            renderSoftKeys(g, 0x4);
            break;
         case 0x5: // Pause
         {
            // Pause draws the frozen screen it interrupted underneath the menu; other previous
            // screens leave only the menu.
            switch (prevScreenState)
            {
               case 0x2: ObjectFactory.renderWorld(g); break;
               case 0x4: CannonBattle.render(g); break;
               case 0x6: GameLogic.render(g); break;
               default: break;
            }
            Bootstrap.drawMenu(g);
            renderSoftKeys(g, 0x3);
            break;
         }
         case 0x6:
            GameLogic.render(g);
            renderSoftKeys(g, 0x4);
            break;
         case 0x7:
            StageResult.paint(g);
            renderSoftKeys(g, 0x1);
            break;
         case 0x9:
            CutscenePlayer.render(g);
            renderSoftKeys(g, 0x9);
            break;
         case 0xA:
         case 0xB:
            // The closing bars are drawn over the world when the previous screen was 2, and over
            // the battle otherwise.
            if (prevScreenState == 0x2) ObjectFactory.renderWorld(g); else CannonBattle.render(g);
            renderSoftKeys(g, 0x4);
            break;
         case 0xD:
            TextListBox.drawBars(g);
            // The level title appears only once the top bar is past centerY, the same point at
            // which the update starts loading.
            if (TextListBox.topBarHeight > MainCanvas.centerY) renderLevelTitle(g);
            break;
         case 0xE:
            renderLevelTitle(g);
            break;
         case 0xF:
         {
            g.setColor(0x000000); g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight); g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // Icon 0x12b shows for the first 40 frames and 0x12c after; the hint text appears at
            // 60 frames and the prompt at 70.
            int elapsed = frameCount - screenStartTick;
            if (elapsed < 40) GameUtil.drawSlotIcon(0x012b, MainCanvas.centerX, MainCanvas.centerY>>1, 0x1, 9, 1, g);
            else GameUtil.drawSlotIcon(0x012c, MainCanvas.centerX, MainCanvas.centerY>>1, 0x1, 9, 1, g);
            if (elapsed >= 60)
            {
               String[] hintLines = GMIDlet.wrapText(GameAssets.texts[0x12d], TextListBox.textWidth, 1);
               int hy = MainCanvas.centerY;
               for (int hi = 0; hi < hintLines.length; ++hi) { BitmapFont.drawString(1, hintLines[hi], MainCanvas.centerX, hy, 17); hy += BitmapFont.getLineHeight(1); }
            }
            // frameCount % 8 < 6 shows the prompt 6 frames out of every 8.
            if (elapsed >= 70 && frameCount %8 < 6) // blinking prompt
            {
               String[] promptLines = GMIDlet.wrapText(GameAssets.texts[0x12e], TextListBox.textWidth, 1);
               int py = MainCanvas.screenHeight - (MainCanvas.centerY>>1);
               for (int pi = 0; pi < promptLines.length; ++pi) { BitmapFont.drawString(1, promptLines[pi], MainCanvas.centerX, py, 17); py += BitmapFont.getLineHeight(1); }
            }
            renderSoftKeys(g, 0x9);
            break;
         }
         case 0x10: { GameUtil.renderPanelFlow(g); break; }
         default: break;
      }
      // This counts frames per one-second window and blacks out the bottom 16 pixels while
      // GMIDlet.fpsOverlay is nonzero.
      if ((GMIDlet.fpsOverlay) != 0)
      {
         ++framesThisSecond;
         // Once more than 1000 ms have passed, the window restarts and the count goes back to 0.
         if (System.currentTimeMillis() > fpsWindowStart + 1000L)
         { fpsWindowStart = System.currentTimeMillis(); framesThisSecond = 0; }
         g.setColor(0); g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
         g.fillRect(0, MainCanvas.screenHeight - 16, MainCanvas.screenWidth, 16);
      }
   }

   /**
    * Called from updateFrame as (screenState, nextScreenState): the swap below reads the fields,
    * while the leave and enter switches read the parameters, so callers must pass those same two
    * values.
    */
   public static final void setScreenState(int prev, int next)
   {
      prevScreenState = screenState;
      screenState = nextScreenState;
      nextScreenState = 0xFF;
      // Restarting screenStartTick here gives every screen's frame timer a zero at entry.
      screenStartTick = frameCount;
      HudOverlay.applyLayout();

      switch (prev) // The screen we are leaving.
      {
         case 0x0: // Splash
            GameAssets.releaseImage(0x33);
            GameAssets.releaseImage(0x34);
            break;
         case 0x1: // Menu
            ParticleSystem.reset();
            GameAssets.releaseImage(0x2);
            GameAssets.releaseImage(0x3d);
            GameAssets.releaseImage(0x1);
            break;
         case 0x5: // Pause: shift the running timers by the paused time.
            // Example: paused at 10000 ms and resumed at 13000 ms, the level start time moves
            // forward 3000 ms, so the paused time is not counted; the battle timer is shifted only
            // while CannonBattle.gameState is not 2.
            if (getLevelType(levelIndex) == 4) { if (CannonBattle.gameState != 2) CannonBattle.startTimeMillis += System.currentTimeMillis() - pausedAtMillis; }
            else { ObjectFactory.levelStartTime += System.currentTimeMillis() - pausedAtMillis; screenStartMillis += System.currentTimeMillis() - pausedAtMillis; }
            break;
         default: break;
      }

      switch (next) // The screen we are on.
      {
         case 0x1: // Menu
         {
            ParticleSystem.reset();
            Entity.releaseAll();
            Viewport.viewX = MainCanvas.fixedCenterX;
            Viewport.viewY= MainCanvas.fixedCenterY;
            MainCanvas.keyState = 0;
            GameAssets.getImage(0x1);
            GameAssets.getImage(0x3d);
            Entity.spawn(0x49, 0, 0);
            GameAssets.loadSpriteSheet();
            // Return to the menu node matching where we came from.
            if (prev != 3)
            {
               if (Bootstrap.prevNode == Bootstrap.languageNode) Bootstrap.enterNode(Bootstrap.languageNode);
               else if (Bootstrap.prevNode == Bootstrap.soundPromptNode) Bootstrap.enterNode(Bootstrap.soundPromptNode);
               else if (gameMode == 2 && prev == 7) Bootstrap.enterNode(Bootstrap.duelNode);
               else if (gameMode == 4 && prev == 7) Bootstrap.enterNode(Bootstrap.survivalNode);
               else if (demoFinished) { if (demoUrl == null || demoUrl.equals("")) { Bootstrap.enterNode(Bootstrap.creditsNode); Bootstrap.runAction(25); } else { Bootstrap.enterNode(Bootstrap.confirmNode); Bootstrap.runAction(26); } }
               else Bootstrap.enterNode(Bootstrap.mainRoot);
            }
            else if (gameMode==2) Bootstrap.enterNode(Bootstrap.duelNode);
            else if (gameMode==4) Bootstrap.enterNode(Bootstrap.survivalNode);
            else if (gameMode==0) Bootstrap.enterNode(Bootstrap.storyLevelsNode);
            else Bootstrap.enterNode(Bootstrap.campaignNewNode);
            gameMode = 0; GameUtil.recomputeStats();
            break;
         }
         case 0x2:
            // Returning to play from screen 3 spawns a new wave.
            if (prev == 3) ObjectFactory.spawnWave();
            break;
         case 0x3:
            // Entering screen 3 from play stops the player and every enemy type in the active
            // entity list.
            if (prev == 2)
            {
               if (ObjectFactory.player != null) { Entity.setAnimation(ObjectFactory.player, 9);
                  ObjectFactory.player.velX = 0; }
               for (Entity ei = Entity.activeHead; ei != null; ei = ei.next)
               {
                  if (ObjectFactory.isEnemyType(ei.type)) { ei.velX = 0; ei.velY = 0; }
               }
            }
            break;
         case 0x5: // Pause
            Bootstrap.enterNode(Bootstrap.pauseMenuNode); pausedAtMillis = System.currentTimeMillis();
            break;
         case 0x6:
            // Resuming from pause keeps GameLogic's mode; any other entry resets it to 1.
            if (prev != 5) GameLogic.setMode((byte) 1);
            break;
         case 0x7:
            StageResult.awardAchievements();
            break;
         case 0x9:
            CutscenePlayer.stopped = false;
            break;
         case 0xD:
            loadProgress = 0;
            break;
         case 0x10:
            Entity.releaseAll();
            break;
         default: break;
      }

      switch (next)
      {
         // Bar targets are set per entered screen; the bars animate toward them elsewhere.
         case 0x0: case 0x1: case 0x4: case 0x7: case 0xff: // Banners at default positions.
            TextListBox.targetTopBarHeight = 0;
            TextListBox.targetBottomBarY = MainCanvas.screenHeight;
            break;

         case 0x2:
            // In level 6 during a cutscene, the bar targets are left as they were.
            if (!(levelIndex == 6 && TileMap.cutsceneActive))
            {
               TextListBox.targetTopBarHeight = 0;
               TextListBox.targetBottomBarY = MainCanvas.screenHeight;
            }
            break;
         case 0x3:
            TextListBox.targetTopBarHeight = TextListBox.barHeight;
            TextListBox.targetBottomBarY = MainCanvas.screenHeight - TextListBox.barHeight;
            break;

         case 0x6:
            TextListBox.targetTopBarHeight = TextListBox.barHeight;
            TextListBox.targetBottomBarY = MainCanvas.screenHeight - TextListBox.barHeight;
            // The view follows a point ahead of the player: half the sprite box width shifted left
            // 8 bits, plus 5120 (20 << 8); a box 16 wide gives 2048 + 5120 = 7168.
            Viewport.followTarget(ObjectFactory.player.posX + (GameAssets.spriteBoxWidth[ObjectFactory.player.type] >> 1 << 8) + 5120, ObjectFactory.player.posY);
            break;

         case 0xA:
         case 0xB:
            // Example: screenHeight 208 and centerY 104 give a top target of 156, past centerY,
            // which the 0xA, 0xB and 0xD updates wait for.
            TextListBox.targetTopBarHeight = MainCanvas.screenHeight - (MainCanvas.centerY>>1);
            TextListBox.targetBottomBarY = MainCanvas.centerY>>1;
            // The player animation is set to 1 only in a plain story stage; mode 2, 3 and 4,
            // battle stages, level mode 7, levels 20 and 21 and player state 10 are all excluded.
            if (ObjectFactory.levelMode != 7 && gameMode != 2 && gameMode != 4 && gameMode != 3 &&
                  getLevelType(levelIndex) != 4 && levelIndex != 20 && levelIndex != 21 &&
                  ObjectFactory.player.state != 10)
               Entity.setAnimation(ObjectFactory.player, 1);
            if (gameMode == 0 && levelIndex == 20) Entity.setAnimation(GameLogic.enemy, 6);
            break;

         case 0xD:
            TextListBox.targetTopBarHeight = MainCanvas.screenHeight - (MainCanvas.centerY>>1);
            TextListBox.targetBottomBarY = MainCanvas.centerY>>1;
            break;

         case 0xE:
            TextListBox.targetTopBarHeight = MainCanvas.screenHeight - (MainCanvas.centerY>>1);
            TextListBox.targetBottomBarY = MainCanvas.centerY>>1;
            break;

         default: break;
      }

      // Every screen change ends by clearing swappable images and updating music for the new
      // screen.
      GameAssets.clearSwappableImages();
      GameUtil.updateMusic();
   }

   public static final boolean isGameplayState() {
      switch (screenState)
      { case 0x2: case 0x4: case 0x6: return true; default: return false; }
   }

   // Chooses the next screen for the given result code of the current screen.
   public static final void advanceScreen(int result)
   {
      // Screens not listed here ignore the result code.
      switch (screenState)
      {
         case 0x2:
         case 0x6:
            switch (result)
            {
               case 0x0:
               case 0x1:
                  // When screen 0xA or 0xB is already queued, the stage totals are not added a
                  // second time.
                  if (nextScreenState != 0xB && nextScreenState != 0xA)
                  {
                     StageResult.elapsedTime += System.currentTimeMillis() - ObjectFactory.levelStartTime;
                     ObjectFactory.timerStarted = false;
                     StageResult.collectedItems += ObjectFactory.coinCount;
                     StageResult.totalItems += ObjectFactory.totalLootCoins;
                     StageResult.totalEnemies += ObjectFactory.deathCount;
                     StageResult.killedEnemies += ObjectFactory.stompCount;
                     StageResult.moves = ObjectFactory.score;
                     StageResult.lastScore += ObjectFactory.killCount;
                     StageResult.bonusCount += ObjectFactory.platformCount;
                     // Result 1 moves to the next sub-level through screen 0xA; result 0 ends the
                     // level through screen 0xB.
                     if (result == 1) { ++subLevelIndex; nextScreenState = 10; }
                     else nextScreenState = 11;
                  }
                  break;

               // Result 2 opens screen 3, starting the stage timer in level mode 6, mode 2 or
               // level 20; in mode 4 the current score is also copied into HudOverlay.phase.
               case 0x2: if (ObjectFactory.levelMode == 6 || gameMode == 2 || levelIndex == 20) ObjectFactory.timerStarted = true;nextScreenState = 3;
               if (gameMode == 4) HudOverlay.phase = ObjectFactory.score;  break;

               case 0x3: nextScreenState = 9; break;
               case 0x4: nextScreenState = 6; break;
               default: break;
            }
            return;
         case 0x4:
            switch (result)
            {
               // Results 0 and 1 release the water image because they leave the battle; result 2
               // keeps it for screen 3.
               case 0x0: MainCanvas.keyState = 0; nextScreenState = 11; GameAssets.releaseImage(HudColors.waterImage); break;
               case 0x1: MainCanvas.keyState = 0; nextScreenState = 1; GameAssets.releaseImage(HudColors.waterImage); break;
               case 0x2: MainCanvas.keyState = 0; nextScreenState = 3; break;
               default: break;
            }
            return;

         case 0x7:
            // Story level 22 leads to screen 15 instead of the next stage.
            if (gameMode==0 && levelIndex == 22) { nextScreenState = 15; break; }
            // After the end-of-level screen 0xB, results go to loading screen 13, or to the menu
            // once a demo has finished.
            if (prevScreenState == 0xb) { if (!demoFinished) nextScreenState = 13; else nextScreenState = 1; } break;
         // This runs twice per level when a cutscene follows. The first pass sets TileMap.cutsceneActive
         // and queues 7. The second pass sees it set, clears it and queues 13, and leaves before
         // the increment below, so levelIndex still advances only once.
         case 0xB:
            // Mode 3 simply moves to the next level and the results screen, with no cutscene
            // handling.
            if (gameMode == 3)
            { ++levelIndex; nextScreenState = 7; break; }
            if (demoMode) demoFinished = true;
            if (TileMap.cutsceneActive) { nextScreenState = 13; TileMap.cutsceneActive=false; break; }

            nextScreenState = 7; TileMap.cutsceneActive=true;
            ObjectFactory.pendingTransition = levelIndex;
            // Levels followed by a cutscene.
            switch (levelIndex)
            {
               // The pair set here is used later: for example level 5 sets forcedLevel 2 and
               // bonusCounter 0x71, and renderLevelTitle draws bonusCounter as the title icon
               // while the cutscene is active.
               case 3: ObjectFactory.forcedLevel = 1; ObjectFactory.bonusCounter = 0x70; break;
               case 5: ObjectFactory.forcedLevel = 2; ObjectFactory.bonusCounter = 0x71; break;
               case 6: ObjectFactory.forcedLevel = 3; ObjectFactory.bonusCounter = 0x72; break;
               case 7: ObjectFactory.forcedLevel = 3; ObjectFactory.bonusCounter = 0x73; break;
               case 12: ObjectFactory.forcedLevel = 2; ObjectFactory.bonusCounter = 0x74; break;
               case 17: ObjectFactory.forcedLevel = 3; ObjectFactory.bonusCounter = 0x75; break;
               case 18: ObjectFactory.forcedLevel = 2; ObjectFactory.bonusCounter = 0x76; break;
               // Levels without a cutscene clear both markers, so the next pass through here does
               // not take the cutsceneActive branch.
               default: ObjectFactory.pendingTransition = 0; TileMap.cutsceneActive = false; break;
            }
            if (ObjectFactory.pendingTransition != 0)
               new StringBuffer().append("Queued to load cutscene ").append(ObjectFactory.pendingTransition).append(" on level cs").append(ObjectFactory.forcedLevel).append(".pmp").toString();
            // Each later level starts again at sub-level 1.
            ++levelIndex; subLevelIndex = 1; return;

         case 0xD:
            switch (gameMode)
            {
               case 0: case 4:
               {
                  // Battle stage ids combine level and sub-level: level 8, sub-level 2 gives
                  // startStage(82).
                  if (getLevelType(levelIndex) == 4 && !TileMap.cutsceneActive) { CannonBattle.startStage(levelIndex * 10 + subLevelIndex); nextScreenState = 4; }
                  else { ObjectFactory.loadLevel(levelIndex, subLevelIndex); nextScreenState = 2; }
                  // screenState is switched to the queued screen only for the music update and
                  // then restored, so the change still goes through setScreenState next frame.
                  int savedScreen = screenState;
                  screenState = nextScreenState;
                  GameUtil.updateMusic(); screenState = savedScreen;
                  // A first sub-level shows title screen 0xE before play; that screen then queues
                  // the play screen once a key is pressed.
                  if (subLevelIndex == 1) nextScreenState = 0xe; break;
               }
               // Mode 3 always passes through the title screen.
               case 3: CannonBattle.startStage(levelIndex); nextScreenState = 0xe; break;
               default:
                  ObjectFactory.loadLevel(levelIndex, subLevelIndex); nextScreenState = 2; break;
            }
            return;

         default: break;
      }
   }

   // Stage type of a level: 4 for battle stages, 2 otherwise.
   public static final int getLevelType(int level)
   {
      // Example: in mode 0, level 8 gives 4 and level 9 gives 2; in mode 2 or 4 every level gives
      // 2.
      if (gameMode == 3) return 4;
      if (gameMode == 2 || gameMode == 4) return 0x2;
      switch (level) { case 6: case 8: case 0xa: case 0xc: case 0xe: case 0x11: case 0x13: return 4; }
      return 2;
   }

   /**
    * Loads all startup resources on the game thread, raising loadProgress in steps and repainting
    * after each step so the splash and loading bar can show. It must finish before the frame loop
    * begins, since the loop's first update already uses language data and the menu tree built
    * here.
    */
   public static final void runLoadingSequence() {
      // Splash images.
      GameAssets.getImage(0x33);
      screenStartMillis = System.currentTimeMillis();
      MainCanvas.repaintScreen();

      screenStartMillis = System.currentTimeMillis();
      try { Thread.sleep(2000L); } catch (Exception _ex) { }
      GameAssets.getImage(0x34);
      // screenStartMillis is set 2000 ms ahead: after the 4000 ms sleep below, elapsed is about
      // 2000, so render shows the second image, the loading bar appears at 4000, and updateFrame's
      // splash wait ends at that same point.
      screenStartMillis = System.currentTimeMillis() + 2000L;
      MainCanvas.repaintScreen();
      try { Thread.sleep(4000L); } catch (Exception _ex) { }

      GameAssets.getImage(0x2c);
      GameAssets.getImage(0x22);
      GameAssets.getImage(0x3);
      GameAssets.getImage(0x4);
      GameAssets.loadSpriteSheet();
      // Progress goes 15, 25, 35, 45, 60, 70, 80, 90 and 100 as the groups below complete.
      loadProgress = 0x0f;
      MainCanvas.repaintScreen();

      HudColors.yieldThread();
      Viewport.init();
      CannonBattle.loadBlockTiles();
      TextListBox.yieldFrame();
      loadProgress = 0x19;
      MainCanvas.repaintScreen();

      CutscenePlayer.yieldCpu();
      GameLogic.yieldCpu();
      ParticleSystem.yieldThread();
      loadProgress = 0x23;
      MainCanvas.repaintScreen();

      Entity.yieldThread();
      HudOverlay.yieldFrame();
      Bootstrap.yieldThread();
      GameAssets.yieldThread();
      loadProgress = 0x2d;
      MainCanvas.repaintScreen();

      ObjectFactory.yieldThread();
      StageResult.yieldThread();
      TileMap.yieldCpu();
      GameUtil.yieldThread();
      loadProgress = 0x3c;
      MainCanvas.repaintScreen();

      GameAssets.loadEntityData();
      loadProgress = 0x46;
      MainCanvas.repaintScreen();

      GameAssets.loadLanguages();
      MainCanvas.repaintScreen();

      MainCanvas.repaintScreen();

      GameAssets.loadFontData();
      loadProgress = 0x50;
      MainCanvas.repaintScreen();

      // Any failure while reading sounds is ignored, and loading carries on without them.
      try { DataInputStream in = GameUtil.openResource("/m"); GMIDlet.loadSounds(in); in.close(); }
      catch (Exception _ex) { }
      MainCanvas.repaintScreen();
      // Load saved state.
      GameUtil.setStoreName("potciii"); GameUtil.deserializeState(GameUtil.loadString());
      Bootstrap.buildTree(true);
      loadProgress = 0x5a;
      MainCanvas.repaintScreen();

      loadProgress = 0x64;
      MainCanvas.repaintScreen();
   }


   /**
    * Draws the level title between the closing banner bars: story levels get a wrapped description
    * and a title, or the cutscene icon, while modes 2, 3 and 4 draw a numbered label or icon. A
    * blinking or steady icon at the bottom marks whether the screen is the key-wait screen 0xE.
    */
   public static final void renderLevelTitle(Graphics g) {
      TextListBox.drawBars(g);
      GameUtil.drawLoadingBar(g);
      if (gameMode == 0)
      {
         if (!TileMap.cutsceneActive)
         {
            // Example: screenHeight 208 gives a gap of 5; 320 gives 7, since 1600 / 208 is rounded
            // down.
            int gap = MainCanvas.screenHeight * 5 / 208;
            int textY = textBaseY + gap;
            // Level description
            String[] lines = GMIDlet.wrapText(GameAssets.texts[0x5b + (levelIndex - 1)], MainCanvas.screenWidth - 16, 1);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            for (int i = 0; i < lines.length; ++i) { BitmapFont.drawString(1, lines[i], MainCanvas.centerX, textY, 17); textY += BitmapFont.getLineHeight(1); }
            // Level title (+ sublevel suffix)
            String title = GameAssets.texts[0x29 + (levelIndex - 1)];
            // Example: level 3, sub-level 2 gives texts[0x2b] + "-2"; sub-level 1 has no suffix.
            if (subLevelIndex > 1) title = title + "-" + subLevelIndex;
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // This is the midpoint between centerY and screenHeight - textBaseY, plus gap: with
            // 208, 104 and textBaseY 20, 188 - (84 >> 1) = 146, and 146 + 5 = 151.
            BitmapFont.drawString(1, title, MainCanvas.centerX, MainCanvas.screenHeight - textBaseY - (((MainCanvas.screenHeight - textBaseY) - MainCanvas.centerY)>>1) + gap, 17);
         }
         else GameUtil.drawSlotIcon(ObjectFactory.bonusCounter, MainCanvas.centerX, textBaseY, 0x1, 9, 1, g);
      }

      else if (gameMode == 3) { g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight); BitmapFont.drawString(1, GameAssets.texts[0x43] + " " + levelIndex, MainCanvas.centerX, textBaseY, 17); }
      else if (gameMode == 2)
         GameUtil.drawSlotIcon(0x1e + (levelIndex - 1), MainCanvas.centerX, textBaseY, 0x1, 9, 1, g);
      else if (gameMode == 4) GameUtil.drawSlotIcon(0x25 + (levelIndex - 1), MainCanvas.centerX, textBaseY, 0x1, 9, 1, g);

      // On screen 0xE icon 0x78 blinks, 6 frames on and 2 off; on other screens icon 0x77 stays
      // on.
      if (screenState == 0xe)
      {
         if (frameCount %8 < 6) GameUtil.drawSlotIcon(0x0078, MainCanvas.centerX, MainCanvas.screenHeight - textBaseY, 0x1, 9, 1, g);
      }
      else GameUtil.drawSlotIcon(0x0077, MainCanvas.centerX, MainCanvas.screenHeight - textBaseY, 0x1, 9, 1, g);
   }

   /**
    * Each bit of mode draws one soft-key graphic: bits 1, 2 and 4 show cut-outs of image 4 through
    * a small clip, and bits 8, 16 and 32 draw slot icons. Example: mode 0x30 draws icons 0x8e at
    * the left and 0x8f at the right.
    */
   public static final void renderSoftKeys(Graphics g, int mode) {
      if ((mode & 0x1) != 0)
      {
         g.setClip(1, MainCanvas.screenHeight - 12 - 1, 14, 12);
         if (GameAssets.images[0x4] == null) GameAssets.getImage(0x4);
         // The offset makes the 14x12 clip show the region of image 4 that starts at x 104, y 23;
         // the bit 2 and bit 4 cases work the same way, at x 90, y 23 and at x 102, y 35.
         g.drawImage(GameAssets.images[0x4], -103, MainCanvas.screenHeight - 12 - 1 - 23, 0);
      }
      if ((mode & 0x2) != 0)
      {
         g.setClip(MainCanvas.screenWidth - 14 - 1, MainCanvas.screenHeight - 12 - 1, 14, 12);
         if (GameAssets.images[0x4] == null) GameAssets.getImage(0x4);
         g.drawImage(GameAssets.images[0x4], MainCanvas.screenWidth - 14 - 1 - 90, MainCanvas.screenHeight - 12 - 1 - 23, 0);
      }
      if ((mode & 0x4) != 0)
      {
         g.setClip(MainCanvas.screenWidth - 10 - 1, MainCanvas.screenHeight - 6 - 1, 10, 6);
         if (GameAssets.images[0x4] == null) GameAssets.getImage(0x4);
         g.drawImage(GameAssets.images[0x4], MainCanvas.screenWidth - 10 - 1 - 102, MainCanvas.screenHeight - 6 - 1 - 35, 0);
      }
      if ((mode & 0x8) != 0) GameUtil.drawSlotIcon(0x94, MainCanvas.screenWidth - 2, MainCanvas.screenHeight - 12, 0x1, 9, 2, g);
      if ((mode & 16) != 0) GameUtil.drawSlotIcon(0x8e, 1, MainCanvas.screenHeight - 20, 0x1, 9, 0, g);
      if ((mode & 32) != 0) GameUtil.drawSlotIcon(0x8f, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 20, 0x1, 9, 2, g);
   }
}
