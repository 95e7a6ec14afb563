/*
 * Checks whether received datagrams look like well-formed RTP or RTCP by reading header fields
 * straight from the packet's byte array. A validator built with a socket and an SSRC also rejects
 * packets that come from this host and its own socket port and carry that SSRC, treating them as
 * its own traffic looped back. The host's addresses are read once into a static array that all
 * instances share. RTCP checking first vets the leading packet's type and SSRC; scanRtcp then
 * walks each packet of a compound datagram in turn, recursing on what remains.
 */
package unnamed;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Vector;

import prineto.util.OS;

public class PacketValidator {

    private static final boolean debug = DebugFlags.debug;
    private static final boolean verbose = false;
    /**
     * Always true, so every check it gates below runs.
     */
    private static final boolean strictChecks = true;
    
    /**
     * On Pocket PC the packet offset is ignored and the header is read from index 0.
     */
    private static final boolean pocketPc = OS.isPocketPC();
    
    /**
     * Filled on first use by loadLocalAddresses and not refreshed afterwards.
     */
    private static InetAddress[] localAddresses;

    /**
     * SSRCs treated as this host's own; the no-arg constructor leaves this null, which turns off
     * the SSRC loopback test.
     */
    private int[] ssrcs;
    /**
     * Supplies the local port for loopback detection; when null, that detection is skipped.
     */
    private ChainSocket socket;

    public PacketValidator() {
    }

    public PacketValidator(ChainSocket sock, int ssrc) {
	this.socket = sock;
	this.ssrcs = new int[]{ssrc};
    }

    /**
     * The null test outside the lock lets later calls skip locking, and loadLocalAddresses tests
     * again under the lock so the array is built once.
     */
    private static boolean isLocalAddress(InetAddress addr) {

	if (localAddresses == null) loadLocalAddresses();
	for (int i = 0; i < localAddresses.length; i++) {
	    if (addr.equals(localAddresses[i])) return true;
	}

	return false;
    }

    private static synchronized void loadLocalAddresses() {

	if (localAddresses == null) {
	    // An address that appears on several interfaces is stored only once.
	    Vector v = new Vector();
	    try {
		Enumeration eia = NetworkInterface.getNetworkInterfaces();
		while (eia.hasMoreElements()) {
		    NetworkInterface ni = (NetworkInterface) eia.nextElement();
		    Enumeration eaddr = ni.getInetAddresses();
		    while (eaddr.hasMoreElements()) {
			InetAddress addr = (InetAddress) eaddr.nextElement();
			if (!v.contains(addr)) v.addElement(addr);
		    }
		}
	    }
	    catch (Exception e) {
		// A failure ends the scan, but the addresses gathered up to that point are still kept.
		e.printStackTrace();
	    }

	    InetAddress[] a = new InetAddress[v.size()];
	    v.copyInto(a);
	    localAddresses = a;
	}
    }

    /** Whether a parsed RTP packet passes the same checks as a received datagram. */
    public static boolean isValid(ControlPacket packet) {
	// The new validator has neither a socket nor SSRCs, so only the header checks apply and the
	// loopback test never runs.
	return packet != null && packet.valid && new PacketValidator().isValidRtp(packet.datagram);
    }

    public boolean isValid(DatagramPacket packet, int packetType) {

	if (packet == null) {
	    if (debug) System.err.println("PacketValidator.isValid: Invalid null packet!");
	    return false;
	}

	// Types 0, 3 and 4 pass without inspection; 1 selects the RTP checks and 2 the RTCP checks;
	// any other value fails.
	switch (packetType) {
	case 1:
	    return isValidRtp(packet);
	case 2:
	    return isValidRtcp(packet);
	case 0:
	    return true;
	case 3:
	    return true;
	case 4:
	    return true;
	default:
	    if (debug) System.err.println("PacketValidator.isValid: Invalid packet type!");
	    return false;
	}
    }

    public boolean isValidRtp(DatagramPacket packet) {
	
	// A packet counts as loopback only when its source port equals this socket's local port and
	// its source address belongs to this host. The flag never rejects a packet by itself; it only
	// arms the SSRC match below.
	boolean isLoopback = false;
	if (socket != null) {
	    if (packet.getPort() == socket.getLocalPort() &&
		isLocalAddress(packet.getAddress())) {
		isLoopback = true;
	    }
	}

	return isValidRtpPacket(packet.getData(), pocketPc?0:packet.getOffset(), packet.getLength(),
	    isLoopback);
    }

