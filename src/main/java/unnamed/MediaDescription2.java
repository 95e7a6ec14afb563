package unnamed;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class represents a MediaDescription structure similar to that defined for SDP.
 */
public class MediaDescription2
implements Cloneable {
	public String mediaLine;

	public String information;

	public String connection;

	public String bandwidth;

	public TimeDescription timing;

	public String encryptionKey;

	public String[] attributes;

	public String sessionConnection;

	// used to cache return value of getUrlInfo(), 
	public UrlInfo cachedUrlInfo;

	/**
	 * Copies the object field by field, then gives the copy its own timing clone and its own
	 * attributes array, so editing either array afterwards does not affect the other object.
	 * cachedUrlInfo stays shared.
	 */
	public Object clone() {
		try {
			MediaDescription2 ret = (MediaDescription2)super.clone();
			if (timing != null)
				ret.timing = (TimeDescription)timing.clone();
			if (attributes != null) {
				ret.attributes = (String[])attributes.clone();
			}
			return ret;
		}
		catch (CloneNotSupportedException ex) {
			// This class implements Cloneable, so super.clone() is not expected to throw here.
			throw new InternalError(ex.toString());
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(64);
		appendTo(sb);
		return sb.toString();
	}

	/**
	 * Returns true if the address is in the range reserved for multicast
	 * addresses: 224.0.0.0 to 239.255.255.255.
	 *
	 */
	public boolean isMulticast() {
		// Only the first dotted part is checked. For example, 230 is 0xE6, and 0xE6 & 0xF0 gives
		// 0xE0, so the result is true. A first part that is not a number, such as a host name,
		// falls back to a name lookup, and any failure there counts as not multicast.
		String address = getAddress();
		try {
			StringTokenizer st = new StringTokenizer(address, ".");
			if (!st.hasMoreTokens())
				return false;
			int front = Integer.parseInt(st.nextToken());
			if (((front & 0xF0) == 0xE0)) 
				return true;
		}
		catch (NumberFormatException ex) {
			try {
				return InetAddress.getByName(address).isMulticastAddress();
			}
			catch (Exception ex2) { }
		}
		return false;
	}

	/**
	 * Returns true unless the address is known to be a multicast address.
	 */
	public boolean isUnicast() {
		// This also returns true when there is no address or the lookup fails.
		String address = getAddress();
		if (NetUtil3.isMulticastAddress(address))
			return false;

		if (address != null) {
			try {
				InetAddress ia = InetAddress.getByName(address);
				if (ia != null && ia.isMulticastAddress())
					return false;
			}
			catch (Exception ex2) { }
		}

		return true;
	}

	/**
	 * Determines if this media description is intended for testing on the LoopBack
	 * device: i.e. if the address 127.0.0.1 is used, and the port 0.
	 *
	 * @return True if the local address 127.0.0.1 is used, and the port 0.
	 */
	public boolean isLoopback() {
		return ((getAddressCount() == 0) && (getPort() == 0) && "127.0.0.1".equals(getAddress()));
	}
	/**
	 * Determines if this media description is using the IPv4 addressing
	 * scheme.
	 *
	 * @return True if IPv4 is the default scheme, false otherwise.
	 */
	public boolean isIPv4() {
		// A media-level connection overrides the session-level one. At least one of the two must
		// be non-null, or this throws NullPointerException.
		String conn = (connection == null) ? sessionConnection : connection;
		return (conn.startsWith("IN IP4"));
	}

	/**
	 * Determines that the media, although defined locally by the
	 * SessionDescription, will be accessed through a URL.
	 *
	 * @return True if the content can be found at a URL, false otherwise.
	 */
	public boolean isUrlAddress() {
		String conn = (connection == null) ? sessionConnection : connection;
		return (conn.startsWith("IN URL"));
	}

	/**
	 * If the media is described using a URL address, this method returns the
	 * String representation of the URL address.
	 * 
	 * @return A String representation of the URL address
	 */
	public String getUrlString() {
		if (!isUrlAddress())
			return null;

		String conn = (connection == null) ? sessionConnection : connection;
		URL address = null;
		try {
			address = new URL((conn.substring(7)));
		} 
		catch (MalformedURLException ex) {
			ex.printStackTrace();
		}

		// Returns null when the URL is malformed.
		return (address == null) ? null : address.toString();
	}

	/**
	 * Get the destination address for this media.  Do not modify the String returned.
	 * 
	 * @return The destination address for this media.
	 */
	public String getAddress() {
		String address = null;
		int index;
		String conn = (connection == null) ? sessionConnection : connection;
		if (conn.startsWith("IN IP4")) {
			StringTokenizer st = new StringTokenizer(conn);
			try {
				st.nextToken();//"IN";
				st.nextToken();//"IP4";
				String addr = st.nextToken();
				index = addr.indexOf('/');
				if (index != -1)
					address = addr.substring(0, index);
				else
					address = addr;
			}
			catch (Exception ex) {
			}
		}
		else if (conn.startsWith("IN URL")) {
			return getUrlInfo().getHost();
		}

		return address;
	}

	/**
	 * Returns the URL information of the connection, parsing and caching it on first use.
	 */
	public UrlInfo getUrlInfo() {
		// Parsing happens at most once per successful URL. The setters that change the connection
		// clear cachedUrlInfo.
		synchronized (this) {
			if (cachedUrlInfo == null) {
				String conn = (connection == null) ? sessionConnection : connection;
				URL address = null;
				try {
					address = new URL((conn.substring(7)));
				} 
				catch (MalformedURLException ex) {
					ex.printStackTrace();
					// The cache stays null, so a malformed URL is parsed again on every call.
					cachedUrlInfo = null;
				}

				if (address != null)
					cachedUrlInfo = new UrlInfo(address);
			}
			return cachedUrlInfo;
		}
	}

	/**
	 * Replaces the host address for this media.  If the media is a
	 * multicast session, this address will be the multicast address.
	 * 
	 * @param address The address for this media.
	 */
	public void setAddress(String address) {
		StringBuffer sb = new StringBuffer();
		if (connection == null)
			connection = sessionConnection;
		StringTokenizer st = new StringTokenizer(connection);
		try {
			sb.append(st.nextToken()).append(' ');
			sb.append(st.nextToken()).append(' ');
			String addr = st.nextToken();
			sb.append(address);
			int index = addr.indexOf('/');
			if (index != -1)
				sb.append(addr.substring(index));
			while (st.hasMoreTokens())
				sb.append(' ').append(st.nextToken());
			connection = sb.toString();
			cachedUrlInfo = null;
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Get the count component of the connection data field.
	 * At present, this is used only in the case of a Multicast
	 * address, but according to the spec can be used in the case where a range
	 * of Unicast addresses are requested.
	 * 
	 * @return A String object representing the address count, in the form [n|a/b].
	 */
	public String getAddressCountText() {
		// Returns null when the address has no '/'.
		if (isUrlAddress())
			return "" + getUrlInfo().getChannel();

		int index;
		String count = null;
		StringTokenizer st = (connection != null) ? new StringTokenizer(connection) 
							  : new StringTokenizer(sessionConnection);
		try {
			st.nextToken();//"IN";
			st.nextToken();//"IP4";
			String address = st.nextToken();
			index = address.indexOf('/');
			if (index != -1) {
				int last_index = address.indexOf('/', index+1);
				if (last_index != -1)
					count = address.substring(index+1, last_index);
				else 
					count = address.substring(index+1);
			}
		}
		catch (Exception ex) {
		}
		return count;
	}

	/**
	 * Returns the count of addresses for this media description.
	 * 
	 * @return The count of addresses for this media - usually 1.
	 */
	public int getAddressCount() {
		// Returns -1 for a missing, empty or non-numeric count.
		String countstr = getAddressCountText();
		if ((countstr == null) || (countstr.length() == 0))
			return -1;

		int count = -1;
		try {
			count = new Integer(countstr);
		}
		catch (NumberFormatException ex) {
			return -1;
		}
		return count;
	}

	/**
	 * Sets the value of the address count.  For most cases, this could be set to 1.
	 * 
	 * @param count The address count for this media. 
	 */
	public void setAddressCount(String count) {
		StringBuffer sb = new StringBuffer();
		int index;
		if (connection == null)
			connection = sessionConnection;
		StringTokenizer st = new StringTokenizer(connection);
		try {
			sb.append(st.nextToken()).append(' ');
			sb.append(st.nextToken()).append(' ');
			String addr = st.nextToken();
			String suffix = "";
			index = addr.indexOf('/');
			if (index != -1) {
				int index2 = addr.indexOf('/', index+1);
				if (index2 != -1)
					suffix = addr.substring(index2);
				sb.append(addr.substring(0, index+1));
				sb.append(count);
				sb.append(suffix);
			}
			else {
				sb.append(addr).append('/').append(count);
			}
			while (st.hasMoreTokens())
				sb.append(' ').append(st.nextToken());
			connection = sb.toString();
			cachedUrlInfo = null;
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Get the UDP port number for this media.
	 * 
	 * @return The destination port for this media.
	 */
	public String getPortText() {
		// The port is the second token of the m= line, so "audio 49170 RTP/AVP 0" gives "49170".
		// The text may also be of the form "port/count".
		if (isUrlAddress())
			return "" + getUrlInfo().getPort();

		String portstr = null;
		StringTokenizer st = new StringTokenizer(mediaLine);
		try {
			st.nextToken();//(type);
			portstr = st.nextToken();
		}
		catch (Exception ex) {
		}
		return portstr;
	}

	/**
	 * Get the UDP port number for this media in int format to
	 * save the caller from writing a parser.
	 * 
	 * @return The destination port for this media.
	 */
	public int getPort() {
		// Returns -1 when the port is missing or not a plain number, which includes the
		// "port/count" form.
		String portstr = getPortText();
		if ((portstr == null) || (portstr.length() == 0))
			return -1;

		int port = -1;
		try {
			port = new Integer(portstr);
		}
		catch (NumberFormatException ex) {
			return -1;
		}
		return port;
	}

	/**
	 * Returns the value of the sendport attribute.
	 * 
	 * @return The send port, or "-1" if it is missing or not numeric.
	 */
	public String getSendPort() {
		// The value is only checked to be numeric. It is returned as text.
		String res = getAttribute("sendport");
		if (res != null) {
			try {
				Integer.parseInt(res);
			}
			catch (NumberFormatException e) {
				res = "-1";
			}
		}
		else {
			res = "-1";
		}
		return res;
	}

	/**
	 * Replace the port number for this media.
	 * 
	 * @param port The port number for this media.
	 */
	public void setPort(String port) {
		// Replaces only the second token of the m= line and keeps the type, transport and formats.
		// With fewer than two tokens mediaLine is left unchanged.
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(mediaLine);
		try {
			sb.append(st.nextToken()).append(' ');
			st.nextToken();
			sb.append(port);
			while (st.hasMoreTokens())
				sb.append(' ').append(st.nextToken());
			mediaLine = sb.toString();
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Returns a coded String shortcut for which type of media stream is being
	 * described by this MediaDescription.
	 *
	 * @return A coded String shortcut for the type of media.
	 */
	public String getMediaType() {
		// Unknown types are returned unchanged. The result is null when parseMediaType finds fewer
		// than four tokens.
		String type = parseMediaType(mediaLine);
		if ("audio".equals(type))
			return Constants2.AUDIO;
		if ("video".equals(type))
			return Constants2.VIDEO;
		if ("mstarcontrol".equals(type))
			return Constants2.MSTAR_CONTROL;
		if ("web".equals(type))
			return Constants2.WEB;
		if ("wbreliable".equals(type))
			return Constants2.WB_RELIABLE;
		if ("wbbesteffort".equals(type))
			return Constants2.WB_BEST_EFFORT;
		return type;
	}

	/**
	 * Filters the codecs according to the known codecs for mStar.
	 *
	 * @return true if there was known media for this MediaDescription.
	 */
	public boolean filterCodecs() {
		// The m= line must have at least three tokens, or nextToken() throws. Audio keeps only
		// format 0, and video keeps only formats 26 and 31. For application, only the first format
		// is checked, and it must exist. Other types always return false and change nothing.
		Object element = null;
		Object element2 = null;

		Object element3 = null;
		Vector<String> formats = new Vector<String>();
		StringTokenizer st = new StringTokenizer(mediaLine, " ");
		String type = st.nextToken();
		String port = st.nextToken();
		String transport = st.nextToken();
		int i = 0;
		while (st.hasMoreTokens()) {
			formats.add(st.nextToken());
		}
		boolean found = false;
		Vector<String> actuals = new Vector<String>();
		Vector<String> discards = new Vector<String>();

		if ("audio".equals(type)) {
			Enumeration<String> e = formats.elements();
			while (e.hasMoreElements()) {
				String p = e.nextElement();
				if (p.equals("0")) {
					found = true;
					actuals.add(p);
				}
				else
					discards.add(p);
			}
		}
		else if ("video".equals(type)) {
			Enumeration<String> e = formats.elements();
			while (e.hasMoreElements()) {
				String p = e.nextElement();
				if (p.equals("26") || p.equals("31")) {
					found = true;
					actuals.add(p);
				}
				else
					discards.add(p);
			}
		}
		else if ("application".equals(type)) {
			String p = formats.elementAt(0);
			if (p.equals("mstarcontrol") || p.equals("web")
					|| p.equals("wbreliable") || p.equals("wbbesteffort")) {
				found = true;
				actuals.add(p);
			}
			else
				discards.add(p);
		}
		if (found) {
			String newformats = "";
			Enumeration<String> e = actuals.elements();
			while (e.hasMoreElements()) {
				String p = e.nextElement();
				newformats = newformats + p + " ";
			}
			// The m= line is rebuilt with only the kept formats, separated by single spaces. For
			// example, "audio 5004 RTP/AVP 0 8 3" becomes "audio 5004 RTP/AVP 0".
			mediaLine = type + " " + port + " " + transport + " " + newformats.trim();
			if (attributes != null) {
				Enumeration<String> e2 = discards.elements();
				int item = 0;
				// mark the attributes matching a discarded format id as null
				while (e2.hasMoreElements()) {
					String d = e2.nextElement();
					for (int k = 0; k < attributes.length; k++) {
						if (attributes[k] != null) {
							if (attributes[k].startsWith("rtpmap:"+d+" ") || attributes[k].startsWith("fmtp:"+d+" ")) {
								attributes[k] = null;
							}
						}
					}
				}
				// count the attributes that are left
				for (int k = 0; k < attributes.length; k++) {
					if (attributes[k] != null)
						item++;
				}
				// make a new smaller array, not containing all the items marked null
				String[] reducedAttrs = new String[item];
				// item is reused here as the write index into the compacted array.
				item = 0;
				for (int k = 0; k < attributes.length; k++) {
					if (attributes[k] != null)
						reducedAttrs[item++] = attributes[k];
				}
				attributes = reducedAttrs;

			}
		}

		return found;

	}
	/**
	 * Handy method for parsing out media types from MediaDescription lines.
	 *
	 * @param media_line The m= line c.f. SDP messages.
	 * @return The type of media.
	 */
	public static String parseMediaType(String media_line) {
		// Reads tokens up to the fourth one, the first format. When that format is not numeric it
		// is returned in place of the type, so "application 9000 RTP/AVP web" gives "web". Fewer
		// than four tokens give null.
		int pos = 1;
		String mtype = null;
		String sport = null;
		StringTokenizer st = new StringTokenizer(media_line, " ");
		if (st.hasMoreTokens())
			mtype = st.nextToken();
		pos = 1;
		while (pos < 4 && st.hasMoreTokens()) {
			pos++;
			sport = st.nextToken();
		}
		if (pos == 4) {
			try 
			{
				int port = Integer.parseInt(sport);
			}
			catch (Exception e) {
				// if non-numeric, we probably have a web address
				return sport;
			}
			return mtype;
		}
		return null;
	}

	/**
	 * Return the format's identifier for this media.
	 *
	 * @return An integer representation of the format of the media.
	 */
	public int getFormatId() {
		// Only the first format is read. The m= line needs at least four tokens, or this throws
		// NoSuchElementException. A format that is not numeric gives -1.
		StringTokenizer st = new StringTokenizer(mediaLine);
		st.nextToken();//(type);
		st.nextToken();//(port);
		st.nextToken();//(transport);
		String format = st.nextToken();
		int pid = 0;
		try {
			pid = Integer.parseInt(format);
		}
		catch (Exception ex) {
			return -1;
		}
		return pid;
	}

	/**
	 * Return the format name for this media.
	 *
	 * @return The format of the media.
	 */
	public String getFormatName() {
		StringTokenizer st = new StringTokenizer(mediaLine);
		st.nextToken();//(type);
		st.nextToken();//(port);
		st.nextToken();//(transport);
		// A numeric id is mapped through Constants2.formatName. Any failure in that mapping leaves
		// the raw token as the result.
		String format = st.nextToken();
		int pid = 0;
		try {
			format = Constants2.formatName(Integer.parseInt(format));
		}
		catch (Exception ex) {
			// assume we have the actual string, 
			 // in the case of MSTAR_CONTROL media, for instance
		}
		return format;
	}

	/**
	 * Get the supported ciphers.
	 *
	 * @return The ciphers that are supported.
	 */
	public String getCipher() {
		// cipherspec takes precedence over cipherparams.
		String ciphers = getAttribute("cipherspec");
		if (ciphers == null)
			ciphers = getAttribute("cipherparams");
		return ciphers;
	}

	/**
	 * Validates this media description.
	 * This method breaks up the media description line and tests all the
	 * constituent parts for validity.
	 * 
	 * @return True if the media description is valid.
	 */
	public boolean isValid() {
		// Any exception during the checks, including a range that is not numeric or a missing
		// address, is logged and turns the result into false.
		try {
			// See if port is a number and a valid port number
			String port = getPortText();
			if (port != null) {
				int p = -1;
				try {
					p = Integer.parseInt(port);
				}
				catch (NumberFormatException ex) {
					int  pos = port.indexOf("/");
					if(pos == -1)
						return false;

					String portPart = port.substring(0, pos);
					try {
						p = Integer.parseInt(portPart);
					}
					catch(NumberFormatException nfe) {
						return false;
					}
				}
				// The mask rejects negative ports and ports above 65535; 70000, for example,
				// fails.
				if (((p & 0xFFFF) != p))
					return false;

					// See if address is valid
					if (isIPv4()) {
						String addr = getAddress();
						StringTokenizer st = new StringTokenizer(addr, ".");
						int num = -1;
						for (int i = 0; i < 4; i++) {
							if (!st.hasMoreTokens())
							return false;
							try {
								num = Integer.parseInt(st.nextToken());
							}
							catch (NumberFormatException ex) {
								break;
							}
							if (((num & 0xFF) != num))
								return false;
						}
					}
					else if (isUrlAddress()) {

					if (getAddress() == null)
						return false;
					}
					else {
						// other address types are not supported
						return false;
					}

					// See if range is valid
					String range = getAddressCountText();
					if (range != null) {
						int r = Integer.parseInt(range);
						// The range must lie between 0 and 255.
						if (((r & 0xFF) != r))
							return false;
					}
					else if (isMulticast())
					return false;
			}
			else
				return false;
		}
		catch (Exception ex) {
			System.out.println("Exception when validating media '"+getMediaType()+"': <"+ex+">");
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Appends the SDP text of this media description to the buffer.
	 */
	public void appendTo(StringBuffer sb) {
		// m
		sb.append("m=").append(mediaLine);

		// i*
		if (information != null)
			sb.append("\ni=").append(information);

		// c
		if (connection != null)
			sb.append("\nc=").append(connection);

		// b
		if (bandwidth != null)
			sb.append("\nb=").append(bandwidth);

		// k
		if ((encryptionKey != null) && (encryptionKey.length() != 0))
			sb.append("\nk=").append(encryptionKey);

		// a*
		if (attributes != null) {
			for (int i = 0; i < attributes.length; i++)
				sb.append("\na=").append(attributes[i]);
		}
	}

	/**
	 * Compares two MediaDescriptions for equality by media type, address,
	 * port, address count and format name.
	 *
	 * @param object The Object to compare to this MediaDescription.
	 * @return True if the Objects are equivalent.
	 */
	public boolean equals(Object object) {
		// Equality follows isEqualTo, which compares parsed fields and not the raw lines.
		if (object == null || (! (object instanceof MediaDescription2)))
			return false;

		MediaDescription2 desc = (MediaDescription2)object;
		return isEqualTo(desc);
	}

	/**
	 * Returns a hash code based on the media type, consistent with equals.
	 */
	public int hashCode() {
		if (mediaLine == null)
			return 0;
		String type = getMediaType();
		return (type == null) ? 0 : type.hashCode();
	}

	/**
	 * Compares to MediaDescription fields for equality.
	 *
	 * @param md The MediaDescription to compare to this.
	 * @return True if the MediaDescriptions are equivalent.
	 */
	public boolean isEqualTo(MediaDescription2 md) {
		// Both descriptions need a media type, address, port text and format, or this throws
		// NullPointerException. Count texts match when they are equal or both null.
		if (md == null)
			return false;
		String count1 = getAddressCountText();
		return (getMediaType().equals(md.getMediaType())
						&& getAddress().equals(md.getAddress())
						&& getPortText().equals(md.getPortText())
						&& ((count1 != null && count1.equals(md.getAddressCountText())) || (count1 == md.getAddressCountText()))
						&& getFormatName().equals(md.getFormatName()));
	}
	/**
	 * Get an attribute from the media description.
	 *
	 * @param key The key to retrieve the attribute by.
	 * @return The desired attribute.
	 */
	public String getAttribute(String key) {
		// Matching is by prefix, and the first hit wins, so the key "send" would also match
		// "sendport". The text after the first ':' is returned, or the whole attribute when there
		// is no ':'.
		if (attributes == null) 
			return null;

		for (int i = 0; i < attributes.length; i++) {
			if (attributes[i].startsWith(key)) {
				int pos = attributes[i].indexOf(":");
				if (pos < 0)
					return attributes[i];
				else 
					return attributes[i].substring(pos + 1);
			}
		}
		return null;
	}
}
