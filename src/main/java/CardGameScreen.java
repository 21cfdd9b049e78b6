/*
 * Runs a shop screen where the player spends party gold on one of two card games for items: a
 * ten-card pair-matching game with five flips of two cards, and a five-card game where any one
 * card picked is won. update reads BattleHost's static key flags and moves a two-level state
 * machine, with type for the mode and iSystem for the phase inside a mode. paint draws whatever
 * that state selects, and it also advances the deal animation and the popup-opening progress, so
 * those run at the paint rate. deal fills pickCard with item values and the cards table, and paint
 * and update both index these. Each item value serves both as a sprite column in cardSheet and as
 * the id passed to the party bag. release drops the images once the screen is no longer drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 卡牌商店界面：提供翻牌找对、幸运抽牌两种玩法。
 */
public final class CardGameScreen
{
    //<editor-fold defaultstate="collapsed" desc="成员变量定义">
    /**提示框展开进度.*/
    private int progress = 0;
    /**UI图.*/
    private Image[] images = null;
    /**卡片图.*/
    private Image cardSheet = null;
    /**当前点亮的卡.*/
    private int cursor = 0;
    /**卡片数据.*/
    private int[][] cards = null;

    /** 系统类型：
     * <br/>00: 选择菜单（翻牌找对/幸运抽牌/退出）
     * <br/>01: 显示牌面（翻牌找对玩法）
     * <br/>02: 显示牌面（幸运抽牌玩法）
     * <br/>03: 金币不足 */
    private int type = 0;
    /**当前选择的目录.*/
    private int select = 0;

    /**
     * Has the same value as SYS_MENU_SELECT, so setting type to it brings back the menu.
     */
    private static final int GAME_TO_MENU = 0;

    /**
     * Card sprite size; faces and the back are cut from cardSheet in columns of this width.
     */
    private int cardWidth = 31;
    private int cardHeight = 42;

    /**卡片数据：
     * 0:x;
     * 1:y;
     * 2:当前绘制的x位置;
     * 3:当前绘制的y位置;
     * 4:是否翻面：=0正面朝上，=1背面朝上。
     * 5:背后数据值.*/

    /**牌区域*/
    private int deskWidth=160;
    private int deskHeight=152;
    /**
     * Centres the table on a 240x320 screen: (240-160)>>1 = 40 and (320-152)>>1 = 84.
     */
    private int deskMinX=(240-deskWidth)>>1;
    private int deskMinY=(320-deskHeight)>>1;

    /**
     * Values for type; update changes them and paint switches on them.
     */
    private static final int SYS_MENU_SELECT = 0;
    private static final int SYS_MENU_PLAY_FIND = 1;
    private static final int SYS_MENU_PLAY_PICK = 2;
    private static final int SYS_MENU_LACK_GOLD = 3;

    /**
     * Match the row indexes of select_data_desp and select_data_name; the third row (exit) is
     * matched by the literal 2 in update.
     */
    private static final int SYS_SELECT_FIND_MODE = 0;
    private static final int SYS_SELECT_PICK_MODE = 1;

    /**
     * The find and pick phases use the same values 0 to 3, so deal and slideCards set the FIND
     * names in pick mode too and still reach the matching PICK phase.
     */
    private static final int SYS_FIND_ANIM = 0;
    private static final int SYS_FIND_CURSOR = 1;
    private static final int SYS_FIND_SHOW = 2;
    private static final int SYS_FIND_FINISH = 3;

    private static final int SYS_PICK_ANIM = 0;
    private static final int SYS_PICK_CURSOR = 1;
    private static final int SYS_PICK_SHOW = 2;
    private static final int SYS_PICK_FINISH = 3;

    /**
     * The highlighted menu row shows this longer text with drawText; it must keep the same order
     * and length as select_data_name, because paintMenu loops over this array and indexes the
     * other.
     */
    private static final String[] select_data_desp=
    {
        "翻牌找对:"+"花费500金钱，5次机会，可得到卡片。",
        "幸运抽牌:"+"花费200金钱,1次机会，每次都可以得到卡片。",
        "退出商店"
    };
    /**
     * Short labels used for the rows that are not highlighted.
     */
    private static final String[] select_data_name =
    {
        "翻牌找对",
        "幸运抽牌",
        "退出商店"
    };
    /**已选牌数.*/
    private int countChoose=0;
    /**记录选中的两张.*/
    private int[] selected = new int[2];
    /**已翻对次数.*/
    private int successFindCount = 0;
    /**所属宿主.*/
    private BattleHost owner;
    /**发卡数据.*/
    private int[] pickCard=null;
    /**正在飞出的卡片序号.*/
    private int slideIndex = 0;

