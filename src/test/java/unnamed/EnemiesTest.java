/*
 * Each enemy kind of level 0 and each enemy shot template is checked through real play:
 * GameHarness starts the level, only() drops the slots of unwanted enemy classes and places the
 * hero, and play() steps frames with keys held, painting each one onto a shared 240x320 off-screen
 * image. Enemies are found by walking the active actor list. Projectiles are read straight from
 * ProjectileManager's private slot array, where word 22 marks a live slot, 0 is the type, 1 the
 * animation set, 2 the animation, 13/14 the map position and 15/16 the velocity. repeatable() must
 * run before only(), so every test draws the same random numbers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Each enemy kind of level 0 (columns 110-179) acts, hurts the hero, is shot and dies; the projectile paths
 * of the enemies' templates. Slots and actors are found by class; the other enemies' slots are removed first.
 */
public class EnemiesTest extends GameHarness {
  /**
   * Class IDs of level 0's enemies, key bits passed to frames(), SHOTS as the enemies' animation
   * set 6 of ProjectileData, and FLOOR as the ground y in pixels.
   */
  static final int SOLDIER = 20, BOSS = 21, FLYER = 22, GUARD = 23, TRAP = 24, TOUCH = 25, GRENADE = 26;
  static final int FIRE = 16384, RIGHT = 8, SHOTS = 6, FLOOR = 271;
  /**
   * Made once and reused by every test, since each frame is painted.
   */
  static Image screen;
  /**
   * The same array object ProjectileManager updates, so the returned rows change as frames run.
   */
  static short[][] slots;

  @Before
  public void repeatable() throws Exception {
    // Swapping Geometry's Random for one seeded with 4 makes every randomInt sequence, and so each
    // enemy's choices, repeat from run to run.
    Field f = Geometry.class.getDeclaredField("random");
    f.setAccessible(true);
    f.set(null, new Random(4));
    f = ProjectileManager.class.getDeclaredField("slots");
    f.setAccessible(true);
    slots = (short[][]) f.get(null);
    if (screen == null) {
      screen = Image.createImage(240, 320);
    }
  }

  /** Level 0 with the hero at x and, of the enemies, only those of the classes kept. */
  static void only(int x, int... keep) {
    // Classes below 20 or above 29, the hero among them, are always kept; an enemy slot stays only
    // when its class matches one in keep, and the rest are written off through writeSlotOf.
    startLevel(0);
    for (int s = 0; s < ActorType.slotOffsets.length; s++) {
      int c = GameCanvas.slotClass(s);
      boolean kept = c < 20 || c > 29;
      for (int k = 0; k < keep.length; k++) {
        kept |= c == keep[k];
      }
      if (!kept) {
        Actor.writeSlotOf(s, (short) 2, 2);
      }
    }
    // Positions are 8.8 fixed point, so x pixels become x << 8; 1880 gives 481280.
    hero().posX = x << 8;
  }

  /** n frames with the keys held, each painted (shots animate and explosions end when painted). */
  static void play(int n, int keys) {
    // Painting after each frame matters for the tests that wait for an explosion or spark to end.
    for (int i = 0; i < n; i++) {
      frames(1, keys);
      canvas.paint(screen.getGraphics());
    }
  }

  static Actor enemy(int cls) {
    // The active list runs from firstActiveActor through actorNext until -1; the first actor of
    // the class wins.
    for (int i = GameCanvas.firstActiveActor; i >= 0; i = GameCanvas.actorNext[i]) {
      if (GameCanvas.actors[i].classID == cls) {
        return GameCanvas.actors[i];
      }
    }
    return null;
  }

  static int slotOf(int cls) {
    // Returns the first slot of the class in table order, so the class must have a slot in level
    // 0.
    int s = 0;
    while (GameCanvas.slotClass(s) != cls) {
      s++;
    }
    return s;
  }

  /** The first live projectile playing animation anim of the shot set (null: none). */
  static short[] shot(int anim) {
    for (int i = 0; i < slots.length; i++) {
      // A slot matches when it is live, drawn from set 6 and playing anim.
      if (slots[i][22] != 0 && slots[i][1] == SHOTS && slots[i][2] == anim) {
        return slots[i];
      }
    }
    return null;
  }

  static int liveShots() {
    int n = 0;
    for (int i = 0; i < slots.length; i++) {
      n += slots[i][22] != 0 ? 1 : 0;
    }
    return n;
  }

