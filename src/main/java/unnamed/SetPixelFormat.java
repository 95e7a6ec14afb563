package unnamed;

/** Client message: the pixel format the server is to send in. */
public class SetPixelFormat extends RFBMessage {

    public int bitsPerPixel;
    public int depth;
    public boolean bigEndian;
    public boolean trueColour;
    public int redMax;
    public int greenMax;
    public int blueMax;
    public int redShift;
    public int greenShift;
    public int blueShift;

    public SetPixelFormat() {
        super(0);
    }

}
