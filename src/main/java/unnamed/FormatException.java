package unnamed;

/**
 * A recording's data is not in the expected format: a chunk header whose size or magic number
 * does not fit (ChunkHeader).
 */
public class FormatException extends Exception {

    public FormatException(String message) {
        super(message);
    }
}
