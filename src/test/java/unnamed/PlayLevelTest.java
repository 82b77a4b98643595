/*
 * Drives level 0 through the GameHarness helpers, feeding key masks frame by frame via
 * frames(count, mask) and checking the hero's position, state, camera, tile map and key state
 * afterwards. Each test calls startLevel(0) first, so shared static state such as
 * GameCanvas.world, Camera and KeyInput comes from that start.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first level loads and the hero walks, jumps, crouches and stops at walls. */
public class PlayLevelTest extends GameHarness {
  /**
   * 17 * 16 - 1 = 271, the same bottom edge the collision boxes below use for a hero standing on
   * the floor.
   */
  static final int FLOOR = 17 * 16 - 1;

  @Test
  public void heroWalksJumpsAndLandsInTheFirstLevel() {
    startLevel(0);
    assertEquals(4, GameCanvas.sceneId);
    assertEquals(FLOOR, heroY());
    int x = heroX();
    frames(10, 8);
    assertTrue("walks right", heroX() > x + 20);
    assertEquals(FLOOR, heroY());
    x = heroX();
    frames(10, 4);
    assertTrue("walks left", heroX() < x - 20);
    // Idle frames first, then a single frame with bit 1, so the jump starts from a standing hero
    // on a fresh press.
    frames(3, 0);
    frames(1, 1);
    frames(6, 0);
    assertTrue("jumps", heroY() < FLOOR - 30);
    frames(20, 0);
    assertEquals("lands on the floor", FLOOR, heroY());
    // Holding mask 2 for three frames puts the hero in state 9; releasing and idling returns him
    // to state 0.
    frames(3, 2);
    assertEquals("crouches", 9, hero().state);
    frames(1, 1);
    frames(10, 0);
    assertEquals("stands up", 0, hero().state);
  }

  @Test
  public void heroStopsAtAWallAndJumpsOntoThePlatform() {
    startLevel(0);
    frames(60, 8);
    // 14 * 16 - 9 = 215 is where walking right stops against the platform's side.
    assertEquals("the platform's side stops him", 14 * 16 - 9, heroX());
    // Adding bit 1 to the walk mask jumps while still moving right, landing him at 15 * 16 - 1 =
    // 239.
    frames(1, 8 | 1);
    frames(20, 8);
    assertEquals("stands on the platform", 15 * 16 - 1, heroY());
    frames(40, 8);
    assertEquals("back on the floor beyond it", FLOOR, heroY());
    assertTrue("the view scrolled with him", Camera.cameraX > 0);
  }

  @Test
  public void tileCollisionFindsFloorWallsAndDeathTiles() {
    startLevel(0);
    Hero h = hero();
    // Boxes are left, top, right, bottom; the third and fourth arguments give the facing direction
    // and one more value.
    h.resolveTileCollision(new short[] { 64, 240, 80, 271 }, 1, 0);
    assertTrue(h.onGround);
    assertFalse(h.wallAhead);
    h.resolveTileCollision(new short[] { 200, 240, 223, 271 }, 1, 0);
    assertTrue("the platform is a wall ahead", h.wallAhead);
    h.resolveTileCollision(new short[] { 200, 240, 223, 271 }, -1, 0);
    assertFalse("but not when facing away", h.wallAhead);
    h.resolveTileCollision(new short[] { 610, 240, 626, 271 }, 1, 0);
    assertTrue("the pit's death tile", h.hitSpecial);
  }

  @Test
  public void theMapDrawnUnwrappedTakesFrameReferencesAbove127() {
    startLevel(0);
    TileMap m = GameCanvas.world.tileMap;
    MapRenderer.wrapping = false;
    try {
      int[] before = ObjectsTest.screen();
      int t = m.layer0[17 * m.cols + 5] & 0xff;
      byte[] frames = new byte[512];
      System.arraycopy(m.layer0Frames, 0, frames, 0, m.layer0Frames.length);
      // Copies the tile's two frame bytes to offset 400, which frame reference 200 addresses at
      // 200 * 2.
      System.arraycopy(m.layer0Frames, m.layer0Table[t << 1] << 1, frames, 400, 2);
      m.layer0Frames = frames;
      // As a signed byte 200 is -56, so the screen only matches if the renderer reads the
      // reference unsigned.
      m.layer0Table[t << 1] = (byte) 200;
      assertArrayEquals("the floor tile drawn from frame 200", before, ObjectsTest.screen());
    } finally {
      MapRenderer.wrapping = true;
    }
  }

  @Test
  public void theMapLoadsAgainAfterAFullResetAndLogsEveryTileChange() {
    startLevel(0);
    GameCanvas.world.tileMap.reset(true);
    startLevel(0);
    byte[] frames = GameCanvas.world.tileMap.layer0Frames;
    for (int i = 0; i < frames.length; i += 2) {
      assertNotNull("its tile sprites are read again", TileMap.sprites[frames[i]]);
    }
    int logged = TileMap.undoCount;
    // Values alternate between 50 and 51 so every call changes the tile and is logged.
    for (int i = 0; i < 300; i++) {
      assertTrue(GameCanvas.world.tileMap.setTile(2, 0, 0, 50 + i % 2));
    }
    // 300 changes grow the log by 1200, four entries each; the last change (i = 299) writes 51
    // over 50, and its last entry holds that old 50.
    assertEquals(logged + 1200, TileMap.undoCount);
    assertEquals("the old value of the last change", 50, TileMap.undoLog[logged + 1199]);
  }

  @Test
  public void aKeyTappedBetweenTwoFramesStillCounts() {
    startLevel(0);
    // Pressed and released before any update, yet the next update still reports it as pressed for
    // one frame.
    canvas.keyPressed(-5);
    canvas.keyReleased(-5);
    canvas.keyPressed(-4);
    canvas.update();
    assertTrue("the tap is seen as pressed", KeyInput.isPressed(16384));
    canvas.update();
    assertFalse(KeyInput.isHeld(16384));
    canvas.update();
    canvas.update();
    assertTrue("the key still held stays held", KeyInput.isHeld(8));
    canvas.keyReleased(-4);
    canvas.update();
    canvas.update();
    assertFalse(KeyInput.isHeld(8));
  }
}
