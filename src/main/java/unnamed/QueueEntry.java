package unnamed;

import java.net.DatagramPacket;

/**
 * A packet waiting in a recorder's queue: the bytes to write, the received packet or RTCP report
 * they came from, and the time (in milliseconds) the entry is ordered and recorded by.
 */
public class QueueEntry {
    /** The received data packet, or null. */
    public ControlPacket source;
    /** The received RTCP report, or null. */
    public RtcpPacket report;
    public DatagramPacket packet;
    public long time;
    public boolean ready;
    public boolean prioritized;
    /** A timeline mark, not a packet to send: a player moves its clock to its time. */
    public boolean marker;

    public QueueEntry(ControlPacket source, DatagramPacket packet, boolean ready) {
        this.source = source;
        this.packet = packet;
        this.ready = ready;
        this.time = System.currentTimeMillis();
    }

    public QueueEntry(RtcpPacket report, DatagramPacket packet) {
        this.report = report;
        this.packet = packet;
        this.time = System.currentTimeMillis();
    }
}
