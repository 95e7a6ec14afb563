package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Names the sources heard in the session's RTP groups, and keeps the network status of the
 * packet handlers (the media server's proxies) that forward a session's packets: each registers
 * with the state of its path, and leaving a session resets them.
 */
public class Formatter {

    private static final Formatter instance = new Formatter();

    /** Boolean by PacketHandler: true while the handler's path is failing. */
    private final Hashtable handlers = new Hashtable();

    public static Formatter getInstance() {
        return instance;
    }

    /**
     * The name of source ssrc in the group of the given media (the group's cname): its SDES
     * name, else its nickname, else its CNAME. An unknown source gives its ssrc as an unsigned
     * number when orNumber is true, else null.
     */
    public static String lookupName(Integer ssrc, String mediaName, boolean orNumber) {
        Vector sessions = NetControl.getSessions();
        for (int i = 0; i < sessions.size(); i++) {
            RtpSession session = (RtpSession) sessions.elementAt(i);
            if (session.group == null || mediaName == null || !mediaName.equals(session.group.cname))
                continue;
            Log source = session.getSource(ssrc);
            if (source == null)
                continue;
            if (source.displayName != null && source.displayName.length() > 0)
                return source.displayName;
            if (source.nickname != null && source.nickname.length() > 0)
                return source.nickname;
            if (source.cname != null && source.cname.length() > 0)
                return source.cname;
        }
        return orNumber ? String.valueOf(ssrc.intValue() & 0xFFFFFFFFL) : null;
    }

    /** Registers a handler, with whether its path is failing now. */
    public void register(PacketHandler handler, boolean failing) {
        handlers.put(handler, Boolean.valueOf(failing));
    }

    public void unregister(PacketHandler handler) {
        handlers.remove(handler);
    }

    /**
     * Marks the path of every registered handler as working again; forget also drops the
     * registrations (the session is left for good, not for the net-less session).
     */
    public static void resetNetworkStatus(boolean forget) {
        Hashtable h = instance.handlers;
        synchronized (h) {
            if (forget) {
                h.clear();
                return;
            }
            for (Enumeration e = h.keys(); e.hasMoreElements();)
                h.put(e.nextElement(), Boolean.FALSE);
        }
    }
}
