/*
 * Drives a fresh host to check that quick field taps each register, that the menu opens from the
 * field and that the right soft key returns to it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class FieldTest {
   @Test
   public void eachQuickTapCountsAndTheMenuOpensFromTheFieldAndBackReturnsToIt() {
      Game game = new Game().frame();
      assertEquals(BattleHost.FIELD, BattleHost.state);
      // Down pressed and released between two frames, twice: 试试运气.
      int down = game.host.getKeyCode(Canvas.DOWN);
      for(int i = 0; i < 2; ++i) {
         // Both calls come before the frame runs, so no update sees the key held down.
         game.host.keyPressed(down);
         game.host.keyReleased(down);
         game.frame();
      }
      // Looks for the first row of npcLines[8] wrapped at width 200, read two frames after the
      // taps.
      assertTrue(game.frames(2).texts().contains(GameUtil.wrapText(GameText.npcLines[8], 200)[0]));
      game.press(Canvas.UP).press(Canvas.UP).fire();
      assertEquals(BattleHost.MENU, BattleHost.state);
      game.softRight();
      assertEquals(BattleHost.FIELD, BattleHost.state);
   }
}
