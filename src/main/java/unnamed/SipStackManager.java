package unnamed;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The SIP side of SipAgent, on the JAIN-SIP stack: one listening point on the bind address (the
 * first free port from DEFAULT_PORT up), an optional outbound proxy, the NAT's public address and
 * port in Via and Contact, REGISTER and unREGISTER with the CredentialManager answering digest
 * challenges, and calls both ways (INVITE, ACK, BYE, CANCEL); a re-INVITE whose SDP holds the call
 * puts it on hold. What happens goes to the listeners given to addListener, by the listener
 * interfaces each implements.
 */
public class SipStackManager implements SipListener, EventHandler {

	public static final int DEFAULT_PORT = 5060;
	/** Ports tried above DEFAULT_PORT when it is taken. */
	private static final int PORT_TRIES = 100;
	private static final int REGISTER_EXPIRES = 3600;

	private static int stackCount = 0;

	private String bindAddress;
	private boolean natEnabled = false;
	private int publicPort;
	private String publicAddress;
	private String outboundProxy;
	private String transport = ListeningPoint.UDP;
	private String userName;
	private String identity;
	private CredentialManager credentialManager;
	private Vector listeners = new Vector();
	private CallHandler handler;

	private SipStack sipStack;
	private SipProvider sipProvider;
	private ListeningPoint listeningPoint;
	private AddressFactory addressFactory;
	private HeaderFactory headerFactory;
	private MessageFactory messageFactory;
	private CallManager callManager = new CallManager();
	/** Client transactions still waiting for their final response. */
	private Vector pending = new Vector();

	private String registrar;
	private String registerCallId;
	private long registerCSeq = 1;
	private Object refreshTask;

	public void setBindAddress(String address) {
		bindAddress = address;
	}

	public void setNatEnabled(boolean enabled) {
		natEnabled = enabled;
	}

	public void setPublicAddress(String address) {
		publicAddress = address;
	}

	public void setPublicPort(int port) {
		publicPort = port;
	}

	/** The outbound proxy as host:port/transport. */
	public void setOutboundProxy(String proxy) {
		outboundProxy = proxy;
		transport = proxy.substring(proxy.lastIndexOf('/') + 1);
	}

	public void setUserName(String name) {
		userName = name;
	}

	/** The address registered and called from, user@host. */
	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public void setCredentialManager(CredentialManager manager) {
		credentialManager = manager;
	}

	/** Calls are handed to the CallHandler of an agent given here. */
	public void addListener(SipEventListener listener) {
		listeners.addElement(listener);
		if (listener instanceof SipAgent) {
			handler = ((SipAgent) listener).listener;
		}
	}

	public ListeningPoint getListeningPoint() {
		return listeningPoint;
	}

	public void start() throws SipAgentException {
		try {
			SipFactory factory = SipFactory.getInstance();
			factory.setPathName("gov.nist");
			Properties properties = new Properties();
			synchronized (SipStackManager.class) {
				properties.setProperty("javax.sip.STACK_NAME", "sipagent" + (++stackCount));
			}
			if (outboundProxy != null) {
				properties.setProperty("javax.sip.OUTBOUND_PROXY", outboundProxy);
			}
			// the stack logs through log4j: into a file in debug mode, else not at all
			properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", SipAgent.isDebug() ? "DEBUG" : "OFF");
			if (SipAgent.isDebug()) {
				properties.setProperty("gov.nist.javax.sip.DEBUG_LOG",
						new File(System.getProperty("java.io.tmpdir"), "sipagent-debug.log").getPath());
			}
			sipStack = factory.createSipStack(properties);
			addressFactory = factory.createAddressFactory();
			headerFactory = factory.createHeaderFactory();
			messageFactory = factory.createMessageFactory();
			for (int port = DEFAULT_PORT; listeningPoint == null; port++) {
				try {
					listeningPoint = sipStack.createListeningPoint(bindAddress, port, ListeningPoint.UDP);
				}
				catch (Exception e) {
					if (port >= DEFAULT_PORT + PORT_TRIES) {
						throw e;
					}
				}
			}
			sipProvider = sipStack.createSipProvider(listeningPoint);
			if (!ListeningPoint.UDP.equalsIgnoreCase(transport)) {
				sipProvider.addListeningPoint(sipStack.createListeningPoint(bindAddress, listeningPoint.getPort(), transport));
			}
			sipProvider.addSipListener(this);
			sipStack.start();
		}
		catch (Exception e) {
			throw new SipAgentException("Cannot start the SIP stack: " + e, e);
		}
	}

