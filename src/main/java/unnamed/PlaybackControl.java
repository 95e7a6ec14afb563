package unnamed;

/**
 * The commands a playback obeys from its control connection (ControlThread): stop and rewind,
 * freeze and run the clock, move the position.
 */
public interface PlaybackControl {

    public void reset();

    public void pause();

    public void resume();

    public void skip(long millis);

    public void seek(long millis);

    public long getPosition();

    public long getDuration();
}
