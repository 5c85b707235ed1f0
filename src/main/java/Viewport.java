/**
 * The camera; all state is static. Positions are 24.8 fixed point world units. viewX and viewY are
 * the world position of the screen centre, so world pixel (viewX - fixedCenterX) >> 8 is drawn at
 * screen x 0, the same column the tile layer puts there. Once per frame the view eases toward
 * cameraX and cameraY and is then clamped to the scroll bounds. viewOffsetX and viewOffsetY are the
 * shake displacement, 0 when still; the projection subtracts them, so sprites shake with it.
 */
public final class Viewport {
    /**
     * World position of the screen centre in 24.8 units; with viewX equal to
     * MainCanvas.fixedCenterX, toScreenX reduces to wx >> 8.
     */
    public static int viewX;
    public static int viewY;
    /** The point the view eases toward. Entity.updateAll skips entities far from it. */
    public static int cameraX;
    public static int cameraY;
    /** Limits on the view centre, not on the left or top edge. */
    public static int minScrollX;
    public static int minScrollY;
    public static int maxScrollX;
    public static int maxScrollY;
    public static int viewOffsetX;
    public static int viewOffsetY;
    /**
     * Share of the remaining distance covered per frame, in Q8: 256 jumps at once, 128 closes half
     * the gap each frame.
     */
    private static int rateX = 256;
    private static int rateY = 256;
    private static int shakeTime;
    private static int shakeLength;
    private static int shakePeriodX;
    private static int shakePeriodY;
    private static int shakeAmpX;
    private static int shakeAmpY;

    public static final void init() {
        // Starting the view at the fixed centre puts world pixel 0 on screen column 0.
        viewX = cameraX = MainCanvas.fixedCenterX;
        viewY = cameraY = MainCanvas.fixedCenterY;
        // 16777216 is 65536 pixels in 24.8, so the view is in effect unbounded until a level sets
        // real limits.
        setBounds(-16777216, -16777216, 16777216, 16777216);
        viewOffsetX = 0;
        viewOffsetY = 0;
        rateX = 256;
        rateY = 256;
        // Only shakeTime is reset; the other shake fields are read only while shakeTime is above
        // 0, so their stale values do no harm.
        shakeTime = 0;
    }

    /**
     * The values are stored as given with no check that min is at most max. The view is not
     * clamped here, only by the next update or setCenter.
     */
    public static final void setBounds(int minX, int minY, int maxX, int maxY) {
        minScrollX = minX;
        minScrollY = minY;
        maxScrollX = maxX;
        maxScrollY = maxY;
    }

    /**
     * Rates are in Q8 and are not range checked. A rate of 0 makes every step round to 0, so the
     * view jumps the whole distance each frame.
     */
    public static final void setScrollRates(int rx, int ry) {
        rateX = rx;
        rateY = ry;
    }

    public static final void setScrollSpeed(int rate) {
        rateX = rate;
        rateY = rate;
    }

    /**
     * Moves both the target and the view to (x, y) at once, so the next frame starts there with
     * nothing left to ease.
     */
    public static final void setCenter(int x, int y) {
        cameraX = x;
        cameraY = y;
        // Only the view is clamped. The target keeps the raw point, so the view stays pinned at
        // the bound while the target lies outside it.
        viewX = GameUtil.clamp(x, minScrollX, maxScrollX);
        viewY = GameUtil.clamp(y, minScrollY, maxScrollY);
    }

    public static final void snapTo(int x, int y) {
        setCenter(x, y);
    }

    public static final void setOrigin(int x, int y) {
        setCenter(x, y);
    }

    public static final void setFocus(int x, int y) {
        setCenter(x, y);
    }

    public static final void followTarget(int x, int y) {
        setCenter(x, y);
    }

    /** Sets only the target; the view reaches it over the next frames. */
    public static final void setTargetCenter(int x, int y) {
        // No clamp here; update clamps the view every frame.
        cameraX = x;
        cameraY = y;
    }

    public static final void setCameraTarget(int x, int y) {
        setTargetCenter(x, y);
    }

    public static final void panTo(int x, int y) {
        setTargetCenter(x, y);
    }

