package unnamed;

import java.io.RandomAccessFile;
import java.net.InetAddress;

/**
 * This class implements the MVCR data-header.
 */
public class DataHeader {

    /**
     * Version
     */
    public byte version = 0;

    /**
     * Marker flag
     */
    public boolean marker = false;

    /**
     * Media type
     */
    public byte type = 0;

    /**
     * Extended header is present
     */
    public boolean extended = false;

    /**
     * Number of channels in use
     */
    public int channels = -1;

    /**
     * Where port
     */
    public int port = -1;

    /**
     * Where address
     */
    public int address = -1;

    /**
     * When time
     */
    public long time = -1;

    /**
     * Metrics array (0 .. channels)
     */
    public int[] metrics = null;

    /**
     * Extended identification
     */
    public String extendedId = null;

    /**
     * Standard constructor
     */
    public DataHeader() {
    }

    /**
     * A null address is stored as 0. Otherwise the int is read with DataUtil.readInt from offset
     * 0 of the raw address bytes.
     */
    public void setAddress(InetAddress ia) {
        if (ia == null) {
            this.address = (int) 0L;
        } else {
            this.address = DataUtil.readInt(ia.getAddress(), 0);
        }
    }

    /**
     * Reset all parameters
     */
    public void reset() {
        // version and type become -1, unlike their 0 defaults, so a header that was never decoded
        // can be told apart.
        this.version = -1;
        this.marker = false;
        this.type = -1;
        this.extended = false;
        this.channels = -1;
        this.port = -1;
        this.address = -1;
        this.time = -1;
        this.metrics = null;
        this.extendedId = null;
    }

    /**
     * Read from file
     */
    public int read(RandomAccessFile f) {
        // Returns the bytes consumed, or -1 on a bad identifier or any exception. The fixed part
        // is 20 bytes: 4 identifier, 1 flags, 1 channels, 2 port, 4 address, 8 time.
        int nbLength = 0;
        this.reset();

        // fixed data-header
        byte[] buff = new byte[1024];
        try {
            f.read(buff, 0, 20);
            if (decodeHeader(buff, 0) == -1) {
                return -1;
            }
            nbLength += 20;

            // metrics 
            f.read(buff, 0, channels * 4);
            decodeMetrics(buff, 0);
            nbLength += (channels * 4);

            // extendedId
            if (extended) {
                // One unsigned length byte, 0..255, followed by that many bytes of id.
                short s = DataUtil.unsignedByte( (byte) f.read());
                nbLength++;
                f.read(buff, 0, (int) s);
                extendedId = new String(buff, 0, s);
                nbLength += s;
            }
        } catch (Exception ioe) {
            System.err.println("Error reading file, " + ioe);
            return -1;
        }
        return nbLength;
    }

    /**
     * Parse data-header from byte-array
     */
    public int parse(byte b[], int offset) {
        // Returns the total bytes decoded. It gives -1 only when the identifier does not match.
        this.reset();
        int pos = offset;
        // decode header
        int i = decodeHeader(b, pos);
        if (i == -1) {
            return -1;
        }
        pos += i;
        // metrics 
        i = decodeMetrics(b, pos);
        pos += i;
        // extendedId 
        i = decodeExtendedId(b, pos);
        pos += i;
        // number of decoded bytes
        return (pos - offset);
    }

    /**
     * Parse the fixed header from byte array
     * @param b byte array 
     * @param offset offset 
     */
    public int decodeHeader(byte[] b, int offset) {
        int pos = offset;
        // check if identifyer is equal to 'MVCR'
        String tmp = new String(b, pos, 4);
        if (tmp.compareTo("MVCR") != 0) {
            System.err.println("Invalid data-header identifyer: " + tmp);
            return -1;
        }
        // shift
        pos += 4;

        // fixed data-header
        this.version = (byte) ( (b[pos] >>> 6) & 0x03);
        this.marker = ( ( (b[pos] >>> 5) & 0x01) == 1);
        this.type = (byte) ( (b[pos] >>> 3) & 0x03);
        this.extended = ( ( (b[pos] >>> 2) & 0x01) == 1);
        pos++;
        // Read unsigned, so channels ranges over 0..255.
        this.channels = DataUtil.unsignedByte(b[pos]);
        pos++;
        // Read unsigned, 0..65535. For example, the bytes of (short) 65447 decode back to 65447.
        this.port = DataUtil.unsignedShort(DataUtil.readShort(b, pos));
        pos += 2;
        this.address = DataUtil.readInt(b, pos);
        pos += 4;
        this.time = DataUtil.readLong(b, pos);
        pos += 8;
        // number of decoded bytes
        return (pos - offset);
    }

    /**
     * Decode encoded metrics in byte array
     * @param b byte array 
     * @param offset offset 
     */
    public int decodeMetrics(byte[] b, int offset) {
        int pos = offset;
        // parse metrics
        this.metrics = new int[channels];
        for (int i = 0; i < this.channels; i++) {
            this.metrics[i] = DataUtil.readInt(b, pos);
            pos += 4;
        }
        // number of decoded bytes
        return (pos - offset);
    }

