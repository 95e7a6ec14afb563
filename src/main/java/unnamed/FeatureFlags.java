package unnamed;

/**
 * Features that are on or off in this client.
 */
public class FeatureFlags {

    /** SIP calls: the setting prineto.sip.enabled, unless switched on here. */
    private static boolean sipEnabled = false;

    public static boolean isSipEnabled() {
        return sipEnabled || PreferenceStore.getInstance().getBoolean("prineto.sip.enabled", false);
    }

    public static void setSipEnabled(boolean enabled) {
        sipEnabled = enabled;
    }

    /** Whether System.getenv may be used on this Java. */
    public static boolean supportsGetenv() {
        try {
            System.getenv("PATH");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
