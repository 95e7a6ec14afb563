package unnamed;

/**
 * Rate control for a member that sends without selective repeat: the worst loss that receivers
 * report (set from RtcpSession) drives the media's send bandwidth. Checked on the shared timer
 * once per minimum RTCP interval: a report above LOSS_LIMIT halves the rate, down to 8 MTUs;
 * otherwise the rate grows by 8 MTUs, up to the session's bandwidth for the media.
 */
public class RateFallback implements EventHandler {
    public static final int CHECK_INTERVAL = 5000;
    public static final double LOSS_LIMIT = 0.05;

    private String name;
    private MediaBandwidthManager rateTracker;
    private int rate, maxRate, minRate;
    private double lossRate;
    private boolean reported;
    private int source;
    private Object timerHandle;

    public RateFallback(String mediumName) {
        this.name = mediumName;
        rateTracker = BandwidthManager.getInstance().getMediaManager(name);
        minRate = 8 * BandwidthManager.getMtu(name);
    }

    /** The loss fraction (0 to 1) of the latest worst report. */
    public synchronized void setLossRate(double rate) {
        lossRate = rate;
        reported = true;
    }

    /** The member that sent the worst report. */
    public synchronized void setSource(int ssrc) {
        source = ssrc;
    }

    public synchronized void start() {
        if (timerHandle != null)
            return;
        maxRate = BandwidthManager.getInstance().getMaxSdpBandwidth(name);
        rate = maxRate;
        reported = false;
        timerHandle = SharedTimer.getInstance().schedule(this, name, CHECK_INTERVAL);
    }

    public synchronized void stop() {
        if (timerHandle != null) {
            SharedTimer.getInstance().cancel(timerHandle);
            timerHandle = null;
        }
    }

    public synchronized Object handleEvent(Object timer, Object arg) {
        int newRate;
        if (reported && lossRate > LOSS_LIMIT)
            newRate = Math.max(rate / 2, minRate);
        else
            newRate = Math.min(rate + minRate, maxRate);
        reported = false;
        if (newRate != rate) {
            rate = newRate;
            rateTracker.setBaseBandwidth(rate);
            rateTracker.propagateRate(source);
        }
        return null;
    }
}
