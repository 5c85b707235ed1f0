/*
 * Runs the in-level game world from shared static state. loadLevel resets counters and loads a
 * map, createEntity builds and configures entities, and setEntityState applies the side effects of
 * leaving or entering a state. Each frame, updateFrame calls updateWaves and updateSpawners, then
 * Entity.updateAll and updateEntities, then clears the gathered attack targets and repositions the
 * two hit boxes, the HUD values and the camera; renderWorld draws the result. handleCollision
 * reacts to contacts and, through playerAttack, killEntity and dropLoot, applies damage, deaths
 * and coin drops. The player, the frontBox and rearBox hit boxes with their target lists, the
 * prompt panel and the wave counters are shared by all these methods, and loadLevel has to run
 * before updateFrame because updateFrame dereferences the player and both boxes.
 */
import javax.microedition.lcdui.Graphics;

public final class ObjectFactory
{
    /**
     * Horizontal strike distance per entity type, in 1/256-unit fixed point (10240 is 40 units),
     * compared with the absolute x gap to the player in updateEntities. Types without an entry
     * stay 0, and since no absolute gap is below 0 they are never in strike range.
     */
    public static int[] attackRange = new int[129];
    /**
     * Per-type distance at which an entity notices the player, in the same units as attackRange.
     * loadLevel reassigns ten entries on every load, and in levelMode 6 it sets every entry to
     * Integer.MAX_VALUE so the distance test passes for any gap.
     */
    public static int[] sightRange = new int[129];
    /**
     * Packed 4-bit weights, one per entity type, read with GameUtil.getNibble; filled once in the
     * static block below.
     */
    public static int[] lootCoins = GameUtil.newNibbleArray(129);
    /**
     * Set by the map load, not in this class: loadLevel nulls it and reads player.posX right after
     * TileMap.loadTilemap returns, and renderWorld tests it for null. Its pivotY works as health:
     * damagePlayer subtracts from it, updateFrame ends the attempt at 0 or below, and the HUD maps
     * 100 to a full bar of 256.
     */
    public static Entity player = null;
    /**
     * Type-111 hit box on the player's facing side, created in loadLevel and moved every frame in
     * updateFrame; handleCollision adds enemies touching it to frontTargets.
     */
    public static Entity frontBox = null;
    /**
     * Type-125 hit box on the side the player faces away from; handleCollision adds enemies
     * touching it to rearTargets.
     */
    public static Entity rearBox = null;
    /**
     * Number of valid entries in frontTargets and rearTargets. handleCollision stores a target
     * only while the count is below 8, updateFrame resets both counts to 0 after updateEntities,
     * and player states 9, 17 and 19 loop over the first count entries.
     */
    public static int frontTargetCount = 0;
    public static int rearTargetCount = 0;
    /**
     * Fixed capacity of 8; slots at or above the matching count hold stale references and are not
     * read.
     */
    public static Entity[] frontTargets = new Entity[8];
    public static Entity[] rearTargets = new Entity[8];
    /**
     * Entity drawn inside the prompt panel: a type-19 sign chosen in updateEntities, or a type-19
     * spawned for the rope prompt. Leaving player state 21 marks it dead and nulls this field, so
     * a sign that started a prompt is removed with it.
     */
    public static Entity focusEntity = null;
    /**
     * Active prompt step. Player state 21 reads it to pick the one key that ends the prompt, and
     * the entry into state 21 reads it to decide whether the player is frozen. loadLevel sets -1,
     * which no case handles; signs set it to their dirFlag minus 1, and the rope prompt uses 7 and
     * then 8.
     */
    public static int promptPhase = -1;
    /**
     * Set by the first boost in state 6, cleared on every entry into state 4 and by each stomp in
     * playerAttack. While it is true, the airborne state 1 will not enter state 6.
     */
    public static boolean doubleJumpUsed = false;
    /**
     * Live count of type-22 enemies with dirFlag 69 made by updateSpawners in levelMode 1; new
     * ones spawn only while it is below 6. It drops when one leaves the wide band around the view,
     * and, floored at 0, whenever any type 22 enters state 253.
     */
    public static int activeSpawns = 0;
    public static int phaseCounter = 0; // per-attempt counter, cleared on a retry
    /**
     * Points from coin pickups (10 each) and type-6 touches (250); updateFrame copies it to
     * HudOverlay.targetValue every frame.
     */
    public static int score = 0;
    /**
     * Coins collected this level; updateFrame shows it as a percentage of totalLootCoins.
     */
    public static int coinCount = 0;
    /**
     * Raised in this class only when the player touches an idle type-6 entity.
     */
    public static int killCount = 0;
    /**
     * Sum of the lootCoins weights of what can drop coins this level, built by createEntity and,
     * in wave levels, by loadLevel from the type-51 markers. It is the denominator of the HUD coin
     * percentage.
     */
    public static int totalLootCoins = 0;
    /**
     * Counts type-6 entities created since the last loadLevel.
     */
    public static int platformCount = 0;
    /**
     * Raised once per entity by killEntity, which ignores entities already in state 253.
     */
    public static int deathCount = 0;
    /**
     * Kills made by the rear attack, player state 17.
     */
    public static int stompCount = 0;
    /**
     * Frames during which damagePlayer has no effect. Entering player state 13 or 22 and
     * restoreLevelState set 32, a type-49 pickup sets 240, and updateFrame counts it down to 0.
     * While it is above 0, type-16 enemies also do not start their wind-up.
     */
    public static int hitCooldown = 0;
    /**
     * Set to 64 when the rope prompt starts.
     */
    public static int promptTimer = 0;
    /**
     * Frames of boost from a type-50 pickup (240), counted down in updateFrame. While above 0 the
     * idle player emits trail particles and the special attack, state 19, does not drain the
     * right-hand bar.
     */
    public static int speedBoostTimer = 0;
    /**
     * When non-zero, the next updateFrame starts the cutscene with this id, clears it, switches to
     * screen 3 and skips the rest of that frame.
     */
    public static int pendingTransition = 0;
    /**
     * Set together with a 240-frame hitCooldown by a type-49 pickup. While true the player emits
     * particles over its box, and updateFrame clears it once hitCooldown reaches 0, so immunity
     * and effect end on the same frame.
     */
    public static boolean earthquake = false;
    /**
     * The camera lead distance in facing direction. 8960 is 35 units.
     */
    public static int cameraLead = 8960;
    /**
     * Level behaviour selector read in many places: 1 and 2 run the two spawners in
     * updateSpawners, 4 and 5 add a type-127 entity in loadLevel, 6 runs the wave system, and 7 is
     * the exit countdown that follows it.
     */
    public static int levelMode = 0;
    public static int spawnFlags = 0; // set by a type-14 map object with a non-zero p4; never read
    /**
     * Current wave. updateWaves raises it when the kills of the current wave equal its spawn
     * count, then activates the type-51 markers whose subState equals the new value.
     */
    public static int waveNumber = 0;
    /**
     * Kills counted by killEntity in levelMode 6 since the wave last advanced.
     */
    public static int waveKills = 0;
    /**
     * Enemy markers activated for the current wave; the wave ends when waveKills equals it.
     */
    public static int waveSpawnCount = 0;
    /**
     * Frames left in levelMode 7 before the exit entity appears; loadLevel sets 64 for wave
     * levels.
     */
    public static int exitTimer = 0;
    /**
     * Recomputed by updateWaves whenever it is 0, and decremented by killEntity in levelMode 6.
     */
    public static int waveEnemyTotal = 0;
    /**
     * Running total of enemy markers counted by updateWaves; only loadLevel resets it.
     */
    public static int enemyTally = 0;
    /**
     * Rope swing pose from 0 to 4, 2 being the centre. Left and right keys step it by one, and the
     * rope update rederives it from the rope end's position on frames with no key down.
     */
    public static int swingPose = 2;
    /**
     * Set during a frame by any type-20 strip that crosses the player's head or feet, and cleared
     * at the end of the player's own update. Whether a strip comes before or after the player in
     * the entity list, the flag survives until the player's next update reads it.
     */
    public static boolean stripAtHead = false;
    public static boolean stripBelowFeet = false;
    /**
     * When set, the next entry into player state 0 keeps the current velocity and clears the flag;
     * entry into state 13 also keeps velocity while it is set.
     */
    public static boolean skipStop = false;
    public static boolean spareFlag = false;
    public static int bonusCounter = 0;
    /**
     * Level id that loadLevel uses instead of world × 10 + level while TileMap.cutsceneActive is
     * true in gameMode 0.
     */
    public static int forcedLevel = 0;
    /**
     * Checkpoint that restoreLevelState returns the player to. loadLevel stores the start position
     * and facing, and a type-47 entity replaces the position, but not the facing, when the player
     * reaches it.
     */
    public static int savedX = 0;
    public static int savedY = 0;
    public static int savedFacing = 1;
    /**
     * Wall-clock start of play, stamped on the first updateFrame after a load rather than in
     * loadLevel, so time spent loading the map is excluded.
     */
    public static long levelStartTime = 0L;
    public static boolean timerStarted = false;
    /**
     * Panel sizes as fixed percentages of the screen. Being static final, they are computed once
     * when the class is first initialised, so MainCanvas.screenWidth and screenHeight must already
     * hold the real screen size by then. On a 240 × 320 screen panelWide is 76 and panelShort is
     * 64.
     */
    public static final int panelWide = MainCanvas.screenWidth * 32 / 100;
    public static final int panelShort = MainCanvas.screenHeight * 20 / 100;
    public static final int panelNarrow = MainCanvas.screenWidth * 24 / 100;
    public static final int panelTall = MainCanvas.screenHeight * 29 / 100;
    /**
     * Current panel size. renderWorld moves panelHeight toward panelTargetHeight with a step of 15
     * on each drawn frame, and the panel contents and prompt keys only work once the two are
     * equal.
     */
    public static int panelWidth = 0;
    public static int panelHeight = 0;
    public static int panelTargetHeight = 0;
    /**
     * Nine x positions, one per wave slot, read by spawnWave.
     */
    public static int[] spawnOffsets = new int[9];
    /**
     * Four y positions, one per spawn group; spawnWave overwrites all four each time it creates a
     * marker, choosing the level 2 set or these defaults.
     */
    public static int[] spawnHeights = new int[4];
    /**
     * Kills across all waves of a level, reset by loadLevel in levelMode 6.
     */
    public static int totalWaveKills;
    
    static
    {
        // A weight is the number of coins dropLoot scatters for that type, and it is summed into
        // totalLootCoins. Each value must fit in a nibble (0 to 15). Types never set default to 0.
        GameUtil.setNibble(lootCoins, 35, 3);
        GameUtil.setNibble(lootCoins, 23, 3);
        GameUtil.setNibble(lootCoins, 22, 3);
        GameUtil.setNibble(lootCoins, 43, 3);
        GameUtil.setNibble(lootCoins, 1, 3);
        GameUtil.setNibble(lootCoins, 16, 3);
        GameUtil.setNibble(lootCoins, 7, 3);
        GameUtil.setNibble(lootCoins, 2, 5);
        GameUtil.setNibble(lootCoins, 45, 5);
        GameUtil.setNibble(lootCoins, 44, 5);
        GameUtil.setNibble(lootCoins, 10, 5);
        GameUtil.setNibble(lootCoins, 17, 10);
        GameUtil.setNibble(lootCoins, 8, 10);
        GameUtil.setNibble(lootCoins, 13, 10);
        GameUtil.setNibble(lootCoins, 36, 10);
        GameUtil.setNibble(lootCoins, 72, 0);
        GameUtil.setNibble(lootCoins, 6, 10);
        // attackRange is set once here for the whole run, unlike sightRange, which loadLevel
        // reassigns. Type 35 has the shortest reach: 5632 is 22 units; types 22 and 23 reach
        // 16384, 64 units.
        ObjectFactory.attackRange[1] = 10240;
        ObjectFactory.attackRange[7] = 8192;
        ObjectFactory.attackRange[2] = 10240;
        ObjectFactory.attackRange[12] = 8192;
        ObjectFactory.attackRange[16] = 8192;
        ObjectFactory.attackRange[22] = 16384;
        ObjectFactory.attackRange[23] = 16384;
        ObjectFactory.attackRange[35] = 5632;
        // Slot x positions in fixed point: slots 0, 2, 4 and 6 lie between 475 and 495 units,
        // slots 1, 3, 5 and 7 between 200 and 229 units, and slot 8 at 325 units.
        ObjectFactory.spawnOffsets[0] = 126720;
        ObjectFactory.spawnOffsets[1] = 51200;
        ObjectFactory.spawnOffsets[2] = 121600;
        ObjectFactory.spawnOffsets[3] = 57856;
        ObjectFactory.spawnOffsets[4] = 126208;
        ObjectFactory.spawnOffsets[5] = 58624;
        ObjectFactory.spawnOffsets[6] = 123648;
        ObjectFactory.spawnOffsets[7] = 53248;
        ObjectFactory.spawnOffsets[8] = 83200;
        // Group 0 is at 163 units and group 3 at -40 units; these are the same values spawnWave
        // writes back outside level 2.
        ObjectFactory.spawnHeights[0] = 41728;
        ObjectFactory.spawnHeights[1] = 23040;
        ObjectFactory.spawnHeights[2] = 3328;
        ObjectFactory.spawnHeights[3] = -10240;
        ObjectFactory.totalWaveKills = 0;
    }
    
    /**
     * Resets the per-level counters and flags, loads the map for the computed level id, then
     * builds what every level needs: the checkpoint snapshot, the two attack hit boxes, the sight
     * ranges and the setup for the current levelMode. It finishes with setEntityState(player, -1,
     * 0); an old state of -1 matches no exit case, so only the idle entry runs, which restores the
     * player's box and stops it. setEntityState does not write player.state itself.
     */
    public static final void loadLevel(final int worldNumber, final int levelNumber)
    {
        int levelId = worldNumber;
        if (levelNumber == 1)
        {
            // Only the first level of a world calls StageResult.resetStats, so later levels keep
            // whatever StageResult already holds.
            StageResult.resetStats();
        }
        // The references are rebuilt below; the player is expected to come back from the map load.
        ObjectFactory.player = null;
        ObjectFactory.frontBox = null;
        ObjectFactory.rearBox = null;
        ObjectFactory.stripAtHead = false;
        ObjectFactory.stripBelowFeet = false;
        ObjectFactory.skipStop = false;
        ObjectFactory.doubleJumpUsed = false;
        ObjectFactory.earthquake = false;
        ObjectFactory.frontTargetCount = 0;
        ObjectFactory.rearTargetCount = 0;
        ObjectFactory.promptPhase = -1;
        ObjectFactory.cameraLead = 8960;
        ObjectFactory.hitCooldown = 0;
        ObjectFactory.promptTimer = 0;
        ObjectFactory.speedBoostTimer = 0;
        ObjectFactory.timerStarted = false;
        ObjectFactory.levelStartTime = 0L;
        // These totals are zeroed before TileMap.loadTilemap, so any createEntity calls made while
        // the map loads count toward this level.
        ObjectFactory.totalLootCoins = 0;
        ObjectFactory.platformCount = 0;
        ObjectFactory.killCount = 0;
        ObjectFactory.coinCount = 0;
        ObjectFactory.deathCount = 0;
        ObjectFactory.stompCount = 0;
        // Reset HUD data
        HudOverlay.phase = 0;
        ObjectFactory.panelWidth = 0;
        ObjectFactory.panelHeight = 0;
        ObjectFactory.panelTargetHeight = 0;
        HudOverlay.rightBarLevel = 0;
        if (GameFlow.gameMode == 0)
        {
            if (TileMap.cutsceneActive)
            {
                levelId = ObjectFactory.forcedLevel;
            }
            else
            {
                // levelId is world × 10 + level, so world 2 level 3 loads 23. While a cutscene is
                // active, forcedLevel loads instead. Modes other than 0 pass worldNumber unchanged.
                levelId = worldNumber * 10 + levelNumber;
            }
        }
        new StringBuffer().append("Attemping to load level: ").append(levelId).toString();
        // After this call player must be non-null, since the next statements read its position and
        // facing. levelMode is also first read after the load, so whatever value it holds then
        // selects the branch of the switch below.
        TileMap.loadTilemap(levelId);
        // Seeds the checkpoint with the start position and facing, so restoreLevelState has a
        // target before any type-47 entity is reached.
        ObjectFactory.savedX = ObjectFactory.player.posX;
        ObjectFactory.savedY = ObjectFactory.player.posY;
        ObjectFactory.savedFacing = ObjectFactory.player.subState;
        // Both boxes are linked with mode 0 (Entity.spawnFirst). Their widths are written into
        // spriteBoxWidth, which is indexed by type and so shared by every entity of that type;
        // updateFrame recomputes the front width each frame, while the rear keeps 20.
        ObjectFactory.frontBox = spawnEntity(111, 0, 0, 0);
        ObjectFactory.rearBox = spawnEntity(125, 0, 0, 0);
        GameAssets.spriteBoxWidth[ObjectFactory.frontBox.type] = 32;
        GameAssets.spriteBoxWidth[ObjectFactory.rearBox.type] = 20;
        Viewport.setScrollRates(128, 128);
        // Only these ten types are reassigned on a load; every other entry keeps whatever value it
        // already had. Type 7, for example, sees 45056, which is 176 units, and type 22 sees
        // 24576, 96 units.
        ObjectFactory.sightRange[1] = 32768;
        ObjectFactory.sightRange[7] = 45056;
        ObjectFactory.sightRange[2] = 32768;
        ObjectFactory.sightRange[12] = 32768;
        ObjectFactory.sightRange[16] = 32768;
        ObjectFactory.sightRange[22] = 24576;
        ObjectFactory.sightRange[23] = 40960;
        ObjectFactory.sightRange[35] = 32768;
        ObjectFactory.sightRange[43] = 32768;
        ObjectFactory.sightRange[44] = 32768;
        switch (ObjectFactory.levelMode)
        {
            // Modes 4 and 5 add one type-127 entity through mode 1 and place it with
            // alignToPlayer; restoreLevelState places it again after a respawn.
            case 4:
            case 5:
            {
                alignToPlayer(spawnEntity(127, 1, 0, 0));
                break;
            }
            // Wave levels clear all wave counters and give the exit countdown 64 frames. Every
            // sight range becomes Integer.MAX_VALUE, so enemies notice the player from any
            // distance as long as the row and facing tests pass.
            case 6:
            {
                ObjectFactory.totalWaveKills = 0;
                ObjectFactory.waveKills = 0;
                ObjectFactory.waveNumber = 0;
                ObjectFactory.waveSpawnCount = 0;
                ObjectFactory.exitTimer = 64;
                ObjectFactory.waveEnemyTotal = 0;
                ObjectFactory.enemyTally = 0;
                for (int index = 0; index < 129; ++index)
                {
                    ObjectFactory.sightRange[index] = Integer.MAX_VALUE;
                }
                // Enemy coins are counted here from each type-51 marker's dirFlag, the type it
                // will spawn, because createEntity leaves enemies out of the sum while levelMode
                // is 6. Three markers for type 45, weight 5, add 3 × 5 = 15.
                for (Entity entity = Entity.activeHead; entity != null; entity = entity.next)
                {
                    if (entity.type == 51)
                    {
                        ObjectFactory.totalLootCoins += GameUtil.getNibble(ObjectFactory.lootCoins, entity.dirFlag);
                    }
                }
                break;
            }
            default:
            {
                // Other modes only reset the levelMode 1 spawn count.
                ObjectFactory.activeSpawns = 0;
                break;
            }
        }
        setEntityState(ObjectFactory.player, -1, 0);
    }
    
