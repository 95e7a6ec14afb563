/*
 * Holds one probe as a fixed 36-byte big-endian record: major and minor (bytes 0–7), IPv4 address
 * (8–11), port (12–13), TTL (14), multicast flag (15), session id (16–19), sent time in ms (20–27)
 * and received time in ms (28–35). A packet is built either from a text spec, which stamps the
 * sent time, or from received bytes, which stamps the received time, so getRoundTrip() gives
 * receive time minus send time. Getters decode the bytes in place, setTtl() rewrites the TTL and
 * sent time, and toPacket() addresses a copy to the stored host and port. The public count, index
 * and totalTime fields are not in the bytes; compareTo() ranks replies by them.
 */
package unnamed;

import java.net.DatagramPacket;

public class ProbePacket implements java.lang.Comparable {
	
	public static final int PACKET_LENGTH = 36;
	/**
	 * Number of replies summed into totalTime; it starts at 1 so compareTo's average does not
	 * divide by zero unless it is set to 0.
	 */
	public int count = 1;
	/**
	 * Last tie-breaker in compareTo when averages match; the lower index ranks first.
	 */
	public long index = 0;
	/**
	 * Summed milliseconds; totalTime / count is the average that compareTo ranks by.
	 */
	public long totalTime = 0; 	

	private byte[] data = null;
		
	public ProbePacket(String answer, int sessionId) {
		String buf = null;
		
		if (answer.startsWith("probe:")) {
			buf = answer.substring("probe:".length()).trim(); 
		}
		else { 
			buf = answer.trim(); 
		}
		
		String[]  s = null;
		int        i = 0;
		int        j = 0;
		int      dot = 0;
		int  major = 0;
		int  minor = 0;
		int       addr = 0;
		int       port = 0;
		int        ttl = 0;
		
		data = new byte[PACKET_LENGTH];
	
		s = buf.split("/"); 
		dot = s[0].indexOf('.');
		major = Integer.parseInt(s[0].substring(0, dot).trim());
		minor = Integer.parseInt(s[0].substring(dot + 1).trim());
		addr = HostInfo.parseAddress(s[1].trim());
		port = Integer.parseInt(s[2].trim());
		ttl = Integer.parseInt(s[3].trim());

		// Each int is written most significant byte first, so major 1 becomes 00 00 00 01.
		for (j = 24; j >= 0; j -= 8) {
			data[i++] = (byte) ((major >>> j) & 0xff);
		}
		for (j = 24; j >= 0; j -= 8) {
			data[i++] = (byte) ((minor >>> j) & 0xff);
		}
		for (j = 24; j >= 0; j -= 8) {
			data[i++] = (byte) ((addr >>> j) & 0xff);
		}
		// Only the low 16 bits of the port and the low 8 bits of the ttl are kept, so a ttl of 300
		// is stored as 44.
		data[i++] = (byte) ((port >>> 8) & 0xff);
		data[i++] = (byte) (port & 0xff);
		data[i++] = (byte) (ttl & 0xff);
		data[i++] = (byte) (NetUtil3.isMulticastAddress(s[1]) ? 1 : 0);
		for (j = 24; j >= 0; j -= 8) {
			data[i++] = (byte) ((sessionId >>> j) & 0xff);
		}
		// Bytes 28–35 stay zero until a receiver rebuilds the packet from bytes.
		long sentTime = System.currentTimeMillis();
		for (j = 56; j >= 0; j -= 8) {
			data[i++] = (byte) ((sentTime >>> j) & 0xff);
		}
	}

