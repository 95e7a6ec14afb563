package unnamed;

/**
 * The name of the session the client sits in when it has joined none.
 */
public interface DefaultNames {

    public static final String DEFAULT_SESSION_NAME = Messages.text("defaultSessionName");
}
