package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One animation set, as ActionPlayer reads it. Record in /bin/anim.bin, each array as a short length and its items:
 * actionOffsets, actionSeqCounts, frameData (2 words a step: frame | duration << 10, then priority | group << 4 |
 * layer << 8 | kind << 12), frameBoxRefs (bytes, 2 a frame), primaryBoxes, secondaryBoxes (4 a box),
 * actionRecords (bytes, 5 an entry: velX, velY, accelX, accelY, unused), actionRecordIndex, partCounts, partStarts
 * (per frame), partPacked (ints: transform << 28 | module << 18 | x << 9 | y), modulePacked (ints: sprite << 16 | frame).
 * Suits (baseSuits, altSuits, defaultSuits) stay empty: every part draws with its own sprite.
 */
public class MapData {
  // the sprite sheets, shared with the map's tile sprites (TileMap.sprites)
  public static Sprite[] sprites;
  public short[] actionOffsets, actionSeqCounts, frameData, primaryBoxes, secondaryBoxes, actionRecordIndex;
  public byte[] frameBoxRefs, actionRecords;
  public short[] partCounts, partStarts;
  public int[] partPacked, modulePacked;
  public int suitCount;
  public short[] defaultSuits = new short[0], baseSuits = new short[0], activeSuits = new short[0];
  public short[][] altSuits = new short[0][];

  public MapData(DataInputStream in) throws IOException {
    actionOffsets = readShorts(in);
    actionSeqCounts = readShorts(in);
    frameData = readShorts(in);
    frameBoxRefs = new byte[in.readShort()];
    in.readFully(frameBoxRefs);
    primaryBoxes = readShorts(in);
    secondaryBoxes = readShorts(in);
    actionRecords = new byte[in.readShort()];
    in.readFully(actionRecords);
    actionRecordIndex = readShorts(in);
    partCounts = readShorts(in);
    partStarts = readShorts(in);
    partPacked = readInts(in);
    modulePacked = readInts(in);
  }

  public static short[] readShorts(DataInputStream in) throws IOException {
    short[] a = new short[in.readShort()];
    for (int i = 0; i < a.length; i++) {
      a[i] = in.readShort();
    }
    return a;
  }

  private static int[] readInts(DataInputStream in) throws IOException {
    int[] a = new int[in.readShort()];
    for (int i = 0; i < a.length; i++) {
      a[i] = in.readInt();
    }
    return a;
  }

  public Sprite getSprite(int id) {
    return sprites[id];
  }
}
