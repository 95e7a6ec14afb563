package unnamed;

import static org.junit.Assert.*;

import java.awt.event.WindowEvent;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The video device handler sends the camera's frames (the stand-in camera of the mVideo library,
 * which the JVM finds through java.library.path) through an RtpSession on 127.0.0.1. The sender
 * is a program of its own (NetControl is one per program, and it reads the user's settings), with
 * a home of its own; the test listens on the port the session sends to.
 */
public class VideoDeviceHandlerTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Frames arrive as H.261 RTP packets (payload type 31) from one source with consecutive
     * sequence numbers; each frame's first packet begins with a picture start code (RFC 4587
     * header, then PSC), and key frames carry the I flag.
     */
    @Test
    public void sendsH261FramesThroughItsSession() throws Exception {
        DatagramSocket listen = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        DatagramSocket probe = new DatagramSocket(0);
        int local = probe.getLocalPort();
        probe.close();
        listen.setSoTimeout(1000);
        Process sender = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home.newFolder("sender").getPath(),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), Sender.class.getName(),
                Integer.toString(local), Integer.toString(listen.getLocalPort()))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        try {
            Hashtable frameStarts = new Hashtable();
            int packets = 0, ssrc = 0, lastSeq = -1;
            byte[] b = new byte[4000];
            for (long end = System.currentTimeMillis() + 15000;
                 System.currentTimeMillis() < end && frameStarts.size() < 5;) {
                DatagramPacket p = new DatagramPacket(b, b.length);
                try {
                    listen.receive(p);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                int type = b[1] & 0x7f;
                if (type >= 72 && type <= 76)
                    continue; // RTCP
                assertEquals("payload type", 31, type);
                int seq = ((b[2] & 0xff) << 8) | (b[3] & 0xff);
                int source = DataUtil.readInt(b, 8);
                if (packets++ > 0) {
                    assertEquals("one source", ssrc, source);
                    assertEquals("sequence", (lastSeq + 1) & 0xffff, seq);
                }
                ssrc = source;
                lastSeq = seq;
                assertTrue("I flag of the RFC 4587 header", (b[12] & 0x02) != 0);
                // A picture start code (20 bits 0000 0000 0000 0001 0000) right at the start.
                boolean pictureStart = (b[12] & 0xe0) == 0 && b[16] == 0 && b[17] == 1
                        && (b[18] & 0xf0) == 0;
                if (pictureStart)
                    frameStarts.put(new Integer(DataUtil.readInt(b, 4)), Boolean.TRUE);
            }
            assertTrue("frames begun: " + frameStarts.size() + " in " + packets + " packets",
                       frameStarts.size() >= 5);
        } finally {
            sender.destroy();
            listen.close();
        }
    }

    /** Closing the preview's window, not its Close button, ends the preview of the camera. */
    @Test
    public void closingThePreviewWindowEndsThePreview() throws Exception {
        final VideoPreviewDialog dialog = new VideoPreviewDialog();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialog.setVisible(true);
            }
        });
        for (long end = System.currentTimeMillis() + 5000; !dialog.isShowing()
                 && System.currentTimeMillis() < end;)
            Thread.sleep(50);
        assertTrue(previewing());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            }
        });
        for (long end = System.currentTimeMillis() + 3000; previewing()
                 && System.currentTimeMillis() < end;)
            Thread.sleep(50);
        assertFalse(previewing());
    }

    private static boolean previewing() {
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--)
            if (threads[i].getName().equals("mStar - Video Preview"))
                return true;
        return false;
    }

    /**
     * The sending program: arguments the local port and the port sent to. It joins a video
     * session on 127.0.0.1, gives it to a VideoDeviceHandler with the H.261 codec and transmits
     * for 20 seconds.
     */
    public static class Sender {
        public static void main(String[] args) throws Exception {
            int local = Integer.parseInt(args[0]);
            int remote = Integer.parseInt(args[1]);
            RtpSession session = NetControl.getInstance().createSession(new MessageQueue(),
                    new MessageQueue(), "127.0.0.1", local, remote, 0, null, 0, 0, Constants2.VIDEO,
                    false, false, true, null, null, null);
            VideoDeviceHandler handler = new VideoDeviceHandler(session);
            handler.setCodec(1, 1);
            handler.setTransmitting(true);
            Thread.sleep(20000);
            handler.shutdown();
            System.exit(0);
        }
    }
}
