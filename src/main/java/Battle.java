/**
 * The party: the members' stored state (HP, 霸气, 怒气, level, experience, title, skill levels and
 * equipment), the bag, the money and the battle roster. Maximum values and fighting stats are
 * computed on demand from the level, growthTable, the equipment and the title
 * (TitleData.statTable). Members are addressed by member id, 0 to 3.
 */
public final class Battle {
	/**
	 * Drop rows for BoxInfo, {kind, id}: kind 0 金钱, 1 Item, 2 WeaponInfo, 3 强化晶石, 4 Card. Rows 2-22
	 * are the medicines 0-20, 23-50 equipment and 51-57 cards.
	 */
	static final int dropTable[][] = {
		{ 0, 0 }, { 3, 0 },
		{ 1, 0 }, { 1, 1 }, { 1, 2 }, { 1, 3 }, { 1, 4 }, { 1, 5 }, { 1, 6 }, { 1, 7 }, { 1, 8 }, { 1, 9 }, { 1, 10 },
		{ 1, 11 }, { 1, 12 }, { 1, 13 }, { 1, 14 }, { 1, 15 }, { 1, 16 }, { 1, 17 }, { 1, 18 }, { 1, 19 }, { 1, 20 },
		{ 2, 0 }, { 2, 1 }, { 2, 2 }, { 2, 3 }, { 2, 7 }, { 2, 8 }, { 2, 9 }, { 2, 10 }, { 2, 14 }, { 2, 15 },
		{ 2, 16 }, { 2, 17 }, { 2, 21 }, { 2, 22 }, { 2, 23 }, { 2, 24 }, { 2, 28 }, { 2, 29 }, { 2, 30 }, { 2, 31 },
		{ 2, 35 }, { 2, 36 }, { 2, 37 }, { 2, 38 }, { 2, 42 }, { 2, 43 }, { 2, 44 }, { 2, 45 },
		{ 4, 0 }, { 4, 1 }, { 4, 2 }, { 4, 3 }, { 4, 4 }, { 4, 5 }, { 4, 6 }
	};

	static final String memberDescriptions[] = {
		"肖虎：虎威镖局少镖头，使一口厚背钢刀，刀法刚猛，力大招沉，为报父仇闯荡江湖。",
		"陆馨儿：药王谷传人，精通医术，剑法轻灵，擅长疗伤与护体，心地善良。",
		"西门柳：江南西门世家的公子，手持铁骨折扇，暗器与点穴功夫冠绝一时，出手又快又准。",
		"林雪：雪山派女弟子，性子冷傲，寒冰剑法凌厉，招招带着刺骨寒气。"
	};

	/**
	 * Skill ids by member and column; a column is learned at LEARN_LEVELS[m][column].
	 */
	static final int skillIds[][] = {
		{ 0, 1, 2, 3, 4 },
		{ 5, 6, 7, 8, 9 },
		{ 10, 11, 12, 13, 14 },
		{ 15, 16, 17, 18, 19 }
	};

	/**
	 * The skill level (重) of each member's columns, -1 while not learned: 1 when learned, one more
	 * every 10 member levels after that, at most 9.
	 */
	static int skillLevels[][] = new int[4][5];

	/**
	 * Per member: 0 base HP, 1 base 霸气, 2 base attack, 3 attack spread (max - min), 4 base
	 * defense, 5 暴击%, 6 躲避%, 7-9 resistances (per mille), 10 weapon type, 11-12 experience
	 * curve (level * [11] + level * level * [12]), and the gains per level: 13 attack, 14 defense,
	 * 15 HP, 16 霸气.
	 */
	static final int growthTable[][] = {
		{ 180, 60, 22, 8, 10, 8, 5, 50, 50, 50, 0, 40, 12, 5, 2, 28, 8 },
		{ 140, 90, 16, 6, 8, 5, 8, 60, 80, 60, 1, 40, 12, 3, 2, 22, 12 },
		{ 150, 70, 18, 10, 8, 12, 12, 50, 50, 80, 2, 40, 12, 4, 1, 24, 9 },
		{ 150, 80, 20, 7, 9, 10, 10, 100, 50, 50, 1, 40, 12, 4, 2, 24, 10 }
	};

	private static final int LEARN_LEVELS[][] = {
		{ 1, 5, 10, 16, 25 },
		{ 1, 4, 9, 15, 24 },
		{ 1, 6, 11, 17, 26 },
		{ 1, 5, 12, 18, 25 }
	};

	private static final int LIFE = 0;
	private static final int MP = 1;
	private static final int ATTACK_MIN = 2;
	private static final int ATTACK_MAX = 3;
	private static final int DEFENSE = 4;
	private static final int CRITICAL = 5;
	private static final int DODGE = 6;
	private static final int RESIST = 7;

