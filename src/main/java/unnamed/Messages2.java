package unnamed;

/**
 * Texts of the browser window: menu items with their mnemonics and
 * KeyStroke texts, tool tips, titles and status patterns.
 */
public class Messages2 {

    public static final String authDialogText = Messages.text("browser.authDialogText");
    public static final String authDialogTitle = Messages.text("browser.authDialogTitle");
    public static final String authLocationFormat = Messages.text("browser.authLocationFormat");
    public static final String authRealmFormat = Messages.text("browser.authRealmFormat");
    public static final String backKey = Messages.text("browser.backKey");
    public static final char backMnemonic = Messages.text("browser.backMnemonic").charAt(0);
    public static final String backText = Messages.text("browser.backText");
    public static final String backTip = Messages.text("browser.backTip");
    public static final String blankWindowName = Messages.text("browser.blankWindowName");
    public static final char bookmarksMnemonic = Messages.text("browser.bookmarksMnemonic").charAt(0);
    public static final String bookmarksText = Messages.text("browser.bookmarksText");
    public static final String bookmarksTitle = Messages.text("browser.bookmarksTitle");
    public static final String browserTitle = Messages.text("browser.browserTitle");
    public static final String buttonsToggleTip = Messages.text("browser.buttonsToggleTip");
    public static final String cookieDialogFormat = Messages.text("browser.cookieDialogFormat");
    public static final String cookieDialogTitle = Messages.text("browser.cookieDialogTitle");
    public static final String currentSessionKey = Messages.text("browser.currentSessionKey");
    public static final char currentSessionMnemonic = Messages.text("browser.currentSessionMnemonic").charAt(0);
    public static final String currentSessionText = Messages.text("browser.currentSessionText");
    public static final String currentSessionTip = Messages.text("browser.currentSessionTip");
    public static final String displayingFormat = Messages.text("browser.displayingFormat");
    public static final String fileDialogTitle = Messages.text("browser.fileDialogTitle");
    public static final String forwardKey = Messages.text("browser.forwardKey");
    public static final char forwardMnemonic = Messages.text("browser.forwardMnemonic").charAt(0);
    public static final String forwardText = Messages.text("browser.forwardText");
    public static final String forwardTip = Messages.text("browser.forwardTip");
    public static final String homeKey = Messages.text("browser.homeKey");
    public static final char homeMnemonic = Messages.text("browser.homeMnemonic").charAt(0);
    public static final String homeText = Messages.text("browser.homeText");
    public static final String homeTip = Messages.text("browser.homeTip");
    public static final String initError = Messages.text("browser.initError");
    public static final String initErrorDetail = Messages.text("browser.initErrorDetail");
    public static final String joinError = Messages.text("browser.joinError");
    public static final String joinErrorDetail = Messages.text("browser.joinErrorDetail");
    public static final String locationBorderTitle = Messages.text("browser.locationBorderTitle");
    public static final String locationToggleTip = Messages.text("browser.locationToggleTip");
    public static final String logoTip = Messages.text("browser.logoTip");
    public static final String onlineStatus = Messages.text("browser.onlineStatus");
    public static final String openKey = Messages.text("browser.openKey");
    public static final String openLocationTitle = Messages.text("browser.openLocationTitle");
    public static final char pageSetupMnemonic = Messages.text("browser.pageSetupMnemonic").charAt(0);
    public static final String pageSetupText = Messages.text("browser.pageSetupText");
    public static final String popupTitleFormat = Messages.text("browser.popupTitleFormat");
    public static final char portalMnemonic = Messages.text("browser.portalMnemonic").charAt(0);
    public static final String portalText = Messages.text("browser.portalText");
    public static final String portalTip = Messages.text("browser.portalTip");
    public static final String printKey = Messages.text("browser.printKey");
    public static final char printMnemonic = Messages.text("browser.printMnemonic").charAt(0);
    public static final char printPreviewMnemonic = Messages.text("browser.printPreviewMnemonic").charAt(0);
    public static final String printPreviewText = Messages.text("browser.printPreviewText");
    public static final String printText = Messages.text("browser.printText");
    public static final String printTitleFormat = Messages.text("browser.printTitleFormat");
    public static final String reloadKey = Messages.text("browser.reloadKey");
    public static final char reloadMnemonic = Messages.text("browser.reloadMnemonic").charAt(0);
    public static final String reloadText = Messages.text("browser.reloadText");
    public static final String reloadTip = Messages.text("browser.reloadTip");
    public static final String sessionStatusFormat = Messages.text("browser.sessionStatusFormat");
    public static final String stopKey = Messages.text("browser.stopKey");
    public static final char stopMnemonic = Messages.text("browser.stopMnemonic").charAt(0);
    public static final String stopText = Messages.text("browser.stopText");
    public static final String stopTip = Messages.text("browser.stopTip");
    public static final String titleFormat = Messages.text("browser.titleFormat");
    public static final String untitledTitle = Messages.text("browser.untitledTitle");
}
