package unnamed;

/**
 * Texts shared by several windows: dialog options and the open menu item.
 */
public class CommonMessages {

    public static final String[] yesNoOptions = { Messages.text("yesButtonName"), Messages.text("noButtonName") };
    public static final String[] okCancelOptions = { Messages.text("okButtonName"), Messages.text("cancelButtonName") };

    public static final String openText = Messages.text("openText");
    public static final char openMnemonic = Messages.text("openMnemonic").charAt(0);
}
