package unnamed;

/** Hero animation ids: row r holds the animations of hero state r. */
public interface ActionIds {
  short[][] actionAnims = new short[30][12];
}
