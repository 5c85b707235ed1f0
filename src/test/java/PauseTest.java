/*
 * Drives the running MIDlet by GameHarness key presses and polls its static state to check
 * pausing. The pause key and hideNotify both take a level from play (screen 2) to screen 5 with
 * the pause menu node, stop the music and freeze updates. Resuming pushes the level's start time
 * forward by the paused span. The tests run in name order on one game, each starting where the
 * last stopped: a and c leave a level running, while b and d end in the menu and e starts from
 * there.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu over a running game, and an interruption (hideNotify) pausing it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
    /**
     * Expects the main menu: entry 0 reaches level 1's title card (screen 14, up to 20 s for
     * loading) and '5' dismisses it. The wait on timerStarted makes sure levelStartTime is set
     * before a caller reads it.
     */
    static void startStory()
    {
        GameHarness.choose(0);                                       // Story: a new game at level 1
        GameHarness.waitScreen(14, 20000);
        GameHarness.press('5');
        GameHarness.waitScreen(2, 5000);
        GameHarness.waitFor("level timer", new GameHarness.Condition() { public boolean met() { return ObjectFactory.timerStarted; } }, 5000);
    }

    static void waitMusic(final int id)
    {
        // Polls until this track is playing and fails after 5 s; id is final so the anonymous
        // Condition can read it.
        GameHarness.waitFor("music " + id, new GameHarness.Condition() { public boolean met() { return GameUtil.currentMusic == id; } }, 5000);
    }

    static void pause()
    {
        // Waiting for both screen 5 and the pause menu node means the menu is ready for the
        // choose() calls that follow.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(5, 5000);
        GameHarness.waitNode(Bootstrap.pauseMenuNode);
    }

    @Test
    public void a_pauseFreezesTheLevelAndResumeLeavesThePausedTimeOut() throws Exception
    {
        // This test must run first, since every later one continues from the game it leaves.
        GameHarness.startToMenu();
        GameHarness.choose(6);                                       // sound on, so the music can be seen coming back
        GameHarness.waitFor("sound on", new GameHarness.Condition() { public boolean met() { return GameUtil.soundEnabled; } }, 5000);
        startStory();
        waitMusic(4);
        // Kept so the shift that resuming gives the start time can be measured.
        long start = ObjectFactory.levelStartTime;
        pause();
        // prevScreenState holds the play screen (2) that resume returns to.
        assertEquals(2, GameFlow.prevScreenState);
        assertEquals(-1, GameUtil.currentMusic);                      // the music stops
        // Holding RIGHT for 1.5 s while paused must leave this position unchanged.
        int x = ObjectFactory.player.posX, y = ObjectFactory.player.posY;
        MainCanvas.instance.keyPressed(GameHarness.RIGHT);           // keys do not reach the frozen game
        GameHarness.sleep(1500);
        MainCanvas.instance.keyReleased(GameHarness.RIGHT);
        assertEquals(x, ObjectFactory.player.posX);
        assertEquals(y, ObjectFactory.player.posY);
        assertEquals(5, GameFlow.screenState);
        // The resume time, used for the upper bound below.
        long before = System.currentTimeMillis();
        GameHarness.press(GameHarness.SOFT_RIGHT);                   // the right soft key resumes too
        GameHarness.waitScreen(2, 5000);
        long shift = ObjectFactory.levelStartTime - start;
        // The shift is the whole paused span: at least the 1500 ms sleep, at most the time since
        // before plus 2000 ms for what came earlier. E.g. 1800 ms paused with resume seen 100 ms
        // after before gives 1800 >= 1500 and 1800 <= 2100.
        assertTrue("timer moved by " + shift, shift >= 1500 && shift <= System.currentTimeMillis() - before + 2000);
        waitMusic(4);                                                // level 1's music again
    }

    @Test
    public void b_soundTogglesInThePauseMenuAndQuitAsksFirst() throws Exception
    {
        // Pauses the level that test a left running.
        pause();
        // Entry 1 toggles sound; the 300 ms sleeps let the menu act before the flag is read.
        GameHarness.choose(1);
        GameHarness.sleep(300);
        assertFalse(GameUtil.soundEnabled);                                // sound off
        GameHarness.choose(1);
        GameHarness.sleep(300);
        assertTrue(GameUtil.soundEnabled);
        assertEquals(0xFF, GameUtil.currentMusic);                    // no music asked for while paused
        // Entry 2 opens a confirmation node rather than quitting at once.
        GameHarness.choose(2);
        GameHarness.waitNode(Bootstrap.quitConfirmNode);
        GameHarness.choose(0);                                       // no
        GameHarness.waitNode(Bootstrap.pauseMenuNode);
        assertEquals(5, GameFlow.screenState);
        GameHarness.choose(0);                                       // resume
        GameHarness.waitScreen(2, 5000);
        GameHarness.quitToMenu();                                                      // yes: back to the menu
    }

    @Test
    public void c_hideNotifyPausesAnActiveGameAndShowNotifyDrawsItAgain() throws Exception
    {
        // Starts from the main menu test b returned to.
        startStory();
        waitMusic(4);
        // hideNotify is the MIDP Canvas callback for losing the display; during a level it sets
        // appHidden and stops the music.
        MainCanvas.instance.hideNotify();
        assertTrue(GameFlow.appHidden);                        // hidden: nothing updates or draws
        assertEquals(-1, GameUtil.currentMusic);
        // frameCount staying the same over 500 ms shows the loop is not advancing while hidden.
        int frame = GameFlow.frameCount;
        GameHarness.sleep(500);
        assertEquals(frame, GameFlow.frameCount);
        assertEquals(2, GameFlow.screenState);
        // Shown again, the level opens the pause menu instead of going on, with prevScreenState
        // still 2.
        MainCanvas.instance.showNotify();
        GameHarness.waitScreen(5, 5000);
        GameHarness.waitNode(Bootstrap.pauseMenuNode);
        assertEquals(2, GameFlow.prevScreenState);
        GameHarness.choose(0);                                       // resume: the music comes back
        GameHarness.waitScreen(2, 5000);
        waitMusic(4);
    }

    @Test
    public void d_hideNotifyInTheMenuRestartsTheMusicOnTheNextKey() throws Exception
    {
        // Test c left a level running; the menu plays track 0.
        GameHarness.quitToMenu();
        waitMusic(0);
        MainCanvas.instance.hideNotify();
        assertEquals(-1, GameUtil.currentMusic);
        // In the menu there is nothing to pause, so screen 1 stays and the music stays off until a
        // key arrives.
        MainCanvas.instance.showNotify();
        GameHarness.sleep(300);
        assertEquals(1, GameFlow.screenState);                       // no pause outside a game
        assertEquals(-1, GameUtil.currentMusic);
        // A key press, here '8', brings the menu music back.
        GameHarness.press('8');
        waitMusic(0);
    }

    @Test
    public void e_aBattleAndADuelPauseAndResumeToo() throws Exception
    {
        GameHarness.choose(1);                                       // cannon battles (mode 3), new
        GameHarness.waitNode(Bootstrap.campaignNewNode);
        GameHarness.choose(0);
        // Screen 14 is the battle's title card; after '5' the battle runs in screen 4.
        GameHarness.waitScreen(14, 20000);
        GameHarness.press('5');
        GameHarness.waitScreen(4, 5000);
        // The battle's start time must move forward by at least the 1000 ms spent paused.
        long start = CannonBattle.startTimeMillis;
        pause();
        GameHarness.sleep(1000);
        GameHarness.choose(0);
        GameHarness.waitScreen(4, 5000);
        assertTrue(CannonBattle.startTimeMillis - start >= 1000);
        GameHarness.quitToMenu();
        GameHarness.unlockAll();                                     // the duel stages need the unlock cheat
        GameHarness.choose(4);
        GameHarness.waitNode(Bootstrap.duelNode);
        GameHarness.choose(0);
        // The duel runs in screen 6.
        GameHarness.waitScreen(6, 20000);
        // Phase before pausing, compared after resuming.
        final byte mode = GameFlow.duelPhase;
        pause();
        assertEquals(6, GameFlow.prevScreenState);
        // The right soft key resumes, as in test a.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(6, 5000);
        assertTrue(GameFlow.duelPhase >= mode);                    // the duel goes on, not restarted
    }
}
