package unnamed;

/**
 * Layout as read and written here: two identifier bytes, a 16-bit length in 32-bit words, a byte
 * holding version (2 bits) and command (4 bits), one skipped byte. For TYPE_DESTINATIONS these are
 * followed by a count byte, a 7-bit payload type and count 32-bit destinations.
 */
public class ExtensionHeader {
	
	/**
	 * Extension Magic
	 * First two octets identifying this extension
	 */
	public static final byte[] MAGIC = {77, 65}; //MA
	public static final byte NO_VALUE = (byte) 0x7F;
	
	/* extension types */
	public static final byte TYPE_DESTINATIONS = 0;
	public static final byte TYPE_EMPTY = 1;
	
	public byte version = -1;
	public boolean valid = false;
	
	public int length = 0;
	
	public byte[] identifier = null;
	
	public byte command = -1;
	
	public int numDestinations = 0;
	public int[] destinations = null;
	
	public byte extPayloadType = -1;
	public byte rtpPayloadType = -1;
	
	
	
	/**
	 * Construct an empty extension header.
	 * 
	 */
	public ExtensionHeader() {
		
		reset();
	}
	
	
	
	/**
	 * Construct and parse the extension header at specified index.
	 *
	 */
	public ExtensionHeader(byte[] bytes, int at) {
		
		reset();
		parse(bytes, at);
	}
	
	
	/**
	 * Parse the header extension starting at the specified index.
	 * 
	 * 
	 */
	public void parse(byte[] bytes, int at) {
		
	    // Exceptions such as a short buffer are logged and mark the header invalid; other fields
	    // parsed before the failure stay set.
	    try {
	    	int index = at;
	    	
			identifier = new byte[2];
			System.arraycopy(bytes, index, identifier, 0, 2);
			
			valid = ((identifier[0] == ExtensionHeader.MAGIC[0])
					&& (identifier[1] == ExtensionHeader.MAGIC[1]));
			
			index += 2;
			
			if (valid) {
	    	
				// A stored value of 6 gives a length of 28.
				length = (DataUtil.unsignedShort(DataUtil.readShort(bytes, index)) + 1) * 4;
				index += 2;

				// Version is the top two bits and command bits 2 to 5 of one byte. The byte after
				// it is skipped.
				version = (byte) ((bytes[index] >>> 6) & 3);
				command = (byte) ((bytes[index] >>> 2) & 15);
				
				index += 2;

				if (command == TYPE_DESTINATIONS) {
					
					// The count is read unsigned, giving 0 to 255 destinations.
					numDestinations = DataUtil.unsignedByte(bytes[index]);
					index++;
					
					extPayloadType = (byte) (bytes[index] & 127 );
					index++;
					
					destinations = new int[numDestinations];
					for (int i = 0; i < numDestinations; i++) {
					    
						destinations[i] = DataUtil.readInt(bytes, index);
						index += 4;
					}
					
				} else if (command == TYPE_EMPTY) {
				}
			}
			
	    } catch ( Exception e ) {
			
	    	valid = false;
	    	System.err.println( "PrinetoExtentionHeader: Something went wrong when parsing." );
	    	e.printStackTrace();
	    }
	}
	
	
	
	/**
	 * Compose the header extension at the specified index.
	 * 
	 * @return the number of bytes written, or -1 on failure
	 */
	public int write(byte[] bufferBytes, int input) {
		
	    int byteCount = -1;
	    
	    int index = input;
	    try {
	  
		// valid is recomputed from identifier, so markAsExtension() must be called before a full
		// header can be written.
		valid = ((identifier != null)
				&& (identifier[0] == ExtensionHeader.MAGIC[0])
				&& (identifier[1] == ExtensionHeader.MAGIC[1]));
			
		if (!valid) {
			
			// An invalid header is written as four zero bytes and counts as 4.
			bufferBytes[index++] = 0;
			bufferBytes[index++] = 0;
			bufferBytes[index++] = 0;
			bufferBytes[index++] = 0;
			
			byteCount = 4;
			
		} else {
			
			System.arraycopy(ExtensionHeader.MAGIC, 0, bufferBytes, index, 2);
			// Skips the length field, which is filled in once the size is known.
			index += 4;
			
			// Values outside 0 to 3 for version and 0 to 15 for command are not masked and spill
			// into neighbouring bits.
			bufferBytes[index] = (byte) (((version << 6) | (command << 2)) | 0);
			index += 2;
			
			if (valid) {
				
				if (command == TYPE_DESTINATIONS) {
					
					// Written as a single byte, so counts above 255 wrap, while the loop still
					// writes every destination.
					bufferBytes[index] = (byte) numDestinations;
					index++;
		
					bufferBytes[index] = (byte) (extPayloadType & 127);
					index++;
					
					for (int i = 0; i < numDestinations; i++) {
					  DataUtil.writeInt(destinations[i], bufferBytes, index);
					  index += 4;
					}
					
				} else if (command == TYPE_EMPTY) {
					// Advances two bytes without writing them.
					index += 2;
				}
			}
		
			// write back length of header extension in 32-bit words, minus the first word
			DataUtil.writeShort((short) (((index - input) / 4) - 1), bufferBytes, (input + 2));
		
			// Five destinations give 28 bytes and a stored length of 6.
			byteCount = index - input;
		}
		
	    } catch (Exception e) {
	    	System.err.println("PrinetoExtentionHeader: Something went wrong when composing.");
	    	e.printStackTrace();
	    }
		
		// Returns -1 after an exception; bytes written before the failure remain in the buffer.
		return byteCount;
	}
	
	
	
