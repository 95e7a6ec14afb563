/*
 * Paints its box as one filled rectangle with raised 3D shading, reusing the box coordinates of
 * its superclass, and reports type 9.
 */
package unnamed;

import java.awt.Graphics2D;

public class FilledRectangleShape extends FilledBoxShape {

  public static final FilledRectangleShape INSTANCE = new FilledRectangleShape();

  @Override
  public int getType() {
    return 9;
  }

  @Override
  public void draw(Graphics2D g) {
    g.fill3DRect(left, top, right-left, bottom-top, true);
  }

  @Override
  public Tool getTemplate() {
    return INSTANCE;
  }

  @Override
  public String toString() {
    return Tool.FILLED_RECTANGLE_NAME;
  }
}
