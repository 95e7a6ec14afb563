package unnamed;

/**
 * SapHeader.java--Stores information needed by all SAP packets in a header
 * object.
 */
public class SapHeader {

    public static final int IPV4_TYPE = 0;  //origin is ipv4?
    public static final int IPV6_TYPE = 1;   //origin is ipv6?

    public byte version;   //version number
    public byte messageType;  //message type
    public boolean encrypted;   //encrypted?
    public boolean compressed;   //compressed payload?
    public short authLength;  //message authentication length
    public int msgIdHash;    //Message Identifier Hash
    public int origin;  //message originating source  //消息起源源
    public int[] offsets;
    public int reserved1, reserved2;  //implementation support
    public String payload;
    private static byte[] originBytes;


    public SapHeader(byte[] theBytes, int packetSize) {
	parse(theBytes, packetSize);
    }


    public SapHeader() {
    }

 //解析会话头
    public void parse(byte[] theBytes, int packetSize) {
	// The 8-byte fixed header must be present, and packetSize may not exceed the buffer.
	if (theBytes == null || packetSize < 8 || packetSize > theBytes.length) {
	    throw new IllegalArgumentException("Invalid SAP packet size: " + packetSize);
	}
	// Byte 0 holds version in bits 7-5, message type in bits 4-2, the encrypted flag in bit 1 and
	// the compressed flag in bit 0. For example, 36 gives version 1 and type 1.
	version = (byte) ((theBytes[0] >>> 5) & 0x07);
	messageType = (byte) ((theBytes[0] >>> 2) & 0x07);  
	encrypted =  ((theBytes[0] >>> 1) & 0x01) == 1;
	compressed = (theBytes[0] & 0x01) == 1;
	authLength = DataUtil.unsignedByte(theBytes[1]);   //auth data length 无符号位
	// Bytes 2-3 are read unsigned, so the hash stays within 0..65535.
	msgIdHash = DataUtil.unsignedShort(DataUtil.readShort(theBytes, 2));
	origin = DataUtil.readInt(theBytes, 4);   
	// The payload is taken as everything after the 8-byte header and the authentication
	// data, whose length is given in 32-bit words.
	int payloadStart = 8 + authLength * 4;
	if (payloadStart > packetSize) {
	    throw new IllegalArgumentException("Invalid SAP authentication length: " + authLength);
	}
	payload = DataUtil.bytesToString(theBytes, payloadStart, packetSize - payloadStart);
    }

	 /**
     * writeHeader -- Writes the message preamble to a series of bytes, so
     * the SAP message can be broadcast.  Writes an IPv4 full message (not
     * an SDP stub, and not encrypted).
     *
     * @param info SessionDescription object containing session information.
     * @param data byte array containing preamble -- this precedes the SDP text.
     *@return the number of bytes written
     */
    public static int writeHeader(SessionDescription info, byte[] data, int offset) {
	return writeHeader(info, data, offset, true);
    }


    /**
     * writeHeader -- Writes the message preamble to a series of bytes, so
     * the SAP message can be broadcast.  Writes an IPv4 message, and allows
     * calling software to specify whether to include the whole SDP text
     * in the message, or to include just the "o=" line.
     *
     * @param info SessionDescription object that contains SDP information.
     * @param data byte array to which the message information will be added.
     * @param isFullSdpSend boolean, true if the full SDP text is added to data array,
     *    false, if only the "o=" line is added.
     * @return the number of bytes written
     */
    public static int writeHeader(SessionDescription info, byte[] data, int offset, boolean isFullSdpSend) {
	int origOffset = offset;   // must take the passed-in offset into account
	byte[] bs;

	if(isFullSdpSend) {
	    // Only byte 0 and bytes 4-7 of the header are written. Bytes 1-3 keep whatever data
	    // already holds, which is zero in a freshly allocated array.
	    data[origOffset] = 32;   // version 1, message type 0
	} else {
	    data[origOffset] = 36;   // version 1, message type 1, "o=" payload only
	}

	// cache to avoid getAddress-method call each time.
	if (originBytes == null) {
	    // Fetched once into a static field shared by all callers.
	    originBytes = NetUtil3.getLocalAddressBytes();
	}
	// Only the first four bytes are copied, as an IPv4 origin.
	System.arraycopy(originBytes, 0, data, origOffset + 4, 4);

	if (isFullSdpSend) { 
	    bs = info.toString().getBytes();
	} else {
	    bs = ("o=" + info.originLine).getBytes();
	}
	// data must have room for offset + 8 + payload bytes, or arraycopy throws
	// IndexOutOfBoundsException.
	System.arraycopy(bs, 0, data, origOffset + 8, bs.length);
	// The count does not include offset.
	return 8 + bs.length;
    }


    public String toString() {
	return "V=" + version + " MT=" + messageType + " E=" + encrypted + " P=" + compressed +
	    " authlen=" + authLength + " msgidhash=" + msgIdHash + " orig=" + origin;
    }
   
}
