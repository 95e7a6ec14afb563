package unnamed;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.net.DatagramSocket;
import java.util.Properties;

import javax.sip.SipFactory;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * An incoming call on 127.0.0.1: sipp (Debian's sip-tester) calls the agent with the scenario
 * sipp-call.xml, the Answer button of the call prompt is pressed, and the call's session reaches
 * the CallHandler given to the SipAgent; sipp then hangs up and must see its BYE answered, and
 * no BYE of the agent's own when the handler leaves the call's session. The prompt needs a
 * display: run under Xvfb with DISPLAY set. A registrar's digest challenge is answered by the
 * agent's CredentialManager.
 */
public class SipAgentTest {

    private volatile SessionDescription joined;

    @Test(timeout = 60000)
    public void answeredCallFromSippIsJoinedByTheHandler() throws Exception {
        assertTrue("sipp is not installed (Debian package sip-tester)", onPath("sipp"));
        assertFalse("the call prompt needs a display: run under Xvfb with DISPLAY set", GraphicsEnvironment.isHeadless());
        FeatureFlags.setSipEnabled(true);
        Properties properties = new Properties();
        properties.setProperty("prineto.sip.bindaddress", "127.0.0.1");
        properties.setProperty("prineto.sip.server", "127.0.0.1");
        SipAgent agent = new SipAgent(new CallHandler() {
            public Component getSIPParentComponent() {
                return null;
            }

            public void joinSIPSession(SessionDescription session, IncomingCall call) {
                joined = session;
            }

            public void leaveSIPSession(IncomingCall call) {
                // as leaving the session does (SessionLauncher.leaveCurrentSession)
                SipAgent.terminateAllCalls();
            }

            public void endCall(IncomingCall call) {
            }
        }, properties);
        Process sipp = null;
        try {
            sipp = new ProcessBuilder("sipp", "-sf", new File(getClass().getResource("/sipp-call.xml").toURI()).getPath(),
                    "-m", "1", "-i", "127.0.0.1", "-p", freePort(), "-mp", freePort(), "-cp", freePort(), "-nostdin",
                    "-timeout", "30", "127.0.0.1:" + agent.localPort)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            while (!press("Answer?")) {
                Thread.sleep(100);
            }
            assertEquals("sipp's call ended", 0, sipp.waitFor());
            for (int i = 0; joined == null && i < 50; i++) {
                Thread.sleep(100);
            }
            assertNotNull("no session joined", joined);
            assertEquals(1, joined.media.length);
            assertEquals("audio", joined.media[0].getMediaType());
            assertEquals("IN IP4 127.0.0.1", joined.media[0].connection);
        } finally {
            if (sipp != null) {
                sipp.destroy();
            }
            agent.stop();
            FeatureFlags.setSipEnabled(false);
        }
    }

    /** A registrar's digest challenge is answered with the challenge's own opaque value. */
    @Test
    public void aChallengeIsAnsweredWithItsOpaque() throws Exception {
        SipFactory sip = SipFactory.getInstance();
        sip.setPathName("gov.nist");
        MessageFactory messages = sip.createMessageFactory();
        HeaderFactory headers = sip.createHeaderFactory();
        Request register = messages.createRequest("REGISTER sip:127.0.0.1 SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK1\r\nMax-Forwards: 70\r\n"
                + "From: <sip:alice@127.0.0.1>;tag=1\r\nTo: <sip:alice@127.0.0.1>\r\n"
                + "Call-ID: 1@127.0.0.1\r\nCSeq: 1 REGISTER\r\nContent-Length: 0\r\n\r\n");
        Response challenge = messages.createResponse(Response.UNAUTHORIZED, register);
        challenge.addHeader(headers.createHeader(WWWAuthenticateHeader.NAME,
                "Digest realm=\"home\", nonce=\"84a4cc6f\", opaque=\"5ccc069c\""));
        CredentialManager credentials = new CredentialManager(null, null);
        credentials.addCredential("alice", "secret", "home");
        Request answer = credentials.handleChallenge(challenge, register, headers);
        assertEquals("5ccc069c", ((AuthorizationHeader) answer.getHeader(AuthorizationHeader.NAME)).getParameter("opaque"));
    }

    private static boolean onPath(String program) {
        String[] dirs = System.getenv("PATH").split(File.pathSeparator);
        for (int i = 0; i < dirs.length; i++) {
            if (new File(dirs[i], program).canExecute()) {
                return true;
            }
        }
        return false;
    }

    private static String freePort() throws Exception {
        DatagramSocket probe = new DatagramSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        return String.valueOf(port);
    }

    /** Presses the button with this label in a window on screen; false when none shows yet. */
    private static boolean press(final String label) throws Exception {
        final boolean[] pressed = new boolean[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Window[] windows = Window.getWindows();
                for (int i = 0; i < windows.length && !pressed[0]; i++) {
                    if (windows[i].isShowing()) {
                        pressed[0] = press(windows[i], label);
                    }
                }
            }
        });
        return pressed[0];
    }

    private static boolean press(Container container, String label) {
        Component[] children = container.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof AbstractButton && label.equals(((AbstractButton) children[i]).getText())) {
                ((AbstractButton) children[i]).doClick();
                return true;
            }
            if (children[i] instanceof Container && press((Container) children[i], label)) {
                return true;
            }
        }
        return false;
    }
}
