package unnamed;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.PortalServer;

/**
 * The launcher joins an SDP by starting the media agent registered for each medium on the
 * medium's address and port, and leaves it by stopping them; a second SDP is put to the session
 * listener and replaces the first; a portal's .sdx is joined through the stand-in portal; a key
 * of 7 characters typed at the prompt joins with DES, and a cancelled prompt joins nothing.
 * Needs a display (Xvfb).
 */
public class SessionLauncherTest {

    private static final String AV =
        "v=0\no=- 101 1 IN IP4 127.0.0.1\ns=First\nt=0 0\n"
        + "m=audio 50610 RTP/AVP 0\nc=IN IP4 127.0.0.1/1\n"
        + "m=video 50612 RTP/AVP 31\nc=IN IP4 127.0.0.1/1\n";
    private static final String SECOND =
        "v=0\no=- 102 1 IN IP4 127.0.0.1\ns=Second\nt=0 0\n"
        + "m=audio 50620 RTP/AVP 0\nc=IN IP4 127.0.0.1/1\n";

    private static SessionLauncher launcher = SessionLauncher.getInstance();
    private static TestAgent audio = new TestAgent();
    private static TestAgent video = new TestAgent();
    private static TestListener listener = new TestListener();

    @BeforeClass
    public static void setUp() throws Exception {
        assertFalse("the launcher's windows need a display: run under Xvfb", GraphicsEnvironment.isHeadless());
        System.setProperty("user.home", Files.createTempDirectory("launcher").toString());
        launcher.registerMediaAgent(Constants2.AUDIO, audio);
        launcher.registerMediaAgent(Constants2.VIDEO, video);
        launcher.setSessionListener(listener);
    }

    @After
    public void leave() {
        launcher.exitSession();
        audio.joins.clear();
        video.joins.clear();
        audio.started = audio.left = video.started = video.left = false;
        listener.asked.clear();
    }

    @Test(timeout = 30000)
    public void joinStartsTheAgentsAndExitStopsThem() throws Exception {
        launcher.joinSdp(new SessionDescription(AV));
        assertTrue(SessionLauncher.isInSession());
        assertEquals("127.0.0.1:50610", audio.joins.elementAt(0));
        assertEquals("127.0.0.1:50612", video.joins.elementAt(0));
        assertTrue(audio.started && video.started);

        launcher.exitSession();
        assertFalse(SessionLauncher.isInSession());
        assertTrue(audio.left && video.left);
    }

    @Test(timeout = 30000)
    public void aSecondSessionIsPutToTheListenerAndReplacesTheFirst() throws Exception {
        launcher.joinSdp(new SessionDescription(AV));
        audio.left = false;
        launcher.joinSdp(new SessionDescription(SECOND));
        assertEquals(1, listener.asked.size());
        assertEquals("Second", ((SessionDescription) listener.asked.elementAt(0)).name);
        assertTrue(audio.left);
        assertEquals("Second", launcher.getCurrentSdp().name);
        assertEquals("127.0.0.1:50620", audio.joins.lastElement());
    }

    @Test(timeout = 30000)
    public void joinsThroughThePortal() throws Exception {
        PortalServer portal = new PortalServer(InetAddress.getLoopbackAddress(), 0, "Test portal", "portal=s3cret");
        portal.setSession("v=0\no=- 103 1 IN IP4 127.0.0.1\ns=Portal meeting\nt=0 0\n"
                          + "k=uri:" + portal.getKeyUrl() + "\n"
                          + "m=audio 50630 RTP/AVP 0\nc=IN IP4 127.0.0.1/1\n", "8bytekey".getBytes());
        portal.start();
        try {
            String sdx = new String(new URL(portal.getSdxUrl()).openStream().readAllBytes(), "UTF-8");
            launcher.joinPortalSession(new SessionDescription(sdx));
            assertEquals(1, portal.getConnects());
            assertEquals("Portal meeting", launcher.getCurrentSdp().name);
            assertEquals("Test portal", launcher.getCurrentSdp().getAttribute("portalinfo"));
            assertEquals("127.0.0.1:50630", audio.joins.lastElement());
            assertNotNull(audio.cipher);
        } finally {
            launcher.exitSession();
            portal.close();
        }
    }

    @Test(timeout = 30000)
    public void aSevenCharacterKeyTypedAtThePromptJoins() throws Exception {
        Thread answerer = answerPrompt("secret7");
        try {
            launcher.joinSdp(new SessionDescription(AV.replace("t=0 0\n", "t=0 0\nk=prompt\n")));
        } finally {
            answerer.interrupt();
            answerer.join();
        }
        assertEquals("127.0.0.1:50610", audio.joins.lastElement());
        assertEquals(CipherConstants.DES, audio.cipher.getAlgorithm());
        assertNotNull(CipherFactory.create(audio.cipher));
    }

    /** Cancelling one medium's key prompt aborts the launch: no medium joins unencrypted. */
    @Test(timeout = 30000)
    public void cancellingAMediumsKeyPromptAbortsTheLaunch() throws Exception {
        Thread answerer = answerPrompt(null);
        try {
            launcher.joinSdp(new SessionDescription(AV + "k=prompt\n"));
            fail("joined although the key prompt was cancelled");
        } catch (SessionException expected) {
        } finally {
            answerer.interrupt();
            answerer.join();
        }
        assertTrue(video.joins.isEmpty());
        assertTrue(audio.left);
        assertFalse(SessionLauncher.isInSession());
    }

    /** Answers the next key prompt with the key, or cancels it when the key is null. */
    private static Thread answerPrompt(final String key) {
        Thread answerer = new Thread() {
            public void run() {
                while (!isInterrupted()) {
                    Window[] windows = Window.getWindows();
                    for (int i = 0; i < windows.length; i++) {
                        if (windows[i] instanceof PasswordDialog && windows[i].isShowing()) {
                            final PasswordDialog dialog = (PasswordDialog) windows[i];
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    if (key == null) {
                                        dialog.cancelButton.doClick();
                                    } else {
                                        dialog.keyField.setText(key);
                                        dialog.okButton.doClick();
                                    }
                                }
                            });
                            return;
                        }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        answerer.start();
        return answerer;
    }

    /** Records where it was joined, and whether it was started and left. */
    static class TestAgent implements MediaAgent {
        final Vector joins = new Vector();
        CipherSpec cipher;
        boolean started;
        boolean left;

        public void setRestrictions(Properties restrictions) {
        }

        public void setModeratorLevel(int level) {
        }

        public void setSessionType(int type) {
        }

        public void join(String host, int port, int sendPort, int ttl, URL url, CipherSpec cipher,
                         String sessionId, String mediaName, String formatName) {
            joins.addElement(host + ":" + port);
            this.cipher = cipher;
        }

        public void joinAlternative(String host, int port, int sendPort, int ttl, URL url, CipherSpec cipher,
                                    String sessionId, String mediaName, String formatName) {
            join(host, port, sendPort, ttl, url, cipher, sessionId, mediaName, formatName);
        }

        public void start() {
            started = true;
        }

        public void signalStop() {
        }

        public void awaitStop() {
        }

        public void leave(boolean rejoinNetless) {
            left = true;
        }

        public void stop() {
        }

        public void cleanup() {
        }
    }

    /** Lets every new session replace the current one, and keeps what it was asked about. */
    static class TestListener implements SessionListener {
        final Vector asked = new Vector();

        public boolean handleRejoin(SessionDescription session) {
            asked.addElement(session);
            return false;
        }

        public void joinedSession(int mode) {
        }
    }
}
