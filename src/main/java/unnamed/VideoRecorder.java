package unnamed;

import java.io.IOException;
import java.net.SocketException;

/**
 * Records the video of a session: a StreamRecorder linked to the session's audio recorder.
 */
public class VideoRecorder extends StreamRecorder {

    public RecorderLink link;

    public VideoRecorder(RecordingSession owner, RtpSession session, PlaybackSettings options, String name) throws SocketException, IOException {
        super(owner, session, options, name);
    }

    public void setLink(RecorderLink link) {
        this.link = link;
    }
}
