package unnamed;

/** Client message: pointer position and pressed buttons (bit 0 = button 1). */
public class PointerMessage extends RFBMessage {

    public int buttonMask;
    public int x;
    public int y;

    public PointerMessage(int buttonMask, int x, int y) {
        super(5);
        this.buttonMask = buttonMask;
        this.x = x;
        this.y = y;
    }

}
