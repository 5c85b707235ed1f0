/*
 * Plays duels through the game by simulated key presses, and by calling GameLogic steps directly,
 * inside one shared game session. The tests must therefore run in name order, and each one leaves
 * the game where the next begins. fightUntil repeats fightStep, which reads the player, the enemy,
 * the partner and the live projectiles. It then holds '8' to duck high threats, taps '2' for low
 * ones, and presses '6' or '5' when a target is open. The first three tests check a story win, a
 * loss with retry, and a challenge win with its saved best time; d_combatRules pauses a duel and
 * steps frames by hand.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Duels (screen 6, GameLogic): in the story and in the duel challenge (gameMode 2), one game in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DuelTest
{
    /**
     * True while this class holds '8' down, so a duck is pressed once and is always released
     * before fightUntil returns.
     */
    static boolean ducking;

    /**
     * Sends a bare press or release with no timed release, unlike GameHarness.press, so a key can
     * stay held across many fightStep calls.
     */
    static void key(int code, boolean down)
    {
        if (down) MainCanvas.instance.keyPressed(code); else MainCanvas.instance.keyReleased(code);
    }

    /** Plays the duel by keys until the condition holds: dodges what is coming, hits what is open. */
    static void fightUntil(String what, GameHarness.Condition done, long millis)
    {
        // A wall-clock deadline makes the loop fail with the goal's name instead of hanging when
        // the bot cannot finish the fight.
        long end = System.currentTimeMillis() + millis;
        while (!done.met())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out fighting until " + what);
            fightStep();
        }
        // Releases a held duck once the goal is met, so the next screen or test does not start
        // with '8' down.
        if (ducking) { key('8', false); ducking = false; }
    }

    static void fightStep()
    {
        // Waits between decisions so the game thread can advance before the state is read again.
        GameHarness.sleep(20);
        Entity p = GameLogic.player, e = GameLogic.enemy, q = GameLogic.partner;
        // Dodging and striking happen only in the duel screen (6), in duel phase 2, and while no
        // tutorial pause is on; otherwise the step can only release a duck.
        boolean fight = GameFlow.screenState == 6 && GameFlow.duelPhase == 2 && !GameLogic.tutorialPaused;
        // near is the partner's reach for dodging, in position units. It is wider than the 9000
        // that partnerOpen uses for attacking, so the bot dodges a partner from a little farther
        // than it strikes one.
        int cd = GameLogic.cooldown, ready = GameLogic.readyThreshold, near = 9000 + 4096;
        // Threats to duck: enemy state 11 once cooldown reaches readyThreshold, state 13 once it
        // reaches counterHitFrame, or a live partner in state 11 with chargeTimer at 16 or more
        // within near. d_combatRules shows that ducking (player state 2) voids a state-11 strike.
        boolean high = fight && (e.state == 11 && cd >= ready || e.state == 13 && cd >= GameLogic.counterHitFrame
            || q != null && q.alive && q.state == 11 && GameLogic.chargeTimer >= 16 && Math.abs(q.posX - p.posX) <= near);
        // Low threats only count in the four frames just past the threshold (cd - ready from 1 to
        // 4), so '2' is tapped around the landing; with ready 20 it fires at cd 21 to 24.
        // d_combatRules shows that jumping (state 3) voids a state-12 strike.
        boolean low = fight && (e.state == 12 && cd > ready && cd - ready <= 4
            || q != null && q.alive && q.state == 12 && GameLogic.chargeTimer > 16 && GameLogic.chargeTimer - 16 <= 4 && Math.abs(q.posX - p.posX) <= near);
        // Walks the active entity list for live projectiles of types 93, 94 and 102, and sorts
        // each one by lane.
        for (Entity s = Entity.activeHead; fight && s != null; s = s.next)
            if ((s.type == 93 || s.type == 94 || s.type == 102) && s.alive)
            {
                // Positions carry 8 fraction bits (the tests compare posX >> 8 with whole units),
                // so 60 << 8 means 60 whole units.
                int d = Math.abs(p.posX - s.posX);
                // Shots in lane1 or lane3 are ducked within 60 units. Any other shot is jumped
                // only when it is between 8 and 40 units away, so one already on the player no
                // longer sets low.
                if (s.posY == GameLogic.lane1 || s.posY == GameLogic.lane3) high |= d < 60 << 8;
                else low |= d < 40 << 8 && d > 8 << 8;
            }
        // A duck starts only from player states 0 or 2, never in the middle of an attack or a hit.
        if (high && !ducking && (p.state == 0 || p.state == 2)) { key('8', true); ducking = true; }
        // Stands up as soon as no high threat remains, so the player can strike again.
        if (!high && ducking) { key('8', false); ducking = false; }
        // No attack key is pressed while ducking or outside the fight.
        if (!fight || ducking) return;
        // The enemy is open when the player is in range and the enemy is stunned (9), in state 31
        // or 32, or in strike 11 or 12 before readyThreshold. For type 72 the vertical gap must
        // also be under 3840, which is 15 << 8.
        boolean open = GameLogic.playerInRange && (e.state == 9 || e.state == 31 || e.state == 32
            || (e.state == 11 || e.state == 12) && cd < ready) && (e.type != 72 || Math.abs(e.posY - p.posY) < 3840);
        // A live partner winding up a strike, with chargeTimer still below 16 and within 9000
        // units, can be hit.
        boolean partnerOpen = q != null && q.alive && (q.state == 11 || q.state == 12) && GameLogic.chargeTimer < 16 && Math.abs(q.posX - p.posX) <= 9000;
        // Order of choice: jump a low threat first; then the special '5' when energy is at least
        // 256. Last comes '6', from standing or chained from attack state 6 on a stunned enemy
        // once actionTimer drops below 7, the point d_combatRules also waits for.
        if (p.state == 0 && low) GameHarness.press('2');
        else if (p.state == 0 && GameLogic.energy >= 256 && (open || partnerOpen)) GameHarness.press('5');
        else if ((p.state == 0 || p.state == 6 && e.state == 9 && GameLogic.actionTimer < 7) && (open || partnerOpen)) GameHarness.press('6');
    }

    /** Holds right in the level until a duel entrance starts the duel. */
    static void walkIntoDuel()
    {
        // Waits for the level screen (2) with no pending change (nextScreenState 255), pressing
        // '5' whenever screen 14 is up.
        GameHarness.waitFor("level", new GameHarness.Condition() { public boolean met() {
            if (GameFlow.screenState == 14) GameHarness.press('5');
            return GameFlow.screenState == 2 && GameFlow.nextScreenState == 255; } }, 20000);
        // Holds right until the duel screen appears, then lets go, so the player walks into the
        // duel entrance.
        key(GameHarness.RIGHT, true);
        GameHarness.waitFor("duel", new GameHarness.Condition() { public boolean met() { return GameFlow.screenState == 6; } }, 20000);
        key(GameHarness.RIGHT, false);
    }

    @Test
    public void a_storyDuelWonByKeysReturnsToTheLevel()
    {
        // A fresh menu plus the unlock cheat lets level 20 be picked directly.
        GameHarness.startToMenu();
        GameHarness.unlockAll();
        GameHarness.choose(0);                                   // story: continue
        GameHarness.waitNode(Bootstrap.storyNode);
        GameHarness.choose(0);
        GameHarness.waitNode(Bootstrap.storyLevelsNode);
        GameHarness.choose(19);                                  // level 20 (201.pmp): the guard, then the boss
        walkIntoDuel();
        // Kept in a final local because the win condition must watch this guard's pivotY even
        // after GameLogic.enemy changes.
        final Entity guard = GameLogic.enemy;
        assertEquals(17, guard.type);
        assertEquals(0, GameFlow.gameMode);
        // Taken before the fight so that exactly one extra death can be asserted afterwards.
        int kills = ObjectFactory.deathCount;
        // Won means back on the level screen with the guard's pivotY at zero or below.
        fightUntil("the guard is beaten and the level is back", new GameHarness.Condition() { public boolean met() {
            return GameFlow.screenState == 2 && guard.pivotY <= 0; } }, 60000);
        assertEquals(20, GameFlow.levelIndex);
        assertTrue(ObjectFactory.player.pivotY > 0);
        assertEquals(kills + 1, ObjectFactory.deathCount);       // released like a platform kill: loot drops
    }

    @Test
    public void b_duelLostReachesTheRetryPromptAndRetryReloadsTheLevel()
    {
        // Continues test a's level: walking on from the guard reaches the second duel entrance.
        walkIntoDuel();                                          // the boss, type 72
        assertEquals(72, GameLogic.enemy.type);
        // Waits for the fighting phase so that the lowered pivotY is tested against real strikes.
        GameHarness.waitFor("fight", new GameHarness.Condition() { public boolean met() { return GameFlow.duelPhase == 2; } }, 10000);
        ObjectFactory.player.pivotY = 1;                         // the next hit ends it
        // A loss leads to screen 3, the retry prompt, with the duel left in phase 4 and the player
        // in state 10.
        GameHarness.waitScreen(3, 30000);
        assertEquals(6, GameFlow.prevScreenState);
        assertEquals(4, GameFlow.duelPhase);
        assertEquals(10, GameLogic.player.state);
        GameHarness.press('5');                                  // retry: level 20 reloads from its start
        GameHarness.waitFor("reload", new GameHarness.Condition() { public boolean met() {
            if (GameFlow.screenState == 14) GameHarness.press('5');
            return GameFlow.screenState == 2 && GameFlow.nextScreenState == 255; } }, 20000);
        // The reload restores the player to 100 and to x 48 in whole units.
        assertEquals(100, ObjectFactory.player.pivotY);
        assertEquals(48, ObjectFactory.player.posX >> 8);
        assertTrue(Entity.findByType(17).pivotY > 0);              // the guard is back too
        // Pauses the reloaded level; test c starts from this pause screen.
        GameHarness.press(GameHarness.SOFT_RIGHT);
    }

    @Test
    public void c_duelChallengeStageWonShowsTheTimeAndSavesTheBest()
    {
        // Expects the pause screen (5) left by test b, with the menu idle.
        GameHarness.waitFor("pause", new GameHarness.Condition() { public boolean met() {
            return GameFlow.screenState == 5 && Bootstrap.state == 0; } }, 5000);
        GameHarness.choose(2);                                   // quit
        GameHarness.waitNode(Bootstrap.quitConfirmNode);
        // Item 1 of the quit confirmation answers it and leads back to the main menu.
        GameHarness.choose(1);
        GameHarness.waitNode(Bootstrap.mainRoot);
        GameHarness.choose(4);                                   // duel challenge
        GameHarness.waitNode(Bootstrap.duelNode);
        GameHarness.choose(0);                                   // stage 1: map 235, the placeholder becomes type 27
        GameHarness.waitScreen(6, 20000);
        // gameMode 2 marks the duel challenge, against 0 in the story.
        assertEquals(2, GameFlow.gameMode);
        assertEquals(27, GameLogic.enemy.type);
        // The bot plays the whole duel until screen 7, the stage result.
        fightUntil("the result screen", new GameHarness.Condition() { public boolean met() { return GameFlow.screenState == 7; } }, 90000);
        int time = StageResult.elapsedTime;
        // The elapsed time must be over 1000, so an actual fight time was counted.
        assertTrue("time " + time, time > 1000);
        assertEquals(time, GameUtil.stageScores[0]);
        // Round trip of the save: the in-memory best is cleared, then reloaded from the saved
        // string, and must equal the new time.
        String saved = GameUtil.loadString();
        GameUtil.stageScores[0] = 0;
        GameUtil.deserializeState(saved);
        assertEquals(time, GameUtil.stageScores[0]);
        GameHarness.waitFor("menu", new GameHarness.Condition() { public boolean met() {
            // Presses '5' on the result screen until the menu is idle again.
            if (GameFlow.screenState == 7) GameHarness.press('5');
            return GameFlow.screenState == 1 && Bootstrap.state == 0; } }, 20000);
        assertEquals(Bootstrap.duelNode, Bootstrap.curNode);   // the mode's list, which shows the best times
    }

    /** One duel frame of the player's side: keys, the player's state machine, contact. */
    static void frame()
    {
        // Input is handled first, so a keyState set just before frame() decides this frame's
        // action, ahead of the actor and combat updates.
        GameLogic.handleInput();
        GameLogic.updateActor();
        GameLogic.updateCombat();
    }

    /**
     * Forces a single strike check: sets the player's state and the enemy's strike state, sets
     * cooldown exactly to readyThreshold, then runs one updateCombat.
     */
    static void strikeAt(Entity p, int playerState, int enemyState)
    {
        GameLogic.setState(p, playerState);
        GameLogic.playerInRange = true;                           // a hit knocks the player out of range
        GameLogic.enemy.state = enemyState;
        GameLogic.cooldown = GameLogic.readyThreshold;
        GameLogic.updateCombat();
    }

    @Test
    public void d_combatRules()
    {
        // Continues on the duel list left by test c; item 0 starts stage 1 again.
        GameHarness.choose(0);                                   // stage 1 again, paused in the fight
        GameHarness.waitScreen(6, 20000);
        GameHarness.waitFor("fight", new GameHarness.Condition() { public boolean met() { return GameFlow.duelPhase == 2; } }, 10000);
        // Pauses on screen 5 so the test, not the running game loop, steps the duel through
        // frame() and strikeAt.
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitScreen(5, 5000);
        Entity p = GameLogic.player, e = GameLogic.enemy;
        p.hitPoints |= 1;
        // Both sides start at 100 so each loss can be counted from a known value.
        p.pivotY = 100;
        e.pivotY = 100;
        GameLogic.playerInRange = true;
        p.posX = e.posX - 9000;

        // enemy strikes land on cooldown == readyThreshold: duck beats high, jump beats low
        strikeAt(p, 2, 11);
        assertEquals(100, p.pivotY);
        strikeAt(p, 3, 12);
        assertEquals(100, p.pivotY);
        strikeAt(p, 2, 12);
        // A wrong dodge costs hitDamage and leaves the player in hit state 9.
        assertEquals(100 - GameLogic.hitDamage, p.pivotY);
        assertEquals(9, p.state);
        strikeAt(p, 3, 11);
        strikeAt(p, 0, 11);
        // A jump against a high strike and standing still each cost hitDamage again: three hits in
        // all since 100.
        assertEquals(100 - 3 * GameLogic.hitDamage, p.pivotY);

        // 6 attacks; it connects 3 frames in. A strike past its threshold deflects it,
        // one still recovering is stunned (light hit, +25 energy)
        p.posX = e.posX - 9000;
        GameLogic.playerInRange = true;
        GameLogic.setState(p, 0);
        e.state = 11;
        // One past the threshold, the enemy strike is already committed, so the attack is
        // deflected: the enemy stays in 11 and keeps 100.
        GameLogic.cooldown = (byte)(GameLogic.readyThreshold + 1);
        // Bit 0x80 is read by handleInput as key 6; the first frame starts attack state 6.
        MainCanvas.keyState = 0x80;
        frame();
        assertEquals(6, p.state);
        frame();
        frame();
        assertEquals(11, e.state);
        assertEquals(100, e.pivotY);
        GameLogic.energy = 0;
        GameLogic.setState(p, 0);
        // One below the threshold the enemy is still recovering, so on the third frame the attack
        // stuns it.
        GameLogic.cooldown = (byte)(GameLogic.readyThreshold - 1);
        MainCanvas.keyState = 0x80;
        frame();
        frame();
        assertEquals(11, e.state);
        frame();
        assertEquals(9, e.state);
        assertEquals(GameLogic.interruptStun, GameLogic.stunTimer);
        // The light hit costs 5 - toughness; with toughness 1 the enemy falls from 100 to 96.
        assertEquals(100 - (5 - GameLogic.toughness), e.pivotY);
        assertEquals(25, GameLogic.energy);

        // on a stunned enemy 6 chains another attack, and near the end of the stun the finisher
        while (GameLogic.actionTimer >= 7) frame();
        // Once actionTimer is below 7, another 6 during the stun chains a fresh attack.
        MainCanvas.keyState = 0x80;
        frame();
        assertEquals(6, p.state);
        while (GameLogic.actionTimer >= 7) frame();
        // With stunTimer at 10, close to its end, 6 gives the finisher state 22 instead.
        GameLogic.stunTimer = 10;
        MainCanvas.keyState = 0x80;
        frame();
        assertEquals(22, p.state);
        int hp = e.pivotY;
        while (e.state == 9) frame();
        assertEquals(26, e.state);                               // knocked back
        // The finisher costs a light hit of 5 - toughness.
        assertEquals(hp - (5 - GameLogic.toughness), e.pivotY);

        // 5 with full energy: the special, a heavy hit (knockback 27); after an attack, the combo 29
        GameLogic.playerInRange = true;
        GameLogic.setState(p, 0);
        e.state = 0;
        hp = e.pivotY;
        GameLogic.energy = 256;
        // Bit 0x40 is key 5; with 256 energy the special starts (state 8) and uses all of it.
        MainCanvas.keyState = 0x40;
        frame();
        assertEquals(8, p.state);
        assertEquals(0, GameLogic.energy);
        while (p.state == 8 && GameLogic.actionTimer > 13) frame();
        assertEquals(27, e.state);
        assertEquals(hp - (20 - 5 * GameLogic.toughness) - (5 - GameLogic.toughness), e.pivotY);   // + the knockback's own
        GameLogic.playerInRange = true;
        GameLogic.setState(p, 6);
        // An attack in progress (state 6, actionTimer 5) turns the special into the combo: state
        // 29 after 8, the enemy stunned for 70 frames.
        GameLogic.actionTimer = 5;
        e.state = 0;
        hp = e.pivotY;
        GameLogic.energy = 300;
        MainCanvas.keyState = 0x40;
        frame();
        assertEquals(8, p.state);
        while (p.state == 8) frame();
        assertEquals(29, p.state);
        assertEquals(9, e.state);
        assertEquals(70, GameLogic.stunTimer);
        assertEquals(hp - 2 * (5 - GameLogic.toughness), e.pivotY);   // the light hit, and the stun's own

        // a returning shot hits without knockback; the next melee strike knocks back again
        p.pivotY = 100;
        GameLogic.setState(p, 0);
        GameLogic.playerInRange = true;
        // A type-93 shot in lane2 at the player's x, with subState 1, is the returning shot.
        Entity.spawn(93, p.posX, GameLogic.lane2).subState = 1;
        GameLogic.updateProjectiles();
        assertEquals(9, p.state);
        // The shot hits (state 9) but leaves playerInRange true; the strike that follows clears
        // it.
        assertTrue(GameLogic.playerInRange);
        strikeAt(p, 0, 11);
        assertFalse(GameLogic.playerInRange);
        // Clears the key bits so none carry into later frames.
        MainCanvas.keyState = 0;
    }
}
