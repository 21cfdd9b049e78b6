import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class TitleScreenTest {
   @Test
   public void aMemberRegistersTheNextTitleAndGainsItsStats() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      party.points = 17;
      int[] before = stats(party, 0);
      game.press(Canvas.DOWN).fire();
      assertEquals(BattleHost.TITLE, BattleHost.state);
      game.fire();   // 升级称号: the member list, the reputation on each row
      assertTrue(game.texts().contains("17"));
      game.fire().fire();   // member 0 has no title; 江湖新秀 (10) is offered and taken
      assertEquals(1, party.titleIds[0]);
      assertGains(before, stats(party, 0), 0, 1);
      assertEquals(17, party.points);
      game.fire().fire();   // the stat summary, then the member list with member 0's new title
      assertTrue(game.texts().contains(GameUtil.wrapText(TitleData.textOf(1), 100)[0]));
      game.softRight().softRight();
      assertEquals(BattleHost.FIELD, BattleHost.state);
   }

   @Test
   public void theGenericTitleBranchesIntoFiveForTheChosenMember() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      // 江湖新秀, and the 30 声望 the party starts with.
      party.titleIds[1] = 1;
      int[] before = stats(party, 1);
      game.press(Canvas.DOWN).fire().fire().press(Canvas.DOWN).fire();   // member 1: 3, 6, 9, 12, 15
      game.press(Canvas.DOWN).press(Canvas.DOWN).press(Canvas.DOWN).press(Canvas.DOWN).fire();
      assertEquals(15, party.titleIds[1]);
      assertEquals(0, party.titleIds[0]);
      assertTrue(game.texts().contains("获得铁卫称号"));
      assertGains(before, stats(party, 1), 1, 15);
   }

   @Test
   public void tooLittleReputationIsRefusedAndATopTitleGoesNoHigher() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      party.titleIds[0] = 15;   // 铁卫; 金刚 next costs 60
      party.titleIds[1] = 17;   // 不坏尊者, the top of its branch
      party.points = 59;
      game.press(Canvas.DOWN).fire().fire().fire().fire();
      assertEquals(15, party.titleIds[0]);
      assertTrue(game.texts().contains("你的声望值还不够"));
      party.points = 100;
      game.fire().softRight().press(Canvas.DOWN).fire().fire();   // member 1
      assertEquals(17, party.titleIds[1]);
      assertTrue(game.texts().contains("声望已达到最高"));
   }

   @Test
   public void theHelpTopicsPageThroughAndExitLeadsToTheField() {
      Game game = new Game().frame();
      game.press(Canvas.DOWN).fire().press(Canvas.DOWN).fire();   // 帮助
      game.press(Canvas.DOWN).fire();   // 称号如何获得, six lines a page
      String[] lines = GameUtil.wrapText(((String[]) Game.get(TitleScreen.class, null, "helpDetails"))[1], 100);
      int lastPage = (lines.length - 1) / 6;
      List<String> first = game.texts();
      assertTrue(first.contains(lines[0]));
      for(int page = 1; page <= lastPage; ++page) {
         assertTrue(game.softLeft().texts().contains(lines[page * 6]));
      }
      assertTrue(game.softLeft().texts().equals(first));
      game.softRight().softRight().press(Canvas.DOWN).press(Canvas.DOWN).fire();   // 退出
      assertEquals(BattleHost.FIELD, BattleHost.state);
   }

   /**
    * Member m's stats in the order of TitleData.statTable's columns: 生命, 霸气, 攻击, 暴击, 防御, 躲避.
    */
   private static int[] stats(Battle party, int m) {
      return new int[]{party.getMaxHp(m), party.getMaxMp(m), party.getMinAttack(m), party.getCritRate(m), party.getDefense(m), party.getEvasion(m)};
   }

   private static void assertGains(int[] before, int[] after, int fromKind, int toKind) {
      for(int k = 0; k < before.length; ++k) {
         assertEquals(TitleData.statTable[toKind][k] - TitleData.statTable[fromKind][k], after[k] - before[k]);
      }
   }
}
