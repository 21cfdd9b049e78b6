import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleEngine {
    private int state = -1;
	public int unitCount = 0; //我方个数
	private int enemyCount = 0; //敌方个数
	public int cursor = 0; //光标位置，选中我方单位
	private int current = 0; //光标位置，选中敌方单位
	private int phase = 0; //当前技能列表选项
	private int mode2 = 0;
	private int activeUnit = 0; 
	private int targetSlot = 0;
	private int hitResult = 0;
	private int columnOffset = 0;
	private int auxCounter = 0;
	private int phase2 = 0;
	private int actionPhase = 0;
	private int actionQueued = 0;
	
	private byte mode = 0;
	private int[][] slotGrid = null;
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
	private boolean actionDone2 = false;
	private boolean canAct = false;
	private boolean wideLayout = false;
	private int frameCounter = 0;	
	private Battle battle = null;
	private Monster[] cards = null;	
	private BattleUnit[] playerUnits = null;
	private BattleUnit[] enemyUnits = null;	
	/**
	 * Fixed capacity of 100. allUnitCount must not exceed it, since drawBattle reads that many
	 * entries.
	 */
	private BattleUnit[] allUnits = new BattleUnit[100];
	private int allUnitCount = 0;	
	private int[][] playerPositions = null;	
	private int[][] enemyPositions = null;	
	private int[] unitIds = null;	
	private Image[] images;
	private Image[] bgImages;
	private int waitTicks;	
	public String[] messages = null;
	private int messageCount = 0;
	/**
	 * Distance in pixels of the entrance slide, taken in 10-pixel steps.
	 */
	private int rowOffset = 100;
	private int heroLevel = 0;

    /**
     * Drawing also moves the battle forward. The shake, flash, popup, corner panel and text-scroll
     * counters all advance here. The entrance slide and its switch to state 0 happen here, and so
     * does the reveal's switch of auxCounter to 1. So each call is one animation tick, and calling
     * it twice per frame doubles their speed.
     */
    public final void drawBattle(Graphics g) {
        try {
            GameUtil.resetClip(g);
            // screen shake: alternate the background offset every other frame
            if (this.animating2) {
                // The background alternates between x 0 and x -5 and stops after 21 frames.
                this.selectedSlot++;
                if (this.selectedSlot % 2 == 0) {
                    g.drawImage(this.images[0], 0, 0, 0);
                } else {
                    g.drawImage(this.images[0], -5, 0, 0);
                }
                if (this.selectedSlot > 20) {
                    this.selectedSlot = 0;
                    this.animating2 = false;
                }
            } else {
                this.selectedSlot = 0;
                g.drawImage(this.images[0], 0, 0, 0);
            }
            // The overlay is filled on frames where deathCount is not a multiple of 3. The effect
            // ends after 11 frames and also clears animating and cancelPending. Red (0xFF0000) is
            // set after black, so cancelPending wins when both are on.
            if (this.extraHit) {
                this.deathCount++;
                if (this.deathCount % 3 != 0) {
                    if (this.animating) {
                        g.setColor(0);
                    }
                    if (this.cancelPending) {
                        g.setColor(16711680);
                    }
                    g.fillRect(0, 0, 240, 320);
                }
                if (this.deathCount > 10) {
                    this.deathCount = 0;
                    this.extraHit = false;
                    this.animating = false;
                    this.cancelPending = false;
                }
            } else {
                this.deathCount = 0;
                if (this.animating) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                if (this.cancelPending) {
                    g.setColor(16711680);
                    g.fillRect(0, 0, 240, 320);
                }
            }
            // This is drawn after the flash, so the black fill covers it.
            if (this.actionDone) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }
            // Anchor 36 is BOTTOM|LEFT, so images[2] sits on the bottom edge of the 240x320
            // screen.
            g.drawImage(this.images[1], 0, 0, 0);
            g.drawImage(this.images[2], 0, 320, 36);
            // g2 is the same Graphics object as g, so a clip set through either one applies to
            // both.
            Graphics g2 = g;
            GameUtil.resetClip(g2);
            int total = this.unitCount + this.enemyCount;
            if (this.allUnits != null) {
                total += this.allUnitCount;
            }
            // The combined index runs over players first, then enemies, then the first
            // allUnitCount entries of allUnits.
            BattleUnit[] sortedUnits = new BattleUnit[total];
            int[] ySortKeys = new int[total];
            int[] indices = new int[total];
            for (int i = 0; i < total; i++) {
                if (i < this.unitCount) {
                    sortedUnits[i] = this.playerUnits[i];
                    ySortKeys[i] = this.playerUnits[i].y;
                    indices[i] = i;
                } else if (i < this.unitCount + this.enemyCount) {
                    sortedUnits[i] = this.enemyUnits[i - this.unitCount];
                    ySortKeys[i] = this.enemyUnits[i - this.unitCount].y;
                    indices[i] = i;
                } else {
                    sortedUnits[i] = this.allUnits[i - this.unitCount - this.enemyCount];
                    ySortKeys[i] = this.allUnits[i - this.unitCount - this.enemyCount].y;
                    indices[i] = i;
                }
            }
            // sort draw order by y so lower units are drawn on top
            for (int i2 = 0; i2 < total; i2++) {
                for (int j = i2 + 1; j < total; j++) {
                    if (ySortKeys[i2] > ySortKeys[j]) {
                        int tmp = ySortKeys[i2];
                        ySortKeys[i2] = ySortKeys[j];
                        ySortKeys[j] = tmp;
                        // Only the keys and indices are swapped. sortedUnits stays in
                        // combined-index order, so indices[i3] still tells whether a unit came
                        // from the players, the enemies or allUnits for the position lookup below.
                        int tmpIdx = indices[i2];
                        indices[i2] = indices[j];
                        indices[j] = tmpIdx;
                    }
                }
            }
            for (int i3 = 0; i3 < total; i3++) {
                if (sortedUnits[indices[i3]] != null) {
                    if (sortedUnits[indices[i3]].visible) {
                        if (sortedUnits[indices[i3]].hasEffect) {
                            if (sortedUnits[indices[i3]].status == 1 || sortedUnits[indices[i3]].status == 2) {
                                // findActiveUnit takes the combined index, and only a non-negative
                                // result is used to index allUnits. A linked entry of kind 6 is
                                // hidden while this unit's status is 1 or 2, and shown again
                                // otherwise. Units with hasEffect and any other status are not
                                // drawn at all.
                                if (findActiveUnit(indices[i3]) >= 0 && this.allUnits[findActiveUnit(indices[i3])].kind == 6) {
                                    this.allUnits[findActiveUnit(indices[i3])].visible = false;
                                }
                                sortedUnits[indices[i3]].draw(g2, 0, 0);
                            } else if (findActiveUnit(indices[i3]) >= 0 && !this.allUnits[findActiveUnit(indices[i3])].visible) {
                                this.allUnits[findActiveUnit(indices[i3])].visible = true;
                            }
                        } else if (!sortedUnits[indices[i3]].blinking || sortedUnits[indices[i3]].blinkOn) {
                            sortedUnits[indices[i3]].draw(g2, 0, 0);
                        }
                    }
                    // The popup runs even for invisible units. popupOffset rises 2 per frame, so
                    // the text climbs from 52 to 72 pixels above y and ends after 11 frames.
                    // hitResult 2 shifts it 20 pixels left.
                    if (sortedUnits[indices[i3]].showPopup) {
                        sortedUnits[indices[i3]].popupOffset += 2;
                        if (this.hitResult == 2) {
                            drawStatChange(g, this.hitResult, sortedUnits[indices[i3]].popupValue, sortedUnits[indices[i3]].x - 20, (sortedUnits[indices[i3]].y - 50) - sortedUnits[indices[i3]].popupOffset);
                        } else {
                            drawStatChange(g, this.hitResult, sortedUnits[indices[i3]].popupValue, sortedUnits[indices[i3]].x, (sortedUnits[indices[i3]].y - 50) - sortedUnits[indices[i3]].popupOffset);
                        }
                        if (sortedUnits[indices[i3]].popupOffset > 20) {
                            sortedUnits[indices[i3]].popupOffset = 0;
                            sortedUnits[indices[i3]].showPopup = false;
                            // A dead unit snaps back to its home x once its popup ends. Kind 0
                            // uses the combined index as is and kind 1 subtracts unitCount, so
                            // kind must match the array the unit was taken from, with players
                            // first and enemies next.
                            if (sortedUnits[indices[i3]].hp <= 0) {
                                if (sortedUnits[indices[i3]].kind == 0) {
                                    sortedUnits[indices[i3]].x = this.playerPositions[indices[i3]][0];
                                } else if (sortedUnits[indices[i3]].kind == 1) {
                                    sortedUnits[indices[i3]].x = this.enemyPositions[indices[i3] - this.unitCount][0];
                                }
                            }
                        }
                    } else {
                        sortedUnits[indices[i3]].popupOffset = 0;
                    }
                }
            }
            // backgroundImage is drawn in the four corners for 6 frames. Anchor 24 (TOP|RIGHT)
            // puts the unflipped copy flush with the right edge.
            if (this.battleOver2) {
                GameUtil.resetClip(g);
                g.drawImage(this.backgroundImage, 240, 0, 24);
                GameUtil.drawFlipped(g, this.backgroundImage, (byte) 2, 0, 0);
                GameUtil.drawFlipped(g, this.backgroundImage, (byte) 3, 0, (320 - this.backgroundImage.getHeight()));
                GameUtil.drawFlipped(g, this.backgroundImage, (byte) 1, 240 - this.backgroundImage.getWidth(), 320 - this.backgroundImage.getHeight());
                this.panelTimer++;
                if (this.panelTimer > 5) {
                    this.battleOver2 = false;
                    this.panelTimer = 0;
                }
            }
            if (this.actionDone2) {
                // The clip covers the inside of the bottom panel: it starts 12 pixels below the
                // panel's top and is 25 pixels shorter than the panel.
                g2.setClip(0, ((320 - this.images[2].getHeight()) + 12), 240, this.images[2].getHeight() - 25);
                if (this.messages != null) {
                    // Up to two lines stay still at y 260 and 282. Longer messages start at y 310
                    // less messageCount, which this method only reads.
                    if (this.messages.length <= 2) {
                        for (int i4 = 0; i4 < this.messages.length; i4++) {
                            g2.setColor(0);
                            // Each line is first drawn in black 1 pixel lower as a shadow.
                            g2.drawString(this.messages[i4], 37, (260 + (i4 * 22)) + 1, 0);
                            g2.setColor(15988744);
                            g2.drawString(this.messages[i4], 37, 260 + (i4 * 22), 0);
                        }
                    } else {
                        for (int i5 = 0; i5 < this.messages.length; i5++) {
                            g2.setColor(0);
                            g2.drawString(this.messages[i5], 37, ((320 + (i5 * 22)) + 1) - this.messageCount - 10, 0);
                            g2.setColor(15988744);
                            g2.drawString(this.messages[i5], 37, (320 + (i5 * 22)) - this.messageCount - 10, 0);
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
                        for (int i6 = 0; i6 < this.unitCount; i6++) {
                            if (this.battle.getHp(this.unitIds[i6]) > 0) {
                                // The entrance slide moves units during the draw pass. Dead units
                                // stay put.
                                this.playerUnits[i6].x -= 10;
                                this.playerUnits[i6].setAction(1);
                            }
                        }
                        // With rowOffset 100 the limit is 9. waitTicks reaches 10 after ten
                        // 10-pixel steps, so living units slide exactly rowOffset pixels. A
                        // rowOffset that is not a multiple of 10 is rounded down to whole steps.
                        if (this.waitTicks > (this.rowOffset / 10) - 1) {
                            for (int i7 = 0; i7 < this.unitCount; i7++) {
                                if (this.battle.getHp(this.unitIds[i7]) > 0) {
                                    // Integer math: a unit with max HP 25 gets action 4 at HP 7 or
                                    // less, since 25*3/10 = 7.
                                    if (this.battle.getHp(this.unitIds[i7]) <= (this.battle.getMaxHp(this.unitIds[i7]) * 3) / 10) {
                                        this.playerUnits[i7].setAction(4);
                                    } else {
                                        this.playerUnits[i7].setAction(0);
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
                        switch (this.auxCounter) {
                            case 0:
                                // The clip grows with heroLevel so the bar appears left to right.
                                // heroLevel is only read here, never changed. The switch to
                                // auxCounter 1 happens once heroLevel reaches the image width less
                                // 11.
                                g.setClip((240 - this.images[7].getWidth()) / 2, this.images[1].getHeight(), this.heroLevel + 11, this.images[7].getHeight());
                                g.drawImage(this.images[7], (240 - this.images[7].getWidth()) / 2, this.images[1].getHeight(), 20);
                                drawSelector(g, 10);
                                if (this.heroLevel >= this.images[7].getWidth() - 11) {
                                    this.auxCounter = 1;
                                    return;
                                }
                                // This 11-pixel slice at the growing edge shows the image's
                                // rightmost 11 pixels, right-anchored at left + 22 + heroLevel, so
                                // the bar has a moving end cap.
                                g.setClip(((240 - this.images[7].getWidth()) / 2) + 11 + this.heroLevel, this.images[1].getHeight(), 11, this.images[7].getHeight());
                                g.drawImage(this.images[7], ((240 - this.images[7].getWidth()) / 2) + 22 + this.heroLevel, this.images[1].getHeight(), 24);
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
                                // draws the end cap only once heroLevel is at least 11.
                                g.setClip((240 - this.images[7].getWidth()) / 2, this.images[1].getHeight(), (this.heroLevel + 11) - 2 * 2, this.images[7].getHeight());
                                g.drawImage(this.images[7], (240 - this.images[7].getWidth()) / 2, this.images[1].getHeight(), 20);
                                drawSelector(g, 10);
                                if (this.heroLevel >= 11) {
                                    g.setClip((((240 - this.images[7].getWidth()) / 2) - 2) + this.heroLevel, this.images[1].getHeight(), 11, this.images[7].getHeight());
                                    g.drawImage(this.images[7], ((((240 - this.images[7].getWidth()) / 2) - 2) + 11) + this.heroLevel, this.images[1].getHeight(), 24);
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
                        switch (this.auxCounter) {
                            case 0:
                                drawUnitBars(g);
                                g.setColor(16770816);
                                GameUtil.resetClip(g);
                                g.setColor(8079122);
                                g.fillRect(40, 100, 160, 123);
                                this.extra = this.battle.skills[this.unitIds[this.cursor]].length;
                                // With no skills, only the empty box and its frame are drawn.
                                if (this.extra != 0) {
                                    if (this.extra <= 3) {
                                        for (int i8 = 0; i8 < this.extra; i8++) {
                                            g.setColor(16114458);
                                            g.drawString(this.battle.skills[this.unitIds[this.cursor]][i8].name, 120, 110 + (i8 * 30), 17);
                                        }
                                        g.setColor(16114458);
                                        // Rows sit 30 pixels apart from y 110. The highlight bar
                                        // starts 3 pixels above its row and is 25 pixels high.
                                        g.fillRect(40, (110 + (this.phase * 30)) - 3, 160, 25);
                                        g.setColor(0);
                                        // The highlighted skill is phase + columnOffset, while the
                                        // rows above ignore columnOffset. So with three or fewer
                                        // skills, columnOffset has to be 0 and phase must stay
                                        // below extra.
                                        g.drawString(this.battle.skills[this.unitIds[this.cursor]][this.phase + this.columnOffset].name, 120, 110 + (this.phase * 30), 17);
                                        g.setColor(5778182);
                                        g.fillRect(40, 197, 160, 25);
                                        String battleName = new StringBuffer().append(this.battle.skills[this.unitIds[this.cursor]][this.phase + this.columnOffset].caption).append("，").toString();
                                        // scroll the description when it is wider than the screen
                                        if (((battleName.length() + this.battle.skills[this.unitIds[this.cursor]][this.phase + this.columnOffset].description.length()) * 23) > 240) {
                                            // Text width is estimated at 23 pixels per character
                                            // and drawn from x = 20 - frameCounter. Once it has
                                            // moved 20 pixels past its overflow, frameCounter
                                            // jumps to -240 so the text re-enters from x = 260.
                                            // Example: 20 characters give 460 pixels, so the reset
                                            // comes when frameCounter passes 240.
                                            this.frameCounter++;
                                            if (this.frameCounter > (((battleName.length() + this.battle.skills[this.unitIds[this.cursor]][this.phase + this.columnOffset].description.length()) * 23) - 240) + 20) {
                                                this.frameCounter = -240;
                                            }
                                            g.setColor(16770816);
                                            g.drawString(new StringBuffer().append(battleName).append(this.battle.skills[this.unitIds[this.cursor]][this.phase + this.columnOffset].description).toString(), 20 - this.frameCounter, 6, 20);
                                        } else {
                                            g.setColor(16770816);
                                            g.drawString(new StringBuffer().append(battleName).append(this.battle.skills[this.unitIds[this.cursor]][this.phase + this.columnOffset].description).toString(), 120, 6, 17);
                                        }
                                    } else {
                                        // More than three skills show a window of three starting
                                        // at columnOffset. phase is the row in that window (0 to
                                        // 2), so columnOffset + 2 must stay below extra.
                                        int i9 = 0;
                                        while (i9 < 3) {
                                            g.setColor(16114458);
                                            g.drawString(this.battle.skills[this.unitIds[this.cursor]][i9 + this.columnOffset].name, 120, 110 + (i9 * 30), 17);
                                            i9++;
                                        }
                                        g.setColor(16114458);
                                        g.fillRect(40, (110 + (this.phase * 30)) - 3, 160, 25);
                                        g.setColor(0);
                                        g.drawString(this.battle.skills[this.unitIds[this.cursor]][this.phase + this.columnOffset].name, 120, 110 + (this.phase * 30), 17);
                                        g.setColor(5778182);
                                        g.fillRect(40, 197, 160, 25);
                                        String battleName2 = new StringBuffer().append(this.battle.skills[this.unitIds[this.cursor]][this.phase + this.columnOffset].caption).append(",").toString();
                                        if (((battleName2.length() + this.battle.skills[this.unitIds[this.cursor]][this.phase + this.columnOffset].description.length()) * 23) > 240) {
                                            this.frameCounter++;
                                            if (this.frameCounter > (((battleName2.length() + this.battle.skills[this.unitIds[this.cursor]][this.phase + this.columnOffset].description.length()) * 23) - 240) + 20) {
                                                this.frameCounter = -240;
                                            }
                                            g.setColor(16770816);
                                            g.drawString(new StringBuffer().append(battleName2).append(this.battle.skills[this.unitIds[this.cursor]][this.phase + this.columnOffset].description).toString(), 20 - this.frameCounter, 6, 20);
                                        } else {
                                            g.setColor(16770816);
                                            g.drawString(new StringBuffer().append(battleName2).append(this.battle.skills[this.unitIds[this.cursor]][this.phase + this.columnOffset].description).toString(), 120, 6, 17);
                                        }
                                    }
                                }
                                drawDecor(g, 40, 220, 200, 220);
                                GameUtil.drawFrame(g, this.bgImages, 40, 100, 160, 123);
                                return;
                            case 1:
                                if (this.actionPhase == 0) {
                                    // One marker is drawn per target in
                                    // targetIndices[0..actingCount-1], only while actionPhase is
                                    // 0. The details panel always shows targetIndices[0], so the
                                    // array must not be empty.
                                    for (int i10 = 0; i10 < this.actingCount; i10++) {
                                        g.drawImage(this.images[3], this.enemyPositions[this.targetIndices[i10]][0], this.enemyPositions[this.targetIndices[i10]][1] - this.enemyUnits[this.targetIndices[i10]].sprite.getHeight(), 33);
                                    }
                                }
                                drawCardDetail(g, this.targetIndices[0]);
                                return;
                            case 2:
                                if (this.actionPhase == 0) {
                                    for (int i11 = 0; i11 < this.actingCount; i11++) {
                                        g.drawImage(this.images[3], this.playerPositions[this.targetIndices[i11]][0], this.playerPositions[this.targetIndices[i11]][1] - this.playerUnits[this.targetIndices[i11]].sprite.getHeight(), 33);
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
                        drawStateFourScreen(g);
                        return;
                    case 5:
                        drawStateFiveScreen(g);
                        return;
                    case 7:
                        drawStateSevenScreen(g);
                        return;
                    case 8:
                        drawUnitBars(g);
                        return;
                    case 9:
                        // mode2 0 or 1 shows the details for activeUnit. Any other value shows the
                        // unit bars.
                        if (this.mode2 == 0 || this.mode2 == 1) {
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
                        GameUtil.drawShadowText(g, "战斗胜利", 120, 150, 0, 16770816, 17);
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
}
