package unnamed;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

/**
 * The video media agent: registered with the session launcher for the video medium. Joining opens
 * the medium's session and gives it to the video device handler, with the codec the medium's
 * format names; what the session receives goes to the session monitor (the receiving side). Once
 * started, the device sends into the session while sending video is on.
 */
public class MediaMixer implements MediaAgent {
    /** The most packets kept for the session monitor before the oldest go. */
    private static final int QUEUE_LIMIT = 256;

    private VideoDeviceHandler deviceHandler;
    private RtpSession session;
    private MessageQueue incoming;
    private Connection receiver;
    private EventHandler sessionMonitor;
    private boolean sendVideo;
    private boolean started;

    /**
     * The receiving side: it is handed each packet the video session receives, with the session.
     */
    public synchronized void setSessionMonitor(EventHandler monitor) {
        sessionMonitor = monitor;
        if (receiver != null) {
            receiver.handler = monitor;
        } else if (monitor != null && session != null) {
            receiver = new Connection(monitor, session, incoming);
        }
    }

    /** Sending video on or off; while joined and started the device starts or stops at once. */
    public void setSendVideo(boolean on) {
        boolean now;
        synchronized (this) {
            sendVideo = on;
            now = started && session != null;
        }
        if (now) {
            getDeviceHandler().setTransmitting(on);
        }
    }

    public synchronized boolean isSendVideo() {
        return sendVideo;
    }

    /** The device handler, made on first use. */
    public synchronized VideoDeviceHandler getDeviceHandler() {
        if (deviceHandler == null) {
            deviceHandler = new VideoDeviceHandler(session);
            VideoDeviceHandler.getStatistics().attach(deviceHandler);
        }
        return deviceHandler;
    }

    public synchronized RtpSession getSession() {
        return session;
    }

    /** The codec type and codec id of the device handler for an RTP format (number or name). */
    static int[] codecFor(String formatName) {
        if ("26".equals(formatName) || "JPEG".equalsIgnoreCase(formatName)) {
            return new int[] {2, 2};
        }
        if ("H264".equalsIgnoreCase(formatName)) {
            return new int[] {4, 4};
        }
        // The m= line of the client's own descriptions: 31, H.261.
        return new int[] {1, 1};
    }

    /**
     * @param port     the local port
     * @param sendPort the port sent to, 0 for the local port
     */
    public void join(String host, int port, int sendPort, int ttl, URL url, CipherSpec cipher,
                     String sessionId, String mediaName, String formatName) throws IOException {
        if (sendPort <= 0) {
            sendPort = port;
        }
        leave(false);
        MessageQueue queue = new MessageQueue();
        RtpSession joined = NetControl.getInstance().createSession(queue, new MessageQueue(), host,
                port, sendPort, ttl, url, Constants2.getStreamType(mediaName), QUEUE_LIMIT,
                mediaName, false, false, true, null, cipher, null);
        VideoDeviceHandler handler;
        synchronized (this) {
            session = joined;
            incoming = queue;
            handler = getDeviceHandler();
            if (sessionMonitor != null) {
                receiver = new Connection(sessionMonitor, session, incoming);
            }
        }
        handler.setSession(joined);
        int[] codec = codecFor(formatName);
        handler.setCodec(codec[0], codec[1]);
    }

    public void joinAlternative(String host, int port, int sendPort, int ttl, URL url, CipherSpec cipher,
                                String sessionId, String mediaName, String formatName) throws IOException {
        join(host, port, sendPort, ttl, url, cipher, sessionId, mediaName, formatName);
    }

    /** The session names no video restriction here. */
    public void setRestrictions(Properties restrictions) {
    }

    public void setModeratorLevel(int level) {
    }

    /** Type 4: not in the session; the device stops sending. */
    public void setSessionType(int type) {
        if (type == 4 && deviceHandler != null) {
            deviceHandler.setTransmitting(false);
        }
    }

    /** Starts sending, when sending video is on. */
    public void start() {
        boolean send;
        synchronized (this) {
            started = true;
            send = sendVideo && session != null;
        }
        if (send) {
            getDeviceHandler().setTransmitting(true);
        }
    }

    /** The device stops sending. */
    public void signalStop() {
        VideoDeviceHandler handler;
        synchronized (this) {
            started = false;
            handler = deviceHandler;
        }
        if (handler != null) {
            handler.setTransmitting(false);
        }
    }

    /** Waits until the device has stopped. */
    public void awaitStop() {
        VideoDeviceHandler handler;
        synchronized (this) {
            handler = deviceHandler;
        }
        if (handler != null) {
            handler.waitUnlocked();
        }
    }

    /** Stops sending and leaves the session. */
    public void leave(boolean rejoinNetless) {
        signalStop();
        awaitStop();
        RtpSession left;
        synchronized (this) {
            left = session;
            session = null;
            if (receiver != null) {
                receiver.close();
                receiver = null;
            }
            incoming = null;
        }
        if (left != null) {
            left.close();
        }
    }

    public void stop() {
        signalStop();
    }

    public void cleanup() {
        leave(false);
    }
}
