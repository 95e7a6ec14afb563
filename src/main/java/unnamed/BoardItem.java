package unnamed;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An item on a whiteboard page: a layer, a shape, a text, a pointer. Every item has a key
 * (<code>session</code>) and lives in a container (<code>agent</code>); it changes only through
 * operations addressed to its key, so that all copies of a page stay alike. A CREATE operation
 * (opcode 50) carries the item's type byte followed by its data, which recreates the item in an
 * empty container (see Container2).
 */
public class BoardItem implements Cloneable {

    /** Texts shown for items and in the font description of a text. */
    public static final String POINTER_NAME = Messages.getBundle().getString("wbPointerName");
    public static final String boldText = Messages.getBundle().getString("wbBoldText");
    public static final String italicText = Messages.getBundle().getString("wbItalicText");
    /** {0} font name, {1} size, {2} style words. */
    public static final String formatPattern = Messages.getBundle().getString("wbTextFormat");
    public static final String nullText = Messages.getBundle().getString("wbTextName");

    /** The key of this item; its first value is the stamp of the client that made it. */
    public Key session;
    /** The container holding this item. */
    public BoardItem agent;
    public Rectangle bounds = new Rectangle();
    public Color color = Color.black;
    /** Set by operation 71; each item reads its own bits. */
    public byte flags;
    public boolean visible = true;
    public boolean selected;
    /** True while the item takes the keyboard, as a text being edited. */
    public boolean active;
    /** A selected item being dragged, and the pointer position the next move is measured from. */
    public boolean moving;
    public short moveStartX;
    public short moveStartY;
    /** Counts drag events 0 to 3; three of every four drag operations are marked enabled. */
    public int sendCounter;
    /** The point to keep in view: the caret of a text, the last point drawn, the pointer. */
    public Point lastPoint = new Point();

    public void setup(Key session, BoardItem agent) {
        this.session = session;
        this.agent = agent;
    }

    /** The type byte that starts the item's CREATE data. */
    public int getType() {
        return 0;
    }

    /** Number of bytes writeData writes. */
    public int getDataSize() {
        return 0;
    }

    public void writeData(DataOutputStream out) throws IOException {
    }

    public void readData(DataInputStream in) throws IOException {
    }

    /** CREATE data: the type byte, then the item's data. */
    public void writeCreateData(DataOutputStream out) throws IOException {
        out.write(getType());
        writeData(out);
    }

    public void readCreateData(DataInputStream in) throws IOException {
        in.read();
        readData(in);
    }

    /** Takes an operation addressed to this item; items that order their operations override it. */
    public boolean processOperation(Operation op) {
        return applyOperation(op);
    }

    /**
     * Applies an operation to this item. Here: 50 (CREATE data), 59 (move the top left corner
     * to two shorts), 71 (flags byte), 72 (RGBA colour). Returns false for others.
     */
    public boolean applyOperation(Operation op) {
        switch (op.opCode) {
            case Operation.OP_CREATE:
                if (op.data == null || op.data.length == 0) {
                    return false;
                }
                try {
                    readCreateData(new DataInputStream(new ByteArrayInputStream(op.data)));
                } catch (IOException e) {
                    System.err.println("Whiteboard error: bad item data <" + e + ">");
                    return false;
                }
                return true;
            case Operation.OP_MOVE:
                move(DataUtil.readShort(op.data, 0) - bounds.x, DataUtil.readShort(op.data, 2) - bounds.y);
                return true;
            case Operation.OP_FLAGS:
                flags = op.data[0];
                return true;
            case Operation.OP_COLOR:
                setColor(new Color(op.data[0] & 0xff, op.data[1] & 0xff, op.data[2] & 0xff, op.data[3] & 0xff));
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the operation that puts back what the given operation changes (the item's state
     * now), or null when there is none.
     */
    public Operation buildUpdateOperation(Operation op) {
        byte[] data;
        switch (op.opCode) {
            case Operation.OP_CREATE:
                ByteArrayOutputStream out = new ByteArrayOutputStream(getDataSize() + 1);
                try {
                    writeCreateData(new DataOutputStream(out));
                } catch (IOException e) {
                    return null;
                }
                data = out.toByteArray();
                break;
            case Operation.OP_MOVE:
                data = new byte[4];
                DataUtil.writeShort((short)bounds.x, data, 0);
                DataUtil.writeShort((short)bounds.y, data, 2);
                break;
            case Operation.OP_FLAGS:
                data = new byte[] {flags};
                break;
            case Operation.OP_COLOR:
                data = new byte[] {(byte)color.getRed(), (byte)color.getGreen(), (byte)color.getBlue(), (byte)color.getAlpha()};
                break;
            default:
                return null;
        }
        return new Operation(op.opCode, op.start, op.end, data, false);
    }

    /** Turns an input event into operations on this item, or null. */
    public Operation[] handleEvent(InputEvent e) {
        return null;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public void setBounds(int x, int y, int w, int h) {
        bounds.setBounds(x, y, w, h);
    }

    /** The whole area the item paints, handles and frames included. */
    public Rectangle getFullBounds() {
        return getBounds();
    }

    public void move(int dx, int dy) {
        bounds.translate(dx, dy);
        lastPoint.translate(dx, dy);
    }

    public boolean hitTest(int x, int y) {
        return getBounds().contains(x, y);
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    /** Paints the item in its colour, with its handles when selected. */
    public void paint(Graphics2D g) {
        g.setColor(color);
        draw(g);
        if (selected) {
            drawHandles(g);
        }
    }

    public void draw(Graphics2D g) {
    }

    public void drawHandles(Graphics2D g) {
    }

    public Cursor getCursor() {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    public Point getCaretLocation() {
        return lastPoint;
    }

    /** Asks for the area to be painted again; the request goes up to the page. */
    public void invalidate(Rectangle r) {
        if (agent != null) {
            agent.invalidate(r);
        }
    }

    public void invalidateArea() {
        invalidate(getFullBounds());
    }

    /** The shared instance new items of this kind are cloned from. */
    public BoardItem getTemplate() {
        return null;
    }

    public Object clone() {
        try {
            BoardItem clone = (BoardItem)super.clone();
            clone.bounds = new Rectangle(bounds);
            clone.lastPoint = new Point(lastPoint);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
