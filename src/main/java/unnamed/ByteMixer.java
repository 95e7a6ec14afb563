package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A 16-byte (MD5) digest written into a buffer that the caller supplies:
 * each update leaves in the buffer the digest of the bytes given, from
 * which callers read random-looking numbers.
 */
public class ByteMixer {

    private byte[] output;
    private MessageDigest digest;

    /**
     * @param output receives the digest; its first 16 bytes are written.
     */
    public ByteMixer(byte[] output) {
        this.output = output;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Writes the digest of the given bytes into the buffer.
     */
    public void update(byte[] data) {
        byte[] sum = digest.digest(data);
        System.arraycopy(sum, 0, output, 0, Math.min(sum.length, output.length));
    }
}
