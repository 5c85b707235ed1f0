import org.microemu.app.Headless;

/** Starts GMIDlet once per test JVM in headless MicroEmulator and drives it by keys. */
public final class GameHarness
{
    /**
     * Negative codes the canvas gets for soft and arrow keys. Digits, '*' and '#' are passed as
     * their characters.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * The emulator can start only once per JVM. Every later test reuses the running game.
     */
    private static boolean started;
    /** The MIDlet attributes (MIDlet-Version and the rest), read by the emulator as the JAD. */
    static final String MANIFEST = manifest();

    private static String manifest()
    {
        try
        {
            // Only a manifest under a file: URL is taken, which is the classes folder rather than
            // one inside a jar.
            for (java.net.URL u : java.util.Collections.list(GameHarness.class.getClassLoader().getResources("META-INF/MANIFEST.MF")))
                if (u.getProtocol().equals("file")) return u.getPath();
        }
        catch (java.io.IOException e) { }
        throw new AssertionError("no MIDlet manifest in the classes folder");
    }

    /** Starts the MIDlet (saves kept in memory) and waits until the start-up reaches the given screen. */
    public static synchronized void start()
    {
        if (started) return;
        started = true;
        // Must be set before the emulator touches AWT.
        System.setProperty("java.awt.headless", "true");
        // Headless.main does not return while the MIDlet runs, so it gets its own thread.
        new Thread(new Runnable() {
            public void run() { Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", MANIFEST, "GMIDlet" }); }
        }).start();
        waitFor("canvas", new Condition() { public boolean met() { return MainCanvas.instance != null; } }, 20000);
    }

    /** Starts the game and answers the first-start prompts (English, sound off) up to the idle main menu. */
    public static void startToMenu()
    {
        start();
        waitFor("menu", new Condition() { public boolean met() { return GameFlow.screenState == 1 && Bootstrap.state == 0; } }, 30000);
        // These prompts appear only on a first start, with nothing saved yet.
        if (Bootstrap.curNode == Bootstrap.languageNode) { press(FIRE); waitNode(Bootstrap.soundPromptNode); }
        if (Bootstrap.curNode == Bootstrap.soundPromptNode) { press(FIRE); }
        waitNode(Bootstrap.mainRoot);
    }

    /** Waits until the menu shows the node, idle. */
    public static void waitNode(final int node)
    {
        waitFor("node " + node + " (now " + Bootstrap.curNode + ")", new Condition() {
            public boolean met() { return Bootstrap.curNode == node && Bootstrap.state == 0; } }, 10000);
    }

    /** Moves the menu selection to the item with the given index of the current node and selects it. */
    public static void choose(int child)
    {
        // At most 40 steps, down or up toward the index. An item that is never reached fails the
        // test instead of looping.
        for (int i = 0; i < 40 && Bootstrap.curChild != child; i++) press(Bootstrap.curChild < child ? DOWN : UP);
        if (Bootstrap.curChild != child) throw new AssertionError("item " + child + " not reachable in node " + Bootstrap.curNode);
        press(FIRE);
    }

    /** Types cheat codes in the About text, where the digits neither move nor select, then goes back to the main menu. */
    public static void typeInAbout(String codes)
    {
        choose(11);
        waitNode(Bootstrap.aboutNode);
        type(codes);
        // Done once the game clears unlockAllEnabled.
        waitFor("cheat applied", new Condition() { public boolean met() { return !MainCanvas.unlockAllEnabled; } }, 5000);
        sleep(200);
        waitNode(Bootstrap.aboutNode);
        press(SOFT_RIGHT);
        waitNode(Bootstrap.mainRoot);
    }

    /** From the main menu: turns cheats on if they are off and unlocks every level and mode. */
    public static void unlockAll()
    {
        // "#000*" is typed only while cheats are off.
        typeInAbout((MainCanvas.cheatsEnabled ? "" : "#000*") + "#865625255*");
    }

    /** From a game: pauses, quits and confirms, back to the idle main menu. */
    public static void quitToMenu()
    {
        press(SOFT_RIGHT);
        waitNode(Bootstrap.pauseMenuNode);
        choose(2);
        waitNode(Bootstrap.quitConfirmNode);
        choose(1);
        waitNode(Bootstrap.mainRoot);
    }

    public interface Condition { boolean met(); }

    /** Waits until the condition holds; fails the test after the timeout. */
    public static void waitFor(String what, Condition c, long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!c.met())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    public static void waitScreen(final int screen, long timeoutMillis)
    {
        waitFor("screen " + screen + " (now " + GameFlow.screenState + ")", new Condition() {
            // nextScreenState 255 means no screen change is pending, so the screen is settled.
            public boolean met() { return GameFlow.screenState == screen && GameFlow.nextScreenState == 255; } }, timeoutMillis);
    }

    /** Presses a key for a few frames, then releases it. */
    public static void press(int keyCode)
    {
        hold(keyCode, 120);
    }

    public static void hold(int keyCode, long millis)
    {
        MainCanvas.instance.keyPressed(keyCode);
        sleep(millis);
        MainCanvas.instance.keyReleased(keyCode);
        // The pause after release keeps back-to-back presses apart as separate key events.
        sleep(120);
    }

    /** Types characters as phone keys ('0'-'9', '*', '#'). */
    public static void type(String keys)
    {
        for (int i = 0; i < keys.length(); i++) press(keys.charAt(i));
    }

    public static void sleep(long millis)
    {
        try { Thread.sleep(millis); } catch (InterruptedException e) { }
    }
}
