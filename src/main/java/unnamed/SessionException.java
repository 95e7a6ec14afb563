package unnamed;

/**
 * A session could not be joined: the SDP was missing or held a bad key, the portal could not be
 * reached, or the user called the join off.
 */
public class SessionException extends Exception {

    public SessionException() {
        super();
    }

    public SessionException(String message) {
        super(message);
    }
}
