package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.ChildPrograms.freePortPairs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The receiving side of video: a program sends the stand-in camera's H.261 frames (its own JVM and
 * home, the mVideo library through java.library.path); this one joins the video session as the
 * client does (MediaMixer handing what it receives to the SessionMonitor) and its video window
 * shows the decoded picture. Needs a display (Xvfb in CI).
 */
public class VideoDisplayTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /** The camera's colour bars, left to right. */
    private static final Color[] BARS = {
        new Color(235, 235, 235), new Color(235, 235, 16), new Color(16, 235, 235), new Color(16, 235, 16),
        new Color(235, 16, 235), new Color(235, 16, 16), new Color(16, 16, 235), new Color(16, 16, 16)
    };

    @Test
    public void showsTheSendersColourBars() throws Exception {
        int[] ports = freePortPairs(2);
        int mine = ports[0], theirs = ports[1];
        Process sender = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home.newFolder("sender").getPath(),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), Sender.class.getName(),
                Integer.toString(theirs), Integer.toString(mine))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        MediaMixer mixer = new MediaMixer();
        SessionMonitor monitor = new SessionMonitor();
        VideoDisplay display = monitor.getVideoDisplay();
        try {
            mixer.setSessionMonitor(monitor);
            mixer.join("127.0.0.1", mine, theirs, 0, null, null, "video-test", Constants2.VIDEO, "31");
            display.setVisible(true);
            Robot robot = new Robot();
            String seen = "no video";
            boolean bars = false;
            for (long end = System.currentTimeMillis() + 20000; !bars && System.currentTimeMillis() < end;) {
                Thread.sleep(500);
                Component video = videoOf(display);
                if (video == null || !video.isShowing() || video.getWidth() < 100)
                    continue;
                Point at = video.getLocationOnScreen();
                BufferedImage shot = robot.createScreenCapture(
                        new Rectangle(at.x, at.y, video.getWidth(), video.getHeight()));
                bars = hasBars(shot);
                seen = "picture " + shot.getWidth() + "x" + shot.getHeight();
            }
            assertTrue(seen + " without the colour bars", bars);
        } finally {
            mixer.leave(false);
            sender.destroy();
            display.dispose();
            monitor.dispose();
        }
    }

    /** The first tile's video component. */
    private static Component videoOf(VideoDisplay display) {
        Component[] c = display.getContentPane().getComponents();
        if (c.length == 0 || !(c[0] instanceof java.awt.Container))
            return null;
        Component[] tiles = ((java.awt.Container) c[0]).getComponents();
        if (tiles.length == 0 || !(tiles[0] instanceof java.awt.Container))
            return null;
        Component[] parts = ((java.awt.Container) tiles[0]).getComponents();
        return parts.length > 0 ? parts[0] : null;
    }

    /**
     * Each bar at the middle of its column, in one of two rows (the moving box covers at most one
     * of them), within a tolerance for the lossy coding.
     */
    private static boolean hasBars(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        for (int i = 0; i < BARS.length; i++) {
            int x = (2 * i + 1) * w / 16;
            if (!near(img.getRGB(x, h / 10), BARS[i]) && !near(img.getRGB(x, h * 6 / 10), BARS[i]))
                return false;
        }
        return true;
    }

    private static boolean near(int rgb, Color c) {
        return Math.abs(((rgb >> 16) & 0xff) - c.getRed()) < 40
            && Math.abs(((rgb >> 8) & 0xff) - c.getGreen()) < 40
            && Math.abs((rgb & 0xff) - c.getBlue()) < 40;
    }

    /** The sending program: arguments the local port and the port sent to; sends for 30 seconds. */
    public static class Sender {
        public static void main(String[] args) throws Exception {
            RtpSession session = NetControl.getInstance().createSession(new MessageQueue(),
                    new MessageQueue(), "127.0.0.1", Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                    0, null, 0, 0, Constants2.VIDEO, false, false, true, null, null, null);
            VideoDeviceHandler handler = new VideoDeviceHandler(session);
            handler.setCodec(1, 1);
            handler.setTransmitting(true);
            Thread.sleep(30000);
            handler.shutdown();
            System.exit(0);
        }
    }
}
