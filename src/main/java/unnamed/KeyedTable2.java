package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A table of objects keyed by two ints, such as (ssrc, id) or (stream, sequence). A byte or short
 * key is widened with its sign, so it finds the same entry when it comes back as an int from
 * keys().
 */
public class KeyedTable2 {
    private Hashtable table = new Hashtable();

    private static Long key(int a, int b) {
        return new Long(((long) a << 32) | (b & 0xffffffffL));
    }

    public synchronized Object get(int a, int b) {
        return table.get(key(a, b));
    }

    public synchronized Object put(int a, int b, Object value) {
        return table.put(key(a, b), value);
    }

    public synchronized Object remove(int a, int b) {
        return table.remove(key(a, b));
    }

    /**
     * The keys as flat pairs: a0, b0, a1, b1, ...
     */
    public synchronized int[] keys() {
        int[] res = new int[table.size() * 2];
        int i = 0;
        for (Enumeration e = table.keys(); e.hasMoreElements(); i += 2) {
            long k = ((Long) e.nextElement()).longValue();
            res[i] = (int) (k >> 32);
            res[i + 1] = (int) k;
        }
        return res;
    }

    public synchronized Object[] values() {
        Object[] res = new Object[table.size()];
        int i = 0;
        for (Enumeration e = table.elements(); e.hasMoreElements(); i++) {
            res[i] = e.nextElement();
        }
        return res;
    }

    public synchronized void clear() {
        table.clear();
    }
}
