package unnamed;

/**
 * A load the browser has going on a thread of its own (a WebSession serving one of its requests
 * through the local proxy, which may wait on the web cache); the browser's Stop cancels it, the
 * request then being answered with an error.
 */
public interface BackgroundTask {
    void cancel();
}
