/*
 * Checks the level objects of level 0 from about column 180 onward: pickups, gate, camera zone,
 * crate, lasers, linked pair, ladder object, sign and NPC events, a one-shot effect, the remote
 * probe, a grenade, the exit script and the last level's ending. Each test starts level 0 with the
 * hero at a chosen x, plays frames with key masks and reads actors back by their level slot. slot
 * finds the nth slot of a class, and actor maps a slot through linkedActorIndex to its live actor
 * or null. screen and pixels paint a frame into a 240x320 image so tests can check what is drawn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The level objects, pickups, link events, the script and the level change (level 0 columns 180-249). */
public class ObjectsTest extends GameHarness {
  static final int LEFT = 4, RIGHT = 8, FIRE = 16384, HASH = 2048, UP = 1;

  /** The nth slot of the class in the loaded level. */
  static int slot(int cls, int nth) {
    for (int s = 0; s < ActorType.slotOffsets.length; s++) {
      // nth is counted down only on slots of the class, so nth 0 is the first such slot and 1 the
      // second; no match throws so the test fails naming the class.
      if (GameCanvas.slotClass(s) == cls && nth-- == 0) {
        return s;
      }
    }
    throw new AssertionError("no slot of class " + cls);
  }

  /** The active actor of the slot, or null. */
  static Actor actor(int slot) {
    int i = GameCanvas.linkedActorIndex[slot];
    // A negative entry means the slot has no active actor.
    return i < 0 ? null : GameCanvas.actors[i];
  }

  /** Starts level 0 with the hero at x (feet on the floor), facing right. */
  static void startAt(int x) {
    startLevel(0);
    hero().posX = x << 8;
    frames(2, 0);
  }

  /** Paints a frame and returns its pixels. */
  static int[] screen() {
    Image img = Image.createImage(240, 320);
    // paint draws the current state without advancing a frame; getRGB uses scanlength 240, so
    // pixel (x, y) is px[y * 240 + x].
    canvas.paint(img.getGraphics());
    int[] px = new int[240 * 320];
    img.getRGB(px, 0, 240, 0, 0, 240, 320);
    return px;
  }

  /** Paints a frame and counts the pixels of each colour (its top 12 bits). */
  static int[] pixels(int... rgb) {
    int[] n = new int[rgb.length];
    for (int v : screen()) {
      for (int i = 0; i < rgb.length; i++) {
        // Only the bits 0xfff000 are compared: 0xff668d becomes 0xff6000, so any pixel with red ff
        // and green 0x60-0x6f counts whatever its blue.
        n[i] += (v & 0xfff000) == (rgb[i] & 0xfff000) ? 1 : 0;
      }
    }
    return n;
  }

  @Test
  public void pickupsGiveScoreGrenadesKitLifeAndWeapons() {
    startAt(2880);
    int appearing = slot(40, 0);
    // The first class-40 slot plays appearing animation 9, and 10 frames later shows animation 10.
    assertEquals("the state-0 pickup plays its appearing animation", 9, actor(appearing).animID);
    frames(10, 0);
    assertEquals("then shows the +500 item (Mover.animGroups[1][0])", 10, actor(appearing).animID);
    int score = hero().score, grenades = hero().stats[37], kits = Hero.ammo[3];
    int rifle = Hero.ammo[1], shotgun = Hero.ammo[2];
    Hero.lives = 5;
    // Sixty frames of RIGHT collect +500, +1000 and +2000 (3500), 10 grenades, a kit, and a life
    // that is not counted because lives are already 5.
    frames(60, RIGHT);
    assertEquals("+500, +1000, +2000", score + 3500, hero().score);
    assertEquals("the score text floats over the pickup", "\u5206\u6570+500",
        ((String[]) actor(appearing).messages.elementAt(0))[0]);
    assertEquals("grenades +10", grenades + 10, hero().stats[37]);
    assertEquals("first-aid kit", kits + 1, Hero.ammo[3]);
    assertEquals("no more than 5 lives", 5, Hero.lives);
    frames(40, RIGHT);
    assertEquals("rifle ammo", rifle + 50, Hero.ammo[1]);
    assertEquals("shotgun ammo", shotgun + 30, Hero.ammo[2]);
    // The weapon pickups come next; the last one makes the hero take class 12 and the first
    // class-12 slot.
    assertEquals("the hero took the class of the last template", 12, hero().classID);
    assertEquals(slot(12, 0), hero().classSlot);
  }

  @Test
  public void anExtraLifeCountsBelowFive() {
    startAt(3010);
    Hero.lives = 3;
    frames(15, RIGHT);
    assertEquals(4, Hero.lives);
  }

