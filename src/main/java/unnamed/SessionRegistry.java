package unnamed;

import java.util.Hashtable;

/**
 * The sessions joined for SIP calls, by session id; a session leaves it when its call ends.
 */
public class SessionRegistry {

	private static SessionRegistry instance;

	private Hashtable sessions = new Hashtable();

	public static synchronized SessionRegistry getInstance() {
		if (instance == null) {
			instance = new SessionRegistry();
		}
		return instance;
	}

	public void putSession(String key, SessionDescription session) {
		sessions.put(key, session);
	}

	public void removeSession(String key) {
		if (key != null) {
			sessions.remove(key);
		}
	}
}
