package unnamed;

import java.io.IOException;
import java.net.SocketException;

/**
 * Records the audio of a session. Its RTP packets enter the reordering queue as prioritized
 * entries, which EventQueue2 puts in sequence-number order and times from their neighbours, so
 * a late or reordered audio packet is written where it belongs.
 */
public class AudioRecorder extends StreamRecorder {

    public RecorderLink link;

    public AudioRecorder(RecordingSession owner, RtpSession session, PlaybackSettings options, String name) throws SocketException, IOException {
        super(owner, session, options, name);
    }

    public void setLink(RecorderLink link) {
        this.link = link;
    }

    public void enqueue(QueueEntry qe) {
        // Only received RTP packets carry the sequence number the ordering needs.
        qe.prioritized = qe.source != null;
        super.enqueue(qe);
    }
}
