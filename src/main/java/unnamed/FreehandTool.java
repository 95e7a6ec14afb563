package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.BitSet;

import prineto.util.OS;

/**
 * The FreehandTool is a Tool to draw curves of arbitrary shapes.
 * 
 */
public class FreehandTool extends Tool {

    public static final FreehandTool INSTANCE = new FreehandTool();
    private static Cursor cursor;
    private final static String cursorImagePath = "prineto/img/wb_freehand_cursor.jbm",
            cursorImagePath16 = "prineto/img/wb_freehand_cursor_16.jbm";

    /**
     * Initial capacity of arays holding points (xPoints and yPoints).
     */
    public static final int DEFAULT_CAPACITY = 100;


    /**
     * Points in this freehand tool.
     */
    public int xPoints[] = new int[DEFAULT_CAPACITY];
    public int yPoints[] = new int[DEFAULT_CAPACITY];

    /**
     * Marks indices whose coordinates were received for that index, from a point update or from
     * readData. Slots filled by copying a neighbouring point stay clear, so a later update for
     * that index may overwrite them.
     */
    private BitSet filledPoints;

    /**
     * Number of points in this freehand tool.
     */
    public int pointCount;

    /**
     * Creates a new empty freehand tool and loads the shared cursor if it is not loaded yet.
     */
    public FreehandTool() {
        filledPoints = new BitSet();
        pointCount = 0;
        try {
            // The cursor is static and loaded once; later instances reuse it.
            if (cursor == null) {
                Dimension d = Toolkit.getDefaultToolkit().getBestCursorSize(32, 32);
                // The 32-pixel image is used only when the platform's best size is exactly 32x32.
                // Otherwise the 16-pixel image is used, with its hotspot at (7, 14).
                if (d.width == 32 && d.height == 32)
                    cursor = Toolkit.getDefaultToolkit().createCustomCursor(
                            ImageLoader.getClassPathImage(cursorImagePath), new Point(16, 16),
                            "freehand_cursor");
                else
                    cursor = Toolkit.getDefaultToolkit().createCustomCursor(
                            ImageLoader.getClassPathImage(cursorImagePath16), new Point(7, 14),
                            "freehand_cursor");
            }
        } catch (Exception e) {
            // On failure the cursor stays null, so getCursor falls back to the Tool cursor and the
            // next constructor tries again.
            System.err.println("Error loading image: " + e);
        }
    }

    /**
     * Returns the type of this tool.
     * 
     * @return the type of this tool.
     *         <li>1 for a FreehandTool.
     * 
     * @see Tool
     */
    public int getType() {
        return 1;
    }

    /**
     * Returns a clone of this freehand tool.
     * 
     * @return Object with a copy of this tools properties.
     * 
     * @see Tool
     */
    public Object clone() {
        // The arrays and bit set are copied, so the clone does not share point storage with this
        // tool.
        FreehandTool o = (FreehandTool) super.clone();
        o.xPoints = (int[]) xPoints.clone();
        o.yPoints = (int[]) yPoints.clone();
        o.filledPoints = (BitSet) filledPoints.clone();
        return o;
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
                // Move the whole shape so that its bounds start at (x, y)
                short x = DataUtil.readShort(op.data, 0);
                short y = DataUtil.readShort(op.data, 2);
                // The shift is the received (x, y) minus the bounds origin. For example, bounds
                // origin (10, 20) and received (15, 18) move every point by (5, -2).
                move(x - bounds.x, y - bounds.y);
            }
                break;

