/*
 * Keeps pooled game objects on a singly linked active list and draws them, backed by a free pool
 * of 256 entities that the static initializer builds. obtain pops an entity from the pool and
 * resets it, and spawn or spawnFirst then links it into the active list. Each updateAll pass first
 * applies any pending state change, then moves each entity and tests its box against the entities
 * recorded by the previous renderAll. It then steps the animation and finally returns every entity
 * that is no longer alive to the pool. renderAll draws the visible entities and rebuilds that
 * collision list. Positions and velocities are fixed point with 8 fractional bits, so pixels are
 * value >> 8.
 */
import javax.microedition.lcdui.Graphics;

public final class Entity {
    /**
     * Indexes the per-type GameAssets tables (sprite box, image, first animation slot); negative
     * types get no sprite setup in obtain and are not drawn.
     */
    public byte type;
    /**
     * When parent is set, posX/posY are offsets that are added to the parent's position to get the
     * world position.
     */
    public int posX;
    public int posY;
    /**
     * Added to the position in updateAll when flag 1 is set, after clamping to ±maxVelX/±maxVelY;
     * for type 20, renderAll also uses velY as a drawn length.
     */
    public int velX;
    public int velY;
    public int maxVelX;
    public int maxVelY;
    public int accumX;
    public int accumY;
    /**
     * Added to velY before the clamp, so it acts as gravity for entities with flag 1.
     */
    public int accelY;
    /**
     * 255 means no change is pending; updateAll copies any other value into state and reports old
     * and new state to the screen's handler.
     */
    public int nextState;
    public int state;
    /**
     * -1 selects the mirrored image in renderFrame, and 1 shifts the animation slot in
     * setAnimation when no mirrored image exists; type 19 is drawn only for values 2..8 or 22, and
     * type 96 passes it to drawCompass.
     */
    public int subState;
    /**
     * Index into the shared frame tables; frameTimer counts down once per updateAll pass before
     * the next frame is taken.
     */
    public int frameIndex;
    public int frameTimer;
    /**
     * Set when the animation reaches a frame whose successor is itself.
     */
    public boolean animDone;
    /**
     * Bits used here: 1 physics, 2 skip drawing, 4 freeze animation, 8 die at animation end, 16
     * skip update, 32 leave out of the collision list, 64 test overlaps, 256 update even off
     * camera, 512 skip tile movement.
     */
    public int flags;
    public int spriteIndex;
    public int pivotX;
    public int pivotY;
    public int hitPoints;
    /**
     * Entities with alive false are unlinked at the end of updateAll and returned to freePool.
     */
    public boolean alive;
    public byte dirFlag;
    public int extra;
    /**
     * Positions are relative to this entity; type 96 reads its parent without a null check while
     * drawing.
     */
    public Entity parent;
    /**
     * The same link serves both the active list and the free pool, so an entity belongs to at most
     * one of them at a time.
     */
    public Entity next;

    /**
     * The tail is kept so that appends and releaseAll run in constant time; updateAll recomputes
     * it after removing dead entities.
     */
    public static Entity activeHead = null;
    public static Entity activeTail = null;
    public static Entity freePool = null;
    /**
     * Filled by renderAll with drawn entities that lack flag 32; updateAll reads it as the set of
     * collision candidates, so overlaps are tested against the previous render. It is sized to
     * match the 256 pooled entities.
     */
    private static Entity[] renderList = new Entity[256];
    private static int renderCount = 0;

    /**
     * Side of the camera-centred square in fixed point; with a 176-pixel screen it is 528 px
     * (135168 units), so entities up to 264 px from the camera on either axis keep updating.
     */
    public final static int cellSize = MainCanvas.screenWidth * 3 << 8;

    public Entity() {}

    /**
     * Clears every field except extra; spriteIndex -1 means no image, and nextState 255 means no
     * pending change.
     */
    public static final Entity reset(Entity ent) {
        ent.nextState = 255;
        ent.type = 0;
        ent.posX = 0;
        ent.posY = 0;
        ent.velX = 0;
        ent.velY = 0;
        ent.maxVelX = 0;
        ent.maxVelY = 0;
        ent.accumX = 0;
        ent.accumY = 0;
        ent.accelY = 0;
        ent.state = 0;
        ent.subState = 0;
        ent.frameIndex = 0;
        ent.frameTimer = 0;
        ent.flags = 0;
        ent.hitPoints = 0;
        ent.spriteIndex = -1;
        ent.pivotX = 0;
        ent.pivotY = 0;
        ent.dirFlag = 0;
        ent.alive = false;
        ent.animDone = false;
        ent.parent = null;
        ent.next = null;
        return ent;
    }

