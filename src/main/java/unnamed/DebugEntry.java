package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * One packet in the repair debug panel: a 10x10 cell coloured by the last thing that happened to
 * the packet (its level, an index into levelNames).
 */
public class DebugEntry extends JComponent {

    public static final String[] levelNames = {
        "loss detected", "NACK received", "NACK suppressed", "NACK sent", "repair sent",
        "repair received", "ignored", "quit", "timeout"
    };

    private static final Color[] levelColors = {
        Color.red, Color.orange, Color.yellow, Color.magenta, Color.cyan,
        Color.green, Color.lightGray, Color.darkGray, Color.black
    };

    /** The name is the packet's; the panel shows it in the entry's tool tip. */
    public DebugEntry(int level, String name) {
        setLevel(level);
    }

    /** A level outside levelNames throws ArrayIndexOutOfBoundsException. */
    public void setLevel(int level) {
        setForeground(levelColors[level]);
        repaint();
    }

    public Dimension getPreferredSize() {
        return new Dimension(10, 10);
    }

    protected void paintComponent(Graphics g) {
        g.setColor(getForeground());
        g.fillRect(0, 0, 9, 9);
    }
}
