package unnamed;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that paints no background of its own, so the brushed metal of its window shows through.
 */
public class BrushedMetalPanel extends JPanel {

    public BrushedMetalPanel(LayoutManager layout) {
        super(layout);
        setOpaque(false);
    }
}
