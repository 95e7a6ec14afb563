package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Box shape defined by two drag corners (x1, y1) and (x2, y2). The corners may lie in any order;
 * updateBounds derives the normalised left/right/top/bottom and centre.
 */
public class RectangleShape extends unnamed.Tool {

  public static final RectangleShape INSTANCE = new RectangleShape();

  /**
   * The initial x-coordinate of the rectangle.
   */
  public short x1;

  /**
   * The final x-coordinate of the rectangle.
   */
  public short x2;

  /**
   * The initial y-coordinate of the rectangle.
   */
  public short y1;

  /**
   * The final y coordinate of the rectangle.
   */
  public short y2;

  /**
   * The left coordinate of the actual rectangle. Differs from x1 if x1 > x2. Is
   * equal to x1 if x1 <= x2 (vice versa for x2)
   */
  public short left;

  /**
   * The x coordinate of the rectangle's center.
   */
  public short centerX;

  /**
   * The right coordinate of the actual rectangle.
   */
  public short right;

  /**
   * The top coordinate of the actual rectangle.
   */
  public short top;

  /**
   * The y coordinate of the rectangle's center.
   */
  public short centerY;

  /**
   * The bottom coordinate of the actual rectangle.
   */
  public short bottom;

  /**
   * The current aspect ratio of the rectangle.
   */
  private double aspectRatio;

  /**
   * Gets the type of the instance.
   */
  @Override
  public int getType() {
    return 4;
  }

  /**
   * Draws the outline of the oval inside the rectangle using the params set for
   * the instance.
   */
  public void draw(Graphics2D g) {
    // Cache stroke.
    Stroke oldStroke = g.getStroke();
    // Set new stroke.
    g.setStroke(new BasicStroke(getStrokeWidth(), // set stroke width
                                BasicStroke.CAP_BUTT, // set stroke end cap
                                BasicStroke.JOIN_MITER)); // set stroke join style
    // Draw the oval; subclasses can override this method to draw something else.
    g.drawOval(left, top, right-left-1, bottom-top-1);
    // Reset the stroke.
    g.setStroke(oldStroke);
  }

  /**
   * Draw the resize handles for the rectangle.
   */
  public void drawHandles(Graphics2D g) {
    // top center
    g.fillRect(centerX-handleOffsetX, top-handleOffsetY, handleWidth, handleHeight);
    // right center
    g.fillRect(right-handleOffsetX, centerY-handleOffsetY, handleWidth, handleHeight);
    // bottom center
    g.fillRect(centerX-handleOffsetX, bottom-handleOffsetY, handleWidth, handleHeight);
    // left center
    g.fillRect(left-handleOffsetX, centerY-handleOffsetY, handleWidth, handleHeight);
  }

  // ----------------------------------------------------------------------------
  // - OPERATION I/O CODE -------------------------------------------------------
  // ----------------------------------------------------------------------------

  @Override
  public int getDataSize() {
    return 13;
  }

  /**
   * Layout: red, green, blue and stroke width as one byte each, then x1, y1, x2, y2 as two-byte
   * shorts, then alpha. Alpha comes last so readData can treat it as optional.
   */
  @Override
  public void writeData(DataOutputStream out) throws IOException {
    // write color
    out.write(color.getRed());
    out.write(color.getGreen());
    out.write(color.getBlue());
    // write stroke width
    out.write(strokeWidth);
    // write coordinates
    out.writeShort(x1);
    out.writeShort(y1);
    out.writeShort(x2);
    out.writeShort(y2);
    // write alpha
    out.write(color.getAlpha());
  }

  @Override
  public void readData(DataInputStream in) throws IOException {
    // get color
    int r = in.read();
    int g = in.read();
    int b = in.read();
    // get stroke width
    setStrokeWidth((byte)in.read());
    // get coordinates
    x1 = in.readShort();
    y1 = in.readShort();
    x2 = in.readShort();
    y2 = in.readShort();
    // get alpha
    int alpha = 255;
    if (in.available() >= 1) alpha = in.read();
    color = new Color(r, g, b, alpha);
    // construct actual rectangle - create bounding box
    updateBounds();
  }

