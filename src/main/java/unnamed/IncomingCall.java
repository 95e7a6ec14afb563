package unnamed;

import java.util.Vector;

import javax.sip.Dialog;
import javax.sip.Transaction;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;

/**
 * One SIP call, incoming or outgoing: its dialog, the INVITE and its transaction, the state, the
 * local and remote SDP and the session joined for it. Every state change goes to the call
 * listeners and then to the CallManager that keeps the call; a call stays in the first
 * disconnected state it reaches.
 */
public class IncomingCall {

	public static final int READY = 0;
	/** An outgoing INVITE was sent. */
	public static final int CONNECTING = 1;
	/** Ringing: an incoming call waits to be answered, or the called party is alerted. */
	public static final int ALERTING = 2;
	public static final int CONNECTED = 3;
	public static final int DISCONNECTED = 4;
	/** The called party refused the call or never answered. */
	public static final int FAILED = 5;

	private static int lastKey = 0;

	private CallKey key;
	private int state = READY;
	private boolean incoming;
	private boolean ringing;
	private boolean terminated;
	private boolean onHold;
	private Dialog dialog;
	private Request request;
	private Transaction transaction;
	private String localSdp;
	private String remoteSdp;
	private SessionDescription sessionDescription;
	private CallHandler handler;
	private CallManager manager;
	private Object callId;
	private Vector listeners = new Vector();

	public IncomingCall() {
		synchronized (IncomingCall.class) {
			key = new CallKey(++lastKey);
		}
	}

	public static boolean isDisconnected(int state) {
		return state == DISCONNECTED || state == FAILED;
	}

	public CallKey getKey() {
		return key;
	}

	public int getState() {
		return state;
	}

	public void setState(int newState) {
		CallStateEvent event;
		synchronized (this) {
			if (isDisconnected(state)) {
				return;
			}
			state = newState;
			event = new CallStateEvent(this, newState);
		}
		Vector copy = (Vector) listeners.clone();
		for (int i = 0; i < copy.size(); i++) {
			((SipCallListener) copy.elementAt(i)).onCallStateChanged(event);
		}
		if (manager != null) {
			manager.onCallStateChanged(event);
		}
	}

	public void addCallListener(SipCallListener listener) {
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public void setManager(CallManager manager) {
		this.manager = manager;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	/** The INVITE that began the call. */
	public Request getRequest() {
		return request;
	}

	public void setRequest(Request request) {
		this.request = request;
	}

	/** The transaction of the INVITE: a server transaction for incoming calls, a client one otherwise. */
	public Transaction getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

	public String getLocalSdp() {
		return localSdp;
	}

	public void setLocalSdp(String sdp) {
		localSdp = sdp;
	}

	public String getRemoteSdp() {
		return remoteSdp;
	}

	public void setRemoteSdp(String sdp) {
		remoteSdp = sdp;
	}

	/** The session joined for the call, null before it is joined. */
	public SessionDescription getSessionDescription() {
		return sessionDescription;
	}

	public void setSessionDescription(SessionDescription sdp) {
		sessionDescription = sdp;
		if (sdp != null && sdp.getId() != null) {
			SessionRegistry.getInstance().putSession(sdp.getId(), sdp);
		}
	}

	public boolean isSessionJoined() {
		return sessionDescription != null;
	}

	/** The id of the joined session in the SessionRegistry, or null. */
	public String getSessionKey() {
		return sessionDescription == null ? null : sessionDescription.getId();
	}

	/** A call set up by a portal (its session is marked so) takes all calls down when it ends. */
	public boolean shouldEndAllCalls() {
		return SdpUtils.isFromPortal(sessionDescription);
	}

	public CallHandler getHandler() {
		return handler;
	}

	public void setHandler(CallHandler handler) {
		this.handler = handler;
	}

	public void setRinging(boolean ringing) {
		this.ringing = ringing;
	}

	/** Set once the call is being hung up, so it is hung up only once. */
	public boolean isTerminated() {
		return terminated;
	}

	public void setTerminated() {
		terminated = true;
	}

	public boolean isOnHold() {
		return onHold;
	}

	public void setOnHold(boolean onHold) {
		this.onHold = onHold;
	}

	/** The Call-ID under which the CallTracker holds the call, null once it has left it. */
	public Object getCallId() {
		return callId;
	}

	public void setCallId(Object callId) {
		this.callId = callId;
	}

	/** The other party: the caller of an incoming call, the called party otherwise. */
	private Address getRemoteParty() {
		if (incoming) {
			return ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress();
		}
		return ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress();
	}

	/** The other party's display name, else its user name, else its address. */
	public String getDisplayName() {
		Address address = getRemoteParty();
		if (address.getDisplayName() != null && address.getDisplayName().length() > 0) {
			return address.getDisplayName();
		}
		if (address.getURI() instanceof SipURI && ((SipURI) address.getURI()).getUser() != null) {
			return ((SipURI) address.getURI()).getUser();
		}
		return getRemoteAddress();
	}

	public String getRemoteAddress() {
		return getRemoteParty().getURI().toString();
	}

	public String toString() {
		return "call " + key + " state " + state;
	}
}
