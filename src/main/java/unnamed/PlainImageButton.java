package unnamed;

import java.awt.Image;

/**
 * An image button with no background: only its image, which changes with the button's state.
 */
public class PlainImageButton extends ButtonBase {

    public PlainImageButton(boolean fitText, Image image) {
        super(fitText, image, null);
        drawBackground = false;
    }
}