    /**
     * Splices the whole active list onto the front of the pool in one step, which needs activeTail
     * to point at the last node whenever activeHead is set.
     */
    public static final void releaseAll() {
        if (activeHead != null) {
            activeTail.next = freePool;
            freePool = activeHead;
            activeHead = (activeTail = null);
        }
    }

    /**
     * Links ent at the front; the tail changes only if the list was empty.
     */
    public static final Entity pushActive(Entity ent) {
        ent.next = activeHead;
        activeHead = ent;
        if (activeTail == null) {
            activeTail = ent;
        }
        return ent;
    }

    /**
     * Does not clear ent.next, so ent.next must already be null, as obtain leaves it; otherwise
     * the list would continue past the new tail.
     */
    public static final Entity appendActive(Entity ent) {
        if (activeTail == null) {
            activeHead = ent;
        } else {
            activeTail.next = ent;
        }
        return activeTail = ent;
    }

    /**
     * after must already be on the active list; the tail moves only when ent lands at the end.
     */
    public static final Entity insertAfter(Entity ent, Entity after) {
        ent.next = after.next;
        after.next = ent;
        if (ent.next == null) {
            activeTail = ent;
        }
        return ent;
    }

    /**
     * Appending means an entity spawned during updateAll is still reached later in that same pass.
     */
    public static final Entity spawn(int type, int x, int y) {
        return appendActive(obtain(type, x, y));
    }

    /**
     * Placing the entity at the front means one spawned during updateAll is not visited until the
     * next pass.
     */
    public static final Entity spawnFirst(int type, int x, int y) {
        return pushActive(obtain(type, x, y));
    }

    /**
     * Throws when all 256 pooled entities are in use. type is stored as a byte, so values above
     * 127 wrap to negative numbers.
     */
    public static final Entity obtain(int type, int x, int y) {
        if (freePool == null)
            throw new RuntimeException("no entities in pool");

        Entity entity = freePool;
        freePool = freePool.next;
        reset(entity).type = (byte)type;
        entity.alive = true;
        entity.posX = x;
        entity.posY = y;
        // Negative types skip image lookup and animation setup, and renderAll never draws them.
        if (type >= 0) {
            // The first box byte of each Entity.dat record (spriteImage) is the type's image
            // index; -1 means none.
            entity.spriteIndex = GameAssets.spriteImage[entity.type];
            if (entity.spriteIndex == -1) {
                entity.flags |= 2; // Skip rendering
            } else {
                GameAssets.getImage(entity.spriteIndex);
            }

            setAnimation(entity, 0); // Start with animation 0
        }
        return entity;
    }

    /**
     * Walks the whole list, so the cost grows with the number of active entities.
     */
    public static final int countActive() {
        int count = 0;
        for (Entity ent = activeHead; ent != null; ent = ent.next) {
            count++;
        }
        return count;
    }

