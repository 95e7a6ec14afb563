package unnamed;

/**
 * Makes the threads of the program. The thread is created, not started: every caller starts it
 * itself, often after setting a name or the daemon flag.
 */
public class ThreadUtil {

    public static Thread createThread(Runnable target, String name) {
        return new Thread(target, name);
    }

    public static Thread createThread(Runnable target) {
        return new Thread(target);
    }
}
