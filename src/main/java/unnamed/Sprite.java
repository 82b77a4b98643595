package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: one PNG and the rectangles of its frames.
 * Record (Sprite.read): short frame count, per frame short x, y, width, height; int PNG length, the PNG bytes.
 */
public class Sprite {
  // the 0-7 transform codes of the frame data as lcdui.game.Sprite transforms: 0 none, 4 mirror, 2 flip,
  // 5 turned half way, 1/3 turned a quarter, 6/7 their mirrors (ActionPlayer.drawFrame swaps 0/4, 2/5, 1/6, 3/7)
  private static final int[] TRANSFORMS = { 0, 5, 1, 6, 2, 3, 4, 7 };
  public short[] frames;
  public byte[] png;
  public Image image;

  public static Sprite read(DataInputStream in) throws IOException {
    Sprite s = new Sprite();
    s.frames = new short[in.readShort() * 4];
    for (int i = 0; i < s.frames.length; i++) {
      s.frames[i] = in.readShort();
    }
    s.png = new byte[in.readInt()];
    in.readFully(s.png);
    return s;
  }

  /** Makes the image from the PNG bytes now (true) or drops it until the next draw (false). */
  public void prepare(boolean now) {
    image = now ? Image.createImage(png, 0, png.length) : null;
  }

  public void release() {
    image = null;
  }

  /** Takes the frames and picture of base; param picks the frame set: frames shifted by param frames. */
  public void applySuit(Sprite base, int param) {
    png = base.png;
    image = base.image;
    frames = new short[base.frames.length];
    for (int i = 0; i < frames.length; i++) {
      frames[i] = base.frames[(i + param * 4) % frames.length];
    }
  }

  public int getFrameWidth(int frame) {
    return frames[frame * 4 + 2];
  }

  public int getFrameHeight(int frame) {
    return frames[frame * 4 + 3];
  }

  public void draw(Graphics g, int frame, int x, int y, int anchor, int transform) {
    if (image == null) {
      prepare(true);
    }
    int f = frame * 4;
    g.drawRegion(image, frames[f], frames[f + 1], frames[f + 2], frames[f + 3], TRANSFORMS[transform & 7], x, y, anchor);
  }
}
