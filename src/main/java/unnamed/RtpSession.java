package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One source of this program in a session group (NetControl.createSession): it sends as its ssrc,
 * with its Log (logger) carrying the source description that the group's reports announce, and
 * it puts what the group receives into its incoming queue (socket): ControlPacket for RTP,
 * RtcpPacket for RTCP. What is put into its outgoing queue (getMessageQueue) goes out at once:
 * a byte[] as the payload of a packet of the session's payload type, an RtpPacket or a whole
 * DatagramPacket as it is.
 * <p>
 * Switches: a disabled session neither sends nor receives nor reports; an inactive one is left out
 * of the reports (a control bus riding a media group); sending off drops what it is given;
 * receiving off drops what arrives; muted holds back data while RTCP goes on.
 */
public class RtpSession implements EventHandler {
    public int ssrc;
    public Log logger;
    public Session group;
    /** Incoming: what the group receives. */
    public MessageQueue socket;
    private MessageQueue outgoing;
    private NetControl netControl;

    public String cname;
    public InetAddress destination;
    /** The port that data goes to. */
    public int port;
    /** The ports as given to createSession: the local one and the remote one. */
    public int rtpPort;
    public int rtcpPort;
    public int payloadType = Constants2.AUDIO_FORMAT;
    public long packetsSent = 0;
    public long octetsSent = 0;

    public boolean disconnected = false;
    public boolean enabled = true;
    public boolean active = true;
    public boolean sending = true;
    public boolean receiving = true;
    public boolean muted = false;
    /** Packets go out with the session's TTL. */
    public boolean multicast = false;

    private PacketBuffer2 packetizer;
    private int queueLimit;
    /** The size of the video frames last sent, for a VideoSender that takes the session on. */
    private int frameWidth;
    private int frameHeight;

    /**
     * @param incoming       where received packets go
     * @param outgoing       what to send
     * @param state          the group's state (NetControl gives it to the group too)
     * @param logger         the local source's Log, with its ssrc
     * @param logs           the group's source table
     * @param directDelivery the group's (NetControl gives it to the group too)
     */
    public RtpSession(MessageQueue incoming, MessageQueue outgoing, int state, Log logger,
                      Hashtable logs, Session group, NetControl netControl,
                      boolean directDelivery) {
        this.socket = incoming;
        this.logger = logger;
        this.ssrc = logger.ssrc;
        this.group = group;
        this.netControl = netControl;
        setOutgoing(outgoing);
    }

    private void setOutgoing(MessageQueue queue) {
        outgoing = queue;
        outgoing.setCallback(this, null);
        outgoing.setDirect(true);
    }

    /**
     * Connects the session; the first session of a group opens the group's sockets.
     *
     * @param rtpPort   the local port
     * @param rtcpPort  the remote port
     * @param queueLimit the most packets the incoming queue holds (the oldest go)
     * @param first     whether the group was empty before this session joined it
     */
    public void connect(String address, int rtpPort, int rtcpPort, int ttl, int queueLimit, String cname,
                        CipherSpec crypto, URL url, boolean first) throws IOException {
        this.rtpPort = rtpPort;
        this.rtcpPort = rtcpPort;
        this.queueLimit = queueLimit;
        this.cname = cname;
        if (queueLimit > 0)
            socket.setCapacity(queueLimit);
        if (first)
            group.connect(address, rtpPort, rtcpPort, ttl, cname, crypto, url);
        destination = group.destination;
        port = group.port;
        multicast = group.multicast;
        packetizer = group.getPacketizer(ssrc);
    }

    public void start() {
        group.start();
    }

    public void close() {
        leave(null);
    }

    /**
     * Leaves the group, with an RTCP BYE (giving the reason, if any) when no other local session
     * sends as this source.
     */
    public void leave(String reason) {
        synchronized (this) {
            if (disconnected)
                return;
            disconnected = true;
        }
        group.removeSession(this);
        if (enabled && active && !group.hasSource(ssrc))
            group.sendControl(PacketBuffer2.buildEndPacket(new int[] {ssrc}, reason));
        netControl.removeSession(this);
    }

    /**
     * Builds the group's socket chains anew (taking the RISP settings of now); with updateSdes the
     * source description is first read again from the user's settings.
     */
    public void rejoin(boolean updateSdes) {
        if (updateSdes)
            netControl.addSdesItems(logger);
        try {
            group.rejoin();
        } catch (IOException e) {
            System.err.println("Rejoin of " + cname + " failed. <" + e + ">");
        }
    }

    /**
     * Connects the session's group anew to another address and ports (as createSession takes
     * them), with new queues.
     */
    public void rejoin(String address, int rtpPort, int rtcpPort, int ttl, MessageQueue incoming,
                       MessageQueue outgoing, CipherSpec crypto, URL url) throws IOException {
        socket = incoming;
        setOutgoing(outgoing);
        connect(address, rtpPort, rtcpPort, ttl & 0xFF, queueLimit, cname, crypto, url, true);
        Object[] all = group.sessions.toArray();
        for (int i = 0; i < all.length; i++) {
            RtpSession other = (RtpSession)all[i];
            other.destination = destination;
            other.port = port;
            other.multicast = multicast;
        }
        group.start();
    }

