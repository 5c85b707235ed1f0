import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The cannon campaign (gameMode 3) from the main menu: the cannon's rules in level 1 (1.sb2), the
 * won level saved and continued, a level lost, and the reset. The methods run in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest
{
    /**
     * Kept static because the methods share one game in name order; b and c use what a left
     * behind.
     */
    private static Entity fortress, cannon;

    @Test
    public void a_cannonRulesReloadAimLimitsShieldPickupsAndHits()
    {
        GameHarness.startToMenu();
        GameHarness.choose(1);                       // the campaign item: no record yet -> "new"
        GameHarness.waitNode(Bootstrap.campaignNewNode);
        GameHarness.choose(0);
        GameHarness.waitScreen(14, 10000);
        assertEquals(3, GameFlow.gameMode);
        assertEquals(1, GameFlow.levelIndex);
        GameHarness.press('5');
        GameHarness.waitScreen(4, 10000);
        fortress = BattleKeys.fortress();
        cannon = BattleKeys.cannon();
        final Entity gun = BattleKeys.find(100);

        // Hits: a plain shell takes 1 off a gun, and only while the gun is firing (states 3..5).
        waitGunFiring(gun);
        BattleKeys.aimAt(gun);
        BattleKeys.fire('5');
        GameHarness.waitFor("hit", new GameHarness.Condition() { public boolean met() { return gun.pivotY == 2; } }, 3000);

        // Pickups: the heavy-shot pickup, shot, gives 4 heavy shells.
        final Entity pickup = BattleKeys.find(110);
        GameHarness.waitFor("pickup out", new GameHarness.Condition() { public boolean met() { return pickup.state == 1; } }, 5000);
        // dirFlag 3 marks the heavy-shot kind of pickup.
        assertEquals("heavy-shot pickup", 3, pickup.dirFlag);
        BattleKeys.aimAt(pickup);
        BattleKeys.fire('5');
        GameHarness.waitFor("pickup taken", new GameHarness.Condition() { public boolean met() { return CannonBattle.weaponMode == 3; } }, 3000);
        assertEquals(4, CannonBattle.burstCount);

        // Aim limits: 6 turns the cannon right up to 84 degrees, 4 left down to -84.
        GameHarness.hold('6', 1200);
        assertEquals(84, cannon.subState);
        // Going from +84 to -84 is twice the turn, hence the longer hold.
        GameHarness.hold('4', 2000);
        assertEquals(-84, cannon.subState);

        // Reload: a shot sets state 50 with pivotX 11, which counts down twice a frame (updateFrame
        // and the entity loop); 5 does nothing until the cannon is back in state 48 about 6 frames
        // later. The heavy shell has power 4.
        BattleKeys.fire('5');
        // Read after fire has seen state 50, so the reload is counted from the frame the shot
        // left.
        int shotFrame = CannonBattle.frameCounter;
        Entity shell = newestShell();
        assertEquals("heavy shell", 4, shell.accelY);
        assertEquals(3, CannonBattle.burstCount);
        final int pressed = CannonBattle.frameCounter;
        MainCanvas.instance.keyPressed('5');
        // Waiting until two frames past the press makes sure at least one full frame ran with the
        // key down.
        GameHarness.waitFor("a frame", new GameHarness.Condition() { public boolean met() { return CannonBattle.frameCounter > pressed + 1; } }, 1000);
        MainCanvas.instance.keyReleased('5');
        assertEquals("no shot while reloading", 3, CannonBattle.burstCount);
        GameHarness.waitFor("reloaded", new GameHarness.Condition() { public boolean met() { return cannon.state == 48; } }, 2000);
        int reload = CannonBattle.frameCounter - shotFrame;
        // The 5 to 8 frame window absorbs the polling lag on both ends.
        assertTrue("reload of about 6 frames: " + reload, reload >= 5 && reload <= 8);

        // Shield: 8 held puts the fortress in state 1, released back in 0.
        MainCanvas.instance.keyPressed('8');
        GameHarness.waitFor("shield up", new GameHarness.Condition() { public boolean met() { return fortress.state == 1; } }, 2000);
        MainCanvas.instance.keyReleased('8');
        GameHarness.waitFor("shield down", new GameHarness.Condition() { public boolean met() { return fortress.state == 0; } }, 2000);

        // A heavy shell (4 + 1 damage) finishes the gun; the hold that waited for it lets the ship on.
        final int held = (7 * 16 << 8) - MainCanvas.fixedCenterX;   // the hold at column 7 on the right edge
        GameHarness.waitFor("the ship is held", new GameHarness.Condition() { public boolean met() { return Viewport.viewX == held; } }, 5000);
        waitGunFiring(gun);
        BattleKeys.aimAt(gun);
        BattleKeys.fire('5');
        GameHarness.waitFor("gun down", new GameHarness.Condition() { public boolean met() { return gun.state == 6; } }, 3000);
        // 2560 is 10 pixels past the hold.
        GameHarness.waitFor("moving on", new GameHarness.Condition() { public boolean met() { return Viewport.viewX > held + 2560; } }, 3000);
    }

    @Test
    public void b_wonLevelIsSavedAndContinueStartsTheNextLevel()
    {
        GameHarness.waitScreen(11, 30000);
        GameHarness.waitScreen(7, 10000);
        assertEquals("the next level", 2, GameFlow.levelIndex);
        assertTrue(StageResult.moves > 0);
        // Level 1 is the only scored level so far, so the total equals its moves.
        assertEquals("total score", StageResult.moves, GameUtil.totalScore);
        assertEquals("last level", 2, GameUtil.lastLevel);
        assertEquals("high score", GameUtil.totalScore, GameUtil.highScore);
        assertTrue(GameUtil.needsRefresh);
        // The stored string equals a fresh serialization, so the save holds the current state.
        assertEquals("saved", GameUtil.serializeState(false), GameUtil.loadString());

        // The campaign goes on by itself; quit from the pause menu of level 2...
        while (GameFlow.screenState != 14) { GameHarness.press('5'); GameHarness.sleep(200); }
        GameHarness.press('5');
        GameHarness.waitScreen(4, 10000);
        GameHarness.quitToMenu();

        // ...and continue from the menu, which now offers continue/new with the records.
        GameHarness.choose(1);
        GameHarness.waitNode(Bootstrap.campaignNode);
        GameHarness.choose(0);
        GameHarness.waitScreen(14, 10000);
        assertEquals(3, GameFlow.gameMode);
        assertEquals(2, GameFlow.levelIndex);
        GameHarness.press('5');
        GameHarness.waitScreen(4, 10000);
        fortress = BattleKeys.fortress();
        // Counts the guns in state 0.
        assertEquals("2.sb2: three guns", 3, BattleKeys.count(100, 0));
    }

    @Test
    public void c_lostAtZeroHealthGivesTheRetryPromptAndTheResetAsksFirst()
    {
        // Health: each gun shell that reaches the bottom costs 2; at 0 the fortress sinks.
        int health = fortress.pivotY;
        // Uses the fortress that b picked up in level 2.
        assertEquals(10, health);
        // Capped at 60 s; if the level is not lost by then, the gameState assertion fails.
        long end = System.currentTimeMillis() + 60000;
        while (CannonBattle.gameState == 0 && System.currentTimeMillis() < end)
        {
            int now = fortress.pivotY;
            // One poll can span several shells, so only the multiple of 2 is checked, not a single
            // step of 2.
            if (now != health) assertEquals("loss per shell", 0, (health - now) % 2);
            health = now;
            GameHarness.sleep(20);
        }
        assertEquals("sinking", 1, CannonBattle.gameState);
        assertTrue(fortress.pivotY <= 0);
        GameHarness.waitScreen(3, 10000);

        // Fire retries the same level.
        GameHarness.press('5');
        GameHarness.waitScreen(14, 10000);
        assertEquals(2, GameFlow.levelIndex);
        GameHarness.press('5');
        GameHarness.waitScreen(4, 10000);
        assertEquals(10, BattleKeys.fortress().pivotY);

        // Back to the menu; the campaign's "new" asks first, then clears the records and starts at 1.
        GameHarness.quitToMenu();
        GameHarness.choose(1);
        GameHarness.waitNode(Bootstrap.campaignNode);
        GameHarness.choose(1);
        GameHarness.waitNode(Bootstrap.campaignResetNode);
        // While the prompt is showing, the records still hold level 2.
        assertEquals("nothing cleared before the answer", 2, GameUtil.lastLevel);
        GameHarness.choose(1);
        GameHarness.waitScreen(14, 10000);
        assertEquals(1, GameFlow.levelIndex);
        assertEquals(0, GameUtil.totalScore);
        assertFalse(GameUtil.needsRefresh);
    }

    private static void waitGunFiring(final Entity gun)
    {
        GameHarness.waitFor("gun firing", new GameHarness.Condition() { public boolean met() { return gun.state == 3; } }, 10000);
    }

    private static Entity newestShell()
    {
        // Throws instead of returning null, so callers never read fields of a missing shell.
        for (Entity e = Entity.activeHead; e != null; e = e.next) if (e.type == 102 && e.state == 3 && e.alive) return e;
        throw new AssertionError("no shell in flight");
    }
}
