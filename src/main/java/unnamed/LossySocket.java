package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * A ChainSocket implementation which drops packets.
 */
public class LossySocket extends BaseDatagramSocket {

    private int headerLength = 10;
    private double sendLossRate;
    private double receiveLossRate;

    /**
     * Construct a new LossySocket with no loss.
     */
    public LossySocket() {

        this(0.0, 0.0);
    }

    /**
     * Construct a new LossySocket.
     */
    public LossySocket(double receiveLossRate, double sendLossRate) {

        this.receiveLossRate = receiveLossRate;
        this.sendLossRate = sendLossRate;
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

    public void setSendLossRate(double rate) {

	sendLossRate = rate;
	if (sendLossRate < 0.0) sendLossRate = 0.0;
	if (sendLossRate > 1.0) sendLossRate = 1.0;
    }

    public void setReceiveLossRate(double rate) {

	receiveLossRate = rate;
	if (receiveLossRate < 0.0) receiveLossRate = 0.0;
	if (receiveLossRate > 1.0) receiveLossRate = 1.0;
    }

    /**
     * Implementation of the ChainSocket.receive() method.
     * Receives the data from the chained sockets and probalistically drops it.
     */
    public void receive(DatagramPacket packet) throws IOException {

	byte[] data = packet.getData();
	int offset = packet.getOffset();
	int length = packet.getLength();

      	boolean drop = true;

	while (drop) {
	    drop = false;
	    this.next.receive(packet);
	    
	    if (receiveLossRate > 0.0) {
		double  r = Math.random();
		if (r < receiveLossRate) {
		    System.err.print('I');
		    System.err.flush();
		    drop = true;
		    packet.setData(data, offset, length);
		}
	    }
	}
    }

    public void send(DatagramPacket packet) throws IOException {

	if (sendLossRate > 0.0) {
	    double  r = Math.random();
	    if (r < sendLossRate) {
		System.err.print('O');
		System.err.flush();
		return;
	    }
	}

	this.next.send(packet);
	return;
    }

    public void send(DatagramPacket packet, byte ttl) throws IOException {

	if (sendLossRate > 0.0) {
	    double  r = Math.random();
	    if (r < sendLossRate) {
		System.err.print('O');
		System.err.flush();
		return;
	    }
	}

	this.next.send(packet, ttl);
	return;
    }

}
