package unnamed;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import prineto.agent.audio.AudioAgent;
import prineto.agent.audio.device.AudioControl;
import prineto.agent.audio.device.AudioDevice;
import prineto.agent.audio.device.MixerControl;
import prineto.agent.audio.event.VolumeListenerHandler;
import prineto.agent.audio.event.VolumeSource;
import prineto.agent.audio.net.AudioConnection;

/**
 * The audio media agent: the audio agent of this program, registered with the session launcher
 * for the audio medium. Joining wires the device to the connection (what the device captures goes
 * out through the connection, what the connection receives is played by the device) and the
 * volume meter to the device; starting turns receiving on, and sending too when started with
 * auto-start. With push-to-talk on, audio is sent only while the talk key is held.
 */
public class ClientSession extends AudioAgent implements MediaAgent {

    /** Set by the "debug:" address: the agent's state is printed on the log. */
    private static boolean debug = false;
    private static ClientSession current = null;

    private boolean autoStart = false;
    private boolean pushToTalk = false;

    public ClientSession() {
        current = this;
    }

    /**
     * Turns on debug output and prints the state of the audio agent.
     */
    public static void enableDebug() {
        debug = true;
        ClientSession session = current;
        if (session != null) {
            StringBuffer buf = new StringBuffer();
            session.appendInfo(buf, "");
            System.err.println(buf);
        }
    }

    /** Whether sending starts by itself when the agent is started. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public MixerControl getMixerControl() {
        return getMixer();
    }

    /**
     * The control needs the agent and the volume meter, which a provider's no-argument creation
     * cannot give it.
     */
    public AudioControl createControl() {
        VolumeSource volume = getVolumeSource();
        return new AudioControlImpl(this, volume instanceof VolumeListenerHandler ? (VolumeListenerHandler) volume : null);
    }

    //
    // push-to-talk
    //

    /**
     * With push-to-talk on, sending stops and resumes only while talk(true) holds.
     */
    public void setPushToTalk(boolean on) {
        pushToTalk = on;
        if (on)
            getControl().setMute(false); // setMute(send): false stops sending
    }

    public boolean isPushToTalk() {
        return pushToTalk;
    }

    /** The talk key was pressed (true) or released (false). */
    public void talk(boolean held) {
        if (pushToTalk)
            getControl().setMute(held);
    }

    //
    // MediaAgent
    //

    public void setRestrictions(Properties restrictions) {
    }

    public void setModeratorLevel(int level) {
    }

    public void setSessionType(int type) {
    }

    public void join(String host, int port, int sendPort, int ttl, URL url, CipherSpec cipher,
                     String sessionId, String mediaName, String formatName) throws IOException {
        AudioConnection connection = getConnection();
        AudioDevice device = getDevice();
        connection.setDevice(device);
        device.setTransport(connection);
        VolumeSource volume = getVolumeSource();
        if (volume instanceof VolumeListenerHandler)
            ((VolumeListenerHandler) volume).setLevelSource(device);
        getControl();
        connection.join(host, port, sendPort, ttl, url, cipher, mediaName);
        open();
        if (debug)
            System.err.println("Audio joined " + host + " " + port + "/" + sendPort + " of " + sessionId);
    }

    public void joinAlternative(String host, int port, int sendPort, int ttl, URL url, CipherSpec cipher,
                                String sessionId, String mediaName, String formatName) throws IOException {
        join(host, port, sendPort, ttl, url, cipher, sessionId, mediaName, formatName);
    }

    /** Receiving starts; sending too with auto-start (not under push-to-talk). */
    public void start() {
        try {
            getDevice().start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        getControl().setEnabled(true);
        if (autoStart && !pushToTalk)
            getControl().setMute(true); // setMute(send): true sends
    }

    public void signalStop() {
        getControl().setMute(false);
    }

    public void awaitStop() {
    }

    public void leave(boolean rejoinNetless) {
        getControl().setMute(false);
        getControl().setEnabled(false);
        try {
            getDevice().stop();
        } catch (IOException e) {
            e.printStackTrace();
        }
        getConnection().leave();
        if (debug)
            System.err.println("Audio left the session");
    }

    public void stop() {
        leave(false);
    }

    public void cleanup() {
        close();
    }

    //
    // AudioComponent
    //

    public double getVolume() {
        return 1.0;
    }

    public String getName2() {
        return "Audio Agent";
    }

    public String getValue(String prop) {
        return "The audio agent of the session: connection, control, mixer, device and meter.";
    }

    public void appendInfo(StringBuffer buffer, String delim) {
        buffer.append(delim).append(getName2()).append(": push-to-talk ").append(pushToTalk)
              .append(", auto-start ").append(autoStart).append('\n');
        getConnection().appendInfo(buffer, delim + "  ");
        getControl().appendInfo(buffer, delim + "  ");
        getDevice().appendInfo(buffer, delim + "  ");
        getVolumeSource().appendInfo(buffer, delim + "  ");
    }
}
