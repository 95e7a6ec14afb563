/*
 * Maps a recorded time to a byte offset in the data file as a fixed 12-byte record: a 4-byte time
 * delta followed by an 8-byte offset, both -1 until set or read.
 */
package unnamed;

public class IndexEntry {
    
    public long timeDelta = -1L;
    public long offset = -1L;
    
    public IndexEntry() {
        
    }
    
    public void reset() {
        this.timeDelta = -1L;
        this.offset = -1L;
    }
    
    /**
     * Returns the bytes consumed, 12, so callers can step through consecutive entries; the time is
     * read back as unsigned.
     */
    public int readFrom(byte[] b, int where) {
        this.reset();
        int o = where;
        this.timeDelta = DataUtil.unsignedInt(DataUtil.readInt(b, o));
        o += 4;
        this.offset = DataUtil.readLong(b, o);
        return 12;
    }
    
    public static int getSize() {
        return 12;
    }
    
    public byte[] toBytes() {
        byte[] b = new byte[getSize()];
        this.writeTo(b, 0);
        return b;
    }
    
    public int writeTo(byte[] b, int where) {
        int o = where;
        // Only the low 32 bits of timeDelta are stored.
        DataUtil.writeInt((int)this.timeDelta, b, o);
        o += 4;
        DataUtil.writeLong(this.offset, b, o);
        return 12;
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(" time_delta=");
        buf.append(this.timeDelta);
        buf.append(" offset=");
        buf.append(this.offset);
        return buf.toString();
    }
    
    /**
     * Round-trips one entry through toBytes and readFrom and prints it before and after.
     */
    public static final void main(String[] argv) {
        IndexEntry e1 = new IndexEntry();
        e1.timeDelta = 546767L;
        e1.offset = 5683654L;
        System.out.println(e1 + "\n");
        e1.readFrom(e1.toBytes(), 0);
        System.out.println(e1);
    }

}
