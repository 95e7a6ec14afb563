package unnamed;

/** Server message: the server's clipboard text has changed. */
public class ClipboardMessage extends RFBMessage {

    public byte[] text;

    public ClipboardMessage() {
        super(3);
    }

}