  static short[] fire(int row, int x, int y, boolean left, int team) {
    // Team 0 is used for enemy shots that hurt the hero, 1 for the hero's shots, 2 for effects.
    GameCanvas.projectiles.spawnGroup(FrameTable.frames[row], x, y, left, (short) team);
    // Scanning from the end returns the live set-6 slot with the highest index, which the tests
    // take as the shot just spawned; for the sine pair that is one of the two.
    for (int i = slots.length - 1; i >= 0; i--) {
      if (slots[i][22] != 0 && slots[i][1] == SHOTS) {
        return slots[i];
      }
    }
    return null;
  }

  /** Puts the hero 100 px before the enemy, facing it (closer, fire is his melee combo). */
  static void standBefore(Actor e) {
    // Soldier at 1980: 1880 > 1830, so dir is 1 and the hero stands at 1880 facing right;
    // otherwise he stands 100 px to its right facing left.
    int dir = (e.posX >> 8) - 100 > 1830 ? 1 : -1;
    hero().posX = e.posX - dir * (100 << 8);
    hero().face(dir);
  }

  static boolean gone(int cls) {
    int s = slotOf(cls);
    // An enemy counts as gone once no actor is linked to its slot and bit 2 of the slot's word 2
    // is set.
    return GameCanvas.linkedActorIndex[s] < 0 && (ActorType.slotData[ActorType.slotOffsets[s] + 2] & 2) != 0;
  }

  @Test
  public void soldierChoosesBehavioursHurtsTheHeroIsShotAndDiesForItsScore() {
    only(1880, SOLDIER);
    play(2, 0);
    Actor s = enemy(SOLDIER);
    assertTrue("its condition, its rect on screen, is met", s.ready);
    int seen = 0;
    // Stops at the first hit on the hero's 400 health, or after 300 frames; seen collects one bit
    // per state, so bit 0 is state 0 and bit 3 is state 3.
    for (int i = 0; i < 300 && hero().stats[1] == 400; i++) {
      play(1, 0);
      seen |= 1 << s.state;
    }
    assertTrue("shot or struck the hero", hero().stats[1] < 400);
    assertTrue("wandered and attacked", (seen & 1) != 0 && (seen & 8) != 0);
    // Fires each frame until the first hit lands, so health drops once, from 60 to 40.
    for (int i = 0; i < 40 && s.stats[1] == 60; i++) {
      standBefore(s);
      play(1, FIRE);
    }
    assertEquals("a pistol shot takes 20", 40, s.stats[1]);
    assertEquals("its damage number", "-20", ((String[]) s.messages.elementAt(0))[0]);
    play(1, 0);
    assertEquals("hurt", 5, s.state);
    play(3, 0);
    // Index 1 of the message entry holds a number that has reached at least 3 after three frames.
    assertTrue("the number rises", Integer.parseInt(((String[]) s.messages.elementAt(0))[1]) >= 3);
    boolean died = false;
    for (int i = 0; i < 120 && !gone(SOLDIER); i++) {
      standBefore(s);
      // Firing stops at zero health, so no shot lands on the dying soldier.
      play(1, s.stats[1] > 0 ? FIRE : 0);
      died |= s.state == 4 && s.animID == 23;
    }
    assertTrue("played its death", died);
    assertTrue("and went", gone(SOLDIER));
    // A score of 100 comes from stats[5] of 10, times 10.
    assertEquals("stats[5] * 10", 100, hero().score);
  }

  @Test
  public void soldierDoesNotReachTheHeroFarAboveIt() {
    only(1880, SOLDIER);
    play(2, 0);
    Enemy s = (Enemy) enemy(SOLDIER);
    hero().posX = s.posX - (60 << 8);
    hero().posY = s.posY;
    // Level with the hero 60 px away, it can reach him within 100 px; 150 px up, it cannot.
    assertTrue(s.canReach(100, false));
    hero().posY = s.posY - (150 << 8);
    assertFalse("150 px above it", s.canReach(100, false));
  }

  @Test
  public void soldierWaitsForItsConditionUnhurtAndStill() {
    only(1880, SOLDIER);
    // w points at word 15 of the soldier's slot record; the condition words sit 30-32 words beyond
    // it.
    int w = ActorType.slotOffsets[slotOf(SOLDIER)] + 15;
    ActorType.slotData[w + 30] = 3; // condition: the health of slot ...
    ActorType.slotData[w + 32] = (short) slotOf(SOLDIER); // ... its own ...
    ActorType.slotData[w + 31] = 59; // ... down to 59, which no shot can bring about while it waits
    play(2, 0);
    Actor s = enemy(SOLDIER);
    int x = s.posX;
    for (int i = 0; i < 30; i++) {
      standBefore(s);
      play(1, FIRE);
    }
    assertFalse(s.ready);
    assertEquals("the shots pass through it", 60, s.stats[1]);
    assertEquals("it does not move", x, s.posX);
  }

