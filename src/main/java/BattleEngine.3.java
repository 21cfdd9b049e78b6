import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the battle overlays: unit and card details, party bars, the command selector, stat popups,
 * and the reward, experience and level-up panels.
 */
public final class BattleEngine {
    private Image[] bgImages;

    private byte mode = 0;
    private int cursor = 0;
    private int cursor2 = 0;
    private int animationTimer = 0;
    private boolean hideDetails = false;
    private Image[] images;
    private boolean finished = false;
    public int unitCount = 0;
    private Battle battle = null;
    private boolean animating = false;
    private Monster[] cards = null;
    private int status = 0;
    private int bobFrame = 0;
    private int targetSlot = -1;
    private int phase = 0;
    private Point[] heroSpriteData = null;
    private int phase2 = 0;
    private int current = 0;
    private BattleUnit[] playerUnits = null;
    private boolean wideLayout = false;
    public int state = 0;
    private int[] unitIds = null;
    private int hitResult = 0;
    private int levelUpTimer = 0;
    private int attackTimer = 0;
    private int[][] slotGrid = null;
    private int effectCount = 0;
    private int goldEarned = 0;
    private int[][] cells = null;

    private void drawUnitDetail(Graphics graphics, int unitSlot) {
        GameUtil.resetClip(graphics);
        Point o = new Point(BattleHost.getPosition(this.unitIds[unitSlot])[0], BattleHost.getPosition(this.unitIds[unitSlot])[1]);
        BattleUnit v = new BattleUnit(o, 4, 0, 315);
        v.setAction(4);
        v.paint(graphics, 0, 0);
        graphics.setColor(16770816);
        graphics.drawString(this.battle.names[this.unitIds[unitSlot]], 120, 6, 17);
        // "hp/" is anchored TOP|RIGHT (24) and the max value TOP|LEFT (20) at the same x, so the
        // slash stays at the bar's centre whatever the digit counts.
        GameUtil.drawImageText(graphics, "" + this.battle.getHp(this.unitIds[unitSlot]) + "/", this.images[6], 113 + (this.images[11].getWidth() >> 1), 280 - this.images[11].getHeight() / 3 - 7, 24);
        GameUtil.drawImageText(graphics, "" + this.battle.getMaxHp(this.unitIds[unitSlot]), this.images[6], 113 + (this.images[11].getWidth() >> 1), 280 - this.images[11].getHeight() / 3 - 7, 20);
        // images[11] is three equal horizontal strips: HP fill on top, MP fill in the middle,
        // empty track at the bottom. The track is drawn first and the fill over it. Anchor 36 is
        // BOTTOM|LEFT, so both share the same bottom edge.
        GameUtil.drawImageRegion(graphics, this.images[11], 113, 280, 0, (this.images[11].getHeight() / 3) << 1, this.images[11].getWidth(), this.images[11].getHeight() / 3, 36);
        // Fill width is full width * hp / maxHp, multiplied before dividing so integer division
        // keeps precision: a 90 px bar at 30/120 HP gives 22 px. A maxHp of 0 throws
        // ArithmeticException.
        GameUtil.drawImageRegion(graphics, this.images[11], 113, 280, 0, 0, this.images[11].getWidth() * this.battle.getHp(this.unitIds[unitSlot]) / this.battle.getMaxHp(this.unitIds[unitSlot]), this.images[11].getHeight() / 3, 36);
        GameUtil.drawImageText(graphics, "" + this.battle.getMp(this.unitIds[unitSlot]) + "/", this.images[6], 113 + (this.images[11].getWidth() >> 1), 300 - this.images[11].getHeight() / 3 - 7, 24);
        GameUtil.drawImageText(graphics, "" + this.battle.getMaxMp(this.unitIds[unitSlot]), this.images[6], 113 + (this.images[11].getWidth() >> 1), 300 - this.images[11].getHeight() / 3 - 7, 20);
        GameUtil.drawImageRegion(graphics, this.images[11], 113, 300, 0, (this.images[11].getHeight() / 3) << 1, this.images[11].getWidth(), this.images[11].getHeight() / 3, 36);
        GameUtil.drawImageRegion(graphics, this.images[11], 113, 300, 0, this.images[11].getHeight() / 3, this.images[11].getWidth() * this.battle.getMp(this.unitIds[unitSlot]) / this.battle.getMaxMp(this.unitIds[unitSlot]), this.images[11].getHeight() / 3, 36);
        graphics.drawImage(this.images[10], 93, 305, 36);
        // The right half of images[13] is the empty gauge; the left half is the fill drawn over
        // it.
        GameUtil.drawImageRegion(graphics, this.images[13], 195, 299, this.images[13].getWidth() / 2, 0, this.images[13].getWidth() / 2, this.images[13].getHeight(), 36);
        // rage gauge fills from the bottom, rage is a percentage
        GameUtil.drawImageRegion(graphics, this.images[13], 195, 299, 0, this.images[13].getHeight() - this.images[13].getHeight() * this.battle.getRage(this.unitIds[unitSlot]) / 100, this.images[13].getWidth() / 2, this.images[13].getHeight() * this.battle.getRage(this.unitIds[unitSlot]) / 100, 36);
        // images[12] is drawn after the gauge so it sits on top of it.
        graphics.drawImage(this.images[12], 182, 299, 36);
        GameUtil.drawImageText(graphics, "" + this.battle.getRage(this.unitIds[unitSlot]), this.images[6], 212, 290, 20);
    }

