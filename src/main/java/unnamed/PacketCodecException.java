package unnamed;

/**
 * A RISP control message can't be encoded: its payload doesn't fit in a packet.
 */
public class PacketCodecException extends Exception {

    public PacketCodecException(String message) {
        super(message);
    }
}
