package unnamed;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that lays itself out again whenever a component is added or removed, as the browser
 * engine swaps the views it renders into this panel.
 */
public class LayoutPanel extends JPanel {

    public LayoutPanel(LayoutManager layout) {
        super(layout);
    }

    protected void addImpl(Component comp, Object constraints, int index) {
        super.addImpl(comp, constraints, index);
        revalidate();
        repaint();
    }

    public void remove(int index) {
        super.remove(index);
        revalidate();
        repaint();
    }
}
