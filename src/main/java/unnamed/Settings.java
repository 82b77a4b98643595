package unnamed;

/** Player options. */
public class Settings {
  public static boolean soundOn = true;
}
