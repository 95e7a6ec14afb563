package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import org.junit.Test;

/**
 * Probing a portal's nodes as SessionLauncher does before joining, against two responders on
 * 127.0.0.1 that echo each probe, one of them 60 ms late.
 */
public class ProbeToolTest {

    /**
     * Both nodes answer; the nearer one comes first, and its probe line gives the node and the
     * unicast address the launcher passes on.
     */
    @Test(timeout = 8000)
    public void probingPicksTheNearestResponder() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        DatagramSocket far = responder(lo, 60);
        DatagramSocket near = responder(lo, 0);
        try {
            SessionDescription sdp = new SessionDescription("v=0\no=- 1 1 IN IP4 127.0.0.1\ns=portal\nt=0 0\n"
                    + "a=probe:1.2/127.0.0.1/" + far.getLocalPort() + "/1\n"
                    + "a=probe:1.1/127.0.0.1/" + near.getLocalPort() + "/1\n");
            ProbeTask task = new ProbeTask(2000, Constants.MSTAR_PROBEPORT_IPV4, Constants.MSTAR_PROBEPORT_IPV6);
            ProbeTool tool = new ProbeTool(sdp, task);
            task.setProbeTool(tool);
            Vector found = tool.runProbe();
            tool.close();
            task.cancel();

            assertEquals(2, found.size());
            ProbePacket nearest = new ProbePacket(found.elementAt(0).toString(), 0);
            assertEquals("1.1", nearest.getNodeAddress());
            assertEquals("127.0.0.1", nearest.getUnicastAddress());
            assertEquals(near.getLocalPort(), nearest.getPort());
        } finally {
            far.close();
            near.close();
        }
    }

    /** A node's probe responder: sends every probe back to where it came from, after a delay. */
    private static DatagramSocket responder(InetAddress lo, final long delay) throws Exception {
        final DatagramSocket socket = new DatagramSocket(0, lo);
        Thread echo = new Thread() {
            public void run() {
                try {
                    while (true) {
                        DatagramPacket probe = new DatagramPacket(new byte[64], 64);
                        socket.receive(probe);
                        Thread.sleep(delay);
                        socket.send(probe);
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        };
        echo.setDaemon(true);
        echo.start();
        return socket;
    }
}
