package unnamed;

import java.util.Hashtable;

/**
 * The names of the other parties of ended calls, by call key, so a call can still be named after
 * the stack has forgotten it.
 */
public class DisplayNameStore {

	private static DisplayNameStore instance;

	private Hashtable names = new Hashtable();

	public static synchronized DisplayNameStore getInstance() {
		if (instance == null) {
			instance = new DisplayNameStore();
		}
		return instance;
	}

	public String getName(CallKey key) {
		return (String) names.get(key);
	}

	public void putName(CallKey key, String name) {
		names.put(key, name);
	}
}
