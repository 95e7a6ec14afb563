package unnamed;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import javax.swing.GrayFilter;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * An image button drawn by the client itself. It is a push button that sends its command to its
 * button listeners, or, once an item listener is added, a toggle button that is selected and
 * released by turns. It keeps one image for each state (normal, pressed, selected, disabled,
 * rollover) and the state its subclasses paint from.
 */
public class ButtonBase extends JComponent implements ItemSelectable {

    /** Modes: a push button fires actions, a toggle button flips its selection. */
    protected static final int PUSH = 0;
    protected static final int TOGGLE = 1;

    protected Image icon;
    protected Image pressedIcon;
    protected Image selectedIcon;
    protected Image rolloverIcon;
    protected Image disabledIcon;
    protected Image disabledSelectedIcon;

    /** Whether the button paints a background behind its image. */
    protected boolean drawBackground = true;
    /** Whether hovering over the button shows it. */
    protected boolean rolloverEnabled = true;
    protected boolean mouseOver;
    /** The left mouse button went down on the button and is still down. */
    protected boolean pressed;
    /** A press that will fire when released over the button. */
    protected boolean armed;
    /** A toggle button's state. */
    protected boolean selected;
    protected int mode = PUSH;

    protected String text;
    /** Whether the preferred size makes room for the text beside the image. */
    protected boolean fitText;
    private String command = "";
    private ActionListener actionListener;
    private ItemListener itemListener;

    public ButtonBase(boolean fitText, Image image, String text) {
        this.fitText = fitText;
        this.text = text;
        icon = image;
        disabledIcon = image != null ? GrayFilter.createDisabledImage(image) : null;
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public void setImage(Image image) {
        icon = image;
        disabledIcon = image != null ? GrayFilter.createDisabledImage(image) : null;
        repaint();
    }

    public Image getImage() {
        return icon;
    }

    public void setPressedImage(Image image) {
        pressedIcon = image;
    }

    /** The image a toggle button shows while selected. */
    public void setDefaultImage(Image image) {
        selectedIcon = image;
        disabledSelectedIcon = image != null ? GrayFilter.createDisabledImage(image) : null;
    }

    public void setRolloverImage(Image image) {
        rolloverIcon = image;
    }

    public void setHovered(boolean hovered) {
        rolloverEnabled = hovered;
        repaint();
    }

    /** Selects or releases a toggle button without telling its item listeners. */
    public void setPressed(boolean pressed) {
        selected = pressed;
        repaint();
    }

    /** Drops any press in progress and the hover, as when the button's panel goes away. */
    public void release() {
        pressed = false;
        armed = false;
        mouseOver = false;
        repaint();
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void addButtonListener(ActionListener l) {
        actionListener = AWTEventMulticaster.add(actionListener, l);
    }

    public void addItemListener(ItemListener l) {
        mode = TOGGLE;
        itemListener = AWTEventMulticaster.add(itemListener, l);
    }

    public void removeItemListener(ItemListener l) {
        itemListener = AWTEventMulticaster.remove(itemListener, l);
    }

    public Object[] getSelectedObjects() {
        return selected ? new Object[] { this } : null;
    }

    protected void processMouseEvent(MouseEvent e) {
        switch (e.getID()) {
        case MouseEvent.MOUSE_ENTERED:
            mouseOver = true;
            repaint();
            break;
        case MouseEvent.MOUSE_EXITED:
            mouseOver = false;
            repaint();
            break;
        case MouseEvent.MOUSE_PRESSED:
            if (isEnabled() && SwingUtilities.isLeftMouseButton(e)) {
                pressed = true;
                armed = true;
                repaint();
            }
            break;
        case MouseEvent.MOUSE_RELEASED:
            boolean fire = armed && mouseOver && isEnabled();
            pressed = false;
            armed = false;
            repaint();
            if (fire) {
                if (mode == TOGGLE) {
                    selected = !selected;
                    if (itemListener != null)
                        itemListener.itemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this,
                                                                    selected ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
                } else if (actionListener != null) {
                    actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command, e.getModifiers()));
                }
            }
            break;
        }
        super.processMouseEvent(e);
    }

    public Dimension getPreferredSize() {
        int width = icon != null ? icon.getWidth(this) : 0;
        int height = icon != null ? icon.getHeight(this) : 0;
        if (fitText && text != null) {
            FontMetrics fm = getFontMetrics(getFont());
            width += fm.stringWidth(text) + (icon != null ? 4 : 0);
            height = Math.max(height, fm.getHeight());
        }
        return new Dimension(Math.max(width, 0) + 6, Math.max(height, 0) + 6);
    }

    /** The image for the present state. */
    protected Image currentImage() {
        if (!isEnabled())
            return selected && selectedIcon != null ? disabledSelectedIcon : disabledIcon;
        if (pressed && mouseOver && pressedIcon != null)
            return pressedIcon;
        if (selected && selectedIcon != null)
            return selectedIcon;
        if (mouseOver && rolloverEnabled && rolloverIcon != null)
            return rolloverIcon;
        return icon;
    }

    /**
     * Paints a raised box while hovered and a sunken one while pressed or selected, when the
     * background is drawn, then the image.
     */
    protected void paintComponent(Graphics g) {
        boolean down = (pressed && mouseOver) || selected;
        if (drawBackground && isEnabled() && (down || (mouseOver && rolloverEnabled))) {
            Color background = getBackground();
            g.setColor(background != null ? background : Color.lightGray);
            g.fill3DRect(0, 0, getWidth(), getHeight(), !down);
        }
        paintImage(g);
    }

    /** Paints the image and text centred, one pixel down and right while pressed. */
    protected void paintImage(Graphics g) {
        int offset = pressed && mouseOver ? 1 : 0;
        Image image = currentImage();
        int imageWidth = icon != null ? icon.getWidth(this) : 0;
        int textWidth = 0;
        FontMetrics fm = null;
        if (text != null) {
            fm = g.getFontMetrics(getFont());
            textWidth = fm.stringWidth(text) + (icon != null ? 4 : 0);
        }
        int x = (getWidth() - imageWidth - textWidth) / 2 + offset;
        if (image != null)
            g.drawImage(image, x, (getHeight() - image.getHeight(this)) / 2 + offset, this);
        if (fm != null) {
            g.setColor(isEnabled() ? getForeground() : Color.gray);
            g.drawString(text, x + imageWidth + (icon != null ? 4 : 0), (getHeight() - fm.getHeight()) / 2 + fm.getAscent() + offset);
        }
    }
}
