/*
 * Runs one cannon stage with static state only. startStage resets tuning and scoring, scales
 * difficulty per tier in mode 3, then calls loadLevel. loadLevel reads a .sb2 stream into a column
 * height profile (shipCells), a tile map built by encodeRows, and a table of enemies grouped into
 * columns whose release is gated by columnCount and columnCooldown. Each frame updateFrame scrolls
 * the player, reads keys to aim and fire, and steps a per-type state machine over the active
 * entity list. handleEvent reacts to the state number an entity enters, and resolveHit applies
 * shell collisions. render draws tiles, ground, entities and HUD. updateFrame and render do
 * nothing until a load sets running, and loadBlockTiles must run before stages load.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class CannonBattle {
	/**
	 * Percent threshold passed to maybeDropPickup on kills; startStage resets it to 40 and mode 3
	 * lowers it per tier.
	 */
	public static int dropChance = 40;
	
	/**
	 * Copied from the frame's lockCamera at the end of updateFrame, so it describes the previous
	 * frame; while set, bouncing debris is not removed when it leaves the screen.
	 */
	public static boolean cameraLocked;
	public static int debrisDamage = 3;
	public static int shellDamage = 2;
	public static int missileDamage = 1;
	/**
	 * Fixed 24.8 per-frame speeds: shellFallSpeed is the downward velY spawnBurst gives enemy
	 * shells, shotSpeed the length aimShell gives each missile's velocity.
	 */
	public static int shellFallSpeed = 384;
	public static int shotSpeed = 1280;
	
	/**
	 * Type -1 entity that scrolls right every frame; cannonSprite and fortress are parented to it,
	 * and its pivotX doubles as the countdown of the sinking sequence.
	 */
	private static Entity playerEntity;
	private static Entity cannonSprite;
	/**
	 * Type -1 parent of every enemy; updateFrame moves its posY up and down each frame, so all
	 * parented enemies bob together.
	 */
	private static Entity cameraAnchor;
	private static Entity fortress;
	
	/**
	 * Values from the previous frame: set when any shooter is in state 2 or 3, or any missile
	 * (type 107) exists; tutorial gates 9, 10 and 11 wait on them.
	 */
	private static boolean shooterFiring;
	private static boolean missileInFlight;

	public static int elapsedDistance;
	/**
	 * Degrees the cannon turns per frame while an aim key is held; it grows by one up to 8 and
	 * falls back to 4 when no key is down, so holding for three frames turns 4 + 5 + 6 = 15
	 * degrees.
	 */
	private static int elevationStep = 4;
	
	public static Entity groundSprite;
	
	/**
	 * Frame counts that handleEvent loads into pivotX, which serves as each entity's countdown:
	 * updateFrame decrements it every frame and treats a negative value as time up.
	 */
	public static int reloadTime = 85;
	public static int smokeLife = 34;
	public static int fireLife = 25;
	public static int debrisLife = 17;
	public static int shellLife = 32;
	public static int ricochetLife = 34;
	public static int pilotDelay = 10;
	public static int explosionLife = 17;
	
	
	/**
	 * Starting health (pivotY) of launchers, type 121; each normal shell removes one.
	 */
	public static int launcherHealth = 4;
	/**
	 * Speeds of debris (type 115) after it lands: baseVelocity sets velY with a random step of 64,
	 * bounceVelocity is the horizontal speed that flips sign each time its countdown ends.
	 */
	public static int baseVelocity = 128;
	public static int bounceVelocity = 256;
	
	/**
	 * Countdown debris gets when dropped and, with a random -4..4 added, after each bounce.
	 */
	public static int delayFrames = 32;
	
	/**
	 * Three (dx, dy) pairs in fixed 24.8, indexed by the subState of a type 119 shooter: 8 pixels
	 * up, then down-right, then down-left.
	 */
	public static final int[] shotOffsets;
	
	/**
	 * ammoTicks is the wait in shooter state 4, reloadTicks the wait in state 1; aimScale
	 * multiplies the sin/cos direction, then shifted right by 8, to give a player shell's speed.
	 */
	public static int ammoTicks;
	public static int reloadTicks;
	public static int aimScale;

	
	public static boolean running;
	/**
	 * 0 while playing, 1 once fortress health reaches zero, 2 once a type 117 marker with dirFlag
	 * 2 is reached; updateEndSequence runs in 1 and 2.
	 */
	public static byte gameState;
	public static int frameCounter;
	/**
	 * weaponMode 2 fires three shells per shot and mode 3 fires heavy shells (power 4); burstCount
	 * is the shots left, decremented once per trigger press.
	 */
	public static int weaponMode;
	public static int burstCount;
	/**
	 * Cap for fortress health, which lives in fortress.pivotY; also the divisor for the left HUD
	 * bar.
	 */
	public static int maxHealth;
	/**
	 * One byte per 16-pixel column: the low 3 bits are the column height, bits 3 and 4 pick edge
	 * tiles, bits 5..7 choose extra decoration in encodeRows. shipCells holds 128 bytes, so
	 * shipLength must not exceed 128.
	 */
	public static int shipLength;
	public static byte[] shipCells;
	/**
	 * World y of the ground line (baseY from loadLevel); target positions and debris landing are
	 * measured against it.
	 */
	public static int groundLevel;
	
	/**
	 * Tutorial gate state: selectedEntity is the active gate marker, and while it is set and
	 * gateCleared is false, enemies, enemy shells and missiles freeze. bannerId is the text shown,
	 * 0 for none.
	 */
	public static boolean gateCleared;
	public static Entity selectedEntity;
	public static int bannerId;
	public static boolean upLocked;
	
	public static long startTimeMillis;
	public static long endTimeMillis;
	
	public static Entity skyBackground;
	/**
	 * Enemies by column index, which is the running count of kind 4..15 codes in the stage file;
	 * the same index is stored in entity.extra.
	 */
	public static final Entity[] entityTable;
	/**
	 * Ten slots per column listing other columns, 127 meaning empty; when this column's entity is
	 * cleared, each listed column's count drops by one.
	 */
	public static final byte[] columnSlots;
	/**
	 * A column is ready only when its count is 0 and its cooldown has then counted down to 0; see
	 * isColumnReady.
	 */
	public static final byte[] columnCount;
	public static final byte[] columnCooldown;
	
	
	/**
	 * Multiplier for the 2-bit cooldown field in the stage file, so cooldowns are 0, 17, 34 or 51
	 * calls of isColumnReady.
	 */
	public static int cooldownStep;
	/**
	 * Up to 10 (x, y) pairs that aimAtTarget moves launchers to; y is stored without groundLevel,
	 * which aimAtTarget adds back.
	 */
	public static boolean[] targetUsed;
	public static int[] targetPositions;
	public static int targetCount;
	
	/**
	 * Flipped by levelSkipEnabled; while true every remaining shooter is destroyed each frame.
	 */
	private static boolean forceDestroy;

	/**
	 * Tile codes for encodeRows, each still carrying the +3 bias removed at its end; the
	 * three-entry tables are indexed by variant 0 (left neighbour lower), 1 (flat) or 2 (right
	 * neighbour lower).
	 */
	private static final byte[] edgeCodesA;
	private static final byte[] edgeCodesB;
	private static final byte[] edgeCodesC;
	private static final byte[] edgeCodesD;
	private static final byte[] edgeCodesE;
	private static final byte[] edgeCodesF;
	private static final byte[] edgeCodesG;

	private static final byte[] edgeCodesH;
	
	/**
	 * 70 bytes read by loadBlockTiles and stamped in rows of 7 where a raised run begins.
	 */
	private static final byte[] blockTiles;
	
	static
	{
		shipCells = new byte[128];
		columnSlots = new byte[1000];
		columnCount = new byte[100];
		columnCooldown = new byte[100];
		targetUsed = new boolean[10];
		targetPositions = new int[20];
	}
	/**
	 * A lock disables its key; a ClearsGate flag makes that key complete the active gate. Both
	 * sets are raised by type 117 gates and dropped once the gate is cleared.
	 */
	public static boolean leftLocked;
	public static boolean rightLocked;
	public static boolean fireKeyLocked;
	public static boolean upClearsGate;
	public static boolean guardClearsGate;
	public static boolean leftClearsGate;
	public static boolean rightClearsGate;
	public static boolean fireClearsGate;
	public static boolean guardKeyLocked;
	/**
	 * Stage statistics copied out by saveStats; hitMeter counts hits toward a charged shot at 10.
	 */
	private static boolean noDamageYet;
	private static int scoreTotal;
	private static int targetsKilled;
	private static int targetTotal;
	private static int hitsLanded;
	private static int shotsFired;
	private static int bonusFound;
	private static int bonusTotal;
	private static int hitMeter;
	
	private static final void resetScore()
	{
		noDamageYet = true;
		scoreTotal = 0;
		targetsKilled = 0;
		targetTotal = 0;
		hitsLanded = 0;
		bonusFound = 0;
		bonusTotal = 0;
		shotsFired = 0;
		hitMeter = 0;
	}
	
	// 将关卡统计信息写入结算结果
	private static final void saveStats()
	{
		// Fields are not copied by matching names: moves receives the score, foundCount the kills,
		// lastScore the bonus pickups, and elapsedTime the milliseconds from startStage to
		// reaching the finish marker.
		StageResult.flawless = noDamageYet;
		StageResult.targetCount = targetTotal;
		StageResult.foundCount = targetsKilled;
		StageResult.moves = scoreTotal;
		StageResult.lastScore = bonusFound;
		StageResult.bonusCount = bonusTotal;
		StageResult.shots = shotsFired;
		StageResult.hits = hitsLanded;
		StageResult.elapsedTime = (int)(endTimeMillis- startTimeMillis);
	}
	
	/**
	 * Health is fortress.pivotY and is not clamped here; updateFrame checks it for zero after the
	 * entity loop. Any damage clears the flawless flag.
	 */
	private static final void damageFortress(int damage)
	{
	
		noDamageYet = false;
		fortress.pivotY -= damage;
	}
	
	/**
	 * Kills and hits both advance hitMeter; at 10 the next key-64 shot is heavy.
	 */
	private static final void scoreKill(int points)
	{

		targetsKilled++;
		hitsLanded++;
		scoreTotal += points;
		hitMeter++;
	}
	private static final void scoreHit(int points)
	{
		hitMeter++;
		hitsLanded++;
		scoreTotal += points;
	}

	/**
	 * Adds delta to the count of every column in this entity's slot row, skipping 127. With delta
	 * -1, a column waiting on three others becomes ready after all three have been cleared.
	 */
	public static final void updateColumnCounts(Entity entity, int delta)
	{
		int slotBase =  entity.extra;
		for(int i = 0; i < 10; ++i)
		{
			byte slot;
			if((slot = columnSlots[slotBase * 10 + i]) != 127)
				columnCount[slot] += (byte) delta;
		}
	}
	
	// 检查此实体所在列是否就绪
	public static final boolean isColumnReady(Entity entity)
	{
		// Only states 0 and 1 release columns. The call itself spends cooldown: each call while
		// the count is 0 counts down one step, and the first call after it reaches 0 returns true.
		// Callers that short-circuit it skip that step.
		if (gameState != 0 && gameState != 1)
			return false;
		if (columnCount[entity.extra]> 0)
			return false;
		if(columnCooldown[entity.extra]<= 0)
			return true;
		else {
			columnCooldown[entity.extra]--;
			return false;
		}
	}
	
	// 初始化关卡状态并加载关卡
	public static final void startStage(int level)
	{
		forceDestroy = false;
		try
		{
			elapsedDistance = 0;
			
			// Image 58 is loaded only if not already cached.
			if (GameAssets.images[58]== null)
				GameAssets.getImage(58);
			
			gateCleared = false;
			selectedEntity = null;
			bannerId = 0;
			upLocked = false;
			guardKeyLocked = false;
			leftLocked = false;
			rightLocked = false;
			fireKeyLocked = false;
			upClearsGate = false;
			guardClearsGate = false;
			leftClearsGate = false;
			rightClearsGate = false;
			fireClearsGate = false;
			
			
			// These tunings are static and mode 3 raises them, so they are reset each stage before
			// scaling.
			dropChance = 40;
			debrisDamage = 3;
			shellDamage = 2;
			missileDamage = 1;
			shellFallSpeed = 384;
			shotSpeed = 1280;
			
			
			int stageNumber = level;
			// In mode 3 stage files repeat every 10 levels and each completed set of ten is a
			// tier. Level 23 loads stage 3 with tier 2: dropChance 24, debris/shell/missile damage
			// 5/4/3, shellFallSpeed 768 and shotSpeed 2560.
			if(GameFlow.gameMode == 3)
			{
				if(stageNumber < 1)
					stageNumber = 1;
				stageNumber = 1 + (stageNumber - 1) % 10;
				int tier = (level - 1) / 10;
				dropChance -= 8 * tier;
				// Each tier lowers dropChance by 8. It is clamped at 0 so maybeDropPickup's chance
				// never goes negative.
				if(dropChance < 0)
					dropChance = 0;
				debrisDamage += tier;
				shellDamage += tier;
				missileDamage += tier;
				shellFallSpeed += tier * 192;
				shotSpeed += tier * 640;
			}
			// Progress is reported in percent and the screen repainted, except when screenState is
			// 3.
			GameFlow.loadProgress = 10;
			if(GameFlow.screenState != 3)
				MainCanvas.repaintScreen();
			
			HudColors.fillColumns(0);
			
			resetScore();
			
			StageResult.resetStats();
			
			refreshSprites();
			HudOverlay.resetCounters();
			
			weaponMode = 0;
			burstCount = 0;
			
			// ±65536 pixels in 24.8 fixed point.
			Viewport.setBounds(-16777216, -16777216, 16777216, 16777216);
			
			frameCounter = 0;
			MainCanvas.keyState = 0;
			
			gameState = 0;
			
			startTimeMillis = System.currentTimeMillis();
			
			// loadLevel gets the cycled stage number, not level.
			loadLevel(stageNumber);
			GameFlow.loadProgress = 100;
			if(GameFlow.screenState != 3)
				MainCanvas.repaintScreen();
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// On any failure running is cleared, so updateFrame and render do nothing.
			GameFlow.errorCode = 1;
			running = false;
		}
	}
	
	// 加载地形、对象、地图
	private static void loadLevel(int level)
	{
		forceDestroy = false;
		targetCount = 0;
		// Empties every slot row; the dependency lists are rebuilt from the file below.
		for(int i = 0; i < columnSlots.length; ++i)
			columnSlots[i] = 127;
		
		// entityTable, columnCount and columnCooldown all hold 100 entries, so one loop clears all
		// three.
		for(int i = 0; i < entityTable.length; ++i)
		{
			entityTable[i] = null;
			columnCount[i] = 0;
			columnCooldown[i] = 0;
		}

		// Releases the previous stage's entities before any are spawned.
		Entity.releaseAll();
		GameFlow.loadProgress = 20;
		if(GameFlow.screenState != 3)
			MainCanvas.repaintScreen();
		// cameraAnchor sits at the origin in state 0, which the type -1 case of updateFrame leaves
		// alone.
		cameraAnchor = Entity.spawn(-1, 0, 0);
		cameraAnchor.flags = 34;
		cameraAnchor.state = 0;
		// The player starts half a screen left of the origin and 32 pixels above the screen
		// centre, in state 69; 70 and 71 are its recoil states.
		playerEntity = Entity.spawn(-1, -MainCanvas.fixedCenterX, 0 + MainCanvas.fixedCenterY - 8192);
		playerEntity.flags = 34;
		playerEntity.state = 69;
		playerEntity.velX = 640;
		int tallyA = 0;
		int tallyB = 0;
		GameFlow.loadProgress = 30;
		
		if(GameFlow.screenState != 3) {
			MainCanvas.repaintScreen();
		}
		
		int tilesetId;
		int baseY;
		DataInputStream stream = null;
		try
		{
			
			// When GMIDlet.bundledStages is set, all stages are read from a single bundled resource found
			// by key. Otherwise each stage has its own file.
			if(GMIDlet.bundledStages) {
				stream = GameUtil.openResource("all.sb2");
				GameUtil.seekToKey(stream, level);
			} else {
				stream = GameUtil.openResource(level + ".sb2");
			}

			// A missing stage leaves the stage unloaded and moves to screen 1.
			if (stream == null) {
				GameFlow.advanceScreen(1);
				return;
			}
			
			int header = stream.readInt();

			// readFully needs shipLength at most 128, the size of shipCells; a larger value throws
			// into the catch below.
			int shipSize = shipLength = stream.readShort();
			new StringBuffer().append("ship length: ").append(shipLength).toString();
			stream.readFully(shipCells, 0, shipLength);
			// Header bits: the top 7 are the tileset id, bits 16..23 go to configure, and bit
			// 24 picks the fortress type.
			tilesetId = header >>> 25 & 0x7F;
			
			HudColors.configure(tilesetId * 10, header >> 16 & 0xFF);
			// The map gets 7 columns of margin before the ship, where encodeRows starts, and 9
			// after.
			HudColors.mapWidth = shipLength + 16;
			HudColors.mapHeight= 16;
			
			// mapData is column-major: map column c, row r is index c * mapHeight + r.
			encodeRows(shipSize, shipCells, HudColors.mapData, HudColors.mapHeight);

			GameFlow.loadProgress = 50;

			if(GameFlow.screenState != 3)
				MainCanvas.repaintScreen();
			
			Viewport.setOrigin(-MainCanvas.fixedCenterX, 0);
			// 86 pixels above the player, with the fraction bits cleared.
			baseY = playerEntity.posY - 22016 & ~0xFF;
			// topY sits 16 tiles above baseY. With mapHeight 16 that is 256 pixels (65536 fixed).
			int topY = baseY - (16 * HudColors.mapHeight << 8) & ~0xFF;
			groundLevel = baseY;
			HudColors.rowBase = HudColors.mapHeight - 10;
			// 28672 is 112 pixels, the 7 margin columns of 16 pixels.
			HudColors.scrollX = -MainCanvas.fixedCenterX + 28672;
			HudColors.scrollY = -topY - MainCanvas.fixedCenterY;
			
			// rowCount counts codes, not rows: code 255 uses two counts (it reads one more byte
			// and bumps row), and kind 15 reads an extra byte and lowers rowCount to match.
			int rowCount = stream.readShort();
			byte shipTile = 0;
			int column = 0;
			int towerIndex = 0;
			
			for(int row = 0; row < rowCount; ++row)
			{
				GameFlow.loadProgress = 50 * row / rowCount + 50;
				if(GameFlow.screenState != 3)
					MainCanvas.repaintScreen();
				
				int code;
				// Byte 255 starts a new strip with a signed height offset shipTile and column 0;
				// 224..254 skips (code & 31) + 1 columns; below 224, bits 0..2 advance the column.
				if((code = stream.readUnsignedByte()) == 255)
				{
					shipTile = stream.readByte();
					++row;
					column = 0;
				}
				else if(code >= 224)
					column += (code & 31) + 1;
				else
				{
					// Codes 0..127 are tile kinds 0..3 with a repeat count in bits 3..4; codes
					// 128..223 are kinds 4..15 with no repeat. Code 74 skips 2 columns and places
					// kind 2 in two adjacent columns; code 165 skips 5 columns and places kind 8.
					int kind = code >> 5;
					int repeat = code >> 3 & 3;
					Entity spawned = null;
					column += code & 7;
					if(kind >= 4)
					{
						repeat = 0;
						kind = (code - 128 >> 3) + 4;
					}
					
					// Each pass places one item and moves one column right, so repeat + 1 adjacent
					// columns are filled.
					for(int layer = repeat; layer >= 0; --layer)
					{
						// worldX is the column's left edge; worldY is one tile above the column's
						// top, relative to baseY, which kinds 4..15 add later. tileIndex is that
						// cell in mapData (map column = column + 7), and tileFlags packs its map
						// row in bits 8..15 and map column in bits 0..7.
						int worldX = column * 16 << 8;
						int worldY = -(shipTile + (shipCells[column] & 7) + 1) * 4096;
						int tileIndex = (column + 1 + 7) * HudColors.mapHeight - (shipTile + (shipCells[column] & 7) + 1);
						int tileFlags = HudColors.mapHeight - (shipTile + (shipCells[column] & 7) + 1) << 8 | column + 7;
						
						switch(kind)
						{
						case 0:
						case 1:
						case 2:
							HudColors.mapData[tileIndex] = 68;
							break;
						// A run of kind 3 gets 64 at its first column, 66 at its last and 65
						// between; a single one gets 65.
						case 3:
							HudColors.mapData[tileIndex] = 65;
							
							if(layer == repeat)
								HudColors.mapData[tileIndex]--;
								
							if(layer == 0)
								HudColors.mapData[tileIndex]++;
							break;
						case 4:
							spawned = createEntity(100, worldX, worldY, 0);
							// accelY's low 16 bits hold the map cell render draws this shooter
							// into; the upper 0xffff and velX = -1 mark its render cache as empty.
							spawned.accelY = 0xffff0000 | tileFlags;
							spawned.velX = -1;
							spawned.flags |= 2;
							targetTotal++;
							break;
						
						case 5:
							spawned = createEntity(117, worldX, worldY, 0);
							spawned.dirFlag = 3;
							break;
						
						case 6:
							spawned = createEntity(117, worldX, worldY, 0);
							spawned.flags |= 256;
							spawned.dirFlag = 0;
							break;
						
						case 7:
							spawned = createEntity(119, worldX, worldY, 0);
							targetTotal++;
							spawned.velX = -1;
							spawned.flags |= 2;
							spawned.accelY = 0xffff0000 | tileFlags;
							break;
						
						case 8:
							spawned = createEntity(118, worldX, worldY, 0);
							spawned.velX = -1;
							spawned.flags |= 2;
							spawned.accelY = 0xffff0000 | tileFlags;
							targetTotal++;
							break;
						
						case 9:
							spawned = createEntity(117, worldX, worldY, 0);
							spawned.dirFlag = 1;
							break;
						
						case 10:
							spawned = createEntity(121, worldX, worldY, 0);
							addTarget(worldX, worldY);
							targetTotal++;
							spawned.dirFlag = 0;
							break;
						
						case 11:
							// A negative strip offset gives type 114, which registers no launch
							// target; 105 registers one. Both count toward targetTotal.
							if(shipTile < 0)
								spawned = createEntity(114, worldX, worldY, 0);
							else {
								spawned = createEntity(105, worldX, worldY, 0);
								addTarget(worldX, worldY);
							}
							
							spawned.dirFlag = 0;
							targetTotal++;
							break;
						
						case 12:
							spawned = createEntity(122, worldX, worldY, 0);
							targetTotal++;
							spawned.accelY = 0xffff0000 | tileFlags;
							spawned.velX = -1;
							spawned.flags |= 2;
							break;
						
						case 13:
							spawned = createEntity(117, worldX, worldY, 0);
							spawned.dirFlag = 2;
							break;
						
						// Only a launch position; no entity, but the column index still advances.
						case 14:
							addTarget(worldX, worldY);
							break;
						
						case 15:
							// special 0..7 spawns a pickup of kind special % 4 + 1, entering state
							// 3 for 4..7; 8..11 spawns a tutorial gate with that dirFlag; other
							// values spawn nothing.
							int special = stream.readUnsignedByte();
							rowCount--;
							if(special < 8)
							{
								spawned = createEntity(110, worldX, worldY, special % 4);
								if(special >= 4)
									spawned.nextState = 3;
							} else if(8 <= special && special <= 11)
							{
								spawned = createEntity(117, worldX, worldY, 0);
								spawned.dirFlag = (byte) special;
							}
							break;
						}
						// Every kind 4..15 code takes the next column index even when nothing was
						// spawned, so the dependency table below numbers columns by all such codes
						// in file order.
						if(kind >= 4)
						{
							if(spawned != null)
							{
								spawned.posY += baseY;
								entityTable[towerIndex] = spawned;
								columnCooldown[towerIndex] = 0;
								spawned.extra = towerIndex;
							}
							
							for(int slot = 0; slot < 10; ++slot)
								columnSlots[slot + towerIndex * 10] = 127;
							
							towerIndex++;
						}
						else if(spawned != null)
							spawned.extra = 127;
						
						column++;
					}
					
				}
			}
			// Each entry: idByte bits 0..5 name a column and bits 6..7 times cooldownStep give its
			// cooldown; flagByte's low nibble is the number of listed columns and its high nibble
			// the count needed, 0 meaning all of them. Example: 0x85 then 0x02 gives column 5 a
			// cooldown of 34 and makes it wait for the two columns in the next two bytes.
			int entryCount = stream.readUnsignedByte();
			for(int entry = 0; entry < entryCount; ++entry)
			{
				int idByte = stream.readUnsignedByte();
				int flagByte = stream.readUnsignedByte();
				int slotId = idByte & 63;
				columnCooldown[slotId] = (byte) ((idByte >> 6) * cooldownStep);
				int listLength = flagByte & 15;
				int columnValue;
				if((columnValue = (flagByte & 240) >> 4) == 0)
					columnValue = listLength;
				columnCount[slotId] = (byte) columnValue;
				for(int t = 0; t < listLength; ++t)
				{
					int targetByte;
					int targetSlot = (targetByte = stream.readUnsignedByte()) & 63;
					// Registers column slotId in the first free slot of the listed column; if all
					// 10 are taken the link is dropped.
					for(int c = 0; c < 10; ++c)
					{
						int idx = c + targetSlot * 10;
						if(columnSlots[idx] == 127)
						{
							columnSlots[idx] = (byte) slotId;
							break;
						}
					}
				}
			}
			
			stream.close();
			
			if(GameAssets.images[HudColors.waterImage] == null)
				GameAssets.getImage(HudColors.waterImage);
			
			// Shells are inserted right after skyBackground in the active list.
			skyBackground = Entity.spawn(98, 0, baseY - 512);
			skyBackground.state = 0;
			skyBackground.flags |= 288;
			
			// The cannon is parented to the player 16 pixels below it; state 48 means ready to
			// fire, 50 reloading.
			cannonSprite = Entity.spawn(96, 0, 4096);
			cannonSprite.parent = playerEntity;
			cannonSprite.flags = 32;
			cannonSprite.nextState = 48;
			
			// Either fortress type starts at maxHealth.
			if((header & 0x1000000) != 0)
				fortress = Entity.spawn(91, cannonSprite.posX, 0);
			else
				fortress = Entity.spawn(0, cannonSprite.posX, 0);
			
			fortress.parent = playerEntity;
			fortress.flags = 32;
			fortress.nextState = 0;
			fortress.pivotY = maxHealth;
			Entity.setAnimation(fortress, 45);
			groundSprite = Entity.spawn(102, 0, 0);
			groundSprite.flags = 34;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// stream can still be null here; the NullPointerException is caught right away.
			try { stream.close(); } catch(Exception e2) { }
			GameFlow.advanceScreen(1);
			return;
		}
			
		// Values in mapData now carry no bias, so case v + 3 matches tile v. Example: the run top
		// 66 from encodeRows is 63 here, matches case 66 and becomes 113 under tileset 3 or 102
		// under 1 and 2. Other tilesets keep the values.
		byte[] tiles = HudColors.mapData;
		for(int idx = 0; idx < HudColors.mapWidth * HudColors.mapHeight; ++idx)
		{
			if(tilesetId == 3)
			{
				switch(tiles[idx] + 3)
				{
				case 66:
					tiles[idx] = 113;
					break;
				
				case 67:
					tiles[idx] = 118;
					break;
				
				case 68:
					tiles[idx] = 119;
					break;
				
				case 69:
					tiles[idx] = 120;
					break;
				
				case 70:
					tiles[idx] = 58;
					break;
				
				case 71:
					tiles[idx] = 114;
					break;
				
				case 72:
					tiles[idx] = 57;
					break;
				}
			}
			else if(tilesetId == 2 || tilesetId == 1)
				switch(tiles[idx] + 3)
				{
				case 66:
					tiles[idx] = 102;
					break;
				
				case 67:
					tiles[idx] = 107;
					break;
				
				case 68:
					tiles[idx] = 107;
					break;
				
				case 69:
					tiles[idx] = 107;
					break;
				
				case 70:
					tiles[idx] = 67;
					break;
				
				case 71:
					tiles[idx] = 106;
					break;
				
				case 72:
					tiles[idx] = 69;
					break;
				}
			}
		
		// The height argument is the distance from baseY to screen centre, in whole pixels.
		HudColors.setViewport(Viewport.viewX, 0, MainCanvas.screenWidth, GameUtil.abs(baseY + MainCanvas.fixedCenterY) * 16 / 16 >> 8, true);
		// running is set only after a complete load.
		running = true;
	}
	
	private static void addTarget(int x, int y)
	{
		// Stage data must hold at most 10 targets, the size of targetUsed.
		targetPositions[targetCount * 2 + 0] = x;
		targetPositions[targetCount * 2 + 1] = y;
		targetUsed[targetCount]= true;
		targetCount++;
	}
	
	private static Entity createEntity(int type, int x, int y, int variant)
	{
		// Sets parent, health (pivotY) and position per type: 100, 119 and 122 get 3, 118 gets 7,
		// 105/114/110 get 1, 121 gets launcherHealth. 105, 114 and 121 stand with their box bottom
		// near y; the others hang their box origin at y. Pickups (110) use variant as animation
		// and dirFlag variant + 1, and kind 4 is counted as a bonus.
		int animId = 0;
		Entity entity = null;
		
		switch(type)
		{
		case 100:
			entity = Entity.spawn(type, 0, 0);
			entity.parent = cameraAnchor;
			entity.pivotY = 3;
			placeEntity(entity, x, y);
			break;
		
		case 105:
		case 114:
			entity = Entity.spawn(type, 0, 0);
			placeSprite(entity, x, y, true);
			entity.parent = cameraAnchor;
			entity.pivotY = 1;
			break;
		
		case 110:
			entity = Entity.spawn(110,  x, y);
			entity.parent = cameraAnchor;
			entity.pivotY = 1;
			entity.dirFlag = (byte)(variant + 1);	
			animId = variant;
			if(variant + 1 == 4)
				bonusTotal++;
			break;
		
		
		case 117:
			entity = Entity.spawn(type, x, y);
			entity.parent = cameraAnchor;
			entity.flags = 2;
			break;
		
		case 118:
		case 119:
			entity = Entity.spawn(type, 0, 0);
			entity.parent = cameraAnchor;
			entity.pivotY = 3;
			if(type == 118)
				entity.pivotY = 7;
			placeEntity(entity, x, y);
			break;
		
		
		case 121: 
			entity = Entity.spawn(type, 0, 0);
			placeSprite(entity, x, y, true);
			entity.parent = cameraAnchor;
			entity.pivotY = launcherHealth;
			break;
		
		
		case 122:
			entity = Entity.spawn(type, 0, 0);
			placeEntity(entity, x, y);
			entity.parent = cameraAnchor;
			entity.pivotY = 3;
			break;
		
		default:
			new StringBuffer().append("cannon battle> undefined entity type: ").append(type).toString();
			break;
		}
		// subState -1 and nextState 0 are set for every type; shooters later use subState as their
		// shot index.
		entity.subState = -1;
		entity.nextState = 0;
		Entity.setAnimation(entity, animId);
		return entity;
	}
	private static void placeEntity(Entity entity, int x, int y)
	{
		placeSprite(entity, x, y, false);
	}
	
	/**
	 * Positions are fixed 24.8. This uses the sprite box offset (spriteBoxX/spriteBoxY hold
	 * the x/y box origin) and centres a box whose width is rounded up to 16. A box 20 wide pads to
	 * 32, so it shifts left by 6 pixels.
	 */
	private static final void placeSprite(Entity entity, int x, int y, boolean useOffset)
	{
		// With useOffset, y moves down 4 pixels (1024) and the box height is subtracted, so the
		// box's bottom sits 4 pixels below y.
		int originX = GameAssets.spriteBoxX[entity.type] << 8;
		int originY = GameAssets.spriteBoxY[entity.type] << 8;
		int h = GameAssets.spriteBoxWidth[entity.type];
		int paddedH = (h + 16 - 1) / 16 * 16;
		entity.posX = x + ((h - paddedH) >> 1 << 8) - originX;
		if(!useOffset)
			entity.posY = y - originY;
		else
		{
			y += 2048 >> 1;
			entity.posY = y - (GameAssets.spriteBoxHeight[entity.type] << 8) - originY;
		}
	}

	/**
	 * Puts entity at the world-space centre of child's sprite box, adding in child's parent
	 * offset. It does nothing when entity is null, which happens when spawnExplosion finds no free
	 * pool.
	 */
	private static final void alignToParent(Entity entity, Entity child)
	{
		if(entity == null)
			return;
		// Gives entity absolute coordinates without setting its parent, so callers that parent it
		// must subtract the parent's position, as maybeDropPickup does.
		int baseX = (child.parent == null ? 0 : child.parent.posX) + child.posX;
		int baseY = (child.parent == null ? 0 : child.parent.posY) + child.posY;
		int x = baseX + (GameAssets.spriteBoxX[child.type] << 8);
		int y = baseY + (GameAssets.spriteBoxY[child.type] << 8);
		int halfW = GameAssets.spriteBoxWidth[child.type] << 7;
		int halfH = GameAssets.spriteBoxHeight[child.type] << 7;
		entity.posX = x + halfW;
		entity.posY = y + halfH;
	}
	
	/**
	 * x and y are relative to the player; the angle passed is 90 minus the cannon angle.
	 */
	private static final void spawnSmoke(int x, int y)
	{
		ParticleSystem.spawnFull(43, 10, x + playerEntity.posX, y + playerEntity.posY, 0, 0, 0, 0, -cannonSprite.subState + 90);
	}
	
	// launches a cannon shell from the given position
	private static final Entity launchProjectile(int x, int y, int velX, int velY, int accel)
	{
		Entity projectile;
		(projectile = Entity.insertAfter(
				Entity.obtain(102, x, y),  skyBackground)).velX = velX;
				projectile.velY = velY;
				projectile.pivotX = 1;
				projectile.state = 3;
				projectile.nextState = 3;
				projectile.flags = 322;
				projectile.accelY = accel;
				Entity.setAnimation(projectile, accel == 0 ? 1 : accel);
		return projectile;
	
	}
	
	public static final void refreshSprites()
	{
		// Releases every entity and runs one update pass.
		Entity.releaseAll();
		Entity.updateAll();
	}
	
	private static void aimAtTarget(Entity entity)
	{
		// Starts from a random target and probes forward cyclically for one within fixedCenterX
		// minus 16 pixels of the player horizontally; if all targetCount tries fail, the entity
		// stays where it is.
		if(targetCount == 0)
			return;
		int attempts = 0;
		int index = GameUtil.randomInt(targetCount);
		
		while(GameUtil.abs(targetPositions[index * 2 + 0] - playerEntity.posX) > MainCanvas.fixedCenterX - 4096)
		{
			index++;
			index %= targetCount;
			attempts++;
			if(attempts >= targetCount)
				break;
		}
		
		if(attempts < targetCount)
		{
			placeSprite(entity, targetPositions[index * 2 + 0], targetPositions[index * 2 + 1], true);
			entity.parent = cameraAnchor;
			// Targets are stored relative to baseY, so groundLevel is added after placing.
			entity.posY += groundLevel;
		}
	}
	
	// 更新游戏状态和动画
	public static final void updateFrame()
	{
		if(!running)
			return;
		
		// Debug toggles: the first keeps fortress health at 100, the third keeps a heavy burst of
		// 8.
		if(MainCanvas.toggleOneEnabled)
			fortress.pivotY = 100;
		
		if(MainCanvas.toggleThreeEnabled)
		{
			burstCount = 8;
			weaponMode = 3;
		}
		boolean lockCamera = false;
		ParticleSystem.update();
		Viewport.setCameraTarget(playerEntity.posX, 0);
		Viewport.updateCamera();
		
		cannonSprite.pivotX--;
		frameCounter++;
		// 15 degrees per frame gives one bob cycle every 24 frames; the sky is in state 1 for
		// angles 165..345.
		int angle = frameCounter * 15 % 360;
		
		cameraAnchor.posY = -GameUtil.sin(angle) * 2 & ~0xFF;
		
		if(angle > 160)
			skyBackground.nextState = 1;
		else
			skyBackground.nextState = 0;
		
		int screenX;
		// screenX is also read by the type 98 case below; a flame particle spawns every sixth
		// frame while the anchor projects right of screen x 0.
		if((screenX = Viewport.projectX(cameraAnchor.posX) - 48) > -48 && frameCounter % 6 == 0)
			ParticleSystem.spawn(39, ParticleSystem.flameFrameCount, cameraAnchor.posX - 12288 - 8192, skyBackground.posY - 1536, GameUtil.randomRange(3, 5) << 8, 0, 0, 0);
		
		if(gameState == 1 || gameState == 2)
			updateEndSequence();
		
		boolean shooterFiringNow = false;
		boolean missileInFlightNow = false;
		int spare = 0; 
		
		if(gameState == 2 || gameState == 0) {
			// The player scrolls 1.25 pixels (320) per frame in states 0 and 2.
			playerEntity.posX += 320;
			
			if(MainCanvas.keyState == 0)
				elevationStep = 4;
			
			// Key bits as tested here: 32 and 128 turn the cannon, 64 and 8 fire, 512 guards. Only
			// one of aim, skip toggle or fire runs per frame, in that order. subState is the
			// cannon angle in degrees, clamped to ±84.
			if((MainCanvas.keyState & 32) != 0 && !leftLocked) {
				if(leftClearsGate) {
					selectedEntity.pivotX = 17;
					gateCleared = true;
				}
				cannonSprite.subState -= elevationStep;
				if(elevationStep < 8)
					elevationStep++;
				if(cannonSprite.subState < -84) 
					cannonSprite.subState = -84;
			} else if(MainCanvas.levelSkipEnabled)
			{
				// forceDestroy is toggled here only when key bit 32 is not acting.
				forceDestroy = !forceDestroy;
				MainCanvas.keyState = 0;
				MainCanvas.levelSkipEnabled = false;
			}

			else if((MainCanvas.keyState & 128) != 0 && !rightLocked)
			{
				if(rightClearsGate)
				{
					selectedEntity.pivotX = 17;
					gateCleared = true;
				}
				cannonSprite.subState += elevationStep;
				
				if(elevationStep < 8)
					elevationStep++;
				
				if(cannonSprite.subState > 84)
					cannonSprite.subState = 84;
			}
			else if((((MainCanvas.keyState & 64) != 0 && !fireKeyLocked) || ((MainCanvas.keyState & 8) != 0 && !upLocked)) && cannonSprite.state == 48) {
			// A gate that waits for fire or key 8 is cleared by that key; selectedEntity.pivotX 17
			// is the delay before the gate releases.
			if((fireClearsGate && (MainCanvas.keyState & 64) != 0) || (upClearsGate && (MainCanvas.keyState& 8) != 0)) {
			selectedEntity.pivotX = 17;
			gateCleared = true;}
			
			int accel = 0;
			
			// During a heavy burst every shot costs one; the full hit meter path below gives a
			// free heavy shot on key 64 only.
			if(burstCount > 0 && weaponMode == 3)
			{
				burstCount--;
				accel = 4;
			}
			
			// A full hit meter (10 hits) turns a key-64 shot into a heavy one and empties
			// the meter.
			if(hitMeter >= 10 && (MainCanvas.keyState & 64) != 0)
			{
				hitMeter = 0;
				accel = 4;
			}
			
			if(accel > 0)
				playerEntity.nextState = 70;
				
			// Direction (dirX, -dirY) points along the cannon; the muzzle is 4 units along it and
			// the smoke 32. Velocity is direction times aimScale, shifted right by 8.
			int dirX = GameUtil.sin(cannonSprite.subState);
			int dirY = -GameUtil.cos(cannonSprite.subState);
			int muzzleX = cannonSprite.posX + playerEntity.posX + dirX * 4;
			int muzzleY = cannonSprite.posY + playerEntity.posY + -dirY * 4;
			spawnSmoke(cannonSprite.posX + 32 * dirX, cannonSprite.posY + 32 * -dirY);
			launchProjectile(muzzleX, muzzleY, dirX * aimScale >> 8, -dirY * aimScale >> 8, accel);
				if(weaponMode == 2 && burstCount > 0) {
					burstCount--;
					// The side shells use (4v ± v⊥) / 5, turning the shot about 14 degrees either
					// way at about 0.82 of its speed; one triple costs one burstCount.
					launchProjectile(muzzleX, muzzleY, (dirX * 4 - dirY) / 5 * aimScale >> 8, -((dirY * 4 + dirX) / 5 * aimScale) >> 8, accel);
					launchProjectile(muzzleX, muzzleY, (dirX * 4 + dirY) / 5 * aimScale >> 8, -((dirY * 4 - dirX) / 5 * aimScale) >> 8, accel);
				}
			
		// State 50 starts the reload; handleEvent sets its countdown and the type 96 case returns
		// it to 48.
		cannonSprite.nextState = 50;
		shotsFired++;
		// Clearing keyState makes each press fire once.
		MainCanvas.keyState = 0; 
		} else if((MainCanvas.keyState & 512) != 0 && fortress.state != 1 && !guardKeyLocked) {
	   		if(guardClearsGate)
	   			{
	   			selectedEntity.pivotX = 17;
	   			gateCleared = true;
	   			}
	   			fortress.nextState = 1;
	   		} else if((MainCanvas.keyState & 512) == 0 && fortress.state == 1)
	   			fortress.nextState = 0;
	   		
	   		// fortress.subState tracks the sign of the cannon angle, and animation 45 is reapplied
	   		// when it changes.
	   		if(fortress.subState != 1 && cannonSprite.subState > 0)
	   		{
	   			fortress.subState = 1;
	   			Entity.setAnimation(fortress, 45);
	   		}
	   		if(fortress.subState != -1 && cannonSprite.subState < 0)
	   		{
	   			fortress.subState = -1;
	   			Entity.setAnimation(fortress, 45);
	   		}
	   		int offsetRef = 0;
	   		// Centres the fortress box horizontally on the player.
	   		fortress.posX = -(GameAssets.spriteBoxWidth[fortress.type] << 8) / 2 + 0;
		}
		
		Entity.updateAll();
		for(Entity entity = Entity.activeHead; entity != null; entity  = entity.next) {
			int inView = 1;
			
			if(entity.type > 0) {
				int relX;
				
				int leftX;
				// inView means the box's left or right edge lies on screen; entities of type 0 or
				// below always count as in view.
				leftX = (relX = entity.posX - (Viewport.viewX - MainCanvas.fixedCenterX)) + (GameAssets.spriteBoxX[entity.type] << 8);
				int rightX = leftX + (GameAssets.spriteBoxWidth[entity.type] << 8);
				inView = 0 <= leftX && leftX < MainCanvas.fixedWidth || 0 <= rightX && rightX < MainCanvas.fixedWidth ? 1 : 0;
			}
			
			// pivotX is counted down for every entity here; timeUp is true once it is negative.
			entity.pivotX--;
			int timeUp = entity.pivotX < 0 ? 1 : 0;
			switch(entity.type) {
			case -1:
				// Player recoil: state 70 sinks 2 pixels a frame, 71 rises, 69 rests; handleEvent
				// gives each 2 frames. Nothing here moves while gameState is 1.
				if(gameState != 1) {
				if(entity.state == 70) {
					entity.posY += 512;
					
					if(timeUp != 0)
						entity.nextState = 71;
				} else {
					if(entity.state == 71) {
						entity.posY -= 512;
						
						if(timeUp != 0)
							entity.nextState = 69;
					}
				}
			}
				break;
			
			case 0:
			case 91:
				// In hit state 2 the fortress blinks by toggling flag bit 2 each frame until its
				// countdown ends.
				if(entity.state == 2)
					if(timeUp != 0)
						entity.nextState = 0;
					else
						entity.flags ^= 2;
				
				break;

			case 96:
				if(entity.state == 50 && timeUp != 0)
					entity.nextState = 48;
				break;
				
			case 98:
				// The sky follows the camera anchor while the anchor is on screen, else the view's
				// left edge.
				if(screenX > 0)
					entity.posX = cameraAnchor.posX - 12288;
				else
					entity.posX = Viewport.viewX - (MainCanvas.centerX << 8);
					break;
			
			case 100:
			case 118:
			case 119:
			case 122:
				// Shooter states: 0 waits for its column and the screen, 2 winds up, 3 fires, 4
				// waits ammoTicks, 5 finishes an animation, 1 waits reloadTicks, 6 is destroyed.
				// Winning the stage or forceDestroy destroys every shooter with health left.
				if(gameState == 2 && entity.pivotY > 0 || forceDestroy) {
					entity.pivotY = 0;
					entity.nextState = 6;
				}
				
				// Destroyed shooters, and all shooters while a gate is open, skip the state
				// machine.
				if(entity.nextState == 6 || selectedEntity != null && !gateCleared)
					continue;
				
				switch(entity.state) {
				
				case 0:
					if(isColumnReady(entity) && inView != 0)
						entity.nextState = 2;
					break;
					
				case 1:
					if(timeUp != 0)
					entity.nextState = 0;
					break;

				case 2:
					shooterFiringNow = true;
					if(entity.animDone)
						entity.nextState = 3;
					// subState is reset so state 3 counts shots from 0.
					entity.subState = 0;
					break;
										
				case 3:
					shooterFiringNow = true;
					
					switch(entity.type) {
					case 100:
						if(timeUp != 0) {
							spawnBurst(0, 1024, shellFallSpeed, entity);
							entity.nextState = 4;
							} else {
							int anim = 0;
							int pivot;
							// The warning animation alternates frames 5 and 6, every 4 counts
							// above 32, every 2 above 8, then holds 6.
							if((pivot = entity.pivotX) > 32)
								anim = 5 + (pivot >> 2 & 1);
							else if(pivot > 8)
								anim = 5 + (pivot >> 1 & 1);
								else
									anim = 6;
							Entity.setAnimation(entity, anim);
							}
						break;
						
					case 118:
						if(timeUp != 0) {
							// Three shells at x offsets -16, 0 and +16 pixels, 10 frames apart;
							// subState 0 gives -4096.
							spawnBurst((-1 + entity.subState) * 16 << 8, 0, shellFallSpeed, entity);
							if(entity.subState >= 2) {
								entity.nextState = 4;
							} else {
							entity.subState++;
							entity.pivotX = 10;
							}
						}
						
						 break;
					case 119:
						if(timeUp != 0) {
							// Three shells at shotOffsets, 14 frames apart.
							spawnBurst(shotOffsets[entity.subState * 2], shotOffsets[entity.subState * 2 + 1], shellFallSpeed, entity);
							if(entity.subState >= 2) {
								entity.nextState = 4;
							} else {
							entity.subState++;
							entity.pivotX = 14;
							}
						}
						break;

					case 122:
						if(timeUp != 0)
						{
							Entity smoke;
							// Type 122 drops one debris piece instead of a shell, with health 1,
							// gravity 256 and downward speed 768.
							alignToParent(smoke = Entity.insertAfter(Entity.obtain(115, 0, 0), skyBackground), entity);
							Entity.setAnimation(smoke, 0);
							smoke.nextState = 1;
							smoke.pivotY = 1;
							smoke.flags |= 64;
							smoke.accelY = 256;
							smoke.pivotX = delayFrames;
							smoke.velY = 768;
							smoke.velX = 0;
							smoke.pivotX = delayFrames;
							entity.nextState = 4;
						}
						break;

					}
					break;
					
				case 4:
					if(timeUp != 0)
						entity.nextState = 5;
					break;
				case 5:
					if(entity.animDone)
						entity.nextState = 1;
					break;
				}
				
				break;
			
			case 102:
				switch(entity.state)
				{
				case 3:
					// Player shells (state 3) fly straight and are removed once off screen or
					// above -fixedCenterY.
					if(entity.pivotX < 0)
						entity.flags &= -3;
					entity.posY += entity.velY;
					entity.posX += entity.velX;
					
					if(entity.posY >= -MainCanvas.fixedCenterY && inView != 0)
						continue;
					
					entity.alive= false;
					break;
					
				case 4:
					// Enemy shells (state 4) freeze while a gate is open, fall, and on reaching 16
					// pixels above fixedCenterY explode, shake the view and damage the fortress,
					// except during the sinking sequence.
					if(inView == 0)
					{
						entity.alive= false;
						continue;
					}
					
					if(selectedEntity != null && !gateCleared)
						continue;
					
					entity.posY += entity.velY;
					entity.posX += entity.velX;
					
					if(entity.posY < MainCanvas.fixedCenterY - 4096)
						continue;
					
					if(gameState != 1)
					{
						spawnExplosion(entity.posX, entity.posY, 1);
						
						Entity puff;
						(puff = Entity.insertAfter(Entity.obtain(104, entity.posX - playerEntity.posX & ~0xFF, 1024), cannonSprite)).flags = 16;
						puff.parent = playerEntity;
						Entity.setAnimation(puff, GameUtil.randomInt(2));
						// 17 particles fanned upward between 26 and 154 degrees with random
						// speeds.
						for(int step = -8; step <= 8; step++) {
							int vx = GameUtil.cos(step * 8 + 90) * (2 + GameUtil.randomInt(10));
							int vy = -GameUtil.sin(step * 8 + 90) * (2 + GameUtil.randomInt(10));
							ParticleSystem.spawn(4, 4, entity.posX, entity.posY, vx, vy - 2048, 0, 768);
						}
						
						Viewport.applyShake(0, 4, 4, 90, 768, 7);
						damageFortress(shellDamage);
					}
					entity.alive = false;
					break;
					
				}
				
				break;
			
			case 105:
			case 114:
				// While a gate is open these launchers only get flag bit 4 set; otherwise it is
				// cleared each frame.
				if(selectedEntity != null && !gateCleared) {
					entity.flags |= 4;
					break;
				}
				entity.flags &= -5;
				switch(entity.state)
				{
				case 0:
					// Waits while dirFlag is set and the countdown runs; isColumnReady is called
					// only once that wait is over, so its cooldown is spent only then.
					if(entity.dirFlag != 0 && timeUp == 0 || !isColumnReady(entity) || inView == 0)
						continue;
					
					entity.dirFlag = 1;
					entity.nextState = 1;
					break;

								
				case 1:
					if(timeUp != 0 && gameState == 0 && inView != 0)
					{
						// After smokeLife frames the launcher fires a missile at the fortress from
						// 2 pixels right of and 30 pixels below its origin, then waits fireLife
						// and debrisLife frames.
						Entity missile;
						(missile = Entity.spawn(107, entity.posX + entity.parent.posX + 512, entity.posY + entity.parent.posY + 7680)).nextState = 6;
						aimShell(missile);
						Entity.setAnimation(entity, 2);
						entity.dirFlag = 1;
						entity.nextState = 3;
					}
					break;

				case 3:
					if(timeUp != 0)
						entity.nextState = 5;
					break;
					
				case 5:
					if(timeUp != 0)
					{
						// Random reload from reloadTime / 2 up to that plus reloadTime; for 85
						// that is 42..126 if randomInt(n) returns 0..n-1.
						entity.pivotX = GameUtil.randomInt(reloadTime) + reloadTime / 2;
						entity.nextState = 0;
					}
					break;

				}

				break;
				
			case 107:
				// Set before the freeze check, so frozen missiles still count for gate 11.
				missileInFlightNow = true;
				
				if(selectedEntity != null && !gateCleared)
					continue;
				
				entity.posY += entity.velY;
				entity.posX += entity.velX;
				
				if(entity.posY <= MainCanvas.fixedCenterY && inView != 0)
				{
					int fx = fortress.posX + fortress.parent.posX;
					int fy = fortress.posY + fortress.parent.posY;
					int left = (GameAssets.spriteBoxX[fortress.type] << 8) + fx;
					int top = (GameAssets.spriteBoxY[fortress.type] << 8) + fy;
					int width = (GameAssets.spriteBoxWidth[fortress.type] << 8);
					int height = (GameAssets.spriteBoxHeight[fortress.type] << 8);  
					// A missile inside the fortress box deals missileDamage and starts the hit
					// blink unless the guard is up; one leaving the screen or passing fixedCenterY
					// is removed.
					if(left < entity.posX && entity.posX < left + width && top < entity.posY && entity.posY < top + height && fortress.state != 1)
					{
						damageFortress(missileDamage);
						fortress.nextState = 2;
						entity.alive = false; 
					}
				}
				else
					entity.alive = false;
				break;
				
			case 110:
				switch(entity.state)
				{
				case 0:
					// Pickups: state 0 waits for its column, 2 is a 6-frame pop, 1 is a 68-frame
					// life that blinks on even counts during the last 32 and bobs if unparented.
					if(inView != 0 && isColumnReady(entity))
						entity.nextState = 1;
					break;

				case 1:
					if(entity.parent == null)
						entity.posY += (frameCounter & 4) != 0 ? -256 : 256;
					if(timeUp != 0)
						entity.alive= false;
					else if(entity.pivotX < 32 && (entity.pivotX & 1) == 0)
						entity.flags ^= 2;
					break;
				case 2:
					if(timeUp != 0)
						entity.nextState = 1;
					break;
				}
					
				break;
				
			case 115:
				switch(entity.state) 
				{
				// Debris falls with gravity until below groundLevel, then moves with a small
				// downward speed and turns horizontally each time its countdown ends; passing
				// fixedCenterY hits the fortress with debrisDamage.
				case 1:
					entity.velY += entity.accelY;
					entity.posY += entity.velY;
					
					if(entity.posY > groundLevel) {
						entity.velY = (baseVelocity + (GameUtil.randomRange(-1, 1) << 6)) * 2;
						entity.pivotX = 0;
						entity.nextState = 2;
					}
					
					break;
						
				case 2:
					entity.posX += entity.velX;
					entity.posY += entity.velY;
					
					if(!cameraLocked && inView == 0) {
						entity.alive = false;
						continue;
					}
					
					if(timeUp != 0) {
						entity.velX = entity.velX > 0 ? -bounceVelocity : bounceVelocity;
						entity.pivotX = delayFrames + GameUtil.randomRange(-4, 4);
						entity.velY = baseVelocity + (GameUtil.randomRange(-1, 1) << 6);
					}
					
					if(entity.posY > MainCanvas.fixedCenterY) {
						entity.alive = false;
						damageFortress(debrisDamage);
						spawnExplosion(entity.posX, entity.posY - 8192, 1);
						Viewport.applyShake(0, 4, 4, 90, 1536, 7);
						
					}
					break;
				}
				
				break;
				
			case 117:
				// Markers by dirFlag: 0 holds the camera until its column is ready, 2 ends the
				// stage, 3 only plays explosions, 8..11 are tutorial gates.
				if(entity.state == 0)
				{
					if(isColumnReady(entity))
					{
						if(inView != 0 && 8 <= entity.dirFlag && entity.dirFlag <= 11 && selectedEntity == null)
						{
							// Gates 9 and 10 wait until a shooter fires, gate 11 until a missile
							// is in flight.
							if(entity.dirFlag == 9 && !shooterFiring || entity.dirFlag == 10 && !shooterFiring || entity.dirFlag == 11 && !missileInFlight)
								continue;
							
							entity.nextState = 4;
							selectedEntity = entity;
							gateCleared = false;
							// Each gate locks other keys and marks the one that clears it: 8
							// aiming, 9 key 8, 10 fire with a full hit meter, 11 guard.
							switch(entity.dirFlag)
							{
							case 8:
								fireKeyLocked = true;
								upLocked = true;
								guardKeyLocked = true;
								leftClearsGate = true;
								rightClearsGate = true;
								bannerId = 87;
								break;
							case 9:
								upClearsGate = true;
								guardKeyLocked = true;
								fireKeyLocked = true;
								bannerId = 88;
								break;
							case 10:
								fireClearsGate = true;
								upLocked = true;
								guardKeyLocked = true;
								bannerId = 89;
								hitMeter = 10;
								break;
							case 11:
								guardClearsGate = true;
								leftLocked = true;
								rightLocked = true;
								upLocked = true;
								fireKeyLocked = true;
								bannerId = 90;
								break;

							default:
								break;
							}
							// keyState is cleared unless a still-allowed aim key is held, so a
							// fire press made before the gate cannot clear it.
							if (((MainCanvas.keyState & 32) == 0 || leftLocked) && ((MainCanvas.keyState & 128) == 0 || rightLocked))
								MainCanvas.keyState = 0;
							
							
							TextListBox.loadTextById(bannerId);
							
						}
						else if(inView != 0)
						{
							// Markers reached outside a gate release their dependents and go to
							// state 33; dirFlag 2 also starts the 68-frame finish countdown on
							// cameraAnchor.
							updateColumnCounts(entity, -1);
							entity.nextState = 33;
							
							if(entity.dirFlag == 2)
							{
								MainCanvas.keyState = 0;
								gameState = 2;
								cameraAnchor.pivotX = 68;
								endTimeMillis = System.currentTimeMillis();						
								entity.nextState = 4;
							}
							else if(entity.dirFlag == 3)
								entity.nextState = 4;
						}
					}
					else if(entity.dirFlag == 0 && playerEntity.posX + MainCanvas.fixedCenterX >= entity.posX)
					{
						// Holds the player so the marker stays fixedCenterX ahead of it until the
						// column is ready.
						lockCamera = true;
						playerEntity.velX = 0;
						playerEntity.posX = entity.posX - MainCanvas.fixedCenterX;
					}
				} else if(inView != 0 && entity.state == 4 && (entity.dirFlag == 3 || entity.dirFlag == 2))
				{
					// Random explosions within 3 columns of the player and up to 7 rows above
					// ground.
					int cellX = (playerEntity.posX >> 8) / 16;
					int cellY = GameUtil.randomInt(8);
					int colX;
					if((colX = cellX + GameUtil.randomInt(7) - 3) <= shipLength)
						spawnExplosion(colX * 16 << 8, groundLevel - (cellY * 16 << 8), 1);
				} else if(entity.state == 4 && 8 <= entity.dirFlag && entity.dirFlag <= 11 && gateCleared)
				{
					// Once cleared, all locks drop at once, and after the 17-frame countdown the
					// gate releases its dependents and the banner closes.
					guardKeyLocked = false;
				leftLocked = false;
				upLocked = false;
				fireKeyLocked = false;
				rightClearsGate = false;
				rightLocked = false;
				leftClearsGate = false;
				upClearsGate = false;
				fireClearsGate = false;
				guardClearsGate = false;

					if(timeUp != 0)
					{
						gateCleared = false;
						selectedEntity = null;
						bannerId = 0;
						updateColumnCounts(entity, -1);
						entity.nextState = 33;
					}
				}
				
				break;
			
			
			case 121:
				switch(entity.state)
				{
				// Launchers fire two missiles pilotDelay frames apart, then rest explosionLife
				// frames; re-entering state 0 moves them to a random target through handleEvent.
				case 0:
					if(entity.dirFlag != 0 && timeUp == 0 || !isColumnReady(entity) || inView == 0)
						continue;
					entity.dirFlag = 1;
					entity.nextState = 1;
					break;
					
				case 1:
					if(timeUp != 0 && gameState == 0 && inView != 0)
					{
						Entity missile;
						alignToParent(missile = Entity.spawn(107, 0, 0), entity);
						missile.posY += 2048;
						missile.nextState = 6;
						aimShell(missile);
						Entity.setAnimation(entity, 2);
						if(entity.dirFlag >= 2)
						{
							entity.dirFlag = 0;
							entity.nextState = 3;
						}
						else
						{
							entity.dirFlag++;
							entity.pivotX = pilotDelay;
						}
					}
					break;
				
				case 3:
					if(timeUp != 0)
						entity.nextState = 0;
					break;

				}
				
				
				break;
			}
		}
		
		// Publishes this frame's flags for next frame's gate checks and debris culling.
		shooterFiring = shooterFiringNow;
		missileInFlight = missileInFlightNow;
		cameraLocked = lockCamera;

		
		// Health at or below zero in state 0 starts the 48-frame sinking sequence.
		if(gameState == 0 && fortress.pivotY <= 0) {
			MainCanvas.keyState = 0;
			gameState = 1;
			playerEntity.pivotX = 48;
			Entity.setAnimation(fortress, 5);
	}
	}
	// 使炮弹朝堡垒飞行，带随机偏移
	public static final void aimShell(Entity entity)
	{
		// Aims at the fortress box centre with a random x error of -8..24 pixels and scales to
		// length shotSpeed. Example: a 3:4 offset with shotSpeed 1280 gives velX 768 and velY
		// 1024, within approxHypot's accuracy.
		int dx = fortress.posX + fortress.parent.posX + (GameAssets.spriteBoxWidth[fortress.type] << 7) - entity.posX + (GameUtil.randomRange(-8, 24) << 8);
		int dy = fortress.posY + fortress.parent.posY + (GameAssets.spriteBoxHeight[fortress.type] << 7) - entity.posY;
		int dist = GameUtil.approxHypot(dx, dy);
		entity.velX = dx * shotSpeed / dist;
		entity.velY = dy * shotSpeed / dist;
	}

	// 处理实体切换状态时的事件
	public static final void handleEvent(Entity entity, int arg, int event)
	{
		// event is the state number being entered; animation stays -10 when the state sets none.
		int animation = -10;
		
		switch(entity.type)
		{
		case -1:
			if(event == 70 || event == 71)
				entity.pivotX = 2;
			break;
		case 0: 
		case 91: 
			switch(event)
			{
			
			
			case 0:
				animation = 45;
				// States 0 and 1 clear flag bit 2 so the fortress is not left mid-blink.
				fortress.flags &= -3;
				break;
			case 1:
				animation = 5;
				fortress.flags &= -3;
				break;
			case 2:
				animation = 8;
				fortress.pivotX = 3;
				break;
			}
			break;
			
		case 96:
			// Reload countdown for the cannon: 11, or 1 with the second debug toggle.
			if(event == 50)
				if(MainCanvas.toggleTwoEnabled)
					cannonSprite.pivotX = 1;
				else
					cannonSprite.pivotX = 11;
			break;
			
		case 100: 
		case 118:
		case 119:
		case 122:
		switch(event)
		{
		case 0:
			animation = 0;
			break;
		case 1:
			entity.pivotX = reloadTicks;
			animation = 0;
			break;
		case 2:
			animation = 1;
			break;
		case 3:
			entity.pivotX = 20;
			if(entity.type != 122)
				animation = 5;
			break;
		case 4:
			entity.pivotX = ammoTicks;
			animation = 2;
			break;
		case 5:
			animation = 3;
			break;
		// Destruction marks the shooter with flag 16 and releases the columns waiting on it.
		case 6:
			entity.subState = 0;
			animation = 4;
			entity.flags |= 16;
			updateColumnCounts(entity, -1);
			break;
		}
		break;
		
		case 105:
		case 114:
			switch(event)
			{
			case 0:
				entity.flags &= -5;
				// A type 105 that has fired (dirFlag 1) moves to a random target on returning to
				// state 0.
				if(entity.type == 105)
				{
					if(entity.dirFlag == 1)
						aimAtTarget(entity);
					entity.flags |= 34;
				}
				break;
				

			case 1:
				entity.flags &= -35;
				entity.pivotX = smokeLife;
				animation = entity.type == 105 ? 0 : 1;
				break;

			case 3:
				entity.pivotX = fireLife;
				break;
			case 4:
				animation = 0;
				break;
			case 5:
				animation = 0;
				entity.flags |= 4;
				entity.pivotX = debrisLife;
				break;
			}

			break;
		
			case 110:
				if(event == 2)
					entity.pivotX = 6;
				
				else if(event == 1 || event == 3)
				{
					// Starts the 68-frame life and clears flag 32.
					entity.pivotX = 68;
					entity.flags = entity.flags & -33;
				}
				break;
				
			case 117:
				if(event == 33)
					updateColumnCounts(entity, -1);
				break;
				
			case 121:
				switch(event)
				{
				case 0:
					entity.flags |= 34;
					entity.pivotX = shellLife;
					// Each return to state 0 moves the launcher to a random target in range.
					aimAtTarget(entity);
					break;
				
				case 1:
					animation = 1;
					entity.flags &= -35;
					entity.pivotX = ricochetLife;
					break;
					
				case 3:
					entity.pivotX = explosionLife;
				
				}
				break;
				
					
		}
		
		if(animation >= 0)
			Entity.setAnimation(entity, animation);
	}
	

	// 处理炮弹（102）击中不同目标
	public static final void resolveHit(Entity shot, Entity target)
	{
		// Two type 122 entities push apart at bounceVelocity.
		if(shot.type == 122 && target.type == 122)
		{
			if(shot.posX < target.posX)
			{
				shot.velX = -bounceVelocity;
				target.velX = bounceVelocity;
			}
			else
			{
				target.velX = -bounceVelocity;
				shot.velX = bounceVelocity;
			}
		} 
	else if(shot.type == 102 && shot.state == 3)
		switch(target.type)
		{
	
		case 100: 
		case 118: 
		case 119: 
		case 122:
			// Shooters can be hit only in states 3, 4 and 5, and a shell hitting one is always
			// used up. Damage is power + 1: a normal shell takes 1, a heavy one 5, so two heavy
			// shells kill a 7-health type 118.
			if(target.pivotY > 0 && (target.state == 3 || target.state == 4 || target.state == 5)) {
				target.pivotY -= shot.accelY + 1;
				int killed = 0;

				if(target.pivotY <= 0) {
					scoreKill(100);
					killed = 1;
					target.nextState = 6;
					maybeDropPickup(target, dropChance);
				} else {
					scoreHit(0);
					if(target.state == 4)
						target.nextState = 5;
				}

				// Explosion style is 1 for a kill, 0 otherwise.
				alignToParent(spawnExplosion(target.posX + target.parent.posX, target.posY + target.parent.posY, killed), target);
				ParticleSystem.spawnSparkBurstShifted(target.posX + target.parent.posX, target.posY + target.parent.posY, MainCanvas.screenHeight * 128, 512);
				shot.accelY = -1;

			}
			break;
		
		case 102: 
			// Another player shell is ignored; an enemy shell is destroyed at the cost of one
			// power.
			if(target.state == 3)
				return;
			scoreHit(10);
			shot.accelY--;
			spawnExplosion(shot.posX, shot.posY, 1);
			target.alive= false;
			break;
		
		case 105: 
		case 114: 
			// States 0 and 4 are immune; a kill scores 30, releases dependents, removes type 105
			// and sends 114 to state 4.
			if(target.state == 0 || target.state == 4)
				return;
			
			scoreKill(30);
			alignToParent(spawnExplosion(target.posX + target.parent.posX, target.posY + target.parent.posY, 0), target);
			updateColumnCounts(target, -1);
			if(target.type == 105)
				target.alive= false;
			else
				target.nextState = 4;
		
			shot.accelY--;
			maybeDropPickup(target, dropChance);
			break;

		case 110: 
			// A pickup that entered state 3 can be collected only when its column is ready.
			if(target.state == 3 && !isColumnReady(target))
				break;

			scoreHit(0);
			if(target.state == 3)
				updateColumnCounts(target, -1);

			// Kinds: 1 heals half maxHealth up to the cap; 2 and 3 add four shots to spread or
			// heavy mode, stacking only if that mode is already active; 4 counts a bonus. Example:
			// mode 2 with 3 shots left plus kind 2 gives 7.
			switch(target.dirFlag)
			{

			case 1: 
				fortress.pivotY += maxHealth / 2;
				if(fortress.pivotY > maxHealth)
					fortress.pivotY = maxHealth;
				break;
				
			case 2: 
				burstCount = 4 + (weaponMode == 2 ? burstCount : 0);
				weaponMode = 2;
				break;
				
			case 3: 
				burstCount = 4 + (weaponMode == 3 ? burstCount : 0);
				weaponMode = 3;
				break;

			case 4:
				bonusFound++;
			break;
			}

			int pad1 = 0;
			int pad2 = 0;
			ParticleSystem.spawn(45, 4, target.posX, target.posY - 3072, 0, 0, 0, 0);
			target.alive = false;
			shot.accelY--;

			// Collecting costs one power, and the animation follows the power left.
			Entity.setAnimation(shot, shot.accelY);
			
			break;

		case 115:
			// Power and health trade one for one. A normal shell (0) kills health-1 debris and
			// ends at -1; the drop chance is a quarter of the usual.
			while(shot.accelY >= 0 && target.pivotY > 0) {
				shot.accelY--;
				target.pivotY--;
			}
			int hit = 0;

			if(target.pivotY <= 0) {
				hit = 1;
				scoreHit(20);
				target.alive = false;
				maybeDropPickup(target, dropChance / 4);
			} else
				scoreHit(0);
			 
			spawnExplosion(target.posX, target.posY, hit);			
			break;
			
		case 121:
			int destroyed = 0;
			
			// Example: a heavy shell (power 4) against a fresh launcher (health 4) ends at power 0
			// and health 0, so the launcher dies and the shell flies on; a normal shell removes
			// one health.
			while(shot.accelY >= 0 && target.pivotY > 0) {
				shot.accelY--;
				target.pivotY--;
			}
			
			if(target.pivotY <= 0) {
				scoreKill(500);
				destroyed = 1;
				target.alive = false;	
				updateColumnCounts(target, -1);
				maybeDropPickup(target, dropChance);
			} else {
			scoreHit(0);
			target.nextState = 0;
			}
			spawnExplosion(target.posX + target.parent.posX, target.posY + target.parent.posY - 2048, destroyed);
			break;
		}
	
		// Any shell driven below zero power is removed.
		if(shot.accelY < 0)
			shot.alive = false;
	}
	
	
	public static final void maybeDropPickup(Entity entity, int chance) {
		// chance is a percent: randomInt(100) has to be no more than chance. With dropChance 40,
		// that is about 41 in 100 if randomInt returns 0..99.
		if(GameUtil.randomInt(100) > chance)
			return;
		
		Entity pickup;
		// alignToParent gives world coordinates; subtracting the parent makes them relative to the
		// parent the pickup takes.
		alignToParent(pickup = Entity.spawn(110, 0, 0), entity);

		if(entity.parent != null) {
			pickup.posX -= entity.parent.posX;
			pickup.posY -= entity.parent.posY;
		}
		// Drops pick a kind from randomRange(1, 3); kind 4 bonuses come only from the stage file.
		// The pickup starts in the 6-frame pop state.
		pickup.dirFlag = (byte) GameUtil.randomRange(1, 3);
		Entity.setAnimation(pickup, pickup.dirFlag - 1);
		pickup.parent = entity.parent;
		pickup.state = 2;
		pickup.nextState = 2;
		pickup.pivotX = 6;
		pickup.flags = 32;
	}

	public static final Entity spawnExplosion(int x, int y, int style)
	{
		// Returns null when no entity is free; callers pass the result to alignToParent, which
		// ignores null.
		if(Entity.freePool == null)
			return null;
		Entity explosion;
		(explosion = Entity.spawn(106, x, y)).flags = 296;
		Entity.setAnimation(explosion, style);
		return explosion;
	}
	
	public static final void spawnBurst(int dx, int dy, int velY, Entity shooter)
	{
		Entity burst;
		// Each enemy shot makes a flash (103) and a falling shell (state 4) at the shooter's box
		// centre plus (dx, dy).
		alignToParent(burst = Entity.spawn(103, 0, 0), shooter);
		burst.posX += dx;
		burst.posY += dy;
		burst.flags = 296;
		Entity.setAnimation(burst, 1);
		Entity shell;
		(shell = Entity.insertAfter(Entity.obtain(102, 0, 0), skyBackground)).velY = velY;
		shell.nextState = 4;
		shell.flags = shell.flags | 256;
		alignToParent(shell, shooter);
		shell.posX += dx;
		shell.posY += dy;
	}
	
	static 
	{
		// 2048 is 8 pixels.
		shotOffsets = (new int[] {
				0,-2048, 2048, 2048, -2048,  2048
				});
	
		ammoTicks = 40;
		reloadTicks = 40;
		aimScale = 4096;
	
		running = false;
	
		gameState = 0;
		frameCounter = 0;
		weaponMode = 0;
		burstCount = 0;
		maxHealth = 10;
		shipLength = 0;
	
		groundLevel = 0;
		gateCleared = false;
		selectedEntity = null;
		bannerId = 0;
		upLocked = false;
	
		startTimeMillis = 0L;
		endTimeMillis = 0L;
		skyBackground = null;
		entityTable = new Entity[100];
		
		
		cooldownStep = 17;
		
		targetCount = 0;
		forceDestroy = false;
		edgeCodesA =  (new byte[] {
			93, 92
		});
		
		edgeCodesB  = (new byte[] {
				11, 15, 19
		});
		
		edgeCodesC =  (new byte[] {
				17, 18, 20
		});
		
		
		edgeCodesD =  (new byte[] {
				13, 14, 16
		});
		
		
		edgeCodesE = (new byte[] {
		9, 10, 12	
		});

		edgeCodesF = (new byte[] {
				6, 7, 8
		});
		
		edgeCodesG = (new byte[] {
				3, 4, 5
		});
		edgeCodesH =  (new byte[] {
				74, 75, 76, 77, 78, 73, 96
		});
		
		blockTiles = (new byte[70]);
		leftLocked =false;
		rightLocked = false;
		fireKeyLocked = false;
		upClearsGate =false;
		guardClearsGate = false;
		leftClearsGate = false;
		rightClearsGate = false;
		fireClearsGate = false;
		guardKeyLocked = false;
		noDamageYet = true;
		scoreTotal = 0;
		targetsKilled = 0;
		targetTotal = 0;
		hitsLanded = 0;
		shotsFired = 0;
		bonusFound = 0;
		bonusTotal = 0;
		hitMeter = 0;
	}
	
	// 将船体高度数组编码为地图 tile，并构造边缘
	public static final void encodeRows(int length, byte[] cells, byte[] out, int height)
	{
		// Every cell starts at 2, which is -1 after the final bias. cells[i] maps to map column i
		// + 7, and run holds the previous column's height.
		for(int k = out.length - 1; k >= 0; --k)
			out[k] = 2;
		int run = 0;
		for(int col = 7; col < length + 7; ++col)
		{
			byte cell;
			int len = (cell = cells[col - 7]) & 7;
			// A tile block is stamped only where a run of nonzero heights starts (previous column
			// had height 0). It covers the 7 columns to the left of that column and up to 10 rows,
			// read in order from blockTiles.
			if(run == 0 && len > 0)
			{
				// With height 16 and len 2, top = 16 - 7 = 9, so rows 9..15 get written, 7 per
				// row, taking blockTiles[0..48].
				int top = height - (len + 3 + 2);
				int idx = 0;
				int rows = 0;
				for(int y = top; y < height; ++y)
				{
					for(int dx = -7; dx < 0; ++dx)
						out[y + (dx + col) * height] = blockTiles[idx++];
					if(++rows >= 5 + 5)
						break;
				}
			}
			
			run = len;
			if (len != 0) {
			int kindBits = cell >>> 5 & 7;
			// Neighbour heights outside the ship count as 0. variant is 0 if the left neighbour is
			// raised but lower, 2 if the right one is, and 2 wins when both are.
			int prevLen = col == 7 ? 0 : cells[col - 1 - 7] & 7;
			int nextLen = col == 7 + length -1 ? 0 : cells[col + 1 - 7] & 7;
			int variant = 1;
			if(prevLen != 0 && prevLen < len)
				variant = 0;
			if(nextLen != 0 && nextLen < len)
				variant = 2;
			
			// base is the column's top solid cell: 66 there, 70 beneath to the bottom row, and
			// edge tiles in the 5 cells above. Example: height 16, map column 10, flat height 2:
			// base 174, rows 14 and 15 solid, rows 13..9 get 4, 7, 10, 14, 18.
			int base = (col + 1) * height - len;
			
			out[base - 0] = 66;
			
			for(int u = 1; u < len; ++u)
				out[base + u] = 70;
				
			out[base - 1] = (cell & 8) == 0 ? edgeCodesG[variant] : edgeCodesF[1];
			out[base - 2] = (cell & 16) != 0 && variant == 1 ? (byte) 95 : edgeCodesF[variant];
			out[base - 3] = edgeCodesE[variant];
			out[base - 4] = edgeCodesD[variant];
			out[base -5] =edgeCodesC[variant];
			 
			if(variant == 1) {
			// In a flat column, kindBits 6 replaces rows 3..5 above the top with edgeCodesB and
			// adds six 21s above them; 1 puts edgeCodesA in rows 4 and 5; 2 puts 91 in row 4.
			if(kindBits == 6) {
				out[base - 3] = edgeCodesB[0];
				out[base - 4] = edgeCodesB[1];
				out[base - 5] = edgeCodesB[2];
				for(int u = 0; u < 6; ++u)
					out[base - 6 - u] = 21; } else if(kindBits == 1) {
						out[base - 4] = edgeCodesA[0];
						out[base - 5] = edgeCodesA[1];
					} else if(kindBits  == 2) 
						out[base - 4 ] = 91;}
				
				// At the right end of a raised run, edgeCodesH paints the next map column: entries
				// 0..5 from 5 cells above the top down to the top, and 96 below.
				if(col - 7 == length - 1 || len != 0 && (cells[col - 7 + 1] & 7) == 0) {
				for(int u  = 0; u <= 5; ++u)
					out[base + height - (5 - u)] = edgeCodesH[u];
					
				for(int u = 1; u < len; ++u)
					out[base + height + u] = edgeCodesH[5 + 1];
					}
			
			}
			
	
		}
		// Removes the +3 bias from every cell, including the stamped block tiles.
		for(int k = out.length - 1; k >= 0; --k)
			out[k] -= 3;
	
	}
	
	// 绘制场景、炮台、敌人、地面和 HUD
	public static final void render(Graphics graphics)
	{
		if (!running)
			return ;
		
		// The tile layer is shifted by the anchor's bob so it moves with the enemies.
		HudColors.rowOffset = -cameraAnchor.posY - Viewport.viewOffsetY >> 8;
		HudColors.scrollBy(Viewport.viewX - Viewport.viewOffsetX - cameraAnchor.posX, Viewport.viewY - cameraAnchor.posY - Viewport.viewOffsetY);
		for(Entity entity = Entity.activeHead; entity != null; entity = entity.next)
		{
			int frames = 0;
			
			// For shooters, frames is how many 16-pixel map columns the sprite covers; its current
			// frame is drawn into the map's back buffer at the cell held in accelY, so it scrolls
			// with the tiles.
			if(entity.type == 118)
				frames = 3;
			else if(entity.type == 100)
				frames = 1;
			else if(entity.type == 119)
				frames = 2;
			else if(entity.type == 122)
				frames = 2;
			
			if(frames != 0)
			{
				int tileCol = entity.accelY & 0xff;
				int tileRow = entity.accelY >> 8 & 0xff;
				int savedFrame;
				// velX holds one byte per column, the colStamps value last drawn against; a change
				// of frameIndex since the last render resets it to -1 so each column is compared
				// afresh. Shooters never move by velX in updateFrame, which leaves it free for
				// this.
				if((savedFrame = entity.accelY >>> 16) != entity.frameIndex)
				{
					savedFrame = entity.frameIndex;
					entity.velX = -1;
				}
				// The buffer is a ring: row and column are taken modulo rows and cols from ringRow
				// and ringCol.
				int rowIdx = (HudColors.ringRow + (tileRow - HudColors.tileY)) % HudColors.rows;
				int packed = entity.velX;
				int newPacked = 0;
				for(int f = 0; f < frames; ++f)
				{
					int tile = packed & 0xff;
					int mx;
					if((mx = tileCol + f - HudColors.tileX) >= 0 && mx < HudColors.cols)
					{
						int tileX = (HudColors.ringCol + mx) % HudColors.cols;
						if(tile != HudColors.colStamps[tileX])
						{
							HudColors.bufferGraphics.translate(tileX * 16, rowIdx * 16);
							Entity.renderFrame(HudColors.bufferGraphics, -f * 16, 0, entity, 16, HudColors.bufHeight);
							HudColors.bufferGraphics.translate(-tileX * 16, -rowIdx * 16);
							tile = HudColors.colStamps[tileX];
						}
					}
					newPacked = tile << (f << 3) | newPacked;
					packed >>>= 8;
				}
				entity.velX = newPacked;
				entity.accelY = entity.accelY & 0xffff | savedFrame << 16;
			}
		}
		
		HudColors.paint(graphics, Viewport.viewX - Viewport.viewOffsetX - cameraAnchor.posX, Viewport.viewY - cameraAnchor.posY - Viewport.viewOffsetY);
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		int groundStartX = Viewport.projectX(0);
		int groundTop = Viewport.projectY(groundLevel) - 2;
		
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		graphics.setColor(HudColors.bottomColor);
		// Everything below the ground line is filled with bottomColor.
		graphics.fillRect(0,  groundTop, MainCanvas.screenWidth, MainCanvas.screenHeight);
		
		for(int col = 0; col < shipLength; ++col)
		{
			int cellHeight = shipCells[col] & 7;
			if(col == 0 || (shipCells[col - 1] & 7) == 0 && cellHeight != 0)
			{
				int baseX = groundStartX + col * 16;
				graphics.setColor(HudColors.accentColor);
				int radius;
				// Shapes scale with column height and the anchor bob by (4096 - posY / 2) >> 8.
				// Example: height 2, anchor at 0: radius 32, arcR 24, lowerH 16, and the three
				// filler rects 24 pixels tall.
				int outerR = (radius = cellHeight * (4096 - (cameraAnchor.posY >> 1)) >> 8) + 16;
				int lowerH = radius - radius / 2;
				int arcR = outerR - outerR / 2;
				graphics.fillArc(-48 + baseX - arcR, Viewport.projectY(groundLevel) - 2 - arcR, arcR * 2, arcR * 2, 270, -45);
				graphics.fillArc(-112 + baseX - (2 * 32), Viewport.projectY(groundLevel) + 0 + lowerH - 16, 2 * 64, 32, 22, -45);
				int nextH;
				int bottom = (nextH = (cellHeight + 1) * (4096 - (cameraAnchor.posY >> 1)) >> 8) - nextH / 2;
				for(int dxp = -3; dxp < 0; ++dxp)
					graphics.fillRect(baseX + dxp * 16, Viewport.projectY(groundLevel) - 2, 16, bottom);
			}
		}
		
		// Only columns near the player are drawn: half a screen of 16-pixel columns, rounded up,
		// on either side, clamped to the ship.
		int centerCol = playerEntity.posX / 16 >> 8;
		int halfCols = (MainCanvas.centerX + 16 - 1) / 16;
		
		
		int leftCol = centerCol - halfCols;
		int rightCol = (centerCol + halfCols) + 1;
		
		if(leftCol < 0)
			leftCol = 0;
		if(rightCol >= shipLength)
			rightCol = shipLength - 1;
		
		int prevKind = 0;
		int runStart = leftCol;
		for(int col2 = leftCol; col2 <= rightCol; ++col2)
		{
			// kind is height + 1; runs of equal kind are drawn as one rect of half the scaled
			// height, height-0 runs are skipped, and each run's last raised column gets a 32-pixel
			// rect.
			int kind = (shipCells[col2] & 7) + 1;
			
			if(col2 == rightCol || prevKind != kind)
			{
				int barH = prevKind * (4096 - (cameraAnchor.posY >> 1)) >> 8;
				if(prevKind != 1)
					graphics.fillRect(groundStartX + runStart * 16, groundTop, (col2 - runStart) * 16, barH - barH / 2);
				prevKind = kind;
				runStart = col2;
			}
			
			if(col2 == shipLength - 1 || (shipCells[col2 + 1] & 7) == 0 && (shipCells[col2 + 0] & 7) != 0)
			{
				int barH2 = kind * (4096 - (cameraAnchor.posY >> 1)) >> 8;
				graphics.fillRect(groundStartX + col2 * 16, groundTop, 32, barH2 - barH2 / 2);
	}
		}
		
		// Particle layer 1 is drawn behind the entities and layer 0 in front.
		ParticleSystem.renderLayer(graphics, 1);
		Entity.renderAll(graphics);
		ParticleSystem.renderLayer(graphics, 0);
		
	
		if(bannerId != 0)
		{
			// Banner lines are centred vertically; anchor 17 is HCENTER | TOP.
			int textY = MainCanvas.screenHeight - BitmapFont.getLineHeight(1) * TextListBox.lines.length >> 1;
			
			for(int li = 0; li < TextListBox.lines.length; ++li)
			{
				BitmapFont.drawString(1,  TextListBox.lines[li], MainCanvas.centerX, textY, 17);
				textY += BitmapFont.getLineHeight(1);
			}
	
	}
	
		if(gameState != 2)
	{
			// Bars run 0..256: the right bar is full during a heavy burst, else tenths of
			// hitMeter; the left bar is health, so 7 of 10 gives 179. They stop updating once the
			// stage is won.
			if(weaponMode == 3 && burstCount > 0)
				HudOverlay.rightBarLevel = 256;
			else
				HudOverlay.rightBarLevel = (hitMeter << 8) / 10;
			
			HudOverlay.targetValue = scoreTotal;
			HudOverlay.leftBarLevel = (fortress.pivotY << 8) / maxHealth;
	}
		
		HudOverlay.drawHud(graphics);
		TextListBox.drawBars(graphics);
	}
	
	// 处理失败时的下沉动画与过关后的结算
	public static final void updateEndSequence() {
		if(gameState == 1)
		{
			if(playerEntity.pivotX <= 0) {
				GameFlow.advanceScreen(2);
				return;
			}
		
		// The player sinks half a pixel per frame for the 48 counts set when the fortress fell.
		playerEntity.posY += 128;
		elapsedDistance += 128;
		
		int pad = 0;
		int step = MainCanvas.screenWidth / 12;
		// Explosions every fourth count sweep across: with screenWidth 240 the step is 20, and
		// pivotX 24 gives 24 * 20 / 48 = 10, times 3072, which is 120 pixels.
		int scrollX = -MainCanvas.fixedCenterX + playerEntity.pivotX * step / 48 * 3072;
		if(playerEntity.pivotX % 4 == 0)
			spawnExplosion(-scrollX + playerEntity.posX + 2048, playerEntity.posY, 1);
	
		}
		// The win path waits for the 68-frame cameraAnchor countdown before saving stats.
		if(gameState == 2 && cameraAnchor.pivotX < 0) {
			saveStats();
			GameFlow.advanceScreen(0);
		}
	}
	public static final void loadBlockTiles ()
	{

		Thread.yield();
		// Loads the tile bytes that encodeRows stamps. This must run before a stage loads, or the
		// blocks come out as zeros.
		GameUtil.readResourceBytes(blockTiles, "sf");
	}
	
	
}
