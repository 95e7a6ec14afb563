/*
 * Maps keys, or plain int indexes, to values in an open-addressed table whose size is a power of
 * two. Each slot's home comes from the top bits of the multiplied hash and its probe step from
 * lower bits. Removed slots become a shared tombstone until a rehash drops them. Inserts,
 * removals, clearing, sealing and snapshots run under monitor_lock when it is non-null, while
 * lookups read the table without it. A one-entry cache, lastNamedAccess, short-cuts repeated
 * lookups by the same key object.
 */
package ice.util.alg;

import ice.debug.Debug;

import java.util.Enumeration;

/**
 Dictionary  container  implemented  as  a hash table (array)
 */

public class HashArray {
    /**
     * Capacity of the table allocated when an insert finds no table.
     */
    private static final int MINIMAL_ALLOCATION_SIZE = 8;
    /**
     * Multiplies every hash before use: the top size_log2 bits of the product give the home slot
     * and lower bits the probe step.
     */
    private static final int HASH_MULTIPLIER = 0x9E3779B9;

    /**
     * A table slot holding a key, its hash and a value; an entry with a null key is addressed by
     * an int index, stored in hash. wasDeleted is set on removal so a cached reference is not
     * reused.
     */
    public static class Entry {
        boolean wasDeleted;
        int hash;
        Object key;
        /**
         * volatile, so a value written by one thread is seen by threads that read it after a
         * lookup that takes no lock.
         */
        public volatile Object value;

        final void initKey(Object key, int hash) {
            this.hash = hash;
            this.key = key;
        }

        public final boolean isIndex() {
            return key == null;
        }

        public final boolean isKey() {
            return key != null;
        }

        public final Object key() {
            return key;
        }

        public final int keyHash() {
            return hash;
        }

        public final int index() {
            return hash;
        }

        /**
         * Called on entryPrototype for every insertion; a subclass overrides it to make the table
         * create entries of its own type.
         */
        protected Entry newEntry() {
            return new Entry();
        }
    }

    /**
     * Tombstone left in a removed slot. It also starts as the prototype and the cache, so by
     * default new entries are plain Entry objects and the first lookup misses the cache.
     */
    private static final Entry DELETED = new Entry();
    /**
     * Null until the first insert or a sized constructor; its length is always a power of two.
     */
    private Entry[] entries_array;
    /**
     * key_count counts live entries; occupied_count counts non-null slots, tombstones included,
     * and drives the 75% resize rule; -1 marks the table sealed.
     */
    private int key_count, occupied_count;
    private Object monitor_lock;
    private Entry entryPrototype = DELETED;
    private Entry lastNamedAccess = DELETED;
    /**
     * Null means equals/hashCode; SysComparator.instance means identity comparison; any other
     * instance supplies both operations.
     */
    private Comparator comparator;

    public HashArray() {
        this(0);
    }

    public HashArray(Object syncLock) {
        this(syncLock, 0);
    }

    public HashArray(int initialSize) {
        monitor_lock = this;
        setupInitialCapacity(initialSize);
    }

    public HashArray(Object syncLock, int initialSize) {
        monitor_lock = syncLock;
        setupInitialCapacity(initialSize);
    }

    private void setupInitialCapacity(int initialSize) {
        // The capacity is the next power of two strictly above initialSize, so 10 gives 16 and 8
        // gives 16; 0 leaves the table unallocated.
        if (initialSize != 0) entries_array = new Entry[1 << (log_2(initialSize) + 1)];
    }

    public void setEntryPrototype(Entry entry) {
        // Only allowed while empty, as stored entries were created and placed under the old
        // setting.
        if (Debug.chk && key_count != 0) throw Debug.bug();
        entryPrototype = entry;
    }

    public void setComparator(Comparator comparator) {
        if (Debug.chk && key_count != 0) throw Debug.bug();
        this.comparator = comparator;
    }

    public final Object synchronizationLock() {
        return monitor_lock;
    }