  /**
   * Example: x1 = 50, x2 = 10 gives left 10, right 50, centerX 30. Width and height are therefore
   * never negative.
   */
  @Override
  public void updateBounds() {
    if (x1 < x2) {
      left = x1;
      right = x2;
    } else {
      left = x2;
      right = x1;
    }
    if (y1 < y2) {
      top = y1;
      bottom = y2;
    } else {
      top = y2;
      bottom = y1;
    }
    centerX = (short)((right + left) / 2);
    centerY = (short)((bottom + top) / 2);
    super.setBounds(left, top, (right - left), (bottom - top));
  }

  @Override
  public void move(int dx, int dy) {
    // Compound assignment to a short wraps silently when the result leaves the short range.
    x1 += dx;
    x2 += dx;
    y1 += dy;
    y2 += dy;
    updateBounds();
  }

  @Override
  public boolean hitTest(int x, int y) {
    // check if we are even in the perimeter
    int strokeWidth = getStrokeWidth();
    // Half the stroke plus the tolerance, e.g. stroke 4 and tolerance 3 give 5. Anything farther
    // than this outside the box is a miss.
    int endure = strokeWidth / 2 + tolerance;
    if ((y > bottom + endure) || y < top - endure || x > right + endure  || x < left - endure) {
      return false;
    }
    // check if we are inside the perimeter
    int rx1 = right - left;  // radius in x direction
    int ry1 = bottom - top;  // radius in y direction
    rx1 = rx1 >>> 1;         // half of the width
    ry1 = ry1 >>> 1;         // half of the height
    // store the radius for the outside border and the x-radius for the inside
    // border as well (if the inside border is very thick)
    int rx0b = rx1 - endure;
    int ry0b = ry1 - endure;
    int rx0 = rx1 + endure;
    int ry0 = ry1 + endure;
    double x0sqr = x - (left + rx1);
    double y0sqr = y - (top + ry1);
    // if the point lies inside the inner border
    if((Math.abs(x0sqr) < rx0b)
        && (Math.abs(y0sqr) < ry0b)
        && (Math.abs(y0sqr) < Math.abs(ry0b * Math.sqrt(1 - (x0sqr * x0sqr) / (rx0b * rx0b))))) {
      return false;
    }
    // check if we are on the perimeter
    return Math.abs(y0sqr) < Math.abs(ry0 * Math.sqrt(1 - (x0sqr * x0sqr) / (rx0 * rx0)));
  }

  public Rectangle getBounds() {
    Rectangle rect;
    int strokeWidth = getStrokeWidth();
    if (strokeWidth > 1) {
      int inc = (int)Math.ceil(strokeWidth / 2.0);
      rect = (Rectangle)super.getBounds().clone();
      rect.grow(inc, inc);
    } else rect = super.getBounds();
    return rect;
  }

  public Rectangle getFullBounds() {
    Rectangle oldBounds = (Rectangle)getBounds().clone();
    // topleft
    oldBounds.add(left-handleOffsetX, top-handleOffsetY);
    // bottomright
    oldBounds.add(right+handleOffsetX, bottom+handleOffsetY);
    return oldBounds;
  }

  /**
   * Handle numbers match drawHandles: 1 top, 2 right, 3 bottom, 4 left, 0 none. On small shapes
   * the hit zones overlap, and the first match wins.
   */
  @Override
  public int findHandle(int x, int y) {
    // different position for each object subclass
    if (Math.abs(x - centerX) < handleTolerance && Math.abs(y - top) < handleTolerance) return 1; // top
    else if (Math.abs(x - (right)) < handleTolerance && Math.abs(y - centerY) < handleTolerance) return 2; // right
    else if (Math.abs(x - centerX) < handleTolerance && Math.abs(y - (bottom)) < handleTolerance) return 3; // bottom
    else if (Math.abs(x - left) < handleTolerance && Math.abs(y - centerY) < handleTolerance) return 4; // left
    else return 0; // no handle
  }

