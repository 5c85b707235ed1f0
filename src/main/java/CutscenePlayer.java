/*
 * Plays scripted cutscenes. Each one is a byte-coded command stream read from the resource
 * "all.cs", starting at the key passed to start. start resets all shared static state and opens
 * the stream. update runs once per tick: it moves the camera, finishes scripted walks, counts down
 * waits and then runs commands until a wait, a key prompt, a blocking entity, view mode 4 or a
 * stop pauses it. render draws the scene according to viewMode and skipping. stop hands state from
 * duplicated actors back to their originals and restores the entity list that was swapped out.
 * duplicateEntity and moveEntity serve the spawn commands.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CutscenePlayer {
   /**
    * Opened and positioned by start; closed by stop(true), or by start when a chained cutscene
    * reopens it.
    */
   private static DataInputStream scriptStream = null;

   /**
    * 0xFFFF means no icon; otherwise render draws this slot icon under the bottom bar in view
    * modes 1 and 2.
    */
   public static int focusId = 0xFFFF;

   /**
    * True after sub-command 3 has parked the world's entity list in savedEntities; stop releases
    * the scene's list and swaps the world's list back.
    */
   private static boolean listSwapped = false;

   public static boolean stopped = false;

   /**
    * Set by text commands; while true, update returns after entity updates until a key clears it,
    * unless skipping.
    */
   private static boolean waiting = false;

   /**
    * Set by the skip key; walks then snap to their targets, wait commands are ignored, and render
    * draws only the bars.
    */
   private static boolean skipping = false;

   /**
    * Entity slot the script waits on (command 8) until that entity's state returns to 0; 0xFFFF
    * means none.
    */
   private static int blockingSlot = 0xFFFF;

   /**
    * Counted down once per tick while nothing blocks, and commands run only at zero or below.
    * Command 9 with low nibble 2 sets it to 3, so commands resume on the third following update.
    */
   private static int waitTicks = 0;

   /**
    * Actor table indexed by the low nibble of each command byte, so slots 0 to 15.
    */
   private static Entity[] entities = new Entity[16];

   private static boolean showBackdrop = true;

   /**
    * Chooses which side duplicateEntity searches: 0 and 1 pick the nearest match at or right of
    * baseX, any other value the nearest at or left.
    */
   private static int facing = 0;

   /**
    * Set when sub-command 4 chains into another cutscene; the next update clears it.
    */
   private static boolean subSceneActive = false;

   /**
    * 0xFFFF hides it; otherwise render prints this value and waitTicks near the bottom of the
    * screen.
    */
   private static int targetId = 0xFFFF;

   /**
    * Controls which layers render draws and how the bars move. Script execution halts while it is
    * 4, and update switches it to 5 once the bars settle.
    */
   private static int viewMode = 0;

   /**
    * Entity that spoke the current text; render marks it with an indicator, and key handling pages
    * its text before releasing the wait.
    */
   private static Entity activeEntity = null;

   /**
    * After a swap, holds the world's list head so it can be restored; before a swap, holds
    * whatever list will be swapped in.
    */
   private static Entity savedEntities = null;

   private static Entity savedEntitiesTail = null;

   /**
    * Origin for script coordinates, in the same shifted-by-8 units as positions. start takes it
    * from the player's x and from the player's y plus its sprite box height.
    */
   private static int baseX = 0;

   private static int baseY = 0;

   private static int subSceneId = 0;

   /**
    * Four walk channels; command 1 claims a free one and the walk finish code in update frees it.
    */
   private static boolean[] movingSlots = new boolean[4];

   private static int[] slotTargetX = new int[4];

   private static Entity followEntity = null;

   /**
    * Scripted camera x offset, already shifted by 8; used only while facingEnabled is false.
    */
   private static int followOffset = 0;

   /**
    * Cleared when sub-command 12 reads a nonzero byte. When true, the camera lead follows the
    * entity's subState instead of followOffset.
    */
   private static boolean facingEnabled = true;

   /**
    * Resets every table and flag, seeks the script to fileIndex and takes baseX and baseY from the
    * player. It must run before update; update also calls it when chaining cutscenes.
    */
   public static final void start(int fileIndex, int unusedX, int unusedY, int facingValue) {
      facingEnabled = true;
      String message = "init cutscene - file ";

      int value = fileIndex;
      new StringBuffer().append(message).append(value).toString();

      int id;
      for (id = 0; id < entities.length; id++) {
         entities[id] = null;
      }

      for (id = 0; id < movingSlots.length; id++) {
         movingSlots[id] = false;
      }

      showBackdrop = true;
      // stop(false), used before chaining, leaves the stream open, so the previous stream has to
      // be closed here before a new one is opened.
      if (scriptStream != null) {
         try {
            scriptStream.close();
         } catch (Exception ex) {
            ex.printStackTrace();
         }

         scriptStream = null;
      }

      scriptStream = GameUtil.openResource("all.cs");
      id = fileIndex;
      GameUtil.seekToKey(scriptStream, id);
      stopped = false;
      waiting = false;
      skipping = false;
      followEntity = null;
      blockingSlot = 0xFFFF;
      focusId = 0xFFFF;
      waitTicks = 0;
      baseX = ObjectFactory.player.posX;
      // Adding the box height, shifted into position units, puts baseY at the bottom of the
      // player's sprite box rather than its top.
      baseY = ObjectFactory.player.posY + (GameAssets.spriteBoxHeight[ObjectFactory.player.type] << 8);
      savedEntities = null;
      savedEntitiesTail = null;
      listSwapped = false;
      viewMode = 0;
      activeEntity = null;
      TextListBox.reset();
      facing = facingValue;
   }

   /**
    * The restore runs only once per scene. The stream is dropped whenever closeStream is true,
    * even if the scene had already stopped.
    */
   public static final void stop(boolean closeStream) {
      if (!stopped) {
         for (int i = 0; i < entities.length; i++) {
            Entity e;
            if ((e = entities[i]) != null) {
               // A clone from duplicateEntity hands its position, facing and animation back to the
               // original. Clearing flag bit 2 undoes the mark duplicateEntity set on the
               // original, and the clone is killed. Slots without a parent are only cleared.
               if (e.parent != null) {
                  e.parent.posX = e.posX;
                  e.parent.posY = e.posY;
                  e.parent.subState = e.subState;
                  e.parent.flags &= ~2;
                  e.parent.frameIndex = e.frameIndex;
                  e.parent.frameTimer = e.frameTimer;
                  e.parent.animDone = e.animDone;
                  e.parent = null;
                  e.alive = false;
               }
            }

            entities[i] = null;
         }

         // releaseAll frees the list the scene built after the swap, then the world list saved at
         // the swap becomes active again.
         if (listSwapped) {
            Entity.releaseAll();
            Entity.activeHead = savedEntities;
            Entity.activeTail = savedEntitiesTail;
            listSwapped = false;
            savedEntities = null;
            savedEntitiesTail = null;
         }

         for (int i = 0; i < movingSlots.length; i++) {
            movingSlots[i] = false;
         }

         blockingSlot = 0xFFFF;
         TextListBox.reset();
         viewMode = 0;
         activeEntity = null;
         stopped = true;
         if (closeStream) {
            // Closing the stream means the cutscene is over, so screen state 2 is requested.
            // Sub-command 9 overwrites this with its own value.
            GameFlow.nextScreenState = 2;
         }

         try {
            if (closeStream) {
               scriptStream.close();
            }
         } catch (IOException ex) {
         }
      }

      if (closeStream) {
         scriptStream = null;
         System.gc();
      }
   }

   /**
    * Clones a world entity of the given type so the script can move it without touching the
    * original, and returns null if none qualifies.
    */
   public static final Entity duplicateEntity(int type) {
      String message = "dup ";
      int value = type;
      new StringBuffer().append(message).append(value).toString();
      Entity target = null;
      Entity head;
      // After a swap the world's entities sit in savedEntities, so the search has to look there.
      if (listSwapped) {
         head = savedEntities;
      } else {
         head = Entity.activeHead;
      }

      // pick the nearest free entity of this type on the side the scene faces
      for (Entity candidate = head; candidate != null; candidate = candidate.next) {
         // With facing 0, baseX 100000 and matches at 95000 and 120000, both pass 95000 + 8192 >
         // 100000, and the smaller x, 95000, wins. Entities that already have a parent are
         // skipped, so each original is cloned at most once.
         if (facing != 1 && facing != 0) {
            if (candidate.type == type && candidate.posX - 8192 < baseX && (target == null || candidate.posX > target.posX) && candidate.parent == null) {
               target = candidate;
            }
         } else if (candidate.type == type && candidate.posX + 8192 > baseX && (target == null || candidate.posX < target.posX) && candidate.parent == null) {
            target = candidate;
         }
      }

      if (target == null) {
         String notFound = "Could not find target entity to dup: ";
         int missing = type;
         new StringBuffer().append(notFound).append(missing).toString();
         return null;
      } else {
         Entity clone;
         (clone = Entity.spawn(target.type, target.posX, target.posY)).maxVelX = 16384;
         clone.maxVelY = 16384;
         clone.spriteIndex = target.spriteIndex;
         clone.state = 0;
         clone.subState = target.subState;
         clone.accelY = target.accelY;
         clone.flags = 1;
         clone.parent = target;
         target.posX = 0;
         target.posY = 0;
         target.velX = 0;
         target.velY = 0;
         if (!listSwapped) {
            target.flags |= 2;
         }

         return clone;
      }
   }

   public static final void render(Graphics g) {
      // Skipping draws only the bars, so the rest of the scene is not shown while the script
      // fast-forwards.
      if (skipping) {
         TextListBox.drawBars(g);
      } else {
         // Mode 2 collapses the bars to the screen centre and shows no world, only the bars, the
         // soft keys and the focus icon.
         if (viewMode == 2) {
            TextListBox.drawBars(g);
            GameFlow.renderSoftKeys(g, 9);
            if (focusId != 0xFFFF) {
               GameUtil.drawSlotIcon(focusId, MainCanvas.centerX, TextListBox.bottomBarY + 8, 1, 9, 1, g);
            }
         } else {
            if (showBackdrop) {
               TileMap.render(g);
            }

            Entity.renderAll(g);
            ParticleSystem.render(g);
            TextListBox.drawBars(g);
            if (viewMode == 3) {
               StageResult.paint(g);
            } else {
               if (targetId != 0xFFFF) {
                  // Each value is drawn twice, the second time one pixel lower with a different
                  // colour argument, which gives it a shadowed look.
                  GameUtil.drawTextAt(targetId, MainCanvas.centerX - 16, MainCanvas.screenHeight - 10, 1, 8, 1, g);
                  GameUtil.drawTextAt(targetId, MainCanvas.centerX + 1 - 16, MainCanvas.screenHeight - 9, 1, 9, 1, g);
                  GameUtil.drawTextAt(waitTicks, MainCanvas.centerX + 16, MainCanvas.screenHeight - 10, 1, 8, 1, g);
                  GameUtil.drawTextAt(waitTicks, MainCanvas.centerX + 16, MainCanvas.screenHeight - 9, 1, 9, 1, g);
               }

               if (viewMode != 4 && viewMode != 5) {
                  // Once the bars have settled, the clip keeps a 13 by 12 region of image 18
                  // starting at 129,32 in view, placed just above the speaker. The image is loaded
                  // on first use.
                  if (activeEntity != null && TextListBox.isSettled()) {
                     int x = Viewport.worldToScreenX(activeEntity.posX) + 4;
                     int y = Viewport.worldToScreenY(activeEntity.posY) - 14;
                     g.setClip(x, y, 13, 12);
                     if (GameAssets.images[18] == null) {
                        GameAssets.getImage(18);
                     }

                     g.drawImage(GameAssets.images[18], x - 129, y - 32, 0);
                  }

                  // The text list appears only after the bottom bar has reached its target, so it
                  // never draws over moving bars.
                  if (viewMode == 1 && TextListBox.bottomBarY == TextListBox.targetBottomBarY) {
                     TextListBox.drawDefaultList(g);
                  }

                  GameUtil.drawSlotIcon(148, MainCanvas.screenWidth - 2, MainCanvas.screenHeight - 12, 1, 9, 2, g);
               }

               if (viewMode == 1) {
                  // While the bars have not met in the middle, a one-pixel white line marks the
                  // inner edge of each bar.
                  if (TextListBox.topBarHeight < MainCanvas.centerY) {
                     g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                     g.setColor(16777215);
                     g.fillRect(0, TextListBox.topBarHeight, MainCanvas.screenWidth, 1);
                     g.fillRect(0, TextListBox.bottomBarY, MainCanvas.screenWidth, 1);
                  }

                  if (focusId != 0xFFFF) {
                     GameUtil.drawSlotIcon(focusId, MainCanvas.centerX, TextListBox.bottomBarY + 8, 1, 9, 1, g);
                  }
               }
            }
         }
      }
   }

   /**
    * Runs one cutscene tick and does nothing once stopped. Entity and particle updates run before
    * the wait check, so actors keep animating during text prompts.
    */
   public static final void update() {
      if (subSceneActive) {
         subSceneActive = false;
      }

      if (!stopped) {
         // Once mode 4's bars settle, they are set past each other and the mode becomes 5, which
         // lets the script loop run again. With centerY 120, the top becomes 152 and the bottom
         // 88.
         if (viewMode == 4 && TextListBox.isSettled()) {
            TextListBox.topBarHeight = MainCanvas.centerY + 32;
            TextListBox.bottomBarY = MainCanvas.centerY - 32;
            TextListBox.targetTopBarHeight = MainCanvas.centerY + 32;
            TextListBox.targetBottomBarY = MainCanvas.centerY - 32;
            viewMode = 5;
         }

         if (followEntity != null) {
            if (facingEnabled) {
               // The camera aims at half the sprite width past the entity. When facing is enabled,
               // the x offset is cameraLead times subState instead of the scripted offset.
               Viewport.panTo(
                  followEntity.posX + (ObjectFactory.cameraLead * followEntity.subState) + (GameAssets.spriteBoxWidth[followEntity.type] >> 1 << 8),
                  followEntity.posY
               );
            } else {
               Viewport.panTo(followEntity.posX + followOffset + (GameAssets.spriteBoxWidth[followEntity.type] >> 1 << 8), followEntity.posY);
            }

            // Scroll speed is set on every follow tick.
            Viewport.setScrollSpeed(56);
         }

         Viewport.update();
         // The skip key uses up this whole tick. From the next tick on, skipping drops waits and
         // snaps walks, so the script runs ahead quickly. Skipping is refused in modes 4 and 5.
         if ((MainCanvas.keyState & 16384) != 0 && viewMode != 4 && viewMode != 5) {
            waiting = false;
            skipping = true;
            MainCanvas.keyState = 0;
         } else {
            Entity.updateAll();
            ParticleSystem.update();
            Entity e;
            int s;
            if (waiting) {
               // The advance keys page through the current text and end the wait only on the last
               // page. Without a speaker, they end it at once.
               if ((MainCanvas.keyState & 64) != 0 || (MainCanvas.keyState & 8192) != 0) {
                  MainCanvas.keyState = 0;
                  if (activeEntity != null) {
                     if (TextListBox.isAtEnd()) {
                        waiting = false;
                     } else {
                        TextListBox.advancePage();
                     }
                  } else {
                     waiting = false;
                  }
               } else if ((MainCanvas.keyState & 8) != 0) {
                  TextListBox.scrollUp();
               } else if ((MainCanvas.keyState & 512) != 0) {
                  TextListBox.scrollDown();
               } else if (!skipping) {
                  return;
               }
            }

            for (s = 0; s < entities.length; s++) {
               if (entities[s] != null) {
                  e = entities[s];
                  // A state of 1 + n means the entity is walking toward slotTargetX[n] at accumX
                  // per tick. It snaps to the target once it reaches or passes it, or at once when
                  // skipping. State 253 is command 4's marker, not a walk.
                  if (entities[s].state != 0 && entities[s].state != 253) {
                     // For example, state 3 means walk slot 2; accumX holds a signed speed that is
                     // applied as velX on every tick.
                     int slot = e.state - 1;
                     e.velX = e.accumX;
                     if (e.accumX > 0 && e.posX >= slotTargetX[slot]
                        || e.accumX < 0 && e.posX <= slotTargetX[slot]
                        || skipping) {
                        e.accumX = 0;
                        e.state = 0;
                        movingSlots[slot] = false;
                        e.posX = slotTargetX[slot];
                        e.velX = 0;
                        e.velY = 0;
                     }
                  }
               }
            }

            // A blocking slot holds both the countdown and the script until its entity's walk
            // finishes.
            if (blockingSlot == 0xFFFF || entities[blockingSlot].state == 0) {
               waitTicks--;
               blockingSlot = 0xFFFF;
            }

            try {
               // Commands run back to back within one tick until one of them sets a wait, blocks,
               // stops or switches to view mode 4.
               while (waitTicks <= 0
                  && !waiting
                  && blockingSlot == 0xFFFF
                  && !stopped
                  && viewMode != 4) {
                  // high nibble selects the command, low nibble the entity slot or sub-command
                  int cmd = scriptStream.readUnsignedByte();
                  s = cmd & 15;
                  e = entities[s];
                  switch (cmd >> 4) {
                     case 0:
                        // Places the actor relative to the base origin, then drops it onto the
                        // ground.
                        e.posX = baseX + (scriptStream.readShort() << 8);
                        e.posY = baseY + (scriptStream.readShort() << 8);
                        moveEntity(e);
                        continue;
                     case 1: {
                        int walkSlot = 0;

                        // Claims the first free walk channel out of four.
                        while (walkSlot < movingSlots.length && movingSlots[walkSlot]) {
                           walkSlot++;
                        }

                        if (walkSlot < movingSlots.length) {
                           // Stores the target x relative to baseX and the speed magnitude, and
                           // flips the sign when the target lies to the left. From x 50000 toward
                           // 40000 at speed 512, accumX becomes -512.
                           slotTargetX[walkSlot] = baseX + (scriptStream.readShort() << 8);
                           movingSlots[walkSlot] = true;
                           e.state = 1 + walkSlot;
                           e.accumX = scriptStream.readUnsignedShort();
                           if (e.posX > slotTargetX[walkSlot]) {
                              e.accumX = -e.accumX;
                           }
                        } else {
                           String limitMessage = "Too many characters moving. lim: ";
                           int limit = movingSlots.length;
                           new StringBuffer().append(limitMessage).append(limit).toString();
                        }
                        continue;
                     }
                     case 2:
                        // Raw velocities in position units per tick.
                        e.velX = scriptStream.readShort();
                        e.velY = scriptStream.readShort();
                        continue;
                     case 3:
                        // Follows the actor and jumps the camera at once; command 7 follows with a
                        // smooth pan only.
                        followEntity = e;
                        followOffset = scriptStream.readByte() << 8;
                        if (facingEnabled) {
                           Viewport.snapTo(
                              followEntity.posX
                                 + (ObjectFactory.cameraLead * followEntity.subState)
                                 + (GameAssets.spriteBoxWidth[followEntity.type] >> 1 << 8),
                              followEntity.posY
                           );
                        } else {
                           Viewport.snapTo(followEntity.posX + followOffset + (GameAssets.spriteBoxWidth[followEntity.type] >> 1 << 8), followEntity.posY);
                        }
                        continue;
                     case 4: {
                        int anim = scriptStream.readUnsignedByte();
                        Entity.setAnimation(e, anim);
                        // Type 8 playing animation 7 gets pivot 16, flag bit 32 and a particle
                        // burst at its box centre-bottom with a random angle. State 253 marks it
                        // so walk handling ignores it and the next text command removes it.
                        if (e.type == 8 && anim == 7) {
                           e.pivotX = 16;
                           e.flags |= 32;
                           ParticleSystem.spawnFull(
                              34, 16, e.posX + (e.getRight() / 2 << 8), e.posY + (e.getBottom() << 8), 0, 0, 0, 0, GameUtil.randomInt(360)
                           );
                           e.state = 253;
                        }
                        continue;
                     }
                     case 5: {
                        int accel = scriptStream.readUnsignedByte();
                        // The byte becomes fixed-point gravity, and flag bit 1 is set on the
                        // entity.
                        e.accelY = accel << 8;
                        e.flags |= 1;
                        continue;
                     }
                     case 6:
                        // Signed facing; the camera lead multiplies by it when facingEnabled is
                        // true.
                        e.subState = scriptStream.readByte();
                        continue;
                     case 7:
                        followEntity = e;
                        followOffset = scriptStream.readByte() << 8;
                        continue;
                     case 8:
                        blockingSlot = s;
                        continue;
                     case 9:
                        if (!skipping) {
                           // A low nibble of n pauses the script for about n + 1 ticks; see
                           // waitTicks.
                           waitTicks = 1 + s;
                        }
                        continue;
                     case 10: {
                        // Starts a text page for this speaker and waits for a key unless skipping;
                        // any type 8 entity marked 253 by command 4 is killed.
                        TextListBox.reset();
                        activeEntity = e;
                        if (!skipping) {
                           waiting = true;
                        }

                        TextListBox.loadTextById(scriptStream.readUnsignedShort());
                        Entity current = Entity.activeHead;

                        while (current != null) {
                           if (current.type == 8 && current.state == 253) {
                              current.alive = false;
                           }

                           current = current.next;
                        }
                        continue;
                     }
                     case 11:
                        // Ors extra flag bits into the entity; no bit is ever cleared here.
                        e.flags |= scriptStream.readUnsignedByte();
                        continue;
                     case 12: {
                        Entity spawned;
                        (spawned = Entity.spawn(scriptStream.readUnsignedByte(), 0, 0)).maxVelX = 16384;
                        spawned.maxVelY = 16384;
                        scriptStream.readUnsignedByte();
                        spawned.flags = 1;
                        spawned.posX = baseX + (scriptStream.readShort() << 8);
                        spawned.posY = baseY + (scriptStream.readShort() << 8);
                        entities[s] = spawned;
                        moveEntity(spawned);
                        continue;
                     }
                     case 13:
                        // Puts a clone of the nearest world entity of the read type into the slot.
                        entities[s] = duplicateEntity(scriptStream.readUnsignedByte());
                        moveEntity(entities[s]);
                        continue;
                     case 14:
                        // Removes the actor and, for a clone, also kills its original, so the
                        // original is not restored at stop.
                        e.alive = false;
                        if (e.parent != null) {
                           e.parent.alive = false;
                           e.parent = null;
                        }

                        entities[s] = null;
                        continue;
                  }

                  // Only command bytes whose high nibble is 15 get here, since every other case
                  // continues; the low nibble then picks a sub-command.
                  switch (s) {
                     case 0:
                        // Shifts the origin used by all later relative positions.
                        baseX += scriptStream.readShort() << 8;
                        baseY += scriptStream.readShort() << 8;
                        break;
                     case 1:
                        scriptStream.readShort();
                        break;
                     case 2:
                        // Waits for a key without changing the speaker.
                        if (!skipping) {
                           waiting = true;
                        }
                        break;
                     case 3:
                        // Parks the world's entity list and activates the saved one, which is null
                        // on the first swap, so later spawns go into the scene's own list.
                        if (!listSwapped) {
                           listSwapped = true;
                           Entity savedHead = savedEntities;
                           Entity savedTail = savedEntitiesTail;
                           savedEntities = Entity.activeHead;
                           savedEntitiesTail = Entity.activeTail;
                           Entity.activeHead = savedHead;
                           Entity.activeTail = savedTail;
                        }
                        break;
                     case 4:
                        // Chains into another cutscene: stop(false) restores actors but keeps the
                        // stream, and start reopens at the new key with facing 1. The loop then
                        // carries on reading from the new stream.
                        subSceneId = scriptStream.readUnsignedShort();
                        subSceneActive = true;
                        scriptStream.readUnsignedByte();
                        stop(false);
                        start(subSceneId, 0, 0, 1);
                        break;
                     case 5:
                        focusId = scriptStream.readShort();
                        scriptStream.readByte();
                        scriptStream.readByte();
                        break;
                     case 6:
                        // Places the camera directly, relative to the base origin, without
                        // panning.
                        Viewport.cameraX = baseX + (scriptStream.readShort() << 8);
                        Viewport.cameraY = baseY + (scriptStream.readShort() << 8);
                        break;
                     case 7:
                        scriptStream.readUnsignedByte();
                        scriptStream.readUnsignedByte();
                        scriptStream.readUnsignedShort();
                        break;
                     case 8:
                        scriptStream.readUnsignedByte();
                        scriptStream.readUnsignedShort();
                        break;
                     case 9: {
                        // Ends the cutscene and requests screen state nextState. A value of 7 is
                        // ignored while no tile map is loaded, and the stream is closed only for
                        // state 2.
                        byte nextState = scriptStream.readByte();
                        if (nextState == 7 && !TileMap.loaded) {
                           break;
                        }

                        stop(nextState == 2);
                        GameFlow.nextScreenState = nextState;
                        return;
                     }
                     case 10: {
                        // The low nibble of the packed byte picks the source actor and the high
                        // nibble goes to the particle call. Byte offsets are shifted into position
                        // units.
                        int effect = scriptStream.readUnsignedByte();
                        int packed = scriptStream.readUnsignedByte();
                        Entity source = entities[packed & 15];
                        ParticleSystem.spawn(
                           effect,
                           packed >> 4,
                           source.posX + (scriptStream.readByte() << 8),
                           source.posY + (scriptStream.readByte() << 8),
                           scriptStream.readShort(),
                           scriptStream.readShort(),
                           scriptStream.readShort(),
                           scriptStream.readShort()
                        );
                        break;
                     }
                     case 11:
                        followEntity = null;
                        break;
                     case 12:
                        // A zero byte makes the camera use subState for its lead; any other value
                        // switches to followOffset.
                        facingEnabled = scriptStream.readByte() == 0;
                        break;
                     case 13:
                        // Sets the bar targets that TextListBox moves toward. Mode 2 sets them
                        // immediately, and 3 or unknown values are stored without moving the bars.
                        // With screenHeight 320 and centerY 160, mode 4 aims the top at 240 and
                        // the bottom at 80.
                        viewMode = scriptStream.readUnsignedByte();
                        switch (viewMode) {
                           case 0:
                              TextListBox.targetTopBarHeight = 0;
                              TextListBox.targetBottomBarY = MainCanvas.screenHeight;
                              break;
                           case 1:
                              TextListBox.targetTopBarHeight = 40;
                              TextListBox.targetBottomBarY = MainCanvas.screenHeight - 40;
                              break;
                           case 2:
                              TextListBox.topBarHeight = MainCanvas.centerY - 10;
                              TextListBox.bottomBarY = MainCanvas.centerY - 10;
                              TextListBox.targetTopBarHeight = MainCanvas.centerY - 10;
                              TextListBox.targetBottomBarY = MainCanvas.centerY - 10;
                              break;
                           case 3:
                           default:
                              String invalidMessage = "Invalid view # ";
                              new StringBuffer().append(invalidMessage).append(viewMode).toString();
                              break;
                           case 4:
                              TextListBox.targetTopBarHeight = MainCanvas.screenHeight - (MainCanvas.centerY >> 1);
                              TextListBox.targetBottomBarY = MainCanvas.centerY >> 1;
                        }
                        break;
                     case 14:
                        targetId = scriptStream.readUnsignedShort();
                        break;
                     case 15:
                        // stop(true) sets stopped, which ends the command loop.
                        stop(true);
                        break;
                  }
               }

               return;
            } catch (Exception ex) {
               ex.printStackTrace();
               stop(true);
               return;
            }
         }
      }
   }

   /**
    * Drops an entity straight down under gravity until it rests. Collision is checked at the
    * horizontal centre and bottom edge of its sprite box.
    */
   public static final void moveEntity(Entity entity) {
      entity.accelY = 4;

      int lastY = -1;

      // let the entity fall until it comes to rest
      while (lastY != entity.posY) {
         lastY = entity.posY;
         entity.velY += entity.accelY;
         entity.velX = GameUtil.clamp(entity.velX, -entity.maxVelX, entity.maxVelX);
         entity.velY = GameUtil.clamp(entity.velY, -entity.maxVelY, entity.maxVelY);
         int left = entity.posX + (GameAssets.spriteBoxX[entity.type] << 8);
         int top = entity.posY + (GameAssets.spriteBoxY[entity.type] << 8);
         int halfWidth = GameAssets.spriteBoxWidth[entity.type] << 7;
         int height = GameAssets.spriteBoxHeight[entity.type] << 8;
         TileMap.moveObject(left + halfWidth, top + height, entity.velX, entity.velY, entity);
         // 256 is one unit in the shifted scale, so this probes just below the foot point; a
         // result of -2 sets bit 1 of hitPoints.
         if (TileMap.hitTest(left + halfWidth, top + height + 256) == -2) {
            entity.hitPoints |= 1;
         }

         entity.posY += entity.velY;
      }
   }

   /**
    * Lets other threads run.
    */
   public static final void yieldCpu() {
      Thread.yield();
   }
}
