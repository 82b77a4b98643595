package unnamed;

/** Projectile groups and enemy paths. */
public class FrameTable {
  // frames[kind] = rows {template group of ProjectileData.spawnTemplates}; kind = a frame's getKind()/getStage().
  // 0-3: the hero's weapons (class 0, 11, 12, 16); 4-15: enemies; 16-31: effects (Actor.spawnEffect: stage + 16)
  public static short[][][] frames = {
    {{0}}, // 0: pistol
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
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{0}}, // (reserved)
    {{16}}, // 24: the crate breaking (Mover.updateChase death frames, kind 8)
  };
  // pathSets[path] = rows {step set of pathSteps, repeat count, animation}
  public static short[][][] pathSets = {};
  // pathSteps[set] = dx, dy pairs (pixels a frame); pair 0 is skipped
  public static short[][] pathSteps = {};
}
