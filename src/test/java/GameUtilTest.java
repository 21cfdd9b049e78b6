/*
 * Checks GameUtil's line wrapping, its random helpers and its drawing of an image region, which is
 * clipped to the image and placed by an anchor. One Game is built before all tests. The drawing
 * tests paint into solid off-screen images and read pixel rows back through getRGB.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class GameUtilTest {
   private static final int RED = 0xFFFF0000;
   private static final int WHITE = 0xFFFFFFFF;

   @BeforeClass
   public static void startTheDevice() {
      new Game();
   }

   @Test
   public void wrapTextBreaksAtEachNewlineAndGivesEmptyTextOneLine() {
      assertArrayEquals(new String[]{"月圆之夜", "但不在紫禁之巅……"}, GameUtil.wrapText("月圆之夜\n但不在紫禁之巅……", 200));
      // Each newline ends a line even when nothing follows it, so the two trailing newlines give
      // two empty lines after "a".
      assertArrayEquals(new String[]{"a", "", ""}, GameUtil.wrapText("a\n\n", 200));
      // Empty text still gives one empty line, not an empty array.
      assertArrayEquals(new String[]{""}, GameUtil.wrapText("", 100));
   }

   @Test
   public void wrapTextFillsEachLineUpToTheWidth() {
      String text = "人生在世如身处荆棘林中，心不动则人不妄动";
      // The width fits exactly the first five characters, so the first line can hold those five
      // and no sixth.
      int width = BattleHost.font.stringWidth("人生在世如");
      String[] lines = GameUtil.wrapText(text, width);
      StringBuffer joined = new StringBuffer();
      for(int i = 0; i < lines.length; ++i) {
         assertTrue(lines[i], BattleHost.font.stringWidth(lines[i]) <= width);
         // Except on the last line, adding the next line's first character must overflow, so each
         // break comes as late as it can.
         if (i + 1 < lines.length) {
            assertTrue(lines[i], BattleHost.font.stringWidth(lines[i] + lines[i + 1].charAt(0)) > width);
         }
         joined.append(lines[i]);
      }
      assertEquals(text, joined.toString());
      // A character wider than the width still gets a line of its own.
      assertArrayEquals(new String[]{"人", "生"}, GameUtil.wrapText("人生", 1));
   }

   @Test
   public void randomIntReachesBothEndsAndGivesMinWhenMaxIsBelowIt() {
      boolean[] seen = new boolean[3];
      for(int i = 0; i < 1000; ++i) {
         int n = GameUtil.randomInt(-1, 1);
         assertTrue(n >= -1 && n <= 1);
         // n + 1 maps -1..1 onto indices 0..2, and the 1000 draws must hit all three.
         seen[n + 1] = true;
      }
      assertArrayEquals(new boolean[]{true, true, true}, seen);
      // With max below min the result is min itself, and equal bounds give that bound.
      assertEquals(5, GameUtil.randomInt(5, 3));
      assertEquals(4, GameUtil.randomInt(4, 4));
   }

   @Test
   public void chanceIsSureFromNUpAndNeverAtZero() {
      for(int i = 0; i < 1000; ++i) {
         assertTrue(GameUtil.chance(100, 100));
         assertTrue(GameUtil.chance(1, 1));
         assertFalse(GameUtil.chance(0, 100));
      }
   }

   @Test
   public void drawRegionDrawsOnlyWhatLiesInsideTheImage() {
      Image red = solid(4, 4, RED);
      Image canvas = solid(20, 20, WHITE);
      Graphics g = canvas.getGraphics();
      // Columns 2..7 of a 4 px wide image: only 2 and 3 exist.
      GameUtil.drawRegion(g, red, 5, 5, 2, 0, 6, 4, Graphics.TOP | Graphics.LEFT);
      // A zero-width region at (12, 12) draws nothing.
      GameUtil.drawRegion(g, red, 12, 12, 0, 0, 0, 4, Graphics.TOP | Graphics.LEFT);
      // Only the two existing columns land, at x 5 and 6; x 7 and 8, where more of the region
      // would fall, stay white.
      assertArrayEquals(new int[]{WHITE, RED, RED, WHITE, WHITE}, row(canvas, 4, 5, 5));
      assertArrayEquals(new int[]{WHITE, WHITE, WHITE}, row(canvas, 11, 12, 3));
      assertEquals(240, g.getClipWidth());
   }

   @Test
   public void drawRegionPlacesTheRegionByItsAnchor() {
      Image red = solid(4, 4, RED);
      Image canvas = solid(20, 20, WHITE);
      Graphics g = canvas.getGraphics();
      // TOP | RIGHT puts the region's right edge at x 10, so the 2x2 region covers x 8..9 and y
      // 4..5.
      GameUtil.drawRegion(g, red, 10, 4, 0, 0, 2, 2, Graphics.TOP | Graphics.RIGHT);
      // Centered on (10, 12), the 4x4 region covers x 8..11 and y 10..13; row 9, just above it,
      // stays white.
      GameUtil.drawRegion(g, red, 10, 12, 0, 0, 4, 4, Graphics.VCENTER | Graphics.HCENTER);
      assertArrayEquals(new int[]{WHITE, RED, RED, WHITE}, row(canvas, 7, 5, 4));
      assertArrayEquals(new int[]{WHITE, RED, RED, RED, RED, WHITE}, row(canvas, 7, 10, 6));
      assertEquals(WHITE, row(canvas, 10, 9, 1)[0]);
   }

   private static Image solid(int w, int h, int color) {
      Image image = Image.createImage(w, h);
      Graphics g = image.getGraphics();
      g.setColor(color);
      g.fillRect(0, 0, w, h);
      return image;
   }

   private static int[] row(Image image, int x, int y, int n) {
      int[] pixels = new int[n];
      image.getRGB(pixels, 0, n, x, y, n, 1);
      return pixels;
   }
}
