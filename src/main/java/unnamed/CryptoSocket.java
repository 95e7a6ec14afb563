/*
 * Encrypts outgoing datagrams and decrypts incoming ones as one link of a socket chain, handing
 * them to and taking them from the socket held in next. Two ciphers are built from the same spec,
 * one for each direction, and each has its own buffer that grows to fit the largest packet seen.
 * In mode 2 every sent packet carries four random bytes ahead of the payload, and decrypt strips
 * four bytes after decrypting. Other modes carry the payload alone, so both ends must use the same
 * mode.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Random;

public class CryptoSocket extends BaseDatagramSocket {

    /**
     * Starting size of both cipher buffers; encrypt and decrypt replace them with larger arrays
     * when a packet needs more room.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    private static final int SCRATCH_BUFFER_SIZE = 1024;

    private int extraHeaderLength = 5;
    private int mode;
    private Cipher2 encryptCipher, decryptCipher;
    private byte[] decryptBuffer, encryptBuffer;
    private Random random;

    /**
     * A null spec is rejected before anything is built; otherwise both ciphers are created and
     * initialised, and next stays unset until the chain is linked.
     */
    public CryptoSocket(CipherSpec cs, int mode) throws GeneralSecurityException {
	if(cs != null){	
          encryptCipher = CipherFactory.create(cs);
          encryptCipher.init(200);
          decryptCipher = CipherFactory.create(cs);
          decryptCipher.init(202);
          decryptBuffer = new byte[DEFAULT_BUFFER_SIZE];
          encryptBuffer = new byte[DEFAULT_BUFFER_SIZE];
          this.mode = mode;
          // mode 2 prepends random bytes to each packet
          if (mode == 2) {
	     this.random = new SecureRandom();
          }
          setNext(null);
	} else {
            throw new GeneralSecurityException("Invalid Null Cipher specifier");
	}
    }

    public final CipherSpec getCipherSpec() {
	if(encryptCipher != null) {
	    System.err.println("*** UDPCryptoSocket.getCipherSpec()");
	    Thread.dumpStack();
	}
	return null;
    }

    public int getType() {

	return extraHeaderLength;
    }

    /**
     * Returns null for an empty packet or when the cipher reports no output, so send drops it. In
     * default mode the result wraps encryptBuffer, which the next call overwrites, so a packet
     * must be sent before the next one is encrypted; the method is synchronized because that
     * buffer is shared.
     */
    public final synchronized DatagramPacket encrypt(DatagramPacket packet) {

      int length = packet.getLength();
      if (length <= 0) return null;

      // prepend some random bytes to the input
      int lengthOffset = 0;  // output buffer offset
      byte[] outb = null;
      switch(mode) {
      case 2:
          outb = new byte[encryptCipher.getOutputSize(length+4)]; // 4 extra random bytes
          byte[] randbytes = new byte[4];
          random.nextBytes(randbytes);
          // lengthOffset is the number of bytes update wrote, so process continues the ciphertext
          // right after them and the output length is out + lengthOffset.
          lengthOffset = encryptCipher.update(randbytes, 0, outb, 0, 4);
          if (lengthOffset < 0) return null;
	  break;
      default:
          // Reuse the encrypt buffer instead of allocating a new array
          // for every datagram packet.
          int eo = encryptCipher.getOutputSize(length);
          if (eo > encryptBuffer.length) {
            encryptBuffer = new byte[eo];
          }
          outb = encryptBuffer;
          break;
      }

      int out = encryptCipher.process(packet.getData(), packet.getOffset(),
                                      outb, lengthOffset, length);

      if (out <= 0) return null;

      DatagramPacket outPacket = new DatagramPacket(outb, 0, out+lengthOffset,
                                                    packet.getAddress(), packet.getPort());
      return outPacket;
    }

    /**
     * Accepts only non-empty packets whose length is a multiple of 8, such as 24 but not 20; other
     * packets, and any the cipher yields nothing for, give null. On success the packet points at
     * decryptBuffer, so its contents hold only until the next decrypt.
     */
    public final DatagramPacket decrypt(DatagramPacket packet) {

	int length = packet.getLength();
	if (length > 0 && length%8 == 0) {
            if (length > decryptBuffer.length) {
              decryptBuffer = new byte[length];
            }

	    int out = decryptCipher.process(packet.getData(), packet.getOffset(),
	    				    decryptBuffer, 0, length);

            switch(mode) {
            case 2:
                // Drop the first four bytes from the output
                if (out <= 4) return null;
                // With 4 or fewer output bytes, nothing but the prefix remains, hence the null;
                // out=20 leaves a 16-byte payload starting at index 4.
                packet.setData(decryptBuffer, 4, out-4);
		break;
            default:	
		if (out > 0) {
                    packet.setData(decryptBuffer, 0, out);
		} else {
		    return null;
		}
            }
	    
	} else {
	    return null;
       	}

	return packet;
    }

    public void close() {

	this.next.close();
    }

    /**
     * Blocks until a packet decrypts. Before each retry the caller's array, offset and length are
     * restored, because decrypt pointed the packet at decryptBuffer and the earlier receive shrank
     * its length to the datagram size.
     */
    public void receive(DatagramPacket packet) throws IOException {

      byte[] data = packet.getData();
      int offset = packet.getOffset();
      int length = packet.getLength();
      
      DatagramPacket inPacket = null;
      do {
	this.next.receive(packet);
	inPacket = decrypt(packet);
	if (inPacket == null) {
	    packet.setData(data, offset, length);
            Thread.yield();
	}
      } while (inPacket == null);
      // The plaintext goes back into the caller's buffer: the caller may hold on to the packet,
      // and decryptBuffer is reused by the next one.
      System.arraycopy(packet.getData(), packet.getOffset(), data, offset, packet.getLength());
      packet.setData(data, offset, packet.getLength());
    }

    public void send(DatagramPacket packet) throws IOException {

        DatagramPacket outPacket = encrypt(packet);
	// A null from encrypt drops the packet silently, and no exception reaches the caller.
	if (outPacket != null) {
	    this.next.send(outPacket);
	}

	return;
    }

    public void send(DatagramPacket packet, byte ttl) throws IOException {

        DatagramPacket outPacket = encrypt(packet);
	if (outPacket != null) {
	    this.next.send(outPacket, ttl);
	}

	return;
    }
}
