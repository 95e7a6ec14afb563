package unnamed;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ArrowPointer extends BoardItem {
    public static final ArrowPointer INSTANCE = new ArrowPointer();

    /**
     * Offsets from (0, 0) for vertexes.
     */
    public static final int[] X_OFFSETS = {0, 5, 8, 20, 22, 10, 15};
    /**
     * The seven vertices (0,0),(5,15),(8,10),(20,22),(22,20),(10,8),(15,5) mirror about x = y,
     * with the tip at the hotspot (0,0).
     */
    public static final int[] Y_OFFSETS = {0, 15, 10, 22, 20, 8, 5};

    /**
     * Vertexes defining the outline of the pointer.
     */
    public static final Polygon OUTLINE =
            new Polygon(X_OFFSETS, Y_OFFSETS, 7);

    public Point position = new Point(0, 0); /* hotspot in local coords */
    public String label;

    public Object clone() {
        ArrowPointer m = (ArrowPointer) super.clone();
        m.position = new Point(position);
        return m;
    }

    public int getType() {
        return 12;
    }

    public void draw(Graphics2D g) {
        // NOP
    }

    public void drawHandles(Graphics2D g) {
    }

    public int getDataSize() {
        return 4;
    }

    /**
     * Writes data needed to recreate the bound resource on other peers.
     */
    public void writeData(DataOutputStream out)
            throws IOException {

        // writeShort keeps only the low 16 bits, so coordinates outside -32768..32767 do not
        // round-trip. The order must match readData.
        out.writeShort(position.x);
        out.writeShort(position.y);
    }

    public void readData(DataInputStream in)
            throws IOException {

        // On each axis where the hotspot moved in the positive direction, lastPoint moves to the
        // far edge of the handle rectangle. Otherwise it is the new hotspot.
        Point oldOtherStep = new Point(position);
        position.setLocation(in.readShort(), in.readShort());

        getBounds();

        Point newOtherStep = new Point(position);

        if (oldOtherStep.x < position.x) {
            newOtherStep.x = position.x + bounds.width;
        }
        if (oldOtherStep.y < position.y) {
            newOtherStep.y = position.y + bounds.height;
        }

        lastPoint = newOtherStep;

        refreshBounds();
    }

    /**
     * @return the outline translated by p.
     */
    public Polygon getOutline(Point p) {
        // Built fresh on each call so translating it never moves the shared OUTLINE.
        Polygon op = new Polygon(X_OFFSETS, Y_OFFSETS, X_OFFSETS.length);

        if (p != null) {
            op.translate(p.x, p.y);
        }

        return op;
    }

    /**
     * The outline bounds are 22x22, and grow(1,1) in getBounds makes them 24x24. Starting at
     * position minus 1 covers that border.
     */
    public void refreshBounds() {
        // NB: Don't forget the border !!
        super.setBounds(position.x - 1, position.y - 1, bounds.width, bounds.height);
    }

    /**
     * NB: Keep track of the hotspot position, not the
     * anchor.
     */
    public void move(int dx, int dy) {
        position.translate(dx, dy);
        lastPoint.translate(dx, dy);
        refreshBounds();
    }

    public boolean hitTest(int x, int y) {
        // Convert coords relative to the hotspot
        Point local = new Point(x - position.x, y - position.y);

        // The point is made relative to the hotspot so the untranslated OUTLINE can be tested
        // directly.
        return OUTLINE.contains(local);
    }

    public Rectangle getBounds() {
        // This is computed only while the width is 0. Later calls return the same rectangle and
        // never move it to a new position.
        if (bounds.width == 0) {
            bounds = new Rectangle(OUTLINE.getBounds());
            bounds.setLocation(position.x, position.y);
            bounds.grow(1, 1); // add a border
        }

        return bounds;
    }

    public Cursor getCursor() {
        return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    }

    public boolean isResizable() {
        return false;
    }

    public boolean isConnectable() {
        return false;
    }

    public BoardItem getTemplate() {
        return INSTANCE;
    }

    public String toString() {
        return BoardItem.POINTER_NAME;
    }
}
