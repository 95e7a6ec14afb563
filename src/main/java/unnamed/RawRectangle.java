package unnamed;

/** Raw rectangle: its pixels row by row, in the pixel format's bytes. */
public class RawRectangle extends RectangleHeader {

    public byte[] pixelData;

    public RawRectangle(int x, int y, int width, int height) {
        super(0, x, y, width, height);
    }

}
