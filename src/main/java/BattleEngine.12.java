import javax.microedition.lcdui.Image;

public final class BattleEngine {
	private int state = -1;
	public int unitCount = 0;
	private int enemyCount = 0; // 敌方单位数
	public int cursor = 0;
	private int current = 0;
	private int phase = 0;
	private int mode2 = 0;
	private int activeUnit = 0;
	private int targetSlot = 0;
	private int hitResult = 0;
	private int columnOffset = 0;
	private int phase2 = 0;
	private Image backgroundImage = null;
	private boolean actionDone = false;
	private boolean cancelPending = false;
	private boolean animating2 = false;
	private Battle battle = null;
	private BattleUnit[] playerUnits = null; // 我方单位
	private BattleUnit[] enemyUnits = null; // 敌方单位
	private BattleUnit[] allUnits = new BattleUnit[100]; // 场上的技能特效与远征精灵
	private int allUnitCount = 0; // allUnits 中已使用的个数
	private Point cachedSpriteData = null; // 技能特效精灵数据
	private Point dialogSpriteData = null; // 远征精灵数据
	private Point commonKpSprite = null; // 编号 16 的远征精灵数据
	private int[] unitIds = null; // 我方各格对应的数据编号
	public boolean[] actedFlags = null; // true=该格我方单位可行动
	private boolean[] blockedFlags = null; // true=该格敌方单位可行动
	private int waitTicks;
	private int frameCounter2 = 0;
	private boolean blockedAction = false;
	private BattleUnit spawnedUnit = null; // 最近创建的单位

	private int findAllySkill(int i) {
		try {
			for (int i1 = 0; i1 < allUnitCount; i1++) {
				// Matches effects flagged enemy == true; findEnemySkill matches enemy == false.
				// Returns the first active match, or -1 when none matches or the scan throws.
				if (allUnits[i1].active && allUnits[i1].enemy
						&& allUnits[i1].kind == 4
						&& allUnits[i1].ownerIndex == i) {
					return i1;
				}
			}

			return -1;
		} catch (Exception e) {
			GameUtil.log("roleskilld" + e);
			return -1;
		}
	}

	private int findEnemyKp(int i) {
		try {
			for (int i1 = 0; i1 < allUnitCount; i1++) {
				if (allUnits[i1].active && !allUnits[i1].enemy
						&& allUnits[i1].kind == 6
						&& allUnits[i1].ownerIndex == i) {
					return i1;
				}
			}

			return -1;
		} catch (Exception e) {
			GameUtil.log("enemykp" + e);
			return -1;
		}
	}

	private int findEnemySkill(int i) {
		try {
			for (int i1 = 0; i1 < allUnitCount; i1++) {
				if (allUnits[i1].active && !allUnits[i1].enemy
						&& allUnits[i1].kind == 4
						&& allUnits[i1].ownerIndex == i) {
					return i1;
				}
			}

			return -1;
		} catch (Exception e) {
			GameUtil.log("enemykilld" + e);
			return -1;
		}
	}

	private int findAllyKp(int i) {
		try {
			for (int i1 = 0; i1 < allUnitCount; i1++) {
				// Same side as findAllySkill, but for kind 6.
				if (allUnits[i1].active && allUnits[i1].enemy
						&& allUnits[i1].kind == 6
						&& allUnits[i1].ownerIndex == i) {
					return i1;
				}
			}

			return -1;
		} catch (Exception e) {
			GameUtil.log("kpd" + e);
			return -1;
		}
	}

	private void applyTileEffect() {
		// 按当前格子的类型扣减对应数值
		int effectType = battle.cards[unitIds[cursor]][phase
				+ columnOffset].type;
		// Type 0 costs MP and type 1 costs SP; any other type changes nothing. The column is phase
		// + columnOffset.
		if (effectType == 0) {
			int trapDamage = battle.cards[unitIds[cursor]][phase
					+ columnOffset].value;
			battle.setMp(unitIds[cursor], battle.getMp(unitIds[cursor]) - trapDamage);
		} else if (effectType == 1) {
			int chestType = battle.cards[unitIds[cursor]][phase
					+ columnOffset].value;
			battle.setSp(unitIds[cursor], battle.getSp(unitIds[cursor]) - chestType);
		}
	}

