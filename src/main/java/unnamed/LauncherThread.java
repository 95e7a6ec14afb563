/*
 * Joins one media stream on a background thread that starts in the constructor. run reads address,
 * ports, ttl, URL and attributes from the media description, turns them into join parameters and
 * calls join or joinAlternative on the streamer, reporting progress on the way. waitForResult
 * blocks on that thread and reports whether the run ended without an exception.
 */
package unnamed;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JOptionPane;

import prineto.gfx.PrinetoMainFrame;
import prineto.util.ErrorMessage;

public class LauncherThread implements Runnable, Constants {
    public Thread launcher;
    public MediaAgent streamer;
    public MediaDescription2 params;
    public CipherSpec security;

    public int mediaIndex;
    public String sessionId;
    public String mediaName;
    public String statusText;
    public boolean finished;
    public ProgressListener progress = null;
    public boolean useAltStart = false;

    public LauncherThread(MediaAgent streamer, MediaDescription2 params,
                          CipherSpec security, int mediaIndex, String sessionId, ProgressListener progress,
                          boolean useAltStart) {
        this.streamer = streamer;
        this.params = params;
        this.security = security;
        this.mediaIndex = mediaIndex;
        this.sessionId = sessionId;
        this.progress = progress;
        this.useAltStart = useAltStart;
        // The thread starts before the constructor returns, so every field it reads must already
        // be assigned at this point.
        launcher = ThreadUtil.createThread(this, "mStar - LauncherThread");
        launcher.start();
    }

    /**
     * After an interrupted join, the current value of finished is returned even if the launcher is
     * still running.
     */
    public boolean waitForResult() {
        if (launcher != null) {
            try {
                launcher.join();
            } catch (InterruptedException e) {
                System.err.println("joinThread InterruptedException " + e);
                if (DebugFlags.debug)
                    e.printStackTrace();
            }
        }
        return finished;
    }

    public String getMediaName() {
        return mediaName;
    }

    private void startMedia(MediaDescription2 params, CipherSpec security, String sessionId)
            throws IOException {
        String ttlStr = null;
        String hostName = null;
        String portStr = null;
        String sendPortStr = null;
        String id = null;

        int port = 0;
        int sendPort = 0;
        int ttl = 0;
        URL urlPtr = null;
        String scheme = null;

        mediaName = params.getMediaType();
        scheme = params.getUrlString();
        hostName = params.getAddress();
        portStr = params.getPortText();
        sendPortStr = params.getSendPort();
        ttlStr = params.getAddressCountText();
        id = params.getFormatName();

        String[] substQueue = {mediaName, hostName, sendPortStr};
        // The status text is built before any parsing, so it is set even when the port turns out
        // to be invalid.
        statusText = Messages.format(STATUS_FORMAT, substQueue);

        try {
            // An unparsable port shows an error dialog and returns without throwing, so run still
            // sets finished to true.
            port = Integer.parseInt(portStr);
        } catch (Exception e) {
            System.err.println("Error parsing port, " + e);
            ErrorMessage.showErrorMessage(null, ERROR_TITLE, ERROR_TEXT, "");
            return;
        }

        try {
            sendPort = Integer.parseInt(sendPortStr);
            // A send port of -1, or one that cannot be parsed, becomes 0.
            if (sendPort == -1)
                sendPort = 0;
        } catch (Exception e) {
            sendPort = 0;
        }

        // A missing or bad ttl leaves 0.
        try {
            if (ttlStr != null)
                ttl = Integer.parseInt(ttlStr);
        } catch (NumberFormatException e) {
            System.err.println("Error parsing ttl, " + e);
            ttl = 0;
        }

        try {
            if (scheme != null) {
                urlPtr = new URL(scheme);
            }
        } catch (MalformedURLException e) {
            System.err.println("Error parsing url, " + e);
            ErrorMessage.showErrorMessage(null, ERROR_TITLE, ERROR_TEXT, "");

            return;
        }

        // In send-only mode the port is used for sending and receiving is turned off with 0; in
        // receive-only mode the host is cleared. These attributes are checked in this order, so
        // sendonly wins if both are present.
        if (params.getAttribute("sendonly") != null) {
            sendPort = port;
            port = 0;
        } else if (params.getAttribute("recvonly") != null) {
            hostName = null;
        }

        String ccEnableStr = params.getAttribute("cc_enable");
        String ccFloorStr = params.getAttribute("cc_floor");
        // cc_enable counts as on whenever the attribute is present, whatever its value.
        boolean ccEnable = (ccEnableStr != null) ? true : false;

        if (progress != null) {
            // Progress is reported for params.getPort() as 5 before the join and 10 after it; run
            // reports -1 on failure.
            progress.onProgress(params.getPort(), 5);
        }

        launchMedia(mediaName, id, hostName, port, sendPort, ttl, urlPtr, security,
                sessionId, ccEnable, ccFloorStr, this.mediaIndex);

        if (progress != null) {
            progress.onProgress(params.getPort(), 10);
        }
    }

