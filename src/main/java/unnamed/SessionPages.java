/*
 * Serves the pages of a local session directory. handleEvent takes each WebSession, reads its
 * request path, and route picks a page builder by path prefix. The result is an HTML string, SDP
 * text, a Boolean after image bytes have been sent, or null. Session lookups go through
 * findSession, which searches the public cache, then the private cache, then the default cache
 * that addSession fills. Message strings are loaded from the resource bundle when the class loads,
 * and loadResources fills the image table and the shared logoHtml that every page embeds.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import prineto.util.OS;

/**
 * Registered as an EventHandler, so each web request reaches handleEvent, and from there one of
 * the page methods below.
 */
public class SessionPages implements EventHandler{
    /* Strings. */
    private static final String launchAbortedHeader;
    private static final String launchAbortedMessage;
    private static final String launchKeyFailureHeader;
    private static final String launchKeyFailureMessage;
    private static final String joiningSession;
    private static final String joiningHyphenSession;
    private static final String welcomeToSessionHeader;
    private static final String welcomeToSessionMessage1;
    private static final String welcomeToSessionMessage2;
    private static final String welcomeToSessionMessage3;
    /**
     * Stands in for the session name on the launching page when the id matches no known session.
     */
    private static final String sessionTag;
    private static final String launchingTitle;
    private static final String launchingNewMessage;
    private static final String multicastSessionDirectory;
    private static final String welcomeMulticastSessionDirectory;
    private static final String viewAnnouncedSessions;
    private static final String publicSessionsHeader;
    private static final String privateSessionsHeader;
    /**
     * Used only as the title of the bookmarks page.
     */
    private static final String productName;
    private static final String bookmarksHeader;
    private static final String storedPortalsMessage;
    private static final String storedPortals;
    private static final String sessionUnfound;
    /**
     * Preference key for a user-chosen logo. setLogoUrl and loadResources pass the same key as a
     * literal, so a change to the key must be made in all three places.
     */
    private static final String logoUrlProperty = "prineto.logourl";
    /**
     * Its listener is publicSessions, so the entries it delivers land in the public cache.
     */
    public SapListener mainChannel;
    private SapListener multicastChannel;
    /**
     * Created lazily by the first setCurrentSession call and reused after that; it stays null
     * until then.
     */
    private CacheEntry currentSession;
    private static final String cacheSubdir = "sessions/cache";
    private static final String privateSubdir = "sessions/private";
    private static final String mmsSubdir = "sessions/mms";
    public SessionCache publicSessions;
    private SessionCache privateSessions;
    private SessionCache mmsSessions;
    /**
     * Holds sessions passed to addSession that neither the public nor the private cache already
     * contains. It is searched last by findSession and is paused from construction.
     */
    private SessionCache defaultSessions;
    /**
     * Counts the entries of publicSessions; getSessionCount reads it.
     */
    public SessionCounter sessionStats;
    /**
     * Maps an image file name to its bytes. The /images/ route serves from this table, and
     * loadResources replaces the whole table on each call.
     */
    public Hashtable images;
    public boolean enabled = false;
    /**
     * When true, describeSession resolves ids with the fixed mStar prefix through localSessions
     * instead of the caches.
     */
    public boolean offlineMode = false;
    public boolean verbose = false;
    public LocalSessionSource localSessions;
    public int port;
    public static String sdpFilePrefix;
    public static String logoUrl;
    /**
     * Shared by every instance and pushed to SessionHtmlBuilder by setLogoUrl. It is rebuilt by
     * loadResources and setLogoUrl.
     */
    public static String logoHtml;
    /**
     * Set to the most recently constructed instance. setLogoUrl(null) calls through it, so it
     * needs at least one constructor to have run.
     */
    public static SessionPages instance;