    /**
     * Returns the player to the saved checkpoint with health 100, 32 frames of hit immunity and a
     * queued idle state, then walks the entity list. Projectile and hazard types are marked dead,
     * the listed entities that still have pivotY above 0 go back to their packed spawn point,
     * levelMode 1 spawner enemies are removed and the type-127 entity is placed again. Finally the
     * camera is snapped onto the player with setCenter rather than eased there.
     */
    public static final void restoreLevelState()
    {
        ObjectFactory.player.pivotY = 100;
        ObjectFactory.player.posX = ObjectFactory.savedX;
        ObjectFactory.player.posY = ObjectFactory.savedY;
        ObjectFactory.player.subState = ObjectFactory.savedFacing;
        ObjectFactory.hitCooldown = 32;
        ObjectFactory.player.nextState = 0;
        // Bit 0x2 is what the fall-out branch of updateEntities sets on a falling entity; clearing
        // it makes the player subject to that check again after the respawn.
        if ((ObjectFactory.player.flags & 0x2) != 0x0)
        {
            ObjectFactory.player.flags &= 0xFFFFFFFD;
        }
        for (Entity n = Entity.activeHead; n != null; n = n.next)
        {
            switch (n.type)
            {
                case 5:
                case 90:
                case 93:
                case 101:
                case 102:
                case 107:
                case 123:
                {
                    // Besides being marked dead, these are placed MainCanvas.fixedHeight below the
                    // player, away from the respawn point.
                    n.posY = ObjectFactory.player.posY + MainCanvas.fixedHeight;
                    n.alive = false;
                    break;
                }
                case 8:
                case 13:
                case 17:
                case 27:
                case 28:
                case 36:
                case 72:
                {
                    // Only entities of these types whose pivotY is still above 0 are moved. accumY
                    // holds the spawn point with whole-unit x in its top 16 bits and whole-unit y
                    // in its low 16 bits: accumY 0x00140020 gives posX 5120 (20 units) and posY
                    // 8192 (32 units).
                    if (n.pivotY > 0)
                    {
                        // The spawn position is packed into accumY
                        n.posX = n.accumY >>> 8 & ~0xFF;
                        n.posY = n.accumY << 8 & 0xFFFFFF;
                        Entity.setAnimation(n, 0);
                    }
                    break;
                }
                case 22:
                {
                    // Only the dirFlag 69 enemies created by the levelMode 1 spawner are cleared.
                    if (ObjectFactory.levelMode == 1 && n.dirFlag == 69)
                    {
                        n.posY = ObjectFactory.player.posY + MainCanvas.fixedHeight;
                        n.alive = false;
                    }
                    break;
                }
                case 127:
                {
                    alignToPlayer(n);
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
        // Same target as the camera in updateFrame, without the parent offset. Facing -1 with the
        // default lead and width 12 gives player.posX - 8960 + 1536.
        Viewport.setCenter(ObjectFactory.player.posX + ObjectFactory.cameraLead * ObjectFactory.player.subState + (GameAssets.spriteBoxWidth[ObjectFactory.player.type] >> 1 << 8), ObjectFactory.player.posY);
    }
    
    /**
     * Applies the same rules as damagePlayer; enemy contacts and strikes in this class come
     * through here with the hitting entity as source.
     */
    public static final void damagePlayerFrom(final int amount, final Entity source)
    {
        damagePlayer(amount);
    }
    
    /**
     * Subtracts amount from the player's health (pivotY) and queues state 13, whose entry sets
     * hitCooldown to 32, so further hits are ignored for 32 frames; with health 100 a 25-point
     * blast leaves 75. Nothing happens during state 19, while hitCooldown is above 0 or while
     * MainCanvas.toggleOneEnabled is set. Health may go below 0, and updateFrame ends the attempt
     * at 0 or less.
     */
    public static final void damagePlayer(final int amount)
    {
        if (ObjectFactory.player.state == 19)
        {
            return;
        }
        if (ObjectFactory.hitCooldown > 0 || MainCanvas.toggleOneEnabled)
        {
            return;
        }
        ObjectFactory.player.pivotY -= amount;
        ObjectFactory.player.nextState = 13;
        // repeatKeyState is what the airborne state 1 copies into keyState to carry a held key
        // into a grab; clearing it stops that from happening after a hit.
        MainCanvas.repeatKeyState = 0;
    }
    
    /**
     * Returns the entity type for a wave slot, or -1 for an empty slot. mapClass (0 to 3) picks
     * the family and sizeClass (0 to 2) the slot kind; other values yield -1. Each branch compares
     * roll against rising thresholds, so a higher roll gives a later type: for mapClass 0 and
     * sizeClass 0 a roll of 85 returns 23. Thresholds of 100 are only reached when the wave offset
     * lifts the roll, because baseRoll alone is always below 100.
     */
    public static final int pickEnemyType(final int mapClass, final int sizeClass)
    {
        // baseRoll is reduced mod 100, and the wave number is added on top, so later waves
        // reach the higher thresholds. Past wave 50 the offset stops growing. At wave 60 with a
        // base of 25: 25 + 60 - 10 = 75.
        final int baseRoll = (GameFlow.frameCount + GameUtil.randomInt(100)) % 100;
        int roll = baseRoll + ObjectFactory.waveNumber;
        if (ObjectFactory.waveNumber > 50)
        {
            roll -= ObjectFactory.waveNumber - 50;
        }
        switch (mapClass)
        {
            case 0:
            {
                switch (sizeClass)
                {
                    case 0:
                    {
                        if (roll < 30)
                        {
                            return -1;
                        }
                        if (roll < 70)
                        {
                            return 35;
                        }
                        if (roll < 90)
                        {
                            return 23;
                        }
                        if (roll < 100)
                        {
                            return 22;
                        }
                        return 43;
                    }
                    case 1:
                    {
                        if (roll < 80)
                        {
                            return 35;
                        }
                        return 23;
                    }
                    case 2:
                    {
                        if (roll < 40)
                        {
                            return -1;
                        }
                        if (roll < 80)
                        {
                            return 22;
                        }
                        return 43;
                    }
                    default:
                    {
                        return -1;
                    }
                }
            }
            // mapClass 1 draws from types 1, 7 and 16; mapClass 2 from types 2, 44 and 45, with
            // spawnWave splitting 2 into 44 or 45.
            case 1:
            {
                switch (sizeClass)
                {
                    case 0:
                    {
                        if (roll < 30)
                        {
                            return -1;
                        }
                        if (roll < 70)
                        {
                            return 1;
                        }
                        if (roll < 90)
                        {
                            return 7;
                        }
                        return 16;
                    }
                    case 1:
                    {
                        if (roll < 70)
                        {
                            return 1;
                        }
                        return 16;
                    }
                    case 2:
                    {
                        if (roll < 30)
                        {
                            return -1;
                        }
                        return 7;
                    }
                    default:
                    {
                        return -1;
                    }
                }
            }
            case 2:
            {
                switch (sizeClass)
                {
                    case 0:
                    {
                        if (roll < 50)
                        {
                            return -1;
                        }
                        if (roll < 70)
                        {
                            return 2;
                        }
                        if (roll < 90)
                        {
                            return 44;
                        }
                        return 45;
                    }
                    case 1:
                    {
                        if (roll < 80)
                        {
                            return 2;
                        }
                        return 44;
                    }
                    case 2:
                    {
                        if (roll < 30)
                        {
                            return -1;
                        }
                        return 45;
                    }
                    default:
                    {
                        return -1;
                    }
                }
            }
            // mapClass 3 returns type 6 for slot kinds 0 and 1; spawnWave turns some of those into
            // types 48, 49 and 50 by slot.
            case 3:
            {
                switch (sizeClass)
                {
                    case 0:
                    case 1:
                    {
                        return 6;
                    }
                    default:
                    {
                        return -1;
                    }
                }
            }
            default:
            {
                break;
            }
        }
        return -1;
    }
    
    /**
     * Creates one type-51 marker for each non-empty slot of a nine-slot layout. The marker's
     * dirFlag holds the type to spawn and its subState the current waveNumber, so when called from
     * updateWaves the activation loop that follows switches it on at once. With levelIndex 1 (n =
     * 0), waves below 5 use class 0, wave 5 class 3, 6 to 9 class 1, wave 10 class 3, 11 to 14
     * class 2, wave 15 class 3, and later waves a class from GameUtil.randomInt(3).
     */
    public static final void spawnWave()
    {
        int spawnChoice = 0;
        // With levelIndex 2, n is 5, so wave 0 already uses class 3 and every boundary comes five
        // waves sooner.
        final int n = (GameFlow.levelIndex - 1) * 5;
        int mapClass;
        if (ObjectFactory.waveNumber < 5 - n)
        {
            mapClass = 0;
        }
        else if (ObjectFactory.waveNumber == 5 - n)
        {
            mapClass = 3;
        }
        else if (ObjectFactory.waveNumber < 10 - n)
        {
            mapClass = 1;
        }
        else if (ObjectFactory.waveNumber == 10 - n)
        {
            mapClass = 3;
        }
        else if (ObjectFactory.waveNumber < 15 - n)
        {
            mapClass = 2;
        }
        else if (ObjectFactory.waveNumber == 15 - n)
        {
            mapClass = 3;
        }
        else
        {
            mapClass = GameUtil.randomInt(3);
        }
        int spawned = 0;
        for (int waveSlot = 0; waveSlot < 9; ++waveSlot)
        {
            // Slot kinds: slots 0, 1, 4, 5 and 8 use kind 0, slots 2 and 3 kind 1, and slots 6 and
            // 7 kind 2.
            if (waveSlot == 0 || waveSlot == 1 || waveSlot == 4 || waveSlot == 5 || waveSlot == 8)
            {
                spawnChoice = pickEnemyType(mapClass, 0);
            }
            else if (waveSlot == 2 || waveSlot == 3)
            {
                spawnChoice = pickEnemyType(mapClass, 1);
            }
            else
            {
                spawnChoice = pickEnemyType(mapClass, 2);
            }
            // pickEnemyType gives type 2 only for mapClass 2; here it becomes 44 or 45 from a
            // GameUtil.randomInt(2) roll.
            if (spawnChoice == 2)
            {
                if (GameUtil.randomInt(2) == 0)
                {
                    spawnChoice = 44;
                }
                else
                {
                    spawnChoice = 45;
                }
            }
            // The spawn group picks the height: slots 0 to 3 use group 0, slots 4 and 5 group 1,
            // slots 6 and 7 group 2, and slot 8 group 3.
            int spawnGroup = 0;
            if (waveSlot < 4)
            {
                spawnGroup = 0;
            }
            else if (waveSlot < 6)
            {
                spawnGroup = 1;
            }
            else if (waveSlot < 8)
            {
                spawnGroup = 2;
            }
            else
            {
                spawnGroup = 3;
            }
            // Type 6 from mapClass 3 becomes 49 in slot 8, 48 in slot 2 and 50 in slot 3, and
            // stays 6 in slots 0, 1, 4 and 5; slots 6 and 7 are empty for that class.
            if (spawnChoice == 6)
            {
                if (waveSlot == 8)
                {
                    spawnChoice = 49;
                }
                if (waveSlot == 2)
                {
                    spawnChoice = 48;
                }
                if (waveSlot == 3)
                {
                    spawnChoice = 50;
                }
            }
            if (spawnChoice != -1)
            {
                // The heights are rewritten for every marker created, with the level 2 set or the
                // defaults from the static block.
                if (GameFlow.levelIndex == 2)
                {
                    ObjectFactory.spawnHeights[0] = 96000;
                    ObjectFactory.spawnHeights[1] = 96000;
                    ObjectFactory.spawnHeights[2] = 66560;
                    ObjectFactory.spawnHeights[3] = 66560;
                }
                else
                {
                    ObjectFactory.spawnHeights[0] = 41728;
                    ObjectFactory.spawnHeights[1] = 23040;
                    ObjectFactory.spawnHeights[2] = 3328;
                    ObjectFactory.spawnHeights[3] = -10240;
                }
                // In level 2, slots whose x offset is at least 76800 (300 units), which are slots
                // 0, 2, 4, 6 and 8, are moved 25600 (100 units) further right.
                if (GameFlow.levelIndex == 2 && (GameFlow.levelIndex != 2 || ObjectFactory.spawnOffsets[waveSlot] >= 76800))
                {
                    // Mode 0 links the marker through Entity.spawnFirst; the entity it later
                    // spawns is inserted after the player.
                    createEntity(51, 0, ObjectFactory.spawnOffsets[waveSlot] + 25600, ObjectFactory.spawnHeights[spawnGroup], ObjectFactory.waveNumber, spawnChoice, 0, 0, 0, 0);
                }
                else
                {
                    createEntity(51, 0, ObjectFactory.spawnOffsets[waveSlot], ObjectFactory.spawnHeights[spawnGroup], ObjectFactory.waveNumber, spawnChoice, 0, 0, 0, 0);
                }
            }
        }
    }
    
    /**
     * Runs one game frame: an optional level skip, then either a pending cutscene or the full
     * update. Waves and spawners add entities before Entity.updateAll and updateEntities run, the
     * gathered attack targets are cleared only after updateEntities has read them, the death
     * checks come before the hit boxes, HUD values and camera are refreshed, and the prompt
     * panel's focus entity is positioned last from the updated view.
     */
    public static final void updateFrame()
    {
        // Level skip adds 10000 coins, then ends a wave level by switching to levelMode 7, or
        // otherwise moves the player onto the first type-76 entity, or a type-25 one when no type
        // 76 exists; touching either calls GameFlow.advanceScreen in handleCollision.
        if (MainCanvas.levelSkipEnabled)
        {
            ObjectFactory.coinCount += 10000;
            if (ObjectFactory.levelMode == 6)
            {
                ObjectFactory.levelMode = 7;
            }
            else
            {
                Entity target = Entity.findByType(76);
                if (target == null)
                {
                    target = Entity.findByType(25);
                }
                if (target != null)
                {
                    ObjectFactory.player.posX = target.posX;
                    ObjectFactory.player.posY = target.posY;
                }
            }
            MainCanvas.levelSkipEnabled = false;
        }
        if (ObjectFactory.pendingTransition != 0)
        {
            // Returning here skips every update, so nothing moves on the frame the cutscene
            // starts.
            CutscenePlayer.start(ObjectFactory.pendingTransition, 0, 0, 1);
            ObjectFactory.pendingTransition = 0;
            GameFlow.advanceScreen(3);
            return;
        }
        TileMap.updateRects(Viewport.viewX);
        updateWaves();
        updateSpawners();
        if (!ObjectFactory.timerStarted)
        {
            ObjectFactory.levelStartTime = System.currentTimeMillis();
            ObjectFactory.timerStarted = true;
        }
        ParticleSystem.update();
        Entity.updateAll();
        updateEntities();
        // Cleared after updateEntities has used them, so the states of the next frame act only on
        // targets gathered after this point.
        ObjectFactory.frontTargetCount = 0;
        ObjectFactory.rearTargetCount = 0;
        // Keeps x between minScrollX - fixedCenterX and maxScrollX + fixedCenterX minus the
        // player's width (getRight() in whole units shifted to fixed point), so the player's right
        // edge stays inside the scroll range widened by fixedCenterX on each side.
        ObjectFactory.player.posX = GameUtil.clamp(ObjectFactory.player.posX, Viewport.minScrollX - MainCanvas.fixedCenterX, Viewport.maxScrollX + MainCanvas.fixedCenterX - (ObjectFactory.player.getRight() << 8));
        if (ObjectFactory.hitCooldown > 0)
        {
            --ObjectFactory.hitCooldown;
        }
        if (ObjectFactory.speedBoostTimer > 0)
        {
            --ObjectFactory.speedBoostTimer;
        }
        if (ObjectFactory.hitCooldown == 0)
        {
            ObjectFactory.earthquake = false;
        }
        // promptTimer is decremented every frame with no floor. The rope prompt relies on it going
        // negative.
        --ObjectFactory.promptTimer;
        // Death by health: setEntityState(player, state, 0) runs the exit actions of the current
        // state, such as removing a prompt's focus entity, before screen 2 is requested. Returning
        // skips the box, HUD and camera updates for this frame.
        if (ObjectFactory.player.pivotY <= 0)
        {
            setEntityState(ObjectFactory.player, ObjectFactory.player.state, 0);
            GameFlow.advanceScreen(2);
            return;
        }
        // Death by falling: a tile is 16 units, so on a map 20 tiles high the attempt ends once
        // posY exceeds 20 × 16 × 256 = 81920.
        if (ObjectFactory.player.posY > TileMap.mapHeight * 16 << 8)
        {
            setEntityState(ObjectFactory.player, ObjectFactory.player.state, 0);
            GameFlow.advanceScreen(2);
            return;
        }
        if (ObjectFactory.player.state != 19)
        {
            // Front box width is the player's width plus 16 units, or while running (state 3) plus
            // four times the speed in whole units per frame; state 19 uses a fixed 56. Running at
            // velX 1536, 1536 × 8192 / 2048 = 6144, and 6144 >> 8 = 24, so the box is 24 + 12 = 36
            // units wide.
            GameAssets.spriteBoxWidth[ObjectFactory.frontBox.type] = (byte)(((ObjectFactory.player.state == 3) ? (byte)(GameUtil.abs(ObjectFactory.player.velX) * 8192 / 2048 >> 8) : 16) + GameAssets.spriteBoxWidth[ObjectFactory.player.type]);
        }
        else
        {
            GameAssets.spriteBoxWidth[ObjectFactory.frontBox.type] = 56;
        }
        // frontBox is a box on the player's facing side. Facing +1 it starts at player.posX;
        // facing -1 it is shifted left by its extra width. Enemies touching it are gathered into
        // frontTargets (handleCollision type 111), which player states 9 and 19 hit.
        ObjectFactory.frontBox.posX = ObjectFactory.player.posX - ((ObjectFactory.player.subState == 1) ? 0 : (GameAssets.spriteBoxWidth[ObjectFactory.frontBox.type] - GameAssets.spriteBoxWidth[ObjectFactory.player.type] << 8));
        // Centres the front box vertically on the player: half the player's box height down, minus
        // half the front box's own height, both in whole units shifted to fixed point.
        ObjectFactory.frontBox.posY = ObjectFactory.player.posY + (GameAssets.spriteBoxHeight[ObjectFactory.player.type] >> 1 << 8) - (GameAssets.spriteBoxHeight[ObjectFactory.frontBox.type] >> 1 << 8);
        // rearBox is a box on the side opposite the facing. Enemies touching it go into rearTargets
        // (handleCollision type 125), which player states 17 and 19 hit.
        ObjectFactory.rearBox.posX = ObjectFactory.player.posX - ((ObjectFactory.player.subState == -1) ? (-(GameAssets.spriteBoxX[ObjectFactory.player.type] + GameAssets.spriteBoxWidth[ObjectFactory.player.type] << 8)) : (GameAssets.spriteBoxWidth[ObjectFactory.rearBox.type] << 8));
        // Facing +1 the rear box starts 20 units left of the player (posX - 5120 with its width of
        // 20); facing -1 it starts at the player's right edge, posX + (0 + 12) × 256 = posX + 3072
        // with the default box. It shares the front box's y.
        ObjectFactory.rearBox.posY = ObjectFactory.frontBox.posY;
        // Coin percentage: 15 coins of 30 shows 50, and a level with no loot shows 100 without
        // dividing. Health 100 maps to a full bar of 256 and health 50 to 128.
        HudOverlay.displayValue = ((ObjectFactory.totalLootCoins > 0) ? (ObjectFactory.coinCount * 100 / ObjectFactory.totalLootCoins) : 100);
        HudOverlay.leftBarLevel = 256 * ObjectFactory.player.pivotY / 100;
        HudOverlay.targetValue = ObjectFactory.score;
        // The camera leads by cameraLead × facing. The default 8960 is 35 units ahead of the player.
        // Player state 11, and state 3 in levelMode 2, set it to 0 so the view stays centred.
        int posX = ObjectFactory.player.posX + ObjectFactory.cameraLead * ObjectFactory.player.subState + (GameAssets.spriteBoxWidth[ObjectFactory.player.type] >> 1 << 8);
        int posY = ObjectFactory.player.posY;
        // While the player has a parent (on the rope) its position is relative to that parent, so
        // the parent's position is added to aim the camera at the player's world position.
        if (ObjectFactory.player.parent != null)
        {
            posX += ObjectFactory.player.parent.posX;
            posY += ObjectFactory.player.parent.posY;
        }
        Viewport.setTargetCenter(posX, posY);
        Viewport.applyBounds();
        // The focus entity is placed while a state-21 prompt is shown or while the rope prompt
        // runs, that is, the player is on a rope whose dirFlag is 2.
        if ((ObjectFactory.player.state == 21 && ObjectFactory.focusEntity != null) || (ObjectFactory.player.state == 10 && ObjectFactory.player.parent.dirFlag == 2))
        {
            // Bit 0x2 keeps the focus entity hidden; it is cleared once the panel has fully
            // opened, so the symbol appears together with the panel contents.
            if (ObjectFactory.panelHeight == ObjectFactory.panelTargetHeight)
            {
                ObjectFactory.focusEntity.flags &= 0xFFFFFFFD;
            }
            if (ObjectFactory.player.state == 10 && ObjectFactory.player.parent.dirFlag == 2)
            {
                // For the rope prompt the symbol is 6 while the rope moves right and 4 otherwise;
                // renderWorld prints the same value in the panel. The animation is restarted only
                // when the value changes, so it is not reset every frame.
                final int previousSymbol = ObjectFactory.focusEntity.subState;
                if (ObjectFactory.player.parent.velX > 0)
                {
                    ObjectFactory.focusEntity.subState = 6;
                }
                else
                {
                    ObjectFactory.focusEntity.subState = 4;
                }
                if (previousSymbol != ObjectFactory.focusEntity.subState)
                {
                    Entity.setAnimation(ObjectFactory.focusEntity, ObjectFactory.focusEntity.subState);
                }
            }
            // Placed half its own width left of viewX and fixedCenterY / 2 above viewY, then 4
            // units right; symbols 8, 6, 4 and 5 add their own small offsets.
            ObjectFactory.focusEntity.posX = Viewport.viewX - (GameAssets.spriteBoxWidth[ObjectFactory.focusEntity.type] >> 1 << 8);
            ObjectFactory.focusEntity.posY = Viewport.viewY - (MainCanvas.fixedCenterY >> 1);
            ObjectFactory.focusEntity.posX += 1024;
            if (ObjectFactory.focusEntity.subState == 8)
            {
                ObjectFactory.focusEntity.posY -= 3072;
            }
            if (ObjectFactory.focusEntity.subState == 6)
            {
                ObjectFactory.focusEntity.posX -= 1024;
                ObjectFactory.focusEntity.posY -= 1024;
            }
            if (ObjectFactory.focusEntity.subState == 4)
            {
                ObjectFactory.focusEntity.posX += 1024;
                ObjectFactory.focusEntity.posY -= 1024;
            }
            if (ObjectFactory.focusEntity.subState == 5)
            {
                ObjectFactory.focusEntity.posX += 256;
                ObjectFactory.focusEntity.posY -= 1024;
            }
        }
    }
    
    /**
     * Advances the wave system. In levelMode 6 a wave ends when waveKills equals waveSpawnCount;
     * waveNumber then rises, gameMode 4 generates a fresh layout with spawnWave, and each idle
     * type-51 marker tagged with the new wave number is put into state 1, which lets
     * updateEntities spawn its entity once the marker is off screen. Outside gameMode 4, a wave
     * without enemy markers switches to levelMode 7, whose countdown then creates the exit entity.
     */
    public static final void updateWaves()
    {
        if (ObjectFactory.levelMode == 6)
        {
            // A waveEnemyTotal of 0 means no count is held: the enemy markers now in the list are
            // added to enemyTally, and that sum is copied into waveEnemyTotal.
            if (ObjectFactory.waveEnemyTotal == 0)
            {
                for (Entity entity = Entity.activeHead; entity != null; entity = entity.next)
                {
                    if (entity.type == 51 && isEnemyType(entity.dirFlag))
                    {
                        ++ObjectFactory.enemyTally;
                    }
                }
                ObjectFactory.waveEnemyTotal = ObjectFactory.enemyTally;
            }
            // Both counts start at 0, so the first call moves straight from wave 0 to wave 1.
            // Markers for non-enemy types are switched on but not counted, so in gameMode 4 a wave
            // with no counted enemies is followed by the next one on the next call.
            if (ObjectFactory.waveKills == ObjectFactory.waveSpawnCount)
            {
                ++ObjectFactory.waveNumber;
                ObjectFactory.waveSpawnCount = 0;
                ObjectFactory.waveKills = 0;
                if (GameFlow.gameMode == 4)
                {
                    // The swappable images are cleared before the new layout is made; spawnWave
                    // has to run before the activation loop below so its new markers are found.
                    GameAssets.clearSwappableImages();
                    spawnWave();
                }
                for (Entity entity = Entity.activeHead; entity != null; entity = entity.next)
                {
                    if (entity.type == 51 && entity.subState == ObjectFactory.waveNumber && entity.state == 0)
                    {
                        entity.state = 1;
                        if (isEnemyType(entity.dirFlag))
                        {
                            ++ObjectFactory.waveSpawnCount;
                        }
                    }
                }
                if (GameFlow.gameMode != 4 && ObjectFactory.waveSpawnCount == 0)
                {
                    ObjectFactory.levelMode = 7;
                    return;
                }
            }
        }
        else if (ObjectFactory.levelMode == 7)
        {
            // Once exitTimer is 0 or less, a type-76 entity is created at the player's position on
            // each call; touching it requests screen 0 in handleCollision unless gameMode is 4.
            --ObjectFactory.exitTimer;
            if (ObjectFactory.exitTimer <= 0)
            {
                spawnEntity(76, 0, ObjectFactory.player.posX, ObjectFactory.player.posY);
            }
        }
    }
    
    /**
     * Adds the ambient threats of levelModes 1 and 2; other modes do nothing here.
     */
    public static final void updateSpawners()
    {
        switch (ObjectFactory.levelMode)
        {
            case 1:
            {
                // levelMode 1: with fewer than 6 live spawns and a roll of 0 (randomInt(12) when
                // idle, randomInt(30) in any other state, and an extra randomInt(6) when facing
                // right), a type-22 with dirFlag 69 appears just past the right edge of the view,
                // 36 or more units above the player. Its facing value of -1 is not 4, so
                // createEntity faces it right; the queued state 3 then turns it left and launches
                // it.
                if (ObjectFactory.activeSpawns < 6 && ((ObjectFactory.player.state == 0 && GameUtil.randomInt(12) == 0) || (ObjectFactory.player.state != 0 && GameUtil.randomInt(30) == 0) || (ObjectFactory.player.subState == 1 && GameUtil.randomInt(6) == 0)))
                {
                    final Entity spawned = createEntity(22, 1, Viewport.viewX + (GameUtil.randomInt(15) << 8) + MainCanvas.fixedCenterX, ObjectFactory.player.posY - 9216 - (GameUtil.randomInt(50) << 8), -1, 69, 0, 0, 0, 0);
                    spawned.nextState = 3;
                    ++ObjectFactory.activeSpawns;
                }
                for (Entity entity = Entity.activeHead; entity != null; entity = entity.next)
                {
                    // Spawner enemies more than 2 × fixedCenterX to either side of viewX are
                    // removed and taken off the count.
                    if (entity.type == 22 && (entity.posX > Viewport.viewX + MainCanvas.fixedCenterX * 2 || entity.posX < Viewport.viewX - MainCanvas.fixedCenterX * 2) && entity.dirFlag == 69)
                    {
                        entity.alive = false;
                        --ObjectFactory.activeSpawns;
                    }
                }
                // One particle each frame near the right edge of the view, with a
                // GameUtil.randomRange(-4, 4) unit jitter.
                ParticleSystem.spawn(0, 4, Viewport.viewX + (MainCanvas.fixedCenterX - 1792) + (GameUtil.randomRange(-4, 4) << 8), Viewport.viewY + GameUtil.randomInt(MainCanvas.fixedCenterX / 2), 0, 0, 0, 0);
                return;
            }
            case 2:
            {
                // levelMode 2: a roll of randomInt(35) equal to 0 while facing left, randomInt(15)
                // equal to 0 while facing right, or every 50th frame fires a volley of six
                // particles and one type-107 shot entering from the right at the player's height
                // plus a random offset.
                if (ObjectFactory.player.subState == -1 && GameUtil.randomInt(35) == 0 || ObjectFactory.player.subState == 1 && GameUtil.randomInt(15) == 0 || GameFlow.frameCount % 50 == 0)
                {
                    final int upOffset = GameUtil.randomInt(50);
                    final int downOffset = GameUtil.randomInt(50);
                    // speedOffset is half the player's speed while facing left and 0 while facing
                    // right. Facing left at velX -2048 gives 1024, so the shot starts 3072 further
                    // left and flies at -(1280 + 1024 + 1024) = -3328, 13 units per frame.
                    int speedOffset = GameUtil.abs(ObjectFactory.player.velX) / 2;
                    if (ObjectFactory.player.subState == 1)
                    {
                        speedOffset = 0;
                    }
                    for (int k = 5; k >= 0; --k)
                    {
                        ParticleSystem.spawn(0, 4, Viewport.viewX + (MainCanvas.fixedCenterX - 3840) + (GameUtil.randomRange(-4, 4) << 8) - speedOffset, ObjectFactory.player.posY - (upOffset << 8) + (downOffset << 8), 0, 0, 0, 0);
                    }
                    final Entity shot = spawnEntity(107, 1, Viewport.viewX + MainCanvas.fixedCenterX + 3840 - speedOffset * 3, ObjectFactory.player.posY - (upOffset << 8) + (downOffset << 8));
                    shot.posX -= 2560;
                    shot.velX = -1 * (1280 + speedOffset + speedOffset);
                    shot.flags |= 512;
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }
    
    /**
     * Draws one frame in layers: tiles, particle layer 1, entities, HUD, the remaining particles,
     * the text bars, and the prompt panel on top. The panel grows or shrinks here, so its
     * animation advances once per drawn frame, and its text and sprite appear only after
     * panelHeight reaches panelTargetHeight.
     */
    public static final void renderWorld(final Graphics graphics)
    {
        TileMap.render(graphics);
        ParticleSystem.renderLayer(graphics, 1);
        Entity.renderAll(graphics);
        HudOverlay.drawHud(graphics);
        ParticleSystem.render(graphics);
        TextListBox.drawBars(graphics);
        // The panel keeps drawing while it closes (panelHeight above 0) after state 21 has ended.
        // The player is null before the first load, so it is checked first.
        if (ObjectFactory.player != null && (ObjectFactory.player.state == 21 || ObjectFactory.panelHeight > 0 || (ObjectFactory.player.state == 10 && ObjectFactory.player.parent.dirFlag == 2)))
        {
            ObjectFactory.panelHeight = GameUtil.stepToward(ObjectFactory.panelHeight, ObjectFactory.panelTargetHeight, 15);
            // Centred horizontally on centerX and vertically on centerY / 2, which puts the panel
            // in the upper half of the screen.
            GameUtil.drawPanel(MainCanvas.centerX - (ObjectFactory.panelWidth >> 1), (MainCanvas.centerY >> 1) - (ObjectFactory.panelHeight >> 1), ObjectFactory.panelWidth, ObjectFactory.panelHeight, graphics);
            // Text and symbol sprite are drawn over the panel at the focus entity's screen
            // position, and only once the panel is fully open.
            if (ObjectFactory.focusEntity != null && ObjectFactory.panelHeight == ObjectFactory.panelTargetHeight)
            {
                final Entity focusEntity = ObjectFactory.focusEntity;
                final int toScreenX = Viewport.toScreenX(focusEntity.posX);
                final int toScreenY = Viewport.toScreenY(focusEntity.posY);
                GameUtil.resetText();
                if (focusEntity.subState == 22)
                {
                    // Blink between the two prompts
                    if (GameFlow.frameCount % 8 < 4)
                    {
                        GameUtil.appendInt(4);
                    }
                    else
                    {
                        GameUtil.appendInt(6);
                    }
                }
                else
                {
                    // Other symbols print their subState, the same value used to pick their
                    // animation.
                    GameUtil.appendInt(focusEntity.subState);
                }
                GameUtil.drawText(toScreenX, toScreenY, 4, 5, 0, graphics);
                Entity.renderFrame(graphics, Viewport.toScreenX(focusEntity.posX), Viewport.toScreenY(focusEntity.posY), focusEntity, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }
        }
    }
    
    /**
     * Shortcut for createEntity with facing, flags and extra values all 0; a facing of 0 is not 4,
     * so the new entity faces right.
     */
    public static final Entity spawnEntity(final int type, final int mode, final int posX, final int posY)
    {
        return createEntity(type, mode, posX, posY, 0, 0, 0, 0, 0, 0);
    }
    
    /**
     * Links a new entity into the list, applies defaults and then per-type setup. Mode 1 uses
     * Entity.spawn, mode 0 Entity.spawnFirst, and any other mode inserts it right after the
     * player, which is how type-51 markers spawn their entity. Defaults: dirFlag cut to a byte,
     * both speed caps 4096 (16 units per frame), facing -1 only when facing is 4, and pivotY 5,
     * which acts as health for enemies. Types without a case keep these defaults.
     */
    public static final Entity createEntity(final int type, final int mode, final int posX, final int posY, final int facing, final int dirFlag, final int altDirFlag, final int extra, final int spareA, final int spareB)
    {
        Entity n12;
        if (mode == 1)
        {
            n12 = Entity.spawn(type, posX, posY);
        }
        else if (mode == 0)
        {
            n12 = Entity.spawnFirst(type, posX, posY);
        }
        else
        {
            n12 = Entity.insertAfter(Entity.obtain(type, posX, posY), ObjectFactory.player);
        }
        n12.dirFlag = (byte)dirFlag;
        n12.extra = extra;
        n12.maxVelX = 4096;
        n12.maxVelY = 4096;
        n12.subState = ((facing == 4) ? -1 : 1);
        n12.pivotY = 5;
        // This adds the number of coins the entity can drop (its lootCoins nibble) to the level
        // total. Enemies in wave levels are skipped, because loadLevel counts them through their
        // type-51 markers. Type 10 counts only with extra 5, and dirFlag 69 entities never count;
        // dropLoot also drops no coins in those cases.
        if ((ObjectFactory.levelMode != 6 || (ObjectFactory.levelMode == 6 && !isEnemyType(n12.type))) && (type != 10 || (type == 10 && extra == 5) || (type == 46 && extra == 5)) && dirFlag != 69 && type >= 0)
        {
            // A type-17 entity outside levelMode 6 adds its weight of 10, and a type-10 entity
            // with extra 5 adds type 10's weight of 5.
            ObjectFactory.totalLootCoins += GameUtil.getNibble(ObjectFactory.lootCoins, type);
        }
        switch (n12.type)
        {
            case 0:
            case 91:
            {
                // Player defaults: health 100, gravity accelY 512, and accumY 96, the friction
                // factor the player states pass to GameUtil.mulFixed.
                n12.pivotY = 100;
                n12.flags = 65;
                n12.state = 0;
                n12.accelY = 512;
                n12.accumY = 96;
                break;
            }
            case 1:
            case 35:
            {
                n12.flags = 1;
                n12.nextState = 0;
                n12.accelY = 512;
                // A type 35 with dirFlag 1 becomes dirFlag -1 and is queued into state 5.
                // setEntityState only promotes dirFlag 0 to 1, and idle wandering in
                // updateEntities needs dirFlag 1, so such an entity waits for the player instead
                // of wandering on its timer.
                if (n12.type == 35 && n12.dirFlag == 1)
                {
                    n12.dirFlag = -1;
                    n12.nextState = 5;
                }
                break;
            }
            case 4:
            {
                // The rope hangs from a separate type-124 anchor at the given position. The rope's
                // own position then becomes relative to that anchor: 17920, 70 units straight
                // below, which is the radius the swing update keeps it on.
                final Entity anchor = Entity.spawn(124, posX, posY);
                anchor.flags |= 48;
                anchor.state = 255;
                n12.parent = anchor;
                n12.posX = 0;
                n12.posY = 17920;
                n12.flags = 0;
                n12.state = 0;
                break;
            }
            case 5:
            {
                n12.flags = 1;
                n12.accelY = 512;
                n12.pivotX = 4;
                break;
            }
            case 6:
            {
                n12.flags = 1;
                n12.accelY = 1024;
                ++ObjectFactory.platformCount;
                break;
            }
            case 7:
            case 12:
            case 43:
            case 45:
            {
                n12.flags |= 1;
                n12.nextState = 0;
                n12.accelY = 512;
                // Type 12 carries a type-95 launcher created at (0, 2560) with Entity.spawn. After
                // Entity.alignTo the launcher is moved 5 units toward the facing side and has the
                // parent's x subtracted, so its position is stored relative to the parent; it
                // fires the shots when the parent attacks.
                if (n12.type == 12)
                {
                    n12.flags &= 0xFFFFFFFE;
                    final Entity attachment = Entity.spawn(95, 0, 2560);
                    attachment.parent = n12;
                    attachment.flags = 32;
                    attachment.spriteIndex = 21;
                    attachment.subState = n12.subState;
                    Entity.alignTo(n12, attachment, n12.subState);
                    attachment.posX += attachment.subState * 1280;
                    attachment.posX -= n12.posX;
                }
                break;
            }
            case 8:
            {
                n12.flags = 1;
                n12.state = 0;
                n12.accelY = 512;
                break;
            }
            case 10:
            case 46:
            {
                n12.flags = 1;
                n12.accelY = 512;
                n12.state = 0;
                // Breakable objects register with TileMap here and unregister when broken or
                // pushed.
                TileMap.registerObject(n12, true);
                break;
            }
            case 11:
            {
                n12.flags = 1;
                n12.accelY = 256;
                n12.maxVelX = 2560;
                n12.maxVelY = 4096;
                n12.state = 0;
                TileMap.registerObject(n12, true);
                // In gameMode 4 it faces toward the player, left when it is to the player's right,
                // and is queued straight into state 2.
                if (GameFlow.gameMode == 4)
                {
                    if (n12.posX > ObjectFactory.player.posX)
                    {
                        n12.subState = -1;
                    }
                    else
                    {
                        n12.subState = 1;
                    }
                    n12.nextState = 2;
                }
                break;
            }
            case 13:
            {
                n12.flags = 1;
                n12.state = 0;
                n12.accelY = 512;
                break;
            }
            case 15:
            {
                int animation = 0;
                // facing 6 gives state 2 facing right with animation 3, facing 4 gives state 1
                // facing left with animation 2, and facing 0 or 8 gives state 0; other values keep
                // the default state and use animation 0.
                if (facing != 8 && facing != 0)
                {
                    if (facing == 6)
                    {
                        n12.state = 2;
                        n12.subState = 1;
                        animation = 3;
                    }
                    else if (facing == 4)
                    {
                        n12.state = 1;
                        n12.subState = -1;
                        animation = 2;
                    }
                }
                else
                {
                    n12.state = 0;
                }
                Entity.setAnimation(n12, animation);
                break;
            }
            case 16:
            {
                n12.nextState = 0;
                n12.flags = 1;
                n12.accelY = 512;
                break;
            }
            case 17:
            {
                n12.flags = 1;
                n12.state = 0;
                n12.accelY = 512;
                break;
            }
            case 18:
            {
                n12.subState = facing;
                break;
            }
            case 19:
            {
                n12.flags = 32;
                // Stored 10 higher than the symbol it shows: updateEntities subtracts 10 when the
                // player comes near, so facing 2 is stored as 12 and shown as 2.
                n12.subState = facing + 10;
                Entity.setAnimation(n12, 0);
                break;
            }
            case 20:
            {
                n12.flags |= 256;
                // Bit 0x100 exempts the strip from the off-screen cull in updateEntities, which
                // reads velY as the strip's height: facing 0 gives 4096 (16 units), facing 2 gives
                // 12288 (48 units).
                n12.velY = (facing + 1) * 4096;
                break;
            }
            case 21:
            {
                n12.dirFlag = (byte)altDirFlag;
                // dirFlag takes altDirFlag, and the state comes straight from the dirFlag
                // argument.
                n12.state = dirFlag;
                break;
            }
            case 22:
            {
                n12.flags = 1;
                n12.nextState = 0;
                n12.accelY = 512;
                break;
            }
            case 23:
            {
                n12.flags = 1;
                n12.nextState = 0;
                n12.accelY = 512;
                break;
            }
            case 24:
            case 39:
            case 54:
            {
                n12.flags = 1;
                n12.accelY = 256;
                break;
            }
            case 25:
            case 76:
            {
                break;
            }
            case 26:
            {
                Entity.setAnimation(n12, 0);
                n12.frameIndex += GameUtil.randomInt(1);
                break;
            }
            case 27:
            {
                n12.flags = 1;
                n12.state = 0;
                n12.accelY = 512;
                break;
            }
            case 28:
            {
                n12.flags = 1;
                n12.state = 0;
                n12.accelY = 512;
                break;
            }
            case 29:
            case 30:
            case 31:
            case 32:
            case 38:
            case 40:
            case 41:
            case 42:
            case 55:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            {
                n12.flags |= 52;
                break;
            }
            case 33:
            case 37:
            {
                n12.flags |= 32;
                break;
            }
            case 34:
            {
                n12.flags = 1;
                n12.accelY = 1024;
                break;
            }
            case 36:
            {
                n12.flags = 1;
                n12.state = 0;
                n12.accelY = 512;
                break;
            }
            case 44:
            {
                n12.flags = 1;
                n12.nextState = 0;
                n12.accelY = 512;
                break;
            }
            case 47:
            {
                // Bit 0x100 keeps the checkpoint updated even when far from the view.
                n12.flags |= 256;
                break;
            }
            case 48:
            case 49:
            case 50:
            {
                n12.flags = 1;
                n12.accelY = 256;
                break;
            }
            case 51:
            {
                // The wave number that updateWaves matches before activating the marker.
                n12.subState = facing;
                break;
            }
            case 52:
            {
                n12.flags |= 1;
                // Heavy gravity of 2048, facing left; type 53 gets the same setup.
                n12.accelY = 2048;
                n12.subState = -1;
                break;
            }
            case 53:
            {
                n12.flags |= 1;
                n12.accelY = 2048;
                n12.subState = -1;
                break;
            }
            case 72:
            {
                n12.flags = 1;
                n12.state = 0;
                n12.accelY = 512;
                break;
            }
            case 73:
            {
                n12.flags |= 52;
                break;
            }
            case 75:
            {
                n12.flags |= 292;
                break;
            }
            case 89:
            {
                n12.flags = 8;
                break;
            }
            case 90:
            {
                n12.flags = 8;
                n12.state = 255;
                Entity.setAnimation(n12, 0);
                // The shared image is loaded on first use.
                if (GameAssets.images[HudColors.waterImage] == null)
                {
                    GameAssets.getImage(HudColors.waterImage);
                }
                n12.spriteIndex = HudColors.waterImage;
                // Rise speed chosen so the full map height is covered in 1088 frames: a map 34
                // tiles high gives 34 × 16 × 256 / 1088 = 128, half a unit per frame.
                n12.velY = (TileMap.mapHeight * 16 << 8) / 1088;
                break;
            }
            case 93:
            {
                n12.flags |= 833;
                break;
            }
            case 101:
            case 107:
            {
                n12.flags |= 321;
                // pivotX 32 is how long a projectile must fly before updateEntities may remove it
                // off screen.
                n12.pivotX = 32;
                break;
            }
            case 102:
            {
                n12.flags |= 257;
                n12.pivotX = 32;
                // In gameMode 4 it faces toward the player.
                if (GameFlow.gameMode == 4)
                {
                    if (n12.posX > ObjectFactory.player.posX)
                    {
                        n12.subState = -1;
                        break;
                    }
                    n12.subState = 1;
                }
                break;
            }
            case 111:
            {
                n12.flags |= 100;
                break;
            }
            case 113:
            {
                n12.flags |= 65;
                n12.state = 0;
                n12.accelY = 512;
                n12.accumY = 96;
                break;
            }
            case 123:
            {
                n12.flags = 360;
                n12.state = 255;
                Entity.setAnimation(n12, 0);
                n12.pivotX = n12.posY;
                break;
            }
            case 125:
            {
                n12.flags |= 100;
                break;
            }
            case 127:
            {
                n12.flags = 288;
                n12.state = 255;
                Entity.setAnimation(n12, 0);
                // Same rise rate as type 90; levelMode 5 moves it up by velY each frame.
                n12.velY = (TileMap.mapHeight * 16 << 8) / 1088;
                break;
            }
            default:
            {
                new StringBuffer().append("New entity of type ").append(n12.type).append(" is not initialised!").toString();
                break;
            }
        }
        return n12;
    }
    
    /**
     * Applies the side effects of a state change: the first switch undoes the state being left
     * (player only) and the second sets up the state being entered. It does not write n.state;
     * oldState and newState only choose the actions. Many entries set pivotX, the per-entity
     * countdown that updateEntities lowers by one on each frame it runs the entity's logic.
     */
    public static final void setEntityState(final Entity n, final int oldState, final int newState)
    {
        switch (n.type)
        {
            case 0:
            case 91:
            {
                // Every player transition first resets these four box values (x 0, y 0, width 12,
                // height 38). Because of this, the halving done on entry to states 2 and
                // 7 happens once per entry instead of compounding.
                GameAssets.spriteBoxX[ObjectFactory.player.type] = 0;
                GameAssets.spriteBoxY[ObjectFactory.player.type] = 0;
                GameAssets.spriteBoxWidth[ObjectFactory.player.type] = 12;
                GameAssets.spriteBoxHeight[ObjectFactory.player.type] = 38;
                switch (oldState)
                {
                    case 10:
                    {
                        // Leaving the rope: the player's relative position and the rope's velocity
                        // become world values, and the rope is queued into state 2, which sends it
                        // back to free swinging.
                        if (n.parent != null)
                        {
                            n.velX = ObjectFactory.player.parent.velX;
                            n.velY = ObjectFactory.player.parent.velY;
                            n.posX += ObjectFactory.player.parent.posX;
                            n.posY += ObjectFactory.player.parent.posY;
                            n.parent.nextState = 2;
                            // Leaving into a phase-7 prompt instead puts the rope straight into
                            // state 0 with its grab delay pivotX at 0.
                            if (newState == 21 && ObjectFactory.promptPhase == 7)
                            {
                                n.parent.nextState = 0;
                                n.parent.pivotX = 0;
                            }
                            n.parent = null;
                        }
                        n.accelY = 512;
                        break;
                    }
                    case 11:
                    {
                        // Bit 0x4 is set by state 11 while holding a strip.
                        n.flags &= 0xFFFFFFFB;
                        break;
                    }
                    case 21:
                    {
                        n.flags &= 0xFFFFFFFB;
                        n.flags |= 1;
                        // Ending a prompt removes its focus entity, which for a sign is the sign
                        // itself, and sets the panel target to 0; renderWorld keeps drawing the
                        // panel while it shrinks to 0.
                        ObjectFactory.focusEntity.alive = false;
                        ObjectFactory.focusEntity = null;
                        ObjectFactory.panelTargetHeight = 0;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                break;
            }
            default:
            {
                break;
            }
        }
        switch (n.type)
        {
            case 0:
            case 91:
            {
                // Gravity, friction and speed caps are restored on every entry, so changes made by
                // one state, such as accelY 0 on the rope or maxVelY 0 in state 8, end with it.
                n.accelY = 512;
                n.accumY = 96;
                n.maxVelX = 4096;
                n.maxVelY = 4096;
                switch (newState)
                {
                    case 0:
                    {
                        // Idle stops the player unless skipStop asks to keep the current speed for
                        // this one entry.
                        Entity.setAnimation(n, 21);
                        if (!ObjectFactory.skipStop)
                        {
                            n.velX = 0;
                            n.velY = 0;
                            break;
                        }
                        ObjectFactory.skipStop = false;
                        break;
                    }
                    case 1:
                    {
                        // Upward speed is capped at -2048 on entering a fall, which is what cuts a
                        // jump short when the keys are released in state 4. If any jump key is
                        // down, keyState is cleared entirely so it does not trigger the double
                        // jump in state 1 at once.
                        if (n.velY < -2048)
                        {
                            n.velY = -2048;
                        }
                        if ((MainCanvas.keyState & 0x8) == 0x0 && (MainCanvas.keyState & 0x4) == 0x0 && (MainCanvas.keyState & 0x10) == 0x0)
                        {
                            break;
                        }
                        MainCanvas.keyState = 0;
                        break;
                    }
                    case 2:
                    {
                        // With the default box this gives y 19 and height 19, the lower half of
                        // the player.
                        Entity.setAnimation(n, 5);
                        GameAssets.spriteBoxY[ObjectFactory.player.type] += GameAssets.spriteBoxHeight[ObjectFactory.player.type] >> 1;
                        GameAssets.spriteBoxHeight[ObjectFactory.player.type] >>= 1;
                        break;
                    }
                    case 3:
                    {
                        // levelMode 2 keeps the camera centred while running; in levelMode 0
                        // starting to run adds 3 units per frame in the facing direction.
                        if (ObjectFactory.levelMode != 2)
                        {
                            ObjectFactory.cameraLead = 8960;
                        }
                        else
                        {
                            ObjectFactory.cameraLead = 0;
                        }
                        Entity.setAnimation(n, 1);
                        if (ObjectFactory.levelMode == 0)
                        {
                            n.velX += 768 * n.subState;
                        }
                        break;
                    }
                    case 4:
                    {
                        // Keys 0x4 and 0x10 set the facing and a small start speed, and 0x10 wins
                        // when both are down. The jump starts at 15 units per frame upward.
                        if ((MainCanvas.keyState & 0x4) != 0x0)
                        {
                            n.velX = -256;
                            n.subState = -1;
                        }
                        if ((MainCanvas.keyState & 0x10) != 0x0)
                        {
                            n.velX = 256;
                            n.subState = 1;
                        }
                        Entity.setAnimation(n, 2);
                        n.velY = -3840;
                        MainCanvas.lastKeyState = 0;
                        // Clearing doubleJumpUsed allows exactly one double jump in this jump.
                        ObjectFactory.doubleJumpUsed = false;
                        // A moving jump launches at 1536, 6 units per frame: from the rope in the
                        // facing direction, otherwise in the direction of travel, so a slow run at
                        // velX 300 becomes 1536.
                        if (GameUtil.abs(n.velX) == 0)
                        {
                            n.velX = 0;
                            break;
                        }
                        if (oldState == 10)
                        {
                            n.velX = 1536 * n.subState;
                            break;
                        }
                        n.velX = 1536 * ((n.velX < 0) ? -1 : 1);
                        break;
                    }
                    case 5:
                    {
                        Entity.setAnimation(n, 7);
                        n.pivotX = 4;
                        // Skid dust ahead of the player, sized by half its speed.
                        ParticleSystem.spawnFull(31, GameUtil.abs(n.velX) / 2 >> 8, ObjectFactory.player.posX + 1536 + 4 * n.velX, ObjectFactory.player.posY + 9472, n.velX / 2, 0, 0, 0, 0);
                        break;
                    }
                    case 6:
                    {
                        if ((MainCanvas.keyState & 0x10) != 0x0 || (MainCanvas.keyState & 0x80) != 0x0)
                        {
                            n.subState = 1;
                        }
                        if ((MainCanvas.keyState & 0x4) != 0x0 || (MainCanvas.keyState & 0x20) != 0x0)
                        {
                            n.subState = -1;
                        }
                        // The first double jump goes straight up only if velX is 0 and the 0x8 key
                        // is down now or last frame. Otherwise it gets 1536 in the facing
                        // direction. doubleJumpUsed blocks a second boost; later entries only reset
                        // horizontal speed.
                        if (!ObjectFactory.doubleJumpUsed)
                        {
                            if (n.velX == 0 && (MainCanvas.lastKeyState & 0x8) == 0x0 && (MainCanvas.keyState & 0x8) == 0x0)
                            {
                                n.velX = 1 * n.subState;
                            }
                            if (n.velX != 0)
                            {
                                n.velX = 1536 * n.subState;
                            }
                            n.velY = -3072;
                            ObjectFactory.doubleJumpUsed = true;
                        }
                        else
                        {
                            n.velX = 1536 * n.subState;
                        }
                        Entity.setAnimation(n, 28);
                        break;
                    }
                    case 7:
                    {
                        Entity.setAnimation(n, 14);
                        // Slide at 12 units per frame. pivotX 1 after an attack and 4 otherwise is
                        // the delay before updateEntities starts braking the slide.
                        n.velX = 3072 * n.subState;
                        n.pivotX = ((oldState == 9) ? 1 : 4);
                        GameAssets.spriteBoxY[ObjectFactory.player.type] += GameAssets.spriteBoxHeight[ObjectFactory.player.type] >> 1;
                        GameAssets.spriteBoxHeight[ObjectFactory.player.type] >>= 1;
                        break;
                    }
                    case 8:
                    {
                        Entity.setAnimation(n, 20);
                        // The stomp starts with velY 4096 and maxVelY 0; updateEntities sets both
                        // to 4096 once pivotX reaches 0, two ticks later.
                        n.velX = 0;
                        n.velY = 4096;
                        n.maxVelY = 0;
                        n.pivotX = 2;
                        break;
                    }
                    case 9:
                    {
                        // Attack timer; updateEntities hits the front targets when it reaches 7.
                        n.pivotX = 10;
                        Entity.setAnimation(n, 16);
                        break;
                    }
                    case 10:
                    {
                        // A rope with dirFlag 1 turns the player to face right.
                        if (ObjectFactory.player.parent.dirFlag == 1)
                        {
                            ObjectFactory.player.subState = 1;
                        }
                        ObjectFactory.swingPose = 2;
                        Entity.setAnimation(n, 35);
                        n.accelY = 0;
                        break;
                    }
                    case 11:
                    {
                        Entity.setAnimation(n, 10);
                        n.accelY = 0;
                        n.velX = 0;
                        n.velY = 0;
                        // Holding a strip stops the player, removes gravity and centres the
                        // camera.
                        ObjectFactory.cameraLead = 0;
                        n.subState = 1;
                        break;
                    }
                    case 12:
                    {
                        Entity.setAnimation(n, 19);
                        n.pivotX = 4;
                        n.velY = 0;
                        // Recoil at 4 units per frame away from the facing side.
                        n.velX = 1024 * -n.subState;
                        break;
                    }
                    case 13:
                    {
                        Entity.setAnimation(n, 19);
                        if (!ObjectFactory.skipStop)
                        {
                            // Hurt recoil at 2 units per frame backward, unless skipStop keeps the
                            // current speed.
                            n.velX = 512 * -n.subState;
                            n.velY = 0;
                        }
                        n.pivotX = 6;
                        ObjectFactory.hitCooldown = 32;
                        break;
                    }
                    case 14:
                    {
                        // Landing recovery after a stomp lasts 4 ticks.
                        n.pivotX = 4;
                        break;
                    }
                    case 16:
                    {
                        Entity.setAnimation(n, 18);
                        MainCanvas.keyState = 0;
                        // A push lasts 16 ticks; keys are cleared so the grab key does not act
                        // again.
                        n.pivotX = 16;
                        break;
                    }
                    case 17:
                    {
                        // The facing is flipped only while animation 34 is chosen, so the backward
                        // strike uses the other side's frames and the player keeps its facing.
                        n.subState *= -1;
                        Entity.setAnimation(n, 34);
                        n.subState *= -1;
                        n.pivotX = 10;
                        break;
                    }
                    case 19:
                    {
                        Entity.setAnimation(n, 41);
                        break;
                    }
                    case 20:
                    {
                        Entity.setAnimation(n, 42);
                        break;
                    }
                    case 21:
                    {
                        // Phase 10 freezes the player and fills the right-hand bar to 256, so the
                        // special attack it asks for is available; phase 11 uses animation 18.
                        if (ObjectFactory.promptPhase == 10)
                        {
                            n.velX = 0;
                            n.velY = 0;
                            HudOverlay.rightBarLevel = 256;
                        }
                        if (ObjectFactory.promptPhase == 11)
                        {
                            Entity.setAnimation(n, 18);
                        }
                        Entity.setAnimation(ObjectFactory.focusEntity, ObjectFactory.focusEntity.subState);
                        // Panel shape from the symbol: 2 and 8 give narrow and tall, 4 and 6 wide
                        // and short, anything else narrow and short. Symbol 5 is drawn with
                        // animation 10.
                        if (ObjectFactory.focusEntity.subState == 5)
                        {
                            Entity.setAnimation(ObjectFactory.focusEntity, 10);
                        }
                        if (ObjectFactory.focusEntity.subState != 2 && ObjectFactory.focusEntity.subState != 8)
                        {
                            if (ObjectFactory.focusEntity.subState != 4 && ObjectFactory.focusEntity.subState != 6)
                            {
                                ObjectFactory.panelWidth = ObjectFactory.panelNarrow;
                                ObjectFactory.panelTargetHeight = ObjectFactory.panelShort;
                            }
                            else
                            {
                                ObjectFactory.panelWidth = ObjectFactory.panelWide;
                                ObjectFactory.panelTargetHeight = ObjectFactory.panelShort;
                            }
                        }
                        else
                        {
                            ObjectFactory.panelWidth = ObjectFactory.panelNarrow;
                            ObjectFactory.panelTargetHeight = ObjectFactory.panelTall;
                        }
                        // Phases 0, 3, 4, 6, 9, 10 and 11 stop the player; the others set bit 0x4
                        // and clear bit 0x1 straight away.
                        MainCanvas.keyState = 0;
                        switch (ObjectFactory.promptPhase)
                        {
                            case 0:
                            case 3:
                            case 4:
                            case 6:
                            case 9:
                            case 10:
                            case 11:
                            {
                                n.velX = 0;
                                n.velY = 0;
                                return;
                            }
                            default:
                            {
                                ObjectFactory.player.flags |= 4;
                                ObjectFactory.player.flags &= 0xFFFFFFFE;
                                return;
                            }
                        }
                    }
                    case 22:
                    {
                        Entity.setAnimation(n, 28);
                        // Knockback: a 6-tick timer and 32 frames of hit immunity.
                        n.pivotX = 6;
                        ObjectFactory.hitCooldown = 32;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                return;
            }
            case 1:
            case 35:
            {
                // Any non-idle state turns dirFlag 0 into 1, which enables timed wandering from
                // state 0; each transition also stops the entity.
                if (newState != 0 && n.dirFlag == 0)
                {
                    n.dirFlag = 1;
                }
                n.velX = 0;
                n.velY = 0;
                switch (newState)
                {
                    case 0:
                    {
                        switch (n.type)
                        {
                            case 1:
                            {
                                // Idle for randomInt(32) + 8 ticks.
                                n.pivotX = GameUtil.randomInt(32) + 8;
                                break;
                            }
                            case 35:
                            {
                                n.pivotX = GameUtil.randomInt(32) + 8;
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        Entity.setAnimation(n, 0);
                        break;
                    }
                    case 1:
                    {
                        if (ObjectFactory.levelMode == 6)
                        {
                            // In levelMode 6 wandering heads toward the player; elsewhere the
                            // entity turns around. Type 1 walks at 2 units per frame and type 35
                            // at 1.
                            n.subState = ((ObjectFactory.player.posX < n.posX) ? -1 : 1);
                        }
                        else
                        {
                            n.subState *= -1;
                        }
                        n.pivotX = GameUtil.randomInt(64) + 16;
                        switch (n.type)
                        {
                            case 1:
                            {
                                n.velX = 512 * n.subState;
                                break;
                            }
                            case 35:
                            {
                                n.velX = 256 * n.subState;
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        Entity.setAnimation(n, 1);
                        break;
                    }
                    case 2:
                    {
                        switch (n.type)
                        {
                            case 1:
                            {
                                // Chase speed: 4 units per frame for type 1, 2 for type 35.
                                n.velX = 1024 * n.subState;
                                break;
                            }
                            case 35:
                            {
                                n.velX = 512 * n.subState;
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        Entity.setAnimation(n, 2);
                        break;
                    }
                    case 3:
                    {
                        switch (n.type)
                        {
                            case 1:
                            {
                                // Strike timer 16; updateEntities deals the hit when pivotX is 12
                                // for type 1 or 14 for type 35.
                                n.pivotX = 16;
                                break;
                            }
                            case 35:
                            {
                                n.pivotX = 16;
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        Entity.setAnimation(n, 3);
                        break;
                    }
                    case 4:
                    {
                        // Wind-up lasts 12 ticks, or 6 with dirFlag 2; type 35 uses it before
                        // striking.
                        n.pivotX = 12 >> ((n.dirFlag == 2) ? 1 : 0);
                        Entity.setAnimation(n, 5);
                        break;
                    }
                    case 253:
                    {
                        n.pivotX = 16;
                        // Death lasts 16 ticks before updateEntities removes the entity.
                        n.flags |= 32;
                        Entity.setAnimation(n, 4);
                        if (n.type == 2)
                        {
                            ParticleSystem.spawnFull(34, 16, n.posX + (n.getRight() / 2 << 8), n.posY + (n.getBottom() << 8), 0, 0, 0, 0, GameUtil.randomInt(360));
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                return;
            }
            case 4:
            {
                switch (newState)
                {
                    case 1:
                    {
                        // Grabbing the rope: the player becomes the rope's child and its y is
                        // shifted up by the rope length, which keeps its world position while the
                        // rope hangs straight. With the anchor at y 10240 and the player at 20480,
                        // ropeOffset is 17920 - 10240 = 7680 and the stored y 10240 - 7680 = 2560;
                        // adding the rope's 17920 gives 20480 again. The player's speed, doubled
                        // horizontally, is handed to the rope.
                        ObjectFactory.player.parent = n;
                        MainCanvas.keyState = 0;
                        final int ropeOffset = 17920 - (ObjectFactory.player.posY - n.parent.posY);
                        ObjectFactory.player.posX = n.parent.posX + (ObjectFactory.player.subState == 1 ? -2048 : -2048);
                        ObjectFactory.player.posY = n.parent.posY - ropeOffset;
                        n.velX = ObjectFactory.player.velX * 2;
                        n.velY = ObjectFactory.player.velY;
                        ObjectFactory.player.velX = 0;
                        ObjectFactory.player.velY = 0;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                return;
            }
            case 6:
            {
                switch (n.state)
                {
                    case 0:
                    {
                        Entity.setAnimation(n, 0);
                        return;
                    }
                    case 1:
                    {
                        Entity.setAnimation(n, 2);
                        n.flags |= 8;
                        return;
                    }
                    default:
                    {
                        return;
                    }
                }
            }
            case 7:
            case 12:
            case 43:
            case 45:
            {
                stateSwitch: switch (newState)
                {
                    case 0:
                    {
                        // Idle for 32 ticks; a type 7 with dirFlag 0 turns to face the player.
                        n.pivotX = 32;
                        Entity.setAnimation(n, 0);
                        if (n.type == 7 && n.dirFlag == 0)
                        {
                            n.subState = ((ObjectFactory.player.posX > n.posX) ? 1 : -1);
                        }
                        break;
                    }
                    case 1:
                    {
                        Entity.setAnimation(n, 1);
                        switch (n.type)
                        {
                            case 7:
                            {
                                // Type 7 aims from dirFlag: 2 and 4 use the low animation and 3
                                // the upward one.
                                n.pivotX = 16;
                                switch (n.dirFlag)
                                {
                                    case 2:
                                    case 4:
                                    {
                                        Entity.setAnimation(n, 4);
                                        break;
                                    }
                                    case 3:
                                    {
                                        Entity.setAnimation(n, 6);
                                        break;
                                    }
                                    default:
                                    {
                                        break;
                                    }
                                }
                                break;
                            }
                            case 12:
                            {
                                n.pivotX = 10;
                                break;
                            }
                            case 43:
                            {
                                n.pivotX = 4;
                                if (n.dirFlag == 0)
                                {
                                    // Type 43 gets three throws per volley: each entry into state
                                    // 2 spends one, and updateEntities returns it to state 1 while
                                    // any remain, so dirFlag goes 3, 2, 1, 0 before it rests.
                                    n.dirFlag = 3;
                                }
                                break;
                            }
                            case 45:
                            {
                                n.pivotX = 12;
                                if (n.dirFlag == 1)
                                {
                                    Entity.setAnimation(n, 4);
                                }
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        break;
                    }
                    case 2:
                    {
                        Entity.setAnimation(n, 2);
                        switch (n.type)
                        {
                            case 7:
                            {
                                n.pivotX = 4;
                                // Type 7 fires a type-107 shot at 8 units per frame. dirFlag 0
                                // fires normally and switches to 4; 4 switches back to 0 and falls
                                // into the low shot of dirFlag 2, 12 units lower, so a type 7
                                // starting at 0 alternates normal and low shots. 1 always fires
                                // normally, 2 always low, and 3 fires straight up from its centre;
                                // only normal shots get the final 5-unit drop.
                                final Entity shot = spawnEntity(107, 1, 0, n.posY);
                                Entity.alignTo(n, shot, n.subState);
                                shot.posX += 2560 * n.subState;
                                shot.velX = n.subState * 2048;
                                switch (n.dirFlag)
                                {
                                    case 0:
                                    {
                                        n.dirFlag = 4;
                                        break;
                                    }
                                    case 1:
                                    {
                                        break;
                                    }
                                    case 4:
                                    {
                                        n.dirFlag = 0;
                                    }
                                    case 2:
                                    {
                                        Entity.setAnimation(n, 5);
                                        shot.posY += 3072;
                                        break stateSwitch;
                                    }
                                    case 3:
                                    {
                                        Entity.setAnimation(n, 7);
                                        shot.velX = 0;
                                        shot.velY = -2048;
                                        shot.posX = n.posX + (GameAssets.spriteBoxX[n.type] + GameAssets.spriteBoxWidth[n.type] >> 1 << 8);
                                        shot.posY = n.posY;
                                        break stateSwitch;
                                    }
                                    default:
                                    {
                                        break stateSwitch;
                                    }
                                }
                                shot.posY += 1280;
                                break;
                            }
                            case 12:
                            {
                                n.pivotX = 10;
                                break;
                            }
                            case 43:
                            {
                                n.pivotX = 16;
                                --n.dirFlag;
                                // The divisor 2560 is twice the thrown speed of 1280, so velY is
                                // -(distance × accelY / (2 × velX)): the upward speed that brings
                                // a projectile under accelY back to its launch height after
                                // covering the x distance to the player.
                                final Entity thrown = spawnEntity(101, 1, n.posX, n.posY);
                                thrown.accelY = 256;
                                thrown.velX = 1280 * n.subState;
                                thrown.velY = GameUtil.divFixed(GameUtil.mulFixed(GameUtil.abs(n.posX - ObjectFactory.player.posX), thrown.accelY), 2560) * -1;
                                break;
                            }
                            case 45:
                            {
                                n.pivotX = 8;
                                // Type 45 throws a type-93 that starts forward at 8 units per
                                // frame but faces backward, so its acceleration in updateEntities
                                // turns it around. Throws alternate by dirFlag: 0 throws one that
                                // drifts down, 1 throws one 16 units lower that drifts up.
                                final Entity thrown = spawnEntity(93, 1, n.posX, n.posY);
                                thrown.subState = n.subState * -1;
                                thrown.pivotX = 14;
                                thrown.velX = 2048 * n.subState;
                                switch (n.dirFlag)
                                {
                                    case 0:
                                    {
                                        thrown.dirFlag = 0;
                                        n.dirFlag = 1;
                                        break;
                                    }
                                    case 1:
                                    {
                                        thrown.dirFlag = 1;
                                        thrown.posY += 4096;
                                        n.dirFlag = 0;
                                        Entity.setAnimation(n, 5);
                                        break;
                                    }
                                    default:
                                    {
                                        break;
                                    }
                                }
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        break;
                    }
                    case 4:
                    {
                        Entity.setAnimation(n, 6);
                        // Stunned for 64 ticks with icons orbiting; a stomp sends type 45 here.
                        n.pivotX = 64;
                        ParticleSystem.spawnOrbitIcons(n);
                        break;
                    }
                    case 253:
                    {
                        n.pivotX = 16;
                        Entity.setAnimation(n, 3);
                        if (n.type == 45)
                        {
                            ParticleSystem.spawnFull(34, 16, n.posX + (n.getRight() / 2 << 8), n.posY + (n.getBottom() << 8), 0, 0, 0, 0, GameUtil.randomInt(360));
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                return;
            }
            case 11:
            {
                switch (newState)
                {
                    case 1:
                    {
                        // A pushed object waits 2 ticks before sliding.
                        n.pivotX = 2;
                        break;
                    }
                    case 2:
                    {
                        TileMap.registerObject(n, false);
                        Entity.setAnimation(n, 2);
                        n.pivotX = 10;
                        n.flags |= 64;
                        n.velX = 1536 * ObjectFactory.player.subState;
                        break;
                    }
                    case 3:
                    {
                        TileMap.registerObject(n, false);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                return;
            }
            case 16:
            {
                n.velX = 0;
                switch (newState)
                {
                    case 0:
                    {
                        Entity.setAnimation(n, 0);
                        n.pivotX = 64;
                        break;
                    }
                    case 1:
                    {
                        Entity.setAnimation(n, 1);
                        break;
                    }
                    case 2:
                    {
                        n.velX = 2560 * n.subState;
                        Entity.setAnimation(n, 2);
                        break;
                    }
                    case 3:
                    {
                        n.pivotX = 16;
                        break;
                    }
                    case 4:
                    {
                        Entity.setAnimation(n, 4);
                        n.pivotX = 8;
                        break;
                    }
                    case 253:
                    {
                        n.pivotX = 48;
                        Entity.setAnimation(n, 3);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                return;
            }
            case 22:
            {
                n.velX = 0;
                n.velY = 0;
                switch (newState)
                {
                    case 0:
                    {
                        Entity.setAnimation(n, 0);
                        break;
                    }
                    case 1:
                    {
                        Entity.setAnimation(n, 2);
                        n.velY = GameUtil.abs(n.posX - ObjectFactory.player.posX) * (n.accelY + 128) / -1024;
                        n.velX = 1024 * n.subState;
                        n.posY -= 1024;
                        if (n.dirFlag == 69)
                        {
                            n.velX = (3 + GameUtil.randomInt(3) << 8) * n.subState;
                        }
                        break;
                    }
                    case 2:
                    {
                        Entity.setAnimation(n, 4);
                        n.pivotX = 32 >> ((n.dirFlag == 1) ? 1 : 0);
                        n.velY = 0;
                        n.velX = 0;
                        break;
                    }
                    case 3:
                    {
                        n.subState = -1;
                        Entity.setAnimation(n, 2);
                        n.velY = GameUtil.abs(-1792) * (n.accelY + 128) / -1024;
                        n.velX = 1024 * n.subState;
                        n.posY -= 1024;
                        break;
                    }
                    case 253:
                    {
                        Entity.setAnimation(n, 8);
                        n.pivotX = 16;
                        if (ObjectFactory.activeSpawns > 0)
                        {
                            --ObjectFactory.activeSpawns;
                        }
                        break;
                    }
                    case 254:
                    {
                        Entity.setAnimation(n, 6);
                        n.pivotX = 8;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                return;
            }
            case 23:
            {
                n.velX = 0;
                n.velY = 0;
                switch (newState)
                {
                    case 0:
                    {
                        Entity.setAnimation(n, 0);
                        break;
                    }
                    case 1:
                    {
                        Entity.setAnimation(n, 12);
                        n.pivotX = 16;
                        break;
                    }
                    case 2:
                    {
                        Entity.setAnimation(n, 2);
                        n.pivotX = 48 << ((n.dirFlag == 1) ? 1 : 0);
                        n.velX = 512 * n.subState;
                        break;
                    }
                    case 3:
                    {
                        Entity.setAnimation(n, 4);
                        n.pivotX = 48;
                        break;
                    }
                    case 253:
                    {
                        Entity.setAnimation(n, 10);
                        n.pivotX = 16;
                        break;
                    }
                    case 254:
                    {
                        Entity.setAnimation(n, 8);
                        n.pivotX = 8;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                return;
            }
            case 44:
            {
                n.velX = 0;
                switch (newState)
                {
                    case 0:
                    {
                        Entity.setAnimation(n, 0);
                        break;
                    }
                    case 1:
                    {
                        Entity.setAnimation(n, 2);
                        n.maxVelX = 2048;
                        break;
                    }
                    case 2:
                    {
                        Entity.setAnimation(n, 8);
                        n.pivotX = 64;
                        ParticleSystem.spawnOrbitIcons(n);
                        break;
                    }
                    case 3:
                    {
                        Entity.setAnimation(n, 7);
                        n.pivotX = 16;
                        break;
                    }
                    case 253:
                    {
                        Entity.setAnimation(n, 5);
                        n.pivotX = 16;
                        ParticleSystem.spawnFull(34, 16, n.posX + (n.getRight() / 2 << 8), n.posY + (n.getBottom() << 8), 0, 0, 0, 0, GameUtil.randomInt(360));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                return;
            }
            case 52:
            {
                switch (newState)
                {
                    case 0:
                    {
                        Entity.setAnimation(n, 0);
                        break;
                    }
                    case 1:
                    {
                        Entity.setAnimation(n, 1);
                        n.velX = GameUtil.randomInt(1024);
                        n.velY = -1 * GameUtil.randomInt(768) - 1280;
                        n.accelY = 0;
                        n.flags |= 64;
                        break;
                    }
                    case 2:
                    {
                        Entity.setAnimation(n, 0);
                        n.pivotX = GameUtil.randomInt(4);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                return;
            }
            case 53:
            {
                switch (newState)
                {
                    case 0:
                    {
                        Entity.setAnimation(n, 0);
                        n.pivotX = 16 + GameUtil.randomRange(-4, 4);
                        n.velX = 0;
                        break;
                    }
                    case 1:
                    {
                        n.subState = GameUtil.randomInt(2) == 0 ? -1 : 1;
                        Entity.setAnimation(n, 2);
                        n.velX = 512 * n.subState;
                        n.pivotX = 32 + GameUtil.randomRange(-4, 4);
                        break;
                    }
                    case 2:
                    {
                        Entity.setAnimation(n, 2);
                        n.velX = 1536 * n.subState;
                        n.pivotX = 8 + GameUtil.randomRange(-4, 4);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                return;
            }
            default:
            {
                break;
            }
        }
    }
    
    public static final void updateEntities()
    {
        for (Entity entity = Entity.activeHead; entity != null; entity = entity.next)
        {
            if ((entity.flags & 0x100) == 0x0 && (GameFlow.screenState != 2 || GameFlow.screenState == 2 && ObjectFactory.levelMode != 6))
            {
                final int areaWidth = MainCanvas.screenWidth * 3 << 8;
                final int areaHeight = MainCanvas.screenHeight * 3 << 8;
                int posX = entity.posX;
                int posY = entity.posY;
                if (entity.parent != null)
                {
                    posX += entity.parent.posX;
                    posY += entity.parent.posY;
                }
                if (!GameUtil.rectsOverlap(posX, posY, 256, 256, Viewport.viewX - (areaWidth >> 1), Viewport.viewY - (areaHeight >> 1), areaWidth, areaHeight) && (GameFlow.screenState != 2 || GameFlow.screenState == 2 && ObjectFactory.levelMode != 6) && entity.type != 5)
                {
                    continue;
                }
            }
            if (entity.nextState == 255 && entity.nextState != 253)
            {
                --entity.pivotX;
                final int onGround = (entity.hitPoints & 0x1) != 0x0 ? 1 : 0;
                final int wallHit = (entity.hitPoints & 0x8) != 0x0 ? 1 : 0;
                final int timerDone = entity.pivotX <= 0 ? 1 : 0;
                final boolean animDone = entity.animDone;
                final int sideBlocked = (entity.hitPoints & 0x2) == 0x0 && (entity.hitPoints & 0x4) == 0x0 ? 0 : 1;
                final int sameRow = ObjectFactory.player.posY >= entity.posY - 4096 && ObjectFactory.player.posY <= entity.posY + 2048 ? 1 : 0;
                final int inSight = GameUtil.abs(entity.posX - ObjectFactory.player.posX) < ObjectFactory.sightRange[entity.type] && sameRow != 0 ? 1 : 0;
                final int facingPlayer = ObjectFactory.player.posX < entity.posX && entity.subState == -1 || ObjectFactory.player.posX > entity.posX && entity.subState == 1 ? 1 : 0;
                final int seesPlayer = inSight != 0 && facingPlayer != 0 ? 1 : 0;
                final int inAttackRange = GameUtil.abs(entity.posX - ObjectFactory.player.posX) < ObjectFactory.attackRange[entity.type] && facingPlayer != 0 ? 1 : 0;
                final int touched = (entity.hitPoints & 0x20) != 0x0 ? 1 : 0;
                final int timerExpired = entity.pivotX <= 0 ? 1 : 0;
                // Per-type logic runs unless the entity is an enemy or the player, TileMap.fallKills
                // is on, the entity is still visible (bit 0x2 clear) and it is within 64 units of
                // the map bottom. In that case it is hidden with a ring effect, and the player is
                // sent to state 23.
                if (!isEnemyType(entity.type) && entity != ObjectFactory.player || !TileMap.fallKills || (entity.flags & 0x2) != 0x0 || entity.posY <= TileMap.mapHeight * 16 - 64 << 8)
                {
                    switch (entity.type)
                    {
                        case 0:
                        case 91:
                        {
                            final int hasRearTargets = ObjectFactory.rearTargetCount != 0 ? 1 : 0;
                            final int hasFrontTargets = ObjectFactory.frontTargetCount != 0 ? 1 : 0;
                            if (entity.parent != null && entity.state != 10)
                            {
                                entity.posX += entity.parent.posX;
                                entity.posY += entity.parent.posY;
                                entity.parent.state = 2;
                                entity.parent = null;
                            }
                            if (ObjectFactory.speedBoostTimer > 0 && GameFlow.frameCount % 2 == 0 && ObjectFactory.player.state == 0)
                            {
                                final int offset = GameUtil.randomRange(0, 10) << 8;
                                ParticleSystem.spawnFull(32, 8, ObjectFactory.player.posX + (ObjectFactory.player.subState == 1 ? 3328 + offset : -1536 - offset), ObjectFactory.player.posY + 2560 - offset, 0, 0, 0, 128, 2);
                            }
                            if (ObjectFactory.earthquake)
                            {
                                ParticleSystem.spawnFull(32, 6, GameUtil.randomRange(entity.posX - 2048, entity.posX + (GameAssets.spriteBoxWidth[entity.type] << 8)), GameUtil.randomRange(entity.posY + (GameAssets.spriteBoxY[entity.type] << 8) - 1024, entity.posY + (GameAssets.spriteBoxY[entity.type] + GameAssets.spriteBoxHeight[entity.type] << 8) - 1024), 0, 0, 0, 0, 1);
                            }
                            switch (entity.state)
                            {
                                case 0:
                                {
                                    entity.velX += GameUtil.mulFixed(-entity.velX, entity.accumY);
                                    if (GameUtil.abs(entity.velX) < 128)
                                    {
                                        entity.velX = 0;
                                    }
                                    if (onGround == 0)
                                    {
                                        entity.nextState = 1;
                                        break;
                                    }
                                    if ((MainCanvas.keyState & 0x20) != 0x0)
                                    {
                                        if (entity.subState == 1 && hasRearTargets != 0)
                                        {
                                            entity.nextState = 17;
                                        }
                                        else
                                        {
                                            entity.subState = -1;
                                            entity.nextState = 3;
                                        }
                                    }
                                    if ((MainCanvas.keyState & 0x80) != 0x0)
                                    {
                                        if (entity.subState == -1 && hasRearTargets != 0)
                                        {
                                            entity.nextState = 17;
                                        }
                                        else
                                        {
                                            entity.subState = 1;
                                            entity.nextState = 3;
                                        }
                                    }
                                    // With 0x200, the player drops 16 units into state 11 when
                                    // stripBelowFeet is set. Otherwise a tap slides (state 7) and a
                                    // hold enters state 2, which returns to idle on release.
                                    if ((MainCanvas.keyState & 0x200) != 0x0)
                                    {
                                        if (ObjectFactory.stripBelowFeet)
                                        {
                                            entity.posY += 4096;
                                            entity.nextState = 11;
                                        }
                                        else if (MainCanvas.keyTapped)
                                        {
                                            entity.nextState = 7;
                                        }
                                        else
                                        {
                                            entity.nextState = 2;
                                        }
                                    }
                                    // Any jump key jumps (state 4), or grabs into state 11 when
                                    // stripAtHead is set.
                                    if ((MainCanvas.keyState & 0x8) != 0x0 || (MainCanvas.keyState & 0x4) != 0x0 || (MainCanvas.keyState & 0x10) != 0x0)
                                    {
                                        if (!ObjectFactory.stripAtHead)
                                        {
                                            entity.nextState = 4;
                                        }
                                        else
                                        {
                                            entity.nextState = 11;
                                        }
                                    }
                                    if ((MainCanvas.keyState & 0x40) != 0x0 && HudOverlay.rightBarLevel > 0)
                                    {
                                        entity.nextState = 19;
                                    }
                                    break;
                                }
                                case 1:
                                {
                                    if (entity.velY >= 0)
                                    {
                                        Entity.setAnimation(entity, 4);
                                    }
                                    if (onGround != 0)
                                    {
                                        if (GameUtil.abs(entity.velX) > 0)
                                        {
                                            if (MainCanvas.keyState == 0)
                                            {
                                                entity.nextState = 5;
                                                break;
                                            }
                                            entity.nextState = 3;
                                            break;
                                        }
                                        entity.nextState = 0;
                                        ParticleSystem.spawn(36, 5, ObjectFactory.player.posX + 1536, ObjectFactory.player.posY + 9216, 0, 0, 0, 0);
                                        break;
                                    }
                                    if (ObjectFactory.promptPhase != 0 && GameFlow.nextScreenState != 10 && GameFlow.nextScreenState != 11)
                                    {
                                        if ((MainCanvas.keyState & 0x20) != 0x0)
                                        {
                                            if (entity.subState == 1)
                                            {
                                                entity.subState = -1;
                                                Entity.setAnimation(entity, 4);
                                            }
                                            entity.velX = -1536;
                                            break;
                                        }
                                        if ((MainCanvas.keyState & 0x80) != 0x0)
                                        {
                                            if (entity.subState == -1)
                                            {
                                                entity.subState = 1;
                                                Entity.setAnimation(entity, 4);
                                            }
                                            entity.velX = 1536;
                                            break;
                                        }
                                        if (onGround == 0 && (MainCanvas.keyState & 0x200) != 0x0)
                                        {
                                            if (ObjectFactory.stripAtHead)
                                            {
                                                entity.nextState = 11;
                                                break;
                                            }
                                            entity.nextState = 8;
                                            break;
                                        }
                                        if ((MainCanvas.keyState & 0x4) == 0x0 && (MainCanvas.keyState & 0x8) == 0x0 && (MainCanvas.keyState & 0x10) == 0x0 && (MainCanvas.repeatKeyState & 0x4) == 0x0 && (MainCanvas.repeatKeyState & 0x8) == 0x0 && (MainCanvas.repeatKeyState & 0x10) == 0x0 || !ObjectFactory.stripAtHead)
                                        {
                                            if ((MainCanvas.keyState & 0x8) == 0x0 && (MainCanvas.keyState & 0x4) == 0x0 && (MainCanvas.keyState & 0x10) == 0x0 || ObjectFactory.doubleJumpUsed)
                                            {
                                                break;
                                            }
                                            entity.nextState = 6;
                                            break;
                                        }
                                        if (MainCanvas.keyState == 0)
                                        {
                                            MainCanvas.keyState = MainCanvas.repeatKeyState;
                                        }
                                        entity.nextState = 11;
                                        entity.velX = 0;
                                    }
                                    break;
                                }
                                case 2:
                                {
                                    entity.velX += GameUtil.mulFixed(-entity.velX, entity.accumY);
                                    if ((MainCanvas.keyState & 0x200) == 0x0)
                                    {
                                        entity.nextState = 0;
                                    }
                                    break;
                                }
                                case 3:
                                {
                                    entity.velX += GameUtil.mulFixed(-entity.velX, entity.accumY);
                                    if (GameUtil.abs(entity.velX) < 128)
                                    {
                                        entity.velX = 0;
                                    }
                                    if (onGround == 0)
                                    {
                                        entity.nextState = 1;
                                        break;
                                    }
                                    if (hasFrontTargets != 0)
                                    {
                                        entity.nextState = 9;
                                        break;
                                    }
                                    if (GameFlow.nextScreenState != 10 && GameFlow.nextScreenState != 11)
                                    {
                                        if ((MainCanvas.keyState & 0x20) == 0x0 && (MainCanvas.keyState & 0x80) == 0x0 && (MainCanvas.keyState & 0x200) == 0x0 && (MainCanvas.keyState & 0x4) == 0x0 && (MainCanvas.keyState & 0x8) == 0x0 && (MainCanvas.keyState & 0x10) == 0x0)
                                        {
                                            entity.nextState = 0;
                                            if (GameUtil.abs(entity.velX) > 1024)
                                            {
                                                entity.nextState = 5;
                                            }
                                            break;
                                        }
                                        if ((MainCanvas.keyState & 0x20) != 0x0 || (MainCanvas.keyState & 0x80) != 0x0)
                                        {
                                            if (entity.subState == (((MainCanvas.keyState & 0x80) != 0x0) ? 1 : -1))
                                            {
                                                entity.velX += 768 * entity.subState;
                                            }
                                            else
                                            {
                                                entity.nextState = 5;
                                            }
                                        }
                                        if ((MainCanvas.keyState & 0x200) != 0x0)
                                        {
                                            if (!ObjectFactory.stripBelowFeet)
                                            {
                                                entity.nextState = 7;
                                            }
                                            else
                                            {
                                                entity.posY += 4096;
                                                entity.nextState = 11;
                                            }
                                        }
                                        if ((MainCanvas.keyState & 0x4) == 0x0 && (MainCanvas.keyState & 0x8) == 0x0 && (MainCanvas.keyState & 0x10) == 0x0)
                                        {
                                            break;
                                        }
                                        entity.nextState = 4;
                                    }
                                    break;
                                }
                                case 4:
                                {
                                    if (ObjectFactory.promptPhase != 0 && GameFlow.nextScreenState != 10 && GameFlow.nextScreenState != 11)
                                    {
                                        if (((MainCanvas.keyState & 0x4) != 0x0 || (MainCanvas.keyState & 0x8) != 0x0 || (MainCanvas.keyState & 0x10) != 0x0) && ObjectFactory.stripAtHead)
                                        {
                                            entity.nextState = 11;
                                            entity.velX = 0;
                                            break;
                                        }
                                        if ((MainCanvas.keyState & 0x8) == 0x0 && (MainCanvas.keyState & 0x4) == 0x0 && (MainCanvas.keyState & 0x10) == 0x0)
                                        {
                                            entity.nextState = 1;
                                            break;
                                        }
                                    }
                                    if ((MainCanvas.keyState & 0x4) != 0x0 && MainCanvas.keyTapped || (MainCanvas.keyState & 0x8) != 0x0 && MainCanvas.keyTapped || (MainCanvas.keyState & 0x10) != 0x0 && MainCanvas.keyTapped)
                                    {
                                        entity.nextState = 6;
                                        break;
                                    }
                                    if (entity.velY > 0)
                                    {
                                        entity.nextState = 1;
                                    }
                                    break;
                                }
                                case 5:
                                {
                                    if (onGround == 0)
                                    {
                                        entity.posX -= entity.velX * 4;
                                        entity.posY -= entity.velY;
                                        entity.velX = 0;
                                        entity.velY = 0;
                                    }
                                    entity.velX += GameUtil.mulFixed(-entity.velX, entity.accumY);
                                    if (GameUtil.abs(entity.velX) < 128)
                                    {
                                        entity.velX = 0;
                                    }
                                    if (entity.velX == 0)
                                    {
                                        entity.nextState = 0;
                                        break;
                                    }
                                    if ((MainCanvas.keyState & 0x80) != 0x0 && entity.subState == 1 || (MainCanvas.keyState & 0x20) != 0x0 && entity.subState == -1)
                                    {
                                        entity.nextState = 3;
                                    }
                                    if ((MainCanvas.keyState & 0x200) != 0x0)
                                    {
                                        if (!ObjectFactory.stripBelowFeet)
                                        {
                                            entity.nextState = 7;
                                            break;
                                        }
                                        entity.posY += 4096;
                                        entity.nextState = 11;
                                        break;
                                    }
                                    if ((MainCanvas.keyState & 0x8) == 0x0 && (MainCanvas.keyState & 0x4) == 0x0 && (MainCanvas.keyState & 0x10) == 0x0)
                                    {
                                        break;
                                    }
                                    entity.nextState = 4;
                                    break;
                                }
                                case 6:
                                {
                                    if (((MainCanvas.keyState & 0x4) != 0x0 || (MainCanvas.keyState & 0x8) != 0x0 || (MainCanvas.keyState & 0x10) != 0x0) && ObjectFactory.stripAtHead)
                                    {
                                        entity.nextState = 11;
                                        entity.velX = 0;
                                    }
                                    if ((MainCanvas.keyState & 0x20) != 0x0 || (MainCanvas.keyState & 0x80) != 0x0)
                                    {
                                        entity.nextState = 6;
                                    }
                                    if (entity.velY >= 0)
                                    {
                                        entity.nextState = 1;
                                    }
                                    break;
                                }
                                case 7:
                                {
                                    if (onGround == 0)
                                    {
                                        entity.posX -= entity.velX * 2;
                                        entity.posY -= entity.velY;
                                        entity.velX = 0;
                                        entity.velY = 0;
                                        entity.accelY = 0;
                                    }
                                    if (entity.pivotX < 0)
                                    {
                                        entity.velX += GameUtil.mulFixed(-entity.velX, GameUtil.mulFixed(entity.accumY, 344));
                                        if (GameUtil.abs(entity.velX) < 128)
                                        {
                                            entity.velX = 0;
                                        }
                                    }
                                    if (entity.velX == 0)
                                    {
                                        entity.nextState = 2;
                                        break;
                                    }
                                    if (GameUtil.abs(entity.velX) > 768)
                                    {
                                        for (int index = 0; index < 2; ++index)
                                        {
                                            ParticleSystem.spawnFull(0, GameUtil.randomRange(4, 8), ObjectFactory.player.posX + (GameUtil.randomRange(0, 16) << 8), ObjectFactory.player.posY + (GameUtil.randomRange(30, 34) << 8), entity.velX / 8, 0, 0, 0, 0);
                                        }
                                    }
                                    break;
                                }
                                case 8:
                                {
                                    ParticleSystem.spawn(6, 4, entity.posX, entity.posY, 0, 0, 0, 0);
                                    if (onGround == 0)
                                    {
                                        if (entity.pivotX == 0)
                                        {
                                            entity.velY = 4096;
                                            entity.maxVelY = 4096;
                                        }
                                        break;
                                    }
                                    entity.nextState = 14;
                                    ParticleSystem.spawn(36, 5, ObjectFactory.player.posX + 1536, ObjectFactory.player.posY + 9216, 0, 0, 0, 0);
                                    break;
                                }
                                case 9:
                                {
                                    entity.velX += GameUtil.mulFixed(-entity.velX, entity.accumY);
                                    if (GameUtil.abs(entity.velX) < 128)
                                    {
                                        entity.velX = 0;
                                    }
                                    if (entity.pivotX == 7)
                                    {
                                        for (int index = 0; index < ObjectFactory.frontTargetCount; ++index)
                                        {
                                            playerAttack(ObjectFactory.frontTargets[index]);
                                        }
                                    }
                                    if (entity.pivotX == 0)
                                    {
                                        entity.nextState = 0;
                                        break;
                                    }
                                    if (entity.pivotX < 6 && ObjectFactory.frontTargetCount == 0)
                                    {
                                        entity.nextState = 0;
                                        break;
                                    }
                                    if (ObjectFactory.frontTargetCount > 0 && entity.pivotX <= 7)
                                    {
                                        if ((MainCanvas.keyState & 0x4) != 0x0 || (MainCanvas.keyState & 0x8) != 0x0 || (MainCanvas.keyState & 0x10) != 0x0)
                                        {
                                            entity.nextState = 4;
                                        }
                                        if ((MainCanvas.keyState & 0x200) != 0x0)
                                        {
                                            entity.nextState = 7;
                                        }
                                    }
                                    break;
                                }
                                case 10:
                                {
                                    if (ObjectFactory.player.posY < ObjectFactory.player.parent.parent.posY)
                                    {
                                        ObjectFactory.player.posY += 4096;
                                    }
                                    if (ObjectFactory.player.posY >= ObjectFactory.player.parent.parent.posY)
                                    {
                                        ObjectFactory.player.posY = ObjectFactory.player.parent.parent.posY;
                                    }
                                    final int ratio = ObjectFactory.player.parent.parent.posY + 17920 != 0 ? GameUtil.divFixed(ObjectFactory.player.posY + 17920, ObjectFactory.player.parent.parent.posY + 17920) : 256;
                                    ObjectFactory.player.posX = ObjectFactory.player.parent.parent.posX + (ObjectFactory.player.subState == 1 ? -2048 : -2048);
                                    ObjectFactory.player.posX -= ObjectFactory.player.parent.posX - GameUtil.mulFixed(ObjectFactory.player.parent.posX, ratio);
                                    // Reaching the anchor on a rope with dirFlag 1 starts a timed
                                    // prompt once. A type-19 focus entity spawns, promptPhase
                                    // becomes 7, promptTimer 64, and the panel is wide and short.
                                    // dirFlag 2 marks the prompt as started so this block cannot
                                    // run again.
                                    if (entity.parent.dirFlag == 1 && ObjectFactory.player.posY == ObjectFactory.player.parent.parent.posY)
                                    {
                                        ObjectFactory.focusEntity = spawnEntity(19, 1, 0, 0);
                                        ObjectFactory.promptPhase = 7;
                                        ObjectFactory.promptTimer = 64;
                                        ObjectFactory.panelWidth = ObjectFactory.panelWide;
                                        ObjectFactory.panelTargetHeight = ObjectFactory.panelShort;
                                        entity.parent.dirFlag = 2;
                                    }
                                    // The rope prompt ends in one of two ways. Either promptTimer is
                                    // down to 1 while the rope is swinging right past 16 units, or
                                    // promptTimer reaches -256 regardless of the swing. promptTimer
                                    // falls by one every frame in updateFrame, so from 64 that is
                                    // at most 320 frames. The player then enters state 21 with
                                    // phase 8.
                                    if ((ObjectFactory.promptTimer <= 1 && entity.parent.posX > 4096 && entity.parent.velX > 0 || ObjectFactory.promptTimer <= -256) && entity.parent.dirFlag == 2)
                                    {
                                        ObjectFactory.focusEntity.posX = 0;
                                        ObjectFactory.focusEntity.posY = 0;
                                        ObjectFactory.focusEntity.subState = 2;
                                        ObjectFactory.player.nextState = 21;
                                        ObjectFactory.promptPhase = 8;
                                        entity.parent.dirFlag = 0;
                                        ObjectFactory.player.velX = 1;
                                        break;
                                    }
                                    if (entity.parent == null)
                                    {
                                        entity.flags &= 0xFFFFFFFE;
                                        break;
                                    }
                                    entity.flags |= 1;
                                    if (MainCanvas.keyState == 0)
                                    {
                                        final int swingX = entity.parent.posX >> 8;
                                        final int swingY = entity.parent.posY >> 8;
                                        // swingPose picks one of five swing poses from the rope
                                        // end's position in whole units. Above 60 units below the
                                        // anchor gives 0 or 4, 60 to 65 gives 1 or 3, and lower
                                        // gives the centre, 2. A negative swingX means left of the
                                        // anchor.
                                        if (swingY < 60)
                                        {
                                            ObjectFactory.swingPose = swingX < 0 ? 0 : 4;
                                        }
                                        else if (swingY < 66)
                                        {
                                            ObjectFactory.swingPose = swingX < 0 ? 1 : 3;
                                        }
                                        else
                                        {
                                            ObjectFactory.swingPose = 2;
                                        }
                                    }
                                    if (entity.parent.dirFlag != 2)
                                    {
                                        if ((MainCanvas.keyState & 0x8) == 0x0 && (MainCanvas.keyState & 0x10) == 0x0 && (MainCanvas.keyState & 0x4) == 0x0)
                                        {
                                            if ((MainCanvas.keyState & 0x200) != 0x0)
                                            {
                                                MainCanvas.keyState = 0;
                                                ObjectFactory.player.nextState = 1;
                                            }
                                        }
                                        else
                                        {
                                            if (entity.parent.posX > 0)
                                            {
                                                ObjectFactory.player.subState = 1;
                                            }
                                            else
                                            {
                                                ObjectFactory.player.subState = -1;
                                            }
                                            ObjectFactory.player.nextState = 4;
                                        }
                                    }
                                    if ((MainCanvas.keyState & 0x20) != 0x0 || (MainCanvas.keyState & 0x80) != 0x0)
                                    {
                                        // Push harder the closer the swing is to the anchor
                                        final int push = 128 + 3 * (256 - (entity.parent.posY << 8) / 17920);
                                        if ((MainCanvas.keyState & 0x20) != 0x0)
                                        {
                                            if (ObjectFactory.swingPose > 0)
                                            {
                                                --ObjectFactory.swingPose;
                                            }
                                            entity.parent.velX += -(entity.parent.parent.velY * push) >> 8;
                                            entity.parent.velY += entity.parent.parent.velX * push >> 8;
                                        }
                                        else if ((MainCanvas.keyState & 0x80) != 0x0)
                                        {
                                            if (ObjectFactory.swingPose < 4)
                                            {
                                                ++ObjectFactory.swingPose;
                                            }
                                            entity.parent.velX += entity.parent.parent.velY * push >> 8;
                                            entity.parent.velY += -(entity.parent.parent.velX * push) >> 8;
                                        }
                                    }
                                    if (ObjectFactory.swingPose == 2 && MainCanvas.keyState == 0 && GameUtil.abs(ObjectFactory.player.parent.posX) > 32)
                                    {
                                        if (ObjectFactory.player.parent.posX < 0)
                                        {
                                            Entity.setAnimation(ObjectFactory.player, 31);
                                        }
                                        else
                                        {
                                            Entity.setAnimation(ObjectFactory.player, 35);
                                        }
                                    }
                                    else
                                    {
                                        final int stage = ObjectFactory.swingPose;
                                        Entity.setAnimation(ObjectFactory.player, 29 + ((ObjectFactory.player.subState == 1) ? stage : (4 - stage)));
                                    }
                                    if (ObjectFactory.player.posY < ObjectFactory.player.parent.parent.posY)
                                    {
                                        ParticleSystem.spawn(0, 6, entity.posX + entity.parent.posX, entity.posY + entity.parent.posY, GameUtil.randomInt(512), -GameUtil.randomInt(256), 0, 0);
                                        ParticleSystem.spawn(0, 6, entity.posX + entity.parent.posX, entity.posY + entity.parent.posY - 512, -GameUtil.randomInt(512), -GameUtil.randomInt(256), 0, 0);
                                        Entity.setAnimation(entity, 29);
                                    }
                                    if (entity.parent.velX < 0 && (MainCanvas.keyState & 0x80) != 0x0 || entity.parent.velX > 0 && (MainCanvas.keyState & 0x20) != 0x0)
                                    {
                                        MainCanvas.keyState = 0;
                                    }
                                    break;
                                }
                                case 11:
                                {
                                    // State 11 holds still. 0x8 climbs 4 units per pass and stands
                                    // up once stripAtHead is clear but stripBelowFeet is still set.
                                    // 0x200 drops or falls, and left or right leaves with a 4-unit
                                    // push.
                                    entity.velY = 0;
                                    entity.velX = 0;
                                    if ((MainCanvas.keyState & 0x8) != 0x0)
                                    {
                                        entity.accelY = 0;
                                        entity.flags &= 0xFFFFFFFB;
                                        entity.posY -= 1024;
                                        if (!ObjectFactory.stripAtHead && ObjectFactory.stripBelowFeet)
                                        {
                                            entity.nextState = 0;
                                            TileMap.snapToGround(entity);
                                            MainCanvas.keyState = 0;
                                        }
                                        break;
                                    }
                                    if ((MainCanvas.keyState & 0x200) != 0x0)
                                    {
                                        for (int index = 0; index < 2; ++index)
                                        {
                                            final int jitterX = GameUtil.randomRange(-2, 2) << 8;
                                            final int jitterY = GameUtil.randomRange(-2, 2) << 8;
                                            ParticleSystem.spawnFull(0, GameUtil.randomRange(1, 4), ObjectFactory.player.posX - 768 + jitterX, ObjectFactory.player.posY - 1024 + jitterY, 0, 0, 0, 0, 0);
                                            ParticleSystem.spawnFull(0, GameUtil.randomRange(1, 4), ObjectFactory.player.posX + 3072 + jitterX, ObjectFactory.player.posY - 1024 + jitterY, 0, 0, 0, 0, 0);
                                        }
                                        if (ObjectFactory.stripBelowFeet)
                                        {
                                            entity.accelY = 0;
                                            entity.flags |= 4;
                                            entity.velY = 2048;
                                            break;
                                        }
                                        if (onGround != 0)
                                        {
                                            entity.flags &= 0xFFFFFFFB;
                                            entity.nextState = 0;
                                            MainCanvas.keyState = 0;
                                            entity.velY = 0;
                                            entity.velX = 0;
                                            break;
                                        }
                                        entity.nextState = 1;
                                        MainCanvas.keyState = 0;
                                        break;
                                    }
                                    if ((MainCanvas.keyState & 0x20) != 0x0)
                                    {
                                        entity.nextState = 1;
                                        entity.subState = -1;
                                        TileMap.snapToGround(entity);
                                        entity.velX = -1024;
                                        MainCanvas.keyState = 0;
                                        MainCanvas.lastKeyState = 0;
                                        break;
                                    }
                                    if ((MainCanvas.keyState & 0x80) != 0x0)
                                    {
                                        entity.nextState = 1;
                                        entity.subState = 1;
                                        TileMap.snapToGround(entity);
                                        entity.velX = 1024;
                                        MainCanvas.keyState = 0;
                                        MainCanvas.lastKeyState = 0;
                                        break;
                                    }
                                    entity.flags |= 4;
                                    break;
                                }
                                case 12:
                                {
                                    if (animDone)
                                    {
                                        entity.nextState = 0;
                                    }
                                    break;
                                }
                                case 13:
                                {
                                    if (timerDone != 0)
                                    {
                                        entity.nextState = 0;
                                    }
                                    break;
                                }
                                case 14:
                                {
                                    if (timerDone != 0)
                                    {
                                        entity.nextState = 0;
                                    }
                                    break;
                                }
                                case 16:
                                {
                                    entity.velX += GameUtil.mulFixed(-entity.velX, entity.accumY * 2);
                                    if (GameUtil.abs(entity.velX) < 128)
                                    {
                                        entity.velX = 0;
                                    }
                                    if (timerDone != 0)
                                    {
                                        entity.nextState = 0;
                                    }
                                    break;
                                }
                                case 17:
                                {
                                    entity.velX += GameUtil.mulFixed(-entity.velX, entity.accumY);
                                    if (GameUtil.abs(entity.velX) < 128)
                                    {
                                        entity.velX = 0;
                                    }
                                    if (entity.pivotX == 5)
                                    {
                                        for (int index = 0; index < ObjectFactory.rearTargetCount; ++index)
                                        {
                                            playerAttack(ObjectFactory.rearTargets[index]);
                                        }
                                    }
                                    if (entity.pivotX == 0)
                                    {
                                        entity.nextState = 0;
                                    }
                                    break;
                                }
                                case 18:
                                {
                                    if (animDone)
                                    {
                                        entity.nextState = 19;
                                    }
                                    break;
                                }
                                case 19:
                                {
                                    for (int index = 0; index < ObjectFactory.rearTargetCount; ++index)
                                    {
                                        playerAttack(ObjectFactory.rearTargets[index]);
                                    }
                                    for (int index = 0; index < ObjectFactory.frontTargetCount; ++index)
                                    {
                                        playerAttack(ObjectFactory.frontTargets[index]);
                                    }
                                    if (ObjectFactory.speedBoostTimer == 0)
                                    {
                                        HudOverlay.rightBarLevel -= 4;
                                    }
                                    if ((MainCanvas.keyState & 0x40) != 0x0 && HudOverlay.rightBarLevel > 0)
                                    {
                                        break;
                                    }
                                    HudOverlay.rightBarLevel = GameUtil.clamp(HudOverlay.rightBarLevel, 0, 256);
                                    entity.nextState = 20;
                                    break;
                                }
                                case 20:
                                {
                                    if (animDone)
                                    {
                                        entity.nextState = 0;
                                    }
                                    break;
                                }
                                case 21:
                                {
                                    switch (ObjectFactory.promptPhase)
                                    {
                                        case 0:
                                        case 3:
                                        case 4:
                                        case 6:
                                        case 9:
                                        case 10:
                                        case 11:
                                        {
                                            if (onGround == 0)
                                            {
                                                Entity.setAnimation(entity, 4);
                                                return;
                                            }
                                            if ((ObjectFactory.player.flags & 0x4) == 0x0)
                                            {
                                                ObjectFactory.player.flags |= 4;
                                                ObjectFactory.player.flags &= 0xFFFFFFFE;
                                                if (ObjectFactory.promptPhase != 3 && ObjectFactory.promptPhase != 4 && ObjectFactory.promptPhase != 9)
                                                {
                                                    Entity.setAnimation(entity, 1);
                                                    break;
                                                }
                                                Entity.setAnimation(entity, 5);
                                            }
                                            break;
                                        }
                                        default:
                                        {
                                            break;
                                        }
                                    }
                                    if (ObjectFactory.panelHeight != ObjectFactory.panelTargetHeight)
                                    {
                                        break;
                                    }
                                    switch (ObjectFactory.promptPhase)
                                    {
                                        case 0:
                                        {
                                            if ((MainCanvas.keyState & 0x8) != 0x0)
                                            {
                                                ObjectFactory.player.velX = ObjectFactory.player.subState;
                                                ObjectFactory.player.nextState = 4;
                                            }
                                            break;
                                        }
                                        case 1:
                                        {
                                            if ((MainCanvas.keyState & 0x200) != 0x0)
                                            {
                                                ObjectFactory.player.nextState = 8;
                                            }
                                            break;
                                        }
                                        case 2:
                                        {
                                            if ((MainCanvas.keyState & 0x8) != 0x0)
                                            {
                                                ObjectFactory.player.nextState = 6;
                                            }
                                            break;
                                        }
                                        case 3:
                                        case 4:
                                        {
                                            if ((MainCanvas.keyState & 0x200) != 0x0)
                                            {
                                                ObjectFactory.player.nextState = 7;
                                            }
                                            break;
                                        }
                                        case 5:
                                        {
                                            if ((MainCanvas.keyState & 0x20) != 0x0)
                                            {
                                                entity.velX = 0;
                                                ObjectFactory.player.nextState = 17;
                                            }
                                            break;
                                        }
                                        case 6:
                                        {
                                            if ((MainCanvas.keyState & 0x80) != 0x0)
                                            {
                                                ObjectFactory.player.nextState = 3;
                                            }
                                            break;
                                        }
                                        case 7:
                                        {
                                            if ((MainCanvas.keyState & 0x20) == 0x0 && (MainCanvas.keyState & 0x80) == 0x0)
                                            {
                                                break;
                                            }
                                            ObjectFactory.player.nextState = 1;
                                            break;
                                        }
                                        case 8:
                                        {
                                            if ((MainCanvas.keyState & 0x8) != 0x0)
                                            {
                                                ObjectFactory.player.nextState = 4;
                                            }
                                            break;
                                        }
                                        case 9:
                                        {
                                            if ((MainCanvas.keyState & 0x200) != 0x0)
                                            {
                                                ObjectFactory.player.posY += 4096;
                                                ObjectFactory.player.nextState = 11;
                                            }
                                            break;
                                        }
                                        case 10:
                                        {
                                            if ((MainCanvas.keyState & 0x40) != 0x0)
                                            {
                                                ObjectFactory.player.nextState = 19;
                                            }
                                            break;
                                        }
                                        case 11:
                                        {
                                            if ((MainCanvas.keyState & 0x40) != 0x0)
                                            {
                                                ObjectFactory.player.nextState = 0;
                                            }
                                            break;
                                        }
                                        default:
                                        {
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 22:
                                {
                                    if (onGround != 0 && timerDone != 0)
                                    {
                                        entity.nextState = 5;
                                    }
                                    break;
                                }
                                default:
                                {
                                    break;
                                }
                            }
                            ObjectFactory.stripAtHead = false;
                            ObjectFactory.stripBelowFeet = false;
                            break;
                        }
                        case 1:
                        case 35:
                        {
                            final int chasing = inSight != 0 && facingPlayer != 0 ? 1 : 0;
                            final int canStrike = GameUtil.abs(entity.posX - ObjectFactory.player.posX) < ObjectFactory.attackRange[entity.type] && chasing != 0 ? 1 : 0;
                            int strikeFrame = 0;
                            if (entity.type == 35 && entity.pivotX == 14)
                            {
                                strikeFrame = 1;
                            }
                            if (entity.type == 1 && entity.pivotX == 12)
                            {
                                strikeFrame = 1;
                            }
                            switch (entity.state)
                            {
                                case 0:
                                {
                                    final int ledgeAhead = TileMap.hitTest(entity.posX + 2048 * entity.subState + ((entity.subState == 1) ? (entity.getRight() << 8) : 0), entity.posY + (entity.getBottom() << 8) + 2048) == -3 ? 1 : 0;
                                    final int blocked = (entity.hitPoints & 0x6) != 0x0 ? 1 : 0;
                                    if (timerExpired != 0 && entity.dirFlag == 1)
                                    {
                                        entity.nextState = 1;
                                    }
                                    if (chasing != 0 && ledgeAhead == 0 && blocked == 0)
                                    {
                                        entity.nextState = 2;
                                    }
                                    continue;
                                }
                                case 1:
                                case 2:
                                {
                                    final int ledgeAhead = TileMap.hitTest(entity.posX + entity.velX * entity.subState + ((entity.subState == 1) ? (entity.getRight() << 8) : 0), entity.posY + (entity.getBottom() << 8) + 2048) == -3 ? 1 : 0;
                                    final int blocked = (entity.hitPoints & 0x6) != 0x0 ? 1 : 0;
                                    if (ledgeAhead != 0 || blocked != 0)
                                    {
                                        entity.nextState = 0;
                                        entity.posX -= entity.velX;
                                    }
                                    if (entity.state == 1)
                                    {
                                        if (timerExpired != 0)
                                        {
                                            entity.nextState = 0;
                                        }
                                        if (chasing != 0)
                                        {
                                            entity.nextState = 2;
                                        }
                                        continue;
                                    }
                                    if (chasing == 0)
                                    {
                                        entity.nextState = 0;
                                    }
                                    if (canStrike != 0)
                                    {
                                        if (entity.type == 35)
                                        {
                                            entity.nextState = 4;
                                            continue;
                                        }
                                        entity.nextState = 3;
                                    }
                                    continue;
                                }
                                case 3:
                                {
                                    if (strikeFrame != 0 && canStrike != 0)
                                    {
                                        damagePlayerFrom(10, entity);
                                    }
                                    if (timerExpired != 0)
                                    {
                                        entity.nextState = 0;
                                    }
                                    continue;
                                }
                                case 4:
                                {
                                    if (timerExpired != 0)
                                    {
                                        entity.nextState = 3;
                                    }
                                    continue;
                                }
                                case 253:
                                {
                                    if (timerExpired != 0)
                                    {
                                        entity.alive = false;
                                    }
                                    continue;
                                }
                                default:
                                {
                                    continue;
                                }
                            }
                        }
                        case 4:
                        {
                            if (ObjectFactory.player.state == 21)
                            {
                                ++entity.pivotX;
                                break;
                            }
                            switch (entity.state)
                            {
                                case 0:
                                {
                                    if (GameUtil.abs(entity.posX) <= 64 && GameUtil.abs(entity.velX) <= 128)
                                    {
                                        entity.velX = -256;
                                        continue;
                                    }
                                    entity.posX += entity.velX;
                                    entity.posY += entity.velY;
                                    // Keep the swing on a circle of fixed radius around the anchor
                                    final int length = GameUtil.approxHypot(entity.posX, entity.posY);
                                    final int dirX = (entity.posX << 8) / length;
                                    final int dirY = (entity.posY << 8) / length;
                                    entity.parent.velX = dirX;
                                    entity.parent.velY = dirY;
                                    entity.posX = dirX * 17920 >> 8;
                                    entity.posY = dirY * 17920 >> 8;
                                    entity.velY += 1024;
                                    final int tangent = dirY * entity.velX - dirX * entity.velY >> 8;
                                    final int damped = tangent * 248 >> 8;
                                    entity.velX = dirY * damped >> 8;
                                    entity.velY = -dirX * damped >> 8;
                                    continue;
                                }
                                case 1:
                                {
                                    entity.pivotX = 16;
                                    entity.posX += entity.velX;
                                    entity.posY += entity.velY;
                                    final int length = GameUtil.approxHypot(entity.posX, entity.posY);
                                    final int dirX = (entity.posX << 8) / length;
                                    final int dirY = (entity.posY << 8) / length;
                                    entity.parent.velX = dirX;
                                    entity.parent.velY = dirY;
                                    entity.posX = dirX * 17920 >> 8;
                                    entity.posY = dirY * 17920 >> 8;
                                    entity.velY += 1024;
                                    final int tangent = dirY * entity.velX - dirX * entity.velY >> 8;
                                    int damping = 248;
                                    if (entity.posY < 8960)
                                    {
                                        damping = 133;
                                    }
                                    final int damped = tangent * damping >> 8;
                                    entity.velX = dirY * damped >> 8;
                                    entity.velY = -dirX * damped >> 8;
                                    continue;
                                }
                                case 2:
                                {
                                    entity.nextState = 0;
                                    continue;
                                }
                                default:
                                {
                                    continue;
                                }
                            }
                        }
                        case 5:
                        {
                            if (entity.dirFlag == 1)
                            {
                                if (timerDone != 0)
                                {
                                    ParticleSystem.spawn(38, 5, entity.posX, entity.posY, 0, -768, 0, 0);
                                    entity.alive = false;
                                    ++ObjectFactory.coinCount;
                                }
                                break;
                            }
                            final int tile = TileMap.hitTest(entity.posX, entity.posY + (GameAssets.spriteBoxHeight[entity.type] << 8) + 256);
                            if (tile == -2 || tile == -1)
                            {
                                entity.velX = GameUtil.mulFixed(entity.velX, 240);
                                entity.velY = -GameUtil.mulFixed(entity.velY, 240);
                            }
                            if (entity.pivotX < -99)
                            {
                                entity.alive = false;
                            }
                            break;
                        }
                        case 7:
                        case 12:
                        case 43:
                        case 45:
                        {
                            switch (entity.state)
                            {
                                case 0:
                                {
                                    if (timerExpired != 0)
                                    {
                                        entity.nextState = 1;
                                    }
                                    continue;
                                }
                                case 1:
                                {
                                    if (timerExpired != 0)
                                    {
                                        entity.nextState = 2;
                                    }
                                    continue;
                                }
                                case 2:
                                {
                                    if (timerExpired != 0)
                                    {
                                        entity.nextState = 0;
                                        if (entity.type == 43 && entity.dirFlag > 0)
                                        {
                                            entity.nextState = 1;
                                        }
                                    }
                                    continue;
                                }
                                case 4:
                                {
                                    if (timerExpired != 0)
                                    {
                                        entity.nextState = 0;
                                    }
                                    continue;
                                }
                                case 253:
                                {
                                    if (timerExpired != 0)
                                    {
                                        entity.alive = false;
                                    }
                                    continue;
                                }
                                default:
                                {
                                    continue;
                                }
                            }
                        }
                        case 8:
                        case 13:
                        case 17:
                        case 27:
                        case 28:
                        case 36:
                        case 72:
                        {
                            if (entity.pivotY > 0 && GameUtil.abs(entity.posX - ObjectFactory.player.posX) < 9000 && entity.posY - ObjectFactory.player.posY > -4096)
                            {
                                for (Entity other = Entity.activeHead; other != null; other = other.next)
                                {
                                    switch (other.type)
                                    {
                                        case 93:
                                        case 101:
                                        case 102:
                                        case 107:
                                        {
                                            other.posX = -1000;
                                            other.posY = -1000;
                                            other.alive = false;
                                            break;
                                        }
                                        default:
                                        {
                                            break;
                                        }
                                    }
                                }
                                ObjectFactory.player.velX = 0;
                                setEntityState(ObjectFactory.player, ObjectFactory.player.state, 0);
                                if ((ObjectFactory.player.hitPoints & 0x1) == 0x0)
                                {
                                    Entity.setAnimation(ObjectFactory.player, 4);
                                }
                                entity.flags |= 256;
                                GameLogic.enterStage(ObjectFactory.player, entity);
                                GameFlow.advanceScreen(4);
                            }
                            break;
                        }
                        case 11:
                        {
                            switch (entity.state)
                            {
                                case 0:
                                {
                                    if ((MainCanvas.keyState & 0x40) != 0x0)
                                    {
                                        final int boxX = entity.posX;
                                        final int grabOffset = ObjectFactory.player.subState == -1 ? GameAssets.spriteBoxWidth[entity.type] << 8 : -4096;
                                        if (GameUtil.rectsOverlap(ObjectFactory.player.posX, ObjectFactory.player.posY, ObjectFactory.player.getWidth() << 8, ObjectFactory.player.getHeight() << 8, boxX + grabOffset, entity.posY, 4096, entity.getHeight() << 8))
                                        {
                                            Entity.alignTo(entity, ObjectFactory.player, ObjectFactory.player.subState * -1);
                                            ObjectFactory.player.nextState = 16;
                                            entity.nextState = 1;
                                        }
                                    }
                                    continue;
                                }
                                case 1:
                                {
                                    if (timerDone != 0)
                                    {
                                        entity.nextState = 2;
                                    }
                                    continue;
                                }
                                case 2:
                                {
                                    if (entity.pivotX <= 0 && onGround != 0)
                                    {
                                        entity.velX = GameUtil.mulFixed(entity.velX, 208);
                                        if (GameUtil.abs(entity.velX) < 128)
                                        {
                                            entity.velX = 0;
                                        }
                                    }
                                    if (entity.velX == 0)
                                    {
                                        entity.nextState = 3;
                                    }
                                    final int sparkX = GameUtil.randomInt(GameAssets.spriteBoxWidth[entity.type] << 8);
                                    final int sparkY = GameAssets.spriteBoxHeight[entity.type] << 8 >> 1;
                                    ParticleSystem.spawn(14, 16, entity.posX + sparkX, entity.posY + sparkY, 0, -256, 0, 0);
                                    continue;
                                }
                                case 3:
                                {
                                    if (timerDone != 0)
                                    {
                                        entity.alive = false;
                                        spawnEntity(123, 1, entity.posX - 3072, entity.posY - 3584);
                                        spawnEntity(123, 1, entity.posX + 3072, entity.posY - 3584);
                                        spawnEntity(123, 1, entity.posX + 3072, entity.posY + 2560);
                                        spawnEntity(123, 1, entity.posX - 3072, entity.posY + 2560);
                                        ParticleSystem.spawnSparkBurst(entity.posX, entity.posY - 1280, entity.posY + 3072);
                                        ParticleSystem.spawnSparkBurst(entity.posX, entity.posY + 1280, entity.posY + 3072);
                                    }
                                    continue;
                                }
                                default:
                                {
                                    continue;
                                }
                            }
                        }
                        case 16:
                        {
                            switch (entity.state)
                            {
                                case 0:
                                {
                                    if (timerDone != 0)
                                    {
                                        entity.subState *= -1;
                                        entity.nextState = 0;
                                        continue;
                                    }
                                    if (seesPlayer != 0 && ObjectFactory.hitCooldown == 0)
                                    {
                                        entity.nextState = 4;
                                    }
                                    continue;
                                }
                                case 1:
                                {
                                    final int obstacle = TileMap.hitTest(entity.posX, entity.posY + (GameAssets.spriteBoxHeight[entity.type] << 8) - 1024) != -2 && sideBlocked == 0 ? 0 : 1;
                                    if (seesPlayer == 0)
                                    {
                                        entity.nextState = 2;
                                        continue;
                                    }
                                    if (inAttackRange != 0)
                                    {
                                        entity.nextState = 2;
                                        continue;
                                    }
                                    if (obstacle != 0)
                                    {
                                        entity.posX -= 512 * entity.subState;
                                        entity.nextState = 3;
                                        continue;
                                    }
                                    entity.velX = 1792 * entity.subState;
                                    continue;
                                }
                                case 2:
                                {
                                    final int obstacle = TileMap.hitTest(entity.posX, entity.posY + (GameAssets.spriteBoxHeight[entity.type] << 8) - 1024) != -2 && sideBlocked == 0 ? 0 : 1;
                                    entity.velX = GameUtil.mulFixed(entity.velX, 192);
                                    if (GameUtil.abs(entity.velX) < 128)
                                    {
                                        entity.velX = 0;
                                    }
                                    if (wallHit == 0 && obstacle == 0)
                                    {
                                        if (entity.velX == 0)
                                        {
                                            entity.nextState = 3;
                                        }
                                        continue;
                                    }
                                    entity.posX -= 512 * entity.subState;
                                    entity.nextState = 3;
                                    continue;
                                }
                                case 3:
                                {
                                    if (timerDone != 0)
                                    {
                                        entity.nextState = 0;
                                    }
                                    continue;
                                }
                                case 4:
                                {
                                    if (timerDone != 0)
                                    {
                                        entity.nextState = 1;
                                    }
                                    continue;
                                }
                                case 253:
                                {
                                    if (timerDone != 0)
                                    {
                                        entity.alive = false;
                                    }
                                    continue;
                                }
                                default:
                                {
                                    continue;
                                }
                            }
                        }
                        case 19:
                        {
                            if (entity.dirFlag == 0)
                            {
                                if (ObjectFactory.player.posX > entity.posX - 20480 && ObjectFactory.player.posX < entity.posX + 2048)
                                {
                                    if (entity.subState >= 12 && entity.subState != 22)
                                    {
                                        entity.subState -= 10;
                                        Entity.setAnimation(entity, entity.subState);
                                        if (entity.subState == 5)
                                        {
                                            Entity.setAnimation(entity, 10);
                                        }
                                    }
                                    break;
                                }
                                if (entity.subState < 12)
                                {
                                    entity.subState += 10;
                                    Entity.setAnimation(entity, entity.subState);
                                    if (entity.subState == 15)
                                    {
                                        Entity.setAnimation(entity, 5);
                                    }
                                }
                                break;
                            }
                            // Other signs start the prompt when the player comes within 32 units.
                            // promptPhase is dirFlag - 1, and the sign becomes the focus entity,
                            // hidden at the origin until the panel opens.
                            if (ObjectFactory.player.posX > entity.posX - 8192 && ObjectFactory.player.posX < entity.posX + 8192 && ObjectFactory.player.state != 21)
                            {
                                ObjectFactory.player.nextState = 21;
                                ObjectFactory.promptPhase = entity.dirFlag - 1;
                                ObjectFactory.focusEntity = entity;
                                ObjectFactory.focusEntity.flags |= 2;
                                ObjectFactory.focusEntity.posX = 0;
                                ObjectFactory.focusEntity.posY = 0;
                                entity.subState -= 10;
                            }
                            break;
                        }
                        case 20:
                        {
                            int reach = GameAssets.spriteBoxWidth[0] << 8;
                            if (ObjectFactory.player.state == 4 || ObjectFactory.player.state == 1 || ObjectFactory.player.state == 6 || ObjectFactory.player.state == 11)
                            {
                                reach *= 2;
                            }
                            if (entity.posX >= ObjectFactory.player.posX && ObjectFactory.player.posX + reach >= entity.posX)
                            {
                                final int bodyHeight = GameAssets.spriteBoxHeight[ObjectFactory.player.type] << 8;
                                final int upperY = (bodyHeight >> 8) + ObjectFactory.player.posY;
                                final int lowerY = bodyHeight + ObjectFactory.player.posY + 512;
                                if (entity.posY < upperY && upperY < entity.posY + entity.velY)
                                {
                                    if (ObjectFactory.player.state == 11)
                                    {
                                        ObjectFactory.player.posX = entity.posX - 1536;
                                    }
                                    ObjectFactory.stripAtHead = true;
                                }
                                if (entity.posY < lowerY && lowerY < entity.posY + entity.velY)
                                {
                                    ObjectFactory.stripBelowFeet = true;
                                }
                            }
                            break;
                        }
                        case 22:
                        {
                            if (entity.dirFlag == 69 && GameUtil.randomInt(2) == 0 && (entity.state == 0 || entity.state == 2 || entity.state == 254 || entity.state == 253))
                            {
                                ParticleSystem.spawn(0, 4, entity.posX + 4608 + (GameUtil.randomRange(-4, 34) << 8), entity.posY + 9216, 0, 0, 0, 0);
                            }
                            switch (entity.state)
                            {
                                case 0:
                                {
                                    entity.subState = entity.posX < ObjectFactory.player.posX ? 1 : -1;
                                    if (seesPlayer != 0)
                                    {
                                        Entity.setAnimation(entity, 10);
                                    }
                                    else
                                    {
                                        Entity.setAnimation(entity, 0);
                                    }
                                    if (seesPlayer != 0 && inAttackRange != 0)
                                    {
                                        entity.nextState = 1;
                                    }
                                    if (entity.dirFlag == 69)
                                    {
                                        entity.nextState = 1;
                                    }
                                    if (ObjectFactory.levelMode == 6)
                                    {
                                        entity.nextState = 1;
                                    }
                                    continue;
                                }
                                case 1:
                                case 3:
                                {
                                    if (onGround != 0)
                                    {
                                        entity.nextState = 2;
                                    }
                                    continue;
                                }
                                case 2:
                                {
                                    if (timerDone == 0 && entity.dirFlag != 69)
                                    {
                                        continue;
                                    }
                                    entity.nextState = 0;
                                    continue;
                                }
                                case 253:
                                {
                                    if (timerDone != 0)
                                    {
                                        entity.alive = false;
                                    }
                                    continue;
                                }
                                case 254:
                                {
                                    if (timerDone != 0)
                                    {
                                        entity.nextState = 0;
                                    }
                                    continue;
                                }
                                default:
                                {
                                    continue;
                                }
                            }
                        }
                        case 23:
                        {
                            switch (entity.state)
                            {
                                case 0:
                                {
                                    entity.subState = ObjectFactory.player.posX < entity.posX ? -1 : 1;
                                    if (seesPlayer != 0 && sameRow != 0)
                                    {
                                        entity.nextState = 1;
                                    }
                                    continue;
                                }
                                case 1:
                                {
                                    if (timerDone != 0)
                                    {
                                        entity.nextState = 2;
                                    }
                                    continue;
                                }
                                case 2:
                                {
                                    final int ledgeAhead = TileMap.hitTest(entity.posX + entity.maxVelX * entity.subState + ((entity.subState == 1) ? (entity.getRight() << 8) : 0), entity.posY + (entity.getBottom() << 8) + 2048) == -3 ? 1 : 0;
                                    if (timerDone != 0)
                                    {
                                        entity.nextState = 3;
                                    }
                                    if (ledgeAhead != 0)
                                    {
                                        entity.nextState = 3;
                                    }
                                    continue;
                                }
                                case 3:
                                {
                                    if (timerDone != 0)
                                    {
                                        entity.nextState = 0;
                                    }
                                    continue;
                                }
                                case 253:
                                {
                                    if (timerDone != 0)
                                    {
                                        entity.alive = false;
                                    }
                                    continue;
                                }
                                case 254:
                                {
                                    if (timerDone != 0)
                                    {
                                        entity.nextState = 0;
                                    }
                                    continue;
                                }
                                default:
                                {
                                    continue;
                                }
                            }
                        }
                        case 26:
                        {
                            if (GameUtil.randomInt(100) <= 10)
                            {
                                final int sparkX = GameUtil.randomInt(GameAssets.spriteBoxWidth[entity.type] << 8);
                                ParticleSystem.spawn(14, 16, entity.posX + sparkX, entity.posY, 0, -256, 0, 0);
                            }
                            break;
                        }
                        case 44:
                        {
                            switch (entity.state)
                            {
                                case 0:
                                {
                                    entity.subState = ObjectFactory.player.posX < entity.posX ? -1 : 1;
                                    if (seesPlayer != 0)
                                    {
                                        entity.nextState = 1;
                                    }
                                    continue;
                                }
                                case 1:
                                {
                                    entity.subState = ObjectFactory.player.posX < entity.posX ? -1 : 1;
                                    entity.velX += 128 * entity.subState;
                                    if (seesPlayer == 0)
                                    {
                                        entity.nextState = 0;
                                    }
                                    continue;
                                }
                                case 2:
                                case 3:
                                {
                                    if (timerDone != 0)
                                    {
                                        entity.nextState = 0;
                                    }
                                    continue;
                                }
                                case 253:
                                {
                                    if (timerDone != 0)
                                    {
                                        entity.alive = false;
                                    }
                                    continue;
                                }
                                default:
                                {
                                    continue;
                                }
                            }
                        }
                        case 47:
                        {
                            final int reached = entity.dirFlag == 0 ? (GameUtil.abs(entity.posX - ObjectFactory.player.posX) < 4096 ? 1 : 0) : (GameUtil.abs(entity.posY - ObjectFactory.player.posY) < 4096 ? 1 : 0);
                            if (reached != 0)
                            {
                                entity.alive = false;
                                ObjectFactory.savedX = ObjectFactory.player.posX;
                                ObjectFactory.savedY = ObjectFactory.player.posY;
                            }
                            break;
                        }
                        case 51:
                        {
                            if (entity.state == 1 && !Viewport.isVisible(entity))
                            {
                                final Entity spawned = spawnEntity(entity.dirFlag, 2, entity.posX, entity.posY);
                                spawned.extra = entity.extra;
                                spawned.subState = ObjectFactory.player.posX < spawned.posX ? -1 : 1;
                                entity.alive = false;
                            }
                            break;
                        }
                        case 52:
                        {
                            switch (entity.state)
                            {
                                case 1:
                                {
                                    if (!Viewport.isVisible(entity))
                                    {
                                        entity.alive = false;
                                    }
                                    continue;
                                }
                                case 2:
                                {
                                    if (timerDone != 0)
                                    {
                                        entity.nextState = 1;
                                    }
                                    continue;
                                }
                                default:
                                {
                                    continue;
                                }
                            }
                        }
                        case 53:
                        {
                            switch (entity.state)
                            {
                                case 0:
                                {
                                    if (timerDone != 0)
                                    {
                                        entity.nextState = 1;
                                    }
                                    continue;
                                }
                                case 1:
                                {
                                    final int ledgeAhead = TileMap.hitTest(entity.posX + entity.maxVelX * entity.subState + ((entity.subState == 1) ? (entity.getRight() << 8) : 0), entity.posY + (entity.getBottom() << 8) + 2048) == -3 ? 1 : 0;
                                    if (ledgeAhead != 0)
                                    {
                                        entity.posX -= entity.velX;
                                        entity.nextState = 0;
                                    }
                                    if (timerDone != 0)
                                    {
                                        entity.nextState = 0;
                                    }
                                    continue;
                                }
                                case 2:
                                {
                                    final int ledgeAhead = TileMap.hitTest(entity.posX + entity.maxVelX * entity.subState + ((entity.subState == 1) ? (entity.getRight() << 8) : 0), entity.posY + (entity.getBottom() << 8) + 2048) == -3 ? 1 : 0;
                                    if (timerDone != 0)
                                    {
                                        entity.nextState = 1;
                                    }
                                    if (ledgeAhead != 0)
                                    {
                                        entity.posX -= entity.velX;
                                        entity.nextState = 0;
                                    }
                                    continue;
                                }
                                case 3:
                                {
                                    if (timerDone != 0)
                                    {
                                        entity.nextState = 0;
                                    }
                                    continue;
                                }
                                default:
                                {
                                    continue;
                                }
                            }
                        }
                        case 75:
                        {
                            ParticleSystem.maybeSpawnTarget();
                            break;
                        }
                        case 90:
                        {
                            entity.posX += 2048;
                            entity.posY -= entity.velY;
                            break;
                        }
                        case 93:
                        {
                            if (entity.state == 0)
                            {
                                if (timerDone != 0)
                                {
                                    entity.state = 1;
                                    entity.pivotX = 25;
                                }
                                break;
                            }
                            if (entity.state == 1)
                            {
                                entity.velX += 256 * entity.subState;
                                if (entity.dirFlag == 0)
                                {
                                    entity.posY += 256;
                                }
                                else
                                {
                                    entity.posY -= 256;
                                }
                                if (entity.pivotX < 5)
                                {
                                    // Blink before disappearing
                                    if (entity.pivotX % 2 == 0)
                                    {
                                        entity.flags |= 2;
                                    }
                                    else
                                    {
                                        entity.flags &= 0xFFFFFFFD;
                                    }
                                }
                                if (timerDone != 0)
                                {
                                    entity.alive = false;
                                }
                            }
                            break;
                        }
                        case 95:
                        {
                            if (entity.parent != null)
                            {
                                if (entity.parent.state == 0)
                                {
                                    entity.dirFlag = 0;
                                }
                                if (entity.parent.state == 2 && entity.dirFlag == 0)
                                {
                                    entity.dirFlag = 1;
                                    final Entity shot = spawnEntity(102, 1, 0, entity.posY + entity.parent.posY + 1024);
                                    shot.pivotX = 80;
                                    Entity.alignTo(entity, shot, entity.subState);
                                    shot.velX = entity.subState * 1024;
                                    Entity.setAnimation(entity, 2);
                                    ParticleSystem.spawnFull(43, 10, shot.posX, shot.posY, 0, 0, 0, 0, entity.subState == -1 ? 180 : 0);
                                }
                            }
                            if (entity.parent != null && entity.parent.state == 253)
                            {
                                entity.posX += entity.parent.posX;
                                entity.posY += entity.parent.posY;
                                entity.parent = null;
                            }
                            break;
                        }
                        case 101:
                        case 107:
                        {
                            int trailOffset;
                            if (entity.type == 107)
                            {
                                trailOffset = entity.velX < 0 ? 2048 : -512;
                            }
                            else
                            {
                                trailOffset = 512;
                            }
                            ParticleSystem.spawn(0, 4, entity.posX + trailOffset, entity.posY + 512, 0, 0, 0, 0);
                            if (touched == 0 && (timerDone == 0 || Viewport.isVisible(entity)))
                            {
                                break;
                            }
                            if (entity.type == 101)
                            {
                                spawnEntity(123, 1, entity.posX, entity.posY);
                            }
                            entity.alive = false;
                            break;
                        }
                        case 102:
                        {
                            ParticleSystem.spawn(0, 4, entity.posX + (entity.velX > 0 ? -2560 : 512), entity.posY - 768 + GameUtil.randomInt(768), 0, 0, 0, 0);
                            if (timerDone != 0)
                            {
                                entity.alive = false;
                            }
                            if (touched != 0 && entity.posY > 0)
                            {
                                if (entity.dirFlag == 1)
                                {
                                    Viewport.shake(0, 4, 4, 90, 1536, 7);
                                }
                                spawnEntity(123, 1, entity.posX, entity.posY);
                                entity.alive = false;
                            }
                            break;
                        }
                        case 127:
                        {
                            switch (ObjectFactory.levelMode)
                            {
                                case 4:
                                {
                                    entity.posX -= 512;
                                    if (entity.posX < ObjectFactory.player.posX - 15360)
                                    {
                                        entity.posX = ObjectFactory.player.posX - 15360;
                                    }
                                    if (entity.posX > Viewport.viewX + MainCanvas.fixedCenterX)
                                    {
                                        entity.posX -= 1280;
                                    }
                                    entity.posY = ObjectFactory.player.posY;
                                    if (GameUtil.randomInt(3) == 0)
                                    {
                                        final int heightFactor = GameUtil.randomInt(2);
                                        spawnEntity(123, 1, entity.posX + (GameUtil.randomInt(MainCanvas.screenWidth) << 8), entity.posY - (heightFactor * GameUtil.randomInt(MainCanvas.centerY - 15) << 8));
                                    }
                                    if (GameUtil.randomInt(2) == 0)
                                    {
                                        spawnEntity(123, 1, entity.posX, entity.posY - (GameUtil.randomInt(MainCanvas.centerY - 15) << 8));
                                    }
                                    ParticleSystem.spawn(28, 8, entity.posX - (GameUtil.randomInt(25) + 25 << 8), entity.posY - (GameUtil.randomInt(MainCanvas.centerY - 15) - 20 << 8), 0, GameUtil.randomInt(8) << 8, 0, 0);
                                    continue;
                                }
                                case 5:
                                {
                                    entity.posY -= entity.velY;
                                    entity.posX = Viewport.viewX;
                                    if (entity.posY < ObjectFactory.player.posY)
                                    {
                                        if (ObjectFactory.player.state == 1)
                                        {
                                            ParticleSystem.spawnRing(ObjectFactory.player);
                                        }
                                        ObjectFactory.player.pivotY = 0;
                                    }
                                    if (GameFlow.frameCount % 2 == 0 && GameUtil.randomInt(4) == 0)
                                    {
                                        Entity.setAnimation(spawnEntity(90, 1, entity.posX - MainCanvas.fixedCenterX - 17920 + (GameUtil.randomInt(MainCanvas.screenWidth - 60) << 8), entity.posY - 2048), 0);
                                    }
                                    if (GameFlow.frameCount % 4 == 0 && GameUtil.randomInt(4) == 0)
                                    {
                                        Entity.setAnimation(spawnEntity(90, 1, entity.posX - MainCanvas.fixedCenterX - 17920 + (GameUtil.randomInt(MainCanvas.screenWidth - 60) << 8), entity.posY + (GameUtil.randomInt(15) + 20 << 8)), 2);
                                    }
                                    continue;
                                }
                                default:
                                {
                                    continue;
                                }
                            }
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
                else
                {
                    ParticleSystem.spawnRing(entity);
                    entity.flags |= 2;
                    if (entity == ObjectFactory.player)
                    {
                        ObjectFactory.player.nextState = 23;
                    }
                }
            }
        }
    }
    
    public static final void handleCollision(final Entity n, final Entity n2)
    {
        switch (n.type)
        {
            case 0:
            case 91:
            {
                if (isEnemyType(n2.type) && n2.state != 253)
                {
                    if (ObjectFactory.player.state != 8 && ObjectFactory.player.state != 19)
                    {
                        switch (n2.type)
                        {
                            case 16:
                            {
                                if (n2.state == 2 && ObjectFactory.player.state != 4 && ObjectFactory.player.state != 7)
                                {
                                    damagePlayerFrom(20, n2);
                                }
                                break;
                            }
                            case 22:
                            {
                                if (n2.state != 1 && n2.state != 3)
                                {
                                    break;
                                }
                                if (n2.dirFlag == 69)
                                {
                                    damagePlayerFrom(30, n2);
                                    break;
                                }
                                damagePlayerFrom(10, n2);
                                break;
                            }
                            case 23:
                            {
                                if (n2.state == 2 && ObjectFactory.player.state != 7)
                                {
                                    damagePlayerFrom(5, n2);
                                }
                                break;
                            }
                            case 44:
                            {
                                if (n2.state == 1 && ObjectFactory.player.state != 7)
                                {
                                    if (ObjectFactory.hitCooldown <= 0)
                                    {
                                        damagePlayerFrom(10, n2);
                                        n.velX = 1536 * n2.subState;
                                        n.velY = -2048;
                                        n.nextState = 22;
                                    }
                                    n2.nextState = 3;
                                }
                                break;
                            }
                            default:
                            {
                                break;
                            }
                        }
                        return;
                    }
                    playerAttack(n2);
                    return;
                }
                switch (n2.type)
                {
                    case 4:
                    {
                        switch (ObjectFactory.player.state)
                        {
                            case 1:
                            case 4:
                            case 6:
                            {
                                if (n2.pivotX <= 0)
                                {
                                    n.nextState = 10;
                                    n2.nextState = 1;
                                }
                                return;
                            }
                            default:
                            {
                                return;
                            }
                        }
                    }
                    case 5:
                    {
                        if (n2.dirFlag == 1)
                        {
                            break;
                        }
                    }
                    case 24:
                    case 39:
                    case 48:
                    case 49:
                    case 50:
                    case 54:
                    {
                        if (n2.pivotX <= 0)
                        {
                            n2.alive = false;
                            if (n2.type == 5)
                            {
                                ++ObjectFactory.coinCount;
                                ObjectFactory.score += 10;
                                ParticleSystem.spawn(38, 5, n2.posX, n2.posY, 0, -768, 0, 0);
                            }
                            else if (n2.type == 48)
                            {
                                ObjectFactory.player.pivotY = 100;
                                for (int i = 0; i < 16; ++i)
                                {
                                    ParticleSystem.spawnFull(32, 12, GameUtil.randomRange(ObjectFactory.player.posX - 2048, ObjectFactory.player.posX + (GameAssets.spriteBoxWidth[ObjectFactory.player.type] << 8)), ObjectFactory.player.posY + (GameAssets.spriteBoxY[ObjectFactory.player.type] + GameAssets.spriteBoxHeight[ObjectFactory.player.type] << 8), 0, 0, 0, -GameUtil.randomInt(256), 2);
                                }
                            }
                            else if (n2.type == 49)
                            {
                                ObjectFactory.hitCooldown = 240;
                                ObjectFactory.earthquake = true;
                            }
                            else if (n2.type == 50)
                            {
                                HudOverlay.rightBarLevel = 256;
                                ObjectFactory.speedBoostTimer = 240;
                            }
                        }
                        break;
                    }
                    case 6:
                    {
                        if (n2.state == 0 && ObjectFactory.player.state != 4 && ObjectFactory.player.state != 1 && ObjectFactory.player.state != 6)
                        {
                            ObjectFactory.score += 250;
                            ++ObjectFactory.killCount;
                            dropLoot(n2);
                            n2.nextState = 1;
                            ParticleSystem.spawn(45, 14, n2.posX + (n2.getRight() << 8) / 2, n2.posY - 2560, 0, 0, 0, 0);
                        }
                        break;
                    }
                    case 10:
                    case 46:
                    {
                        if (n.state != 8 && n.state != 19 || n2.state != 0)
                        {
                            break;
                        }
                        Entity.setAnimation(n2, 2);
                        n2.flags |= 8;
                        n2.nextState = 2;
                        n2.state = 2;
                        ParticleSystem.spawnSparkBurst(n2.posX + 2048, n2.posY + 2048, n2.posY + 3072);
                        TileMap.registerObject(n2, false);
                        dropLoot(n2);
                        if (n.state == 8)
                        {
                            ObjectFactory.player.nextState = 4;
                        }
                        break;
                    }
                    case 15:
                    {
                        damagePlayer(10);
                        break;
                    }
                    case 25:
                    {
                        GameFlow.advanceScreen(1);
                        break;
                    }
                    case 101:
                    {
                        spawnEntity(123, 1, n2.posX, n2.posY);
                    }
                    case 93:
                    case 107:
                    {
                        n2.alive = false;
                    }
                    case 26:
                    case 102:
                    {
                        damagePlayerFrom(10, n2);
                        break;
                    }
                    case 52:
                    {
                        n2.nextState = 1;
                        break;
                    }
                    case 53:
                    {
                        if (ObjectFactory.player.state != 0 && ObjectFactory.player.state != 2)
                        {
                            n2.nextState = 2;
                        }
                        break;
                    }
                    case 76:
                    {
                        if (GameFlow.gameMode == 4)
                        {
                            break;
                        }
                        if (ObjectFactory.player.state == 11)
                        {
                            ObjectFactory.player.flags |= 4;
                            ObjectFactory.player.nextState = 255;
                            ObjectFactory.player.state = 255;
                        }
                        if (ObjectFactory.levelMode == 7 && ObjectFactory.player.state != 10)
                        {
                            Entity.setAnimation(ObjectFactory.player, 0);
                            ObjectFactory.player.velX = 0;
                            ObjectFactory.player.velY = 0;
                            ObjectFactory.player.nextState = 255;
                            ObjectFactory.player.state = 255;
                        }
                        GameFlow.advanceScreen(0);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                return;
            }
            case 11:
            {
                if (n.state != 0)
                {
                    if (n2.type == 11)
                    {
                        n.pivotX = 0;
                        n.nextState = 3;
                        n2.pivotX = 0;
                        n2.nextState = 3;
                        return;
                    }
                    if (n2.type != 10 && n2.type != 46)
                    {
                        if (isEnemyType(n2.type) && n2.state != 253)
                        {
                            n.pivotX = 0;
                            n.nextState = 3;
                            killEntity(n2);
                            return;
                        }
                        if (n2.type == 26 && n.state != 3 && n.nextState != 3)
                        {
                            n.pivotX = 0;
                            n.nextState = 3;
                            return;
                        }
                        break;
                    }
                    if (n2.state != 2)
                    {
                        n.pivotX = 0;
                        n.nextState = 3;
                        Entity.setAnimation(n2, 2);
                        n2.flags |= 8;
                        n2.state = 2;
                        n2.nextState = 2;
                        TileMap.registerObject(n2, false);
                        dropLoot(n2);
                        return;
                    }
                }
                break;
            }
            case 52:
            {
                if (n2.type == 52 && n2.state == 0)
                {
                    n2.nextState = 2;
                }
                break;
            }
            case 93:
            {
                switch (n2.type)
                {
                    case 10:
                    {
                        n.alive = false;
                        break;
                    }
                    case 11:
                    {
                        n.alive = false;
                        n2.pivotX = 0;
                        n2.nextState = 3;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                return;
            }
            case 107:
            {
                if (ObjectFactory.levelMode == 2 && isEnemyType(n2.type) && n2.state != 253)
                {
                    n.alive = false;
                    killEntity(n2);
                }
                switch (n2.type)
                {
                    case 10:
                    {
                        n.alive = false;
                        break;
                    }
                    case 11:
                    {
                        if (n2.state != 3)
                        {
                            n2.nextState = 3;
                            n.alive = false;
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                return;
            }
            case 111:
            {
                if (ObjectFactory.frontTargetCount < 8 && isEnemyType(n2.type) && n2.state != 253)
                {
                    ObjectFactory.frontTargets[ObjectFactory.frontTargetCount] = n2;
                    ++ObjectFactory.frontTargetCount;
                }
                if (ObjectFactory.player.state == 19 && n2.type == 10 && n2.state == 0)
                {
                    Entity.setAnimation(n2, 2);
                    n2.flags |= 8;
                    n2.nextState = 2;
                    ParticleSystem.spawnSparkBurst(n2.posX + 2048, n2.posY + 2048, n2.posY + 3072);
                    TileMap.registerObject(n2, false);
                    dropLoot(n2);
                    return;
                }
                break;
            }
            case 123:
            {
                if (n2.type == 0)
                {
                    damagePlayer(25);
                    return;
                }
                if (n2.type == 11)
                {
                    if (n2.state != 3)
                    {
                        n2.nextState = 3;
                        n2.pivotX = 3;
                        return;
                    }
                    break;
                }
                if (n2.type != 10 && n2.type != 46)
                {
                    if (isEnemyType(n2.type) && n2.state != 253)
                    {
                        killEntity(n2);
                        return;
                    }
                    break;
                }
                if (n2.state != 2)
                {
                    Entity.setAnimation(n2, 2);
                    n2.flags |= 8;
                    n2.state = 2;
                    n2.nextState = 2;
                    TileMap.registerObject(n2, false);
                    dropLoot(n2);
                    return;
                }
                break;
            }
            case 125:
            {
                if (ObjectFactory.rearTargetCount < 8 && isEnemyType(n2.type) && n2.state != 253)
                {
                    ObjectFactory.rearTargets[ObjectFactory.rearTargetCount] = n2;
                    ++ObjectFactory.rearTargetCount;
                    return;
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }
    
    public static final void playerAttack(final Entity n)
    {
        if (n != null && n.state != 253)
        {
            switch (ObjectFactory.player.state)
            {
                case 8:
                {
                    ObjectFactory.doubleJumpUsed = false;
                    // A stomp makes 44 and 45 react without damage. Other types drop to 0 health,
                    // the player bounces with a double jump, and the meter gains 8. Clearing
                    // doubleJumpUsed makes the bounce count as a new double jump.
                    switch (n.type)
                    {
                        case 44:
                        {
                            ObjectFactory.player.nextState = 6;
                            n.nextState = 2;
                            return;
                        }
                        case 45:
                        {
                            ObjectFactory.player.nextState = 6;
                            n.nextState = 4;
                            return;
                        }
                        default:
                        {
                            ParticleSystem.spawnFull(15, 6, ObjectFactory.player.posX, ObjectFactory.player.posY + 7680, 0, 0, 0, 0, 90);
                            ObjectFactory.player.nextState = 6;
                            n.pivotY = 0;
                            HudOverlay.rightBarLevel += 8;
                            break;
                        }
                    }
                    break;
                }
                case 9:
                {
                    switch (n.type)
                    {
                        case 23:
                        {
                            if (n.state == 2 && ObjectFactory.player.subState != n.subState)
                            {
                                return;
                            }
                            break;
                        }
                        case 44:
                        {
                            if (n.state == 1)
                            {
                                damagePlayerFrom(10, n);
                                return;
                            }
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    n.pivotY = ((ObjectFactory.player.subState == n.subState) ? 0 : (n.pivotY - 5));
                    HudOverlay.rightBarLevel += 16;
                    break;
                }
                case 17:
                {
                    switch (n.type)
                    {
                        case 44:
                        {
                            if (n.state != 2)
                            {
                                n.nextState = 2;
                                return;
                            }
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    ++ObjectFactory.stompCount;
                    n.pivotY = 0;
                    HudOverlay.rightBarLevel += 32;
                    break;
                }
                case 19:
                {
                    n.pivotY -= 5;
                    ParticleSystem.spawnFull(15, 6, n.posX + ((n.subState == 1) ? 2560 : -2560), n.posY + 2560, 0, 0, 0, 0, GameUtil.randomRange(160, 200));
                    break;
                }
                default:
                {
                    break;
                }
            }
            if (n.pivotY <= 0)
            {
                killEntity(n);
                int particleX = ObjectFactory.player.posX + ((ObjectFactory.player.subState == 1) ? 5120 : -5120);
                int particleY = ObjectFactory.player.posY + 4096;
                if (ObjectFactory.player.state != 9)
                {
                    particleX += ((ObjectFactory.player.subState == 1) ? -10240 : 10240);
                    particleY += 2048;
                }
                if (ObjectFactory.player.state != 8 && ObjectFactory.player.state != 19)
                {
                    ParticleSystem.spawnFull(15, 6, particleX, particleY, 0, 0, 0, 0, 0);
                }
            }
            else
            {
                n.nextState = 254;
            }
            HudOverlay.rightBarLevel = GameUtil.clamp(HudOverlay.rightBarLevel, 0, 256);
            return;
        }
    }
    
    public static final void alignToPlayer(final Entity n)
    {
        if (ObjectFactory.levelMode == 5)
        {
            n.posY = TileMap.mapHeight - 2 << 4 << 8;
            return;
        }
        n.posX = ObjectFactory.player.posX + MainCanvas.fixedWidth;
    }
    
    public static final void dropLoot(final Entity n)
    {
        if ((n.type == 10 && n.extra != 5 || n.type == 46 && n.extra != 5 || n.type != 10) && n.extra != 0 && n.extra != 5)
        {
            spawnEntity(n.extra, 0, n.posX, n.posY);
        }
        if (n.type == 10 && n.extra != 5)
        {
            return;
        }
        if (n.type == 46 && n.extra != 5)
        {
            return;
        }
        if (n.dirFlag == 69)
        {
            return;
        }
        for (int i = GameUtil.getNibble(ObjectFactory.lootCoins, n.type); i > 0; --i)
        {
            final Entity coin = spawnEntity(5, 0, n.posX + (n.getWidth() >> 1 << 8), n.posY);
            coin.velX = GameUtil.randomInt(1024) - 512;
            coin.velY = -1024 + GameUtil.randomInt(1024) * -1;
            if (n.type == 6)
            {
                coin.dirFlag = 1;
                coin.velY = GameUtil.mulFixed(coin.velY, 384);
                coin.pivotX = GameUtil.randomRange(8, 16);
            }
        }
    }
    
    public static final boolean isEnemyType(final byte type)
    {
        switch (type)
        {
            case 1:
            case 7:
            case 12:
            case 16:
            case 22:
            case 23:
            case 35:
            case 43:
            case 44:
            case 45:
            {
                return true;
            }
            default:
            {
                return false;
            }
        }
    }
    
    public static final void killEntity(final Entity n)
    {
        if (n.state != 253)
        {
            if (ObjectFactory.levelMode == 6)
            {
                ++ObjectFactory.waveKills;
                --ObjectFactory.waveEnemyTotal;
                ++ObjectFactory.totalWaveKills;
            }
            n.state = 253;
            n.nextState = 253;
            ++ObjectFactory.deathCount;
            dropLoot(n);
        }
    }
    
    public static final void yieldThread()
    {
        Thread.yield();
    }
}
