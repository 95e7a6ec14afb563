package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.util.Random;

/**
 * Specific class for reliable transmission of UDP packets.
 */

public class ReliableDatagramSocket extends BaseDatagramSocket{
	
	// Random source for retransmission timing.
	
	private static final Random RANDOM = new Random();
	
	// Constants used to compute next timeout
	
	private static final int INITIAL_TIMEOUT_MS = 7500;
	private static final int MAX_RANDOM_DELAY_MS = 75000;
	private static final int ONE_SECOND_MS = 1000;  // UDP retransmit rate
	private static final int MAX_RETRIES = 10;  // max retransmission attempts
	
	private byte[] expectedPayload;
	private Cipher2 cipher;
	private int packetLength;
	private byte[] receiveBuffer;
	private DatagramPacket sendPacket;
	private long lastReceiveTime;
	private long nextRetransmitTime;
	
	// Use a randomly generated deadline defining the latest possible 
	// retransmit time.
	
	private long backoffLimit; 
	private long now;
	private int retryCount;
	private int originalSoTimeout;
	private byte[] lastData;
	private int lastOffset;
	private int lastLength;
	private boolean discard;
	
	public ReliableDatagramSocket(CipherSpec keyInfo, int messagetype, byte[] message)
	throws GeneralSecurityException{
		try {
			int len = 4;
			if (message != null) len += message.length;
			
			this.expectedPayload = new byte[len];
			expectedPayload[0] = (byte)((messagetype >>> 24) & 0xff);
			expectedPayload[1] = (byte)((messagetype >>> 16) & 0xff);
			expectedPayload[2] = (byte)((messagetype >>> 8) & 0xff);
			expectedPayload[3] = (byte)(messagetype & 0xff);
			if(message != null){
				System.arraycopy(message, 0, expectedPayload, 4, message.length);
			}
			
			// It's ok for all addresses to be null at this stage.
			this.sendPacket = RispPacketCodec.createPacket((byte) 0, expectedPayload, false);
			this.packetLength = 40;
			
			// Apply cipher to request packet, prior to sending.
			
			this.cipher = CipherFactory.create(keyInfo);
			this.cipher.init(CipherConstants.ENCRYPT);
			byte[] temp = new byte[packetLength];
			this.cipher.process(this.sendPacket.getData(), this.sendPacket.getOffset(), temp, 0, this.sendPacket.getLength());
			this.sendPacket.setData(temp, 0, temp.length);
			this.cipher.doFinal();
			this.cipher.init(CipherConstants.DECRYPT);
			
			// Setup receive buffer
			
			this.receiveBuffer = new byte[packetLength];
		}
		catch(PacketCodecException pce){
			throw new GeneralSecurityException(pce);
		}
		catch (MalformedPacketException e) {
			throw new GeneralSecurityException(e);
		}
	}
	
	public int getType(){
		return 11;
	}
	
	public void close(){
		super.next.close();
		this.cipher = null;
		this.receiveBuffer = null;
		this.expectedPayload = null;
		this.sendPacket = null;
		this.lastData = null;
	}
	
	/**
	 * <p>
	 * Perform multicast group registration, direct the request packet
	 * to the group and remember the socket's current timeout.
	 * </p>
	 */
	
	public void joinGroup(InetAddress group)
	throws IOException{
		super.next.joinGroup(group);
		this.sendPacket.setAddress(group);
		this.sendPacket.setPort(super.next.getPort());
		this.originalSoTimeout = super.next.getSoTimeout();
	}
	
	/**
	 * Reliable version of receive. 
	 */
	
	public void receive(DatagramPacket receivePacket)
	throws IOException{
		lastData = receivePacket.getData();
		lastOffset = receivePacket.getOffset();
		lastLength = receivePacket.getLength();
		this.discard = false;
		
		while(true){
			try{
				super.next.receive(receivePacket);
				this.discard = this.isValidResponse(receivePacket);
			}
			catch(InterruptedIOException iioe){
				this.checkTimeout();
				throw iioe;
			}
			
			this.checkTimeout();
			
			if(! this.discard) return;
			
			receivePacket.setData(lastData, lastOffset, lastLength);
		}
	}
	