  @Test
  public void gateHoldsTheHeroUntilHeWaitedThenOpensAndFiresItsEvent() {
    startAt(3120);
    Actor gate = actor(slot(41, 0));
    // Tile type 10 at (198, 14) blocks him at 198 * 16 - 9 = 3159 while the gate shakes. After he
    // waits, the gate reaches state 3 and the tile becomes type 0; one frame later its link event
    // shows emote 1.
    assertEquals("its tiles are solid", 10, GameCanvas.world.tileMap.tileType(198, 14));
    frames(20, RIGHT);
    assertEquals("the hero waits at the gate", 198 * 16 - 9, heroX());
    assertEquals("it shakes", 1, gate.animID);
    frames(20, RIGHT);
    assertEquals(3, gate.state);
    assertEquals("the tiles are cleared", 0, GameCanvas.world.tileMap.tileType(198, 14));
    frames(1, RIGHT);
    assertNotNull("its link event (state 3) shows an emote over it", gate.emote);
    assertEquals(1, gate.emote.actionId);
    frames(10, RIGHT);
    assertTrue("he walks on", heroX() > 198 * 16 + 16);
  }

  @Test
  public void cameraZoneShiftsTheViewAndLocksItUntilTheCrateIsBroken() {
    startAt(3185);
    // A centred 240-wide view would start at x - 120, so x - 88 is a 32 px lead, and x - 40 in the
    // zone is an 80 px lead.
    assertEquals("outside the zone the view leads by 32 px", heroX() - 88, Camera.cameraX);
    frames(10, RIGHT);
    assertEquals("in the hint zone by 80 px", heroX() - 40, Camera.cameraX);
    // Moved to 3700 and walking right, he is held where the locked view's right edge is 3652 +
    // 240, less 8 px.
    hero().posX = 3700 << 8;
    frames(100, RIGHT);
    assertTrue(Camera.locked);
    assertEquals("the view stops at the zone's right edge", 3652, Camera.cameraX);
    assertEquals("and the hero at the view's edge", 3652 + 240 - 8, heroX());
    Actor crate = actor(slot(46, 0));
    // Damage equal to the crate's full health breaks it at once, which unlocks the view and
    // removes the zone actor in the second class-42 slot.
    crate.tryDamage(crate.stats[1]);
    frames(2, 0);
    assertFalse("the crate is broken: unlocked", Camera.locked);
    assertNull("the zone is gone", actor(slot(42, 1)));
  }

  @Test
  public void crateIsHurtThenBreaksShakingDropsItsPickupAndSpawnsItsLinkedActor() {
    startAt(3700);
    Actor crate = actor(slot(46, 0));
    // Each shot takes 20 of the crate's 40: the first gives the hurt animation 2, the second the
    // breaking animation 4.
    assertEquals(40, crate.stats[1]);
    frames(1, FIRE);
    frames(7, 0);
    assertEquals("one shot hurts it", 20, crate.stats[1]);
    assertEquals(2, crate.animID);
    frames(1, FIRE);
    frames(7, 0);
    assertEquals("the second breaks it", 4, crate.animID);
    assertTrue("the view shakes", Renderer.shakeTimer > 0);
    // The shake moves the view by +shakeAmount on even frames and -shakeAmount on odd ones. A
    // second paint with shakeTimer 0 gives the unshaken frame, and the timer is restored after it,
    // so each shaken pixel at x must equal the still pixel at x + shake.
    int shake = (GameCanvas.frameCount & 1) == 0 ? Renderer.shakeAmount : -Renderer.shakeAmount;
    int[] shaken = screen();
    int timer = Renderer.shakeTimer;
    Renderer.shakeTimer = 0;
    int[] still = screen();
    Renderer.shakeTimer = timer;
    for (int y = 30; y < 320; y++) {
      for (int x = 10; x < 130; x++) { // the hero and the floor; the crate's pieces change as they are painted
        assertEquals("tiles and sprites move together", still[y * 240 + x + shake], shaken[y * 240 + x]);
      }
    }
    int kit = 0, life = 0;
    for (int i = GameCanvas.firstActiveActor; i >= 0; i = GameCanvas.actorNext[i]) {
      Actor a = GameCanvas.actors[i];
      // Spawned class-40 actors in state 1 are dropped pickups: animation 16 is the kit, 24 the
      // extra life.
      if (a.classSlot < 0 && a.classID == 40 && a.state == 1) {
        kit += a.animID == 16 ? 1 : 0;
        life += a.animID == 24 ? 1 : 0;
      }
    }
    assertEquals("dropItem: one first-aid kit", 1, kit);
    assertEquals("the linked actor: one extra life", 1, life);
    frames(8, 0);
    assertNull("gone after its death animation", actor(slot(46, 0)));
    assertTrue("and stays gone", crate.slotFlagSet(slot(46, 0), -2147483646));
  }

