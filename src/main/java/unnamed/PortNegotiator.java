package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class reserves ports and generates new SDP packets to perform port negotiation.
 */

public class PortNegotiator {

	/** The default range that is used when no range is set.*/
	public static final int DEFAULT_RANGE_MIN = 50000;

	/** The default range that is used when no range is set.*/
	public static final int DEFAULT_RANGE_MAX = 51000;

	/** The default SDP ports that are used when none are set. */
	public static final int DEFAULT_SDP_MIN = 50500;

	/** The default SDP ports that are used when none are set. */
	public static final int DEFAULT_SDP_MAX = 50511;

	/** The default SDP port range that is used when none is set. */
	public static final int[] DEFAULT_SDP_PORTS = {DEFAULT_SDP_MIN, DEFAULT_SDP_MAX};

	/** The default port range that is used when none is set. */
	public static final int[] DEFAULT_PORT_RANGES = {DEFAULT_RANGE_MIN, DEFAULT_RANGE_MAX};

	/** The highest possible port number to be allocated. */
	public static final int MAX_PORT = 65535;

	/** The lowest possible port number to be allocated. */
	public static final int MIN_PORT = 1;

	/** How many times to generate random ports before throwing an exception. */
	private static final int MAX_ATTEMPTS = 25;

	/** Whether to output debug messages to stderr. */
	private static final boolean DEBUG = false;

	/** Whether to throw an exception if port ranges do not conform to spec*/
	private static final boolean STRICT_MODE = true;

	/** Whether to check for excluded ranges.*/
	private static final boolean CHECK_EXCLUDED = true;

	// Instance variables
	private int[] includedRanges;
	private int[] excludedRanges;
	private int   lowerLimit;
	private int   upperLimit;
	private int   rangeSpan;

	// Static variables
	private static Hashtable allocatedPorts;
	/**
	 * All three tables are static, so every PortNegotiator shares them. allocatedPorts maps a port
	 * to "sessionKey.port", allocatedSockets maps "sessionKey.port" to its bound socket, and
	 * sdpPacketTable maps a session key to the last negotiated packet.
	 */
	private static Hashtable allocatedSockets;
	private static Hashtable sdpPacketTable;

	/**
	 * Constructs a new portnegotiator using the default range and excluded ranges.
	 *
	 * @see #DEFAULT_PORT_RANGES
	 * @see #DEFAULT_SDP_PORTS
	 * @see #PortNegotiator(int[],int[])
	 */
	public PortNegotiator() throws CloneNotSupportedException {
		// The SDP ports serve as the excluded ranges here, so 50500-50511 are never handed out
		// from the 50000-51000 range.
		this(DEFAULT_PORT_RANGES, DEFAULT_SDP_PORTS);
	}

	/**
	 * Constructs a new portnegotiator with the given ranges and excluded
	 * ranges.
	 * Ranges are given as pairs of lower and upper bounds; a trailing single
	 * element describes a range up to 65535.
	 * If the inclusive array is null all ports in the range 1 - 65535 are used;
	 * if the exclusive array is null no ports are excluded.
	 *
	 * @param ranges inclusive port ranges, ex: [1000,1010,40002,40020]
	 * @param excludedRanges excluded port ranges, of same form as ranges.
	 * @exception IndexOutOfBoundsException if a range list is not valid.
	 */
	public PortNegotiator(int[] ranges,int[] excludedRanges) throws
		CloneNotSupportedException{

		if (!isValidRangeList(ranges) || !isValidRangeList(excludedRanges))
			throw new IndexOutOfBoundsException();

		// The arrays are cloned, so later changes the caller makes to its arrays do not change
		// this negotiator's ranges.
		if (ranges != null)
			this.includedRanges = (int[])ranges.clone();
		if (excludedRanges != null)
			this.excludedRanges = (int[])excludedRanges.clone();
		// The shared tables are created by whichever instance is built first. Later instances
		// reuse them even though their ranges may differ.
		if (allocatedPorts == null)
			allocatedPorts = new Hashtable();
		if (sdpPacketTable == null)
			sdpPacketTable = new Hashtable();
		if (allocatedSockets == null)
			allocatedSockets = new Hashtable();

		computeLimits(ranges);
		return;
	}

