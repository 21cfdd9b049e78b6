import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗引擎 —— 回合制战斗的状态机。
 *
 * Runs one battle frame by frame: `state` picks the current screen (the heroes' commands with
 * their menus and targets, the enemy turn, the rewards), and each call to update() moves it on
 * by at most one step. drawBattle() draws it on a fixed 240-pixel-wide layout and advances the
 * animations. Anchors follow the MIDP Graphics constants: 17 is HCENTER|TOP, 20 is LEFT|TOP, 24
 * is RIGHT|TOP and 33 is HCENTER|BOTTOM.
 *
 * @see Battle
 * @see BattleUnit
 */
public final class BattleEngine {
    // ===== 状态变量 =====
    private int state = -1;

    public int unitCount = 0;
    private int enemyCount = 0;
    public int cursor = 0;
    private int current = 0;
    private int phase = 0;
    private int enemyStep = 0;

    // ===== 战斗核心变量 =====
    private int activeUnit = 0;
    private int targetSlot = 0;
    private int hitResult = 0;
    private int scrollOffset = 0;
    private int subState = 0;
    private int effectStep = 0;
    private int cardStep = 0;

    private int actionPhase = 0;
    private int confusedStep = 0;
    private int attackStep = 0;
    private int confusedHero = 0;
    private int confusedTarget = 0;
    private int quantity = 0;
    private byte purchaseResult = 0;

    // ===== 映射数组 =====
    private int[][] drops = null;
    private int dropCount = 0;
    // ===== 奖励变量 =====
    private int goldEarned = 0;
    private int dropScroll = 0;
    private int levelUpIndex = 0;
    private int levelUpCount = 0;
    private int[][] levelUps = null;

    private int skillCount = 0;
    private int targetCount;
    private int[] targetIndices = null;
    private Image starImage = null;
    private boolean critFlash = false;
    private int critFlashTimer = 0;
    private boolean flashBlack = false;
    private boolean blackout = false;
    private boolean flashRed = false;
    private boolean shaking = false;
    private int shakeFrame = 0;
    private boolean flashing = false;
    private boolean fadeDone = false;
    private int flashFrame = 0;
    private int delay = 0;
    public boolean battleOver = false;

    private boolean messageShown = false;
    private boolean exitAfterMessage = false;
    private boolean wideLayout = false;
    private int frameCounter = 0;
    private Battle battle = null;
    private BattleHost host = null;
    private Monster[] monsters = null;
    private BattleUnit[] playerUnits = null;
    private Point[] heroSpriteData = null;
    private BattleUnit[] enemyUnits = null;
    private Point[] enemySpriteData = null;
    private BattleUnit[] effectUnits = new BattleUnit[100];
    private int effectUnitCount = 0;
    private Point cachedSpriteData = null;
    private Point dialogSpriteData = null;
    private Point commonKpSprite = null;
    private int specialUses = 0;
    private SkillGroup shopGoods = null;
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
     * These are the suffixes for same-named enemies, indexed by suffixIndex. A sixth identical
     * name would index past the end.
     */
    private static String[] stemNames = {"甲", "乙", "丙", "丁", "戊"};
    private int suffixIndex = 0;
    public String[] messages = null;
    private int messageTimer = 0;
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
    private int menuSlide = 0;
    private int bobFrame = 0;
    private int levelUpIconTimer = 0;
    private int levelUpTimer = 0;
    private boolean levelUpShown = false;
    private Card enemyCard;
    private int cardSlot = 0;
    private boolean blockedAction = false;
    private String actionText = null;
    private int cardAnimId = 0;
    private int specialStep = 0;
    private boolean finished2 = false;
    private boolean advancingFlag = false;
    private BattleUnit spawnedUnit = null;

    private int status = 0;
    private int attackTimer2 = 0;
    private int step = 0;
    private int stepValue = 0;
    private int shiftX = 0;
    private int shiftY = 0;
    private int hitResult2 = 0;
    private int vector = 0;
    private int criticalBonus = 0;
    private int row = 0;
    private int column = 0;
    private int forcePlace = 0;
    private int priority = 0;
    private int returnState = 0;
	private int uiControlEffect=0;
	private int menuPage = 0;
	private int uiTargetFriendly=0;
	private int uiTargetEnemy=0;
	private int uiAOERow=0;
	private int uiTargetAOE=0;
	private boolean boolBoss=false;
	private int uiBossPhase=0;
	private int uiBossAttackFrame=0;
	private boolean battleFlag = false;
    private int rewardIndex = 0;
    private int rowIdx = 0;
    private int totalLen = 0;
    private int charCount = 0;
    private int[] order = null;
    private boolean paused = false;
    private int frameCount = 0;
    private int delayCount = 0;
    /**
     * Divisor for the approach, so a move covers a fifth of the gap. It is also the pixel nudge
     * given to the unit that is hit.
     */
    private static final int VISUAL_STEP = 5;
    /**
     * Horizontal gap kept between the attacker and its target when it stops.
     */
    private static final int UNIT_X_OFFSET = 20;
    /**
     * Frames to wait are counted until waitTicks exceeds this value, which gives three ticks.
     */
    private static final int ANIM_SEQ_FRAMES = 2;
    private int commandIndex2;
    private int itemIndex;
    private int scrollY;
    private int scrollStep;
    private int[][] backgroundTiles;
    private int cameraX;
    private int cameraY;
    private int[][] terrain;
    private boolean itemMenuOpen;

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
        this.host = host;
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
    public final void initBattle(Battle party, int heroCount, int monsterCount) {
        // This must run before loadSprites, which reads unitCount, enemyCount, battle,
        // playerPositions and enemyPositions set here.
        int i, j, k;
        // 设置数量
        this.unitCount = heroCount;
        this.enemyCount = monsterCount;
        // 存储引用
        this.battle = party;
        // 初始化怪物卡片
        monsters = new Monster[monsterCount];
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

        for (i = 0; i < monsters.length; i++) {
            // Each enemyTypeTable row needs at least two entries, and the table needs at least
            // monsterCount rows.
            monsters[i] = new Monster(this.enemyTypeTable[i][0], this.enemyTypeTable[i][1]);
        }
        // Suffixes are decided against a snapshot of the original names, so a card that has
        // already been renamed still matches its duplicates. This requires monsterCount to be at
        // most five, which is the length of stemNames.
        String names[] = new String[monsters.length];
        for (i = 0; i < names.length; i++) {
            names[i] = monsters[i].name;
        }
        // 同名敌人依次加上甲乙丙丁戊后缀
        for (i = 0; i < names.length; i++) {
            // Only monsters still carrying their original name start a group. Later members of a
            // group were already renamed and fall through to the reset. For A, A, A the result is
            // A甲, A乙, A丙.
            if (names[i].equals(monsters[i].name)) {
                for (j = i + 1; j < names.length; j++) {
                    if (names[i].equals(names[j])) {
                        // This renames the first member only on its first match; after that its
                        // name no longer equals the snapshot.
                        if (names[i].equals(monsters[i].name)) {
                            monsters[i].name = monsters[i].name + stemNames[suffixIndex];
                            suffixIndex++;
                        }
                        if (names[j].equals(monsters[j].name)) {
                            monsters[j].name = monsters[j].name + stemNames[suffixIndex];
                            suffixIndex++;
                        }
                    }
                }
                // The counter resets after each group, so a second duplicated name such as B, B
                // also starts again at 甲.
                suffixIndex = 0;
            } else {
                suffixIndex = 0;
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

        specialUses = 0;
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
                playerUnits[i].setAnimation(5);
                actedFlags[i] = false;
            } else if (battle.getHp(unitIds[i]) <= battle.getMaxHp(unitIds[i]) * 3 / 10) {
                // The threshold is multiplied before dividing to keep integer precision. With max
                // HP 100 it is 30; with max HP 15 it is 45 / 10 = 4.
                playerUnits[i].setAnimation(4);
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
                enemyUnits[i].setAnimation(6);
            }
        }
        // 加载通用KP精灵
        commonKpSprite = new Point("/battle/kp/16/kp.sprite",
                "/battle/kp/16/kp.png");
        // 初始化全单位数组
        for (i = 0; i < effectUnits.length; i++) {
            // Slots are cleared on every load so units from an earlier battle are not kept.
            // Capacity stays fixed at 100.
            effectUnits[i] = null;
        }
        effectUnitCount = 0;
    }

    /**
     * 释放精灵
     */
    public final void releaseSprites() {
        // commonKpSprite and effectUnits are left as they are. loadSprites must run again before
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
        String spritePath = "";
        String imagePath = "";
        switch (charId) {
            case 0:
                spritePath = "/battle/act/xiaohu.sprite";
                imagePath = "/battle/act/xiaohu.png";
                break;
            case 1:
                spritePath = "/battle/act/luxier.sprite";
                imagePath = "/battle/act/luxier.png";
                break;
            case 2:
                spritePath = "/battle/act/ximenl.sprite";
                imagePath = "/battle/act/ximenl.png";
                break;
            case 3:
                spritePath = "/battle/act/linxue.sprite";
                imagePath = "/battle/act/linxue.png";
                break;
        }
        // A new array is returned on each call, so callers may keep or change it.
        return new String[]{spritePath, imagePath};
    }

    /**
     * 获取敌方精灵路径
     */
    private static String[] getEnemyPaths(int enemyType) {
        // Types outside 0 to 29 return two empty paths. Several types share one sprite: 14, 15, 20
        // and 21 use boss02; 18 and 26 use boss05; 27 to 29 use boss10.
        String spritePath = "";
        String imagePath = "";
        switch (enemyType) {
            case 0:
                spritePath = "/battle/act/qiangdao.sprite";
                imagePath = "/battle/act/qiangdao.png";
                break;
            case 1:
                spritePath = "/battle/act/eba.sprite";
                imagePath = "/battle/act/eba.png";
                break;
            case 2:
                spritePath = "/battle/act/feizei.sprite";
                imagePath = "/battle/act/feizei.png";
                break;
            case 3:
                spritePath = "/battle/act/di08.sprite";
                imagePath = "/battle/act/di08.png";
                break;
            case 4:
                spritePath = "/battle/act/laodao.sprite";
                imagePath = "/battle/act/laodao.png";
                break;
            case 5:
                spritePath = "/battle/act/sengr.sprite";
                imagePath = "/battle/act/sengr.png";
                break;
            case 6:
                spritePath = "/battle/act/cike.sprite";
                imagePath = "/battle/act/cike.png";
                break;
            case 7:
                spritePath = "/battle/act/qigai.sprite";
                imagePath = "/battle/act/qigai.png";
                break;
            case 8:
                spritePath = "/battle/act/taofan.sprite";
                imagePath = "/battle/act/taofan.png";
                break;
            case 9:
                spritePath = "/battle/act/youxia.sprite";
                imagePath = "/battle/act/youxia.png";
                break;
            case 10:
                spritePath = "/battle/act/jiading.sprite";
                imagePath = "/battle/act/jiading.png";
                break;
            case 11:
                spritePath = "/battle/act/dashou.sprite";
                imagePath = "/battle/act/dashou.png";
                break;
            case 12:
                spritePath = "/battle/act/jiabing.sprite";
                imagePath = "/battle/act/jiabing.png";
                break;
            case 13:
                spritePath = "/battle/act/boss01.sprite";
                imagePath = "/battle/act/boss01.png";
                break;
            case 14:
                spritePath = "/battle/act/boss02.sprite";
                imagePath = "/battle/act/boss02.png";
                break;
            case 15:
                spritePath = "/battle/act/boss02.sprite";
                imagePath = "/battle/act/boss02.png";
                break;
            case 16:
                spritePath = "/battle/act/boss03.sprite";
                imagePath = "/battle/act/boss03.png";
                break;
            case 17:
                spritePath = "/battle/act/boss04.sprite";
                imagePath = "/battle/act/boss04.png";
                break;
            case 18:
                spritePath = "/battle/act/boss05.sprite";
                imagePath = "/battle/act/boss05.png";
                break;
            case 19:
                spritePath = "/battle/act/linxue.sprite";
                imagePath = "/battle/act/linxue.png";
                break;
            case 20:
                spritePath = "/battle/act/boss02.sprite";
                imagePath = "/battle/act/boss02.png";
                break;
            case 21:
                spritePath = "/battle/act/boss02.sprite";
                imagePath = "/battle/act/boss02.png";
                break;
            case 22:
                spritePath = "/battle/act/boss06.sprite";
                imagePath = "/battle/act/boss06.png";
                break;
            case 23:
                spritePath = "/battle/act/boss07.sprite";
                imagePath = "/battle/act/boss07.png";
                break;
            case 24:
                spritePath = "/battle/act/boss08.sprite";
                imagePath = "/battle/act/boss08.png";
                break;
            case 25:
                spritePath = "/battle/act/boss09.sprite";
                imagePath = "/battle/act/boss09.png";
                break;
            case 26:
                spritePath = "/battle/act/boss05.sprite";
                imagePath = "/battle/act/boss05.png";
                break;
            case 27:
                spritePath = "/battle/act/boss10.sprite";
                imagePath = "/battle/act/boss10.png";
                break;
            case 28:
            case 29:
                spritePath = "/battle/act/boss10.sprite";
                imagePath = "/battle/act/boss10.png";
                break;
        }
        return new String[]{spritePath, imagePath};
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
        starImage = GameUtil.loadImage("/battle/star.png");
    }

    /**
     * 释放图片
     */
    public final void releaseImages() {
        // After this call the image fields are null until loadBattleImages runs again.
        bgImages = null;
        images = null;
        starImage = null;
    }


