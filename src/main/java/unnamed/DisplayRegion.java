package unnamed;

import java.awt.Insets;
import java.awt.Rectangle;

/**
 * Container for the left, top, width and height boundaries for a 2D
 * graphics context (or display/screen/window/frame) and its optional margins
 */
public
class
DisplayRegion
{
    public int displayIndex;
    public Insets margin;
    public Rectangle bounds;

	/**
	 * Read once at class load. A missing key fails class initialisation.
	 */
	private final static String displayText = Messages.getDisplayBundle().getString("displayText");

    public
    DisplayRegion(Rectangle bounds, Insets margin, int displayIndex)
    {
        // Keeps the given objects themselves, so later changes to them show through here.
        this.bounds = bounds;
        this.margin = margin;
        this.displayIndex = displayIndex;
    }

    public
    Rectangle
    getBounds()
    {
        return bounds;
    }

    public
    Insets
    getMargin()
    {
        return margin;
    }

    /**
     * Returns a string representation of the <code>DisplayRegion</code>.
     * @return the string representation.
     */
    public
    String
    toString()
    {
        // For example "<displayText>[1] (1920x1080)". The margin is not included.
        return
            displayText + "[" + displayIndex + "] "
                + "(" + bounds.width + "x" + bounds.height + ")";
    }
}
