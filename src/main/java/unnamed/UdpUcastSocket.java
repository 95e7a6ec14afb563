/*
 * Plain unicast UDP socket that ends a socket chain: setNext and getNext throw, as do all
 * multicast, TTL and interface calls. It caches the local port and a local address at
 * construction. connect and disconnect keep the peer that getInetAddress and getPort report, with
 * the port at -1 while not connected. send with a byte argument ignores that byte.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UdpUcastSocket extends DatagramSocket
    implements ChainSocket{

    private int socketType = 3;
    private int port = -1;
    private int localPort = -1;
    private InetAddress remoteAddress = null;
    private InetAddress localAddress = null;

    /**
     * Binds to any free port, and port stays -1 until connect.
     */
    public UdpUcastSocket() throws IOException {
	    localPort = super.getLocalPort();
	    localAddress = HostInfo.getLocalAddress();
    }

    public UdpUcastSocket(int local_port)
        throws IOException {
        super(local_port);
        localPort = super.getLocalPort();
        localAddress = HostInfo.getLocalAddress();
    }

    public UdpUcastSocket(int local_port, InetAddress addr)
    throws IOException {
        // Binds to the given address, which is also cached as the local address.
        super(local_port, addr);
        localPort = super.getLocalPort();
        localAddress = addr;
    }

    public void setNext(ChainSocket o)
    throws UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "Trying to set socket on leaf socket.");
    }

    public ChainSocket getNext()
        throws UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "Trying to get socket from leaf socket.");
    }

    public int getType(){
        return socketType;
    }

    public void joinGroup(InetAddress addr)
    throws IOException, UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "Method joinGroup not supported by UDPUCastSocket."
        );
    }

    public void leaveGroup(InetAddress addr)
    throws IOException, UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "Method leaveGroup not supported by UDPUCastSocket."
        );
    }

    /**
     * Unlike TcpUcastSocket, which returns its local address here, this throws.
     */
    public InetAddress getInterface() throws SocketException, UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "Method getInterface not supported by UDPUCastSocket."
        );
    }

    public int getTimeToLive() throws IOException, UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "Method getTimeToLive not supported by UDPUCastSocket."
        );
    }

    public void setInterface(InetAddress addr) throws SocketException, UnsupportedOperationException{
        throw new UnsupportedOperationException(
            "Method setInterface not supported by UDPUCastSocket."
        );
    }

    public void setTimeToLive(int ttl) throws IOException, UnsupportedOperationException {
        throw new UnsupportedOperationException(
            "Method setTimeToLive not supported by UDPUCastSocket."
        );
    }

    public void send(DatagramPacket dp, byte data)
    throws IOException {
        send(dp);
    }

    public void connect(InetAddress addr, int port) {
        super.connect(addr, port);
        // Cached because getInetAddress and getPort below return these fields rather than the base
        // socket's values.
        remoteAddress = addr;
        this.port = port;
    }

    public void disconnect() {
        super.disconnect();
        remoteAddress = null;
        // Restores the same values held before any connect.
        port = -1;
    }

    public InetAddress getInetAddress(){
        return remoteAddress;
    }

    /**
     * Returns the cached address given at construction, or HostInfo's address.
     */
    public InetAddress getLocalAddress()
    {
        return localAddress;
    }

    public int getLocalPort(){
        return localPort;
    }

    /**
     * This is the remote port, not the local one, and it is -1 both before connect and after
     * disconnect.
     */
    public int getPort(){
        return port;
    }
}
