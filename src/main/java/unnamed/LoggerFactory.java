package unnamed;

/**
 * Makes the EventLogger of each SelectiveRepeatManager: a DebugPanel in a window of its own,
 * titled with the session's name. ProClient installs one when mstar.srmdebug contains "gui".
 */
public class LoggerFactory {

    public EventLogger createLogger(String name) {
        return new DebugPanel(name, true);
    }
}