    // =================================================================== //
    // sending
    // =================================================================== //

    /**
     * What is put into the outgoing queue.
     */
    public Object handleEvent(Object packet, Object data) {
        if (packet instanceof byte[]) {
            byte[] payload = (byte[])packet;
            if (mayTransmit())
                group.sendData(this, packetizer.buildPacket(payload, 0, payload.length, payloadType), port);
        } else if (packet instanceof RtpPacket) {
            sendPacket((RtpPacket)packet, 0, Integer.MIN_VALUE);
        } else if (packet instanceof DatagramPacket) {
            sendPacketTo((DatagramPacket)packet, -1, Integer.MIN_VALUE);
        }
        return null;
    }

    /**
     * A packet of a VideoSender, with the size of the frame it belongs to.
     */
    public void send(Object packet, int frameWidth, int frameHeight) {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        handleEvent(packet, null);
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    /**
     * Sends an encoded packet: the header (this source, the next sequence number) is written in
     * front of its payload. The flags and the timeout (Integer.MIN_VALUE for none) of the callers
     * ask nothing of a datagram send.
     */
    public void sendPacket(RtpPacket packet, int flags, int timeout) {
        if (!mayTransmit())
            return;
        int type = packet.getPayloadType();
        // A packet without a payload type of its own (a VideoSender's, which may go to several
        // sessions) goes out with this session's.
        if (type < 0)
            packet.setPayloadType(payloadType);
        try {
            group.sendData(this, packetizer.buildPacket(packet), port);
        } finally {
            packet.setPayloadType(type);
        }
    }

    /**
     * Sends a whole RTP packet to the given port of the destination, -1 for the session's.
     */
    public void sendPacketTo(DatagramPacket packet, int toPort, int timeout) {
        if (mayTransmit())
            group.sendData(this, packet, (toPort == -1) ? port : toPort);
    }

    /**
     * Sends a whole RTCP packet to the destination's control port.
     */
    public void sendPacket(DatagramPacket packet, int timeout) {
        if (enabled && sending && !disconnected)
            group.sendControl(packet);
    }

    private boolean mayTransmit() {
        return enabled && sending && !muted && !disconnected;
    }

    /** A packet the group received (or, with direct delivery, one a local session sent). */
    public void receive(Object packet) {
        if (enabled && receiving && !disconnected) {
            if (packet instanceof ControlPacket) {
                logger.receiving = true;
                logger.lastReceived = Clock.now();
            }
            socket.put(packet);
        }
    }

    // =================================================================== //
    // switches
    // =================================================================== //

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public void setReceiving(boolean receiving) {
        this.receiving = receiving;
        if (!receiving)
            logger.receiving = false;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setMulticast(boolean multicast) {
        this.multicast = multicast;
    }

    public void setPayloadType(int payloadType) {
        this.payloadType = payloadType;
    }

    /** Holds the session: it neither sends nor receives nor reports until reset. */
    public void suspend() {
        setEnabled(false);
    }

    /** The switches as a new session has them. */
    public void reset() {
        enabled = active = sending = receiving = true;
        muted = false;
    }

    /** Joins the group anew with the settings of now (the source description, RISP). */
    public void refresh() {
        rejoin(true);
    }

    /** Nothing of a session outlives the program: its settings are the user's own. */
    public void saveState() {
    }

    /**
     * Joins the group anew at the address, through the reflector service (url) if any, on the
     * events port of the ports a portal gave the session on a rejoin.
     */
    public void rejoin(String sessionId, int eventsPort, int avDataPort, int appShareDataPort, String address,
                       String user, CipherSpec cipher, URL url) throws IOException {
        rejoin(address, eventsPort, eventsPort, group.ttl, socket, outgoing, cipher, url);
    }

    /** As rejoin, on the application-sharing port, which the web medium uses. */
    public void rejoinWeb(String sessionId, int eventsPort, int avDataPort, int appShareDataPort, String address,
                          String user, CipherSpec cipher, URL url) throws IOException {
        rejoin(address, appShareDataPort, appShareDataPort, group.ttl, socket, outgoing, cipher, url);
    }

    // =================================================================== //
    // what the session knows
    // =================================================================== //

    public String getAddress() {
        return group.address;
    }

    /** The session's id: the ssrc it sends as. */
    public int getId() {
        return ssrc;
    }

    public MessageQueue getMessageQueue() {
        return outgoing;
    }

    /** The Log of a source of the group, or null. */
    public Log getSource(Integer ssrc) {
        return (Log)group.logs.get(ssrc);
    }

    /** The Logs of the group's sources, this one's included. */
    public Enumeration getLogs() {
        return group.logs.elements();
    }
}
