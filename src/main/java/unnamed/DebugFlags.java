package unnamed;

/**
 * Switches of the running client.
 */
public class DebugFlags {

    /** Prints debugging output. */
    public static boolean debug = false;
    public static boolean verbose = false;
    /** The basic mode: one frame holds all tools. Read from the preferences at start. */
    public static boolean basicMode = true;
    /** The client has a user interface; false when it runs headless. */
    public static boolean guiEnabled = true;
    /** The client runs inside another program's window. */
    public static boolean embedded = false;
    /** Documents are shown in the main frame's viewer rather than the browser window. */
    public static boolean embeddedViewer = false;

    /** Appended to the tool name in the SDES items that tools send. */
    public static String toolSuffix = "/" + BuildInfo.VERSION;
    /** The user agent the embedded browser sends. */
    public static String userAgent = "Prineto/" + BuildInfo.VERSION;
}
