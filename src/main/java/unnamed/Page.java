package unnamed;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Vector;

/**
 * A single page of content, holding layers as its items.
 */
public class Page extends Layer {

    /** Shared default instance of Page. */
    public static final Page INSTANCE = new Page();

    /**
     * BACKGROUND and BOTTOM share 0. addItem and isMovableLayer pin only types 0 and
     * LAYER_TYPE_TOP, so a LAYER_TYPE_FOREGROUND layer is placed like a normal one.
     */
    public static final int LAYER_TYPE_BACKGROUND = 0;

    public static final int LAYER_TYPE_NORMAL = 1;

    public static final int LAYER_TYPE_FOREGROUND = 2;

    public static final int LAYER_TYPE_BOTTOM = 0;

    /**
     * 255 is the largest value the one-byte type field written by Layer.writeData can hold.
     */
    public static final int LAYER_TYPE_TOP = 255;

    /**
     * Resolved once, when the class is initialised.
     */
    private static final String DEFAULT_TITLE = Messages.getBundle().getString("untitledTitle");

    private String title;
    private File file;
    private Layer backLayer;
    private Layer foreLayer;
    private Overlay overlay;
    private int state;
    private Vector listeners;

    public Point origin;

    private Dimension preferredSize;
    private boolean sizeStale;

    /**
     * Sets up this page with the specified key and parent.
     */
    public void setup(Key key, BoardItem parent) {
        super.setup(key, parent);
        // readData sets the same state.
        state = 2;
    }

    public int getType() {
        return 15;
    }

    public Object clone() {
        // The back and fore layer references point to the clone's items at the same positions.
        Page clone = (Page)super.clone();
        if (backLayer != null) {
            int pos = items.indexOf(backLayer);
            clone.backLayer = pos != -1 ? (Layer)clone.items.elementAt(pos) : (Layer)backLayer.clone();
        }
        if (foreLayer != null) {
            int pos = items.indexOf(foreLayer);
            clone.foreLayer = pos != -1 ? (Layer)clone.items.elementAt(pos) : (Layer)foreLayer.clone();
        }
        return clone;
    }

    /**
     * Performs the specified operation on this container. If this container
     * cannot perform the operation then <code>false</code> is returned.
     */
    public boolean applyOperation(Operation trans) {
        switch (trans.opCode) {
            case Operation.OP_TITLE://--set title
                // The payload is one length byte (0 to 255) followed by that many UTF-8 bytes, as
                // built by createOperation. Bytes that fail to decode fall back to the platform
                // default charset.
                ByteArrayInputStream in = new ByteArrayInputStream(trans.data);
                int len = in.read() & 0xff;
                byte[] data = new byte[len];
                in.read(data, 0, len);
                String str = null;

                //--try to convert from UTF-8 to Unicode encoding
                try {
                    str = Utf8.decodeUtf8(data);
                } catch (UTFDataFormatException e) {
                    //--encoding is broken
                    str = new String(data);
                }
                setTitle(str);
                return true;
            default:
                return super.applyOperation(trans);
        }
    }

