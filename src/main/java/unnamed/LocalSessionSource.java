package unnamed;

import prineto.client.ClientUtils;

/**
 * The sessions that need no network, for the session directory in offline mode: every id it is
 * asked for resolves to the net-less session, all of whose media stay on this computer.
 */
public class LocalSessionSource {

    private CacheEntry entry;

    /**
     * The entry of the net-less session, made once; null when that session can't be built.
     */
    public CacheEntry lookup(String id) {
        if (entry == null) {
            SessionDescription session = ClientUtils.getNetlessSDP();
            if (session == null) {
                return null;
            }
            entry = new CacheEntry();
            entry.session = session;
            entry.ttl = session.getTtl();
            entry.timestamp = System.currentTimeMillis();
            entry.persistent = true;
            entry.dirty = false;
        }
        return entry;
    }
}
