package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * The marks of the video tool's window (VideoDisplay): its icon on the main frame's bar and on
 * the window, a camera.
 */
public class VideoIds {

    public static final Image FRAME_ICON = createIcon();

    private static Image createIcon() {
        BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icon.createGraphics();
        g.setColor(Color.darkGray);
        g.fillRoundRect(1, 4, 10, 8, 3, 3);
        g.fillPolygon(new int[] {11, 15, 15}, new int[] {8, 5, 11}, 3);
        g.setColor(Color.lightGray);
        g.fillOval(4, 6, 4, 4);
        g.dispose();
        return icon;
    }
}
