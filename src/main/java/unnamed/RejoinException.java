package unnamed;

import java.io.IOException;

/**
 * No connection to the relay server could be set up (RispSocket.handshake): the session has to
 * be joined again.
 */
public class RejoinException extends IOException {

    public RejoinException(String message) {
        super(message);
    }
}
