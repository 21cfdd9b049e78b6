/**
 * Battle state for one fight, advanced one step per call by a state machine over state and phase.
 */
public final class BattleEngine {
    private int selectedIndex = -1;
    public int unitCount = 0;
    private int enemyCount = 0;
    public int cursor = 0;
    private int current = 0;
    private int hitResult = 0;
    private int mode2 = 0;
    private int activeUnit = 0;
    /**
     * Slot hit by the current card. It is an enemy index in state 4 and a player index in state 5.
     */
    private int targetSlot = 0;
    private int vector = 0;
    /**
     * Inner step inside states 4 and 5: 0 picks a target, 1 waits for the target animation, and 2
     * applies the result and resets to 0.
     */
    private int phase = 0;
    /**
     * Outer step of advanceTurn. 0 picks a card, 1 to 3 play its animation frames in order, and 4
     * or 5 apply it to the enemy or the player side.
     */
    private int state = 0;
    private int criticalBonus = 0;
    private int row = 0;
    private int column = 0;
    private int forcePlace = 0;
    private int priority = 0;
    private int[][] slotGrid = null;
    private int goldEarned = 0;
    private int returnState = 0;
    private int expGain = 0;
    private int[][] cells = null;
    private int extra = 0;
    private int actingCount;
    private boolean animating = false;
    private boolean actionDone = false;
    /**
     * Raised when a card has fully resolved.
     */
    private boolean actionDone2 = false;
    private boolean wideLayout = false;
    private Monster[] cards = null;
    private BattleUnit[] playerUnits = null;
    private BattleUnit[] enemyUnits = null;
    private int[][] enemyPositions = null;
    public boolean[] actedFlags = null;
    private boolean[] blockedFlags = null;
    private int waitTicks;
    public String[] messages = null;
    /**
     * Card played by the acting unit. It is replaced at the start of each turn.
     */
    private Card battleInfo;
    /**
     * Holds the index in cardSlots of the card picked in state 0.
     */
    private int animationTick = 0;
    private boolean blockedAction = false;
    /**
     * The card-specific frame played in state 2. It must survive from state 1 to state 2.
     */
    private int pendingFrame = 0;


    // ==================== Turn Logic ====================

