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
 * The LineTool is a Tool to draw lines.
 * 
 */
public class LineTool extends Tool {
    public static final LineTool INSTANCE = new LineTool();

    /**
     * End points of this line tool.
     */
    public short x1, y1, x2, y2;

    /**
     * Creates a new empty line tool.
     */
    public LineTool() {}

    /**
     * Returns the type of this tool.
     * 
     * @return the type of this tool.
     *         <li>2 for a LineTool.
     * 
     * @see Tool
     */
    public int getType() {
        return 2;
    }

    /**
     * Apply the specified operation on this tool
     * 
     * @param op
     *            The operation to be applied.
     * @return true when the operation has been applied.
     */
    public boolean applyOperation(Operation op) {
        switch (op.opCode) {
            case Operation.OP_RESHAPE: {
                // The payload is four shorts, x1, y1, x2, y2, at offsets 0, 2, 4 and 6.
                x1 = DataUtil.readShort(op.data, 0);
                y1 = DataUtil.readShort(op.data, 2);
                x2 = DataUtil.readShort(op.data, 4);
                y2 = DataUtil.readShort(op.data, 6);

                updateBounds();
            }
                break;
            default:
                return super.applyOperation(op);
        }
        return true;
    }

    /**
     * Checks if an operation needs to be modified before being sent to other agents.
     * 
     * @param op
     *            The operation to be checked
     * @return The modified operation or null if no modifications were made
     * @see Operation
     */
    public Operation buildUpdateOperation(Operation op) {
        Operation newOp = null;
        switch (op.opCode) {
            case Operation.OP_RESHAPE:
                // Sends the current endpoints in the same 8-byte layout applyOperation reads,
                // keeping op's start and end.
                byte opData[] = new byte[8];
                DataUtil.writeShort(x1, opData, 0);
                DataUtil.writeShort(y1, opData, 2);
                DataUtil.writeShort(x2, opData, 4);
                DataUtil.writeShort(y2, opData, 6);

                newOp = new Operation(Operation.OP_RESHAPE, op.start, op.end, opData, false);
                break;

            default:
                return super.buildUpdateOperation(op);
        }
        return newOp;
    }

