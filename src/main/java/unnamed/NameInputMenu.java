package unnamed;

import javax.microedition.lcdui.Graphics;

/** Lets the player input a name (of max length eight). */
public class NameInputMenu {
  /**
   * Rows are indexed by the value stored in selected, and rows 2 to 9 group the letters as on a
   * phone keypad, three or four per row. Rows 0 and 1 each hold a single empty string, so
   * finishing a pick from row 0 appends nothing to the name.
   */
  public static String[][] keyLetters = new String[][] {{ "" },{ "" },{"A","B","C"},{"D","E","F"},
      {"G","H","I"},{"J","K","L"},{"M","N","O"},{"P","Q","R","S"},{"T","U","V"},{"W","X","Y","Z"}};
  public String prompt = "恭喜得到高分,请输入大名：";
  public int textColor, fillColor, borderColor;
  /**
   * While state is 0 a key press chooses a row of keyLetters; while state is 1 a second press
   * chooses a letter in that row. Here selected is the chosen row index, or -1 between picks.
   */
  public int state, selected;
  public int x, y, width, height;
  public String name;
  
  /**
   * Must run before update or paint, because name starts out null and pollKeys calls
   * name.length().
   */
  public void configure(int x, int y, int width, int height, int textColor, int fillColor, int borderColor) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.textColor = textColor;
    this.fillColor = fillColor;
    this.borderColor = borderColor;
    state = 0;  // initial configuration in key-selection mode
    selected = -1;
    name = "";
  }
  
  public void update() {
    switch (state) {
    case 0:
      pollKeys();
      break;
      
    case 1:
      selectLetter();
      break;
    }
  }
  
  public void pollKeys() {
    // This clears the whole name at once, not just its last character.
    if ((KeyInput.isPressed(8192)) && (name != null) && (name.length() > 0)) {
      name = "";
    }
    // The length check comes after the clear, so a name of eight characters can still be cleared,
    // but no new row can be chosen.
    if (name.length() >= 8) {  // name is full
      state = 0;
      return;
    }
    if (KeyInput.isPressed(16)) {
      selected = 0;
      state = 1;
    
    } else if (KeyInput.isPressed(32)) {
      return;
    
    } else if (KeyInput.isPressed(1)) {
      selected = 2;
      state = 1;

    } else if (KeyInput.isPressed(64)) {
      selected = 3;
      state = 1;
  
    } else if (KeyInput.isPressed(4)) {
      selected = 4;
      state = 1;
  
    } else if (KeyInput.isPressed(16384)) {
      selected = 5;
      state = 1;
    }
  
    else if (KeyInput.isPressed(8)) {
      selected = 6;
      state = 1;
      
    } else if (KeyInput.isPressed(256)) {
      selected = 7;
      state = 1;
      
    } else if (KeyInput.isPressed(2)) {
      selected = 8;
      state = 1;
      
    } else if (KeyInput.isPressed(512)) {
      selected = 9;
      state = 1;
    }
  }
  
  /** Picks a letter from the selected key's group. */
  public void selectLetter() {
    // Cancel back to key selection.
    if (KeyInput.isPressed(8192) && state == 1) {
      state = 0;
    }
    
    // Append the chosen letter and return to key selection.
    if (KeyInput.isPressed(16)) {
      // Keys 16 and 32 both pick index 0, and keys 1, 64, 4 and 128 pick indexes 1 to 4. The
      // length guard ignores an index the row lacks. For example, with selected = 2 (three
      // letters), key 4 asks for index 3, so nothing is appended and state stays 1.
      if (keyLetters[selected].length > 0) {
        state = 0;
        name += keyLetters[selected][0];
        selected = -1;
      }
      
    } else if (KeyInput.isPressed(32)) {
      if (keyLetters[selected].length > 0) {
        state = 0;
        name += keyLetters[selected][0];
        selected = -1;
      }

    } else if (KeyInput.isPressed(1)) {
      if (keyLetters[selected].length > 1) {
        state = 0;
        name += keyLetters[selected][1];
        selected = -1;
      }

    } else if (KeyInput.isPressed(64)) {
      if (keyLetters[selected].length > 2) {
        state = 0;
        name += keyLetters[selected][2];
        selected = -1;
      }
      
    } else if (KeyInput.isPressed(4)) {
      if (keyLetters[selected].length > 3) {
        state = 0;
        name += keyLetters[selected][3];
        selected = -1;
      }

    } else if (KeyInput.isPressed(128)) {
      if (keyLetters[selected].length > 4) {
        state = 0;
        name += keyLetters[selected][4];
        selected = -1;
      }
    }
  }
  
  public void paint(Graphics g) {
    // Display prompt.
    g.setFont(Screen.font);
    g.setColor(borderColor);
    g.drawString(prompt, x - 10, y - 25, 0);
    
    g.setColor(fillColor);
    // The fill is inset by one pixel on each side, so the border drawn next stays visible around
    // it.
    g.fillRect(x + 1, y + 1, width - 2, height - 2);
    
    g.setColor(borderColor);
    g.drawRect(x, y, width, height);
    g.setColor(textColor);
    // Show input name
    g.drawString(name, x + 2, y + 2, 0);

    switch (state) {
    case 0:
      break;
      
    case 1:
      // The row's choices are drawn just under the box, 35 pixels apart and labelled from 1. For
      // example, with selected = 7, "1:P" is drawn at x, "2:Q" at x+35, and so on up to "4:S" at
      // x+105.
      for (int i = 0; i < keyLetters[selected].length; ++ i) {
        g.drawString((i + 1) + ":" + keyLetters[selected][i], x + i * 35, y + height, 0);
      }
      break;
    }
  }
}
