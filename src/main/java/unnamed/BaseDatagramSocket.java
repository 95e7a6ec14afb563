package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A chain link that passes every call on to the next link. It stands at the head of each chain
 * (type 2, "base"), and the wrapping links extend it and override what they change.
 */
public class BaseDatagramSocket implements ChainSocket {

    protected ChainSocket next;

    public BaseDatagramSocket() {
    }

    public ChainSocket getNext() {
        return next;
    }

    public void setNext(ChainSocket next) {
        this.next = next;
    }

    public int getType() {
        return 2;
    }

    public void send(DatagramPacket packet) throws IOException {
        next.send(packet);
    }

    public void send(DatagramPacket packet, byte ttl) throws IOException {
        next.send(packet, ttl);
    }

    public void receive(DatagramPacket packet) throws IOException {
        next.receive(packet);
    }

    public void close() {
        next.close();
    }

    public void connect(InetAddress address, int port) {
        next.connect(address, port);
    }

    public void disconnect() {
        next.disconnect();
    }

    public void joinGroup(InetAddress group) throws IOException {
        next.joinGroup(group);
    }

    public void leaveGroup(InetAddress group) throws IOException {
        next.leaveGroup(group);
    }

    public InetAddress getInetAddress() {
        return next.getInetAddress();
    }

    public int getPort() {
        return next.getPort();
    }

    public InetAddress getLocalAddress() {
        return next.getLocalAddress();
    }

    public int getLocalPort() {
        return next.getLocalPort();
    }

    public InetAddress getInterface() throws SocketException {
        return next.getInterface();
    }

    public void setInterface(InetAddress address) throws SocketException {
        next.setInterface(address);
    }

    public int getTimeToLive() throws IOException {
        return next.getTimeToLive();
    }

    public void setTimeToLive(int ttl) throws IOException {
        next.setTimeToLive(ttl);
    }

    public int getSoTimeout() throws SocketException {
        return next.getSoTimeout();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        next.setSoTimeout(timeout);
    }

    public int getReceiveBufferSize() throws SocketException {
        return next.getReceiveBufferSize();
    }

    public void setReceiveBufferSize(int size) throws SocketException {
        next.setReceiveBufferSize(size);
    }

    public int getSendBufferSize() throws SocketException {
        return next.getSendBufferSize();
    }

    public void setSendBufferSize(int size) throws SocketException {
        next.setSendBufferSize(size);
    }
}
