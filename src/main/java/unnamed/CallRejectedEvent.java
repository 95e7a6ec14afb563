package unnamed;

import java.util.EventObject;

/**
 * A call was refused: the reason phrase and the status line it was refused with.
 */
public class CallRejectedEvent extends EventObject {

	private String reason;
	private String details;

	public CallRejectedEvent(IncomingCall call, String reason, String details) {
		super(call);
		this.reason = reason;
		this.details = details;
	}

	public String getReason() {
		return reason;
	}

	public String getDetails() {
		return details;
	}
}
