import javax.microedition.lcdui.Image;

/**
 * Runs the battle through tick-driven state machines. Each call advances one step, and the
 * counters commandIndex and attackDelay say where to resume on the next call.
 */
public final class BattleEngine {
    /**
     * Divisor for the approach, so a move covers a fifth of the gap. It is also the pixel nudge
     * given to the unit that is hit.
     */
    private static final int VISUAL_STEP = 5;
    /**
     * Horizontal gap kept between the attacker and its target when it stops.
     */
    private static final int UNIT_X_OFFSET = 20;
    /**
     * Frames to wait are counted until waitTicks exceeds this value, which gives three ticks.
     */
    private static final int ANIM_SEQ_FRAMES = 2;

    private int state = -1;

    public int unitCount;

    private int enemyCount;
    public int cursor;

    private int current;
    private int phase;

    private int activeUnit;
    private int targetSlot;

    private int hitResult;
    private int auxCounter;

    private int phase2;
    private int chargeTicks;

    private int actionPhase;
    private int commandIndex;
    private int attackDelay;
    private int activeUnit2;
    private int actionQueued;
    private int[][] slotGrid;

    private int current2;
    private int expGain;
    private int[][] cells;

    private int extra;
    private Image backgroundImage;

    private boolean battleOver2;
    private boolean animating;
    private boolean actionDone;
    private boolean extraHit;

    private PartyData battle;
    private GameContext keys;

    private EnemyData[] cards;

    private BattleSprite[] playerUnits;
    private BattleSprite[] enemyUnits;

    /**
     * All sprites, effects included, share this fixed capacity of 100.
     */
    private BattleSprite[] allUnits = new BattleSprite[100];
    private int allUnitCount;
    private int drawStep;

    private int[][] playerPositions;
    private int[][] enemyPositions;

    private int[] unitIds;

    public boolean[] actedFlags;
    private boolean[] blockedFlags;

    private int waitTicks;
    private boolean hideDetails;

    public String[] messages;
    private boolean advancingFlag;

