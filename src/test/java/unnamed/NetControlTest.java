package unnamed;

import static org.junit.Assert.*;
import static unnamed.ChildPrograms.freePortPairs;
import static unnamed.ChildPrograms.lines;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two participants of one SDP on 127.0.0.1 with two ports, each a program of its own (NetControl
 * is one per program): each joins the control medium with the ports the other way round (as
 * NetControl.createSession takes them: the local port, then the remote one) and opens a control
 * bus riding that session's group. Each reports what it sees on its standard output.
 */
public class NetControlTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * RTP goes both ways, each side learns the other's SDES name from its RTCP reports, and a
     * message sent on each control bus reaches the bus of the other participant.
     */
    @Test
    public void twoParticipantsExchangeRtpRtcpAndBusMessages() throws Exception {
        int[] ports = freePortPairs(2);
        File sdp = home.newFile("two.sdp");
        FileWriter w = new FileWriter(sdp);
        w.write("v=0\no=- 1 1 IN IP4 127.0.0.1\ns=two\nc=IN IP4 127.0.0.1/0\nt=0 0\n"
                + "m=mstarcontrol " + ports[0] + " RTP/AVP 96\na=sendport:" + ports[1] + "\n");
        w.close();

        Process alice = start(sdp, "alice", "bob", "false");
        Process bob = start(sdp, "bob", "alice", "true");
        try {
            Vector saidByAlice = lines(alice);
            Vector saidByBob = lines(bob);
            String[] aliceShould = {"SEES bob", "DATA", "GOT hello bob"};
            String[] bobShould = {"SEES alice", "DATA", "GOT hello alice"};
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
                if (all(saidByAlice, aliceShould) && all(saidByBob, bobShould))
                    break;
                Thread.sleep(100);
            }
            assertTrue("alice said " + saidByAlice, all(saidByAlice, aliceShould));
            assertTrue("bob said " + saidByBob, all(saidByBob, bobShould));
        } finally {
            alice.destroy();
            bob.destroy();
        }
    }

    /**
     * Sessions of one program on one group (a player and a tool) hear each other's packets as
     * sent, though the sender fills its buffer again at once.
     */
    @Test
    public void aSessionOfTheSameGroupGetsThePacketAsSent() throws Exception {
        int port = freePortPairs(1)[0];
        MessageQueue heard = new MessageQueue();
        RtpSession player = NetControl.getInstance().createSession(new MessageQueue(), new MessageQueue(), "127.0.0.1",
                port, port, 0, 0, 90, "video", false, false, true, new Integer(1), null, null);
        NetControl.getInstance().createSession(heard, new MessageQueue(), "127.0.0.1", port, port, 0, 0, 90, "video",
                false, false, true, new Integer(2), null, null);
        DatagramPacket sent = new PacketBuffer2("video", 1).buildPacket("first".getBytes(), 0, 5, 31);
        player.sendPacketTo(sent, -1, Integer.MIN_VALUE);
        System.arraycopy("again".getBytes(), 0, sent.getData(), sent.getLength() - 5, 5);
        ControlPacket got = (ControlPacket)heard.take();
        assertEquals("first", new String(got.payload.getData(), got.payload.getOffset(), got.payload.getLength()));
    }

    /**
     * On a multicast group whose packets come back to this host (loopback on), a session of the
     * same group hears the other's packet once.
     */
    @Test
    public void aSessionOfTheSameGroupHearsALoopedBackPacketOnce() throws Exception {
        int port = freePortPairs(1)[0];
        System.setProperty("mstar.mcast_loopback", "on");
        try {
            MessageQueue heard = new MessageQueue();
            RtpSession player = NetControl.getInstance().createSession(new MessageQueue(), new MessageQueue(),
                    "239.22.33.62", port, port, 0, 0, 90, "video", false, false, true, new Integer(3), null, null);
            NetControl.getInstance().createSession(heard, new MessageQueue(), "239.22.33.62", port, port, 0, 0, 90,
                    "video", false, false, true, new Integer(4), null, null);
            player.sendPacketTo(new PacketBuffer2("video", 3).buildPacket("once".getBytes(), 0, 4, 31), -1, Integer.MIN_VALUE);
            Thread.sleep(1000);
            int packets = 0;
            while (!heard.isEmpty())
                if (heard.take() instanceof ControlPacket)
                    packets++;
            assertEquals(1, packets);
        } finally {
            System.clearProperty("mstar.mcast_loopback");
        }
    }

    private Process start(File sdp, String name, String other, String reverse) throws Exception {
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home.newFolder(name).getPath(), "-cp", System.getProperty("java.class.path"),
                Participant.class.getName(), sdp.getPath(), name, other, reverse)
                .redirectErrorStream(true).start();
    }

    private static boolean all(Vector said, String[] expected) {
        for (int i = 0; i < expected.length; i++)
            if (!said.contains(expected[i]))
                return false;
        return true;
    }

    /**
     * One participant: arguments the SDP file, its name, the other's name and whether it takes
     * the SDP's ports the other way round. It sends data and a bus message to the other's bus
     * every 200 ms for 20 seconds.
     */
    public static class Participant implements EventHandler {
        private RtpSession media;
        private MessageQueue in = new MessageQueue();
        private Vector messages = new Vector();

        public static void main(String[] args) throws Exception {
            BufferedReader r = new BufferedReader(new FileReader(args[0]));
            StringBuffer sdp = new StringBuffer();
            for (String line; (line = r.readLine()) != null;)
                sdp.append(line).append('\n');
            r.close();
            String name = args[1];
            String other = args[2];
            MediaDescription2 m = new SessionDescription(sdp.toString()).media[0];
            int port = m.getPort();
            int sendPort = Integer.parseInt(m.getSendPort());
            boolean reverse = Boolean.valueOf(args[3]).booleanValue();
            int local = reverse ? sendPort : port;
            int remote = reverse ? port : sendPort;

            Participant p = new Participant();
            Log log = new Log();
            log.setSdes(Log.CNAME, name + "@127.0.0.1");
            log.setSdes(Log.NAME, name);
            p.media = NetControl.getInstance().createSession(p.in, new MessageQueue(), m.getAddress(), local,
                    remote, 0, 0, 90, m.getMediaType(), false, false, true, null, null, log);
            ControlBus bus = new ControlBus(p, null, name + "-bus", local, "test bus", true, 0, 0, "test",
                    m.getAddress(), local);

            boolean seen = false, data = false, heard = false;
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
                p.media.getMessageQueue().put("some data".getBytes());
                bus.send("hello " + name, other + "-bus");
                if (!seen && (seen = p.sees(other)))
                    System.out.println("SEES " + other);
                if (!data && (data = p.heardData()))
                    System.out.println("DATA");
                if (!heard && (heard = p.messages.contains("hello " + other)))
                    System.out.println("GOT hello " + other);
                Thread.sleep(200);
            }
            bus.shutdown();
            System.exit(0);
        }

        private boolean heardData() {
            boolean data = false;
            while (!in.isEmpty()) {
                Object p = in.take();
                if (p instanceof ControlPacket && ((ControlPacket)p).ssrc != media.ssrc) {
                    ControlPacket rtp = (ControlPacket)p;
                    String text = new String(rtp.payload.getData(), rtp.payload.getOffset(), rtp.payload.getLength());
                    data |= "some data".equals(text);
                }
            }
            return data;
        }

        private boolean sees(String name) {
            for (Enumeration e = media.getLogs(); e.hasMoreElements();) {
                Log source = (Log)e.nextElement();
                if (!source.local && name.equals(source.displayName))
                    return true;
            }
            return false;
        }

        public Object handleEvent(Object message, Object data) {
            messages.addElement(((Message2)message).command + " " + ((Message2)message).argument1);
            return null;
        }
    }
}