	/**
	 * For each media section in a single media type, bind a UDP socket and set
	 * the <code>sdp</code> parameter to offer this port for reception.
	 * Media descriptions that are send-only or multicast are not allocated a port.
	 * If you do not desire some of the allocated ports, use
	 * <code>releaseSocket(String,int)</code> on them.
	 *
	 * @param  sdp the structured SDP packet.
	 * @param isConference whether this sdp packet is in the context of a videoconference.
	 * @return true if the port manager was able to successfully
	 * negotiate ports according to the ranges specified
	 * during its instantiation, or false if not.
	 */
	public boolean negotiatePorts(SessionDescription sdp,boolean isConference){
		if (sdp == null)
			return false;

		// Get the media descriptions.
		MediaDescription2[] md;
		md = sdp.media;

		// Make sure there are media descriptions to negotiate for.
		if (md == null){
			return false;
		}

		// Release ports of the previous offer that are no longer present.
		SessionDescription old = (SessionDescription) sdpPacketTable.get(sdp.origin.id);
		if (old != null){
			MediaDescription2[] oldmd = old.media;
			for (int i=0;i<oldmd.length;i++){
				boolean found = false;
				// Port text must parse as an int, otherwise NumberFormatException is thrown. Old
				// ports missing from the new offer are released.
				int oldport = Integer.parseInt(oldmd[i].getPortText());
				for (int j=0;j<md.length && found==false;j++){
					if (Integer.parseInt(md[j].getPortText())==oldport){
						found = true;
					}
				}
				if (found==false){
					closeSocket(sdp.origin.id,oldport);
					closeSocket(sdp.origin.id,oldport+1);
				}
			}
		}



		// Keep track of the ports we are replacing.
		int[] oldports = null;
		if (isConference){
			oldports = new int[md.length];
			for (int i=0;i<md.length;i++){
				oldports[i] = Integer.parseInt(md[i].getPortText());
			}
		}

		// Collect the ports we must allocate and allocate them.
		int[] newports = new int[md.length];
		for(int i=0;i<newports.length;i++){
			newports[i] = Integer.parseInt(md[i].getPortText());
			// Remove unicast media that is send-only or if the destination
			// address is multicast.
			if (md[i].getAttribute("sendonly")!=null || md[i].isMulticast()){
				closeSocket(sdp.origin.id,newports[i]);
				newports[i] = -1;
			}
		}
		if (allocatePortsOrRelease(sdp.origin.id, newports) == true){
			// update version: for as many versions needed
			long version = Long.parseLong(sdp.origin.sessionVersion);
			sdp.origin.sessionVersion = String.valueOf(++version);
			sdp.originLine = sdp.origin.toString();

			// Now replace the ports in the media descriptions..
			sdpPacketTable.put(sdp.origin.id, sdp);

			if(isConference){
				// md was read before any additions, so the copies appended below are not visited
				// by this loop.
				for (int i = 0; i < md.length; i++){
					//dont alter unicast offers when just sending from user or already negotiated the port
					if(newports[i] != oldports[i] && newports[i] >= 0){
						SessionDescription sdp2g = new SessionDescription();
						MediaDescription2 mdc = (MediaDescription2)sdp.media[i].clone();
						sdp2g.addMedia(mdc);

						mdc.setPort(String.valueOf(newports[i]));
						// Index 0 is used because sdp2g holds only the one copied description.
						sdp2g.addMediaAttribute("recvonly",0);
						try {
							mdc.setAddress(HostInfo.getLocalHostAddress());
						}
						catch (RuntimeException re){
							System.err.println("Unable to fetch localhost address.");
							re.printStackTrace();
						}
						// The original entry becomes send-only, and its copy carries the new
						// receive port, marked recvonly and using the local address.
						sdp.addMediaAttribute("sendonly",i);
						sdp.addMedia(mdc);
					}
				}
			}
			else {
				for (int i = 0; i < md.length; i++){
					if (newports[i] >= 0)
						md[i].setPort(String.valueOf(newports[i]));
				}
			}
		}
		else {
			// can't negotiate ports
			return false;
		}

		return true;

	}

