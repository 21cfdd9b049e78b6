import java.io.DataInputStream;

/**
 * 敌人：按类型从 /monster_data 读取基础值和成长值，再按等级算出本场战斗的属性。
 * <p>
 * An enemy of one battle. /monster_data has card_data's layout (byte 0 the record count, byte 1
 * the values per record, then two bytes per value, high 7 bits first); one record per type:
 * <pre>
 *  0- 1 HP base, per level        2- 3 attack base, per level    4- 5 defence base, per level
 *  6    dodge %                   7    critical %                8- 9 exp base, per level
 * 10-11 gold base, per level     12-14 resistance to 定身, 灼烧, 混乱 (per mille)
 * 15-16 skill ids + 1 (0 none)   17-19 card ids + 1 (0 none)     20 state
 * </pre>
 * A stat is base + per level * level. Names come from the text table monster_name.
 */
public final class Monster {
    String name = "";
    int level = 0;
    int hp = 0;
    int maxHp = 0;
    int attack = 0;
    int defense = 0;
    /**
     * Chance in percent to dodge a normal attack.
     */
    int evasion = 0;
    /**
     * Chance in percent of a critical hit.
     */
    int critRate = 0;
    int exp = 0;
    int gold = 0;
    /**
     * Chances in per mille to resist 定身, 灼烧 and 混乱.
     */
    int[] resistances = new int[3];
    /**
     * Skill ids for skill attacks, -1 when empty; a second skill needs a first.
     */
    int[] skillIds = new int[2];
    /**
     * Card ids the enemy may play, -1 when empty; used slots come first.
     */
    int[] cardSlots = new int[3];
    /**
     * 0 to 2: the enemy plays its advance and attack poses and always tries a skill or card;
     * any other value attacks without those poses.
     */
    int state = 0;

    /**
     * A negative type skips loading, which leaves every stat zero and both lists empty.
     */
    Monster(int type, int level) {
        int[] values = new int[21];
        this.level = level;
        if (type >= 0) {
            loadMonster("/monster_data", type, values);
        }
        maxHp = values[0] + values[1] * level;
        hp = maxHp;
        attack = values[2] + values[3] * level;
        defense = values[4] + values[5] * level;
        evasion = values[6];
        critRate = values[7];
        exp = values[8] + values[9] * level;
        gold = values[10] + values[11] * level;
        for (int i = 0; i < resistances.length; i++) {
            resistances[i] = values[12 + i];
        }
        for (int i = 0; i < skillIds.length; i++) {
            skillIds[i] = values[15 + i] - 1;
        }
        for (int i = 0; i < cardSlots.length; i++) {
            cardSlots[i] = values[17 + i] - 1;
        }
        state = values[20];
    }

    private void loadMonster(String resourcePath, int type, int[] values) {
        DataInputStream resourceStream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
        try {
            byte[] header = new byte[2];
            int valueIndex = 0;
            name = GameUtil.readText("monster_name", type);
            resourceStream.readFully(header);
            // header[0] is the number of types and header[1] the values per type; type must be
            // below header[0].
            byte[][] records = new byte[header[0]][header[1] << 1];
            for (int index = 0; index < records.length; index++) {
                resourceStream.readFully(records[index]);
            }
            for (int index = 0; index < records[type].length; index++) {
                if (index % 2 == 0) {
                    values[valueIndex] = records[type][index] << 7;
                } else {
                    values[valueIndex] += records[type][index];
                    valueIndex++;
                }
            }
        } catch (Exception exception) {
            // On failure the values keep whatever was read before the error.
            exception.printStackTrace();
        } finally {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
        }
    }
}
