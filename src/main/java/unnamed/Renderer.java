package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Overlays drawn over the play field: queued lines, letterbox bars, screen shake; and the time modes. */
public class Renderer {
  // 0: the player (class 0) runs at step 1, 1: every actor, 2: every actor but class 0 (Actor.getTeamType)
  public static int teamMode;
  public static boolean slowMotion;
  public static boolean letterbox;
  public static int shakeAmount;
  public static int shakeTimer;
  private static Vector lines = new Vector();

  /** Queues a line in map pixels, drawn once at the next paint. */
  public static void drawLine(int color, int x1, int y1, int x2, int y2) {
    lines.addElement(new int[] { color, x1, y1, x2, y2 });
  }

  public static void setLetterbox(boolean on) {
    letterbox = on;
  }

  public static void setViewMode(int mode) {
    teamMode = mode;
  }

  /** Shakes the view by amount pixels for time milliseconds (0 stops it). */
  public static void setShake(int amount, int time) {
    shakeAmount = amount;
    shakeTimer = time;
  }

  /** Horizontal view offset of the shake this frame; counts the shake down by one frame. */
  public static int shakeOffset() {
    if (shakeTimer <= 0) {
      return 0;
    }
    shakeTimer -= GameCanvas.FRAME_MS;
    return (GameCanvas.frameCount & 1) == 0 ? shakeAmount : -shakeAmount;
  }

  public static void paint(Graphics g) {
    g.setClip(0, 0, Screen.width, Screen.height);
    for (int i = 0; i < lines.size(); i++) {
      int[] l = (int[]) lines.elementAt(i);
      g.setColor(l[0]);
      g.drawLine(l[1] - Camera.cameraX, l[2] - Camera.cameraY, l[3] - Camera.cameraX, l[4] - Camera.cameraY);
    }
    lines.removeAllElements();
    if (letterbox) {
      g.setColor(0);
      g.fillRect(0, 0, Screen.width, 30);
      g.fillRect(0, Screen.height - 30, Screen.width, 30);
    }
  }
}
