package unnamed;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * An item holding items: the base of layers and pages. It passes each operation to the item whose
 * key the operation starts with, at any depth, and a CREATE operation for a key it does not hold
 * makes a new item, of the type its data starts with, in the container the operation ends with.
 */
public class Container2 extends BoardItem {

    public Vector items;

    public synchronized boolean addItem(BoardItem item) {
        items.addElement(item);
        return true;
    }

    /** The item with this key in this container or any container inside it, or null. */
    public synchronized BoardItem findItem(Key key) {
        if (items == null) {
            return null;
        }
        for (int i = 0; i < items.size(); i++) {
            BoardItem item = (BoardItem)items.elementAt(i);
            if (key.equals(item.session)) {
                return item;
            }
            if (item instanceof Container2) {
                BoardItem found = ((Container2)item).findItem(key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public boolean applyOperation(Operation op) {
        if (op.start == null || op.start.equals(session)) {
            return super.applyOperation(op);
        }
        BoardItem item = findItem(op.start);
        if (item != null) {
            return item.processOperation(op);
        }
        if (op.opCode != Operation.OP_CREATE || op.data == null || op.data.length == 0) {
            return false;
        }
        BoardItem parent = (op.end == null || op.end.equals(session)) ? this : findItem(op.end);
        BoardItem template = templateFor(op.data[0] & 0xff);
        if (!(parent instanceof Container2) || template == null) {
            return false;
        }
        item = (BoardItem)template.clone();
        item.setup(op.start, parent);
        if (item instanceof Tool) {
            ((Tool)item).creating = false;
        }
        item.processOperation(op);
        return ((Container2)parent).addItem(item);
    }

    /** The shared instance of the item type a CREATE operation names. */
    public static BoardItem templateFor(int type) {
        switch (type) {
            case 1: return FreehandTool.INSTANCE;
            case 2: return LineTool.INSTANCE;
            case 3: return Arrowhead.INSTANCE;
            case 4: return RectangleShape.INSTANCE;
            case 5: return EllipseShape.INSTANCE;
            case 6: return OutlineBoxShape.INSTANCE;
            case 7: return RaisedRectangleShape.INSTANCE;
            case 9: return FilledRectangleShape.INSTANCE;
            case 10: return TextElement.INSTANCE;
            case 12: return TelePointer.INSTANCE;
            case 14: return Layer.INSTANCE;
            case 15: return Page.INSTANCE;
            case 18: return VncImage.instance;
            default: return null;
        }
    }

    /** Grows the bounds to take in a rectangle. */
    public void extendBounds(Rectangle r) {
        Rectangle b = getBounds().union(r);
        setBounds(b.x, b.y, b.width, b.height);
    }

    /** Paints the visible items, the first one lowest. */
    public void draw(Graphics2D g) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            BoardItem item = (BoardItem)items.elementAt(i);
            if (item.isVisible()) {
                item.paint(g);
            }
        }
    }

    /** Size from the page's corner to the far corner of the bounds. */
    public Dimension getPreferredSize() {
        Rectangle b = getBounds();
        return new Dimension(b.x + b.width, b.y + b.height);
    }

    public Object clone() {
        Container2 clone = (Container2)super.clone();
        if (items != null) {
            clone.items = (Vector)items.clone();
        }
        return clone;
    }
}
