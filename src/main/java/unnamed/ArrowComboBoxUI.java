package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

public class ArrowComboBoxUI extends BasicComboBoxUI {
    
    /**
     * Creates the arrow button representing the indicator of the combo box.
     *
     * @see BasicArrowButton
     */
    public JButton createArrowButton() {
        return new BasicArrowButton(BasicArrowButton.SOUTH,
        new Color(208, 208, 208),
        new Color(128, 128, 128),
        new Color(64, 64, 64),
        Color.white);
    }
    
    /**
     * Paint the currently selected value in the specified graphics.
     *
     * @param g The graphics to paint the value with.
     * @param bounds The bounding box of the view area to draw value.
     * @param hasFocus <code>true</code> if this combo box is focused, 
     * <code>false</code> otherwise.
     */
    public void paintCurrentValue(Graphics g,Rectangle bounds,boolean hasFocus) {
        ListCellRenderer renderer = comboBox.getRenderer();
        Component c;
        if (hasFocus && !isPopupVisible(comboBox)) {
            c = renderer.getListCellRendererComponent(
                listBox,
                comboBox.getSelectedItem(),
                -1,
                true,
                false );
        } else {
            c = renderer.getListCellRendererComponent(
                listBox,
                comboBox.getSelectedItem(),
                -1,
                false,
                false );
            c.setBackground(UIManager.getColor("ComboBox.background"));
        }
        c.setFont(comboBox.getFont());
        if (hasFocus && !isPopupVisible(comboBox))
            {
            c.setForeground(listBox.getSelectionForeground());
            c.setBackground(listBox.getSelectionBackground());
        } else {
            if ( comboBox.isEnabled() ) {
                c.setForeground(comboBox.getForeground());
                c.setBackground(comboBox.getBackground());
            } else {
                c.setForeground(UIManager.getColor("ComboBox.disabledForeground"));
                c.setBackground(ColorUtil.getDisabledBackground(c));
            }
        }
        boolean shouldValidate = false;
        if (c instanceof JPanel) {
            shouldValidate = true;
        }
        currentValuePane.paintComponent(g,c,comboBox,bounds.x,bounds.y,
        bounds.width,bounds.height,shouldValidate);
    }
}
