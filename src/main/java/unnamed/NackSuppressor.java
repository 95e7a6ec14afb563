package unnamed;

import java.util.Hashtable;

/**
 * The streams whose NACKs a SelectiveRepeatManager sends at once, without a random delay, under
 * congestion control (a set of stream ids).
 */
public class NackSuppressor {
    private Hashtable streams = new Hashtable();

    public synchronized boolean contains(int streamId) {
        return streams.containsKey(new Integer(streamId));
    }

    public synchronized void add(int streamId) {
        Integer key = new Integer(streamId);
        streams.put(key, key);
    }

    public synchronized void remove(int streamId) {
        streams.remove(new Integer(streamId));
    }

    public synchronized void clear() {
        streams.clear();
    }
}
