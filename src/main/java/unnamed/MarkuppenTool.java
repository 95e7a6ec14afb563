/*
 * Freehand tool variant that draws translucent strokes under its own cursor. setColor keeps the
 * given red, green and blue but forces alpha to 96, so strokes let the content underneath show
 * through; the type id is passed through unchanged from the freehand superclass. The custom cursor
 * is built once and kept in a static field shared by every instance, and getCursor falls back to
 * the superclass cursor if it could not be loaded.
 */
package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

public class MarkuppenTool extends FreehandTool {

  public static final MarkuppenTool INSTANCE = new MarkuppenTool();

  public static final byte TYPE_ID = 6;

  /**
   * Highlighting color.
   */
  public static final Color HIGHLIGHT_COLOR = Color.orange;

  private static Cursor cursor2;

  private static final String CURSOR_PATH = "prineto/img/wb_markuppen_cursor.jbm";
  private static final String CURSOR_PATH_16 = "prineto/img/wb_markuppen_cursor_16.jbm";

  public MarkuppenTool() {
    try {
      // Only the first construction, which is INSTANCE's, builds the cursor; a load failure leaves
      // it null and is only logged.
      if (cursor2 == null) {
        Dimension bestSize = Toolkit.getDefaultToolkit().getBestCursorSize(32, 32);
        if (bestSize.width == 32 && bestSize.height == 32) {
          cursor2 = Toolkit.getDefaultToolkit().createCustomCursor(
              ImageLoader.getClassPathImage(CURSOR_PATH),
              new Point(15, 16),
              "markuppen_cursor");
        } else {
          cursor2 = Toolkit.getDefaultToolkit().createCustomCursor(
              ImageLoader.getClassPathImage(CURSOR_PATH_16),
              new Point(6, 14),
              "markuppen_cursor");
        }
      }
    } catch (Exception e) {
      System.err.println("Error loading image: " + e);
    }
  }

  @Override
  public int getType() {
    return super.getType();
  }

  @Override
  public void setColor(Color c) {
    super.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 96));
  }

  @Override
  public Cursor getCursor() {
    if (cursor2 != null) return cursor2;
    else return super.getCursor();
  }

  @Override
  public Tool getTemplate() {
    return INSTANCE;
  }

  @Override
  public String toString() {
    return Tool.MARKUPPEN_NAME;
  }
}
