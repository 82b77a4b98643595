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
  };
}
