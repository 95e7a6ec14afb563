package unnamed;

import java.util.Hashtable;

/**
 * The SIP calls set up but not yet joined or given up, by their Call-ID. Leaving a session
 * clears them all.
 */
public class CallTracker {

	private static CallTracker instance;

	private Hashtable calls = new Hashtable();

	public static synchronized CallTracker getInstance() {
		if (instance == null) {
			instance = new CallTracker();
		}
		return instance;
	}

	public void add(Object callId, IncomingCall call) {
		calls.put(callId, call);
	}

	public void remove(Object callId) {
		calls.remove(callId);
	}

	public void clear() {
		calls.clear();
	}
}
