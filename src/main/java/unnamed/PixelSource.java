package unnamed;

import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

/**
 * The pixels of a shared desktop image as an image producer: an animated image source over an
 * int array, which tells the images made from it when a part of the array has changed.
 */
public class PixelSource extends MemoryImageSource {

    public PixelSource(int width, int height, ColorModel colorModel, int[] pixels) {
        super(width, height, colorModel, pixels, 0, width);
        setAnimated(true);
    }

    /** Sends the pixels of a changed area to the images made from this source. */
    public void update(int x, int y, int width, int height) {
        newPixels(x, y, width, height);
    }
}