    /**00: 进场动画
     * <br/>01: 选择卡片
     * <br/>02: 成功失败
     * <br/>03: 是否继续再玩。
     */
    private int iSystem = 0;
    //</editor-fold>

    /**创建卡牌商店界面.*/
    public CardGameScreen(BattleHost bh, Image[] uiImages ,
                          Image front, Image back, Image numMask)
    {
        owner = bh;
        images = uiImages;

        // Only numMask is kept, and it serves as the sheet for every card face and for the back,
        // which is column 16.
        this.cardSheet = numMask;
        progress = 0;
        // The marquee of drawText starts over when the screen opens.
        GameUtil.marqueeStep = 0;
    }

    //<editor-fold defaultstate="collapsed" desc="绘制方法">
    /**
     * 游戏界面入口.
     * @param g 图形接口
     */
    public final void paint(Graphics g)
    {
        // Lack of gold draws the menu under its popup, so the menu stays visible behind the
        // message.
        switch(type)
        {
        case SYS_MENU_SELECT:
            paintMenu(g);
            break;
        case SYS_MENU_PLAY_FIND:
        {
            paintFrame(g);
            switch(iSystem)
            {
                // While cards fly in, only backs are drawn; once the last card lands, slideCards
                // moves iSystem to the cursor phase.
                case SYS_FIND_ANIM:slideCards(g);
                    break;
                case SYS_FIND_CURSOR:paintCards(g);
                    break;
                case SYS_FIND_SHOW:
                    paintCards(g);
                    GameUtil.resetClip(g);

                    if(progress >= 100){progress=100;}//展开动画结束
                    else { progress += 10; }
                    // progress rises by 10 per paint until it reaches 100, so the panel grows from
                    // 40 to 140 pixels wide over ten frames, centred on x=120; the same progress
                    // field is shared by every popup panel and is set to 0 only in the
                    // constructor.
                    int itemWidth=progress+40;
                    GameUtil.drawPanel(g,images,0x7b4712,
                            120-itemWidth/2,145,
                            itemWidth,30);

                    g.setColor(0xffffff);
                    // Compares the two picked cards the same way update did when it awarded the
                    // item, so the text agrees with the reward.
                    if(pickCard[cards[selected[0]][5]] ==
                            pickCard[cards[selected[1]][5]])
                    {
                        g.drawString("得到"+owner.party.bag.medicines[owner.party.bag.indexOf(pickCard[cards[selected[0]][5]])].name, 120, 150, Graphics.HCENTER | Graphics.TOP);
                    }
                    else
                    {
                        g.drawString("失败喽", 120, 150, Graphics.HCENTER | Graphics.TOP);
                    }
                    break;
                case SYS_FIND_FINISH:
                    paintCards(g);
                    paintPrompt(g);
                    break;
            }

            break;
        }//翻牌找对
        case SYS_MENU_PLAY_PICK:
        {
            paintFrame(g);
            switch(iSystem)
            {
                case SYS_PICK_ANIM:slideCards(g);break;
                case SYS_PICK_CURSOR:paintCards(g);break;
                case SYS_PICK_SHOW:
                    paintCards(g);
                    GameUtil.resetClip(g);

                    if(progress >= 100){progress=100;}//展开动画结束
                    else { progress += 10; }
                    int itemWidth=progress+40;
                    GameUtil.drawPanel(g,images,0x7b4712,
                            120-itemWidth/2,145,
                            itemWidth,30);

                    g.setColor(0xffffff);
                    // In pick mode every flipped card is a win, so the item under the cursor card
                    // is always named.
                    g.drawString("得到"+owner.party.bag.medicines[owner.party.bag.indexOf(pickCard[cards[cursor][5]])].name, 120, 150, Graphics.HCENTER | Graphics.TOP);
                    break;
                case SYS_PICK_FINISH:
                    paintCards(g);
                    paintPrompt(g);
                    break;
            }
            break;
        }//幸运抽牌
        case SYS_MENU_LACK_GOLD:
        {
            paintMenu(g);
            GameUtil.resetClip(g);

            if(progress >= 100){progress=100;}//展开动画结束
            else { progress += 10; }
            int itemWidth=progress+40;
            GameUtil.drawPanel(g,images,0x7b4712,
                    120-itemWidth/2,145,
                    itemWidth,30);

            g.setColor(0xffffff);
            g.drawString("金钱不足", 120, 150, Graphics.HCENTER | Graphics.TOP);
            break;
        }//金钱不足
        default:break;
        }
    }

