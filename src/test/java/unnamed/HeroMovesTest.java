/*
 * Drives the hero through his moves on level 0 by holding key masks over frames, then asserting
 * his state number, his pixel position (posX and posY shifted right by 8) and what he holds.
 * startAt puts him on the floor near one object, until plays frames until a condition holds or
 * gives up, and actorOf finds a live actor of a class by walking the active list. Every test
 * starts a level first because the game state is static. Tests that need ammo, kits or lives in
 * Hero.ammo and Hero.lives set those shared statics themselves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The hero's moves, the objects he uses (columns 50-109 of the first level), his weapons and items, damage
 * and death, driven with KeyInput masks through GameCanvas frames on the shipped level.
 */
public class HeroMovesTest extends GameHarness {
  /**
   * Bits of KeyInput.emptyKey; masks can be ORed to hold several keys in one frame.
   */
  static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16384, SPECIAL = 16, JUMP_LEFT = 32, JUMP_RIGHT = 64,
      SWAP = 256, KIT = 512;
  /**
   * Feet y on the floor: row 17 begins at 272, so he stands on pixel 271.
   */
  static final int FLOOR = 17 * 16 - 1;
  // classes of data/MakeData.java heroData
  static final int C_ROPE = 31, C_BOX = 33, C_LIFT = 34, C_SPECIAL = 36, C_CRATE = 38;

  /** Starts the first level with the hero put down on the floor at x (the objects far from the start). */
  static void startAt(int x) {
    startLevel(0);
    hero().posX = x << 8;
    // Two idle frames let him settle at the new x before the test acts.
    frames(2, 0);
  }

  /** Plays frames with the keys held until the condition holds; false if it does not within max frames. */
  static boolean until(int keys, int max, BooleanSupplier condition) {
    for (int i = 0; i < max; i++) {
      // The condition is checked after each frame, so true means it held within max frames; false
      // lets the calling assertTrue fail instead of waiting forever.
      frames(1, keys);
      if (condition.getAsBoolean()) {
        return true;
      }
    }
    return false;
  }

  /** The active actor of the class (spawned: not of a level slot). */
  static Actor actorOf(int classId, boolean spawned) {
    // Follows actorNext from firstActiveActor until a negative index ends the list, returning the
    // first match in list order. classSlot below 0 marks an actor spawned at run time, so
    // comparing that with spawned picks spawned or level-slot actors.
    for (int i = GameCanvas.firstActiveActor; i >= 0; i = GameCanvas.actorNext[i]) {
      if (GameCanvas.actors[i].classID == classId && GameCanvas.actors[i].classSlot < 0 == spawned) {
        return GameCanvas.actors[i];
      }
    }
    return null;
  }

  /** A shot of the pistol's group fired at the hero from 40 px behind him, as an enemy's (team 0). */
  static void shootAtHero() {
    // The shot starts 40 px left of and 16 px above his feet; team 0 makes it an enemy's shot that
    // can hurt him.
    GameCanvas.projectiles.spawnGroup(FrameTable.frames[0], heroX() - 40, heroY() - 16, false, (short) 0);
  }

