package unnamed;

import java.util.EventObject;

/**
 * A call came in and is ringing.
 */
public class IncomingCallEvent extends EventObject {

	public IncomingCallEvent(IncomingCall call) {
		super(call);
	}

	public IncomingCall getCall() {
		return (IncomingCall) source;
	}
}
