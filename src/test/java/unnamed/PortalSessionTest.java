package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.PortalServer;

/**
 * A portal session through the stand-in portal on loopback: the .sdx it hands out is read as a
 * portal, connecting with its cookie gives the session's SDP, and a relogin gives an .sdx marked
 * for reconnecting; an .sdx with another cookie is refused; with the portal's reflectors, its
 * media go through them.
 */
public class PortalSessionTest {

    private static final String SESSION =
        "v=0\no=- 42 1 IN IP4 127.0.0.1\ns=Portal meeting\nt=0 0\n"
        + "m=audio 50600 RTP/AVP 0\nc=IN IP4 127.0.0.1/1\n";

    private PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        portal = new PortalServer(InetAddress.getLoopbackAddress(), 0, "Test portal", "portal=s3cret");
        portal.setSession(SESSION, "8bytekey".getBytes());
        portal.start();
    }

    @After
    public void stopPortal() {
        portal.close();
    }

    @Test(timeout = 20000)
    public void connectsWithTheSdxAndRelogsIn() throws Exception {
        SessionDescription sdx = new SessionDescription(fetch(portal.getSdxUrl()));
        assertTrue(PortalSession.isPortal(sdx));
        assertFalse(PortalSession.isPortal(new SessionDescription(SESSION)));

        PortalSession session = new PortalSession();
        session.loadSdx(sdx);
        assertEquals("Test portal", session.getLabel());
        SessionDescription sdp = session.connect();
        assertEquals(1, portal.getConnects());
        assertEquals("42", sdp.origin.sessionId);
        assertEquals("127.0.0.1", sdp.media[0].getAddress());
        assertEquals(50600, sdp.media[0].getPort());
        assertTrue(session.canLockRoom());

        session.disconnect();
        SessionDescription again = session.relogin(null);
        assertTrue(PortalSession.isPortal(again));
        assertNotNull(again.getAttribute("reconnect_sdx"));
    }

    @Test(timeout = 20000)
    public void wrongCookieIsRefused() throws Exception {
        SessionDescription sdx = new SessionDescription(fetch(portal.getSdxUrl()));
        sdx.removeAttribute("session_cookie");
        sdx.addAttribute("session_cookie:portal=guess");
        PortalSession session = new PortalSession();
        session.loadSdx(sdx);
        try {
            session.connect();
            fail("the portal let a wrong cookie in");
        } catch (PortalConnectException expected) {
        }
        assertEquals(0, portal.getConnects());
    }

    /**
     * With the portal's media going through its RISP reflectors, two participants (programs of
     * their own), each sending from any local port to its reflector only, hear each other.
     */
    @Test(timeout = 60000)
    public void participantsReachEachOtherThroughTheReflector() throws Exception {
        portal.useReflectors();
        Process a = participant("alice");
        Process b = participant("bob");
        try {
            Vector heardA = ChildPrograms.lines(a);
            Vector heardB = ChildPrograms.lines(b);
            for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                     && !(heardA.contains("HEARD from bob") && heardB.contains("HEARD from alice"));)
                Thread.sleep(100);
            assertTrue(heardA.toString(), heardA.contains("HEARD from bob"));
            assertTrue(heardB.toString(), heardB.contains("HEARD from alice"));
        } finally {
            a.destroy();
            b.destroy();
        }
    }

    private Process participant(String name) throws Exception {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home="
                + Files.createTempDirectory(name), "-cp", System.getProperty("java.class.path"),
                Participant.class.getName(), portal.getSdxUrl(), name).redirectErrorStream(true).start();
    }

    /** Joins the portal's session as a tool does and sends its name; says what it hears. */
    public static class Participant {
        public static void main(String[] args) throws Exception {
            PortalSession portal = new PortalSession();
            portal.loadSdx(new SessionDescription(fetch(args[0])));
            MediaDescription2 m = portal.connect().media[0];
            MessageQueue in = new MessageQueue();
            RtpSession session = NetControl.getInstance().createSession(in, new MessageQueue(), m.getAddress(),
                    m.getPort(), Integer.parseInt(m.getSendPort()), 0, null, 0, 90, m.getMediaType(), false, false,
                    true, null, null, null);
            for (int i = 0; i < 300; i++) {
                session.getMessageQueue().put(("from " + args[1]).getBytes());
                while (!in.isEmpty()) {
                    Object packet = in.take();
                    if (packet instanceof ControlPacket) {
                        ControlPacket p = (ControlPacket) packet;
                        System.out.println("HEARD " + new String(p.payload.getData(), p.payload.getOffset(), p.payload.getLength()));
                    }
                }
                Thread.sleep(100);
            }
        }
    }

    private static String fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
