package unnamed;

import java.io.DataInputStream;

/**
 * Actor classes, animation sets and the level slots.
 * /bin/anim.bin: short sprite sheet count; by class id, each as a short length and the items: categories, spriteIds,
 * speeds, typeFlags; short set count, then one MapData record a set.
 * /bin/level.bin: byte level count; a level: short slot count, per slot short word count and the words;
 * short event count, per event short length and the words (LinkTable.events); byte script group count,
 * per group byte track count, per track short class slot, short length and the 9-byte steps.
 */
public class ActorType {
  // number of sprite sheets in /bin/map.bin (TileMap.sprites, MapData.sprites), the first short of /bin/anim.bin
  public static int count;
  // by class id, from /bin/anim.bin (the generator data/MakeData.java lists the classes)
  // categories: 1 hero; Enemy 27, 28, 52, 53, 54, 55, 201; Mover 3, 21-26, 29-34, 68, 300; PlayScreen 2.
  // typeFlags: 1 damageable enemy, 8 moves with tile collision, 16 pushable, 32 can be stood on.
  public static short[] speeds, spriteIds, categories, typeFlags;
  // animation set ids of the emotes (Actor.showEmote; the emote id is the action in it): set 20, see data/MakeData.java
  public static short firstEmote = 20, secondEmote = 20, thirdEmote = 20, fourthEmote = 20;
  public static MapData[] animationData;
  public static short[] slotData;
  public static int[] slotOffsets;
  public static byte[][][] scripts;
  public static short[][] scriptSlots;
  public static int levelCount;

  public static void load() throws Exception {
    DataInputStream in = new DataInputStream(GameCanvas.openResource("".getClass(), "/bin/anim.bin"));
    count = in.readShort();
    TileMap.sprites = MapData.sprites = new Sprite[count];
    categories = MapData.readShorts(in);
    spriteIds = MapData.readShorts(in);
    speeds = MapData.readShorts(in);
    typeFlags = MapData.readShorts(in);
    animationData = new MapData[in.readShort()];
    for (int i = 0; i < animationData.length; i++) {
      animationData[i] = new MapData(in);
    }
    in.close();
  }

  public static void loadLevel(int level) throws Exception {
    DataInputStream in = new DataInputStream(GameCanvas.openResource("".getClass(), "/bin/level.bin"));
    levelCount = in.readByte();
    for (int l = 0; l <= level; l++) {
      slotOffsets = new int[in.readShort()];
      short[][] slots = new short[slotOffsets.length][];
      int size = 0;
      for (int i = 0; i < slots.length; i++) {
        slots[i] = MapData.readShorts(in);
        slotOffsets[i] = size;
        size += slots[i].length;
      }
      slotData = new short[size];
      for (int i = 0; i < slots.length; i++) {
        System.arraycopy(slots[i], 0, slotData, slotOffsets[i], slots[i].length);
      }
      LinkTable.events = new short[in.readShort()][];
      for (int i = 0; i < LinkTable.events.length; i++) {
        LinkTable.events[i] = MapData.readShorts(in);
      }
      scripts = new byte[in.readByte()][][];
      scriptSlots = new short[scripts.length][];
      for (int g = 0; g < scripts.length; g++) {
        scripts[g] = new byte[in.readByte()][];
        scriptSlots[g] = new short[scripts[g].length];
        for (int t = 0; t < scripts[g].length; t++) {
          scriptSlots[g][t] = in.readShort();
          scripts[g][t] = new byte[in.readShort()];
          in.readFully(scripts[g][t]);
        }
      }
    }
    in.close();
  }
}
