package unnamed;

/**
 * Told how a long job goes: a code (a ProbeClient RESULT_* code, or the port of a medium being
 * joined) and a value (a count, or a percentage; -1 for a failure).
 */
public interface ProgressListener {

    void onProgress(int code, int value);
}