    /**
     * 绘制游戏系统菜单部分.
     */
    private void paintMenu(Graphics g)
    {
        // With three entries, borderHeight is 15+(3+2)*25 = 140, so the panel runs from y=90 to
        // 230 and borderMinY is 100; the title sits at 100, the rule at 127 and row i at 130+i*25.
        final int COUNT=select_data_desp.length;
        int select=this.select;
        String[] s=select_data_desp;

        //背部面板
        int borderHeight=15+(COUNT+2)*25;
        int borderMinY=160-borderHeight/2+10;
        GameUtil.drawPanel(g,images,0x7b4712,
                52,160-borderHeight/2,
                136,borderHeight);
        //标题
        g.setColor(0xffffff);
        g.drawString("欢迎光临",120, borderMinY, Graphics.HCENTER | Graphics.TOP);
        g.drawLine(62, borderMinY + 27, 178, borderMinY + 27);

        //当前选项
        GameUtil.drawBox(g, 75, borderMinY + 30 +
                select * 25
                , 90, 25,
                0x9A6327, 0x451F17,
                0xFDB833, 0x451F17);
        // Draws the long description inside the 90x25 box of the selected row, with
        // GameUtil.marqueeStep as the scroll position; update sets that step to 0 whenever select
        // changes.
        GameUtil.drawText(g, s[select],
                120, borderMinY+30+select*25+5,
                0x732712,0xffffff,
                Graphics.HCENTER | Graphics.TOP,
                75, borderMinY + 30 + select * 25,
                90, 25, s[select].length());


        //其他选项
        GameUtil.resetClip(g);

        // The labels are drawn after resetClip, so the clip left by drawText's box does not cut
        // them off.
        for(int i = 0; i < select_data_desp.length; ++i)
        {
            // The selected entry was already drawn above the backdrop by drawText, so it is
            // skipped here.
            if(select == i)
            {
                continue;
            }
            g.setColor(0x000000);
            g.drawString(select_data_name[i], 120,
                    borderMinY + 30 + i * 25 + 5, Graphics.HCENTER | Graphics.TOP);
        }

        //底部三角
        g.drawImage(images[6],55,160-borderHeight/2+borderHeight-3,Graphics.BOTTOM|Graphics.LEFT);
        // Both corner images hang 3 pixels above the panel's bottom edge at y=90+140.
        g.drawImage(images[7],185,160-borderHeight/2+borderHeight-3,Graphics.BOTTOM|Graphics.RIGHT);
        GameUtil.drawBorder(g,images,52,160-borderHeight/2,136,borderHeight);
    }

    /**
     * 绘制牌桌面板.
     */
    private void paintFrame(Graphics g)
    {
        // The table panel spans x 30 to 210 and y 49 to 261, which leaves room above the cards for
        // the chances text and below for the gold count.
        GameUtil.drawPanel(g,images,0x7b4712,
                deskMinX-10,deskMinY-35,deskWidth+20,deskHeight+60);
        g.drawImage(images[6],deskMinX-10+5,deskMinY-35+deskHeight+60-2,Graphics.BOTTOM|Graphics.LEFT);
        // iSystem only takes values 0 to 3, so the right corner image shows only in the finish
        // phase, next to the play-again prompt.
        if(iSystem!=1&&iSystem!=0&&iSystem!=2)
        {
            g.drawImage(images[7],deskMinX-10+1+deskWidth+15,deskMinY-35+deskHeight+60-2,Graphics.BOTTOM|Graphics.RIGHT);
        }
        //金币
        g.drawImage(images[8],deskMinX-10+7+images[6].getWidth()+5,deskMinY-35+deskHeight+60-8,Graphics.BOTTOM|Graphics.LEFT);
        g.setColor(0xffffff);
        // Shows the party's current gold, so a deduction in update appears on the next paint.
        g.drawString(""+owner.party.gold,deskMinX+55,deskMinY-35+deskHeight+60-5,Graphics.BOTTOM|Graphics.LEFT);
        GameUtil.drawBorder(g,images,deskMinX-10,deskMinY-35,deskWidth+20,deskHeight+60);
    }

