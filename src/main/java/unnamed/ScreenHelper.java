package unnamed;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

/**
 * The screens of the machine, in the order of GraphicsEnvironment.getScreenDevices.
 */
public class ScreenHelper {

    /** The bounds of each screen, in the shared desktop coordinates. */
    public static Rectangle[] getScreenBounds() {
        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        Rectangle[] bounds = new Rectangle[devices.length];
        for (int i = 0; i < devices.length; i++)
            bounds[i] = devices[i].getDefaultConfiguration().getBounds();
        return bounds;
    }

    /** Each screen as a DisplayRegion: its bounds and the room task bars take at its edges. */
    public static DisplayRegion[] getDisplayRegions() {
        GraphicsDevice[] devices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        DisplayRegion[] regions = new DisplayRegion[devices.length];
        for (int i = 0; i < devices.length; i++) {
            GraphicsConfiguration gc = devices[i].getDefaultConfiguration();
            Insets margin = Toolkit.getDefaultToolkit().getScreenInsets(gc);
            regions[i] = new DisplayRegion(gc.getBounds(), margin, i + 1);
        }
        return regions;
    }
}