    private void drawCardDetail(Graphics graphics, int cardIndex) {
        GameUtil.resetClip(graphics);
        graphics.setColor(16770816);
        if (this.hideDetails) {
            graphics.drawString(this.cards[cardIndex].name, 120, 6, 17);
        } else {
            graphics.drawString(this.cards[cardIndex].name + " 等级" + this.cards[cardIndex].level, 120, 6, 17);
        }
        GameUtil.drawImageText(graphics, "" + this.cards[cardIndex].hp + "/", this.images[6], 48 + (this.images[11].getWidth() >> 1), 290 - this.images[11].getHeight() / 3 - 7, 24);
        GameUtil.drawImageText(graphics, "" + this.cards[cardIndex].maxHp, this.images[6], 48 + (this.images[11].getWidth() >> 1), 290 - this.images[11].getHeight() / 3 - 7, 20);
        GameUtil.drawImageRegion(graphics, this.images[11], 48, 290, 0, (this.images[11].getHeight() / 3) << 1, this.images[11].getWidth(), this.images[11].getHeight() / 3, 36);
        GameUtil.drawImageRegion(graphics, this.images[11], 48, 290, 0, 0, this.images[11].getWidth() * this.cards[cardIndex].hp / this.cards[cardIndex].maxHp, this.images[11].getHeight() / 3, 36);
        // Only the top half of images[10] is shown here.
        GameUtil.drawImageRegion(graphics, this.images[10], 28, 294, 0, 0, this.images[10].getWidth(), this.images[10].getHeight() >> 1, 36);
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
            GameUtil.drawImageRegion(graphics, this.images[18], 14 + i * 80, 277, 0, this.unitIds[i] * this.images[18].getHeight() / 4, this.images[18].getWidth(), this.images[18].getHeight() / 4, 36);
            GameUtil.drawImageText(graphics, "" + this.battle.getHp(this.unitIds[i]) + "/", this.images[6], 10 + i * 80 + (this.images[14].getWidth() >> 1), 321 - this.images[14].getHeight() - 7 - 10, 24);
            GameUtil.drawImageText(graphics, "" + this.battle.getMaxHp(this.unitIds[i]), this.images[6], 10 + i * 80 + (this.images[14].getWidth() >> 1), 321 - this.images[14].getHeight() - 7 - 10, 20);
            GameUtil.drawImageRegion(graphics, this.images[14], 10 + i * 80, 320 - (this.images[14].getHeight() << 1) / 3 - 10, 0, (this.images[14].getHeight() << 1) / 3, this.images[14].getWidth(), this.images[14].getHeight() / 3, 36);
            GameUtil.drawImageRegion(graphics, this.images[14], 10 + i * 80, 320 - (this.images[14].getHeight() << 1) / 3 - 10, 0, 0, this.images[14].getWidth() * this.battle.getHp(this.unitIds[i]) / this.battle.getMaxHp(this.unitIds[i]), this.images[14].getHeight() / 3, 36);
            GameUtil.drawImageText(graphics, "" + this.battle.getMp(this.unitIds[i]) + "/", this.images[6], 10 + i * 80 + (this.images[14].getWidth() >> 1), 318 - this.images[14].getHeight() / 3 - 7 - 10, 24);
            GameUtil.drawImageText(graphics, "" + this.battle.getMaxMp(this.unitIds[i]), this.images[6], 10 + i * 80 + (this.images[14].getWidth() >> 1), 318 - this.images[14].getHeight() / 3 - 7 - 10, 20);
            GameUtil.drawImageRegion(graphics, this.images[14], 10 + i * 80, 308, 0, (this.images[14].getHeight() << 1) / 3, this.images[14].getWidth(), this.images[14].getHeight() / 3, 36);
            GameUtil.drawImageRegion(graphics, this.images[14], 10 + i * 80, 308, 0, this.images[14].getHeight() / 3, this.images[14].getWidth() * this.battle.getMp(this.unitIds[i]) / this.battle.getMaxMp(this.unitIds[i]), this.images[14].getHeight() / 3, 36);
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
        String prefix = "";
        // statId 0 and 2 draw a loss in the digit sets images[15] and images[17], and 3 draws a
        // gain in images[15]. Id 1 draws a fixed image and ignores value, and any other id draws
        // nothing.
        if (statId == 0) {
            GameUtil.drawImageText(graphics, prefix + "-" + value, this.images[15], x2, y);
            return;
        } else if (statId == 1) {
            graphics.drawImage(this.images[16], x2, y, 0);
            return;
        } else if (statId == 2) {
            GameUtil.drawImageText(graphics, prefix + "-" + value, this.images[17], x2, y);
            return;
        } else if (statId == 3) {
            GameUtil.drawImageText(graphics, prefix + "+" + value, this.images[15], x2, y);
            return;
        }
    }

