package unnamed;

import java.net.DatagramPacket;

/**
 * A received RTP data packet (RFC 3550 section 5.1) parsed from its datagram: the header fields,
 * and the payload as a view (data, offset, length) on the datagram's bytes, between the header
 * (with CSRCs and extension) and any padding. A payload type 127 packet that carries a whole RTP
 * packet has it parsed into inner. The receiving session adds its selective-repeat controller.
 */
public class ControlPacket {
    public static final int HEADER_SIZE = 12;
    public static final int ENCAPSULATED_TYPE = 127;

    /** The whole packet as received. */
    public DatagramPacket datagram;
    /** The payload bytes: getData(), from getOffset(), getLength() of them. */
    public DatagramPacket payload;
    public boolean valid;
    /** Length of the whole packet. */
    public int length;
    public int payloadLength;

    public boolean marker;
    public byte payloadType;
    public short sequence;
    public int timestamp;
    public int ssrc;

    public boolean encapsulated;
    public ControlPacket inner;

    /** The SelectiveRepeatManager of the receiving session, or null. */
    public Object controller;

    /** Set by a video encoder for the packets it makes: a key frame, and the send flags. */
    public boolean keyFrame;
    public int flags;

    /**
     * Parses the first length bytes of data.
     */
    public boolean readFrom(byte[] data, int length) {
        return readFrom(new DatagramPacket(data, 0, length));
    }

    /**
     * Parses a received datagram; returns valid, which is false for a packet too short for its
     * header or not of RTP version 2.
     */
    public boolean readFrom(DatagramPacket packet) {
        datagram = packet;
        byte[] b = packet.getData();
        int offset = packet.getOffset();
        length = packet.getLength();
        valid = false;
        encapsulated = false;
        inner = null;
        payloadLength = 0;
        payload = new DatagramPacket(b, offset, 0);
        if (length < HEADER_SIZE)
            return false;

        int version = (b[offset] >> 6) & 0x03;
        boolean padding = (b[offset] & 0x20) != 0;
        boolean extension = (b[offset] & 0x10) != 0;
        int csrcCount = b[offset] & 0x0f;
        marker = (b[offset + 1] & 0x80) != 0;
        payloadType = (byte)(b[offset + 1] & 0x7f);
        sequence = DataUtil.readShort(b, offset + 2);
        timestamp = DataUtil.readInt(b, offset + 4);
        ssrc = DataUtil.readInt(b, offset + 8);

        int end = offset + length;
        int start = offset + HEADER_SIZE + 4 * csrcCount;
        if (extension && start + 4 <= end)
            start += 4 + 4 * DataUtil.unsignedShort(DataUtil.readShort(b, start + 2));
        if (padding)
            end -= b[offset + length - 1] & 0xff;
        if (version != 2 || start > end)
            return false;

        payloadLength = end - start;
        payload = new DatagramPacket(b, start, payloadLength);
        valid = true;

        if (payloadType == ENCAPSULATED_TYPE && payloadLength >= HEADER_SIZE) {
            ControlPacket carried = new ControlPacket();
            if (carried.readFrom(new DatagramPacket(b, start, payloadLength))) {
                inner = carried;
                encapsulated = true;
            }
        }
        return true;
    }

    /** True when the packet has no payload. */
    public boolean isEmpty() {
        return payloadLength == 0;
    }
}
