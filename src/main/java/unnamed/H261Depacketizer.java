package unnamed;

import javax.media.Buffer;

/**
 * Puts the H.261 bit stream of a picture back together from its RTP packets (RFC 4587: a 4-byte
 * header, then the stream from bit SBIT of its first byte to EBIT bits before its end), for
 * renderers that take H.261 themselves. A picture is whole when a packet of the next one (another
 * timestamp) comes.
 */
public class H261Depacketizer {
    private byte[] assembling = new byte[8192];
    private int length;
    /** Unused bits at the end of the last byte of the picture being put together. */
    private int endBits;
    private int timestamp;
    private boolean started;

    private byte[] ready;
    private int readyLength;
    private int readyTimestamp;

    /** Takes a packet; gives 1 when a whole picture waits for readFrame, else 0. */
    public synchronized int depacketize(ControlPacket rtp) {
        if (rtp.payloadLength < 4)
            return ready != null ? 1 : 0;
        if (started && rtp.timestamp != timestamp && length > 0) {
            ready = new byte[length];
            System.arraycopy(assembling, 0, ready, 0, length);
            readyLength = length;
            readyTimestamp = timestamp;
            length = 0;
            endBits = 0;
        }
        started = true;
        timestamp = rtp.timestamp;
        byte[] b = rtp.payload.getData();
        int off = rtp.payload.getOffset();
        int sbit = (b[off] >> 5) & 7;
        int ebit = (b[off] >> 2) & 7;
        int n = rtp.payloadLength - 4;
        if (length + n > assembling.length) {
            byte[] bigger = new byte[(length + n) * 2];
            System.arraycopy(assembling, 0, bigger, 0, length);
            assembling = bigger;
        }
        int from = off + 4;
        if (sbit != 0 && length > 0 && endBits == 8 - sbit && n > 0) {
            // the first byte completes the last one
            assembling[length - 1] |= (byte) (b[from] & (0xff >> sbit));
            from++;
            n--;
        }
        System.arraycopy(b, from, assembling, length, n);
        length += n;
        endBits = ebit;
        return ready != null ? 1 : 0;
    }

    /** Copies the whole picture into the buffer (its data grown to fit) with its timestamp. */
    public synchronized void readFrame(Buffer buffer) {
        if (ready == null) {
            buffer.setLength(0);
            return;
        }
        Object data = buffer.getData();
        if (!(data instanceof byte[]) || ((byte[]) data).length < readyLength) {
            data = new byte[readyLength];
            buffer.setData(data);
        }
        System.arraycopy(ready, 0, (byte[]) data, 0, readyLength);
        buffer.setOffset(0);
        buffer.setLength(readyLength);
        buffer.setTimeStamp(readyTimestamp & 0xffffffffL);
        ready = null;
    }
}
