import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/** Handles keyboard input and main game screen drawing. */
public final class MainCanvas extends FullCanvas
{
    /** Screen dimensions in pixels. */
    public static int screenWidth, screenHeight; // actual display size from MIDP
    public static int centerX, centerY;          // center of the screen
    public static int fixedWidth, fixedHeight;   // screen dimensions as 24.8 fixed-point
    public static int fixedCenterX, fixedCenterY;// center as 24.8 fixed-point

    /** Current keyboard state. */
    public static int keyState;  // bitmask of currently held keys
    public static MainCanvas instance = null;  // the one and only canvas instance
    public static int lastKeyState = 0;  // key state when the last key was released
    public static int repeatKeyState = 0;  // set while keys 1-3 (or up) auto-repeat
    public static int keyHoldCount = 0;  // how long a key has been held
    public static boolean keyTapped = false;  // true if the current key was just tapped (not held)

    /** Cheat code input buffer. */
    private StringBuffer codeBuffer = new StringBuffer(10);  // accumulates keys typed after '#'
    private boolean capturingCode;  // true when '#' was released and we're reading a cheat code

    /** Cheat unlock flags set by entering secret codes. */
    public static boolean levelSkipEnabled = false;
    public static boolean unlockAllEnabled = false;
    public static boolean toggleOneEnabled = false;
    public static boolean toggleTwoEnabled = false;
    public static boolean toggleThreeEnabled = false;
    public static boolean bonusOneUnlocked = false;
    public static boolean bonusTwoUnlocked = false;
    public static boolean bonusThreeUnlocked = false;
    public static boolean bonusFourUnlocked = false;
    public static boolean cheatsEnabled = false;  // master switch — must be on for most cheats to work

    /** Cheat feedback message display. */
    public static String messageTop, messageBottom;  // the two lines shown when a cheat is activated
    public static boolean birthdayMode;  // true if the two-line birthday message is shown
    public static int messageUntilMillis = 0;  // when the current blink phase ends
    public static boolean messageVisible = false;  // whether the message is currently shown
    public static byte messageBlinkCount;  // how many times the message has blinked

    /** True when the game window comes back from being hidden (e.g. incoming call). */
    private static boolean needsResume = false;

    public static final void initScreen(Display display)
    {
        // instance stays null until this runs, so repaintScreen and every other use of instance
        // must come after it.
        instance = new MainCanvas();
        display.setCurrent(instance);

        /* Give the display system a moment to finish setup */
        try { Thread.sleep(500L); } catch(Exception e) { }

        /* Read the actual screen dimensions */
        screenWidth =  instance.getWidth();
        screenHeight = instance.getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        // Multiplying by 16 and dividing by 16 leaves the value unchanged, and the shift by 8
        // gives 24.8 fixed point. For example, a width of 176 becomes 45056.
        fixedWidth =   ((( screenWidth * 16) / 16) << 8);   // convert to 24.8 fixed-point
        fixedHeight =  (((screenHeight * 16) / 16) << 8);
        fixedCenterX = (((  centerX * 16) / 16) << 8);
        fixedCenterY = (((  centerY * 16) / 16) << 8);

        /* HUD offset: a quarter of the center height */
        GameFlow.textBaseY = (centerY >> 1) - (centerY >> 2);

        /* Screen size string (not used) */
        String sizeLog =  "  - " + screenWidth + "x" + screenHeight;
    }

