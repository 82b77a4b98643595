package unnamed;

/** Projectile groups and enemy paths. */
public class FrameTable {
  // frames[kind] = rows {template group of ProjectileData.spawnTemplates}; kind = a frame's getKind()/getStage().
  // 0-3: the hero's weapons (class 0, 11, 12, 16); 4-15: enemies; 16-31: effects (Actor.spawnEffect: stage + 16)
  // Enemies fire only rows 16+ (Actor.spawnEffect, Enemy.moveToTile); rows 4-15 are read by Hero.stepScript alone.
  public static short[][][] frames = {
    {{0}}, // 0: pistol
    {{1}}, // 1: class 11 (submachine gun)
    {{2}}, // 2: class 12 (shotgun)
    {{3}}, // 3: class 16 (grenade)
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
    {{4}}, // 16: hit spark where a hero shot struck the boss (Enemy.moveToTile(0x10), team 2)
    {{5}}, // 17: soldier's straight shot
    {{6}}, // 18: soldier's shot aimed at the hero
    {{7}}, // 19: soldier's bouncing ball
    {{8}}, // 20: boss's homing orb
    {{9}}, // 21: boss's sine pair
    {{10}}, // 22: boss's mortar
    {{11}}, // 23: boss's death blast (Enemy.moveToTile(stage + 16), team 2)
    {{16}}, // 24: the crate breaking (Mover.updateChase death frames, kind 8)
  };
  // pathSets[path] = rows {step set of pathSteps, repeat count, animation}
  public static short[][][] pathSets = {
    {{0, 43, 0}, {1, 30, 1}}, // 0: the boss drops 172 px, then walks 60 px left stomping
  };
  // pathSteps[set] = dx, dy pairs (pixels a frame); pair 0 is skipped
  public static short[][] pathSteps = {
    {0, 0, 0, 4}, // 0: down 4 px a frame
    {0, 0, -2, 0}, // 1: left 2 px a frame
  };
}
