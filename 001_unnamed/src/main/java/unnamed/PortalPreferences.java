package unnamed;

/**
 * The browser's settings that the local web proxy follows, read from the user's preferences each
 * time they are asked for: whether pages loaded over https may be sent to the others ("always",
 * "never", anything else asks the user once per secure page run), and the HTTP proxy through
 * which the web sessions reach other hosts (none when no host is set).
 */
public class PortalPreferences {
    public static final String HTTPS_POLICY = "prineto.viewer.https_policy";
    public static final String PROXY_HOST = "prineto.viewer.proxy_host";
    public static final String PROXY_PORT = "prineto.viewer.proxy_port";

    private PreferenceStore store;

    public PortalPreferences(PreferenceStore store) {
        this.store = store;
    }

    public String getHttpsPolicy() {
        return store.getSetting(HTTPS_POLICY, "prompt");
    }

    /** The HTTP proxy's host, or null for none. */
    public String getProxyHost() {
        String host = store.getSetting(PROXY_HOST, "").trim();
        return host.length() > 0 ? host : null;
    }

    public int getProxyPort() {
        try {
            return Integer.parseInt(store.getSetting(PROXY_PORT, "8080").trim());
        } catch (NumberFormatException e) {
            return 8080;
        }
    }
}
