package unnamed;

/**
 * A recording can't be played back with the key given: decryption can't be set up, or a
 * recorded packet doesn't decrypt (PlaybackSession.verifyFile).
 */
public class PlaybackException extends DecryptException {

    public PlaybackException(String message) {
        super(message);
    }
}