  @Test
  public void bossWalksItsPathFiresIsKnockedBackSparksAndDiesInBlasts() {
    only(2580, BOSS);
    play(2, 0);
    Actor b = enemy(BOSS);
    assertTrue("drops in from above", b.posY >> 8 < 120);
    for (int i = 0; i < 200 && !b.ready; i++) {
      play(1, 0);
    }
    assertEquals(2680, b.posX >> 8);
    assertEquals(FLOOR, b.posY >> 8);
    int anims = 0;
    boolean homing = false;
    for (int i = 0; i < 50; i++) {
      play(1, 0);
      anims |= 1 << b.animID;
      homing |= shot(3) != null;
    }
    // 0x1e sets bits 1 to 4, one bit for each animation seen.
    assertEquals("cycles 1-4", 0x1e, anims);
    assertTrue("fired its homing orb", homing);
    boolean knocked = false, spark = false, blast = false;
    for (int i = 0; i < 200 && !gone(BOSS); i++) {
      play(1, b.stats[1] > 0 ? FIRE : 0);
      knocked |= b.posY >> 8 < FLOOR;
      spark |= shot(7) != null && shot(7)[23] == 2;
      blast |= shot(8) != null;
    }
    assertTrue(knocked && spark && blast);
    assertTrue("went", gone(BOSS));
    assertEquals(500, hero().score);
  }

  @Test
  public void flyerPicksAttacksAroundTheHeroBitesAndIsShotDown() {
    only(2500, FLYER);
    int seen = 0;
    Actor f = null;
    for (int i = 0; i < 300 && hero().stats[1] == 400; i++) {
      play(1, 0);
      f = enemy(FLYER);
      seen |= f == null ? 0 : 1 << f.state;
    }
    // 400 - 392: the bite takes 8.
    assertEquals("bit the hero from beside him", 392, hero().stats[1]);
    // 0x406 sets bits 1, 2 and 10, one bit for each state seen.
    assertTrue("hovered or charged first", (seen & 0x406) != 0);
    for (int i = 0; i < 400 && f.stats[1] == 1000; i++) {
      shootAt(f);
    }
    assertEquals(980, f.stats[1]);
    play(1, 0);
    assertEquals("hurt", 5, f.state);
    assertTrue("and shielded", f.stunTimer > 0);
    // Health is cut to 20 so a single pistol shot of 20 brings it to 0.
    f.stats[1] = 20;
    for (int i = 0; i < 400 && f.stats[1] > 0; i++) {
      shootAt(f);
    }
    play(1, 0);
    assertEquals("dies", 4, f.state);
    play(15, 0);
    assertTrue(gone(FLYER));
  }

  /** A hero pistol shot (team 1) fired from just left of the actor's body at its middle, then a frame. */
  static void shootAt(Actor a) {
    // Rect 1 is {left, top, right, bottom}; the shot starts 20 px left of the left edge at the
    // vertical middle and flies right.
    a.readRect(1, Actor.tmpRectA);
    fire(0, Actor.tmpRectA[0] - 20, (Actor.tmpRectA[1] + Actor.tmpRectA[3]) / 2, false, 1);
    play(1, 0);
  }

  @Test
  public void guardSnapsWhenSteppedOnAndCannotBeShot() {
    only(2130, GUARD);
    // Walks right until the guard exists and its animation has left 0.
    for (int i = 0; i < 200 && (enemy(GUARD) == null || enemy(GUARD).animID == 0); i++) {
      play(1, RIGHT);
    }
    play(5, 0);
    // 400 - 390: the snap takes 10.
    assertEquals("bit", 390, hero().stats[1]);
    assertFalse(enemy(GUARD).hasFlag(1));
  }

  @Test
  public void trapMarksTheHeroReturnsAndDivesThere() {
    only(2230, TRAP);
    Actor t = null;
    // Walks right until the trap's params[3] turns nonzero.
    for (int i = 0; i < 200 && (t == null || t.params[3] == 0); i++) {
      play(1, RIGHT);
      t = enemy(TRAP);
    }
    int x = heroX();
    assertEquals("marks where he stands", x, t.posX >> 8);
    assertEquals("at its rect's middle", 136, t.posY >> 8);
    assertTrue(t.isFlagSet(0x80000008));
    play(8, 0);
    assertEquals("returned and dives", 1, t.animID);
    for (int i = 0; i < 200 && t.animID == 1; i++) {
      play(1, 0);
    }
    assertEquals(x, t.posX >> 8);
    assertEquals(FLOOR, t.posY >> 8);
    play(8, 0);
    assertEquals("struck", 391, hero().stats[1]);
    assertTrue(gone(TRAP));
  }