    private boolean isValidRtpPacket(byte[] b, int offset, int length, boolean off) {

	if (length+offset > b.length) {
	    if (debug) System.err.print("PacketValidator.isValidRTP: The input length is greater than the input array size!");
	    return false;
	}

	if (offset+length-1 >= b.length) {
	    if (debug) System.err.println("PacketValidator.isValidRTP: Array index check failed!");
	    return false;
	}

	// V
	byte version = (byte) ((b[offset] >>> 6) & 0x03);
	// The mask after the unsigned shift removes the sign-extended bits, so a first byte of 0x80,
	// read as -128, still gives version 2.
	if (version != 2) {
	    if (debug) System.err.println("PacketValidator.isValidRTP: Wrong version of RTP packet! " + version + " != " + 2);
	    return false;
	}

	// Payload Type
	byte payloadType = (byte) (b[offset + 1] & 0x7f);
	// Payload type is the low 7 bits of the second byte, so it ranges from 0 to 127, and only 72
	// to 76 are rejected; a second byte of 0xC8 gives 72 and fails.
	if ((payloadType < 0 || payloadType > 71) && (payloadType < 77 || payloadType > 127)) {
	    if (debug) System.err.println("PacketValidator.isValidRTP: Invalid payload type of RTP packet!");
	    return false;
	}

	    // Loopback check SSRC
	if (ssrcs != null && (b.length >= offset + 8 + 4)) {
	    // The SSRC is read from header bytes 8 to 11, but only when the array holds those 12
	    // bytes; a match rejects the packet only if it is loopback.
	    int hostSSRC = DataUtil.readInt(b, offset + 8);
	    
	    for (int i=0; i < ssrcs.length; i++) {
		if (ssrcs[i] == hostSSRC && off) {
		    return false;
		    }
	    }
	}	

	// Padding
	byte padding = 0;
	if (strictChecks && ((b[offset] >>> 5) & 0x1) == 1) {
	    // When the P bit is set, the last byte gives the padding count, which may not exceed what
	    // follows the 12-byte fixed header.
	    padding = b[offset + length - 1];
	    if (padding > length - 12) {
		if (debug) System.err.println("PacketValidator.isValidRTP: Invalid number of padding bytes of RTP packet!");
		return false;
	    }
	}

	// CC
	byte cc = (byte) (b[offset] & 0xf);
	// Each CSRC takes 4 bytes after the fixed header, so cc=3 needs 12 bytes of what is left after
	// the header and padding.
	if (strictChecks && (cc * 4 > length - 12 - padding)) {
	    if (debug) System.err.println("PacketValidator.isValidRTP: Invalid CSRC count!");
	    return false;
	}

	// Extension
	if (strictChecks && ((b[offset] >>> 4) & 0x1) == 1) {
	    
	    // The extension header follows the CSRC list, and its 16-bit length at +2 counts 32-bit
	    // words after its own 4-byte header, hence (hlen+1)*4. With cc=0 and hlen=2, at least 12
	    // bytes must remain past the fixed header and padding.
	    int extOffset = 12 + cc * 4;
	    
	    if (offset+extOffset+2 >= b.length) {
		if (debug) System.err.println("PacketValidator.isValidRTP: Array index check failed!");
		return false;
	    }

	    int hlen = DataUtil.unsignedShort(DataUtil.readShort(b, offset+extOffset+2));
	    if ((hlen + 1) * 4 > length - extOffset - padding) {
		if (debug) System.err.println("PacketValidator.isValidRTP: Invalid size of header extension!");
		return false;
	    }
	}

	return true;
    }

    public boolean isValidRtcp(DatagramPacket packet) {

	boolean isLoopback = false;
	if (socket != null) {
	    if (packet.getPort() == socket.getLocalPort() &&
		isLocalAddress(packet.getAddress())) isLoopback = true;
	}

	return isValidRtcpPacket(packet.getData(), pocketPc?0:packet.getOffset(), packet.getLength(), 
	    isLoopback);
    }

    private boolean isValidRtcpPacket(byte[] b, int offset, int length, boolean off) {

	if (length+offset > b.length) {
	    if (debug) System.err.println("PacketValidator.isValidRTCP: The input length is greater than the input array size!");
	    return false;
	}

	if (offset+1 >= b.length) {
	    if (debug) System.err.println("PacketValidator.isValidRTP: Array index check failed!");
	    return false;
	}

	int pt = b[offset + 1] & 0xff;
	// Only SR or RR may lead the datagram; the later packets of a compound are checked by type in
	// scanRtcp.
	if (pt != RtcpPacket.RTCP_SR && pt != RtcpPacket.RTCP_RR && strictChecks) {
	    if (debug) System.err.println("PacketValidator.isValidRTCP: Invalid RTCP packet type (" + pt + ")!");
	    return false;
	}

	   // Loopback check SSRC
	if (ssrcs != null && (b.length >= offset + 4 + 4)) {
	    // The RTCP sender SSRC sits at bytes 4 to 7, straight after the 4-byte common header.
	    int hostSSRC = DataUtil.readInt(b, offset + 4);
	    
	    for (int i=0; i < ssrcs.length; i++) {
		if (ssrcs[i] == hostSSRC && off) {
		    return false;
		    }
	    }
	}	

	// Scanning starts at the same offset, so the leading packet is parsed again along with the
	// rest.
	return scanRtcp(b, offset, length);
    }

