package unnamed;

/**
 * The probing of a portal's nodes that SessionLauncher runs before joining: it hears how the
 * ProbeClient gets on, gives the ProbeTool (a Stoppable) a time limit within which some node must
 * answer, and is cancelled once probing is over or the session starts anyway. abort says why
 * probing failed, naming the ports (IPv4, IPv6) on which the nodes answer probes.
 */
public class ProbeTask implements ProgressListener, EventHandler {
    private int timeoutMillis;
    private int ipv4Port;
    private int ipv6Port;
    private Stoppable tool;
    private Object timer;
    /** Answers counted at the end of the last probing round. */
    private int answers;

    public ProbeTask(int timeoutMillis, int ipv4Port, int ipv6Port) {
        this.timeoutMillis = timeoutMillis;
        this.ipv4Port = ipv4Port;
        this.ipv6Port = ipv6Port;
    }

    /** The tool to stop; its time limit starts now. */
    public synchronized void setProbeTool(Stoppable tool) {
        this.tool = tool;
        if (timer == null)
            timer = SharedTimer.getInstance().schedule(this, null, timeoutMillis, true);
    }

    public synchronized void onProgress(int code, int value) {
        if (code == ProbeClient.RESULT_STARTED || code == ProbeClient.RESULT_COMPLETE)
            answers = value;
    }

    /** The time limit passed: the probing stops unless a node has answered. */
    public Object handleEvent(Object source, Object arg) {
        Stoppable late = null;
        synchronized (this) {
            disarm();
            if (answers == 0)
                late = tool;
        }
        if (late != null)
            late.stop();
        return null;
    }

    /** Probing is over, or no longer wanted: the tool stops (if it still runs). */
    public void cancel() {
        Stoppable running;
        synchronized (this) {
            disarm();
            running = tool;
            tool = null;
        }
        if (running != null)
            running.stop();
    }

    /** Probing failed for the reason given (Constants.PROBE_FAILED: no node answered). */
    public void abort(int reason) {
        cancel();
        System.err.println("Probing failed (" + reason + "): no node answered on UDP port "
                + ipv4Port + " (IPv4) or " + ipv6Port + " (IPv6)");
    }

    private void disarm() {
        if (timer != null) {
            SharedTimer.getInstance().cancel(timer);
            timer = null;
        }
    }
}
