package unnamed;

import java.util.Vector;

/**
 * Holds the SipAgents whose stop had to wait for calls or transactions still under way, and stops
 * them again every second until each is done (SipAgent.stop hands itself back while still busy).
 */
public class AgentRegistry implements EventHandler {

	private static AgentRegistry instance;

	private Vector agents = new Vector();
	private Object task;

	public static synchronized AgentRegistry getInstance() {
		if (instance == null) {
			instance = new AgentRegistry();
		}
		return instance;
	}

	public synchronized void add(SipAgent agent) {
		if (!agents.contains(agent)) {
			agents.addElement(agent);
		}
		if (task == null) {
			task = SharedTimer.getInstance().schedule(this, null, 1000, true);
		}
	}

	public Object handleEvent(Object source, Object arg) {
		Vector waiting;
		synchronized (this) {
			waiting = (Vector) agents.clone();
			agents.removeAllElements();
		}
		for (int i = 0; i < waiting.size(); i++) {
			((SipAgent) waiting.elementAt(i)).stop();
		}
		synchronized (this) {
			if (agents.isEmpty() && task != null) {
				SharedTimer.getInstance().cancel(task);
				task = null;
			}
		}
		return null;
	}
}