    public Object setSynchronizationLock(Object syncLock) {
        if (Debug.chk && key_count != 0) throw Debug.bug();
        return (monitor_lock = syncLock);
    }

    public boolean isEmpty() {
        return key_count == 0;
    }

    public int size() {
        return key_count;
    }

    public final boolean isSealed() {
        return occupied_count < 0;
    }

    /**
     * Sealing makes isSealed true, and the Debug.chk checks then reject setValue, clear, removal
     * and insertion.
     */
    public void sealObject() {
        var syncLock = monitor_lock;
        if (syncLock != null) {
            synchronized (syncLock) {
                occupied_count = -1;
            }
        } else occupied_count = -1;
    }

    /**
     * The cache hits only on the very same key object, compared by identity; an equal but distinct
     * key takes the full lookup.
     */
    public Entry getEntry(Object key) {
        var entry = lastNamedAccess;
        if (entry.key != key || entry.wasDeleted) {
            entry = getEntry(getHashCode(key), key, false);
            if (entry != null) {
                // Stores the lookup key in the found entry so the next call with this key object
                // hits the cache.
                entry.key = key;
                lastNamedAccess = entry;
            }
        }
        return entry;
    }

    /**
     * An index lookup passes a null key, so it matches only index entries and never a keyed entry
     * with the same hash.
     */
    public Entry getEntry(int index) {
        return getEntry(index, null, false);
    }

    public final boolean has(Object key) {
        return null != getEntry(key);
    }

    public final boolean has(int index) {
        return null != getEntry(index);
    }

    /**
     * Null means either no entry or a stored null; has tells them apart.
     */
    public final Object get(Object key) {
        var node = getEntry(key);
        return node != null ? node.value : null;
    }

    public final Object get(int index) {
        var node = getEntry(index);
        return node != null ? node.value : null;
    }

    /**
     * Returns the existing entry or inserts one, and caches it either way.
     */
    public Entry ensureEntry(Object key) {
        return lastNamedAccess = ensureEntry(getHashCode(key), key);
    }

    public Entry ensureEntry(int index) {
        return ensureEntry(index, null);
    }

    /**
     * Returns the previous value, which is null for a newly created entry.
     */
    public final Object put(Object key, Object value) {
        var node = ensureEntry(key);
        var oldValue = node.value;
        node.value = value;
        return oldValue;
    }

    public final Object put(int index, Object value) {
        var node = ensureEntry(index);
        var oldValue = node.value;
        node.value = value;
        return oldValue;
    }

    public final void setValue(Object key, Object value) {
        if (Debug.chk && isSealed()) throw Debug.bug();
        // Tries the cache, then a lock-free lookup, and only inserts under the lock when both
        // miss.
        var entry = lastNamedAccess;
        if (entry.key != key || entry.wasDeleted) {
            int hash;
            entry = getEntry(hash = getHashCode(key), key, false);
            if (entry == null) entry = ensureEntry(hash, key);
            entry.key = key;
            lastNamedAccess = entry;
        }
        entry.value = value;
    }

    public final void setValue(int index, Object value) {
        if (Debug.chk && isSealed()) throw Debug.bug();
        var entry = getEntry(index);
        if (entry == null) entry = ensureEntry(index);
        entry.value = value;
    }

    /**
     * Returns the removed value; the removed entry's value is also cleared.
     */
    public Object remove(Object key) {
        return deleteEntry(getHashCode(key), key);
    }

    public Object remove(int index) {
        return deleteEntry(index, null);
    }

    public void clear() {
        if (Debug.chk && isSealed()) throw Debug.bug();
        var syncLock = monitor_lock;
        if (syncLock != null)
            synchronized (syncLock) {
                do_removeAllValues();
            }
        else do_removeAllValues();
    }

    /**
     * Drops the table entirely, so the next insert reallocates at MINIMAL_ALLOCATION_SIZE.
     */
    private void do_removeAllValues() {
        entries_array = null;
        key_count = 0;
        occupied_count = 0;
        lastNamedAccess = DELETED;
    }

