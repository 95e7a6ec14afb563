package ice.storm;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Stand-in for the browser engine's lightweight pilot (the engine itself is not in this tree): a
 * pilot that draws itself. Unless it makes a component of its own, the viewport shows one that
 * gives the pilot its size and has it paint.
 */
public abstract class LPilot extends Pilot {

    public abstract void paint(Graphics g);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void setSize(int width, int height);

    public Component createComponent() {
        return new JComponent() {
            protected void paintComponent(Graphics g) {
                LPilot.this.setSize(getSize().width, getSize().height);
                LPilot.this.paint(g);
            }
        };
    }
}
