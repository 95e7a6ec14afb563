package unnamed;

import java.util.Hashtable;

/**
 * A table of objects keyed by an int, such as an SSRC or stream id.
 */
public class KeyedTable {
    private Hashtable table = new Hashtable();

    public Object get(int key) {
        return table.get(new Integer(key));
    }

    public Object put(int key, Object value) {
        return table.put(new Integer(key), value);
    }

    public void clear() {
        table.clear();
    }
}