    /**
     * Runs state changes, physics, overlap tests and animation for each eligible entity in list
     * order, then removes dead entities and rebuilds activeTail.
     */
    public static final void updateAll() {
        for (Entity entity = activeHead; entity != null; entity = entity.next) {
            // Flag 16 skips the entity. Screen 6 updates only isSolidType types, and screens 3 and
            // 11 update only types 0 and 91.
            if ((entity.flags & 16) == 0 && (GameFlow.screenState != 6 || isSolidType(entity.type))
                    && ((GameFlow.screenState != 3 && GameFlow.screenState != 11) || entity.type == 0 || entity.type == 91)) {
                // Skip entities far outside the camera unless they are always updated
                if ((entity.flags & 256) == 0 && (GameFlow.screenState != 2 || GameFlow.screenState == 2 && ObjectFactory.levelMode != 6)) {
                    // The culling test is skipped for flag 256 and on screen 2 when levelMode is
                    // 6; otherwise an entity whose world origin lies outside the cellSize square
                    // around the camera is not updated at all.
                    int wx = entity.posX;
                    int wy = entity.posY;
                    if (entity.parent != null) {
                        wx += entity.parent.posX;
                        wy += entity.parent.posY;
                    }
                    if (!GameUtil.rectsOverlap(wx, wy, 1, 1, Viewport.cameraX - (cellSize >> 1), Viewport.cameraY - (cellSize >> 1), cellSize, cellSize)) {
                        continue;
                    }
                }

                // The handler runs before movement, so it sees the old position. If it sets
                // nextState again, that change is applied on the next pass.
                if (entity.nextState != 255) {
                    int oldState = entity.state;
                    int newState = entity.nextState;
                    entity.state = entity.nextState;
                    entity.nextState = 255;
                    switch (GameFlow.screenState) {
                        case 2:
                            ObjectFactory.setEntityState(entity, oldState, newState);
                            break;
                        case 4:
                            CannonBattle.handleEvent(entity, oldState, newState);
                            break;
                    }
                }

                // The probe point is the bottom centre of the sprite box: halfW uses << 7, which
                // is half the width in fixed point, so a 16 px width gives 2048 (8 px).
                if ((entity.flags & 1) != 0) {
                    entity.velY += entity.accelY;
                    entity.velX = GameUtil.clamp(entity.velX, -entity.maxVelX, entity.maxVelX);
                    entity.velY = GameUtil.clamp(entity.velY, -entity.maxVelY, entity.maxVelY);
                    int ox = entity.posX + (GameAssets.spriteBoxX[entity.type] << 8);
                    int oy = entity.posY + (GameAssets.spriteBoxY[entity.type] << 8);
                    int halfW = GameAssets.spriteBoxWidth[entity.type] << 7;
                    int height = GameAssets.spriteBoxHeight[entity.type] << 8;
                    int vx = entity.velX;
                    int vy = entity.velY;
                    if ((entity.flags & 512) == 0) {
                        TileMap.moveObject(ox + halfW, oy + height, vx, vy, entity);
                    }
                    // Reads entity.velX and velY again rather than vx and vy, so any velocity
                    // change made through the entity during moveObject applies to this step.
                    entity.posX += entity.velX;
                    entity.posY += entity.velY;
                }

                if ((entity.flags & 64) != 0) {
                    // + binds tighter than >>, so the world position in whole pixels is taken
                    // after adding the parent's offset.
                    int baseX = entity.posX + (entity.parent != null ? entity.parent.posX : 0) >> 8;
                    int baseY = entity.posY + (entity.parent != null ? entity.parent.posY : 0) >> 8;
                    int halfW = GameAssets.spriteBoxWidth[entity.type] >> 1;
                    int halfH = GameAssets.spriteBoxHeight[entity.type] >> 1;
                    int ax = GameAssets.spriteBoxX[entity.type] + baseX + halfW;
                    int ay = GameAssets.spriteBoxY[entity.type] + baseY + halfH;

                    // Compares box centres against every entity drawn last render, newest first.
                    // Boxes overlap when the centre distance is below the sum of half sizes:
                    // centres 10 px apart with half widths 6 and 5 give 10 - 11 = -1, which counts
                    // as a hit. Odd sizes are halved with truncation.
                    for (int idx = renderCount - 1; idx >= 0; ) {
                        Entity other;
                        if ((other = renderList[idx]) != entity) {
                            int ox = other.posX + (other.parent != null ? other.parent.posX : 0) >> 8;
                            int halfWO = GameAssets.spriteBoxWidth[other.type] >> 1;

                            int diffX;
                            if ((diffX = ax - (GameAssets.spriteBoxX[other.type] + ox + halfWO)) < 0) {
                                diffX = -diffX;
                            }

                            if ((diffX = diffX - halfW - halfWO) < 0) {
                                int oy = other.posY + (other.parent != null ? other.parent.posY : 0) >> 8;
                                int halfHO = GameAssets.spriteBoxHeight[other.type] >> 1;

                                int diffY;
                                if ((diffY = ay - (GameAssets.spriteBoxY[other.type] + oy + halfHO)) < 0) {
                                    diffY = -diffY;
                                }

                                if ((diffY = diffY - halfH - halfHO) < 0) {
                                    // Screen 2 uses the level's collision handler, and any other
                                    // screen uses the cannon battle one.
                                    if (GameFlow.screenState == 2) {
                                        ObjectFactory.handleCollision(entity, other);
                                    } else {
                                        CannonBattle.resolveHit(entity, other);
                                    }
                                }
                            }
                        }
                        idx -= 1;
                    }
                }

                // frameOffsets maps each frame to its successor, and a frame that maps to itself
                // ends the animation. The end frame is then kept, and on each later expiry
                // animDone is set again and flag 8 clears alive.
                if ((entity.flags & 4) == 0 && --entity.frameTimer < 0) {
                    if (entity.frameIndex == GameAssets.frameOffsets[entity.frameIndex]) {
                        entity.animDone = true;

                        if ((entity.flags & 8) != 0) {
                            entity.alive = false;
                        }
                    }

                    entity.frameIndex = GameAssets.frameOffsets[entity.frameIndex];
                    // The new frame's duration is loaded after the index changes, so each frame
                    // lasts its own time.
                    entity.frameTimer = GameAssets.frameDurations[entity.frameIndex];
                }
            }
        }

        // Remove dead entities from the active list
        while (activeHead != null && !activeHead.alive) {
            // Dead entities at the front are removed first so that the loop below always has a
            // live predecessor to relink from.
            Entity dead;
            activeHead = (dead = activeHead).next;
            dead.next = freePool;
            freePool = dead;
        }

        Entity ent;
        Entity dead;
        if ((ent = activeHead) != null) {
            while (ent.next != null) {
                // Unlinks a dead successor without advancing, so consecutive dead entities are all
                // removed; ent stops at the last live node.
                if (!(dead = ent.next).alive) {
                    ent.next = dead.next;
                    dead.next = freePool;
                    dead = (freePool = dead);
                } else {
                    ent = dead;
                }
            }
        }
        // ent is null when the list emptied and otherwise the last live entity, which keeps
        // appendActive and releaseAll correct.
        activeTail = ent;
    }

