package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The WebPlay class plays back a file comprised of RTP packets, extracting
 * and transmitting application packets (RTP payload type 90).
 */
public class WebPlayer extends VcrPlayer {

    /** Flag used for activation/deactivation for debug output */
    private static final boolean DEBUG = false;

    /** Message queue key for frame decoder callback */
    public static final String FD_KEY = "fd";

    /**
     * Receives display messages and the displays mimicked in computeSeekOffset.
     */
    public RtpFilePlayer listener;

    public RandomAccessFile dataFile2;

    /**
     * Highest position read from dataFile2. Reading in computeSeekOffset resumes here.
     */
    public long maxOffset;

    /**
     * timeDelta of the packet that last advanced maxOffset. Long.MAX_VALUE after end of file stops
     * all further reading.
     */
    public long currentTime2;

    /** Flag indicating if this is a recording of a live stream */
    public boolean live;

    /** Port from the playback settings */
    public int port;

    /** Keeps track of sent frames/frame instances */
    public final KeyedTable2 sentMarks = new KeyedTable2();

    /** Keeps track of sent streams */
    public final Hashtable streams = new Hashtable();

    /**
     * Keeps track of complete frames. Maps frame keys to CacheEntry2
     * objects.
     */
    public final Hashtable frames = new Hashtable();

    /**
     * Keeps track of next keyed byte for particular source (SSRC)
     */
    public final KeyedTable2 keyedBytes = new KeyedTable2();

    /**
     * Counters used for generating application level sequence numbers
     */
    public final Hashtable counters = new Hashtable();

    /** Registry whose callback sends decoded file transfers */
    public MessageQueue registry = new MessageQueue();

    /** Decoder used for decoding file transfers */
    public FrameDecoder frameDecoder;

    public WebPlayer(PlaybackSession reg, RtpSession outc, PlaybackSettings s, String name)
        throws IOException {
        super(reg, outc, s, name);
        openRecording(s);
    }

    public void openRecording(PlaybackSettings s)
        throws IOException {
        // The packet data lives in fileName + ".rtp".
        dataFile2 = new RandomAccessFile(s.fileName + ".rtp", "r");
        maxOffset = startOffset;
        // create the registry
        registry.setCallback(this, FD_KEY);
        registry.setDirect(true);
        // create the frame decoder
        frameDecoder = new FrameDecoder(frames);
        // frames are not mimicked for a live recording
        live = s.live;
        port = s.port;
    }

    public void stop() {
        super.stop();
        sentMarks.clear();
        frames.clear();
        try {
            dataFile2.close();
        } catch (Exception e) {
            System.err.println("WebPlay: Error closing datafile <" + e + ">");
        }
    }

    public void setListener(RtpFilePlayer listener) {
        this.listener = listener;
    }

