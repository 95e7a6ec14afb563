package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SapAnnouncer -- Keeps the sessions to announce in one table per TTL scope,
 * and periodically announces them over SAP.
 */
public class SapAnnouncer implements EventHandler, Runnable { 
    
    /**
     * Holds one table per scope, indexed like TTL_LIMITS. Each table maps a session id to its
     * AnnouncedSession.
     */
    public Hashtable[] tables;                // A list of announced sessions.
    public MulticastSocket multicastSocket;    // Our means of communication
    public InetAddress group;               // The group through which we communicate
    public int port;                        // The port through which we communicate
    /**
     * timers[i] is the pending timer of tables[i], or null when that scope has none.
     */
    public Object[] timers = new Object[TTL_LIMITS.length]; // The timeouts for the announcer.
    public SharedTimer timerFactory;        // The timer (used to create timer, called by the individual timers). 
    private volatile Thread announcerThread;
    private MessageQueue announceQueue;
    private volatile boolean running;

    /**
     * These are the upper TTL bounds of the scopes. ttlToScope picks the first bound that fits, so
     * TTL 64 falls in scope 2 (limit 127).
     */
    public static final int[] TTL_LIMITS = new int[] {15, 63, 127, 255};
    public static final int MIN_TTL = 1;
    public static final int ANNOUNCE_DELAY_MS = 200;  // delay between successive announcements when running
    /**
     * Used as the divisor in computeInterval for each scope, indexed like TTL_LIMITS.
     */
    public static final int[] INTERVALS = new int[] {2000, 1000, 1000, 200};

    public SapAnnouncer() throws SocketException, UnknownHostException, IOException {
	this("224.2.127.254", 9875);
    }

    /**
     * SapAnnouncer constructor -- Creates the data structures to
     * store sessions in time buckets, and to operate them with timers. 
     *
     * @param sapGroup String containing the multicast address to announce to.
     * @param sapGroupPort Integer representing the port number to announce to. 
     */
    public SapAnnouncer(String sapGroup, int sapGroupPort) throws SocketException, UnknownHostException, IOException {
	tables = new Hashtable[TTL_LIMITS.length]; //the hashtable list of announced sessions
	for (int i = 0; i < tables.length; i++) {
	    tables[i] = new Hashtable();
	}

	announceQueue = new MessageQueue();
	multicastSocket = new MulticastSocket();
	group = InetAddress.getByName(sapGroup);
	port = sapGroupPort;
	timerFactory = SharedTimer.getInstance();
	running = false;
    }


    /**
     * announce -- Adds a session to the cache of announced sessions.
     *
     * @param session SessionDescription -- the session to be added to the list of items announced by
     *    the announcer.
     */
    public void announce(SessionDescription session) {
	register(new AnnouncedSession(session));
    }


    /**
     * announce -- Adds a session to the cache of announced sessions, and sets the session's name to
     * a specified value.
     *
     * @param session SessionDescription -- the session to be added to the list of items 
     *    announced by the announcer.
     * @param name String -- The name to present in the user interface for the session.
     */
    public void announce(SessionDescription session, String name) {
	register(new AnnouncedSession(session, name));
    }


    /**
     * announce -- Adds a session to the cache of announced sessions, optionally
     * without sending it right away.
     *
     * @param session SessionDescription -- Session to be announced.
     * @param name String -- Name of the session.
     * @param withComplete boolean -- true to send the announcement immediately (when running)
     */
    public void announce(SessionDescription session, String name, boolean withComplete) {
	register(new AnnouncedSession(session, name), withComplete);
    }


    /**
     * withdraw -- Removes the given session from the cached sessions of its scope, and announces
     *    that we are no longer broadcasting the session.
     *    
     * @param session SessionDescription -- The session to be withdrawn.
     */
    public void withdraw(SessionDescription session) {
	// Sends only the "o=" line, which SapHeader marks as message type 1.
	AnnouncedSession a = new AnnouncedSession(session, false);
	int index = ttlToScope(session.getTtl());
	Hashtable h = tables[index];
	// Hashtable enumerations are not fail-fast, so removing entries while enumerating does not
	// throw.
	Enumeration e = h.keys();
	while (e.hasMoreElements()) {
	    Object key = e.nextElement();
	    if (session.getId().equals(((AnnouncedSession) h.get(key)).session.getId())) {
		h.remove(key);
	    }
	}
	sendPacket(a);
    }

    
    /**
     * Starts the announcer thread, and announces all cached sessions immediately.
     */
    public void start() {
	if (announcerThread == null || !running) {
	    announcerThread = ThreadUtil.createThread(this, "mStar - SAPAnnouncer");
	}
	if (!running) {
	    running = true;
	    announcerThread.start();
	}
	running = true;

	// announce everything right away
	for (Enumeration e = sessions(); e.hasMoreElements(); ) {
	    AnnouncedSession as = (AnnouncedSession) e.nextElement();
	    sendPacket(as);
	}
    }


    public void stop() {
	// Queued tables are dropped. The run loop ends after its current sleep or send.
	running = false;
	announceQueue.clear();
    }
    

