import javax.microedition.lcdui.Image;

/**
 * 战斗引擎
 */
public final class BattleEngine {
    // ===== 状态变量 =====
    private int state = -1;

    public int unitCount = 0;
    private int enemyCount = 0;
    public int cursor = 0;
    private int current = 0;
    private int phase = 0;
    private int mode = 0;

    // ===== 战斗核心变量 =====
    private int activeUnit = 0;
    private int targetSlot = 0;
    private int hitResult = 0;
    private int columnOffset = 0;
    private int auxCounter = 0;
    private int phase2 = 0;
    private int chargeTicks = 0;

    private int actionPhase = 0;
    private int commandIndex = 0;
    private int attackDelay = 0;
    private int activeUnit2 = 0;
    private int actionQueued = 0;
    private int attackPower = 0;
    private byte mode2 = 0;

    // ===== 映射数组 =====
    private int[][] slotGrid = null;
    private int effectCount = 0;
    // ===== 奖励变量 =====
    private int goldEarned = 0;
    private int cursor2 = 0;
    private int current2 = 0;
    private int expGain = 0;
    private int[][] cells = null;

    private int extra = 0;
    private int actingCount;
    private int[] targetIndices = null;
    private Image backgroundImage = null;
    private boolean battleOver2 = false;
    private int panelTimer = 0;
    private boolean animating = false;
    private boolean actionDone = false;
    private boolean cancelPending = false;
    private boolean animating2 = false;
    private int selectedSlot = 0;
    private boolean extraHit = false;
    private boolean attackFlag = false;
    private int deathCount = 0;
    private int delay = 0;
    public boolean battleOver = false;

    private boolean actionDone2 = false;
    private boolean canAct = false;
    private boolean wideLayout = false;
    private int frameCounter = 0;
    private Battle battle = null;
    private BattleHost keys = null;
    private Monster[] cards = null;
    private BattleUnit[] playerUnits = null;
    private Point[] heroSpriteData = null;
    private BattleUnit[] enemyUnits = null;
    private Point[] enemySpriteData = null;
    private BattleUnit[] allUnits = new BattleUnit[100];
    private int allUnitCount = 0;
    private Point cachedSpriteData = null;
    private Point dialogSpriteData = null;
    private Point commonKpSprite = null;
    private int drawStep = 0;
    private SkillGroup battleMap = null;
    /**
     * 我方精灵初始位置
     */
    private static final int[][] heroSlots = new int[][]{
            {180, 160},
            {200, 200},
            {180, 240},
    };
    /**
     * 敌方精灵初始位置
     */
    private static final int[][] enemySlots = new int[][]{
            {40, 156},
            {35, 206},
            {40, 246},
            {75, 171},
            {75, 221},
    };
    /**
     * 槽位索引表
     */
    private static final int[][] SLOT_TABLE = new int[][]{
            {0, 1, 3, 4, 5, 8, 10, 13},
            {6, 7, 8, 9, 10, 3, 1, 5, 13},
            {11, 12, 13, 3, 1, 5, 8, 10}
    };
    private int[][] playerPositions = null;
    private int[][] enemyPositions = null;
    /**
     * 敌方类型映射表
     */
    private int[][] enemyTypeTable = null;
    private int[] unitIds = null;
    public boolean[] actedFlags = null;
    private boolean[] blockedFlags = null;
    private boolean battleStarted = false;
    private int[] heroCooldown = null;
    private int[] enemyCooldown = null;
    private Image[] images;
    private Image[] bgImages;
    private boolean allowRetreat = false;
    private boolean allowRun = false;
    private int waitTicks;
    private boolean hideDetails = false;
    /**
     * These are the suffixes for same-named enemies, indexed by frameCounter2. A sixth identical
     * name would index past the end.
     */
    private static String[] stemNames = {"甲", "乙", "丙", "丁", "戊"};
    private int frameCounter2 = 0;
    public String[] messages = null;
    private int messageCount = 0;
    public String[] battleLog = {
            "灭使用成功，敌物全军覆没。",    // [0]
            "成功复活所有人!",            // [1]
            "击败了",                    // [2]
            "失误……",                    // [3]
            "躲过了攻击。",               // [4]
            "打出了漂亮的暴击!",          // [5]
            "造成了",                    // [6]
            "攻击",                       // [7]
            " 的伤害。",                // [8]
            "严阵以待。防御力上升。",    // [9]
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };
    /**
     * This is the horizontal shift applied to living heroes. A slot at x = 180 is drawn at x =
     * 280.
     */
    private int rowOffset = 100;
    private int heroLevel = 0;
    private int bobFrame = 0;
    private int attackTimer = 0;
    private int playerScore = 0;
    private boolean finished = false;
    private Card battleInfo;
    private int animationTick = 0;
    private boolean blockedAction = false;
    private String actionText = null;
    private int pendingDamage = 0;
    private int pendingHeal = 0;
    private boolean finished2 = false;
    private boolean advancingFlag = false;
    private BattleUnit spawnedUnit = null;

