package unnamed;

import java.util.Vector;

/**
 * The operations of a shared desktop (VncClient) waiting to go to the other participants: a
 * thread of its own sends them in turn through the whiteboard's channels, the lowest priority
 * number first and, within a priority, in the order they came.
 */
public class MessageQueue2 implements Runnable {

    private final WhiteboardModel model;
    private final Vector operations = new Vector();
    private final Vector priorities = new Vector();
    private Thread thread;

    public MessageQueue2(WhiteboardModel model) {
        this.model = model;
    }

    public synchronized void enqueue(Operation op, int priority) {
        int i = priorities.size();
        while (i > 0 && ((Integer)priorities.elementAt(i - 1)).intValue() > priority)
            i--;
        operations.insertElementAt(op, i);
        priorities.insertElementAt(new Integer(priority), i);
        if (thread == null) {
            thread = ThreadUtil.createThread(this, "Desktop sharing");
            thread.setDaemon(true);
            thread.start();
        }
        notifyAll();
    }

    /** Ends the sending thread; what is still queued is dropped. */
    public synchronized void close() {
        operations.removeAllElements();
        priorities.removeAllElements();
        if (thread != null)
            thread.interrupt();
        thread = null;
    }

    public void run() {
        while (true) {
            Operation op;
            synchronized (this) {
                while (operations.isEmpty() && thread == Thread.currentThread()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (thread != Thread.currentThread())
                    return;
                op = (Operation)operations.elementAt(0);
                operations.removeElementAt(0);
                priorities.removeElementAt(0);
            }
            model.send(op);
        }
    }
}