  @Test
  public void lasersDrawTheirRaysToTheFloor() {
    startAt(3420);
    frames(20, 0);
    // After 20 frames more than 100 pixels of the green ray and more than 300 of the 0xff668d rays
    // must be on screen.
    int[] n = pixels(0x00ff00, 0xff668d);
    assertTrue("the searchlight's green ray", n[0] > 100);
    assertTrue("the spinner's rays", n[1] > 300);
    Mover laser = (Mover) actor(slot(43, 2));
    // Waits for the third class-43 slot's laser to reach animation 3; one more frame puts its
    // ray's end at the floor row, 17 * 16 = 272.
    while (laser.animID != 3) {
      frames(1, 0);
    }
    frames(1, 0);
    assertEquals("the laser ends on the floor", 17 * 16, laser.lastY >> 8);
    // The ray is red on only every other frame, so two successive frames are counted together.
    n = pixels(0xff0000);
    frames(1, 0);
    assertTrue("drawn red every other frame", n[0] + pixels(0xff0000)[0] > 200);
    // Mode 3 with the flag set must turn the ray left; the loop waits, at most 60 frames, until
    // its end leaves the floor.
    laser.params[0] = 3;
    laser.setFlags(-2147483647);
    for (int f = 0; f < 60 && laser.lastY >> 8 == 17 * 16; f++) {
      frames(1, 0);
    }
    assertTrue("mode 3 facing left casts its ray to the left", laser.lastX >> 8 < (laser.posX >> 8) - 16);
  }

  @Test
  public void linkedPairHoldsTheHeroMovesItsLidAndThrowsHimUp() {
    startAt(3490);
    frames(10, RIGHT);
    Actor lid = actor(slot(54, 0));
    // On the pad he is held in state 20 at x 3520.
    assertEquals("state 20 on the pad", 20, hero().state);
    assertEquals(3520, heroX());
    int lidY = lid.posY, top = lidY;
    int seen = 0;
    for (int f = 0; f < 40 && hero().state == 20; f++) {
      // Bit (animID - 80) records each animation he plays, so 7 means 80, 81 and 82 were all seen.
      seen |= 1 << (hero().animID - 80);
      top = Math.min(top, lid.posY);
      frames(1, 0);
    }
    assertEquals("hero animations 80, 81, 82", 7, seen);
    // The lid's highest point must be 90 px above where it started, and it must end back there
    // before he is thrown up with negative velY.
    assertEquals("the lid flew 90 px up (10 px a tick from tick 3) and came back", lidY - (90 << 8), top);
    assertEquals(lidY, lid.posY);
    assertEquals("thrown up (state 6)", 6, hero().state);
    assertTrue(hero().velY < 0);
  }

  @Test
  public void noLinkedActorIsMadeWhileAllActorsAreInUse() {
    startAt(100);
    // With no empty entry in actors, getOrCreateActor for the lid's slot must return null.
    for (int i = 0; i < GameCanvas.actors.length; i++) {
      if (GameCanvas.actors[i] == null) {
        GameCanvas.actors[i] = new Actor();
      }
    }
    assertNull(hero().getOrCreateActor(slot(54, 0)));
  }

  @Test
  public void ladderObjectHoldsTheHeroInState21() {
    startAt(3880);
    // At most 6 frames of RIGHT reach the ladder object. It puts him in state 21 at its x, 3912,
    // with animation 86 and Hero.sharedCounter 84, and its own animation becomes 3.
    for (int f = 0; f < 6 && hero().state != 21; f++) {
      frames(1, RIGHT);
    }
    assertEquals(21, hero().state);
    assertEquals("placed at its x", 3912, heroX());
    assertEquals(86, hero().animID);
    assertEquals(84, Hero.sharedCounter);
    assertEquals("it opens", 3, actor(slot(45, 0)).animID);
  }

  @Test
  public void signEventReachesTheNpcOnce() {
    startAt(3270);
    Actor npc = actor(slot(52, 0));
    // Walking over the sign gives the NPC emote 0, knocks it and counts one knockback and one
    // effect.
    int x = npc.posX >> 8;
    frames(8, RIGHT);
    assertNotNull("emote 0", npc.emote);
    assertEquals(0, npc.emote.actionId);
    assertTrue(npc.knocked && npc.animating);
    assertEquals(1, ActorEvents.knockbackCount);
    assertEquals(1, ActorEvents.effectCount);
    frames(14, 0);
    // Pushed 2 px a frame through frame 11 moves it 22 px; it then plays animation 1, goes back to
    // 0, and both counts return to 0.
    assertEquals("pushed 2 px a frame until the 12th frame", x + 22, npc.posX >> 8);
    assertEquals("then the delayed animation", 1, npc.animID);
    frames(10, 0);
    assertEquals("and back", 0, npc.animID);
    assertEquals(0, ActorEvents.effectCount + ActorEvents.knockbackCount);
    // Walking 40 px back and over the sign again must not push the NPC a second time.
    hero().posX -= 40 << 8;
    frames(20, RIGHT);
    assertEquals("it fired once", x + 22, npc.posX >> 8);
  }

