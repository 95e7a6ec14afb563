package unnamed;

/**
 * Takes the changes of a session cache: SapListener reports the announcements and deletions it
 * receives, SessionCache the entries it inserts, removes and updates (see CacheEvent).
 */
public interface CacheClient {

    void handleChange(CacheEvent event);
}
