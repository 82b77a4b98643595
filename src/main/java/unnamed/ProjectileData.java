package unnamed;

/**
 * Projectile templates, spawnTemplates[group][i] = 14 words as ProjectileManager's slot comment lists:
 * type, animation class, animation, damage, angle, speed, explosion, accel x, accel y, offset x, offset y,
 * flags (16 loop, 32 stopped by tiles), delay, unused.
 * Types (ProjectileManager.updateSlot): 0 straight (plus accel), 1 aimed at the hero when fired, 2 homing on the
 * hero for 15 frames, 3 bouncing off tiles (gone after 4 bounces), 4 sine (vertical accel turns at the start
 * speed), 5 arc that levels off at its top, 7 ends with its animation. Damage is doubled when fired.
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
    // 4-11: enemies' shots and effects, animation set 6 (S_* in data/MakeData.java)
    // 4: hit spark, plays once
    {{7, 6, 7, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0}},
    // 5: straight bullet, 6 px a frame, 10 damage, stopped by tiles
    {{0, 6, 0, 5, 0, 6, 6, 0, 0, 0, 0, 32 | 16, 0, 0}},
    // 6: aimed at the hero, 5 px a frame, 8 damage
    {{1, 6, 1, 4, 0, 5, 6, 0, 0, 0, 0, 32 | 16, 0, 0}},
    // 7: ball lobbed forward and up (45 degrees, gravity 2), bounces off tiles, 12 damage
    {{3, 6, 2, 6, 45, 6, 6, 0, 2, 0, 0, 32 | 16, 0, 0}},
    // 8: orb homing on the hero, 4 px a frame, 16 damage
    {{2, 6, 3, 8, 0, 4, 6, 0, 0, 0, 0, 16, 0, 0}},
    // 9: sine pair, starting 30 degrees up and down, 10 damage each
    {{4, 6, 4, 5, 30, 6, 6, 0, 1, 0, 0, 16, 0, 0}, {4, 6, 4, 5, 330, 6, 6, 0, -1, 0, 0, 16, 0, 0}},
    // 10: mortar, thrown up steeply (gravity 1), flies level from the top of its arc, 14 damage
    {{5, 6, 5, 7, 70, 7, 6, 0, 1, 0, 0, 32 | 16, 0, 0}},
    // 11: death blast, plays once
    {{7, 6, 8, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0}},
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    // 16: an effect played once where it starts (type -1: no move, no hit, released when its animation ends)
    {{-1, 25, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0}},
  };
}
