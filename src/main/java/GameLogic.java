/*
 * Runs a one-on-one duel between the player and one enemy, plus an optional partner entity and
 * projectiles, with all shared state held in static fields. enterStage must run first: it binds
 * player and enemy and derives the timing table from the enemy type. In the fight mode,
 * updateFrame calls handleInput, updateActor, updateEnemyAi, updateProjectiles and updateCombat in
 * that order, and combat tests exact actionTimer and cooldown values that the earlier steps leave.
 * setState applies the entry effects of player and enemy state changes, and a tutorial phase
 * counter can freeze the fight until advancePhase sees the expected key.
 */
import javax.microedition.lcdui.Graphics;

public final class GameLogic {
    /**
     * Set to true by enterStage; handleInput uses it to decide whether key bit 0x20 or 0x80 starts
     * the attack (state 6) and which one starts the backward dash (state 24).
     */
    public static boolean facingRight = true;
    /**
     * Special meter. Each enemy hit state entered through setState adds 25 (50 for type 17 with
     * dirFlag 1), states 8 and 29 zero it, and 256 or more unlocks state 8. enterStage seeds it
     * from HudOverlay.rightBarLevel and updateFrame writes it back there.
     */
    public static int energy = 0;
    /**
     * Frames left in the player's current state. updateActor decrements it before acting, and
     * updateCombat treats exact values (8, 12, 13, 24, 44, 49) as contact frames. In duel mode 3
     * it doubles as the end delay.
     */
    public static int actionTimer = 0;
    /**
     * 1 or 2; picks where setState places the hit spark when the player enters state 9: 1 puts it
     * 768 below the player's Y, 2 puts it 8448 below.
     */
    public static byte side = 0;
    /**
     * Frames spent rising in state 3; reset to 0 in states 1 and 9, and a value of 5 cuts the rise
     * short.
     */
    public static int jumpFrames = 0;
    /**
     * Player state just before the latest setState on the player. A value of 6 when state 8
     * connects selects the light-hit follow-up into state 29, and a value of 9 selects the
     * airborne recovery animation on entering state 0.
     */
    public static int previousState = 0;
    /**
     * Enemy countdown shared by every enemy state. setState loads it, updateEnemyAi decrements it
     * once per frame, and its cooldown-zero branch makes the next decision. Strike, counter and
     * volley moments are exact matches against readyThreshold, counterHitFrame and
     * volleyFireFrame.
     */
    public static byte cooldown = 0;
    /**
     * strikeDuration and readyThreshold are set per enemy type by enterStage. Strike states load
     * cooldown with strikeDuration, and the strike lands on the frame it counts down to
     * readyThreshold.
     */
    public static byte strikeDuration = 0;
    public static byte readyThreshold = 0;
    /**
     * hitDamage is what the player loses per hit; hitStun is the player's stun length and also
     * scales the enemy cooldown after some hits. Both come from enterStage.
     */
    public static byte hitDamage = 0;
    public static byte hitStun = 0;
    /**
     * Frames the enemy stays in hit state 9 after an interrupt, the special or follow-up 22.
     * updateEnemyAi counts it down, and the frame it reaches 0 ends the stagger. handleInput also
     * reads it to choose between chaining into 22 and restarting the attack.
     */
    public static byte stunTimer = 0;
    /**
     * stunTimer value for an interrupted strike; enterStage sets 21, 24 or 28 by type.
     */
    public static byte interruptStun = 0;
    /**
     * Length of counter state 13 and the cooldown value on which the counter lands, following the
     * same countdown pattern as strikes.
     */
    public static byte counterDuration = 0;
    public static byte counterHitFrame = 0;
    /**
     * Length of volley states and the cooldown value on which each volley fires its projectile.
     */
    public static byte volleyDuration = 0;
    public static byte volleyFireFrame = 0;
    /**
     * Volleys fired by type 72 in its current sequence; reset to 0 whenever that enemy enters
     * state 0.
     */
    public static byte volleyCount = 0;
    /**
     * Subtracted inside applyDamage, so the negative values enterStage assigns (-6 to -1) raise
     * damage.
     */
    public static byte toughness = 0;
    /**
     * True while the enemy runs a multi-strike combo. setState turns it on only when the enemy
     * leaves state 17, and clears it, with hitLimit, hitCount and hitMode, when the enemy leaves
     * any state other than 11, 12 or 17.
     */
    public static boolean comboActive = false;
    public static byte hitLimit = 0;
    /**
     * hitCount counts combo strikes against hitLimit; hitMode 1 or 2 fixes which strike, 11 or 12,
     * comes first, and 0 ends the combo.
     */
    public static byte hitCount = 0;
    public static byte hitMode = 0;
    /**
     * Spacing in frames between new enemy action choices, tested as GameFlow.frameCount %
     * actionInterval.
     */
    public static byte actionInterval = 0;
    /**
     * Last action code chosen by the enemy, -1 before the first choice; the per-type choice rules
     * avoid or follow up on it.
     */
    public static byte lastAction = -1;
    /**
     * True once the player is within 9000 (about 35 px, since positions are in 1/256 pixel) of the
     * enemy. Knockbacks and dashes clear it, which makes an idle enemy advance again.
     */
    public static boolean playerInRange = false;
    /**
     * Set when the player's dash or stagger happens next to a type-18 object; the state-9 exit
     * consumes it to hold the stagger one extra frame.
     */
    public static boolean nearObstacle = false;
    /**
     * Tutorial step: -1 at stage start (1 for type 17), raised by advancePhase, and used to pick
     * prompt text and the hint animation.
     */
    public static int phase = 0;
    /**
     * While true in fight mode, updateFrame stops normal play, shows the prompt and steps only
     * what the current phase needs.
     */
    public static boolean tutorialPaused = false;
    public static boolean approachHintShown = false;
    public static boolean promptLoaded = false;
    /**
     * Countdown from 5 after the enemy falls; updateFrame spawns the burst at 5 and switches to
     * mode 3 after passing 0.
     */
    public static int endTimer = 0;
    /**
     * Player Y at stage entry, used as the floor the partner is pinned or dropped to.
     */
    public static int groundY = 0;
    /**
     * Partner countdown: 25 when strike 11 or 12 starts, the strike lands at 16 and ends at 0;
     * after a knockdown it restarts at 10, and at 0 the partner is removed.
     */
    public static byte chargeTimer = 0;
    /**
     * Set by updateProjectiles just before it puts the player in state 9; setState reads it once
     * and clears it.
     */
    public static boolean hitByReturnShot = false;
    public static Entity player = null;
    public static Entity enemy = null;
    /**
     * Assigned by spawnActor for type 8 and cleared by enterStage; reads in the update methods
     * check it for null.
     */
    public static Entity partner = null;
    /**
     * Camera focus in the same 1/256-pixel units as entity positions, recomputed by enterStage and
     * updateFrame.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Y values of the four projectile lanes, set by enterStage. Lanes 1 and 3 lie above lanes 2
     * and 4 (smaller Y); shots fly in lanes 1 to 3 and return along lane 4.
     */
    public static int lane1 = 0;
    public static int lane2 = 0;
    public static int lane3 = 0;
    public static int lane4 = 0;

    /**
     * Subtracts health (pivotY) from the enemy when toEnemy is true, otherwise from the player. A
     * heavy hit on the enemy does 20 - toughness*5 divided by 1 or 3; a light hit does 5 -
     * toughness. Example: toughness -4 gives a heavy hit of 40, or 13 when divided by 3, and a
     * light hit of 9.
     */
    public static final void applyDamage(boolean toEnemy, boolean heavy)
    {
        if (toEnemy)
        {
            if (heavy)
            {
                // blocking or guarding enemies take a third of the damage
                int divisor = 1;
                // cooldown >= readyThreshold means a strike is still in its windup, since strike
                // states count down from strikeDuration to readyThreshold. The state read here is
                // the old one, because callers apply damage before calling setState.
                if ((enemy.state == 11 || enemy.state == 12) && cooldown >= readyThreshold || enemy.state == 4 || enemy.state == 17)
                    divisor = 3;
                enemy.pivotY -= (20 - toughness * 5) / divisor;
                // Type 28 loses 100 more on a heavy hit, so its starting 100 is emptied in one
                // blow.
                if (enemy.type == 28)
                    enemy.pivotY -= 100;
                return;
            }
            // A light hit ignores the enemy's state: toughness -4 gives 9, toughness -1 gives 6.
            enemy.pivotY -= 5 - toughness;
            return;
        }
        // The player loses hitDamage from enterStage: 7 for types 8, 13, 36 and 17, 5 for 27 and
        // 28, and 13 for 72.
        player.pivotY -= hitDamage;
    }