            case Operation.OP_INSERT: {
                short serverIndex = DataUtil.readShort(op.data, 0);
                // A negative index cannot address a slot, so the operation is reported as not
                // applied.
                if (serverIndex < 0)
                    return false;
                short x = DataUtil.readShort(op.data, 2);
                short y = DataUtil.readShort(op.data, 4);

                // Check if this point is added on the tail or in the middle of the point list
                if (pointCount - 1 < serverIndex) {
                    // ensureCapacity allocates serverIndex + DEFAULT_CAPACITY slots, so index
                    // serverIndex fits with room to spare.
                    if (serverIndex >= xPoints.length)
                        ensureCapacity(serverIndex);
                    // Every slot from the current end up to serverIndex gets this point, so
                    // skipped indices are drawn at a received position and not at stale or zero
                    // coordinates. Only serverIndex is marked filled. For example, with 3 points
                    // and index 5, slots 3, 4 and 5 all get (x, y).
                    for (int i = pointCount; i <= serverIndex; ++i) {
                        xPoints[i] = x;
                        yPoints[i] = y;
                    }
                    filledPoints.set(serverIndex);
                    pointCount = serverIndex + 1;
                } else { // Insert in middle of list
                    // Overwrite serverIndex and the unfilled copies after it, stopping at
                    // pointCount or at the next index that holds its own point. For example, with
                    // 0 and 5 filled and 1 to 4 holding copies of point 5, an update for index 2
                    // writes slots 2, 3 and 4 and leaves slot 1 alone.
                    for (int i = serverIndex; i < pointCount && (i == serverIndex || !filledPoints.get(i)); i++) {
                        xPoints[i] = x;
                        yPoints[i] = y;
                    }
                    filledPoints.set(serverIndex);
                }
                updateBounds();
                // pointCount is at least 1 in both branches, because it ends up above a
                // non-negative serverIndex. lastPoint therefore always names the final point.
                lastPoint = new Point(xPoints[pointCount - 1], yPoints[pointCount - 1]);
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
            case Operation.OP_RESHAPE: {
                // When not selected, null is returned, meaning the operation needs no change.
                if (selected) {
                    // handleIndex is one-based, and 0 means no handle is grabbed, so the generic
                    // update is built instead.
                    if (handleIndex <= 0)
                        return super.buildUpdateOperation(op);

                    byte opData[] = new byte[6];
                    // Convert to the zero-based index and send this point's current coordinates.
                    // The 6-byte layout (index, x, y) is the one applyOperation reads, and
                    // coordinates are narrowed to short.
                    short serverIndex = (short) (handleIndex - 1);
                    DataUtil.writeShort(serverIndex, opData, 0);
                    DataUtil.writeShort((short) xPoints[serverIndex], opData, 2);
                    DataUtil.writeShort((short) yPoints[serverIndex], opData, 4);

                    newOp = new Operation(Operation.OP_INSERT, op.start, op.end, opData, false);
                }

            }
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
        if (pointCount > 0) {

            // Use the tool's line thickness
            Stroke oldStroke = g2.getStroke();
            if (OS.isMacintosh())
                g2.setStroke(new BasicStroke(getStrokeWidth(), BasicStroke.CAP_ROUND,
                        BasicStroke.JOIN_ROUND));
            else
                g2.setStroke(new BasicStroke(getStrokeWidth(), BasicStroke.CAP_BUTT,
                        BasicStroke.JOIN_ROUND));
            g2.drawPolyline(xPoints, yPoints, pointCount);

            // Restore the caller's stroke so later drawing on g2 is unaffected.
            g2.setStroke(oldStroke);
        }
    }

    /**
     * Draws the handles (selection markers) on this freehand tool.
     * 
     * @param g2
     *            The Graphics2D object where the tool will be drawn.
     */
    public void drawHandles(Graphics2D g2) {
        for (int i = 0; i < pointCount; ++i)
            g2.fillRect(xPoints[i] - handleOffsetX, yPoints[i] - handleOffsetY, handleWidth,
                    handleHeight);
    }

