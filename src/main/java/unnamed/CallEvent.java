package unnamed;

import java.util.EventObject;

/**
 * Something happened to one member of a call that an RTP proxy serves: its id is the member's
 * SSRC (a source that sent a BYE, whose decoder is closed).
 */
public class CallEvent extends EventObject {

    private int id;

    public CallEvent(Object source, int id) {
        super(source);
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
