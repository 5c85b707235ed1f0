/*
 * Keeps the statistics of one stage in static fields, turns them into up to four achievements, and
 * runs and paints the result screen. resetStats clears the counters. awardAchievements derives
 * completion, sets the achievement flags, merges them into GameUtil's per-stage arrays, saves, and
 * records which rewards became unlockable. It also sets phase to 0, so it comes before
 * updatePhase. Each updatePhase call then either counts the shown numbers up and plays queued
 * achievements, or offers pending rewards one by one before leaving the screen; paint draws
 * whichever of these phase selects.
 */
import javax.microedition.lcdui.Graphics;

public final class StageResult {
    public static int lastScore = 0;
    public static int bonusCount = 0;
    public static int elapsedTime = 0;
    public static int moves = 0;
    public static int collectedItems = 0;
    public static int totalItems = 0;
    public static int completionPercent = 0;
    /**
     * Displayed values that updatePhase moves toward completionPercent, elapsedTime and moves, so
     * the screen counts up instead of jumping.
     */
    public static int shownCompletion = 0;
    public static int shownTime = 0;
    public static int shownMoves = 0;
    /**
     * Counts updatePhase calls. In phase 0 its thresholds 16, 32, 48 and 64 stage the display; in
     * phase 1 it is set from the reward slot and drives paint's blinking.
     */
    public static int tickCounter = 0;
    public static int hits = 0;
    public static int shots = 0;
    public static int targetCount = 0;
    public static int foundCount = 0;
    public static boolean flawless = false;
    public static int totalEnemies = 0;
    public static int killedEnemies = 0;
    /**
     * One entry per reward slot; once awardAchievements finishes, an entry is true only if that
     * slot became unlockable through this result.
     */
    public static boolean[] rewardPending = new boolean[2];
    /**
     * 0 shows the statistics and 1 offers rewards; for any other value updatePhase does nothing
     * and paint draws the statistics.
     */
    public static int phase = 0;
    /**
     * Achievements still queued for display; updatePhase clears them one at a time, while
     * newlyAchieved keeps this result's awards for saving.
     */
    public static boolean[] achievedFlags = new boolean[4];
    public static boolean[] newlyAchieved = new boolean[4];
    // Per-stage time limits in seconds for the first achievement
    public static final int[] timeThresholds = {34, 77, 133, 57, 91, 51, 107, 110, 160, 115,
                                                  110, 90, 82, 75, 70, 60, 110, 107, 111, 93, 55};

    /**
     * Leaves hits, shots, targetCount, foundCount, flawless, rewardPending and phase unchanged.
     */
    public static final void resetStats() {
        moves = 0;
        HudOverlay.targetValue = 0;
        ObjectFactory.score = 0;
        lastScore = 0;
        bonusCount = 0;
        collectedItems = 0;
        totalItems = 0;
        elapsedTime = 0;
        completionPercent = 0;
        totalEnemies = 0;
        killedEnemies = 0;
        tickCounter = 0;
        shownCompletion = 0;
        shownTime = 0;
        shownMoves = 0;
        achievedFlags[0] = false;
        achievedFlags[1] = false;
        achievedFlags[2] = false;
        achievedFlags[3] = false;
        newlyAchieved[0] = false;
        newlyAchieved[1] = false;
        newlyAchieved[2] = false;
        newlyAchieved[3] = false;
    }

