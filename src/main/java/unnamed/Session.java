package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A session group: the RtpSessions of this program on one address, port and name (NetControl makes
 * one per address/port/cname and lets later sessions join it). The group owns the sockets, the
 * receive loop that passes every packet through its RtcpSession to the sessions, the table of the
 * sources it knows (logs: the Log of each ssrc, the local ones included) and the RTCP reports of
 * its local sources.
 * <p>
 * RTP goes from localPort to port at the address, RTCP from the next port up to the next port up
 * (controlPort); with shared sockets, and always through a tunnel URL, RTCP rides the RTP socket.
 * A multicast address is joined on its port. Local and remote port 0 (the net-less SDP) give a
 * net-less socket: nothing goes out or comes in.
 * <p>
 * The state is 1 for the media that travel reliably (Constants2.getStreamType): RtcpSession then
 * keeps a SelectiveRepeatManager, and the group hands each source's packets on in sequence
 * order through a JitterBuffer of its own, which skips what the manager gives up or ignores.
 * With direct delivery the local sessions of the group also get each other's packets at once,
 * unless multicast loopback brings them back.
 */
public class Session implements PacketHandler, EventHandler {
    public static final int PACKET_SIZE = 8192;
    public static final int RECEIVE_BUFFER_SIZE = 256 * 1024;

    private static final Object REPORT_TOKEN = new Object();
    private static final Object BUFFER_TOKEN = new Object();

    /** The sources of the group by ssrc (Integer): remote members and the local sessions' Logs. */
    public Hashtable logs;
    public int state;
    public boolean sharedSocket;
    public boolean directDelivery;
    /** The local sessions. */
    public Vector sessions = new Vector();

    public String address;
    public InetAddress destination;
    public boolean multicast;
    public boolean netless;
    public int localPort = -1;
    public int port = -1;
    public int controlPort = -1;
    public int ttl;
    public String cname;
    public CipherSpec crypto;
    public URL url;

    public ChainSocket rtpSocket;
    public ChainSocket rtcpSocket;
    public RtcpSession rtcp;
    /** Whether repairs sent for other sources count in their sent bytes too. */
    public boolean countAllBytes = false;

    private UdpSocketHandler rtpHandler;
    private UdpSocketHandler rtcpHandler;
    private Vector listeners = new Vector();
    /** Per source of a reliable group: its JitterBuffer. */
    private Hashtable buffers = new Hashtable();
    /** Per local ssrc: the PacketBuffer2 that numbers its packets, shared by its sessions. */
    private Hashtable packetizers = new Hashtable();
    private Object reportTimer;
    private boolean closed = false;
    /** Whether the group's multicast comes back to this host (loopback on), as its sockets say. */
    private boolean loopback;

    /**
     * @param logs           the table of sources, shared with the group's sessions
     * @param state          1 for a reliable medium, 0 otherwise
     * @param sharedSocket   RTCP on the RTP socket
     * @param directDelivery local sessions hear each other directly
     */
    public Session(Hashtable logs, int state, boolean sharedSocket, boolean directDelivery) {
        this.logs = logs;
        this.state = state;
        this.sharedSocket = sharedSocket;
        this.directDelivery = directDelivery;
        rtcp = new RtcpSession(this, logs);
    }

    // =================================================================== //
    // members
    // =================================================================== //

    public boolean isEmpty() {
        return sessions.isEmpty();
    }

    /**
     * Adds a local session; its Log joins the table unless a session of the same ssrc is there.
     */
    public synchronized void addSession(RtpSession session) {
        if (sessions.contains(session))
            return;
        sessions.addElement(session);
        Integer key = new Integer(session.ssrc);
        if (!logs.containsKey(key)) {
            session.logger.local = true;
            logs.put(key, session.logger);
        }
    }

    public synchronized void removeSession(RtpSession session) {
        if (!sessions.removeElement(session) || hasSource(session.ssrc))
            return;
        Integer key = new Integer(session.ssrc);
        if (logs.get(key) == session.logger)
            logs.remove(key);
        packetizers.remove(key);
    }

