package unnamed;

/** Copy rectangle: the area is copied from (sourceX, sourceY) of the screen. */
public class CopyRectangle extends RectangleHeader {

    public int sourceX;
    public int sourceY;

    public CopyRectangle(int x, int y, int width, int height) {
        super(1, x, y, width, height);
    }

}