    static {
        // ResourceBundle.getString throws MissingResourceException for an absent key, so one
        // missing message key makes class initialisation fail.
        final ResourceBundle bundle = Messages.getBundle();
        launchAbortedHeader = bundle.getString("launchAbortedHeader");
        launchAbortedMessage = bundle.getString("launchAbortedMessage");
        launchKeyFailureHeader = bundle.getString("launchKeyFailureHeader");
        launchKeyFailureMessage = bundle.getString("launchKeyFailureMessage");
        joiningSession = bundle.getString("joiningSession");
        joiningHyphenSession = bundle.getString("joiningHyphenSession");
        welcomeToSessionHeader = bundle.getString("welcomeToSessionHeader");
        welcomeToSessionMessage1 = bundle.getString("welcomeToSessionMessage1");
        welcomeToSessionMessage2 = bundle.getString("welcomeToSessionMessage2");
        welcomeToSessionMessage3 = bundle.getString("welcomeToSessionMessage3");
        sessionTag = bundle.getString("sessionTag");
        launchingTitle = bundle.getString("launchingTitle");
        launchingNewMessage = bundle.getString("launchingNewMessage");
        multicastSessionDirectory = bundle.getString("multicastSessionDirectory");
        welcomeMulticastSessionDirectory = bundle.getString("welcomeMulticastSessionDirectory");
        viewAnnouncedSessions = bundle.getString("viewAnnouncedSessions");
        publicSessionsHeader = bundle.getString("publicSessionsHeader");
        privateSessionsHeader = bundle.getString("privateSessionsHeader");
        productName = "ACME";
        bookmarksHeader = bundle.getString("bookmarksHeader");
        storedPortalsMessage = bundle.getString("storedPortalsMessage");
        storedPortals = bundle.getString("storedPortals");
        sessionUnfound = bundle.getString("sessionUnfound");
        SessionPages.sdpFilePrefix = "mSDPfile ";
        // Stays null until loadResources finds a stored logo URL or setLogoUrl receives one.
        SessionPages.logoUrl = null;
    }

    /**
     * A null url stores the marker "void" and reloads resources, which restores the built-in or
     * file logo. A non-null url becomes an IMG tag and is stored. In both cases the resulting
     * logoHtml is handed to SessionHtmlBuilder.
     */
    public static void setLogoUrl(final String url) {
        final PreferenceStore prefs = PreferenceStore.getInstance();
        if (url == null) {
            prefs.setUserSetting("prineto.logourl", "void");
            // loadResources also re-reads every image into a new table, not only the logo.
            SessionPages.instance.loadResources();
        }
        else {
            SessionPages.logoUrl = url;
            SessionPages.logoHtml = "<IMG SRC=\"" + SessionPages.logoUrl + "\" ALIGN=\"middle\">";
            prefs.setUserSetting("prineto.logourl", url);
        }
        SessionHtmlBuilder.setLogoHtml(SessionPages.logoHtml);
    }

    /**
     * Listens on port 8000 with a non-persistent cache, no log file and verbose off.
     */
    public SessionPages() {
        this(8000, false, null, false);
    }

    /**
     * Same as the four-argument form, with port 8000.
     */
    public SessionPages(final boolean persistent, final String logFile, final boolean verbose) {
        this(8000, persistent, logFile, verbose);
    }

