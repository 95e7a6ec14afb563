package unnamed;

/**
 * The client's tool names, their shortcuts and descriptions, the names of
 * the preference tabs and the texts of the start-up and session dialogs.
 */
public interface AppConstants {

    // The tools, as the main frame lists them; shortcuts are KeyStroke texts.
    public static final String BASIC_TOOL = Messages.text("basicTool");
    public static final String BASIC_SHORTCUT = Messages.text("basicShortcut");
    public static final String BASIC_DESCRIPTION = Messages.text("basicDescription");
    public static final String VIDEO_TOOL = Messages.text("videoTool");
    public static final String VIDEO_SHORTCUT = Messages.text("videoShortcut");
    public static final String VIDEO_DESCRIPTION = Messages.text("videoDescription");
    public static final String CHAT_TOOL = Messages.text("chatTool");
    public static final String CHAT_SHORTCUT = Messages.text("chatShortcut");
    public static final String CHAT_DESCRIPTION = Messages.text("chatDescription");
    public static final String WHITEBOARD_TOOL = Messages.text("whiteboardTool");
    public static final String WHITEBOARD_SHORTCUT = Messages.text("whiteboardShortcut");
    public static final String WHITEBOARD_DESCRIPTION = Messages.text("whiteboardDescription");
    public static final String CORRIDOR_TOOL = Messages.text("corridorTool");
    public static final String CORRIDOR_SHORTCUT = Messages.text("corridorShortcut");
    public static final String CORRIDOR_DESCRIPTION = Messages.text("corridorDescription");
    public static final String BROWSER_TOOL = Messages.text("browserTool");
    public static final String BROWSER_SHORTCUT = Messages.text("browserShortcut");
    public static final String BROWSER_DESCRIPTION = Messages.text("browserDescription");

    // The preference tabs.
    public static final String GENERAL_PREFS_TAB = Messages.text("generalPrefsTab");
    public static final String PERSONAL_PREFS_TAB = Messages.text("personalPrefsTab");
    public static final String AUDIO_PREFS_TAB = Messages.text("audioPrefsTab");
    public static final String VIDEO_PREFS_TAB = Messages.text("videoPrefsTab");
    public static final String NETWORK_PREFS_TAB = Messages.text("networkPrefsTab");
    public static final String CHAT_PREFS_TAB = Messages.text("chatPrefsTab");
    public static final String WHITEBOARD_PREFS_TAB = Messages.text("whiteboardPrefsTab");
    public static final String ADVANCED_PREFS_TAB = Messages.text("advancedPrefsTab");

    public static final String[] OK_OPTIONS = { Messages.text("okButtonName") };
    public static final String LEAVE_OPTION = Messages.text("leaveOption");
    public static final String NEW_INSTANCE_OPTION = Messages.text("newInstanceOption");
    public static final String CANCEL_OPTION = Messages.text("cancelButtonName");

    // The user's home directory; the patterns take the directory.
    public static final String HOME_STATUS_INFO_TITLE = Messages.text("homeStatusInfoTitle");
    public static final String HOME_STATUS_INFO_MESSAGE = Messages.text("homeStatusInfoMessage");
    public static final String HOME_STATUS_WARNING_TITLE = Messages.text("homeStatusWarningTitle");
    public static final String HOME_STATUS_WARNING_MESSAGE = Messages.text("homeStatusWarningMessage");
    public static final String HOME_STATUS_ERROR_TITLE = Messages.text("homeStatusErrorTitle");
    public static final String HOME_STATUS_ERROR_MESSAGE = Messages.text("homeStatusErrorMessage");

    public static final String AUDIO_INIT_ERROR_TITLE = Messages.text("audioInitErrorTitle");
    public static final String AUDIO_INIT_ERROR_MESSAGE = Messages.text("audioInitErrorMessage");

    // Joining a session while in another one; the patterns take the current session's name.
    public static final String REJOIN_TITLE = Messages.text("rejoinTitle");
    public static final String NEWER_VERSION_MESSAGE = Messages.text("newerVersionMessage");
    public static final String ALREADY_JOINED_MESSAGE = Messages.text("alreadyJoinedMessage");
    public static final String LEAVE_SESSION_MESSAGE = Messages.text("leaveSessionMessage");
    public static final String LEAVE_OR_NEW_INSTANCE_MESSAGE = Messages.text("leaveOrNewInstanceMessage");

    // Handing a session to another program; the patterns take the program's name.
    public static final String LAUNCH_ERROR_TITLE = Messages.text("launchErrorTitle");
    public static final String LAUNCH_ERROR_MESSAGE = Messages.text("launchErrorMessage");
    public static final String NO_EXECUTABLE_TITLE = Messages.text("noExecutableTitle");
    public static final String NO_EXECUTABLE_MESSAGE = Messages.text("noExecutableMessage");

    public static final String CALL_ENDED_TITLE = Messages.text("callEndedTitle");
    public static final String CALL_ENDED_MESSAGE = Messages.text("callEndedMessage");

    public static final String EVAL_WARNING_TITLE = Messages.text("evalWarningTitle");
    public static final String EVAL_WARNING_MESSAGE = Messages.text("evalWarningMessage");
    public static final String EVAL_EXPIRED_TITLE = Messages.text("evalExpiredTitle");
    public static final String EVAL_EXPIRED_MESSAGE = Messages.text("evalExpiredMessage");

    // A session file given on the command line can't be read; the pattern takes its path.
    public static final String FILE_ERROR_TITLE = Messages.text("fileErrorTitle");
    public static final String FILE_ERROR_MESSAGE = Messages.text("fileErrorMessage");
}