    /**
     * 构造函数
     */
    BattleEngine(BattleHost host,
                 int[] playerIds,
                 int[][] enemyIds,
                 boolean retreat,
                 boolean canRun,
                 boolean hide) {
        // Only settings are stored here. Counts, positions and the Battle reference stay unset
        // until initBattle.
        this.keys = host;
        this.enemyTypeTable = enemyIds;
        this.unitIds = playerIds;
        this.allowRetreat = retreat;
        this.allowRun = canRun;
        this.hideDetails = hide;
        delay = 0;
        battleOver = false;

    }

    /**
     * 初始化战斗
     */
    public final void initBattle(Battle skillData, int heroCount, int monsterCount) {
        // This must run before loadSprites, which reads unitCount, enemyCount, battle,
        // playerPositions and enemyPositions set here.
        int i, j, k;
        // 设置数量
        this.unitCount = heroCount;
        this.enemyCount = monsterCount;
        // 存储引用
        this.battle = skillData;
        // 初始化怪物卡片
        cards = new Monster[monsterCount];
        // 初始化位置数组
        playerPositions = new int[heroCount][2];
        enemyPositions = new int[monsterCount][2];
        actedFlags = new boolean[heroCount];
        blockedFlags = new boolean[monsterCount];
        heroCooldown = new int[heroCount];
        enemyCooldown = new int[monsterCount];
        battleStarted = true;
        waitTicks = 0;
        for (i = 0; i < heroCooldown.length; i++) {
            heroCooldown[i] = 0;
        }
        for (i = 0; i < enemyCooldown.length; i++) {
            enemyCooldown[i] = 0;
        }

        for (i = 0; i < cards.length; i++) {
            // Each enemyTypeTable row needs at least two entries, and the table needs at least
            // monsterCount rows.
            cards[i] = new Monster(this.enemyTypeTable[i][0], this.enemyTypeTable[i][1]);
        }
        // Suffixes are decided against a snapshot of the original names, so a card that has
        // already been renamed still matches its duplicates. This requires monsterCount to be at
        // most five, which is the length of stemNames.
        String names[] = new String[cards.length];
        for (i = 0; i < names.length; i++) {
            names[i] = cards[i].name;
        }
        // 同名敌人依次加上甲乙丙丁戊后缀
        for (i = 0; i < names.length; i++) {
            // Only cards still carrying their original name start a group. Later members of a
            // group were already renamed and fall through to the reset. For A, A, A the result is
            // A甲, A乙, A丙.
            if (names[i].equals(cards[i].name)) {
                for (j = i + 1; j < names.length; j++) {
                    if (names[i].equals(names[j])) {
                        // This renames the first member only on its first match; after that its
                        // name no longer equals the snapshot.
                        if (names[i].equals(cards[i].name)) {
                            cards[i].name = cards[i].name + stemNames[frameCounter2];
                            frameCounter2++;
                        }
                        if (names[j].equals(cards[j].name)) {
                            cards[j].name = cards[j].name + stemNames[frameCounter2];
                            frameCounter2++;
                        }
                    }
                }
                // The counter resets after each group, so a second duplicated name such as B, B
                // also starts again at 甲.
                frameCounter2 = 0;
            } else {
                frameCounter2 = 0;
            }
        }

        // Heroes are placed in fixed layouts: one hero takes the middle slot, two take slots 0 and
        // 2 (k << 1), and three take all slots. Any other count leaves every position at (0, 0).
        switch (heroCount) {
            case 1:
                playerPositions[0][0] = heroSlots[1][0];
                playerPositions[0][1] = heroSlots[1][1];
                break;
            case 2:
                for (k = 0; k < playerPositions.length; k++) {
                    playerPositions[k][0] = heroSlots[(k << 1)][0];
                    playerPositions[k][1] = heroSlots[(k << 1)][1];
                }
                break;
            case 3:
                for (k = 0; k < playerPositions.length; k++) {
                    playerPositions[k][0] = heroSlots[k][0];
                    playerPositions[k][1] = heroSlots[k][1];
                }
                break;
        }
        // Enemies follow the same one/two-slot layout as heroes. monsterCount 0 leaves
        // enemyPositions empty.
        if (monsterCount == 1) {
            enemyPositions[0][0] = enemySlots[1][0];
            enemyPositions[0][1] = enemySlots[1][1];
        } else if (monsterCount == 2) {
            for (k = 0; k < enemyPositions.length; k++) {
                enemyPositions[k][0] = enemySlots[(k << 1)][0];
                enemyPositions[k][1] = enemySlots[(k << 1)][1];
            }
        } else if (monsterCount >= 3) {
            // Three or more enemies use enemySlots in order, so monsterCount above five throws
            // ArrayIndexOutOfBoundsException.
            for (k = 0; k < enemyPositions.length; k++) {
                enemyPositions[k][0] = enemySlots[k][0];
                enemyPositions[k][1] = enemySlots[k][1];
            }
        }

        drawStep = 0;
    }

