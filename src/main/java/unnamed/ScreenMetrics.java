package unnamed;

/**
 * Size of the visible part of the whiteboard page, which texts wrap and page within. The view sets
 * it whenever it changes.
 */
public class ScreenMetrics {

    private static int viewportWidth = 640;
    private static int viewportHeight = 480;

    private ScreenMetrics() {
    }

    public static int getViewportWidth() {
        return viewportWidth;
    }

    public static int getViewportHeight() {
        return viewportHeight;
    }

    public static void setViewportSize(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
    }
}
