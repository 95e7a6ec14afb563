package unnamed;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Hashtable;

/** Implements a simple UDP port manager that handles allocating port pairs.
  * One port in an allocated pair will always be even, the other odd.
  *
  */
public class PortManager {

  private int minPort, maxPort;
  private InetAddress localAddress = null;
  private Hashtable allocated; // contains allocated ports
  
  public PortManager(int minPort, int maxPort) {
  	this(minPort, maxPort, null);
  }

  public PortManager(int minPort, int maxPort, InetAddress localAddress) {
    this.minPort = minPort;
    this.maxPort = maxPort;
    this.localAddress = localAddress;
    allocated = new Hashtable();
  }

  /** Try to get a port pair. If the manager cannot find a 
   * free port pair exception is thrown.
   * @return the low port, the next port must be free too.
   * @throws NoFreePortException no free port pair was found
   */
  public synchronized int getPortPair() throws NoFreePortException {
    if (SipAgent.isDebug()) System.err.println("PortManager.getPortPair()");
    int p;
    // Candidate pairs are p and p+1 for p = minPort, minPort+2, and so on below maxPort, so p+1
    // may equal maxPort. The range 20000 to 20010 gives five pairs, starting at 20000 and ending
    // at 20008.
    for (p = minPort; p < maxPort; p+=2) {
      // Hashtable.contains checks values, and each key and value is the same Integer here.
      if (!overlapsAllocated(p)) {
  	try {
	  // creating the DatagramSockets will throw SocketException if the
	  // ports are in use.
	  DatagramSocket s = new DatagramSocket(p, localAddress);
	  // The ports are bound only for this check; the reservation lives in the table, not in the
	  // OS.
	  s.close(); // close it again just to make sure it's free
	  s = new DatagramSocket(p+1, localAddress);
	  s.close(); // close it again just to make sure it's free
	} catch (SocketException e) {
	  // port is in use try the next one instead
	  if (SipAgent.isDebug())
	    System.err.println("PortManager found socket in use, skipping socket pair: "+p+", "+
	      (p+1)+" ("+e+")");
	  // A pair that fails to bind is not recorded, so later calls try it again.
	  continue;
	}
        allocated.put(new Integer(p), new Integer(p));
        if (SipAgent.isDebug()) System.err.println(toString());
 	return p;
      }
    }
    throw new NoFreePortException();
  }
  
  public synchronized boolean canAllocatePortPair(int numPorts) {
    int p;
    for (p = minPort; p < maxPort; p+=2) {
      // Counts only pairs free in the table, without binding. A numPorts of zero or less returns
      // false.
      if (!allocated.contains(new Integer(p))) {
	numPorts--;
	if (numPorts==0) {
	  return true;
	}
      }
    }	  
    return false;
  }

  /** Takes the pair starting at port (as the other side of a call gave it), if the pair is not
   * taken already and both its ports are free.
   * @return whether the pair is now reserved
   */
  public synchronized boolean reservePort(int port) {
    Integer key = new Integer(port);
    if (overlapsAllocated(port)) {
      return false;
    }
    try {
      new DatagramSocket(port, localAddress).close();
      new DatagramSocket(port+1, localAddress).close();
    } catch (SocketException e) {
      return false;
    }
    allocated.put(key, key);
    return true;
  }

  /** Whether the pair starting at port shares a port with an allocated pair. */
  private boolean overlapsAllocated(int port) {
    return allocated.contains(new Integer(port - 1)) || allocated.contains(new Integer(port))
      || allocated.contains(new Integer(port + 1));
  }

  /** If a port is taken away, return it with this method.
    */
  public synchronized void returnPortPair(int port) {
    if (SipAgent.isDebug())
      System.err.println("PortManager.returnPortPair("+port+")");
    allocated.remove(new Integer(port));
  }

  public String toString() {
    StringBuffer s = new StringBuffer("Allocated portpairs: ");
    for (int p = minPort; p < maxPort; p+=2) {
      if (allocated.contains(new Integer(p))) {
        s.append(p).append(",");
      }
    }
    return s.toString();
  }

  public static void main(String args[]) {
    try {
      PortManager m = new PortManager(20000, 20010, null);
      System.out.println(m.getPortPair());
      System.out.println(m.getPortPair());
      System.out.println(m.getPortPair());
      System.out.println(m.getPortPair());
      System.out.println(m.getPortPair());

      // If every port can be bound, the five calls above take every pair, so the last call below
      // throws NoFreePortException.
      m.returnPortPair(20000);
      m.returnPortPair(20002);
      m.returnPortPair(20004);

      System.out.println(m.getPortPair());
      System.out.println(m.getPortPair());
      System.out.println(m.getPortPair());

      m.returnPortPair(20004);
      System.out.println(m.getPortPair());
      System.out.println(m.getPortPair());
    } catch (NoFreePortException p) {
      p.printStackTrace();
    }
  }

}
