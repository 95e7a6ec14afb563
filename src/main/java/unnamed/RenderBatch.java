package unnamed;

import java.util.Vector;

import javax.media.Buffer;

/**
 * The buffers one picture was decoded into for the renderers (CodecChain.processFrame): one
 * buffer for each pair of decimation and render format, with the picture's RTP timestamp.
 */
public class RenderBatch {
    public final int timestamp;
    private final Vector buffers;
    private final Vector keys;

    public RenderBatch(int timestamp, int capacity) {
        this.timestamp = timestamp;
        buffers = new Vector(capacity);
        keys = new Vector(capacity);
    }

    private static Integer key(int decimate, int renderFormat) {
        return new Integer(decimate * 256 + renderFormat);
    }

    public synchronized boolean contains(int decimate, int renderFormat) {
        return keys.contains(key(decimate, renderFormat));
    }

    public synchronized void add(Buffer buffer, int decimate, int renderFormat) {
        buffers.addElement(buffer);
        keys.addElement(key(decimate, renderFormat));
    }

    /** The buffer for the pair, or null. */
    public synchronized Buffer get(int decimate, int renderFormat) {
        int i = keys.indexOf(key(decimate, renderFormat));
        return i < 0 ? null : (Buffer) buffers.elementAt(i);
    }

    public synchronized int size() {
        return buffers.size();
    }

    public synchronized Buffer getBuffer(int i) {
        return (Buffer) buffers.elementAt(i);
    }

    /** The decimation the i-th buffer was decoded for. */
    public synchronized int getDecimate(int i) {
        return ((Integer) keys.elementAt(i)).intValue() / 256;
    }
}
