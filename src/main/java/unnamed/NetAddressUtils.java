package unnamed;

import java.net.InetAddress;
import java.util.StringTokenizer;

/**
 * TODO: SupressWarnings removes deprecation warnings.
 * All usage of deprecated methods must be removed. 
 * The the option can be skipped.
 */
public class NetAddressUtils {
	
	// static initialization of the audioPort range.
	private static int audioPortMin = PortConfig.SCOPE_RANGES[PortConfig.SCOPE_SITE_LOCAL][0];
	/**
	 * The configured upper bound is exclusive, so one is subtracted. Values passed to the setters
	 * are stored unchanged.
	 */
	private static int audioPortMax = PortConfig.SCOPE_RANGES[PortConfig.SCOPE_SITE_LOCAL][1] - 1;
	
	/**
	 * Sets the audio port range to use when sending RTP audio packets. Defaults to the
	 * range given by PortConfig.SCOPE_RANGES[SCOPE_SITE_LOCAL].
	 */
	public static void setAudioPortRange(int low, int high) {
		audioPortMin = low;
		audioPortMax = high;
	}
	
	public static void setAudioPortRangeFromArray(int[] portRange) {
		setAudioPortRange(portRange[0], portRange[1]);
	}
	
	/**
	 * Defaults to PortConfig.SCOPE_RANGES[SCOPE_SITE_LOCAL][0].
	 */
	public static int getAudioPortMin() {
		return audioPortMin;
	}

	/**
	 * Defaults to PortConfig.SCOPE_RANGES[SCOPE_SITE_LOCAL][1] - 1.
	 */
	public static int getAudioPortMax() {
		return audioPortMax;
	}

	// static initialization of video port ranges.
	private static int videoPortMin = PortConfig.PORT_RANGE[0];
	private static int videoPortMax = PortConfig.PORT_RANGE[1] - 1;

	/**
	 * Sets the video port range to use when sending RTP video packets. Defaults to the
	 * range given by PortConfig.PORT_RANGE.
	 */
	public static void setVideoPortRange(int low, int high) {
		videoPortMin = low;
		videoPortMax = high;
	}
	
	/**
	 * Returns an even port from a range defined by {@link #setVideoPortRange}
	 */
	public static int randomEvenVideoPort() {
		int min = (videoPortMin + 1) & 0xfffffffe;
		int max = videoPortMax;
		// Math.random is below 1, so max is never reached, and clearing bit 0 makes the port even.
		// Example: min 5000, max 5010 gives one of 5000 to 5008.
		return ((int)(Math.random() * (max - min) + min)) & 0xfffffffe;
	}

	
	/**
	 * Generates a random address within the IP4 subnetwork given by the network
	 * address subnet and subnet mask subnetMask.
	 * 
	 * @param subnet a 32-bit host address, in network byte order.
	 * @param subnetMask the number of bits in the network part of the address.
	 * @return a 32-bit host address, in network byte order.
	 */
 	public static int randomAddressInSubnet(int subnet, int subnetMask) {
 		// Keeps the top subnetMask bits of subnet and fills the rest with random bits. Example:
 		// mask 8 keeps the first octet and randomizes the lower 24 bits.
 		return  ((-1) << (32-subnetMask)) & subnet |
 			     ((-1) >>> subnetMask) & (int)(Math.random() * 268435455);
 	} /* randomAddressInSubnet */

	/**
	 * Returns random audio port from a range specified by {@link #setAudioPortRange}
	 */
	public static int randomAudioPort() {
		// The result lies in [min, max).
		return (int)(Math.random() * (audioPortMax - audioPortMin) + audioPortMin);
	}

	
	// -------------------------------------------------------------------------------------

	/** 
	 * Resolves a string hostname into a 32-bit host address in network byte order.
	 * @param hostname
	 */
	public static int resolveHostToInt(String hostname) {
		int ip;

		try {
			InetAddress addr = InetAddress.getByName(hostname);
			ip = DataUtil.readInt(addr.getAddress(), 0);
		} catch(Exception e) {
			System.err.println("Unknown Host Exception " + e);
			// Any failure, including an unknown host, yields 0.
			ip = 0;
		}
		return ip;
	}
	
	/**
	 * Returns true if <code>address</code> falls within the range given by 
	 * <code>ipAddressRange</code>, false otherwise. The address and both
	 * bounds are compared as unsigned 32-bit numbers.
	 * @param address an IPv4 address on the form '255.255.255.255'.
	 * @param ipAddressRange an array where [0] is the lower and [1] is the 
	 * higher range.
	 */
	public static boolean isAddressInRange(String address, int[] ipAddressRange) {
		try {
			StringTokenizer t1 = new StringTokenizer(address, ".", false);
			if (t1.countTokens() != 4)
				return false;
	
			String addressLo, addressHi;
			
			addressLo = DataUtil.intToIpAddress(ipAddressRange[0]);
			addressHi = DataUtil.intToIpAddress(ipAddressRange[1]);
			
			StringTokenizer t2 = new StringTokenizer(addressLo, ".", false);
			StringTokenizer t3 = new StringTokenizer(addressHi, ".", false);
	
			int i1, i2, i3;
			long a = 0, lo = 0, hi = 0;
				while (t1.hasMoreTokens()) {			
				if ((i1 = Integer.parseInt(t1.nextToken())) < 0 || i1 > 255)
					return false;
				i2 = Integer.parseInt(t2.nextToken());
				i3 = Integer.parseInt(t3.nextToken());
				a = a << 8 | i1;
				lo = lo << 8 | i2;
				hi = hi << 8 | i3;
			}
			if (a < lo || a > hi)
				return false;
		} catch (Exception e) {
			// Let's play safe here...
			return false;
		}
		return true;
	}

	/**
	 * Uses <code>InetAddress</code> to check that the given IP number is correct
	 * and when, and if, it's considered a multicast address.
	 * @param ip the given IP4 adress.
	 * @return boolean
	 */
	@SuppressWarnings("deprecation")
	public static boolean isMulticastAddress2(String ip) {
		InetAddress addr;
		int ip4, group = 0, groups = 0;

		try {
			// The address must resolve before its dotted parts are checked against 0 to 255.
			addr = InetAddress.getByName(ip);
			ip4 = DataUtil.readInt(addr.getAddress(), 0);
		} catch (Exception e) {
			return false;
		}

		try {
			for (StringTokenizer t = new StringTokenizer(ip, "."); t.hasMoreTokens();) {
				Integer i = new Integer(t.nextToken());
				if (i.intValue() > 255 || i.intValue() < 0)
					return false;
			}
			addr = InetAddress.getByName(ip);
			return addr.isMulticastAddress();
		} catch (Exception e) {
			return false;
		}
		
	} /* isMulticastAddress2 */

	/**
	 * Determines if the given port number is an unprivileged one.
	 * @param port the given port number.
	 * @return boolean true if port number is unprivileged.
	 */
	public static boolean isUnprivilegedPort(String port) {
		// Accepts 1024 to 65535 inclusive; a non-numeric string throws NumberFormatException.
		Integer i = new Integer(port);
		if (i.intValue() > 65535 || i.intValue() < 1024)
			return false;
		return true;
    }
    
	public final static void main(String [ ] args) {
		int ip = resolveHostToInt("0.0.0.255");
		System.err.println("ip is " + ip);
	}

}
