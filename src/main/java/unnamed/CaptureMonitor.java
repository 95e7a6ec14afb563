package unnamed;

import java.awt.Component;
import java.awt.Cursor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * The capture side of this program's media: the video agent (MediaMixer) and the audio agent
 * (ClientSession), whether audio and audio capture are on, and the video toolbars, which follow
 * the video device's running state. The windows registered here show the wait cursor while the
 * video device starts or stops.
 */
public class CaptureMonitor {
    private static MediaMixer videoAgent;
    private static ClientSession clientSession;
    private static boolean audioEnabled = true;
    private static boolean audioCaptureEnabled = true;
    private static boolean running;
    private static Hashtable components = new Hashtable();
    private static Vector toolbars = new Vector();

    /** The video agent, made on first use. */
    public static synchronized MediaMixer getVideoAgent() {
        if (videoAgent == null) {
            videoAgent = new MediaMixer();
        }
        return videoAgent;
    }

    /** The audio agent of this program, made on the first call; null while audio is off. */
    public static synchronized ClientSession createAudioAgent() {
        if (clientSession == null && audioEnabled) {
            clientSession = new ClientSession();
        }
        return clientSession;
    }

    /** The audio agent, null when none was made. */
    public static synchronized ClientSession getClientSession() {
        return clientSession;
    }

    public static synchronized void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    public static synchronized boolean isAudioEnabled() {
        return audioEnabled;
    }

    public static synchronized void setAudioCaptureEnabled(boolean enabled) {
        audioCaptureEnabled = enabled;
    }

    public static synchronized boolean isAudioCaptureEnabled() {
        return audioCaptureEnabled;
    }

    /** The video device started or stopped sending: the toolbars show it. */
    public static void setRunning(final boolean state) {
        synchronized (CaptureMonitor.class) {
            running = state;
        }
        final Object[] all = toolbars.toArray();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (int i = 0; i < all.length; i++) {
                    ((VideoToolbar) all[i]).setRunning(state);
                }
            }
        });
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    /** The rate the video device sends at: the toolbars show it. */
    public static void showKbps(final int kbps) {
        final Object[] all = toolbars.toArray();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (int i = 0; i < all.length; i++) {
                    ((VideoToolbar) all[i]).setKbps(kbps);
                }
            }
        });
    }

    /** A toolbar with the controls the spec names; call build for the panel. */
    public static VideoToolbar createToolbar(ToolbarSpec spec) {
        VideoToolbar toolbar = new VideoToolbar(spec);
        toolbars.addElement(toolbar);
        return toolbar;
    }

    /** A window (or component) that shows the wait cursor while the video device starts or stops. */
    public static void register(Component c) {
        if (c != null) {
            components.put(c, c);
        }
    }

    public static void unregister(Component c) {
        if (c != null) {
            components.remove(c);
        }
    }

    /**
     * Sending video on or off, as the user asked: the registered windows show the wait cursor
     * until the device handler has started or stopped.
     */
    public static void setSendVideo(boolean on) {
        MediaMixer agent = getVideoAgent();
        Hashtable waiting = (Hashtable) components.clone();
        if (agent.getSession() != null && !waiting.isEmpty()) {
            Cursor wait = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
            for (Enumeration e = waiting.elements(); e.hasMoreElements();) {
                ((Component) e.nextElement()).setCursor(wait);
            }
            agent.getDeviceHandler().setWaitCursor(waiting, Cursor.getDefaultCursor());
        }
        agent.setSendVideo(on);
    }
}