  @Test
  public void groundMovesLedgeClimbAndHalfBlockDrop() {
    startLevel(0);
    int x = heroX();
    // Four frames of RIGHT must put him in the walk state 1 and at least 9 px on.
    frames(4, RIGHT);
    assertEquals("walks", 1, hero().state);
    assertTrue(heroX() >= x + 9);
    frames(2, 0);
    frames(1, LEFT);
    assertEquals("the back key turns him", -1, hero().getFacing());
    frames(1, 0);
    x = heroX();
    // From standing, Up is a vertical jump (state 6): after 7 frames he is over 35 px up at the
    // same x, then lands (10) and stands (0).
    frames(1, UP);
    assertEquals("Up jumps", 6, hero().state);
    frames(7, 0);
    assertTrue("straight up", heroY() < FLOOR - 35 && heroX() == x);
    assertTrue("lands", until(0, 20, () -> hero().state == 10));
    assertEquals(FLOOR, heroY());
    assertTrue(until(0, 10, () -> hero().state == 0));
    frames(1, JUMP_RIGHT);
    assertEquals("'3' jumps right", 1, hero().getFacing());
    assertTrue(until(0, 30, () -> hero().state == 0));
    // x is still where the vertical jump began, so more than 80 px measures the length of the jump
    // to the right.
    assertTrue(heroX() > x + 80);
    x = heroX();
    frames(1, JUMP_LEFT);
    assertTrue(until(0, 30, () -> hero().state == 0));
    assertTrue("'1' jumps left", heroX() < x - 80 && hero().getFacing() == -1);
    frames(3, DOWN);
    assertEquals("crouches", 9, hero().state);
    // Crouching sets the sprite's boxes[1] to -16.
    assertEquals(-16, hero().sprite.boxes[1]);
    frames(1, UP);
    assertTrue(until(0, 10, () -> hero().state == 0));
    // the raised platform's top edge is a ledge: jumping at it grabs it (14), Up climbs onto it (15)
    assertTrue(until(RIGHT, 60, () -> hero().wallAhead));
    frames(1, UP);
    assertTrue("grabs the ledge", until(0, 30, () -> hero().state == 14));
    frames(1, UP);
    assertEquals(15, hero().state);
    assertTrue(until(0, 20, () -> hero().state == 0));
    // 15 * 16 - 1 = 239, the top of row 15.
    assertEquals("stands on the platform", 15 * 16 - 1, heroY());
    // the half blocks (columns 22-25, row 15): jumped onto from below, dropped through from the crouch
    assertTrue(until(RIGHT, 60, () -> heroX() >= 370));
    frames(3, 0);
    assertEquals(FLOOR, heroY());
    frames(1, UP);
    assertTrue(until(0, 30, () -> hero().state == 0));
    assertEquals("on the half block", 15 * 16 - 1, heroY());
    // Crouch, release, then Down again from the crouch falls through the half block (state 6) to
    // the floor at 271.
    frames(3, DOWN);
    frames(1, 0);
    assertEquals(9, hero().state);
    frames(1, DOWN);
    assertEquals("drops through", 6, hero().state);
    assertTrue(until(0, 30, () -> hero().state == 0));
    assertEquals(FLOOR, heroY());
  }

  @Test
  public void ladderUpAndDown() {
    // At x 488 he stands at the ladder: Up gets on (24), holding Up climbs until he steps off on
    // row 10's top, 159.
    startAt(488);
    frames(1, UP);
    assertEquals(24, hero().state);
    assertTrue("climbs off at the top", until(UP, 60, () -> hero().state == 0));
    assertEquals(10 * 16 - 1, heroY());
    frames(3, 0);
    frames(1, DOWN);
    assertEquals("Down at the top gets on", 24, hero().state);
    assertTrue("climbs off at the bottom", until(DOWN, 60, () -> hero().state == 0));
    assertEquals(FLOOR, heroY());
  }

  @Test
  public void hangBarSlideOffAndClimbToTheShelf() {
    // Up grabs the bar (25) and moves him to x 871. Holding Down slides him off its bottom into a
    // fall; holding Up climbs until he grabs the shelf's ledge (14).
    startAt(868);
    frames(1, UP);
    assertTrue("grabs the bar", until(0, 10, () -> hero().state == 25));
    assertEquals(871, heroX());
    frames(4, 0);
    frames(1, DOWN);
    assertTrue("slides off its bottom", until(DOWN, 40, () -> hero().state == 6));
    assertTrue(until(0, 30, () -> hero().state == 0));
    frames(1, UP);
    assertTrue(until(0, 10, () -> hero().state == 25));
    int y = heroY();
    frames(5, 0);
    frames(3, UP);
    assertTrue("climbs", heroY() < y);
    assertTrue("reaches the shelf's ledge", until(UP, 40, () -> hero().state == 14));
    frames(2, 0);
    frames(1, UP);
    assertTrue(until(0, 20, () -> hero().state == 0));
    assertEquals("stands on the shelf", 10 * 16 - 1, heroY());
  }

  @Test
  public void ropeSwingClimbAndLetGo() {
    startAt(1032);
    frames(1, UP);
    assertTrue("catches the rope", until(0, 15, () -> hero().state == 26));
    Actor rope = actorOf(C_ROPE, false);
    // lastAction holds the level slot of the rope he caught, so the rope is found among level-slot
    // actors.
    assertEquals(rope.classSlot, hero().lastAction);
    frames(10, 0);
    int angle = hero().swingAngle;
    // RIGHT swings him, changing swingAngle; Up lowers climbHeight as he climbs.
    frames(4, RIGHT);
    assertTrue("swings", hero().swingAngle != angle);
    frames(20, 0);
    int height = hero().climbHeight;
    frames(4, UP);
    assertTrue("climbs up the rope", hero().climbHeight < height);
    frames(1, FIRE);
    // FIRE lets go as a jump, and LEFT held while he falls brings him down on the floor.
    assertEquals("lets go with a jump", 6, hero().state);
    assertTrue(until(LEFT, 40, () -> hero().state == 0));
    assertEquals(FLOOR, heroY());
  }