    private void runEnemyTurn() {
        switch (commandIndex) {
            case 0:
                boolean hasActed = false;
                // Stunned units lose their pending turn first, so a unit that is stunned as well
                // as confused or charmed never acts here.
                for (int playerIdx = 0; playerIdx < playerUnits.length; playerIdx++) {
                    if (actedFlags[playerIdx]) {
                        if (playerUnits[playerIdx].stunTurns > 0) {
                            actedFlags[playerIdx] = false;
                        }
                    }
                }
                // Only the first unit in index order that still has a pending turn and is confused
                // or charmed is taken. Its flag is cleared before it acts, so the next pass moves
                // on to another unit.
                for (int defenderIdx = 0; defenderIdx < playerUnits.length; defenderIdx++) {
                    if ((actedFlags[defenderIdx] && playerUnits[defenderIdx].confuseTurns > 0) || (actedFlags[defenderIdx] && playerUnits[defenderIdx].charmTurns > 0)) {
                        activeUnit2 = defenderIdx;
                        actedFlags[defenderIdx] = false;
                        hasActed = true;
                        break;
                    }
                }
                if (hasActed) {
                    commandIndex = 1;
                    return;
                }
                // When no such unit is left, the queue is reset and control returns to state 0.
                activeUnit2 = 0;
                actionQueued = 0;
                commandIndex = 0;
                state = 0;
                return;
            case 1:
                // Only roll 0 turns on an enemy; every other value targets an ally. The charm
                // check reads the unit at cursor. If that unit is charmed and has allies, it
                // always targets one; if it fights alone, it rolls between 0 and 1.
                int roll = Util.randomInt(0, 5);
                if (playerUnits[cursor].charmTurns > 0) {
                    if (playerUnits.length == 1) {
                        roll = Util.randomInt(0, 1);
                    } else {
                        roll = 1;
                    }
                }
                if (roll == 0) {
                    // If the chosen enemy is already dead, commandIndex stays 1 and the roll is
                    // repeated on the next call.
                    actionQueued = Util.randomInt(0, enemyCount - 1);
                    if (cards[actionQueued].hp > 0) {
                        commandIndex = 2;
                        attackDelay = 0;
                        advancingFlag = true;
                        return;
                    }
                    return;
                }
                // The target must be alive and must not be the attacker itself. Otherwise
                // commandIndex stays 1 and the choice is retried on the next call.
                actionQueued = Util.randomInt(0, unitCount - 1);
                if (battle.getHp(unitIds[actionQueued]) > 0 && actionQueued != activeUnit2) {
                    commandIndex = 3;
                    attackDelay = 0;
                }
                // With only one living ally there is no one else to hit, so the turn is dropped.
                // This check runs even when a target was just chosen and sets commandIndex back to
                // 0.
                int aliveCount = 0;
                for (int playerIdx = 0; playerIdx < playerUnits.length; playerIdx++) {
                    if (battle.getHp(unitIds[playerIdx]) > 0) {
                        aliveCount++;
                    }
                }
                if (aliveCount == 1) {
                    actedFlags[activeUnit2] = false;
                    commandIndex = 0;
                    return;
                }
                return;
            case 2:
                // Attacks on enemies reuse the normal player attack sequence.
                attackEnemy(activeUnit2, actionQueued);
                return;
            case 3:
                int attackerSlot = activeUnit2;
                int defender = actionQueued;

                if (true) {
                    BattleEngine engine = this;
                    int attacker = attackerSlot;
                    switch (attackDelay) {
                        case 0:
                            boolean xDone = false;
                            boolean yDone = false;
                            // The steps come from the home positions, not the current ones, so
                            // they stay the same every tick and each move covers about a fifth of
                            // the gap. With homes at x 150 and 40, stepX is (150 - 60) / 5 = 18.
                            // The attacker stops once it is within UNIT_X_OFFSET to the right of
                            // the target.
                            int stepX = (engine.playerPositions[attacker][0] - (engine.playerPositions[defender][0] + UNIT_X_OFFSET)) / VISUAL_STEP;
                            int stepY = Math.abs(engine.playerPositions[attacker][1] - engine.playerPositions[defender][1]) / VISUAL_STEP;
                            if (engine.playerUnits[attacker].posX > engine.playerUnits[defender].posX + UNIT_X_OFFSET) {
                                engine.playerUnits[attacker].posX -= stepX;
                            } else {
                                xDone = true;
                            }
                            if (engine.playerUnits[attacker].posY > engine.playerPositions[defender][1] + stepY) {
                                engine.playerUnits[attacker].posY -= stepY;
                            } else if (engine.playerUnits[attacker].posY < engine.playerPositions[defender][1] - stepY) {
                                engine.playerUnits[attacker].posY += stepY;
                            } else {
                                yDone = true;
                            }
                            // This second pass repeats the X and Y moves in the same tick, so a
                            // tick can advance up to two steps on each axis.
                            if (engine.playerUnits[attacker].posX > engine.playerUnits[defender].posX + UNIT_X_OFFSET) {
                                engine.playerUnits[attacker].posX -= stepX;
                            } else {
                                xDone = true;
                            }
                            if (engine.playerUnits[attacker].posY > engine.playerUnits[defender].posY + stepY) {
                                engine.playerUnits[attacker].posY -= stepY;
                            } else if (engine.playerUnits[attacker].posY < engine.playerUnits[defender].posY - stepY) {
                                engine.playerUnits[attacker].posY += stepY;
                            } else {
                                yDone = true;
                            }
                            // After arriving, the attacker waits until waitTicks passes
                            // ANIM_SEQ_FRAMES, which takes three ticks. Only then is the defender
                            // pushed back by VISUAL_STEP and the attack action started.
                            if (xDone && yDone) {
                                engine.waitTicks++;
                                if (engine.waitTicks > ANIM_SEQ_FRAMES) {
                                    // The defender is pushed back from its home X, not its current
                                    // X.
                                    engine.playerUnits[defender].posX = engine.playerPositions[defender][0] - VISUAL_STEP;
                                    engine.playerUnits[attacker].setAction(2);
                                    engine.attackDelay = 1;
                                    engine.waitTicks = 0;
                                    return;
                                }
                                return;
                            }
                            return;
                        case 1:
                            // The hit resolves only after the attack action has finished playing.
                            if (engine.playerUnits[attacker].isActionDone()) {
                                engine.spawnUnit(defender, 5, 2, 8, engine.playerUnits[defender].posX, engine.playerUnits[defender].posY + 1, true);
                                engine.playerUnits[defender].hit = true;
                                engine.hitResult = rollHitResult(engine.battle.getEvasion(engine.unitIds[defender]), engine.battle.getAccuracy(engine.unitIds[attacker]));
                                int baseDamage = Util.randomInt(engine.battle.getMinAttack(engine.unitIds[attacker]), engine.battle.getMaxAttack(engine.unitIds[attacker]));
                                // Defense includes the temporary defenseBonus. For example, base
                                // 40 with attack bonus 25 gives 40*125/100 = 50 before defense is
                                // taken off.
                                engine.playerUnits[defender].damage = reduceBy(baseDamage * (100 + engine.playerUnits[attacker].attackBonus) / 100, engine.battle.getDefense(engine.unitIds[defender]) + engine.playerUnits[defender].defenseBonus);
                                // A landed hit never deals less than 1 before the miss or critical
                                // result is applied.
                                if (engine.playerUnits[defender].damage == 0) {
                                    engine.playerUnits[defender].damage = 1;
                                }
                                // hit result 1 is a miss, 2 doubles the damage
                                if (engine.hitResult == 1) {
                                    engine.playerUnits[defender].damage = 0;
                                } else if (engine.hitResult == 2) {
                                    engine.playerUnits[defender].damage += engine.playerUnits[defender].damage;
                                }
                                engine.battle.setHp(engine.unitIds[defender], reduceBy(engine.battle.getHp(engine.unitIds[defender]), engine.playerUnits[defender].damage));
                                if (engine.battle.getHp(engine.unitIds[defender]) <= 0) {
                                    engine.playerUnits[defender].setAction(5);
                                    engine.actedFlags[defender] = false;
                                } else if (engine.battle.getHp(engine.unitIds[defender]) <= (engine.battle.getMaxHp(engine.unitIds[defender]) * 3) / 10) {
                                    engine.playerUnits[attacker].setAction(4);
                                }
                                // The attacker's pose follows its own HP and replaces whatever
                                // pose was set just above.
                                if (engine.battle.getHp(engine.unitIds[attacker]) <= (engine.battle.getMaxHp(engine.unitIds[attacker]) * 3) / 10) {
                                    engine.playerUnits[attacker].setAction(4);
                                } else {
                                    engine.playerUnits[attacker].setAction(0);
                                }
                                // The attacker jumps straight back to its home slot.
                                engine.playerUnits[attacker].posX = engine.playerPositions[attacker][0];
                                engine.playerUnits[attacker].posY = engine.playerPositions[attacker][1];
                                engine.attackDelay = 2;
                                // Message priority is kill first, then miss, then critical, then
                                // normal hit.
                                if (engine.battle.getHp(engine.unitIds[defender]) <= 0) {
                                    engine.messages = Util.wrapText(engine.battle.names[engine.unitIds[attacker]] + "由于混乱," + engine.battle.names[engine.unitIds[attacker]] + engine.battleLog[2] + engine.battle.names[engine.unitIds[defender]] + "。", 160);
                                    return;
                                } else if (engine.hitResult == 1) {
                                    engine.messages = Util.wrapText(engine.battle.names[engine.unitIds[defender]] + engine.battleLog[4], 160);
                                    return;
                                } else if (engine.hitResult == 2) {
                                    engine.messages = Util.wrapText(engine.battle.names[engine.unitIds[attacker]] + "由于混乱," + engine.battle.names[engine.unitIds[attacker]] + engine.battleLog[5] + engine.battleLog[6] + engine.battle.names[engine.unitIds[defender]] + " " + engine.playerUnits[defender].damage + engine.battleLog[8], 160);
                                    return;
                                } else {
                                    engine.messages = Util.wrapText(engine.battle.names[engine.unitIds[attacker]] + "由于混乱," + engine.battle.names[engine.unitIds[attacker]] + engine.battleLog[7] + engine.battle.names[engine.unitIds[defender]] + " ," + engine.battleLog[6] + engine.battle.names[engine.unitIds[defender]] + " " + engine.playerUnits[defender].damage + engine.battleLog[8], 160);
                                    return;
                                }
                            }
                            return;
                        case 2:
                            // After the hit, the sequence pauses for three ticks before cleanup.
                            engine.waitTicks++;
                            if (engine.waitTicks > ANIM_SEQ_FRAMES) {
                                engine.waitTicks = 0;
                                engine.attackDelay = 3;
                                return;
                            }
                            return;
                        // Cleanup clears the attacker's pending turn and hands its index to
                        // finishTurn.
                        case 3:
                            engine.phase = 0;
                            engine.attackDelay = 0;
                            engine.commandIndex = 0;
                            engine.actedFlags[attacker] = false;
                            engine.finishTurn(attacker);
                            return;
                        default:
                            return;
                    }
                }
                return;
            case 4:
                // Ends the turn of the unit held in actionQueued without any action.
                actedFlags[actionQueued] = false;
                finishTurn(actionQueued);
                return;
            default:
                return;
        }
    }

