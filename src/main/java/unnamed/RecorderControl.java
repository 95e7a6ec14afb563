package unnamed;

/**
 * What a recording or a player of one is told from outside: pause, go on, stop. RecordingSession
 * passes each command on to its StreamRecorders; a VcrPlayer obeys its PlaybackSession.
 */
public interface RecorderControl {

    public void pause();

    public void resume();

    public void stop();
}