	public ProbePacket(byte[] buf, int offset, int length) {
		// Accepts only exactly 36 bytes lying inside buf.
		if ((buf == null || length != PACKET_LENGTH	|| offset < 0) || (offset + length) > buf.length) {
			throw new ArrayIndexOutOfBoundsException("Index out of bounds: " + offset + " , " + length + " , " + buf.length);
		}
		data = new byte[PACKET_LENGTH];
		System.arraycopy(buf, offset, data, 0, PACKET_LENGTH);
		// Overwrites whatever receive time the bytes carried; the sent time in bytes 20–27 is
		// kept.
		long rcvdTime = System.currentTimeMillis();
		int i = 28;
		for (int j = 56; j >= 0; j -= 8) {
			data[i++] = (byte) ((rcvdTime >>> j) & 0xff);
		}		
	}

	public ProbePacket(byte[] buf) {
		this(buf, 0, PACKET_LENGTH);
	}

  public int getMajor() {
		// The mask after each shift drops the sign extension of Java's signed bytes, so data[3] =
		// (byte) 0xA0 contributes 160, not -96.
		int major = ((data[0] << 24) & 0xff000000) |
		            ((data[1] << 16) & 0x00ff0000) |
		            ((data[2] <<  8) & 0x0000ff00) |
		            ((data[3] <<  0) & 0x000000ff);
		return major;
	}

  public int getMinor() {
		int minor = ((data[4] << 24) & 0xff000000) |
		            ((data[5] << 16) & 0x00ff0000) |
		            ((data[6] <<  8) & 0x0000ff00) |
		            ((data[7] <<  0) & 0x000000ff);
		return minor;
	}

	public int getAddress() {
		int addr = ((data[8] << 24) & 0xff000000) |
		           ((data[9] << 16) & 0x00ff0000) |
		           ((data[10] << 8) & 0x0000ff00) |
		           ((data[11] << 0) & 0x000000ff);
		return addr;
	}

	public int getPort() {
		// For example, bytes 0x0F and 0xA0 give port 4000.
		int port = ((data[12] << 8) & 0x0000ff00) |
		           ((data[13] << 0) & 0x000000ff);
		return port;
	}

	public int getTtl() {
		// The byte is read unsigned, so a stored ttl of 200 reads back as 200.
		int ttl = data[14] & 0xff;
		return ttl;
	}

	public boolean isMulticast() {
		// Only the lowest bit of byte 15 counts.
		return (data[15] & 1) == 1;
	}

  public int getSessionId() {
		int sessionId = ((data[16] << 24) & 0xff000000) |
		                ((data[17] << 16) & 0x00ff0000) |
		                ((data[18] << 8) & 0x0000ff00) |
		                ((data[19] << 0) & 0x000000ff);
		return sessionId;
	}

	public long getSentTime() {
		long time = ((long)data[20] << 56 & 0xff00000000000000L) |
		            ((long)data[21] << 48 & 0x00ff000000000000L) |
		            ((long)data[22] << 40 & 0x0000ff0000000000L) |
		            ((long)data[23] << 32 & 0x000000ff00000000L) |
		            ((long)data[24] << 24 & 0x00000000ff000000L) |
		            ((long)data[25] << 16 & 0x0000000000ff0000L) |
		            ((long)data[26] << 8 & 0x000000000000ff00L) |
		            ((long)data[27] << 0 & 0x00000000000000ffL);
		return time;
	}
	
	public long getReceivedTime() {
		long time = ((long)data[28] << 56 & 0xff00000000000000L) |
		            ((long)data[29] << 48 & 0x00ff000000000000L) |
		            ((long)data[30] << 40 & 0x0000ff0000000000L) |
		            ((long)data[31] << 32 & 0x000000ff00000000L) |
		            ((long)data[32] << 24 & 0x00000000ff000000L) |
		            ((long)data[33] << 16 & 0x0000000000ff0000L) |
		            ((long)data[34] << 8 & 0x000000000000ff00L) |
		            ((long)data[35] << 0 & 0x00000000000000ffL);
		return time;
	}

	public long getRoundTrip() {
		// Only meaningful on a packet built from received bytes; on a locally built one the
		// received time is 0, so the result is the negated sent time.
		return (this.getReceivedTime() - this.getSentTime());
	}
	
