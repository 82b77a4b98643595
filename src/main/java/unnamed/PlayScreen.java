package unnamed;

import javax.microedition.lcdui.Graphics;

public class PlayScreen extends Actor {

  public byte[][] getLayers() {
    return new byte[][] { baseLayer, new byte[0] };
  }

  public boolean updateAllowed() {
    if (super.updateAllowed()) {
      switch (ActorType.behaviorTypes[this.classID]) {
        case 2:
          tryInteract();
          break;
        default:
          break;
      }
    }
    return true;
  }

  public void draw(Graphics g) {
    super.draw(g);
  }
}
