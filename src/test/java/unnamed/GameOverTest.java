/*
 * Checks the end of a game. Falling into the first level's pit switches to scene 23. A score above
 * the stored best opens a NameInputMenu whose multi-tap letters are picked with key masks, and
 * confirming it saves the name and score that loadBest reads back. The tests also cover a lower
 * score leaving the best alone, the eight-letter cap and clearing, and the music and suspend
 * calls. Game state is static and shared, so each test sets the best score or the level it needs
 * first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Game over, the high-score name entry, the best-score store, lives and the music calls. */
public class GameOverTest extends GameHarness {

  /** Walks the hero into the pit (death tile) of the first level. */
  static void fallIntoThePit() {
    // x is column 36, 36 * 16 = 576 px, in the 8.8 fixed point of posX; holding mask 8 for 30
    // frames then walks him right into the pit.
    hero().posX = (36 * 16) << 8;
    frames(30, 8);
  }

  @Test
  public void thePitEndsTheGameAndTheNameEntryStoresANewBest() {
    // A stored best of 0 makes 700 a new best whatever earlier tests saved, so the name entry must
    // open.
    GameCanvas.saveBest("NOBODY", 0);
    startLevel(0);
    hero().score = 700;
    fallIntoThePit();
    assertEquals(23, GameCanvas.sceneId);
    assertTrue(GameCanvas.gameOver);
    int x = heroX();
    // Holding the key for 5 more frames must not move him: the level no longer updates on the
    // game-over scene.
    frames(5, 8);
    assertEquals("play has stopped", x, heroX());
    NameInputMenu entry = GameCanvas.nameInput;
    assertNotNull("700 beats the best score 0", entry);
    tap(1);   // key 2: A B C
    tap(64);  // third letter
    tap(8);   // key 6: M N O
    // The pixel band is rows 171-189, columns 40-199 of the 240-wide screen, and masking with
    // 0xffffff ignores alpha, so lit counts non-black pixels.
    int[] px = ObjectsTest.screen();
    int lit = 0;
    for (int y = 171; y < 190; y++) {
      for (int i = 40; i < 200; i++) {
        lit += (px[y * 240 + i] & 0xffffff) != 0 ? 1 : 0;
      }
    }
    assertTrue("the letter choices can be seen below the name box", lit > 20);
    tap(32);  // first letter
    assertEquals("CM", entry.name);
    tap(4096);
    assertNull(GameCanvas.nameInput);
    // bestScore is zeroed before loadBest so the 700 read back must come from the store written on
    // confirm.
    GameCanvas.bestScore = 0;
    GameCanvas.loadBest();
    assertEquals(700, GameCanvas.bestScore);
    assertEquals("CM", GameCanvas.bestName);
    // Lives are lowered first so the 5 asserted below proves the new game restores them.
    Hero.lives = 2;
    tap(16384);
    frames(1, 0);
    assertEquals("a key starts a new game", 4, GameCanvas.sceneId);
    assertEquals(0, GameCanvas.levelIndex);
    assertEquals(5, Hero.lives);
    assertEquals(0, hero().score);
  }

  @Test
  public void aScoreBelowTheBestSkipsTheNameEntry() {
    GameCanvas.saveBest("ACE", 5000);
    startLevel(0);
    hero().score = 100;
    fallIntoThePit();
    assertEquals(23, GameCanvas.sceneId);
    // One more frame gives the scene the chance to open the entry; 100 is below 5000, so none
    // opens.
    frames(1, 0);
    assertNull(GameCanvas.nameInput);
    assertEquals("ACE", GameCanvas.bestName);
  }

  @Test
  public void theNameEntryClearsAndStopsAtEightLetters() {
    NameInputMenu entry = new NameInputMenu();
    entry.configure(40, 150, 160, 20, 0, 0xFFFFFF, 0xFFFF00);
    // Ten X letters are offered, but only eight are kept.
    for (int i = 0; i < 10; i++) {
      press(entry, 512); // key 9: W X Y Z
      press(entry, 1);   // second letter
    }
    assertEquals("XXXXXXXX", entry.name);
    press(entry, 8192);
    assertEquals("the right soft key clears the name", "", entry.name);
    // Cancelling the pending letter group returns state to 0, so the following letter choice has
    // no group and adds nothing.
    press(entry, 4);     // key 4: G H I
    press(entry, 8192);  // cancels the letter group
    assertEquals(0, entry.state);
    press(entry, 32);
    assertEquals("nothing was added", "", entry.name);
  }

  @Test
  public void aLevelStartsItsTrackAndNoAudioDeviceLeavesTheGameRunning() {
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // A player that cannot be made is reported on System.err, so it is captured to read; the
    // finally puts it and soundOn back even when an assertion fails.
    System.setErr(new PrintStream(printed));
    try {
      startLevel(0);
      canvas.hideNotify();
      assertTrue(Assert.suspended);
      canvas.showNotify();
      Settings.soundOn = false;
      // With sound off, a level start must print nothing, i.e. make no player.
      int before = printed.size();
      startLevel(0);
      assertEquals("sound off: no player is made", before, printed.size());
    } finally {
      Settings.soundOn = true;
      System.setErr(err);
    }
    // Either outcome passes, because the emulator may have no audio device: track 1 is level 0's,
    // or the failure from MusicPlayer.startTrack was printed.
    assertTrue("the level's track was asked for (a player, or the printed failure to make one)",
        MusicPlayer.currentTrack == 1 || printed.toString().indexOf("MusicPlayer.startTrack") >= 0);
    assertFalse(Assert.suspended);
    assertEquals(4, GameCanvas.sceneId);
  }

  /**
   * One frame held and one released makes each call a separate press rather than a held key.
   */
  static void tap(int keys) {
    frames(1, keys);
    frames(1, 0);
  }

  static void press(NameInputMenu entry, int keys) {
    // reset clears earlier key state and update turns emptyKey into this frame's keys before the
    // menu reads them, without running a canvas frame.
    KeyInput.reset();
    KeyInput.emptyKey = keys;
    KeyInput.update();
    entry.update();
  }
}
