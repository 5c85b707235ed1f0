/*
 * Checks the story's end in one run, with tests in name order. finishLastLevel unlocks levels,
 * starts level 21 and types the level-skip code to reach its results. '5' then goes through the
 * results and the ending card (15) into the credits (16). scrolled() measures credit speed in
 * frames, and b continues in the credits that a reached.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The story's end: the last level's results, the ending card (0xF) and the credits scroll (0x10). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest
{
    /**
     * Frames since the current screen began; the credits' scroll follows this count, so its
     * changes measure speed and direction.
     */
    static int scrolled() { return GameFlow.frameCount - GameFlow.screenStartTick; }

    /** Plays the last story level (21) to its results, through the unlock and level-skip cheats. */
    static void finishLastLevel()
    {
        GameHarness.unlockAll();
        GameHarness.choose(0);
        GameHarness.waitNode(Bootstrap.storyNode);
        GameHarness.choose(0);
        GameHarness.waitNode(Bootstrap.storyLevelsNode);
        // Index 20 is level 21.
        GameHarness.choose(20);
        GameHarness.waitScreen(14, 20000);
        GameHarness.press('5');
        GameHarness.waitScreen(2, 5000);
        GameHarness.type("#56*");
        GameHarness.waitScreen(7, 20000);
    }

    static void toCredits()
    {
        // Up to 40 presses, stopping as soon as the results screen (7) is left.
        for (int i = 0; i < 40 && GameFlow.screenState == 7; i++) GameHarness.press('5');
        GameHarness.waitScreen(15, 5000);
        GameHarness.press('5');
        GameHarness.waitScreen(16, 10000);
    }

    @Test
    public void a_theLastLevelsResultsLeadToTheEndingCard() throws Exception
    {
        GameHarness.startToMenu();
        finishLastLevel();
        // Index 22 after level 21 shows the level counter moved on.
        assertEquals(22, GameFlow.levelIndex);                        // level 21 done
        for (int i = 0; i < 40 && GameFlow.screenState == 7; i++) GameHarness.press('5');
        GameHarness.waitScreen(15, 5000);
        assertEquals(7, GameFlow.prevScreenState);
        assertTrue(scrolled() < 40);                                  // header 299 first
        GameHarness.press('5');                                       // before frame 70: jumps to the prompt
        // A press before frame 70 jumps ahead to at least frame 70, still on the card.
        assertTrue(scrolled() >= 70);
        assertEquals(15, GameFlow.screenState);
        GameHarness.press('5');                                       // then on to the credits
        GameHarness.waitScreen(16, 5000);
        // The credits box holds text 63 wrapped to its width.
        assertArrayEquals(GMIDlet.wrapText(GameAssets.texts[63], TextListBox.textWidth, 1), TextListBox.lines);
    }

    @Test
    public void b_creditsScrollWithWalkersFasterOn8BackOn2AndSoftKeyLeaves() throws Exception
    {
        GameHarness.sleep(500);
        final Entity walker = Entity.activeHead;
        assertNotNull(walker);
        assertEquals(1, Entity.countActive());
        int x = walker.posX, s = scrolled();
        GameHarness.sleep(500);
        assertTrue(walker.posX != x);
        int normal = scrolled() - s;
        // Over 10 frames in 500 ms.
        assertTrue("2 px a frame: " + normal, normal >= 10);
        s = scrolled();
        GameHarness.hold('8', 500);
        // Holding '8' runs more than three times as fast.
        assertTrue(scrolled() - s > 3 * normal);
        s = scrolled();
        GameHarness.hold('2', 500);
        // Holding '2' runs backward, below the starting count.
        assertTrue(scrolled() < s);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(1, 5000);
        GameHarness.waitNode(Bootstrap.mainRoot);
    }

    @Test
    public void c_creditsReturnToTheMenuAtTheirEnd() throws Exception
    {
        finishLastLevel();
        toCredits();
        // '8' stays held by a bare press so the credits reach their end within 20 seconds.
        MainCanvas.instance.keyPressed('8');
        GameHarness.waitScreen(1, 20000);
        MainCanvas.instance.keyReleased('8');
        GameHarness.waitNode(Bootstrap.mainRoot);
        assertEquals(16, GameFlow.prevScreenState);
    }
}
