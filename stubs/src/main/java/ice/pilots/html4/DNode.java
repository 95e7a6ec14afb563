package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Stand-in for the browser engine's HTML DOM node (the engine itself is not in this tree). Nodes
 * are made as events need them, from the Swing document that the HTML pilot shows. An event
 * dispatched to a node reaches the listeners of the node and then of each node above it (it
 * bubbles), up to the document.
 */
public class DNode implements EventTarget {

    private DNode parent;

    /** Pairs of event type and listener. */
    private Vector listeners = new Vector();

    DNode(DNode parent) {
        this.parent = parent;
    }

    public DNode getParentNode() {
        return parent;
    }

    /** Adds the listener for the event type; adding it again changes nothing. */
    public void addEventListener(String type, EventListener listener, boolean useCapture) {
        synchronized (listeners) {
            if (find(type, listener) < 0) {
                listeners.addElement(new Object[] { type, listener });
            }
        }
    }

    public void removeEventListener(String type, EventListener listener, boolean useCapture) {
        synchronized (listeners) {
            int at = find(type, listener);
            if (at >= 0) {
                listeners.removeElementAt(at);
            }
        }
    }

    private int find(String type, EventListener listener) {
        for (int i = 0; i < listeners.size(); i++) {
            Object[] pair = (Object[]) listeners.elementAt(i);
            if (pair[0].equals(type) && pair[1] == listener) {
                return i;
            }
        }
        return -1;
    }

    /** Dispatches a {@link DOMUIEvent}; false when a listener prevented its default action. */
    public boolean dispatchEvent(Event evt) {
        DOMUIEvent e = (DOMUIEvent) evt;
        e.target = this;
        for (DNode n = this; n != null && !e.stopped; n = n.parent) {
            e.currentTarget = n;
            Object[] all = n.listeners.toArray();
            for (int i = 0; i < all.length; i++) {
                Object[] pair = (Object[]) all[i];
                if (pair[0].equals(e.getType())) {
                    ((EventListener) pair[1]).handleEvent(e);
                }
            }
        }
        return !e.prevented;
    }
}