    /**
     * 绘制是否继续再玩的提示.
     */
    private void paintPrompt(Graphics g)
    {
        GameUtil.resetClip(g);
        // The prompt grows open in the same way as the other popups, through the shared progress
        // field.
        if(progress >= 100){progress=100;}//展开动画结束
        else { progress += 10; }
        int itemWidth=progress+40;
        GameUtil.drawPanel(g,images,0x7b4712,
                120-itemWidth/2,145,
                itemWidth,30);

        g.setColor(0xffffff);
        g.drawString("是否继续再玩", 120, 150, Graphics.HCENTER | Graphics.TOP);
    }
    //</editor-fold>

    /**发卡.*/
    private void deal(int amount)
    {

        pickCard = null;
        pickCard = new int[amount];
        // Five cards are dealt for pick mode and ten for find mode; update calls only deal(5) and
        // deal(10).
        if(amount==5)
        {
            pickCard[0] = Math.abs(GameUtil.randomInt(0,4));
            pickCard[1] = Math.abs(GameUtil.randomInt(0,4));
            pickCard[2] = Math.abs(GameUtil.randomInt(5,9));
            pickCard[3] = Math.abs(GameUtil.randomInt(5,9));
            pickCard[4] = Math.abs(GameUtil.randomInt(10,14));
        }
        else
        {
            // Slots 5 to 9 repeat slots 0 to 4, so every item value in the ten-card deal appears
            // at least twice. Two draws from the same range can also be equal, for example
            // pickCard[0] equal to pickCard[1], and then four cards share that face.
            pickCard[5] = pickCard[0] = Math.abs(GameUtil.randomInt(0,4));
            pickCard[6] = pickCard[1] = Math.abs(GameUtil.randomInt(0,4));
            pickCard[7] = pickCard[2] = Math.abs(GameUtil.randomInt(5,9));
            pickCard[8] = pickCard[3] = Math.abs(GameUtil.randomInt(5,9));
            pickCard[9] = pickCard[4] = Math.abs(GameUtil.randomInt(10,14));
        }

        cards = null;
        cards = new int[amount][6];

        for (int ith = 0; ith < amount; ++ith)
        {
            // ith%5 and ith/5 place cards in rows of five, 32 pixels apart (31-wide card plus a
            // 1-pixel gap) and 60 pixels between rows; for card 7 this gives x=40+64=104 and
            // y=84+32+60=176.
            cards[ith][0] = deskMinX + ((ith % 5) << 5);
            cards[ith][1] = deskMinY+32+(ith/5)*60;
            // Every card starts stacked at the deck point (40, 64) above the table, and slideCards
            // moves it from there.
            cards[ith][2] = deskMinX;
            cards[ith][3] = deskMinY - 20;
            cards[ith][4] = 0;
            if(amount==5)
            {
                // cards[ith][5] indexes pickCard, so the redraw loop below makes the indexes a
                // random order of distinct slots, one per card.
                cards[ith][5]=Math.abs(GameUtil.randomInt(0,4));
            }
            else
            {
                cards[ith][5]=Math.abs(GameUtil.randomInt(0,9));
            }
            //与前面的牌重复则重新生成
            for(int i=0;i<ith;++i)
            {
                // On a clash, ith is stepped back, and the for loop's ++ith then redraws the same
                // card; the loop ends only after every card has an index no earlier card uses.
                if(cards[ith][5]==cards[i][5])
                {
                    --ith;
                    break;
                }
            }
        }

        // Resets the animation and the cursor for the new deal; in pick mode SYS_FIND_ANIM equals
        // SYS_PICK_ANIM.
        slideIndex = 0;
        cursor = 0;
        iSystem = SYS_FIND_ANIM;
    }