    public static final void renderAll(Graphics g) {
        // The collision list is rebuilt from scratch on every render, using the entities that pass
        // the visibility test.
        renderCount = 0;
        for (Entity ent = activeHead; ent != null; ent = ent.next) {
            // On screen 2 the player is hidden on odd hitCooldown values to make it blink.
            if ((GameFlow.screenState != 2 || ent != ObjectFactory.player || ObjectFactory.hitCooldown % 2 != 1) &&
                    ent.type >= 0) {
                // On screen 2 the player is skipped while hitCooldown is odd, which makes it
                // blink.
                int wx = ent.posX;
                int wy = ent.posY;
                if (ent.parent != null) {
                    wx = ent.posX + ent.parent.posX;
                    wy = ent.posY + ent.parent.posY;
                }

                int sx = GameAssets.spriteBoxX[ent.type] + Viewport.toScreenX(wx);
                int sy = GameAssets.spriteBoxY[ent.type] + Viewport.toScreenY(wy);
                byte sw = GameAssets.spriteBoxWidth[ent.type];
                int sh = GameAssets.spriteBoxHeight[ent.type];
                // Type 20 extends its box downward by velY converted to screen units, so a long
                // rope stays visible while its top is above the screen.
                if (ent.type == 20) {
                    sh += Viewport.toScreenY(ent.velY + wy) - Viewport.toScreenY(wy);
                }

                // Types 73 and 98 are full-screen effects and bypass the visibility test.
                if (Viewport.isVisible(sx, sy, sw, sh) || ent.type == 73 || ent.type == 98) {
                    if ((ent.flags & 32) == 0) {
                        renderList[renderCount++] = ent;
                    }

                    // Flag 2, which obtain sets for types without an image, suppresses drawing,
                    // but type 73 draws its streaks anyway.
                    if ((ent.flags & 2) == 0 || ent.type == 73) {
                        switch (ent.type) {
                            case 4:
                                // The anchor is the box corner moved back by the entity's own
                                // offset, so the shadow line runs from the anchor to the box
                                // corner, both shifted 64 px down. A 5x7 clipped piece of image 18
                                // is then drawn at the line's end.
                                int anchorX = sx - (ent.posX >> 8);
                                int anchorY = sy - (ent.posY >> 8);
                                sy = sy + 64;
                                anchorY = anchorY + 64;
                                int x0 = anchorX;
                                int y0 = anchorY;
                                int x1 = x0 + (ent.posX >> 8);
                                int y1 = y0 + (ent.posY >> 8);
                                GameUtil.drawShadowLine(g, x0, y0, x1, y1);
                                g.setClip(x1 - 2, y1, 5, 7);
                                g.clipRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                                g.drawImage(GameAssets.images[18], (x1 - 2) - 129, y1 - 24, 0);
                                if (GMIDlet.debugMode) {
                                    g.setColor(255, 255, 0);
                                    g.setClip(sx, sy, sw, sh);
                                    g.drawRect(sx, sy, sw - 1, sh - 1); // Draw outline
                                    g.fillRect(sx + sw / 2, sy + sh / 2, 2, 2);
                                    g.setClip(anchorX, anchorY, sw, sh);
                                    g.drawRect(anchorX, anchorY, sw - 1, sh - 1);
                                    g.fillRect(anchorX + sw / 2, anchorY + sh / 2, 2, 2);
                                }
                                break;
                            case 19:
                                if (ent.dirFlag == 0) {
                                    if ((ent.subState >= 2 && ent.subState <= 8) || ent.subState == 22) {
                                        // Drawn only when dirFlag is 0 and subState is in 2..8 or
                                        // equals 22.
                                        renderFrame(g, Viewport.toScreenX(wx), Viewport.toScreenY(wy), ent, MainCanvas.screenWidth, MainCanvas.screenHeight);
                                    }
                                }
                                break;
                            case 20:
                                // Three fixed segments, then repeated segments down to the entity's length
                                int midX = Viewport.toScreenX(wx);
                                int topY = Viewport.toScreenY(wy) + 2;
                                int thirdSegY = topY + 10;

                                g.setClip(midX - 8, thirdSegY - 6 - 6, 16, 6);
                                g.drawImage(GameAssets.images[18], (midX - 8) - 142, (thirdSegY - 6 - 6) - 32, 0);
                                g.setClip(midX - 8, thirdSegY - 6, 16, 6);
                                g.drawImage(GameAssets.images[18], (midX - 8) - 142, (thirdSegY - 6) - 32, 0);
                                g.setClip(midX - 8, thirdSegY, 16, 6);
                                g.drawImage(GameAssets.images[18], (midX - 8) - 142, thirdSegY - 32, 0);
                                for (int k = 16; k < (ent.velY >> 8); ) {
                                    int segY = topY + k;
                                    if (segY > MainCanvas.screenHeight) {
                                        break;
                                    }
                                    g.setClip(midX - 8, segY, 16, 6);
                                    g.drawImage(GameAssets.images[18], (midX - 8) - 142, segY - 32, 0);
                                    k += 6;
                                }
                                break;
                            case 73:
                                int lineX, lineY;
                                // State 0 picks the first colour and any other state the second;
                                // 64 fresh random streaks, each running 5 px left and 10 px down,
                                // are drawn on every render.
                                switch (ent.state) {
                                    case 0:
                                        g.setColor(9079440);
                                        break;
                                    default:
                                        g.setColor(13282428);
                                        break;
                                }

                                // Draw random diagonal streaks over the whole screen
                                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                                for (int idx = 0; idx < 64; idx++) {
                                    lineX = GameUtil.randomInt(MainCanvas.screenWidth);
                                    lineY = GameUtil.randomInt(MainCanvas.screenHeight);
                                    g.drawLine(lineX, lineY, (lineX - 5), (lineY + 10));
                                }
                                break;
                            case 96:
                                // The anchors are MIDP Graphics constants: 17 is HCENTER|TOP under
                                // the parent, and screens wider than 176 px add copies 84 px to
                                // each side using RIGHT|TOP (24) and LEFT|TOP (20).
                                int compassX = Viewport.toScreenX(wx);
                                int compassY = Viewport.toScreenY(wy);
                                int px = Viewport.toScreenX(ent.parent.posX);
                                int py = (Viewport.toScreenY(ent.parent.posY) + 4);
                                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                                g.drawImage(GameAssets.images[58], px, py, 17);
                                if (MainCanvas.screenWidth > 176) {
                                    g.drawImage(GameAssets.images[58], px - 88 + 4, py, 24);
                                    g.drawImage(GameAssets.images[58], px + 88 - 4, py, 20);
                                }
                                GameUtil.drawCompass(g, compassX, compassY, ent.subState);
                                break;
                            case 98:
                                // frameIndex serves here as a horizontal cursor that steps 80 px
                                // and wraps at the screen width. Particles spawn 6 px (1536) above
                                // or 4 px (1024) below the entity's y with random chance per
                                // render.
                                if (GameFlow.screenState != 5) {
                                    if (ent.state == 1) {
                                        if (GameUtil.randomInt(5) == 0) {
                                            ent.frameIndex = (ent.frameIndex + 80) % MainCanvas.screenWidth;
                                            ParticleSystem.spawn(39, ParticleSystem.flameFrameCount, ent.posX + (ent.frameIndex << 8), ent.posY - 1536, GameUtil.randomRange(3, 5) << 8, 0, 0, 0);
                                        }
                                    }
                                    if (GameUtil.randomInt(3) == 0) {
                                        ParticleSystem.spawn(40, ParticleSystem.flameFrameCount, ent.posX + (GameUtil.randomInt(MainCanvas.screenWidth) << 8), ent.posY + 1024 + (GameUtil.randomInt(MainCanvas.centerX) << 8), GameUtil.randomRange(2, 4) << 8, 0, 0, 0);
                                    }
                                }
                                break;
                            case 127:
                                // With levelMode 5, everything from the entity's screen y to the
                                // bottom is filled with the accent colour.
                                if (ObjectFactory.levelMode == 5) {
                                    int fillY = Viewport.toScreenY(ent.posY);
                                    g.setColor(HudColors.accentColor);
                                    g.setClip(0, fillY, MainCanvas.screenWidth, MainCanvas.screenHeight - fillY);
                                    g.fillRect(0, fillY, (MainCanvas.screenWidth), (MainCanvas.screenHeight - fillY));
                                }
                                break;
                            default:
                                renderFrame(g, Viewport.toScreenX(wx), Viewport.toScreenY(wy), ent, MainCanvas.screenWidth, MainCanvas.screenHeight);
                                break;
                        }
                    }
                }
            }
        }

        // The debug overlay outlines every entity whose type is not -1 and prints its state above
        // the box, whether or not the entity was drawn.
        if (GMIDlet.debugMode) {
            for (Entity ent = activeHead; ent != null; ent = ent.next) {
                if (ent.type != -1) {
                    int wx = ent.posX + (ent.parent != null ? ent.parent.posX : 0);
                    int wy = ent.posY + (ent.parent != null ? ent.parent.posY : 0);
                    int sx = GameAssets.spriteBoxX[ent.type] + Viewport.toScreenX(wx);
                    int sy = GameAssets.spriteBoxY[ent.type] + Viewport.toScreenY(wy);
                    byte sw = GameAssets.spriteBoxWidth[ent.type];
                    byte sh = GameAssets.spriteBoxHeight[ent.type];

                    g.setColor(255, 255, 0);
                    g.setClip(sx, sy, sw, sh);
                    g.drawRect(sx, sy, sw - 1, sh - 1); // Draw outline
                    g.fillRect(sx + sw / 2, sy + sh / 2, 2, 2); // Draw center point

                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    g.drawString(new StringBuffer().append(ent.state).append("").toString(), sx,
                            (sy - 16), 0);
                }
            }
        }
    }

