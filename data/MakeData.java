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
  static final String OUT = "src/main/resources/bin/";

  // collision tiles as stored in map.bin (TileMap.remapTiles turns them into the values Actor tests)
  static final int EMPTY = 0, SOLID = 0xc /* 10 */, LEDGE = 0x1 /* 11 */, HALF = 0xe /* 17 */, DEATH = 0xd /* 14 */,
      LADDER = 0x3 /* 2 */;
  // tile sheet frames (layer 0 values): sky, ground, ledge top, half block, ladder, death, wall
  static final int[] TILE_COLORS = { 0x88ccff, 0x8b5a2b, 0x3c9a3c, 0xe09030, 0xe8d040, 0xd02020, 0x707070 };

  /** A sprite sheet of plain blocks laid side by side. */
  static class Sheet {
    List<int[]> blocks = new ArrayList<>(); // w, h, rgb

    int add(int w, int h, int rgb) {
      blocks.add(new int[] { w, h, rgb });
      return blocks.size() - 1;
    }

    void write(DataOutputStream out) throws Exception {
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
            boolean edge = i == 0 || j == 0 || i == b[0] - 1 || j == b[1] - 1;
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

  static int darker(int rgb) {
    return (rgb >> 1) & 0x7f7f7f;
  }

  static byte[] png(BufferedImage img) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(img, "png", bytes);
    return bytes.toByteArray();
  }

  static List<Sheet> sheets = new ArrayList<>();

  /** An animation set (MapData): modules on its own sheet, frames, actions. */
  static class Set {
    Sheet sheet = new Sheet();
    int sheetId;
    List<short[]> box1 = new ArrayList<>(), box2 = new ArrayList<>();
    List<int[]> frames = new ArrayList<>(); // box1 index, box2 index, module, x, y
    int[][] actions = new int[0][];         // per id: record index, then steps (frame, duration, word)
    List<int[]> records = new ArrayList<>();

    Set() {
      sheets.add(sheet);
      sheetId = sheets.size() - 1;
    }

    int module(int w, int h, int rgb) {
      return sheet.add(w, h, rgb);
    }

    int frame(int[] b1, int[] b2, int m, int x, int y) {
      frames.add(new int[] { box(box1, b1), box(box2, b2 == null ? new int[4] : b2), m, x, y });
      return frames.size() - 1;
    }

    static int box(List<short[]> boxes, int[] b) {
      for (int i = 0; i < boxes.size(); i++) {
        short[] o = boxes.get(i);
        if (o[0] == b[0] && o[1] == b[1] && o[2] == b[2] && o[3] == b[3]) {
          return i;
        }
      }
      boxes.add(new short[] { (short) b[0], (short) b[1], (short) b[2], (short) b[3] });
      return boxes.size() - 1;
    }

    void action(int id, int[] record, int[]... steps) {
      if (id >= actions.length) {
        actions = Arrays.copyOf(actions, id + 1);
      }
      int[] a = new int[1 + steps.length * 3];
      records.add(record == null ? new int[4] : record);
      a[0] = records.size() - 1;
      for (int i = 0; i < steps.length; i++) {
        a[1 + i * 3] = steps[i][0];
        a[2 + i * 3] = steps[i][1];
        a[3 + i * 3] = steps[i].length > 2 ? steps[i][2] : 0;
      }
      actions[id] = a;
    }

    void write(DataOutputStream out) throws Exception {
      List<Integer> data = new ArrayList<>();
      short[] offsets = new short[actions.length], counts = new short[actions.length], recordIndex = new short[actions.length];
      for (int id = 0; id < actions.length; id++) {
        int[] a = actions[id] != null ? actions[id] : actions[0];
        offsets[id] = (short) data.size();
        counts[id] = (short) ((a.length - 1) / 3);
        recordIndex[id] = (short) a[0];
        for (int i = 1; i < a.length; i += 3) {
          data.add(a[i] | a[i + 1] << 10);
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
      out.writeShort(frames.size() * 2);
      for (int[] f : frames) {
        out.writeByte(f[0]);
        out.writeByte(f[1]);
      }
      shorts(out, flat(box1));
      shorts(out, flat(box2));
      out.writeShort(records.size() * 5);
      for (int[] r : records) {
        for (int i = 0; i < 5; i++) {
          out.writeByte(i < 4 ? r[i] : 0);
        }
      }
      shorts(out, recordIndex);
      short[] partCounts = new short[frames.size()], partStarts = new short[frames.size()];
      int[] parts = new int[frames.size()];
      for (int i = 0; i < frames.size(); i++) {
        int[] f = frames.get(i);
        partCounts[i] = 1;
        partStarts[i] = (short) i;
        parts[i] = f[2] << 18 | (f[3] & 0x1ff) << 9 | f[4] & 0x1ff;
      }
      shorts(out, partCounts);
      shorts(out, partStarts);
      ints(out, parts);
      int[] modules = new int[sheet.blocks.size()];
      for (int m = 0; m < modules.length; m++) {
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

    void fill(int c0, int r0, int c1, int r1, int tile) {
      for (int r = r0; r <= r1; r++) {
        for (int c = c0; c <= c1; c++) {
          tiles[r * cols + c] = (byte) tile;
        }
      }
    }

    /** Adds a slot: class, flags, state, link, animation, x, y (feet), rect, then the per-type parameters. */
    int slot(int cls, int flags, int state, int link, int anim, int x, int y, int[] rect, int... params) {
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
        w[15 + i] = (short) params[i];
      }
      slots.add(w);
      return slots.size() - 1;
    }

    byte[] layer0() {
      byte[] l = new byte[tiles.length];
      for (int i = 0; i < l.length; i++) {
        switch (tiles[i]) {
          case SOLID: l[i] = (byte) (i >= cols && tiles[i - cols] == EMPTY ? 2 : 1); break;
          case LEDGE: l[i] = 2; break;
          case HALF: l[i] = 3; break;
          case LADDER: l[i] = 4; break;
          case DEATH: l[i] = 5; break;
          default: l[i] = 0;
        }
      }
      return l;
    }
  }

  static final int VISIBLE = 8;

  static Level level0() {
    Level l = new Level(120, 20);
    l.fill(0, 17, 119, 19, SOLID);         // floor
    l.fill(0, 0, 0, 16, SOLID);            // left wall
    l.fill(119, 0, 119, 16, SOLID);        // right wall
    l.fill(14, 15, 17, 16, SOLID);         // raised platform, two tiles high
    l.fill(14, 15, 17, 15, LEDGE);         // its top edge can be climbed
    l.fill(22, 12, 25, 12, HALF);          // one-way half blocks to jump onto and drop through
    l.fill(30, 10, 30, 16, LADDER);        // ladder up to a shelf
    l.fill(31, 10, 35, 10, SOLID);
    l.fill(38, 17, 40, 19, DEATH);         // pit with a death tile
    l.fill(38, 19, 40, 19, DEATH);
    l.fill(46, 15, 46, 16, SOLID);         // a wall two tiles high: not walked through, jumped over
    l.slot(0, VISIBLE, 0, -1, 0, 4 * 16 + 8, 17 * 16, box(0, 0, 160, 320), 0, 0, 0, 0, 0);
    return l;
  }

  static Level level1() {
    Level l = new Level(40, 20);
    l.fill(0, 17, 39, 19, SOLID);
    l.fill(0, 0, 0, 16, SOLID);
    l.fill(39, 0, 39, 16, SOLID);
    l.slot(0, VISIBLE, 0, -1, 0, 4 * 16 + 8, 17 * 16, box(0, 0, 160, 320), 0, 0, 0, 0, 0);
    return l;
  }

  // ---------------------------------------------------------------- animation sets

  /** The hero: one set a weapon class (ActorType.spriteIds). */
  static Set heroSet(int color, int shotKind) {
    Set s = new Set();
    int stand = s.module(16, 32, color), gun = s.module(24, 32, color);
    int[] body = box(-8, -32, 8, 0);
    int fStand = s.frame(body, null, stand, -8, -32);
    int fShot = s.frame(body, box(8, -22, 16, -18), gun, -8, -32);
    s.action(0, null, step(fStand, 4));
    s.action(1, rec(3, 0, 0, 0), step(fStand, 4));
    s.action(37, null, step(fShot, 1, word(0, 0, 0, shotKind)), step(fStand, 3));
    return s;
  }

  static void writeMap(Level[] levels, int sheetCount) throws Exception {
    DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "map.bin"));
    out.writeByte(0);
    out.writeInt(0);
    ByteArrayOutputStream rooms = new ByteArrayOutputStream();
    DataOutputStream r = new DataOutputStream(rooms);
    int[] index = new int[levels.length + 1];
    for (int i = 0; i < levels.length; i++) {
      index[i] = r.size();
      Level l = levels[i];
      r.writeShort(l.cols);
      r.writeShort(l.rows);
      r.writeByte(16);
      r.writeByte(16);
      r.writeByte(0);        // first object group of the room
      r.writeByte(0);        // second object group
      r.write(l.layer0());
      byte[] none = new byte[l.tiles.length];
      Arrays.fill(none, (byte) -1);
      r.write(none);         // layer 1: nothing drawn over
      r.write(l.tiles);
    }
    index[levels.length] = r.size();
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
      d.writeByte(group == 0 ? sheetCount : 0);
      for (int i = 0; group == 0 && i < sheetCount; i++) {
        d.writeShort(i);
      }
      for (int i = 0; group == 0 && i < sheetCount; i++) {
        d.writeShort(0);
      }
      int n = group == 0 ? TILE_COLORS.length : 0;
      for (int k = 0; k < 2; k++) {
        d.writeByte(n);
        for (int t = 0; t < n; t++) {
          d.writeByte(k == 0 ? 0 : t);  // frameA: sheet 0, frame t / frameB: frame ref t, transform 0
          d.writeByte(k == 0 ? t : 0);
        }
      }
      out.writeInt(d.size());
      out.write(g.toByteArray());
    }
    ByteArrayOutputStream sprites = new ByteArrayOutputStream();
    DataOutputStream sd = new DataOutputStream(sprites);
    for (int i = 0; i < sheetCount; i++) {
      out.writeInt(sd.size());
      sheets.get(i).write(sd);
    }
    out.writeInt(sd.size());
    out.write(sprites.toByteArray());
    out.close();
  }

  static void writeLevels(Level[] levels) throws Exception {
    DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "level.bin"));
    out.writeByte(levels.length);
    for (Level l : levels) {
      out.writeShort(l.slots.size());
      for (short[] w : l.slots) {
        shorts(out, w);
      }
      out.writeShort(l.events.size());
      for (short[] e : l.events) {
        shorts(out, e);
      }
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
    BufferedImage img = new BufferedImage(60, 9, BufferedImage.TYPE_INT_ARGB);
    for (int d = 0; d < 10; d++) {
      // digit d: a block with d + 1 marks, enough to tell the placeholder glyphs apart
      for (int i = 1; i < 5; i++) {
        for (int j = 0; j < 9; j++) {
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
      track.write(new byte[] { 0, (byte) 0x90, (byte) (note + i * 2), 0x60, 0x60, (byte) 0x80, (byte) (note + i * 2), 0 });
    }
    track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
    DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + name));
    out.writeBytes("MThd");
    out.writeInt(6);
    out.writeShort(0);
    out.writeShort(1);
    out.writeShort(96);
    out.writeBytes("MTrk");
    out.writeInt(track.size());
    out.write(track.toByteArray());
    out.close();
  }

  public static void main(String[] args) throws Exception {
    new java.io.File(OUT).mkdirs();
    Sheet tiles = new Sheet();
    sheets.add(tiles);
    for (int c : TILE_COLORS) {
      tiles.add(16, 16, c);
    }
    Set[] sets = { heroSet(0x3050e0, 0), heroSet(0x30a0e0, 1), heroSet(0x6030e0, 2) };
    DataOutputStream anim = new DataOutputStream(new FileOutputStream(OUT + "anim.bin"));
    anim.writeShort(sheets.size());
    anim.writeShort(sets.length);
    for (Set s : sets) {
      s.write(anim);
    }
    anim.close();
    Level[] levels = { level0(), level1() };
    writeMap(levels, sheets.size());
    writeLevels(levels);
    writeDigits("digits0", 0x40e040);
    writeDigits("digits1", 0xff4040);
    String[] tracks = { "main", "1", "2", "3", "4", "5" };
    for (int i = 0; i < tracks.length; i++) {
      writeMidi(tracks[i] + ".mid", 60 + i);
    }
  }
}
