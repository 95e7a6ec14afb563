package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

/**
 * The image button of the Mac toolbars: a rounded, shaded box behind the image, darker while
 * pressed or selected.
 */
public class AquaNavigationButton extends ButtonBase {

    public AquaNavigationButton() {
        this(true, null);
    }

    public AquaNavigationButton(boolean fitText) {
        this(fitText, null);
    }

    public AquaNavigationButton(boolean fitText, Image image) {
        super(fitText, image, null);
    }

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        return new Dimension(Math.max(d.width + 4, 26), Math.max(d.height, 22));
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int w = getWidth() - 1;
        int h = getHeight() - 1;
        boolean down = (pressed && mouseOver) || selected;
        Color top = down ? new Color(170, 170, 170) : new Color(250, 250, 250);
        Color bottom = down ? new Color(200, 200, 200) : new Color(215, 215, 215);
        g2.setPaint(new GradientPaint(0, 0, top, 0, h, bottom));
        g2.fillRoundRect(0, 0, w, h, 8, 8);
        g2.setColor(isEnabled() ? new Color(120, 120, 120) : new Color(180, 180, 180));
        g2.drawRoundRect(0, 0, w, h, 8, 8);
        g2.dispose();
        paintImage(g);
    }
}
