package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/** Entry point for the MIDP application. */
public class CMIDlet extends MIDlet {
  public static GameCanvas screen;
  public static CMIDlet instance;
  public static int launchCount = 0;

  /** Launch or resume the application. */
  public void startApp() {
    if (launchCount == 0) {
      GameCanvas canvas = new GameCanvas(this);
      canvas.startThread();
      launchCount++;
      return;
    }
    showScreen();
  }
  
  /** Pause the application. */
  public void pauseApp() {
    // Intentionally left blank.
  }
  
  /** Exit the application. */
  public void destroyApp(boolean unconditional) {
    instance.notifyDestroyed();
    instance = null;
    screen = null;
  }

  /** Register this instance for later retrieval via the static instance field. */
  public void bindInstance() {
    instance = this;
  }
  
  /** Display the game screen, creating it if needed. */
  public void showScreen() {
    if (screen == null) {
      screen = new GameCanvas();
    }
    Display.getDisplay(instance).setCurrent(screen);
  }
  
  /** Binds this instance. */
  public void attach() {
    bindInstance();
  }
  
  /** Shows the game screen again. */
  public void restore() {
    showScreen();
  }
}
