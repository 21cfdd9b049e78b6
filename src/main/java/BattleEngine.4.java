import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the battle's shop, card and item panels on a fixed 240-pixel-wide layout. Anchors follow
 * the MIDP Graphics constants: 17 is HCENTER|TOP, 20 is LEFT|TOP, 24 is RIGHT|TOP and 33 is
 * HCENTER|BOTTOM.
 */
public final class BattleEngine {
    public int unitCount = 0;
    public int cursor = 0;
    private int selectedUnit = 0;
    /**
     * Highlighted row within the visible list window. Rows are 30 px apart from y 110, so with
     * three visible rows the value stays between 0 and 2.
     */
    private int phase = 0;
    private int step = 0;
    private int hitResult = 0;
    /**
     * Index of the first visible list entry. The selected entry is always phase + columnOffset.
     */
    private int columnOffset = 0;
    private int headerScroll = 0;
    private int phase2 = 0;
    private int attackPower = 0;
    /**
     * Result shown by the purchase message in drawBuyPanel: 0, 1 and 2 each pick a message, and
     * any other value shows an empty frame.
     */
    private byte mode = 0;
    private int actingCount;
    private int[] targetIndices = null;
    // horizontal scroll offset for descriptions wider than the screen
    private int nameScroll = 0;
    private Battle battle = null;
    private BattleUnit[] playerUnits = null;
    private BattleUnit[] enemyUnits = null;
    private SkillGroup battleMap = null;
    private int[][] playerPositions = null;
    private int[][] enemyPositions = null;
    private int[] unitIds = null;
    private Image[] images;
    private Image[] bgImages;


    /**
     * headerScroll picks the screen: 0 is the goods list, 1 is the quantity and total dialog, and
     * 2 is the purchase result message.
     */
    private void drawBuyPanel(Graphics graphics) {
        graphics.setColor(16770816);
        drawUnitBars(graphics);
        switch (headerScroll) {
            case 0: {
                GameUtil.drawBackdrop(graphics);
                graphics.setColor(8079122);
                graphics.fillRect(40, 100, 160, 123);
                for (int i = 0; i < 3; ++i) {
                    graphics.setColor(16114458);
                    // Always draws three rows, so cards must hold at least columnOffset + 3
                    // entries.
                    graphics.drawString(battleMap.cards[i + columnOffset].mode, 120, 110 + i * 30, 17);
                }
                graphics.setColor(16114458);
                // The highlight is filled after the rows and covers the selected row's text, so
                // that row is redrawn in black on top of it.
                graphics.fillRect(40, 110 + 30 * phase - 3, 160, 25);
                graphics.setColor(0);
                graphics.drawString(battleMap.cards[phase + columnOffset].mode, 120, 110 + 30 * phase, 17);
                graphics.setColor(5778182);
                graphics.fillRect(40, 197, 160, 25);
                graphics.setColor(16114458);
                graphics.drawString(battleMap.cards[phase + columnOffset].costText + " \u4e24", 120, 200, 17);
                // Width is estimated at 23 px per character. Text wider than the 240 px screen
                // scrolls as a marquee, and shorter text is centred.
                if (battleMap.cards[phase + columnOffset].values.length() * 23 > 240) {
                    nameScroll++;
                    // Wraps once the text's right edge has moved 20 px past the left side. For 12
                    // characters (276 px) it resets when nameScroll passes 56. At -240 the text
                    // starts at x = 260, just off the right edge, and scrolls back in.
                    if (nameScroll > battleMap.cards[phase + columnOffset].values.length() * 23 - 240 + 20) {
                        nameScroll = -240;
                    }
                    graphics.setColor(16770816);
                    graphics.drawString(battleMap.cards[phase + columnOffset].values, 20 - nameScroll, 6, 20);
                } else {
                    graphics.setColor(16770816);
                    graphics.drawString(battleMap.cards[phase + columnOffset].values, 120, 6, 17);
                }
                // The frame is drawn last so its border sits over the filled panel.
                drawDecor(graphics, 40, 220, 200, 220);
                GameUtil.drawFrame(graphics, bgImages, 40, 100, 160, 123);
                break;
            }
            case 1: {
                GameUtil.drawBackdrop(graphics);
                graphics.setColor(8079122);
                graphics.fillRect(40, 85, 160, 153);
                graphics.setColor(16770816);
                graphics.drawString(battleMap.cards[phase + columnOffset].mode, 120, 95, 17);
                graphics.setColor(16114458);
                graphics.fillRect(40, 122, 160, 25);
                graphics.setColor(1192013);
                // attackPower is shown here as the chosen quantity.
                graphics.drawString(attackPower + "\u4e2a", 120, 125, 17);
                graphics.setColor(16770816);
                graphics.drawString("\u603b\u4ef7\uff1a" + battleMap.cards[phase + columnOffset].costText * attackPower + "\u4e24", 120, 155, 17);
                graphics.setColor(16770816);
                graphics.drawString("\u91d1\u94b1\uff1a" + battle.money + "\u4e24", 120, 185, 17);
                graphics.setColor(5778182);
                graphics.fillRect(42, 212, 156, 25);
                graphics.setColor(16770816);
                // Two labels share one bar: the first is left-anchored at its left end and the
                // second is right-anchored at its right end.
                graphics.drawString("\u786e\u5b9a", 45, 215, 20);
                graphics.drawString("\u53d6\u6d88", 195, 215, 24);
                graphics.setColor(16770816);
                graphics.drawString(battleMap.cards[phase + columnOffset].values, 120, 6, 17);
                GameUtil.drawFrame(graphics, bgImages, 40, 85, 160, 153);
                break;
            }
            case 2: {
                GameUtil.drawBackdrop(graphics);
                GameUtil.drawFilledFrame(graphics, bgImages, 8079122, 40, 145, 160, 35);
                graphics.setColor(16770816);
                if (mode == 0) {
                    graphics.drawString("\u8d2d\u4e70\u6210\u529f", 120, 150, 17);
                    break;
                }
                if (mode == 1) {
                    graphics.drawString("\u91d1\u94b1\u4e0d\u591f", 120, 150, 17);
                    break;
                }
                if (mode == 2) {
                    graphics.drawString("\u8d85\u8fc7\u6700\u5927\u643a\u5e26\u6570\u91cf", 120, 150, 17);
                    break;
                }
            }
        }
    }

