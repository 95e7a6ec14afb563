package unnamed;

import static org.junit.Assert.*;
import static unnamed.ChildPrograms.freePortPairs;
import static unnamed.ChildPrograms.lines;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import prineto.agent.audio.event.VolumeListener;

/**
 * Two participants of one audio medium on 127.0.0.1, each a program of its own with its own home,
 * each with the audio agent of the program joined with the two ports the other way round. One
 * starts with sending on (auto-start); the other only receives, and reports on its standard output
 * what its volume meter shows.
 */
public class AudioTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * The talker's audio (the stand-in device's tone, peak 8000 of 32768: level 24) arrives at the
     * listener, is decoded there and moves its meter to the tone's level.
     */
    @Test
    public void audioSentByOneAgentIsReceivedAndDecodedByTheOther() throws Exception {
        int[] ports = freePortPairs(2);
        Process talker = start("talker", ports[0], ports[1], "true");
        Process listener = start("listener", ports[1], ports[0], "false");
        try {
            Vector said = lines(listener);
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                    && !said.contains("HEARD 24");)
                Thread.sleep(100);
            assertTrue("listener said " + said, said.contains("HEARD 24"));
        } finally {
            talker.destroy();
            listener.destroy();
        }
    }

    private Process start(String name, int local, int remote, String send) throws Exception {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home.newFolder(name).getPath(),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"),
                Participant.class.getName(), String.valueOf(local), String.valueOf(remote), send)
                .redirectErrorStream(true).start();
    }

    /**
     * One participant: arguments its local port, the remote port and whether it sends. It prints
     * "HEARD level" for each level its meter shows, and stops after 20 seconds.
     */
    public static class Participant {
        public static void main(String[] args) throws Exception {
            ClientSession agent = new ClientSession();
            agent.setAutoStart(Boolean.valueOf(args[2]).booleanValue());
            agent.getVolumeSource().addVolumeListener(new VolumeListener() {
                public void onVolumeChanged(int level) {
                    System.out.println("HEARD " + level);
                }

                public void onVolumeAdjusted(int level) {
                }
            });
            agent.join("127.0.0.1", Integer.parseInt(args[0]), Integer.parseInt(args[1]), 0, null, null,
                    "audio test", Constants2.AUDIO, "PCMU");
            agent.start();
            Thread.sleep(20000);
            agent.leave(false);
            System.exit(0);
        }
    }
}