    /** Draws the game. Called by MIDP whenever the screen needs repainting. */
    public final void paint(Graphics g) {
        // While hidden, nothing is drawn and the cheat message blink counter does not advance
        // either.
        if(GameFlow.appHidden)
            return;              // nothing to draw if the game is hidden

        /* Pass the graphics context to the font system so it can draw text */
        BitmapFont.graphics = g;
        GameFlow.render(g);                 // draw the actual game/menu screen

        /* Draw cheat feedback message if one is active */
        if(cheatsEnabled && messageBlinkCount < 11)
            if((int)System.currentTimeMillis() < messageUntilMillis)
            {
                /* Message is in the middle of displaying */
                if(messageVisible)
                {
                    // Game rendering may leave a narrower clip behind, so the full screen is
                    // restored before drawing the message.
                    g.setClip(0, 0, screenWidth, screenHeight);
                    if(!birthdayMode)
                    {
                        /* Normal single-line cheat activation message */
                        BitmapFont.drawString(1, messageTop, centerX, centerY, Graphics.HCENTER | Graphics.TOP);
                    }
                    else
                    {
                        /* Birthday mode: two-line message split above and below center */
                        BitmapFont.drawString(1, messageTop,    centerX, centerY - (BitmapFont.getLineHeight(1) >> 1), Graphics.HCENTER | Graphics.TOP);
                        // The two lines sit one half line height above and below the centre, so
                        // together they are centred on centerY.
                        BitmapFont.drawString(1, messageBottom, centerX, centerY + (BitmapFont.getLineHeight(1) >> 1), Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }
            else
            {
                /* Blink phase finished — increment counter and schedule next state */
                messageBlinkCount++;
                // Each phase lasts 200 ms and phases advance only while paint runs. The message
                // starts visible at count 0, so counts 0, 2, 4, 6, 8 and 10 show it: 6 visible
                // phases over roughly 2.2 s.
                messageUntilMillis = (int)System.currentTimeMillis() + 200;  // 200ms per blink phase
                messageVisible = !messageVisible;
            }
    }

    /** Forces an immediate repaint of the game screen. */
    public static final void repaintScreen()
    {
        instance.repaint();          // schedule a repaint
        // serviceRepaints blocks until the pending paint has finished, so the screen is up to date
        // when this returns.
        instance.serviceRepaints();  // process it immediately
    }

    /**
     * A key press toggles its bit with XOR, so a matching release (which clears the bit with AND)
     * must follow each press. A second press of the same key with no release in between turns the
     * bit off again. Key codes not listed here leave keyState unchanged.
     */
    public final void keyPressed(int keyCode)
    {
        /* Map the key to a bitmask in keyState */
        switch(keyCode)
        {
            /* Soft key 1 (menu left) */
            case -6: keyState ^= 0x2000; break;

            /* Soft key 2 (menu right) */
            case -7: keyState ^= 0x4000; break;

            /* Number keys 0-9, *, # */
            case 48: keyState ^= 0x1; break;    // 0
            case 49: keyState ^= 0x4; break;    // 1
            case 50: keyState ^= 0x8; break;    // 2
            case 51: keyState ^= 0x10; break;   // 3
            case 52: keyState ^= 0x20; break;   // 4
            case 53: keyState ^= 0x40; break;   // 5
            case 54: keyState ^= 0x80; break;   // 6
            case 55: keyState ^= 0x100; break;  // 7
            case 56: keyState ^= 0x200; break;  // 8
            case 57: keyState ^= 0x400; break;  // 9
            case 42: keyState ^= 0x800; break;  // *
            case 35: keyState ^= 0x1000; break; // # (hash)

            /* D-pad via game action — mapped onto the number key bits */
            default:
                // The d-pad shares bits with number keys 2, 4, 5, 6 and 8, so game logic cannot
                // tell up from key 2. Releasing either one clears the shared bit even if the other
                // is still held.
                switch(getGameAction(keyCode))
                {
                case 1: keyState ^= 0x8; break;    // up = key 2
                case 6: keyState ^= 0x200; break;  // down = key 8
                case 8: keyState ^= 0x40; break;   // fire = key 5
                case 2: keyState ^= 0x20; break;   // left = key 4
                case 5: keyState ^= 0x80; break;   // right = key 6
                }
            break;
        }

        /* Detect whether this was a tap (short press) or hold (long press) */
        keyTapped = keyState == lastKeyState && keyHoldCount <= 4;
        keyHoldCount = 0;

        /* Reset key repeat tracking if none of keys 1-3 are held */
        if((keyState & 4) == 0 && (keyState & 8) == 0 && (keyState & 0x10) == 0)
            repeatKeyState = 0;

        /* If the game was just shown again and no sound is set, update the screen */
        if(needsResume && GMIDlet.currentSound < 0)
        {
            // needsResume is cleared only after this refresh, so while a sound is set the refresh
            // keeps waiting for later presses.
            GameUtil.updateMusic();
            needsResume = false;
        }
    }

    /** Called when a key is held down repeatedly (long press). */
    public final void keyRepeated(int keyCode)
    {
        switch(keyCode)
        {
            /* Repeated number keys are tracked for key repeat detection */
            case 49: repeatKeyState = 4; break;
            case 50: repeatKeyState = 8; break;
            case 51: repeatKeyState = 16; break;

            default:
                switch(getGameAction(keyCode))
                {
                case 1: repeatKeyState = 8; break;  // up = key 2
                default:
                    // Any other repeated key clears repeat tracking. keyPressed also clears it
                    // once keys 1, 2 and 3 are all up.
                    repeatKeyState = 0;  // key not used for repeat tracking
                break;
                }
            break;
        }
    }

    public final void keyReleased(int keyCode)
    {
        /* If we're currently capturing a cheat code */
        if(capturingCode)
        {
            // Key codes 48-57, 42 and 35 cast to the characters '0'-'9', '*' and '#', so the
            // buffer holds the typed text. The '#' that starts a capture is never appended,
            // because capturing begins only on its release.
            codeBuffer.append((char)keyCode);  // add each key typed

            /* When the code is complete (10 chars) or the user presses *, check it */
            if(codeBuffer.length() != 10 && keyCode != 42)
            {
                /* If the buffer is too long or * was pressed, reset */
                if(codeBuffer.length() > 10 || keyCode == 42)
                {
                    codeBuffer.toString();
                    codeBuffer.setLength(0);
                    capturingCode = false;
                }
            }
            else
            {
                /* Check against each known cheat code */
                String typedCode;
                // Every code ends in '*', so a code is checked only on the '*' release, or when
                // the buffer reaches 10 characters. A 10-character entry that does not match is
                // discarded, so no code can be longer than 10 characters including the '*'.
                if((typedCode = codeBuffer.toString()).equals("865625255*") && cheatsEnabled)
                {
                    /* Unlock everything */
                    unlockAllEnabled = true;
                    messageUntilMillis = (int)System.currentTimeMillis() + 200;
                    messageVisible = true;
                    messageBlinkCount = 0;
                    messageTop = "UNLOCK ALL!";
                    birthdayMode = false;
                }
                else if(typedCode.equals("56*") && cheatsEnabled)
                {
                    levelSkipEnabled = true;
                }
                else if(typedCode.equals("4636633*") && cheatsEnabled)
                {
                    toggleOneEnabled = !toggleOneEnabled;  // toggle this cheat on/off
                }
                else if(typedCode.equals("6224463*") && cheatsEnabled)
                {
                    toggleTwoEnabled = !toggleTwoEnabled;
                }
                else if(typedCode.equals("78737*") && cheatsEnabled)
                {
                    toggleThreeEnabled = !toggleThreeEnabled;
                }
                else if(typedCode.equals("23372673*") && cheatsEnabled)
                {
                    GameUtil.maxCombos[0] += 10000;  // add 10000 to the first counter
                    GameUtil.recomputeStats();
                }
                else if(typedCode.equals("7283*") && cheatsEnabled)
                {
                    GameUtil.saveString(GameUtil.serializeState(false));  // force a save
                }
                else if(typedCode.equals("762682037*"))
                {
                    /* Secret birthday code — only shows its message on June 29 */
                    String dateStr;
                    // Date.toString() begins with a fixed layout: the month abbreviation sits at
                    // characters 4-6 and the day of month at 8-9. This branch also turns
                    // cheatsEnabled on, whatever its prior state.
                    if((dateStr = GMIDlet.startTime.toString()).substring(4, 7).equals("Jun") && dateStr.substring(8, 10).equals("29"))
                    {
                        messageUntilMillis = (int)System.currentTimeMillis() + 200;
                        messageVisible = true;
                        messageBlinkCount = 0;
                        messageTop =    "IT'S JANEDOE'S";
                        messageBottom = " BIRTHDAY TODAY!";
                        cheatsEnabled = true;
                        birthdayMode = true;
                    }
                }
                else if(typedCode.equals("01*") && cheatsEnabled)
                {
                    bonusOneUnlocked = true;    // unlock bonus feature 1
                }
                else if(typedCode.equals("02*") && cheatsEnabled)
                {
                    bonusTwoUnlocked = true;    // unlock bonus feature 2
                }
                else if(typedCode.equals("03*") && cheatsEnabled)
                {
                    bonusThreeUnlocked = true;  // unlock bonus feature 3
                }
                else if(typedCode.equals("04*") && cheatsEnabled)
                {
                    bonusFourUnlocked = true;   // unlock bonus feature 4
                }
                else if(typedCode.equals("000*") && Bootstrap.checkA == Bootstrap.checkB)
                {
                    /* The "000*" code toggles cheats on/off */
                    cheatsEnabled = !cheatsEnabled;
                    // This toggle also requires Bootstrap.checkA to equal Bootstrap.checkB. The
                    // message is set up only when cheats are turned on, never when they are turned
                    // off.
                    if(cheatsEnabled)
                    {
                        /* Someone enabled cheats — announce it loudly */
                        messageUntilMillis = (int)System.currentTimeMillis() + 200;
                        messageVisible = true;
                        messageBlinkCount = 0;
                        messageTop = "CHEATER!!!";
                        birthdayMode = false;
                    }
                }

                /* Reset the code buffer either way */
                codeBuffer.setLength(0);
                capturingCode = false;
            }
        }
        else if(keyCode == 35)
        {
            /* '#' key starts a cheat code capture */
            capturingCode = true;
        }

        /* Update key state tracking for tap/hold detection */
        lastKeyState = keyState;
        // lastKeyState is taken before the released bit is cleared below, so it still includes the
        // key just released. The tap test in keyPressed compares against this value.
        keyHoldCount = 0;

        /* Clear the corresponding bit in keyState */
        switch(keyCode)
        {
            /* Soft keys */
            case -6: keyState &= -8193;  break;
            // -8193 is 0xFFFFDFFF, so this clears only the 0x2000 soft-key bit set in keyPressed.
            // Each mask below is the complement of the matching press bit.
            case -7: keyState &= 0xffffbfff; break;

            /* Number keys 0-9 + * + # */
            case 48: keyState &= 0xfffffffe; break;  // 0
            case 49: keyState &= 0xfffffffb; break;  // 1
            case 50: keyState &= 0xfffffff7; break;  // 2
            case 51: keyState &= 0xffffffef; break;  // 3
            case 52: keyState &= 0xffffffdf; break;  // 4
            case 53: keyState &= 0xffffffbf; break;  // 5
            case 54: keyState &= 0xffffff7f; break;  // 6
            case 55: keyState &= 0xfffffeff; break;  // 7
            case 56: keyState &= 0xfffffdff; break;  // 8
            case 57: keyState &= 0xfffffbff; break;  // 9
            case 42: keyState &= 0xfffff7ff; break;  // *
            case 35: keyState &= 0xffffefff; break;  // # (hash)

            /* D-pad via game action */
            default:
                switch(getGameAction(keyCode))
                {
                case 1: keyState &= 0xfffffff7; break;  // up
                case 6: keyState &= 0xfffffdff; break;  // down
                case 8: keyState &= 0xffffffbf; break;  // fire
                case 2: keyState &= 0xffffffdf; break;  // left
                case 5: keyState &= 0xffffff7f; break;  // right
                }
            break;
        }
    }

    /** Called when the phone's app window is pushed to the background (incoming call, etc). */
    public final void hideNotify()
    {
        try
        {
            GameFlow.appHidden = true;         // tell the game to stop drawing
            GMIDlet.stopSound();            // stop the sound
            // Release events can be lost while the app is hidden, so held keys are cleared here to
            // keep none stuck on.
            keyState = 0;                   // clear all held keys

            /* If a game is in progress, switch to the pause screen */
            if(GameFlow.isGameplayState())
            {
                // The next screen is set to 5 before the pause screen is shown, so the game
                // continues there after the pause.
                GameFlow.nextScreenState = 5;
                Bootstrap.enterNode(Bootstrap.pauseMenuNode);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Called when the app window is brought back to the foreground. */
    public final void showNotify()
    {
        try
        {
            GameFlow.appHidden = false;     // tell the game to draw again
            keyState = 0;                // clear stale key state
            // The refresh is deferred to the first key press, and it runs only when
            // GMIDlet.currentSound is negative.
            needsResume = true;           // handled on the next key press
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
