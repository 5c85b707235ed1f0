/*
 * Runs a fixed pool of up to 64 particles for visual effects, such as sparks, rings, splashes, a
 * lightning bolt with a screen flash, coin bursts and flame and smoke sprites. Each particle's
 * fields sit at one index across a set of parallel static arrays, and the live particles fill
 * slots 0 to count - 1. spawn and spawnFull fill a slot, and update moves every particle by its
 * velocity and acceleration, counts down its life and removes it once life is zero or it leaves
 * the area around the view. renderLayer draws each particle by its kind and life, and many kinds
 * also change their own state or spawn follow-up particles while drawing, so rendering is part of
 * the simulation. Positions and velocities use 256 units per screen pixel, as the << 8 offsets in
 * the spawn helpers show.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleSystem {
    /**
     * Every per-particle array has this length, and it caps count.
     */
    private static final int POOL_SIZE = 64;

    /**
     * Source X offsets in image 44 for the small spark sprite of kind 4, picked by life; the other
     * table is used for every fourth slot.
     */
    public static final byte[] wobbleSteps = {0, 3, 7, 10, 13, 16};
    public static final byte[] bigWobbleSteps = {16, 22, 27};
    /**
     * Seven-frame source rectangles for the kind-44 coin, indexed by life % 7. The widths and
     * heights grow and then shrink back, so the frames play out and return.
     */
    public static final byte[] coinFrameY = {34, 29, 22, 13, 22, 29, 34};
    public static final byte[] coinFrameW = {5, 7, 9, 11, 9, 7, 5};
    public static final byte[] coinFrameH = {4, 5, 7, 9, 7, 5, 4};

    /**
     * Five flame frames for kind 39, giving source X/Y, size and draw offset, indexed by
     * (flameFrameCount - 1 - life) / 2.
     */
    public static final byte[] flameSrcX = {0, 46, 104, 46, 0};
    public static final byte[] flameSrcY = {0, 0, 0, 0, 14};
    public static final byte[] flameW = {46, 58, 75, 58, 32};
    public static final byte[] flameH = {14, 28, 41, 28, 17};
    public static final byte[] flameOffX = {0, 20, 46, 20, 10};
    public static final byte[] flameOffY = {5, -9, -22, -9, 5};

    /**
     * 10, so a life from 9 down to 0 maps to flame or smoke frames 0 to 4, two render frames each.
     * A life above 9 would give a negative index.
     */
    public static final int flameFrameCount = 2 * flameSrcX.length;

    /**
     * Five smoke frames for kind 40, read the same way as the flame tables, with source Y fixed at
     * 31.
     */
    public static final byte[] smokeSrcX = {0, 13, 37, 13, 0};
    public static final byte[] smokeW = {13, 24, 21, 24, 13};
    public static final byte[] smokeH = {7, 9, 8, 9, 7};
    public static final byte[] smokeFrameX = {8, 6, 20, 6, 8};
    public static final byte[] smokeFrameY = {10, 9, 8, 9, 10};
    /**
     * RGB fill colours for the three nested layers of the kind-43 burst, drawn outermost first.
     */
    public static final int[] explosionColors = {14714672, 16306785, 16380307};
    /**
     * Per-particle state, kept as parallel arrays indexed by slot. life is a byte, so a ttl must
     * fit in 0 to 127. Several kinds reuse velX, velY or param for other data, such as an end
     * point, a floor Y, an angle or a colour.
     */
    public static byte[] kind = new byte[POOL_SIZE];
    public static byte[] life = new byte[POOL_SIZE];
    public static int[] posX = new int[POOL_SIZE];
    public static int[] posY = new int[POOL_SIZE];
    public static int[] velX = new int[POOL_SIZE];
    public static int[] velY = new int[POOL_SIZE];
    public static int[] accelX = new int[POOL_SIZE];
    public static int[] accelY = new int[POOL_SIZE];
    public static int[] param = new int[POOL_SIZE];
    /**
     * Number of live particles. Slots 0 to count - 1 are live, and nothing at or above count is
     * ever read.
     */
    public static int count = 0;
    /**
     * Next slot to overwrite once the pool is full. It is only read or advanced while count ==
     * POOL_SIZE.
     */
    public static int nextSlot = 0;

    /**
     * Spawns a particle with param set to 0.
     */
    public static final void spawn(int type, int ttl, int wx, int wy,
                                int wvx, int wvy, int wax, int way) {
        spawnFull(type, ttl, wx, wy, wvx, wvy, wax, way, 0);
    }

    /**
     * Stores one particle in a free slot and returns nothing. The caller sees no sign of whether
     * an older particle was overwritten.
     */
    public static final void spawnFull(int type, int ttl, int wx, int wy,
                                    int wvx, int wvy, int wax, int way, int extra) {
        int i;
        // When all 64 slots are in use, slots are reused round-robin from nextSlot. The particle
        // already there is lost without warning and count stays at 64.
        if (count == POOL_SIZE) {
            // pool full: overwrite slots in rotation
            i = nextSlot++;
            if (nextSlot == POOL_SIZE) {
                nextSlot = 0;
            }
        } else {
            // Otherwise the new particle is appended. When this runs inside the renderLayer loop,
            // the loop reaches the new slot later in the same pass, because it tests against
            // count.
            i = count++;
        }
        kind[i] = (byte) type;
        life[i] = (byte) ttl;
        posX[i] = wx;
        posY[i] = wy;
        velX[i] = wvx;
        velY[i] = wvy;
        accelX[i] = wax;
        accelY[i] = way;
        param[i] = extra;
    }

    /**
     * Removes slot i in constant time by moving the last live particle into it. Order is not kept,
     * so a caller that walks forward must look at slot i again.
     */
    private static final void removeAt(int i) {
        count--;
        kind[i] = kind[count];
        life[i] = life[count];
        posX[i] = posX[count];
        posY[i] = posY[count];
        velX[i] = velX[count];
        velY[i] = velY[count];
        accelX[i] = accelX[count];
        accelY[i] = accelY[count];
        param[i] = param[count];
    }

    /**
     * Advances every live particle by one step.
     */
    public static final void update() {
        // The keep-alive area is centred on viewX/viewY and reaches fixedWidth and fixedHeight out
        // on each side, twice the view's fixed-point size in each direction.
        int viewLeft = Viewport.viewX - MainCanvas.fixedWidth;
        int viewTop = Viewport.viewY - MainCanvas.fixedHeight;
        int viewW = MainCanvas.fixedWidth << 1;
        int viewH = MainCanvas.fixedHeight << 1;

        for (int i = 0; i < count; i++) {
            // A particle is removed on the update after its life reaches zero, not on the one that
            // zeroes it. This leaves one render pass at life 0, which kinds 37 and 45 use.
            if (life[i] == 0) {
                removeAt(i);
                // Step back so the loop's i++ lands on the particle that removeAt just moved into
                // this slot.
                i--;
                continue;
            }
            // Velocity is updated before position, so the acceleration already counts in this
            // step's move. For example, velY = -2560 with accelY = 256 moves the particle by
            // -2304.
            velX[i] += accelX[i];
            velY[i] += accelY[i];
            posX[i] += velX[i];
            posY[i] += velY[i];
            life[i]--;

            // The particle is culled as a single point once it leaves the keep-alive area,
            // whatever life it has left.
            if (!GameUtil.rectsOverlap(posX[i], posY[i], 1, 1, viewLeft, viewTop, viewW, viewH)) {
                removeAt(i);
                i--;
            }
        }
    }

    /**
     * Only layer 0 is drawn here, and layer 1 kinds need a direct renderLayer(g, 1) call.
     */
    public static final void render(Graphics g) {
        renderLayer(g, 0);
    }

    public static final void spawnSparkBurst(int hitMapX, int hitMapY, int direction) {
        spawnSparkBurstShifted(hitMapX, hitMapY, direction, 0);
    }

    /**
     * Spawns ten kind-4 sparks near the hit point. Each lives 20 + randomInt(10) frames, starts up
     * to 10 pixels to either side and a little above, and is thrown upward with a random sideways
     * speed plus velocityBias. accelY 256 pulls it down one pixel per frame each frame. direction
     * goes into param, and its sign picks the order of the spark's animation frames.
     */
    public static final void spawnSparkBurstShifted(int hitMapX, int hitMapY, int direction, int velocityBias) {
        for (int i = 0; i < 10; i++) {
            spawnFull(4, 20 + GameUtil.randomInt(10),
                    hitMapX + (GameUtil.randomInt(20) - 10 << 8),
                    hitMapY - (GameUtil.randomInt(10) << 8),
                    (GameUtil.randomInt(5) - 2 << 8) + velocityBias,
                    -GameUtil.randomRange(3, 10) << 8, 0, 256, direction);
        }
    }

    /**
     * Creates a splash from the entity's sprite box. A kind-23 ring expands at the centre, and two
     * passes of 32 kind-21 droplets spread along a 32-pixel line through it.
     */
    public static final void spawnRing(Entity entity) {
        // Precedence gives ((boxX + boxWidth) >> 1) << 8, so the box values are halved and then
        // turned into fixed point before being added to posX.
        int cx = entity.posX + (GameAssets.spriteBoxX[entity.type] + GameAssets.spriteBoxWidth[entity.type] >> 1 << 8);
        int cy = entity.posY + (GameAssets.spriteBoxY[entity.type] + GameAssets.spriteBoxHeight[entity.type] >> 1 << 8);
        spawn(23, 16, cx, cy, 0, 0, 0, 0);
        int halfCircles = 2;
        // 4096 is 16 pixels, so each pass starts 16 pixels left of the centre and steps right one
        // pixel (256) per droplet.
        int xRadius = 4096;
        for (int pass = 0; pass < halfCircles; pass++) {
            int spawnX = cx - xRadius;
            int spawnY = cy;
            int px = 0;
            // Both passes cover the same 32 positions. The second pass only adds another set of
            // random upward speeds.
            for (int i = 0; i < 32; i++) {
                int vy = -GameUtil.randomRange(1024, 3072) - 1024;
                // The speed cap follows 16 - |i - 16| pixels, which is 0 at i = 0 and peaks at 16
                // in the middle, so edge droplets are held to slower launches and the spray forms
                // an arch.
                int limit = GameUtil.mulFixed(16 - GameUtil.abs(i - 16) << 8, 4096);
                vy = GameUtil.clamp(vy, -limit, limit);
                // Lifetime is twice the launch speed in whole pixels, e.g. vy of -2048 gives 8 * 2
                // = 16 frames.
                spawn(21, -(vy >> 8) * 2, spawnX, spawnY,
                        GameUtil.randomRange(-128, 128), vy, 0, 256);
                spawnX += 256;
            }
        }
    }

    /**
     * Places six kind-41 orbit icons above the entity's horizontal centre, 4 pixels (1024) above
     * posY. Their start angles in param are 0, 60, 120, 180, 240 and 300 degrees, and their
     * lifetime is taken from earth.pivotX.
     */
    public static final void spawnOrbitIcons(Entity earth) {
        for (int i = 0; i < 6; i++) {
            spawnFull(41, earth.pivotX,
                    earth.posX + (earth.getWidth() << 8 >> 1),
                    earth.posY - 1024,
                    0, 0, 0, 0, 360 * i / 6);
        }
    }

    /**
     * Now and then starts a kind-13 lightning strike at a random X across the view, above the view
     * centre.
     */
    public static final void maybeSpawnTarget() {
        // Fires only when randomInt(100) returns 0 or 1.
        if (GameUtil.randomInt(100) <= 1) {
            int mapX = GameUtil.randomRange(Viewport.viewX - MainCanvas.fixedCenterX, Viewport.viewX + MainCanvas.fixedCenterX);
            int mapY = Viewport.viewY - MainCanvas.fixedCenterX;
            // With ttl 9, the first update leaves life 8, when kind 13 draws the bolt, and the
            // next leaves 7, when it flashes the screen.
            spawn(13, 9, mapX, mapY, 0, 0, 0, 0);
        }
    }

    /**
     * Draws every particle whose kind belongs to the chosen layer. Layer 0 holds most effects and
     * layer 1 holds kinds 6, 39, 40, 43 and 44. Kinds not listed for a layer are skipped. Many
     * branches also change position, velocity or param, or spawn particles, and do so once per
     * call for each particle.
     */
    public static final void renderLayer(Graphics g, int layer) {
        Image img = GameAssets.images[44];
        // Sprite draws are followed by a reset to the full-screen clip, so the next primitive draw
        // starts from a full clip whatever the helper left.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        for (int i = 0; i < count; i++) {
            // The screen position is worked out for every kind, but kinds 16 and 24 draw straight
            // from posX/posY, and kind 46 replaces sx.
            int sx = Viewport.toScreenX(posX[i]);
            int sy = Viewport.toScreenY(posY[i]);

            switch (layer) {
            case 0:
                switch (kind[i]) {
                case 0:
                    // The puff sprite shrinks as life runs out: 5x5 while life is 3 or more, then
                    // 4x4, 4x3 and 2x2 at life 0.
                    switch (life[i]) {
                    case 0:
                        GameUtil.drawImageClipped(g, img, sx, sy, 0, 0, 2, 2);
                        break;
                    case 1:
                        GameUtil.drawImageClipped(g, img, sx, sy, 0, 2, 4, 3);
                        break;
                    case 2:
                        GameUtil.drawImageClipped(g, img, sx, sy, 4, 0, 4, 4);
                        break;
                    default:
                        GameUtil.drawImageClipped(g, img, sx, sy, 8, 0, 5, 5);
                        break;
                    }
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    break;
                case 4:
                    // w is the source X in image 44. life % 6 steps through wobbleSteps, and a
                    // negative param plays them in reverse. For example, life 8 gives index 2,
                    // which reverses to index 3.
                    int w = param[i] < 0 ? wobbleSteps[wobbleSteps.length - 1 - life[i] % wobbleSteps.length]
                            : wobbleSteps[life[i] % wobbleSteps.length];
                    // Every fourth slot uses the larger sprite, which animates at half speed, with
                    // (life / 2) % 3 as the index. The choice follows the slot index, which
                    // removeAt can change for a particle.
                    if (i%4 == 0) {
                        w = param[i] < 0 ? bigWobbleSteps[bigWobbleSteps.length - 1 - life[i]/2 % bigWobbleSteps.length]
                                : bigWobbleSteps[life[i]/2 % bigWobbleSteps.length];
                    }
                    // param works as a floor. Whenever the spark goes lower than the largest Y
                    // stored in param, param moves down to it and the spark bounces, with vertical
                    // speed reversed and halved and horizontal speed halved. param starts as the
                    // spawn direction, so the first test is against that value.
                    if (posY[i] > param[i]) {
                        param[i] = posY[i];
                        velY[i] = -velY[i]/2;
                        velX[i] = velX[i]/2;
                    }

                    if (i%4 == 0) {
                        GameUtil.drawImageClipped(g, img, sx, sy, w, 7, 6, 6);
                    } else {
                        GameUtil.drawImageClipped(g, img, sx, sy, w, 5, 3, 4);
                    }

                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    break;
                case 13: // jagged line segments, then a full-screen white flash
                    // At life 8 the bolt is built as six connected segments, each 5 to 15 pixels
                    // left or right and 10 to 20 pixels down from the last, starting at the
                    // particle's screen point. The first segment drops up to a further centerY
                    // pixels.
                    if (life[i] == 8) {
                        int x0 = sx, y0 = sy, x1 = x0, y1 = y0;
                        for (int m = 0; m < 6; m++) {
                            x0 = x1; y0 = y1;
                            x1 = x0 + GameUtil.randomRange(5, 15) *
                                    (GameUtil.randomInt(2) == 0 ? -1 : 1);
                            y1 = y0 + GameUtil.randomRange(10, 20);
                            if (m == 0) {
                                y1 += GameUtil.randomInt(MainCanvas.centerY);
                            }
                            // Each segment becomes a kind-24 particle with the same remaining
                            // life, 8. Its start is in posX/posY and its end in velX/velY, both in
                            // screen pixels.
                            spawn(24, life[i], x0, y0, x1, y1, 0, 0);
                            // Segments 1, 3 and 5 also get a short side branch from the same start
                            // point.
                            if (m == 5 || m == 3 || m == 1) {
                                spawn(24, life[i], x0, y0,
                                        x0 + GameUtil.randomRange(5, 10) *
                                                (GameUtil.randomInt(2) == 0 ? -1 : 1), y0 + GameUtil.randomRange(10, 30),
                                        0, 0);
                            }
                        }
                    }
                    // At life 7, the next frame after the bolt, the whole screen is filled white.
                    if (life[i] == 7) {
                        g.setColor(16777215); // 0xFFFFFF
                        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    }
                    break;
                case 14:
                    // Ember size is 2 * life / 16 + 1: 3 at life 16, 2 from life 8 to 15 and 1
                    // below 8. Colour fades from (255, 92, 0) at life 16 toward black. Lifetimes
                    // above 16 would push the red channel past 255.
                    int size = 2 * life[i]/16 + 1;
                    g.setColor(255 * life[i]/16, 92 * life[i]/16, 0);
                    g.fillRect(sx, sy, size, size);
                    break;

                case 15:
                    // At life 6 the angle jitters once by randomInt(6) - 3 degrees.
                    if (life[i] == 6) {
                        param[i] += GameUtil.randomInt(6) - 3;
                    }
                    int angle = param[i];
                    // Line half-length grows with the square of life, and cos/sin are brought back
                    // from 256ths with >> 8. For example, life 4 gives 16 pixels each way, and the
                    // streak shrinks quickly toward the end.
                    int len = life[i] * life[i];

                    int halfX = (len * GameUtil.cos(angle)) >> 8;
                    int halfY = (len * GameUtil.sin(angle)) >> 8;
                    // Three nested lines are drawn, an orange full length, a yellow half length
                    // and a white third, with a dot and a short white core while life is above 4.
                    g.setColor(255, 149, 1);
                    g.drawLine(sx - halfX, sy - halfY, sx + halfX, sy + halfY);
                    g.setColor(255, 236, 76);
                    GameUtil.drawOutlinedLine(g, sx - halfX / 2, sy - halfY / 2, sx + halfX / 2, sy + halfY / 2);
                    if (life[i] > 4) {
                        g.fillArc(sx - 2, sy - 2, 5, 5, 0, 360);
                    }

                    g.setColor(255, 255, 255);
                    g.drawLine(sx - halfX/3, sy - halfY/3, sx + halfX/3, sy + halfY/3);
                    if (life[i] > 4) {
                        GameUtil.drawOutlinedLine(g, sx - halfX / 8, sy - halfY / 8, sx + halfX / 8, sy + halfY / 8);
                    }
                    break;

                case 16:
                    // Kind 16 stores an RGB colour in param. It draws a line from posX/posY as
                    // given, and the length scales with the remaining life.
                    g.setColor(param[i]);
                    g.drawLine(posX[i], posY[i], posX[i] + velX[i]*life[i]/2, posY[i] + velY[i]*life[i]/2);
                    break;

                case 18:
                    // At life 5 six kind-19 sparks fly out with velocities from -4 to +3 pixels
                    // per axis.
                    if (life[i] == 5) {
                        for (int k = 0; k < 6; k++) {
                            spawn(19, 5, posX[i], posY[i],
                                    (GameUtil.randomInt(8) - 4) << 8,
                                    (GameUtil.randomInt(8) - 4) << 8,
                                    0, 0);
                        }
                    }

                    // Radius is 6 - life, so the white ring grows from 1 pixel at life 5 to 6 at
                    // life 0.
                    int r = 5 - life[i] + 1;
                    // Stroke 1 is Graphics.DOTTED, used for the last three frames. Setting stroke
                    // 0 (SOLID) afterwards keeps other draws from turning dotted.
                    if (life[i] <= 2) {
                        g.setStrokeStyle(1);
                    }
                    g.setColor(16777215); // 0xFFFFFF
                    g.drawArc(sx - r, sy - r, r*2, r*2, 0, 360);
                    if (life[i] <= 2) {
                        g.setStrokeStyle(0);
                    }
                    break;
                case 19:
                    // Brightness is 75 + 30 * life capped at 255. For example, life 2 gives (255,
                    // 255, 135), and life 6 or more gives white.
                    int b = 75 + 30*life[i];
                    // The streak points along the velocity, one pixel per whole pixel of velocity
                    // for every 2 frames of life left, so it shortens as the spark dies.
                    int lengthScale = life[i]/2;
                    g.setColor(255, 255, (b < 255 ? b : 255));
                    g.drawLine(sx, sy,
                            sx + (velX[i]>>8)*lengthScale, sy + (velY[i]>>8)*lengthScale);
                    break;

                case 21:
                    // Droplets with more than 2 frames left draw two streaks, one pixel apart,
                    // from a random blue-grey palette. Each trails back half the velocity in whole
                    // pixels.
                    if (life[i] > 2) {
                        for (int a = 0; a < 2; a++) {
                            int col = GameUtil.randomInt(4);
                            if (col == 0) {
                                g.setColor(16316664);
                            } else if (col == 1) {
                                g.setColor(13819096);
                            } else if (col == 2) {
                                g.setColor(11323585);
                            } else {
                                g.setColor(7768693);
                            }
                            g.drawLine(sx + a, sy,
                                    sx - ((velX[i] >> 8) >> 1), sy - ((velY[i] >> 8) >> 1));
                        }
                    }

                    // Only droplets in every fourth slot spawn a ripple, and only at life 3.
                    if (life[i] != 3 || i%4 != 0) break;
                    // The screen point goes back to map units by shifting by 8 and adding the view
                    // origin, viewX/viewY minus the centre offsets.
                    spawn(22, 8, (sx << 8) + (Viewport.viewX - MainCanvas.fixedCenterX)
                            , (sy << 8) + (Viewport.viewY - MainCanvas.fixedCenterY), 0, 0, 0, 0);
                    break;

                case 22:
                    // The ripple ellipse grows from 0 to 8 pixels wide and half as tall. Colour
                    // goes from (102, 122, 101) at life 8 toward (56, 81, 76) at life 0.
                    int rippleSize = 8 - life[i];
                    g.setColor(56 + 46*life[i]/8, 81 + 41*life[i]/8, 76 + 25*life[i]/8);
                    g.drawArc(sx - (rippleSize >> 1), sy - (rippleSize >> 2), rippleSize, rippleSize >> 1, 0, 360);
                    break;

                case 23:
                    // The ring grows by 3 pixels per frame, from 0 at life 16 to 48 at life 0,
                    // with a half-height ellipse and the same colour fade as the ripple over 16
                    // frames.
                    int ringSize = (16 - life[i])*3;
                    g.setColor(56 + 46*life[i]/16, 81 + 41*life[i]/16, 76 + 25*life[i]/16);
                    g.drawArc(sx - (ringSize >> 1), sy - (ringSize >> 2), ringSize, ringSize >> 1, 0, 360);
                    break;

                case 24: // velX/velY hold the segment's end point
                    // The bolt segment is white until its last three frames, then steps through
                    // three fading colours.
                    if (life[i] == 3) {
                        g.setColor(14603861);
                    } else if (life[i] == 2) {
                        g.setColor(4804215);
                    } else if (life[i] == 1) {
                        g.setColor(1908263);
                    } else {
                        g.setColor(16777215); // 0xFFFFFF
                    }
                    g.drawLine(posX[i], posY[i], velX[i], velY[i]);

                    // Taking off velX/velY undoes the move that update adds, since accel is 0, so
                    // the segment stays in place as long as update and render alternate.
                    posX[i] -= velX[i];
                    posY[i] -= velY[i];

                    break;

                case 30:
                    // Radius is (6 - life) * 2, growing from 2 at life 5 to 12 at life 0. offset
                    // turns the arcs by 30 degrees per frame from the base angle in param.
                    int radius = (8 - (life[i] + 2))*2;
                    int offset = life[i]*30 + param[i];

                    // Three arcs are drawn, each one pixel inside the last, 45 degrees further
                    // round and 90 degrees shorter, and shading from white toward a darker tint.
                    for (int k = 0; k < 3; k++) {
                        g.setColor(255, 255 - k*74, 255 - k*127);
                        g.drawArc(sx - (radius - k), sy - (radius - k),
                                radius*2 - k*2, radius*2 - k*2,
                                offset - 135 + k*45, 270 - k*90);
                    }

                    // At life 5 seven kind-19 sparks are sent along the line at angle param, with
                    // k from -3 to 3 times a step of 2 * cos and 2 * sin. They go both ways, and
                    // the k = 0 spark stays still.
                    if (life[i] == 5) {
                        int xx = 2 * GameUtil.cos(param[i]);
                        int yy = 2 * GameUtil.sin(param[i]);
                        for (int k = -3; k <= 3; k++) {
                            spawn(19, 10, posX[i], posY[i],
                                    k * xx, k * yy,
                                    0, 0);
                        }
                    }

                    break;
                case 31:
                    // The grey streaks lean against the direction of travel: right when moving
                    // left, left otherwise.
                    int dir = velX[i] < 0 ? 1 : -1;
                    for (int k = 0; k < 8; k++) {
                        g.setColor(100 + k*20, 100 + k*20, 100 + k*20);
                        // Each of the 8 lines gets a random lean between life * (1 + k) and 1 + 2
                        // * life * (1 + k), divided by 4, so outer lines lean more and all shrink
                        // as life falls.
                        int zig = GameUtil.randomRange(life[i]*(1 + k), 1 + 2*life[i]*(1 + k))/4;
                        g.drawLine(sx + k*dir, sy, sx + k*dir - zig*dir, sy - zig);
                    }
                    break;
                case 33:
                    // param -1 picks grey 130 + 20 * life capped at 255, and any other param value
                    // is drawn as an RGB colour.
                    if (param[i] == -1) {
                        int col = 130+20*life[i];
                        if (col > 255) col = 255;
                        g.setColor(col, col, col);
                    } else {
                        g.setColor(param[i]);
                    }
                    g.drawLine(sx, sy, sx, sy);
                    break;

                case 34:
                    // The emitter cancels update's move and stays where it was spawned.
                    posX[i] -= velX[i];
                    posY[i] -= velY[i];
                    // Each frame two kind-35 swirls come off, to a random side at 8 to 16 pixels
                    // per frame and rising 2 to 4, each with a random start angle in param.
                    for (int k = 0; k < 2; k++) {
                        int side = GameUtil.randomInt(2) == 0 ? 1 : -1;
                        spawnFull(35, 20, posX[i], posY[i],
                                (side*GameUtil.randomRange(8, 16)) << 8,
                                (-GameUtil.randomRange(2, 4)) << 8,
                                0, 0, GameUtil.randomInt(360));
                    }
                    break;
                case 35:
                    // Only the horizontal move is undone, so the swirl drifts vertically but not
                    // across.
                    posX[i] -= velX[i];
                    // Draws one chord of an ellipse half as tall as it is wide. The radius shrinks
                    // with life, and the angle steps by 4 degrees per whole pixel of horizontal
                    // speed, so faster swirls spin faster.
                    int spinRadius = 2 + life[i]/2;
                    int spinStep = (4*(velX[i] >> 8));
                    int spinAngle = param[i] + spinStep*life[i];
                    int xx1 = (spinRadius * GameUtil.cos(spinAngle)) >> 8;
                    int yy1 = ((spinRadius/2) * GameUtil.sin(spinAngle)) >> 8;

                    int xx2 = (spinRadius * GameUtil.cos(spinAngle + spinStep)) >> 8;
                    int yy2 = ((spinRadius/2) * GameUtil.sin(spinAngle + spinStep)) >> 8;
                    g.setColor(75 + life[i]*6, 120 + life[i]*4, 255);
                    g.drawLine(sx + xx1, sy + yy1, sx + xx2, sy + yy2);
                    break;
                case 36:
                    // At life 4 six kind-0 puffs are thrown sideways, three right and three left
                    // at 2 to 4 pixels per frame, each living 4 to 8 frames.
                    if (life[i] == 4) {
                        for (int k = 0; k < 3; k++) {
                            spawn(0, GameUtil.randomRange(4, 8),
                                    posX[i] + (GameUtil.randomInt(8) - 4 << 8),
                                    posY[i] + (GameUtil.randomInt(4) - 2 << 8),
                                    GameUtil.randomRange(2, 4) << 8,
                                    0, 0, 0);
                            spawn(0, GameUtil.randomRange(4, 8),
                                    posX[i] + (GameUtil.randomInt(8) - 4 << 8),
                                    posY[i] + (GameUtil.randomInt(4) - 2 << 8),
                                    -GameUtil.randomRange(2, 4) << 8,
                                    0, 0, 0);
                        }
                    }
                    break;
                case 37:
                    // At life 0 only a two-pixel white dot is drawn.
                    if (life[i] == 0) {
                        g.setColor(16777215); // 0xFFFFFF
                        g.drawLine(sx, sy, sx + 1, sy + 1);
                        break;
                    }
                    // Otherwise the sprite alternates each frame, with source X 19 when life is
                    // odd and 12 when even.
                    int srcX = (life[i] + 1)%2 == 0 ? 19: 12;
                    GameUtil.drawImageClipped(g, img, sx - 1, sy - 1, srcX, 0, 3, 3);
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

                    break;
                case 38:
                    // stage counts up as life falls. The sprite shows while life is above 2, and
                    // at life 2 the particle spawns a kind-45 burst instead.
                    int stage = 4 - life[i];
                    if (stage < 2) {
                        GameUtil.drawImageClipped(g, img,
                                sx - 3, sy - 3, 19, 42, 7, 7);
                        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    }
                    if (stage == 2) {
                        // ttl 0 means the burst is drawn once, at life 0. It is appended and
                        // reached later in this same pass, and the next update removes it.
                        spawn(45, 0, posX[i], posY[i], velX[i], velY[i], 0, 0);
                    }

                    break;

                case 41: // orbit
                    // The sprite frame comes from the angle before this frame's 10-degree step.
                    // For example, param 0 gives (270 % 360) * 8 / 360 = 6. Frames 0 to 7 pair up
                    // as mirror views, so four sprites are enough.
                    int frame = (8*((param[i] + 270)%360))/360;
                    param[i] = (param[i] + 10)%360;
                    int ww = 12;
                    int hh = 5;

                    // The icon moves on an ellipse 12 pixels across and 5 pixels up and down about
                    // the particle's screen point.
                    int iconX = sx + (ww * GameUtil.cos(param[i]) >> 8);
                    int iconY = sy + (hh * GameUtil.sin(param[i]) >> 8);
                    if (frame == 0 || frame == 7) GameUtil.drawImageClipped(g, img, iconX - 2, iconY - 6,  0, 9, 5, 6);
                    else if (frame == 1 || frame == 6) GameUtil.drawImageClipped(g, img, iconX - 2, iconY - 3,  5, 9, 5, 6);
                    else if (frame == 2 || frame == 5) GameUtil.drawImageClipped(g, img, iconX - 1, iconY - 1, 10, 9, 3, 5);
                    else GameUtil.drawImageClipped(g, img, iconX - 1, iconY - 1, 13, 9, 3, 5);

                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    break;
                case 42:
                    // The emitter stays in place by undoing the update move.
                    posX[i] -= velX[i];
                    posY[i] -= velY[i];

                    // While life is above 8, each frame adds a small kind-19 spark. It is placed 5
                    // times its random offset back from the screen point and given that offset as
                    // its velocity, so it points back toward the emitter.
                    if (life[i] > 8) {
                        int dx = GameUtil.randomInt(16) - 8;
                        int dy = GameUtil.randomInt(16) - 8;

                        spawnFull(19, 5, sx - 5*dx, sy - 5*dy,
                                dx, dy, 0, 0, 0);
                    }

                    // At life 3 and 1 a kind-31 trail is spawned, lasting (|velX| / 2) >> 8 frames
                    // and braking by an eighth of velX per frame. For example, velX 2048 gives 4
                    // frames.
                    if (life[i] == 3 || life[i] == 1) {
                        spawnFull(31, GameUtil.abs(velX[i]) / 2 >> 8, sx, sy,
                                velX[i], 0, -velX[i]/8, 0, 0);
                    }
                    break;

                case 45:
                    // Only the frame at life 0 draws and spawns, so a kind-45 particle with a
                    // longer ttl shows nothing until then.
                    if (life[i] != 0) break;

                    GameUtil.drawImageClipped(g, img, sx - 3, sy - 3, 53, 29, 7, 7);
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

                    // Five kind-37 sparks follow the burst's velocity, one straight and four
                    // pushed 3 pixels right, left, down and up, each with gravity 256.
                    for (int k = 0; k < 5; k++) {
                        int vx = velX[i];
                        int vy = velY[i];
                        if (k == 1) vx += (3 * 256);
                        if (k == 2) vx -= (3 * 256);
                        if (k == 3) vy += (3 * 256);
                        if (k == 4) vy -= (3 * 256);

                        spawn(37, 3,
                                posX[i], posY[i],
                                vx, vy, 0, 256);
                    }
                    // Eight white kind-33 dots fan out. k % 4 chooses (1, 2) or (2, 1) pixel
                    // offsets, k >= 4 mirrors X and odd k mirrors Y, which gives eight different
                    // directions added to the burst's velocity.
                    for (int k = 0; k < 8; k++) {
                        int vx = k%4 < 2 ? 1 * 256 : 2 * 256;
                        int vy = k%4 < 2 ? 2 * 256 : 1 * 256;

                        if (k >= 4) vx *= -1;
                        int flip = k%2 == 1 ? -1 : 1;

                        spawnFull(33, 4,
                                posX[i], posY[i],
                                velX[i] + vx, velY[i] + (vy * flip),
                                0,
                                256, 0xffffff);
                    }
                    break;
                case 46:
                    // A positive param fixes the sparkle param map units left of viewX, so it
                    // keeps to the screen while the view scrolls. It then draws like kind 32, and
                    // param also picks the colour there.
                    if (param[i] > 0) {
                        int leftX = Viewport.viewX - param[i];
                        sx = Viewport.toScreenX(leftX);
                    }
                    // fall through
                case 32:
                    // While life is above 3 the sparkle is a 5-pixel cross with a filled centre
                    // band. After that it is 3 pixels, shifted one pixel, with a filled square.
                    // param 0, 1 and 2 pick fixed colours, and any other value picks the last one.
                    int x1 = sx + (life[i] > 3 ? 1 : 2);
                    int y1 = sy + (life[i] > 3 ? 1 : 2);
                    if (param[i] == 0) {
                        g.setColor(9211135); // 0x8C8CFF
                    } else if (param[i] == 1) {
                        g.setColor(16742400); // 0xFF7800
                    } else if (param[i] == 2) {
                        g.setColor(16711680); // 0xFF0000
                    } else {
                        g.setColor(14791680); // 0xE1B400
                    }
                    int sp = life[i] > 3 ? 5 : 3;
                    for (int kk = 0; kk < 4; kk++) {
                        g.fillRect(x1 + (kk == 1 || kk == 3 ? sp : 0),
                                y1 + (kk == 2 || kk == 3 ? sp : 0), 1, 1);
                    }

                    if (life[i] > 3)  g.fillRect(x1 + 2, y1 + 2, 4, 2);

                    g.setColor(16777215); // 0xFFFFFF
                    if (life[i] > 3) {
                        g.drawLine(x1 + 1, y1 + 1, x1 + sp - 1, y1 + sp - 1);
                        g.drawLine(x1 + 1, y1 + sp - 1, x1 + sp - 1, y1 + 1);
                    } else {
                        g.fillRect(x1 + 1, y1 + 1, sp - 1, sp - 1);
                    }
                    break;
                }
                break;

            case 1:
                switch (kind[i]) {
                case 6:
                    GameUtil.drawImageClipped(g, img, sx, sy, 0, 15, 19, 39);
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

                    break;
                case 39:
                    // Flames and smoke draw from the image at HudColors.waterImage and are skipped
                    // while it is not loaded.
                    if (GameAssets.images[HudColors.waterImage] == null) break;
                    {
                        // For example, life 9 gives frame 0 and life 0 gives frame 4. The draw
                        // point is shifted left by half the source X and then by the frame's
                        // offset.
                        int flameFrame = (flameFrameCount - 1 - life[i]) / 2;
                        GameUtil.drawImageClipped(g, GameAssets.images[HudColors.waterImage],
                                sx - (flameSrcX[flameFrame] / 2) + flameOffX[flameFrame],
                                sy - (flameSrcY[flameFrame] / 2) + flameOffY[flameFrame],
                                flameSrcX[flameFrame], flameSrcY[flameFrame], flameW[flameFrame], flameH[flameFrame]);
                        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    }
                    break;
                case 40:
                    if (GameAssets.images[HudColors.waterImage] == null) break;
                    // Smoke uses the same life-to-frame mapping as the flames, with a fixed
                    // 15-pixel upward shift before the per-frame offset.
                    int smokeFrame = (flameFrameCount - 1 - life[i])/2;
                    GameUtil.drawImageClipped(g, GameAssets.images[HudColors.waterImage],
                            sx - (smokeSrcX[smokeFrame]/2) + smokeFrameX[smokeFrame],
                            sy - (15) + smokeFrameY[smokeFrame],
                            smokeSrcX[smokeFrame], 31, smokeW[smokeFrame], smokeH[smokeFrame]);
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    break;

                case 43:
                    // The burst stays put. param is its angle in degrees, and bx/by is 8 pixels
                    // out along that angle from the screen point.
                    posX[i] -= velX[i];
                    posY[i] -= velY[i];

                    int rad = param[i];
                    int ox = GameUtil.cos(rad);
                    int oy = GameUtil.sin(rad);

                    int bx = sx + ((8*ox) >> 8);
                    int by = sy + ((8*oy) >> 8);

                    if (life[i] <= 9 && life[i] >= 7) {
                        // Lives 9, 8 and 7 give phases 1, 2 and 3. Phase 1 uses a 20-pixel radius
                        // and a fixed 8-pixel offset. Phases 2 and 3 add a wedge 60 or 20 degrees
                        // wide with radius 8 * phase. Phase 3 divides the dot size by 6 rather
                        // than 2.
                        int phase = -(life[i] - 10);
                        int dotDivisor = phase == 3 ? 6 : 2;
                        int radius = phase == 1 ? 20 : 8*phase;
                        int angleOffset = phase == 2 ? 60 : 20;
                        for (int k = 0; k < explosionColors.length; k++) {
                            int cir = radius;
                            g.setColor(explosionColors[k]);
                            int fx = ((phase == 1 ? 8 : cir)*GameUtil.cos(rad)) >> 8;
                            int fy = ((phase == 1 ? 8 : cir)*GameUtil.sin(rad)) >> 8;
                            // The wedge is a sector centred on the angle and widens as the phase
                            // grows. Each colour after it is drawn smaller, its radius shrinking
                            // by 1 + phase and its wedge by 8 degrees.
                            if (phase > 1) g.fillArc(bx - cir, by - cir, cir*2, cir*2, rad - angleOffset/2, angleOffset);
                            g.fillArc(bx - fx - cir/dotDivisor, by - fy - cir/dotDivisor,
                                    cir/(dotDivisor/2), cir/(dotDivisor/2), 0, 360);

                            radius -= 1 + phase;
                            angleOffset -= 8;
                        }
                    }

                    // At life 8 six kind-44 coins and six grey kind-33 dots are thrown opposite to
                    // the angle, with kicks of 8 to 16 times the cos/sin values. Coins get random
                    // drift, and dots get a small downward pull.
                    if (life[i] == 8) {
                        for (int k = 0; k < 6; k++) {
                            int kickX = GameUtil.randomRange(8, 16) * ox;
                            int kickY = GameUtil.randomRange(8, 16) * oy;

                            spawnFull(44,
                                    6 + GameUtil.randomInt(4),
                                    posX[i] - kickX / 4, posY[i] - kickY / 4,
                                    -kickX / 2, -kickY / 2, GameUtil.randomInt(256) - 128, GameUtil.randomInt(256) - 128, 0);
                            spawnFull(33, 6 + GameUtil.randomInt(4),
                                    posX[i] - kickX / 4, posY[i] - kickY / 4,
                                    -kickX / 8 + GameUtil.randomInt(512) - 256,
                                    -kickY / 8 + GameUtil.randomInt(512) - 256,
                                    0,
                                    64, -1);
                        }
                    }
                    break;
                case 44:
                    // The coin's spin frame is life % 7, so the seven frames repeat every seven
                    // ticks.
                    int coinFrame = life[i] % coinFrameY.length;

                    GameUtil.drawImageClipped(g, img, sx, sy, 20, coinFrameY[coinFrame], coinFrameW[coinFrame], coinFrameH[coinFrame]);
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    // Each render removes a quarter of the coin's velocity, so it slows quickly
                    // after the burst. Integer division leaves the last few units in place.
                    velX[i] -= velX[i]/4;
                    velY[i] -= velY[i]/4;

                    break;
                }
                break;
            }
        }
    }

    /**
     * Clearing the two counters empties the pool. Old array contents stay but are never read,
     * because only slots below count are read.
     */
    public static final void reset() {
        count = 0;
        nextSlot = 0;
    }

    /**
     * Offers the rest of the current thread's time slice to other threads, as a hint to the
     * scheduler.
     */
    public static final void yieldThread() {
        Thread.yield();
    }
}
