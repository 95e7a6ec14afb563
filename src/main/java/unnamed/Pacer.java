package unnamed;

/**
 * Paces a sender to a rate: each call says how long one more unit would take at the rate
 * (milliseconds), and computeDelay answers how long to sleep now so that the units sent so far
 * keep to that rate, counting the time the sender spent between calls. After a stall of more
 * than a second the schedule starts afresh instead of sending a burst to catch up.
 */
public class Pacer {
    private double next = -1;

    public long computeDelay(double millis) {
        long now = System.currentTimeMillis();
        if (next < 0 || next < now - 1000)
            next = now;
        next += millis;
        long delay = (long)(next - now);
        return delay > 0 ? delay : 0;
    }
}
