package unnamed;

/**
 * The name shown for a session that has no description.
 */
public class SessionDefaults {

    public static final String NO_SESSION_NAME = Messages.text("noSessionName");
}