	String names[] = { "肖虎", "陆馨儿", "西门柳", "林雪" };
	int members[] = { 0, 1, 2, 3 };
	/**
	 * Member ids in battle, -1 for a free place; place 0 is the protagonist's.
	 */
	int battleSlots[] = { 0, 1, 2 };
	int gold = 500;
	int points = 30;		// 声望
	int stoneCount = 0;	// 强化石
	int titleIds[] = new int[4];	// 称号
	SkillInfo skills[][] = new SkillInfo[4][];
	Bag bag = new Bag();
	/**
	 * [equipmentIndex(m)][slot]: 0 weapon, 1 衣, 2 靴, 3 饰品; an empty slot holds id -1.
	 */
	WeaponInfo equipment[][] = new WeaponInfo[4][4];
	int candidates[][] = null;	// {id, enchant}, null when none
	WeaponInfo candidateItems[] = null;
	private int hp[] = new int[4];
	private int mp[] = new int[4];
	private int rage[] = new int[4];
	private int level[] = new int[4];
	private int exp[] = new int[4];
	private int newSkill[] = new int[4];

	Battle() {
		int weapons[] = { 21, 28, 35, 28 };
		for (int m = 0; m < 4; m++) {
			level[m] = 1;
			newSkill[m] = -1;
			for (int c = 0; c < skillLevels[m].length; c++) {
				skillLevels[m][c] = -1;
			}
			for (int s = 0; s < 4; s++) {
				equipment[m][s] = new WeaponInfo(-1, 0, 0);
			}
			equipment[m][0] = new WeaponInfo(weapons[m], 0, 1);
			equipment[m][1] = new WeaponInfo(0, 0, 1);
			updateSkills(m);
			newSkill[m] = -1;
			hp[m] = getMaxHp(m);
			mp[m] = getMaxMp(m);
		}
		bag.add(0, 5);
		bag.add(3, 3);
		bag.add(8, 1);
		bag.add(Bag.EQUIPMENT_BASE + 7, 2);
		bag.add(Bag.EQUIPMENT_BASE + 14, 1);
		bag.add(Bag.EQUIPMENT_BASE + 22, 1);
		for (int c = 0; c < 16; c++) {
			bag.add(Bag.CARD_BASE + c, 1);
		}
	}

	int getHp(int m) {
		return hp[m];
	}

	void setHp(int m, int v) {
		hp[m] = Math.max(0, Math.min(v, getMaxHp(m)));
	}

	int getMaxHp(int m) {
		return Math.max(1, stat(m, LIFE, -1, null));
	}

	int getMp(int m) {
		return mp[m];
	}

	void setMp(int m, int v) {
		mp[m] = Math.max(0, Math.min(v, getMaxMp(m)));
	}

	int getMaxMp(int m) {
		return Math.max(1, stat(m, MP, -1, null));
	}

	int getRage(int m) {
		return rage[m];
	}

	void setRage(int m, int v) {
		rage[m] = Math.max(0, Math.min(v, 100));
	}

	int getLevel(int m) {
		return level[m];
	}

	/**
	 * Learns the skills up to the new level and raises the learned ones; HP and 霸气 stay as they
	 * are.
	 */
	void setLevel(int m, int v) {
		level[m] = v;
		updateSkills(m);
	}

	int getExp(int m) {
		return exp[m];
	}

	void setExp(int m, int v) {
		exp[m] = v;
	}

	int getExpToNext(int m) {
		return Math.max(1, level[m] * growthTable[m][11] + level[m] * level[m] * growthTable[m][12]);
	}

	int getMinAttack(int m) {
		return stat(m, ATTACK_MIN, -1, null);
	}

	int getMaxAttack(int m) {
		return stat(m, ATTACK_MAX, -1, null);
	}

	int getDefense(int m) {
		return stat(m, DEFENSE, -1, null);
	}

	/**
	 * 暴击 in percent.
	 */
	int getCritRate(int m) {
		return stat(m, CRITICAL, -1, null);
	}

	/**
	 * 躲避 in percent.
	 */
	int getEvasion(int m) {
		return stat(m, DODGE, -1, null);
	}

	/**
	 * Resistance k per mille, from WeaponInfo.resistances[k] (0 冰抗, 1 毒抗, 2 混乱抗).
	 */
	int getResistance(int m, int k) {
		return stat(m, RESIST + k, -1, null);
	}

	/**
	 * {0 when a skill was learned since the last call, else 1; its column in skillIds}.
	 */
	int[] pollNewSkill(int m) {
		int result[] = new int[2];
		if (newSkill[m] >= 0) {
			result[0] = 0;
			result[1] = newSkill[m];
		} else {
			result[0] = 1;
			result[1] = 0;
		}
		newSkill[m] = -1;
		return result;
	}