    private void attackEnemy(int playerIndex, int enemyIndex) {
        switch (attackDelay) {
            case 0:
                boolean xDone = false;
                boolean yDone = false;
                int stepX = (playerPositions[playerIndex][0] - (enemyPositions[enemyIndex][0] + UNIT_X_OFFSET)) / VISUAL_STEP;
                int stepY = Math.abs(playerPositions[playerIndex][1] - (enemyPositions[enemyIndex][1] - 1)) / VISUAL_STEP;
                if (playerUnits[playerIndex].posX > enemyUnits[enemyIndex].posX + UNIT_X_OFFSET) {
                    playerUnits[playerIndex].posX -= stepX;
                } else {
                    xDone = true;
                }
                // advancingFlag lets the vertical approach run only until the first arrival, then
                // Y counts as done on later ticks. On arrival Y is snapped to the enemy's Y plus
                // 3.
                if (advancingFlag) {
                    if (playerUnits[playerIndex].posY > enemyUnits[enemyIndex].posY - 1 + stepY) {
                        playerUnits[playerIndex].posY -= stepY;
                    } else if (playerUnits[playerIndex].posY < enemyUnits[enemyIndex].posY - 1) {
                        playerUnits[playerIndex].posY += stepY;
                    } else {
                        playerUnits[playerIndex].posY = enemyUnits[enemyIndex].posY + 3;
                        yDone = true;
                        advancingFlag = false;
                    }
                } else {
                    yDone = true;
                }
                if (xDone && yDone) {
                    waitTicks++;
                    if (waitTicks > ANIM_SEQ_FRAMES) {
                        // The enemy is pushed back from its home X, not its current X.
                        enemyUnits[enemyIndex].posX = enemyPositions[enemyIndex][0] - VISUAL_STEP;
                        playerUnits[playerIndex].setAction(2);
                        attackDelay = 1;
                        waitTicks = 0;
                    }
                    // This runs on every waiting tick. The kind-6 sprite of an invincible or iron
                    // enemy gets action 5 here and action 3 once the hit lands.
                    if ((enemyUnits[enemyIndex].invincibleTurns > 0 || enemyUnits[enemyIndex].ironTurns > 0) && findEnemyKp(enemyIndex) >= 0 && allUnits[findEnemyKp(enemyIndex)].kind == 6) {
                        allUnits[findEnemyKp(enemyIndex)].setAction(5);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                if (playerUnits[playerIndex].isActionDone()) {
                    spawnUnit(enemyIndex, 5, 2, 8, enemyUnits[enemyIndex].posX, enemyUnits[enemyIndex].posY, false);
                    enemyUnits[enemyIndex].hit = true;
                    // Focus adds 30 to accuracy, and an evading enemy adds 50 to its evasion. Rage
                    // multiplies damage by 5.
                    int guardBonus = playerUnits[playerIndex].focusTurns > 0 ? 30 : 0;
                    int multiplier = playerUnits[playerIndex].rageTurns > 0 ? 5 : 1;
                    int bonusB = enemyUnits[enemyIndex].evadeTurns > 0 ? 50 : 0;
                    hitResult = rollHitResult(cards[enemyIndex].evasion + bonusB, battle.getAccuracy(unitIds[playerIndex]) + guardBonus);
                    int baseDamage = Util.randomInt(battle.getMinAttack(unitIds[playerIndex]), battle.getMaxAttack(unitIds[playerIndex]));
                    // The percent bonus is multiplied before dividing so it keeps its precision,
                    // and rage multiplies after it. For example, base 20 with bonus 25 under rage
                    // gives 20*125/100*5 = 125 before the enemy's defense is taken off.
                    enemyUnits[enemyIndex].damage = reduceBy(baseDamage * (100 + playerUnits[playerIndex].attackBonus) / 100 * multiplier, cards[enemyIndex].defense);
                    if (enemyUnits[enemyIndex].damage == 0) {
                        enemyUnits[enemyIndex].damage = 1;
                    }
                    // The floor of 1 is applied before these overrides. Invincible or dodge still
                    // turn the hit into a miss, and iron caps it at 1, which a critical hit below
                    // then doubles to 2.
                    if (enemyUnits[enemyIndex].invincibleTurns > 0) {
                        hitResult = 1;
                    }
                    if (enemyUnits[enemyIndex].dodgeTurns > 0) {
                        hitResult = 1;
                    }
                    if (enemyUnits[enemyIndex].ironTurns > 0) {
                        enemyUnits[enemyIndex].damage = 1;
                    }
                    if (hitResult == 1) {
                        enemyUnits[enemyIndex].damage = 0;
                    } else if (hitResult == 2) {
                        enemyUnits[enemyIndex].damage += enemyUnits[enemyIndex].damage;
                    }
                    cards[enemyIndex].hp = reduceBy(cards[enemyIndex].hp, enemyUnits[enemyIndex].damage);
                    if (battle.getHp(unitIds[playerIndex]) <= (battle.getMaxHp(unitIds[playerIndex]) * 3) / 10) {
                        playerUnits[playerIndex].setAction(4);
                    } else {
                        playerUnits[playerIndex].setAction(0);
                    }
                    // The kill message takes precedence over the miss and critical messages.
                    if (cards[enemyIndex].hp <= 0) {
                        messages = Util.wrapText(battle.names[unitIds[playerIndex]] + battleLog[2] + cards[enemyIndex].name + "。" + battleLog[6] + cards[enemyIndex].name + " " + enemyUnits[enemyIndex].damage + battleLog[8], 160);
                    } else if (hitResult == 1) {
                        messages = Util.wrapText(battleLog[3] + cards[enemyIndex].name + battleLog[4], 160);
                    } else if (hitResult == 2) {
                        messages = Util.wrapText(battle.names[unitIds[playerIndex]] + battleLog[5] + battleLog[6] + cards[enemyIndex].name + " " + enemyUnits[enemyIndex].damage + battleLog[8], 160);
                    } else {
                        messages = Util.wrapText(battle.names[unitIds[playerIndex]] + battleLog[7] + cards[enemyIndex].name + " ," + battleLog[6] + cards[enemyIndex].name + " " + enemyUnits[enemyIndex].damage + battleLog[8], 160);
                    }
                    // The pose reset applies to the enemy at activeUnit, which need not be the one
                    // just hit. Mode 5 uses action 6 instead of 0.
                    if (hideDetails || isEnemySelectable(activeUnit)) {
                        if (keys.mode == 5) {
                            enemyUnits[activeUnit].setAction(6);
                        } else {
                            enemyUnits[activeUnit].setAction(0);
                        }
                    }
                    if ((enemyUnits[enemyIndex].invincibleTurns > 0 || enemyUnits[enemyIndex].ironTurns > 0) && findEnemyKp(enemyIndex) >= 0 && allUnits[findEnemyKp(enemyIndex)].kind == 6) {
                        allUnits[findEnemyKp(enemyIndex)].setAction(3);
                    }
                    playerUnits[playerIndex].posX = playerPositions[playerIndex][0];
                    playerUnits[playerIndex].posY = playerPositions[playerIndex][1];
                    attackDelay = 2;
                    // A critical hit raises these three flags for later handling.
                    if (hitResult == 2) {
                        battleOver2 = true;
                        extraHit = true;
                        animating = true;
                    }
                    return;
                }
                return;
            case 2:
                waitTicks++;
                if (waitTicks > ANIM_SEQ_FRAMES) {
                    // A dead enemy has its status and effects cleared. The death effect and hiding
                    // the sprite are skipped only in mode 0 on stage 99. blockedFlags is cleared
                    // in every case.
                    if (cards[enemyIndex].hp <= 0) {
                        resetEnemyStatus(enemyIndex);
                        clearEnemyEffects(enemyIndex);
                        if (keys.mode != 0 || keys.stageId != 99) {
                            spawnUnit(enemyIndex, 2, 2, 7, enemyUnits[enemyIndex].posX, enemyUnits[enemyIndex].posY, false);
                            enemyUnits[enemyIndex].visible = false;
                        }
                        blockedFlags[enemyIndex] = false;
                    }
                    waitTicks = 0;
                    attackDelay = 3;
                    return;
                }
                return;
            case 3:
                phase = 0;
                attackDelay = 0;
                commandIndex = 0;
                actedFlags[playerIndex] = false;
                finishTurn(playerIndex);
                return;
            default:
                return;
        }
    }

    /**
     * When seal, poison and confusion have all ended, this zeroes the leftover poison damage and
     * hides the linked kind-4 skill sprite.
     */
    private void clearIdleStatus(int unit) {
        if (playerUnits[unit].sealTurns == 0 && playerUnits[unit].poisonTurns == 0 && playerUnits[unit].confuseTurns == 0) {
            playerUnits[unit].poisonDamage = 0;
            if (findAllySkill(unit) >= 0 && allUnits[findAllySkill(unit)].kind == 4 && allUnits[findAllySkill(unit)].linked) {
                allUnits[findAllySkill(unit)].visible = false;
            }
        }
    }

    /**
     * Counts every timed effect down by one per call. The loop is bounded by unitCount but indexes
     * playerUnits, so unitCount must not exceed playerUnits.length.
     */
    private void tickStatusTimers() {
        int unit = 0;
        while (true) {
            if (unit >= unitCount) {
                return;
            }
            // Each effect ends when its timer reaches 0, which also hides its sprite. Kind-4
            // sprites are told apart by effectType: 6 for defense, 9 for seal, 4 for poison and 3
            // for confusion.
            if (playerUnits[unit].defenseBonusTurns > 0) {
                playerUnits[unit].defenseBonusTurns--;
                if (playerUnits[unit].defenseBonusTurns == 0) {
                    playerUnits[unit].defenseBonus = 0;
                    if (findAllySkill(unit) >= 0 && allUnits[findAllySkill(unit)].kind == 4 && allUnits[findAllySkill(unit)].linked && allUnits[findAllySkill(unit)].effectType == 6) {
                        allUnits[findAllySkill(unit)].visible = false;
                    }
                }
            }
            if (playerUnits[unit].sealTurns > 0) {
                playerUnits[unit].sealTurns--;
                if (playerUnits[unit].sealTurns == 0 && findAllySkill(unit) >= 0 && allUnits[findAllySkill(unit)].kind == 4 && allUnits[findAllySkill(unit)].linked && allUnits[findAllySkill(unit)].effectType == 9) {
                    allUnits[findAllySkill(unit)].visible = false;
                }
            }
            if (playerUnits[unit].poisonTurns > 0) {
                playerUnits[unit].poisonTurns--;
                // Poison damage drops to two thirds each tick, truncated: 30, 20, 13, 8. It is
                // zeroed outright when the timer reaches 0.
                playerUnits[unit].poisonDamage = (playerUnits[unit].poisonDamage << 1) / 3;
                if (playerUnits[unit].poisonTurns == 0) {
                    playerUnits[unit].poisonDamage = 0;
                    if (findAllySkill(unit) >= 0 && allUnits[findAllySkill(unit)].kind == 4 && allUnits[findAllySkill(unit)].linked && allUnits[findAllySkill(unit)].effectType == 4) {
                        allUnits[findAllySkill(unit)].visible = false;
                    }
                }
            }
            if (playerUnits[unit].confuseTurns > 0) {
                playerUnits[unit].confuseTurns--;
                if (playerUnits[unit].confuseTurns == 0 && findAllySkill(unit) >= 0 && allUnits[findAllySkill(unit)].kind == 4 && allUnits[findAllySkill(unit)].linked && allUnits[findAllySkill(unit)].effectType == 3) {
                    allUnits[findAllySkill(unit)].visible = false;
                }
            }
            // Dodge, focus, iron and invincible also clear auraVisible when they end, but only if
            // a kind-6 sprite index is found. The other buffs only hide the sprite.
            if (playerUnits[unit].dodgeTurns > 0) {
                playerUnits[unit].dodgeTurns--;
                if (playerUnits[unit].dodgeTurns == 0 && findAllyKp(unit) >= 0) {
                    if (allUnits[findAllyKp(unit)].kind == 6) {
                        allUnits[findAllyKp(unit)].visible = false;
                    }
                    playerUnits[unit].auraVisible = false;
                }
            }
            if (playerUnits[unit].focusTurns > 0) {
                playerUnits[unit].focusTurns--;
                if (playerUnits[unit].focusTurns == 0 && findAllyKp(unit) >= 0) {
                    if (allUnits[findAllyKp(unit)].kind == 6) {
                        allUnits[findAllyKp(unit)].visible = false;
                    }
                    playerUnits[unit].auraVisible = false;
                }
            }
            if (playerUnits[unit].regenTurns > 0) {
                playerUnits[unit].regenTurns--;
                if (playerUnits[unit].regenTurns == 0 && findAllyKp(unit) >= 0 && allUnits[findAllyKp(unit)].kind == 6) {
                    allUnits[findAllyKp(unit)].visible = false;
                }
            }
            if (playerUnits[unit].evadeTurns > 0) {
                playerUnits[unit].evadeTurns--;
                if (playerUnits[unit].evadeTurns == 0 && findAllyKp(unit) >= 0 && allUnits[findAllyKp(unit)].kind == 6) {
                    allUnits[findAllyKp(unit)].visible = false;
                }
            }
            if (playerUnits[unit].rageTurns > 0) {
                playerUnits[unit].rageTurns--;
                if (playerUnits[unit].rageTurns == 0 && findAllyKp(unit) >= 0 && allUnits[findAllyKp(unit)].kind == 6) {
                    allUnits[findAllyKp(unit)].visible = false;
                }
            }
            if (playerUnits[unit].ironTurns > 0) {
                playerUnits[unit].ironTurns--;
                if (playerUnits[unit].ironTurns == 0 && findAllyKp(unit) >= 0) {
                    if (allUnits[findAllyKp(unit)].kind == 6) {
                        allUnits[findAllyKp(unit)].visible = false;
                    }
                    playerUnits[unit].auraVisible = false;
                }
            }
            if (playerUnits[unit].invincibleTurns > 0) {
                playerUnits[unit].invincibleTurns--;
                if (playerUnits[unit].invincibleTurns == 0 && findAllyKp(unit) >= 0) {
                    if (allUnits[findAllyKp(unit)].kind == 6) {
                        allUnits[findAllyKp(unit)].visible = false;
                    }
                    playerUnits[unit].auraVisible = false;
                }
            }
            if (playerUnits[unit].hasteTurns > 0) {
                playerUnits[unit].hasteTurns--;
                if (playerUnits[unit].hasteTurns == 0 && findAllyKp(unit) >= 0 && allUnits[findAllyKp(unit)].kind == 6) {
                    allUnits[findAllyKp(unit)].visible = false;
                }
            }
            if (playerUnits[unit].slowTurns > 0) {
                playerUnits[unit].slowTurns--;
                if (playerUnits[unit].slowTurns == 0 && findAllyKp(unit) >= 0 && allUnits[findAllyKp(unit)].kind == 6) {
                    allUnits[findAllyKp(unit)].visible = false;
                }
            }
            if (playerUnits[unit].stunTurns > 0) {
                playerUnits[unit].stunTurns--;
                if (playerUnits[unit].stunTurns == 0 && findAllyKp(unit) >= 0 && allUnits[findAllyKp(unit)].kind == 6) {
                    allUnits[findAllyKp(unit)].visible = false;
                }
            }
            if (playerUnits[unit].charmTurns > 0) {
                playerUnits[unit].charmTurns--;
                if (playerUnits[unit].charmTurns == 0 && findAllyKp(unit) >= 0 && allUnits[findAllyKp(unit)].kind == 6) {
                    allUnits[findAllyKp(unit)].visible = false;
                }
            }
            if (playerUnits[unit].silenceTurns > 0) {
                playerUnits[unit].silenceTurns--;
                if (playerUnits[unit].silenceTurns == 0 && findAllyKp(unit) >= 0 && allUnits[findAllyKp(unit)].kind == 6) {
                    allUnits[findAllyKp(unit)].visible = false;
                }
            }
            unit++;
        }
    }
}
