package unnamed;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.io.File;
import java.util.Vector;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import prineto.nativeinterface.VNCServerNative;

/**
 * Desktop sharing in the whiteboard: the local desktop (x11vnc on the test's display, through the
 * mVNC stand-in) shared on a page arrives in the VNC image item, and the item's data carries the
 * picture to another whiteboard.
 */
public class VncClientTest {

    private static final Rectangle AREA = new Rectangle(700, 500, 96, 64);

    @Before
    public void needsDisplayAndX11vnc() {
        Assume.assumeTrue(System.getenv("DISPLAY") != null && !GraphicsEnvironment.isHeadless());
        boolean found = false;
        String[] path = System.getenv("PATH").split(File.pathSeparator);
        for (int i = 0; i < path.length; i++) {
            found |= new File(path[i], "x11vnc").canExecute();
        }
        Assume.assumeTrue(found);
        Assume.assumeTrue(VNCServerNative.loaded);
    }

    @Test(timeout = 60000)
    public void theDesktopArrivesInTheBoardItem() throws Exception {
        Frame window = new Frame() {
            public void paint(Graphics g) {
                g.setColor(Color.RED);
                g.fillRect(0, 0, 48, 64);
                g.setColor(Color.BLUE);
                g.fillRect(48, 0, 48, 64);
            }
        };
        window.setUndecorated(true);
        window.setBounds(AREA);
        window.setVisible(true);
        final WhiteboardModel model = new WhiteboardModel();
        final Layer layer = (Layer) model.getPage(0).items.elementAt(0);
        try {
            new Robot().waitForIdle();
            Thread.sleep(500);
            final Exception[] failure = new Exception[1];
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        ImageManager.getInstance().share(model, layer, 10, 20);
                    } catch (Exception e) {
                        failure[0] = e;
                    }
                }
            });
            if (failure[0] != null) throw failure[0];
            final VncImage image = (VncImage) layer.items.lastElement();
            assertEquals(18, image.getType());

            // The updates are applied on the event thread; look there until the area has come.
            final int[] seen = new int[2];
            long end = System.currentTimeMillis() + 20000;
            while (seen[0] != 0xFF0000 || seen[1] != 0x0000FF) {
                assertTrue("the desktop did not arrive", System.currentTimeMillis() < end);
                Thread.sleep(200);
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        if (image.image != null) {
                            seen[0] = image.image.getRGB(AREA.x + 20, AREA.y + 30) & 0xFFFFFF;
                            seen[1] = image.image.getRGB(AREA.x + 70, AREA.y + 30) & 0xFFFFFF;
                        }
                    }
                });
            }
            assertEquals(new Rectangle(10, 20, window.getToolkit().getScreenSize().width,
                window.getToolkit().getScreenSize().height), image.getBounds());

            // Another whiteboard made from the page's operations shows the same picture.
            final WhiteboardModel other = new WhiteboardModel();
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    Vector ops = model.pageOperations(model.getPage(0));
                    for (int i = 0; i < ops.size(); i++) {
                        other.apply((Operation) ops.elementAt(i));
                    }
                    VncImage copy = (VncImage) other.findItem(image.session);
                    seen[0] = copy.image.getRGB(AREA.x + 20, AREA.y + 30) & 0xFFFFFF;
                    seen[1] = copy.image.getRGB(AREA.x + 70, AREA.y + 30) & 0xFFFFFF;
                }
            });
            assertEquals(0xFF0000, seen[0]);
            assertEquals(0x0000FF, seen[1]);
        } finally {
            ImageManager.getInstance().release();
            window.dispose();
        }
    }
}
