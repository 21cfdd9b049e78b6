/*
 * Runs a title-upgrade menu and a help reader as one state machine. handleInput changes the fields
 * and paint draws from them. state selects the screen: 0 is the main menu, 1 the party list, 2 the
 * upgrade options, 3 the result of an upgrade, 4 the help topics and 5 the paged help text. Both
 * methods share cursor, selectedRow and scrollOffset for the selection. They also share
 * scrollLines, scrollIndex, scrollY and scrollTimer, which drive a text ticker that paint itself
 * advances, so its speed follows the paint rate. Any move into a screen whose paint reads
 * scrollLines rebuilds it first, because those paints do not check it for null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen {
    /**
     * Holds three entries, set in the static block. handleInput treats index 0 as the upgrade
     * list, 1 as help and any other index as exit, so the order matters.
     */
    private static final String[] mainMenuItems;
    /**
     * These are the row labels for state 4. paintHelp reads indices 0 to 3 directly, so this array
     * needs at least four entries.
     */
    private static final String[] helpTopics;
    /**
     * This is the body text for state 5. It is wrapped by GameUtil.wrapText with width argument
     * 100 and shown six lines per page.
     */
    private static final String[] helpDetails;

    /**
     * The menu box is 160 by 152. The constructor centres it, giving menuX 40 and menuY 84.
     */
    private int menuWidth;
    private int menuHeight;
    /**
     * States 1 to 5 draw their panel 10 px wider on each side and 35 px above this corner: x 30, y
     * 49, 180 wide and 212 high.
     */
    private int menuX;
    private int menuY;
    /**
     * Supplies the party data (members, titleIds, points) and the returnToMap call used when the
     * menu is left.
     */
    private BattleHost game;

    /**
     * This is the first optionKinds index shown in the state 2 list; the chosen option is
     * optionKinds[cursor + scrollOffset]. It stays set into state 3, whose paint reads the same
     * index. It goes back to 0 only when returning to state 1.
     */
    private int scrollOffset;

    /**
     * These fields set the row grid shared by the lists. With the constructor's values the first
     * row is at (50, 104) and rows are 24 px apart.
     */
    private int listX;
    private int listY;
    private int rowHeight;
    /**
     * descY is 84 + 128 = 212, the top of the 20 px ticker strip. It sits below the four list
     * rows, whose last row ends at 104 + 3 * 24 + 20 = 196.
     */
    private int descY;

    /**
     * Holds the title kinds offered in state 2. It is built from the selected member's current
     * title when state 1 confirms, and is null before the first visit.
     */
    private int[] optionKinds;
    /**
     * Holds the wrapped lines of the current description. States 1 and 2 use it as a one-line
     * ticker and state 5 shows it as pages.
     */
    private String[] scrollLines;
    /**
     * In the ticker this counts paints of pause before the text slides. In subStates 1 to 3 of
     * state 2 it drives the popup width instead, starting from whatever value the ticker left.
     */
    private int scrollTimer;
    /**
     * This is the index of the ticker line drawn at the top of the strip.
     */
    private int scrollIndex;
    /**
     * This is the vertical offset of both ticker lines. It runs from 0 down to -21 as they slide
     * up.
     */
    private int scrollY;

    /**
     * Shared frame pieces. Indices 6, 7, 10 and 11 are drawn directly here; the whole array is
     * also handed to GameUtil's panel and border calls.
     */
    private Image[] images;
    /**
     * Drawn behind the ticker strip in states 1 and 2.
     */
    private Image scrollImage;
    /**
     * A vertical strip of 13 px bands, one band per member id, shown in the first column of state
     * 1.
     */
    private Image levelSheet;
    /**
     * A grid of 25 by 13 cells, indexed by title kind through paintIcon.
     */
    private Image iconSheet;
    /**
     * State 1 shows the top half of this image and state 2 shows the bottom half, at the same
     * position.
     */
    private Image emblemImage;

    /**
     * Holds the current screen, 0 to 5. It starts at 0.
     */
    private int state;
    /**
     * Holds the highlighted row in the main menu, and the visible row (0 to 3) of the state 2
     * list.
     */
    private int cursor;
    /**
     * Used only in state 2. 0 means choosing, 1 an upgrade was made, 2 the cost was above party
     * points, and 3 the member's title already ends its chain.
     */
    private int subState;
    /**
     * Holds the highlighted party row in state 1. It keeps naming the member being upgraded
     * through states 2 and 3, and is reused as the highlighted topic in state 4.
     */
    private int selectedRow;
    /**
     * Holds state 5 paging: the page shown, whether there is more than one page, and the lines per
     * page (six).
     */
    private int pageIndex;
    private boolean multiPage;
    private int linesPerPage;

    /**
     * Stores the images and starts in state 0 with all selection and ticker fields at 0. It also
     * resets the shared GameUtil.marqueeStep, as each move back to state 0, 1 or 4 does.
     */
    public TitleScreen(BattleHost game, Image[] images, Image bgScreen, Image scrollImage, Image levelSheet, Image iconSheet, Image emblemImage) {
        this.menuWidth = 160;
        this.menuHeight = 152;
        // (240 - 160) >> 1 = 40 and (320 - 152) >> 1 = 84. The shift halves the spare space on
        // each axis.
        this.menuX = (240 - this.menuWidth) >> 1;
        this.menuY = (320 - this.menuHeight) >> 1;
        this.scrollOffset = 0;
        this.listX = this.menuX + 10;
        this.listY = this.menuY + 20;
        this.rowHeight = 24;
        // 84 + 128 = 212, which puts the ticker strip under the list.
        this.descY = this.menuY + 128;
        this.optionKinds = null;
        this.scrollLines = null;
        this.scrollTimer = 0;
        this.scrollIndex = 0;
        this.scrollY = 0;
        this.images = null;
        this.scrollImage = null;
        this.levelSheet = null;
        this.iconSheet = null;
        this.emblemImage = null;
        this.state = 0;
        this.cursor = 0;
        this.subState = 0;
        this.selectedRow = 0;
        this.pageIndex = 0;
        this.multiPage = false;
        // Help text is shown six lines at a time. handleInput and paintIntro both derive the page
        // count from this value.
        this.linesPerPage = 6;
        this.game = game;
        this.images = images;
        this.scrollImage = scrollImage;
        this.iconSheet = iconSheet;
        this.levelSheet = levelSheet;
        this.emblemImage = emblemImage;
        this.scrollIndex = 0;
        this.scrollY = 0;
        this.scrollTimer = 0;
        GameUtil.marqueeStep = 0;
    }

    /**
     * Draws the screen for the current state. States 1 and 2 also move the ticker on each call:
     * after a 20-paint pause the text climbs 1 px per paint, then the next line takes over.
     */
    public final void paint(Graphics g) {
        switch (this.state) {
        case 0:
            // The panel height follows the item count. Three items give 25 * 5 + 15 = 140, so
            // panelTop is 160 - 70 = 90 and headerY is 100.
            int itemCount = mainMenuItems.length;
            int panelHeight = 25 * (itemCount + 2) + 15;
            int panelTop = 160 - panelHeight / 2;
            int headerY = panelTop + 10;
            // An x of 52 with a width of 136 centres the panel on x 120, the x used for all
            // centred text here.
            GameUtil.drawPanel(g, this.images, 8079122, 52, 160 - panelHeight / 2, 136, panelHeight);
            GameUtil.drawText(g, "欢迎光临", 120, headerY, 7546642, 16777215, 17, 52, headerY, 136, 25, "欢迎光临".length());
            // Draws a rule 27 px below the header, from x 62 to 178.
            g.drawLine(62, headerY + 27, 178, headerY + 27);
            // Only the row under cursor gets a box and two-colour text, at headerY + 30 + cursor *
            // 25. For cursor 2 that is 100 + 30 + 50 = 180.
            GameUtil.drawBox(g, 75, headerY + 30 + this.cursor * 25, 90, 25, 10117927, 4529943, 16627763, 4529943);
            GameUtil.drawText(g, mainMenuItems[this.cursor], 120, (headerY + 30 + this.cursor * 25) + 5, 7546642, 16777215, 17, 75, headerY + 30 + this.cursor * 25, 90, 25, mainMenuItems[this.cursor].length());
            GameUtil.resetClip(g);
            // The highlighted row is skipped here because it was drawn above. The rest get plain
            // black text, anchor 17 (HCENTER | TOP) at x 120.
            for (int i = 0; i < mainMenuItems.length; i++) {
                if (this.cursor != i) {
                    g.setColor(0);
                    g.drawString(mainMenuItems[i], 120, (headerY + 30 + i * 25) + 5, 17);
                }
            }

            // Corner pieces at the panel's bottom edge, 3 px above 90 + 140 = 230. images[6] is
            // anchored BOTTOM | LEFT (36) and images[7] BOTTOM | RIGHT (40).
            g.drawImage(this.images[6], 55, (160 - panelHeight / 2 + panelHeight) - 3, 36);
            g.drawImage(this.images[7], 185, (160 - panelHeight / 2 + panelHeight) - 3, 40);
            // The border is drawn last so that it covers the edges of everything inside the panel.
            GameUtil.drawBorder(g, this.images, 52, panelTop, 136, panelHeight);
            break;

        case 1:
            // The party list panel spans x 30 to 210 and y 49 to 261 with the constructor's
            // geometry.
            GameUtil.drawPanel(g, this.images, 8537110, this.menuX - 10, this.menuY - 35, this.menuWidth + 20, this.menuHeight + 60);
            paintTitleBar(g, this.menuX, this.menuY - 25, this.menuWidth);
            GameUtil.drawOutlinedText(g, "升级称号", 120, this.menuY - 25 + 2, 7546642, 16777215, 17);
            // This draws the top half of emblemImage. paintUpgrade draws the bottom half at the
            // same spot.
            GameUtil.drawRegion(g, this.emblemImage, this.menuX + 17, this.menuY + 4, 0, 0, this.emblemImage.getWidth(), this.emblemImage.getHeight() / 2, 20);
            // The bottom corners sit at y 49 + 212 - 2 = 259.
            g.drawImage(this.images[6], this.menuX - 10 + 5, (this.menuY - 35 + this.menuHeight + 60) - 2, 36);
            g.drawImage(this.images[7], this.menuX - 10 + this.menuWidth + 15 + 1, (this.menuY - 35 + this.menuHeight + 60) - 2, 40);
            g.setColor(12169909);
            // The clip limits scrollImage to a 30 px band that starts 2 px above the ticker and is
            // 2 px inside each side of the menu box.
            g.setClip(this.menuX + 2, this.descY - 2, this.menuWidth - 4, 30);
            g.drawImage(this.scrollImage, this.menuX, this.descY - 2, 0);
            // Plain boxes for all three columns are laid down for every member row first.
            // paintMemberRow then redraws each row with its highlight colour and content.
            for (int j = 0; j < this.game.party.members.length; j++) {
                GameUtil.drawBox(g, this.listX, this.listY + j * this.rowHeight, 44, 20, 10117927, 4529943, 16627763, 4529943);
                GameUtil.drawBox(g, this.listX + 44 + 2, this.listY + j * this.rowHeight, 54, 20, 10117927, 4529943, 16627763, 4529943);
                GameUtil.drawBox(g, this.listX + 44 + 2 + 54 + 2, this.listY + j * this.rowHeight, 40, 20, 10117927, 4529943, 16627763, 4529943);
            }

            // Row index k is passed as the row argument and compared with selectedRow to pick the
            // highlight. The card is read at scrollOffset + k, and scrollOffset is 0 whenever
            // state 1 is entered. The right-hand column shows party.points.
            for (int k = 0; k < this.game.party.members.length; k++)
                paintMemberRow(g, this.listX, this.listY + k * this.rowHeight, k, this.levelSheet, this.iconSheet, "" + this.game.party.points, this.game.party.titleIds[this.game.party.members[this.scrollOffset + k]], this.game.party.members[this.scrollOffset + k]);

            // The border goes on before the ticker, because the ticker then sets its own narrow
            // clip.
            GameUtil.drawBorder(g, this.images, this.menuX - 10, this.menuY - 35, this.menuWidth + 20, this.menuHeight + 60);
            g.setClip(this.menuX, this.descY, this.menuWidth, 20);
            g.setColor(0);
            g.drawString(this.scrollLines[this.scrollIndex], 120, this.descY + this.scrollY, 17);
            if (this.scrollIndex < this.scrollLines.length - 1)
                g.drawString(this.scrollLines[this.scrollIndex + 1], 120, this.descY + 20 + this.scrollY, 17);
            else if (this.scrollIndex == this.scrollLines.length - 1)
                g.drawString(this.scrollLines[0], 120, this.descY + 20 + this.scrollY, 17);
            // The first 20 paints only count. From the 21st the lines rise 1 px per paint. When
            // scrollY reaches -21 the second line is on top, so scrollIndex steps on and the pause
            // starts again.
            this.scrollTimer++;
            if (this.scrollTimer > 20) {
                this.scrollY--;
                if (this.scrollY < -20) {
                    this.scrollIndex++;
                    this.scrollTimer = 0;
                    this.scrollY = 0;
                    // Wraps back to the first line after the last one.
                    if (this.scrollIndex > this.scrollLines.length - 1)
                        this.scrollIndex = 0;
                }
            }
            break;

        case 2:
            paintUpgrade(g);
            break;

        case 3:
            // This is the result page after an upgrade: the member's name in the title bar and the
            // granted title's six bonuses below.
            GameUtil.drawPanel(g, this.images, 8537110, this.menuX - 10, this.menuY - 35, this.menuWidth + 20, this.menuHeight + 60);
            paintTitleBar(g, this.menuX, this.menuY - 25, this.menuWidth);
            // heroNames is indexed by the member id at selectedRow, which still names the upgraded
            // member.
            GameUtil.drawOutlinedText(g, TitleData.heroNames[this.game.party.members[this.selectedRow]], 120, this.menuY - 25 + 2, 7546642, 16777215, 17);
            g.drawImage(this.images[6], this.menuX - 10 + 5, (this.menuY - 35 + this.menuHeight + 60) - 2, 36);
            g.drawImage(this.images[7], this.menuX - 10 + this.menuWidth + 15 + 1, (this.menuY - 35 + this.menuHeight + 60) - 2, 40);
            GameUtil.drawBorder(g, this.images, this.menuX - 10, this.menuY - 35, this.menuWidth + 20, this.menuHeight + 60);
            g.setColor(16114458);
            // optionKinds[cursor + scrollOffset] still points at the title just granted, because
            // subState 1 and the move here leave cursor untouched.
            g.drawString("获得" + TitleData.titleNames[this.optionKinds[this.cursor + this.scrollOffset]] + "称号", 120, this.menuY - 25 + 2 + 22, 17);
            // statTable columns 0 to 5 are listed here, 22 px apart, and columns 3 and 5 get a
            // percent sign. Column 6 is the cost checked in state 2.
            g.drawString("生命+" + TitleData.statTable[this.optionKinds[this.cursor + this.scrollOffset]][0], 120, this.menuY - 25 + 2 + 44, 17);
            g.drawString("技能+" + TitleData.statTable[this.optionKinds[this.cursor + this.scrollOffset]][1], 120, this.menuY - 25 + 2 + 66, 17);
            g.drawString("攻击+" + TitleData.statTable[this.optionKinds[this.cursor + this.scrollOffset]][2], 120, this.menuY - 25 + 2 + 88, 17);
            g.drawString("暴击+" + TitleData.statTable[this.optionKinds[this.cursor + this.scrollOffset]][3] + "%", 120, this.menuY - 25 + 2 + 110, 17);
            g.drawString("防御+" + TitleData.statTable[this.optionKinds[this.cursor + this.scrollOffset]][4], 120, this.menuY - 25 + 2 + 132, 17);
            g.drawString("躲避+" + TitleData.statTable[this.optionKinds[this.cursor + this.scrollOffset]][5] + "%", 120, this.menuY - 25 + 2 + 154, 17);
            break;

        case 4:
            paintHelp(g);
            break;

        case 5:
            paintIntro(g);
            break;
        }
    }

    /**
     * Reads the BattleHost key flags and calls BattleHost.clearKeys for each key it acts on. Any
     * branch that changes screen resets the ticker fields, and rebuilds scrollLines when the next
     * screen paints text.
     */
    public final void handleInput() {
        switch (this.state) {
        case 0:
            // cursor is clamped to 0..2 instead of wrapping.
            if (BattleHost.keyUp) {
                BattleHost.clearKeys();
                this.cursor--;
                if (this.cursor < 0)
                    this.cursor = 0;
            }
            if (BattleHost.keyDown) {
                BattleHost.clearKeys();
                this.cursor++;
                if (this.cursor > mainMenuItems.length - 1)
                    this.cursor = mainMenuItems.length - 1;
            }
            // Fire and Select both confirm. Index 0 opens the party list, 1 opens help and any
            // other index leaves.
            if (BattleHost.keyFire || BattleHost.keySelect) {
                BattleHost.clearKeys();
                if (this.cursor == 0) {
                    this.state = 1;
                    this.cursor = 0;
                    this.scrollLines = null;
                    this.scrollIndex = 0;
                    this.scrollY = 0;
                    this.scrollTimer = 0;
                    // The ticker starts on the first card's current title, which matches
                    // selectedRow 0.
                    this.scrollLines = GameUtil.wrapText(TitleData.textOf(this.game.party.titleIds[this.game.party.members[0]]), 100);
                    this.selectedRow = 0;
                } else if (this.cursor == 1) {
                    // The help topic list draws no ticker, so scrollLines stays null here.
                    this.state = 4;
                    this.cursor = 0;
                    this.scrollLines = null;
                    this.scrollIndex = 0;
                    this.scrollY = 0;
                    this.scrollTimer = 0;
                    this.scrollLines = null;
                    this.selectedRow = 0;
                } else {
                    // exitRequested is set before returnToMap. Back does the same from this menu.
                    BattleHost.exitRequested = 1;
                    this.game.returnToMap();
                    GameUtil.marqueeStep = 0;
                }
            }
            if (BattleHost.keyBack) {
                BattleHost.clearKeys();
                BattleHost.exitRequested = 1;
                this.game.returnToMap();
                GameUtil.marqueeStep = 0;
            }
            break;

        case 1:
            // Moving the highlight reloads the ticker with the highlighted member's title text.
            // Even when the row is clamped at an end, the text is rebuilt and the ticker restarts.
            if (BattleHost.keyUp) {
                BattleHost.clearKeys();
                this.selectedRow--;
                if (this.selectedRow < 0)
                    this.selectedRow = 0;
                this.scrollLines = null;
                this.scrollIndex = 0;
                this.scrollY = 0;
                this.scrollTimer = 0;
                this.scrollLines = GameUtil.wrapText(TitleData.textOf(this.game.party.titleIds[this.game.party.members[this.selectedRow]]), 100);
            }
            if (BattleHost.keyDown) {
                BattleHost.clearKeys();
                this.selectedRow++;
                if (this.selectedRow > this.game.party.members.length - 1)
                    this.selectedRow = this.game.party.members.length - 1;
                this.scrollLines = null;
                this.scrollIndex = 0;
                this.scrollY = 0;
                this.scrollTimer = 0;
                this.scrollLines = GameUtil.wrapText(TitleData.textOf(this.game.party.titleIds[this.game.party.members[this.selectedRow]]), 100);
            }
            // Confirm builds optionKinds from the highlighted member's current title kind and
            // opens state 2 at its top.
            if (BattleHost.keyFire || BattleHost.keySelect) {
                BattleHost.clearKeys();
                this.state = 2;
                int currentKind = this.game.party.titleIds[this.game.party.members[this.selectedRow]];
                // titles the current one can be upgraded to
                switch (currentKind) {
                default:
                    break;

                // Each kind in this group offers exactly one option, the next kind up. For example
                // kind 0 offers 1, kind 3 offers 4 and kind 16 offers 17.
                case 0:
                case 3:
                case 4:
                case 6:
                case 7:
                case 9:
                case 10:
                case 12:
                case 13:
                case 15:
                case 16:
                    this.optionKinds = new int[1];
                    this.optionKinds[0] = currentKind + 1;
                    break;

                // Kind 1 branches to five choices. Together with the single-step group they form
                // the chains 3-4-5, 6-7-8, 9-10-11, 12-13-14 and 15-16-17.
                case 1:
                    this.optionKinds = new int[] {
                        3, 6, 9, 12, 15
                    };
                    break;

                // The last kind of a chain offers itself. Confirming it in state 2 leads to
                // subState 3 rather than to an upgrade, provided the points check passes.
                case 5:
                case 8:
                case 11:
                case 14:
                case 17:
                    this.optionKinds = new int[1];
                    this.optionKinds[0] = currentKind;
                    break;
                }
                // The list starts at its top with option 0 under the cursor, so the ticker takes
                // option 0's text.
                this.scrollOffset = 0;
                this.subState = 0;
                this.cursor = 0;
                this.scrollLines = null;
                this.scrollIndex = 0;
                this.scrollY = 0;
                this.scrollTimer = 0;
                this.scrollLines = GameUtil.wrapText(TitleData.textOf(this.optionKinds[0]), 100);
            }
            // Back returns to the main menu. scrollLines is left as is because state 0 paints no
            // ticker.
            if (BattleHost.keyBack) {
                BattleHost.clearKeys();
                this.state = 0;
                this.cursor = 0;
                GameUtil.marqueeStep = 0;
                this.subState = 0;
                this.selectedRow = 0;
            }
            break;

        case 2:
            switch (this.subState) {
            case 0:
                // Up moves the cursor. The window scrolls, by lowering scrollOffset, only when the
                // cursor is already on row 0.
                if (BattleHost.keyUp) {
                    BattleHost.clearKeys();
                    this.cursor--;
                    if (this.cursor < 0) {
                        this.cursor = 0;
                        if (this.scrollOffset > 0)
                            this.scrollOffset--;
                    }
                    this.scrollLines = null;
                    this.scrollIndex = 0;
                    this.scrollY = 0;
                    this.scrollTimer = 0;
                    this.scrollLines = GameUtil.wrapText(TitleData.textOf(this.optionKinds[this.cursor + this.scrollOffset]), 100);
                }
                if (BattleHost.keyDown) {
                    BattleHost.clearKeys();
                    this.cursor++;
                    // Down is limited to min(4, optionKinds.length) visible rows, and a press past
                    // the last row scrolls instead.
                    int visibleRows = 4;
                    if (visibleRows >= this.optionKinds.length)
                        visibleRows = this.optionKinds.length;
                    if (this.cursor > visibleRows - 1) {
                        this.cursor = visibleRows - 1;
                        // With five options the cursor stops at 3 and scrollOffset goes from 0 to
                        // 1, the limit of 5 - 4. Option 4 then shows on row 3.
                        if (this.optionKinds.length > 4 && this.scrollOffset < this.optionKinds.length - 4)
                            this.scrollOffset++;
                    }
                    this.scrollLines = null;
                    this.scrollIndex = 0;
                    this.scrollY = 0;
                    this.scrollTimer = 0;
                    this.scrollLines = GameUtil.wrapText(TitleData.textOf(this.optionKinds[this.cursor + this.scrollOffset]), 100);
                }
                // selectedRow returns to 0, so the ticker is rebuilt from member 0's title to
                // match the highlighted row.
                if (BattleHost.keyBack) {
                    BattleHost.clearKeys();
                    this.state = 1;
                    this.cursor = 0;
                    GameUtil.marqueeStep = 0;
                    this.cursor = 0;
                    this.scrollOffset = 0;
                    this.selectedRow = 0;
                    this.scrollLines = null;
                    this.scrollIndex = 0;
                    this.scrollY = 0;
                    this.scrollTimer = 0;
                    this.scrollLines = GameUtil.wrapText(TitleData.textOf(this.game.party.titleIds[this.game.party.members[0]]), 100);
                }
                // The checks run in this order. A cost in column 6 above party points gives
                // subState 2. A member whose title is already 5, 8, 11, 14 or 17 gives 3.
                // Otherwise the title is replaced.
                if (BattleHost.keyFire || BattleHost.keySelect) {
                    BattleHost.clearKeys();
                    // For example, with 20 points and an option costing 30, 20 < 30, so only the
                    // refusal popup appears.
                    if (this.game.party.points < TitleData.statTable[this.optionKinds[this.scrollOffset + this.cursor]][6])
                        this.subState = 2;
                    else if (this.game.party.titleIds[this.game.party.members[this.selectedRow]] == 5 || this.game.party.titleIds[this.game.party.members[this.selectedRow]] == 8 || this.game.party.titleIds[this.game.party.members[this.selectedRow]] == 11 || this.game.party.titleIds[this.game.party.members[this.selectedRow]] == 14 || this.game.party.titleIds[this.game.party.members[this.selectedRow]] == 17) {
                        this.subState = 3;
                    } else {
                        // subState 1 stops the list from taking Up and Down. paintUpgrade then
                        // shows the granted-title popup.
                        this.subState = 1;
                        // The new kind is written first. capHp and capMp are then called with the
                        // member and the hpCap and mpCap values read after the change.
                        this.game.party.titleIds[this.game.party.members[this.selectedRow]] = this.optionKinds[this.cursor + this.scrollOffset];
                        this.game.party.capHp(this.game.party.members[this.selectedRow], this.game.party.hpCap(this.game.party.members[this.selectedRow]));
                        this.game.party.capMp(this.game.party.members[this.selectedRow], this.game.party.mpCap(this.game.party.members[this.selectedRow]));
                    }
                }
                break;

            // After an upgrade only confirm is read. It opens the state 3 result page, and Back
            // has no effect here.
            case 1:
                if (BattleHost.keyFire || BattleHost.keySelect) {
                    BattleHost.clearKeys();
                    this.state = 3;
                }
                break;

            // After either refusal, confirm closes the popup and returns to the top of the option
            // list with option 0's text in the ticker.
            case 2:
            case 3:
                if (BattleHost.keyFire || BattleHost.keySelect) {
                    BattleHost.clearKeys();
                    this.subState = 0;
                    this.scrollOffset = 0;
                    this.subState = 0;
                    this.cursor = 0;
                    this.scrollLines = null;
                    this.scrollIndex = 0;
                    this.scrollY = 0;
                    this.scrollTimer = 0;
                    this.scrollLines = GameUtil.wrapText(TitleData.textOf(this.optionKinds[0]), 100);
                }
                break;
            }
            break;

        case 3:
            // Confirm on the result page returns to the party list. Row 0 is highlighted and its
            // title text is in the ticker.
            if (BattleHost.keyFire || BattleHost.keySelect) {
                BattleHost.clearKeys();
                this.state = 1;
                this.selectedRow = 0;
                this.cursor = 0;
                GameUtil.marqueeStep = 0;
                this.cursor = 0;
                this.scrollOffset = 0;
                this.scrollLines = null;
                this.scrollIndex = 0;
                this.scrollY = 0;
                this.scrollTimer = 0;
                this.scrollLines = GameUtil.wrapText(TitleData.textOf(this.game.party.titleIds[this.game.party.members[0]]), 100);
            }
            break;

        case 4:
            // Up moves selectedRow over the topics, clamped at 0. scrollLines stays null because
            // paintHelp draws no ticker.
            if (BattleHost.keyUp) {
                BattleHost.clearKeys();
                this.selectedRow--;
                if (this.selectedRow < 0)
                    this.selectedRow = 0;
                this.scrollLines = null;
                this.scrollIndex = 0;
                this.scrollY = 0;
                this.scrollTimer = 0;
                this.scrollLines = null;
            }
            if (BattleHost.keyDown) {
                BattleHost.clearKeys();
                this.selectedRow++;
                // helpTopics and helpDetails share the index selectedRow, so they must have
                // the same length. paintHelp also draws exactly four rows.
                if (this.selectedRow > helpTopics.length - 1)
                    this.selectedRow = helpTopics.length - 1;
                this.scrollLines = null;
                this.scrollIndex = 0;
                this.scrollY = 0;
                this.scrollTimer = 0;
                this.scrollLines = null;
            }
            // Confirm wraps the chosen topic's details and works out whether paging is needed.
            if (BattleHost.keyFire || BattleHost.keySelect) {
                BattleHost.clearKeys();
                this.state = 5;
                this.cursor = 0;
                this.scrollLines = null;
                this.scrollIndex = 0;
                this.scrollY = 0;
                this.scrollTimer = 0;
                this.scrollLines = GameUtil.wrapText(helpDetails[this.selectedRow], 100);
                this.multiPage = false;
                this.pageIndex = 0;
                // lastPage is (lines - 1) / 6. Six lines give 0, a single page; seven lines give
                // 1, two pages.
                int lastPage = (this.scrollLines.length - 1) / this.linesPerPage;
                if (lastPage > 0)
                    this.multiPage = true;
                else
                    this.multiPage = false;
            }
            // Back returns to the main menu with the cursor on its first entry.
            if (BattleHost.keyBack) {
                BattleHost.clearKeys();
                this.state = 0;
                this.cursor = 0;
                GameUtil.marqueeStep = 0;
                this.subState = 0;
                this.selectedRow = 0;
            }
            break;

        case 5:
            // Only keySelect turns pages, and after the last page it wraps to 0; keyFire has no
            // effect in this state.
            if (this.multiPage && BattleHost.keySelect) {
                BattleHost.clearKeys();
                this.pageIndex++;
                // pageIndex runs from 0 to lastPage. With 13 lines lastPage is 12 / 6 = 2, so
                // presses step 0, 1, 2, 0.
                int lastPage = (this.scrollLines.length - 1) / this.linesPerPage;
                if (this.pageIndex > lastPage)
                    this.pageIndex = 0;
            }
            // Back returns to the topic list with row 0 highlighted, not the topic just read.
            if (BattleHost.keyBack) {
                BattleHost.clearKeys();
                this.state = 4;
                this.cursor = 0;
                GameUtil.marqueeStep = 0;
                this.subState = 0;
                this.selectedRow = 0;
            }
            break;
        }
    }

    private void paintIntro(Graphics g) {
        GameUtil.drawPanel(g, this.images, 8537110, this.menuX - 10, this.menuY - 35, this.menuWidth + 20, this.menuHeight + 60);
        paintTitleBar(g, this.menuX, this.menuY - 25, this.menuWidth);
        GameUtil.drawOutlinedText(g, "介绍", 120, this.menuY - 25 + 2, 7546642, 16777215, 17);
        g.drawImage(this.images[7], this.menuX - 10 + this.menuWidth + 15 + 1, (this.menuY - 35 + this.menuHeight + 60) - 2, 40);
        g.setColor(16114458);
        if (this.pageIndex < this.scrollLines.length / this.linesPerPage) {
            for (int i = this.pageIndex * this.linesPerPage; i < this.pageIndex * this.linesPerPage + this.linesPerPage; i++)
                g.drawString(this.scrollLines[i], 120, (this.menuY + 15) + (i - this.pageIndex * this.linesPerPage) * 22, 17);

        } else {
            for (int j = this.pageIndex * this.linesPerPage; j < this.pageIndex * this.linesPerPage + this.scrollLines.length % this.linesPerPage; j++)
                g.drawString(this.scrollLines[j], 120, (this.menuY + 15) + (j - this.pageIndex * this.linesPerPage) * 22, 17);

        }
        // The page-turn hint appears only with more than one page. It is anchored BOTTOM | LEFT at
        // x menuX and y 84 - 30 + 152 + 50 = 256.
        if (this.multiPage)
            g.drawString("翻页", this.menuX, (this.menuY - 30 + this.menuHeight) + 50, 36);
        GameUtil.drawBorder(g, this.images, this.menuX - 10, this.menuY - 35, this.menuWidth + 20, this.menuHeight + 60);
    }

    /**
     * This draws four fixed rows for helpTopics. An x of listX - 52 puts the 150 px boxes from x 44
     * to 194, close to centred on 120.
     */
    private void paintHelp(Graphics g) {
        GameUtil.drawPanel(g, this.images, 8537110, this.menuX - 10, this.menuY - 35, this.menuWidth + 20, this.menuHeight + 60);
        paintTitleBar(g, this.menuX, this.menuY - 25, this.menuWidth);
        GameUtil.drawOutlinedText(g, "帮助", 120, this.menuY - 25 + 2, 7546642, 16777215, 17);
        g.drawImage(this.images[6], this.menuX - 10 + 5, (this.menuY - 35 + this.menuHeight + 60) - 2, 36);
        g.drawImage(this.images[7], this.menuX - 10 + this.menuWidth + 15 + 1, (this.menuY - 35 + this.menuHeight + 60) - 2, 40);
        // The boxes start at x 50 + 46 - 52 = 44.
        for (int i = 0; i < 4; i++)
            GameUtil.drawBox(g, this.listX + 44 + 2 - 52, this.listY + i * this.rowHeight, 150, 20, 10117927, 4529943, 16627763, 4529943);

        // paintHelpRow adds 46 to its x, so passing listX - 52 lands its box on the same x 44 as
        // the boxes drawn above.
        for (int i = 0; i < 4; i++)
            paintHelpRow(g, this.listX - 52, this.listY + i * this.rowHeight, helpTopics[i], i);

        GameUtil.drawBorder(g, this.images, this.menuX - 10, this.menuY - 35, this.menuWidth + 20, this.menuHeight + 60);
    }

    /**
     * Draws state 2: up to four option rows shifted 24 px left of the state 1 columns, the ticker
     * for the option under the cursor, and a popup over the list in subStates 1 to 3.
     */
    private void paintUpgrade(Graphics g) {
        GameUtil.drawPanel(g, this.images, 8537110, this.menuX - 10, this.menuY - 35, this.menuWidth + 20, this.menuHeight + 60);
        paintTitleBar(g, this.menuX, this.menuY - 25, this.menuWidth);
        GameUtil.drawOutlinedText(g, "升级称号", 120, this.menuY - 25 + 2, 7546642, 16777215, 17);
        // The source rectangle starts at half the image height, so this shows the bottom half of
        // emblemImage.
        GameUtil.drawRegion(g, this.emblemImage, this.menuX + 17, this.menuY + 4, 0, this.emblemImage.getHeight() / 2, this.emblemImage.getWidth(), this.emblemImage.getHeight() / 2, 20);
        g.drawImage(this.images[6], this.menuX - 10 + 5, (this.menuY - 35 + this.menuHeight + 60) - 2, 36);
        g.drawImage(this.images[7], this.menuX - 10 + this.menuWidth + 15 + 1, (this.menuY - 35 + this.menuHeight + 60) - 2, 40);
        g.setColor(12169909);
        g.setClip(this.menuX + 2, this.descY - 2, this.menuWidth - 4, 30);
        g.drawImage(this.scrollImage, this.menuX, this.descY - 2, 0);
        // More than four options gives four rows, otherwise one row per option. In the second case
        // scrollOffset stays 0, because Down scrolls only when the length is over 4.
        if (this.optionKinds.length > 4) {
            for (int i = 0; i < 4; i++) {
                // The icon box starts at 50 + 46 - 24 = 72 and the cost box at 128, matching the
                // positions paintOptionRow uses for x = 26.
                GameUtil.drawBox(g, this.listX + 44 + 2 - 24, this.listY + i * this.rowHeight, 54, 20, 10117927, 4529943, 16627763, 4529943);
                GameUtil.drawBox(g, this.listX + 44 + 2 + 54 + 2 - 24, this.listY + i * this.rowHeight, 40, 20, 10117927, 4529943, 16627763, 4529943);
            }

        } else {
            for (int j = 0; j < this.optionKinds.length; j++) {
                GameUtil.drawBox(g, this.listX + 44 + 2 - 24, this.listY + j * this.rowHeight, 54, 20, 10117927, 4529943, 16627763, 4529943);
                GameUtil.drawBox(g, this.listX + 44 + 2 + 54 + 2 - 24, this.listY + j * this.rowHeight, 40, 20, 10117927, 4529943, 16627763, 4529943);
            }

        }
        if (this.optionKinds.length > 4) {
            // Row k shows option scrollOffset + k with its cost from statTable column 6. k is
            // passed as the row, so the highlight follows cursor.
            for (int k = 0; k < 4; k++)
                paintOptionRow(g, this.listX - 24, this.listY + k * this.rowHeight, k, this.iconSheet, "" + TitleData.statTable[this.optionKinds[this.scrollOffset + k]][6], this.optionKinds[this.scrollOffset + k]);

        } else {
            for (int i = 0; i < this.optionKinds.length; i++)
                paintOptionRow(g, this.listX - 24, this.listY + i * this.rowHeight, i, this.iconSheet, "" + TitleData.statTable[this.optionKinds[this.scrollOffset + i]][6], this.optionKinds[this.scrollOffset + i]);

        }
        GameUtil.drawBorder(g, this.images, this.menuX - 10, this.menuY - 35, this.menuWidth + 20, this.menuHeight + 60);
        g.setClip(this.menuX, this.descY, this.menuWidth, 20);
        g.setColor(0);
        g.drawString(this.scrollLines[this.scrollIndex], 120, this.descY + this.scrollY, 17);
        if (this.scrollIndex < this.scrollLines.length - 1)
            g.drawString(this.scrollLines[this.scrollIndex + 1], 120, this.descY + 20 + this.scrollY, 17);
        else if (this.scrollIndex == this.scrollLines.length - 1)
            g.drawString(this.scrollLines[0], 120, this.descY + 20 + this.scrollY, 17);
        // The ticker advances only while choosing. Once a popup opens, scrollTimer is taken over
        // for the popup width.
        if (this.subState == 0) {
            this.scrollTimer++;
            if (this.scrollTimer > 20) {
                this.scrollY--;
                if (this.scrollY < -20) {
                    this.scrollIndex++;
                    this.scrollTimer = 0;
                    this.scrollY = 0;
                    if (this.scrollIndex > this.scrollLines.length - 1)
                        this.scrollIndex = 0;
                }
            }
        }
        // result popups grow in width while the timer runs
        if (this.subState == 1) {
            // Each paint adds 10 until the timer reaches at least 136, then pins it at 136.
            // Starting from 0, the width (timer + 40) goes 50, 60, ... 180 once and then stays at
            // 176.
            if (this.scrollTimer >= 136)
                this.scrollTimer = 136;
            else
                this.scrollTimer += 10;
            int boxWidth = this.scrollTimer + 40;
            GameUtil.resetClip(g);
            // Because the left edge is 120 - width / 2, the popup stays centred on x 120 as it
            // widens. It is 30 px high at y 145, and its text is at y 150.
            GameUtil.drawPanel(g, this.images, 8079122, 120 - boxWidth / 2, 145, boxWidth, 30);
            g.setColor(16114458);
            g.drawString("获得" + TitleData.titleNames[this.optionKinds[this.cursor + this.scrollOffset]] + "称号", 120, 150, 17);
        } else if (this.subState == 2) {
            // Same growth for the popup shown when party points are below the option's cost.
            if (this.scrollTimer >= 136)
                this.scrollTimer = 136;
            else
                this.scrollTimer += 10;
            int boxWidth = this.scrollTimer + 40;
            GameUtil.resetClip(g);
            GameUtil.drawPanel(g, this.images, 8079122, 120 - boxWidth / 2, 145, boxWidth, 30);
            g.setColor(16114458);
            g.drawString("你的声望值还不够", 120, 150, 17);
        } else if (this.subState == 3) {
            // Same growth for the popup shown when the member's title already ends its chain.
            if (this.scrollTimer >= 136)
                this.scrollTimer = 136;
            else
                this.scrollTimer += 10;
            int boxWidth = this.scrollTimer + 40;
            GameUtil.resetClip(g);
            GameUtil.drawPanel(g, this.images, 8079122, 120 - boxWidth / 2, 145, boxWidth, 30);
            g.setColor(16114458);
            g.drawString("声望已达到最高", 120, 150, 17);
        }
    }

    /**
     * Builds a header strip of the given width from repeated images[11] tiles, with images[10] end
     * caps. It resets the clip before and after, so callers start their text from a reset clip.
     */
    private void paintTitleBar(Graphics g, int x, int y, int width) {
        GameUtil.resetClip(g);
        // Only whole tiles are drawn, because the count is width divided by the tile width,
        // rounded down. The images[10] end pieces then go over both ends, the right one through
        // drawFlipped with mode 2.
        int tileCount = width / this.images[11].getWidth();
        for (int k = 0; k < tileCount; k++)
            g.drawImage(this.images[11], x + this.images[11].getWidth() * k, y, 0);

        g.drawImage(this.images[10], x, y, 0);
        GameUtil.drawFlipped(g, this.images[10], (byte)2, x + width - this.images[10].getWidth(), y);
        GameUtil.resetClip(g);
    }

    /**
     * This draws one state 1 row: a 44 px level strip, a 54 px title icon and a 40 px text box,
     * each 2 px apart. row is the row index compared with selectedRow, and the selected row swaps
     * fill and text colours. memberId picks a 13 px high band of levelImage, so a value of 2 shifts
     * the image up 26 px inside the clip.
     */
    private void paintMemberRow(Graphics g, int x, int baseY, int row, Image levelImage, Image iconImage, String titleStr, int iconId, int memberId) {
        // cardX and cardY are the row's top-left corner. The three columns follow from it.
        int cardX = x;
        int cardY = baseY;
        // The columns are 44 and 54 px wide with 2 px gaps. With x 50, middleX is 96 and rightX is
        // 152.
        int middleX = cardX + 44 + 2;
        int rightX = middleX + 54 + 2;

        // Both branches draw the same pieces and differ only in the box fill and text colours.
        if (this.selectedRow != row) {
            GameUtil.resetClip(g);
            GameUtil.drawBox(g, cardX, cardY, 44, 20, 10117927, 4529943, 16627763, 4529943);
            // A 44 by 13 clip at (x + 4, y + 4) limits levelImage to one band.
            g.setClip(cardX + 4, cardY + 4, 44, 13);
            g.drawImage(levelImage, cardX + 4, cardY + 4 - memberId * 13, 0);
            GameUtil.resetClip(g);
            GameUtil.drawBox(g, middleX, cardY, 54, 20, 10117927, 4529943, 16627763, 4529943);
            // paintIcon sets its own clip, which is why the clip is reset before the right-hand
            // box.
            paintIcon(g, iconId, iconImage, middleX + 15, cardY + 4);
            if (titleStr != null) {
                GameUtil.resetClip(g);
                GameUtil.drawBox(g, rightX, cardY, 40, 20, 10117927, 4529943, 16627763, 4529943);
                g.setColor(16114458);
                // The sum is x + 122, the centre of the right box that runs from x + 102 to x +
                // 142. Anchor 17 centres the text on it.
                g.drawString(titleStr, cardX + 44 + 4 + 2 + 54 + 4 + 2 + 22 - 10, cardY + 2, 17);
                g.setClip(0, 0, 240, 320);
            }
        } else {
            GameUtil.resetClip(g);
            GameUtil.drawBox(g, cardX, cardY, 44, 20, 16114458, 4529943, 16627763, 4529943);
            g.setClip(cardX + 4, cardY + 4, 44, 13);
            g.drawImage(levelImage, cardX + 4, cardY + 4 - memberId * 13, 0);
            GameUtil.resetClip(g);
            GameUtil.drawBox(g, middleX, cardY, 54, 20, 16114458, 4529943, 16627763, 4529943);
            paintIcon(g, iconId, iconImage, middleX + 15, cardY + 4);
            if (titleStr != null) {
                GameUtil.resetClip(g);
                GameUtil.drawBox(g, rightX, cardY, 40, 20, 16114458, 4529943, 16627763, 4529943);
                g.setColor(0);
                g.drawString(titleStr, cardX + 44 + 4 + 2 + 54 + 4 + 2 + 22 - 10, cardY + 2, 17);
                g.setClip(0, 0, 240, 320);
            }
        }
    }

    /**
     * This uses the same layout as paintMemberRow but has no level strip. The highlight follows
     * cursor, not selectedRow, and titleStr is the option's cost.
     */
    private void paintOptionRow(Graphics g, int x, int baseY, int row, Image iconImage, String titleStr, int iconId) {
        int cardX = x;
        int cardY = baseY;
        // rightX here is the icon column, at x + 46. The cost box at x + 102 and the text at x +
        // 122 match paintMemberRow's middle and right columns, and the first 44 px stay empty.
        int rightX = cardX + 44 + 2;

        if (this.cursor != row) {
            GameUtil.resetClip(g);
            GameUtil.drawBox(g, rightX, cardY, 54, 20, 10117927, 4529943, 16627763, 4529943);
            paintIcon(g, iconId, iconImage, rightX + 15, cardY + 4);
            if (titleStr != null) {
                GameUtil.resetClip(g);
                GameUtil.drawBox(g, rightX + 54 + 2, cardY, 40, 20, 10117927, 4529943, 16627763, 4529943);
                g.setColor(16114458);
                g.drawString(titleStr, cardX + 44 + 4 + 2 + 54 + 4 + 2 + 22 - 10, cardY + 2, 17);
                g.setClip(0, 0, 240, 320);
            }
        } else {
            GameUtil.resetClip(g);
            GameUtil.drawBox(g, rightX, cardY, 54, 20, 16114458, 4529943, 16627763, 4529943);
            paintIcon(g, iconId, iconImage, rightX + 15, cardY + 4);
            if (titleStr != null) {
                GameUtil.resetClip(g);
                GameUtil.drawBox(g, rightX + 54 + 2, cardY, 40, 20, 16114458, 4529943, 16627763, 4529943);
                g.setColor(0);
                g.drawString(titleStr, cardX + 44 + 4 + 2 + 54 + 4 + 2 + 22 - 10, cardY + 2, 17);
                g.setClip(0, 0, 240, 320);
            }
        }
    }

    /**
     * Draws one help row as a 150 px box at x + 46, highlighted when row equals selectedRow.
     */
    private void paintHelpRow(Graphics g, int x, int baseY, String titleStr, int row) {
        int cardX = x + 44 + 2;
        int cardY = baseY;
        // x + 121 is the exact centre of the box, which runs from x + 46 to x + 196.
        int centerX = x + 44 + 77;

        if (this.selectedRow != row) {
            GameUtil.resetClip(g);
            GameUtil.drawBox(g, cardX, cardY, 150, 20, 10117927, 4529943, 16627763, 4529943);
            g.setColor(16114458);
            g.drawString(titleStr, centerX, cardY + 2, 17);
        } else {
            GameUtil.resetClip(g);
            GameUtil.drawBox(g, cardX, cardY, 150, 20, 16114458, 4529943, 16627763, 4529943);
            g.setColor(0);
            g.drawString(titleStr, centerX, cardY + 2, 17);
        }
    }

    // icons are laid out three per row, 25x13 each
    private static void paintIcon(Graphics g, int iconId, Image iconImage, int x, int y) {
        // For id 4 (column 1, row 1) the sheet is drawn at (x - 25, y - 13), so that cell lands
        // under the 25 by 13 clip.
        g.setClip(x, y, 25, 13);
        g.drawImage(iconImage, x - iconId % 3 * 25, y - iconId / 3 * 13, 0);
    }

    /**
     * The order here is what handleInput's cursor indices 0, 1 and 2 refer to.
     */
    static
    {
        mainMenuItems = (new String[] {
            "升级称号", "帮助", "退出"
        });
    }



    static
    {
        // The text for each entry is the helpDetails entry at the same index.
        helpTopics = (new String[] {
            "什么是武林称号", "称号如何获得", "声望值如何获得", "如何提升称号等级"
        });
    }


    /**
     * Four entries, each matched by index to a helpTopics entry. Each is wrapped and paged when
     * opened in state 5.
     */
    static
    {
        helpDetails = (new String[] {
            "在游戏中，你可以通过获得的声望值来激活当前人物的“部分属性”加成，“部分属性”的加成根据侧重的属性不同而分为六种，这六种不同的加成方式被定义为六种称号。称号是一种永久性的属性加成。它无需使用，一旦获得，相应称号所对应的属性便会永久的加成在人物身上。", "当你的声望值达到10后，便可以在这里登记获得一个通用称号。当你的声望值达到30后，便可以在另外的五种称号选择一个职业称号来代替之前的通用称号。职业称号一旦选择便不可改变。", "每当你的人物成功使用武林威望卡牌后，便会提高使用者的声望值。声望值也能够在完成各种任务时获得。", "当你已经获得一种职业称号后，并且你的声望值达到了下一级别职业称号的要求，便可到这里来登记同种类更高级别的称号。但是不可以改变你的称号种类。"
        });
    }

}
