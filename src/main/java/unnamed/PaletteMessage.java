package unnamed;

/** Server message: colour map entries from firstColor on, 16-bit channels. */
public class PaletteMessage extends RFBMessage {

    public int firstColor;
    public int[] red;
    public int[] green;
    public int[] blue;

    public PaletteMessage() {
        super(1);
    }

}
