package unnamed;

import static org.junit.Assert.*;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;

import stubs.RispReflector;
import stubs.TunnelServer;

/**
 * The network transport on loopback: a socket chain over UDP, the TCP tunnel leaf through the
 * tunnel stand-in, and RispSocket against the reflector stand-in.
 */
public class NetTransportTest {

    private static final int SSRC_A = 0x11111111;
    private static final int SSRC_B = 0x22222222;

    /**
     * Two chains built as NetControl.createSocketChain builds them (head, validating, crypto,
     * lossy, unicast leaf): a valid RTCP packet goes through encrypted; what isn't encrypted with
     * the key, a packet of a wrong RTP version, a packet of the chain's own SSRC coming back to
     * its own port and what the lossy link drops on sending never come out; a packet received
     * keeps its contents when the next one is received.
     */
    @Test
    public void chainDeliversEncryptedAndDropsWhatIsRefused() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        LossySocket lossyA = new LossySocket();
        ChainSocket a = chain(SSRC_A, lossyA, lo);
        ChainSocket b = chain(SSRC_B, new LossySocket(), lo);
        DatagramSocket raw = new DatagramSocket(0, lo);
        try {
            byte[] junk = new byte[13];
            raw.send(new DatagramPacket(junk, junk.length, lo, b.getLocalPort()));
            byte[] badVersion = receiverReport(SSRC_A);
            badVersion[0] = (byte) 0x40;
            a.send(new DatagramPacket(badVersion, badVersion.length, lo, b.getLocalPort()));
            byte[] good = receiverReport(SSRC_A);
            a.send(new DatagramPacket(good, good.length, lo, b.getLocalPort()));

            b.setSoTimeout(2000);
            DatagramPacket in = new DatagramPacket(new byte[1500], 1500);
            b.receive(in);
            assertArrayEquals(good, Arrays.copyOfRange(in.getData(), in.getOffset(), in.getOffset() + in.getLength()));
            assertEquals(a.getLocalPort(), in.getPort());

            // On the wire the packet is not in the clear.
            b.send(new DatagramPacket(receiverReport(SSRC_B), 8, lo, raw.getLocalPort()));
            raw.setSoTimeout(2000);
            DatagramPacket wire = new DatagramPacket(new byte[1500], 1500);
            raw.receive(wire);
            assertEquals(16, wire.getLength());
            assertFalse(Arrays.equals(receiverReport(SSRC_B), Arrays.copyOf(wire.getData(), 8)));

            lossyA.setSendLossRate(1.0);
            a.send(new DatagramPacket(good, good.length, lo, b.getLocalPort()));
            b.setSoTimeout(300);
            assertTimesOut(b);

            // The chain's own packet back on its own port is loopback and is dropped; the peer's
            // packet that follows it comes through.
            lossyA.setSendLossRate(0.0);
            a.send(new DatagramPacket(good, good.length, lo, a.getLocalPort()));
            byte[] fromB = receiverReport(SSRC_B);
            b.send(new DatagramPacket(fromB, fromB.length, lo, a.getLocalPort()));
            a.setSoTimeout(2000);
            in = new DatagramPacket(new byte[1500], 1500);
            a.receive(in);
            assertArrayEquals(fromB, Arrays.copyOfRange(in.getData(), in.getOffset(), in.getOffset() + in.getLength()));

            // A received packet that is held keeps its contents when the next one is received.
            byte[] next = receiverReport(0x33333333);
            b.send(new DatagramPacket(next, next.length, lo, a.getLocalPort()));
            DatagramPacket in2 = new DatagramPacket(new byte[1500], 1500);
            a.receive(in2);
            assertArrayEquals(next, Arrays.copyOfRange(in2.getData(), in2.getOffset(), in2.getOffset() + in2.getLength()));
            assertArrayEquals(fromB, Arrays.copyOfRange(in.getData(), in.getOffset(), in.getOffset() + in.getLength()));
        } finally {
            a.close();
            b.close();
            raw.close();
        }
    }

    /**
     * Datagrams of several sizes, sent back to back, come out of the other end of the HTTP POST
     * tunnel whole and in order, and a reply goes back the other way.
     */
    @Test
    public void tcpTunnelCarriesDatagrams() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        TunnelServer server = new TunnelServer(lo, 0);
        server.start();
        URL url = new URL("http://127.0.0.1:" + server.getPort() + "/session");
        ChainSocket a = new BaseDatagramSocket();
        a.setNext(new TcpUcastSocket(url));
        ChainSocket b = new BaseDatagramSocket();
        b.setNext(new TcpUcastSocket(url));
        try {
            a.setSoTimeout(2000);
            b.setSoTimeout(2000);
            int[] sizes = { 1, 300, 1400 };
            for (int i = 0; i < sizes.length; i++)
                a.send(new DatagramPacket(bytes(sizes[i], i), sizes[i]));
            // Let them arrive together, so that one read holds more than one.
            Thread.sleep(200);
            for (int i = 0; i < sizes.length; i++) {
                DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
                b.receive(in);
                assertArrayEquals(bytes(sizes[i], i), Arrays.copyOfRange(in.getData(), 0, in.getLength()));
            }
            b.send(new DatagramPacket(bytes(40, 9), 40));
            DatagramPacket in = new DatagramPacket(new byte[2048], 2048);
            a.receive(in);
            assertArrayEquals(bytes(40, 9), Arrays.copyOfRange(in.getData(), 0, in.getLength()));
        } finally {
            a.close();
            b.close();
            server.close();
        }
    }

    /**
     * RispSocket joins the reflector through its challenge with encrypted control packets, keeps
     * the link alive with hellos that the reflector answers, gets the data another client sends
     * (also 40 bytes that the key decrypts but that are no control packet), reports a PacketError
     * once the reflector is gone, and a join that nobody answers ends in a RejoinException.
     */
    @Test
    public void rispHandshakeKeepaliveAndSilence() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        CipherSpec key = des("8bytekey");
        CipherSpec handshakeKey = des("hs-key-8");
        RispReflector reflector = new RispReflector(lo, 0, key, handshakeKey);
        reflector.start();
        RispSocket alice = risp(key, handshakeKey, "alice", lo);
        RispSocket bob = risp(key, handshakeKey, "bob", lo);
        DatagramSocket silent = new DatagramSocket(0, lo);
        try {
            alice.handshake(lo, reflector.getPort());
            bob.handshake(lo, reflector.getPort());

            byte[] data = "data for bob".getBytes();
            alice.send(new DatagramPacket(data, data.length, lo, reflector.getPort()));
            DatagramPacket in = new DatagramPacket(new byte[1500], 1500);
            long end = System.currentTimeMillis() + 2000;
            boolean got = false;
            while (!got && System.currentTimeMillis() < end)
                got = receive(bob, in);
            assertTrue(got);
            assertArrayEquals(data, Arrays.copyOfRange(in.getData(), in.getOffset(), in.getOffset() + in.getLength()));

            // 40 bytes that decrypt to 32 but are no control packet are data too
            Cipher2 cipher = CipherFactory.create(key);
            cipher.init(CipherConstants.ENCRYPT);
            byte[] sealed = new byte[40];
            assertEquals(40, cipher.process(bytes(32, 7), 0, sealed, 0, 32));
            silent.send(new DatagramPacket(sealed, 40, lo, bob.getLocalPort()));
            got = false;
            for (end = System.currentTimeMillis() + 2000; !got && System.currentTimeMillis() < end;)
                got = receive(bob, in) && in.getLength() == 40;
            assertTrue(got);
            assertArrayEquals(sealed, Arrays.copyOfRange(in.getData(), in.getOffset(), in.getOffset() + 40));

            // Five keepalive intervals pass without a PacketError while the reflector answers.
            end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end)
                receive(alice, in);

            reflector.close();
            end = System.currentTimeMillis() + 2500;
            PacketError error = null;
            while (error == null && System.currentTimeMillis() < end) {
                try {
                    receive(alice, in);
                } catch (PacketError e) {
                    error = e;
                }
            }
            assertNotNull(error);

            RispSocket carol = new RispSocket(key, handshakeKey, "carol", "200", "10", "2", 0, 0);
            carol.setNext(new UdpUcastSocket(0, lo));
            try {
                carol.handshake(lo, silent.getLocalPort());
                fail("handshake without a reflector");
            } catch (RejoinException expected) {
            } finally {
                carol.close();
            }
        } finally {
            alice.close();
            bob.close();
            silent.close();
            reflector.close();
        }
    }

    /** An input delay of 0 (as mstar.inputdelay=0 asks) leaves a receive its whole timeout. */
    @Test
    public void aZeroInputDelayKeepsTheTimeout() throws Exception {
        ChainSocket delay = new DelaySocket(0, 0);
        delay.setNext(new UdpUcastSocket(0, InetAddress.getByName("127.0.0.1")));
        try {
            delay.setSoTimeout(1500);
            long start = System.currentTimeMillis();
            assertTimesOut(delay);
            assertTrue(System.currentTimeMillis() - start >= 1400);
        } finally {
            delay.close();
        }
    }

    private static ChainSocket chain(int ssrc, LossySocket lossy, InetAddress lo) throws Exception {
        ChainSocket head = new BaseDatagramSocket();
        ChainSocket validating = new ValidatingSocket(ssrc);
        head.setNext(validating);
        ChainSocket crypto = new CryptoSocket(des("8bytekey"), 2);
        validating.setNext(crypto);
        crypto.setNext(lossy);
        lossy.setNext(new UdpUcastSocket(0, lo));
        return head;
    }

    /** An RTCP receiver report with no report blocks. */
    private static byte[] receiverReport(int ssrc) {
        byte[] b = new byte[8];
        b[0] = (byte) 0x80;
        b[1] = (byte) 201;
        b[3] = 1;
        DataUtil.writeInt(ssrc, b, 4);
        return b;
    }

    private static void assertTimesOut(ChainSocket s) throws Exception {
        try {
            s.receive(new DatagramPacket(new byte[1500], 1500));
            fail("a dropped packet came through");
        } catch (InterruptedIOException expected) {
        }
    }

    private static RispSocket risp(CipherSpec key, CipherSpec handshakeKey, String id, InetAddress lo) throws Exception {
        // keepalive 200 ms, 20 ms between handshake sends, 5 sends a round
        RispSocket s = new RispSocket(key, handshakeKey, id, "200", "20", "5", 0, 0);
        s.setNext(new UdpUcastSocket(0, lo));
        return s;
    }

    /** One receive, into a buffer at an offset; false when it timed out. */
    private static boolean receive(RispSocket s, DatagramPacket p) throws Exception {
        p.setData(new byte[1500], 16, 1484);
        try {
            s.receive(p);
            return true;
        } catch (InterruptedIOException e) {
            return false;
        }
    }

    private static CipherSpec des(String key) throws Exception {
        CipherSpec spec = new CipherSpec("alg=des,blm=cbc,pad=pkcs5padding");
        spec.setAuth(new CipherParams("ALG=DES,KEY=" + new String(Base64Codec.encode(key.getBytes(), false))));
        return spec;
    }

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i * 31 + seed);
        return b;
    }
}
