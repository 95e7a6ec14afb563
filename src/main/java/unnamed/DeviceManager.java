package unnamed;

import java.io.IOException;

/**
 * Shares a video device between the programs of one host. A program whose device is held by
 * another program of the host (the device is busy) acquires the device's stream instead: it joins
 * the host-local group of the device (a multicast group with TTL 0, address and port drawn from
 * the device's name), where the program holding the device relays what it sends, and hands that
 * on into its own session (VideoDeviceHandler.handleEvent). The handler reports the rate it may
 * send at through updateStats. One manager a program (getInstance: the last one made).
 */
public class DeviceManager {
    private static DeviceManager instance;

    private RtpSession shared;
    private int wantedKbps = -1;

    public DeviceManager() {
        instance = this;
    }

    public static DeviceManager getInstance() {
        return instance;
    }

    /** The host-local group address of a device. */
    public static String getGroupAddress(String deviceName) {
        return "239.255.77." + ((deviceName == null ? 0 : deviceName.hashCode()) & 0xff);
    }

    /** The host-local group port of a device (even). */
    public static int getGroupPort(String deviceName) {
        return 0xC000 + ((deviceName == null ? 0 : deviceName.hashCode() >>> 8) & 0x1ffe);
    }

    /**
     * Joins the device's host-local group for the given session; the session returned receives
     * the device's stream (null, and the statistics marked failed, when the group can't be joined).
     * The handler then counts as sending.
     */
    public synchronized RtpSession acquire(RtpSession session, String deviceName) {
        stop();
        Statistics statistics = VideoDeviceHandler.getStatistics();
        try {
            int port = getGroupPort(deviceName);
            shared = NetControl.getInstance().createSession(new MessageQueue(), new MessageQueue(),
                    getGroupAddress(deviceName), port, port, 0, null, 0, 90, Constants2.VIDEO,
                    false, false, true, null, null, null);
            // Only receives: the stream goes on through the handler's own session.
            shared.setSending(false);
        } catch (IOException e) {
            System.err.println("DeviceManager: cannot share " + deviceName + ". <" + e + ">");
            statistics.setFailed(true);
            return null;
        }
        VideoDeviceHandler handler = VideoDeviceHandler.getInstance();
        if (handler != null) {
            handler.setStreaming(true);
        }
        return shared;
    }

    /** The rate (kbps) the program may send the shared stream at. */
    public synchronized void updateStats(int kbps) {
        wantedKbps = kbps;
    }

    public synchronized int getWantedKbps() {
        return wantedKbps;
    }

    /** Ends taking the shared stream; the handler no longer counts as sending. */
    public void stop() {
        boolean wasStreaming;
        synchronized (this) {
            wasStreaming = shared != null;
            shared = null;
        }
        VideoDeviceHandler handler = VideoDeviceHandler.getInstance();
        if (wasStreaming && handler != null) {
            handler.setStreaming(false);
        }
    }

    /** Lets go of everything (the handler is reset), leaving the group. */
    public void release() {
        RtpSession left;
        synchronized (this) {
            left = shared;
            wantedKbps = -1;
        }
        stop();
        if (left != null) {
            left.close();
        }
    }
}
