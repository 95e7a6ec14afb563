package unnamed;

/**
 * The thread that sends the web session manager's files to the others: it takes the
 * FileDistributors put on its queue and runs them one after the other, each sending its file
 * paced to the web media's bandwidth.
 */
public class WebSender implements Runnable {
    private MessageQueue queue;
    private Thread thread = null;

    public WebSender(MessageQueue queue) {
        this.queue = queue;
    }

    public synchronized void start(String name) {
        if (thread == null) {
            thread = ThreadUtil.createThread(this, name);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Stops after the file being sent; the files still queued stay there. */
    public synchronized void stop() {
        Thread t = thread;
        thread = null;
        if (t != null)
            t.interrupt();
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            // take gives null when stop interrupts the wait
            Object item = queue.take();
            if (item == null)
                continue;
            if (thread != Thread.currentThread()) {
                queue.put(item);
                break;
            }
            try {
                ((Runnable)item).run();
            } catch (Throwable t) {
                System.err.println("WebSender: sending failed");
                t.printStackTrace();
            }
        }
    }
}
