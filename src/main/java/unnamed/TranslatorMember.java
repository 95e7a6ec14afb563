/*
 * Plain mutable record of one forwarding member, holding its last-seen time, address, port and key
 * in public fields that callers read directly.
 */
package unnamed;

import java.net.InetAddress;

/**
 *
 * TranslatorMember is a struct class for holding Audio/Video RTP Forwarder info.
 */
public class TranslatorMember {
	public long lastSeen;
	public InetAddress address;
	/**
	 * Stays -1 when the constructor without a port is used.
	 */
	public int port = -1;
	public Integer key;

	public TranslatorMember(long lastSeen, InetAddress address,
			Integer key) {
		this.lastSeen = lastSeen;
		this.address = address;
		this.key = key;
	}
	public TranslatorMember(long lastSeen, InetAddress address,
				int port, Integer key) {
			this.lastSeen = lastSeen;
			this.address = address;
			this.port = port;
			this.key = key;
		}

	/**
	 * Needs a non-null address, since getHostAddress is called on it directly.
	 */
	public String toString() {
		return "TranslatorMember " + address.getHostAddress() + "/" + port +
				" key=" + key;
	}
}
