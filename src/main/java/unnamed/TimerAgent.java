package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Watches a table of remote members (Log records keyed by SSRC) on the shared timer and tells its
 * handler about the quiet ones. The handler's handleEvent gets {event type, member} and the data
 * given here: SLEEP_EVENT when nothing came from a member for a while, DEAD_EVENT when nothing came
 * for long enough to drop it, STARVED_EVENT when its data stopped while its reports go on.
 */
public class TimerAgent implements EventHandler {

    public static final Integer SLEEP_EVENT = new Integer(0);
    public static final Integer DEAD_EVENT = new Integer(1);
    public static final Integer STARVED_EVENT = new Integer(2);

    /** Check period, and the silences after which the events are given, in milliseconds. */
    public static final int CHECK_INTERVAL = 5000;
    public static final long SLEEP_TIMEOUT = 30000L;
    public static final long DEAD_TIMEOUT = 300000L;
    public static final long STARVED_TIMEOUT = 10000L;

    public EventHandler handler;
    public Object data;
    public String name;
    public Hashtable members;
    public Object timerHandle;

    public TimerAgent(EventHandler handler, Object data, String name, Hashtable members) {
        this.handler = handler;
        this.data = data;
        this.name = name;
        this.members = members;
    }

    public synchronized void start() {
        if (timerHandle == null)
            timerHandle = SharedTimer.getInstance().schedule(this, name, CHECK_INTERVAL);
    }

    public synchronized void stop() {
        if (timerHandle != null) {
            SharedTimer.getInstance().cancel(timerHandle);
            timerHandle = null;
        }
    }

    /**
     * Called by the shared timer: checks every remote member against the current time.
     */
    public Object handleEvent(Object source, Object arg) {
        check(System.currentTimeMillis());
        return null;
    }

    /**
     * Gives the events due at the given time. They are collected first, so the handler may
     * remove members from the table.
     */
    public void check(long now) {
        Vector events = new Vector();
        Enumeration e = members.elements();
        while (e.hasMoreElements()) {
            Log member = (Log)e.nextElement();
            if (member.local)
                continue;
            long last = Math.max(member.lastPacketTime, member.lastReportTime);
            if (last == 0)
                continue;
            if (now - last > DEAD_TIMEOUT)
                events.addElement(new Object[] {DEAD_EVENT, member});
            else if (now - last > SLEEP_TIMEOUT) {
                // the next data packet starts a new active period
                member.lastDataTime = 0;
                events.addElement(new Object[] {SLEEP_EVENT, member});
            }
            else if (member.lastDataTime != 0 && now - member.lastDataTime > STARVED_TIMEOUT)
                events.addElement(new Object[] {STARVED_EVENT, member});
        }
        for (int i = 0; i < events.size(); i++)
            handler.handleEvent(events.elementAt(i), data);
    }
}