    /**
     * Decode extended Id in byte array
     * @param b byte array 
     * @param offset offset 
     */
    public int decodeExtendedId(byte[] b, int offset) {
        int pos = offset;
        // Uses the extended flag set by decodeHeader.
        if (extended) {
            short len = DataUtil.unsignedByte(b[pos]);
            pos++;
            extendedId = new String(b, pos, len);
            pos += len;
        }
        // number of decoded bytes
        return (pos - offset);
    }

    /**
     * Returns the length of the header in bytes.<br>
     * After the data-header, metrics, and an optional extendedId are transmitted.
     */
    public int getSize() {
        // The 20-byte fixed header is five 4-byte words. With 10 channels and a 31-character id:
        // (5 + 10) * 4 + 1 + 31 = 92.
        int l = (5 + channels) * 4;
        if (extendedId != null) {
            // get length extendedId (max 255)
            l += 1 + (extendedId.length() > 255 ? 255 : extendedId.length());
        }
        return l;
    }

    /**
     * Serialize the setting in a byte[]
     * @return byte[] of the size returned by getSize()
     */
    public byte[] toBytes() {
        // Sized from channels, while write emits metrics.length entries. The two must agree for
        // the array to fit.
        byte[] b = new byte[getSize()];
        this.write(b, 0);
        return b;
    }

    /**
     * Write into byte array
     */
    public int write(byte[] b, int offset) {
        int pos = offset;
        // identifyer
        System.arraycopy("MVCR".getBytes(), 0, b, pos, 4);
        pos += 4;

        // fixed data-header
        b[pos] = (byte) ( (this.version << 6) & 0xC0);
        if (this.marker) {
            b[pos] |= (1 << 5);
        }
        b[pos] |= (byte) ( (this.type << 3) & 0x18);
        // Set extended bit in header if extended Id is present
        if ( (this.extendedId != null) && (this.extendedId.length() > 0)) {
            b[pos] |= (1 << 2);
            // Writing sets extended as a side effect whenever a non-empty extendedId is present.
            this.extended = true;
        }
        pos++;
        // The cast keeps only the low 8 bits, so values above 255 wrap.
        b[pos] = (byte) channels;
        pos++;
        // Ports above 32767 become negative shorts. The unsigned read in decodeHeader restores
        // them.
        DataUtil.writeShort( (short) this.port, b, pos);
        pos += 2;
        DataUtil.writeInt(this.address, b, pos);
        pos += 4;
        DataUtil.writeLong(this.time, b, pos);
        pos += 8;

        // metrics
        if (this.metrics != null) {
            for (int i = 0; i < metrics.length; i++) {
                DataUtil.writeInt(metrics[i], b, pos);
                pos += 4;
            }
        }

        // extended Id
        if ( (extendedId != null) && (extendedId.length() > 0)) {
            int len = extendedId.length();
            // Longer ids are cut to 255, the largest value the one-byte length can hold.
            if (len > 255) {
                len = 255;
            }
            b[pos] = (byte) len;
            pos++;
            // insert extendedId
            System.arraycopy(extendedId.getBytes(), 0, b, pos, len);
            pos += len;
        }
        return pos - offset;
    }

    /** 
     * Get parameters as string 
     */
    public String toString() {
        String str = "v=" + this.version +
                     " c="+ this.marker +
                     " t=" + this.type + 
                     " x=" + this.extended + " channels=" + this.channels +
                     " where_port=" + this.port +
                     " where_address=" + DataUtil.intToIpAddress(this.address) +
                     " when=" + this.time;
        if (metrics != null) {
            for (int i = 0; i < metrics.length; i++) {
                str += " m" + i + "=" + metrics[i];
            }
        }
        str += " x_id=\"" + this.extendedId + "\"";
        return str;
    }

    /**
     * Round trip: prints a header, serializes it, parses it back into the same object and prints
     * it again.
     */
    public static final void main(String[] args) {
        DataHeader dh = new DataHeader();
        dh.version = 0;
        dh.marker = false;
        dh.type = 0;
        dh.channels = 10;
        dh.port = 65447;
        try {
            dh.address = DataUtil.readInt(InetAddress.getByName("224.3.4.2").getAddress(), 0);
        } catch (Exception e) {
            System.err.println("Error setting where_address, " + e);
            dh.address = 56365;
        }
        dh.time = System.currentTimeMillis();
        dh.metrics = new int[10];
        dh.metrics[0] = 0;
        dh.metrics[1] = 165;
        dh.metrics[2] = 145;
        dh.metrics[3] = 14;
        dh.metrics[4] = 12;
        dh.metrics[5] = 1543;
        dh.metrics[6] = 153;
        dh.metrics[7] = -51;
        dh.metrics[8] = 5431;
        dh.metrics[9] = -53454;
        dh.extendedId = "This is a nice extended id. :-)";

        System.out.println(dh + "\n");
        byte[] b = dh.toBytes();
        dh.parse(b, 0);
        System.out.println(dh);
    }
}
