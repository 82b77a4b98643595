package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Rectangle, angle and drawing helpers. Rectangles are short[4] {left, top, right, bottom}. */
public class Geometry {
  private static Random random = new Random();

  public static boolean intersects(short[] a, short[] b) {
    return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
  }

  public static boolean contains(short[] rect, int x, int y) {
    return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
  }

  public static void translate(short[] rect, int dx, int dy) {
    rect[0] += dx;
    rect[1] += dy;
    rect[2] += dx;
    rect[3] += dy;
  }

  /** Moves rect by the top-left corner of origin. */
  public static void translateBy(short[] rect, short[] origin) {
    translate(rect, origin[0], origin[1]);
  }

  /** Big-endian short from two bytes. */
  public static short toShort(byte high, byte low) {
    return (short) (high << 8 | low & 0xFF);
  }

  /** A random int from min to max, both included. */
  public static int randomInt(int min, int max) {
    return min + Math.abs(random.nextInt() % (max - min + 1));
  }

  public static int distance(int dx, int dy) {
    return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
  }

  /** kind 0: sine, 1: cosine of an angle in degrees, scaled by 1024. */
  public static int trigValue(int kind, int degrees) {
    double rad = Math.toRadians(degrees);
    return (int) (1024 * (kind == 0 ? Math.sin(rad) : Math.cos(rad)));
  }

  /** x of a point at radius r and angle a (256 steps a turn, 64 = straight down). */
  public static int polarX(int r, int a) {
    return (int) (r * Math.cos(a * Math.PI / 128));
  }

  public static int polarY(int r, int a) {
    return (int) (r * Math.sin(a * Math.PI / 128));
  }

  /** True when no solid tile lies on the line between the two map points. */
  public static boolean isPathClear(int x1, int y1, int x2, int y2) {
    int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 8 + 1;
    for (int i = 0; i <= steps; i++) {
      int x = x1 + (x2 - x1) * i / steps;
      int y = y1 + (y2 - y1) * i / steps;
      int tile = GameCanvas.world.tileMap.tileType(x >> 4, y >> 4);
      if (tile >= 10 && tile != 17) {
        return false;
      }
    }
    return true;
  }

  /** Draws text with the digit strip (ten glyphs side by side); rect = {gap, x, y, width, height}. */
  public static void drawDigits(Graphics g, Image digits, String text, int[] rect) {
    if (digits == null) {
      drawText(g, text, rect[1] + rect[3] / 2, rect[2] + rect[4], 33, 0xFF0000, 0);
      return;
    }
    int w = digits.getWidth() / 10;
    int h = digits.getHeight();
    int x = rect[1];
    g.setClip(0, 0, Screen.width, Screen.height);
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c >= '0' && c <= '9') {
        g.drawRegion(digits, (c - '0') * w, 0, w, h, 0, x, rect[2], 20);
      } else {
        g.setColor(0xFFFFFF);
        g.fillRect(x + 1, rect[2] + h / 2 - 1, w - 2, 2);
      }
      x += w + rect[0];
    }
  }

  /** Draws text in color with a one pixel outline. */
  public static void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
    g.setClip(0, 0, Screen.width, Screen.height);
    g.setFont(Screen.font);
    g.setColor(outline);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }

  public static Image loadImage(String name) {
    try {
      return Image.createImage("/bin/" + name + ".png");
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}
