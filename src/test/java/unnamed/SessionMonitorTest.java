package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ChildPrograms.freePortPairs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The corridor: a second program (its own JVM and home, its name set in its preferences) joins the
 * video session on 127.0.0.1; this one joins as the client does (MediaMixer handing what the
 * session receives to the SessionMonitor). The monitor lists the other by the name its RTCP
 * gives, and drops it when its BYE comes.
 */
public class SessionMonitorTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @Test
    public void byeRemovesTheParticipant() throws Exception {
        int[] ports = freePortPairs(2);
        int mine = ports[0], theirs = ports[1];
        Process peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home.newFolder("peer").getPath(),
                "-cp", System.getProperty("java.class.path"), Peer.class.getName(),
                Integer.toString(theirs), Integer.toString(mine))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        MediaMixer mixer = new MediaMixer();
        SessionMonitor monitor = new SessionMonitor();
        try {
            mixer.setSessionMonitor(monitor);
            mixer.join("127.0.0.1", mine, theirs, 0, null, null, "corridor-test", Constants2.VIDEO, "31");
            Vector listed = waitFor(monitor, 1, 20000);
            assertEquals("listed", 1, listed.size());
            assertEquals("Peer Two", ((Log) listed.elementAt(0)).displayName);

            OutputStream leave = peer.getOutputStream();
            leave.write('\n');
            leave.flush();
            // well before the session would time the peer out
            assertEquals("listed after the BYE", 0, waitFor(monitor, 0, 3000).size());
        } finally {
            mixer.leave(false);
            peer.destroy();
            monitor.getVideoDisplay().dispose();
            monitor.dispose();
        }
    }

    private static Vector waitFor(SessionMonitor monitor, int count, long millis) throws Exception {
        Vector listed = monitor.getParticipants();
        for (long end = System.currentTimeMillis() + millis;
             listed.size() != count && System.currentTimeMillis() < end; listed = monitor.getParticipants())
            Thread.sleep(100);
        return listed;
    }

    /** The other program: arguments the local port and the port sent to; leaves on a line of input. */
    public static class Peer {
        public static void main(String[] args) throws Exception {
            PreferenceStore.getInstance().setUserSetting("prineto.user.name", "Peer Two");
            NetControl.getInstance().loadUserInfo();
            RtpSession session = NetControl.getInstance().createSession(new MessageQueue(),
                    new MessageQueue(), "127.0.0.1", Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                    0, null, 0, 0, Constants2.VIDEO, false, false, true, null, null, null);
            new BufferedReader(new InputStreamReader(System.in)).readLine();
            session.leave("bye");
            Thread.sleep(500);
            System.exit(0);
        }
    }
}
