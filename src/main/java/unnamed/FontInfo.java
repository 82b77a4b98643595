package unnamed;

/** Metrics of the font the floating texts are drawn in. */
public class FontInfo {
  public static int charWidth = Screen.font.charWidth('0');
}
