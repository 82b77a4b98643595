package unnamed;

public class FrameTable {
}