    /**
     * 加载精灵
     */
    public final void loadSprites() {
        int i;
        // 加载英雄精灵
        heroSpriteData = new Point[unitCount];
        enemySpriteData = new Point[enemyCount];
        playerUnits = new BattleUnit[unitCount];
        for (i = 0; i < unitCount; i++) {
            // unitIds must have at least unitCount entries. An unknown id gives empty sprite
            // paths.
            heroSpriteData[i] = new Point(getActorPaths(unitIds[i])[0], getActorPaths(unitIds[i])[1]);
            if (battle.getHp(unitIds[i]) <= 0) {
                playerUnits[i] = new BattleUnit(heroSpriteData[i], 0, playerPositions[i][0], playerPositions[i][1]);
            } else {
                // Living heroes are placed rowOffset to the right of their slot, while fallen
                // heroes stay on the slot itself.
                playerUnits[i] = new BattleUnit(heroSpriteData[i], 0, playerPositions[i][0] + rowOffset, playerPositions[i][1]);
            }
            // Fallen heroes get pose 5 and start with actedFlags cleared. Others at or below 30%
            // of max HP get pose 4.
            if (battle.getHp(unitIds[i]) <= 0) {
                playerUnits[i].setPose(5);
                actedFlags[i] = false;
            } else if (battle.getHp(unitIds[i]) <= battle.getMaxHp(unitIds[i]) * 3 / 10) {
                // The threshold is multiplied before dividing to keep integer precision. With max
                // HP 100 it is 30; with max HP 15 it is 45 / 10 = 4.
                playerUnits[i].setPose(4);
            }
        }

        // 加载敌方精灵
        enemyUnits = new BattleUnit[enemyCount];
        for (i = 0; i < enemyCount; i++) {
            enemySpriteData[i] = new Point(getEnemyPaths(enemyTypeTable[i][0])[0], getEnemyPaths(enemyTypeTable[i][0])[1]);
            enemyUnits[i] = new BattleUnit(enemySpriteData[i], 1, enemyPositions[i][0], enemyPositions[i][1]);
            // Enemy type 19 starts in pose 6 and also uses the linxue hero sprite in
            // getEnemyPaths.
            if (enemyTypeTable[i][0] == 19) {
                enemyUnits[i].setPose(6);
            }
        }
        // 加载通用KP精灵
        commonKpSprite = new Point("/battle/kp/16/kp.sprite",
                "/battle/kp/16/kp.png");
        // 初始化全单位数组
        for (i = 0; i < allUnits.length; i++) {
            // Slots are cleared on every load so units from an earlier battle are not kept.
            // Capacity stays fixed at 100.
            allUnits[i] = null;
        }
        allUnitCount = 0;
    }

