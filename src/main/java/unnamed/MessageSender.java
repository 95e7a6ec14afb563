package unnamed;

import java.awt.EventQueue;

/**
 * Hands the operations made for a shared desktop (VncClient) to the whiteboard here: each is
 * applied on the event thread, as the operations that arrive from the others are. A copy is
 * applied, so that the sender may change the operation afterwards (to send it compressed).
 */
public class MessageSender {

    private final WhiteboardModel model;

    public MessageSender(WhiteboardModel model) {
        this.model = model;
    }

    public void send(Operation op) {
        final Operation copy = (Operation)op.clone();
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                model.apply(copy);
            }
        });
    }
}
