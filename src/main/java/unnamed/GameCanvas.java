package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import game.CMIDlet;

/**
 * The game screen and its frame loop: scenes, the actor pool and the level slots.
 * Scenes: 2 loading the level, 4 playing, 23 game over.
 */
public class GameCanvas extends Canvas implements Runnable {
  public static final int FRAME_MS = 66;
  private static final int MAX_ACTORS = 64;
  // level attributes (isAttributeSet): 2 and 4 draw a mid layer; none of the levels has one
  private static final byte[] LEVEL_ATTRIBUTES = { 0, 0 };

  public static MapRenderer world = new MapRenderer(TileMap.getInstance());
  public static ProjectileManager projectiles = new ProjectileManager();
  public static Hero player;
  public static Actor[] actors = new Actor[MAX_ACTORS];
  // the active actors as a list: first index, next index (-1 ends it)
  public static int[] actorNext = new int[MAX_ACTORS];
  public static int firstActiveActor = -1;
  public static int updateCursor = -1;
  // by level slot: index of its actor (-1: none), the map columns of 256 pixels its rect spans
  public static short[] linkedActorIndex;
  public static int[] slotRegions;
  public static int sceneId = 2, prevSceneId;
  public static int frameCount;
  public static int levelIndex;
  public static int startLevelIndex = 1;
  public static int weaponIndex;
  public static boolean cameraLock;
  public static int cameraShake;
  // the game ended lost (death, pit) rather than won (endLevel after the last level)
  public static boolean gameOver = true;
  public static boolean prepareSprites = true;
  public static Image[] digitImages = new Image[2];
  // the playing script: group, the slot that started it, its time (-1: starting), its starting actor
  public static int scriptGroup = -1, scriptOwnerSlot = -1, scriptTime;
  public static Actor scriptActor;
  public static boolean scriptSwitch;
  private static int pendingLink = -1;
  private static int heldKeys;
  // game over: the best score kept in the record store, the name entry while the hero's score beats it
  private static final String RECORDS = "best";
  public static int bestScore;
  public static String bestName = "";
  public static NameInputMenu nameInput;
  private static boolean gameOverShown;

  public GameCanvas(CMIDlet midlet) {
    midlet.attach();
    CMIDlet.screen = this;
    setFullScreenMode(true);
    digitImages[0] = Geometry.loadImage("digits0");
    digitImages[1] = Geometry.loadImage("digits1");
    midlet.showScreen();
  }

  public GameCanvas() {
    setFullScreenMode(true);
  }

  public void startThread() {
    new Thread(this).start();
  }

