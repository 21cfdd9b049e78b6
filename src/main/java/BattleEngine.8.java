/**
 * 战斗引擎 —— 回合制战斗的状态机。
 *
 * <p>本部分处理道具与技能菜单、目标选择以及各类技能动画的推进。</p>
 *
 * @see Battle
 * @see BattleUnit
 */
public final class BattleEngine {
	private int state = -1;
	/** 我方单位数量 */
	public int unitCount = 0;
	/** 敌方单位数量 */
	private int enemyCount = 0;
	/** 当前操作的单位索引 */
	public int cursor = 0;
	private int current = 0;
	/**
	 * Visible menu row (0 to 2) in the item and skill lists; in updateFadeSequence it is the step
	 * counter.
	 */
	private int phase = 0;
	private int mode2 = 0;
	private int activeUnit = 0;
	private int targetSlot = 0;
	private int hitResult = 0;
	/**
	 * Scroll offset of the item and skill lists.
	 */
	private int columnOffset = 0;
	/** 内部计数器/状态码 */
	private int auxCounter = 0;
	/**
	 * During target choice 0 means an own unit and 1 means enemies; during animations it is the
	 * step.
	 */
	private int phase2 = 0;
	private int chargeTicks = 0;
	private int actionPhase = 0;
	private int commandIndex = 0;
	private int attackDelay = 0;
	private int activeUnit2 = 0;
	private int actionQueued = 0;
	private int attackPower = 0;

	private int[][] slotGrid = null;
	private int goldEarned = 0;
	private int[][] cells = null;
	/** 当前行动目标单位数量 */
	private int actingCount;
	/**
	 * Enemy indices chosen as targets, one per acting slot.
	 */
	private int[] targetIndices = null;
	
	private boolean battleOver2 = false;
	private boolean animating = false;
	private boolean actionDone = false;
	private boolean cancelPending = false;
	private boolean animating2 = false;
	private boolean extraHit = false;
	private boolean attackFlag = false;
	private boolean actionDone2 = false;
	private int frameCounter = 0;
	private Battle battle = null;
	private BattleHost keys = null;

