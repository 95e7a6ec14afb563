package unnamed;

/**
 * The frame rate a video grabber keeps to: the rate in frames a second and the time between two
 * frames that follows from it.
 */
public class FrameRateLimiter {
    private int rate;

    public FrameRateLimiter(int rate) {
        setRate(rate);
    }

    public synchronized int getRate() {
        return rate;
    }

    /** Rates below 1 are taken as 1. */
    public synchronized void setRate(int rate) {
        this.rate = Math.max(1, rate);
    }

    /** Milliseconds from one frame to the next: 40 at 25 frames a second. */
    public synchronized double getFrameInterval() {
        return 1000.0 / rate;
    }
}
