package ice.pilots.html4;

import java.awt.Graphics;

/**
 * Stand-in for the browser engine's CSS layout of a document (the engine itself is not in this
 * tree), as the engine's own document panel uses it. The stand-in lays pages out with Swing's HTML
 * views instead, so it makes none.
 */
public abstract class CSSLayout {

    /** Lays the document out for a view of this width and height. */
    public abstract void layout(int width, int height);

    /** Work left after layout, such as placing embedded components. */
    public abstract void postLayout();

    public abstract int getWidth();

    public abstract int getHeight();

    /** Paints the document in document coordinates. */
    public abstract void paint(Graphics g);

    /** Paints the fixed-position parts, which don't scroll. */
    public abstract void paintFixed(Graphics g);
}
