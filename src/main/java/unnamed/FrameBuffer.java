package unnamed;

import java.util.Hashtable;

/**
 * The web cache (CacheManager2) seen as a table of documents by URL, for a FrameDecoder that
 * reads the pages the proxy fetched or received.
 */
public class FrameBuffer extends Hashtable {
    public synchronized Object get(Object url) {
        return CacheManager2.get(url);
    }
}
