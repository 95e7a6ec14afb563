package unnamed;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import prineto.client.ClientUtils;
import prineto.util.ErrorMessage;

/**
 * The browser tool as the rest of the client sees it: the tool frame (File and Edit menus, status
 * bar, saved geometry), the media agent for the session's web medium, and the document source of
 * the local web proxy (the http://sessiondirectory/ pages come from its SessionPages). The browser
 * itself is BrowserWindow, the one instance that create makes. SDP and SDX files the browser loads
 * are launched through the SessionLauncher; the URL an SDP names (u=) is shown once it is joined.
 */
public abstract class ConferenceController extends BaseFrame implements MediaAgent, ProxyServer, ActionListener, MenuListener {

    /** The browser's icon: a globe. */
    public static final Image FRAME_ICON = createIcon();

    private static ConferenceController instance;

    /** The tool's name, as the main frame lists it. */
    protected String myName = AppConstants.BROWSER_TOOL;

    /** The settings the local web proxy follows, and the browser's own. */
    protected PortalPreferences settings;

    protected PortalPreferences preferences;

    /** The shared-browsing switches, and what tells the others of this browser's pages. */
    protected WebControlPanel mediaPanel;

    protected WebSynchronizer synchronizer;

    /** The session directory's pages, with the current session. */
    protected SessionPages sessionRegistry;

    /** The URL the last launched SDP names, shown once when its session is joined. */
    protected String sdpUrl;

    protected JMenuItem cutItem;

    protected JMenuItem copyItem;

    protected JMenuItem pasteItem;

    private JMenuItem closeItem;

    private JMenuBar menuBar;

    private JMenu fileMenu;

    private JMenu editMenu;

    private JPanel statusPanel = new JPanel();

    private JLabel statusLabel = new JLabel(" ");

    private VcrPanel vcr;

    private int bandwidth;

    private String proxyHost;

    private String proxyPort;

    protected ConferenceController() {
        super();
        instance = this;
        settings = ClientContext.getInstance().getPreferences();
        preferences = settings;
        setIconImage(FRAME_ICON);
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        ResourceBundle menus = Messages.getMenuBundle();
        menuBar = new JMenuBar();
        fileMenu = ColorUtil.createMenu(menus.getString("fileMenuName"));
        closeItem = menuItem(menus.getString("browserClose"), "File->Close");
        fileMenu.add(closeItem);
        editMenu = ColorUtil.createMenu(menus.getString("browserEditMenu"));
        cutItem = menuItem(menus.getString("browserCut"), "Edit->Cut");
        copyItem = menuItem(menus.getString("browserCopy"), "Edit->Copy");
        pasteItem = menuItem(menus.getString("browserPaste"), "Edit->Paste");
        editMenu.add(cutItem);
        editMenu.add(copyItem);
        editMenu.add(pasteItem);
        editMenu.addMenuListener(this);
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        setJMenuBar(menuBar);

        statusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(statusPanel, BorderLayout.SOUTH);

        mediaPanel = new WebControlPanel();
        synchronizer = new WebSynchronizer();
        sessionRegistry = new SessionPages(true, null, false);

        // The browser's pages come through the local web proxy, which asks this browser for the
        // session directory's pages.
        WebSessionManager manager = WebSessionManager.getInstance();
        manager.setDocumentSource(this);
        setProxy("127.0.0.1", String.valueOf(manager.getPort())); //$NON-NLS-1$
    }

    private JMenuItem menuItem(String text, String command) {
        JMenuItem item = ColorUtil.createMenuItem(text);
        item.setActionCommand(command);
        item.addActionListener(this);
        return item;
    }

    private static Image createIcon() {
        BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = icon.createGraphics();
        g.setColor(new Color(0x30, 0x70, 0xd0));
        g.fillOval(1, 1, 14, 14);
        g.setColor(Color.white);
        g.setStroke(new BasicStroke(1));
        g.drawOval(5, 1, 6, 14);
        g.drawLine(1, 8, 15, 8);
        g.dispose();
        return icon;
    }

    /** Makes the browser; useSavedPortal starts it on the saved home page. */
    public static ConferenceController create(boolean useSavedPortal) {
        return new BrowserWindow(useSavedPortal);
    }

