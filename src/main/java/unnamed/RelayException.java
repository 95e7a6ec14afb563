package unnamed;

/**
 * A MulticastRelay can't be set up: bad settings, or its sockets can't be opened.
 */
public class RelayException extends Exception {

    public RelayException(String message) {
        super(message);
    }
}