    /**
     * 释放精灵
     */
    public final void releaseSprites() {
        // commonKpSprite and allUnits are left as they are. loadSprites must run again before
        // these fields are read.
        playerUnits = null;
        heroSpriteData = null;
        enemyUnits = null;
        enemySpriteData = null;
    }

    /**
     * 获取英雄精灵路径
     */
    private static String[] getActorPaths(int charId) {
        // Ids outside 0 to 3 return two empty paths rather than failing.
        String path0 = "";
        String path1 = "";
        switch (charId) {
            case 0:
                path0 = "/battle/act/xiaohu.sprite";
                path1 = "/battle/act/xiaohu.png";
                break;
            case 1:
                path0 = "/battle/act/luxier.sprite";
                path1 = "/battle/act/luxier.png";
                break;
            case 2:
                path0 = "/battle/act/ximenl.sprite";
                path1 = "/battle/act/ximenl.png";
                break;
            case 3:
                path0 = "/battle/act/linxue.sprite";
                path1 = "/battle/act/linxue.png";
                break;
        }
        // A new array is returned on each call, so callers may keep or change it.
        return new String[]{path0, path1};
    }

    /**
     * 获取敌方精灵路径
     */
    private static String[] getEnemyPaths(int enemyType) {
        // Types outside 0 to 29 return two empty paths. Several types share one sprite: 14, 15, 20
        // and 21 use boss02; 18 and 26 use boss05; 27 to 29 use boss10.
        String path0 = "";
        String path1 = "";
        switch (enemyType) {
            case 0:
                path0 = "/battle/act/qiangdao.sprite";
                path1 = "/battle/act/qiangdao.png";
                break;
            case 1:
                path0 = "/battle/act/eba.sprite";
                path1 = "/battle/act/eba.png";
                break;
            case 2:
                path0 = "/battle/act/feizei.sprite";
                path1 = "/battle/act/feizei.png";
                break;
            case 3:
                path0 = "/battle/act/di08.sprite";
                path1 = "/battle/act/di08.png";
                break;
            case 4:
                path0 = "/battle/act/laodao.sprite";
                path1 = "/battle/act/laodao.png";
                break;
            case 5:
                path0 = "/battle/act/sengr.sprite";
                path1 = "/battle/act/sengr.png";
                break;
            case 6:
                path0 = "/battle/act/cike.sprite";
                path1 = "/battle/act/cike.png";
                break;
            case 7:
                path0 = "/battle/act/qigai.sprite";
                path1 = "/battle/act/qigai.png";
                break;
            case 8:
                path0 = "/battle/act/taofan.sprite";
                path1 = "/battle/act/taofan.png";
                break;
            case 9:
                path0 = "/battle/act/youxia.sprite";
                path1 = "/battle/act/youxia.png";
                break;
            case 10:
                path0 = "/battle/act/jiading.sprite";
                path1 = "/battle/act/jiading.png";
                break;
            case 11:
                path0 = "/battle/act/dashou.sprite";
                path1 = "/battle/act/dashou.png";
                break;
            case 12:
                path0 = "/battle/act/jiabing.sprite";
                path1 = "/battle/act/jiabing.png";
                break;
            case 13:
                path0 = "/battle/act/boss01.sprite";
                path1 = "/battle/act/boss01.png";
                break;
            case 14:
                path0 = "/battle/act/boss02.sprite";
                path1 = "/battle/act/boss02.png";
                break;
            case 15:
                path0 = "/battle/act/boss02.sprite";
                path1 = "/battle/act/boss02.png";
                break;
            case 16:
                path0 = "/battle/act/boss03.sprite";
                path1 = "/battle/act/boss03.png";
                break;
            case 17:
                path0 = "/battle/act/boss04.sprite";
                path1 = "/battle/act/boss04.png";
                break;
            case 18:
                path0 = "/battle/act/boss05.sprite";
                path1 = "/battle/act/boss05.png";
                break;
            case 19:
                path0 = "/battle/act/linxue.sprite";
                path1 = "/battle/act/linxue.png";
                break;
            case 20:
                path0 = "/battle/act/boss02.sprite";
                path1 = "/battle/act/boss02.png";
                break;
            case 21:
                path0 = "/battle/act/boss02.sprite";
                path1 = "/battle/act/boss02.png";
                break;
            case 22:
                path0 = "/battle/act/boss06.sprite";
                path1 = "/battle/act/boss06.png";
                break;
            case 23:
                path0 = "/battle/act/boss07.sprite";
                path1 = "/battle/act/boss07.png";
                break;
            case 24:
                path0 = "/battle/act/boss08.sprite";
                path1 = "/battle/act/boss08.png";
                break;
            case 25:
                path0 = "/battle/act/boss09.sprite";
                path1 = "/battle/act/boss09.png";
                break;
            case 26:
                path0 = "/battle/act/boss05.sprite";
                path1 = "/battle/act/boss05.png";
                break;
            case 27:
                path0 = "/battle/act/boss10.sprite";
                path1 = "/battle/act/boss10.png";
                break;
            case 28:
            case 29:
                path0 = "/battle/act/boss10.sprite";
                path1 = "/battle/act/boss10.png";
                break;
        }
        return new String[]{path0, path1};
    }