  @Override
  public Operation[] handleEvent(InputEvent e) {
    int x, y;
    Operation[] result = null;

    switch (e.getID()) {
      case MouseEvent.MOUSE_PRESSED:
        MouseEvent me = (MouseEvent)e;
        if (creating) {
          // initialize initial corner of the rectangle
          x1 = x2 = (short)me.getX();
          y1 = y2 = (short)me.getY();
          // color and stroke
          color = PaintState.getColor();
          setStrokeWidth(PaintState.getStrokeWidth());
          // return operation
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          try {
            writeCreateData(new DataOutputStream(out));
            result = new Operation[1];
            result[0] = new Operation(
                Operation.OP_CREATE,
                session,
                agent != null ? agent.session : null,
                out.toByteArray(),
                false
                );
          } catch (IOException ioex) {
            System.err.println("Rectangle: Error when building CREATE operation. <" + ioex +">");
          }
        } else if (selected) {
          handleIndex = findHandle(me.getX(), me.getY());
          if (handleIndex == 0 && hitTest(me.getX(), me.getY())) {
            moving = true;
            moveStartX = (short)me.getX();
            moveStartY = (short)me.getY();
          } else aspectRatio = (double)Math.max(x2-x1, 1) / Math.max(y2-y1, 1);
        }
        break;

      case MouseEvent.MOUSE_RELEASED:
        // ensure x1, y1 is the topleft corner and x2, y2 is the bottomright corner to ensure
        // that the width and height are both non-negative.
        me = (MouseEvent)e;
        int rx1 = x1;
        int ry1 = y1;
        int rx2 = x2;
        int ry2 = y2;
        if (rx1 > rx2) {
          int tempx = rx1;
          rx1 = rx2;
          rx2  = tempx;
        }
        if (ry1 > ry2) {
          int tempy = ry1;
          ry1 = ry2;
          ry2 = tempy;
        }
        // ensure width and height are at least one
        if (rx1 == rx2) rx2++;
        if (ry1 == ry2) ry2++;
        // write out byte[] into an operation object
        byte[] b = new byte[8];
        DataUtil.writeShort((short)rx1, b, 0);
        DataUtil.writeShort((short)ry1, b, 2);
        DataUtil.writeShort((short)rx2, b, 4);
        DataUtil.writeShort((short)ry2, b, 6);
        // set results
        result = new Operation[1];
        result[0] = new Operation(Operation.OP_RESHAPE, session, agent != null ? agent.session : null, b, false);
        // clean up
        creating = false;
        handleIndex = 0;
        moving = false;
        sendCounter = 0;
        break;

      case MouseEvent.MOUSE_DRAGGED:
        me = (MouseEvent)e;
        // Drag positions are clamped to 0 or more.
        x = (short)Math.max(me.getX(), 0);
        y = (short)Math.max(me.getY(), 0);

        if (creating) {
          if (e.isShiftDown()) {
            // Shift makes a square whose side is the smaller drag distance, keeping its direction.
            // For example, from (10, 10) dragging to (40, 25) gives (25, 25).
            int w = Math.abs(x-x1);
            int h = Math.abs(y-y1);
            int min = Math.min(w, h);
            x = (short)(x1 + (x-x1 < 0 ? -1 : 1) * min);
            y = (short)(y1 + (y-y1 < 0 ? -1 : 1) * min);
          }
          // write to byte array
          byte[] bytes = new byte[8];
          DataUtil.writeShort(x1, bytes, 0);
          DataUtil.writeShort(y1, bytes, 2);
          DataUtil.writeShort((short)x, bytes, 4);
          DataUtil.writeShort((short)y, bytes, 6);
          // set results
          result = new Operation[1];
          result[0] = new Operation(Operation.OP_RESHAPE, session, agent != null ? agent.session : null, bytes, false);
        } else if (selected) {
          if (handleIndex > 0) {
            int newx1 = x1;
            int newy1 = y1;
            int newx2 = x2;
            int newy2 = y2;
            switch (handleIndex) {
              // center handles
              case 1:
                newy1 = y;
                // With Shift, the adjacent coordinate follows the stored aspect ratio. For
                // example, ratio 2.0 and width 120 give height 60.
                if (e.isShiftDown()) newx1 = (short)(newx2 - Math.round((newy2 - newy1) * aspectRatio));
                break;
              case 2:
                newx2 = x;
                if (e.isShiftDown()) newy2 = (short)(newy1 + Math.round((newx2 - newx1) / aspectRatio));
                break;
              case 3:
                newy2 = y;
                if (e.isShiftDown()) newx2 = (short)(newx1 + Math.round((newy2 - newy1) * aspectRatio));
                break;
              case 4:
                newx1 = x;
                if (e.isShiftDown()) newy1 = (short)(newy2 - Math.round((newx2 - newx1) / aspectRatio));
                break;
            }
            // create byte array and set result
            byte[] bytes = new byte[8];
            DataUtil.writeShort((short)newx1, bytes, 0);
            DataUtil.writeShort((short)newy1, bytes, 2);
            DataUtil.writeShort((short)newx2, bytes, 4);
            DataUtil.writeShort((short)newy2, bytes, 6);
            result = new Operation[1];
            result[0] = new Operation(Operation.OP_RESHAPE, session, agent != null ? agent.session : null, bytes, false);
          } else if (moving) {
            byte[] bytes = new byte[8];
            // update values
            int dx = x - moveStartX;
            int dy = y - moveStartY;
            DataUtil.writeShort((short)(x1+dx), bytes, 0);
            DataUtil.writeShort((short)(y1+dy), bytes, 2);
            DataUtil.writeShort((short)(x2+dx), bytes, 4);
            DataUtil.writeShort((short)(y2+dy), bytes, 6);
            // set results
            result = new Operation[1];
            result[0] = new Operation(Operation.OP_RESHAPE, session, agent != null ? agent.session : null, bytes, false);
            // update last mouse coordinates
            moveStartX = (short)x;
            moveStartY = (short)y;
          }
        }
        // The counter cycles 0 to 3. Three of every four drag operations are marked enabled; the
        // fourth keeps the value it was built with, false.
        if (result != null && result.length > 0 && result[0] != null) {
          if (sendCounter != 3) result[0].enabled = true;
          sendCounter = (sendCounter == 3) ? 0 : sendCounter+1;
        }
        break;

      default:
        // run super class method to handle events that should be generic across
        // the board
        result = super.handleEvent(e);
    }
    // return event operations, if any
    return result;
  }

