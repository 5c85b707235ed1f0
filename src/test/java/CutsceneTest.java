import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Cutscenes (screen 9) reached the way the story reaches them: after the tutorial duel against
 * type 28 in level 2 (script 32, back to the level), after level 3 (script 3 on map 1, played with keys),
 * and after level 5 (script 5 on map 2, skipped). One run, in this order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CutsceneTest
{
    /** Key to press for each tutorial prompt (ObjectFactory.promptPhase) on the way to the duel. */
    static final char[] PROMPT_KEY = { '2', '8', '2', '8', '8', '4', '6', '6', '2', '8', '5', '5' };

    static GameHarness.Condition screen(final int s)
    {
        // Reads screenState afresh on each poll.
        return new GameHarness.Condition() { public boolean met() { return GameFlow.screenState == s; } };
    }

    /** Uses the level-skip cheat until the level (all its sub-levels) is done and the results show. */
    static void finishLevel()
    {
        for (int i = 0; i < 60 && GameFlow.screenState != 7; i++)
        {
            // Types the skip only on a play screen with no screen change pending (nextScreenState
            // 255), so each sub-level is skipped once and never mid-transition.
            if ((GameFlow.screenState == 2 || GameFlow.screenState == 4) && GameFlow.nextScreenState == 255) GameHarness.type("#56*");
            GameHarness.sleep(300);
        }
        GameHarness.waitScreen(7, 5000);
    }

    /** Confirms the results until they close, then the title card of what comes next. */
    static void leaveResultsToTitle()
    {
        for (int i = 0; i < 40 && GameFlow.screenState == 7; i++) GameHarness.press('5');
        GameHarness.waitScreen(14, 20000);
    }

    /** The first screen after the cutscene, caught before anything else can follow it. */
    static int screenAfterCutscene(long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (GameFlow.screenState == 9 && System.currentTimeMillis() < end) GameHarness.sleep(2);
        return GameFlow.screenState;
    }

    static Entity find(int type, boolean clone)
    {
        // In a cutscene, clones have their original as parent; clone selects which kind to return.
        for (Entity e = Entity.activeHead; e != null; e = e.next) if (e.type == type && (e.parent != null) == clone) return e;
        return null;
    }

    @Test
    public void a_tutorialDuelSceneHandsBackToTheLevel()
    {
        GameHarness.startToMenu();
        GameHarness.type("#000*");
        GameHarness.choose(0);                       // new story: level 1
        GameHarness.waitScreen(14, 10000);
        GameHarness.press('5');
        GameHarness.waitScreen(2, 10000);
        finishLevel();
        leaveResultsToTitle();
        GameHarness.press('5');
        GameHarness.waitScreen(2, 10000);
        // level 2: run and jump right to the trainer, answering any tutorial prompt on the way
        boolean held = false;
        for (int i = 0; i < 1500 && GameFlow.screenState == 2; i++)
        {
            Entity p = ObjectFactory.player;
            boolean prompt = p.state == 21 && ObjectFactory.promptPhase >= 0;
            // held equal to prompt means the key state is wrong: RIGHT should be down only while
            // no prompt is showing.
            if (held == prompt) { if (held) MainCanvas.instance.keyReleased(GameHarness.RIGHT); else MainCanvas.instance.keyPressed(GameHarness.RIGHT); held = !held; }
            if (prompt) GameHarness.press(PROMPT_KEY[ObjectFactory.promptPhase]);
            else if (i % 8 == 0) GameHarness.press('2');
            GameHarness.sleep(30);
        }
        if (held) MainCanvas.instance.keyReleased(GameHarness.RIGHT);
        GameHarness.waitScreen(6, 5000);
        assertEquals(28, GameLogic.enemy.type);
        final Entity trainer = GameLogic.enemy;
        GameHarness.type("#56*");                    // duel: the trainer's health drops to 0
        // Presses are capped at 100; SOFT_LEFT pages through the duel prompts until the screen
        // leaves 6.
        for (int i = 0; i < 100 && GameFlow.screenState == 6; i++) GameHarness.press(GameHarness.SOFT_LEFT);   // pages the prompts
        GameHarness.waitFor("the cutscene", screen(9), 5000);
        GameHarness.waitFor("the trainer's line", new GameHarness.Condition() { public boolean met() {
            // Waits for the trainer's clone as well as the text, so the finds below return
            // entities.
            return TextListBox.lines != null && find(28, true) != null; } }, 10000);
        // the scene runs on its own list: a clone of the player and of the defeated trainer
        Entity hero = find(0, true), master = find(28, true);
        assertSame(ObjectFactory.player, hero.parent);
        assertSame(trainer, master.parent);
        // The original trainer is absent from the list while the scene runs.
        assertNull(find(28, false));
        for (int i = 0; i < 10 && GameFlow.screenState == 9; i++) GameHarness.press('5');
        // the trainer walks off and is removed with its original; FF ends the scene: back to the level
        assertEquals(2, screenAfterCutscene(20000));
        assertEquals(2, GameFlow.levelIndex);
        assertTrue(CutscenePlayer.stopped);
        Entity left = Entity.findByType(28);
        // findByType may return null or an entity no longer alive; both count as removed.
        assertTrue(left == null || !left.alive);
    }

    @Test
    public void b_sceneAfterLevel3PlaysWithKeysThenTheNextLevelLoads()
    {
        finishLevel();                               // the rest of level 2
        leaveResultsToTitle();
        GameHarness.press('5');
        GameHarness.waitScreen(2, 10000);
        assertEquals(3, GameFlow.levelIndex);
        finishLevel();
        // queued: script 3 on map 1, title card text 112
        assertEquals(3, ObjectFactory.pendingTransition);
        assertEquals(1, ObjectFactory.forcedLevel);
        assertTrue(TileMap.cutsceneActive);
        leaveResultsToTitle();
        assertEquals(112, ObjectFactory.bonusCounter);
        GameHarness.press('5');
        GameHarness.waitFor("the cutscene", screen(9), 10000);
        GameHarness.waitFor("the elder's line", new GameHarness.Condition() { public boolean met() { return TextListBox.lines != null; } }, 10000);

        // walk ends: the two walks ran at once, each stopped on its own target (60 and 110 px)
        Entity hero = find(0, true), elder = find(113, false);
        // 50 << 8 is 12800, the 110 minus 60 pixel gap, so both walks reached their targets.
        assertEquals(50 << 8, elder.posX - hero.posX);
        assertEquals(0, hero.state);
        assertEquals(0, elder.state);
        // waits: a dialog holds the script until a page key; 8 and 2 scroll its 4 lines
        String[] shown = TextListBox.lines;
        assertTrue(shown.length > 3);
        GameHarness.sleep(500);
        // The same array after 500 ms shows the dialog did not advance without a key.
        assertSame(shown, TextListBox.lines);
        GameHarness.press('8');
        assertEquals(1, TextListBox.scrollOffset);
        GameHarness.press('2');
        assertEquals(0, TextListBox.scrollOffset);
        GameHarness.press('5');                      // next page
        assertSame(shown, TextListBox.lines);
        GameHarness.press('5');                      // closed: the hero's line
        assertNotSame(shown, TextListBox.lines);
        for (int i = 0; i < 10 && GameFlow.screenState == 9; i++) GameHarness.press('5');
        // hand-back: F9 0B, and 0xB goes on to load the next level
        assertEquals(11, screenAfterCutscene(20000));
        GameHarness.waitScreen(14, 20000);
        assertEquals(4, GameFlow.levelIndex);
        // The next level starts at sub-level 1.
        assertEquals(1, GameFlow.subLevelIndex);
        assertFalse(TileMap.cutsceneActive);
    }

    @Test
    public void c_skippedSceneAfterLevel5LandsOnTheSameScreen()
    {
        GameHarness.press('5');
        GameHarness.waitScreen(2, 10000);
        finishLevel();                               // level 4: no cutscene
        assertEquals(0, ObjectFactory.pendingTransition);
        leaveResultsToTitle();
        GameHarness.press('5');
        GameHarness.waitScreen(2, 10000);
        assertEquals(5, GameFlow.levelIndex);
        finishLevel();
        assertEquals(5, ObjectFactory.pendingTransition);
        leaveResultsToTitle();
        assertEquals(113, ObjectFactory.bonusCounter);
        GameHarness.press('5');
        GameHarness.waitFor("the cutscene", screen(9), 10000);
        // the caption on the closed strip waits for a key (F2)
        GameHarness.waitFor("the strip", new GameHarness.Condition() { public boolean met() {
            // Both bars at centerY - 10 mean the strip is closed.
            return TextListBox.topBarHeight == MainCanvas.centerY - 10 && TextListBox.bottomBarY == MainCanvas.centerY - 10; } }, 5000);
        GameHarness.sleep(500);
        assertEquals(9, GameFlow.screenState);
        // No dialog lines are shown, so what waits is the caption, not a dialog.
        assertNull(TextListBox.lines);
        // skip: the rest runs without waiting for the dialogs, to the same hand-back
        GameHarness.press(GameHarness.SOFT_RIGHT);
        // Skipping still ends on screen 11, the same hand-back the script reaches when played.
        assertEquals(11, screenAfterCutscene(15000));
        GameHarness.waitScreen(14, 20000);
        assertEquals(6, GameFlow.levelIndex);
        assertFalse(TileMap.cutsceneActive);
    }
}
