/*
 * Loads a level and keeps its collision geometry in fixed point with 8 fraction bits, where a 16
 * px tile is 4096. loadTilemap reads tile data into HudColors, creates objects through
 * ObjectFactory, reads static segments into the parallel rect arrays, and sets the viewport bounds
 * and focus. Each segment is a horizontal or vertical line, and the low two bits of its flags pick
 * the side it faces. updateRects appends segments for registered objects after the static ones and
 * sets activeRectCount, which hitTest and moveObject scan; snapToGround looks only at static
 * segments.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
   /**
    * Normal for each side value: 0 faces negative y, 1 positive y, 2 negative x and 3 positive x.
    */
   private static final int[] DIR_X = new int[]{0, 0, -1, 1};
   private static final int[] DIR_Y = new int[]{-1, 1, 0, 0};
   public static int mapWidth = 0;
   public static int mapHeight = 0;
   public static int rectCount = 0;
   private static int activeRectCount = 0;
   /**
    * 512 entries, shared by the static segments and up to three segments per registered object.
    */
   public static int[] rectX;
   public static int[] rectY;
   public static int[] rectSize;
   public static byte[] rectFlags;
   public static Entity[] objects;
   public static boolean loaded;
   public static boolean fallKills;
   public static boolean useTestMap;
   public static boolean cutsceneActive;
   private static final int[] AXIS_X;
   private static final int[] AXIS_Y;

   static {
      rectX = new int[512];
      rectY = new int[512];
      rectSize = new int[512];
      rectFlags = new byte[512];
      objects = new Entity[48];
      loaded = false;
      fallKills = false;
      useTestMap = false;
      cutsceneActive = false;
      AXIS_X = new int[]{0, 0, 0, 4096};
      AXIS_Y = new int[]{0, 4096, 0, 0};
   }

   public static final void render(Graphics graphics) {
      if (loaded) {
         HudColors.scrollBy(Viewport.viewX, Viewport.viewY);
         HudColors.paint(graphics, Viewport.viewX, Viewport.viewY);
      }

   }

   public static final void loadTilemap(int mapId) {
      loaded = false;
      GameFlow.loadProgress = 0;
      MainCanvas.repaintScreen();

      for (int i = 0; i < objects.length; ++i) {
         objects[i] = null;
      }

      // Game mode 2 loads file 201 for map 6 and file 235 for every other map. Mode 4 maps maps 1
      // to 3 onto files 220 to 222. Other modes keep mapId, and mode 0 may switch to the test
      // file.
      boolean testMap = false;
      int fileId = mapId;
      if (GameFlow.gameMode == 0) {
         testMap = useTestMap;
      } else if (GameFlow.gameMode == 2) {
         switch (mapId) {
            case 6:
               fileId = 201;
               break;
            default:
               fileId = 235;
         }
      } else if (GameFlow.gameMode == 4) {
         switch (mapId) {
            case 1:
               fileId = 220;
               break;
            case 2:
               fileId = 221;
               break;
            case 3:
               fileId = 222;
         }
      }

      new StringBuffer().append("Attempting to load a tilemap: ").append(fileId).toString();
      Entity.releaseAll();
      GameFlow.loadProgress = 10;
      MainCanvas.repaintScreen();

      try {
         DataInputStream in;
         if (testMap) {
            in = GameUtil.openResource(new StringBuffer().append("test").append(fileId).append(".pmp").toString());
         } else if (GMIDlet.bundledMaps) {
            in = GameUtil.openResource("all.pmp");
            GameUtil.seekToKey(in, fileId);
         } else {
            in = GameUtil.openResource(new StringBuffer().append(fileId).append(".pmp").toString());
         }

         HudColors.mapWidth = mapWidth = in.readShort();
         HudColors.mapHeight = mapHeight = in.readShort();
         in.readFully(HudColors.mapData, 0, HudColors.mapWidth * HudColors.mapHeight);
         // rowBase sits 18 rows above the bottom of the map.
         HudColors.rowBase = HudColors.mapHeight - 13 - 5;
         HudColors.scrollX = -MainCanvas.fixedCenterX;
         HudColors.scrollY = -MainCanvas.fixedCenterY;
         HudColors.rowOffset = 0;
         GameFlow.loadProgress = 20;
         MainCanvas.repaintScreen();
         Thread.yield();
         // The object count is 0..255. With 35 objects the step is 1 and the increment is 2, so
         // progress rises by 2 for each object after the first.
         int objectCount = in.readByte() & 255;
         int progressStep = objectCount / 70;
         int progressIncrement = 70 / objectCount;
         if (progressIncrement == 0) {
            progressIncrement = 1;
         }

         if (progressStep == 0) {
            progressStep = 1;
         }

         int i = 0;

         while (i < objectCount) {
            if (progressStep % (i + 1) == 1) {
               GameFlow.loadProgress += progressIncrement;
               MainCanvas.repaintScreen();
            }

            Thread.yield();
            // Each object record is 11 bytes: the type, x and y in pixels as 16-bit values, and
            // six parameter bytes.
            byte objectType = in.readByte();
            int x = in.readShort() << 8;
            int y = in.readShort() << 8;
            int param1 = in.readByte();
            int param2 = in.readByte();
            byte param3 = in.readByte();
            byte param4 = in.readByte();
            byte param5 = in.readByte();
            byte param6 = in.readByte();
            Entity created;
            switch (objectType) {
               case 0:
                  if (ObjectFactory.player == null) {
                     y -= 1024;
                     int playerType = 0;
                     if (param2 == 1) {
                        playerType = 91;
                     }

                     ObjectFactory.player = ObjectFactory.createEntity(playerType, 1, x, y, param1, param2, param3, param4, param5, param6);
                  }
                  break;
               default:
                  ObjectFactory.createEntity(objectType, 0, x, y, param1, param2, param3, param4, param5, param6);
                  break;
               case 8:
               case 13:
               case 17:
               case 27:
               case 28:
               case 36:
               case 72:
                  created = ObjectFactory.createEntity(objectType, 0, x, y, param1, param2, param3, param4, param5, param6);
                  // Packs the spawn position in pixels, with x in the high 16 bits and y in the
                  // low 16: x of 10 px and y of 20 px give 10 * 65536 + 20.
                  created.accumY = x << 8 & -65536 | y >> 8;
                  break;
               case 29:
               case 30:
               case 31:
               case 32:
               case 37:
               case 38:
               case 40:
               case 41:
               case 42:
               case 52:
               case 53:
               case 58:
               case 62:
               case 63:
               case 64:
               case 67:
               case 68:
               case 69:
               case 70:
               case 71:
               case 73:
                  ObjectFactory.createEntity(objectType, 1, x, y, param1, param2, param3, param4, param5, param6);
                  break;
               case 14:
                  // Type 14 creates no entity but sets level options: param3 becomes levelMode (69
                  // maps to 6), a nonzero param4 sets spawnFlags, and param1 of 1 turns on
                  // fallKills.
                  switch (param3) {
                     case 0:
                        ObjectFactory.levelMode = 0;
                        break;
                     case 69:
                        ObjectFactory.levelMode = 6;
                        break;
                     default:
                        ObjectFactory.levelMode = param3;
                  }

                  if (param4 != 0) {
                     ObjectFactory.spawnFlags = param4;
                  }

                  fallKills = param1 == 1;
                  if (GameFlow.gameMode == 2) {
                     if (mapId == 4) {
                        param1 += 10;
                        ++param2;
                     }

                     if (mapId == 5) {
                        param1 += 20;
                        param2 += 2;
                     }
                  }

                  HudColors.configure(param1, param2);
            }

            ++i;
         }

         if (GameFlow.gameMode == 2) {
            GameLogic.assignEnemyTypes();
         }

         // Segment table: a 16-bit count, then a format byte whose bits 1 and 2 make x and y
         // 16-bit instead of 8-bit. Each segment then gives cell x, cell y, its length in cells
         // and a flags byte.
         rectCount = in.readShort();
         activeRectCount = rectCount;
         int rectFormat = in.readUnsignedByte();
         boolean wideX = (rectFormat & 1) != 0;
         boolean wideY = (rectFormat & 2) != 0;
         int r = 0;

         while (r < rectCount) {
            Thread.yield();
            int cellX = wideX ? in.readUnsignedShort() : in.readUnsignedByte();
            int cellY = wideY ? in.readUnsignedShort() : in.readUnsignedByte();
            rectX[r] = cellX * 4096;
            rectY[r] = cellY * 4096;
            int cells = in.readUnsignedByte();
            rectSize[r] = 512 + cells * 4096;
            rectFlags[r] = in.readByte();
            // Horizontal sides grow by 6 px at each end; side 2 moves 6 px left and side 3 moves 6
            // px right. Cell x 3, length 2 and side 0 give rectX 12288 - 1536 = 10752 and size 512
            // + 8192 + 3072 = 11776.
            switch (rectFlags[r] & 3) {
               case 0:
               case 1:
                  rectX[r] -= 1536;
                  rectSize[r] += 3072;
                  break;
               case 2:
                  rectX[r] -= 1536;
                  break;
               case 3:
                  rectX[r] += 1536;
            }

            ++r;
         }

         GameFlow.loadProgress = 100;
         MainCanvas.repaintScreen();
         HudColors.readColumns(in);
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      int minX = MainCanvas.fixedCenterX;
      int minY = -MainCanvas.fixedHeight;
      // Bounds come from the map size in fixed point: a map 40 tiles wide gives 40 * 16 << 8 =
      // 163840, less fixedCenterX.
      int maxX = (mapWidth * 16 << 8) - MainCanvas.fixedCenterX;
      int maxY = (mapHeight * 16 << 8) - MainCanvas.fixedCenterY;
      if (ObjectFactory.levelMode == 6) {
         // levelMode 6 narrows the horizontal scroll by 176 px (45056) on each side.
         minX += 45056;
         maxX -= 45056;
      }

      if (MainCanvas.screenHeight > 300) {
         maxY -= 512;
      }

      Viewport.setBounds(minX, minY, maxX, maxY);
      // The focus is the player's x, plus cameraLead times subState, plus half its box width; this
      // needs ObjectFactory.player to be set by now.
      int focusX = ObjectFactory.player.posX + ObjectFactory.cameraLead * ObjectFactory.player.subState + (GameAssets.spriteBoxWidth[ObjectFactory.player.type] >> 1 << 8);
      int focusY = ObjectFactory.player.posY;
      Viewport.setFocus(focusX, focusY);
      HudColors.setViewport(focusX, focusY, MainCanvas.screenWidth, MainCanvas.screenHeight, false);
      // loaded is set last, so render draws nothing while a map is half loaded.
      loaded = true;
   }

   /**
    * Scans the active segments in array order, after shifting the probe point by the side's
    * offset. A horizontal segment covers rectSize in x and 4096 in y from its corner; a vertical
    * one covers 4096 in x and rectSize in y. The first match returns -1 if flag bit 4 is set,
    * otherwise -2; no match returns -3. For the 10752 segment at y 8192, the point (12000, 9000)
    * gives dx 1248 and dy 808, which is a hit.
    */
   public static final int hitTest(int x, int y) {
      int[] axisX = AXIS_X;
      int[] axisY = AXIS_Y;
      int r = 0;

      for (int count = activeRectCount; r < count; ++r) {
         int side = rectFlags[r] & 3;
         boolean horizontal = side < 2;
         int dx = x + axisX[side] - rectX[r];
         if (dx >= 0 && (!horizontal ? 4096 : rectSize[r]) >= dx) {
            int dy = y + axisY[side] - rectY[r];
            if (dy >= 0 && (!horizontal ? rectSize[r] : 4096) >= dy) {
               return (rectFlags[r] & 4) != 0 ? -1 : -2;
            }
         }
      }

      return -3;
   }

   /**
    * Picks the static side-0 segment with the largest rectY whose span strictly contains the box's
    * center x and whose rectY does not exceed the box bottom. If bottom - rectY is under 12288 (48
    * px), posY is set to rectY minus 2 px minus the box height. The value 65535 marks that no
    * segment was found.
    */
   public static final void snapToGround(Entity entity) {
      int left = entity.posX + (GameAssets.spriteBoxX[entity.type] << 8);
      int top = entity.posY + (GameAssets.spriteBoxY[entity.type] << 8);
      int width = GameAssets.spriteBoxWidth[entity.type] << 8;
      int height = GameAssets.spriteBoxHeight[entity.type] << 8;
      int centerX = left + width / 2;
      int bottom = top + height;
      int best = 65535;

      for (int r = 0; r < rectCount; ++r) {
         boolean horizontal = (rectFlags[r] & 2) == 0;
         int rectLeft = rectX[r];
         int rectRight = rectLeft + (horizontal ? rectSize[r] : 0);
         if (horizontal && rectLeft < centerX && centerX < rectRight && rectY[r] <= bottom && (rectFlags[r] & 3) == 0 && (best == 65535 || rectY[r] > rectY[best])) {
            best = r;
         }
      }

      if (best != 65535 && bottom - rectY[best] < 12288) {
         entity.posY = rectY[best] - 512 - height;
      }
   }

   /**
    * Adds to the first free slot, or clears the first slot holding the entity. When all 48 slots
    * are full the entity is not added, and adding the same entity twice takes two slots.
    */
   public static final void registerObject(Entity entity, boolean add) {
      int i;
      if (add) {
         for (i = 0; i < objects.length; ++i) {
            if (objects[i] == null) {
               objects[i] = entity;
               return;
            }
         }
      } else {
         for (i = 0; i < objects.length; ++i) {
            if (objects[i] == entity) {
               objects[i] = null;
               return;
            }
         }
      }

   }

   // Appends collision segments for registered objects near the given x position.
   public static final void updateRects(int viewX) {
      // Writing starts at rectCount on every call, so the previous call's object segments are
      // overwritten rather than piling up.
      int count = rectCount;

      for (int i = 0; i < objects.length; ++i) {
         Entity entity;
         if ((entity = objects[i]) != null) {
            int parentX = entity.parent != null ? entity.parent.posX : 0;
            int offsetX = entity.posX + parentX - viewX;
            int halfRange;
            // Only objects whose x, plus any parent's x, lies within half of cellSize + 4096 of
            // viewX get segments.
            if (-(halfRange = Entity.cellSize + 4096 >> 1) < offsetX && offsetX < halfRange) {
               int left = entity.posX + (GameAssets.spriteBoxX[entity.type] << 8);
               int top = entity.posY + (GameAssets.spriteBoxY[entity.type] << 8);
               int right = left + (GameAssets.spriteBoxWidth[entity.type] << 8);
               int bottom = top + (GameAssets.spriteBoxHeight[entity.type] << 8);
               if (entity.parent != null) {
                  left += entity.parent.posX;
                  top += entity.parent.posY;
                  right += entity.parent.posX;
                  bottom += entity.parent.posY;
               }

               // The top is widened by 2 px on each side and lowered by 4 px; the walls hang from
               // it to 8 px below the box bottom, and type 11 gets no walls.
               left -= 512;
               right += 512;
               top += 1024;
               rectFlags[count] = 0;
               rectY[count] = top;
               rectX[count] = left;
               rectSize[count] = right - left;
               ++count;
               if (entity.type != 11) {
                  rectFlags[count] = 2;
                  rectY[count] = top;
                  rectX[count] = left;
                  rectSize[count] = bottom + 2048 - top;
                  ++count;
                  rectFlags[count] = 3;
                  rectY[count] = top;
                  rectX[count] = right;
                  rectSize[count] = bottom + 2048 - top;
                  ++count;
               }
            }
         }
      }

      activeRectCount = count;
   }

   // Clips the movement (dx, dy) from (x, y) against the collision segments, sliding along any surface hit.
   public static final boolean moveObject(int x, int y, int dx, int dy, Entity entity) {
      int[] dirX = DIR_X;
      int[] dirY = DIR_Y;
      boolean hit = false;
      if (dx == 0 && dy == 0) {
         return hit;
      } else {
         // hitPoints collects contact bits: 32 for any hit, 1 for a horizontal segment, 8 for a
         // hit within 8 px of its end, 2 for a side-3 wall and 4 for a side-2 wall.
         entity.hitPoints = 0;
         int count = activeRectCount;

         // A second pass runs only after a hit and retests the slid motion, so a corner can clip
         // motion against two segments.
         for (int pass = 0; pass < 2; ++pass) {
            for (int r = 0; r < count; ++r) {
               boolean horizontal = (rectFlags[r] & 2) == 0;
               int left = rectX[r];
               int right = left + (horizontal ? rectSize[r] : 0);
               if (left - 16384 <= x && x <= right + 16384) {
                  int top = rectY[r];
                  int bottom = top + (horizontal ? 0 : rectSize[r]);
                  if (!horizontal) {
                     top += 128;
                  }

                  int relX = x - (left + right >> 1);
                  int relY = y - (top + bottom >> 1);
                  int endX = relX + dx;
                  int endY = relY + dy;
                  int side = rectFlags[r] & 3;
                  int normalX = dirX[side];
                  int normalY = dirY[side];
                  // These are distances along the normal from the segment midpoint, scaled by 256.
                  // A hit needs the start on the facing side and the end behind it.
                  int startDist = normalX * relX + normalY * relY << 8;
                  int endDist = normalX * endX + normalY * endY << 8;
                  int approach = normalX * dx + normalY * dy;
                  if (startDist >= 0 && endDist < 0 || startDist > 0 && endDist <= 0) {
                     // t is the fraction of the move up to contact, in 1/256 units. Example: side
                     // 0, starting 2 px in front (relY -512), with dx 256 and dy 1024, gives
                     // startDist 131072, endDist -131072, approach -1024 and t 128, so hitDx is
                     // 128 and hitDy is 512. The slide is then -128, giving dx 256 and dy 512: the
                     // full x move stays and y stops at the surface.
                     int t = -startDist / approach;
                     int hitDx = t * dx >> 8;
                     int hitX = x + hitDx;
                     if (horizontal && (hitX < left - 128 || hitX > right + 128)) {
                        continue;
                     }

                     int hitDy = t * dy >> 8;
                     int hitY = y + hitDy;
                     if (!horizontal && (hitY < top || hitY > bottom)) {
                        continue;
                     }

                     // The leftover motion is projected on the segment tangent (normalY,
                     // -normalX); that part is kept, while the part that goes through the surface
                     // is dropped.
                     int slide = (dx - hitDx) * normalY + (dy - hitDy) * -normalX;
                     entity.hitPoints |= 32;
                     hit = true;
                     if (horizontal) {
                        if (hitX < left + 2048 || hitX > right - 2048) {
                           entity.hitPoints |= 8;
                        }

                        entity.hitPoints |= 1;
                     } else {
                        entity.hitPoints |= normalX > 0 ? 2 : 4;
                     }

                     // With flag 128, landing on a horizontal segment while moving down turns
                     // hitDy into -0.875 of itself, or 0 if that is under 1 px.
                     if ((entity.flags & 128) != 0 && horizontal && dy > 0) {
                        int bounce = hitDy * -224 >> 8;
                        hitDy = GameUtil.abs(bounce) < 256 ? 0 : bounce;
                     }

                     dx = hitDx + slide * normalY;
                     dy = hitDy + slide * -normalX;
                  }
               }
            }

            if (!hit) {
               break;
            }
         }

         entity.velX = dx;
         entity.velY = dy;
         return hit;
      }
   }

   public static final void yieldCpu() {
      Thread.yield();
   }
}
