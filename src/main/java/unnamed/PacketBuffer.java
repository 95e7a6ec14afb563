package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The last packets of one or more streams, keyed by (stream, sequence number), for repairs: when
 * it holds its capacity, storing another drops the oldest stored.
 */
public class PacketBuffer {
    private int capacity;
    private Hashtable packets = new Hashtable();
    /** The keys in the order stored, oldest first. */
    private Vector order = new Vector();

    public PacketBuffer(int capacity) {
        this.capacity = Math.max(capacity, 1);
    }

    private static Long key(int streamId, int seq) {
        return new Long(((long) streamId << 32) | (seq & 0xffffL));
    }

    public synchronized void store(int streamId, short seq, Object packet) {
        Long key = key(streamId, seq);
        if (packets.put(key, packet) != null)
            order.removeElement(key);
        order.addElement(key);
        while (order.size() > capacity)
            packets.remove(order.remove(0));
    }

    public synchronized Object get(int streamId, short seq) {
        return packets.get(key(streamId, seq));
    }

    public synchronized Object remove(int streamId, int seq) {
        Long key = key(streamId, seq);
        Object packet = packets.remove(key);
        if (packet != null)
            order.removeElement(key);
        return packet;
    }

    /**
     * The keys as flat pairs: stream0, seq0, stream1, seq1, ...
     */
    public synchronized int[] keys() {
        int[] res = new int[order.size() * 2];
        for (int i = 0; i < order.size(); i++) {
            long k = ((Long) order.elementAt(i)).longValue();
            res[2 * i] = (int) (k >> 32);
            res[2 * i + 1] = (short) k;
        }
        return res;
    }

    public synchronized void clear() {
        packets.clear();
        order.removeAllElements();
    }
}