    public Entry[] getEntries() {
        var syncLock = monitor_lock;
        if (syncLock != null)
            synchronized (syncLock) {
                return do_getEntries();
            }
        else return do_getEntries();
    }

    /**
     * Scans slots from 0 and fills the result from its end, so entries come out in reverse slot
     * order. The scan stops after key_count live entries, and a zero count never reads the table,
     * which may be null.
     */
    private Entry[] do_getEntries() {
        var count = key_count;
        var valueArray = new Entry[count];
        var arr = entries_array;
        int k = 0;
        while (count != 0) {
            var node = arr[k++];
            if (node != null && node != DELETED) {
                valueArray[--count] = node;
            }
        }
        return valueArray;
    }

    public void getKeys(Object[] keys, int offset) {
        var syncLock = monitor_lock;
        if (syncLock != null)
            synchronized (syncLock) {
                do_getKeys(keys, offset);
            }
        else do_getKeys(keys, offset);
    }

    /**
     * Index entries are counted but not copied, so fewer than size() keys may be written starting
     * at offset.
     */
    private void do_getKeys(Object[] keys, int offset) {
        var count = key_count;
        var e = entries_array;
        int k = 0;
        while (count != 0) {
            var node = e[k++];
            if (node != null && node != DELETED) {
                --count;
                if (node.key != null) keys[offset++] = node.key;
            }
        }
    }

    /**
     * Walks a snapshot of entries but reads each value when it is reached. A later value change
     * shows up; an entry removed after the snapshot yields null, since removal clears its value.
     */
    static class ElemEnum implements Enumeration {
        Entry[] entries;
        int pos;

        ElemEnum(Entry[] entries) {
            this.entries = entries;
        }

        public boolean hasMoreElements() {
            return pos != entries.length;
        }

        public Object nextElement() {
            return entries[pos++].value;
        }
    }

    public Enumeration elements() {
        return new ElemEnum(getEntries());
    }

    private Object deleteEntry(int index, Object key_or_null) {
        if (Debug.chk && isSealed()) throw Debug.bug();
        var syncLock = monitor_lock;
        if (syncLock != null)
            synchronized (syncLock) {
                return do_deleteEntry(index, key_or_null);
            }
        else return do_deleteEntry(index, key_or_null);
    }

    private Object do_deleteEntry(int index, Object key) {
        Object oldValue = null;
        var node = getEntry(index, key, /*remove*/true);
        if (null != node) {
            oldValue = node.value;
            node.value = null;
        }
        return oldValue;
    }

    //====================================  Table Helpers  ====================================

