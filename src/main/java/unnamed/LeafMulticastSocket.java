/*
 * Multicast socket that ends a socket chain: setNext and getNext always throw, so nothing can be
 * layered beneath it. It caches the local port and a local address at construction, and reports
 * the last joined group through getInetAddress. Unless a system property is set, it turns
 * multicast loopback off.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

import prineto.util.OS;

public class LeafMulticastSocket extends MulticastSocket
                                 implements ChainSocket{

    private int socketType = 4;
    /**
     * Stays -1 when the no-argument constructor is used.
     */
    private int port = -1;
    private int localPort = -1;
    private InetAddress joinedAddress = null;
    private InetAddress localAddress = null;

    public LeafMulticastSocket() throws IOException {
        localPort = super.getLocalPort();
        localAddress = HostInfo.getLocalAddress();
	// setLoopbackMode(true) asks to disable loopback, so this host's own multicast sends are not
	// delivered back to it. Setting the property to any value leaves the platform default.
	if (System.getProperty("mstar.mcast_loopback") == null) {
	    setLoopbackMode(true);
	}
    }

    public LeafMulticastSocket(int local_port)
    throws IOException {
        this(local_port, null);
    }

    public LeafMulticastSocket(int local_port, InetAddress addr)
    throws IOException {
        super(local_port);
        port = local_port;
        localPort = super.getLocalPort();
        if( addr != null ) {
            setInterface(addr);
            localAddress = addr;
        }
        else
            localAddress = HostInfo.getLocalAddress();
	if (System.getProperty("mstar.mcast_loopback") == null) {
	    setLoopbackMode(true);
	}
    }

    public void setNext(ChainSocket o) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public ChainSocket getNext()
    throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    public void setTimeToLive(int ttl) throws IOException, UnsupportedOperationException {
	if (OS.isPocketPC()) {
            // On this branch the byte-based setTTL is used, and a TTL of zero or below is raised
            // to 1, so setTimeToLive(0) sends a TTL of 1.
            super.setTTL((byte)(ttl > 0 ? ttl : 1));
	} else {
            super.setTimeToLive(ttl);
	}
    }

    public void joinGroup(InetAddress addr) throws IOException {
        super.joinGroup(addr);
        joinedAddress = addr;
    }

    public void leaveGroup(InetAddress addr) throws IOException {
        super.leaveGroup(addr);
        // The record is cleared whichever group is left, so after leaving one of two joined groups
        // getInetAddress returns null.
        joinedAddress = null;
    }

    public void setInterface(InetAddress addr)
    throws SocketException {
        // A failure is printed and swallowed, so callers never get the SocketException and
        // localAddress is still updated.
        try {
            super.setInterface(addr);
        } catch (SocketException x) {
         System.err.println("Error setting interface address "+addr);
         System.err.println(x.getMessage());
        }
        // The wildcard address keeps the earlier local address, so getLocalAddress still returns a
        // concrete host address.
        if (! "0.0.0.0".equals(addr.getHostAddress()))
            localAddress = addr;
    }

    public InetAddress getInetAddress() {
        return joinedAddress;
    }

    public InetAddress getLocalAddress()
    {
        return localAddress;
    }

    public int getLocalPort(){
        return localPort;
    }

    public int getPort(){
        return port;
    }

    public int getType(){
        return socketType;
    }



}
