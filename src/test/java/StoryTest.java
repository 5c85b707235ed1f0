import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Story mode by keys, in order on one game: a new game walks level 1-1 to its exit, the results
 * count up and save the record; the level select then lists the levels reached and starts one; a
 * fall reaches the retry prompt, which retries or returns to the menu; "new game" erases the records.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest
{
    /** The key each tutorial prompt (ObjectFactory.promptPhase 0..11) waits for. */
    static final int[] PROMPT_KEY = { '2', '8', '2', '8', '8', '4', '6', '6', '2', '8', '5', '5' };
    /**
     * Collects which prompt phases were seen. It is static, so it fills across calls.
     */
    static final boolean[] promptsSeen = new boolean[12];

    /** Holds RIGHT, answering the tutorial prompts, until the game leaves screen 2. */
    static void walkRight(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        // Stops when the game leaves screen 2, when a screen change is queued (any value other
        // than 255), or when time runs out.
        while (GameFlow.screenState == 2 && GameFlow.nextScreenState == 255 && System.currentTimeMillis() < end)
        {
            Entity p = ObjectFactory.player;
            if (ObjectFactory.promptPhase >= 0) promptsSeen[ObjectFactory.promptPhase] = true;
            // In player state 21 a prompt is waiting. Its key is pressed only once the panel has
            // reached its target height.
            if (p.state == 21 && ObjectFactory.promptPhase >= 0 && ObjectFactory.panelHeight == ObjectFactory.panelTargetHeight)
                GameHarness.press(PROMPT_KEY[ObjectFactory.promptPhase]);
            else if (p.state == 11)
                GameHarness.press(GameHarness.RIGHT);         // leave the climb strip
            else if ((MainCanvas.keyState & 0x80) == 0)
                MainCanvas.instance.keyPressed(GameHarness.RIGHT);
            GameHarness.sleep(50);
        }
        // Released on every exit, so the next steps start with no key held.
        MainCanvas.instance.keyReleased(GameHarness.RIGHT);
    }

    static boolean hidden(int node, int child)
    {
        // Looks up the child through childStart and itemOrder. A nonzero itemFlagsA value means
        // the entry is hidden.
        return Bootstrap.itemFlagsA[Bootstrap.itemOrder[Bootstrap.childStart[node] + child]] != 0;
    }

    @Test
    public void a_newGameWalksLevelOneToResultsAndRecord()
    {
        GameHarness.startToMenu();
        GameHarness.choose(0);                               // story, nothing done yet: new game
        GameHarness.waitScreen(14, 10000);                   // title card
        assertEquals(1, GameFlow.levelIndex);
        GameHarness.press('5');
        GameHarness.waitScreen(2, 5000);
        walkRight(90000);
        for (int i = 0; i < 12; i++) assertTrue("tutorial prompt " + i, promptsSeen[i]);
        GameHarness.waitScreen(7, 10000);

        // level 1 is done: the totals went to StageResult, the goals and the record were saved
        assertEquals(2, GameFlow.levelIndex);
        assertTrue(StageResult.elapsedTime > 0);
        assertEquals(16, StageResult.totalItems);            // 2 walkers x 3 + chest 10
        assertEquals(100, StageResult.completionPercent);
        assertEquals(1, StageResult.lastScore);              // chests opened / in the level
        assertEquals(1, StageResult.bonusCount);
        assertEquals(ObjectFactory.score, StageResult.moves);
        assertTrue(StageResult.moves > 250);
        assertTrue(StageResult.newlyAchieved[3]);            // all coins
        assertEquals(StageResult.elapsedTime, GameUtil.bestScores[0]);
        assertEquals(100, GameUtil.bestPercents[0]);
        assertEquals(StageResult.moves, GameUtil.maxCombos[0]);
        assertTrue(GameUtil.bonus[0]);
        assertTrue(GameUtil.levelDone);
        assertEquals(2, GameUtil.nextFreeSlot);
        // The stored string equals a fresh serialization, so the record was written.
        assertEquals(GameUtil.serializeState(false), GameUtil.loadString());

        // the count-up reaches the totals, then a confirm goes on to the next level's title card
        GameHarness.waitFor("count-up", new GameHarness.Condition() { public boolean met() {
            // The shown time only needs to come within 1000 ms of the real total.
            return StageResult.tickCounter > 48 && StageResult.shownCompletion == 100
                && StageResult.shownTime > StageResult.elapsedTime - 1000 && StageResult.shownMoves == StageResult.moves; } }, 10000);
        GameHarness.waitFor("goals shown", new GameHarness.Condition() { public boolean met() {
            // After tick 64 all four achievedFlags are clear.
            return StageResult.tickCounter > 64 && !StageResult.achievedFlags[0] && !StageResult.achievedFlags[1] && !StageResult.achievedFlags[2] && !StageResult.achievedFlags[3]; } }, 10000);
        GameHarness.press('5');
        GameHarness.waitScreen(14, 10000);
        assertEquals(2, GameFlow.levelIndex);
    }

    @Test
    public void b_levelSelectListsLevelsReachedAndStartsOne()
    {
        // Starts on level 2's title card, which test a left.
        GameHarness.press('5');
        GameHarness.waitScreen(2, 5000);
        GameHarness.quitToMenu();
        GameHarness.choose(0);                               // story: a level is done -> continue / new game
        GameHarness.waitNode(Bootstrap.storyNode);
        GameHarness.choose(0);                               // continue: level select
        GameHarness.waitNode(Bootstrap.storyLevelsNode);
        assertFalse(hidden(Bootstrap.storyLevelsNode, 0));     // level 1 (done) and level 2 (reached)
        assertFalse(hidden(Bootstrap.storyLevelsNode, 1));
        // Level 3 is not reached yet, so its entry stays hidden.
        assertTrue(hidden(Bootstrap.storyLevelsNode, 2));
        GameHarness.choose(1);                               // level 2
        GameHarness.waitScreen(14, 10000);
        assertEquals(2, GameFlow.levelIndex);
        assertEquals(1, GameFlow.subLevelIndex);
        assertNotNull(Entity.findByType(28));                // 21.pmp: the tutorial duel
    }

    @Test
    public void c_fallReachesRetryPromptWhichRetriesOrQuits()
    {
        GameHarness.press('5');
        GameHarness.waitScreen(2, 5000);
        walkRight(15000);                                    // into the pit of 2-1
        GameHarness.waitScreen(3, 5000);
        // Precedence here is (mapHeight * 16) << 8. For example, a map 20 tiles high gives 320
        // pixels, which is 81920. The player is below the map.
        assertTrue(ObjectFactory.player.posY > TileMap.mapHeight * 16 << 8);
        GameHarness.press('5');                              // retry: the sub-level reloads
        GameHarness.waitScreen(14, 10000);
        GameHarness.press('5');
        GameHarness.waitScreen(2, 5000);
        assertEquals(100, ObjectFactory.player.pivotY);
        // A retry puts the player back at savedX with full health.
        assertEquals(ObjectFactory.savedX, ObjectFactory.player.posX);
        walkRight(15000);
        GameHarness.waitScreen(3, 5000);
        GameHarness.press(GameHarness.SOFT_RIGHT);           // menu: back to the level select
        GameHarness.waitScreen(1, 5000);
        GameHarness.waitNode(Bootstrap.storyLevelsNode);
    }

    @Test
    public void d_newGameAfterConfirmationErasesTheStoryRecords()
    {
        GameHarness.press(GameHarness.SOFT_RIGHT);           // back
        GameHarness.waitNode(Bootstrap.storyNode);
        GameHarness.choose(1);                               // new game
        GameHarness.waitNode(Bootstrap.storyResetNode);
        assertTrue(GameUtil.levelDone);
        GameHarness.choose(1);                               // yes: erase
        GameHarness.waitScreen(14, 10000);
        assertEquals(1, GameFlow.levelIndex);
        assertFalse(GameUtil.levelDone);
        assertEquals(0, GameUtil.bestScores[0]);
        assertEquals(0, GameUtil.bestPercents[0]);
        assertFalse(GameUtil.bonus[0]);
        assertEquals(GameUtil.serializeState(false), GameUtil.loadString());
        // Erasing the records leaves the language entry's two children in place.
        assertEquals(2, Bootstrap.childCount[Bootstrap.languageNode]);   // the menu's language entry still lists both
    }
}
