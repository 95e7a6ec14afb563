package unnamed;

/**
 * A portal did not let PortalSession connect: it could not be reached, or it answered with other
 * than the session's SDP.
 */
public class PortalConnectException extends Exception {

    public PortalConnectException(String message) {
        super(message);
    }
}
