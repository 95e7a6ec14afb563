package unnamed;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

import prineto.util.OS;

/**
 * A line tool that also draws two wings meeting at the end point (x2, y2), so the arrow points
 * from (x1, y1) towards (x2, y2).
 */
public class Arrowhead extends LineTool {

  public static final Arrowhead INSTANCE = new Arrowhead();

  /**
   * Each wing is turned 135 degrees from the line direction, i.e. 45 degrees back from the line on
   * either side, so the two wings are 90 degrees apart.
   */
  public static final double ARROW_ANGLE = 3 * Math.PI / 4;
  public static final double RIGHT_ANGLE = Math.PI / 2;

  /**
   * The x coordinates of the first wing of the arrow head.
   */
  public short wing1X;

  /**
   * The y coordinates of the first wing of the arrow head.
   */
  public short wing1Y;

  /**
   * The x coordinates of the second wing of the arrow head.
   */
  public short wing2X;

  /**
   * The y coordinates of the second wing of the arrow head.
   */
  public short wing2Y;

  /**
   * Length of the lines from the arrow head to the end of the two wings in the
   * arrow head.
   */
  public int headLength = 15;

  /**
   * Sets the stroke width of the instance. The wings of the arrow head will be
   * updated accordingly.
   */
  @Override
  public void setStrokeWidth(byte strokeWidth) {
    super.setStrokeWidth(strokeWidth);
    // update wings
    headLength = 15 + getStrokeWidth();
    updateBounds();
  }

  @Override
  public int getType() {
    return 3;
  }

  @Override
  public void updateBounds() {
    // calculate the angle between the line and the axis
    double theta = Math.atan2(y2 - y1, x2 - x1);
    // calculate the the boundaries and the orientation of the arrow head wings
    wing1X = (short)(Math.round(headLength * Math.cos(theta - ARROW_ANGLE) + x2));
    wing1Y = (short)(Math.round(headLength * Math.sin(theta - ARROW_ANGLE) + y2));
    wing2X = (short)(Math.round(headLength * Math.cos(theta + ARROW_ANGLE) + x2));
    wing2Y = (short)(Math.round(headLength * Math.sin(theta + ARROW_ANGLE) + y2));
    // update the bounds of the main line of the instance
    super.updateBounds();
  }

  @Override
  public void draw(Graphics2D g) {
    super.draw(g);
    // draw the two wings at the end of the line
    Stroke p = g.getStroke();
    // Square caps on Macintosh, butt caps elsewhere. getBounds widens the wing ends to match the
    // square caps.
    if (OS.isMacintosh()) {
      g.setStroke(new BasicStroke(getStrokeWidth(), BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
    } else {
      g.setStroke(new BasicStroke(getStrokeWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
    }
    int[] xs = {wing1X, x2, wing2X};
    int[] ys = {wing1Y, y2, wing2Y};
    // One polyline rather than two lines, so the miter join forms a sharp tip at (x2, y2).
    g.drawPolyline(xs, ys, xs.length);
    // Restored so the caller's stroke is unchanged after drawing.
    g.setStroke(p);
  }

  @Override
  public boolean hitTest(int x, int y) {
    if (super.hitTest(x, y)) { return true; }
    int strokeWidth = getStrokeWidth();
    // hit test for each of the wing lines
    if (isPointNearLine(x, y, wing1X, wing1Y, x2, y2, strokeWidth, tolerance)) {
      return true;
    }
    if (isPointNearLine(x, y, x2, y2, wing2X, wing2Y, strokeWidth, tolerance)) {
      return true;
    }
    // no hits, return false
    return false;
  }

  @Override
  public Rectangle getBounds() {
    // have superclass build the basic rectangle including the bounding box of
    // the main part of the instance
    Rectangle baseRect = (Rectangle)super.getBounds().clone();
    // cache the stroke width and the wing ends
    int strokeWidth = getStrokeWidth();
    int wing1x = wing1X, wing1y = wing1Y;
    int wing2x = wing2X, wing2y = wing2Y;
    // on macintosh, move the wing ends outward by half the stroke width
    if ((strokeWidth > 1) && OS.isMacintosh()) {
      // Half the stroke width, rounded up, e.g. width 5 gives 3.
      int inc = (int)Math.ceil(strokeWidth / 2.0);
      double theta = Math.atan2(y2 - y1, x2 - x1);
      // wing1
      wing1x += (int)Math.round(inc * Math.cos(theta - ARROW_ANGLE));
      wing1y += (int)Math.round(inc * Math.sin(theta - ARROW_ANGLE));
      // wing2
      wing2x += (int)Math.round(inc * Math.cos(theta + ARROW_ANGLE));
      wing2y += (int)Math.round(inc * Math.sin(theta + ARROW_ANGLE));
    }
    Rectangle rect1 = getThickLineBounds(wing1x, wing1y, x2, y2, strokeWidth);
    Rectangle rect2 = getThickLineBounds(x2, y2, wing2x, wing2y, strokeWidth);
    baseRect.add(rect1);
    baseRect.add(rect2);
    if (strokeWidth > 1) {
      // include the tip of a thick stroke
      double theta = Math.atan2(y2 - y1, x2 - x1);
      // With wings 90 degrees apart, the miter tip reaches width / sqrt(2) past (x2, y2) along the
      // line, e.g. width 4 gives ceil(2.83) = 3.
      int inc = (int)Math.ceil(strokeWidth / Math.sqrt(2));
      int offset_x = (int)Math.round(inc * Math.cos(theta));
      int offset_y = (int)Math.round(inc * Math.sin(theta));
      baseRect.add(x2 + offset_x, y2 + offset_y);
    }
    // One extra pixel on each side absorbs rounding in the offsets above.
    baseRect.grow(1,1); // increment width and height
    return baseRect;
  }

  @Override
  public Tool getTemplate() {
    return INSTANCE;
  }

  @Override
  public String toString() {
    return Tool.ARROWHEAD_NAME;
  }
}