    /**
     * Three passes. First, streams already due get a done message. Next, packets are read from
     * maxOffset up to lastSeek. Last, displays and pending file data up to lastSeek are sent.
     * Returns lastSeek, or currentTime if a seek is requested while reading.
     */
    public long computeSeekOffset(long currentTime, long lastSeek) {
        super.computeSeekOffset(currentTime, lastSeek);
        long time = lastSeek;

        // handle any file transfers that should have appeared prior to the
        // current time
        Enumeration streamElements = streams.elements();
        while (streamElements.hasMoreElements()) {
            StreamState stream = (StreamState) streamElements.nextElement();
            // update is false, so the done message reuses the stream's current sequence byte.
            if (stream.isDue(currentTime) && !stream.offsets.isEmpty()) {
                // send done message
                byte id = nextSequence(stream.messageId, stream.channel, false);
                FileDistMessage fd = new FileDistMessage(id);
                byte buff[] = fd.buildDoneMessage();
                PacketBuffer2 builder = new PacketBuffer2(Constants2.WEB,
                                                      stream.channel);
                builder.setSource(super.rtcpBuilder.ssrc, super.rtcpBuilder.sequence);
                DatagramPacket d = builder.buildPacket(buff, 0, buff.length, 90);
                sendRtp(d.getData(), d.getLength());
                // forget the keyed byte of the stream
                keyedBytes.remove(stream.channel, stream.messageId);
                // make certain we clear the stream if we knew we were done
                if (stream.entry.isComplete()) {
                    // Incomplete entries stay marked so later packets keep adding to the same
                    // entry.
                    sentMarks.remove(stream.channel, stream.messageId);
                }
            }
        }

        byte[] buff = new byte[8192];
        PacketHeader hdr = new PacketHeader();
        try {
            dataFile2.seek(maxOffset);
            // Runs while the last packet seen is not later than the target time.
            while (time >= currentTime2) {
                if (dataFile2.read(buff, 0, PacketHeader.getSize()) == -1) {
                    // Use exception to break from while loop
                    throw new EOFException();
                }
                hdr.readFrom(buff, 0);
                // paranoid check on the length
                if (hdr.length > 8192 || hdr.length <= 0) {
                    System.err.println(name + ": Warning, invalid length " +
                                       hdr.length);
                    // Where the next record starts is unknown, so reading stops here.
                    break;
                }
                // maybe we don't want to play the whole file
                if (time >= hdr.timeDelta) {
                    if (dataFile2.read(buff, 0, hdr.length) == -1) {
                        // Use exception to break from while loop
                        throw new EOFException();
                    }
                    handleData(decrypt(buff, hdr), hdr, dataFile2);
                    // break if seek requested
                    if (isSeeking()) {
                        return currentTime;
                    }
                } else {
                    break;
                }
            }
        } catch (EOFException e) {
            System.err.println("WebPlay handleSeek eof" + e);
            // pretend I've seen everything
            currentTime2 = Long.MAX_VALUE;
        } catch (Exception e) {
            System.err.println("WebPlay handleSeek " + e);
        }

        // handle current displays
        if (listener != null) {
            Message2[] disps = listener.getDisplayMessages(time);
            // put out the displays for any current frames
            for (int i = 0; i < disps.length; ++i) {
                // get the frame name applicable
                String frm = null;
                // "display" names its frame in argument1; "display-subframe" names it in
                // argument2.
                if ("display".equals(disps[i].command)) {
                    // get the frame
                    frm = disps[i].argument1.trim();
                } else if ("display-subframe".equals(disps[i].command)) {
                    // get the frame
                    frm = disps[i].argument2.trim();
                }
                if (frm != null) {
                    // send the top level frames
                    String cnrs[] = frameDecoder.getRelatedUrls(frm);
                    // don't mimic frames upon a live recording
                    if (!live) {
                        displayFrames(cnrs);
                    }
                    listener.sendMessage(disps[i]);
                    // now make sure that the controller knows that all of the
                    // frames are actually not just holes in this parent frame
                    String[][] restOfTheFrames = frameDecoder.getFrames(frm);
                    if (restOfTheFrames != null && restOfTheFrames.length > 0) {
                        for (int j = 0; j < restOfTheFrames[0].length; ++j) {
                            boolean foundAnotherFrame = false;
                            // A subframe already shown by its own "display-subframe" message is
                            // not mimicked.
                            for (int k = 0; k < disps.length; ++k) {
                                if ("display-subframe".equals(disps[k].command) &&
                                    restOfTheFrames[0][j].
                                    equals(disps[k].argument1)) {
                                    foundAnotherFrame = true;
                                    break;
                                }
                            }
                            // mimic this subframe
                            if (!foundAnotherFrame) {
                                listener.sendDisplay(disps[i], restOfTheFrames[0][j], restOfTheFrames[1][j]);
                            }
                        }
                    }
                }
            }
            // handle any file transfers that should have occurred prior to the
            // current time
            streamElements = streams.elements();
            while (streamElements.hasMoreElements()) {
                StreamState stream = (StreamState) streamElements.
                    nextElement();
                if (stream.isDue(time)) {
                    if (!stream.offsets.isEmpty()) {
                        byte id = nextSequence(stream.messageId, stream.channel, true);
                        FileDistMessage fd = new FileDistMessage(id);
                        PacketBuffer2 builder = new PacketBuffer2(Constants2.WEB,
                            stream.channel);
                        builder.setSource(super.rtcpBuilder.ssrc, super.rtcpBuilder.sequence);
                        // take a first estimate at the idle time between packets
                        // derived from the available bandwidth
                        int FDPacketIdleTime = (int) Math.ceil(1.0 /
                            (BandwidthManager.getInstance().getMaxSdpBandwidth(Constants2.WEB) / 1000 *
                             1.0 /
                             (8 * (stream.entry.blockSize + fd.headerLength()))));
                        // offsets and times are parallel. Only entries recorded at or before time
                        // are sent, in order.
                        for (int k = 0; k < stream.offsets.size() && 
                            ((Long) stream.times.elementAt(k)).longValue() <= time; ++k) {
                            // get any special meanings associated with this
                            // message
                            int fileOffset = ( (Long) stream.offsets.elementAt(k)).
                                intValue();
                            // An offset of -1 stands for the name message rather than a data
                            // chunk.
                            if (fileOffset == -1) {
                                // send name message
                                byte b[] = fd.buildNameMessage(stream.entry.url.getBytes(), stream.entry.mimeType,
                                    stream.entry.totalLength, stream.entry.blockSize);
                                // send it out
                                DatagramPacket d = builder.buildPacket(b, 0, b.length,
                                    90);
                                sendRtp(d.getData(), d.getLength());
                            } else {
                                // The chunk is capped by entry.blockSize and by the bytes left after
                                // fileOffset.
                                int len = Math.min(stream.entry.blockSize,
                                                   stream.entry.data.length -
                                                   fileOffset);
                                byte b[] = new byte[len + fd.headerLength()];
                                fd.writeData(stream.entry.data, fileOffset, b, 0,
                                             len, fileOffset);
                                // send it out
                                DatagramPacket d = builder.buildPacket(b, 0, b.length,
                                    90);
                                sendRtp(d.getData(), d.getLength());
                            }
                            if (FDPacketIdleTime > 0) {
                                try {
                                    // Blocks the calling thread. An interrupt is swallowed and
                                    // sending continues.
                                    Thread.sleep(FDPacketIdleTime);
                                } catch (InterruptedException e) {
                                    // who cares if we're interrupted
                                }
                            }
                        }
                    }
                    // mark everything as completed
                    sentMarks.put(stream.channel, stream.messageId, stream.entry);
                }
            }
        }
        return time;
    }

