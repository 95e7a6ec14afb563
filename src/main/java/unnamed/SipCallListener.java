package unnamed;

/**
 * Receives the state changes of a call (IncomingCall.addCallListener).
 */
public interface SipCallListener {

	void onCallStateChanged(CallStateEvent event);
}