    /**
     * Draws the geometry of the tool.
     * 
     * @param g2
     *            The Graphics2D object where the tool will be drawn.
     */
    public void draw(Graphics2D g2) {

        Stroke oldStroke = g2.getStroke();
        // Butt caps end the stroke exactly at the endpoints. The caller's stroke is restored
        // afterwards.
        g2.setStroke(new BasicStroke(getStrokeWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        g2.drawLine(x1, y1, x2, y2);
        g2.setStroke(oldStroke);
    }

    /**
     * Draws the handles (selection markers) on this line tool.
     * 
     * @param g2
     *            The Graphics2D object where the tool will be drawn.
     */
    public void drawHandles(Graphics2D g2) {
        g2.fillRect(x1 - handleOffsetX, y1 - handleOffsetY, handleWidth, handleHeight);
        g2.fillRect(x2 - handleOffsetX, y2 - handleOffsetY, handleWidth, handleHeight);
    }

    /** Returns the size of the properties stored by this tool */
    public int getDataSize() {
        // 3 colour bytes, 1 line type byte, four 2-byte coordinates and 1 alpha byte make 13,
        // matching writeData.
        return 13;
    }

    /**
     * Write this tools properties to a data stream.
     * 
     * @param out
     *            The data stream to write the data to.
     * @exception IOException
     *            Error writing to the stream.
     */
    public void writeData(DataOutputStream out) throws IOException {
        out.write(color.getRed());
        out.write(color.getGreen());
        out.write(color.getBlue());
        out.write(strokeWidth);
        out.writeShort(x1);
        out.writeShort(y1);
        out.writeShort(x2);
        out.writeShort(y2);
        out.write(color.getAlpha());
    }

    /**
     * Initializes this tool with data from the specified stream. This is used when reading a
     * snapshot operation.
     * 
     * @param in
     *            The data stream where the data is read.
     * @exception IOException
     *            Error reading from the stream.
     */
    public void readData(DataInputStream in) throws IOException {
        int red = in.read();
        int green = in.read();
        int blue = in.read();
        byte type = (byte) in.read();
        setStrokeWidth(type);
        x1 = in.readShort();
        y1 = in.readShort();
        x2 = in.readShort();
        y2 = in.readShort();

        // A missing trailing alpha byte means opaque.
        int alpha = 255;
        if (in.available() >= 1)
            alpha = in.read();

        color = new Color(red, green, blue, alpha);
        updateBounds();
    }

    /**
     * Updates the bounds of this line shape by calculating it from the current points.
     */
    public void updateBounds() {
        // Width and height are the plain spans, so a horizontal line has height 0 here.
        // getBounds grows it.
        super.setBounds(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1 - x2), Math.abs(y1 - y2));
    }

    /**
     * Moves the shape by adding dx, dy.
     * 
     * @param dx
     *            X change.
     * @param dy
     *            Y change.
     */
    public void move(int dx, int dy) {
        // The fields are short, so each += narrows the result back to 16 bits and wraps outside
        // -32768 to 32767.
        x1 += dx;
        x2 += dx;
        y1 += dy;
        y2 += dy;

        updateBounds();
    }

    /**
     * Checks if a point is near a line between (x1,y1) and (x2,y2) given a tolerance.
     * 
     * @param px
     *            X-position of the point.
     * @param py
     *            Y-position of the point.
     * @param x1
     *            X-position of the first point of the line.
     * @param y1
     *            Y-position of the first point of the line.
     * @param x2
     *            X-position of the second point of the line.
     * @param y2
     *            Y-position of the second point of the line.
     * @param lineWidth
     *            The width of the line.
     * @param tolerance
     *            The tolerance to be used when testing the point.
     * 
     * @return true if X,Y is near the specified line; false otherwise.
     */
    public static boolean isPointNearLine(int px, int py, int x1, int y1, int x2, int y2,
            int lineWidth, int tolerance) {
        int y;
        int minX = Math.min(x1, x2), maxX = Math.max(x1, x2), minY = Math.min(y1, y2), maxY = Math
                .max(y1, y2);

        double phi = Math.atan2((y2 - y1), (x2 - x1));

        // Half the line width, rounded up, plus tolerance. Width 3 and tolerance 2 give 4.
        int level = (int) Math.ceil((double) lineWidth / 2) + tolerance;

        // Project level onto the axes. A horizontal segment gives dxy 0 and dyx level; at 45
        // degrees with level 4, both are round(2.83) = 3.
        int dxy = (int) Math.abs(Math.round(level * Math.sin(phi)));
        int dyx = (int) Math.abs(Math.round(level * Math.cos(phi)));

        // Reject points outside the segment's box widened by those margins.
        if (px < minX - dxy || px > maxX + dxy || py < minY - dyx || py > maxY + dyx)
            return false;

        int dx = maxX - minX, dy = maxY - minY;

        // ratio of the shorter to the longer extent, between 0 and 1
        double s = (dx > dy) ? (((double) dy) / dx) : (((double) dx) / dy);

        // A ratio near 0 means a horizontal or vertical segment, where the widened box test is the
        // whole answer.
        if (s > -0.001 && s < 0.001)
            return px >= minX - dxy && px <= maxX + dxy && py >= minY - dyx && py <= maxY + dyx;
        else {
            // Vertical offset of the line at px, relative to (x1, y1).
            y = (int) ((px - x1) * Math.tan(phi));

            // Multiplying the vertical gap by cos(phi) gives the perpendicular distance to the
            // line, which must be under level.
            if (Math.abs((y - (py - y1)) * Math.cos(phi)) < level)
                return true;
        }
        return false;
    }

    /**
     * Determines whether a point is inside this line tool.
     * 
     * @param px
     *            X-position of point.
     * @param py
     *            Y-position of point.
     * 
     * @return true if the specified point is inside this line tool; false otherwise.
     */
    public boolean hitTest(int px, int py) {
        // isPointNearLine does its own box test, so no separate bounds check comes first.
        return isPointNearLine(px, py, x1, y1, x2, y2, getStrokeWidth(), tolerance);
    }

    /**
     * Returns the bounding Rectangle of a thick line.
     * 
     * @param x1
     *            X-coordinate of the first point.
     * @param y1
     *            Y-coordinate of the first point.
     * @param x2
     *            X-coordinate of the second point.
     * @param y2
     *            Y-coordinate of the second point.
     * @param width
     *            The width of the line.
     * 
     * @return The bounding Rectangle for the specified line.
     */
    public static Rectangle getThickLineBounds(int x1, int y1, int x2, int y2, int width) {
        Rectangle bounds = new Rectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1 - x2), Math
                .abs(y1 - y2));
        if (width > 1) { // deal with thick line
            // Half the width, rounded up: width 5 gives 3.
            int w = (int) Math.ceil(((double) width) / 2);
            // Axis-aligned lines widen only across the line; the ends are not extended, matching
            // the butt caps in draw.
            if (x1 == x2) { // vertical line
                bounds.x -= w;
                bounds.width += w * 2;
            } else if (y1 == y2) { // horizontal line
                bounds.y -= w;
                bounds.height += w * 2;
            } else { // diagonal line
                // For a diagonal, x grows by w * |sin| and y by w * |cos|, the offset of the
                // stroke edge from the centre line. w 3 at 45 degrees grows both by round(2.12) =
                // 2.
                double phi = Math.atan2(y2 - y1, x2 - x1);
                bounds.grow(Math.abs((int) Math.round(w * Math.sin(phi))), Math
                        .abs((int) Math.round(w * Math.cos(phi))));
            }
        }
        return bounds;
    }

    /**
     * Returns the bounding box of this line tool, taking into account of the width if one.
     * 
     * @return The Rectangle of the tool.
     * 
     * @see Tool
     */
    public Rectangle getBounds() {

        Rectangle bounds;
        int thickness = getStrokeWidth();
        // Thin lines use the stored bounds. Both paths then add one pixel on every side.
        if (thickness > 1) // deal with thick line
            bounds = getThickLineBounds(x1, y1, x2, y2, thickness);
        else
            bounds = (Rectangle) super.getBounds().clone();
        bounds.grow(1, 1);
        return bounds;
    }

    /**
     * Returns the union of the tool's bounding box and the handles.
     * 
     * @see Tool
     */
    public Rectangle getFullBounds() {
        // Copy so the handle rectangles do not enlarge a rectangle held elsewhere.
        Rectangle b = (Rectangle) getBounds().clone();
        b.add(new Rectangle(x1 - handleOffsetX, y1 - handleOffsetY, handleWidth, handleHeight));
        b.add(new Rectangle(x2 - handleOffsetX, y2 - handleOffsetY, handleWidth, handleHeight));
        return b;
    }

    /**
     * Finds which handle is associated with a point.
     * 
     * @param px
     *            X-position of the point.
     * @param py
     *            Y-position of the point.
     * 
     * @return The index of the handle, or 0 if it's not a handle.
     */
    public int findHandle(int px, int py) {
        // Endpoint 1 is checked first, so when both ends are within tolerance, handle 1 wins.
        if (Math.abs(x1 - px) < handleTolerance && Math.abs(y1 - py) < handleTolerance)
            return 1;
        if (Math.abs(x2 - px) < handleTolerance && Math.abs(y2 - py) < handleTolerance)
            return 2;
        return 0;
    }

    /**
     * Handles mouse events for this line tool. For shift down, adjust to a line of 0, 45 or 90
     * degrees.
     * 
     * @param event
     *            The AWT mouse event that should be handled
     * @return The operation to process, built from the MouseEvent.
     */
    public Operation[] handleEvent(InputEvent event) {
        Operation ops[] = null;
        switch (event.getID()) {

            case MouseEvent.MOUSE_PRESSED:
                MouseEvent me = (MouseEvent) event;
                if (creating) {
                    // Both endpoints start at the press point, giving a zero-length line until the
                    // first drag.
                    x1 = x2 = (short) me.getX();
                    y1 = y2 = (short) me.getY();
                    color = PaintState.getColor();
                    setStrokeWidth(PaintState.getStrokeWidth());
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    try {
                        DataOutputStream dos = new DataOutputStream(bout);
                        writeCreateData(dos);

                        ops = new Operation[1];
                        ops[0] = new Operation(Operation.OP_CREATE, session, (agent != null) ? agent.session : null, bout
                                .toByteArray(), false);
                    } catch (IOException ex) {
                        System.err.println("Line: Error when building CREATE operation. <" + ex + ">");
                    }
                } else if (selected) {
                    handleIndex = findHandle(me.getX(), me.getY());
                    if (handleIndex == 0) {
                        if (hitTest(me.getX(), me.getY())) {
                            moving = true;
                            moveStartX = (short) me.getX();
                            moveStartY = (short) me.getY();
                        }
                    }
                }
                break;

            case MouseEvent.MOUSE_RELEASED:
                // Every release sends the current endpoints, whatever the gesture, then clears the
                // gesture state.
                byte opData[] = new byte[8];
                DataUtil.writeShort(x1, opData, 0);
                DataUtil.writeShort(y1, opData, 2);
                DataUtil.writeShort(x2, opData, 4);
                DataUtil.writeShort(y2, opData, 6);

                ops = new Operation[1];
                ops[0] = new Operation(Operation.OP_RESHAPE, session, (agent != null) ? agent.session : null, opData, false);

                creating = false;
                handleIndex = 0;
                moving = false;
                sendCounter = 0;

                break;

            case MouseEvent.MOUSE_DRAGGED:
                me = (MouseEvent) event;
                // Clamped to 0 on both axes, also while creating.
                short x = (short) Math.max(me.getX(), 0), y = (short) Math.max(me.getY(), 0);

                if (creating) {
                    if (event.isShiftDown()) {

                        // Horizontal when dx > 2 * dy and vertical when dy > 2 * dx, which is
                        // within about 26.6 degrees of an axis. Anything between snaps to a
                        // diagonal.
                        int dx = Math.abs(x - x1);
                        int dy = Math.abs(y - y1);

                        // snap to horizontal, vertical or diagonal
                        if (dx > 2 * dy)
                            y = y1;
                        else if (dy > 2 * dx)
                            x = x1;
                        else {
                            // Diagonal snap moves min(dx, dy) along both axes in the pointer's
                            // direction. From (10, 10), pointer (17, 14) gives (14, 14).
                            x = (short) (x1 + ((x - x1 < 0) ? -1 : 1) * Math.min(dx, dy));
                            y = (short) (y1 + ((y - y1 < 0) ? -1 : 1) * Math.min(dx, dy));
                        }
                    }

                    // While creating, only the second endpoint follows the pointer; x1 and y1 stay
                    // at the press point.
                    opData = new byte[8];
                    DataUtil.writeShort(x1, opData, 0);
                    DataUtil.writeShort(y1, opData, 2);
                    DataUtil.writeShort(x, opData, 4);
                    DataUtil.writeShort(y, opData, 6);
                    ops = new Operation[1];
                    ops[0] = new Operation(Operation.OP_RESHAPE, session, (agent != null) ? agent.session : null, opData, false);
                } else if (selected) {
                    if (handleIndex > 0) {
                        // Local copies shadow the fields. The edit is only sent here, and the
                        // fields change only through applyOperation.
                        short x1 = this.x1, y1 = this.y1, x2 = this.x2, y2 = this.y2;
                        switch (handleIndex) {
                            case 1: // end-point 1
                                x1 = x;
                                y1 = y;
                                if (event.isShiftDown()) {
                                    int dx = Math.abs(x2 - x1);
                                    int dy = Math.abs(y2 - y1);

                                    // snap to horizontal, vertical or diagonal
                                    if (dx > 2 * dy)
                                        y1 = y2;
                                    else if (dy > 2 * dx)
                                        x1 = x2;
                                    else {
                                        x1 = (short) (x2 + ((x1 - x2 < 0) ? -1 : 1)
                                                * Math.min(dx, dy));
                                        y1 = (short) (y2 + ((y1 - y2 < 0) ? -1 : 1)
                                                * Math.min(dx, dy));
                                    }
                                }
                                break;
                            case 2: // end-point 2
                                x2 = x;
                                y2 = y;
                                if (event.isShiftDown()) {
                                    int dx = Math.abs(x2 - x1);
                                    int dy = Math.abs(y2 - y1);
                                    // snap to horizontal, vertical or diagonal
                                    if (dx > 2 * dy)
                                        y2 = y1;
                                    else if (dy > 2 * dx)
                                        x2 = x1;
                                    else {
                                        x2 = (short) (x1 + ((x2 - x1 < 0) ? -1 : 1)
                                                * Math.min(dx, dy));
                                        y2 = (short) (y1 + ((y2 - y1 < 0) ? -1 : 1)
                                                * Math.min(dx, dy));
                                    }
                                }
                                break;
                            default:
                                break;
                        }

                        if (event.isShiftDown()) {
                            // snap to horizontal, vertical or diagonal
                            int dx = Math.abs(x2 - x1);
                            int dy = Math.abs(y2 - y1);
                            if (dx > 2 * dy)
                                y2 = y1;
                            else if (dy > 2 * dx)
                                x2 = x1;
                            else {
                                if (handleIndex == 1) {// moving start point
                                    x1 = (short) (x2 + ((x1 - x2 < 0) ? -1 : 1) * Math.min(dx, dy));
                                    y1 = (short) (y2 + ((y1 - y2 < 0) ? -1 : 1) * Math.min(dx, dy));
                                } else { // moving end point
                                    x2 = (short) (x1 + ((x2 - x1 < 0) ? -1 : 1) * Math.min(dx, dy));
                                    y2 = (short) (y1 + ((y2 - y1 < 0) ? -1 : 1) * Math.min(dx, dy));
                                }
                            }
                        }

                        opData = new byte[8];
                        DataUtil.writeShort(x1, opData, 0);
                        DataUtil.writeShort(y1, opData, 2);
                        DataUtil.writeShort(x2, opData, 4);
                        DataUtil.writeShort(y2, opData, 6);
                        ops = new Operation[1];
                        ops[0] = new Operation(Operation.OP_RESHAPE, session, (agent != null) ? agent.session : null, opData, false);
                    } else if (moving) {
                        opData = new byte[8];

                        // Movement since the last drag event, because moveStart is advanced below.
                        int dx = x - moveStartX;
                        int dy = y - moveStartY;

                        // Results are narrowed to 16 bits when cast to short.
                        DataUtil.writeShort((short) (x1 + dx), opData, 0);
                        DataUtil.writeShort((short) (y1 + dy), opData, 2);
                        DataUtil.writeShort((short) (x2 + dx), opData, 4);
                        DataUtil.writeShort((short) (y2 + dy), opData, 6);

                        ops = new Operation[1];
                        ops[0] = new Operation(Operation.OP_RESHAPE, session, (agent != null) ? agent.session : null, opData, false);

                        moveStartX = x;
                        moveStartY = y;
                    }
                }

                // flag three out of every four drag operations
                if (ops != null && ops.length > 0 && ops[0] != null) {
                    // enabled is set on counter values 0, 1 and 2; on 3 it is left as constructed.
                    if (sendCounter != 3)
                        ops[0].enabled = true;
                    sendCounter = (sendCounter == 3) ? 0 : sendCounter + 1;
                }

                break;

            default:
                ops = super.handleEvent(event);
        }
        return ops;
    }

    /**
     * Returns the class instance represented by this Tool. This always returns
     * LineTool.INSTANCE, since there's just one instance of LineTool.
     */
    public Tool getTemplate() {
        return INSTANCE;
    }

    /** Returns this tools name. */
    public String toString() {
        return LINE_NAME;
    }
}
