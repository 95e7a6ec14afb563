package unnamed;

import java.awt.Graphics2D;

/**
 * Drawn over a page, unscaled, while enabled.
 */
public interface Overlay {

    boolean isEnabled();

    void draw(Graphics2D g);
}
