package unnamed;

/**
 * A drawing tool and the shape it draws: the shared instance stands on the tool bar, a clone of
 * it is the new shape. A new clone is <code>creating</code> until the mouse is released; a
 * selected shape has handles the user drags, numbered by each tool from 1 (0 is none).
 */
public class Tool extends BoardItem {

    /** Tool names shown on the tool bar. */
    public static final String LINE_NAME = Messages.getBundle().getString("wbLineName");
    public static final String FREEHAND_NAME = Messages.getBundle().getString("wbFreehandName");
    public static final String MARKUPPEN_NAME = Messages.getBundle().getString("wbMarkuppenName");
    public static final String ARROWHEAD_NAME = Messages.getBundle().getString("wbArrowName");
    public static final String OVAL_NAME = Messages.getBundle().getString("wbOvalName");
    public static final String ELLIPSE_NAME = Messages.getBundle().getString("wbEllipseName");
    public static final String RECTANGLE_NAME = Messages.getBundle().getString("wbRectangleName");
    public static final String RAISED_RECTANGLE_NAME = Messages.getBundle().getString("wbRaisedRectangleName");
    public static final String FILLED_RECTANGLE_NAME = Messages.getBundle().getString("wbFilledRectangleName");
    public static final String COLOR_PICKER_NAME = Messages.getBundle().getString("wbColorPickerName");

    public boolean creating = true;
    public byte strokeWidth = 1;
    /** Distance in pixels within which a point still hits the shape. */
    public int tolerance = 3;
    /** Handles: the square drawn around a handle point, and the distance that grabs it. */
    public int handleWidth = 6;
    public int handleHeight = 6;
    public int handleOffsetX = 3;
    public int handleOffsetY = 3;
    public int handleTolerance = 5;
    public int handleIndex;

    public int getStrokeWidth() {
        return strokeWidth & 0xff;
    }

    public void setStrokeWidth(byte strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /** Computes the bounds from the shape's own coordinates. */
    public void updateBounds() {
    }

    /** Whether the shape is drawn filled. */
    public boolean isFilled() {
        return false;
    }

    /** The handle at a point, or 0. */
    public int findHandle(int x, int y) {
        return 0;
    }
}