    /** The browser, or null before it is made. */
    public static ConferenceController getInstance() {
        return instance;
    }

    // What the browser (BrowserWindow) does
    // =====================================

    public abstract void loadUrl(String url, String frame);

    public abstract void loadStream(String location, InputStream iStream);

    public abstract void displayUrl(String windowName, String url, boolean raiseFlag, boolean focusFlag, boolean loadFlag);

    public abstract String[][] getFrameUrls();

    public abstract boolean isSupportedContentType(String type);

    public abstract void setLoading(BackgroundTask task, boolean loading);

    public abstract Object lookup(Object key, Object value);

    public abstract String getSessionToken();

    public abstract void applyViewerState(int state);

    public abstract void setRestrictionLevel(int level);

    public abstract void fixGeometry();

    // The tool frame
    // ==============

    /** The frame that the browser's dialogs belong to. */
    public Frame getTopFrame() {
        return this;
    }

    /** Puts an item at the top of the File menu. */
    public void insertFileItem(JMenuItem item) {
        fileMenu.insert(item, 0);
    }

    public void insertFileItemSeparator() {
        fileMenu.insertSeparator(0);
    }

    public void addMenu(JMenu menu) {
        menuBar.add(menu);
    }

    public JMenu getEditMenu() {
        return editMenu;
    }