    public static final void awardAchievements() {
        int stageIndex = GameFlow.levelIndex - 1;
        phase = 0;
        int percent = 100;
        // With no items in the stage completion counts as 100; otherwise integer division, so 7 of
        // 9 items gives 700 / 9 = 77.
        if (totalItems > 0) {
            percent = 100 * collectedItems / totalItems;
        }
        completionPercent = percent;
        if (GameFlow.gameMode == 0) {
            // Indexed by stageIndex - 1, which is levelIndex - 2, so this is only valid when
            // levelIndex is at least 2. elapsedTime is in milliseconds and is divided down to
            // whole seconds before the compare.
            if (elapsedTime / 1000 < timeThresholds[stageIndex - 1] || MainCanvas.bonusOneUnlocked) {
                // Each MainCanvas bonus flag forces its achievement and is cleared once used, so
                // it affects only one result.
                MainCanvas.bonusOneUnlocked = false;
                achievedFlags[0] = true;
                newlyAchieved[0] = true;
            }
            // Only level types 2 and 4 have the second to fourth achievements; other types can
            // earn only the time one.
            switch (GameFlow.getLevelType(GameFlow.levelIndex - 1)) {
                case 2:
                    if (ObjectFactory.player.pivotY == 100 || MainCanvas.bonusTwoUnlocked) {
                        MainCanvas.bonusTwoUnlocked = false;
                        achievedFlags[1] = true;
                        newlyAchieved[1] = true;
                    }
                    // Stays 0 when the stage has no enemies, so that case never earns this
                    // achievement. 3 of 5 killed gives 60 and passes; 2 of 5 gives 40 and fails.
                    int killPercent = 0;
                    if (totalEnemies != 0) {
                        killPercent = 100 * killedEnemies / totalEnemies;
                    }
                    if (killPercent >= 50 || MainCanvas.bonusThreeUnlocked) {
                        MainCanvas.bonusThreeUnlocked = false;
                        achievedFlags[2] = true;
                        newlyAchieved[2] = true;
                    }
                    // Counts are compared exactly, so a stage with zero items also passes.
                    if (collectedItems == totalItems || MainCanvas.bonusFourUnlocked) {
                        MainCanvas.bonusFourUnlocked = false;
                        achievedFlags[3] = true;
                        newlyAchieved[3] = true;
                        break;
                    }
                    break;
                case 4:
                    if (flawless || MainCanvas.bonusTwoUnlocked) {
                        MainCanvas.bonusTwoUnlocked = false;
                        achievedFlags[1] = true;
                        newlyAchieved[1] = true;
                    }
                    // Stays 100 when nothing was fired, so no shots passes. 8 hits of 10 gives 80
                    // and passes; 7 of 9 gives 77 and fails.
                    int hitPercent = 100;
                    if (shots > 0) {
                        hitPercent = 100 * hits / shots;
                    }
                    if (hitPercent >= 80 || MainCanvas.bonusThreeUnlocked) {
                        MainCanvas.bonusThreeUnlocked = false;
                        achievedFlags[2] = true;
                        newlyAchieved[2] = true;
                    }
                    if (foundCount == targetCount || MainCanvas.bonusFourUnlocked) {
                        MainCanvas.bonusFourUnlocked = false;
                        achievedFlags[3] = true;
                        newlyAchieved[3] = true;
                        break;
                    }
                    break;
            }
        }
        // Snapshot taken before the merge and save, so the loop at the end can tell which slots
        // changed.
        for (int i = 0; i < 2; i++) {
            rewardPending[i] = GameUtil.canUnlock(i);
        }
        if (GameFlow.gameMode == 0) {
            // Steps levelIndex back by one so the per-stage flag arrays below are indexed at
            // levelIndex - 2. The matching increment after the save restores it, so both
            // statements must stay paired around the save.
            GameFlow.levelIndex--;
            // OR-merging means a weaker later result never clears a flag that is already set.
            GameUtil.starred[GameFlow.levelIndex - 1] = GameUtil.starred[GameFlow.levelIndex - 1] || newlyAchieved[0];
            GameUtil.hidden[GameFlow.levelIndex - 1] = GameUtil.hidden[GameFlow.levelIndex - 1] || newlyAchieved[1];
            GameUtil.completed[GameFlow.levelIndex - 1] = GameUtil.completed[GameFlow.levelIndex - 1] || newlyAchieved[2];
            GameUtil.bonus[GameFlow.levelIndex - 1] = GameUtil.bonus[GameFlow.levelIndex - 1] || newlyAchieved[3];
        }
        // Runs in every game mode, after the merge, so the saved state includes this result's
        // flags.
        GameUtil.saveString(GameUtil.serializeState(true));
        if (GameFlow.gameMode == 0) {
            GameFlow.levelIndex++;
        }
        // Keep only rewards that became unlockable through this result
        for (int i = 0; i < 2; i++) {
            // A slot unlockable both before and after ends false; one false before and true after
            // ends true.
            rewardPending[i] = !rewardPending[i] && GameUtil.canUnlock(i);
        }
    }

