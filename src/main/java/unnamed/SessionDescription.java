package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A parsed SDP session description (RFC 4566): the session-level fields, and
 * one MediaDescription2 for each m= block. toString gives the SDP text back,
 * one line per field, each ended by '\n'. Session attributes are kept
 * without their "a=" prefix, as in MediaDescription2.
 */
public class SessionDescription implements Cloneable {

	/** v= */
	public int version;

	/** o= as text; origin holds it parsed. */
	public String originLine;

	public Origin origin;

	/** s= */
	public String name;

	/** i= */
	public String information;

	/** u= */
	public String uri;

	/** e= and p= lines, or null when there are none. */
	public String[] emails;

	public String[] phones;

	/** c= */
	public String connection;

	/** b= of the session (a TimeDescription holds a bandwidth). */
	public TimeDescription timing;

	/** t= lines, "start stop" in NTP seconds each. */
	public String[] times;

	/** k= */
	public String encryptionKey;

	/** a= lines, or null when there are none. */
	public String[] attributes;

	/** The values of the "a=cookie:name:value" attributes: "name:value" each. */
	public String[] cookies;

	/** The m= blocks, never null. */
	public MediaDescription2[] media = new MediaDescription2[0];

	// r= and z= lines, kept as written so that they are printed back after t=.
	private String[] repeats;

	public SessionDescription() {
	}

	public SessionDescription(String text) throws ProtocolException {
		parse(text);
	}