  public void run() {
    try {
      ActorType.load();
      MapRenderer.initBuffer();
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
    // The loop ends once the MIDlet instance is cleared and checks this once per frame.
    while (CMIDlet.instance != null) {
      long start = System.currentTimeMillis();
      // While hidden, nothing is updated or painted, but the loop keeps sleeping and checking.
      if (!Assert.suspended) {
        update();
        repaint();
        serviceRepaints();
      }
      // Each frame aims for 66 ms. An overrun frame still sleeps 1 ms so other threads get to run.
      long rest = FRAME_MS - (System.currentTimeMillis() - start);
      try {
        Thread.sleep(rest > 1 ? rest : 1);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  public void update() {
    KeyInput.update();
    if (sceneId == 2) {
      loadLevel();
    } else if (sceneId == 4) {
      play();
    } else if (sceneId == 23) {
      updateGameOver();
    }
    frameCount++;
  }

  /**
   * Game over: on its first frame the best score is read and, if the hero beat it, the name entry opens; the left
   * soft key stores the name. Then Enter starts a new game.
   */
  private static void updateGameOver() {
    // gameOverShown is cleared only by newGame, so the record store is read once per game over.
    if (!gameOverShown) {
      gameOverShown = true;
      MusicPlayer.playTrack(0);
      loadBest();
      // This needs a strictly higher score, so tying the best does not open name entry.
      if (player.score > bestScore) {
        nameInput = new NameInputMenu();
        nameInput.configure(40, 150, 160, 20, 0xFFFFFF, 0x000080, 0xFFFF00);
      }
    } else if (nameInput != null) {
      nameInput.update();
      // An empty name is never saved. The entry stays open until a name has been typed.
      if (KeyInput.isPressed(4096) && nameInput.name.length() > 0) {
        saveBest(nameInput.name, player.score);
        nameInput = null;
      }
    } else if (KeyInput.isPressed(16384)) {
      newGame();
    }
  }

  public static void newGame() {
    player = null;
    levelIndex = 0;
    weaponIndex = 0;
    Hero.lives = 5;
    gameOver = true;
    gameOverShown = false;
    changeScene(2);
  }

  /** Reads the best score and its name from the record store. */
  public static void loadBest() {
    try {
      RecordStore store = RecordStore.openRecordStore(RECORDS, true);
      // Only record 1 is ever used. If the store is empty or reading fails, bestScore and bestName
      // keep their earlier values.
      if (store.getNumRecords() > 0) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        bestScore = in.readInt();
        bestName = in.readUTF();
      }
      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void saveBest(String name, int score) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(score);
      out.writeUTF(name);
      byte[] record = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore(RECORDS, true);
      // The store is closed even if writing fails. In that case the in-memory best below is left
      // unchanged.
      try {
        if (store.getNumRecords() > 0) {
          store.setRecord(1, record, 0, record.length);
        } else {
          store.addRecord(record, 0, record.length);
        }
      } finally {
        store.closeRecordStore();
      }
      bestScore = score;
      bestName = name;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Loads the level levelIndex, puts the hero at his slot and starts playing. */
  public static void loadLevel() {
    try {
      // If the level data fails to load, the scene stays 2, so loading is tried again next frame.
      ActorType.loadLevel(levelIndex);
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
    world.tileMap.loadMap(levelIndex, "/bin/map.bin");
    for (int i = 0; i < MAX_ACTORS; i++) {
      actors[i] = null;
    }
    firstActiveActor = -1;
    LinkTable.linkList.removeAllElements();
    ProjectileManager.clearAll();
    // These arrays are rebuilt for each level because the slot count differs between levels.
    int slots = ActorType.slotOffsets.length;
    linkedActorIndex = new short[slots];
    slotRegions = new int[slots];
    for (int s = 0; s < slots; s++) {
      linkedActorIndex[s] = -1;
      slotRegions[s] = regionOf(Actor.readSlotRect(s, Actor.tmpRectA));
    }
    scriptGroup = -1;
    scriptActor = null;
    // a script that ended the level stopped while it held the link events; effects of actors now gone never end
    ActorEvents.suspended = false;
    ActorEvents.effectCount = ActorEvents.knockbackCount = 0;
    Camera.target = null;
    Camera.locked = false;
    Actor.cameraMode = 0;
    // This is taken before activateActor, because activateActor assigns player.
    boolean fresh = player == null;
    for (int s = 0; s < slots; s++) {
      // The first slot of category 1 becomes the hero. The actor list is empty at this point,
      // which activateActor requires for that.
      if (ActorType.categories[slotClass(s)] == 1) {
        Actor hero = activateActor(s, true);
        if (fresh) {
          player.newGame();
        }
        hero.reset();
        break;
      }
    }
    player.updateCamera();
    world.updateViewport(Camera.cameraX, Camera.cameraY, true);
    MusicPlayer.playTrack(levelIndex + 1);
    changeScene(4);
  }

  /** One frame of play: slots coming into view, actors, projectiles, camera, script. */
  private void play() {
    short[] view = Camera.screenBox;
    int viewRegion = regionOf(view);
    // The region bits are a quick check before the exact rectangle test. Only unlinked slots are
    // activated, so a slot whose actor was deactivated comes back when it is next in view.
    for (int s = 0; s < linkedActorIndex.length; s++) {
      if (linkedActorIndex[s] < 0 && (slotRegions[s] & viewRegion) != 0
          && Geometry.intersects(view, Actor.readSlotRect(s, Actor.tmpRectA))) {
        // This returns null when the pool is full or loading fails. The slot stays unlinked and is
        // tried again next frame.
        Actor a = activateActor(s, false);
        if (a != null) {
          a.reset();
        }
      }
    }
    if (scriptGroup >= 0) {
      stepScriptGroup();
    }
    // updateCursor is shared. If an update moves it, the loop continues from there instead of from
    // actorNext[current].
    updateCursor = firstActiveActor;
    while (updateCursor >= 0) {
      int current = updateCursor;
      Actor a = actors[current];
      a.decrementTimer();
      a.updateAllowed();
      if (a.pathIndex >= 0 && scriptGroup >= 0 && a.activeSlot == current) {
        a.stepScript();
      }
      a.updateAnim();
      if (a.animating) {
        a.updateEffect();
      }
      if (a.knocked) {
        a.updateKnockback();
      }
      if (updateCursor == current) {
        // The next index is read after the update. A removed actor keeps its actorNext entry, and
        // actors appended at the tail this frame are still reached.
        updateCursor = actorNext[current];
      }
    }
    ProjectileManager.updateAll();
    if (Camera.target != null) {
      Camera.target.updateCamera();
    } else {
      player.updateCamera();
    }
  }

  /** Starts the script group that startFollow chose, advances its time and ends it when its tracks are done. */
  private static void stepScriptGroup() {
    // scriptTime -1 marks the group's first frame. Each track's actor gets its track number as
    // pathIndex, and link events are held until the group ends.
    if (scriptTime < 0) {
      for (int t = 0; t < ActorType.scripts[scriptGroup].length; t++) {
        Actor a = scriptActor.getOrLoadActor(ActorType.scriptSlots[scriptGroup][t], true);
        if (a != null) {
          a.pathIndex = t;
          a.scriptIndex = 0;
        }
      }
      // frameCount restarts so the three-frame tick below begins in step with the group.
      frameCount = 0;
      scriptTime = 0;
      ActorEvents.suspended = true;
      return;
    }
    // Script time advances once every 3 frames, about every 198 ms at 66 ms a frame.
    if (frameCount % 3 == 0) {
      scriptTime++;
    }
    // The group ends only when no active actor still has a path. Tracks whose actor failed to load
    // never hold it open.
    for (int i = firstActiveActor; i >= 0; i = actorNext[i]) {
      if (actors[i].pathIndex >= 0) {
        return;
      }
    }
    scriptGroup = -1;
    scriptActor = null;
    ActorEvents.suspended = false;
    Renderer.setLetterbox(false);
  }

  protected void paint(Graphics g) {
    if (sceneId == 2 || player == null) {
      g.setClip(0, 0, Screen.width, Screen.height);
      g.setColor(0);
      g.fillRect(0, 0, Screen.width, Screen.height);
      return;
    }
    // The shake is horizontal only. cameraX is shifted while actors and effects draw so they move
    // with the map, and it must be restored at the end or the view drifts.
    int shake = Renderer.shakeOffset();
    world.updateViewport(Camera.cameraX, Camera.cameraY, false);
    world.drawScene(g, Camera.cameraX + shake, Camera.cameraY);
    Camera.cameraX += shake;
    for (int i = firstActiveActor; i >= 0; i = actorNext[i]) {
      // The player is left out here and drawn after the loop, so he is drawn once and on top of
      // the other actors.
      if (actors[i] != player && actors[i].isFlagSet(-2147483640)) {
        actors[i].draw(g);
      }
    }
    player.draw(g);
    projectiles.paint(g);
    projectiles.drawEffects(g);
    Renderer.paint(g);
    Camera.cameraX -= shake;
    // The HUD is drawn after cameraX is restored and uses screen coordinates, so it never shakes.
    Geometry.drawText(g, "HP " + player.stats[1] + "  " + player.score + "  x" + Hero.lives + "  "
        + Hero.ammo[weaponIndex], 2, 2, 20, 0xFFFFFF, 0);
    if (sceneId == 23) {
      g.setColor(0);
      g.fillRect(0, 60, Screen.width, 200);
      Geometry.drawText(g, gameOver ? "GAME OVER" : "YOU WIN", Screen.width / 2, 100, 33, 0xFFFF00, 0);
      if (nameInput != null) {
        nameInput.paint(g);
      } else {
        Geometry.drawText(g, "BEST " + bestScore + " " + bestName, Screen.width / 2, 200, 33, 0xFFFFFF, 0);
      }
    }
  }

  protected void keyPressed(int keyCode) {
    // The queue always receives the full set of held keys after each press or release, not just
    // the key that changed.
    heldKeys |= KeyInput.keyCodeToMask(keyCode);
    KeyInput.enqueue(heldKeys);
    KeyInput.emptyKey = heldKeys;
  }

  protected void keyReleased(int keyCode) {
    heldKeys &= ~KeyInput.keyCodeToMask(keyCode);
    KeyInput.enqueue(heldKeys);
    KeyInput.emptyKey = heldKeys;
  }

  protected void hideNotify() {
    Assert.suspended = true;
    MusicPlayer.stopTrack();
  }

  protected void showNotify() {
    Assert.suspended = false;
    // Music resumes only while playing. Other scenes stay silent after being hidden.
    if (sceneId == 4) {
      MusicPlayer.playTrack(levelIndex + 1);
    }
  }

  public static void changeScene(int scene) {
    prevSceneId = sceneId;
    sceneId = scene;
  }

  public static void setGameOver(boolean lost) {
    gameOver = lost;
  }

  /** Ends the level: loads the next one, or after the last one ends the game as won. */
  public static void endLevel() {
    // After the last level, levelIndex is left equal to levelCount.
    levelIndex++;
    if (levelIndex < ActorType.levelCount) {
      changeScene(2);
    } else {
      setGameOver(false);
      changeScene(23);
    }
  }

  public static int slotClass(int slot) {
    return ActorType.slotData[ActorType.slotOffsets[slot]];
  }

  /** Takes a free actor for the slot (-1: for the slot prepareLink named), of the class its category needs. */
  public static Actor activateActor(int slot, boolean force) {
    // The lowest free index is taken.
    int index = 0;
    while (index < MAX_ACTORS && actors[index] != null) {
      index++;
    }
    if (index == MAX_ACTORS) {
      return null;
    }
    // For slot -1, the class comes from pendingLink, which stays set after use.
    int category = ActorType.categories[slotClass(slot >= 0 ? slot : pendingLink)];
    Actor a;
    // A hero is made only while the list is empty. The same Hero object is reused across levels.
    if (category == 1 && firstActiveActor < 0) {
      // the hero is the first actor of a level; other slots of a hero class (pickup templates) are plain actors
      a = player = (player == null ? new Hero() : player);
    } else if (category == 52 || category == 201 || category == 53 || category == 27 || category == 28
        || category == 54 || category == 55) {
      a = new Enemy();
    } else if (category == 2) {
      a = new PlayScreen();
    } else if (category == 3 || category >= 21 && category <= 34 && category != 27 && category != 28
        || category == 68 || category == 300) {
      a = new Mover();
    } else {
      a = new Actor();
    }
    a.activeSlot = -1;
    // If loading fails, the index stays free and the slot stays unlinked.
    if (!a.load(index, slot, force)) {
      return null;
    }
    actors[index] = a;
    actorNext[index] = -1;
    if (firstActiveActor < 0) {
      firstActiveActor = index;
    } else {
      // New actors go at the tail, so they are updated after the existing ones in the same frame.
      int last = firstActiveActor;
      while (actorNext[last] >= 0) {
        last = actorNext[last];
      }
      actorNext[last] = index;
    }
    if (slot >= 0) {
      linkedActorIndex[slot] = (short) index;
    }
    return a;
  }

  /** Takes the actor at index out of the list; null when it may not go. */
  public static Actor deactivateActor(int index) {
    Actor a = actors[index];
    // release() can refuse, and then the actor stays in the list unchanged.
    if (a == null || !a.release()) {
      return null;
    }
    if (firstActiveActor == index) {
      firstActiveActor = actorNext[index];
    } else {
      int prev = firstActiveActor;
      while (actorNext[prev] != index) {
        prev = actorNext[prev];
      }
      actorNext[prev] = actorNext[index];
    }
    if (a.classSlot >= 0) {
      linkedActorIndex[a.classSlot] = -1;
    }
    // linkList stores actor indexes as strings.
    LinkTable.linkList.removeElement(String.valueOf(index));
    actors[index] = null;
    return a;
  }

  /** Names the slot whose class the next activateActor(-1, ...) takes. */
  public static void prepareLink(int slot) {
    pendingLink = slot;
  }

  public static Actor createLinkedActor(int slot) {
    Actor a = activateActor(slot, true);
    if (a != null) {
      a.reset();
    }
    return a;
  }

  /** The map columns of 256 pixels a rectangle spans, as bits. */
  public static int regionOf(short[] rect) {
    int region = 0;
    // Negative x is clamped to column 0, and columns past 31 are dropped. For example, x 300 to
    // 700 spans columns 1 and 2, giving 6. A right edge below 0 gives 0, which never matches a
    // view.
    for (int c = Math.max(rect[0], 0) >> 8; c <= rect[2] >> 8 && c < 32; c++) {
      region |= 1 << c;
    }
    return region;
  }

  /** The script group whose tracks hold the slot. */
  public static int findLevelForActor(int slot) {
    // The first group that lists the slot is returned. If none does, the result is -1.
    for (int g = 0; g < ActorType.scriptSlots.length; g++) {
      for (int t = 0; t < ActorType.scriptSlots[g].length; t++) {
        if (ActorType.scriptSlots[g][t] == slot) {
          return g;
        }
      }
    }
    return -1;
  }

  /** Draws an animation and steps it; true when it has played once. */
  public static boolean drawOnce(Graphics g, Animation animation) {
    // Paint comes before update, so the animation's first frame is shown.
    animation.paint(g, null);
    animation.update();
    return animation.hasFlag(4);
  }

  /**
   * A resource of the MIDlet suite, read whole, so that the loaders' read(byte[]) and skip get every byte they ask for
   * (every class of the suite reaches the same resources; String's may not).
   */
  public static InputStream openResource(Class c, String name) throws IOException {
    // The resource is always looked up through GameCanvas.class, whatever class is passed in.
    InputStream in = GameCanvas.class.getResourceAsStream(name);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
      bytes.write(buffer, 0, n);
    }
    in.close();
    return new ByteArrayInputStream(bytes.toByteArray());
  }

  public static boolean isAttributeSet(byte attribute) {
    // The index wraps, so any level index maps to an attribute entry.
    return (LEVEL_ATTRIBUTES[levelIndex % LEVEL_ATTRIBUTES.length] & attribute) != 0;
  }

  // guards: callers return early while what they need is missing
  /** No map is loaded. */
  public static boolean noMapLoaded() {
    return world.tileMap.tiles == null;
  }

  /** No level slots are loaded. */
  public static boolean noSlotsLoaded() {
    return ActorType.slotData == null;
  }

  public static boolean isFrameLookupBlocked() {
    return ActorType.animationData == null;
  }

  public static boolean isRecordLookupBlocked() {
    return ActorType.animationData == null;
  }

  public static boolean isSuspended() {
    return Assert.suspended;
  }

  /** A script is playing. */
  public static boolean isInputLocked() {
    return scriptGroup >= 0;
  }
}