    /** Returns the size of the properties stored by this tool */
    public int getDataSize() {
        // 3 colour bytes, 1 line type byte, 4 bytes per point and 1 alpha byte, matching
        // writeData. For example, 10 points give 45 bytes.
        return 5 + (pointCount * 4);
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
        // The byte order is RGB, line type, one x/y pair of shorts per point, then alpha last.
        // readData finds alpha only because it follows the points.
        out.write(color.getRed());
        out.write(color.getGreen());
        out.write(color.getBlue());
        out.write(strokeWidth);
        for (int i = 0; i < pointCount; ++i) {
            // writeShort keeps only the low 16 bits of each coordinate.
            out.writeShort(xPoints[i]);
            out.writeShort(yPoints[i]);
        }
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
        // read RGB
        int red = in.read();
        int green = in.read();
        int blue = in.read();

        // read line type (mask)
        byte type = (byte) in.read();
        setStrokeWidth(type);

        // read points
        int count = 0;
        int x;
        int y;
        // No point count is stored, so points are read while at least 4 bytes remain. The single
        // trailing alpha byte is too short to be taken as a coordinate pair.
        while (in.available() >= 4) {
            try {
                x = in.readShort();
                y = in.readShort();
            } catch (EOFException e) {
                break;
            }
            if (count >= xPoints.length)
                ensureCapacity(count);

            xPoints[count] = x;
            yPoints[count] = y;
            filledPoints.set(count);
            // Points are stored from index 0 upward, and pointCount always equals the number read
            // so far.
            pointCount = ++count;
        }
        updateBounds();

        // Data without the trailing alpha byte gives an opaque colour.
        int alpha = 255;
        if (in.available() >= 1)
            alpha = in.read();

        // create color
        setColor(new Color(red, green, blue, alpha));
    }

    /**
     * Returns the Cursor to be used when dragging this freehand tool.
     * 
     * @return The freehand cursor if it could be loaded, otherwise the default tool cursor.
     */
    public Cursor getCursor() {
        if (cursor != null)
            return cursor;
        return super.getCursor();
    }

    /**
     * Determines whether a point is inside this tool.
     * 
     * @param px
     *            X-position of point.
     * @param py
     *            Y-position of point.
     * 
     * @return true if the specified point is inside this freehand tool; false otherwise.
     */
    public boolean hitTest(int px, int py) {
        // Reject early when super.hitTest fails, before testing any segments.
        if (!super.hitTest(px, py))
            return false;

        int width = getStrokeWidth();
        // When pointCount is 0 the loop runs no segments, so the result is false. A single point
        // has no segment and is never hit.
        int x1 = xPoints[0];
        int y1 = yPoints[0];
        int x2;
        int y2;
        for (int i = 1; i < pointCount; ++i) {
            x2 = xPoints[i];
            y2 = yPoints[i];

            // Each consecutive pair of points is tested as one segment using the line thickness
            // and tolerance.
            if (LineTool.isPointNearLine(px, py, x1, y1, x2, y2, width, tolerance))
                return true;

            x1 = x2;
            y1 = y2;
        }
        return false;
    }

    /**
     * Returns the bounding box of this freehand tool, grown by the line thickness.
     * 
     * @return The Rectange of the tool.
     * 
     * @see Tool
     */
    public Rectangle getBounds() {
        // Work on a copy so growing it leaves the rectangle from super.getBounds unchanged.
        Rectangle bounds = (Rectangle) super.getBounds().clone();

        int thickness = getStrokeWidth();
        if (thickness > 1) {
            // Half the stroke, rounded up, extends past the points on each side. Thickness 5 grows
            // the box by 3.
            int grow = (int) Math.ceil(thickness / 2d);
            bounds.grow(grow, grow);
        }

        bounds.grow(1, 1);
        return bounds;
    }

    /**
     * Returns the union of the tool's bounding box and the handles.
     * 
     * @see Tool
     */
    public Rectangle getFullBounds() {
        Rectangle fullBounds = getBounds();
        fullBounds.add(bounds.x - handleOffsetX, bounds.y - handleOffsetY);
        fullBounds
                .add(bounds.x + bounds.width + handleOffsetX, bounds.y + bounds.height + handleOffsetY);
        // Also include the grabbed point's handle. handleIndex is one-based.
        if (handleIndex > 0)
            fullBounds.add(new Rectangle(xPoints[handleIndex - 1] - handleOffsetX,
                    yPoints[handleIndex - 1] - handleOffsetY, handleWidth, handleHeight));

        return fullBounds;
    }

