package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A data chunk header. A chunk starts with a long (8 bytes) magic number
 * identifying the format, followed by an int (4 bytes) giving the size of
 * the header, the version, the flags and an optional name.
 */
public class ChunkHeader {

    /** Magic number for the supported format version. */
    public static final long MAGIC = 8602558503345283886L;

    /** Supported format version. */
    public static final int MAGIC_ID = 1986356084;

    public static final int ALT_MAGIC = 774778414;

    /** Upper bound for reasonable data chunk sizes. */
    public static final int MAX_DATA_SIZE = 1024 * 32;

    private long magic;
    private int size;
    private int version;
    private int flags;
    private String name;

    /**
     * Constructs a chunk header with the specified data.
     */
    public ChunkHeader(int version, int flags) throws UnknownVersionException {
        this(version, flags, null);
    }

    /**
     * Constructs a chunk header with the specified data.
     */
    public ChunkHeader(int version, int flags, String name) throws UnknownVersionException {
        magic = resolveMagic(version);
        // The fixed part of the header is 32 bytes, and any name follows from byte 32. A
        // 5-character name gives a size of 37.
        size = 32;
        this.version = version;
        this.flags = flags;
        this.name = name;
        if (name != null) size += name.length();
    }

    /**
     * Reads and constructs a chunk header from data.
     */
    public ChunkHeader(byte[] data) throws FormatException, UnknownVersionException {
        this(data, 0);
    }

    /**
     * Reads and constructs a chunk header from data at a specified starting offset.
     */
    public ChunkHeader(byte[] data, int offset) throws FormatException, UnknownVersionException {
        // The size at offset 8 is checked first. A value below 32 or beyond the array length
        // throws before any other field is read.
        size = DataUtil.readInt(data, offset + 8);
        if (size < 32 || size > data.length) {
            throw new FormatException("Offset outside range.");
        }
        magic = DataUtil.readLong(data, offset);
        version = DataUtil.readInt(data, offset + 12);
        // resolveMagic throws UnknownVersionException for any version other than MAGIC_ID. A known
        // version stored with a different magic throws FormatException instead.
        if (resolveMagic(version) != magic) {
            throw new FormatException("Unknown magic number.");
        }
        flags = DataUtil.readInt(data, offset + 16);
        // The name is the bytes from 32 up to size. It stays null when size is exactly 32 or when
        // those bytes would run past the array.
        int len = size - 32;
        if (len > 0 && offset + 32 + len <= data.length) {
            // Decoded with the platform default charset.
            name = new String(data, offset + 32, len);
        }
    }

    /**
     * Determines the appropriate magic number to use based on the version.
     */
    private long resolveMagic(int version) throws UnknownVersionException {
        // Only MAGIC_ID is known, so every header built or parsed here carries MAGIC.
        switch (version) {
            case MAGIC_ID:
                return MAGIC;
            default:
                throw new UnknownVersionException();
        }
    }

    /**
     * Retrieves the magic number identifying the format version.
     */
    public long getMagic() {
        return magic;
    }

    /**
     * Retrieves the format version, as a numeric value.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Retrieves the flags stored in this header.
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Retrieves an optional name for this chunk, or <code>null</code> if
     * there is no assigned name.
     */
    public String getName() {
        return name;
    }

    /**
     * Retrieves the size of the header (in bytes), including the name.
     */
    public int getSize() {
        if (name != null) return name.length() + 32;
        return 32;
    }

    /**
     * Converts this <code>ChunkHeader</code> to an array of data
     * which is returned.
     */
    public byte[] toBytes() {
        // Layout is magic at 0, size at 8, version at 12, flags at 16 and the name from 32. Bytes
        // 20 to 31 stay zero.
        byte[] data = new byte[getSize()];
        DataUtil.writeLong(magic, data, 0);
        DataUtil.writeInt(size, data, 8);
        DataUtil.writeInt(version, data, 12);
        DataUtil.writeInt(flags, data, 16);
        if (name != null && name.length() > 0) {
            DataUtil.copyStringBytes(name, 0, name.length(), data, 32);
        }
        return data;
    }

    /**
     * Creates a string representation of this header.
     */
    public String toString() {
        return new String(toBytes());
    }

    /**
     * Dumps this chunk header to the specified stream.
     */
    public void writeTo(OutputStream out) throws IOException {
        out.write(toBytes());
    }

    /**
     * Dumps this chunk header to the specified stream, starting at a specified offset.
     */
    public void writeToOffset(OutputStream out, int offset) throws IOException {
        out.write(toBytes(), offset, getSize() - offset);
    }

    /**
     * Reads and returns the next data chunk header from the specified stream.
     */
    public static ChunkHeader read(InputStream in) throws IOException, UnknownVersionException, FormatException {
        byte[] start = new byte[8];
        byte[] num = new byte[4];
        // The 8 magic bytes and 4 size bytes are read first, so the size can be checked against
        // MAX_DATA_SIZE (32768) before the header buffer is allocated.
        readFully(in, start, 0, 8);
        readFully(in, num, 0, 4);
        int size = DataUtil.readInt(num, 0);
        if (size < 12 || size > MAX_DATA_SIZE) {
            throw new FormatException("Data offset is being unreasonably large.");
        }
        // The buffer holds the whole header. The 12 bytes already read are copied in, and the
        // remaining size - 12 bytes are read after them before parsing.
        byte[] header = new byte[size];
        System.arraycopy(start, 0, header, 0, 8);
        System.arraycopy(num, 0, header, 8, 4);
        readFully(in, header, 12, size - 12);
        return new ChunkHeader(header);
    }

    private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) throw new EOFException();
            off += n;
            len -= n;
        }
    }
}
