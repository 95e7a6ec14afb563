package unnamed;

/** Server message: a framebuffer update, a list of encoded rectangles. */
public class RectanglesMessage extends RFBMessage {

    public RectangleHeader[] rectangles;

    public RectanglesMessage() {
        super(0);
    }

}