	/**
	 * Get the length of the entire header extension.
	 * 
	 * 
	 */
	public int getLength() {
		
		// Also recomputes valid. TYPE_DESTINATIONS uses destinations.length, not numDestinations.
		// For any other command, length keeps its previous value.
		valid = (identifier != null) && (identifier[0] == ExtensionHeader.MAGIC[0]) && (identifier[1] == ExtensionHeader.MAGIC[1]);
		
		if (!valid) {
			length = 4;
			
		} else {
			
			if (command == TYPE_DESTINATIONS)
				length = 8 + (4 * destinations.length);
			else 
				if (command == TYPE_EMPTY)
					length = 8;
		}
		
		return length;
	}
	
	
	
	/**
	 * Mark as extension header.
	 * 
	 * 
	 */
	public void markAsExtension() {
		
		version = 0;
		// identifier refers to the MAGIC array itself, not a copy.
		identifier = MAGIC;
		
		valid = true;
	}
	
	
	
	/**
	 * Reset all fields to 'empty' state.
	 * 
	 * 
	 */
	public void reset() {
		
		valid = false;
		identifier = null;
		command = -1;
		numDestinations = 0;
		destinations = null;
		
		version = -1;
		length = 0;
		extPayloadType = -1;
		rtpPayloadType = -1;
	}
	
	
	
	/**
	 * Extension to string.
	 * 
	 * 
	 */
	public String toString() {
		
		StringBuffer b = new StringBuffer(512);
		
		b.append("Identifier: ").append((identifier != null ? (int) identifier[0] : 0)).append(',').append((identifier != null ? (int) identifier[1] : 0))
				.append( " length: " ).append(length).append(" IsExamplecorpExtension: ").append(valid);

		if (valid) {
			
			b.append( " version: " ).append(version).append( " cmd: ").append(command)
					.append( " NrDestinations: ").append(numDestinations)
					.append( " ExtPayloadType: ").append(extPayloadType).append(" RTPPayloadType: ").append(rtpPayloadType);

			for (int i = 0; i < numDestinations; i++) {
		    	
				b.append( " dest" ).append( i ).append( ": " ).append( destinations[ i ] );
			}
		}
		
		return b.toString();
	}
	
	
	
	/**
	 * Test composing and parsing of header extensions.
	 *
	 */
	public static void selfTest(String[] args) {
		
		ExtensionHeader mh = new ExtensionHeader();
		
		byte buffer[] = new byte[1024];
		
		int[] destinations = new int[] {1111111, 222222, 333333, 444444, 55555};

		// Fields are set first; markAsExtension() then forces version to 0 and marks the header
		// valid.
		mh.command = TYPE_DESTINATIONS;
		mh.version = 0;

		mh.numDestinations = destinations.length;
		mh.destinations = destinations;
		mh.extPayloadType = 3;

		mh.markAsExtension();
		System.out.println(mh);
		mh.write( buffer, 0 );

		mh.reset();
		mh.parse( buffer, 0 );
		System.out.println( mh );
		
		mh.reset();
		// After reset() the identifier is null, so write() emits four zero bytes and parse() finds
		// the header invalid.
		mh.command = TYPE_EMPTY;
		mh.version = 0;

		System.out.println(mh);
		mh.write(buffer, 0);

		mh.reset();
		mh.parse(buffer, 0);
		System.out.println(mh);
	}
}
