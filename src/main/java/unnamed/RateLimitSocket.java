package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * A ChainSocket implementation which imposes bandwidth limitations on the
 * packets in the chain.
 */
public class RateLimitSocket extends BaseDatagramSocket {

    private int headerLength = 12;
    private int receiveRateLimit;
    private int sendRateLimit;

    private volatile long lastSendTime;
    private volatile long lastReceiveTime;

    /**
     * Construct a new RateLimitSocket.
     */
    public RateLimitSocket() {

        this(-1, -1);
    }

    /**
     * Construct a new RateLimitSocket.
     */
    public RateLimitSocket(int receiveRateLimit, int sendRateLimit) {

        this.receiveRateLimit = receiveRateLimit;
        this.sendRateLimit = sendRateLimit;
	setNext(null);
    }

    /**
     * Implementation of the ChainSocket.getType() method.<br><br>
     *
     * Returns the type of this link of the chain, as
     * NetControl.describeSocketChain names it.
     * <br><br>
     * @return The type of this ChainSocket
     */
    public int getType() {

	return headerLength;
    }

    public void setReceiveRateLimit(int rateLimit) {

	receiveRateLimit = rateLimit;
    }

    public void setSendRateLimit(int rateLimit) {

	sendRateLimit = rateLimit;
    }

    /**
     * Implementation of the ChainSocket.receive() method.
     * Receives data from the chained sockets, dropping packets that exceed
     * the receive rate limit.
     */
    public void receive(DatagramPacket inPacket) throws IOException {

	byte[] data = inPacket.getData();
	int offset = inPacket.getOffset();
	int length = inPacket.getLength();

      	boolean drop = true;

	while (drop) {
	    drop = false;
	    this.next.receive(inPacket);

	    if (exceedsReceiveRate(inPacket)) {
		System.err.print('I');
		System.err.flush();
		drop = true;
		inPacket.setData(data, offset, length);
	    
	    }
	}
    }

    public void send(DatagramPacket outPacket) throws IOException {

	if (exceedsSendRate(outPacket)) {
	    System.err.print('O');
	    System.err.flush();
	    return;
	}
	
	this.next.send(outPacket);
	return;
    }

    public void send(DatagramPacket outPacket, byte ttl) throws IOException {

	if (exceedsSendRate(outPacket)) {
	    System.err.print('O');
	    System.err.flush();
	    return;
	}
	
	this.next.send(outPacket, ttl);
	return;
    }


    private boolean exceedsReceiveRate(DatagramPacket packet) {

	long now = System.currentTimeMillis();
	if (receiveRateLimit > -1) {
	    long interval = Math.max(now - lastReceiveTime, 1);
	    long prate = 8 * 1000 * packet.getLength() / interval;
	    if (prate > receiveRateLimit) {
		return true;
	    }
	}
	lastReceiveTime = now;

	return false;
    }

    private boolean exceedsSendRate(DatagramPacket packet) {

	long now = System.currentTimeMillis();
	if (sendRateLimit > -1) {
	    long interval = Math.max(now - lastSendTime, 1);
	    long prate = 8 * 1000 * packet.getLength() / interval;
	    if (prate > sendRateLimit) {
		return true;
	    }
	}
	lastSendTime = now;

	return false;
    }
}
