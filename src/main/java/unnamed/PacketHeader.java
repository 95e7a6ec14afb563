/*
 * Encodes the 8-byte header placed before each stored packet: one channel byte, a 3-byte length
 * and a 4-byte time delta. readFrom rebuilds the length by padding its three bytes with a leading
 * zero into a 4-byte word, mirroring writeTo, which writes the length as a full word and then
 * overwrites its first byte with the channel, so only 24 bits of length survive.
 */
package unnamed;

public class PacketHeader {
    
    public int channel = -1;
    public int length = -1;
    public long timeDelta = -1L;
    
    public PacketHeader() {
        
    }
    
    public void reset() {
        this.channel = -1;
        this.length = -1;
        this.timeDelta = -1L;
    }
    
    public int readFrom(byte[] b, int where) {
        this.reset();
        int o = where;
        // Read unsigned, so channels 128..255 keep their top bit, which writePacket uses as a
        // marker flag.
        this.channel = DataUtil.unsignedByte(b[o]);
        ++o;
        byte[] integerBuf = new byte[4];
        integerBuf[0] = 0;
        integerBuf[1] = b[o];
        integerBuf[2] = b[o+1];
        integerBuf[3] = b[o+2];
        this.length = DataUtil.readInt(integerBuf, 0);
        o += 3;
        this.timeDelta = DataUtil.unsignedInt(DataUtil.readInt(b, o));
        return 8;
    }
    
    public static final int getSize() {
        return 8;
    }
    
    public byte[] toBytes() {
        byte[] b = new byte[getSize()];
        this.writeTo(b, 0);
        return b;
    }
    
    public int writeTo(byte[] b, int where) {
        int o = where;
        // 24-bit length; the first byte of the word carries the channel
        DataUtil.writeInt(this.length, b, o);
        b[o] = (byte)this.channel;
        o += 4;
        // Only the low 32 bits of timeDelta are kept.
        DataUtil.writeInt((int)this.timeDelta, b, o);
        return 8;
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("channel=");
        buf.append(this.channel);
        buf.append(" length=");
        buf.append(this.length);
        buf.append(" time_delta=");
        buf.append(this.timeDelta);
        return buf.toString();
    }
    
    /**
     * Round-trips a header through toBytes and readFrom and prints both forms for comparison.
     */
    public static final void main(String[] argv) {
        PacketHeader ph1 = new PacketHeader();
        ph1.channel = 2;
        ph1.length = 346;
        ph1.timeDelta = 546767L;
        System.out.println(ph1 + "\n");
        ph1.readFrom(ph1.toBytes(), 0);
        System.out.println(ph1);
    }

}