	public void setTtl(int t) {
		// Restamping the sent time gives each TTL step in ProbeHandler.probe its own send time.
		data[14] = (byte) (t & 0xff);
		int i = 20;
		long sentTime = System.currentTimeMillis();
		for (int j = 56; j >= 0; j -= 8) {
			data[i++] = (byte) ((sentTime >>> j) & 0xff);
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ProbePacket)) {
			return false;
		}
		int i = 0;
		byte[] data2 = ((ProbePacket) obj).getData();
		// Only bytes 0–19 are compared, so two probes are equal when version, address, port, ttl,
		// multicast flag and session id match, whatever their times, count or totalTime.
		for (; i < 20; ++i) {
			if (data2[i] != data[i]) {
				break;
			}
		}
		return i == 20;
	}

	/**
	 * Policy bit 1 puts unicast first, and 0 puts multicast first. Next, a higher count comes
	 * first while either count is below retries-1. Then a lower average time wins for unicast or
	 * equal ttl, with ties broken by index; equal in all of these, it compares as 0. Otherwise the
	 * lower ttl wins. count must be non-zero for the division.
	 */
	public int compareTo(Object obj) {
		// Only the low bit of ProbeClient.policy is used.
		int policy = (ProbeClient.policy & 0x01);
		if(obj != null && obj instanceof ProbePacket) {
			ProbePacket p = (ProbePacket) obj;
			int a = 0;
			if (isMulticast() != p.isMulticast()) {
				if (policy == 1) {
					a = isMulticast() ? 1 : -1;
				}
				else {
					a = isMulticast() ? -1 : 1;
				}
			}
			else if (count != p.count && (count < (ProbeClient.retries - 1) || p.count < (ProbeClient.retries - 1))) {
				a = count > p.count ? -1 : 1;
			}
			else if (!isMulticast() || !p.isMulticast() || getTtl() == p.getTtl()) {
				// Integer division: a totalTime of 250 over a count of 3 averages 83.
				long avg = totalTime / count;
				long otherAvg = p.totalTime / p.count;
				if (avg == otherAvg) {
					a = index < p.index ? -1 : (index > p.index ? 1 : 0);
				}
				else { a = avg < otherAvg ? -1 : 1; }
			}
			else { a = getTtl() < p.getTtl() ? -1 : 1; }
			return a;
		}
		// For null or a non-ProbePacket it returns -1, ranking this packet first.
		return -1;
	}
		
	public byte[] getData() {
		return data;
	}
	
	public DatagramPacket toPacket() {
		byte[] buf = new byte[PACKET_LENGTH];
		// Copies the bytes so that a later setTtl on this probe does not alter a packet already
		// built.
		System.arraycopy(data, 0, buf, 0, PACKET_LENGTH);
		return new DatagramPacket(buf, 0, PACKET_LENGTH, HostInfo.toInetAddress(getAddress()), getPort());
	}
		
	public String getAddressString() {
		return DataUtil.intToIpAddress(getAddress());
	}

	/**
	 * The probed host's address, for a unicast probe the node's own.
	 */
	public String getUnicastAddress() {
		return getAddressString();
	}

	/**
	 * The node in the portal's numbering: the "major.minor" that the probe attribute gives it.
	 */
	public String getNodeAddress() {
		return getVersion();
	}
	
	public String getVersion() {
		StringBuffer buf = new StringBuffer();
		buf.append(getMajor());
		buf.append('.');
		buf.append(getMinor());
		return buf.toString();
	}

	/**
	 * Same slash-separated shape as the text constructor's input, without the session id or times.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(getMajor());
		buf.append('.');
		buf.append(getMinor());
		buf.append('/');
		buf.append(DataUtil.intToIpAddress(getAddress()));
		buf.append('/');
		buf.append(getPort());
		buf.append('/');
		buf.append(getTtl());
		return buf.toString();
	}

}