    /**
     * The constructor sets instance and loads resources before it builds the caches and listeners.
     * The default and private caches are paused at once, while the public cache is registered with
     * mainChannel.
     */
    public SessionPages(final int port, final boolean persistent, final String logFile, final boolean verbose) {
        super();
        this.port = port;
        SessionPages.instance = this;
        this.loadResources();
        (this.defaultSessions = new SessionCache(null, persistent)).setPaused(true);
        // Announced sessions reach the public cache from the SAP listener; the user's stored
        // sessions are read from the private directory, and never expire.
        this.publicSessions = new SessionCache(new File(this.cacheDirectoryPath()), persistent);
        // The counter is bound to the public cache only, so private and default sessions are never
        // counted.
        this.sessionStats = new SessionCounter(this.publicSessions);
        this.mainChannel = new SapListener();
        // Without this registration, sessions received on mainChannel would never reach the public
        // cache or the pages.
        this.mainChannel.addListener(this.publicSessions);
        (this.privateSessions = new SessionCache(new File(this.privateDirectoryPath()), persistent)).setPaused(true);
        // Any value of the system property turns this on. Without it, multicastChannel and
        // mmsSessions stay null and no mms directory is used.
        if (System.getProperty("mstar.mms.listen") != null) {
            // Listens on a fixed multicast group and port, separate from mainChannel.
            this.multicastChannel = new SapListener("224.2.242.2", 9775, false, false, false);
            this.mmsSessions = new SessionCache(new File(this.mmsDirectoryPath()), persistent);
            this.multicastChannel.addListener(this.mmsSessions);
            final MmsFileSystemView fileSystemView = (MmsFileSystemView)MmsFileSystemView.getFileSystemView();
            // Loads the stored mms entries before the cache is handed to the file system view as a
            // provider.
            this.mmsSessions.load();
            fileSystemView.attachProvider(this.mmsSessions);
        }
        Object log = null;
        this.verbose = verbose;
        if (logFile == null) {
            log = System.out;
        }
        else {
            final OutputStream openLogFile = this.openLogFile(logFile);
            // openLogFile gives null when the file cannot be opened for appending; requests are
            // then reported on standard out.
            if (openLogFile == null) {
                System.out.println("Cannot open logfile! Logging requests to standard-out.");
                log = System.out;
            }
            else {
                try {
                    openLogFile.close();
                }
                catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Joins the user directory and a fixed relative path. For example, a user directory of /home/u
     * gives /home/u/sessions/cache; the two methods below differ only in that relative path.
     */
    private String cacheDirectoryPath() {
        return NetUtil3.getUserDirectory() + File.separator + "sessions/cache";
    }

    private String privateDirectoryPath() {
        return NetUtil3.getUserDirectory() + File.separator + "sessions/private";
    }

    private String mmsDirectoryPath() {
        return NetUtil3.getUserDirectory() + File.separator + "sessions/mms";
    }

    public int getSessionCount() {
        return this.sessionStats.getCount();
    }

    /**
     * Empties the public cache, so the public and home pages list no announced sessions until the
     * cache fills again.
     */
    public void refresh() {
        if (this.publicSessions != null) {
            this.publicSessions.clear();
        }
    }

    /**
     * Opens in append mode, so earlier log content is kept. A null name or any failure to open
     * gives null, and the caller owns closing the stream.
     */
    public OutputStream openLogFile(final String s) {
        if (s == null) {
            return null;
        }
        try {
            return new FileOutputStream(s, true);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Rebuilds the image table from the class path, then picks logoHtml. The order is: the stored
     * preference URL, else lib/logo.gif or lib/logo.jpg under mstar.home, else the built-in
     * default set first.
     */
    private void loadResources() {
        this.images = new Hashtable();
        final String[] logoFiles = new String[SessionHtmlBuilder.logoFiles.length];
        System.arraycopy(SessionHtmlBuilder.logoFiles, 0, logoFiles, 0, SessionHtmlBuilder.logoFiles.length);
        this.getClass();
        for (int i = 0; i < logoFiles.length; ++i) {
            final String s = logoFiles[i];
            try {
                // Each image is read from /prineto/img/ on the class path. A failed read is logged
                // and skipped, so that name is missing from the table and later /images/ requests
                // for it return null.
                final byte[] readResourceBytes = NetUtil3.readResourceBytes("/prineto/img/" + s);
                this.images.put(s, readResourceBytes);
            }
            catch (Exception ex) {
                System.err.println("Error reading image: " + s + ", " + ex);
                ex.printStackTrace();
            }
        }
        // The default is set on every call, so a later early return or read failure still leaves a
        // usable logo.
        SessionPages.logoHtml = "<A HREF=\"http://www.acme.example/\"><IMG SRC=\"/images/vendor_logo_100_green.gif\" BORDER=0 ALIGN=\"middle\" WIDTH=100 HEIGHT=84></A>";
        final PreferenceStore instance = PreferenceStore.getInstance();
        final String setting = instance.getSetting("prineto.logourl");
        // The marker "void" is written by setLogoUrl(null). Both it and an absent setting mean
        // there is no user URL, so a logo file is looked for instead.
        if (setting != null && "void".compareTo(setting) != 0) {
            SessionPages.logoUrl = setting;
            SessionPages.logoHtml = "<IMG SRC=\"" + SessionPages.logoUrl + "\" ALIGN=\"middle\">";
        }
        else {
            // mstar.home defaults to the working directory. For example, a home of /opt/m is
            // checked for /opt/m/lib/logo.gif, then /opt/m/lib/logo.jpg, and with neither present
            // the default logo stays.
            String string = System.getProperty("mstar.home", ".") + File.separatorChar + "lib/logo.gif";
            String s3 = "logo.gif";
            if (!new File(string).exists()) {
                string = System.getProperty("mstar.home", ".") + File.separatorChar + "lib/logo.jpg";
                s3 = "logo.jpg";
                if (!new File(string).exists()) {
                    return;
                }
            }
            try {
                final BufferedInputStream stream = new BufferedInputStream(new FileInputStream(string));
                final byte[] bytes;
                try {
                    // The buffer is sized from available() and filled by a single read call.
                    final int available = stream.available();
                    bytes = new byte[available];
                    stream.read(bytes, 0, available);
                }
                finally {
                    stream.close();
                }
                this.images.put(s3, bytes);
                // The logo is served through the /images/ route under its own file name, from the
                // table filled just above.
                SessionPages.logoHtml = "<IMG SRC=\"/images/" + s3 + "\" ALIGN=\"middle\">";
            }
            catch (Exception ex2) {
                System.err.println("Error reading image: " + s3 + ", " + ex2);
                ex2.printStackTrace();
            }
        }
    }

    /**
     * synchronized, so only one request at a time works on the caches and currentSession. The
     * first argument must be a WebSession, and the second is not read.
     */
    @Override
    public synchronized Object handleEvent(final Object o, final Object o2) {
        final WebSession webSession = (WebSession)o;
        return this.route(webSession, webSession.getRequestPath());
    }

    /**
     * Prefixes are tested in order and the first match wins; only "/" is matched exactly. For
     * example, "/join/abc?x" calls joiningPage("abc?x"). A path matching no prefix, such as
     * "/info" without the slash, gives an empty string.
     */
    private Object route(final WebSession webSession, final String s) {
        if (s.equals("/")) {
            return this.homePage(webSession);
        }
        // The session's SDP, which BrowserWindow reads to launch a session it joins.
        if (s.startsWith("/sessions/")) {
            return this.describeSession(s.substring("/sessions/".length()), webSession);
        }
        // The page shown while BrowserWindow launches the session from /sessions/<id>.
        if (s.startsWith("/join/")) {
            return this.joiningPage(s.substring("/join/".length()));
        }
        // The session's page, linked from the session lists; an unknown id gives null (not found).
        if (s.startsWith("/info/")) {
            final CacheEntry entry = this.findSession(s.substring("/info/".length()));
            if (entry == null) {
                return null;
            }
            return SessionHtmlBuilder.sessionPage(entry);
        }
        // The current-session, portals, abort, key-failure and not-found routes ignore anything
        // after their prefix.
        if (s.startsWith("/current/")) {
            return this.currentSessionPage(webSession);
        }
        if (s.startsWith("/portals/")) {
            return this.portalsPage(webSession);
        }
        if (s.startsWith("/welcome/")) {
            return this.welcomePage(s.substring("/welcome/".length()));
        }
        if (s.startsWith("/abort/")) {
            return this.abortPage();
        }
        if (s.startsWith("/keyfailure/")) {
            return this.keyFailurePage();
        }
        if (s.startsWith("/launching/")) {
            return this.launchingPage(s.substring("/launching/".length()));
        }
        if (s.startsWith("/notfound/")) {
            return this.notFoundPage();
        }
        if (s.startsWith("/images/")) {
            // For example, "/images/logo.gif" looks up "logo.gif" in the table filled by
            // loadResources.
            final String substring = s.substring("/images/".length());
            final byte[] array = (byte[])this.images.get(substring);
            if (array == null) {
                System.err.println("Invalid image request: " + substring);
                return null;
            }
            if (webSession.sendBytes(substring, array)) {
                // A Boolean result means the bytes were already written to the WebSession; null is
                // returned when sending fails.
                return new Boolean(true);
            }
            return null;
        }
        else {
            return "";
        }
    }

    /**
     * Plain text, not HTML; joiningPage returns it for unknown ids.
     */
    public String notFoundPage() {
        return new String("not found");
    }

    /**
     * Built only from bundle strings, so the page is the same on every request.
     */
    public String abortPage() {
        final StringBuffer sb = new StringBuffer();
        sb.append("<HTML><HEAD><TITLE>" + SessionPages.launchAbortedHeader + "</TITLE></HEAD>");
        sb.append("<BODY><H2>" + SessionPages.launchAbortedHeader + "</H2><P>");
        sb.append(SessionPages.launchAbortedMessage);
        sb.append("</P></BODY></HTML>");
        return sb.toString();
    }

    public String keyFailurePage() {
        final StringBuffer sb = new StringBuffer();
        sb.append("<HTML><HEAD><TITLE>" + SessionPages.launchKeyFailureHeader + "</TITLE></HEAD>");
        sb.append("<BODY><H2>" + SessionPages.launchKeyFailureHeader + "</H2><P>");
        sb.append(SessionPages.launchKeyFailureMessage);
        sb.append("</P></BODY></HTML>");
        return sb.toString();
    }

    /**
     * The query is cut off before lookup, so "abc?x=1" looks up "abc". The session name is
     * HTML-escaped before it is placed into both bundle messages.
     */
    public String joiningPage(final String s) {
        final StringBuffer sb = new StringBuffer(400);
        final int index = s.indexOf("?");
        String substring = s;
        if (index >= 0) {
            substring = s.substring(0, index);
        }
        final CacheEntry session = this.findSession(substring);
        if (session == null) {
            return this.notFoundPage();
        }
        final String sessionName = escapeHtml(session.session.name);
        sb.append("<HTML>\n<HEAD>\n<TITLE>" + Messages.format(SessionPages.joiningSession, sessionName) + "</TITLE>\n</HEAD>\n\n<BODY>\n");
        sb.append("<FONT SIZE=\"+3\">" + Messages.format(SessionPages.joiningHyphenSession, sessionName) + "</FONT>\n");
        sb.append("</BODY>\n</HTML>\n");
        return sb.toString();
    }

    /**
     * An unknown id falls back to the public sessions page. Unlike joiningPage, the id is not cut
     * at "?" here, so an id with a query string is not found.
     */
    public String welcomePage(final String s) {
        final StringBuffer sb = new StringBuffer(400);
        final CacheEntry session = this.findSession(s);
        if (session == null) {
            return this.publicSessionsPage(null);
        }
        final String sessionName = escapeHtml(session.session.name);
        sb.append("<HTML>\n<HEAD>\n<TITLE>").append(Messages.format(SessionPages.welcomeToSessionHeader, sessionName));
        sb.append("</TITLE>\n</HEAD>\n\n<BODY>\n");
        sb.append("<CENTER>").append(SessionPages.logoHtml);
        sb.append("<BR></BR><FONT SIZE=\"+3\">").append(Messages.format(SessionPages.welcomeToSessionMessage1, sessionName));
        sb.append("</FONT><BR></BR>");
        // -1 picks the navigation variant used only by the welcome page.
        sb.append(this.renderSessions(-1)).append("</CENTER>\n");
        sb.append("<P><BR></BR><BR></BR>").append(Messages.format(SessionPages.welcomeToSessionMessage2, sessionName)).append("</P>\n");
        // The menu hint is left out in embedded mode. The named menu is the Window menu on a Mac
        // and the Tools menu elsewhere, both taken from the menu bundle.
        if (!DebugFlags.embedded) {
            String string;
            if (OS.isMacintosh()) {
                string = Messages.getMenuBundle().getString("windowMenuName");
            }
            else {
                string = Messages.getMenuBundle().getString("toolsMenuName");
            }
            final String menuHint = Messages.format(SessionPages.welcomeToSessionMessage3, new String[] { string });
            sb.append("<P>").append(menuHint).append("</P>\n");
        }
        sb.append("</BODY>\n</HTML>\n");
        return sb.toString();
    }

    /**
     * An unknown id still gives a page: sessionTag fills the title, and the " - name" suffix is
     * left out.
     */
    public String launchingPage(final String s) {
        final StringBuffer sb = new StringBuffer(100);
        final int index = s.indexOf("?");
        Object session = null;
        if (index >= 0) {
            session = this.findSession(s.substring(0, index));
        }
        else {
            session = this.findSession(s);
        }
        String name = SessionPages.sessionTag;
        if (session != null) {
            name = escapeHtml(((CacheEntry)session).session.name);
        }
        final String title = Messages.format(SessionPages.launchingTitle, name);
        sb.append("<HTML>\n<HEAD>\n<TITLE>" + title);
        sb.append("</TITLE>\n</HEAD>\n\n<BODY>\n");
        sb.append("<FONT SIZE=\"+3\">" + SessionPages.launchingNewMessage);
        if (session != null) {
            sb.append(" - ");
            sb.append(name);
        }
        sb.append("...</FONT>\n");
        sb.append("</BODY>\n</HTML>\n");
        return sb.toString();
    }

    /**
     * A fixed page that links to /all/; neither the session caches nor the WebSession are read.
     */
    public String allSessionsPage(final WebSession webSession) {
        final String s = "<HTML>\n<HEAD>\n<TITLE>" + SessionPages.multicastSessionDirectory + "</TITLE>\n</HEAD>\n\n<BODY>\n";
        final StringBuffer sb = new StringBuffer();
        sb.append(s).append("<CENTER>").append(SessionPages.logoHtml).append("<H1>");
        sb.append(SessionPages.welcomeMulticastSessionDirectory).append("</H1>");
        sb.append("<A HREF=\"/all/\">").append(SessionPages.viewAnnouncedSessions).append("</A><P>");
        sb.append("</CENTER>\n</BODY>\n</HTML>\n");
        return sb.toString();
    }

    /**
     * Starts the builder with the header HTML and the 0 navigation bar, then adds the public
     * entries in sorted order. Each entry is marked dirty=true, as findSession does for public
     * hits.
     */
    public String publicSessionsPage(final WebSession webSession) {
        String o = null;
        final StringBuffer sb = new StringBuffer(1500);
        sb.append("<HTML>\n<HEAD>\n<TITLE>" + SessionPages.publicSessionsHeader + "</TITLE>\n</HEAD>\n\n<BODY>\n");
        sb.append("<CENTER>").append(SessionPages.logoHtml).append("<BR></BR><FONT SIZE=\"+3\"><B>" + SessionPages.publicSessionsHeader + "</B></FONT><BR></BR>");
        sb.append(this.renderSessions(0)).append("</CENTER>\n<P></P>\n");
        final SessionHtmlBuilder sessionHtmlBuilder = new SessionHtmlBuilder(sb.toString(), false);
        final Enumeration sortedElements = this.publicSessions.sortedElements();
        while (sortedElements.hasMoreElements()) {
            final CacheEntry entry = (CacheEntry)sortedElements.nextElement();
            entry.dirty = true;
            // o is null and never set, so no extra value goes to any entry.
            sessionHtmlBuilder.addSessionEntry(entry, o);
        }
        sessionHtmlBuilder.finish();
        return sessionHtmlBuilder.getHtml();
    }

    /**
     * The home page: the announced (public) sessions, then the user's stored (private) ones, then
     * a link to the bookmarks. Entries are marked as on the public and private pages.
     */
    public String homePage(final WebSession webSession) {
        final StringBuffer sb = new StringBuffer(1500);
        sb.append("<HTML>\n<HEAD>\n<TITLE>").append(SessionPages.multicastSessionDirectory).append("</TITLE>\n</HEAD>\n\n<BODY>\n");
        sb.append("<CENTER>").append(SessionPages.logoHtml).append("<BR></BR>");
        // Index 0 selects the same navigation bar as the public page.
        sb.append(this.renderSessions(0)).append("</CENTER>\n<P></P>\n");
        sb.append("<H2>").append(SessionPages.publicSessionsHeader).append("</H2>\n");
        final SessionHtmlBuilder publicList = new SessionHtmlBuilder(sb.toString(), false);
        final Enumeration publicElements = this.publicSessions.sortedElements();
        while (publicElements.hasMoreElements()) {
            final CacheEntry entry = (CacheEntry)publicElements.nextElement();
            entry.dirty = true;
            publicList.addSessionEntry(entry, null);
        }
        // The public builder's HTML becomes the prefix of the private builder, so both lists end
        // up in one page, in that order.
        publicList.finishPage(false);
        final SessionHtmlBuilder privateList = new SessionHtmlBuilder(publicList.getHtml() + "<H2>" + SessionPages.privateSessionsHeader + "</H2>\n", true);
        // The private cache is loaded from disk before each listing, so its entries are read again
        // on every home page request.
        this.privateSessions.load();
        final Enumeration privateElements = this.privateSessions.sortedElements();
        while (privateElements.hasMoreElements()) {
            final CacheEntry entry = (CacheEntry)privateElements.nextElement();
            // Private entries are marked dirty=false, the opposite of public ones.
            entry.dirty = false;
            privateList.addSessionEntry(entry, null);
        }
        privateList.finishPage(false);
        return privateList.getHtml() + "<P><A HREF=\"/portals/\">" + SessionPages.bookmarksHeader + "</A></P>\n</BODY>\n</HTML>\n";
    }

    /**
     * With no current session, or one cleared by setCurrentSession(null), this gives the
     * not-in-session page.
     */
    public String currentSessionPage(final WebSession webSession) {
        if (this.hasCurrentSession()) {
            return SessionHtmlBuilder.buildSessionPage(this.currentSession, true, true);
        }
        return SessionHtmlBuilder.notInSessionPage();
    }

    public String privateSessionsPage(final WebSession webSession) {
        String o = null;
        final StringBuffer sb = new StringBuffer(1000);
        sb.append("<HTML>\n<HEAD>\n<TITLE>" + SessionPages.privateSessionsHeader + "</TITLE>\n</HEAD>\n\n<BODY>\n");
        final Vector vector = new Vector<Object>();
        sb.append("<CENTER>").append(SessionPages.logoHtml).append("<BR></BR><FONT SIZE=\"+3\"><B>" + SessionPages.privateSessionsHeader + "</B></FONT><BR></BR>");
        // Index 1 selects the navigation bar for the private page.
        sb.append(this.renderSessions(1)).append("</CENTER>\n<P></P>\n");
        // The true flag marks this builder for private entries, as homePage also does.
        final SessionHtmlBuilder sessionHtmlBuilder = new SessionHtmlBuilder(sb.toString(), true);
        this.privateSessions.load();
        final Enumeration sortedElements = this.privateSessions.sortedElements();
        while (sortedElements.hasMoreElements()) {
            final CacheEntry entry = (CacheEntry)sortedElements.nextElement();
            entry.dirty = false;
            sessionHtmlBuilder.addSessionEntry(entry, o);
        }
        sessionHtmlBuilder.finish();
        return sessionHtmlBuilder.getHtml();
    }

    /**
     * Bookmarks come from the preference prineto.viewer.portal_items, read as alternating URL and
     * title tokens separated by "|". For example, "u1|One|u2|Two" gives two list items linking u1
     * as One and u2 as Two.
     */
    public String portalsPage(final WebSession webSession) {
        Object o = null;
        final StringBuffer sb = new StringBuffer(1500);
        sb.append("<HTML>\n<HEAD>\n<TITLE>" + SessionPages.productName + "</TITLE>\n</HEAD>\n\n<BODY>\n");
        sb.append("<CENTER>").append(SessionPages.logoHtml).append("<BR></BR>");
        sb.append("</CENTER>\n<P></P>\n");
        final PreferenceStore instance = PreferenceStore.getInstance();
        int n = 0;
        final StringBuffer sb2 = new StringBuffer();
        final String setting = instance.getSetting("prineto.viewer.portal_items");
        if (setting != null) {
            final StringTokenizer stringTokenizer = new StringTokenizer(setting, "|");
            while (stringTokenizer.hasMoreTokens()) {
                String token = null;
                final String nextToken = stringTokenizer.nextToken();
                // A URL with no following title ends the list, so an odd final token is dropped.
                if (nextToken == null || !stringTokenizer.hasMoreTokens()) {
                    break;
                }
                token = stringTokenizer.nextToken();
                if (token == null) {
                    break;
                }
                ++n;
                // The URL and title are inserted as stored, without HTML escaping.
                sb2.append("<LI><A HREF=\"").append(nextToken).append("\">");
                sb2.append(token).append("</A></LI>\n");
            }
        }
        sb.append("<B>").append(SessionPages.bookmarksHeader).append("</B>\n<BR></BR>\n");
        sb.append("<UL>\n").append(sb2.toString()).append("</UL>\n");
        sb.append("</BODY>\n</HTML>\n");
        return sb.toString();
    }

    /**
     * The public cache is searched first, then the private cache, then the default cache, so an id
     * held in more than one place resolves to the public entry. A public hit is marked dirty=true,
     * while a private or default hit is not changed.
     */
    public CacheEntry findSession(final String s) {
        Object session = null;
        if (this.publicSessions != null) {
            session = this.publicSessions.getEntry(s);
            if (session != null) {
                ((CacheEntry)session).dirty = true;
                return (CacheEntry)session;
            }
        }
        if (this.privateSessions != null) {
            session = this.privateSessions.getEntry(s);
            if (session != null) {
                return (CacheEntry)session;
            }
        }
        return this.defaultSessions.getEntry(s);
    }

    /**
     * With a query, the part before "?" is split at its last ":" into a session id and a media
     * prefix. For example, "abc:audio?x" looks up "abc" and returns the header plus the media
     * lines starting with "audio". Without a query, the whole session text is returned. Any
     * exception, such as an unknown id or an id with no colon, gives an HTML not-found page
     * instead.
     */
    public String describeSession(final String s, final WebSession webSession) {
        try {
            String trim = s;
            final int index = s.indexOf("?");
            if (index >= 0) {
                trim = s.substring(0, index);
            }
            // For any index of 0 or more, the length test is true, so this branch runs exactly
            // when a query is present.
            if (s.length() > index && index >= 0) {
                final int lastIndex = trim.lastIndexOf(":");
                final String substring = trim.substring(lastIndex + 1);
                CacheEntry entry;
                // Offline lookups need localSessions, which only setOfflineMode creates. In this
                // path the full trimmed text, colon suffix included, is the key.
                if (this.offlineMode && trim.startsWith("mStar:000000000")) {
                    entry = this.localSessions.lookup(trim);
                }
                else {
                    // With no colon, lastIndex is -1 and substring(0, -1) throws, so the catch
                    // below returns the not-found page.
                    entry = this.findSession(trim.substring(0, lastIndex));
                }
                String sdp = entry.session.getHeader();
                for (int i = 0; i < entry.session.media.length; ++i) {
                    if (entry.session.media[i].mediaLine.startsWith(substring)) {
                        // Each matching media block is appended with a newline after it, so
                        // several matches stay on separate lines.
                        sdp = sdp + entry.session.media[i].toString() + '\n';
                    }
                }
                webSession.setContentType("application/x-sdp");
                return sdp;
            }
            CacheEntry entry;
            if (this.offlineMode && trim.startsWith("mStar:000000000")) {
                entry = this.localSessions.lookup(trim);
            }
            else {
                entry = this.findSession(trim);
            }
            webSession.setContentType("application/x-sdp");
            return entry.session.toString();
        }
        catch (Exception ex) {
            final StringBuffer sb = new StringBuffer();
            sb.append("<HTML>\n<HEAD>\n<TITLE>").append(SessionPages.sessionUnfound).append("</TITLE>\n</HEAD>\n\n<BODY>\n");
            sb.append("<CENTER><H1>").append(SessionPages.sessionUnfound).append("</H1>");
            sb.append("<A HREF=\"/\">Back</A>").append("</CENTER>\n</BODY>\n</HTML>\n");
            final String string = sb.toString();
            webSession.setContentType("text/html");
            return string;
        }
    }

    /**
     * Disabling pauses the public cache. The private and default caches are not touched.
     */
    public void setEnabled(final boolean enabled) {
        if (this.publicSessions != null) {
            this.publicSessions.setPaused(!enabled);
        }
        this.enabled = enabled;
    }

    /**
     * A new LocalSessionSource is made on every call, whether offline mode is turned on or off,
     * and replaces any earlier one.
     */
    public void setOfflineMode(final boolean offlineMode) {
        this.localSessions = new LocalSessionSource();
        this.offlineMode = offlineMode;
    }

    /**
     * The session is wrapped in a new entry, and the caches' contains checks decide whether it is
     * already known. Only when neither the public nor the private cache holds it is it added to
     * the default cache, with the session's TTL, the current time, and as non-persistent and not
     * dirty.
     */
    public void addSession(final SessionDescription session) {
        final CacheEntry entry = new CacheEntry();
        entry.session = session;
        boolean contains = false;
        if (this.publicSessions != null) {
            contains = this.publicSessions.contains(entry);
        }
        if (this.privateSessions != null) {
            contains = (contains || this.privateSessions.contains(entry));
        }
        if (!contains) {
            entry.ttl = session.getTtl();
            entry.timestamp = System.currentTimeMillis();
            entry.persistent = false;
            entry.dirty = false;
            this.defaultSessions.update(true, true, entry);
        }
    }

    /**
     * The same entry object is reused across calls. Passing null clears its session, so
     * hasCurrentSession turns false, and nothing is added to any cache.
     */
    public void setCurrentSession(final SessionDescription sessionDescription) {
        if (this.currentSession == null) {
            this.currentSession = new CacheEntry();
            this.currentSession.dirty = false;
        }
        this.currentSession.session = sessionDescription;
        if (sessionDescription != null) {
            this.addSession(sessionDescription);
        }
    }

    /**
     * Throws NullPointerException if setCurrentSession has never been called, because
     * currentSession is still null; hasCurrentSession checks for this first.
     */
    public SessionDescription getCurrentSession() {
        return this.currentSession.session;
    }

    public boolean hasCurrentSession() {
        return this.currentSession != null && this.currentSession.session != null;
    }

    /**
     * n selects the navigation variant: -1 for the welcome page, 0 for the public and home pages,
     * 1 for the private page. The current-session state is passed along with it.
     */
    public String renderSessions(final int n) {
        return SessionHtmlBuilder.emptyNavBar(n, this.hasCurrentSession());
    }

    /**
     * Escapes the five HTML-special characters, so "a<b" becomes "a&lt;b". null passes through as
     * null.
     */
    private static String escapeHtml(final String s) {
        if (s == null) {
            return null;
        }
        // The initial capacity is the input length; the buffer grows when entities make the output
        // longer.
        final StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
