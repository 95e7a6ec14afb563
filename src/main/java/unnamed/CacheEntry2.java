package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One file of the web cache (CacheManager2), under its URL: a page the local proxy fetched (the
 * whole HTTP response, headers first), or a file on its way over the web media with
 * FileDistributor. A file being sent counts the bytes sent; a file being received is put
 * together from the FileDistMessages that carry it (addPacket), in any order, and is complete
 * once all its bytes are in. A receiver whose sender left gives it up (abandoned): it has failed.
 * Threads may wait for an entry to be complete (waitForData).
 */
public class CacheEntry2 {
    public String url;
    public byte[] data;
    public String mimeType;
    /** The HTTP status of a fetched page; 0 for a distributed file. */
    public int statusCode = 0;
    /** The size of the file; -1 while a receiver does not know it yet. */
    public long totalLength = -1;
    /** The bytes sent or received so far. */
    public int bytesDone = 0;
    /** The size of the chunks the file travels in. */
    public int blockSize = 0;
    /** Whether this is a file this program sends. */
    public boolean outgoing = false;
    /** In a played-back recording (WebPlayer): the time of the file's first message. */
    public long lastFrame = -1;
    /** In a played-back recording (WebPlayer): the time the file was complete. */
    public long lastSeen = -1;

    // read without the entry's lock (CacheManager2 looks at them under its own)
    private volatile boolean complete = false;
    private volatile boolean abandoned = false;
    /** Offsets (Long) of the chunks received. */
    private Hashtable chunks = null;
    /** The threads' tokens in waitForData. */
    private Vector waiters = new Vector();

    /** An entry to be filled by the packets of a file being received. */
    public CacheEntry2() {
    }

    /** A complete entry holding the data. */
    public CacheEntry2(byte[] data, String url, String mimeType) {
        this.data = data;
        this.url = url;
        this.mimeType = mimeType;
        totalLength = data != null ? data.length : 0;
        bytesDone = (int)totalLength;
        complete = true;
    }

    /**
     * Adds a message of a file being received: its name (the URL, with the content type, size and
     * chunk size) or a chunk of its data. Returns 1 when the message is the name of a file this
     * entry did not know yet (a new transfer), 0 otherwise.
     */
    public synchronized int addPacket(FileDistMessage msg) {
        int result = 0;
        if (msg.hasName) {
            if (url != null)
                return 0;
            url = msg.fileName;
            mimeType = msg.fileLabel;
            totalLength = msg.fileSize;
            blockSize = msg.fileMode;
            grow((int)totalLength);
            result = 1;
        } else if (msg.complete) {
            if (!complete)
                setAbandoned(true);
            return 0;
        } else if (msg.length >= 0 && msg.payload != null) {
            if (chunks == null)
                chunks = new Hashtable();
            Long offset = new Long(msg.timestamp);
            if (chunks.get(offset) == null) {
                chunks.put(offset, offset);
                int at = (int)msg.timestamp;
                grow(at + msg.length);
                System.arraycopy(msg.payload, msg.cursor, data, at, msg.length);
                bytesDone += msg.length;
            }
        }
        if (totalLength >= 0 && bytesDone >= totalLength && !complete)
            setComplete(true);
        return result;
    }

    /** Makes data hold at least size bytes. */
    private void grow(int size) {
        if (data == null) {
            data = new byte[size];
        } else if (data.length < size) {
            byte[] bigger = new byte[size];
            System.arraycopy(data, 0, bigger, 0, data.length);
            data = bigger;
        }
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        synchronized (this) {
            this.complete = complete;
            notifyAll();
        }
        CacheManager2.entryChanged();
    }

    public boolean isAbandoned() {
        return abandoned;
    }

    public void setAbandoned(boolean abandoned) {
        synchronized (this) {
            this.abandoned = abandoned;
            notifyAll();
        }
        CacheManager2.entryChanged();
    }

    /** Whether the file will not be complete: its sender gave it up. */
    public boolean hasFailed() {
        return abandoned;
    }

    /**
     * Waits until the entry is complete or has failed, at most the time given (milliseconds, 0
     * for no limit), or until cancelWait is called with the same waiter.
     */
    public synchronized void waitForData(long timeout, Object waiter) {
        long end = System.currentTimeMillis() + timeout;
        waiters.addElement(waiter);
        try {
            while (!complete && !abandoned && waiters.contains(waiter)) {
                long left = end - System.currentTimeMillis();
                if (timeout > 0 && left <= 0)
                    break;
                wait(timeout > 0 ? left : 0);
            }
        } catch (InterruptedException e) {
            // stop waiting
        } finally {
            waiters.removeElement(waiter);
        }
    }

    /** Ends the waiter's waitForData. */
    public synchronized void cancelWait(Object waiter) {
        waiters.removeElement(waiter);
        notifyAll();
    }
}
