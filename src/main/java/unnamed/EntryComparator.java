package unnamed;

import java.util.Comparator;

/**
 * Orders session cache entries by session name, ignoring case, for listing them.
 */
public class EntryComparator implements Comparator {

    public int compare(Object a, Object b) {
        String s1 = String.valueOf(((CacheEntry) a).session.name);
        String s2 = String.valueOf(((CacheEntry) b).session.name);
        return s1.compareToIgnoreCase(s2);
    }
}
