import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.app.Headless;

/** The chosen language is kept in RecordStore "potciii" across a restart of the MIDlet. */
public class RestartTest
{
    @Test
    public void chosenLanguageSurvivesARestart() throws Exception
    {
        // A fresh home with no saves, shared by both runs so the second sees what the first
        // stored.
        File home = Files.createTempDirectory("rms").toFile();
        // With nothing saved, the first start opens on the language choice.
        assertEquals("itemsRoot", run(home, "first"));
        assertEquals("listRoot ru", run(home, "second"));
    }

    /** Runs the game in a new JVM whose saves are files under the given home; returns what it printed last. */
    private static String run(File home, String step) throws Exception
    {
        // Each step gets a new JVM so the MIDlet starts from nothing. Only the files under
        // user.home carry over.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), Driver.class.getName(), step)
                .redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line, last = null;
        while ((line = in.readLine()) != null) if (line.startsWith("RESULT ")) last = line.substring(7);
        // The next run starts only after this process has ended.
        p.waitFor();
        return last;
    }

    /** One start of the MIDlet with file saves: the first chooses Russian, the second reports where it opens. */
    public static class Driver
    {
        public static void main(String[] args)
        {
            new Thread(new Runnable() { public void run() {
                // The emulator runs on its own thread so this one can wait for the menu and drive
                // it.
                Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--propertiesjad", GameHarness.MANIFEST, "GMIDlet" }); } }).start();
            GameHarness.waitFor("menu", new GameHarness.Condition() { public boolean met() {
                return MainCanvas.instance != null && GameFlow.screenState == 1 && Bootstrap.state == 0; } }, 30000);
            if (args[0].equals("first"))
            {
                System.out.println("RESULT " + (Bootstrap.curNode == Bootstrap.languageNode ? "itemsRoot" : "node " + Bootstrap.curNode));
                // The second entry is chosen. The sound prompt that follows is where the next
                // start is expected to open.
                GameHarness.choose(1);
                GameHarness.waitNode(Bootstrap.soundPromptNode);
            }
            else
                System.out.println("RESULT " + (Bootstrap.curNode == Bootstrap.soundPromptNode ? "listRoot" : "node " + Bootstrap.curNode)
                        + " " + GameAssets.languageCodes[GameAssets.currentLanguage]);
            // Ends the process without waiting on the emulator's thread.
            System.exit(0);
        }
    }
}
