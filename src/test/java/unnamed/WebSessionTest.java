package unnamed;

import static org.junit.Assert.*;
import static unnamed.ChildPrograms.freePortPairs;
import static unnamed.ChildPrograms.lines;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The web session manager's local proxy and shared browsing, each client a program of its own
 * (one WebSessionManager and one NetControl a program) with its own home, against a page served
 * here on 127.0.0.1. The clients fetch through their proxy as the browser does: an HTTP proxy
 * request carrying the browser's id.
 */
public class WebSessionTest {
    private static final String BROWSER_ID = "test-browser";
    private static final String PAGE = "<HTML><BODY>shared page</BODY></HTML>";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private HttpServer origin;
    private Vector requests = new Vector();
    private String pageUrl;

    @Before
    public void startOrigin() throws Exception {
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                requests.addElement("Cookie: " + exchange.getRequestHeaders().getFirst("Cookie"));
                byte[] body = PAGE.getBytes("ISO-8859-1");
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        origin.start();
        pageUrl = "http://127.0.0.1:" + origin.getAddress().getPort() + "/page.html";
    }

    @After
    public void stopOrigin() {
        origin.stop(0);
    }

    /**
     * The first request goes to the server (with the portal's session cookie that ProClient
     * registers for -u url -C header); once the browser takes pages from the cache, the same URL
     * is served from it and the server hears nothing more.
     */
    @Test
    public void aPageFetchedThroughTheProxyIsThenServedFromTheCache() throws Exception {
        Process client = start(Browsing.class, "client", new String[] {pageUrl});
        try {
            Vector said = lines(client);
            String[] expected = {"FIRST 200 " + PAGE, "SECOND 200 " + PAGE};
            waitFor(said, expected, 20000);
            assertTrue("client said " + said, all(said, expected));
            assertEquals(1, requests.size());
            assertEquals("Cookie: SESSION=abc", requests.elementAt(0));
        } finally {
            client.destroy();
        }
    }

    /**
     * Alice and Bob on one multicast group, on this machine with loopback on: Alice fetches a page
     * through her proxy while sending and shows it, then a second one; Bob's browser is told to
     * display each, and the second page's content reaches his cache too (Alice's own packets
     * coming back to her must not stop her sending).
     */
    @Test
    public void theSecondPageOneDisplaysReachesTheOther() throws Exception {
        int[] ports = freePortPairs(2);
        String page2Url = pageUrl.replace("page.html", "page2.html");
        Process bob = start(Participant.class, "bob", new String[] {"watch", pageUrl, page2Url,
            "" + ports[0], "" + ports[1]});
        Vector saidByBob = lines(bob);
        // Bob is in the session before Alice starts showing pages.
        waitFor(saidByBob, new String[] {"JOINED"}, 10000);
        Process alice = start(Participant.class, "alice", new String[] {"send", pageUrl, page2Url,
            "" + ports[0], "" + ports[1]});
        try {
            Vector saidByAlice = lines(alice);
            String[] bobShould = {"DISPLAY _top " + pageUrl, "DISPLAY _top " + page2Url, "CACHED " + page2Url};
            waitFor(saidByBob, bobShould, 30000);
            assertTrue("alice said " + saidByAlice + ", bob said " + saidByBob, all(saidByBob, bobShould));
        } finally {
            alice.destroy();
            bob.destroy();
        }
    }

    private Process start(Class main, String name, String[] args) throws Exception {
        Vector command = new Vector();
        command.addElement(System.getProperty("java.home") + "/bin/java");
        command.addElement("-Duser.home=" + home.newFolder(name).getPath());
        command.addElement("-Dmstar.mcast_loopback=on");
        command.addElement("-cp");
        command.addElement(System.getProperty("java.class.path"));
        command.addElement(main.getName());
        for (int i = 0; i < args.length; i++)
            command.addElement(args[i]);
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    private static void waitFor(Vector said, String[] expected, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
            if (all(said, expected))
                return;
            Thread.sleep(100);
        }
    }