    /**
     * Marks every session in the tables as stale. Registering a session
     * again marks it as seen.
     */
    public void markAllStale() {
	for (int i = 0; i < tables.length; i++) {
	    Enumeration e = tables[i].elements();
	    while (e.hasMoreElements()) {
		AnnouncedSession as = (AnnouncedSession) e.nextElement();
		as.seen = false;
	    }
	}
    }


    /**
     * Remove all stale sessions from the tables. 
     */
    public void removeStale() {
	for (int i = 0; i < tables.length; i++) {
	    // Removing entries while using the key enumeration does not throw, because Hashtable
	    // enumerations are not fail-fast.
	    for (Enumeration e = tables[i].keys(); e.hasMoreElements(); ) {
		Object key = e.nextElement();
		if (((AnnouncedSession) tables[i].get(key)).seen == false) {
		    tables[i].remove(key);
		}
	    }
	}	
    }


    /**
     * register -- Registers the session in the cache of sessions announced by this 
     *    application.  If the session has not been registered before, the new session is
     *    broadcast over SAP.   This method also reschedules the timer of the session's scope.
     *
     * @param session AnnouncedSession -- The session announced to the network.
     */
    private void register(AnnouncedSession session) {
	register(session, true);
    }

	//判断是否刷新（更新）会话，若不是则添加会话到会话列表中
    private void register(AnnouncedSession session, boolean sendNow) {
	// ttlToScope throws for a TTL outside 1..255, so such a session is never stored.
	int tableIndex = ttlToScope(session.session.getTtl()); //根据会话的ttl，会话将插入到相应的habletable中
	Hashtable table = tables[tableIndex];
	// Entries are keyed by the session's id, so sessions from the same origin address are kept
	// side by side.
	String key = session.session.getId();

	// see if an update of the timer is enough?
	//判断这个会话（用来标识的是发起者的地址和会话的标识）是否已经存在于一个会话表中
	if (table.containsKey(key)) {
	    AnnouncedSession old = (AnnouncedSession) table.get(key);
	    // When both origin and id match, only the seen flag is refreshed. The timer is left as it
	    // is and nothing is sent.
	    if (session.session.getId().equals(old.session.getId())) {
		old.seen = true;
		return; //刷新现有的会话　
	    }
	}

	session.seen = true;

	// new announced session in the current list
	//在hashtable table中添加对等点的（announcedsession）会话
	table.put(key, session);
	// recompute the interval (using session length sum)
	//重新计算table的长度大小
	int len= 0;
	// Adds up the packet lengths in this scope, including the session just added.
	for (Enumeration e = table.elements(); e.hasMoreElements(); ) {
	    AnnouncedSession s = (AnnouncedSession) e.nextElement();
	    len += s.length;
	}
	int interval = computeInterval(INTERVALS[tableIndex], table.size(), len);
	// Any pending timer of the scope is cancelled first, so each scope has at most one timer.
	timers[tableIndex] = refreshTimer(timers[tableIndex], new Integer(tableIndex), interval);
	if (running && sendNow){ //发送刷新的会话到等点
	    sendPacket(session);
	}
    }


    /**
     * ttlToScope -- Converts the Time-To-Live to a scope.  In SAP, scopes are an integer number
     * that represent how far (in  hops) the message can travel.  It is assumed that administratively
     * scoped values have been filtered by this point.
     *
     * @param ttl int containing a TTL.
     * @return int representing the scope of the SAP announcement.
     */
    public static int ttlToScope(int ttl) {
	for (int i = 0; i < TTL_LIMITS.length; i++) {
	    // A TTL below MIN_TTL matches no scope and ends in the exception below.
	    if (ttl >= MIN_TTL && ttl <= TTL_LIMITS[i]) {
		return i;
	    }
	}
	throw new IllegalArgumentException("TTL out of bounds: " + ttl);
    }


    public void run() {
	while (running && Thread.currentThread() == announcerThread) {
	    try {
		//sessions queue is empty
		if (announceQueue.isEmpty()) {
		    try {
			Thread.sleep(1000);
		    } catch (InterruptedException e) {}
		    continue; 
		}
		//get the session queue from messagequeue
		Hashtable sessions = (Hashtable) announceQueue.take();
		if (sessions != null) {
		    // send each session, and a pause between them.
		    for (Enumeration e = sessions.elements(); e.hasMoreElements(); ) {
			AnnouncedSession session = (AnnouncedSession) e.nextElement();
			sendPacket(session);	  //send packet

			// Spaces the packets of one scope ANNOUNCE_DELAY_MS apart.
			try {Thread.sleep(ANNOUNCE_DELAY_MS);} catch (InterruptedException e2) {}
		    }
		}
	    } catch (Exception e) {
		System.err.println("Announcer exception: " + e);
	    }
	}
    }