	/**
	 * Ends the calls still up; once no call and no transaction is left, the stack is stopped.
	 * Until then isIdle() is false and stop() must be called again.
	 */
	public void stop() throws SipAgentException {
		if (sipStack == null) {
			return;
		}
		IncomingCall[] calls = getCalls();
		for (int i = 0; i < calls.length; i++) {
			endCall(calls[i].getKey());
		}
		if (!isIdle()) {
			return;
		}
		cancelRefresh();
		sipStack.stop();
		sipStack = null;
	}

	public boolean isIdle() {
		return getCalls().length == 0 && pending.isEmpty();
	}

	public IncomingCall findCall(CallKey key) {
		return callManager.getCall(key);
	}

	public IncomingCall[] getCalls() {
		return callManager.getCalls();
	}

	// ---- registration ----

	/** Registers the identity with the server (host[:port]) and keeps the registration fresh. */
	public void register(String server) {
		registrar = server;
		try {
			sendRegister(REGISTER_EXPIRES);
		}
		catch (Exception e) {
			fireError(e);
		}
	}

	/** Sends the unREGISTER; false when there is no registration to end. */
	public boolean unregister() throws SipAgentException {
		if (registrar == null) {
			return false;
		}
		cancelRefresh();
		try {
			sendRegister(0);
		}
		catch (Exception e) {
			throw new SipAgentException("Cannot unregister: " + e, e);
		}
		return true;
	}

	private void sendRegister(int expires) throws Exception {
		SipURI uri = addressFactory.createSipURI(null, registrar);
		Address address = addressFactory.createAddress("sip:" + identity);
		Request request = createRequest(Request.REGISTER, uri, address, address, registerCallId, registerCSeq++);
		registerCallId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
		request.addHeader(headerFactory.createExpiresHeader(expires));
		if (expires > 0) {
			fireRegistration(0, identity);
		}
		send(request);
	}

	private void processRegisterResponse(ClientTransaction transaction, Response response) {
		ExpiresHeader expires = transaction.getRequest().getExpires();
		boolean unregistering = expires != null && expires.getExpires() == 0;
		if (response.getStatusCode() >= 300) {
			fireError(new SipAgentException("Registration with " + registrar + " failed: "
					+ response.getStatusCode() + " " + response.getReasonPhrase()));
		}
		else if (unregistering) {
			registrar = null;
			fireRegistration(2, identity);
		}
		else {
			cancelRefresh();
			// renewed a minute before the server's time runs out
			int seconds = response.getExpires() != null ? response.getExpires().getExpires() : REGISTER_EXPIRES;
			refreshTask = SharedTimer.getInstance().schedule(this, null, Math.max(seconds - 60, 30) * 1000, true);
			fireRegistration(1, identity);
		}
	}

	/** The refresh timer: registers again. */
	public Object handleEvent(Object source, Object arg) {
		if (registrar != null) {
			register(registrar);
		}
		return null;
	}

	private synchronized void cancelRefresh() {
		if (refreshTask != null) {
			SharedTimer.getInstance().cancel(refreshTask);
			refreshTask = null;
		}
	}

	// ---- calls ----