    /**
     * 控制卡片动画效果.
     * @param g 图形接口
     */
    private void slideCards(Graphics g)
    {
        //绘制所有牌背
        for (int ith = 0; ith < cards.length; ++ith)
        {
            // Every card is drawn as a back at its current position, including cards that have
            // already landed, because this phase never shows faces.
            GameUtil.drawRegion(g, this.cardSheet, cards[ith][2], cards[ith][3],
                    16 * cardWidth, 0,
                    cardWidth, cardHeight,
                    20);
        }

        //卡片飞出效果
        if (slideIndex < cards.length)
        {
            // Only one card moves at a time. A card flagged 1 has landed, and the next card starts
            // only after slideIndex advances.
            if (cards[slideIndex][4] == 0)
            {
                int stepX = 0;
                int stepY = 0;
                boolean overX = false;
                boolean overY = false;

                // Each step covers about half of the remaining distance. For card 3 (target
                // x=136), x goes 40, 89, 113, 125, 131, 134, 136, 137 and then stops; every card
                // comes to rest one pixel to the right of its column.
                stepX = (cards[slideIndex][0] - cards[slideIndex][2] + 2) / 2;
                // y also halves the gap, but stops once it is within stepY+2; from 64 toward 116
                // it goes 89, 102, 108, 111, 113 and stops there.
                stepY = Math.abs(cards[slideIndex][1] - cards[slideIndex][3] - 1) / 2;
                //x增加
                if (cards[slideIndex][2] - 1 < cards[slideIndex][0])
                {
                    cards[slideIndex][2] += stepX;
                } else {
                    overX = true;
                }
                //y增加
                if (cards[slideIndex][3] + 2 < cards[slideIndex][1] - stepY)
                {
                    cards[slideIndex][3] += stepY;
                } else {
                    overY = true;
                }

                // The card is marked as landed and face down only when both axes have stopped, so
                // each card takes several paints.
                if (overX && overY)
                {
                    cards[slideIndex][4] = 1;
                    ++slideIndex;
                    // Once the last card has landed, selection opens; SYS_FIND_CURSOR equals
                    // SYS_PICK_CURSOR, so this works in both modes.
                    if (slideIndex == cards.length)
                    {
                        iSystem = SYS_FIND_CURSOR;
                    }
                }
            }
        }
    }

    /**画卡牌.*/
    private void paintCards(Graphics g)
    {
        g.setColor(0xff00ff);
        // The magenta rectangle is filled before any per-card clip is set, and it is 1 pixel
        // larger on every side than the card, so it shows as a frame around the cursor card.
        g.fillRect(cards[cursor][2] - 1, cards[cursor][3] - 1,
                cardWidth + 2, cardHeight + 2);
        if (type==SYS_MENU_PLAY_FIND) {
            //显示文字
            g.setColor(0xffffff);
            // successFindCount counts pairs flipped, so this shows the attempts left out of five.
            g.drawString("有" + (5 - successFindCount) + "次机会",
                    deskMinX + deskWidth / 2, deskMinY-20, Graphics.HCENTER | Graphics.TOP);
        }

        // The clip limits each draw to one card cell, so only one column of the sheet shows.
        for(int ith = 0;ith < cards.length;++ith)
        {
            //设置裁剪区域
            g.setClip(cards[ith][2],cards[ith][3],cardWidth,cardHeight);
            // Face-up cards use their item value as the sheet column, which ties the values made
            // in deal to the layout of the image.
            if(cards[ith][4] == 0)
            {
                //正面朝上
                GameUtil.drawRegion(g,this.cardSheet,
                        cards[ith][2],cards[ith][3],
                        pickCard[cards[ith][5]]*cardWidth,0,
                        cardWidth,cardHeight,20);
            }
            else
            {
                GameUtil.drawRegion(g, this.cardSheet, cards[ith][2], cards[ith][3],
                        16 * cardWidth, 0, cardWidth, cardHeight,
                        20);
            }
        }
    }

    //<editor-fold defaultstate="collapsed" desc="update方法">

