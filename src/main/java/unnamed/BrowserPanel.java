package unnamed;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * The panel behind the browser's and the recorder's controls: a light shade running down to the
 * panel's own background.
 */
public class BrowserPanel extends JPanel {

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        Color bottom = getBackground();
        g2.setPaint(new GradientPaint(0, 0, bottom.brighter(), 0, getHeight(), bottom));
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.dispose();
    }
}
