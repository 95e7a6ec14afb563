package unnamed;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The client's texts: the message bundles under unnamed/resources, one for
 * each part of the program, and the formatting of patterns read from them.
 * A pattern's arguments are numbered from 0, as in MessageFormat.
 */
public class Messages {

    private static final String BUNDLE_PREFIX = "unnamed.resources.";

    private static final Hashtable bundles = new Hashtable();

    private static ResourceBundle load(String name) {
        synchronized (bundles) {
            ResourceBundle bundle = (ResourceBundle)bundles.get(name);
            if (bundle == null) {
                bundle = ResourceBundle.getBundle(BUNDLE_PREFIX + name, getLocale());
                bundles.put(name, bundle);
            }
            return bundle;
        }
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    /** The general messages. */
    public static ResourceBundle getBundle() {
        return load("messages");
    }

    public static ResourceBundle getVideoBundle() {
        return load("video");
    }

    public static ResourceBundle getDialogBundle() {
        return load("dialog");
    }

    public static ResourceBundle getMenuBundle() {
        return load("menu");
    }

    public static ResourceBundle getTooltipBundle() {
        return load("tooltip");
    }

    public static ResourceBundle getAcceleratorBundle() {
        return load("accelerator");
    }

    public static ResourceBundle getButtonMessages() {
        return load("buttons");
    }

    public static ResourceBundle getPopupBundle() {
        return load("popup");
    }

    public static ResourceBundle getDisplayBundle() {
        return load("display");
    }

    public static ResourceBundle getDistributorBundle() {
        return load("distributor");
    }

    /** Texts of the session directory pages. */
    public static ResourceBundle getSessionBundle() {
        return load("session");
    }

    public static ResourceBundle getSessionPilotBundle() {
        return load("sessionpilot");
    }

    public static ResourceBundle getGlobalBundle() {
        return load("global");
    }

    /** Texts of the media server client. */
    public static ResourceBundle getMtpBundle() {
        return load("mtp");
    }

    public static ResourceBundle getWebResources() {
        return load("web");
    }

    public static ResourceBundle getSecurityResources() {
        return load("security");
    }

    /** Reads one text of the general messages. */
    static String text(String key) {
        return getBundle().getString(key);
    }

    public static String format(String pattern, Object[] args) {
        MessageFormat mf = new MessageFormat(pattern, getLocale());
        return mf.format(args);
    }

    public static String format(String pattern, String arg) {
        return format(pattern, new Object[] { arg });
    }

    public static String format(String pattern, int arg) {
        return format(pattern, new Object[] { new Integer(arg) });
    }

    public static String format(String pattern, Vector args) {
        return format(pattern, args.toArray());
    }

    /**
     * Formats a date with the DateFormat styles given for the date and the
     * time part (DateFormat.FULL .. DateFormat.SHORT).
     */
    public static String formatDate(Date date, int dateStyle, int timeStyle) {
        return DateFormat.getDateTimeInstance(dateStyle, timeStyle, getLocale()).format(date);
    }
}
