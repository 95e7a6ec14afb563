/*
 * Splits a byte range into a name header and numbered data chunks, and pushes them into a sink
 * paced by bandwidth on a worker thread; on the receiving side it rebuilds transfers from control
 * packets. The sending constructors validate the range, build a CacheEntry2 to track progress and
 * usually start the worker that runs run. The receiving constructor opens a queue connection and a
 * control bus whose "left" and "dead" callbacks come back to handleEvent. There, packets are
 * grouped by (ssrc, id) in transfers, and the listener is told when a transfer is new, complete or
 * abandoned. Each send borrows a one-byte uid from a shared static pool and returns it when run
 * ends.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Sends a file as a name header followed by paced data chunks, and
 * collects incoming transfers for the listener.
 */
public class FileDistributor
        implements EventHandler, Runnable {
    private static final boolean DEBUG = false;

    public byte[] data;
    public int offset, length;
    public String text, mimeType;
    public byte[] textBytes;
    public int ttl;
    public MessageQueue queueSink, sink;
    public Connection queue;
    public EventHandler listener;
    public Object listenerArg;
    public int sessionNumber;
    public volatile Thread worker = null;
    public CacheEntry2 transfer;
    public Object lock;
    public int blockSize, timeoutMillis;
    public boolean noTimeout;
    public FileDistMessage codec;
    public boolean closing = false;
    /**
     * Holds one CacheEntry2 per (ssrc, id) pair; every read or change in handleEvent takes its
     * monitor.
     */
    public KeyedTable2 transfers;
    public String memberName;
    /** The receiving session's own ssrc, whose packets (coming back by loopback) are passed over. */
    public Integer ownSsrc;

    public ControlBus node;
    private static final String CALLBACK_TAG = "CB-callback";
    private static final String MEMBER_PREFIX = "member_";
    /**
     * Filled lazily by nextPoolByte; addToPool dereferences it, so it must not run before the
     * first nextPoolByte call.
     */
    public static BaseEventQueue bytePool;

    public FileDistributor(EventHandler listener, Object listenerArg,
                           MessageQueue queueSink, int sessionNumber, String memberName) {

        this.listener = listener;
        this.listenerArg = listenerArg;
        this.queueSink = queueSink;
        this.sessionNumber = sessionNumber;
        this.memberName = memberName;

        // The receiving constructor is the only shown one that creates queue and node; the sending
        // constructors leave node null, so run's finally skips the shutdown.
        queue = new Connection(this, "Queue", queueSink);
        queue.setType(1);

        transfers = new KeyedTable2();

        node = new ControlBus(this, "CB", "FileDist",
                hashCode(), "Receiver of distributed files");

        EventRegistry registry = new EventRegistry();
        // Both subscriptions carry CALLBACK_TAG, which the Message2 branch of handleEvent checks
        // in arg before it abandons that sender's transfers.
        registry.add(new EventSubscription(1, CALLBACK_TAG,
                MEMBER_PREFIX + memberName, "left"));
        registry.add(new EventSubscription(1, CALLBACK_TAG,
                MEMBER_PREFIX + memberName, "dead"));

        node.setCallbackHandler(registry);
    }

    public FileDistributor(byte[] data, int offset, int length, String text, String mimeType,
                           int ttl, MessageQueue sink) {
        this(data, offset, length, text, mimeType, ttl, sink, Integer.MIN_VALUE, null, null);
    }

    /**
     * Timeout value is in seconds; Send in Integer.MIN_VALUE to disable it.
     */
    public FileDistributor(byte[] data, int offset, int length, String text, String mimeType,
                           int ttl, MessageQueue sink,
                           int timeoutMillis, EventHandler listener, Object listenerArg) {
        this(data, offset, length, text, mimeType, ttl, sink, timeoutMillis, listener, listenerArg, true, Constants2.DEFAULT_GROUP);
    }

    public FileDistributor(byte[] data, int offset, int length, String text, String mimeType,
                           int ttl, MessageQueue sink,
                           int timeoutMillis, EventHandler listener, Object listenerArg,
                           boolean launchNewThread, String memberName) {
        // Text is turned into bytes with the platform default charset, then decoded again by the
        // next constructor to fill text.
        this(data, offset, length, text != null ? text.getBytes() : null, mimeType, ttl, sink, timeoutMillis, listener, listenerArg, launchNewThread, memberName);
    }

    public FileDistributor(byte[] data, int offset, int length, byte[] textBytes, String mimeType,
                           int ttl, MessageQueue sink,
                           int timeoutMillis, EventHandler listener, Object listenerArg,
                           boolean launchNewThread, String memberName) {

        this.data = data;
        this.offset = offset;
        this.length = length;
        this.textBytes = textBytes;
        if (this.textBytes != null) {
            this.text = new String(this.textBytes);
        } else {
            // A null name becomes an empty byte array and "", so buildNameMessage in run always
            // gets a non-null array.
            this.textBytes = new byte[0];
            this.text = "";
        }
        this.mimeType = mimeType;

        // An invalid range returns before sink, the timeout, transfer and the worker are set, so
        // such an object sends nothing by itself.
        if (data == null || data.length < length ||
                offset > data.length || offset < 0 || length < 0) {
            return;
        }

        if (mimeType == null)
            this.mimeType = "text/plain";

        this.ttl = ttl;
        this.sink = sink;

        if (timeoutMillis == Integer.MIN_VALUE) {
            noTimeout = true;
        } else {
            noTimeout = false;
            // The argument is in seconds, so 5 becomes 5000 here; run later divides by this field
            // to get the pause between chunks.
            this.timeoutMillis = timeoutMillis * 1000;
        }
        this.listener = listener;
        this.listenerArg = listenerArg;
        this.memberName = memberName;

        transfer = new CacheEntry2(data, this.text, mimeType);
        transfer.setComplete(false);
        transfer.totalLength = length;
        transfer.bytesDone = 0;
        transfer.outgoing = true;

        if (launchNewThread) {
            if (worker == null) {
                worker = ThreadUtil.createThread(this, "mStar - FileDist");
                worker.start();
            }
        } else {
            // Without a new thread, worker is set to the calling thread, so run's loop condition
            // holds when run is called directly.
            worker = Thread.currentThread();
        }
    }

    public static void addToPool(byte bite) {
        bytePool.put(new Byte(bite));
    }

    public static byte nextPoolByte() {
        synchronized (FileDistributor.class) {
            if (bytePool == null) {
                // Each of the 256 byte values goes in once, beginning at a random value and
                // wrapping, e.g. a start of 250 gives 250, 251, …, 255, 0, 1, …, 249.
                bytePool = new BaseEventQueue(12);

                // fill the beast
                int start = (int) (Math.random() * 256);

                for (int i = 0; i < 256; i++) {
                    bytePool.put(new Byte((byte) ((start + i) % 256)));
                }
            }
        }

        return ((Byte) bytePool.take()).byteValue();
    }

    /**
     * Starts a new worker thread to do the work on, AFTER grabbing a lock
     * on the supplied object.
     */
    public void startWithLock(Object lock) {
        this.lock = lock;

        // A worker already started by the constructor carries this name, so no second sender is
        // launched; a worker that is the caller's own thread has another name, so a new one
        // starts.
        if (worker == null ||
                !"mStar - FileDist".equals(worker.getName())) {
            worker = ThreadUtil.createThread(this, "mStar - FileDist");
            worker.start();
        }
    }

    /**
     * Sends the name header, then the data in chunks paced to the
     * available bandwidth, until all is sent or the worker is stopped.
     */
    public void run() {
        MediaBandwidthManager bwm;
        int nextChunkIndex = -1;
        // The uid borrowed here goes into every header and chunk through the codec and is returned
        // to the pool in the finally block.
        byte uid = nextPoolByte();

        try {
            // Setup the encoder
            codec = new FileDistMessage(uid);

            blockSize = BandwidthManager.getMtu(memberName);

            // Send the first header
            byte[] msg = codec.buildNameMessage(textBytes,
                    mimeType,
                    length,
                    blockSize);

            // With no fixed timeout the pace comes from the member's bandwidth manager and is read
            // again before every chunk; otherwise the value set in the constructor stays fixed.
            if (noTimeout) {
                bwm = BandwidthManager.getInstance().getMediaManager(memberName);
                timeoutMillis = bwm.getCurrentBandwidth();
            } else {
                bwm = null;
            }

            if (lock != null) {
                synchronized (lock) {
                    sink.put(msg);
                }
            } else {
                sink.put(msg);
            }

            Pacer ps = new Pacer();

            while (worker != null) {
                if (noTimeout) {
                    timeoutMillis = bwm.computeBandwidth();
                }

                // The delay asked of the pacer is 8000 × chunk bytes ÷ timeoutMillis; a 1000-byte
                // chunk with header and timeoutMillis of 800000 gives 10.0.
                int timeout =
                        (int) ps.computeDelay((8000.0 * (double) (blockSize + codec.headerLength())) /
                                (double) timeoutMillis);
                nextChunkIndex++;

                int len = blockSize;

                // Chunk n starts at offset + n × blockSize. For example, 2500 bytes with blockSize
                // 1000 are sent as 1000, 1000 and 500.
                int leftLen = (length - (nextChunkIndex * blockSize));
                // The last chunk is cut to the bytes left; a length of 0 gives a header-only
                // chunk, after which bytesDone (0) already reaches length and the send completes.
                if (leftLen < len) {
                    len = leftLen;
                }

                byte[] chunk = new byte[len + codec.headerLength()];

                codec.writeData(data, offset + (nextChunkIndex * blockSize),
                        chunk, 0, len,
                        ((long) nextChunkIndex * blockSize));

                if (lock != null) {
                    synchronized (lock) {
                        sink.put(chunk);
                    }
                } else {
                    sink.put(chunk);
                }

                transfer.bytesDone += len;

                // Completion notifies the listener with this distributor as source and returns at
                // once, so the final chunk is never followed by a sleep.
                if (transfer.bytesDone >= length) {
                    transfer.setComplete(true);

                    if (listener != null) {
                        listener.handleEvent(this, listenerArg);
                    }

                    return;
                }

                if (timeout > 0) {
                    try {
                        Thread.sleep(timeout);
                    } catch (Exception ignore) {
                    }
                }
            }

            // Worker was stopped, so the transfer is done
            transfer.setComplete(true);
        } catch (Throwable t) {
            System.err.println("FileDist error");
            t.printStackTrace();
        } finally {
            // Recycle
            addToPool(uid);

            // The node is shut down here on every exit path, including errors, as well as in
            // close.
            if (node != null) {
                node.shutdown();
            }
        }
    }

    public Object handleEvent(Object src, Object arg) {
        if (src instanceof ControlPacket) {
            // Check session
            ControlPacket cp = (ControlPacket) src;
            // Packets from other sessions, and one's own, are dropped before any table lookup.
            if (cp.payloadType != sessionNumber || ownSsrc != null && cp.ssrc == ownSsrc.intValue()) {
                return null;
            }

            FileDistMessage msg = new FileDistMessage(cp);
            CacheEntry2 ce = null;

            synchronized (transfers) {
                // Entries are keyed by sender ssrc and transfer id, so two senders reusing the
                // same one-byte uid stay apart.
                ce = (CacheEntry2) transfers.get(msg.ssrc,
                        msg.id);
                if (ce == null) {
                    ce = new CacheEntry2();

                    transfers.put(msg.ssrc,
                            msg.id,
                            ce);
                }

                int rc;
                rc = ce.addPacket(msg);

                if (rc == 1) {
                    // New entry - notify listener
                    Object doAccept = listener.handleEvent(ce, listenerArg);

                    // Only a listener that answers Boolean.TRUE leads to a nack; any other answer
                    // falls through to the completion check below.
                    if (doAccept instanceof Boolean && ((Boolean) doAccept).booleanValue()) {
                        // fileMode serves as the block size here: 2500 bytes with fileMode 1000
                        // give 3 blocks.
                        int numBlocks = (int) Math.ceil((double) msg.fileSize / (double) msg.fileMode);

                        // Send a nack, if the packet can carry one
                        if (cp.controller != null) {
                            int packets = (int) Math.ceil((double) ce.bytesDone / (double) ce.blockSize);

                            // When the controller reports the range as ignored, the entry is
                            // dropped, and later packets for it start a new one.
                            if (((SelectiveRepeatManager) cp.controller).ignoreRange(cp.sequence + 1,
                                    numBlocks,
                                    packets,
                                    cp.ssrc)) {
                                transfers.remove(msg.ssrc,
                                        msg.id);
                            }
                        }
                        // An accepted new entry returns here, so the completion check is skipped
                        // for this packet.
                        return null;
                    }
                }

                // Eval if transfer is complete

                if (ce.isComplete() || ce.isAbandoned()) {
                    transfers.remove(msg.ssrc,
                            msg.id);
                }
            }

            // The listener is called outside the transfers lock, with the finished or abandoned
            // entry that was already removed from the table.
            if (!ce.isComplete() && !ce.isAbandoned()) {
                return null;
            }

            // Return the data - if complete
            listener.handleEvent(ce, listenerArg);
        } else if (src instanceof Message2 && CALLBACK_TAG.equals(arg)) {
            Message2 m = (Message2) src;

            String tmp;
            if (m == null ||
                    (tmp = m.argument2) == null) {
                return null;
            }
            Vector cbees = new Vector();

            // Check the cbee, and mark all entries as allowed to die
            String counterStr = tmp.substring(0, tmp.indexOf(' '));
            int counter = Integer.parseInt(counterStr);

            synchronized (transfers) {
                int[] ids = transfers.keys();

                // keys() is read as a flat array of (ssrc, id) pairs; each pair whose ssrc equals
                // counter is removed and marked abandoned.
                for (int i = 0; i + 1 < ids.length; i += 2) {
                    if (counter == ids[i]) {
                        CacheEntry2 ce = (CacheEntry2) transfers.remove(ids[i], ids[i + 1]);
                        ce.setAbandoned(true);
                        cbees.addElement(ce);
                    }
                }
            }

            Enumeration cbeeEnum = cbees.elements();

            // Callbacks run after the lock is released, and a failure in one does not stop the
            // rest from being notified.
            while (cbeeEnum.hasMoreElements()) {
                try {
                    listener.handleEvent(cbeeEnum.nextElement(), listenerArg);
                } catch (Exception e) {
                    System.err.println("FileDist: Error notifying callbackee that sender quit!");
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public void stopWorker() {
        // The worker only checks this field at the top of its loop, so a chunk being sent or a
        // sleep finishes before it stops, and the transfer is then marked complete.
        worker = null;
    }

    public void close() {
        stopWorker();

        if (queue != null) {
            queue.close();
            queue = null;
        }

        // A receiver also leaves the control bus it watches for senders leaving.
        if (node != null) {
            node.shutdown();
            node = null;
        }
    }

    public void clearTransfers() {
        if (transfers != null) {
            transfers.clear();
        }
    }

    public static int bufferSizeFor(int ttl) {
        return bufferSizeForChannel(ttl, Constants2.DEFAULT_GROUP);
    }

    public static int bufferSizeForChannel(int ttl, String channel) {
        int ms = -1;

        try {
            // Any exception leaves ms at -1, which picks the ttl table below.
            ms = BandwidthManager.getInstance().getMaxSdpBandwidth(channel)  / 1000;
        } catch (Exception ignore) {
        }

        if (ms == -1) {
            // Without a configured bandwidth the size shrinks as ttl grows: ttl 0 to 4 (and
            // negatives) give 1024, up to 16 gives 256, up to 32 gives 128, and larger gives 64,
            // so ttl 20 yields 128.
            if (ttl == 0) {
                ms = 1024;
            } else if (ttl <= 4) {
                ms = 1024;
            } else if (ttl <= 16) {
                ms = 256;
            } else if (ttl <= 32) {
                ms = 128;
            } else {
                ms = 64;
            }
        }

        return ms;
    }
}
