/*
 * Drives the in-game menu through simulated key presses on a Game and checks both what the host
 * paints and the party data behind it. Each test builds its own Game and presses arrows, fire and
 * the soft keys. It then either paints the host into a 240x320 image and compares pixel areas, or
 * reads the party's equipment, bag, gold and battle slots.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class MenuTest {
   private static final int UP = Canvas.UP;
   private static final int DOWN = Canvas.DOWN;
   private static final int LEFT = Canvas.LEFT;
   private static final int RIGHT = Canvas.RIGHT;

   @Test
   public void eachTabShowsItsOwnContentWhicheverSideItIsEnteredFrom() {
      Game game = new Game().frame().fire();
      int[][] tabs = new int[6][];
      // Six RIGHT presses shoot tabs 0 to 5, and the sixth press returns to tab 0.
      for(int t = 0; t < 6; ++t) {
         tabs[t] = shot(game);
         game.press(RIGHT);
      }
      // The area at (40, 90), 160x110, must not be one flat color, and no two tabs may paint
      // alike.
      for(int t = 0; t < 6; ++t) {
         assertFalse("tab " + t + " is empty", plain(area(tabs[t], 40, 90, 160, 110)));
         for(int u = t + 1; u < 6; ++u) {
            assertFalse("tabs " + t + " and " + u, Arrays.equals(tabs[t], tabs[u]));
         }
      }
      // RIGHT from the last tab wraps to the first, and LEFT from the first wraps to the last.
      assertArrayEquals(tabs[0], shot(game));
      game.press(LEFT);
      assertArrayEquals(tabs[5], shot(game));
      // From a quest further down, then back through every tab.
      game.press(DOWN).press(DOWN);
      // After moving down the quest list, each tab reached with LEFT must repaint exactly as when
      // it was first entered.
      for(int t = 4; t >= 0; --t) {
         game.press(LEFT);
         assertArrayEquals("tab " + t, tabs[t], shot(game));
      }
   }

   @Test
   public void equipmentIsChangedFromTheCandidatesAfterItsPreviewAndTakenOff() {
      Game game = new Game().frame().fire().press(RIGHT).fire();
      Battle party = game.host.party;
      // 肖虎's boots slot: 卸下 and the bag's two 草鞋 (defense 2).
      int[] slot = shot(game.press(DOWN).press(DOWN));
      game.fire().press(DOWN).fire();
      assertFalse("the preview shows", Arrays.equals(popupArea(slot), popupArea(shot(game))));
      // Backing out of the preview leaves the slot empty (id -1), so previewing equips nothing.
      game.softRight();
      assertEquals(-1, party.equipment[0][2].id);
      game.fire().press(DOWN).fire().fire();
      // Confirming puts 草鞋 (id 7) on: the bag's pair drops to one, and defense goes from 14 to 14
      // + 2 = 16.
      assertEquals(7, party.equipment[0][2].id);
      assertEquals(1, pieces(party.bag, 7));
      assertEquals(16, party.getDefense(0));
      // Choosing 卸下 takes the boots off again and puts them back in the bag, making two.
      game.fire().fire();
      assertEquals(-1, party.equipment[0][2].id);
      assertEquals(2, pieces(party.bag, 7));
   }

   @Test
   public void theLastOfMoreThanFourCandidatesCanBeChosen() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      // Level 35 for 肖虎; added ids are offset by Bag.EQUIPMENT_BASE.
      party.setLevel(0, 35);
      for(int id = 23; id <= 27; ++id) {
         party.bag.add(Bag.EQUIPMENT_BASE + id, 1);
      }
      // Six blades for the weapon slot; 虎魄刀 (27) is the last.
      game.fire().press(RIGHT).fire().fire();
      for(int i = 0; i < 6; ++i) {
         // The list starts at 卸下, so six DOWN presses reach the sixth blade, past the first four
         // candidates.
         game.press(DOWN);
      }
      game.fire().fire();
      assertEquals(27, party.equipment[0][0].id);
   }

   @Test
   public void aBagPieceIsPutOnButNotByAMemberBelowItsLevelOrOfAnotherWeaponType() {
      // 护身符 (14), the bag's one 饰品, put on 肖虎 first; then the weapons: 钢刀 (22), a blade of
      // level 6.
      Game game = new Game().frame().fire().press(RIGHT).press(RIGHT).press(DOWN).press(DOWN).fire();
      Battle party = game.host.party;
      // Member 1 is at level 6, so only her weapon type stands between her and 钢刀.
      party.setLevel(1, 6);
      game.fire().fire().fire().fire();
      assertEquals(14, party.equipment[0][3].id);
      // 肖虎 at level 1 is refused 钢刀 and keeps the weapon he had.
      game.softRight().fire().fire().fire().fire().fire();
      assertEquals("肖虎 is level 1", 21, party.equipment[0][0].id);
      game.fire().fire().press(DOWN).fire().fire();
      assertEquals("陆馨儿 wields swords", 28, party.equipment[1][0].id);
      // Both refusals leave the one 钢刀 in the bag.
      assertEquals(1, pieces(party.bag, 22));
      party.setLevel(0, 6);
      game.fire().fire().fire().fire();
      // At level 6 he takes 钢刀, and the blade it replaces, id 21, goes into the bag.
      assertEquals(22, party.equipment[0][0].id);
      assertEquals(0, pieces(party.bag, 22));
      assertEquals(1, pieces(party.bag, 21));
   }

   @Test
   public void aBagPieceIsSoldForAQuarterOfItsPrice() {
      // The bag's 防具: two 草鞋 at 40.
      Game game = new Game().frame().fire().press(RIGHT).press(RIGHT).press(DOWN).fire();
      Battle party = game.host.party;
      game.fire().press(DOWN).fire();
      game.press(DOWN).press(DOWN).fire();
      // Selling the stack gives 500 + 40 * 2 / 4 = 520 gold and leaves no 草鞋.
      assertEquals(500 + 40 * 2 / 4, party.gold);
      assertEquals(0, pieces(party.bag, 7));
      // On the overview, its list opens 查看技能 whatever the bag's action was.
      game.softRight().press(LEFT).press(LEFT).fire().fire();
      assertTrue(game.texts().contains("猛虎下山"));
   }

   @Test
   public void medicineIsUsedOnAMemberButCureAndEscapeItemsAreRefused() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      party.bag.add(10, 1);
      party.bag.add(14, 1);
      party.setHp(0, 50);
      // 药品: 金创药 x5, 回气丹, 怒气丹, 活络散 (cure), 土遁符 (escape).
      game.fire().press(RIGHT).press(RIGHT).press(DOWN).press(DOWN).press(DOWN).fire();
      // Index 3 is the cure item and index 4 the escape item; each is chosen and refused.
      game.press(DOWN).press(DOWN).press(DOWN).fire().fire().fire();
      game.press(DOWN).press(DOWN).press(DOWN).press(DOWN).fire().fire().fire();
      // Back on the list after each refusal: use, on 肖虎, confirm, dismiss.
      game.fire().fire().fire().fire().fire();
      assertEquals(1, party.bag.medicines[3].count);
      assertEquals(1, party.bag.medicines[4].count);
      // One 金创药 is used: HP goes to 50 + 200 * 10 / 100 + 50 = 120, and its stack goes from 5 to
      // 4.
      assertEquals(50 + 200 * 10 / 100 + 50, party.getHp(0));
      assertEquals(4, party.bag.medicines[0].count);
   }

   @Test
   public void theLastMedicineIsSoldAndTheEmptyCardListIsMovedThrough() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      party.bag.medicines = new Item[]{party.bag.medicines[0]};   // 金创药 x5 alone
      party.bag.battleCards = null;
      int price = party.bag.medicines[0].price;
      game.fire().press(RIGHT).press(RIGHT).press(DOWN).press(DOWN).press(DOWN).fire();
      game.fire().press(DOWN).fire().press(DOWN).press(DOWN).press(DOWN).press(DOWN).fire();
      // Selling all five sets the list to null rather than an empty array, for a gain of price * 5
      // / 4.
      assertNull(party.bag.medicines);
      assertEquals(500 + price * 5 / 4, party.gold);
      // Moving up and down the empty card list keeps the host in MENU.
      game.softRight().press(RIGHT).press(UP).press(DOWN);
      assertEquals(BattleHost.MENU, BattleHost.state);
   }

   @Test
   public void theRosterChangesButTheProtagonistStaysAndAtMostThreeFight() {
      // Two LEFT presses wrap from the first tab to the roster tab.
      Game game = new Game().frame().fire().press(LEFT).press(LEFT);
      Battle party = game.host.party;
      game.fire();
      assertEquals("主角不能离队", 0, party.battleSlots[0]);
      game.fire().press(DOWN).press(DOWN).press(DOWN).fire();
      // With all three slots full, member 3 is refused, and battleSlot gives -1 for a member with
      // no slot.
      assertEquals("队伍不能超过三人", -1, party.battleSlot(3));
      game.fire().press(UP).fire();
      // Taking out member 2 leaves -1 in the last slot, which member 3 then fills.
      assertArrayEquals(new int[]{0, 1, -1}, party.battleSlots);
      game.press(DOWN).fire();
      assertArrayEquals(new int[]{0, 1, 3}, party.battleSlots);
      // With 肖虎 and 林雪 down, 陆馨儿 is the last one standing.
      party.setHp(0, 0);
      party.setHp(3, 0);
      game.press(UP).press(UP).fire();
      // With members 0 and 3 at 0 HP, member 1 is the only one left to fight, so removing her is
      // refused and she keeps slot 1.
      assertEquals("队伍最少留一人", 1, party.battleSlot(1));
      game.fire().press(DOWN).press(DOWN).fire();
      assertArrayEquals(new int[]{0, 1, -1}, party.battleSlots);
   }

   @Test
   public void theQuestTabListsTheQuestsWithTheirTexts() {
      Game game = new Game().frame();
      game.host.questThreeDone = true;
      game.fire().press(LEFT);
      // The list order is the main quest, then quest texts 2, 3 and 1. The main quest wraps at 100
      // and the rest at 120, and each one's first line must be on screen.
      String[] texts = new String[]{game.host.mainQuestText, GameText.questTexts[2], GameText.questTexts[3], GameText.questTexts[1]};
      for(int q = 0; q < 4; ++q) {
         assertTrue("quest " + q, game.texts().contains(GameUtil.wrapText(texts[q], q == 0 ? 100 : 120)[0]));
         game.press(DOWN);
      }
   }

   @Test
   public void aTreasureBoxsContentsShowAndReachTheBag() {
      Game game = new Game().frame().press(DOWN).press(DOWN).press(DOWN);
      Battle party = game.host.party;
      int[] before = shot(game);
      game.fire();
      Map<String, Integer> opened = holdings(party);
      boolean matched = false;
      // Each of the 20 boxes is tried; the opened holdings must equal a fresh party's holdings
      // plus one box's gold and drops.
      for(int k = 0; k < 20; ++k) {
         BoxInfo box = new BoxInfo(k);
         Map<String, Integer> expected = holdings(new Battle());
         expected.merge("gold", box.gold, Integer::sum);
         for(int i = 0; i < box.drops.length; ++i) {
            int id = Battle.dropTable[box.drops[i][0]][1];
            String[] keys = new String[]{"gold", "medicine " + id, "piece " + id + "/0", "stones", "card " + id};
            // Drop table column 0 picks the key kind by index and column 1 the id; drops[i][1] is
            // the amount.
            expected.merge(keys[Battle.dropTable[box.drops[i][0]][0]], box.drops[i][1], Integer::sum);
         }
         matched |= expected.equals(opened);
      }
      assertTrue("the party holds one box's contents more: " + opened, matched);
      assertFalse("the contents show", Arrays.equals(before, shot(game)));
      game.fire();
      // Fire dismisses the contents, and the screen returns to what it was before the box opened.
      assertArrayEquals("and go away, with no second box", before, shot(game));
      assertEquals(opened, holdings(party));
   }

   /**
    * The screen as the host paints it now.
    */
   private static int[] shot(Game game) {
      Image image = Image.createImage(240, 320);
      game.host.paint(image.getGraphics());
      return pixels(image);
   }

   private static int[] pixels(Image image) {
      int[] pixels = new int[240 * 320];
      image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
      return pixels;
   }

   /**
    * Where the equipment tab's popups show, clear of its moving arrows and its ticker.
    */
   private static int[] popupArea(int[] shot) {
      return area(shot, 70, 110, 100, 90);
   }

   /**
    * True when every entry equals the first; an area of one or zero pixels counts as plain.
    */
   private static boolean plain(int[] area) {
      for(int i = 1; i < area.length; ++i) {
         if (area[i] != area[0]) {
            return false;
         }
      }
      return true;
   }

   private static int[] area(int[] shot, int x, int y, int w, int h) {
      int[] area = new int[w * h];
      for(int row = 0; row < h; ++row) {
         System.arraycopy(shot, (y + row) * 240 + x, area, row * w, w);
      }
      return area;
   }

   /**
    * Pieces of equipment id at enchant 0 in the bag.
    */
   private static int pieces(Bag bag, int id) {
      // Returns the first matching entry's count, or 0 when none matches; pieces at other enchant
      // levels are not counted.
      for(int i = 0; i < bag.equipment.length; ++i) {
         if (bag.equipment[i].id == id && bag.equipment[i].enchant == 0) {
            return bag.equipment[i].count;
         }
      }
      return 0;
   }

   /**
    * A TreeMap keyed by kind and id, so two holdings compare by content. Null medicine or card
    * lists are skipped.
    */
   private static Map<String, Integer> holdings(Battle party) {
      Map<String, Integer> holdings = new TreeMap<String, Integer>();
      holdings.put("gold", party.gold);
      holdings.put("stones", party.stoneCount);
      for(int i = 0; party.bag.medicines != null && i < party.bag.medicines.length; ++i) {
         holdings.put("medicine " + party.bag.medicines[i].id, party.bag.medicines[i].count);
      }
      for(int i = 0; i < party.bag.equipment.length; ++i) {
         holdings.put("piece " + party.bag.equipment[i].id + "/" + party.bag.equipment[i].enchant, party.bag.equipment[i].count);
      }
      for(int i = 0; party.bag.battleCards != null && i < party.bag.battleCards.length; ++i) {
         holdings.put("card " + party.bag.battleCards[i].cardId, party.bag.battleCards[i].count);
      }
      return holdings;
   }
}