	private final void checkTimeout()
	throws IOException{
		// Has the next retransmission time been passed?
		
        now = System.currentTimeMillis();
        if (now > nextRetransmitTime) {
        	
            if (sendPacket == null || sendPacket.getAddress() == null) {
                // detached or not connected - do nothing
                return;
            }
                
            // Have we made too many retransmission attempts?
            
            if (this.retryCount > MAX_RETRIES) {
                retryCount = 0;
                backoffLimit = computeDeadline(now);
                nextRetransmitTime = computeNextTimeout(now);
                this.next.setSoTimeout(this.originalSoTimeout);
                
                // Report the unresponsive server.
                throw new PacketError("Server not responding. localport="
                					  + super.next.getLocalPort());
            }
            
            // Increment counts and timeouts
            nextRetransmitTime = now + ONE_SECOND_MS;
            backoffLimit = nextRetransmitTime;   // linear backoff (no deadline)
            retryCount++;
            
            // Update time remaining until socket times out (so we generate
            // another InterruptedIOException).

            super.next.send(sendPacket);
            super.next.setSoTimeout(ONE_SECOND_MS);
        }
	}
	
	private final boolean isValidResponse(DatagramPacket packet){
		// The packet must be the exact correct length
		
		if (packet.getLength() != this.packetLength) return(false);
			
		// Is the packet valid?
		
		int offset = packet.getOffset();
		int decryptedLength = this.cipher.process(
				packet.getData(),
				offset,
				this.receiveBuffer, 
				0, packet.getLength());
		if (! RispPacketCodec.isValid(this.receiveBuffer, 0, decryptedLength)) {
		    return(false);        
		}
		
		try{
			// Get the response packet.
			RispMessage response = RispPacketCodec.parse(
											this.receiveBuffer, 
											0, 
											decryptedLength);
            
			// Process the received packet
            
			switch (response.type) {
			    case 1:	{     // ACK
				    // Save the ACK's timestamp.
					
					this.lastReceiveTime = System.currentTimeMillis();
					
			        // If we are not currently retrying, the latest ACK
			        // is always the one we want. 
			        
			        if (this.retryCount > 0) {
			            // Confirm if ACK contents are still valid. If so,
			            // reset our retransmit state. 
			            
			            if (this.matchesPayload(response)) {
			                retryCount = 0;
			                backoffLimit = computeDeadline(lastReceiveTime);
			                nextRetransmitTime = computeNextTimeout(lastReceiveTime);
			                this.next.setSoTimeout(this.originalSoTimeout);
			            }
			        }
			        else {
			            nextRetransmitTime = computeNextTimeout(lastReceiveTime);
			        }
					
					break;
				}
				case 0: {     // QRY
		            // Is this QRY our original request?
	                if (this.retryCount <= 0 && this.matchesPayload(response)) {
	                    // Reset the expiry timer.
	                    nextRetransmitTime = computeNextTimeout(System.currentTimeMillis());
	                }
	                
	                break;
				}
			}
			
		}
		catch(MalformedPacketException mpe){
			return(false);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return(true);
	}
	
    /**
     * Compute the next timeout based upon the current time. The retransmission
     * time is basically INITIAL_TIMEOUT plus or minus 1 SD taken from a normal
     * distribution. This should ensure that floods of concurrent retransmits
     * does not occur.
     */
	
	private final long computeNextTimeout(long curr)
	{
	    // If we're past the backoff limit, then simply return the current time.
	    if (curr > backoffLimit) {
	        return(curr);
	    }
	    else {
	        return(
	                curr + INITIAL_TIMEOUT_MS + 
	                (long)(ONE_SECOND_MS * RANDOM.nextGaussian()));
	    }
	}

	
    /**
     * Compute a random backoff limit: INITIAL_TIMEOUT plus a random
     * delay of up to MAX_RANDOM_DELAY.
     */
	
    private final long computeDeadline(long curr)
    {
        return(curr + INITIAL_TIMEOUT_MS +
                RANDOM.nextInt(MAX_RANDOM_DELAY_MS));
    }
	
    /**
     * Determines if the specified message has a payload matching the request
     * contents.
     * 
     * @param response The message.
     * @return If the payload matches the request contents.
     */
	
	private final boolean matchesPayload(RispMessage response)
	{
		if (response.getLength() != this.expectedPayload.length) {
			return(false);
		}
		byte[] data = response.getPayload();
		
		for (int i = 0; i < this.expectedPayload.length; i++) 
		{
			if (this.expectedPayload[i] != data[i]) 
			{
				return(false);
			}
		}
		
		return(true);
	}
	
	/**
	 * Limit SO_TIMEOUT to at most one second; 0 also becomes one second.
	 */
	
	public void setSoTimeout(int timeout)
	throws SocketException
	{
		if ((timeout == 0) || (timeout > ONE_SECOND_MS))
		{
			timeout = ONE_SECOND_MS;
		}
		
		originalSoTimeout = timeout;
		super.next.setSoTimeout(timeout);
	}
}
