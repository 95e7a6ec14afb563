package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The session directory pages through the local web proxy, as the browser reaches them: a program
 * of its own with its own home (one NetControl, one user directory a program) runs SessionPages,
 * whose SAP listener hears an announcement on 127.0.0.1, and a WebSessionManager whose browser
 * hands the http://sessiondirectory/ requests to SessionPages. The program reports on its standard
 * output.
 */
public class SessionPagesTest {
    private static final String BROWSER_ID = "test-browser";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Two sessions stored in sessions/private and one announced: the home page lists the announced
     * one, then the stored ones; /sessions/<id> gives that session's SDP; an unknown id gives the
     * not-found page.
     */
    @Test
    public void homePageListsAnnouncedAndStoredSessionsAndServesTheirSdp() throws Exception {
        File userHome = home.newFolder("home");
        File privateDir = new File(userHome, ".confclient/sessions/private");
        privateDir.mkdirs();
        write(new File(privateDir, "0.sdp"), session("first", 11));
        write(new File(privateDir, "1.sdp"), session("second", 12));

        Process side = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + userHome.getPath(), "-cp", System.getProperty("java.class.path"),
                Side.class.getName()).redirectErrorStream(true).start();
        try {
            Vector said = new Vector();
            BufferedReader out = new BufferedReader(new InputStreamReader(side.getInputStream()));
            for (String line; (line = out.readLine()) != null;)
                if (line.startsWith("PAGES "))
                    said.addElement(line.substring(6));
            assertEquals("[HOME 200 [announced, first, second], "
                    + "SDP 200 " + new SessionDescription(session("second", 12)).toString().replace('\n', '|') + ", "
                    + "UNKNOWN 200 Session Not Found]", said.toString());
        } finally {
            side.destroy();
        }
    }

    private static String session(String name, int id) {
        return "v=0\no=- " + id + " 1 IN IP4 127.0.0.1\ns=" + name
            + "\nc=IN IP4 127.0.0.1/1\nt=0 0\nm=audio 5004 RTP/AVP 0\n";
    }

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }

    /** The browser as the proxy sees it, handing the session directory's requests to SessionPages. */
    public static class Browser implements ProxyServer {
        private SessionPages pages;

        Browser(SessionPages pages) {
            this.pages = pages;
        }

        public String getBrowserId() {
            return BROWSER_ID;
        }

        public Object handleRequest(WebSession session, Object context) {
            return pages.handleEvent(session, context);
        }

        public void setSessionActive(WebSession session, boolean active) {
        }

        public boolean isSupportedType(String contentType) {
            return "text/html".equals(contentType);
        }

        public void display(String frame, String url, boolean waitForAnswer, boolean waitForStart,
                            boolean lateAnsweringAllowed) {
        }

        public String[][] getCurrentFrames() {
            return new String[2][0];
        }

        public void showStatus(String text) {
        }
    }

    /**
     * The program. Multicast joins are kept on the loopback interface (the first join that works
     * fixes NetControl's interface); the announcement goes to 127.0.0.1 on the SAP port.
     */
    public static class Side {
        public static void main(String[] args) {
            try {
                run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            System.exit(0);
        }

        private static void run() throws Exception {
            ChainSocket loopback = NetControl.createSocketChain(null, 0, 0, true, null, false, 3,
                null, null, null, -1);
            loopback.setInterface(InetAddress.getByName("127.0.0.1"));
            NetControl.joinMulticastGroup(loopback, InetAddress.getByName(SapListener.DEFAULT_GROUPS[0]));

            SessionPages pages = new SessionPages();
            SapAnnouncer announcer = new SapAnnouncer("127.0.0.1", SapListener.DEFAULT_PORT);
            announcer.start();
            announcer.announce(new SessionDescription(session("announced", 13)));
            for (long end = System.currentTimeMillis() + 5000; pages.publicSessions.size() == 0
                     && System.currentTimeMillis() < end;)
                Thread.sleep(20);

            WebSessionManager manager = new WebSessionManager();
            manager.setDocumentSource(new Browser(pages));
            int port = manager.getPort();

            String[] home = fetch(port, "http://sessiondirectory/");
            Vector names = new Vector();
            Matcher m = Pattern.compile("</SMALL></A> - ([^<]*)</LI>").matcher(home[1]);
            while (m.find())
                names.addElement(m.group(1));
            System.out.println("PAGES HOME " + home[0] + " " + names);

            String id = new SessionDescription(session("second", 12)).getId();
            String[] sdp = fetch(port, "http://sessiondirectory/sessions/" + id);
            System.out.println("PAGES SDP " + sdp[0] + " " + sdp[1].replace('\n', '|'));

            String[] unknown = fetch(port, "http://sessiondirectory/sessions/no.such.session");
            Matcher title = Pattern.compile("<TITLE>([^<]*)</TITLE>").matcher(unknown[1]);
            System.out.println("PAGES UNKNOWN " + unknown[0] + " " + (title.find() ? title.group(1) : unknown[1]));
        }

        /** A request through the proxy, as the browser makes it: status and body. */
        private static String[] fetch(int proxyPort, String url) throws Exception {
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
            return new String[] {String.valueOf(status), body.toString("UTF-8")};
        }
    }
}
