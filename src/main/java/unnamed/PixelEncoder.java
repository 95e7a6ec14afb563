package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Writes the pixels of a shared desktop image for its item data (compression 0): runs of equal
 * colour, each a count (unsigned short, 1 to 65535) and the red, green and blue bytes.
 * PixelDecoder reads it back.
 */
public class PixelEncoder {

    /** Encodes width * height RGB pixels, row by row. */
    public byte[] encode(int[] rgbPixels, int width, int height) {
        int total = Math.min(rgbPixels.length, width * height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < total) {
            int rgb = rgbPixels[i] & 0xFFFFFF;
            int run = 1;
            while (i + run < total && run < 0xFFFF && (rgbPixels[i + run] & 0xFFFFFF) == rgb)
                run++;
            out.write(run >> 8);
            out.write(run);
            out.write(rgb >> 16);
            out.write(rgb >> 8);
            out.write(rgb);
            i += run;
        }
        return out.toByteArray();
    }
}