    private void launchMedia(String mediaName,
                             String id,
                             String hostName,
                             int port,
                             int sendPort,
                             int ttl,
                             URL urlPtr,
                             CipherSpec security,
                             String sessionId,
                             boolean ccEnable,
                             String ccFloorStr,
                             int mediaIndex)
            throws IOException {
        // With no streamer, an error dialog names the media (as media/format for application
        // media), and no join happens.
        if (streamer == null) {
            if ("application".equals(mediaName)) {
                String message = Messages.format(APPLICATION_MISSING_TEXT, mediaName + '/' + id);
                String title = Messages.format(APPLICATION_MISSING_TITLE, mediaName + '/' + id);
                JOptionPane.showOptionDialog(new BaseFrame(), message, title,
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.ERROR_MESSAGE, null,
                        DIALOG_OPTIONS, DIALOG_OPTIONS[0]);
            } else {
                String message = Messages.format(MEDIA_MISSING_TEXT, mediaName);
                String title = Messages.format(MEDIA_MISSING_TITLE, mediaName);
                JOptionPane.showOptionDialog(new BaseFrame(), message, title, JOptionPane.DEFAULT_OPTION,
                        JOptionPane.ERROR_MESSAGE, null,
                        DIALOG_OPTIONS, DIALOG_OPTIONS[0]);
            }
            return;
        }

        if (ccEnable) {
            // The settings are stored as JVM-wide system properties named after the media type
            // before joining, with a floor of 0.3 when cc_floor is absent.
            System.setProperty("mstar." + mediaName + ".cc_enable", "true");
            if (ccFloorStr != null) {
                System.setProperty("mstar." + mediaName + ".cc_floor", ccFloorStr);
            } else {
                System.setProperty("mstar." + mediaName + ".cc_floor", String.valueOf(0.3));
            }
        } else {
            System.setProperty("mstar." + mediaName + ".cc_enable", "false");
        }

        PrinetoMainFrame.setSecurityInfo(security, mediaName);
        if (useAltStart) {
            // useAltStart, set in the constructor, picks joinAlternative over join; both receive
            // the same arguments.
            streamer.joinAlternative(hostName, port, sendPort, ttl, urlPtr, security, sessionId, mediaName, id);
        } else {
            streamer.join(hostName, port, sendPort, ttl, urlPtr, security, sessionId, mediaName, id);
        }
    }

    public void run() {
        try {
            startMedia(params, security, sessionId);

            // Only reached if startMedia did not throw; early returns in it still count as
            // finished.
            finished = true;
        } catch (Exception e) {
            try {
                System.err.println("Error joining media " + mediaName +
                        " port=" + params.getPort() + " <" + e + ">");
                if (progress != null) {
                    progress.onProgress(params.getPort(), -1);
                }
                // A failed join stops and cleans up the streamer; errors during that cleanup are
                // only printed.
                if (streamer != null) {
                    streamer.stop();
                    streamer.cleanup();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }
}
