package unnamed;

/**
 * The options of the client's message dialogs.
 */
public class DialogOptions {

    /** A single OK button. */
    public static final String[] OPTIONS = { Messages.text("okButtonName") };
    public static final String[] okOptions = OPTIONS;

    public static final String[] yesNoOptions = CommonMessages.yesNoOptions;
    public static final String[] buttons = yesNoOptions;
    public static final String[] confirmOptions = yesNoOptions;
}
