import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Shared drawing, text, random and resource helpers for every screen of the 240x320 game.
 */
public final class GameUtil {
   /**
    * Marquee counter for drawText; screens set it to 0 when the text under the cursor changes.
    */
   static int marqueeStep = 0;
   private static Random random = new Random();
   private static final String GLYPHS = "0123456789/+-";

   /**
    * Breaks text into lines no wider than width pixels in BattleHost.font. An embedded \n forces a
    * break. Never returns null or an empty array.
    */
   static String[] wrapText(String text, int width) {
      String[] lines = new String[text.length() + 1];
      int count = 0;
      StringBuffer line = new StringBuffer();
      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         if (c == '\n') {
            lines[count++] = line.toString();
            line.setLength(0);
         } else {
            if (line.length() > 0 && BattleHost.font.stringWidth(line.toString() + c) > width) {
               lines[count++] = line.toString();
               line.setLength(0);
            }
            line.append(c);
         }
      }
      lines[count++] = line.toString();
      String[] result = new String[count];
      System.arraycopy(lines, 0, result, 0, count);
      return result;
   }

   static void resetClip(Graphics g) {
      g.setClip(0, 0, 240, 320);
   }

   /**
    * Fills the box with fill and outlines it with three nested 1 px rectangles in outerColor,
    * middleColor and innerColor, from the outside in.
    */
   static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int outerColor, int middleColor, int innerColor) {
      g.setColor(fill);
      g.fillRect(x, y, w, h);
      int[] edges = new int[]{outerColor, middleColor, innerColor};
      for(int i = 0; i < 3; ++i) {
         g.setColor(edges[i]);
         g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
      }
   }

   /**
    * Draws a region of img through a clip of the region's size, then resets the clip; a region
    * past the image's edge or of no size draws only what lies inside the image.
    */
   static void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
      if ((anchor & Graphics.RIGHT) != 0) {
         x -= w;
      } else if ((anchor & Graphics.HCENTER) != 0) {
         x -= w / 2;
      }
      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= h;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         y -= h / 2;
      }
      g.setClip(x, y, Math.max(w, 0), Math.max(h, 0));
      g.drawImage(img, x - srcX, y - srcY, 20);
      resetClip(g);
   }

   /**
    * Draws s in textColor over a one-pixel outline in backColor.
    */
   static void drawOutlinedText(Graphics g, String s, int x, int y, int backColor, int textColor, int anchor) {
      g.setFont(BattleHost.font);
      g.setColor(backColor);
      g.drawString(s, x - 1, y, anchor);
      g.drawString(s, x + 1, y, anchor);
      g.drawString(s, x, y - 1, anchor);
      g.drawString(s, x, y + 1, anchor);
      g.setColor(textColor);
      g.drawString(s, x, y, anchor);
   }

   /**
    * Draws the first charCount characters of s inside the clip box; text wider than the box
    * scrolls through it, stepped by marqueeStep. The clip stays set.
    */
   static void drawText(Graphics g, String s, int x, int y, int backColor, int textColor, int anchor, int clipX, int clipY, int clipW, int clipH, int charCount) {
      String text = s.substring(0, charCount);
      int width = BattleHost.font.stringWidth(text);
      g.setClip(clipX, clipY, clipW, clipH);
      if (width <= clipW) {
         drawOutlinedText(g, text, x, y, backColor, textColor, anchor);
      } else {
         int shift = marqueeStep++ % (width + clipW);
         drawOutlinedText(g, text, clipX + clipW - shift, y, backColor, textColor, 20);
      }
   }

   /**
    * Draws s with the bitmap digits of font: 13 equal glyphs, 0-9, '/', '+' and '-'. Anchor 24
    * puts the right end at x, 20 the left end, 17 the centre.
    */
   static void drawNumber(Graphics g, String s, Image font, int x, int y, int anchor) {
      int w = font.getWidth() / GLYPHS.length();
      int h = font.getHeight();
      if ((anchor & Graphics.RIGHT) != 0) {
         x -= w * s.length();
      } else if ((anchor & Graphics.HCENTER) != 0) {
         x -= w * s.length() / 2;
      }
      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= h;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         y -= h / 2;
      }
      for(int i = 0; i < s.length(); ++i) {
         int glyph = GLYPHS.indexOf(s.charAt(i));
         if (glyph >= 0) {
            drawRegion(g, font, x + i * w, y, glyph * w, 0, w, h, 20);
         }
      }
   }

   /**
    * A filled panel: the box in fill, then its border.
    */
   static void drawPanel(Graphics g, Image[] pieces, int fill, int x, int y, int w, int h) {
      g.setColor(fill);
      g.fillRect(x, y, w, h);
      drawBorder(g, pieces, x, y, w, h);
   }

   /**
    * A border from three pieces: [0] the top-left corner, [1] the top edge tile, [2] the left edge
    * tile; the other sides are their mirror images.
    */
   static void drawBorder(Graphics g, Image[] pieces, int x, int y, int w, int h) {
      int cx = g.getClipX();
      int cy = g.getClipY();
      int cw = g.getClipWidth();
      int ch = g.getClipHeight();
      g.clipRect(x, y, w, h);
      Image top = pieces[1];
      Image left = pieces[2];
      for(int i = x; i < x + w; i += top.getWidth()) {
         g.drawRegion(top, 0, 0, top.getWidth(), top.getHeight(), 0, i, y, 20);
         g.drawRegion(top, 0, 0, top.getWidth(), top.getHeight(), Sprite.TRANS_MIRROR_ROT180, i, y + h, 36);
      }
      for(int i = y; i < y + h; i += left.getHeight()) {
         g.drawRegion(left, 0, 0, left.getWidth(), left.getHeight(), 0, x, i, 20);
         g.drawRegion(left, 0, 0, left.getWidth(), left.getHeight(), Sprite.TRANS_MIRROR, x + w, i, 24);
      }
      Image corner = pieces[0];
      int cornerW = corner.getWidth();
      int cornerH = corner.getHeight();
      g.drawRegion(corner, 0, 0, cornerW, cornerH, 0, x, y, 20);
      g.drawRegion(corner, 0, 0, cornerW, cornerH, Sprite.TRANS_MIRROR, x + w, y, 24);
      g.drawRegion(corner, 0, 0, cornerW, cornerH, Sprite.TRANS_MIRROR_ROT180, x, y + h, 36);
      g.drawRegion(corner, 0, 0, cornerW, cornerH, Sprite.TRANS_ROT180, x + w, y + h, 40);
      g.setClip(cx, cy, cw, ch);
   }

   /**
    * Draws img with its top-left at (x, y), turned by mode: 0 none, 1 mirrored and turned 180, 2
    * mirrored, 3 turned 180.
    */
   static void drawFlipped(Graphics g, Image img, byte mode, int x, int y) {
      int[] transforms = new int[]{Sprite.TRANS_NONE, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR, Sprite.TRANS_ROT180};
      g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transforms[mode], x, y, 20);
   }

   /**
    * A random number from min to max, both included; min when max is below it.
    */
   static int randomInt(int min, int max) {
      if (max <= min) {
         return min;
      }
      return min + random.nextInt(max - min + 1);
   }

   /**
    * True with probability p out of n.
    */
   static boolean chance(int p, int n) {
      return random.nextInt(n) < p;
   }

   static Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (Exception e) {
         log("missing image " + path);
         return null;
      }
   }

   static void log(String message) {
      System.out.println(message);
   }

   /**
    * The id-th line of the UTF-8 text resource /name, one entry per line; "" past its end.
    */
   static String readText(String name, int id) {
      InputStream in = GameUtil.class.getResourceAsStream("/" + name);
      try {
         ByteArrayOutputStream data = new ByteArrayOutputStream();
         byte[] chunk = new byte[1024];
         for(int n = in.read(chunk); n != -1; n = in.read(chunk)) {
            data.write(chunk, 0, n);
         }
         String text = new String(data.toByteArray(), "UTF-8");
         int start = 0;
         for(int i = 0; i < id; ++i) {
            start = text.indexOf('\n', start) + 1;
            if (start == 0) {
               return "";
            }
         }
         int end = text.indexOf('\n', start);
         return end < 0 ? text.substring(start) : text.substring(start, end);
      } catch (Exception e) {
         log("missing text " + name);
         return "";
      } finally {
         try {
            in.close();
         } catch (Exception e) {
         }
      }
   }
}
