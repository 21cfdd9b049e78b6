import javax.microedition.lcdui.Graphics;

/**
 * 战斗精灵：战场上的一个角色或特效。
 * <p>
 * One animated thing on the battlefield: a hero, an enemy, the hero portrait of the detail panel,
 * or an effect kept in the engine's effectUnits list. It plays the poses of its Point and carries the
 * per-unit battle state the engine keeps on it: damage popup, aura flags and status timers.
 */
public final class BattleUnit {
    /**
     * While true, kind 6 effects stay where they were spawned instead of following their owner
     * each frame. Set while the centre-screen card panel plays; cleared again when a card's own
     * animation starts and whenever a unit's statuses are cleared.
     */
    static boolean effectsPinned = false;
    /**
     * Added to y 160 when the card panel (kp 16) is spawned at the screen centre; the panel's
     * frames are 80 pixels high and hang from their bottom edge.
     */
    static int panelOffset = 40;

    Point sprite = null;
    int posX = 0;
    int posY = 0;
    /**
     * 0 hero, 1 enemy, 2 defeat effect, 3 skill hit effect, 4 status effect (or the detail-panel
     * portrait), 5 effect on the unit itself, 6 card effect or aura.
     */
    int kind = 0;
    /**
     * Index in the engine's hero or enemy array of the unit an effect belongs to.
     */
    int ownerIndex = 0;
    /**
     * Sprite group the effect was loaded from (/battle/kp/gid or /battle/effect/gid).
     */
    int gid = 0;
    /**
     * Side flag given to spawnUnit: true for effects on the hero side, false on the enemy side.
     */
    boolean heroSide = false;
    /**
     * Value given to setValue: the effect's pose, which the engine's waits match against.
     */
    int subType = 0;
    /**
     * Cleared when a unit or effect is gone; an inactive unit draws nothing and its slot in
     * effectUnits may be reused.
     */
    boolean active = true;
    boolean visible = true;
    /**
     * The pose now playing (see Point for the pose numbers). setAnimation changes it and
     * restarts the pose; the engine also writes it directly.
     */
    int currentPose = 0;

    // ===== 伤害数字 =====
    boolean showDamage = false;
    int damage = 0;
    int popupOffset = 0;
    /**
     * While blinking, the unit is drawn only on frames where blinkOn is true.
     */
    boolean blinking = false;
    boolean blinkOn = true;

    // ===== 光环 =====
    /**
     * Set while one of the four aura cards (dodgeAllTurns, focusTurns, shieldTurns,
     * invincibleTurns) has its aura on this unit.
     */
    boolean hasAura = false;
    /**
     * Set while the unit has left its place to attack and its aura is hidden.
     */
    boolean auraHidden = false;

    // ===== 状态回合 =====
    int defenseBonus = 0;
    int defenseBonusTurns = 0;
    /**
     * 定身: no action while above 0.
     */
    int stunTurns = 0;
    /**
     * 灼烧: poisonDamage is taken at the end of each turn and shrinks to two thirds each round.
     */
    int poisonTurns = 0;
    int poisonDamage = 0;
    /**
     * 混乱: attacks a random side on its own.
     */
    int confuseTurns = 0;
    /**
     * Card kp 0: every normal attack misses.
     */
    int dodgeAllTurns = 0;
    /**
     * Card kp 3: +30 to the critical roll.
     */
    int focusTurns = 0;
    /**
     * Card kp 12: hits deal 1.
     */
    int shieldTurns = 0;
    /**
     * Card kp 13: hits miss.
     */
    int invincibleTurns = 0;
    /**
     * Card kp 4.
     */
    int chargeTurns = 0;
    /**
     * Card kp 9: +50 to the dodge roll.
     */
    int evadeTurns = 0;
    /**
     * Card kp 11: attacks deal several times the damage.
     */
    int berserkTurns = 0;
    /**
     * Card kp 5: attacks deal half damage.
     */
    int weakenTurns = 0;
    /**
     * Card kp 6: no cards.
     */
    int cardSealTurns = 0;
    /**
     * Card kp 7: the turn is lost.
     */
    int holdTurns = 0;
    /**
     * Card kp 8: attacks its own side on its own.
     */
    int charmTurns = 0;
    /**
     * Card kp 10: no skills.
     */
    int skillSealTurns = 0;
    /**
     * While true an enemy makes no skill attack. No code sets it yet.
     */
    boolean confused = false;

