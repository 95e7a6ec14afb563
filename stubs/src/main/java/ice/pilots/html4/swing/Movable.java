package ice.pilots.html4.swing;

/**
 * Stand-in for the browser engine's movable page component (the engine itself is not in this
 * tree): a component that the engine's document panel moves as the page scrolls.
 */
interface Movable {

    /** Places the component for the scroll offset (sx, sy). */
    void syncLocation(int sx, int sy);

    /** Shows or hides the component as its box is visible or not. */
    void applyVisibility();
}
