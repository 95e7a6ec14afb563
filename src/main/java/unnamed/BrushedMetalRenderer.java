package unnamed;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Wraps a combo box renderer so the value shown in the closed box is drawn without a background,
 * letting brushed metal show through. Cells of the open list are left as the wrapped renderer made
 * them.
 */
public class BrushedMetalRenderer implements ListCellRenderer {

    private ListCellRenderer renderer;

    public BrushedMetalRenderer(ListCellRenderer renderer) {
        this.renderer = renderer;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        Component c = renderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Index -1 is the value painted in the combo box itself.
        if (c instanceof JComponent)
            ((JComponent) c).setOpaque(index != -1);
        return c;
    }
}