    // ===== 攻击与经验 =====
    /**
     * Percent added to this unit's attacks.
     */
    int attackBonus = 0;
    /**
     * Hero level at the start of the reward screen.
     */
    int level = 0;
    int earnedExp = 0;
    int gainedExp = 0;

    private int frame = 0;
    private int tick = 0;
    private boolean poseDone = false;
    private boolean leftAnchored = false;

    /**
     * A hero (side 0), an enemy (side 1) or the detail-panel portrait (side 4), standing at (x, y).
     */
    BattleUnit(Point sprite, int side, int x, int y) {
        this.sprite = sprite;
        this.kind = side;
        this.posX = x;
        this.posY = y;
        // The portrait hangs from its bottom-left corner; everything else from its bottom centre.
        this.leftAnchored = side == 4;
    }

    /**
     * An effect of the given kind belonging to unit owner.
     */
    BattleUnit(Point sprite, int owner, int kind, int x, int y) {
        this.sprite = sprite;
        this.ownerIndex = owner;
        this.kind = kind;
        this.posX = x;
        this.posY = y;
    }

    /**
     * Switches to another pose and plays it from its first frame. Setting the pose already
     * playing changes nothing, so it may be called every frame while waiting for it to finish.
     */
    void setAnimation(int pose) {
        if (pose != currentPose) {
            currentPose = pose;
            frame = 0;
            tick = 0;
            poseDone = false;
        }
    }

    /**
     * Starts a spawned effect on pose value, even when it is the pose already shown (a reused
     * effect plays again).
     */
    void setValue(int value) {
        subType = value;
        currentPose = value;
        frame = 0;
        tick = 0;
        poseDone = false;
        visible = true;
    }

    /**
     * True once the pose has played to its end; a repeating pose counts after its first round.
     */
    boolean isActionDone() {
        return poseDone;
    }

    /**
     * Advances the pose by one frame tick. A defeat effect (kind 2) or an effect on the unit
     * itself (kind 5) turns inactive when it ends; other units hold the last frame of a pose that
     * does not repeat.
     */
    void update() {
        blinkOn = !blinkOn;
        int[] frames = poseFrames();
        int count = frames.length / Point.FRAME_SIZE;
        if (count == 0) {
            endPose();
            return;
        }
        if (frame >= count) {
            // The pose was changed directly to one with fewer frames.
            frame = 0;
            tick = 0;
        }
        tick++;
        if (tick >= frames[frame * Point.FRAME_SIZE + 6]) {
            tick = 0;
            if (frame < count - 1) {
                frame++;
            } else if (sprite.loops[currentPose]) {
                frame = 0;
                poseDone = true;
            } else {
                endPose();
            }
        }
    }

    /**
     * Draws the current frame, shifted by (dx, dy). An inactive unit draws nothing.
     */
    void draw(Graphics g, int dx, int dy) {
        if (!active || sprite == null || sprite.image == null) {
            return;
        }
        int[] frames = poseFrames();
        int count = frames.length / Point.FRAME_SIZE;
        if (count == 0) {
            return;
        }
        int at = (frame < count ? frame : 0) * Point.FRAME_SIZE;
        int w = frames[at + 2];
        int h = frames[at + 3];
        int x = posX + dx + frames[at + 4];
        int y = posY + dy + frames[at + 5] - h;
        if (!leftAnchored) {
            x -= w / 2;
        }
        GameUtil.drawRegion(g, sprite.image, x, y, frames[at], frames[at + 1], w, h, Graphics.TOP | Graphics.LEFT);
    }

    private int[] poseFrames() {
        if (sprite == null || currentPose < 0 || currentPose >= sprite.frames.length) {
            return new int[0];
        }
        return sprite.frames[currentPose];
    }

    private void endPose() {
        poseDone = true;
        if (kind == 2 || kind == 5) {
            active = false;
        }
    }
}