    /**
     * A frame is drawn as the components from frameFirstComponent[f] up to but not including
     * frameFirstComponent[f+1], each clipped to its source size. Components with width 0 are
     * skipped. x and y are the entity's screen origin, not its box corner.
     */
    public static final void renderFrame(Graphics g, int x, int y, Entity ent, int cw, int ch) {
        short firstComp = GameAssets.frameFirstComponent[ent.frameIndex];
        short endComp = GameAssets.frameFirstComponent[ent.frameIndex + 1];

        for (int comp = firstComp; comp < endComp; comp++) {
            short spriteIndex = GameAssets.componentSpriteIndices[comp];
            byte sw = GameAssets.spriteSrcWidth[spriteIndex];
            if (sw != 0) {
                byte sh = GameAssets.spriteSrcHeight[spriteIndex];
                int px = x;
                int py = y + GameAssets.componentOffsetY[comp];
                int imageIndex = ent.spriteIndex;
                int cx;
                int imgX;

                // Mirrored image variant lives 62 slots further on
                if (imageIndex != -1 && GameAssets.images[imageIndex + 62] != null && ent.subState == -1) {
                    cx = px + (GameAssets.spriteBoxWidth[ent.type] - sw - GameAssets.componentOffsetX[comp]);
                    imageIndex += 62;
                    imgX = ((cx)
                            - (GameAssets.imageWidths[imageIndex] - GameAssets.spriteSrcX[spriteIndex] - sw));
                } else {
                    cx = px + GameAssets.componentOffsetX[comp];
                    imgX = (cx) - GameAssets.spriteSrcX[spriteIndex];
                }

                // A failure while drawing one component is caught, so the remaining components are
                // still attempted.
                try {
                    g.setClip(cx, py, sw, sh);
                    g.clipRect(0, 0, cw, ch);
                    g.drawImage(GameAssets.images[imageIndex], imgX, py - GameAssets.spriteSrcY[spriteIndex], 0);
                } catch (Exception e) {
                    new StringBuffer().append("Failed to render entity(").append(ent).append(") of type: ").append(ent.type).append(" @ ").append(GameFlow.screenState).append(" ii: ").append(imageIndex).append("(").append(GameAssets.images[imageIndex]).append(")").toString();
                }
            }
        }
    }

