/*
 * Sizes and paints a panel of page thumbnails laid out as a grid. getPreferredSize takes the first
 * child's preferred size as the cell size and compares the grid against the page size from the
 * view context. It then adds columns or rows until the grid fits, keeping the scroll bar unit
 * increments equal to one cell. paintToBuffer draws the background and each child meeting the clip
 * into a reusable offscreen image. setViewContext must be called before sizing, and children must
 * be PageThumbnails.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import prineto.util.OS;

public class PageGridPanel extends JPanel
{
    private static final boolean debug = false ;
    
    private PageViewContext viewContext;
    private boolean unitIncrementSet;
    private boolean titled;
    /**
     * Reused between paints; it is replaced only when the clip grows beyond its width or height,
     * never shrunk.
     */
    private BufferedImage buffer;

    public PageGridPanel()
    {     
         if (OS.isBrushedMetal())
            {
            setBackground(Color.lightGray);
            }
         else if (OS.isWindowsXPTheme())
            {
            setBackground(new Color(239,235,222));
            }
         else
             setBackground(ColorUtil.getDefaultBackground(this));
    }
    
    public void setTitled(boolean titled)
        {
            this.titled = titled;
        }

    public void setViewContext(PageViewContext viewContext)
    {
        this.viewContext = viewContext;
    }
    
    // Paints the background and the child components into an offscreen buffer
    private void paintToBuffer(Rectangle clipBounds)
    {
        if (clipBounds == null)
        {
            clipBounds = new Rectangle(getSize());
        }
        
        if (buffer == null || clipBounds.width > buffer.getWidth() || 
                clipBounds.height > buffer.getHeight())
        {
            if (buffer != null)
            {
                buffer.flush();
            }
            buffer = new BufferedImage(clipBounds.width, clipBounds.height, 
                    BufferedImage.TYPE_INT_ARGB);
        }
        Graphics b2 = buffer.getGraphics();
        // Translating by the clip origin puts the clip's top-left at the buffer's (0,0), so the
        // buffer only needs to be as large as the clip.
        b2.translate(-clipBounds.x, -clipBounds.y);
        b2.clipRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
        b2.setColor(getBackground());
        b2.fillRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
        Component[] components = getComponents();
        for (int i = 0; i < components.length; i++)
        {
            Rectangle cb = components[i].getBounds();
            if (clipBounds.intersects(cb))
            {
                // Each child gets its own graphics copy, translated to its bounds and set to its
                // font and colours, and disposed in finally even if painting fails.
                Graphics d2 = b2.create();
                try
                {
                    d2.translate(cb.x, cb.y);
                    d2.clipRect(0, 0, cb.width, cb.height);
                    d2.setFont(components[i].getFont());
                    d2.setColor(components[i].getForeground());
                    if (d2 instanceof Graphics2D)
                    {
                        ((Graphics2D) d2).setBackground(components[i].getBackground());
                    }
                    components[i].paint(d2);
                }
                finally
                {
                    d2.dispose();
                }
            }
        }
        b2.dispose();
    }
    
    public Dimension getPreferredSize()
    {
        Component[] components = getComponents();
        int size = components.length;
        int columns = 0, rows = 0, newRows, dropWidth, dropHeight;
        int height = super.getPreferredSize().height, width = super.getPreferredSize().width;
        int yBlank = getInsets().top + getInsets().bottom;
        int xBlank = getInsets().left + getInsets().right;

        // viewContext is read before the empty check, so it must be set even when there are no
        // thumbnails.
        int internalHeight = viewContext.getPageSize().height;
        int internalWidth  = viewContext.getPageSize().width;
        
        // Initial check for size
        if (size == 0) return getMinimumSize();
        PageThumbnail tn = (PageThumbnail) components[0];
        int thumbHeight = components[0].getPreferredSize().height;
        int thumbWidth  = components[0].getPreferredSize().width;

        // The horizontal increment is set once. The vertical one follows the first thumbnail's
        // height, so one scroll step moves one row.
        int unitIncrement = viewContext.getVerticalScrollBar().getUnitIncrement();
        if (unitIncrementSet == false)
        {
            unitIncrementSet = true;
            viewContext.getHorizontalScrollBar().setUnitIncrement(thumbWidth);
            viewContext.getVerticalScrollBar().setUnitIncrement(thumbHeight);
        }
        else if (unitIncrement != thumbHeight)
        {
            viewContext.getVerticalScrollBar().setUnitIncrement(thumbHeight);
        }

        // Example: page width 500, insets 10 and thumbnail width 120 give 490/120 = 4 columns, and
        // at least one column is kept on a narrow page.
        columns = Math.max((internalWidth-xBlank)/thumbWidth, 1);
        if (size <= columns)
        {
            // one row
            return new Dimension(columns*thumbWidth+xBlank, thumbHeight+yBlank);
        }

        rows = Math.max((internalHeight-yBlank)/thumbHeight, 1);
        if (size <= columns*rows)
        {
            // fits into the visible rows
            height = yBlank;
            // Rows may differ in height, so each row's height is taken from its first thumbnail,
            // at indices 0, columns, 2*columns and so on.
            for (int i = 0; i < size; i += columns)
            {
                height += components[i].getPreferredSize().height;
            }
            return new Dimension(columns*thumbWidth+xBlank, height);
        }

        // If the last thumbnail is as tall as the first, rows are treated as equal height and the
        // grid comes from ceiling division.
        boolean fullThumb = components[size-1].getPreferredSize().height == thumbHeight;
        if (fullThumb)
        {
            // All thumbnails have the same height
            if (viewContext.getLayoutMode() != 31 && rows <= columns)
            {
                // With 10 thumbnails and 2 visible rows, columns becomes 5, widening the grid.
                // Layout mode 31 or more rows than columns adds rows instead.
                columns = size/rows + (size%rows != 0 ? 1:0);
            }
            else 
            {
                rows = size/columns + (size%columns != 0 ? 1:0);
            }
        
            return new Dimension(columns*thumbWidth+xBlank, rows*thumbHeight+yBlank);
        }
        
        height = yBlank;
        for (int i = 0; i < size; i += columns)
        {
            height += components[i].getPreferredSize().height;
        }
        
        if (height <= internalHeight)
        {
            // Everything will fit without dropping thumbnails            
            return new Dimension(columns * thumbWidth + xBlank, height);
        }

        // Widen one column at a time, re-summing row heights, until the grid fits the visible
        // height or all thumbnails share one row.
        if (viewContext.getLayoutMode() != 31 && rows <= columns)
        {
            // Add columns until the rows fit into the visible height
            while (height > internalHeight)
            {
                dropHeight = yBlank;
                ++columns;
                for (int i = 0; i < size; i += columns)
                {
                    dropHeight += components[i].getPreferredSize().height;
                }
                height = dropHeight;
                if (columns >= size) break;
            }
            return new Dimension(columns * thumbWidth + xBlank, height);
        }

        // Otherwise add rows one at a time, recompute columns and re-sum the first row's widths
        // until the width fits or each thumbnail has its own row. If the inherited preferred width
        // already fits, the earlier column count is kept.
        while (width > internalWidth)
        {
            // Add rows until the columns fit into the visible width
            dropWidth = xBlank;
            newRows = ++rows;
            columns = size/newRows + (size%newRows != 0 ? 1:0);
            for(int i = 0; i < columns; i++)
                dropWidth += components[i].getPreferredSize().width;
            width = dropWidth;
            if (rows >= size) break;
        }
        dropHeight = yBlank;
        for (int i = 0; i < size; i += columns)
        {
            dropHeight += components[i].getPreferredSize().height;
        }
        return new Dimension(width, dropHeight);

    }

    public Dimension getMinimumSize()
    {
        Component[] components = getComponents();
        if (components.length == 0) 
            return new Dimension(super.getPreferredSize().width, titled ? 99 : 94);
        PageThumbnail tn = (PageThumbnail) components[0];
        // The minimum is one thumbnail plus the panel's insets, with the thumbnail's own insets
        // added vertically.
        int height = tn.getInsets().top + tn.getInsets().bottom + getInsets().top + getInsets().bottom;
        int width = getInsets().left + getInsets().right;
        return new Dimension(width + components[0].getPreferredSize().width, height + components[0].getPreferredSize().height);
    }
    
    private static void discard(Object o) {}
}
