package unnamed;

import java.awt.Color;
import java.awt.Image;

/**
 * The logo in the browser window's corner: an image button whose image is swapped for a busy one
 * while pages load, on the given background.
 */
public class LogoButton extends ButtonBase {

    public LogoButton(Image image, boolean fitText, boolean hovered, boolean drawBackground, Color background) {
        super(fitText, image, null);
        setHovered(hovered);
        this.drawBackground = drawBackground;
        setBackground(background);
    }
}