    static private int log_2_for_exact_power(int number) {
        // Exponent of a power-of-two capacity; any other input falls to 0.
        switch (number) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
            case 16:
                return 4;
            case 32:
                return 5;
            case 64:
                return 6;
            case 128:
                return 7;
            case 256:
                return 8;
            case 512:
                return 9;
            case 1024:
                return 10;
            case 2048:
                return 11;
            case 4096:
                return 12;
            case 8192:
                return 13;
            case 16384:
                return 14;
            case 32768:
                return 15;
            case 65536:
                return 16;
            case 131072:
                return 17;
            case 262144:
                return 18;
            case 524288:
                return 19;
            case 1048576:
                return 20;
            case 2097152:
                return 21;
            case 4194304:
                return 22;
            case 8388608:
                return 23;
            case 16777216:
                return 24;
            case 33554432:
                return 25;
            case 67108864:
                return 26;
            case 134217728:
                return 27;
            case 268435456:
                return 28;
            case 536870912:
                return 29;
            case 1073741824:
                return 30;
            case 1 << 31:
                return 31;
            default:
                return 0;
        }
    }

    /**
     * Floor of log2 by binary narrowing: for 10, value >> 4 is 0, so only the low steps run; 10 >>
     * 2 = 2 sets bit 1, and 2 & 2 sets bit 0, giving 3. Inputs 0 and 1 give 0.
     */
    private static int log_2(int value) {
        int result = 0;
        int h;
        if ((value >> 4) != 0) {
            if (0 != (h = (value >> 16))) {
                result |= 16;
                value = h;
            }
            if (0 != (h = (value >> 8))) {
                result |= 8;
                value = h;
            }
            if (0 != (h = (value >> 4))) {
                result |= 4;
                value = h;
            }
        }
        if (0 != (h = (value >> 2))) {
            result |= 2;
            value = h;
        }
        if (0 != (value & 2)) result |= 1;
        return result;
    }

    /**
     * The step is forced odd, so with a power-of-two capacity the probe visits every slot before
     * repeating. It uses the bits just below the home-index bits; once 2*log2 exceeds 32 the shift
     * goes negative and the low bits are used with a narrower mask. For capacity 8, shift 26 takes
     * bits 26..28.
     */
    private static int tableLookupStep(int shuffled_key, int mask, int table_size_log2) {
        int shift = 32 - 2 * table_size_log2;
        if (shift >= 0)
            return ((shuffled_key >>> shift) & mask) | 1;
        else
            return (shuffled_key & (mask >>> (-shift))) | 1;
    }

    /**
     * A null key matches only an index entry (null key) of that hash. Tombstones are
     * skipped and only a null slot ends the probe. The 75% load limit keeps at least a quarter of
     * the slots null, so the probe ends.
     */
    private Entry getEntry(int hash, Object key, boolean removeIt) {
        Entry entry;
        var entries = entries_array;
        if (entries != null) {
            int capacity = entries.length;
            int index, step;
            boolean found;
            int size_log2 = log_2_for_exact_power(capacity);
            int shuffled_key = hash * HASH_MULTIPLIER;
            // The home slot comes from the top size_log2 bits of the product.
            index = shuffled_key >>> (32 - size_log2);
            // A match needs a live entry with the same hash; a null key matches only index
            // entries, and other keys match by identity or cmp.
            found = (entry = entries[index]) != null &&
                    (entry == DELETED || entry.hash != hash || (key == null ? entry.key != null : key != entry.key && !cmp(key, entry.key))) == false;

            // A null home slot means the key is absent; otherwise probing continues past
            // tombstones and mismatches.
            if (!found && entry != null) {
                int mask = capacity - 1;
                step = tableLookupStep(shuffled_key, mask, size_log2);
                do {
                    index = (index + step) & mask;
                    entry = entries[index];
                    if (entry == null) break;
                    found = (entry == DELETED || entry.hash != hash || (key == null ? entry.key != null : key != entry.key && !cmp(key, entry.key))) == false;
                } while (!found);
            }
            if (found) {
                if (removeIt) {
                    // The slot becomes a tombstone while occupied_count is left unchanged, as the
                    // slot still ends no probe; wasDeleted invalidates lastNamedAccess.
                    entries[index] = DELETED;
                    key_count--;
                    entry.wasDeleted = true;
                }
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns the first null or tombstone slot on the key's probe path, which suits a fresh table;
     * it does not look for an existing equal key.
     */
    private static int getNewEntryIndex(Entry[] entries, int hash, Object key) {
        int capacity = entries.length;
        int index, step;
        Entry entry;
        int size_log2 = log_2_for_exact_power(capacity);
        int shuffled_key = hash * HASH_MULTIPLIER;
        index = shuffled_key >>> (32 - size_log2);
        var found = (entry = entries[index]) == null || entry == DELETED;
        if (!found) {
            int mask = capacity - 1;
            step = tableLookupStep(shuffled_key, mask, size_log2);
            do {
                index = (index + step) & mask;
                entry = entries[index];
                if (entry == null || entry == DELETED) {
                    break;
                }
            } while (true);
        }
        return index;
    }

    /**
     * Reinserts live entries into a new table, dropping tombstones; the entry objects themselves
     * move, so held references stay valid.
     */
    private static Entry[] rehashTable(int newCapacity, Entry[] oldTable, int entryCount) {
        var newTable = new Entry[newCapacity];
        if (oldTable != null) {
            var n = entryCount;
            int i = 0;
            Entry entry;
            while (n != 0) {
                entry = oldTable[i++];
                if (entry != null && entry != DELETED) {
                    newTable[getNewEntryIndex(newTable, entry.hash, entry.key)] = entry;
                    --n;
                }
            }
        }
        return newTable;
    }

    private Entry ensureEntry(int hash, Object key) {
        if (Debug.chk && isSealed()) throw Debug.bug();
        var syncLock = monitor_lock;
        Entry entry;
        if (syncLock != null)
            synchronized (syncLock) {
                entry = do_ensureEntry(hash, key);
            }
        else entry = do_ensureEntry(hash, key);
        return entry;
    }

    /**
     * Probes like the lookup, but remembers the first tombstone on the path as empty_slot and
     * keeps going to a null slot so an existing equal key further on is still found. found=true
     * means a tombstone will be reused, which leaves occupied_count unchanged and skips the resize
     * check.
     */
    private Entry do_ensureEntry(int hash, Object key) {
        Entry entry;
        int index, step;
        var entries = entries_array;
        int capacity = entries != null ? entries.length : 0;
        boolean found = false;
        int empty_slot = -1;
        Loop:
        {
            if (capacity != 0) {
                int size_log2 = log_2_for_exact_power(capacity);
                int shuffled_key = hash * HASH_MULTIPLIER;
                index = shuffled_key >>> (32 - size_log2);
                if ((entry = entries[index]) != null) {
                    if (entry != DELETED) {
                        if (entry.hash == hash && (key == null ? entry.key == null : key == entry.key || cmp(key, entry.key))) {
                            return entry;
                        }
                    } else {
                        empty_slot = index;
                        found = true;
                    }
                    int mask = capacity - 1;
                    step = tableLookupStep(shuffled_key, mask, size_log2);
                    do {
                        index = (index + step) & mask;
                        if ((entry = entries[index]) == null) {
                            if (empty_slot < 0) empty_slot = index;
                            break;
                        }
                        if (entry != DELETED) {
                            if (entry.hash == hash && (key == null ? entry.key == null : key == entry.key || cmp(key, entry.key))) {
                                return entry;
                            }
                        } else if (empty_slot < 0) {
                            found = true;
                            empty_slot = index;
                        }
                    } while (true);
                    break Loop;
                }
                // The home slot is null, so the new entry goes straight there.
                empty_slot = index;
            }
        }
        if (!found) {
            // Checked only when a null slot would be filled: capacity 8 with 6 occupied gives 24
            // >= 24. An empty capacity of 0 always passes, giving the first table.
            if (occupied_count * 4 >= capacity * 3) { /* * 3/4 = 75% */
                // After resize, there will be no wasted cells
                var newCapacity = key_count * 2 < occupied_count ? capacity : capacity == 0 ? MINIMAL_ALLOCATION_SIZE : 2 * capacity;
                entries_array = entries = rehashTable(newCapacity, entries, key_count);
                occupied_count = key_count;
                // The slot found before the rehash no longer applies to the new table.
                empty_slot = getNewEntryIndex(entries, hash, key);
            }
            occupied_count++;
        }
        // For the base Entry the value starts null, which put and setValue then overwrite.
        entry = entryPrototype.newEntry();
        entry.initKey(key, hash);
        entries[empty_slot] = entry;
        key_count++;
        return entry;
    }

    //  wrappers for hash comparison and hashfunction

    private boolean cmp(Object key, Object key2) {
        // With SysComparator.instance, keys match only by identity, skipping equals entirely.
        return comparator == null ? key.equals(key2) :
                comparator == SysComparator.instance ? key == key2 :
                        comparator.equals(key, key2);
    }

    private int getHashCode(Object key) {
        return comparator == null ? key.hashCode() : comparator.hashCode(key);
    }

}
