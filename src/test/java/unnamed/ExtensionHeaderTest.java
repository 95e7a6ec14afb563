package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The destinations header extension read back as written.
 */
public class ExtensionHeaderTest {

    @Test
    public void writtenDestinationsParseBack() {
        ExtensionHeader out = new ExtensionHeader();
        out.command = ExtensionHeader.TYPE_DESTINATIONS;
        out.numDestinations = 3;
        out.destinations = new int[] {1111111, 222222, 333333};
        out.extPayloadType = 3;
        out.markAsExtension();
        byte[] buffer = new byte[64];
        int written = out.write(buffer, 4);

        ExtensionHeader in = new ExtensionHeader(buffer, 4);
        assertEquals(true, in.valid);
        assertEquals(written, in.length);
        assertEquals(out.getLength(), in.length);
        assertEquals(3, in.extPayloadType);
        assertArrayEquals(out.destinations, in.destinations);
    }
}