    private void drawResult(Graphics graphics) {
        switch (this.phase) {
            case 0:
                // With up to two rewards the panel grows with the count n: top = 160 - (10 +
                // 10*(n+1)), height = 20 + 20*(n+2). For n = 2 the top is 120, the height 100, and
                // rows fall at 155, 175, 195, the same as the scrolled layout.
                if (this.effectCount <= 2) {
                    GameUtil.fillPanel(graphics, this.bgImages, 8079122, 20, 160 - (10 + 10 * (this.effectCount + 1)), 200, 20 + 20 * (this.effectCount + 2));
                    GameUtil.drawColorText(graphics, "战斗奖励", 120, 160 - (10 + 10 * (this.effectCount + 1)) + 5, 0, 16770816, 17);
                    graphics.setColor(15988744);
                    graphics.drawString("获得金钱:" + this.goldEarned, 120, 160 - (10 + 10 * (this.effectCount + 1)) + 15 + 20, 17);
                    // hideDetails hides only the item rows; the gold line is always drawn.
                    if (!this.hideDetails) {
                        for (int k = 0; k < this.effectCount; k++) {
                            // item id 50 is the strengthening stone
                            if (this.slotGrid[k][0] != 50) {
                                // Each slotGrid row is {item id, count}. The stone's name is
                                // written out rather than taken from Item.
                                Item ni = new Item(this.slotGrid[k][0], 0);
                                graphics.setColor(15988744);
                                graphics.drawString("获得物品:" + ni.name + "x" + this.slotGrid[k][1], 120, 160 - (10 + 10 * (this.effectCount + 1)) + 15 + 20 * (k + 2), 17);
                            } else {
                                graphics.setColor(15988744);
                                graphics.drawString("获得物品:强化石头x" + this.slotGrid[k][1], 120, 160 - (10 + 10 * (this.effectCount + 1)) + 15 + 20 * (k + 2), 17);
                            }
                        }
                    }
                } else {
                    GameUtil.fillPanel(graphics, this.bgImages, 8079122, 20, 120, 200, 120);
                    GameUtil.drawColorText(graphics, "战斗奖励", 120, 125, 0, 16770816, 17);
                    // more than two rewards: a three-line window scrolled by cursor2
                    for (int k = 0; k < 3; k++) {
                        // At cursor2 0 the gold line and the first two items are shown. At cursor2
                        // n > 0 the gold line scrolls off and items n-1 to n+1 sit at y 155, 175,
                        // 195, so slotGrid must have a row at index cursor2 + 1.
                        if (this.cursor2 == 0) {
                            graphics.setColor(15988744);
                            graphics.drawString("获得金钱:" + this.goldEarned, 120, 155, 17);
                            if (!this.hideDetails) {
                                if (this.slotGrid[0][0] != 50) {
                                    Item ni = new Item(this.slotGrid[0][0], 0);
                                    graphics.setColor(15988744);
                                    graphics.drawString("获得物品:" + ni.name + "x" + this.slotGrid[0][1], 120, 175, 17);
                                } else {
                                    graphics.setColor(15988744);
                                    graphics.drawString("获得物品:强化石头x" + this.slotGrid[0][1], 120, 175, 17);
                                }
                                if (this.slotGrid[1][0] != 50) {
                                    Item ni = new Item(this.slotGrid[1][0], 0);
                                    graphics.setColor(15988744);
                                    graphics.drawString("获得物品:" + ni.name + "x" + this.slotGrid[1][1], 120, 195, 17);
                                } else {
                                    graphics.setColor(15988744);
                                    graphics.drawString("获得物品:强化石头x" + this.slotGrid[1][1], 120, 195, 17);
                                }
                            }
                        } else if (!this.hideDetails) {
                            if (this.slotGrid[k + this.cursor2 - 1][0] != 50) {
                                Item ni = new Item(this.slotGrid[k + this.cursor2 - 1][0], 0);
                                graphics.setColor(15988744);
                                graphics.drawString("获得物品:" + ni.name + "x" + this.slotGrid[k + this.cursor2 - 1][1], 120, 135 + 20 * (k + 2 - 1), 17);
                            } else {
                                graphics.setColor(15988744);
                                graphics.drawString("获得物品:强化石头x" + this.slotGrid[k + this.cursor2 - 1][1], 120, 135 + 20 * (k + 2 - 1), 17);
                            }
                        }
                    }
                }
                break;
            case 1:
                // Same sizing as the reward panel, counting units instead. playerUnits[k] and
                // unitIds[k] describe the same party member.
                GameUtil.fillPanel(graphics, this.bgImages, 8079122, 20, 160 - (10 + 10 * (this.unitCount + 1)), 200, 20 + 20 * (this.unitCount + 2));
                GameUtil.drawColorText(graphics, "战斗获得经验", 120, 160 - (10 + 10 * (this.unitCount + 1)) + 5, 0, 16770816, 17);
                for (int k = 0; k < this.unitCount; k++) {
                    graphics.setColor(15988744);
                    graphics.drawString(this.battle.names[this.unitIds[k]] + "获得:" + this.playerUnits[k].gainedExp, 120, 160 - (10 + 10 * (this.unitCount + 1)) + 15 + 20 * (k + 1), 17);
                }
                break;
            case 2:
                // cells[current] holds three values: [0] is the party slot indexing unitIds and
                // playerUnits, [1] is 0 when a skill was learned, and [2] is that skill's column
                // in skillIds.
                drawLevelUp(this.current, graphics);
                break;
            default:
                break;
        }
    }

