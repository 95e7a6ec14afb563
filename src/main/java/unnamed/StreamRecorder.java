/*
 * Records one RTP-session stream into a data file, fileName.rtp, and an index file, fileName.idx.
 * Packets arrive in handleEvent with WRITE_TOKEN from the Connection made in start, are filtered,
 * wrapped in QueueEntry objects and sorted into an EventQueue2 in direct mode; once it holds more
 * than BUFFER_SIZE entries the oldest comes back with TIMER_TOKEN and is written. Each write
 * appends a PacketHeader and payload, optionally encrypted, and now and then an IndexEntry
 * pointing at that record. pause and resume follow RecordingSession and flush the queue, and stop
 * flushes, writes a last index entry and closes both files.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Random;
import java.util.Vector;

public class StreamRecorder implements EventHandler, RecorderControl {
    
    /**
     * Entries held back for time ordering before they are written.
     */
    public static final int BUFFER_SIZE = 500;
    public static final Object TIMER_TOKEN = new Object();
    public static final Object WRITE_TOKEN = new Object();
    public RtpSession session;
    public InetAddress address;
    public int port;
    public int streamType;
    public String name;
    public RecordingSession owner;
    public PlaybackSettings options;
    public RandomAccessFile dataFile;
    public RandomAccessFile indexFile;
    /**
     * packetHeader and indexEntry are reused for every write; writePacket fills them under lock.
     */
    public PacketHeader packetHeader = new PacketHeader();
    public IndexEntry indexEntry = new IndexEntry();
    private final Object lock = new Object();
    public Cipher2 cipher;
    public Random random;
    public PacketBuffer2 packetBuffer;
    public RtcpSession sessionDesc;
    public Log logger;
    public Connection indexWriter;
    public EventQueue2 queue;
    public int ssrc = 0;
    public boolean paused = false;
    public boolean stopped = false;
    public int packetCount = 0;
    /**
     * packetCount and lastIndexTime decide when the next index entry is due; bytesWritten is the
     * data-file offset where the next record starts.
     */
    public long lastIndexTime = 0L;
    public long bytesWritten = 0L;
    public String sessionName = "unknown";
    
    public StreamRecorder(RecordingSession owner, RtpSession session, PlaybackSettings options, String name) throws SocketException, IOException {
        this.owner = owner;
        this.session = session;
        this.name = name;
        this.streamType = Constants2.getStreamType(name);
        this.ssrc = session.ssrc;
        this.logger = session.logger;
        this.options = options;
        this.address = session.destination;
        this.port = session.port;
        // The SDES text uses the display name of the first registered session, or "unknown" when
        // there is none.
        Vector vector = NetControl.getSessions();
        if (vector.size() > 0) {
            RtpSession anySession = (RtpSession)vector.firstElement();
            this.sessionName = anySession.logger.displayName;
        }
        this.logger.setSdes(2, "VCR rec (" + this.sessionName + ")");
        this.session.setEnabled(true);
        this.session.setActive(true);
        File dataFileHandle = new File(options.fileName + ".rtp");
        File indexFileHandle = new File(options.fileName + ".idx");
        // With noPlay the old files are kept, but both open at offset 0, so new writes start over
        // the old bytes.
        if (!options.noPlay) {
            dataFileHandle.delete();
            indexFileHandle.delete();
        }
        this.dataFile = new RandomAccessFile(dataFileHandle, "rw");
        this.indexFile = new RandomAccessFile(indexFileHandle, "rw");
        DataHeader dh = new DataHeader();
        dh.channels = options.version;
        dh.port = this.port;
        dh.setAddress(this.address);
        // One metric per channel, holding its own index.
        dh.metrics = new int[dh.channels];
        for (int n = 0; n < dh.channels; ++n) {
            dh.metrics[n] = n;
        }
        dh.extendedId = "Created by mVCR 1.2";
        dh.time = System.currentTimeMillis();
        byte[] headerBytes = dh.toBytes();
        // If the header can't be written, both files are closed and construction fails.
        // Registration, queue and encryption are then never set up.
        try {
            this.dataFile.write(headerBytes);
        }
        catch (Exception e) {
            System.err.println("Error writing data-header, " + e);
            this.dataFile.close();
            this.indexFile.close();
            throw new IOException(e.toString());
        }
        // The first index offset and the file pointer both sit just after the data header.
        this.bytesWritten = headerBytes.length;
        options.vcrId.register(name, options.fileName, session.destination, session.port);
        this.packetBuffer = new PacketBuffer2(null, this.ssrc);
        this.packetBuffer.setDestination(session.destination, session.port);
        this.startTimer();
        if (options.transport != null) {
            try {
                this.cipher = CipherFactory.create(options.transport);
                this.cipher.init(200);
                this.random = new Random();
            }
            catch (Exception e) {
                System.err.println("Error setting up encryption! <" + e + ">");
                this.dataFile.close();
                this.indexFile.close();
                throw new IOException(e.toString());
            }
        }
    }
    
    public void startTimer() {
        // Direct mode hands overflowing entries back on the thread that called addPacket, while
        // the queue's monitor is held.
        this.queue = new EventQueue2(BUFFER_SIZE);
        this.queue.setCallback(this, TIMER_TOKEN);
        this.queue.setDirect(true);
    }

    public synchronized void pause() {
        // While paused, handleEvent drops incoming packets and the SDES name item shows lowercase
        // "rec"; resume switches it to uppercase "REC".
        this.paused = true;
        this.logger.setSdes(2, "VCR rec (" + this.sessionName + ")");
        this.session.setMuted(true);
    }

    public synchronized void resume() {
        // Only leaving a real pause flushes, writing the entries still queued from before it.
        if (this.paused) {
            this.flushQueue();
        }
        this.paused = false;
        this.logger.setSdes(2, "VCR REC (" + this.sessionName + ")");
        this.session.setMuted(false);
    }

    /**
     * Does nothing here; RecordingSession calls it on every recorder after all have resumed.
     */
    public synchronized void idle() {

    }

    public synchronized boolean isPaused() {
        return this.paused;
    }

    public synchronized void start() {
        // A configured recording starts paused and waits for RecordingSession.resume.
        if (this.options.configured) {
            this.pause();
        }
        this.session.setSending(true);
        // Packets read from the session socket then arrive in handleEvent with WRITE_TOKEN.
        this.indexWriter = new Connection(this, WRITE_TOKEN, this.session.socket);
    }

    public synchronized void stop() {
        // A repeated stop returns at once, so the files are closed only once.
        if (this.stopped) {
            return;
        }
        this.stopped = true;
        // The packet source is closed before flushing, so nothing new is queued after the last
        // write.
        this.indexWriter.close();
        this.session.setSending(false);
        this.flushQueue();
        try {
            // The final entry records the total recorded time and the end-of-data offset.
            this.indexEntry.timeDelta = this.owner.getRecordedTime();
            this.indexEntry.offset = this.bytesWritten;
            this.indexFile.write(this.indexEntry.toBytes());
        }
        catch (Exception e) {
            System.err.println("Record: Error write final index " + e);
        }
        try {
            this.dataFile.close();
            this.indexFile.close();
        }
        catch (Exception e) {
            System.err.println("Record:stop " + e);
        }
    }

    public void flushQueue() {
        // Capacity 0 makes isEmptyLocked false while any entry remains, so the loop takes and
        // writes every entry, e.g. three queued entries give three writes; the normal capacity is
        // restored afterwards.
        this.queue.setCapacity2(0);
        while (!this.queue.isEmptyLocked()) {
            QueueEntry qe = (QueueEntry)this.queue.take();
            qe.time = qe.time - this.owner.getStartTime() - this.owner.getPausedTime();
            this.writePacket(qe);
        }
        this.queue.setCapacity2(BUFFER_SIZE);
    }

    public Object handleEvent(Object obj, Object token) {
        if (token == TIMER_TOKEN) {
            QueueEntry qe = (QueueEntry)obj;
            // Rebases to recording time: 12000 with start 10000 and 500 paused gives 1500.
            qe.time = qe.time - this.owner.getStartTime() - this.owner.getPausedTime();
            this.writePacket(qe);
        } else if (token == WRITE_TOKEN && !this.paused) {
            QueueEntry qe = null;
            if (obj instanceof ControlPacket) {
                ControlPacket cp = (ControlPacket)obj;
                if (cp.ssrc == this.ssrc) {
                    return null;
                }
                DatagramPacket data = cp.datagram;
                qe = new QueueEntry(cp, data, false);
            } else {
                RtcpPacket rtcp = (RtcpPacket)obj;
                if (rtcp.ssrc == this.ssrc) {
                    return null;
                }
                if (!this.shouldRecord(rtcp)) {
                    return null;
                }
                // The RTCP packet is serialized anew because shouldRecord may have prefixed SDES
                // items and unlinked RTPFB packets, so the stored bytes carry those edits.
                byte[] buf = new byte[2048];
                int len = rtcp.write(buf, 0);
                DatagramPacket data = new DatagramPacket(buf, 0, len);
                qe = new QueueEntry(rtcp, data);
            }
            if (qe != null) {
                this.enqueue(qe);
            }
        }
        return null;
    }

    public void enqueue(QueueEntry qe) {
        this.queue.addPacket(qe);
    }

    public synchronized void sendPacket(byte[] packet, int len) {
        DatagramPacket outPacket = new DatagramPacket(packet, len, this.address, this.port);
        this.session.sendPacketTo(outPacket, -1, Integer.MIN_VALUE);
    }

    public void writePacket(QueueEntry qe) {
        synchronized (this.lock) {
            try {
                this.packetHeader.timeDelta = qe.time;
                if (this.options.enabled) {
                    System.out.println(this.name + "-Record: writePacket time_delta =" + this.packetHeader.timeDelta + " entry=" + qe.time + " start=" + this.owner.getStartTime() + " pause=" + this.owner.getPausedTime());
                }
                ++this.packetCount;
                // The top bit of the channel carries qe.marker; PacketHeader reads the channel
                // unsigned, so the bit survives.
                this.packetHeader.channel = qe.report != null ? Constants2.PAYLOAD_PRIMARY : Constants2.PAYLOAD_SECONDARY;
                if (qe.marker) {
                    this.packetHeader.channel |= 0x80;
                }
                DatagramPacket data = qe.packet;
                this.packetHeader.length = data.getLength();
                this.writeRecord(data.getData(), data.getOffset(), this.packetHeader, this.dataFile);
                if (this.options.enabled) {
                    System.out.print((char)(48 + this.packetHeader.channel));
                    System.out.flush();
                }
                // An index entry is due after more than 10000 past the last indexed time or more
                // than 100 packets; its offset is bytesWritten from before this record, so it
                // points at the record's start.
                if (this.packetHeader.timeDelta - this.lastIndexTime > 10000L || this.packetCount > 100) {
                    this.lastIndexTime = this.packetHeader.timeDelta;
                    this.packetCount = 0;
                    try {
                        this.indexEntry.timeDelta = this.packetHeader.timeDelta;
                        this.indexEntry.offset = this.bytesWritten;
                        this.indexFile.write(this.indexEntry.toBytes());
                    }
                    catch (Exception e) {
                        System.err.println("Error writing to index-file, " + e);
                    }
                }
                // The data file position after writeRecord, which stays put when nothing was
                // written.
                this.bytesWritten = this.dataFile.getFilePointer();
            }
            catch (Exception e) {
                System.err.println("Error writing data, " + e);
                e.printStackTrace();
            }
        }
    }

    private boolean shouldRecord(RtcpPacket rtcp) {
        boolean result = false;
        switch (rtcp.packetType) {
            // Receiver reports are kept only with a count of at least 1.
            case RtcpPacket.RTCP_RR: {
                result = rtcp.count >= 1;
                break;
            }
            case RtcpPacket.RTCP_SDES: {
                result = true;
                // SDES is always kept; non-empty items of types 1, 2 and 9 get a "[R] " prefix
                // once, with their length raised by 4.
                SdesChunk chunk = rtcp.sdesChunks;
                for (int cs = 0; cs < rtcp.count; ++cs) {
                    SdesItem item = chunk.attribute;
                    while (item != null) {
                        if (item.type == 1 || item.type == 2 || item.type == 9) {
                            if (!item.data.startsWith("[R] ") && !"".equals(item.data)) {
                                item.data = "[R] " + item.data;
                                item.length += 4;
                            }
                        }
                        item = item.next;
                    }
                    chunk = chunk.next;
                }
                break;
            }
            case RtcpPacket.RTCP_SR:
            case RtcpPacket.RTCP_BYE:
            case RtcpPacket.RTCP_APP: {
                result = true;
                break;
            }
            // RTPFB packets are never recorded for their own sake.
            case RtcpPacket.RTCP_RTPFB: {
                result = false;
                break;
            }
            default: {
                result = true;
            }
        }
        // RTPFB packets after this one are unlinked from the compound chain, so the serialized
        // packet leaves them out; the chain is kept if any remaining member qualifies.
        while (rtcp.nextPacket != null && rtcp.nextPacket.packetType == RtcpPacket.RTCP_RTPFB) {
            rtcp.nextPacket = rtcp.nextPacket.nextPacket;
        }
        if (rtcp.nextPacket != null) {
            result = this.shouldRecord(rtcp.nextPacket) || result;
        }
        return result;
    }

    /**
     * Writes an 8-byte header followed by the payload. When encrypting, header.length becomes the
     * encrypted size, the update output plus the process output. On an encryption error
     * the problem is logged and nothing is written.
     */
    public void writeRecord(byte[] data, int offset, PacketHeader header, RandomAccessFile out) throws IOException {
        if (this.cipher == null) {
            // Unencrypted: the header, then exactly header.length payload bytes from offset.
            out.write(header.toBytes());
            out.write(data, offset, header.length);
        } else {
            int index = 0;
            byte[] packetBuffer;
            // Masking with 127 ignores the marker bit when testing for channel 1.
            if ((header.channel & 127) == 1) {
                // four random bytes are encrypted in front of the payload
                packetBuffer = new byte[this.cipher.getOutputSize(header.length + 4)];
                byte[] rnd = new byte[4];
                this.random.nextBytes(rnd);
                index = this.cipher.update(rnd, 0, packetBuffer, 0, 4);
                if (index < 0) {
                    System.err.println("Encryption error. Cipher.update(): " + index);
                    return;
                }
            } else {
                packetBuffer = new byte[this.cipher.getOutputSize(header.length)];
            }
            int processed = this.cipher.process(data, offset, packetBuffer, index, header.length);
            if (processed <= 0) {
                System.err.println("Encryption error. Cipher.doFinal(): " + processed);
                return;
            }
            // E.g. an update output of 4 and a process output of 20 give length 24; as header is
            // writePacket's shared packetHeader, it keeps this value until the next write sets it.
            header.length = processed + index;
            out.write(header.toBytes());
            out.write(packetBuffer, 0, header.length);
        }
    }
}
