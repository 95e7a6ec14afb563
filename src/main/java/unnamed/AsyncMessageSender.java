package unnamed;

/**
 * Sends one reply of a control bus from a thread of its own, so that a bus answering a request
 * addressed to many (a wildcard) does not hold up the handling of the messages behind it.
 */
public class AsyncMessageSender implements Runnable {
    private ControlBus bus;
    private String targetAddress;
    private String message;

    public AsyncMessageSender(ControlBus bus, String targetAddress, String message) {
        this.bus = bus;
        this.targetAddress = targetAddress;
        this.message = message;
        Thread thread = ThreadUtil.createThread(this, "mStar - CB reply");
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        bus.sendRaw(message, targetAddress);
    }
}
