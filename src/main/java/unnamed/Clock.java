package unnamed;

/**
 * The wall clock the bandwidth managers, the RISP keepalive and the video statistics read, in
 * milliseconds.
 */
public class Clock {

    public static long now() {
        return System.currentTimeMillis();
    }
}