    // Plays a random card of the acting unit; each call advances the card animation by one step.
    private void advanceTurn() {
        switch (state) {
            case 0: {
                enemyUnits[activeUnit].setAction(0);
                int count = 0;
                // Counts usable card slots; a slot is usable when it holds a value of 0 or more.
                for (int i = 0; i < cards[activeUnit].cardSlots.length; i++) {
                    if (cards[activeUnit].cardSlots[i] >= 0) {
                        count++;
                    }
                }
                animationTick = 0;
                // The index is drawn from 0..count-1 and used directly on cardSlots, so only the
                // first count entries can be chosen. Non-negative slots are therefore expected to
                // sit before any negative ones. Math.abs keeps the index non-negative whatever
                // randomInt returns.
                animationTick = Math.abs(GameUtil.randomInt(0, count - 1));
                phase = 1;
                battleInfo = null;
                // The played card is rebuilt from the chosen slot value. Its cardType and
                // targetSide drive every later state.
                battleInfo = new Card(cards[activeUnit].cardSlots[animationTick], 1);
                spawnUnit(current, 6, 16, 0, 120, 160 + BattleUnit.panelOffset, true);
                // This static flag is shared by all BattleUnit instances, not only the acting one.
                BattleUnit.flipped = true;
                // Stays true through the three animation states and is cleared when state 3
                // finishes.
                actionDone = true;
                state = 1;
            }
            break;
            case 1:
                // Picks the card's own animation frame from its type: type 0 gives 18, type 2
                // gives 19, and any other type t gives t + 1 (type 4 gives 5). It is recomputed
                // every tick until the wait below succeeds.
                pendingFrame = battleInfo.cardType + 1;
                if (pendingFrame == 1) {
                    pendingFrame = 18;
                } else if (pendingFrame == 3) {
                    pendingFrame = 19;
                }
                // Each stage spawns the next animation only after tryConsumeAction reports true
                // for the frame spawned by the previous stage: 0, then pendingFrame, then 17.
                if (tryConsumeAction(0)) {
                    spawnUnit(current, 6, 16, pendingFrame, 120, 160 + BattleUnit.panelOffset, true);
                    state = 2;
                }
                break;
            case 2:
                if (tryConsumeAction(pendingFrame)) {
                    state = 3;
                    spawnUnit(current, 6, 16, 17, 120, 160 + BattleUnit.panelOffset, true);
                }
                break;
            case 3:
                if (tryConsumeAction(17)) {
                    actionDone = false;
                    phase = 0;
                    // targetSide 0 sends the card to the enemy side (state 4, slots in enemyUnits
                    // and cards). Any other value sends it to the player side (state 5, slots in
                    // playerUnits).
                    if (battleInfo.targetSide == 0) {
                        state = 4;
                    } else {
                        state = 5;
                    }
                }
                break;
            case 4: {
                // Set again on every tick spent in state 4. Only the card type 2 branch clears it.
                blockedAction = true;
                switch (battleInfo.cardType) {
                    // An unlisted card type does nothing, so state 4 repeats every tick with
                    // blockedAction held true.
                    default:
                        break;
                    case 0:
                        switch (phase) {
                            case 0:
                                // A random enemy slot is redrawn each tick until one with a
                                // positive count comes up. If no slot has a positive count, the
                                // machine stays in phase 0.
                                targetSlot = GameUtil.randomInt(0, enemyCount - 1);
                                if (cards[targetSlot].count > 0) {
                                    spawnUnit(targetSlot, 6, 0, 0, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                    phase = 1;
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(0)) {
                                    // Effects on the target are cleared before the new status is
                                    // written in phase 2. A new status therefore replaces the old
                                    // one and does not add to it.
                                    clearEnemyEffects(targetSlot);
                                    phase = 2;
                                    spawnUnit(targetSlot, 6, 0, 3, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                }
                                break;
                            case 2: {
                                enemyUnits[targetSlot].idleTimer = 0;
                                // The message joins the acting unit's name, the card's display
                                // name and its info, wrapped at width 160.
                                messages = GameUtil.wrapText(cards[activeUnit].name + "发出了" + battleInfo.displayName +
                                        "的卡片," + battleInfo.cardInfo, 160);
                                enemyUnits[targetSlot].statusChanged = true;
                                enemyUnits[targetSlot].stance = 3;
                                // Common finish for every card: clear mode2, unblock the acting
                                // unit, restart waitTicks and raise actionDone2. Phase returns to
                                // 0 but state is left as it is.
                                mode2 = 0;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                actionDone2 = true;
                                phase = 0;
                            }
                            break;
                        }
                        break;
                    // Type 2 has no closing animation. It clears effects, writes the message and
                    // finishes in the same tick, and it is the only type that clears
                    // blockedAction.
                    case 2:
                        switch (phase) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, enemyCount - 1);
                                if (cards[targetSlot].count > 0) {
                                    spawnUnit(targetSlot, 6, 2, 0, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                    phase = 1;
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(0)) {
                                    clearEnemyEffects(targetSlot);
                                    phase = 2;
                                    enemyUnits[targetSlot].idleTimer = 0;
                                    messages = GameUtil.wrapText(cards[activeUnit].name + "发出了" + battleInfo.displayName +
                                            "的卡片," + battleInfo.cardInfo, 160);
                                    mode2 = 0;
                                    blockedFlags[activeUnit] = false;
                                    waitTicks = 0;
                                    actionDone2 = true;
                                    phase = 0;
                                    blockedAction = false;
                                }
                                break;
                        }
                        break;
                    case 3:
                        switch (phase) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, enemyCount - 1);
                                if (cards[targetSlot].count > 0) {
                                    spawnUnit(targetSlot, 6, 3, 0, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                    phase = 1;
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(0)) {
                                    clearEnemyEffects(targetSlot);
                                    phase = 2;
                                    spawnUnit(targetSlot, 6, 3, 3, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                }
                                break;
                            case 2: {
                                enemyUnits[targetSlot].idleTimer = 0;
                                messages = GameUtil.wrapText(cards[activeUnit].name + "发出了" + battleInfo.displayName +
                                        "的卡片," + battleInfo.cardInfo, 160);
                                enemyUnits[targetSlot].kind = 3;
                                enemyUnits[targetSlot].statusChanged = true;
                                mode2 = 0;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                actionDone2 = true;
                                phase = 0;
                            }
                            break;
                        }
                        break;
                    // Types 4, 11, 12 and 13 start the target animation on frame 2 and wait on
                    // frame 2. Types 0, 2 and 3 use frame 0 for both.
                    case 4:
                        switch (phase) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, enemyCount - 1);
                                if (cards[targetSlot].count > 0) {
                                    spawnUnit(targetSlot, 6, 4, 2, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                    phase = 1;
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(2)) {
                                    clearEnemyEffects(targetSlot);
                                    phase = 2;
                                    spawnUnit(targetSlot, 6, 4, 3, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                }
                                break;
                            case 2: {
                                enemyUnits[targetSlot].idleTimer = 0;
                                messages = GameUtil.wrapText(cards[activeUnit].name + "发出了" + battleInfo.displayName +
                                        "的卡片," + battleInfo.cardInfo, 160);
                                enemyUnits[targetSlot].form = 2;
                                mode2 = 0;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                actionDone2 = true;
                                phase = 0;
                            }
                            break;
                        }
                        break;
                    case 9:
                        // Type 9 is handled wholly by updateCardPhase. It moves through phases
                        // separately from the other enemy-side types.
                        updateCardPhase();
                        break;
                    case 11:
                        switch (phase) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, enemyCount - 1);
                                if (cards[targetSlot].count > 0) {
                                    spawnUnit(targetSlot, 6, 11, 2, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                    phase = 1;
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(2)) {
                                    clearEnemyEffects(targetSlot);
                                    phase = 2;
                                    spawnUnit(targetSlot, 6, 11, 3, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                }
                                break;
                            case 2: {
                                enemyUnits[targetSlot].idleTimer = 0;
                                messages = GameUtil.wrapText(cards[activeUnit].name + "发出了" + battleInfo.displayName +
                                        "的卡片," + battleInfo.cardInfo, 160);
                                enemyUnits[targetSlot].hitFlag = 1;
                                mode2 = 0;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                actionDone2 = true;
                                phase = 0;
                            }
                            break;
                        }
                        break;
                    case 12:
                        switch (phase) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, enemyCount - 1);
                                if (cards[targetSlot].count > 0) {
                                    spawnUnit(targetSlot, 6, 12, 2, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                    phase = 1;
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(2)) {
                                    clearEnemyEffects(targetSlot);
                                    phase = 2;
                                    spawnUnit(targetSlot, 6, 12, 3, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                }
                                break;
                            case 2: {
                                enemyUnits[targetSlot].idleTimer = 0;
                                messages = GameUtil.wrapText(cards[activeUnit].name + "发出了" + battleInfo.displayName +
                                        "的卡片," + battleInfo.cardInfo, 160);
                                enemyUnits[targetSlot].rank = 3;
                                enemyUnits[targetSlot].statusChanged = true;
                                mode2 = 0;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                actionDone2 = true;
                                phase = 0;
                            }
                            break;
                        }
                        break;
                    case 13:
                        switch (phase) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, enemyCount - 1);
                                if (cards[targetSlot].count > 0) {
                                    spawnUnit(targetSlot, 6, 13, 2, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                    phase = 1;
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(2)) {
                                    clearEnemyEffects(targetSlot);
                                    phase = 2;
                                    spawnUnit(targetSlot, 6, 13, 3, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                }
                                break;
                            case 2: {
                                enemyUnits[targetSlot].idleTimer = 0;
                                messages = GameUtil.wrapText(cards[activeUnit].name + "发出了" + battleInfo.displayName +
                                        "的卡片," + battleInfo.cardInfo, 160);
                                enemyUnits[targetSlot].mode = 3;
                                enemyUnits[targetSlot].statusChanged = true;
                                mode2 = 0;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                actionDone2 = true;
                                phase = 0;
                            }
                        }
                        break;
                }
                break;
            }
            case 5: {
                switch (battleInfo.cardType) {
                    // An unlisted card type leaves state 5 repeating every tick without finishing.
                    default:
                        break;
                    case 1:
                        switch (phase) {
                            case 0:
                                // A random player slot is redrawn each tick until one with its
                                // actedFlags entry set comes up. If none is set, the machine stays
                                // in phase 0.
                                targetSlot = GameUtil.randomInt(0, unitCount - 1);
                                if (actedFlags[targetSlot]) {
                                    phase = 1;
                                    spawnUnit(targetSlot, 6, 1, 0, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, false);
                                }
                                break;
                            // Type 1 also finishes inside phase 1. It spawns no closing animation
                            // and sets no turn counter.
                            case 1:
                                if (tryConsumeAction(0)) {
                                    // Player statuses are cleared first in the same way, so the
                                    // counter set in phase 2 stands alone.
                                    clearUnitStatus(targetSlot);
                                    phase = 2;
                                    messages = GameUtil.wrapText(cards[activeUnit].name + "发出了" + battleInfo.displayName +
                                            "的卡片," + battleInfo.cardInfo, 160);
                                    mode2 = 0;
                                    // Player-side cards put the acting enemy back at its stored
                                    // position from enemyPositions before finishing. The
                                    // enemy-side branches do not move it.
                                    enemyUnits[activeUnit].posX = enemyPositions[activeUnit][0];
                                    enemyUnits[activeUnit].posY = enemyPositions[activeUnit][1];
                                    blockedFlags[activeUnit] = false;
                                    waitTicks = 0;
                                    actionDone2 = true;
                                    phase = 0;

                                }
                                break;
                        }
                        break;
                    case 5:
                        switch (phase) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, unitCount - 1);
                                if (actedFlags[targetSlot]) {
                                    phase = 1;
                                    spawnUnit(targetSlot, 6, 5, 0, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, false);
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(0)) {
                                    clearUnitStatus(targetSlot);
                                    phase = 2;
                                    spawnUnit(targetSlot, 6, 5, 3, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, true);
                                }
                                break;
                            case 2: {
                                messages = GameUtil.wrapText(cards[activeUnit].name + "发出了" + battleInfo.displayName +
                                        "的卡片," + battleInfo.cardInfo, 160);
                                mode2 = 0;
                                enemyUnits[activeUnit].posX = enemyPositions[activeUnit][0];
                                enemyUnits[activeUnit].posY = enemyPositions[activeUnit][1];
                                // Turn counters differ by card type: mark 2, curse 3, hex 2, bind
                                // 3, jinx 3.
                                playerUnits[targetSlot].markTurns = 2;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                actionDone2 = true;
                                phase = 0;
                            }
                            break;
                        }
                        break;
                    case 6:
                        switch (phase) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, unitCount - 1);
                                if (actedFlags[targetSlot]) {
                                    phase = 1;
                                    spawnUnit(targetSlot, 6, 6, 0, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, false);
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(0)) {
                                    clearUnitStatus(targetSlot);
                                    phase = 2;
                                    spawnUnit(targetSlot, 6, 6, 3, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, true);
                                }
                                break;
                            case 2: {
                                messages = GameUtil.wrapText(cards[activeUnit].name + "发出了" + battleInfo.displayName +
                                        "的卡片," + battleInfo.cardInfo, 160);
                                mode2 = 0;
                                enemyUnits[activeUnit].posX = enemyPositions[activeUnit][0];
                                enemyUnits[activeUnit].posY = enemyPositions[activeUnit][1];
                                playerUnits[targetSlot].curseTurns = 3;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                actionDone2 = true;
                                phase = 0;
                            }
                            break;
                        }
                        break;

                    case 7:

                        switch (phase) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, unitCount - 1);
                                if (actedFlags[targetSlot]) {
                                    phase = 1;
                                    spawnUnit(targetSlot, 6, 7, 2, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, false);
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(2)) {
                                    clearUnitStatus(targetSlot);
                                    phase = 2;
                                    spawnUnit(targetSlot, 6, 7, 3, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, true);
                                }
                                break;
                            case 2: {
                                messages = GameUtil.wrapText(cards[activeUnit].name + "发出了" + battleInfo.displayName +
                                        "的卡片," + battleInfo.cardInfo, 160);
                                mode2 = 0;
                                enemyUnits[activeUnit].posX = enemyPositions[activeUnit][0];
                                enemyUnits[activeUnit].posY = enemyPositions[activeUnit][1];
                                playerUnits[targetSlot].hexTurns = 2;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                actionDone2 = true;
                                phase = 0;
                            }
                            break;
                        }
                        break;

                    case 8:
                        switch (phase) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, unitCount - 1);
                                if (actedFlags[targetSlot]) {
                                    phase = 1;
                                    spawnUnit(targetSlot, 6, 8, 2, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, false);
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(2)) {
                                    clearUnitStatus(targetSlot);
                                    phase = 2;
                                    spawnUnit(targetSlot, 6, 8, 3, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, true);
                                }
                                break;
                            case 2: {
                                messages = GameUtil.wrapText(cards[activeUnit].name + "发出了" + battleInfo.displayName +
                                        "的卡片," + battleInfo.cardInfo, 160);
                                mode2 = 0;
                                enemyUnits[activeUnit].posX = enemyPositions[activeUnit][0];
                                enemyUnits[activeUnit].posY = enemyPositions[activeUnit][1];
                                playerUnits[targetSlot].bindTurns = 3;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                actionDone2 = true;
                                phase = 0;
                            }
                            break;
                        }
                        break;

                    case 10:
                        switch (phase) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, unitCount - 1);
                                if (actedFlags[targetSlot]) {
                                    phase = 1;
                                    spawnUnit(targetSlot, 6, 10, 2, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, false);
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(2)) {
                                    clearUnitStatus(targetSlot);
                                    phase = 2;
                                    spawnUnit(targetSlot, 6, 10, 3, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, true);
                                }
                                break;
                            case 2: {
                                messages = GameUtil.wrapText(cards[activeUnit].name + "发出了" + battleInfo.displayName +
                                        "的卡片," + battleInfo.cardInfo, 160);
                                mode2 = 0;
                                enemyUnits[activeUnit].posX = enemyPositions[activeUnit][0];
                                enemyUnits[activeUnit].posY = enemyPositions[activeUnit][1];
                                playerUnits[targetSlot].jinxTurns = 3;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                actionDone2 = true;
                                phase = 0;
                            }
                            break;
                        }
                        break;
                }
                break;
            }

            // States above 5 do nothing here.
            default:
                break;
        }
    }
}
