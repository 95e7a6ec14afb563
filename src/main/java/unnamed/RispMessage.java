package unnamed;

/**
 * One RISP control message as RispPacketCodec reads it: its type (0 hello, 1 hello answered,
 * 4 join, 5 join accepted, 6 challenge, 7 challenge answer, 8 leave) and its payload.
 */
public class RispMessage {

    public byte type;
    public byte[] payload;
    /** The sender wants no answer. */
    public boolean noReply;

    public RispMessage(byte type, byte[] payload, boolean noReply) {
        this.type = type;
        this.payload = payload;
        this.noReply = noReply;
    }

    public byte getType() {
        return type;
    }

    public byte[] getPayload() {
        return payload;
    }

    /** The length of the payload. */
    public int getLength() {
        return payload.length;
    }
}
