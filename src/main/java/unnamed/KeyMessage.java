package unnamed;

/** Client message: a key, given by its X keysym, pressed or released. */
public class KeyMessage extends RFBMessage {

    public boolean down;
    public int key;

    public KeyMessage(boolean down, int key) {
        super(4);
        this.down = down;
        this.key = key;
    }

}
