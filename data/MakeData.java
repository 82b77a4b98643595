import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files to src/main/resources/bin (run from the project root: java data/MakeData.java):
 * map.bin (TileMap.loadMap), anim.bin (ActorType.load, MapData), level.bin (ActorType.loadLevel),
 * the digit strips digits0.png / digits1.png and the music main.mid, 1.mid .. 5.mid.
 * The art is placeholder: plain coloured blocks.
 */
public class MakeData {
  /**
   * Output folder relative to the working directory.
   */
  static final String OUT = "src/main/resources/bin/";

  // collision tiles as stored in map.bin (TileMap.remapTiles turns them into the values Actor tests)
  static final int EMPTY = 0, SOLID = 0xc /* 10 */, LEDGE = 0x1 /* 11 */, HALF = 0xe /* 17 */, DEATH = 0xd /* 14 */,
      LADDER = 0x3 /* 2 */;
  // tile sheet frames (layer 0 values): sky, ground, ledge top, half block, ladder, death, wall
  static final int[] TILE_COLORS = { 0x88ccff, 0x8b5a2b, 0x3c9a3c, 0xe09030, 0xe8d040, 0xd02020, 0x707070 };

  /** A sprite sheet of plain blocks laid side by side. */
  static class Sheet {
    /**
     * Each entry is {w, h, rgb}; the index in this list is the module index within the sheet.
     */
    List<int[]> blocks = new ArrayList<>(); // w, h, rgb

    int add(int w, int h, int rgb) {
      blocks.add(new int[] { w, h, rgb });
      return blocks.size() - 1;
    }

    /**
     * Layout: block count, then per block x, y (always 0), w, h as shorts, then the PNG length and
     * bytes. The blocks sit side by side in one row, so each x is the sum of the widths before it.
     */
    void write(DataOutputStream out) throws Exception {
      // The height starts at 1 and the width is raised to 1 below, because BufferedImage rejects a
      // zero size. A sheet with no blocks still yields a 1 by 1 image.
      int width = 0, height = 1;
      for (int[] b : blocks) {
        width += b[0];
        height = Math.max(height, b[1]);
      }
      BufferedImage img = new BufferedImage(Math.max(width, 1), height, BufferedImage.TYPE_INT_ARGB);
      out.writeShort(blocks.size());
      int x = 0;
      for (int[] b : blocks) {
        for (int i = 0; i < b[0]; i++) {
          for (int j = 0; j < b[1]; j++) {
            // The one-pixel border of each block is drawn darker so neighbouring blocks of one
            // colour stay apart. A block 1 or 2 pixels wide is all border.
            boolean edge = i == 0 || j == 0 || i == b[0] - 1 || j == b[1] - 1;
            // The alpha byte is forced to 0xff; the image starts fully transparent.
            img.setRGB(x + i, j, 0xff000000 | (edge ? darker(b[2]) : b[2]));
          }
        }
        out.writeShort(x);
        out.writeShort(0);
        out.writeShort(b[0]);
        out.writeShort(b[1]);
        x += b[0];
      }
      byte[] png = png(img);
      out.writeInt(png.length);
      out.write(png);
    }
  }

  /**
   * Halves each channel. The mask clears the bit that shifts in from the channel above: 0x8b5a2b
   * >> 1 = 0x45ad15, masked to 0x452d15.
   */
  static int darker(int rgb) {
    return (rgb >> 1) & 0x7f7f7f;
  }

