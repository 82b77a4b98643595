/*
 * Converts key input into per-frame bitmasks of held, newly pressed, newly released and quickly
 * re-pressed keys. Each frame's input comes from the loaded script while one is active, and
 * otherwise from a six-slot ring buffer filled by enqueue. update runs once per frame, and the
 * query methods read the masks that update last set.
 */
package unnamed;

import java.util.Vector;

public class KeyInput {
  public static int heldKeys;
  public static int pressedKeys;
  public static int releasedKeys;
  public static int repeatedKeys;
  public static int lastPressedKeys;
  public static int frameCount;
  public static int emptyKey;
  /**
   * One slot always stays empty so that a full buffer can be told apart from an empty one, which
   * lets it hold at most five keys.
   */
  private static int[] keyQueue = new int[6];
  private static int queueTail;
  private static int queueHead;
  public static Vector scriptLines = new Vector();
  public static boolean scriptActive;
  public static int scriptDelay;

  public static void reset() {
    heldKeys = 0;
    pressedKeys = 0;
    releasedKeys = 0;
    repeatedKeys = 0;
    lastPressedKeys = 0;
    frameCount = 0;
    emptyKey = 0;
    scriptDelay = 0;
    for (int i = 0; i < 6; i++) keyQueue[i] = 0;
    queueHead = 0;
    queueTail = 0;
  }

  public static boolean enqueue(int key) {
    // For example, with head 0 and tail 5, (5+1)%6 == 0, so the buffer is full and the key is
    // dropped.
    if ((queueTail + 1) % 6 == queueHead) return false;
    keyQueue[queueTail] = key;
    queueTail = (queueTail + 1) % 6;
    return true;
  }

  public static int dequeue() {
    // When the buffer is empty this returns emptyKey, which reset sets to 0, so that frame counts
    // as no key held.
    if (queueTail == queueHead) return emptyKey;
    int key = keyQueue[queueHead];
    queueHead = (queueHead + 1) % 6;
    return key;
  }

  public static int keyIndexToMask(int index) {
    switch (index) {
      case 0:
        return 16;
      case 1:
        return 32;
      case 2:
        return 1;
      case 3:
        return 64;
      case 4:
        return 4;
      case 5:
        return 16384;
      case 6:
        return 8;
      case 7:
        return 256;
      case 8:
        return 2;
      case 9:
        return 512;
      case 10:
        return 1024;
      case 11:
        return 2048;
      default:
        // An unknown index gives -1, which has every bit set.
        return -1;
    }
  }

  // Each scripted key takes four entries: key index, action, delay, repeat count.
  public static void loadScript(int[] key) {
    scriptActive = true;
    for (int i = 0; i < key.length; i++) scriptLines.addElement("" + key[i]);
  }

  public static void update() {
    int keyMask;
    if (scriptActive) {
      if (scriptLines.size() == 0) {
        scriptActive = false;
        if (GameCanvas.prevSceneId == 16) GameCanvas.changeScene(GameCanvas.prevSceneId);
        return;
      }
      // Only the first four-entry group is read. Its entries are stored as strings, so each one is
      // parsed again on every frame.
      int keyDelay = Integer.parseInt((String) scriptLines.elementAt(2));
      int keyAction = Integer.parseInt((String) scriptLines.elementAt(1));
      int keyCount = Integer.parseInt((String) scriptLines.elementAt(3));
      keyMask = keyIndexToMask(Integer.parseInt((String) scriptLines.elementAt(0)));
      int newKeys = keyMask;
      // Clearing the bit first makes the key count as newly pressed again on this frame.
      if (keyAction == 2) heldKeys &= ~keyMask;
      // With a delay of 2 and a count of 0, the key is held for two frames while the delay falls
      // 2→1→0. On the third frame it is released and the group is removed.
      if (keyDelay == 0) {
        newKeys &= ~keyMask;
        if (keyCount > 0) {
          // reset zeroes the masks and the queue but leaves scriptLines alone. The early return
          // then skips the edge and repeat logic for this frame.
          reset();
          keyCount -= 1;
          scriptLines.removeElementAt(3);
          scriptLines.insertElementAt(String.valueOf(keyCount), 3);
          return;
        }
        scriptLines.removeElementAt(3);
        scriptLines.removeElementAt(2);
        scriptLines.removeElementAt(1);
        scriptLines.removeElementAt(0);
      } else if (keyDelay > 0) {
        keyDelay -= 1;
        scriptLines.removeElementAt(2);
        scriptLines.insertElementAt(String.valueOf(keyDelay), 2);
      }
      pressedKeys = ~heldKeys & newKeys;
      releasedKeys = heldKeys & ~newKeys;
      heldKeys = newKeys;
    } else {
      keyMask = dequeue();
      pressedKeys = ~heldKeys & keyMask;
      releasedKeys = heldKeys & ~keyMask;
      heldKeys = keyMask;
    }
    frameCount += 1;
    if (pressedKeys != 0) {
      // The same press mask seen again within fewer than 4 frames counts as a repeat. Clearing
      // lastPressedKeys makes a third press start a new pair.
      if (lastPressedKeys != 0 && frameCount < 4 && lastPressedKeys == pressedKeys) {
        repeatedKeys = pressedKeys;
        lastPressedKeys = 0;
      } else {
        frameCount = 0;
        repeatedKeys = 0;
        lastPressedKeys = pressedKeys;
      }
    } else if (repeatedKeys != 0) repeatedKeys = 0;
  }

  public static boolean isHeld(int key) {
    return (heldKeys & key) != 0;
  }

  public static boolean hasPressed() {
    return pressedKeys != 0;
  }

  public static boolean isRepeated(int key) {
    return (repeatedKeys & key) != 0;
  }

  public static boolean isPressed(int key) {
    return (pressedKeys & key) != 0;
  }

  public static int keyCodeToMask(int keyCode) {
    // Negative codes are folded onto positive ones, so -50 and 50 both give mask 1.
    if (keyCode < 0) keyCode = -keyCode;
    switch (keyCode) {
      case -1:
        return 32768;
      case 1:
      // Codes 48 to 57 are the ASCII digits '0' to '9', 35 is '#' and 42 is '*'.
      case 50:
        return 1;
      case 2:
      case 56:
        return 2;
      case 3:
      case 52:
        return 4;
      case 4:
      case 54:
        return 8;
      case 5:
      case 53:
        return 16384;
      case 6:
        return 4096;
      case 7:
        return 8192;
      case 35:
        return 2048;
      case 42:
        return 1024;
      case 48:
        return 16;
      case 49:
        return 32;
      case 51:
        return 64;
      case 55:
        return 256;
      case 57:
        return 512;
      default:
        return 0;
    }
  }
}
