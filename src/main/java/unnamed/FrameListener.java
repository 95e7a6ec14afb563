package unnamed;

/**
 * What the browser tells the web session manager about its frames (viewports): a frame starts
 * showing a URL, a requested page has loaded (with the URLs of its subframes as space-separated
 * pairs of frame name and URL), and a page someone waits for is complete.
 */
public interface FrameListener {
    void onNavigate(String frame, String url);

    void onFrameLoaded(String url, String subFrameUrls, boolean timeCritical);

    void notifyWaiters(String url);
}
