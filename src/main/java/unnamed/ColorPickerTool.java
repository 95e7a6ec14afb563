package unnamed;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**  Color picker tool; it draws nothing and only supplies its own cursor. */
public class ColorPickerTool extends Tool {

  public static final ColorPickerTool INSTANCE = new ColorPickerTool();

  /**
   * Shared by all instances. The constructor of INSTANCE, declared above, sets it during class
   * initialisation. Static fields initialise in textual order, so an initialiser here would reset
   * it.
   */
  private static Cursor cursor;

  private static final String CURSOR_PATH = "prineto/img/wb_color_picker_cursor.jbm";
  private static final String CURSOR_PATH_16 = "prineto/img/wb_color_picker_cursor_16.jbm";

  public ColorPickerTool() {
    try {
      if (cursor == null) {
        Dimension bestSize = Toolkit.getDefaultToolkit().getBestCursorSize(32, 32);
        // The 32-pixel image is used only when the toolkit's best size is exactly 32 by 32.
        // Otherwise the 16-pixel image is used with its own hotspot.
        if (bestSize.width == 32 && bestSize.height == 32) {
          cursor = Toolkit.getDefaultToolkit().createCustomCursor(
              ImageLoader.getClassPathImage(CURSOR_PATH),
              new Point(17, 15),
              "colorpicker_cursor");
        } else {
          cursor = Toolkit.getDefaultToolkit().createCustomCursor(
              ImageLoader.getClassPathImage(CURSOR_PATH_16),
              new Point(2, 13),
              "colorpicker_cursor");
        }
      }
    } catch (Exception e) {
      // On failure the cursor stays null and getCursor falls back to the superclass cursor.
      System.err.println("Error loading image: " + e);
    }
  }

  @Override
  public int getType() {
    return 17;
  }

  @Override
  public int getDataSize() {
    return 0;
  }

  /**
   * The serialized state is empty; readData likewise consumes no bytes, so the two stay matched.
   */
  @Override
  public void writeData(DataOutputStream out) throws IOException {
    // no attributes to do for color picker
  }

  @Override
  public void readData(DataInputStream in) throws IOException {
    // no attributes to do for color picker
  }

  @Override
  public void draw(Graphics2D g) {
    // no drawing
  }

  @Override
  public void drawHandles(Graphics2D g) {
    // no handles to draw
  }

  @Override
  public Cursor getCursor() {
    if (cursor != null) return cursor;
    else return super.getCursor();
  }

  @Override
  public Tool getTemplate() {
    return INSTANCE;
  }

  @Override
  public String toString() {
    return Tool.COLOR_PICKER_NAME;
  }
}
