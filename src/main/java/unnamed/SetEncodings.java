package unnamed;

/** Client message: the rectangle encodings the client takes, preferred first. */
public class SetEncodings extends RFBMessage {

    public int[] encodings;

    public SetEncodings(int[] encodings) {
        super(2);
        this.encodings = encodings;
    }

}