    /**
     * Used to display frames and subframes for a given top level frame
     */
    public void displayFrames(String[] cnrs) {
        if (cnrs == null) {
            // bad root display
            return;
        }
        // send any sub frames...
        for (int i = 0; i < cnrs.length; ++i) {
            // send the top level frame
            CacheEntry2 ce = (CacheEntry2) frames.get(cnrs[i]);
            if (ce != null) {
                // Runs synchronously. Its output goes through registry to handleEvent under FD_KEY.
                new FileDistributor(ce.data, 0, ce.data.length, cnrs[i],
                                    ce.mimeType, 90, registry,
                                    Integer.MIN_VALUE, null, null, false,
                                    Constants2.WEB).run();
            }
        }
    }

    public void handleData(byte[] data, PacketHeader rtpHdr, RandomAccessFile file) {
        long pointer = 0;
        try {
            pointer = file.getFilePointer();
        } catch (Exception e) {
            System.err.println("WebPlay " + e);
        }
        // Only a position beyond any seen before advances maxOffset and currentTime2.
        if (pointer > maxOffset) {
            maxOffset = pointer;
            currentTime2 = rtpHdr.timeDelta;
        }

        // Only packets whose channel has its low 7 bits zero are treated as control packets.
        if ( (rtpHdr.channel & 0x7f) == 0) {
            // the payload type is checked in handlePacket
            ControlPacket ctrl = new ControlPacket();
            ctrl.valid = true;
            ctrl.readFrom(data, rtpHdr.length);
            handlePacket(ctrl, rtpHdr.timeDelta);
        }
    }

