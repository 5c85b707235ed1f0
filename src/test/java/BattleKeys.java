/** Cannon-battle helpers for the tests: finding battle entities and aiming and firing by keys. */
final class BattleKeys
{
    /**
     * Returns the first live match in list order, or null when there is none.
     */
    static Entity find(int type)
    {
        for (Entity e = Entity.activeHead; e != null; e = e.next) if (e.type == type && e.alive) return e;
        return null;
    }

    static int count(int type, int state)
    {
        int n = 0;
        for (Entity e = Entity.activeHead; e != null; e = e.next) if (e.type == type && e.alive && e.state == state) n++;
        return n;
    }

    /**
     * Type 91 is used only when no live type 0 exists.
     */
    static Entity fortress() { Entity f = find(0); return f != null ? f : find(91); }

    static Entity cannon() { return find(96); }

    /** Centre of the entity's box in world pixels. */
    static int centreX(Entity e)
    {
        return (e.posX + (e.parent != null ? e.parent.posX : 0) >> 8) + GameAssets.spriteBoxX[e.type] + GameAssets.spriteBoxWidth[e.type] / 2;
    }

    static int centreY(Entity e)
    {
        return (e.posY + (e.parent != null ? e.parent.posY : 0) >> 8) + GameAssets.spriteBoxY[e.type] + GameAssets.spriteBoxHeight[e.type] / 2;
    }

    /** The cannon angle (0 = up, + = right) that sends a shell's box centre through the target's. */
    static int angleTo(Entity target)
    {
        Entity c = cannon();
        // The shell is taken to start 4 pixels right and down of the cannon. The cannon must exist
        // and have a parent, or this throws.
        int sx = (c.posX + c.parent.posX >> 8) + 4, sy = (c.posY + c.parent.posY >> 8) + 4;
        // Screen y grows downward, so atan2(dx, -dy) gives 0 for a target straight above and 90
        // for one level to the right.
        return (int) Math.round(Math.toDegrees(Math.atan2(centreX(target) - sx, sy - centreY(target))));
    }

    /** Taps 4 or 6, one aim step per tap, until the cannon points at the target within 3 degrees. */
    static void aimAt(Entity target)
    {
        // Gives up after 60 taps and fails the test instead of looping forever.
        for (int i = 0; i < 60; i++)
        {
            final Entity c = cannon();
            int diff = angleTo(target) - c.subState;
            if (Math.abs(diff) <= 3) return;
            final int before = c.subState;
            int key = diff > 0 ? '6' : '4';
            MainCanvas.instance.keyPressed(key);
            // Holds the key until the angle has actually changed, so each tap counts as exactly
            // one step.
            waitFor("aim step", new GameHarness.Condition() { public boolean met() { return c.subState != before; } }, 2000);
            MainCanvas.instance.keyReleased(key);
            GameHarness.sleep(70);   // one frame with no key: the aim step drops back to 4 degrees
        }
        throw new AssertionError("cannot aim at type " + target.type);
    }

    /** Waits until the cannon is loaded (state 48), then presses the key until the shot leaves. */
    static void fire(int key)
    {
        final Entity c = cannon();
        waitFor("cannon loaded", new GameHarness.Condition() { public boolean met() { return c.state == 48; } }, 3000);
        MainCanvas.instance.keyPressed(key);
        // State 50 means the shot has left; releasing earlier could drop the press before the
        // shot.
        waitFor("shot", new GameHarness.Condition() { public boolean met() { return c.state == 50; } }, 2000);
        MainCanvas.instance.keyReleased(key);
        GameHarness.sleep(70);
    }

    static void waitFor(String what, GameHarness.Condition c, long ms) { GameHarness.waitFor(what, c, ms); }
}
