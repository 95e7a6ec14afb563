package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.ChildPrograms.freePortPairs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two participants of a reliable medium (wbreliable) on 127.0.0.1, each a program of its own with
 * its repeat manager, the ports the other way round. The sender's socket chain has the lossy link
 * that mstar.netoutdrop asks for; each side reports on its standard output.
 */
public class SelectiveRepeatManagerTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * The second of three packets is lost on the way: the receiver asks for it by NACK, the sender
     * sends it again, and the receiver's queue gets all three in order.
     */
    @Test
    public void lostPacketIsRequestedAndRepaired() throws Exception {
        int[] ports = freePortPairs(2);
        Process receiver = start("receive", ports[1], ports[0]);
        Process sender = null;
        try {
            Vector heard = lines(receiver);
            for (long end = System.currentTimeMillis() + 5000; !heard.contains("READY")
                     && System.currentTimeMillis() < end;)
                Thread.sleep(50);
            sender = start("send", ports[0], ports[1]);
            for (long end = System.currentTimeMillis() + 6000; heard.size() < 4
                     && System.currentTimeMillis() < end;)
                Thread.sleep(50);
            assertEquals("[READY, GOT one, GOT two, GOT three]", heard.toString());
        } finally {
            receiver.destroy();
            if (sender != null)
                sender.destroy();
        }
    }

    /** The sender's chain gets a lossy link (that loses next to nothing until told to). */
    private Process start(String role, int local, int remote) throws Exception {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home.newFolder(role).getPath(),
                "-Dmstar.netoutdrop=" + (role.equals("send") ? "1e-12" : "0"),
                "-cp", System.getProperty("java.class.path"), Side.class.getName(), role,
                String.valueOf(local), String.valueOf(remote))
                .redirectErrorStream(true).start();
    }

    /** The lines that a side says about packets (READY, GOT ...), as they come. */
    private static Vector lines(Process process) {
        final Vector lines = new Vector();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line; (line = out.readLine()) != null;)
                        if (line.equals("READY") || line.startsWith("GOT "))
                            lines.addElement(line);
                } catch (Exception e) {
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    /**
     * One participant: arguments its role (send or receive), its port and the other's. The sender
     * sends "one", "two" (lost) and "three" and stays to answer NACKs; the receiver says READY once
     * it has joined and GOT for each packet of the other's, in the order its queue has them.
     */
    public static class Side {
        public static void main(String[] args) throws Exception {
            int local = Integer.parseInt(args[1]);
            int remote = Integer.parseInt(args[2]);
            MessageQueue in = new MessageQueue();
            RtpSession media = NetControl.getInstance().createSession(in, new MessageQueue(), "127.0.0.1",
                    local, remote, 0, Constants2.getStreamType(Constants2.RELIABLE), 0, Constants2.RELIABLE,
                    false, false, true, null, null);
            long end = System.currentTimeMillis() + 10000;
            if (args[0].equals("send")) {
                LossySocket lossy = null;
                for (ChainSocket link = media.group.rtpSocket; lossy == null; link = link.getNext())
                    if (link instanceof LossySocket)
                        lossy = (LossySocket) link;
                media.getMessageQueue().put("one".getBytes());
                lossy.setSendLossRate(1.0);
                media.getMessageQueue().put("two".getBytes());
                lossy.setSendLossRate(0.0);
                media.getMessageQueue().put("three".getBytes());
                Thread.sleep(end - System.currentTimeMillis());
            } else {
                System.out.println("READY");
                while (System.currentTimeMillis() < end) {
                    if (in.isEmpty()) {
                        Thread.sleep(10);
                        continue;
                    }
                    Object packet = in.take();
                    if (packet instanceof ControlPacket && ((ControlPacket) packet).ssrc != media.ssrc) {
                        ControlPacket rtp = (ControlPacket) packet;
                        System.out.println("GOT " + new String(rtp.payload.getData(), rtp.payload.getOffset(),
                                rtp.payload.getLength()));
                    }
                }
            }
            System.exit(0);
        }
    }
}
