/*
 * Builds one piece of equipment: loads its name via GameUtil.readText and 27 two-byte values from
 * /zb_data, unpacks them into stat fields, then writes a Chinese summary. Attack, defense, life
 * and rage scale with enchant through the recursive scaledValue. Crit, dodge, hit and resistances
 * grow linearly by their bonus times enchant. reset must run before loading, because loading
 * writes into the fresh rawStats array that buildDescription later nulls.
 */
import java.io.DataInputStream;

public final class WeaponInfo {
	private String name = "";
	private int[] rawStats = null;

	String title = null;
	String description = "";
	int equipSlot = 0;
	int price = 0;
	int rank = 0;
	private int attackBase = 0;
	private int maxAttackBase = 0;
	private int defenseBase = 0;
	private int lifeBonusBase = 0;
	private int rageBonusBase = 0;
	int critRate = 0;
	int dodgeRate = 0;
	int hitRate = 0;
	/**
	 * Printed in the order ice, poison, confusion, then a fourth labelled only 抗.
	 */
	int resistances[] = { 0, 0, 0, 0 };
	int critBonus = 0;
	int dodgeBonus = 0;
	private int hitBonus = 0;
	int resistBonus[] = { 0, 0, 0, 0 };
	int id = 0;
	int enchant = 0;
	int count = 0;
	int artifactFlag = 0;

	WeaponInfo(int wid, int enchantLevel, int amount) {
		reset();
		id = wid;
		enchant = enchantLevel;
		count = amount;
		// A negative id skips loading, so every stat is 0 and the title stays empty.
		if (id >= 0) {
			loadData("/zb_data", id);
		}
		buildDescription();
	}

	private void reset() {
		rawStats = new int[27];
		title = null;
		equipSlot = 0;
		description = "";
		price = 0;
		rank = 0;
		attackBase = 0;
		maxAttackBase = 0;
		defenseBase = 0;
		lifeBonusBase = 0;
		rageBonusBase = 0;
		critRate = 0;
		dodgeRate = 0;
		hitRate = 0;
		for (int i = 0; i < resistances.length; i++) {
			resistances[i] = 0;
		}
		critBonus = 0;
		dodgeBonus = 0;
		hitBonus = 0;
		for (int i = 0; i < resistBonus.length; i++) {
			resistBonus[i] = 0;
		}
		artifactFlag = 0;
	}

	private void buildDescription() {
		int idx = 0;
		title = name;
		// Layout: 0 slot, 1 price, 2 rank, 3 and 4 attack min and max, 5 defense, 6 life, 7 rage,
		// 8 to 10 crit, dodge and hit, 11 to 14 resistances, 15 to 18 skipped, 19 to 21 their
		// bonuses, 22 to 25 resist bonuses, 26 artifact flag.
		equipSlot = rawStats[idx++];
		price = rawStats[idx++];
		rank = rawStats[idx++];
		attackBase = rawStats[idx++];
		maxAttackBase = rawStats[idx++];
		defenseBase = rawStats[idx++];
		lifeBonusBase = rawStats[idx++];
		rageBonusBase = rawStats[idx++];
		critRate = rawStats[idx++];
		dodgeRate = rawStats[idx++];
		hitRate = rawStats[idx++];
		for (int i = 0; i < resistances.length; i++) {
			resistances[i] = rawStats[idx++];
		}
		idx++;
		idx++;
		idx++;
		idx++;
		critBonus = rawStats[idx++];
		dodgeBonus = rawStats[idx++];
		hitBonus = rawStats[idx++];
		for (int i = 0; i < resistBonus.length; i++) {
			resistBonus[i] = rawStats[idx++];
		}
		artifactFlag = rawStats[idx];
		rawStats = null;
		description = "";
		if (artifactFlag == 1) {
			description = description + "神器";
		}
		description = description + "等级" + rank;
		description = description + title;
		description = description + "(" + enchant + ")";
		// The attack range shows whenever the maximum is positive, even if the minimum base is 0.
		if (maxAttackBase > 0) {
			description = description + "," + "攻击" + attackValue() + "-" + maxAttackValue();
		}
		if (defenseBase > 0) {
			description = description + "," + "防御" + defenseValue();
		}
		if (lifeBonusBase > 0) {
			description = description + "," + "生命+" + lifeValue();
		}
		if (rageBonusBase > 0) {
			description = description + "," + "霸气+" + rageValue();
		}
		if (critRate > 0) {
			description = description + "," + "暴击+" + (critRate + critBonus * enchant);
		}
		if (dodgeRate > 0) {
			description = description + "," + "闪避+" + (dodgeRate + dodgeBonus * enchant);
		}
		if (hitRate > 0) {
			description = description + "," + "命中+" + (hitRate + hitBonus * enchant);
		}
		for (int i = 0; i < resistances.length; i++) {
			if (i == 0 && resistances[0] > 0) {
				description = description + "," + "冰抗" + (resistances[0] + resistBonus[0] * enchant);
			}
			if (i == 1 && resistances[1] > 0) {
				description = description + "," + "毒抗" + (resistances[1] + resistBonus[1] * enchant);
			}
			if (i == 2 && resistances[2] > 0) {
				description = description + "," + "混乱抗" + (resistances[2] + resistBonus[2] * enchant);
			}
			if (i == 3 && resistances[3] > 0) {
				description = description + "," + "抗" + (resistances[3] + resistBonus[3] * enchant);
			}
		}
	}

