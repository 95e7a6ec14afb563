package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * Forwards RTP between a session and one client's pair of sockets. What the client sends on its
 * data and control sockets goes into the session. What the session receives is handed on: RTP
 * data to forwardPacket, where the subclass chooses what reaches the client (packets of the
 * proxy's own SSRC, the client's own, are not handed on); RTCP to handleEvent, which passes it to
 * the client's control socket and tells onDecoderClosed of each source that said BYE.
 */
public abstract class RtpProxyBase implements PacketHandler, CallEventListener {

    protected String name;
    /** The SSRC the client sends as. */
    protected int ssrc;
    protected RtpSession session;
    /** The client's data socket, connected to the client. */
    protected ChainSocket socket;
    /** The client's control socket, connected to the client. */
    protected ChainSocket control;

    private UdpSocketHandler dataHandler;
    private UdpSocketHandler controlHandler;
    private Thread receiver;

    public RtpProxyBase(String name, int ssrc, RtpSession session,
        ChainSocket primary, ChainSocket control) {
        this.name = name;
        this.ssrc = ssrc;
        this.session = session;
        this.socket = primary;
        this.control = control;
    }

    /** An RTP packet the session received from another source. */
    public abstract void forwardPacket(ControlPacket packet);

    /**
     * Starts the forwarding threads: one for each client socket, and one taking what the session
     * receives from its incoming queue.
     */
    public void start() {
        dataHandler = new UdpSocketHandler(this, 0, socket, Session.PACKET_SIZE,
            Session.RECEIVE_BUFFER_SIZE, true);
        dataHandler.start();
        if (control != null) {
            controlHandler = new UdpSocketHandler(this, 1, control, Session.PACKET_SIZE,
                Session.RECEIVE_BUFFER_SIZE, true);
            controlHandler.start();
        }
        receiver = ThreadUtil.createThread(new Runnable() {
            public void run() {
                receive();
            }
        }, "mStar - RTPProxy " + name);
        receiver.start();
    }

    /** Stops the forwarding threads. */
    public void stop() {
        Thread t = receiver;
        receiver = null;
        if (t != null)
            t.interrupt();
        if (dataHandler != null)
            dataHandler.stop();
        if (controlHandler != null)
            controlHandler.stop();
    }

    private void receive() {
        while (receiver != null) {
            Object packet = session.socket.take();
            if (packet instanceof ControlPacket) {
                if (((ControlPacket)packet).ssrc != ssrc)
                    forwardPacket((ControlPacket)packet);
            }
            else if (packet instanceof RtcpPacket) {
                handleEvent((RtcpPacket)packet);
            }
        }
    }

    /** An RTCP packet the session received: it goes on to the client. */
    public void handleEvent(RtcpPacket packet) {
        if (control != null) {
            try {
                byte[] b = new byte[Session.PACKET_SIZE];
                int length = packet.write(b, 0);
                control.send(new DatagramPacket(b, length, control.getInetAddress(),
                    control.getPort()));
            }
            catch (IOException ex) {
                System.err.println("RTPProxy: Error forwarding RTCP packet to client. <" + ex + ">");
            }
        }
        for (RtcpPacket p = packet; p != null; p = p.nextPacket) {
            if (p.packetType == RtcpPacket.RTCP_BYE && p.byePacket != null
                && p.byePacket.ssrcs != null) {
                for (int i = 0; i < p.byePacket.ssrcs.length; i++)
                    onDecoderClosed(new CallEvent(this, p.byePacket.ssrcs[i]));
            }
        }
    }

    /** A packet from the client: data (streamType 0) or control (1) into the session. */
    public Object handlePacket(int streamType, DatagramPacket packet) {
        if (streamType == 0)
            session.sendPacketTo(packet, -1, Integer.MIN_VALUE);
        else
            session.sendPacket(packet, Integer.MIN_VALUE);
        return packet;
    }

    public Object handleError(int streamType, Exception error) {
        return null;
    }
}
