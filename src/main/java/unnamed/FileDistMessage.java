package unnamed;

public class FileDistMessage {

    private static final boolean DEBUG = false;

    private static boolean tooNewWarned    = false;
    private static boolean unknownTypeWarned = false;

    public static final int MAX_PACKET_LEN = 256;


    // Message subtypes, kept in the low three bits of the second header byte.
    //
    //  TYPE_DATA carries a timestamp, a length and the data itself.
    //
    //  TYPE_NAME carries the file's name, its label, its size and its mode.
    //
    //  TYPE_DONE signals the end of transmission for the file.
    public static final int TYPE_DATA  = 0;
    public static final int TYPE_NAME  = 1;
    public static final int TYPE_DONE  = 2;

    // Flags
    public static final int FLAGS_NONE = 0;

    // Name message
    public boolean     hasName  = false;
    public int   version  = 0;
    public String      fileName = null;
    public byte[]      fileNameBytes = null;
    public String      fileLabel = null;
    public long        fileSize = -1;
    public int         fileMode = -1;
    // Data message
    public byte[]      payload  = null;
    public int         cursor   = -1;
    public int         length   = -1;
    public long        timestamp  = -1;
    // Done message
    public boolean complete = false;
    // Any message
    public int ssrc = -1;
    public int type; // one of the TYPE_* constants
    public byte id = -1;
    public boolean idSet=false;
    
    // ID as parameter for outgoing packets 
    public FileDistMessage(byte myId){
        this.id=myId;
        idSet=true;
    }
    
    public FileDistMessage(ControlPacket packet) {
        parse(packet);
    }

    public void parse(ControlPacket packet) {
        payload  = packet.payload.getData();
        int offset = packet.payload.getOffset();
        
        id=payload[offset++];
        idSet = true;
        
        ssrc = packet.ssrc;
        type = payload[offset] & 0x07;
        version = (payload[offset] & 0xc0) >> 6;
        if (version > 1) { if (!tooNewWarned) { tooNewWarned = true; System.err.println("We got a too new FileDist (v="+version+") from SSRC: "+packet.ssrc); } return; }
        offset++;


        switch (type) {
        case TYPE_DATA:
            timestamp = DataUtil.readLong(payload, offset); offset += 8;
            length    = DataUtil.readInt(payload, offset); offset += 4;
            cursor = offset;
            break;

        case TYPE_NAME:
            //  Name
            hasName = true;
            int tmpLen = DataUtil.readInt(payload, offset); offset += 4;
            if (tmpLen < 0 || tmpLen > payload.length - offset) { hasName = false; return; }
            fileNameBytes = new byte[tmpLen];
            System.arraycopy(payload, offset, fileNameBytes, 0, tmpLen);
            fileName = new String(fileNameBytes);
            offset += tmpLen;
            //Label
            tmpLen = DataUtil.readInt(payload, offset); offset += 4;
            fileLabel = new String(payload, offset, tmpLen); offset += tmpLen;
            //Size
            fileSize = DataUtil.readLong(payload, offset); offset += 8;
            //File mode
            fileMode = DataUtil.readInt(payload, offset); offset += 4;
            cursor = -1;
            payload = null;
            length = -1;
            timestamp = -1;
            break;

        case TYPE_DONE:
            complete = true;
            
            break;

        default:
            if (!unknownTypeWarned) {
                unknownTypeWarned = true;
            System.err.println("We got a FileDist packet of unknown type ("+type+") from SSRC: "+packet.ssrc);
            }
        }
    }

    public int headerLength() {
        return 14;
    }
    
    // All parameters should be checked for validity in the calling method     
    public int writeData(byte[] source, int offSet, byte[] dest, int arrayOffset, int len, long timeStamp) {
        
        if (!idSet){
            System.err.println("id not set");
            return -1;
        }
        
        if(len+offSet> source.length)
            len=source.length - offSet;
    
        /* Write header */
        int curPos = arrayOffset;
        int offset = 0;
        
        dest[curPos++] = id;
        idSet=true;
        dest[curPos]  = (byte) (version << 6); //version
        dest[curPos] |= offset;     //padding
        curPos++;
        
        // note that the timeStamp is long, not int
        DataUtil.writeLong(timeStamp,dest,curPos);    curPos += 8;
        DataUtil.writeInt(len,dest,curPos);       curPos += 4;
        
        System.arraycopy(source,offSet,dest,curPos,len);
        curPos += len;

        return curPos-arrayOffset;
    }

    public byte[] buildNameMessage(byte[] dig, String fName, long fSize, int fMode){
        
        if (!idSet){
            System.err.println("id not set");
            return null;
        }
        
        byte[] nameBytes = fName.getBytes();
        byte[] msg= new byte[
             6+ // id, version and type, digest length (int)
             dig.length+
             4+                 // name length (int)
             nameBytes.length+
             8+                 // file size (long)
             4                  // file mode (int)
        ];
        int curPos = 0;
        msg[curPos++] = id;
        idSet=true;
        msg[curPos]=(byte)(version << 6); //version
        msg[curPos] |= TYPE_NAME;      curPos++;
        int len=dig.length;
        DataUtil.writeInt(len,msg,curPos);      curPos += 4;
        System.arraycopy(dig,0,msg,curPos,len); curPos += len;
        len=nameBytes.length;
        DataUtil.writeInt(len,msg,curPos);      curPos += 4;
        System.arraycopy(nameBytes,0,msg,curPos,len); curPos += len;
        DataUtil.writeLong(fSize,msg,curPos);     curPos += 8;
        DataUtil.writeInt(fMode,msg,curPos);    curPos += 4;

        return msg;
    }

    /**See buildNameMessage*/
    public byte[] buildDoneMessage() {
        if (!idSet){
            System.err.println("id not set");
            return null;
        }
        
        byte[] msg= new byte[
             6 // id, version and type, padding
        ];
        int curPos = 0;
        msg[curPos++] = id;
        msg[curPos]=(byte)(1 << 6); //version 1
        msg[curPos] |= TYPE_DONE;      curPos++;
        // Assumed that padding is already 0
        return msg;
    }

    public void setId(byte myId){
        this.id=myId;
        idSet=true;
    }
}
