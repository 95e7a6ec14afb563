package unnamed;

import java.awt.Dimension;

import javax.swing.JScrollPane;

/**
 * The scrolled area that a PageGridPanel lays its page thumbnails out in: it tells the grid the
 * size of the visible area and which way the grid may grow (its layout mode is the horizontal
 * scroll bar policy; with HORIZONTAL_SCROLLBAR_NEVER the grid adds rows, else columns).
 */
public class PageViewContext extends JScrollPane {

    public PageViewContext(PageGridPanel grid, int layoutMode) {
        super(grid, VERTICAL_SCROLLBAR_AS_NEEDED, layoutMode);
        grid.setViewContext(this);
    }

    /** The visible part of the grid. */
    public Dimension getPageSize() {
        return getViewport().getExtentSize();
    }

    public int getLayoutMode() {
        return getHorizontalScrollBarPolicy();
    }
}
