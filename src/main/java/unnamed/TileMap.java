package unnamed;

import java.io.DataInputStream;

/** Singleton class to store current map. */
public class TileMap {
  public int pixelWidth, pixelHeight;
  public int cols;  // map width in tiles
  public int rows;  // map height in tiles
  public int layerCount = 3;
  public byte[] layer0;  // background layers
  public byte[] layer1;
  public byte[] tiles;  // collision tiles
  private static TileMap instance = null;
  public static Sprite[] sprites;
  public static long[] dirty;  // bit set of the sprite ids currently loaded
  
  public byte count;  // number of sprite ids in the first object group
  public short[] typeIds;  // sprite ids of the first group
  public short[][] typeLists;  // per-id lists of the first group
  public byte[] layer0Frames;  // data blocks following the first group
  public byte[] layer0Table;
  
  public byte count2;  // as above, but for the second object group
  public short[] ids2;
  public short[][] lists2;
  public byte[] layer1Frames;
  public byte[] layer1Table;
  
  public static byte tileW;  // tile dimensions in pixels
  public static byte tileH;
  public static int lastFlags;  // flag bits of the last tile read by getTile
  public static int[] undoLog = new int[1000];
  public static int undoCount;
  
  /** Prevent multiple instances. */
  private TileMap() {
  }
  
  /** Return an instance of TileMap. */
  static public TileMap getInstance() {
    if (instance == null) {
      instance = new TileMap();
    }
    return instance;
  }
  
