import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class CardGameTest {
   @Test
   public void theLuckyPickTakes200AndItsPrizeReachesTheBag() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      party.gold = 400;
      game.press(Canvas.DOWN).press(Canvas.DOWN).fire();
      assertEquals(BattleHost.CARD_GAME, BattleHost.state);
      game.press(Canvas.DOWN);   // 幸运抽牌
      for(int round = 0; round < 2; ++round) {   // from the menu, then again from the prompt
         game.fire();
         assertEquals(200 - 200 * round, party.gold);
         int[] before = counts(party.bag);
         game.frames(60).press(Canvas.RIGHT).fire();   // the second card
         assertPrize(game, before, true);
         game.softLeft();
      }
      game.fire();   // again, without the gold
      assertEquals(0, party.gold);
      assertTrue(game.texts().contains("金钱不足"));
      game.softLeft().softRight();
      assertEquals(BattleHost.FIELD, BattleHost.state);
   }

   @Test
   public void findThePairsTakes500AndEachMatchedPairsPrizeReachesTheBag() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      party.gold = 1000;
      game.press(Canvas.DOWN).press(Canvas.DOWN).fire();   // 翻牌找对
      for(int round = 0; round < 2; ++round) {   // from the menu, then again from the prompt
         game.fire();
         assertEquals(500 - 500 * round, party.gold);
         game.frames(100);
         for(int pair = 0; pair < 5; ++pair) {   // cards 0 and 1, 2 and 3, ...
            int[] before = counts(party.bag);
            game.fire().press(Canvas.RIGHT).fire();
            assertPrize(game, before, false);
            game.softLeft().press(Canvas.RIGHT);
         }
      }
      game.fire();   // again, without the gold
      assertEquals(0, party.gold);
      assertTrue(game.texts().contains("金钱不足"));
      game.softLeft().press(Canvas.DOWN).press(Canvas.DOWN).fire();   // 退出商店
      assertEquals(BattleHost.FIELD, BattleHost.state);
   }

   @Test
   public void aConfirmHeldAtEitherPromptLeavesTheGoldLackUpAndTheNextFindRoundIsWhole() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      party.gold = 200;
      game.press(Canvas.DOWN).press(Canvas.DOWN).fire().press(Canvas.DOWN).fire();   // 幸运抽牌
      game.frames(60).fire().softLeft();
      hold(game);
      assertTrue(game.texts().contains("金钱不足"));
      party.gold = 500;
      game.softLeft().fire().frames(100);   // 翻牌找对
      for(int pair = 0; pair < 5; ++pair) {
         game.fire().press(Canvas.RIGHT).fire().softLeft().press(Canvas.RIGHT);
      }
      hold(game);
      assertTrue(game.texts().contains("金钱不足"));
      party.gold = 500;
      game.softLeft().fire().frames(100);
      assertTrue(game.texts().contains("有5次机会"));
   }

   /**
    * The left soft key held down over two frames, as a press on a phone may be.
    */
   private static void hold(Game game) {
      game.host.keyPressed(-6);
      game.frames(2);
      game.host.keyReleased(-6);
   }

   /**
    * The medicine counts of the bag by id.
    */
   private static int[] counts(Bag bag) {
      int[] counts = new int[100];
      for(int i = 0; bag.medicines != null && i < bag.medicines.length; ++i) {
         counts[bag.medicines[i].id] = bag.medicines[i].count;
      }
      return counts;
   }

   /**
    * The bag holds one more of a single medicine than before and the screen names it, or, when a
    * miss may be, nothing changed and the screen says so.
    */
   private static void assertPrize(Game game, int[] before, boolean certain) {
      Bag bag = game.host.party.bag;
      int[] after = counts(bag);
      int prize = -1;
      for(int id = 0; id < after.length; ++id) {
         if (after[id] != before[id]) {
            assertEquals(-1, prize);
            assertEquals(before[id] + 1, after[id]);
            prize = id;
         }
      }
      List<String> texts = game.texts();
      if (prize >= 0) {
         assertTrue(texts.contains("得到" + bag.medicines[bag.indexOf(prize)].name));
      } else {
         assertTrue(!certain && texts.contains("失败喽"));
      }
   }
}
