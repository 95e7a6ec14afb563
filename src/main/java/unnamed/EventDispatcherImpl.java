/*
 * Delivers audio events to registered listeners on its own worker thread, so callers of dispatch
 * never run listener code. The first addAudioEventListener creates the queue and starts the
 * thread; before that, or while no listeners exist, dispatch drops events. Listener changes build
 * a new array under the instance lock and set a flag, and the worker refreshes its private copy
 * before each event. close ends the worker loop, empties the queue and forgets all listeners; a
 * later add starts a fresh thread.
 */
package unnamed;

import java.util.HashSet;
import java.util.LinkedList;

import prineto.agent.audio.event.AudioEvent;
import prineto.agent.audio.event.AudioEventDispatcher;
import prineto.agent.audio.event.AudioEventListener;

public final class EventDispatcherImpl implements AudioEventDispatcher, Runnable
{
    /**
     * close sets this to null, and the worker loop checks it to know when to stop.
     */
    private Thread thread;
    private HashSet listenerSet;
    /**
     * Replaced on every change, never altered in place, so a reference read under the lock stays
     * consistent.
     */
    private AudioEventListener[] listeners = new AudioEventListener[0];
    private LinkedList queue;

    /**
     * Tells the worker that its copy of the listeners is out of date.
     */
    private boolean listenersChanged;

// Thread stuff --------------------------------------------------------------

    private final void startThread()
    {
        // Called only from addAudioEventListener, under the instance lock, while listenerSet is
        // null.
        queue = new LinkedList();
        listenerSet = new HashSet();
        listeners = new AudioEventListener[0];

        this.thread = new Thread(this);
        this.thread.start();
    }

    public final synchronized void addAudioEventListener(AudioEventListener l)
    {
        if (listenerSet == null) startThread();
        // The set ignores duplicates, so no rebuild happens for them. The array order follows the
        // HashSet, not the order of adding.
        if (listenerSet.add(l)) {
            listeners = (AudioEventListener[])listenerSet.toArray(
                    new AudioEventListener[listenerSet.size()]);
            listenersChanged = true;
        }
    }

    public final synchronized void removeAudioEventListener(AudioEventListener l)
    {
        if (listenerSet != null && listenerSet.remove(l)) {
            listeners = (AudioEventListener[])listenerSet.toArray(
                    new AudioEventListener[listenerSet.size()]);
            listenersChanged = true;
        }
    }

    /**
     * The listener count is checked under the instance lock, then the event is appended under the
     * queue's own lock. Consumed events are dropped, and each event is locked before it is queued.
     */
    public final void dispatch(AudioEvent e)
    {
        synchronized (this) {
            if (listeners.length <= 0) return;
        }

        if (e.isConsumed()) return;
        if (queue != null) {
            synchronized (queue) {
                e.lock();
                queue.add(e);
                // Wakes the worker if it is waiting for work.
                queue.notify();
            }
        }
    }

    /**
     * Takes events from the front of the queue one at a time, holding the queue lock only while
     * removing, and delivers each outside any lock. When the queue is empty it waits once and
     * returns to the outer loop, which ends once the thread field is null.
     */
    public final void run()
    {
        AudioEventListener[] _listeners = null;

        while (thread != null)
        {
            try
            {
                // Deliver every queued event, then wait once for more
                while (true)
                {
                    AudioEvent e = null;
                    synchronized (queue)
                    {
                        if (!queue.isEmpty()) {
                            e = (AudioEvent)queue.remove(0);
                        }
                    }

                    if (e == null)
                    {
                        synchronized (queue) {
                            // The empty check is repeated under the lock, so an event added
                            // between the two blocks does not leave the worker waiting.
                            if (queue.isEmpty()) queue.wait();
                        }
                        break;
                    }

                    synchronized (this) {
                        if (listenersChanged) {
                            // _listeners starts null. An event is only queued after an add has set
                            // the flag, so the copy exists before the first delivery.
                            _listeners = (AudioEventListener[])listeners.clone();
                            listenersChanged = false;
                        }
                    }
                    // Stops early once a listener consumes the event. A throwing listener is
                    // logged and the remaining listeners still receive the event.
                    for (int i = 0; i < _listeners.length && !e.isConsumed(); i++)
                    {
                        try {
                            _listeners[i].onAudioEvent(e);
                        }
                        catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
            } catch (Throwable t) {
                // Catches anything that escapes, such as an interrupted wait, and yields before
                // looping again.
                t.printStackTrace();
                Thread.yield();
            }
        }
    }

// Debug info ----------------------------------------------------------------

    public final double getVolume() {
        String r = "$Revision: 1.13 $";
        // Parses the number after "$Revision:" the same way, giving 1.13.
        return new Double(r.substring(10, r.length()-1));
    }

    public final String getName2() {
        return "Norvale Audio Event Dispatcher";
    }

    public final String getValue(String indent)
    {
        if (indent == null) indent = "";
        else indent += "  ";

        StringBuffer buf = new StringBuffer();
        buf.append("This is a utility for dispatching events to\n");
        buf.append(indent).append("a set of installed listeners. It is used throughout\n");
        buf.append(indent).append("the audio code by other components for sending\n");
        buf.append(indent).append("out information of for example when a user becomes\n");
        buf.append(indent).append("an active audio sender, or who for the moment is\n");
        buf.append(indent).append("the loudest sending source.");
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

        buf.append(indent).append("+ thread: ");

        if (thread == null) {
            buf.append("not active\n");
        }
        else {
            buf.append(thread.getClass().getName()).append('@').append(thread.hashCode()).append('\n');
        }

        buf.append(indent).append("+ queued events: ");
        if (queue == null) {
            buf.append("no queue available\n");
        }
        else {
            buf.append(queue.size()).append('\n');
        }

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
        // Discards pending events and wakes the worker, which finds the queue empty and waits
        // again.
        if (queue != null)
        {
            synchronized (queue) {
                queue.clear();
                queue.notify();
            }
        }
    }

    public final void close()
    {
        // Cleared first, so the worker woken below leaves its loop.
        thread = null;
        if (queue != null)
        {
            synchronized (queue) {
                queue.clear();
                queue.notify();
            }
        }

        synchronized (this) {
            if (listenerSet != null) {
                listenerSet.clear();
            }
            listenerSet = null;
            listeners = new AudioEventListener[0];
        }
        // With the queue gone, dispatch queues nothing, and a later add recreates the queue, set
        // and thread.
        queue = null;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        // Uses the debug report with no base indent.
        appendInfo(buf, "");
        return buf.toString();
    }
}
