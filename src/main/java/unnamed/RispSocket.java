/*
 * Layers a handshake and keepalive protocol over the next socket in the chain, optionally
 * encrypting its own control packets. handshake must run first: it fixes the peer address and
 * port, and exchange sends control packets and waits through receiveReply for an accepted reply
 * type. The first type-5 reply seen by handleReply sends a hello and sets lastHelloTime, which
 * starts keepalive in receive. From then on the hello is resent every keepaliveInterval, type-1
 * packets refresh lastHeardTime, and PacketError is thrown after four silent intervals. Valid
 * control packets are consumed, and any other datagram is returned to the caller.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Random;

public class RispSocket implements ChainSocket {

    /**
     * Zero until the first hello is sent. A non-zero value both enables keepalive in receive and
     * makes setSoTimeout cap timeouts at soTimeout.
     */
    private long   lastHelloTime = 0;
    /**
     * Set at construction and then refreshed only by type-1 packets from the peer, so receive
     * measures server silence from it.
     */
    private long   lastHeardTime = 0;

    /**
     * Timeout used outside the short per-try waits in exchange; the constructor replaces it with
     * keepaliveInterval / 3.
     */
    private int soTimeout = 2000;

    private static final int DEFAULT_INTERVAL  = 5000;  // 5 secs.
    private static final int DEFAULT_RETRIES   = 20;
    private static final int DEFAULT_RISP_INTERVAL = 100;
    private static final int HANDSHAKE_ATTEMPTS = 5;
    private static final int PROTOCOL_VERSION_ID = 305;

    /**
     * Last type-5 or type-6 message from the peer. exchange clears it before each send, and
     * handleReply sets it under lock.
     */
    private RispMessage reply = null;
    /**
     * Shared by all instances and created only when a handshake spec is given. handshake uses it
     * only when handshakeCipher is set, which requires that spec.
     */
    private static Random random;

    private int port;
    private InetAddress remoteAddress;
    private static byte[] localAddressBytes;

    /**
     * payload is the string's bytes in the platform default charset and is used for hello and
     * type-8 packets. encodedPayload is what handshake sends as type 4.
     */
    private byte[] payload, encodedPayload;
    private int  keepaliveInterval = DEFAULT_INTERVAL;
    private int  rispInterval = DEFAULT_RISP_INTERVAL;
    private int  rispRetries = DEFAULT_RETRIES;
    private Cipher2 outCipher, inCipher, handshakeCipher;

    private final Object lock = new Object();

    private boolean active;

    private int socketType = 11;

    private int maxHandshakeTries = HANDSHAKE_ATTEMPTS;

    private ChainSocket socket;
    /**
     * Fixed 40-byte scratch buffers: recvBuffer holds a decrypted control packet, and sendBuffer
     * holds the encrypted form that is sent in place of the caller's bytes.
     */
    private byte[] recvBuffer;
    private byte[] sendBuffer;

    public RispSocket(
    CipherSpec cs, CipherSpec handshakeSpec,
    String str, String rispKeepAliveIntervalStr) throws IOException {
        this (
          cs, handshakeSpec, str, rispKeepAliveIntervalStr,
          String.valueOf(DEFAULT_RISP_INTERVAL), String.valueOf(DEFAULT_RETRIES),
          0, 0);
    }

    public RispSocket(
    CipherSpec cs, CipherSpec handshakeSpec,
    String str, String rispKeepAliveIntervalStr,
    String rispIntervalStr, String rispRetriesStr, int img_server_session_id
    , int pv)
            throws IOException {
        String s;

        // Runs first so that every later step, including close and handshake, has a next socket to
        // delegate to.
        setNext(null);

        // Creation failures are reported as IOException. With no outCipher, packets go out as
        // built. With no inCipher, receive expects 32-byte plain packets instead of 40-byte ones.
        if( cs != null ) {
            try {
                outCipher  = CipherFactory.create(cs);
                outCipher.init(200);
                inCipher   = CipherFactory.create(cs);
                inCipher.init(202);
            } catch (Exception x) {
                throw new IOException("Unable to initialise cipher", x);
            }
        }
        if( handshakeSpec != null ) {
            try {
                handshakeCipher  = CipherFactory.create(handshakeSpec);
                handshakeCipher.init(200);
            } catch (Exception x) {}
            if( random == null )
                random = new SecureRandom();
        }

        if( localAddressBytes == null )
            localAddressBytes = HostInfo.getLocalAddress().getAddress();

        payload = str.getBytes();

        // From protocol version 305 the session id goes in front of the payload as four big-endian
        // bytes. For example, id 258 with payload "ab" gives 0, 0, 1, 2, 'a', 'b'.
        if (pv>= PROTOCOL_VERSION_ID) {
            encodedPayload =new byte[payload.length+4];
            encodedPayload[0] = (byte)((img_server_session_id >>> 24) & 0xFF);
            encodedPayload[1] = (byte)((img_server_session_id >>> 16) & 0xFF);
            encodedPayload[2] = (byte)((img_server_session_id >>> 8) & 0xFF);
            encodedPayload[3] = (byte)(img_server_session_id & 0xFF);
            System.arraycopy(payload,0,encodedPayload,4,payload.length);
        } else
            encodedPayload=payload;


        // When a system property is set, it overrides each argument below. A value that is not an
        // integer or is below 1 falls back to the default, so "0" or "x" for the keepalive
        // interval gives 5000.
        if( (s = System.getProperty("mstar.keepalive.interval")) != null )
            rispKeepAliveIntervalStr = s;
        try {
            int v = Integer.parseInt(rispKeepAliveIntervalStr);
            this.keepaliveInterval = v < 1 ? DEFAULT_INTERVAL : v;
        } catch (Exception x) {
            this.keepaliveInterval = DEFAULT_INTERVAL;
        }

        if( (s = System.getProperty("mstar.rispInterval")) != null )
            rispIntervalStr = s;
        try {
            int v = Integer.parseInt(rispIntervalStr);
            this.rispInterval = v < 1 ? DEFAULT_RISP_INTERVAL : v;
        } catch (Exception x) {
            this.rispInterval = DEFAULT_RISP_INTERVAL;
        }

        if( (s = System.getProperty("mstar.rispRetries")) != null )
            rispRetriesStr = s;
        try {
            int v = Integer.parseInt(rispRetriesStr);
            this.rispRetries = v < 1 ? DEFAULT_RETRIES : v;
        } catch (Exception x) {
            this.rispRetries = DEFAULT_RETRIES;
        }
        // Derived after the overrides so it follows the final interval. For example, 5000 ms gives
        // 1666 ms, so a receive with no traffic times out about three times per interval and the
        // hello check in receive still runs.
        soTimeout = keepaliveInterval / 3;

        recvBuffer = new byte[40];
        sendBuffer = new byte[40];

        this.lastHeardTime = Clock.now();
    }

    /**
     * A null argument gets SocketFactory's default socket instead, so the delegating methods below
     * never see a null next socket.
     */
    public void setNext(ChainSocket socket) throws UnsupportedOperationException {
        if (socket != null) this.socket = socket;
        else this.socket = SocketFactory.createDefaultSocket();
    }

    public ChainSocket getNext()
            throws UnsupportedOperationException {
        return socket;
    }

    public int getType(){
        return socketType;
    }

    //---------------------------------------------------------------------------
    // RISP handshake, client side.
    //---------------------------------------------------------------------------
    public void handshake(InetAddress remoteaddr, int remoteport) throws IOException {
        this.remoteAddress = remoteaddr;
        this.port          = remoteport;

        // Each round sends type 4 and accepts type 6 or 5. The test tries++ >= maxHandshakeTries
        // lets the loop run 6 rounds with the default of 5 before giving up.
        int tries = 0;
        byte[] accept = new byte[] { 6, 5 };

        for (;;) {
            byte resp = exchange((byte) 4, encodedPayload, accept);
            // On type 5 no key step follows, so the handshake cipher is dropped and the normal
            // timeout restored. handleReply has already sent the first hello, so keepalive is
            // running when this returns.
            if( resp == 5 ) {
                handshakeCipher = null;
                setSoTimeout(soTimeout);
                return;
            }
            if( resp == 6 && handshakeCipher != null ) {
                // 8 random bytes followed by 8 bytes taken from the reply
                byte[] hskey = new byte[16];
                byte[] cipherResponse = new byte[24];
                random.nextBytes(hskey);
                System.arraycopy(reply.payload, 0, hskey, 8, 8);
                // The 16-byte key block is encrypted into a 24-byte buffer and sent as type 7.
                // Only a type-5 answer completes the handshake; anything else, including type 6
                // with no handshake cipher, counts as a failed round.
                handshakeCipher.process(hskey, 0, cipherResponse, 0, 16);
                if( exchange(
                (byte) 7, cipherResponse,
                new byte[] { 5 }) == 5 ) {
                    setSoTimeout(soTimeout);
                    return;
                }
            }
            if( tries++ >= maxHandshakeTries )
                break;
        }

        // Restores the normal timeout before failing, since a timed-out wait in exchange leaves
        // the short per-try timeout set.
        setSoTimeout(soTimeout);
        throw new RejoinException("Unable to establish connection from " + HostInfo.getLocalHostAddress()
                                  + ":" + socket.getLocalPort() + " to " + remoteaddr.getHostAddress() + ":" + remoteport);
    }

    private void handleReply(byte[] buf, int ofs, int len, InetAddress addr, int port) {
        // Only packets from the peer fixed by handshake are processed. The port parameter shadows
        // the field, so after this check both hold the same value.
        if (port != this.port || !addr.equals(remoteAddress)) return;

        RispMessage msg;

        try {
            // Parses a fixed 32 bytes whatever len is. Parse failures and types other than 1, 5
            // and 6 are dropped without effect.
            msg = RispPacketCodec.parse(buf, ofs, 32);

            switch (msg.getType()) {
            case 1:
                this.lastHeardTime = Clock.now();
                return;

            case 5:
                synchronized(lock) {
                    this.reply = msg;
                    lock.notifyAll();
                }
                // Only the first type-5 reply starts keepalive; after that lastHelloTime stays
                // non-zero, so later ones only publish the reply.
                if( this.lastHelloTime > 0 ) {
                    return;
                }
                // The hello is built once from the raw payload, without the session-id prefix. It
                // is kept so receive can resend the same packet on every keepalive tick.
                helloPacket = RispPacketCodec.createPacket((byte) 0,
                                                           payload,
                                                           false);
                helloPacket.setAddress(remoteAddress);
                helloPacket.setPort(port);
                sendRaw(helloPacket);
                this.lastHelloTime = Clock.now();
                // lastHelloTime is now set, so this brings any longer timeout set earlier down to
                // soTimeout and keeps the hello checks in receive on schedule.
                if (getSoTimeout() > soTimeout) {
                    setSoTimeout(soTimeout);
                }
                return;
            case 6:
                synchronized(lock) {
                    this.reply = msg;
                    lock.notifyAll();
                }
                return;
            }
        } catch (Exception x) {
            return;
        }
    }

    //---------------------------
    private DatagramPacket helloPacket;

    /**
     * Sends typ up to rispRetries times, each time waiting rispInterval ms for a reply whose type
     * is in accept, and returns that type. It returns -1 if the packet cannot be built or no
     * accepted reply comes; the defaults of 20 tries at 100 ms give about 2 s. A null accept sends
     * once without waiting and returns 1.
     */
    private byte exchange(byte typ, byte[] payload, byte[] accept) {
        DatagramPacket p = null;
        try {
            p = RispPacketCodec.createPacket(typ, payload, accept == null);
            p.setAddress(remoteAddress);
            p.setPort(port);
        } catch (Exception x) {
            return (byte)-1;
        }

        byte rc = -1;

        for (int i = 0; i < rispRetries; i++) {
            // Cleared before each try so that a reply left from an earlier try or exchange cannot
            // be taken as the answer.
            this.reply = null;
            try {
                setSoTimeout(rispInterval);
                sendRaw(p);
                if (accept == null) {
                    rc = 1;
                    break;
                }
                byte[] rcvbuf = new byte[1024];
                DatagramPacket recvp = new DatagramPacket(rcvbuf, rcvbuf.length);
                // Returns after handling one valid control packet, which may be a type such as 1
                // that leaves reply null. A timeout lands in the catch, skipping the timeout
                // restore, and the loop sends again.
                receiveReply(recvp);
                setSoTimeout(soTimeout);
            } catch (IOException x) {}
            if( reply != null ) {
                byte t = this.reply.type;
                // accept holds one or two types, and accept[1] is read only when present.
                if( accept[0] == t ||
                  accept.length > 1 && accept[1] == t ) {
                    rc = t;
                    break;
                }
            }
        }
        return rc;
    }

    //---------------------------
    private void sendRaw(DatagramPacket dp)
    {
        // When an out cipher exists, the data is encrypted into sendBuffer and all 40 bytes are
        // sent. The packet's own data, offset and length are then restored, so a kept packet such
        // as helloPacket can be resent unchanged. Send errors are dropped.
        byte[] origdata = dp.getData();

        int origofs = dp.getOffset();
        int origlen = dp.getLength();

        if( outCipher != null ) {
            outCipher.process(origdata, origofs, sendBuffer, 0, origlen);
            dp.setData(sendBuffer, 0, sendBuffer.length);
        }

        try {
            send(dp);
        } catch (IOException x) {}

        dp.setData(origdata, origofs, origlen);
    }

    //---------------------------
    public void close() {
        // Sends type 8 after a 40 ms pause and again after 20 ms, then drops all ciphers. Any
        // failure or interrupt here is ignored, so the next socket is closed in every case.
        try {
            DatagramPacket dp = RispPacketCodec.createPacket(
                (byte) 8, payload, false);
            dp.setAddress(remoteAddress);
            dp.setPort(port);
            Thread.sleep(40);
            sendRaw(dp);
            Thread.sleep(20);
            sendRaw(dp);
            if( handshakeCipher != null ) handshakeCipher = null;
            if( outCipher != null ) outCipher = null;
            if( inCipher != null    ) inCipher    = null;
        } catch (Exception x) {}
        socket.close();
    }

    //---------------------------
    public void connect(InetAddress addr, int port) {
        socket.connect(addr, port);
    }

    //---------------------------
    public void disconnect() {
        // Same farewell sequence as close, but the next socket is disconnected rather than closed.
        // With the ciphers dropped, later sends go out unencrypted and receive expects 32-byte
        // plain packets.
        try {
            DatagramPacket dp = RispPacketCodec.createPacket(
                (byte) 8, payload, false);
            dp.setAddress(remoteAddress);
            dp.setPort(port);
            Thread.sleep(40);
            sendRaw(dp);
            Thread.sleep(20);
            sendRaw(dp);
            if( handshakeCipher != null ) handshakeCipher = null;
            if( outCipher != null ) outCipher = null;
            if( inCipher != null    ) inCipher    = null;
        } catch (Exception x) {}
        socket.disconnect();
    }

    //---------------------------
    public void joinGroup(InetAddress addr) throws IOException {
        socket.joinGroup(addr);
    }

    //---------------------------
    public void leaveGroup(InetAddress addr) throws IOException {
        // Sends the same two type-8 packets but keeps all ciphers, so encrypted traffic can
        // continue after leaving the group.
        try {
            DatagramPacket dp = RispPacketCodec.createPacket(
                (byte) 8, payload, false);
            dp.setAddress(remoteAddress);
            dp.setPort(port);
            Thread.sleep(40);
            sendRaw(dp);
            Thread.sleep(20);
            sendRaw(dp);
        } catch (Exception x) {}
        socket.leaveGroup(addr);
    }

    //---------------------------
    public InetAddress getInetAddress() {
        return this.socket.getInetAddress();
    }

    //---------------------------
    public InetAddress getInterface()
    throws SocketException {
        return this.socket.getInterface();
    }

    //---------------------------
    public InetAddress getLocalAddress() {
        return this.socket.getLocalAddress();
    }

    //---------------------------
    public int getLocalPort() {
        return this.socket.getLocalPort();
    }

    //---------------------------
    public int getPort() {
        return this.socket.getPort();
    }

    //---------------------------
    public int getReceiveBufferSize()
    throws SocketException {
        return this.socket.getReceiveBufferSize();
    }

    //---------------------------
    public int getSendBufferSize()
    throws SocketException {
        return this.socket.getSendBufferSize();
    }

    //---------------------------
    public int getSoTimeout()
    throws SocketException {
        return this.socket.getSoTimeout();
    }

    //---------------------------
    public int getTimeToLive()
    throws IOException {
        return this.socket.getTimeToLive();
    }

    //---------------------------
    public void receive(DatagramPacket dp)
    throws IOException {
        boolean validDecrypt;
        byte[] origdata = dp.getData();
        int len, origlen = dp.getLength();
        int origofs = dp.getOffset();

        // With an in cipher, only 40-byte datagrams can be control packets. Those that decrypt to
        // 32 valid bytes are handled and skipped; any other datagram, or a 40-byte one that fails,
        // is returned as received.
        if (inCipher != null) {
            while (true) {
                // A timeout is held back until the keepalive check below has run and is then
                // rethrown, so a quiet link still sends hellos.
                InterruptedIOException e = null;
                try {
                    socket.receive(dp);
                } catch (InterruptedIOException ee) {
                    e = ee;
                }
                final long tmpTime = Clock.now();
                // Keepalive runs only after the first hello. With a 5000 ms interval, the hello is
                // resent once 5000 ms have passed, and PacketError is thrown if nothing has been
                // heard for over 20000 ms.
                if (this.lastHelloTime > 0 && tmpTime >= this.lastHelloTime + keepaliveInterval) {
                    sendRaw(helloPacket);
                    // A hello gap of over four intervals means receive was not called for that
                    // long, and it is only logged.
                    if (this.lastHelloTime < tmpTime - keepaliveInterval*4) {
                        System.err.println("Risp (" + port + ") last hello sent: " + (tmpTime - this.lastHelloTime));
                    }
                    if (this.lastHeardTime < tmpTime - keepaliveInterval*4) {
                        System.err.println("Risp (" + port + ") last heard from: " + (tmpTime - this.lastHeardTime));
                        // Reset before throwing so the next failure is reported only after another
                        // four silent intervals, not on every call.
                        this.lastHeardTime = tmpTime;
                        PacketError pe_ = new PacketError("Server not responding. localport=" + this.socket.getLocalPort());
                        throw pe_;
                    }
                    this.lastHelloTime = tmpTime;
                }
                if (e != null)
                    throw e;

                len = dp.getLength();
                if (len != 40) return;

                len = inCipher.process(
                    dp.getData(), dp.getOffset(), recvBuffer, 0, dp.getLength());
                if( len != 32 ) return;

                validDecrypt = RispPacketCodec.isValid(recvBuffer, 0, 32);
                if (validDecrypt) {
                    handleReply(recvBuffer, 0, len, dp.getAddress(), dp.getPort());
                    recvBuffer[0] = 0;
                    setSoTimeout(soTimeout);
                    // A consumed control packet shrank the packet's length, so the caller's full
                    // buffer window is restored before waiting for the next datagram.
                    dp.setData(origdata, origofs, origlen);
                } else return;
            }
        }

        // Without an in cipher, control packets are plain 32-byte datagrams that pass isValid, and
        // otherwise the loop mirrors the encrypted branch.
        while (true) {
            InterruptedIOException e = null;
            try {
                socket.receive(dp);
            } catch (InterruptedIOException ee) {
                e = ee;
            }
            final long tmpTime = Clock.now();
            if (this.lastHelloTime > 0 && tmpTime >= this.lastHelloTime + keepaliveInterval) {
                sendRaw(helloPacket);
                if (this.lastHelloTime < tmpTime - keepaliveInterval*4) {
                    System.err.println("Risp (" + port + ") last hello sent: " + (tmpTime - this.lastHelloTime));
                }
                if (this.lastHeardTime < tmpTime - keepaliveInterval*4) {
                    System.err.println("Risp (" + port + ") last heard from: " + (tmpTime - this.lastHeardTime));
                    this.lastHeardTime = tmpTime;
                    PacketError pe_ =new PacketError("Server not responding. localport=" + this.socket.getLocalPort());
                    throw pe_;

                }
                this.lastHelloTime = tmpTime;
            }
            if (e != null) throw e;
            len = dp.getLength();
            if (len != 32) return;

            validDecrypt = RispPacketCodec.isValid(
                dp.getData(), dp.getOffset(), dp.getLength());
            if (!validDecrypt) return;
            handleReply(dp.getData(), dp.getOffset(), dp.getLength(), dp.getAddress(), dp.getPort());
            setSoTimeout(soTimeout);
            dp.setData(origdata, origofs, origlen);
        }
    }

    //---------------------------
    private void receiveReply(DatagramPacket dp)
    throws IOException {
        // Blocks until one valid control packet arrives, which handleReply then filters by sender.
        // Unlike receive, other datagrams are silently dropped and timeouts propagate to exchange.
        boolean validDecrypt;
        int len;
        if (inCipher != null) {
            do {
                socket.receive(dp);
                len = dp.getLength();
                if (len != 40) continue;
                // A fresh 40-byte buffer per packet leaves recvBuffer, which receive uses,
                // untouched.
                byte[] buf = new byte[40];
                len = inCipher.process(
                    dp.getData(), dp.getOffset(), buf, 0, dp.getLength());
                if( len != 32 ) continue;
                validDecrypt = RispPacketCodec.isValid(
                    buf, 0, 32);
                if (!validDecrypt) continue;
                handleReply(buf, 0, len, dp.getAddress(), dp.getPort());
                break;
            } while (true);
            return;
        }

        while (true) {
            socket.receive(dp);
            len = dp.getLength();
            if (len != 32) continue;
            validDecrypt = RispPacketCodec.isValid(
                dp.getData(), dp.getOffset(), dp.getLength());
            if(!validDecrypt) continue;
            handleReply(dp.getData(), dp.getOffset(), dp.getLength(), dp.getAddress(), dp.getPort());
            break;
        }
    }

    //---------------------------
    public void send(DatagramPacket dp)
    throws IOException {
        socket.send(dp);
    }

    //---------------------------
    public void send(DatagramPacket dp, byte data)
    throws IOException {
        socket.send(dp, data);
    }

    //---------------------------
    public void setInterface(InetAddress addr)
    throws SocketException {
        socket.setInterface(addr);
    }

    //---------------------------
    public void setReceiveBufferSize(int size)
    throws SocketException {
        socket.setReceiveBufferSize(size);
    }

    //---------------------------
    public void setSendBufferSize(int size)
    throws SocketException {
        socket.setSendBufferSize(size);
    }

    //---------------------------
    public void setSoTimeout(int timeout)
    throws SocketException {
        // Once keepalive has started, a timeout of 0 (wait forever) or above soTimeout is cut to
        // soTimeout so receive keeps waking to send hellos. With soTimeout 1666, both 0 and 3000
        // become 1666, while exchange's 100 passes unchanged.
        if (lastHelloTime > 0)
            if ((timeout == 0) || (timeout > soTimeout))
                timeout = soTimeout;
        socket.setSoTimeout(timeout);
    }


    //---------------------------
    public void setTimeToLive(int ttl)
    throws IOException {
        socket.setTimeToLive(ttl);
    }
}
