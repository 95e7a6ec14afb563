package unnamed;

import java.io.File;
import java.util.Vector;

/**
 * Keeps lock files fresh: each file added is touched (its modification
 * time set to now) at its own interval, so other processes see that the
 * file it guards is in use.
 */
public class LockFileUpdater implements Runnable {

    private static LockFileUpdater instance = null;

    private final Vector files = new Vector();
    private final Vector intervals = new Vector();
    private final Vector dueTimes = new Vector();
    private Thread thread = null;

    private LockFileUpdater() {
    }

    public static synchronized LockFileUpdater getInstance() {
        if (instance == null)
            instance = new LockFileUpdater();
        return instance;
    }

    /**
     * Adds a file to touch every interval milliseconds, from now on.
     */
    public synchronized void addFile(File file, int interval) {
        files.addElement(file);
        intervals.addElement(new Integer(interval));
        dueTimes.addElement(new Long(System.currentTimeMillis() + interval));
        notifyAll();
    }

    /**
     * Starts the thread that touches the files; later calls do nothing.
     */
    public synchronized void startUpdating() {
        if (thread == null) {
            thread = new Thread(this, "Lock file updater");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void run() {
        while (true) {
            long now = System.currentTimeMillis();
            long next = Long.MAX_VALUE;
            for (int i = 0; i < files.size(); i++) {
                long due = ((Long) dueTimes.elementAt(i)).longValue();
                if (due <= now) {
                    ((File) files.elementAt(i)).setLastModified(now);
                    due = now + ((Integer) intervals.elementAt(i)).intValue();
                    dueTimes.setElementAt(new Long(due), i);
                }
                next = Math.min(next, due);
            }
            try {
                if (next == Long.MAX_VALUE)
                    wait();
                else
                    wait(Math.max(1, next - now));
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
