package unnamed;

/** A rectangle of a framebuffer update: its area on the screen and the
  * encoding of its data (rectangleType: 0 raw, 1 copy, 2 RRE, 4 CoRRE,
  * 5 hextile). The subclasses hold the data of each encoding.
  */
public class RectangleHeader {

    public int x;
    public int y;
    public int width;
    public int height;
    public int rectangleType;

    public RectangleHeader(int rectangleType, int x, int y, int width, int height) {
        this.rectangleType = rectangleType;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

}