  static byte[] png(BufferedImage img) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(img, "png", bytes);
    return bytes.toByteArray();
  }

  static List<Sheet> sheets = new ArrayList<>();
  // animation sets by id (ActorType.animationData): 0-3 the hero's weapons, 4-9 shots and effects,
  // 10-19 enemies, 20-39 objects and pickups
  static Set[] sets = new Set[40];
  // classes by id: category, animation set, speed, type flags (ActorType). Ids: 0, 11, 12, 16 the hero's
  // weapons (Hero.stageIds), 20-29 enemies, 30-59 objects and pickups
  static int[][] classes = new int[60][];

  static void cls(int id, int category, int set, int speed, int typeFlags) {
    classes[id] = new int[] { category, set, speed, typeFlags };
  }

  /** An animation set (MapData): modules on its own sheet, frames, actions. */
  static class Set {
    Sheet sheet = new Sheet();
    int sheetId;
    List<short[]> box1 = new ArrayList<>(), box2 = new ArrayList<>();
    List<int[]> frames = new ArrayList<>(); // box1 index, box2 index, module, x, y
    /**
     * Each action is {record index, then frame, duration, word per step}.
     */
    int[][] actions = new int[0][];         // per id: record index, then steps (frame, duration, word)
    List<int[]> records = new ArrayList<>();

    Set() {
      sheets.add(sheet);
      // A sheet's number is its position in the global list, so the order in which Sets are
      // created fixes the sheet ids written into the module words.
      sheetId = sheets.size() - 1;
    }

    int module(int w, int h, int rgb) {
      return sheet.add(w, h, rgb);
    }

    int frame(int[] b1, int[] b2, int m, int x, int y) {
      // A missing box 2 becomes {0, 0, 0, 0}, which box() folds into a single shared entry.
      frames.add(new int[] { box(box1, b1), box(box2, b2 == null ? new int[4] : b2), m, x, y });
      return frames.size() - 1;
    }

    /**
     * Returns the index of an equal box if there is one, so repeated boxes, such as the all-zero
     * box 2 of most frames, share one entry.
     */
    static int box(List<short[]> boxes, int[] b) {
      for (int i = 0; i < boxes.size(); i++) {
        short[] o = boxes.get(i);
        if (o[0] == b[0] && o[1] == b[1] && o[2] == b[2] && o[3] == b[3]) {
          return i;
        }
      }
      // Coordinates are cut to shorts here; pixel offsets within a sprite stay far inside that
      // range.
      boxes.add(new short[] { (short) b[0], (short) b[1], (short) b[2], (short) b[3] });
      return boxes.size() - 1;
    }

    /**
     * Defining an id again replaces its steps, but the old record stays in the list unused. Every
     * call adds a record, even when it equals an earlier one.
     */
    void action(int id, int[] record, int[]... steps) {
      if (id >= actions.length) {
        // Ids between the old length and this one stay null until written; write() fills them from
        // action 0.
        actions = Arrays.copyOf(actions, id + 1);
      }
      int[] a = new int[1 + steps.length * 3];
      records.add(record == null ? new int[4] : record);
      a[0] = records.size() - 1;
      for (int i = 0; i < steps.length; i++) {
        a[1 + i * 3] = steps[i][0];
        a[2 + i * 3] = steps[i][1];
        // Two-element steps get flags word 0.
        a[3 + i * 3] = steps[i].length > 2 ? steps[i][2] : 0;
      }
      actions[id] = a;
    }

    void write(DataOutputStream out) throws Exception {
      List<Integer> data = new ArrayList<>();
      short[] offsets = new short[actions.length], counts = new short[actions.length], recordIndex = new short[actions.length];
      for (int id = 0; id < actions.length; id++) {
        // Ids never given an action are written as a copy of action 0, steps and record alike. A
        // set whose ids have gaps must therefore define action 0, or this throws a
        // NullPointerException.
        int[] a = actions[id] != null ? actions[id] : actions[0];
        // The offset counts shorts of frameData, two per step, so the data of all actions together
        // must stay below 32768 entries.
        offsets[id] = (short) data.size();
        counts[id] = (short) ((a.length - 1) / 3);
        recordIndex[id] = (short) a[0];
        for (int i = 1; i < a.length; i += 3) {
          // Packs the frame into the low 10 bits and the duration above them. After the short
          // cast, frames must stay below 1024 and durations below 64: frame 5 for 8 frames gives 5
          // | 8 << 10 = 8197.
          data.add(a[i] | a[i + 1] << 10);
          // The step's flags word goes in as is; the short cast keeps its 16 bits. word(0, 0, 2,
          // 11) = 45568 is stored as -19968.
          data.add(a[i + 2]);
        }
      }
      shorts(out, offsets);
      shorts(out, counts);
      short[] frameData = new short[data.size()];
      for (int i = 0; i < frameData.length; i++) {
        frameData[i] = (short) (int) data.get(i);
      }
      shorts(out, frameData);
      // The count written is the number of bytes that follow, two per frame, not the number of
      // frames.
      out.writeShort(frames.size() * 2);
      for (int[] f : frames) {
        // Box indexes are written as bytes and only the low 8 bits survive. Each box list must
        // keep to 256 distinct boxes, which is why box() shares equal ones.
        out.writeByte(f[0]);
        out.writeByte(f[1]);
      }
      shorts(out, flat(box1));
      shorts(out, flat(box2));
      // A byte count again, five bytes per record. The four record values are written as signed
      // bytes, so they must lie in -128..127; -10 is stored as 0xF6.
      out.writeShort(records.size() * 5);
      for (int[] r : records) {
        for (int i = 0; i < 5; i++) {
          // The fifth byte of every record is always 0.
          out.writeByte(i < 4 ? r[i] : 0);
        }
      }
      shorts(out, recordIndex);
      short[] partCounts = new short[frames.size()], partStarts = new short[frames.size()];
      int[] parts = new int[frames.size()];
      for (int i = 0; i < frames.size(); i++) {
        int[] f = frames.get(i);
        // Every frame has exactly one part, and part i belongs to frame i.
        partCounts[i] = 1;
        partStarts[i] = (short) i;
        // One part per frame: module index above bit 18, x and y as 9-bit two's complement, so
        // offsets must lie in -256..255. Module 2 at (-8, -32) gives 2 << 18 | 504 << 9 | 480 =
        // 782816. A module index above 8191 would reach the sign bit.
        parts[i] = f[2] << 18 | (f[3] & 0x1ff) << 9 | f[4] & 0x1ff;
      }
      shorts(out, partCounts);
      shorts(out, partStarts);
      ints(out, parts);
      int[] modules = new int[sheet.blocks.size()];
      for (int m = 0; m < modules.length; m++) {
        // The sheet's index in the global sheets list goes in the high half and the block index in
        // the low half, so a sheet must hold fewer than 65536 blocks.
        modules[m] = sheetId << 16 | m;
      }
      ints(out, modules);
    }
  }

  static short[] flat(List<short[]> boxes) {
    short[] a = new short[boxes.size() * 4];
    for (int i = 0; i < boxes.size(); i++) {
      System.arraycopy(boxes.get(i), 0, a, i * 4, 4);
    }
    return a;
  }

  static void shorts(DataOutputStream out, short[] a) throws Exception {
    out.writeShort(a.length);
    for (short s : a) {
      out.writeShort(s);
    }
  }

  static void ints(DataOutputStream out, int[] a) throws Exception {
    out.writeShort(a.length);
    for (int i : a) {
      out.writeInt(i);
    }
  }

  /**
   * Four 4-bit fields; any argument above 15 spills into the next field. word(5, 0, 0, 3) = 5 | 3
   * << 12 = 12293.
   */
  static int word(int priority, int group, int layer, int kind) {
    return priority | group << 4 | layer << 8 | kind << 12;
  }

  static int[] box(int l, int t, int r, int b) {
    return new int[] { l, t, r, b };
  }

  static int[] rec(int vx, int vy, int ax, int ay) {
    return new int[] { vx, vy, ax, ay };
  }

  static int[] step(int frame, int duration) {
    return new int[] { frame, duration, 0 };
  }

  static int[] step(int frame, int duration, int word) {
    return new int[] { frame, duration, word };
  }

  // ---------------------------------------------------------------- levels

  /** A level: its tile map and its slots. */
  static class Level {
    int cols, rows;
    byte[] tiles, layer0;
    List<short[]> slots = new ArrayList<>();
    List<short[]> events = new ArrayList<>();
    List<List<Object[]>> scripts = new ArrayList<>(); // per group: {slot, steps}

    Level(int cols, int rows) {
      this.cols = cols;
      this.rows = rows;
      tiles = new byte[cols * rows];
    }

    /**
     * Both corners are inclusive. A column past cols - 1 does not fail; it writes into the start
     * of the next row. A row past rows - 1 throws.
     */
    void fill(int c0, int r0, int c1, int r1, int tile) {
      for (int r = r0; r <= r1; r++) {
        for (int c = c0; c <= c1; c++) {
          tiles[r * cols + c] = (byte) tile;
        }
      }
    }

    /** Adds a slot: class, flags, state, link, animation, x, y (feet), rect, then the per-type parameters. */
    int slot(int cls, int flags, int state, int link, int anim, int x, int y, int[] rect, int... params) {
      // Words 0-14 are the fixed header, and words 1, 4, 6 and 14 stay 0. There are always at
      // least 5 parameter words (15-19), so a slot without parameters still has word 19, read as
      // 0.
      short[] w = new short[15 + Math.max(params.length, 5)];
      w[0] = (short) cls;
      w[2] = (short) flags;
      w[3] = (short) state;
      w[5] = (short) link;
      w[7] = (short) anim;
      w[8] = (short) x;
      w[9] = (short) y;
      for (int i = 0; i < 4; i++) {
        w[10 + i] = (short) rect[i];
      }
      for (int i = 0; i < params.length; i++) {
        // Parameters are cut to shorts; slot indexes and pixel positions here fit.
        w[15 + i] = (short) params[i];
      }
      slots.add(w);
      return slots.size() - 1;
    }

    byte[] layer0() {
      byte[] l = new byte[tiles.length];
      for (int i = 0; i < l.length; i++) {
        switch (tiles[i]) {
          // A solid tile with empty space above it gets frame 2, the ledge-top colour, and other
          // solid tiles get frame 1. The i >= cols test keeps the top row from reading above the
          // array. The case labels must fit in a byte, since the switch is on a byte.
          case SOLID: l[i] = (byte) (i >= cols && tiles[i - cols] == EMPTY ? 2 : 1); break;
          case LEDGE: l[i] = 2; break;
          case HALF: l[i] = 3; break;
          case LADDER: l[i] = 4; break;
          case DEATH: l[i] = 5; break;
          // Empty and any unlisted collision value draw the sky frame 0.
          default: l[i] = 0;
        }
      }
      return l;
    }
  }

  static final int VISIBLE = 8;

  /**
   * The first level, 250 columns (TileMap reads at most 255): 0-49 the hero's ground moves, 50-109 what the hero uses and his weapons
   * (heroArea), 110-179 one of each enemy kind (enemyArea), 180-249 the level objects, pickups, events and the
   * script that ends the level (objectArea).
   */
  static Level level0() {
    Level l = new Level(250, 20);
    l.fill(0, 17, 249, 19, SOLID);         // floor
    l.fill(0, 0, 0, 16, SOLID);            // left wall
    l.fill(249, 0, 249, 16, SOLID);        // right wall
    l.fill(14, 15, 17, 16, SOLID);         // raised platform, two tiles high
    // This must follow the SOLID fill: it overwrites the platform's top row, leaving only row 16
    // solid.
    l.fill(14, 15, 17, 15, LEDGE);         // its top edge can be climbed
    l.fill(22, 15, 25, 15, HALF);          // one-way half blocks to jump onto and drop through
    l.fill(30, 10, 30, 16, LADDER);        // ladder up to a shelf
    l.fill(31, 10, 35, 10, SOLID);
    l.fill(38, 17, 40, 19, DEATH);         // pit with a death tile
    l.fill(38, 19, 40, 19, DEATH);
    l.fill(46, 15, 46, 16, SOLID);         // a wall two tiles high: not walked through, jumped over
    // Feet at x 72 on row 17's top (y 272). Word 19 = SPECIAL_SLOT names the special attack
    // template.
    l.slot(0, VISIBLE, 0, -1, 0, 4 * 16 + 8, 17 * 16, box(0, 0, 160, 320), 0, 0, 0, 0, SPECIAL_SLOT);
    // heroArea must run right after the hero's slot, so that its first slot gets index 1. That is
    // SPECIAL_SLOT, the index named by word 19 of the hero's slot and of the weapon templates.
    heroArea(l);
    enemyArea(l);
    objectArea(l);
    return l;
  }

  // ---------------------------------------------------------------- the parts of the first level

  /** Columns 50-109: the objects the hero uses (hang bar, rope, edge zone, box, moving platform, spring). */
  // heroArea's first slot (slot 1, right after the hero's): the actor '0' spawns (hero slot word 19)
  static final int SPECIAL_SLOT = 1;
  // classes of heroArea; set 4 holds their animations (A_ ids) and the shots' (S_ ids), set 5 the special attack's
  static final int C_POLE = 30, C_ROPE = 31, C_EDGE = 32, C_BOX = 33, C_LIFT = 34, C_SPRING = 35, C_SPECIAL = 36,
      C_DUMMY = 37, C_CRATE = 38;
  // set 4 actions. Fixed ids the code plays: the spring 0 (rest) and 1 (bounce, Mover.updateSwitch), the crate
  // (category 26, Mover.updateChase) 0 (rest, also ProjectileManager after a hit), 2 (hurt) and 4 (broken): the two
  // share action 0 (a grey block), since the special attack needs 0-2 of the other set. The others are free ids.
  static final int A_BLOCK = 0, A_SPRING = 1, A_HURT = 2, A_BROKEN = 4, A_POLE = 5, A_ROPE = 6, A_EDGE = 7, A_BOX = 8,
      A_LIFT = 9, A_DUMMY = 10;
  // set 4 shot actions (ProjectileData words 2 and 6)
  static final int S_PISTOL = 11, S_SMG = 12, S_PELLET = 13, S_GRENADE = 14, S_SPARK = 15;

  static void heroArea(Level l) {
    // slot 1: template of the special attack. Flag 0x20 keeps it from updating (Actor.updateAllowed), its rect spans
    // the level so it is active from the first frame: Actor.spawnFrom copies an ACTIVE slot's class and animation.
    l.slot(C_SPECIAL, 0x20, 0, -1, 0, 0, 0, box(0, 0, 250 * 16, 320));
    // training dummy for the melee combo (plain Actor, type flag 1, standing on the floor)
    l.slot(C_DUMMY, VISIBLE, 0, -1, A_DUMMY, 52 * 16, 17 * 16 - 1, box(51 * 16, 240, 53 * 16, 272));
    // hang bar: a pole x 862-880, y 160-256 (the rect is where he grabs it; the bar is set at its centre, x 871)
    // beside a shelf (columns 55-61, row 10) whose ledge edge he climbs from the top of the pole
    l.fill(55, 10, 61, 10, SOLID);
    // Overwrites the first tile of the shelf filled just above, so that corner is a ledge and the
    // rest stays solid.
    l.fill(55, 10, 55, 10, LEDGE);
    l.slot(C_POLE, VISIBLE, 0, -1, A_POLE, 871, 256, box(862, 160, 880, 256));
    // rope: anchor (1032, 96), 7 segments of 16 px (rect height / the segment's box height); word 15 = 1: climbable
    l.slot(C_ROPE, VISIBLE, 0, -1, A_ROPE, 64 * 16 + 8, 96, box(64 * 16, 96, 65 * 16, 208), 1);
    // edge zone: hang line y 208 from x 1088 to 1232; the rect's bottom edge is the line (see heroSet, state 18)
    l.slot(C_EDGE, VISIBLE, 0, -1, A_EDGE, 1160, 208, box(68 * 16, 184, 77 * 16, 208));
    // pushable box on the floor (category 26 reads words 15-21: all 0, no health)
    l.slot(C_BOX, VISIBLE, 0, -1, A_BOX, 81 * 16 + 8, 17 * 16 - 1, box(80 * 16, 240, 83 * 16, 272), 0, 0, 0, 0, 0, 0, 0);
    // moving platform, top 240: words 15-19 = moves by itself, 2 px a frame, 96 px, right first (3), waits 15 frames
    l.slot(C_LIFT, VISIBLE, 0, -1, A_LIFT, 89 * 16, 248, box(87 * 16, 232, 97 * 16, 256), 1, 2, 96, 3, 15);
    // spring on the floor; it throws him 31 px a frame upwards (Mover.updateSwitch): the ceiling (rows 0-1) stops
    // him, and falling he steers (Left/Right) onto the shelf at row 7 (columns 103-108)
    l.slot(C_SPRING, VISIBLE, 0, -1, A_BLOCK, 100 * 16 + 8, 17 * 16 - 1, box(100 * 16, 232, 101 * 16, 256));
    l.fill(97, 0, 104, 1, SOLID);
    l.fill(103, 7, 108, 7, SOLID);
    // crate to shoot: words 15-21 (Mover.updateChase) = 60 health, 1: gone when broken, nothing dropped or spawned
    l.slot(C_CRATE, VISIBLE, 0, -1, A_BLOCK, 106 * 16 + 8, 17 * 16 - 1, box(106 * 16, 240, 107 * 16, 272),
        60, 1, 0, 0, 0, 0, 0);
  }

  /** Classes and animation sets of heroArea (classes 30-39, sets 4-5). */
  static void heroData() {
    cls(C_POLE, 31, 4, 0, 0);
    cls(C_ROPE, 32, 4, 0, 0);
    cls(C_EDGE, 25, 4, 0, 0);
    cls(C_BOX, 26, 4, 0, 16 | 8);
    cls(C_LIFT, 21, 4, 0, 32);
    cls(C_SPRING, 23, 4, 0, 32);
    cls(C_SPECIAL, 300, 5, 0, 0);
    cls(C_DUMMY, 0, 4, 0, 1);
    cls(C_CRATE, 26, 4, 0, 1 | 8);
    Set s = sets[4] = new Set();
    int[] still = null;
    int fBlock = s.frame(box(-8, -24, 8, 0), null, s.module(16, 24, 0x9098a0), -8, -24);
    s.action(A_BLOCK, still, step(fBlock, 8));
    int fSpring = s.frame(box(-8, -8, 8, 0), null, s.module(16, 8, 0xf0e040), -8, -8);
    s.action(A_SPRING, still, step(fSpring, 2), step(fBlock, 2));
    s.action(A_HURT, still, step(s.frame(box(-8, -24, 8, 0), null, s.module(16, 24, 0xe04040), -8, -24), 3));
    s.action(3, still, step(fBlock, 8));
    s.action(A_BROKEN, still, step(s.frame(box(-8, -6, 8, 0), null, s.module(16, 6, 0x606870), -8, -6), 4));
    s.action(A_POLE, still, step(s.frame(box(-2, -96, 2, 0), null, s.module(4, 96, 0xc0c0c0), -2, -96), 8));
    s.action(A_ROPE, still, step(s.frame(box(-1, 0, 1, 16), null, s.module(2, 16, 0x806020), -1, 0), 8));
    s.action(A_EDGE, still, step(s.frame(box(-72, -4, 72, 0), null, s.module(144, 4, 0xc0c0c0), -72, -4), 8));
    s.action(A_BOX, still, step(s.frame(box(-12, -24, 12, 0), null, s.module(24, 24, 0xa06030), -12, -24), 8));
    s.action(A_LIFT, still, step(s.frame(box(-24, -8, 24, 0), null, s.module(48, 8, 0x5080c0), -24, -8), 8));
    s.action(A_DUMMY, still, step(s.frame(box(-8, -32, 8, 0), null, s.module(16, 32, 0xd0a070), -8, -32), 8));
    // shots: box 1 is what hits (ProjectileManager.computeBox); they loop, the spark plays once
    s.action(S_PISTOL, still, step(s.frame(box(-3, -1, 3, 1), null, s.module(6, 2, 0xffff80), -3, -1), 2));
    s.action(S_SMG, still, step(s.frame(box(-4, -1, 4, 1), null, s.module(8, 2, 0xffc040), -4, -1), 2));
    s.action(S_PELLET, still, step(s.frame(box(-2, -2, 2, 2), null, s.module(4, 4, 0xffa0a0), -2, -2), 2));
    s.action(S_GRENADE, still, step(s.frame(box(-3, -3, 3, 3), null, s.module(6, 6, 0x40a040), -3, -3), 2));
    s.action(S_SPARK, still, step(s.frame(box(-4, -4, 4, 4), null, s.module(8, 8, 0xffffff), -4, -4), 1),
        step(s.frame(box(-6, -6, 6, 6), null, s.module(12, 12, 0xffd040), -6, -6), 1));
    // set 5: the special attack, a flash over the view, one colour per weapon (Hero.tryUseItem plays 0, 1 or 2);
    // Mover category 300 unloads it when it has played once
    s = sets[5] = new Set();
    int[] colors = { 0xffffff, 0xffe060, 0xff9040 };
    for (int i = 0; i < 3; i++) {
      int f = s.frame(box(-100, -40, 100, 40), null, s.module(200, 80, colors[i]), -100, -40);
      int g = s.frame(box(-60, -24, 60, 24), null, s.module(120, 48, colors[i]), -60, -24);
      s.action(i, still, step(f, 3), step(g, 3), step(f, 3), step(g, 3));
    }
  }

  // ---------------------------------------------------------------- enemies
  //
  // Classes 20-26, one per Enemy category; their animation sets 10-16; set 6 holds every enemy shot and effect
  // (ProjectileData groups 4-11, fired through FrameTable.frames rows 16-23). How the code uses the data:
  //  - Actor.setAnimation applies the action's record {vx, vy, ax, ay} (px a frame, vx mirrored facing left).
  //    Only the soldier, the touch shot and the grenade call applyMove; the others move in code.
  //  - Box 1 is the body (shots and touches), box 2 the attack: Actor.spawnEffect fires FrameTable.frames
  //    [kind + 16] from box 2's right-bottom corner on EVERY frame that has a box 2 (no key-frame test), so a shot
  //    is a zero-width box 2 on one 1-frame step (Actor.tryHitPlayer ignores zero-width boxes). Actor.tryHitPlayer hurts the
  //    hero on key frames (flags word != 0, first frame of the step) whose box 2 meets him: he plays the hero
  //    animation named by the priority nibble (5 = hurt) and loses kind + stats[5] health.
  //  - Enemy's tables name the ids: attackFrames (soldier, category 52), animIds (boss, 201), deathFrames
  //    (flyer, 53), hitFrames (guard, 27), stateIds (trap, 28); ProjectileManager.hitPlayer plays id 0 on
  //    every enemy but the boss that a hero shot hits.
  static final int C_SOLDIER = 20, C_BOSS = 21, C_FLYER = 22, C_GUARD = 23, C_TRAP = 24, C_TOUCH = 25, C_GRENADE = 26;
  // actions of the shot set 6
  static final int S_BULLET = 0, S_AIMED = 1, S_BALL = 2, S_ORB = 3, S_WAVE = 4, S_MORTAR = 5, S_BOOM = 6,
      S_HIT = 7, S_BLAST = 8;
  // kind nibbles of the enemies' firing frames = FrameTable.frames row - 16
  static final int K_STRAIGHT = 1, K_AIMED = 2, K_BOUNCE = 3, K_HOMING = 4, K_SINE = 5, K_MORTAR = 6, K_BLAST = 7;

  /**
   * Columns 110-179: one of each enemy kind, met in this order walking right. Low walls at columns 113 and 131
   * keep the soldier in its yard (jump over them). Every rect lies inside x 1920-2750, so nothing here wakes while
   * the hero is in the neighbouring areas.
   */
  static void enemyArea(Level l) {
    l.fill(113, 15, 113, 16, SOLID);
    l.fill(131, 15, 131, 16, SOLID);
    // soldier (updateEncounter): params = getStat(0x400F..0x4032): health, score value, the chance table
    // (cumulative thresholds of a roll 0-100 after the fixed 25 % attack: sneak, shoot, aimed shot, patrol,
    // hunt, back off, wander, wait), speed, ambush %, knock-down wait %, pursue %, alert % (turn round when
    // the hero is out of reach), pursue limit, times in frames (patrol, back off, hunt, wander), detect range,
    // melee reach, 3 unused, low-health skill threshold and slot (-1 none), path (-1 none), unused, then the
    // condition: slot, type (1 = its rect on screen), threshold, actor (-1), unused, flagB, doneFlag.
    l.slot(C_SOLDIER, VISIBLE | 1, 0, -1, 4, 125 * 16 + 8, 17 * 16 - 1, box(1920, 0, 2090, 320),
        60, 10, 35, 50, 60, 72, 80, 86, 96, 100, 2, 0, -1, 0, 50, 0, 30, 15, 20, 20, 200, 40, 0, 0, 0, 0, -1, -1,
        0, 0, 1, 0, -1, 0, 0, 0);
    // guard (updateGuard): snaps when the hero steps on it, 10 damage on the bite frame; not damageable
    l.slot(C_GUARD, VISIBLE, 0, -1, 0, 136 * 16 + 8, 17 * 16 - 1, box(2150, 200, 2220, 320));
    // trap (updateCircle): hidden under the ceiling; its box 1 reaches the floor. Touched, it marks where the
    // hero stands (at the height of the rect's middle) for `delay` frames, returns and dives there.
    // params: unused, speed (px a frame), delay (frames)
    l.slot(C_TRAP, 0, 0, -1, 0, 142 * 16 + 8, 48, box(2250, 0, 2310, 272), 0, 8, 8);
    // touch shot (updateTouch): flies left at head height, gone at a wall or off the view
    l.slot(C_TOUCH, VISIBLE | 1, 0, -1, 0, 150 * 16 + 8, 17 * 16 - 17, box(2402, 240, 2414, 256));
    // grenade (updateTick): thrown left when it comes into view, bounces, explodes after 30 frames
    l.slot(C_GRENADE, VISIBLE | 1, 0, -1, 0, 155 * 16 + 8, 180, box(2480, 172, 2496, 180));
    // flyer (updateSpawn): fixed chances and 1000 health in its code
    l.slot(C_FLYER, VISIBLE | 1, 0, -1, 0, 161 * 16 + 8, 150, box(2560, 130, 2600, 160));
    // boss (updateChase): params health, condition slot, flagB, path (FrameTable.pathSets), score value,
    // condition type (0 = at once), threshold, actor. Its path drops it in from above and walks it left.
    l.slot(C_BOSS, VISIBLE | 1, 0, -1, 0, 2740, 271 - 172, box(2640, 0, 2750, 320), 200, 0, 0, 0, 50, 0, 0, -1);
  }

  /** Classes and animation sets of enemyArea (classes 20-29, sets 6-19). */
  static void enemyData() {
    cls(C_SOLDIER, 52, 10, 2, 1 | 8);
    cls(C_BOSS, 201, 16, 0, 1);
    cls(C_FLYER, 53, 11, 0, 1);
    cls(C_GUARD, 27, 12, 0, 0);
    cls(C_TRAP, 28, 13, 0, 0);
    cls(C_TOUCH, 54, 14, 0, 0);
    cls(C_GRENADE, 55, 15, 0, 8);
    sets[6] = shotSet();
    sets[10] = soldierSet();
    sets[11] = flyerSet();
    sets[12] = guardSet();
    sets[13] = trapSet();
    sets[14] = touchSet();
    sets[15] = grenadeSet();
    sets[16] = bossSet();
  }

  /** A frame whose block is centred on the point, with the same box 1. */
  static int centred(Set s, int m, int w, int h) {
    // Integer halves truncate, so an odd size would give a box one pixel narrower than the block.
    // Every call here passes even sizes.
    return s.frame(box(-w / 2, -h / 2, w / 2, h / 2), null, m, -w / 2, -h / 2);
  }

  /** Set 6: enemy shots (ProjectileManager draws and collides them with box 1) and their explosions. */
  static Set shotSet() {
    Set s = new Set();
    int bullet = centred(s, s.module(6, 4, 0xf0e040), 6, 4);
    int aimed = centred(s, s.module(6, 6, 0xf08020), 6, 6);
    // the ball's point is its bottom: a bounce puts the point on the tile's top (ProjectileManager.findCollision),
    // so a centred box would sink into the floor and the next frame's tile test would end the ball at once
    int ball = s.frame(box(-4, -8, 4, 0), null, s.module(8, 8, 0x606060), -4, -8);
    int ball2 = s.frame(box(-4, -8, 4, 0), null, s.module(8, 8, 0xa0a0a0), -4, -8);
    int orb = centred(s, s.module(10, 10, 0xe040e0), 10, 10);
    int wave = centred(s, s.module(8, 8, 0x40e0e0), 8, 8);
    int mortar = centred(s, s.module(10, 10, 0x905020), 10, 10);
    int boom1 = centred(s, s.module(16, 16, 0xff8020), 16, 16);
    int boom2 = centred(s, s.module(10, 10, 0xffd040), 10, 10);
    int spark1 = centred(s, s.module(8, 8, 0xffffff), 8, 8);
    int spark2 = centred(s, s.module(4, 4, 0xffff80), 4, 4);
    int blast1 = centred(s, s.module(24, 24, 0xff3010), 24, 24);
    int blast2 = centred(s, s.module(32, 32, 0xff9020), 32, 32);
    // steps last that many painted frames (ProjectileManager.drawSlot); shots loop (flag 16), the rest end
    s.action(S_BULLET, null, step(bullet, 4));
    s.action(S_AIMED, null, step(aimed, 4));
    s.action(S_BALL, null, step(ball, 2), step(ball2, 2));
    s.action(S_ORB, null, step(orb, 4));
    s.action(S_WAVE, null, step(wave, 4));
    s.action(S_MORTAR, null, step(mortar, 4));
    s.action(S_BOOM, null, step(boom1, 2), step(boom2, 2));
    s.action(S_HIT, null, step(spark1, 2), step(spark2, 2));
    s.action(S_BLAST, null, step(blast1, 2), step(blast2, 3), step(blast1, 2));
    return s;
  }

  /** Set 10, the soldier: the ids of Enemy.attackFrames (state -> animation) plus 0-3 and 20 of updateBite. */
  static Set soldierSet() {
    Set s = new Set();
    int mBody = s.module(16, 32, 0x607830), mGun = s.module(22, 32, 0x90a860), mHurt = s.module(16, 32, 0xd06050);
    int mCrouch = s.module(16, 16, 0x607830), mLie = s.module(32, 8, 0x405020);
    int[] STAND = box(-8, -32, 8, 0);
    int fStand = s.frame(STAND, null, mBody, -8, -32);
    int fStep = s.frame(STAND, null, mBody, -8, -31);
    int fAim = s.frame(STAND, null, mGun, -8, -32);
    int fShot = s.frame(STAND, box(16, -22, 16, -20), mGun, -8, -32);   // shot from (+16, -20)
    int fThrow = s.frame(STAND, box(12, -34, 12, -32), mGun, -8, -34);  // lob from above the head
    int fStrike = s.frame(STAND, box(8, -28, 26, -8), mGun, -8, -32);   // melee reach 18 px
    int fHurt = s.frame(STAND, null, mHurt, -8, -32);
    int fCrouch = s.frame(box(-8, -16, 8, 0), null, mCrouch, -8, -16);
    int fLie = s.frame(box(-16, -8, 16, 0), null, mLie, -16, -8);
    int[] STILL = null;
    s.action(0, STILL, step(fHurt, 4));                               // hit (light): updateBite -> wander
    s.action(1, STILL, step(fHurt, 4));
    s.action(2, STILL, step(fHurt, 2), step(fLie, 6));                // knocked down -> 20
    s.action(3, STILL, step(fHurt, 2), step(fLie, 6));
    s.action(4, rec(1, 0, 0, 0), step(fStep, 4), step(fStand, 4));   // state 0 wander
    s.action(5, STILL, step(fAim, 3), step(fStrike, 1, word(5, 0, 0, 3)), step(fAim, 3)); // melee, 3 + 10 damage
    s.action(6, rec(2, 0, 0, 0), step(fStep, 3), step(fStand, 3));   // state 1 patrol, state 10 backs off
    s.action(7, STILL, step(fAim, 3), step(fShot, 1, word(0, 0, 0, K_STRAIGHT)), step(fAim, 4));
    s.action(8, STILL, step(fAim, 3), step(fShot, 1, word(0, 0, 0, K_AIMED)), step(fAim, 4));
    s.action(9, rec(3, 0, 0, 0), step(fStep, 2), step(fStand, 2));   // state 2 hunt
    s.action(11, STILL, step(fAim, 3), step(fThrow, 1, word(0, 0, 0, K_BOUNCE)), step(fAim, 4));
    s.action(19, rec(0, 0, 0, 1), step(fStand, 4));                   // state 9, in the air
    s.action(20, STILL, step(fLie, 3), step(fCrouch, 3));             // gets up
    s.action(23, STILL, step(fHurt, 3), step(fCrouch, 3), step(fLie, 8)); // state 4 death, then unload
    return s;
  }

  /** Set 11, the flyer: the ids of Enemy.deathFrames (state -> animation). It moves in code (moveTowards). */
  static Set flyerSet() {
    Set s = new Set();
    int[] BODY = box(-10, -14, 10, 0);
    int fFly = s.frame(BODY, null, s.module(20, 14, 0x8040c0), -10, -14);
    int fFlap = s.frame(BODY, null, s.module(20, 10, 0xa060e0), -10, -12);
    int fBite = s.frame(BODY, box(0, -14, 34, 30), s.module(26, 14, 0xc080ff), -10, -14);
    int fHurt = s.frame(BODY, null, s.module(20, 14, 0xe06060), -10, -14);
    s.action(0, null, step(fFly, 3), step(fFlap, 3));                 // state 0 hover
    s.action(1, null, step(fFly, 2), step(fFlap, 2));                 // states 1, 2, 10: to a point
    s.action(4, null, step(fFly, 2), step(fBite, 1, word(5, 0, 0, 8)), step(fFly, 3)); // state 3 bite, 8 damage
    s.action(5, null, step(fFlap, 1), step(fFly, 1));                 // state 13 charge
    s.action(6, null, step(fHurt, 3), step(fFly, 2), step(fHurt, 3)); // states 4 (death) and 5 (hurt)
    return s;
  }

  /** Set 12, the guard: Enemy.hitFrames: 0 open, 1 snapping (bite on its key frame). */
  static Set guardSet() {
    Set s = new Set();
    int[] BODY = box(-12, -12, 12, 0);
    int fOpen = s.frame(BODY, null, s.module(24, 12, 0x306030), -12, -12);
    int fShut = s.frame(BODY, null, s.module(24, 8, 0x408040), -12, -8);
    int fBite = s.frame(BODY, box(-14, -20, 14, 0), s.module(24, 16, 0x60c060), -12, -16);
    s.action(0, null, step(fOpen, 8));
    s.action(1, null, step(fShut, 2), step(fBite, 1, word(1, 0, 0, 0)), step(fShut, 4));
    return s;
  }

  /** Set 13, the trap: Enemy.stateIds: 0 waiting / marking, 1 diving, 2 striking (then unload). */
  static Set trapSet() {
    Set s = new Set();
    int[] CLAW = box(-8, -16, 8, 0);
    int fWait = s.frame(box(-10, 0, 10, 224), null, s.module(12, 12, 0xff2020), -6, -6);  // reaches the floor
    int fDive = s.frame(CLAW, CLAW, s.module(16, 16, 0x909090), -8, -16);
    int fOpen = s.frame(CLAW, box(-14, -20, 14, 0), s.module(28, 12, 0xb0b0b0), -14, -12);
    int hit = word(5, 0, 0, 9);                                          // 9 damage
    s.action(0, null, step(fWait, 4));
    s.action(1, null, step(fDive, 1, hit));
    s.action(2, null, step(fOpen, 2, hit), step(fDive, 2, hit), step(fOpen, 2));
    return s;
  }

  /** Set 14, the touch shot: flies 4 px a frame (its record; applyMove in updateTouch). */
  static Set touchSet() {
    Set s = new Set();
    int[] BODY = box(-6, -8, 6, 0);
    int fA = s.frame(BODY, null, s.module(12, 8, 0x20c0c0), -6, -8);
    int fB = s.frame(BODY, null, s.module(12, 6, 0x60f0f0), -6, -7);
    s.action(0, rec(4, 0, 0, 0), step(fA, 2), step(fB, 2));
    return s;
  }

  /** Set 15, the grenade: 0 thrown (record: 3 px forward, 5 up, gravity 1), 1 the explosion (hurts on key frames). */
  static Set grenadeSet() {
    Set s = new Set();
    int[] BODY = box(-4, -8, 4, 0);
    int fA = s.frame(BODY, null, s.module(8, 8, 0x404040), -4, -8);
    int fB = s.frame(BODY, null, s.module(8, 8, 0x804040), -4, -8);
    int[] BLAST = box(-24, -40, 24, 8);
    int fBoom = s.frame(BODY, BLAST, s.module(48, 48, 0xff7020), -24, -40);
    int fBoom2 = s.frame(BODY, BLAST, s.module(40, 40, 0xffc040), -20, -36);
    int fSmoke = s.frame(BODY, null, s.module(32, 32, 0x909090), -16, -32);
    s.action(0, rec(3, -5, 0, 1), step(fA, 2), step(fB, 2));
    s.action(1, null, step(fBoom, 2, word(5, 0, 0, 12)), step(fBoom2, 2, word(5, 0, 0, 12)), step(fSmoke, 3));
    return s;
  }

  /**
   * Set 16, the boss: Enemy.animIds: 0 the entrance, 1-4 the cycle (1 stomps 4 px forward, 2 fires the homing
   * orb, 3 steps 4 px back and fires the sine pair, 4 fires the mortar), 5 death (blasts on its key frames).
   * The boss moves only by its path and by the speed nibble of key frames (Actor.applyMoveStep; kind 11 = back);
   * it spawns hit sparks on key frames, so every action has some.
   */
  static Set bossSet() {
    Set s = new Set();
    int[] BODY = box(-20, -48, 20, 0);
    int mBody = s.module(40, 48, 0x802020), mHurt = s.module(40, 48, 0xe05050);
    int fBody = s.frame(BODY, null, mBody, -20, -48);
    int fStep = s.frame(BODY, null, mBody, -20, -46);
    int fFire = s.frame(BODY, box(22, -36, 22, -34), s.module(44, 48, 0xa03030), -20, -48);
    int fMortar = s.frame(BODY, box(10, -52, 10, -50), s.module(40, 52, 0xa03030), -20, -52);
    int fHurt = s.frame(BODY, null, mHurt, -20, -48);
    int fBlastA = s.frame(BODY, box(-20, -40, 12, -30), mHurt, -20, -48);
    int fBlastB = s.frame(BODY, box(-30, -20, -10, -10), mHurt, -20, -47);
    int fBlastC = s.frame(BODY, box(-10, -10, 16, 0), mHurt, -20, -48);
    int fore = word(0, 0, 2, 0), back = word(0, 0, 2, 11), spark = word(1, 0, 0, 0);
    s.action(0, null, step(fBody, 6));
    s.action(1, null, step(fBody, 3), step(fStep, 1, fore), step(fBody, 3), step(fStep, 1, fore), step(fBody, 3));
    s.action(2, null, step(fBody, 3, spark), step(fFire, 1, word(0, 0, 0, K_HOMING)), step(fBody, 4, spark));
    s.action(3, null, step(fStep, 1, back), step(fBody, 2), step(fStep, 1, back), step(fBody, 2),
        step(fFire, 1, word(0, 0, 0, K_SINE)), step(fBody, 4, spark));
    s.action(4, null, step(fBody, 3, spark), step(fMortar, 1, word(0, 0, 0, K_MORTAR)), step(fBody, 4, spark));
    int blast = word(0, 0, 0, K_BLAST);
    s.action(5, null, step(fHurt, 2), step(fBlastA, 3, blast), step(fBlastB, 3, blast), step(fBlastC, 3, blast),
        step(fBlastA, 3, blast), step(fHurt, 4));
    return s;
  }

  // ---------------------------------------------------------------- objects

  // classes of objectArea (categories: Mover 34 pickup, 22 gate, 3 camera zone, 24 laser, 29 linked pair, 30 ladder
  // object, 26 destructible, 33 remote probe, 68 grenade, 300 one-shot; PlayScreen 2; 0 = a plain Actor)
  static final int PICKUP = 40, GATE = 41, ZONE = 42, LASER = 43, PAIR = 44, DOOR = 45, CRATE = 46, PROBE = 47,
      GRENADE = 48, ONESHOT = 49, SCRIPT_CAM = 50, LEVEL_END = 51, NPC = 52, PROP = 53, LID = 54;
  // the emote set (ActorType.firstEmote .. fourthEmote)
  static final int EMOTES = 20;
  /**
   * One pixel above the top of the floor row, which starts at y 272.
   */
  static final int FLOOR_Y = 17 * 16 - 1;
  /**
   * Defined as {0, 400, 16, 416}, below both maps.
   */
  static final int[] OFF_MAP = { 0, 400, 16, 416 };  // a rect below the map: never meets the view

  /** A rect of the given half width around x, from y0 to y1. */
  static int[] zone(int x, int half, int y0, int y1) {
    // zone(2912, 8, 250, 272) is x 2904-2920, y 250-272.
    return box(x - half, y0, x + half, y1);
  }

  /** A rect below the map at x: the slot is only activated by the code (link events, scripts, spawns). */
  static int[] offMap(int x) {
    // y 400-416 lies below the 20 rows (320 px) of both levels.
    return box(x - 8, OFF_MAP[1], x + 8, OFF_MAP[3]);
  }

  /** One script step: time (units of 3 frames), action, x, y, flags (1 left, 2 hidden, 4 unload, 8 track ends). */
  static int[] st(int time, int action, int x, int y, int flags) {
    return new int[] { time, action, x, y, flags };
  }

  /** The 9-byte steps (Actor.stepScript): time (2), action, direction, x (2), y (2), flags. */
  static Object[] track(int slot, int[]... steps) {
    // Nine bytes per step. Time, x and y are big-endian 16-bit values, and anything above 16 bits
    // is lost. The direction byte is always 0.
    byte[] b = new byte[steps.length * 9];
    for (int i = 0; i < steps.length; i++) {
      int[] s = steps[i];
      int o = i * 9;
      // st(3, 9, 3912, 200, 2) gives 00 03, 09, 00, 0F 48, 00 C8, 02.
      b[o] = (byte) (s[0] >> 8);
      b[o + 1] = (byte) s[0];
      b[o + 2] = (byte) s[1];
      b[o + 3] = 0;
      b[o + 4] = (byte) (s[2] >> 8);
      b[o + 5] = (byte) s[2];
      b[o + 6] = (byte) (s[3] >> 8);
      b[o + 7] = (byte) s[3];
      b[o + 8] = (byte) s[4];
    }
    return new Object[] { slot, b };
  }

  /**
   * The exit of a level: a ladder object (category 30, animation 2: the hero faces right) holds the hero in state 21
   * at its x; the script trigger (category 2) around that x starts the cutscene group: track 0 the trigger itself
   * (letterbox on, a view mode, view mode back, letterbox off, done), track 1 the hero (moved out of the trigger rect
   * at time 0, else each frame would start the group again, then led to the right), track 2 an actor of category 2
   * with animation set 3 whose step ends the level (GameCanvas.endLevel).
   */
  static void exit(Level l, int x, int viewMode) {
    // The door spans 16 px either side of x, from y 200 down to the floor top.
    l.slot(DOOR, VISIBLE, 0, -1, 2, x, FLOOR_Y, zone(x, 16, 200, 272));
    // The trigger is only 8 px wide and spans the full height, so walking past x always meets it.
    int cam = l.slot(SCRIPT_CAM, 0, 0, -1, 0, x, 200, zone(x, 4, 0, 320));
    int end = l.slot(LEVEL_END, 0, 0, -1, 0, x, 100, offMap(x));
    List<Object[]> group = new ArrayList<>();
    // Times are in units of 3 frames: the trigger's steps come at frames 0, 9, 18, 27 and 30. The
    // last one has flags 10 (8 | 2): the track ends hidden.
    group.add(track(cam, st(0, 1, x, 200, 2), st(3, viewMode, x, 200, 2), st(6, 11, x, 200, 2), st(9, 2, x, 200, 2),
        st(10, 0, x, 200, 10)));
    // At time 0 the hero is placed 24 px right of x, already clear of the 8-px trigger. At time 8
    // (frame 24) he is at x + 60, and at time 9 the track ends.
    group.add(track(0, st(0, 0, x + 24, FLOOR_Y, 0), st(8, 0, x + 60, FLOOR_Y, 0), st(9, 0, x + 60, FLOOR_Y, 8)));
    // The ending actor's single step comes at time 12, frame 36, after the trigger's track has
    // finished.
    group.add(track(end, st(12, 0, x, 100, 2)));
    l.scripts.add(group);
  }

  /**
   * Columns 180-249: level objects, pickups, link events, the script that ends the level. From the left: pickups
   * (Mover path: score, grenades, first-aid kit, extra life; Hero path: rifle, shotgun with their hero-class
   * templates), the gate, a camera hint zone, a sign whose link event reaches an NPC and a one-shot effect, laser /
   * spinner / searchlight, the linked pair (launcher and lid), a console whose event starts the remote probe, the
   * camera lock that holds until the crate (destructible) is broken, the bouncing grenade, and the exit.
   */
  static void objectArea(Level l) {
    // pickups (Mover.updateCoinTrigger: word 15 = -1; Hero.checkPickups: word 15 = the template slot)
    l.slot(PICKUP, VISIBLE, 0, -1, 9, 2912, FLOOR_Y, zone(2912, 8, 250, 272), -1);    // appears, then +500
    int[] items = { 13, 16, 19, 22, 24 };                                             // grenades, kit, 1000, 2000, life
    for (int i = 0; i < items.length; i++) {
      // Five pickups 24 px apart: x 2936, 2960, 2984, 3008, 3032.
      int x = 2936 + i * 24;
      l.slot(PICKUP, VISIBLE, 1, -1, items[i], x, FLOOR_Y, zone(x, 8, 250, 272), -1);
    }
    // hero-class templates (invisible, activated as plain actors): the hero takes their class; words 18, 19 as in
    // the hero's own slot (18 = 1 would make the form temporary, 19 = the special attack slot)
    // (the rifle fills ammo[1] and selects stageIds[1] = class 11, the shotgun ammo[2] and class 12)
    int rifle = l.slot(11, 0, 0, -1, 0, 3064, FLOOR_Y, box(3000, 200, 3130, 272), 0, 0, 0, 0, SPECIAL_SLOT);
    int shotgun = l.slot(12, 0, 0, -1, 0, 3096, FLOOR_Y, box(3000, 200, 3130, 272), 0, 0, 0, 0, SPECIAL_SLOT);
    l.slot(PICKUP, VISIBLE, 1, -1, 1, 3064, FLOOR_Y, zone(3064, 8, 250, 272), rifle);
    l.slot(PICKUP, VISIBLE, 1, -1, 4, 3096, FLOOR_Y, zone(3096, 8, 250, 272), shotgun);

    // gate (updateShooter): solid tiles in column 198 rows 13-16 until the hero has waited 8 frames twice in its rect;
    // its link event (state 3 = open) shows an emote over it
    int gateEvent = l.events.size();
    // The gate stands at x 3176, inside column 198, the column whose tiles it fills.
    int gate = l.slot(GATE, VISIBLE, 0, gateEvent, 0, 198 * 16 + 8, FLOOR_Y, box(3120, 200, 3184, 272), 0, 8, 0);
    l.events.add(new short[] { 3, 0, (short) gate, 1, 0 });

    // camera hint (updateRail, words 15-24: x fix, y fix, x step, y step, lock, check enemies, enemy slots): while the
    // hero is in the rect the view looks 80 px further ahead (x step 3, Actor.updateCamera)
    l.slot(ZONE, 0, 0, -1, 0, 3240, FLOOR_Y, box(3200, 0, 3280, 320), 0, 0, 3, 12, 0, 0, -1, -1, -1, -1);

    // link event 1: touching the sign: the NPC shows emote 0, the one-shot effect (loaded by the event) plays its
    // animation 1, the NPC plays animation 1 after 14 frames, and is pushed 2 px a frame for 12 frames before
    int npc = l.slot(NPC, VISIBLE, 0, -1, 0, 3350, FLOOR_Y, zone(3350, 8, 240, 272));
    // The NPC and the effect are created before the event, whose words name their slot indexes.
    int flash = l.slot(ONESHOT, VISIBLE, 0, -1, 0, 3330, 250, offMap(3330));
    // Same order as the gate: read the index, add the slot that links to it, then append the
    // event.
    int signEvent = l.events.size();
    l.slot(PROP, VISIBLE, 0, signEvent, 0, 3300, FLOOR_Y, zone(3300, 8, 240, 272));
    l.events.add(new short[] { -1, 0, (short) npc, 0, 0, 1, (short) flash, 1, 0, 2, (short) npc, 1, 14, 3, (short) npc, 2,
        12 });

    // laser / spinner (updateSpinner, words 15 mode, 16 sweep, 17 wait, 18 rays, 19 ray y, 20 turn, 21 off, 22 on):
    // a spinner of 3 rays, a searchlight sweeping +-30, a laser straight down switched on and off
    l.slot(LASER, VISIBLE, 0, -1, 1, 3400, 200, box(3380, 0, 3420, 320), 2, 0, 0, 3, 0, 6, 0, 0);
    l.slot(LASER, VISIBLE, 0, -1, 1, 3440, 120, box(3430, 0, 3450, 320), 0, 30, 8, 0, 60, 0, 0, 0);
    l.slot(LASER, VISIBLE, 0, -1, 1, 3470, 150, box(3460, 0, 3480, 320), 4, 0, 0, 0, 0, 0, 10, 15);

    // linked pair (updateLinkedPair, word 15 = the linked slot, whose rect is relative to the pair's rect): a
    // launcher holding the hero in state 20, then throwing him up (state 6); its lid rides on box 2
    int lid = l.slot(LID, VISIBLE, 0, -1, 0, 3520, 260, OFF_MAP);
    l.slot(PAIR, VISIBLE, 0, -1, 0, 3520, FLOOR_Y, zone(3520, 12, 240, 272), lid);

    // link event 2: touching the console loads the remote probe (updatePlayerControl: the arrows steer it, '#' ends)
    int probe = l.slot(PROBE, VISIBLE, 0, -1, 0, 3680, 160, offMap(3680));
    int consoleEvent = l.events.size();
    l.slot(PROP, VISIBLE, 0, consoleEvent, 1, 3680, FLOOR_Y, zone(3680, 8, 240, 272));
    l.events.add(new short[] { -1, 1, (short) probe, 0, 0 });

    // the crate (updateChase, words 15 health, 16 = 1 unload after dying and drop, 17 value, 18 the pickup template
    // dropItem spawns, 19 the linked slot spawned, 20/21 its params 1/0); both templates are invisible pickups in
    // state 3 (inert), word 15 = -1
    int kit = l.slot(PICKUP, 0, 3, -1, 16, 3770, FLOOR_Y, box(3740, 200, 3800, 272), -1);
    int life = l.slot(PICKUP, 0, 3, -1, 24, 3770, FLOOR_Y, box(3740, 200, 3800, 272), -1);
    // The camera lock on the next slot names this crate's slot index in word 21.
    int crate = l.slot(CRATE, VISIBLE, 0, -1, 0, 3770, FLOOR_Y, box(3740, 200, 3800, 272), 40, 1, 5, kit, life, 0, 0);
    // camera lock (words 19 lock, 20 check enemies, 21-24 enemy slots): from when its rect enters the view until the
    // crate is broken
    l.slot(ZONE, 0, 0, -1, 0, 3650, FLOOR_Y, box(3650, 0, 3652, 320), 0, 0, 0, 0, 1, 1, crate, -1, -1, -1);

    // bouncing grenade (updateJump, animation 76): thrown left when its rect enters the view, explodes (77)
    l.slot(GRENADE, VISIBLE | 1, 0, -1, 76, 3700, FLOOR_Y, box(3700, 0, 3702, 320));

    // The trigger rect is x 3908-3916. The hero track moves him to 3936 at time 0, outside it, and
    // the door rect spans 3896-3928.
    exit(l, 3912, 9);
  }

  /** An animation set of one-frame actions: per id {module index, x, y, duration} with the box b1 for every frame. */
  static void objectData() {
    // emotes over an actor's head (Actor.showEmote, drawn once): 0 '!', 1 '?', 2, 3
    Set e = sets[EMOTES] = new Set();
    int[] emoteColors = { 0xffe020, 0x40e0ff, 0xff60a0, 0xc0c0c0 };
    for (int i = 0; i < 4; i++) {
      int m = e.module(8, 12, emoteColors[i]);
      int f = e.frame(new int[4], null, m, -4, -12);
      int g = e.frame(new int[4], null, m, -4, -14);
      e.action(i, null, step(f, 4), step(g, 4), step(f, 4));
    }

    // pickups: 1 rifle, 4 shotgun (Hero.checkPickups; one short pass so the item is gone before the hero's swap ends),
    // 9 appearing (state 0, then 10), 10 +500, 13 grenades, 16 first-aid kit, 19 +1000, 22 +2000, 24 extra life;
    // the id after each is the collected flash (Mover.updateCoinTrigger)
    Set p = sets[21] = new Set();
    int[] ITEM = { -6, -12, 6, 0 };
    int spark = p.module(4, 4, 0xffffff);
    int fSpark = p.frame(new int[4], null, spark, -2, -6);
    int fSpark2 = p.frame(new int[4], null, spark, -2, -10);
    int flashM = p.module(14, 14, 0xffffc0);
    int fFlash = p.frame(ITEM, null, flashM, -7, -14);
    int[][] kinds = { { 1, 0x208020, 16, 6 }, { 4, 0x105010, 16, 6 }, { 10, 0xffd020, 10, 10 }, { 13, 0x808020, 10, 10 },
        { 16, 0xf0f0f0, 12, 10 }, { 19, 0xff9020, 10, 10 }, { 22, 0xe040e0, 10, 10 }, { 24, 0xff3050, 10, 10 } };
    for (int[] k : kinds) {
      int m = p.module(k[2], k[3], k[1]);
      int f = p.frame(ITEM, null, m, -k[2] / 2, -k[3]);
      int g = p.frame(ITEM, null, m, -k[2] / 2, -k[3] - 2);
      // Ids below 10 (the weapons 1 and 4) get one short step and no flash. The others get a
      // two-step bob, and all but 24 the flash at id + 1: 10 flashes as 11, 13 as 14, and so on.
      if (k[0] < 10) {
        p.action(k[0], null, step(f, 2));
      } else {
        p.action(k[0], null, step(f, 4), step(g, 4));
        if (k[0] != 24) {
          p.action(k[0] + 1, null, step(fFlash, 2), step(g, 2));
        }
      }
    }
    // Action 0 is defined after the loop, but write() copies it into the gaps (2, 3, 5-8) only
    // when the file is written, so the order here does not matter.
    p.action(0, null, step(fSpark, 2));
    p.action(9, null, step(fSpark, 3), step(fSpark2, 3), step(fSpark, 3));

    // gate: 0 shut (a wall 16x64 over the tiles it fills), 1 shaking, 2 open (a stub)
    Set g = sets[22] = new Set();
    int wall = g.module(16, 64, 0x9090a0);
    int[] GATE_BOX = { -8, -63, 8, -1 };
    int fShut = g.frame(GATE_BOX, null, wall, -8, -64);
    int fShakeA = g.frame(GATE_BOX, null, wall, -7, -64);
    int fShakeB = g.frame(GATE_BOX, null, wall, -9, -64);
    int fOpen = g.frame(box(-8, -8, 8, 0), null, g.module(16, 8, 0x606070), -8, -8);
    g.action(0, null, step(fShut, 8));
    g.action(1, null, step(fShakeA, 2), step(fShakeB, 2), step(fShakeA, 2));
    g.action(2, null, step(fOpen, 8));

    // markers (camera zones and the script trigger: never drawn, no box): ids 0-13 for the script steps
    Set mk = sets[23] = new Set();
    int fMark = mk.frame(new int[4], null, mk.module(4, 4, 0xff00ff), -2, -4);
    // Ids 0 to 13 all play the same marker frame.
    for (int i = 0; i <= 13; i++) {
      mk.action(i, null, step(fMark, 4));
    }

    // NPC: 0 standing, 1 jumping (the link event's effect)
    Set n = sets[24] = new Set();
    int body = n.module(14, 30, 0x20a0a0);
    int[] NPC_BOX = { -7, -30, 7, 0 };
    int fN = n.frame(NPC_BOX, null, body, -7, -30);
    int fN2 = n.frame(NPC_BOX, null, body, -7, -29);
    int fUp = n.frame(NPC_BOX, null, body, -7, -40);
    n.action(0, null, step(fN, 6), step(fN2, 6));
    n.action(1, null, step(fN2, 2), step(fUp, 4), step(fN2, 2));

    // one-shot effect / explosion (Mover category 300, the crate's effect template): 0 a flash, 1 a burst
    Set fx = sets[25] = new Set();
    int small = fx.module(16, 16, 0xffa020);
    int big = fx.module(28, 28, 0xffe060);
    int fS = fx.frame(new int[4], null, small, -8, -16);
    int fB = fx.frame(new int[4], null, big, -14, -28);
    fx.action(0, null, step(fS, 2), step(fB, 2));
    fx.action(1, null, step(fS, 3), step(fB, 3), step(fS, 3), step(fB, 3));

    // laser / spinner: the emitter; rays start at its box centre. 1 on, 2 waiting / warming up, 3 back on
    Set la = sets[26] = new Set();
    int[] EMIT = { -6, -12, 6, 0 };
    int fOn = la.frame(EMIT, null, la.module(12, 12, 0x404040), -6, -12);
    int fWarm = la.frame(EMIT, null, la.module(12, 12, 0xa02020), -6, -12);
    la.action(0, null, step(fOn, 4));
    la.action(1, null, step(fOn, 4));
    la.action(2, null, step(fWarm, 3), step(fOn, 3));
    la.action(3, null, step(fWarm, 2), step(fOn, 2));

    // linked pair (launcher): box 1 the pad the hero stands on, box 2 where the lid rides; 0 rest, 1 press,
    // 2 spring (the lid flies off from its 3rd tick), 3, 4 recoil; then it throws the hero up
    Set lp = sets[27] = new Set();
    int pad = lp.module(24, 6, 0x3060c0);
    int padLow = lp.module(24, 3, 0x3060c0);
    int[] PAD = { -12, -6, 12, 0 };
    int[] RIDE = { -10, -10, 10, -6 };
    int fPad = lp.frame(PAD, RIDE, pad, -12, -6);
    int fLow = lp.frame(PAD, RIDE, padLow, -12, -3);
    lp.action(0, null, step(fPad, 8));
    lp.action(1, null, step(fPad, 2), step(fLow, 3));
    lp.action(2, null, step(fLow, 6));
    lp.action(3, null, step(fPad, 3));
    lp.action(4, null, step(fLow, 2), step(fPad, 2));

    // ladder object (exit door): 0/1 facing left, 2/3 facing right, 4/5 and 6/7 facing as the slot; the odd id opens
    Set d = sets[28] = new Set();
    int[] DOOR_BOX = { -12, -40, 12, 0 };
    int shut = d.module(24, 40, 0x804020);
    int half = d.module(12, 40, 0x402010);
    int fDoor = d.frame(DOOR_BOX, null, shut, -12, -40);
    int fHalf = d.frame(DOOR_BOX, null, half, -12, -40);
    // Defines ids 0-7 in pairs: even ids stand shut, odd ids play the door opening to half width.
    for (int i = 0; i < 8; i += 2) {
      d.action(i, null, step(fDoor, 8));
      d.action(i + 1, null, step(fDoor, 4), step(fHalf, 12));
    }

    // remote probe: a cross-hair (its point is the probe's position)
    Set pr = sets[29] = new Set();
    int cross = pr.module(16, 16, 0xff2020);
    int fC = pr.frame(box(-8, -8, 8, 8), null, cross, -8, -8);
    int fC2 = pr.frame(box(-8, -8, 8, 8), null, pr.module(12, 12, 0xff8080), -6, -6);
    pr.action(0, null, step(fC, 3), step(fC2, 3));

    // crate (destructible): 0 standing, 2 hit, 4 breaking: its box 2 with kind 8 spawns the effect group 24
    // (FrameTable.frames[8 + 16]) every frame and hurts what it meets (Actor.pushOthers)
    Set cr = sets[30] = new Set();
    int[] CRATE_BOX = { -12, -28, 12, 0 };
    int crateM = cr.module(24, 28, 0xc08040);
    int fCrate = cr.frame(CRATE_BOX, null, crateM, -12, -28);
    int fHit = cr.frame(CRATE_BOX, null, cr.module(24, 28, 0xffc080), -11, -28);
    int fBreak = cr.frame(CRATE_BOX, CRATE_BOX, crateM, -12, -26);
    // The bits frame uses the same rect for box 1 and box 2.
    int fBits = cr.frame(box(-12, -8, 12, 0), box(-12, -8, 12, 0), cr.module(24, 8, 0x805020), -12, -8);
    int blast = word(0, 0, 0, 8);
    cr.action(0, null, step(fCrate, 8));
    cr.action(2, null, step(fHit, 2), step(fCrate, 2));
    cr.action(4, null, step(fBreak, 2, blast), step(fBits, 2, blast), step(fBits, 2, blast));

    // bouncing grenade: 76 thrown (3 px a frame forward, 6 up, gravity), 77 exploding (stops)
    Set gr = sets[31] = new Set();
    int[] NADE = { -3, -6, 3, 0 };
    int fNade = gr.frame(NADE, null, gr.module(6, 6, 0x305020), -3, -6);
    int fBoom = gr.frame(NADE, null, gr.module(20, 20, 0xff8000), -10, -20);
    gr.action(0, null, step(fNade, 4));
    // Action 76 grows this set's table to 78 ids, and ids 1-75 are written as copies of action 0.
    gr.action(76, rec(3, -6, 0, 1), step(fNade, 4));
    gr.action(77, null, step(fBoom, 3), step(fNade, 2));

    // props: 0 a sign post, 1 the probe console
    Set pp = sets[32] = new Set();
    int fSign = pp.frame(box(-8, -24, 8, 0), null, pp.module(16, 24, 0xa08060), -8, -24);
    int fConsole = pp.frame(box(-8, -20, 8, 0), null, pp.module(16, 20, 0x50a050), -8, -20);
    pp.action(0, null, step(fSign, 8));
    pp.action(1, null, step(fConsole, 8));

    // the launcher's lid
    Set li = sets[33] = new Set();
    li.action(0, null, step(li.frame(box(-10, -4, 10, 0), null, li.module(20, 4, 0xd03030), -10, -4), 8));

    cls(PICKUP, 34, 21, 0, 0);
    cls(GATE, 22, 22, 0, 0);
    cls(ZONE, 3, 23, 0, 0);
    cls(LASER, 24, 26, 0, 0);
    cls(PAIR, 29, 27, 0, 0);
    cls(DOOR, 30, 28, 0, 0);
    cls(CRATE, 26, 30, 0, 1);
    cls(PROBE, 33, 29, 0, 0);
    cls(GRENADE, 68, 31, 0, 8);
    cls(ONESHOT, 300, 25, 0, 0);
    cls(SCRIPT_CAM, 2, 23, 0, 0);
    cls(LEVEL_END, 2, 3, 0, 0);
    cls(NPC, 0, 24, 0, 0);
    cls(PROP, 0, 32, 0, 0);
    cls(LID, 0, 33, 0, 0);
  }

  /** The second (last) level: a short walk to its exit; its script ends the game as won. */
  static Level level1() {
    Level l = new Level(40, 20);
    l.fill(0, 17, 39, 19, SOLID);
    l.fill(0, 0, 0, 16, SOLID);
    l.fill(39, 0, 39, 16, SOLID);
    l.slot(0, VISIBLE, 0, -1, 0, 4 * 16 + 8, 17 * 16, box(0, 0, 160, 320), 0, 0, 0, 0, 0);
    exit(l, 500, 10);
    return l;
  }

  // ---------------------------------------------------------------- animation sets

  // =====================================================================================================
  // Hero animation data. The table ActionIds.actionAnims names the ids.
  //
  // Row r of actionAnims = hero state r (Hero.updateState); column c = the id Hero/Mover read as
  // actionAnims[r][c]. Every id is < 112 and action 111 is defined, so each hero set holds ids 0..111.
  // Rules used below (from ActionPlayer/Actor/Hero):
  //  - Flag 4 ("ended") is set by ActionPlayer after every full pass, looping or not; flag 8 (hold last
  //    frame) and 2 (backwards) are set by Hero's code, not by the data. So "must end" = finite pass of a
  //    sensible length; hold/backwards needs are met by the step order chosen here.
  //  - Actor.setAnimation SETS velocity from the record (record {vx,vy,ax,ay}, px/frame, vx mirrored when
  //    facing left). Gravity is accelY 1 (256): Hero.updateSwing forces accelY back to 256 while falling.
  //  - Steps: {frame, duration in game frames, flags word}. Flags word 0 everywhere except attack steps.
  //  - Per game frame the hero runs its state logic (and stepScript) BEFORE sprite.update(). stepScript
  //    fires whenever box 2 is non-empty (it does not test isReady), so a shot is box 2 on exactly one
  //    1-frame step, never step 0 (states 9/2/28 call stepScript on the frame that starts the animation,
  //    and a pass that wraps shows step 0 again).
  //  - Box 1 {l,t,r,b} is relative to the feet point (posX,posY); every frame has one. Box 2 only on shot
  //    and melee steps. Shot boxes have zero width: stepScript only tests "both pairs equal", so it fires
  //    from the right/bottom corner (mirrored to -16 when facing left, i.e. symmetric), while
  //    Actor.pushOthers treats a zero-width box as empty, so a shot step never also counts as a melee hit.
  // =====================================================================================================

  /**
  * One hero animation set. shotKind = the weapon's projectile group (FrameTable.frames index) written in
  * the kind nibble of the shot steps: 0 pistol (class 0), 1 class 11, 2 class 12.
  */
  static Set heroSet(int bodyColor, int shotKind) {
    Set s = new Set();
    // Halfway to white and to black. 0x3050e0 gives 0x97a7ef light and 0x182870 dark.
    int light = heroMix(bodyColor, 0xFFFFFF);
    int dark = heroMix(bodyColor, 0x000000);

    // ---- modules: plain blocks
    int mBody = s.module(16, 32, bodyColor);        // standing
    int mGun = s.module(22, 32, light);             // standing, gun/arm out (shoot, melee)
    int mCrouch = s.module(16, 16, bodyColor);      // crouched
    int mCrouchGun = s.module(22, 16, light);       // crouched, gun out
    int mTuck = s.module(16, 24, bodyColor);        // jumping / landing squash
    int mHang = s.module(16, 32, dark);             // hanging / climbing
    int mLie = s.module(32, 8, dark);               // lying (dead, prone)
    int mFlash = s.module(16, 32, 0xFFFFFF);        // weapon swap / special attack
    int mHurt = s.module(16, 32, 0xE04040);         // hit

    // ---- boxes (relative to the feet point)
    int[] STAND = {-8, -32, 8, 0};
    int[] CROUCH = {-8, -16, 8, 0};
    int[] LYING = {-8, -8, 8, 0};
    int[] NARROW = {-7, -32, 7, 0};      // ladder: stays inside the ladder column, see state 24
    int[] BELOW = {-8, 0, 8, 32};        // hanging under the hold point (edge zone, rope)
    int[] LEDGE = {-16, 0, 0, 32};       // hanging beside the wall under the ledge corner
    int[] CLIMB1 = {-16, -16, 0, 16};
    int[] CLIMB2 = {0, -16, 16, 0};
    int[] CLIMB3 = {0, -32, 16, 0};      // standing on the ledge, front edge +16
    int[] MUZZLE = {16, -22, 16, -20};   // shot starts at (+16, -20)
    int[] MUZZLE_LOW = {16, -10, 16, -8};
    int[] MELEE = {8, -28, 24, -12};

    // ---- frames (box 1, box 2, one part)
    int fStand = s.frame(STAND, null, mBody, -8, -32);
    int fStep = s.frame(STAND, null, mBody, -8, -31);
    int fLook = s.frame(STAND, null, mBody, -8, -34);
    int fPush = s.frame(STAND, null, mBody, -6, -32);
    int fPush2 = s.frame(STAND, null, mBody, -5, -31);
    int fGun = s.frame(STAND, null, mGun, -8, -32);
    int fShot = s.frame(STAND, MUZZLE, mGun, -8, -32);
    int fMelee = s.frame(STAND, MELEE, mGun, -8, -32);
    int fCrouch = s.frame(CROUCH, null, mCrouch, -8, -16);
    int fCrawl = s.frame(CROUCH, null, mCrouch, -8, -15);
    int fCrouchHurt = s.frame(CROUCH, null, mCrouch, -10, -16);
    int fCrouchGun = s.frame(CROUCH, null, mCrouchGun, -8, -16);
    int fCrouchShot = s.frame(CROUCH, MUZZLE_LOW, mCrouchGun, -8, -16);
    int fRise = s.frame(STAND, null, mTuck, -8, -32);
    int fFall = s.frame(STAND, null, mTuck, -8, -24);
    int fHurt = s.frame(STAND, null, mHurt, -10, -32);
    int fLie = s.frame(LYING, null, mLie, -16, -8);
    int fFlash = s.frame(STAND, null, mFlash, -8, -32);
    int fLedge = s.frame(LEDGE, null, mHang, -16, 0);
    int fClimb1 = s.frame(CLIMB1, null, mHang, -16, -16);
    int fClimb2 = s.frame(CLIMB2, null, mCrouch, 0, -16);
    int fClimb3 = s.frame(CLIMB3, null, mBody, 0, -32);
    int fHang = s.frame(BELOW, null, mHang, -8, 0);
    int fHangA = s.frame(BELOW, null, mHang, -9, 0);
    int fHangB = s.frame(BELOW, null, mHang, -7, 0);
    int fLadderA = s.frame(NARROW, null, mHang, -8, -32);
    int fLadderB = s.frame(NARROW, null, mHang, -8, -30);
    int fLadderStand = s.frame(NARROW, null, mBody, -8, -32);
    int fPole = s.frame(STAND, null, mHang, -8, -32);
    int fPoleB = s.frame(STAND, null, mHang, -8, -30);

    // shotKind goes into the kind nibble, so it must stay below 16.
    int shot = word(0, 0, 0, shotKind);   // the one shot step (pistol: word 0, stepScript needs box 2 only)
    int[] STILL = null;                   // record {0,0,0,0}
    int[] FALLING = {0, 0, 0, 1};         // no own speed, gravity

    // ---- state 0 (stateIdle). Idle loops (1 step; it "ends" every 8 frames and stateIdle just restarts
    // it). The 8 frames also bound the state-3 wait when fire is held near an enemy without a press.
    // 1 = aa[0][1] "turn": compared in stateIdle, never played (turning is Actor.turnAround, no anim).
    // 2 = aa[0][2] look up: tryJump plays it, but in the same frame tryAttackInput turns held Up into a
    // jump, and stateIdle resets any other id to idle: it can never be seen (plain data anyway).
    // 111: stateRun's literal "ANIM_SLEEP", compared only, never played: a standing copy.
    s.action(0, STILL, step(fStand, 8));
    s.action(1, STILL, step(fStep, 2), step(fStand, 2));
    s.action(2, STILL, step(fLook, 8));
    s.action(111, STILL, step(fStand, 8));

    // ---- state 1 (stateRun): walk 3 px/frame forward, loops while the forward key is held.
    // 95/96 = aa[1][1]/[1][2], only played for moveDir 1/3, but tryJump sets moveDir 0: walk copies.
    s.action(3, rec(3, 0, 0, 0), step(fStep, 3), step(fStand, 3));
    s.action(95, rec(3, 0, 0, 0), step(fStep, 3), step(fStand, 3));
    s.action(96, rec(3, 0, 0, 0), step(fStep, 3), step(fStand, 3));

    // ---- state 2 (stateJump, unreachable): 57 runs, after timer 10 -> 58 which ends -> idle;
    // fire -> 59 which ends -> idle. updateState calls stepScript in state 2, so 59 is a shot like 37.
    s.action(57, rec(6, 0, 0, 0), step(fStep, 2), step(fStand, 2));
    s.action(58, STILL, step(fStand, 4));
    s.action(59, STILL, step(fGun, 1), step(fShot, 1, shot), step(fGun, 2));

    // ---- state 3 (stateHurt = fire). tryShoot: setState(3) + literal 37 (no enemy close); the state ends
    // when 37 ends. State 3 calls stepScript every frame for ids other than 35/36: box 2 sits on the
    // middle 1-frame step only -> exactly one shot per pass (held fire re-enters after idle: auto-fire
    // every 5 frames). Record zero: shooting stops the walk.
    // 38 = specialAnims[0][1]: stateFreeze fires from 37 and 38 alike -> a copy of 37.
    s.action(37, STILL, step(fGun, 1), step(fShot, 1, shot), step(fGun, 2));
    s.action(38, STILL, step(fGun, 1), step(fShot, 1, shot), step(fGun, 2));
    // Melee combo (hitSequences {35, 36}, enemy within 60 px at the same height and fire pressed):
    // stateHurt calls pushOthers every frame; it hits on the step where box 2 is a real box and
    // isReady() holds (non-zero flags word, first frame of the step). Word: priority = the animation
    // the victim plays (Actor.tryStart), Enemy state 5 (updateBite) treats 0/1 as a light hit and 2/3
    // as a knock-down followed by 20; group (hit-stop), layer (lunge/knockback, moved without
    // collision) and kind (bonus damage) are 0. 36 is the second hit (never reached, see report).
    s.action(35, STILL, step(fGun, 2), step(fMelee, 1, word(1, 0, 0, 0)), step(fGun, 3));
    s.action(36, STILL, step(fGun, 2), step(fMelee, 1, word(2, 0, 0, 0)), step(fGun, 4));
    // 87 = aa[3][3]: updateFacing blocks turning in the air while it plays; never played. Air pose.
    // 39/40 = specialAnims[0][2]/[3]: read into unused locals of stateSlide. Air poses, no box 2
    // (state 6 calls stepScript). 41 = specialAnims[0][4], see state 9. 42-47 and 60-70 are never
    // selected (stats[34] is always 0, indexes 5-10 are never read): left to the default copy of 0.
    s.action(87, FALLING, step(fRise, 4));
    s.action(39, FALLING, step(fRise, 4));
    s.action(40, FALLING, step(fFall, 4));

    // ---- state 4 (death): onDamaged at 0 health plays aa[4][0]; stateIdleDash waits for its end and
    // then switches to the game-over scene 23 (16 frames). Gravity so a hero killed in the air drops.
    s.action(4, FALLING, step(fHurt, 4), step(fCrouch, 4), step(fLie, 8));

    // ---- state 5 (stateDuck = hurt): ends after 6 frames -> idle. Id 5 < 16 so an enemy attack frame
    // can name it with its priority nibble (tryStart plays that id and onDamaged then keeps it).
    s.action(5, FALLING, step(fHurt, 6));

    // ---- state 6 (stateSlide, air). 6 = aa[6][1] = aa[6][3]: the jump. changeState(6) plays it; the
    // code then sets velX (0, or +-7 px for keys '3'/'1'); only velY/accelY of the record matter:
    // -10 px with gravity 1 (+0.5 extra for 12 frames from updateSwing) peaks at ~41 px (2 tiles clear,
    // not 3), lands after ~17 frames; -9 would peak at ~34 px. The first frame in state 6 with aa[6][1]
    // arms attackQueued (landing, ledge, bar, rope, edge checks) and at the apex (velY >= 0) the code
    // switches to aa[6][2] with the record NOT applied and flag 8 set.
    // aa[6][3] is the same id because it is the same jump: updateSwing treats [6][1] and [6][3] alike,
    // and only the [6][1] branch arms attackQueued, so the Mover linked pair (Mover.java:1127), which
    // plays aa[6][3] on a hero that has attackQueued false, can land only if [6][3] == [6][1]. The rope
    // release (fire) plays it too: a jump off the rope.
    // 7 = aa[6][2] = aa[6][10]: falling. Both are plain falls (walk off an edge / drop through a half
    // block / drop from ledge, edge zone, rope bottom); the code treats them alike. Start velY 2: the edge
    // zone drop (state 18) re-grabs in the next frame while the hero still meets the zone rect, so the
    // first falling frame must move him (see state 18).
    // 8 = aa[6][9]: hurt in the air, ends -> tryHurtOrDie (fall) unless he landed meanwhile.
    // 88 = aa[6][0] (compared, never played), 89 = aa[6][4] (would pick the hard landing; never played).
    // aa[6][5..8] and [6][11] are read into unused locals only: 0.
    s.action(6, rec(0, -10, 0, 1), step(fRise, 3));
    s.action(7, rec(0, 2, 0, 1), step(fFall, 3));
    s.action(8, FALLING, step(fHurt, 6));
    s.action(88, rec(0, -10, 0, 1), step(fRise, 3));
    s.action(89, rec(0, 2, 0, 1), step(fFall, 3));

    // ---- state 9 (stateAttack = crouch), box 16 px tall. changeState(9) plays 12 (crouch down, ends ->
    // 9). 9 = aa[9][0] = the crouch idle: Hero.stateBreak's literal setAnimation(9) returns to it.
    // In 9: Up -> 13 (stand up, ends -> stateGrabFinish: idle, or back to crouch under a ceiling);
    // forward pressed -> 15 (one 4-px step, ends -> 9); forward held -> 14 (crawl 1 px/frame, loops);
    // hurt -> 16 (ends -> 9); fire -> aa[9][5] = 41, the crouch shot (specialAnims[0][4] = 41 is
    // handled identically by stateAttack: ends -> 9, stepScript), box 2 on its middle 1-frame step.
    // 56 = aa[9][7]: only via the state-22 path; setAnimFrame(.., 1, 1) shows its step 1 -> 2 steps.
    // 17 = aa[9][8]: compared, never played.
    s.action(9, STILL, step(fCrouch, 8));
    s.action(12, STILL, step(fFall, 2));
    s.action(13, STILL, step(fFall, 2));
    s.action(14, rec(1, 0, 0, 0), step(fCrawl, 3), step(fCrouch, 3));
    s.action(15, rec(1, 0, 0, 0), step(fCrawl, 2), step(fCrouch, 2));
    s.action(16, STILL, step(fCrouchHurt, 6));
    s.action(41, STILL, step(fCrouchGun, 1), step(fCrouchShot, 1, shot), step(fCrouchGun, 2));
    s.action(56, STILL, step(fLie, 2), step(fCrouch, 2));
    s.action(17, STILL, step(fCrouch, 4));

    // ---- state 10 (stateClimb = landing): startAnimation(aa[10][0], 8, -1) keeps the front edge (same
    // box, no shift); the zero record stops the jump velocity; ends after 3 frames -> idle.
    // 11 = aa[10][1], only after aa[6][4], which is never played.
    s.action(10, STILL, step(fFall, 2), step(fStand, 1));
    s.action(11, STILL, step(fFall, 4), step(fStand, 2));

    // ---- states 11, 12 (unreachable): 71 ends -> 72 (velocity computed by the code), 73 ends -> idle.
    s.action(71, STILL, step(fStand, 4));
    s.action(72, STILL, step(fRise, 4));
    s.action(73, STILL, step(fStand, 6));

    // ---- state 13 ('0', special attack): a pose while the spawned actor acts; ends -> idle. No box 2:
    // the state calls pushOthers but no stepScript, and the code does not ask for a melee hit.
    s.action(53, STILL, step(fFlash, 3), step(fStand, 3), step(fFlash, 3), step(fStand, 3));

    // ---- states 14/15, ledge. tryTurn puts the feet point on the ledge corner (posX = the pixel next
    // to the wall, posY = ledge top - 1); 18 hangs below it beside the wall (box {-16,0,0,32}), no
    // movement. Up -> 19 (flag 8 set by the code) climbs: the last frame stands on the ledge with its
    // front edge at +16; stateGrabFinish switches to idle keeping that front edge (posX += 8), then
    // checks the ceiling. Down -> fall 7 keeping top and front edge (box top 0 -> -32: posY += 32).
    // 20 = aa[15][1] (ends -> 14): never played.
    s.action(18, STILL, step(fLedge, 8));
    s.action(19, STILL, step(fLedge, 2), step(fClimb1, 3), step(fClimb2, 3), step(fClimb3, 2));
    s.action(20, STILL, step(fClimb1, 2), step(fLedge, 2));

    // ---- state 16 (unreachable): 74 run, 75 hold (falls), 76 ends -> 77, 77 a jump (velY < 0 first).
    s.action(74, STILL, step(fStand, 4));
    s.action(75, FALLING, step(fFall, 4));
    s.action(76, STILL, step(fStand, 4));
    s.action(77, rec(0, -10, 0, 1), step(fRise, 3));

    // ---- state 18 (stateEdge, edge zone 25): entered from the air, posY = the zone's y every frame,
    // posX clamped to the zone rect. The hero hangs BELOW that line (box {-8,0,8,32}): the drop
    // (Down, not on ground) switches to fall 7 keeping the box top, and tryWallSlide re-grabs on the
    // next frame while the body still meets the zone's slot rect, so the drop works only if the rect's
    // bottom edge is the zone's y (the hang line) and fall 7 starts moving down (velY 2). A standing
    // pose on the line could never drop (the falling body keeps meeting the rect).
    // 21 hang (still), 22 hand-over-hand 2 px/frame forward while the key is held; 23/24 =
    // aa[18][2]/[18][3] (end -> 21): never played.
    s.action(21, STILL, step(fHang, 8));
    s.action(22, rec(2, 0, 0, 0), step(fHangA, 3), step(fHangB, 3));
    s.action(23, STILL, step(fHang, 4));
    s.action(24, STILL, step(fHang, 4));

    // ---- state 19 (stateBoxPush): handleLink plays 25 (grab, still); holding the key toward the box
    // plays 27 (push, 2 px/frame toward the box; followBox copies velX to the box and leaves the state
    // when velX is 0, so the record must move). Moving away returns to idle (no pull in the code);
    // 26 = aa[19][1] "pull" is compared, never played.
    s.action(25, STILL, step(fPush, 4));
    s.action(26, STILL, step(fPush, 4));
    s.action(27, rec(2, 0, 0, 0), step(fPush, 3), step(fPush2, 3));

    // ---- states 20/21, played by Mover (categories 29/30) which place the hero and zero his speed;
    // 86 = aa[21][3] is played with flag 8; 83/84 are only stored in Hero.sharedCounter. Still poses.
    s.action(80, STILL, step(fStand, 4));
    s.action(81, STILL, step(fFall, 4));
    s.action(82, STILL, step(fRise, 4));
    s.action(83, STILL, step(fStand, 4));
    s.action(84, STILL, step(fStand, 4));
    s.action(85, STILL, step(fStand, 4));
    s.action(86, STILL, step(fStand, 4));

    // ---- state 22 (prone): setAnimFrame(.., 1, 1) freezes step 1 -> 2 steps; ends at once -> idle.
    s.action(55, STILL, step(fLie, 2), step(fLie, 2));
    // ---- state 23 (unreachable): ends -> idle.
    s.action(78, STILL, step(fFall, 4));

    // ---- state 24 (stateSwim = ladder). All ladder frames use box {-7,-32,7,0}: at posX = ladder column
    // centre it stays inside the column, so the hero can pass the platform row at the ladder top (the
    // standing box +-8 would touch the next column). Speeds come from the code (4 px/frame strokes,
    // 6 px/frame entering from the top); records are zero (no gravity on the ladder).
    // 28 climb: played forward/backward alternately with hold; one pass = one stroke of 4 frames = 16 px.
    // 29 bottom: forward = ladder -> standing (get off, ends -> idle); played BACKWARDS with hold by
    //    changeState(24) = standing -> ladder (get on from below; then posY -= box bottom + 1 = 1 px).
    // 30 top: forward = ladder -> standing (get off at the top, ends -> idle); backwards with velY 6 from
    //    tryLedge2 = get on from the top: 6 frames = 36 px down, head then below the platform row.
    // Level: at the top the hero leaves in idle at posX = column centre, whose +-8 box reaches only the
  // column to the RIGHT of the ladder (x + 8 = next column's first pixel): the floor there must be solid.
  // 97..100 = aa[24][5..8]: compared, never played (98 would slide down: gravity).
    s.action(28, STILL, step(fLadderA, 2), step(fLadderB, 2));
    s.action(29, STILL, step(fLadderA, 2), step(fLadderStand, 2));
    s.action(30, STILL, step(fLadderB, 2), step(fLadderA, 2), step(fLadderStand, 2));
    s.action(97, STILL, step(fLadderA, 4));
    s.action(98, FALLING, step(fLadderB, 4));
    s.action(99, STILL, step(fLadderA, 4));
    s.action(100, STILL, step(fLadderA, 4));

    // ---- state 25 (stateWallHang, hang bar 31): 31 grab (ends -> 32), 32 cling (still), Up -> 33 climbs
    // 2 px/frame (the code stops him when his feet pass the bar's top), Down -> 34 slides 2 px/frame
    // (below the bar's bottom he falls). Standing box: startAnimation keeps the box bottom, no shift.
    s.action(31, STILL, step(fPole, 2));
    s.action(32, STILL, step(fPole, 8));
    s.action(33, rec(0, -2, 0, 0), step(fPole, 3), step(fPoleB, 3));
    s.action(34, rec(0, 2, 0, 0), step(fPoleB, 3));

    // ---- state 26 (stateClimb2, rope 32): the code places the feet point on the rope (where the hands
    // hold) and freezes movement, so the body hangs below the point (box {-8,0,8,32}) and records are
    // zero. 48 hang; 49/50 swing left/right (played with flag 8, back to 48 when the key is released);
    // 51/52 climb up/down (loop). Fire releases with the jump 6 (keeps the box top/left).
    s.action(48, STILL, step(fHang, 8));
    s.action(49, STILL, step(fHangA, 4));
    s.action(50, STILL, step(fHangB, 4));
    s.action(51, STILL, step(fHangA, 2), step(fHangB, 2));
    s.action(52, STILL, step(fHangB, 2), step(fHangA, 2));

    // ---- state 28 (stateBreak, unreachable): stepScript fires without using ammo in state 28; ends ->
    // previous crouch (literal 9) or idle. One shot step like 37.
    s.action(79, STILL, step(fGun, 2), step(fShot, 1, shot), step(fGun, 2));

    // ---- state 29 (stateFall = weapon swap, also the ammo fallback and pickups): changeState(29) loads
    // the class's own set and plays aa[29][0]; it ends after 6 frames -> idle. Gravity because pickups
    // can start it in the air.
    s.action(54, FALLING, step(fFlash, 3), step(fStand, 3));
    return s;
  }

  /** A step {frame, duration, flags word 0}. */

  /** A step {frame, duration, flags word}. */

  /** The colour halfway between a and b (0xRRGGBB). */
  private static int heroMix(int a, int b) {
    // Each channel is averaged with truncation: (0x30 + 0xff) / 2 = 151 = 0x97.
    int r = (((a >> 16) & 0xFF) + ((b >> 16) & 0xFF)) / 2;
    int g = (((a >> 8) & 0xFF) + ((b >> 8) & 0xFF)) / 2;
    int bl = ((a & 0xFF) + (b & 0xFF)) / 2;
    return (r << 16) | (g << 8) | bl;
  }

  static void writeMap(Level[] levels, int sheetCount) throws Exception {
    DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "map.bin"));
    out.writeByte(0);
    out.writeInt(0);
    ByteArrayOutputStream rooms = new ByteArrayOutputStream();
    DataOutputStream r = new DataOutputStream(rooms);
    // One offset per room plus the end offset, so room i spans index[i] to index[i + 1]. A room
    // takes 8 + 3 * cols * rows bytes: for the two levels index is {0, 15008, 17416}.
    int[] index = new int[levels.length + 1];
    for (int i = 0; i < levels.length; i++) {
      index[i] = r.size();
      Level l = levels[i];
      r.writeShort(l.cols);
      r.writeShort(l.rows);
      // Tile width and height, the size of the tile blocks that main adds to sheet 0.
      r.writeByte(16);
      r.writeByte(16);
      r.writeByte(0);        // first object group of the room
      r.writeByte(0);        // second object group
      // Three layers of cols * rows bytes each, row by row: draw frames, an all -1 overlay, then
      // the raw collision values.
      r.write(l.layer0());
      // An overlay layer the size of the map, filled with -1 in every cell.
      byte[] none = new byte[l.tiles.length];
      Arrays.fill(none, (byte) -1);
      r.write(none);         // layer 1: nothing drawn over
      r.write(l.tiles);
    }
    index[levels.length] = r.size();
    // The level count is a byte, so at most 255 levels.
    out.writeByte(levels.length);
    for (int i : index) {
      out.writeInt(i);
    }
    out.write(rooms.toByteArray());
    // first object group: every sprite sheet is used; tile values t -> frame t, frame t -> sheet 0 frame t
    for (int group = 0; group < 2; group++) {
      out.writeByte(1);
      out.writeInt(0);
      ByteArrayOutputStream g = new ByteArrayOutputStream();
      DataOutputStream d = new DataOutputStream(g);
      // The sheet count is a single byte, so more than 255 sheets would wrap.
      d.writeByte(group == 0 ? sheetCount : 0);
      for (int i = 0; group == 0 && i < sheetCount; i++) {
        d.writeShort(i);
      }
      for (int i = 0; group == 0 && i < sheetCount; i++) {
        // A zero per sheet, in a second table of the same length as the sheet ids.
        d.writeShort(0);
      }
      int n = group == 0 ? TILE_COLORS.length : 0;
      // Two tables of n pairs: first (sheet 0, frame t), then (frame t, transform 0). Tile value t
      // therefore draws tile block t.
      for (int k = 0; k < 2; k++) {
        d.writeByte(n);
        for (int t = 0; t < n; t++) {
          d.writeByte(k == 0 ? 0 : t);  // layer0Frames: sheet 0, frame t / layer0Table: frame ref t, transform 0
          d.writeByte(k == 0 ? t : 0);
        }
      }
      // The group is built in memory first because its byte length must precede it.
      out.writeInt(d.size());
      out.write(g.toByteArray());
    }
    ByteArrayOutputStream sprites = new ByteArrayOutputStream();
    DataOutputStream sd = new DataOutputStream(sprites);
    for (int i = 0; i < sheetCount; i++) {
      // The offset of sheet i within the sprite block, taken before the sheet is written.
      out.writeInt(sd.size());
      sheets.get(i).write(sd);
    }
    // The closing offset, so each sheet's length is the next offset minus its own.
    out.writeInt(sd.size());
    out.write(sprites.toByteArray());
    out.close();
  }

  static void writeLevels(Level[] levels) throws Exception {
    DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "level.bin"));
    out.writeByte(levels.length);
    for (Level l : levels) {
      // A slot count, then each slot as a short array with its own length, since slots differ in
      // length.
      out.writeShort(l.slots.size());
      for (short[] w : l.slots) {
        shorts(out, w);
      }
      out.writeShort(l.events.size());
      for (short[] e : l.events) {
        shorts(out, e);
      }
      // Group and track counts are bytes. Each track is its slot index, its byte length and its
      // 9-byte steps.
      out.writeByte(l.scripts.size());
      for (List<Object[]> group : l.scripts) {
        out.writeByte(group.size());
        for (Object[] track : group) {
          byte[] steps = (byte[]) track[1];
          out.writeShort((Integer) track[0]);
          out.writeShort(steps.length);
          out.write(steps);
        }
      }
    }
    out.close();
  }

  static void writeDigits(String name, int rgb) throws Exception {
    BufferedImage img = new BufferedImage(60, 10, BufferedImage.TYPE_INT_ARGB);
    for (int d = 0; d < 10; d++) {
      // digit d: a block with d + 1 marks, enough to tell the placeholder glyphs apart
      for (int i = 1; i < 5; i++) {
        for (int j = 0; j < 10; j++) {
          // Rows 0 to d are bright and the rest darker, so digit 0 has one bright row and digit 9
          // has ten.
          img.setRGB(d * 6 + i, j, j <= d ? 0xff000000 | rgb : 0xff000000 | darker(rgb));
        }
      }
    }
    FileOutputStream out = new FileOutputStream(OUT + name + ".png");
    out.write(png(img));
    out.close();
  }

  /** A one-track MIDI file playing a few notes. */
  static void writeMidi(String name, int note) throws Exception {
    ByteArrayOutputStream track = new ByteArrayOutputStream();
    for (int i = 0; i < 4; i++) {
      // Delta 0, note on (channel 0, velocity 0x60), delta 0x60 = 96 ticks, note off. Each note
      // lasts one quarter note at 96 ticks a quarter, and rises 2 semitones from the last: 60, 62,
      // 64, 66. Deltas below 0x80 fit one variable-length byte.
      track.write(new byte[] { 0, (byte) 0x90, (byte) (note + i * 2), 0x60, 0x60, (byte) 0x80, (byte) (note + i * 2), 0 });
    }
    // The end-of-track meta event every MIDI track must close with.
    track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
    DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + name));
    out.writeBytes("MThd");
    out.writeInt(6);
    // Format 0, one track, 96 ticks per quarter note.
    out.writeShort(0);
    out.writeShort(1);
    out.writeShort(96);
    out.writeBytes("MTrk");
    // The chunk length must equal the exact byte count of the events.
    out.writeInt(track.size());
    out.write(track.toByteArray());
    out.close();
  }

  public static void main(String[] args) throws Exception {
    // OUT is relative, so the tool must be run from the project root; mkdirs creates the folder
    // when it is missing.
    new java.io.File(OUT).mkdirs();
    // The tile sheet must be created before any Set. Each Set constructor appends its own sheet,
    // so this one becomes sheet 0, which the layer0Frames table in map.bin names for every tile
    // frame.
    Sheet tiles = new Sheet();
    sheets.add(tiles);
    for (int c : TILE_COLORS) {
      tiles.add(16, 16, c);
    }
    sets[0] = heroSet(0x3050e0, 0);
    sets[1] = heroSet(0x30a0e0, 1);
    sets[2] = heroSet(0x6030e0, 2);
    sets[3] = heroSet(0x3050e0, 3);
    // The four hero classes use category 1 and speed 3, each with its own hero set.
    cls(0, 1, 0, 3, 8);
    cls(11, 1, 1, 3, 8);
    cls(12, 1, 2, 3, 8);
    cls(16, 1, 3, 3, 8);
    heroData();
    enemyData();
    objectData();
    DataOutputStream anim = new DataOutputStream(new FileOutputStream(OUT + "anim.bin"));
    // Every sheet, including the tile sheet, counts here. The later writeMap call uses the same
    // count.
    anim.writeShort(sheets.size());
    // Classes are written column by column, one short array per field (category, set, speed,
    // flags), indexed by class id.
    for (int k = 0; k < 4; k++) {
      short[] column = new short[classes.length];
      for (int i = 0; i < classes.length; i++) {
        // Ids with no class write zeros in every column.
        column[i] = (short) (classes[i] == null ? 0 : classes[i][k]);
      }
      shorts(anim, column);
    }
    anim.writeShort(sets.length);
    for (Set s : sets) {
      (s != null ? s : sets[0]).write(anim);
    }
    anim.close();
    // Levels are built only after all sets exist, so sheets.size() below counts every sheet.
    Level[] levels = { level0(), level1() };
    writeMap(levels, sheets.size());
    writeLevels(levels);
    writeDigits("digits0", 0x40e040);
    writeDigits("digits1", 0xff4040);
    // Six files, each a short rising run of four notes.
    String[] tracks = { "main", "1", "2", "3", "4", "5" };
    for (int i = 0; i < tracks.length; i++) {
      // Each track starts one semitone above the one before: main at 60, 5 at 65.
      writeMidi(tracks[i] + ".mid", 60 + i);
    }
  }
}