	private void resetAttackCounters(int i) {
		playerUnits[i].effect9Turns = 0;
		playerUnits[i].effect4Value = 0;
		playerUnits[i].effect4Turns = 0;
		playerUnits[i].effect3Turns = 0;
	}

	private void clearUnitStatus(int i) {
		// Removes this slot's kind 6 effect flagged enemy == true before its timers are zeroed.
		if (findAllyKp(i) >= 0) {
			if (allUnits[findAllyKp(i)].kind == 6) {
				allUnits[findAllyKp(i)].active = false; // 移除远征精灵
			}
		}
		playerUnits[i].firstLockTurns = 0;
		playerUnits[i].secondLockTurns = 0;
		playerUnits[i].firstBlockTurns = 0;
		playerUnits[i].firstKpTurns = 0;
		playerUnits[i].secondKpTurns = 0;
		playerUnits[i].thirdKpTurns = 0;
		playerUnits[i].fourthKpTurns = 0;
		playerUnits[i].secondBlockTurns = 0;
		playerUnits[i].thirdBlockTurns = 0;
		playerUnits[i].thirdLockTurns = 0;
		playerUnits[i].fourthLockTurns = 0;
		playerUnits[i].fifthKpTurns = 0;
		playerUnits[i].actionLock = false;
		playerUnits[i].hidden = false;
		// pendingReset is static, so this clears it for every unit.
		BattleUnit.pendingReset = false;
	}

