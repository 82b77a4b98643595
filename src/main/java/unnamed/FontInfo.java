package unnamed;

public class FontInfo {
}
