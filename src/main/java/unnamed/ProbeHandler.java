/*
 * Sends probe datagrams and collects the matching replies on one UDP socket per handler. The
 * constructor opens one of two sockets and starts a background thread that runs run(). For a
 * multicast probe it opens a multicast socket bound to the probe's port and joins the probe's
 * group; otherwise it opens a unicast socket on a random port from 50000 to 50999. probe() sends
 * on that socket, stepping the TTL for multicast, while run() receives with a 100 ms timeout and
 * appends replies from other senders for this session to the shared responses Vector, which
 * getResponses() copies. stop() clears the thread field, and the loop then closes the socket and
 * clears responses, so replies must be read before stopping.
 */
package unnamed;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class ProbeHandler implements Runnable {
	public static final boolean DEBUG = false;
	public static final long PROBE_DELAY_MS = 20;

	/**
	 * Becomes null once close() runs; matches() and probe() then return false.
	 */
	private DatagramSocket socket = null;
	private Vector responses = null;
	/**
	 * run() exits when this is null; it is volatile so the receiver sees a stop() made from
	 * another thread.
	 */
	private volatile java.lang.Thread thread = null;
	/**
	 * Taken from the constructing probe; only received packets carrying this id are kept.
	 */
	private int sessionId = 0;
	/**
	 * Set only when the join is attempted; close() leaves the group only when this is non-null.
	 */
	public InetAddress group = null; 

  public ProbeHandler(ProbePacket probe) throws IOException {
		sessionId = probe.getSessionId();
		socket = createSocket(probe.isMulticast(), probe.getPort());
		if (socket == null) { 
			throw new BindException("Address already in use " + probe.getPort()); 
		}
 
	// If multicast, join multicast group and turn on loopback.

	  if (probe.isMulticast() && socket instanceof MulticastSocket) {
	   	MulticastSocket multicastSocket = (MulticastSocket) socket;
	   	
	  	// If the join fails, the socket is closed before the exception is rethrown, so a failed
	  	// constructor leaves no port bound.
	  	try {
	  	group = HostInfo.toInetAddress(probe.getAddress());
 			multicastSocket.joinGroup(group);
			if (!multicastSocket.getLoopbackMode()) {
				multicastSocket.setLoopbackMode(true);
			}
	  	} catch (IOException ex) { socket.close(); throw ex; }
		}
		responses = new Vector();
		thread = ThreadUtil.createThread(this, "mStar - Network probe @" + socket.getLocalPort());
		
		// The receiver starts only after socket and responses exist, because run() uses both.
		thread.start();
  }

  /**
   * A multicast probe can reuse this handler only if the socket is bound to the probe's port; a
   * unicast probe can reuse any open non-multicast handler.
   */
  public boolean matches(ProbePacket probe) {
		if (socket == null) {
			return false;
		}
		if (probe.isMulticast()) {
			return socket.getLocalPort() == probe.getPort();
		}
		return !(socket instanceof MulticastSocket);
	}

  public boolean probe(ProbePacket probe) {
		if (socket == null) {
			return false;
		}
		if (probe.isMulticast() && socket instanceof MulticastSocket) {
			MulticastSocket multicastSocket = (MulticastSocket) socket;
			// Read before the loop because setTtl below overwrites the stored ttl; after the loop
			// the probe holds the last TTL sent.
			int ttl0 = probe.getTtl();
			// The loop also stops early once stop() clears thread; a failed send is logged and the
			// next TTL is still tried.
			for (int ttl = 1; thread != null && ttl <= ttl0; ++ttl) {
				try {
					multicastSocket.setTimeToLive(ttl);
					probe.setTtl(ttl);
					multicastSocket.send(probe.toPacket());
					Thread.sleep(PROBE_DELAY_MS);
					// Past TTL 2, every other value is skipped until the last two; with ttl0 = 8
					// the loop sends TTLs 1, 2, 3, 5, 7 and 8.
					if (ttl > 2 && ttl < (ttl0 - 1)) { ttl++; }
				}
				catch (Exception ex) { System.err.println("ProbeHandler.probe: " + ex); ex.printStackTrace(); }
			}
		}
		else {
			// A unicast probe gets a single send to its own stored address and port.
			DatagramPacket packet = probe.toPacket();
			try {
				socket.send(packet);
				Thread.sleep(PROBE_DELAY_MS);
			}
			catch (Exception ex) { System.err.println("ProbeHandler.probe: " + ex); ex.printStackTrace(); }
		}
		// True only means the socket was open, not that any send succeeded.
		return true;
	}

  public Vector getResponses() {
	  Vector temp = new Vector();
	  // Copies under the lock, so callers get a snapshot the receiver cannot change while they
	  // iterate.
	  synchronized (responses) {
	  for (int i = 0; i < responses.size(); i++) {
	  	temp.addElement((ProbePacket) responses.elementAt(i));
	  }
	  }
		return temp;
	}

	public void stop() {
		// The receiver notices within one 100 ms receive timeout and then closes the socket.
		thread = null;
	}

	public void run() {
		byte[]               buf = new byte[255];
		DatagramPacket       packet = new DatagramPacket(buf, 0, buf.length);
		int[]                addrs = null;
		int                  addr = 0;
		int                  port = 0;
		int                  localPort = 0;
		boolean              local = false;
		
		// Loaded once; each entry is compared with the hashCode of the sender's InetAddress, which
		// for IPv4 is the address as an int.
		addrs = HostInfo.getLocalAddresses();
		localPort = socket.getLocalPort();
		
		while(true) {
		  if (thread == null) { break; }
			try {
				// Each timeout throws SocketTimeoutException, which is ignored below and gives the
				// loop its chance to see stop().
				socket.receive(packet);
				// Checked again after the blocking receive, so a packet that arrives after stop()
				// is not stored.
				if (thread == null) { break; }
				
				addr = packet.getAddress().hashCode();
				port = packet.getPort();
				local = false;
				
				for (int i = 0; i < addrs.length; ++i) {
					// A packet from a local address and from this socket's own port is this
					// handler's own send coming back, so it is skipped.
					if(addr == addrs[i] && port == localPort) {
						local = true;	
						break;
					}
				}
				if (local) { continue; }
				// Only packets of exactly 36 bytes are parsed; that constructor stamps bytes 28–35
				// with the receive time.
				if (packet.getLength() == ProbePacket.PACKET_LENGTH) {
					ProbePacket probe = new ProbePacket(packet.getData());
					if (probe.getSessionId() == sessionId) {
					  responses.addElement(probe);
					}
				}
				else { /* unknown responder */ }
			}
			catch (SocketTimeoutException stex) {}
			catch (SocketException sex) { System.out.println("ProbeHandler:run SocketException " + sex); sex.printStackTrace();  }
			catch (Exception ex) { System.err.println("ProbeHandler.run: " + ex); ex.printStackTrace(); }
		}
		// Runs on the receiver thread, so the socket is closed by the same thread that reads it.
		close();
	}

	private void close() {
		if (socket != null) {
			if (group != null) {
				if (socket instanceof MulticastSocket) {
					try {
						MulticastSocket multicastSocket = (MulticastSocket) socket;
						multicastSocket.leaveGroup(group);
					}
					catch (SocketException sex) { System.out.println("ProbeHandler:close SocketException " + sex); sex.printStackTrace(); 	}
	        catch (Exception ex) { System.out.println("leaving group <" + ex + ">"); }
				}
			}
			// From here on getResponses returns an empty Vector.
			responses.clear();
			try {
				socket.close();
				socket = null;
			}
			catch (Exception ex) { System.err.println("ProbeHandler.close: " + ex); ex.printStackTrace(); }
		}
	}

	/**
	 * Multicast binds to the probe's own port and gives up at the first failure, returning null.
	 * Unicast tries up to 20 random ports, from Math.random() times 1000 plus 50000, truncated to
	 * 50000–50999, and returns null if all are taken. Both set a 100 ms receive timeout.
	 */
	private DatagramSocket createSocket(boolean multicast, int port) {
		DatagramSocket socket = null;
		int minPort = 50000;
		int maxPort = 51000;
		int tries = 20;
		int sourcePort = 0;
		
		// Pre-decrementing from 20 gives exactly 20 attempts.
		while (--tries >= 0) {
			sourcePort = (int) (Math.random() * ((maxPort) - minPort) + minPort);
			try {
				if (multicast) {
					socket = new MulticastSocket(port);
					socket.setSoTimeout(100);
				} else {
					socket = new DatagramSocket(sourcePort);
					socket.setSoTimeout(100);
				}
				break;
			} catch (Exception ex) { if (multicast) { break; } }
		}
		return socket;
	}

}