	/**
	 * Adds base × n × rate / 100 for each n from enchant down to 1, plus the base. At rank 50 or
	 * below the rate is 12%: base 100 with enchant 2 gives 24 + 12 + 100 = 136. Above rank 50,
	 * steps 1 to 3 use 2%, 4 and 5 use 3%, and 6 and up use 5%: base 100 with enchant 4 gives 12 +
	 * 6 + 4 + 2 + 100 = 124. A negative enchant returns 0.
	 */
	private int scaledValue(int baseValue, int enchantLevel) {
		int result = 0;
		if (rank <= 50) {
			if (enchantLevel > 0) {
				// Decremented first, so enchantLevel + 1 below is this step's level and the
				// recursion handles the rest.
				enchantLevel--;
				result = result + (baseValue * (enchantLevel + 1) * 12 / 100 + scaledValue(baseValue, enchantLevel));
			} else if (enchantLevel == 0) {
				result = result + baseValue;
			}
		} else {
			if (enchantLevel > 0) {
				if (enchantLevel <= 3) {
					enchantLevel--;
					result = result + (baseValue * (enchantLevel + 1) * 2 / 100 + scaledValue(baseValue, enchantLevel));
				} else if (enchantLevel == 4 || enchantLevel == 5) {
					enchantLevel--;
					result = result + (baseValue * (enchantLevel + 1) * 3 / 100 + scaledValue(baseValue, enchantLevel));
				} else if (enchantLevel >= 6) {
					enchantLevel--;
					result = result + (baseValue * (enchantLevel + 1) * 5 / 100 + scaledValue(baseValue, enchantLevel));
				}
			} else if (enchantLevel == 0) {
				result = result + baseValue;
			}
		}
		return result;
	}

	public final int lifeValue() {
		return scaledValue(lifeBonusBase, enchant);
	}

	public final int rageValue() {
		return scaledValue(rageBonusBase, enchant);
	}

	public final int attackValue() {
		return scaledValue(attackBase, enchant);
	}

	public final int maxAttackValue() {
		return scaledValue(maxAttackBase, enchant);
	}

	public final int defenseValue() {
		return scaledValue(defenseBase, enchant);
	}

	private void loadData(String path, int id) {
		DataInputStream is = new DataInputStream(getClass().getResourceAsStream(path));
		try {
			byte header[] = new byte[2];
			int idx = 0;
			name = GameUtil.readText("zb_name", id);
			is.readFully(header);
			// Header byte 0 counts records and byte 1 gives the values per record, each stored as
			// two bytes.
			byte dataBlock[][] = new byte[header[0]][header[1] << 1];
			int statValues[];
			for (int i = 0; i < dataBlock.length; i++) {
				is.readFully(dataBlock[i]);
			}
			statValues = new int[dataBlock[id].length];
			for (int i = 0; i < statValues.length; i++) {
				statValues[i] = dataBlock[id][i];
			}
			for (int i = 0; i < statValues.length; i++) {
				if (i % 2 == 0) {
					// Value is high << 7 plus low, from signed bytes: bytes 2 and 10 give 266.
					// More than 27 values throws, keeping those already written.
					rawStats[idx] = statValues[i] << 7;
				}
				if (i % 2 == 1) {
					rawStats[idx] = rawStats[idx] + statValues[i];
					idx++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

}
