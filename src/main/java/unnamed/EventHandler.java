package unnamed;

/**
 * The one-method callback of the program: queues, connections, the shared timer and the control
 * bus hand their events to it. The first argument is the event (a packet, a message, or the timer
 * itself), the second the context object the handler was registered with.
 */
public interface EventHandler {

    Object handleEvent(Object source, Object arg);
}
