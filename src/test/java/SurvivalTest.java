import static org.junit.Assert.*;

import org.junit.Test;

/** Survival mode (gameMode 4): the wave arenas 220-222.pmp started from the survival menu. */
public class SurvivalTest
{
    @Test
    public void stageFromTheMenuIsFoughtByKeysUntilDeathAndTheBestScoreIsSaved()
    {
        startStage(0);
        // Wave 1 is out: the map's wave-1 markers (types 35 and 1, in the margins that are never on
        // screen) have released their enemies at once; only type 1 is not in spawnWave's wave-1 table.
        GameHarness.waitFor("wave 1 released", new GameHarness.Condition() { public boolean met() {
            // The type 1 enemy is out and the map's wave 1 marker of type 35 is gone.
            return ObjectFactory.waveNumber == 1 && count(1) == 1 && marker(1, 35) == null; } }, 5000);
        assertEquals(4, GameFlow.gameMode);
        assertEquals(6, ObjectFactory.levelMode);

        // Fight: run at the nearest enemy (the melee hits on its own) and into the coins it drops.
        long end = System.currentTimeMillis() + 30000;
        // Ends on the first kill with some score, when play leaves screen 2, or after 30 s.
        while ((ObjectFactory.deathCount == 0 || ObjectFactory.score == 0) && GameFlow.screenState == 2 && System.currentTimeMillis() < end)
        {
            // After a kill, heads for coins (type 5) if there are any, otherwise for the nearest
            // enemy.
            Entity target = nearest(ObjectFactory.deathCount > 0 ? 5 : -1);
            if (target == null) target = nearest(-1);
            if (target != null) GameHarness.hold(target.posX < ObjectFactory.player.posX ? GameHarness.LEFT : GameHarness.RIGHT, 200);
            else GameHarness.sleep(100);
        }
        assertTrue("an enemy killed by keys", ObjectFactory.deathCount > 0);
        assertTrue("coins scored", ObjectFactory.score > 0);

        // Standing still, the waves wear the player down; the run ends on the death screen.
        GameHarness.waitScreen(3, 90000);
        final int score = ObjectFactory.score;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(7, 5000);
        // HudOverlay.phase holds the score shown on the results screen.
        assertEquals("the results show the run's score", score, HudOverlay.phase);
        backToSurvivalList();
        assertEquals("best of stage 1", score, GameUtil.slotBest[0]);
        // Zeroing the field and reloading the stored string shows the best score was saved, not
        // only held in memory.
        GameUtil.slotBest[0] = 0;
        GameUtil.deserializeState(GameUtil.loadString());
        assertEquals("best of stage 1, saved", score, GameUtil.slotBest[0]);
    }

    @Test
    public void markersReleaseByWaveNumberOnlyOffScreenAndEachClearedWaveStartsTheNext()
    {
        startStage(2);
        GameHarness.waitFor("wave 1", new GameHarness.Condition() { public boolean met() { return ObjectFactory.waveNumber == 1; } }, 5000);
        // From here frames run only through step(), so every check sees exactly the frames
        // stepped. The finally block restores the flag.
        GameFlow.appHidden = true;   // the game thread stops updating and drawing; frames are stepped here
        GameHarness.sleep(200);
        try
        {
            // Order: markers wait for their own wave number; wave 1's map markers are gone.
            assertNull(marker(1, 44));
            for (Entity e = Entity.activeHead; e != null; e = e.next)
                if (e.type == 51 && e.subState > 1) assertEquals("marker of wave " + e.subState + " idle", 0, e.state);
            assertNotNull(marker(2, 35));
            assertNotNull(marker(3, 16));

            // Release: an active marker stays while on screen and releases its object once off screen.
            Entity m = ObjectFactory.createEntity(51, 0, ObjectFactory.player.posX, ObjectFactory.player.posY, 9, 48, 0, 0, 0, 0);
            m.state = 1;
            step();
            assertTrue("kept while on screen", Viewport.isVisible(m) && markerOfWave(9) == m && m.alive);
            assertEquals(0, count(48));
            // 96 << 8 = 24576, pixel 96, which is off screen from here.
            m.posX = 96 << 8;
            step();
            assertFalse("released off screen", m.alive);
            assertEquals(1, count(48));

            // Next wave: a wave ends only when every enemy it released is dead.
            for (int i = 0; i < 5; i++)
            {
                for (Entity e = Entity.activeHead; e != null; e = e.next)
                    if (e.type == 51 && e.state == 1) e.posX = 96 << 8;   // let what is still on screen out
                step();
            }
            java.util.List<Entity> alive = new java.util.ArrayList<Entity>();
            for (Entity e = Entity.activeHead; e != null; e = e.next)
                if (ObjectFactory.isEnemyType((byte) e.type) && e.state != 253) alive.add(e);
            // The live enemies are exactly the ones spawned in this wave minus the ones killed.
            assertEquals(ObjectFactory.waveSpawnCount - ObjectFactory.waveKills, alive.size());
            for (int i = 0; i < alive.size() - 1; i++) ObjectFactory.killEntity(alive.get(i));
            step();
            assertEquals("one enemy left holds the wave", 1, ObjectFactory.waveNumber);
            ObjectFactory.killEntity(alive.get(alive.size() - 1));
            step();
            assertEquals(2, ObjectFactory.waveNumber);
            assertNull("wave 2's map markers are active and, off screen, released", marker(2, 35));
            assertNull(marker(2, 23));
            assertTrue("their enemies are out", count(35) >= 1 && count(23) >= 1);
            assertTrue("survival adds spawnWave's markers to the map's two", ObjectFactory.waveSpawnCount > 2);
            assertEquals(0, marker(3, 16).state);

            // Health is set to 0 so that, once unfrozen, the run ends on screen 3.
            ObjectFactory.player.pivotY = 0;
        }
        finally
        {
            // Restored even if an assertion fails, so the game thread runs again.
            GameFlow.appHidden = false;
        }
        GameHarness.waitScreen(3, 5000);
        GameHarness.press(GameHarness.FIRE);
        backToSurvivalList();
    }

