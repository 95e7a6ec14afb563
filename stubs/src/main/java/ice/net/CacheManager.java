package ice.net;

/**
 * Stand-in for the browser engine's HTTP cache manager (the engine itself is not in this tree).
 * It holds the cache switch: with the cache off, every request asks the server (and any cache on
 * the way) for a fresh answer; with it on, the JDK's response cache, if one is installed, may
 * answer.
 */
public class CacheManager {

    private boolean useCache = true;

    public void useCache(boolean useCache) {
        this.useCache = useCache;
    }

    boolean isUsed() {
        return useCache;
    }
}
