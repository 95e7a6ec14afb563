package unnamed;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * The small triangle that folds a bar away and out again: pointing right while collapsed and down
 * while expanded. A click flips it and tells its toggle listeners.
 */
public class ToggleButton extends JComponent {

    private static final int SIZE = 12;

    private boolean collapsed;
    private ActionListener toggleListener;

    public ToggleButton(boolean collapsed) {
        this.collapsed = collapsed;
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void addToggleListener(ActionListener l) {
        toggleListener = AWTEventMulticaster.add(toggleListener, l);
    }

    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_CLICKED && isEnabled()) {
            collapsed = !collapsed;
            repaint();
            if (toggleListener != null)
                toggleListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "toggle"));
        }
        super.processMouseEvent(e);
    }

    public Dimension getPreferredSize() {
        return new Dimension(SIZE + 4, SIZE + 4);
    }

    public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    protected void paintComponent(Graphics g) {
        int x = (getWidth() - SIZE) / 2 + 2;
        int y = (getHeight() - SIZE) / 2 + 2;
        int n = SIZE - 4;
        g.setColor(isEnabled() ? Color.darkGray : Color.gray);
        if (collapsed)
            g.fillPolygon(new int[] { x, x + n / 2, x }, new int[] { y, y + n / 2, y + n }, 3);
        else
            g.fillPolygon(new int[] { x, x + n, x + n / 2 }, new int[] { y, y, y + n / 2 }, 3);
    }
}