	/**
	 * For each media section in a single media type, bind a UDP socket and set
	 * the <code>sdp</code> parameter to offer this port for reception.
	 * Media descriptions that are send-only or multicast are not allocated a port.
	 * If you do not desire some of the allocated ports, use
	 * <code>releaseSocket(String,int)</code> on them.
	 * Whenever a port is replaced an additional a=sendport:n line is
	 * added, with n being the originally offered port.
	 *
	 * @param  sdp the structured SDP packet.
	 * @return true if the port manager was able to successfully
	 * negotiate ports according to the ranges specified
	 * during its instantiation, or false if not.
	 */
	public boolean negotiatePortsInPlace(SessionDescription sdp){
		if (sdp == null)
			return false;

		// Get the media descriptions.
		MediaDescription2[] md;
		md = sdp.media;

		// Make sure there are media descriptions to negotiate for.
		if (md == null){
			return false;
		}

		// Release ports of the previous offer that are no longer present.
		SessionDescription old = (SessionDescription) sdpPacketTable.get(sdp.origin.id);
		if (old != null){
			MediaDescription2[] oldmd = old.media;
			for (int i=0;i<oldmd.length;i++){
				boolean found = false;
				int oldport = Integer.parseInt(oldmd[i].getPortText());
				for (int j=0;j<md.length && found==false;j++){
					if (Integer.parseInt(md[j].getPortText())==oldport){
						found = true;
					}
				}
				if (found==false){
					closeSocket(sdp.origin.id,oldport);
					closeSocket(sdp.origin.id,oldport+1);
				}
			}
		}

		// Keep track of the ports we are replacing.
		int[] oldports = null;
		oldports = new int[md.length];
		for (int i=0;i<md.length;i++){
			oldports[i] = Integer.parseInt(md[i].getPortText());
		}


		// Collect the ports we must allocate and allocate them.
		int[] newports = new int[md.length];
		for(int i=0;i<md.length;i++){
			newports[i] = Integer.parseInt(md[i].getPortText());
			// Remove unicast media that is send-only or if the destination
			// address is multicast.
			if (md[i].getAttribute("sendonly")!=null || md[i].isMulticast()){
				closeSocket(sdp.origin.id,newports[i]);
				newports[i] = -1;
			}
		}
		if (allocatePortsOrRelease(sdp.origin.id, newports) == true){
			// update version: for as many versions needed
			long version = Long.parseLong(sdp.origin.sessionVersion);
			sdp.origin.sessionVersion = String.valueOf(++version);
			sdp.originLine = sdp.origin.toString();

			// Now replace the ports in the media descriptions..
			sdpPacketTable.put(sdp.origin.id, sdp);
			for (int i = 0; i < md.length; i++){
				//dont alter unicast offers when just sending from user or already negotiated the port
				if(newports[i] != oldports[i] && newports[i] >= 0){
					// The offered port is recorded before it is replaced. Offered 50000 and
					// assigned 50344 gives a=sendport:50000, and the port becomes 50344.
					sdp.addMediaAttribute("sendport:"+String.valueOf(oldports[i]),i);
					md[i].setPort(String.valueOf(newports[i]));
				}
			}
		}
		else {
			// can't negotiate ports
			return false;
		}
		return true;
	}

	/** The default point-to-point port negotiation mechanism is the
	 * same as the conference one with the conference handling disabled.
	 * @param sdp structured sdp packet.
	 */
	private boolean negotiatePortsDefault(SessionDescription sdp){
		return negotiatePorts(sdp,false);
	}

	/**
	 * Allocates the ports as allocatePorts does. allocatePorts throws IndexOutOfBoundsException
	 * when no free pair is found within the attempt limit; the pairs bound during this attempt
	 * are then released and closed, and false is returned.
	 */
	private boolean allocatePortsOrRelease(String sessionKey, int[] ports){
		Hashtable before = (Hashtable) allocatedSockets.clone();
		try {
			allocatePorts(sessionKey, ports);
			return true;
		}
		catch (IndexOutOfBoundsException e){
			Hashtable now = (Hashtable) allocatedSockets.clone();
			for (Enumeration keys = now.keys(); keys.hasMoreElements();){
				String key = (String) keys.nextElement();
				if (before.containsKey(key)==false && key.substring(0, key.lastIndexOf(".")).equals(sessionKey))
					closeSocket(sessionKey, Integer.parseInt(key.substring(key.lastIndexOf(".") + 1)));
			}
			return false;
		}
	}

	/** Releases the socket of <code>sessionKey</code> on <code>port</code>, if there is one, and closes it. */
	private void closeSocket(String sessionKey, int port){
		DatagramSocket s = releaseSocket(sessionKey, port);
		if (s!=null)
			s.close();
	}

