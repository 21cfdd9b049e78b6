import javax.microedition.lcdui.Image;

/**
 * Holds the state of one battle; updateEnemyTurn advances the enemy phase by one frame per call.
 */
public final class Battle
{
    private int battleState = -1;
    public int allyCount;
    private int enemyCount;
    public int selectedAlly;
    private int commandIndex;
    private int playerStep;
    private int enemyStep;
    private int actingEnemy;
    private int targetIndex;
    private int hitResult;
    private int menuIndex;
    private int itemIndex;
    private int specialTimer;
    private int listOffset;
    private int actionTimer;
    private int animFrame;
    private int scrollY;
    private int scrollStep;
    private byte battleResult;
    private int[][] backgroundTiles;
    private int cameraX;
    private int cameraY;
    private int[][] terrain;
    private int frameCount;
    private Image backgroundImage;
    private boolean critFlash;
    private boolean critText;
    private boolean critShake;
    private boolean paused;
    private int delay;
    private boolean actionDone;
    private boolean itemMenuOpen;
    private Party party;
    private Stage stage;
    private Enemy[] enemies;
    private BattleSprite[] allySprites;
    private BattleSprite[] enemySprites;
    private BattleSprite[] effects = new BattleSprite[100];
    private int specialUses;
    private int[][] allyPositions;
    private int[][] enemyPositions;
    private int[] allyIds;
    public boolean[] allyAlive;
    private boolean[] enemyPending;
    private boolean roundOver;
    private int waitTimer;
    private boolean useEnemyAnimations;
    private int turnCount;
    public String[] messageLines;
    private boolean specialsDisabled;
    private boolean alignVertical;

