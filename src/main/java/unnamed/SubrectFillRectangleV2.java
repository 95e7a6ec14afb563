package unnamed;

/** CoRRE rectangle: as RRE, but at most 255x255 and with 8-bit
  * subrectangle coordinates.
  */
public class SubrectFillRectangleV2 extends RectangleHeader {

    public int backgroundColor;
    public SubrectFillRectangleV2[] subrects;

    public SubrectFillRectangleV2(int x, int y, int width, int height) {
        super(4, x, y, width, height);
    }

}
