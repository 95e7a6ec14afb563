package unnamed;

/**
 * What the parts of the client share about the user's setup: the browser settings
 * (PortalPreferences) over the user's preference store.
 */
public class ClientContext {
    private static ClientContext instance = null;

    private PortalPreferences preferences;

    private ClientContext() {
        preferences = new PortalPreferences(PreferenceStore.getInstance());
    }

    public static synchronized ClientContext getInstance() {
        if (instance == null)
            instance = new ClientContext();
        return instance;
    }

    public PortalPreferences getPreferences() {
        return preferences;
    }
}
