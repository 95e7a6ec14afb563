package unnamed;

import java.util.Vector;

/**
 * Hands the messages put into its QueueDispatchers on to those queues. While enabled, messages
 * are held and delivered in order by the scheduler's own thread, so a sender never waits on the
 * receiving side; otherwise each is delivered at once in the sender's thread. flush delivers a
 * dispatcher's held messages at once; stop ends the thread.
 */
public class Scheduler implements Runnable {
    private boolean enabled;
    private Thread thread = null;
    // Held messages, as pairs: dispatcher, message
    private Vector pending = new Vector();

    public Scheduler(boolean enabled) {
        this.enabled = enabled;
    }

    public QueueDispatcher createDispatcher() {
        return new QueueDispatcher(this);
    }

    public void enqueue(QueueDispatcher dispatcher, Object message) {
        synchronized (this) {
            if (enabled) {
                pending.addElement(dispatcher);
                pending.addElement(message);
                if (thread == null) {
                    thread = ThreadUtil.createThread(this, "mStar - Scheduler");
                    thread.setDaemon(true);
                    thread.start();
                }
                notifyAll();
                return;
            }
        }
        dispatcher.deliverNow(message);
    }

    /**
     * Delivers, in order, the messages held for the dispatcher.
     */
    public void flush(QueueDispatcher dispatcher) {
        Vector messages = new Vector();
        synchronized (this) {
            for (int i = 0; i < pending.size(); ) {
                if (pending.elementAt(i) == dispatcher) {
                    messages.addElement(pending.elementAt(i + 1));
                    pending.removeElementAt(i);
                    pending.removeElementAt(i);
                } else {
                    i += 2;
                }
            }
        }
        for (int i = 0; i < messages.size(); i++) {
            dispatcher.deliverNow(messages.elementAt(i));
        }
    }

    public synchronized void stop() {
        thread = null;
        notifyAll();
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void run() {
        while (true) {
            QueueDispatcher dispatcher;
            Object message;
            synchronized (this) {
                while (thread == Thread.currentThread() && pending.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (thread != Thread.currentThread()) {
                    return;
                }
                dispatcher = (QueueDispatcher) pending.elementAt(0);
                message = pending.elementAt(1);
                pending.removeElementAt(0);
                pending.removeElementAt(0);
            }
            // Delivered outside the lock, so the receiver may send in turn.
            try {
                dispatcher.deliverNow(message);
            } catch (Throwable t) {
                System.err.println("Scheduler: delivery to " + dispatcher + " failed");
                t.printStackTrace();
            }
        }
    }
}