    /**
     * Per-frame step of the enemy phase, keyed by enemyStep. Step 0 picks the next enemy and
     * applies poison, 1 chooses its action, 2 runs an attack on an ally, 3 runs a confused attack
     * on another enemy, 4 and 5 hand off to updateAttackPhase, and 6 hands off to advanceTurn.
     * targetIndex indexes allies in step 2 but enemies in step 3.
     */
    private void updateEnemyTurn() {
        switch (this.enemyStep) {
            case 0: {
                // Pick the next enemy that still has to act this round
                boolean found = false;
                // Enemies act in index order; each one clears its own enemyPending flag when its
                // action ends.
                for (int idx = 0; idx < this.enemyPending.length; idx++) {
                    if (this.enemyPending[idx]) {
                        found = true;
                        this.actingEnemy = idx;
                        break;
                    }
                }
                // No enemy is left to act, so the round ends and both sides are refreshed before
                // checking for a winner.
                if (!found) {
                    this.roundOver = true;
                    this.playerStep = 0;
                    this.clearTurnFlags();
                    this.refreshAllies();
                    this.refreshEnemies();
                    boolean allEnemiesDead = true;
                    for (int idx = 0; idx < this.enemies.length; idx++) {
                        if (this.enemies[idx].hp > 0) {
                            allEnemiesDead = false;
                            break;
                        }
                    }
                    if (!allEnemiesDead) {
                        boolean anyAllyAlive = false;
                        for (int idx = 0; idx < this.allyAlive.length; idx++) {
                            if (this.allyAlive[idx]) {
                                anyAllyAlive = true;
                                break;
                            }
                        }
                        // Both sides still have units standing, so play moves to state 13 with
                        // selectedAlly taken from nextAlive starting at 0. This break leaves the
                        // switch, so the lines below run only when one side is wiped out.
                        if (anyAllyAlive) {
                            this.selectedAlly = 0;
                            this.selectedAlly = this.nextAlive(this.allyAlive, 0, this.allyCount);
                            this.actionTimer = 0;
                            this.battleState = 13;
                            break;
                        }
                    }
                    // One side has no units left, so the battle is handed to finishTurn(0).
                    this.playerStep = 0;
                    this.animFrame = 0;
                    this.actionTimer = 0;
                    this.finishTurn(0);
                    this.menuIndex = 0;
                    this.listOffset = 0;
                    break;
                }
                // About ten frames pass between enemy actions. The counter is reset before the
                // action so that the attack steps can reuse it.
                this.waitTimer++;
                if (this.waitTimer > 10) {
                    this.waitTimer = 0;
                    if (this.enemySprites[this.actingEnemy].poisonTurns > 0) {
                        // Poison damage at the start of the enemy's turn
                        this.enemySprites[this.actingEnemy].showDamage = true;
                        this.enemySprites[this.actingEnemy].damageTimer = 0;
                        this.hitResult = 0;
                        this.enemySprites[this.actingEnemy].damage = this.enemySprites[this.actingEnemy].poisonDamage;
                        this.enemies[this.actingEnemy].hp = this.subtractFloor(this.enemies[this.actingEnemy].hp, this.enemySprites[this.actingEnemy].poisonDamage);
                        // A poison kill ends this enemy's turn here. enemyStep stays 0, so the
                        // next frame picks the next pending enemy.
                        if (this.enemies[this.actingEnemy].hp <= 0) {
                            this.resetEnemyStatus(this.actingEnemy);
                            this.clearEnemyEffects(this.actingEnemy);
                            this.spawnUnit(this.actingEnemy, 2, 2, 7, this.enemySprites[this.actingEnemy].posX, this.enemySprites[this.actingEnemy].posY, false);
                            this.enemySprites[this.actingEnemy].visible = false;
                            this.enemyPending[this.actingEnemy] = false;
                            break;
                        }
                        this.enemyStep = 1;
                        break;
                    }
                    this.enemyStep = 1;
                    break;
                }
                break;
            }
            case 1: {
                // A frozen enemy loses its turn without acting.
                if (this.enemySprites[this.actingEnemy].frozenTurns > 0) {
                    this.enemyPending[this.actingEnemy] = false;
                    this.enemyStep = 0;
                    break;
                }
                if (this.enemySprites[this.actingEnemy].chaosTurns > 0) {
                    // A confused enemy attacks one of its own side
                    this.targetIndex = Util.random(0, this.enemyCount - 1);
                    if (this.enemies[this.targetIndex].hp > 0 && this.targetIndex != this.actingEnemy) {
                        this.enemyStep = 3;
                    }
                    // When only one sprite is visible, there is no other enemy to hit, so the turn
                    // is dropped. This runs even if step 3 was just chosen, and it overrides that
                    // choice.
                    int visibleCount = 0;
                    for (int idx = 0; idx < this.enemySprites.length; idx++) {
                        if (this.enemySprites[idx].visible) {
                            visibleCount++;
                        }
                    }
                    if (visibleCount == 1) {
                        this.enemyPending[this.actingEnemy] = false;
                        this.enemyStep = 0;
                    }
                    break;
                }
                if (this.enemySprites[this.actingEnemy].dazedTurns > 0) {
                    int roll;
                    // A dazed enemy attacks an ally only on a roll of 0 out of 0..5. Any other
                    // roll sends it at one of its own side.
                    if ((roll = Util.random(0, 5)) == 0) {
                        this.targetIndex = Util.random(0, this.allyCount - 1);
                        if (this.allyAlive[this.targetIndex]) {
                            this.enemyStep = 2;
                            this.alignVertical = true;
                            break;
                        }
                    } else {
                        this.targetIndex = Util.random(0, this.enemyCount - 1);
                        if (this.enemies[this.targetIndex].hp > 0 && this.targetIndex != this.actingEnemy) {
                            this.enemyStep = 3;
                        }
                        int visibleCount = 0;
                        for (int idx = 0; idx < this.enemySprites.length; idx++) {
                            if (this.enemySprites[idx].visible) {
                                visibleCount++;
                            }
                        }
                        if (visibleCount == 1) {
                            this.enemyPending[this.actingEnemy] = false;
                            this.enemyStep = 0;
                        }
                        break;
                    }
                    break;
                }
                // Rolls 2..7 give a plain attack, 0 tries a skill and 1 tries a special. Animated
                // enemies reroll in 0..1, so they always go down the skill or special path.
                int roll = Util.random(0, 7);
                if (this.useEnemyAnimations || this.isActive(this.actingEnemy)) {
                    roll = Util.random(0, 1);
                    if (this.stage.stageType == 5) {
                        this.enemySprites[this.actingEnemy].setAnimation(7);
                    } else {
                        this.enemySprites[this.actingEnemy].setAnimation(1);
                    }
                }
                if (roll == 0) {
                    // A skill needs skills[0] >= 0 and the sprite not confused. Otherwise the
                    // enemy makes a plain attack.
                    if (this.enemies[this.actingEnemy].skills[0] >= 0 && !this.enemySprites[this.actingEnemy].confused) {
                        if (this.enemySprites[this.actingEnemy].skillSealTurns > 0) {
                            this.targetIndex = Util.random(0, this.allyCount - 1);
                            if (this.allyAlive[this.targetIndex]) {
                                this.enemyStep = 2;
                                this.alignVertical = true;
                                break;
                            }
                        } else {
                            // With only one skill, step 4 is used. With two, the choice between
                            // steps 4 and 5 is 50/50.
                            if (this.enemies[this.actingEnemy].skills[1] < 0) {
                                this.enemyStep = 4;
                                break;
                            }
                            if ((roll = Util.random(0, 1)) != 0) {
                                this.enemyStep = 5;
                                break;
                            }
                            this.enemyStep = 4;
                        }
                        break;
                    }
                    this.targetIndex = Util.random(0, this.allyCount - 1);
                    if (this.allyAlive[this.targetIndex]) {
                        this.enemyStep = 2;
                        this.alignVertical = true;
                    }
                    break;
                }
                if (roll == 1) {
                    if (this.enemySprites[this.actingEnemy].specialSealTurns > 0) {
                        this.targetIndex = Util.random(0, this.allyCount - 1);
                        if (this.allyAlive[this.targetIndex]) {
                            this.enemyStep = 2;
                            this.alignVertical = true;
                        }
                        break;
                    }
                    if (this.enemies[this.actingEnemy].specials[0] >= 0 && !this.specialsDisabled) {
                        // specialUses is one field shared by every enemy and is counted on every
                        // attempt. Once it passes 2, every later special roll falls back to a
                        // plain attack; nothing here lowers it.
                        this.specialUses++;
                        if (this.specialUses <= 2) {
                            this.enemyStep = 6;
                            this.specialTimer = 0;
                            break;
                        }
                    }
                    // When a special is not allowed, the enemy falls back to a plain attack. If
                    // that target is dead, enemyStep stays 1 and the whole choice is rerolled on
                    // the next frame.
                    this.targetIndex = Util.random(0, this.allyCount - 1);
                    if (this.allyAlive[this.targetIndex]) {
                        this.enemyStep = 2;
                        this.alignVertical = true;
                    }
                    break;
                }
                // A dead target leaves enemyStep at 1, so the choice of action is made again on
                // the next frame rather than retargeting.
                this.targetIndex = Util.random(0, this.allyCount - 1);
                if (this.allyAlive[this.targetIndex]) {
                    this.enemyStep = 2;
                    this.alignVertical = true;
                }
                break;
            }
            case 2: {
                // Enemy moves toward an ally and attacks it
                if (this.allySprites[this.targetIndex].invincibleTurns > 0 || this.allySprites[this.targetIndex].shieldTurns > 0) {
                    if (this.findAllyEffect(this.targetIndex) >= 0 && this.effects[this.findAllyEffect(this.targetIndex)].type == 6) {
                        this.effects[this.findAllyEffect(this.targetIndex)].setAnimation(4);
                    }
                    this.hitResult = 1;
                }
                // The attacker's aura effect is hidden while it is away from home. It is shown
                // again once the attack resolves.
                if (this.enemySprites[this.actingEnemy].hasAura) {
                    if (this.findEnemyEffect(this.actingEnemy) >= 0 && this.effects[this.findEnemyEffect(this.actingEnemy)].type == 6) {
                        this.effects[this.findEnemyEffect(this.actingEnemy)].visible = false;
                    }
                    this.enemySprites[this.actingEnemy].auraHidden = true;
                }
                boolean reachedX = false;
                boolean reachedY = false;
                // The step comes from the home positions, so it stays the same every frame and the
                // approach takes about five frames. Example: ally home x 120 and enemy home x 40
                // give (120 - 60) / 5 = 12 pixels per frame. Movement stops once posX + 20 reaches
                // the ally, which can overshoot.
                int stepX = (this.allyPositions[this.targetIndex][0] - (this.enemyPositions[this.actingEnemy][0] + 20)) / 5;
                // The Y step is unsigned, and the direction is picked by the comparisons below.
                int stepY = Math.abs(this.allyPositions[this.targetIndex][1] - (this.enemyPositions[this.actingEnemy][1] - 1)) / 5;
                if (this.enemySprites[this.actingEnemy].posX + 20 < this.allySprites[this.targetIndex].posX) {
                    this.enemySprites[this.actingEnemy].posX = this.enemySprites[this.actingEnemy].posX + stepX;
                }
                else
                {
                    reachedX = true;
                }
                // alignVertical is set each time step 2 is chosen, so the vertical approach runs
                // once per attack.
                if (this.alignVertical) {
                    if (this.enemySprites[this.actingEnemy].posY - 1 > this.allySprites[this.targetIndex].posY + stepY + 3) {
                        this.enemySprites[this.actingEnemy].posY -= stepY;
                    }
                    else
                    {
                        if (this.enemySprites[this.actingEnemy].posY - 1 < this.allySprites[this.targetIndex].posY - stepY - 3) {
                            this.enemySprites[this.actingEnemy].posY += stepY;
                        }
                        else
                        {
                            // Within 3 pixels of the band, the sprite snaps to ally y + 3 and
                            // stops aligning.
                            this.enemySprites[this.actingEnemy].posY = this.allySprites[this.targetIndex].posY + 3;
                            this.alignVertical = false;
                            reachedY = true;
                        }
                    }
                } else
                {
                    reachedY = true;
                }
                if (reachedX && reachedY) {
                    this.waitTimer++;
                    // Enemies without attack animations resolve the hit after a short pause of
                    // about six frames.
                    if (!this.useEnemyAnimations && !this.isActive(this.actingEnemy)) {
                        if (this.waitTimer > 5) {
                            this.spawnUnit(this.targetIndex, 5, 2, 8, this.allySprites[this.targetIndex].posX, this.allySprites[this.targetIndex].posY + 1, true);
                            // Being attacked raises the defender's spirit by 10, capped at 100.
                            this.party.setSpirit(this.allyIds[this.targetIndex], this.addCapped(this.party.getSpirit(this.allyIds[this.targetIndex]), 10, 100));
                            // The target is pushed 5 pixels back from its home x as a hit
                            // reaction.
                            this.allySprites[this.targetIndex].posX = this.allyPositions[this.targetIndex][0] + 5;
                            this.allySprites[this.targetIndex].showDamage = true;
                            // Damage is attack, multiplied by 5 while powered up, minus defense
                            // plus defenseBonus. Example: attack 30 powered up gives 150, and
                            // against defense 40 with bonus 10 the damage is 100.
                            this.allySprites[this.targetIndex].damage = this.subtractFloor((this.enemies[this.actingEnemy].attack * ((this.enemySprites[this.actingEnemy].powerUpTurns > 0) ? 5 : 1 )), (this.party.getDefense(this.allyIds[this.targetIndex]) + this.allySprites[this.targetIndex].defenseBonus));
                            // A hit always does at least 1 damage before the hit roll is applied.
                            if (this.allySprites[this.targetIndex].damage == 0) {
                                this.allySprites[this.targetIndex].damage = 1;
                            }
                            // rollHit yields 1 for a miss, 2 for a critical, and anything else for
                            // a normal hit. A dodge boost adds 50 to evasion and an accuracy boost
                            // adds 30 to the hit rate.
                            this.hitResult = rollHit((this.party.getEvasion(this.allyIds[this.targetIndex]) + (this.allySprites[this.targetIndex].dodgeBoostTurns > 0 ? 50 : 0)), (this.enemies[this.actingEnemy].hitRate + (this.enemySprites[this.actingEnemy].accuracyBoostTurns > 0 ? 30 : 0)));
                            // Evade and invincible force a miss whatever the roll was.
                            if (this.allySprites[this.targetIndex].evadeTurns > 0) {
                                this.hitResult = 1;
                            }
                            if (this.allySprites[this.targetIndex].invincibleTurns > 0) {
                                this.hitResult = 1;
                            }
                            if (this.hitResult == 1) {
                                this.allySprites[this.targetIndex].damage = 0;
                            }
                            else if (this.hitResult == 2) {
                                this.allySprites[this.targetIndex].damage += this.allySprites[this.targetIndex].damage;
                            }
                            // This check comes after the miss and critical adjustments, so a
                            // shielded ally takes exactly 1 damage even on a miss or a critical.
                            if (this.allySprites[this.targetIndex].shieldTurns > 0) {
                                this.allySprites[this.targetIndex].damage = 1;
                            }
                            if (this.hitResult == 2) {
                                this.critFlash = true;
                                this.critShake = true;
                                this.critText = true;
                            }
                            // The ally's HP is updated in the party before the death and low-HP
                            // checks below read it back.
                            this.party.setHp(this.allyIds[this.targetIndex], this.subtractFloor(((this.party.getHp(this.allyIds[this.targetIndex]))), this.allySprites[this.targetIndex].damage));
                            if (((this.party.getHp(this.allyIds[this.targetIndex]))) <= 0) {
                                this.allySprites[this.targetIndex].setAnimation(5);
                                this.allyAlive[this.targetIndex] = false;
                            }
                            else if ((((this.party.getHp(this.allyIds[this.targetIndex]))) * 10) / 3 <= (this.party.getMaxHp(this.allyIds[this.targetIndex]))) {
                                this.allySprites[this.targetIndex].setAnimation(4);
                            }
                            if (((this.party.getHp(this.allyIds[this.targetIndex]))) <= 0) {
                                this.messageLines = Util.wrapText((this.party.unitNames[this.allyIds[this.targetIndex]]) + "不幸在战斗中牺牲，（可以利用相应的药物或秘笈复活，药物可以到商店购买。）", 160);
                            }
                            else if (this.hitResult == 1) {
                                this.messageLines = Util.wrapText((this.party.unitNames[this.allyIds[this.targetIndex]]) + "漂亮的躲过了攻击。", 160);
                            }
                            else if (this.hitResult == 2) {
                                this.messageLines = Util.wrapText(this.enemies[this.actingEnemy].name + "使出了暴击!" + messageParts[6] + (this.party.unitNames[this.allyIds[this.targetIndex]]) + " " + this.allySprites[this.targetIndex].damage + messageParts[8], 160);
                            }
                            else {
                                this.messageLines = Util.wrapText(this.enemies[this.actingEnemy].name + messageParts[7] + (this.party.unitNames[this.allyIds[this.targetIndex]]) + " ," + messageParts[6] + (this.party.unitNames[this.allyIds[this.targetIndex]]) + " " + this.allySprites[this.targetIndex].damage + messageParts[8], 160);
                            }
                            if ((this.allySprites[this.targetIndex].invincibleTurns > 0 || this.allySprites[this.targetIndex].shieldTurns > 0) && this.findAllyEffect(this.targetIndex) >= 0 && this.effects[this.findAllyEffect(this.targetIndex)].type == 6) {
                                this.effects[this.findAllyEffect(this.targetIndex)].setAnimation(1);
                            }
                            if (this.enemySprites[this.actingEnemy].hasAura) {
                                if (this.findEnemyEffect(this.actingEnemy) >= 0 && !this.effects[this.findEnemyEffect(this.actingEnemy)].visible) {
                                    this.effects[this.findEnemyEffect(this.actingEnemy)].visible = true;
                                }
                                this.enemySprites[this.actingEnemy].auraHidden = false;
                            }
                            // Ends this enemy's action. It returns to its home position, and step
                            // 0 picks the next enemy on the following frame.
                            this.enemyStep = 0;
                            this.enemySprites[this.actingEnemy].posX = this.enemyPositions[this.actingEnemy][0];
                            this.enemySprites[this.actingEnemy].posY = this.enemyPositions[this.actingEnemy][1];
                            this.enemyPending[this.actingEnemy] = false;
                            this.waitTimer = 0;
                            this.actionDone = true;
                        }
                    } else {
                        if (this.stage.stageType == 5) {
                            this.enemySprites[this.actingEnemy].setAnimation(8);
                        }
                        else
                        {
                            this.enemySprites[this.actingEnemy].setAnimation(2);
                        }
                        // Wait for the attack animation before applying the hit
                        if (!this.enemySprites[this.actingEnemy].isReady()) {
                            break;
                        }
                        // Same resolution as the path without animations. The evade and invincible
                        // checks run in the other order here, which gives the same result.
                        this.spawnUnit(this.targetIndex, 5, 2, 8, this.allySprites[this.targetIndex].posX, this.allySprites[this.targetIndex].posY + 1, true);
                        this.party.setSpirit(this.allyIds[this.targetIndex], this.addCapped(this.party.getSpirit(this.allyIds[this.targetIndex]), 10, 100));
                        this.allySprites[this.targetIndex].posX = this.allyPositions[this.targetIndex][0] + 5;
                        this.allySprites[this.targetIndex].showDamage = true;
                        this.allySprites[this.targetIndex].damage = this.subtractFloor((this.enemies[this.actingEnemy].attack * ((this.enemySprites[this.actingEnemy].powerUpTurns > 0) ? 5 : 1 )), (this.party.getDefense(this.allyIds[this.targetIndex]) + this.allySprites[this.targetIndex].defenseBonus));
                        if (this.allySprites[this.targetIndex].damage == 0) {
                            this.allySprites[this.targetIndex].damage = 1;
                        }
                        this.hitResult = rollHit((this.party.getEvasion(this.allyIds[this.targetIndex]) + (this.allySprites[this.targetIndex].dodgeBoostTurns > 0 ? 50 : 0)), (this.enemies[this.actingEnemy].hitRate + (this.enemySprites[this.actingEnemy].accuracyBoostTurns > 0 ? 30 : 0)));
                        if (this.allySprites[this.targetIndex].invincibleTurns > 0) {
                            this.hitResult = 1;
                        }
                        if (this.allySprites[this.targetIndex].evadeTurns > 0) {
                            this.hitResult = 1;
                        }
                        if (this.hitResult == 1) {
                            this.allySprites[this.targetIndex].damage = 0;
                        }
                        else if (this.hitResult == 2) {
                            this.allySprites[this.targetIndex].damage += this.allySprites[this.targetIndex].damage;
                        }
                        if (this.allySprites[this.targetIndex].shieldTurns > 0) {
                            this.allySprites[this.targetIndex].damage = 1;
                        }
                        if (this.hitResult == 2) {
                            this.critFlash = true;
                            this.critShake = true;
                            this.critText = true;
                        }
                        this.party.setHp(this.allyIds[this.targetIndex], this.subtractFloor(((this.party.getHp(this.allyIds[this.targetIndex]))), this.allySprites[this.targetIndex].damage));
                        if (((this.party.getHp(this.allyIds[this.targetIndex]))) <= 0) {
                            this.allySprites[this.targetIndex].setAnimation(5);
                            this.allyAlive[this.targetIndex] = false;
                        }
                        else if ((((this.party.getHp(this.allyIds[this.targetIndex]))) * 10) / 3 <= (this.party.getMaxHp(this.allyIds[this.targetIndex]))) {
                            this.allySprites[this.targetIndex].setAnimation(4);
                        }
                        if (((this.party.getHp(this.allyIds[this.targetIndex]))) <= 0) {
                            this.messageLines = Util.wrapText((this.party.unitNames[this.allyIds[this.targetIndex]]) + "不幸在战斗中牺牲，（可以利用相应的药物或秘笈复活，药物可以到商店购买。）", 160);
                        }
                        else if (this.hitResult == 1) {
                            this.messageLines = Util.wrapText((this.party.unitNames[this.allyIds[this.targetIndex]]) + "漂亮的躲过了攻击。", 160);
                        }
                        else if (this.hitResult == 2) {
                            this.messageLines = Util.wrapText(this.enemies[this.actingEnemy].name + "使出了暴击!" + messageParts[6] + (this.party.unitNames[this.allyIds[this.targetIndex]]) + " " + this.allySprites[this.targetIndex].damage + messageParts[8], 160);
                        }
                        else {
                            this.messageLines = Util.wrapText(this.enemies[this.actingEnemy].name + messageParts[7] + (this.party.unitNames[this.allyIds[this.targetIndex]]) + " ," + messageParts[6] + (this.party.unitNames[this.allyIds[this.targetIndex]]) + " " + this.allySprites[this.targetIndex].damage + messageParts[8], 160);
                        }
                        this.enemyStep = 0;
                        this.enemySprites[this.actingEnemy].posX = this.enemyPositions[this.actingEnemy][0];
                        this.enemySprites[this.actingEnemy].posY = this.enemyPositions[this.actingEnemy][1];
                        this.enemyPending[this.actingEnemy] = false;
                        this.waitTimer = 0;
                        this.actionDone = true;
                        if ((this.allySprites[this.targetIndex].invincibleTurns > 0 || this.allySprites[this.targetIndex].shieldTurns > 0) && this.findAllyEffect(this.targetIndex) >= 0 && this.effects[this.findAllyEffect(this.targetIndex)].type == 6) {
                            this.effects[this.findAllyEffect(this.targetIndex)].setAnimation(1);
                        }
                        if (this.enemySprites[this.actingEnemy].hasAura) {
                            if (this.findEnemyEffect(this.actingEnemy) >= 0 && !this.effects[this.findEnemyEffect(this.actingEnemy)].visible) {
                                this.effects[this.findEnemyEffect(this.actingEnemy)].visible = true;
                            }
                            this.enemySprites[this.actingEnemy].auraHidden = false;
                        }
                        // Animated enemies go back to their idle animation, 6 on stage type 5 and
                        // 0 otherwise.
                        if (this.useEnemyAnimations || this.isActive(this.actingEnemy)) {
                            if (this.stage.stageType != 5) {
                                this.enemySprites[this.actingEnemy].setAnimation(0);
                            }
                            else
                            {
                                this.enemySprites[this.actingEnemy].setAnimation(6);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // A confused enemy moves toward another enemy and attacks it
                boolean reachedX = false;
                boolean reachedY = false;
                // The step is again fixed from the home positions, here both enemy homes, so the
                // approach takes about five frames.
                int stepX = (this.enemyPositions[this.targetIndex][0] - (this.enemyPositions[this.actingEnemy][0] + 20)) / 5;
                int stepY = Math.abs(this.enemyPositions[this.targetIndex][1] - this.enemyPositions[this.actingEnemy][1]) / 5;
                if (this.enemySprites[this.actingEnemy].posX + 20 < this.enemySprites[this.targetIndex].posX) {
                    this.enemySprites[this.actingEnemy].posX = this.enemySprites[this.actingEnemy].posX + stepX;
                }
                else
                {
                    reachedX = true;
                }
                // Unlike the attack on an ally, there is no 3-pixel band and no snap, so the
                // sprite stops wherever it falls within one step of the target.
                if (this.enemySprites[this.actingEnemy].posY > this.enemySprites[this.targetIndex].posY + stepY ) {
                    this.enemySprites[this.actingEnemy].posY -= stepY;
                }
                else
                {
                    if (this.enemySprites[this.actingEnemy].posY < this.enemySprites[this.targetIndex].posY - stepY) {
                        this.enemySprites[this.actingEnemy].posY += stepY;
                    }
                    else
                    {
                        reachedY = true;
                    }
                }
                if (reachedX) {
                    if (reachedY) {
                        this.waitTimer++;
                        if (this.waitTimer > 5) {
                            this.spawnUnit(this.targetIndex, 5, 2, 8, this.enemySprites[this.targetIndex].posX, this.enemySprites[this.targetIndex].posY + 1, false);
                            this.enemySprites[this.targetIndex].posX = this.enemyPositions[this.targetIndex][0] + 5;
                            this.enemySprites[this.targetIndex].showDamage = true;
                            // Enemy-on-enemy damage uses raw attack and defense, with no power-up,
                            // shield, evade or boost modifiers. The result is still at least 1
                            // before the hit roll.
                            this.enemySprites[this.targetIndex].damage = this.subtractFloor(this.enemies[this.actingEnemy].attack, this.enemies[this.targetIndex].defense);
                            if (this.enemySprites[this.targetIndex].damage == 0) {
                                this.enemySprites[this.targetIndex].damage = 1;
                            }
                            this.hitResult = rollHit(this.enemies[this.targetIndex].evasion, this.enemies[this.actingEnemy].hitRate);
                            if (this.hitResult == 1) {
                                this.enemySprites[this.targetIndex].damage = 0;
                            }
                            else if (this.hitResult == 2) {
                                this.enemySprites[this.targetIndex].damage += this.enemySprites[this.targetIndex].damage;
                            }
                            this.enemies[this.targetIndex].hp = this.subtractFloor(this.enemies[this.targetIndex].hp, this.enemySprites[this.targetIndex].damage);
                            if (this.enemies[this.targetIndex].hp <= 0) {
                                this.resetEnemyStatus(this.targetIndex);
                                this.clearEnemyEffects(this.targetIndex);
                                this.spawnUnit(this.targetIndex, 2, 2, 7, this.enemySprites[this.targetIndex].posX, this.enemySprites[this.targetIndex].posY, false);
                                this.enemySprites[this.targetIndex].visible = false;
                                // A killed target loses any action it still had pending this
                                // round.
                                this.enemyPending[this.targetIndex] = false;
                            }
                            // These messages report the target's remaining HP rather than the
                            // damage dealt.
                            if (this.enemies[this.targetIndex].hp <= 0) {
                                this.messageLines = Util.wrapText(this.enemies[this.actingEnemy].name + "由于混乱," + this.enemies[this.actingEnemy].name + messageParts[2] + this.enemies[this.targetIndex].name + "。", 160);
                            }
                            else if (this.hitResult == 1) {
                                this.messageLines = Util.wrapText(this.enemies[this.actingEnemy].name + "由于混乱," + messageParts[3] + this.enemies[this.targetIndex].name + messageParts[4], 160);
                            }
                            else if (this.hitResult == 2) {
                                this.messageLines = Util.wrapText(this.enemies[this.actingEnemy].name + "由于混乱," + this.enemies[this.actingEnemy].name + messageParts[5] + messageParts[6] + this.enemies[this.targetIndex].name + " " + this.enemies[this.targetIndex].hp + messageParts[8], 160);
                            }
                            else {
                                this.messageLines = Util.wrapText(this.enemies[this.actingEnemy].name + "由于混乱," + this.enemies[this.actingEnemy].name + messageParts[7] + this.enemies[this.targetIndex].name + " ," + messageParts[6] + this.enemies[this.targetIndex].name + " " + this.enemies[this.targetIndex].hp + messageParts[8], 160);
                            }
                            this.enemyStep = 0;
                            this.enemySprites[this.actingEnemy].posX = this.enemyPositions[this.actingEnemy][0];
                            this.enemySprites[this.actingEnemy].posY = this.enemyPositions[this.actingEnemy][1];
                            this.enemyPending[this.actingEnemy] = false;
                            this.waitTimer = 0;
                            this.actionDone = true;
                            break;
                        }
                    }
                }
                break;
            }
            case 4:
                this.updateAttackPhase(0);
                break;
            case 5:
                this.updateAttackPhase(1);
                break;
            case 6:
                this.advanceTurn();
                break;
        }
    }
}
