package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Works out where windows go on the screen: centred on the screen, centred over another
 * component, beside a region, and where a tool tip goes. Every place is kept on the screen's
 * usable area.
 */
public class FontNameResolver {

    /** The location that centres a window of the given size on the screen. */
    public static Point getCenteredLocation(Dimension size) {
        Rectangle screen = getScreenBounds();
        return new Point(screen.x + (screen.width - size.width) / 2,
                         screen.y + (screen.height - size.height) / 2);
    }

    /**
     * The location that centres a window of the given size over the component; on the screen when
     * the component is null or not showing.
     */
    public static Point locationFor(Component c, Dimension size) {
        if (c == null || !c.isShowing())
            return getCenteredLocation(size);
        Point origin = c.getLocationOnScreen();
        Dimension cs = c.getSize();
        return placeTip(size, origin.x + (cs.width - size.width) / 2,
                        origin.y + (cs.height - size.height) / 2, 0, 0);
    }

    /**
     * The location that puts a window of the given size beside the region centred at (x, y) with the
     * given half width and half height, gap pixels away: to its right if it fits on the screen,
     * else to its left, else over it; its top level with the region's top.
     */
    public static Point locationNear(Dimension size, int x, int y, int gap, int halfWidth, int halfHeight) {
        Rectangle screen = getScreenBounds();
        int left;
        if (x + halfWidth + gap + size.width <= screen.x + screen.width)
            left = x + halfWidth + gap;
        else if (x - halfWidth - gap - size.width >= screen.x)
            left = x - halfWidth - gap - size.width;
        else
            left = x - size.width / 2;
        return placeTip(size, left, y - halfHeight, 0, 0);
    }

    /**
     * The location for a tool tip of the given size whose top left corner should be at (x, y),
     * moved as little as needed to keep it marginX pixels inside the screen's left and right edges
     * and marginY pixels inside its top and bottom.
     */
    public static Point placeTip(Dimension size, int x, int y, int marginX, int marginY) {
        Rectangle screen = getScreenBounds();
        x = Math.max(Math.min(x, screen.x + screen.width - size.width - marginX), screen.x + marginX);
        y = Math.max(Math.min(y, screen.y + screen.height - size.height - marginY), screen.y + marginY);
        return new Point(x, y);
    }

    private static Rectangle getScreenBounds() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    }
}
