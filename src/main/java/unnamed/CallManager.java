package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.sip.Dialog;
import javax.sip.message.Request;

/** Monitor the SIP calls. Calls are added when created and removed
  * again when they reach a terminal state.
  */
public class CallManager implements SipCallListener {

  public Hashtable calls = new Hashtable();

  /** Look for the call belonging to the specified dialog. If it does not
   * exist a new instance will be created.
   */
  public IncomingCall findOrCreateCall(Dialog dialog, Request req) {
      IncomingCall c = null;
      
      // A dialog without an id is never looked up, so it always gets a new call object.
      if (dialog.getDialogId() != null) {
         c = findCall(dialog);
      }
      
      if (c == null) {
         c = new IncomingCall();
      }
      
      c.setDialog(dialog);
      c.setRequest(req);
      // The call is stored again even when it was found, under whatever key it now has.
      calls.put(c.getKey(), c);
      if (SipAgent.isDebug()) {
          System.err.println("created call" + c);
      }
      c.setManager(this);
      return c;
  }
  
  public IncomingCall getCall(CallKey key) {
      return (IncomingCall) calls.get(key);
  }

  public IncomingCall findCall(Dialog dialog) {
    if (dialog == null)
      return null;
    // Locking the table's own monitor keeps Hashtable puts and removes out while the enumeration
    // runs.
    synchronized(calls) {
      Enumeration e = calls.elements();
      while (e.hasMoreElements()) {
        IncomingCall c = (IncomingCall) e.nextElement();
        if (c.getDialog().getCallId().equals(dialog.getCallId()))
          return c;
      }
      return null;
    }
  }

  /** Get (a copy) a snapshot of the current call status.
   */
  public IncomingCall[] getCalls() {
      IncomingCall[] callArray = new IncomingCall[calls.size()];
      // If the table grew after the array was sized, toArray returns a new, larger array.
      return (IncomingCall[]) calls.values().toArray(callArray);
  }

  private void removeCall(IncomingCall c) {
    if (SipAgent.isDebug()) {
        System.err.println("removing call" + c);
    }
    calls.remove(c.getKey());
    SessionRegistry.getInstance().removeSession(c.getSessionKey());
  }	

  public void onCallStateChanged(CallStateEvent event) {
    // Only terminal states remove the call and its session; other states are ignored.
    if (IncomingCall.isDisconnected(event.getState()))
      removeCall(event.getCall());
  }
}
