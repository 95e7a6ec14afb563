package unnamed;

import java.awt.Component;

import javax.swing.JOptionPane;

public class IncomingCallPrompt
implements Runnable {
    /**
     * These values equal the indices of the choices array in run(), which showOptionDialog
     * returns.
     */
    public static final int ANSWER = 0, PROXY = 1, REJECT = 2;
    private Thread thread;
    private SipAgent listener;
    private Component parent;
    private IncomingCall call;

    /**
     * Constructor accepting a callback for returning user selections.
     * Detached thread is created to keep this process separate.
     *
     * @param listener The listener receiving the user's choice.
     *
     */
    public IncomingCallPrompt(IncomingCall call, Component parent, SipAgent listener) {
        this.call = call;
        this.listener = listener;
        this.parent = parent;
        // The dialog runs on its own thread, so the constructor returns without waiting for the
        // user.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Shows the incoming call dialog and passes the choice to the listener.
     *
     */
    public void run() {
        int result = -1;
        String answer = "Answer?", proxy = "Proxy into Current?", reject = "Reject?";
        String[] choices = { answer, proxy, reject };
        String title = "Incoming call received";
        String msg = "Incoming call received from " +
            call.getDisplayName() + " <" + call.getRemoteAddress() + ">\n";
        // Closing the dialog returns JOptionPane.CLOSED_OPTION (-1), which matches no case, so the
        // listener is not called.
        result = JOptionPane.showOptionDialog(parent, msg, title,
                                              JOptionPane.YES_NO_CANCEL_OPTION,
                                              JOptionPane.QUESTION_MESSAGE,
                                              null, choices, choices[0]);
        System.out.println("result = "+result);
        switch (result) {
            case ANSWER:
                listener.handleAlerting(call, false);
                break;
            case PROXY:
                listener.handleAlerting(call, true);
                break;
            case REJECT:
                listener.dropCall(call);
                break;
        }
    }
}
