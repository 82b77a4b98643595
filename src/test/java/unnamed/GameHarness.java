package unnamed;

import org.junit.BeforeClass;

/** Runs the game headless in MicroEmulator's device and drives it frame by frame with key masks. */
public abstract class GameHarness {
  static GameCanvas canvas;

  @BeforeClass
  public static void startDevice() throws Exception {
    // The device and canvas are made once and shared by every test class.
    if (canvas == null) {
      org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320" });
      ActorType.load();
      MapRenderer.initBuffer();
      canvas = new GameCanvas();
    }
  }

  /** Starts a new game at the level and plays its first frame. */
  static void startLevel(int level) {
    GameCanvas.newGame();
    GameCanvas.levelIndex = level;
    KeyInput.reset();
    frames(1, 0);
  }

  /** Plays n frames with the keys held. */
  static void frames(int n, int keys) {
    for (int i = 0; i < n; i++) {
      // The mask stands for the keys held during this frame.
      KeyInput.emptyKey = keys;
      canvas.update();
    }
  }

  static Hero hero() {
    return GameCanvas.player;
  }

  static int heroX() {
    return GameCanvas.player.posX >> 8;
  }

  static int heroY() {
    return GameCanvas.player.posY >> 8;
  }
}
