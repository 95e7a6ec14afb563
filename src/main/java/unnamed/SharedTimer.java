package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
* A timer thread shared by all. A timer thread shared by the whole VM
* avoids each object creating a separate timer thread.
*
* Unless requested otherwise, the first call may come after a randomized part
* of the interval. This avoids peaks when many timers are created at the same time.
*/
public class SharedTimer implements Runnable {
    public static SharedTimer instance;
    public Thread thread = null;
    public Hashtable entries;
    private boolean pending = false; // indicate that some entries needs to be handled now.

    /**
    * Get the one and only instance of the SharedTimer.
    */
    public static synchronized SharedTimer getInstance() {
        if(instance == null)
            instance = new SharedTimer();

        return instance;
    }

    /* Constructor.
    */
    private SharedTimer() {
        entries = new Hashtable ();
    }

    /**
    * Set up a timer to be called periodically at the given interval.
    *
    * @param callback Object to be notified when the time interval pass.
    * The <code>handleEvent()</code> method will be called.
    *
    * @param payload This object will be passed as the second argument to
    * the <code>handleEvent()</code> callback function.
    *
    * @param timeout A time in milliseconds indicating how often this timer
    * will be notified.
    *
    * @return A key object that can be used to cancel this timer.
    */
    public synchronized Object schedule (EventHandler callback, Object payload, long timeout) {
        // The timeout is cast to int, and the start time is randomized as with the int variant.
        return schedule (callback, payload, (int)timeout, false);
    }

    /**
    * Same as above. Note that this will call the callback the first time
    * after a somewhat non-determinate small randomized time between 0 and
    * one given interval.
    */
    public synchronized Object schedule (EventHandler callback, Object payload, int interval) {
        return schedule (callback, payload, interval, false);
    }

    /**
    * Same as above. If trigStart is false, the starting point is moved back
    * by a random part of the interval. The callback may return an Integer
    * to set a new interval.
    */
    public synchronized Object schedule (EventHandler callback, Object payload, int interval, boolean trigStart) {
        TimerEntry entry = new TimerEntry (callback, payload, interval);

        entry.time = System.currentTimeMillis();
        // Example: with an interval of 1000 and a random factor of 0.3, the time moves back 300 ms
        // and the first call comes about 700 ms later.
        if (! trigStart)
            entry.time -= (long) (Math.random () * interval);

        // The entry is its own key and is the object cancel() expects.
        entries.put (entry, entry);
        // Makes nextEntry rescan after its current wait, so a new entry due sooner is not missed.
        pending = true;

        if (thread != null)
            notifyAll();
        else {
            // Started as a daemon so the timer never keeps the VM alive; a schedule after stop()
            // starts a new thread.
            thread = ThreadUtil.createThread (this, "mStar - SharedTimer");
            thread.setDaemon(true);
            thread.start();
        }
        return entry;
    }

    /**
    * Cancel a scheduled timer entry
    */
    public synchronized void cancel (Object problem) {
        if (problem == null)
            return;

        entries.remove (problem);
        pending = true;
        // Cancelling the last entry stops the thread.
        if (entries.size () == 0)
            stop ();
    }

    /**
    * Returns <code>true</code> if a timer with the given payload is scheduled
    */
    public synchronized boolean isScheduled (Object payload) {
        for (Enumeration e = entries.elements (); e.hasMoreElements () ;) {
            TimerEntry entry = (TimerEntry)e.nextElement();
            // Matched with equals; entries with a null payload never match.
            if (entry.payload != null && entry.payload.equals (payload))
                return true;
        }
        return false;
    }

    // Invoked by the timer thread
    public void run() {
        while (thread == Thread.currentThread ()) {
            try {
                // Wait for entry to arrive
                for (TimerEntry entry = nextEntry (); entry != null; entry = nextEntry ()) {
                    // Dispatch time passed event in the user defined method
                    if (entry.callback != null) {
                        Object result = null;
                        try {
                            // Runs without holding the timer's lock, so a callback may call
                            // schedule or cancel.
                            result = entry.callback.handleEvent(this, entry.payload);
                        }
                        // Isolated handling of error from user defined method
                        catch (Throwable e) {
                            System.err.println ("Shared timer ("+entry.callback+"), "+entry.payload+": "+e);
                            e.printStackTrace ();
                        }
                        // Save the returned new interval
                        if (result instanceof Integer)
                            entry.interval = ((Integer)result).intValue ();
                    }
                    // Update last serviced time
                    entry.time = System.currentTimeMillis ();
                }
            }
            // Handle internal errors thrown out
            catch (Throwable e) {
                // The loop goes on unless stop() has cleared the thread.
                System.err.println ("Shared timer error - restarting it!");
                e.printStackTrace ();
            }
        }
    }

    // Called by our thread to get the next entry
    private synchronized TimerEntry nextEntry () {
        long mindelta = 1000;
        TimerEntry res = null; // The next timer entry

        do {
            // Cleared before scanning; a schedule() during the wait below sets it again and forces
            // another scan.
            pending = false;

            // If the client terminated the timer
            if (thread != Thread.currentThread ())
                return null;

            // No entries, wait for it
            while (entries.isEmpty ()) {
                try {
                    wait ();
                }
                catch (InterruptedException e) {
                }

                // Timer terminated
                if (thread != Thread.currentThread ())
                    return null;
            }

            // Find the earliest expiration time
            long nextTime = Long.MAX_VALUE;
            long currentTime = System.currentTimeMillis ();

            for (Enumeration e = entries.elements (); e.hasMoreElements ();) {
                TimerEntry entry = (TimerEntry) e.nextElement ();
                // A negative delta means the entry is overdue.
                long delta = entry.time + entry.interval - currentTime;

                // An expired entry is always taken, else the one expiring first
                if (delta < 0 || delta < nextTime) {
                    res = entry;
                    mindelta = nextTime = delta;
                }
            }

            // If real waiting time
            if (mindelta > 10) {
                // Wait for the specified time or until notified
                try {
                    // Waiting releases the lock, so schedule(), cancel() and stop() can run
                    // meanwhile.
                    wait (mindelta);
                }
                catch (InterruptedException e) {
                }

                // Timer terminated ?
                if (thread != Thread.currentThread ())
                    return null;
            }
         }
         // While some entries may has changed during the waiting, do it once again
         while (pending);

        return res;
    }

    /**
    * Call stop to reset the timer and allow the thread to exit.
    */
    public synchronized void stop () {
        // If still running
        if (thread != null) {
            // Force run() to exit
            thread = null;
            // Wakes a waiting nextEntry so it sees the cleared thread and returns null.
            notifyAll();
        }
    }
}
