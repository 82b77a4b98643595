package unnamed;

/** Debug switches and checks. */
public class Assert {
  public static boolean enabled = false;
  public static boolean debugDraw = false;
  // true while the MIDlet is paused or hidden: no drawing, no update
  public static boolean suspended = false;

  public static void check(boolean condition, String message) {
    if (!condition) {
      System.out.println(">>Assert: " + message);
    }
  }
}
