package unnamed;

/**
 * A packet that a SelectiveRepeatManager tracks: one it misses and asks for (nack), one it is to
 * send again for someone else, or one that is done (repaired, ignored or given up) and kept a while
 * to recognise late copies.
 */
public class PendingPacket {
    public int streamId;
    public short seq;
    public boolean nack;
    public boolean done;
    public boolean ignored;
    /** NACKs sent (or heard from others) for this packet. */
    public int attempts;
    /** When the state last changed, in milliseconds. */
    public long timestamp;
    /**
     * A random share (0 to 1) of the 500 ms step by which NACKs and repairs wait, so that the
     * members missing the same packet don't all ask, or all answer, at once.
     */
    public double delay = Math.random();
}
