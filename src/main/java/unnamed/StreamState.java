package unnamed;

import java.util.Vector;

/**
 * A file sent over the web media during a recording, as WebPlayer replays it: the cache entry
 * being put together, the source (channel) and message id it came under, and for each recorded
 * message its offset in the file (-1 for the name message) and the recorded time it was seen.
 */
public class StreamState {

    public CacheEntry2 entry;
    public int channel;
    public byte messageId;
    /** Offsets (Long) of the recorded messages within the file, -1 for the name. */
    public Vector offsets = new Vector();
    /** Recorded times (Long) of the messages, parallel to offsets. */
    public Vector times = new Vector();

    public StreamState(CacheEntry2 entry, int channel, byte messageId) {
        this.entry = entry;
        this.channel = channel;
        this.messageId = messageId;
    }

    /**
     * Notes a message of the file: its offset and its recorded time. The time of the first one
     * keys this state in WebPlayer's table, so it is kept in the entry as lastFrame.
     */
    public void record(long offset, long time) {
        if (times.isEmpty())
            entry.lastFrame = time;
        offsets.addElement(new Long(offset));
        times.addElement(new Long(time));
    }

    /** Whether the file had begun by the given recorded time. */
    public boolean isDue(long time) {
        return !times.isEmpty() && ((Long)times.firstElement()).longValue() <= time;
    }
}