    /** True when a local session sends as the ssrc. */
    public synchronized boolean hasSource(int ssrc) {
        for (int i = 0; i < sessions.size(); i++)
            if (((RtpSession)sessions.elementAt(i)).ssrc == ssrc)
                return true;
        return false;
    }

    /** The packet builder of a local ssrc, so that its sessions number their packets as one. */
    public synchronized PacketBuffer2 getPacketizer(int ssrc) {
        Integer key = new Integer(ssrc);
        PacketBuffer2 packetizer = (PacketBuffer2)packetizers.get(key);
        if (packetizer == null) {
            packetizer = new PacketBuffer2(cname, ssrc);
            packetizers.put(key, packetizer);
        }
        return packetizer;
    }

    public void addListener(NetworkEventListener listener) {
        if (!listeners.contains(listener))
            listeners.addElement(listener);
    }

    public void removeListener(NetworkEventListener listener) {
        listeners.removeElement(listener);
    }

    // =================================================================== //
    // sockets
    // =================================================================== //

    /**
     * Opens the group's sockets (closing any it had) and configures its RtcpSession.
     *
     * @param address   the destination, null for none (receive only)
     * @param localPort the port to receive on; 0 or -1 for any
     * @param port      the port to send to
     */
    public synchronized void connect(String address, int localPort, int port, int ttl,
                                     String cname, CipherSpec crypto, URL url) throws IOException {
        closeSockets();
        this.address = address;
        this.ttl = ttl;
        this.cname = cname;
        this.crypto = crypto;
        this.url = url;
        destination = (address == null) ? null : InetAddress.getByName(address);
        multicast = destination != null && destination.isMulticastAddress();
        netless = url == null && localPort == 0 && port == 0;

        rtpSocket = openSocket(localPort, port);
        this.localPort = rtpSocket.getLocalPort();
        this.port = port;
        if (sharedSocket || url != null) {
            rtcpSocket = rtpSocket;
            controlPort = port;
        } else {
            controlPort = (port > 0) ? port + 1 : port;
            rtcpSocket = openSocket((localPort > 0) ? localPort + 1 : localPort, controlPort);
        }
        rtcp.configure(address, port, ttl, cname, state, crypto != null);
    }

    private ChainSocket openSocket(int local, int remote) throws IOException {
        ChainSocket socket = NetControl.createSocketChain(crypto, local, ttl, multicast, url, netless, 0,
                null, cname, multicast ? null : destination, (remote > 0) ? remote : -1);
        if (multicast && !NetControl.joinMulticastGroup(socket, destination)) {
            socket.close();
            throw new IOException("Cannot join " + address);
        }
        loopback = multicast && loopsBack(socket);
        return socket;
    }

    /**
     * Builds the socket chains anew behind their heads (with the RISP settings of now), as after
     * a broken link; the receive loops go on with the same heads.
     */
    public synchronized void rejoin() throws IOException {
        if (rtpSocket == null)
            return;
        rebuild(rtpSocket, port);
        if (rtcpSocket != rtpSocket)
            rebuild(rtcpSocket, controlPort);
    }

    private void rebuild(ChainSocket socket, int remote) throws IOException {
        NetControl.rebuildSocketChain(socket, crypto, socket.getLocalPort(), ttl, multicast, url, netless, 0,
                null, cname, multicast ? null : destination, (remote > 0) ? remote : -1);
        if (multicast)
            NetControl.joinMulticastGroup(socket, destination);
        loopback = multicast && loopsBack(socket);
    }

