package unnamed;

/**
 * Projectile templates, spawnTemplates[group][i] = 14 words as ProjectileManager's slot comment lists:
 * type, animation class, animation, damage, angle, speed, explosion, accel x, accel y, offset x, offset y,
 * flags (16 loop, 32 stopped by tiles), delay, unused.
 */
public class ProjectileData {
  public static short[][][] spawnTemplates = {
    // 0: hero pistol shot, straight ahead
    {{0, 1, 0, 10, 0, 12, 1, 0, 0, 0, 0, 32 | 16, 0, 0}},
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    // 16: an effect played once where it starts (type -1: no move, no hit, released when its animation ends)
    {{-1, 25, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0}},
  };
}
