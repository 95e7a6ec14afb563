package unnamed;

/**
 * Told by the SessionLauncher about joins. handleRejoin is asked before a new session replaces
 * the one the client is in: false lets the launcher leave the current session and join the new
 * one, true means the listener dealt with the new session itself (the launcher then does
 * nothing), and a SessionException calls the join off. joinedSession follows a completed join,
 * with the session type (0 peer-to-peer, 1 network, 2 net-less, 3 net-less without a prior
 * session).
 */
public interface SessionListener {

    boolean handleRejoin(SessionDescription session) throws SessionException;

    void joinedSession(int mode);
}
