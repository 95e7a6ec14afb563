package unnamed;

import java.util.EventObject;

/**
 * A change of a session cache, sent to CacheClients. Type 0: an entry announced or inserted;
 * 1: an entry withdrawn or removed; 2: an entry updated, with the entry it replaced.
 */
public class CacheEvent extends EventObject {

    private int type;
    private CacheEntry entry;
    private CacheEntry oldEntry;

    public CacheEvent(Object source, int type, CacheEntry entry) {
        this(source, type, entry, null);
    }

    public CacheEvent(Object source, int type, CacheEntry entry, CacheEntry oldEntry) {
        super(source);
        this.type = type;
        this.entry = entry;
        this.oldEntry = oldEntry;
    }

    public int getType() {
        return type;
    }

    public CacheEntry getEntry() {
        return entry;
    }

    /** The entry an update replaced, or null. */
    public CacheEntry getOldEntry() {
        return oldEntry;
    }
}
