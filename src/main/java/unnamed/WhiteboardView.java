package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * Shows one page of the whiteboard, on white, as large as the page's items reach (at least an
 * empty page, at most the size limit). The page shown is set here alone; the frame follows it.
 * The view repaints whenever the model has changed.
 */
public class WhiteboardView extends JPanel implements ActionListener, WhiteboardConstants {

    /** Room left beyond the farthest item, to draw on. */
    private static final int MARGIN = 100;

    private final WhiteboardModel model;
    private Page page;
    private WhiteboardFrame frame;
    private SizeLimit sizeLimit;

    public WhiteboardView(WhiteboardModel model, boolean doubleBuffered) {
        super(null, doubleBuffered);
        this.model = model;
        setBackground(Color.white);
        setOpaque(true);
        setFocusable(true);
        // Tab goes into the text being typed, not to the next component.
        setFocusTraversalKeysEnabled(false);
        model.addActionListener(this);
    }

    public void setFrame(WhiteboardFrame frame) {
        this.frame = frame;
    }

    public void setSizeLimit(SizeLimit sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public WhiteboardModel getModel() {
        return model;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
        revalidate();
        repaint();
        if (frame != null)
            frame.pageShown(page);
    }

    public void actionPerformed(ActionEvent e) {
        if ("PageRemoved".equals(e.getActionCommand()) && e.getSource() == page)
            setPage(model.getPageCount() > 0 ? model.getPage(0) : null);
        else if ("Changed".equals(e.getActionCommand())) {
            revalidate();
            repaint();
        }
    }

    public Dimension getPreferredSize() {
        Dimension size = page != null ? page.getPreferredSize() : new Dimension();
        size = new Dimension(Math.max(size.width + MARGIN, PAGE_WIDTH), Math.max(size.height + MARGIN, PAGE_HEIGHT));
        return sizeLimit != null ? sizeLimit.limit(size) : size;
    }

    /** Brings a point of the page (a caret, say) into sight. */
    public void scrollTo(Point p) {
        scrollRectToVisible(new Rectangle(p.x - MARGIN / 2, p.y - MARGIN / 2, MARGIN, MARGIN));
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (page == null)
            return;
        Graphics2D pageGraphics = (Graphics2D)g.create();
        pageGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        page.paint(pageGraphics);
        pageGraphics.dispose();
    }
}