    public static final void updatePhase() {
        int pendingCount;
        switch (phase) {
            case 0:
                tickCounter++;
                // Either key bit, 64 or 8192, acts as confirm here and in the later checks.
                if ((MainCanvas.keyState & 64) != 0 || (MainCanvas.keyState & 8192) != 0) {
                    // Confirm before tick 64 skips the animation: values snap to final, queued
                    // achievement displays are dropped, and keyState is cleared so the same press
                    // does not also leave the statistics further down.
                    if (tickCounter < 64) {
                        tickCounter = 65;
                        shownCompletion = completionPercent;
                        shownTime = elapsedTime;
                        shownMoves = moves;
                        achievedFlags[0] = false;
                        achievedFlags[1] = false;
                        achievedFlags[2] = false;
                        achievedFlags[3] = false;
                        MainCanvas.keyState = 0;
                    }
                }
                // Completion counts up from tick 1, time after tick 16 and moves after tick 32;
                // until tick 48 nothing else happens.
                if (tickCounter < 48) {
                    if (tickCounter > 0 && shownCompletion < completionPercent) {
                        shownCompletion = GameUtil.approachFast(shownCompletion, completionPercent);
                    }
                    if (tickCounter > 16) {
                        shownTime = GameUtil.approachFast(shownTime, elapsedTime);
                    }
                    if (tickCounter > 32) {
                        shownMoves = GameUtil.approachFast(shownMoves, moves);
                        return;
                    }
                    return;
                }
                shownMoves = moves;
                // Confirm moves to phase 1 only once no achievement remains queued, and
                // tickCounter restarts for that phase.
                if (!achievedFlags[0] && !achievedFlags[1] && !achievedFlags[2] && !achievedFlags[3]) {
                    if ((MainCanvas.keyState & 64) != 0 || (MainCanvas.keyState & 8192) != 0) {
                        tickCounter = 0;
                        phase = 1;
                        MainCanvas.keyState = 0;
                        return;
                    }
                    return;
                } else if (achievedFlags[0] && tickCounter > 48) {
                    if (tickCounter > 64) {
                        tickCounter = 48;
                        achievedFlags[0] = false;
                        MainCanvas.keyState = 0;
                        return;
                    }
                    return;
                } else if (achievedFlags[1] && tickCounter > 48) {
                    if (tickCounter > 64) {
                        tickCounter = 48;
                        achievedFlags[1] = false;
                        MainCanvas.keyState = 0;
                        return;
                    }
                    return;
                } else if (achievedFlags[2] && tickCounter > 48) {
                    if (tickCounter > 64) {
                        tickCounter = 48;
                        achievedFlags[2] = false;
                        MainCanvas.keyState = 0;
                        return;
                    }
                    return;
                } else if (achievedFlags[3] && tickCounter > 48) {
                    if (tickCounter > 64) {
                        tickCounter = 48;
                        achievedFlags[3] = false;
                        MainCanvas.keyState = 0;
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 1:
                tickCounter++;
                // Recounted every tick, so leaving happens on the first tick with nothing pending;
                // the confirm branch below needs pendingCount above 0, so both never act on one
                // tick.
                pendingCount = 0;
                for (int idx = 0; idx < 2; idx++) {
                    if (rewardPending[idx]) {
                        pendingCount++;
                    }
                }
                if (pendingCount == 0) {
                    if (GameFlow.gameMode == 2) {
                        GameFlow.nextScreenState = 1;
                        Bootstrap.enterNode(Bootstrap.duelNode);
                    } else if (GameFlow.gameMode == 4) {
                        GameFlow.nextScreenState = 1;
                        Bootstrap.enterNode(Bootstrap.survivalNode);
                    } else {
                        GameFlow.advanceScreen(-1);
                    }
                }
                // paint shows the lowest pending slot, which is the one findPendingReward returns
                // here, so confirm dismisses the reward on screen. Slot 0 sets tickCounter to 64
                // and slot 1 to 128.
                if (((MainCanvas.keyState & 64) != 0 || (MainCanvas.keyState & 8192) != 0) && pendingCount > 0) {
                    MainCanvas.keyState = 0;
                    int rewardSlot = findPendingReward();
                    rewardPending[rewardSlot] = false;
                    tickCounter = (rewardSlot + 1) * 64;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public static final void paint(Graphics g) {
        // The whole screen is cleared to black before either view is drawn.
        g.setColor(0);
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (phase == 1) {
            int rewardSlot = findPendingReward();
            // A result of 2 means nothing is pending, so only the black screen remains.
            if (rewardSlot >= 2) {
                return;
            }
            int boxWidth = MainCanvas.screenWidth;
            // The box height scales with the screen: 208 pixels high gives 80, 320 gives 123.
            int boxHeight = (MainCanvas.screenHeight * 80) / 208;
            GameUtil.drawPanel(MainCanvas.centerX - (boxWidth / 2), MainCanvas.centerY - (boxHeight / 2), boxWidth - 1, boxHeight, g);
            String[] lines = GMIDlet.wrapText(GameAssets.texts[304], TextListBox.textWidth, 1);
            int y = MainCanvas.centerY - 16;
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            for (int li = 0; li < lines.length; li++) {
                BitmapFont.drawString(1, lines[li], MainCanvas.centerX, y, 17);
                y += BitmapFont.getLineHeight(1);
            }
            // Slot 0 uses icon 305 and slot 1 uses 306, matching rewardPending's order.
            GameUtil.drawSlotIcon(305 + rewardSlot, MainCanvas.centerX, MainCanvas.centerY + 16, 1, 9, 1, g);
            // The prompt icon shows on 6 of every 8 ticks, which makes it blink.
            if (tickCounter % 8 < 6) {
                GameUtil.drawSlotIcon(140, MainCanvas.centerX, MainCanvas.screenHeight - GameFlow.textBaseY, 1, 9, 1, g);
                return;
            } else {
                return;
            }
        }
        // Outside phase 1 the statistics are drawn through Bootstrap's box and row routines.
        Bootstrap.drawBox(g, MainCanvas.centerX, Bootstrap.baseY, Bootstrap.baseWidth, Bootstrap.baseHeight);
        Bootstrap.drawRows(g);
    }

    /**
     * Returns the lowest pending slot, or 2 when none is pending; updatePhase calls it only with a
     * pending slot, so its index stays in range.
     */
    public static final int findPendingReward() {
        int result = 2;
        for (int idx = 0; idx < 2; idx++) {
            if (rewardPending[idx]) {
                result = idx;
                break;
            }
        }
        return result;
    }

    /**
     * Calls Thread.yield, letting other threads run before the caller continues.
     */
    public static final void yieldThread() {
        Thread.yield();
    }
}