	/** Sends an INVITE with the SDP to user@host; the call is CONNECTED once it is answered. */
	public IncomingCall establishCall(String calledParty, String sdp) throws SipAgentException {
		try {
			Address to = addressFactory.createAddress(calledParty.startsWith("sip:") ? calledParty : "sip:" + calledParty);
			Request invite = createRequest(Request.INVITE, (SipURI) to.getURI(),
					addressFactory.createAddress("sip:" + identity), to, null, 1);
			invite.setContent(sdp, headerFactory.createContentTypeHeader("application", "sdp"));
			ClientTransaction transaction = sipProvider.getNewClientTransaction(invite);
			IncomingCall call = newCall(transaction.getDialog(), invite, false);
			call.setTransaction(transaction);
			call.setLocalSdp(sdp);
			call.setState(IncomingCall.CONNECTING);
			pending.addElement(transaction);
			transaction.sendRequest();
			return call;
		}
		catch (Exception e) {
			throw new SipAgentException("Cannot call " + calledParty + ": " + e, e);
		}
	}

	/** Answers a ringing incoming call with the SDP; the call is CONNECTED on the caller's ACK. */
	public void answerCall(CallKey key, String sdp) throws SipAgentException {
		IncomingCall call = findCall(key);
		if (call == null || !call.isIncoming() || call.getState() != IncomingCall.ALERTING) {
			throw new SipAgentException("No ringing call " + key);
		}
		try {
			ServerTransaction transaction = (ServerTransaction) call.getTransaction();
			Response ok = createResponse(Response.OK, transaction);
			ok.setContent(sdp, headerFactory.createContentTypeHeader("application", "sdp"));
			call.setLocalSdp(sdp);
			transaction.sendResponse(ok);
		}
		catch (Exception e) {
			throw new SipAgentException("Cannot answer " + call + ": " + e, e);
		}
	}

	/**
	 * Ends a call however far it got: BYE when connected, a refusal (603 Decline) of a ringing
	 * incoming call, CANCEL of an outgoing one not yet answered.
	 */
	public void endCall(CallKey key) throws SipAgentException {
		IncomingCall call = findCall(key);
		if (call == null) {
			throw new SipAgentException("No call " + key);
		}
		int state = call.getState();
		try {
			if (state == IncomingCall.CONNECTED) {
				Dialog dialog = call.getDialog();
				ClientTransaction transaction = sipProvider.getNewClientTransaction(dialog.createRequest(Request.BYE));
				pending.addElement(transaction);
				dialog.sendRequest(transaction);
			}
			else if (state == IncomingCall.ALERTING && call.isIncoming()) {
				ServerTransaction transaction = (ServerTransaction) call.getTransaction();
				Response decline = createResponse(Response.DECLINE, transaction);
				transaction.sendResponse(decline);
				fireRejected(false, call, decline);
			}
			else if (state == IncomingCall.CONNECTING || state == IncomingCall.ALERTING) {
				send(((ClientTransaction) call.getTransaction()).createCancel());
			}
			else {
				return;
			}
		}
		catch (Exception e) {
			throw new SipAgentException("Cannot end " + call + ": " + e, e);
		}
		finally {
			call.setState(IncomingCall.DISCONNECTED);
		}
	}

