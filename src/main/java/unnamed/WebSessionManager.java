/*
 * Runs a shared web-browsing session among the members of an RTP session. A server socket accepts
 * connections whose two ends share one address and gives each to its own WebSession thread.
 * Content reported back as "websession-send" events is cached and, while transmitting, queued as
 * FileDistributor jobs for the WebSender. Local navigation becomes "display" control-bus messages,
 * and incoming display messages make the ProxyServer show the same URLs. A "current" query and
 * "current-answer" reply, paced by two SharedTimer timers, let a member fetch the frames another
 * member is showing. TLS sockets come from a static context whose CertificateVerifier reads the
 * JRE cacerts store; each handshake is awaited through pendingHandshakes, and certificate problems
 * are shown as yes/no dialogs.
 */
package unnamed;

import java.awt.Component;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.swing.JOptionPane;

import prineto.util.ErrorMessage;

/**
 * mWeb session manager
 */

public class WebSessionManager
    implements EventHandler, FrameListener, HandshakeCompletedListener,
               Runnable, SessionCallbacks, ProxyEventSink,
               ConnectionHandler {

    public static final int DEFAULT_MODE = 1;
    
    // Labels
    private static final String externalViewerMessage;
    private static final String externalViewerHeader;

    private static final String internalDocumentsMessage;
    private static final String internalDocumentsHeader;

    private static final String secureDocumentsMessage;
    private static final String secureDocumentsHeader;

    private static final String distributionLabel;

    /**
     * Certificate dialog button labels: index 0 is yes and index 1 is no, and
     * showCertificateWarnings passes index 1 as the default choice.
     */
    private static final String[] buttonNames = new String[2];

    private static final String certExpiredMessage;
    private static final String certExpiredHeader;

    private static final String certVerifyFailedMessage;
    private static final String certVerifyFailedHeader;

    private static final String hostMismatchMessage;
    private static final String hostMismatchHeader;
    
    private static final String untrustedCaPart1Message;
    private static final String untrustedCaPart2Message;
    private static final String untrustedCaHeader;

    private static final String notValidDateMessage;
    private static final String notValidDateHeader;

    private static final String certErrorHeader;
    private static final String certParseErrorMessage;
    private static final String continueCertErrorMessage;
        
    /**
     * Local port of the server socket, set by each constructor from createServerSocketPort; it is
     * -1 when no port could be bound.
     */
    public static int port = -1;
    /**
     * Static because the static getParentFrame climbs the component tree from this listener to
     * find an owner for dialogs.
     */
    private static WebListener listener = null;
    
    private static final boolean TRACE_ENABLED = false;
    private static void logDebug(Object logThis) {
	if (TRACE_ENABLED) {
	    System.err.println(" <" + Thread.currentThread().getName() + "> WebSessionManager " + logThis);
	}
    }
    
    // Network
    private NetControl netManager = null;
    /**
     * Null until createWebSession succeeds and again after resetState; startWebSession uses null
     * to choose between creating a session and rejoining.
     */
    private RtpSession webSession = null;

    // Control bus
    private ControlBus cbAgent = null;
    private EventRegistry cbRegistry = null;
    /**
     * handleEvent compares these type names with ==, so a branch matches only when the type handed
     * in is this very String instance.
     */
    private static final String DISPLAY_TYPE = "display";
    private static final String CURRENT_TYPE = "current";
    private static final String CURRENT_ANSWER_TYPE = "currentanswer";
    /**
     * displayFrame waits on this lock for up to five seconds after a framed document is displayed,
     * and notifyWaiters wakes it.
     */
    private final Object waitLock = new Object();
    /**
     * Serialises the https consent prompt in checkHttpsAllowed, so certPromptShown is read and set
     * under one lock and at most one dialog appears until the flag is reset.
     */
    private final Object answerLock = new Object();

    // 'Current' handling
    private static final String REQUEST_TIMER_ID = "request_timer_id";
    private static final String REPLY_TIMER_ID = "reply_timer_id";
    private static final int REQUEST_TIMEOUT = 5 * 1000;
    private static final int REPLY_TIMEOUT = 5 * 1000;
    private SharedTimer timerManager;
    /**
     * Handles returned by SharedTimer.schedule; a non-null handle means the timer is armed, and
     * every place that cancels one also nulls it.
     */
    private Object requestTimer;
    private Object replyTimer;    
    /**
     * True from startRequestTimer until onFrameLoaded receives a URL; while it is set, a second
     * startRequestTimer does nothing and sendCurrentUrls returns without replying.
     */
    private boolean requestPending = false;
    /**
     * Row 0 holds frame names and row 1 the URLs at the same indexes; sendCurrentUrls fills it and
     * sendCurrentAnswer reads it when the reply timer fires.
     */
    private String[][] replyTargets = null;

    // Socket serving
    private static final int SOCKET_TIMEOUT = 5 * 1000;
    private ServerSocket serverSocket = null;
    /**
     * Maps each resolved InetAddress to the first equal instance stored, so repeated lookups of
     * one host return one shared object.
     */
    private Hashtable addressCache;

    // For remembering which URL was used in which frame
    public Hashtable frameUrls;

    // File distribution
    private FileDistributor fileDistributor = null;
    /**
     * The RTP session's message queue, which every FileDistributor built in sendFile and
     * handleEvent writes to; null before startFileDistribution and after resetState.
     */
    private MessageQueue distSink = null;

    // Sending the data
    private WebSender sender;
    /**
     * Queue handed to the WebSender; sendFile and the filedist-start branch put FileDistributor
     * jobs here.
     */
    private MessageQueue sendQueue;

    private PortalPreferences prefs;

    // Whether to send data
    public boolean transmitEnabled = false;

    // Caching of retrieved files  
    public boolean cacheEnabled = true;

    /**
     * Set whenever a display or display-subframe message is sent, and cleared when transmitting is
     * turned off; sendCurrentUrls uses the ProxyServer's frame list only while this and
     * transmitEnabled are both true.
     */
    public boolean answerPending = false;

    /**
     * Passed to every WebSession the accept thread creates.
     */
    private ConnectionFactory sessionPolicy;

    /**
     * The empty string means no URL is blocked; setBlockUrl maps null to it.
     */
    private String blockedUrl = "";

    public static String homeDirectory = System.getProperty("user.home");

    /**
     * Keyed by portal host and port joined with a colon, e.g. host "a" and port "443" give the key
     * "a:443"; getPortalUrl and removePortalUrl build the same key.
     */
    private final Hashtable portalUrls = new Hashtable();

    static {
	// Loads every label once at class load; a missing key makes getString throw, which fails
	// initialisation of the whole class.
	ResourceBundle rb = Messages.getWebResources();
	externalViewerMessage = rb.getString("failedExternalViewerMessage");
	externalViewerHeader = rb.getString("failedExternalViewerHeader");

	internalDocumentsMessage = rb.getString("sendInternalDocumentsMessage");
	internalDocumentsHeader = rb.getString("sendInternalDocumentsHeader");

	secureDocumentsMessage = rb.getString("sendSecureDocumentsMessage");
	secureDocumentsHeader = rb.getString("sendSecureDocumentsHeader");

	distributionLabel = rb.getString("distributionLabel");

	buttonNames[0] = rb.getString("yesButtonName");
	buttonNames[1] = rb.getString("noButtonName");

	// The certificate dialog texts come from a separate security bundle.
	rb = Messages.getSecurityResources();
	certExpiredMessage = rb.getString("certExpMessage");
	certExpiredHeader = rb.getString("certExpHeader");    

	certVerifyFailedMessage = rb.getString("certVerFailedMessage");
	certVerifyFailedHeader = rb.getString("certVerFailedHeader");    

	hostMismatchMessage = rb.getString("notMatchingHostMessage");
	hostMismatchHeader = rb.getString("notMatchingHostHeader");

	untrustedCaPart1Message = rb.getString("notTrustedCaPart1Message");
	untrustedCaPart2Message = rb.getString("notTrustedCaPart2Message");
	untrustedCaHeader = rb.getString("notTrustedCaHeader");

	notValidDateMessage = rb.getString("notValidDateMessage");
	notValidDateHeader = rb.getString("notValidDateHeader");

	certErrorHeader = rb.getString("certErrorHeader");
	certParseErrorMessage = rb.getString("certParseErrorMessage");
	continueCertErrorMessage = rb.getString("continueCertErrorMessage");
    }

    /**
     * Must be set through setDocumentSource before display messages or current queries arrive,
     * since displayFrame and sendCurrentUrls call it without a null check; logStatus does check.
     */
    private ProxyServer documentSource;
    /**
     * Gives, for a document URL, its frames (getFrames, row 0 non-empty when the document has
     * frames) and the URLs it refers to (getRelatedUrls).
     */
    private FrameDecoder frameDecoder;

    // Used to indicate that the receiver of data is using https.
    // Certificate checks are done for each connection.
    private boolean httpsActive = false;

    // This is a guard against multiple prompts if we have multiple subframes.
    private boolean certPromptShown = false;

    /**
     * Taken from each incoming display message: the sender's timestamp and the local time of
     * receipt.
     */
    private long lastRequestTime;
    private long lastMessageTime;
     
    /**
     * Parsed from the sender instance of the latest display message; -1 until one arrives.
     */
    private int sessionId = -1;

    /**
     * Assigned by every constructor call, so getInstance and resolveAddress work with the most
     * recently built manager.
     */
    private static WebSessionManager instance;

    
    public WebSessionManager() {

	logDebug("Constructor");
	// Fails fast when the client context has no preferences, since ConnectionFactory and
	// checkHttpsAllowed both read them.
	prefs = ClientContext.getInstance().getPreferences();
	if (prefs == null) {
	    throw new NullPointerException("No prefs object.");
        }
	sessionPolicy = new ConnectionFactory(prefs, this);
	// Certificate problems found by the static verifier are passed to showCertificateWarnings on
	// this instance; this relies on the static block near the SSL fields having created
	// trustManager.
	trustManager.setWarningHandler(this);

	addressCache = new Hashtable();
	timerManager = SharedTimer.getInstance();

	// Currently-displayed URL for each frame
	frameUrls = new Hashtable();

	// File decoder for associating URLs with frames
	frameDecoder = new FrameDecoder(new FrameBuffer());

	// Open server socket
	port = createServerSocketPort();

	instance = this;
    }
    
    public void setListener(WebListener aListener) {
	listener = aListener;
    }
    
    /**
     * Builds a manager lazily on first use; because the constructor also assigns instance, this
     * returns whichever manager was built last.
     */
    public static WebSessionManager getInstance() {
	if (instance == null) {
	    instance = new WebSessionManager();
	}
	return instance;
    }

    /**
     * The URL and the certificate are handled independently: the URL is stored when portal, port
     * and URL are non-null, the certificate when portal and certificate are non-null.
     */
    public void registerPortal(String aPortal,
			       String aPort,
			       String aUrl,
			       String aCertificateStr) {
	if ((aPortal != null) && (aPort != null) && (aUrl != null)) {
	    portalUrls.put(aPortal + ':' + aPort, aUrl);
	}
	if ((aPortal != null) && (aCertificateStr != null)) {
	    try {
		// The string is Base64 text decoded into the bytes the X.509 CertificateFactory parses; a
		// decode or parse error is printed and no certificate is added, while an already stored
		// URL stays registered.
		byte[] encoded =
		    Base64Codec.decode(aCertificateStr.getBytes());
		ByteArrayInputStream certInStream =
		    new ByteArrayInputStream(encoded);
		CertificateFactory cf =
		    CertificateFactory.getInstance("X.509");
		java.security.cert.X509Certificate cert =
		    (java.security.cert.X509Certificate)
		    cf.generateCertificate(certInStream);
		if (cert != null) {
		    trustManager.addPortalCertificate(aPortal, cert);
		}
	    } catch (Exception ex) {
		System.err.println("Error decoding portal certificate.");
		ex.printStackTrace();
	    }
	}
    }

    /**
     * Returns null when either part is null or when nothing is stored under "name:port".
     */
    public String getPortalUrl(String portalServerName,
		               String portalServerPort) {
	if ((portalServerName != null) && (portalServerPort != null)) {
	    return (String) portalUrls.get(portalServerName + ':' +
					   portalServerPort);
	}
	else {
	    return null;
	}
    }

    public String removePortalUrl(String portalServerName, String portalServerPort) {
	if ((portalServerName != null) && (portalServerPort != null)) {
	    return (String) portalUrls.remove(portalServerName + ':' +
					      portalServerPort);
	}
	else {
            return null;
	}
    }

    /**
     * Does nothing before startWebSession has created a sender or after resetState has dropped it.
     */
    public void stopSender() {
	if (sender != null) {
	    sender.stop();
	}
    }

    /**
     * Drops pending transfers and, if asked, the shared cache, then turns caching back on;
     * handleCached turns it off when a received entry arrives.
     */
    public void finish(boolean clearCache)
    {
        if (fileDistributor != null) {
	    fileDistributor.clearTransfers();
	}
        if (clearCache) {
	    CacheManager2.clear();
	}
        setCacheEnabled(true);
    }
    
    /**
     * Restarts the existing WebSender under the same thread name used in startFileDistribution.
     */
    public void startSender() {
	if (sender != null) {
	    sender.start("mStar - Web Sender");
	}
    }
    
    /**
     * Passes local port 0, which createWebSession replaces with the remote port, and a null cipher
     * spec.
     */
    public void startWebSession(String host, int port, int TTL) {
	System.err.println("WARNING! Starting web session without considering encryption.");
        startWebSession(host, port, 0, TTL, null);
    }
    
    public void startWebSession(String host, int port, int TTL, CipherSpec cipherSpec) {
	startWebSession(host, port, 0, TTL, cipherSpec);
    }

    public void startWebSession(String host, int port, int localPort, int TTL,
        CipherSpec cipherSpec) {
	startWebSession(host, port, localPort, TTL, cipherSpec, null);
    }
    
    /**
     * The first call creates the RTP session, the control bus agent and file distribution; later
     * calls rejoin at the new address, reusing the socket and message queue. If creation fails,
     * webSession stays null and no callbacks or sender are set up.
     */
    public void startWebSession(String host, int port, int localPort, int TTL, CipherSpec cipherSpec, URL aReflectorServiceUrl) {

	if (webSession == null) {
	    // New session
	    createWebSession(host, port, localPort, TTL, cipherSpec, aReflectorServiceUrl);
	    if (webSession == null) {
		return;
	    }
	    setupCallbacks();
	    startFileDistribution(webSession);
	    
	} else {
	    // Rejoin
	    try {
		webSession.rejoin(host, port, localPort, TTL,
		    webSession.socket,
		    webSession.getMessageQueue(), cipherSpec, aReflectorServiceUrl);
	    } catch (Exception e) {
		System.err.println("WebMgr got an error rejoining. <" + e + ">");
		e.printStackTrace();
	    }
	}
    }
    
    public void setDocumentSource(ProxyServer aSource) {
	documentSource = aSource;
    }

    /**
     * Both queues are new for each session; only the second is later read back through
     * getMessageQueue as the distribution sink.
     */
    private void createWebSession(String host, int port, int localPort, int TTL, CipherSpec cipherSpec, URL aReflectorServiceUrl) {

	netManager = NetControl.getInstance();
	// Create necessary queues
	MessageQueue incomingQueue = new MessageQueue();
	MessageQueue msgQueue = new MessageQueue();
	
	// Default the local port to the remote port
	if (localPort <= 0)
	    localPort = port;
      
	try {

	    // The literal arguments go to NetControl as they are; the 90 here is the same value every
	    // FileDistributor in this class receives.
	    webSession =
		netManager.createSession(incomingQueue, msgQueue,
					 host, port,
					 localPort,
					 TTL,
					 aReflectorServiceUrl,
					 1,
					 90,
					 Constants2.netOption,
					 false, false, true,
					 null, cipherSpec, null);
	} catch (Exception ex) {
	    System.err.println("WebMgr Error instantiating net " + ex);
	    // On failure webSession stays null, which startWebSession checks before going on.
	    return;
        }
	
	String aLateAnswerActorId = "mWeb";
	// Labels the session logger with this tool id plus the debug suffix.
	webSession.logger.setSdes(6, aLateAnswerActorId + DebugFlags.toolSuffix);
    }
    
    // If wait == true, this method will block until the user exits the proc
    public static void openExternalViewer(String cmd, String tmpFile, String fileName, boolean wait) {
	// Runs cmd with the temporary file as its single argument, using the array form of exec so
	// neither is split on spaces; a missing or unreadable file is raised as an IOException so it
	// takes the same error dialog path as a failed launch.
	Vector substitutes = new Vector();
	File f = new File(tmpFile);
	try {
	    if (f.exists() && f.canRead() == true) {
		String[] command = new String[2];
		command[0] = cmd;
		command[1] = tmpFile;
		Process p = Runtime.getRuntime().exec(command);
		if (wait) {
		    p.waitFor();
		}
	    } else {
		throw new IOException("Temporary file does not exist: " + tmpFile);
	    }
	} catch (Exception e) {
	    
	    // At this point, we want to show an error message to the user
	    System.err.println("Failed to open external viewer. <" + e + ">");
	    // Placeholders are filled by position in this order: display file name, command, temporary
	    // path.
	    substitutes.add(fileName);
	    substitutes.add(cmd);
	    substitutes.add(tmpFile);
	    
	    String errMsg = Messages.format(externalViewerMessage, substitutes);
	    ErrorMessage.showErrorMessage(getParentFrame(), externalViewerHeader, errMsg, "");
		
	}
	
    }
    
    /**
     * Climbs from the listener to its top ancestor; if there is no listener or the top is not a
     * Frame, a new BaseFrame is created on each call to own the dialog.
     */
    public static Frame getParentFrame() {
	Component cmp = listener;

	while (cmp != null && cmp.getParent() != null) {
	    cmp = cmp.getParent();
	}

	Frame frame = (cmp != null && cmp instanceof Frame) ?
	    (Frame) cmp :
	    (Frame) new BaseFrame();

	return frame;
    }
    
    /**
     * The four display variants are all registered under DISPLAY_TYPE, so handleDisplayMessage
     * tells them apart by command; current queries and answers get types of their own.
     */
    private void setupCallbacks() {
	
	cbAgent = new ControlBus(this, "cb", "mWeb", hashCode(), "An mWeb agent");
	cbAgent.setListener(this, "CB-raw");
	
	cbRegistry = new EventRegistry();
	cbRegistry.add(new EventSubscription(2,
					     DISPLAY_TYPE,
					     DISPLAY_TYPE));
	cbRegistry.add(new EventSubscription(2,
					     DISPLAY_TYPE,
					     DISPLAY_TYPE + "-subframe"));
	cbRegistry.add(new EventSubscription(2,
					     DISPLAY_TYPE,
					     DISPLAY_TYPE + "-filedist"));
	cbRegistry.add(new EventSubscription(1,
					     DISPLAY_TYPE,
					     DISPLAY_TYPE + "-chat"));
	cbRegistry.add(new EventSubscription(2,
					     CURRENT_TYPE,
					     CURRENT_TYPE));
	// Inserts a hyphen after the seventh character, so "currentanswer" becomes "current-answer",
	// the command sendCurrentAnswer sends.
	cbRegistry.add(new EventSubscription(2,
					     CURRENT_ANSWER_TYPE,
					     CURRENT_ANSWER_TYPE.substring(0, 7) + '-' +
					     CURRENT_ANSWER_TYPE.substring(7)));

	cbAgent.setCallbackHandler(cbRegistry);
    }

    public static boolean isLocalMWebUrl(String aUrl) {
	String mWebStartSeq = "http://mweb/";
	if ((aUrl != null) &&
	    aUrl.startsWith(mWebStartSeq) &&
	    aUrl.substring(mWebStartSeq.length()).startsWith(NetUtil3.getCname())) {
	    return true;
	}
	else {
	    return false;
	}
    }

    /**
     * A case-sensitive prefix test, so an mweb URL for any host matches.
     */
    public static boolean isMWebUrl(String aUrl) {
	String mWebStartSeq = "http://mweb/";
	if ((aUrl != null) && aUrl.startsWith(mWebStartSeq)) {
	    return true;
	}
	else {
	    return false;
	}
    }

    public static boolean isSessionDirectoryUrl(String aUrl) {
	String mWebStartSeq = "http://sessiondirectory/";
	if ((aUrl != null) && aUrl.startsWith(mWebStartSeq)) {
	    return true;
	}
	else {
	    return false;
	}
    }

    /**
     * Arms the query timer once per pending request; when it fires, handleEvent sends a "current"
     * message on the control bus.
     */
    public void startRequestTimer() {
	if (requestPending) {
	    return;
	}
	requestPending = true;
	requestTimer = timerManager.schedule(this, REQUEST_TIMER_ID, REQUEST_TIMEOUT);
    }
    
    /**
     * Any non-null URL cancels both timers and ends a pending request, but the URL and subframes
     * are shown only when the load is time critical and a request was pending.
     */
    public void onFrameLoaded(String aLoadedUrl, String loadedSubFramesUrls, boolean isTimeCritical) {
	if (aLoadedUrl != null) {	
	    if (requestTimer != null) {
		timerManager.cancel(requestTimer);
		requestTimer = null;
	    }
	    if (replyTimer != null) {
		timerManager.cancel(replyTimer);
		replyTimer = null;
	    }
	    if (isTimeCritical && requestPending) {
		browserDisplayURL(aLoadedUrl, false, true, false);
		
		String frameEntry;
		if (loadedSubFramesUrls != null) {
		    // The list alternates frame name and URL separated by spaces, e.g. "left a.html right
		    // b.html" shows a.html in left and b.html in right; a trailing unpaired token is
		    // skipped.
		    StringTokenizer st = new StringTokenizer(loadedSubFramesUrls, " ");
		    while (st.hasMoreTokens()) {
			frameEntry = st.nextToken();
			if (st.hasMoreTokens()) {
			    browserDisplaySubFrame(frameEntry, st.nextToken());
			}
		    }
		}
	    }
	    requestPending = false;
	}
    }

    // For sending "current" at correct time
    public void sendCurrentUrls() {

	// A query from another member cancels this member's own query timer before it fires.
	if (requestTimer != null) {
	    timerManager.cancel(requestTimer);
	    requestTimer = null;
	}
	
	// A member still waiting for its own answer does not reply.
	if (requestPending) {
	    return;
	}
	
	String[][] replyTargetsCand = null;
	// While transmitting with a display already sent, the ProxyServer's frame list is used, row 1
	// holding the URLs; a session directory URL in the first slot falls through to the frameUrls
	// table instead.
	if (transmitEnabled &&
	    answerPending) {

	    replyTargetsCand = documentSource.getCurrentFrames();
	    if ((replyTargetsCand.length > 1) &&
		(replyTargetsCand[1].length > 0) &&
		!isSessionDirectoryUrl(replyTargetsCand[1][0])) {

		// Replies only when every URL, and every URL each one refers to, is complete in the cache,
		// and then only after REPLY_TIMEOUT rather than at once.
		if (areAllComplete(replyTargetsCand[1], true)) {
		    replyTargets = replyTargetsCand;
		    replyTimer = timerManager.schedule(this, REPLY_TIMER_ID, REPLY_TIMEOUT);
		}
		else {
		    System.err.println("Not replying on current URL request as document isn't complete!");
		}
		// Returns whether or not a reply was scheduled, so frameUrls is not used as a fallback
		// here.
		return;
	    }
	}

	// Builds both rows from frameUrls with _top inserted at index 0, so the answer names the top
	// URL first; e.g. {_top: a, left: b} gives names [_top, left] and URLs [a, b].
	if (!frameUrls.isEmpty()) {
	    Vector tmpTargets1 = new Vector();
	    Vector tmpTargets2 = new Vector();
	    String frameKey;
	    String frameUrl;
	    for (Enumeration e = frameUrls.keys() ; e.hasMoreElements() ;) {
		frameKey = (String) e.nextElement();
		if (frameKey != null) {
		    frameUrl = (String) frameUrls.get(frameKey);
		    if (frameUrl != null) {
			if (frameKey.equals("_top")) {
			    // Add this first
			    tmpTargets1.insertElementAt(frameKey, 0);
			    tmpTargets2.insertElementAt(frameUrl, 0);
			}
			else {
			    tmpTargets1.addElement(frameKey);
			    tmpTargets2.addElement(frameUrl);
			}
		    }
		}
	    }

	    // copyInto needs target arrays at least as long as the vectors; both rows are sized from
	    // tmpTargets1, and the two vectors always grow together.
	    replyTargetsCand = new String[2][tmpTargets1.size()];
	    tmpTargets1.copyInto(replyTargetsCand[0]);
	    tmpTargets2.copyInto(replyTargetsCand[1]);

	    if (areAllComplete(replyTargetsCand[1], true)) {
		replyTargets = replyTargetsCand;
		replyTimer = timerManager.schedule(this, REPLY_TIMER_ID, REPLY_TIMEOUT);
	    }
	    else {
		System.err.println("Not replying on current URL request as document isn't complete!");
	    }
	}
    }

    /**
     * Recurses one level only: with alsoCheckDisplay true, each URL's related URLs must also be
     * cached and complete, but their own related URLs are not checked. An empty array yields true.
     */
    private boolean areAllComplete(String[] someUrls, boolean alsoCheckDisplay) {
	CacheEntry2 curCacheEntry;
	for (int i = 0 ; i < someUrls.length ; i++) {
	    curCacheEntry = CacheManager2.get((Object) someUrls[i]);
	    if (curCacheEntry == null) {
		return false;
	    }
	    else if (!curCacheEntry.isComplete()) {
		return false;
	    }
	    else if (alsoCheckDisplay) {
		// Also check the URLs the document refers to
		if (!areAllComplete(frameDecoder.getRelatedUrls(someUrls[i]), false)) {
		    return false;
		}
	    }
	}
	return true;
    }
    
    private void sendCurrent() {
	
	// Broadcasts the query that other members answer through sendCurrentUrls and, after their
	// reply timer, sendCurrentAnswer.
	cbAgent.send("current", "mWeb");
    }

    private void sendCurrentAnswer() {
	
	// Builds "current-answer" followed by, for each frame, its name (left out for _top) and its
	// URL; names [_top, left] with URLs [a, b] give "current-answer a left b", which the receiver
	// reads as top URL a and subframe pair "left b".
	if (replyTargets != null &&
	    replyTargets.length > 1 &&
	    replyTargets[1].length > 0) {

	    StringBuffer d = new StringBuffer("current-answer");
	    String frameUrl;
	    for (int i = 0 ; i < replyTargets[0].length ; i++) {
		frameUrl = replyTargets[1][i];
		if (!replyTargets[0][i].equals("_top")) {
		    d.append(' ').append(replyTargets[0][i]);
		}
		d.append(' ').append(frameUrl);

		// A document that has frames is sent on its own; any other document is sent with every URL
		// it refers to.
		if (frameDecoder.getFrames(frameUrl)[0].length > 0) {
		    sendFile(frameUrl);
		}
		else {
		    sendFiles(frameUrl, false);
		}
	    }
	    
	    cbAgent.send(d.toString(), "mWeb");
	}
    }

    /**
     * The file distributor shares the RTP session's socket, payload type, SSRC and message queue;
     * the WebSender started here gets the new sendQueue.
     */
    private void startFileDistribution(RtpSession rtpSession) {

	// Create file distributor
	fileDistributor =
	    new FileDistributor(this,
				"filedist",
				rtpSession.socket,
				rtpSession.payloadType,
				Constants2.netOption);
	fileDistributor.ownSsrc = new Integer(rtpSession.ssrc);
	distSink = rtpSession.getMessageQueue();
	
	// Create send thread
	sendQueue = new MessageQueue();
	sender = new WebSender(sendQueue);
	sender.start("mStar - Web Sender");
    }

    private int createServerSocketPort() {
	int tmpPort;
	// Tries up to 30 random even ports from 1024 to 65534: Math.random() * 64511 truncates to
	// 0..64510, adding 1024 gives 1024..65534, and clearing bit 0 makes it even, e.g. 5001 becomes
	// 5000.
	for (int i = 0 ; i < 30 ; i++) {
	    tmpPort = (int) (Math.random() * 64511);
	    tmpPort += 1024;
	    tmpPort &= ~0x1;
	    serverSocket = createServerSocket(tmpPort);
	    if (serverSocket != null) {
		break;
	    }
	}

	if (serverSocket == null) {
	    System.err.println("Error creating serversocket ");
	    return -1;
	}

	// The accept thread is started once; run stops looping when serverThread is null, and closing
	// the socket ends a blocked accept with an exception that also returns.
	if (serverThread == null) {
	    serverThread = ThreadUtil.createThread(this, "mWebserver");
	    serverThread.start();
	}

	// Gives the bound port; -1 is returned above when all 30 tries failed.
	return serverSocket.getLocalPort();
    }

    public int getPort()
    {
	return port;
    }

    /**
     * Tears down in this order: distributor, sender, RTP session with a leave message, control
     * bus, shared cache, then both timers. The server socket and accept thread remain, so a later
     * startWebSession builds a fresh session.
     */
    public void resetState() {
	
	if (fileDistributor != null) {
	    fileDistributor.close();
	    fileDistributor = null;
	}
	
	if (sender != null) {
	    sender.stop();
	    sender = null;
	}
	
	if (webSession != null) {
	    webSession.leave("leaving");
	    webSession = null;
	}

	if (cbAgent != null) {
	    cbAgent.shutdown();
	    cbAgent = null;
	}

	CacheManager2.clear();

	if (requestTimer != null) {
	    timerManager.cancel(requestTimer);
	    requestTimer = null;
	}
	if (replyTimer != null) {
	    timerManager.cancel(replyTimer);
	    replyTimer = null;
	}
	
	distSink = null;
	requestPending = false;

	replyTargets = null;
        setCacheEnabled(true);
    }
    
    public boolean isCached(String url) {
	return (CacheManager2.get((Object) url) != null);
    }

    /**
     * serverThread is cleared before the socket closes, so the accept loop ends: accept fails on
     * the closed socket and run returns.
     */
    public void closeSession(String reason) {
	resetState();
	serverThread = null;
	try {
	    serverSocket.close();
	    serverSocket = null;
	} catch (Exception e) {
	    System.err.println("closeSession " + e);
	}
    }

    private ServerSocket createServerSocket(int tmpPort) {
	ServerSocket socket = null;

	try {
	    // Backlog of 10 waiting connections; any bind error returns null so the caller can try
	    // another port.
	    socket = new ServerSocket(tmpPort, 10);
	} catch (Exception e) {
	    System.err.println("ServerSocket Setup on " + tmpPort + " : " + e);
	}
	
	return socket;
    }
    
    private Thread serverThread = null;

    /**
     * Serves connections until an accept error or a failure to build a WebSession, either of which
     * ends this thread.
     */
    public void run() {	
	Socket newSocket = null;
	
	if (serverSocket == null)
		return;
	
	while (serverThread != null)
	{
	    try {
		newSocket = serverSocket.accept();
	    } catch (Exception ioe) {
		System.err.println("listening socket: " + ioe.toString());
		return;
	    }

	    // Only accept connections from the local host.
	    if (!newSocket.getLocalAddress().equals(newSocket.getInetAddress())) {
		try {
		    newSocket.close();
		} catch (Exception e) {
		    System.err.println("Error closing socket " + e);
		}
		continue;
	    }

	    WebSession session = null;
	    try {
		// Each connection gets its own WebSession thread; the transmit and cache flags are passed
		// as boolean values, so the session receives their state at accept time.
		session = new WebSession(port, newSocket, documentSource, this, "web_session", transmitEnabled, isCacheEnabled(), sessionPolicy);
	    } catch (Exception e) {
		System.err.println("Creating session: " + e.toString());
		e.printStackTrace();
		return;
	    }
	    session.start();
	}
    }
      
    public synchronized void setTransmit(boolean tmpEnable)
    {
	// Ignored until a session and control bus exist. Switching from off to on re-arms the https
	// consent prompt; switching off drops any pending answer, so sendCurrentUrls falls back to
	// frameUrls.
	logDebug("setTransmit" + tmpEnable);
	if (webSession == null || cbAgent == null) {
	    return;
	}
	if (tmpEnable && !transmitEnabled) {
	    certPromptShown = false;
	}
	transmitEnabled = tmpEnable;
	if (!transmitEnabled) {
	    answerPending = false;
	}
    }
    
    public void startDistribution(String aUrl) {
	(new FileDistributor2(this, "filedist-start")).distribute(aUrl);
    }
    
    private void logStatus(String aMessage) {
	if (documentSource != null && aMessage != null) {
	    documentSource.showStatus(aMessage);
	}
    }
    
    private void sleep(int ms) {
	try {
	    Thread.sleep(ms);
	} catch (Exception e) {}
    }
    
    private void sleepRandom(int base, int range) {
	// Sleeps base plus or minus up to range milliseconds, using the low bit of the random delta as
	// its sign; with base 1250, delta 201 sleeps 1049 ms and delta 200 sleeps 1450 ms.
	int delta = (int) (Math.random() * range);
	if ((delta & 0x1) == 1) {
	    delta = -delta;
	}
	    
	try {
	    Thread.sleep(base + delta);
	} catch (Exception e) {}
    }
    
    private void browserDisplayURL(String url, boolean relay, boolean waitForStart, boolean askFirst) {
	logDebug(" browserDisplayURL " + url);

	// askFirst prompts only while transmitting; a refusal turns transmitting off through the
	// listener, and the URL is still shown. frameUrls is reset to just _top when no prompt was
	// asked for or the user refused, and keeps its entries when the user agrees.
	boolean answer = !askFirst;
	if (askFirst &&
	    transmitEnabled &&
	    (JOptionPane.showOptionDialog(getParentFrame(),
					  internalDocumentsMessage,
					  internalDocumentsHeader,
					  JOptionPane.YES_NO_OPTION,
					  JOptionPane.INFORMATION_MESSAGE,
					  null,
					  DialogOptions.buttons,
					  DialogOptions.buttons[0]) !=
	     JOptionPane.YES_OPTION)) {

	    answer = true;
	    if (listener != null) {
		listener.setTransmitting(false);
	    }
	}
	    
	if (answer) {
	    synchronized (frameUrls) {
		frameUrls.clear();
		frameUrls.put("_top", url);
	    }
	}

	// A URL not yet in the cache is delayed by roughly 1.0 to 1.5 seconds before it is displayed.
	if (!isCached(url)) {
	    sleepRandom(1250, 250);
	}

	// Waits for completion only when the document has frames; relay is passed on as waitForAnswer
	// and askFirst as lateAnsweringAllowed.
	displayFrame("_top", url,
		     frameDecoder.getFrames(url)[0].length > 0,
		     relay, waitForStart, askFirst);

    }
    
    private void browserDisplaySubFrame(String subFrame, String url) {
	logDebug(" browserDisplaySubFrame " + url + " in '" + subFrame + "'");
	
	// Unlike the top frame, a subframe never relays, waits for start or prompts.
	frameUrls.put(subFrame, url);
	
	if (!isCached(url)) {
	    sleepRandom(1250, 250);
	}

	displayFrame(subFrame, url,
		     frameDecoder.getFrames(url)[0].length > 0,
		     false, false, false);
    }

    private void displayFrame(String frame, String url,
			      boolean waitForComplete,
			      boolean waitForAnswer,
			      boolean waitForStart,
			      boolean lateAnsweringAllowed) {

	// After a framed document is shown, the caller blocks for at most five seconds, or less if
	// notifyWaiters runs; an interrupt ends the wait early.
	documentSource.display(frame, url, waitForAnswer, waitForStart, lateAnsweringAllowed);
	if (waitForComplete) {
	    synchronized (waitLock) {
		try {
		    waitLock.wait(5 * 1000);
		} catch (InterruptedException e) {
		    return;
		}
	    }
	}
    }
    
    public void setBlockUrl(String sUrl) {
	if (sUrl != null) {
	    logDebug(" blockurl: " + sUrl);
	    blockedUrl = sUrl;
	} else {
	    logDebug(" unblockurl");
	    blockedUrl = "";
	}
    }
    
    public String getBlockUrl() {
	logDebug(" getblockurl: " + blockedUrl);
	return blockedUrl;
    }
    
    public void notifyWaiters(String url) {
	// The url argument is not used; every displayFrame waiting on waitLock is woken.
	synchronized (waitLock) {
	    waitLock.notifyAll();    
	}
    }
    
    public void onNavigate(String frame, String url) {

	// Local navigation is announced only if the frame's URL changed, transmitting is on, it is not
	// a session directory page, https is permitted, and a cached copy exists with a status below
	// 400.
	httpsActive = url.startsWith("https");
	if (!httpsActive) {
	    certPromptShown = false;
	}

	// Skip if the frame already shows this URL
	String currentFrameUrl = (String) frameUrls.get(frame);
	if (currentFrameUrl != null &&
	    currentFrameUrl.equals(url)) {
	    return;
	}
	
	// Verify that we want to export this data
	if (!transmitEnabled) {
	    return;
	}

	if (isSessionDirectoryUrl(url)) {
	    return;
	}

	if (httpsActive && !checkHttpsAllowed()) {
	    return;
	    
	}

	// Is the document saved in the cache?
	String cacheLookup = url;
	// The cache is keyed without the fragment, e.g. "p.html#top" looks up "p.html", while the
	// announced URL keeps its fragment.
	int bookmarkIndex = url.indexOf('#');
	if (bookmarkIndex != -1) {
	    cacheLookup = url.substring(0, bookmarkIndex);
	}
	CacheEntry2 entry = CacheManager2.get((Object) cacheLookup);
	if (entry == null) {
	    return;
	}
	else if (entry.statusCode >= 400) {
	    return;
	}
	
	// Fire off the frame selection
	displayUrl(frame, url);
	// Emptying frameUrls after announcing means the next navigation to the same URL in this frame
	// is announced again.
	frameUrls.clear();
    }

    private boolean checkHttpsAllowed() {
	// The https policy preference decides: "always" allows, "never" refuses and turns transmitting
	// off, and any other value asks once and keeps the answer until setTransmit or a non-https
	// navigation resets certPromptShown. A refusal at the prompt also turns transmitting off.
	if (prefs.getHttpsPolicy().equals("always")) {
	    return true;
	}
	else if (prefs.getHttpsPolicy().equals("never")) {
	    if (listener != null) {
		listener.setTransmitting(false);
	    }
	    return false;
	}
	else {
	    synchronized (answerLock) {
		if (!transmitEnabled) {
		    return false;
		}
		if (!certPromptShown) {
		    certPromptShown = true;
		    if (JOptionPane.showOptionDialog(getParentFrame(),
						     secureDocumentsMessage,
						     secureDocumentsHeader,
						     JOptionPane.YES_NO_OPTION,
						     JOptionPane.WARNING_MESSAGE,
						     null,
						     DialogOptions.buttons,
						     DialogOptions.buttons[0]) !=
			JOptionPane.YES_OPTION) {
			if (listener != null) {
			    listener.setTransmitting(false);
			}
			return false;
		    }
		}
		return true;
	    }
	}
    }

    public void setCacheEnabled(boolean enable) {
	cacheEnabled = enable;
    }

    public boolean isCacheEnabled() {
	return cacheEnabled;
    }

    public void displayUrl(String aFrameName, String aUrl) {	
	try {
	    // The top frame goes out as a plain display message and any other frame as
	    // display-subframe; send errors are printed, not thrown.
	    if (aFrameName.equals("_top")) {
		sendDisplay(aUrl, "mWeb");
	    } else {

		sendDisplaySubFrame(aFrameName, aUrl, "mWeb");		
	    }
	} catch (Exception e) {
	    System.err.println("WebMgr error sending display for " + aUrl + " <" + e + ">");
	    e.printStackTrace();
	}
    }
    
    public boolean sendFiles(String aDocumentUrl, boolean excludeSelf) {
	// Sends every related URL of the document, skipping the document itself when excludeSelf is
	// true; &= keeps false once any URL was missing from the cache, and an empty list returns
	// true.
	boolean tmp = true;
	String[] urls = frameDecoder.getRelatedUrls(aDocumentUrl);
	for (int i = 0 ; i < urls.length ; i++) {
	    if (!urls[i].equals(aDocumentUrl) || !excludeSelf) {
		tmp &= sendFile(urls[i]);
	    }
	}
	return tmp;
    }

    public boolean sendFile(String url) {

	// Only cached URLs are sent; the whole entry body is wrapped in a FileDistributor that writes
	// to distSink and queued for the sender, so this returns before any data goes out. It needs
	// startFileDistribution to have created sendQueue.
	CacheEntry2 cacheEntry = CacheManager2.get((Object) url);
	if (cacheEntry != null) {
	    
	    FileDistributor dist =
		new FileDistributor(cacheEntry.data, 0, cacheEntry.data.length,
				    url,
				    cacheEntry.mimeType,
				    90, distSink,
				    Integer.MIN_VALUE,
				    this, "filedist-send",
				    false,
				    Constants2.netOption);
	    
	    // The transfer is registered and the status shown only when a listener is set.
	    if (listener != null) {
		listener.addTransfer(dist.transfer);
		logStatus(Messages.format(distributionLabel, url));
	    }
	    
	    // Add the file to the send queue
	    sendQueue.put(dist);

	    return true;

	} else {
	    
	    return false;

	}
    }

    public void sendDisplay(String aUrl, String aProxyId) {
	
	if (transmitEnabled == true) {
	    logDebug("Sending display " + aUrl);
	    // onFrameLoaded clears both current timers and any pending request before the display goes
	    // out; answerPending then lets sendCurrentUrls use the ProxyServer's frames.
	    onFrameLoaded(aUrl, null, false);
	    cbAgent.send(DISPLAY_TYPE + ' ' + aUrl, aProxyId);
	    logStatus("Sending via CB: " + aUrl);
	    answerPending = true;
	}
	else {
	    // Clears the status line when not transmitting.
	    logStatus("");
	}
    }
    
    public void sendDisplaySubFrame(String aFrameName, String aUrl, String aProxyId) {
	// Null or empty frame names and URLs are dropped without a message.
	if (transmitEnabled &&
	    aFrameName != null &&
	    aFrameName.length() != 0 &&
	    aUrl != null &&
	    aUrl.length() != 0) {
	    cbAgent.send(DISPLAY_TYPE + "-subframe " + aFrameName + ' ' + aUrl, aProxyId);
	    answerPending = true;
	}
    }
    
    private void handleDisplayMessage(Message2 aMessage) {
		
	// The sender's instance and scope must be decimal integer strings; parseInt here and valueOf
	// in getSessionName throw NumberFormatException otherwise.
	sessionId = Integer.parseInt(aMessage.fromInstance);
	lastRequestTime = aMessage.timestamp;
	lastMessageTime = System.currentTimeMillis();
	
	String localSessionName = getSessionName(aMessage.fromScope);
	if (localSessionName == null) {
	    localSessionName = "";
	}
	
	// Subframe messages show one frame, filedist redistributes a file URL, chat shows the URL with
	// relay and a prompt after re-enabling the cache, and anything else shows a top-level URL.
	if ("display-subframe".equals(aMessage.command)) {
	    String subFrameName = aMessage.argument1;
	    String url = aMessage.argument2;
	    if (subFrameName != null && url != null) {
		browserDisplaySubFrame(subFrameName, url);		
		logStatus(((localSessionName != null) ? localSessionName : "") + " display : " + url);
	    }
	    
	} else if ("display-filedist".equals(aMessage.command)) {
	    FileDistributor2 distributor = new FileDistributor2();
	    String fileUrl = aMessage.argument1;
	    if (fileUrl != null) {
		distributor.distribute(fileUrl);
	    }
	    
	} else if ("display-chat".equals(aMessage.command)) {
	    String chatUrl = aMessage.argument1;
	    if (chatUrl != null) {
		setCacheEnabled(true);
		browserDisplayURL(chatUrl, true, false, true);
		logStatus("Chat display : " + chatUrl);
	    }
	    
	} else {
	    String url = aMessage.argument1;
	    if (url != null) {
		browserDisplayURL(url, false, true, false);
		// With isTimeCritical false this only cancels the timers and clears requestPending; it
		// does not display the URL again.
		onFrameLoaded(url, null, false);

		logStatus(localSessionName + " display : " + url);
	    }
	    
	}
    }
    
    private void handleCached(Object aEvent) {
	// An entry received from another member is stored in the shared cache and caching is switched
	// off, so content fetched locally afterwards is not sent back out by handleSessionData until
	// finish, resetState or a chat display turns it on again.
	if (aEvent instanceof CacheEntry2) {
	    CacheEntry2 entry = (CacheEntry2) aEvent;
	    if (entry.url != null) {
		setCacheEnabled(false);
		CacheManager2.put(entry.url, entry);
		logDebug(entry.url + " was put in cache (complete=" + entry.isComplete() + ")");
		if (listener != null) {
		    listener.cacheUpdated(entry);
		}
	    }
        }
    }
    
    private void handleSessionData(Object aEvent) {
	if (aEvent instanceof WebSession) {
	    WebSession s = (WebSession) aEvent;

	    logDebug("WebSessionSendData " + s.getRequestPath());
	    
	    // Create the cache entry and store it
	    int status = s.getStatusCode();
	    // Responses with a status of 200 or more, other than 401, are cached under the request
	    // path, error pages included; onNavigate later refuses to announce entries with a status
	    // of 400 or more.
	    if (status >= 200 && status != 401) {
		CacheEntry2 entry = new CacheEntry2(s.getBody(true), s.getRequestPath(), s.getCachedContentType());
		entry.statusCode = status;
		CacheManager2.put(entry.url, entry);
		
		// Sending also needs caching enabled, a URL outside the session directory and, for https,
		// the policy check, which may prompt.
		if (transmitEnabled) {
		    if (isCacheEnabled()) {
			if (isSessionDirectoryUrl(entry.url)) {
			    logDebug("ACCESSING LOCAL MSD , ABORTING DISTING ...");
			} else {
			    if (!entry.url.startsWith("https") || checkHttpsAllowed()) {
				sendFile(entry.url);
			    }
			}
		    }
		}
	    } else {
		logDebug("'" + s.getRequestPath() + "' not cached, code=" + status);
	    }
	}
    }
    
	
    // EventHandler
    public Object handleEvent(Object anInfo,
			      Object aType) {
	
	// Dispatches on the event type and always returns null.
	Object tmp = null;

	if (aType == DISPLAY_TYPE) {
	    handleDisplayMessage((Message2) anInfo);

	} else if ("filedist".equals(aType)) { // Cache entry created from received DISPLAY
	    handleCached(anInfo);
	    
	} else if ("filedist-send".equals(aType)) { // Distribution request ended
	    ;

	} else if ("websession-send".equals(aType)) { // Content received from website to be cached and exported
	    handleSessionData(anInfo);
	    
	} else if ("filedist-start".equals(aType)) { // Distribution of a single url to all participants 
	    // Queues the cached entry with "filedist-complete" as its event type, so completion
	    // reaches the branch below, which announces the URL as display-filedist.
	    CacheEntry2 entry = (CacheEntry2) anInfo;
	    FileDistributor dist =
		new FileDistributor(entry.data, 0, entry.data.length,
				    entry.url,
				    entry.mimeType,
				    90, distSink,
				    Integer.MIN_VALUE,
				    this, "filedist-complete",
				    false,
				    Constants2.netOption);
	    if (listener != null) {
		listener.addTransfer(dist.transfer);
		logStatus("Distributing " + entry.url);
	    }
	    sendQueue.put(dist);

	} else if ("filedist-complete".equals(aType)) { // Distribution finished: announce the distributed url
	    
	    String msdUrl = ((FileDistributor) anInfo).transfer.url;
	    
	    cbAgent.send(DISPLAY_TYPE + "-filedist " + msdUrl, "mWeb");
            
	} else if (aType == CURRENT_TYPE) { // Session sharing: To request helpee's current files and urls

	    sendCurrentUrls();
	    
	} else if (aType == CURRENT_ANSWER_TYPE) { // Session sharing: To receive helper's current files and urls

	    String frameName = ((Message2) anInfo).argument1;
	    if (frameName != null) {
		// Handled as if the frame had been loaded locally
		String url = ((Message2) anInfo).argument2;
		// argument1 is used as the loaded top URL and argument2 as the subframe pair list. Passing
		// true marks the load as time critical.
		onFrameLoaded(frameName, url, true);
	    }
	}
	else if (aType == REQUEST_TIMER_ID) {
	    // The query timer fired; requestPending stays true until an answer reaches onFrameLoaded,
	    // so startRequestTimer cannot arm a second query meanwhile.
	    if (requestTimer != null) {
		timerManager.cancel(requestTimer);
		requestTimer = null;
	    }
	    sendCurrent();
	}
	else if (aType == REPLY_TIMER_ID) {
	    // The reply timer fired: the frames saved in replyTargets are sent now.
	    if (replyTimer != null) {
		timerManager.cancel(replyTimer);
		replyTimer = null;
	    }
	    sendCurrentAnswer();
	}
	return tmp;
    }
    
    private String getSessionName(String aRemoteId) {
	Log tmp = null;
	// Looks up the display name of the RTP source whose id is the decimal scope string; returns
	// null when that source is unknown.
	Integer id = Integer.valueOf(aRemoteId);
	
	if (id != null) {
	    tmp = webSession.getSource(id);
	}
	if (tmp != null) {
	    return tmp.displayName;
	} else {
	    return null;
	}
    }
    
    public RtpSession getWebSession() {
	return webSession;
    }

    public CertificateVerifier getTrustManager() {
	return trustManager;
    }

    public static InetAddress resolveAddress(String aHostName)
	throws java.net.UnknownHostException {
	// Static entry point that goes through the most recently constructed manager, so an instance
	// must exist first.
	return instance.lookupAddress(aHostName);
    }

    /** Look up a host name address and cache for later lookups. */
    public InetAddress lookupAddress(String aHostName)
	throws java.net.UnknownHostException {

	// Resolution runs on every call; the cache only makes equal addresses return the first
	// InetAddress object stored, e.g. two lookups of one host yield the same instance.
	InetAddress tmp1 = InetAddress.getByName(aHostName);
	InetAddress tmp2 = (InetAddress) addressCache.get(tmp1);
	if (tmp2 == null) {
	    tmp2 = tmp1;
	    addressCache.put(tmp1, tmp2);
	}
	return tmp2;
    }

    /**
     * The TLS socket factory and verifier are shared by all instances and built once when the
     * class loads.
     */
    private static SSLSocketFactory sslSocketFactory = null;
    private static CertificateVerifier trustManager = null;
    static {
	try {
	    // Trust comes from the JRE's bundled cacerts file loaded with a null password; any failure
	    // is only printed and leaves both fields null.
	    SSLContext sslContext = SSLContext.getInstance("TLS");

	    KeyStore keyStore = KeyStore.getInstance("JKS");
	    FileInputStream cacertsIn = new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts"));
	    try {
		keyStore.load(cacertsIn, null);
	    } finally {
		cacertsIn.close();
	    }

	    trustManager = new CertificateVerifier(keyStore);

	    sslContext.init(null, new TrustManager[] { trustManager },
			    SecureRandomFactory.getSecureRandom());

	    sslSocketFactory = sslContext.getSocketFactory();
	    
	}
	catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public Socket openSocket(String aHostName, int port)
	throws java.io.IOException, java.net.UnknownHostException {

	InetAddress inetAddress = resolveAddress(aHostName);
	// Plain TCP connection to the cached address for the host.
	return new Socket(inetAddress, port);
    }

    public Socket openSslSocket(String aHostName, int port)
	throws java.io.IOException, java.net.UnknownHostException {

	InetAddress inetAddress = resolveAddress(aHostName);
	// Connects over TLS and blocks in verifyHandshake; on an I/O error the socket is removed from
	// pendingHandshakes and closed before the exception is rethrown.
	Socket socket = sslSocketFactory.createSocket(inetAddress, port);
	try {
	    verifyHandshake((SSLSocket) socket, aHostName);
	} catch (IOException ex) {
	    pendingHandshakes.removeElement(socket);
	    socket.close();
	    throw ex;
	}

	return socket;
    }

    public Socket wrapSslSocket(Socket aSocket, String aHostName, int aPort) 
	throws java.io.IOException, java.net.UnknownHostException {

	// Layers TLS over an already connected socket with autoClose true, so closing the TLS socket
	// also closes the underlying one, and verifies against the given host name.
	Socket socket = sslSocketFactory.createSocket(aSocket, aHostName, aPort, true);
	try {
	    verifyHandshake((SSLSocket) socket, aHostName);
	} catch (IOException ex) {
	    pendingHandshakes.removeElement(socket);
	    socket.close();
	    throw ex;
	}

	return socket;
    }

    /**
     * Sockets whose handshake has started but not yet been reported complete; verifyHandshake
     * waits on this vector, and handshakeCompleted removes entries and notifies.
     */
    private final Vector pendingHandshakes = new Vector();
    /**
     * The socket is added before the handshake starts, so a completion that arrives early still
     * finds it; a socket the verifier rejects is closed here rather than reported through an
     * exception.
     */
    private void verifyHandshake(SSLSocket aSocket, String aHostName)
	throws java.io.IOException {

	pendingHandshakes.addElement(aSocket);
	aSocket.addHandshakeCompletedListener(instance);
	// An IOException from startHandshake goes to the callers, which remove the socket from
	// pendingHandshakes and close it.
	aSocket.startHandshake();

	synchronized (pendingHandshakes) {
	    // Interrupts are ignored and the wait resumes, so only a completed handshake ends this
	    // loop.
	    while (pendingHandshakes.contains(aSocket)) {
		try {
		    pendingHandshakes.wait();
		}
		catch (InterruptedException iex) {
		    // Ignore
		}
	    }
	}

	aSocket.removeHandshakeCompletedListener(instance);

	java.security.cert.Certificate[] peerCerts = aSocket.getSession().getPeerCertificates();
	boolean verified = trustManager.verify(peerCerts, aHostName);
	
	if (!verified) {
	    aSocket.close();
	}
    }

    /**
     * Called by the TLS layer when a handshake finishes; notifyAll wakes every waiting verifier,
     * and each one checks whether its own socket is gone.
     */
    public void handshakeCompleted(HandshakeCompletedEvent anEvent) {
	synchronized (pendingHandshakes) {
	    pendingHandshakes.remove(anEvent.getSocket());
	    pendingHandshakes.notifyAll();
	}
    }

    /**
     * Shows one yes/no dialog per problem type, in order, and returns false at the first refusal;
     * returns true only when every problem was accepted or there were none.
     */
    public boolean showCertificateWarnings(CertificateProblem aProblem) {
	X509Certificate cert = aProblem.getCertificate();
	String hostName = aProblem.getHostName();

	String message = null;
	String messageHeader = null;
	Vector substitutes = new Vector();

	// The host name, when known, is placeholder 0; the list is shared across problems, so items
	// added for one problem stay in place for the next.
	if (hostName != null) {
	    substitutes.add(hostName);
	}
	
	int[] problemTypes = aProblem.getProblemTypes();
	for (int i = 0 ; i < problemTypes.length ; i++) {

	    switch (problemTypes[i]) {
	    // Problem codes are powers of two and each array entry is matched exactly, so any other
	    // value falls to the default message.
	    case 1: // expired
	    {
		substitutes.add(Messages.formatDate(cert.getNotAfter(), 2, 2));
		messageHeader = certExpiredHeader;
		message = Messages.format(certExpiredMessage, substitutes);
		break;
	    }
	    case 2: // not yet valid
	    {
		substitutes.add(Messages.formatDate(cert.getNotBefore(), 2, 2));
		messageHeader = notValidDateHeader;
		message = Messages.format(notValidDateMessage, substitutes);
		break;
	    }
	    case 4: // CA not trusted
	    {
		messageHeader = untrustedCaHeader;
		String errMsgPart1 = Messages.format(untrustedCaPart1Message, substitutes);
		Principal issuer = cert.getIssuerDN();
		StringBuffer buf = new StringBuffer();
		// Splits the issuer name on commas and equals signs and keeps every second token, one per
		// line: "CN=Root, O=Org" becomes "  Root\n  Org\n".
		StringTokenizer st = new StringTokenizer(issuer.getName(), ",=");
		String tmpString;
		while (st.hasMoreTokens()) {
		    tmpString = st.nextToken();
		    if (st.hasMoreTokens()) {
			buf.append("  ").append(st.nextToken().trim());
		    }
		    buf.append('\n');
		}
		String errMsgPart2 = errMsgPart1 + "\n" + buf.toString();
		message = errMsgPart2 + untrustedCaPart2Message;
		break;
	    }
	    case 8: // verification failed
	    {
		messageHeader = certVerifyFailedHeader;
		message = Messages.format(certVerifyFailedMessage, substitutes);
		break;
	    }
	    case 32: // host name does not match
	    {
		String issuee = "unknown";
		Principal subject = cert.getSubjectDN();
		// Takes the value after the first CN key, lower-cased, e.g. "CN=Host.A, O=X" gives
		// "host.a"; it stays "unknown" when no CN is found.
		StringTokenizer commaTokens = new StringTokenizer(subject.getName(), ",=");
		String tmpToken;
		while (commaTokens.hasMoreTokens()) {
		    tmpToken = commaTokens.nextToken();
		    if (tmpToken.trim().equals("CN")) {
			if (commaTokens.hasMoreTokens()) {
			    issuee = commaTokens.nextToken().trim().toLowerCase();
			}
			break;
		    }
		}

		substitutes.add(issuee);
		messageHeader = hostMismatchHeader;
		message = Messages.format(hostMismatchMessage, substitutes);
		break;
	    }
	    default:
	    {
		messageHeader = certErrorHeader;
		message = certParseErrorMessage;
	    }
	    }

	    // Every message has the continue question appended, and the dialog defaults to the no
	    // button.
	    int response =
		JOptionPane.showOptionDialog(getParentFrame(),
					     message + continueCertErrorMessage,
					     messageHeader,
					     JOptionPane.YES_NO_OPTION,
					     JOptionPane.WARNING_MESSAGE,
					     null,
					     buttonNames,
					     buttonNames[1]);

	    if (response != JOptionPane.YES_OPTION) {
		return false;
	    }
	}
	
	// The certificate is accepted if the user has no objections to any of its problems.
	return true;
    }
    
} // End class
