package unnamed;

import java.awt.Dimension;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

import prineto.comp.video.render.PrinetoRenderer;

/**
 * The picture buffers of one CodecChain and the thread that draws them. getBuffer gives a free
 * buffer in the chain's format, width / decimate by height / decimate; the decoded pictures come
 * back in RenderBatches through enqueue, and the render thread draws each batch on every showing
 * renderer (of the shared renderer list) whose decimation and render format it holds, then takes
 * the buffers back. With timing on (CodecChain.setTimingEnabled) a picture waits until the master
 * playback time (setTimeBase, setPlaybackTime) reaches it.
 */
public class FrameBufferPool implements Runnable {
    /** Buffers made for one decimation at most; getBuffer gives null when all are in use. */
    private static final int BUFFERS_PER_SIZE = 4;
    /** Batches waiting at most; the oldest is dropped for a new one. */
    private static final int QUEUE_LIMIT = 3;

    private final int width;
    private final int height;
    private final VideoFormat format;
    private final Vector renderers;
    /** Free buffers by decimation (Integer to Vector). */
    private final Hashtable free = new Hashtable();
    private final Hashtable made = new Hashtable();
    private final Vector queue = new Vector();
    private Thread thread;

    private int firstTimestamp;
    private boolean haveFirst;
    private long timeBase;
    private long playbackTime;
    private long playbackSetAt;
    private int delay;

    public FrameBufferPool(int width, int height, VideoFormat format, Vector renderers, Integer clientId) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.renderers = renderers;
        thread = ThreadUtil.createThread(this, "mStar - Frame renderer " + clientId);
        thread.setDaemon(true);
        thread.start();
    }

    /** A free buffer for the decimation, or null. */
    public synchronized Buffer getBuffer(int decimate) {
        if (decimate <= 0 || format == null)
            return null;
        Integer key = new Integer(decimate);
        Vector list = (Vector) free.get(key);
        if (list != null && !list.isEmpty()) {
            Buffer b = (Buffer) list.lastElement();
            list.removeElementAt(list.size() - 1);
            return b;
        }
        Integer count = (Integer) made.get(key);
        if (count != null && count.intValue() >= BUFFERS_PER_SIZE)
            return null;
        made.put(key, new Integer(count == null ? 1 : count.intValue() + 1));
        return createBuffer(decimate);
    }

    private Buffer createBuffer(int decimate) {
        int w = width / decimate, h = height / decimate;
        Buffer b = new Buffer();
        Format f;
        if (format instanceof RGBFormat) {
            RGBFormat rgb = (RGBFormat) format;
            int stride = rgb.getPixelStride() > 0 ? rgb.getPixelStride() : 1;
            f = new RGBFormat(new Dimension(w, h), w * h * stride, rgb.getDataType(), -1,
                              rgb.getBitsPerPixel(), rgb.getRedMask(), rgb.getGreenMask(),
                              rgb.getBlueMask(), stride, w * stride, 0, Format.NOT_SPECIFIED);
            if (rgb.getDataType() == Format.intArray)
                b.setData(new int[w * h * stride]);
            else if (rgb.getDataType() == Format.shortArray)
                b.setData(new short[w * h * stride]);
            else
                b.setData(new byte[w * h * stride]);
            b.setLength(w * h * stride);
        } else if (format instanceof YUVFormat) {
            f = CodecChain.createYuvFormat(w, h);
            b.setData(new byte[((YUVFormat) f).getMaxDataLength()]);
            b.setLength(((YUVFormat) f).getMaxDataLength());
        } else {
            f = CodecChain.createH261Format(w, h);
            b.setData(new byte[((VideoFormat) f).getMaxDataLength()]);
        }
        b.setFormat(f);
        return b;
    }

    public synchronized void releaseBuffer(Buffer buffer, int decimate) {
        if (buffer == null)
            return;
        Integer key = new Integer(decimate);
        Vector list = (Vector) free.get(key);
        if (list == null) {
            list = new Vector();
            free.put(key, list);
        }
        if (!list.contains(buffer))
            list.addElement(buffer);
    }

    private void release(RenderBatch batch) {
        for (int i = 0; i < batch.size(); i++)
            releaseBuffer(batch.getBuffer(i), batch.getDecimate(i));
    }

    /** Hands a decoded picture to the render thread. */
    public void enqueue(RenderBatch batch, int timestamp) {
        RenderBatch dropped = null;
        synchronized (this) {
            if (thread == null) {
                dropped = batch;
            } else {
                if (!haveFirst) {
                    haveFirst = true;
                    firstTimestamp = timestamp;
                }
                if (queue.size() >= QUEUE_LIMIT) {
                    dropped = (RenderBatch) ((Object[]) queue.elementAt(0))[0];
                    queue.removeElementAt(0);
                }
                queue.addElement(new Object[] {batch, new Long(System.currentTimeMillis())});
                notifyAll();
            }
        }
        if (dropped != null)
            release(dropped);
    }

    public void run() {
        while (true) {
            RenderBatch batch;
            long queued;
            synchronized (this) {
                while (thread != null && queue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (thread == null)
                    return;
                Object[] entry = (Object[]) queue.elementAt(0);
                queue.removeElementAt(0);
                batch = (RenderBatch) entry[0];
                queued = ((Long) entry[1]).longValue();
                waitForPlayback(batch.timestamp);
            }
            Object[] all = renderers.toArray();
            for (int i = 0; i < all.length; i++) {
                PrinetoRenderer r = (PrinetoRenderer) all[i];
                Buffer b = batch.get(r.getDecimate(), r.getRenderFormat());
                if (b == null || !r.isShowing())
                    continue;
                synchronized (r.getRenderingLock()) {
                    if (r.render(b, false) != 0)
                        r.reset();
                }
                r.setLastRendered(System.currentTimeMillis());
            }
            synchronized (this) {
                delay = (int) (System.currentTimeMillis() - queued);
            }
            release(batch);
        }
    }

    /** With timing on and a master time given, waits (at most a second) until the picture is due. */
    private void waitForPlayback(int timestamp) {
        if (!CodecChain.isTimingEnabled() || playbackSetAt == 0 || timeBase == 0)
            return;
        long due = timeBase + (timestamp - firstTimestamp) / 90;
        long end = System.currentTimeMillis() + 1000;
        for (long now = System.currentTimeMillis(); thread != null && now < end
                && due > playbackTime + (now - playbackSetAt); now = System.currentTimeMillis()) {
            try {
                wait(Math.min(end - now, due - playbackTime - (now - playbackSetAt)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** How long the last picture waited before it was drawn, in ms. */
    public synchronized int getDelay() {
        return delay;
    }

    public synchronized void setPlaybackTime(long millis) {
        playbackTime = millis;
        playbackSetAt = System.currentTimeMillis();
        notifyAll();
    }

    public synchronized void setTimeBase(long millis) {
        timeBase = millis;
        haveFirst = false;
    }

    /** Drops the pictures not yet drawn. */
    public void flush() {
        Object[] waiting;
        synchronized (this) {
            waiting = queue.toArray();
            queue.removeAllElements();
        }
        for (int i = 0; i < waiting.length; i++)
            release((RenderBatch) ((Object[]) waiting[i])[0]);
    }

    /** Ends the render thread; the pictures not yet drawn are dropped. */
    public void dispose() {
        flush();
        synchronized (this) {
            thread = null;
            notifyAll();
        }
    }
}
