package unnamed;

/**
 * Keeps the media tools in step with the media of the session joined. Told on each join which
 * media the session carries, it switches off the audio (sending and receiving) of a session
 * without an audio medium, so none is left on from an earlier session; the video mixer and the
 * chat are joined, or not, with their own media and need nothing here.
 */
public class MediaSyncHandler {

    private final ClientSession audioAgent;

    /**
     * @param audioAgent the audio agent, null when audio could not be set up
     */
    public MediaSyncHandler(ClientSession audioAgent, MediaMixer mediaMixer, ChatPanel chatPanel) {
        this.audioAgent = audioAgent;
    }

    /**
     * The media of the session just joined.
     */
    public void updateMedia(boolean hasAudio, boolean hasVideo, boolean hasChat) {
        if (audioAgent != null && !hasAudio) {
            audioAgent.getControl().setMute(false); // setMute(send): false stops sending
            audioAgent.getControl().setEnabled(false);
        }
    }
}