    public static final void setAnimation(Entity ent, int anim) {
        // Animations are slots counted from the type's first slot. When the entity has an image
        // but no mirrored copy, subState 1 takes the following slot, so with first slot 10 and
        // anim 2 it uses slot 13.
        int frameIndex = GameAssets.stateFirstFrame[ent.type] + anim;

        if (ent.spriteIndex != -1 && GameAssets.images[ent.spriteIndex + 62] == null) {
            frameIndex += ent.subState == 1 ? 1 : 0;
        }

        ent.frameIndex = GameAssets.frameIndices[frameIndex];
        // Restarts the timer from the first frame's duration and clears animDone, so a finished
        // animation can be replayed.
        ent.frameTimer = GameAssets.frameDurations[ent.frameIndex];
        ent.animDone = false;
    }

    /**
     * side 1 places entity just right of target's box; any other value places it so its box ends at
     * target's left edge.
     */
    public static final void alignTo(Entity target, Entity entity, int side) {
        // x is the target's box left edge in world fixed point, including its parent. The result
        // is written straight into entity.posX, ignoring the entity's own box offset and parent.
        int x = target.posX + (target.parent != null ? target.parent.posX : 0) + (GameAssets.spriteBoxX[target.type] << 8);

        switch (side) {
            case 1:
                entity.posX = (x + (GameAssets.spriteBoxWidth[target.type] << 8));
                break;
            default:
                entity.posX = (x - (GameAssets.spriteBoxWidth[entity.type] << 8));
                break;
        }
    }