    /**
     * 加载战斗图片
     */
    public final void loadBattleImages(int bossCharId) {
        bgImages = null;
        bgImages = new Image[3];
        bgImages[0] = GameUtil.loadImage("/battle/k0.png");
        bgImages[1] = GameUtil.loadImage("/battle/k1.png");
        bgImages[2] = GameUtil.loadImage("/battle/k2.png");
        // 加载通用战斗图片
        images = null;
        // Array indices act as image ids, so entries must keep their positions.
        images = new Image[28];
        // Only this entry depends on the argument; the rest are the same for every battle.
        images[0] = GameUtil.loadImage("/battle/b_bat/" + bossCharId + ".png");
        images[1] = GameUtil.loadImage("/battle/top_back.png");   // top_back
        images[2] = GameUtil.loadImage("/battle/bottom_back.png");   // bottom_back
        images[3] = GameUtil.loadImage("/battle/a_zhishi.png");   // a_zhishi
        // Slots 4 and 5 always stay null after loading.
        images[4] = null;
        images[5] = null;
        images[6] = GameUtil.loadImage("/battle/b_num.png");   // b_num
        images[7] = GameUtil.loadImage("/battle/c_back.png");   // c_back
        images[8] = GameUtil.loadImage("/battle/jiantou.png");   // jiantou
        images[9] = GameUtil.loadImage("/battle/shengji.png");   // shengji
        images[10] = GameUtil.loadImage("/battle/hm_zi.png");   // hm_zi
        images[11] = GameUtil.loadImage("/battle/hm_cao.png");   // hm_cao
        images[12] = GameUtil.loadImage("/battle/z_nu.png");   // z_nu
        images[13] = GameUtil.loadImage("/battle/nu_cao.png");   // nu_cao
        images[14] = GameUtil.loadImage("/battle/ahm_cao.png");   // ahm_cao
        images[15] = GameUtil.loadImage("/battle/h_num.png");   // h_num
        images[16] = GameUtil.loadImage("/battle/sanb.png");   // sanb
        images[17] = GameUtil.loadImage("/battle/bo_num.png");   // bo_num
        images[18] = GameUtil.loadImage("/ui/team2/mid.png");   // mid
        images[19] = GameUtil.loadImage("/ui/team2/k6.png");   // k6
        images[20] = GameUtil.loadImage("/ui/team2/k7.png");   // k7
        images[21] = GameUtil.loadImage("/battle/c_zi0.png");   // c_zi0
        images[22] = GameUtil.loadImage("/battle/c_zi1.png");   // c_zi1
        images[23] = GameUtil.loadImage("/battle/c_zi2.png");   // c_zi2
        images[24] = GameUtil.loadImage("/battle/c_zi3.png");   // c_zi3
        images[25] = GameUtil.loadImage("/battle/c_zi4.png");   // c_zi4
        images[26] = GameUtil.loadImage("/battle/c_zi5.png");   // c_zi5
        images[27] = GameUtil.loadImage("/battle/c_zi6.png");   // c_zi6
        // 星星
        backgroundImage = GameUtil.loadImage("/battle/star.png");
    }

    /**
     * 释放图片
     */
    public final void releaseImages() {
        // After this call the image fields are null until loadBattleImages runs again.
        bgImages = null;
        images = null;
        backgroundImage = null;
    }

}
