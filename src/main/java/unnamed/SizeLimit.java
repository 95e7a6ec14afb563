package unnamed;

import java.awt.Dimension;

/**
 * The largest area, in pixels, that the whiteboard lays a page out at: the view's scrolled area
 * and the page overview keep within it, whatever an item's bounds claim.
 */
public class SizeLimit {

    private final long maxPixels;

    public SizeLimit(int maxPixels) {
        this.maxPixels = maxPixels;
    }

    /** The size itself when its area is within the limit, else the size scaled down to it. */
    public Dimension limit(Dimension size) {
        long area = (long)size.width * size.height;
        if (area <= maxPixels)
            return size;
        double scale = Math.sqrt((double)maxPixels / area);
        return new Dimension((int)(size.width * scale), (int)(size.height * scale));
    }
}