    /**
     * Finds which handle is associated with a point.
     * 
     * @param px
     *            X-position of the point.
     * @param py
     *            Y-position of the point.
     * 
     * @return The one-based index into points where the point lies, or 0 if it's not a handle.
     */
    public int findHandle(int px, int py) {
        // The first point within handleTolerance on both axes wins, so overlapping points resolve
        // to the lowest index. The result is i + 1 so that 0 can mean no handle.
        for (int i = 0; i < pointCount; i++)
            if (Math.abs(xPoints[i] - px) < handleTolerance
                    && Math.abs(yPoints[i] - py) < handleTolerance)
                return i + 1;
        return 0;
    }

    /**
     * Updates the bounds of this freehand shape by calculating it from the current points.
     */
    public void updateBounds() {
        // The Polygon only computes the box around the first pointCount points.
        Polygon polygon = new Polygon(xPoints, yPoints, pointCount);
        Rectangle b = polygon.getBounds();
        // One pixel is added to the coordinate span, so a single point gets a 1x1 box and a
        // horizontal stroke still has height 1.
        b.width++;
        b.height++;

        super.setBounds(b.x, b.y, b.width, b.height);
    }

    /**
     * Invalidates a point in the local coordinate system.
     * 
     * @param px
     *            X-position of the point.
     * @param py
     *            Y-position of the point.
     */
    public void invalidatePoint(int px, int py) {
        invalidate(new Rectangle(px, py, 1, 1));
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
        for (int i = 0; i < pointCount; i++) {
            xPoints[i] += dx;
            yPoints[i] += dy;
        }
        super.move(dx, dy);
    }

    /**
     * Ensures that the point arrays will be at least a certain size.
     * 
     * @param size
     *            The minimum size that the point arrays must have.
     */
    public synchronized void ensureCapacity(int size) {
        // Always reallocates, at size + DEFAULT_CAPACITY slots; size 150 gives 250. Callers
        // compare against the current length first.
        int newX[] = new int[size + DEFAULT_CAPACITY];
        int newY[] = new int[size + DEFAULT_CAPACITY];
        // Copy only valid points, capped by the old length.
        int count = Math.min(pointCount, xPoints.length);
        System.arraycopy(xPoints, 0, newX, 0, count);
        System.arraycopy(yPoints, 0, newY, 0, count);
        xPoints = newX;
        yPoints = newY;
    }