    /**
     * One frame of camera movement: eases toward the target, clamps to the bounds and advances the
     * shake. A step that rounds to 0 is replaced by the whole distance, so the view never stalls
     * a unit short.
     */
    public static final void update() {
        int d = cameraX - viewX;
        // With d = 1000 and rate 128 the step is 500. The shift floors, so d = 1 gives step 0 and
        // the whole unit is taken, while d = -1 gives step -1. d * rate must fit in an int: at
        // rate 256, |d| must stay below 8388608 (32768 pixels).
        int step = d * rateX >> 8;
        viewX += step == 0 ? d : step;
        d = cameraY - viewY;
        step = d * rateY >> 8;
        viewY += step == 0 ? d : step;
        // Clamping after the ease means a target beyond the bounds can never pull the view past
        // them.
        viewX = GameUtil.clamp(viewX, minScrollX, maxScrollX);
        viewY = GameUtil.clamp(viewY, minScrollY, maxScrollY);

        if (shakeTime > 0) {
            // Decrementing first means shakeLength must be above 0. Both periods must be non-zero
            // while a shake runs, or the divisions below throw.
            --shakeTime;
            // The sign flips every period frames and the size falls linearly to 0 on the last
            // frame. With amplitude 1536 over 7 frames the first offset has size 1536 * 6 / 7 =
            // 1316.
            viewOffsetX = ((shakeTime / shakePeriodX & 1) == 0 ? shakeAmpX : -shakeAmpX) * shakeTime / shakeLength;
            viewOffsetY = ((shakeTime / shakePeriodY & 1) == 0 ? shakeAmpY : -shakeAmpY) * shakeTime / shakeLength;
        } else {
            // Zeroing the offsets every still frame means a finished shake never leaves the view
            // displaced.
            viewOffsetX = 0;
            viewOffsetY = 0;
        }
    }

    public static final void applyBounds() {
        update();
    }

    public static final void updateCamera() {
        update();
    }

    public static final void clampView() {
        update();
    }

    /**
     * Starts a shake of the given frame count. The amplitude is split along angle degrees with
     * GameUtil's cos and sin, so 90 gives a purely vertical shake. mode is not used.
     */
    public static final void shake(int mode, int periodX, int periodY, int angle, int amplitude, int frames) {
        // A new shake replaces any running one. With frames of 0 or less, the next update just
        // zeroes the offsets.
        shakeTime = shakeLength = frames;
        shakePeriodX = periodX;
        shakePeriodY = periodY;
        shakeAmpX = amplitude * GameUtil.cos(angle) >> 8;
        shakeAmpY = amplitude * GameUtil.sin(angle) >> 8;
    }

    public static final void applyShake(int mode, int periodX, int periodY, int angle, int amplitude, int frames) {
        shake(mode, periodX, periodY, angle, amplitude, frames);
    }

    /** Returns the screen pixel for world position wx. */
    public static final int toScreenX(int wx) {
        // View and world are shifted to pixels separately, so sprites move in whole-pixel steps
        // with the tile layer. For wx = 5120 (20 px) and viewX - fixedCenterX = 2560 (10 px), the
        // result is screen x 10.
        return (wx >> 8) - ((viewX - viewOffsetX - MainCanvas.fixedCenterX) >> 8);
    }

    public static final int toScreenY(int wy) {
        return (wy >> 8) - ((viewY - viewOffsetY - MainCanvas.fixedCenterY) >> 8);
    }

    public static final int projectX(int wx) {
        return toScreenX(wx);
    }

    public static final int projectY(int wy) {
        return toScreenY(wy);
    }

    public static final int worldToScreenX(int wx) {
        return toScreenX(wx);
    }

    public static final int worldToScreenY(int wy) {
        return toScreenY(wy);
    }

    /** Tests a box in screen pixels against the screen. */
    public static final boolean isVisible(int sx, int sy, int w, int h) {
        return GameUtil.rectsOverlap(sx, sy, w, h, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /** Tests the entity's box, placed as Entity.renderAll places it, against the screen. */
    public static final boolean isVisible(Entity e) {
        int wx = e.posX;
        int wy = e.posY;
        // Only one level of parent is added; a child's position is relative to its parent.
        if (e.parent != null) {
            wx += e.parent.posX;
            wy += e.parent.posY;
        }
        // The sprite box offsets are in pixels, so they are added after projection, not before.
        return isVisible(GameAssets.spriteBoxX[e.type] + toScreenX(wx), GameAssets.spriteBoxY[e.type] + toScreenY(wy),
                GameAssets.spriteBoxWidth[e.type], GameAssets.spriteBoxHeight[e.type]);
    }
}