    /**
     * Starts the receive loops, the RTCP timers and the reports; again it does nothing.
     */
    public synchronized void start() {
        if (rtpSocket == null || rtpHandler != null || closed)
            return;
        rtpHandler = new UdpSocketHandler(this, 0, rtpSocket, PACKET_SIZE, RECEIVE_BUFFER_SIZE, true);
        rtpHandler.start();
        if (rtcpSocket != rtpSocket) {
            rtcpHandler = new UdpSocketHandler(this, 1, rtcpSocket, PACKET_SIZE, RECEIVE_BUFFER_SIZE, true);
            rtcpHandler.start();
        }
        rtcp.activate();
        if (reportTimer == null)
            reportTimer = SharedTimer.getInstance().schedule(this, REPORT_TOKEN, rtcp.computeInterval(0, new Log()), false);
    }

    public synchronized void close() {
        if (closed)
            return;
        closed = true;
        if (reportTimer != null) {
            SharedTimer.getInstance().cancel(reportTimer);
            reportTimer = null;
        }
        // start() of RtcpSession stops its timers and shuts its bus down
        rtcp.start();
        closeSockets();
    }

    private void closeSockets() {
        if (rtpHandler != null)
            rtpHandler.stop();
        if (rtcpHandler != null)
            rtcpHandler.stop();
        rtpHandler = null;
        rtcpHandler = null;
        if (rtcpSocket != null && rtcpSocket != rtpSocket)
            rtcpSocket.close();
        if (rtpSocket != null)
            rtpSocket.close();
        rtpSocket = null;
        rtcpSocket = null;
    }

    /** Forgets the sequence state of all sources. */
    public synchronized void reset() {
        rtcp.reset();
        buffers.clear();
    }

    // =================================================================== //
    // receiving
    // =================================================================== //

    /**
     * A datagram from a socket: RTCP (from the RTCP socket, or an RTCP packet type on a shared
     * one) is parsed by the RtcpSession; RTP that the RtcpSession accepts goes to the sessions,
     * in order for a reliable group.
     */
    public Object handlePacket(int streamType, DatagramPacket packet) {
        byte[] data = packet.getData();
        int offset = packet.getOffset();
        int length = packet.getLength();
        boolean control = streamType != 0 || (rtcpSocket == rtpSocket && length > 1
                && (data[offset + 1] & 0xff) >= RtcpPacket.RTCP_SR && (data[offset + 1] & 0xff) <= RtcpPacket.RTCP_RTPFB);
        if (control) {
            RtcpPacket report = rtcp.parsePackets(data, offset + length, offset, packet, true);
            if (report != null)
                deliver(report);
            return report;
        }
        ControlPacket rtp = new ControlPacket();
        if (!rtp.readFrom(packet) || !rtcp.onControlPacket(rtp))
            return null;
        JitterBuffer buffer = (JitterBuffer)buffers.get(new Integer(rtp.ssrc));
        if (buffer != null)
            buffer.put(rtp);
        else
            deliver(rtp);
        return rtp;
    }

    public Object handleError(int streamType, Exception error) {
        NetworkEvent event = new NetworkEvent(this, streamType, error);
        Object[] all = listeners.toArray();
        for (int i = 0; i < all.length; i++)
            ((NetworkEventListener)all[i]).onNetworkEvent(event);
        return null;
    }

    private void deliver(Object packet) {
        Object[] all = sessions.toArray();
        for (int i = 0; i < all.length; i++)
            ((RtpSession)all[i]).receive(packet);
    }

    /**
     * A new source, or one that started over at seq: a reliable group orders its packets from
     * seq on.
     */
    public void initSource(int ssrc, short seq) {
        if (state <= 0)
            return;
        Integer key = new Integer(ssrc);
        JitterBuffer buffer = (JitterBuffer)buffers.get(key);
        if (buffer == null) {
            buffer = new JitterBuffer();
            buffer.setCallback(this, BUFFER_TOKEN);
            buffer.setDirect(true);
            buffers.put(key, buffer);
        }
        buffer.resetTo(seq);
    }

    /** A source left or went silent for good. */
    public void removeSource(int ssrc) {
        buffers.remove(new Integer(ssrc));
    }

    /** The repeat manager gave up on a packet: the source's packets after it go on. */
    public void onQuit(int ssrc, short seq) {
        JitterBuffer buffer = (JitterBuffer)buffers.get(new Integer(ssrc));
        if (buffer != null)
            buffer.skip(seq, 1);
    }

