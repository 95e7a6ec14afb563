package unnamed;

/**
 * Thrown by OptionParser for an option letter that is not in its
 * specification, or for an option that lacks its value.
 */
public class OptionException extends Exception {

    public OptionException(String message) {
        super(message);
    }
}
