package unnamed;

import java.awt.Graphics2D;

public class EllipseShape extends RectangleShape {

  public static final EllipseShape INSTANCE = new EllipseShape();

  @Override
  public int getType() {
    return 5;
  }

  @Override
  public void draw(Graphics2D g) {
    // fill the oval
    // top left point + actual rectangle width + height
    g.fillOval(left, top, right-left-1, bottom-top-1);
  }

  @Override
  public boolean hitTest(int x, int y) {
    // check if we are even in the perimeter
    if ((y <= top-tolerance) || (y >= bottom+tolerance) || (x <= left-tolerance) || (x >= right+tolerance)) {
      return false;
    }
    // check if we are inside the perimeter
    int rx = (right-left) >>> 1; // x-radius
    int ry = (bottom-top) >>> 1; // y-radius
    int x0 = x - (left+rx);
    int y0 = y - (top+ry);
    // The normalised ellipse equation is 0 on the outline and negative inside. Values below 0.2
    // count as hits, so the interior and a thin band outside the outline are hits.
    return ((double)(x0*x0)/(rx*rx) + (double)(y0*y0)/(ry*ry) - 1) < 0.2;
  }

  @Override
  public boolean isFilled() {
    return true;
  }

  @Override
  public Tool getTemplate() {
    return INSTANCE;
  }

  @Override
  public String toString() {
    return Tool.ELLIPSE_NAME;
  }
}
