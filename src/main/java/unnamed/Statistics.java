package unnamed;

/**
 * The figures of the local video sending that the video tool shows: the rate sent (kbps, -1 once
 * sending stopped), the quality level, whether a session takes the video, whether the device
 * sends, and, while polling, the frame rate and key frames a second of the device handler it is
 * attached to. Failed tells that the device could not be had, not even from another program on
 * this host (DeviceManager).
 */
public class Statistics implements Runnable {
    private static final int POLL_INTERVAL = 1000;

    private VideoDeviceHandler handler;
    private int kbps = -1;
    private int qualityLevel;
    private boolean sessionActive;
    private boolean streaming;
    private boolean failed;
    private int frameRate;
    private double keyFrameRate;
    private Thread poller;

    public Statistics(VideoDeviceHandler handler) {
        this.handler = handler;
    }

    /** Takes its figures from another handler from now on. */
    public synchronized void attach(VideoDeviceHandler handler) {
        this.handler = handler;
    }

    public synchronized void setKbps(int kbps) {
        this.kbps = kbps;
        CaptureMonitor.showKbps(kbps);
    }

    public synchronized int getKbps() {
        return kbps;
    }

    public synchronized void setQualityLevel(int level) {
        qualityLevel = level;
    }

    public synchronized int getQualityLevel() {
        return qualityLevel;
    }

    public synchronized void setSessionActive(boolean active) {
        sessionActive = active;
    }

    public synchronized boolean isSessionActive() {
        return sessionActive;
    }

    /** Sending through another program's device (DeviceManager) started or stopped. */
    public synchronized void setStreamingState(boolean streaming) {
        this.streaming = streaming;
        if (streaming) {
            failed = false;
        }
    }

    public synchronized boolean isStreaming() {
        return streaming;
    }

    public synchronized void setFailed(boolean failed) {
        this.failed = failed;
    }

    public synchronized boolean isFailed() {
        return failed;
    }

    public synchronized int getFrameRate() {
        return frameRate;
    }

    public synchronized double getKeyFrameRate() {
        return keyFrameRate;
    }

    /**
     * Reads the handler's frame rate and key frame rate every second for as long as it transmits.
     */
    public synchronized void startPolling() {
        if (poller != null) {
            return;
        }
        poller = ThreadUtil.createThread(this, "mStar - video statistics");
        poller.setDaemon(true);
        poller.start();
    }

    public void run() {
        try {
            while (true) {
                Thread.sleep(POLL_INTERVAL);
                VideoDeviceHandler h;
                synchronized (this) {
                    h = handler;
                    if (h == null || !h.isTransmitting()) {
                        poller = null;
                        return;
                    }
                }
                int rate = h.getFrameRateValue();
                double keyFrames = h.getKeyFrameAverage();
                synchronized (this) {
                    frameRate = rate;
                    keyFrameRate = keyFrames;
                }
            }
        } catch (InterruptedException e) {
            synchronized (this) {
                poller = null;
            }
        }
    }
}