    /** The repeat manager is to stop asking for a range of a source: the order skips it too. */
    public boolean allowIgnore(int seq0, int count, int time, int ssrc) {
        JitterBuffer buffer = (JitterBuffer)buffers.get(new Integer(ssrc));
        if (buffer != null)
            buffer.skip(seq0, count);
        return true;
    }

    /**
     * The shared timer's report time (returning the next interval), or a packet that a
     * JitterBuffer hands on in order.
     */
    public Object handleEvent(Object source, Object token) {
        if (token == REPORT_TOKEN)
            return new Integer(sendReports());
        if (token == BUFFER_TOKEN)
            deliver(source);
        return null;
    }

    // =================================================================== //
    // sending
    // =================================================================== //

    /**
     * Sends an RTP packet of a local session to the given port of the destination; the session's
     * sources (with direct delivery) and the repeat manager get it too.
     */
    public void sendData(RtpSession from, DatagramPacket packet, int toPort) {
        ChainSocket socket = rtpSocket;
        if (socket == null || destination == null)
            return;
        packet.setAddress(destination);
        packet.setPort(toPort);
        try {
            if (from.multicast)
                socket.send(packet, (byte)ttl);
            else
                socket.send(packet);
        } catch (IOException e) {
            // a datagram may fail to go (no one there yet): it is lost like any other
            return;
        }
        int length = packet.getLength() - PacketBuffer2.HEADER_SIZE;
        from.packetsSent++;
        from.octetsSent += length;
        from.logger.bytes += length;
        if (rtcp.controller != null)
            rtcp.controller.storeSentPacket(from.ssrc, DataUtil.readShort(packet.getData(), packet.getOffset() + 2), packet);
        // Where the group's multicast comes back to this host (loopback on), its sessions hear the
        // packet from there: delivered directly too, it would arrive twice.
        if (directDelivery && !loopback) {
            // A copy, as from the network: the sender may fill its buffer again at once.
            byte[] copy = new byte[packet.getLength()];
            System.arraycopy(packet.getData(), packet.getOffset(), copy, 0, copy.length);
            ControlPacket rtp = new ControlPacket();
            if (rtp.readFrom(copy, copy.length)) {
                Object[] all = sessions.toArray();
                for (int i = 0; i < all.length; i++)
                    if (all[i] != from)
                        ((RtpSession)all[i]).receive(rtp);
            }
        }
    }

