/*
 * Tracks and switches an agent's local audio sending and receiving, keeping its device, network
 * connection and volume handler in step, and announces each change as an event. setLevels and
 * setEnabled are synchronized; each calls the device first and only updates the connection, volume
 * handler and flag when that call succeeds. A property goes to the device when the device reports
 * it as a feature, and otherwise into a local table. Each setProperty call fires a property-change
 * event while a dispatcher exists. open and close both force sending and receiving off, and close
 * then drops every collaborator reference.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import prineto.agent.audio.AudioAgent;
import prineto.agent.audio.device.AudioControl;
import prineto.agent.audio.device.AudioDevice;
import prineto.agent.audio.event.AudioEvent;
import prineto.agent.audio.event.AudioEventDispatcher;
import prineto.agent.audio.event.AudioEventListener;
import prineto.agent.audio.event.VolumeListenerHandler;
import prineto.agent.audio.net.AudioConnection;

public final class AudioControlImpl implements AudioControl
{
    /**
     * Holds properties the device does not handle. Hashtable rejects null keys and values, so
     * storing a null value here throws NullPointerException.
     */
    private final Hashtable properties = new Hashtable();

    /**
     * Created in the constructor and set to null by close. Every use checks for null, so calls
     * after close skip event delivery.
     */
    private AudioEventDispatcher eventDispatcher = null;
    private AudioConnection connection           = null;
    private AudioDevice audioDevice              = null;
    private VolumeListenerHandler volumeHandler  = null;

    /**
     * These flags record whether sending and receiving were last switched on successfully. The
     * transition methods compare against them, so a repeated request returns false without
     * touching the device.
     */
    private boolean sending = false;
    private boolean receiving = false;

    /**
     * Holds the last non-empty destination list accepted by setLevels. getLevels reports it, and
     * appendInfo shows "public" when it is null or empty.
     */
    private int[] destinations = null;
    /**
     * Set through the "mstar.audio.privateaudioenabled" property. When false, setLevels refuses
     * any non-empty destination list.
     */
    private boolean allowPrivate = true;

    public AudioControlImpl(AudioAgent agent, VolumeListenerHandler volume)
    {
        this.audioDevice = agent.getDevice();
        this.connection = agent.getConnection();
        this.volumeHandler = volume;
        this.eventDispatcher = new EventDispatcherImpl();
    }

    /**
     * Applies destinations first, then switches sending. A null or empty array clears the
     * connection's destinations. A non-empty array is stored, and is passed to the connection only
     * when send is true. Returns true only when the sending state flips. For example, send=true
     * and levels={3,7} while idle stores {3,7}, activates the device, starts sending, mutes the
     * volume handler and dispatches an event carrying {3,7}; repeating the call updates
     * destinations again and returns false.
     */
    public final synchronized boolean setLevels(boolean send, int[] levels)
    {
        // After close both references are null, so every call returns false.
        if (connection == null || audioDevice == null) {
            return false;
        }

        AudioEvent e;

        if (levels == null || levels.length <= 0) {
            connection.setDestinations(null);
        }
        else
        {
            if (allowPrivate) {
                destinations = levels;
                connection.setDestinations(send ? levels : null);
            }
            else {
                // Any earlier destinations on the connection are cleared before the call fails,
                // and the sending state is left as it was.
                connection.setDestinations(null);
                return false;
            }
        }

        if (send && !sending)
        {
            // The connection and flag follow the device: if activation fails nothing else changes
            // and the call returns false.
            if (audioDevice.setActive(true) == true)
            {
                connection.setSending(true);
                // The volume handler is muted while sending and unmuted when sending stops.
                if (volumeHandler != null) volumeHandler.setMuted(true);

                sending = true;

                if (eventDispatcher != null) {
                    e = new AudioEvent(this, 262145);
                    // Listeners get the array passed in, which is null when sending starts through
                    // setMute.
                    e.setProperty(AudioEvent.DEST_KEY, levels);
                    eventDispatcher.dispatch(e);
                }
            }
            else return false;
        }
        else if (!send && sending)
        {
            if (audioDevice.setActive(false))
            {
                connection.setSending(false);
                if (volumeHandler != null) volumeHandler.setMuted(false);

                sending = false;

                if (eventDispatcher != null) {
                    e = new AudioEvent(this, 262146);
                    eventDispatcher.dispatch(e);
                }
            }
            else return false;
        }
        else return false;

        return true;
    }

    /**
     * Clears the connection's destinations, then switches sending off, or on with no destinations
     * when send is true.
     */
    public final boolean setMute(boolean send) {
        return setLevels(send, null);
    }

    /**
     * Passes the requested value to the device's setPaused. Only on success does it update the
     * connection, the volume handler's lock and the receiving flag, then dispatch an event.
     * Returns false when there is no connection, the state already matches or the device refuses.
     */
    public final synchronized boolean setEnabled(boolean receive)
    {
        if (connection == null) return false;

        AudioEvent e;

        if (receive && !receiving)
        {
            if (audioDevice.setPaused(true))
            {
                connection.setReceiving(true);
                if (volumeHandler != null) volumeHandler.setLocked(true);

                receiving = true;
                if (eventDispatcher != null) {
                    e = new AudioEvent(this, 262148);
                    eventDispatcher.dispatch(e);
                }
            }
            else return false;
        }
        else if (!receive && receiving)
        {
            if (audioDevice.setPaused(false))
            {
                connection.setReceiving(false);
                if (volumeHandler != null) volumeHandler.setLocked(false);

                receiving = false;
                if (eventDispatcher != null) {
                    e = new AudioEvent(this, 262152);
                    eventDispatcher.dispatch(e);
                }
            }
            else return false;
        }
        else return false;

        return true;
    }

    public final boolean isMuted()
    {
        // Returns the receiving flag set by setEnabled.
        return receiving;
    }

    public final boolean isOn() {
        // Returns the sending flag set by setLevels.
        return sending;
    }

    public final int[] getLevels() {
        // Returns the stored array itself, so the caller shares it with this instance.
        return destinations;
    }

    /**
     * Disables the connection source whose id is level when overrule is true, and enables it
     * otherwise. It then dispatches one of two event types with the id under SSRC_KEY. Does
     * nothing once the connection is gone.
     */
    public final void setLevel(boolean overrule, int level)
    {
        if (connection == null) return;
        connection.setSourceEnabled(level, !overrule);

        if (eventDispatcher != null)
        {
            AudioEvent e = new AudioEvent(this, overrule ? 262160 : 262176);
            e.setProperty(AudioEvent.SSRC_KEY, new Integer(level));
            eventDispatcher.dispatch(e);
        }
    }

    public final boolean setMode(int mode)
    {
        if (connection != null) {
            // Changes nothing: true when the connection reports the given source as disabled,
            // false when it is enabled or no connection exists.
            return !connection.isSourceEnabled(mode);
        }
        return false;
    }

    public final String[] getNames() {
        // Returns an empty array rather than null after close.
        return (audioDevice != null ? audioDevice.getNames() : new String[0]);
    }

    public final boolean hasControl(String control) {
        return (audioDevice != null ? audioDevice.hasFeature(control) : false);
    }

    /**
     * A key the device reports through hasFeature is set on the device and never stored locally.
     * Other keys go into the local table after the two special keys apply their side effects;
     * those two need a Boolean value or the cast throws ClassCastException. Returns the previous
     * value, or null if there was none. The change event fires even when the value is unchanged.
     */
    public final Object setProperty(String key, Object property)
    {
        Object oldProperty = null;
        if (audioDevice != null && audioDevice.hasFeature(key)) {
            oldProperty = audioDevice.setProperty(key, property);
        }
        else
        {
            if ("mstar.audio.loopback".equals(key)) {
                connection.setLoopback(((Boolean)property).booleanValue());
            }
            else if ("mstar.audio.privateaudioenabled".equals(key)) {
                allowPrivate = ((Boolean)property).booleanValue();
            }
            oldProperty = properties.put(key, property);
        }
        firePropertyChanged(key, property, oldProperty);
        return oldProperty;
    }

    public final int setIntProperty(String key, int property)
    {
        // The old value is read first, so the key must already hold an Integer. Otherwise
        // getIntProperty throws NumberFormatException and nothing is stored.
        int oldProperty = getIntProperty(key);
        setProperty(key, new Integer(property));
        return oldProperty;
    }

    public final boolean setBooleanProperty(String key, boolean property)
    {
        // The old value is read first, so the key must already hold a Boolean, or
        // NumberFormatException is thrown before anything is stored.
        boolean oldProperty = getBooleanProperty(key);
        setProperty(key, (property ? Boolean.TRUE : Boolean.FALSE));
        return oldProperty;
    }

    /**
     * Looks in the device first, then in the local table. An unknown key throws
     * NumberFormatException instead of returning null.
     */
    public final Object getProperty(String key)
    {
        if (audioDevice != null && audioDevice.hasFeature(key)) {
            return audioDevice.getProperty(key);
        }
        else if (properties.containsKey(key)) {
            return properties.get(key);
        }
        throw new NumberFormatException("Property "+key+" not found.");
    }

    public final int getIntProperty(String key)
    {
        // Throws NumberFormatException both for a missing key and for a value of another type,
        // such as a Boolean.
        Object property = getProperty(key);
        if (property != null && property instanceof Integer) {
            return ((Integer)property).intValue();
        }
        throw new NumberFormatException("Property not found or value not an integer.");
    }

    public final boolean getBooleanProperty(String key)
    {
        Object property = getProperty(key);
        if (property != null && property instanceof Boolean) {
            return ((Boolean)property).booleanValue();
        }
        throw new NumberFormatException("Property not found or value not a boolean.");
    }

    /**
     * Packs key, old value and new value into one event. The old value is null the first time a
     * local key is set.
     */
    private final void firePropertyChanged(String key, Object newValue, Object oldValue)
    {
        if (eventDispatcher == null) return;

        AudioEvent e = new AudioEvent(this, 262208);

        e.setProperty(AudioEvent.PROP_KEY, key);
        e.setProperty(AudioEvent.OLD_VALUE_KEY, oldValue);
        e.setProperty(AudioEvent.NEW_VALUE_KEY, newValue);

        eventDispatcher.dispatch(e);
    }

    public final void addAudioEventListener(AudioEventListener l)
    {
        if (eventDispatcher != null)
            eventDispatcher.addAudioEventListener(l);
    }

    public final void removeAudioEventListener(AudioEventListener l)
    {
        if (eventDispatcher != null)
            eventDispatcher.removeAudioEventListener(l);
    }