    /**
     * Handles mouse events for this freehand tool.
     * 
     * @param event
     *            The AWT mouse event that should be handled
     * 
     * @return The operation to process, built from the MouseEvent.
     */
    public Operation[] handleEvent(InputEvent event) {
        Operation ops[] = null;
        switch (event.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                MouseEvent me = (MouseEvent) event;
                if (creating) {
                    // Add first point in tool
                    xPoints[0] = me.getX();
                    yPoints[0] = me.getY();
                    pointCount = 1;

                    invalidatePoint(xPoints[0], yPoints[0]);

                    setColor(PaintState.getColor());
                    setStrokeWidth(PaintState.getStrokeWidth());

                    // Build CREATE operation
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    try {
                        // With shift held, the press goes to LineTool, which creates a straight
                        // line. PaintState's colour is set to this tool's colour for that call and
                        // restored afterwards.
                        if (event.isShiftDown()) {
                            // save and set current color before creating the line
                            Color savedColor = PaintState.getColor();
                            PaintState.setColor(color);
                            ops = LineTool.INSTANCE.handleEvent(event);

                            // revert back to the saved in-focus color
                            PaintState.setColor(savedColor);
                        } else {
                            DataOutputStream dos = new DataOutputStream(bout);
                            writeCreateData(dos);

                            ops = new Operation[1];
                            ops[0] = new Operation(Operation.OP_CREATE, session, (agent != null) ? agent.session
                                    : null, bout.toByteArray(), false);
                        }
                    } catch (IOException ex) {
                        System.err.println("FreeHand: Error when building CREATE operation. <"
                                + ex + ">");
                    }

                    pointCount = 0; // prevent drawing the unused contents of the point arrays
                } else if (selected) {
                    // A handle grab takes precedence. Dragging the whole shape starts only when
                    // the press misses every handle but hits the stroke.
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
                if (creating) {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    try {
                        DataOutputStream dos = new DataOutputStream(bout);
                        writeCreateData(dos);

                        ops = new Operation[1];
                        ops[0] = new Operation(Operation.OP_CREATE, session, (agent != null) ? agent.session
                                : null, bout.toByteArray(), false);
                    } catch (IOException ex) {
                        System.err.println("FreeHand: Error when building CREATE operation. <"
                                + ex + ">");
                    }
                } else if (selected) {
                    MouseEvent m = (MouseEvent) event;
                    // Negative pointer coordinates are clamped to 0 before sending.
                    short x = (short) Math.max(m.getX(), 0), y = (short) Math.max(m.getY(), 0);

                    if (handleIndex > 0) {
                        byte opData[] = new byte[6];
                        DataUtil.writeShort((short) (handleIndex - 1), opData, 0);
                        DataUtil.writeShort(x, opData, 2);
                        DataUtil.writeShort(y, opData, 4);
                        ops = new Operation[1];
                        ops[0] = new Operation(Operation.OP_INSERT, session, agent.session, opData, false);
                    } else if (moving) {
                        byte opData[] = new byte[4];
                        // New top-left is the bounds origin plus the pointer movement since the
                        // drag start. For example, bounds.x 100, moveStartX 40 and pointer 55 give
                        // 115.
                        DataUtil.writeShort((short) (bounds.x + x - moveStartX), opData, 0);
                        DataUtil.writeShort((short) (bounds.y + y - moveStartY), opData, 2);

                        ops = new Operation[1];
                        ops[0] = new Operation(Operation.OP_MOVE, session, agent.session, opData, false);
                    }
                }

                // Every release clears the gesture state, and sendCounter restarts its cycle of
                // four.
                creating = false;
                moving = false;
                handleIndex = 0;
                sendCounter = 0;

                break;

            case MouseEvent.MOUSE_DRAGGED:
                me = (MouseEvent) event;
                if (creating) {
                    byte opData[] = new byte[6];
                    // The index sent is the current pointCount, one past the last point applied,
                    // so each drag appends a point. Unlike the selected case, coordinates are not
                    // clamped to 0 here.
                    DataUtil.writeShort((short) pointCount, opData, 0);
                    DataUtil.writeShort((short) me.getX(), opData, 2);
                    DataUtil.writeShort((short) me.getY(), opData, 4);
                    ops = new Operation[1];
                    ops[0] = new Operation(Operation.OP_INSERT, session, agent.session, opData, false);
                } else if (selected) {
                    short x = (short) Math.max(me.getX(), 0), y = (short) Math.max(me.getY(), 0);

                    if (handleIndex > 0) { // dragging a handle

                        byte opData[] = new byte[6];
                        DataUtil.writeShort((short) (handleIndex - 1), opData, 0);
                        DataUtil.writeShort(x, opData, 2);
                        DataUtil.writeShort(y, opData, 4);
                        ops = new Operation[1];
                        ops[0] = new Operation(Operation.OP_INSERT, session, agent.session, opData, false);

                    } else if (moving) { // dragging selection

                        byte opData[] = new byte[4];
                        DataUtil.writeShort((short) (bounds.x + x - moveStartX), opData, 0);
                        DataUtil.writeShort((short) (bounds.y + y - moveStartY), opData, 2);
                        ops = new Operation[1];
                        ops[0] = new Operation(Operation.OP_MOVE, session, agent.session, opData, false);

                        // Advance the drag start so the next drag sends only the movement since
                        // this event.
                        moveStartX = x;
                        moveStartY = y;
                    }
                }
                // flag three out of every four drag operations
                if (ops != null && ops.length > 0 && ops[0] != null) {
                    // enabled is set on counter values 0, 1 and 2, and on 3 it is left as the
                    // constructor set it. Drags one to four therefore give enabled, enabled,
                    // enabled, unchanged.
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
     * FreehandTool.INSTANCE, since there's just one
     * instance of FreehandTool.
     */
    public Tool getTemplate() {
        return INSTANCE;
    }

    /** Returns this tools name. */
    public String toString() {
        return FREEHAND_NAME;
    }
}
