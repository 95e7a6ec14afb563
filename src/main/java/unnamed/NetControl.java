package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class NetControl {

    /**
     * The randomly chosen ssrc for this instance of the library.
     */
    public static int ssrc;
    /**
     * Looked up by loadDefaults, first in mstar.home and then in user.home.
     */
    public static final String defaultsFileName = "RTPdefaults.txt";

    /**
     * The multicast interface that last worked for a group join.
     */
    private static InetAddress multicastInterface = null;

    /**
     * The session marked as current when it was created.
     */
    private static RtpSession currentSession = null;

    /**
     * The singleton instance.
     */
    private static NetControl instance = null;
    /**
     * Guards instance creation, initialization and the reset of the shared state in shutdown.
     */
    private static final Object lock = new Object();

    /**
     * Set while all sessions are being shut down.
     */
    private static boolean shuttingDown = false;

    /**
     * True if the "mstar.rejoin.enable" system property is set.
     */
    private static boolean rejoinEnabled =
            (System.getProperty("mstar.rejoin.enable") != null);

    /**
     * Settings store for the user preferences.
     */
    private PreferenceStore settings;

    /**
     * The currently active sessions in this instance.
     */
    private static Vector sessions;

    /**
     * The session groups of the currently active sessions.
     */
    private static Vector sessionGroups;

    /**
     * The current user name.
     */
    public String userName = null;

    /**
     * The current user email.
     */
    public String userEmail = null;

    /**
     * The current user nickname.
     */
    public String userNickname = null;

    /**
     * The current user phone number.
     */
    public String userPhone = null;

    /**
     * The current user location.
     */
    public String userLocation = null;

    /**
     * Parameters for RISP sockets.
     * [0],[1] outgoing cipher and its base64 key
     * [2],[3] incoming cipher and its base64 key
     * [4] to [7] further RISP parameters
     */
    private String rispAddresses[] = null;

    /**
     * Mode passed to the RISP sockets.
     */
    private static int rispMode = 0;

    /**
     * The NetControl is a singleton, so a constructor is private.
     */
    private NetControl() {
        initialize();
    }

    /**
     * Helper for the variable initialization.
     */
    private void initialize() {
        synchronized (lock) {
            if (instance != null) {
                System.err.println("Error: net.NetControl reinitialized!");
            }
            settings = PreferenceStore.getInstance();

            // ssrc is static, so every new instance, including one made after shutdown, replaces
            // the ssrc used by later sessions and socket chains.
            ssrc = NetControl.randomSsrc();
            sessions = new Vector();
            sessionGroups = new Vector();

            // loadDefaults runs while lock is held and before instance is set.
            loadDefaults();
            instance = this;
        }
    }

    /**
     * Returns the singleton instance, creating it on first use.
     */
    public static NetControl getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new NetControl();
            }
            return instance;
        }
    }

    /**
     * Returns a random 32-bit value to be used as the ssrc.
     */
    public static int randomSsrc() {
        // The ssrc is read from the first four bytes of t32, the buffer the mixer was built over,
        // after the eight bytes of a random double's bit pattern are fed in. Both buffers are new
        // on every call.
        byte[] t32 = new byte[16];
        byte[] i32 = new byte[8];

        ByteMixer nsync = new ByteMixer(t32);
        DataUtil.writeLong(Double.doubleToLongBits(Math.random()), i32, 0);
        nsync.update(i32);
        return DataUtil.readInt(t32, 0);
    }

    /**
     * Creates a session that uses the same port for RTP and RTCP.
     *
     * @param rtpOut     The outbound rtp queue.
     * @param rtpIn      The inbound rtp queue.
     * @param address    The destination address of the rtp & rtcp.
     * @param port       The port used for both rtp and rtcp.
     * @param timeToLive The time to live.
     * @param bufSize    The socket receive buffer size.
     * @param QLimit     The queue limit.
     * @param cname      The canonical name for this session.
     */
    public RtpSession createSession(MessageQueue rtpOut, MessageQueue rtpIn, 
                					String address, int port,
                					int timeToLive, int bufSize,
                					int QLimit, String cname) throws UnknownHostException,  SocketException, IOException  {
        return createSession(
                rtpOut,
                rtpIn,
                address,
                port, // rtpPort
                port, // rtcpPort
                timeToLive,
                bufSize,
                QLimit,
                cname,
                false, // current
                false, // shareSocket
                true, // direct delivery
                null, // ssrc
                null  // crypto spec
        );
    }

    /**
     * Creates a session that uses the same port for RTP and RTCP,
     * optionally marking it as the current one.
     */
    public RtpSession createSession(MessageQueue rtpOut, MessageQueue rtpIn,
            						String address, int port,
            						int timeToLive, int bufSize,
            						int QLimit, String cname, 
            						boolean current) throws UnknownHostException,  SocketException, IOException {
        return createSession(
                rtpOut,
                rtpIn,
                address,
                port, // rtpPort
                port, // rtcpPort
                timeToLive,
                bufSize,
                QLimit,
                cname,
                current,
                false, // shared socket
                true,  // direct delivery
                null,  // ssrc
                null   // crypto spec
        );
    }

    /**
     * Creates a session that uses the same port for RTP and RTCP,
     * with socket sharing selectable.
     */
    public RtpSession createSession(MessageQueue rtpOut, MessageQueue rtpIn,
            						String address, int port,
            						int timeToLive, int bufSize,
            						int QLimit, String cname,
            						boolean current,
            						boolean sharedSocket) throws UnknownHostException,  SocketException, IOException  {

        return createSession(
                rtpOut,
                rtpIn,
                address,
                port, // rtpPort
                port, // rtcpPort
                timeToLive,
                bufSize,
                QLimit,
                cname,
                current,
                sharedSocket,
                true, // direct delivery
                null,  // ssrc
                null   // crypto spec
        );
    }

    /**
     * Creates a session that uses the same port for RTP and RTCP,
     * with additional crypto parameters.
     */
    public RtpSession createSession(MessageQueue rtpOut, MessageQueue rtpIn,
            					String address, int port, int timeToLive,
            					int bufSize, int QLimit,
            					String cname, boolean current,
            					boolean sharedSocket,
            					CipherSpec cryptoParams) throws UnknownHostException,  SocketException, IOException  {
        return createSession(
                rtpOut,
                rtpIn,
                address,
                port, // rtpPort
                port, // rtcpPort
                timeToLive,
                bufSize,
                QLimit,
                cname,
                current,
                sharedSocket,
                true, // direct delivery
                null,  // SSRC
                cryptoParams);
    }

    /**
     * Creates a session with separate RTP and RTCP ports and a new log.
     */
    public RtpSession createSession(MessageQueue   rtpOut, 
    								MessageQueue   rtpIn,
    								String         address, 
    								int            rtpPort, 
    								int            rtcpPort, 
    								int            timeToLive,
    								int            bufSize, 
    								int            QLimit,
    								String         cname, 
    								boolean        current, 
    								boolean        shareSocket,
    								boolean        directDelivery, 
    								Integer        ssrc,
    								CipherSpec     crypto) throws UnknownHostException,  SocketException, IOException  {
        // A null logger makes the full createSession build a new Log carrying the user's SDES
        // items.
        return createSession(
                null, // session
                rtpOut,
                rtpIn,
                address,
                rtpPort,
                rtcpPort,
                timeToLive,
                (URL) null, // URL
                bufSize,
                QLimit,
                cname,
                current,
                shareSocket,
                directDelivery,
                ssrc,
                crypto,
                null  // logger
        );
    }

    /**
     * Creates a session with separate RTP and RTCP ports.
     */
    public RtpSession createSession(MessageQueue   rtpOut, 
    								MessageQueue   rtpIn,
    								String         address, 
    								int            rtpPort, 
    								int            rtcpPort, 
    								int            timeToLive,
    								int            bufSize, 
    								int            QLimit,
    								String         cname, 
    								boolean        current, 
    								boolean        shareSocket,
    								boolean        directDelivery, 
    								Integer        ssrc,
    								CipherSpec     crypto, 
    								Log 		   logger) throws UnknownHostException,  SocketException, IOException  {
        return createSession(
                null, // session
                rtpOut,
                rtpIn,
                address,
                rtpPort,
                rtcpPort,
                timeToLive,
                (URL) null, // URL
                bufSize,
                QLimit,
                cname,
                current,
                shareSocket,
                directDelivery,
                ssrc,
                crypto,
                logger
        );
    }

    /**
     * Creates a session with separate RTP and RTCP ports; a non-null url
     * overrides address, ports and time to live.
     */
    public RtpSession createSession(MessageQueue rtpOut, 
									MessageQueue rtpIn,
									String address, 
									int rtpPort, 
									int rtcpPort, 
									int timeToLive,
									URL url, 
									int bufSize, 
									int QLimit,
									String cname, 
									boolean current, 
									boolean sharedSocket,
									boolean directDelivery, 
									Integer ssrc,
									CipherSpec cryptoParams,
									Log logger) throws UnknownHostException,  SocketException, IOException  {
        return createSession(
                null, // session
                rtpOut,
                rtpIn,
                address,
                rtpPort,
                rtcpPort,
                timeToLive,
                url,
                bufSize,
                QLimit,
                cname,
                current,
                sharedSocket,
                directDelivery,
                ssrc,
                cryptoParams,
                logger
        );
    }

    /**
     * Creates a new session and adds it to a session group. When no group
     * is given, an existing group with the same address, port and cname is
     * reused, otherwise a new group is made.
     *
     * @param s              the session group; if null, look one up or make new
     * @param rtpOut         Outbound RTP packet queue.
     * @param rtpIn          Inbound RTP packet queue.
     * @param address        The destination addressing string.
     * @param rtpPort        RTP port number. -1 for the group's port.
     * @param rtcpPort       RTCP port number. -1 for the group's port.
     * @param timeToLive     The time to live, masked to 8 bits.
     * @param url            If not null, overrides address, ports and ttl.
     * @param bufSize        The socket receive buffer size.
     * @param QLimit         The queue limit.
     * @param cname          The CNAME identifier of this session.
     * @param current        A flag whether to set us as the current one.
     * @param sharedSocket   If we should share the socket with similar.
     * @param directDelivery Passed on to the session and its group.
     * @param ssrc           The ssrc to use, or null for the default one.
     * @param cryptoParams   With the cipher and the secret set.
     * @param logger         The log to use, or null to make a new one.
     */
    public RtpSession createSession(Session s,
            					MessageQueue rtpOut, MessageQueue rtpIn,
            					String address, int rtpPort, int rtcpPort, int timeToLive,
            					URL url, int bufSize, int QLimit,
            					String cname, boolean current, 
            					boolean sharedSocket,
            					boolean directDelivery, 
            					Integer ssrc,
            					CipherSpec cryptoParams, 
            					Log logger) throws UnknownHostException,  SocketException, IOException  {

        // Only the low 8 bits are kept, e.g. 300 becomes 44 and -1 becomes 255.
        int ttl = (timeToLive & 0xFF);
        int mySsrc = NetControl.ssrc;
        if (ssrc != null)
            mySsrc = ssrc.intValue();

        Hashtable recipients = null;
        boolean multicast = false;

        // A new log gets the user's SDES items; a given log keeps its items. The ssrc is written
        // into the log either way.
        if (logger == null) {
            logger = new Log(mySsrc, true);
            addSdesItems(logger);
        }
        logger.init(mySsrc, 0);
        logger.localAddress = HostInfo.getLocalAddress();

        // A URL replaces the address, both ports and the ttl; RTP and RTCP then share the URL's
        // port.
        if (url != null) {
            UrlInfo urlInfo = new UrlInfo(url);
            address = urlInfo.getHost();
            rtpPort = urlInfo.getPort();
            ttl = urlInfo.getChannel();
            rtcpPort = rtpPort;
        }

        int now = 0;

        String rtpKey = address + "/" + rtpPort + "/" + cname;
        String rtcpKey = address + "/" + rtcpPort + "/" + cname;

        if (s == null) {
            Enumeration en = sessionGroups.elements();
            while (en.hasMoreElements()) {
                // The group's localPort is compared through the RTP key and its port through the
                // RTCP key. s is cleared on a miss so that it ends up null when no group matches.
                s = (Session) en.nextElement();
                String rtpGroupKey = s.address + "/" + s.localPort +
                        "/" + s.cname;
                String rtcpGroupKey = s.address + "/" + s.port +
                        "/" + s.cname;

                if (rtpGroupKey.equals(rtpKey) ||
                        rtcpGroupKey.equals(rtcpKey)) {
                    break;
                } else {
                    s = null;
                }
            }
        }
        if (s == null) {
            recipients = new Hashtable();
            s = new Session(recipients, bufSize, sharedSocket,
                    directDelivery);
            sessionGroups.addElement(s);
        } else {
            recipients = s.logs;
        }
        // isEmpty is read before addSession, so it tells whether the group had no sessions before
        // this one; the result goes to connect as its multicast flag.
        multicast = s.isEmpty();
        RtpSession r = new RtpSession(rtpOut,
                rtpIn,
                bufSize,
                logger,
                recipients,
                s,
                this,
                directDelivery);
        sessions.addElement(r);
        s.addSession(r);
        // connect gets the ports as passed, -1 included; the group's localPort and port are copied
        // back afterwards.
        r.connect(address, rtpPort, rtcpPort, ttl, QLimit, cname,
                cryptoParams, url, multicast);
        if (rtpPort == -1) {
            rtpPort = s.localPort;
            r.rtpPort = s.localPort;
        }
        if (rtcpPort == -1) {
            rtcpPort = s.port;
            r.rtcpPort = s.port;
        }

        // The session becomes current only after connect and start have returned.
        r.start();
        if (current) {
            currentSession = r;
        }
        return r;
    }

    /**
     * Builds a socket chain: a base head followed by the optional filter,
     * crypto, RISP, drop, bandwidth, logging and delay parts selected by the
     * arguments and system properties, ending in the base socket.
     *
     * @return The head of the chain.
     * @throws IOException If a part of the chain cannot be created.
     */
    public static ChainSocket createSocketChain(CipherSpec params,
            									int port, int ttl, boolean multicast,
            									URL url, boolean oNetless,
            									int mode, InetAddress local,
            									String name, 
            									InetAddress addr, 
            									int remotePort) throws IOException {
        // The head stays first and the base socket is always linked last. Each optional part is
        // linked after cursor, giving the order filter, crypto, RISP, drop, bandwidth, log, delay,
        // base.
        ChainSocket cs = new BaseDatagramSocket();
        ChainSocket cursor = cs;
        // Mode 1 adds a FilteredReceiveSocket and mode 2 a ValidatingSocket, both with the static
        // ssrc; other modes add neither. The same mode is passed on to CryptoSocket.
        if (mode == 1) {
            ChainSocket block = new FilteredReceiveSocket(ssrc);
            cursor.setNext(block);
            cursor = block;
        } else if (mode == 2) {
            ChainSocket block = new ValidatingSocket(ssrc);
            cursor.setNext(block);
            cursor = block;
        }
        if (params != null) {
            // Any failure building the crypto part ends the whole chain with an IOException that
            // keeps the original exception as its cause.
            try {
                ChainSocket block = new CryptoSocket(params, mode);
                cursor.setNext(block);
                cursor = block;
            } catch (Exception e) {
                System.err.println("Error creating encryption part of " +
                        "the socket. <" + e + ">");

                IOException ioe = new IOException("Error setting up " +
                        "encryption: " + e.getMessage());
                ioe.initCause(e);
                throw ioe;
            }
        }

        // Sessions named DIRECT_SESSION or NO_LOOPBACK_SESSION never get a RISP part. For others
        // the RISP parameters are read now, so later changes only reach chains that are rebuilt.
        ChainSocket risp = null;
        if (!Constants2.DIRECT_SESSION.equals(name) &&
                !Constants2.NO_LOOPBACK_SESSION.equals(name)) {
            if (getRispAddresses() != null) {
                // The multicast flag selects the ReliableDatagramSocket variant in
                // createRispSocket.
                ChainSocket block =
                        createRispSocket(getRispAddresses(), multicast);
                if (block != null) {
                    cursor.setNext(block);
                    cursor = block;
                    risp = block;
                }
            }
        }

        double translationDrop = 0.0;
        double baseDrop = 0.0;
        // A malformed probability is logged and leaves the value at 0.0.
        String lossStr = System.getProperty("mstar.netoutdrop");
        if (lossStr != null) {
            try {
                baseDrop = new Double(lossStr).doubleValue();
                System.err.println("Setting outdrop probability to " +
                        baseDrop + " on " + port);
            } catch (Exception e) {
                System.err.println("Error setting outdrop probability '" +
                        lossStr + "': " + e);
            }
        }
        lossStr = System.getProperty("mstar.netindrop");
        if (lossStr != null) {
            try {
                translationDrop = new Double(lossStr).doubleValue();
                System.err.println("Setting indrop probability to " +
                        translationDrop + " on " + port);
            } catch (Exception e) {
                System.err.println("Error setting indrop probability '" +
                        lossStr + "': " + e);
            }
        }
        // LossySocket takes the incoming probability first and the outgoing one second. The part
        // is added only if either is non-zero.
        if (baseDrop != 0.0 || translationDrop != 0.0) {
            ChainSocket block = new LossySocket(translationDrop,
                    baseDrop);
            cursor.setNext(block);
            cursor = block;
        }

        // -1 means no limit. A value of 0 still counts as a limit and adds the part, and a
        // malformed value is logged and leaves -1.
        int bwIn = -1;
        int bwOut = -1;
        String bwStr = System.getProperty("mstar.netoutbw");
        if (bwStr != null) {
            try {
                bwOut = Integer.parseInt(bwStr);
                System.err.println("Setting outgoing bw limit to " +
                        bwOut + " bps on " + port);
            } catch (Exception e) {
                System.err.println("Error setting outgoing bw limit '" +
                        bwStr + "': " + e);
            }
        }
        bwStr = System.getProperty("mstar.netinbw");
        if (bwStr != null) {
            try {
                bwIn = Integer.parseInt(bwStr);
                System.err.println("Setting incoming bw limit to " +
                        bwIn + " bps on " + port);
            } catch (Exception e) {
                System.err.println("Error setting incoming bw limit '" +
                        bwStr + "': " + e);
            }
        }
        if (bwIn > -1 || bwOut > -1) {
            ChainSocket block = new RateLimitSocket(bwIn, bwOut);
            cursor.setNext(block);
            cursor = block;
        }

        // The global property wins over the per-session "mstar.netinlog.<name>".
        String loggingStr = System.getProperty("mstar.netinlog");
        if (loggingStr == null) {
            loggingStr = System.getProperty
                    ("mstar.netinlog." + name);
        }
        if (loggingStr != null) {
            // The file name prefix is value.name.port., e.g. "in.rtp.5004."; with the default
            // cycle of 10 the message shows "[0-9]".
            StringBuffer fnBuf = new StringBuffer(loggingStr);
            fnBuf.append('.').append(name).append('.').append(port).append('.');
            String fileName = fnBuf.toString();
            int cycle = 10;
            String cycleStr = System.getProperty("mstar.netinlog.cycle");
            if (cycleStr != null) {
                try {
                    // A malformed cycle keeps 10 without a message.
                    cycle = Integer.parseInt(cycleStr);
                } catch (Exception e) {
                }
            }

            fnBuf.setLength(0);
            fnBuf.append("Logging incoming packets on ").append(port);
            fnBuf.append(" to '").append(fileName);
            fnBuf.append("[0-").append(cycle - 1).append("]'");
            System.err.println(fnBuf.toString());
            ChainSocket block = new LoggingSocket(fileName, cycle);
            cursor.setNext(block);
            cursor = block;
        }

        String inDelay = System.getProperty("mstar.inputdelay");
        if (inDelay == null) {
            inDelay = System.getProperty(
                    "mstar.inputdelay." + name);
        }
        // The property only has to be present; a value that is not an integer falls back to 2000
        // ms.
        if (inDelay != null) {
            int delay = 2000;
            try {
                delay = Integer.parseInt(inDelay);
            } catch (Exception e) {
            }
            System.out.println("Using inputdelay " + delay +
                    " msec for " + name);
            ChainSocket block = new DelaySocket(delay, 0);
            cursor.setNext(block);
            cursor = block;
        }

        ChainSocket base = createBaseSocket(port, ttl, multicast, url,
                oNetless, local, addr, remotePort);

        // Loopback is turned off only for NO_LOOPBACK_SESSION with a multicast base socket; the
        // cast relies on LeafMulticastSocket being a MulticastSocket.
        if (Constants2.NO_LOOPBACK_SESSION.equals(name) &&
                base instanceof LeafMulticastSocket) {
            // no multicast loopback for this session
            ((MulticastSocket) base).setLoopbackMode(false);
        }

        // The head is returned; the base socket is reached only through the chain.
        cursor.setNext(base);
        // A RISP link joins its relay server, the unicast destination, before anything is sent.
        if (risp instanceof RispSocket && addr != null)
            ((RispSocket) risp).handshake(addr, remotePort);
        return cs;
    }

    /**
     * Always builds the RispSocket variant.
     */
    private static ChainSocket createDefaultRispSocket(String[] p) {
        return createRispSocket(p, false);
    }

    /**
     * reliable selects ReliableDatagramSocket, which uses only the outgoing cipher and p[4].
     * Otherwise p[4] to p[7] are all read, so p needs at least eight entries. Any exception is
     * printed and gives null, as does a null p[4].
     */
    private static ChainSocket createRispSocket(String[] p, boolean reliable) {
        try {
            CipherSpec outCrypto = null;
            CipherSpec inCrypto = null;
            // A direction gets a cipher only when both its name and its base64 key are set;
            // otherwise that side stays null.
            if (p[0] != null && p[1] != null) {
                outCrypto = new CipherSpec(p[0]);
                byte[] decoded = Base64Codec.decode(p[1].getBytes());
                outCrypto.setAuth(new CipherParams(outCrypto.getAlgorithm(),
                        decoded));
            }
            if (p[2] != null && p[3] != null) {
                inCrypto = new CipherSpec(p[2]);
                byte[] decoded = Base64Codec.decode(p[3].getBytes());
                inCrypto.setAuth(new CipherParams(inCrypto.getAlgorithm(),
                        decoded));
            }
            if (p[4] != null) {
                if (reliable)
                    return new ReliableDatagramSocket(outCrypto, ssrc,
                            p[4].getBytes());
                return new RispSocket(outCrypto, inCrypto, p[4], p[5], p[6],
                        p[7], ssrc,
                        rispMode);
            }
        } catch (Exception e) {
            System.err.println("createRISPSocket " + e);
        }
        return null;
    }

    /**
     * Replaces the base socket at the end of a chain with a new one made
     * from the old base socket's parameters, and closes the old base socket.
     *
     * @param oldSock The head of the chain to rebuild.
     */
    public static void rebuildSocket(ChainSocket oldSock
    )
            throws IOException {
        // sock trails cur by one part. The walk stops when getNext throws
        // UnsupportedOperationException, leaving cur on the base socket and sock on the part
        // before it.
        ChainSocket sock = oldSock;
        ChainSocket cur = sock.getNext();

        // walk to the end of the chain
        while (sock != null) {
            try {
                ChainSocket after = cur.getNext();
                sock = cur;
                cur = after;
            } catch (UnsupportedOperationException e) {
                break;
            }
        }

        boolean isMulticast = false;
        boolean isNetless = false;
        // Timeout and receive buffer size are read from the head before the swap and written back
        // to it afterwards.
        int soTimeout = oldSock.getSoTimeout();
        int bufferSize = oldSock.getReceiveBufferSize();
        int ttl = -1;
        URL url = null;
        // Type 4 is listed as multicast and 13 as tcp in describeSocketChain. Only these keep
        // their ttl or URL; other types are rebuilt as a UDP unicast socket.
        if (cur.getType() == 4) {
            isMulticast = true;
            ttl = cur.getTimeToLive();
        } else if (cur.getType() == 13) {
            url = ((TcpUcastSocket) cur).getUrl();
        }
        int port = cur.getLocalPort();
        InetAddress local = cur.getLocalAddress();
        int remotePort = cur.getPort();

        // The new base is linked before the old one is closed, and close errors are only logged.
        sock.setNext(createBaseSocket
                (port, ttl, isMulticast, url, isNetless, local,
                        cur.getInetAddress(), remotePort));

        oldSock.setSoTimeout(soTimeout);
        oldSock.setReceiveBufferSize(bufferSize);
        try {
            cur.close();
        } catch (Exception e) {
            System.err.println("Error closing the disposed socket. " +
                    "<" + e + ">");
        }
    }

    /**
     * Rebuilds a socket chain: RISP parts are replaced, added or removed
     * depending on the current RISP settings, and the base socket is
     * replaced by a new one.
     */
    public static void rebuildSocketChain(
            ChainSocket oldSock, CipherSpec params, int port,
            int ttl, boolean multicast, URL url, boolean oNetless, int mode,
            InetAddress local, String name, 
            InetAddress addr,
            int remotePort
    )
            throws IOException {
        int soTimeout = oldSock.getSoTimeout();
        oldSock.getReceiveBufferSize();

        // Same rule as in createSocketChain: RISP only for other session names and only while
        // parameters are set.
        boolean risp = (!Constants2.DIRECT_SESSION.equals(name) &&
                !Constants2.NO_LOOPBACK_SESSION.equals(name)) && (getRispAddresses() != null);
        boolean doneRisp = false;
        ChainSocket lossy = null;
        ChainSocket sock = oldSock;
        ChainSocket cur = sock.getNext();

        // Each RISP or reliable part found is swapped for a new one when risp is on, or unlinked
        // when it is off. lossy records the part before the first drop, bandwidth, log or delay
        // part, so that a new RISP part goes ahead of those, as in createSocketChain.
        while (sock != null) {
            try {
                ChainSocket after = cur.getNext();
                if (!(after instanceof RispSocket) &&
                        !(after instanceof ReliableDatagramSocket)) {
                    if (risp && lossy == null &&
                            (after instanceof LossySocket ||
                            after instanceof RateLimitSocket ||
                            after instanceof LoggingSocket ||
                            after instanceof DelaySocket)) {
                        lossy = cur;
                    }
                } else if (risp) {
                    ChainSocket newSock = createRispSocket
                            (getRispAddresses(), multicast);
                    if (newSock != null) {
                        newSock.setNext(after.getNext());
                        cur.setNext(newSock);
                        after = newSock;
                    }
                    doneRisp = true;
                } else {
                    // After unlinking, the walk continues with the part that followed the removed
                    // one.
                    cur.setNext(after.getNext());
                    after = cur.getNext();
                }

                sock = cur;
                cur = after;
            } catch (UnsupportedOperationException e) {
                break;
            }
        }

        // Without an existing RISP part the new one goes after lossy. If no such part was found it
        // goes right before the base, and sock moves to it so that the base is linked after it.
        if (risp && !doneRisp) {
            ChainSocket newSock = createRispSocket(getRispAddresses(),
                    multicast);

            if (newSock != null) {
                if (lossy == null) {
                    lossy = sock;
                    sock = newSock;
                }
                newSock.setNext(lossy.getNext());
                lossy.setNext(newSock);
            }
        }

        // Mode and crypto parts stay as they are; only RISP and the base socket are rebuilt.
        ChainSocket base = createBaseSocket(port, ttl, multicast, url,
                oNetless, local, addr, remotePort);
        sock.setNext(base);
        oldSock.setSoTimeout(soTimeout);

        // The receive buffer is set to a fixed 256 * 1024 = 262144 bytes.
        oldSock.setReceiveBufferSize(256 * 1024);
        try {
            cur.close();
        } catch (Exception e) {
            System.err.println("Error closing the disposed socket. " +
                    "<" + e + ">");
        }
    }

    /**
     * A URL selects TcpUcastSocket and takes precedence over multicast. Port -1 leaves the port
     * choice to the no-argument constructor.
     */
    public static ChainSocket createBaseSocket(int port, int ttl,
            					boolean multicast, URL url, boolean oNetless,
            					InetAddress local, 
            					InetAddress addr,
            					int remotePort) throws IOException {
        ChainSocket s = null;

        if (url != null) {
            s = new TcpUcastSocket(url);
        } else {
            if (multicast) {
                if (port != -1) {
                    s = new LeafMulticastSocket(port);
                } else {
                    s = new LeafMulticastSocket();
                }
                // The interface is set only when local is given; the ttl is always set on a
                // multicast base socket.
                if (local != null) {
                    s.setInterface(local);
                }
                s.setTimeToLive(ttl);
            } else {
                // A netless socket ignores the port, the local address and the remote address.
                if (oNetless) {
                    s = new NetlessSocket();
                } else {
                    if (port != -1) {
                        s = new UdpUcastSocket(port, local);
                    } else {
                        s = new UdpUcastSocket();
                    }

                    // The unicast socket is connected only when both the remote address and the
                    // remote port are given; sockets that do not support connect stay unconnected.
                    if (addr!=null && remotePort != -1) {
                        try {
                            s.connect(addr,
                                    remotePort);
                        } catch (UnsupportedOperationException e) {
                            // socket does not support connecting
                        }
                    }
                }
            }
        }
        return s;
    }

    /**
     * Adds the source description items of the user to the log.
     *
     * @param log The log to add the items to.
     */
    public void addSdesItems(Log log) {
        // Item numbers 1 to 6 are the RTP SDES types CNAME, NAME, EMAIL, PHONE, LOC and TOOL.
        // Without user settings the name is the login name and the email is login@hostname, e.g.
        // "user@host".
        String loginName = System.getProperty("user.name");
        String domainName = NetUtil3.getHostNameForAddress();
        String person = loginName;
        if (userName != null) {
            person = userName;
        }
        log.setSdes(1, NetUtil3.getCname());
        log.setSdes(2, person);
        String email = loginName + "@" + domainName;
        if (userEmail != null) {
            email = userEmail;
        }
        log.setSdes(3, email);

        // only set the tool item if the log has none yet
        if (log.tool == null || log.tool.length() <= 0) {
            log.setSdes(6, "ExampleToolkit");
        }

        // Optional items are set only when a value is known; a null field leaves any earlier item
        // in the log.
        if(userNickname != null) {
            log.setSdes(9,userNickname);
        }

        if(userPhone != null) {
            log.setSdes(4,userPhone);
        }

        if(userLocation != null) {
            log.setSdes(5,userLocation);
        }

    }

    /**
     * Sets the given source description item on all sessions.
     */
    public void sendControl(int type, String data) {
        // Only sessions present now get the item, written straight into their sdes.
        Vector sessions = getSessions();
        Enumeration en = sessions.elements();
        while (en.hasMoreElements()) {
            RtpSession r = (RtpSession) en.nextElement();
            r.logger.setSdes(type, data);
        }
    }


    /**
     * Removes a session from its group and from the session list; the group
     * is closed and removed when it becomes empty.
     *
     * @param session The RtpSession to remove.
     */
    public synchronized void removeSession(RtpSession session) {
        Session ses = session.group;
        ses.removeSession(session);

        // During shutdown the vector is being enumerated, so it is left alone here; shutdown
        // clears it afterwards.
        if (sessions != null && !shuttingDown) {
            sessions.removeElement(session);
        }

        // The group is closed only when its last session has left.
        if (ses.isEmpty()) {
            ses.close();
            sessionGroups.removeElement(ses);
        }
    }

    /**
     * Loads the user information from the PreferenceStore.
     */
    public void loadUserInfo() {
        // Every field is overwritten, including ones read from RTPdefaults.txt.
        userName = settings.getSetting("prineto.user.name");
        userEmail = settings.getSetting("prineto.user.email");
        userNickname = settings.getSetting("prineto.user.nickname");
        userPhone = settings.getSetting("prineto.user.phone");
        userLocation = settings.getSetting("prineto.user.location");
    }

    /**
     * Reloads the user information and rejoins all sessions that are not
     * disconnected.
     */
    public void rejoinAll() {
        loadUserInfo();
        Vector sessions = NetControl.getSessions();
        for (int i = 0; i < sessions.size(); i++) {
            RtpSession sess = (RtpSession) sessions.elementAt(i);
            // Disconnected sessions are skipped; the others rejoin with the reloaded user info.
            if (!sess.disconnected) {
                sess.rejoin(true);
            }
        }
    }

    /**
     * Without a saved preferences file, reads the user information from
     * RTPdefaults.txt in mstar.home or user.home; otherwise loads it from the
     * preferences.
     */
    public void loadDefaults() {
        boolean filesaved =
                settings.prefsFileExists();
        // RTPdefaults.txt is read only when no preferences file was saved; otherwise the
        // preferences are loaded. When neither mstar.home nor user.home holds the file, the fields
        // stay unchanged.
        if (!filesaved) {
            System.out.println("Reading the properties " +
                    "through rtpDefaults.txt");
            String appFileName = System.getProperty("mstar.home")
                    + File.separator + defaultsFileName;
            BufferedReader in;
            String line;
            try {
                File defaultsFile = new File(appFileName);
                if (!defaultsFile.exists()) { // first try
                    appFileName = System.getProperty("user.home")
                            + File.separator + defaultsFileName;
                    defaultsFile = new File(appFileName);
                    if (!defaultsFile.exists()) { // second try
                        return;
                    }
                }
                in = new BufferedReader(new FileReader(defaultsFile));
                line = null;
                while (true) {
                    line = null;
                    try {
                        // A read error ends reading as end of file does.
                        line = in.readLine();
                    } catch (Exception e) {
                        break;
                    }
                    if (line == null) {
                        break;
                    } else {
                        // A line needs text on both sides of a ':'; "rtpname:" alone is skipped.
                        StringTokenizer st = new StringTokenizer(line, ":");
                        if (st.countTokens() < 2) {
                            continue;
                        }
                        // The label is matched case-insensitively by substring, so "RtpName" and
                        // "myRtpEmailAddr" both match.
                        String label = st.nextToken().toLowerCase();
                        try {
                            if (label.indexOf("rtpname") != -1) {
                                // Switching the delimiter to "\n" returns the rest of the line
                                // from the ':' on. substring(1) drops the ':', so values may
                                // contain ':', e.g. "rtpemail: a:b" gives "a:b".
                                userName = st.nextToken("\n"). // skip the separator
                                        substring(1).trim();
                            } else if (label.indexOf("rtpemail") != -1) {
                                userEmail = st.nextToken("\n").
                                        substring(1).trim();
                            } else if (label.indexOf("rtpnick") != -1) {
                                userNickname = st.nextToken("\n").
                                        substring(1).trim();
                            } else if (label.indexOf("rtpphone") != -1) {
                                userPhone = st.nextToken("\n").
                                        substring(1).trim();
                            }
                        } catch (Exception ne) {
                            // ignore malformed lines
                        }
                    }
                }
                // Having read the file, the method returns without loading the preferences.
                in.close();
                return;
            } catch (IOException ioe) {
                return;
            }
        }
        loadUserInfo();
    }

    /**
     * Shuts down all sessions and session groups.
     */
    public static void shutdown() {
        // Nothing to do before the first instance or after an earlier shutdown.
        if (sessions == null)
            return;

        // Keeps removeSession from changing the sessions vector while it is enumerated here.
        shuttingDown = true;
        Enumeration en = sessions.elements();
        while (en.hasMoreElements()) {
            RtpSession r = (RtpSession) en.nextElement();
            // Sessions are detached and closed first, then every group is closed.
            r.group.removeSession(r);
            r.close();
        }
        en = sessionGroups.elements();
        while (en.hasMoreElements()) {
            Session s = (Session) en.nextElement();
            s.close();
        }

        // Afterwards getSessions returns null, and the next getInstance builds a new instance with
        // a new ssrc.
        synchronized (lock) {
            instance = null;
            sessions.removeAllElements();
            sessions = null;
            sessionGroups.removeAllElements();
            sessionGroups = null;
            currentSession = null;
        }
        shuttingDown = false;
    }

    /**
     * Returns the session marked as current.
     *
     * @return the current session or null.
     */
    public static RtpSession getCurrentSession() {
        return currentSession;
    }

    /**
     * Returns the active sessions.
     *
     * @return the vector holding the sessions.
     */
    public static Vector getSessions() {
        return sessions;
    }

    /**
     * Creates the full description of all active sessions and their
     * chained sockets.
     */
    public static String describeSessions() {
        StringBuffer buf = new StringBuffer();
        // RTCP lines show the group's controlPort, RTP lines its port.
        for (int i = 0; i < sessions.size(); i++) {
            Session s = ((RtpSession) sessions.elementAt(i)).group;
            if (i > 0) {
                buf.append('\n');
            }
            buf.append(s.cname);
            if (s.rtpSocket != null) {
                buf.append("\n\tRTP to ");
                buf.append(s.address);
                buf.append(':');
                buf.append(s.port);
                buf.append('\n');
                buf.append('\t');
                buf.append(describeSocketChain(s.rtpSocket));
            }
            if (s.rtcpSocket != null) {
                if (s.rtpSocket != null) {
                    buf.append('\n');
                }
                buf.append("\n\tRTCP to ");
                buf.append(s.address);
                buf.append(':');
                buf.append(s.controlPort);
                buf.append('\n');
                buf.append('\t');
                buf.append(describeSocketChain(s.rtcpSocket));
                buf.append('\n');
            }
        }
        return buf.toString();
    }

    public static String describeSocketChain(ChainSocket s
    ) {
        // The header shows the head's local address and port. The walk ends when getNext throws,
        // as it does on the base socket.
        StringBuffer buf = new StringBuffer();
        buf.append("Socket chain [");
        buf.append(s.getLocalAddress());
        buf.append(':');
        buf.append(s.getLocalPort());
        buf.append(']');
        while (s != null) {
            buf.append('\n');
            buf.append('\t');
            buf.append(s.getType());
            buf.append(' ');
            switch (s.getType()) {
                case 0:
                    buf.append("dummy");
                    break;
                case 1:
                    buf.append("netless");
                    break;
                case 2:
                    buf.append("base");
                    break;
                case 3:
                    buf.append("unicast");
                    break;
                case 4:
                    buf.append("multicast");
                    break;
                case 5:
                    buf.append("crypto");
                    break;
                case 6:
                    buf.append("t-socket");
                    break;
                case 7:
                    buf.append("q-socket");
                    break;
                case 8:
                    buf.append("rtp");
                    break;
                case 9:
                    buf.append("rtcp");
                    break;
                case 10:
                    buf.append("drop");
                    break;
                case 11:
                    buf.append("risp");
                    break;
                case 12:
                    buf.append("bwlimit");
                    break;
                case 13:
                    buf.append("tcp");
                    break;
                case 14:
                    buf.append("delay");
                    break;
                case 15:
                    buf.append("log");
                    break;
                case 16:
                    buf.append("tcast");
                    break;
                default:
                    buf.append('?');
                    break;
            }
            try {
                s = s.getNext();
            } catch (Exception e) {
                s = null;
                break;
            }
        }
        return buf.toString();
    }

    public static Vector findSessions(String ip) {
        Vector v = new Vector();
        // A null or empty name, or a call after shutdown, gives an empty vector. Matching is exact
        // string equality with the session's name (its media, as MediaBandwidthManager asks).
        if (ip != null && !"".equals(ip)) {
            if (sessions == null) {
                return v;
            }
            for (int i = 0; i < sessions.size(); i++) {
                RtpSession s = (RtpSession) sessions.elementAt(i);
                if (s != null) {
                    if (ip.equals(s.cname)) {
                        v.addElement(s);
                    }
                }
            }
        }
        return v;
    }

    /**
     * Join to the multicast group.
     *
     * @param s  The socket to join with.
     * @param ia The group address.
     * @return True if success.
     */
    public static synchronized boolean joinMulticastGroup
    (ChainSocket s, InetAddress ia) {
        // The interface that last worked is tried first. On failure a default join is tried, then
        // each host interface from last to first, and the first that works is kept for later
        // joins. The method is static synchronized, so the cache is updated by one caller at a
        // time.
        if (multicastInterface != null) {
            try {
                s.setInterface(multicastInterface);
                s.joinGroup(ia);
                return true;
            } catch (Exception e) {
                System.err.println("Network interface failed, exception: " + e + "\n" +
                        "Trying to find another network interface.");
            }
        }
        try {
            s.joinGroup(ia);
            multicastInterface = s.getInterface();
        } catch (Exception e) {
            System.err.println("Normal join gave exception: " + e + "\n" +
                    "Trying to find another network interface.");
            InetAddress[] addresses = HostInfo.getInterfaceAddresses();
            // false is returned when no interface works or none can be listed.
            if (addresses != null && addresses.length != 0) {
                for (int i = addresses.length - 1; i >= 0; i--) {
                    try {
                        s.setInterface(addresses[i]);
                        s.joinGroup(ia);
                        multicastInterface = s.getInterface();
                        return true;
                    } catch (Exception e2) {
                        // try the next interface
                    }
                }
                System.err.println("Cannot find any network interface " +
                        "that supports multicast. Giving up.");
                return false;
            }
            System.err.println("Cannot retrieve host network information.");
            return false;
        }
        return true;
    }

    /**
     * Sets the RISP parameters and resets the RISP mode to 0.
     */
    public static void setRispAddresses(String[] params
    ) {
        // Calls getInstance, so it creates the instance if needed. Only chains built or rebuilt
        // afterwards pick up the new parameters.
        NetControl.getInstance().rispAddresses = params;
        rispMode = 0;
    }

    public static void setRispSettings(String[] settings, int mode
    ) {
        NetControl.getInstance().rispAddresses = settings;
        rispMode = mode;
    }

    /**
     * Returns the RISP parameters of the instance.
     */
    public static String[] getRispAddresses() {
        return NetControl.getInstance().rispAddresses;
    }

    private void printSessions() {
        Enumeration en = sessionGroups.elements();
        while (en.hasMoreElements()) {
            Session s = (Session) en.nextElement();
            // Same keys as the group lookup in createSession.
            String rtpGroupKey = s.address + "/" + s.localPort + "/" + s.cname;
            String rtcpGroupKey = s.address + "/" + s.port + "/" + s.cname;
            System.out.println("  " + rtpGroupKey + " / " +
                    rtcpGroupKey + " || " + s);
        }
    }


    public static void resetGroups() {
        Enumeration en = sessionGroups.elements();
        while (en.hasMoreElements()) {
            ((Session) en.nextElement()).reset();
        }
    }

    /**
     * Only groups existing now get the listener; groups created later do not.
     */
    public void addListener(NetworkEventListener listener) {
        for (int c = 0; c < sessionGroups.size(); c++)
            ((Session) sessionGroups.elementAt(c)).addListener(listener);
    }

    public void removeListener(NetworkEventListener listener) {
        for (int c = 0; c < sessionGroups.size(); c++)
            ((Session) sessionGroups.elementAt(c)).removeListener(listener);
    }
}
