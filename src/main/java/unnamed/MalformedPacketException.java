package unnamed;

/**
 * Bytes that are no RISP control packet (wrong length, version, type or checksum), or a message
 * of an unknown type to encode.
 */
public class MalformedPacketException extends Exception {

    public MalformedPacketException(String message) {
        super(message);
    }
}