	/**
	 * Releases the socket at <code>sessionkey</code>.<br>
	 * Do this after asking for ports from port negotiator if you don't need that
	 * port after all.
	 *
	 * @param sessionKey the key of the session.
	 * @param port the port of the socket.
	 * @return the socket that was allocated to <code>sessionKey</code>.
	 */
	public DatagramSocket releaseSocket(String sessionKey, int port){
		// The port entry is removed only when this session owns it. The socket is returned without being
		// closed, so the caller must close it.
		if ((sessionKey+"."+port).equals(allocatedPorts.get(new Integer(port))))
			allocatedPorts.remove(new Integer(port));
		return (DatagramSocket) allocatedSockets.remove(sessionKey+"."+port);
	}


	/**
	 * Releases all of the sockets allocated to <code>sessionkey</code>.
	 * Do this after you end a session to free up allocated ports.
	 *
	 * @param sessionKey the key of the session.
	 * @return the sockets that were allocated to <code>sessionKey</code>.
	 */
	public DatagramSocket[] releaseSockets(String sessionKey){
		Vector socketvector = new Vector();
		int port;
		for (Enumeration e= allocatedSockets.keys(); e.hasMoreElements();){
			String key = (String) e.nextElement();
			if (key.substring(0, key.lastIndexOf(".")).equals(sessionKey)){
				socketvector.add(allocatedSockets.remove(key));
				// remove the port key.
				port = Integer.parseInt(key.substring(key.lastIndexOf(".") + 1));
				allocatedPorts.remove(new Integer(port));
			}
		}
		int tmpsize = socketvector.size();
		// null is returned rather than an empty array when nothing matched.
		if (tmpsize <= 0)
			return null;

		DatagramSocket[] ssrc = new DatagramSocket[tmpsize];
		socketvector.copyInto(ssrc);
		return ssrc;
	}


	/**
	 * Closes all of the currently reserved ports.
	 * Do this prior to terminating or performing garbage collection.
	 */
	public void closeAllSockets(){
		Enumeration packets = allocatedSockets.elements();
		DatagramSocket old = null;
		while (packets.hasMoreElements()){
			old = (DatagramSocket) packets.nextElement();
			try {
				old.close();
			}
			catch (Exception e){
				System.err.println("Portnegotiator closeAllSockets "+e);
			}
		}

		// The tables are static, so this clears the state of every instance.
		allocatedSockets.clear();
		allocatedPorts.clear();
		sdpPacketTable.clear();
	}


	// Methods to query the state of the existing ports.
	/**
	 * Returns the port inclusive port ranges that the port negotiator is
	 * using to allocate new ports.  A return of null indicates that all ports in the
	 * range 1 - 65535 may be allocated according to the excluded ranges.
	 *
	 * @return An array of integers which contains the inclusive port ranges.  The
	 * first and second elements describe the first range, the third and fourth
	 * the second, etc.
	 */
	public int[] getIncludedRanges() throws CloneNotSupportedException {
		if (includedRanges != null)
			return (int[])includedRanges.clone();
		return null;
	}

	/**
	 * Returns the exclusive port ranges that the port negotiator is using
	 * to allocate new ports. The number of excluded ranges and included
	 * ranges is NOT necessarily the same.
	 * <br><br><i>Note:</i> If the return value is null, no ports inside the inclusive range
	 * are excluded.
	 *
	 * @return the port ranges currently in use; null if there are currently
	 * no excluded port ranges set.
	 */
	public int[] getExcludedRanges() throws CloneNotSupportedException {
		if (excludedRanges != null)
			return (int[])excludedRanges.clone();
		return null;
	}

	/**
	 * Returns an array containing all the port numbers that this
	 * port manager has reserved.
	 *
	 * @return the ports allocated by the port negotiator.  null
	 * if none are allocated.
	 */
	public int[] getAllocatedPorts(){
		Enumeration ports;
		int size;
		synchronized(allocatedPorts){
			ports = allocatedPorts.keys();
			size = allocatedPorts.size();
		}
		// null, not an empty array, signals that no port is allocated.
		if (size <=0)
			return null;
		int[] intports = new int[size];
		for (int i=0;i<size;i++){
			intports[i] = ((Integer) ports.nextElement()).intValue();
		}
		return intports;
	}