  // ----------------------------------------------------------------------------
  // - CLASS UTILITIES ----------------------------------------------------------
  // ----------------------------------------------------------------------------

  @Override
  public boolean applyOperation(Operation o) {
    byte[] b = o.data;
    switch (o.opCode) {
      case Operation.OP_RESHAPE:
        // read attributes from o.data
        this.x1 = DataUtil.readShort(b, 0);
        this.y1 = DataUtil.readShort(b, 2);
        this.x2 = DataUtil.readShort(b, 4);
        this.y2 = DataUtil.readShort(b, 6);
        // update bounds
        updateBounds();
        return true;
      default:
        return super.applyOperation(o);
    }
  }

  @Override
  public Operation buildUpdateOperation(Operation o) {
    // generate data array
    byte[] b = null;
    switch (o.opCode) {
      case Operation.OP_RESHAPE:
        b = new byte[8];
        DataUtil.writeShort(this.x1, b, 0);
        DataUtil.writeShort(this.y1, b, 2);
        DataUtil.writeShort(this.x2, b, 4);
        DataUtil.writeShort(this.y2, b, 6);
        // Re-encodes the current corners in the code-60 layout and keeps the start and end of the
        // given operation.
        return new Operation(Operation.OP_RESHAPE, o.start, o.end, b, false);
      default:
        return super.buildUpdateOperation(o);
    }
  }

  @Override
  public Tool getTemplate() {
    return INSTANCE;
  }

  @Override
  public String toString() {
    return unnamed.Tool.OVAL_NAME;
  }
}
