package unnamed;

import java.util.Hashtable;

/**
 * The web cache of the program: CacheEntry2s by URL, the pages the local proxy fetched and the
 * files received from the others. A thread that needs a file still on its way asks for it with
 * requestResource, which waits until the cache holds it complete (or given up); cancelRequests
 * ends such a wait.
 */
public class CacheManager2 {
    private static final Object lock = new Object();
    private static Hashtable entries = new Hashtable();
    /** Requesters waiting in requestResource, with the URL each waits for. */
    private static Hashtable requests = new Hashtable();

    public static CacheEntry2 get(Object url) {
        return url == null ? null : (CacheEntry2)entries.get(url);
    }

    public static void put(String url, CacheEntry2 entry) {
        if (url == null || entry == null)
            return;
        entries.put(url, entry);
        entryChanged();
    }

    public static CacheEntry2 remove(String url) {
        return url == null ? null : (CacheEntry2)entries.remove(url);
    }

    public static void clear() {
        entries.clear();
    }

    /**
     * Waits until the cache holds the URL's entry complete or failed, at most the time given
     * (milliseconds, 0 for no limit), or until cancelRequests is called for the requester. The
     * entry is then read with get.
     */
    public static void requestResource(String url, long timeout, Object requester) {
        long end = System.currentTimeMillis() + timeout;
        synchronized (lock) {
            requests.put(requester, url);
            try {
                while (requests.get(requester) != null) {
                    CacheEntry2 entry = get(url);
                    if (entry != null && (entry.isComplete() || entry.hasFailed()))
                        break;
                    long left = end - System.currentTimeMillis();
                    if (timeout > 0 && left <= 0)
                        break;
                    lock.wait(timeout > 0 ? left : 0);
                }
            } catch (InterruptedException e) {
                // stop waiting
            } finally {
                requests.remove(requester);
            }
        }
    }

    /** Ends the requester's wait in requestResource. */
    public static void cancelRequests(Object requester) {
        synchronized (lock) {
            requests.remove(requester);
            lock.notifyAll();
        }
    }

    /** An entry was added, completed or given up: the requesters look again. */
    static void entryChanged() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
