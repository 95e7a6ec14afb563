package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;

import prineto.util.OS;

/**
 * A ChainSocket implementation which validates the packets in the chain.
 */
public class ValidatingSocket extends BaseDatagramSocket {

    public static final boolean pocketPc = OS.isPocketPC();
    
    private int headerLength = 9;
    private int validationMode = 2; // RTCP
    private PacketValidator validator;

    /**
     * Construct a new ValidatingSocket.
     */
    public ValidatingSocket(int ssrc) {

	setNext(null);
	validator = new PacketValidator(this, ssrc);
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

    /**
     * Implementation of the ChainSocket.receive() method.
     * Receives and validates the received data from the chained sockets.
     */
    public void receive(DatagramPacket inPacket) throws IOException {

      byte[] data = inPacket.getData();
      int offset = inPacket.getOffset();
      int length = inPacket.getLength();
      boolean valid = false;
      
      do {
	this.next.receive(inPacket);
	valid = validator.isValid(inPacket, validationMode);
	if (!valid) {
	    if (pocketPc) {  
	       inPacket.setData(data);
            }
	    else {
               inPacket.setData(data, offset, length);
	    }
            Thread.yield();
	}
      } while (!valid);
    }

}