  @Test
  public void edgeZoneHangMoveAndDrop() {
    startAt(1150);
    frames(1, UP);
    assertTrue("hangs from the edge", until(0, 15, () -> hero().state == 18));
    // He hangs at y 208; RIGHT moves him more than 10 px along at that height, and Down drops him.
    assertEquals(208, heroY());
    int x = heroX();
    frames(8, RIGHT);
    assertTrue("hand over hand", heroX() > x + 10 && heroY() == 208);
    frames(1, 0);
    frames(1, DOWN);
    assertEquals("lets go", 6, hero().state);
    assertTrue(until(0, 30, () -> hero().state == 0));
    assertEquals(FLOOR, heroY());
  }

  @Test
  public void boxIsPushed() {
    startAt(1250);
    Actor box = actorOf(C_BOX, false);
    int boxX = box.posX >> 8;
    // Walking right into the box grabs it (19); holding RIGHT pushes it at least 15 px while it
    // stays on the floor.
    assertTrue("grabs the box", until(RIGHT, 30, () -> hero().state == 19));
    frames(10, RIGHT);
    assertTrue("pushes it", (box.posX >> 8) >= boxX + 15);
    assertEquals(FLOOR, box.posY >> 8);
    frames(2, 0);
    assertEquals(0, hero().state);
    assertTrue(until(RIGHT, 30, () -> hero().state == 19));
    // 40 << 8 lifts the box 40 px in fixed point; two frames later he must hold it neither by
    // state nor by ownerActor.
    box.posY -= 40 << 8;
    frames(2, RIGHT);
    assertFalse("in the air it is let go", hero().state == 19 || hero().ownerActor == box);
  }

  @Test
  public void aBoxHeBacksIntoIsABackContact() {
    startAt(1326);
    // velX -512 is -2 px in 8.8 fixed point, a move to the left. checkContacts with mask 8 must
    // return that mask when he backs into the box.
    hero().velX = -512;
    assertEquals(8, hero().checkContacts(actorOf(C_BOX, false), 8));
  }

  @Test
  public void movingPlatformCarriesHim() {
    startAt(1424);
    Actor lift = actorOf(C_LIFT, false);
    frames(1, UP);
    assertTrue("lands on it", until(0, 20, () -> hero().ownerActor == lift));
    // Riding the lift his feet are at 240, the lift's top, not 239 as on a tile; 40 frames must
    // carry him at least 40 px.
    assertEquals(15 * 16, heroY());
    int x = heroX();
    frames(40, 0);
    assertTrue("carried", heroX() >= x + 40 && hero().ownerActor == lift);
    assertEquals(15 * 16, heroY());
  }

  @Test
  public void springThrowsHimUpOntoTheShelf() {
    startAt(1608);
    frames(1, UP);
    // velY below -7000 is over 27 px in 8.8 units. The ceiling stops him above y 80, and after he
    // starts falling RIGHT takes him onto the shelf at 7 * 16 - 1 = 111.
    assertTrue("bounced", until(0, 30, () -> hero().velY < -7000));
    assertTrue("stopped by the ceiling", until(0, 15, () -> hero().hitCeiling));
    assertTrue(heroY() < 80);
    assertTrue(until(0, 10, () -> hero().velY > 0));
    assertTrue(until(RIGHT, 20, () -> hero().onGround));
    assertEquals("lands on the shelf", 7 * 16 - 1, heroY());
  }

  @Test
  public void weaponsShootAndUseUpTheirAmmo() {
    // One rifle round and two shotgun shells are set before the start so each weapon's ammo can be
    // watched running out.
    Hero.ammo[1] = 1;
    Hero.ammo[2] = 2;
    startAt(1560);
    Actor crate = actorOf(C_CRATE, false);
    frames(1, FIRE);
    assertEquals(37, hero().animID);
    // The crate's health stats[1] is stepped down by each hit: 40 after the pistol's shot, 10
    // after the rifle's, then the shotgun breaks it.
    assertTrue("the pistol's shot hits", until(0, 20, () -> crate.stats[1] == 40));
    frames(5, 0);
    frames(1, SWAP);
    assertEquals("'7' swaps", 29, hero().state);
    assertEquals(11, hero().classID);
    assertTrue(until(0, 20, () -> hero().state == 0));
    frames(1, FIRE);
    assertTrue(until(0, 20, () -> crate.stats[1] == 10));
    assertEquals("its one round used", 0, Hero.ammo[1]);
    // With the rifle empty he is back to class 0, so the next swap goes straight to the shotgun
    // (12).
    assertEquals("empty: back to the pistol", 0, hero().classID);
    assertTrue(until(0, 20, () -> hero().state == 0));
    frames(1, SWAP);
    assertEquals(12, hero().classID);
    assertTrue(until(0, 20, () -> hero().state == 0));
    frames(1, FIRE);
    assertTrue("the shotgun uses its own ammo", until(0, 5, () -> Hero.ammo[2] == 1));
    assertTrue("and breaks the crate", until(0, 30, () -> actorOf(C_CRATE, false) == null));
    frames(5, 0);
    frames(1, SWAP);
    assertEquals("'7' cycles back to the pistol", 0, hero().classID);
  }

