package unnamed;

/**
 * Receives what the SIP stack reports about calls and requests: a new incoming call, a call
 * refused by either side, a MESSAGE, and requests or responses it could not place.
 */
public interface SipEventListener {

	void onCallReceived(IncomingCallEvent event);

	/** An incoming call was refused here. */
	void onCallRejected(CallRejectedEvent event);

	/** The called party refused an outgoing call. */
	void onCallDeclined(CallRejectedEvent event);

	void onMessage(MessageEvent event);

	void onUnknownMessage(UnknownMessageEvent event);
}
