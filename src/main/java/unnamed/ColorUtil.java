package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.SystemColor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicScrollBarUI;

import prineto.util.OS;

/**
 * Swing helpers shared by the client's windows: the menus, bars, boxes and borders they are built
 * from, their default colours, key-stroke text for tool tips, and mouse listeners reaching a whole
 * component tree.
 */
public class ColorUtil {

    public static JMenu createMenu(String text) {
        return new JMenu(text);
    }

    public static JMenuItem createMenuItem(String text) {
        return new JMenuItem(text);
    }

    public static JCheckBoxMenuItem createCheckBoxMenuItem(String text) {
        return new JCheckBoxMenuItem(text);
    }

    public static JToolBar createToolBar() {
        JToolBar toolBar = new JToolBar();
        toolBar.setBorderPainted(false);
        toolBar.setRollover(true);
        return toolBar;
    }

    /**
     * A combo box with the flat arrow button of ArrowComboBoxUI; on a Mac it keeps the native look.
     */
    public static JComboBox createComboBox() {
        JComboBox comboBox = new JComboBox();
        if (!OS.isMacintosh())
            comboBox.setUI(new ArrowComboBoxUI());
        return comboBox;
    }

    public static JSlider createSlider(int orientation, int min, int max, int value) {
        return new JSlider(orientation, min, max, value);
    }

    /** The border around a window's main content. */
    public static Border createBorder() {
        return BorderFactory.createLoweredBevelBorder();
    }

    /** Plain scroll bars with flat arrows, as the combo boxes have; a Mac keeps its own. */
    public static void applyScrollBarUI(JScrollBar scrollBar) {
        if (!OS.isMacintosh())
            scrollBar.setUI(new BasicScrollBarUI());
    }

    /**
     * Text for a key stroke in a tool tip, e.g. "Ctrl+Left"; empty for no key stroke.
     */
    public static String getKeyStrokeText(KeyStroke keyStroke) {
        if (keyStroke == null)
            return "";
        String key;
        if (keyStroke.getKeyCode() == KeyEvent.VK_UNDEFINED)
            key = String.valueOf(keyStroke.getKeyChar());
        else
            key = KeyEvent.getKeyText(keyStroke.getKeyCode());
        String modifiers = InputEvent.getModifiersExText(keyStroke.getModifiers());
        if (modifiers.length() == 0)
            return key;
        return modifiers + "+" + key;
    }

    /** The background of panels in the current look and feel, which components blend into. */
    public static Color getDefaultBackground(Component c) {
        Color color = UIManager.getColor("Panel.background");
        return color != null ? color : SystemColor.control;
    }

    public static Color getDisabledBackground(Component c) {
        Color color = UIManager.getColor("ComboBox.disabledBackground");
        return color != null ? color : getDefaultBackground(c);
    }

    /** Adds the listener to the component and to every component inside it. */
    public static void attachListener(MouseListener listener, Component c) {
        c.addMouseListener(listener);
        if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++)
                attachListener(listener, children[i]);
        }
    }

    /** Removes the listener from the component and from every component inside it. */
    public static void detachListener(MouseListener listener, Component c) {
        c.removeMouseListener(listener);
        if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++)
                detachListener(listener, children[i]);
        }
    }
}
