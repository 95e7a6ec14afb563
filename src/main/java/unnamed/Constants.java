package unnamed;

/**
 * Texts and settings of the session launcher and its launcher threads.
 */
public interface Constants {

    // Starting the media of a session.
    String STARTUP_TITLE = Messages.text("launcher.startupTitle");
    String STARTUP_MESSAGE = Messages.text("launcher.startupMessage");
    String STATUS_STARTING = Messages.text("launcher.statusStarting");
    String STATUS_STARTED = Messages.text("launcher.statusStarted");
    String STATUS_FAILED = Messages.text("launcher.statusFailed");
    /** Takes the media name, the host and the port. */
    String STATUS_FORMAT = Messages.text("launcher.statusFormat");

    String ERROR_TITLE = Messages.text("launcher.errorTitle");
    String ERROR_TEXT = Messages.text("launcher.errorText");
    /** These take the media, or the media and its format, that has no tool. */
    String APPLICATION_MISSING_TITLE = Messages.text("launcher.applicationMissingTitle");
    String APPLICATION_MISSING_TEXT = Messages.text("launcher.applicationMissingText");
    String MEDIA_MISSING_TITLE = Messages.text("launcher.mediaMissingTitle");
    String MEDIA_MISSING_TEXT = Messages.text("launcher.mediaMissingText");
    String[] DIALOG_OPTIONS = DialogOptions.OPTIONS;
    String[] ERROR_DIALOG_OPTIONS = DialogOptions.OPTIONS;

    // Encrypted sessions.
    String ENCRYPTION_TITLE = Messages.text("launcher.encryptionTitle");
    /** Takes the media that needs the key. */
    String KEY_REQUIRED_MESSAGE = Messages.text("launcher.keyRequiredMessage");
    String UNENCRYPTED_LAUNCH_MESSAGE = Messages.text("launcher.unencryptedLaunchMessage");
    String INVALID_CIPHER_TITLE = Messages.text("launcher.invalidCipherTitle");
    String INVALID_CIPHER_MESSAGE = Messages.text("launcher.invalidCipherMessage");
    /** Takes the name of the program. */
    String REJOIN_MESSAGE = Messages.text("launcher.rejoinMessage");
    String ABORT_LABEL = Messages.text("launcher.abortLabel");
    String CONTINUE_LABEL = Messages.text("launcher.continueLabel");

    // Probing a portal's nodes before joining.
    int MSTAR_PROBEPORT_IPV4 = 50520;
    int MSTAR_PROBEPORT_IPV6 = 50522;
    /** The reason given when no node answered. */
    int PROBE_FAILED = 1;
}
