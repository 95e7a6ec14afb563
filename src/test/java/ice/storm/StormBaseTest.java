package ice.storm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ice.pilots.html4.DAnchorElement;
import ice.pilots.html4.ThePilot;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The browser engine stand-in against a web server on 127.0.0.1: a page renders into the top
 * viewport, a mouse click on its link is a DOM click on the anchor and loads the next page, and a
 * session description goes to the pilot registered for application/sdp.
 */
public class StormBaseTest {

    private static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=Test\r\n";

    private HttpServer server;

    private String base;

    /** The engine's events, as "property=value". */
    private BlockingQueue events = new LinkedBlockingQueue();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.html", "text/html", "<html><head><title>Page A</title></head><body><p>Go to the <a href=\"b.html\">next page</a></p></body></html>");
        serve("/b.html", "text/html; charset=UTF-8", "<html><head><title>Page B</title></head><body>Second</body></html>");
        serve("/s.sdp", "application/sdp", SDP);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, final String type, final String body) {
        server.createContext(path, new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                x.getResponseHeaders().set("Content-Type", type);
                x.sendResponseHeaders(200, bytes.length);
                OutputStream out = x.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
    }

    /** Takes events until this one comes. */
    private void await(String event) throws InterruptedException {
        for (Object e; (e = events.poll(10, TimeUnit.SECONDS)) != null;) {
            if (event.equals(e)) {
                return;
            }
        }
        throw new AssertionError("no event " + event);
    }

    @Test
    public void pageLinkAndSessionDescription() throws Exception {
        final StormBase storm = new StormBase();
        final JPanel panel = new JPanel();
        storm.setViewportCallback(new ViewportCallback() {
            public void init(StormBase s) {
            }

            public Container createTopLevelContainer(Viewport viewport) {
                return panel;
            }

            public void disposeTopLevelContainer(Viewport viewport) {
            }
        });
        storm.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                events.add(e.getPropertyName() + "=" + e.getNewValue());
            }
        }, null);

        storm.renderContent(base + "a.html", null, "_top");
        await("history=modified");
        await("title=Page A");
        await("contentLoading=end");
        final Viewport top = storm.findViewportByName("_top");
        assertEquals(base + "a.html", storm.getHistoryManager().getCurrentLocation(top.getId()).toString());

        // a left click on the link's text
        final BlockingQueue clicked = new LinkedBlockingQueue();
        ((ThePilot) top.getPilot()).getDocument().addEventListener("click", new EventListener() {
            public void handleEvent(Event e) {
                clicked.add(e.getTarget());
            }
        }, false);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    JEditorPane pane = (JEditorPane) ((JScrollPane) top.getPilotComponent()).getViewport().getView();
                    pane.setSize(500, 300);
                    int at = pane.getDocument().getText(0, pane.getDocument().getLength()).indexOf("next page");
                    Rectangle r = pane.modelToView2D(at + 2).getBounds();
                    int[] ids = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED };
                    for (int i = 0; i < ids.length; i++) {
                        pane.dispatchEvent(new MouseEvent(pane, ids[i], System.currentTimeMillis(), 0, r.x + 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertTrue(clicked.poll(10, TimeUnit.SECONDS) instanceof DAnchorElement);
        await("history=modified");
        assertEquals(base + "b.html", storm.getHistoryManager().getCurrentLocation(top.getId()).toString());
        await("title=Page B");

        // a session description goes to the pilot registered for it
        PilotInfo info = new PilotInfo();
        info.setClassName(SdpPilot.class.getName());
        info.setSupportedContentTypes(new String[] { "application/sdp" });
        storm.getPilotFactory().registerPilot(info);
        storm.renderContent(base + "s.sdp", null, "_top");
        assertEquals("application/sdp " + base + "s.sdp " + SDP, SdpPilot.received.poll(10, TimeUnit.SECONDS));
    }

    /** Reports what it is given to read. */
    public static class SdpPilot extends LPilot {

        static BlockingQueue received = new LinkedBlockingQueue();

        public void parse(ContentLoader loader) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = loader.getInputStream();
            for (int b; (b = in.read()) != -1;) {
                bytes.write(b);
            }
            received.add(loader.getContentType() + " " + loader.getLocation() + " " + bytes.toString("UTF-8"));
        }

        public void paint(java.awt.Graphics g) {
        }

        public int getWidth() {
            return 0;
        }

        public int getHeight() {
            return 0;
        }

        public void setSize(int width, int height) {
        }
    }
}