    /** Opens the survival list (unlocking it with the cheats typed on the About text) and starts a stage. */
    private static void startStage(int stage)
    {
        GameHarness.start();
        GameHarness.waitFor("menu", new GameHarness.Condition() { public boolean met() { return GameFlow.screenState == 1 && Bootstrap.state == 0; } }, 30000);
        // A previous test may have left the survival list open, so unlocking is skipped then.
        if (Bootstrap.curNode != Bootstrap.survivalNode)
        {
            GameHarness.startToMenu();
            GameHarness.unlockAll();
            GameHarness.choose(3);
            GameHarness.waitNode(Bootstrap.survivalNode);
        }
        GameHarness.choose(stage);
        GameHarness.waitScreen(14, 10000);
        GameHarness.press('5');
        GameHarness.waitScreen(2, 5000);
        // Stage n plays level n + 1.
        assertEquals(stage + 1, GameFlow.levelIndex);
    }

    /** One frame of the frozen game, with the player kept alive. */
    private static void step()
    {
        // Health is refilled every frame so the player cannot die while the checks run.
        ObjectFactory.player.pivotY = 100;
        ObjectFactory.updateFrame();
    }

    /** Confirms the results until the survival list is back. */
    private static void backToSurvivalList()
    {
        // Up to 40 rounds. A results screen is confirmed, and anything else waits 200 ms.
        for (int i = 0; i < 40 && !(GameFlow.screenState == 1 && Bootstrap.curNode == Bootstrap.survivalNode && Bootstrap.state == 0); i++)
        {
            if (GameFlow.screenState == 7) GameHarness.press(GameHarness.FIRE);
            else GameHarness.sleep(200);
        }
        GameHarness.waitNode(Bootstrap.survivalNode);
    }

    /** The map's marker of the wave and enemy type (spawnWave's slots are elsewhere). */
    private static final String MAP_X = ",96,190,500,592,600,688,";

    private static Entity marker(int wave, int type)
    {
        // posX >> 8 is the pixel x. The surrounding commas make only whole numbers match, so 9
        // does not match 96.
        for (Entity e = Entity.activeHead; e != null; e = e.next)
            if (e.type == 51 && e.alive && e.subState == wave && e.dirFlag == type && MAP_X.indexOf("," + (e.posX >> 8) + ",") >= 0) return e;
        return null;
    }

    private static Entity markerOfWave(int wave)
    {
        for (Entity e = Entity.activeHead; e != null; e = e.next)
            if (e.type == 51 && e.alive && e.subState == wave) return e;
        return null;
    }

    private static int count(int type)
    {
        int n = 0;
        for (Entity e = Entity.activeHead; e != null; e = e.next)
            if (e.type == type && e.alive && e.state != 253) n++;
        return n;
    }

    /** The nearest live entity of the type, or of any enemy type for -1. */
    private static Entity nearest(int type)
    {
        Entity best = null;
        for (Entity e = Entity.activeHead; e != null; e = e.next)
            if ((type < 0 ? ObjectFactory.isEnemyType((byte) e.type) : e.type == type) && e.state != 253
                    && (best == null || Math.abs(e.posX - ObjectFactory.player.posX) < Math.abs(best.posX - ObjectFactory.player.posX)))
                best = e;
        return best;
    }
}