// Debug info ----------------------------------------------------------------

    public final double getVolume() {
        String r = "$Revision: 1.12 $";
        // Characters from index 10 up to the final $ give " 1.12". The Double conversion trims the
        // space, and the result is unboxed to 1.12.
        return new Double(r.substring(10, r.length()-1));
    }

    public final String getName2() {
        return "Norvale Audio Control";
    }

    public final String getValue(String indent)
    {
        // A null indent means no indent; otherwise each wrapped line after the first starts with
        // the indent plus two spaces.
        if (indent == null) indent = "";
        else indent += "  ";

        StringBuffer buf = new StringBuffer();
        buf.append("The Audio Control instance takes care of most\n");
        buf.append(indent).append("of the user interfacing providing functions for\n");
        buf.append(indent).append("the user to start and stop recording and playout\n");
        buf.append(indent).append("of audio.");

        return buf.toString();
    }

    /**
     * Writes a tree of this instance's state into buf: a header line, one line per field, and the
     * dispatcher's own report one level deeper. Does nothing when buf is null.
     */
    public final void appendInfo(StringBuffer buf, String indent)
    {
        if (buf == null) return;

        String _ind = indent+"  ";
        buf.append(_ind).append(getName2()).append(' ').append(getVolume()).append('\n');

        indent = _ind + "  ";

        _ind = indent + "  ";

        buf.append(indent).append("+ ").append(getClass().getName()).append('@').append(hashCode()).append('\n');
        buf.append(indent).append("+ ").append(getValue(indent)).append('\n');

        buf.append(indent).append("+ properties:");
        if (properties != null) {
            buf.append('\n');
            // Entries come out in Hashtable enumeration order, not insertion order. The cast to
            // String holds because setProperty only takes String keys.
            for (Enumeration keys = properties.keys(); keys.hasMoreElements();) {
                String key = (String)keys.nextElement();
                buf.append(indent).append("    ").append(key).append(" = ").append(properties.get(key)).append('\n');
            }
        }
        else buf.append(" null\n");

        buf.append(indent).append("+ event dispatcher:");
        if (eventDispatcher != null) {
            buf.append('\n');
            eventDispatcher.appendInfo(buf, _ind);
        }
        else buf.append(" null\n");

        buf.append(indent).append("+ connection      : ");
        buf.append(connection != null  ? connection.getClass().getName() +"@"+ connection.hashCode() : "null");
        buf.append('\n');

        buf.append(indent).append("+ audio device    : ");
        buf.append(audioDevice != null ? audioDevice.getClass().getName() +"@"+ audioDevice.hashCode() : "null");
        buf.append('\n');

        buf.append(indent).append("+ volume handler  : ");
        buf.append(volumeHandler != null ? volumeHandler.getClass().getName() +"@"+ volumeHandler.hashCode() : "null");
        buf.append('\n');

        buf.append(indent).append("+ sending         : ").append(sending).append('\n');
        buf.append(indent).append("+ receiving       : ").append(receiving).append('\n');
        buf.append(indent).append("+ allow private   : ").append(allowPrivate).append('\n');
        buf.append(indent).append("+ destinations    : ");

        // No destinations prints as "public"; otherwise ids are comma-separated, so {3,7} prints
        // "3, 7".
        if (destinations == null || destinations.length <= 0) {
            buf.append("public\n");
        }
        else {
            for (int i = 0; destinations != null && i < destinations.length; i++) {
                if (i > 0) buf.append(", ");
                buf.append(destinations[i]);
            }
            buf.append('\n');
        }
    }

    /**
     * Discards pending events, then switches sending and receiving off. Those calls simply return
     * false when the state is already off.
     */
    public final void open()
    {
        if (eventDispatcher != null) {
            eventDispatcher.open();
        }
        setLevels(false, null);
        setEnabled(false);
    }

    /**
     * Stops sending and receiving while the collaborators still exist, then closes the dispatcher
     * and drops every reference. Afterwards the transition methods return false and events are
     * skipped.
     */
    public final void close()
    {
        setLevels(false, null);
        setEnabled(false);

        if (eventDispatcher != null)
        {
            eventDispatcher.close();
        }
        eventDispatcher = null;
        volumeHandler = null;
        audioDevice = null;
        connection = null;
        destinations = null;
    }
}
