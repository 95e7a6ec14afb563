package unnamed;

import java.awt.Graphics2D;

/**
 * A box drawn filled: the base of the filled rectangle and of the shared desktop image. Being
 * filled, the whole box takes the pointer, not only its outline.
 */
public class FilledBoxShape extends OutlineBoxShape {

    public void draw(Graphics2D g) {
        g.fillRect(left, top, right - left, bottom - top);
    }

    public boolean isFilled() {
        return true;
    }

    public boolean isNearShape(int x, int y) {
        return x >= left - tolerance && x <= right + tolerance
            && y >= top - tolerance && y <= bottom + tolerance;
    }
}
