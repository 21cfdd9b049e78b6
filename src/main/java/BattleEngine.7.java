import javax.microedition.lcdui.Image;

// 战斗流程：敌方出卡、敌方技能攻击与我方辅助技能的各个阶段。
public final class BattleEngine {
	private int state = -1;

	public int unitCount = 0;

	private int enemyCount = 0;// 敌人数量

	//----- 战斗基础 -----
	public int cursor = 0;           // 当前出手的我方角色
	private int current = 0;
	private int phase = 0;
	private int mode2 = 0;
	private int activeUnit = 0;      // 当前出手的敌方角色
	private int targetSlot = 0;
	private int hitResult = 0;       // 命中结果：1 为闪避，2 为暴击，3 为恢复
	private int columnOffset = 0;
	private int auxCounter = 0;
	private int phase2 = 0;          // 敌方出卡阶段
	private int chargeTicks = 0;
	private int actionPhase = 0;     // 技能行动阶段
	private int commandIndex = 0;
	private int attackDelay = 0;
	private int actionQueued = 0;

	private int[][] slotGrid = null;
	private int goldEarned = 0;
	private int expGain = 0;
	private int[][] cells = null;
	private int extra = 0;

	// ----- 临时数据 -----
	private int actingCount;// 本次技能的目标数量
	private int[] targetIndices = null;   // 选中目标的索引

	private Image backgroundImage = null;  // 背景图片

	private boolean criticalHit = false;
	private boolean animating = false;
	private boolean actionDone = false;
	private boolean cancelPending = false;
	private boolean animating2 = false;
	private boolean extraHit = false;
	public boolean battleOver = false;
	private boolean actionDone2 = false;

	private Battle battle = null;
	private BattleHost keys = null;
	private Monster[] cards = null;
	private BattleUnit[] playerUnits = null;   // 我方单位数组
	private BattleUnit[] enemyUnits = null;    // 敌方单位数组
	private BattleUnit[] allUnits = new BattleUnit[100];
	private int[][] playerPositions = null;    // 我方单位的原始位置
	private int[] unitIds = null;
	public boolean[] actedFlags = null;
	private boolean[] blockedFlags = null;
	private int waitTicks;   // 等待计数器
	private boolean hideDetails = false;

	public String[] messages = null; // 战斗报告
	private Card battleInfo;

	/**
	 * The enemy card sequence runs in three steps: play the card animation on every living enemy,
	 * wait for the action, then apply the card and report it.
	 */
	private void updateCardPhase() {
		switch (phase2) {
			case 0:
				// The target slot is drawn from 0 to enemyCount − 1. enemyCount must be at least
				// 1.
				targetSlot = GameUtil.randomRange(0, enemyCount - 1);
				for (int i = 0; i < cards.length; i++) {
					if (cards[i].hp > 0) {
						spawnUnit(i, 6, 9, 0, enemyUnits[i].posX, enemyUnits[i].posY, false);
						phase2 = 1;
					}
				}
				return;
			case 1:
				if (tryConsumeAction(0)) {
					for (int i = 0; i < cards.length; i++) {
						if (cards[i].hp > 0) {
							clearEnemyEffects(i);
							phase2 = 2;
							spawnUnit(i, 6, 9, 3, enemyUnits[i].posX, enemyUnits[i].posY, false);
						}
					}
				}
				return;
			case 2:
				for (int i = 0; i < cards.length; i++) {
					if (cards[i].hp > 0) {
						enemyUnits[i].state = 0;
						// Every living enemy leaves the card step in state 0 with three turns of
						// evade.
						enemyUnits[i].evadeTurns = 3;
					}
				}
				messages = GameUtil.wrapText(cards[activeUnit].name + "发出了" + battleInfo.name + "的卡片," + battleInfo.text,
						160);
				mode2 = 0;
				blockedFlags[activeUnit] = false;
				waitTicks = 0;
				// This marks the enemy action as done and returns phase2 to 0 for the next card.
				actionDone2 = true;
				phase2 = 0;
				return;
			default:
				return;
		}
	}

