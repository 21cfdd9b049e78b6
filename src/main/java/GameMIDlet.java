/*
 * Builds the canvas once, shows it and starts its frame loop; pause and destroy only stop the
 * loop, so a later startApp resumes the same canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: creates the canvas and makes it current.
 */
public final class GameMIDlet extends MIDlet {
   private BattleHost host = null;

   protected final void startApp() {
      // Created only on the first start, so a resume keeps the party and screen state held by the
      // canvas.
      if (this.host == null) {
         this.host = new BattleHost();
      }
      Display.getDisplay(this).setCurrent(this.host);
      this.host.start();
   }

   protected final void pauseApp() {
      this.host.stop();
   }

   protected final void destroyApp(boolean unconditional) {
      this.host.stop();
   }
}
