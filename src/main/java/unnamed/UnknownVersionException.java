package unnamed;

/**
 * A chunk header names a format version this program does not know (ChunkHeader).
 */
public class UnknownVersionException extends Exception {

    public UnknownVersionException() {
        super("Unknown format version.");
    }
}
