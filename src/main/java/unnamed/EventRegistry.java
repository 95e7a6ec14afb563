package unnamed;

import java.util.Vector;

/**
 * The messages a control bus listener wants (ControlBus.setCallbackHandler): the bus hands each
 * message to dispatch, which passes it to the listener once for every subscription it matches,
 * with that subscription's tag; other messages are dropped.
 */
public class EventRegistry {
    private Vector subscriptions = new Vector();

    public void add(EventSubscription subscription) {
        subscriptions.addElement(subscription);
    }

    public void dispatch(Message2 message, EventHandler listener, int matchLevel) {
        for (int i = 0; i < subscriptions.size(); i++) {
            EventSubscription s = (EventSubscription)subscriptions.elementAt(i);
            if (s.matches(message, matchLevel))
                listener.handleEvent(message, s.tag);
        }
    }
}