  /**
   * Reads room path from resource. Sprites needed by both the old and new room stay loaded. Only
   * newly needed ids are read, and ids no longer used are released. Any exception is printed and
   * can leave the map partly loaded.
   */
  public void loadMap(int path, String resource) {
    DataInputStream in = null;
    long[] needed;
    long[] removed;
    long[] added;
    
    try {
      // Bit sets of sprite ids: used by this map, to drop, to load.
      if (dirty == null) {
        // One bit per ActorType id, so 130 ids need 130 / 64 + 1 = 3 longs.
        dirty = new long[ActorType.count / 64 + 1];
      }
      needed = new long[dirty.length];
      removed = new long[dirty.length];
      added = new long[dirty.length];
      
      // Read in the index tables.
      in = new DataInputStream(GameCanvas.openResource("".getClass(), resource));
      int[] mapIndex = new int[in.readByte() + 1];
      for (int i = 0; i < mapIndex.length; ++i) {
        mapIndex[i] = in.readInt();
      }      
      byte n = in.readByte();
      int[] tileIndex = new int[n+1];
      for (int i = 0; i < tileIndex.length; i++)
        tileIndex[i] = in.readInt();
      // Room offsets count from the end of this table, so this skip lands on the start of room
      // path.
      in.skip(tileIndex[path]);
      
      // Read room dimensions.
      cols = ((short)(in.readShort() & 0xff));
      rows = ((short)(in.readShort() & 0xff));
      tileW = in.readByte();
      tileH = in.readByte();
      // For example, 40 columns of 16-pixel tiles give 640 pixels.
      pixelWidth = ((short) (cols * tileW));
      pixelHeight = ((short) (rows * tileH));
      
      // Read in the entries to use in the two object groups.
      byte roomUp = in.readByte();
      byte roomDown = in.readByte();
      
      // Read in three parallel tile arrays.
      layer0 = new byte[cols * rows];
      in.readFully(layer0);
      layer1 = new byte[cols * rows];
      in.readFully(layer1);
      tiles = new byte[cols * rows];
      in.readFully(tiles);
      
      // Must run exactly once per load, because some codes are swapped (0xa and 0xc), so a second
      // pass would change tiles again.
      remapTiles();
      
      // Read in first object group.
      in.skip(tileIndex[n] - tileIndex[path + 1]);
      int l1 = in.readByte() & 0xff;
      int[] l2 = new int[l1 + 1];
      for (int i = 0; i < l2.length; i++)
        l2[i] = in.readInt();
      in.skip(l2[roomUp]);
      count = in.readByte();
      typeIds = new short[count];
      typeLists = new short[count][];
      for (int i = 0; i < count; i++) {
        typeIds[i] = in.readShort();
        // Sets bit id % 64 of word id / 64, so id 70 sets bit 6 of word 1.
        needed[typeIds[i] / 64] |= 1L << (typeIds[i] % 64);
      }
      for (int i = 0; i < count; i++) {
        short count3 = in.readShort();
        typeLists[i] = new short[count3];
        for (int j = 0; j < count3; j++)
          typeLists[i][j] = in.readShort();
      }
      // The length byte counts byte pairs, so 5 means 10 bytes.
      layer0Frames = new byte[(in.readByte() & 0xff) << 1];
      in.readFully(layer0Frames);
      layer0Table = new byte[(in.readByte() & 0xff) << 1];
      in.readFully(layer0Table);
      
      // Read in second object group.
      in.skip(l2[l1] - l2[roomUp + 1]);
      int n01 = in.readByte() & 0xff;
      int[] indexArray01 = new int[n01 + 1];
      for (int i = 0; i < indexArray01.length; i++)
        indexArray01[i] = in.readInt();
      in.skip(indexArray01[roomDown]);
      count2 = in.readByte();
      ids2 = new short[count2];
      lists2 = new short[count2][];
      for (int i = 0; i < count2; i++) {
        ids2[i] = in.readShort();
        needed[ids2[i] / 64] |= 1L << (ids2[i] % 64);
      }
      for (int i = 0; i < count2; i++) {
        short count4 = in.readShort();
        lists2[i] = new short[count4];
        for (int j = 0; j < count4; j++)
          lists2[i][j] = in.readShort();
      }
      layer1Frames = new byte[(in.readByte() & 0xff) << 1];
      in.readFully(layer1Frames);
      layer1Table = new byte[(in.readByte() & 0xff) << 1];
      in.readFully(layer1Table);
      
      // Skip remaining second-group entries.
      in.skip(indexArray01[n01] - indexArray01[roomDown + 1]);
      
      // Read map sprite indices.
      int[] indexArray02 = new int[ActorType.count + 1];
      for (int i = 0; i < indexArray02.length; ++i) {
        indexArray02[i] = in.readInt();
      }
      
      // Remove old objects.
      for (int i = 0; i < dirty.length; i++) {
        // removed holds the ids that are loaded but not needed, and added holds the ids that are
        // needed but not loaded. For dirty 0110 and needed 0011, removed is 0100, added is 0001,
        // and dirty ends as 0011.
        removed[i] = (dirty[i] ^ needed[i]) & dirty[i];
        added[i] = (dirty[i] ^ needed[i]) & needed[i];
        dirty[i] |= added[i];
        dirty[i] &= ~removed[i];
      }
      for (int i = 0; i < ActorType.count; ++i)
        if ((removed[i / 64] & (1L << (i % 64))) != 0) {
          sprites[i].release();
        }
      // Sprite data is stored in id order, so each id is either read or skipped by its offset
      // difference to keep the stream aligned.
      for (int i = 0; i < ActorType.count; i++) {
        if ((added[i / 64] & (1L << (i % 64))) != 0L) {
          // Create new objects.
          sprites[i] = Sprite.read(in);
          if (GameCanvas.prepareSprites)
            sprites[i].prepare(true);
        } else {
          in.skip(indexArray02[i + 1] - indexArray02[i]);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (Exception e) {
      }
    }
  }
  
  /**
   * Rewrites collision codes. Some results have bit 7 set, such as 0x14 becoming -0x7a (0x86),
   * which tileType reports through lastFlags.
   */
  public void remapTiles() {
    for (int i = 0; i < tiles.length; i++) {
      if (tiles[i] == 0x6)
        tiles[i] = 0x6;
      else if (tiles[i] == 0x5)
        tiles[i] = 0x5;
      else if (tiles[i] == 0x4)
        tiles[i] = 0x4;
      else if (tiles[i] == 0x14)
        tiles[i] = -0x7a;
      else if (tiles[i] == 0x15)
        tiles[i] = -0x7b;
      else if (tiles[i] == 0x16)
        tiles[i] = -0x7c;
      if (tiles[i] == 0x9)
        tiles[i] = 0x9;
      else if (tiles[i] == 0x8)
        tiles[i] = 0x8;
      else if (tiles[i] == 0x11)
        tiles[i] = -0x77;
      else if (tiles[i] == 0x12)
        tiles[i] = -0x78;
      else if (tiles[i] == 0xa)
        tiles[i] = 0xc;
      else if (tiles[i] == 0x13)
        tiles[i] = -0x74;
      else if (tiles[i] == 0)
        tiles[i] = 0;
      else if (tiles[i] == 0xc)
        tiles[i] = 0xa;
      else if (tiles[i] == 0xf)
        tiles[i] = 0x1;
      else if (tiles[i] == 0x7)
        tiles[i] = 0x7;
      else if (tiles[i] == 0xe)
        tiles[i] = 0x11;
      else if (tiles[i] == 0x1)
        tiles[i] = 0xb;
      else if (tiles[i] == 0xd)
        tiles[i] = 0xe;
      else if (tiles[i] == 0x3)
        tiles[i] = 0x2;
    }
  }
  
  /** Free space to hold the map data. */
  public void reset(boolean full) {
    // A partial reset keeps dirty and the loaded sprites so the next loadMap can reuse them. A
    // full reset also releases every sprite.
    cols = 0;
    rows = 0;
    layer0 = null;
    layer1 = null;
    tiles = null;
    typeIds = null;
    layer0Frames = null;
    layer0Table = null;
    count = 0;
    ids2 = null;
    layer1Frames = null;
    layer1Table = null;
    count2 = 0;
    if (full) {
      dirty = null;
      for (int i = 0; i < sprites.length; ++i) {
        if (sprites[i] != null) {
          sprites[i].release();
          sprites[i] = null;
        }
      }
    }
    System.gc();
  }

  /** Return the collision tile at a map point, or 15 outside the map (0 if no map is loaded). */
  public int tileType(int x, int y) {
    if (x < 0 || x >= cols || y < 0 || y >= rows)
    	return (tiles == null)? 0 : 0x000f;
    // For byte -0x7a (0x86), lastFlags becomes 0x80 and the tile returned is 0x06.
    byte tileVal = tiles[(y * cols) + x];
    lastFlags =(tileVal & 0x00f0);
    return (tileVal & 0x007f);
  }
  
  /** Fill the block of space defined by rect with tile (set true) or 0 (set false). */
  public void fillRegion(short[] rect, int tile, boolean set) {
    // Converts the caller's pixel rect to tile units in place, at 16 pixels per tile. The x end is
    // exclusive and the y end inclusive, so x 32..64 covers columns 2 and 3.
    rect[0] /= 16;
    rect[2] /= 16;
    rect[1] /= 16;
    rect[3] /= 16;
    
    int base = (cols * rect[1]) + rect[0];
    for (int y = rect[1]; y <= rect[3]; ++y) {
      int index = base;
      for (int x = rect[0]; x < rect[2]; ++x) {
        if (set) {
          tiles[index] = ((byte) tile);
        } else {
          tiles[index] = (byte) 0;
        }
        ++index;
      }
      base += cols;
    }
  }
  
  /** Sets a tile in layer mapIndex (0, 1 or 2), logging the old value for undo. */
  public boolean setTile(int mapIndex, int xIndex, int yIndex, int tileIndex) {
    byte old = 0;
    int offset = (yIndex * cols) + xIndex;
    if (mapIndex == 2) {
      old = tiles[offset];
    } else if (mapIndex == 0) {
      old = layer0[offset];
    } else if (mapIndex == 1) {
      old = layer1[offset];
    }
    // An unchanged tile returns false and logs nothing.
    if (old == tileIndex) {
      return false;
    }
    // Each change appends four ints: layer, x, y and old value. The log doubles when the next
    // entry would not fit, for example from 1000 to 2000.
    if (undoCount + 4 > undoLog.length) {
      int[] grown = new int[undoLog.length * 2];
      System.arraycopy(undoLog, 0, grown, 0, undoCount);
      undoLog = grown;
    }
    undoLog[undoCount + 0] = mapIndex;
    undoLog[undoCount + 1] = xIndex;
    undoLog[undoCount + 2] = yIndex;
    undoLog[undoCount + 3] = old;
    undoCount += 4;
    if (mapIndex == 2) {
      tiles[offset] = ((byte) tileIndex);
    } else if (mapIndex == 0) {
      layer0[offset] = ((byte) tileIndex);
    } else if (mapIndex == 1) {
      layer1[offset] = ((byte) tileIndex);
    }
    if (!Assert.enabled) return true;
    return true;
  }
}
