package unnamed;

public class Animation extends ActionPlayer {
  public Animation(MapData m, int x, int y) { super(m); }
}