    /**
     * Returns the first match in list order, or null when no active entity has that type.
     */
    public static final Entity findByType(int type) {
        for (Entity ent = activeHead; ent != null; ent = ent.next) {
            if (ent.type == type) {
                return ent;
            }
        }
        return null;
    }

    /**
     * Box sizes are in pixels from the type tables; getRight and getBottom are offsets from the
     * entity origin, not world positions.
     */
    public final int getWidth() {
        return (GameAssets.spriteBoxWidth[type]);
    }

    public final int getHeight() {
        return (GameAssets.spriteBoxHeight[type]);
    }

    public final int getRight() {
        return (GameAssets.spriteBoxX[type] + GameAssets.spriteBoxWidth[type]);
    }

    public final int getBottom() {
        return (GameAssets.spriteBoxY[type] + GameAssets.spriteBoxHeight[type]);
    }

    /**
     * updateAll uses this list of 16 types as the only ones updated while the screen state is 6.
     */
    public static final boolean isSolidType(int type) {
        switch (type) {
            case 0:
            case 8:
            case 13:
            case 17:
            case 18:
            case 19:
            case 26:
            case 27:
            case 28:
            case 36:
            case 72:
            case 91:
            case 93:
            case 94:
            case 102:
            case 123:
                return true;
        }
        return false;
    }

    public static final void yieldThread() {
        Thread.yield();
    }

    static {
        // Fills the pool once at class load by pushing 256 new entities; obtain then takes them in
        // reverse creation order.
        int i = 0;
        for (i = 0; i < 256; i++) {
            Entity entity;
            entity = new Entity();
            entity.next = freePool;
            freePool = entity;
        }
    }
}