  @Test
  public void touchShotFliesUntilAWallStopsIt() {
    only(2260, TOUCH);
    for (int i = 0; i < 200 && enemy(TOUCH) == null; i++) {
      play(1, 0);
    }
    Actor t = enemy(TOUCH);
    int x = t.posX >> 8;
    play(5, 0);
    // 20 px in 5 frames is 4 px a frame to the left.
    assertEquals(x - 20, t.posX >> 8);
    for (int i = 0; i < 200 && t.posX >> 8 > 2290; i++) {
      play(1, 0);
    }
    // Moving the hero away leaves the wall as the only thing that can stop it.
    hero().posX = 2150 << 8;
    for (int i = 0; i < 200 && !gone(TOUCH); i++) {
      x = t.posX >> 8;
      play(1, 0);
    }
    // Tiles are 16 px (x >> 4), so column 131 covers 2096-2111 and the shot last stood just right
    // of it.
    assertTrue("stopped at the wall of column 131", x >= 2112 && x < 2124);
    assertEquals("it never hurts the hero by itself", 400, hero().stats[1]);
  }

  @Test
  public void grenadeBouncesExplodesAndHurts() {
    only(2400, GRENADE);
    for (int i = 0; i < 200 && enemy(GRENADE) == null; i++) {
      play(1, 0);
    }
    Actor g = enemy(GRENADE);
    boolean bounced = false;
    int t = 0;
    for (; t < 200 && g.state == 0; t++) {
      int vy = g.velY;
      play(1, 0);
      bounced |= vy > 0 && g.velY < 0;
    }
    assertTrue(bounced);
    // t counts the loop's frames only, which is why 29 stands for the 30th update.
    assertEquals("explodes on its 30th update (the first came with its activation)", 29, t);
    assertEquals(1, g.animID);
    play(8, 0);
    // 400 - 388: the blast takes 12.
    assertEquals(388, hero().stats[1]);
    assertTrue(gone(GRENADE));
  }

  @Test
  public void grenadeExplodesAtOnceOnTouchingAnEnemy() {
    only(2450, GRENADE, FLYER);
    for (int i = 0; i < 200 && (enemy(GRENADE) == null || enemy(FLYER) == null); i++) {
      play(1, 0);
    }
    Actor g = enemy(GRENADE), f = enemy(FLYER);
    play(3, 0);
    assertEquals(0, g.state);
    // Setting the flyer on the grenade's own position forces the touch.
    f.posX = g.posX;
    f.posY = g.posY;
    play(1, 0);
    assertEquals(1, g.state);
    assertEquals(1, g.animID);
  }

  @Test
  public void straightShotHurtsTheHeroAndItsExplosionEnds() {
    only(2000);
    play(1, 0);
    short[] s = fire(17, 2080, 251, true, 0);
    play(1, 0);
    // One frame from 2080 facing left at speed 6 gives 2074; y stays 251.
    assertEquals(2074, s[13]);
    assertEquals(251, s[14]);
    for (int i = 0; i < 200 && s[0] == 0; i++) {
      play(1, 0);
    }
    // 400 - 390: one hit of 10.
    assertEquals(390, hero().stats[1]);
    // Animation 6 is the template's explosion; four painted frames later no slot is live.
    assertEquals("explodes", 6, s[2]);
    play(4, 0);
    assertEquals(0, liveShots());
  }

  @Test
  public void tilesStopShotsThatCollideWithTheGround() {
    only(1950);
    play(1, 0);
    short[] s = fire(17, 2040, 251, false, 0);
    for (int i = 0; i < 200 && s[0] == 0; i++) {
      play(1, 0);
    }
    // 2096 = 131 * 16, the left edge of column 131.
    assertEquals("stopped at the wall of column 131, exploding", 2096, s[13]);
    assertEquals(6, s[2]);
    assertEquals(400, hero().stats[1]);
  }

  @Test
  public void aFastShotIsStoppedOnlyByTheTilesItReaches() {
    only(1950);
    play(1, 0);
    short[] s = fire(17, 2050, 251, false, 0);
    // Word 15 holds the x velocity; raising it to 40 makes the next step 2050 + 40 = 2090, and the
    // one after would pass the wall.
    s[15] = 40;
    play(1, 0);
    assertEquals("40 px a frame: it is not stopped 43 px before the wall of column 131", 2090, s[13]);
    play(1, 0);
    assertEquals("but at it", 2096, s[13]);
    assertEquals(6, s[2]);
  }

