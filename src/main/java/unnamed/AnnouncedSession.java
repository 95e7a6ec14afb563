package unnamed;

/**
 * AnnouncedSession -- Represents the announcement data required by the 
 * SAP announcer in order to respond efficiently to announces and withdraws.
 */
public class AnnouncedSession {

    public SessionDescription session;
    /**
     * Set by register and cleared by markAllStale. removeStale drops the entries still false.
     */
    public boolean seen = false;  // used for stale-check
    public byte[] data;
    public long expiresAt;
    public int ttl;
    public int length;
    private String name;
  
    /**
     * Constructor for new AnnouncedSession.   Assumes that we want to send the full SDP text.
     *
     * @param session SessionDescription object containing SDP information about the session.
     */
    public AnnouncedSession(SessionDescription session) {
	this(session, true);
    }


    /**
     * Constructor for new AnnouncedSession.
     *
     * @param session SessionDescription object containing SDP information about the session.
     * @param isFullSdpSend boolean, true to send the full SDP text, false to send only the
     *    "o=" line.
     */
    public AnnouncedSession(SessionDescription session, boolean isFullSdpSend) {
	this.session = session;

	// Allocate room for the 8-byte header and the payload
	if (isFullSdpSend) {
	    // The buffer is sized from the same text writeHeader encodes, so the payload fills it
	    // after the 8-byte header.
	    data = new byte[session.toString().getBytes().length + 8];
	} else {
	    data = new byte[("o=" + session.originLine).getBytes().length + 8];
	}
	length = SapHeader.writeHeader(session, data, 0,isFullSdpSend);  
	// The packet TTL is the session's TTL, which also chooses its scope table.
	ttl = session.getTtl();
    }

  public AnnouncedSession(SessionDescription session, String name) {
	this(session);
	setName(name);
    }

    public void setName(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }


    /**
     * Two announcements are equal when their session usernames match, whatever their payload.
     */
    public boolean equals(Object o) {
	if (o instanceof AnnouncedSession) {
	    return isSameSession((AnnouncedSession) o);
	} else {
	    return false;
	}
    }


    public int hashCode() {
	return session.originLine.hashCode();
    }


    public boolean isSameSession(AnnouncedSession a) {
	return session.originLine.equals(a.session.originLine);
    }
}
