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
    public static final String HOME_PAGE = "prineto.viewer.home_page";
    public static final String SAVED_PORTAL = "prineto.viewer.saved_portal";
    public static final String PORTAL_ITEMS = "prineto.viewer.portal_items";
    public static final String FONT_SIZE = "prineto.viewer.font_size";
    public static final String COOKIE_POLICY = "prineto.viewer.cookie_policy";
    public static final String LOCATION_BAR = "prineto.viewer.location_bar";
    public static final String TOOLBAR = "prineto.viewer.toolbar";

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

    /** The page the browser starts on and Home loads, or null for the session directory. */
    public String getHomePage() {
        String home = store.getSetting(HOME_PAGE, "").trim();
        return home.length() > 0 ? home : null;
    }

    /** Whether the browser starts on the home page rather than on the session directory. */
    public boolean isSavedPortalEnabled() {
        return store.getBoolean(SAVED_PORTAL, false);
    }

    /** The bookmarks: "|"-separated pairs of URL and title. */
    public String getPortalItems() {
        return store.getSetting(PORTAL_ITEMS, "");
    }

    public void setPortalItems(String items) {
        store.storeSetting(PORTAL_ITEMS, items);
    }

    public int getBaseFontSize() {
        return store.getInt(FONT_SIZE, 12);
    }

    /** "allow", "refuse" or "prompt"; null when not set. */
    public String getCookiePolicy() {
        return store.getSetting(COOKIE_POLICY);
    }

    public boolean isLocationBarVisible() {
        return store.getBoolean(LOCATION_BAR, true);
    }

    public void setLocationBarVisible(boolean visible) {
        store.storeSetting(LOCATION_BAR, String.valueOf(visible));
    }

    public boolean isToolbarVisible() {
        return store.getBoolean(TOOLBAR, true);
    }

    public void setToolbarVisible(boolean visible) {
        store.storeSetting(TOOLBAR, String.valueOf(visible));
    }

    /** The settings are read from the store each time they are asked for: nothing is held to reload. */
    public void reload() {
    }

    public int getProxyPort() {
        try {
            return Integer.parseInt(store.getSetting(PROXY_PORT, "8080").trim());
        } catch (NumberFormatException e) {
            return 8080;
        }
    }
}