	/**
	 * The title hooks, called right after a title change: capHp caps HP at hpCap, the new max HP,
	 * and capMp caps 霸气 at mpCap.
	 */
	int hpCap(int m) {
		return getMaxHp(m);
	}

	void capHp(int m, int v) {
		if (hp[m] > v) {
			hp[m] = v;
		}
	}

	int mpCap(int m) {
		return getMaxMp(m);
	}

	void capMp(int m, int v) {
		if (mp[m] > v) {
			mp[m] = v;
		}
	}

	/**
	 * The index in battleSlots of member m, or -1.
	 */
	int battleSlot(int m) {
		for (int i = 0; i < battleSlots.length; i++) {
			if (battleSlots[i] == m) {
				return i;
			}
		}
		return -1;
	}

	int equipmentIndex(int m) {
		return m;
	}

	/**
	 * The weapon type member m can wield: a weapon fits when its hitRate equals this.
	 */
	int weaponType(int m) {
		return growthTable[m][10];
	}

	/**
	 * Fills candidates and candidateItems with the bag's pieces that member m can put into slot:
	 * the piece's equipSlot is the slot, its rank is at most the member's level, and a weapon's
	 * hitRate is the member's weapon type. Both stay null when nothing fits.
	 */
	void buildCandidates(int slot, int m) {
		int n = 0;
		candidates = null;
		candidateItems = null;
		for (int i = 0; i < bag.equipment.length; i++) {
			if (fits(bag.equipment[i], slot, m)) {
				n++;
			}
		}
		if (n == 0) {
			return;
		}
		candidates = new int[n][2];
		candidateItems = new WeaponInfo[n];
		n = 0;
		for (int i = 0; i < bag.equipment.length; i++) {
			if (fits(bag.equipment[i], slot, m)) {
				candidates[n][0] = bag.equipment[i].id;
				candidates[n][1] = bag.equipment[i].enchant;
				candidateItems[n] = bag.equipment[i];
				n++;
			}
		}
	}

	private boolean fits(WeaponInfo w, int slot, int m) {
		if (w.equipSlot != slot || w.rank > level[m]) {
			return false;
		}
		return slot != 0 || w.hitRate == weaponType(m);
	}

	/**
	 * Puts piece id at this enchant from the bag into member m's slot and gives the piece it
	 * replaces back to the bag; id -1 only takes the slot's piece off.
	 */
	void equip(int m, int slot, int id, int enchant) {
		WeaponInfo old = equipment[equipmentIndex(m)][slot];
		if (id >= 0) {
			bag.removeEquipment(id, enchant, 1);
			equipment[equipmentIndex(m)][slot] = new WeaponInfo(id, enchant, 1);
		} else {
			equipment[equipmentIndex(m)][slot] = new WeaponInfo(-1, 0, 0);
		}
		if (old.id >= 0) {
			bag.addEquipment(old.id, old.enchant, 1);
		}
		setHp(m, hp[m]);
		setMp(m, mp[m]);
	}

	int previewAttackMin(int m, int slot, int id, int enchant) {
		return stat(m, ATTACK_MIN, slot, piece(id, enchant));
	}

	int previewAttackMax(int m, int slot, int id, int enchant) {
		return stat(m, ATTACK_MAX, slot, piece(id, enchant));
	}

	int previewMaxLife(int m, int slot, int id, int enchant) {
		return Math.max(1, stat(m, LIFE, slot, piece(id, enchant)));
	}

	int previewMaxMp(int m, int slot, int id, int enchant) {
		return Math.max(1, stat(m, MP, slot, piece(id, enchant)));
	}

	int previewDefense(int m, int slot, int id, int enchant) {
		return stat(m, DEFENSE, slot, piece(id, enchant));
	}

	int previewCritical(int m, int slot, int id, int enchant) {
		return stat(m, CRITICAL, slot, piece(id, enchant));
	}

	int previewDodge(int m, int slot, int id, int enchant) {
		return stat(m, DODGE, slot, piece(id, enchant));
	}

	/**
	 * Gives the party n of dropTable row: money, a medicine, equipment, 强化晶石 or a card.
	 */
	void addDrop(int row, int n) {
		int id = dropTable[row][1];
		switch (dropTable[row][0]) {
			case 0:
				gold += n;
				break;
			case 1:
				bag.add(id, n);
				break;
			case 2:
				bag.add(Bag.EQUIPMENT_BASE + id, n);
				break;
			case 3:
				stoneCount += n;
				break;
			case 4:
				bag.add(Bag.CARD_BASE + id, n);
				break;
		}
	}

