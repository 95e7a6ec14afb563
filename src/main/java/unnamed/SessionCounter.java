package unnamed;

/**
 * Counts the sessions a session cache holds: it starts from the cache's size and follows the
 * cache's changes, one more for each entry inserted, one less for each removed (SessionPages
 * counts its public sessions this way).
 */
public class SessionCounter implements CacheClient {

    private int count;

    public SessionCounter(SessionCache cache) {
        count = cache.size();
        cache.addListener(this);
    }

    public synchronized void handleChange(CacheEvent event) {
        if (event.getType() == 0) {
            count++;
        } else if (event.getType() == 1) {
            count--;
        }
    }

    public synchronized int getCount() {
        return count;
    }
}
