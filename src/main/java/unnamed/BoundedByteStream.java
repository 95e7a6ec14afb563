package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream over a fixed array that never grows. A write that does not fit throws
 * IOException and writes nothing.
 */
public class BoundedByteStream
        extends OutputStream {

    //--- Members
    public byte[] buffer;
    public int count;
    public int mark;

    //--- Methods

    /**
     * Creates a ByteStream with the specified capacity.
     *
     * @param capacity in bytes
     */
    public BoundedByteStream(int capacity) {
        this(capacity, 0);
    }

    /**
     * Creates a ByteStream that writes into the given buffer.
     */
    public BoundedByteStream(byte[] buffer) {
        this(buffer, 0);
    }

    /**
     * Creates a buffer of the specified capacity; writing starts
     * at <code>count</code>, which is also the initial mark.
     */
    public BoundedByteStream(int capacity, int count) {
        this.buffer = new byte[capacity];
        this.count = this.mark = count;
    }

    public BoundedByteStream(byte[] buffer, int count) {
        this.buffer = buffer;
        this.count = this.mark = count;
    }

    public synchronized void write(int b)
            throws IOException {

        if (count < buffer.length) {
            buffer[count++] = (byte) b;
        } else throw new IOException("Stream full!");
    }

    public synchronized void write(byte[] b)
            throws IOException {

        if (count + b.length <= buffer.length) {
            System.arraycopy(b, 0, buffer, count, b.length);
            count += b.length;
        } else throw new IOException("Stream full!");
    }

    public synchronized void write(byte[] b, int off, int len)
            throws IOException {

        if (count + len <= buffer.length) {
            System.arraycopy(b, off, buffer, count, len);
            count += len;
        } else throw new IOException("Stream full!");
    }

    /**
     * If offset is greater than count, then count is raised to match offset.
     */
    public synchronized void setMark(int offset)
            throws IOException {

        // The mark must be below buffer.length, while setCount accepts buffer.length itself.
        // Raising count past unwritten bytes exposes whatever the array already holds.
        if (offset >= 0 && offset < buffer.length) {
            this.mark = offset;

            if (offset > count) {
                count = offset;
            }
        } else {
            throw new IOException("Offset out of bounds");
        }
    }

    public synchronized void setCount(int off)
            throws IOException {

        if (off >= 0 && off <= buffer.length) {
            this.count = off;
        } else throw new IOException("Count out of bounds");
    }

    /**
     * Release all writes, back to mark.
     */
    public synchronized void resetToMark() {
        // Rolled-back bytes stay in the array until later writes overwrite them.
        count = mark;
    }

    /**
     * This returns the backing array itself, so changes through it are visible to the stream.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    public int getMark() {
        return mark;
    }

    public int getCount() {
        return count;
    }

    public String toString() {
        // Decodes the whole array with the default charset, including bytes past count.
        return new String(buffer);
    }
}
