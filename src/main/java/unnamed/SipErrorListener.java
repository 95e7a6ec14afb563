package unnamed;

/**
 * Receives the errors of the SIP stack that no call or caller can be told of directly, such as a
 * failed registration.
 */
public interface SipErrorListener {

	void onError(ErrorEvent event);
}
