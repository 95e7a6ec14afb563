package unnamed;

/**
 * A job that can be told to stop before it is done.
 */
public interface Stoppable {

    void stop();
}
