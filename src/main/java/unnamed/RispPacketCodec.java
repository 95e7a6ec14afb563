package unnamed;

import java.net.DatagramPacket;
import java.util.zip.CRC32;

/**
 * Reads and writes RISP control packets, which are always 32 bytes (40 once a block cipher with
 * 8-byte blocks and PKCS5 padding has encrypted them, as RispSocket and ReliableDatagramSocket
 * send them):
 * <pre>
 *   0      version (1)
 *   1      type (0 to 8, see RispMessage)
 *   2      flags: bit 0 set when the sender wants no answer
 *   3      payload length, 0 to 24
 *   4..27  payload, zero-filled after its length
 *   28..31 CRC-32 of bytes 0..27, big-endian
 * </pre>
 * Any other datagram is data, which the RISP sockets pass through.
 */
public class RispPacketCodec {

    public static final int PACKET_LENGTH = 32;
    public static final int MAX_PAYLOAD = 24;
    public static final byte VERSION = 1;
    public static final int MAX_TYPE = 8;
    private static final int FLAG_NO_REPLY = 1;

    /**
     * A packet holding the message, with no address set.
     */
    public static DatagramPacket createPacket(byte type, byte[] payload, boolean noReply)
            throws PacketCodecException, MalformedPacketException {
        if (type < 0 || type > MAX_TYPE)
            throw new MalformedPacketException("Unknown RISP message type " + type);
        int len = (payload == null) ? 0 : payload.length;
        if (len > MAX_PAYLOAD)
            throw new PacketCodecException("RISP payload of " + len + " bytes exceeds " + MAX_PAYLOAD);
        byte[] b = new byte[PACKET_LENGTH];
        b[0] = VERSION;
        b[1] = type;
        b[2] = (byte) (noReply ? FLAG_NO_REPLY : 0);
        b[3] = (byte) len;
        if (len > 0)
            System.arraycopy(payload, 0, b, 4, len);
        DataUtil.writeInt(checksum(b, 0), b, 28);
        return new DatagramPacket(b, PACKET_LENGTH);
    }

    /**
     * Whether len bytes at ofs are a well-formed control packet.
     */
    public static boolean isValid(byte[] b, int ofs, int len) {
        if (b == null || len != PACKET_LENGTH || ofs < 0 || ofs + PACKET_LENGTH > b.length)
            return false;
        if (b[ofs] != VERSION || b[ofs + 1] < 0 || b[ofs + 1] > MAX_TYPE)
            return false;
        if ((b[ofs + 3] & 0xff) > MAX_PAYLOAD)
            return false;
        return DataUtil.readInt(b, ofs + 28) == checksum(b, ofs);
    }

    /**
     * The message in len bytes at ofs.
     */
    public static RispMessage parse(byte[] b, int ofs, int len) throws MalformedPacketException {
        if (!isValid(b, ofs, len))
            throw new MalformedPacketException("Not a RISP control packet");
        byte[] payload = new byte[b[ofs + 3] & 0xff];
        System.arraycopy(b, ofs + 4, payload, 0, payload.length);
        return new RispMessage(b[ofs + 1], payload, (b[ofs + 2] & FLAG_NO_REPLY) != 0);
    }

    private static int checksum(byte[] b, int ofs) {
        CRC32 crc = new CRC32();
        crc.update(b, ofs, 28);
        return (int) crc.getValue();
    }
}
