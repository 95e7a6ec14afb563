package unnamed;

/** Client message: asks the server for a framebuffer update of an area. */
public class UpdateRequest extends RFBMessage {

    /** True to get only what changed since the last update. */
    public boolean incremental;
    public int x;
    public int y;
    public int width;
    public int height;

    public UpdateRequest() {
        super(3);
    }

}
