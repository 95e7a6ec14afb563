/*
 * Stand-in for the RISP reflector server, which is not part of this tree; written from what
 * unnamed.RispSocket (and ReliableDatagramSocket) send. It answers the join handshake (with a
 * challenge when it has a handshake key), answers each hello, forgets a client that leaves, and
 * relays every other datagram from a known client to all its other clients. For tests and trials
 * on loopback only.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.Base64Codec;
import unnamed.Cipher2;
import unnamed.CipherConstants;
import unnamed.CipherFactory;
import unnamed.CipherParams;
import unnamed.CipherSpec;
import unnamed.RispMessage;
import unnamed.RispPacketCodec;

/**
 * A small RISP reflector on one UDP port.
 */
public class RispReflector implements Runnable {

    private final DatagramSocket socket;
    private Cipher2 encryptor, decryptor, handshakeDecryptor;
    private final Vector clients = new Vector();
    /** Challenge bytes sent to each client that is still to answer one. */
    private final Hashtable challenges = new Hashtable();
    private final SecureRandom random = new SecureRandom();
    private Thread thread;

    /**
     * @param address      Address to bind, e.g. 127.0.0.1.
     * @param port         Port to bind, 0 for any.
     * @param key          Key of the control packets (RispSocket's first spec), or null for plain.
     * @param handshakeKey Key a client answers the challenge with (RispSocket's second spec), or
     *                     null to accept each join at once.
     */
    public RispReflector(InetAddress address, int port, CipherSpec key, CipherSpec handshakeKey)
            throws IOException, GeneralSecurityException {
        if (key != null) {
            encryptor = CipherFactory.create(key);
            encryptor.init(CipherConstants.ENCRYPT);
            decryptor = CipherFactory.create(key);
            decryptor.init(CipherConstants.DECRYPT);
        }
        if (handshakeKey != null) {
            handshakeDecryptor = CipherFactory.create(handshakeKey);
            handshakeDecryptor.init(CipherConstants.DECRYPT);
        }
        socket = new DatagramSocket(new InetSocketAddress(address, port));
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void start() {
        thread = new Thread(this, "RISP reflector " + getPort());
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        socket.close();
    }

    public void run() {
        byte[] buf = new byte[65536];
        byte[] plain = new byte[64];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                continue;
            }
            SocketAddress from = p.getSocketAddress();
            RispMessage msg = null;
            try {
                if (decryptor != null) {
                    if (p.getLength() == 40
                            && decryptor.process(buf, 0, plain, 0, 40) == RispPacketCodec.PACKET_LENGTH)
                        msg = RispPacketCodec.parse(plain, 0, RispPacketCodec.PACKET_LENGTH);
                } else if (RispPacketCodec.isValid(buf, 0, p.getLength())) {
                    msg = RispPacketCodec.parse(buf, 0, p.getLength());
                }
            } catch (Exception e) {
                msg = null;
            }
            try {
                if (msg != null)
                    handle(msg, from);
                else if (clients.contains(from))
                    relay(buf, p.getLength(), from);
            } catch (Exception e) {
                if (!socket.isClosed())
                    System.err.println("RispReflector: " + e);
            }
        }
    }

    private void handle(RispMessage msg, SocketAddress from) throws Exception {
        switch (msg.type) {
            case 0: // hello: the client is alive
                if (!clients.contains(from))
                    clients.addElement(from);
                if (!msg.noReply)
                    reply((byte) 1, msg.payload, from);
                break;
            case 4: // join
                if (handshakeDecryptor == null) {
                    join(from);
                } else {
                    byte[] challenge = new byte[8];
                    random.nextBytes(challenge);
                    challenges.put(from, challenge);
                    reply((byte) 6, challenge, from);
                }
                break;
            case 7: // answer to the challenge: 8 bytes of the client's, then the challenge
                byte[] challenge = (byte[]) challenges.get(from);
                if (challenge == null || handshakeDecryptor == null)
                    break;
                byte[] answer = new byte[msg.payload.length];
                int n = handshakeDecryptor.process(msg.payload, 0, answer, 0, msg.payload.length);
                if (n == 16 && Arrays.equals(challenge, Arrays.copyOfRange(answer, 8, 16))) {
                    challenges.remove(from);
                    join(from);
                }
                break;
            case 8: // leave
                clients.removeElement(from);
                break;
        }
    }

    private void join(SocketAddress from) throws Exception {
        if (!clients.contains(from))
            clients.addElement(from);
        reply((byte) 5, new byte[0], from);
    }

    private void reply(byte type, byte[] payload, SocketAddress to) throws Exception {
        DatagramPacket p = RispPacketCodec.createPacket(type, payload, false);
        if (encryptor != null) {
            byte[] out = new byte[40];
            int n = encryptor.process(p.getData(), 0, out, 0, p.getLength());
            p.setData(out, 0, n);
        }
        p.setSocketAddress(to);
        socket.send(p);
    }

    private void relay(byte[] buf, int len, SocketAddress from) throws IOException {
        for (int i = 0; i < clients.size(); i++) {
            SocketAddress to = (SocketAddress) clients.elementAt(i);
            if (!to.equals(from))
                socket.send(new DatagramPacket(buf, 0, len, to));
        }
    }

    /**
     * Runs a reflector on 127.0.0.1: PORT [SPEC KEY [HSSPEC HSKEY]], each key a base64 string
     * for the cipher spec before it (the form of NetControl's RISP parameters).
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: stubs.RispReflector PORT [SPEC KEY [HSSPEC HSKEY]]");
            System.exit(1);
        }
        CipherSpec key = args.length >= 3 ? spec(args[1], args[2]) : null;
        CipherSpec hs = args.length >= 5 ? spec(args[3], args[4]) : null;
        RispReflector r = new RispReflector(InetAddress.getByName("127.0.0.1"),
                Integer.parseInt(args[0]), key, hs);
        System.out.println("RISP reflector on 127.0.0.1:" + r.getPort());
        r.run();
    }

    private static CipherSpec spec(String spec, String base64Key) throws Exception {
        CipherSpec cs = new CipherSpec(spec);
        cs.setAuth(new CipherParams(cs.getAlgorithm(), Base64Codec.decode(base64Key.getBytes())));
        return cs;
    }
}
