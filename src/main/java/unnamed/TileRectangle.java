package unnamed;

/** Hextile rectangle. The rectangle's children are its 16x16 tiles, left to
  * right and top to bottom, placed relative to the rectangle. A tile has its
  * sub-encoding bits (1 raw, 2 background, 4 foreground, 8 subrects,
  * 16 coloured subrects), raw pixelData, the pixel values it sets and its
  * subrects as children, placed relative to the tile, each with its own
  * foregroundColor if coloured.
  */
public class TileRectangle extends RectangleHeader {

    public int subEncoding;
    public byte[] pixelData;
    public int backgroundColor;
    public int foregroundColor;
    public TileRectangle[] children;

    public TileRectangle(int x, int y, int width, int height) {
        super(5, x, y, width, height);
    }

}