	/**
	 * Reads and parses an SDP file.
	 *
	 * @throws SdpParseException if the file can't be read or isn't SDP.
	 */
	public static SessionDescription fromPath(String path) {
		StringBuffer sb = new StringBuffer(1024);
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			try {
				String line;
				while ((line = reader.readLine()) != null)
					sb.append(line).append('\n');
			} finally {
				reader.close();
			}
			return new SessionDescription(sb.toString());
		} catch (IOException e) {
			throw new SdpParseException(path + ": " + e.getMessage());
		}
	}

	/**
	 * Replaces the content of this object with the parsed text. Lines are
	 * ended by '\n' or "\r\n"; empty lines and unknown line types are skipped.
	 *
	 * @throws ProtocolException for no text, a line that isn't "x=value", or a
	 *          version, origin or bandwidth that can't be read.
	 */
	public void parse(String text) throws ProtocolException {
		if (text == null)
			throw new ProtocolException("No SDP");
		version = 0;
		originLine = null;
		origin = null;
		name = information = uri = connection = encryptionKey = null;
		timing = null;
		Vector emailList = new Vector(), phoneList = new Vector(), timeList = new Vector();
		Vector repeatList = new Vector(), attrList = new Vector(), cookieList = new Vector();
		Vector mediaList = new Vector(), mediaAttrs = new Vector();
		MediaDescription2 md = null;

		StringTokenizer st = new StringTokenizer(text, "\n");
		while (st.hasMoreTokens()) {
			String line = st.nextToken().trim();
			if (line.length() == 0)
				continue;
			if (line.length() < 2 || line.charAt(1) != '=')
				throw new ProtocolException("SDP syntax error: " + line);
			char type = line.charAt(0);
			String value = line.substring(2);

			if (type == 'm') {
				if (md != null)
					md.attributes = toArray(mediaAttrs);
				md = new MediaDescription2();
				md.mediaLine = value;
				mediaList.addElement(md);
				mediaAttrs.removeAllElements();
			} else if (md != null) {
				switch (type) {
				case 'i': md.information = value; break;
				case 'c': md.connection = value; break;
				case 'b':
					if (md.bandwidth == null) {
						md.timing = new TimeDescription(value);
						md.bandwidth = value;
					}
					break;
				case 'k': md.encryptionKey = value; break;
				case 'a': mediaAttrs.addElement(value); break;
				}
			} else {
				switch (type) {
				case 'v':
					try {
						version = Integer.parseInt(value.trim());
					} catch (NumberFormatException e) {
						throw new ProtocolException("SDP version error: " + line);
					}
					break;
				case 'o':
					try {
						origin = new Origin(value);
					} catch (NoSuchElementException e) {
						throw new ProtocolException("SDP origin error: " + line);
					}
					originLine = value;
					break;
				case 's': name = value; break;
				case 'i': information = value; break;
				case 'u': uri = value; break;
				case 'e': emailList.addElement(value); break;
				case 'p': phoneList.addElement(value); break;
				case 'c': connection = value; break;
				case 'b':
					if (timing == null)
						timing = new TimeDescription(value);
					break;
				case 't': timeList.addElement(value); break;
				case 'r': case 'z': repeatList.addElement(line); break;
				case 'k': encryptionKey = value; break;
				case 'a':
					attrList.addElement(value);
					if (value.startsWith("cookie:"))
						cookieList.addElement(value.substring(7));
					break;
				}
			}
		}
		if (md != null)
			md.attributes = toArray(mediaAttrs);

		emails = toArray(emailList);
		phones = toArray(phoneList);
		times = toArray(timeList);
		repeats = toArray(repeatList);
		attributes = toArray(attrList);
		cookies = toArray(cookieList);
		media = new MediaDescription2[mediaList.size()];
		mediaList.copyInto(media);
		for (int i = 0; i < media.length; i++)
			media[i].sessionConnection = connection;
	}

	// The strings of the vector, or null when it is empty.
	private static String[] toArray(Vector v) {
		if (v.isEmpty())
			return null;
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	/** The session part of the text: everything before the first m= line. */
	public String getHeader() {
		StringBuffer sb = new StringBuffer(256);
		sb.append("v=").append(version).append('\n');
		appendLine(sb, 'o', originLine);
		appendLine(sb, 's', name);
		appendLine(sb, 'i', information);
		appendLine(sb, 'u', uri);
		appendLines(sb, 'e', emails);
		appendLines(sb, 'p', phones);
		appendLine(sb, 'c', connection);
		if (timing != null)
			appendLine(sb, 'b', timing.raw);
		appendLines(sb, 't', times);
		if (repeats != null) {
			for (int i = 0; i < repeats.length; i++)
				sb.append(repeats[i]).append('\n');
		}
		appendLine(sb, 'k', encryptionKey);
		appendLines(sb, 'a', attributes);
		return sb.toString();
	}

	private static void appendLine(StringBuffer sb, char type, String value) {
		if (value != null)
			sb.append(type).append('=').append(value).append('\n');
	}

	private static void appendLines(StringBuffer sb, char type, String[] values) {
		if (values != null) {
			for (int i = 0; i < values.length; i++)
				appendLine(sb, type, values[i]);
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(getHeader());
		for (int i = 0; i < media.length; i++) {
			media[i].appendTo(sb);
			sb.append('\n');
		}
		return sb.toString();
	}

	/** A deep copy: the origin, the arrays and each media are copied too. */
	public Object clone() {
		try {
			SessionDescription ret = (SessionDescription)super.clone();
			if (origin != null)
				ret.origin = (Origin)origin.clone();
			if (timing != null)
				ret.timing = (TimeDescription)timing.clone();
			ret.emails = copy(emails);
			ret.phones = copy(phones);
			ret.times = copy(times);
			ret.repeats = copy(repeats);
			ret.attributes = copy(attributes);
			ret.cookies = copy(cookies);
			ret.media = new MediaDescription2[media.length];
			for (int i = 0; i < media.length; i++)
				ret.media[i] = (MediaDescription2)media[i].clone();
			return ret;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	private static String[] copy(String[] a) {
		return (a == null) ? null : (String[])a.clone();
	}

	/**
	 * True when the description has version 0, an origin, a name and a time,
	 * and every media is valid.
	 */
	public boolean isValid() {
		if (version != 0 || origin == null || name == null || times == null)
			return false;
		for (int i = 0; i < media.length; i++) {
			if (!media[i].isValid())
				return false;
		}
		return true;
	}

	/** True when both describe the same text. */
	public boolean isSameAs(SessionDescription other) {
		return (other != null) && toString().equals(other.toString());
	}

	/** The session's unique id, built by Origin from user name, address and session id. */
	public String getId() {
		return (origin == null) ? null : origin.id;
	}

	/**
	 * The largest multicast TTL of the session's connections (the number after
	 * the first '/' of the address), or 0 when none gives one.
	 */
	public int getTtl() {
		int ttl = Math.max(0, ttlOf(connection));
		for (int i = 0; i < media.length; i++)
			ttl = Math.max(ttl, ttlOf(media[i].connection));
		return ttl;
	}

	// "IN IP4 224.2.1.1/127/2" gives 127; -1 when there is none.
	private static int ttlOf(String conn) {
		if (conn == null || !conn.startsWith("IN IP4"))
			return -1;
		StringTokenizer st = new StringTokenizer(conn.substring(6), " /");
		try {
			st.nextToken();
			return Integer.parseInt(st.nextToken());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** True when there is media and all of it goes to multicast addresses. */
	public boolean isMulticast() {
		for (int i = 0; i < media.length; i++) {
			if (!media[i].isMulticast())
				return false;
		}
		return media.length > 0;
	}

	/** True when no media goes to a multicast address. */
	public boolean isUnicast() {
		for (int i = 0; i < media.length; i++) {
			if (!media[i].isUnicast())
				return false;
		}
		return true;
	}

	/**
	 * True for a net-less session: there is media and all of it is on the
	 * loopback device, so no bandwidth needs managing.
	 */
	public boolean isBypass() {
		for (int i = 0; i < media.length; i++) {
			if (!media[i].isLoopback())
				return false;
		}
		return media.length > 0;
	}

	/**
	 * True when the session, or each of its media, is put on hold: its
	 * connection address is 0.0.0.0, or it is marked sendonly or inactive.
	 */
	public boolean isOnHold() {
		if (isHeld(connection, attributes))
			return true;
		for (int i = 0; i < media.length; i++) {
			if (!isHeld(media[i].connection, media[i].attributes))
				return false;
		}
		return media.length > 0;
	}

	private static boolean isHeld(String conn, String[] attrs) {
		if (conn != null && conn.startsWith("IN IP4") && conn.substring(6).trim().startsWith("0.0.0.0"))
			return true;
		return findAttribute(attrs, "sendonly") != null || findAttribute(attrs, "inactive") != null;
	}

	/** The session-level cipher: the cipherspec attribute, else cipherparams. */
	public String getCipher() {
		String ciphers = getAttribute("cipherspec");
		if (ciphers == null)
			ciphers = getAttribute("cipherparams");
		return ciphers;
	}

	/**
	 * The value of the first attribute that starts with key: the text after
	 * its first ':', or the whole attribute when it has none. Null if absent.
	 */
	public String getAttribute(String key) {
		String attr = findAttribute(attributes, key);
		if (attr == null)
			return null;
		int pos = attr.indexOf(':');
		return (pos < 0) ? attr : attr.substring(pos + 1);
	}

	/** Adds a session attribute, given without "a=". */
	public void addAttribute(String attr) {
		attributes = add(attributes, attr);
	}

	/** Removes every session attribute that starts with prefix. */
	public void removeAttribute(String prefix) {
		attributes = remove(attributes, prefix);
	}

	/** Adds an attribute to the media at index. */
	public void addMediaAttribute(String attr, int index) {
		checkIndex(index);
		media[index].attributes = add(media[index].attributes, attr);
	}

	/** Removes every attribute that starts with prefix from the media at index. */
	public void removeMediaAttribute(String prefix, int index) {
		checkIndex(index);
		media[index].attributes = remove(media[index].attributes, prefix);
	}

	private void checkIndex(int index) {
		if (index < 0 || index >= media.length)
			throw new SdpParseException("No media at index " + index);
	}

	/** Appends a media; one without a connection of its own uses the session's. */
	public void addMedia(MediaDescription2 md) {
		if (md == null || md.mediaLine == null)
			throw new SdpParseException("Media without an m= line");
		if (md.sessionConnection == null)
			md.sessionConnection = connection;
		MediaDescription2[] m = new MediaDescription2[media.length + 1];
		System.arraycopy(media, 0, m, 0, media.length);
		m[media.length] = md;
		media = m;
	}

	private static String[] add(String[] attrs, String attr) {
		int n = (attrs == null) ? 0 : attrs.length;
		String[] a = new String[n + 1];
		if (n > 0)
			System.arraycopy(attrs, 0, a, 0, n);
		a[n] = attr;
		return a;
	}

	private static String[] remove(String[] attrs, String prefix) {
		if (attrs == null)
			return null;
		Vector kept = new Vector();
		for (int i = 0; i < attrs.length; i++) {
			if (!attrs[i].startsWith(prefix))
				kept.addElement(attrs[i]);
		}
		return toArray(kept);
	}

	/** The first of attrs (which may be null) that starts with prefix, or null. */
	public static String findAttribute(String[] attrs, String prefix) {
		if (attrs != null) {
			for (int i = 0; i < attrs.length; i++) {
				if (attrs[i].startsWith(prefix))
					return attrs[i];
			}
		}
		return null;
	}

	/**
	 * All of attrs (which may be null) that start with prefix, whole, prefix
	 * included; null when there are none.
	 */
	public static String[] getAttributeValues(String[] attrs, String prefix) {
		if (attrs == null)
			return null;
		Vector found = new Vector();
		for (int i = 0; i < attrs.length; i++) {
			if (attrs[i].startsWith(prefix))
				found.addElement(attrs[i]);
		}
		return toArray(found);
	}

	/** The SDP media name of media index, the first word of its m= line ("audio", "application"...). */
	public static String getMediaTypeAt(SessionDescription s, int index) {
		return new StringTokenizer(s.media[index].mediaLine).nextToken();
	}

	/**
	 * The encoding of media index: the name its rtpmap attribute gives its
	 * format ("rtpmap:96 H264/90000" gives H264), else the format's name.
	 */
	public static String getEncoding(SessionDescription s, int index) {
		MediaDescription2 md = s.media[index];
		StringTokenizer st = new StringTokenizer(md.mediaLine);
		for (int i = 0; i < 3 && st.hasMoreTokens(); i++)
			st.nextToken();
		if (st.hasMoreTokens()) {
			String map = findAttribute(md.attributes, "rtpmap:" + st.nextToken() + " ");
			if (map != null) {
				String enc = map.substring(map.indexOf(' ') + 1).trim();
				int slash = enc.indexOf('/');
				return (slash < 0) ? enc : enc.substring(0, slash);
			}
		}
		return md.getFormatName();
	}

	/**
	 * Address, port and TTL of media index as text; a missing TTL is "".
	 * With resolve, a host name is given as its numeric address.
	 */
	public static String[] getAddressParts(SessionDescription s, int index, boolean resolve) {
		MediaDescription2 md = s.media[index];
		String address = md.getAddress();
		if (resolve && address != null) {
			try {
				address = InetAddress.getByName(address).getHostAddress();
			} catch (IOException e) {
				// keep the name
			}
		}
		String ttl = md.getAddressCountText();
		return new String[] { address, md.getPortText(), (ttl == null) ? "" : ttl };
	}
}