    /**
     * headerScroll -2 lists cards in the bag. -4 and 14 show messages. -1 marks who a card
     * affects: the party while phase2 is 0, and enemy targets otherwise.
     */
    private void drawSkillPanel(Graphics graphics) {
        GameUtil.drawBackdrop(graphics);
        switch (headerScroll) {
            case -2: {
                drawUnitBars(graphics);
                graphics.setColor(16770816);
                GameUtil.drawBackdrop(graphics);
                graphics.setColor(8079122);
                graphics.fillRect(40, 100, 160, 123);
                // A null card array draws only the empty panel and frame.
                if (battle.bag.cards != null) {
                    // With three or fewer cards every card gets a row, drawn from index 0. Longer
                    // lists show three rows starting at columnOffset.
                    if (battle.bag.cards.length <= 3) {
                        for (int i = 0; i < battle.bag.cards.length; ++i) {
                            graphics.setColor(16114458);
                            graphics.drawString(battle.bag.cards[i].mode, 120, 110 + i * 30, 17);
                        }
                        graphics.setColor(16114458);
                        // This highlight and the bottom bar are 30 px tall, while the shop panel
                        // uses 25 px.
                        graphics.fillRect(40, 110 + 30 * phase - 3, 160, 30);
                        graphics.setColor(0);
                        graphics.drawString(battle.bag.cards[phase + columnOffset].mode, 120, 110 + 30 * phase, 17);
                        graphics.setColor(5778182);
                        graphics.fillRect(40, 192, 160, 30);
                        graphics.setColor(16770816);
                        graphics.drawString(battle.bag.cards[phase + columnOffset].bodyStyle + "\u4e2a", 120, 195, 17);
                        if (battle.bag.cards[phase + columnOffset].category.length() * 23 > 240) {
                            nameScroll++;
                            if (nameScroll > battle.bag.cards[phase + columnOffset].category.length() * 23 - 240 + 20) {
                                nameScroll = -240;
                            }
                            graphics.setColor(16770816);
                            graphics.drawString(battle.bag.cards[phase + columnOffset].category, 20 - nameScroll, 6, 20);
                        } else {
                            graphics.setColor(16770816);
                            graphics.drawString(battle.bag.cards[phase + columnOffset].category, 120, 6, 17);
                        }
                    } else {
                        for (int i = 0; i < 3; ++i) {
                            graphics.setColor(16114458);
                            graphics.drawString(battle.bag.cards[i + columnOffset].mode, 120, 110 + i * 30, 17);
                        }
                        graphics.setColor(16114458);
                        graphics.fillRect(40, 110 + 30 * phase - 3, 160, 30);
                        graphics.setColor(0);
                        graphics.drawString(battle.bag.cards[phase + columnOffset].mode, 120, 110 + 30 * phase, 17);
                        graphics.setColor(5778182);
                        graphics.fillRect(40, 192, 160, 30);
                        graphics.setColor(16770816);
                        graphics.drawString(battle.bag.cards[phase + columnOffset].bodyStyle + "\u4e2a", 120, 195, 17);
                        if (battle.bag.cards[phase + columnOffset].category.length() * 23 > 240) {
                            nameScroll++;
                            if (nameScroll > battle.bag.cards[phase + columnOffset].category.length() * 23 - 240 + 20) {
                                nameScroll = -240;
                            }
                            graphics.setColor(16770816);
                            graphics.drawString(battle.bag.cards[phase + columnOffset].category, 20 - nameScroll, 6, 20);
                        } else {
                            graphics.setColor(16770816);
                            graphics.drawString(battle.bag.cards[phase + columnOffset].category, 120, 6, 17);
                        }
                    }
                }
                drawDecor(graphics, 40, 220, 200, 220);
                GameUtil.drawFrame(graphics, bgImages, 40, 100, 160, 123);
                break;
            }
            case -4: {
                // Any nonzero phase2 draws nothing in this case.
                if (phase2 == 0) {
                    GameUtil.drawBackdrop(graphics);
                    GameUtil.drawFilledFrame(graphics, bgImages, 8079122, 40, 145, 160, 35);
                    graphics.setColor(0);
                    graphics.drawString("\u4e0d\u80fd\u4f7f\u7528\u5361\u7247", 120, 150, 17);
                    break;
                }
                break;
            }
            case 14: {
                if (phase2 == 0) {
                    GameUtil.drawBackdrop(graphics);
                    GameUtil.drawFilledFrame(graphics, bgImages, 8079122, 40, 145, 160, 35);
                    graphics.setColor(0);
                    graphics.drawString("\u4e0d\u80fd\u4f7f\u7528", 120, 150, 17);
                    break;
                }
                break;
            }
            case -1: {
                if (phase2 == 0) {
                    // A costBase of 0 marks only the selected unit and shows its detail. Any other
                    // value marks every party member whose HP is above 0.
                    if (battle.bag.cards[phase + columnOffset].costBase == 0) {
                        // The marker is bottom-anchored at the top of the unit's sprite: the
                        // unit's y position minus the sprite height.
                        graphics.drawImage(images[3], playerPositions[selectedUnit][0], playerPositions[selectedUnit][1] - playerUnits[selectedUnit].sprite.getHeight(), 33);
                        drawUnitDetail(graphics, selectedUnit);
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
                // Marks the first actingCount entries of targetIndices, then shows detail only for
                // the first target. targetIndices must therefore hold at least one entry.
                for (int i = 0; i < actingCount; ++i) {
                    graphics.drawImage(images[3], enemyPositions[targetIndices[i]][0], enemyPositions[targetIndices[i]][1] - enemyUnits[targetIndices[i]].sprite.getHeight(), 33);
                }
                drawCardDetail(graphics, targetIndices[0]);
                break;
            }
        }
    }

    /**
     * headerScroll 0 lists items in the bag. 1 marks the units an item affects. 4 and 5 show
     * messages.
     */
    private void drawItemPanel(Graphics graphics) {
        GameUtil.drawBackdrop(graphics);
        GameUtil.drawBackdrop(graphics);
        switch (headerScroll) {
            case 0: {
                drawUnitBars(graphics);
                graphics.setColor(16770816);
                GameUtil.drawBackdrop(graphics);
                graphics.setColor(8079122);
                graphics.fillRect(40, 100, 160, 123);
                // A null item array draws only the empty panel and frame.
                if (battle.bag.items != null) {
                    // Up to three items are all shown from index 0. Longer lists show the three
                    // rows starting at columnOffset.
                    if (battle.bag.items.length <= 3) {
                        for (int i = 0; i < battle.bag.items.length; ++i) {
                            graphics.setColor(16114458);
                            graphics.drawString(battle.bag.items[i].mode, 120, 110 + i * 30, 17);
                        }
                        graphics.setColor(16114458);
                        graphics.fillRect(40, 110 + 30 * phase - 3, 160, 30);
                        graphics.setColor(0);
                        graphics.drawString(battle.bag.items[phase + columnOffset].mode, 120, 110 + 30 * phase, 17);
                        graphics.setColor(5778182);
                        graphics.fillRect(40, 192, 160, 30);
                        graphics.setColor(16770816);
                        graphics.drawString(battle.bag.items[phase + columnOffset].defenseBonus + "\u4e2a", 120, 195, 17);
                        if (battle.bag.items[phase + columnOffset].values.length() * 23 > 240) {
                            nameScroll++;
                            if (nameScroll > battle.bag.items[phase + columnOffset].values.length() * 23 - 240 + 20) {
                                nameScroll = -240;
                            }
                            graphics.setColor(16770816);
                            graphics.drawString(battle.bag.items[phase + columnOffset].values, 20 - nameScroll, 6, 20);
                        } else {
                            graphics.setColor(16770816);
                            graphics.drawString(battle.bag.items[phase + columnOffset].values, 120, 6, 17);
                        }
                    } else {
                        for (int i = 0; i < 3; ++i) {
                            graphics.setColor(16114458);
                            graphics.drawString(battle.bag.items[i + columnOffset].mode, 120, 110 + i * 30, 17);
                        }
                        graphics.setColor(16114458);
                        graphics.fillRect(40, 110 + 30 * phase - 3, 160, 30);
                        graphics.setColor(0);
                        graphics.drawString(battle.bag.items[phase + columnOffset].mode, 120, 110 + 30 * phase, 17);
                        graphics.setColor(5778182);
                        graphics.fillRect(40, 192, 160, 30);
                        graphics.setColor(16770816);
                        graphics.drawString(battle.bag.items[phase + columnOffset].defenseBonus + "\u4e2a", 120, 195, 17);
                        if (battle.bag.items[phase + columnOffset].values.length() * 23 > 240) {
                            nameScroll++;
                            if (nameScroll > battle.bag.items[phase + columnOffset].values.length() * 23 - 240 + 20) {
                                nameScroll = -240;
                            }
                            graphics.setColor(16770816);
                            graphics.drawString(battle.bag.items[phase + columnOffset].values, 20 - nameScroll, 6, 20);
                        } else {
                            graphics.setColor(16770816);
                            graphics.drawString(battle.bag.items[phase + columnOffset].values, 120, 6, 17);
                        }
                    }
                }
                drawDecor(graphics, 40, 220, 200, 220);
                GameUtil.drawFrame(graphics, bgImages, 40, 100, 160, 123);
                break;
            }
            case 1: {
                // An attackBonus of 0 marks only the selected unit. Otherwise every unit up to
                // unitCount is marked, with no HP check, unlike the card path.
                if (battle.bag.items[phase + columnOffset].attackBonus == 0) {
                    graphics.drawImage(images[3], playerPositions[selectedUnit][0], playerPositions[selectedUnit][1] - playerUnits[selectedUnit].sprite.getHeight(), 33);
                    drawUnitDetail(graphics, selectedUnit);
                    break;
                }
                for (int i = 0; i < unitCount; ++i) {
                    graphics.drawImage(images[3], playerPositions[i][0], playerPositions[i][1] - playerUnits[i].sprite.getHeight(), 33);
                }
                drawUnitBars(graphics);
                break;
            }
            case 4: {
                GameUtil.drawBackdrop(graphics);
                // This frame is 33 px tall, while the other message frames are 35 px.
                GameUtil.drawFilledFrame(graphics, bgImages, 8079122, 40, 145, 160, 33);
                graphics.setColor(16770816);
                graphics.drawString("\u9003\u8dd1\u6210\u529f", 120, 150, 17);
                break;
            }
            case 5: {
                GameUtil.drawBackdrop(graphics);
                GameUtil.drawFilledFrame(graphics, bgImages, 8079122, 40, 145, 160, 35);
                graphics.setColor(16770816);
                graphics.drawString("\u4e0d\u80fd\u4f7f\u7528", 120, 150, 17);
                break;
            }
        }
    }

}