    /**
     * Drawing also moves the battle forward. The shake, flash, popup, corner panel and text-scroll
     * counters all advance here. The entrance slide and its switch to state 0 happen here, and so
     * does the reveal's switch of subState to 1. So each call is one animation tick, and calling
     * it twice per frame doubles their speed.
     */
    public final void drawBattle(Graphics g) {
        try {
            GameUtil.resetClip(g);
            // screen shake: alternate the background offset every other frame
            if (this.shaking) {
                // The background alternates between x 0 and x -5 and stops after 21 frames.
                this.shakeFrame++;
                if (this.shakeFrame % 2 == 0) {
                    g.drawImage(this.images[0], 0, 0, 0);
                } else {
                    g.drawImage(this.images[0], -5, 0, 0);
                }
                if (this.shakeFrame > 20) {
                    this.shakeFrame = 0;
                    this.shaking = false;
                }
            } else {
                this.shakeFrame = 0;
                g.drawImage(this.images[0], 0, 0, 0);
            }
            // The overlay is filled on frames where flashFrame is not a multiple of 3. The effect
            // ends after 11 frames and also clears flashBlack and flashRed. Red (0xFF0000) is
            // set after black, so flashRed wins when both are on.
            if (this.flashing) {
                this.flashFrame++;
                if (this.flashFrame % 3 != 0) {
                    if (this.flashBlack) {
                        g.setColor(0);
                    }
                    if (this.flashRed) {
                        g.setColor(16711680);
                    }
                    g.fillRect(0, 0, 240, 320);
                }
                if (this.flashFrame > 10) {
                    this.flashFrame = 0;
                    this.flashing = false;
                    this.flashBlack = false;
                    this.flashRed = false;
                }
            } else {
                this.flashFrame = 0;
                if (this.flashBlack) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                if (this.flashRed) {
                    g.setColor(16711680);
                    g.fillRect(0, 0, 240, 320);
                }
            }
            // This is drawn after the flash, so the black fill covers it.
            if (this.blackout) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }
            // Anchor 36 is BOTTOM|LEFT, so images[2] sits on the bottom edge of the 240x320
            // screen.
            g.drawImage(this.images[1], 0, 0, 0);
            g.drawImage(this.images[2], 0, 320, 36);
            GameUtil.resetClip(g);
            int total = this.unitCount + this.enemyCount;
            if (this.effectUnits != null) {
                total += this.effectUnitCount;
            }
            // The combined index runs over players first, then enemies, then the first
            // effectUnitCount entries of effectUnits.
            BattleUnit[] sortedUnits = new BattleUnit[total];
            int[] ySortKeys = new int[total];
            int[] indices = new int[total];
            for (int i = 0; i < total; i++) {
                if (i < this.unitCount) {
                    sortedUnits[i] = this.playerUnits[i];
                    ySortKeys[i] = this.playerUnits[i].posY;
                    indices[i] = i;
                } else if (i < this.unitCount + this.enemyCount) {
                    sortedUnits[i] = this.enemyUnits[i - this.unitCount];
                    ySortKeys[i] = this.enemyUnits[i - this.unitCount].posY;
                    indices[i] = i;
                } else {
                    sortedUnits[i] = this.effectUnits[i - this.unitCount - this.enemyCount];
                    ySortKeys[i] = this.effectUnits[i - this.unitCount - this.enemyCount].posY;
                    indices[i] = i;
                }
            }
            // sort draw order by y so lower units are drawn on top
            for (int i = 0; i < total; i++) {
                for (int j = i + 1; j < total; j++) {
                    if (ySortKeys[i] > ySortKeys[j]) {
                        int tmp = ySortKeys[i];
                        ySortKeys[i] = ySortKeys[j];
                        ySortKeys[j] = tmp;
                        // Only the keys and indices are swapped. sortedUnits stays in
                        // combined-index order, so indices[i] still tells whether a unit came
                        // from the players, the enemies or effectUnits for the position lookup below.
                        int tmpIdx = indices[i];
                        indices[i] = indices[j];
                        indices[j] = tmpIdx;
                    }
                }
            }
            for (int i = 0; i < total; i++) {
                if (sortedUnits[indices[i]] != null) {
                    if (sortedUnits[indices[i]].visible) {
                        if (sortedUnits[indices[i]].hasAura) {
                            if (sortedUnits[indices[i]].currentPose == 1 || sortedUnits[indices[i]].currentPose == 2) {
                                // findActiveUnit takes the combined index, and only a non-negative
                                // result is used to index effectUnits. A linked entry of kind 6 is
                                // hidden while this unit's currentPose is 1 or 2, and shown again
                                // otherwise. Units with hasAura and any other currentPose are not
                                // drawn at all.
                                if (findActiveUnit(indices[i]) >= 0 && this.effectUnits[findActiveUnit(indices[i])].kind == 6) {
                                    this.effectUnits[findActiveUnit(indices[i])].visible = false;
                                }
                                sortedUnits[indices[i]].draw(g, 0, 0);
                            } else if (findActiveUnit(indices[i]) >= 0 && !this.effectUnits[findActiveUnit(indices[i])].visible) {
                                this.effectUnits[findActiveUnit(indices[i])].visible = true;
                            }
                        } else if (!sortedUnits[indices[i]].blinking || sortedUnits[indices[i]].blinkOn) {
                            sortedUnits[indices[i]].draw(g, 0, 0);
                        }
                    }
                    // The popup runs even for invisible units. popupOffset rises 2 per frame, so
                    // the text climbs from 52 to 72 pixels above y and ends after 11 frames.
                    // hitResult 2 shifts it 20 pixels left.
                    if (sortedUnits[indices[i]].showDamage) {
                        sortedUnits[indices[i]].popupOffset += 2;
                        if (this.hitResult == 2) {
                            drawStatChange(g, this.hitResult, sortedUnits[indices[i]].damage, sortedUnits[indices[i]].posX - 20, (sortedUnits[indices[i]].posY - 50) - sortedUnits[indices[i]].popupOffset);
                        } else {
                            drawStatChange(g, this.hitResult, sortedUnits[indices[i]].damage, sortedUnits[indices[i]].posX, (sortedUnits[indices[i]].posY - 50) - sortedUnits[indices[i]].popupOffset);
                        }
                        if (sortedUnits[indices[i]].popupOffset > 20) {
                            sortedUnits[indices[i]].popupOffset = 0;
                            sortedUnits[indices[i]].showDamage = false;
                            // A dead unit snaps back to its home x once its popup ends. Kind 0
                            // uses the combined index as is and kind 1 subtracts unitCount, so
                            // kind must match the array the unit was taken from, with players
                            // first and enemies next.
                            if (sortedUnits[indices[i]].poisonTurns <= 0) {
                                if (sortedUnits[indices[i]].kind == 0) {
                                    sortedUnits[indices[i]].posX = this.playerPositions[indices[i]][0];
                                } else if (sortedUnits[indices[i]].kind == 1) {
                                    sortedUnits[indices[i]].posX = this.enemyPositions[indices[i] - this.unitCount][0];
                                }
                            }
                        }
                    } else {
                        sortedUnits[indices[i]].popupOffset = 0;
                    }
                }
            }
            // starImage is drawn in the four corners for 6 frames. Anchor 24 (TOP|RIGHT)
            // puts the unflipped copy flush with the right edge.
            if (this.critFlash) {
                GameUtil.resetClip(g);
                g.drawImage(this.starImage, 240, 0, 24);
                GameUtil.drawFlipped(g, this.starImage, (byte) 2, 0, 0);
                GameUtil.drawFlipped(g, this.starImage, (byte) 3, 0, (320 - this.starImage.getHeight()));
                GameUtil.drawFlipped(g, this.starImage, (byte) 1, 240 - this.starImage.getWidth(), 320 - this.starImage.getHeight());
                this.critFlashTimer++;
                if (this.critFlashTimer > 5) {
                    this.critFlash = false;
                    this.critFlashTimer = 0;
                }
            }
            if (this.messageShown) {
                // The clip covers the inside of the bottom panel: it starts 12 pixels below the
                // panel's top and is 25 pixels shorter than the panel.
                g.setClip(0, ((320 - this.images[2].getHeight()) + 12), 240, this.images[2].getHeight() - 25);
                if (this.messages != null) {
                    // Up to two lines stay still at y 260 and 282. Longer messages start at y 310
                    // less messageTimer, which this method only reads.
                    if (this.messages.length <= 2) {
                        for (int i = 0; i < this.messages.length; i++) {
                            g.setColor(0);
                            // Each line is first drawn in black 1 pixel lower as a shadow.
                            g.drawString(this.messages[i], 37, (260 + (i * 22)) + 1, 0);
                            g.setColor(15988744);
                            g.drawString(this.messages[i], 37, 260 + (i * 22), 0);
                        }
                    } else {
                        for (int i = 0; i < this.messages.length; i++) {
                            g.setColor(0);
                            g.drawString(this.messages[i], 37, ((320 + (i * 22)) + 1) - this.messageTimer - 10, 0);
                            g.setColor(15988744);
                            g.drawString(this.messages[i], 37, (320 + (i * 22)) - this.messageTimer - 10, 0);
                        }
                    }
                }
            } else {
                // The state screens are skipped while messages show, so the entrance slide in
                // state -1 does not advance then.
                switch (this.state) {
                    case -12:
                        GameUtil.resetClip(g);
                        GameUtil.drawPanel(g, this.bgImages, 8079122, 40, 145, 160, 35);
                        g.setColor(16770816);
                        g.drawString("不能使用卡片", 120, 150, 17);
                        // Notice states return early, so nothing else is drawn over the panel.
                        return;
                    case -11:
                        GameUtil.resetClip(g);
                        GameUtil.drawPanel(g, this.bgImages, 8079122, 40, 145, 160, 35);
                        g.setColor(16770816);
                        g.drawString("没有任何卡片", 120, 150, 17);
                        return;
                    case -10:
                        GameUtil.resetClip(g);
                        GameUtil.drawPanel(g, this.bgImages, 8079122, 40, 145, 160, 35);
                        g.setColor(16770816);
                        g.drawString("没有任何药品", 120, 150, 17);
                        return;
                    case -1:
                        this.waitTicks++;
                        for (int i = 0; i < this.unitCount; i++) {
                            if (this.battle.getHp(this.unitIds[i]) > 0) {
                                // The entrance slide moves units during the draw pass. Dead units
                                // stay put.
                                this.playerUnits[i].posX -= 10;
                                this.playerUnits[i].setAnimation(1);
                            }
                        }
                        // With rowOffset 100 the limit is 9. waitTicks reaches 10 after ten
                        // 10-pixel steps, so living units slide exactly rowOffset pixels. A
                        // rowOffset that is not a multiple of 10 is rounded down to whole steps.
                        if (this.waitTicks > (this.rowOffset / 10) - 1) {
                            for (int i = 0; i < this.unitCount; i++) {
                                if (this.battle.getHp(this.unitIds[i]) > 0) {
                                    // Integer math: a unit with max HP 25 gets action 4 at HP 7 or
                                    // less, since 25*3/10 = 7.
                                    if (this.battle.getHp(this.unitIds[i]) <= (this.battle.getMaxHp(this.unitIds[i]) * 3) / 10) {
                                        this.playerUnits[i].setAnimation(4);
                                    } else {
                                        this.playerUnits[i].setAnimation(0);
                                    }
                                }
                            }
                            this.waitTicks = 0;
                            this.state = 0;
                            return;
                        }
                        return;
                    case 0:
                        GameUtil.resetClip(g);
                        // Anchor 33 (BOTTOM|HCENTER) puts the marker above the sprite's top at the
                        // unit's home position, not at its current x.
                        g.drawImage(this.images[3], this.playerPositions[this.cursor][0], this.playerPositions[this.cursor][1] - this.playerUnits[this.cursor].sprite.getHeight(), 33);
                        drawUnitDetail(g, this.cursor);
                        return;
                    case 1:
                        GameUtil.resetClip(g);
                        drawUnitDetail(g, this.cursor);
                        switch (this.subState) {
                            case 0:
                                // The clip grows with menuSlide so the bar appears left to right.
                                // menuSlide is only read here, never changed. The switch to
                                // subState 1 happens once menuSlide reaches the image width less
                                // 11.
                                g.setClip((240 - this.images[7].getWidth()) / 2, this.images[1].getHeight(), this.menuSlide + 11, this.images[7].getHeight());
                                g.drawImage(this.images[7], (240 - this.images[7].getWidth()) / 2, this.images[1].getHeight(), 20);
                                drawSelector(g, 10);
                                if (this.menuSlide >= this.images[7].getWidth() - 11) {
                                    this.subState = 1;
                                    return;
                                }
                                // This 11-pixel slice at the growing edge shows the image's
                                // rightmost 11 pixels, right-anchored at left + 22 + menuSlide, so
                                // the bar has a moving end cap.
                                g.setClip(((240 - this.images[7].getWidth()) / 2) + 11 + this.menuSlide, this.images[1].getHeight(), 11, this.images[7].getHeight());
                                g.drawImage(this.images[7], ((240 - this.images[7].getWidth()) / 2) + 22 + this.menuSlide, this.images[1].getHeight(), 24);
                                return;
                            case 1:
                                GameUtil.resetClip(g);
                                g.drawImage(this.images[7], (240 - this.images[7].getWidth()) / 2, this.images[1].getHeight(), 20);
                                drawSelector(g, this.phase);
                                if (this.wideLayout) {
                                    // The marker's x is half a slot width plus phase slots, with a
                                    // 22- or 33-pixel inset depending on wideLayout.
                                    g.drawImage(this.images[3], this.images[21].getWidth() / 2 + 22 + (this.phase * this.images[21].getWidth()), this.images[1].getHeight(), 0);
                                } else {
                                    g.drawImage(this.images[3], this.images[21].getWidth() / 2 + 33 + (this.phase * this.images[21].getWidth()), this.images[1].getHeight(), 0);
                                }
                                // Option 7 also shows a notice panel over the menu.
                                if (this.phase == 7) {
                                    GameUtil.drawPanel(g, this.bgImages, 8079122, 40, 143, 160, 35);
                                    g.setColor(16768000);
                                    g.drawString("当前战斗不能用灭", 120, 154, 17);
                                    return;
                                }
                                return;
                            case 2:
                            case 3:
                                // Closing uses the same bar with a clip 4 pixels narrower, and
                                // draws the end cap only once menuSlide is at least 11.
                                g.setClip((240 - this.images[7].getWidth()) / 2, this.images[1].getHeight(), (this.menuSlide + 11) - 2 * 2, this.images[7].getHeight());
                                g.drawImage(this.images[7], (240 - this.images[7].getWidth()) / 2, this.images[1].getHeight(), 20);
                                drawSelector(g, 10);
                                if (this.menuSlide >= 11) {
                                    g.setClip((((240 - this.images[7].getWidth()) / 2) - 2) + this.menuSlide, this.images[1].getHeight(), 11, this.images[7].getHeight());
                                    g.drawImage(this.images[7], ((((240 - this.images[7].getWidth()) / 2) - 2) + 11) + this.menuSlide, this.images[1].getHeight(), 24);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                    case 2:
                        GameUtil.resetClip(g);
                        // Phase 0 marks the enemy at current, phase 1 shows only its details, and
                        // other phases add nothing.
                        if (this.phase == 0) {
                            g.drawImage(this.images[3], this.enemyPositions[this.current][0], this.enemyPositions[this.current][1] - this.enemyUnits[this.current].sprite.getHeight(), 33);
                            drawCardDetail(g, this.current);
                            return;
                        } else if (this.phase == 1) {
                            drawCardDetail(g, this.current);
                            return;
                        } else {
                            return;
                        }
                    case 3:
                        GameUtil.resetClip(g);
                        switch (this.subState) {
                            case 0:
                                drawUnitBars(g);
                                g.setColor(16770816);
                                GameUtil.resetClip(g);
                                g.setColor(8079122);
                                g.fillRect(40, 100, 160, 123);
                                this.skillCount = this.battle.skills[this.unitIds[this.cursor]].length;
                                // With no skills, only the empty box and its frame are drawn.
                                if (this.skillCount != 0) {
                                    if (this.skillCount <= 3) {
                                        for (int i = 0; i < this.skillCount; i++) {
                                            g.setColor(16114458);
                                            g.drawString(this.battle.skills[this.unitIds[this.cursor]][i].nameText, 120, 110 + (i * 30), 17);
                                        }
                                        g.setColor(16114458);
                                        // Rows sit 30 pixels apart from y 110. The highlight bar
                                        // starts 3 pixels above its row and is 25 pixels high.
                                        g.fillRect(40, (110 + (this.phase * 30)) - 3, 160, 25);
                                        g.setColor(0);
                                        // The highlighted skill is phase + scrollOffset, while the
                                        // rows above ignore scrollOffset. So with three or fewer
                                        // skills, scrollOffset has to be 0 and phase must stay
                                        // below skillCount.
                                        g.drawString(this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].nameText, 120, 110 + (this.phase * 30), 17);
                                        g.setColor(5778182);
                                        g.fillRect(40, 197, 160, 25);
                                        String costLabel = new StringBuffer().append(this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].costText).append("，").toString();
                                        // scroll the description when it is wider than the screen
                                        if (((costLabel.length() + this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].description.length()) * 23) > 240) {
                                            // Text width is estimated at 23 pixels per character
                                            // and drawn from x = 20 - frameCounter. Once it has
                                            // moved 20 pixels past its overflow, frameCounter
                                            // jumps to -240 so the text re-enters from x = 260.
                                            // Example: 20 characters give 460 pixels, so the reset
                                            // comes when frameCounter passes 240.
                                            this.frameCounter++;
                                            if (this.frameCounter > (((costLabel.length() + this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].description.length()) * 23) - 240) + 20) {
                                                this.frameCounter = -240;
                                            }
                                            g.setColor(16770816);
                                            g.drawString(new StringBuffer().append(costLabel).append(this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].description).toString(), 20 - this.frameCounter, 6, 20);
                                        } else {
                                            g.setColor(16770816);
                                            g.drawString(new StringBuffer().append(costLabel).append(this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].description).toString(), 120, 6, 17);
                                        }
                                    } else {
                                        // More than three skills show a window of three starting
                                        // at scrollOffset. phase is the row in that window (0 to
                                        // 2), so scrollOffset + 2 must stay below skillCount.
                                        int i = 0;
                                        while (i < 3) {
                                            g.setColor(16114458);
                                            g.drawString(this.battle.skills[this.unitIds[this.cursor]][i + this.scrollOffset].nameText, 120, 110 + (i * 30), 17);
                                            i++;
                                        }
                                        g.setColor(16114458);
                                        g.fillRect(40, (110 + (this.phase * 30)) - 3, 160, 25);
                                        g.setColor(0);
                                        g.drawString(this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].nameText, 120, 110 + (this.phase * 30), 17);
                                        g.setColor(5778182);
                                        g.fillRect(40, 197, 160, 25);
                                        String costLabel = new StringBuffer().append(this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].costText).append(",").toString();
                                        if (((costLabel.length() + this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].description.length()) * 23) > 240) {
                                            this.frameCounter++;
                                            if (this.frameCounter > (((costLabel.length() + this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].description.length()) * 23) - 240) + 20) {
                                                this.frameCounter = -240;
                                            }
                                            g.setColor(16770816);
                                            g.drawString(new StringBuffer().append(costLabel).append(this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].description).toString(), 20 - this.frameCounter, 6, 20);
                                        } else {
                                            g.setColor(16770816);
                                            g.drawString(new StringBuffer().append(costLabel).append(this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].description).toString(), 120, 6, 17);
                                        }
                                    }
                                }
                                drawDecor(g, 40, 220, 200, 220);
                                GameUtil.drawBorder(g, this.bgImages, 40, 100, 160, 123);
                                return;
                            case 1:
                                if (this.actionPhase == 0) {
                                    // One marker is drawn per target in
                                    // targetIndices[0..targetCount-1], only while actionPhase is
                                    // 0. The details panel always shows targetIndices[0], so the
                                    // array must not be empty.
                                    for (int i = 0; i < this.targetCount; i++) {
                                        g.drawImage(this.images[3], this.enemyPositions[this.targetIndices[i]][0], this.enemyPositions[this.targetIndices[i]][1] - this.enemyUnits[this.targetIndices[i]].sprite.getHeight(), 33);
                                    }
                                }
                                drawCardDetail(g, this.targetIndices[0]);
                                return;
                            case 2:
                                if (this.actionPhase == 0) {
                                    for (int i = 0; i < this.targetCount; i++) {
                                        g.drawImage(this.images[3], this.playerPositions[this.targetIndices[i]][0], this.playerPositions[this.targetIndices[i]][1] - this.playerUnits[this.targetIndices[i]].sprite.getHeight(), 33);
                                    }
                                }
                                drawUnitBars(g);
                                return;
                            case 3:
                                GameUtil.resetClip(g);
                                GameUtil.drawPanel(g, this.bgImages, 8079122, 40, 145, 160, 35);
                                g.setColor(16770816);
                                g.drawString("霸气不足", 120, 150, 17);
                                return;
                            case 4:
                                GameUtil.resetClip(g);
                                GameUtil.drawPanel(g, this.bgImages, 8079122, 40, 145, 160, 35);
                                g.setColor(16770816);
                                g.drawString("怒气不足", 120, 150, 17);
                                return;
                            case 5:
                                GameUtil.resetClip(g);
                                GameUtil.drawPanel(g, this.bgImages, 8079122, 40, 145, 160, 35);
                                g.setColor(16770816);
                                g.drawString("中了封技能卡", 120, 150, 17);
                                return;
                            case 7:
                                GameUtil.resetClip(g);
                                GameUtil.drawPanel(g, this.bgImages, 8079122, 40, 145, 160, 35);
                                g.setColor(16770816);
                                g.drawString("未习得技能", 120, 150, 17);
                                return;
                            default:
                                return;
                        }
                    case 4:
                        drawItemPanel(g);
                        return;
                    case 5:
                        drawBuyPanel(g);
                        return;
                    case 7:
                        drawCardPanel(g);
                        return;
                    case 8:
                        drawUnitBars(g);
                        return;
                    case 9:
                        // enemyStep 0 or 1 shows the details for activeUnit. Any other value shows
                        // the unit bars.
                        if (this.enemyStep == 0 || this.enemyStep == 1) {
                            drawCardDetail(g, this.activeUnit);
                            return;
                        } else {
                            drawUnitBars(g);
                            return;
                        }
                    case 10:
                        drawResult(g);
                        return;
                    case 11:
                        GameUtil.resetClip(g);
                        GameUtil.drawPanel(g, this.bgImages, 8079122, 40, 145, 160, 35);
                        g.setColor(16770816);
                        g.drawString("战斗失败", 120, 150, 17);
                        return;
                    case 12:
                        GameUtil.resetClip(g);
                        GameUtil.drawPanel(g, this.bgImages, 8079122, 40, 145, 160, 35);
                        GameUtil.drawOutlinedText(g, "战斗胜利", 120, 150, 0, 16770816, 17);
                        return;
                    case 6:
                    case 13:
                        return;
                    default:
                        return;
                }
            }
        } catch (RuntimeException e) {
            GameUtil.log("画出错" + e);
        }
    }

    private void drawUnitDetail(Graphics graphics, int unitSlot) {
        GameUtil.resetClip(graphics);
        Point portraitData = new Point(BattleHost.heroSpritePaths(this.unitIds[unitSlot])[0], BattleHost.heroSpritePaths(this.unitIds[unitSlot])[1]);
        BattleUnit portrait = new BattleUnit(portraitData, 4, 0, 315);
        portrait.setAnimation(4);
        portrait.draw(graphics, 0, 0);
        graphics.setColor(16770816);
        graphics.drawString(this.battle.names[this.unitIds[unitSlot]], 120, 6, 17);
        // "hp/" is anchored TOP|RIGHT (24) and the max value TOP|LEFT (20) at the same x, so the
        // slash stays at the bar's centre whatever the digit counts.
        GameUtil.drawNumber(graphics, "" + this.battle.getHp(this.unitIds[unitSlot]) + "/", this.images[6], 113 + (this.images[11].getWidth() >> 1), 280 - this.images[11].getHeight() / 3 - 7, 24);
        GameUtil.drawNumber(graphics, "" + this.battle.getMaxHp(this.unitIds[unitSlot]), this.images[6], 113 + (this.images[11].getWidth() >> 1), 280 - this.images[11].getHeight() / 3 - 7, 20);
        // images[11] is three equal horizontal strips: HP fill on top, MP fill in the middle,
        // empty track at the bottom. The track is drawn first and the fill over it. Anchor 36 is
        // BOTTOM|LEFT, so both share the same bottom edge.
        GameUtil.drawRegion(graphics, this.images[11], 113, 280, 0, (this.images[11].getHeight() / 3) << 1, this.images[11].getWidth(), this.images[11].getHeight() / 3, 36);
        // Fill width is full width * hp / maxHp, multiplied before dividing so integer division
        // keeps precision: a 90 px bar at 30/120 HP gives 22 px. A maxHp of 0 throws
        // ArithmeticException.
        GameUtil.drawRegion(graphics, this.images[11], 113, 280, 0, 0, this.images[11].getWidth() * this.battle.getHp(this.unitIds[unitSlot]) / this.battle.getMaxHp(this.unitIds[unitSlot]), this.images[11].getHeight() / 3, 36);
        GameUtil.drawNumber(graphics, "" + this.battle.getMp(this.unitIds[unitSlot]) + "/", this.images[6], 113 + (this.images[11].getWidth() >> 1), 300 - this.images[11].getHeight() / 3 - 7, 24);
        GameUtil.drawNumber(graphics, "" + this.battle.getMaxMp(this.unitIds[unitSlot]), this.images[6], 113 + (this.images[11].getWidth() >> 1), 300 - this.images[11].getHeight() / 3 - 7, 20);
        GameUtil.drawRegion(graphics, this.images[11], 113, 300, 0, (this.images[11].getHeight() / 3) << 1, this.images[11].getWidth(), this.images[11].getHeight() / 3, 36);
        GameUtil.drawRegion(graphics, this.images[11], 113, 300, 0, this.images[11].getHeight() / 3, this.images[11].getWidth() * this.battle.getMp(this.unitIds[unitSlot]) / this.battle.getMaxMp(this.unitIds[unitSlot]), this.images[11].getHeight() / 3, 36);
        graphics.drawImage(this.images[10], 93, 305, 36);
        // The right half of images[13] is the empty gauge; the left half is the fill drawn over
        // it.
        GameUtil.drawRegion(graphics, this.images[13], 195, 299, this.images[13].getWidth() / 2, 0, this.images[13].getWidth() / 2, this.images[13].getHeight(), 36);
        // rage gauge fills from the bottom, rage is a percentage
        GameUtil.drawRegion(graphics, this.images[13], 195, 299, 0, this.images[13].getHeight() - this.images[13].getHeight() * this.battle.getRage(this.unitIds[unitSlot]) / 100, this.images[13].getWidth() / 2, this.images[13].getHeight() * this.battle.getRage(this.unitIds[unitSlot]) / 100, 36);
        // images[12] is drawn after the gauge so it sits on top of it.
        graphics.drawImage(this.images[12], 182, 299, 36);
        GameUtil.drawNumber(graphics, "" + this.battle.getRage(this.unitIds[unitSlot]), this.images[6], 212, 290, 20);
    }

    private void drawCardDetail(Graphics graphics, int cardIndex) {
        GameUtil.resetClip(graphics);
        graphics.setColor(16770816);
        if (this.hideDetails) {
            graphics.drawString(this.monsters[cardIndex].name, 120, 6, 17);
        } else {
            graphics.drawString(this.monsters[cardIndex].name + " 等级" + this.monsters[cardIndex].level, 120, 6, 17);
        }
        GameUtil.drawNumber(graphics, "" + this.monsters[cardIndex].hp + "/", this.images[6], 48 + (this.images[11].getWidth() >> 1), 290 - this.images[11].getHeight() / 3 - 7, 24);
        GameUtil.drawNumber(graphics, "" + this.monsters[cardIndex].maxHp, this.images[6], 48 + (this.images[11].getWidth() >> 1), 290 - this.images[11].getHeight() / 3 - 7, 20);
        GameUtil.drawRegion(graphics, this.images[11], 48, 290, 0, (this.images[11].getHeight() / 3) << 1, this.images[11].getWidth(), this.images[11].getHeight() / 3, 36);
        GameUtil.drawRegion(graphics, this.images[11], 48, 290, 0, 0, this.images[11].getWidth() * this.monsters[cardIndex].hp / this.monsters[cardIndex].maxHp, this.images[11].getHeight() / 3, 36);
        // Only the top half of images[10] is shown here.
        GameUtil.drawRegion(graphics, this.images[10], 28, 294, 0, 0, this.images[10].getWidth(), this.images[10].getHeight() >> 1, 36);
    }

    private void drawDecor(Graphics graphics, int line, int y, int sprite, int usage) {
        graphics.drawImage(this.images[19], 45, 218, 36);
        graphics.drawImage(this.images[20], 195, 218, 40);
    }

    private void drawUnitBars(Graphics graphics) {
        GameUtil.resetClip(graphics);
        for (int i = 0; i < this.unitCount; i++) {
            // images[18] holds four portraits stacked vertically, picked by unit id, so unitIds
            // values must lie in 0 to 3. Columns are 80 px apart, giving bar x of 10, 90, 170 for
            // three units.
            GameUtil.drawRegion(graphics, this.images[18], 14 + i * 80, 277, 0, this.unitIds[i] * this.images[18].getHeight() / 4, this.images[18].getWidth(), this.images[18].getHeight() / 4, 36);
            GameUtil.drawNumber(graphics, "" + this.battle.getHp(this.unitIds[i]) + "/", this.images[6], 10 + i * 80 + (this.images[14].getWidth() >> 1), 321 - this.images[14].getHeight() - 7 - 10, 24);
            GameUtil.drawNumber(graphics, "" + this.battle.getMaxHp(this.unitIds[i]), this.images[6], 10 + i * 80 + (this.images[14].getWidth() >> 1), 321 - this.images[14].getHeight() - 7 - 10, 20);
            GameUtil.drawRegion(graphics, this.images[14], 10 + i * 80, 320 - (this.images[14].getHeight() << 1) / 3 - 10, 0, (this.images[14].getHeight() << 1) / 3, this.images[14].getWidth(), this.images[14].getHeight() / 3, 36);
            GameUtil.drawRegion(graphics, this.images[14], 10 + i * 80, 320 - (this.images[14].getHeight() << 1) / 3 - 10, 0, 0, this.images[14].getWidth() * this.battle.getHp(this.unitIds[i]) / this.battle.getMaxHp(this.unitIds[i]), this.images[14].getHeight() / 3, 36);
            GameUtil.drawNumber(graphics, "" + this.battle.getMp(this.unitIds[i]) + "/", this.images[6], 10 + i * 80 + (this.images[14].getWidth() >> 1), 318 - this.images[14].getHeight() / 3 - 7 - 10, 24);
            GameUtil.drawNumber(graphics, "" + this.battle.getMaxMp(this.unitIds[i]), this.images[6], 10 + i * 80 + (this.images[14].getWidth() >> 1), 318 - this.images[14].getHeight() / 3 - 7 - 10, 20);
            GameUtil.drawRegion(graphics, this.images[14], 10 + i * 80, 308, 0, (this.images[14].getHeight() << 1) / 3, this.images[14].getWidth(), this.images[14].getHeight() / 3, 36);
            GameUtil.drawRegion(graphics, this.images[14], 10 + i * 80, 308, 0, this.images[14].getHeight() / 3, this.images[14].getWidth() * this.battle.getMp(this.unitIds[i]) / this.battle.getMaxMp(this.unitIds[i]), this.images[14].getHeight() / 3, 36);
        }
    }

    private void drawSelector(Graphics graphics, int selectedIndex) {
        // bobFrame advances on every call, cycling 0 to 3. The selected icon dips 0 to 3 px and
        // repeats every four frames. An index matching no slot leaves every icon still.
        this.bobFrame++;
        if (this.bobFrame > 3) {
            this.bobFrame = 0;
        }
        // The wide layout shows 7 icons from x 24, otherwise 6 from x 37. All are spaced by the
        // width of images[21], so the icons must share that width. Anchor 6 is VCENTER|LEFT.
        if (this.wideLayout) {
            for (int slot = 0; slot < 7; slot++) {
                if (slot == selectedIndex) {
                    graphics.drawImage(this.images[slot + 21], 24 + slot * this.images[21].getWidth(), this.images[1].getHeight() + this.images[7].getHeight() / 2 - 2 + this.bobFrame, 6);
                } else {
                    graphics.drawImage(this.images[slot + 21], 24 + slot * this.images[21].getWidth(), this.images[1].getHeight() + this.images[7].getHeight() / 2 - 2, 6);
                }
            }
            return;
        }
        for (int slot = 0; slot < 6; slot++) {
            if (slot == selectedIndex) {
                graphics.drawImage(this.images[slot + 21], 37 + slot * this.images[21].getWidth(), this.images[1].getHeight() + this.images[7].getHeight() / 2 - 2 + this.bobFrame, 6);
            } else {
                graphics.drawImage(this.images[slot + 21], 37 + slot * this.images[21].getWidth(), this.images[1].getHeight() + this.images[7].getHeight() / 2 - 2, 6);
            }
        }
    }

    private void drawStatChange(Graphics graphics, int statId, int value, int x, int y) {
        GameUtil.resetClip(graphics);
        // Popups are drawn 20 px left of the given point.
        int x2 = x - 20;
        // statId 0 and 2 draw a loss in the digit sets images[15] and images[17], and 3 draws a
        // gain in images[15]. Id 1 draws a fixed image and ignores value, and any other id draws
        // nothing.
        if (statId == 0) {
            GameUtil.drawNumber(graphics, "-" + value, this.images[15], x2, y, 20);
            return;
        } else if (statId == 1) {
            graphics.drawImage(this.images[16], x2, y, 0);
            return;
        } else if (statId == 2) {
            GameUtil.drawNumber(graphics, "-" + value, this.images[17], x2, y, 20);
            return;
        } else if (statId == 3) {
            GameUtil.drawNumber(graphics, "+" + value, this.images[15], x2, y, 20);
            return;
        }
    }

    private void drawResult(Graphics graphics) {
        switch (this.phase) {
            case 0:
                // With up to two rewards the panel grows with the count n: top = 160 - (10 +
                // 10*(n+1)), height = 20 + 20*(n+2). For n = 2 the top is 120, the height 100, and
                // rows fall at 155, 175, 195, the same as the scrolled layout.
                if (this.dropCount <= 2) {
                    GameUtil.drawPanel(graphics, this.bgImages, 8079122, 20, 160 - (10 + 10 * (this.dropCount + 1)), 200, 20 + 20 * (this.dropCount + 2));
                    GameUtil.drawOutlinedText(graphics, "战斗奖励", 120, 160 - (10 + 10 * (this.dropCount + 1)) + 5, 0, 16770816, 17);
                    graphics.setColor(15988744);
                    graphics.drawString("获得金钱:" + this.goldEarned, 120, 160 - (10 + 10 * (this.dropCount + 1)) + 15 + 20, 17);
                    // hideDetails hides only the item rows; the gold line is always drawn.
                    if (!this.hideDetails) {
                        for (int k = 0; k < this.dropCount; k++) {
                            // item id 50 is the strengthening stone
                            if (this.drops[k][0] != 50) {
                                // Each drops row is {item id, count}. The stone's name is
                                // written out rather than taken from Item.
                                Item item = new Item(this.drops[k][0], 0);
                                graphics.setColor(15988744);
                                graphics.drawString("获得物品:" + item.name + "x" + this.drops[k][1], 120, 160 - (10 + 10 * (this.dropCount + 1)) + 15 + 20 * (k + 2), 17);
                            } else {
                                graphics.setColor(15988744);
                                graphics.drawString("获得物品:强化石头x" + this.drops[k][1], 120, 160 - (10 + 10 * (this.dropCount + 1)) + 15 + 20 * (k + 2), 17);
                            }
                        }
                    }
                } else {
                    GameUtil.drawPanel(graphics, this.bgImages, 8079122, 20, 120, 200, 120);
                    GameUtil.drawOutlinedText(graphics, "战斗奖励", 120, 125, 0, 16770816, 17);
                    // more than two rewards: a three-line window scrolled by dropScroll
                    for (int k = 0; k < 3; k++) {
                        // At dropScroll 0 the gold line and the first two items are shown. At dropScroll
                        // n > 0 the gold line scrolls off and items n-1 to n+1 sit at y 155, 175,
                        // 195, so drops must have a row at index dropScroll + 1.
                        if (this.dropScroll == 0) {
                            graphics.setColor(15988744);
                            graphics.drawString("获得金钱:" + this.goldEarned, 120, 155, 17);
                            if (!this.hideDetails) {
                                if (this.drops[0][0] != 50) {
                                    Item item = new Item(this.drops[0][0], 0);
                                    graphics.setColor(15988744);
                                    graphics.drawString("获得物品:" + item.name + "x" + this.drops[0][1], 120, 175, 17);
                                } else {
                                    graphics.setColor(15988744);
                                    graphics.drawString("获得物品:强化石头x" + this.drops[0][1], 120, 175, 17);
                                }
                                if (this.drops[1][0] != 50) {
                                    Item item = new Item(this.drops[1][0], 0);
                                    graphics.setColor(15988744);
                                    graphics.drawString("获得物品:" + item.name + "x" + this.drops[1][1], 120, 195, 17);
                                } else {
                                    graphics.setColor(15988744);
                                    graphics.drawString("获得物品:强化石头x" + this.drops[1][1], 120, 195, 17);
                                }
                            }
                        } else if (!this.hideDetails) {
                            if (this.drops[k + this.dropScroll - 1][0] != 50) {
                                Item item = new Item(this.drops[k + this.dropScroll - 1][0], 0);
                                graphics.setColor(15988744);
                                graphics.drawString("获得物品:" + item.name + "x" + this.drops[k + this.dropScroll - 1][1], 120, 135 + 20 * (k + 2 - 1), 17);
                            } else {
                                graphics.setColor(15988744);
                                graphics.drawString("获得物品:强化石头x" + this.drops[k + this.dropScroll - 1][1], 120, 135 + 20 * (k + 2 - 1), 17);
                            }
                        }
                    }
                }
                break;
            case 1:
                // Same sizing as the reward panel, counting units instead. playerUnits[k] and
                // unitIds[k] describe the same party member.
                GameUtil.drawPanel(graphics, this.bgImages, 8079122, 20, 160 - (10 + 10 * (this.unitCount + 1)), 200, 20 + 20 * (this.unitCount + 2));
                GameUtil.drawOutlinedText(graphics, "战斗获得经验", 120, 160 - (10 + 10 * (this.unitCount + 1)) + 5, 0, 16770816, 17);
                for (int k = 0; k < this.unitCount; k++) {
                    graphics.setColor(15988744);
                    graphics.drawString(this.battle.names[this.unitIds[k]] + "获得:" + this.playerUnits[k].gainedExp, 120, 160 - (10 + 10 * (this.unitCount + 1)) + 15 + 20 * (k + 1), 17);
                }
                break;
            case 2:
                // levelUps[levelUpIndex] holds three values: [0] is the party slot indexing
                // unitIds and playerUnits, [1] is 0 when a skill was learned, and [2] is that
                // skill's column in skillIds.
                drawLevelUp(this.levelUpIndex, graphics);
                break;
            default:
                break;
        }
    }

    private void drawLevelUp(int pIndex, Graphics g) {
        // A unit with no HP left in the battle skips the rising icon and goes straight to the
        // panel.
        if (this.battle.getHp(this.unitIds[this.levelUps[pIndex][0]]) > 0) {
            this.levelUpIconTimer++;
            // The effect starts only on the frame the timer reaches 1, so it fires once per unit
            // until the timer is set back to 0.
            if (this.levelUpIconTimer == 1) {
                spawnUnit(this.cursor, 5, 2, 1, this.playerUnits[this.levelUps[pIndex][0]].posX, this.playerUnits[this.levelUps[pIndex][0]].posY, true);
            }
            if (!this.playerUnits[this.levelUps[pIndex][0]].isActionDone()) {
                // The icon rises 2 px per frame and holds 30 px up from frame 15, where both
                // formulas give the same height.
                if (this.levelUpIconTimer >= 15) {
                    g.drawImage(this.images[9], this.playerUnits[this.levelUps[pIndex][0]].posX - 20, (this.playerUnits[this.levelUps[pIndex][0]].posY - 45) - 30, 0);
                } else {
                    g.drawImage(this.images[9], this.playerUnits[this.levelUps[pIndex][0]].posX - 20, (this.playerUnits[this.levelUps[pIndex][0]].posY - 45) - (this.levelUpIconTimer << 1), 0);
                }
            } else {
                this.playerUnits[this.levelUps[pIndex][0]].setAnimation(0);
                // levelUpShown is never cleared here, so once set the panel is drawn on every later
                // call.
                this.levelUpShown = true;
            }
        } else {
            this.levelUpShown = true;
        }
        if (this.levelUpShown) {
            // stat gains are revealed one by one as the timer advances
            this.levelUpTimer++;
            // Line height is one CJK glyph plus 3 px, and the panel is eight lines tall. Its top
            // sits half a line above the first text row at 80. A 12 px glyph gives lineHeight =
            // 15 and a panel from y 73, 120 px tall.
            int lineHeight = BattleHost.font.stringWidth("笑") + 3;
            int panelHeight = lineHeight << 3;
            int panelTop = 80 - lineHeight / 2;
            g.setColor(8079122);
            g.fillRect(12, panelTop, 136, panelHeight);
            GameUtil.drawOutlinedText(g, this.battle.names[this.unitIds[this.levelUps[pIndex][0]]] + "升级", 20, 80 + 0, 0, 16770816, 20);
            g.setColor(16770816);
            g.drawString("" + this.playerUnits[this.levelUps[pIndex][0]].level + "级->" + this.battle.getLevel(this.unitIds[this.levelUps[pIndex][0]]) + "级", 20, 80 + lineHeight, 20);
            // levels is the number of levels gained: the battle's current level minus the level
            // playerUnits still holds. Each row shows levels times one growth column: 13 attack,
            // 15 HP, 16 霸气, 14 defense. Going from level 5 to 7 with growth 4 shows +8.
            int levels = this.battle.getLevel(this.unitIds[this.levelUps[pIndex][0]]) - this.playerUnits[this.levelUps[pIndex][0]].level;
            // Rows appear one by one, every 6 frames after the panel opens, with the learned skill
            // last after 30.
            if (this.levelUpTimer > 6) {
                GameUtil.drawOutlinedText(g, "攻击", 20, 80 + (lineHeight << 1), 0, 16770816, 20);
                GameUtil.drawOutlinedText(g, "+" + levels * this.battle.growthTable[this.unitIds[this.levelUps[pIndex][0]]][13], 60, 80 + (lineHeight << 1), 0, 16770816, 20);
            }
            if (this.levelUpTimer > 12) {
                GameUtil.drawOutlinedText(g, "生命", 20, 80 + lineHeight * 3, 0, 16770816, 20);
                GameUtil.drawOutlinedText(g, "+" + levels * this.battle.growthTable[this.unitIds[this.levelUps[pIndex][0]]][15], 60, 80 + lineHeight * 3, 0, 16770816, 20);
            }
            if (this.levelUpTimer > 18) {
                GameUtil.drawOutlinedText(g, "霸气", 20, 80 + (lineHeight << 2), 0, 16770816, 20);
                GameUtil.drawOutlinedText(g, "+" + levels * this.battle.growthTable[this.unitIds[this.levelUps[pIndex][0]]][16], 60, 80 + (lineHeight << 2), 0, 16770816, 20);
            }
            if (this.levelUpTimer > 24) {
                GameUtil.drawOutlinedText(g, "防御", 20, 80 + lineHeight * 5, 0, 16770816, 20);
                GameUtil.drawOutlinedText(g, "+" + levels * this.battle.growthTable[this.unitIds[this.levelUps[pIndex][0]]][14], 60, 80 + lineHeight * 5, 0, 16770816, 20);
            }
            if (this.levelUpTimer > 30 && this.levelUps[pIndex][1] == 0) {
                SkillInfo learnedSkill = new SkillInfo(Battle.skillIds[this.unitIds[this.levelUps[pIndex][0]]][this.levelUps[pIndex][2]], this.battle.skillLevels[this.unitIds[this.levelUps[pIndex][0]]][this.levelUps[pIndex][2]]);
                g.setColor(16770816);
                g.drawString("习得" + learnedSkill.nameText, 20, 80 + lineHeight * 6, 20);
            }
            // The border is drawn last so it sits over the filled rectangle.
            GameUtil.drawBorder(g, this.bgImages, 12, panelTop, 136, panelHeight);
        }
    }

    /**
     * Highlighted row within the visible list window. Rows are 30 px apart from y 110, so with
     * three visible rows the value stays between 0 and 2.
     */
    /**
     * Index of the first visible list entry. The selected entry is always phase + scrollOffset.
     */
    /**
     * Result shown by the purchase message in drawBuyPanel: 0, 1 and 2 each pick a message, and
     * any other value shows an empty frame.
     */
    // horizontal scroll offset for descriptions wider than the screen


    /**
     * subState picks the screen: 0 is the goods list, 1 is the quantity and total dialog, and
     * 2 is the purchase result message.
     */
    private void drawBuyPanel(Graphics graphics) {
        graphics.setColor(16770816);
        drawUnitBars(graphics);
        switch (subState) {
            case 0: {
                GameUtil.resetClip(graphics);
                graphics.setColor(8079122);
                graphics.fillRect(40, 100, 160, 123);
                for (int i = 0; i < 3; ++i) {
                    graphics.setColor(16114458);
                    // Always draws three rows, so cards must hold at least scrollOffset + 3
                    // entries.
                    graphics.drawString(shopGoods.medicines[i + scrollOffset].name, 120, 110 + i * 30, 17);
                }
                graphics.setColor(16114458);
                // The highlight is filled after the rows and covers the selected row's text, so
                // that row is redrawn in black on top of it.
                graphics.fillRect(40, 110 + 30 * phase - 3, 160, 25);
                graphics.setColor(0);
                graphics.drawString(shopGoods.medicines[phase + scrollOffset].name, 120, 110 + 30 * phase, 17);
                graphics.setColor(5778182);
                graphics.fillRect(40, 197, 160, 25);
                graphics.setColor(16114458);
                graphics.drawString(shopGoods.medicines[phase + scrollOffset].price + " \u4e24", 120, 200, 17);
                // Width is estimated at 23 px per character. Text wider than the 240 px screen
                // scrolls as a marquee, and shorter text is centred.
                if (shopGoods.medicines[phase + scrollOffset].description.length() * 23 > 240) {
                    frameCounter++;
                    // Wraps once the text's right edge has moved 20 px past the left side. For 12
                    // characters (276 px) it resets when frameCounter passes 56. At -240 the text
                    // starts at x = 260, just off the right edge, and scrolls back in.
                    if (frameCounter > shopGoods.medicines[phase + scrollOffset].description.length() * 23 - 240 + 20) {
                        frameCounter = -240;
                    }
                    graphics.setColor(16770816);
                    graphics.drawString(shopGoods.medicines[phase + scrollOffset].description, 20 - frameCounter, 6, 20);
                } else {
                    graphics.setColor(16770816);
                    graphics.drawString(shopGoods.medicines[phase + scrollOffset].description, 120, 6, 17);
                }
                // The frame is drawn last so its border sits over the filled panel.
                drawDecor(graphics, 40, 220, 200, 220);
                GameUtil.drawBorder(graphics, bgImages, 40, 100, 160, 123);
                break;
            }
            case 1: {
                GameUtil.resetClip(graphics);
                graphics.setColor(8079122);
                graphics.fillRect(40, 85, 160, 153);
                graphics.setColor(16770816);
                graphics.drawString(shopGoods.medicines[phase + scrollOffset].name, 120, 95, 17);
                graphics.setColor(16114458);
                graphics.fillRect(40, 122, 160, 25);
                graphics.setColor(1192013);
                // quantity is shown here as the chosen quantity.
                graphics.drawString(quantity + "\u4e2a", 120, 125, 17);
                graphics.setColor(16770816);
                graphics.drawString("\u603b\u4ef7\uff1a" + shopGoods.medicines[phase + scrollOffset].price * quantity + "\u4e24", 120, 155, 17);
                graphics.setColor(16770816);
                graphics.drawString("\u91d1\u94b1\uff1a" + battle.gold + "\u4e24", 120, 185, 17);
                graphics.setColor(5778182);
                graphics.fillRect(42, 212, 156, 25);
                graphics.setColor(16770816);
                // Two labels share one bar: the first is left-anchored at its left end and the
                // second is right-anchored at its right end.
                graphics.drawString("\u786e\u5b9a", 45, 215, 20);
                graphics.drawString("\u53d6\u6d88", 195, 215, 24);
                graphics.setColor(16770816);
                graphics.drawString(shopGoods.medicines[phase + scrollOffset].description, 120, 6, 17);
                GameUtil.drawBorder(graphics, bgImages, 40, 85, 160, 153);
                break;
            }
            case 2: {
                GameUtil.resetClip(graphics);
                GameUtil.drawPanel(graphics, bgImages, 8079122, 40, 145, 160, 35);
                graphics.setColor(16770816);
                if (purchaseResult == 0) {
                    graphics.drawString("\u8d2d\u4e70\u6210\u529f", 120, 150, 17);
                    break;
                }
                if (purchaseResult == 1) {
                    graphics.drawString("\u91d1\u94b1\u4e0d\u591f", 120, 150, 17);
                    break;
                }
                if (purchaseResult == 2) {
                    graphics.drawString("\u8d85\u8fc7\u6700\u5927\u643a\u5e26\u6570\u91cf", 120, 150, 17);
                    break;
                }
            }
        }
    }

    /**
     * subState -2 lists cards in the bag. -4 and 14 show messages. -1 marks who a card
     * affects: the party while effectStep is 0, and enemy targets otherwise.
     */
    private void drawCardPanel(Graphics graphics) {
        GameUtil.resetClip(graphics);
        switch (subState) {
            case -2: {
                drawUnitBars(graphics);
                graphics.setColor(16770816);
                GameUtil.resetClip(graphics);
                graphics.setColor(8079122);
                graphics.fillRect(40, 100, 160, 123);
                // A null card array draws only the empty panel and frame.
                if (battle.bag.battleCards != null) {
                    // With three or fewer cards every card gets a row, drawn from index 0. Longer
                    // lists show three rows starting at scrollOffset.
                    if (battle.bag.battleCards.length <= 3) {
                        for (int i = 0; i < battle.bag.battleCards.length; ++i) {
                            graphics.setColor(16114458);
                            graphics.drawString(battle.bag.battleCards[i].displayName, 120, 110 + i * 30, 17);
                        }
                        graphics.setColor(16114458);
                        // This highlight and the bottom bar are 30 px tall, while the shop panel
                        // uses 25 px.
                        graphics.fillRect(40, 110 + 30 * phase - 3, 160, 30);
                        graphics.setColor(0);
                        graphics.drawString(battle.bag.battleCards[phase + scrollOffset].displayName, 120, 110 + 30 * phase, 17);
                        graphics.setColor(5778182);
                        graphics.fillRect(40, 192, 160, 30);
                        graphics.setColor(16770816);
                        graphics.drawString(battle.bag.battleCards[phase + scrollOffset].count + "\u4e2a", 120, 195, 17);
                        if (battle.bag.battleCards[phase + scrollOffset].cardInfo.length() * 23 > 240) {
                            frameCounter++;
                            if (frameCounter > battle.bag.battleCards[phase + scrollOffset].cardInfo.length() * 23 - 240 + 20) {
                                frameCounter = -240;
                            }
                            graphics.setColor(16770816);
                            graphics.drawString(battle.bag.battleCards[phase + scrollOffset].cardInfo, 20 - frameCounter, 6, 20);
                        } else {
                            graphics.setColor(16770816);
                            graphics.drawString(battle.bag.battleCards[phase + scrollOffset].cardInfo, 120, 6, 17);
                        }
                    } else {
                        for (int i = 0; i < 3; ++i) {
                            graphics.setColor(16114458);
                            graphics.drawString(battle.bag.battleCards[i + scrollOffset].displayName, 120, 110 + i * 30, 17);
                        }
                        graphics.setColor(16114458);
                        graphics.fillRect(40, 110 + 30 * phase - 3, 160, 30);
                        graphics.setColor(0);
                        graphics.drawString(battle.bag.battleCards[phase + scrollOffset].displayName, 120, 110 + 30 * phase, 17);
                        graphics.setColor(5778182);
                        graphics.fillRect(40, 192, 160, 30);
                        graphics.setColor(16770816);
                        graphics.drawString(battle.bag.battleCards[phase + scrollOffset].count + "\u4e2a", 120, 195, 17);
                        if (battle.bag.battleCards[phase + scrollOffset].cardInfo.length() * 23 > 240) {
                            frameCounter++;
                            if (frameCounter > battle.bag.battleCards[phase + scrollOffset].cardInfo.length() * 23 - 240 + 20) {
                                frameCounter = -240;
                            }
                            graphics.setColor(16770816);
                            graphics.drawString(battle.bag.battleCards[phase + scrollOffset].cardInfo, 20 - frameCounter, 6, 20);
                        } else {
                            graphics.setColor(16770816);
                            graphics.drawString(battle.bag.battleCards[phase + scrollOffset].cardInfo, 120, 6, 17);
                        }
                    }
                }
                drawDecor(graphics, 40, 220, 200, 220);
                GameUtil.drawBorder(graphics, bgImages, 40, 100, 160, 123);
                break;
            }
            case -4: {
                // Any nonzero effectStep draws nothing in this case.
                if (effectStep == 0) {
                    GameUtil.resetClip(graphics);
                    GameUtil.drawPanel(graphics, bgImages, 8079122, 40, 145, 160, 35);
                    graphics.setColor(0);
                    graphics.drawString("\u4e0d\u80fd\u4f7f\u7528\u5361\u7247", 120, 150, 17);
                    break;
                }
                break;
            }
            case 14: {
                if (effectStep == 0) {
                    GameUtil.resetClip(graphics);
                    GameUtil.drawPanel(graphics, bgImages, 8079122, 40, 145, 160, 35);
                    graphics.setColor(0);
                    graphics.drawString("\u4e0d\u80fd\u4f7f\u7528", 120, 150, 17);
                    break;
                }
                break;
            }
            case -1: {
                if (effectStep == 0) {
                    // A target of 0 marks only the selected unit and shows its detail. Any other
                    // value marks every party member whose HP is above 0.
                    if (battle.bag.battleCards[phase + scrollOffset].target == 0) {
                        // The marker is bottom-anchored at the top of the unit's sprite: the
                        // unit's y position minus the sprite height.
                        graphics.drawImage(images[3], playerPositions[current][0], playerPositions[current][1] - playerUnits[current].sprite.getHeight(), 33);
                        drawUnitDetail(graphics, current);
                        break;
                    }
                    for (int i = 0; i < unitCount; ++i) {
                        if (battle.getHp(unitIds[i]) > 0) {
                            graphics.drawImage(images[3], playerPositions[i][0], playerPositions[i][1] - playerUnits[i].sprite.getHeight(), 33);
                        }
                    }
                    drawUnitBars(graphics);
                    break;
                }
                // Marks the first targetCount entries of targetIndices, then shows detail only for
                // the first target. targetIndices must therefore hold at least one entry.
                for (int i = 0; i < targetCount; ++i) {
                    graphics.drawImage(images[3], enemyPositions[targetIndices[i]][0], enemyPositions[targetIndices[i]][1] - enemyUnits[targetIndices[i]].sprite.getHeight(), 33);
                }
                drawCardDetail(graphics, targetIndices[0]);
                break;
            }
        }
    }

    /**
     * subState 0 lists items in the bag. 1 marks the units an item affects. 4 and 5 show
     * messages.
     */
    private void drawItemPanel(Graphics graphics) {
        GameUtil.resetClip(graphics);
        GameUtil.resetClip(graphics);
        switch (subState) {
            case 0: {
                drawUnitBars(graphics);
                graphics.setColor(16770816);
                GameUtil.resetClip(graphics);
                graphics.setColor(8079122);
                graphics.fillRect(40, 100, 160, 123);
                // A null item array draws only the empty panel and frame.
                if (battle.bag.medicines != null) {
                    // Up to three items are all shown from index 0. Longer lists show the three
                    // rows starting at scrollOffset.
                    if (battle.bag.medicines.length <= 3) {
                        for (int i = 0; i < battle.bag.medicines.length; ++i) {
                            graphics.setColor(16114458);
                            graphics.drawString(battle.bag.medicines[i].name, 120, 110 + i * 30, 17);
                        }
                        graphics.setColor(16114458);
                        graphics.fillRect(40, 110 + 30 * phase - 3, 160, 30);
                        graphics.setColor(0);
                        graphics.drawString(battle.bag.medicines[phase + scrollOffset].name, 120, 110 + 30 * phase, 17);
                        graphics.setColor(5778182);
                        graphics.fillRect(40, 192, 160, 30);
                        graphics.setColor(16770816);
                        graphics.drawString(battle.bag.medicines[phase + scrollOffset].count + "\u4e2a", 120, 195, 17);
                        if (battle.bag.medicines[phase + scrollOffset].description.length() * 23 > 240) {
                            frameCounter++;
                            if (frameCounter > battle.bag.medicines[phase + scrollOffset].description.length() * 23 - 240 + 20) {
                                frameCounter = -240;
                            }
                            graphics.setColor(16770816);
                            graphics.drawString(battle.bag.medicines[phase + scrollOffset].description, 20 - frameCounter, 6, 20);
                        } else {
                            graphics.setColor(16770816);
                            graphics.drawString(battle.bag.medicines[phase + scrollOffset].description, 120, 6, 17);
                        }
                    } else {
                        for (int i = 0; i < 3; ++i) {
                            graphics.setColor(16114458);
                            graphics.drawString(battle.bag.medicines[i + scrollOffset].name, 120, 110 + i * 30, 17);
                        }
                        graphics.setColor(16114458);
                        graphics.fillRect(40, 110 + 30 * phase - 3, 160, 30);
                        graphics.setColor(0);
                        graphics.drawString(battle.bag.medicines[phase + scrollOffset].name, 120, 110 + 30 * phase, 17);
                        graphics.setColor(5778182);
                        graphics.fillRect(40, 192, 160, 30);
                        graphics.setColor(16770816);
                        graphics.drawString(battle.bag.medicines[phase + scrollOffset].count + "\u4e2a", 120, 195, 17);
                        if (battle.bag.medicines[phase + scrollOffset].description.length() * 23 > 240) {
                            frameCounter++;
                            if (frameCounter > battle.bag.medicines[phase + scrollOffset].description.length() * 23 - 240 + 20) {
                                frameCounter = -240;
                            }
                            graphics.setColor(16770816);
                            graphics.drawString(battle.bag.medicines[phase + scrollOffset].description, 20 - frameCounter, 6, 20);
                        } else {
                            graphics.setColor(16770816);
                            graphics.drawString(battle.bag.medicines[phase + scrollOffset].description, 120, 6, 17);
                        }
                    }
                }
                drawDecor(graphics, 40, 220, 200, 220);
                GameUtil.drawBorder(graphics, bgImages, 40, 100, 160, 123);
                break;
            }
            case 1: {
                // A target of 0 marks only the selected unit. Otherwise every unit up to
                // unitCount is marked, with no HP check, unlike the card path.
                if (battle.bag.medicines[phase + scrollOffset].target == 0) {
                    graphics.drawImage(images[3], playerPositions[current][0], playerPositions[current][1] - playerUnits[current].sprite.getHeight(), 33);
                    drawUnitDetail(graphics, current);
                    break;
                }
                for (int i = 0; i < unitCount; ++i) {
                    graphics.drawImage(images[3], playerPositions[i][0], playerPositions[i][1] - playerUnits[i].sprite.getHeight(), 33);
                }
                drawUnitBars(graphics);
                break;
            }
            case 4: {
                GameUtil.resetClip(graphics);
                // This frame is 33 px tall, while the other message frames are 35 px.
                GameUtil.drawPanel(graphics, bgImages, 8079122, 40, 145, 160, 33);
                graphics.setColor(16770816);
                graphics.drawString("\u9003\u8dd1\u6210\u529f", 120, 150, 17);
                break;
            }
            case 5: {
                GameUtil.resetClip(graphics);
                GameUtil.drawPanel(graphics, bgImages, 8079122, 40, 145, 160, 35);
                graphics.setColor(16770816);
                graphics.drawString("\u4e0d\u80fd\u4f7f\u7528", 120, 150, 17);
                break;
            }
        }
    }

    /**
     * Order matters here. Units and effects animate first. A blocking effect then stops the frame.
     * The party-wipe check, the leave request and an open message come next, each able to take the
     * frame, and only then does the current state run. Any RuntimeException is logged together
     * with the state, the rest of the frame is skipped, and the next call carries on from whatever
     * fields were already changed.
     */
    public final void update() {
        try {
            // 更新单位与特效动画
            for (int i = 0; i < this.unitCount; i++) {
                this.playerUnits[i].update();
            }
            for (int i = 0; i < this.enemyCount; i++) {
                this.enemyUnits[i].update();
            }
            // Becomes true if any active effect of kind 2 is playing, such as the one spawned when
            // a foe is defeated.
            boolean waitingEffect = false;
            if (this.effectUnits != null) {
                for (int i = 0; i < this.effectUnitCount; i++) {
                    if (this.effectUnits[i].active) {
                        // Kind 4 effects, and kind 6 effects while effectsPinned is false, follow
                        // their owner unit every frame. ownerIndex indexes players when
                        // heroSide is set and enemies otherwise, so it must be valid for that
                        // array.
                        if (this.effectUnits[i].kind == 4 && this.effectUnits[i].heroSide
                                || this.effectUnits[i].kind == 6 && !BattleUnit.effectsPinned && this.effectUnits[i].heroSide) {
                            this.effectUnits[i].posX = this.playerUnits[this.effectUnits[i].ownerIndex].posX;
                            this.effectUnits[i].posY = this.playerUnits[this.effectUnits[i].ownerIndex].posY;
                        } else if (this.effectUnits[i].kind == 4 && !this.effectUnits[i].heroSide
                                || this.effectUnits[i].kind == 6 && !BattleUnit.effectsPinned && !this.effectUnits[i].heroSide) {
                            this.effectUnits[i].posX = this.enemyUnits[this.effectUnits[i].ownerIndex].posX;
                            this.effectUnits[i].posY = this.enemyUnits[this.effectUnits[i].ownerIndex].posY;
                        } else if (this.effectUnits[i].kind == 2) {
                            waitingEffect = true;
                        }
                        // Every active effect still advances, whether or not it was moved to its
                        // owner.
                        this.effectUnits[i].update();
                    }
                }
            }
            // While a kind-2 effect plays, nothing below runs: no input, no defeat check and no
            // state step. A defeat animation therefore finishes before the next step goes on.
            if (waitingEffect) {
                return;
            }

            // 我方全灭：复活或战败
            boolean allDown = true;
            // Reads HP through unitIds for every entry of playerUnits, not just unitCount of them.
            // If playerUnits is empty, allDown stays true and the wipe branch runs.
            for (int i = 0; i < this.playerUnits.length; i++) {
                if (this.battle.getHp(this.unitIds[i]) > 0) {
                    allDown = false;
                }
            }
            // There are three outcomes. If reviveBlocked is set, units only get pose 5 and the
            // state goes to 11. If reviveReady is set, the whole party is restored and the state
            // goes to 13. Otherwise units get pose 5, are removed, and the state goes to 11. The
            // switch below then runs this same frame with the new state.
            if (allDown) {
                if (!BattleHost.reviveBlocked) {
                    if (BattleHost.reviveReady) {
                        // Restores every member of host.team, not only those in this battle. HP
                        // and MP go to their maximums and spirit goes to 100.
                        for (int i = 0; i < this.host.party.members.length; i++) {
                            this.host.party.setHp(this.host.party.members[i], this.host.party.getMaxHp(this.host.party.members[i]));
                            this.host.party.setMp(this.host.party.members[i], this.host.party.getMaxMp(this.host.party.members[i]));
                            this.host.party.setRage(this.host.party.members[i], 100);
                        }
                        for (int i = 0; i < this.unitCount; i++) {
                            this.playerUnits[i].setAnimation(0);
                            this.clearUnitStatus(i);
                        }
                        this.battleStarted = true;
                        this.phase = 0;
                        // restoreParty and startRound run before the flags below, so the ready
                        // flags set next are the ones that count for the new round.
                        this.restoreParty();
                        this.startRound();
                        for (int i = 0; i < this.actedFlags.length; i++) {
                            this.actedFlags[i] = true;
                        }
                        // Player-side effects left from before the wipe are switched off so they
                        // do not play over the revived units.
                        for (int i = 0; i < this.effectUnitCount; i++) {
                            if (this.effectUnits[i].heroSide) {
                                this.effectUnits[i].active = false;
                            }
                        }
                        this.cursor = 0;
                        // Starts the search at 0, so the first ready player gets control.
                        this.cursor = this.findNextEnabled(this.actedFlags, 0, this.unitCount);
                        this.confusedStep = 0;
                        this.state = 13;
                        // Cleared so that one grant revives the party only once.
                        BattleHost.reviveReady = false;
                    } else {
                        for (int i = 0; i < this.unitCount; i++) {
                            this.playerUnits[i].setAnimation(5);
                            this.clearAilments(i);
                        }
                        this.state = 11;
                    }
                } else {
                    for (int i = 0; i < this.unitCount; i++) {
                        this.playerUnits[i].setAnimation(5);
                    }
                    this.state = 11;
                }
            }

            // A leave request overrides whatever screen is active. The flag is cleared so it is
            // handled once.
            if (BattleHost.leaveRequested) {
                this.state = 8;
                this.phase = 0;
                BattleHost.leaveRequested = false;
            }
            if (this.messageShown) {
                this.messageTimer++;
                // Messages close on their own after lines × 22 + 50 frames. For example, 3 lines
                // stay up for more than 116 frames. Confirm or fire closes them sooner.
                if (this.messageTimer > this.messages.length * 22 + 50) {
                    this.messageTimer = 0;
                    this.messageShown = false;
                    if (this.exitAfterMessage) {
                        BattleHost.pendingScreen = BattleHost.FIELD;
                        this.host.changeScreen(BattleHost.CHANGE);
                        this.exitAfterMessage = false;
                    }
                }
                // Both paths return, so the state logic never runs on a frame that began with a
                // message showing.
                if (!BattleHost.keySelect && !BattleHost.keyFire) {
                    return;
                }
                this.messageTimer = 0;
                this.messageShown = false;
                BattleHost.clearKeys();
                // When the message was flagged to end the battle, closing it by key also switches
                // the screen, just as the timeout does.
                if (this.exitAfterMessage) {
                    BattleHost.pendingScreen = BattleHost.FIELD;
                    this.host.changeScreen(BattleHost.CHANGE);
                    this.exitAfterMessage = false;
                }
                return;
            }

            switch (this.state) {
                // Notice screens reached from the command menu. Any confirm returns to the menu
                // with the cursor on the entry that led here: 5 for usables (-11, -12) and 2 for
                // items (-10).
                case -12:
                case -11:
                    if (BattleHost.keySelect || BattleHost.keyFire) {
                        BattleHost.clearKeys();
                        this.subState = 0;
                        this.scrollOffset = 0;
                        this.state = 1;
                        this.phase = 5;
                        this.menuSlide = 0;
                    }
                    break;
                case -10:
                    if (BattleHost.keySelect || BattleHost.keyFire) {
                        BattleHost.clearKeys();
                        this.subState = 0;
                        this.scrollOffset = 0;
                        this.state = 1;
                        this.phase = 2;
                        this.menuSlide = 0;
                    }
                    break;
                // Chooses which player acts. Up and down skip players that are not ready.
                case 0:
                    if (BattleHost.keyUp) {
                        BattleHost.clearKeys();
                        this.cursor--;
                        this.cursor = this.findPrevEnabled(this.actedFlags, this.cursor, this.unitCount);
                    }
                    if (BattleHost.keyDown) {
                        BattleHost.clearKeys();
                        this.cursor++;
                        this.cursor = this.findNextEnabled(this.actedFlags, this.cursor, this.unitCount);
                    }
                    if (BattleHost.keySelect || BattleHost.keyFire) {
                        BattleHost.clearKeys();
                        this.state = 1;
                        this.phase = 0;
                        this.menuSlide = 0;
                        this.subState = 0;
                    }
                    break;
                case 1:
                    switch (this.subState) {
                        // Only slides the menu in. Input is read from subState 1.
                        case 0:
                            this.menuSlide += 30;
                            return;
                        case 1:
                            // Back does not return here, so arrow keys are still handled this
                            // frame after it.
                            if (BattleHost.keyBack) {
                                BattleHost.clearKeys();
                                this.subState = 3;
                            }
                            if (this.phase == 0) {
                                // The menu cycles through 0–5, or through 0–6 when
                                // wideLayout is true. Entry 7 is a one-step notice that
                                // accepts only confirm.
                                if (this.wideLayout) {
                                    if (BattleHost.keyLeft) {
                                        BattleHost.clearKeys();
                                        this.phase = 6;
                                    }
                                } else if (BattleHost.keyLeft) {
                                    BattleHost.clearKeys();
                                    this.phase = 5;
                                }
                                if (BattleHost.keyRight) {
                                    BattleHost.clearKeys();
                                    this.phase = 1;
                                }
                                if (BattleHost.keySelect || BattleHost.keyFire) {
                                    BattleHost.clearKeys();
                                    this.subState = 2;
                                }
                            } else if (this.phase == 1) {
                                if (BattleHost.keyLeft) {
                                    BattleHost.clearKeys();
                                    this.phase = 0;
                                }
                                if (BattleHost.keyRight) {
                                    BattleHost.clearKeys();
                                    this.phase = 2;
                                }
                                if (BattleHost.keySelect || BattleHost.keyFire) {
                                    BattleHost.clearKeys();
                                    this.subState = 2;
                                }
                            } else if (this.phase == 2) {
                                if (BattleHost.keyLeft) {
                                    BattleHost.clearKeys();
                                    this.phase = 1;
                                }
                                if (BattleHost.keyRight) {
                                    BattleHost.clearKeys();
                                    this.phase = 3;
                                }
                                if (BattleHost.keySelect || BattleHost.keyFire) {
                                    BattleHost.clearKeys();
                                    this.subState = 2;
                                }
                            } else if (this.phase == 3) {
                                if (BattleHost.keyRight) {
                                    BattleHost.clearKeys();
                                    this.phase = 4;
                                }
                                if (BattleHost.keyLeft) {
                                    BattleHost.clearKeys();
                                    this.phase = 2;
                                }
                                if (BattleHost.keySelect || BattleHost.keyFire) {
                                    BattleHost.clearKeys();
                                    this.subState = 2;
                                }
                            } else if (this.phase == 4) {
                                if (BattleHost.keyLeft) {
                                    BattleHost.clearKeys();
                                    this.phase = 3;
                                }
                                if (BattleHost.keyRight) {
                                    BattleHost.clearKeys();
                                    this.phase = 5;
                                }
                                if (BattleHost.keySelect || BattleHost.keyFire) {
                                    BattleHost.clearKeys();
                                    this.subState = 2;
                                }
                            } else if (this.phase == 5) {
                                if (BattleHost.keyLeft) {
                                    BattleHost.clearKeys();
                                    this.phase = 4;
                                }
                                if (this.wideLayout) {
                                    if (BattleHost.keyRight) {
                                        BattleHost.clearKeys();
                                        this.phase = 6;
                                    }
                                } else if (BattleHost.keyRight) {
                                    BattleHost.clearKeys();
                                    this.phase = 0;
                                }
                                if (BattleHost.keySelect || BattleHost.keyFire) {
                                    BattleHost.clearKeys();
                                    this.subState = 2;
                                }
                            } else if (this.phase == 6) {
                                if (BattleHost.keyLeft) {
                                    BattleHost.clearKeys();
                                    this.phase = 5;
                                }
                                if (BattleHost.keyRight) {
                                    BattleHost.clearKeys();
                                    this.phase = 0;
                                }
                                if (BattleHost.keySelect || BattleHost.keyFire) {
                                    BattleHost.clearKeys();
                                    this.subState = 2;
                                }
                            } else if (this.phase == 7) {
                                if (BattleHost.keySelect || BattleHost.keyFire) {
                                    BattleHost.clearKeys();
                                    this.subState = 2;
                                }
                            }
                            break;
                        case 2:
                            // 菜单收起后执行所选指令
                            this.menuSlide -= 60;
                            if (this.menuSlide <= 0) {
                                if (this.phase == 0) {
                                    this.state = 2;
                                    this.phase = 0;
                                    this.current = 0;
                                    // Attack starts on the first foe still alive.
                                    this.current = this.findNextEnabled(this.blockedFlags, this.current, this.enemyCount);
                                    this.subState = 0;
                                } else if (this.phase == 1) {
                                    this.state = 3;
                                    this.frameCounter = 0;
                                    this.phase = 0;
                                    this.scrollOffset = 0;
                                    // In this tutorial step the skill screen opens in subState 7,
                                    // where confirm only leads back to the menu.
                                    if (this.host.tutorialStep == 0 && this.host.tutorialMode == 2) {
                                        this.subState = 7;
                                    } else {
                                        this.subState = 0;
                                    }
                                } else if (this.phase == 3) {
                                    // A new list is built each time the shop opens, from
                                    // host.shopRank with 6 as its second argument.
                                    this.shopGoods = new SkillGroup(this.host.shopRank, 6);
                                    this.state = 5;
                                    this.frameCounter = 0;
                                    this.phase = 0;
                                    this.scrollOffset = 0;
                                    this.subState = 0;
                                } else if (this.phase == 2) {
                                    // Items (entry 2) and usables (entry 5) show a notice state
                                    // instead of opening when their list is null. Usables also
                                    // need allowRun.
                                    if (this.battle.bag.medicines != null) {
                                        this.state = 4;
                                        this.frameCounter = 0;
                                        this.phase = 0;
                                        this.scrollOffset = 0;
                                        this.subState = 0;
                                    } else {
                                        this.state = -10;
                                    }
                                } else if (this.phase == 5) {
                                    if (this.battle.bag.battleCards != null) {
                                        if (this.allowRun) {
                                            this.state = 7;
                                            this.frameCounter = 0;
                                            this.phase = 0;
                                            this.scrollOffset = 0;
                                            this.subState = -2;
                                            this.effectStep = 0;
                                        } else {
                                            this.state = -12;
                                        }
                                    } else {
                                        this.state = -11;
                                    }
                                } else if (this.phase == 4) {
                                    // Tactics are handled here in place. The state stays 1, and
                                    // the menu slides in again from 0.
                                    this.defend();
                                    this.menuSlide = 0;
                                    this.subState = 0;
                                } else if (this.phase == 6) {
                                    // When leaving is not allowed, the cursor moves to 7 as a
                                    // notice. Confirming it comes back to 6.
                                    if (this.allowRun) {
                                        if (!BattleHost.leaveRequested) {
                                            BattleHost.pendingScreen = 10;
                                            this.host.changeScreen(BattleHost.CHANGE);
                                        }
                                    } else {
                                        this.phase = 7;
                                    }
                                    this.subState = 0;
                                } else if (this.phase == 7) {
                                    this.phase = 6;
                                    this.subState = 0;
                                }
                                // Reset after every command so the next menu opening starts
                                // closed.
                                this.menuSlide = 0;
                            }
                            break;
                        case 3:
                            this.menuSlide -= 60;
                            if (this.menuSlide <= 0) {
                                // Backing out of the menu returns to player choice, starting at
                                // the first ready player.
                                this.cursor = 0;
                                this.cursor = this.findNextEnabled(this.actedFlags, this.cursor, this.unitCount);
                                this.state = 0;
                                this.menuSlide = 0;
                                this.menuSlide = 0;
                                this.subState = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    // cursor 0 chooses the foe. Confirm switches to cursor 1, and from then on
                    // attackEnemy runs every frame.
                    if (this.phase == 0) {
                        if (BattleHost.keyUp) {
                            BattleHost.clearKeys();
                            this.current--;
                            this.current = this.findPrevEnabled(this.blockedFlags, this.current, this.enemyCount);
                        }
                        if (BattleHost.keyDown) {
                            BattleHost.clearKeys();
                            this.current++;
                            this.current = this.findNextEnabled(this.blockedFlags, this.current, this.enemyCount);
                        }
                        if (BattleHost.keySelect || BattleHost.keyFire) {
                            BattleHost.clearKeys();
                            this.phase = 1;
                            this.attackStep = 0;
                            // The attack pose and advancingFlag are set before attackEnemy first
                            // runs on the next frame.
                            this.playerUnits[this.cursor].setAnimation(1);
                            this.advancingFlag = true;
                        }
                        if (BattleHost.keyBack) {
                            BattleHost.clearKeys();
                            this.phase = 0;
                            this.attackStep = 0;
                            this.state = 1;
                            this.menuSlide = 0;
                            this.subState = 0;
                            return;
                        }
                    } else if (this.phase == 1) {
                        this.attackEnemy(this.cursor, this.current);
                    }
                    break;
                case 3: {
                    // 技能菜单
                    boolean backToMenu = false;
                    switch (this.subState) {
                        case 0:
                            // The skill list shows three slots. Stepping up past slot 0 scrolls
                            // back by one entry.
                            if (BattleHost.keyUp) {
                                BattleHost.clearKeys();
                                this.phase--;
                                if (this.phase < 0) {
                                    if (this.scrollOffset > 0) {
                                        this.scrollOffset--;
                                    }
                                    this.phase = 0;
                                }
                                this.frameCounter = 0;
                            }
                            if (BattleHost.keyDown) {
                                BattleHost.clearKeys();
                                this.phase++;
                                // An example with 5 skills: at cursor 2, offset 0, a right press
                                // gives offset 1 and entry 3. At offset 2, 3 + 2 is not below 5,
                                // so the selection stays on entry 4.
                                if (this.skillCount > 2) {
                                    if (this.phase > 2) {
                                        if (this.phase + this.scrollOffset < this.skillCount) {
                                            this.scrollOffset++;
                                            this.phase = 2;
                                        } else {
                                            this.phase = 2;
                                        }
                                    }
                                } else if (this.phase > this.skillCount - 1) {
                                    this.phase = this.skillCount - 1;
                                }
                                this.frameCounter = 0;
                            }
                            if (BattleHost.keyLeft) {
                                BattleHost.clearKeys();
                            }
                            if (BattleHost.keyRight) {
                                BattleHost.clearKeys();
                            }
                            if (BattleHost.keySelect || BattleHost.keyFire) {
                                BattleHost.clearKeys();
                                // A sealed player gets notice 5, and cost is not checked.
                                if (this.playerUnits[this.cursor].skillSealTurns > 0) {
                                    this.subState = 5;
                                } else {
                                    // Cost is only checked here. It is paid later, when targets
                                    // are confirmed, so backing out costs nothing. costType 0
                                    // checks MP and 1 checks rage. Any other costType leaves the
                                    // screen unchanged.
                                    this.targetCount = this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].bodyStyle;
                                    int costType;
                                    if ((costType = this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].mode) == 0) {
                                        int cost = this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].cost;
                                        if (this.battle.getMp(this.unitIds[this.cursor]) >= cost) {
                                            // category 0 hits foes and goes to target choice in
                                            // subState 1. Any other side goes to subState 2 and
                                            // updateSupportSkill.
                                            if (this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].category == 0) {
                                                this.subState = 1;
                                                // The number of targets is capped at the number of
                                                // foes still active, so each slot can take a
                                                // different foe.
                                                int activeEnemies = 0;
                                                for (int i = 0; i < this.enemyUnits.length; i++) {
                                                    if (this.enemyUnits[i].active) {
                                                        activeEnemies++;
                                                    }
                                                }
                                                if (this.targetCount > activeEnemies) {
                                                    this.targetCount = activeEnemies;
                                                }
                                                this.targetIndices = null;
                                                this.targetIndices = new int[this.targetCount];
                                                // Each slot starts at its own index, moves to a live
                                                // foe, and steps on again whenever it matches an
                                                // earlier slot. This is checked against earlier
                                                // slots in order.
                                                for (int i = 0; i < this.targetIndices.length; i++) {
                                                    this.targetIndices[i] = i;
                                                    this.targetIndices[i] = this.findNextEnabled(this.blockedFlags, this.targetIndices[i], this.enemyCount);
                                                    for (int k = 0; k < i; k++) {
                                                        if (this.targetIndices[i] == this.targetIndices[k]) {
                                                            this.targetIndices[i]++;
                                                            this.targetIndices[i] = this.findNextEnabled(this.blockedFlags, this.targetIndices[i], this.enemyCount);
                                                        }
                                                    }
                                                }
                                            } else {
                                                this.subState = 2;
                                                this.targetIndices = null;
                                                // In the MP branch, friendly targets are capped at
                                                // unitCount. The rage branch caps them at 3.
                                                if (this.targetCount > this.unitCount) {
                                                    this.targetCount = this.unitCount;
                                                }
                                                this.targetIndices = new int[this.targetCount];
                                                for (int i = 0; i < this.targetIndices.length; i++) {
                                                    this.targetIndices[i] = i;
                                                }
                                            }
                                            this.actionPhase = 0;
                                        } else {
                                            // Not enough MP shows notice 3. Not enough rage shows
                                            // notice 4.
                                            this.subState = 3;
                                            this.actionPhase = 0;
                                        }
                                    } else if (costType == 1) {
                                        int cost = this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].cost;
                                        if (this.battle.getRage(this.unitIds[this.cursor]) < cost) {
                                            this.subState = 4;
                                        } else if (this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].category == 0) {
                                            this.subState = 1;
                                            int activeEnemies = 0;
                                            for (int i = 0; i < this.enemyUnits.length; i++) {
                                                if (this.enemyUnits[i].active) {
                                                    activeEnemies++;
                                                }
                                            }
                                            if (this.targetCount > activeEnemies) {
                                                this.targetCount = activeEnemies;
                                            }
                                            this.targetIndices = null;
                                            this.targetIndices = new int[this.targetCount];
                                            for (int i = 0; i < this.targetIndices.length; i++) {
                                                this.targetIndices[i] = i;
                                                this.targetIndices[i] = this.findNextEnabled(this.blockedFlags, this.targetIndices[i], this.enemyCount);
                                                for (int k = 0; k < i; k++) {
                                                    if (this.targetIndices[i] == this.targetIndices[k]) {
                                                        this.targetIndices[i]++;
                                                        this.targetIndices[i] = this.findNextEnabled(this.blockedFlags, this.targetIndices[i], this.enemyCount);
                                                    }
                                                }
                                            }
                                        } else {
                                            this.subState = 2;
                                            this.targetIndices = null;
                                            if (this.targetCount > 3) {
                                                this.targetCount = 3;
                                            }
                                            this.targetIndices = new int[this.targetCount];
                                            for (int i = 0; i < this.targetIndices.length; i++) {
                                                this.targetIndices[i] = i;
                                            }
                                        }
                                        this.actionPhase = 0;
                                    }
                                }
                            }
                            // Read after confirm handling, so a back press in the same frame still
                            // leaves for the menu.
                            backToMenu = BattleHost.keyBack;
                            break;
                        case 1:
                            // The skill runs in steps. 0 picks targets, 1 waits for the cast and
                            // spawns hits, 2 waits for the skill effect, 3 works out damage, 4
                            // holds briefly and removes defeated foes, and 5 ends the turn.
                            switch (this.actionPhase) {
                                case 0:
                                    if (BattleHost.keyUp) {
                                        BattleHost.clearKeys();
                                        // Up and down move every target slot together, and
                                        // slots are pushed apart again as at selection.
                                        for (int i = 0; i < this.targetIndices.length; i++) {
                                            this.targetIndices[i]--;
                                            this.targetIndices[i] = this.findPrevEnabled(this.blockedFlags, this.targetIndices[i], this.enemyCount);
                                            for (int k = 0; k < i; k++) {
                                                if (this.targetIndices[i] == this.targetIndices[k]) {
                                                    this.targetIndices[i]--;
                                                    this.targetIndices[i] = this.findPrevEnabled(this.blockedFlags, this.targetIndices[i], this.enemyCount);
                                                }
                                            }
                                        }
                                    }
                                    if (BattleHost.keyDown) {
                                        BattleHost.clearKeys();
                                        for (int i = 0; i < this.targetIndices.length; i++) {
                                            this.targetIndices[i]++;
                                            this.targetIndices[i] = this.findNextEnabled(this.blockedFlags, this.targetIndices[i], this.enemyCount);
                                            for (int k = 0; k < i; k++) {
                                                if (this.targetIndices[i] == this.targetIndices[k]) {
                                                    this.targetIndices[i]++;
                                                    this.targetIndices[i] = this.findNextEnabled(this.blockedFlags, this.targetIndices[i], this.enemyCount);
                                                }
                                            }
                                        }
                                    }
                                    if (BattleHost.keySelect || BattleHost.keyFire) {
                                        BattleHost.clearKeys();
                                        // Cost is paid only at this point.
                                        this.paySkillCost();
                                        this.playerUnits[this.cursor].setAnimation(2);
                                        this.spawnUnit(this.cursor, 5, 2, 1, this.playerUnits[this.cursor].posX, this.playerUnits[this.cursor].posY, true);
                                        this.actionPhase = 1;
                                    }
                                    if (BattleHost.keyBack) {
                                        BattleHost.clearKeys();
                                        this.subState = 0;
                                        this.actionPhase = 0;
                                        this.current = 0;
                                    }
                                    break;
                                case 1:
                                    if (this.playerUnits[this.cursor].isActionDone()) {
                                        // If the caster's HP reached 0, the caster is marked not
                                        // ready. At or below 30% of max HP the caster gets pose 4.
                                        // With integer maths, max 250 gives a limit of 75.
                                        if (this.battle.getHp(this.unitIds[this.cursor]) <= 0) {
                                            this.playerUnits[this.cursor].setAnimation(5);
                                            this.actedFlags[this.cursor] = false;
                                        } else if (this.battle.getHp(this.unitIds[this.cursor])
                                                <= this.battle.getMaxHp(this.unitIds[this.cursor]) * 3 / 10) {
                                            this.playerUnits[this.cursor].setAnimation(4);
                                        } else {
                                            this.playerUnits[this.cursor].setAnimation(0);
                                        }
                                        // Flags for skills that hit more than one target, as set
                                        // out by the skill, not by how many targets are left.
                                        if (this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].bodyStyle > 1) {
                                            this.flashBlack = true;
                                        }
                                        // The hit effects are placed where the enemies stand now.
                                        // targets[i] must index enemies here.
                                        for (int i = 0; i < this.targetIndices.length; i++) {
                                            this.spawnUnit(this.targetIndices[i], 3, this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].effectType,
                                                    this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].effectAnim,
                                                    this.enemyUnits[this.targetIndices[i]].posX, this.enemyUnits[this.targetIndices[i]].posY, false);
                                        }
                                        this.actionPhase = 2;
                                    }
                                    break;
                                case 2:
                                    // Waits on the skill's own effectAnim before any damage is
                                    // applied.
                                    if (this.releaseIfEngaged(this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].effectAnim)) {
                                        this.actionPhase = 3;
                                        if (this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].bodyStyle > 1) {
                                            if (this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].mode == 1) {
                                                this.shaking = true;
                                            }
                                            this.flashing = true;
                                        }
                                    }
                                    break;
                                case 3: {
                                    // 结算伤害并生成战斗信息
                                    this.messages = null;
                                    String targetText = "";
                                    String header = "";
                                    for (int i = 0; i < this.targetCount; i++) {
                                        // Moves the target 5 px off its home x while the hit
                                        // resolves. Step 4 puts it back.
                                        this.enemyUnits[this.targetIndices[i]].posX = this.enemyPositions[this.targetIndices[i]][0] - VISUAL_STEP;
                                        int accuracyBonus;
                                        // focusTurns adds 30 to hit rate and the target's
                                        // evadeTurns adds 50 to evasion. Both go to
                                        // pickTriggeredSide.
                                        if (this.playerUnits[this.cursor].focusTurns > 0) {
                                            accuracyBonus = 30;
                                        } else {
                                            accuracyBonus = 0;
                                        }
                                        int evadeBonus;
                                        if (this.enemyUnits[this.targetIndices[i]].evadeTurns > 0) {
                                            evadeBonus = 50;
                                        } else {
                                            evadeBonus = 0;
                                        }
                                        this.hitResult = pickTriggeredSide(evadeBonus, this.battle.getCritRate(this.unitIds[this.cursor]) + accuracyBonus);
                                        int attack = GameUtil.randomInt(this.battle.getMinAttack(this.unitIds[this.cursor]), this.battle.getMaxAttack(this.unitIds[this.cursor]));
                                        int defense;
                                        // Element 4 ignores part of defense. For example, defense
                                        // 40 with pierce 25 becomes 40 × 75 / 100 = 30.
                                        if (this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].element == 4) {
                                            defense = this.monsters[this.targetIndices[i]].defense
                                                    * (100 - this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].defenseBonus)
                                                    / 100;
                                        } else {
                                            defense = this.monsters[this.targetIndices[i]].defense;
                                        }
                                        int multiplier;
                                        if (this.playerUnits[this.cursor].berserkTurns > 0) {
                                            multiplier = 3;
                                        } else {
                                            multiplier = 1;
                                        }
                                        // Integer steps, for example attack 50, attackBonus 20,
                                        // skill attackBonus 150: 50 × 120 × 150 / 100 / 100 = 90, which
                                        // becomes 270 under berserkTurns. That value and defense
                                        // then go through subtractFloor.
                                        this.enemyUnits[this.targetIndices[i]].damage = subtractFloor(attack * (100 + this.playerUnits[this.cursor].attackBonus)
                                                * this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].attackBonus / 100 / 100
                                                * multiplier, defense);
                                        // Order matters. Halving, guard (set to 1) and the minimum
                                        // of 1 come first. Only after them does a miss set damage
                                        // to 0 and a critical double it, so a guarded critical
                                        // deals 2.
                                        if (this.playerUnits[this.cursor].weakenTurns > 0) {
                                            this.enemyUnits[this.targetIndices[i]].damage = this.enemyUnits[this.targetIndices[i]].damage / 2;
                                        }
                                        if (this.enemyUnits[this.targetIndices[i]].shieldTurns > 0) {
                                            this.enemyUnits[this.targetIndices[i]].damage = 1;
                                        }
                                        if (this.enemyUnits[this.targetIndices[i]].damage == 0) {
                                            this.enemyUnits[this.targetIndices[i]].damage = 1;
                                        }
                                        String effectText = "";
                                        if (this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].element == 1) {
                                            if (!GameUtil.chance(this.monsters[this.targetIndices[i]].resistances[0], 1000)) {}
                                        } else if (this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].element == 2) {
                                            if (!GameUtil.chance(this.monsters[this.targetIndices[i]].resistances[1], 1000)) {}
                                        } else if (this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].element == 3) {
                                            GameUtil.chance(this.monsters[this.targetIndices[i]].resistances[2], 1000);
                                        }
                                        // A reflecting foe loses its effects and the hit is forced
                                        // to hitResult 1, so it deals 0.
                                        if (this.enemyUnits[this.targetIndices[i]].dodgeAllTurns > 0) {
                                            this.clearEnemyEffects(this.targetIndices[i]);
                                            this.hitResult = 1;
                                            this.blockedAction = false;
                                        }
                                        if (this.hitResult == 1) {
                                            this.enemyUnits[this.targetIndices[i]].damage = 0;
                                        } else if (this.hitResult == 2) {
                                            this.enemyUnits[this.targetIndices[i]].damage += this.enemyUnits[this.targetIndices[i]].damage;
                                        }
                                        // A defeated foe's message is checked first and replaces
                                        // the miss or critical wording.
                                        this.monsters[this.targetIndices[i]].hp = subtractFloor(this.monsters[this.targetIndices[i]].hp, this.enemyUnits[this.targetIndices[i]].damage);
                                        if (this.monsters[this.targetIndices[i]].hp <= 0) {
                                            targetText = new StringBuffer().append(targetText).append(this.battleLog[2]).append(this.monsters[this.targetIndices[i]].name).append("。").append(this.battleLog[6]).append(this.monsters[this.targetIndices[i]].name).append(" ").append(this.enemyUnits[this.targetIndices[i]].damage).append(this.battleLog[8]).append(effectText).toString();
                                        } else if (this.hitResult == 1) {
                                            targetText = new StringBuffer().append(targetText).append(this.battleLog[3]).append(this.monsters[this.targetIndices[i]].name).append(this.battleLog[4]).toString();
                                        } else if (this.hitResult == 2) {
                                            targetText = new StringBuffer().append(targetText).append("击中了").append(this.monsters[this.targetIndices[i]].name).append("的要害,").append(this.battleLog[6]).append(this.monsters[this.targetIndices[i]].name).append(" ").append(this.enemyUnits[this.targetIndices[i]].damage).append(this.battleLog[8]).append(effectText).toString();
                                        } else {
                                            targetText = new StringBuffer().append(targetText).append(this.battleLog[6]).append(this.monsters[this.targetIndices[i]].name).append(" ").append(this.enemyUnits[this.targetIndices[i]].damage).append(this.battleLog[8]).append(effectText).toString();
                                        }
                                        header = new StringBuffer().append(this.battle.names[this.unitIds[this.cursor]]).append("发出了").append(this.battle.skills[this.unitIds[this.cursor]][this.phase + this.scrollOffset].nameText).append("的技能,").toString();
                                        this.spawnUnit(this.targetIndices[i], 5, 2, 8, this.enemyUnits[this.targetIndices[i]].posX, this.enemyUnits[this.targetIndices[i]].posY, false);
                                        this.enemyUnits[this.targetIndices[i]].showDamage = true;
                                    }
                                    // All target sentences are joined after the caster line and
                                    // wrapped at width 160.
                                    this.messages = GameUtil.wrapText(new StringBuffer().append(header).append(targetText).toString(), 160);
                                    this.waitTicks = 0;
                                    this.actionPhase = 4;
                                    // Uses hitResult from the last target only.
                                    if (this.hitResult == 2) {
                                        this.critFlash = true;
                                        this.flashing = true;
                                        this.flashBlack = true;
                                    }
                                    break;
                                }
                                case 4:
                                    this.waitTicks++;
                                    // Holds for 3 frames before positions reset.
                                    if (this.waitTicks > ANIM_SEQ_FRAMES) {
                                        for (int i = 0; i < this.targetCount; i++) {
                                            this.enemyUnits[this.targetIndices[i]].posX = this.enemyPositions[this.targetIndices[i]][0];
                                        }
                                        for (int i = 0; i < this.targetCount; i++) {
                                            // A defeated foe is removed in this order:
                                            // resetEnemyStatus, its effects cleared, a kind-2
                                            // effect that holds update() until it ends, and then
                                            // it is marked inactive and not alive.
                                            if (this.monsters[this.targetIndices[i]].hp <= 0) {
                                                this.resetEnemyStatus(this.targetIndices[i]);
                                                this.clearEnemyEffects(this.targetIndices[i]);
                                                this.spawnUnit(this.targetIndices[i], 2, 2, 7, this.enemyUnits[this.targetIndices[i]].posX, this.enemyUnits[this.targetIndices[i]].posY, false);
                                                this.enemyUnits[this.targetIndices[i]].active = false;
                                                this.blockedFlags[this.targetIndices[i]] = false;
                                            }
                                        }
                                        this.waitTicks = 0;
                                        this.actionPhase = 5;
                                    }
                                    break;
                                case 5:
                                    // The player is marked not ready before finishTurn runs.
                                    this.actedFlags[this.cursor] = false;
                                    this.finishTurn(this.cursor);
                                    this.subState = 0;
                                    this.actionPhase = 0;
                                    return;
                                default:
                                    return;
                            }
                            break;
                        case 2:
                            this.updateSupportSkill();
                            return;
                        case 3:
                        // Notices for not enough MP, not enough rage, and sealed. Confirm returns
                        // to the skill list.
                        case 4:
                        case 5:
                            if (BattleHost.keyLeft) {
                                BattleHost.clearKeys();
                            }
                            if (BattleHost.keyRight) {
                                BattleHost.clearKeys();
                            }
                            if (BattleHost.keySelect || BattleHost.keyFire) {
                                BattleHost.clearKeys();
                                this.subState = 0;
                                this.actionPhase = 0;
                                return;
                            }
                            break;
                        case 7:
                            backToMenu = BattleHost.keySelect || BattleHost.keyFire;
                            break;
                        default:
                            break;
                    }
                    // Leaving the skill screen returns to the command menu with the cursor on
                    // skills (1).
                    if (backToMenu) {
                        BattleHost.clearKeys();
                        this.subState = 0;
                        this.scrollOffset = 0;
                        this.actionPhase = 0;
                        this.state = 1;
                        this.phase = 1;
                        this.menuSlide = 0;
                    }
                    break;
                }
                case 4:
                    this.updateItemSelect();
                    break;
                case 5:
                    // 商店购买
                    switch (this.subState) {
                        case 0:
                            // The shop list scrolls the same way as the skill list, through three
                            // slots.
                            if (BattleHost.keyUp) {
                                BattleHost.clearKeys();
                                this.phase--;
                                if (this.phase < 0) {
                                    if (this.scrollOffset > 0) {
                                        this.scrollOffset--;
                                    }
                                    this.phase = 0;
                                }
                                this.frameCounter = 0;
                            }
                            if (BattleHost.keyDown) {
                                BattleHost.clearKeys();
                                this.phase++;
                                // Scrolling stops once cursor + scrollOffset reaches the last
                                // entry.
                                if (this.phase > 2) {
                                    if (this.phase + this.scrollOffset < this.shopGoods.medicines.length) {
                                        this.scrollOffset++;
                                    }
                                    this.phase = 2;
                                }
                                this.frameCounter = 0;
                            }
                            if (BattleHost.keyLeft) {
                                BattleHost.clearKeys();
                            }
                            if (BattleHost.keyRight) {
                                BattleHost.clearKeys();
                            }
                            if (BattleHost.keySelect || BattleHost.keyFire) {
                                BattleHost.clearKeys();
                                // Buying always starts at a quantity of 1.
                                this.subState = 1;
                                this.quantity = 1;
                            }
                            if (BattleHost.keyBack) {
                                BattleHost.clearKeys();
                                this.subState = 0;
                                this.scrollOffset = 0;
                                this.state = 1;
                                this.phase = 3;
                                this.menuSlide = 0;
                                return;
                            }
                            break;
                        case 1:
                            if (BattleHost.keyUp) {
                                this.quantity--;
                                // The quantity never goes below 1.
                                if (this.quantity <= 0) {
                                    this.quantity = 1;
                                }
                            }
                            if (BattleHost.keyDown) {
                                this.quantity++;
                                // Stacks are capped at 99. If the bag already holds 95, the
                                // quantity stops at 4. Otherwise the cap is 99.
                                if (this.battle.bag.indexOf(this.shopGoods.medicines[this.phase + this.scrollOffset].id) != -1) {
                                    if (this.quantity > Bag.STACK_LIMIT - this.battle.bag.medicines[this.battle.bag.indexOf(this.shopGoods.medicines[this.phase + this.scrollOffset].id)].count) {
                                        this.quantity = Bag.STACK_LIMIT - this.battle.bag.medicines[this.battle.bag.indexOf(this.shopGoods.medicines[this.phase + this.scrollOffset].id)].count;
                                    }
                                } else if (this.quantity > Bag.STACK_LIMIT) {
                                    this.quantity = Bag.STACK_LIMIT;
                                }
                            }
                            if (BattleHost.keyLeft) {
                                BattleHost.clearKeys();
                            }
                            if (BattleHost.keyRight) {
                                BattleHost.clearKeys();
                            }
                            if (BattleHost.keySelect || BattleHost.keyFire) {
                                BattleHost.clearKeys();
                                if (this.battle.bag.indexOf(this.shopGoods.medicines[this.phase + this.scrollOffset].id) != -1) {
                                    // Rechecked at confirm. A stack over 99 gives result 2, too
                                    // little money gives 1, and a purchase gives 0. Money is
                                    // checked against price × quantity.
                                    if (this.quantity + this.battle.bag.medicines[this.battle.bag.indexOf(this.shopGoods.medicines[this.phase + this.scrollOffset].id)].count > 99) {
                                        this.purchaseResult = 2;
                                    } else if (this.battle.gold >= this.shopGoods.medicines[this.phase + this.scrollOffset].price * this.quantity) {
                                        this.battle.gold -= this.shopGoods.medicines[this.phase + this.scrollOffset].price * this.quantity;
                                        this.battle.bag.add(this.shopGoods.medicines[this.phase + this.scrollOffset].id, this.quantity);
                                        this.purchaseResult = 0;
                                    } else {
                                        this.purchaseResult = 1;
                                    }
                                } else if (this.battle.gold >= this.shopGoods.medicines[this.phase + this.scrollOffset].price * this.quantity) {
                                    this.battle.gold -= this.shopGoods.medicines[this.phase + this.scrollOffset].price * this.quantity;
                                    this.battle.bag.add(this.shopGoods.medicines[this.phase + this.scrollOffset].id, this.quantity);
                                    this.purchaseResult = 0;
                                } else {
                                    this.purchaseResult = 1;
                                }
                                this.subState = 2;
                            }
                            if (BattleHost.keyBack) {
                                BattleHost.clearKeys();
                                this.subState = 0;
                                return;
                            }
                            break;
                        case 2:
                            if (BattleHost.keySelect || BattleHost.keyFire) {
                                BattleHost.clearKeys();
                                // Only a shortage of money sets a hint. The other results just
                                // return to the list.
                                if (this.purchaseResult == 1) {
                                    this.host.hintId = 11;
                                }
                                this.subState = 0;
                                this.quantity = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    this.defend();
                    break;
                case 7:
                    // 使用道具
                    switch (this.subState) {
                        case -4:
                            // A notice step. Confirm goes back to the item list and resets the
                            // target to 0.
                            if (!BattleHost.keySelect && !BattleHost.keyFire) {
                                return;
                            }
                            BattleHost.clearKeys();
                            this.subState = -2;
                            this.current = 0;
                            return;
                        case -3:
                            switch (this.effectStep) {
                                case 0:
                                    // Maps cardType + 1 to an animation id, with 1 becoming 18
                                    // and 3 becoming 19. The chain plays that id and then 17
                                    // before anything is applied.
                                    this.cardAnimId = this.battle.bag.battleCards[this.phase + this.scrollOffset].cardType + 1;
                                    if (this.cardAnimId == 1) {
                                        this.cardAnimId = 18;
                                    }
                                    if (this.cardAnimId == 3) {
                                        this.cardAnimId = 19;
                                    }
                                    if (this.tryConsumeAction(0)) {
                                        this.spawnUnit(this.current, 6, 16, this.cardAnimId, 120, 160 + BattleUnit.panelOffset, true);
                                        this.effectStep = 1;
                                    }
                                    return;
                                case 1:
                                    if (this.tryConsumeAction(this.cardAnimId)) {
                                        this.effectStep = 2;
                                        this.spawnUnit(this.current, 6, 16, 17, 120, 160 + BattleUnit.panelOffset, true);
                                    }
                                    return;
                                case 2:
                                    if (this.tryConsumeAction(17)) {
                                        // Once the animations end, cardType becomes the
                                        // subState, so the matching handler below runs next frame.
                                        // The item is used up here, before that handler runs.
                                        this.subState = this.battle.bag.battleCards[this.phase + this.scrollOffset].cardType;
                                        this.battle.bag.consume(this.phase + this.scrollOffset, 1);
                                        // Reset so that the handler chosen next begins at its
                                        // first step.
                                        this.effectStep = 0;
                                        this.blackout = false;
                                        this.flashBlack = true;
                                        this.shaking = true;
                                        this.flashing = true;
                                    }
                                    return;
                                default:
                                    return;
                            }
                        case -2:
                            this.updateCardList();
                            return;
                        case -1:
                            this.updateCardTarget();
                            return;
                        case 0:
                            switch (this.effectStep) {
                                case 0:
                                    this.effectStep = 1;
                                    // Lets the kind-6 effect spawned next follow its owner in the
                                    // pinning loop at the top of update().
                                    BattleUnit.effectsPinned = false;
                                    this.spawnUnit(this.current, 6, 0, 0, this.playerUnits[this.current].posX, this.playerUnits[this.current].posY, true);
                                    return;
                                case 1:
                                    if (this.tryConsumeAction(0)) {
                                        this.effectStep = 2;
                                        // The player is removed only after the first animation
                                        // ends.
                                        this.clearAilments(this.current);
                                    }
                                    return;
                                case 2:
                                    // Step 2 does not move effectStep on. It repeats each frame
                                    // until finishTurn or other code changes the state.
                                    this.playerUnits[this.current].hasAura = true;
                                    this.spawnUnit(this.current, 6, 0, 1, this.playerUnits[this.current].posX, this.playerUnits[this.current].posY, true);
                                    this.playerUnits[this.current].dodgeAllTurns = 3;
                                    // The turn used is the acting player's. The target may be a
                                    // different player.
                                    this.actedFlags[this.cursor] = false;
                                    this.finishTurn(this.cursor);
                                    return;
                                default:
                                    return;
                            }
                        case 1:
                            this.updateAttackAnimation();
                            return;
                        case 2:
                            this.updateCleanseAnimation();
                            return;
                        case 3:
                            this.updateFocusAnimation();
                            return;
                        case 4:
                            this.updateBuffAnimation();
                            return;
                        case 5:
                            this.updateDebuffAnimation();
                            return;
                        case 6:
                            this.updateCurseAnimation();
                            return;
                        case 7:
                            this.updateHoldAnimation();
                            return;
                        case 8:
                            this.updateCharmAnimation();
                            return;
                        case 9:
                            this.updateEvadeAnimation();
                            return;
                        case 10:
                            this.updateSkillSealAnimation();
                            return;
                        case 11:
                            this.updateBerserkAnimation();
                            return;
                        case 12:
                            this.updateShieldAnimation();
                            return;
                        case 13:
                            this.updateInvincibleAnimation();
                            return;
                        case 14:
                            this.updateSpecialAttack();
                            return;
                        case 15:
                            this.updateCollect();
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    this.updateLeave();
                    break;
                case 9:
                    this.updateEnemyTurn();
                    break;
                case 10:
                    this.updateRewards();
                    break;
                case 11:
                    // 战败后等待一段时间再结束战斗
                    this.delay++;
                    // After a defeat the screen holds for 31 frames, and only then is the battle
                    // flagged over.
                    if (this.delay > 30) {
                        this.delay = 0;
                        this.battleOver = true;
                        BattleHost.inBattle = false;
                        BattleHost.nextScene = 47;
                    }
                    return;
                case 12:
                    this.settleVictory();
                    break;
                case 13:
                    this.updateConfusedTurn();
                    break;
                default:
                    return;
            }
        } catch (RuntimeException e) {
            // Logs the exception together with the current state. The battle is not stopped, and
            // the next update() runs from the same state.
            GameUtil.log(new StringBuffer().append("逻辑出错 + battle  +update()").append(e).append("    ").append(this.state).toString());
        }
    }

    /**
     * State 8, reached when the host asks the battle to leave: the battle ends as a defeat does
     * after its wait, and the host takes scene 47.
     */
    private void updateLeave() {
        this.battleOver = true;
        BattleHost.inBattle = false;
        BattleHost.nextScene = 47;
    }

    /**
     * After a revival: the party's ready flags, as a round's end rebuilds them.
     */
    private void restoreParty() {
        this.refreshLaneReady();
    }

    /**
     * After a revival: the enemies' ready flags for the new round.
     */
    private void startRound() {
        this.refreshEnemyReady();
    }

    // ==================== Turn Logic ====================

    // Plays a random card of the acting unit; each call advances the card animation by one step.
    private void updateEnemyCard() {
        switch (cardStep) {
            case 0: {
                enemyUnits[activeUnit].setAnimation(0);
                int count = 0;
                // Counts usable card slots; a slot is usable when it holds a value of 0 or more.
                for (int i = 0; i < monsters[activeUnit].cardSlots.length; i++) {
                    if (monsters[activeUnit].cardSlots[i] >= 0) {
                        count++;
                    }
                }
                cardSlot = 0;
                // The index is drawn from 0..count-1 and used directly on cardSlots, so only the
                // first count entries can be chosen. Non-negative slots are therefore expected to
                // sit before any negative ones. Math.abs keeps the index non-negative whatever
                // randomInt returns.
                cardSlot = Math.abs(GameUtil.randomInt(0, count - 1));
                effectStep = 1;
                enemyCard = null;
                // The played card is rebuilt from the chosen slot value. Its cardType and
                // targetSide drive every later state.
                enemyCard = new Card(monsters[activeUnit].cardSlots[cardSlot], 1);
                spawnUnit(current, 6, 16, 0, 120, 160 + BattleUnit.panelOffset, true);
                // This static flag is shared by all BattleUnit instances, not only the acting one.
                BattleUnit.effectsPinned = true;
                // Stays true through the three animation states and is cleared when state 3
                // finishes.
                blackout = true;
                cardStep = 1;
            }
            break;
            case 1:
                // Picks the card's own animation frame from its type: type 0 gives 18, type 2
                // gives 19, and any other type t gives t + 1 (type 4 gives 5). It is recomputed
                // every tick until the wait below succeeds.
                cardAnimId = enemyCard.cardType + 1;
                if (cardAnimId == 1) {
                    cardAnimId = 18;
                } else if (cardAnimId == 3) {
                    cardAnimId = 19;
                }
                // Each stage spawns the next animation only after tryConsumeAction reports true
                // for the frame spawned by the previous stage: 0, then cardAnimId, then 17.
                if (tryConsumeAction(0)) {
                    spawnUnit(current, 6, 16, cardAnimId, 120, 160 + BattleUnit.panelOffset, true);
                    cardStep = 2;
                }
                break;
            case 2:
                if (tryConsumeAction(cardAnimId)) {
                    cardStep = 3;
                    spawnUnit(current, 6, 16, 17, 120, 160 + BattleUnit.panelOffset, true);
                }
                break;
            case 3:
                if (tryConsumeAction(17)) {
                    blackout = false;
                    effectStep = 0;
                    // targetSide 0 sends the card to the enemy side (state 4, slots in enemyUnits
                    // and monsters). Any other value sends it to the player side (state 5, slots in
                    // playerUnits).
                    if (enemyCard.targetSide == 0) {
                        cardStep = 4;
                    } else {
                        cardStep = 5;
                    }
                }
                break;
            case 4: {
                // Set again on every tick spent in state 4. Only the card type 2 branch clears it.
                blockedAction = true;
                switch (enemyCard.cardType) {
                    // An unlisted card type does nothing, so state 4 repeats every tick with
                    // blockedAction held true.
                    default:
                        break;
                    case 0:
                        switch (effectStep) {
                            case 0:
                                // A random enemy slot is redrawn each tick until one with a
                                // positive count comes up. If no slot has a positive count, the
                                // machine stays in phase 0.
                                targetSlot = GameUtil.randomInt(0, enemyCount - 1);
                                if (monsters[targetSlot].hp > 0) {
                                    spawnUnit(targetSlot, 6, 0, 0, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                    effectStep = 1;
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(0)) {
                                    // Effects on the target are cleared before the new status is
                                    // written in phase 2. A new status therefore replaces the old
                                    // one and does not add to it.
                                    clearEnemyEffects(targetSlot);
                                    effectStep = 2;
                                    spawnUnit(targetSlot, 6, 0, 3, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                }
                                break;
                            case 2: {
                                enemyUnits[targetSlot].currentPose = 0;
                                // The message joins the acting unit's name, the card's display
                                // name and its info, wrapped at width 160.
                                messages = GameUtil.wrapText(monsters[activeUnit].name + "发出了" + enemyCard.displayName +
                                        "的卡片," + enemyCard.cardInfo, 160);
                                enemyUnits[targetSlot].hasAura = true;
                                enemyUnits[targetSlot].dodgeAllTurns = 3;
                                // Common finish for every card: clear enemyStep, unblock the acting
                                // unit, restart waitTicks and raise messageShown. Phase returns to
                                // 0 but state is left as it is.
                                enemyStep = 0;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                messageShown = true;
                                effectStep = 0;
                            }
                            break;
                        }
                        break;
                    // Type 2 has no closing animation. It clears effects, writes the message and
                    // finishes in the same tick, and it is the only type that clears
                    // blockedAction.
                    case 2:
                        switch (effectStep) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, enemyCount - 1);
                                if (monsters[targetSlot].hp > 0) {
                                    spawnUnit(targetSlot, 6, 2, 0, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                    effectStep = 1;
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(0)) {
                                    clearEnemyEffects(targetSlot);
                                    effectStep = 2;
                                    enemyUnits[targetSlot].currentPose = 0;
                                    messages = GameUtil.wrapText(monsters[activeUnit].name + "发出了" + enemyCard.displayName +
                                            "的卡片," + enemyCard.cardInfo, 160);
                                    enemyStep = 0;
                                    blockedFlags[activeUnit] = false;
                                    waitTicks = 0;
                                    messageShown = true;
                                    effectStep = 0;
                                    blockedAction = false;
                                }
                                break;
                        }
                        break;
                    case 3:
                        switch (effectStep) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, enemyCount - 1);
                                if (monsters[targetSlot].hp > 0) {
                                    spawnUnit(targetSlot, 6, 3, 0, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                    effectStep = 1;
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(0)) {
                                    clearEnemyEffects(targetSlot);
                                    effectStep = 2;
                                    spawnUnit(targetSlot, 6, 3, 3, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                }
                                break;
                            case 2: {
                                enemyUnits[targetSlot].currentPose = 0;
                                messages = GameUtil.wrapText(monsters[activeUnit].name + "发出了" + enemyCard.displayName +
                                        "的卡片," + enemyCard.cardInfo, 160);
                                enemyUnits[targetSlot].focusTurns = 3;
                                enemyUnits[targetSlot].hasAura = true;
                                enemyStep = 0;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                messageShown = true;
                                effectStep = 0;
                            }
                            break;
                        }
                        break;
                    // Types 4, 11, 12 and 13 start the target animation on frame 2 and wait on
                    // frame 2. Types 0, 2 and 3 use frame 0 for both.
                    case 4:
                        switch (effectStep) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, enemyCount - 1);
                                if (monsters[targetSlot].hp > 0) {
                                    spawnUnit(targetSlot, 6, 4, 2, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                    effectStep = 1;
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(2)) {
                                    clearEnemyEffects(targetSlot);
                                    effectStep = 2;
                                    spawnUnit(targetSlot, 6, 4, 3, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                }
                                break;
                            case 2: {
                                enemyUnits[targetSlot].currentPose = 0;
                                messages = GameUtil.wrapText(monsters[activeUnit].name + "发出了" + enemyCard.displayName +
                                        "的卡片," + enemyCard.cardInfo, 160);
                                enemyUnits[targetSlot].chargeTurns = 2;
                                enemyStep = 0;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                messageShown = true;
                                effectStep = 0;
                            }
                            break;
                        }
                        break;
                    case 9:
                        // Type 9 is handled wholly by updateCardPhase. It moves through phases
                        // separately from the other enemy-side types.
                        updateCardPhase();
                        break;
                    case 11:
                        switch (effectStep) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, enemyCount - 1);
                                if (monsters[targetSlot].hp > 0) {
                                    spawnUnit(targetSlot, 6, 11, 2, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                    effectStep = 1;
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(2)) {
                                    clearEnemyEffects(targetSlot);
                                    effectStep = 2;
                                    spawnUnit(targetSlot, 6, 11, 3, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                }
                                break;
                            case 2: {
                                enemyUnits[targetSlot].currentPose = 0;
                                messages = GameUtil.wrapText(monsters[activeUnit].name + "发出了" + enemyCard.displayName +
                                        "的卡片," + enemyCard.cardInfo, 160);
                                enemyUnits[targetSlot].berserkTurns = 1;
                                enemyStep = 0;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                messageShown = true;
                                effectStep = 0;
                            }
                            break;
                        }
                        break;
                    case 12:
                        switch (effectStep) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, enemyCount - 1);
                                if (monsters[targetSlot].hp > 0) {
                                    spawnUnit(targetSlot, 6, 12, 2, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                    effectStep = 1;
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(2)) {
                                    clearEnemyEffects(targetSlot);
                                    effectStep = 2;
                                    spawnUnit(targetSlot, 6, 12, 3, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                }
                                break;
                            case 2: {
                                enemyUnits[targetSlot].currentPose = 0;
                                messages = GameUtil.wrapText(monsters[activeUnit].name + "发出了" + enemyCard.displayName +
                                        "的卡片," + enemyCard.cardInfo, 160);
                                enemyUnits[targetSlot].shieldTurns = 3;
                                enemyUnits[targetSlot].hasAura = true;
                                enemyStep = 0;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                messageShown = true;
                                effectStep = 0;
                            }
                            break;
                        }
                        break;
                    case 13:
                        switch (effectStep) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, enemyCount - 1);
                                if (monsters[targetSlot].hp > 0) {
                                    spawnUnit(targetSlot, 6, 13, 2, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                    effectStep = 1;
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(2)) {
                                    clearEnemyEffects(targetSlot);
                                    effectStep = 2;
                                    spawnUnit(targetSlot, 6, 13, 3, enemyUnits[targetSlot].posX, enemyUnits[targetSlot].posY, false);
                                }
                                break;
                            case 2: {
                                enemyUnits[targetSlot].currentPose = 0;
                                messages = GameUtil.wrapText(monsters[activeUnit].name + "发出了" + enemyCard.displayName +
                                        "的卡片," + enemyCard.cardInfo, 160);
                                enemyUnits[targetSlot].invincibleTurns = 3;
                                enemyUnits[targetSlot].hasAura = true;
                                enemyStep = 0;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                messageShown = true;
                                effectStep = 0;
                            }
                        }
                        break;
                }
                break;
            }
            case 5: {
                switch (enemyCard.cardType) {
                    // An unlisted card type leaves state 5 repeating every tick without finishing.
                    default:
                        break;
                    case 1:
                        switch (effectStep) {
                            case 0:
                                // A random player slot is redrawn each tick until one with its
                                // actedFlags entry set comes up. If none is set, the machine stays
                                // in phase 0.
                                targetSlot = GameUtil.randomInt(0, unitCount - 1);
                                if (actedFlags[targetSlot]) {
                                    effectStep = 1;
                                    spawnUnit(targetSlot, 6, 1, 0, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, false);
                                }
                                break;
                            // Type 1 also finishes inside phase 1. It spawns no closing animation
                            // and sets no turn counter.
                            case 1:
                                if (tryConsumeAction(0)) {
                                    // Player statuses are cleared first in the same way, so the
                                    // counter set in phase 2 stands alone.
                                    clearUnitStatus(targetSlot);
                                    effectStep = 2;
                                    messages = GameUtil.wrapText(monsters[activeUnit].name + "发出了" + enemyCard.displayName +
                                            "的卡片," + enemyCard.cardInfo, 160);
                                    enemyStep = 0;
                                    // Player-side cards put the acting enemy back at its stored
                                    // position from enemyPositions before finishing. The
                                    // enemy-side branches do not move it.
                                    enemyUnits[activeUnit].posX = enemyPositions[activeUnit][0];
                                    enemyUnits[activeUnit].posY = enemyPositions[activeUnit][1];
                                    blockedFlags[activeUnit] = false;
                                    waitTicks = 0;
                                    messageShown = true;
                                    effectStep = 0;

                                }
                                break;
                        }
                        break;
                    case 5:
                        switch (effectStep) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, unitCount - 1);
                                if (actedFlags[targetSlot]) {
                                    effectStep = 1;
                                    spawnUnit(targetSlot, 6, 5, 0, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, false);
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(0)) {
                                    clearUnitStatus(targetSlot);
                                    effectStep = 2;
                                    spawnUnit(targetSlot, 6, 5, 3, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, true);
                                }
                                break;
                            case 2: {
                                messages = GameUtil.wrapText(monsters[activeUnit].name + "发出了" + enemyCard.displayName +
                                        "的卡片," + enemyCard.cardInfo, 160);
                                enemyStep = 0;
                                enemyUnits[activeUnit].posX = enemyPositions[activeUnit][0];
                                enemyUnits[activeUnit].posY = enemyPositions[activeUnit][1];
                                // Turn counters differ by card type: mark 2, curse 3, hex 2, bind
                                // 3, jinx 3.
                                playerUnits[targetSlot].weakenTurns = 2;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                messageShown = true;
                                effectStep = 0;
                            }
                            break;
                        }
                        break;
                    case 6:
                        switch (effectStep) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, unitCount - 1);
                                if (actedFlags[targetSlot]) {
                                    effectStep = 1;
                                    spawnUnit(targetSlot, 6, 6, 0, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, false);
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(0)) {
                                    clearUnitStatus(targetSlot);
                                    effectStep = 2;
                                    spawnUnit(targetSlot, 6, 6, 3, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, true);
                                }
                                break;
                            case 2: {
                                messages = GameUtil.wrapText(monsters[activeUnit].name + "发出了" + enemyCard.displayName +
                                        "的卡片," + enemyCard.cardInfo, 160);
                                enemyStep = 0;
                                enemyUnits[activeUnit].posX = enemyPositions[activeUnit][0];
                                enemyUnits[activeUnit].posY = enemyPositions[activeUnit][1];
                                playerUnits[targetSlot].cardSealTurns = 3;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                messageShown = true;
                                effectStep = 0;
                            }
                            break;
                        }
                        break;

                    case 7:

                        switch (effectStep) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, unitCount - 1);
                                if (actedFlags[targetSlot]) {
                                    effectStep = 1;
                                    spawnUnit(targetSlot, 6, 7, 2, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, false);
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(2)) {
                                    clearUnitStatus(targetSlot);
                                    effectStep = 2;
                                    spawnUnit(targetSlot, 6, 7, 3, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, true);
                                }
                                break;
                            case 2: {
                                messages = GameUtil.wrapText(monsters[activeUnit].name + "发出了" + enemyCard.displayName +
                                        "的卡片," + enemyCard.cardInfo, 160);
                                enemyStep = 0;
                                enemyUnits[activeUnit].posX = enemyPositions[activeUnit][0];
                                enemyUnits[activeUnit].posY = enemyPositions[activeUnit][1];
                                playerUnits[targetSlot].holdTurns = 2;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                messageShown = true;
                                effectStep = 0;
                            }
                            break;
                        }
                        break;

                    case 8:
                        switch (effectStep) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, unitCount - 1);
                                if (actedFlags[targetSlot]) {
                                    effectStep = 1;
                                    spawnUnit(targetSlot, 6, 8, 2, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, false);
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(2)) {
                                    clearUnitStatus(targetSlot);
                                    effectStep = 2;
                                    spawnUnit(targetSlot, 6, 8, 3, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, true);
                                }
                                break;
                            case 2: {
                                messages = GameUtil.wrapText(monsters[activeUnit].name + "发出了" + enemyCard.displayName +
                                        "的卡片," + enemyCard.cardInfo, 160);
                                enemyStep = 0;
                                enemyUnits[activeUnit].posX = enemyPositions[activeUnit][0];
                                enemyUnits[activeUnit].posY = enemyPositions[activeUnit][1];
                                playerUnits[targetSlot].charmTurns = 3;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                messageShown = true;
                                effectStep = 0;
                            }
                            break;
                        }
                        break;

                    case 10:
                        switch (effectStep) {
                            case 0:
                                targetSlot = GameUtil.randomInt(0, unitCount - 1);
                                if (actedFlags[targetSlot]) {
                                    effectStep = 1;
                                    spawnUnit(targetSlot, 6, 10, 2, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, false);
                                }
                                break;
                            case 1:
                                if (tryConsumeAction(2)) {
                                    clearUnitStatus(targetSlot);
                                    effectStep = 2;
                                    spawnUnit(targetSlot, 6, 10, 3, playerUnits[targetSlot].posX, playerUnits[targetSlot].posY, true);
                                }
                                break;
                            case 2: {
                                messages = GameUtil.wrapText(monsters[activeUnit].name + "发出了" + enemyCard.displayName +
                                        "的卡片," + enemyCard.cardInfo, 160);
                                enemyStep = 0;
                                enemyUnits[activeUnit].posX = enemyPositions[activeUnit][0];
                                enemyUnits[activeUnit].posY = enemyPositions[activeUnit][1];
                                playerUnits[targetSlot].skillSealTurns = 3;
                                blockedFlags[activeUnit] = false;
                                waitTicks = 0;
                                messageShown = true;
                                effectStep = 0;
                            }
                            break;
                        }
                        break;
                }
                break;
            }

            // States above 5 do nothing here.
            default:
                break;
        }
    }

	/**
	 * The enemy card sequence runs in three steps: play the card animation on every living enemy,
	 * wait for the action, then apply the card and report it.
	 */
	private void updateCardPhase() {
		switch (effectStep) {
			case 0:
				// The target slot is drawn from 0 to enemyCount − 1. enemyCount must be at least
				// 1.
				targetSlot = GameUtil.randomInt(0, enemyCount - 1);
				for (int i = 0; i < monsters.length; i++) {
					if (monsters[i].hp > 0) {
						spawnUnit(i, 6, 9, 0, enemyUnits[i].posX, enemyUnits[i].posY, false);
						effectStep = 1;
					}
				}
				return;
			case 1:
				if (tryConsumeAction(0)) {
					for (int i = 0; i < monsters.length; i++) {
						if (monsters[i].hp > 0) {
							clearEnemyEffects(i);
							effectStep = 2;
							spawnUnit(i, 6, 9, 3, enemyUnits[i].posX, enemyUnits[i].posY, false);
						}
					}
				}
				return;
			case 2:
				for (int i = 0; i < monsters.length; i++) {
					if (monsters[i].hp > 0) {
						enemyUnits[i].currentPose = 0;
						// Every living enemy leaves the card step in state 0 with three turns of
						// evade.
						enemyUnits[i].evadeTurns = 3;
					}
				}
				messages = GameUtil.wrapText(monsters[activeUnit].name + "发出了" + enemyCard.displayName + "的卡片," + enemyCard.cardInfo,
						160);
				enemyStep = 0;
				blockedFlags[activeUnit] = false;
				waitTicks = 0;
				// This marks the enemy action as done and returns effectStep to 0 for the next card.
				messageShown = true;
				effectStep = 0;
				return;
			default:
				return;
		}
	}

	/**
	 * The enemy skill attack runs in stages: choose targets and play the pose, wait for the
	 * effect, resolve damage, show the text, then reset.
	 */
	private void updateEnemySkill(int skillIndex) {
		String text;
		String effectText;
		String header;
		switch (actionPhase) {
			// This case runs again on every tick until the attack animation finishes, so the
			// targets are re-rolled on each pass. Only the roll from the tick that moves on to
			// phase 1 is used in later phases.
			case 0:
				SkillInfo skill = new SkillInfo(monsters[activeUnit].skillIds[skillIndex], 0);
				targetCount = skill.bodyStyle;
				if (targetCount > unitCount) {
					targetCount = unitCount;
				}
				if (skill.category == 0) {
					int aliveCount = 0;				// 存活单位计数(为限制目标上限)
					for (int i = 0; i < playerUnits.length; i++) {
						if (this.battle.getHp(this.unitIds[i]) > 0) {
							aliveCount++;
						}
					}

					if (targetCount > aliveCount) {  // 限制目标上限
						targetCount = aliveCount;

					}
					targetIndices = null;
					targetIndices = new int[targetCount];
					// Each target starts at a random slot and moves to an enabled one in
					// actedFlags. If it matches an earlier pick, it steps forward one slot and
					// searches again. The earlier pass capped targetCount at the number of living
					// units.
					for (int i = 0; i < targetIndices.length; i++) {
						targetIndices[i] = GameUtil.randomInt(0, unitCount - 1);
						targetIndices[i] = findNextEnabled(actedFlags, targetIndices[i],
							unitCount);
						// 目标重复时顺延到下一个
						for (int j = 0; j < i; j++) {
							if (targetIndices[i] == targetIndices[j]) {
								targetIndices[i]++;
								targetIndices[i] = findNextEnabled(actedFlags, targetIndices[i],
									unitCount);
							}
						}

					}


					// Only when hideDetails is set or this enemy is active does the enemy play its
					// attack pose and delay the effects. stageType 5 uses states 8 and 6 instead of
					// 2 and 0. Otherwise the effects spawn at once.
					if (hideDetails || isActive(activeUnit)) {// 播放敌人出手动作
						if (host.stageType == 5) {
							enemyUnits[activeUnit].setAnimation(8);
						} else {
							enemyUnits[activeUnit].setAnimation(2);
						}
						waitTicks++;
						if (enemyUnits[activeUnit].isActionDone()) {
							for (int i = 0; i < targetIndices.length; i++) {
								spawnUnit(
									targetIndices[i], 3,
									skill.effectType,
									skill.effectAnim,
									playerUnits[targetIndices[i]].posX,
									playerUnits[targetIndices[i]].posY, false);
							}

						}
					} else {
						for (int i = 0; i < targetIndices.length; i++) {
							spawnUnit(
								targetIndices[i], 3,
								skill.effectType,
								skill.effectAnim,
								playerUnits[targetIndices[i]].posX,
								playerUnits[targetIndices[i]].posY,
								false);
						}

					}
					if (targetCount > 1) {
						flashBlack = true;
					}

				}

				if (hideDetails || isActive(activeUnit)) {// 等待出手动作结束
					if (enemyUnits[activeUnit].isActionDone()) {
						waitTicks = 0;
						if (host.stageType == 5) {
							enemyUnits[activeUnit].setAnimation(6);
						} else {
							enemyUnits[activeUnit].setAnimation(0);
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
				skill = new SkillInfo(monsters[activeUnit].skillIds[skillIndex], 0);
				if (releaseIfEngaged(skill.effectAnim)) {
					actionPhase = 2;
					// A group attack sets flashing once the effect has finished.
					if (targetCount > 1) {// 群攻时
						flashing = true;
					}
				}
				return;
			case 2:
				effectText = "";
				text = "";
				header = "";
				skill = new SkillInfo(monsters[activeUnit].skillIds[skillIndex], 0);

				for (int i = 0; i < targetCount; i++) {
					// ---------- 创建被攻击方受击动画 ----------
					spawnUnit(
						targetIndices[i], 5,
						2, 8,
						playerUnits[targetIndices[i]].posX,
						playerUnits[targetIndices[i]].posY + 1, true);
					// The unit is pushed 5 pixels from its stored original x, not from its current
					// x. Case 3 restores it from playerPositions.
					playerUnits[targetIndices[i]].posX = playerPositions[targetIndices[i]][0] + VISUAL_STEP;          // 角色后退5像素
					playerUnits[targetIndices[i]].showDamage = true;
					int evadeBonus;            // 闪避加成

					if (playerUnits[targetIndices[i]].evadeTurns > 0) {
						evadeBonus = 50;
					} else {
						evadeBonus = 0;
					}
					int critBonus;             // 暴击加成

					if (enemyUnits[activeUnit].focusTurns > 0) {
						critBonus = 30;
					} else {
						critBonus = 0;
					}
					// hitResult is 1 for an evade or 2 for a crit. An active evade status adds 50
					// to the evade side, and an active crit status adds 30 to the enemy's
					// critRate.
					hitResult = pickTriggeredSide(evadeBonus, (monsters[activeUnit].critRate + critBonus));

					int att = monsters[activeUnit].attack;// 敌方角色攻击力

					int def;                             // 目标防御力
					// Element 4 ignores part of the defence. Example: base plus boost 80 with
					// defenseBonus 25 gives 80 × 75 / 100 = 60.
					if (skill.element == 4) {   // 按比例无视防御
						def = (this.battle.getDefense(unitIds[targetIndices[i]]) +
									playerUnits[targetIndices[i]].defenseBonus) * (100 - skill.defenseBonus) / 100;
					} else {
						def = this.battle.getDefense(unitIds[targetIndices[i]]) +
										playerUnits[targetIndices[i]].defenseBonus;
					}
					// Guard overrides the rolled hitResult, so the hit always counts as a dodge.
					// The unit's status is cleared first.
					if (playerUnits[targetIndices[i]].dodgeAllTurns > 0) { // 必定闪避
						clearUnitStatus(targetIndices[i]);
						hitResult = 1;
					}
					effectText = "";
					if (skill.element == 1) {
						if (GameUtil.chance(this.battle.getResistance(unitIds[targetIndices[i]], 0), 1000)) {
						}
					} else if (skill.element == 2) {
						if (GameUtil.chance(this.battle.getResistance(unitIds[targetIndices[i]], 1), 1000)) {
						}
					} else if (skill.element == 3) {
						if (GameUtil.chance(this.battle.getResistance(unitIds[targetIndices[i]], 2), 1000)) {
						}
					}
					int multiplier;
					if (enemyUnits[activeUnit].berserkTurns > 0) {
						multiplier = 3;
					} else {
						multiplier = 1;
					}
					// Damage is att × (100 + attackBonus) × skill attackBonus / 100 / 100 × multiplier,
					// then reduced by def through subtractFloor. Each division truncates before
					// the multiplier applies. Example: att 100, unit attackBonus 20, skill attackBonus 150
					// gives 18000 / 100 = 180, then 180 after the second division. With berserkTurns
					// it becomes 540, then def is subtracted.
					playerUnits[targetIndices[i]].damage = subtractFloor(
							(att * (100 + enemyUnits[activeUnit].attackBonus) * skill.attackBonus / 100) / 100 * multiplier,
							def);
					// A crit also sets critFlash, flashing and flashBlack for this action.
					if (hitResult == 2) {       // 暴击
						critFlash = true;
						flashing = true;
						flashBlack = true;
					}
					// The order of these adjustments matters: minimum 1, then evade sets 0, crit
					// doubles, shield forces 1, weaken halves. A dodged hit on a shielded target
					// therefore still deals 1. Weaken then halves 1 to 0 by integer division.
					if (playerUnits[targetIndices[i]].damage == 0) {        // 伤害至少为1
						playerUnits[targetIndices[i]].damage = 1;
					}
					if (hitResult == 1) {                     // 完全规避攻击
						playerUnits[targetIndices[i]].damage = 0;    // 伤害设为0
					} else if (hitResult == 2) {              // 暴击
						playerUnits[targetIndices[i]].damage =
								playerUnits[targetIndices[i]].damage +
										playerUnits[targetIndices[i]].damage;           // 伤害翻倍
					}
					if (playerUnits[targetIndices[i]].shieldTurns > 0) {
						playerUnits[targetIndices[i]].damage = 1;       // 伤害设为1
					}
					if (enemyUnits[activeUnit].weakenTurns > 0) {
						playerUnits[targetIndices[i]].damage =
								playerUnits[targetIndices[i]].damage / 2;       // 伤害减半
					}

					this.battle.setHp(unitIds[targetIndices[i]], subtractFloor(this.battle.getHp(unitIds[targetIndices[i]]),
							playerUnits[targetIndices[i]].damage));            // 扣除HP

					// Every targeted unit gains 10 rage, capped at 100, whether or not the hit
					// landed.
					this.battle.setRage(unitIds[targetIndices[i]],
							addCapped(this.battle.getRage(unitIds[targetIndices[i]]),
									10, 100)
					);

					// Death is checked after HP is written, so a killed unit gets the death text
					// rather than the dodge or crit text.
					if (this.battle.getHp(unitIds[targetIndices[i]]) <= 0) {           // HP归零判定
						clearUnitStatus(targetIndices[i]);
						text = text + this.battle.names[unitIds[targetIndices[i]]] + "不幸在战斗中牺牲，（可以利用相应的药物或秘笈复活，药物可以到商店购买。）";
					} else if (hitResult == 1) {                         // 完全规避攻击
						text = text + this.battle.names[unitIds[targetIndices[i]]] + "漂亮的躲过了攻击。";
					} else if (hitResult == 2) {                         // 暴击
						text = text + "击中了" + this.battle.names[unitIds[targetIndices[i]]] + "的要害!" + battleLog[6] +
								this.battle.names[unitIds[targetIndices[i]]] + " " + playerUnits[targetIndices[i]].damage +
													 battleLog[8] + effectText;
					} else {                                              // 普通攻击
						text = text + battleLog[6] + this.battle.names[unitIds[targetIndices[i]]] + " " + playerUnits[targetIndices[i]].damage + battleLog[8] + effectText;
					}
					header = monsters[activeUnit].name + "发出了" + skill.nameText + "的技能,";
				}
				messages = GameUtil.wrapText(header + text,
						160);
				waitTicks = 0;
				actionPhase = 3;
				return;
			case 3:
				waitTicks++;
				// The damage text stays up for three ticks of this case before units are restored.
				if (waitTicks > ANIM_SEQ_FRAMES) {    // 伤害提示信息显示时间结束
					// ---------- 受击单位回到原位 ----------
					for (int i = 0; i < targetCount; i++) {
						playerUnits[targetIndices[i]].posX = playerPositions[targetIndices[i]][0];
					}

					for (int i = 0; i < targetCount; i++) {
						if (this.battle.getHp(unitIds[targetIndices[i]]) <= 0) {// 角色阵亡
							playerUnits[targetIndices[i]].setAnimation(5); // 切换到死亡状态
							// A fallen unit's flag is cleared, the same as after a unit has acted
							// this turn.
							actedFlags[targetIndices[i]] = false;
						} else if (this.battle.getHp(unitIds[targetIndices[i]]) <= this.battle.getMaxHp(unitIds[targetIndices[i]]) * 3 / 10) {// 角色HP不足30%
							playerUnits[targetIndices[i]].setAnimation(4);
						}
					}
					waitTicks = 0;
					blockedFlags[activeUnit] = false;

					actionPhase = 4;
				}
				return;
			case 4:
				// This resets the attack state so the next enemy action starts again at phase 0.
				enemyStep = 0;
				subState = 0;
				actionPhase = 0;
				messageShown = true;
				return;
		}
	}
	/**
	 * The player support skill runs in stages: choose targets, cast, wait for the effect, apply,
	 * show the text, end the turn.
	 */
	private void updateSupportSkill() {
		String header;
		String targetText;
		switch (actionPhase) {
			case 0:// 选择目标
				// Up and down move every target by one together, wrapping within 0 to unitCount
				// − 1. Example: with 4 units, target 0 moves up to 3.
				if (BattleHost.keyUp) {
					BattleHost.clearKeys();
					for (int i = 0; i < targetIndices.length; i++) {
						targetIndices[i]--;                               // 目标前移一位
						if (targetIndices[i] < 0) {
							targetIndices[i] = unitCount - 1;
						}
					}
				}
				if (BattleHost.keyDown) {
					BattleHost.clearKeys();
					for (int i = 0; i < targetIndices.length; i++) {
						targetIndices[i]++;                               // 目标后移一位
						if (targetIndices[i] > unitCount - 1) {
							targetIndices[i] = 0;
						}
					}
				}
				if (BattleHost.keyFire || BattleHost.keySelect) {
					BattleHost.clearKeys();
					paySkillCost();
					spawnUnit(cursor, 5, 2, 1, playerUnits[cursor].posX, playerUnits[cursor].posY, true);
					playerUnits[cursor].setAnimation(2);
					actionPhase = 1;
				}
				// Cancelling resets the sub-phase and current to 0 without spending the unit's
				// action.
				if (BattleHost.keyBack) {
					BattleHost.clearKeys();
					subState = 0;
					actionPhase = 0;
					current = 0;
					return;
				}
				return;
			case 1:
				if (playerUnits[cursor].isActionDone()) {               // 施法动作完成
					playerUnits[cursor].setAnimation(0);
					for (int i = 0; i < targetIndices.length; i++) {
						spawnUnit(
							targetIndices[i], 5,
							battle.skills[unitIds[cursor]][scrollOffset + phase].effectType,
							battle.skills[unitIds[cursor]][scrollOffset + phase].effectAnim,
							playerUnits[targetIndices[i]].posX,
							playerUnits[targetIndices[i]].posY, true);   // 在目标位置生成特效
					}

					actionPhase = 2;
				}
				return;

			case 2:
				if (releaseIfEngaged(battle.skills[unitIds[cursor]][scrollOffset + phase].effectAnim)) {
					actionPhase = 3;
				}

				return;

			case 3:
				int category = battle.skills[unitIds[cursor]][scrollOffset + phase].category;

				header = "";
				targetText = "";
				// Category 1 skips units in state 5 and reports a gain of 0. Category 4 heals them
				// too.
				if (category == 1) {                        // 恢复HP，跳过阵亡目标
					for (int i = 0; i < targetCount; i++) {
						if (playerUnits[targetIndices[i]].currentPose == 5) {
							targetText = targetText + this.battle.names[unitIds[targetIndices[i]]] + "恢复0" + "的生命值。";
							header = this.battle.names[unitIds[cursor]] + "发出了" + this.battle.skills[unitIds[cursor]][scrollOffset + phase].nameText + "的技能,";
						} else {
							playerUnits[targetIndices[i]].showDamage = true;
							hitResult = 3;                                     // 恢复HP
							// The heal is maxHp × attackBonus / 100, capped at maxHp. The damage
							// field then shows the real gain. Example: HP 90, max 100, bonus 30
							// gives a cap of 100 and a shown gain of 10.
							int healed = addCapped(this.battle.getHp(unitIds[targetIndices[i]]),
									this.battle.getMaxHp(unitIds[targetIndices[i]]) * battle.skills[unitIds[cursor]][scrollOffset + phase].attackBonus / 100,
									this.battle.getMaxHp(unitIds[targetIndices[i]])
							);
							playerUnits[targetIndices[i]].damage = healed - this.battle.getHp(unitIds[targetIndices[i]]);
							this.battle.setHp(unitIds[targetIndices[i]], healed);
							if (this.battle.getHp(unitIds[targetIndices[i]]) > this.battle.getMaxHp(unitIds[targetIndices[i]]) * 3 / 10) {  // HP在30%以上时
								playerUnits[targetIndices[i]].setAnimation(0);
							} else if (this.battle.getHp(unitIds[targetIndices[i]]) <=
									this.battle.getMaxHp(unitIds[targetIndices[i]]) * 3 / 10
									&& this.battle.getHp(unitIds[targetIndices[i]]) > 0) {  // 0<HP≤30%时
								playerUnits[targetIndices[i]].setAnimation(4);
							}
							targetText = targetText + this.battle.names[unitIds[targetIndices[i]]] + "恢复" + playerUnits[targetIndices[i]].damage + "的生命值。";
							header = this.battle.names[unitIds[cursor]] + "发出了" + this.battle.skills[unitIds[cursor]][scrollOffset + phase].nameText + "的技能,";
						}
					}
				} else if (category == 2) {     // 攻击力上升
					for (int i = 0; i < targetCount; i++) {
						playerUnits[targetIndices[i]].attackBonus =
								battle.skills[unitIds[cursor]][scrollOffset + phase].attackBonus;
						targetText = targetText + this.battle.names[unitIds[targetIndices[i]]] + "蓄势待发,攻击力上升。";
						header = this.battle.names[unitIds[cursor]] + "发出了" + this.battle.skills[unitIds[cursor]][scrollOffset + phase].nameText + "的技能,";
					}
				}else if (category == 3) {     // 防御力上升
					for (int i = 0; i < targetCount; i++) {
						if (playerUnits[targetIndices[i]].currentPose != 5) {      // 非阵亡单位
							playerUnits[targetIndices[i]].defenseBonus =
									this.battle.getDefense(unitIds[targetIndices[i]]) >> 1;       // 防御力提升一半
							playerUnits[targetIndices[i]].defenseBonusTurns =
									2;    // 持续回合
							targetText = targetText + this.battle.names[unitIds[targetIndices[i]]] + "蓄势待发,防御力上升" + playerUnits[targetIndices[i]].defenseBonus + "。";
							header = this.battle.names[unitIds[cursor]] + "发出了" + this.battle.skills[unitIds[cursor]][scrollOffset + phase].nameText + "的技能,";
						}
				}

			}else if (category == 4) {   // 恢复HP，不跳过阵亡目标
					for (int i = 0; i < targetCount; i++) {
						playerUnits[targetIndices[i]].showDamage = true;
						hitResult = 3;                                     // 恢复HP
						int healed = addCapped(this.battle.getHp(unitIds[targetIndices[i]]),
								this.battle.getMaxHp(unitIds[targetIndices[i]]) * battle.skills[unitIds[cursor]][scrollOffset + phase].attackBonus / 100,
								this.battle.getMaxHp(unitIds[targetIndices[i]])
						);
						playerUnits[targetIndices[i]].damage = healed - this.battle.getHp(unitIds[targetIndices[i]]);
						this.battle.setHp(unitIds[targetIndices[i]], healed);
						if (this.battle.getHp(unitIds[targetIndices[i]]) > this.battle.getMaxHp(unitIds[targetIndices[i]]) * 3 / 10) {  // HP在30%以上时
							playerUnits[targetIndices[i]].setAnimation(0);
						} else if (this.battle.getHp(unitIds[targetIndices[i]]) <=
								this.battle.getMaxHp(unitIds[targetIndices[i]]) * 3 / 10
								&& this.battle.getHp(unitIds[targetIndices[i]]) > 0) {  // 0<HP≤30%时
							playerUnits[targetIndices[i]].setAnimation(4);
						}
						targetText = targetText + this.battle.names[unitIds[targetIndices[i]]] + "恢复" + playerUnits[targetIndices[i]].damage + "的生命值。";
						header = this.battle.names[unitIds[cursor]] + "发出了" + this.battle.skills[unitIds[cursor]][scrollOffset + phase].nameText + "的技能,";
					}
				}

				messages = GameUtil.wrapText(header + targetText,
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
				attackStep = 0;
				confusedStep = 0;
				actedFlags[cursor] = false;        // 本回合已行动
				finishTurn(cursor);
				subState = 0;
				actionPhase = 0;
				return;
			default:
				return;
		}

	}

	private void updateItemSelect() {

		// Sub-states: 0 card list, 1 own-unit target, 2 waiting on the animation, 3 spend the card
		// and end the turn, 4 retreat confirm, 5 rejected choice waiting for confirm.
		switch (this.subState) {
		case 0: {

			if (this.host.keyBack) {
				this.host.clearKeys();
				this.subState = 0;
				this.scrollOffset = 0;
				this.state = 1;
				this.phase = 2;
				this.menuSlide = 0;
			}
			// Back is read before this check, so it still leaves the menu when there are no cards.
			if (this.battle.bag.medicines == null)
				return;

			if (this.host.keyUp) {
				this.host.clearKeys();
				this.phase--;
				if (this.phase < 0) {
					if (this.scrollOffset > 0)
						this.scrollOffset--;
					this.phase = 0;
				}
				this.frameCounter = 0;
			}
			if (this.host.keyDown) {
				this.host.clearKeys();
				this.phase++;
				// With three or more cards the list shows a window of three rows. phase is the row
				// (0 to 2) and scrollOffset is the scroll, so the chosen card is phase +
				// scrollOffset. With 5 cards, pressing down on row 2 at offset 0 gives 3 + 0 < 5,
				// so the offset becomes 1 and card 3 is chosen. At offset 2, 3 + 2 is not below 5,
				// so the cursor stays on card 4.
				if (this.battle.bag.medicines.length > 2) {
					if (this.phase > 2)
					{
						if (this.phase + this.scrollOffset < this.battle.bag.medicines.length) {
							this.scrollOffset++;
							this.phase = 2;
						}
						else
						{
							this.phase = 2;
						}
					}
				} else if (this.phase > this.battle.bag.medicines.length - 1)
					this.phase = this.battle.bag.medicines.length - 1;
				this.frameCounter = 0;
			}

			if (this.host.keyLeft) {
				this.host.clearKeys();
			}
			if (this.host.keyRight) {
				this.host.clearKeys();
			}
			if (this.host.keySelect || this.host.keyFire) {
				this.host.clearKeys();
				this.subState = 1;
				this.quantity = 1;
				this.current = 0;
				return;
			}
			break;
		}

		case 1: {
			if (this.host.keyUp) {
				this.host.clearKeys();
				this.current--;
				// Target choice wraps around among the unitCount own units.
				if (this.current < 0)
					this.current = this.unitCount - 1;
			}
			if (this.host.keyDown) {
				this.host.clearKeys();
				this.current++;
				if (this.current > this.unitCount - 1)
					this.current = 0;
			}
			if (this.host.keySelect || this.host.keyFire) {
				this.host.clearKeys();
				String content = "";
				// Category 3 is spent only when allowRetreat holds. Sub-state 4 then waits for
				// confirm and sets nextScene 47.
				if (this.battle.bag.medicines[this.phase + this.scrollOffset].type == 3) {
					if (this.allowRetreat) {
						this.battle.bag.removeMedicines(this.phase + this.scrollOffset, 1);
						this.subState = 4;
					} else {
						this.subState = 5;
					}
				} else if (this.battle.bag.medicines[this.phase + this.scrollOffset].type == 2) {
					if (this.battle.bag.medicines[this.phase + this.scrollOffset].target == 0) {
						switch (this.battle.bag.medicines[this.phase + this.scrollOffset].revive) {
						default:
							break;
						case 1:
							this.playerUnits[this.current].stunTurns = 0;

							content = content + "解除了"
									+ this.battle.names[this.unitIds[this.current]] + "的定身状态。";
							break;
						case 2:
							this.playerUnits[this.current].poisonDamage = 0;
							this.playerUnits[this.current].poisonTurns = 0;

							content = content + "解除了"
									+ this.battle.names[this.unitIds[this.current]] + "的灼烧状态。";
							break;
						case 3:
							this.playerUnits[this.current].confuseTurns = 0;

							content = content + "解除了"
									+ this.battle.names[this.unitIds[this.current]] + "的混乱状态。";
							break;
						case 4:
							clearAilments(this.current);
							content = "解除了的所有异常状态。";
							break;
						}

						clearIdleStatus(this.current);
					} else {

						for (int i = 0; i < this.unitCount; i++) {

							switch (this.battle.bag.medicines[this.phase + this.scrollOffset].revive) {
							default:
								break;
							case 1:
								this.playerUnits[i].stunTurns = 0;

								content = content + "解除了"
										+ this.battle.names[this.unitIds[i]] + "的定身状态。";
								break;
							case 2:
								this.playerUnits[i].poisonDamage = 0;
								this.playerUnits[i].poisonTurns = 0;

								content = content + "解除了"
										+ this.battle.names[this.unitIds[i]] + "的灼烧状态。";
								break;
							case 3:
								this.playerUnits[i].confuseTurns = 0;

								content = content + "解除了"
										+ this.battle.names[this.unitIds[i]] + "的混乱状态。";
								break;
							case 4:
								clearAilments(i);
								content = "解除了的所有异常状态。";
								break;
							}

							clearIdleStatus(i);
						}
					}
					this.subState = 3;
					this.messages = GameUtil.wrapText(this.battle.names[this.unitIds[this.cursor]] + "使用了"
							+ this.battle.bag.medicines[this.phase + this.scrollOffset].name + "," + content, 160);

				} else if (this.battle.bag.medicines[this.phase + this.scrollOffset].target == 0) {
					this.hitResult = 3;
					this.actionText = "";
					// getHp is read after applyEffect, so the alive test sees the unit's hp after
					// the item took effect.
					applyEffect(this.current);
					if (this.battle.getHp(this.unitIds[this.current]) > 0) {
						spawnUnit(this.current, 5, 2, 2,
								this.playerUnits[this.current].posX,
								this.playerUnits[this.current].posY, true);
						this.subState = 2;
					} else if (this.battle.bag.medicines[this.phase + this.scrollOffset].revive > 0
							&& this.battle.bag.medicines[this.phase + this.scrollOffset].restoreAmount > 0) {
						spawnUnit(this.current, 5, 2, 2,
								this.playerUnits[this.current].posX,
								this.playerUnits[this.current].posY, true);
						this.subState = 2;
					} else {
						this.subState = 5;
					}
				} else {

					this.actionText = "";
					// Every own unit takes the effect, but only units left above 0 hp are
					// animated. Sub-state 2 follows either way.
					for (int i = 0; i < this.unitCount; i++) {
						this.hitResult = 3;
						applyEffect(i);
						if (this.battle.getHp(this.unitIds[i]) > 0)
							spawnUnit(i, 5, 2, 2,
									this.playerUnits[i].posX,
									this.playerUnits[i].posY, true);
					}
					this.subState = 2;

				}
			}

			if (this.host.keyBack) {
				this.host.clearKeys();
				this.subState = 0;
				this.current = 0;
				return;
			}
			break;
		}

		case 2:

			// Polled each frame until releaseIfEngaged(2) returns true, using the same code passed
			// as the fourth spawnUnit argument. Every target still above 0 hp then gets
			// showDamage.
			if (releaseIfEngaged(2)) {
				if (this.battle.bag.medicines[this.phase + this.scrollOffset].target == 0) {
					this.hitResult = 3;
					if (this.battle.getHp(this.unitIds[this.current]) > 0) {
						this.playerUnits[this.current].showDamage = true;
					}
				} else {
					for (int i = 0; i < this.unitCount; i++) {
						this.hitResult = 3;
						if (this.battle.getHp(this.unitIds[i]) > 0) {
							this.playerUnits[i].showDamage = true;
						}
					}
				}
				this.subState = 3;
				return;
			}

			break;
		case 3: {
			if (this.battle.bag.medicines[this.phase + this.scrollOffset].freeAction == 0) {
				this.actedFlags[this.cursor] = false;
			}

			// The card is spent only here, after the effect, so backing out of target choice costs
			// nothing.
			this.battle.bag.removeMedicines(this.phase + this.scrollOffset, 1);
			finishTurn(this.cursor);
			return;
		}
		case 5: {
			if (this.host.keySelect || this.host.keyFire) {
				this.host.clearKeys();
				this.subState = 1;
			}
			break;
		}
		case 4:
			if (this.host.keySelect || this.host.keyFire) {
				this.host.clearKeys();
				this.host.nextScene=47;
				return;
			}
			break;
		default:
			break;
		}
	
	}
	private void defend() {
		// Shield is half the unit's stat, rounded down: a stat of 75 gives 37.
		this.playerUnits[this.cursor].defenseBonus = battle.getDefense(this.unitIds[this.cursor]) >> 1;
		this.playerUnits[this.cursor].defenseBonusTurns = 2;
		spawnUnit(this.cursor, 5, 2, 6,
				this.playerUnits[this.cursor].posX, this.playerUnits[this.cursor].posY, true);
		this.actedFlags[this.cursor] = false;
		finishTurn(this.cursor);
	}
	private void updateFadeSequence() {

		switch (this.phase) {
		case 0: {
			this.flashing = true;
			this.shaking = true;
			this.flashRed = true;
			this.phase = 1;
			return;
		}
		case 1: {
			// The three flags set in phase 0 are cleared elsewhere; this step waits until all
			// three are false.
			if (!this.shaking && !this.flashing && !this.flashRed) {
				// monsters and enemyUnits are indexed in parallel, so enemyUnits needs at least
				// monsters.length entries.
				for(int i=0;i<monsters.length;i++)
				{

					if (monsters[i].hp > 0)
					{
						monsters[i].hp = 0;

						resetEnemyStatus(i);
						clearEnemyEffects(i);
						this.enemyUnits[i].active = false;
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
			this.messageShown = true;
			this.messages = GameUtil.wrapText(this.battleLog[0], 160);

			return;
		}
		default:
			break;
		}

	}
	/** 若该队伍有就绪且可行动的 6 类单位，则将该队伍所有 6 类单位置为未就绪并返回 true。 */
	private boolean tryConsumeAction(int i) {

		// The second pass clears active on every kind 6 unit of the subType, not only those that could
		// act. So this returns true once per batch, then false until units are active again.
		boolean more = false;
		for (int j = 0; j < this.effectUnitCount; j++) {
			if (this.effectUnits[j].subType == i && this.effectUnits[j].active
					&& this.effectUnits[j].kind == 6 && this.effectUnits[j].isActionDone()) {
				more = true;
				break;
			}
		}
		if (more) {
			for (int j = 0; j < this.effectUnitCount; j++) {
				if (this.effectUnits[j].subType == i && this.effectUnits[j].kind == 6) {
					this.effectUnits[j].active = false;
				}
			}
			return true;
		}
		return false;
	}
	private void updateCardList() {
		if (this.host.keyBack) {
			this.host.clearKeys();
			this.phase = 0;
			this.scrollOffset = 0;
			this.state = 1;
			this.phase = 5;
			this.subState = 0;
			this.menuSlide = 0;

		}
		if (this.battle.bag.battleCards == null)
			return;

		if (this.host.keyUp) {
			this.host.clearKeys();
			this.phase--;
			if (this.phase < 0) {
				if (this.scrollOffset > 0)
					this.scrollOffset--;
				this.phase = 0;
			}

			this.frameCounter = 0;
		}
		if (this.host.keyDown) {
			this.host.clearKeys();
			this.phase++;
			if (this.battle.bag.battleCards.length > 2) {
				if (this.phase > 2)
				{
					if (this.phase + this.scrollOffset < this.battle.bag.battleCards.length) {
						this.scrollOffset++;
						this.phase = 2;
					}
					else
					{
						this.phase = 2;
					}
				}
			} else if (this.phase > this.battle.bag.battleCards.length - 1)
				this.phase = this.battle.bag.battleCards.length - 1;

			this.frameCounter = 0;
		}

		if (this.host.keyLeft) {
			this.host.clearKeys();
		}
		if (this.host.keyRight) {
			this.host.clearKeys();
		}
		if (this.host.keySelect || this.host.keyFire) {
			this.host.clearKeys();

			// A unit with cardSealTurns above 0 cannot use a skill; the curse effect sets cardSealTurns
			// to 3 on an enemy.
			if (this.playerUnits[this.cursor].cardSealTurns > 0) {
				this.subState = -4;
				return;
			}
			this.quantity = 1;
			this.current = 0;

			// cardType 14 skips target choice when host.killCardForbidden is false and starts the panel
			// effect directly with effectStep 1.
			if (this.battle.bag.battleCards[this.phase + this.scrollOffset].cardType == 14) {
				this.subState = 14;
				if (this.host.killCardForbidden) {
					this.effectStep = 0;
					return;
				}
				this.specialStep = 0;
				this.effectStep = 1;
				spawnUnit(this.current, 6, 16, 0, 120, 160 + BattleUnit.panelOffset, false);
				BattleUnit.effectsPinned = true;
				this.fadeDone = false;
				this.blackout = true;
				return;
			}

			// targetSide == 0 means an own-unit target (effectStep 0); otherwise enemy targets are
			// picked into targetIndices.
			if (this.battle.bag.battleCards[this.phase + this.scrollOffset].targetSide == 0) {

				this.effectStep = 0;
			} else {

				this.effectStep = 1;

				this.targetCount = 1;
				this.targetIndices = null;
				this.targetIndices = new int[this.targetCount];
				// Each slot starts at its own index and moves forward to an enemy findNextEnabled
				// allows over blockedFlags. If an earlier slot already holds that enemy it is
				// pushed on again, so no enemy is picked twice. With targetCount 1 only one slot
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
			this.subState = -1;
			return;
		}

	}
	private void updateCardTarget() {
		int i;
		if (this.effectStep == 0) {

			if (this.host.keyUp) {
				this.host.clearKeys();
				this.current--;
				if (this.current < 0)
					this.current = this.unitCount - 1;
			}
			if (this.host.keyDown) {
				this.host.clearKeys();
				this.current++;
				if (this.current > this.unitCount - 1)
					this.current = 0;
			}
			if (this.host.keySelect || this.host.keyFire) {
				// Only a target above 0 hp is accepted; otherwise sub-state -4 follows.
				if (this.battle.getHp(this.unitIds[this.current]) > 0) {
					this.host.clearKeys();

					this.subState = -3;
					this.messages = GameUtil.wrapText(this.battle.names[this.unitIds[this.cursor]] + "使用了"
							+ this.battle.bag.battleCards[this.phase + this.scrollOffset].displayName + ","
							+ this.battle.bag.battleCards[this.phase + this.scrollOffset].cardInfo, 160);
					spawnUnit(this.current, 6, 16, 0, 120, 160 + BattleUnit.panelOffset, true);
					BattleUnit.effectsPinned = true;
					// effectStep goes back to 0 so the animation handler that runs next starts from
					// its spawn step.
					this.effectStep = 0;
					this.blackout = true;
				} else {
					this.subState = -4;
					this.effectStep = 0;
				}
			}
			if (this.host.keyBack) {
				this.host.clearKeys();

				this.subState = -2;
				this.current = 0;
				return;
			}
		} else {
			if (this.host.keyUp) {
				this.host.clearKeys();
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
			if (this.host.keyDown) {
				this.host.clearKeys();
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
			if (this.host.keySelect || this.host.keyFire) {
				this.host.clearKeys();

				this.subState = -3;
				this.messages = GameUtil.wrapText(this.battle.names[this.unitIds[this.cursor]] + "使用了"
						+ this.battle.bag.battleCards[this.phase + this.scrollOffset].displayName + ","
						+ this.battle.bag.battleCards[this.phase + this.scrollOffset].cardInfo, 160);
				spawnUnit(this.current, 6, 16, 0, 120, 160 + BattleUnit.panelOffset,
						false);
				BattleUnit.effectsPinned = true;
				this.effectStep = 0;
				this.blackout = true;
			}
			if (this.host.keyBack) {
				this.host.clearKeys();
				this.subState = -2;
				this.current = 0;
			}
		}
	}
	private void updateAttackAnimation () {

		// Skill animations share one pattern: effectStep 0 spawns the effect and clears effectsPinned,
		// effectStep 1 polls tryConsumeAction(0) each frame, and the turn ends once it returns true.
		switch (this.effectStep) {
		case 0:
			this.effectStep = 1;
			BattleUnit.effectsPinned = false;
			spawnUnit(this.targetIndices[this.current], 6, 1, 0,
					this.enemyUnits[this.targetIndices[this.current]].posX,
					this.enemyUnits[this.targetIndices[this.current]].posY, false);
			this.flashBlack = true;
			this.shaking = true;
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
	private void updateCleanseAnimation() {
		switch (this.effectStep) {
		case 0:
			this.effectStep = 1;
			BattleUnit.effectsPinned = false;
			spawnUnit(this.current, 6, 2, 0, this.playerUnits[this.current].posX,
					this.playerUnits[this.current].posY, true);

			this.flashBlack = true;
			this.shaking = true;
			break;
		case 1:
			if (!tryConsumeAction(0))
				break;
			this.actedFlags[this.cursor] = false;
			finishTurn(this.cursor);
			clearUnitStatus(this.current);

		}
	}

	private void updateFocusAnimation(){
		switch (this.effectStep) {
		case 0:
			this.effectStep = 1;
			BattleUnit.effectsPinned = false;
			spawnUnit(this.current, 6, 3, 0, this.playerUnits[this.current].posX,
					this.playerUnits[this.current].posY, true);
			break;
		// Three-step effects apply their result in effectStep 2, one frame after the wait ends, and
		// then end the turn.
		case 1:
			if (!tryConsumeAction(0))
				break;
			this.effectStep = 2;

			clearUnitStatus(this.current);
			break;
		case 2:
			this.playerUnits[this.current].hasAura = true;
			spawnUnit(this.current, 6, 3, 1, this.playerUnits[this.current].posX,
					this.playerUnits[this.current].posY, true);

			this.playerUnits[this.current].focusTurns = 3;
			this.actedFlags[this.cursor] = false;
			finishTurn(this.cursor);

		}
	}
	private void updateBuffAnimation() {
		switch (this.effectStep) {
		case 0:
			this.effectStep = 1;
			BattleUnit.effectsPinned = false;
			spawnUnit(this.current, 6, 4, 0, this.playerUnits[this.current].posX,
					this.playerUnits[this.current].posY, true);
			break;
		case 1:
			if (!tryConsumeAction(0))
				break;
			this.effectStep = 2;

			clearUnitStatus(this.current);
			break;
		case 2:
			spawnUnit(this.current, 6, 4, 1, this.playerUnits[this.current].posX,
					this.playerUnits[this.current].posY, true);

			this.playerUnits[this.current].chargeTurns = 2;
			this.actedFlags[this.cursor] = false;
			finishTurn(this.cursor);
			break;

		}
	}
	private void updateDebuffAnimation(){
		switch (this.effectStep) {
		case 0:
			this.effectStep = 1;
			BattleUnit.effectsPinned = false;
			spawnUnit(this.targetIndices[this.current], 6, 5, 0,
					this.enemyUnits[this.targetIndices[this.current]].posX,
					this.enemyUnits[this.targetIndices[this.current]].posY, false);
			break;
		case 1:
			if (!tryConsumeAction(0))
				break;
			this.effectStep = 2;

			clearEnemyEffects(this.targetIndices[this.current]);
			break;
		case 2:
			spawnUnit(this.targetIndices[this.current], 6, 5, 1, this.enemyUnits[this.targetIndices[this.current]].posX,
					this.enemyUnits[this.targetIndices[this.current]].posY, false);
			this.actedFlags[this.cursor] = false;
			this.enemyUnits[this.targetIndices[this.current]].weakenTurns = 2;
			finishTurn(this.cursor);
			break;

		}
	}
	private void updateCurseAnimation() {
		switch (this.effectStep) {
		case 0:
			this.effectStep = 1;
			BattleUnit.effectsPinned = false;
			spawnUnit(this.targetIndices[this.current], 6, 6, 0,
					this.enemyUnits[this.targetIndices[this.current]].posX,
					this.enemyUnits[this.targetIndices[this.current]].posY, false);
			break;
		case 1:
			if (!tryConsumeAction(0))
				break;
			this.effectStep = 2;

			clearEnemyEffects(this.targetIndices[this.current]);
			break;
		case 2:
			spawnUnit(this.targetIndices[this.current], 6, 6, 1, this.enemyUnits[this.targetIndices[this.current]].posX,
					this.enemyUnits[this.targetIndices[this.current]].posY, false);
			this.actedFlags[this.cursor] = false;
			this.enemyUnits[this.targetIndices[this.current]].cardSealTurns = 3;
			finishTurn(this.cursor);
			break;

		}
	}
	private void updateHoldAnimation() {
		switch (this.effectStep) {
		case 0:
			this.effectStep = 1;
			BattleUnit.effectsPinned = false;
			spawnUnit(this.targetIndices[this.current], 6, 7, 0,
					this.enemyUnits[this.targetIndices[this.current]].posX,
					this.enemyUnits[this.targetIndices[this.current]].posY, false);
			break;
		case 1:
			if (!tryConsumeAction(0))
				break;
			this.effectStep = 2;

			clearEnemyEffects(this.targetIndices[this.current]);
			break;
		case 2:
			spawnUnit(this.targetIndices[this.current], 6, 7, 1, this.enemyUnits[this.targetIndices[this.current]].posX,
					this.enemyUnits[this.targetIndices[this.current]].posY, false);
			this.actedFlags[this.cursor] = false;
			this.enemyUnits[this.targetIndices[this.current]].holdTurns = 2;
			finishTurn(this.cursor);
			break;

		}
	}
	private void updateCharmAnimation() {
		switch (this.effectStep) {
		case 0:
			this.effectStep = 1;
			BattleUnit.effectsPinned = false;
			spawnUnit(this.targetIndices[this.current], 6, 8, 0,
					this.enemyUnits[this.targetIndices[this.current]].posX,
					this.enemyUnits[this.targetIndices[this.current]].posY, false);
			break;
		case 1:
			if (!tryConsumeAction(0))
				break;
			this.effectStep = 2;

			clearEnemyEffects(this.targetIndices[this.current]);
			break;
		case 2:
			spawnUnit(this.targetIndices[this.current], 6, 8, 1, this.enemyUnits[this.targetIndices[this.current]].posX,
					this.enemyUnits[this.targetIndices[this.current]].posY, false);
			this.enemyUnits[this.targetIndices[this.current]].charmTurns = 3;
			this.actedFlags[this.cursor] = false;
			finishTurn(this.cursor);
			break;

		}
	}

	/**
	 * Every living party member plays effect 9 in three phases: start the animation, clear status
	 * once it finishes, then play the closing variant and end the turn.
	 */
	private void updateEvadeAnimation()
	{
	   switch (effectStep)
	   {
		 case 0:
			effectStep = 1;
			BattleUnit.effectsPinned = false;
			for (int i = 0; i < unitCount; i++)
			{
			  if (battle.getHp(unitIds[i]) > 0)
			  {       
				spawnUnit(i, 6  , 9, 0,  playerUnits[i].posX,  playerUnits[i].posY, true);
			  }
			}
			break;  

		 case 1:
			if (tryConsumeAction(0))
			{
			  effectStep = 2;
			  for (int i = 0; i < unitCount; i++)
			  {
			    if (battle.getHp(unitIds[i]) > 0)
		    	{			        
					clearUnitStatus(i);
			    }
			  }
			}
			break;

		 case 2:
			for (int i = 0; i < unitCount; i++)
			{
				if (battle.getHp(unitIds[i]) > 0) {
					spawnUnit(i, 6, 9, 1, playerUnits[i].posX,
							playerUnits[i].posY, true);
					playerUnits[i].evadeTurns = 3;
				}
			}
			actedFlags[cursor] = false;
			finishTurn(cursor);
			break;
	   }
	}

	private void updateSkillSealAnimation()
	{
	  switch (effectStep)
	  {
		 case 0:
			effectStep = 1;
			BattleUnit.effectsPinned = false;
			spawnUnit(targetIndices[current], 6  , 10, 0,  enemyUnits[targetIndices[current]].posX,  enemyUnits[targetIndices[current]].posY, false);
			break;
		 case 1:
			if (tryConsumeAction(0))
			{
			  effectStep = 2;
			  clearEnemyEffects(targetIndices[current]);
			}
			break;
		 case 2:
			 spawnUnit(targetIndices[current], 6  , 10, 1,  enemyUnits[targetIndices[current]].posX,  enemyUnits[targetIndices[current]].posY, false);
			 actedFlags[cursor] = false;
			 enemyUnits[targetIndices[current]].skillSealTurns = 3;
			 finishTurn(cursor);
        }
	}

	private void updateBerserkAnimation()
	{ 
	  switch (effectStep)
	  {
		 case 0:
			effectStep = 1;
        	BattleUnit.effectsPinned = false;
        	spawnUnit(current, 6  , 11, 0,  playerUnits[current].posX,  playerUnits[current].posY, true);
			break;
        	
		 case 1:
			if (tryConsumeAction(0))
			{
			  effectStep = 2;
        	  clearUnitStatus(current);
			}
			break;
			
		 case 2:
			 spawnUnit(current, 6  , 11, 1,  playerUnits[current].posX,  playerUnits[current].posY, true);
			 playerUnits[current].berserkTurns = 1;
			 actedFlags[cursor] = false;
			 finishTurn(cursor);
			 break;
	  }
	}
	
	private void updateShieldAnimation()
	{ 
	  switch (effectStep)
	  {
		 case 0:
			effectStep = 1;
        	BattleUnit.effectsPinned = false;
        	spawnUnit(current, 6  , 12, 0,  playerUnits[current].posX,  playerUnits[current].posY, true);
			break;
        	
		 case 1:
			if (tryConsumeAction(0))
			{
			  effectStep = 2;
        	  clearUnitStatus(current);
			}
			break;

		 case 2:
			spawnUnit(current, 6  , 12, 1,  playerUnits[current].posX,  playerUnits[current].posY, true);
			playerUnits[current].shieldTurns = 3;
			playerUnits[current].hasAura = true;
			actedFlags[cursor] = false;
			finishTurn(cursor);
	  }
	}
	
	private void updateInvincibleAnimation()
	{ 
	    switch (effectStep)
	    {
	       case 0:
	          effectStep = 1;
        	  BattleUnit.effectsPinned = false;
        	  spawnUnit(current, 6  , 13, 0,  playerUnits[current].posX,  playerUnits[current].posY, true);
		      break;
        	
		   case 1:
			  if (tryConsumeAction(0))
			  {
			      effectStep = 2;
        	      clearUnitStatus(current);
			  }
			  break;

           case 2:
        	  spawnUnit(current, 6  , 13, 1,  playerUnits[current].posX,  playerUnits[current].posY, true);
        	  playerUnits[current].invincibleTurns = 3;
        	  playerUnits[current].hasAura = true;
        	  actedFlags[cursor] = false;
        	  finishTurn(cursor);
	    }
	}

	/**
	 * The card's steps advance only while effectStep is 1; otherwise a confirm key closes its notice,
	 * clears the keys and sets subState to -2.
	 */
	private void updateSpecialAttack()
	{
	  if (effectStep != 1)
	  {
		if ((BattleHost.keySelect) || (BattleHost.keyFire))
		{
		  BattleHost.clearKeys();
		  subState = -2;
		  current = 0;
		}
		return;
	  }

		  switch (specialStep)
	  {
		 case 0:
			// The animation id is the card type plus one, so type 2 plays animation 3; type 0
			// maps to 18 below.
			cardAnimId = battle.bag.battleCards[phase + scrollOffset].cardType + 1;

			// type 0 uses the default animation
			if (cardAnimId == 1) {
				cardAnimId = 18;
			}
			if (tryConsumeAction(0)) {
				spawnUnit(current, 6  , 16, cardAnimId, 120, 160 + BattleUnit.panelOffset, true);
				specialStep = 1;
			  }
			break;

		 case 1:
			if (tryConsumeAction(cardAnimId))
			{
			  specialStep = 2;
			  spawnUnit(current, 6  , 16, 17, 120, 160 + BattleUnit.panelOffset, true);
			}
			break;
        	
		 case 2:
			 if (tryConsumeAction(17))
			 {
				 // The card is used up only after animation 17 has finished, so one goes
				 // per pass through step 2.
				 battle.bag.consume(phase + scrollOffset, 1);
				 specialStep = 3;
        	  }
			 break;
        	
		 case 3:
			 spawnUnit(current, 6  , 14, 0, 120, 160 + BattleUnit.panelOffset, false);
			 specialStep = 4;
			 fadeDone = false;
			 break;
        	
		 case 4:
			 if (tryConsumeAction(0))
			 {
				fadeDone = true;
				BattleUnit.effectsPinned = false;
				phase = 0;
			 }
			 // Once set, fadeDone stays true, so updateFadeSequence runs on every later frame in
			 // step 4, not only the frame the fade ended.
			 if (fadeDone)
			 {
				updateFadeSequence();
			  	blackout = false;
			 }
        }
	}
	
	private void updateCollect()
	{ 
	  switch (effectStep)
	  {
		 case 0:
			effectStep = 1;
        	BattleUnit.effectsPinned = false;
        	spawnUnit(targetIndices[current], 6  , 15, 0,  enemyUnits[targetIndices[current]].posX,  enemyUnits[targetIndices[current]].posY, false);
			break;
			
		 case 1:
			 if (tryConsumeAction(0))
			 {
				clearEnemyEffects(targetIndices[current]);
			  
			    // the weaker the monster, the likelier the capture
			    if (!GameUtil.chance(monsters[targetIndices[current]].hp / monsters[targetIndices[current]].maxHp, 1))
           		{
                	battle.gold += 2;
                	effectStep = 2;
                	monsters[targetIndices[current]].hp = 0;
                    spawnUnit(targetIndices[current], 2  , 2, 7, enemyUnits[targetIndices[current]].posX,  enemyUnits[targetIndices[current]].posY, false);
                    enemyUnits[targetIndices[current]].active = false;
                    blockedFlags[targetIndices[current]] = false;
          		  return;        
           		}
			  // A failed capture ends the turn at once, skipping phases 2 and 3.
			  actedFlags[cursor] = false;
			  finishTurn(cursor);
			  break;
          	}
             break;
             	
		 case 2:
			 spawnUnit(targetIndices[current], 6  , 15, 2,  enemyUnits[targetIndices[current]].posX,  enemyUnits[targetIndices[current]].posY, false);
        	 effectStep = 3;
        	 break;
        		
		 case 3:
			 if (tryConsumeAction(2))
			 {
				actedFlags[cursor] = false;
				finishTurn(cursor);
			 }
			 break;
	  }
	}
	
	/**
	 * Returns true if any actor of the faction is ready, and then clears active for every actor of
	 * that faction. Kinds 2 and 5 count as soon as they are ready; other kinds must also be able
	 * to act.
	 */
	private boolean releaseIfEngaged(int faction)
	{
		boolean engaged = false;

		for (int i = 0; i < effectUnitCount; i++)
		{
			if (effectUnits[i].subType != faction) continue;

			if ((effectUnits[i].kind == 2) || (effectUnits[i].kind == 5))
			{
				if (effectUnits[i].isActionDone())
				{
					engaged = true;
					break;
				}
			} else if (effectUnits[i].active && effectUnits[i].isActionDone()) {
				engaged = true;
				break;
			}
		}
		if (engaged)
		{
			for (int i = 0; i < effectUnitCount; i++) {
				if (effectUnits[i].subType == faction) {
					effectUnits[i].active = false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the index into actors of the first matching entry, or -1 if there is none or the
	 * scan throws.
	 */
	private int findActiveUnit(int target)
	{
		int idx = -1;
		try
		{
			for (int i = 0; i < effectUnitCount; i++) {
				if ((effectUnits[i].subType == 1) && (effectUnits[i].active) &&
					(effectUnits[i].kind == 6) && (effectUnits[i].ownerIndex == target)) {
					return i;
				}
			}
		} catch (Exception err) {
			GameUtil.log("kpd" + err);
		}
		return idx;
	}
  
	private int findInactiveUnit(int target)
	{
		int idx = -1;
		try
		{
			for (int i = 0; i < effectUnitCount; i++) {
				if ((effectUnits[i].subType == 3) && 
					(!effectUnits[i].active) && 
					(effectUnits[i].kind == 6) && (effectUnits[i].ownerIndex == target)) {
					return i;
				}
			}
		} catch (Exception err) { GameUtil.log("kpd" + err); }
    return idx;
	}

	/**
	 * Ends the given party unit's turn, then either ends the battle, passes the turn to the next
	 * ready unit, or starts a new round.
	 */
	private void finishTurn(int unit)
	{
		if (playerUnits[unit].poisonTurns > 0)
		{
			playerUnits[unit].showDamage = true;
			playerUnits[unit].popupOffset = 0;
			hitResult = 0;

			// Each finished turn takes poisonDamage off the member's stored HP.
			playerUnits[unit].damage = playerUnits[unit].poisonDamage;

			battle.setHp(unitIds[unit], subtractFloor(battle.getHp(unitIds[unit]), playerUnits[unit].damage));

			if (battle.getHp(unitIds[unit]) <= 0) {
				playerUnits[unit].setAnimation(5);
				actedFlags[unit] = false;
			} else if (battle.getHp(unitIds[unit]) <= battle.getMaxHp(unitIds[unit]) * 3 / 10) {
				playerUnits[unit].setAnimation(4);
			}
		}
		battleStarted = false;

		boolean allDead = true;
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i].hp > 0) {
				allDead = false;
			}
		}
		// This is checked before the turn hand-off, so no further unit is selected once every
		// monster is down.
		if (allDead) {
			phase = 0;
			BattleHost.battleFinished = true;
			state = 12;
			messageShown = true;
        
			return;
		}
		// hand the turn to the next ready unit, unless it is stunned or seized
		for (int i = 0; i < actedFlags.length; i++) {
			if (!actedFlags[i]) {
				continue;
			}
			// A stunned or seized unit moves to state 13 without changing cursor or raising
			// messageShown.
			if ((playerUnits[i].confuseTurns > 0) || (playerUnits[i].charmTurns > 0)) {
				battleStarted = true;
				confusedStep = 0;
				state = 13;

				break;
			}
        
			if (phase == 4) {
				messages = GameUtil.wrapText(battle.names[unitIds[unit]] + battleLog[9], 160);
			}
			battleStarted = true;
			cursor = i;
			state = 0;
			messageShown = true;

			break;
		}
		// When no unit is ready, the round ends: status timers tick, readiness is rebuilt and the
		// state moves to 9.
		if (!battleStarted) {
			if (phase == 4) {
				messages = GameUtil.wrapText(battle.names[unitIds[unit]] + battleLog[9], 160);
			}
			phase = 0;
    		cursor = 0;
			tickHeroStatusTimers();
			refreshLaneReady();
			refreshEnemyReady();

			enemyStep = 0;
			state = 9;
			messageShown = true;
		}
  }

    /**
     * States 0 to 2 inclusive count as active.
     */
    private boolean isActive(int i) {
        if (monsters[i].state >= 0 && monsters[i].state <= 2) return true;
        return false;
    }

    /**
     * Phase 0 is the drop list, which scrolls only when there are more than three rows. Confirm
     * and cancel both move it to phase 1.
     */
    private void updateRewards() {
        if (this.phase == 0) {
            if (this.dropCount > 2) {
                if (BattleHost.keyUp) { BattleHost.clearKeys(); this.dropScroll--; if (this.dropScroll < 0) this.dropScroll = 0; }
                // The cap keeps three rows visible. With 5 rows, dropScroll stays within 0..2.
                if (BattleHost.keyDown) { BattleHost.clearKeys(); this.dropScroll++; if (this.dropScroll > this.dropCount - 3) this.dropScroll = this.dropCount - 3; }
            }
            if (BattleHost.keySelect || BattleHost.keyFire) { BattleHost.clearKeys(); this.phase = 1; }
            if (BattleHost.keyBack) { BattleHost.clearKeys(); this.phase = 1; }
        } else if (this.phase == 1) {
            if (BattleHost.keyUp) BattleHost.clearKeys();
            if (BattleHost.keyDown) BattleHost.clearKeys();
            if (BattleHost.keySelect || BattleHost.keyFire) {
                BattleHost.clearKeys();
                // When no unit changed level, the screen is left at once through nextScene 47 and
                // phase 2 is skipped.
                if (this.levelUpCount > 0) {
                    this.phase = 2;
                    // Only units with HP above 0 animate. Slot 0 uses animation 6, slots 1-4 use
                    // animation 12.
                    if (battle.getHp(unitIds[this.levelUps[this.levelUpIndex][0]]) > 0) {
                        switch (this.levelUps[this.levelUpIndex][0]) {
                        case 0: playerUnits[this.levelUps[this.levelUpIndex][0]].setAnimation(6); break;
                        case 1: case 2: case 3: case 4: playerUnits[this.levelUps[this.levelUpIndex][0]].setAnimation(12); break;
                        }
                    }
                    this.levelUpShown = false;
                } else { this.phase = 0; BattleHost.nextScene = 47; }
            }
            if (BattleHost.keyBack) { BattleHost.clearKeys(); }
        } else if (this.phase == 2) {
            if (BattleHost.keyUp) BattleHost.clearKeys();
            if (BattleHost.keyDown) BattleHost.clearKeys();
            if (BattleHost.keySelect) {
                BattleHost.clearKeys();
                // A confirm that arrives while the entry is finished and levelUpTimer is below 30
                // only raises it to 35. The next confirm moves on to the following entry.
                if (this.levelUpTimer < 30 && this.levelUpShown) { this.levelUpTimer = 35; }
                else {
                    this.levelUpTimer = 0;
                    if (this.levelUpShown) { this.levelUpIndex++; this.levelUpShown = false; this.levelUpIconTimer = 0; }
                    if (this.levelUpIndex < this.levelUpCount)
                        if (battle.getHp(unitIds[this.levelUps[this.levelUpIndex][0]]) > 0)
                            switch (this.levelUps[this.levelUpIndex][0]) {
                            case 0: playerUnits[this.levelUps[this.levelUpIndex][0]].setAnimation(6); break;
                            case 1: case 2: case 3: case 4: playerUnits[this.levelUps[this.levelUpIndex][0]].setAnimation(12); break;
                            }
                    // After the last entry, phase and current are reset before leaving through
                    // nextScene 47.
                    if (this.levelUpIndex >= this.levelUpCount) { this.phase = 0; this.levelUpIndex = 0; BattleHost.nextScene = 47; }
                }
            }
            if (BattleHost.keyBack) BattleHost.clearKeys();
        }
    }

    /**
     * Settles a won battle in a fixed order: gold, then drops, then experience, then the list of
     * units whose level changed. It ends in state 10 at phase 0, which is the drop-list screen
     * handled by updateRewards.
     */
    private void settleVictory() {
        this.goldEarned = 0;
        this.drops = null;
        this.drops = new int[10][2];
        this.dropCount = 0;
        // -1 marks an unused row. Only rows below dropCount are filled.
        for (int i = 0; i < this.drops.length; i++) { this.drops[i][0] = -1; this.drops[i][1] = -1; }
        for (int i = 0; i < this.monsters.length; i++) { this.goldEarned += this.monsters[i].gold; }
        // goldEarned stays unscaled. Only the amount added to battle.gold is multiplied by
        // goldRate.
        battle.gold += this.goldEarned * host.goldRate;
        if (!hideDetails) {
            for (int i = 0; i < this.monsters.length; i++) {
                if (GameUtil.chance(20, 100)) {
                    int group, index;
                    // Level 0-29 picks row 0 and 30-59 picks row 1. Anything higher falls to row
                    // 2.
                    if (this.monsters[i].level / 30 == 0) { group = 0; index = GameUtil.randomInt(0, SLOT_TABLE[0].length - 1); }
                    else if (this.monsters[i].level / 30 == 1) { group = 1; index = GameUtil.randomInt(0, SLOT_TABLE[1].length - 1); }
                    else { group = 2; index = GameUtil.randomInt(0, SLOT_TABLE[2].length - 1); }
                    boolean isNew = true;
                    // A repeated id raises the count of its existing row, so each id occupies one
                    // row.
                    for (int slot = 0; slot < this.dropCount; slot++) {
                        if (this.drops[slot][0] == SLOT_TABLE[group][index]) {
                            this.drops[slot][1]++; isNew = false; break;
                        }
                    }
                    if (isNew) { this.drops[this.dropCount][0] = SLOT_TABLE[group][index]; this.drops[this.dropCount][1] = 1; this.dropCount++; }
                }
                if (BattleHost.stoneDropAllowed) {
                    boolean itemFoundAtIndex = false;
                    // Id 50 is rolled per monster on its own, apart from the normal drop, and only
                    // while BattleHost.stoneDropAllowed is set.
                    if (GameUtil.chance(5, 100)) {
                        for (int slot = 0; slot < this.dropCount; slot++) {
                            if (this.drops[slot][0] == 50) { this.drops[slot][1]++; itemFoundAtIndex = true; break; }
                        }
                        if (!itemFoundAtIndex) { this.drops[this.dropCount][0] = 50; this.drops[this.dropCount][1] = 1; this.dropCount++; }
                    }
                }
            }
            // id 50 is counted in battle.stoneCount instead of the inventory
            for (int i = 0; i < this.dropCount; i++) {
                if (this.drops[i][0] != 50) { battle.bag.add(this.drops[i][0], this.drops[i][1]); }
                else battle.stoneCount++;
            }
        }
        for (int i = 0; i < playerUnits.length; i++) {
            clearUnitStatus(i);
            // The level is stored before advanceUnit runs, so the loop at 146 can find level-ups
            // by comparing it with the new level.
            playerUnits[i].level = battle.getLevel(unitIds[i]);
            if (battle.getHp(unitIds[i]) > 0) {
                playerUnits[i].earnedExp = 0;
                if (!hideDetails) {
                    for (int group = 0; group < this.monsters.length; group++) {
                        // A monster at or above the unit's level gives its exp plus 10% per level
                        // of difference. With monster level 12, unit level 10 and exp 50: 2 * 10 *
                        // 50 / 100 + 50 = 60.
                        if (this.monsters[group].level >= battle.getLevel(unitIds[i])) playerUnits[i].earnedExp += (this.monsters[group].level - battle.getLevel(unitIds[i])) * 10 * this.monsters[group].exp / 100 + this.monsters[group].exp;
                        else if (battle.getLevel(unitIds[i]) - this.monsters[group].level > 7) playerUnits[i].earnedExp += 5 * this.monsters[group].exp / 100;
                        else if (battle.getLevel(unitIds[i]) - this.monsters[group].level <= 7 && battle.getLevel(unitIds[i]) > this.monsters[group].level) playerUnits[i].earnedExp += 30 * this.monsters[group].exp / 100;
                    }
                } else { for (int group = 0; group < this.monsters.length; group++) playerUnits[i].earnedExp += this.monsters[group].exp; }
                // Experience is split across unitCount before expRate is applied, so unitCount
                // must not be zero. Integer division truncates first: 61 / 2 * 3 = 90, not 91.
                playerUnits[i].earnedExp = playerUnits[i].earnedExp / this.unitCount * host.expRate;
                playerUnits[i].gainedExp = playerUnits[i].earnedExp;
                advanceUnit(i);
            }
        }
        this.levelUpCount = 0;
        // Holds one level-up entry per unit, each as [unit slot, x, y].
        this.levelUps = new int[playerUnits.length][3];
        for (int i = 0; i < playerUnits.length; i++) {
            if (battle.getHp(unitIds[i]) > 0 && playerUnits[i].level != battle.getLevel(unitIds[i])) {
                this.levelUps[this.levelUpCount][0] = i;
                int[] pos = battle.pollNewSkill(unitIds[i]);
                this.levelUps[this.levelUpCount][1] = pos[0]; this.levelUps[this.levelUpCount][2] = pos[1];
                this.levelUpCount++;
            }
        }
        this.phase = 0;
        this.state = 10;
    }

    /**
     * Applies the skill card at index phase + scrollOffset to unit i. The message always names the
     * unit at cursor as the user.
     */
    private void applyEffect(int i) {
        if (battle.bag.medicines[this.phase + scrollOffset].type == 0) {
            if (battle.bag.medicines[this.phase + scrollOffset].revive > 0 && battle.bag.medicines[this.phase + scrollOffset].restoreAmount > 0) {
                // revive and restoreAmount both at 100 restore HP and anger to their maxima and rage
                // to 100.
                if (battle.bag.medicines[this.phase + scrollOffset].revive == 100 && battle.bag.medicines[this.phase + scrollOffset].restoreAmount == 100) {
                    // damage is taken before setHp. Measured afterwards, the difference would
                    // be zero.
                    playerUnits[i].damage = addCapped(battle.getHp(unitIds[i]), battle.getMaxHp(unitIds[i]), battle.getMaxHp(unitIds[i])) - battle.getHp(unitIds[i]);
                    battle.setHp(unitIds[i], battle.getMaxHp(unitIds[i]));
                    battle.setMp(unitIds[i], battle.getMaxMp(unitIds[i]));
                    battle.setRage(unitIds[i], 100);
                    playerUnits[i].setAnimation(0);
                    this.actionText = this.actionText + battle.names[unitIds[i]] + "\u6062\u590d" + playerUnits[i].damage + "\u7684\u751f\u547d\u503c\u3002";
                } else {
                    // The amount added is maxHp * revive / 100 + primaryBonus, for example 500 *
                    // 20 / 100 + 10 = 110. damage records only the rise that addCapped
                    // allows.
                    playerUnits[i].damage = addCapped(battle.getHp(unitIds[i]), battle.getMaxHp(unitIds[i]) * battle.bag.medicines[this.phase + scrollOffset].revive / 100 + battle.bag.medicines[this.phase + scrollOffset].primaryBonus, battle.getMaxHp(unitIds[i])) - battle.getHp(unitIds[i]);
                    battle.setHp(unitIds[i], addCapped(battle.getHp(unitIds[i]), battle.getMaxHp(unitIds[i]) * battle.bag.medicines[this.phase + scrollOffset].revive / 100 + battle.bag.medicines[this.phase + scrollOffset].primaryBonus, battle.getMaxHp(unitIds[i])));
                    battle.setMp(unitIds[i], addCapped(battle.getMp(unitIds[i]), battle.getMaxMp(unitIds[i]) * battle.bag.medicines[this.phase + scrollOffset].restoreAmount / 100 + battle.bag.medicines[this.phase + scrollOffset].secondaryBonus, battle.getMaxMp(unitIds[i])));
                    // Animation 0 plays above 30% of max HP and animation 4 at or below it. With
                    // max HP 500, the threshold is 150.
                    if (battle.getHp(unitIds[i]) > battle.getMaxHp(unitIds[i]) * 3 / 10) playerUnits[i].setAnimation(0);
                    else playerUnits[i].setAnimation(4);
                    this.actionText = this.actionText + battle.names[unitIds[i]] + "\u6062\u590d" + playerUnits[i].damage + "\u7684\u751f\u547d\u503c\u3002";
                }
            } else if (battle.getHp(unitIds[i]) > 0) {
                if (battle.bag.medicines[this.phase + scrollOffset].revive > 0 && battle.bag.medicines[this.phase + scrollOffset].restoreAmount == 0) {
                    playerUnits[i].damage = addCapped(battle.getHp(unitIds[i]), battle.getMaxHp(unitIds[i]) * battle.bag.medicines[this.phase + scrollOffset].revive / 100 + battle.bag.medicines[this.phase + scrollOffset].primaryBonus, battle.getMaxHp(unitIds[i])) - battle.getHp(unitIds[i]);
                    battle.setHp(unitIds[i], addCapped(battle.getHp(unitIds[i]), battle.getMaxHp(unitIds[i]) * battle.bag.medicines[this.phase + scrollOffset].revive / 100 + battle.bag.medicines[this.phase + scrollOffset].primaryBonus, battle.getMaxHp(unitIds[i])));
                    if (battle.getHp(unitIds[i]) > battle.getMaxHp(unitIds[i]) * 3 / 10) playerUnits[i].setAnimation(0);
                    else playerUnits[i].setAnimation(4);
                    this.actionText = this.actionText + battle.names[unitIds[i]] + "\u6062\u590d" + playerUnits[i].damage + "\u7684\u751f\u547d\u503c\u3002";
                } else if (battle.bag.medicines[this.phase + scrollOffset].revive == 0 && battle.bag.medicines[this.phase + scrollOffset].restoreAmount > 0) {
                    playerUnits[i].damage = addCapped(battle.getMp(unitIds[i]), battle.getMaxMp(unitIds[i]) * battle.bag.medicines[this.phase + scrollOffset].restoreAmount / 100 + battle.bag.medicines[this.phase + scrollOffset].secondaryBonus, battle.getMaxMp(unitIds[i])) - battle.getMp(unitIds[i]);
                    battle.setMp(unitIds[i], addCapped(battle.getMp(unitIds[i]), battle.getMaxMp(unitIds[i]) * battle.bag.medicines[this.phase + scrollOffset].restoreAmount / 100 + battle.bag.medicines[this.phase + scrollOffset].secondaryBonus, battle.getMaxMp(unitIds[i])));
                    this.actionText = this.actionText + battle.names[unitIds[i]] + "\u6062\u590d" + playerUnits[i].damage + "\u7684\u9738\u6c14\u503c\u3002";
                }
            }
        } else if (battle.bag.medicines[this.phase + scrollOffset].type == 1) {
            // Rage is capped at 100 regardless of the card.
            playerUnits[i].damage = addCapped(battle.getRage(unitIds[i]), battle.bag.medicines[this.phase + scrollOffset].revive, 100) - battle.getRage(unitIds[i]);
            battle.setRage(unitIds[i], addCapped(battle.getRage(unitIds[i]), battle.bag.medicines[this.phase + scrollOffset].revive, 100));
            this.actionText = this.actionText + battle.names[unitIds[i]] + "\u589e\u52a0\u4e86" + playerUnits[i].damage + "\u7684\u6012\u6c14\u503c\u3002";
        } else if (battle.bag.medicines[this.phase + scrollOffset].type == 2) {
            // The cooldown is cleared only when it equals revive + 1 exactly.
            if (this.heroCooldown[i] == battle.bag.medicines[this.phase + scrollOffset].revive + 1) this.heroCooldown[i] = 0;
            this.actionText = this.actionText + "\u89e3\u9664\u4e86\u7684\u6240\u6709\u5f02\u5e38\u72b6\u6001\u3002";
        }
        // actionText is appended to, not replaced, so it must be set before each call. The text is
        // wrapped at width 160.
        this.messages = GameUtil.wrapText(this.battle.names[unitIds[this.cursor]] + "\u4f7f\u7528\u4e86" + this.battle.bag.medicines[this.phase + scrollOffset].name + "," + this.actionText, 160);
    }

    private void updateConfusedTurn() {
        switch (confusedStep) {
            case 0:
                boolean hasActed = false;
                // Stunned units lose their pending turn first, so a unit that is stunned as well
                // as confused or charmed never acts here.
                for (int playerIdx = 0; playerIdx < playerUnits.length; playerIdx++) {
                    if (actedFlags[playerIdx]) {
                        if (playerUnits[playerIdx].holdTurns > 0) {
                            actedFlags[playerIdx] = false;
                        }
                    }
                }
                // Only the first unit in index order that still has a pending turn and is confused
                // or charmed is taken. Its flag is cleared before it acts, so the next pass moves
                // on to another unit.
                for (int playerIdx = 0; playerIdx < playerUnits.length; playerIdx++) {
                    if ((actedFlags[playerIdx] && playerUnits[playerIdx].confuseTurns > 0) || (actedFlags[playerIdx] && playerUnits[playerIdx].charmTurns > 0)) {
                        confusedHero = playerIdx;
                        actedFlags[playerIdx] = false;
                        hasActed = true;
                        break;
                    }
                }
                if (hasActed) {
                    confusedStep = 1;
                    return;
                }
                // When no such unit is left, the queue is reset and control returns to state 0.
                confusedHero = 0;
                confusedTarget = 0;
                confusedStep = 0;
                state = 0;
                return;
            case 1:
                // Only roll 0 turns on an enemy; every other value targets an ally. The charm
                // check reads the unit at cursor. If that unit is charmed and has allies, it
                // always targets one; if it fights alone, it rolls between 0 and 1.
                int roll = GameUtil.randomInt(0, 5);
                if (playerUnits[cursor].charmTurns > 0) {
                    if (playerUnits.length == 1) {
                        roll = GameUtil.randomInt(0, 1);
                    } else {
                        roll = 1;
                    }
                }
                if (roll == 0) {
                    // If the chosen enemy is already dead, confusedStep stays 1 and the roll is
                    // repeated on the next call.
                    confusedTarget = GameUtil.randomInt(0, enemyCount - 1);
                    if (monsters[confusedTarget].hp > 0) {
                        confusedStep = 2;
                        attackStep = 0;
                        advancingFlag = true;
                        return;
                    }
                    return;
                }
                // The target must be alive and must not be the attacker itself. Otherwise
                // confusedStep stays 1 and the choice is retried on the next call.
                confusedTarget = GameUtil.randomInt(0, unitCount - 1);
                if (battle.getHp(unitIds[confusedTarget]) > 0 && confusedTarget != confusedHero) {
                    confusedStep = 3;
                    attackStep = 0;
                }
                // With only one living ally there is no one else to hit, so the turn is dropped.
                // This check runs even when a target was just chosen and sets confusedStep back to
                // 0.
                int aliveCount = 0;
                for (int playerIdx = 0; playerIdx < playerUnits.length; playerIdx++) {
                    if (battle.getHp(unitIds[playerIdx]) > 0) {
                        aliveCount++;
                    }
                }
                if (aliveCount == 1) {
                    actedFlags[confusedHero] = false;
                    confusedStep = 0;
                    return;
                }
                return;
            case 2:
                // Attacks on enemies reuse the normal player attack sequence.
                attackEnemy(confusedHero, confusedTarget);
                return;
            case 3:
                int attacker = confusedHero;
                int defender = confusedTarget;
                switch (attackStep) {
                    case 0:
                        boolean xDone = false;
                        boolean yDone = false;
                        // The steps come from the home positions, not the current ones, so
                        // they stay the same every tick and each move covers about a fifth of
                        // the gap. With homes at x 150 and 40, stepX is (150 - 60) / 5 = 18.
                        // The attacker stops once it is within UNIT_X_OFFSET to the right of
                        // the target.
                        int stepX = (playerPositions[attacker][0] - (playerPositions[defender][0] + UNIT_X_OFFSET)) / VISUAL_STEP;
                        int stepY = Math.abs(playerPositions[attacker][1] - playerPositions[defender][1]) / VISUAL_STEP;
                        if (playerUnits[attacker].posX > playerUnits[defender].posX + UNIT_X_OFFSET) {
                            playerUnits[attacker].posX -= stepX;
                        } else {
                            xDone = true;
                        }
                        if (playerUnits[attacker].posY > playerPositions[defender][1] + stepY) {
                            playerUnits[attacker].posY -= stepY;
                        } else if (playerUnits[attacker].posY < playerPositions[defender][1] - stepY) {
                            playerUnits[attacker].posY += stepY;
                        } else {
                            yDone = true;
                        }
                        // This second pass repeats the X and Y moves in the same tick, so a
                        // tick can advance up to two steps on each axis.
                        if (playerUnits[attacker].posX > playerUnits[defender].posX + UNIT_X_OFFSET) {
                            playerUnits[attacker].posX -= stepX;
                        } else {
                            xDone = true;
                        }
                        if (playerUnits[attacker].posY > playerUnits[defender].posY + stepY) {
                            playerUnits[attacker].posY -= stepY;
                        } else if (playerUnits[attacker].posY < playerUnits[defender].posY - stepY) {
                            playerUnits[attacker].posY += stepY;
                        } else {
                            yDone = true;
                        }
                        // After arriving, the attacker waits until waitTicks passes
                        // ANIM_SEQ_FRAMES, which takes three ticks. Only then is the defender
                        // pushed back by VISUAL_STEP and the attack action started.
                        if (xDone && yDone) {
                            waitTicks++;
                            if (waitTicks > ANIM_SEQ_FRAMES) {
                                // The defender is pushed back from its home X, not its current
                                // X.
                                playerUnits[defender].posX = playerPositions[defender][0] - VISUAL_STEP;
                                playerUnits[attacker].setAnimation(2);
                                attackStep = 1;
                                waitTicks = 0;
                                return;
                            }
                            return;
                        }
                        return;
                    case 1:
                        // The hit resolves only after the attack action has finished playing.
                        if (playerUnits[attacker].isActionDone()) {
                            spawnUnit(defender, 5, 2, 8, playerUnits[defender].posX, playerUnits[defender].posY + 1, true);
                            playerUnits[defender].showDamage = true;
                            hitResult = pickTriggeredSide(battle.getEvasion(unitIds[defender]), battle.getCritRate(unitIds[attacker]));
                            int baseDamage = GameUtil.randomInt(battle.getMinAttack(unitIds[attacker]), battle.getMaxAttack(unitIds[attacker]));
                            // Defense includes the temporary defenseBonus. For example, base
                            // 40 with attack bonus 25 gives 40*125/100 = 50 before defense is
                            // taken off.
                            playerUnits[defender].damage = subtractFloor(baseDamage * (100 + playerUnits[attacker].attackBonus) / 100, battle.getDefense(unitIds[defender]) + playerUnits[defender].defenseBonus);
                            // A landed hit never deals less than 1 before the miss or critical
                            // result is applied.
                            if (playerUnits[defender].damage == 0) {
                                playerUnits[defender].damage = 1;
                            }
                            // hit result 1 is a miss, 2 doubles the damage
                            if (hitResult == 1) {
                                playerUnits[defender].damage = 0;
                            } else if (hitResult == 2) {
                                playerUnits[defender].damage += playerUnits[defender].damage;
                            }
                            battle.setHp(unitIds[defender], subtractFloor(battle.getHp(unitIds[defender]), playerUnits[defender].damage));
                            if (battle.getHp(unitIds[defender]) <= 0) {
                                playerUnits[defender].setAnimation(5);
                                actedFlags[defender] = false;
                            } else if (battle.getHp(unitIds[defender]) <= (battle.getMaxHp(unitIds[defender]) * 3) / 10) {
                                playerUnits[attacker].setAnimation(4);
                            }
                            // The attacker's pose follows its own HP and replaces whatever
                            // pose was set just above.
                            if (battle.getHp(unitIds[attacker]) <= (battle.getMaxHp(unitIds[attacker]) * 3) / 10) {
                                playerUnits[attacker].setAnimation(4);
                            } else {
                                playerUnits[attacker].setAnimation(0);
                            }
                            // The attacker jumps straight back to its home slot.
                            playerUnits[attacker].posX = playerPositions[attacker][0];
                            playerUnits[attacker].posY = playerPositions[attacker][1];
                            attackStep = 2;
                            // Message priority is kill first, then miss, then critical, then
                            // normal hit.
                            if (battle.getHp(unitIds[defender]) <= 0) {
                                messages = GameUtil.wrapText(battle.names[unitIds[attacker]] + "由于混乱," + battle.names[unitIds[attacker]] + battleLog[2] + battle.names[unitIds[defender]] + "。", 160);
                                return;
                            } else if (hitResult == 1) {
                                messages = GameUtil.wrapText(battle.names[unitIds[defender]] + battleLog[4], 160);
                                return;
                            } else if (hitResult == 2) {
                                messages = GameUtil.wrapText(battle.names[unitIds[attacker]] + "由于混乱," + battle.names[unitIds[attacker]] + battleLog[5] + battleLog[6] + battle.names[unitIds[defender]] + " " + playerUnits[defender].damage + battleLog[8], 160);
                                return;
                            } else {
                                messages = GameUtil.wrapText(battle.names[unitIds[attacker]] + "由于混乱," + battle.names[unitIds[attacker]] + battleLog[7] + battle.names[unitIds[defender]] + " ," + battleLog[6] + battle.names[unitIds[defender]] + " " + playerUnits[defender].damage + battleLog[8], 160);
                                return;
                            }
                        }
                        return;
                    case 2:
                        // After the hit, the sequence pauses for three ticks before cleanup.
                        waitTicks++;
                        if (waitTicks > ANIM_SEQ_FRAMES) {
                            waitTicks = 0;
                            attackStep = 3;
                            return;
                        }
                        return;
                    // Cleanup clears the attacker's pending turn and hands its index to
                    // finishTurn.
                    case 3:
                        phase = 0;
                        attackStep = 0;
                        confusedStep = 0;
                        actedFlags[attacker] = false;
                        finishTurn(attacker);
                        return;
                    default:
                        return;
                }
            case 4:
                // Ends the turn of the unit held in confusedTarget without any action.
                actedFlags[confusedTarget] = false;
                finishTurn(confusedTarget);
                return;
            default:
                return;
        }
    }

    private void attackEnemy(int playerIndex, int enemyIndex) {
        switch (attackStep) {
            case 0:
                boolean xDone = false;
                boolean yDone = false;
                int stepX = (playerPositions[playerIndex][0] - (enemyPositions[enemyIndex][0] + UNIT_X_OFFSET)) / VISUAL_STEP;
                int stepY = Math.abs(playerPositions[playerIndex][1] - (enemyPositions[enemyIndex][1] - 1)) / VISUAL_STEP;
                if (playerUnits[playerIndex].posX > enemyUnits[enemyIndex].posX + UNIT_X_OFFSET) {
                    playerUnits[playerIndex].posX -= stepX;
                } else {
                    xDone = true;
                }
                // advancingFlag lets the vertical approach run only until the first arrival, then
                // Y counts as done on later ticks. On arrival Y is snapped to the enemy's Y plus
                // 3.
                if (advancingFlag) {
                    if (playerUnits[playerIndex].posY > enemyUnits[enemyIndex].posY - 1 + stepY) {
                        playerUnits[playerIndex].posY -= stepY;
                    } else if (playerUnits[playerIndex].posY < enemyUnits[enemyIndex].posY - 1) {
                        playerUnits[playerIndex].posY += stepY;
                    } else {
                        playerUnits[playerIndex].posY = enemyUnits[enemyIndex].posY + 3;
                        yDone = true;
                        advancingFlag = false;
                    }
                } else {
                    yDone = true;
                }
                if (xDone && yDone) {
                    waitTicks++;
                    if (waitTicks > ANIM_SEQ_FRAMES) {
                        // The enemy is pushed back from its home X, not its current X.
                        enemyUnits[enemyIndex].posX = enemyPositions[enemyIndex][0] - VISUAL_STEP;
                        playerUnits[playerIndex].setAnimation(2);
                        attackStep = 1;
                        waitTicks = 0;
                    }
                    // This runs on every waiting tick. The kind-6 sprite of an invincible or iron
                    // enemy gets action 5 here and action 3 once the hit lands.
                    if ((enemyUnits[enemyIndex].invincibleTurns > 0 || enemyUnits[enemyIndex].shieldTurns > 0) && findEnemyKp(enemyIndex) >= 0 && effectUnits[findEnemyKp(enemyIndex)].kind == 6) {
                        effectUnits[findEnemyKp(enemyIndex)].setAnimation(5);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                if (playerUnits[playerIndex].isActionDone()) {
                    spawnUnit(enemyIndex, 5, 2, 8, enemyUnits[enemyIndex].posX, enemyUnits[enemyIndex].posY, false);
                    enemyUnits[enemyIndex].showDamage = true;
                    // Focus adds 30 to accuracy, and an evading enemy adds 50 to its evasion. Rage
                    // multiplies damage by 5.
                    int accuracyBonus = playerUnits[playerIndex].focusTurns > 0 ? 30 : 0;
                    int multiplier = playerUnits[playerIndex].berserkTurns > 0 ? 5 : 1;
                    int evadeBonus = enemyUnits[enemyIndex].evadeTurns > 0 ? 50 : 0;
                    hitResult = pickTriggeredSide(monsters[enemyIndex].evasion + evadeBonus, battle.getCritRate(unitIds[playerIndex]) + accuracyBonus);
                    int baseDamage = GameUtil.randomInt(battle.getMinAttack(unitIds[playerIndex]), battle.getMaxAttack(unitIds[playerIndex]));
                    // The percent bonus is multiplied before dividing so it keeps its precision,
                    // and rage multiplies after it. For example, base 20 with bonus 25 under rage
                    // gives 20*125/100*5 = 125 before the enemy's defense is taken off.
                    enemyUnits[enemyIndex].damage = subtractFloor(baseDamage * (100 + playerUnits[playerIndex].attackBonus) / 100 * multiplier, monsters[enemyIndex].defense);
                    if (enemyUnits[enemyIndex].damage == 0) {
                        enemyUnits[enemyIndex].damage = 1;
                    }
                    // The floor of 1 is applied before these overrides. Invincible or dodge still
                    // turn the hit into a miss, and iron caps it at 1, which a critical hit below
                    // then doubles to 2.
                    if (enemyUnits[enemyIndex].invincibleTurns > 0) {
                        hitResult = 1;
                    }
                    if (enemyUnits[enemyIndex].dodgeAllTurns > 0) {
                        hitResult = 1;
                    }
                    if (enemyUnits[enemyIndex].shieldTurns > 0) {
                        enemyUnits[enemyIndex].damage = 1;
                    }
                    if (hitResult == 1) {
                        enemyUnits[enemyIndex].damage = 0;
                    } else if (hitResult == 2) {
                        enemyUnits[enemyIndex].damage += enemyUnits[enemyIndex].damage;
                    }
                    monsters[enemyIndex].hp = subtractFloor(monsters[enemyIndex].hp, enemyUnits[enemyIndex].damage);
                    if (battle.getHp(unitIds[playerIndex]) <= (battle.getMaxHp(unitIds[playerIndex]) * 3) / 10) {
                        playerUnits[playerIndex].setAnimation(4);
                    } else {
                        playerUnits[playerIndex].setAnimation(0);
                    }
                    // The kill message takes precedence over the miss and critical messages.
                    if (monsters[enemyIndex].hp <= 0) {
                        messages = GameUtil.wrapText(battle.names[unitIds[playerIndex]] + battleLog[2] + monsters[enemyIndex].name + "。" + battleLog[6] + monsters[enemyIndex].name + " " + enemyUnits[enemyIndex].damage + battleLog[8], 160);
                    } else if (hitResult == 1) {
                        messages = GameUtil.wrapText(battleLog[3] + monsters[enemyIndex].name + battleLog[4], 160);
                    } else if (hitResult == 2) {
                        messages = GameUtil.wrapText(battle.names[unitIds[playerIndex]] + battleLog[5] + battleLog[6] + monsters[enemyIndex].name + " " + enemyUnits[enemyIndex].damage + battleLog[8], 160);
                    } else {
                        messages = GameUtil.wrapText(battle.names[unitIds[playerIndex]] + battleLog[7] + monsters[enemyIndex].name + " ," + battleLog[6] + monsters[enemyIndex].name + " " + enemyUnits[enemyIndex].damage + battleLog[8], 160);
                    }
                    // The pose reset applies to the enemy at activeUnit, which need not be the one
                    // just hit. Mode 5 uses action 6 instead of 0.
                    if (hideDetails || isActive(activeUnit)) {
                        if (host.stageType == 5) {
                            enemyUnits[activeUnit].setAnimation(6);
                        } else {
                            enemyUnits[activeUnit].setAnimation(0);
                        }
                    }
                    if ((enemyUnits[enemyIndex].invincibleTurns > 0 || enemyUnits[enemyIndex].shieldTurns > 0) && findEnemyKp(enemyIndex) >= 0 && effectUnits[findEnemyKp(enemyIndex)].kind == 6) {
                        effectUnits[findEnemyKp(enemyIndex)].setAnimation(3);
                    }
                    playerUnits[playerIndex].posX = playerPositions[playerIndex][0];
                    playerUnits[playerIndex].posY = playerPositions[playerIndex][1];
                    attackStep = 2;
                    // A critical hit raises these three flags for later handling.
                    if (hitResult == 2) {
                        critFlash = true;
                        flashing = true;
                        flashBlack = true;
                    }
                    return;
                }
                return;
            case 2:
                waitTicks++;
                if (waitTicks > ANIM_SEQ_FRAMES) {
                    // A dead enemy has its status and effects cleared. The death effect and hiding
                    // the sprite are skipped only in mode 0 on stage 99. blockedFlags is cleared
                    // in every case.
                    if (monsters[enemyIndex].hp <= 0) {
                        resetEnemyStatus(enemyIndex);
                        clearEnemyEffects(enemyIndex);
                        if (host.stageType != 0 || host.stageId != 99) {
                            spawnUnit(enemyIndex, 2, 2, 7, enemyUnits[enemyIndex].posX, enemyUnits[enemyIndex].posY, false);
                            enemyUnits[enemyIndex].active = false;
                        }
                        blockedFlags[enemyIndex] = false;
                    }
                    waitTicks = 0;
                    attackStep = 3;
                    return;
                }
                return;
            case 3:
                phase = 0;
                attackStep = 0;
                confusedStep = 0;
                actedFlags[playerIndex] = false;
                finishTurn(playerIndex);
                return;
            default:
                return;
        }
    }

    /**
     * When seal, poison and confusion have all ended, this zeroes the leftover poison damage and
     * hides the linked kind-4 skill sprite.
     */
    private void clearIdleStatus(int unit) {
        if (playerUnits[unit].stunTurns == 0 && playerUnits[unit].poisonTurns == 0 && playerUnits[unit].confuseTurns == 0) {
            playerUnits[unit].poisonDamage = 0;
            if (findAllySkill(unit) >= 0 && effectUnits[findAllySkill(unit)].kind == 4 && effectUnits[findAllySkill(unit)].heroSide) {
                effectUnits[findAllySkill(unit)].visible = false;
            }
        }
    }

    /**
     * Counts every timed effect down by one per call. The loop is bounded by unitCount but indexes
     * playerUnits, so unitCount must not exceed playerUnits.length.
     */
    private void tickHeroStatusTimers() {
        int unit = 0;
        while (true) {
            if (unit >= unitCount) {
                return;
            }
            // Each effect ends when its timer reaches 0, which also hides its sprite. Kind-4
            // sprites are told apart by subType: 6 for defense, 9 for seal, 4 for poison and 3
            // for confusion.
            if (playerUnits[unit].defenseBonusTurns > 0) {
                playerUnits[unit].defenseBonusTurns--;
                if (playerUnits[unit].defenseBonusTurns == 0) {
                    playerUnits[unit].defenseBonus = 0;
                    if (findAllySkill(unit) >= 0 && effectUnits[findAllySkill(unit)].kind == 4 && effectUnits[findAllySkill(unit)].heroSide && effectUnits[findAllySkill(unit)].subType == 6) {
                        effectUnits[findAllySkill(unit)].visible = false;
                    }
                }
            }
            if (playerUnits[unit].stunTurns > 0) {
                playerUnits[unit].stunTurns--;
                if (playerUnits[unit].stunTurns == 0 && findAllySkill(unit) >= 0 && effectUnits[findAllySkill(unit)].kind == 4 && effectUnits[findAllySkill(unit)].heroSide && effectUnits[findAllySkill(unit)].subType == 9) {
                    effectUnits[findAllySkill(unit)].visible = false;
                }
            }
            if (playerUnits[unit].poisonTurns > 0) {
                playerUnits[unit].poisonTurns--;
                // Poison damage drops to two thirds each tick, truncated: 30, 20, 13, 8. It is
                // zeroed outright when the timer reaches 0.
                playerUnits[unit].poisonDamage = (playerUnits[unit].poisonDamage << 1) / 3;
                if (playerUnits[unit].poisonTurns == 0) {
                    playerUnits[unit].poisonDamage = 0;
                    if (findAllySkill(unit) >= 0 && effectUnits[findAllySkill(unit)].kind == 4 && effectUnits[findAllySkill(unit)].heroSide && effectUnits[findAllySkill(unit)].subType == 4) {
                        effectUnits[findAllySkill(unit)].visible = false;
                    }
                }
            }
            if (playerUnits[unit].confuseTurns > 0) {
                playerUnits[unit].confuseTurns--;
                if (playerUnits[unit].confuseTurns == 0 && findAllySkill(unit) >= 0 && effectUnits[findAllySkill(unit)].kind == 4 && effectUnits[findAllySkill(unit)].heroSide && effectUnits[findAllySkill(unit)].subType == 3) {
                    effectUnits[findAllySkill(unit)].visible = false;
                }
            }
            // Dodge, focus, iron and invincible also clear hasAura when they end, but only if
            // a kind-6 sprite index is found. The other buffs only hide the sprite.
            if (playerUnits[unit].dodgeAllTurns > 0) {
                playerUnits[unit].dodgeAllTurns--;
                if (playerUnits[unit].dodgeAllTurns == 0 && findAllyKp(unit) >= 0) {
                    if (effectUnits[findAllyKp(unit)].kind == 6) {
                        effectUnits[findAllyKp(unit)].visible = false;
                    }
                    playerUnits[unit].hasAura = false;
                }
            }
            if (playerUnits[unit].focusTurns > 0) {
                playerUnits[unit].focusTurns--;
                if (playerUnits[unit].focusTurns == 0 && findAllyKp(unit) >= 0) {
                    if (effectUnits[findAllyKp(unit)].kind == 6) {
                        effectUnits[findAllyKp(unit)].visible = false;
                    }
                    playerUnits[unit].hasAura = false;
                }
            }
            if (playerUnits[unit].chargeTurns > 0) {
                playerUnits[unit].chargeTurns--;
                if (playerUnits[unit].chargeTurns == 0 && findAllyKp(unit) >= 0 && effectUnits[findAllyKp(unit)].kind == 6) {
                    effectUnits[findAllyKp(unit)].visible = false;
                }
            }
            if (playerUnits[unit].evadeTurns > 0) {
                playerUnits[unit].evadeTurns--;
                if (playerUnits[unit].evadeTurns == 0 && findAllyKp(unit) >= 0 && effectUnits[findAllyKp(unit)].kind == 6) {
                    effectUnits[findAllyKp(unit)].visible = false;
                }
            }
            if (playerUnits[unit].berserkTurns > 0) {
                playerUnits[unit].berserkTurns--;
                if (playerUnits[unit].berserkTurns == 0 && findAllyKp(unit) >= 0 && effectUnits[findAllyKp(unit)].kind == 6) {
                    effectUnits[findAllyKp(unit)].visible = false;
                }
            }
            if (playerUnits[unit].shieldTurns > 0) {
                playerUnits[unit].shieldTurns--;
                if (playerUnits[unit].shieldTurns == 0 && findAllyKp(unit) >= 0) {
                    if (effectUnits[findAllyKp(unit)].kind == 6) {
                        effectUnits[findAllyKp(unit)].visible = false;
                    }
                    playerUnits[unit].hasAura = false;
                }
            }
            if (playerUnits[unit].invincibleTurns > 0) {
                playerUnits[unit].invincibleTurns--;
                if (playerUnits[unit].invincibleTurns == 0 && findAllyKp(unit) >= 0) {
                    if (effectUnits[findAllyKp(unit)].kind == 6) {
                        effectUnits[findAllyKp(unit)].visible = false;
                    }
                    playerUnits[unit].hasAura = false;
                }
            }
            if (playerUnits[unit].weakenTurns > 0) {
                playerUnits[unit].weakenTurns--;
                if (playerUnits[unit].weakenTurns == 0 && findAllyKp(unit) >= 0 && effectUnits[findAllyKp(unit)].kind == 6) {
                    effectUnits[findAllyKp(unit)].visible = false;
                }
            }
            if (playerUnits[unit].cardSealTurns > 0) {
                playerUnits[unit].cardSealTurns--;
                if (playerUnits[unit].cardSealTurns == 0 && findAllyKp(unit) >= 0 && effectUnits[findAllyKp(unit)].kind == 6) {
                    effectUnits[findAllyKp(unit)].visible = false;
                }
            }
            if (playerUnits[unit].holdTurns > 0) {
                playerUnits[unit].holdTurns--;
                if (playerUnits[unit].holdTurns == 0 && findAllyKp(unit) >= 0 && effectUnits[findAllyKp(unit)].kind == 6) {
                    effectUnits[findAllyKp(unit)].visible = false;
                }
            }
            if (playerUnits[unit].charmTurns > 0) {
                playerUnits[unit].charmTurns--;
                if (playerUnits[unit].charmTurns == 0 && findAllyKp(unit) >= 0 && effectUnits[findAllyKp(unit)].kind == 6) {
                    effectUnits[findAllyKp(unit)].visible = false;
                }
            }
            if (playerUnits[unit].skillSealTurns > 0) {
                playerUnits[unit].skillSealTurns--;
                if (playerUnits[unit].skillSealTurns == 0 && findAllyKp(unit) >= 0 && effectUnits[findAllyKp(unit)].kind == 6) {
                    effectUnits[findAllyKp(unit)].visible = false;
                }
            }
            unit++;
        }
    }

	private int findAllySkill(int i) {
		try {
			for (int j = 0; j < effectUnitCount; j++) {
				// Matches effects flagged heroSide == true; findEnemySkill matches heroSide == false.
				// Returns the first active match, or -1 when none matches or the scan throws.
				if (effectUnits[j].active && effectUnits[j].heroSide
						&& effectUnits[j].kind == 4
						&& effectUnits[j].ownerIndex == i) {
					return j;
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
			for (int j = 0; j < effectUnitCount; j++) {
				if (effectUnits[j].active && !effectUnits[j].heroSide
						&& effectUnits[j].kind == 6
						&& effectUnits[j].ownerIndex == i) {
					return j;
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
			for (int j = 0; j < effectUnitCount; j++) {
				if (effectUnits[j].active && !effectUnits[j].heroSide
						&& effectUnits[j].kind == 4
						&& effectUnits[j].ownerIndex == i) {
					return j;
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
			for (int j = 0; j < effectUnitCount; j++) {
				// Same side as findAllySkill, but for kind 6.
				if (effectUnits[j].active && effectUnits[j].heroSide
						&& effectUnits[j].kind == 6
						&& effectUnits[j].ownerIndex == i) {
					return j;
				}
			}

			return -1;
		} catch (Exception e) {
			GameUtil.log("kpd" + e);
			return -1;
		}
	}

	private void paySkillCost() {
		// 按当前格子的类型扣减对应数值
		int costType = battle.skills[unitIds[cursor]][phase
				+ scrollOffset].mode;
		// Type 0 costs MP and type 1 costs SP; any other type changes nothing. The column is phase
		// + scrollOffset.
		if (costType == 0) {
			int cost = battle.skills[unitIds[cursor]][phase
					+ scrollOffset].cost;
			battle.setMp(unitIds[cursor], battle.getMp(unitIds[cursor]) - cost);
		} else if (costType == 1) {
			int cost = battle.skills[unitIds[cursor]][phase
					+ scrollOffset].cost;
			battle.setRage(unitIds[cursor], battle.getRage(unitIds[cursor]) - cost);
		}
	}

	private void clearAilments(int i) {
		playerUnits[i].stunTurns = 0;
		playerUnits[i].poisonDamage = 0;
		playerUnits[i].poisonTurns = 0;
		playerUnits[i].confuseTurns = 0;
		if (findAllySkill(i) >= 0) {
			effectUnits[findAllySkill(i)].active = false;
		}
	}

	private void clearUnitStatus(int i) {
		// Removes this slot's kind 6 effect flagged heroSide == true before its timers are zeroed.
		if (findAllyKp(i) >= 0) {
			if (effectUnits[findAllyKp(i)].kind == 6) {
				effectUnits[findAllyKp(i)].active = false; // 移除远征精灵
			}
		}
		playerUnits[i].dodgeAllTurns = 0;
		playerUnits[i].focusTurns = 0;
		playerUnits[i].chargeTurns = 0;
		playerUnits[i].weakenTurns = 0;
		playerUnits[i].cardSealTurns = 0;
		playerUnits[i].holdTurns = 0;
		playerUnits[i].charmTurns = 0;
		playerUnits[i].evadeTurns = 0;
		playerUnits[i].berserkTurns = 0;
		playerUnits[i].shieldTurns = 0;
		playerUnits[i].invincibleTurns = 0;
		playerUnits[i].skillSealTurns = 0;
		playerUnits[i].hasAura = false;
		playerUnits[i].auraHidden = false;
		// effectsPinned is static, so this clears it for every unit.
		BattleUnit.effectsPinned = false;
	}

	/**
	 * Each call lowers every running timer of every enemy slot by one. The effects tied to enemy
	 * slots are the ones flagged heroSide == false.
	 */
	private void tickEnemyStatusTimers() {
		for (int i = 0; i < enemyCount; i++) {
			if (enemyUnits[i].defenseBonusTurns > 0) {
				enemyUnits[i].defenseBonusTurns--;
				if (enemyUnits[i].defenseBonusTurns == 0) {
					enemyUnits[i].defenseBonus = 0;
					// findEnemySkill returns only the first match, and that effect is removed only
					// if its subType equals the timer that expired.
					if (findEnemySkill(i) >= 0) {
						if (effectUnits[findEnemySkill(i)].kind == 4) {
							if (!effectUnits[findEnemySkill(i)].heroSide) {
								if (effectUnits[findEnemySkill(i)].subType == 6) {
									effectUnits[findEnemySkill(i)].active = false;
								}
							}
						}
					}
				}
			}
			if (enemyUnits[i].stunTurns > 0) {
				enemyUnits[i].stunTurns--;
				if (enemyUnits[i].stunTurns == 0) {
					if (findEnemySkill(i) >= 0) {
						if (effectUnits[findEnemySkill(i)].kind == 4) {
							if (!effectUnits[findEnemySkill(i)].heroSide) {
								if (effectUnits[findEnemySkill(i)].subType == 9) {
									effectUnits[findEnemySkill(i)].active = false;
								}
							}
						}
					}
				}
			}
			if (enemyUnits[i].poisonTurns > 0) {
				enemyUnits[i].poisonTurns--;
				// 每回合衰减为原来的 2/3
				enemyUnits[i].poisonDamage = (enemyUnits[i].poisonDamage << 1) / 3;
				if (enemyUnits[i].poisonTurns == 0) {
					enemyUnits[i].poisonDamage = 0;
					if (findEnemySkill(i) >= 0) {
						if (effectUnits[findEnemySkill(i)].kind == 4) {
							if (!effectUnits[findEnemySkill(i)].heroSide) {
								if (effectUnits[findEnemySkill(i)].subType == 4) {
									effectUnits[findEnemySkill(i)].active = false;
								}
							}
						}
					}
				}
			}
			if (enemyUnits[i].confuseTurns > 0) {
				enemyUnits[i].confuseTurns--;
				if (enemyUnits[i].confuseTurns == 0) {
					if (findEnemySkill(i) >= 0) {
						if (effectUnits[findEnemySkill(i)].kind == 4) {
							if (!effectUnits[findEnemySkill(i)].heroSide) {
								if (effectUnits[findEnemySkill(i)].subType == 3) {
									effectUnits[findEnemySkill(i)].active = false;
								}
							}
						}
					}
				}
			}
			if (enemyUnits[i].weakenTurns > 0) {
				enemyUnits[i].weakenTurns--;
				if (enemyUnits[i].weakenTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (effectUnits[findEnemyKp(i)].kind == 6) {
							effectUnits[findEnemyKp(i)].active = false;
						}
					}
				}
			}
			if (enemyUnits[i].cardSealTurns > 0) {
				enemyUnits[i].cardSealTurns--;
				if (enemyUnits[i].cardSealTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (effectUnits[findEnemyKp(i)].kind == 6) {
							effectUnits[findEnemyKp(i)].active = false;
						}
					}
				}
			}
			if (enemyUnits[i].holdTurns > 0) {
				enemyUnits[i].holdTurns--;
				if (enemyUnits[i].holdTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (effectUnits[findEnemyKp(i)].kind == 6) {
							effectUnits[findEnemyKp(i)].active = false;
						}
					}
				}
			}
			if (enemyUnits[i].charmTurns > 0) {
				enemyUnits[i].charmTurns--;
				if (enemyUnits[i].charmTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (effectUnits[findEnemyKp(i)].kind == 6) {
							effectUnits[findEnemyKp(i)].active = false;
						}
					}
				}
			}
			if (enemyUnits[i].skillSealTurns > 0) {
				enemyUnits[i].skillSealTurns--;
				if (enemyUnits[i].skillSealTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (effectUnits[findEnemyKp(i)].kind == 6) {
							effectUnits[findEnemyKp(i)].active = false;
						}
					}
				}
			}
			// Lock timers clear hasAura and blockedAction only when a kind 6 effect for this
			// slot is found. Otherwise both flags keep their values.
			if (enemyUnits[i].dodgeAllTurns > 0) {
				enemyUnits[i].dodgeAllTurns--;
				if (enemyUnits[i].dodgeAllTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (effectUnits[findEnemyKp(i)].kind == 6) {
							effectUnits[findEnemyKp(i)].active = false;
						}

						enemyUnits[i].hasAura = false;
						blockedAction = false;
					}
				}
			}
			if (enemyUnits[i].focusTurns > 0) {
				enemyUnits[i].focusTurns--;
				if (enemyUnits[i].focusTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (effectUnits[findEnemyKp(i)].kind == 6) {
							effectUnits[findEnemyKp(i)].active = false;
						}
						enemyUnits[i].hasAura = false;
						blockedAction = false;
					}
				}
			}
			// Block timers clear only blockedAction, under the same condition.
			if (enemyUnits[i].chargeTurns > 0) {
				enemyUnits[i].chargeTurns--;
				if (enemyUnits[i].chargeTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (effectUnits[findEnemyKp(i)].kind == 6) {
							effectUnits[findEnemyKp(i)].active = false;
						}
						blockedAction = false;
					}
				}
			}
			if (enemyUnits[i].evadeTurns > 0) {
				enemyUnits[i].evadeTurns--;
				if (enemyUnits[i].evadeTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (effectUnits[findEnemyKp(i)].kind == 6) {
							effectUnits[findEnemyKp(i)].active = false;
						}
						blockedAction = false;
					}
				}
			}
			if (enemyUnits[i].berserkTurns > 0) {
				enemyUnits[i].berserkTurns--;
				if (enemyUnits[i].berserkTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (effectUnits[findEnemyKp(i)].kind == 6) {
							effectUnits[findEnemyKp(i)].active = false;
						}
						blockedAction = false;
					}
				}
			}
			if (enemyUnits[i].shieldTurns > 0) {
				enemyUnits[i].shieldTurns--;
				if (enemyUnits[i].shieldTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (effectUnits[findEnemyKp(i)].kind == 6) {
							effectUnits[findEnemyKp(i)].active = false;
						}
						enemyUnits[i].hasAura = false;
						blockedAction = false;
					}
				}
			}
			if (enemyUnits[i].invincibleTurns > 0) {
				enemyUnits[i].invincibleTurns--;
				if (enemyUnits[i].invincibleTurns == 0) {
					if (findEnemyKp(i) >= 0) {
						if (effectUnits[findEnemyKp(i)].kind == 6) {
							effectUnits[findEnemyKp(i)].active = false;
						}
						enemyUnits[i].hasAura = false;
						blockedAction = false;
					}
				}
			}
		}
	}

	private void resetEnemyStatus(int i) {
		enemyUnits[i].stunTurns = 0;
		enemyUnits[i].poisonDamage = 0;
		enemyUnits[i].poisonTurns = 0;
		enemyUnits[i].confuseTurns = 0;
		if (findEnemySkill(i) >= 0) {
			// Unlike the timers, this removes the slot's skill effect whatever its subType.
			effectUnits[findEnemySkill(i)].active = false;
		}
	}

	private void clearEnemyEffects(int i) {
		if (findEnemyKp(i) >= 0) {
			if (effectUnits[findEnemyKp(i)].kind == 6) {
				effectUnits[findEnemyKp(i)].active = false;
			}
		}
		enemyUnits[i].dodgeAllTurns = 0;
		enemyUnits[i].focusTurns = 0;
		enemyUnits[i].chargeTurns = 0;
		enemyUnits[i].weakenTurns = 0;
		enemyUnits[i].cardSealTurns = 0;
		enemyUnits[i].holdTurns = 0;
		enemyUnits[i].charmTurns = 0;
		enemyUnits[i].evadeTurns = 0;
		enemyUnits[i].berserkTurns = 0;
		enemyUnits[i].shieldTurns = 0;
		enemyUnits[i].invincibleTurns = 0;
		enemyUnits[i].skillSealTurns = 0;
		enemyUnits[i].hasAura = false;
		enemyUnits[i].auraHidden = false;
		BattleUnit.effectsPinned = false;
	}

	private void advanceUnit(int i) {
		int level = battle.getLevel(unitIds[i]);
		// 累计值达到所需值时升级、回满 HP/MP，并递归处理剩余部分
		if (battle.getExp(unitIds[i]) + playerUnits[i].earnedExp >= battle.getExpToNext(unitIds[i])) {
			// This must run before setExp(0) below, because it reads the current exp to find how
			// much earnedExp is consumed.
			playerUnits[i].earnedExp -= battle.getExpToNext(unitIds[i]) - battle.getExp(unitIds[i]);
			battle.setLevel(unitIds[i], level + 1);
			battle.setHp(unitIds[i], battle.getMaxHp(unitIds[i]));
			battle.setMp(unitIds[i], battle.getMaxMp(unitIds[i]));
			battle.setExp(unitIds[i], 0);
			advanceUnit(i);
		} else {
			battle.setExp(unitIds[i], battle.getExp(unitIds[i]) + playerUnits[i].earnedExp);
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
			// A slot can act only while its HP is above 0 and stunTurns has run out. Enemy
			// slots check active instead of HP.
			if (battle.getHp(unitIds[i]) > 0 && playerUnits[i].stunTurns <= 0) {
				actedFlags[i] = true; // 可行动
			} else {
				actedFlags[i] = false; // 不能行动
			}
		}
	}

	public final void refreshEnemyReady() {
		for (int i = 0; i < blockedFlags.length; i++) {
			if (enemyUnits[i].active && enemyUnits[i].stunTurns <= 0) {
				blockedFlags[i] = true; // 可行动
			} else {
				blockedFlags[i] = false; // 不能行动
			}
		}
	}

	private void spawnUnit(int ownerIndex, int kind, int gid, int pose,
			int posX, int posY, boolean heroSide) {
		boolean reuseCommon = false;
		// Kind 6 loads from /battle/kp/<gid>/ and other kinds from /battle/effect/<gid>. gid 16
		// uses the shared commonKpSprite.
		if (kind == 6) {
			if (gid == 16) {
				// Kind 6 with gid 16 reuses the first stored unit with gid 16, active or not. Its
				// fields are overwritten below and it is never appended a second time.
				for (int i = 0; i < effectUnitCount; i++) {
					if (effectUnits[i].gid == 16) {
						reuseCommon = true;
						spawnedUnit = effectUnits[i];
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
		spawnedUnit.heroSide = heroSide;
		spawnedUnit.setValue(pose);
		spawnedUnit.active = true;
		boolean spawned = false;
		for (int i = 0; i < effectUnitCount; i++) {
			if (kind != 6) {
				if (!effectUnits[i].active) { // 有失效单位的情况下替换
					effectUnits[i] = spawnedUnit;
					spawned = true;
					break;
				}
			} else {
				// Kind 6 units only take over inactive slots of a matching subType: 1 when heroSide
				// is true, 3 otherwise. Other kinds take any inactive slot. When the gid 16 unit
				// was reused, no slot is replaced.
				if (!reuseCommon) {
					if (heroSide) {
						if (!effectUnits[i].active && effectUnits[i].subType == 1) {
							effectUnits[i] = spawnedUnit;
							spawned = true;
							break;
						}
					} else if (!effectUnits[i].active && effectUnits[i].subType == 3) {
						effectUnits[i] = spawnedUnit;
						spawned = true;
						break;
					}
				}
			}
		}

		if (!spawned && !reuseCommon) {
			// effectUnits has room for 100 entries; appending when effectUnitCount is already 100 throws
			// ArrayIndexOutOfBoundsException. Only the reuse of inactive slots above avoids
			// growing the count.
			effectUnits[effectUnitCount++] = spawnedUnit;
		}
	}

    /**
     * Per-frame step of the enemy phase, keyed by enemyStep. Step 0 picks the next enemy and
     * applies poison, 1 chooses its action, 2 runs an attack on an ally, 3 runs a confused attack
     * on another enemy, 4 and 5 hand off to updateEnemySkill, and 6 hands off to updateEnemyCard.
     * targetSlot indexes allies in step 2 but enemies in step 3.
     */
    private void updateEnemyTurn() {
        switch (this.enemyStep) {
            case 0: {
                // Pick the next enemy that still has to act this round
                boolean found = false;
                // Enemies act in index order; each one clears its own blockedFlags entry when its
                // action ends.
                for (int idx = 0; idx < this.blockedFlags.length; idx++) {
                    if (this.blockedFlags[idx]) {
                        found = true;
                        this.activeUnit = idx;
                        break;
                    }
                }
                // No enemy is left to act, so the round ends and both sides are refreshed before
                // checking for a winner.
                if (!found) {
                    this.battleStarted = true;
                    this.phase = 0;
                    this.tickEnemyStatusTimers();
                    this.refreshLaneReady();
                    this.refreshEnemyReady();
                    boolean allEnemiesDead = true;
                    for (int idx = 0; idx < this.monsters.length; idx++) {
                        if (this.monsters[idx].hp > 0) {
                            allEnemiesDead = false;
                            break;
                        }
                    }
                    if (!allEnemiesDead) {
                        boolean anyAllyAlive = false;
                        for (int idx = 0; idx < this.actedFlags.length; idx++) {
                            if (this.actedFlags[idx]) {
                                anyAllyAlive = true;
                                break;
                            }
                        }
                        // Both sides still have units standing, so play moves to state 13 with
                        // cursor taken from findNextEnabled starting at 0. This break leaves the
                        // switch, so the lines below run only when one side is wiped out.
                        if (anyAllyAlive) {
                            this.cursor = 0;
                            this.cursor = this.findNextEnabled(this.actedFlags, 0, this.unitCount);
                            this.confusedStep = 0;
                            this.state = 13;
                            break;
                        }
                    }
                    // One side has no units left, so the battle is handed to finishTurn(0).
                    this.phase = 0;
                    this.attackStep = 0;
                    this.confusedStep = 0;
                    this.finishTurn(0);
                    this.subState = 0;
                    this.actionPhase = 0;
                    break;
                }
                // About ten frames pass between enemy actions. The counter is reset before the
                // action so that the attack steps can reuse it.
                this.waitTicks++;
                if (this.waitTicks > 10) {
                    this.waitTicks = 0;
                    if (this.enemyUnits[this.activeUnit].poisonTurns > 0) {
                        // Poison damage at the start of the enemy's turn
                        this.enemyUnits[this.activeUnit].showDamage = true;
                        this.enemyUnits[this.activeUnit].popupOffset = 0;
                        this.hitResult = 0;
                        this.enemyUnits[this.activeUnit].damage = this.enemyUnits[this.activeUnit].poisonDamage;
                        this.monsters[this.activeUnit].hp = this.subtractFloor(this.monsters[this.activeUnit].hp, this.enemyUnits[this.activeUnit].poisonDamage);
                        // A poison kill ends this enemy's turn here. enemyStep stays 0, so the
                        // next frame picks the next pending enemy.
                        if (this.monsters[this.activeUnit].hp <= 0) {
                            this.resetEnemyStatus(this.activeUnit);
                            this.clearEnemyEffects(this.activeUnit);
                            this.spawnUnit(this.activeUnit, 2, 2, 7, this.enemyUnits[this.activeUnit].posX, this.enemyUnits[this.activeUnit].posY, false);
                            this.enemyUnits[this.activeUnit].active = false;
                            this.blockedFlags[this.activeUnit] = false;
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
                if (this.enemyUnits[this.activeUnit].holdTurns > 0) {
                    this.blockedFlags[this.activeUnit] = false;
                    this.enemyStep = 0;
                    break;
                }
                if (this.enemyUnits[this.activeUnit].charmTurns > 0) {
                    // A confused enemy attacks one of its own side
                    this.targetSlot = GameUtil.randomInt(0, this.enemyCount - 1);
                    if (this.monsters[this.targetSlot].hp > 0 && this.targetSlot != this.activeUnit) {
                        this.enemyStep = 3;
                    }
                    // When only one enemy is active, there is no other enemy to hit, so the turn
                    // is dropped. This runs even if step 3 was just chosen, and it overrides that
                    // choice.
                    int visibleCount = 0;
                    for (int idx = 0; idx < this.enemyUnits.length; idx++) {
                        if (this.enemyUnits[idx].active) {
                            visibleCount++;
                        }
                    }
                    if (visibleCount == 1) {
                        this.blockedFlags[this.activeUnit] = false;
                        this.enemyStep = 0;
                    }
                    break;
                }
                if (this.enemyUnits[this.activeUnit].confuseTurns > 0) {
                    int roll;
                    // A dazed enemy attacks an ally only on a roll of 0 out of 0..5. Any other
                    // roll sends it at one of its own side.
                    if ((roll = GameUtil.randomInt(0, 5)) == 0) {
                        this.targetSlot = GameUtil.randomInt(0, this.unitCount - 1);
                        if (this.actedFlags[this.targetSlot]) {
                            this.enemyStep = 2;
                            this.advancingFlag = true;
                            break;
                        }
                    } else {
                        this.targetSlot = GameUtil.randomInt(0, this.enemyCount - 1);
                        if (this.monsters[this.targetSlot].hp > 0 && this.targetSlot != this.activeUnit) {
                            this.enemyStep = 3;
                        }
                        int visibleCount = 0;
                        for (int idx = 0; idx < this.enemyUnits.length; idx++) {
                            if (this.enemyUnits[idx].active) {
                                visibleCount++;
                            }
                        }
                        if (visibleCount == 1) {
                            this.blockedFlags[this.activeUnit] = false;
                            this.enemyStep = 0;
                        }
                        break;
                    }
                    break;
                }
                // Rolls 2..7 give a plain attack, 0 tries a skill and 1 tries a special. Animated
                // enemies reroll in 0..1, so they always go down the skill or special path.
                int roll = GameUtil.randomInt(0, 7);
                if (this.hideDetails || this.isActive(this.activeUnit)) {
                    roll = GameUtil.randomInt(0, 1);
                    if (this.host.stageType == 5) {
                        this.enemyUnits[this.activeUnit].setAnimation(7);
                    } else {
                        this.enemyUnits[this.activeUnit].setAnimation(1);
                    }
                }
                if (roll == 0) {
                    // A skill needs skillIds[0] >= 0 and the sprite not confused. Otherwise the
                    // enemy makes a plain attack.
                    if (this.monsters[this.activeUnit].skillIds[0] >= 0 && !this.enemyUnits[this.activeUnit].confused) {
                        if (this.enemyUnits[this.activeUnit].skillSealTurns > 0) {
                            this.targetSlot = GameUtil.randomInt(0, this.unitCount - 1);
                            if (this.actedFlags[this.targetSlot]) {
                                this.enemyStep = 2;
                                this.advancingFlag = true;
                                break;
                            }
                        } else {
                            // With only one skill, step 4 is used. With two, the choice between
                            // steps 4 and 5 is 50/50.
                            if (this.monsters[this.activeUnit].skillIds[1] < 0) {
                                this.enemyStep = 4;
                                break;
                            }
                            if ((roll = GameUtil.randomInt(0, 1)) != 0) {
                                this.enemyStep = 5;
                                break;
                            }
                            this.enemyStep = 4;
                        }
                        break;
                    }
                    this.targetSlot = GameUtil.randomInt(0, this.unitCount - 1);
                    if (this.actedFlags[this.targetSlot]) {
                        this.enemyStep = 2;
                        this.advancingFlag = true;
                    }
                    break;
                }
                if (roll == 1) {
                    if (this.enemyUnits[this.activeUnit].cardSealTurns > 0) {
                        this.targetSlot = GameUtil.randomInt(0, this.unitCount - 1);
                        if (this.actedFlags[this.targetSlot]) {
                            this.enemyStep = 2;
                            this.advancingFlag = true;
                        }
                        break;
                    }
                    if (this.monsters[this.activeUnit].cardSlots[0] >= 0 && !this.blockedAction) {
                        // specialUses is one field shared by every enemy and is counted on every
                        // attempt. Once it passes 2, every later special roll falls back to a
                        // plain attack; nothing here lowers it.
                        this.specialUses++;
                        if (this.specialUses <= 2) {
                            this.enemyStep = 6;
                            this.cardStep = 0;
                            break;
                        }
                    }
                    // When a special is not allowed, the enemy falls back to a plain attack. If
                    // that target is dead, enemyStep stays 1 and the whole choice is rerolled on
                    // the next frame.
                    this.targetSlot = GameUtil.randomInt(0, this.unitCount - 1);
                    if (this.actedFlags[this.targetSlot]) {
                        this.enemyStep = 2;
                        this.advancingFlag = true;
                    }
                    break;
                }
                // A dead target leaves enemyStep at 1, so the choice of action is made again on
                // the next frame rather than retargeting.
                this.targetSlot = GameUtil.randomInt(0, this.unitCount - 1);
                if (this.actedFlags[this.targetSlot]) {
                    this.enemyStep = 2;
                    this.advancingFlag = true;
                }
                break;
            }
            case 2: {
                // Enemy moves toward an ally and attacks it
                if (this.playerUnits[this.targetSlot].invincibleTurns > 0 || this.playerUnits[this.targetSlot].shieldTurns > 0) {
                    if (this.findAllyKp(this.targetSlot) >= 0 && this.effectUnits[this.findAllyKp(this.targetSlot)].kind == 6) {
                        this.effectUnits[this.findAllyKp(this.targetSlot)].setAnimation(4);
                    }
                    this.hitResult = 1;
                }
                // The attacker's aura effect is hidden while it is away from home. It is shown
                // again once the attack resolves.
                if (this.enemyUnits[this.activeUnit].hasAura) {
                    if (this.findEnemyKp(this.activeUnit) >= 0 && this.effectUnits[this.findEnemyKp(this.activeUnit)].kind == 6) {
                        this.effectUnits[this.findEnemyKp(this.activeUnit)].visible = false;
                    }
                    this.enemyUnits[this.activeUnit].auraHidden = true;
                }
                boolean reachedX = false;
                boolean reachedY = false;
                // The step comes from the home positions, so it stays the same every frame and the
                // approach takes about five frames. Example: ally home x 120 and enemy home x 40
                // give (120 - 60) / 5 = 12 pixels per frame. Movement stops once posX + 20 reaches
                // the ally, which can overshoot.
                int stepX = (this.playerPositions[this.targetSlot][0] - (this.enemyPositions[this.activeUnit][0] + UNIT_X_OFFSET)) / VISUAL_STEP;
                // The Y step is unsigned, and the direction is picked by the comparisons below.
                int stepY = Math.abs(this.playerPositions[this.targetSlot][1] - (this.enemyPositions[this.activeUnit][1] - 1)) / VISUAL_STEP;
                if (this.enemyUnits[this.activeUnit].posX + UNIT_X_OFFSET < this.playerUnits[this.targetSlot].posX) {
                    this.enemyUnits[this.activeUnit].posX = this.enemyUnits[this.activeUnit].posX + stepX;
                }
                else
                {
                    reachedX = true;
                }
                // advancingFlag is set each time step 2 is chosen, so the vertical approach runs
                // once per attack.
                if (this.advancingFlag) {
                    if (this.enemyUnits[this.activeUnit].posY - 1 > this.playerUnits[this.targetSlot].posY + stepY + 3) {
                        this.enemyUnits[this.activeUnit].posY -= stepY;
                    }
                    else
                    {
                        if (this.enemyUnits[this.activeUnit].posY - 1 < this.playerUnits[this.targetSlot].posY - stepY - 3) {
                            this.enemyUnits[this.activeUnit].posY += stepY;
                        }
                        else
                        {
                            // Within 3 pixels of the band, the sprite snaps to ally y + 3 and
                            // stops aligning.
                            this.enemyUnits[this.activeUnit].posY = this.playerUnits[this.targetSlot].posY + 3;
                            this.advancingFlag = false;
                            reachedY = true;
                        }
                    }
                } else
                {
                    reachedY = true;
                }
                if (reachedX && reachedY) {
                    this.waitTicks++;
                    // Enemies without attack animations resolve the hit after a short pause of
                    // about six frames.
                    if (!this.hideDetails && !this.isActive(this.activeUnit)) {
                        if (this.waitTicks > 5) {
                            this.spawnUnit(this.targetSlot, 5, 2, 8, this.playerUnits[this.targetSlot].posX, this.playerUnits[this.targetSlot].posY + 1, true);
                            // Being attacked raises the defender's spirit by 10, capped at 100.
                            this.battle.setRage(this.unitIds[this.targetSlot], this.addCapped(this.battle.getRage(this.unitIds[this.targetSlot]), 10, 100));
                            // The target is pushed 5 pixels back from its home x as a hit
                            // reaction.
                            this.playerUnits[this.targetSlot].posX = this.playerPositions[this.targetSlot][0] + VISUAL_STEP;
                            this.playerUnits[this.targetSlot].showDamage = true;
                            // Damage is attack, multiplied by 5 while powered up, minus defense
                            // plus defenseBonus. Example: attack 30 powered up gives 150, and
                            // against defense 40 with bonus 10 the damage is 100.
                            this.playerUnits[this.targetSlot].damage = this.subtractFloor((this.monsters[this.activeUnit].attack * ((this.enemyUnits[this.activeUnit].berserkTurns > 0) ? 5 : 1 )), (this.battle.getDefense(this.unitIds[this.targetSlot]) + this.playerUnits[this.targetSlot].defenseBonus));
                            // A hit always does at least 1 damage before the hit roll is applied.
                            if (this.playerUnits[this.targetSlot].damage == 0) {
                                this.playerUnits[this.targetSlot].damage = 1;
                            }
                            // pickTriggeredSide yields 1 for a miss, 2 for a critical, and anything
                            // else for a normal hit. A dodge boost adds 50 to evasion and an
                            // accuracy boost adds 30 to the hit rate.
                            this.hitResult = pickTriggeredSide((this.battle.getEvasion(this.unitIds[this.targetSlot]) + (this.playerUnits[this.targetSlot].evadeTurns > 0 ? 50 : 0)), (this.monsters[this.activeUnit].critRate + (this.enemyUnits[this.activeUnit].focusTurns > 0 ? 30 : 0)));
                            // Evade and invincible force a miss whatever the roll was.
                            if (this.playerUnits[this.targetSlot].dodgeAllTurns > 0) {
                                this.hitResult = 1;
                            }
                            if (this.playerUnits[this.targetSlot].invincibleTurns > 0) {
                                this.hitResult = 1;
                            }
                            if (this.hitResult == 1) {
                                this.playerUnits[this.targetSlot].damage = 0;
                            }
                            else if (this.hitResult == 2) {
                                this.playerUnits[this.targetSlot].damage += this.playerUnits[this.targetSlot].damage;
                            }
                            // This check comes after the miss and critical adjustments, so a
                            // shielded ally takes exactly 1 damage even on a miss or a critical.
                            if (this.playerUnits[this.targetSlot].shieldTurns > 0) {
                                this.playerUnits[this.targetSlot].damage = 1;
                            }
                            if (this.hitResult == 2) {
                                this.critFlash = true;
                                this.flashing = true;
                                this.flashBlack = true;
                            }
                            // The ally's HP is updated in the party before the death and low-HP
                            // checks below read it back.
                            this.battle.setHp(this.unitIds[this.targetSlot], this.subtractFloor(this.battle.getHp(this.unitIds[this.targetSlot]), this.playerUnits[this.targetSlot].damage));
                            if (this.battle.getHp(this.unitIds[this.targetSlot]) <= 0) {
                                this.playerUnits[this.targetSlot].setAnimation(5);
                                this.actedFlags[this.targetSlot] = false;
                            }
                            else if ((this.battle.getHp(this.unitIds[this.targetSlot]) * 10) / 3 <= this.battle.getMaxHp(this.unitIds[this.targetSlot])) {
                                this.playerUnits[this.targetSlot].setAnimation(4);
                            }
                            if (this.battle.getHp(this.unitIds[this.targetSlot]) <= 0) {
                                this.messages = GameUtil.wrapText(this.battle.names[this.unitIds[this.targetSlot]] + "不幸在战斗中牺牲，（可以利用相应的药物或秘笈复活，药物可以到商店购买。）", 160);
                            }
                            else if (this.hitResult == 1) {
                                this.messages = GameUtil.wrapText(this.battle.names[this.unitIds[this.targetSlot]] + "漂亮的躲过了攻击。", 160);
                            }
                            else if (this.hitResult == 2) {
                                this.messages = GameUtil.wrapText(this.monsters[this.activeUnit].name + "使出了暴击!" + battleLog[6] + this.battle.names[this.unitIds[this.targetSlot]] + " " + this.playerUnits[this.targetSlot].damage + battleLog[8], 160);
                            }
                            else {
                                this.messages = GameUtil.wrapText(this.monsters[this.activeUnit].name + battleLog[7] + this.battle.names[this.unitIds[this.targetSlot]] + " ," + battleLog[6] + this.battle.names[this.unitIds[this.targetSlot]] + " " + this.playerUnits[this.targetSlot].damage + battleLog[8], 160);
                            }
                            if ((this.playerUnits[this.targetSlot].invincibleTurns > 0 || this.playerUnits[this.targetSlot].shieldTurns > 0) && this.findAllyKp(this.targetSlot) >= 0 && this.effectUnits[this.findAllyKp(this.targetSlot)].kind == 6) {
                                this.effectUnits[this.findAllyKp(this.targetSlot)].setAnimation(1);
                            }
                            if (this.enemyUnits[this.activeUnit].hasAura) {
                                if (this.findEnemyKp(this.activeUnit) >= 0 && !this.effectUnits[this.findEnemyKp(this.activeUnit)].visible) {
                                    this.effectUnits[this.findEnemyKp(this.activeUnit)].visible = true;
                                }
                                this.enemyUnits[this.activeUnit].auraHidden = false;
                            }
                            // Ends this enemy's action. It returns to its home position, and step
                            // 0 picks the next enemy on the following frame.
                            this.enemyStep = 0;
                            this.enemyUnits[this.activeUnit].posX = this.enemyPositions[this.activeUnit][0];
                            this.enemyUnits[this.activeUnit].posY = this.enemyPositions[this.activeUnit][1];
                            this.blockedFlags[this.activeUnit] = false;
                            this.waitTicks = 0;
                            this.messageShown = true;
                        }
                    } else {
                        if (this.host.stageType == 5) {
                            this.enemyUnits[this.activeUnit].setAnimation(8);
                        }
                        else
                        {
                            this.enemyUnits[this.activeUnit].setAnimation(2);
                        }
                        // Wait for the attack animation before applying the hit
                        if (!this.enemyUnits[this.activeUnit].isActionDone()) {
                            break;
                        }
                        // Same resolution as the path without animations. The evade and invincible
                        // checks run in the other order here, which gives the same result.
                        this.spawnUnit(this.targetSlot, 5, 2, 8, this.playerUnits[this.targetSlot].posX, this.playerUnits[this.targetSlot].posY + 1, true);
                        this.battle.setRage(this.unitIds[this.targetSlot], this.addCapped(this.battle.getRage(this.unitIds[this.targetSlot]), 10, 100));
                        this.playerUnits[this.targetSlot].posX = this.playerPositions[this.targetSlot][0] + VISUAL_STEP;
                        this.playerUnits[this.targetSlot].showDamage = true;
                        this.playerUnits[this.targetSlot].damage = this.subtractFloor((this.monsters[this.activeUnit].attack * ((this.enemyUnits[this.activeUnit].berserkTurns > 0) ? 5 : 1 )), (this.battle.getDefense(this.unitIds[this.targetSlot]) + this.playerUnits[this.targetSlot].defenseBonus));
                        if (this.playerUnits[this.targetSlot].damage == 0) {
                            this.playerUnits[this.targetSlot].damage = 1;
                        }
                        this.hitResult = pickTriggeredSide((this.battle.getEvasion(this.unitIds[this.targetSlot]) + (this.playerUnits[this.targetSlot].evadeTurns > 0 ? 50 : 0)), (this.monsters[this.activeUnit].critRate + (this.enemyUnits[this.activeUnit].focusTurns > 0 ? 30 : 0)));
                        if (this.playerUnits[this.targetSlot].invincibleTurns > 0) {
                            this.hitResult = 1;
                        }
                        if (this.playerUnits[this.targetSlot].dodgeAllTurns > 0) {
                            this.hitResult = 1;
                        }
                        if (this.hitResult == 1) {
                            this.playerUnits[this.targetSlot].damage = 0;
                        }
                        else if (this.hitResult == 2) {
                            this.playerUnits[this.targetSlot].damage += this.playerUnits[this.targetSlot].damage;
                        }
                        if (this.playerUnits[this.targetSlot].shieldTurns > 0) {
                            this.playerUnits[this.targetSlot].damage = 1;
                        }
                        if (this.hitResult == 2) {
                            this.critFlash = true;
                            this.flashing = true;
                            this.flashBlack = true;
                        }
                        this.battle.setHp(this.unitIds[this.targetSlot], this.subtractFloor(this.battle.getHp(this.unitIds[this.targetSlot]), this.playerUnits[this.targetSlot].damage));
                        if (this.battle.getHp(this.unitIds[this.targetSlot]) <= 0) {
                            this.playerUnits[this.targetSlot].setAnimation(5);
                            this.actedFlags[this.targetSlot] = false;
                        }
                        else if ((this.battle.getHp(this.unitIds[this.targetSlot]) * 10) / 3 <= this.battle.getMaxHp(this.unitIds[this.targetSlot])) {
                            this.playerUnits[this.targetSlot].setAnimation(4);
                        }
                        if (this.battle.getHp(this.unitIds[this.targetSlot]) <= 0) {
                            this.messages = GameUtil.wrapText(this.battle.names[this.unitIds[this.targetSlot]] + "不幸在战斗中牺牲，（可以利用相应的药物或秘笈复活，药物可以到商店购买。）", 160);
                        }
                        else if (this.hitResult == 1) {
                            this.messages = GameUtil.wrapText(this.battle.names[this.unitIds[this.targetSlot]] + "漂亮的躲过了攻击。", 160);
                        }
                        else if (this.hitResult == 2) {
                            this.messages = GameUtil.wrapText(this.monsters[this.activeUnit].name + "使出了暴击!" + battleLog[6] + this.battle.names[this.unitIds[this.targetSlot]] + " " + this.playerUnits[this.targetSlot].damage + battleLog[8], 160);
                        }
                        else {
                            this.messages = GameUtil.wrapText(this.monsters[this.activeUnit].name + battleLog[7] + this.battle.names[this.unitIds[this.targetSlot]] + " ," + battleLog[6] + this.battle.names[this.unitIds[this.targetSlot]] + " " + this.playerUnits[this.targetSlot].damage + battleLog[8], 160);
                        }
                        this.enemyStep = 0;
                        this.enemyUnits[this.activeUnit].posX = this.enemyPositions[this.activeUnit][0];
                        this.enemyUnits[this.activeUnit].posY = this.enemyPositions[this.activeUnit][1];
                        this.blockedFlags[this.activeUnit] = false;
                        this.waitTicks = 0;
                        this.messageShown = true;
                        if ((this.playerUnits[this.targetSlot].invincibleTurns > 0 || this.playerUnits[this.targetSlot].shieldTurns > 0) && this.findAllyKp(this.targetSlot) >= 0 && this.effectUnits[this.findAllyKp(this.targetSlot)].kind == 6) {
                            this.effectUnits[this.findAllyKp(this.targetSlot)].setAnimation(1);
                        }
                        if (this.enemyUnits[this.activeUnit].hasAura) {
                            if (this.findEnemyKp(this.activeUnit) >= 0 && !this.effectUnits[this.findEnemyKp(this.activeUnit)].visible) {
                                this.effectUnits[this.findEnemyKp(this.activeUnit)].visible = true;
                            }
                            this.enemyUnits[this.activeUnit].auraHidden = false;
                        }
                        // Animated enemies go back to their idle animation, 6 on stage type 5 and
                        // 0 otherwise.
                        if (this.hideDetails || this.isActive(this.activeUnit)) {
                            if (this.host.stageType != 5) {
                                this.enemyUnits[this.activeUnit].setAnimation(0);
                            }
                            else
                            {
                                this.enemyUnits[this.activeUnit].setAnimation(6);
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
                int stepX = (this.enemyPositions[this.targetSlot][0] - (this.enemyPositions[this.activeUnit][0] + UNIT_X_OFFSET)) / VISUAL_STEP;
                int stepY = Math.abs(this.enemyPositions[this.targetSlot][1] - this.enemyPositions[this.activeUnit][1]) / VISUAL_STEP;
                if (this.enemyUnits[this.activeUnit].posX + UNIT_X_OFFSET < this.enemyUnits[this.targetSlot].posX) {
                    this.enemyUnits[this.activeUnit].posX = this.enemyUnits[this.activeUnit].posX + stepX;
                }
                else
                {
                    reachedX = true;
                }
                // Unlike the attack on an ally, there is no 3-pixel band and no snap, so the
                // sprite stops wherever it falls within one step of the target.
                if (this.enemyUnits[this.activeUnit].posY > this.enemyUnits[this.targetSlot].posY + stepY ) {
                    this.enemyUnits[this.activeUnit].posY -= stepY;
                }
                else
                {
                    if (this.enemyUnits[this.activeUnit].posY < this.enemyUnits[this.targetSlot].posY - stepY) {
                        this.enemyUnits[this.activeUnit].posY += stepY;
                    }
                    else
                    {
                        reachedY = true;
                    }
                }
                if (reachedX) {
                    if (reachedY) {
                        this.waitTicks++;
                        if (this.waitTicks > 5) {
                            this.spawnUnit(this.targetSlot, 5, 2, 8, this.enemyUnits[this.targetSlot].posX, this.enemyUnits[this.targetSlot].posY + 1, false);
                            this.enemyUnits[this.targetSlot].posX = this.enemyPositions[this.targetSlot][0] + VISUAL_STEP;
                            this.enemyUnits[this.targetSlot].showDamage = true;
                            // Enemy-on-enemy damage uses raw attack and defense, with no power-up,
                            // shield, evade or boost modifiers. The result is still at least 1
                            // before the hit roll.
                            this.enemyUnits[this.targetSlot].damage = this.subtractFloor(this.monsters[this.activeUnit].attack, this.monsters[this.targetSlot].defense);
                            if (this.enemyUnits[this.targetSlot].damage == 0) {
                                this.enemyUnits[this.targetSlot].damage = 1;
                            }
                            this.hitResult = pickTriggeredSide(this.monsters[this.targetSlot].evasion, this.monsters[this.activeUnit].critRate);
                            if (this.hitResult == 1) {
                                this.enemyUnits[this.targetSlot].damage = 0;
                            }
                            else if (this.hitResult == 2) {
                                this.enemyUnits[this.targetSlot].damage += this.enemyUnits[this.targetSlot].damage;
                            }
                            this.monsters[this.targetSlot].hp = this.subtractFloor(this.monsters[this.targetSlot].hp, this.enemyUnits[this.targetSlot].damage);
                            if (this.monsters[this.targetSlot].hp <= 0) {
                                this.resetEnemyStatus(this.targetSlot);
                                this.clearEnemyEffects(this.targetSlot);
                                this.spawnUnit(this.targetSlot, 2, 2, 7, this.enemyUnits[this.targetSlot].posX, this.enemyUnits[this.targetSlot].posY, false);
                                this.enemyUnits[this.targetSlot].active = false;
                                // A killed target loses any action it still had pending this
                                // round.
                                this.blockedFlags[this.targetSlot] = false;
                            }
                            // These messages report the target's remaining HP rather than the
                            // damage dealt.
                            if (this.monsters[this.targetSlot].hp <= 0) {
                                this.messages = GameUtil.wrapText(this.monsters[this.activeUnit].name + "由于混乱," + this.monsters[this.activeUnit].name + battleLog[2] + this.monsters[this.targetSlot].name + "。", 160);
                            }
                            else if (this.hitResult == 1) {
                                this.messages = GameUtil.wrapText(this.monsters[this.activeUnit].name + "由于混乱," + battleLog[3] + this.monsters[this.targetSlot].name + battleLog[4], 160);
                            }
                            else if (this.hitResult == 2) {
                                this.messages = GameUtil.wrapText(this.monsters[this.activeUnit].name + "由于混乱," + this.monsters[this.activeUnit].name + battleLog[5] + battleLog[6] + this.monsters[this.targetSlot].name + " " + this.monsters[this.targetSlot].hp + battleLog[8], 160);
                            }
                            else {
                                this.messages = GameUtil.wrapText(this.monsters[this.activeUnit].name + "由于混乱," + this.monsters[this.activeUnit].name + battleLog[7] + this.monsters[this.targetSlot].name + " ," + battleLog[6] + this.monsters[this.targetSlot].name + " " + this.monsters[this.targetSlot].hp + battleLog[8], 160);
                            }
                            this.enemyStep = 0;
                            this.enemyUnits[this.activeUnit].posX = this.enemyPositions[this.activeUnit][0];
                            this.enemyUnits[this.activeUnit].posY = this.enemyPositions[this.activeUnit][1];
                            this.blockedFlags[this.activeUnit] = false;
                            this.waitTicks = 0;
                            this.messageShown = true;
                            break;
                        }
                    }
                }
                break;
            }
            case 4:
                this.updateEnemySkill(0);
                break;
            case 5:
                this.updateEnemySkill(1);
                break;
            case 6:
                this.updateEnemyCard();
                break;
        }
    }
}
