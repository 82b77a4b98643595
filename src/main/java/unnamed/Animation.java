package unnamed;

import javax.microedition.lcdui.Graphics;

/** An ActionPlayer placed in the map: plays one animation set at (x, y). */
public class Animation extends ActionPlayer {
  public int x, y;

  public Animation(MapData mapData, int x, int y) {
    super(mapData);
    setPosition(x, y);
  }

  public Animation(MapData mapData, int x, int y, int action) {
    this(mapData, x, y);
    setAction(action);
  }

  public void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  /** Draws the current frame at (x, y) less the camera, mirrored when facing left. */
  public void paint(Graphics g, short[] suits) {
    g.setClip(0, 0, Screen.width, Screen.height);
    drawWithSuits(g, actionId, sequenceIndex, x - Camera.cameraX, y - Camera.cameraY, direction == -1, suits);
  }
}
