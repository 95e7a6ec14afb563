package unnamed;

import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * Builds the outgoing RTP packets of one source (RFC 3550 section 5.1): it keeps the SSRC, the
 * next sequence number (random at first) and the destination, and writes the header in front of
 * each payload. It also builds the RTCP packets that players and the selective-repeat manager
 * send on their own: a BYE for a set of sources and a NACK.
 */
public class PacketBuffer2 {
    public static final int HEADER_SIZE = 12;

    public String mediaName;
    public int ssrc;
    public short sequence;
    public InetAddress address;
    public int port;

    public PacketBuffer2(String mediaName, int ssrc) {
        this.mediaName = mediaName;
        this.ssrc = ssrc;
        this.sequence = (short)(Math.random() * 65536);
    }

    /** Where the built packets are addressed; with none set they carry no address. */
    public void setDestination(InetAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    /** The SSRC and the next sequence number to use. */
    public void setSource(int ssrc, int sequence) {
        this.ssrc = ssrc;
        this.sequence = (short)sequence;
    }

    /**
     * A packet of the given payload, stamped with the current time in the payload type's clock.
     */
    public DatagramPacket buildPacket(byte[] data, int offset, int length, int payloadType) {
        long timestamp = System.currentTimeMillis() * Constants2.clockRate(payloadType);
        return createPacket(data, offset, length, payloadType, null, false, timestamp, 0, true, null);
    }

    /**
     * A packet of the RtpPacket's payload and header values. A padded packet gets its header
     * written into its own bytes; otherwise the payload is copied.
     */
    public synchronized DatagramPacket buildPacket(RtpPacket packet) {
        int headerLength = packet.getHeaderLength();
        if (!packet.isPadded())
            return createPacket(packet.getData(), headerLength, packet.getLength() - headerLength,
                                packet.getPayloadType(), null, packet.getMarker(),
                                packet.getTimestamp(), 0, true, null);
        byte[] b = packet.getData();
        writeHeader(b, 0, 0, packet.getMarker(), packet.getPayloadType(), packet.getTimestamp());
        sequence++;
        return datagram(b, packet.getLength());
    }

    /**
     * A packet of the given payload. csrcs (or null) go into the header; extension (or null) is
     * sent as a header extension of the given type, padded to whole words. The sequence number
     * moves on only when advance is set.
     */
    public synchronized DatagramPacket createPacket(byte[] data, int offset, int length,
            int payloadType, int[] csrcs, boolean marker, long timestamp,
            int extensionType, boolean advance, byte[] extension) {
        int csrcCount = csrcs == null ? 0 : Math.min(csrcs.length, 15);
        int extensionWords = extension == null ? 0 : (extension.length + 3) / 4;
        int headerLength = HEADER_SIZE + 4 * csrcCount + (extension == null ? 0 : 4 + 4 * extensionWords);
        byte[] b = new byte[headerLength + length];
        writeHeader(b, csrcCount, extension == null ? 0 : 0x10, marker, payloadType, timestamp);
        int pos = HEADER_SIZE;
        for (int i = 0; i < csrcCount; i++, pos += 4)
            DataUtil.writeInt(csrcs[i], b, pos);
        if (extension != null) {
            DataUtil.writeShort((short)extensionType, b, pos);
            DataUtil.writeShort((short)extensionWords, b, pos + 2);
            System.arraycopy(extension, 0, b, pos + 4, extension.length);
        }
        System.arraycopy(data, offset, b, headerLength, length);
        if (advance)
            sequence++;
        return datagram(b, b.length);
    }

    /**
     * An RTCP BYE for the given sources (at most 31) with a reason, behind an empty receiver
     * report from the first of them.
     */
    public static DatagramPacket buildEndPacket(int[] ssrcs, String reason) {
        RtcpPacket bye = new RtcpPacket();
        bye.packetType = RtcpPacket.RTCP_BYE;
        bye.count = (byte)ssrcs.length;
        bye.byePacket = new ByePacket();
        bye.byePacket.ssrcs = ssrcs;
        bye.byePacket.data = reason;
        return compound(ssrcs[0], bye, 4 * ssrcs.length + 260);
    }

    /**
     * An RTCP NACK (a control command of type 0, packet type 205) from stream streamId for packet
     * seq of stream strm.
     */
    public static DatagramPacket createNackPacket(int streamId, int strm, short seq) {
        RtcpPacket nack = new RtcpPacket();
        nack.packetType = RtcpPacket.RTCP_RTPFB;
        nack.count = 1;
        nack.srmItems = new ControlCommand();
        nack.srmItems.ssrc = strm;
        nack.srmItems.command = 0;
        nack.srmItems.seq = seq;
        return compound(streamId, nack, 12);
    }

    private static DatagramPacket compound(int ssrc, RtcpPacket packet, int size) {
        RtcpPacket report = new RtcpPacket();
        report.packetType = RtcpPacket.RTCP_RR;
        report.ssrc = ssrc;
        report.nextPacket = packet;
        byte[] b = new byte[8 + size];
        int length = report.write(b, 0);
        return new DatagramPacket(b, length);
    }

    private void writeHeader(byte[] b, int csrcCount, int extensionBit, boolean marker,
                             int payloadType, long timestamp) {
        b[0] = (byte)(0x80 | extensionBit | csrcCount);
        b[1] = (byte)((marker ? 0x80 : 0) | (payloadType & 0x7f));
        DataUtil.writeShort(sequence, b, 2);
        DataUtil.writeInt((int)timestamp, b, 4);
        DataUtil.writeInt(ssrc, b, 8);
    }

    private DatagramPacket datagram(byte[] b, int length) {
        if (address != null)
            return new DatagramPacket(b, 0, length, address, port);
        return new DatagramPacket(b, 0, length);
    }
}
