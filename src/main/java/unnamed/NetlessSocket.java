package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Leaf socket of a net-less session (type 1): nothing goes on the network. Sends are dropped,
 * receive waits out the timeout (or until close) and gets nothing. It has no port, so getLocalPort
 * is -1, and it stands in as the placeholder link that SocketFactory hands out.
 */
public class NetlessSocket implements ChainSocket {

    private final Object lock = new Object();
    private boolean closed = false;
    private int soTimeout = 0;
    private int ttl = 1;
    private int receiveBufferSize = 8192;
    private int sendBufferSize = 8192;

    public NetlessSocket() {
    }

    public ChainSocket getNext() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Trying to get socket from leaf socket.");
    }

    public void setNext(ChainSocket next) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Trying to set socket on leaf socket.");
    }

    public int getType() {
        return 1;
    }

    public void send(DatagramPacket packet) throws IOException {
        if (closed)
            throw new SocketException("Socket closed");
    }

    public void send(DatagramPacket packet, byte ttl) throws IOException {
        send(packet);
    }

    public void receive(DatagramPacket packet) throws IOException {
        synchronized (lock) {
            if (!closed) {
                try {
                    lock.wait(soTimeout);
                }
                catch (InterruptedException e) {
                }
            }
            if (closed)
                throw new SocketException("Socket closed");
        }
        throw new SocketTimeoutException("Receive timed out");
    }

    public void close() {
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
    }

    public void connect(InetAddress address, int port) {
    }

    public void disconnect() {
    }

    public void joinGroup(InetAddress group) throws IOException {
    }

    public void leaveGroup(InetAddress group) throws IOException {
    }

    public InetAddress getInetAddress() {
        return null;
    }

    public int getPort() {
        return -1;
    }

    public InetAddress getLocalAddress() {
        return HostInfo.getLocalAddress();
    }

    public int getLocalPort() {
        return -1;
    }

    public InetAddress getInterface() throws SocketException {
        return getLocalAddress();
    }

    public void setInterface(InetAddress address) throws SocketException {
    }

    public int getTimeToLive() throws IOException {
        return ttl;
    }

    public void setTimeToLive(int ttl) throws IOException {
        this.ttl = ttl;
    }

    public int getSoTimeout() throws SocketException {
        return soTimeout;
    }

    public void setSoTimeout(int timeout) throws SocketException {
        soTimeout = timeout;
    }

    public int getReceiveBufferSize() throws SocketException {
        return receiveBufferSize;
    }

    public void setReceiveBufferSize(int size) throws SocketException {
        receiveBufferSize = size;
    }

    public int getSendBufferSize() throws SocketException {
        return sendBufferSize;
    }

    public void setSendBufferSize(int size) throws SocketException {
        sendBufferSize = size;
    }
}
