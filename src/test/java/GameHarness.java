import org.microemu.app.Headless;

/** Starts GMIDlet once per test JVM in headless MicroEmulator and drives it by keys. */
public final class GameHarness
{
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static boolean started;

    /** Starts the MIDlet (saves kept in memory) and waits until the start-up reaches the given screen. */
    public static synchronized void start()
    {
        if (started) return;
        started = true;
        System.setProperty("java.awt.headless", "true");
        new Thread(new Runnable() {
            public void run() { Headless.main(new String[] { "--usesystemclassloader", "GMIDlet" }); }
        }).start();
        waitFor("canvas", new Condition() { public boolean met() { return MainCanvas.instance != null; } }, 20000);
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