  @Test
  public void aimedShotFliesAtTheHero() {
    only(2000);
    play(1, 0);
    short[] s = fire(18, 2060, 150, true, 0);
    // Negative x velocity is leftward, positive y velocity downward, toward the hero below y 150.
    assertTrue(s[15] < 0 && s[16] > 0);
    for (int i = 0; i < 40 && hero().stats[1] == 400; i++) {
      play(1, 0);
    }
    assertEquals(392, hero().stats[1]);
  }

  @Test
  public void homingOrbFollowsTheHeroThenFliesStraight() {
    only(1900);
    play(1, 0);
    hero().posX = 2000 << 8;
    play(1, 0);
    short[] s = fire(20, 2100, 150, true, 0);
    assertTrue(s[15] < 0);
    play(3, 0);
    hero().posX = 2130 << 8;
    play(2, 0);
    assertTrue("turned after him", s[15] > 0);
    // Five frames have already run since the shot (3 + 2), so t counts frames from firing until
    // its type leaves 2.
    int t = 5;
    for (; t < 200 && s[0] == 2; t++) {
      play(1, 0);
    }
    assertEquals("then straight", 0, s[0]);
    assertEquals(16, t);
  }

  @Test
  public void ballBouncesFourTimesThenExplodes() {
    only(1870);
    play(1, 0);
    short[] s = fire(19, 1900, 239, false, 0);
    int bounces = 0;
    for (int i = 0; i < 200 && s[0] == 3; i++) {
      int vy = s[16];
      play(1, 0);
      bounces += vy > 0 && s[16] < 0 ? 1 : 0;
    }
    // After its fourth bounce the ball's type becomes -1.
    assertEquals(-1, s[0]);
    assertEquals(4, bounces);
  }

  @Test
  public void sinePairWeavesWithinItsStartSpeed() {
    only(1900);
    play(1, 0);
    short[] s = fire(21, 2040, 150, true, 0);
    assertEquals(2, liveShots());
    int turns = 0;
    for (int i = 0; i < 20; i++) {
      int vy = s[16];
      play(1, 0);
      // Speed 6 at 30 degrees starts with a vertical speed of 6 * sin 30 = 3, the bound the weave
      // must keep.
      assertTrue(Math.abs(s[16]) <= 3);
      turns += vy < 0 && s[16] >= 0 || vy > 0 && s[16] <= 0 ? 1 : 0;
    }
    assertTrue(turns >= 2);
  }

  @Test
  public void mortarLevelsOffAtTheTopOfItsArc() {
    only(1900);
    play(1, 0);
    short[] s = fire(22, 2040, 200, true, 0);
    // A negative y velocity means it starts rising.
    assertTrue(s[16] < 0);
    for (int i = 0; i < 200 && s[16] != 0; i++) {
      play(1, 0);
    }
    int y = s[14];
    play(3, 0);
    assertEquals(y, s[14]);
    // Level flight keeps only the horizontal speed, 7 to the left.
    assertEquals(-7, s[15]);
  }

  @Test
  public void eachShotIsDrawnWithItsOwnAnimationSet() {
    only(1900);
    play(1, 0);
    // One frame on, the hero's shot has moved 12 px to 1962; subtracting cameraX turns map x into
    // screen x.
    GameCanvas.projectiles.spawnGroup(FrameTable.frames[0], 1950, 200, false, (short) 1); // set 4: 6 x 2 block
    fire(17, 2040, 150, true, 0); // set 6: 6 x 4 block
    play(1, 0);
    int[] px = new int[1];
    screen.getRGB(px, 0, 1, 1962 - Camera.cameraX, 200, 1, 1);
    assertEquals("the hero's shot, its set's block (edge)", 0x7f7f40, px[0] & 0xffffff);
    screen.getRGB(px, 0, 1, 2033 - Camera.cameraX, 149, 1, 1);
    assertEquals("the enemy bullet", 0xf0e040, px[0] & 0xffffff);
  }

  @Test
  public void sparksArePlayedOnceAndHurtNobody() {
    only(2000);
    play(1, 0);
    // A spark fired as team 2 plays for four frames, then frees its slot without touching the
    // hero.
    fire(16, 2000, 250, false, 2);
    assertNotNull(shot(7));
    play(4, 0);
    assertNull(shot(7));
    assertEquals(400, hero().stats[1]);
  }
}
