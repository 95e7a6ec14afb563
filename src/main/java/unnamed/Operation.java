package unnamed;

/**
 * An opcode with optional start and end keys, a payload and timing. The fields are public and read
 * and written directly by OperationIO.
 */
public class Operation implements Cloneable {

    public static final int OP_CODE_BASE = 30;

    public static final byte OP_CREATE = 50;
    public static final byte OP_DELETE = 51;
    public static final byte OP_CARET = 52;
    public static final byte OP_53 = 53;
    public static final byte OP_54 = 54;
    public static final byte OP_55 = 55;
    public static final byte OP_56 = 56;
    public static final byte OP_57 = 57;
    public static final byte OP_58 = 58;
    public static final byte OP_MOVE = 59; // top left corner to two shorts
    public static final byte OP_RESHAPE = 60; // start and end points of a shape: four shorts
    public static final byte OP_61 = 61;
    public static final byte OP_62 = 62;
    public static final byte OP_63 = 63;
    public static final byte OP_64 = 64;
    public static final byte OP_65 = 65;
    public static final byte OP_66 = 66;
    public static final byte OP_67 = 67;
    public static final byte OP_68 = 68;
    public static final byte OP_INSERT = 69; // text character or freehand point at an index
    public static final byte OP_REMOVE = 70; // text character at an index
    public static final byte OP_FLAGS = 71; // an item's flags byte
    public static final byte OP_COLOR = 72;
    public static final byte OP_FONT = 73;
    public static final byte OP_74 = 74;
    public static final byte OP_TITLE = 75;
    public static final byte OP_IMAGE_UPDATE = 76;
    public static final byte OP_VNC_CLIENT_MESSAGE = 77; // a viewer's message for the VNC server
    public static final byte OP_PALETTE = 78;
    public static final byte OP_USER_ON = 79; // a participant gets control of the shared desktop
    public static final byte OP_USER_OFF = 80; // a participant loses control of the shared desktop
    public static final byte OP_CURSOR = 81;
    public static final byte OP_OFFSET = 82; // origin of the shared desktop's viewport
    public static final byte OP_VNC_SERVER_MESSAGE = 83;
    public static final byte OP_CLIPBOARD = 84; // a viewer's copy, cut or paste
    public static final byte OP_COMPRESSED_IMAGE_UPDATE = 85;

    /**
     * The smallest discrete opcode value. Opcode values greater than or
     * equal to this value and less than or equal to
     * <code>MAX_OP_CODE</code> indicate defined opcodes.
     */
    private static final int MIN_OP_CODE = 50;

    /**
     * The largest discrete opcode value. Opcode values greater than or
     * equal to <code>MIN_OP_CODE</code> and less than or equal to this
     * value indicate defined opcodes.
     */
    private static final int MAX_OP_CODE = 85;

    /**
     * Zero means no start time is set, and new operations then keep elapsed at 0.
     */
    public static long startTime = 0;

    public byte opCode;
    public byte[] data;
    public boolean relative;
    public int elapsed;
    public int stamp;
    public boolean enabled;
    public Key start;
    public Key end;

    /**
     * Constructs an operation with the specified values. If a start time is
     * set, the elapsed time (in tenths of a second) since then is recorded.
     */
    public Operation(byte opCode, Key start, Key end, byte[] data, boolean relative) {
        this.opCode = opCode;
        this.start = start;
        this.end = end;
        this.data = data;
        this.relative = relative;
        if (startTime != 0) {
            // The millisecond difference is divided before the cast, giving tenths of a
            // second. For example, 12,345 ms since startTime gives 123.
            elapsed = (int)((System.currentTimeMillis() - startTime) / 100);
        }
        stamp = PaintState.localStamp;
    }

    /**
     * Indicates whether the integer represents a defined opcode value.
     * @return <code>true</code> if the key parameter represents a defined
     * opcode value; <code>false</code> if it does not represent any
     * defined opcode
     */
    public static final boolean isOpCode(int key) {
        // The range is inclusive, 50 to 85. Negative byte values promoted to int always fail.
        return (key >= MIN_OP_CODE && key <= MAX_OP_CODE);
    }

    /**
     * Implements Cloneable by copying this object. The data and keys are
     * copied as well, and the elapsed time is refreshed.
     */
     public Object clone() {
        // Data and keys are deep copied, so the clone can change without touching this operation.
        // The other fields are copied as is by super.clone.
        Operation clone = null;
        try {
            clone = (Operation)super.clone();
            if (data != null) {
                clone.data = (byte[])data.clone();
            }
            if (start != null) {
                clone.start = (Key)start.clone();
            }
            if (end != null) {
                clone.end = (Key)end.clone();
            }
            // Elapsed is refreshed only when a start time is set. Otherwise the clone keeps this
            // operation's value.
            if (startTime != 0) {
                clone.elapsed = (int)((System.currentTimeMillis() - startTime) / 100);
            }
        } catch (CloneNotSupportedException e) {
            //--shouldn't ever occur... but if it does
            System.err.println("Cloning error: " + e);
        }
        // Operation implements Cloneable, so super.clone does not throw here and the result is not
        // null.
        return clone;
    }

    public String toString() {
        StringBuffer s = new StringBuffer("OP<");
        s.append(opCode);
        s.append('>');
        return s.toString();
    }
}
