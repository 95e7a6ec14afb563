package unnamed;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import prineto.app.vnc.VNCServer;
import prineto.nativeinterface.VNCServerNative;

/**
 * The link to the local VNC server (x11vnc on the test's display, started
 * through the mVNC stand-in): handshake with and without a password, and
 * framebuffer updates that, passed on in wire form as the whiteboard does,
 * decode into the pixels on the screen.
 */
public class VncProtocolTest {

    private static final Rectangle AREA = new Rectangle(840, 660, 96, 64);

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
    public void updatesDecodeIntoTheScreensPixels() throws Exception {
        Frame window = new Frame() {
            public void paint(Graphics g) {
                g.setColor(Color.RED);
                g.fillRect(0, 0, 48, 32);
                g.setColor(Color.GREEN);
                g.fillRect(48, 0, 48, 32);
                g.setColor(Color.BLUE);
                g.fillRect(0, 32, 48, 32);
                g.setColor(Color.WHITE);
                g.fillRect(48, 32, 48, 32);
                g.setColor(Color.BLACK);
                g.drawLine(0, 0, 95, 63);
                g.drawString("RFB", 20, 50);
            }
        };
        window.setUndecorated(true);
        window.setBounds(AREA);
        window.setVisible(true);
        VNCServer server = null;
        try {
            Robot robot = new Robot();
            robot.waitForIdle();
            Thread.sleep(500);
            BufferedImage shot = robot.createScreenCapture(AREA);

            server = VNCServer.startLocal(freePort(), null);
            PixelFormat format = server.connect(null);
            assertEquals(Toolkit.getDefaultToolkit().getScreenSize().width, format.width);
            assertEquals(Toolkit.getDefaultToolkit().getScreenSize().height, format.height);

            final Vector updates = new Vector();
            server.start(new ClientListener() {
                public void sendMessage(RFBMessage m) {
                    synchronized (updates) {
                        updates.addElement(m);
                        updates.notifyAll();
                    }
                }
            });
            UpdateRequest request = new UpdateRequest();
            request.incremental = false;
            request.x = AREA.x;
            request.y = AREA.y;
            request.width = AREA.width;
            request.height = AREA.height;
            server.send(request);

            // Paint what arrives, passed through its wire form, until the area is covered.
            int[] screen = new int[format.width * format.height];
            boolean[] covered = new boolean[screen.length];
            long end = System.currentTimeMillis() + 20000;
            while (count(covered, format.width) < AREA.width * AREA.height) {
                RFBMessage m;
                synchronized (updates) {
                    while (updates.isEmpty() && System.currentTimeMillis() < end) {
                        updates.wait(500);
                    }
                    assertFalse("no update covering the area", updates.isEmpty());
                    m = (RFBMessage) updates.remove(0);
                }
                if (m.messageType != 0) continue;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new MessageCodec(format).write(m, new DataOutputStream(bytes));
                RectanglesMessage update = (RectanglesMessage) new MessageCodec(format)
                    .readMessage(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
                for (int i = 0; i < update.rectangles.length; i++) {
                    paint(update.rectangles[i], format, screen, covered);
                }
            }

            assertEquals(0xFF0000, screen[(AREA.y + 5) * format.width + AREA.x + 40] & 0xFFFFFF);
            assertEquals(0x0000FF, screen[(AREA.y + 60) * format.width + AREA.x + 5] & 0xFFFFFF);
            for (int y = 0; y < AREA.height; y++) {
                for (int x = 0; x < AREA.width; x++) {
                    assertEquals("pixel " + x + "," + y, shot.getRGB(x, y) & 0xFFFFFF,
                        screen[(AREA.y + y) * format.width + AREA.x + x] & 0xFFFFFF);
                }
            }
        } finally {
            if (server != null) server.close();
            window.dispose();
        }
    }

    @Test(timeout = 60000)
    public void onlyTheRightPasswordGetsIn() throws Exception {
        int port = freePort();
        VNCServer server = VNCServer.startLocal(port, "s3cret");
        try {
            PixelFormat format = server.connect(null);
            assertEquals(Toolkit.getDefaultToolkit().getScreenSize().width, format.width);

            VNCServer asked = new VNCServer("127.0.0.1", port, null);
            asked.connect(new PasswordSource() {
                public byte[] getPassword() { return "s3cret".getBytes(); }
            });
            asked.close();

            assertRefused(new VNCServer("127.0.0.1", port, "wrong".getBytes()));
            assertRefused(new VNCServer("127.0.0.1", port, null));
        } finally {
            server.close();
        }
    }

    private static void assertRefused(VNCServer server) {
        try {
            server.connect(null);
            fail("connected without the right password");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("authentication failed") >= 0);
        }
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private static int count(boolean[] covered, int width) {
        int n = 0;
        for (int y = AREA.y; y < AREA.y + AREA.height; y++) {
            for (int x = AREA.x; x < AREA.x + AREA.width; x++) {
                if (covered[y * width + x]) n++;
            }
        }
        return n;
    }

    /** Paints a rectangle of the kinds the link asks for into the screen. */
    private static void paint(RectangleHeader r, PixelFormat f, int[] screen, boolean[] covered) {
        switch (r.rectangleType) {
            case 0:
                raw(r.x, r.y, r.width, r.height, ((RawRectangle) r).pixelData, f, screen, covered);
                break;
            case 1: {
                CopyRectangle c = (CopyRectangle) r;
                int[] copy = (int[]) screen.clone();
                for (int y = 0; y < r.height; y++)
                    for (int x = 0; x < r.width; x++)
                        fill(r.x + x, r.y + y, 1, 1, copy[(c.sourceY + y) * f.width + c.sourceX + x], f, screen, covered);
                break;
            }
            case 2: {
                SubrectFillRectangle s = (SubrectFillRectangle) r;
                fill(r.x, r.y, r.width, r.height, rgb(s.backgroundColor, f), f, screen, covered);
                for (int i = 0; i < s.subrects.length; i++)
                    fill(r.x + s.subrects[i].x, r.y + s.subrects[i].y, s.subrects[i].width,
                        s.subrects[i].height, rgb(s.subrects[i].backgroundColor, f), f, screen, covered);
                break;
            }
            case 4: {
                SubrectFillRectangleV2 s = (SubrectFillRectangleV2) r;
                fill(r.x, r.y, r.width, r.height, rgb(s.backgroundColor, f), f, screen, covered);
                for (int i = 0; i < s.subrects.length; i++)
                    fill(r.x + s.subrects[i].x, r.y + s.subrects[i].y, s.subrects[i].width,
                        s.subrects[i].height, rgb(s.subrects[i].backgroundColor, f), f, screen, covered);
                break;
            }
            case 5: {
                TileRectangle[] tiles = ((TileRectangle) r).children;
                int background = 0, foreground = 0;
                for (int i = 0; i < tiles.length; i++) {
                    TileRectangle t = tiles[i];
                    int x = r.x + t.x, y = r.y + t.y;
                    if ((t.subEncoding & 1) != 0) {
                        raw(x, y, t.width, t.height, t.pixelData, f, screen, covered);
                        continue;
                    }
                    if ((t.subEncoding & 2) != 0) background = rgb(t.backgroundColor, f);
                    if ((t.subEncoding & 4) != 0) foreground = rgb(t.foregroundColor, f);
                    fill(x, y, t.width, t.height, background, f, screen, covered);
                    for (int k = 0; (t.subEncoding & 8) != 0 && k < t.children.length; k++) {
                        TileRectangle s = t.children[k];
                        if ((t.subEncoding & 16) != 0) foreground = rgb(s.foregroundColor, f);
                        fill(x + s.x, y + s.y, s.width, s.height, foreground, f, screen, covered);
                    }
                }
                break;
            }
            default:
                fail("unexpected encoding " + r.rectangleType);
        }
    }

    private static void raw(int x0, int y0, int w, int h, byte[] data, PixelFormat f, int[] screen, boolean[] covered) {
        int n = f.bitsPerPixel / 8;
        for (int i = 0; i < w * h; i++) {
            int pixel = 0;
            for (int b = 0; b < n; b++) {
                int v = data[i * n + b] & 0xFF;
                pixel = f.bigEndian ? (pixel << 8) | v : pixel | (v << (8 * b));
            }
            fill(x0 + i % w, y0 + i / w, 1, 1, rgb(pixel, f), f, screen, covered);
        }
    }

    private static int rgb(int pixel, PixelFormat f) {
        return (((pixel >> f.redShift) & f.redMax) * 255 / f.redMax) << 16
            | (((pixel >> f.greenShift) & f.greenMax) * 255 / f.greenMax) << 8
            | (((pixel >> f.blueShift) & f.blueMax) * 255 / f.blueMax);
    }

    private static void fill(int x0, int y0, int w, int h, int rgb, PixelFormat f, int[] screen, boolean[] covered) {
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                screen[y * f.width + x] = rgb;
                covered[y * f.width + x] = true;
            }
        }
    }
}
