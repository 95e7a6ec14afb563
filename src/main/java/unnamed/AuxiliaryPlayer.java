package unnamed;

import java.io.IOException;

/**
 * Plays the recorded audio of a session: a VcrPlayer for the audio file.
 */
public class AuxiliaryPlayer extends VcrPlayer {

    public AuxiliaryPlayer(PlaybackSession timeline, RtpSession channel, PlaybackSettings recording, String name) throws IOException {
        super(timeline, channel, recording, name);
    }
}
