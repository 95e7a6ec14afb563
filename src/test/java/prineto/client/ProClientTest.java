package prineto.client;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unnamed.SessionLauncher;

/**
 * The program's start, in a JVM of its own with a home whose preferences file skips the wizard:
 * Pro's start of ProClient, on the net-less session, registers the media agent of every tool with
 * the launcher (the whiteboard for both its media). Needs a display (Xvfb).
 */
public class ProClientTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void startRegistersEveryMediaAgent() throws Exception {
        File home = dir.newFolder("home");
        File settings = new File(home, ".confclient");
        settings.mkdirs();
        write(new File(settings, "prineto.properties"), "prineto.user.name=Tester\n");
        // ProClient's security manager lets only the program's own code do much: this class
        // gets its rights from the policy that the program's policy wraps.
        File policy = dir.newFile("test.policy");
        write(policy, "grant codeBase \"" + Start.class.getProtectionDomain().getCodeSource().getLocation()
                + "\" { permission java.security.AllPermission; };\n");
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home.getPath(), "-Djava.security.policy=" + policy.getPath(),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), Start.class.getName())
                .redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
            String agents = null;
            for (String line; agents == null && (line = out.readLine()) != null;) {
                if (line.startsWith("agents:"))
                    agents = line;
            }
            assertEquals("agents: BrowserWindow ChatPanel ClientSession MediaMixer WhiteboardFrame WhiteboardFrame", agents);
            assertTrue(child.waitFor(30, TimeUnit.SECONDS));
        } finally {
            child.destroy();
        }
    }

    private static void write(File file, String text) throws Exception {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    /** Starts the program as Pro does and prints the launcher's agents, by class. */
    public static class Start {
        public static void main(String[] args) {
            // ProClient sends System.out to its log
            PrintStream out = System.out;
            Pro.main(new String[0]);
            Vector names = new Vector();
            for (Enumeration e = SessionLauncher.getInstance().getMediaAgents(); e.hasMoreElements();)
                names.addElement(e.nextElement().getClass().getSimpleName());
            Object[] sorted = names.toArray();
            Arrays.sort(sorted);
            StringBuffer line = new StringBuffer("agents:");
            for (int i = 0; i < sorted.length; i++)
                line.append(' ').append(sorted[i]);
            out.println(line);
            out.flush();
            System.exit(0);
        }
    }
}
