package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

/**
 * A small picture of a page, in a PageGridPanel, with the page's title under it when titled.
 * A click on it fires an action ("ShowPage") with the thumbnail as source.
 */
public class PageThumbnail extends JComponent {

    public static final int WIDTH = 120;
    public static final int HEIGHT = 90;

    private final Page page;
    private final boolean titled;
    private final SizeLimit sizeLimit;
    private ActionListener actionListener;

    public PageThumbnail(Page page, boolean titled, SizeLimit sizeLimit) {
        this.page = page;
        this.titled = titled;
        this.sizeLimit = sizeLimit;
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        setToolTipText(new PageItem(page).toString());
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (actionListener != null)
                    actionListener.actionPerformed(new ActionEvent(PageThumbnail.this,
                            ActionEvent.ACTION_PERFORMED, "ShowPage"));
            }
        });
    }

    public Page getPage() {
        return page;
    }

    public void addActionListener(ActionListener listener) {
        actionListener = AWTEventMulticaster.add(actionListener, listener);
    }

    private int titleHeight() {
        return titled ? getFontMetrics(getFont()).getHeight() + 2 : 0;
    }

    public Dimension getPreferredSize() {
        Insets insets = getInsets();
        return new Dimension(WIDTH + insets.left + insets.right,
                HEIGHT + titleHeight() + insets.top + insets.bottom);
    }

    /** The page scaled down to fit the picture, drawn over white in a grey frame. */
    protected void paintComponent(Graphics g) {
        Insets insets = getInsets();
        g.setColor(Color.white);
        g.fillRect(insets.left, insets.top, WIDTH, HEIGHT);
        Dimension size = page.getPreferredSize();
        size = new Dimension(Math.max(size.width, WhiteboardConstants.PAGE_WIDTH),
                Math.max(size.height, WhiteboardConstants.PAGE_HEIGHT));
        if (sizeLimit != null)
            size = sizeLimit.limit(size);
        double scale = Math.min((double)WIDTH / size.width, (double)HEIGHT / size.height);
        Graphics2D pageGraphics = (Graphics2D)g.create(insets.left, insets.top, WIDTH, HEIGHT);
        pageGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        pageGraphics.scale(scale, scale);
        page.paint(pageGraphics);
        pageGraphics.dispose();
        g.setColor(Color.gray);
        g.drawRect(insets.left, insets.top, WIDTH - 1, HEIGHT - 1);
        if (titled) {
            String title = new PageItem(page).toString();
            FontMetrics metrics = g.getFontMetrics();
            g.setColor(getForeground());
            g.drawString(title, insets.left + Math.max(0, (WIDTH - metrics.stringWidth(title)) / 2),
                    insets.top + HEIGHT + 1 + metrics.getAscent());
        }
    }
}