    /**
     * Parses one RTCP packet at offset, works out where the next one begins from its type-specific
     * layout and its length field, then recurses on the bytes that remain. Here length is the
     * number of bytes left from offset, and a call returns true once nothing remains.
     */
    public boolean scanRtcp(byte[] b, int offset, int length) {

	int start = offset;
	if (offset+3 >= b.length) {
	    if (debug) System.err.println("PacketValidator.scanRTCP: Array index check failed! " + (offset+3) + " >= " + b.length);
	    return false;
	}

	// V
	if ((byte) ((b[offset] >>> 6) & 0x03) != 2 && strictChecks) {
	    if (debug) System.err.println("PacketValidator.scanRTCP: Wrong version ("+((b[offset] >>> 6) & 0x03)+") of RTCP packet at offset " + offset + "!");
	    return false;
	}

	// P
	boolean padding = ((b[offset] >>> 5) & 0x1) == 1;

	// RC
	byte count = (byte) (b[offset] & 0x1f);

	// Length
	int rtcpLength = ((b[offset + 2] << 8) & 0xff00) | (b[offset + 3] & 0xff);

	// Packet type
	int packetType = b[offset + 1] & 0xff;

	// The length field is the packet size in 32-bit words minus one, so 7 means 32 bytes; count is
	// the low 5 bits of the first byte.
	switch(packetType) {
	case RtcpPacket.RTCP_SR: // SR
	    // RC * 24 Reception report size
            // 28 SSRC + SR headersize
	    offset += 28 + count * 24;
	    if (offset < (rtcpLength + 1) * 4) {
		 offset += 2;
	    }
	    break;
	case RtcpPacket.RTCP_RR: // RR
	    // RC * 24 Reception report size
            // 8 SSRC header size
	    offset += 8 + count * 24;
	    // For RR with count=1 and a length field of 7, offset moves 8+24=32, which is not below
	    // 32, so no extra step is taken.
	    if (offset < (rtcpLength + 1) * 4) {
		offset += 2;
	    }
            break;
	case RtcpPacket.RTCP_SDES: // SDES
	    // Skips the common header. Each chunk then has a 4-byte SSRC followed by items of type,
	    // length and data, ended by a zero byte.
	    offset += 4;
            for (int i = 0; i < count; i++) {
		offset += 4;
		while (offset < b.length && b[offset] != 0) {
		    offset++; // Type
		    if (offset >= b.length) {
			if (debug) System.err.println("PacketValidator.scanRTCP: Array index check failed! " + offset + " >= " + b.length);
			return false;
		    }
		    int sdesLength = b[offset++] & 0xff;
		    // An item length that runs past the array is cut to what remains, so offset stops at
		    // the array end instead of failing.
		    if (sdesLength > b.length - offset) {
			sdesLength = b.length - offset;
		    }
		    else if (sdesLength < 0) {
			return false;
		    }
		    offset += sdesLength;
		}
		// Steps over the terminating zero, then pads the chunk to a 4-byte boundary.
		offset++;
		while (offset % 4 != 0) {
		    offset++;
		}
	    }
            break;
	case RtcpPacket.RTCP_BYE: // BYE
	    // Covers the header plus one 4-byte SSRC per count. When the length field covers more
	    // words than there are SSRCs, a reason follows as a length byte and text, padded to 4
	    // bytes.
	    offset += 4 + count * 4;
	    if (count < rtcpLength) {
		if (offset >= b.length) {
		    if (debug) System.err.println("PacketValidator.scanRTCP: Array index check failed! " + offset + " >= " + b.length);
		    return false;
		}
		offset += 1 + (b[offset] & 0xff);
		while (offset % 4 != 0) {
		    offset++;
		}
	    }
            break;
	case RtcpPacket.RTCP_APP: // APP
	    // Header, SSRC and 4-byte name take 12 bytes, and the field minus two gives the words
	    // after them, so the total is (rtcpLength+1)*4 bytes.
	    offset += 12 + (rtcpLength - 2) * 4;
	    break;
	case RtcpPacket.RTCP_RTPFB:
	    // Covers the header plus 8 bytes per count; the length field below extends this if it
	    // declares more.
	    offset += 4 + count * 8;
	    break;
	default:
	    if (debug) System.err.println("PacketValidator.scanRTCP: Invalid RTCP type (" + packetType + ").");
	    return false;
	}

	while (offset % 4 != 0) {
	    offset++;
	}

	// The declared size can only lengthen the step; a parsed size larger than the field is kept as
	// it is.
	if (offset < start + (rtcpLength + 1) * 4) {
	    // Skip to the end declared by the length field
	    offset = start + (rtcpLength + 1) * 4;
	}

	// Compute current packet length
	int packetLength = length - (offset - start);

	// Remaining bytes mean another packet follows, and padding is then refused because only the
	// last packet may carry it. Zero or a negative remainder ends the scan as valid.
	if (packetLength > 0) {
	    if (padding) {
		if (debug) System.err.println("PacketValidator.scanRTCP: Padding specified for other than the last packet!");
		return false;
	    }
	    return scanRtcp(b, offset, packetLength);
	}
	else {
	    return true;
	}
    }

}