  @Test
  public void oneShotEffectLoadedByTheEventPlaysOnceAndGoes() {
    startAt(3270);
    // The class-49 slot has no actor until the sign's event loads it; it plays animation 1 and is
    // gone after 20 frames.
    int flash = slot(49, 0);
    assertNull("only the event loads it", actor(flash));
    frames(8, RIGHT);
    assertEquals("playing the event's animation", 1, actor(flash).animID);
    frames(20, 0);
    assertNull(actor(flash));
    assertTrue(hero().slotFlagSet(flash, -2147483646));
  }

  @Test
  public void consoleEventStartsTheRemoteProbeWhichTheArrowsSteerAndHashEnds() {
    startAt(3655);
    // The console's event activates the probe in the class-47 slot and sets the hero's waiting
    // flag.
    frames(5, RIGHT);
    Actor probe = actor(slot(47, 0));
    assertNotNull(probe);
    assertTrue("the hero waits", hero().isFlagSet(-2147483616));
    int x = probe.posX, heroX = heroX();
    // Holding LEFT and UP steers the probe, not the hero: it goes over 40 px left and above y 150,
    // and the view follows it centred (x - 120) while the hero stays put.
    frames(10, LEFT | UP);
    assertTrue(probe.posX < x - (40 << 8) && probe.posY < 150 << 8);
    assertEquals("the view follows it", (probe.posX >> 8) - 120, Camera.cameraX);
    assertEquals(heroX, heroX());
    // HASH removes the probe, clears the waiting flag and the camera target, so RIGHT walks the
    // hero again.
    frames(1, HASH);
    assertNull(actor(slot(47, 0)));
    assertFalse(hero().isFlagSet(-2147483616));
    assertNull(Camera.target);
    frames(5, RIGHT);
    assertTrue("the hero walks again", heroX() > heroX);
  }

  @Test
  public void grenadeIsThrownBouncesAndExplodes() {
    startAt(3580);
    Actor nade = actor(slot(48, 0));
    int x = nade.posX;
    boolean bounced = false;
    for (int f = 0; f < 15; f++) {
      int vy = nade.velY;
      frames(1, 0);
      // Gravity only raises velY, so a drop while the grenade shows animation 76 is a bounce.
      bounced |= nade.animID == 76 && nade.velY < vy;   // gravity alone only adds
    }
    assertTrue("thrown to the left", nade.posX < x - (10 << 8));
    assertTrue(bounced);
    // After 15 frames it shows explosion animation 77 and is gone 10 frames later.
    assertEquals("explodes", 77, nade.animID);
    frames(10, 0);
    assertNull(actor(slot(48, 0)));
  }

  @Test
  public void exitScriptPlaysItsTracksAndLoadsTheNextLevel() {
    startAt(3880);
    frames(6, RIGHT);
    // The door's trigger starts script group 0 with the letterbox on, and the hero's track moves
    // him 24-27 px past 3912.
    assertEquals("the door's trigger started group 0", 0, GameCanvas.scriptGroup);
    frames(1, 0);
    assertTrue("letterbox", Renderer.letterbox);
    assertTrue("the hero's track moved him out of the trigger", heroX() >= 3912 + 24 && heroX() < 3912 + 28);
    frames(10, 0);
    // The script sets view mode 1 and then 0, and drops the letterbox with the hero at 3972.
    assertEquals("view mode 1 at time 3", 1, Renderer.teamMode);
    frames(9, 0);
    assertEquals(0, Renderer.teamMode);
    frames(9, 0);
    assertFalse(Renderer.letterbox);
    assertEquals(3912 + 60, heroX());
    frames(10, 0);
    // Level 1 then loads: 40 tiles of 16 px make it 640 px wide, and he stands (state 0).
    assertEquals("level 1", 1, GameCanvas.levelIndex);
    assertEquals(4, GameCanvas.sceneId);
    assertEquals(40 * 16, GameCanvas.world.tileMap.pixelWidth);
    assertEquals(0, hero().state);
  }

  @Test
  public void lastLevelEndsTheGameAsWonAndANewGameStartsClean() {
    // Level 1 is the last one: walking right ends it on scene 23 with gameOver false, the won
    // ending.
    startLevel(1);
    frames(160, RIGHT);
    frames(40, 0);
    assertEquals(23, GameCanvas.sceneId);
    assertFalse("won", GameCanvas.gameOver);
    // In a new game on level 0 the sign's event must fire again, so event state does not carry
    // over from the ended game.
    startAt(3270);
    frames(8, RIGHT);
    assertNotNull("the events work again in a new game", actor(slot(52, 0)).emote);
  }
}
