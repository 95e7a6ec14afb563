package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * One link of a socket chain (NetControl.createSocketChain): wrappers that validate, encrypt,
 * drop, limit, log or delay datagrams, each passing on to the next link, down to a leaf that
 * does the network work (UdpUcastSocket, LeafMulticastSocket, TcpUcastSocket, NetlessSocket).
 * The methods carry the signatures of java.net.DatagramSocket, MulticastSocket and Socket, so the
 * leaves that extend those classes implement them as they are. A leaf throws
 * UnsupportedOperationException from getNext and setNext, which is how a walk finds the end.
 */
public interface ChainSocket {

    /** The next link towards the leaf. */
    ChainSocket getNext() throws UnsupportedOperationException;

    void setNext(ChainSocket next) throws UnsupportedOperationException;

    /** The kind of link, as NetControl.describeSocketChain names it (2 base, 3 unicast, ...). */
    int getType();

    void send(DatagramPacket packet) throws IOException;

    /** Sends with the given time-to-live (multicast leaves) or ignores it. */
    void send(DatagramPacket packet, byte ttl) throws IOException;

    void receive(DatagramPacket packet) throws IOException;

    void close();

    void connect(InetAddress address, int port);

    void disconnect();

    void joinGroup(InetAddress group) throws IOException;

    void leaveGroup(InetAddress group) throws IOException;

    InetAddress getInetAddress();

    int getPort();

    InetAddress getLocalAddress();

    int getLocalPort();

    InetAddress getInterface() throws SocketException;

    void setInterface(InetAddress address) throws SocketException;

    int getTimeToLive() throws IOException;

    void setTimeToLive(int ttl) throws IOException;

    int getSoTimeout() throws SocketException;

    void setSoTimeout(int timeout) throws SocketException;

    int getReceiveBufferSize() throws SocketException;

    void setReceiveBufferSize(int size) throws SocketException;

    int getSendBufferSize() throws SocketException;

    void setSendBufferSize(int size) throws SocketException;
}
