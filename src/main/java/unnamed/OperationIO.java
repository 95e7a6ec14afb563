package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Static methods for I/O of operations. The operation format:
 * <pre>
 *
 *  header bits        field
 *    5, 6, 7          format identifier (2)
 *      4              extra data flag
 *      3              relative flag
 *
 *  then: opcode (1 byte), elapsed (int), stamp (int), data size (int),
 *  start key (2 ints), end key (2 ints), extra data (short length and
 *  bytes, only if the extra data flag is set) and the data itself.
 *
 * </pre>
 */
public class OperationIO {

    /**
     * Matches the identifier in bits 5 to 7 of the header byte, where 2 << 5 is 0x40.
     */
    public static final int FORMAT_VERSION = 2;

    /**
     * Caps the initial buffer, so a large declared length only takes memory as data arrives.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * Reads the specified number of bytes, growing the buffer only as the
     * bytes actually arrive from the stream.
     */
    private static byte[] readData(DataInputStream in, int len) throws IOException {
        // The buffer starts at no more than READ_CHUNK_SIZE and grows with each read. An end of
        // stream before len bytes throws EOFException.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, READ_CHUNK_SIZE));
        byte[] chunk = new byte[Math.min(len, READ_CHUNK_SIZE)];
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

    /**
     * Converts an operation to a sequence of bytes and writes it to a
     * specified stream. Returns the number of bytes written
     * (30 + data.length).
     */
    public static int writeOperation(DataOutputStream out, Operation op) {
        int count = 0;
        try {
            // In the header byte, 0x40 sets format identifier 2 and bit 3 carries the relative
            // flag. The extra data flag is never set, so no extra data is written.
            out.writeByte(0x40 | 0 << 0 | (op.relative ? 1 : 0) << 3);
            count++;
            out.writeByte(op.opCode);
            count++;
            out.writeInt(op.elapsed);
            count += 4;
            out.writeInt(op.stamp);
            count += 4;
            // Null data is written as size 0, and the reader turns size 0 back into null, so an
            // empty array also reads back as null.
            out.writeInt(op.data != null ? op.data.length : 0);
            count += 4;
            if (op.start != null) {
                out.writeInt(op.start.first);
                out.writeInt(op.start.second);
            } else {
                // A missing key is written as 0, 0. The reader maps any key whose second value is
                // 0 to null.
                out.writeInt(0);
                out.writeInt(0);
            }
            count += 8;
            if (op.end != null) {
                out.writeInt(op.end.first);
                out.writeInt(op.end.second);
            } else {
                out.writeInt(0);
                out.writeInt(0);
            }
            count += 8;
            if (op.data != null) {
                out.write(op.data, 0, op.data.length);
                count += op.data.length;
            }
        } catch (Exception ioe) {
            System.err.println("Whiteboard error: couldn't freeze operation '" + op + "' to data stream! <" + ioe + ">");
            ioe.printStackTrace();
        }
        return count;
    }

    /**
     * Reads an operation from a specified stream, and recreates it.
     */
    public static Operation readOperation(DataInputStream in) {
        try {
            byte head = in.readByte();
            // Any other format identifier returns null after consuming only the header byte.
            if ((head & 7 << 5) != 2 << 5) {
                return null;
            }
            boolean key = ((head & 1 << 4) != 0);
            boolean relative = ((head & 1 << 3) != 0);
            byte opCode = in.readByte();
            // An unknown opcode returns null after two bytes, leaving the rest of the record in
            // the stream.
            if (!Operation.isOpCode(opCode)) {
                return null;
            }
            int elapsed = in.readInt();
            int stamp = in.readInt();
            int dataLen = in.readInt();
            Key start = null;
            int keyFirst = in.readInt();
            int keySecond = in.readInt();
            if (keySecond != 0) {
                start = new Key(keyFirst, keySecond);
            }
            Key end = null;
            keyFirst = in.readInt();
            keySecond = in.readInt();
            if (keySecond != 0) {
                end = new Key(keyFirst, keySecond);
            }
            if (key) {
                //--skip extra data if present
                keySecond = in.readShort();
                in.skipBytes(keySecond);
            }
            byte[] data = null;
            if (dataLen > 0) {
                data = readData(in, dataLen);
            }
            // The constructor records the current clock and stamp. Both are overwritten with the
            // stored values right after.
            Operation op = new Operation(opCode, start, end, data, relative);
            op.elapsed = elapsed;
            op.stamp = stamp;
            return op;
        } catch (Exception ioe) {
            System.err.println("Whiteboard error: couldn't thaw operation from data stream! <" + ioe + ">");
            ioe.printStackTrace();
            return null;
        }
    }
}
