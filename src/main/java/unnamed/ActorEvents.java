package unnamed;

/**
 * Link events: an actor with a link (slot word 5) runs the steps of LinkTable.events[link] once, when it
 * enters the event's state (Actor.setState notes it in stats[25]) or, for state -1, when the player touches it.
 * Step ops on the actor of the step's slot (loaded if it is not active): 0 emote a (an action of the emote set
 * ActorType.firstEmote); 1 animation a with the sprite flags b (Actor.setAnimFrame passes b to
 * ActionPlayer.setFlag: 1 stops, 2 backwards, 8 holds the last frame; 0 plays it plainly); 2 effect: after a delay of
 * b frames play animation a (> 0) once, then go back; 3 knockback: move a pixels a frame for b frames (the last
 * of them only ends it: b - 1 moves). An effect's animation sets the velocity from its record, ending a knockback.
 */
public class ActorEvents {
  public static int effectCount;
  public static int knockbackCount;
  // no event fires while a script plays
  public static boolean suspended;

  public static void register(Actor actor) {
    String index = String.valueOf(actor.activeSlot);
    if (!LinkTable.linkList.contains(index)) {
      LinkTable.linkList.addElement(index);
    }
  }

  public static void trigger(Actor actor) {
    if (actor.linkIndex >= LinkTable.events.length) {
      return;
    }
    short[] event = LinkTable.events[actor.linkIndex];
    if (event[0] >= 0 ? actor.stats[25] != event[0] : !actor.isAdjacentFacing(GameCanvas.player)) {
      return;
    }
    actor.collided = true;
    for (int i = 1; i + 3 < event.length; i += 4) {
      Actor target = actor.getOrLoadActor(event[i + 1], true);
      if (target == null) {
        continue;
      }
      int a = event[i + 2], b = event[i + 3];
      switch (event[i]) {
        case 0:
          target.setTarget(a);
          break;
        case 1:
          target.setAnimFrame(a, b, -1);
          break;
        case 2:
          target.nextAnimId = target.animID;
          target.resumeOnEnd = true;
          target.loopAnimId = a;
          target.frozenTimer = b;
          target.stunFrames = 1;
          target.animating = true;
          effectCount++;
          break;
        case 3:
          target.velX = a << 8;
          target.knockTimerX = Math.abs(a << 8) * b;
          target.knocked = true;
          knockbackCount++;
          break;
      }
    }
  }
}
