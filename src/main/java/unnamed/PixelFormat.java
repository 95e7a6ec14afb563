package unnamed;

/** The RFB server's initial data: protocol version, framebuffer size and
  * pixel format, desktop name, and the shared flag the client sends.
  */
public class PixelFormat {

    public int versionMajor;
    public int versionMinor;

    /** Whether other clients may stay connected. */
    public boolean shared = true;

    public int width;
    public int height;

    public int bitsPerPixel;
    public int depth;
    public boolean bigEndian;
    public boolean trueColour;
    public int redMax;
    public int greenMax;
    public int blueMax;
    public int redShift;
    public int greenShift;
    public int blueShift;

    /** Desktop name. */
    public String name = "";

}
