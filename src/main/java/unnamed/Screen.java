package unnamed;

import javax.microedition.lcdui.Font;

/** Screen size and camera steps of the 240x320 display the game draws for. */
public interface Screen {
  int width = 240;
  int height = 320;
  Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  // camera offset per step of an actor's camera mode (Actor.updateCamera)
  int CAMERA_STEP_X = 16;
  int CAMERA_STEP_Y = 16;
}
