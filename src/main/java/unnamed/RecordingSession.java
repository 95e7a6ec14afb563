/*
 * Sets up and controls one recording made of several stream recorders. The constructor writes a
 * cleaned-up SDP file into a recording folder, starts one recorder per media entry under that
 * folder, links related recorders, starts them all and then opens a ControlServer. It also keeps
 * the recording clock: startTime is set by the first resume, pauseStart marks the current pause
 * and pausedTotal sums finished pauses, so getRecordedTime gives running time without pauses and
 * recorders rebase packet times with getStartTime and getPausedTime. State fields are guarded by
 * this object's monitor and the recorder list by its own, and no method holds both at once.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class RecordingSession implements RecorderControl {
    private Vector recorders;
    private PlaybackSettings options;
    private ControlServer stream;
    /**
     * Starts paused; startTime stays 0 until the first resume, and getRecordedTime reports 0 until
     * then.
     */
    private boolean paused = true;
    private int counter = 0;
    private int sessionId;
    private long startTime;
    private long pauseStart;
    private long pausedTotal;
    private long lastTime = -1L;
    
    public RecordingSession(SessionDescription session, PlaybackSettings options) {
        // position is the per-stream port handed to each recorder; options.port of
        // Integer.MIN_VALUE means it comes from each media entry's address count instead.
        int position = options.port;
        this.options = options;
        this.recorders = new Vector();
        BandwidthManager.getInstance().setSession(session);
        this.sessionId = NetControl.randomSsrc();
        if (options.id == null) {
            options.id = String.valueOf(Math.abs(this.sessionId));
        }
        // The SDP file must be written first: its folder path replaces options.fileName, and
        // startRecorder builds every stream's file name under it.
        options.fileName = this.writeSdp(session, options);
        String destination = null;
        int port = -1;
        int sendPort = -1;
        int n = 0;
        try {
            while (n < session.media.length) {
                String type;
                type = session.media[n].getMediaType().intern();
                destination = session.media[n].getAddress();
                port = Integer.parseInt(session.media[n].getPortText());
                sendPort = Integer.parseInt(session.media[n].getSendPort());
                if (options.port == Integer.MIN_VALUE) {
                    position = Integer.parseInt(session.media[n].getAddressCountText());
                }
                // A send port of -1 means sending on the receive port.
                if (sendPort == -1) {
                    sendPort = port;
                }
                this.startRecorder(destination, port, sendPort, position, type, options);
                ++n;
            }
        }
        catch (Exception e) {
            // A parse failure ends construction here with no linking, starting or control server,
            // so stream stays null and getPosition returns -1.
            System.err.println("Error starting recorder " + e);
            return;
        }
        this.linkRecorders();
        // Unless configured, the clock starts now, before the recorders start; in configured mode
        // each recorder pauses itself in start and the clock waits for a later resume.
        if (!options.configured) {
            this.resume();
        }
        this.startAll();
        this.stream = new ControlServer(this, options);
        options.vcrId.id = this.stream.instanceId;
    }
    
    private void startRecorder(String destination, int port, int sendPort, int position, String type, PlaybackSettings options) {
        RtpSession session = null;
        if (options.enabled) {
            System.out.println("Starting recorder: " + type + ", " + destination + "/" + port + "/" + sendPort);
        }
        try {
            // The stream's options get fileName set to the folder plus the media type, and port
            // set to position.
            File file = new File(options.fileName, type);
            PlaybackSettings optionsCopy = (PlaybackSettings)options.clone();
            optionsCopy.fileName = file.getPath();
            optionsCopy.port = position;
            Log logger = VcrUtil.buildRequest(this.sessionId, optionsCopy);
            // A live recording builds its session on the loopback address with port and send port
            // 0 instead of the media entry's address.
            if (optionsCopy.live) {
                session = NetControl.getInstance().createSession(new MessageQueue(), new MessageQueue(), "127.0.0.1", 0, 0, position, Constants2.getStreamType(type), 90, type, false, false, true, new Integer(this.sessionId), null, logger);
            } else {
                session = NetControl.getInstance().createSession(new MessageQueue(), new MessageQueue(), destination, port, sendPort, position, Constants2.getStreamType(type), 90, type, false, false, true, new Integer(this.sessionId), null, logger);
            }
            // The media type picks the recorder class; unknown types get a plain StreamRecorder.
            if (Constants2.DISPLAY_TYPE.equals(type)) {
                this.addRecorder(new DisplayChannel(this, session, optionsCopy, type));
            } else if (Constants2.OUTGOING_TYPE.equals(type)) {
                logger.prefix = Constants2.OUTGOING_PREFIX + " ";
                this.addRecorder(new OutgoingChannel(this, session, optionsCopy, type));
            } else if (Constants2.AUDIO_TYPE.equals(type)) {
                this.addRecorder(new AudioRecorder(this, session, optionsCopy, type));
            } else if (Constants2.VIDEO_TYPE.equals(type)) {
                this.addRecorder(new VideoRecorder(this, session, optionsCopy, type));
            } else {
                this.addRecorder(new StreamRecorder(this, session, optionsCopy, type));
            }
        }
        catch (Exception e) {
            // A failing stream is only logged and left out, so the other media still record.
            System.err.println("Error starting recorder, " + e);
        }
    }
    
    private void linkRecorders() {
        int n;
        StreamRecorder recorder;
        AudioRecorder audio = null;
        VideoRecorder video = null;
        DisplayChannel display = null;
        OutgoingChannel outgoing = null;
        n = 0;
        // If a type occurs more than once, the last recorder of that type is the one linked.
        while (n < this.recorders.size()) {
            recorder = (StreamRecorder)this.recorders.elementAt(n);
            if (recorder instanceof AudioRecorder) {
                audio = (AudioRecorder)recorder;
            } else if (recorder instanceof VideoRecorder) {
                video = (VideoRecorder)recorder;
            } else if (recorder instanceof DisplayChannel) {
                display = (DisplayChannel)recorder;
            } else if (recorder instanceof OutgoingChannel) {
                outgoing = (OutgoingChannel)recorder;
            }
            ++n;
        }
        // Audio and video share one RecorderLink and the display channel is given the outgoing
        // channel; a recorder without its partner stays unlinked.
        if (audio != null && video != null) {
            RecorderLink link = new RecorderLink(audio, video);
            audio.setLink(link);
            video.setLink(link);
        }
        if (display != null && outgoing != null) {
            display.setOutgoing(outgoing);
        }
    }
    
    private String encodeName(String fileName) {
        return fileName.replace(' ', '_');
    }
    
    private String toSdpName(String name) {
        StringBuffer buf = new StringBuffer(name.replace(' ', '_'));
        buf.append(".sdp");
        return buf.toString();
    }
    
    /**
     * Reverses toSdpName: underscores become spaces and everything from the first ".sdp" on is
     * cut, so "My_Talk.sdp" becomes "My Talk".
     */
    private String fromSdpName(String name) {
        name = name.replace('_', ' ').trim();
        if (name.endsWith(".sdp")) {
            name = name.substring(0, name.indexOf(".sdp"));
        }
        return name;
    }
    
    private String writeSdp(SessionDescription session, PlaybackSettings options) {
        SessionDescription sessionDescription = session;
        String filename = options.fileName;
        // Without a file name the current directory is used.
        String filePath = filename != null ? filename : "." + File.separator;
        File folder = new File(filePath);
        // The session takes its name from the last path element, e.g. "Team_Call.sdp" names it
        // "Team Call".
        sessionDescription.name = this.fromSdpName(folder.getName());
        // Builds a fresh origin line: the user name with spaces replaced, two non-negative random
        // numbers drawn 60 ms apart, then the local host name.
        String userName = System.getProperty("user.name", "anonymous");
        userName = userName.replace(' ', '_');
        StringBuffer buf = new StringBuffer();
        buf.append(userName);
        buf.append(' ');
        buf.append(NetUtil3.randomInt()&Integer.MAX_VALUE);
        buf.append(' ');
        try {
            Thread.sleep(60L);
        }
        catch (InterruptedException interruptedException) {
        }
        buf.append(NetUtil3.randomInt()&Integer.MAX_VALUE);
        buf.append(" IN IP4 ");
        buf.append(NetUtil3.getLocalHostName());
        sessionDescription.originLine = buf.toString();
        sessionDescription.origin = new Origin(sessionDescription.originLine);
        // Old recorder attributes and all keys and cipher attributes, at session and media level,
        // are dropped; the passed session object itself is changed.
        sessionDescription.removeAttribute("mvcr:");
        sessionDescription.removeAttribute("mvcr_");
        sessionDescription.addAttribute("mvcr:autoplayback");
        sessionDescription.addAttribute("mvcr_dist:local");
        sessionDescription.encryptionKey = null;
        sessionDescription.removeAttribute("cipher");
        for (int n = 0; n < sessionDescription.media.length; ++n) {
            sessionDescription.media[n].encryptionKey = null;
            sessionDescription.removeMediaAttribute("cipher", n);
        }
        // With transport encryption only prompt and parameter attributes are stored, not a key.
        if (options.transport != null) {
            sessionDescription.addAttribute("mvcr_cipherkey:prompt");
            sessionDescription.addAttribute("mvcr_cipherparams:" + options.transport.toString());
        }
        sessionDescription.timing = null;
        File file = null;
        File sdpFile = null;
        // An existing file path is reused as the SDP file with its parent as the folder; otherwise
        // a folder named after the session, spaces as underscores, is made in the given path's
        // parent, holding name.sdp and given the parent's loaded access restriction or the default
        // one.
        if (folder.exists() && folder.isFile()) {
            file = folder.getParentFile();
            sdpFile = folder;
        } else {
            file = new File(new File(filePath).getParentFile(), this.encodeName(sessionDescription.name));
            file.mkdirs();
            sdpFile = new File(file, this.toSdpName(sessionDescription.name));
            AccessRestriction ar = AccessRestriction.load(file.getParentFile());
            if (ar != null) {
                AccessRestriction.store(file, ar.mode, ar.owner, ar.group);
            } else {
                ar = AccessRestriction.getDefault();
                AccessRestriction.store(file, ar.mode, ar.owner, ar.group);
            }
        }
        try {
            FileWriter writer = new FileWriter(sdpFile);
            try {
                writer.write(sessionDescription.toString());
                writer.flush();
            } finally {
                writer.close();
            }
        }
        catch (IOException e) {
            // A failed write is only logged; the folder path is still returned and recording goes
            // on.
            System.err.println("RecordMgr: Error when writing SDP file for recording <" + e + ">");
        }
        return file.getPath();
    }
    
    public int getPosition() {
        // -1 here and null below mean the constructor stopped before the control server was
        // created.
        if (this.stream != null) {
            return this.stream.getPort();
        }
        return -1;
    }
    
    public InputStream getInputStream() {
        if (this.stream != null) {
            return this.stream.getInputStream();
        }
        return null;
    }
    
    public OutputStream getOutputStream() {
        if (this.stream != null) {
            return this.stream.getOutputStream();
        }
        return null;
    }
    
    public String getPath() {
        return this.options.fileName;
    }
    
    public void addRecorder(StreamRecorder recorder) {
        this.recorders.addElement(recorder);
    }
    
    public void removeRecorder(StreamRecorder recorder) {
        this.recorders.removeElement(recorder);
    }
    
    public int getRecorderCount() {
        return this.recorders.size();
    }
    
    private void startAll() {
        synchronized (this.recorders) {
            int n = 0;
            while (n < this.recorders.size()) {
                StreamRecorder recorder = (StreamRecorder)this.recorders.elementAt(n);
                recorder.start();
                ++n;
            }
        }
    }
    
    public void pause() {
        synchronized (this) {
            // Only the change from running to paused records pauseStart, so repeated pauses keep
            // the first time.
            if (!this.paused) {
                this.pauseStart = System.currentTimeMillis();
            }
            this.paused = true;
        }
        synchronized (this.recorders) {
            int n = 0;
            while (n < this.recorders.size()) {
                StreamRecorder recorder = (StreamRecorder)this.recorders.elementAt(n);
                recorder.pause();
                ++n;
            }
        }
    }
    
    public void resume() {
        int n;
        long now = System.currentTimeMillis();
        // set when this call starts the recording for the first time
        boolean st = false;
        synchronized (this) {
            if (this.startTime == 0L) {
                st = true;
                this.startTime = now;
            }
        }
        // All recorders resume, flushing what they queued before the pause, before any of them
        // gets idle.
        synchronized (this.recorders) {
            n = 0;
            while (n < this.recorders.size()) {
                StreamRecorder recorder = (StreamRecorder)this.recorders.elementAt(n);
                recorder.resume();
                ++n;
            }
            n = 0;
            while (n < this.recorders.size()) {
                StreamRecorder recorder = (StreamRecorder)this.recorders.elementAt(n);
                recorder.idle();
                ++n;
            }
        }
        // pausedTotal grows only after the flushes, so entries queued before this pause are
        // rebased without it; e.g. a pause at 5000 ended at 7000 adds 2000. The first start adds
        // nothing, as pauseStart is still unset.
        synchronized (this) {
            if (this.paused && !st) {
                this.pausedTotal += now - this.pauseStart;
            }
            this.paused = false;
        }
    }
    
    public void stop() {
        // Pausing the clock first freezes getRecordedTime, which each recorder's stop stores as
        // its final index time.
        synchronized (this) {
            if (!this.paused) {
                this.pauseStart = System.currentTimeMillis();
            }
            this.paused = true;
        }
        synchronized (this.recorders) {
            int n = 0;
            while (n < this.recorders.size()) {
                StreamRecorder recorder = (StreamRecorder)this.recorders.elementAt(n);
                recorder.stop();
                ++n;
            }
        }
        if (this.stream != null) {
            this.stream.shutDown();
        }
        if (this.options.secure) {
            // In secure mode stopping ends the whole JVM.
            System.exit(0);
        }
    }
    
    /**
     * Example: startTime 1000 and pausedTotal 500 give 3500 while paused at pauseStart 5000, and
     * 6500 while running at 8000.
     */
    public long getRecordedTime() {
        if (this.startTime == 0L) {
            return 0L;
        }
        if (this.paused) {
            return this.pauseStart - this.pausedTotal - this.startTime;
        }
        return System.currentTimeMillis() - this.pausedTotal - this.startTime;
    }
    
    public long getStartTime() {
        return this.startTime;
    }
    
    public long getPausedTime() {
        return this.pausedTotal;
    }
    
    public synchronized boolean isPaused() {
        return this.paused;
    }
}
