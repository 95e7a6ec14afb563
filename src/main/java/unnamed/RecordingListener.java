package unnamed;

/**
 * Receives the commands of a recording's index controls ({@link ControlBar}): seek to a time
 * (512, the time in ms), ask for the current time (513, returned in ms), load the index from the
 * recording (514) and store the edited index with the recording (515).
 */
public interface RecordingListener {

    /** Seek to the time given in ms. */
    int SEEK = 512;
    /** Return the current time in ms. */
    int CURRENT_TIME = 513;
    /** Load the index from the recorder. */
    int LOAD_INDEX = 514;
    /** Store the edited index with the recording. */
    int SAVE_INDEX = 515;

    int handleCommand(int command, int arg);
}
