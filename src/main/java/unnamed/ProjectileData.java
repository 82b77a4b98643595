package unnamed;

/**
 * Projectile templates, spawnTemplates[group][i] = 14 words as ProjectileManager's slot comment lists:
 * type, animation class, animation, damage, angle, speed, explosion, accel x, accel y, offset x, offset y,
 * flags (16 loop, 32 stopped by tiles), delay, unused.
 */
public class ProjectileData {
  public static short[][][] spawnTemplates = {
    // 0-3: the hero's shots, animation set 4 (data/MakeData.java heroData: 11 pistol, 12 smg, 13 pellet, 14 grenade,
    // 15 the spark they end in)
    // 0: pistol, straight ahead
    {{0, 4, 11, 10, 0, 12, 15, 0, 0, 0, 0, 32 | 16, 0, 0}},
    // 1: submachine gun (class 11), faster and harder
    {{0, 4, 12, 15, 0, 16, 15, 0, 0, 0, 0, 32 | 16, 0, 0}},
    // 2: shotgun (class 12), three pellets spread by 10 degrees
    {{0, 4, 13, 10, 0, 10, 15, 0, 0, 0, 0, 32 | 16, 0, 0},
     {0, 4, 13, 10, 10, 10, 15, 0, 0, 0, 0, 32 | 16, 0, 0},
     {0, 4, 13, 10, 350, 10, 15, 0, 0, 0, 0, 32 | 16, 0, 0}},
    // 3: grenade (class 16): thrown up at 45 degrees, falls (accel y 1) and bounces off the tiles (type 3)
    {{3, 4, 14, 30, 45, 8, 15, 0, 1, 0, 0, 32 | 16, 0, 0}},
  };
}