    /**
     * Returns an operation reflecting a change to this container based on
     * the specified initial operation passed here. If this container cannot
     * create the operation, <code>null</code> is returned.
     */
    public Operation buildUpdateOperation(Operation trans) {
        Operation resp = null;
        switch (trans.opCode) {
            case Operation.OP_TITLE://--set title
                // The default title is stored in the field, so later calls and getTitle return it.
                if (title == null) {
                    //--no title set; load from messages
                    title = DEFAULT_TITLE;
                }
                byte[] data = Utf8.encodeUtf8(title);
                int len = storedTitleLength(data);
                ByteArrayOutputStream out = new ByteArrayOutputStream(len + 1);
                out.write(len);
                out.write(data, 0, len);
                resp = new Operation(Operation.OP_TITLE, trans.start,
                    trans.end, out.toByteArray(), false);
                break;
            default:
                resp = super.buildUpdateOperation(trans);
        }
        return resp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getState() {
        return state;
    }

    /**
     * Every listener is notified on each call, even when the state is unchanged.
     */
    public void setState(int state) {
        this.state = state;
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                ((PageListener)listeners.elementAt(i)).onPageUpdated(this);
            }
        }
    }

    public void addListener(PageListener l) {
        if (listeners == null) {
            listeners = new Vector();
        }
        // Adding the same listener twice has no effect.
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(PageListener l) {
        if (listeners == null) {
            return;
        }
        listeners.remove(l);
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public void paint(Graphics2D g) {
        Layer layer;
        //--added to support empty pages
        if (items != null && items.size() > 0) {
            if (backLayer != null) {
                backLayer.draw(g);
            }
            //--internal layers...
            for (int i = 0; i < items.size(); i++) {
                layer = (Layer)items.elementAt(i);
                if (layer != null && layer != backLayer && layer != foreLayer) {
                    if (layer.isVisible()) {
                        layer.draw(g);
                    }
                }
            }
            if (foreLayer != null) {
                foreLayer.draw(g);
            }
        }
        //--now paint overlay
        if (overlay == null || !overlay.isEnabled()) {
            return;
        }
        //--the overlay is drawn without the current scaling
        AffineTransform txform = g.getTransform();
        // With a scale of 2, the overlay graphics gets 0.5, so the overlay keeps its screen size
        // while translation still applies. The copy leaves the transform of g untouched.
        if ((txform.getType() & AffineTransform.TYPE_MASK_SCALE) != 0) {
            Graphics2D overlayG = (Graphics2D)g.create();
            overlayG.scale(1/txform.getScaleX(), 1/txform.getScaleY());
            overlay.draw(overlayG);
            overlayG.dispose();
        } else {
            overlay.draw(g);
        }
    }

    private static int storedTitleLength(byte[] data) {
        int len = Math.min(data.length, 255);
        while (len > 0 && len < data.length && (data[len] & 0xc0) == 0x80) {
            len--;
        }
        return len;
    }

    public int getDataSize() {
        //--length byte plus the encoded title, if present
        int depth = 1;
        if (title != null) {
            depth += storedTitleLength(Utf8.encodeUtf8(title));
        }
        return depth;
    }

    public void writeData(DataOutputStream out) throws IOException {
        //--title (stored using modified UTF-8)
        if (title != null) {
            byte[] data = Utf8.encodeUtf8(title);
            int len = storedTitleLength(data);
            out.write(len);
            out.write(data, 0, len);
        } else {
            out.write(0);
        }
    }

    public void readData(DataInputStream in) throws IOException {
        // A length of 0 leaves the current title unchanged.
        int len = in.read() & 0xff;
        if (len > 0) {
            byte[] data = new byte[len];
            in.readFully(data, 0, len);
            String str = null;
            //--try to convert from UTF-8 to Unicode encoding
            try {
                str = Utf8.decodeUtf8(data);
            } catch (UTFDataFormatException e) {
                //--encoding is broken
                str = new String(data);
            }
            setTitle(str);
        }
        state = 2;
    }

    /**
     * Adds an item to this page.
     */
    public synchronized boolean addItem(BoardItem item) {
        //--only layers allowed
        if (!(item instanceof Layer)) {
            return false;
        }
        Layer toAdd = (Layer)item;
        //--check for existing
        if (items.contains(toAdd)) {
            // An existing background or top layer cannot be re-added. Any other existing layer is
            // removed and reinserted at its group's position.
            if (toAdd.type == LAYER_TYPE_BACKGROUND ||
                    toAdd.type == LAYER_TYPE_TOP) {
                return false;
            }
            items.removeElement(toAdd);
        }
        //--check for separate groups
        int toPos;
        // The background goes to index 0 and the top layer to the end. Others go just below
        // foreLayer if there is one, so with [back, a, fore] a new normal layer lands at index 2.
        if (toAdd.type == LAYER_TYPE_BACKGROUND) {
            backLayer = toAdd;
            toPos = 0;
        } else if (toAdd.type == LAYER_TYPE_TOP) {
            foreLayer = toAdd;
            toPos = items.size();
        } else if (foreLayer != null) {
            toPos = items.size() - 1;
        } else {
            toPos = items.size();
        }
        items.insertElementAt(toAdd, toPos);
        return true;
    }

    /**
     * Moves an existing item to a new position in this page.
     */
    public synchronized int moveItem(BoardItem item, int pos) {
        //--retrieve and preserve old position for undoing
        int oldPos = items.indexOf(item);
        //--only allow movement of movable layers
        if (item == backLayer || item == foreLayer) {
            // The back and fore layers never move, and their current index is returned.
            return oldPos;
        }
        if (oldPos != -1) {
            items.removeElementAt(oldPos);
        }
        // Integer.MAX_VALUE means the top of the movable stack, just below foreLayer.
        if (pos == Integer.MAX_VALUE) {
            if (foreLayer != null) {
                pos = items.size() - 1;
            } else {
                pos = items.size();
            }
        }
        // An item not yet present (oldPos -1) is inserted as well.
        items.insertElementAt(item, pos);
        return oldPos;
    }

    public Layer getForeLayer() {
        return foreLayer;
    }

    public Layer getBackLayer() {
        return backLayer;
    }

    /**
     * Returns whether the specified layer can be moved. Topmost
     * and bottommost layers cannot be moved.
     */
    public boolean isMovableLayer(Layer layer) {
        return (layer != null && layer.type != LAYER_TYPE_BACKGROUND
            && layer.type != LAYER_TYPE_TOP);
    }

    public BoardItem findItemAt(int x, int y) {
        BoardItem found;
        Layer layer;
        // Searched from the last layer down, so the topmost visible layer wins. The back and fore
        // layers are never searched.
        for (int i = items.size() - 1; i >= 0; i--) {
            layer = (Layer)items.elementAt(i);
            //--background and foreground layers are ignored
            if (layer == null || layer == backLayer || layer == foreLayer) {
                continue;
            }
            if (layer.isVisible()) {
                found = layer.findItemAt(x, y);
                //--if found an item inside this layer, return it
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public BoardItem[] findItemsIn(Area area) {
        BoardItem[] found = null;
        Vector list = new Vector();
        Layer layer;
        for (int i = 0; i < items.size(); i++) {
            layer = (Layer)items.elementAt(i);
            if (layer == null || layer == backLayer || layer == foreLayer) {
                continue;
            }
            if (layer.isVisible()) {
                found = layer.findItemsIn(area);
                for (int j = 0; j < found.length; j++) {
                    list.addElement(found[j]);
                }
            }
        }
        found = new BoardItem[list.size()];
        list.copyInto(found);
        return found;
    }

    /**
     * Unlike the find methods, this includes the back and fore layers. It lists only the visible
     * items of visible layers.
     */
    public BoardItem[] getAllItems() {
        BoardItem item;
        Layer layer;
        Vector list = new Vector();
        for (int i = 0; i < items.size(); i++) {
            layer = (Layer)items.elementAt(i);
            if (layer != null) {
                if (layer.isVisible()) {
                    for (int j = 0; j < layer.items.size(); j++) {
                        item = (BoardItem)layer.items.elementAt(j);
                        if (item.isVisible()) {
                            list.addElement(item);
                        }
                    }
                }
            }
        }
        BoardItem[] result = new BoardItem[list.size()];
        list.copyInto(result);
        return result;
    }

    public Dimension getPreferredSize() {
        return computeSize();
    }

    public Dimension computeSize() {
        Dimension maxSize = null;
        Layer elem;

        //--return the preferred size if set and not stale
        if (preferredSize != null && !sizeStale) {
            // A copy is returned so callers cannot alter the cache.
            return (Dimension)preferredSize.clone();
        }
        //--compute preferred size
        else {
            maxSize = new Dimension();
        }

        for (int i = 0; i < items.size(); i++) {
            elem = (Layer)items.elementAt(i);

            //--skip hidden layers, the foreground layer and null items
            if (elem == null || elem == foreLayer || !elem.isVisible()) {
                continue;
            }

            //--get size of element
            Dimension size = elem.getPreferredSize();

            //--check width
            if (size.width > maxSize.width) {
                maxSize.width = size.width;
            }

            //--check height
            if (size.height > maxSize.height) {
                maxSize.height = size.height;
            }
        }

        //--save result
        if (preferredSize == null) {
            // The cache holds its own copy, so the returned maxSize can be changed freely. The
            // background layer counts toward the size, and the foreground layer does not.
            preferredSize = (Dimension)maxSize.clone();
        } else {
            preferredSize.setSize(maxSize);
        }
        sizeStale = false;
        return maxSize;
    }

    public void setBounds(int x, int y, int w, int h) {
        //--for the size cache
        super.setBounds(x, y, w, h);
        // Only setBounds marks the cached size stale in this class.
        sizeStale = true;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File f) {
        file = f;
    }

    /**
     * Returns the default item type for children added to this object.
     */
    public BoardItem getTemplate() {
        return INSTANCE;
    }

    public String toString() {
        return "Page";
    }
}
