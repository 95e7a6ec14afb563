package unnamed;

/**
 * Where a SelectiveRepeatManager reports what happens to each packet it tracks: the entry is the
 * packet ("stream:seq") and the level an index into DebugEntry.levelNames (0 loss detected ...
 * 8 timeout, which ends the entry).
 */
public interface EventLogger {

    void log(String entry, int level);
}
