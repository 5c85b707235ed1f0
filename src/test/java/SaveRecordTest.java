/*
 * Round-trips saved progress through GameUtil's string form: distinct non-default values go into
 * the saved fields, serializeState(false) turns them into a string, the fields are zeroed, and
 * deserializeState must restore each value and give back the identical string.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveRecordTest
{
    @Test
    public void saveRecordReadsBackIntoTheSameValues()
    {
        // Boots the game before its static state is written.
        GameHarness.start();
        GameUtil.nextFreeSlot = 3;
        GameUtil.lastLevel = 7;
        GameUtil.levelDone = true;
        GameUtil.bestScores[4] = 1234;
        GameUtil.bestPercents[4] = 88;
        GameUtil.starred[4] = true;
        GameUtil.stageScores[2] = 4321;
        GameUtil.slotBest[1] = 99;
        GameUtil.totalScore = 55555;
        GameUtil.highScore = 777;
        GameAssets.currentLanguage = 1;
        String saved = GameUtil.serializeState(false);

        // Zeroing first makes any field that deserializeState did not restore show up as 0 below.
        GameUtil.nextFreeSlot = 0; GameUtil.lastLevel = 0; GameUtil.levelDone = false;
        GameUtil.bestScores[4] = 0; GameUtil.bestPercents[4] = 0; GameUtil.starred[4] = false;
        GameUtil.stageScores[2] = 0; GameUtil.slotBest[1] = 0; GameUtil.totalScore = 0;
        GameUtil.highScore = 0; GameAssets.currentLanguage = 0;
        GameUtil.deserializeState(saved);

        assertEquals(3, GameUtil.nextFreeSlot);
        assertEquals(7, GameUtil.lastLevel);
        assertTrue(GameUtil.levelDone);
        assertEquals(1234, GameUtil.bestScores[4]);
        assertEquals(88, GameUtil.bestPercents[4]);
        assertTrue(GameUtil.starred[4]);
        assertEquals(4321, GameUtil.stageScores[2]);
        assertEquals(99, GameUtil.slotBest[1]);
        assertEquals(55555, GameUtil.totalScore);
        assertEquals(777, GameUtil.highScore);
        assertEquals(1, GameAssets.currentLanguage);
        // Serializing again must give the same string, so writing and reading agree on the whole
        // format.
        assertEquals(saved, GameUtil.serializeState(false));
    }
}
