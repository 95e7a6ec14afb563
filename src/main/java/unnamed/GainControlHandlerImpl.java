/*
 * Keeps a set of gain control listeners and forwards gain and level notifications to them on the
 * calling thread. Listener changes rebuild an array snapshot. Notifications and changes share the
 * instance lock, so a notification sees a complete array and blocks changes from other threads
 * until every listener returns. close empties the set and open does nothing.
 */
package unnamed;

import java.util.HashSet;

import prineto.agent.audio.event.GainControlListener;
import prineto.agent.audio.event.GainControlListenerHandler;

public final class GainControlHandlerImpl implements GainControlListenerHandler
{
    /**
     * Created by the first add and set back to null by close.
     */
    private HashSet listenerSet;
    private GainControlListener[] listeners = new GainControlListener[0];

    public final synchronized void onGainChanged(Object source, int left, int right, int gain)
    {
        // Calls each listener in the snapshot in HashSet order. An exception from a listener stops
        // the loop and reaches the caller.
        if (listeners.length <= 0) return;
        else for (int i = 0; i < listeners.length; i++) {
            listeners[i].onLevelChanged(source, left, right, gain);
        }
    }

    public final synchronized void onLevelChanged(Object source, int left, int right, int gain)
    {
        if (listeners.length <= 0) return;
        else for (int i = 0; i < listeners.length; i++) {
            listeners[i].onGainChanged(source, left, right, gain);
        }
    }

    public final synchronized void addGainControlListener(GainControlListener l)
    {
        if (listenerSet == null) listenerSet = new HashSet();
        // Adding a listener that is already present leaves the array unchanged.
        if (listenerSet.add(l)) {
            listeners = (GainControlListener[])listenerSet.toArray(
                    new GainControlListener[listenerSet.size()]);
        }
    }

    public final synchronized void removeGainControlListener(GainControlListener l)
    {
        if (listenerSet != null && listenerSet.remove(l)) {
            listeners = (GainControlListener[])listenerSet.toArray(
                    new GainControlListener[listenerSet.size()]);
        }
    }

// Debug info ----------------------------------------------------------------

    public final double getVolume() {
        String r = "$Revision: 1.9 $";
        // Parses the number after "$Revision:" the same way, giving 1.9.
        return new Double(r.substring(10, r.length()-1));
    }

    public final String getName2() {
        return "Norvale Gain Control Handler";
    }

    public final String getValue(String indent)
    {
        if (indent == null) indent = "";
        else indent += "  ";

        StringBuffer buf = new StringBuffer();
        buf.append("This instance informs any listeners whenever\n");
        buf.append(indent).append("gain gain settings of the Mixer Control are\n");
        buf.append(indent).append("updated.");

        return buf.toString();
    }

    public final void appendInfo(StringBuffer buf, String indent)
    {
        if (buf == null) return;

        String _ind = indent+"  ";
        buf.append(_ind).append(getName2()).append(' ').append(getVolume()).append('\n');

        indent = _ind + "  ";

        buf.append(indent).append("+ ").append(getClass().getName()).append('@').append(hashCode()).append('\n');
        buf.append(indent).append("+ ").append(getValue(indent)).append('\n');

        buf.append(indent).append("+ listeners: ");

        synchronized (this) {
            if (listeners.length <= 0) buf.append("no listeners");
            else for (int i = 0; i < listeners.length; i++)
                buf.append("\n    ").append(indent)
                    .append(listeners[i].getClass().getName()).append('@')
                    .append(listeners[i].hashCode());
        }
        buf.append('\n');
    }

// Open and close ------------------------------------------------------------

    public final void open()
    {
        /* All ready. */
    }

    /**
     * Synchronized, so no notification runs while the listeners are dropped.
     */
    public final synchronized void close()
    {
        if (listenerSet != null) {
            listenerSet.clear();
        }
        listenerSet = null;
        listeners = new GainControlListener[0];
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        appendInfo(buf, "");
        return buf.toString();
    }
}
