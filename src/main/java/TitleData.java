/**
 * The 武林录 titles. A member's title is a kind from 0 to 17: 0 is no title, 1 the generic title,
 * and 3, 6, 9, 12 and 15 start the five professional branches, each three ranks long (the third
 * rank, 5, 8, 11, 14 or 17, is the top). Kind 2 is never reached. Reputation is only compared
 * with a title's cost, never spent.
 */
public final class TitleData {
    /**
     * The title names by kind, shown as "获得" + name + "称号".
     */
    static final String[] titleNames = {
        "无", "江湖新秀", "江湖名士",
        "养生客", "长生士", "不老仙",
        "凝气士", "霸气侠", "气吞山河",
        "猛士", "狂侠", "武圣",
        "快剑手", "剑豪", "剑神",
        "铁卫", "金刚", "不坏尊者"
    };

    /**
     * The bonuses of each kind: 0 生命+, 1 技能+ (霸气), 2 攻击+, 3 暴击+%, 4 防御+, 5 躲避+%,
     * and 6 the reputation a member needs to register the title. A title replaces the one before
     * it, so each row holds the whole bonus.
     */
    static final int[][] statTable = {
        {0, 0, 0, 0, 0, 0, 0},
        {30, 10, 3, 1, 3, 1, 10},
        {50, 20, 5, 1, 5, 1, 20},
        {120, 15, 4, 1, 4, 1, 30},
        {240, 20, 5, 1, 5, 1, 60},
        {400, 30, 6, 2, 6, 2, 100},
        {40, 40, 4, 1, 4, 1, 30},
        {60, 80, 5, 1, 5, 1, 60},
        {80, 130, 6, 2, 6, 2, 100},
        {40, 15, 12, 1, 4, 1, 30},
        {60, 20, 24, 1, 5, 1, 60},
        {80, 30, 40, 2, 6, 2, 100},
        {40, 15, 4, 4, 4, 1, 30},
        {60, 20, 5, 8, 5, 1, 60},
        {80, 30, 6, 12, 6, 2, 100},
        {40, 15, 4, 1, 10, 3, 30},
        {60, 20, 5, 1, 20, 6, 60},
        {80, 30, 6, 2, 32, 9, 100}
    };

    /**
     * The header of the stat summary, by member id, in the order of the hero sprites.
     */
    static final String[] heroNames = {
        "肖虎", "陆馨儿", "西门柳", "林雪"
    };

    /**
     * The ticker text of a kind: its name and its bonuses.
     */
    static String textOf(int titleKind) {
        if (titleKind == 0)
            return "尚无称号，声望值达到" + statTable[1][6] + "后可登记通用称号";
        int[] stats = statTable[titleKind];
        return titleNames[titleKind] + "：生命+" + stats[0] + "，技能+" + stats[1] + "，攻击+" + stats[2] + "，暴击+" + stats[3] + "%，防御+" + stats[4] + "，躲避+" + stats[5] + "%，需声望" + stats[6];
    }
}
