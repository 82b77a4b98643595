/*
 * Actor using the default layer list plus an empty layer. Actors in category 2 try to attack the
 * player when allowed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class PlayScreen extends Actor {

  public byte[][] getLayers() {
    return new byte[][] { Actor.defaultLayers, new byte[0] };
  }

  public boolean updateAllowed() {
    if (super.updateAllowed()) {
      switch (ActorType.categories[this.classID]) {
        case 2:
          tryAttackPlayer();
          break;
        default:
          break;
      }
    }
    // Returns true even when the parent disallows the update.
    return true;
  }

  public void draw(Graphics g) {
    super.draw(g);
  }
}