    /**
     * refreshTimer -- Refreshes the timer for a given scope.
     *
     * @param t Object -- timer information for a given scope -- this may be null.
     * @param scope Object -- Integer containing the scope for which to reset the timer.
     * @param interval int -- amount of time, in milliseconds in which the announcements in the
     *    given scope should be broadcast again.
     */
    private Object refreshTimer(Object t, Object scope, int interval) {
	if (t != null) {
	    timerFactory.cancel(t);
	}
	return  timerFactory.schedule(this, scope, interval);
    }

    // Called by the timer of a scope: withdraws expired sessions, queues the rest
    // for announcing and returns the next interval, or null when the scope is empty.
    public Object handleEvent(Object source, Object scope) {
	// scope is the Integer given to refreshTimer, i.e. the table index.
	int i = ((Integer) scope).intValue();
	Hashtable table = tables[i];
	long now = NetUtil3.getNtpTime();
	for (Enumeration e =  table.elements(); e.hasMoreElements(); ) {
	    AnnouncedSession s = (AnnouncedSession) e.nextElement();
	    boolean expired = true;
	    for (int j = 0; j < s.session.times.length; j++) {
		String time2 = s.session.times[j];
		// Each time entry is read from the text after its first space. For "100 200", 200 is
		// compared with now. A session expires only when every entry is nonzero and not after now.
		// Text that is not a number makes this call throw.
		String timeString = time2.substring(time2.indexOf(' ') + 1).trim();
		long timeL = Long.parseLong(timeString);
		if (timeL > now || timeL == 0) {
		    expired = false;
		}
	    }
	    if (expired) {
		withdraw(s.session); // withdraw the expired session
	    }
	}

	if (table.isEmpty()) {
	    // Returning null leaves the scope without a timer until the next register call.
	    timerFactory.cancel(timers[i]);
	    return null;
	} else {
	    if (running) {
		// When not running, the table is not queued, but an interval is still returned, so the
		// timer keeps firing.
		announceQueue.put(table);
	    }
	    int len= 0;
	    for (Enumeration e = table.elements(); e.hasMoreElements(); ) {
		AnnouncedSession s = (AnnouncedSession) e.nextElement();
		len += s.length;
	    }
	    int interval = computeInterval(INTERVALS[i], table.size(), len);
	    return new Integer(interval);  //发出的下一个会话到相应的hashtable的间隔
	}
    }
  


    /**
     * computeInterval -- Computes the interval before another signal should be sent.
     *
     * @param bandwidthBitsPerSecond int -- the bandwidth dedicated to announcements.
     * @param nSessions int -- number of sessions in a given scope.
     * @param meanLength int -- total length of the sessions in the scope.
     * @return an int containing the number of milliseconds to wait before making this call again.
     */
    private int computeInterval(int bandwidthBitsPerSecond, int nSessions, int meanLength) {
	//每个会话发送的间隔　
	int intervalSeconds = Math.max(300, (8 * meanLength) / bandwidthBitsPerSecond);
	double delta = intervalSeconds / 3.0;   //vary the interval by up to a third to avoid synchronization.
	// The jitter is within plus or minus a third, so 300 seconds becomes 200 to 400 seconds.
	int interval = intervalSeconds + (int) Math.round((Math.random() * 2 * delta) - delta);
	interval *= 1000;   //convert to milliseconds
	return interval;
    }

   
    /**
     * clearAnnouncements -- Removes the cache of sessions from the announcer, and stops all timers that 
     *    were advertising available sessions.
     */
    public void clearAnnouncements() {
	// Each timer is cancelled and forgotten, so the next register schedules a new one.
	for (int i = 0; i < tables.length; i++) {
	    tables[i].clear();
	    if (timers[i] != null) {
		timerFactory.cancel(timers[i]);
		timers[i] = null;
	    }	   
	}
    }
   

    /**
     * sessions -- Returns the complete list of sessions, of all types, present in the tables.
     *
     * @return an Enumeration containing all of the AnnouncedSessions in the tables.
     */
    public Enumeration sessions() {
	return allSessions().elements();
    }

//获得所有会话列表
    public Vector allSessions() {
	// Returns a new Vector, so later changes to the tables do not alter it.
	Vector v = new Vector();
	for (int i = 0; i < tables.length; i++) {
	    v.addAll(tables[i].values());
	}
	return v;
    }

    public Vector getSessionIds() {
	Vector ret = new Vector(20);
	Vector l = allSessions();
	for (int i = 0; i < l.size(); i++) {
	    ret.addElement(((AnnouncedSession) l.elementAt(i)).session.getId());
	}
	return ret;
    }



 
    /**
     * sendPacket -- Actually sends a packet out.
     *
     * @param theInfo AnnouncedSession representing the information to send.
     */
    public void sendPacket(AnnouncedSession theInfo) {
	// Only the first length bytes of data are sent.
	DatagramPacket theSAPPacket = new DatagramPacket(theInfo.data, theInfo.length, group, port);
	try {
	    multicastSocket.send(theSAPPacket, (byte) theInfo.ttl);
	} catch (Exception e) {
	    System.err.println("SAPAnnouncer: Error sending announcement, " + e);
	}
    }
}
