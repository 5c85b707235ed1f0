/*
 * Checks each cheat code by its visible effect on a single running game, with the test methods run
 * in name order so every method picks up the screen and settings the previous one left behind.
 * Method a turns cheats on from the About node, and later methods depend on that. Method d wins a
 * level-8 battle, e starts from those results, and f starts from e's results. battle reads private
 * statics of CannonBattle by reflection, hidden reads menu item flags, and startLevel and
 * reloadAfterShot drive the game through the harness.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cheat codes, typed as '#', digits, '*' (MainCanvas.keyReleased), each checked by its effect. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest
{
    /**
     * A null receiver works only for static fields. Reflection exceptions propagate and fail the
     * calling test.
     */
    static Object battle(String name) throws Exception
    {
        Field f = CannonBattle.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Maps the child position through childStart and itemOrder to an item index, and treats any
     * nonzero itemFlagsA entry as hidden.
     */
    static boolean hidden(int node, int child)
    {
        return Bootstrap.itemFlagsA[Bootstrap.itemOrder[Bootstrap.childStart[node] + child]] != 0;
    }

    /** The level select: the unlock cheat opens all 21 levels. */
    static void startLevel(int level)
    {
        // Retypes the unlock code so that the wanted level is listed in the level select.
        GameHarness.typeInAbout("#865625255*");
        GameHarness.choose(0);
        GameHarness.waitNode(Bootstrap.storyNode);
        GameHarness.choose(0);
        GameHarness.waitNode(Bootstrap.storyLevelsNode);
        // Children are zero-based, so level 8 is child 7. The final press leaves the title card,
        // and the caller waits for the playing screen.
        GameHarness.choose(level - 1);
        GameHarness.waitScreen(14, 20000);
        GameHarness.press('5');
    }

    /** The highest reload time the cannon gets after one shot. */
    static int reloadAfterShot() throws Exception
    {
        // Holds 5 for 600 ms and samples pivotX about every 2 ms, keeping the largest value seen.
        // The start value of -1000 is replaced by the first sample.
        final Entity cannon = (Entity) battle("cannonSprite");
        GameHarness.waitFor("cannon ready", new GameHarness.Condition() { public boolean met() { return cannon.state == 48; } }, 5000);
        MainCanvas.instance.keyPressed('5');
        int max = -1000;
        for (long end = System.currentTimeMillis() + 600; System.currentTimeMillis() < end; GameHarness.sleep(2)) max = Math.max(max, cannon.pivotX);
        MainCanvas.instance.keyReleased('5');
        return max;
    }

    @Test
    public void a_hash000StarTogglesCheatsWithItsMessageAndTheOthersNeedThem() throws Exception
    {
        GameHarness.startToMenu();
        GameHarness.choose(11);
        GameHarness.waitNode(Bootstrap.aboutNode);
        GameHarness.type("#56*");
        GameHarness.type("#865625255*");
        assertFalse(MainCanvas.levelSkipEnabled);
        assertFalse(GameUtil.tier1Reached);
        // Offset 4 skips the weekday and the space in Date.toString, so only the month and day are
        // compared. On that one day the negative check is skipped.
        String date = GMIDlet.startTime.toString();
        if (!date.startsWith("Jun 29", 4))
        {
            GameHarness.type("#762682037*");                         // the birthday code, on another date
            assertFalse(MainCanvas.cheatsEnabled);
            assertFalse(MainCanvas.birthdayMode);
            assertNull(MainCanvas.messageTop);
        }
        // The first toggle turns cheats on and shows the message. The next toggle waits until the
        // blink count reaches 11.
        GameHarness.type("#000*");
        assertTrue(MainCanvas.cheatsEnabled);
        assertEquals("CHEATER!!!", MainCanvas.messageTop);
        GameHarness.waitFor("message blinks out", new GameHarness.Condition() { public boolean met() { return MainCanvas.messageBlinkCount >= 11; } }, 5000);
        // Two more toggles prove the code flips the flag both ways, and they leave cheats on for
        // the methods that follow.
        GameHarness.type("#000*");
        assertFalse(MainCanvas.cheatsEnabled);
        GameHarness.type("#000*");
        assertTrue(MainCanvas.cheatsEnabled);
        // Returns to the main root, where method b starts.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitNode(Bootstrap.mainRoot);
    }

    @Test
    public void b_unlockAllOpensEveryLevelAndMode() throws Exception
    {
        // Before the unlock code runs, main-root items 3 and 4 are hidden, and afterwards none of
        // the checked items are.
        assertTrue(hidden(Bootstrap.mainRoot, 3) && hidden(Bootstrap.mainRoot, 4));
        GameHarness.typeInAbout("#865625255*");
        assertEquals("UNLOCK ALL!", MainCanvas.messageTop);
        assertTrue(GameUtil.tier1Reached && GameUtil.tier2Reached && GameUtil.levelDone && GameUtil.needsRefresh);
        assertEquals(21, GameUtil.nextFreeSlot);
        assertFalse(hidden(Bootstrap.mainRoot, 3) || hidden(Bootstrap.mainRoot, 4));
        for (int i = 0; i < 21; i++) assertFalse(hidden(Bootstrap.storyLevelsNode, i));
    }

    @Test
    public void c_addScoreAndSave() throws Exception
    {
        // The expected value comes from the current score plus 10000, so the test holds whatever
        // score earlier play left.
        int score = GameUtil.maxCombos[0];
        GameHarness.typeInAbout("#23372673*");
        assertEquals(score + 10000, GameUtil.maxCombos[0]);
        GameHarness.typeInAbout("#7283*");
        String[] saved = GameUtil.loadString().split(",");
        assertEquals(String.valueOf(score + 10000), saved[8]);      // level 1's score
        assertEquals("1", saved[0]);                                // a cheat save drops the progress flags
        assertEquals("false", saved[2]);
    }

    @Test
    public void d_inABattleGodModeCannonsAndSkip() throws Exception
    {
        startLevel(8);
        GameHarness.waitScreen(4, 5000);
        final Entity fortress = (Entity) battle("fortress");
        GameHarness.type("#4636633*");
        assertTrue(MainCanvas.toggleOneEnabled);
        GameHarness.sleep(100);
        // After the code, health reads 100 within 100 ms.
        assertEquals(100, fortress.pivotY);                           // invulnerable: health pinned
        // Without the fast-cannon code the reload peaks at 5 or more, which gives the contrast for
        // the check below.
        assertTrue(reloadAfterShot() >= 5);
        GameHarness.type("#6224463*");
        assertTrue(reloadAfterShot() <= 1);                           // the fast cannon
        GameHarness.type("#78737*");
        GameHarness.sleep(100);
        assertEquals(3, CannonBattle.weaponMode);                     // the super weapon, kept loaded
        assertEquals(8, CannonBattle.burstCount);
        // Typing the three codes again in one string turns each of them back off.
        GameHarness.type("#6224463*#78737*#4636633*");
        assertFalse(MainCanvas.toggleOneEnabled || MainCanvas.toggleTwoEnabled || MainCanvas.toggleThreeEnabled);
        GameHarness.type("#56*");
        assertTrue((Boolean) battle("forceDestroy"));
        GameHarness.waitScreen(11, 60000);                            // won
    }

    @Test
    public void e_inAPlatformLevelSkipAndForcedGoals() throws Exception
    {
        // Depends on method d having won, which leaves the results on screen 7.
        GameHarness.waitScreen(7, 10000);
        while (GameFlow.screenState == 7) GameHarness.press('5');
        GameHarness.waitScreen(14, 20000);                            // level 9
        GameHarness.press('5');
        GameHarness.waitScreen(2, 5000);
        GameHarness.type("#01*#02*#03*#04*");
        assertTrue(MainCanvas.bonusOneUnlocked && MainCanvas.bonusTwoUnlocked && MainCanvas.bonusThreeUnlocked && MainCanvas.bonusFourUnlocked);
        GameHarness.type("#56*");
        GameHarness.waitScreen(7, 20000);
        assertEquals(10, GameFlow.levelIndex);
        // The skip with all four goals forced records each goal as achieved and clears the four
        // flags.
        assertTrue(StageResult.collectedItems >= 10000);
        for (int i = 0; i < 4; i++) assertTrue("goal " + i, StageResult.achievedFlags[i]);
        assertFalse(MainCanvas.bonusOneUnlocked || MainCanvas.bonusTwoUnlocked || MainCanvas.bonusThreeUnlocked || MainCanvas.bonusFourUnlocked);
    }

    @Test
    public void f_inADuelSkipDefeatsTheEnemy() throws Exception
    {
        while (GameFlow.screenState == 7) GameHarness.press('5');
        GameHarness.waitScreen(14, 20000);                            // level 10, a battle: pause and quit
        GameHarness.press('5');
        GameHarness.waitScreen(4, 5000);
        GameHarness.quitToMenu();
        // Main-root child 4 is the duel item that method b showed becoming visible.
        GameHarness.typeInAbout("#865625255*");
        GameHarness.choose(4);                                        // the duel stages
        GameHarness.waitNode(Bootstrap.duelNode);
        GameHarness.choose(0);
        GameHarness.waitScreen(6, 20000);
        GameHarness.type("#4636633*");
        GameHarness.sleep(100);
        assertEquals(100, GameLogic.player.pivotY);
        assertEquals(100, GameLogic.enemy.pivotY);
        GameHarness.type("#56*");
        GameHarness.sleep(100);
        // With invulnerability on, both sides' health sits at 100, so the drop to 0 comes from the
        // skip code alone.
        assertEquals(0, GameLogic.enemy.pivotY);
        GameHarness.waitScreen(7, 20000);                             // the duel is won
    }
}
