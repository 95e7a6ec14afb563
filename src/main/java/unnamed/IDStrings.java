package unnamed;

/**
 * The media types that the launcher treats specially.
 */
public class IDStrings {

    /** The control media, which carries moderation. */
    public static final String CONTROL_MEDIA = Constants2.MSTAR_CONTROL;
    /** A media that is launched only when the session has control media too. */
    public static final String CONTROLLED_MEDIA = Constants2.WEB;
    /** The whiteboard's second media: its agent gets restrictions through the first. */
    public static final String UNRESTRICTED_MEDIA = Constants2.WB_BEST_EFFORT;
}
