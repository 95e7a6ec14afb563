package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Receives UDP packets on its own thread and hands them to callback. Setting thread to null is the
 * stop signal that run checks.
 */
public class PacketTranslator implements Runnable {
	
	public volatile Thread thread = null;
	public int packetSize;
	public DatagramSocket socket;
	public EventHandler callback;
	public Object callbackArg;
	public boolean oneShot = false;
	public boolean receivedFlag = true;
	public InetAddress fromAddress;
	public InetAddress fromAddressAlt;
	
	public Object stopLock = new Object();
	public boolean stopped;

	/**
	 * Constructs a new handler that works on the given
	 * DatagramSocket (the socket should already be bound to a port).
	 */
	public PacketTranslator(EventHandler callback, Object arg, int packetSize,
			DatagramSocket socket ) {
		this(callback, arg, packetSize, socket, false);
	}
	/**
	 * Constructs a new handler that works on the given
	 * DatagramSocket (the socket should already be bound to a port)
	 * and starts its receiving thread.
	 */
	public PacketTranslator(EventHandler callback, Object arg, int packetSize,
			DatagramSocket socket, boolean oneShot) {
		this.callback = callback;
		this.packetSize = packetSize;
		this.socket = socket;
		this.callbackArg = arg;
		this.oneShot = oneShot;
		if (oneShot) receivedFlag = false;

		// Always true here, so this constructor always starts the receiving thread.
		if (thread == null) {
			thread = ThreadUtil.createThread(this);
			thread.setName("mStar - UDPHandler - "+socket.getLocalPort());
			thread.start();
		}	
	}

	/**
	 * Empty constructor. Be sure to set size, callback and socket
	 * before calling <b>run()</b>.
	 */
	public PacketTranslator() { }
	
	public void setFromAddress(
			InetAddress address) {
		this.fromAddress = address;
		// Clearing fromAddress also clears fromAddressAlt.
		if (fromAddress==null) {
			fromAddressAlt = null;
		}
	}
	
	public void setFromAddressAlt(InetAddress fromAddressAlt) {
		this.fromAddressAlt = fromAddressAlt;
	}
	
	public InetAddress getFromAddress() {
		return fromAddress;
	}
	
	public InetAddress getFromAddressAlt() {
		return fromAddressAlt;
	}
		
	/**
	 * Do not call. Will be called automatically.
	 */
	public void run() {
		stopped = false;
		byte[] data = null;
		// Outside oneShot mode, one buffer is reused for every packet passed to callback.
		if (!oneShot) {
			data = new byte[packetSize];
		}
		DatagramPacket dp = null;
		// The one second timeout lets the loop notice stop() within about a second even when no
		// packets arrive.
		try { socket.setSoTimeout(1000); } catch (Exception exc) {}
		// run returns at once if thread was never set, as after the empty constructor.
		while (thread != null) {
			try {
				if ((oneShot & (receivedFlag || data == null)) ) {
					data = new byte[packetSize];
				}
				receivedFlag = false;
				dp = new DatagramPacket(data, packetSize);
				socket.receive(dp);
				// A packet that arrives after stop() is dropped.
				if (thread == null) break;
				// With fromAddress set, only packets from it or from fromAddressAlt reach the
				// callback.
				if (fromAddress != null) {
					InetAddress newFromAddress = dp.getAddress();
					if (newFromAddress.equals(fromAddress) ||
							(fromAddressAlt != null && newFromAddress.equals(fromAddressAlt))) {
						
						//Accept packet from fromAddress or fromAddressAlt
						if (callback.handleEvent(dp, callbackArg) != null) {
							receivedFlag = true;
						}
					}
				} else {
					//Accept packet from any src address
					if (callback.handleEvent(dp, callbackArg) != null) {
						receivedFlag = true;
					}
				}
			} catch (InterruptedIOException iioe) {
				// receive timed out, check whether to keep running
			} catch (IOException ioe) {
				// back off briefly before receiving again
				try { Thread.sleep(500); } catch (Exception exc) {}
			} catch (OutOfMemoryError oome) {
				// back off briefly before receiving again
				try { Thread.sleep(500); } catch (Exception exc) {}
			} catch (Exception e) {
				System.err.println("UDPHandler: "+
					"Something went wrong in callback");
				e.printStackTrace();
			}
		}
		
		// The socket is closed and stopped is set under stopLock, so a waiter in haveStopped
		// cannot miss notifyAll.
		synchronized (stopLock) {
			try { socket.close(); } catch (Exception e) { }
			stopped = true;
			stopLock.notifyAll();
		}
	}
	
	/**
	 * Returns true when the handler has stopped completely and closed
	 * the UDP socket.
	 * @param block If true, the calling thread is blocked until the handler
	 * has stopped completely.
	 */
	public boolean haveStopped(boolean block) {
		// stop() must be called first, otherwise this returns false. With block true it waits, and
		// returns true even if interrupted.
		synchronized (stopLock) {
			if (thread != null) {
				System.err.println("UDPHandler.haveStopped called without calling stop first!!");
				return false;
			}
			if (stopped) return true;
			if (block) {
				try {
					stopLock.wait();
				} catch (InterruptedException ie) {
				}
				return true;
			}
			else return false;
		}
	}
	
	public synchronized void setSocket(DatagramSocket socket) {
	    this.socket = socket;
	    try {
	        this.socket.setSoTimeout(1000);
	    } catch (Exception e) { }
	}
	
	/**
	 * Stops the stream. Will always immediately return. Use
	 * haveStopped to verify that the handler is completely stopped.
	 */
	public void stop() {
		thread = null;
	}

	/**
	 * Returns true if the session is running. (still receiving)
	 * NB: this is not the same as !haveStopped(false)!
	 */
	public boolean isRunning() {
		// Returns false right after stop() even while run is still finishing; haveStopped covers
		// that.
		if (thread != null) return thread.isAlive();
		return false;
	}
	
	public void setPriority(int priority){
		thread.setPriority(priority);
	}
}
