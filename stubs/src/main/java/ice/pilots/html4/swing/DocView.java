package ice.pilots.html4.swing;

import ice.pilots.html4.CSSLayout;

import java.awt.Component;

import javax.swing.JScrollBar;

/**
 * Stand-in for the browser engine's document view (the engine itself is not in this tree): the
 * layout, scroll bars and state that its document panel shows. The stand-in shows pages with
 * Swing's own HTML views, so it makes none.
 */
abstract class DocView {

    CSSLayout cssLayout;

    JScrollBar vbar;

    JScrollBar hbar;

    /** A heavyweight panel painted in place of the document panel, or null. */
    Component heavyPanel;

    /** The width the document was last laid out for. */
    int mouseX;

    /** Whether the document may be scrolled to (sx, sy). */
    abstract boolean canScroll(int sx, int sy);
}