    /**
     * 界面操作逻辑.
     */
    public final void update()
    {
        switch(type)
        {
        case SYS_MENU_SELECT://菜单界面操作
        {
            // Up and Down clamp between rows 0 and 2 and do not wrap; each key is read once and
            // then cleared, so holding a key moves only one row.
            if (BattleHost.keyUp)
            {
                BattleHost.clearKeys();
                --select;
                if (select < 0)
                {
                    select = 0;
                }
                GameUtil.marqueeStep = 0;
            }
            if (BattleHost.keyDown)
            {
                BattleHost.clearKeys();
                ++select;
                if (select > select_data_desp.length - 1)
                {
                    select = select_data_desp.length - 1;
                }
                GameUtil.marqueeStep = 0;
            }
            if (BattleHost.keySelect || BattleHost.keyFire)
            {
                BattleHost.clearKeys();
                switch (select)
                {
                    case SYS_SELECT_FIND_MODE:
                        // The gold is taken only when the party can pay; otherwise the
                        // lack-of-gold popup opens and the menu is left in the same place.
                        if (owner.party.gold >= 500)
                        {
                            type = SYS_MENU_PLAY_FIND;
                            select = 0;
                            owner.party.gold -= 500;
                            deal(10);
                            countChoose = 0;
                            successFindCount = 0;
                        } else
                        {
                            type = SYS_MENU_LACK_GOLD;
                        }
                        break;
                    case SYS_SELECT_PICK_MODE:
                        if (owner.party.gold >= 200)
                        {
                            owner.party.gold -= 200;
                            type = SYS_MENU_PLAY_PICK;
                            select = 0;
                            deal(5);
                        } else
                        {
                            type = SYS_MENU_LACK_GOLD;
                        }
                        break;
                    // Row 2 is the exit row, which leaves through the host just as Back does.
                    case 2:
                        BattleHost.exitRequested = 1;
                        owner.returnToMap();
                        break;
                    default:
                        break;
                }
            }
            if (BattleHost.keyBack)
            {
                BattleHost.clearKeys();
                BattleHost.exitRequested = 1;
                owner.returnToMap();
            }
            break;
        }//菜单
        case SYS_MENU_PLAY_FIND:
        {
            switch(iSystem)
            {
                case SYS_FIND_CURSOR:
                    if (BattleHost.keyUp)
                    {
                        BattleHost.clearKeys();
                        // With ten cards, 0 to 4 are the top row and 5 to 9 the bottom, so Up and
                        // Down both switch row in the same column.
                        if (cursor < 5)
                        {
                            cursor += 5;
                        } else
                        {
                            cursor -= 5;
                        }
                    }
                    if (BattleHost.keyDown)
                    {
                        BattleHost.clearKeys();
                        if (cursor >= 5)
                        {
                            cursor -= 5;
                        } else
                        {
                            cursor += 5;
                        }
                    }
                    // Left and Right wrap through all cards, so moving right from card 4 goes to
                    // card 5 at the start of the bottom row.
                    if (BattleHost.keyLeft)
                    {
                        BattleHost.clearKeys();
                        --cursor;
                        if (cursor < 0)
                        {
                            cursor = cards.length - 1;
                        }
                    }
                    if (BattleHost.keyRight)
                    {
                        BattleHost.clearKeys();
                        ++cursor;
                        if (cursor > cards.length - 1)
                        {
                            cursor = 0;
                        }
                    }
                    if (BattleHost.keySelect || BattleHost.keyFire)
                    {
                        BattleHost.clearKeys();
                        // Cards already face up, whether just picked or kept from a matched pair,
                        // ignore the key, so one card cannot fill both slots.
                        if (cards[cursor][4] == 1)//可选中
                        {
                            //正面朝外

                            cards[cursor][4] = 0;

                            //记录选择的哪一张
                            selected[countChoose] = cursor;

                            //已选中一张
                            ++countChoose;

                            //已选中两张，进入结果展示
                            if (countChoose == 2)
                            {
                                // Each pair counts as one of the five attempts, whether it matches
                                // or not.
                                ++successFindCount;
                                iSystem = SYS_FIND_SHOW;
                                countChoose = 0;
                                // A match compares item values, not card slots, so any two cards
                                // with the same face win, including cards from different draws.
                                if (pickCard[cards[selected[0]][5]] ==
                                        pickCard[cards[selected[1]][5]])
                                {
                                    //得到道具
                                    owner.party.bag.add(pickCard[cards[selected[0]][5]], 1);
                                }

                            }
                        }
                    }
                    break;
                case SYS_FIND_SHOW:
                    // Only keySelect closes the result. keyFire is ignored in this state.
                    if (BattleHost.keySelect)
                    {
                        BattleHost.clearKeys();
                        // After the fifth pair the cards stay as they are and the play-again
                        // prompt opens.
                        if (successFindCount == 5)//五次后结束，询问是否继续
                        {
                            iSystem = SYS_FIND_FINISH;
                        } else
                        {
                            // Only a failed pair is turned back face down; a matched pair stays
                            // face up and can no longer be picked.
                            if (pickCard[cards[selected[0]][5]] !=
                                    pickCard[cards[selected[1]][5]])
                            {
                                //翻回背面，返回选牌状态
                                cards[selected[0]][4] = 1;
                                cards[selected[1]][4] = 1;
                            }
                            iSystem = SYS_FIND_CURSOR;
                        }
                        //清空已选牌数
                        countChoose = 0;
                    }
                    break;
                case SYS_FIND_FINISH:
                    if (BattleHost.keySelect || BattleHost.keyFire)
                    {
                        BattleHost.clearKeys();
                        // Playing again charges 500 once more; deal resets iSystem to the
                        // animation phase, so the table is dealt afresh.
                        if (owner.party.gold >= 500)
                        {
                            type = SYS_MENU_PLAY_FIND;
                            select = 0;
                            owner.party.gold -= 500;
                            deal(10);
                            countChoose = 0;
                            successFindCount = 0;
                        } else
                        {
                            type = SYS_MENU_LACK_GOLD;
                        }
                    }
                    // Back returns to the menu and sets the phase to the animation phase, ready
                    // for the next game.
                    if (BattleHost.keyBack)
                    {
                        BattleHost.clearKeys();
                        successFindCount = 0;
                        type = SYS_MENU_SELECT;
                        iSystem = SYS_FIND_ANIM;
                    }
                    break;
                default:
                    break;
            }
            break;
        }//翻牌找对
        case SYS_MENU_PLAY_PICK:
            switch(iSystem)
            {
                case SYS_PICK_CURSOR:
                    // Pick mode has a single row of five cards, so only Left and Right move the
                    // cursor, wrapping at each end.
                    if (BattleHost.keyLeft)
                    {
                        BattleHost.clearKeys();
                        --cursor;
                        if (cursor < 0)
                        {
                            cursor = cards.length - 1;
                        }
                    }
                    if (BattleHost.keyRight)
                    {
                        BattleHost.clearKeys();
                        ++cursor;
                        if (cursor > cards.length - 1)
                        {
                            cursor = 0;
                        }
                    }
                    if (BattleHost.keySelect || BattleHost.keyFire)
                    {
                        BattleHost.clearKeys();
                        // The first card turned ends the draw, because the phase changes straight
                        // to the result.
                        if (cards[cursor][4] == 1)//可选中
                        {
                            cards[cursor][4] = 0;
                            iSystem = SYS_PICK_SHOW;
                            countChoose = 0;
                            // The item is added before the result popup is drawn, so paint finds
                            // it in the bag by the same value.
                            owner.party.bag.add(pickCard[cards[cursor][5]], 1);
                        }

                    }
                    break;
                case SYS_PICK_SHOW:
                    // Only keySelect closes the result, as in find mode; keyFire does nothing
                    // here.
                    if(BattleHost.keySelect)
                    {
                        BattleHost.clearKeys();
                        iSystem = SYS_PICK_FINISH;
                    }
                    break;
                case SYS_PICK_FINISH:
                    if (BattleHost.keySelect || BattleHost.keyFire)
                    {
                        BattleHost.clearKeys();
                        // Playing again charges 200 and deals five new cards.
                        if (owner.party.gold >= 200)
                        {
                            owner.party.gold -= 200;
                            type = SYS_MENU_PLAY_PICK;
                            select = 0;
                            deal(5);
                            successFindCount = 0;
                        } else
                        {
                            type = SYS_MENU_LACK_GOLD;
                        }
                    }
                    // Back returns to the menu without charging, and sets the phase back to the
                    // animation phase.
                    if (BattleHost.keyBack)
                    {
                        BattleHost.clearKeys();
                        successFindCount = 0;
                        type = SYS_MENU_SELECT;
                        iSystem = SYS_PICK_ANIM;
                    }
                    break;
                default:
                    break;
            }
            break;
        case SYS_MENU_LACK_GOLD:
            // Confirming the popup returns to the menu and restarts the marquee on the selected
            // row.
            if (BattleHost.keySelect)
            {
                BattleHost.clearKeys();
                type = GAME_TO_MENU;
                GameUtil.marqueeStep = 0;
            }
            break;
        default:
            break;
        }
    }
    //</editor-fold>

    /**内存释放*/
    public final void release()
    {
        // After this, paint must not be called, because every drawing path reads images or
        // cardSheet.
        images = null;
        cardSheet = null;
        // The images become collectable only once no other object holds them.
        System.gc();
    }
}
