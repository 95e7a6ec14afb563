package unnamed;

import java.net.InetAddress;
import java.util.StringTokenizer;

/**
 * This class contains parsed origin information for the session
 * description. Usable in order to generate unique session ids and
 * version numbers.
 * 
 */
public class Origin implements Cloneable {

	/** User name */
	public String username;

	/** Session description ID */
	public String sessionId;

	/** Version of the session */
	public String sessionVersion;

	/** Network type */
	public String netType;

	/** Address type */
	public String addrType;

	/** Address */
	public String address;

	/** The generated origin line, see buildOriginLine */
	public String originLine;

	/**
	* Parses a String created from this class' toString method into a new
	* Origin object.
	* @param originString a String containing the origin definition for use
	* in a session description.
	*/
	public Origin(final String originString) {
		// parse the origin line
		StringTokenizer tokenizer = new StringTokenizer(originString);

		// Needs six whitespace-separated tokens, as written by toString, or NoSuchElementException
		// is thrown. Building originLine may replace address with its resolved IPv4 form.
		this.username = tokenizer.nextToken();
		this.sessionId = tokenizer.nextToken();
		this.sessionVersion = tokenizer.nextToken();
		this.netType = tokenizer.nextToken();
		this.addrType = tokenizer.nextToken();
		this.address = tokenizer.nextToken();
		
		this.originLine = this.buildOriginLine();
	}

	/** Default constructor. Construct a new instance of Origin */
	public Origin() { }

	/**
	* Clones this Origin. 
	* @return the cloned Origin.
	* @see java.lang.Object#clone()
	*/
	public Object clone() {
		try {
			// The copy is shallow, and all fields are Strings.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// this should not happen, the class is Cloneable
			throw new InternalError(e.toString());
		}
	}
	
	/**
	* Generates a new origin line from the user name, the numeric form of
	* the address and the session id. A host name is resolved to an ipv4
	* address first.
	* @return the origin line
	*/
	public String buildOriginLine() {
		StringBuffer buf = new StringBuffer();
		buf.append(this.username).append('.');
		
		// A host name is resolved here, which may block on a DNS lookup, and an unresolvable name
		// becomes 0.0.0.0. A non-IPv4 address is overwritten either way, so toString afterwards
		// shows the numeric form.
		if(!NetUtil3.isIpv4Address(this.address)){
			try{this.address = InetAddress.getByName(this.address).getHostAddress();}
			catch (Exception e) {
				this.address = "0.0.0.0";
			}
		}
		
		buf.append(DataUtil.ipAddressToLong(this.address)).append('.');
		buf.append(this.sessionId);

		// Result is username, the address as a number, and sessionId joined by dots, e.g.
		// "u.<number>.42". It is also stored in originLine.
		return this.originLine = buf.toString();
	}

	/**
	* Returns the version number of this Origin.
	* @return the version number of this origin, or 0 if it cannot be parsed. 
	*/
	public  long getSessionVersionNumber() {
		try {
			// A null or non-numeric sessionVersion gives 0.
			return Long.parseLong(this.sessionVersion);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	* Generates a string representation of this Origin.
	* Leaving out the "o=" prefix.
	* @return the String containing the SDP representation of this Origin.
	* @see java.lang.Object#toString()
	*/
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(this.username).append(" ");
		buf.append(this.sessionId).append(" ");
		buf.append(this.sessionVersion).append(" ");
		buf.append(this.netType).append(" ");
		buf.append(this.addrType).append(" ");
		buf.append(this.address);

		return buf.toString();
	}
}
