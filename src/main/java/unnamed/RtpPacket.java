package unnamed;

import prineto.nativeinterface.Buffer;

/**
 * An outgoing RTP packet: a byte array whose first headerLength bytes are left for the RTP header
 * and whose payload follows, the values the header is to carry, and the pooled native Buffer the
 * bytes belong to (given back to its pool once the packet is sent). The length counts header and
 * payload; it is the whole array until set.
 */
public class RtpPacket {
    private byte[] data;
    private int headerLength;
    private int length;
    private Buffer buffer;
    private boolean valid;
    private boolean padded;
    private boolean marker;
    private boolean keyFrame;
    /** -1 until set: the packet then goes out with its session's payload type. */
    private int payloadType = -1;
    private long timestamp;
    private long sampleTime;
    private long arrivalTime;

    public RtpPacket(byte[] data, int headerLength) {
        this.data = data;
        this.headerLength = headerLength;
        this.length = data.length;
    }

    public byte[] getData() {
        return data;
    }

    public int getHeaderLength() {
        return headerLength;
    }

    public int getLength() {
        return length;
    }

    /**
     * Throws IllegalArgumentException for a length shorter than the header or longer than the
     * array.
     */
    public void setLength(int length) {
        if (length < headerLength || length > data.length)
            throw new IllegalArgumentException("RTP packet length " + length + " outside "
                                               + headerLength + ".." + data.length);
        this.length = length;
    }

    /** The pooled buffer holding the bytes, or null. */
    public Buffer getBuffer() {
        return buffer;
    }

    public void setBuffer(Buffer buffer) {
        this.buffer = buffer;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * True when the header may be written into the bytes in front of the payload; otherwise the
     * bytes are left as they are and the payload is copied behind a new header.
     */
    public boolean isPadded() {
        return padded;
    }

    public void setPadded(boolean padded) {
        this.padded = padded;
    }

    public boolean getMarker() {
        return marker;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public boolean isKeyFrame() {
        return keyFrame;
    }

    public void setKeyFrame(boolean keyFrame) {
        this.keyFrame = keyFrame;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public void setPayloadType(int payloadType) {
        this.payloadType = payloadType;
    }

    /** The RTP timestamp, in media clock ticks. */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** Wall-clock time (ms) the media was sampled. */
    public long getSampleTime() {
        return sampleTime;
    }

    public void setSampleTime(long sampleTime) {
        this.sampleTime = sampleTime;
    }

    /** Wall-clock time (ms) the packet is due to leave. */
    public long getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(long arrivalTime) {
        this.arrivalTime = arrivalTime;
    }
}