	private Monster[] cards = null;
	private BattleUnit[] playerUnits = null;
	private BattleUnit[] enemyUnits = null;
	/** 战场上所有活跃单位 */
	private BattleUnit[] allUnits = new BattleUnit[100];
	private int allUnitCount = 0;
	private int[] unitIds = null;
	public boolean[] actedFlags = null;
	private boolean[] blockedFlags = null;
	private boolean allowRetreat = false;
	public String[] messages = null;
	private int heroLevel = 0;
	private String actionText = null;
	private int pendingHeal = 0;

	
	


	
	private void updateItemSelect() {

		// Sub-states: 0 card list, 1 own-unit target, 2 waiting on the animation, 3 spend the card
		// and end the turn, 4 retreat confirm, 5 rejected choice waiting for confirm.
		switch (this.auxCounter) {
		case 0: {

			if (this.keys.backPressed) {
				this.keys.clearInput();
				this.auxCounter = 0;
				this.columnOffset = 0;
				this.state = 1;
				this.phase = 2;
				this.heroLevel = 0;
			}
			// Back is read before this check, so it still leaves the menu when there are no cards.
			if (this.battle.skillGroup.cards == null)
				return;

			if (this.keys.upPressed) {
				this.keys.clearInput();
				this.phase--;
				if (this.phase < 0) {
					if (this.columnOffset > 0)
						this.columnOffset--;
					this.phase = 0;
				}
				this.frameCounter = 0;
			}
			if (this.keys.downPressed) {
				this.keys.clearInput();
				this.phase++;
				// With three or more cards the list shows a window of three rows. phase is the row
				// (0 to 2) and columnOffset is the scroll, so the chosen card is phase +
				// columnOffset. With 5 cards, pressing down on row 2 at offset 0 gives 3 + 0 < 5,
				// so the offset becomes 1 and card 3 is chosen. At offset 2, 3 + 2 is not below 5,
				// so the cursor stays on card 4.
				if (this.battle.skillGroup.cards.length > 2) {
					if (this.phase > 2)
					{
						if (this.phase + this.columnOffset < this.battle.skillGroup.cards.length) {
							this.columnOffset++;
							this.phase = 2;
						}
						else
						{
							this.phase = 2;
						}
					}
				} else if (this.phase > this.battle.skillGroup.cards.length - 1)
					this.phase = this.battle.skillGroup.cards.length - 1;
				this.frameCounter = 0;
			}

			if (this.keys.leftPressed) {
				this.keys.clearInput();
			}
			if (this.keys.rightPressed) {
				this.keys.clearInput();
			}
			if (this.keys.confirmPressed || this.keys.confirmAltPressed) {
				this.keys.clearInput();
				this.auxCounter = 1;
				this.attackPower = 1;
				this.current = 0;
				return;
			}
			break;
		}

		case 1: {
			if (this.keys.upPressed) {
				this.keys.clearInput();
				this.current--;
				// Target choice wraps around among the unitCount own units.
				if (this.current < 0)
					this.current = this.unitCount - 1;
			}
			if (this.keys.downPressed) {
				this.keys.clearInput();
				this.current++;
				if (this.current > this.unitCount - 1)
					this.current = 0;
			}
			if (this.keys.confirmPressed || this.keys.confirmAltPressed) {
				this.keys.clearInput();
				String content = "";
				// Category 3 is spent only when allowRetreat holds. Sub-state 4 then waits for
				// confirm and sets sceneCode 47.
				if (this.battle.skillGroup.cards[this.phase + this.columnOffset].category == 3) {
					if (this.allowRetreat) {
						this.battle.skillGroup.consumeCard(this.phase + this.columnOffset, 1);
						this.auxCounter = 4;
					} else {
						this.auxCounter = 5;
					}
				} else if (this.battle.skillGroup.cards[this.phase + this.columnOffset].category == 2) {
					if (this.battle.skillGroup.cards[this.phase + this.columnOffset].attackBonus == 0) {
						switch (this.battle.skillGroup.cards[this.phase + this.columnOffset].skillName) {
						default:
							break;
						case 1:
							this.playerUnits[this.current].stun = 0;

							content = String.valueOf(content) + "解除了"
									+ this.battle.unitNames[this.unitIds[this.current]] + "的定身状态。";
							break;
						case 2:
							this.playerUnits[this.current].burn = 0;
							this.playerUnits[this.current].burnTurns = 0;

							content = String.valueOf(content) + "解除了"
									+ this.battle.unitNames[this.unitIds[this.current]] + "的灼烧状态。";
							break;
						case 3:
							this.playerUnits[this.current].confusion = 0;

							content = String.valueOf(content) + "解除了"
									+ this.battle.unitNames[this.unitIds[this.current]] + "的混乱状态。";
							break;
						case 4:
							resetAttackCounters(this.current);
							content = "解除了的所有异常状态。";
							break;
						}

						clearIdleStatus(this.current);
					} else {

						for (int i = 0; i < this.unitCount; i++) {

							switch (this.battle.skillGroup.cards[this.phase + this.columnOffset].skillName) {
							default:
								break;
							case 1:
								this.playerUnits[i].stun = 0;

								content = String.valueOf(content) + "解除了"
										+ this.battle.unitNames[this.unitIds[i]] + "的定身状态。";
								break;
							case 2:
								this.playerUnits[i].burn = 0;
								this.playerUnits[i].burnTurns = 0;

								content = String.valueOf(content) + "解除了"
										+ this.battle.unitNames[this.unitIds[i]] + "的灼烧状态。";
								break;
							case 3:
								this.playerUnits[i].confusion = 0;

								content = String.valueOf(content) + "解除了"
										+ this.battle.unitNames[this.unitIds[i]] + "的混乱状态。";
								break;
							case 4:
								resetAttackCounters(i);
								content = "解除了的所有异常状态。";
								break;
							}

							clearIdleStatus(i);
						}
					}
					this.auxCounter = 3;
					this.messages = GameUtil.wrapText(this.battle.unitNames[this.unitIds[this.cursor]] + "使用了"
							+ this.battle.skillGroup.cards[this.phase + this.columnOffset].mode + "," + content, 160);

				} else if (this.battle.skillGroup.cards[this.phase + this.columnOffset].attackBonus == 0) {
					this.hitResult = 3;
					this.actionText = "";
					// hpOf is read after applyEffect, so the alive test sees the unit's hp after
					// the item took effect.
					applyEffect(this.current);
					if (this.battle.hpOf(this.unitIds[this.current]) > 0) {
						spawnUnit(this.current, 5, 2, 2,
								this.playerUnits[this.current].posX,
								this.playerUnits[this.current].posY, true);
						this.auxCounter = 2;
					} else if (this.battle.skillGroup.cards[this.phase + this.columnOffset].skillName > 0
							&& this.battle.skillGroup.cards[this.phase + this.columnOffset].costGrowth > 0) {
						spawnUnit(this.current, 5, 2, 2,
								this.playerUnits[this.current].posX,
								this.playerUnits[this.current].posY, true);
						this.auxCounter = 2;
					} else {
						this.auxCounter = 5;
					}
				} else {

					this.actionText = "";
					// Every own unit takes the effect, but only units left above 0 hp are
					// animated. Sub-state 2 follows either way.
					for (int i = 0; i < this.unitCount; i++) {
						this.hitResult = 3;
						applyEffect(i);
						if (this.battle.hpOf(this.unitIds[i]) > 0)
							spawnUnit(i, 5, 2, 2,
									this.playerUnits[i].posX,
									this.playerUnits[i].posY, true);
					}
					this.auxCounter = 2;

				}
			}

			if (this.keys.backPressed) {
				this.keys.clearInput();
				this.auxCounter = 0;
				this.current = 0;
				return;
			}
			break;
		}

		case 2:

			// Polled each frame until releaseIfEngaged(2) returns true, using the same code passed
			// as the fourth spawnUnit argument. Every target still above 0 hp is then marked
			// acted.
			if (releaseIfEngaged(2)) {
				if (this.battle.skillGroup.cards[this.phase + this.columnOffset].attackBonus == 0) {
					this.hitResult = 3;
					if (this.battle.hpOf(this.unitIds[this.current]) > 0) {
						this.playerUnits[this.current].acted = true;
					}
				} else {
					for (int i = 0; i < this.unitCount; i++) {
						this.hitResult = 3;
						if (this.battle.hpOf(this.unitIds[i]) > 0) {
							this.playerUnits[i].acted = true;
						}
					}
				}
				this.auxCounter = 3;
				return;
			}

			break;
		case 3: {
			if (this.battle.skillGroup.cards[this.phase + this.columnOffset].nameText == 0) {
				this.actedFlags[this.cursor] = false;
			}

			// The card is spent only here, after the effect, so backing out of target choice costs
			// nothing.
			this.battle.skillGroup.consumeCard(this.phase + this.columnOffset, 1);
			finishTurn(this.cursor);
			return;
		}
		case 5: {
			if (this.keys.confirmPressed || this.keys.confirmAltPressed) {
				this.keys.clearInput();
				this.auxCounter = 1;
			}
			break;
		}
		case 4:
			if (this.keys.confirmPressed || this.keys.confirmAltPressed) {
				this.keys.clearInput();
				this.keys.sceneCode=47;
				return;
			}
			break;
		default:
			break;
		}
	
	}
	private void resetUnit() {
		// Shield is half the unit's stat, rounded down: a stat of 75 gives 37.
		this.playerUnits[this.cursor].shield = battle.statOf(this.unitIds[this.cursor]) >> 1;
		this.playerUnits[this.cursor].actions = 2;
		spawnUnit(this.cursor, 5, 2, 6,
				this.playerUnits[this.cursor].posX, this.playerUnits[this.cursor].posY, true);
		this.actedFlags[this.cursor] = false;
		finishTurn(this.cursor);
	}
	private void updateFadeSequence() {

		switch (this.phase) {
		case 0: {
			this.extraHit = true;
			this.animating2 = true;
			this.cancelPending = true;
			this.phase = 1;
			return;
		}
		case 1: {
			// The three flags set in phase 0 are cleared elsewhere; this step waits until all
			// three are false.
			if (!this.animating2 && !this.extraHit && !this.cancelPending) {
				// cards and enemyUnits are indexed in parallel, so enemyUnits needs at least
				// cards.length entries.
				for(int i=0;i<cards.length;i++)
				{

					if (cards[i].stunTurns > 0)
					{
						cards[i].stunTurns = 0;

						resetEnemyStatus(i);
						clearEnemyEffects(i);
						this.enemyUnits[i].ready = false;
						spawnUnit(i, 2, 2, 7,
								this.enemyUnits[i].posX, this.enemyUnits[i].posY, false);

					}

				}
				this.phase = 2;
				break;
			}
			break;
		}
		case 2: {
			// Waits on the same code 7 passed to spawnUnit above.
			if (releaseIfEngaged(7)) {
				this.phase = 3;
			}
			break;
		}
		case 3: {
			// phase returns to 0 so the sequence can run again.
			this.phase = 0;
			finishTurn(this.cursor);
			this.actionDone2 = true;
			this.messages = GameUtil.wrapText(this.battleLog[0], 160);

			return;
		}
		default:
			break;
		}

	}
	/** 若该队伍有就绪且可行动的 6 类单位，则将该队伍所有 6 类单位置为未就绪并返回 true。 */
	private boolean tryConsumeAction(int i) {

		// The second pass clears ready on every kind 6 unit of the team, not only those that could
		// act. So this returns true once per batch, then false until units are ready again.
		boolean more = false;
		for (int j = 0; j < this.allUnitCount; j++) {
			if (this.allUnits[j].team == i && this.allUnits[j].ready
					&& this.allUnits[j].kind == 6 && this.allUnits[j].canAct()) {
				more = true;
				break;
			}
		}
		if (more) {
			for (int j = 0; j < this.allUnitCount; j++) {
				if (this.allUnits[j].team == i && this.allUnits[j].kind == 6) {
					this.allUnits[j].ready = false;
				}
			}
			return true;
		}
		return false;
	}
	private void updateSkillMenu() {
		if (this.keys.backPressed) {
			this.keys.clearInput();
			this.phase = 0;
			this.columnOffset = 0;
			this.state = 1;
			this.phase = 5;
			this.auxCounter = 0;
			this.heroLevel = 0;

		}
		if (this.battle.skillGroup.kind == null)
			return;

		if (this.keys.upPressed) {
			this.keys.clearInput();
			this.phase--;
			if (this.phase < 0) {
				if (this.columnOffset > 0)
					this.columnOffset--;
				this.phase = 0;
			}

			this.frameCounter = 0;
		}
		if (this.keys.downPressed) {
			this.keys.clearInput();
			this.phase++;
			if (this.battle.skillGroup.kind.length > 2) {
				if (this.phase > 2)
				{
					if (this.phase + this.columnOffset < this.battle.skillGroup.kind.length) {
						this.columnOffset++;
						this.phase = 2;
					}
					else
					{
						this.phase = 2;
					}
				}
			} else if (this.phase > this.battle.skillGroup.kind.length - 1)
				this.phase = this.battle.skillGroup.kind.length - 1;

			this.frameCounter = 0;
		}

		if (this.keys.leftPressed) {
			this.keys.clearInput();
		}
		if (this.keys.rightPressed) {
			this.keys.clearInput();
		}
		if (this.keys.confirmPressed || this.keys.confirmAltPressed) {
			this.keys.clearInput();

			// A unit with focusTurns above 0 cannot use a skill; the curse effect sets focusTurns
			// to 3 on an enemy.
			if (this.playerUnits[this.cursor].focusTurns > 0) {
				this.auxCounter = -4;
				return;
			}
			this.attackPower = 1;
			this.current = 0;

			// nameText 14 skips target choice when keys.hasTarget is false and starts the panel
			// effect directly with phase2 1.
			if (this.battle.skillGroup.kind[this.phase + this.columnOffset].nameText == 14) {
				this.auxCounter = 14;
				if (this.keys.hasTarget) {
					this.phase2 = 0;
					return;
				}
				this.pendingHeal = 0;
				this.phase2 = 1;
				spawnUnit(this.current, 6, 16, 0, 120, 160 + BattleUnit.panelOffset, false);
				BattleUnit.skipAnimation = true;
				this.attackFlag = false;
				this.actionDone = true;
				return;
			}

			// defenseBase == 0 means an own-unit target (phase2 0); otherwise enemy targets are
			// picked into targetIndices.
			if (this.battle.skillGroup.kind[this.phase + this.columnOffset].defenseBase == 0) {

				this.phase2 = 0;
			} else {

				this.phase2 = 1;

				this.actingCount = 1;
				this.targetIndices = null;
				this.targetIndices = new int[this.actingCount];
				// Each slot starts at its own index and moves forward to an enemy findNextEnabled
				// allows over blockedFlags. If an earlier slot already holds that enemy it is
				// pushed on again, so no enemy is picked twice. With actingCount 1 only one slot
				// exists.
				for (int i = 0; i < this.targetIndices.length; i++) {
					this.targetIndices[i] = i;
					this.targetIndices[i] = findNextEnabled(this.blockedFlags, this.targetIndices[i], this.enemyCount);
					for (int j = 0; j < i; j++)
						if (this.targetIndices[i] == this.targetIndices[j]) {
							this.targetIndices[i]++;
							this.targetIndices[i] = findNextEnabled(this.blockedFlags, this.targetIndices[i],
									this.enemyCount);
						}
				}
			}
			this.auxCounter = -1;
			return;
		}

	}
	private void updateTargetSelect() {
		int i;
		if (this.phase2 == 0) {

			if (this.keys.upPressed) {
				this.keys.clearInput();
				this.current--;
				if (this.current < 0)
					this.current = this.unitCount - 1;
			}
			if (this.keys.downPressed) {
				this.keys.clearInput();
				this.current++;
				if (this.current > this.unitCount - 1)
					this.current = 0;
			}
			if (this.keys.confirmPressed || this.keys.confirmAltPressed) {
				// Only a target above 0 hp is accepted; otherwise sub-state -4 follows.
				if (this.battle.hpOf(this.unitIds[this.current]) > 0) {
					this.keys.clearInput();

					this.auxCounter = -3;
					this.messages = GameUtil.wrapText(this.battle.unitNames[this.unitIds[this.cursor]] + "使用了"
							+ this.battle.skillGroup.kind[this.phase + this.columnOffset].mode + ","
							+ this.battle.skillGroup.kind[this.phase + this.columnOffset].category, 160);
					spawnUnit(this.current, 6, 16, 0, 120, 160 + BattleUnit.panelOffset, true);
					BattleUnit.skipAnimation = true;
					// phase2 goes back to 0 so the animation handler that runs next starts from
					// its spawn step.
					this.phase2 = 0;
					this.actionDone = true;
				} else {
					this.auxCounter = -4;
					this.phase2 = 0;
				}
			}
			if (this.keys.backPressed) {
				this.keys.clearInput();

				this.auxCounter = -2;
				this.current = 0;
				return;
			}
		} else {
			if (this.keys.upPressed) {
				this.keys.clearInput();
				// Up and down move every slot together and redo the duplicate check, as on menu
				// entry.
				for (i = 0; i < this.targetIndices.length; i++) {
					this.targetIndices[i]--;
					this.targetIndices[i] = findPrevEnabled(this.blockedFlags, this.targetIndices[i], this.enemyCount);
					for (int j = 0; j < i; j++) {
						if (this.targetIndices[i] == this.targetIndices[j]) {
							this.targetIndices[i]--;
							this.targetIndices[i] = findPrevEnabled(this.blockedFlags, this.targetIndices[i],
									this.enemyCount);
						}
					}
				}
			}
			if (this.keys.downPressed) {
				this.keys.clearInput();
				for (i = 0; i < this.targetIndices.length; i++) {
					this.targetIndices[i]++;
					this.targetIndices[i] = findNextEnabled(this.blockedFlags, this.targetIndices[i], this.enemyCount);
					for (int j = 0; j < i; j++) {
						if (this.targetIndices[i] == this.targetIndices[j]) {
							this.targetIndices[i]++;
							this.targetIndices[i] = findNextEnabled(this.blockedFlags, this.targetIndices[i],
									this.enemyCount);
						}
					}
				}
			}
			if (this.keys.confirmPressed || this.keys.confirmAltPressed) {
				this.keys.clearInput();

				this.auxCounter = -3;
				this.messages = GameUtil.wrapText(this.battle.unitNames[this.unitIds[this.cursor]] + "使用了"
						+ this.battle.skillGroup.kind[this.phase + this.columnOffset].mode + ","
						+ this.battle.skillGroup.kind[this.phase + this.columnOffset].category, 160);
				spawnUnit(this.current, 6, 16, 0, 120, 160 + BattleUnit.panelOffset,
						false);
				BattleUnit.skipAnimation = true;
				this.phase2 = 0;
				this.actionDone = true;
			}
			if (this.keys.backPressed) {
				this.keys.clearInput();
				this.auxCounter = -2;
				this.current = 0;
			}
		}
	}
	private void updateAttackAnimation () {

		// Skill animations share one pattern: phase2 0 spawns the effect and clears skipAnimation,
		// phase2 1 polls tryConsumeAction(0) each frame, and the turn ends once it returns true.
		switch (this.phase2) {
		case 0:
			this.phase2 = 1;
			BattleUnit.skipAnimation = false;
			spawnUnit(this.targetIndices[this.current], 6, 1, 0,
					this.enemyUnits[this.targetIndices[this.current]].posX,
					this.enemyUnits[this.targetIndices[this.current]].posY, false);
			this.animating = true;
			this.animating2 = true;
			break;
		case 1:
			if (!tryConsumeAction(0))
				break;
			// The acting unit's actedFlags entry is cleared before finishTurn, as in every skill
			// path.
			this.actedFlags[this.cursor] = false;

			finishTurn(this.cursor);
			clearEnemyEffects(this.targetIndices[this.current]);
		}

	}
	private void updateHealAnimation() {
		switch (this.phase2) {
		case 0:
			this.phase2 = 1;
			BattleUnit.skipAnimation = false;
			spawnUnit(this.current, 6, 2, 0, this.playerUnits[this.current].posX,
					this.playerUnits[this.current].posY, true);

			this.animating = true;
			this.animating2 = true;
			break;
		case 1:
			if (!tryConsumeAction(0))
				break;
			this.actedFlags[this.cursor] = false;
			finishTurn(this.cursor);
			clearUnitStatus(this.current);

		}
	}

