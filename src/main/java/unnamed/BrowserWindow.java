package unnamed;

import ice.net.Authentication;
import ice.net.AuthenticationEvent;
import ice.net.AuthenticationListener;
import ice.net.AuthenticationManager;
import ice.net.CacheManager;
import ice.net.CookieManager;
import ice.net.HttpURLConnection;
import ice.net.ProxyManager;
import ice.pilots.html4.DAnchorElement;
import ice.pilots.html4.DAreaElement;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.DNode;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.ThePilot;
import ice.storm.ContentLoader;
import ice.storm.ImageCache;
import ice.storm.PilotFactory;
import ice.storm.PilotInfo;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;
import ice.util.net.URLStreamHandlerFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.MenuEvent;
import javax.swing.text.JTextComponent;

import prineto.client.ClientUtils;
import prineto.gfx.PrinetoMainFrame;
import prineto.util.ErrorMessage;
import prineto.util.OS;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Die eigentliche Browser-Darstellung mit Adressleiste, Seite, SIP Status und
 * Start/Stop Knopf.
 */
public class BrowserWindow extends ConferenceController implements PropertyChangeListener, Runnable, VetoableChangeListener, MouseListener, ActionListener, ItemListener, AuthenticationListener,
	WindowListener, EventListener, ViewportCallback, ScripterCallback, FocusListener {

    /**
     * Class-path image resources for the toolbar buttons, read in createToolbars; a load failure
     * is only logged, and every icon after the failing one in that block stays null.
     */
    private static final String backIconPath = "prineto/img/browser_back.jbm"; //$NON-NLS-1$

    private static final String forwardIconPath = "prineto/img/browser_fwd.jbm"; //$NON-NLS-1$

    private static final String stopIconPath = "prineto/img/browser_stop.jbm"; //$NON-NLS-1$

    private static final String sessionsIconPath = "prineto/img/browser_sessions.jbm"; //$NON-NLS-1$

    private static final String reloadIconPath = "prineto/img/browser_reload.jbm"; //$NON-NLS-1$

    private static final String homeIconPath = "prineto/img/browser_home.jbm"; //$NON-NLS-1$

    private static final String currentSessionIconPath = "prineto/img/current_session.jbm"; //$NON-NLS-1$

    /**
     * Singleton slot written by the constructor, so with more than one window getInstance returns
     * the most recently constructed one.
     */
    private static ConferenceController browserInstance;

    private Image forwardIcon;

    private Image backIcon;

    private Image reloadIcon;

    private Image homeIcon;

    private Image stopIcon;

    private Image sessionsIcon;

    private Image currentSessionIcon;

    /**
     * Page a plain left click on the logo loads (see mouseClicked); distinct from the preference
     * home page used by the home button and the start page.
     */
    private static String homePage;

    /**
     * Holds "allow", "prompt" or "refuse" as read by loadCookiePolicy, which substitutes "prompt"
     * for a null preference. initBrowser, vetoableChange and dispose call equals on it directly,
     * so refreshAll must have run before any of them.
     */
    private String cookiePolicy = null;

    private CookieManager cookieManager;

    /**
     * Entries for navigations the window started itself (back, loadStream, openLocation). When the
     * matching history event arrives, handleContentEvent removes the equal entry instead of
     * recording it, and the first event that matches nothing clears the whole vector.
     */
    private Vector pendingEntries = new Vector();

    /**
     * Back/forward history; created in the constructor before initBrowser, because Storm history
     * events reaching handleContentEvent call history.add.
     */
    private NavigationHistory history;

    /**
     * URL loaded by the current-session button and menu items; applyViewerState sets it from the
     * portal session, falling back to the session-directory current page.
     */
    private String currentSessionUrl;

    /**
     * Last listener passed to addMouseListener; after each page load it is detached from and
     * reattached to the viewport's container so it follows the page content.
     */
    private MouseListener mouseListener;

    private String savedName;

    private String pendingLocation;

    /**
     * Single background thread that drains eventQueue in run; started once by initEventThread and
     * never stopped.
     */
    private Thread eventThread = null;

    /**
     * Hands ActionEvents and PropertyChangeEvents from their source threads to the event thread,
     * so handling never runs on the caller.
     */
    private MessageQueue eventQueue = null;

    /**
     * Restriction flags; only the presence of the key "restrict.web.no-dist" is tested here, its
     * value is ignored.
     */
    private Properties restrictions;

    /**
     * Starts at -1, meaning no level set; any level of 2 or more makes isDistributionRestricted
     * return true regardless of the flags.
     */
    private int restrictionLevel = -1;

    /**
     * Random per-window token built in initBrowser and given to BrowserUrlStreamHandler; null
     * until then, which getSessionToken reports as an empty string.
     */
    private String sessionToken = null;

    /* Menu items */
    public JMenu browserMenu;

    /**
     * Index 0 is the item built in createMenus; getMenuItems appends copies through
     * registerMenuItem, and code that enables or disables these commands loops over the whole
     * array so every copy stays in step. backItems, forwardItems, stopItems and
     * currentSessionItems follow the same rule.
     */
    public JMenuItem[] openItems;

    public JMenuItem printItem;

    public JMenuItem printPreviewItem;

    public JMenuItem pageSetupItem;

    public JMenuItem[] backItems;

    public JMenuItem[] forwardItems;

    public JMenuItem reloadItem;

    public JMenuItem homeItem;

    public JMenuItem[] stopItems;

    public JMenuItem portalItem;

    public JMenuItem[] currentSessionItems;

    public JMenuItem bookmarksItem;

    public JMenu sipMenu;

    public JMenuItem sipStatusItem;

    public JMenuItem sipCallItem;

    public JMenuItem sipProxyCallItem;

    public JMenuItem rejoinItem;

    /* Layout elements */
    public ToggleButton logoToggle;

    public ToggleButton locationToggle;

    public JPanel topPanel;

    public JPanel locationPanel;

    public JPanel comboPanel;

    public TitledBorder titleBorder;

    public LogoButton logoButton;

    public JPanel logoPanel;

    public Image plainLogo;

    public Image busyLogo;

    public GridBagLayout gridLayout;

    public GridBagConstraints gridConstraints;

    private ButtonBase forwardButton;

    private ButtonBase backButton;

    private ButtonBase stopButton;

    private ButtonBase reloadButton;

    private ButtonBase homeButton;

    private ButtonBase portalButton;

    private ButtonBase currentSessionButton;

    private JPanel statusPanel;

    public JPanel bottomPanel;

    /**
     * Editable history combo box; item 0 is the most recently displayed top URL, and the editor's
     * text is what the user types as a new address.
     */
    private JComboBox locationBox = ColorUtil.createComboBox();

    /**
     * Container the top viewport renders into; handed to Storm by createTopLevelContainer and also
     * given to the class loader provider.
     */
    private JPanel contentPanel = new LayoutPanel(new BorderLayout());

    public JPanel toolbarPanel;

    public JToolBar toolBar;

    /**
     * Rendering engine instance; null until initBrowser, so code that runs earlier must not reach
     * it.
     */
    private StormBase storm;

    /**
     * Viewport named "_top" that shows the main page; set by createTopLevelContainer for the first
     * viewport and looked up again at the end of initBrowser.
     */
    private Viewport topViewport;

    /**
     * Maps viewport name to the last location reported by a history event for it; the entry for
     * "_top" backs getTopUrl, and the map is emptied whenever the top viewport navigates.
     */
    private Hashtable frameUrls = new Hashtable();

    /**
     * Content types the enabled Storm pilots can show, gathered in initBrowser and consulted by
     * isSupportedContentType.
     */
    private Vector supportedTypes;

    /**
     * Background tasks currently loading; also the monitor that setLoading and stopLoading
     * synchronize on and wait on.
     */
    private Vector activeLoaders = new Vector();

    /**
     * True between a top "contentLoading" begin and end event; title events are only honoured
     * while it is set.
     */
    private boolean loadingContent;

    /**
     * Whether a title event arrived during the current load; if not, the end of loading shows the
     * untitled text in the border.
     */
    private boolean titleSet;

    /**
     * Maps each popup frame to the viewport it shows; keys are frames so windowClosing can look up
     * by window.
     */
    private Hashtable popupWindows = new Hashtable();

    private AuthDialog authDialog;

    public boolean canNavigate = false;

    /**
     * Starts at -1 so the first updateFontSize call always differs and applies the preference.
     */
    private int baseFontSize = -1;

    /**
     * Created once by createStatusAgent; exposes a "StatusText" command that writes the status
     * label.
     */
    private ControlBus statusAgent;

    /**
     * Static constructor.
     */
    static {
	// Prevent HTTP/1.1 from being used
	System.setProperty("ice.net.httpVersion", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
	// Logo-click target; fixed here rather than read from preferences.
	homePage = "http://www.vendor.example/"; //$NON-NLS-1$
    }

    /*
     * Returnera singleton-instansen
     */
    public static ConferenceController getInstance() {
	// May return null before the first window is constructed.
	return browserInstance;
    }

    /**
     * Huvud konstruktorn
     */
    public BrowserWindow(boolean useSavePortal) {

	// Published before any setup, so the singleton points at this window even if a later step
	// throws.
	browserInstance = this;

	// The queue and thread exist before any listener is registered, so actionPerformed and
	// propertyChange never see a null queue.
	initEventThread();

	// createMenus must run before createLayout because createToolbars sets accelerators on
	// backItems[0] and the other menu items; a failure here shows an error dialog but construction
	// carries on.
	try {
	    createMenus();
	    createLayout();
	    createStatusAgent(); // Skapa webbläsarens status label
	} catch (Exception e) {
	    ErrorMessage.showErrorMessage(getTopFrame(), Messages2.initError, Messages2.initErrorDetail, ""); //$NON-NLS-1$
	    e.printStackTrace();
	}

	history = new NavigationHistory();

	// refreshAll runs before Storm exists; that works because frameUrls and popupWindows are still
	// empty, so getTopUrl returns "" and neither reloadHome nor updateFontSize tries to load a
	// page, while loadCookiePolicy fills the policy initBrowser needs.
	refreshAll();
	initBrowser(useSavePortal);

    }

    /**
     * Layout 1 removes the location toggle and leaves the logo toggle out of the rebuilt toolbar;
     * any other value adds both back. The callers must revalidate afterwards, as nothing here lays
     * the window out again.
     */
    public void setLayoutMode(int layout) {

	if (layout == 1) {

	    // Location
	    locationPanel.remove(locationToggle); 
	    toolBar.removeAll();
	    toolBar.add(backButton);
	    toolBar.add(forwardButton);
	    toolBar.add(reloadButton);
	    toolBar.add(homeButton);
	    toolBar.add(stopButton);
	    toolBar.add(portalButton);
	    toolBar.add(currentSessionButton);

	} else {

	    // Location
	    locationPanel.add(locationToggle, BorderLayout.WEST);
	    // buttons
	    toolBar.removeAll();
	    toolBar.add(logoToggle);
	    toolBar.add(backButton);
	    toolBar.add(forwardButton);
	    toolBar.add(reloadButton);
	    toolBar.add(homeButton);
	    toolBar.add(stopButton);
	    toolBar.add(portalButton);
	    toolBar.add(currentSessionButton);
	}

    }

    // On the Mac, pass custom cursors on to the page and the location field
    public void setCursor(Cursor cursor) {

	// Only on the Mac, the page component and location editor get the custom cursor when one is
	// set, or fall back to the default and text cursors; the page component may be null before a
	// pilot exists.
	if (OS.isMacintosh()) {
	    Component pilotComp = topViewport.getPilotComponent();
	    Component locationComp = locationBox.getEditor().getEditorComponent();

	    if (cursor.getType() == Cursor.CUSTOM_CURSOR) {
		if (pilotComp != null) {
		    pilotComp.setCursor(cursor);
		}
		locationComp.setCursor(cursor);
	    } else {
		if (pilotComp != null) {
		    pilotComp.setCursor(Cursor.getDefaultCursor());
		}
		locationComp.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
	    }
	}

	super.setCursor(cursor);

    }

    /**
     * Minimum insets for default layout.
     */
    public Insets getInsets() {
	// With the brushed-metal look the left, right and bottom insets become 6 pixels while the top
	// inset is kept from the superclass.
	Insets result = super.getInsets();
	
	if ( OS.isBrushedMetal() ) {
	    result = new Insets(result.top, 6, 6, 6);
	}
	    
	return result;
    }

    /**
     * Reload the settings of this object.
     */
    private void reloadPreferences() {
	// Reloads both stores before refreshAll, so font size, cookie policy and home handling see the
	// fresh values.
	super.settings.reload();
	super.preferences.reload();
	refreshAll();
    }

    /**
     * Suspends the media panel and, if a session exists, its RTP session as well.
     */
    public void suspendPilot() {
	super.mediaPanel.suspend();
	RtpSession rtp = super.mediaPanel.getSession();
	if (rtp != null) {
	    rtp.suspend();
	}
    }

    /**
     * Session state is saved first, then visibility and geometry under the key "prineto.viewer",
     * and finally the toolbar and location bar collapse state.
     */
    public void saveState() {
	RtpSession rtp = super.mediaPanel.getSession();
	if (rtp != null) {
	    rtp.saveState();
	}
	setInWorkspace(isShowing(), "prineto.viewer"); //$NON-NLS-1$
	saveGeometry("prineto.viewer"); //$NON-NLS-1$
	
	saveSidebarState();
    }

    /**
     * Any existing session is reset whichever way the state changes; going offline also empties
     * the location history, and going online only updates the status text.
     */
    public void setOnline(boolean isOnline) {

	RtpSession session = super.mediaPanel.getSession();
	if (session != null) {
	    session.reset();
	}

	super.mediaPanel.setOffline(!isOnline);

	if (!isOnline) {
	    locationBox.removeAllItems();
	}

	if (isOnline) {	    
	    setStatusText(Messages2.onlineStatus);
	}

    }

    /**
     * Without a current session a fresh join is made; otherwise the existing session rejoins at
     * its own address. RejoinException reaches the caller, while any other exception is printed
     * and swallowed.
     */
    public void rejoinSession(String sessionId, int events_port, int avDataPort, int appShareDataPort, URL per, CipherSpec cipher, String passwd, String user, String session_key) throws IOException {
	RtpSession session = super.mediaPanel.getSession();
	if (session == null) {
	    super.mediaPanel.join(sessionId, events_port, avDataPort, appShareDataPort, cipher);
	} else {
	    try {
		session.rejoin(sessionId, events_port, avDataPort, appShareDataPort, session.getAddress(), user, cipher, per);
	    } catch (RejoinException ex) {
		throw ex;
	    } catch (Exception ex) {
		System.err.println("Browser got an error rejoining. <" + ex + ">");
		ex.printStackTrace();
	    }
	}
    }

    /**
     * Unlike rejoinSession, a missing session here only prints a message; nothing is joined.
     */
    public void rejoinWebSession(String sessionId, int events_port, int avDataPort, int appShareDataPort, URL per, CipherSpec cipher, String passwd, String user, String session_key) throws IOException {
	RtpSession session = super.mediaPanel.getSession();
	if (session == null) {
	    System.out.println("Rejoining WEB but no connection found!");
	} else {
	    try {
		session.rejoinWeb(sessionId, events_port, avDataPort, appShareDataPort, session.getAddress(), user, cipher, per);
	    } catch (RejoinException ex) {
		throw ex;
	    } catch (Exception ex) {
		System.err.println("Browser got an error rejoining. <" + ex + ">");
		ex.printStackTrace();
	    }
	}
    }

    /**
     * States 2 and 3 turn navigation off: the proxy call item, the current-session button and all
     * its menu copies are disabled. For example state 1 leaves navigation on, turns host mode off,
     * keeps reception, disables distribution and reapplies the saved geometry.
     */
    public void applyViewerState(int state) {
	reloadPreferences();
	setBandwidth(BandwidthManager.getInstance().getBandwidth());
	setTitle(Messages.format(Messages2.titleFormat, PrinetoMainFrame.getSessionTitle())); //$NON-NLS-1$

	canNavigate = (state != 2 && state != 3);
	if (sipProxyCallItem != null) {
	    sipProxyCallItem.setEnabled(canNavigate);
	}

	String sessionUrl = null;
	// The session URL falls back to the directory's current page when there is no portal session
	// or it has no URL.
	PortalSession session = SessionLauncher.getInstance().getPortalSession();
	if (session != null) {
	    sessionUrl = session.getUrl();
	}
	if (sessionUrl == null) {
	    sessionUrl = "http://sessiondirectory/current/"; //$NON-NLS-1$
	}
	currentSessionUrl = sessionUrl;
	currentSessionButton.setEnabled(canNavigate);
	for (int i = 0; i < currentSessionItems.length; i++) {
	    currentSessionItems[i].setEnabled(canNavigate);
	}

	
	SessionDescription sdp = getSessionDescription();

	// A page is only loaded for a known session in a navigable state: an explicit SDP URL wins,
	// then a welcome page keyed by the session id if the registry knows it, else the session
	// directory root.
	if (sdp != null && state != 3 && state != 2) {
	    super.sessionRegistry.setCurrentSession(sdp);
	    setStatusText(Messages.format(Messages2.sessionStatusFormat, PrinetoMainFrame.getSessionTitle())); //$NON-NLS-1$
	    if (super.sdpUrl != null) {
		// A specific URL was supplied in our SDP
		loadUrl(super.sdpUrl, "_top"); //$NON-NLS-1$
		// Cleared after use so later state changes do not reload the SDP's URL.
		super.sdpUrl = null; // Don't let it apply more than once!
	    } else {
		// Use the session ID as keys to look up a specific portal URL
		String sid = sdp.origin.sessionId;
		if (super.sessionRegistry.findSession(sid) != null) {
		    loadUrl("http://sessiondirectory/welcome/" + sid, "_top"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
		    loadUrl("http://sessiondirectory/", "_top"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	    }
	} else {
	    // Any earlier session is cleared when there is no description or navigation is off.
	    super.sessionRegistry.setCurrentSession((SessionDescription) null); // Clear out earlier value
	}

	// States 0 and 3 enable both reception and distribution, 1 receives only, 4 disables both, and
	// 2 enables both but keeps the current geometry; any other value changes no media settings.
	switch (state) {
	case 0:
	    super.mediaPanel.setReceptionEnabled(true);
	    super.mediaPanel.setDistributionEnabled(true);
	    fixGeometry();
	    break;
	case 1:
	    super.mediaPanel.setHostMode(false);
	    super.mediaPanel.setReceptionEnabled(true);
	    super.mediaPanel.setDistributionEnabled(false);
	    fixGeometry();
	    break;
	case 2:
	    super.mediaPanel.setReceptionEnabled(true);
	    super.mediaPanel.setDistributionEnabled(true);
	    break;
	case 3:
	    super.mediaPanel.setReceptionEnabled(true);
	    super.mediaPanel.setDistributionEnabled(true);
	    fixGeometry();
	    break;
	case 4:
	    super.mediaPanel.setHostMode(false);
	    super.mediaPanel.setReceptionEnabled(false);
	    super.mediaPanel.setDistributionEnabled(false);
	    fixGeometry();
	    break;
	default:
	    break;
	}
    }

    /**
     * Refreshes session and panel, then reapplies restrictions, which can turn distribution back
     * off after the refresh.
     */
    public void refreshSession() {
	super.mediaPanel.getSession().refresh();
	super.mediaPanel.refresh();

	// Make sure "forward broadcast" and "reception only" flags are
	// updated based on restrictions
	updateRestrictions();
    }

    public void setRestrictions(Properties restrictions) {
	this.restrictions = restrictions;
	updateRestrictions();
    }

    /**
     * For example restrictions null and level 2 gives true; the no-dist key present and level 1
     * also gives true; no key and level -1 gives false.
     */
    public boolean isDistributionRestricted() {
	// Check explicit restriction flag first
	boolean isRestricted = restrictions != null && restrictions.containsKey("restrict.web.no-dist"); //$NON-NLS-1$
	if ( !isRestricted && restrictionLevel >= 2 ) {
	    // the restriction level overrides the "restrict.web.no-dist"
	    isRestricted = true;
	}
	return isRestricted;
    }

    public void setRestrictionLevel(int level) {
	restrictionLevel = level;

	// Update restrictions in case that affects us
	updateRestrictions();
    }

    public void updateRestrictions() {
	// Printing controls share the printing check; preview and page setup exist only together, so
	// one null test covers both.
	super.mediaPanel.setDistributionEnabled(!isDistributionRestricted());

	printItem.setEnabled(!isPrintingRestricted()); 
	if (printPreviewItem != null) {
	    printPreviewItem.setEnabled(!isPrintingRestricted()); 
	    pageSetupItem.setEnabled(!isPrintingRestricted());
	}

	super.updateRestrictions();
    }

    public ExtraToolbar getExtraToolbar() {
	return null;
    }
    
    public ExtraStatusBar getExtraStatusBar() {
	return null;
    }

    /**
     * Re-apply the saved size and location.
     */
    public void fixGeometry() {
	// Without saved geometry the window is 650 by 570 pixels, centred; the saved workspace flag
	// then decides visibility, falling back to visible.
	Rectangle geometry = getGeometry("prineto.viewer"); //$NON-NLS-1$
	if (geometry == null) {
	    geometry = new Rectangle(0, 0, 650, 570);
	    geometry.setLocation(FontNameResolver.getCenteredLocation(geometry.getSize()));
	}
	this.setBounds(geometry);
	boolean isShowing = getInWorkspace("prineto.viewer", true); //$NON-NLS-1$
	PrinetoMainFrame.selectTools(myName, isShowing);
	setVisible(isShowing);

    }

    public String getApplicationName() {
	return "Confero"; //$NON-NLS-1$
    }

    /**
     * The token generated when the browser was initialized, or an empty string.
     */
    public String getSessionToken() {
	return (sessionToken != null) ? sessionToken : ""; //$NON-NLS-1$
    }

    /**
     * A new queue is made on every call, but the thread is only created while eventThread is null,
     * so a second call leaves one running thread.
     */
    private void initEventThread() {
	eventQueue = new MessageQueue();
	if (eventThread == null) {
	    eventThread = ThreadUtil.createThread(this, "mStar - Browser EventHandler"); //$NON-NLS-1$
	    eventThread.start();
	}
    }

    /**
     * Builds the panel holding the location box.
     */
    public JPanel createLocationPanel() {
	// The location toggle's collapsed state is the inverse of the location bar preference; a
	// collapsed state hides both the combo panel and the media panel.
	locationPanel = new JPanel();
	locationPanel.setOpaque(false);
	comboPanel = new JPanel();
	comboPanel.setOpaque(false);

	boolean showUrl = super.preferences.isLocationBarVisible();

	locationToggle = new ToggleButton(!showUrl);
	locationToggle.setToolTipText(Messages2.locationToggleTip);
	locationToggle.addToggleListener(this);

	titleBorder = new TitledBorder(new EtchedBorder(EtchedBorder.RAISED), Messages2.locationBorderTitle); 

	comboPanel.setLayout(new BorderLayout());
	comboPanel.add(locationBox, BorderLayout.CENTER);
	// The box and its editor start unfocusable; mousePressed makes them focusable on a click and
	// focusLost reverts that on a permanent focus loss.
	locationBox.setFocusable(false);
	locationBox.getEditor().getEditorComponent().setFocusable(false);
	locationBox.addMouseListener(this);
	locationBox.getEditor().getEditorComponent().addMouseListener(this);
	locationBox.setEditable(true);
	locationBox.setAlignmentX((float) 0.0);
	locationBox.setLightWeightPopupEnabled(false);
	// Pressing Enter in the editor fires an ActionEvent whose command is the typed text;
	// handleAction detects that by comparing the command with the editor item.
	locationBox.getEditor().addActionListener(this);
	locationBox.addItemListener(this);
	locationBox.getEditor().getEditorComponent().addFocusListener(this);

	if ( OS.isBrushedMetal() ) {
	    locationBox.setBackground(new Color(0,0,0,0));
	    locationBox.setRenderer(new BrushedMetalRenderer(locationBox.getRenderer()));
	}
	
	locationPanel.setLayout(new BorderLayout(1, 0));

	locationPanel.add(comboPanel, BorderLayout.CENTER);
	locationPanel.add(super.mediaPanel, BorderLayout.EAST);

	if (!showUrl) {
	    comboPanel.setVisible(false);
	    super.mediaPanel.setVisible(false);
	}
	return locationPanel;
    }

    /**
     * Initialize the Browser and start Navigate.
     */
    private void initBrowser(boolean useSavePortal) {

	// The token mixes a host hash, the current time, a fixed string, a seed and a random long; the
	// text is folded into 16 bytes by ByteMixer and Base64 encoded before it is given to the
	// stream handler.
	String tokenString = (NetUtil3.getCnameHash() + System.currentTimeMillis()) + "salt-placeholder" + NetUtil3.getTokenSeed() + new SecureRandom().nextLong(); //$NON-NLS-1$
	byte[] keyString = new byte[16];
	new ByteMixer(keyString).update(tokenString.getBytes());
	keyString = Base64Codec.encode(keyString, false);
	sessionToken = new String(keyString);
	BrowserUrlStreamHandler.setSessionToken(sessionToken);

	// Set substitute icon cursor
	System.setProperty("ice.pilots.html4.cssCursor", "true"); //$NON-NLS-1$ //$NON-NLS-2$

	System.setProperty("ice.pilots.html4.selectButton", "left"); //$NON-NLS-1$ //$NON-NLS-2$
	System.setProperty("ice.pilots.html4.scrollButton", "none"); //$NON-NLS-1$ //$NON-NLS-2$
	System.setProperty("ice.browser.http.agent", DebugFlags.userAgent); //$NON-NLS-1$
	System.setProperty("ice.browser.emulation", "ie"); //$NON-NLS-1$ //$NON-NLS-2$

	// Initialize the Storm rendering library and related stuff
	storm = new StormBase();

	storm.setViewportCallback(this);
	storm.setScripterCallback(this);

	storm.setComponentToolkitName("swing"); //$NON-NLS-1$

	// Determine mime types enabled
	supportedTypes = new Vector();
	// Any pilot that lists "application/pdf" is disabled and none of its types are collected; the
	// other pilots contribute all their types. For example a pilot with {"text/plain"} adds one
	// entry, while one with {"application/pdf", "text/plain"} adds none.
	Enumeration pilots = storm.getPilotFactory().getAllPilotInfos();
	while (pilots.hasMoreElements()) {
	    PilotInfo info = (PilotInfo) pilots.nextElement();
	    String types[] = info.getSupportedContentTypes();
	    for (int i = 0; types != null && i < types.length; i++) {
		if (types[i].equals("application/pdf")) { //$NON-NLS-1$
		    info.setEnabled(false);
		    types = null;
		    break;
		}
	    }
	    if (types == null) {
		continue;
	    }
	    for (int i = 0; i < types.length; i++) {
		supportedTypes.addElement(types[i]);
	    }
	}
	// Disable the pdf pilot
	storm.setMimeTypeEnabled("application/pdf", false); //$NON-NLS-1$

	////////////////
	// Below we are remaping URL protocol,
	// cache and state manager
	/////////////////

	// ice.net serve as proxy for java.net
	URLStreamHandlerFactory streamHandlerFactory = new URLStreamHandlerFactory();

	// remove handler to deny use of news:
	URLStreamHandlerFactory.removeStreamHandler("news"); //$NON-NLS-1$ 
	// remove handler to deny use of dom:
	URLStreamHandlerFactory.removeStreamHandler("dom"); //$NON-NLS-1$ 
	// remove handler to deny use of sitemap:
	URLStreamHandlerFactory.removeStreamHandler("sitemap"); //$NON-NLS-1$ 
	// remove handler to deny use of about:
	URLStreamHandlerFactory.removeStreamHandler("about"); //$NON-NLS-1$ 
	// remove handler to deny use of doc:
	URLStreamHandlerFactory.removeStreamHandler("doc"); //$NON-NLS-1$

	// http, https and mailto URLs are all routed to BrowserUrlStreamHandler, after several other
	// schemes lose their handlers above.
	URLStreamHandlerFactory.addStreamHandler("https", "unnamed.BrowserUrlStreamHandler"); //$NON-NLS-1$ //$NON-NLS-2$
	URLStreamHandlerFactory.addStreamHandler("http", "unnamed.BrowserUrlStreamHandler"); //$NON-NLS-1$ //$NON-NLS-2$
	URLStreamHandlerFactory.addStreamHandler("mailto", "unnamed.BrowserUrlStreamHandler"); //$NON-NLS-1$ //$NON-NLS-2$

	// Java accepts a URL stream handler factory only once per JVM, so this step can only run for
	// the first window built.
	URL.setURLStreamHandlerFactory(streamHandlerFactory);

	// Set up a http cache
	CacheManager cacheMgr = new CacheManager();
	// The HTTP cache is switched off and the image cache expiry set to zero, so pages and images
	// are fetched again on each load.
	cacheMgr.useCache(false);
	HttpURLConnection.setCacheManager(cacheMgr);
	// Disable image cache
	ImageCache.getInstance().setExpire(0);

	// Set up CookieManager
	cookieManager = new CookieManager();

	HttpURLConnection.setCookieManager(cookieManager);

	// Saved cookies are read unless the policy is "refuse"; read errors are only logged, and
	// expired cookies are dropped right after a successful read.
	if (!cookiePolicy.equals("refuse")) { //$NON-NLS-1$
	    // Read coockies from file
	    File cookieFn = new File(NetUtil3.getUserDirectoryFile(), "cookies"); //$NON-NLS-1$
	    // Read cookies from previous session
	    if (cookieFn.exists()) {
		try {
		    FileInputStream fis = new FileInputStream(cookieFn);
		    try {
			ObjectInput oi = new ObjectInputStream(fis);
			cookieManager.readCookies(oi);
			oi.close();
		    } finally {
			fis.close();
		    }

		    // Remove old cookies which have expired
		    cookieManager.removeAllExpiredCookies();

		} catch (Exception e) {
		    System.err.println("Error when reading cookies from disk. <" + e + ">"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	    }
	}
	// The listener for the cookie events
	cookieManager.addVetoableChangeListener(this);

	// Set up AuthenticationManager
	AuthenticationManager authenticationManager = new AuthenticationManager();
	// Authentication requests from HTTP connections reach onAuthenticationEvent through this
	// listener.
	HttpURLConnection.setAuthenticationManager(authenticationManager);
	authenticationManager.addAuthenticationListener(this);

	// Add a listener for StormBase events
	storm.addPropertyChangeListener(this, null);

	// Wrap the Storm pilot factory
	PilotFactory stormFactory = storm.getPilotFactory();
	// Every pilot Storm creates now goes through PilotFactoryProxy, which also gets this window.
	storm.setPilotFactory(new PilotFactoryProxy(stormFactory, this));

	// Set up our own class loader
	storm.setURLClassLoaderFactory(new ClassLoaderProvider(super.synchronizer.getClassLoader(), contentPanel));

	// Load initial URL
	String home = null;
	// The saved home page is used only when the caller asks for it and the preference allows it;
	// otherwise, or when none is saved, the session directory root is loaded.
	if (useSavePortal && super.preferences.isSavedPortalEnabled())
	    home = super.preferences.getHomePage();

	if (home == null)
	    home = "http://sessiondirectory/"; //$NON-NLS-1$

	loadUrl(home, "_top"); //$NON-NLS-1$
	locationBox.getEditor().setItem(home);

	// Replaces whatever createTopLevelContainer recorded with the viewport Storm now names "_top".
	topViewport = storm.findViewportByName("_top"); //$NON-NLS-1$
    }

    /**
     * Called from createLayout after createMenus, since it sets accelerators and enablement on
     * backItems[0], forwardItems[0], stopItems[0], reloadItem, homeItem and
     * currentSessionItems[0].
     */
    public void createToolbars() {
	// Load logo
	try {
	    plainLogo = ImageLoader.getClassPathImage("prineto/img/plain_logo.jbm"); //$NON-NLS-1$
	    busyLogo = ImageLoader.getClassPathImage("prineto/img/busy_logo.gif"); //$NON-NLS-1$
	} catch (Exception e) {
	    System.err.println("Error loading logo images: " + e.toString()); //$NON-NLS-1$
	}

	if ( OS.isBrushedMetal() ) {
	    // With brushed metal the logo sits on a fixed grey; otherwise it takes the window
	    // background.
	    logoButton = new LogoButton(plainLogo, true, true, false, new Color(0xa0, 0xa0, 0xa0));    
	}
	else {
	    logoButton = new LogoButton(plainLogo, true, true, false, this.getBackground());
	}
	
	logoButton.setToolTipText(Messages2.logoTip);
	logoButton.addMouseListener(this);

	logoPanel = new JPanel();
	logoPanel.setOpaque(false);
	logoPanel.add(logoButton);

	toolBar = ColorUtil.createToolBar();
	toolBar.setOpaque(false);

	toolbarPanel = new JPanel(new BorderLayout());
	toolbarPanel.setOpaque(false);

	boolean showButtons = super.preferences.isToolbarVisible();

	// Collapsed when the toolbar preference is off; createLayout then hides the logo panel and the
	// toolbar is hidden at the end of this method.
	logoToggle = new ToggleButton(!showButtons);
	logoToggle.setToolTipText(Messages2.buttonsToggleTip);
	logoToggle.addToggleListener(this);
	// Load images
	try {
	    forwardIcon = ImageLoader.getClassPathImage(forwardIconPath);
	    backIcon = ImageLoader.getClassPathImage(backIconPath);
	    reloadIcon = ImageLoader.getClassPathImage(reloadIconPath);
	    homeIcon = ImageLoader.getClassPathImage(homeIconPath);
	    stopIcon = ImageLoader.getClassPathImage(stopIconPath);
	    sessionsIcon = ImageLoader.getClassPathImage(sessionsIconPath);	    
	    currentSessionIcon = ImageLoader.getClassPathImage(currentSessionIconPath);
	} catch (Exception _e) {
	    System.err.println("Error loading image: " + _e.toString()); //$NON-NLS-1$
	}

	// Mac builds use Aqua-style buttons, other platforms plain image buttons; the rest of the
	// setup is the same for both.
	if ( OS.isMacintosh() ) {
	    backButton = new AquaNavigationButton(false, backIcon);
	    forwardButton = new AquaNavigationButton(false, forwardIcon);
	    stopButton = new AquaNavigationButton(false, stopIcon);
	    reloadButton = new AquaNavigationButton(false, reloadIcon);
	    homeButton = new AquaNavigationButton(false, homeIcon);
	    portalButton = new AquaNavigationButton(false, sessionsIcon);
	    currentSessionButton = new AquaNavigationButton(false, currentSessionIcon); 
	}
	else {
	    backButton = new PlainImageButton(false, backIcon);
	    forwardButton = new PlainImageButton(false, forwardIcon);
	    stopButton = new PlainImageButton(false, stopIcon);
	    reloadButton = new PlainImageButton(false, reloadIcon);
	    homeButton = new PlainImageButton(false, homeIcon);
	    portalButton = new PlainImageButton(false, sessionsIcon);
	    currentSessionButton = new PlainImageButton(false, currentSessionIcon); 
	}

	backButton.setFocusable(false);
	forwardButton.setFocusable(false);
	stopButton.setFocusable(false);
	reloadButton.setFocusable(false);
	homeButton.setFocusable(false);
	portalButton.setFocusable(false);
	currentSessionButton.setFocusable(false);

	// Tooltips
	KeyStroke ks = KeyStroke.getKeyStroke(NetUtil3.translateControlKey(Messages2.backKey));
	backItems[0].setAccelerator(ks);
	backButton.setToolTipText(Messages2.backTip + ", " + ColorUtil.getKeyStrokeText(ks)); //$NON-NLS-1$

	KeyStroke ks1 = KeyStroke.getKeyStroke(NetUtil3.translateControlKey(Messages2.forwardKey));
	forwardItems[0].setAccelerator(ks1);
	forwardButton.setToolTipText(Messages2.forwardTip + ", " + ColorUtil.getKeyStrokeText(ks1)); //$NON-NLS-1$

	KeyStroke ks2 = KeyStroke.getKeyStroke(NetUtil3.translateControlKey(Messages2.stopKey));
	stopItems[0].setAccelerator(ks2);
	stopButton.setToolTipText(Messages2.stopTip + ", " + ColorUtil.getKeyStrokeText(ks2)); //$NON-NLS-1$

	KeyStroke ks3 = KeyStroke.getKeyStroke(NetUtil3.translateControlKey(Messages2.reloadKey));
	reloadItem.setAccelerator(ks3);
	reloadButton.setToolTipText(Messages2.reloadTip + ", " + ColorUtil.getKeyStrokeText(ks3)); //$NON-NLS-1$

	KeyStroke ks4 = KeyStroke.getKeyStroke(NetUtil3.translateControlKey(Messages2.homeKey));
	homeItem.setAccelerator(ks4);
	homeButton.setToolTipText(Messages2.homeTip + ", " + ColorUtil.getKeyStrokeText(ks4)); //$NON-NLS-1$

	portalButton.setToolTipText(Messages2.portalTip);

	KeyStroke ks5 = KeyStroke.getKeyStroke(NetUtil3.translateControlKey(Messages2.currentSessionKey));
	currentSessionItems[0].setAccelerator(ks5);
	currentSessionButton.setToolTipText(Messages2.currentSessionTip + ", " + ColorUtil.getKeyStrokeText(ks5)); //$NON-NLS-1$ 

	// Action commands
	backButton.setCommand("backaction"); //$NON-NLS-1$
	forwardButton.setCommand("fwdaction"); //$NON-NLS-1$
	reloadButton.setCommand("reloadaction"); //$NON-NLS-1$
	homeButton.setCommand("homeaction"); //$NON-NLS-1$
	stopButton.setCommand("stopaction"); //$NON-NLS-1$
	portalButton.setCommand("portallistaction"); //$NON-NLS-1$
	currentSessionButton.setCommand("currentsessionaction"); //$NON-NLS-1$	 

	// ActionListeners
	backButton.addButtonListener(this);
	forwardButton.addButtonListener(this);
	stopButton.addButtonListener(this);
	reloadButton.addButtonListener(this);
	homeButton.addButtonListener(this);
	portalButton.addButtonListener(this);
	currentSessionButton.addButtonListener(this);

	// Back and forward start disabled until updateNavigationButtons sees history; the
	// current-session controls stay off until applyViewerState enables them.
	backButton.setEnabled(false);
	backItems[0].setEnabled(false);
	forwardButton.setEnabled(false);
	forwardItems[0].setEnabled(false);
	stopButton.setEnabled(true);
	stopItems[0].setEnabled(true);

	currentSessionButton.setEnabled(false);
	currentSessionItems[0].setEnabled(false);

	toolBar.add(backButton);
	toolBar.add(forwardButton);
	toolBar.add(reloadButton);
	toolBar.add(homeButton);
	toolBar.add(stopButton);
	toolBar.add(portalButton);
	toolBar.add(currentSessionButton);

	toolbarPanel.add(toolBar, BorderLayout.WEST);

	if (!showButtons) {
	    toolBar.setVisible(false);
	}
    }

    public void focusLocation() {
	// Requests focus for the content panel, taking it away from the location field before a
	// navigation.
	contentPanel.requestFocus();
    }

    /**
     * Make copies of the browser menu items for another application to use.
     */
    public JMenuItem[] getMenuItems() {
	// Returns a copy of the open item and a deep copy of the browser menu; the copies report to
	// this window and are kept in step by registerMenuItem.
	JMenuItem[] result = new JMenuItem[2];
	result[0] = copyMenuItem(openItems[0]);
	result[1] = copyMenu(browserMenu);
	return result;
    }

    /**
     * Recurses into submenus; Swing's getItem returns null for separators, so each null becomes a
     * separator in the copy.
     */
    private JMenu copyMenu(JMenu menu) {
	if (menu == null) {
	    return null;
	}
	JMenu result = ColorUtil.createMenu(menu.getText());
	result.setMnemonic(menu.getMnemonic());
	for (int i = 0; i < menu.getItemCount(); ++i) {
	    JMenuItem item = menu.getItem(i);
	    if (item == null) {
		result.addSeparator();
	    } else if (item instanceof JMenu) {
		result.add(copyMenu((JMenu) item));
	    } else {
		result.add(copyMenuItem(item));
	    }
	}
	return result;
    }

    private JMenuItem copyMenuItem(JMenuItem item) {
	JMenuItem result;
	// Check-box copies are linked to their source through the media panel; plain copies send their
	// actions here and are registered so enablement loops reach them.
	if (item instanceof JCheckBoxMenuItem) {
	    result = ColorUtil.createCheckBoxMenuItem(item.getText());
	    ((JCheckBoxMenuItem) result).setSelected(((JCheckBoxMenuItem) item).getState());
	    super.mediaPanel.linkCheckBoxItems(item, result);
	} else {
	    result = ColorUtil.createMenuItem(item.getText());
	    result.addActionListener(this);
	    registerMenuItem(item, result);
	}
	result.setEnabled(item.isEnabled());
	result.setActionCommand(item.getActionCommand());
	result.setMnemonic(item.getMnemonic());
	result.setAccelerator(item.getAccelerator());
	return result;
    }

    /**
     * Sources are matched by identity against index 0 and the array grows by one; for example
     * backItems of length 1 becomes length 2 with the copy last. Items that match none of the five
     * are not tracked.
     */
    private void registerMenuItem(JMenuItem source, JMenuItem copy) {
	if (source == openItems[0]) {
	    JMenuItem[] nue = new JMenuItem[openItems.length + 1];
	    System.arraycopy(openItems, 0, nue, 0, openItems.length);
	    nue[nue.length - 1] = copy;
	    openItems = nue;
	} else if (source == backItems[0]) {
	    JMenuItem[] nue = new JMenuItem[backItems.length + 1];
	    System.arraycopy(backItems, 0, nue, 0, backItems.length);
	    nue[nue.length - 1] = copy;
	    backItems = nue;
	} else if (source == forwardItems[0]) {
	    JMenuItem[] nue = new JMenuItem[forwardItems.length + 1];
	    System.arraycopy(forwardItems, 0, nue, 0, forwardItems.length);
	    nue[nue.length - 1] = copy;
	    forwardItems = nue;
	} else if (source == stopItems[0]) {
	    JMenuItem[] nue = new JMenuItem[stopItems.length + 1];
	    System.arraycopy(stopItems, 0, nue, 0, stopItems.length);
	    nue[nue.length - 1] = copy;
	    stopItems = nue;
	} else if (source == currentSessionItems[0]) {
	    JMenuItem[] nue = new JMenuItem[currentSessionItems.length + 1];
	    System.arraycopy(currentSessionItems, 0, nue, 0, currentSessionItems.length);
	    nue[nue.length - 1] = copy;
	    currentSessionItems = nue;
	}
    }

    /**
     * Create the file menu entries and the browser menu.
     */
    public void createMenus() {

	// Builds the file menu entries and the browser menu; the browser menu itself comes from the
	// media panel and the navigation items are appended to it.
	openItems = new JMenuItem[1];
	openItems[0] = ColorUtil.createMenuItem(CommonMessages.openText);
	openItems[0].setMnemonic(CommonMessages.openMnemonic);
	openItems[0].setAccelerator(KeyStroke.getKeyStroke(NetUtil3.translateControlKey(Messages2.openKey)));

	printItem = ColorUtil.createMenuItem(Messages2.printText);
	printItem.setMnemonic(Messages2.printMnemonic);
	printItem.setAccelerator(KeyStroke.getKeyStroke(NetUtil3.translateControlKey(Messages2.printKey)));

	// Preview and page setup items are only created when the preview dialog is available, so both
	// stay null otherwise.
	if (PrintPreviewDialog.available) {

	    printPreviewItem = ColorUtil.createMenuItem(Messages2.printPreviewText);
	    printPreviewItem.setMnemonic(Messages2.printPreviewMnemonic);

	    pageSetupItem = ColorUtil.createMenuItem(Messages2.pageSetupText);
	    pageSetupItem.setMnemonic(Messages2.pageSetupMnemonic);
	}

	// The SIP submenu is built only when the feature flag is on; the proxy call item stays
	// disabled until applyViewerState enables it.
	if (FeatureFlags.isSipEnabled()) {
	    sipMenu = ColorUtil.createMenu("SIP"); //$NON-NLS-1$

	    sipStatusItem = ColorUtil.createMenuItem("Status"); //$NON-NLS-1$
	    sipCallItem = ColorUtil.createMenuItem("Place Call"); //$NON-NLS-1$
	    sipProxyCallItem = ColorUtil.createMenuItem("Proxy Call"); //$NON-NLS-1$
	    sipProxyCallItem.setEnabled(false);

	    sipMenu.add(sipStatusItem);
	    sipMenu.add(sipCallItem);
	    sipMenu.add(sipProxyCallItem);
	}

	// Rejoin is only shown when the test property is set
	if (System.getProperty("mstar.rejointest") != null) { //$NON-NLS-1$
	    rejoinItem = ColorUtil.createMenuItem("Rejoin session"); //$NON-NLS-1$
	    rejoinItem.setActionCommand("rejoin-test"); //$NON-NLS-1$
	    rejoinItem.addActionListener(this);
	    rejoinItem.setEnabled(true);
	    insertFileItem(rejoinItem);
	}

	openItems[0].setActionCommand("openaction"); //$NON-NLS-1$
	openItems[0].addActionListener(this);

	printItem.setActionCommand("File->Print"); //$NON-NLS-1$
	printItem.addActionListener(this);

	if (PrintPreviewDialog.available) {

	    printPreviewItem.setActionCommand("File->PrintPreview"); //$NON-NLS-1$
	    printPreviewItem.addActionListener(this);

	    pageSetupItem.setActionCommand("File->PageSetup"); //$NON-NLS-1$
	    pageSetupItem.addActionListener(this);
	}

	if (sipCallItem != null && sipStatusItem != null) {
	    sipCallItem.setActionCommand("sipcallaction"); //$NON-NLS-1$
	    sipStatusItem.setActionCommand("sipstatusaction"); //$NON-NLS-1$
	    sipProxyCallItem.setActionCommand("sipcallproxyaction"); //$NON-NLS-1$
	    sipCallItem.addActionListener(this);
	    sipStatusItem.addActionListener(this);
	    sipProxyCallItem.addActionListener(this);
	}

	// File items are inserted as: separator, print, the optional preview and page setup,
	// separator, the optional SIP menu, then open.
	insertFileItemSeparator();
	insertFileItem(printItem);
	if (PrintPreviewDialog.available) {
	    insertFileItem(printPreviewItem);
	    insertFileItem(pageSetupItem);
	}

	insertFileItemSeparator();

	if (sipMenu != null) {
	    insertFileItem(sipMenu);
	}
	insertFileItem(openItems[0]);
	browserMenu = super.mediaPanel.getMenu();
	addMenu(browserMenu);

	backItems = new JMenuItem[1];
	backItems[0] = ColorUtil.createMenuItem(Messages2.backText);
	backItems[0].setMnemonic(Messages2.backMnemonic);

	forwardItems = new JMenuItem[1];
	forwardItems[0] = ColorUtil.createMenuItem(Messages2.forwardText);
	forwardItems[0].setMnemonic(Messages2.forwardMnemonic);

	reloadItem = ColorUtil.createMenuItem(Messages2.reloadText);
	reloadItem.setMnemonic(Messages2.reloadMnemonic);

	homeItem = ColorUtil.createMenuItem(Messages2.homeText);
	homeItem.setMnemonic(Messages2.homeMnemonic);

	stopItems = new JMenuItem[1];
	stopItems[0] = ColorUtil.createMenuItem(Messages2.stopText);
	stopItems[0].setMnemonic(Messages2.stopMnemonic);

	portalItem = ColorUtil.createMenuItem(Messages2.portalText);
	portalItem.setMnemonic(Messages2.portalMnemonic);

	currentSessionItems = new JMenuItem[1];
	currentSessionItems[0] = ColorUtil.createMenuItem(Messages2.currentSessionText);
	currentSessionItems[0].setMnemonic(Messages2.currentSessionMnemonic); 

	bookmarksItem = ColorUtil.createMenuItem(Messages2.bookmarksText);
	bookmarksItem.setMnemonic(Messages2.bookmarksMnemonic);

	backItems[0].addActionListener(this);
	forwardItems[0].addActionListener(this);
	reloadItem.addActionListener(this);
	homeItem.addActionListener(this);
	stopItems[0].addActionListener(this);
	portalItem.addActionListener(this);
	currentSessionItems[0].addActionListener(this);
	bookmarksItem.addActionListener(this);

	backItems[0].setActionCommand("backaction"); //$NON-NLS-1$
	forwardItems[0].setActionCommand("fwdaction"); //$NON-NLS-1$
	reloadItem.setActionCommand("reloadaction"); //$NON-NLS-1$
	homeItem.setActionCommand("homeaction"); //$NON-NLS-1$
	stopItems[0].setActionCommand("stopaction"); //$NON-NLS-1$
	portalItem.setActionCommand("portallistaction"); //$NON-NLS-1$
	currentSessionItems[0].setActionCommand("currentsessionaction"); //$NON-NLS-1$ 
	bookmarksItem.setActionCommand("editbookmarksaction"); //$NON-NLS-1$

	// The navigation items go after a separator that follows the media panel's own entries, and
	// bookmarks after another separator.
	browserMenu.addSeparator();
	browserMenu.add(backItems[0]);
	browserMenu.add(forwardItems[0]);
	browserMenu.add(reloadItem);
	browserMenu.add(homeItem);
	browserMenu.add(stopItems[0]);
	browserMenu.add(currentSessionItems[0]);
	browserMenu.add(portalItem);

	browserMenu.addSeparator();
	browserMenu.add(bookmarksItem);

	// Heavyweight menus, so popups are drawn above the rendered page component.
	setMenusLightWeighted(false);
    }

    /**
     * Registers the agent that lets commands set the status label text.
     */
    private void createStatusAgent() {
	// Does nothing when the agent already exists.
	if (statusAgent != null) {
	    return;
	}
	statusAgent = new ControlBus(null, null, "StatusAgent", hashCode(), "The status label agent."); //$NON-NLS-1$ //$NON-NLS-2$

	CommandRegistry registry = new CommandRegistry();
	CommandBuilder commandBuilder = new CommandBuilder();
	// Handler for the "StatusText" command: reading yields null, and writing shows its first
	// argument in the status label.
	class StatusTextHandler implements CommandHandler {
	    private final BrowserWindow owner;

	    public StatusTextHandler(BrowserWindow router) {
		owner = router;
	    }

	    public String getValue(Message2 msg) {
		return null;
	    }

	    public void setValue(Message2 msg, String[] cmds) {
		owner.setStatusText(cmds[0]);
	    }
	}
	// Defined with one argument of type "String", which setValue reads as cmds[0].
	commandBuilder.define("StatusText", "Set the text of the status agent label.", new StatusTextHandler(this), 1, "String"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
	registry.add(commandBuilder);
	statusAgent.setCommands(registry);
    }

    /**
     * Put up the stuff.
     */
    private void createLayout() throws Exception {

	Object glue = null;
	// On the Mac the top panel is a plain transparent panel; elsewhere it is a BrowserPanel.
	if ( OS.isMacintosh() ) {
	    topPanel = new JPanel(new BorderLayout());
	    topPanel.setOpaque( false );
	}
	else {
	    topPanel = new BrowserPanel();
	    topPanel.setLayout(new BorderLayout());
	}

	// Toolbars must exist before the location panel and the layout below, which use logoPanel,
	// toolbarPanel and logoToggle.
	createToolbars();
	bottomPanel = createLocationPanel();

	topPanel.add(logoPanel, BorderLayout.EAST);

	if (logoToggle.isCollapsed()) {
	    logoPanel.setVisible(false);
	}

	topPanel.add(toolbarPanel, BorderLayout.CENTER);
	topPanel.add(bottomPanel, BorderLayout.SOUTH);

	JPanel bodyPanel = new JPanel();
	bodyPanel.setLayout(new BorderLayout());

	bodyPanel.setBorder(ColorUtil.createBorder());

	bodyPanel.add(contentPanel, BorderLayout.CENTER);

	statusPanel = getStatusPanel();
	statusPanel.setLayout(new BorderLayout());
	JLabel statusLabel = getStatusLabel();
	statusPanel.add(statusLabel, BorderLayout.CENTER);

	JPanel mainPanel = new JPanel();

	if ( OS.isBrushedMetal() ) {
	    mainPanel.setOpaque( false );
	}


	mainPanel.setLayout(new BorderLayout());
	mainPanel.add(bodyPanel, BorderLayout.CENTER);
	// Toolbar, logo and location bar sit above the page, which fills the centre of the main panel.
	mainPanel.add(topPanel, BorderLayout.NORTH);

	this.getContentPane().add(mainPanel, BorderLayout.CENTER);

	setTitle(Messages2.browserTitle); 
	pack();
    }

    /**
     * Authentication handler for e.g. Basic method
     */
    public void onAuthenticationEvent(AuthenticationEvent ae) {
	Authentication auth = ae.getAuthentication();

	// The dialog is created once, modal, and reused for every authentication request.
	if (authDialog == null) {
	    authDialog = new AuthDialog(getTopFrame(), Messages2.authDialogTitle, Messages2.authDialogText, true); // true = modal
	}
	String s = ""; //$NON-NLS-1$
	Vector v = new Vector();
	v.add(auth.getLocation());

	// With a non-empty realm the message shows location and realm; otherwise only the location.
	if ((auth.getRealm() != null) && (auth.getRealm().length() > 0)) {
	    v.add(auth.getRealm());
	    s = Messages.format(Messages2.authRealmFormat, v); 
	} else {
	    s = Messages.format(Messages2.authLocationFormat, v); 
	}
	authDialog.setMessage(s);
	// The dialog is modal, so the authenticating thread waits here until the user closes it.
	authDialog.setVisible(true); // blocks caller until the dialog is closed

	// If user pressed ok
	if (authDialog.isAccepted()) {
	    auth.setUserName(authDialog.getUserName());
	    auth.setPassword(authDialog.getPassword());
	} else {
	    auth.setGiveUp(true);
	}
	// The password field is cleared so the next prompt starts empty.
	authDialog.setPassword(""); // Clear password

    }

    /**
     * Restores user defined preferences.
     * 
     */
    public void refreshAll() {
	// Font size first, then the reset hook, cookie policy and a possible reload of the home page.
	updateFontSize();
	onReset();
	loadCookiePolicy();
	reloadHome();
    }

    public void reloadHome() {
	// Only the session directory root or its portal list is reloaded, so changed bookmarks or
	// preferences show; any other top page is left alone.
	String topUrl = getTopUrl();
	if ("http://sessiondirectory/".equals(topUrl) || "http://sessiondirectory/portals/".equals(topUrl) ) { //$NON-NLS-1$ 
	    loadUrl(topUrl, "_top"); //$NON-NLS-1$
	}
    }

    /**
     * To be overriden.
     */
    public void onReset() {
    }

    /**
     * Update the base font size and reload the pages visible, if base font size has changed.
     */
    public void updateFontSize() {

	// For example a preference of 12 with baseFontSize still -1 sets the system property to "12"
	// and reloads the top page and every popup; calling again with 12 does nothing.
	int fontSize = super.preferences.getBaseFontSize();

	if (baseFontSize != fontSize) {
	    baseFontSize = fontSize;
	    System.setProperty("ice.pilots.html4.baseFontSize", String.valueOf(fontSize)); //$NON-NLS-1$

	    String topLocation = getTopUrl();
	    if (topLocation != null && topLocation.length() > 0) {
		loadUrl(topLocation, "_top"); //$NON-NLS-1$
	    }

	    // Also refresh open popups, if any
	    Enumeration viewPorts = popupWindows.elements();
	    while (viewPorts.hasMoreElements()) {
		Viewport popup = (Viewport) viewPorts.nextElement();
		if (popup == null) {
		    continue;
		}
		// A popup without a recorded URL falls back to its pilot's base location; popups with
		// neither are skipped.
		String url = getFrameUrl(popup.getName());
		if (url == null && popup.getPilot() != null && popup.getPilot().getBaseLocation() != null) {
		    url = popup.getPilot().getBaseLocation().toString();
		}
		if (url != null) {
		    loadUrl(url, popup.getName());
		}
	    }
	}
    }

    public void loadCookiePolicy() {
	// A null preference becomes "prompt".
	cookiePolicy = super.preferences.getCookiePolicy();
	if (cookiePolicy == null) {
	    cookiePolicy = "prompt"; //$NON-NLS-1$
	}

    }

    public void addMouseListener(MouseListener l) {
	// Only the last listener is remembered; handleContentEvent reattaches it to each newly loaded
	// page.
	mouseListener = l;
	super.addMouseListener(l);
    }

    public void removeMouseListener(MouseListener l) {
	// The remembered listener is also removed from the top viewport's container, if one exists.
	if (mouseListener == l) {
	    if (topViewport.getContainer() != null)
		topViewport.getContainer().removeMouseListener(l);
	    mouseListener = null;
	}
	super.removeMouseListener(l);
    }

    // BrowserWindow related events (page, button, dialog, menu)
    // =========================================================

    /**
     * Handles a PropertyChangeEvent from a Viewport: content loading, history changes, status line and title changes.
     */
    private void handleContentEvent(PropertyChangeEvent pce) {
	// Events that are not from a viewport are ignored.
	if (!(pce.getSource() instanceof Viewport)) {
	    return;
	}
	Viewport vp = (Viewport) pce.getSource();

	// "begin" starts a load and returns at once; "end" only counts when the viewport has a pilot.
	if ("contentLoading".equals(pce.getPropertyName())) { //$NON-NLS-1$
	    if ("begin".equals(pce.getNewValue())) { //$NON-NLS-1$
		loadingContent = true;
		titleSet = false;
		return;
	    } else if ("end".equals(pce.getNewValue()) && vp.getPilot() != null) { //$NON-NLS-1$
		loadingContent = false;
		if (!titleSet) {
		    titleBorder.setTitle(" " + Messages2.untitledTitle + " ");  //$NON-NLS-1$ //$NON-NLS-2$
		    comboPanel.repaint();
		}
		// HTML documents get mouse listeners so handleEvent can block other-button actions and
		// mark user clicks.
		if (vp.getPilot() instanceof ThePilot) {
		    DDocument doc = (DDocument) ((ThePilot) vp.getPilot()).getDocument();
		    if (doc != null) {
			doc.addEventListener("mousedown", this, false); //$NON-NLS-1$
			doc.addEventListener("mouseup", this, false); //$NON-NLS-1$
			doc.addEventListener("click", this, false); //$NON-NLS-1$
		    }
		}
		// Detaching first keeps the listener from being attached twice to the same container.
		if (mouseListener != null) {
		    ColorUtil.detachListener(mouseListener, vp.getContainer());
		    ColorUtil.attachListener(mouseListener, vp.getContainer());
		}
		// The synchronizer learns the frame finished loading before any history handling of later
		// events.
		super.synchronizer.contentLoaded(vp.getName());
	    }
	}
	boolean isTop = vp == topViewport;
	// A modified history yields the viewport's current location, which is recorded per frame,
	// reported to the synchronizer and shown in the location box.
	if ("history".equals(pce.getPropertyName()) && "modified".equals(pce.getNewValue())) { //$NON-NLS-1$ //$NON-NLS-2$
	    String location = getCurrentLocation(vp);
	    if (isTop) {
		// A new top page invalidates every frame URL.
		frameUrls.clear();
	    }
	    frameUrls.put(vp.getName(), location);
	    super.synchronizer.locationChanged(vp.getName(), location);
	    updateLocationText(location);

	    // True means the location is recorded below; only a top-level join URL sets it false.
	    boolean skipHistoryEntry = true;

	    if (isTop) {
		// Special handling for session join URLs
		if (location.startsWith("http://sessiondirectory/join/")) { //$NON-NLS-1$
		    skipHistoryEntry = false;
		    int s_start = location.indexOf("/join/") + 6; 
		    int s_end = location.indexOf("?"); //$NON-NLS-1$
		    String name = null;
		    if (s_end < 0) {
			name = location.substring(s_start);
		    } else {
			name = location.substring(s_start, s_end);
		    }
		    try {

			Vector vec = null;
			// Media selection applies only when the query starts with "selectmedia=true";
			// otherwise the session description is fetched unchanged.
			int x = location.indexOf("?selectmedia=true"); //$NON-NLS-1$
			if (x != -1) {
			    vec = new Vector();
			    String s = URLDecoder.decode(location.substring(x + 1));
			    StringTokenizer st = new StringTokenizer(s, "&="); //$NON-NLS-1$

			    while (st.hasMoreTokens()) {
				String mt = st.nextToken();
				// Tokens are read in name/value pairs; only names whose value is "on" are kept, so
				// in the example above "audio" is kept and "selectmedia" is not. An odd number of
				// tokens throws, which ends in the join error dialog.
				if (st.nextToken().equalsIgnoreCase("on")) { //$NON-NLS-1$
				    vec.addElement(mt);
				}
			    }
			}
			InputStream iStream = null;
			if (vec == null) {
			    iStream = (new URL("http://sessiondirectory/sessions/" + name)).openStream(); //$NON-NLS-1$
			} else {
			    // A selection with no media turned on is rejected and shown as a join error.
			    if (vec.isEmpty()) {
				throw new IllegalArgumentException("No media selected!"); //$NON-NLS-1$
			    }
			    String sdesc = readText((new URL("http://sessiondirectory/sessions/" + name)).openStream()); //$NON-NLS-1$
			    SessionDescription sessiondescription = new SessionDescription(sdesc);
			    Vector vector1 = new Vector();
			    // Only media whose line matches a selected name stay in the description, which is
			    // then serialized and launched from memory.
			    for (int i1 = 0; i1 < sessiondescription.media.length; i1++) {
				if (vec.contains(sessiondescription.media[i1].mediaLine)) {
				    vector1.addElement(sessiondescription.media[i1]);
				}
			    }

			    MediaDescription2[] amediadescription = new MediaDescription2[vector1.size()];
			    vector1.copyInto(amediadescription);
			    sessiondescription.media = amediadescription;
			    sdesc = sessiondescription.toString();
			    iStream = new ByteArrayInputStream(sdesc.getBytes());
			}
			preLaunch(iStream);

		    } catch (Exception e) {
			ErrorMessage.showErrorMessage(getTopFrame(), Messages2.joinError, Messages2.joinErrorDetail, ""); //$NON-NLS-1$
			e.printStackTrace();
		    }

		}
	    }

	    // A matching pending entry, first for this frame and then for "_top", is consumed instead
	    // of recorded; otherwise pending entries are dropped and the location becomes a new
	    // history entry.
	    if (skipHistoryEntry) {
		BrowserHistoryItem entry = new BrowserHistoryItem(location, vp.getName());
		if (!pendingEntries.isEmpty()) {
		    if (pendingEntries.remove(entry)) {
			return;
		    }

		    // The same location may also have been requested for "_top"
		    if (pendingEntries.remove(new BrowserHistoryItem(location, "_top"))) { //$NON-NLS-1$
			return;
		    }

		    pendingEntries.clear();
		}
		history.add(entry);
		updateNavigationButtons();
	    }
	} else if ("statusLine".equals(pce.getPropertyName())) { //$NON-NLS-1$

	    // An empty status is replaced by a space so the status label keeps its height.
	    String statusText = pce.getNewValue().toString();

	    if (statusText.length() == 0) {
		statusText = " "; // Prevent vanish //$NON-NLS-1$
	    }
	    setStatusText(statusText);
	} else if (isTop && "title".equals(pce.getPropertyName()) && loadingContent) { //$NON-NLS-1$
	    titleSet = true;
	    String newTitle = null;
	    if (pce.getNewValue() != null && ((String) pce.getNewValue()).trim().length() > 0) {
		newTitle = pce.getNewValue().toString();
	    } else {
		newTitle = Messages2.untitledTitle;
	    }
	    titleBorder.setTitle(" " + newTitle + " "); //$NON-NLS-1$ //$NON-NLS-2$
	    comboPanel.repaint();
	}
    }

    private String getCurrentLocation(Viewport vp) {
	// Reads the location from Storm's history manager by viewport id.
	return storm.getHistoryManager().getCurrentLocation(vp.getId()).toString();
    }

    /**
     * Called when a cookie is about to be set. If policy is allow, accept it. If policy is prompt, ask the user. Otherwise
     * refuse it.
     */

    public void vetoableChange(PropertyChangeEvent pce) throws PropertyVetoException {

	// Only "Cookie" changes with a value are judged; "allow" accepts, "prompt" asks, and "refuse"
	// or a declined prompt veto the cookie.
	if ("Cookie".equals(pce.getPropertyName()) && pce.getNewValue() != null) { //$NON-NLS-1$

	    // If we allow cookies
	    if (cookiePolicy.equals("allow")) { //$NON-NLS-1$
		return;
	    }

	    // If we should prompt the user
	    if (cookiePolicy.equals("prompt")) { //$NON-NLS-1$
		// Try to get a nice domain string from the cookie string
		String domain = "the server"; //$NON-NLS-1$
		// The cookie string is split on ";" and the first part containing "domain=" names the
		// server; for example a part " domain=srv" shows 'srv' in the question.
		StringTokenizer st = new StringTokenizer(String.valueOf(pce.getNewValue()), ";"); //$NON-NLS-1$

		while (st.hasMoreTokens()) {
		    String key = st.nextToken();
		    int domainStart = key.indexOf("domain="); //$NON-NLS-1$
		    if (domainStart != -1) {
			// The 7 below is the length of "domain="
			domain = '\'' + key.substring(domainStart + 7).trim() + '\'';
			break;
		    }
		}

		String title = Messages2.cookieDialogTitle;
		String msg = Messages.format(Messages2.cookieDialogFormat, domain);
		if (JOptionPane.showOptionDialog(getTopFrame(), msg, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, CommonMessages.yesNoOptions, CommonMessages.yesNoOptions[0]) == JOptionPane.YES_OPTION) {
		    return;
		}
	    }
	    throw new PropertyVetoException("Refused!", pce); //$NON-NLS-1$
	}
    }

    /**
     * Suppresses the default action of non-primary buttons. A primary click on a link, an area or a submit input marks the
     * following navigation as user initiated.
     */
    public void handleEvent(Event e) {
	// Any event with a non-zero button has its default action prevented. For button 0 and type id
	// 1 the target's ancestors are walked: an anchor or area marks the navigation user initiated
	// and stops, while a submit input sets the flag and the walk goes on.
	if (e instanceof DOMUIEvent) {
	    DOMUIEvent evt = (DOMUIEvent) e;
	    if (evt.getButton() != 0) {
		evt.preventDefault();
	    } else if (evt.getButton() == 0 && evt.getTypeId() == 1) {
		DNode node = (DNode) evt.getTarget();
		while (node != null) {
		    if (node instanceof DAnchorElement) {
			super.synchronizer.setUserInitiated(true);
			break;
		    } else if (node instanceof DAreaElement) {
			super.synchronizer.setUserInitiated(true);
			break;
		    } else if (node instanceof DInputElement && "submit".equals(((DInputElement) node).getType())) { //$NON-NLS-1$
			super.synchronizer.setUserInitiated(true);
		    }
		    node = (DNode) (node.getParentNode());
		}
	    }
	}
    }

    private void updateLocationText(String url) {
	try {
	    // The location text is left alone while the user is editing in the box.
	    if (locationBox.hasFocus() || locationBox.getEditor().getEditorComponent().hasFocus()) {
		return;
	    }
	    String loc = NetUtil3.decodeUrlSpaces(url);
	    // The raw URL is compared with the editor item but the decoded form is shown, with the
	    // caret at its end and the popup closed; any exception is ignored.
	    if (!url.equals(locationBox.getEditor().getItem())) {
		JTextField tf = (JTextField) locationBox.getEditor().getEditorComponent();
		tf.setCaretPosition(0);
		tf.select(0, 0);
		tf.setText(loc);
		tf.setCaretPosition(loc.length());
		locationBox.hidePopup();
	    }
	} catch (Exception e) {
	    //Skip this item ...
	}
    }

    /**
     * Loads an URL into the named frame.
     */
    public void loadUrl(String url, String frame) {
	renderUrl(url, frame, false);
    }

    private void renderUrl(String url, String frame, boolean forceReload) {
	// Re-opening a top URL already in the location box is marked as not user initiated unless the
	// load is forced; spaces are then encoded and running loads cancelled before rendering.
	if (!forceReload && "_top".equals(frame) && isInLocationHistory(url)) { //$NON-NLS-1$
	    super.synchronizer.setUserInitiated(false);
	}
	url = NetUtil3.encodeUrlSpaces(url);
	stopLoading();
	storm.renderContent(url, null, frame);
    }

    /**
     * Shows 'url' in the frame 'windowName'. If 'raiseFlag' is true the window is raised. If 'focusFlag' is true the url is
     * added to the location box. Unless 'loadFlag' is true, nothing is done when synchronization is off.
     */
    public void displayUrl(String windowName, String url, boolean raiseFlag, boolean focusFlag, boolean loadFlag) {
	try {
	    // Without loadFlag nothing happens while synchronization is off; an unknown frame name is
	    // logged and ignored.
	    if (!loadFlag && !super.mediaPanel.isSyncEnabled()) {
		return;
	    }
	    Viewport vp = storm.findViewportByName(windowName);
	    if (vp != null) {
		loadUrl(url, windowName);
		if (raiseFlag) {
		    popup(); // Raise-up the PrinetoMainFrame
		}
		if (super.mediaPanel.isSyncEnabled()) {
		    PrinetoMainFrame.showViewer(false);
		}
		// For the top viewport the status shows the URL, and with focusFlag the URL goes to the
		// head of the location box unless it is already item 0.
		if (vp == topViewport) {
		    setStatusText(Messages.format(Messages2.displayingFormat, url)); 
		    if (focusFlag) {
			if (!locationBox.hasFocus() && !locationBox.getEditor().getEditorComponent().hasFocus()) {
			    if (!url.equals(locationBox.getItemAt(0))) {
				locationBox.insertItemAt(url, 0);
				locationBox.hidePopup();
			    }
			} else if (!url.equals(locationBox.getItemAt(0)) && locationBox.getEditor().getEditorComponent() instanceof JTextComponent) {
			    JTextComponent tf = (JTextComponent) locationBox.getEditor().getEditorComponent();
			    int c = tf.getCaretPosition();
			    String s = tf.getText();
			    locationBox.insertItemAt(url, 0);
			    locationBox.hidePopup();
			    tf.setText(s);
			    tf.setCaretPosition(c);
			}
		    }
		}
		// Only display requests not flagged as loads are passed on to the other participants while
		// broadcasting.
		if (super.mediaPanel.isBroadcasting() && !loadFlag) {
		    super.synchronizer.broadcastUrl(url);
		}
	    } else {
		System.err.println("BROWSER: ignoring display '" + url + "', no such frame '" + windowName + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$	
		return;
	    }
	} catch (Exception re) {
	    System.err.println("Browser displayURL " + re);
	    re.printStackTrace();
	}
    }

    /**
     * Returns "" before the top viewport has reported a location.
     */
    public String getTopUrl() {
	String url = getFrameUrl("_top"); //$NON-NLS-1$
	if (url != null)
	    return url;

	return ""; //$NON-NLS-1$
    }

    private String getFrameUrl(String frameName) {
	return (String) frameUrls.get(frameName);
    }

    /**
     * Row 0 holds frame names and row 1 their URLs: the top viewport first, then descendants in
     * depth-first order; for example a top page with two framed children gives three columns.
     */
    public String[][] getFrameUrls() {
	Vector names = new Vector();
	Vector urls = new Vector();
	names.addElement(topViewport.getName());
	urls.addElement(getTopUrl());
	collectFrameUrls(topViewport, names, urls);
	String[][] result = new String[2][names.size()];
	names.copyInto(result[0]);
	urls.copyInto(result[1]);
	return result;
    }

    /**
     * Children without a recorded URL are left out, but their own children are still visited.
     */
    private void collectFrameUrls(Viewport vp, Vector names, Vector urls) {
	Enumeration e = vp.getChildren();
	while (e != null && e.hasMoreElements()) {
	    Viewport kid = (Viewport) e.nextElement();
	    String string = getFrameUrl(kid.getName());
	    if (string != null) {
		names.addElement(kid.getName());
		urls.addElement(string);
	    }
	    collectFrameUrls(kid, names, urls);
	}
    }

    /**
     * Returns <code>true</code> if <code>url</code> is already in the location box.
     */
    private boolean isInLocationHistory(String url) {
	// Compares the exact string with each item in the box.
	for (int i = 0; i < locationBox.getItemCount(); i++) {
	    if (url.equals(locationBox.getItemAt(i))) {
		return true;
	    }
	}
	return false;
    }

    public Component getBrowserComponent() {
	return this;
    }

    // MouseListeners
    // ==============
    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
	// turn on focus on the locationBox
	if (e.getSource() == locationBox || e.getSource() == locationBox.getEditor().getEditorComponent()) {
	    locationBox.setFocusable(true);
	    locationBox.getEditor().getEditorComponent().setFocusable(true);
	    locationBox.getEditor().getEditorComponent().requestFocus();
	}
    }

    public void mouseReleased(MouseEvent e) {

    }

    /**
     * A left click on the logo navigates to the home page.
     */
    public void mouseClicked(MouseEvent e) {
	// A null event also triggers this, because the null test is joined by "or" to the whole
	// button-and-source check. The modifiers must equal BUTTON1_MASK exactly, so a shift-click
	// does not count.
	if (e == null || e.getModifiers() == MouseEvent.BUTTON1_MASK && e.getSource() == logoButton) {
	    focusLocation();
	    loadUrl(homePage, "_top"); //$NON-NLS-1$
	}
    }

    // ItemListeners
    // =============

    /**
     * History pull-down.
     */
    public void itemStateChanged(ItemEvent ie) {
	// Only selections count, and only strings found among the box's items are loaded into the top
	// frame.
	if (ie.getStateChange() != ItemEvent.SELECTED) {
	    return;
	}
	String s = (String) ie.getItem();
	if (s == null) {
	    return;
	}
	for (int i = locationBox.getItemCount(); --i >= 0;) {
	    if (s.compareTo((String) locationBox.getItemAt(i)) == 0) {
		loadUrl(s, "_top"); //$NON-NLS-1$
		break;
	    }
	}
    }

    // ActionListeners
    // ===============
    private void handleAction(ActionEvent iAe) {

	// The command is interned so it can be compared with == against the string literals below.
	String command = iAe.getActionCommand().intern();

	if (command == "sipstatusaction") { //$NON-NLS-1$
	    SipAgent.getInstance().showStatus(this);
	    return;
	}
	if (command == "sipcallaction") { //$NON-NLS-1$
	    SessionDescription sdp = getSessionDescription();
	    if (sdp == ClientUtils.getNetlessSDP()) {
		// Don't count the netless SDP
		sdp = null;
	    }
	    SipAgent.getInstance().inviteWithUi(this, sdp, false);
	    return;
	}
	if (command == "rejoin-test") { //$NON-NLS-1$
	    SessionLauncher.getInstance().reconnectPortalSession((String) null);
	}

	if (command == "sipcallproxyaction") { //$NON-NLS-1$
	    SessionDescription sdp = getSessionDescription();
	    if (sdp == ClientUtils.getNetlessSDP()) {
		// Don't count the netless SDP
		sdp = null;
	    }
	    SipAgent.getInstance().inviteWithUi(this, sdp, true);
	    return;
	}

	// Collapsing the logo toggle hides the logo panel and leaves only the toggle in the toolbar;
	// expanding rebuilds the full button row.
	if (iAe.getSource() == logoToggle) {
	    logoPanel.setVisible(!logoToggle.isCollapsed());
	    // rebuild this!
	    if (logoToggle.isCollapsed()) {
		toolBar.removeAll();
		toolBar.add(logoToggle);
	    } else {
		toolBar.removeAll();
		toolBar.add(logoToggle);
		toolBar.add(backButton);
		toolBar.add(forwardButton);
		toolBar.add(reloadButton);
		toolBar.add(homeButton);
		toolBar.add(stopButton);
		toolBar.add(portalButton);
		toolBar.add(currentSessionButton);
	    }
	    relayout();
	    return;
	}
	// The location toggle hides or shows the combo panel and the media panel together.
	if (iAe.getSource() == locationToggle) {
	    comboPanel.setVisible(!locationToggle.isCollapsed());
	    super.mediaPanel.setVisible(!locationToggle.isCollapsed());
	    relayout();
	    return;
	}

	String url = (String) locationBox.getEditor().getItem();
	// An Enter in the location box makes the command equal the editor text. After trimming,
	// nothing happens when it equals the decoded current top URL.
	if ((url != null && command != null) && (command.compareTo(url) == 0)) {
	    url = url.trim(); // trim on both sides
	    focusLocation();
	    // Compare against the decoded top location
	    if (url.compareTo(NetUtil3.decodeUrlSpaces(getTopUrl())) == 0) {
		return;
	    }
	    // Text that is not a valid URL may be one of the commands info:, log: or debug:, an
	    // existing local path, or a host name.
	    if (!isValidUrl(url)) {
		if (url.startsWith("info:")) { //$NON-NLS-1$
		    showInfo(url);
		    return;
		}
		if (url.equalsIgnoreCase("log:")) { //$NON-NLS-1$
		    showLog();
		    return;
		}
		if (url.equalsIgnoreCase("debug:")) { //$NON-NLS-1$
		    ClientSession.enableDebug();
		    showLog();
		    return;
		}
		File file = new File(url);
		while (!file.exists() && (file.getParentFile() != null)) {
		    // While the file does not exist try each parent in sequence
		    file = file.getParentFile();
		}
		if (file.exists()) {
		    url = "file:/" + url; //$NON-NLS-1$
		} else {
		    if (url.indexOf('/') == -1)
			url += '/';
		    url = "http://" + url; //$NON-NLS-1$
		}
	    }
	    // always trash prior history on non-programmer-initiated
	    super.synchronizer.setUserInitiated(true);
	    if (url.startsWith("file:")) { //$NON-NLS-1$
		String pathname = url.substring(5).replace('\\', '/');
		File f = new File(pathname);
		if (f.exists() && f.isDirectory() && (pathname.endsWith("/") == false)) { //$NON-NLS-1$
		    pathname += '/';
		}

		if (pathname.startsWith("/") == false) { //$NON-NLS-1$
		    pathname = '/' + pathname;
		}

		if (pathname.indexOf(' ') != -1) {
		    StringBuffer buffer = new StringBuffer(pathname);
		    for (int i = buffer.length() - 1; i >= 0; i--) {
			if (buffer.charAt(i) == ' ') {
			    buffer.replace(i, i + 1, "%20"); //$NON-NLS-1$
			}
		    }
		    pathname = buffer.toString();
		}
		pathname = NetUtil3.getCname() + pathname;
		loadUrl("http://mweb/" + pathname, "_top"); //$NON-NLS-1$ //$NON-NLS-2$
	    } else if (url.startsWith("mailto:")) { //$NON-NLS-1$
		// mailto URLs go to the external mail handler instead of the page.
		openExternal("mailto", url); //$NON-NLS-1$ 
	    } else {
		loadUrl(url, "_top"); //$NON-NLS-1$
	    }
	    return;
	}
	handleGlobalMenuEvent(iAe);
    }

    /**
     * Handles the menu and toolbar commands of the browser.
     */
    public void handleGlobalMenuEvent(ActionEvent ae) {
	// Handles the browser's own menu and toolbar commands and passes all others to the superclass.
	String command = ae.getActionCommand().intern();

	// 
	//  CUT
	//
	if (command == "Edit->Cut") { //$NON-NLS-1$
	    JTextComponent location = (JTextComponent) locationBox.getEditor().getEditorComponent();
	    try {
		// Cut works only when the location editor is the permanent focus owner and has a
		// selection.
		if (hasKeyboardFocus(location) && location.getSelectedText() != null) {
		    location.cut();
		}
	    } catch (Exception ex) {
		if (DebugFlags.debug) {
		    ex.printStackTrace();
		}
	    }
	    return;
	}

	// 
	// COPY
	//
	if (command == "Edit->Copy") { //$NON-NLS-1$
	    // Copy prefers a non-empty page selection from the HTML or text pilot and only then the
	    // location field; errors print only in debug mode.
	    try {
		if (topViewport.getPilot() != null) {
		    // First, try page selection
		    String selectedText = null;

		    if (topViewport.getPilot() instanceof ThePilot) {
			selectedText = ((ThePilot) topViewport.getPilot()).getSelectedText();
		    } else if (topViewport.getPilot() instanceof ice.pilots.text.ThePilot) {
			selectedText = ((ice.pilots.text.ThePilot) topViewport.getPilot()).getSelectedText();
		    }

		    if (selectedText != null && selectedText.length() > 0) {
			// The same text is placed on the system clipboard; a StringSelection also acts as
			// clipboard owner.
			getToolkit().getSystemClipboard().setContents(new StringSelection(selectedText), new StringSelection(selectedText));
			return;
		    }
		}

		// Then, try location bar
		JTextComponent location = (JTextComponent) locationBox.getEditor().getEditorComponent();
		if (hasKeyboardFocus(location) && location.getSelectedText() != null) {
		    location.copy();
		}
	    } catch (Exception ex) {
		if (DebugFlags.debug) {
		    ex.printStackTrace();
		}
	    }
	    return;
	}

	// 
	//  PASTE
	//
	if (command == "Edit->Paste") { //$NON-NLS-1$
	    try {
		// The location bar is the only text field in the application
		JTextComponent location = (JTextComponent) locationBox.getEditor().getEditorComponent();
		// Paste only goes to the location editor, and only when it has permanent focus.
		if (hasKeyboardFocus(location)) {
		    location.paste();
		}
	    } catch (Exception ex) {
		if (DebugFlags.debug) {
		    ex.printStackTrace();
		}
	    }
	    return;
	}

	// 
	// FILE -> PRINT
	//
	if ("File->Print".equals(command)) { //$NON-NLS-1$
	    // With print preview support, printing goes through the preview dialog. Otherwise the
	    // top page is printed directly.
	    if (PrintPreviewDialog.available) {
		String title = Messages.format(Messages2.printTitleFormat, titleBorder.getTitle());
		PrintPreviewDialog dialog = new PrintPreviewDialog(getTopFrame(), title, storm, "_top"); //$NON-NLS-1$
		dialog.setVisible(true);
		return;
	    }
	    PrintManager printMan = new PrintManager(getTopFrame(), storm.findViewportByName("_top").getPilot()); //$NON-NLS-1$
	    printMan.print();
	    return;
	}

	// 
	// FILE -> PRINT PREVIEW
	//
	if ("File->PrintPreview".equals(command)) { //$NON-NLS-1$
	    String title = Messages.format(Messages2.printTitleFormat, titleBorder.getTitle());
	    PrintPreviewDialog dialog = new PrintPreviewDialog(getTopFrame(), title, storm, "_top"); //$NON-NLS-1$
	    dialog.setVisible(true);
	    return;
	}

	// 
	// FILE -> PAGE SETUP
	//
	if ("File->PageSetup".equals(command)) { //$NON-NLS-1$
	    PrintManager.pageSetup();
	    return;
	}

	//
	// OPEN LOCATION
	// 
	if (command == "openaction") { //$NON-NLS-1$
	    focusLocation();
	    // A null result means the dialog was cancelled; exceptions while loading are swallowed.
	    String url = new OpenLocationDialog(getTopFrame(), Messages2.openLocationTitle).showDialog();
	    if (url == null) {
		return;
	    }
	    try {
	      url = url.trim();
	      if (url.startsWith("file:")) { //$NON-NLS-1$
		String pathname = url.substring(5).replace('\\','/');
		 File f = new File(pathname);
		    if (f.exists()&&f.isDirectory()&&(pathname.endsWith("/")==false)) { //$NON-NLS-1$
		      pathname += '/';	
		    }
		    
		if (pathname.startsWith("/") == false) { //$NON-NLS-1$
		  pathname = '/' + pathname;
		}

		if (pathname.indexOf(' ')!=-1) {
		    StringBuffer buffer = new StringBuffer(pathname);
		    for(int i=buffer.length()-1; i>=0; i--) {
			if (buffer.charAt(i)==' ') {
			    buffer.replace(i, i+1, "%20"); //$NON-NLS-1$
			}
		    }
		    pathname = buffer.toString();
		}
		pathname = NetUtil3.getCname() + pathname;
		super.synchronizer.setUserInitiated(true);
		loadUrl("http://mweb/" + pathname, "_top"); //$NON-NLS-1$ //$NON-NLS-2$
	      } else {
		if (isValidUrl(url) == false) {
		  if (url.indexOf('/') == -1)
		    url += '/';
		  url = "http://" + url; //$NON-NLS-1$
		}
		// always trash prior history on non-programmer-initiated
	       super.synchronizer.setUserInitiated(true);
		   loadUrl(url, "_top"); //$NON-NLS-1$
	      }
	    } catch (Exception e) {
	    }
	    return;
	}

	//
	// BOOKMARKS
	//
	if ("editbookmarksaction".equals(command)) { //$NON-NLS-1$
	    // Bookmarks are only saved on OK, and the home page is reloaded in case it shows the
	    // portal list.
	    PortalPanel panel = new PortalPanel(getTopFrame(), super.preferences);
	    int response = JOptionPane.showOptionDialog(getTopFrame(), panel, Messages2.bookmarksTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, CommonMessages.okCancelOptions, CommonMessages.okCancelOptions[0]);
	    if (response == JOptionPane.OK_OPTION) {
		panel.savePortals();
		reloadHome();
	    }
	    return;
	}

	//
	// STOP BUTTON
	//
	if ("stopaction".equals(command)) {  //$NON-NLS-1$
	    stopLoading();
	    return;
	}

	//
	// BACK BUTTON
	//
	if ("backaction".equals(command)) { //$NON-NLS-1$
	    focusLocation();	    
	    // All items of the step back are queued as pending first, so their history events are not
	    // recorded again. Only important items are loaded, each after waiting for its frame for up
	    // to 10 tries of 500 ms, about 5 seconds; this sleep blocks the event thread, and a frame
	    // that never appears ends the step early.
	    BrowserHistoryItem[] items = history.goBack();
	    if (items != null) {
		// always trash prior history on non-programmer-initiated
		super.synchronizer.setUserInitiated(true);

		for (int i = 0; i < items.length; i++) {
		    pendingEntries.addElement(items[i]);
		}
		for (int i = 0; i < items.length; i++) {
		    if (!items[i].isImportant) {
			continue;
		    }

		    // Wait for the target frame to appear
		    int retryCount = 0;
		    while (storm.findViewportByName(items[i].frame) == null) {
			try {
			    Thread.sleep(500);
			} catch (InterruptedException _e) {
			}
			retryCount++;
			if (retryCount >= 10) {
			    System.err.println("Back giving up since target frame for item '" + items[i] + "' did not appear.");
			    return;
			}
		    }
		    loadUrl(items[i].url, items[i].frame);
		}
		updateNavigationButtons();
	    }
	    return;
	}

	//
	// FORWARD BUTTON
	//
	if ("fwdaction".equals(command)) { //$NON-NLS-1$

	    focusLocation();
	    // Forward loads a single item and then updates the buttons.
	    BrowserHistoryItem item = history.goForward();
	    if (item != null) {
		// always trash prior history on non-programmer-initiated
		super.synchronizer.setUserInitiated(true);

		loadUrl(item.url, item.frame);
		updateNavigationButtons();
	    }
	    return;
	}

	//
	// RELOAD BUTTON
	//
	if ("reloadaction".equals(command)) { //$NON-NLS-1$
	    focusLocation();
	    // always trash prior history on non-programmer-initiated
	    super.synchronizer.setUserInitiated(true);
	    // forceReload keeps renderUrl from clearing the user-initiated flag when the URL is in the
	    // location box.
	    renderUrl(getTopUrl(), "_top", true); // bypass the string test //$NON-NLS-1$
	    return;
	}

	// 
	// HOME BUTTON
	// 
	if ("homeaction".equals(command)) { //$NON-NLS-1$
	    focusLocation();
	    // The preference home page, falling back to the session directory root when none is set.
	    String home = super.preferences.getHomePage();
	    if (home == null) {
		home = "http://sessiondirectory/"; //$NON-NLS-1$
	    }
	    // always trash prior history on non-programmer-initiated
	    super.synchronizer.setUserInitiated(true);
	    loadUrl(home, "_top"); //$NON-NLS-1$
	    return;
	}

	if ("portallistaction".equals(command)) { //$NON-NLS-1$
	    focusLocation();
	    // always trash prior history on non-programmer-initiated
	    super.synchronizer.setUserInitiated(true);
	    loadUrl("http://sessiondirectory/", "_top"); //$NON-NLS-1$ //$NON-NLS-2$ 
	    return;
	}

	//
	// CURRENT SESSION BUTTON
	// 
	if ("currentsessionaction".equals(command)) { //$NON-NLS-1$
	    focusLocation();
	    // always trash prior history on non-programmer-initiated
	    super.synchronizer.setUserInitiated(true);
	    loadUrl(currentSessionUrl, "_top");  //$NON-NLS-1$
	    return;
	}

	super.handleGlobalMenuEvent(ae);
    }

    /**
     * Whether the component is the permanent focus owner.
     */
    private boolean hasKeyboardFocus(Component comp) {
	// Permanent focus is used so a temporary focus move, such as an open menu, still counts the
	// location field as focused.
	return KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner() == comp;
    }

    /**
     * Stops all active loaders.
     */
    public void stopLoading() {
	// Cancels every active task under the monitor; the tasks stay in the list here.
	synchronized (activeLoaders) {
	    for (int i = 0; i < activeLoaders.size(); i++) {
		((BackgroundTask) activeLoaders.elementAt(i)).cancel();
	    }
	}
    }

    private String showFileDialog(String workingDir, String title, int mode) {
	// Returns the chosen path or null on cancel; on Windows the file field is prefilled with
	// "*.sdp".
	if (title == null) {
	    title = Messages2.fileDialogTitle;
	}

	FileDialog dialog = new FileDialog(getTopFrame(), title, mode);
	if (workingDir != null) {
	    dialog.setDirectory(workingDir);
	}
	dialog.setFilenameFilter(SdpFileFilter.getFilenameFilter());
	if (OS.isWindows()) {
	    // show that we prefer SDPs on this platform
	    dialog.setFile("*.sdp"); //$NON-NLS-1$
	}
	dialog.show();

	String file = dialog.getFile();
	if (file == null) {
	    return null;
	}

	return new File(dialog.getDirectory(), file).getPath();
    }

    /**
     * Disables/enables the backward/forward history buttons based on the navigation history.
     */
    public void updateNavigationButtons() {
	// Every menu copy of back and forward follows the same enablement as its button.
	boolean canGoBack = history.canGoBack();
	boolean canGoForward = history.canGoForward();

	backButton.setEnabled(canGoBack);
	for (int i = 0; i < backItems.length; i++) {
	    backItems[i].setEnabled(canGoBack);
	}

	forwardButton.setEnabled(canGoForward);
	for (int i = 0; i < forwardItems.length; i++) {
	    forwardItems[i].setEnabled(canGoForward);
	}
    }

    /**
     * Forwards action events to the event queue to be processed in a separate thread.
     */
    public void actionPerformed(ActionEvent e) {
	// Handling is deferred to the event thread, so the caller returns at once.
	eventQueue.put(e);
    }

    /**
     * Receives property changes from Storm; status line updates are handled at once, the rest is queued.
     */
    public void propertyChange(PropertyChangeEvent evt) {
	// Special case: Let the status line updates get done
	// as quickly as possible
	if (evt.getPropertyName().equals("statusLine")) { //$NON-NLS-1$
	    // Status line changes are handled on the caller's thread; every other property goes
	    // through the queue.
	    handleContentEvent(evt);
	} else {
	    eventQueue.put(evt);
	}
    }

    /**
     * ActionEvent and PropertyChangeEvent handler thread.
     */
    public void run() {
	// Loops forever; an exception in one handler is printed and the next event is taken.
	while (true) {
	    Object event = eventQueue.take();
	    try {
		if (event instanceof ActionEvent) {
		    handleAction((ActionEvent) event);
		} else if (event instanceof PropertyChangeEvent) {
		    handleContentEvent((PropertyChangeEvent) event);
		}
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * Launches a session from a stream loaded from 'location'.
     */
    public void loadStream(String location, InputStream iStream) {
	// A null stream does nothing; otherwise a top entry not already current is queued as pending
	// before launching.
	if (iStream != null) {
	    BrowserHistoryItem entry = new BrowserHistoryItem(location, "_top"); //$NON-NLS-1$
	    if (!history.isCurrent(entry)) {
		pendingEntries.addElement(entry);
	    }
	    preLaunch(iStream, location);
	}
    }

    public Object lookup(Object key, Object value) {
	// Lookups are answered by the session registry.
	return super.sessionRegistry.handleEvent(key, value);
    }

    /**
     * Whether the browser can show the given content type.
     */
    public boolean isSupportedContentType(String type) {
	// Null is unsupported. Parameters after ";" are stripped and the type trimmed, so "text/html;
	// charset=UTF-8" is checked as "text/html" and matches; PDF is in neither the collected set
	// nor the list.
	if (type == null) {
	    return false;
	}
	int indexOfgreatThen = type.indexOf(';'); // strip content type parameters
	if (indexOfgreatThen > -1) {
	    type = type.substring(0, indexOfgreatThen);
	}
	type = type.trim();
	return supportedTypes.contains(type) || "text/html".equals(type) ||

		"image/jpeg".equals(type) || "image/gif".equals(type) || "image/png".equals(type) ||

		"application/javascript".equals(type) || "application/ecmascript".equals(type) ||

		"text/xml".equals(type) ||

		"text/css".equals(type) ||

		"application/sdp".equals(type) || "application/x-sdx".equals(type) || "application/x-sdp".equals(type) ||

		"text/ecmascript".equals(type) || "text/javascript".equals(type) ||

		"application/x-javascript".equals(type) || "application/x-ecmascript".equals(type);

    }

    /**
     * Tracks one background task. The first task added while the logo is plain switches it to busy
     * and enables the stop controls; when the last one ends the pages are refreshed, and after a
     * short wait the logo returns to plain and the stop controls are disabled.
     */
    public void setLoading(BackgroundTask task, boolean loading) {
	boolean startedLoading = false;
	boolean stoppedLoading = false;
	synchronized (activeLoaders) {
	    if (loading) {
		if (activeLoaders.isEmpty()) {
		    if ((logoButton.getImage() == plainLogo)) {
			logoButton.setImage(busyLogo);
			startedLoading = true;
		    }
		}
		activeLoaders.addElement(task);
	    } else {
		activeLoaders.removeElement(task);
		if (activeLoaders.isEmpty()) {
		    refreshViewports(topViewport);
		}
		try {
		    // Returns after at most two seconds; while waiting the monitor is released, so other
		    // loaders can register. Any that do keep the busy logo.
		    activeLoaders.wait(2000);
		} catch (InterruptedException e) {
		}
		if (activeLoaders.isEmpty()) {
		    if ((logoButton.getImage() == busyLogo)) {
			refreshViewports(topViewport);
			logoButton.setImage(plainLogo);
			stoppedLoading = true;
		    }
		}
	    }
	}
	// The stop controls are updated after the monitor is released.
	if (startedLoading) {
	    stopButton.setEnabled(true);
	    for (int i = 0; i < stopItems.length; i++) {
		stopItems[i].setEnabled(true);
	    }
	} else if (stoppedLoading) {
	    stopButton.setEnabled(false);
	    for (int i = 0; i < stopItems.length; i++) {
		stopItems[i].setEnabled(false);
	    }
	}
    }

    // This func will only be called after synchronizing on the activeLoaders member
    private void refreshViewports(Viewport parent) {
	// Only leaf viewports are refreshed: HTML pilots refresh, other pilots' components are
	// repainted, and exceptions are ignored.
	if (parent != null) {
	    boolean found = false;
	    Enumeration enumeration = parent.getChildren();
	    while (enumeration != null && enumeration.hasMoreElements()) {
		found = true;
		refreshViewports((Viewport) enumeration.nextElement());
	    }
	    if (!found) {
		try {
		    if (parent.getPilot() != null && parent.getPilot() instanceof ThePilot) {
			((ThePilot) parent.getPilot()).refresh();
		    } else if (parent.getPilotComponent() != null) {
			parent.getPilotComponent().repaint();
		    }
		} catch (Exception e) {
		}
	    }
	}
    }

    /**
     * The media panel is closed and every popup frame hidden and disposed before the window
     * itself.
     */
    public void dispose() {
	if (super.mediaPanel != null) {
	    super.mediaPanel.close();
	}
	Enumeration frames = popupWindows.keys();
	while (frames.hasMoreElements()) {
	    Frame frame = (Frame) frames.nextElement();
	    if (frame != null) {
		frame.setVisible(false);
		frame.dispose();
	    }
	}
	popupWindows.clear();
	super.dispose();

	// Save cookies to disk
	// (only if the user has allowed it)
	if (!cookiePolicy.equals("refuse")) { //$NON-NLS-1$
	    // Unless cookies are refused, expired and session cookies are dropped and the rest written
	    // to the user directory; errors are only logged.
	    File cookieFn = new File(NetUtil3.getUserDirectoryFile(), "cookies"); //$NON-NLS-1$
	    try {
		// Removes expired cookies
		cookieManager.removeAllExpiredCookies();

		// Remove session cookies.
		// They should not be persisted!
		cookieManager.removeAllSessionCookies();

		FileOutputStream fos = new FileOutputStream(cookieFn);
		try {
		    ObjectOutput oo = new ObjectOutputStream(fos);
		    cookieManager.writeCookies(oo);
		    oo.close();
		} finally {
		    fos.close();
		}
	    } catch (Exception e) {
		System.err.println("Error storing cookies to disk. <" + e + ">"); //$NON-NLS-1$ //$NON-NLS-2$
	    }
	}
    }

    /**
     * Saves the location bar and toolbar visibility to the user preferences.
     */
    private void saveSidebarState() {
	// Saves what the toggles show, the opposite of their collapsed state.
	super.preferences.setLocationBarVisible(!locationToggle.isCollapsed());
	super.preferences.setToolbarVisible(!logoToggle.isCollapsed());	
    }

    /**
     * Sets the HTTP proxy.
     */
    public void setProxy(String host, String port) {

	// The host and port go to the superclass and to the standard system properties before a new
	// proxy manager is installed.
	super.setProxy(host, port);

	System.setProperty("http.proxyHost", host); //$NON-NLS-1$
	System.setProperty("http.proxyPort", port); //$NON-NLS-1$

	HttpURLConnection.setProxyManager(new ProxyManager());
    }

    // High-level Storm library rendering window controls
    // ==================================================
    public void init(StormBase storm) {
    }

    public Container createTopLevelContainer(Viewport viewport) {
	// The first viewport Storm creates becomes the top viewport and renders into contentPanel.
	if (topViewport == null) {
	    topViewport = viewport;
	    return contentPanel;
	}

	String name = viewport.getName();
	// A later viewport named "_top" replaces the current top viewport, which is closed, and takes
	// over contentPanel.
	if ("_top".equals(name)) { //$NON-NLS-1$
	    System.err.println("_top frame was renamed to '" + topViewport.getName() + "', current location: " + getTopUrl()); //$NON-NLS-1$ //$NON-NLS-2$

	    storm.closeViewport(topViewport.getName());
	    topViewport = viewport;
	    return contentPanel;
	}

	// Any other viewport gets a popup frame titled with its name, or with the blank-window text
	// for "_blank".
	if ("_blank".equals(name)) { //$NON-NLS-1$
	    name = Messages2.blankWindowName;
	}
	String title = Messages.format(Messages2.popupTitleFormat, name);
	BaseFrame frame = new BaseFrame(title);
	frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	// The frame is sized to the content panel plus its own insets; for example a 600 by 400 panel
	// and insets of 30 top and 5 on the other sides give 610 by 435.
	Dimension size = contentPanel.getSize();
	Insets extra = frame.getInsets();
	size.width += extra.left + extra.right;
	size.height += extra.top + extra.bottom;
	frame.setSize(size);
	
	// Popups open 15 pixels right of and below this window and are watched so closing one closes
	// its viewport.
	frame.setLocation(getX() + 15, getY() + 15);
	frame.addWindowListener(this);
	popupWindows.put(frame, viewport);
	frame.setVisible(true);
	return frame.getContentPane();
    }
    
     public void setVisible(boolean ok) {
	// In embedded mode showing the window shows the viewer inside the main frame instead; hiding
	// always uses the normal path.
	if (ok && DebugFlags.embeddedViewer) {
			PrinetoMainFrame.showViewer(false);
	} else {
			super.setVisible(ok);
	}
    }

    public void disposeTopLevelContainer(Viewport viewport) {
	// The frame whose viewport equals the given one is removed, hidden and disposed, and the
	// search stops at the first match.
	Enumeration enumeration = popupWindows.keys();
	while (enumeration.hasMoreElements()) {
	    Frame frame = (Frame) enumeration.nextElement();
	    if (viewport.equals(popupWindows.get(frame))) {
		popupWindows.remove(frame);
		frame.setVisible(false);
		frame.dispose();
		break;
	    }
	}
    }

    public void processViewportMessage(Viewport viewport, String message, Object param1, Object param2) {
    }

    public long getMaxScriptRunningTime() {
	// Scripts may run up to 10000 ms; after that they are always interrupted.
	return 10000; // 10 secs
    }

    public boolean interruptLongRunningScript(Viewport viewport, long time) {
	return true;
    }

    /**
     * A script may close its window only when Storm asks for confirmation, and then the answer is
     * yes.
     */
    public boolean allowScriptClose(Viewport viewport, boolean confirm) {
	return confirm;
    }

    public void reportScriptError(Viewport viewport, boolean warning, String message, String line, int lineNumber, String url, int errorCode) {
	System.err.println("Script error at <" + line + ">:\n" + "  Line nr: " + lineNumber + "\n" + "  Code: " + url + "\n" + "  Error: " + message);
    }

    public String scriptPrompt(Viewport viewport, String message, String defaultValue) {
	System.out.println("scriptPrompt(" + message + ", " + defaultValue + ")");
	// Prompts return null and confirms return false, so scripts see a cancelled dialog; both are
	// only printed.
	return null;
    }

    public boolean scriptConfirm(Viewport viewport, String message) {
	System.out.println("scriptConfirm(" + message + ")");
	return false;
    }

    public void scriptAlert(Viewport viewport, String message) {
	System.out.println("scriptAlert(" + message + ")");
    }

    public void scriptPrint(Viewport viewport) {
	System.out.println("scriptPrint()");
    }

    // FocusListener

    public void focusGained(FocusEvent e) {
	// Refresh the page or clear its text selection when the
	// location field gains focus
	if (e.getComponent() == locationBox.getEditor().getEditorComponent() && topViewport.getPilot() != null) {
	    // When the location field gains focus, an HTML page is refreshed and a text page loses its
	    // selection.
	    if (topViewport.getPilot() instanceof ThePilot) {
		((ThePilot) topViewport.getPilot()).refresh();
	    } else if (topViewport.getPilot() instanceof ice.pilots.text.ThePilot) {
		((ice.pilots.text.ThePilot) topViewport.getPilot()).clearSelection();
	    }
	}
    }

    public void focusLost(FocusEvent e) {
	// Only a permanent focus loss makes the location box unfocusable again, so a temporary loss
	// such as an open popup keeps it usable.
	if ((e.getComponent() == locationBox || e.getComponent() == locationBox.getEditor().getEditorComponent()) && !e.isTemporary()) {
	    locationBox.setFocusable(false);
	    locationBox.getEditor().getEditorComponent().setFocusable(false);
	}
    }

    /**
     * Whether the location text box has text selected.
     */
    public boolean hasSelectedLocationText() {
	// True only when the location editor has permanent focus and a selection.
	JTextComponent c = (JTextComponent) locationBox.getEditor().getEditorComponent();
	if ( hasKeyboardFocus(c) ) {
	    return c.getSelectedText() != null;
	} else {
	    return false;
	}
    }

    public boolean hasSelectedPageText() {
	// Location text counts first; otherwise a non-empty selection in the HTML or text pilot of the
	// top viewport.
	if (hasSelectedLocationText())
	    return true;

	if (topViewport.getPilot() != null) {
	    // First, try page selection
	    String selectedText = null;

	    if (topViewport.getPilot() instanceof ThePilot) {
		selectedText = ((ThePilot) topViewport.getPilot()).getSelectedText();
	    } else if (topViewport.getPilot() instanceof ice.pilots.text.ThePilot) {
		selectedText = ((ice.pilots.text.ThePilot) topViewport.getPilot()).getSelectedText();
	    }

	    return selectedText != null && selectedText.length() > 0;
	}

	return false;
    }

    public boolean canPaste() {
	JTextComponent location = (JTextComponent) locationBox.getEditor().getEditorComponent();
	if (hasKeyboardFocus(location)) {
	    // Paste is possible only when the location editor has permanent focus and the clipboard
	    // holds non-empty text; read errors print only in debug mode and count as no text.
	    Transferable claim = getToolkit().getSystemClipboard().getContents(null);
	    if (claim != null && claim.isDataFlavorSupported(DataFlavor.stringFlavor)) {
		String data = null;
		try {
		    data = (String) claim.getTransferData(DataFlavor.stringFlavor);
		} catch (UnsupportedFlavorException _e) {
		    if (DebugFlags.debug)
			_e.printStackTrace();
		} catch (IOException _e) {
		    if (DebugFlags.debug)
			_e.printStackTrace();
		}
		return data != null && data.length() > 0;
	    }
	}
	return false;
    }

    public void menuSelected(MenuEvent me) {
	// Edit menu items are enabled from the current selection and clipboard each time the menu
	// opens.
	if (me.getSource() == getEditMenu()) {
	    cutItem.setEnabled(hasSelectedLocationText());
	    copyItem.setEnabled(hasSelectedPageText());
	    pasteItem.setEnabled(canPaste());
	}
	super.menuSelected(me);
    }

    public void windowClosing(WindowEvent e) {
	// Closing a popup frame removes its entry and closes its viewport by id, so a later
	// disposeTopLevelContainer call finds nothing to dispose.
	Viewport viewport = (Viewport) popupWindows.remove(e.getWindow());
	if (viewport != null) {
	    storm.closeViewport(viewport.getId());
	}
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * Renders the given HTML into the named viewport.
     */
    public void renderHtml(URL url, String html, String view) {
	// The HTML bytes use the platform's default charset, and running loads are cancelled before
	// rendering.
	ByteArrayInputStream is = new ByteArrayInputStream(html.getBytes());
	ContentLoader load = new ContentLoader(url, is, "text/html"); //$NON-NLS-1$
	stopLoading();
	storm.renderContent(load, view);
    }

    public void renderText(URL url, String text, String _view) {
	// Set up a content loader
	ByteArrayInputStream bais = new ByteArrayInputStream(text.getBytes());
	ContentLoader content = new ContentLoader(url, bais, "text/plain"); //$NON-NLS-1$
	stopLoading();
	storm.renderContent(content, _view);
    }

    public boolean openLocation(String info, String frame) {
	// A top entry not already current is queued as pending so its history event is not recorded
	// again.
	BrowserHistoryItem entry = new BrowserHistoryItem(info, "_top"); //$NON-NLS-1$
	if (!history.isCurrent(entry)) {
	    pendingEntries.addElement(entry);
	}
	return super.openLocation(info, frame);
    }

    private void showInfo(String url) {
	// info: and log: pages are shown as plain text in the top frame, with no URL.
	renderText(null, getInfoPage(url), "_top"); //$NON-NLS-1$
    }

    private void showLog() {
	renderText(null, getLogPage(), "_top"); //$NON-NLS-1$
    }

}
