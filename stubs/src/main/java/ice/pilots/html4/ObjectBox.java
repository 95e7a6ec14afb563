package ice.pilots.html4;

import java.awt.Point;

/**
 * Stand-in for the browser engine's layout box of an embedded object (the engine itself is not in
 * this tree), as the engine's own form buttons use it. The stand-in lays pages out with Swing's
 * HTML views instead, so it makes none.
 */
public abstract class ObjectBox {

    public abstract void invalidate();

    /** Asks for the document to be laid out again. */
    public abstract void reqReflow();

    public abstract boolean checkIfVisible();

    /** Adds the box's position in the document to pt. */
    public abstract void findAbsolutePosition(Point pt);
}
