package unnamed;

import java.awt.event.InputEvent;
import java.awt.geom.Area;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A container grouping board items.
 */
public class Layer extends Container2 {

    /** Shared default instance of Layer. */
    public static final Layer INSTANCE = new Layer();

    /** The numeric type tag. */
    public int type;

    /**
     * Sets up this layer with the specified key and parent, and an empty
     * list of items.
     */
    public void setup(Key key, BoardItem parent) {
        super.setup(key, parent);
        // Each setup replaces the items with a new empty vector, dropping any earlier items.
        super.items = new Vector();
    }

    /**
     * Returns the type code associated with this object.
     */
    public int getType() {
        return 14;
    }

    public int getDataSize() {
        // Matches writeData, which writes a single byte.
        return 1;
    }

    public void writeData(DataOutputStream out) throws IOException {
        // The type is stored in one byte, so values outside 0 to 255 keep only their low 8 bits.
        out.write(type & 0xff);
    }

    public void readData(DataInputStream in) throws IOException {
        type = in.readUnsignedByte();
    }

    /**
     * Adds an item to this layer.
     */
    public synchronized boolean addItem(BoardItem item) {
        boolean added = true;
        // Re-adding an existing item moves it to the top and returns false. Bounds are extended
        // only for new items.
        if (super.items.contains(item)) {
            super.items.remove(item);
            added = false;
        } else {
            //--add the added item bounds to this layer bounds
            extendBounds(item.getBounds());
        }
        //--stack up
        super.items.addElement(item);
        return added;
    }

    /**
     * Removes an existing item from this layer.
     */
    public synchronized boolean removeItem(BoardItem item) {
        // Bounds are not shrunk when an item is removed.
        return super.items.remove(item);
    }

    /**
     * Moves an existing item to a new position in this layer.
     */
    public synchronized int moveItem(BoardItem item, int pos) {
        //--retrieve and preserve old position for undoing
        int oldPos = super.items.indexOf(item);
        if (oldPos != -1) {
            super.items.removeElementAt(oldPos);
        }
        if (pos == Integer.MAX_VALUE) {
            //--magic number for 'top of stack'
            super.items.addElement(item);
        } else {
            // Any other pos must lie between 0 and the size after removal, or Vector throws
            // ArrayIndexOutOfBoundsException.
            super.items.insertElementAt(item, pos);
        }
        return oldPos;
    }

    public BoardItem findItemAt(int x, int y) {
        BoardItem item;
        // Searched from last to first, so the topmost item wins.
        for (int i = super.items.size() - 1; i >= 0; i--) {
            item = (BoardItem)super.items.elementAt(i);
            if (item.isVisible() && item.hitTest(x, y)) {
                return item;
            }
        }
        return null;
    }

    public BoardItem[] findItemsIn(Area area) {
        BoardItem item;
        Vector list = new Vector();
        for (int i = 0; i < super.items.size(); i++) {
            item = (BoardItem)super.items.elementAt(i);
            // Only items whose bounds lie entirely inside the area are returned.
            if (item.isVisible() && area.contains(item.getBounds())) {
                list.addElement(item);
            }
        }
        BoardItem[] result = new BoardItem[list.size()];
        list.copyInto(result);
        return result;
    }

    public void setBounds(int x, int y, int w, int h) {
        //--clamp a negative origin to zero, shrinking the size
        if (x < 0) {//--left
            // With x = -10 and w = 50 the layer becomes x = 0, w = 40. y and h work the same way.
            w += x;
            x = 0;
        }
        if (y < 0) {//--top
            h += y;
            y = 0;
        }
        super.setBounds(x, y, w, h);
    }

    /**
     * Translates the specified input event to an operation that can be
     * performed on this container. If this container cannot translate the
     * event to an operation, then <code>null</code> is returned.
     * @param e  the input event to translate
     * @return an operation, or <code>null</code> if no operation applies
     */
    public Operation[] handleEvent(InputEvent e) {
        //--layers do not receive events
        return null;
    }

    /**
     * Returns the default item type for children added to this object.
     */
    public BoardItem getTemplate() {
        return INSTANCE;
    }

    public String toString() {
        return "Layer";
    }
}
