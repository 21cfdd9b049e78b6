import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class FieldTest {
   @Test
   public void theMenuOpensFromTheFieldAndBackReturnsToIt() {
      Game game = new Game().frame();
      assertEquals(BattleHost.FIELD, BattleHost.state);
      game.fire();
      assertEquals(BattleHost.MENU, BattleHost.state);
      game.softRight();
      assertEquals(BattleHost.FIELD, BattleHost.state);
   }
}
