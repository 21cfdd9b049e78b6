import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test support: starts MicroEmulator's headless 240x320 device with GameMIDlet once, then gives
 * each test a fresh BattleHost that the test drives frame by frame with key presses.
 */
final class Game {
   private static boolean started = false;
   final BattleHost host;
   private final Graphics screen;

   Game() {
      if (!started) {
         System.setProperty("java.awt.headless", "true");
         org.microemu.app.Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "GameMIDlet"});
         // The MIDlet's own canvas stops, so that only the test's host runs frames.
         BattleHost own = null;
         while(own == null) {
            try {
               Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
            own = (BattleHost) javax.microedition.lcdui.Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).getCurrent();
         }
         own.stop();
         try {
            Thread.sleep(200L);
         } catch (InterruptedException e) {
         }
         started = true;
      }
      BattleHost.state = BattleHost.FIELD;
      BattleHost.clearKeys();
      this.host = new BattleHost();
      this.screen = Image.createImage(240, 320).getGraphics();
   }

   /**
    * One frame: update, then paint.
    */
   Game frame() {
      this.host.update();
      this.host.paint(this.screen);
      return this;
   }

   Game frames(int n) {
      for(int i = 0; i < n; ++i) {
         this.frame();
      }
      return this;
   }

   /**
    * Presses a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) for one frame.
    */
   Game press(int gameAction) {
      return this.key(this.host.getKeyCode(gameAction));
   }

   Game softLeft() {
      return this.key(-6);
   }

   Game softRight() {
      return this.key(-7);
   }

   private Game key(int keyCode) {
      this.host.keyPressed(keyCode);
      this.frame();
      this.host.keyReleased(keyCode);
      return this.frame();
   }

   Game fire() {
      return this.press(Canvas.FIRE);
   }

   /**
    * 遇敌 on the field, then frames until the first hero may choose.
    */
   Game encounter() {
      this.press(Canvas.UP).fire();
      assertEquals(BattleHost.BATTLE, BattleHost.state);
      return this.enter();
   }

   /**
    * Frames until the heroes are in place and the first may choose.
    */
   Game enter() {
      for(int i = 0; i < 100 && this.state() != 0; ++i) {
         this.frame();
      }
      assertEquals("the heroes are in place", 0, this.state());
      return this;
   }

   /**
    * Opens the acting hero's command bar and picks entry n of it (0 attack, 1 skill, 2 medicine,
    * 3 shop, 4 defend, 5 cards).
    */
   Game command(int entry) {
      this.fire();
      for(int i = 0; i < 50 && this.aux() != 1; ++i) {
         this.frame();
      }
      for(int i = 0; i < entry; ++i) {
         this.press(Canvas.RIGHT);
      }
      this.fire();
      for(int i = 0; i < 50 && this.state() == 1; ++i) {
         this.frame();
      }
      return this;
   }

   /**
    * Frames until the battle shows a message, and returns it.
    */
   String awaitMessage() {
      for(int i = 0; i < 3000 && !this.messageShown(); ++i) {
         this.frame();
      }
      assertTrue("a message shows", this.messageShown());
      return this.message();
   }

   /**
    * Paints the screen as it is now and returns the strings drawn on it, in drawing order.
    */
   java.util.List<String> texts() {
      final java.util.List<String> texts = new java.util.ArrayList<String>();
      org.microemu.device.j2se.J2SEMutableImage image = new org.microemu.device.j2se.J2SEMutableImage(240, 320);
      java.awt.Graphics2D g = (java.awt.Graphics2D) ((java.awt.image.BufferedImage) image.getImage()).getGraphics();
      g.setClip(0, 0, 240, 320);
      this.host.paint(new org.microemu.device.j2se.J2SEDisplayGraphics(g, image) {
         public void drawString(String s, int x, int y, int anchor) {
            texts.add(s);
            super.drawString(s, x, y, anchor);
         }
      });
      return texts;
   }

   /**
    * The host's battle engine, which the host keeps private.
    */
   BattleEngine engine() {
      return (BattleEngine) get(BattleHost.class, this.host, "battle");
   }

   /**
    * Reads a private field of the battle engine.
    */
   Object field(String name) {
      return get(BattleEngine.class, this.engine(), name);
   }

   int state() {
      return ((Integer) this.field("state")).intValue();
   }

   /**
    * The engine's subState: the step within the state, such as which menu is open.
    */
   int aux() {
      return ((Integer) this.field("subState")).intValue();
   }

   boolean flag(String name) {
      return ((Boolean) this.field(name)).booleanValue();
   }

   /**
    * Whether the battle shows a message (messageShown).
    */
   boolean messageShown() {
      return this.flag("messageShown");
   }

   /**
    * The message's lines joined; fails where the battle has none.
    */
   String message() {
      String[] lines = this.engine().messages;
      if (lines == null) {
         throw new AssertionError("no message");
      }
      StringBuffer text = new StringBuffer();
      for(int i = 0; i < lines.length; ++i) {
         text.append(lines[i]);
      }
      return text.toString();
   }

   Monster[] monsters() {
      return (Monster[]) this.field("monsters");
   }

   BattleUnit[] heroes() {
      return (BattleUnit[]) this.field("playerUnits");
   }

   BattleUnit[] enemies() {
      return (BattleUnit[]) this.field("enemyUnits");
   }

   /**
    * Reads a private field, of owner or, where owner is null, a static one.
    */
   static Object get(Class<?> type, Object owner, String name) {
      try {
         Field field = type.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(owner);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   /**
    * Sets a private static field.
    */
   static void set(Class<?> type, String name, Object value) {
      try {
         Field field = type.getDeclaredField(name);
         field.setAccessible(true);
         field.set(null, value);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }
}
