package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * A stream of operations written by OperationIO reads back as the same operations, keys, data,
 * flags, time and stamp included; a missing key and empty data read back as null.
 */
public class OperationIOTest {

    @Test
    public void writesAndReadsBackAStream() throws Exception {
        Operation create = new Operation(Operation.OP_CREATE, new Key(5, 9), new Key(5, 2), new byte[] {2, 1, 2, 3, 4}, false);
        create.elapsed = 1234;
        create.stamp = -77;
        Operation move = new Operation(Operation.OP_MOVE, new Key(-1, 3), null, new byte[] {0, 10, 0, 20}, true);
        Operation empty = new Operation(Operation.OP_COMPRESSED_IMAGE_UPDATE, null, new Key(1, 1), new byte[0], false);
        byte[] big = new byte[20000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 7);
        }
        Operation large = new Operation(Operation.OP_IMAGE_UPDATE, new Key(3, 4), new Key(3, 1), big, false);
        Operation[] ops = {create, move, empty, large};

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int written = 0;
        for (int i = 0; i < ops.length; i++) {
            written += OperationIO.writeOperation(out, ops[i]);
        }
        assertEquals(bytes.size(), written);
        assertEquals(4 * 30 + 5 + 4 + 0 + 20000, written);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        for (int i = 0; i < ops.length; i++) {
            Operation op = OperationIO.readOperation(in);
            assertEquals(ops[i].opCode, op.opCode);
            assertEquals(ops[i].start, op.start);
            assertEquals(ops[i].end, op.end);
            assertEquals(ops[i].relative, op.relative);
            assertEquals(ops[i].elapsed, op.elapsed);
            assertEquals(ops[i].stamp, op.stamp);
            if (ops[i].data.length == 0) {
                assertNull(op.data);
            } else {
                assertArrayEquals(ops[i].data, op.data);
            }
        }
        assertEquals(0, in.available());
    }
}
