package unnamed;

/** The view onto the map: top-left corner, centre and visible rectangle in map pixels. */
public class Camera {
  public static int cameraX, cameraY;
  public static int centerX, centerY;
  public static short[] screenBox = new short[4];
  // while locked the view stays inside lockRect
  public static boolean locked;
  public static short[] lockRect = new short[4];
  // the actor the view follows (null: the player)
  public static Actor target;

  /** Centres the view on a map point, kept inside the map and the lock rectangle. */
  public static void focus(int x, int y) {
    int left = 0, top = 0;
    int right = GameCanvas.world.tileMap.pixelWidth, bottom = GameCanvas.world.tileMap.pixelHeight;
    if (locked) {
      left = Math.max(left, lockRect[0]);
      right = Math.min(right, lockRect[2]);
      top = Math.max(top, lockRect[1]);
      bottom = Math.min(bottom, lockRect[3]);
    }
    // The upper bound is applied first and the lower bound last, so if the allowed area is
    // narrower than the screen, the view sits at its left or top edge. For example, x 100 with
    // width 240 gives 100 - 120 = -20, which is raised to 0.
    cameraX = Math.max(left, Math.min(x - Screen.width / 2, right - Screen.width));
    cameraY = Math.max(top, Math.min(y - Screen.height / 2, bottom - Screen.height));
    centerX = cameraX + Screen.width / 2;
    centerY = cameraY + Screen.height / 2;
    // These are cast to short, so the box only holds map coordinates up to 32767.
    screenBox[0] = (short) cameraX;
    screenBox[1] = (short) cameraY;
    screenBox[2] = (short) (cameraX + Screen.width);
    screenBox[3] = (short) (cameraY + Screen.height);
  }
}
