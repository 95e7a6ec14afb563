package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.HashMap;
import java.util.Iterator;

/**
 * An implementation of RtpProxyBase for sending and receiving all 
 * mixed audio packets to a registered client.
 * Implementations of this object like this one provide the additional
 * processing necessary to select which packets to forward.
 **/
public class AudioRtpProxy
extends RtpProxyBase
implements Runnable, PacketHandler {
    /**
     * Guards the handoff of paused and senderThread between the sender thread and the other
     * threads.
     */
    private final Object lock = new Object();
    private Thread senderThread;
    private PacketBuffer2 packetizer;
    private RtpPacket rtpPacket;
    private DecoderPool decoderPool = new DecoderPool();
    private HashMap decoders;
    private boolean paused;
    /** Set under lock when forwardPacket submits audio, so the sender does not pause on it. */
    private boolean submitted;

    /**
     * Creates a new RTP forwarding worker.
     *
     * @param droid The name passed to RtpProxyBase.
     * @param ssrc The SSRC identifier of the forwarding worker.
     * @param session The RTP session.
     * @param primary The socket the mixed packets are sent to.
     * @param control The control socket.
     */
    public AudioRtpProxy(String droid, int ssrc, RtpSession session,
        ChainSocket primary, ChainSocket control) {
        super(droid, ssrc, session, primary, control);
        decoderPool.init();
        decoders = new HashMap();
        packetizer = new PacketBuffer2(Constants2.AUDIO, session.ssrc);
        packetizer.setDestination(primary.getInetAddress(), primary.getPort());
        // 12 header bytes plus 160 payload bytes gives the 172-byte buffer.
        rtpPacket = new RtpPacket(new byte[172], 12);
        rtpPacket.setPadded(true);
    }

    /**
    * Start the RtpProxy, then starts a new mixing thread to
     * create the sent packets,
    */
    public void start() {
        // The sender starts paused and waits until forwardPacket delivers audio.
        paused = true;
        senderThread = ThreadUtil.createThread(this, "mStar - AudioRTPProxy sender");
        senderThread.start();
        Formatter.getInstance().register(this, false);
        super.start();
    }

    /**
    * Stop this AudioRtpProxy, which stops the mixed packet sending
    * thread and the RTP forwarding threads in RtpProxyBase.
    */
    public void stop() {
        // Clearing senderThread and notifying makes a paused sender return. A sender that is
        // running exits only the next time it pauses.
        synchronized (lock) {
            senderThread = null;
            lock.notifyAll();
        }
        Formatter.getInstance().unregister(this);
        Iterator it = decoders.values().iterator();
        while (it.hasNext())
            decoderPool.release(((DecoderEntry)it.next()).id.intValue());
        decoders.clear();
        decoderPool.releaseAll();
        super.stop();
    }

    /**
    * The thread mixing loop which creates the mixed RTP Audio
    * packets from the forwarding decoders, and sends it to the
    * remote client.
    */
    public void run() {
        // Each 10 ms step fills one half of mbuf. At multiples of 20 ms the first half (offset 0)
        // is filled. On the step after, the second half (offset 160) is filled and the 320-byte
        // buffer is sent. That gives one packet per 20 ms. The timestamp starts at now * 8, that
        // is 8 ticks per ms.
        int dataLength = 160;
        int frameTime = 20;
        int buildingTime = 10;
        long sent_at = 0L;
        long now = System.currentTimeMillis();
        long ts = now * (dataLength / 20);
        boolean send = true;
        byte[] mbuf = new byte[dataLength<<1];
        int sleep;
        while (true) {
            if (paused) {
                synchronized (lock) {
                    while(paused && senderThread != null) {
                        try { lock.wait(); }
                        catch (InterruptedException ie) {}
                    }
                    if (senderThread == null) return;
                }
                // The clock restarts after a pause, so missed steps are not sent in a burst.
                sent_at = 0L;
                now = System.currentTimeMillis();
                ts = now * (dataLength / 20);
                send = true;
            }

            if ((sent_at % frameTime) == 0) {
                // When the decoders have no data, the sender pauses until the next forwarded
                // packet wakes it.
                if (!decoderPool.fill(mbuf, 0)) {
                    synchronized (lock) {
                        if (!submitted) paused = true;
                        submitted = false;
                    }
                    continue;
                }
            }
            else {
                if (!decoderPool.fill(mbuf, dataLength)) {
                    synchronized (lock) {
                        if (!submitted) paused = true;
                        submitted = false;
                    }
                    continue;
                }
                sendRtpPacket(mbuf, 0, mbuf.length, ts, now+sent_at, send);
                // The marker bit is set only on the first packet after a start or resume.
                if (send) send = false;
            }
            
            sent_at += buildingTime;
            // The timestamp advances 80 per 10 ms step, which is 160 per packet.
            ts += (dataLength / 2);
            // The sender sleeps only when it is at least 10 ms ahead. When it is behind, the next
            // step runs at once to catch up.
            sleep = (int)((now + sent_at) - System.currentTimeMillis());
            if (sleep >= 10) {
                try { Thread.sleep(sleep); }
                catch (InterruptedException ie) {}
            }
        }
    }

    /**
     * Packetizes and sends a single RTP packet over the network,
     * after, setting the appropriate timestamp and payload.
     *
     * @param data The data to packetize and send.
     * @param offset The offset
    */
    private void sendRtpPacket(byte[] data, int offset, int length,
     long timestamp, long now, boolean mark) {
        try {
            int payload = 0;
            decoderPool.copyInto(data, offset, rtpPacket.getData(),
             12, length);
            rtpPacket.setTimestamp(timestamp);
            rtpPacket.setArrivalTime(now);
            rtpPacket.setMarker(mark);
            rtpPacket.setPayloadType(payload);

            DatagramPacket dp = packetizer.buildPacket(rtpPacket);
            // The destination always comes from the base socket, not from the packetizer.
            dp.setAddress(super.socket.getInetAddress());
            dp.setPort(super.socket.getPort());
            super.socket.send(dp);
        }
        catch (IOException ex) {
            System.err.println("AudioRTPProxy: Error forwarding RTP packet to client. <" +
              ex + ">");
        }
    }

    /**
     * Queues a decoded packet for being sent to the client.
     * If the AudioRtpProxy is not running, then it is run.
     *
     * @param packet The packet received from the client.
    */
    public void forwardPacket(ControlPacket packet) {
        // Invalid or empty packets are dropped before a decoder is allocated.
        if (!PacketValidator.isValid(packet)) {
            return;
        }

        if (packet.isEmpty()) {
            return;
        }

        Integer key = new Integer(packet.ssrc);
        DecoderEntry de = (DecoderEntry)decoders.get(key);
        // There is one decoder per SSRC, allocated on its first packet. If allocation fails, the
        // packet is dropped.
        if (de == null) {
            int id = decoderPool.allocate();
            if (id < 0) {
                System.err.println("AudioRTPProxy Error, could not allocate new decoder!");
                return;
            }
            else {
                de = new DecoderEntry(new Integer(id), 0, packet.ssrc);
                decoders.put(key, de);
                de.lastSeen = (int)System.currentTimeMillis();
            }
        }
        de.packetCount++;
        de.sampleCount++;
        int headerSize = 12;
        int ts = (int)(System.currentTimeMillis() *
          Constants2.clockRate(packet.payloadType));

        decoderPool.submitPacket(packet.datagram.getData(),
         packet.datagram.getLength(), headerSize, ts, packet.payloadType, de.id.intValue());
        
        // The submission is recorded under the lock, and the sender is woken only on the change
        // from paused to running.
        synchronized (lock) {
            submitted = true;
            if (paused) {
                paused = false;
                lock.notifyAll();
            }
        }
    }

    public void handleEvent(RtcpPacket packet) {
        super.handleEvent(packet);
    }

    public Object handlePacket(int ssrc, DatagramPacket pkt) {
        return super.handlePacket(ssrc, pkt); 
    }

    public Object handleError(int ssrc, Exception e) {
        // Errors are ignored.
        return null;
    }

    /**
    * Removes a decoder for a client that has left the session.
    *
    * @param event The event of the client that has left.
    */
    public void removeDecoder(CallEvent event) {
        // Decoders are keyed by SSRC, so the event id must be the sender's SSRC for an entry to be
        // found.
        Integer key = new Integer(event.getId());
        DecoderEntry entry = (DecoderEntry)decoders.get(key);
        if (entry != null && entry.id.intValue() >= 0) {
            decoderPool.release(entry.id.intValue());
            decoders.remove(key);
        }
    }

    /**
    * Decoder closed - removes the decoder of the client.
    */
    public void onDecoderClosed(CallEvent event) {
        removeDecoder(event);
    }

    /**
     * Ignored by this proxy.
    */
    public void onEventD(CallEvent event) {
    }

    /**
    * Ignored by this proxy.
    */
    public void onEventE(CallEvent event) {
    }

    /**
    * Ignored by this proxy.
    */
    public void onEventF(CallEvent event) {
    }

    /**
     * Ignored by this proxy.
     */
     public void onEventA(CallEvent event) {
     }

    /**
     * Ignored by this proxy.
     */
     public void onEventG(CallEvent event) {
     }

    /**
     * Ignored by this proxy.
     */
     public void onEventH(CallEvent event) {
     }

    /**
     * Ignored by this proxy.
     */
     public void onEventI(CallEvent event) {
     }

    /**
     * Ignored by this proxy.
     */
     public void onEventJ(CallEvent event) {
     }

    /**
     * Ignored by this proxy.
     */
     public void onEventK(CallEvent event) {
     }
}