    /** True when the chain's multicast socket hands what this host sends back to it. */
    private static boolean loopsBack(ChainSocket socket) {
        try {
            while (!(socket instanceof MulticastSocket))
                socket = socket.getNext();
            return !((MulticastSocket)socket).getLoopbackMode();
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends an RTCP packet to the control port of the destination. */
    public void sendControl(DatagramPacket packet) {
        ChainSocket socket = rtcpSocket;
        if (socket == null || destination == null)
            return;
        packet.setAddress(destination);
        packet.setPort(controlPort);
        try {
            if (multicast)
                socket.send(packet, (byte)ttl);
            else
                socket.send(packet);
        } catch (IOException e) {
        }
    }

    /** A NACK of the repeat manager. */
    public void sendNack(DatagramPacket packet, int timeout) {
        sendControl(packet);
    }

    /**
     * A repair: a copy of an RTP packet sent before, addressed as it was; one of another source's,
     * which carries that source's address, goes to the destination's data port.
     */
    public void sendRepair(DatagramPacket packet, int timeout) {
        ChainSocket socket = rtpSocket;
        if (socket == null || destination == null)
            return;
        if (!destination.equals(packet.getAddress()))
            packet = new DatagramPacket(packet.getData(), packet.getOffset(), packet.getLength(), destination, port);
        try {
            socket.send(packet);
        } catch (IOException e) {
        }
    }

    /**
     * Sends a report of each active local source (a sender report once it has sent data, else a
     * receiver report, with a block on each remote source heard, then its source description)
     * and returns the time to the next, from the RtcpSession.
     */
    private int sendReports() {
        Vector reported = new Vector();
        Log first = null;
        int length = 0;
        Object[] all = sessions.toArray();
        for (int i = 0; i < all.length; i++) {
            RtpSession session = (RtpSession)all[i];
            Integer key = new Integer(session.ssrc);
            if (!session.enabled || !session.active || session.disconnected || reported.contains(key))
                continue;
            reported.addElement(key);
            Log local = (Log)logs.get(key);
            if (local == null)
                local = session.logger;
            if (first == null)
                first = local;
            length = sendReport(session.ssrc, local);
        }
        return rtcp.computeInterval(length, (first != null) ? first : new Log());
    }

    private int sendReport(int ssrc, Log local) {
        long now = System.currentTimeMillis();
        RtcpPacket report = new RtcpPacket();
        report.ssrc = ssrc;
        long packets = 0;
        long octets = 0;
        int payloadType = 0;
        Object[] all = sessions.toArray();
        for (int i = 0; i < all.length; i++) {
            RtpSession session = (RtpSession)all[i];
            if (session.ssrc == ssrc) {
                packets += session.packetsSent;
                octets += session.octetsSent;
                payloadType = session.payloadType;
            }
        }
        if (packets > 0) {
            report.packetType = RtcpPacket.RTCP_SR;
            report.senderInfo = new SenderInfo();
            report.senderInfo.ssrc = ssrc;
            report.senderInfo.ntpTimestamp = DataUtil.toNtpTimestamp(now);
            report.senderInfo.rtpTimestamp = (int)(now * Constants2.clockRate(payloadType));
            report.senderInfo.packetCount = (int)packets;
            report.senderInfo.octetCount = (int)octets;
            local.srNtpTimestamp = report.senderInfo.ntpTimestamp;
            local.isSender = true;
        } else {
            report.packetType = RtcpPacket.RTCP_RR;
        }

        ReceiverReport last = null;
        for (Enumeration e = logs.elements(); e.hasMoreElements() && report.count < 31;) {
            Log member = (Log)e.nextElement();
            if (member.local || member.packetCount == 0)
                continue;
            ReceiverReport block = new ReceiverReport();
            block.ssrc = member.ssrc;
            block.fractionLost = member.intervalLoss;
            block.cumulativeLost = member.getLost();
            block.extendedSeqNum = member.seqCycles + member.maxSeq;
            block.jitter = (int)(member.jitter * Constants2.clockRate(member.payloadType));
            if (member.lastSrTime != 0) {
                block.lastSr = (int)(member.srNtpTimestamp >> 16);
                block.delaySinceLastSr = (int)((now - member.lastSrTime) * 65536 / 1000);
            }
            if (last == null)
                report.receiverReports = block;
            else
                last.nextReport = block;
            last = block;
            report.count++;
        }

        RtcpPacket sdes = new RtcpPacket();
        sdes.packetType = RtcpPacket.RTCP_SDES;
        sdes.count = 1;
        sdes.sdesChunks = new SdesChunk();
        sdes.sdesChunks.ssrc = ssrc;
        String[] values = {local.cname, local.displayName, local.email, local.phone, local.location,
                           local.tool, local.note, local.nickname};
        int[] types = {Log.CNAME, Log.NAME, Log.EMAIL, Log.PHONE, Log.LOC, Log.TOOL, Log.NOTE, Log.NICKNAME};
        SdesItem tail = null;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null || values[i].length() == 0)
                continue;
            SdesItem item = new SdesItem();
            item.type = types[i];
            item.data = values[i];
            if (tail == null)
                sdes.sdesChunks.attribute = item;
            else
                tail.next = item;
            tail = item;
        }
        report.nextPacket = sdes;

        byte[] buffer = new byte[4096];
        int length = report.write(buffer, 0);
        sendControl(new DatagramPacket(buffer, length));
        return length;
    }
}
