package unnamed;

import static org.junit.Assert.*;
import static unnamed.ChildPrograms.freePortPairs;
import static unnamed.ChildPrograms.lines;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The audio mixing proxy and the DTMF tones. The proxy runs in a program of its own (NetControl
 * is one per program) with a unicast audio session on 127.0.0.1 and a client socket pointing back
 * at this test. The session's peer, a socket of this test (as a media server would), relays two
 * sources into that session: two SSRCs, each sending DTMF tone packets.
 */
public class AudioRtpProxyTest {

    private static final int[] DTMF_FREQUENCIES = {697, 770, 852, 941, 1209, 1336, 1477, 1633};

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Source A sends the tone of '1' (697 + 1209 Hz), source B that of '9' (852 + 1477 Hz): the
     * client gets one stream, of the proxy's SSRC, that holds all four frequencies at once.
     */
    @Test
    public void twoSourcesAreMixedIntoOneStream() throws Exception {
        int[] ports = freePortPairs(3);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        DatagramSocket client = new DatagramSocket(ports[2], loopback);
        DatagramSocket clientControl = new DatagramSocket(ports[2] + 1, loopback);
        DatagramSocket peer = new DatagramSocket(ports[1], loopback);
        DatagramSocket peerControl = new DatagramSocket(ports[1] + 1, loopback);
        Process proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home.getRoot().getPath(),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-cp", System.getProperty("java.class.path"), ProxyHost.class.getName(),
                String.valueOf(ports[0]), String.valueOf(ports[1]), String.valueOf(ports[2]))
                .redirectErrorStream(true).start();
        try {
            Vector said = lines(proxy);
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                    && !said.contains("READY");)
                Thread.sleep(50);
            assertTrue("proxy said " + said, said.contains("READY"));

            DtmfSounds one = new DtmfSounds(0x1111);
            DtmfSounds nine = new DtmfSounds(0x9999);
            for (int i = 0; i < 4; i++) {
                send(peer, one.createTonePacket(DtmfSounds.KEY_1), ports[0]);
                send(peer, nine.createTonePacket(DtmfSounds.KEY_9), ports[0]);
            }

            ByteArrayOutputStream mixed = new ByteArrayOutputStream();
            Vector ssrcs = new Vector();
            client.setSoTimeout(1500);
            try {
                for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
                    DatagramPacket d = new DatagramPacket(new byte[2048], 2048);
                    client.receive(d);
                    ControlPacket p = new ControlPacket();
                    assertTrue(p.readFrom(d));
                    if (!ssrcs.contains(new Integer(p.ssrc)))
                        ssrcs.addElement(new Integer(p.ssrc));
                    mixed.write(p.payload.getData(), p.payload.getOffset(), p.payload.getLength());
                }
            } catch (SocketTimeoutException e) {
            }
            assertEquals("sources of the mixed stream", 1, ssrcs.size());
            assertTrue("mixed bytes " + mixed.size(), mixed.size() >= 1600);
            assertTrue(hasOnly(mixed.toByteArray(), 0, mixed.size(), new int[] {697, 1209, 852, 1477}));
        } finally {
            proxy.destroy();
            client.close();
            clientControl.close();
            peer.close();
            peerControl.close();
        }
    }

    /**
     * "1#x9" (the x is skipped) gives, with silence after each tone, six packets of one source in
     * sequence, 640 timestamp units apart: the tones of 1, # and 9, each a silence behind it.
     */
    @Test
    public void dtmfStringBecomesThePacketsOfItsTones() throws Exception {
        DtmfSounds dtmf = new DtmfSounds(0x1234);
        DatagramPacket[] sequence = dtmf.createPacketSequence(dtmf.parseDtmf("1#x9"), true, 0);
        int[][] pairs = {{697, 1209}, {941, 1477}, {852, 1477}};
        assertEquals(6, sequence.length);
        ControlPacket previous = null;
        for (int i = 0; i < sequence.length; i++) {
            ControlPacket p = new ControlPacket();
            assertTrue(p.readFrom(sequence[i]));
            assertEquals(0x1234, p.ssrc);
            assertEquals(0, p.payloadType);
            assertEquals(640, p.payloadLength);
            if (previous != null) {
                assertEquals((short)(previous.sequence + 1), p.sequence);
                assertEquals(previous.timestamp + 640, p.timestamp);
            }
            byte[] b = p.payload.getData();
            int offset = p.payload.getOffset();
            if (i % 2 == 0) {
                assertTrue("tone " + i, hasOnly(b, offset, 640, pairs[i / 2]));
            } else {
                for (int k = 0; k < 640; k++)
                    assertEquals((byte)0x7F, b[offset + k]);
            }
            previous = p;
        }
    }

    private static void send(DatagramSocket from, DatagramPacket packet, int port) throws Exception {
        packet.setAddress(InetAddress.getByName("127.0.0.1"));
        packet.setPort(port);
        from.send(packet);
    }

    /**
     * Whether, in every 40 ms of the mu-law samples, the given DTMF frequencies are each at least
     * ten times as strong (Goertzel power) as any of the other DTMF frequencies.
     */
    private static boolean hasOnly(byte[] ulaw, int offset, int length, int[] present) {
        for (int block = offset; block + 320 <= offset + length; block += 320) {
            double weakestPresent = Double.MAX_VALUE, strongestOther = 0;
            for (int f = 0; f < DTMF_FREQUENCIES.length; f++) {
                double coefficient = 2 * Math.cos(2 * Math.PI * DTMF_FREQUENCIES[f] / 8000.0);
                double s1 = 0, s2 = 0;
                for (int i = block; i < block + 320; i++) {
                    double s = decode(ulaw[i]) + coefficient * s1 - s2;
                    s2 = s1;
                    s1 = s;
                }
                double power = s1 * s1 + s2 * s2 - coefficient * s1 * s2;
                boolean isPresent = false;
                for (int k = 0; k < present.length; k++)
                    isPresent |= present[k] == DTMF_FREQUENCIES[f];
                if (isPresent)
                    weakestPresent = Math.min(weakestPresent, power);
                else
                    strongestOther = Math.max(strongestOther, power);
            }
            if (weakestPresent <= 10 * strongestOther)
                return false;
        }
        return true;
    }

    /** G.711 mu-law to a linear sample. */
    private static int decode(byte b) {
        int u = ~b & 0xff;
        int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }

    /**
     * The proxy's program: arguments the session's local port, its remote port and the client's
     * port (data; control the one above). It says READY once its AudioRtpProxy runs, and stays 30
     * seconds.
     */
    public static class ProxyHost {
        public static void main(String[] args) throws Exception {
            int local = Integer.parseInt(args[0]);
            int remote = Integer.parseInt(args[1]);
            int client = Integer.parseInt(args[2]);
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            RtpSession session = NetControl.getInstance().createSession(new MessageQueue(),
                    new MessageQueue(), "127.0.0.1", local, remote, 0, 0, 0, Constants2.AUDIO,
                    false, false, true, null, null);
            ChainSocket data = NetControl.createBaseSocket(-1, 0, false, null, false, null, loopback, client);
            ChainSocket control = NetControl.createBaseSocket(-1, 0, false, null, false, null, loopback,
                    client + 1);
            AudioRtpProxy proxy = new AudioRtpProxy("test", 0x4242, session, data, control);
            proxy.start();
            System.out.println("READY");
            Thread.sleep(30000);
            System.exit(0);
        }
    }
}
