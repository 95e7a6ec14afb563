package unnamed;

/**
 * One timer of the SharedTimer: whom to call, with what, how often and when it was last serviced
 * (milliseconds). The entry is also the key that schedule returns and cancel takes.
 */
public class TimerEntry {
    public EventHandler callback;
    public Object payload;
    public int interval;
    public long time;

    public TimerEntry(EventHandler callback, Object payload, int interval) {
        this.callback = callback;
        this.payload = payload;
        this.interval = interval;
    }
}
