package unnamed;

/**
 * A SIP operation failed: the stack could not start, a call could not be placed, answered or
 * ended, or registration failed.
 */
public class SipAgentException extends Exception {

	public SipAgentException(String message) {
		super(message);
	}

	public SipAgentException(String message, Throwable cause) {
		super(message, cause);
	}
}
