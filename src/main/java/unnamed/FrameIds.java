package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * The marks of the chat tool's window (ChatPanel): its icon on the main frame's bar and on the
 * window, a speech bubble.
 */
public class FrameIds {

    public static final Image FRAME_ICON = createIcon();

    private static Image createIcon() {
        BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icon.createGraphics();
        g.setColor(Color.white);
        g.fillRoundRect(1, 2, 14, 9, 4, 4);
        g.fillPolygon(new int[] {4, 8, 4}, new int[] {10, 10, 14}, 3);
        g.setColor(Color.gray);
        g.drawRoundRect(1, 2, 13, 8, 4, 4);
        g.setColor(Color.blue);
        g.drawLine(4, 5, 11, 5);
        g.drawLine(4, 7, 9, 7);
        g.dispose();
        return icon;
    }
}