	/**
	 * The enemy skill attack runs in stages: choose targets and play the pose, wait for the
	 * effect, resolve damage, show the text, then reset.
	 */
	private void updateAttackPhase(int skillIndex) {
		String text;
		String s2;
		String header;
		switch (actionPhase) {
			// This case runs again on every tick until the attack animation finishes, so the
			// targets are re-rolled on each pass. Only the roll from the tick that moves on to
			// phase 1 is used in later phases.
			case 0:
				Skill editingAtk = new Skill(cards[activeUnit].skillIds[skillIndex], 0);
				actingCount = editingAtk.bodyStyle;
				if (actingCount > unitCount) {
					actingCount = unitCount;
				}
				actingCount = 1;
				if (editingAtk.category == 0) {
					int aliveCount = 0;				// 存活单位计数(为限制目标上限)
					for (int c2 = 0; c2 < playerUnits.length; c2++) {
						if (this.battle.getHp(this.unitIds[c2]) > 0) {
							aliveCount++;
						}
					}

					if (actingCount > aliveCount) {  // 限制目标上限
						actingCount = aliveCount;

					}
					targetIndices = null;
					targetIndices = new int[actingCount];
					// Each target starts at a random slot and moves to an enabled one in
					// actedFlags. If it matches an earlier pick, it steps forward one slot and
					// searches again. The earlier pass capped actingCount at the number of living
					// units.
					for (int c2 = 0; c2 < targetIndices.length; c2++) {
						targetIndices[c2] = GameUtil.randomRange(0, unitCount - 1);
						targetIndices[c2] = findNextEnabled(actedFlags, targetIndices[c2],
							unitCount);
						// 目标重复时顺延到下一个
						for (int c3 = 0; c3 < c2; c3++) {
							if (targetIndices[c2] == targetIndices[c3]) {
								targetIndices[c2]++;
								targetIndices[c2] = findNextEnabled(actedFlags, targetIndices[c2],
									unitCount);
							}
						}

					}


					// Only when hideDetails is set or this enemy is active does the enemy play its
					// attack pose and delay the effects. keyMode 5 uses states 8 and 6 instead of
					// 2 and 0. Otherwise the effects spawn at once.
					if (hideDetails || isActive(activeUnit)) {// 播放敌人出手动作
						if (keys.keyMode == 5) {
							enemyUnits[activeUnit].setState(8);
						} else {
							enemyUnits[activeUnit].setState(2);
						}
						waitTicks++;
						if (enemyUnits[activeUnit].isFinished()) {
							for (int c2 = 0; c2 < targetIndices.length; c2++) {
								spawnUnit(
									targetIndices[c2], 3,
									editingAtk.effectType,
									editingAtk.effectAnim,
									playerUnits[targetIndices[c2]].posX,
									playerUnits[targetIndices[c2]].posY, false);
							}

						}
					} else {
						for (int c2 = 0; c2 < targetIndices.length; c2++) {
							spawnUnit(
								targetIndices[c2], 3,
								editingAtk.effectType,
								editingAtk.effectAnim,
								playerUnits[targetIndices[c2]].posX,
								playerUnits[targetIndices[c2]].posY,
								false);
						}

					}
					if (actingCount > 1) {
						animating = true;
					}

				}

				if (hideDetails || isActive(activeUnit)) {// 等待出手动作结束
					if (enemyUnits[activeUnit].isFinished()) {
						waitTicks = 0;
						if (keys.keyMode == 5) {
							enemyUnits[activeUnit].setState(6);
						} else {
							enemyUnits[activeUnit].setState(0);
						}
						actionPhase = 1;
					}else{
						return;
					}
				} else {
					actionPhase = 1;
				}

				return;
			case 1:
				editingAtk = new Skill(cards[activeUnit].skillIds[skillIndex], 0);
				if (isEffectDone(editingAtk.effectAnim)) {
					actionPhase = 2;
					// A group attack sets extraHit once the effect has finished.
					if (actingCount > 1) {// 群攻时
						extraHit = true;
					}
				}
				return;
			case 2:
				s2 = "";
				text = "";
				header = "";
				editingAtk = new Skill(cards[activeUnit].skillIds[skillIndex], 0);

				for (int k1 = 0; k1 < actingCount; k1++) {
					// ---------- 创建被攻击方受击动画 ----------
					spawnUnit(
						targetIndices[k1], 5,
						2, 8,
						playerUnits[targetIndices[k1]].posX,
						playerUnits[targetIndices[k1]].posY + 1, true);
					// The unit is pushed 5 pixels from its stored original x, not from its current
					// x. Case 3 restores it from playerPositions.
					playerUnits[targetIndices[k1]].posX = playerPositions[targetIndices[k1]][0] + 5;          // 角色后退5像素
					playerUnits[targetIndices[k1]].showDamage = true;
					int evadeBonus;            // 闪避加成

					if (playerUnits[targetIndices[k1]].evadeTurns > 0) {
						evadeBonus = 50;
					} else {
						evadeBonus = 0;
					}
					int critBonus;             // 暴击加成

					if (enemyUnits[activeUnit].critTurns > 0) {
						critBonus = 30;
					} else {
						critBonus = 0;
					}
					// hitResult is 1 for an evade or 2 for a crit. An active evade status adds 50
					// to the evade side, and an active crit status adds 30 to the enemy's
					// critRate.
					hitResult = pickTriggeredSide((evadeBonus + 0), (cards[activeUnit].critRate + critBonus));

					int att = cards[activeUnit].attack;// 敌方角色攻击力

					int def;                             // 目标防御力
					// Element 4 ignores part of the defence. Example: base plus boost 80 with
					// defenseBonus 25 gives 80 × 75 / 100 = 60.
					if (editingAtk.element == 4) {   // 按比例无视防御
						def = (this.battle.getDefense(unitIds[targetIndices[k1]]) +
									playerUnits[targetIndices[k1]].defenseBoost) * (100 - editingAtk.defenseBonus) / 100;
					} else {
						def = this.battle.getDefense(unitIds[targetIndices[k1]]) +
										playerUnits[targetIndices[k1]].defenseBoost;
					}
					// Guard overrides the rolled hitResult, so the hit always counts as a dodge.
					// The unit's status is cleared first.
					if (playerUnits[targetIndices[k1]].guardTurns > 0) { // 必定闪避
						clearUnitStatus(targetIndices[k1]);
						hitResult = 1;
					}
					s2 = "";
					if (editingAtk.element == 1) {
						if (GameUtil.chance(this.battle.getResistance(unitIds[targetIndices[k1]], 0), 1000)) {
						}
					} else if (editingAtk.element == 2) {
						if (GameUtil.chance(this.battle.getResistance(unitIds[targetIndices[k1]], 1), 1000)) {
						}
					} else if (editingAtk.element == 3) {
						if (GameUtil.chance(this.battle.getResistance(unitIds[targetIndices[k1]], 2), 1000)) {
						}
					}
					int multiplier;
					if (enemyUnits[activeUnit].powerTurns > 0) {
						multiplier = 3;
					} else {
						multiplier = 1;
					}
					// Damage is att × (100 + powerBoost) × attackBonus / 100 / 100 × multiplier,
					// then reduced by def through subtractFloor. Each division truncates before
					// the multiplier applies. Example: att 100, powerBoost 20, attackBonus 150
					// gives 18000 / 100 = 180, then 180 after the second division. With powerTurns
					// it becomes 540, then def is subtracted.
					playerUnits[targetIndices[k1]].damage = subtractFloor(
							(att * (100 + enemyUnits[activeUnit].powerBoost) * editingAtk.attackBonus / 100) / 100 * multiplier,
							def);
					// A crit also sets criticalHit, extraHit and animating for this action.
					if (hitResult == 2) {       // 暴击
						criticalHit = true;
						extraHit = true;
						animating = true;
					}
					// The order of these adjustments matters: minimum 1, then evade sets 0, crit
					// doubles, shield forces 1, weaken halves. A dodged hit on a shielded target
					// therefore still deals 1. Weaken then halves 1 to 0 by integer division.
					if (playerUnits[targetIndices[k1]].damage == 0) {        // 伤害至少为1
						playerUnits[targetIndices[k1]].damage = 1;
					}
					if (hitResult == 1) {                     // 完全规避攻击
						playerUnits[targetIndices[k1]].damage = 0;    // 伤害设为0
					} else if (hitResult == 2) {              // 暴击
						playerUnits[targetIndices[k1]].damage =
								playerUnits[targetIndices[k1]].damage +
										playerUnits[targetIndices[k1]].damage;           // 伤害翻倍
					}
					if (playerUnits[targetIndices[k1]].shieldTurns > 0) {
						playerUnits[targetIndices[k1]].damage = 1;       // 伤害设为1
					}
					if (enemyUnits[activeUnit].weakenTurns > 0) {
						playerUnits[targetIndices[k1]].damage =
								playerUnits[targetIndices[k1]].damage / 2;       // 伤害减半
					}

					this.battle.setHp(unitIds[targetIndices[k1]], subtractFloor(this.battle.getHp(unitIds[targetIndices[k1]]),
							playerUnits[targetIndices[k1]].damage));            // 扣除HP

					// Every targeted unit gains 10 rage, capped at 100, whether or not the hit
					// landed.
					this.battle.setRage(unitIds[targetIndices[k1]],
							addCapped(this.battle.getRage(unitIds[targetIndices[k1]]),
									10, 100)
					);

					// Death is checked after HP is written, so a killed unit gets the death text
					// rather than the dodge or crit text.
					if (this.battle.getHp(unitIds[targetIndices[k1]]) <= 0) {           // HP归零判定
						clearUnitStatus(targetIndices[k1]);
						text = text + this.battle.names[unitIds[targetIndices[k1]]] + "不幸在战斗中牺牲，（可以利用相应的药物或秘笈复活，药物可以到商店购买。）";
					} else if (hitResult == 1) {                         // 完全规避攻击
						text = text + this.battle.names[unitIds[targetIndices[k1]]] + "漂亮的躲过了攻击。";
					} else if (hitResult == 2) {                         // 暴击
						text = text + "击中了" + this.battle.names[unitIds[targetIndices[k1]]] + "的要害!" + battleLog[6] +
								this.battle.names[unitIds[targetIndices[k1]]] + " " + playerUnits[targetIndices[k1]].damage +
													 battleLog[8] + s2;
					} else {                                              // 普通攻击
						text = text + battleLog[6] + this.battle.names[unitIds[targetIndices[k1]]] + " " + playerUnits[targetIndices[k1]].damage + battleLog[8] + s2;
					}
					header = cards[activeUnit].name + "发出了" + editingAtk.nameText + "的技能,";
				}
				messages = GameUtil.wrapText(header + text,
						160);
				waitTicks = 0;
				actionPhase = 3;
				return;
			case 3:
				waitTicks++;
				// The damage text stays up for three ticks of this case before units are restored.
				if (waitTicks > 2) {    // 伤害提示信息显示时间结束
					// ---------- 受击单位回到原位 ----------
					for (int k1 = 0; k1 < actingCount; k1++) {
						playerUnits[targetIndices[k1]].posX = playerPositions[targetIndices[k1]][0];
					}

					for (int k1 = 0; k1 < actingCount; k1++) {
						if (this.battle.getHp(unitIds[targetIndices[k1]]) <= 0) {// 角色阵亡
							playerUnits[targetIndices[k1]].setState(5); // 切换到死亡状态
							// A fallen unit's flag is cleared, the same as after a unit has acted
							// this turn.
							actedFlags[targetIndices[k1]] = false;
						} else if (this.battle.getHp(unitIds[targetIndices[k1]]) <= this.battle.getMaxHp(unitIds[targetIndices[k1]]) * 3 / 10) {// 角色HP不足30%
							playerUnits[targetIndices[k1]].setState(4);
						}
					}
					waitTicks = 0;
					blockedFlags[activeUnit] = false;

					actionPhase = 4;
				}
				return;
			case 4:
				// This resets the attack state so the next enemy action starts again at phase 0.
				mode2 = 0;
				auxCounter = 0;
				actionPhase = 0;
				actionDone2 = true;
				return;
		}
	}
	/**
	 * The player support skill runs in stages: choose targets, cast, wait for the effect, apply,
	 * show the text, end the turn.
	 */
	private void updateTurnPhase() {
		String text;
		String s2;
		switch (actionPhase) {
			case 0:// 选择目标
				// Left and right move every target by one together, wrapping within 0 to unitCount
				// − 1. Example: with 4 units, target 0 moves left to 3.
				if (BattleHost.leftPressed) {
					BattleHost.clearKeys();
					for (int i = 0; i < targetIndices.length; i++) {
						targetIndices[i]--;                               // 目标前移一位
						if (targetIndices[i] < 0) {
							targetIndices[i] = unitCount - 1;
						}
					}
				}
				if (BattleHost.rightPressed) {
					BattleHost.clearKeys();
					for (int i = 0; i < targetIndices.length; i++) {
						targetIndices[i]++;                               // 目标后移一位
						if (targetIndices[i] > unitCount - 1) {
							targetIndices[i] = 0;
						}
					}
				}
				if (BattleHost.firePressed || BattleHost.okPressed) {
					BattleHost.clearKeys();
					applyTileEffect();
					spawnUnit(cursor, 5, 2, 1, playerUnits[cursor].posX, playerUnits[cursor].posY, true);
					playerUnits[cursor].setState(2);
					actionPhase = 1;
				}
				// Cancelling resets the sub-phase and current to 0 without spending the unit's
				// action.
				if (BattleHost.cancelPressed) {
					BattleHost.clearKeys();
					auxCounter = 0;
					actionPhase = 0;
					current = 0;
					return;
				}
				return;
			case 1:
				if (playerUnits[cursor].isFinished()) {               // 施法动作完成
					playerUnits[cursor].setState(0);
					for (int i = 0; i < targetIndices.length; i++) {
						spawnUnit(
							targetIndices[i], 5,
							battle.cards[unitIds[cursor]][columnOffset + phase].effectType,
							battle.cards[unitIds[cursor]][columnOffset + phase].effectAnim,
							playerUnits[targetIndices[i]].posX,
							playerUnits[targetIndices[i]].posY, true);   // 在目标位置生成特效
					}

					actionPhase = 2;
				}
				return;

			case 2:
				if (isEffectDone(battle.cards[unitIds[cursor]][columnOffset + phase].effectAnim)) {
					actionPhase = 3;
				}

				return;

			case 3:
				int category = battle.cards[unitIds[cursor]][columnOffset + phase].category;

				text = "";
				s2 = "";
				// Category 1 skips units in state 5 and reports a gain of 0. Category 4 heals them
				// too.
				if (category == 1) {                        // 恢复HP，跳过阵亡目标
					for (int i = 0; i < actingCount; i++) {
						if (playerUnits[targetIndices[i]].state == 5) {
							s2 = s2 + this.battle.names[unitIds[targetIndices[i]]] + "恢复0" + "的生命值。";
							text = this.battle.names[unitIds[cursor]] + "发出了" + this.battle.cards[unitIds[cursor]][columnOffset + phase].nameText + "的技能,";
						} else {
							playerUnits[targetIndices[i]].showDamage = true;
							hitResult = 3;                                     // 恢复HP
							// The heal is maxHp × attackBonus / 100, capped at maxHp. The damage
							// field then shows the real gain. Example: HP 90, max 100, bonus 30
							// gives a cap of 100 and a shown gain of 10.
							int healed = addCapped(this.battle.getHp(unitIds[targetIndices[i]]),
									this.battle.getMaxHp(unitIds[targetIndices[i]]) * battle.cards[unitIds[cursor]][columnOffset + phase].attackBonus / 100,
									this.battle.getMaxHp(unitIds[targetIndices[i]])
							);
							playerUnits[targetIndices[i]].damage = healed - this.battle.getHp(unitIds[targetIndices[i]]);
							this.battle.setHp(unitIds[targetIndices[i]], healed);
							if (this.battle.getHp(unitIds[targetIndices[i]]) > this.battle.getMaxHp(unitIds[targetIndices[i]]) * 3 / 10) {  // HP在30%以上时
								playerUnits[targetIndices[i]].setState(0);
							} else if (this.battle.getHp(unitIds[targetIndices[i]]) <=
									this.battle.getMaxHp(unitIds[targetIndices[i]]) * 3 / 10
									&& this.battle.getHp(unitIds[targetIndices[i]]) > 0) {  // 0<HP≤30%时
								playerUnits[targetIndices[i]].setState(4);
							}
							s2 = s2 + this.battle.names[unitIds[targetIndices[i]]] + "恢复" + playerUnits[targetIndices[i]].damage + "的生命值。";
							text = this.battle.names[unitIds[cursor]] + "发出了" + this.battle.cards[unitIds[cursor]][columnOffset + phase].nameText + "的技能,";
						}
					}
				} else if (category == 2) {     // 攻击力上升
					for (int i = 0; i < actingCount; i++) {
						this.applyEffect(i);
						playerUnits[i].powerBoost =
								battle.cards[unitIds[cursor]][columnOffset + phase].attackBonus;
						s2 = s2 + this.battle.names[unitIds[targetIndices[i]]] + "蓄势待发,攻击力上升。";
						text = this.battle.names[unitIds[cursor]] + "发出了" + this.battle.cards[unitIds[cursor]][columnOffset + phase].nameText + "的技能,";
					}
				}else if (category == 3) {     // 防御力上升
					for (int i = 0; i < actingCount; i++) {
						if (playerUnits[targetIndices[i]].state != 5) {      // 非阵亡单位
							playerUnits[targetIndices[i]].defenseBoost =
									this.battle.getDefense(unitIds[targetIndices[i]]) >> 1;       // 防御力提升一半
							playerUnits[targetIndices[i]].defenseBoostTurns =
									2;    // 持续回合
							s2 = s2 + this.battle.names[unitIds[targetIndices[i]]] + "蓄势待发,防御力上升" + playerUnits[targetIndices[i]].defenseBoost + "。";
							text = this.battle.names[unitIds[cursor]] + "发出了" + this.battle.cards[unitIds[cursor]][columnOffset + phase].nameText + "的技能,";
						}
				}

			}else if (category == 4) {   // 恢复HP，不跳过阵亡目标
					for (int i = 0; i < actingCount; i++) {
						playerUnits[targetIndices[i]].showDamage = true;
						hitResult = 3;                                     // 恢复HP
						int healed = addCapped(this.battle.getHp(unitIds[targetIndices[i]]),
								this.battle.getMaxHp(unitIds[targetIndices[i]]) * battle.cards[unitIds[cursor]][columnOffset + phase].attackBonus / 100,
								this.battle.getMaxHp(unitIds[targetIndices[i]])
						);
						playerUnits[targetIndices[i]].damage = healed - this.battle.getHp(unitIds[targetIndices[i]]);
						this.battle.setHp(unitIds[targetIndices[i]], healed);
						if (this.battle.getHp(unitIds[targetIndices[i]]) > this.battle.getMaxHp(unitIds[targetIndices[i]]) * 3 / 10) {  // HP在30%以上时
							playerUnits[targetIndices[i]].setState(0);
						} else if (this.battle.getHp(unitIds[targetIndices[i]]) <=
								this.battle.getMaxHp(unitIds[targetIndices[i]]) * 3 / 10
								&& this.battle.getHp(unitIds[targetIndices[i]]) > 0) {  // 0<HP≤30%时
							playerUnits[targetIndices[i]].setState(4);
						}
						s2 = s2 + this.battle.names[unitIds[targetIndices[i]]] + "恢复" + playerUnits[targetIndices[i]].damage + "的生命值。";
						text = this.battle.names[unitIds[cursor]] + "发出了" + this.battle.cards[unitIds[cursor]][columnOffset + phase].nameText + "的技能,";
					}
				}

				messages = GameUtil.wrapText(text + s2,
						160);			// 生成报告
				actionPhase = 4;
				return;
			case 4:
				waitTicks++;
				if (waitTicks > 2) {    // 提示信息显示时间结束
					waitTicks = 0;
					actionPhase = 5;
				}
				return;

			// This clears the command selection and hands the turn on through finishTurn.
			case 5:                                   // 行动结束
				phase = 0;
				attackDelay = 0;
				commandIndex = 0;
				actedFlags[cursor] = false;        // 本回合已行动
				finishTurn(cursor);
				auxCounter = 0;
				actionPhase = 0;
				return;
			default:
				return;
		}

	}
}
