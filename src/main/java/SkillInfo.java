/*
 * Loads one skill: its name via GameUtil.readText and a record of 15 two-byte values from
 * /skill_data. It then unpacks those values into fields and derives level-scaled bonuses, a cost
 * with its text, and a Chinese description. The constructor sets level before both steps, because
 * refreshDescription scales by level and chooses the numeral prefix from it.
 */
import java.io.DataInputStream;

public final class SkillInfo {
	/**
	 * Digits zero to nine, then ten at index 10 and hundred at index 11, used to spell the level.
	 */
	private static final String NUMERALS[] = {
		"零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "百"
	};
	private String skillName = null;	
	private int values[] = null;
	private int level = 0;
	int category = 0;	// 类别(0攻击，1治疗，2攻击增益，3防御增益，4复活)
	int mode = 0;		// 模式(0普通，1绝技)
	int element = 0;	// 元素
	int bodyStyle = 0;	// 体式
	private int attackBase = 0;
	private int defenseBase = 0;
	private int damageBase = 0;
	private int attackGrowth = 0;
	private int defenseGrowth = 0;
	private int damageGrowth = 0;
	int costBase = 0;
	int costGrowth = 0;
	int effectType = 0;	// 特效 (/battle/effect/<effectType>)
	int attackBonus = 0;
	int defenseBonus = 0;
	int cost = 0;
	int effectAnim = 0;	// 特效动画
	int duration = 0;
	String description = null;
	String nameText = null;
	String costText = null;
	
	SkillInfo(int id, int skillLevel) {
		values = new int[15];
		skillName = null;
		level = 0;
		category = 0;
		mode = 0;
		element = 0;
		bodyStyle = 0;
		attackBase = 0;
		defenseBase = 0;
		damageBase = 0;
		attackGrowth = 0;
		defenseGrowth = 0;
		damageGrowth = 0;
		costBase = 0;
		costGrowth = 0;
		effectType = 0;
		attackBonus = 0;
		defenseBonus = 0;
		cost = 0;
		duration = 0;
		effectAnim = 0;
		description = null;
		nameText = null;
		costText = null;
		level = skillLevel;
		// A negative id skips loading, leaving all 15 values at 0.
		if (id >= 0) {
			loadSkill("/skill_data", id);
		}
		refreshDescription();
	}

