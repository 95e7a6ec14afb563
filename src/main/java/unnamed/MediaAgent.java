package unnamed;

import java.io.IOException;
import java.net.URL;
import java.util.Properties;

/**
 * What each tool (browser, whiteboard, chat, audio, video) offers the SessionLauncher for the
 * medium it is registered for. A LauncherThread joins the medium with the m= line's address,
 * receive port, send port and TTL (or tunnel URL), the medium's cipher, the session id and the
 * medium's type and format. The launcher then tells each agent the session type (4: not in the
 * session) and starts it; on leaving it signals every agent to stop, waits for it, and has it
 * leave. A LauncherThread whose join failed stops the agent and has it clean up.
 */
public interface MediaAgent {

    /** The session's restrictions for this medium (the SDP's restrict.* attributes). */
    void setRestrictions(Properties restrictions);

    /** The user's moderator level in the session, -1 for none. */
    void setModeratorLevel(int level);

    void setSessionType(int type);

    void join(String host, int port, int sendPort, int ttl, URL url, CipherSpec cipher,
              String sessionId, String mediaName, String formatName) throws IOException;

    /** Joins as join does, for an agent started the alternative way (a rejoin). */
    void joinAlternative(String host, int port, int sendPort, int ttl, URL url, CipherSpec cipher,
                         String sessionId, String mediaName, String formatName) throws IOException;

    void start();

    /** Asks the agent's receiving threads to end; awaitStop waits until they have. */
    void signalStop();

    void awaitStop();

    /** Leaves the session; rejoinNetless tells the agent that the net-less session follows. */
    void leave(boolean rejoinNetless);

    /** Stops a join that failed halfway; cleanup then releases what it had taken. */
    void stop();

    void cleanup();
}