	/**
	 * Each call lowers every running timer of every enemy slot by one. The effects tied to enemy
	 * slots are the ones flagged enemy == false.
	 */
	private void tickStatusTimers2() {
		for (int i = 0; i < enemyCount; i++) {
			if (enemyUnits[i].effect6Turns > 0) {
				enemyUnits[i].effect6Turns--;
				if (enemyUnits[i].effect6Turns == 0) {
					enemyUnits[i].effect6Value = 0;
					// findEnemySkill returns only the first match, and that effect is removed only
					// if its subType equals the timer that expired.
					if (findEnemySkill(i) >= 0) {
						if (allUnits[findEnemySkill(i)].kind == 4) {
							if (!allUnits[findEnemySkill(i)].enemy) {
								if (allUnits[findEnemySkill(i)].subType == 6) {
									allUnits[findEnemySkill(i)].active = false;
								}
							}
						}
					}
				}
			}
			if (enemyUnits[i].effect9Turns > 0) {
				enemyUnits[i].effect9Turns--;
				if (enemyUnits[i].effect9Turns == 0) {
					if (findEnemySkill(i) >= 0) {
						if (allUnits[findEnemySkill(i)].kind == 4) {
							if (!allUnits[findEnemySkill(i)].enemy) {
								if (allUnits[findEnemySkill(i)].subType == 9) {
									allUnits[findEnemySkill(i)].active = false;
								}
							}
						}
					}
				}
			}
			if (enemyUnits[i].effect4Turns > 0) {
				enemyUnits[i].effect4Turns--;
				// 每回合衰减为原来的 2/3
				enemyUnits[i].effect4Value = (enemyUnits[i].effect4Value << 1) / 3;
				if (enemyUnits[i].effect4Turns == 0) {
					enemyUnits[i].effect4Value = 0;
					if (findEnemySkill(i) >= 0) {
						if (allUnits[findEnemySkill(i)].kind == 4) {
							if (!allUnits[findEnemySkill(i)].enemy) {
								if (allUnits[findEnemySkill(i)].subType == 4) {
									allUnits[findEnemySkill(i)].active = false;
								}
							}
						}
					}
				}
			}
			if (enemyUnits[i].effect3Turns > 0) {
				enemyUnits[i].effect3Turns--;
				if (enemyUnits[i].effect3Turns == 0) {
					if (findEnemySkill(i) >= 0) {
						if (allUnits[findEnemySkill(i)].kind == 4) {
							if (!allUnits[findEnemySkill(i)].enemy) {
								if (allUnits[findEnemySkill(i)].subType == 3) {
									allUnits[findEnemySkill(i)].active = false;
								}
							}
						}
					}
				}
			}
			if (enemyUnits[i].firstKpTurns > 0) {
				enemyUnits[i].firstKpTurns--;
				if (enemyUnits[i].firstKpTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (allUnits[findEnemyKp(i)].kind == 6) {
							allUnits[findEnemyKp(i)].active = false;
						}
					}
				}
			}
			if (enemyUnits[i].secondKpTurns > 0) {
				enemyUnits[i].secondKpTurns--;
				if (enemyUnits[i].secondKpTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (allUnits[findEnemyKp(i)].kind == 6) {
							allUnits[findEnemyKp(i)].active = false;
						}
					}
				}
			}
			if (enemyUnits[i].thirdKpTurns > 0) {
				enemyUnits[i].thirdKpTurns--;
				if (enemyUnits[i].thirdKpTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (allUnits[findEnemyKp(i)].kind == 6) {
							allUnits[findEnemyKp(i)].active = false;
						}
					}
				}
			}
			if (enemyUnits[i].fourthKpTurns > 0) {
				enemyUnits[i].fourthKpTurns--;
				if (enemyUnits[i].fourthKpTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (allUnits[findEnemyKp(i)].kind == 6) {
							allUnits[findEnemyKp(i)].active = false;
						}
					}
				}
			}
			if (enemyUnits[i].fifthKpTurns > 0) {
				enemyUnits[i].fifthKpTurns--;
				if (enemyUnits[i].fifthKpTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (allUnits[findEnemyKp(i)].kind == 6) {
							allUnits[findEnemyKp(i)].active = false;
						}
					}
				}
			}
			// Lock timers clear actionLock and blockedAction only when a kind 6 effect for this
			// slot is found. Otherwise both flags keep their values.
			if (enemyUnits[i].firstLockTurns > 0) {
				enemyUnits[i].firstLockTurns--;
				if (enemyUnits[i].firstLockTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (allUnits[findEnemyKp(i)].kind == 6) {
							allUnits[findEnemyKp(i)].active = false;
						}

						enemyUnits[i].actionLock = false;
						blockedAction = false;
					}
				}
			}
			if (enemyUnits[i].secondLockTurns > 0) {
				enemyUnits[i].secondLockTurns--;
				if (enemyUnits[i].secondLockTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (allUnits[findEnemyKp(i)].kind == 6) {
							allUnits[findEnemyKp(i)].active = false;
						}
						enemyUnits[i].actionLock = false;
						blockedAction = false;
					}
				}
			}
			// Block timers clear only blockedAction, under the same condition.
			if (enemyUnits[i].firstBlockTurns > 0) {
				enemyUnits[i].firstBlockTurns--;
				if (enemyUnits[i].firstBlockTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (allUnits[findEnemyKp(i)].kind == 6) {
							allUnits[findEnemyKp(i)].active = false;
						}
						blockedAction = false;
					}
				}
			}
			if (enemyUnits[i].secondBlockTurns > 0) {
				enemyUnits[i].secondBlockTurns--;
				if (enemyUnits[i].secondBlockTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (allUnits[findEnemyKp(i)].kind == 6) {
							allUnits[findEnemyKp(i)].active = false;
						}
						blockedAction = false;
					}
				}
			}
			if (enemyUnits[i].thirdBlockTurns > 0) {
				enemyUnits[i].thirdBlockTurns--;
				if (enemyUnits[i].thirdBlockTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (allUnits[findEnemyKp(i)].kind == 6) {
							allUnits[findEnemyKp(i)].active = false;
						}
						blockedAction = false;
					}
				}
			}
			if (enemyUnits[i].thirdLockTurns > 0) {
				enemyUnits[i].thirdLockTurns--;
				if (enemyUnits[i].thirdLockTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (allUnits[findEnemyKp(i)].kind == 6) {
							allUnits[findEnemyKp(i)].active = false;
						}
						enemyUnits[i].actionLock = false;
						blockedAction = false;
					}
				}
			}
			if (enemyUnits[i].fourthLockTurns > 0) {
				enemyUnits[i].fourthLockTurns--;
				if (enemyUnits[i].fourthLockTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (allUnits[findEnemyKp(i)].kind == 6) {
							allUnits[findEnemyKp(i)].active = false;
						}
						enemyUnits[i].actionLock = false;
						blockedAction = false;
					}
				}
			}
		}
	}

	private void resetEnemyStatus(int i) {
		enemyUnits[i].effect9Turns = 0;
		enemyUnits[i].effect4Value = 0;
		enemyUnits[i].effect4Turns = 0;
		enemyUnits[i].effect3Turns = 0;
		if (findEnemySkill(i) >= 0) {
			// Unlike the timers, this removes the slot's skill effect whatever its subType.
			allUnits[findEnemySkill(i)].active = false;
		}
	}

	private void clearEnemyEffects(int i) {
		if (findEnemyKp(i) >= 0) {
			if (allUnits[findEnemyKp(i)].kind == 6) {
				allUnits[findEnemyKp(i)].active = false;
			}
		}
		enemyUnits[i].firstLockTurns = 0;
		enemyUnits[i].secondLockTurns = 0;
		enemyUnits[i].firstBlockTurns = 0;
		enemyUnits[i].firstKpTurns = 0;
		enemyUnits[i].secondKpTurns = 0;
		enemyUnits[i].thirdKpTurns = 0;
		enemyUnits[i].fourthKpTurns = 0;
		enemyUnits[i].secondBlockTurns = 0;
		enemyUnits[i].thirdBlockTurns = 0;
		enemyUnits[i].thirdLockTurns = 0;
		enemyUnits[i].fourthLockTurns = 0;
		enemyUnits[i].fifthKpTurns = 0;
		enemyUnits[i].actionLock = false;
		enemyUnits[i].hidden = false;
		BattleUnit.pendingReset = false;
	}

	private void advanceUnit(int i) {
		int level = battle.getLevel(unitIds[i]);
		// 累计值达到所需值时升级、回满 HP/MP，并递归处理剩余部分
		if (battle.getExp(unitIds[i]) + playerUnits[i].carry >= battle.getExpToNext(unitIds[i])) {
			// This must run before setExp(0) below, because it reads the current exp to find how
			// much carry is consumed.
			playerUnits[i].carry -= battle.getExpToNext(unitIds[i]) - battle.getExp(unitIds[i]);
			battle.setLevel(unitIds[i], level + 1);
			battle.setHp(unitIds[i], battle.getMaxHp(unitIds[i]));
			battle.setMp(unitIds[i], battle.getMaxMp(unitIds[i]));
			battle.setExp(unitIds[i], 0);
			advanceUnit(i);
		} else {
			battle.setExp(unitIds[i], battle.getExp(unitIds[i]) + playerUnits[i].carry);
		}
	}

	private int findPrevEnabled(boolean[] flags, int start, int count) {
		int result = start;
		if (start < 0) {
			result = count - 1;
		}

		// At least one flag must be true. With all false, the recursion keeps wrapping until the
		// stack overflows. A start below zero wraps to count - 1.
		if (!flags[result]) {
			result--;
			if (result < 0) {
				result = count - 1;
			}

			result = findPrevEnabled(flags, result, count);
		}

		return result;
	}

	public final int findNextEnabled(boolean[] flags, int start, int count) {
		int result = start;
		if (start > count - 1) {
			result = 0;
		}

		// Same rule: one flag must be true. A start above count - 1 wraps to 0, but a negative
		// start is not wrapped.
		if (!flags[result]) {
			result++;
			if (result > count - 1) {
				result = 0;
			}

			result = findNextEnabled(flags, result, count);
		}

		return result;
	}

	private static int pickTriggeredSide(int playerValue, int enemyValue) {
		// The player roll comes first and the enemy is rolled only when it fails, so both never
		// trigger together. Returns 1 for the player, 2 for the enemy, 0 for neither.
		if (GameUtil.chance(playerValue, 100)) {
			return 1;
		} else {
			return GameUtil.chance(enemyValue, 100) ? 2 : 0;
		}
	}

	private static int subtractFloor(int value, int amount) {
		int result = 0;
		// Clamps at zero: 5 - 8 gives 0, and 8 - 5 gives 3.
		if (value - amount >= 0) {
			result = value - amount;
		}

		return result;
	}

	private static int addCapped(int value, int amount, int max) {
		int result;
		// Caps at max: 90 + 20 with max 100 gives 100.
		if (value + amount >= max) {
			result = max;
		} else {
			result = value + amount;
		}

		return result;
	}

	public final void refreshLaneReady() {
		for (int i = 0; i < actedFlags.length; i++) {
			// A slot can act only while its HP is above 0 and effect9Turns has run out. Enemy
			// slots check active instead of HP.
			if (battle.getHp(unitIds[i]) > 0 && playerUnits[i].effect9Turns <= 0) {
				actedFlags[i] = true; // 可行动
			} else {
				actedFlags[i] = false; // 不能行动
			}
		}
	}

	public final void refreshEnemyReady() {
		for (int i = 0; i < blockedFlags.length; i++) {
			if (enemyUnits[i].active && enemyUnits[i].effect9Turns <= 0) {
				blockedFlags[i] = true; // 可行动
			} else {
				blockedFlags[i] = false; // 不能行动
			}
		}
	}

	private void spawnUnit(int ownerIndex, int kind, int gid, int hpValue,
			int posX, int posY, boolean enemy) {
		boolean reuseCommon = false;
		// Kind 6 loads from /battle/kp/<gid>/ and other kinds from /battle/effect/<gid>. gid 16
		// uses the shared commonKpSprite.
		if (kind == 6) {
			if (gid == 16) {
				// Kind 6 with gid 16 reuses the first stored unit with gid 16, active or not. Its
				// fields are overwritten below and it is never appended a second time.
				for (int i = 0; i < allUnitCount; i++) {
					if (allUnits[i].gid == 16) {
						reuseCommon = true;
						spawnedUnit = allUnits[i];
						break;
					}
				}

				if (!reuseCommon) {
					spawnedUnit = null;
					spawnedUnit = new BattleUnit(commonKpSprite, ownerIndex, kind,
							posX, posY);
				}
			} else {
				spawnedUnit = null;
				dialogSpriteData = null;
				dialogSpriteData = new Point(
						new StringBuffer().append("/battle/kp/").append(gid)
								.append("/").append("kp.sprite").toString(),
						new StringBuffer().append("/battle/kp/").append(gid)
								.append("/").append("kp.png").toString());
				spawnedUnit = new BattleUnit(dialogSpriteData, ownerIndex, kind,
						posX, posY);
			}
		} else {
			spawnedUnit = null;
			cachedSpriteData = null;
			cachedSpriteData = new Point(
					new StringBuffer().append("/battle/effect/").append(gid)
							.append(".sprite").toString(),
					new StringBuffer().append("/battle/effect/").append(gid)
							.append(".png").toString());
			spawnedUnit = new BattleUnit(cachedSpriteData, ownerIndex, kind, posX,
					posY);
		}
		spawnedUnit.ownerIndex = ownerIndex;
		spawnedUnit.kind = kind;
		spawnedUnit.gid = gid;
		spawnedUnit.posX = posX;
		// posY is stored 4 below the value passed in.
		spawnedUnit.posY = posY + 4;
		spawnedUnit.enemy = enemy;
		spawnedUnit.setValue(hpValue);
		spawnedUnit.active = true;
		boolean spawned = false;
		for (int i = 0; i < allUnitCount; i++) {
			if (kind != 6) {
				if (!allUnits[i].active) { // 有失效单位的情况下替换
					allUnits[i] = spawnedUnit;
					spawned = true;
					break;
				}
			} else {
				// Kind 6 units only take over inactive slots of a matching subType: 1 when enemy
				// is true, 3 otherwise. Other kinds take any inactive slot. When the gid 16 unit
				// was reused, no slot is replaced.
				if (!reuseCommon) {
					if (enemy) {
						if (!allUnits[i].active && allUnits[i].subType == 1) {
							allUnits[i] = spawnedUnit;
							spawned = true;
							break;
						}
					} else if (!allUnits[i].active && allUnits[i].subType == 3) {
						allUnits[i] = spawnedUnit;
						spawned = true;
						break;
					}
				}
			}
		}

		if (!spawned && !reuseCommon) {
			// allUnits has room for 100 entries; appending when allUnitCount is already 100 throws
			// ArrayIndexOutOfBoundsException. Only the reuse of inactive slots above avoids
			// growing the count.
			allUnits[allUnitCount++] = spawnedUnit;
		}
	}
}
