/*
 * Draws and handles input for a six-tab character menu on a 240 x 320 screen: a status sheet with
 * skill and equipment overlays, an equipment tab, a bag with filtered equipment and medicines,
 * battle cards, party battle slots and quests. paint draws a shared frame with gold and points,
 * then one tab painter chosen by page. update sends key presses, also by page, to handlers that
 * change the same state fields the painters read. Those fields form nested state machines:
 * menuMode and innerState on the status and equipment views, subPage and subState on the bag tab,
 * and partyState on the party tab. selectedRow, pageOffset and selectedSlot index the shown lists,
 * while descriptionLines with scrollIndex, scrollOffset and animTimer drive a one-line scrolling
 * description that the painters advance on every call. Equipping, using medicines, selling and
 * changing battle slots all go through game.party and its bag, and the local filtered item list is
 * rebuilt afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharacterMenu {
   /**
    * panelWidth and panelHeight size the inner list panel that the row, description and popup
    * positions below are derived from. The whole layout works in fixed 240 x 320 screen
    * coordinates, the same constants used by paint and the popups.
    */
   private int panelWidth = 164;
   private int panelHeight = 152;
   /**
    * Shift binds more loosely than subtraction, so this is (240 - 164) >> 1 = 38, which centres
    * the panel horizontally. panelY below works the same way: (320 - 152) >> 1 = 84.
    */
   private int panelX = 240 - this.panelWidth >> 1;
   private int panelY = 320 - this.panelHeight >> 1;
   /**
    * These offsets are fixed when the object is built: textX = 38 + 10 = 48 and listY = 84 + 20 =
    * 104. With rowHeight 22 the four list rows start at y 104, 126, 148 and 170.
    */
   private int textX = this.panelX + 10;
   private int listY = this.panelY + 20;
   private int rowHeight = 22;
   /**
    * descY = 84 + 128 = 212 is the top of the one-line description band. Every painter clips its
    * description text to a 20 px strip starting here, so only the sliding lines show.
    */
   private int descY = this.panelY + 128;
   /**
    * Action menu drawn over the bag lists in subStates 1, 2 and 4. Cursor 0 leads to the member
    * picker and then equipping or using; cursor 1 leads to the sell-quantity box.
    */
   private static final String[] actionLabels = new String[]{"装备使用", "淘汰出售"};
   /**
    * Single entry for the status tab's menuMode 1 list. Fire on cursor 0 opens the skill list
    * (menuMode 3).
    */
   private static final String[] skillLabels = new String[]{"查看技能"};
   /**
    * canUse and hasLevel hold the outcome of the last equip attempt from the bag member picker.
    * The subState 4 result popup picks its message from them, checking canUse first.
    */
   private boolean canUse = false;
   private boolean hasLevel = false;
   /**
    * selectedRow is the highlighted position inside the visible window, and pageOffset is the list
    * index of the first visible entry. Most lists therefore address entry selectedRow +
    * pageOffset; the equipment candidate popup subtracts one more because of its unequip line.
    */
   private int selectedRow = 0;
   private int pageOffset = 0;
   /**
    * frameImages, uiImages and iconSheet are read by fixed index throughout, so each array must
    * hold every index used here. The menu draws from them but never replaces an entry.
    */
   private Image[] frameImages = null;
   private Image[] uiImages = null;
   /**
    * iconSheet is a horizontal strip of 15 px icon cells. A row icon with cell n is drawn with the
    * sheet shifted n * 15 px left under a 15 x 16 clip.
    */
   private Image iconSheet = null;
   /**
    * selectedSlot has a different role on each view. It is the row compared by drawItemRow,
    * drawItemRowHighlighted and drawRowLabel to choose the selected palette, the equipment slot
    * 0-3 on the equipment views, the member row on the party tab and the quest index on the quest
    * tab.
    */
   private int selectedSlot = 0;
   /**
    * Index into party.members of the character shown on the status and equipment views. Every key
    * that changes it wraps around the party size.
    */
   private int characterIndex = 0;
   /**
    * animTimer is shared by two animations. In the description ticker it counts paints before the
    * text starts moving. In the message popups it is the growing width term, clamped at 136.
    */
   private int animTimer = 0;
   /**
    * Offset of the bobbing switch arrows. It is stepped once per paint and wraps after 5, or after
    * 10 in paintStatPanel.
    */
   private int pulseFrame = 0;
   /**
    * scrollIndex is the description line at the top of the ticker, and scrollOffset is that line's
    * upward shift in pixels. It runs from 0 down to -21, and then the next line takes over.
    */
   private int scrollIndex = 0;
   private int scrollOffset = 0;
   /**
    * Bag tab view: 0 is the category list, 1-3 are equipment lists filtered by rebuildList, and 4
    * is the medicine list.
    */
   private int subPage = 0;
   /**
    * Status tab mode: 0 browses characters, 1 shows the skillLabels menu, 2 the equipment view, 3
    * the skill list, and 4 the stat panel with character arrows.
    */
   private int menuMode = 0;
   /**
    * Overlay state of the bag lists: 0 browsing, 1 action menu, 2 member picker, 3 sell quantity,
    * 4 result. paintBagPage draws every overlay whose state matches.
    */
   private int subState = 0;
   /**
    * Highlighted line of the drawMenuList menus: skillLabels on the status tab and actionLabels on
    * the bag lists.
    */
   private int cursor = 0;
   /**
    * In the member picker, cursorPos is the party index under the highlight. cursorSide says
    * whether that highlight is on the upper (0) or lower (1) of the two visible name rows.
    */
   private int cursorSide = 0;
   private int cursorPos = 0;
   /**
    * Equipment flow state on the status tab's equipment view and on tab 1: 0 browses slots, 1
    * shows the candidate popup, 2 the stat-change preview, and 3 applies the choice on the next
    * update.
    */
   private int innerState = 0;
   /**
    * Party tab state: 0 is browsing, and 1, 2 and 3 each show one refusal message from
    * toggleBattleMember until fire or select dismisses it.
    */
   private int partyState = 0;
   /**
    * Used only in medicine use (subPage 4, subState 4): 0 means apply pending, 1 means result
    * shown.
    */
   private int medicineUseStep = 0;
   /**
    * Active tab 0-5; paint and update both switch on it. From their browsing states, left and
    * right step through the tabs in a ring: 0, 1, 2, 3, 4, 5 and back to 0.
    */
   private int page = 0;
   /**
    * Equipment filter used by rebuildList: 0, 1 or 2, set from the bag category row that was
    * opened.
    */
   private int filterMode = 0;
   /**
    * On tab 1, false means plain tab navigation and true means the innerState equipment flow is
    * handling keys.
    */
   private boolean hasSubmenu = false;
   /**
    * Quantity chosen in the sell box. It is set to 1 when the box opens and is kept between 1 and
    * the stack size.
    */
   private int count = 0;
   /**
    * Wrapped description lines for the ticker. On most views null means no description text is
    * drawn.
    */
   private String[] descriptionLines = null;
   /**
    * Host game object. Party data, quest flags, mainQuestText and returnToMap are all reached
    * through it.
    */
   private BattleHost game;
   /**
    * Top-left corner of the centred background uiImages[2]. It is recomputed at the start of each
    * paint, before any tab painter uses it.
    */
   private int panelTopY = 0;
   private int panelLeftX = 0;
   /**
    * Width of the member picker panel. The highlight box is two thirds of it, 100 px, starting at
    * 120 - 50 = 70.
    */
   private int popupWidth = 150;
   /**
    * Entries of party.bag.equipment that pass the current filterMode, in bag order. rebuildList
    * and addItem build it; it is null when nothing matches.
    */
   private WeaponInfo[] items = null;

   /**
    * Starts on the first row and slot. page, menuMode and the other state fields keep their
    * default 0, so the first view is the status tab browsing characters.
    */
   CharacterMenu(BattleHost game, Image[] frameImages, Image[] uiImages, Image iconSheet) {
      this.game = game;
      this.selectedRow = 0;
      this.pageOffset = 0;
      this.selectedSlot = 0;
      this.frameImages = frameImages;
      this.iconSheet = iconSheet;
      this.uiImages = uiImages;
   }

   /**
    * Draws one stat cell: a 75 x 16 filled rectangle with a white outer and a black inner outline,
    * plus an inset value box starting at x + 30 that is 43 px wide.
    */
   private static void drawSlotFrame(Graphics g, int x, int y, int width, int height) {
      g.setColor(33000);
      g.fillRect(x, y, 75, 16);
      g.setColor(16777215);
      g.drawRect(x, y, 75, 16);
      g.setColor(0);
      g.drawRect(x + 1, y + 1, 73, 14);
      g.setColor(4245752);
      g.fillRect(x + 30, y + 3, 43, 11);
   }

   /**
    * Draws the shared frame on every call, then exactly one tab painter chosen by page. The
    * painters also advance the tickers, arrows and popup timers, so animation speed follows how
    * often paint is called.
    */
   public final void paint(Graphics g) {
      // The background is centred on the screen; for example, a 176 px wide image gives panelLeftX
      // = (240 - 176) / 2 = 32.
      this.panelTopY = (320 - this.uiImages[2].getHeight()) / 2;
      this.panelLeftX = (240 - this.uiImages[2].getWidth()) / 2;
      g.drawImage(this.uiImages[2], this.panelLeftX, this.panelTopY, 0);

      // Six tab graphics sit side by side, each stepped by one pixel less than uiImages[0]'s
      // width, so neighbours overlap by a pixel. Each tab is clipped to 29 x 16. The active tab's
      // image is drawn 16 px higher, so its clip shows a different 16 px band of the image from
      // the one inactive tabs show.
      for(int tab = 0; tab < 6; ++tab) {
         g.setClip(this.panelLeftX + 6 + tab * (this.uiImages[0].getWidth() - 1), this.panelTopY + 16, 29, 16);
         if (tab == this.page) {
            g.drawImage(this.uiImages[0], this.panelLeftX + 7 + tab * (this.uiImages[0].getWidth() - 1), this.panelTopY + 16 - 16, 0);
         } else {
            g.drawImage(this.uiImages[0], this.panelLeftX + 7 + tab * (this.uiImages[0].getWidth() - 1), this.panelTopY + 16, 0);
         }
      }

      // Clears the tab clip before the full-size drawing that follows.
      GameUtil.resetClip(g);
      g.drawImage(this.uiImages[3], this.panelLeftX + 9, this.panelTopY + 18, 0);
      // Gold and points bar: frameImages[6] and [7] are its end caps, anchored at y + 186 with 20
      // (TOP | LEFT) and 24 (TOP | RIGHT). frameImages[8] is placed just after the left cap by its
      // bottom-left corner (anchor 36).
      g.drawImage(this.frameImages[6], this.panelLeftX + 6 - 1, this.panelTopY + 186, 20);
      g.drawImage(this.frameImages[7], this.panelLeftX + 170 + 1, this.panelTopY + 186, 24);
      g.drawImage(this.frameImages[8], this.panelLeftX + 6 - 1 + this.frameImages[6].getWidth() + 5, this.panelTopY + 186 + 15, 36);
      // Gold is drawn 20 px past the left cap; points use the same row 50 px further right.
      GameUtil.drawNumber(g, "" + this.game.party.gold, this.uiImages[9], this.panelLeftX + 6 - 1 + this.frameImages[6].getWidth() + 20, this.panelTopY + 186 + 7, 20);
      // A 15 x 15 clip with the sheet drawn 180 px to the left shows icon cell 12 of iconSheet
      // (180 / 15) at y 244, beside the points value.
      g.setClip(this.panelX - this.frameImages[7].getWidth() + 123, this.panelY - 37 + this.panelHeight + 45, 15, 15);
      g.drawImage(this.iconSheet, this.panelX - this.frameImages[7].getWidth() + 123 - 180, this.panelY - 37 + this.panelHeight + 45, 20);
      GameUtil.drawNumber(g, "" + this.game.party.points, this.uiImages[9], this.panelLeftX + 6 - 1 + this.frameImages[6].getWidth() + 70, this.panelTopY + 186 + 7, 20);
      // The border is drawn after the background and tabs, so it lies over their edges.
      GameUtil.drawBorder(g, this.frameImages, this.panelLeftX, this.panelTopY, this.uiImages[2].getWidth(), this.uiImages[2].getHeight());
      GameUtil.resetClip(g);
      // Each tab painter relies on the frame above already being drawn. A page outside 0-5 gets
      // only the frame.
      switch(this.page) {
      case 0:
         this.paintStatusPage(g);
         return;
      case 1:
         this.paintEquipmentPage(g);
         return;
      case 2:
         this.paintBagPage(g);
         return;
      case 3:
         this.paintCardPage(g);
         return;
      case 4:
         this.paintPartyPage(g);
         return;
      case 5:
         this.paintQuestPage(g);
         break;
      default:
         break;
      }
   }

   /**
    * Draws the character sheet for party.members[characterIndex] and then, depending on menuMode,
    * one overlay on top. The sheet has the portrait, level, bars for life, 霸气, 怒气 and experience,
    * and six stat cells.
    */
   private void paintStatusPage(Graphics g) {
      GameUtil.resetClip(g);
      g.setColor(16777215);
      // The frame is an upper 162 x 87 box split at x + 78, and a lower 162 x 53 box cut into
      // three bands by lines at y + 134 and y + 153.
      g.drawRect(this.panelLeftX + 7, this.panelTopY + 32, 162, 87);
      g.drawLine(this.panelLeftX + 78, this.panelTopY + 33, this.panelLeftX + 78, this.panelTopY + 119);
      g.drawRect(this.panelLeftX + 7, this.panelTopY + 119, 162, 53);
      g.drawLine(this.panelLeftX + 7, this.panelTopY + 119 + 19 - 4, this.panelLeftX + 162 + 7, this.panelTopY + 119 + 19 - 4);
      g.drawLine(this.panelLeftX + 7, this.panelTopY + 119 + 38 - 4, this.panelLeftX + 162 + 7, this.panelTopY + 119 + 38 - 4);
      // Six stat cells in two columns, at x + 11 and x + 90, and three rows 19 px apart, matching
      // the bands drawn above.
      drawSlotFrame(g, this.panelLeftX + 11, this.panelTopY + 126, 75, 16);
      drawSlotFrame(g, this.panelLeftX + 11, this.panelTopY + 126 + 19, 75, 16);
      drawSlotFrame(g, this.panelLeftX + 11, this.panelTopY + 126 + 19 + 19, 75, 16);
      drawSlotFrame(g, this.panelLeftX + 90, this.panelTopY + 126, 75, 16);
      drawSlotFrame(g, this.panelLeftX + 90, this.panelTopY + 126 + 19, 75, 16);
      drawSlotFrame(g, this.panelLeftX + 90, this.panelTopY + 126 + 19 + 19, 75, 16);
      GameUtil.resetClip(g);
      // The portrait is loaded by member id from /head/<id>.png on every paint. Anchor 36 (BOTTOM
      // | LEFT) puts its bottom-left corner on the divider line.
      g.drawImage(GameUtil.loadImage("/head/" + this.game.party.members[this.characterIndex] + ".png"), this.panelLeftX + 6, this.panelTopY + 119, 36);
      GameUtil.resetClip(g);
      // uiImages[5] holds four equal columns, and member id times a quarter of its width selects
      // one. Only ids 0-3 therefore select a column inside the image.
      GameUtil.drawRegion(g, this.uiImages[5], this.panelLeftX + 14 + 55, this.panelTopY + 77, this.uiImages[5].getWidth() * this.game.party.members[this.characterIndex] / 4, 0, this.uiImages[5].getWidth() / 4, this.uiImages[5].getHeight(), 3);
      // The two halves of frameImages[9] are drawn below and above the portrait column only when
      // up and down have another member to switch to.
      if (this.game.party.members.length > 1) {
         GameUtil.drawRegion(g, this.frameImages[9], this.panelLeftX + 8 + 55, this.panelTopY + 105, this.frameImages[9].getWidth() / 2, 0, this.frameImages[9].getWidth(), this.frameImages[9].getHeight(), 20);
         GameUtil.drawRegion(g, this.frameImages[9], this.panelLeftX + 8 + 55, this.panelTopY + 35, 0, 0, this.frameImages[9].getWidth() / 2, this.frameImages[9].getHeight(), 20);
      }

      // The level badge and number are placed from the fixed panelX and panelY, not from the
      // background origin. Anchor 24 right-aligns the number at panelX + 140.
      g.drawImage(this.uiImages[6], this.panelX + 90 - 5, this.panelY + 14 - 5, 0);
      GameUtil.drawNumber(g, "" + this.game.party.getLevel(this.game.party.members[this.characterIndex]), this.uiImages[9], this.panelX + 145 - 5, this.panelY + 24 - 5, 24);
      GameUtil.resetClip(g);

      // uiImages[7] is read as a 4 x 2 grid. This loop takes the four top-row cells and stacks
      // them at x + 80 beside the bars, each half-height cell plus 2 px below the previous one.
      for(int icon = 0; icon < 4; ++icon) {
         g.setClip(this.panelLeftX + 80, this.panelTopY + 38 + 20 + icon * this.uiImages[7].getHeight() / 2 + (icon << 1), this.uiImages[7].getWidth() / 4, this.uiImages[7].getHeight() / 2);
         g.drawImage(this.uiImages[7], this.panelLeftX + 80 - icon * this.uiImages[7].getWidth() / 4, this.panelTopY + 38 + 20 + icon * this.uiImages[7].getHeight() / 2 + (icon << 1), 0);
      }

      // The bottom-row cells of uiImages[7] go into the stat cells. icon % 2 picks the column (79
      // px apart) and icon / 2 the row (19 px apart), so icons 0-3 fill the first two rows.
      for(int icon = 0; icon < 4; ++icon) {
         g.setClip(this.panelLeftX + 15 + icon % 2 * 79, this.panelTopY + 128 + icon / 2 * 19, this.uiImages[7].getWidth() / 4, this.uiImages[7].getHeight() / 2);
         g.drawImage(this.uiImages[7], this.panelLeftX + 15 - icon * this.uiImages[7].getWidth() / 4 + icon % 2 * 79, this.panelTopY + 128 - this.uiImages[7].getHeight() / 2 + icon / 2 * 19, 0);
      }

      // The two halves of uiImages[13] label the two cells of the third row.
      for(int icon = 0; icon < 2; ++icon) {
         g.setClip(this.panelLeftX + 15 + icon % 2 * 79, this.panelTopY + 128 + 51 - this.uiImages[13].getHeight(), this.uiImages[13].getWidth() / 2, this.uiImages[13].getHeight());
         g.drawImage(this.uiImages[13], this.panelLeftX + 15 + icon % 2 * 79 - icon * this.uiImages[13].getWidth() / 2, this.panelTopY + 128 + 51 - this.uiImages[13].getHeight(), 0);
      }

      GameUtil.resetClip(g);
      // Attack is shown as min/max. Anchor 24 (TOP | RIGHT in Graphics terms) right-aligns each
      // value at its cell's right end.
      GameUtil.drawNumber(g, "" + this.game.party.getMinAttack(this.game.party.members[this.characterIndex]) + "/" + this.game.party.getMaxAttack(this.game.party.members[this.characterIndex]), this.uiImages[9], this.panelLeftX + 79 + 5, this.panelTopY + 131, 24);
      GameUtil.drawNumber(g, "" + this.game.party.getCritRate(this.game.party.members[this.characterIndex]), this.uiImages[9], this.panelLeftX + 157 + 5, this.panelTopY + 131, 24);
      GameUtil.drawNumber(g, "" + this.game.party.getDefense(this.game.party.members[this.characterIndex]), this.uiImages[9], this.panelLeftX + 79 + 5, this.panelTopY + 128 + 22, 24);
      GameUtil.drawNumber(g, "" + this.game.party.getEvasion(this.game.party.members[this.characterIndex]), this.uiImages[9], this.panelLeftX + 157 + 5, this.panelTopY + 128 + 22, 24);
      // stoneCount is a party-wide field, so it reads the same for every character.
      GameUtil.drawNumber(g, "" + this.game.party.stoneCount, this.uiImages[9], this.panelLeftX + 79 + 5, this.panelTopY + 128 + 22 + 19, 24);
      // party.titleIds holds each member's title, which picks a cell in uiImages[15].
      int rankIcon = this.game.party.titleIds[this.game.party.members[this.characterIndex]];
      Image rankSheet = this.uiImages[15];
      int rankX = this.panelLeftX + 130;
      int rankY = this.panelTopY + 128 + 19 + 19;
      // rank icons are 25x13 cells, three per row
      g.setClip(rankX, rankY, 25, 13);
      g.drawImage(rankSheet, rankX - rankIcon % 3 * 25, rankY - rankIcon / 3 * 13, 0);
      GameUtil.resetClip(g);
      // Each bar first draws strip 4 of the five horizontal strips in uiImages[8] at full width as
      // the empty track, then redraws under a narrower clip with that bar's own strip. The tracks
      // sit at y + 59, + 74, + 89 and + 104 from the background top.
      g.setClip(this.panelLeftX + 106, this.panelTopY + 60 - 1, this.uiImages[8].getWidth(), this.uiImages[8].getHeight() / 5);
      g.drawImage(this.uiImages[8], this.panelLeftX + 106, this.panelTopY + 60 - 1 - 4 * (this.uiImages[8].getHeight() / 5), 0);
      // Life uses strip 0. For example, a 50 px bar with life 30 of 60 shows 25 px. getMaxHp must
      // not return 0.
      g.setClip(this.panelLeftX + 106, this.panelTopY + 60 - 1, this.uiImages[8].getWidth() * this.game.party.getHp(this.game.party.members[this.characterIndex]) / this.game.party.getMaxHp(this.game.party.members[this.characterIndex]), this.uiImages[8].getHeight() / 5);
      g.drawImage(this.uiImages[8], this.panelLeftX + 106, this.panelTopY + 60 - 1, 0);
      // Current value and maximum share one x. The current value with its slash uses anchor 24 and
      // the maximum uses anchor 20 (TOP | LEFT), so the two meet at that point.
      GameUtil.drawNumber(g, "" + this.game.party.getHp(this.game.party.members[this.characterIndex]) + "/", this.uiImages[9], this.panelLeftX + 108 + 30, this.panelTopY + 61, 24);
      GameUtil.drawNumber(g, "" + this.game.party.getMaxHp(this.game.party.members[this.characterIndex]), this.uiImages[9], this.panelLeftX + 108 + 30, this.panelTopY + 61, 20);
      g.setClip(this.panelLeftX + 106, this.panelTopY + 58 + 16, this.uiImages[8].getWidth(), this.uiImages[8].getHeight() / 5);
      g.drawImage(this.uiImages[8], this.panelLeftX + 106, this.panelTopY + 58 + 16 - 4 * (this.uiImages[8].getHeight() / 5), 0);
      // 霸气 uses strip 1, and getMaxMp must not return 0.
      g.setClip(this.panelLeftX + 106, this.panelTopY + 58 + 16, this.uiImages[8].getWidth() * this.game.party.getMp(this.game.party.members[this.characterIndex]) / this.game.party.getMaxMp(this.game.party.members[this.characterIndex]), this.uiImages[8].getHeight() / 5);
      g.drawImage(this.uiImages[8], this.panelLeftX + 106, this.panelTopY + 58 + 16 - this.uiImages[8].getHeight() / 5, 0);
      GameUtil.drawNumber(g, "" + this.game.party.getMp(this.game.party.members[this.characterIndex]) + "/", this.uiImages[9], this.panelLeftX + 108 + 30, this.panelTopY + 60 + 16, 24);
      GameUtil.drawNumber(g, "" + this.game.party.getMaxMp(this.game.party.members[this.characterIndex]), this.uiImages[9], this.panelLeftX + 108 + 30, this.panelTopY + 60 + 16, 20);
      g.setClip(this.panelLeftX + 106, this.panelTopY + 57 + 16 + 16, this.uiImages[8].getWidth(), this.uiImages[8].getHeight() / 5);
      g.drawImage(this.uiImages[8], this.panelLeftX + 106, this.panelTopY + 57 + 16 + 16 - 4 * (this.uiImages[8].getHeight() / 5), 0);
      // 怒气 has no per-character maximum: its fill is width * rage / 100, and its maximum is
      // printed as the literal 100. For example, rage 25 on a 60 px bar fills 15 px.
      g.setClip(this.panelLeftX + 106, this.panelTopY + 57 + 16 + 16, this.uiImages[8].getWidth() * this.game.party.getRage(this.game.party.members[this.characterIndex]) / 100, this.uiImages[8].getHeight() / 5);
      g.drawImage(this.uiImages[8], this.panelLeftX + 106, this.panelTopY + 57 + 16 + 16 - 2 * this.uiImages[8].getHeight() / 5, 0);
      GameUtil.drawNumber(g, "" + this.game.party.getRage(this.game.party.members[this.characterIndex]) + "/", this.uiImages[9], this.panelLeftX + 108 + 30, this.panelTopY + 60 + 16 + 15, 24);
      GameUtil.drawNumber(g, "100", this.uiImages[9], this.panelLeftX + 108 + 30, this.panelTopY + 60 + 16 + 15, 20);
      g.setClip(this.panelLeftX + 106, this.panelTopY + 63 + 16 + 16 + 9, this.uiImages[8].getWidth(), this.uiImages[8].getHeight() / 5);
      g.drawImage(this.uiImages[8], this.panelLeftX + 106, this.panelTopY + 63 + 16 + 16 + 9 - 4 * (this.uiImages[8].getHeight() / 5), 0);
      // Experience uses strip 3. getExpToNext must not return 0.
      g.setClip(this.panelLeftX + 106, this.panelTopY + 63 + 16 + 16 + 9, this.uiImages[8].getWidth() * this.game.party.getExp(this.game.party.members[this.characterIndex]) / this.game.party.getExpToNext(this.game.party.members[this.characterIndex]), this.uiImages[8].getHeight() / 5);
      g.drawImage(this.uiImages[8], this.panelLeftX + 106, this.panelTopY + 63 + 16 + 16 + 9 - 3 * this.uiImages[8].getHeight() / 5, 0);
      GameUtil.drawNumber(g, "" + this.game.party.getExp(this.game.party.members[this.characterIndex]) + "/", this.uiImages[9], this.panelLeftX + 108 + 30, this.panelTopY + 65 + 16 + 16 + 9, 24);
      GameUtil.drawNumber(g, "" + this.game.party.getExpToNext(this.game.party.members[this.characterIndex]), this.uiImages[9], this.panelLeftX + 108 + 30, this.panelTopY + 65 + 16 + 16 + 9, 20);
      GameUtil.resetClip(g);
      // menuMode picks the overlay drawn over the sheet; mode 0 draws none.
      switch(this.menuMode) {
      case 1:
         this.drawMenuList(g, skillLabels.length, this.cursor, skillLabels);
         return;
      case 2:
         // Modes 2 and 3 cover the sheet with a solid box from (37, 64) that is 166 x 173. They
         // then show the character's rows of uiImages[4] and uiImages[10], each a column of four
         // quarter-height rows indexed by member id.
         GameUtil.drawBox(g, this.panelX - 1, this.panelY - 20, this.panelWidth + 2, this.panelHeight + 1 + 20, 8079122, 8079122, 8079122, 0);
         GameUtil.drawRegion(g, this.uiImages[4], 100, this.panelY - 10 - 1 + 3, 0, this.uiImages[4].getHeight() * this.game.party.members[this.characterIndex] / 4, this.uiImages[4].getWidth(), this.uiImages[4].getHeight() / 4, 17);
         GameUtil.drawRegion(g, this.uiImages[10], 148, this.panelY - 10 + 3, 0, this.uiImages[10].getHeight() * this.game.party.members[this.characterIndex] / 4, this.uiImages[10].getWidth(), this.uiImages[10].getHeight() / 4, 17);
         // The side arrows bob outward by pulseFrame, 0 to 5 px per paint, and are hidden for a
         // one-member party.
         if (this.game.party.members.length > 1) {
            ++this.pulseFrame;
            if (this.pulseFrame > 5) {
               this.pulseFrame = 0;
            }

            GameUtil.drawRegion(g, this.uiImages[14], (240 - this.uiImages[10].getWidth()) / 2 - 25 - this.pulseFrame, this.panelY - 5, 0, 0, this.uiImages[14].getWidth() / 2, this.uiImages[14].getHeight(), 24);
            GameUtil.drawRegion(g, this.uiImages[14], (240 + this.uiImages[10].getWidth()) / 2 + 28 + this.pulseFrame, this.panelY - 5, this.uiImages[14].getWidth() / 2, 0, this.uiImages[14].getWidth() / 2, this.uiImages[14].getHeight(), 20);
         }

         // Four empty icon-and-title frames are drawn first, so every row position shows boxes
         // even before the slot rows are drawn over them.
         for(int row = 0; row < 4; ++row) {
            GameUtil.drawBox(g, this.textX + 25, this.listY + row * this.rowHeight, 20, 20, 2627604, 4529943, 16627763, 4529943);
            GameUtil.drawBox(g, this.textX + 25 + 16 + 4 + 2, this.listY + row * this.rowHeight, 79, 20, 10117927, 4529943, 16627763, 4529943);
         }

         // One row per equipment slot 0-3 from the character's equipment entry. Row 0's icon cell
         // is weaponType (0 + weaponType), while rows 1-3 use cells 3, 4 and 5. The title is drawn
         // whether or not the slot holds an item.
         for(int row = 0; row < 4; ++row) {
            if (this.game.party.equipment != null) {
               if (row == 0) {
                  if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][row].id != -1) {
                     if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][row].artifactFlag != 1) {
                        this.drawItemRowHighlighted(g, this.textX + 25, this.listY + row * this.rowHeight, row, this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][row].title, this.iconSheet, row + this.game.party.weaponType(this.game.party.members[this.characterIndex]), null);
                     } else {
                        this.drawItemRowHighlighted(g, this.textX + 25, this.listY + row * this.rowHeight, row, this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][row].title, this.iconSheet, row + this.game.party.weaponType(this.game.party.members[this.characterIndex]), null);
                     }
                  } else {
                     this.drawItemRowHighlighted(g, this.textX + 25, this.listY + row * this.rowHeight, row, this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][row].title, this.iconSheet, row + this.game.party.weaponType(this.game.party.members[this.characterIndex]), null);
                  }
               } else if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][row].id != -1 && this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][row].artifactFlag == 1) {
                  this.drawItemRowHighlighted(g, this.textX + 25, this.listY + row * this.rowHeight, row, this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][row].title, this.iconSheet, row + 2, null);
               } else {
                  this.drawItemRowHighlighted(g, this.textX + 25, this.listY + row * this.rowHeight, row, this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][row].title, this.iconSheet, row + 2, null);
               }
            }
         }

         // textY is the top of the description band, descY = 212.
         int textY = this.descY;
         g.setColor(11906737);
         g.drawImage(this.uiImages[11], this.panelLeftX + 8, this.panelTopY + 153, 0);
         // The ticker runs only while no popup or preview is open (innerState 0).
         if (this.innerState == 0 && this.descriptionLines != null) {
            // The clip limits drawing to the 20 px band so only the sliding lines show. It stays
            // set until a later resetClip.
            g.setClip(this.panelX, textY, this.panelWidth, 20);
            g.setColor(16777215);
            g.drawString(this.descriptionLines[this.scrollIndex], 120, textY + this.scrollOffset, 17);
            if (this.scrollIndex < this.descriptionLines.length - 1) {
               g.drawString(this.descriptionLines[this.scrollIndex + 1], 120, textY + 20 + this.scrollOffset, 17);
            } else if (this.scrollIndex == this.descriptionLines.length - 1) {
               g.drawString(this.descriptionLines[0], 120, textY + 20 + this.scrollOffset, 17);
            }

            // Timing: the line rests until animTimer passes 20, then scrollOffset drops 1 px per
            // paint, and at -21 the next line is in place and all three values reset. That makes
            // 20 resting paints plus 21 moving ones, 41 paints per line.
            ++this.animTimer;
            if (this.animTimer > 20) {
               --this.scrollOffset;
               if (this.scrollOffset < -20) {
                  ++this.scrollIndex;
                  this.animTimer = 0;
                  this.scrollOffset = 0;
                  if (this.scrollIndex > this.descriptionLines.length - 1) {
                     this.scrollIndex = 0;
                  }
               }
            }
         }

         // innerState 1 is the candidate popup. Row 0 of page 0 is the unequip row, and the other
         // rows show candidateItems[row - 1 + pageOffset]. There are at most five rows.
         if (this.innerState == 1) {
            try {
               // rows stays 0 when candidates is null, so the popup still shows the unequip line
               // alone.
               int rows = 0;
               if (this.game.party.candidates != null) {
                  rows = this.game.party.candidateItems.length > 4 ? 4 : this.game.party.candidateItems.length;
               }

               ++rows;
               GameUtil.resetClip(g);
               // For example, three candidates give rows 4 with the unequip line, boxHeight 4 * 25
               // + 15 = 115, a panel top of 160 - 57 = 103 and the first text line at 108.
               int boxHeight = rows * 25 + 15;
               int top = 160 - boxHeight / 2 + 5;
               GameUtil.drawPanel(g, this.frameImages, 8079122, 45, 160 - boxHeight / 2, 150, boxHeight);
               // The highlight is a 90 x 25 box stepped 25 px per selectedRow, matching the text
               // lines.
               GameUtil.drawBox(g, 75, top + 25 * this.selectedRow, 90, 25, 8079122, 8079122, 3610932, 3610932);

               for(int row = 0; row < rows; ++row) {
                  // Once pageOffset is above 0 the unequip line scrolls away, and row 0 shows
                  // candidateItems[pageOffset - 1].
                  if (row == 0 && this.pageOffset == 0) {
                     if (this.selectedRow != row) {
                        g.setColor(0);
                        g.drawString("卸下", 120, top + 25 * row + 5, 17);
                     } else {
                        GameUtil.drawOutlinedText(g, "卸下", 120, top + 25 * row + 5, 7546642, 16777215, 17);
                     }
                  } else if (this.game.party.candidateItems[row - 1 + this.pageOffset].artifactFlag != 1) {
                     if (this.selectedRow != row) {
                        g.setColor(0);
                        g.drawString(this.game.party.candidateItems[row - 1 + this.pageOffset].title, 120, top + 25 * row + 5, 17);
                     } else {
                        GameUtil.drawOutlinedText(g, this.game.party.candidateItems[row - 1 + this.pageOffset].title, 120, top + 25 * row + 5, 7546642, 16777215, 17);
                     }
                  } else if (this.selectedRow != row) {
                     g.setColor(0);
                     g.drawString(this.game.party.candidateItems[row - 1 + this.pageOffset].title, 120, top + 25 * row + 5, 17);
                  } else {
                     GameUtil.drawOutlinedText(g, this.game.party.candidateItems[row - 1 + this.pageOffset].title, 120, top + 25 * row + 5, 7546642, 16777215, 17);
                  }
               }
            } catch (Exception e) {
               // An exception here is logged, and the paint continues after the popup.
               GameUtil.log("展开装备出错" + e);
            }

         } else {
            if (this.innerState == 2) {
               try {
                  if (this.game.party.candidates != null) {
                     int attackMinDelta = this.game.party.previewAttackMin(this.game.party.members[this.characterIndex], this.selectedSlot, this.game.party.candidates[this.selectedRow + this.pageOffset - 1][0], this.game.party.candidates[this.selectedRow + this.pageOffset - 1][1]) - this.game.party.getMinAttack(this.game.party.members[this.characterIndex]);
                     int attackMaxDelta = this.game.party.previewAttackMax(this.game.party.members[this.characterIndex], this.selectedSlot, this.game.party.candidates[this.selectedRow + this.pageOffset - 1][0], this.game.party.candidates[this.selectedRow + this.pageOffset - 1][1]) - this.game.party.getMaxAttack(this.game.party.members[this.characterIndex]);
                     int lifeDelta = this.game.party.previewMaxLife(this.game.party.members[this.characterIndex], this.selectedSlot, this.game.party.candidates[this.selectedRow + this.pageOffset - 1][0], this.game.party.candidates[this.selectedRow + this.pageOffset - 1][1]) - this.game.party.getMaxHp(this.game.party.members[this.characterIndex]);
                     int mpDelta = this.game.party.previewMaxMp(this.game.party.members[this.characterIndex], this.selectedSlot, this.game.party.candidates[this.selectedRow + this.pageOffset - 1][0], this.game.party.candidates[this.selectedRow + this.pageOffset - 1][1]) - this.game.party.getMaxMp(this.game.party.members[this.characterIndex]);
                     int defenseDelta = this.game.party.previewDefense(this.game.party.members[this.characterIndex], this.selectedSlot, this.game.party.candidates[this.selectedRow + this.pageOffset - 1][0], this.game.party.candidates[this.selectedRow + this.pageOffset - 1][1]) - this.game.party.getDefense(this.game.party.members[this.characterIndex]);
                     int criticalDelta = this.game.party.previewCritical(this.game.party.members[this.characterIndex], this.selectedSlot, this.game.party.candidates[this.selectedRow + this.pageOffset - 1][0], this.game.party.candidates[this.selectedRow + this.pageOffset - 1][1]) - this.game.party.getCritRate(this.game.party.members[this.characterIndex]);
                     int dodgeDelta = this.game.party.previewDodge(this.game.party.members[this.characterIndex], this.selectedSlot, this.game.party.candidates[this.selectedRow + this.pageOffset - 1][0], this.game.party.candidates[this.selectedRow + this.pageOffset - 1][1]) - this.game.party.getEvasion(this.game.party.members[this.characterIndex]);
                     // Deltas are shown signed, for example +12/-3 for attack. showArrows is false
                     // because in innerState 2 only fire, select and back are handled.
                     this.paintStatPanel(g, this.game.party.members[this.characterIndex], false, formatSigned(attackMinDelta) + "/" + formatSigned(attackMaxDelta), formatSigned(lifeDelta), formatSigned(mpDelta), formatSigned(defenseDelta), formatSigned(criticalDelta), formatSigned(dodgeDelta));
                  }
               } catch (Exception e) {
                  GameUtil.log("装备属性变化出错" + e);
               }
            }

         }
         return;
      // Skill list overlay: up to four skills from skills[memberId], starting at pageOffset.
      case 3:
         try {
            int length;
            // rows is min(4, skill count); the nested assignment also keeps the full length.
            int rows = (length = this.game.party.skills[this.game.party.members[this.characterIndex]].length) > 4 ? 4 : length;
            GameUtil.drawBox(g, this.panelX - 1, this.panelY - 20, this.panelWidth + 2, this.panelHeight + 1 + 20, 8079122, 8079122, 8079122, 0);
            GameUtil.drawRegion(g, this.uiImages[4], 100, this.panelY - 10 - 1 + 3, 0, this.uiImages[4].getHeight() * this.game.party.members[this.characterIndex] / 4, this.uiImages[4].getWidth(), this.uiImages[4].getHeight() / 4, 17);
            GameUtil.drawRegion(g, this.uiImages[10], 148, this.panelY - 10 + 3, 0, this.uiImages[10].getHeight() * this.game.party.members[this.characterIndex] / 4, this.uiImages[10].getWidth(), this.uiImages[10].getHeight() / 4, 17);
            if (this.game.party.members.length > 1) {
               ++this.pulseFrame;
               if (this.pulseFrame > 5) {
                  this.pulseFrame = 0;
               }

               GameUtil.drawRegion(g, this.uiImages[14], (240 - this.uiImages[10].getWidth()) / 2 - 25 - this.pulseFrame, this.panelY - 5, 0, 0, this.uiImages[14].getWidth() / 2, this.uiImages[14].getHeight(), 24);
               GameUtil.drawRegion(g, this.uiImages[14], (240 + this.uiImages[10].getWidth()) / 2 + 28 + this.pulseFrame, this.panelY - 5, this.uiImages[14].getWidth() / 2, 0, this.uiImages[14].getWidth() / 2, this.uiImages[14].getHeight(), 20);
            }

            for(int row = 0; row < 4; ++row) {
               GameUtil.drawBox(g, this.textX + 25, this.listY + row * this.rowHeight, 20, 20, 2627604, 4529943, 16627763, 4529943);
               GameUtil.drawBox(g, this.textX + 25 + 16 + 4 + 2, this.listY + row * this.rowHeight, 79, 20, 10117927, 4529943, 16627763, 4529943);
            }

            for(int row = 0; row < rows; ++row) {
               // Ultimate skills (mode 1) use icon cell 10, and other skills use cell category + 7.
               if (this.game.party.skills[this.game.party.members[this.characterIndex]][row + this.pageOffset].mode == 1) {
                  this.drawItemRowHighlighted(g, this.textX + 25, this.listY + row * this.rowHeight, row, this.game.party.skills[this.game.party.members[this.characterIndex]][row + this.pageOffset].nameText, this.iconSheet, 10, null);
               } else {
                  this.drawItemRowHighlighted(g, this.textX + 25, this.listY + row * this.rowHeight, row, this.game.party.skills[this.game.party.members[this.characterIndex]][row + this.pageOffset].nameText, this.iconSheet, this.game.party.skills[this.game.party.members[this.characterIndex]][row + this.pageOffset].category + 7, null);
               }
            }

            // Same ticker as the equipment view, but with black text and no innerState check.
            textY = this.descY;
            g.setColor(11906737);
            g.drawImage(this.uiImages[11], this.panelLeftX + 8, this.panelTopY + 153, 0);
            if (this.descriptionLines != null) {
               g.setClip(this.panelX, textY, this.panelWidth, 20);
               g.setColor(0);
               g.drawString(this.descriptionLines[this.scrollIndex], 120, textY + this.scrollOffset, 17);
               if (this.scrollIndex < this.descriptionLines.length - 1) {
                  g.drawString(this.descriptionLines[this.scrollIndex + 1], 120, textY + 20 + this.scrollOffset, 17);
               } else if (this.scrollIndex == this.descriptionLines.length - 1) {
                  g.drawString(this.descriptionLines[0], 120, textY + 20 + this.scrollOffset, 17);
               }

               ++this.animTimer;
               if (this.animTimer > 20) {
                  --this.scrollOffset;
                  if (this.scrollOffset < -20) {
                     ++this.scrollIndex;
                     this.animTimer = 0;
                     this.scrollOffset = 0;
                     if (this.scrollIndex > this.descriptionLines.length - 1) {
                        this.scrollIndex = 0;
                     }
                  }
               }
            }
         } catch (Exception e) {
            // An exception is logged and the rest of this overlay is skipped for the frame.
            GameUtil.log("查看技能出错" + e);
         }
         break;
      case 4:
         // Stat panel with current, unsigned values. It shows switch arrows because this mode
         // handles left and right.
         this.paintStatPanel(g, this.game.party.members[this.characterIndex], true, "" + this.game.party.getMinAttack(this.game.party.members[this.characterIndex]) + "/" + this.game.party.getMaxAttack(this.game.party.members[this.characterIndex]), "" + this.game.party.getMaxHp(this.game.party.members[this.characterIndex]), "" + this.game.party.getMaxMp(this.game.party.members[this.characterIndex]), "" + this.game.party.getDefense(this.game.party.members[this.characterIndex]), "" + this.game.party.getCritRate(this.game.party.members[this.characterIndex]), "" + this.game.party.getEvasion(this.game.party.members[this.characterIndex]));
         return;
      default:
         break;
      }

   }

   /**
    * Tab 1 view: the same slot list and candidate flow as the status tab's menuMode 2, but drawn
    * inside the background frame with rows 12 px lower. The switch arrows appear only while
    * hasSubmenu is set. It reads and advances the same ticker and popup fields.
    */
   private void paintEquipmentPage(Graphics g) {
      GameUtil.resetClip(g);
      g.setColor(16777215);
      g.drawRect(this.panelLeftX + 7, this.panelTopY + 32, 162, 25);
      g.drawRect(this.panelLeftX + 7, this.panelTopY + 25 + 32, 162, 92);
      g.drawRect(this.panelLeftX + 7, this.panelTopY + 26 + 32 + 91, 162, 31);
      // Character icons are centred at x 100 and 148, from uiImages[4] and uiImages[10], with one
      // quarter-height row per member id.
      GameUtil.drawRegion(g, this.uiImages[4], 100, this.panelTopY + 35 - 1 + 4, 0, this.uiImages[4].getHeight() * this.game.party.members[this.characterIndex] / 4, this.uiImages[4].getWidth(), this.uiImages[4].getHeight() / 4, 17);
      GameUtil.drawRegion(g, this.uiImages[10], 148, this.panelTopY + 35 + 4, 0, this.uiImages[10].getHeight() * this.game.party.members[this.characterIndex] / 4, this.uiImages[10].getWidth(), this.uiImages[10].getHeight() / 4, 17);
      if (this.hasSubmenu) {
         ++this.pulseFrame;
         if (this.pulseFrame > 5) {
            this.pulseFrame = 0;
         }

         // The arrows bob by pulseFrame, 0 to 5 px, at fixed x 67 and 173.
         GameUtil.drawRegion(g, this.uiImages[14], 67 - this.pulseFrame, this.panelTopY + 35 - 1 + 6, 0, 0, this.uiImages[14].getWidth() / 2, this.uiImages[14].getHeight(), 17);
         GameUtil.drawRegion(g, this.uiImages[14], 173 + this.pulseFrame, this.panelTopY + 35 - 1 + 6, this.uiImages[14].getWidth() / 2, 0, this.uiImages[14].getWidth() / 2, this.uiImages[14].getHeight(), 17);
      }

      for(int row = 0; row < 4; ++row) {
         GameUtil.drawBox(g, this.textX + 25, this.listY + row * this.rowHeight + 12, 20, 20, 2627604, 4529943, 16627763, 4529943);
         GameUtil.drawBox(g, this.textX + 25 + 16 + 4 + 2, this.listY + row * this.rowHeight + 12, 79, 20, 10117927, 4529943, 16627763, 4529943);
      }

      for(int row = 0; row < 4; ++row) {
         if (this.game.party.equipment != null) {
            // Icon cells match menuMode 2: weaponType for slot 0 and cells 3, 4 and 5 for slots
            // 1-3.
            if (row == 0) {
               if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][row].id != -1) {
                  if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][row].artifactFlag != 1) {
                     this.drawItemRowHighlighted(g, this.textX + 25, this.listY + row * this.rowHeight + 12, row, this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][row].title, this.iconSheet, row + this.game.party.weaponType(this.game.party.members[this.characterIndex]), null);
                  } else {
                     this.drawItemRowHighlighted(g, this.textX + 25, this.listY + row * this.rowHeight + 12, row, this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][row].title, this.iconSheet, row + this.game.party.weaponType(this.game.party.members[this.characterIndex]), null);
                  }
               } else {
                  this.drawItemRowHighlighted(g, this.textX + 25, this.listY + row * this.rowHeight + 12, row, this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][row].title, this.iconSheet, row + this.game.party.weaponType(this.game.party.members[this.characterIndex]), null);
               }
            } else if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][row].id != -1 && this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][row].artifactFlag == 1) {
               this.drawItemRowHighlighted(g, this.textX + 25, this.listY + row * this.rowHeight + 12, row, this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][row].title, this.iconSheet, row + 2, null);
            } else {
               this.drawItemRowHighlighted(g, this.textX + 25, this.listY + row * this.rowHeight + 12, row, this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][row].title, this.iconSheet, row + 2, null);
            }
         }
      }

      int textY = this.descY;
      g.setColor(11906737);
      g.drawImage(this.uiImages[11], this.panelLeftX + 9, this.panelTopY + 153, 0);
      // As on the status tab, the ticker only runs with no popup open.
      if (this.innerState == 0 && this.descriptionLines != null) {
         g.setClip(this.panelX, textY, this.panelWidth, 20);
         g.setColor(0);
         g.drawString(this.descriptionLines[this.scrollIndex], 120, textY + this.scrollOffset, 17);
         if (this.scrollIndex < this.descriptionLines.length - 1) {
            g.drawString(this.descriptionLines[this.scrollIndex + 1], 120, textY + 20 + this.scrollOffset, 17);
         } else if (this.scrollIndex == this.descriptionLines.length - 1) {
            g.drawString(this.descriptionLines[0], 120, textY + 20 + this.scrollOffset, 17);
         }

         ++this.animTimer;
         if (this.animTimer > 20) {
            --this.scrollOffset;
            if (this.scrollOffset < -20) {
               ++this.scrollIndex;
               this.animTimer = 0;
               this.scrollOffset = 0;
               if (this.scrollIndex > this.descriptionLines.length - 1) {
                  this.scrollIndex = 0;
               }
            }
         }
      }

      // The candidate popup and the preview are drawn exactly as on the status tab. innerState 3
      // has no drawing because update applies it straight away.
      if (this.innerState == 1) {
         try {
            int rows = 0;
            if (this.game.party.candidates != null) {
               rows = this.game.party.candidateItems.length > 4 ? 4 : this.game.party.candidateItems.length;
            }

            ++rows;
            GameUtil.resetClip(g);
            int boxHeight = rows * 25 + 15;
            int top = 160 - boxHeight / 2 + 5;
            GameUtil.drawPanel(g, this.frameImages, 8079122, 45, 160 - boxHeight / 2, 150, boxHeight);
            GameUtil.drawBox(g, 75, top + 25 * this.selectedRow, 90, 25, 8079122, 8079122, 3610932, 3610932);

            for(int row = 0; row < rows; ++row) {
               if (row == 0 && this.pageOffset == 0) {
                  if (this.selectedRow != row) {
                     g.setColor(0);
                     g.drawString("卸下", 120, top + 25 * row + 5, 17);
                  } else {
                     GameUtil.drawOutlinedText(g, "卸下", 120, top + 25 * row + 5, 7546642, 16777215, 17);
                  }
               } else if (this.game.party.candidateItems[row - 1 + this.pageOffset].artifactFlag != 1) {
                  if (this.selectedRow != row) {
                     g.setColor(0);
                     g.drawString(this.game.party.candidateItems[row - 1 + this.pageOffset].title, 120, top + 25 * row + 5, 17);
                  } else {
                     GameUtil.drawOutlinedText(g, this.game.party.candidateItems[row - 1 + this.pageOffset].title, 120, top + 25 * row + 5, 7546642, 16777215, 17);
                  }
               } else if (this.selectedRow != row) {
                  g.setColor(0);
                  g.drawString(this.game.party.candidateItems[row - 1 + this.pageOffset].title, 120, top + 25 * row + 5, 17);
               } else {
                  GameUtil.drawOutlinedText(g, this.game.party.candidateItems[row - 1 + this.pageOffset].title, 120, top + 25 * row + 5, 7546642, 16777215, 17);
               }
            }
         } catch (Exception e) {
            GameUtil.log("展开装备出错" + e);
         }
      } else if (this.innerState == 2) {
         try {
            if (this.game.party.candidates != null) {
               int attackMinDelta = this.game.party.previewAttackMin(this.game.party.members[this.characterIndex], this.selectedSlot, this.game.party.candidates[this.selectedRow + this.pageOffset - 1][0], this.game.party.candidates[this.selectedRow + this.pageOffset - 1][1]) - this.game.party.getMinAttack(this.game.party.members[this.characterIndex]);
               int attackMaxDelta = this.game.party.previewAttackMax(this.game.party.members[this.characterIndex], this.selectedSlot, this.game.party.candidates[this.selectedRow + this.pageOffset - 1][0], this.game.party.candidates[this.selectedRow + this.pageOffset - 1][1]) - this.game.party.getMaxAttack(this.game.party.members[this.characterIndex]);
               int lifeDelta = this.game.party.previewMaxLife(this.game.party.members[this.characterIndex], this.selectedSlot, this.game.party.candidates[this.selectedRow + this.pageOffset - 1][0], this.game.party.candidates[this.selectedRow + this.pageOffset - 1][1]) - this.game.party.getMaxHp(this.game.party.members[this.characterIndex]);
               int mpDelta = this.game.party.previewMaxMp(this.game.party.members[this.characterIndex], this.selectedSlot, this.game.party.candidates[this.selectedRow + this.pageOffset - 1][0], this.game.party.candidates[this.selectedRow + this.pageOffset - 1][1]) - this.game.party.getMaxMp(this.game.party.members[this.characterIndex]);
               int defenseDelta = this.game.party.previewDefense(this.game.party.members[this.characterIndex], this.selectedSlot, this.game.party.candidates[this.selectedRow + this.pageOffset - 1][0], this.game.party.candidates[this.selectedRow + this.pageOffset - 1][1]) - this.game.party.getDefense(this.game.party.members[this.characterIndex]);
               int criticalDelta = this.game.party.previewCritical(this.game.party.members[this.characterIndex], this.selectedSlot, this.game.party.candidates[this.selectedRow + this.pageOffset - 1][0], this.game.party.candidates[this.selectedRow + this.pageOffset - 1][1]) - this.game.party.getCritRate(this.game.party.members[this.characterIndex]);
               int dodgeDelta = this.game.party.previewDodge(this.game.party.members[this.characterIndex], this.selectedSlot, this.game.party.candidates[this.selectedRow + this.pageOffset - 1][0], this.game.party.candidates[this.selectedRow + this.pageOffset - 1][1]) - this.game.party.getEvasion(this.game.party.members[this.characterIndex]);
               this.paintStatPanel(g, this.game.party.members[this.characterIndex], false, formatSigned(attackMinDelta) + "/" + formatSigned(attackMaxDelta), formatSigned(lifeDelta), formatSigned(mpDelta), formatSigned(defenseDelta), formatSigned(criticalDelta), formatSigned(dodgeDelta));
            }
         } catch (Exception e) {
            GameUtil.log("装备属性变化出错" + e);
         }
      }

   }

   /**
    * Prefixes '+' for zero and positive values: 5 gives +5, 0 gives +0, and -3 stays -3.
    */
   private static String formatSigned(int value) {
      String text;
      if (value >= 0) {
         text = "+" + value;
      } else {
         text = "" + value;
      }

      return text;
   }

   /**
    * The six strings are shown in this order: attackText, lifeText, mpText, defenseText,
    * criticalText, dodgeText. showArrows adds the character-switch arrows used by menuMode 4.
    */
   private void paintStatPanel(Graphics g, int memberId, boolean showArrows, String attackText, String lifeText, String mpText, String defenseText, String criticalText, String dodgeText) {
      // Line height is the advance width of one CJK glyph plus 3. With a 12 px glyph: lineHeight
      // 15, boxHeight 15 * 7 + 35 = 140, top 160 - 70 + 5 = 95 and bottom 160 + 70 - 3 = 227.
      int lineHeight = BattleHost.font.stringWidth("笑") + 3;
      int boxHeight = lineHeight * 7 + 35;
      int top = 160 - boxHeight / 2 + 5;
      int bottom = 160 + boxHeight / 2 - 3;
      GameUtil.resetClip(g);
      GameUtil.drawPanel(g, this.frameImages, 8079122, 60, 160 - boxHeight / 2, 120, boxHeight);
      // The member's row of uiImages[10] is centred at x 120 on the panel's top line.
      GameUtil.drawRegion(g, this.uiImages[10], 120, top, 0, this.uiImages[10].getHeight() * memberId / 4, this.uiImages[10].getWidth(), this.uiImages[10].getHeight() / 4, 17);
      // Here pulseFrame wraps after 10, so the arrows swing up to 10 px. Because the field is
      // shared, a view change can start the swing part-way through.
      if (showArrows) {
         ++this.pulseFrame;
         if (this.pulseFrame > 10) {
            this.pulseFrame = 0;
         }

         GameUtil.drawRegion(g, this.frameImages[9], (240 - this.uiImages[10].getWidth()) / 2 - 2 - this.pulseFrame, top + 5, 0, 0, this.frameImages[9].getWidth() / 2, this.frameImages[9].getHeight(), 24);
         GameUtil.drawRegion(g, this.frameImages[9], (240 + this.uiImages[10].getWidth()) / 2 + 2 + this.pulseFrame, top + 5, this.frameImages[9].getWidth() / 2, 0, this.frameImages[9].getWidth() / 2, this.frameImages[9].getHeight(), 20);
      }

      // Six labelled rows: labels at x 70 with anchor 20, values right-aligned at x 170 with
      // anchor 24, each value 6 px lower than its label.
      GameUtil.drawOutlinedText(g, "攻击", 70, top + 18 + 3 + 0, 7546642, 16777215, 20);
      GameUtil.drawNumber(g, attackText, this.uiImages[9], 170, top + 18 + 9 + 0, 24);
      GameUtil.drawOutlinedText(g, "生命", 70, top + 18 + 3 + lineHeight, 7546642, 16777215, 20);
      GameUtil.drawNumber(g, lifeText, this.uiImages[9], 170, top + 18 + 9 + lineHeight, 24);
      GameUtil.drawOutlinedText(g, "霸气", 70, top + 18 + 3 + (lineHeight << 1), 7546642, 16777215, 20);
      GameUtil.drawNumber(g, mpText, this.uiImages[9], 170, top + 18 + 9 + (lineHeight << 1), 24);
      GameUtil.drawOutlinedText(g, "防御", 70, top + 18 + 3 + lineHeight * 3, 7546642, 16777215, 20);
      GameUtil.drawNumber(g, defenseText, this.uiImages[9], 170, top + 18 + 9 + lineHeight * 3, 24);
      GameUtil.drawOutlinedText(g, "暴击", 70, top + 18 + 3 + (lineHeight << 2), 7546642, 16777215, 20);
      GameUtil.drawNumber(g, criticalText, this.uiImages[9], 170, top + 18 + 9 + (lineHeight << 2), 24);
      GameUtil.drawOutlinedText(g, "闪避", 70, top + 18 + 3 + lineHeight * 5, 7546642, 16777215, 20);
      GameUtil.drawNumber(g, dodgeText, this.uiImages[9], 170, top + 18 + 9 + lineHeight * 5, 24);
      // Confirm and cancel hints sit in the bottom-left (anchor 36) and bottom-right (anchor 40)
      // corners.
      GameUtil.drawOutlinedText(g, "确定", 70, bottom, 16242696, 7546642, 36);
      GameUtil.drawOutlinedText(g, "取消", 170, bottom, 16242696, 7546642, 40);
   }

   /**
    * Bag tab painter, switched on subPage. Each list view draws empty frames, the visible entries,
    * scroll arrows and the ticker, then the subState overlays. The overlays come last in a fixed
    * order, so later ones cover earlier ones.
    */
   private void paintBagPage(Graphics g) {
      int textY = this.descY;
      GameUtil.resetClip(g);
      g.setColor(16777215);
      g.drawRect(this.panelLeftX + 7, this.panelTopY + 32, 162, 117);
      g.drawRect(this.panelLeftX + 7, this.panelTopY + 26 + 32 + 91, 162, 31);
      switch(this.subPage) {
      case 0:
         // Category rows are inset 20 px further right than the three-column lists.
         for(int row = 0; row < 4; ++row) {
            GameUtil.drawBox(g, this.textX + 20, this.listY + row * this.rowHeight, 20, 20, 2627604, 4529943, 16627763, 4529943);
            GameUtil.drawBox(g, this.textX + 20 + 16 + 4 + 2, this.listY + row * this.rowHeight, 79, 20, 10117927, 4529943, 16627763, 4529943);
         }

         // The four category rows use fixed icon cells 2, 3, 5 and 6 with names from
         // GameText.bagTabNames.
         for(int row = 0; row < 4; ++row) {
            int icon;
            if (row == 0) {
               icon = 2;
            } else if (row == 1) {
               icon = 3;
            } else if (row == 2) {
               icon = 5;
            } else {
               icon = 6;
            }

            // GameText.bagTabNames supplies the four row names, and a null count leaves the right
            // column off.
            this.drawItemRowHighlighted(g, this.textX + 20, this.listY + row * this.rowHeight, row, GameText.bagTabNames[row], this.iconSheet, icon, null);
         }

         g.drawImage(this.uiImages[11], this.panelLeftX + 9, this.panelTopY + 153, 0);
         // The ticker is drawn in any subState, but below it advances only in subState 0, so it
         // holds still under overlays.
         if (this.descriptionLines != null) {
            g.setClip(this.panelX, textY, this.panelWidth, 20);
            g.setColor(0);
            g.drawString(this.descriptionLines[this.scrollIndex], 120, textY + this.scrollOffset, 17);
            if (this.scrollIndex < this.descriptionLines.length - 1) {
               g.drawString(this.descriptionLines[this.scrollIndex + 1], 120, textY + 20 + this.scrollOffset, 17);
            } else if (this.scrollIndex == this.descriptionLines.length - 1) {
               g.drawString(this.descriptionLines[0], 120, textY + 20 + this.scrollOffset, 17);
            }
         }

         if (this.subState == 0) {
            ++this.animTimer;
            if (this.animTimer > 20) {
               --this.scrollOffset;
               if (this.scrollOffset < -20) {
                  ++this.scrollIndex;
                  this.animTimer = 0;
                  this.scrollOffset = 0;
                  if (this.scrollIndex > this.descriptionLines.length - 1) {
                     this.scrollIndex = 0;
                     return;
                  }
               }
            }
         }
         break;
      case 1:
      case 2:
      case 3:
         GameUtil.resetClip(g);
         g.drawImage(this.uiImages[11], this.panelLeftX + 9, this.panelTopY + 153, 0);

         for(int row = 0; row < 4; ++row) {
            // Three-column frames: a 20 px icon box, a 79 px title box and a 38 px count box. The
            // + 18 - 18 leaves the rows at listY.
            GameUtil.drawBox(g, this.textX, this.listY + row * this.rowHeight + 18 - 18, 20, 20, 2627604, 4529943, 16627763, 4529943);
            GameUtil.drawBox(g, this.textX + 16 + 4 + 2, this.listY + row * this.rowHeight + 18 - 18, 79, 20, 10117927, 4529943, 16627763, 4529943);
            GameUtil.drawBox(g, this.textX + 16 + 4 + 2 + 75 + 4 + 2, this.listY + row * this.rowHeight + 18 - 18, 38, 20, 10117927, 4529943, 16627763, 4529943);
         }

         // listTextY is the same description band at descY.
         int listTextY = this.descY;
         if (this.items != null) {
            // Draws min(4, items.length) rows from pageOffset. Short lists keep pageOffset at 0,
            // since update advances it only when there are more than four entries.
            if (this.items.length > 4) {
               for(int row = 0; row < 4; ++row) {
                  // Items with enchant 0 use the highlighted palette, and enchanted ones use
                  // drawItemRow's red text. The icon cell is equipSlot + hitRate, and the right
                  // column shows the item's count field.
                  if (this.items[this.pageOffset + row].enchant == 0) {
                     this.drawItemRowHighlighted(g, this.textX, this.listY + row * this.rowHeight + 18 - 18, row, this.items[this.pageOffset + row].title, this.iconSheet, this.items[this.pageOffset + row].equipSlot + this.items[this.pageOffset + row].hitRate, "" + this.items[this.pageOffset + row].count);
                  } else {
                     this.drawItemRow(g, this.textX, this.listY + row * this.rowHeight + 18 - 18, row, this.items[this.pageOffset + row].title, this.iconSheet, this.items[this.pageOffset + row].equipSlot + this.items[this.pageOffset + row].hitRate, "" + this.items[this.pageOffset + row].count);
                  }
               }
            } else {
               for(int row = 0; row < this.items.length; ++row) {
                  if (this.items[this.pageOffset + row].enchant == 0) {
                     this.drawItemRowHighlighted(g, this.textX, this.listY + row * this.rowHeight + 18 - 18, row, this.items[this.pageOffset + row].title, this.iconSheet, this.items[this.pageOffset + row].equipSlot + this.items[this.pageOffset + row].hitRate, "" + this.items[this.pageOffset + row].count);
                  } else {
                     this.drawItemRow(g, this.textX, this.listY + row * this.rowHeight + 18 - 18, row, this.items[this.pageOffset + row].title, this.iconSheet, this.items[this.pageOffset + row].equipSlot + this.items[this.pageOffset + row].hitRate, "" + this.items[this.pageOffset + row].count);
                  }
               }
            }

            // The first half of frameImages[9] is drawn above the list only when pageOffset is
            // above 0. The second half, below the list, is drawn whenever items exist.
            if (this.pageOffset > 0) {
               GameUtil.drawRegion(g, this.frameImages[9], 115, this.panelTopY + 65 - 18 - 12, 0, 0, this.frameImages[9].getWidth() / 2, this.frameImages[9].getHeight(), 20);
            }

            GameUtil.drawRegion(g, this.frameImages[9], 115, this.panelTopY + 154 - 18 + 12, this.frameImages[9].getWidth() / 2, 0, this.frameImages[9].getWidth() / 2, this.frameImages[9].getHeight(), 36);
            g.setClip(this.panelX, listTextY, this.panelWidth, 20);
            g.setColor(0);
            // This draw has no null check on descriptionLines, so it relies on the list's
            // description having been set together with items.
            g.drawString(this.descriptionLines[this.scrollIndex], 120, listTextY + this.scrollOffset, 17);
            if (this.scrollIndex < this.descriptionLines.length - 1) {
               g.drawString(this.descriptionLines[this.scrollIndex + 1], 120, listTextY + 20 + this.scrollOffset, 17);
            } else if (this.scrollIndex == this.descriptionLines.length - 1) {
               g.drawString(this.descriptionLines[0], 120, listTextY + 20 + this.scrollOffset, 17);
            }
         }

         // The ticker advances only in subState 0 and only while a list exists.
         if (this.subState == 0 && this.items != null) {
            ++this.animTimer;
            if (this.animTimer > 20) {
               --this.scrollOffset;
               if (this.scrollOffset < -20) {
                  ++this.scrollIndex;
                  this.animTimer = 0;
                  this.scrollOffset = 0;
                  if (this.scrollIndex > this.descriptionLines.length - 1) {
                     this.scrollIndex = 0;
                  }
               }
            }
         }

         GameUtil.resetClip(g);
         // Overlay order: action menu (subStates 1, 2 and 4), sell box (3), member picker (2 and
         // 4), then the result popup (4). In subState 4 the popup therefore ends up over the menu
         // and the picker.
         if (this.subState == 1 || this.subState == 2 || this.subState == 4) {
            this.drawMenuList(g, actionLabels.length, this.cursor, actionLabels);
         }

         if (this.subState == 3) {
            this.paintConfirmBox(g);
         }

         if (this.subState == 2 || this.subState == 4) {
            this.paintTargetPicker(g);
         }

         // The result popup grows from the centre. animTimer starts at 0 when the picker confirms,
         // rises 10 per paint to 140 (width 180), and then holds at 136 (width 176).
         if (this.subState == 4) {
            // canUse is tested first, so an item that fails both checks shows 不能使用. 使用级别不够 appears
            // only for an item that fits the member but whose rank is above the member's level.
            if (!this.canUse) {
               if (this.animTimer >= 136) {
                  this.animTimer = 136;
               } else {
                  this.animTimer += 10;
               }

               int popupWidth = this.animTimer + 40;
               GameUtil.resetClip(g);
               GameUtil.drawPanel(g, this.frameImages, 8079122, 120 - popupWidth / 2, 145, popupWidth, 30);
               g.setColor(16770816);
               g.drawString("不能使用", 120, 150, 17);
               break;
            }

            if (!this.hasLevel) {
               if (this.animTimer >= 136) {
                  this.animTimer = 136;
               } else {
                  this.animTimer += 10;
               }

               int popupWidth = this.animTimer + 40;
               GameUtil.resetClip(g);
               GameUtil.drawPanel(g, this.frameImages, 8079122, 120 - popupWidth / 2, 145, popupWidth, 30);
               g.setColor(16770816);
               g.drawString("使用级别不够", 120, 150, 17);
               break;
            }

            // Both flags set means the equip call in update ran.
            if (this.canUse && this.hasLevel) {
               if (this.animTimer >= 136) {
                  this.animTimer = 136;
               } else {
                  this.animTimer += 10;
               }

               int popupWidth = this.animTimer + 40;
               GameUtil.resetClip(g);
               GameUtil.drawPanel(g, this.frameImages, 8079122, 120 - popupWidth / 2, 145, popupWidth, 30);
               g.setColor(16770816);
               g.drawString("装备成功", 120, 150, 17);
            }
         }
         return;
      // Medicine list: the same three-column layout as the item lists, with every icon taken from
      // cell 6.
      case 4:
         for(int row = 0; row < 4; ++row) {
            GameUtil.drawBox(g, this.textX, this.listY + row * this.rowHeight + 7 - 7, 20, 20, 2627604, 4529943, 16627763, 4529943);
            GameUtil.drawBox(g, this.textX + 16 + 4 + 2, this.listY + row * this.rowHeight + 7 - 7, 79, 20, 10117927, 4529943, 16627763, 4529943);
            GameUtil.drawBox(g, this.textX + 16 + 4 + 2 + 75 + 4 + 2, this.listY + row * this.rowHeight + 7 - 7, 38, 20, 10117927, 4529943, 16627763, 4529943);
         }

         g.setColor(11906737);
         g.drawImage(this.uiImages[11], this.panelLeftX + 9, this.panelTopY + 153, 0);
         // An empty medicine list leaves only the blank row frames.
         if (this.game.party.bag.medicines == null) {
            return;
         }

         // Same window rule as the item lists: min(4, length) rows starting at pageOffset.
         if (this.game.party.bag.medicines.length > 4) {
            for(int row = 0; row < 4; ++row) {
               this.drawItemRowHighlighted(g, this.textX, this.listY + row * this.rowHeight + 7 - 7, row, this.game.party.bag.medicines[this.pageOffset + row].name, this.iconSheet, 6, "" + this.game.party.bag.medicines[this.pageOffset + row].count);
            }
         } else {
            for(int row = 0; row < this.game.party.bag.medicines.length; ++row) {
               this.drawItemRowHighlighted(g, this.textX, this.listY + row * this.rowHeight + 7 - 7, row, this.game.party.bag.medicines[this.pageOffset + row].name, this.iconSheet, 6, "" + this.game.party.bag.medicines[this.pageOffset + row].count);
            }
         }

         // Scroll arrows follow the same rule as the item lists.
         if (this.pageOffset > 0) {
            GameUtil.drawRegion(g, this.frameImages[9], 115, this.panelTopY + 65 - 18 - 12, 0, 0, this.frameImages[9].getWidth() / 2, this.frameImages[9].getHeight(), 20);
         }

         GameUtil.drawRegion(g, this.frameImages[9], 115, this.panelTopY + 154 - 18 + 12, this.frameImages[9].getWidth() / 2, 0, this.frameImages[9].getWidth() / 2, this.frameImages[9].getHeight(), 36);
         if (this.descriptionLines != null) {
            g.setClip(this.panelX, textY, this.panelWidth, 20);
            g.setColor(0);
            g.drawString(this.descriptionLines[this.scrollIndex], 120, textY + this.scrollOffset, 17);
            if (this.scrollIndex < this.descriptionLines.length - 1) {
               g.drawString(this.descriptionLines[this.scrollIndex + 1], 120, textY + 20 + this.scrollOffset, 17);
            } else if (this.scrollIndex == this.descriptionLines.length - 1) {
               g.drawString(this.descriptionLines[0], 120, textY + 20 + this.scrollOffset, 17);
            }
         }

         if (this.subState == 0) {
            ++this.animTimer;
            if (this.animTimer > 20) {
               --this.scrollOffset;
               if (this.scrollOffset < -20) {
                  ++this.scrollIndex;
                  this.animTimer = 0;
                  this.scrollOffset = 0;
                  if (this.scrollIndex > this.descriptionLines.length - 1) {
                     this.scrollIndex = 0;
                  }
               }
            }
         }

         // Resets the clip to the full 240 x 320 screen before the overlays.
         g.setClip(0, 0, 240, 320);
         if (this.subState == 1 || this.subState == 2 || this.subState == 4) {
            this.drawMenuList(g, actionLabels.length, this.cursor, actionLabels);
         }

         if (this.subState == 2 || this.subState == 4) {
            this.paintTargetPicker(g);
         }

         if (this.subState == 3) {
            this.paintConfirmBox(g);
         }

         // Types 2 and 3 skip the bars and show the 不能使用 popup in black. All other medicines show
         // stat bars: one row for the picked member when target is 0, otherwise one row per
         // member.
         if (this.subState == 4) {
            if (this.game.party.bag.medicines[this.selectedRow + this.pageOffset].type != 2 && this.game.party.bag.medicines[this.selectedRow + this.pageOffset].type != 3) {
               try {
                  if (this.game.party.bag.medicines[this.selectedRow + this.pageOffset].target == 0) {
                     // cursorPos is passed as the party index, so the single row shows the member
                     // chosen in the picker.
                     this.paintStatBars(g, 1, this.cursorPos);
                     break;
                  }

                  this.paintStatBars(g, this.game.party.members.length, 0);
                  return;
               } catch (Exception e) {
                  // The stack trace is printed and the frame ends without the popup below.
                  e.printStackTrace();
                  break;
               }
            }

            // The popup for types 2 and 3 grows the same way as the bag result popup.
            if (this.animTimer >= 136) {
               this.animTimer = 136;
            } else {
               this.animTimer += 10;
            }

            int popupWidth = this.animTimer + 40;
            GameUtil.resetClip(g);
            GameUtil.drawPanel(g, this.frameImages, 8079122, 120 - popupWidth / 2, 145, popupWidth, 30);
            g.setColor(0);
            g.drawString("不能使用", 120, 150, 17);
            return;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Battle-card tab: the same row layout as the medicine list. Each card's cardId doubles as its
    * icon cell, and its count fills the right column. A null battleCards draws the frames only.
    */
   private void paintCardPage(Graphics g) {
      int textY = this.descY;
      g.setColor(16777215);
      g.drawRect(this.panelLeftX + 7, this.panelTopY + 32, 162, 117);
      g.drawRect(this.panelLeftX + 7, this.panelTopY + 26 + 32 + 91, 162, 31);

      for(int row = 0; row < 4; ++row) {
         GameUtil.drawBox(g, this.textX, this.listY + row * this.rowHeight + 7 - 7, 20, 20, 2627604, 4529943, 16627763, 4529943);
         GameUtil.drawBox(g, this.textX + 16 + 4 + 2, this.listY + row * this.rowHeight + 7 - 7, 79, 20, 10117927, 4529943, 16627763, 4529943);
         GameUtil.drawBox(g, this.textX + 16 + 4 + 2 + 75 + 4 + 2, this.listY + row * this.rowHeight + 7 - 7, 38, 20, 10117927, 4529943, 16627763, 4529943);
      }

      g.setColor(11906737);
      g.drawImage(this.uiImages[11], this.panelLeftX + 9, this.panelTopY + 153, 0);
      if (this.game.party.bag.battleCards == null) {
         return;
      }

      // At most four rows from pageOffset; the update handler keeps pageOffset within length - 4.
      if (this.game.party.bag.battleCards.length > 4) {
         for(int row = 0; row < 4; ++row) {
            this.drawItemRowHighlighted(g, this.textX, this.listY + row * this.rowHeight + 7 - 7, row, this.game.party.bag.battleCards[this.pageOffset + row].displayName, this.iconSheet, this.game.party.bag.battleCards[this.pageOffset + row].cardId, "" + this.game.party.bag.battleCards[this.pageOffset + row].count);
         }
      } else {
         for(int row = 0; row < this.game.party.bag.battleCards.length; ++row) {
            this.drawItemRowHighlighted(g, this.textX, this.listY + row * this.rowHeight + 7 - 7, row, this.game.party.bag.battleCards[this.pageOffset + row].displayName, this.iconSheet, this.game.party.bag.battleCards[this.pageOffset + row].cardId, "" + this.game.party.bag.battleCards[this.pageOffset + row].count);
         }
      }

      // Scroll arrows follow the same rule as the bag lists.
      if (this.pageOffset > 0) {
         GameUtil.drawRegion(g, this.frameImages[9], 115, this.panelTopY + 65 - 18 - 12, 0, 0, this.frameImages[9].getWidth() / 2, this.frameImages[9].getHeight(), 20);
      }

      GameUtil.drawRegion(g, this.frameImages[9], 115, this.panelTopY + 154 - 18 + 12, this.frameImages[9].getWidth() / 2, 0, this.frameImages[9].getWidth() / 2, this.frameImages[9].getHeight(), 36);
      if (this.descriptionLines != null) {
         g.setClip(this.panelX, textY, this.panelWidth, 20);
         g.setColor(0);
         g.drawString(this.descriptionLines[this.scrollIndex], 120, textY + this.scrollOffset, 17);
         if (this.scrollIndex < this.descriptionLines.length - 1) {
            g.drawString(this.descriptionLines[this.scrollIndex + 1], 120, textY + 20 + this.scrollOffset, 17);
         } else if (this.scrollIndex == this.descriptionLines.length - 1) {
            g.drawString(this.descriptionLines[0], 120, textY + 20 + this.scrollOffset, 17);
         }
      }

      // The ticker advances only while subState is 0.
      if (this.subState == 0) {
         ++this.animTimer;
         if (this.animTimer > 20) {
            --this.scrollOffset;
            if (this.scrollOffset < -20) {
               ++this.scrollIndex;
               this.animTimer = 0;
               this.scrollOffset = 0;
               if (this.scrollIndex > this.descriptionLines.length - 1) {
                  this.scrollIndex = 0;
               }
            }
         }
      }

   }

   /**
    * Quest tab: four fixed rows whose status text and icon (cell 16 for 完, 17 for 未完) come from
    * the game's quest flags, followed by the ticker. Names come from
    * GameText.questNames[pageOffset + row].
    */
   private void paintQuestPage(Graphics g) {
      int textY = this.descY;
      g.setColor(16777215);
      g.drawRect(this.panelLeftX + 7, this.panelTopY + 32, 162, 117);
      g.drawRect(this.panelLeftX + 7, this.panelTopY + 26 + 32 + 91, 162, 31);

      for(int row = 0; row < 4; ++row) {
         GameUtil.drawBox(g, this.textX, this.listY + row * this.rowHeight + 7 - 7, 20, 20, 2627604, 4529943, 16627763, 4529943);
         GameUtil.drawBox(g, this.textX + 16 + 4 + 2, this.listY + row * this.rowHeight + 7 - 7, 79, 20, 10117927, 4529943, 16627763, 4529943);
         GameUtil.drawBox(g, this.textX + 16 + 4 + 2 + 75 + 4 + 2, this.listY + row * this.rowHeight + 7 - 7, 38, 20, 10117927, 4529943, 16627763, 4529943);
      }

      for(int row = 0; row < 4; ++row) {
         String status = "";
         int icon = 0;
         switch(row) {
         // Row 0 is always shown as 未完.
         case 0:
            status = "未完";
            icon = 17;
            break;
         // Row 1 shows 完 when questOneDone is set and no follow-up is pending, meaning
         // questOneFollowUp is false or questOneFollowUpDone is true. A pending follow-up, or an
         // unfinished quest, shows 未完.
         case 1:
            if (this.game.questOneDone) {
               if (this.game.questOneFollowUp && !this.game.questOneFollowUpDone) {
                  if (this.game.questOneFollowUpDone) {
                     status = "完";
                     icon = 16;
                  } else {
                     status = "未完";
                     icon = 17;
                  }
               } else {
                  status = "完";
                  icon = 16;
               }
            } else {
               status = "未完";
               icon = 17;
            }
            break;
         // Rows 2 and 3 each follow a single done flag.
         case 2:
            if (this.game.questTwoDone) {
               status = "完";
               icon = 16;
            } else {
               status = "未完";
               icon = 17;
            }
            break;
         case 3:
            if (this.game.questThreeDone) {
               status = "完";
               icon = 16;
            } else {
               status = "未完";
               icon = 17;
            }
            break;
         default:
            break;
         }

         // The status string fills the count column, and the icon cell comes from the switch
         // above.
         this.drawItemRowHighlighted(g, this.textX, this.listY + row * this.rowHeight + 7 - 7, row, GameText.questNames[this.pageOffset + row], this.iconSheet, icon, status);
      }

      g.drawImage(this.uiImages[11], this.panelLeftX + 9, this.panelTopY + 153, 0);
      if (this.descriptionLines != null) {
         g.setClip(this.panelX, textY, this.panelWidth, 20);
         g.setColor(0);
         g.drawString(this.descriptionLines[this.scrollIndex], 120, textY + this.scrollOffset, 17);
         if (this.scrollIndex < this.descriptionLines.length - 1) {
            g.drawString(this.descriptionLines[this.scrollIndex + 1], 120, textY + 20 + this.scrollOffset, 17);
         } else if (this.scrollIndex == this.descriptionLines.length - 1) {
            g.drawString(this.descriptionLines[0], 120, textY + 20 + this.scrollOffset, 17);
         }

         // This ticker advances in every state, unlike those on the bag and card tabs.
         ++this.animTimer;
         if (this.animTimer > 20) {
            --this.scrollOffset;
            if (this.scrollOffset < -20) {
               ++this.scrollIndex;
               this.animTimer = 0;
               this.scrollOffset = 0;
               if (this.scrollIndex > this.descriptionLines.length - 1) {
                  this.scrollIndex = 0;
               }
            }
         }
      }

   }

   /**
    * Party tab: one row per member with a 战斗 or 待命 label based on battleSlot, and two icons per
    * member. Below them comes either the ticker (partyState 0) or a refusal popup (partyState
    * 1-3).
    */
   private void paintPartyPage(Graphics g) {
      int textY = this.descY;
      GameUtil.resetClip(g);
      g.setColor(16777215);
      g.drawRect(this.panelLeftX + 7, this.panelTopY + 32, 162, 117);
      g.drawRect(this.panelLeftX + 7, this.panelTopY + 26 + 32 + 91, 162, 31);

      // Every member gets a row; there is no paging on this tab.
      for(int row = 0; row < this.game.party.members.length; ++row) {
         GameUtil.drawBox(g, this.textX - 20 + 16 + 4 + 2, this.listY + row * this.rowHeight, 99, 20, 10117927, 4529943, 16627763, 4529943);
         GameUtil.drawBox(g, this.textX + 16 + 4 + 2 + 75 + 4 + 2, this.listY + row * this.rowHeight, 38, 20, 10117927, 4529943, 16627763, 4529943);
      }

      GameUtil.resetClip(g);

      for(int row = 0; row < this.game.party.members.length; ++row) {
         // A member whose battleSlot is not -1 holds a battle slot and is labelled 战斗; the others
         // are labelled 待命.
         if (this.game.party.battleSlot(this.game.party.members[row]) != -1) {
            this.drawRowLabel(g, this.textX - 20 + 16 + 4 + 2, this.listY + row * this.rowHeight, row, "战斗");
         } else {
            this.drawRowLabel(g, this.textX - 20 + 16 + 4 + 2, this.listY + row * this.rowHeight, row, "待命");
         }
      }

      g.drawImage(this.uiImages[11], this.panelLeftX + 9, this.panelTopY + 153, 0);

      for(int row = 0; row < this.game.party.members.length; ++row) {
         // The first icon is clipped from uiImages[4] for members[pageOffset + row], and the
         // second comes from uiImages[10] for members[row]. pageOffset is 0 here, because the tab
         // change resets it and the party handlers never change it.
         g.setClip(this.panelLeftX + 21, this.panelTopY + 51 + row * 22, this.uiImages[4].getWidth(), this.uiImages[4].getHeight() / 4);
         g.drawImage(this.uiImages[4], this.panelLeftX + 21, this.panelTopY + 51 + row * 22 - this.game.party.members[this.pageOffset + row] * this.uiImages[4].getHeight() / 4, 0);
         GameUtil.drawRegion(g, this.uiImages[10], this.panelLeftX + 38 + this.uiImages[4].getWidth() + 5, this.panelTopY + 52 + row * 22, 0, this.game.party.members[row] * this.uiImages[10].getHeight() / 4, this.uiImages[10].getWidth(), this.uiImages[10].getHeight() / 4, 17);
      }

      // partyState 0 shows the member description; states 1-3 replace it with a message.
      if (this.partyState == 0) {
         if (this.descriptionLines != null) {
            g.setClip(this.panelX, textY, this.panelWidth, 20);
            g.setColor(0);
            g.drawString(this.descriptionLines[this.scrollIndex], 120, textY + this.scrollOffset, 17);
            if (this.scrollIndex < this.descriptionLines.length - 1) {
               g.drawString(this.descriptionLines[this.scrollIndex + 1], 120, textY + 20 + this.scrollOffset, 17);
            } else if (this.scrollIndex == this.descriptionLines.length - 1) {
               g.drawString(this.descriptionLines[0], 120, textY + 20 + this.scrollOffset, 17);
            }
         }

         ++this.animTimer;
         if (this.animTimer > 20) {
            --this.scrollOffset;
            if (this.scrollOffset < -20) {
               ++this.scrollIndex;
               this.animTimer = 0;
               this.scrollOffset = 0;
               if (this.scrollIndex > this.descriptionLines.length - 1) {
                  this.scrollIndex = 0;
               }
            }
         }
      }

      // Each message popup grows like the bag result popup, with width animTimer + 40. animTimer
      // is not reset when the state is entered, so the popup starts from whatever count the ticker
      // had reached.
      if (this.partyState == 1) {
         if (this.animTimer >= 136) {
            this.animTimer = 136;
         } else {
            this.animTimer += 10;
         }

         int popupWidth = this.animTimer + 40;
         GameUtil.resetClip(g);
         GameUtil.drawPanel(g, this.frameImages, 8079122, 120 - popupWidth / 2, 145, popupWidth, 30);
         // White text here, unlike the black text of the bag refusal popup.
         g.setColor(16777215);
         g.drawString("队伍不能超过三人", 120, 150, 17);
      } else if (this.partyState == 2) {
         if (this.animTimer >= 136) {
            this.animTimer = 136;
         } else {
            this.animTimer += 10;
         }

         int popupWidth = this.animTimer + 40;
         GameUtil.resetClip(g);
         GameUtil.drawPanel(g, this.frameImages, 8079122, 120 - popupWidth / 2, 145, popupWidth, 30);
         g.setColor(16777215);
         g.drawString("主角不能离队", 120, 150, 17);
      } else if (this.partyState == 3) {
         if (this.animTimer >= 136) {
            this.animTimer = 136;
         } else {
            this.animTimer += 10;
         }

         int popupWidth = this.animTimer + 40;
         GameUtil.resetClip(g);
         GameUtil.drawPanel(g, this.frameImages, 8079122, 120 - popupWidth / 2, 145, popupWidth, 30);
         g.setColor(16777215);
         g.drawString("队伍最少留一人", 120, 150, 17);
      }

   }

   /**
    * Each row has three 52x4 outlined bars with fills of at most 51 px. Red is life over getMaxHp,
    * blue is 霸气 over getMaxMp, and green is 怒气 over a fixed 100. For example, life 40 of 80
    * fills 51 * 40 / 80 = 25 px. A zero maximum throws ArithmeticException.
    */
   private void paintStatBars(Graphics g, int rows, int memberIndex) {
      // Each row is a quarter of uiImages[10] plus 7 px tall. A 64 px image, for example, gives 23
      // px rows, and three rows make a 3 * 23 + 20 = 89 px panel.
      int lineHeight = this.uiImages[10].getHeight() / 4 + 7;
      int boxHeight = lineHeight * rows + 20;
      int top = 160 - boxHeight / 2 + 10;
      GameUtil.drawPanel(g, this.frameImages, 8079122, 45, 160 - boxHeight / 2, 150, boxHeight);
      // A single row shows members[memberIndex]. The loop below shows members[0] to members[rows -
      // 1] in party order and does not use memberIndex.
      if (rows == 1) {
         GameUtil.drawRegion(g, this.uiImages[10], 60, top, 0, this.uiImages[10].getHeight() * this.game.party.members[memberIndex] / 4, this.uiImages[10].getWidth(), this.uiImages[10].getHeight() / 4, 20);
         g.setColor(0);
         g.drawRect(60 + this.uiImages[10].getWidth() + 10, top, 52, 4);
         g.drawRect(60 + this.uiImages[10].getWidth() + 10, top + 7, 52, 4);
         g.drawRect(60 + this.uiImages[10].getWidth() + 10, top + 14, 52, 4);
         // Each fill starts 1 px inside its 52 px outline and is 3 px tall.
         g.setColor(16711680);
         g.fillRect(61 + this.uiImages[10].getWidth() + 10, top + 1, 51 * this.game.party.getHp(this.game.party.members[memberIndex]) / this.game.party.getMaxHp(this.game.party.members[memberIndex]), 3);
         g.setColor(255);
         g.fillRect(61 + this.uiImages[10].getWidth() + 10, top + 1 + 7, 51 * this.game.party.getMp(this.game.party.members[memberIndex]) / this.game.party.getMaxMp(this.game.party.members[memberIndex]), 3);
         g.setColor(65280);
         // Rage 100 fills all 51 px, and rage 50 fills 25.
         g.fillRect(61 + this.uiImages[10].getWidth() + 10, top + 1 + 14, 51 * this.game.party.getRage(this.game.party.members[memberIndex]) / 100, 3);
         return;
      }

      for(int row = 0; row < rows; ++row) {
         GameUtil.drawRegion(g, this.uiImages[10], 60, top + lineHeight * row, 0, this.uiImages[10].getHeight() * this.game.party.members[row] / 4, this.uiImages[10].getWidth(), this.uiImages[10].getHeight() / 4, 20);
         g.setColor(0);
         g.drawRect(60 + this.uiImages[10].getWidth() + 10, top + lineHeight * row, 52, 4);
         g.drawRect(60 + this.uiImages[10].getWidth() + 10, top + 7 + lineHeight * row, 52, 4);
         g.drawRect(60 + this.uiImages[10].getWidth() + 10, top + 14 + lineHeight * row, 52, 4);
         g.setColor(16711680);
         g.fillRect(61 + this.uiImages[10].getWidth() + 10, top + 1 + lineHeight * row, 51 * this.game.party.getHp(this.game.party.members[row]) / this.game.party.getMaxHp(this.game.party.members[row]), 3);
         g.setColor(255);
         g.fillRect(61 + this.uiImages[10].getWidth() + 10, top + 1 + 7 + lineHeight * row, 51 * this.game.party.getMp(this.game.party.members[row]) / this.game.party.getMaxMp(this.game.party.members[row]), 3);
         g.setColor(65280);
         g.fillRect(61 + this.uiImages[10].getWidth() + 10, top + 1 + 14 + lineHeight * row, 51 * this.game.party.getRage(this.game.party.members[row]) / 100, 3);
      }

   }

   /**
    * Shows two consecutive members' names with the highlight on cursorPos. With cursorSide 0 the
    * highlight is on the upper row and the next member is below; with cursorSide 1 it is on the
    * lower row and the previous member is above. A one-member party uses only the upper row.
    */
   private void paintTargetPicker(Graphics g) {
      // The panel spans x 45-195 and y 105-215; the names sit at y 138 and 165, and the highlight
      // boxes at 133 and 160.
      GameUtil.drawPanel(g, this.frameImages, 8079122, 120 - this.popupWidth / 2, 105, this.popupWidth, 110);
      g.setColor(0);
      g.drawString("选择人物", 120, 110, 17);
      g.drawString("确定", 120 - this.popupWidth / 2 + 5, 210, 36);
      g.drawString("取消", 120 + this.popupWidth / 2 - 5, 210, 40);
      // The highlight starts at 120 - 150 / 3 = 70 and is (150 * 2) / 3 = 100 px wide, so it is
      // centred on x 120.
      int highlightX = 120 - this.popupWidth / 3;
      if (this.cursorSide == 0) {
         GameUtil.drawBox(g, highlightX, 133, (this.popupWidth << 1) / 3, 25, 8079122, 8079122, 3610932, 3610932);
         GameUtil.drawOutlinedText(g, this.game.party.names[this.game.party.members[this.cursorPos]], 120, 138, 7546642, 16777215, 17);
         // The member below is read only when the party has more than one member.
         if (this.game.party.members.length > 1) {
            g.setColor(0);
            g.drawString(this.game.party.names[this.game.party.members[this.cursorPos + 1]], 120, 165, 17);
         }
      } else if (this.cursorSide == 1) {
         GameUtil.drawBox(g, highlightX, 160, (this.popupWidth << 1) / 3, 25, 8079122, 8079122, 3610932, 3610932);
         g.setColor(0);
         g.drawString(this.game.party.names[this.game.party.members[this.cursorPos - 1]], 120, 138, 17);
         GameUtil.drawOutlinedText(g, this.game.party.names[this.game.party.members[this.cursorPos]], 120, 165, 7546642, 16777215, 17);
      }

   }

   /**
    * Sell confirmation box: the item or medicine name, the quantity as count/stack, the unit price
    * and the total, with confirm and cancel hints. page and subPage decide which list it reads.
    */
   private void paintConfirmBox(Graphics g) {
      GameUtil.resetClip(g);
      GameUtil.drawPanel(g, this.frameImages, 8079122, 60, 93, 120, 125);
      // On tab 2, subPages 1-3 sell from `items` and subPages 0 and 4 sell from bag.medicines.
      if (this.page == 2) {
         if (this.subPage != 0 && this.subPage != 4) {
            GameUtil.drawBox(g, 70, 110, 100, 27, 10117927, 4529943, 16627763, 4529943);
            GameUtil.drawOutlinedText(g, this.items[this.selectedRow + this.pageOffset].title, 120, 113, 7546642, 16777215, 17);
            GameUtil.drawBox(g, 70, 137, 100, 27, 10117927, 4529943, 16627763, 4529943);
            // count is the quantity chosen with up and down, and countMatching supplies the stack
            // size after the slash.
            GameUtil.drawOutlinedText(g, "" + this.count + "/" + this.countMatching(this.selectedRow + this.pageOffset), 117, 140, 7546642, 16777215, 24);
            // The top half of frameImages[5] at x 77 appears only while count is above 1, the case
            // where up can still lower it. The bottom half at x 120 is always drawn.
            if (this.count > 1) {
               GameUtil.drawRegion(g, this.frameImages[5], 77, 143, this.frameImages[5].getWidth() / 2, 0, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, 20);
            }

            GameUtil.drawRegion(g, this.frameImages[5], 120, 143, this.frameImages[5].getWidth() / 2, this.frameImages[5].getHeight() >> 1, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, 20);
            GameUtil.drawBox(g, 130, 140, 35, 20, 8079122, 4529943, 16627763, 4529943);
            // The unit price is price / 4. The total is computed from the product, so it can
            // differ from unit × count: price 10 with count 3 shows unit 2 but a total of 30 /
            // 4 = 7.
            GameUtil.drawOutlinedText(g, "" + this.items[this.selectedRow + this.pageOffset].price / 4, 160, 142, 7546642, 16777215, 24);
            GameUtil.drawBox(g, 70, 164, 100, 27, 10117927, 4529943, 16627763, 4529943);
            GameUtil.drawOutlinedText(g, "总价：", 77, 167, 7546642, 16777215, 20);
            GameUtil.drawOutlinedText(g, "" + this.items[this.selectedRow + this.pageOffset].price * this.count / 4, 165, 167, 7546642, 16777215, 24);
            GameUtil.drawOutlinedText(g, "确定", 70, 195, 7546642, 16777215, 20);
            GameUtil.drawOutlinedText(g, "取消", 170, 195, 7546642, 16777215, 24);
            return;
         }

         GameUtil.drawBox(g, 70, 110, 100, 27, 10117927, 4529943, 16627763, 4529943);
         GameUtil.drawOutlinedText(g, this.game.party.bag.medicines[this.selectedRow + this.pageOffset].name, 120, 113, 7546642, 16777215, 17);
         GameUtil.drawBox(g, 70, 137, 100, 27, 10117927, 4529943, 16627763, 4529943);
         // medicineCount gives the stack size shown for the medicine entry.
         GameUtil.drawOutlinedText(g, "" + this.count + "/" + this.medicineCount(this.selectedRow + this.pageOffset), 117, 140, 7546642, 16777215, 24);
         if (this.count > 1) {
            GameUtil.drawRegion(g, this.frameImages[5], 77, 143, this.frameImages[5].getWidth() / 2, 0, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, 20);
         }

         GameUtil.drawRegion(g, this.frameImages[5], 120, 143, this.frameImages[5].getWidth() / 2, this.frameImages[5].getHeight() >> 1, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, 20);
         GameUtil.drawBox(g, 130, 140, 35, 20, 8079122, 4529943, 16627763, 4529943);
         // Medicines are priced the same way from price: a unit of price / 4 and a total of
         // price * count / 4.
         GameUtil.drawOutlinedText(g, "" + this.game.party.bag.medicines[this.selectedRow + this.pageOffset].price / 4, 160, 142, 7546642, 16777215, 24);
         GameUtil.drawBox(g, 70, 164, 100, 27, 10117927, 4529943, 16627763, 4529943);
         GameUtil.drawOutlinedText(g, "总价：", 77, 167, 7546642, 16777215, 20);
         GameUtil.drawOutlinedText(g, "" + this.game.party.bag.medicines[this.selectedRow + this.pageOffset].price * this.count / 4, 165, 167, 7546642, 16777215, 24);
         GameUtil.drawOutlinedText(g, "确定", 70, 195, 7546642, 16777215, 20);
         GameUtil.drawOutlinedText(g, "取消", 170, 195, 7546642, 16777215, 24);
         return;
      }

      if (this.page == 1) {
         GameUtil.drawBox(g, 70, 110, 100, 27, 10117927, 4529943, 16627763, 4529943);
         GameUtil.drawOutlinedText(g, this.items[this.selectedRow + this.pageOffset].title, 120, 113, 7546642, 16777215, 17);
         GameUtil.drawBox(g, 70, 137, 100, 27, 10117927, 4529943, 16627763, 4529943);
         GameUtil.drawOutlinedText(g, "" + this.count + "/" + this.countMatching(this.selectedRow + this.pageOffset), 117, 140, 7546642, 16777215, 24);
         if (this.count > 1) {
            GameUtil.drawRegion(g, this.frameImages[5], 77, 143, this.frameImages[5].getWidth() / 2, 0, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, 20);
         }

         GameUtil.drawRegion(g, this.frameImages[5], 120, 143, this.frameImages[5].getWidth() / 2, this.frameImages[5].getHeight() >> 1, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, 20);
         GameUtil.drawBox(g, 130, 140, 35, 20, 8079122, 4529943, 16627763, 4529943);
         GameUtil.drawOutlinedText(g, "" + this.items[this.selectedRow + this.pageOffset].price / 4, 160, 142, 7546642, 16777215, 24);
         GameUtil.drawBox(g, 70, 164, 100, 27, 10117927, 4529943, 16627763, 4529943);
         GameUtil.drawOutlinedText(g, "总价：", 77, 167, 7546642, 16777215, 20);
         GameUtil.drawOutlinedText(g, "" + this.items[this.selectedRow + this.pageOffset].price * this.count / 4, 165, 167, 7546642, 16777215, 24);
         GameUtil.drawOutlinedText(g, "确定", 70, 195, 7546642, 16777215, 20);
         GameUtil.drawOutlinedText(g, "取消", 170, 195, 7546642, 16777215, 24);
      }

   }

   /**
    * Returns the count field of the first entry sharing the item's id and enchant. That field is
    * shown as the stack size in the bag list. Returns 0 when there is no match.
    */
   private int countMatching(int index) {
      // The first match may be the item itself, since the scan starts at 0. For example, with
      // items [A (id 4, enchant 0), B (id 4, enchant 1)], index 1 returns B's count because A's
      // enchant differs.
      int id = this.items[index].id;
      int enchant = this.items[index].enchant;
      int result = 0;
      if (this.items != null) {
         for(int n = 0; n < this.items.length; ++n) {
            if (this.items[n].id == id && this.items[n].enchant == enchant) {
               return this.items[n].count;
            }
         }

         return result;
      }

      return result;
   }

   /**
    * Returns the count of the first medicine sharing this medicine's id, not the id itself, or 0
    * when there is none.
    */
   private int medicineCount(int index) {
      // Because the match is by id alone, a medicine's own count is returned unless an earlier
      // entry shares its id.
      int id = this.game.party.bag.medicines[index].id;
      int result = 0;
      if (this.game.party.bag.medicines != null) {
         for(int n = 0; n < this.game.party.bag.medicines.length; ++n) {
            if (this.game.party.bag.medicines[n].id == id) {
               return this.game.party.bag.medicines[n].count;
            }
         }

         return result;
      }

      return result;
   }

   /**
    * row is compared with selectedSlot to pick the fill. Only the right-hand count column gets
    * text, the label.
    */
   private void drawRowLabel(Graphics g, int x, int y, int row, String label) {
      // An unselected row uses fill 10117927 with 16114458 text; the selected row swaps to fill
      // 16114458 with black text.
      if (this.selectedSlot != row) {
         GameUtil.resetClip(g);
         GameUtil.drawBox(g, x + 15 + 3 + 2 - 20, y, 99, 20, 10117927, 4529943, 16627763, 4529943);
         // A null label leaves the right column blank.
         if (label != null) {
            GameUtil.resetClip(g);
            GameUtil.drawBox(g, x + 15 + 3 + 2 + 95 + 4 + 2 - 20, y, 38, 20, 10117927, 4529943, 16627763, 4529943);
            g.setColor(16114458);
            g.drawString("" + label, x + 15 + 4 + 2 + 95 + 4 + 2 + 19 - 20, y + 2, 17);
            g.setClip(0, 0, 240, 320);
         }
      } else {
         GameUtil.resetClip(g);
         GameUtil.drawBox(g, x + 15 + 3 + 2 - 20, y, 99, 20, 16114458, 4529943, 16627763, 4529943);
         if (label != null) {
            GameUtil.resetClip(g);
            GameUtil.drawBox(g, x + 15 + 3 + 2 + 95 + 4 + 2 - 20, y, 38, 20, 16114458, 4529943, 16627763, 4529943);
            g.setColor(0);
            g.drawString("" + label, x + 15 + 4 + 2 + 95 + 4 + 2 + 19 - 20, y + 2, 17);
            g.setClip(0, 0, 240, 320);
         }
      }

   }

   /**
    * row is compared with selectedSlot, and iconCell picks a 15 px cell of icons. The title is
    * centred at x + 60 and the count at x + 119, each in its own box.
    */
   private void drawItemRow(Graphics g, int x, int y, int row, String title, Image icons, int iconCell, String countText) {
      // Each branch resets the clip before every box because the icon draw leaves a 15 x 16 clip
      // set. The final setClip restores the full screen.
      if (this.selectedSlot != row) {
         GameUtil.resetClip(g);
         GameUtil.drawBox(g, x, y, 20, 20, 2627604, 4529943, 16627763, 4529943);
         g.setClip(x + 2, y + 2, 15, 16);
         // Cell n is shown by moving the sheet n * 15 px left under the clip; cell 6, for example,
         // shows sheet columns 90-104.
         g.drawImage(icons, x + 2 - iconCell * 15, y + 2, 0);
         GameUtil.resetClip(g);
         GameUtil.drawBox(g, x + 15 + 4 + 3, y, 79, 20, 10117927, 4529943, 16627763, 4529943);
         // The title is red whether or not the row is selected; only the box fills change.
         g.setColor(16711680);
         g.drawString(title, x + 15 + 4 + 2 + 39, y + 2, 17);
         // A null countText draws no count box at all.
         if (countText != null) {
            GameUtil.resetClip(g);
            GameUtil.drawBox(g, x + 15 + 4 + 2 + 75 + 4 + 3, y, 38, 20, 10117927, 4529943, 16627763, 4529943);
            g.setColor(16711680);
            g.drawString("" + countText, x + 15 + 4 + 2 + 75 + 4 + 2 + 19, y + 2, 17);
            g.setClip(0, 0, 240, 320);
         }
      } else {
         GameUtil.resetClip(g);
         GameUtil.drawBox(g, x, y, 20, 20, 2627604, 4529943, 16627763, 4529943);
         g.setClip(x + 2, y + 2, 15, 16);
         g.drawImage(icons, x + 2 - iconCell * 15, y + 2, 0);
         GameUtil.resetClip(g);
         GameUtil.drawBox(g, x + 15 + 4 + 3, y, 79, 20, 16114458, 4529943, 16627763, 4529943);
         g.setColor(16711680);
         g.drawString(title, x + 15 + 4 + 2 + 39, y + 2, 17);
         if (countText != null) {
            GameUtil.resetClip(g);
            GameUtil.drawBox(g, x + 15 + 4 + 2 + 75 + 4 + 3, y, 38, 20, 16114458, 4529943, 16627763, 4529943);
            g.setColor(16711680);
            g.drawString("" + countText, x + 15 + 4 + 2 + 75 + 4 + 2 + 19, y + 2, 17);
            g.setClip(0, 0, 240, 320);
         }
      }

   }

   /**
    * Same layout as drawItemRow with a different palette. Unselected rows use 16114458 text on
    * 10117927 boxes; the selected row gets 16114458 boxes with a 4529943 title and a black count.
    * drawItemRow is called only for enchanted bag items, and every other list row comes through
    * here.
    */
   private void drawItemRowHighlighted(Graphics g, int x, int y, int row, String title, Image icons, int iconCell, String countText) {
      if (this.selectedSlot != row) {
         GameUtil.resetClip(g);
         GameUtil.drawBox(g, x, y, 20, 20, 2627604, 4529943, 16627763, 4529943);
         g.setClip(x + 2, y + 2, 15, 16);
         g.drawImage(icons, x + 2 - iconCell * 15, y + 2, 0);
         GameUtil.resetClip(g);
         GameUtil.drawBox(g, x + 15 + 4 + 3, y, 79, 20, 10117927, 4529943, 16627763, 4529943);
         g.setColor(16114458);
         g.drawString(title, x + 15 + 4 + 2 + 39, y + 2, 17);
         if (countText != null) {
            GameUtil.resetClip(g);
            GameUtil.drawBox(g, x + 15 + 4 + 2 + 75 + 4 + 3, y, 38, 20, 10117927, 4529943, 16627763, 4529943);
            g.setColor(16114458);
            g.drawString("" + countText, x + 15 + 4 + 2 + 75 + 4 + 2 + 19, y + 2, 17);
            g.setClip(0, 0, 240, 320);
         }
      } else {
         GameUtil.resetClip(g);
         GameUtil.drawBox(g, x, y, 20, 20, 2627604, 4529943, 16627763, 4529943);
         g.setClip(x + 2, y + 2, 15, 16);
         g.drawImage(icons, x + 2 - iconCell * 15, y + 2, 0);
         GameUtil.resetClip(g);
         GameUtil.drawBox(g, x + 15 + 4 + 3, y, 79, 20, 16114458, 4529943, 16627763, 4529943);
         g.setColor(4529943);
         g.drawString(title, x + 15 + 4 + 2 + 39, y + 2, 17);
         if (countText != null) {
            GameUtil.resetClip(g);
            GameUtil.drawBox(g, x + 15 + 4 + 2 + 75 + 4 + 3, y, 38, 20, 16114458, 4529943, 16627763, 4529943);
            g.setColor(0);
            g.drawString("" + countText, x + 15 + 4 + 2 + 75 + 4 + 2 + 19, y + 2, 17);
            g.setClip(0, 0, 240, 320);
         }
      }

   }

   private void drawMenuList(Graphics g, int lineCount, int selected, String[] labels) {
      int boxHeight = lineCount * 25 + 15;
      int top = 160 - boxHeight / 2 + 5;
      ++this.pulseFrame;
      if (this.pulseFrame > 5) {
         this.pulseFrame = 0;
      }

      GameUtil.drawPanel(g, this.frameImages, 8079122, 45, 160 - boxHeight / 2, 150, boxHeight);

      // The selected line is drawn in 16770816 and the others in 3150639.
      for(int line = 0; line < lineCount; ++line) {
         if (selected != line) {
            g.setColor(3150639);
         } else {
            g.setColor(16770816);
         }

         g.drawString(labels[line], 120, top + 25 * line + 5, 17);
      }

   }

   /**
    * Input handler for the current tab. Each branch reads BattleHost's static key flags and clears
    * them after acting. After the local clearKeys, every later key check in the same call sees no
    * key, so one call acts on at most the first key it handles.
    */
   public final void update() {
      switch(this.page) {
      case 0:
         switch(this.menuMode) {
         case 0:
            // Up and down cycle the viewed character with wrap-around; with three members, up from
            // index 0 goes to 2.
            if (BattleHost.keyUp) {
               BattleHost.clearKeys();
               --this.characterIndex;
               if (this.characterIndex < 0) {
                  this.characterIndex = this.game.party.members.length - 1;
               }
            }

            if (BattleHost.keyDown) {
               BattleHost.clearKeys();
               ++this.characterIndex;
               if (this.characterIndex > this.game.party.members.length - 1) {
                  this.characterIndex = 0;
               }
            }

            // resetScroll sets descriptionLines to null, so it must run before the new description
            // is assigned.
            if (BattleHost.keyLeft) {
               BattleHost.clearKeys();
               this.resetScroll();
               this.selectedSlot = 0;
               this.page = 5;
               this.descriptionLines = GameUtil.wrapText(this.game.mainQuestText, 100);
            }

            // Tab 1 opens on slot 0. If that slot is empty (id -1), descriptionLines stays null
            // from resetScroll and no description is drawn.
            if (BattleHost.keyRight) {
               BattleHost.clearKeys();
               this.selectedSlot = 0;
               this.page = 1;
               this.resetScroll();
               this.selectedSlot = 0;
               this.innerState = 0;
               if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].id != -1) {
                  this.descriptionLines = GameUtil.wrapText(this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].description, 100);
               }
            }

            // Fire or select opens the skillLabels menu with its first line highlighted.
            if (BattleHost.keyFire || BattleHost.keySelect) {
               BattleHost.clearKeys();
               this.menuMode = 1;
               this.cursor = 0;
            }

            // Back leaves the menu: returnToMap runs, then the global state switches to
            // BattleHost.FIELD.
            if (BattleHost.keyBack) {
               clearKeys();
               this.resetScroll();
               this.game.returnToMap();
               BattleHost.state = BattleHost.FIELD;
            }
            break;
         case 1:
            // cursor wraps within skillLabels; with its single entry it stays 0.
            if (BattleHost.keyUp) {
               BattleHost.clearKeys();
               --this.cursor;
               if (this.cursor < 0) {
                  this.cursor = skillLabels.length - 1;
               }
            }

            if (BattleHost.keyDown) {
               BattleHost.clearKeys();
               ++this.cursor;
               if (this.cursor > skillLabels.length - 1) {
                  this.cursor = 0;
               }
            }

            // Back returns to character browsing.
            if (BattleHost.keyBack) {
               clearKeys();
               this.resetScroll();
               this.cursor = 0;
               this.menuMode = 0;
            }

            if (!BattleHost.keyFire && !BattleHost.keySelect) {
               break;
            }

            clearKeys();
            // Cursor 1 enters the equipment view on slot 0, with that slot's description when it
            // holds an item.
            if (this.cursor == 1) {
               this.menuMode = 2;
               this.resetScroll();
               this.selectedSlot = 0;
               this.innerState = 0;
               if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].id != -1) {
                  this.descriptionLines = GameUtil.wrapText(this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].description, 100);
               }
               break;
            }

            // Cursor 0 enters the skill list. resetScroll has just zeroed selectedRow and
            // pageOffset, so the description is that of the member's first skill.
            if (this.cursor == 0) {
               this.menuMode = 3;
               this.resetScroll();
               this.selectedSlot = 0;
               this.descriptionLines = null;
               this.descriptionLines = GameUtil.wrapText(this.game.party.skills[this.game.party.members[this.characterIndex]][this.selectedRow + this.pageOffset].description, 100);
               break;
            }

            if (this.cursor == 2) {
               break;
            }
            break;
         case 2:
            switch(this.innerState) {
            case 0:
               // Switching character keeps selectedSlot, so the same slot is described for the new
               // member.
               if (BattleHost.keyLeft) {
                  BattleHost.clearKeys();
                  --this.characterIndex;
                  if (this.characterIndex < 0) {
                     this.characterIndex = this.game.party.members.length - 1;
                  }

                  this.resetScroll();
                  if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].id != -1) {
                     this.descriptionLines = GameUtil.wrapText(this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].description, 100);
                  }
               }

               if (BattleHost.keyRight) {
                  BattleHost.clearKeys();
                  ++this.characterIndex;
                  if (this.characterIndex > this.game.party.members.length - 1) {
                     this.characterIndex = 0;
                  }

                  this.resetScroll();
                  if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].id != -1) {
                     this.descriptionLines = GameUtil.wrapText(this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].description, 100);
                  }
               }

               // Slots cycle 0-3 with wrap-around; up from 0 goes to 3.
               if (BattleHost.keyUp) {
                  BattleHost.clearKeys();
                  --this.selectedSlot;
                  if (this.selectedSlot < 0) {
                     this.selectedSlot = 3;
                  }

                  this.resetScroll();
                  if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].id != -1) {
                     this.descriptionLines = GameUtil.wrapText(this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].description, 100);
                  }
               }

               if (BattleHost.keyDown) {
                  BattleHost.clearKeys();
                  ++this.selectedSlot;
                  if (this.selectedSlot > 3) {
                     this.selectedSlot = 0;
                  }

                  this.resetScroll();
                  if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].id != -1) {
                     this.descriptionLines = GameUtil.wrapText(this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].description, 100);
                  }
               }

               // buildCandidates is called for this slot and member before the popup reads
               // party.candidates and candidateItems. The popup opens on its first line.
               if (BattleHost.keyFire || BattleHost.keySelect) {
                  clearKeys();
                  this.game.party.buildCandidates(this.selectedSlot, this.game.party.members[this.characterIndex]);
                  this.selectedRow = 0;
                  this.pageOffset = 0;
                  this.innerState = 1;
               }

               // Back leaves the equipment view for the skillLabels menu.
               if (BattleHost.keyBack) {
                  clearKeys();
                  this.resetScroll();
                  this.menuMode = 1;
                  return;
               }
               break;
            case 1:
               // Up on the top line scrolls the window back while pageOffset is above 0; otherwise
               // nothing moves.
               if (BattleHost.keyUp) {
                  clearKeys();
                  if (this.selectedRow == 0) {
                     if (this.pageOffset == 0) {
                        this.selectedRow = 0;
                     } else {
                        --this.pageOffset;
                     }
                  } else {
                     --this.selectedRow;
                  }
               }

               // The popup has rows + 1 lines (the unequip line plus up to four candidates), so
               // selectedRow can reach rows. At the bottom, pageOffset grows while selectedRow +
               // pageOffset is below candidates.length. With six candidates, pageOffset stops at
               // 2, and the bottom line shows candidateItems[4 - 1 + 2], the sixth.
               if (BattleHost.keyDown) {
                  clearKeys();
                  int rows = 0;
                  if (this.game.party.candidates != null) {
                     rows = this.game.party.candidateItems.length > 4 ? 4 : this.game.party.candidateItems.length;
                  }

                  if (this.selectedRow >= rows) {
                     this.selectedRow = rows;
                     if (this.game.party.candidates != null && this.selectedRow + this.pageOffset < this.game.party.candidates.length) {
                        ++this.pageOffset;
                     }
                  } else {
                     ++this.selectedRow;
                  }
               }

               if (BattleHost.keyFire || BattleHost.keySelect) {
                  clearKeys();
                  // The unequip line calls equip with -1, -1 for the slot, then goes back to slot
                  // 0 and its description.
                  if (this.selectedRow == 0 && this.pageOffset == 0) {
                     this.innerState = 0;
                     this.game.party.equip(this.game.party.members[this.characterIndex], this.selectedSlot, -1, -1);
                     this.selectedSlot = 0;
                     this.selectedRow = 0;
                     this.pageOffset = 0;
                     this.descriptionLines = null;
                     if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].id != -1) {
                        this.descriptionLines = GameUtil.wrapText(this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].description, 100);
                     }
                  } else {
                     // Any other line opens the preview for the highlighted candidate.
                     this.innerState = 2;
                  }
               }

               // Back closes the popup and reloads the slot description; the selection indexes are
               // left as they were.
               if (BattleHost.keyBack) {
                  clearKeys();
                  this.innerState = 0;
                  this.descriptionLines = null;
                  if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].id != -1) {
                     this.descriptionLines = GameUtil.wrapText(this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].description, 100);
                     return;
                  }
               }
               break;
            case 2:
               // Confirming moves to innerState 3, which applies the change on the next update
               // without waiting for a key.
               if (BattleHost.keyFire || BattleHost.keySelect) {
                  clearKeys();
                  this.innerState = 3;
               }

               if (BattleHost.keyBack) {
                  clearKeys();
                  this.innerState = 0;
                  this.resetScroll();
                  if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].id != -1) {
                     this.descriptionLines = GameUtil.wrapText(this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].description, 100);
                     return;
                  }
               }
               break;
            case 3:
               // equip must run before resetScroll, because resetScroll zeroes selectedRow and
               // pageOffset, which select the candidate passed here.
               this.game.party.equip(this.game.party.members[this.characterIndex], this.selectedSlot, this.game.party.candidates[this.selectedRow + this.pageOffset - 1][0], this.game.party.candidates[this.selectedRow + this.pageOffset - 1][1]);
               this.resetScroll();
               if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].id != -1) {
                  this.descriptionLines = GameUtil.wrapText(this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].description, 100);
               }

               // The flow returns to slot browsing, keeping the same slot.
               this.innerState = 0;
               break;
            default:
               break;
            }
            break;
         // Skill list navigation, wrapped in a try so that any exception is logged instead of
         // leaving update.
         case 3:
            try {
               if (BattleHost.keyUp) {
                  clearKeys();
                  if (this.selectedRow == 0) {
                     if (this.pageOffset == 0) {
                        this.selectedRow = 0;
                     } else {
                        --this.pageOffset;
                     }
                  } else {
                     --this.selectedRow;
                  }

                  // selectedSlot mirrors selectedRow so the drawn highlight follows the cursor.
                  this.selectedSlot = this.selectedRow;
                  this.descriptionLines = null;
                  this.scrollIndex = 0;
                  this.scrollOffset = 0;
                  this.animTimer = 0;
                  this.descriptionLines = GameUtil.wrapText(this.game.party.skills[this.game.party.members[this.characterIndex]][this.selectedRow + this.pageOffset].description, 100);
               }

               // Same window rule as the popup but with no extra line: selectedRow stops at rows -
               // 1, and pageOffset grows while selectedRow + pageOffset is below length - 1. With
               // six skills, pageOffset tops out at 2 and skills 2-5 are shown.
               if (BattleHost.keyDown) {
                  clearKeys();
                  int length;
                  int rows = (length = this.game.party.skills[this.game.party.members[this.characterIndex]].length) > 4 ? 4 : length;
                  if (this.selectedRow >= rows - 1) {
                     this.selectedRow = rows - 1;
                     if (this.selectedRow + this.pageOffset < length - 1) {
                        ++this.pageOffset;
                     }
                  } else {
                     ++this.selectedRow;
                  }

                  this.selectedSlot = this.selectedRow;
                  this.descriptionLines = null;
                  this.scrollIndex = 0;
                  this.scrollOffset = 0;
                  this.animTimer = 0;
                  this.descriptionLines = GameUtil.wrapText(this.game.party.skills[this.game.party.members[this.characterIndex]][this.selectedRow + this.pageOffset].description, 100);
               }

               // Changing character resets the list through resetScroll before the new member's
               // skills are read, so the first skill is described.
               if (BattleHost.keyLeft) {
                  BattleHost.clearKeys();
                  --this.characterIndex;
                  if (this.characterIndex < 0) {
                     this.characterIndex = this.game.party.members.length - 1;
                  }

                  this.resetScroll();
                  this.selectedSlot = 0;
                  this.descriptionLines = null;
                  this.descriptionLines = GameUtil.wrapText(this.game.party.skills[this.game.party.members[this.characterIndex]][this.selectedRow + this.pageOffset].description, 100);
               }

               if (BattleHost.keyRight) {
                  BattleHost.clearKeys();
                  ++this.characterIndex;
                  if (this.characterIndex > this.game.party.members.length - 1) {
                     this.characterIndex = 0;
                  }

                  this.resetScroll();
                  this.selectedSlot = 0;
                  this.descriptionLines = null;
                  this.descriptionLines = GameUtil.wrapText(this.game.party.skills[this.game.party.members[this.characterIndex]][this.selectedRow + this.pageOffset].description, 100);
               }

               // Back returns to the skillLabels menu.
               if (BattleHost.keyBack) {
                  clearKeys();
                  this.resetScroll();
                  this.menuMode = 1;
               }
            } catch (Exception e) {
               GameUtil.log("运行技能出错" + e);
            }
            break;
         // Stat panel mode: left and right switch character, and fire, select or back return to
         // the skillLabels menu with cursor 0.
         case 4:
            if (BattleHost.keyLeft) {
               BattleHost.clearKeys();
               --this.characterIndex;
               if (this.characterIndex < 0) {
                  this.characterIndex = this.game.party.members.length - 1;
               }
            }

            if (BattleHost.keyRight) {
               BattleHost.clearKeys();
               ++this.characterIndex;
               if (this.characterIndex > this.game.party.members.length - 1) {
                  this.characterIndex = 0;
               }
            }

            if (!BattleHost.keyFire && !BattleHost.keySelect && !BattleHost.keyBack) {
               break;
            }

            clearKeys();
            this.cursor = 0;
            this.menuMode = 1;
            break;
         default:
            break;
         }

         return;
      case 1:
         // Until fire is pressed, tab 1 behaves as a plain tab. hasSubmenu also turns on the
         // character arrows in paintEquipmentPage.
         if (!this.hasSubmenu) {
            // Left goes to the status tab; right opens the bag categories with the first
            // category's description.
            if (BattleHost.keyLeft) {
               clearKeys();
               this.resetScroll();
               this.selectedSlot = 0;
               this.page = 0;
               this.hasSubmenu = false;
               this.filterMode = 0;
            }

            if (BattleHost.keyRight) {
               clearKeys();
               this.resetScroll();
               this.descriptionLines = GameUtil.wrapText(GameText.bagTabDescriptions[0], 100);
               this.subPage = 0;
               this.selectedSlot = 0;
               this.page = 2;
               this.hasSubmenu = false;
               this.filterMode = 0;
            }

            // Fire enters the editing flow at innerState 0 and keeps the current slot.
            if (BattleHost.keyFire || BattleHost.keySelect) {
               clearKeys();
               this.hasSubmenu = true;
               this.filterMode = 0;
               this.innerState = 0;
            }

            // Back leaves the menu for the field state.
            if (BattleHost.keyBack) {
               clearKeys();
               this.resetScroll();
               this.game.returnToMap();
               BattleHost.state = BattleHost.FIELD;
               this.hasSubmenu = false;
            }
         } else {
            // The editing flow uses the same four innerStates as the status tab's menuMode 2.
            switch(this.innerState) {
            case 0:
               if (BattleHost.keyLeft) {
                  BattleHost.clearKeys();
                  --this.characterIndex;
                  if (this.characterIndex < 0) {
                     this.characterIndex = this.game.party.members.length - 1;
                  }

                  this.resetScroll();
                  if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].id != -1) {
                     this.descriptionLines = GameUtil.wrapText(this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].description, 100);
                  }
               }

               if (BattleHost.keyRight) {
                  BattleHost.clearKeys();
                  ++this.characterIndex;
                  if (this.characterIndex > this.game.party.members.length - 1) {
                     this.characterIndex = 0;
                  }

                  this.resetScroll();
                  if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].id != -1) {
                     this.descriptionLines = GameUtil.wrapText(this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].description, 100);
                  }
               }

               if (BattleHost.keyUp) {
                  BattleHost.clearKeys();
                  --this.selectedSlot;
                  if (this.selectedSlot < 0) {
                     this.selectedSlot = 3;
                  }

                  this.resetScroll();
                  if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].id != -1) {
                     this.descriptionLines = GameUtil.wrapText(this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].description, 100);
                  }
               }

               if (BattleHost.keyDown) {
                  BattleHost.clearKeys();
                  ++this.selectedSlot;
                  if (this.selectedSlot > 3) {
                     this.selectedSlot = 0;
                  }

                  this.resetScroll();
                  if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].id != -1) {
                     this.descriptionLines = GameUtil.wrapText(this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].description, 100);
                  }
               }

               if (BattleHost.keyFire || BattleHost.keySelect) {
                  clearKeys();
                  this.game.party.buildCandidates(this.selectedSlot, this.game.party.members[this.characterIndex]);
                  this.selectedRow = 0;
                  this.pageOffset = 0;
                  this.innerState = 1;
               }

               // Back leaves the flow: scroll and selection are reset, hasSubmenu is cleared so
               // tab keys work again, and menuMode is set to 0.
               if (BattleHost.keyBack) {
                  clearKeys();
                  this.resetScroll();
                  this.menuMode = 0;
                  this.hasSubmenu = false;
               }
               break;
            case 1:
               if (BattleHost.keyUp) {
                  clearKeys();
                  if (this.selectedRow == 0) {
                     if (this.pageOffset == 0) {
                        this.selectedRow = 0;
                     } else {
                        --this.pageOffset;
                     }
                  } else {
                     --this.selectedRow;
                  }
               }

               // Paging in this popup follows the status tab's rule: up to rows + 1 lines, with
               // pageOffset bounded by candidates.length.
               if (BattleHost.keyDown) {
                  clearKeys();
                  int rows = 0;
                  if (this.game.party.candidates != null) {
                     rows = this.game.party.candidateItems.length > 4 ? 4 : this.game.party.candidateItems.length;
                  }

                  if (this.selectedRow >= rows) {
                     this.selectedRow = rows;
                     if (this.game.party.candidates != null && this.selectedRow + this.pageOffset < this.game.party.candidates.length) {
                        ++this.pageOffset;
                     }
                  } else {
                     ++this.selectedRow;
                  }
               }

               // The unequip line and the candidate lines behave as on the status tab.
               if (BattleHost.keyFire || BattleHost.keySelect) {
                  clearKeys();
                  if (this.selectedRow == 0 && this.pageOffset == 0) {
                     this.innerState = 0;
                     this.game.party.equip(this.game.party.members[this.characterIndex], this.selectedSlot, -1, -1);
                     this.selectedSlot = 0;
                     this.selectedRow = 0;
                     this.pageOffset = 0;
                     this.descriptionLines = null;
                     if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].id != -1) {
                        this.descriptionLines = GameUtil.wrapText(this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].description, 100);
                     }
                  } else {
                     this.innerState = 2;
                  }
               }

               if (BattleHost.keyBack) {
                  clearKeys();
                  this.innerState = 0;
                  this.descriptionLines = null;
                  if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].id != -1) {
                     this.descriptionLines = GameUtil.wrapText(this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].description, 100);
                  }
               }
               break;
            case 2:
               if (BattleHost.keyFire || BattleHost.keySelect) {
                  clearKeys();
                  this.innerState = 3;
               }

               if (BattleHost.keyBack) {
                  clearKeys();
                  this.innerState = 0;
                  this.resetScroll();
                  if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].id != -1) {
                     this.descriptionLines = GameUtil.wrapText(this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].description, 100);
                  }
               }
               break;
            case 3:
               // Applies the previewed candidate before resetScroll clears the indexes that select
               // it.
               this.game.party.equip(this.game.party.members[this.characterIndex], this.selectedSlot, this.game.party.candidates[this.selectedRow + this.pageOffset - 1][0], this.game.party.candidates[this.selectedRow + this.pageOffset - 1][1]);
               this.resetScroll();
               if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].id != -1) {
                  this.descriptionLines = GameUtil.wrapText(this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].description, 100);
               }

               this.innerState = 0;
               break;
            default:
               break;
            }
         }

         return;
      case 2:
         this.updateBagPage();
         return;
      case 3:
         // An empty card list (battleCards null) has no rows to move through.
         if (BattleHost.keyUp && this.game.party.bag.battleCards != null) {
            clearKeys();
            // Up on row 0 scrolls the window back instead of moving the highlight.
            --this.selectedRow;
            if (this.selectedRow < 0) {
               this.selectedRow = 0;
               if (this.pageOffset > 0) {
                  --this.pageOffset;
               }
            }

            // Each move restarts the ticker from its first line with the card's cardInfo text.
            this.scrollIndex = 0;
            this.scrollOffset = 0;
            this.animTimer = 0;
            this.descriptionLines = GameUtil.wrapText(this.game.party.bag.battleCards[this.selectedRow + this.pageOffset].cardInfo, 100);
            this.selectedSlot = this.selectedRow;
         }

         if (BattleHost.keyDown && this.game.party.bag.battleCards != null) {
            clearKeys();
            ++this.selectedRow;
            // The window holds min(4, length) rows. pageOffset advances only when there are more
            // than four cards and stops at length - 4; with seven cards it reaches 3, showing
            // cards 3-6.
            int rows = 4 >= this.game.party.bag.battleCards.length ? this.game.party.bag.battleCards.length : 4;
            if (this.selectedRow > rows - 1) {
               this.selectedRow = rows - 1;
               if (this.game.party.bag.battleCards.length > 4 && this.pageOffset < this.game.party.bag.battleCards.length - 4) {
                  ++this.pageOffset;
               }
            }

            this.scrollIndex = 0;
            this.scrollOffset = 0;
            this.animTimer = 0;
            this.descriptionLines = GameUtil.wrapText(this.game.party.bag.battleCards[this.selectedRow + this.pageOffset].cardInfo, 100);
            this.selectedSlot = this.selectedRow;
         }

         // Left returns to the bag categories with the first category's description.
         if (BattleHost.keyLeft) {
            clearKeys();
            BattleHost.clearKeys();
            this.resetScroll();
            this.selectedSlot = 0;
            this.page = 2;
            this.descriptionLines = GameUtil.wrapText(GameText.bagTabDescriptions[0], 100);
         }

         // Right opens the party tab with members[0]'s description, since selectedSlot is 0.
         if (BattleHost.keyRight) {
            clearKeys();
            this.resetScroll();
            this.selectedSlot = 0;
            this.page = 4;
            this.descriptionLines = GameUtil.wrapText(Battle.memberDescriptions[this.game.party.members[this.selectedSlot]], 100);
         }

         // Back leaves the menu for the field state.
         if (BattleHost.keyBack) {
            clearKeys();
            this.resetScroll();
            this.game.returnToMap();
            BattleHost.state = BattleHost.FIELD;
         }
         return;
      case 4:
         // partyState 0 browses members; states 1-3 wait for fire or select to dismiss the
         // refusal.
         switch(this.partyState) {
         case 0:
            // Up and down clamp to the party instead of wrapping, and each move shows that
            // member's description.
            if (BattleHost.keyUp) {
               BattleHost.clearKeys();
               --this.selectedSlot;
               if (this.selectedSlot < 0) {
                  this.selectedSlot = 0;
               }

               this.resetScroll();
               this.descriptionLines = GameUtil.wrapText(Battle.memberDescriptions[this.game.party.members[this.selectedSlot]], 100);
            }

            if (BattleHost.keyDown) {
               BattleHost.clearKeys();
               ++this.selectedSlot;
               if (this.selectedSlot > this.game.party.members.length - 1) {
                  this.selectedSlot = this.game.party.members.length - 1;
               }

               this.resetScroll();
               this.descriptionLines = GameUtil.wrapText(Battle.memberDescriptions[this.game.party.members[this.selectedSlot]], 100);
            }

            // Left goes to the card tab, describing card 0 when any cards exist.
            if (BattleHost.keyLeft) {
               BattleHost.clearKeys();
               this.resetScroll();
               if (this.game.party.bag.battleCards != null) {
                  this.descriptionLines = GameUtil.wrapText(this.game.party.bag.battleCards[0].cardInfo, 100);
               }

               this.selectedSlot = 0;
               this.page = 3;
            }

            // Right goes to the quest tab with mainQuestText, which matches quest row 0.
            if (BattleHost.keyRight) {
               BattleHost.clearKeys();
               this.resetScroll();
               this.selectedSlot = 0;
               this.page = 5;
               this.descriptionLines = GameUtil.wrapText(this.game.mainQuestText, 100);
            }

            // The result of toggleBattleMember becomes partyState: 0 keeps browsing, and 1-3 show
            // a refusal.
            if (BattleHost.keyFire || BattleHost.keySelect) {
               BattleHost.clearKeys();
               this.partyState = this.toggleBattleMember(this.selectedSlot);
            }

            if (BattleHost.keyBack) {
               clearKeys();
               this.resetScroll();
               this.game.returnToMap();
               BattleHost.state = BattleHost.FIELD;
            }
            break;
         case 1:
            if (!BattleHost.keyFire && !BattleHost.keySelect) {
               break;
            }

            BattleHost.clearKeys();
            this.partyState = 0;
            break;
         case 2:
            if (!BattleHost.keyFire && !BattleHost.keySelect) {
               break;
            }

            BattleHost.clearKeys();
            this.partyState = 0;
            break;
         case 3:
            if (!BattleHost.keyFire && !BattleHost.keySelect) {
               break;
            }

            BattleHost.clearKeys();
            this.partyState = 0;
            break;
         default:
            break;
         }

         return;
      case 5:
         // Up and down wrap over every quest name and load the matching text through
         // setDescription.
         if (BattleHost.keyUp) {
            BattleHost.clearKeys();
            --this.selectedSlot;
            if (this.selectedSlot < 0) {
               this.selectedSlot = GameText.questNames.length - 1;
            }

            this.setDescription(this.selectedSlot);
         }

         if (BattleHost.keyDown) {
            BattleHost.clearKeys();
            ++this.selectedSlot;
            if (this.selectedSlot > GameText.questNames.length - 1) {
               this.selectedSlot = 0;
            }

            this.setDescription(this.selectedSlot);
         }

         // Left opens the party tab with members[0]'s description; right returns to the status tab
         // with no description.
         if (BattleHost.keyLeft) {
            clearKeys();
            this.resetScroll();
            this.descriptionLines = GameUtil.wrapText(Battle.memberDescriptions[this.game.party.members[0]], 100);
            this.selectedSlot = 0;
            this.page = 4;
         }

         if (BattleHost.keyRight) {
            clearKeys();
            this.resetScroll();
            this.selectedSlot = 0;
            this.page = 0;
         }

         // Back leaves the menu for the field state.
         if (BattleHost.keyBack) {
            clearKeys();
            this.resetScroll();
            this.game.returnToMap();
            BattleHost.state = BattleHost.FIELD;
         }
         break;
      default:
         break;
      }

   }

   /**
    * filterMode 0 keeps equipSlot 0, 1 keeps equipSlot 1 or 2, and 2 keeps equipSlot 3. `items`
    * stays null when nothing matches, and every view of it checks for that.
    */
   private void rebuildList() {
      // Cleared first so that addItem starts a new list.
      this.items = null;

      // Entries keep their party.bag.equipment order, and filterMode 1 accepts both equipSlot 1
      // and 2.
      for(int n = 0; n < this.game.party.bag.equipment.length; ++n) {
         switch(this.filterMode) {
         case 0:
            if (this.game.party.bag.equipment[n].equipSlot == 0) {
               this.addItem(this.game.party.bag.equipment[n]);
            }
            break;
         case 1:
            if (this.game.party.bag.equipment[n].equipSlot != 1 && this.game.party.bag.equipment[n].equipSlot != 2) {
               break;
            }

            this.addItem(this.game.party.bag.equipment[n]);
            break;
         case 2:
            if (this.game.party.bag.equipment[n].equipSlot == 3) {
               this.addItem(this.game.party.bag.equipment[n]);
            }
            break;
         default:
            break;
         }
      }

      // Selection resets to the first entry because the rebuilt list can differ in length from the
      // old one.
      this.scrollIndex = 0;
      this.scrollOffset = 0;
      this.animTimer = 0;
      this.selectedRow = 0;
      this.pageOffset = 0;
      this.selectedSlot = 0;
      // When nothing matches, descriptionLines keeps whatever the caller left there.
      if (this.items != null) {
         this.descriptionLines = GameUtil.wrapText(this.items[this.selectedRow + this.pageOffset].description, 100);
      }
      this.selectedSlot = this.selectedRow;
   }

   /**
    * Appends by copying into an array one element longer each time. The third item, for example,
    * allocates a 3-slot array, copies the two existing entries and stores the new one last.
    */
   private void addItem(WeaponInfo item) {
      if (this.items == null) {
         this.items = new WeaponInfo[1];
         this.items[0] = item;
      } else {
         WeaponInfo[] grown = new WeaponInfo[this.items.length + 1];

         for(int n = 0; n < grown.length; ++n) {
            if (n != grown.length - 1) {
               grown[n] = this.items[n];
            } else {
               grown[n] = item;
            }
         }

         this.items = grown;
      }

   }

   /**
    * Loads the description for a quest row and restarts the ticker. Quest 0 wraps mainQuestText at
    * width 100. The others use GameText.questTexts at width 120: questTexts[0] when no progress
    * flag is set, and questTexts[1] when the quest is done.
    */
   private void setDescription(int quest) {
      this.descriptionLines = null;
      this.scrollIndex = 0;
      this.scrollOffset = 0;
      this.animTimer = 0;
      switch(quest) {
      case 0:
         this.descriptionLines = GameUtil.wrapText(this.game.mainQuestText, 100);
         return;
      case 1:
         // Quest 1: a pending follow-up (questOneFollowUp set, questOneFollowUpDone not) gives
         // questTexts[5], done otherwise gives [1], and started gives [2].
         if (this.game.questOneDone) {
            if (this.game.questOneFollowUp && !this.game.questOneFollowUpDone) {
               if (this.game.questOneFollowUp) {
                  this.descriptionLines = GameUtil.wrapText(GameText.questTexts[5], 120);
                  return;
               }

               this.descriptionLines = GameUtil.wrapText(GameText.questTexts[0], 120);
            } else {
               this.descriptionLines = GameUtil.wrapText(GameText.questTexts[1], 120);
            }
         } else if (this.game.questOneStarted) {
            this.descriptionLines = GameUtil.wrapText(GameText.questTexts[2], 120);
         } else {
            this.descriptionLines = GameUtil.wrapText(GameText.questTexts[0], 120);
         }
         break;
      // Quests 2 and 3 use questTexts[3] and [4] while started.
      case 2:
         if (this.game.questTwoDone) {
            this.descriptionLines = GameUtil.wrapText(GameText.questTexts[1], 120);
         } else if (this.game.questTwoStarted) {
            this.descriptionLines = GameUtil.wrapText(GameText.questTexts[3], 120);
         } else {
            this.descriptionLines = GameUtil.wrapText(GameText.questTexts[0], 120);
         }
         break;
      case 3:
         if (this.game.questThreeDone) {
            this.descriptionLines = GameUtil.wrapText(GameText.questTexts[1], 120);
         } else if (this.game.questThreeStarted) {
            this.descriptionLines = GameUtil.wrapText(GameText.questTexts[4], 120);
         } else {
            this.descriptionLines = GameUtil.wrapText(GameText.questTexts[0], 120);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Bag tab input, switched on subPage and then subState. The list views have separate branches
    * for an empty list, so the handlers there do not index the missing array.
    */
   private void updateBagPage() {
      switch(this.subPage) {
      case 0:
         // The category list has four fixed rows, so up clamps at 0 and down at 3. Each move loads
         // GameText.bagTabDescriptions for the row.
         if (BattleHost.keyUp) {
            clearKeys();
            --this.selectedRow;
            if (this.selectedRow < 0) {
               this.selectedRow = 0;
               if (this.pageOffset > 0) {
                  --this.pageOffset;
               }
            }

            this.scrollIndex = 0;
            this.scrollOffset = 0;
            this.animTimer = 0;
            this.descriptionLines = GameUtil.wrapText(GameText.bagTabDescriptions[this.selectedRow], 100);
            this.selectedSlot = this.selectedRow;
         }

         if (BattleHost.keyDown) {
            clearKeys();
            ++this.selectedRow;
            if (this.selectedRow > 3) {
               this.selectedRow = 3;
            }

            this.scrollIndex = 0;
            this.scrollOffset = 0;
            this.animTimer = 0;
            this.descriptionLines = GameUtil.wrapText(GameText.bagTabDescriptions[this.selectedRow], 100);
            this.selectedSlot = this.selectedRow;
         }

         // Left goes to tab 1 on slot 0 with its description, the same as the status tab's right
         // key.
         if (BattleHost.keyLeft) {
            BattleHost.clearKeys();
            this.selectedSlot = 0;
            this.page = 1;
            this.resetScroll();
            this.selectedSlot = 0;
            this.innerState = 0;
            if (this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].id != -1) {
               this.descriptionLines = GameUtil.wrapText(this.game.party.equipment[this.game.party.equipmentIndex(this.game.party.members[this.characterIndex])][this.selectedSlot].description, 100);
            }
         }

         // Right goes to the card tab, describing card 0 when any cards exist.
         if (BattleHost.keyRight) {
            clearKeys();
            this.resetScroll();
            if (this.game.party.bag.battleCards != null) {
               this.descriptionLines = GameUtil.wrapText(this.game.party.bag.battleCards[0].cardInfo, 100);
            }

            this.selectedSlot = 0;
            this.page = 3;
         }

         // Back leaves the menu for the field state.
         if (BattleHost.keyBack) {
            clearKeys();
            this.resetScroll();
            this.game.returnToMap();
            BattleHost.state = BattleHost.FIELD;
         }

         if (!BattleHost.keyFire && !BattleHost.keySelect) {
            break;
         }

         BattleHost.clearKeys();
         // Rows 0-2 open item subPages 1-3 with the matching filter. Row 3 opens the medicine list
         // on subPage 4 with no rebuild.
         switch(this.selectedRow) {
         case 0:
            this.subPage = 1;
            this.resetScroll();
            this.filterMode = 0;
            this.rebuildList();
            break;
         case 1:
            this.subPage = 2;
            this.resetScroll();
            this.filterMode = 1;
            this.rebuildList();
            break;
         case 2:
            this.subPage = 3;
            this.resetScroll();
            this.filterMode = 2;
            this.rebuildList();
            break;
         case 3:
            this.subPage = 4;
            this.resetScroll();
            // Row 3 describes medicine 0 when any medicines exist.
            if (this.game.party.bag.medicines != null) {
               this.descriptionLines = GameUtil.wrapText(this.game.party.bag.medicines[0].description, 100);
            }

            this.selectedSlot = 0;
            break;
         default:
            break;
         }

         return;
      case 1:
      case 2:
      case 3:
         // Empty filtered list: only back, which returns to the categories, and dismissing a
         // result popup do anything.
         if (this.items == null) {
            switch(this.subState) {
            case 0:
               if (BattleHost.keyLeft) {
                  clearKeys();
               }

               if (BattleHost.keyUp && this.items == null) {
                  this.hasSubmenu = false;
               }

               if (BattleHost.keyRight) {
                  clearKeys();
               }

               if (BattleHost.keyBack) {
                  clearKeys();
                  this.resetScroll();
                  this.descriptionLines = GameUtil.wrapText(GameText.bagTabDescriptions[0], 100);
                  this.subPage = 0;
                  this.selectedRow = 0;
                  this.pageOffset = 0;
                  this.selectedSlot = 0;
                  this.scrollIndex = 0;
               }
               break;
            // The result popup can be up with an empty list when the rebuild after an equip
            // attempt found nothing. Fire dismisses it and rebuilds again.
            case 4:
               if (!BattleHost.keyFire && !BattleHost.keySelect) {
                  break;
               }

               clearKeys();
               this.resetScroll();
               this.hasLevel = false;
               this.canUse = false;
               this.subState = 0;
               this.rebuildList();
               break;
            default:
               break;
            }
         } else {
            switch(this.subState) {
            case 0:
               // Up on row 0 scrolls back when possible; at the very top it also clears
               // hasSubmenu.
               if (BattleHost.keyUp) {
                  clearKeys();
                  --this.selectedRow;
                  if (this.selectedRow < 0) {
                     this.selectedRow = 0;
                     if (this.pageOffset > 0) {
                        --this.pageOffset;
                     } else {
                        this.hasSubmenu = false;
                     }
                  }

                  if (this.items == null) {
                     this.hasSubmenu = false;
                  }

                  this.scrollIndex = 0;
                  this.scrollOffset = 0;
                  this.animTimer = 0;
                  this.descriptionLines = GameUtil.wrapText(this.items[this.selectedRow + this.pageOffset].description, 100);
                  this.selectedSlot = this.selectedRow;
               }

               // Same window rule as the card list: pageOffset stops at items.length - 4.
               if (BattleHost.keyDown) {
                  clearKeys();
                  ++this.selectedRow;
                  int rows = 4 >= this.items.length ? this.items.length : 4;
                  if (this.selectedRow > rows - 1) {
                     this.selectedRow = rows - 1;
                     if (this.items.length > 4 && this.pageOffset < this.items.length - 4) {
                        ++this.pageOffset;
                     }
                  }

                  this.scrollIndex = 0;
                  this.scrollOffset = 0;
                  this.animTimer = 0;
                  this.descriptionLines = GameUtil.wrapText(this.items[this.selectedRow + this.pageOffset].description, 100);
                  this.selectedSlot = this.selectedRow;
               }

               // Opens the action menu on its first line and restarts the ticker.
               if (BattleHost.keyFire || BattleHost.keySelect) {
                  clearKeys();
                  if (this.items != null) {
                     this.subState = 1;
                     this.cursor = 0;
                     this.scrollIndex = 0;
                     this.scrollOffset = 0;
                     this.animTimer = 0;
                  }
               }

               if (BattleHost.keyLeft) {
                  clearKeys();
               }

               if (BattleHost.keyRight) {
                  clearKeys();
               }

               // Back returns to the category list without rebuilding; opening a category rebuilds
               // items.
               if (BattleHost.keyBack) {
                  clearKeys();
                  this.descriptionLines = GameUtil.wrapText(GameText.bagTabDescriptions[0], 100);
                  this.subPage = 0;
                  this.selectedRow = 0;
                  this.pageOffset = 0;
                  this.selectedSlot = 0;
                  this.scrollIndex = 0;
               }
               break;
            case 1:
               // The action cursor clamps to 0-1 instead of wrapping.
               if (BattleHost.keyUp) {
                  clearKeys();
                  --this.cursor;
                  if (this.cursor <= 0) {
                     this.cursor = 0;
                  }
               }

               if (BattleHost.keyDown) {
                  clearKeys();
                  ++this.cursor;
                  if (this.cursor >= actionLabels.length - 1) {
                     this.cursor = actionLabels.length - 1;
                  }
               }

               if (BattleHost.keyBack) {
                  clearKeys();
                  this.subState = 0;
               }

               // Fire on cursor 0 opens the member picker on the first member; fire on cursor 1
               // opens the sell box at quantity 1.
               if (this.cursor == 0) {
                  if (!BattleHost.keyFire && !BattleHost.keySelect) {
                     break;
                  }

                  clearKeys();
                  this.subState = 2;
                  this.cursorSide = 0;
                  this.cursorPos = 0;
                  break;
               }

               if (this.cursor == 1 && (BattleHost.keyFire || BattleHost.keySelect)) {
                  clearKeys();
                  this.count = 1;
                  this.subState = 3;
               }
               break;
            case 2:
               // Picker movement: up puts the highlight on the upper row and down on the lower
               // row, and cursorPos stays within the party. With three members, down twice gives
               // cursorPos 2 on the lower row, and up then gives cursorPos 1 on the upper row.
               if (BattleHost.keyUp) {
                  clearKeys();
                  this.cursorSide = 0;
                  --this.cursorPos;
                  if (this.cursorPos <= 0) {
                     this.cursorPos = 0;
                  }
               }

               if (BattleHost.keyDown) {
                  clearKeys();
                  if (this.game.party.members.length > 1) {
                     this.cursorSide = 1;
                     ++this.cursorPos;
                     if (this.cursorPos > this.game.party.members.length - 1) {
                        this.cursorPos = this.game.party.members.length - 1;
                     }
                  }
               }

               // hasLevel and canUse are only ever set true here; dismissing the subState 4 result
               // popup resets them.
               if (BattleHost.keyFire || BattleHost.keySelect) {
                  clearKeys();
                  // hasLevel needs the member's level to reach the item's rank; level 10, for
                  // example, passes rank 10 but not rank 11.
                  if (this.game.party.getLevel(this.game.party.members[this.cursorPos]) >= this.items[this.selectedRow + this.pageOffset].rank) {
                     this.hasLevel = true;
                  }

                  // Items whose equipSlot is not 0 fit any member. equipSlot 0 items also need the
                  // member's weaponType to equal the item's hitRate.
                  if (this.items[this.selectedRow + this.pageOffset].equipSlot != 0) {
                     this.canUse = true;
                  } else if (this.game.party.weaponType(this.game.party.members[this.cursorPos]) == this.items[this.selectedRow + this.pageOffset].hitRate) {
                     this.canUse = true;
                  }

                  // The equip call runs only when both checks passed; either way the result popup
                  // follows.
                  if (this.hasLevel && this.canUse) {
                     // equipSlot is passed as the equipment slot, which ties the rebuildList
                     // filters (0, 1-2, 3) to the slots those items fill.
                     this.game.party.equip(this.game.party.members[this.cursorPos], this.items[this.selectedRow + this.pageOffset].equipSlot, this.items[this.selectedRow + this.pageOffset].id, this.items[this.selectedRow + this.pageOffset].enchant);
                  }

                  // After the attempt the list goes back to its first entry, and the result popup
                  // starts growing from animTimer 0.
                  this.selectedSlot = 0;
                  this.pageOffset = 0;
                  this.resetScroll();
                  if (this.items != null) {
                     this.descriptionLines = GameUtil.wrapText(this.items[0].description, 100);
                  }

                  this.subState = 4;
                  this.animTimer = 0;
                  // rebuildList re-reads party.bag.equipment after the equip call. It also
                  // replaces the description set just above whenever any item matches.
                  this.rebuildList();
               }

               // Back closes the picker and returns to browsing.
               if (BattleHost.keyBack) {
                  clearKeys();
                  this.subState = 0;
               }
               break;
            case 3:
               // Quantity moves between 1 and the stack size from countMatching, and down is
               // ignored for a stack of one. For a stack of 5 the range is 1-5.
               if (BattleHost.keyUp) {
                  --this.count;
                  if (this.count <= 1) {
                     this.count = 1;
                  }
               }

               if (BattleHost.keyDown && this.countMatching(this.selectedRow + this.pageOffset) > 1) {
                  ++this.count;
                  if (this.count > this.countMatching(this.selectedRow + this.pageOffset)) {
                     this.count = this.countMatching(this.selectedRow + this.pageOffset);
                  }
               }

               if (BattleHost.keyFire || BattleHost.keySelect) {
                  clearKeys();
                  this.subState = 0;
                  // Selling credits a quarter of price per item, the same total the confirm box
                  // shows.
                  this.game.party.gold += this.items[this.selectedRow + this.pageOffset].price * this.count / 4;
                  // removeEquipment receives the item's id and enchant with the chosen count.
                  this.game.party.bag.removeEquipment(this.items[this.selectedRow + this.pageOffset].id, this.items[this.selectedRow + this.pageOffset].enchant, this.count);
                  this.selectedSlot = 0;
                  this.resetScroll();
                  // The description is read before rebuildList, while items still holds the sold
                  // entry. rebuildList then replaces the list and, when items remain, the
                  // description.
                  this.descriptionLines = GameUtil.wrapText(this.items[this.selectedRow + this.pageOffset].description, 100);
                  this.rebuildList();
               }

               if (BattleHost.keyBack) {
                  clearKeys();
                  this.subState = 0;
               }
               break;
            case 4:
               if (!BattleHost.keyFire && !BattleHost.keySelect) {
                  break;
               }

               clearKeys();
               this.selectedSlot = 0;
               this.resetScroll();
               // Dismissing the result loads party.bag.equipment[0]'s description, then
               // rebuildList overwrites it with items[0]'s when the filter matches anything.
               this.descriptionLines = GameUtil.wrapText(this.game.party.bag.equipment[0].description, 100);
               this.hasLevel = false;
               this.canUse = false;
               this.subState = 0;
               this.rebuildList();
               break;
            default:
               break;
            }
         }

         return;
      case 4:
         // With no medicines, only back works in subState 0. A leftover result state (4) drops
         // back to browsing on the first update, with no key needed.
         if (this.game.party.bag.medicines == null) {
            switch(this.subState) {
            case 0:
               if (BattleHost.keyLeft) {
                  clearKeys();
               }

               if (BattleHost.keyRight) {
                  clearKeys();
               }

               if (BattleHost.keyBack) {
                  clearKeys();
                  this.resetScroll();
                  this.descriptionLines = GameUtil.wrapText(GameText.bagTabDescriptions[0], 100);
                  this.subPage = 0;
                  this.selectedRow = 0;
                  this.pageOffset = 0;
                  this.selectedSlot = 0;
                  this.scrollIndex = 0;
               }
               break;
            case 4:
               this.resetScroll();
               this.subState = 0;
               break;
            default:
               break;
            }

            return;
         }

         switch(this.subState) {
         case 0:
            // Medicine list navigation follows the same window rules as the item lists and loads
            // each entry's description.
            if (BattleHost.keyUp) {
               clearKeys();
               --this.selectedRow;
               if (this.selectedRow < 0) {
                  this.selectedRow = 0;
                  if (this.pageOffset > 0) {
                     --this.pageOffset;
                  }
               }

               this.scrollIndex = 0;
               this.scrollOffset = 0;
               this.animTimer = 0;
               this.descriptionLines = GameUtil.wrapText(this.game.party.bag.medicines[this.selectedRow + this.pageOffset].description, 100);
               this.selectedSlot = this.selectedRow;
            }

            if (BattleHost.keyDown) {
               clearKeys();
               ++this.selectedRow;
               int rows = 4 >= this.game.party.bag.medicines.length ? this.game.party.bag.medicines.length : 4;
               if (this.selectedRow > rows - 1) {
                  this.selectedRow = rows - 1;
                  if (this.game.party.bag.medicines.length > 4 && this.pageOffset < this.game.party.bag.medicines.length - 4) {
                     ++this.pageOffset;
                  }
               }

               this.scrollIndex = 0;
               this.scrollOffset = 0;
               this.animTimer = 0;
               this.descriptionLines = GameUtil.wrapText(this.game.party.bag.medicines[this.selectedRow + this.pageOffset].description, 100);
               this.selectedSlot = this.selectedRow;
            }

            // Fire opens the action menu. There is no null check here because this branch runs
            // only when medicines exist.
            if (BattleHost.keyFire || BattleHost.keySelect) {
               clearKeys();
               this.subState = 1;
               this.cursor = 0;
               this.scrollIndex = 0;
               this.scrollOffset = 0;
               this.animTimer = 0;
            }

            if (BattleHost.keyLeft) {
               clearKeys();
            }

            // Back returns to the category list.
            if (BattleHost.keyBack) {
               clearKeys();
               this.resetScroll();
               this.descriptionLines = GameUtil.wrapText(GameText.bagTabDescriptions[0], 100);
               this.subPage = 0;
               this.selectedRow = 0;
               this.pageOffset = 0;
               this.selectedSlot = 0;
               return;
            }
            break;
         case 1:
            // Same clamped 0-1 cursor as the item action menu.
            if (BattleHost.keyUp) {
               clearKeys();
               --this.cursor;
               if (this.cursor <= 0) {
                  this.cursor = 0;
               }
            }

            if (BattleHost.keyDown) {
               clearKeys();
               ++this.cursor;
               if (this.cursor >= actionLabels.length - 1) {
                  this.cursor = actionLabels.length - 1;
               }
            }

            if (BattleHost.keyBack) {
               clearKeys();
               this.subState = 0;
            }

            if (this.cursor == 0) {
               if (!BattleHost.keyFire && !BattleHost.keySelect) {
                  break;
               }

               clearKeys();
               // Types 3 and 2 go straight to the result state with medicineUseStep 1. Target 0
               // picks one member, and any other target applies to all.
               if (this.game.party.bag.medicines[this.selectedRow + this.pageOffset].type == 3) {
                  this.subState = 4;
                  this.medicineUseStep = 1;
               } else if (this.game.party.bag.medicines[this.selectedRow + this.pageOffset].type == 2) {
                  this.subState = 4;
                  this.medicineUseStep = 1;
               } else if (this.game.party.bag.medicines[this.selectedRow + this.pageOffset].target == 0) {
                  this.subState = 2;
               } else {
                  // Medicines that are not single-target skip the picker and go straight to
                  // confirmation with medicineUseStep still 0.
                  this.subState = 4;
               }

               this.cursorSide = 0;
               this.cursorPos = 0;
               return;
            }

            // Cursor 1 opens the sell box at quantity 1.
            if (this.cursor == 1 && (BattleHost.keyFire || BattleHost.keySelect)) {
               clearKeys();
               this.count = 1;
               this.subState = 3;
               return;
            }
            break;
         case 2:
            // Member picker for single-target medicines, moved as in the item picker.
            if (BattleHost.keyUp) {
               clearKeys();
               this.cursorSide = 0;
               --this.cursorPos;
               if (this.cursorPos <= 0) {
                  this.cursorPos = 0;
               }
            }

            if (BattleHost.keyDown) {
               clearKeys();
               if (this.game.party.members.length > 1) {
                  this.cursorSide = 1;
                  ++this.cursorPos;
                  if (this.cursorPos > this.game.party.members.length - 1) {
                     this.cursorPos = this.game.party.members.length - 1;
                  }
               }
            }

            // Confirming goes to subState 4 with medicineUseStep 0, so the next fire applies the
            // medicine to cursorPos.
            if (BattleHost.keyFire || BattleHost.keySelect) {
               clearKeys();
               this.medicineUseStep = 0;
               this.subState = 4;
            }

            // Back returns to browsing without using anything.
            if (BattleHost.keyBack) {
               clearKeys();
               this.subState = 0;
               return;
            }
            break;
         case 3:
            // Sale quantity stays between 1 and medicineCount for the entry.
            if (BattleHost.keyUp) {
               --this.count;
               if (this.count <= 1) {
                  this.count = 1;
               }
            }

            if (BattleHost.keyDown && this.medicineCount(this.selectedRow + this.pageOffset) > 1) {
               ++this.count;
               if (this.count > this.medicineCount(this.selectedRow + this.pageOffset)) {
                  this.count = this.medicineCount(this.selectedRow + this.pageOffset);
               }
            }

            if (BattleHost.keyFire || BattleHost.keySelect) {
               clearKeys();
               this.subState = 0;
               // Medicines sell for price / 4 each, and removeMedicines takes the whole count from
               // that entry.
               this.game.party.gold += this.game.party.bag.medicines[this.selectedRow + this.pageOffset].price * this.count / 4;
               this.game.party.bag.removeMedicines(this.selectedRow + this.pageOffset, this.count);
               this.resetScroll();
               this.selectedSlot = 0;
               // Selling the last medicine leaves medicines null and no description.
               this.descriptionLines = this.game.party.bag.medicines == null ? null : GameUtil.wrapText(this.game.party.bag.medicines[this.selectedRow + this.pageOffset].description, 100);
            }

            if (BattleHost.keyBack) {
               clearKeys();
               this.subState = 0;
               return;
            }
            break;
         // medicineUseStep 0 means the target is chosen and the use is still pending.
         // medicineUseStep 1 means the result is on screen and fire only dismisses it. Medicine
         // types 2 and 3 enter with medicineUseStep 1, so they reach the message without being
         // applied.
         case 4:
            if (this.medicineUseStep == 0) {
               if (!BattleHost.keyFire && !BattleHost.keySelect) {
                  // Backing out returns to the step that led here: the picker for single-target
                  // medicines, the action menu otherwise.
                  if (BattleHost.keyBack) {
                     clearKeys();
                     if (this.game.party.bag.medicines[this.selectedRow + this.pageOffset].target == 0) {
                        this.subState = 2;
                        return;
                     }

                     this.subState = 1;
                     return;
                  }
                  break;
               }

               BattleHost.clearKeys();
               if (this.game.party.bag.medicines[this.selectedRow + this.pageOffset].target == 0) {
                  // A single-target medicine is used on a member with life above 0. On a member at
                  // 0 life it is used only when both revive and restoreAmount are above 0. The
                  // medicine is removed only when one of these applies.
                  if (this.game.party.getHp(this.game.party.members[this.cursorPos]) > 0) {
                     // useItem receives the picker position and the selection indexes separately.
                     // removeMedicines then takes one from entry selectedRow + pageOffset.
                     this.game.party.useItem(this.cursorPos, this.selectedRow, this.pageOffset);
                     this.game.party.bag.removeMedicines(this.selectedRow + this.pageOffset, 1);
                  } else if (this.game.party.bag.medicines[this.selectedRow + this.pageOffset].revive > 0 && this.game.party.bag.medicines[this.selectedRow + this.pageOffset].restoreAmount > 0) {
                     this.game.party.useItem(this.cursorPos, this.selectedRow, this.pageOffset);
                     this.game.party.bag.removeMedicines(this.selectedRow + this.pageOffset, 1);
                  }
               } else {
                  // A party-wide medicine is applied to every member, but only one is removed.
                  for(int member = 0; member < this.game.party.members.length; ++member) {
                     // useItem is called once for each party position, 0 up to members.length - 1.
                     this.game.party.useItem(member, this.selectedRow, this.pageOffset);
                  }

                  // Here the description is refreshed only when removeMedicines reports true and
                  // medicines remain.
                  if (this.game.party.bag.removeMedicines(this.selectedRow + this.pageOffset, 1)) {
                     this.resetScroll();
                     if (this.game.party.bag.medicines != null) {
                        this.descriptionLines = GameUtil.wrapText(this.game.party.bag.medicines[this.selectedRow + this.pageOffset].description, 100);
                     }
                  }
               }

               // rebuildList also resets selectedRow, pageOffset and selectedSlot to 0. The
               // description below and the type check in paintBagPage then refer to entry 0, and
               // the list restarts from the top.
               this.rebuildList();
               if (this.game.party.bag.medicines != null) {
                  this.descriptionLines = GameUtil.wrapText(this.game.party.bag.medicines[0].description, 100);
               }

               // The stat bars stay drawn after use, now with the new values, until fire clears
               // medicineUseStep.
               this.medicineUseStep = 1;
               return;
            }

            // Dismissing the result returns to browsing with entry 0's description and clears the
            // equip flags.
            if (this.medicineUseStep == 1 && (BattleHost.keyFire || BattleHost.keySelect)) {
               clearKeys();
               this.medicineUseStep = 0;
               this.resetScroll();
               this.selectedSlot = 0;
               if (this.game.party.bag.medicines != null) {
                  this.descriptionLines = GameUtil.wrapText(this.game.party.bag.medicines[0].description, 100);
               }

               this.hasLevel = false;
               this.canUse = false;
               this.subState = 0;
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Returns 0 after adding or removing the member at index, 1 when three battle slots are already
    * used, 2 for the member in battle slot 0, and 3 when the member is the last living fighter. It
    * returns -1 when fewer than three slots are used but none is negative.
    */
   private int toggleBattleMember(int index) {
      int result = -1;
      int slot = -1;
      if (this.game.party.battleSlot(this.game.party.members[index]) != -1) {
         slot = this.game.party.battleSlot(this.game.party.members[index]);
      }

      // used counts occupied slots, those with values of 0 or above. alive counts members who hold
      // a slot and have life above 0.
      int used = 0;
      for(int n = 0; n < this.game.party.battleSlots.length; ++n) {
         if (this.game.party.battleSlots[n] >= 0) {
            ++used;
         }
      }

      int alive = 0;
      for(int n = 0; n < this.game.party.members.length; ++n) {
         if (this.game.party.battleSlot(this.game.party.members[n]) != -1 && this.game.party.getHp(this.game.party.members[n]) > 0) {
            ++alive;
         }
      }

      // Adding fills the first empty slot with the member's id. For example, slots [m0, m2, -1]
      // and toggling m1 give [m0, m2, m1] and return 0.
      if (slot == -1) {
         if (used < 3) {
            for(int n = 0; n < this.game.party.battleSlots.length; ++n) {
               if (this.game.party.battleSlots[n] < 0) {
                  this.game.party.battleSlots[n] = this.game.party.members[index];
                  return 0;
               }
            }

            return result;
         }

         result = 1;
      } else if (slot == 0) {
         result = 2;
      } else if (alive == 1) {
         if (this.game.party.getHp(this.game.party.members[index]) > 0) {
            result = 3;
         } else {
            this.game.party.battleSlots[slot] = -1;
            result = 0;
         }
      } else {
         // Otherwise the member's slot is emptied by writing -1.
         this.game.party.battleSlots[slot] = -1;
         result = 0;
      }

      return result;
   }

   /**
    * Resets the ticker and the list selection together and drops the description. Callers assign
    * any new description after calling it.
    */
   private void resetScroll() {
      this.scrollOffset = 0;
      this.animTimer = 0;
      this.selectedRow = 0;
      this.pageOffset = 0;
      this.scrollIndex = 0;
      this.descriptionLines = null;
   }

   /**
    * Clears all seven key flags on BattleHost, so the key checks that follow in the same update
    * see no input.
    */
   private static void clearKeys() {
      BattleHost.keyFire = false;
      BattleHost.keyUp = false;
      BattleHost.keyDown = false;
      BattleHost.keySelect = false;
      BattleHost.keyBack = false;
      BattleHost.keyLeft = false;
      BattleHost.keyRight = false;
   }
}