    private static boolean all(Vector said, String[] expected) {
        for (int i = 0; i < expected.length; i++)
            if (!said.contains(expected[i]))
                return false;
        return true;
    }

    /** A request through the proxy, as the browser makes it: status and body. */
    static String fetch(int proxyPort, String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection(
            new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
        c.setRequestProperty("BrowserId", BROWSER_ID);
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        int status = c.getResponseCode();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;)
            body.write(buffer, 0, n);
        in.close();
        return status + " " + body.toString("ISO-8859-1");
    }

    /** The browser as the proxy sees it: it shows HTML and prints what it is told to display. */
    public static class Browser implements ProxyServer {
        public String getBrowserId() {
            return BROWSER_ID;
        }

        public void setSessionActive(WebSession session, boolean active) {
        }

        public Object handleRequest(WebSession session, Object context) {
            return null;
        }

        public boolean isSupportedType(String contentType) {
            return "text/html".equals(contentType);
        }

        public void display(String frame, String url, boolean waitForAnswer, boolean waitForStart,
                            boolean lateAnsweringAllowed) {
            System.out.println("DISPLAY " + frame + " " + url);
        }

        public String[][] getCurrentFrames() {
            return new String[2][0];
        }

        public void showStatus(String text) {
        }
    }

    /**
     * A client on its own: the portal of the page's server is registered with a session cookie;
     * the page is fetched once while the browser surfs, then again once it takes pages from the
     * cache. Argument: the page's URL.
     */
    public static class Browsing {
        public static void main(String[] args) throws Exception {
            URL url = new URL(args[0]);
            WebSessionManager manager = new WebSessionManager();
            manager.setDocumentSource(new Browser());
            manager.registerPortal(url.getHost(), String.valueOf(url.getPort()), "SESSION=abc", null);
            System.out.println("FIRST " + fetch(manager.getPort(), args[0]));
            manager.setCacheEnabled(false);
            System.out.println("SECOND " + fetch(manager.getPort(), args[0]));
            System.exit(0);
        }
    }

    /**
     * A participant of a session on a multicast group (TTL 0): its control medium carries the
     * control bus to the other, its web medium the web session manager's files. Arguments: "send"
     * or "watch", two pages' URLs, the control medium's port and the web medium's port. The sender
     * fetches the first page through its proxy while sending and shows it every half second, and
     * after three seconds the second page; the watcher says CACHED with the URL of each file it
     * receives whole.
     */
    public static class Participant {
        private static final String GROUP = "239.22.33.61";

        public static void main(String[] args) throws Exception {
            int control = Integer.parseInt(args[3]);
            NetControl.getInstance().createSession(new MessageQueue(), new MessageQueue(), GROUP,
                control, control, 0, 0, 90, Constants2.MSTAR_CONTROL, false, false, true, null, null);
            new ControlBus(null, null, "control", control, "control bus", true, 0, 0, "control",
                GROUP, control);

            WebSessionManager manager = new WebSessionManager();
            manager.setDocumentSource(new Browser());
            manager.setListener(new WebListener() {
                public void setTransmitting(boolean transmitting) {
                }

                public void addTransfer(CacheEntry2 transfer) {
                }

                public void cacheUpdated(CacheEntry2 entry) {
                    if (entry.isComplete())
                        System.out.println("CACHED " + entry.url);
                }
            });
            manager.startWebSession(GROUP, Integer.parseInt(args[4]), Integer.parseInt(args[4]), 0, null);
            manager.setTransmit(true);
            System.out.println("JOINED");

            String url = args[1];
            long start = System.currentTimeMillis();
            if ("send".equals(args[0]))
                System.out.println("FETCHED " + fetch(manager.getPort(), url));
            for (long end = start + 30000; System.currentTimeMillis() < end;) {
                if ("send".equals(args[0])) {
                    if (url.equals(args[1]) && System.currentTimeMillis() > start + 3000) {
                        url = args[2];
                        System.out.println("FETCHED " + fetch(manager.getPort(), url));
                    }
                    manager.onNavigate("_top", url);
                }
                Thread.sleep(500);
            }
            System.exit(0);
        }
    }
}
