/*
 * Runs a SIP user agent on top of a SipStackManager: the constructor reads properties for bind
 * address, NAT, outbound proxy, identity and registration, starts the stack and can block until
 * registration succeeds. Outgoing calls go createCall to SdpUtils.createSdp to makeCall to
 * establishCall, while incoming calls arrive through onCallReceived and are answered in
 * handleAlerting. Stack callbacks drive the call life cycle: onCallStateChanged builds the session
 * description and joins the call, and onCallDisconnected removes it from activeCalls and returns
 * its RTP port pairs. The static instance holds the last agent built with SIP enabled, which
 * terminate and terminateAllCalls act on. stopIfIdle and the shared timer, which calls
 * handleEvent, unregister and stop the stack once no calls remain.
 */
package unnamed;

import java.awt.Component;
import java.io.FileInputStream;
import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.swing.JOptionPane;

public class SipAgent implements SipEventListener, SipCallListener,
        SipRegistrationListener, EventHandler, SipErrorListener {
	public static final int defaultPort = 5060;
	public static final String userAgentName = "Conference Suite 3.5";
	public static final String viaRtpProxyKey = "sip_call_via_rtpproxy";
	public static final String fromPortalKey = "sip_call_from_portal";
	public static final String portalSidKey = "sip_portal_sid";
	public static final String ringTone = "ring.wav";

	public static final boolean debugByDefault = false;
	public static final boolean sipEnabled = true;

	/**
	 * Set by every constructor that gets past the feature-flag check, so the most recently built
	 * agent wins; main declares a local of the same name that shadows it.
	 */
	public static SipAgent instance;

	public CallHandler listener;
	public String identity = null;
	public int localPort;
	public String serverName;
	public String userName;
	public String hostAddress;
	public String serverHost;
	public String proxyHost;
	/**
	 * Written under registrationLock by onRegistered and onUnregistered; the constructor waits on
	 * that lock during synchronous registration.
	 */
	public boolean registered = false;
	public Object registrationLock;
	public FileInputStream fileStream;

	private static Hashtable callTable;
	private static SipProvider sipProvider;
	private static SipStack sipStack;
	private static long startTime;
	private static long stopTime;

	private static boolean debugEnabled = false;
	private static boolean debugInitialized = false;
	public SipStackManager sipStackManager;
	public static Properties defaultProperties;
	private CredentialManager eventListener;
	private AddressFactory addressFactory = null;
	private HeaderFactory headerFactory = null;
	private MessageFactory messageFactory = null;
	private String sessionTag = null;
	private IncomingCall unusedCall = null;
	private boolean unusedEnabled;
	/**
	 * Holds only calls joined through the non-hold branch of onCallStateChanged; entries leave
	 * through onCallDisconnected or endAllCalls.
	 */
	private Vector activeCalls;
	/**
	 * natEnabled, natDataPort and natPublicIp are set together, and only when the public IP, SIP
	 * port and data port properties are all present and parse.
	 */
	private boolean natEnabled = false;
	private int natDataPort;
	private String natPublicIp;
	/**
	 * May be null, in which case releaseMedia does nothing and reservePort always returns true.
	 */
	private PortManager rtpProxy;

	/**
	 * Handle returned by SharedTimer; non-null while a stop check is pending, and accessed only in
	 * the synchronized schedule and cancel methods.
	 */
	private Object stopTask;
	private String bindAddress;

	private int unusedInt;
	private int unusedValue;

	public static void terminate() {
		if (isDebug()) {
			System.out.println("Jainsipagent terminating");
		}
		if (instance != null) {
			instance.unregister();
			instance.endAllCalls();
		}
	}

	public static void terminateAllCalls() {
		if (isDebug()) {
			System.out.println("Jainsipagent terminating all calls");
		}
		if (instance != null) {
			instance.endAllCalls();
		}
	}

	public static SipAgent getInstance() {
		return instance;
	}

	/**
	 * Reads the system property once, on first use; after setDebug has run, the property is never
	 * consulted.
	 */
	public static boolean isDebug() {
		if (!debugInitialized) {
			debugInitialized = true;
			if (System.getProperty("mstar.sipagent.debug") != null) {
				debugEnabled = true;
				System.err.println("JainSipAgent debug enabled");
			}
			else {
				debugEnabled = debugByDefault;
			}
		}
		return debugEnabled;
	}

	public static void setDebug(boolean flag) {
		debugInitialized = true;
		debugEnabled = flag;
	}

	/**
	 * Constructors chain down to the three-argument form; the Properties-only form passes a null
	 * CallHandler, and the handler-only form uses getDefaultProperties.
	 */
	public SipAgent(Properties properties) throws SipAgentException {
		this(null, properties);
	}

	public SipAgent(CallHandler _listener) throws SipAgentException {
		this(_listener, getDefaultProperties());
	}

	public SipAgent(CallHandler _listener, Properties properties)
			throws SipAgentException {
		this(_listener, properties, null);
	}

	public SipAgent(
			CallHandler _listener
			, Properties properties
			, PortManager _rtpProxy) throws SipAgentException {
		// With SIP disabled the constructor returns before creating the stack manager, the call
		// vector or the lock, and without setting instance, so the other methods expect an agent
		// built while the flag was on.
		if (!FeatureFlags.isSipEnabled()) {
			return;
		}
		rtpProxy = _rtpProxy;
		sipStackManager = new SipStackManager();

		listener = _listener;
		instance = this;
		activeCalls = new Vector();
		registrationLock = new Object();
		String s = properties.getProperty("prineto.sip.bindaddress");
		// An absent or wildcard bind address is replaced by the local host address, so the stack
		// always gets a concrete interface.
		if (s == null || "0.0.0.0".equals(s)) {
			bindAddress = HostInfo.getLocalHostAddress();
		}
		else {
			bindAddress = s;
		}
		sipStackManager.setBindAddress(bindAddress);

		s = properties.getProperty("prineto.sip.nat");
		// Uses startsWith, so any value beginning with "true" turns on the NAT branch.
		if (s != null && s.startsWith("true")) {
			s = properties.getProperty("prineto.sip.publicnatip");
			if (s == null) {
				System.err.println("NAT enabled but no public IP information.");
				System.err.println("Please set prineto.sip.publicnatip=");
			}
			String s1 = properties.getProperty("prineto.sip.publicnatport");
			// -1 marks a port that is missing or failed to parse; the check further down tests for
			// it.
			int portSip = -1;
			if (s1 != null) {
				try {
					portSip = new Integer(s1).intValue();
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			else {
				System.err.println("NAT enabled but no public port information");
				System.err.println("Please set prineto.sip.publicnatport=");
			}
			s1 = properties.getProperty("prineto.sip.publicnatdataport");
			int portData = -1;
			if (s1 != null) {
				try {
					portData = new Integer(s1).intValue();
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			else {
				System.err.println("NAT enabled but no public port information");
				System.err.println("Please set prineto.sip.publicnatdataport=");
			}
			s1 = properties.getProperty("prineto.sip.publicnatdataportlast");
			int portDataLast = -1;
			if (s1 != null) {
				try {
					portDataLast = new Integer(s1).intValue();
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			if (portDataLast == -1) {
				// Without an explicit last data port the range covers a single pair, for example
				// first port 40000 gives last port 40001.
				portDataLast = portData + 1;
			}

			// NAT is configured only when all three values are usable; otherwise the warnings
			// above are printed and the agent stays in non-NAT mode. A PortManager is created here
			// only when the caller did not pass one.
			if (s != null && portData != -1 && portSip != -1) {
				sipStackManager.setNatEnabled(true);
				sipStackManager.setPublicPort(portSip);
				sipStackManager.setPublicAddress(s);
				natEnabled = true;
				natPublicIp = s;
				natDataPort = portData;

				if (_rtpProxy == null) {
					rtpProxy = new PortManager(portData, portDataLast);
				}

				if (isDebug()) {
					System.err.println("NAT enabled: " + s + " " + portSip + " " + portData + ":" + portDataLast);
				}
			}
		}

		s = properties.getProperty("prineto.sip.proxy");
		if (s != null && s.length() > 0) {
			// Normalises the proxy into host:port/transport, for example "sip:Host:5070/TCP"
			// becomes "host:5070/tcp" and "host" becomes "host:5060/UDP". Because of the
			// lowercasing, a given transport ends up lower case while the default stays upper
			// case.
			String s2 = s.toLowerCase();
			if (s2.startsWith("sip:"))
				s2 = s2.substring(4);
			String s4 = "UDP";
			int index = s2.indexOf("/");
			// The index > 0 test means a separator in the first position is not treated as a
			// transport or port delimiter.
			if (index > 0) {
				s4 = s2.substring(index + 1);
				s2 = s2.substring(0, index);
			}
			String s5 = Integer.toString(5060);
			index = s2.indexOf(":");
			if (index > 0) {
				s5 = s2.substring(index + 1);
				s2 = s2.substring(0, index);
			}
			sipStackManager.setOutboundProxy(s2 + ":" + s5 + "/" + s4);
		}

		// Added before start so this agent receives the stack's events, including the onRegistered
		// callback that the synchronous registration below waits for.
		sipStackManager.addListener(this);
		try {
			sipStackManager.start();
		}
		catch (SipAgentException xpt) {
			System.err
					.println("An exception occurred while initializing communication stack!\n"
							+ "You won't be able to send or receive calls.\n"
							+ xpt);
			// The exception is logged and rethrown, so the constructor fails and no usable agent
			// results.
			throw xpt;
		}
		boolean flag = false;
		s = properties.getProperty("prineto.sip.register");
		if (s != null && s.equals("true"))
			flag = true;
		// The port comes from the stack's actual listening point rather than from a property.
		localPort = sipStackManager.getListeningPoint().getPort();
		userName = System.getProperty("user.name");
		// The prineto.user.name fallback is cut at its first space, for example "first last" gives
		// "first"; "unknown" is used when both sources are empty.
		if (userName == null || userName.length() == 0) {
			userName = properties.getProperty("prineto.user.name");
			if (userName == null || userName.length() == 0)
				userName = "unknown";
			else {
				int spaceIndex = userName.indexOf(" ");
				if (spaceIndex > -1) {
					userName = userName.substring(0, spaceIndex);
				}
			}
		}
		sipStackManager.setUserName(userName);
		hostAddress = bindAddress;
		if (isDebug()) {
			if (localPort != SipStackManager.DEFAULT_PORT)
				System.err.println(">>>>> Direct SIPURL: " + userName + "@" + hostAddress + ":" + localPort + " <<<<<");
			else
				System.err.println(">>>>> Direct SIPURL: " + userName + "@" + hostAddress + " <<<<<");
		}
		eventListener = new CredentialManager(this, properties);
		sipStackManager.setCredentialManager(eventListener);
		serverHost = properties.getProperty("prineto.sip.server");
		if (serverHost != null && serverHost.startsWith("sip:")) {
			serverHost = serverHost.substring(4);
		}

		if (isDebug()) {
			System.err.println("sipserver: " + serverHost);
		}
		identity = properties.getProperty("prineto.sip.identity");
		// Builds the registration identity: it defaults to user@bindAddress, any "sip:" prefix is
		// dropped regardless of case, and a bare user gets "@" plus serverHost appended.
		if (identity == null || identity.length() < 1)
			identity = userName + "@" + hostAddress;
		if (identity.toLowerCase().startsWith("sip:"))
			identity = identity.substring(4);
		if (identity.indexOf("@") < 0) {
			identity = identity + "@" + serverHost;
		}
		// makeCall uses proxyHost to complete called parties that have no host part.
		proxyHost = serverHost;
		sipStackManager.setIdentity(identity);
		if (isDebug()) {
			System.out.println("registername: " + identity);
		}
		// Synchronous registration waits up to 10 s for onRegistered to notify, then sleeps
		// another 2.5 s. registered is checked only after both, so a registration that completes
		// during the sleep still counts; otherwise the stack is stopped and construction fails.
		if (flag) {
			sipStackManager.register(serverHost);
			synchronized (registrationLock) {
				if (isDebug()) {
					System.out.println("synchronous register enabled.");
				}
				try {
					registrationLock.wait(10000L);
				}
				catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (isDebug()) {
					System.out.println("synchronous register completed: " + registered);
				}
			}
			try {
				Thread.sleep(2500);
			}
			catch (Exception e) {
			}
			if (!registered) {
				stop();
				throw new SipAgentException("Failed to register.");
			}
		}
	}

	/**
	 * Built once and cached, copying only the listed keys that the PreferenceStore has set; later
	 * preference changes are not picked up.
	 */
	public static Properties getDefaultProperties() {
		if (defaultProperties == null) {
			Properties properties = new Properties();
			String as[] = {"prineto.sip.nat", "prineto.sip.publicnatip", "prineto.sip.publicnatport", "prineto.sip.publicnatdataport",
					"prineto.sip.register", "prineto.sip.server", "prineto.sip.identity", "prineto.sip.credentials"};
			PreferenceStore preferenceStore = PreferenceStore.getInstance();
			for (int i = 0; i < as.length; i++) {
				if (preferenceStore.hasSetting(as[i])) {
					properties.setProperty(as[i], preferenceStore.getSetting(as[i]));
				}
			}
			defaultProperties = properties;
		}
		return defaultProperties;
	}

	/**
	 * Returns false without contacting the stack when not registered, and also when unregistration
	 * throws; stopIfIdle reads false as "stop now".
	 */
	public boolean unregister() {
		if (isDebug()) {
			System.out.println("Unregister called");
		}
		if (registered) {
			try {
				return sipStackManager.unregister();
			}
			catch (SipAgentException xpt) {
				xpt.printStackTrace();
				return false;
			}
		}
		else {
			return false;
		}
	}

	public void inviteWithUi(Component parentComponent, SessionDescription sdp, boolean allUi) {
		boolean audio = true;
		boolean other = false;

		SessionDescription callerSdp = null;
		if (natEnabled) {
			callerSdp = SdpUtils.createSdp(sdp, allUi, audio, other, natPublicIp, rtpProxy, bindAddress);
		}
		else {
			callerSdp = SdpUtils.createSdp(sdp, allUi, audio, other,
					null, rtpProxy, bindAddress);
		}

		SessionDescription[] sdps;
		if (allUi) {
			sdps = new SessionDescription[1];
			sdps[0] = callerSdp;
		}
		else {
			sdps = new SessionDescription[sdp != null ? 2 : 1];
			sdps[0] = callerSdp;
			if (sdp != null) {
				sdps[1] = sdp;
			}
		}
		System.err.println("UI based invite disabled for now");
	}

	/**
	 * Passes the public NAT address to createSdp only in NAT mode. Note that makeCall takes from
	 * before the called party, which is the reverse of this method's argument order.
	 */
	public IncomingCall createCall(SessionDescription sdp
			, boolean audio
			, boolean video
			, boolean other
			, String to
			, String from) {
		SessionDescription callerSdp = null;
		if (natEnabled) {
			callerSdp = SdpUtils.createSdp(sdp, audio, video, other
					, natPublicIp, rtpProxy, bindAddress);
		}
		else {
			callerSdp = SdpUtils.createSdp(
					sdp, audio, video, other
					, null, rtpProxy, bindAddress);
		}

		return makeCall(from, to, callerSdp);
	}

	public IncomingCall makeCall(String from, String calledParty,
			SessionDescription sdp) {
		return makeCall(from, calledParty, sdp, false);
	}

	/**
	 * A called party without "@" is completed with proxyHost, so "1000" becomes "1000@" plus
	 * proxyHost. It returns null when the stack fails to establish the call. The listener is
	 * attached so that state changes reach onCallStateChanged.
	 */
	public IncomingCall makeCall(String from, String calledParty,
			SessionDescription sdp, boolean reInvite) {
		IncomingCall call = null;
		try {
			if (calledParty.indexOf("@") < 0) {
				calledParty = calledParty + "@" + proxyHost;
			}
			if (isDebug()) {
				System.err.println("Making call to: " + calledParty);
			}
			// User info is added only for SDPs marked as going through the RTP proxy.
			if (SdpUtils.isViaRtpProxy(sdp)) {
				sdp = SdpUtils.addUserInfo(calledParty, sdp);
			}
			call = sipStackManager.establishCall(calledParty, sdp.toString());
			call.addCallListener(this);
			return call;
		}
		catch (SipAgentException xpt) {
			xpt.printStackTrace();
			return null;
		}
	}

	/**
	 * A localPort of -1 is reported as not accepting calls; the default port is left out of the
	 * shown URI.
	 */
	public void showStatus(Component parentComponent) {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("Identity: <sip:" + userName + "@" + hostAddress);
		if (localPort == -1) {
			stringbuffer.append(">\n");
			stringbuffer.append("Not accepting calls.\n");
		}
		else {
			if (localPort != SipStackManager.DEFAULT_PORT)
				stringbuffer.append(":" + localPort);
			stringbuffer.append(">\n");
			stringbuffer.append("Accepting calls on port: " + localPort + "\n");
		}
		if (registered) {
			stringbuffer.append("Registered as <sip:" + identity + ">\n");
		}
		else {
			stringbuffer.append("Not registered.\n");
		}
		if (activeCalls.size() > 0) {
			stringbuffer.append("In call with: ");
			if (activeCalls.size() > 1) {
				stringbuffer.append("\n");
			}
			for (Enumeration enumeration = activeCalls.elements(); enumeration.hasMoreElements();) {
				IncomingCall call = (IncomingCall) enumeration.nextElement();
				stringbuffer.append(call.getDisplayName() + " <" + call.getRemoteAddress() + ">\n");
			}
		}
		else {
			stringbuffer.append("Not in call.\n");
		}
		JOptionPane.showMessageDialog(parentComponent, stringbuffer.toString(), "SIP Status", JOptionPane.INFORMATION_MESSAGE);
	}

	public void joinCall(IncomingCall call) {
		SessionDescription sdp;

		sdp = call.getSessionDescription();

		if (0 == 0) {
			call.setRinging(false);
			call.getHandler().joinSIPSession(sdp, call);
		}

	}

	public void endAllCalls() {
		// iterate over a copy, the calls are removed from the vector inside the loop
		for (Enumeration en = ((Vector) activeCalls.clone()).elements(); en.hasMoreElements();) {
			IncomingCall _call = (IncomingCall) en.nextElement();
			try {
				sipStackManager.endCall(_call.getKey());
			}
			catch (SipAgentException xpt) {
				xpt.printStackTrace();
			}
			activeCalls.remove(_call);
		}
		// Clears the CallTracker too, so no tracked call ids remain after a full shutdown of
		// calls.
		if (CallTracker.getInstance() != null) {
			CallTracker.getInstance().clear();
		}
	}

	public String getContactAddress() {
		return identity + ":" + localPort;
	}

	public HeaderFactory getHeaderFactory() {
		return headerFactory;
	}

	/**
	 * Unlike hangUpCall, this neither checks nor sets the terminated flag before ending the call.
	 */
	public void dropCall(IncomingCall call) {
		try {
			sipStackManager.endCall(call.getKey());
		}
		catch (SipAgentException xpt) {
			xpt.printStackTrace();
		}
	}

	/**
	 * Accepts a ringing call only when it is in state 2, which the debug message calls ALERTING.
	 * The remote SDP is rewritten into an answer; a null result means no offered type is
	 * supported, so the user is told and the call is ended. A ProtocolException while rewriting
	 * also ends the call.
	 */
	public void handleAlerting(IncomingCall incomingcall, boolean flag) {
		if (incomingcall.getState() != 2) {
			if (isDebug()) {
				System.err.println("Call not in ALERTING state!!");
			}
			new Exception().printStackTrace();
			return;
		}

		SessionDescription returnSdp = null;
		try {
			returnSdp = SdpUtils.rewriteSdp(incomingcall.getRemoteSdp(), userName, hostAddress);
			if (returnSdp == null) {
				JOptionPane.showMessageDialog(
						incomingcall.getHandler().getSIPParentComponent(),
						"We don't support any of the types in the invitation.\nTerminating call.",
						"Call Status", JOptionPane.ERROR_MESSAGE);
				try {
					sipStackManager.endCall(incomingcall.getKey());
				}
				catch (SipAgentException xpt) {
					xpt.printStackTrace();
				}
				return;
			}
		}
		catch (ProtocolException xpt) {
			xpt.printStackTrace();
			try {
				sipStackManager.endCall(incomingcall.getKey());
			}
			catch (SipAgentException xpt2) {
				xpt2.printStackTrace();
			}
			return;
		}
		try {
			sipStackManager.answerCall(incomingcall.getKey(), returnSdp.toString());
		}
		catch (SipAgentException xpt) {
			xpt.printStackTrace();
		}
	}

	/**
	 * Falls back to DisplayNameStore, which onCallDisconnected fills, so a name is still available
	 * after the stack has dropped the call.
	 */
	public String getCallName(CallKey callkey) {
		IncomingCall call = sipStackManager.findCall(callkey);
		if (call != null) {
			return call.getDisplayName();
		}
		return DisplayNameStore.getInstance().getName(callkey);
	}

	public IncomingCall findCall(CallKey callkey) {
		return sipStackManager.findCall(callkey);
	}

	public IncomingCall[] getCalls() {
		return sipStackManager.getCalls();
	}

	public void hangUpCall(CallKey callkey) {
		IncomingCall call = findCall(callkey);
		try {
			if (call == null || call.isTerminated()) {
				return;
			}
			// The call is marked terminated before endCall, so repeated hang-ups of the same key
			// return early.
			call.setTerminated();
			sipStackManager.endCall(callkey);
		}
		catch (SipAgentException xpt) {
			xpt.printStackTrace();
		}
	}

	private static int callCount = 0;
	private static int threadCount = 1;
	private static boolean unusedFlag = false;

	/**
	 * With no calls, it tries to unregister. If unregister returns false (not registered, or it
	 * failed), the stack is stopped at once. If it returns true, a timed recheck is scheduled, and
	 * once onUnregistered has cleared registered, that recheck stops the stack. A single
	 * disconnected call also schedules a recheck; any other call set cancels a pending one.
	 */
	public void stopIfIdle() {
		boolean flag = false;
		if (isDebug()) {
			System.err.println("JainSipAgent.stopIfIdle: " + getCalls().length);
		}
		IncomingCall[] calls = getCalls();
		if (calls.length == 0) {
			flag = unregister();
			if (!flag) {
				stop();
			}
		}
		else if (calls.length == 1 && IncomingCall.isDisconnected(calls[0].getState())) {
			flag = true;
		}
		if (flag) {
			scheduleStop();
		}
		else {
			cancelScheduledStop();
		}
	}

	/**
	 * After stopping, an agent whose stack still reports activity is handed to AgentRegistry.
	 */
	public void stop() {
		if (isDebug()) {
			System.err.println("JainSipAgent.stop");
		}
		try {
			sipStackManager.stop();
		}
		catch (SipAgentException xpt) {
			if (isDebug()) {
				xpt.printStackTrace();
			}
		}
		if (!isIdle()) {
			AgentRegistry.getInstance().add(this);
		}
	}

	public boolean isIdle() {
		return sipStackManager.isIdle();
	}

	public boolean isAccepting() {
		return true;
	}

	private synchronized void scheduleStop() {
		// At most one stop task is pending at a time; this object is passed to the timer as the
		// EventHandler, so the timer calls handleEvent.
		if (stopTask == null) {
			stopTask = SharedTimer.getInstance().schedule(this, null, 500, true);
		}
	}

	private synchronized void cancelScheduledStop() {
		if (stopTask != null) {
			SharedTimer.getInstance().cancel(stopTask);
			stopTask = null;
		}
	}

	@Override
	public Object handleEvent(Object o, Object o1) {
		stopIfIdle();
		return null;
	}

	@Override
	public void onCallReceived(IncomingCallEvent incomingcallevent) {
		if (isDebug()) {
			System.err.println("CallReceived");
		}
		IncomingCall call = incomingcallevent.getCall();
		// The prompt receives this agent so that the user's answer can come back to it, for
		// example through handleAlerting.
		new IncomingCallPrompt(call, call.getHandler()
				.getSIPParentComponent(), this);
		call.addCallListener(this);
	}

	@Override
	public void onCallRejected(CallRejectedEvent callrejectedevent) {
		callrejectedevent.getReason();
		callrejectedevent.getDetails();
		if (isDebug()) {
			System.err
					.println("An incoming call was rejected!\n" + callrejectedevent.getReason() + "\n" + callrejectedevent.getDetails());
		}
	}

	@Override
	public void onCallDeclined(CallRejectedEvent callrejectedevent) {
		callrejectedevent.getReason();
		callrejectedevent.getDetails();
		if (isDebug()) {
			System.err.println("The calling party rejected your call!\n" + callrejectedevent.getReason() + "\n" + callrejectedevent.getDetails());
		}
	}

	@Override
	public void onMessage(MessageEvent messageevent) {
		String s1 = messageevent.getAddress();
		String s2 = messageevent.getFrom();
		String s3 = messageevent.getBody();
		if (isDebug()) {
			System.err.println("Incoming MESSAGE\nYou received a MESSAGE\nFrom:    " + s2 + "\n" + "Address: " + s1 + "\n" + "Message: " + s3 + "\n");
		}
	}

	@Override
	public void onRegistered(RegistrationEvent registrationevent) {
		if (isDebug()) {
			System.err.println("We are registered. " + registrationevent.getRegistrationAddress());
		}
		// Setting the flag and notifying under the lock wakes the constructor's timed wait.
		synchronized (registrationLock) {
			registered = true;
			registrationLock.notify();
		}
	}

	@Override
	public void onRegistering(RegistrationEvent registrationevent) {
		if (isDebug()) {
			System.err.println("We are registering. " + registrationevent.getRegistrationAddress());
		}
	}

	@Override
	public void onUnregistered(RegistrationEvent registrationevent) {
		if (isDebug()) {
			System.err.println("We are unregistered. " + registrationevent.getRegistrationAddress());
		}
		synchronized (registrationLock) {
			registered = false;
		}
	}

	@Override
	public void onUnknownMessage(UnknownMessageEvent unknownmessageevent) {
		if (isDebug()) {
			System.err
					.println("*********************************\nUnknown Communications Message\nSipManager didn't know how to handle the message " + unknownmessageevent.getSummary() + "\n"
							+ "in the current context!\n" + unknownmessageevent.getSourceText());
		}
	}

	@Override
	public void onError(ErrorEvent errorevent) {
		if (isDebug()) {
			System.err.println("SipManager encountered the following error\n" + errorevent.getError().getMessage() + "\n" + errorevent.getError());
		}
	}

	@Override
	public void onCallStateChanged(CallStateEvent callstateevent) {
		IncomingCall c_call = callstateevent.getCall();
		// Disconnection is handled before any other state check, so a disconnected call never
		// reaches the join logic below.
		if (IncomingCall.isDisconnected(callstateevent.getState())) {
			onCallDisconnected(c_call);
			return;
		}

		// In state 3 the local and remote SDPs are parsed. When the local SDP is on hold, the call
		// is joined using the remote SDP for incoming calls that have one, and the local SDP
		// otherwise, and it is not added to activeCalls. Otherwise the two SDPs are merged, or the
		// local one is used alone, and the call is joined and tracked. Any parse or join exception
		// is logged and dropped.
		if (callstateevent.getState() == 3) {
			if (isDebug()) {
				System.err.println("Joining call.\n" + c_call.getRemoteSdp());
			}
			try {
				String s1 = c_call.getLocalSdp();
				String s2 = c_call.getRemoteSdp();
				boolean outgoing = !c_call.isIncoming();
				SessionDescription sdp1 = new SessionDescription(s1);
				SessionDescription sdp2 = null;
				if (s2 != null) {
					sdp2 = new SessionDescription(s2);
				}
				if (sdp1.isOnHold()) {
					if (!outgoing && sdp2 != null) {
						c_call.setSessionDescription(sdp2);
						joinCall(c_call);
					}
					else {
						c_call.setSessionDescription(sdp1);
						joinCall(c_call);
					}
				}
				else {
					SessionDescription mergedSdp = null;
					if (sdp2 == null) {
						mergedSdp = sdp1;
					}
					else {
						mergedSdp = SdpUtils.mergeSdp(sdp1, sdp2);
					}
					if (isDebug()) {
						System.err.println("Merged: " + mergedSdp);
					}
					c_call.setSessionDescription(mergedSdp);
					joinCall(c_call);
					activeCalls.add(c_call);
				}
			}
			catch (Exception xpt) {
				xpt.printStackTrace();
			}
		}
	}

	/**
	 * The order of steps matters: the call is marked terminated, its display name is saved for
	 * getCallName, and it is removed from activeCalls. Its ports are released, then either the
	 * handler ends a joined session or the call id is dropped from CallTracker, and only after
	 * that is the call id cleared.
	 */
	public void onCallDisconnected(IncomingCall c_call) {
		if (isDebug()) {
			System.err.println("CallDisconnected");
		}
		c_call.setTerminated();
		if (DisplayNameStore.getInstance().getName(c_call.getKey()) == null) {
			DisplayNameStore.getInstance().putName(c_call.getKey(), c_call.getDisplayName());
		}
		activeCalls.remove(c_call);

		releaseMedia(c_call);

		if (c_call.isSessionJoined()) {
			c_call.getHandler().endCall(c_call);
		}
		else {
			Object callId = c_call.getCallId();
			if (callId != null) {
				if (CallTracker.getInstance() != null) {
					CallTracker.getInstance().remove(callId);
				}
			}
		}
		c_call.setCallId(null);

		// When the call demands ending everything, the handler is told exactly once (here only if
		// it was not already told above) before every remaining call is ended.
		if (c_call.shouldEndAllCalls()) {
			if (!c_call.isSessionJoined()) {
				c_call.getHandler().endCall(c_call);
			}
			endAllCalls();
		}
	}

	/**
	 * Uses the stored session description, or else parses the remote SDP for incoming calls and
	 * the local SDP for outgoing ones; the port pair of each media line is returned to the
	 * PortManager.
	 */
	public void releaseMedia(IncomingCall c_call) {
		if (rtpProxy == null || c_call == null) {
			return;
		}
		SessionDescription sdp = c_call.getSessionDescription();
		if (sdp == null) {
			try {
				if (c_call.isIncoming()) {
					sdp = new SessionDescription(c_call.getRemoteSdp());
				}
				else {
					sdp = new SessionDescription(c_call.getLocalSdp());
				}
			}
			catch (ProtocolException xpt) {
				xpt.printStackTrace();
				return;
			}
		}
		for (int i = 0; i < sdp.media.length; i++) {
			MediaDescription2 md = sdp.media[i];
			rtpProxy.returnPortPair(md.getPort());
		}
	}

	/**
	 * Without a PortManager, every port counts as reserved.
	 */
	public boolean reservePort(int port) {
		if (rtpProxy == null) {
			return true;
		}
		return rtpProxy.reservePort(port);
	}

	/**
	 * Standalone run: forces SIP on, sets only the server property and places one call, where the
	 * presence of arguments picks the target and the media flags. It then waits 10 s, terminates,
	 * runs the idle check, waits again and exits.
	 */
	public static void main(String args[]) {
		FeatureFlags.setSipEnabled(true);
		Properties properties = new Properties();
		properties.setProperty("prineto.sip.server",
				"public.example:9000");
		SipAgent instance;
		try {
			instance = new SipAgent(null, properties);
			for (int i = 0; i < 10; i++) {
				System.out.println();
			}
			System.err.println("Hej");
			if (args.length > 0) {
				instance.createCall(null, false, true, true,
						"1000@other.example", "Hej");
			}
			else {
				instance.createCall(null, false, true, false,
						"0100000000", "Hej");
			}
			Thread.sleep(10000);
			System.err.println("bye");
			terminate();
			instance.stopIfIdle();
			Thread.sleep(10000);
			System.exit(1);
		}
		catch (Exception xpt) {
			xpt.printStackTrace();
		}
	}

}
