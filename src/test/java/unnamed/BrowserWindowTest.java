package unnamed;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The browser as the user has it: its pages come through the local web proxy, and a link on a web
 * page to a session the session directory holds (a stored one) launches the session through the
 * SessionLauncher, which joins the media agents on the SDP's addresses. Needs a display (Xvfb).
 */
public class BrowserWindowTest {

    private static final String SDP = "v=0\no=- 4242 1 IN IP4 127.0.0.1\ns=Linked\nt=0 0\n"
        + "m=audio 50630 RTP/AVP 0\nc=IN IP4 127.0.0.1/1\n";

    private static HttpServer origin;
    private static String page;
    private static BrowserWindow browser;
    private static final Vector joins = new Vector();

    @BeforeClass
    public static void open() throws Exception {
        assertFalse("the browser needs a display: run under Xvfb", GraphicsEnvironment.isHeadless());
        java.io.File home = Files.createTempDirectory("browser").toFile();
        System.setProperty("user.home", home.getPath());
        java.io.File stored = new java.io.File(home, ".confclient/sessions/private");
        stored.mkdirs();
        Files.write(new java.io.File(stored, "0.sdp").toPath(), SDP.getBytes("ISO-8859-1"));
        final String link = "http://sessiondirectory/sessions/" + new SessionDescription(SDP).getId();
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = ("<html><body><p><a href=\"" + link + "\">SDPLINK</a></p></body></html>").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        origin.start();
        page = "http://127.0.0.1:" + origin.getAddress().getPort() + "/page.html";

        SessionLauncher launcher = SessionLauncher.getInstance();
        launcher.setSessionListener(new SessionListener() {
            public boolean handleRejoin(SessionDescription session) {
                return false;
            }

            public void joinedSession(int mode) {
            }
        });
        launcher.registerMediaAgent(Constants2.AUDIO, new Agent());

        browser = (BrowserWindow) ConferenceController.create(true);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                browser.setBounds(0, 0, 800, 600);
                browser.setVisible(true);
            }
        });
        waitForTop("http://sessiondirectory/");
    }

    @AfterClass
    public static void close() {
        SessionLauncher.getInstance().exitSession();
        origin.stop(0);
    }

    @Test(timeout = 30000)
    public void anSdpLinkIsLaunchedThroughTheLauncher() throws Exception {
        browser.openUrl(page);
        waitForTop(page);
        Thread.sleep(500);

        JEditorPane pane = findPane(browser.getContentPane());
        String text = pane.getDocument().getText(0, pane.getDocument().getLength());
        Rectangle r = pane.modelToView(text.indexOf("SDPLINK") + 2);
        Point screen = pane.getLocationOnScreen();
        Robot robot = new Robot();
        robot.mouseMove(screen.x + r.x + 1, screen.y + r.y + r.height / 2);
        robot.delay(200);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);

        while (joins.isEmpty())
            Thread.sleep(100);
        assertEquals("127.0.0.1:50630", joins.elementAt(0));
        assertEquals("Linked", SessionLauncher.getInstance().getCurrentSdp().name);
    }

    private static void waitForTop(String url) throws Exception {
        for (int i = 0; i < 100 && !url.equals(browser.getTopUrl()); i++)
            Thread.sleep(100);
        assertEquals(url, browser.getTopUrl());
    }

    private static JEditorPane findPane(java.awt.Container c) {
        java.awt.Component[] kids = c.getComponents();
        for (int i = 0; i < kids.length; i++) {
            if (kids[i] instanceof JEditorPane)
                return (JEditorPane) kids[i];
            if (kids[i] instanceof java.awt.Container) {
                JEditorPane found = findPane((java.awt.Container) kids[i]);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The audio medium's agent: notes where it is told to join. */
    static class Agent implements MediaAgent {
        public void setRestrictions(Properties restrictions) {
        }

        public void setModeratorLevel(int level) {
        }

        public void setSessionType(int type) {
        }

        public void join(String host, int port, int sendPort, int ttl, URL url, CipherSpec cipher,
                         String sessionId, String mediaName, String formatName) {
            joins.addElement(host + ":" + port);
        }

        public void joinAlternative(String host, int port, int sendPort, int ttl, URL url, CipherSpec cipher,
                                    String sessionId, String mediaName, String formatName) {
            join(host, port, sendPort, ttl, url, cipher, sessionId, mediaName, formatName);
        }

        public void start() {
        }

        public void signalStop() {
        }

        public void awaitStop() {
        }

        public void leave(boolean rejoinNetless) {
        }

        public void stop() {
        }

        public void cleanup() {
        }
    }
}
