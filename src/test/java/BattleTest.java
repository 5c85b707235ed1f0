import static org.junit.Assert.*;

import org.junit.Test;

/** Story battle level 6 (61.sb2): the four tutorial gates answered by keys, a gun shot down, the win. */
public class BattleTest
{
    @Test
    public void firstStoryBattleIsWonByKeysThroughTheTutorialAndEndsOnTheResults()
    {
        // The level select lists the levels up to nextFreeSlot once a story level is done.
        GameHarness.startToMenu();
        GameUtil.levelDone = true;
        GameUtil.nextFreeSlot = 6;
        GameHarness.sleep(200);
        GameHarness.choose(0);
        GameHarness.waitNode(Bootstrap.storyNode);
        GameHarness.choose(0);
        GameHarness.waitNode(Bootstrap.storyLevelsNode);
        // Level 6 is the sixth child, index 5.
        GameHarness.choose(5);
        GameHarness.waitScreen(14, 10000);
        GameHarness.press('5');
        GameHarness.waitScreen(4, 10000);
        assertEquals(6, GameFlow.levelIndex);
        final Entity fortress = BattleKeys.fortress(), gun = BattleKeys.find(100);
        // In these tests pivotY holds an entity's health.
        assertEquals("fortress health", 10, fortress.pivotY);
        assertEquals("gun health", 3, gun.pivotY);

        // Gate 87: aiming with 4/6 is the only thing allowed; the ship holds until it is done.
        waitBanner(87);
        // At gate 87 the guard, up and fire keys are all locked, leaving only aiming.
        assertTrue(CannonBattle.guardKeyLocked && CannonBattle.upLocked && CannonBattle.fireKeyLocked);
        GameHarness.press('6');
        // A bannerId of 0 means the current gate has closed.
        waitBanner(0);

        // Gate 88 opens while the gun is firing: aim at it and fire with 2 (5 is locked). The
        // shell hurts the gun by 1, as the gun is in a firing state.
        waitBanner(88);
        BattleKeys.aimAt(gun);
        BattleKeys.fire('2');
        // The entity references are final and the condition reads their fields afresh on every
        // poll.
        GameHarness.waitFor("hit", new GameHarness.Condition() { public boolean met() { return gun.pivotY == 2; } }, 3000);
        waitBanner(0);

        // Gate 89: the heavy shot with 5 (power 4 + 1 = 5 damage) finishes the gun.
        waitBanner(89);
        BattleKeys.aimAt(gun);
        BattleKeys.fire('5');
        GameHarness.waitFor("gun down", new GameHarness.Condition() { public boolean met() { return gun.state == 6; } }, 3000);
        assertTrue(gun.pivotY <= 0);
        waitBanner(0);

        // Gate 90 opens while the bomber's missile flies: holding 8 raises the shield (fortress
        // state 1) and the missile does no harm.
        waitBanner(90);
        int health = fortress.pivotY;
        MainCanvas.instance.keyPressed('8');
        GameHarness.waitFor("shield", new GameHarness.Condition() { public boolean met() { return fortress.state == 1; } }, 2000);
        GameHarness.waitFor("missile gone", new GameHarness.Condition() { public boolean met() { return BattleKeys.find(107) == null; } }, 5000);
        // The key is released only after the missile is gone, so the shield covers its whole
        // flight.
        MainCanvas.instance.keyReleased('8');
        assertEquals("no damage under the shield", health, fortress.pivotY);
        GameHarness.waitFor("shield down", new GameHarness.Condition() { public boolean met() { return fortress.state == 0; } }, 2000);

        // The end trigger comes into view: the stage is won, and the results show the battle goals.
        GameHarness.waitScreen(11, 30000);
        assertEquals(2, CannonBattle.gameState);
        GameHarness.waitScreen(7, 10000);
        assertEquals("next level", 7, GameFlow.levelIndex);
        assertEquals("targets placed: gun and bomber", 2, StageResult.targetCount);
        // Only the gun is destroyed and the bomber survives, so goal 3 (all targets) stays unmet.
        assertEquals("targets destroyed", 1, StageResult.foundCount);
        assertEquals("shots", 2, StageResult.shots);
        // 2 hits from 2 shots is 100%, which meets the 80% goal asserted below.
        assertEquals("hits", 2, StageResult.hits);
        // Gun shells may or may not land, so the flawless flag is checked against the final health
        // rather than fixed.
        assertEquals("flawless", fortress.pivotY == 10, StageResult.flawless);
        assertEquals("goal: flawless", StageResult.flawless, StageResult.newlyAchieved[1]);
        assertTrue("goal: 80% hits", StageResult.newlyAchieved[2]);
        assertFalse("goal: all targets", StageResult.newlyAchieved[3]);
        // bestScores is indexed from 0, so slot 5 is level 6.
        assertTrue("the level is recorded", GameUtil.levelDone && GameUtil.bestScores[5] > 0);
    }

    private static void waitBanner(final int text)
    {
        GameHarness.waitFor("banner " + text + " (now " + CannonBattle.bannerId + ")", new GameHarness.Condition() {
            // Also requiring gameState 0 keeps a banner id left over after the battle ends from
            // matching.
            public boolean met() { return CannonBattle.bannerId == text && CannonBattle.gameState == 0; } }, 20000);
    }
}
