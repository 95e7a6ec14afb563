package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SAP on 127.0.0.1: an announcer and a listener on one free port, the listener filling the session
 * cache in the user's directory. It runs as a program of its own in a temporary home, since the
 * user directory is fixed once per program; the program reports on its standard output.
 */
public class SapTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Two announced sessions of one origin address reach the cache and its files, and both stay
     * announced; withdrawing one removes it there and from the announcer, the other stays
     * announced; the other, once too old, expires.
     */
    @Test
    public void announcedSessionsAreCachedWithdrawnAndExpired() throws Exception {
        DatagramSocket probe = new DatagramSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        File userHome = home.newFolder("home");
        Process side = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + userHome.getPath(), "-cp", System.getProperty("java.class.path"),
                Side.class.getName(), String.valueOf(port))
                .redirectErrorStream(true).start();
        try {
            Vector said = new Vector();
            BufferedReader out = new BufferedReader(new InputStreamReader(side.getInputStream()));
            for (String line; (line = out.readLine()) != null;)
                if (line.startsWith("SAP "))
                    said.addElement(line.substring(4));
            assertEquals("[DIR " + new File(userHome, ".confclient/sessions/cache").getPath() + ", "
                    + "CACHED [first, second] FILES [first, second] ANNOUNCING 2, "
                    + "WITHDRAWN [second] FILES [second] ANNOUNCING 1, "
                    + "EXPIRED [] FILES []]", said.toString());
        } finally {
            side.destroy();
        }
    }

    /**
     * The program: argument the port. Each step waits at most three seconds for the cache.
     */
    public static class Side {
        public static void main(String[] args) {
            try {
                run(Integer.parseInt(args[0]));
            } catch (Throwable e) {
                e.printStackTrace();
            }
            System.exit(0);
        }

        private static void run(int port) throws Exception {
            SessionCache cache = new SessionCache();
            SapListener listener = new SapListener("127.0.0.1", port);
            listener.addListener(cache);
            System.out.println("SAP DIR " + cache.getDir().getPath());

            SapAnnouncer announcer = new SapAnnouncer("127.0.0.1", port);
            announcer.start();
            // two sessions of one origin address
            SessionDescription first = session("first", "1");
            announcer.announce(first);
            announcer.announce(session("second", "2"));
            waitFor(cache, 2);
            System.out.println("SAP CACHED " + names(cache) + " FILES " + files(cache)
                    + " ANNOUNCING " + announcer.getSessionIds().size());

            announcer.withdraw(first);
            waitFor(cache, 1);
            System.out.println("SAP WITHDRAWN " + names(cache) + " FILES " + files(cache)
                    + " ANNOUNCING " + announcer.getSessionIds().size());

            ((CacheEntry) cache.elements().nextElement()).timestamp -= SessionCache.MIN_EXPIRY_TIME + 1000;
            cache.handleEvent(null, null);
            System.out.println("SAP EXPIRED " + names(cache) + " FILES " + files(cache));
        }

        private static SessionDescription session(String name, String id) throws Exception {
            return new SessionDescription("v=0\no=- " + id + " 1 IN IP4 127.0.0.1\ns=" + name
                    + "\nc=IN IP4 127.0.0.1/1\nt=0 0\nm=audio 5004 RTP/AVP 0\n");
        }

        private static void waitFor(SessionCache cache, int size) throws InterruptedException {
            for (long end = System.currentTimeMillis() + 3000; cache.size() != size
                     && System.currentTimeMillis() < end;)
                Thread.sleep(20);
        }

        private static TreeSet names(SessionCache cache) {
            TreeSet names = new TreeSet();
            for (Enumeration e = cache.elements(); e.hasMoreElements();)
                names.add(e.nextElement().toString());
            return names;
        }

        /** The session names of the .sdp files in the cache directory. */
        private static TreeSet files(SessionCache cache) throws Exception {
            TreeSet names = new TreeSet();
            File[] files = cache.getDir().listFiles();
            for (int i = 0; i < files.length; i++)
                if (files[i].getName().endsWith(".sdp"))
                    names.add(SessionDescription.fromPath(files[i].getPath()).name);
            return names;
        }
    }
}