  @Test
  public void fireNearAnEnemyStartsTheMeleeCombo() {
    startAt(760);
    frames(1, FIRE);
    // At x 760 the enemy is out of reach, so FIRE shoots (animation 37).
    assertEquals("out of reach: a shot", 37, hero().animID);
    frames(8, 0);
    assertTrue(until(RIGHT, 20, () -> heroX() >= 790));
    frames(2, 0);
    frames(1, UP);
    assertTrue(until(0, 30, () -> hero().state == 0));
    // Landing leaves a fractional posY; the melee check must still see him at the enemy's height
    // and start the first blow (state 3, animation 35).
    assertTrue("a jump leaves him half a pixel off the floor line", (hero().posY & 255) != 0);
    frames(1, FIRE);
    assertEquals(3, hero().state);
    assertEquals("within 60 px at the same height: the first blow", 35, hero().animID);
    assertTrue(until(0, 15, () -> hero().state == 0));
  }

  @Test
  public void firstAidKitAndSpecialAttack() {
    startAt(150);
    Hero.ammo[3] = 1;
    // At full health the kit key must not use the kit.
    frames(1, KIT);
    assertEquals("not hurt: the kit is kept", 1, Hero.ammo[3]);
    shootAtHero();
    assertTrue(until(0, 10, () -> hero().state == 5));
    assertTrue(until(0, 20, () -> hero().state == 0));
    // After the hit his health stats[1] is below its maximum stats[2], so the kit now restores it
    // to the maximum.
    assertTrue(hero().stats[1] < hero().stats[2]);
    frames(1, KIT);
    assertEquals("'9' heals", hero().stats[2], hero().stats[1]);
    assertEquals(0, Hero.ammo[3]);
    frames(1, SPECIAL);
    // The level starts with 5 lives, so the special attack leaves 4 and puts him in state 13.
    assertEquals("'0' spends a life", 4, Hero.lives);
    assertEquals(13, hero().state);
    // The special attack's actor is spawned, not taken from a level slot; activeSlot below 0 shows
    // it has been removed.
    Actor special = actorOf(C_SPECIAL, true);
    assertNotNull(special);
    assertTrue("the spawned actor shows", special.isFlagSet(-2147483640));
    assertTrue(until(0, 20, () -> hero().state == 0));
    assertTrue("and goes when it has played", until(0, 20, () -> special.activeSlot < 0));
  }

  @Test
  public void hitsHurtHimAndKillHim() {
    startAt(150);
    int health = hero().stats[1];
    shootAtHero();
    assertTrue(until(0, 10, () -> hero().state == 5));
    assertEquals("hurt", 5, hero().animID);
    // A hit gives state 5 and animation 5, lowers health and starts stunTimer; while it runs a
    // second shot does no damage.
    assertTrue(hero().stats[1] < health && hero().stunTimer > 0);
    health = hero().stats[1];
    shootAtHero();
    frames(5, 0);
    assertEquals("blinking, he takes no hit", health, hero().stats[1]);
    assertTrue(until(0, 20, () -> hero().state == 0 && hero().stunTimer == 0));
    // With health 20 the next shot kills him: state 4 plays the death animation while the scene is
    // still 4, then the scene becomes 23.
    hero().stats[1] = 20;
    shootAtHero();
    assertTrue(until(0, 10, () -> hero().state == 4));
    assertEquals("the death animation", 4, hero().animID);
    assertEquals(4, GameCanvas.sceneId);
    assertTrue("then game over", until(0, 30, () -> GameCanvas.sceneId == 23));
    startAt(580);
    // The death tile at x 580 ends the game with his health still above 0.
    assertTrue("the pit's death tile ends the game", until(RIGHT, 20, () -> GameCanvas.sceneId == 23));
    assertFalse(hero().stats[1] <= 0);
  }
}
