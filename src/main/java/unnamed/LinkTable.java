package unnamed;

import java.util.Vector;

/** The active actors the link events can reach, and the events of the level. */
public class LinkTable {
  // actor indexes (as Strings) of the actors reset since the level started
  public static Vector linkList = new Vector();
  // events[link] = {state that fires it (-1: the player touches the actor), then steps of 4: op, slot, a, b}
  public static short[][] events = new short[0][];
}
