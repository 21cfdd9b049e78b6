public final class BattleEngine {

    private BattleHost keys = null;
    private Battle battle = null;
    private int rewardIndex = 0;
    private int rowIdx = 0;
    private int totalLen = 0;
    private int charCount = 0;
    private int columnOffset = 0;
    public int cursor = 0;
    private byte mode = 0;
    private int[] order = null;
    private boolean battleOver = false;
    private boolean paused = false;
    private int frameCount = 0;
    private int delayCount = 0;

    private Monster[] cards = null;
    private BattleUnit[] playerUnits = null;

    // Item ids that can drop, chosen by monster level band (level / 30)
    private static final int[][] SLOT_TABLE = {
            {0, 1, 3, 4, 5, 8, 10, 13},
            {6, 7, 8, 9, 10, 3, 1, 5, 13},
            {11, 12, 13, 3, 1, 5, 8, 10}
    };
    private int[] unitIds = null;
    private int[] heroCooldown = null;
    private boolean hideDetails = false;
    public String[] messages = null;
    private int attackTimer = 0;
    private int playerScore = 0;
    private String actionText = null;

    /**
     * States 0 to 2 inclusive count as active.
     */
    private boolean isActive(int i) {
        if (cards[i].state >= 0 && cards[i].state <= 2) return true;
        return false;
    }

    /**
     * Phase 0 is the drop list, which scrolls only when there are more than three rows. Confirm
     * and cancel both move it to phase 1.
     */
    private void handleInput() {
        if (this.phase == 0) {
            if (this.effectCount > 2) {
                if (BattleHost.up) { BattleHost.consume(); this.cursor2--; if (this.cursor2 < 0) this.cursor2 = 0; }
                // The cap keeps three rows visible. With 5 rows, cursor2 stays within 0..2.
                if (BattleHost.down) { BattleHost.consume(); this.cursor2++; if (this.cursor2 > this.effectCount - 3) this.cursor2 = this.effectCount - 3; }
            }
            if (BattleHost.confirm || BattleHost.enter) { BattleHost.consume(); this.phase = 1; }
            if (BattleHost.cancel) { BattleHost.consume(); this.phase = 1; }
        } else if (this.phase == 1) {
            if (BattleHost.up) BattleHost.consume();
            if (BattleHost.down) BattleHost.consume();
            if (BattleHost.confirm || BattleHost.enter) {
                BattleHost.consume();
                // When no unit changed level, the screen is left at once through nextMode 47 and
                // phase 2 is skipped.
                if (this.expGain > 0) {
                    this.phase = 2;
                    // Only units with HP above 0 animate. Slot 0 uses animation 6, slots 1-4 use
                    // animation 12.
                    if (battle.getHp(unitIds[this.cells[this.current][0]]) > 0) {
                        switch (this.cells[this.current][0]) {
                        case 0: playerUnits[this.cells[this.current][0]].setAnimation(6); break;
                        case 1: case 2: case 3: case 4: playerUnits[this.cells[this.current][0]].setAnimation(12); break;
                        }
                    }
                    this.finished = false;
                } else { this.phase = 0; BattleHost.nextMode = 47; }
            }
            if (BattleHost.cancel) { BattleHost.consume(); }
        } else if (this.phase == 2) {
            if (BattleHost.up) BattleHost.consume();
            if (BattleHost.down) BattleHost.consume();
            if (BattleHost.confirm) {
                BattleHost.consume();
                // A confirm that arrives while the entry is finished and playerScore is below 30
                // only raises it to 35. The next confirm moves on to the following entry.
                if (this.playerScore < 30 && this.finished) { this.playerScore = 35; }
                else {
                    this.playerScore = 0;
                    if (this.finished) { this.current++; this.finished = false; this.attackTimer = 0; }
                    if (this.current < this.expGain)
                        if (battle.getHp(unitIds[this.cells[this.current][0]]) > 0)
                            switch (unitIds[this.cells[this.current][0]]) {
                            case 0: playerUnits[this.cells[this.current][0]].setAnimation(6); break;
                            case 1: case 2: case 3: case 4: playerUnits[this.cells[this.current][0]].setAnimation(12); break;
                            }
                    // After the last entry, phase and current are reset before leaving through
                    // nextMode 47.
                    if (this.current >= this.expGain) { this.phase = 0; this.current = 0; BattleHost.nextMode = 47; }
                }
            }
            if (BattleHost.cancel) BattleHost.consume();
        }
    }

    /**
     * Settles a won battle in a fixed order: gold, then drops, then experience, then the list of
     * units whose level changed. It ends in state 10 at phase 0, which is the drop-list screen
     * handled by handleInput.
     */
    private void prepareTurn() {
        this.goldEarned = 0;
        this.slotGrid = null;
        this.slotGrid = new int[10][2];
        this.effectCount = 0;
        // -1 marks an unused row. Only rows below effectCount are filled.
        for (int i = 0; i < this.slotGrid.length; i++) { this.slotGrid[i][0] = -1; this.slotGrid[i][1] = -1; }
        for (int i = 0; i < this.cards.length; i++) { this.goldEarned += this.cards[i].gold; }
        // goldEarned stays unscaled. Only the amount added to battle.gold is multiplied by
        // goldRate.
        battle.gold += this.goldEarned * keys.goldRate;
        if (!hideDetails) {
            for (int i = 0; i < this.cards.length; i++) {
                if (GameUtil.roll(20, 100)) {
                    int group, index;
                    // Level 0-29 picks row 0 and 30-59 picks row 1. Anything higher falls to row
                    // 2.
                    if (this.cards[i].level / 30 == 0) { group = 0; index = GameUtil.randomInt(0, SLOT_TABLE[0].length - 1); }
                    else if (this.cards[i].level / 30 == 1) { group = 1; index = GameUtil.randomInt(0, SLOT_TABLE[1].length - 1); }
                    else { group = 2; index = GameUtil.randomInt(0, SLOT_TABLE[2].length - 1); }
                    boolean isNew = true;
                    // A repeated id raises the count of its existing row, so each id occupies one
                    // row.
                    for (int slot = 0; slot < this.effectCount; slot++) {
                        if (this.slotGrid[slot][0] == SLOT_TABLE[group][index]) {
                            this.slotGrid[slot][1]++; isNew = false; break;
                        }
                    }
                    if (isNew) { this.slotGrid[this.effectCount][0] = SLOT_TABLE[group][index]; this.slotGrid[this.effectCount][1] = 1; this.effectCount++; }
                }
                if (BattleHost.hasItem) {
                    boolean itemFoundAtIndex = false;
                    // Id 50 is rolled per monster on its own, apart from the normal drop, and only
                    // while BattleHost.hasItem is set.
                    if (GameUtil.roll(5, 100)) {
                        for (int slot = 0; slot < this.effectCount; slot++) {
                            if (this.slotGrid[slot][0] == 50) { this.slotGrid[slot][1]++; itemFoundAtIndex = true; break; }
                        }
                        if (!itemFoundAtIndex) { this.slotGrid[this.effectCount][0] = 50; this.slotGrid[this.effectCount][1] = 1; this.effectCount++; }
                    }
                }
            }
            // id 50 is counted in battle.itemCount instead of the inventory
            for (int i = 0; i < this.slotGrid.length; i++) {
                if (this.slotGrid[i][0] != 50) { battle.skills.add(this.slotGrid[i][0], this.slotGrid[i][1]); }
                else battle.itemCount++;
            }
        }
        for (int i = 0; i < playerUnits.length; i++) {
            clearUnitStatus(i);
            // The level is stored before advanceUnit runs, so the loop at 146 can find level-ups
            // by comparing it with the new level.
            playerUnits[i].level = battle.getLevel(unitIds[i]);
            if (battle.getHp(unitIds[i]) > 0) {
                playerUnits[i].earnedExp = 0;
                if (!hideDetails) {
                    for (int group = 0; group < this.cards.length; group++) {
                        // A monster at or above the unit's level gives its exp plus 10% per level
                        // of difference. With monster level 12, unit level 10 and exp 50: 2 * 10 *
                        // 50 / 100 + 50 = 60.
                        if (this.cards[group].level >= battle.getLevel(unitIds[i])) playerUnits[i].earnedExp += (this.cards[group].level - battle.getLevel(unitIds[i])) * 10 * this.cards[group].exp / 100 + this.cards[group].exp;
                        else if (battle.getLevel(unitIds[i]) - this.cards[group].level > 7) playerUnits[i].earnedExp += 5 * this.cards[group].exp / 100;
                        else if (battle.getLevel(unitIds[i]) - this.cards[group].level <= 7 && battle.getLevel(unitIds[i]) > this.cards[group].level) playerUnits[i].earnedExp += 30 * this.cards[group].exp / 100;
                    }
                } else { for (int group = 0; group < this.cards.length; group++) playerUnits[i].earnedExp += this.cards[group].exp; }
                // Experience is split across unitCount before expRate is applied, so unitCount
                // must not be zero. Integer division truncates first: 61 / 2 * 3 = 90, not 91.
                playerUnits[i].earnedExp = playerUnits[i].earnedExp / this.unitCount * keys.expRate;
                playerUnits[i].shownExp = playerUnits[i].earnedExp;
                advanceUnit(i);
            }
        }
        this.expGain = 0;
        // Holds at most three level-up entries, each as [unit slot, x, y].
        this.cells = new int[3][3];
        for (int i = 0; i < playerUnits.length; i++) {
            if (battle.getHp(unitIds[i]) > 0 && playerUnits[i].level != battle.getLevel(unitIds[i])) {
                this.cells[this.expGain][0] = i;
                int[] pos = battle.getPosition(unitIds[i]);
                this.cells[this.expGain][1] = pos[0]; this.cells[this.expGain][2] = pos[1];
                this.expGain++;
            }
        }
        this.phase = 0;
        this.state = 10;
    }

    /**
     * Applies the skill card at index phase + columnOffset to unit i. The message always names the
     * unit at cursor as the user.
     */
    private void applyEffect(int i) {
        if (battle.skills.cards[this.phase + columnOffset].category == 0) {
            if (battle.skills.cards[this.phase + columnOffset].primary > 0 && battle.skills.cards[this.phase + columnOffset].secondary > 0) {
                // Primary and secondary both at 100 restore HP and anger to their maxima and rage
                // to 100.
                if (battle.skills.cards[this.phase + columnOffset].primary == 100 && battle.skills.cards[this.phase + columnOffset].secondary == 100) {
                    // effectValue is taken before setHp. Measured afterwards, the difference would
                    // be zero.
                    playerUnits[i].effectValue = addCapped(battle.getHp(unitIds[i]), battle.getMaxHp(unitIds[i]), battle.getMaxHp(unitIds[i])) - battle.getHp(unitIds[i]);
                    battle.setHp(unitIds[i], battle.getMaxHp(unitIds[i]));
                    battle.setAnger(unitIds[i], battle.getMaxAnger(unitIds[i]));
                    battle.setRage(unitIds[i], 100);
                    playerUnits[i].setAnimation(0);
                    this.actionText = this.actionText + battle.names[unitIds[i]] + "\u6062\u590d" + playerUnits[i].effectValue + "\u7684\u751f\u547d\u503c\u3002";
                } else {
                    // The amount added is maxHp * primary / 100 + primaryBonus, for example 500 *
                    // 20 / 100 + 10 = 110. effectValue records only the rise that addCapped
                    // allows.
                    playerUnits[i].effectValue = addCapped(battle.getHp(unitIds[i]), battle.getMaxHp(unitIds[i]) * battle.skills.cards[this.phase + columnOffset].primary / 100 + battle.skills.cards[this.phase + columnOffset].primaryBonus, battle.getMaxHp(unitIds[i])) - battle.getHp(unitIds[i]);
                    battle.setHp(unitIds[i], addCapped(battle.getHp(unitIds[i]), battle.getMaxHp(unitIds[i]) * battle.skills.cards[this.phase + columnOffset].primary / 100 + battle.skills.cards[this.phase + columnOffset].primaryBonus, battle.getMaxHp(unitIds[i])));
                    battle.setAnger(unitIds[i], addCapped(battle.getAnger(unitIds[i]), battle.getMaxAnger(unitIds[i]) * battle.skills.cards[this.phase + columnOffset].secondary / 100 + battle.skills.cards[this.phase + columnOffset].secondaryBonus, battle.getMaxAnger(unitIds[i])));
                    // Animation 0 plays above 30% of max HP and animation 4 at or below it. With
                    // max HP 500, the threshold is 150.
                    if (battle.getHp(unitIds[i]) > battle.getMaxHp(unitIds[i]) * 3 / 10) playerUnits[i].setAnimation(0);
                    else playerUnits[i].setAnimation(4);
                    this.actionText = this.actionText + battle.names[unitIds[i]] + "\u6062\u590d" + playerUnits[i].effectValue + "\u7684\u751f\u547d\u503c\u3002";
                }
            } else if (battle.getHp(unitIds[i]) > 0) {
                if (battle.skills.cards[this.phase + columnOffset].primary > 0 && battle.skills.cards[this.phase + columnOffset].secondary == 0) {
                    playerUnits[i].effectValue = addCapped(battle.getHp(unitIds[i]), battle.getMaxHp(unitIds[i]) * battle.skills.cards[this.phase + columnOffset].primary / 100 + battle.skills.cards[this.phase + columnOffset].primaryBonus, battle.getMaxHp(unitIds[i])) - battle.getHp(unitIds[i]);
                    battle.setHp(unitIds[i], addCapped(battle.getHp(unitIds[i]), battle.getMaxHp(unitIds[i]) * battle.skills.cards[this.phase + columnOffset].primary / 100 + battle.skills.cards[this.phase + columnOffset].primaryBonus, battle.getMaxHp(unitIds[i])));
                    if (battle.getHp(unitIds[i]) > battle.getMaxHp(unitIds[i]) * 3 / 10) playerUnits[i].setAnimation(0);
                    else playerUnits[i].setAnimation(4);
                    this.actionText = this.actionText + battle.names[unitIds[i]] + "\u6062\u590d" + playerUnits[i].effectValue + "\u7684\u751f\u547d\u503c\u3002";
                } else if (battle.skills.cards[this.phase + columnOffset].primary == 0 && battle.skills.cards[this.phase + columnOffset].secondary > 0) {
                    playerUnits[i].effectValue = addCapped(battle.getAnger(unitIds[i]), battle.getMaxAnger(unitIds[i]) * battle.skills.cards[this.phase + columnOffset].secondary / 100 + battle.skills.cards[this.phase + columnOffset].secondaryBonus, battle.getMaxAnger(unitIds[i])) - battle.getAnger(unitIds[i]);
                    battle.setAnger(unitIds[i], addCapped(battle.getAnger(unitIds[i]), battle.getMaxAnger(unitIds[i]) * battle.skills.cards[this.phase + columnOffset].secondary / 100 + battle.skills.cards[this.phase + columnOffset].secondaryBonus, battle.getMaxAnger(unitIds[i])));
                    this.actionText = this.actionText + battle.names[unitIds[i]] + "\u6062\u590d" + playerUnits[i].effectValue + "\u7684\u9738\u6c14\u503c\u3002";
                }
            }
        } else if (battle.skills.cards[this.phase + columnOffset].category == 1) {
            // Rage is capped at 100 regardless of the card.
            playerUnits[i].effectValue = addCapped(battle.getRage(unitIds[i]), battle.skills.cards[this.phase + columnOffset].primary, 100) - battle.getRage(unitIds[i]);
            battle.setRage(unitIds[i], addCapped(battle.getRage(unitIds[i]), battle.skills.cards[this.phase + columnOffset].primary, 100));
            this.actionText = this.actionText + battle.names[unitIds[i]] + "\u589e\u52a0\u4e86" + playerUnits[i].effectValue + "\u7684\u6012\u6c14\u503c\u3002";
        } else if (battle.skills.cards[this.phase + columnOffset].category == 2) {
            // The cooldown is cleared only when it equals primary + 1 exactly.
            if (this.heroCooldown[i] == battle.skills.cards[this.phase + columnOffset].primary + 1) this.heroCooldown[i] = 0;
            this.actionText = this.actionText + "\u89e3\u9664\u4e86\u7684\u6240\u6709\u5f02\u5e38\u72b6\u6001\u3002";
        }
        // actionText is appended to, not replaced, so it must be set before each call. The text is
        // wrapped at width 160.
        this.messages = GameUtil.wrapText(this.battle.names[unitIds[this.cursor]] + "\u4f7f\u7528\u4e86" + this.battle.skills.cards[this.phase + columnOffset].name + "," + this.actionText, 160);
    }

    private int state = -1;
    private int phase = 0;    // sub-step within state
    public int unitCount = 0;

    // ===== Drop list =====
    private int[][] slotGrid = null; // [n][item id, count]
    private int effectCount = 0; // number of filled rows in slotGrid
    private int goldEarned = 0;
    private int cursor2 = 0;

    // current index in cells
    private int current = 0;
    // number of filled rows in cells
    private int expGain = 0;

    private int[][] cells = null; // [n][unit slot, position x, position y]
    private boolean finished = false;


}
