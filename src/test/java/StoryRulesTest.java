/*
 * Checks story-level rules on shipped maps by loading levels directly through GameFlow, moving the
 * player onto entities and polling static game state. load() skips the menus by setting mode,
 * level and sub-level and asking for screen 13; touch() places the player beside an entity so the
 * game's own collision reacts; waitUntil() polls up to 5 s. Tests run in name order on the one
 * game booted in boot(), each loading its level over what the previous test left, and g keeps the
 * bestPercents it sets.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the story's platform levels rest on, on the shipped maps: damage and health, pickups
 * and the HUD, the checkpoint, the sub-level exit, the level modes, and the "new mode" rewards.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryRulesTest
{
    /**
     * Boots once for the whole class.
     */
    @BeforeClass
    public static void boot() { GameHarness.startToMenu(); }

    /** Starts a story level the way the level select does, past its title card. */
    static void load(int level, int sub)
    {
        // Mode 0 is story; level and sub-level pick the map, e.g. level 4, sub 1 is 41.pmp as the
        // tests' comments name.
        GameFlow.gameMode = 0;
        GameFlow.levelIndex = level;
        GameFlow.subLevelIndex = sub;
        TileMap.cutsceneActive = false;
        // Screen 13 is the loading state; test e sees it as the state play was entered from.
        GameFlow.nextScreenState = 13;
        // Sub-level 1 passes a title card (screen 14) that '5' dismisses; for other sub-levels
        // only play (screen 2) is awaited.
        if (sub == 1) { GameHarness.waitScreen(14, 10000); GameHarness.press('5'); }
        GameHarness.waitScreen(2, 10000);
    }

    /** Puts the player just left of the first entity of the type (the collision does the rest). */
    static Entity touch(int type)
    {
        // findByType gives the first entity of the type or null, so the type must be on the map or
        // e.posX throws.
        Entity e = Entity.findByType(type);
        // Only posX changes, 1024 short of the entity, so the player keeps its height and stands
        // beside it rather than inside it.
        ObjectFactory.player.posX = e.posX - 1024;
        return e;
    }

    /**
     * Fails the test with the given label if the condition is not met within 5 s.
     */
    static void waitUntil(String what, GameHarness.Condition c) { GameHarness.waitFor(what, c, 5000); }

    @Test
    public void a_damageHasACooldownAndNoHealthEndsInTheRetryPrompt()
    {
        load(4, 1);                                          // 41.pmp: spikes at x 290
        touch(15);
        // pivotY is the health here: one spike hit takes 100 to 90 and starts hitCooldown.
        waitUntil("spike hit", new GameHarness.Condition() { public boolean met() { return ObjectFactory.player.pivotY == 90 && ObjectFactory.hitCooldown > 0; } });
        touch(15);                                           // back on the spikes, in the cooldown
        GameHarness.sleep(300);
        // Still 90 after 300 ms on the spikes, so hits in the cooldown do nothing.
        assertEquals(90, ObjectFactory.player.pivotY);
        assertEquals(230, HudOverlay.leftBarLevel);          // health bar 256 * 90 / 100
        waitUntil("cooldown over", new GameHarness.Condition() { public boolean met() { return ObjectFactory.hitCooldown == 0; } });
        touch(15);
        // With the cooldown over, the spikes hit again: 90 to 80.
        waitUntil("second hit", new GameHarness.Condition() { public boolean met() { return ObjectFactory.player.pivotY == 80; } });
        // At 10 health the next 10-point hit reaches 0, which leads to the retry prompt (screen
        // 3).
        ObjectFactory.player.pivotY = 10;
        GameHarness.waitScreen(3, 5000);                     // the next hit leaves no health
        // Allows health to end at or below zero.
        assertTrue(ObjectFactory.player.pivotY <= 0);
    }

    @Test
    public void b_pickupsHealProtectAndFillTheMeter()
    {
        load(7, 1);                                          // 71.pmp: pickups 49, 48, 50
        // Type 49 gives invulnerability: earthquake is set and hitCooldown rises above 200.
        touch(49);
        waitUntil("invulnerability", new GameHarness.Condition() { public boolean met() { return ObjectFactory.earthquake; } });
        assertTrue(ObjectFactory.hitCooldown > 200);
        // Lowered to 40 so the heal from type 48 shows as a return to 100.
        ObjectFactory.player.pivotY = 40;
        touch(48);
        waitUntil("heal", new GameHarness.Condition() { public boolean met() { return ObjectFactory.player.pivotY == 100; } });
        touch(50);
        // Type 50 fills the right meter: speedBoostTimer over 200 and rightBarLevel at the full
        // 256.
        waitUntil("meter", new GameHarness.Condition() { public boolean met() { return ObjectFactory.speedBoostTimer > 200; } });
        assertEquals(256, HudOverlay.rightBarLevel);
        // Each pickup removes itself once taken.
        assertNull(Entity.findByType(48));
        assertNull(Entity.findByType(49));
        assertNull(Entity.findByType(50));
    }

    @Test
    public void c_chestScoresAndItsCoinsShowOnTheHud()
    {
        load(16, 1);                                         // 161.pmp: walker (weight 3), chest (10)
        // 3 coins from the walker plus 10 from the chest: 13.
        assertEquals(13, ObjectFactory.totalLootCoins);
        assertEquals(1, ObjectFactory.platformCount);
        // Type 6 is the chest; opening it gives 10 coins, 250 score and one kill.
        touch(6);
        waitUntil("chest coins", new GameHarness.Condition() { public boolean met() { return ObjectFactory.coinCount == 10; } });
        assertEquals(250, ObjectFactory.score);
        assertEquals(1, ObjectFactory.killCount);
        // Integer division: 1000 / 13 = 76.
        assertEquals(10 * 100 / 13, HudOverlay.displayValue); // coins %
        assertEquals(250, HudOverlay.targetValue);           // score
    }

    @Test
    public void d_checkpointMovesTheRespawnPoint()
    {
        load(7, 1);                                          // 71.pmp: checkpoint at x 640
        // Respawn x at the level start, before any checkpoint.
        final int startX = ObjectFactory.savedX;
        final Entity cp = Entity.findByType(47);
        // Put exactly on the checkpoint (type 47), which disappears once taken.
        ObjectFactory.player.posX = cp.posX;
        waitUntil("checkpoint", new GameHarness.Condition() { public boolean met() { return Entity.findByType(47) == null; } });
        assertTrue(ObjectFactory.savedX > startX);
        // The new respawn point lies within 4096 of the checkpoint, not necessarily on it.
        assertTrue(Math.abs(ObjectFactory.savedX - cp.posX) < 4096);
    }

    @Test
    public void e_subLevelExitLoadsTheNextSubLevelWithoutTitleCard()
    {
        load(2, 1);                                          // 21.pmp -> 25 -> 22.pmp
        // Type 25 is 21.pmp's exit to the next sub-level, passing screen 10 on the way.
        touch(25);
        GameHarness.waitScreen(10, 5000);
        GameHarness.waitFor("sub-level 2", new GameHarness.Condition() { public boolean met() {
            return GameFlow.screenState == 2 && GameFlow.subLevelIndex == 2; } }, 10000);
        assertEquals(2, GameFlow.levelIndex);
        assertEquals(13, GameFlow.prevScreenState);          // loaded straight into play, no title card
        assertNotNull(Entity.findByType(27));                // 22.pmp
        assertTrue(StageResult.elapsedTime > 0);             // sub-level 1's time was kept
    }

    @Test
    public void f_levelModesComeFromTheMapAndRunTheirSpawners()
    {
        load(1, 1);
        // levelMode comes from each loaded map: 0 for level 1, 3 for level 4 (the spikes level of
        // test a).
        assertEquals(0, ObjectFactory.levelMode);
        load(4, 1);
        assertEquals(3, ObjectFactory.levelMode);
        load(3, 1);                                          // stampede: spawner hoppers
        assertEquals(1, ObjectFactory.levelMode);
        // activeSpawns counts hoppers the spawner put out; one must appear within 5 s.
        waitUntil("hopper", new GameHarness.Condition() { public boolean met() { return ObjectFactory.activeSpawns > 0; } });
        // A type 22 entity placed by hand three fixedCenterX widths right of viewX, at the
        // player's height.
        Entity placed = ObjectFactory.spawnEntity(22, 1, Viewport.viewX + MainCanvas.fixedCenterX * 3, ObjectFactory.player.posY);
        GameHarness.sleep(300);                              // only the spawner's own hoppers are culled
        // After 300 ms it must still be alive, still type 22, with dirFlag still 0.
        assertTrue(placed.alive && placed.type == 22 && placed.dirFlag == 0);
        load(5, 1);                                          // shots from the right
        assertEquals(2, ObjectFactory.levelMode);
        waitUntil("shot", new GameHarness.Condition() { public boolean met() { return Entity.findByType(107) != null; } });
        load(11, 1);                                         // explosion barrage
        assertEquals(4, ObjectFactory.levelMode);
        assertNotNull(Entity.findByType(127));
        waitUntil("explosion", new GameHarness.Condition() { public boolean met() { return Entity.findByType(123) != null; } });
        load(13, 1);                                         // rising water
        assertEquals(5, ObjectFactory.levelMode);
        // Rising water means a smaller posY; the start value is final for the Condition.
        final int waterY = Entity.findByType(127).posY;
        waitUntil("water rises", new GameHarness.Condition() { public boolean met() { return Entity.findByType(127).posY < waterY; } });
    }

    @Test
    public void g_newModePopupWhenProgressPasses50And75Percent()
    {
        // six platform levels at 100 % (42 % overall); finishing 16 at 100 % passes 50 %
        int[] levels = { 1, 2, 3, 4, 5, 7, 9, 11, 13, 15 };
        // Indices are level - 1: levels 1 to 5 and 7 are set to 100.
        for (int i = 0; i < 6; i++) GameUtil.bestPercents[levels[i] - 1] = 100;
        finishLevel16();
        // Reward 0 is the first tier, with tier1Reached set.
        assertEquals(0, StageResult.findPendingReward());
        assertTrue(GameUtil.tier1Reached);
        GameHarness.press('5');                              // dismiss the popup: the game goes on
        GameHarness.waitFor("next level", new GameHarness.Condition() { public boolean met() {
            return GameFlow.screenState != 7 && GameFlow.levelIndex == 17; } }, 10000);
        // Gives the game time on level 17 before load() brings back level 16.
        GameHarness.sleep(1000);
        // ten at 100 % (78 % with 16) passes 75 %
        for (int i = 6; i < 10; i++) GameUtil.bestPercents[levels[i] - 1] = 100;
        // Level 16's best is cleared so finishing it again counts as new progress.
        GameUtil.bestPercents[15] = 0;
        finishLevel16();
        // Reward 1 is the second tier.
        assertEquals(1, StageResult.findPendingReward());
        assertTrue(GameUtil.tier2Reached);
    }

    static void finishLevel16()
    {
        load(16, 1);
        touch(6);                                            // open the chest
        waitUntil("chest coins", new GameHarness.Condition() { public boolean met() { return ObjectFactory.coinCount == 10; } });
        ObjectFactory.killEntity(Entity.findByType(1));      // the walker's 3 coins drop
        // The walker's coins must be out before they can be collected.
        waitUntil("walker coins", new GameHarness.Condition() { public boolean met() { return Entity.findByType(5) != null; } });
        // Keeps touching the first coin (type 5) left until none remain or play ends.
        while (Entity.findByType(5) != null && GameFlow.screenState == 2) { touch(5); GameHarness.sleep(50); }
        // All 13 coins are needed for 100 %.
        assertEquals(13, ObjectFactory.coinCount);
        // Type 76 is the level exit, leading to the results on screen 7.
        touch(76);
        GameHarness.waitScreen(7, 10000);
        assertEquals(100, StageResult.completionPercent);
        GameHarness.waitFor("popup", new GameHarness.Condition() { public boolean met() {
            // In results phase 0, once tickCounter passes 64, each poll presses '5'; phase 1 is
            // the reward popup.
            if (StageResult.phase == 0 && StageResult.tickCounter > 64) GameHarness.press('5');
            return StageResult.phase == 1; } }, 15000);
    }

    @Test
    public void g2_moreThan48VisibleEntitiesAreAllDrawn() throws Exception
    {
        load(1, 1);
        // Sixty type 18 entities at the player's spot, so all are on screen together.
        for (int i = 0; i < 60; i++) ObjectFactory.spawnEntity(18, 1, ObjectFactory.player.posX, ObjectFactory.player.posY);
        // renderCount is private, so it is read by reflection; getInt(null) needs it to be static.
        final java.lang.reflect.Field drawn = Entity.class.getDeclaredField("renderCount");
        drawn.setAccessible(true);
        waitUntil("60 props drawn", new GameHarness.Condition() { public boolean met() {
            // met() cannot throw a checked exception, so the access error becomes an
            // AssertionError.
            try { return drawn.getInt(null) > 60; } catch (IllegalAccessException e) { throw new AssertionError(e); } } });
    }

    @Test
    public void h_waveArenaReleasesWavesThenTheExit()
    {
        load(9, 1);                                          // 91.pmp: markers of waves 1-3
        // Level 9 runs the wave-arena mode, 6.
        assertEquals(6, ObjectFactory.levelMode);
        waitUntil("wave 1", new GameHarness.Condition() { public boolean met() {
            return ObjectFactory.waveNumber == 1 && Entity.findByType(1) != null && Entity.findByType(35) != null; } });
        // Wave 1 released two enemies, types 1 and 35; killing both ends it.
        assertEquals(2, ObjectFactory.waveSpawnCount);
        ObjectFactory.killEntity(Entity.findByType(1));
        ObjectFactory.killEntity(Entity.findByType(35));
        // Wave 2 begins only after both kills.
        waitUntil("wave 2", new GameHarness.Condition() { public boolean met() { return ObjectFactory.waveNumber == 2; } });
        GameHarness.type("#000*");                           // cheats on, then the level skip
        GameHarness.type("#56*");
        GameHarness.waitScreen(11, 10000);                   // waves over: the exit 76 came to the player
        // Once the waves are over, the mode becomes 7.
        assertEquals(7, ObjectFactory.levelMode);
    }
}