	/** Print Ports, Sockets and SDP packets allocated */
	public void printState(){
		Enumeration keys;
		System.err.println("******************************");
		System.err.println("*** ALLOCATED PORT NUMBERS ***");
		for (keys = allocatedPorts.keys();keys.hasMoreElements();){
			Integer dp = (Integer) keys.nextElement();
			String str = (String) allocatedPorts.get(dp);
			System.err.println(dp +"\t"+str);
		}
		System.err.println("******************************");
		System.err.println("*** ALLOCATED SOCKETS ********");
		for (keys=allocatedSockets.keys();keys.hasMoreElements();){
			String str = (String) keys.nextElement();
			DatagramSocket d = (DatagramSocket) allocatedSockets.get(str);
			System.err.println(str + "\t" + d.getLocalAddress().getHostAddress()+":"+d.getLocalPort());
		}
		System.err.println("******************************");
		System.err.println("*** SDP PACKET TABLE *********");
		for (keys=sdpPacketTable.keys();keys.hasMoreElements();){
			String str = (String) keys.nextElement();
			SessionDescription sdp = (SessionDescription) sdpPacketTable.get(str);
			System.err.println(str+"\t"+sdp);
		}
		System.err.println("******************************");
	}

	// Internal methods

	/**
	 * Allocates the ports for a source, also when renegotiating ports.
	 * For each proposed port not yet allocated to the session it checks whether
	 * the port is usable and unowned and tries to keep it; otherwise it allocates
	 * a fresh port from the allocation ranges.
	 *
	 * @param sessionKey the session to which <code>ports</code> is allocated.
	 * @param ports the port numbers to allocate or check or allocation.
	 * @return true if <code>ports</code> was changed.
	 */
	private boolean allocatePorts(String sessionKey, int[] ports){
		// The result is true only if some entry was replaced. When every proposed port is kept,
		// the result is false.
		boolean ret=false;
		// See if we are trying to renegotiate a current port offer.
		for (int i=0;i<ports.length;i++){
			// A value of -1 marks send-only or multicast media, which gets no socket.
			if (ports[i]< 0) continue;
			// A port that already has a socket under this session is kept as it is.
			if (allocatedSockets.get(sessionKey+"."+ports[i])==null){
				// The old port does not belong to our session.
				if (isPortUsable(ports[i])==true && getPortOwner(ports[i])==null){
					if (tryAllocatePair(sessionKey,ports[i])==false){
						// Has not been allocated previously, but port can't be offered.
						ports[i] = allocatePort(sessionKey);
						ret = true;
					}
				}
				else {
					// The old session has no chance of staying.
					ports[i] = allocatePort(sessionKey);
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Checks if a port is already allocated, and if so, returns a
	 * String identifying the owner: the session key followed by '.' and the port.
	 *
	 * @param port the port to examine.
	 * @return a String identifying the owner, null if no owner.
	 */
	private String getPortOwner(int port){
		return (String) allocatedPorts.get(new Integer(port));
	}


	/**
	 * Checks if the given port is allocated.
	 *
	 * @param port the port number to check.
	 * @return true if the port is allocated.
	 */
	private boolean isPortAllocated(int port){
		if (allocatedPorts.get(new Integer(port)) == null)
			return false;
		else
			return true;
	}

	/**
	 * Allocates a random port pair to the given session.
	 *
	 * @param sessionKey the source requesting to be allocated a port.
	 * @return a port number for use.
	 * @exception IndexOutOfBoundsException if no pair was found within MAX_ATTEMPTS tries.
	 */
	private int allocatePort(String sessionKey){
		int port;
		int numTries = 0;
		boolean got;
		do {
			numTries++;
			port = randomPort();
			got = isPortAllocated(port)==false && tryAllocatePair(sessionKey,port);
		}
		while (numTries<MAX_ATTEMPTS && got==false);

		if (got==false)
			throw new IndexOutOfBoundsException();
		else
			return port;
	}

	/** Try to allocate the pair of ports n and n+1 to "sessionKey".
	 *
	 * @param sessionKey the session to allocate ports for
	 * @param port the first port n of the pair
	 * @return success of allocation.
	 */
	private boolean tryAllocatePair(String sessionKey, int port){
		DatagramSocket socket=null,socket2=null;
		try {
			socket = null;
			socket2 = null;

			String owner = getPortOwner(port);
			if (owner!=null){
				if (owner.equals(sessionKey+"."+port)==false)
					return false;
			}

			// If port+1 is already owned, the pair is accepted only when this session owns it. In
			// that case nothing new is bound for port.
			owner =	getPortOwner(port+1);
			if (owner!=null)
				return owner.equals(sessionKey+"."+(port+1));
			socket = new DatagramSocket(port);
			socket2 = new DatagramSocket(port+1);
			// Both ports are recorded only after both binds succeed. Port 50344 yields keys
			// "s.50344" and "s.50345".
			allocatedPorts.put(new Integer(port),sessionKey+"."+port);
			allocatedPorts.put(new Integer(port+1),sessionKey+"."+(port+1));
			allocatedSockets.put(sessionKey+"."+port,socket);
			allocatedSockets.put(sessionKey+"."+(port+1),socket2);
			return true;
		}
		catch (IOException e){
			// If the second bind fails, the first socket is closed so no half pair stays bound.
			if (socket!=null)
				socket.close();
			if (socket2!=null)
				socket2.close();
			return false;
		}
	}

	/**Check that a set of ranges follows the specs.
	 * Port range entries must be in the range 1 - 65535.
	 * Each lower bound must not be larger than the upper bound that follows it.
	 */
	private boolean isValidRangeList(int[] p){
		if (p==null)
			return true;

		for (int i=0;i<p.length;i++){
			// Each lower bound and its paired upper bound must lie in 1-65535, with lower not
			// above upper. A trailing single value is checked only for range. Pairs may overlap or
			// appear in any order.
			if(p[i]<MIN_PORT || p[i]>MAX_PORT)
				return false;

			int start = p[i];
			i++;
			if (i<p.length && (start > p[i] || p[i]<MIN_PORT || p[i]>MAX_PORT))
				return false;
		}
		return true;
	}

	/** Print a matrix of included and excluded ranges.*/
	private void printRanges(int[] included,int[] excluded){
		System.err.println("Inclusive ranges are:");
		if (included==null)
			System.err.println("\tNone set. (ports in range 1 - 65535 are valid)");
		else {
			for (int i = 0; i < included.length; i++) {
				System.err.print("\t"+included[i++] + " - ");

				if (i < included.length)
					System.err.println(included[i]);
				else
					System.err.println(MAX_PORT);

			}
		}

		System.err.println("Exclusive ranges are:");
		if (excluded==null)
			System.err.println("\tNone set. (no ports in inclusive range are excluded)");
		else {
			for (int i=0;i<excluded.length;i++){
				System.err.print("\t"+excluded[i++] + " - ");

				if (i<excluded.length)
					System.err.println(excluded[i]);
				else
					System.err.println(MAX_PORT);
			}
		}
		System.err.println("Lower limit is " + lowerLimit);
		System.err.println("Upper limit is " + upperLimit);
	}

	/**
	 * Computes the min and max values of the given ranges.
	 *
	 * @param ranges The range to compute limits for.
	 */
	private void computeLimits(int[] ranges){
		if (ranges == null){
			lowerLimit = MIN_PORT;
			upperLimit = MAX_PORT;
			rangeSpan = upperLimit - lowerLimit;
			return;
		}

		// The limits start inverted so that the first pair sets both. For [1000,1010,40002,40020]
		// this gives lowerLimit 1000, upperLimit 40020 and rangeSpan 39020. Draws that land in the
		// gap are rejected by isPortUsable.
		lowerLimit = MAX_PORT;
		upperLimit = MIN_PORT - 1;
		for (int i=0;i<ranges.length;i++){
			if (lowerLimit > ranges[i]){
				lowerLimit = ranges[i];
			}
			i++;
			// A trailing single lower bound extends upperLimit to MAX_PORT.
			if (i<ranges.length){
				if (upperLimit < ranges[i])
					upperLimit = ranges[i];
			}
			else
				upperLimit = MAX_PORT;
		}
		rangeSpan = upperLimit - lowerLimit;
	}

	/**
	 * Computes a random even number in the range supplied during
	 * construction, and checks to see if that number and its successor are acceptable.<br>
	 *
	 * @return a random port number in range.
	 */
	private int randomPort(){
		int n = 0;
		int numtries = 0;
		boolean got1 = false; boolean got2= false;
		do {
			numtries++;
			// The offset is rounded down to even, and n stays below upperLimit, so n+1 still fits.
			// With lowerLimit 50000, rangeSpan 1000 and random 0.3456: 345 becomes 344, n = 50344,
			// and the pair is 50344/50345.
			n = lowerLimit+((int)(Math.random()*rangeSpan))/2*2;
			// With an odd lowerLimit the sum is odd. For example 1 + 344 = 345 drops to 344, so n
			// can fall below lowerLimit, and isPortUsable then rejects it.
			if (n%2!=0) n--;
			got1 = isPortUsable(n);
			got2 = isPortUsable(n+1);
		} while (numtries<MAX_ATTEMPTS && (got1==false || got2==false));

		// If no usable pair is found in MAX_ATTEMPTS (25) draws, this throws instead of returning a
		// port. The exception propagates out of allocatePort and allocatePorts.
		if (got1==false || got2==false){
			throw new IndexOutOfBoundsException();
		}

		return n;
	}

	/** Determines if a port is usable according to inclusive and exclusive ranges.
	 * If includedRanges is null, all values in the range 1 - 65535 are valid.
	 */
	private boolean isPortUsable(int port){
		boolean valid = false;
		// Determine if the port is in the inclusive range.
		if (includedRanges == null){
			// defaults to 1-65535 range.
			if (port>=MIN_PORT && port <=MAX_PORT)
				valid = true;
		}
		else {
			for (int i=0;i<includedRanges.length;i++){
				int lo = includedRanges[i];
				i++;
				int hi = MAX_PORT;
				// A trailing lower bound with no partner extends up to MAX_PORT.
				if (i < includedRanges.length)
					hi = includedRanges[i];

				if (port>=lo && port<=hi)
					valid=true;
			}
		}

		if (valid==false)
			return false;

		// Determine if the port is in the excluded ranges.
		if (excludedRanges == null)
			return true;

		// The excluded ranges override the included ones. A port in both is unusable.
		for (int i=0;i<excludedRanges.length;i++){
			int lo = excludedRanges[i];
			i++;
			int hi = MAX_PORT;
			if (i<excludedRanges.length)
				hi = excludedRanges[i];

			if (port>=lo && port<=hi)
				return false;
		}
		return true;
	}

	//  Testing
	public static void main(String[] args)
		throws CloneNotSupportedException {

		int[] test = {20112,32767,42199,49984,50000,60000,64000};
		int[] test2 = {22000, 23000, 24000, 25000, 30000, 30100, 44442, 46442, 55000, 55011};
		PortNegotiator pm = new PortNegotiator(DEFAULT_PORT_RANGES, null);

		if (args.length>0)
		{
			try{
				FileInputStream din = new FileInputStream(args[0]);
				byte[] temp = new byte[din.available()];
				din.read(temp);
				String a = new String(temp);
				SessionDescription sdp = new SessionDescription(a);
				System.err.println(sdp.toString());
				if (pm.negotiatePorts(sdp,true)==true){
					System.err.println(" *** NEW PORTS SET ***");
					System.err.println(sdp.toString());
				}
				pm.printState();
				if (pm.negotiatePorts(sdp,true)==true){
					System.err.println(" *** NEW PORTS SET ***");
					System.err.println(sdp.toString());
				}
				pm.printState();
				pm.closeAllSockets();
			}
			catch(Exception e){
				e.printStackTrace();
			}

			return;

		}
		else {

			// With the default 50000-51000 range, the entries 20112, 20111, 42000, 43000, 44000
			// and 100000 all fall outside it and each gets a random pair. Because the array is
			// rewritten, the release loop below works on the new ports.
			int[] expected = {20112,20111,42000,43000,44000,100000};
			String sessionid = new String("testid");

			if (pm.allocatePorts(sessionid,expected)==true){
				pm.printState();
				int[] tmp = pm.getAllocatedPorts();
				System.err.println("allocated port numbers are ");
				for (int i=0;i<tmp.length;i++)
					System.err.println(tmp[i]);

				for (int i=0;i<expected.length;i++){
					DatagramSocket r = pm.releaseSocket(sessionid,expected[i]);
					// Each allocation binds n and n+1, so both are released here.
					DatagramSocket r2= pm.releaseSocket(sessionid,expected[i]+1);
					if (r!=null)
						System.err.println("allocated socket bound to port "+r.getLocalPort());
					else
						System.err.println("ERROR! No socket for port "+expected[i]);
					if (r2!=null)
						System.err.println("allocated socket bound to port "+r2.getLocalPort());
					else
						System.err.println("ERROR! No socket for port "+expected[i]);
				}
			}
		}
	}
}
