/*
 * Exposes the native mixer's input and output devices and channels, its default and current
 * selections and its gain values, mostly by direct delegation. Methods without a device argument
 * use the current input or output device reported by the native mixer. Selection calls set the
 * native value and then queue an event with the name and index, which listeners receive on the
 * dispatcher's thread. A gain is written only when it differs from the native value, and gain
 * listeners are then told on the calling thread.
 */
package unnamed;

import prineto.agent.audio.device.MixerControl;
import prineto.agent.audio.event.AudioEvent;
import prineto.agent.audio.event.AudioEventDispatcher;
import prineto.agent.audio.event.AudioEventListener;
import prineto.agent.audio.event.GainControlListener;
import prineto.agent.audio.event.GainControlListenerHandler;
import prineto.nativeinterface.MixerControlNative;

public final class MixerControlImpl implements MixerControl
{
    /**
     * Obtained once from the native layer's static accessor. It is final, and close does not
     * release it.
     */
    private final MixerControlNative mixer = MixerControlNative.getMixer();
    /**
     * The dispatcher starts no thread until the first audio listener is added.
     */
    private AudioEventDispatcher eventDispatcher = new EventDispatcherImpl();
    private GainControlListenerHandler gainControlHandler = new GainControlHandlerImpl();

// Audio Source controls -----------------------------------------------------

    public final int getLineCount() {
        return mixer.getNrOfInputDevices();
    }

    public final int getLineType(int line) {
        return mixer.getNrOfInputChannels(line);
    }

    public final int getControlCount() {
        // Channel count of the current input device, obtained through getRecordMute.
        return getLineType(getRecordMute());
    }

    public final int getMixerIndex() {
        return mixer.getNrOfOutputDevices();
    }

    public final int getLineIndex(int mixer) {
        return this.mixer.getNrOfOutputChannels(mixer);
    }

    public final int getRecordCount() {
        // Channel count of the current output device, obtained through getRecordBalance.
        return getLineIndex(getRecordBalance());
    }

    public final String getLineName(int line) {
        return mixer.getInputDeviceName(line);
    }

    public final String getControlName(int line, int control) {
        return mixer.getInputChannelName(line, control);
    }

    public final String getLineDescription(int control) {
        // Name of the given channel on the current input device.
        return getControlName(getRecordMute(), control);
    }

    public final String getControlDescription(int mixer) {
        return this.mixer.getOutputDeviceName(mixer);
    }

    public final String getControlValue(int mixer, int index) {
        return this.mixer.getOutputChannelName(mixer, index);
    }

    public final String getRecordName(int index) {
        // Name of the given channel on the current output device.
        return getControlValue(getRecordBalance(), index);
    }

    public final int[] getRecordIndexes() {
        return mixer.getInputDevices();
    }

    public final int[] getPlaybackIndexes() {
        return mixer.getOutputDevices();
    }

    public final int[] getLineIndexes(int line) {
        return mixer.getInputChannels(line);
    }

    public final int[] getLineControls(int mixer) {
        return this.mixer.getOutputChannels(mixer);
    }

    /**
     * Sets the native input device, then dispatches an event. NAME_KEY holds the device name, read
     * after the change, and IDENT_KEY its index.
     */
    public final void selectRecord(int line)
    {
        mixer.setInputDevice(line);

        if (eventDispatcher != null)
        {
            AudioEvent e = new AudioEvent(this, 131073);
            e.setProperty(AudioEvent.NAME_KEY, getLineName(line));
            e.setProperty(AudioEvent.IDENT_KEY, new Integer(line));
            eventDispatcher.dispatch(e);
        }
    }

    /**
     * Sets the native input channel. The event's name is looked up on the current input device
     * after the switch.
     */
    public final void selectPlayback(int control)
    {
        mixer.setInputChannel(control);

        if (eventDispatcher != null)
        {
            AudioEvent e = new AudioEvent(this, 131074);
            e.setProperty(AudioEvent.NAME_KEY, getLineDescription(control));
            e.setProperty(AudioEvent.IDENT_KEY, new Integer(control));
            eventDispatcher.dispatch(e);
        }
    }

    /**
     * Sets the native output device, and the event is named with that device's output name.
     */
    public final void unselectRecord(int mixer)
    {
        this.mixer.setOutputDevice(mixer);

        if (eventDispatcher != null)
        {
            AudioEvent e = new AudioEvent(this, 131076);
            e.setProperty(AudioEvent.NAME_KEY, getControlDescription(mixer));
            e.setProperty(AudioEvent.IDENT_KEY, new Integer(mixer));
            eventDispatcher.dispatch(e);
        }
    }

    /**
     * Sets the native output channel; its name comes from the current output device.
     */
    public final void unselectPlayback(int index)
    {
        mixer.setOutputChannel(index);

        if (eventDispatcher != null)
        {
            AudioEvent e = new AudioEvent(this, 131080);
            e.setProperty(AudioEvent.NAME_KEY, getRecordName(index));
            e.setProperty(AudioEvent.IDENT_KEY, new Integer(index));
            eventDispatcher.dispatch(e);
        }
    }

    public final int getSelectedRecord() {
        return mixer.getDefaultInputDevice();
    }

    public final int getRecordLevel(int line) {
        return mixer.getDefaultInputChannel(line);
    }

    public final int getSelectedPlayback() {
        // Default channel of the current input device.
        return getRecordLevel(getRecordMute());
    }

    public final int getPlaybackLevel() {
        return mixer.getDefaultOutputDevice();
    }

