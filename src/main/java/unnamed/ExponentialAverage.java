package unnamed;

/**
 * A smoothed per-second rate of a running counter (bits sent, key frames). Each update gives
 * the counter's total so far; the rate since the previous update is folded into the average,
 * which keeps the given weight of its old value (0.5 by default). The first update after
 * construction or reset only takes the counter as the starting point; the first rate is then
 * taken as it is.
 */
public class ExponentialAverage {
    private double weight;
    private double average;
    private boolean started;
    private boolean averaged;
    private int lastCount;
    private long lastTime;

    public ExponentialAverage() {
        this(0.5);
    }

    public ExponentialAverage(double weight) {
        this.weight = weight;
        reset();
    }

    public synchronized double update(int count) {
        long now = System.currentTimeMillis();
        // A counter that went back has been restarted: start again from it.
        if (!started || count < lastCount) {
            started = true;
        } else if (now > lastTime) {
            double rate = (count - lastCount) * 1000.0 / (now - lastTime);
            // The first rate is taken as it is.
            average = averaged ? weight * average + (1.0 - weight) * rate : rate;
            averaged = true;
        } else {
            return average;
        }
        lastCount = count;
        lastTime = now;
        return average;
    }

    public synchronized double getAverage() {
        return average;
    }

    public synchronized void reset() {
        average = 0.0;
        started = false;
        averaged = false;
    }
}