	/**
	 * The values layout is index 0 category, 1 mode, 2 element, 3 body style, 4-9 base and growth
	 * pairs, 10-11 cost, 12 effect, 13 effect animation, 14 duration. This can run only once,
	 * since it nulls values.
	 */
	private void refreshDescription() {
		nameText = skillName;
		category = values[0];
		mode = values[1];
		element = values[2];
		bodyStyle = values[3];
		// Applies only above level 0, so the 双体 text below is reachable only at level 0.
		if (level > 0) {
			// 升级后双体变为三体
			if (bodyStyle == 2) {
				bodyStyle = 3;
			}
		}
		attackBase = values[4];
		defenseBase = values[5];
		damageBase = values[6];
		attackGrowth = values[7];
		defenseGrowth = values[8];
		damageGrowth = values[9];
		costBase = values[10];
		costGrowth = values[11];
		effectType = values[12];
		effectAnim = values[13];
		duration = values[14];
		values = null;
		// Linear in level: base 100, growth 5 and level 3 give 115. For categories 2 and 3,
		// defenseBonus is printed as the turn count.
		attackBonus = attackBase + level * attackGrowth;
		defenseBonus = defenseBase + level * defenseGrowth;
		if (mode == 0) {
			// Adds the same term level+1 times: damageBase 10 and damageGrowth 20 give 12 per
			// pass, so level 2 costs 36.
			for (int i = 0; i < level + 1; i++) {
				cost += damageBase * (100 + damageGrowth) / 100;
			}
		} else if (mode == 1) {
			cost += damageBase;
		}
		costText = "";
		if (mode == 0) {
			costText = costText + "消耗" + cost + "技能";
		} else if (mode == 1) {
			costText = costText + "消耗" + cost + "怒气";
		}
		description = "";
		if (category == 0 || category == 1 || category == 4) {
			// Levels 0 to 9 give one numeral; 10 to 99 give tens, 十, units, so 23 reads 二十三; 100
			// to 999 add 百, so 123 reads 一百二十三. Other levels get no prefix.
			if (level < 10 && level >= 0) {
				description = description
					+ NUMERALS[level]
					+ "重";
			} else if (level >= 10 && level < 100) {
				description = description
					+ NUMERALS[level / 10]
					+ NUMERALS[10] 
					+ NUMERALS[level % 10]
					+ "重";
			}
			else if(level/10 >= 10 && level/10 < 100)
			{
				description = description
								+ NUMERALS[level / 100]
								+ NUMERALS[11] 
								+ NUMERALS[level / 10 % 10]
								+ NUMERALS[10]
								+ NUMERALS[level % 10]
								+ "重";
			}
			if (mode == 1) {
				description = description + "绝技";
			}
			if (bodyStyle <= 1) {
				description = description + "单体";		
			} else if (bodyStyle == 2) {
				description = description + "双体";			
			} else if (bodyStyle == 3) {
				description = description + "三体";			
			} else {
				description = description + "全体";
			}
			if (category == 0) {
				description = description + attackBonus + "%伤害";
			} else if (category == 1) {
				description = description + "恢复" + attackBonus + "%生命";
			} else if (category == 4) {
				description = description + "复活恢复" + attackBonus + "%生命";
			}
			// Element 4 uses defenseBonus as the ignored-defense percent; elements 1 to 3 add a
			// status word instead.
			if (element == 4) {
				description = description + "忽防" + defenseBonus + "%";
			}
			if (element == 1) {
				description = description + "定身";
			} else if (element == 2) {
				description = description + "灼烧";
			} else if (element == 3) {
				description = description + "混乱";
			}
		} else if (category == 2 || category == 3) {
			if (level < 10 && level >= 0) {
				description = description
					+ NUMERALS[level]
					+ "重";
			} else if (level >= 10 && level < 100) {
				description = description
					+ NUMERALS[level / 10]
					+ NUMERALS[10] 
					+ NUMERALS[level % 10]
					+ "重";
			} else if (level / 10 >= 10 && level / 10 < 100) {
				description = description
					+ NUMERALS[level / 100]
					+ NUMERALS[11] 
					+ NUMERALS[level / 10 % 10]
					+ NUMERALS[10]
					+ NUMERALS[level % 10]
					+ "重";
			}
			if (mode == 1) {
				description = description + "绝技";
			}
			if (category == 2) {
				description = description + "攻击增加"
					+ attackBonus
					+ "%"
					+ defenseBonus
					+ "回合";
			} 
			if (category == 3) {
				description = description + "防御增加"
					+ attackBonus + "%"
					+ defenseBonus
					+ "回合";
			}
		} 
	}

	private void loadSkill(String filePath, int seq) {
		DataInputStream is = new DataInputStream(getClass().getResourceAsStream(filePath));
		try {
			byte infoBytes[] = new byte[2];
			int idx = 0;
			// The name is read before the stream, so it is already set if the data read fails.
			skillName = GameUtil.readText("skill_name", seq);
			is.readFully(infoBytes);
			// Header byte 0 is the record count and byte 1 the values per record; each value takes
			// two bytes, hence the doubled length.
			byte dataBytes[][] = new byte[infoBytes[0]][infoBytes[1] << 1];
			int skillData[];
			for (int i = 0; i < dataBytes.length; i++) {
				is.readFully(dataBytes[i]);
			}
			skillData = new int[dataBytes[seq].length];
			for (int i = 0; i < skillData.length; i++) {
				skillData[i] = dataBytes[seq][i];
			}
			for (int i = 0; i < skillData.length; i++) {
				// Each pair becomes high << 7 plus low: bytes 1 and 44 give 172. Bytes are signed,
				// and a record with more than 15 values throws, keeping those already written.
				if (i % 2 == 0) {
					values[idx] = skillData[i] << 7;
				}
				if (i % 2 == 1) {
					values[idx] = values[idx] + skillData[i];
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