    public final int getPlaybackIndex(int mixer) {
        return this.mixer.getDefaultOutputChannel(mixer);
    }

    public final int getRecordIndex() {
        // Default channel of the current output device.
        return getPlaybackIndex(getRecordBalance());
    }

    /**
     * Current native input device index. Several methods pass it as their device argument.
     */
    public final int getRecordMute() {
        return mixer.getCurrentInputDevice();
    }

    public final int getPlaybackMute() {
        return mixer.getCurrentInputChannel();
    }

    /**
     * Current native output device index, used as the device argument by the output-side helpers.
     */
    public final int getRecordBalance() {
        return mixer.getCurrentOutputDevice();
    }

    public final int getPlaybackBalance() {
        return mixer.getCurrentOutputChannel();
    }

// Gain controls -------------------------------------------------------------

    public final void notifyGainChanged(Object source, int left, int right, int gain)
    {
        // Writes an input gain only when it differs from the native value. For example, with
        // native gain 40, a gain of 40 does nothing, while 55 writes 55 and then notifies gain
        // listeners with the source.
        if (getLevelByLine(left, right) != gain)
        {
            mixer.setInputGain(left, right, gain);
            if (gainControlHandler != null) {
                gainControlHandler.onLevelChanged(source, left, right, gain);
            }
        }
    }

    /**
     * Applies the gain to the current input device and channel.
     */
    public final void attachControl(Object source, int gain) {
        notifyGainChanged(source, getRecordMute(), getPlaybackMute(), gain);
    }

    public final int getLevelByLine(int left, int right) {
        return mixer.getInputGain(left, right);
    }

    public final int getMaxLevel() {
        return getLevelByLine(getRecordMute(), getPlaybackMute());
    }

    public final void notifyLevelChanged(Object source, int left, int right, int gain)
    {
        // Output counterpart of notifyGainChanged: an unchanged output gain is neither written nor
        // reported.
        if (getMinLevel(left, right) != gain)
        {
            mixer.setOutputGain(left, right, gain);
            if (gainControlHandler != null) {
                gainControlHandler.onGainChanged(source, left, right, gain);
            }
        }
    }

    /**
     * Applies the level as output gain on the current output device and channel.
     */
    public final void detachControl(Object source, int level) {
        notifyLevelChanged(source, getRecordBalance(), getPlaybackBalance(), level);
    }

    public final int getMinLevel(int left, int right) {
        return mixer.getOutputGain(left, right);
    }

    public final int getDefaultLevel() {
        return getMinLevel(getRecordBalance(), getPlaybackBalance());
    }

// Event listeners -----------------------------------------------------------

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

    public final void addGainControlListener(GainControlListener l)
    {
        if (gainControlHandler != null)
            gainControlHandler.addGainControlListener(l);
    }

    public final void removeGainControlListener(GainControlListener l)
    {
        if (gainControlHandler != null)
            gainControlHandler.removeGainControlListener(l);
    }

// Debug info ----------------------------------------------------------------

    public final double getVolume() {
        String r = "$Revision: 1.10 $";
        return new Double(r.substring(10, r.length()-1));
    }

    public final String getName2() {
        return "Norvale Mixer Control";
    }

    public final String getValue(String indent)
    {
        if (indent == null) indent = "";
        else indent += "  ";

        StringBuffer buf = new StringBuffer();
        buf.append("The Mixer Control handles selection of input\n");
        buf.append(indent).append("and output devices. For example selection of\n");
        buf.append(indent).append("what speakers or headset to use for audio output\n");
        buf.append(indent).append("and what microphone, or possibly other unit, to\n");
        buf.append(indent).append("use for input. Also, the Mixer Control handles\n");
        buf.append(indent).append("gain settings applied by the user for both input\n");
        buf.append(indent).append("and output devices.");

        return buf.toString();
    }

    public final void appendInfo(StringBuffer buf, String indent)
    {
        if (buf == null) return;

        String _ind = indent+"  ";
        buf.append(_ind).append(getName2()).append(' ').append(getVolume()).append('\n');

        indent = _ind + "  ";

        _ind = indent + "  ";

        buf.append(indent).append("+ ").append(getClass().getName()).append('@').append(hashCode()).append('\n');
        buf.append(indent).append("+ ").append(getValue(indent)).append('\n');

        buf.append(indent).append("+ event dispatcher:");
        if (eventDispatcher != null) {
            buf.append('\n');
            eventDispatcher.appendInfo(buf, _ind);
        }
        else buf.append(" null\n");

        buf.append(indent).append("+ gain control:");
        if (gainControlHandler != null) {
            buf.append('\n');
            gainControlHandler.appendInfo(buf, _ind);
        }
        else buf.append(" null\n");

        buf.append(indent).append("+ mixer control:");
        // The native mixer writes its own report into buf with a deeper indent.
        if (mixer != null) mixer.getDebugInfo(buf, _ind+"  ");
    }

// Open and close ------------------------------------------------------------

    public final void open()
    {
        // Clears any pending audio events; the gain handler's open does nothing.
        if (eventDispatcher != null) eventDispatcher.open();
        if (gainControlHandler != null) gainControlHandler.open();
    }

    /**
     * After this, selection calls still change the native mixer but send no event. Gain changes
     * are still written, but no one is notified.
     */
    public final void close()
    {
        if (eventDispatcher != null) {
            eventDispatcher.close();
        }
        eventDispatcher = null;

        if (gainControlHandler != null) {
            gainControlHandler.close();
        }
        gainControlHandler = null;
    }
}
