package ice.pilots.html4.swing;

import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Component;

/**
 * Stand-in for the browser engine's Swing component factory (the engine itself is not in this
 * tree), as its document panel and form buttons use it. The stand-in shows pages with Swing's own
 * HTML views, so it makes none.
 */
abstract class TheFactory {

    /** Whether the component's event goes on to normal Swing handling. */
    abstract boolean onComponentEvent(Component c, AWTEvent e);

    /** Fits a new object component into the page's component tree. */
    abstract void checkAwtTree(Component c, ObjectPainter painter);
}
