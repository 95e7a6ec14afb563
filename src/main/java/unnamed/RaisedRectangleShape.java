/*
 * Outline box shape drawn as a raised 3D rectangle edge; draw3DRect covers width plus one pixels,
 * so subtracting one keeps the edge inside right and bottom.
 */
package unnamed;

import java.awt.Graphics2D;

public class RaisedRectangleShape extends OutlineBoxShape {

  public static final RaisedRectangleShape INSTANCE = new RaisedRectangleShape();

  @Override
  public int getType() {
    return 7;
  }

  @Override
  public void draw(Graphics2D g) {
    g.draw3DRect(left, top, right-left-1, bottom-top-1, true);
  }

  @Override
  public Tool getTemplate() {
    return INSTANCE;
  }

  @Override
  public String toString() {
    return Tool.RAISED_RECTANGLE_NAME;
  }
}
