package ice.storm;

/**
 * Stand-in for the browser engine's image cache (the engine itself is not in this tree). Pages
 * here are drawn by Swing's HTML views, which load each image afresh and keep none between pages,
 * so nothing is cached and the expiry set changes nothing.
 */
public class ImageCache {

    private static ImageCache instance = new ImageCache();

    public static ImageCache getInstance() {
        return instance;
    }

    /** How long images may be kept, in milliseconds. */
    public void setExpire(long millis) {
    }
}
