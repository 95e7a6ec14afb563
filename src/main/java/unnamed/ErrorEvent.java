package unnamed;

import java.util.EventObject;

/**
 * An error of the SIP stack.
 */
public class ErrorEvent extends EventObject {

	public ErrorEvent(Throwable error) {
		super(error);
	}

	public Throwable getError() {
		return (Throwable) source;
	}
}
