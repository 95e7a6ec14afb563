package ice.debug;

/**
 * Stand-in for the browser engine's debug switches (the engine itself is not in this tree).
 * All checks and traces are off unless the system property <tt>ice.debug</tt> is "true".
 */
public class Debug {

    /** Internal consistency checks. */
    public static final boolean chk = Boolean.getBoolean("ice.debug");

    /** Trace output. */
    public static final boolean trace = chk;

    /** Reports of caught exceptions. */
    public static final boolean ex = chk;

    public static void trace(String message) {
        System.err.println("ice: " + message);
    }

    public static void ex(Throwable e, String message) {
        System.err.println("ice: " + message + ": " + e);
    }

    /** The error thrown where the code finds itself in a state it never expects. */
    public static RuntimeException bug() {
        return new IllegalStateException("ice: internal error");
    }

    public static void unreachable() {
        throw bug();
    }
}