    /**
     * Resolves contact between the player and the partner, then between the player and the enemy,
     * for this frame. It depends on actionTimer and cooldown values set earlier in the same frame
     * by updateActor and updateEnemyAi.
     */
    public static final void updateCombat()
    {
        // Spark origin 7680 and 2560 (30 and 10 pixels) right of and below the player's position.
        int x = player.posX + 7680;
        int y = player.posY + 2560;
        if (partner != null && partner.alive)
        {
            // The partner's strike hits only on the frame chargeTimer equals 16, nine decrements
            // after the 25 it starts at, and only within 9000 of the player.
            if ((partner.state == 11 || partner.state == 12) && chargeTimer == 16 && GameUtil.abs(player.posX - partner.posX) <= 9000)
            {
                // Airborne states 1 and 3 are hit only by strike 11, state 2 only by strike 12,
                // and every other player state by either.
                switch (player.state)
                {
                case 1: // '\001'
                case 3: // '\003'
                    if (partner.state == 11)
                    {
                        actionTimer = hitStun;
                        applyDamage(false, false);
                        if (partner.state == 11)
                            side = 1;
                        else
                        if (partner.state == 12)
                            side = 2;
                        setState(player, 9);
                    }
                    break;

                case 2: // '\002'
                    if (partner.state == 12)
                    {
                        actionTimer = hitStun;
                        applyDamage(false, false);
                        if (partner.state == 11)
                            side = 1;
                        else
                        if (partner.state == 12)
                            side = 2;
                        setState(player, 9);
                    }
                    break;

                default:
                    actionTimer = hitStun;
                    applyDamage(false, false);
                    if (partner.state == 11)
                        side = 1;
                    else
                    if (partner.state == 12)
                        side = 2;
                    setState(player, 9);
                    break;
                }
            }
            // The player's attack and special are resolved against a striking partner here without
            // the chargeTimer == 16 condition.
            if ((partner.state == 11 || partner.state == 12) && GameUtil.abs(player.posX - partner.posX) <= 9000)
            {
                switch (player.state)
                {
                case 6: // '\006'
                    // Only actionTimer 8 of attack state 6 is the connecting frame. A partner
                    // still in windup (chargeTimer below 16) is knocked into state 10; otherwise
                    // the hit is only deflected.
                    if (actionTimer == 8)
                        if (chargeTimer < 16)
                        {
                            Entity.setAnimation(partner, 7);
                            partner.state = 10;
                            chargeTimer = 10;
                            ParticleSystem.spawnFull(15, 6, x, y, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                            energy += 25;
                        } else
                        {
                            ParticleSystem.spawnFull(18, 6, x, y, 0, 0, 0, 0, GameUtil.randomInt(360));
                        }
                    break;

                // The special's contact frame is actionTimer 13, nine decrements after state 8
                // starts at 22; it knocks the partner down whatever its windup and adds 25 energy.
                case 8: // '\b'
                    if (actionTimer == 13)
                    {
                        Entity.setAnimation(partner, 7);
                        partner.state = 10;
                        chargeTimer = 10;
                        energy += 25;
                        ParticleSystem.spawnFull(30, 6, x + 1024, y + 512, 0, 0, 0, 0, 0);
                    }
                    break;
                }
            }
            // An idle partner only flinches (animation 2) and throws a spark; it takes no damage
            // and gives no energy.
            if (partner.state == 0)
            {
                switch (player.state)
                {
                case 6: // '\006'
                    if (actionTimer == 8)
                    {
                        Entity.setAnimation(partner, 2);
                        ParticleSystem.spawnFull(18, 6, x, y, 0, 0, 0, 0, GameUtil.randomInt(360));
                    }
                    break;

                case 8: // '\b'
                    if (actionTimer == 13)
                    {
                        Entity.setAnimation(partner, 2);
                        ParticleSystem.spawnFull(18, 6, x, y, 0, 0, 0, 0, GameUtil.randomInt(360));
                    }
                    break;
                }
            }
            // chargeTimer is set to 10 on the knock and counted down in updateEnemyAi, so the
            // burst fires on the knock frame itself and the partner is removed at 0, with the
            // enemy sent back to idle.
            if (partner.state == 10)
            {
                if (chargeTimer == 0)
                {
                    partner.alive = false;
                    setState(enemy, 0);
                }
                if (chargeTimer == 10 && (partner.type == 8 || partner.type == 13 || partner.type == 36))
                {
                    ParticleSystem.spawnFull(34, 16, partner.posX + (partner.getRight() / 2 << 8), partner.posY + (partner.getBottom() << 8), 0, 0, 0, 0, GameUtil.randomInt(360));
                }
            }
        }
        // && binds tighter than ||, so this reads as (in range and ObjectFactory.player within
        // 9000 of the enemy) or enemy state 30.
        if (playerInRange && ObjectFactory.player.posX >= enemy.posX - 9000 || enemy.state == 30)
        {
            switch (player.state)
            {
            case 6: // '\006'
                // State 6 connects only on actionTimer 8: setState loads 11 and updateActor
                // decrements before this runs, so contact comes on the third frame of the attack.
                if (actionTimer == 8)
                    switch (enemy.state)
                    {
                    default:
                        break;

                    // An idle enemy, or one in state 31 or 32, is put in hit state 9, which
                    // setState enters with a light hit and +25 energy.
                    case 0: // '\0'
                    case 31: // '\037'
                    case 32: // ' '
                        // Type 72 is hit only within 3840 (15 px) of the player's height; every
                        // other type is always hit.
                        if (enemy.type == 72 && GameUtil.abs(enemy.posY - player.posY) < 3840 || enemy.type != 72)
                        {
                            setState(enemy, 9);
                            // A byte cast is used because hitStun*3 is an int. The value
                            // stays well inside the byte range for the durations enterStage sets.
                            cooldown = (byte)(hitStun * 3);
                            ParticleSystem.spawnFull(15, 6, x, y, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                        }
                        break;

                    case 17: // '\021'
                        if (enemy.type == 72 && GameUtil.abs(enemy.posY - player.posY) < 3840 || enemy.type != 72)
                            ParticleSystem.spawnFull(18, 6, x, y, 0, 0, 0, 0, GameUtil.randomInt(360));
                        break;

                    // Because cooldown counts down from strikeDuration, a value below
                    // readyThreshold means the strike has passed: the player interrupts the
                    // recovery and stuns for interruptStun frames. In the windup the hit is
                    // deflected. Example for type 8: strikeDuration 25, readyThreshold 16, so
                    // cooldown 25 to 16 deflects and 15 down to 1 interrupts.
                    case 11: // '\013'
                    case 12: // '\f'
                        if (cooldown < readyThreshold)
                        {
                            setState(enemy, 9);
                            stunTimer = interruptStun;
                            cooldown = stunTimer;
                            ParticleSystem.spawnFull(15, 6, x, y, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                        } else
                        {
                            ParticleSystem.spawnFull(18, 6, x, y, 0, 0, 0, 0, GameUtil.randomInt(360));
                        }
                        break;

                    case 4: // '\004'
                        ParticleSystem.spawnFull(18, 6, x, y, 0, 0, 0, 0, GameUtil.randomInt(360));
                        break;

                    // A hit during the stagger re-enters state 9, which deals another light hit
                    // and adds 25 energy.
                    case 9: // '\t'
                        setState(enemy, 9);
                        ParticleSystem.spawnFull(15, 6, x, y, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                        break;

                    // State 30 reacts only within 17500 (about 68 px); state 27 is the knockback
                    // that setState enters with damage and a small hop.
                    case 30: // '\036'
                        if (ObjectFactory.player.posX > enemy.posX - 17500)
                        {
                            setState(enemy, 27);
                            cooldown = (byte)(hitStun * 2);
                            ParticleSystem.spawnFull(15, 6, x, y, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                            cooldown = 9;
                        }
                        break;
                    }
                break;

            case 8: // '\b'
                if (actionTimer == 13)
                    switch (enemy.state)
                    {
                    default:
                        break;

                    case 0: // '\0'
                    case 4: // '\004'
                    case 9: // '\t'
                    case 17: // '\021'
                    case 31: // '\037'
                    case 32: // ' '
                        // previousState is 6 when handleInput chained state 8 out of an attack.
                        // That path deals a light hit, holds the enemy in state 9 for 70 frames
                        // and starts the player's state-29 sequence. Otherwise a heavy hit sends
                        // the enemy into knockback 27. Example for an idle type 8 with toughness
                        // -4: heavy 40 plus the light 9 that setState adds, 49 of 100.
                        if (previousState == 6)
                        {
                            applyDamage(true, false);
                            setState(enemy, 9);
                            cooldown = 70;
                            stunTimer = 70;
                            setState(player, 29);
                        } else
                        {
                            applyDamage(true, true);
                            setState(enemy, 27);
                            // cooldown 9 drives the knockback slide in updateEnemyAi: 2048 a frame
                            // for three frames, 768 for three, then 256 for three, 9216 (36 px) in
                            // all.
                            cooldown = 9;
                            ParticleSystem.spawnFull(30, 6, x + 1024, y + 512, 0, 0, 0, 0, 0);
                        }
                        break;

                    case 11: // '\013'
                    case 12: // '\f'
                        if (previousState == 6)
                        {
                            applyDamage(true, false);
                            setState(enemy, 9);
                            cooldown = 70;
                            stunTimer = 70;
                            setState(player, 29);
                        } else
                        {
                            applyDamage(true, true);
                            setState(enemy, 27);
                            cooldown = 9;
                            ParticleSystem.spawnFull(30, 6, x + 1024, y + 512, 0, 0, 0, 0, 0);
                        }
                        break;

                    case 30: // '\036'
                        if (ObjectFactory.player.posX > enemy.posX - 17500)
                            if (previousState == 6)
                            {
                                applyDamage(true, false);
                                setState(enemy, 9);
                                cooldown = 70;
                                stunTimer = 70;
                                setState(player, 29);
                            } else
                            {
                                applyDamage(true, true);
                                setState(enemy, 27);
                                cooldown = 9;
                                ParticleSystem.spawnFull(30, 6, x + 1024, y + 512, 0, 0, 0, 0, 0);
                            }
                        break;
                    }
                break;

            // State 22 connects on actionTimer 12, five decrements after setState loads 17, and
            // knocks the enemy into 26, which setState enters with damage but no hop.
            case 22: // '\026'
                if (actionTimer == 12)
                {
                    setState(enemy, 26);
                    ParticleSystem.spawnFull(30, 6, x + 1024, y + 512, 0, 0, 0, 0, 0);
                    cooldown = 9;
                }
                break;

            // Player state 29 is a scripted sequence with hits at actionTimer 44 and 24. It spends
            // all energy and sets cooldown to 3 on every frame it runs.
            case 29: // '\035'
                if (actionTimer == 49)
                    ParticleSystem.spawnFull(15, 6, x, y, 0, 0, 0, 0, GameUtil.randomInt(360));
                if (actionTimer == 44)
                {
                    applyDamage(true, false);
                    setState(enemy, 9);
                    cooldown = 70;
                    ParticleSystem.spawnFull(15, 6, x, y, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                }
                if (actionTimer == 24)
                {
                    applyDamage(true, false);
                    applyDamage(true, false);
                    setState(enemy, 9);
                    ParticleSystem.spawnFull(30, 6, x + 1024, y + 512, 0, 0, 0, 0, 0);
                }
                energy = 0;
                cooldown = 3;
                break;
            }
            switch (enemy.state)
            {
            default:
                break;

            case 11: // '\013'
            case 12: // '\f'
            case 13: // '\r'
                // The enemy's strike lands only on the exact frame cooldown equals its threshold:
                // readyThreshold for 11 and 12, counterHitFrame for 13.
                if ((enemy.state == 11 || enemy.state == 12) && cooldown == readyThreshold || enemy.state == 13 && cooldown == counterHitFrame)
                    switch (player.state)
                    {
                    // The backward dash (state 24) dodges every strike; enemies other than type 17
                    // then drop to cooldown 2, cutting the rest of their recovery.
                    case 24: // '\030'
                        if (enemy.type != 17)
                            cooldown = 2;
                        break;

                    case 1: // '\001'
                    case 3: // '\003'
                        // Airborne states are hit by strike 11 and counter 13 but pass over strike
                        // 12; for a counter, side keeps its previous value.
                        if (enemy.state == 11 || enemy.state == 13)
                        {
                            actionTimer = hitStun;
                            applyDamage(false, false);
                            if (enemy.state == 11)
                                side = 1;
                            else
                            if (enemy.state == 12)
                                side = 2;
                            setState(player, 9);
                            if (enemy.type != 17)
                                cooldown = 2;
                        }
                        break;

                    case 2: // '\002'
                        // State 2 is hit only by strike 12.
                        if (enemy.state == 12)
                        {
                            actionTimer = hitStun;
                            applyDamage(false, false);
                            if (enemy.state == 11)
                                side = 1;
                            else
                            if (enemy.state == 12)
                                side = 2;
                            setState(player, 9);
                            if (enemy.type != 17)
                                cooldown = 2;
                        }
                        break;

                    // Any other player state takes the hit, and the enemy's recovery is cut to 3
                    // rather than 2.
                    default:
                        actionTimer = hitStun;
                        applyDamage(false, false);
                        if (enemy.state == 11)
                            side = 1;
                        else
                        if (enemy.state == 12)
                            side = 2;
                        setState(player, 9);
                        if (enemy.type != 17)
                            cooldown = 3;
                        break;
                    }
                break;
            }
        }
    }

    /**
     * Runs the player's per-frame state machine. While actionTimer is above zero it only counts
     * down; at zero the current state ends and passes to its follow-up. The second switch then
     * runs every frame.
     */
    public static final void updateActor()
    {
        // Bit 0 of hitPoints is read as the on-ground flag throughout this class.
        boolean grounded = (player.hitPoints & 1) != 0;
        if (actionTimer > 0)
            actionTimer--;
        else
        switch (player.state)
        {
        case 2: // '\002'
            setState(player, 0);
            break;

        case 6: // '\006'
            // In the type-17 tutorial step (dirFlag 1, phase 2) state 6 is not ended here; with
            // actionTimer at 0 the test repeats every frame until the meter is full and the
            // tutorial takes over with state 8.
            if (enemy.dirFlag == 1 && enemy.type == 17 && phase == 2)
            {
                if (phase == 2 && energy >= 256 && !comboActive && playerInRange && player.state != 9 && player.state != 10)
                {
                    cooldown = (byte)(readyThreshold - 1);
                    tutorialPaused = true;
                    MainCanvas.keyState = 0;
                }
            } else
            if (enemy.type == 72)
            {
                // In a type-72 fight the player walks forward (state 25) only when the
                // knocked-down partner lies within 16384 (64 px) horizontally and 8192 (32 px)
                // vertically while the enemy is more than 16384 away.
                if (partner == null || partner.state != 10 || GameUtil.abs(partner.posX - player.posX) >= 16384 || GameUtil.abs(partner.posY - player.posY) >= 8192 || GameUtil.abs(enemy.posX - player.posX) <= 16384)
                    setState(player, 0);
                else
                    setState(player, 25);
            } else
            {
                setState(player, 0);
            }
            break;

        // After the special or the scripted sequence the player idles if still in range and
        // otherwise walks forward.
        case 8: // '\b'
        case 29: // '\035'
            if (playerInRange)
                setState(player, 0);
            else
                setState(player, 25);
            break;

        case 9: // '\t'
            // An obstacle contact holds the hit state one more frame: the flag is consumed here
            // and, with actionTimer still 0, state 0 follows on the next frame.
            if (nearObstacle)
                nearObstacle = false;
            else
                setState(player, 0);
            break;

        case 22: // '\026'
            if (playerInRange)
                setState(player, 0);
            else
                setState(player, 25);
            break;

        case 24: // '\030'
            // Dash friction: velX loses the fraction accumY of itself each frame. It snaps to zero
            // below 128 (half a pixel per frame) so it cannot creep forever.
            player.velX += GameUtil.mulFixed(-player.velX, player.accumY);
            if (GameUtil.abs(player.velX) < 128)
            {
                player.velX = 0;
                setState(player, 0);
                Entity other = Entity.activeHead;
                do
                {
                    if (other == null)
                        break;
                    // Type 18 objects within 5120 (20 px) of the player's centre block movement.
                    // nearObstacle records the contact for the state-9 exit logic.
                    if (other.type == 18 && GameUtil.abs(player.posX + 4096 - (other.posX + 4096)) < 5120)
                        nearObstacle = true;
                    other = other.next;
                } while (true);
            }
            break;
        }
        // Runs every frame, including the frame on which the first switch has just changed state.
        switch (player.state)
        {
        case 1: // '\001'
            // Landing returns to idle with a dust puff 9216 (36 px) below the player's Y.
            if (grounded)
            {
                setState(player, 0);
                Entity.setAnimation(player, 21);
                ParticleSystem.spawn(36, 5, player.posX + 1536, player.posY + 9216, 0, 0, 0, 0);
            }
            jumpFrames = 0;
            break;

        // Walks right 1280 (5 px) a frame until inside the 9000 range, then resets the shared
        // timers so the exchange restarts. Example: from 17500 away, 8500 must be covered and 8500
        // / 1280 rounds up to 7 frames.
        case 25: // '\031'
            if (ObjectFactory.player.posX > enemy.posX - 9000)
            {
                playerInRange = true;
                setState(player, 0);
                actionTimer = 0;
                cooldown = 0;
                nearObstacle = false;
            } else
            {
                player.posX += 1280;
            }
            break;

        case 3: // '\003'
            // The rise ends through nextState when upward speed is gone or when jumpFrames shows
            // 5; it increments after the test, so that happens on the sixth frame of the rise.
            if (player.velY >= 0 || jumpFrames == 5)
                player.nextState = 1;
            jumpFrames++;
            break;

        case 9: // '\t'
            // Upward motion during a hit is replaced by a fall at 0x800 (8 px a frame).
            if (!grounded && player.velY < 0)
                player.velY = 0x800;
            jumpFrames = 0;
            Entity other = Entity.activeHead;
            do
            {
                if (other == null)
                    break;
                // Horizontal motion stops while the staggered player is next to a type-18 object.
                if (other.type == 18 && GameUtil.abs(player.posX + 4096 - (other.posX + 4096)) < 5120)
                {
                    nearObstacle = true;
                    player.velX = 0;
                    nearObstacle = false;
                }
                other = other.next;
            } while (true);
            break;

        case 24: // '\030'
            // Dust only while faster than 768 (3 px a frame): two particles a frame near the feet,
            // drifting at one eighth of the dash speed.
            if (GameUtil.abs(player.velX) > 768)
            {
                for (int n = 0; n < 2; n++)
                    ParticleSystem.spawnFull(0, GameUtil.randomRange(4, 8), player.posX + (GameUtil.randomRange(0, 16) << 8), player.posY + (GameUtil.randomRange(30, 34) << 8), player.velX / 8, 0, 0, 0, 0);

            }
            break;
        }
    }

    /**
     * Advances the enemy, and for type 72 its partner, by one frame. It runs the stun countdown,
     * per-type reactions to the current state (landings, sparks, partner moves), the approach or
     * retreat step, and then either counts cooldown down with timed events or, with cooldown at
     * zero, moves on to the next state, choosing a new action from idle. It runs after
     * updateActor, so actionTimer tests here see this frame's value.
     */
    public static final void updateEnemyAi()
    {
        boolean stunEnded = false;
        // stunEnded is true only on the frame stunTimer steps from 1 to 0.
        if (stunTimer > 0)
        {
            stunTimer--;
            if (stunTimer == 0)
                stunEnded = true;
        }
        // Cuts a combo strike's recovery short: once cooldown is below readyThreshold - 2 it is
        // zeroed, so the cooldown-zero branch chains the next strike in this same frame. Example
        // for type 8: readyThreshold 16, so recovery ends when cooldown is 13.
        if (comboActive && cooldown < readyThreshold - 2 && hitCount < hitLimit)
            cooldown = 0;
        boolean grounded = (enemy.hitPoints & 1) != 0;
        GameUtil.randomInt(10);
        GameUtil.randomInt(10);
        // Upward launch speed for the charge sparks below: negative, with a random multiplier and
        // an extra -2048.
        int sparkVelY = -GameUtil.sin(98) * (2 + GameUtil.randomInt(10)) - 2048;
        switch (enemy.type)
        {
        default:
            break;

        // Type 17 reacts only from idle: with cooldown 0 and on the ground, a player attack puts
        // it into guard 4.
        case 17: // '\021'
            switch (enemy.state)
            {
            default:
                break;

            case 0: // '\0'
                if (cooldown == 0 && player.state == 6 && grounded)
                    setState(enemy, 4);
                break;
            }
            break;

        case 8: // '\b'
        case 13: // '\r'
        case 36: // '$'
            switch (enemy.state)
            {
            default:
                break;

            case 0: // '\0'
                if (cooldown == 0 && player.state == 6 && grounded)
                    setState(enemy, 4);
                break;

            // Charge sparks appear while cooldown is still above readyThreshold; in state 19 they
            // rise from 6400 below the enemy's Y, in 18 and 20 from its Y.
            case 19: // '\023'
                if (cooldown > readyThreshold)
                    ParticleSystem.spawn(9, 4, enemy.posX + 7680, enemy.posY + 6400, 0, sparkVelY, 0, 1024);
                break;

            case 18: // '\022'
            case 20: // '\024'
                if (cooldown > readyThreshold)
                    ParticleSystem.spawn(9, 4, enemy.posX + 7680, enemy.posY, 0, sparkVelY, 0, 1024);
                break;

            // A forward jump (15) ends on landing in volley state 18.
            case 15: // '\017'
                if (grounded)
                {
                    enemy.velX = 0;
                    enemy.velY = 0;
                    ParticleSystem.spawn(36, 5, enemy.posX + 1536, enemy.posY + 9216, 0, 0, 0, 0);
                    setState(enemy, 18);
                }
                break;

            // The backward jump lands only while cooldown is above 4, that is within 95 frames of
            // the 100 that setState loads; cooldown 5 then gives a short pause before the next
            // choice.
            case 16: // '\020'
                if (grounded && cooldown > 4)
                {
                    enemy.velX = 0;
                    enemy.velY = 0;
                    ParticleSystem.spawn(36, 5, enemy.posX + 1536, enemy.posY + 9216, 0, 0, 0, 0);
                    setState(enemy, 0);
                    cooldown = 5;
                }
                break;
            }
            break;

        case 27: // '\033'
        case 28: // '\034'
            switch (enemy.state)
            {
            default:
                break;

            case 0: // '\0'
                if (cooldown == 0 && player.state == 6 && grounded)
                    setState(enemy, 4);
                // At tutorial stage -1, type 28 pauses the game as soon as the player is on the
                // ground.
                if (enemy.type == 28 && phase == -1 && (player.hitPoints & 1) != 0)
                {
                    setState(player, 0);
                    tutorialPaused = true;
                    MainCanvas.keyState = 0;
                }
                break;

            // Sliding entry: the enemy moves left 1024 (4 px) a frame until the player is within
            // range, then goes idle and knocks the player into state 9 with a light hit.
            case 30: // '\036'
                if (ObjectFactory.player.posX > enemy.posX - 9000)
                {
                    playerInRange = true;
                    setState(enemy, 0);
                    cooldown = 0;
                    applyDamage(false, false);
                    setState(player, 9);
                } else
                {
                    playerInRange = false;
                    enemy.posX -= 1024;
                }
                break;

            case 19: // '\023'
                if (cooldown > readyThreshold)
                    ParticleSystem.spawn(9, 4, enemy.posX + 7680, enemy.posY + 6400, 0, sparkVelY, 0, 1024);
                break;

            case 18: // '\022'
            case 20: // '\024'
                if (cooldown > readyThreshold)
                    ParticleSystem.spawn(9, 4, enemy.posX + 7680, enemy.posY, 0, sparkVelY, 0, 1024);
                break;

            // Types 27 and 28 land from the forward jump into volley 19, not 18.
            case 15: // '\017'
                if (grounded)
                {
                    enemy.velX = 0;
                    enemy.velY = 0;
                    ParticleSystem.spawn(36, 5, enemy.posX + 1536, enemy.posY + 9216, 0, 0, 0, 0);
                    setState(enemy, 19);
                }
                break;

            case 16: // '\020'
                if (grounded && cooldown > 4)
                {
                    enemy.velX = 0;
                    enemy.velY = 0;
                    ParticleSystem.spawn(36, 5, enemy.posX + 1536, enemy.posY + 9216, 0, 0, 0, 0);
                    setState(enemy, 0);
                    cooldown = 5;
                }
                break;
            }
            break;

        case 72: // 'H'
            switch (enemy.state)
            {
            default:
                break;

            case 0: // '\0'
                if (cooldown == 0 && player.state == 6 && grounded)
                    setState(enemy, 4);
                break;

            case 30: // '\036'
                // Same sliding entry as types 27 and 28, plus dust trailing at one eighth of velX.
                if (ObjectFactory.player.posX > enemy.posX - 9000)
                {
                    playerInRange = true;
                    setState(enemy, 0);
                    cooldown = 0;
                    applyDamage(false, false);
                    setState(player, 9);
                } else
                {
                    playerInRange = false;
                    enemy.posX -= 1024;
                    ParticleSystem.spawnFull(0, GameUtil.randomRange(4, 8), enemy.posX + (GameUtil.randomRange(0, 16) << 8), enemy.posY + (GameUtil.randomRange(30, 34) << 8), enemy.velX / 8, 0, 0, 0, 0);
                }
                break;

            case 16: // '\020'
                if (grounded)
                {
                    enemy.velX = 0;
                    enemy.velY = 0;
                    ParticleSystem.spawn(36, 5, enemy.posX + 1536, enemy.posY + 9216, 0, 0, 0, 0);
                    setState(enemy, 0);
                    cooldown = 5;
                }
                break;

            case 15: // '\017'
                if (grounded)
                {
                    enemy.velX = 0;
                    enemy.velY = 0;
                    ParticleSystem.spawn(36, 5, enemy.posX + 1536, enemy.posY + 9216, 0, 0, 0, 0);
                    setState(enemy, 0);
                }
                break;

            case 33: // '!'
            case 34: // '"'
                // Hops 33 and 34 set flags to 1 once within 3840 (15 px) of the player's height,
                // which replaces every other flag bit, including the 0x200 that setState gave
                // them. Horizontal motion stops once in range, and landing with flags 1 leads to
                // 25 or 30 with cooldown 5.
                if (GameUtil.abs(enemy.posY - player.posY) < 3840)
                    enemy.flags = 1;
                if (player.posX > enemy.posX - 9000)
                    enemy.velX = 0;
                if (grounded && enemy.flags == 1)
                {
                    enemy.velX = 0;
                    enemy.velY = 0;
                    ParticleSystem.spawn(36, 5, enemy.posX + 1536, enemy.posY + 9216, 0, 0, 0, 0);
                    if (enemy.state == 33)
                        setState(enemy, 25);
                    else
                    if (enemy.state == 34)
                        setState(enemy, 30);
                    cooldown = 5;
                }
                break;
            }
            // Partner logic runs only in type-72 fights and only while a partner with positive
            // pivotY exists; spawnActor gives it 1.
            if (partner != null && partner.pivotY > 0)
            {
                if (chargeTimer > 0)
                    chargeTimer--;
                switch (partner.state)
                {
                default:
                    break;

                case 11: // '\013'
                case 12: // '\f'
                    // A partner strike ends when chargeTimer runs out.
                    if (chargeTimer == 0)
                    {
                        Entity.setAnimation(partner, 0);
                        chargeTimer = 0;
                        partner.state = 0;
                    }
                    break;

                case 0: // '\0'
                    // An idle partner more than 9000 away starts walking, and every 15th frame it
                    // starts strike 11 or 12 at random with chargeTimer 25; a strike chosen in the
                    // same frame replaces the walk.
                    if (GameUtil.abs(player.posX - partner.posX) > 9000)
                    {
                        partner.state = 15;
                        Entity.setAnimation(partner, 1);
                    }
                    if (GameFlow.frameCount % 15 == 0)
                        if (GameUtil.randomInt(2) == 0)
                        {
                            Entity.setAnimation(partner, 8);
                            chargeTimer = 25;
                            partner.state = 11;
                        } else
                        {
                            Entity.setAnimation(partner, 9);
                            chargeTimer = 25;
                            partner.state = 12;
                        }
                    break;

                case 16: // '\020'
                    // The falling partner (set by enemy state 35) drops 2048 (8 px) a frame,
                    // clamped to groundY; on arrival it goes idle with dust.
                    if (partner.posY >= groundY)
                    {
                        partner.posY = groundY;
                        partner.flags = 1;
                        partner.velX = 0;
                        partner.velY = 0;
                        partner.state = 0;
                        ParticleSystem.spawn(36, 5, partner.posX + 1536, partner.posY + 9216, 0, 0, 0, 0);
                        Entity.setAnimation(partner, 0);
                    } else
                    {
                        partner.posY += 2048;
                        if (partner.posY >= groundY)
                            partner.posY = groundY;
                    }
                    break;

                case 15: // '\017'
                    // A walking partner moves left 1024 a frame and, once within 9000 of the
                    // player, is snapped to exactly 9000 to the player's right.
                    if (GameUtil.abs(player.posX - partner.posX) > 9000)
                    {
                        partner.posX -= 1024;
                        if (GameUtil.abs(player.posX - partner.posX) <= 9000)
                        {
                            partner.posX = player.posX + 9000;
                            partner.state = 0;
                            Entity.setAnimation(partner, 0);
                        }
                    }
                    break;
                }
                // Every partner state except the fall keeps the partner on groundY.
                if (partner.state != 16)
                    partner.posY = groundY;
            }
            break;
        }
        // Approach check: runs while the enemy advances (25), or while it is idle or guarding more
        // than 9000 from the player and the player is not in a move (25, 22, 8, 29) that deals
        // with the gap itself.
        if (enemy.state == 25 || ObjectFactory.player.posX < enemy.posX - 9000 && (enemy.state == 0 || enemy.state == 4) && player.state != 25 && player.state != 22 && player.state != 8 && player.state != 29)
        {
            if (ObjectFactory.player.posX > enemy.posX - 9000)
            {
                // Reaching range counts only on the ground; type 72 then plays landing state 32.
                if (grounded)
                {
                    playerInRange = true;
                    if (enemy.type == 72)
                    {
                        setState(enemy, 32);
                    } else
                    {
                        setState(enemy, 0);
                        cooldown = 0;
                    }
                }
            } else
            {
                playerInRange = false;
                // Only type 72 takes this branch, and only when at least 2560 (10 px) off the
                // player's height: beyond 17920 (70 px) horizontally it jumps back (16), otherwise
                // it idles.
                if (enemy.type == 72 && (enemy.type != 72 || GameUtil.abs(enemy.posY - player.posY) >= 2560))
                {
                    if (GameUtil.abs(enemy.posX - player.posX) > 17920)
                    {
                        setState(enemy, 16);
                        cooldown = 0;
                    } else
                    {
                        setState(enemy, 0);
                        cooldown = 0;
                    }
                } else
                {
                    // Other types close in by 768 (3 px) a frame; a type 72 level with the player
                    // stays where it is.
                    if (enemy.type != 72)
                        enemy.posX -= 768;
                    // A one-off tutorial trigger for type 28 in phases 6 and 7. approachHintShown
                    // keeps it from firing again.
                    if (grounded && enemy.type == 28 && !approachHintShown && (phase == 6 || phase == 7))
                    {
                        approachHintShown = true;
                        phase = 6;
                        tutorialPaused = true;
                        MainCanvas.keyState = 0;
                    }
                }
            }
        }
        if (cooldown > 0)
        {
            // Decrementing first means every exact-frame test below sees the new value.
            cooldown--;
            switch (enemy.type)
            {
            default:
                break;

            case 17: // '\021'
                switch (enemy.state)
                {
                default:
                    break;

                case 4: // '\004'
                    // A guarding type 17 counters (13) half the time on actionTimer 7, the frame
                    // after the attack's contact frame at 8, if the player is in range.
                    if (player.state == 6 && actionTimer == 7 && ObjectFactory.player.posX > enemy.posX - 9000 && GameUtil.randomInt(2) == 0)
                        setState(enemy, 13);
                    break;

                case 9: // '\t'
                    // Stun end sends the enemy to guard 4 with cooldown 11; cooldown is set first
                    // because setState loads it only when playerInRange is true.
                    if (stunEnded)
                    {
                        cooldown = 11;
                        setState(enemy, 4);
                    }
                    break;

                case 11: // '\013'
                case 12: // '\f'
                    // Type 17 tutorial (dirFlag 1, phase 1): once the strike has passed and the
                    // meter is full outside a combo, cooldown is held at readyThreshold - 1, the
                    // value updateFrame waits for before handing frames to advancePhase.
                    if (enemy.dirFlag == 1 && phase == 1 && energy >= 256 && !comboActive && cooldown < readyThreshold && playerInRange && player.state != 9 && player.state != 10)
                    {
                        cooldown = (byte)(readyThreshold - 1);
                        tutorialPaused = true;
                        MainCanvas.keyState = 0;
                    }
                    break;
                }
                break;

            case 8: // '\b'
            case 13: // '\r'
            case 36: // '$'
                switch (enemy.state)
                {
                default:
                    break;

                case 9: // '\t'
                    if (stunEnded)
                    {
                        cooldown = 11;
                        setState(enemy, 4);
                    }
                    break;

                case 4: // '\004'
                    // Counter chances on the frame after the player's contact frame: type 8 one in
                    // two, type 13 always, type 36 one in three; a miss sets cooldown 3 so the
                    // guard ends soon.
                    if (player.state == 6 && actionTimer == 7 && ObjectFactory.player.posX > enemy.posX - 9000)
                        switch (enemy.type)
                        {
                        default:
                            break;

                        case 8: // '\b'
                            if (GameUtil.randomInt(2) == 0)
                                setState(enemy, 13);
                            else
                                cooldown = 3;
                            break;

                        case 13: // '\r'
                            setState(enemy, 13);
                            break;

                        case 36: // '$'
                            if (GameUtil.randomInt(3) == 0)
                                setState(enemy, 13);
                            else
                                cooldown = 3;
                            break;
                        }
                    break;

                case 18: // '\022'
                    // Projectiles are fired on the single frame cooldown passes volleyFireFrame, one
                    // lane per attack state.
                    if (cooldown == volleyFireFrame)
                        spawnActor(93, enemy.posX - 2560, lane1);
                    break;

                case 19: // '\023'
                    if (cooldown == volleyFireFrame)
                        spawnActor(93, enemy.posX - 2560, lane2);
                    break;

                case 20: // '\024'
                    if (cooldown == volleyFireFrame)
                        spawnActor(93, enemy.posX - 2560, lane3);
                    break;
                }
                break;

            case 27: // '\033'
            case 28: // '\034'
                switch (enemy.state)
                {
                default:
                    break;

                case 9: // '\t'
                    if (stunEnded)
                    {
                        cooldown = 11;
                        setState(enemy, 4);
                    }
                    // Type 28 tutorial: a stagger in phase 4 pauses at once; in phase 5 it steps
                    // back to phase 4 and pauses once the player is idle and in range.
                    if (enemy.type == 28)
                    {
                        if (phase == 4)
                        {
                            tutorialPaused = true;
                            MainCanvas.keyState = 0;
                        }
                        if (phase == 5 && player.state == 0 && playerInRange)
                        {
                            phase = 4;
                            tutorialPaused = true;
                            MainCanvas.keyState = 0;
                        }
                    }
                    break;

                case 11: // '\013'
                case 12: // '\f'
                    // Type 28 pauses after its strike passes in phase 1, in phase 3 with the
                    // player grounded, or in phase 7 with a full meter outside a combo; cooldown
                    // is parked at readyThreshold - 1, matching updateFrame's test for phases 1, 3
                    // and 7.
                    if (enemy.type == 28 && (phase == 1 || phase == 3 && (player.hitPoints & 1) != 0 || phase == 7 && energy >= 256 && !comboActive) && cooldown < readyThreshold && playerInRange && player.state != 9 && player.state != 10)
                    {
                        cooldown = (byte)(readyThreshold - 1);
                        tutorialPaused = true;
                        MainCanvas.keyState = 0;
                    }
                    break;

                case 4: // '\004'
                    // Types 27 and 28 counter half the time when the player is in range; out of
                    // range they advance (25) instead.
                    if (player.state == 6 && actionTimer == 7)
                        if (ObjectFactory.player.posX > enemy.posX - 9000)
                        {
                            if (GameUtil.randomInt(2) == 0)
                                setState(enemy, 13);
                        } else
                        {
                            setState(enemy, 25);
                        }
                    break;

                case 18: // '\022'
                    // Projectile 94 fires from 3840 left of the enemy in lane 1 and from 2560 left
                    // in lane 2.
                    if (cooldown == volleyFireFrame)
                        spawnActor(94, enemy.posX - 3840, lane1);
                    break;

                case 19: // '\023'
                    if (cooldown == volleyFireFrame)
                        spawnActor(94, enemy.posX - 2560, lane2);
                    break;
                }
                break;

            case 72: // 'H'
                switch (enemy.state)
                {
                default:
                    break;

                case 9: // '\t'
                    if (stunEnded)
                    {
                        cooldown = 11;
                        setState(enemy, 15);
                    }
                    break;

                case 19: // '\023'
                    // Type 72 fires projectile 102 from 10 pixels right of Viewport.viewX plus
                    // MainCanvas.centerX in lane 2, and places entity 123 10 pixels left of that
                    // point, 2560 above the lane.
                    if (cooldown == volleyFireFrame)
                    {
                        spawnActor(102, Viewport.viewX + (MainCanvas.centerX + 10 << 8), lane2);
                        ObjectFactory.spawnEntity(123, 1, Viewport.viewX + (MainCanvas.centerX - 10 << 8), lane2 - 2560);
                    }
                    break;

                case 18: // '\022'
                    if (cooldown == volleyFireFrame)
                    {
                        spawnActor(102, Viewport.viewX + (MainCanvas.centerX + 10 << 8), lane1);
                        ObjectFactory.spawnEntity(123, 1, Viewport.viewX + (MainCanvas.centerX - 10 << 8), lane1 - 2560);
                    }
                    break;
                }
                break;
            }
            // Knockback slide, skipped within 4096 (16 px) of a type-18 object: 2048 a frame while
            // cooldown is 6 or more, 768 for 3 to 5, and 256 below 3. From the 9 that updateCombat
            // sets, that is three frames at each speed, 9216 (36 px) in all.
            if (enemy.state == 26 || enemy.state == 27)
            {
                boolean blocked = false;
                Entity other = Entity.activeHead;
                do
                {
                    if (other == null)
                        break;
                    if (other.type == 18 && GameUtil.abs(enemy.posX - other.posX) < 4096)
                        blocked = true;
                    other = other.next;
                } while (true);
                if (!blocked)
                    if (cooldown < 3)
                        enemy.posX += 256;
                    else
                    if (cooldown < 6)
                        enemy.posX += 768;
                    else
                        enemy.posX += 2048;
            }
        } else
        {
            // cooldown is 0: the current state has run its course and the next one is picked.
            switch (enemy.state)
            {
            default:
                break;

            case 0: // '\0'
                // Out of range, enemies other than type 72 advance (25) unless the player is
                // already walking in or busy with state 8 or 29.
                if (enemy.type != 72 && (!playerInRange || player.state == 25))
                {
                    if (player.state != 25 && player.state != 8 && player.state != 29)
                    {
                        setState(enemy, 25);
                        return;
                    }
                    break;
                }
                // Before phase 7, type 28 pauses for a prompt before each action unless the player
                // is in state 9 or 10.
                if (enemy.type == 28 && player.state != 9 && player.state != 10 && phase < 7)
                {
                    setState(player, 0);
                    tutorialPaused = true;
                    MainCanvas.keyState = 0;
                }
                // A new action is chosen only every actionInterval frames, unless a tutorial pause
                // forces the choice now.
                if (GameFlow.frameCount % actionInterval != 0 && !tutorialPaused)
                    break;
                // A repeat of lastAction is shifted by 3 and wrapped past 4: rolling 3 after 3
                // gives 6 - 5 = 1, rolling 1 after 1 gives 4.
                byte action = (byte)GameUtil.randomInt(5);
                if (action == lastAction)
                    if ((action += 3) > 4)
                        action -= 5;
                boolean hurt = false;
                boolean badlyHurt = false;
                // hurt once health is below 75 of 100, badlyHurt once it is below 50.
                if (100 - enemy.pivotY > 25)
                    hurt = true;
                if (100 - enemy.pivotY > 50)
                    badlyHurt = true;
                switch (enemy.type)
                {
                default:
                    break;

                // Type 8 keeps a roll of 0 or 2 (strikes 11 and 12) while unhurt; hurt, it mostly
                // picks 4 (forward jump into volleys) unless it just did so. A jump with a type-18
                // object within 8192 of its front turns into the other strike.
                case 8: // '\b'
                    switch (action)
                    {
                    case 0: // '\0'
                    case 2: // '\002'
                        if (hurt && lastAction != 4)
                            action = 4;
                        break;

                    case 1: // '\001'
                    case 3: // '\003'
                        if (!hurt)
                        {
                            if (lastAction == 0)
                                action = 2;
                            else
                                action = 0;
                        } else
                        if (lastAction == 4)
                            action = 0;
                        else
                            action = 4;
                        break;

                    case 4: // '\004'
                        if (!hurt)
                            if (lastAction == 0)
                                action = 2;
                            else
                                action = 0;
                        break;
                    }
                    if (action == 4)
                    {
                        boolean blocked = false;
                        Entity other = Entity.activeHead;
                        do
                        {
                            if (other == null)
                                break;
                            if (other.type == 18 && GameUtil.abs(enemy.posX + 5120 - other.posX) < 8192)
                                blocked = true;
                            other = other.next;
                        } while (true);
                        if (blocked)
                            if (lastAction == 2)
                                action = 0;
                            else
                                action = 2;
                    }
                    break;

                // Type 27 mixes strikes 0 and 2 with action 7 (state 31) and avoids two 7s in a
                // row; a roll of 4 jumps only at 50 health or less and with no type-18 object
                // within 20000 of its front.
                case 27: // '\033'
                    switch (action)
                    {
                    case 0: // '\0'
                        if (lastAction == 7 || GameUtil.randomInt(2) != 0)
                            action = 0;
                        else
                            action = 7;
                        break;

                    case 1: // '\001'
                        if (lastAction == 7)
                            action = 2;
                        else
                            action = 7;
                        break;

                    case 2: // '\002'
                        action = 2;
                        break;

                    case 3: // '\003'
                        if (lastAction == 7)
                            action = 0;
                        else
                            action = 7;
                        break;

                    case 4: // '\004'
                        if (enemy.pivotY > 50)
                        {
                            if (lastAction == 7)
                            {
                                action = 2;
                                break;
                            }
                            action = 7;
                            break;
                        }
                        action = 4;
                        boolean blocked = false;
                        Entity other = Entity.activeHead;
                        do
                        {
                            if (other == null)
                                break;
                            if (other.type == 18 && GameUtil.abs(enemy.posX + 5120 - other.posX) < 20000)
                                blocked = true;
                            other = other.next;
                        } while (true);
                        if (blocked)
                            if (lastAction == 2)
                                action = 0;
                            else
                                action = 2;
                        break;
                    }
                    break;

                case 28: // '\034'
                    // Before phase 7, type 28 is scripted: phases 0 and 5 force strike 11 and
                    // phase 2 strike 12, while other early phases keep the roll. From phase 7, a
                    // roll of 0 stays a strike unless randomInt(4) is 0, 2 stays 2, and anything
                    // else becomes 7, or 2 right after a 7.
                    if (phase < 7)
                    {
                        if (phase == 0)
                            action = 0;
                        if (phase == 2)
                            action = 2;
                        if (phase == 5)
                            action = 0;
                    } else
                    {
                        switch (action)
                        {
                        default:
                            if (lastAction == 7)
                                action = 2;
                            else
                                action = 7;
                            break;

                        case 0: // '\0'
                            if (lastAction == 7 || GameUtil.randomInt(4) != 0)
                                action = 0;
                            else
                                action = 7;
                            break;

                        case 2: // '\002'
                            action = 2;
                            break;
                        }
                    }
                    break;

                case 17: // '\021'
                    // Type 17 ignores the roll and alternates strikes 0 and 2; below 50 health,
                    // unless dirFlag is 1 or it just comboed, it starts combo 5.
                    if (lastAction == 0)
                        action = 2;
                    else
                        action = 0;
                    if (badlyHurt && enemy.dirFlag != 1 && lastAction != 5)
                        action = 5;
                    break;

                case 72: // 'H'
                    // Type 72 jumps (4) when within 2560 of the player's or lane 1's height, or
                    // right after a hop (10). After a volley (8 or 9) it may summon the partner
                    // (11), after a summon it hops, and otherwise it picks volley 8 or 9.
                    if (GameUtil.abs(enemy.posY - player.posY) < 2560 || GameUtil.abs(enemy.posY - lane1) < 2560 || lastAction == 10)
                        action = 4;
                    else
                    if ((lastAction == 8 || lastAction == 9) && GameUtil.randomInt(2) == 0)
                        action = 11;
                    else
                    if (lastAction == 11)
                        action = 10;
                    else
                        action = (byte)(8 + GameUtil.randomInt(2));
                    break;

                case 13: // '\r'
                    // Type 13 turns rolls 0 to 2 into combo 3, alternating with jump 4; a blocked
                    // jump becomes combo 5 or 3.
                    switch (action)
                    {
                    case 0: // '\0'
                    case 1: // '\001'
                    case 2: // '\002'
                        if (lastAction == 3)
                            action = 4;
                        else
                            action = 3;
                        break;
                    }
                    if (action == 4)
                    {
                        boolean blocked = false;
                        Entity other = Entity.activeHead;
                        do
                        {
                            if (other == null)
                                break;
                            if (other.type == 18 && GameUtil.abs(enemy.posX + 5120 - other.posX) < 8192)
                                blocked = true;
                            other = other.next;
                        } while (true);
                        if (blocked)
                            if (lastAction == 5)
                                action = 3;
                            else
                                action = 5;
                    }
                    break;

                case 36: // '$'
                    // Type 36 alternates strikes 0 and 2 and, when badly hurt, mixes in combo 3.
                    switch (action)
                    {
                    case 0: // '\0'
                    case 2: // '\002'
                        if (badlyHurt)
                            if (lastAction == 2)
                                action = 3;
                            else
                                action = 2;
                        break;

                    case 1: // '\001'
                        if (badlyHurt)
                        {
                            if (lastAction == 0)
                                action = 3;
                            else
                                action = 0;
                        } else
                        if (lastAction == 2)
                            action = 0;
                        else
                            action = 2;
                        break;

                    case 3: // '\003'
                    case 4: // '\004'
                        if (badlyHurt)
                        {
                            if (lastAction == 0)
                                action = 3;
                            else
                                action = 0;
                        } else
                        if (lastAction == 2)
                            action = 0;
                        else
                            action = 2;
                        break;
                    }
                    if (action == 4)
                    {
                        boolean blocked = false;
                        Entity other = Entity.activeHead;
                        do
                        {
                            if (other == null)
                                break;
                            if (other.type == 18 && GameUtil.abs(enemy.posX + 5120 - other.posX) < 8192)
                                blocked = true;
                            other = other.next;
                        } while (true);
                        if (blocked)
                            if (lastAction == 0)
                                action = 2;
                            else
                                action = 0;
                    }
                    break;
                }
                switch (action)
                {
                default:
                    break;

                case 0: // '\0'
                case 1: // '\001'
                    setState(enemy, 11);
                    break;

                case 2: // '\002'
                    setState(enemy, 12);
                    break;

                case 5: // '\005'
                    setState(enemy, 17);
                    // hitMode and hitLimit are set after setState because setState, leaving idle,
                    // resets the combo fields; comboActive itself turns on only when the enemy
                    // later leaves state 17.
                    hitMode = 2;
                    hitLimit = 2;
                    break;

                case 3: // '\003'
                    setState(enemy, 17);
                    hitMode = 1;
                    hitLimit = 2;
                    break;

                case 4: // '\004'
                    setState(enemy, 15);
                    break;

                case 11: // '\013'
                    setState(enemy, 35);
                    break;

                case 10: // '\n'
                    // Between hops 34 and 33, the lower the enemy's health, the more often 34 is
                    // picked.
                    if (GameUtil.randomInt(100) > enemy.pivotY)
                        setState(enemy, 34);
                    else
                        setState(enemy, 33);
                    break;

                case 9: // '\t'
                    setState(enemy, 19);
                    break;

                case 8: // '\b'
                    setState(enemy, 18);
                    break;

                case 7: // '\007'
                    setState(enemy, 31);
                    break;
                }
                // lastAction is recorded after all rewriting, so the next choice sees what was
                // actually done.
                lastAction = action;
                return;

            case 9: // '\t'
                setState(enemy, 4);
                break;

            case 11: // '\013'
            case 12: // '\f'
            case 13: // '\r'
                // Combo chain traced for hitMode 1 and hitLimit 2: leaving 17 for 11 sets hitCount
                // 1; when 11 ends, hitCount becomes 2 and strike 12 follows, 4 frames shorter;
                // when 12 ends, hitCount 3 exceeds 2, hitMode drops to 0 and the combo resets to
                // idle. hitMode 2 runs 12 then 11.
                if (comboActive)
                    if (ObjectFactory.player.posX >= enemy.posX - 9000)
                    {
                        hitCount++;
                        if (hitCount > hitLimit)
                            hitMode = 0;
                        switch (hitMode)
                        {
                        default:
                            break;

                        case 0: // '\0'
                            comboActive = false;
                            hitLimit = 0;
                            hitCount = 0;
                            hitMode = 0;
                            setState(enemy, 0);
                            break;

                        case 1: // '\001'
                            if (hitCount == 2)
                                setState(enemy, 12);
                            break;

                        case 2: // '\002'
                            if (hitCount == 2)
                                setState(enemy, 11);
                            break;
                        }
                    } else
                    {
                        // A player who slips out of range ends the chain, with count and mode
                        // reset.
                        hitCount = 0;
                        hitMode = 0;
                        setState(enemy, 0);
                    }
                else
                    setState(enemy, 0);
                break;

            case 17: // '\021'
                // The opener ends in its first strike, 11 for hitMode 1 and 12 for hitMode 2;
                // setState then sets comboActive because the state being left is 17.
                if (ObjectFactory.player.posX >= enemy.posX - 9000)
                {
                    switch (hitMode)
                    {
                    default:
                        break;

                    case 1: // '\001'
                        setState(enemy, 11);
                        break;

                    case 2: // '\002'
                        setState(enemy, 12);
                        break;
                    }
                } else
                {
                    hitCount = 0;
                    hitMode = 0;
                    setState(enemy, 0);
                }
                break;

            case 20: // '\024'
                // Volley state 20 lingers until no outgoing type-93 shot (subState -1) remains
                // above lane 4, then jumps back (16).
                boolean projectilePending = false;
                Entity shot = Entity.activeHead;
                do
                {
                    if (shot == null)
                        break;
                    switch (shot.type)
                    {
                    default:
                        break;

                    case 93: // ']'
                        if (shot.subState == -1 && shot.posY < lane4)
                            projectilePending = true;
                        break;
                    }
                    shot = shot.next;
                } while (true);
                if (!projectilePending)
                    setState(enemy, 16);
                break;

            case 18: // '\022'
                // Volley order per type: 8 goes 18, 19, then the back jump; 13 loops between 18
                // and 19 until it picks 20; 36 leaves 19 for the back jump one time in four; 27
                // and 28 go 19, 18, then the back jump.
                switch (enemy.type)
                {
                default:
                    break;

                case 8: // '\b'
                    setState(enemy, 19);
                    break;

                case 13: // '\r'
                    if (GameUtil.randomInt(2) == 0)
                        setState(enemy, 20);
                    else
                        setState(enemy, 19);
                    break;

                case 36: // '$'
                    if (GameUtil.randomInt(2) == 0)
                        setState(enemy, 20);
                    else
                        setState(enemy, 19);
                    break;

                case 72: // 'H'
                    // volleyCount counts the volleys of type 72. Volley order depends on
                    // lastAction, 8 or 9, and after two volleys it returns to idle.
                    volleyCount++;
                    if (volleyCount == 1 && lastAction == 8 || volleyCount == 2 && lastAction == 9)
                    {
                        setState(enemy, 19);
                        break;
                    }
                    if (volleyCount == 2 && lastAction == 8 || volleyCount == 1 && lastAction == 9)
                    {
                        setState(enemy, 18);
                        break;
                    }
                    setState(enemy, 0);
                    break;

                case 27: // '\033'
                case 28: // '\034'
                    setState(enemy, 16);
                    break;
                }
                break;

            case 19: // '\023'
                switch (enemy.type)
                {
                default:
                    break;

                case 8: // '\b'
                    setState(enemy, 16);
                    break;

                case 13: // '\r'
                    setState(enemy, 18);
                    break;

                case 36: // '$'
                    if (GameUtil.randomInt(4) == 0)
                        setState(enemy, 16);
                    else
                        setState(enemy, 18);
                    break;

                case 72: // 'H'
                    volleyCount++;
                    if (volleyCount == 1 && lastAction == 8 || volleyCount == 2 && lastAction == 9)
                    {
                        setState(enemy, 19);
                        break;
                    }
                    if (volleyCount == 2 && lastAction == 8 || volleyCount == 1 && lastAction == 9)
                    {
                        setState(enemy, 18);
                        break;
                    }
                    setState(enemy, 0);
                    break;

                case 27: // '\033'
                case 28: // '\034'
                    setState(enemy, 18);
                    break;
                }
                break;

            case 31: // '\037'
                setState(enemy, 0);
                break;

            // Knockback ends in idle, or for type 72 in forward jump 15.
            case 26: // '\032'
            case 27: // '\033'
                if (enemy.type != 72)
                    setState(enemy, 0);
                else
                    setState(enemy, 15);
                break;

            case 4: // '\004'
                setState(enemy, 0);
                break;

            case 32: // ' '
                setState(enemy, 0);
                break;
            }
        }
    }

    /**
     * Moves every projectile entity and resolves its hit on the player. Outgoing shots (subState
     * -1) fly left along their lane, and some arc down to lane 4 and come back rightward as
     * subState 1. A shot reaching the player is avoided only by state 2 for high lanes or by
     * states 1 and 3 for low ones.
     */
    public static final void updateProjectiles()
    {
        GameUtil.randomInt(10);
        for (Entity entity = Entity.activeHead; entity != null; entity = entity.next)
        {
            switch (entity.type)
            {
            default:
                break;

            case 102: // 'f'
                // pivotX holds the launch Y saved by spawnActor, so this shot stays level whatever
                // the physics did to it.
                entity.posY = entity.pivotX;
                Entity.setAnimation(entity, 2);
                if (enemy.type != 72)
                {
                    entity.alive = false;
                    break;
                }
                // fall through: the boss's projectiles move like the others

            case 93: // ']'
            case 94: // '^'
                // Both sides add 3072, so this tests a horizontal gap under 2048 (8 px) between
                // the two positions.
                if (GameUtil.abs(player.posX + 3072 - (entity.posX + 3072)) < 2048)
                    switch (player.state)
                    {
                    case 2: // '\002'
                        // State 2 lets high shots (lanes 1 and 3) pass; anything else hits, with
                        // the spark placed low (side 2).
                        if (entity.posY != lane1 && entity.posY != lane3)
                        {
                            // subState 1 marks a shot already on its return leg. Being hit by one
                            // sets hitByReturnShot, which cancels the knockback in setState.
                            if (entity.subState == 1)
                                hitByReturnShot = true;
                            else
                                hitByReturnShot = false;
                            side = 2;
                            entity.alive = false;
                            setState(player, 9);
                            // actionTimer is set after setState so that hitStun replaces the 4
                            // that state 9 loads.
                            actionTimer = hitStun;
                            applyDamage(false, false);
                        }
                        break;

                    case 1: // '\001'
                    case 3: // '\003'
                        // Airborne states 1 and 3 clear low shots (lanes 2 and 4).
                        if (entity.posY != lane2 && entity.posY != lane4)
                        {
                            if (entity.subState == 1)
                                hitByReturnShot = true;
                            else
                                hitByReturnShot = false;
                            side = 1;
                            entity.alive = false;
                            setState(player, 9);
                            actionTimer = hitStun;
                            applyDamage(false, false);
                        }
                        break;

                    default:
                        if (entity.subState == 1)
                            hitByReturnShot = true;
                        else
                            hitByReturnShot = false;
                        // Any other state is hit, with the spark height following the lane.
                        if (entity.posY == lane1 || entity.posY == lane3)
                            side = 1;
                        else
                            side = 2;
                        entity.alive = false;
                        setState(player, 9);
                        actionTimer = hitStun;
                        applyDamage(false, false);
                        break;
                    }
                // A shot stays alive until it is 25600 (100 px) left of the player.
                if (entity.posX > player.posX - 25600)
                {
                    if (entity.subState == -1)
                    {
                        if (entity.posY == lane1 || entity.posY == lane2 || entity.posY == lane3)
                        {
                            // A shot exactly on lane 1, 2 or 3 moves left at 3328 (13 px) a frame,
                            // type 102 at 4096 (16 px).
                            entity.velX = -3328;
                            entity.velY = 0;
                            if (entity.type == 102)
                                entity.velX = -4096;
                        }
                        // Shots off lanes 1 and 2 that are more than 6144 (24 px) past the player,
                        // or any shot already falling, arc: gravity adds 512 a frame while velX is
                        // eased rightward, until the shot reaches lane 4 and turns into a return
                        // shot (subState 1) moving right.
                        if (entity.posY != lane1 && entity.posY != lane2 && entity.posX < player.posX - 6144 || entity.velY != 0)
                        {
                            entity.pivotY++;
                            if (entity.posY < lane4)
                            {
                                entity.velY += 512;
                                if (entity.velX < -2048)
                                    entity.velX += 768;
                                else
                                if (entity.velX < 0)
                                    entity.velX += 512;
                                else
                                if (entity.velX < 2048)
                                    entity.velX += 768;
                                else
                                    entity.velX += 1024;
                                cooldown++;
                            } else
                            {
                                entity.velX = 3328;
                                entity.velY = 0;
                                entity.posY = lane4;
                                entity.subState = 1;
                            }
                        }
                    }
                    // Return shots ride lane 4 rightward at 3328.
                    if (entity.subState == 1)
                    {
                        entity.velX = 3328;
                        entity.velY = 0;
                        entity.posY = lane4;
                    }
                } else
                {
                    entity.alive = false;
                }
                // A return shot is removed once it is more than a screen width right of the
                // player.
                if (entity.posX > player.posX + (MainCanvas.screenWidth << 8) && entity.subState == 1)
                    entity.alive = false;
                break;

            case 123: // '{'
                // Entity 123 is held at its pivotX height.
                entity.posY = entity.pivotX;
                break;
            }
        }

    }

    /**
     * Switches an entity to newState and applies the entry effects. A first pass runs while the
     * state being left is still in place: the player's old state goes to previousState, and for
     * enemy types the combo fields are reset unless the enemy is leaving 11, 12 or 17. After the
     * assignment, a per-type switch sets animation, timers, speeds, damage and energy; enemy
     * branches switch on enemy.state, so they act on the enemy field. Last, an enemy with no
     * health entering 10 is removed except in game mode 2.
     */
    public static final void setState(Entity entity, int newState)
    {
        switch (entity.type)
        {
        case 0: // '\0'
        case 91: // '['
            previousState = player.state;
            break;

        case 8: // '\b'
        case 13: // '\r'
        case 17: // '\021'
        case 27: // '\033'
        case 28: // '\034'
        case 36: // '$'
        case 72: // 'H'
            // enemy.state is still the outgoing state here.
            switch (enemy.state)
            {
            case 11: // '\013'
            case 12: // '\f'
                break;

            case 17: // '\021'
                comboActive = true;
                hitCount = 1;
                break;

            case 9: // '\t'
                comboActive = false;
                hitLimit = 0;
                hitCount = 0;
                hitMode = 0;
                break;

            default:
                comboActive = false;
                hitLimit = 0;
                hitCount = 0;
                hitMode = 0;
                break;
            }
            break;
        }
        entity.state = newState;
        switch (entity.type)
        {
        case 0: // '\0'
        case 91: // '['
            switch (player.state)
            {
            default:
                break;

            case 0: // '\0'
                // Landing from a hit while airborne keeps a rightward drift of 256 with animation
                // 27; otherwise the player stops with animation 21.
                if (previousState == 9 && (player.hitPoints & 1) == 0)
                {
                    player.subState = 1;
                    Entity.setAnimation(player, 27);
                    player.velX = 256;
                    player.velY = 0;
                    player.accumY = 64;
                } else
                {
                    player.subState = 1;
                    Entity.setAnimation(player, 21);
                    player.velX = 0;
                    player.velY = 0;
                    player.accumY = 64;
                }
                break;

            case 2: // '\002'
                Entity.setAnimation(player, 22);
                // State 2 lasts one frame unless handleInput keeps resetting actionTimer to 1
                // while its key is held.
                actionTimer = 1;
                break;

            case 3: // '\003'
                Entity.setAnimation(player, 27);
                player.accumX = 128;
                // The jump launches at 2048 (8 px) a frame upward.
                player.velY = -2048;
                break;

            case 1: // '\001'
                player.accumX = 192;
                break;

            case 6: // '\006'
                switch (GameUtil.randomInt(2))
                {
                default:
                    break;

                case 0: // '\0'
                    Entity.setAnimation(player, 24);
                    break;

                case 1: // '\001'
                    Entity.setAnimation(player, 25);
                    break;
                }
                // actionTimer 11 puts the contact frame (8) on the third frame; keyState is
                // cleared so the press that started the attack cannot also chain it.
                player.frameTimer--;
                actionTimer = 11;
                MainCanvas.keyState = 0;
                break;

            case 9: // '\t'
                Entity.setAnimation(player, 23);
                switch (side)
                {
                default:
                    break;

                case 1: // '\001'
                    ParticleSystem.spawnFull(15, 4, player.posX + 1536, player.posY + 768, 0, 0, 0, 0, GameUtil.randomRange(135, 225));
                    break;

                case 2: // '\002'
                    ParticleSystem.spawnFull(15, 4, player.posX + 1536, player.posY + 8448, 0, 0, 0, 0, GameUtil.randomRange(135, 225));
                    break;
                }
                // The hit reaction lasts 4 frames unless the caller overwrites actionTimer
                // afterwards.
                actionTimer = 4;
                // hitByReturnShot belongs to this hit only; a later hit starts without it.
                boolean byReturnShot = hitByReturnShot;
                hitByReturnShot = false;
                boolean blocked = false;
                Entity other = Entity.activeHead;
                do
                {
                    if (other == null)
                        break;
                    if (other.type == 18 && GameUtil.abs(player.posX + 4096 - (other.posX + 4096)) < 5120)
                        blocked = true;
                    other = other.next;
                } while (true);
                if (!blocked)
                {
                    // knock the player back unless a combo is still running or the hit was a returning shot
                    if ((!comboActive || comboActive && hitCount == hitLimit) && !byReturnShot)
                    {
                        // Knockback lowers velX by 1536 (6 px a frame) with raised speed limits
                        // and clears playerInRange, which makes the enemy advance again.
                        player.accelY = 512;
                        player.accumY = 96;
                        player.maxVelX = 4096;
                        player.maxVelY = 4096;
                        player.velX -= 1536;
                        playerInRange = false;
                        break;
                    }
                } else
                {
                    nearObstacle = false;
                }
                break;

            case 29: // '\035'
                Entity.setAnimation(player, 37);
                // 50 frames, covering the events that updateCombat runs at 49, 44 and 24.
                actionTimer = 50;
                break;

            case 25: // '\031'
                Entity.setAnimation(player, 1);
                break;

            case 8: // '\b'
                Entity.setAnimation(player, 39);
                // 22 frames with contact at 13; entering the special spends the whole meter.
                actionTimer = 22;
                energy = 0;
                break;

            case 24: // '\030'
                MainCanvas.keyState = 0;
                // Dash back: skipped within 5120 of a type-18 object, otherwise velX drops by 4608
                // (18 px a frame) and the friction in updateActor slows it.
                boolean dashBlocked = false;
                Entity dashOther = Entity.activeHead;
                do
                {
                    if (dashOther == null)
                        break;
                    if (dashOther.type == 18 && GameUtil.abs(player.posX + 4096 - (dashOther.posX + 4096)) < 5120)
                        dashBlocked = true;
                    dashOther = dashOther.next;
                } while (true);
                if (!dashBlocked)
                {
                    player.accelY = 512;
                    player.accumY = 96;
                    player.maxVelX = 4096;
                    player.maxVelY = 4096;
                    player.subState = -1;
                    Entity.setAnimation(player, 14);
                    player.velX -= 4608;
                    actionTimer = 0;
                    playerInRange = false;
                } else
                {
                    nearObstacle = false;
                }
                break;

            case 10: // '\n'
                Entity.setAnimation(player, 9);
                player.velX = 0;
                break;

            case 22: // '\026'
                Entity.setAnimation(player, 26);
                actionTimer = 17;
                MainCanvas.keyState = 0;
                // handleInput picks this follow-up only when stunTimer is below 15; resetting it
                // to 15 keeps the enemy's stagger running through the move.
                stunTimer = (byte)(actionTimer - 2);
                break;
            }
            break;

        case 13: // '\r'
        case 36: // '$'
        case 8: // '\b'
            switch (enemy.state)
            {
            default:
                break;

            case 25: // '\031'
                Entity.setAnimation(entity, 1);
                break;

            case 17: // '\021'
                Entity.setAnimation(entity, 14);
                cooldown = 13;
                break;

            case 11: // '\013'
                Entity.setAnimation(entity, 8);
                // Strikes run strikeDuration frames; later strikes of a combo are 4 frames shorter
                // on both cooldown and frameTimer, so 25 becomes 21.
                cooldown = strikeDuration;
                if (comboActive && hitCount != 1)
                {
                    cooldown -= 4;
                    enemy.frameTimer -= 4;
                }
                break;

            case 12: // '\f'
                Entity.setAnimation(entity, 9);
                cooldown = strikeDuration;
                if (comboActive && hitCount != 1)
                {
                    cooldown -= 4;
                    enemy.frameTimer -= 4;
                }
                break;

            case 13: // '\r'
                Entity.setAnimation(entity, 10);
                cooldown = counterDuration;
                break;

            case 20: // '\024'
            case 18: // '\022'
                Entity.setAnimation(entity, 12);
                cooldown = volleyDuration;
                break;

            case 19: // '\023'
                Entity.setAnimation(entity, 13);
                cooldown = volleyDuration;
                break;

            case 15: // '\017'
                Entity.setAnimation(entity, 4);
                // Jumps lift the enemy 512, launch at 3584 upward and load cooldown 100 as a time
                // limit for landing; 15 moves right, 16 left.
                enemy.accumX = 128;
                enemy.velX = 512;
                enemy.velY = -3584;
                enemy.posY -= 512;
                cooldown = 100;
                break;

            case 16: // '\020'
                Entity.setAnimation(entity, 4);
                enemy.accumX = 128;
                enemy.velX = -512;
                enemy.velY = -3584;
                enemy.posY -= 512;
                cooldown = 100;
                break;

            case 0: // '\0'
                Entity.setAnimation(enemy, 0);
                cooldown = 2;
                break;

            case 4: // '\004'
                // Guard only animates and arms cooldown 11 while the player is in range; otherwise
                // cooldown keeps its value.
                if (playerInRange)
                {
                    Entity.setAnimation(enemy, 2);
                    cooldown = 11;
                }
                break;

            // Knockback 27 deals a light hit, adds 25 energy and gives a small hop (-896);
            // knockback 26 does the same without the hop.
            case 27: // '\033'
                switch (GameUtil.randomInt(2))
                {
                default:
                    break;

                case 0: // '\0'
                    Entity.setAnimation(enemy, 5);
                    break;

                case 1: // '\001'
                    Entity.setAnimation(enemy, 6);
                    break;
                }
                applyDamage(true, false);
                energy += 25;
                enemy.velY = -896;
                playerInRange = false;
                break;

            case 26: // '\032'
                switch (GameUtil.randomInt(2))
                {
                default:
                    break;

                case 0: // '\0'
                    Entity.setAnimation(enemy, 5);
                    break;

                case 1: // '\001'
                    Entity.setAnimation(enemy, 6);
                    break;
                }
                applyDamage(true, false);
                energy += 25;
                playerInRange = false;
                break;

            case 9: // '\t'
                switch (GameUtil.randomInt(2))
                {
                default:
                    break;

                case 0: // '\0'
                    Entity.setAnimation(enemy, 5);
                    break;

                case 1: // '\001'
                    Entity.setAnimation(enemy, 6);
                    break;
                }
                applyDamage(true, false);
                energy += 25;
                break;

            case 10: // '\n'
                Entity.setAnimation(entity, 7);
                enemy.pivotX = 10;
                enemy.flags |= 0x20;
                enemy.pivotY = 0;
                break;
            }
            break;

        case 17: // '\021'
            switch (enemy.state)
            {
            default:
                break;

            case 10: // '\n'
                Entity.setAnimation(entity, 7);
                enemy.pivotY = 0;
                break;

            case 25: // '\031'
                Entity.setAnimation(entity, 2);
                break;

            case 17: // '\021'
                Entity.setAnimation(entity, 11);
                cooldown = 13;
                break;

            case 11: // '\013'
                Entity.setAnimation(entity, 3);
                enemy.frameTimer += 7;
                cooldown = strikeDuration;
                if (comboActive && hitCount != 1)
                {
                    cooldown -= 4;
                    enemy.frameTimer -= 4;
                }
                break;

            case 12: // '\f'
                Entity.setAnimation(entity, 10);
                enemy.frameTimer += 7;
                cooldown = strikeDuration;
                if (comboActive && hitCount != 1)
                {
                    cooldown -= 4;
                    enemy.frameTimer -= 4;
                }
                break;

            case 27: // '\033'
                switch (GameUtil.randomInt(2))
                {
                case 0: // '\0'
                    Entity.setAnimation(enemy, 6);
                    break;

                case 1: // '\001'
                    Entity.setAnimation(enemy, 6);
                    break;
                }
                applyDamage(true, false);
                energy += 25;
                // dirFlag 1 doubles the energy gain to 50.
                if (enemy.dirFlag == 1)
                    energy += 25;
                enemy.velY = -896;
                playerInRange = false;
                break;

            case 26: // '\032'
                switch (GameUtil.randomInt(2))
                {
                case 0: // '\0'
                    Entity.setAnimation(enemy, 6);
                    break;

                case 1: // '\001'
                    Entity.setAnimation(enemy, 6);
                    break;
                }
                applyDamage(true, false);
                energy += 25;
                if (enemy.dirFlag == 1)
                    energy += 25;
                playerInRange = false;
                break;

            case 13: // '\r'
                Entity.setAnimation(entity, 3);
                cooldown = counterDuration;
                break;

            case 9: // '\t'
                switch (GameUtil.randomInt(2))
                {
                default:
                    break;

                case 0: // '\0'
                    Entity.setAnimation(enemy, 6);
                    break;

                case 1: // '\001'
                    Entity.setAnimation(enemy, 6);
                    break;
                }
                applyDamage(true, false);
                energy += 25;
                if (enemy.dirFlag == 1)
                    energy += 25;
                break;

            case 0: // '\0'
                Entity.setAnimation(enemy, 0);
                cooldown = 2;
                break;

            case 4: // '\004'
                if (playerInRange)
                {
                    Entity.setAnimation(enemy, 9);
                    cooldown = 11;
                }
                break;
            }
            break;

        case 27: // '\033'
        case 28: // '\034'
            switch (enemy.state)
            {
            default:
                break;

            case 10: // '\n'
                Entity.setAnimation(entity, 34);
                enemy.pivotY = 0;
                break;

            case 25: // '\031'
                Entity.setAnimation(entity, 2);
                break;

            case 17: // '\021'
                Entity.setAnimation(entity, 32);
                cooldown = 13;
                break;

            case 31: // '\037'
                Entity.setAnimation(enemy, 30);
                // State 31 reuses strikeDuration for its length.
                cooldown = strikeDuration;
                break;

            case 11: // '\013'
                Entity.setAnimation(entity, 18);
                enemy.frameTimer += 9;
                cooldown = strikeDuration;
                if (comboActive && hitCount != 1)
                {
                    cooldown -= 4;
                    enemy.frameTimer -= 4;
                }
                break;

            case 12: // '\f'
                Entity.setAnimation(entity, 20);
                enemy.frameTimer += 9;
                cooldown = strikeDuration;
                if (comboActive && hitCount != 1)
                {
                    cooldown -= 4;
                    enemy.frameTimer -= 4;
                }
                // Strike 12 presets side 2, the low spark position.
                side = 2;
                break;

            case 27: // '\033'
                switch (GameUtil.randomInt(2))
                {
                default:
                    break;

                case 0: // '\0'
                    Entity.setAnimation(enemy, 12);
                    break;

                case 1: // '\001'
                    Entity.setAnimation(enemy, 14);
                    break;
                }
                applyDamage(true, false);
                energy += 25;
                enemy.velY = -896;
                playerInRange = false;
                break;

            case 26: // '\032'
                switch (GameUtil.randomInt(2))
                {
                default:
                    break;

                case 0: // '\0'
                    Entity.setAnimation(enemy, 12);
                    break;

                case 1: // '\001'
                    Entity.setAnimation(enemy, 14);
                    break;
                }
                applyDamage(true, false);
                energy += 25;
                playerInRange = false;
                break;

            case 13: // '\r'
                Entity.setAnimation(entity, 18);
                cooldown = counterDuration;
                break;

            case 9: // '\t'
                switch (GameUtil.randomInt(2))
                {
                default:
                    break;

                case 0: // '\0'
                    Entity.setAnimation(enemy, 12);
                    break;

                case 1: // '\001'
                    Entity.setAnimation(enemy, 14);
                    break;
                }
                applyDamage(true, false);
                energy += 25;
                break;

            case 0: // '\0'
                Entity.setAnimation(enemy, 0);
                cooldown = 2;
                break;

            case 4: // '\004'
                Entity.setAnimation(enemy, 4);
                cooldown = 11;
                break;

            case 30: // '\036'
                Entity.setAnimation(entity, 24);
                break;

            case 18: // '\022'
                Entity.setAnimation(entity, 26);
                cooldown = volleyDuration;
                break;

            case 19: // '\023'
                Entity.setAnimation(entity, 28);
                cooldown = volleyDuration;
                break;

            case 15: // '\017'
                Entity.setAnimation(entity, 10);
                enemy.accumX = 128;
                enemy.velX = 768;
                enemy.velY = -3584;
                enemy.posY -= 512;
                cooldown = 100;
                break;

            case 16: // '\020'
                Entity.setAnimation(entity, 8);
                enemy.accumX = 128;
                enemy.velX = -768;
                enemy.velY = -3584;
                enemy.posY -= 512;
                cooldown = 100;
                break;
            }
            break;

        case 72: // 'H'
            switch (enemy.state)
            {
            default:
                break;

            case 25: // '\031'
                Entity.setAnimation(entity, 3);
                break;

            case 17: // '\021'
                Entity.setAnimation(entity, 1);
                cooldown = 13;
                break;

            case 18: // '\022'
                Entity.setAnimation(entity, 1);
                cooldown = volleyDuration;
                break;

            case 19: // '\023'
                Entity.setAnimation(entity, 1);
                cooldown = volleyDuration;
                break;

            case 10: // '\n'
                Entity.setAnimation(entity, 6);
                enemy.pivotY = 0;
                break;

            case 32: // ' '
                Entity.setAnimation(entity, 1);
                // Landing state 32 holds for 20 frames.
                cooldown = 20;
                ParticleSystem.spawn(13, 9, enemy.posX - 2560, Viewport.viewY - MainCanvas.fixedCenterY, 0, 0, 0, 0);
                break;

            case 33: // '!'
                Entity.setAnimation(entity, 3);
                enemy.accumX = 128;
                enemy.velX = -768;
                enemy.velY = -3584;
                enemy.posY -= 512;
                cooldown = 100;
                enemy.flags |= 0x200;
                break;

            case 34: // '"'
                Entity.setAnimation(entity, 3);
                enemy.accumX = 128;
                enemy.velX = 512;
                enemy.velY = -3584;
                enemy.posY -= 512;
                cooldown = 100;
                enemy.flags |= 0x200;
                break;

            case 35: // '#'
                Entity.setAnimation(entity, 2);
                cooldown = 30;
                // Summon: spawnActor(8) makes a new partner 9000 right of the player at Y -10240,
                // which is then put in falling state 16 so updateEnemyAi drops it to groundY.
                spawnActor(8, player.posX + 9000, -10240);
                Entity.setAnimation(partner, 4);
                partner.flags |= 0x200;
                partner.state = 16;
                ParticleSystem.spawn(13, 9, enemy.posX - 2560, Viewport.viewY - MainCanvas.fixedCenterY, 0, 0, 0, 0);
                break;

            case 0: // '\0'
                Entity.setAnimation(enemy, 0);
                cooldown = 2;
                // volleyCount restarts so the next volley pair counts from 1.
                volleyCount = 0;
                break;

            case 30: // '\036'
                Entity.setAnimation(entity, 4);
                break;

            case 9: // '\t'
                Entity.setAnimation(enemy, 5);
                applyDamage(true, false);
                energy += 25;
                break;

            case 15: // '\017'
                Entity.setAnimation(entity, 3);
                enemy.accumX = 128;
                enemy.velX = 512;
                // Type 72's forward jump launches higher (5376); its back jump 16 is flatter and
                // faster (1792 up, 1024 sideways).
                enemy.velY = -5376;
                enemy.posY -= 512;
                cooldown = 100;
                break;

            case 16: // '\020'
                Entity.setAnimation(entity, 3);
                enemy.accumX = 128;
                enemy.velX = -1024;
                enemy.velY = -1792;
                enemy.posY -= 512;
                cooldown = 100;
                break;

            case 27: // '\033'
                Entity.setAnimation(enemy, 5);
                applyDamage(true, false);
                energy += 25;
                enemy.velY = -896;
                playerInRange = false;
                break;

            case 26: // '\032'
                Entity.setAnimation(enemy, 5);
                applyDamage(true, false);
                energy += 25;
                playerInRange = false;
                break;
            }
            break;
        }
        // Any state change can trigger this: an enemy at zero health entering 10 is removed unless
        // gameMode is 2.
        if (enemy != null && enemy.pivotY <= 0 && newState == 10 && GameFlow.gameMode != 2)
            ObjectFactory.killEntity(enemy);
    }

    /**
     * Turns MainCanvas.keyState bits into player moves. From idle, bit 8 jumps, 0x200 enters state
     * 2, 0x20 and 0x80 attack or dash back depending on facingRight, and 0x40 with a full meter
     * starts the special, in that priority. During an attack (state 6), the attack key or 0x40 can
     * chain further moves; every other state ignores input except state 2's hold.
     */
    public static final void handleInput()
    {
        switch (player.state)
        {
        case 0: // '\0'
            if ((MainCanvas.keyState & 8) != 0)
                setState(player, 3);
            else
            if ((MainCanvas.keyState & 0x200) != 0)
                setState(player, 2);
            else
            if ((MainCanvas.keyState & 0x20) != 0)
            {
                // With facingRight, 0x20 dashes back and 0x80 attacks; facing left swaps them.
                if (facingRight)
                    setState(player, 24);
                else
                    setState(player, 6);
            } else
            if ((MainCanvas.keyState & 0x80) != 0)
            {
                if (facingRight)
                    setState(player, 6);
                else
                    setState(player, 24);
            } else
            if ((MainCanvas.keyState & 0x40) != 0 && energy >= 256)
                setState(player, 8);
            break;

        case 2: // '\002'
            // Holding 0x200 keeps state 2 alive by refreshing actionTimer to 1, but only while it
            // is below 50.
            if ((MainCanvas.keyState & 0x200) != 0 && actionTimer < 50)
                actionTimer = 1;
            return;

        case 6: // '\006'
            break;

        default:
            return;
        }
        // After a fresh attack from idle, setState has already cleared keyState, so only a press
        // on a later frame can chain.
        if ((MainCanvas.keyState & 0x20) != 0)
        {
            // The attack key after the contact frame (actionTimer below 7), with the enemy
            // staggered, chains either into follow-up 22 when stunTimer is under 15, or into
            // another attack started one frame ahead, so its contact comes one frame sooner than a
            // fresh attack's.
            if (!facingRight && actionTimer < 7 && enemy.state == 9)
            {
                if (stunTimer < 15)
                {
                    setState(player, 22);
                } else
                {
                    setState(player, 6);
                    actionTimer--;
                    player.frameTimer--;
                }
                return;
            }
        } else
        if ((MainCanvas.keyState & 0x80) != 0)
        {
            if (facingRight && actionTimer < 7 && enemy.state == 9)
            {
                if (stunTimer < 15)
                {
                    setState(player, 22);
                } else
                {
                    setState(player, 6);
                    actionTimer--;
                    player.frameTimer--;
                }
                return;
            }
        } else
        if ((MainCanvas.keyState & 0x40) != 0 && actionTimer < 7 && energy >= 256)
        {
            setState(player, 8);
            cooldown = 22;
            return;
        }
    }

    /**
     * Creates an entity with Entity.spawn and sets it up by type: type 8 becomes the partner, 19
     * is the tutorial hint whose animation follows phase, and 93, 94 and 102 are outgoing shots
     * (subState -1, top speed 13 px a frame). Other types keep what Entity.spawn gave them.
     */
    public static final void spawnActor(int type, int x, int y)
    {
        Entity entity = Entity.spawn(type, x, y);
        switch (entity.type)
        {
        case 8: // '\b'
            entity.flags = 1;
            entity.state = 0;
            entity.accelY = 512;
            entity.maxVelX = 3328;
            entity.maxVelY = 3328;
            entity.pivotY = 1;
            // The partner starts falling at 2560.
            entity.velY = 2560;
            entity.subState = -1;
            partner = entity;
            break;

        case 19: // '\023'
            entity.flags = 32;
            // The hint's animation index is its subState, chosen by phase; the last test overrides
            // for phase 7 with type 28 and phase 2 with type 17.
            if (phase == -1)
                entity.subState = 0;
            if (phase == 0)
                entity.subState = 8;
            if (phase == 1)
                entity.subState = 6;
            if (phase == 2 && enemy.type == 28)
                entity.subState = 2;
            if (phase == 3)
                entity.subState = 6;
            if (phase == 4)
                entity.subState = 6;
            if (phase == 5)
                entity.subState = 4;
            if (phase == 6)
                entity.subState = 0;
            if (phase == 7 && enemy.type == 28 || phase == 2 && enemy.type == 17)
                entity.subState = 10;
            Entity.setAnimation(entity, entity.subState);
            break;

        case 93: // ']'
            entity.state = 0;
            entity.subState = -1;
            entity.maxVelX = 3328;
            entity.maxVelY = 3328;
            entity.flags = 1;
            entity.pivotY = 1;
            break;

        case 94: // '^'
            entity.state = 0;
            entity.subState = -1;
            entity.maxVelX = 3328;
            entity.maxVelY = 3328;
            entity.flags = 1;
            entity.pivotY = 1;
            break;

        case 102: // 'f'
            entity.state = 0;
            entity.subState = -1;
            entity.maxVelX = 3328;
            entity.maxVelY = 0;
            entity.flags = 1;
            entity.pivotY = 1;
            // pivotX keeps the launch Y for updateProjectiles.
            entity.pivotX = entity.posY;
            Entity.setAnimation(entity, 0);
            break;
        }
    }

    /**
     * Prepares a fight between newPlayer and newEnemy: resets both entities, derives every timing
     * and lane value from the enemy type, places the player 9000 left of the enemy, centres the
     * camera, and resets tutorial and partner state. It must run before updateFrame, since every
     * update reads player and enemy.
     */
    public static final void enterStage(Entity newPlayer, Entity newEnemy)
    {
        if (GameFlow.gameMode == 2)
            ObjectFactory.timerStarted = false;
        player = newPlayer;
        player.velX = 0;
        player.velY = 0;
        if ((player.hitPoints & 1) != 0)
            setState(player, 0);
        facingRight = true;
        if (facingRight)
            player.subState = 1;
        else
            player.subState = -1;
        enemy = newEnemy;
        enemy.velX = 0;
        stunTimer = 0;
        if (facingRight)
            enemy.subState = -1;
        else
            enemy.subState = 1;
        // With levelSkipEnabled the enemy starts at 0 health; otherwise at the 100 that the damage
        // values and HUD scaling assume.
        if (MainCanvas.levelSkipEnabled)
            enemy.pivotY = 0;
        else
            enemy.pivotY = 100;
        volleyCount = 0;
        // offset tunes speed per type, with larger values shortening durations. Example for type
        // 13 (offset 3): strikeDuration 22, readyThreshold 13, counterHitFrame 3, actionInterval
        // 12 - 3/2 = 11.
        int offset = 0;
        switch (enemy.type)
        {
        default:
            break;

        case 27: // '\033'
            offset = 0;
            break;

        case 13: // '\r'
            offset = 3;
            break;

        case 36: // '$'
            // Offset -1 lengthens timings by one; integer division makes -1/2 zero, so
            // actionInterval stays 12.
            offset = -1;
            break;

        case 72: // 'H'
            offset = 4;
            break;
        }
        switch (enemy.type)
        {
        case 8: // '\b'
        case 13: // '\r'
        case 36: // '$'
            strikeDuration = (byte)(25 - offset);
            readyThreshold = (byte)(16 - offset);
            hitDamage = 7;
            hitStun = 3;
            toughness = -4;
            interruptStun = 21;
            counterDuration = (byte)(8 - offset);
            counterHitFrame = (byte)(6 - offset);
            volleyDuration = (byte)(15 - offset);
            volleyFireFrame = (byte)(6 - offset);
            actionInterval = (byte)(12 - offset / 2);
            // Lanes are measured from the enemy's Y; game mode 2 shifts all four 3840 (15 px)
            // lower.
            lane1 = enemy.posY + 768;
            lane2 = enemy.posY + 6400;
            lane3 = enemy.posY + 1024;
            lane4 = enemy.posY + 6144;
            if (GameFlow.gameMode == 2)
            {
                lane1 += 3840;
                lane2 += 3840;
                lane3 += 3840;
                lane4 += 3840;
            }
            break;

        case 17: // '\021'
            strikeDuration = (byte)(20 - offset);
            readyThreshold = (byte)(11 - offset);
            hitDamage = 7;
            hitStun = 5;
            toughness = -3;
            interruptStun = 28;
            counterDuration = (byte)(9 - offset);
            counterHitFrame = (byte)(5 - offset);
            // Type 17 has no volleys; both volley values are 0.
            volleyDuration = (byte)(0 - offset);
            volleyFireFrame = (byte)(0 - offset);
            actionInterval = (byte)(12 - offset / 2);
            break;

        case 27: // '\033'
        case 28: // '\034'
            strikeDuration = (byte)(33 - offset / 2);
            readyThreshold = (byte)(22 - offset / 2);
            hitDamage = (byte)(5 + offset);
            hitStun = 5;
            if (enemy.type == 28)
                toughness = -1;
            if (enemy.type == 27)
                toughness = -2;
            interruptStun = 24;
            counterDuration = (byte)(8 - offset / 2);
            counterHitFrame = (byte)(6 - offset / 2);
            volleyDuration = (byte)(22 - offset / 2);
            volleyFireFrame = (byte)(11 - offset / 2);
            actionInterval = (byte)(14 - offset / 2);
            lane1 = enemy.posY + 2560;
            lane2 = enemy.posY + 6144;
            lane3 = enemy.posY + 2816;
            lane4 = enemy.posY + 5888;
            if (GameFlow.gameMode == 2)
            {
                lane1 += 3840;
                lane2 += 3840;
                lane3 += 3840;
                lane4 += 3840;
            }
            break;

        case 72: // 'H'
            strikeDuration = (byte)(25 - offset);
            readyThreshold = (byte)(16 - offset);
            hitDamage = (byte)(9 + offset);
            hitStun = 3;
            toughness = -6;
            interruptStun = 21;
            counterDuration = (byte)(8 - offset);
            counterHitFrame = (byte)(6 - offset);
            volleyDuration = (byte)(15 - offset);
            volleyFireFrame = (byte)(6 - offset);
            actionInterval = (byte)(12 - offset / 2);
            // Type 72's lanes are measured from the player's Y; images 38 and 17 are loaded here
            // too.
            lane1 = player.posY + 2816;
            lane2 = player.posY + 8448;
            lane3 = player.posY + 3072;
            lane4 = player.posY + 8192;
            GameAssets.getImage(38);
            GameAssets.getImage(17);
            break;
        }
        if (toughness >= 5)
            toughness = 4;
        actionTimer = 0;
        // cooldown 5 gives a short pause before the enemy's first decision.
        cooldown = 5;
        lastAction = -1;
        previousState = 0;
        // The meter carries over from the HUD value of the previous fight.
        energy = HudOverlay.rightBarLevel;
        side = 1;
        player.velX = 0;
        // The player starts 9000 (about 35 px) left of the enemy, the distance used by every range
        // test.
        player.posX = enemy.posX - 9000;
        // Camera x is the player's position plus half its sprite box width, converted to
        // 1/256-pixel units by << 8, plus 5120 (20 px).
        cameraX = player.posX + (GameAssets.spriteBoxWidth[player.type] >> 1 << 8) + 5120;
        cameraY = player.posY;
        Viewport.setFocus(cameraX, cameraY);
        playerInRange = true;
        nearObstacle = false;
        // The tutorial starts at phase -1; type 17 starts at 1 for its own two-step tutorial.
        phase = -1;
        if (enemy.type == 17)
            phase = 1;
        tutorialPaused = false;
        approachHintShown = false;
        promptLoaded = false;
        // endTimer 5 is the countdown that updateFrame runs after the enemy falls.
        endTimer = 5;
        groundY = player.posY;
        partner = null;
    }

    /**
     * Runs one duel frame: camera, entity physics, then logic according to the frame mode
     * (GameFlow.duelPhase). Mode 0 and 1 is intro, 2 is fight, 3 is enemy defeated, 4 is player
     * defeated.
     */
    public static final void updateFrame()
    {
        // These switches pin enemy health to 0 and player health to 100 every frame.
        if (MainCanvas.levelSkipEnabled)
            enemy.pivotY = 0;
        if (MainCanvas.toggleOneEnabled)
            player.pivotY = 100;
        cameraX = player.posX + (GameAssets.spriteBoxWidth[player.type] >> 1 << 8) + 5120;
        // cameraY follows only while the player is grounded or in intro mode 1.
        if ((player.hitPoints & 1) != 0 || GameFlow.duelPhase == 1)
            cameraY = player.posY;
        Viewport.setFocus(cameraX, cameraY);
        Entity.updateAll();
        Viewport.clampView();
        ParticleSystem.update();
        switch (GameFlow.duelPhase)
        {
        case 0: // '\0'
        case 1: // '\001'
            // The intro ends once the text box has settled and 40 frames have passed since the
            // screen started (or the previous screen state was 5); a player still in the air keeps
            // animation 4 until it lands.
            if (TextListBox.isSettled() && (GameFlow.frameCount - GameFlow.screenStartTick >= 40 || GameFlow.prevScreenState == 5))
            {
                if ((player.hitPoints & 1) != 0)
                {
                    setState(player, 0);
                    setState(enemy, 0);
                    setMode((byte)2);
                } else
                {
                    Entity.setAnimation(player, 4);
                }
                break;
            }
            cameraX = player.posX + (GameAssets.spriteBoxWidth[player.type] >> 1 << 8) + 5120;
            cameraY = player.posY;
            if ((player.hitPoints & 1) != 0)
                Entity.setAnimation(player, 21);
            else
                Entity.setAnimation(player, 4);
            // Health 0 to 100 is scaled to the HUD's 0 to 256: 75 gives 192.
            HudOverlay.counterTarget = enemy.pivotY * 256 / 100;
            HudOverlay.leftBarLevel = player.pivotY * 256 / 100;
            HudOverlay.rightBarLevel = energy;
            player.velX = 0;
            break;

        case 3: // '\003'
            MainCanvas.keyState = 0;
            setState(player, 0);
            Entity.setAnimation(player, 0);
            // After the enemy falls, game mode 0 chooses the next screen by enemy type (type 28
            // plays a cutscene), mode 1 goes to screen 2, and mode 2 waits out the 25-frame
            // actionTimer from setMode before adding the fight's time to the elapsed total.
            if (GameFlow.gameMode == 0)
            {
                if (enemy.type == 28)
                {
                    CutscenePlayer.start(32, player.posX, player.posY, 1);
                    GameFlow.nextScreenState = 9;
                } else
                {
                    GameFlow.nextScreenState = 2;
                    if (enemy.type == 8 || enemy.type == 13 || enemy.type == 36)
                        enemy.alive = false;
                }
                // When type 72 falls, every type-76 entity is moved onto the player.
                if (enemy.type == 72)
                {
                    Entity entity = Entity.activeHead;
                    do
                    {
                        if (entity == null)
                            break;
                        if (entity.type == 76)
                        {
                            entity.posX = player.posX;
                            entity.posY = player.posY;
                        }
                        entity = entity.next;
                    } while (true);
                }
            } else
            if (GameFlow.gameMode == 1)
                GameFlow.nextScreenState = 2;
            else
            if (GameFlow.gameMode == 2)
                if (actionTimer == 0)
                {
                    if (GameFlow.gameMode == 2)
                    {
                        StageResult.elapsedTime += System.currentTimeMillis() - ObjectFactory.levelStartTime;
                        ObjectFactory.timerStarted = false;
                    }
                    GameFlow.nextScreenState = 7;
                } else
                {
                    actionTimer--;
                }
            break;

        case 2: // '\002'
            HudOverlay.counterTarget = enemy.pivotY * 256 / 100;
            HudOverlay.leftBarLevel = player.pivotY * 256 / 100;
            HudOverlay.rightBarLevel = energy;
            if (!tutorialPaused)
            {
                // Input is read only while the enemy lives.
                if (enemy.pivotY > 0)
                    handleInput();
                // The player is out when health reaches 0 or it falls below the map's bottom,
                // mapHeight tiles of 16 px in 1/256 units.
                if (player.pivotY > 0 && player.posY < TileMap.mapHeight * 16 << 8)
                    updateActor();
                else
                    setMode((byte)4);
                if (enemy.pivotY > 0 && enemy.posY < TileMap.mapHeight * 16 << 8)
                {
                    updateEnemyAi();
                    updateProjectiles();
                } else
                if (actionTimer == 0)
                {
                    if (endTimer == 5 && (enemy.type == 8 || enemy.type == 13 || enemy.type == 36))
                        ParticleSystem.spawnFull(34, 16, enemy.posX + (enemy.getRight() / 2 << 8), enemy.posY + (enemy.getBottom() << 8), 0, 0, 0, 0, GameUtil.randomInt(360));
                    if ((enemy.type == 8 || enemy.type == 13 || enemy.type == 36) && GameFlow.gameMode == 2 && endTimer == 0)
                        enemy.flags |= 2;
                    if (endTimer > 0)
                        endTimer--;
                    else
                    if (endTimer == 0)
                    {
                        endTimer--;
                        setMode((byte)3);
                    }
                }
                // Combat runs last so it sees the timers the steps above left for this frame, even
                // after the enemy has fallen.
                updateCombat();
                break;
            }
            // Paused: 0x2000 pages the prompt text, and the branches below step play only until
            // the frame the current phase waits for, without input or combat.
            if ((MainCanvas.keyState & 0x2000) != 0)
                TextListBox.pageForward();
            if (enemy.type == 28)
            {
                // Phases 0, 2 and 5 wait until cooldown reaches strikeDuration - 7, seven
                // decrements into the enemy's strike; 1, 3 and 7 wait for readyThreshold - 1,
                // where updateEnemyAi parks it; 4 waits for the player's actionTimer to drop below
                // 8; -1 and 6 prompt at once. advancePhase can raise phase, so a later check in
                // the same frame may run for the new phase.
                if (phase == 0 || phase == 2 || phase == 5)
                {
                    if (cooldown == strikeDuration - 7)
                    {
                        advancePhase();
                        enemy.frameTimer++;
                    } else
                    {
                        updateActor();
                        updateEnemyAi();
                        updateProjectiles();
                    }
                }
                if (phase == 1 || phase == 3 || phase == 7)
                {
                    if (cooldown == readyThreshold - 1)
                    {
                        advancePhase();
                        enemy.frameTimer++;
                    } else
                    {
                        updateActor();
                        updateEnemyAi();
                        updateProjectiles();
                    }
                }
                if (phase == 4)
                {
                    if (actionTimer < 8)
                    {
                        advancePhase();
                        enemy.frameTimer++;
                    } else
                    {
                        updateActor();
                        updateEnemyAi();
                        updateProjectiles();
                    }
                }
                if (phase == 6)
                {
                    advancePhase();
                    enemy.frameTimer++;
                }
                if (phase == -1)
                {
                    advancePhase();
                    enemy.frameTimer++;
                }
            } else
            if (phase == 1)
            {
                if (cooldown == readyThreshold - 1)
                {
                    advancePhase();
                    enemy.frameTimer++;
                } else
                {
                    updateActor();
                    updateEnemyAi();
                    updateProjectiles();
                }
            } else
            {
                advancePhase();
                enemy.frameTimer++;
            }
            break;
        }
    }

    /**
     * Shows the hint entity and waits for the key the current phase asks for. A correct press
     * clears tutorialPaused, and the phase then moves forward and the hints are removed.
     */
    public static final void advancePhase()
    {
        // A hint is spawned 5120 (20 px) above the player only if none exists within 20480 (80
        // px).
        boolean hintShown = false;
        Entity entity = Entity.activeHead;
        do
        {
            if (entity == null)
                break;
            if (entity.type == 19 && GameUtil.abs(entity.posX - player.posX) < 20480)
                hintShown = true;
            entity = entity.next;
        } while (true);
        if (!hintShown)
            spawnActor(19, player.posX, player.posY - 5120);
        if (enemy.type == 28)
            switch (phase)
            {
            case 0: // '\0'
                if ((MainCanvas.keyState & 0x200) != 0)
                {
                    setState(player, 2);
                    tutorialPaused = false;
                    // State 2 loads actionTimer 1, so this makes 52; handleInput refreshes a held
                    // key to 1 only once the timer is below 50.
                    actionTimer += 51;
                }
                break;

            case 1: // '\001'
            case 3: // '\003'
            case 4: // '\004'
                if ((MainCanvas.keyState & 0x80) != 0)
                {
                    setState(player, 6);
                    tutorialPaused = false;
                    MainCanvas.keyState = 0;
                }
                break;

            case 5: // '\005'
                if ((MainCanvas.keyState & 0x20) != 0)
                {
                    setState(player, 24);
                    tutorialPaused = false;
                }
                break;

            case 7: // '\007'
                if ((MainCanvas.keyState & 0x40) != 0)
                {
                    setState(player, 8);
                    tutorialPaused = false;
                }
                break;

            case 2: // '\002'
                if ((MainCanvas.keyState & 8) != 0)
                {
                    setState(player, 3);
                    tutorialPaused = false;
                }
                break;

            case -1: 
                // Phases -1 and 6 are messages only, dismissed by 0x40 or 0x2000; render shows
                // soft keys for them.
                if ((MainCanvas.keyState & 0x40) != 0 || (MainCanvas.keyState & 0x2000) != 0)
                {
                    tutorialPaused = false;
                    MainCanvas.keyState = 0;
                }
                break;

            case 6: // '\006'
                if ((MainCanvas.keyState & 0x40) != 0 || (MainCanvas.keyState & 0x2000) != 0)
                {
                    setState(player, 0);
                    tutorialPaused = false;
                    MainCanvas.keyState = 0;
                }
                break;
            }
        else
        if (enemy.type == 17)
            switch (phase)
            {
            case 1: // '\001'
                if ((MainCanvas.keyState & 0x80) != 0)
                {
                    setState(player, 6);
                    tutorialPaused = false;
                    MainCanvas.keyState = 0;
                }
                break;

            case 2: // '\002'
                if ((MainCanvas.keyState & 0x40) != 0)
                {
                    setState(player, 8);
                    tutorialPaused = false;
                }
                break;
            }
        // Runs whenever tutorialPaused is false at this point, including when it was already false
        // on entry: the phase advances, the prompt is reloaded on the next draw, and all type-19
        // hints are removed.
        if (!tutorialPaused)
        {
            promptLoaded = false;
            phase++;
            entity = Entity.activeHead;
            do
            {
                if (entity == null)
                    break;
                if (entity.type == 19)
                    entity.alive = false;
                entity = entity.next;
            } while (true);
        }
    }

    /**
     * Sets the frame mode (GameFlow.duelPhase) and runs its entry actions.
     */
    public static final void setMode(byte mode)
    {
        GameFlow.duelPhase = mode;
        switch (GameFlow.duelPhase)
        {
        case 2: // '\002'
            // keyState is cleared so the fight starts with no pending key bits.
            MainCanvas.keyState = 0;
            break;

        case 3: // '\003'
            // setState(enemy, 10) also removes an enemy with no health outside game mode 2.
            setState(enemy, 10);
            if (GameFlow.gameMode == 1 || GameFlow.gameMode == 2)
                actionTimer = 25;
            break;

        case 4: // '\004'
            // Player defeat plays state 10 and asks GameFlow for screen 2.
            setState(player, 10);
            GameFlow.advanceScreen(2);
            break;
        }
    }

    /**
     * Gives every type-17 entity the enemy type for the current level (1, 3, 4, 5 or 6), swapping
     * sprite image 12 for that type's sheet, and moves ObjectFactory.player next to it; other
     * levels keep type 17. The energy meter is emptied at the end.
     */
    public static final void assignEnemyTypes()
    {
        for (Entity entity = Entity.activeHead; entity != null; entity = entity.next)
            if (entity.type == 17)
            {
                // One unit inside the 9000 range, so strict tests such as posX > enemy.posX - 9000
                // already pass.
                ObjectFactory.player.posX = entity.posX - 9000 + 1;
                switch (GameFlow.levelIndex)
                {
                case 1: // '\001'
                    GameAssets.releaseImage(12);
                    GameAssets.getImage(15);
                    entity.type = 27;
                    entity.spriteIndex = 15;
                    Entity.setAnimation(entity, 0);
                    break;

                case 3: // '\003'
                    GameAssets.releaseImage(12);
                    GameAssets.getImage(17);
                    entity.type = 36;
                    entity.spriteIndex = 17;
                    Entity.setAnimation(entity, 0);
                    break;

                case 4: // '\004'
                    GameAssets.releaseImage(12);
                    GameAssets.getImage(17);
                    entity.type = 8;
                    entity.spriteIndex = 17;
                    Entity.setAnimation(entity, 0);
                    break;

                case 5: // '\005'
                    GameAssets.releaseImage(12);
                    GameAssets.getImage(17);
                    entity.type = 13;
                    entity.spriteIndex = 17;
                    Entity.setAnimation(entity, 0);
                    break;

                case 6: // '\006'
                    GameAssets.releaseImage(12);
                    GameAssets.getImage(38);
                    GameAssets.getImage(17);
                    GameAssets.getImage(46);
                    entity.type = 72;
                    entity.spriteIndex = 46;
                    Entity.setAnimation(entity, 0);
                    break;

                default:
                    break;
                }
            }

        energy = 0;
    }

    /**
     * Draws back to front: map, particle layer 1, entities, text bars, HUD, the remaining
     * particles, then the tutorial prompt on top.
     */
    public static final void render(Graphics g)
    {
        TileMap.render(g);
        ParticleSystem.renderLayer(g, 1);
        Entity.renderAll(g);
        TextListBox.drawBars(g);
        HudOverlay.drawHud(g);
        ParticleSystem.render(g);
        if (tutorialPaused)
        {
            renderPrompt(g);
            // Soft keys appear only for the message-only phases that advancePhase dismisses with
            // 0x40 or 0x2000.
            if (enemy.type == 28 && (phase == -1 || phase == 6))
                GameFlow.renderSoftKeys(g, 1);
        }
    }

    /**
     * Loads the prompt text once per phase and draws it every frame; advancePhase clears
     * promptLoaded when the phase moves on. Type 28 reads id 289 + phase (288 for phase -1),
     * others 297 + phase - 1 (297 for type 17's phase 1).
     */
    public static final void renderPrompt(Graphics g)
    {
        if (!promptLoaded)
        {
            TextListBox.reset();
            if (enemy.type == 28)
                TextListBox.loadTextById(289 + phase);
            else
                TextListBox.loadTextById(297 + (phase - 1));
            promptLoaded = true;
        }
        TextListBox.drawDefaultList(g);
    }

    /**
     * Lets other threads run through a single Thread.yield call.
     */
    public static final void yieldCpu()
    {
        Thread.yield();
    }

}