	private IncomingCall newCall(Dialog dialog, Request request, boolean incoming) {
		IncomingCall call = callManager.findOrCreateCall(dialog, request);
		call.setIncoming(incoming);
		call.setHandler(handler);
		call.setCallId(((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId());
		CallTracker.getInstance().add(call.getCallId(), call);
		return call;
	}

	// ---- SipListener ----

	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		String method = request.getMethod();
		try {
			ServerTransaction transaction = event.getServerTransaction();
			if (transaction == null && !Request.ACK.equals(method)) {
				transaction = sipProvider.getNewServerTransaction(request);
			}
			IncomingCall call = callManager.findCall(event.getDialog());
			if (Request.INVITE.equals(method)) {
				if (call != null && call.getState() == IncomingCall.CONNECTED) {
					processReInvite(transaction, call);
				}
				else {
					processInvite(transaction);
				}
			}
			else if (Request.ACK.equals(method)) {
				// the caller's ACK to our answer; a re-INVITE's ACK finds the call connected already
				if (call != null && call.getState() == IncomingCall.ALERTING && call.getLocalSdp() != null) {
					call.setState(IncomingCall.CONNECTED);
				}
			}
			else if (Request.BYE.equals(method)) {
				transaction.sendResponse(messageFactory.createResponse(Response.OK, request));
				if (call != null) {
					// Ended by the peer before the handler leaves its session, so leaving sends no BYE.
					call.setState(IncomingCall.DISCONNECTED);
					if (call.isSessionJoined() && call.getHandler() != null) {
						// On a thread of its own: the handler may wait for the user, and the stack
						// goes on answering meanwhile.
						final IncomingCall ended = call;
						ThreadUtil.createThread(new Runnable() {
							public void run() {
								ended.getHandler().leaveSIPSession(ended);
							}
						}, "SIP call ended").start();
					}
				}
			}
			else if (Request.CANCEL.equals(method)) {
				transaction.sendResponse(messageFactory.createResponse(Response.OK, request));
				if (call != null && call.isIncoming() && call.getState() == IncomingCall.ALERTING) {
					ServerTransaction invite = (ServerTransaction) call.getTransaction();
					invite.sendResponse(createResponse(Response.REQUEST_TERMINATED, invite));
					call.setState(IncomingCall.DISCONNECTED);
				}
			}
			else if (Request.MESSAGE.equals(method)) {
				transaction.sendResponse(messageFactory.createResponse(Response.OK, request));
				Address from = ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress();
				String name = from.getDisplayName() != null ? from.getDisplayName() : from.getURI().toString();
				MessageEvent message = new MessageEvent(request, name, from.getURI().toString(), bodyOf(request));
				for (int i = 0; i < listeners.size(); i++) {
					((SipEventListener) listeners.elementAt(i)).onMessage(message);
				}
			}
			else {
				transaction.sendResponse(messageFactory.createResponse(Response.NOT_IMPLEMENTED, request));
				fireUnknown(request);
			}
		}
		catch (TransactionAlreadyExistsException e) {
			// a retransmission the stack answers itself
		}
		catch (Exception e) {
			fireError(e);
		}
	}

	/** A new call: it rings (180) and the listeners are told. */
	private void processInvite(ServerTransaction transaction) throws Exception {
		Request request = transaction.getRequest();
		IncomingCall call = newCall(transaction.getDialog(), request, true);
		call.setTransaction(transaction);
		call.setRemoteSdp(bodyOf(request));
		Response ringing = messageFactory.createResponse(Response.RINGING, request);
		((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(Long.toHexString(NetUtil3.randomInt() & 0xffffffffL));
		ringing.addHeader(createContact());
		transaction.sendResponse(ringing);
		call.setRinging(true);
		call.setState(IncomingCall.ALERTING);
		IncomingCallEvent incoming = new IncomingCallEvent(call);
		for (int i = 0; i < listeners.size(); i++) {
			((SipEventListener) listeners.elementAt(i)).onCallReceived(incoming);
		}
	}

	/**
	 * A re-INVITE of a connected call is accepted with the same local SDP. An SDP that holds the
	 * call (SessionDescription.isOnHold) puts it on hold and the handler leaves its session; one
	 * that does not takes it off hold and the session is joined again.
	 */
	private void processReInvite(ServerTransaction transaction, IncomingCall call) throws Exception {
		Response ok = createResponse(Response.OK, transaction);
		ok.setContent(call.getLocalSdp(), headerFactory.createContentTypeHeader("application", "sdp"));
		transaction.sendResponse(ok);
		String sdp = bodyOf(transaction.getRequest());
		if (sdp == null) {
			return;
		}
		call.setRemoteSdp(sdp);
		boolean held = new SessionDescription(sdp).isOnHold();
		if (held == call.isOnHold() || call.getHandler() == null) {
			call.setOnHold(held);
			return;
		}
		call.setOnHold(held);
		if (held) {
			call.getHandler().leaveSIPSession(call);
		}
		else if (call.isSessionJoined()) {
			call.getHandler().joinSIPSession(call.getSessionDescription(), call);
		}
	}

	public void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		ClientTransaction transaction = event.getClientTransaction();
		if (transaction == null) {
			// a retransmitted final response the stack already took care of
			return;
		}
		int status = response.getStatusCode();
		if (status >= 200) {
			pending.removeElement(transaction);
		}
		String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
		try {
			if ((status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED)
					&& answerChallenge(transaction, response)) {
				return;
			}
			if (Request.REGISTER.equals(method)) {
				if (status >= 200) {
					processRegisterResponse(transaction, response);
				}
				return;
			}
			if (!Request.INVITE.equals(method)) {
				return;
			}
			IncomingCall call = callManager.findCall(transaction.getDialog());
			if (call == null) {
				fireUnknown(response);
			}
			else if (status < 200) {
				if (status != Response.TRYING && call.getState() == IncomingCall.CONNECTING) {
					call.setState(IncomingCall.ALERTING);
				}
			}
			else if (status < 300) {
				Dialog dialog = transaction.getDialog();
				dialog.sendAck(dialog.createAck(((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber()));
				call.setDialog(dialog);
				if (call.getState() != IncomingCall.CONNECTED && !IncomingCall.isDisconnected(call.getState())) {
					call.setRemoteSdp(bodyOf(response));
					call.setState(IncomingCall.CONNECTED);
				}
				else if (IncomingCall.isDisconnected(call.getState())) {
					// answered after all, but given up here
					ClientTransaction bye = sipProvider.getNewClientTransaction(dialog.createRequest(Request.BYE));
					pending.addElement(bye);
					dialog.sendRequest(bye);
				}
			}
			else if (!IncomingCall.isDisconnected(call.getState())) {
				fireRejected(true, call, response);
				call.setState(IncomingCall.FAILED);
			}
		}
		catch (Exception e) {
			fireError(e);
		}
	}

	/**
	 * Sends the request again with the CredentialManager's answers to the challenge; false when
	 * there is none (no credentials, or the same ones refused again).
	 */
	private boolean answerChallenge(ClientTransaction transaction, Response challenge) throws Exception {
		if (credentialManager == null) {
			return false;
		}
		Request request;
		try {
			request = credentialManager.handleChallenge(challenge, transaction.getRequest(), headerFactory);
		}
		catch (SecurityException e) {
			fireError(e);
			return false;
		}
		if (request == null) {
			return false;
		}
		CSeqHeader cseq = (CSeqHeader) request.getHeader(CSeqHeader.NAME);
		cseq.setSeqNumber(cseq.getSeqNumber() + 1);
		if (Request.REGISTER.equals(request.getMethod())) {
			registerCSeq = cseq.getSeqNumber() + 1;
		}
		((ViaHeader) request.getHeader(ViaHeader.NAME)).removeParameter("branch");
		IncomingCall call = Request.INVITE.equals(request.getMethod()) ? callManager.findCall(transaction.getDialog()) : null;
		ClientTransaction next = send(request);
		if (call != null) {
			call.setTransaction(next);
			call.setDialog(next.getDialog());
		}
		return true;
	}

	public void processTimeout(TimeoutEvent event) {
		if (event.isServerTransaction()) {
			// no ACK came for our answer
			IncomingCall call = callManager.findCall(event.getServerTransaction().getDialog());
			if (call != null && call.getState() == IncomingCall.ALERTING && call.getLocalSdp() != null) {
				call.setState(IncomingCall.DISCONNECTED);
			}
			return;
		}
		ClientTransaction transaction = event.getClientTransaction();
		pending.removeElement(transaction);
		String method = transaction.getRequest().getMethod();
		if (Request.REGISTER.equals(method)) {
			fireError(new SipAgentException("No answer from " + registrar + " to REGISTER"));
		}
		else if (Request.INVITE.equals(method)) {
			IncomingCall call = callManager.findCall(transaction.getDialog());
			if (call != null) {
				call.setState(IncomingCall.FAILED);
			}
		}
	}

	public void processIOException(IOExceptionEvent event) {
		fireError(new SipAgentException("I/O error towards " + event.getHost() + ":" + event.getPort()));
	}

	public void processTransactionTerminated(TransactionTerminatedEvent event) {
		if (!event.isServerTransaction()) {
			pending.removeElement(event.getClientTransaction());
		}
	}

	public void processDialogTerminated(DialogTerminatedEvent event) {
	}

	// ---- messages ----

	private Request createRequest(String method, SipURI uri, Address from, Address to, String callId, long cseq)
			throws Exception {
		Vector vias = new Vector();
		vias.addElement(headerFactory.createViaHeader(contactHost(), contactPort(), transport, null));
		CallIdHeader callIdHeader = callId == null ? sipProvider.getNewCallId() : headerFactory.createCallIdHeader(callId);
		Request request = messageFactory.createRequest(uri, method, callIdHeader,
				headerFactory.createCSeqHeader(cseq, method),
				headerFactory.createFromHeader(from, Long.toHexString(NetUtil3.randomInt() & 0xffffffffL)),
				headerFactory.createToHeader(to, null), vias, headerFactory.createMaxForwardsHeader(70));
		request.addHeader(createContact());
		Vector product = new Vector();
		product.addElement(SipAgent.userAgentName);
		request.addHeader(headerFactory.createUserAgentHeader(product));
		return request;
	}

	/** A response to the transaction's request carrying the dialog's tag and our Contact. */
	private Response createResponse(int status, ServerTransaction transaction) throws Exception {
		Response response = messageFactory.createResponse(status, transaction.getRequest());
		ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
		if (to.getTag() == null && transaction.getDialog() != null) {
			to.setTag(transaction.getDialog().getLocalTag());
		}
		response.addHeader(createContact());
		return response;
	}

	private ContactHeader createContact() throws Exception {
		SipURI uri = addressFactory.createSipURI(userName, contactHost());
		uri.setPort(contactPort());
		if (!ListeningPoint.UDP.equalsIgnoreCase(transport)) {
			uri.setTransportParam(transport);
		}
		return headerFactory.createContactHeader(addressFactory.createAddress(uri));
	}

	private String contactHost() {
		return natEnabled ? publicAddress : listeningPoint.getIPAddress();
	}

	private int contactPort() {
		return natEnabled ? publicPort : listeningPoint.getPort();
	}

	private ClientTransaction send(Request request) throws Exception {
		ClientTransaction transaction = sipProvider.getNewClientTransaction(request);
		pending.addElement(transaction);
		transaction.sendRequest();
		return transaction;
	}

	private static String bodyOf(Message message) {
		byte[] body = message.getRawContent();
		return body == null || body.length == 0 ? null : new String(body);
	}

	// ---- events ----

	private void fireRegistration(int what, String address) {
		RegistrationEvent event = new RegistrationEvent(address);
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.elementAt(i) instanceof SipRegistrationListener) {
				SipRegistrationListener listener = (SipRegistrationListener) listeners.elementAt(i);
				if (what == 0) {
					listener.onRegistering(event);
				}
				else if (what == 1) {
					listener.onRegistered(event);
				}
				else {
					listener.onUnregistered(event);
				}
			}
		}
	}

	/** declined: the called party refused our call; otherwise we refused an incoming one. */
	private void fireRejected(boolean declined, IncomingCall call, Response response) {
		CallRejectedEvent event = new CallRejectedEvent(call, response.getReasonPhrase(),
				response.getStatusCode() + " " + response.getReasonPhrase() + " (" + call.getRemoteAddress() + ")");
		for (int i = 0; i < listeners.size(); i++) {
			SipEventListener listener = (SipEventListener) listeners.elementAt(i);
			if (declined) {
				listener.onCallDeclined(event);
			}
			else {
				listener.onCallRejected(event);
			}
		}
	}

	private void fireUnknown(Message message) {
		UnknownMessageEvent event = new UnknownMessageEvent(message);
		for (int i = 0; i < listeners.size(); i++) {
			((SipEventListener) listeners.elementAt(i)).onUnknownMessage(event);
		}
	}

	private void fireError(Throwable error) {
		if (SipAgent.isDebug()) {
			error.printStackTrace();
		}
		ErrorEvent event = new ErrorEvent(error);
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.elementAt(i) instanceof SipErrorListener) {
				((SipErrorListener) listeners.elementAt(i)).onError(event);
			}
		}
	}
}
