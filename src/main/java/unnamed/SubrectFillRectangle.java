package unnamed;

/** RRE rectangle: a background pixel value and solid subrectangles, each
  * with its own pixel value in backgroundColor and its place relative to
  * the rectangle. Subrectangles have 16-bit coordinates.
  */
public class SubrectFillRectangle extends RectangleHeader {

    public int backgroundColor;
    public SubrectFillRectangle[] subrects;

    public SubrectFillRectangle(int x, int y, int width, int height) {
        super(2, x, y, width, height);
    }

}