    /** Lightweight menus may be hidden by the page's heavyweight components. */
    public void setMenusLightWeighted(boolean lightWeight) {
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            if (menuBar.getMenu(i) != null) {
                menuBar.getMenu(i).getPopupMenu().setLightWeightPopupEnabled(lightWeight);
            }
        }
    }

    public JPanel getStatusPanel() {
        return statusPanel;
    }

    public JLabel getStatusLabel() {
        return statusLabel;
    }

    public void setStatusText(final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                statusLabel.setText(text);
            }
        });
    }

    /** Lays the window out again after parts were shown or hidden. */
    public void relayout() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getContentPane().invalidate();
                validate();
                repaint();
            }
        });
    }

    /** Brings the window up in front. */
    public void popup() {
        if (getState() == Frame.ICONIFIED) {
            setState(Frame.NORMAL);
        }
        setVisible(true);
        toFront();
    }

    /** The saved size and location under the key, or null. */
    public Rectangle getGeometry(String key) {
        String value = PreferenceStore.getInstance().getSetting(key + ".geometry"); //$NON-NLS-1$
        if (value == null) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(value, ","); //$NON-NLS-1$
        try {
            return new Rectangle(Integer.parseInt(st.nextToken().trim()), Integer.parseInt(st.nextToken().trim()),
                    Integer.parseInt(st.nextToken().trim()), Integer.parseInt(st.nextToken().trim()));
        } catch (Exception e) {
            return null;
        }
    }

    public void saveGeometry(String key) {
        Rectangle r = getBounds();
        PreferenceStore.getInstance().storeSetting(key + ".geometry", r.x + "," + r.y + "," + r.width + "," + r.height); //$NON-NLS-1$
    }

    /** Whether the window was showing when the client last ended. */
    public boolean getInWorkspace(String key, boolean defaultValue) {
        return PreferenceStore.getInstance().getBoolean(key + ".visible", defaultValue); //$NON-NLS-1$
    }

    public void setInWorkspace(boolean showing, String key) {
        PreferenceStore.getInstance().storeSetting(key + ".visible", String.valueOf(showing)); //$NON-NLS-1$
    }

    /** File->Close hides the window; the browser handles the other commands. */
    public void handleGlobalMenuEvent(ActionEvent ae) {
        if ("File->Close".equals(ae.getActionCommand())) { //$NON-NLS-1$
            setVisible(false);
        }
    }

    public void actionPerformed(ActionEvent e) {
        handleGlobalMenuEvent(e);
    }

    public void menuSelected(MenuEvent e) {
    }

    public void menuDeselected(MenuEvent e) {
    }

    public void menuCanceled(MenuEvent e) {
    }

    /** The frame's own items are open to all; the browser restricts its items itself. */
    public void updateRestrictions() {
    }

    /** Whether the session forbids printing its pages. */
    public boolean isPrintingRestricted() {
        SessionDescription sdp = getSessionDescription();
        return sdp != null && SessionDescription.findAttribute(sdp.attributes, "restrict.web.no-print") != null; //$NON-NLS-1$
    }

    // Sessions
    // ========

    /** The session the client is in, or null. */
    public SessionDescription getSessionDescription() {
        return SessionLauncher.getInstance().getCurrentSdp();
    }

    /** The session's bandwidth, in bits a second. */
    public void setBandwidth(int bandwidth) {
        this.bandwidth = bandwidth;
    }

    /** An SDP file the browser loaded. */
    public void loadSdp(String location, InputStream iStream) {
        loadStream(location, iStream);
    }

    /** An SDX file (a portal's session) the browser loaded. */
    public void loadSdx(String location, InputStream iStream) {
        loadStream(location, iStream);
    }

    public void preLaunch(InputStream iStream) {
        preLaunch(iStream, null);
    }

    /**
     * Launches the session the stream describes: a portal's SDX through the portal, any other
     * through the launcher. A failure is shown to the user.
     */
    public void preLaunch(InputStream iStream, String location) {
        try {
            SessionDescription sdp = new SessionDescription(readText(iStream));
            sdpUrl = sdp.uri;
            if (PortalSession.isPortal(sdp)) {
                SessionLauncher.getInstance().joinPortalSession(sdp);
            } else {
                SessionLauncher.getInstance().joinSdp(sdp);
            }
        } catch (Exception e) {
            System.err.println("Launching " + location + " failed. <" + e + ">"); //$NON-NLS-1$ //$NON-NLS-2$
            ErrorMessage.showErrorMessage(getTopFrame(), Messages2.joinError, Messages2.joinErrorDetail, ""); //$NON-NLS-1$
        }
    }

    /** The session was handed to a new instance of the client. */
    public void sessionLaunched(SessionDescription session) {
        loadUrl("http://sessiondirectory/launching/" + session.getId(), "_top"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** The session failed to start: the browser takes part in none. */
    public void clear() {
        sessionRegistry.setCurrentSession(null);
        WebSessionManager.getInstance().resetState();
    }

    /** The call that the session was for has ended. */
    public void clearSession() {
        sessionRegistry.setCurrentSession(null);
        loadUrl("http://sessiondirectory/", "_top"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** The session was joined anew after a break. */
    public void rejoinSession(SessionDescription session) {
        sessionRegistry.setCurrentSession(session);
        mediaPanel.refresh();
    }

    /** The session couldn't be joined at startup; the net-less one is used instead. */
    public void showFallbackSession() {
        loadUrl("http://sessiondirectory/abort/", "_top"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Plays the recording that a session file started for automatic playback names (its
     * mvcr_recpath), with the recorder's controls at the bottom of the browser.
     */
    public void startAutoPlayback(SessionDescription session) {
        String folder = session.getAttribute("mvcr_recpath"); //$NON-NLS-1$
        if (folder == null) {
            System.err.println("No recording to play back for '" + session.name + "'"); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        showVcrPanel().startPlayback(folder, null, session, 1, false, true, RecordingKey.ask(this, session));
    }

    /** The recorder's controls at the bottom of the browser, made if need be. */
    public VcrPanel showVcrPanel() {
        if (vcr == null) {
            vcr = new VcrPanel(this);
            statusPanel.add(vcr);
            validate();
        }
        return vcr;
    }

    /** Shows the URL in the top frame, raised, whether the others are followed or not. */
    public void openUrl(String url) {
        displayUrl("_top", url, true, true, true); //$NON-NLS-1$
    }

    /** Shows the location in the frame. */
    public boolean openLocation(String location, String frame) {
        loadUrl(location, frame);
        return true;
    }

    /** Hands a URL of another kind (mailto) to the desktop's own program. */
    public void openExternal(String protocol, String url) {
        try {
            URI uri = new URI(url);
            if ("mailto".equals(protocol)) { //$NON-NLS-1$
                Desktop.getDesktop().mail(uri);
            } else {
                Desktop.getDesktop().browse(uri);
            }
        } catch (Exception e) {
            System.err.println("Can't open " + url + " outside the browser. <" + e + ">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    /** Whether the text is a URL the browser can take as it is. */
    public boolean isValidUrl(String url) {
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /** Reads the stream to its end as UTF-8 text, and closes it. */
    public String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8"); //$NON-NLS-1$
    }

    /** The HTTP proxy the browser's pages come through. */
    public void setProxy(String host, String port) {
        proxyHost = host;
        proxyPort = port;
    }

    /** The "info:" page: what the browser and its session are. */
    public String getInfoPage(String url) {
        StringBuffer sb = new StringBuffer();
        sb.append(getApplicationName()).append(' ').append(BuildInfo.VERSION).append('\n');
        sb.append("Name: ").append(NetUtil3.getCname()).append('\n'); //$NON-NLS-1$
        sb.append("Proxy: ").append(proxyHost).append(':').append(proxyPort).append('\n'); //$NON-NLS-1$
        SessionDescription sdp = getSessionDescription();
        sb.append("Session: ").append(sdp == null ? "-" : sdp.name).append('\n'); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("Bandwidth: ").append(bandwidth).append('\n'); //$NON-NLS-1$
        sb.append("Following: ").append(mediaPanel.isSyncEnabled()).append('\n'); //$NON-NLS-1$
        sb.append("Sending: ").append(mediaPanel.isBroadcasting()).append('\n'); //$NON-NLS-1$
        return sb.toString();
    }

    /** The "log:" page: the client's error log, when it is written to a file. */
    public String getLogPage() {
        String path = ClientUtils.getErrLogfilePath();
        if (path == null || !new File(path).exists()) {
            return "The log is written to the console."; //$NON-NLS-1$
        }
        try {
            return readText(new FileInputStream(path));
        } catch (IOException e) {
            return "Can't read " + path + ": " + e; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public String getApplicationName() {
        return "Confero"; //$NON-NLS-1$
    }

    // The media agent of the web medium
    // =================================

    public void setRestrictions(Properties restrictions) {
    }

    public void setModeratorLevel(int level) {
        setRestrictionLevel(level);
    }

    public void setSessionType(int type) {
        applyViewerState(type);
    }

    public void join(String host, int port, int sendPort, int ttl, URL url, CipherSpec cipher,
                     String sessionId, String mediaName, String formatName) throws IOException {
        if (sendPort <= 0)
            sendPort = port;
        WebSessionManager.getInstance().startWebSession(host, sendPort, port, ttl, cipher, url);
    }

    public void joinAlternative(String host, int port, int sendPort, int ttl, URL url, CipherSpec cipher,
                                String sessionId, String mediaName, String formatName) throws IOException {
        join(host, port, sendPort, ttl, url, cipher, sessionId, mediaName, formatName);
    }

    public void start() {
        WebSessionManager.getInstance().startSender();
        mediaPanel.refresh();
    }

    public void signalStop() {
        WebSessionManager.getInstance().stopSender();
    }

    public void awaitStop() {
    }

    public void leave(boolean rejoinNetless) {
        WebSessionManager.getInstance().resetState();
        sessionRegistry.setCurrentSession(null);
    }

    public void stop() {
        WebSessionManager.getInstance().stopSender();
    }

    public void cleanup() {
        WebSessionManager.getInstance().resetState();
    }

    // The local web proxy's document source
    // =====================================

    public String getBrowserId() {
        return getSessionToken();
    }

    public void setSessionActive(WebSession session, boolean active) {
        setLoading(session, active);
    }

    public Object handleRequest(WebSession session, Object context) {
        return lookup(session, context);
    }

    public boolean isSupportedType(String contentType) {
        return isSupportedContentType(contentType);
    }

    /** A page the others display: shown while they are followed, and not sent back out. */
    public void display(String frame, String url, boolean waitForAnswer, boolean waitForStart,
                        boolean lateAnsweringAllowed) {
        if (mediaPanel.isSyncEnabled()) {
            displayUrl(frame, url, false, true, true);
        }
    }

    public String[][] getCurrentFrames() {
        return getFrameUrls();
    }

    public void showStatus(String text) {
        setStatusText(text);
    }
}
