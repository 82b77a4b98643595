package unnamed;

import javax.microedition.lcdui.Graphics;

public class PlayScreen extends Actor {

  public byte[][] getLayers() {
    return new byte[][] { baseLayer, new byte[0] };
  }

  public boolean updateActive() {
    if (super.updateActive()) {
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