    private void drawLevelUp(int pIndex, Graphics g) {
        // A unit with no HP left in the battle skips the rising icon and goes straight to the
        // panel.
        if (this.battle.getHp(this.unitIds[this.cells[pIndex][0]]) > 0) {
            this.animationTimer++;
            // The effect starts only on the frame the timer reaches 1, so it fires once per unit
            // until the timer is set back to 0.
            if (this.animationTimer == 1) {
                startEffect(this.state, 5, 2, 1, this.playerUnits[this.cells[pIndex][0]].x, this.playerUnits[this.cells[pIndex][0]].y, true);
            }
            if (!this.playerUnits[this.cells[pIndex][0]].isDead()) {
                // The icon rises 2 px per frame and holds 30 px up from frame 15, where both
                // formulas give the same height.
                if (this.animationTimer >= 15) {
                    g.drawImage(this.images[9], this.playerUnits[this.cells[pIndex][0]].x - 20, (this.playerUnits[this.cells[pIndex][0]].y - 45) - 30, 0);
                } else {
                    g.drawImage(this.images[9], this.playerUnits[this.cells[pIndex][0]].x - 20, (this.playerUnits[this.cells[pIndex][0]].y - 45) - (this.animationTimer << 1), 0);
                }
            } else {
                this.playerUnits[this.cells[pIndex][0]].setAction(0);
                // finished is never cleared here, so once set the panel is drawn on every later
                // call.
                this.finished = true;
            }
        } else {
            this.finished = true;
        }
        if (this.finished) {
            // stat gains are revealed one by one as the timer advances
            this.levelUpTimer++;
            // Line height is one CJK glyph plus 3 px, and the panel is eight lines tall. Its top
            // sits half a line above the first text row at 80. A 12 px glyph gives m = 15 and a
            // panel from y 73, 120 px tall.
            int m = BattleHost.font.stringWidth("笑") + 3;
            int l = m << 3;
            int r = 80 - m / 2;
            g.setColor(8079122);
            g.fillRect(12, r, 136, l);
            GameUtil.drawColorText(g, this.battle.names[this.unitIds[this.cells[pIndex][0]]] + "升级", 20, 80 + 0, 0, 16770816, 20);
            g.setColor(16770816);
            g.drawString("" + this.playerUnits[this.cells[pIndex][0]].level + "级->" + this.battle.getLevel(this.unitIds[this.cells[pIndex][0]]) + "级", 20, 80 + m, 20);
            // s is the number of levels gained: the battle's current level minus the level
            // playerUnits still holds. Each row shows s times one growth column: 13 attack, 15 HP,
            // 16 霸气, 14 defense. Going from level 5 to 7 with growth 4 shows +8.
            int s = this.battle.getLevel(this.unitIds[this.cells[pIndex][0]]) - this.playerUnits[this.cells[pIndex][0]].level;
            // Rows appear one by one, every 6 frames after the panel opens, with the learned skill
            // last after 30.
            if (this.levelUpTimer > 6) {
                GameUtil.drawOutlinedText(g, "攻击", 20, 80 + (m << 1), 0, 16770816, 20);
                GameUtil.drawOutlinedText(g, "+" + s * this.battle.growthTable[this.unitIds[this.cells[pIndex][0]]][13], 60, 80 + (m << 1), 0, 16770816, 20);
            }
            if (this.levelUpTimer > 12) {
                GameUtil.drawOutlinedText(g, "生命", 20, 80 + m * 3, 0, 16770816, 20);
                GameUtil.drawOutlinedText(g, "+" + s * this.battle.growthTable[this.unitIds[this.cells[pIndex][0]]][15], 60, 80 + m * 3, 0, 16770816, 20);
            }
            if (this.levelUpTimer > 18) {
                GameUtil.drawOutlinedText(g, "霸气", 20, 80 + (m << 2), 0, 16770816, 20);
                GameUtil.drawOutlinedText(g, "+" + s * this.battle.growthTable[this.unitIds[this.cells[pIndex][0]]][16], 60, 80 + (m << 2), 0, 16770816, 20);
            }
            if (this.levelUpTimer > 24) {
                GameUtil.drawOutlinedText(g, "防御", 20, 80 + m * 5, 0, 16770816, 20);
                GameUtil.drawOutlinedText(g, "+" + s * this.battle.growthTable[this.unitIds[this.cells[pIndex][0]]][14], 60, 80 + m * 5, 0, 16770816, 20);
            }
            if (this.levelUpTimer > 30 && this.cells[pIndex][1] == 0) {
                SkillInfo s1 = new SkillInfo(Battle.skillIds[this.unitIds[this.cells[pIndex][0]]][this.cells[pIndex][2]], this.battle.skillLevels[this.unitIds[this.cells[pIndex][0]]][this.cells[pIndex][2]]);
                g.setColor(16770816);
                g.drawString("习得" + s1.nameText, 20, 80 + m * 6, 20);
            }
            // The border is drawn last so it sits over the filled rectangle.
            GameUtil.drawPanelImage(g, this.bgImages, 12, r, 136, l);
        }
    }
}
