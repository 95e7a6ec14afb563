package unnamed;

import java.util.EventObject;

/**
 * A call entered a state (one of the IncomingCall constants).
 */
public class CallStateEvent extends EventObject {

	private int state;

	public CallStateEvent(IncomingCall call, int state) {
		super(call);
		this.state = state;
	}

	public IncomingCall getCall() {
		return (IncomingCall) source;
	}

	public int getState() {
		return state;
	}
}
