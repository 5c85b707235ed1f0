/*
 * Checks the start-up and the main menu in one MIDlet run, in name order, each test after the
 * first starting at the idle main menu the previous one left. Items are found by the text id they
 * show rather than by fixed index: item maps a node's child to its text id, and position searches
 * a node's children for one. textPosition reads TextListBox's private page by reflection to track
 * scrolling. The last test asks to exit, so it must stay last.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start-up and the main menu's own jobs, in the order a player meets them in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    static int item(int node, int child)
    {
        // A node's children fill itemOrder from childStart[node] on, and itemOrder points into
        // itemValues, the text ids. With childStart 4, child 2 reads itemOrder[6].
        return Bootstrap.itemValues[Bootstrap.itemOrder[Bootstrap.childStart[node] + child]];
    }

    /** First text line shown: the page and the line offset within it. */
    static int textPosition() throws Exception
    {
        // pageIndex is private, so reflection reads it.
        Field f = TextListBox.class.getDeclaredField("pageIndex");
        f.setAccessible(true);
        return f.getInt(null) * 1000 + TextListBox.scrollOffset;
    }

    static int position(int node, int textId) throws Exception
    {
        // Fails the test rather than returning an index when the text is missing.
        for (int i = 0; i < Bootstrap.childCount[node]; i++) if (item(node, i) == textId) return i;
        throw new AssertionError("text " + textId + " not in node " + node);
    }

    /** Waits for the next updateNodeFlags to show the sound item's label. */
    static void waitLabel(final int pos, final int textId)
    {
        // The sound item shows text 5 while sound is off and text 6 once it is on.
        GameHarness.waitFor("sound label " + textId, new GameHarness.Condition() { public boolean met() { return item(Bootstrap.mainRoot, pos) == textId; } }, 10000);
    }

    @Test
    public void a_firstStartShowsLanguagesThenSoundPromptThenMenu() throws Exception
    {
        GameHarness.start();
        GameHarness.waitFor("menu", new GameHarness.Condition() { public boolean met() { return GameFlow.screenState == 1 && Bootstrap.state == 0; } }, 30000);
        // Loading has reached 100 when the menu is idle.
        assertEquals(100, GameFlow.loadProgress);
        // A first start opens the language node with its two entries.
        assertEquals(Bootstrap.languageNode, Bootstrap.curNode);
        assertEquals(2, Bootstrap.childCount[Bootstrap.languageNode]);
        // FIRE takes the first entry, English, then the sound prompt's first answer, off.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitNode(Bootstrap.soundPromptNode);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitNode(Bootstrap.mainRoot);
        // Text 7, the story item, reads "Story" in English.
        assertEquals("Story", GameAssets.texts[7]);
    }

    @Test
    public void b_navigationMovesSelectsAndGoesBack() throws Exception
    {
        GameHarness.press('8');
        // '8' moves the selection down one; DOWN then '2' moves down and back, ending on 1 again.
        assertEquals(1, Bootstrap.curChild);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press('2');
        assertEquals(1, Bootstrap.curChild);
        int exit = position(Bootstrap.mainRoot, 16);
        while (Bootstrap.curChild != exit) GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.SOFT_LEFT);                   // selects like 5
        GameHarness.waitNode(Bootstrap.exitNode);
        // Soft right goes back to the parent node.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitNode(Bootstrap.mainRoot);
        GameHarness.choose(exit);
        GameHarness.waitNode(Bootstrap.exitNode);
        GameHarness.choose(0);                                       // back
        GameHarness.waitNode(Bootstrap.mainRoot);
    }

    @Test
    public void c_soundItemStartsAndStopsTheMenuMusic() throws Exception
    {
        // Text 5 is the sound item's label while sound is off.
        int pos = position(Bootstrap.mainRoot, 5);
        assertFalse(GameUtil.soundEnabled);
        GameHarness.choose(pos);
        waitLabel(pos, 6);                                           // the synthesizer's first open may take a while
        assertTrue(GameUtil.soundEnabled);
        assertEquals(6, item(Bootstrap.mainRoot, pos));
        assertEquals(0, GameUtil.currentMusic);                      // the menu music was asked for
        GameHarness.choose(pos);
        waitLabel(pos, 5);
        assertFalse(GameUtil.soundEnabled);
        // -1 means no sound is playing.
        assertEquals(-1, GMIDlet.currentSound);
        assertEquals(5, item(Bootstrap.mainRoot, pos));
    }

    @Test
    public void d_otherLanguageSwitchesTextsAndFontAndIsSaved() throws Exception
    {
        String english = GameAssets.texts[7];
        // Text 309 is the language item.
        GameHarness.choose(position(Bootstrap.mainRoot, 309));
        GameHarness.waitNode(Bootstrap.languageNode);
        GameHarness.choose(1);
        GameHarness.waitNode(Bootstrap.mainRoot);
        assertEquals(1, GameAssets.currentLanguage);
        assertFalse(english.equals(GameAssets.texts[7]));
        assertTrue(GameAssets.texts[7].charAt(0) >= 0x410);        // Cyrillic
        // The save string ends with the chosen language index after a comma.
        assertTrue(GameUtil.loadString().endsWith(",1"));
        GameHarness.choose(position(Bootstrap.mainRoot, 309));
        GameHarness.waitNode(Bootstrap.languageNode);
        GameHarness.choose(0);
        GameHarness.waitNode(Bootstrap.mainRoot);
        assertEquals(english, GameAssets.texts[7]);
        assertTrue(GameUtil.loadString().endsWith(",0"));
    }

    @Test
    public void e_helpListsTopicsAndScrollsEachText() throws Exception
    {
        GameHarness.choose(position(Bootstrap.mainRoot, 12));
        GameHarness.waitNode(Bootstrap.helpNode);
        // Topics 0 to 6 show texts 76 to 82.
        for (int topic = 0; topic < 7; topic++)
        {
            GameHarness.choose(topic);
            GameHarness.waitNode(Bootstrap.helpTopicNode);
            assertEquals(76 + topic, Bootstrap.panelTextId);
            assertTrue(TextListBox.lines.length > 0);
            GameHarness.press(GameHarness.SOFT_RIGHT);
            GameHarness.waitNode(Bootstrap.helpNode);
        }
        GameHarness.choose(0);
        GameHarness.waitNode(Bootstrap.helpTopicNode);
        int top = textPosition();
        GameHarness.press('8');
        // '8' moves the first shown line down and '2' back up.
        assertTrue(textPosition() > top);
        GameHarness.press('2');
        assertEquals(top, textPosition());
        TextListBox.pageForward();                                   // the duel's paging key: the next page, same line
        assertEquals(top + 1000, textPosition());
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitNode(Bootstrap.helpNode);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitNode(Bootstrap.mainRoot);
    }

    @Test
    public void f_aboutShowsTheVersionAndCreditsTheCreditsText() throws Exception
    {
        GameHarness.choose(position(Bootstrap.mainRoot, 15));
        GameHarness.waitNode(Bootstrap.aboutNode);
        String about = String.join(" ", TextListBox.lines);
        // The about text has text 64 and the version string "1.0.0".
        assertTrue(about, about.contains(GameAssets.texts[64]) && about.contains("1.0.0"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitNode(Bootstrap.mainRoot);
        GameHarness.choose(position(Bootstrap.mainRoot, 14));
        GameHarness.waitNode(Bootstrap.creditsNode);
        // The credits node shows text 63, the same text the ending's credits wrap.
        assertEquals(63, Bootstrap.panelTextId);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitNode(Bootstrap.mainRoot);
    }

    @Test
    public void g_exitAsksAndYesEndsTheMidlet() throws Exception
    {
        GameHarness.choose(position(Bootstrap.mainRoot, 16));
        GameHarness.waitNode(Bootstrap.exitNode);
        // The exit node's item 1 ends the MIDlet (stopRequested); no test may follow.
        GameHarness.choose(1);
        GameHarness.waitFor("stop", new GameHarness.Condition() { public boolean met() { return GameFlow.stopRequested; } }, 5000);
    }
}
