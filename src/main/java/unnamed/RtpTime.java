package unnamed;

/**
 * An RTP timestamp paired with the wall-clock time (in milliseconds) it belongs to.
 */
public class RtpTime {
    public int timestamp;
    public long time;

    public void set(int timestamp, long time) {
        this.timestamp = timestamp;
        this.time = time;
    }
}
