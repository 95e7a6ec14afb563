package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.util.Vector;

/** What the tests that run participants as programs of their own share: ports and their output. */
public class ChildPrograms {

    /** Different even ports, each with the port above it (RTCP) free too. */
    public static int[] freePortPairs(int count) throws Exception {
        int[] ports = new int[count];
        for (int found = 0; found < count;) {
            DatagramSocket probe = new DatagramSocket(0);
            int port = probe.getLocalPort() & ~1;
            probe.close();
            boolean taken = port < 1024;
            for (int i = 0; i < found; i++)
                taken |= ports[i] == port;
            if (taken)
                continue;
            try {
                new DatagramSocket(port).close();
                new DatagramSocket(port + 1).close();
                ports[found++] = port;
            } catch (Exception e) {
            }
        }
        return ports;
    }

    /** What a program says, line by line as it comes. */
    public static Vector lines(Process process) {
        final Vector lines = new Vector();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null;)
                        lines.addElement(line);
                } catch (Exception e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        return lines;
    }
}
