package unnamed;

/**
 * Pairs the audio and the video recorder of one recording session (RecordingSession links them
 * when both media are recorded); each recorder holds the link and finds its partner through it.
 */
public class RecorderLink {

    public AudioRecorder audio;
    public VideoRecorder video;

    public RecorderLink(AudioRecorder audio, VideoRecorder video) {
        this.audio = audio;
        this.video = video;
    }
}
