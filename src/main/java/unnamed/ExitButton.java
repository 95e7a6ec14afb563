package unnamed;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;

/**
 * This class is an implementation of a button. The button looks like a close button
 * seen in other applications. The button is implemented using the delegation model by 
 * integrating the addActionListener method.
 * 
 * @see java.awt.event.ActionListener
 */
public class ExitButton
    extends JButton
    implements MouseListener {

  /**
   * The drawn box is 12x11 pixels at the origin. Presses and releases outside it are ignored, even
   * when they fall inside the component.
   */
  private final Rectangle bounds = new Rectangle(0, 0, 12, 11);

  private ActionListener actionListener;

  private boolean pressed;

  /**
   * Creates a new instance of the ExitButton and adds itself as a
   * MouseListener.
   */
  public ExitButton() {
    super();
    addMouseListener(this);
  }

  public Dimension getPreferredSize() {
    // One pixel wider and taller than the box, so 12x11 gives 13x12.
    return new Dimension(bounds.width + 1, bounds.height + 1);
  }

  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  public void paint(Graphics g) {
    // Fill the background.
    g.setColor(getBackground());
    g.fillRect(0, 0, getSize().width, getSize().height);
    // fill the box with a 3D effect.
    g.setColor(new Color(getBackground().getRGB()));
    // The box is drawn raised while not pressed and sunken while pressed.
    g.fill3DRect(0, 0, bounds.width, bounds.height, !pressed);
    // draw the letter x
    int offset = pressed ? 1 : 0;
    g.setColor(Color.black);
    // Each diagonal is drawn twice, one pixel apart horizontally, to give a two-pixel stroke.
    g.drawLine(2 + offset, 2 + offset, bounds.width - 4 + offset, bounds.height - 3 + offset);
    g.drawLine(2 + offset, bounds.height - 3 + offset, bounds.width - 4 + offset, 2 + offset);
    g.drawLine(3 + offset, 2 + offset, bounds.width - 3 + offset, bounds.height - 3 + offset);
    g.drawLine(3 + offset, bounds.height - 3 + offset, bounds.width - 3 + offset, 2 + offset);
  }

  public void mousePressed(MouseEvent event) {
    if (bounds.contains(event.getX(), event.getY())) {
      pressed = true;
      repaint();
    }
  }

  public void mouseReleased(MouseEvent event) {
    if (bounds.contains(event.getX(), event.getY())) {
      // The action fires only if the release is inside the box. Where the press happened is not
      // checked.
      notifyActionListeners(new ActionEvent(this, ActionEvent.ACTION_FIRST, getActionCommand()));
    }
    // Cleared on every release, inside or outside the box, so the button never stays drawn as
    // pressed.
    pressed = false;
    repaint();
  }

  public void mouseClicked(MouseEvent event) {
  }

  public void mouseEntered(MouseEvent event) {
  }

  public void mouseExited(MouseEvent event) {
  }

  /**
   * adds an ActionListener
   * @param al the ActionListener
   */
  public void addActionListener(ActionListener al) {
    // The multicaster chains listeners and stays null until the first add.
    actionListener = AWTEventMulticaster.add(actionListener, al);
  }

  /**
   * removes an ActionListener
   * @param al the ActionListener
   */
  public void removeActionListener(ActionListener al) {
    actionListener = AWTEventMulticaster.remove(actionListener, al);
  }

  /**
   * notifies all ActionListeners
   * @param e the ActionEvent
   */
  public void notifyActionListeners(ActionEvent e) {
    // Null when no listener was added or all were removed.
    if (actionListener != null) {
      actionListener.actionPerformed(e);
    }
  }

  public static void main(String[] args) {
    java.awt.Frame f = new java.awt.Frame("test");
    f.setBackground(Color.lightGray);
    f.add(new ExitButton(), "North");
    f.setBounds(500, 500, 100, 100);
    f.setVisible(true);
  }
}
