package unnamed;

import java.awt.Component;

/**
 * The part of the client that SIP calls are handed to: it joins the media session of a connected
 * call and leaves it again when the other side ends the call or puts it on hold.
 */
public interface CallHandler {

	/** The component the call dialogs are shown over. */
	Component getSIPParentComponent();

	/** Joins the media session agreed for the call. */
	void joinSIPSession(SessionDescription session, IncomingCall call);

	/** The other side ended the call or put it on hold (IncomingCall.isOnHold). */
	void leaveSIPSession(IncomingCall call);

	/** The call is over. */
	void endCall(IncomingCall call);
}
