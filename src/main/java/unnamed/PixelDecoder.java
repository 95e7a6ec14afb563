package unnamed;

/**
 * Reads the pixels of a shared desktop image as PixelEncoder writes them (runs of a count and
 * an RGB colour) into an array of 0xRRGGBB values, as far as the data and the array go.
 */
public class PixelDecoder {

    public void decode(byte[] data, int[] pixels) {
        int p = 0;
        for (int i = 0; i + 5 <= data.length && p < pixels.length; i += 5) {
            int run = ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
            int rgb = ((data[i + 2] & 0xFF) << 16) | ((data[i + 3] & 0xFF) << 8) | (data[i + 4] & 0xFF);
            for (int end = Math.min(p + run, pixels.length); p < end; p++)
                pixels[p] = rgb;
        }
    }
}
