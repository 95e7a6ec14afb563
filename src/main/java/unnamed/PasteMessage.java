package unnamed;

/** Client message: text the client puts on the server's clipboard. */
public class PasteMessage extends RFBMessage {

    public int length;
    public byte[] text;

    public PasteMessage() {
        super(6);
    }

}