	private void updateDefenseAnimation(){
		switch (this.phase2) {
		case 0:
			this.phase2 = 1;
			BattleUnit.skipAnimation = false;
			spawnUnit(this.current, 6, 3, 0, this.playerUnits[this.current].posX,
					this.playerUnits[this.current].posY, true);
			break;
		// Three-step effects apply their result in phase2 2, one frame after the wait ends, and
		// then end the turn.
		case 1:
			if (!tryConsumeAction(0))
				break;
			this.phase2 = 2;

			clearUnitStatus(this.current);
			break;
		case 2:
			this.playerUnits[this.current].marked = true;
			spawnUnit(this.current, 6, 3, 1, this.playerUnits[this.current].posX,
					this.playerUnits[this.current].posY, true);

			this.playerUnits[this.current].charges = 3;
			this.actedFlags[this.cursor] = false;
			finishTurn(this.cursor);

		}
	}
	private void updateBuffAnimation() {
		switch (this.phase2) {
		case 0:
			this.phase2 = 1;
			BattleUnit.skipAnimation = false;
			spawnUnit(this.current, 6, 4, 0, this.playerUnits[this.current].posX,
					this.playerUnits[this.current].posY, true);
			break;
		case 1:
			if (!tryConsumeAction(0))
				break;
			this.phase2 = 2;

			clearUnitStatus(this.current);
			break;
		case 2:
			spawnUnit(this.current, 6, 4, 1, this.playerUnits[this.current].posX,
					this.playerUnits[this.current].posY, true);

			this.playerUnits[this.current].lastSkill = 2;
			this.actedFlags[this.cursor] = false;
			finishTurn(this.cursor);
			break;

		}
	}
	private void updateDebuffAnimation(){
		switch (this.phase2) {
		case 0:
			this.phase2 = 1;
			BattleUnit.skipAnimation = false;
			spawnUnit(this.targetIndices[this.current], 6, 5, 0,
					this.enemyUnits[this.targetIndices[this.current]].posX,
					this.enemyUnits[this.targetIndices[this.current]].posY, false);
			break;
		case 1:
			if (!tryConsumeAction(0))
				break;
			this.phase2 = 2;

			clearEnemyEffects(this.targetIndices[this.current]);
			break;
		case 2:
			spawnUnit(this.targetIndices[this.current], 6, 5, 1, this.enemyUnits[this.targetIndices[this.current]].posX,
					this.enemyUnits[this.targetIndices[this.current]].posY, false);
			this.actedFlags[this.cursor] = false;
			this.enemyUnits[this.targetIndices[this.current]].stance = 2;
			finishTurn(this.cursor);
			break;

		}
	}
	private void updateCurseAnimation() {
		switch (this.phase2) {
		case 0:
			this.phase2 = 1;
			BattleUnit.skipAnimation = false;
			spawnUnit(this.targetIndices[this.current], 6, 6, 0,
					this.enemyUnits[this.targetIndices[this.current]].posX,
					this.enemyUnits[this.targetIndices[this.current]].posY, false);
			break;
		case 1:
			if (!tryConsumeAction(0))
				break;
			this.phase2 = 2;

			clearEnemyEffects(this.targetIndices[this.current]);
			break;
		case 2:
			spawnUnit(this.targetIndices[this.current], 6, 6, 1, this.enemyUnits[this.targetIndices[this.current]].posX,
					this.enemyUnits[this.targetIndices[this.current]].posY, false);
			this.actedFlags[this.cursor] = false;
			this.enemyUnits[this.targetIndices[this.current]].focusTurns = 3;
			finishTurn(this.cursor);
			break;

		}
	}
	private void updateSlowAnimation() {
		switch (this.phase2) {
		case 0:
			this.phase2 = 1;
			BattleUnit.skipAnimation = false;
			spawnUnit(this.targetIndices[this.current], 6, 7, 0,
					this.enemyUnits[this.targetIndices[this.current]].posX,
					this.enemyUnits[this.targetIndices[this.current]].posY, false);
			break;
		case 1:
			if (!tryConsumeAction(0))
				break;
			this.phase2 = 2;

			clearEnemyEffects(this.targetIndices[this.current]);
			break;
		case 2:
			spawnUnit(this.targetIndices[this.current], 6, 7, 1, this.enemyUnits[this.targetIndices[this.current]].posX,
					this.enemyUnits[this.targetIndices[this.current]].posY, false);
			this.actedFlags[this.cursor] = false;
			this.enemyUnits[this.targetIndices[this.current]].guardTurns = 2;
			finishTurn(this.cursor);
			break;

		}
	}
	private void updateStunAnimation() {
		switch (this.phase2) {
		case 0:
			this.phase2 = 1;
			BattleUnit.skipAnimation = false;
			spawnUnit(this.targetIndices[this.current], 6, 8, 0,
					this.enemyUnits[this.targetIndices[this.current]].posX,
					this.enemyUnits[this.targetIndices[this.current]].posY, false);
			break;
		case 1:
			if (!tryConsumeAction(0))
				break;
			this.phase2 = 2;

			clearEnemyEffects(this.targetIndices[this.current]);
			break;
		case 2:
			spawnUnit(this.targetIndices[this.current], 6, 8, 1, this.enemyUnits[this.targetIndices[this.current]].posX,
					this.enemyUnits[this.targetIndices[this.current]].posY, false);
			this.enemyUnits[this.targetIndices[this.current]].pending = 3;
			this.actedFlags[this.cursor] = false;
			finishTurn(this.cursor);
			break;

		}
	}
}