	/**
	 * Applies bag medicine cards[row + pageOffset] to members[memberIndex], as in battle: type 0
	 * restores HP and 霸气 (both values above 0 also revive, 100 and 100 is a full restore with
	 * 怒气 100), type 1 adds 怒气. Types 2 and 3 do nothing here. The caller removes the item.
	 */
	void useItem(int memberIndex, int row, int pageOffset) {
		Item item = bag.medicines[row + pageOffset];
		int m = members[memberIndex];
		if (item.type == 0) {
			if (item.revive > 0 && item.restoreAmount > 0) {
				if (item.revive == 100 && item.restoreAmount == 100) {
					setHp(m, getMaxHp(m));
					setMp(m, getMaxMp(m));
					setRage(m, 100);
				} else {
					setHp(m, hp[m] + getMaxHp(m) * item.revive / 100 + item.primaryBonus);
					setMp(m, mp[m] + getMaxMp(m) * item.restoreAmount / 100 + item.secondaryBonus);
				}
			} else if (hp[m] > 0) {
				if (item.revive > 0) {
					setHp(m, hp[m] + getMaxHp(m) * item.revive / 100 + item.primaryBonus);
				} else if (item.restoreAmount > 0) {
					setMp(m, mp[m] + getMaxMp(m) * item.restoreAmount / 100 + item.secondaryBonus);
				}
			}
		} else if (item.type == 1 && hp[m] > 0) {
			setRage(m, rage[m] + item.revive);
		}
	}

	/**
	 * Learns every column whose level has come and sets the skill levels, then rebuilds skills[m]
	 * in column order. The last column learned here is reported by pollNewSkill.
	 */
	private void updateSkills(int m) {
		int n = 0;
		for (int c = 0; c < skillIds[m].length; c++) {
			if (level[m] >= LEARN_LEVELS[m][c]) {
				if (skillLevels[m][c] < 0) {
					newSkill[m] = c;
				}
				skillLevels[m][c] = Math.min(9, 1 + (level[m] - LEARN_LEVELS[m][c]) / 10);
				n++;
			}
		}
		skills[m] = new SkillInfo[n];
		n = 0;
		for (int c = 0; c < skillIds[m].length; c++) {
			if (skillLevels[m][c] >= 0) {
				skills[m][n++] = new SkillInfo(skillIds[m][c], skillLevels[m][c]);
			}
		}
	}

	/**
	 * The piece a preview puts in: the candidate with this id and enchant, loaded afresh only
	 * when it is not one; null for id -1.
	 */
	private WeaponInfo piece(int id, int enchant) {
		if (id < 0) {
			return null;
		}
		if (candidateItems != null) {
			for (int i = 0; i < candidateItems.length; i++) {
				if (candidateItems[i].id == id && candidateItems[i].enchant == enchant) {
					return candidateItems[i];
				}
			}
		}
		return new WeaponInfo(id, enchant, 1);
	}

	/**
	 * Stat which of member m: its base and level gains, the title's bonus and the equipment, with
	 * piece in place of whatever is in slot (slot -1: the equipment as it is).
	 */
	private int stat(int m, int which, int slot, WeaponInfo piece) {
		int g[] = growthTable[m];
		int t[] = TitleData.statTable[titleIds[m]];
		int gained = level[m] - 1;
		int result = 0;
		switch (which) {
			case LIFE:
				result = g[0] + gained * g[15] + t[0];
				break;
			case MP:
				result = g[1] + gained * g[16] + t[1];
				break;
			case ATTACK_MIN:
				result = g[2] + gained * g[13] + t[2];
				break;
			case ATTACK_MAX:
				result = g[2] + g[3] + gained * g[13] + t[2];
				break;
			case DEFENSE:
				result = g[4] + gained * g[14] + t[4];
				break;
			case CRITICAL:
				result = g[5] + t[3];
				break;
			case DODGE:
				result = g[6] + t[5];
				break;
			default:
				result = g[7 + which - RESIST];
				break;
		}
		WeaponInfo row[] = equipment[equipmentIndex(m)];
		for (int s = 0; s < row.length; s++) {
			WeaponInfo w = s == slot ? piece : row[s];
			if (w != null && w.id >= 0) {
				result += value(w, which);
			}
		}
		return result;
	}

	private static int value(WeaponInfo w, int which) {
		switch (which) {
			case LIFE:
				return w.lifeValue();
			case MP:
				return w.rageValue();
			case ATTACK_MIN:
				return w.attackValue();
			case ATTACK_MAX:
				return w.maxAttackValue();
			case DEFENSE:
				return w.defenseValue();
			case CRITICAL:
				return w.critRate + w.critBonus * w.enchant;
			case DODGE:
				return w.dodgeRate + w.dodgeBonus * w.enchant;
			default:
				return w.resistances[which - RESIST] + w.resistBonus[which - RESIST] * w.enchant;
		}
	}

}
