package unnamed;

import java.util.Vector;

/**
 * Watches the group sessions of the control buses: when a link of a group's socket chain gives
 * up (a NetworkEvent, e.g. a RISP server that stopped answering), the bus sessions on that group
 * rejoin, which builds the group's sockets anew. One for the program; stop lets go of all.
 */
public class GroupMonitor implements NetworkEventListener {
    private static GroupMonitor instance = null;
    private Vector sessions = new Vector();

    public static synchronized GroupMonitor getInstance() {
        if (instance == null)
            instance = new GroupMonitor();
        return instance;
    }

    public synchronized void addSession(RtpSession session) {
        // A bus whose group could not be made passes null.
        if (session == null || sessions.contains(session))
            return;
        sessions.addElement(session);
        session.group.addListener(this);
    }

    public void onNetworkEvent(NetworkEvent event) {
        Vector hit = new Vector();
        synchronized (this) {
            for (int i = 0; i < sessions.size(); i++) {
                RtpSession session = (RtpSession)sessions.elementAt(i);
                if (session.group == event.source && !session.disconnected)
                    hit.addElement(session);
            }
        }
        for (int i = 0; i < hit.size(); i++)
            ((RtpSession)hit.elementAt(i)).rejoin(false);
    }

    public synchronized void stop() {
        for (int i = 0; i < sessions.size(); i++)
            ((RtpSession)sessions.elementAt(i)).group.removeListener(this);
        sessions.removeAllElements();
    }
}
