package unnamed;

/**
 * The version of this build.
 */
public class BuildInfo {

    public static final String VERSION = "1.0";
    /** A debugging build prints stack traces where a release build is silent. */
    public static final boolean DEBUG = false;
}