    public void sendPacket(byte[] data, PacketHeader rtpHdr) {

        // Handle any file transfers
        handleData(data, rtpHdr, dataFile);

        // Packets are first fed to file-transfer tracking, then forwarded as usual.
        super.sendPacket(data, rtpHdr);
    }

    /**
     * Returns the stored byte for (channel, id) unless update is set or none is stored. Then the
     * per-channel counter advances, starting from a random value; for example 127 becomes (byte)
     * 128 = -128.
     */
    public byte nextSequence(byte id, int channel, boolean update) {
        Byte b = (Byte) keyedBytes.get(channel, id);
        if (update || b == null) {
            Byte i = (Byte) counters.get(new Integer(channel));
            if (i == null) {
                i = new Byte( (byte) (256 * Math.random()));
            }
            b = new Byte( (byte) ( (i.byteValue() + 1) % 256));
            // update the counter table
            counters.put(new Integer(channel), b);
            // update the byte table
            keyedBytes.put(channel, id, b);
        }
        return b;
    }

    public void handlePacket(ControlPacket packet, long ts) {

        // Only interested in application packets containing file distribution
        // message sequences
        if (! (packet instanceof ControlPacket) ||
            packet.payloadType != 90) {
            return;
        }
        // get the file messages
        FileDistMessage fest = new FileDistMessage(packet);
        String str = fest.ssrc + ":" + fest.id;
        // get a sequencing byte to use at transmission and then replace it
        byte bt = fest.id;
        // A message carrying a name draws a fresh sequence byte; other messages reuse the stored
        // one.
        byte sequenceByte = nextSequence(bt, packet.ssrc, fest.hasName);
        int idx = packet.payload.getOffset();
        packet.payload.getData()[idx] = sequenceByte;
        // try to get the stream state to work with
        StreamState st = null;
        // Later packets of the same entry find the stream through ntr.lastFrame instead of this
        // key.
        String mapKey = str + ":" + ts;
        // try to determine if there is an incomplete entry
        CacheEntry2 ntr = (CacheEntry2) sentMarks.get(fest.ssrc, fest.id);
        if (ntr == null) {
            // see if the state is currently queued
            st = (StreamState) streams.get(mapKey);
            // The stream is already queued, so its entry is marked as in progress again.
            if (st != null) {
                ntr = st.entry;
                sentMarks.put(fest.ssrc, fest.id, ntr);
                // return if the entry was already complete
                if (ntr.isComplete()) {
                    return;
                }
            } else {
                // create the new entry to work with
                ntr = new CacheEntry2();
                // add the new entry with the key
                sentMarks.put(fest.ssrc, fest.id, ntr);
                // create the stream state
                st = new StreamState(ntr, packet.ssrc, bt);
                // add the stream state to the queue
                streams.put(mapKey, st);
            }
        } else {
            // see if the stream is complete
            if (ntr.isComplete()) {
                return;
            }
            // get the current stream for the entry
            mapKey = str + ":" + ntr.lastFrame;
            st = (StreamState) streams.get(mapKey);
        }
        // record the message with the stream state
        st.record(fest.timestamp, ts);
        // now handle the placement of data for the entry
        ntr.addPacket(fest);
        // see if the entry is complete
        if (ntr.isComplete()) {
            // Live recordings are also stored through CacheManager2.
            if (live) {
                // store the CacheEntry
                CacheManager2.put(ntr.url, ntr);
            }
            // add the entry to the frame table
            frames.put(ntr.url, ntr);
            // remove this frame from the current marks
            sentMarks.remove(fest.ssrc, fest.id);
            // A later message with the same ssrc and id then gets a fresh sequence byte.
            keyedBytes.remove(fest.ssrc, fest.id);
            ntr.lastSeen = ts;
        }
    }

    public Object handleEvent(Object mesg, Object key) {
        // check to see if this message is for frame decoding
        if ("fd".equals(key) && rtcpBuilder != null) {
            byte b[] = (byte[]) mesg;
            DatagramPacket dp = rtcpBuilder.buildPacket(b, 0, b.length, 90);
            sendRtp(dp.getData(), dp.getLength());
            return null;
        }
        // otherwise, just pass through
        return super.handleEvent(mesg, key);
    }

}
