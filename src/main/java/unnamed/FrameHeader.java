package unnamed;

/**
 * Header packed into exactly 4 bytes: 2-bit version, 1 unused bit and 5-bit type, then a 12-bit
 * width and a 12-bit height, each stored in units of SIZE_MULTIPLIER minus one.
 */
public class FrameHeader {

	public static final int SIZE_MULTIPLIER = 4;
	public static final int DEFAULT_VERSION = 0;
	public static final int DEFAULT_TYPE = 0;

	public int version = DEFAULT_VERSION;
	
	public int type;
	public int width;
	public int height;
	

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}

	public int read(byte[] b, int offset) {
		int tmpVal;
		
		// first byte
		// 2 bits version | 1 bit unused | 5 bits type
		version = (b[offset] >>> 6) & 3;
		type = b[offset] & 31;
		
		// get the width, first byte and nibble
		tmpVal = ((b[offset + 1] & 0xFF) << 4) + ((b[offset + 2] >>> 4) & 15) + 1;		
		width = tmpVal * SIZE_MULTIPLIER;
				
		// get the height, second nibble and second byte
		tmpVal = ((b[offset + 2] & 15) << 8) + (b[offset + 3] & 0xff) + 1;			
		height = tmpVal * SIZE_MULTIPLIER;	
		
		// Returns the bytes consumed; the caller must supply at least 4 bytes from offset.
		return 4;
	}


	public int write(byte[] b, int offset) {
		int tmpVal;
		
		// first byte, the version and type
		b[offset] = 0;
		// Bit 5 is always written as zero, and only the low two bits of version survive the byte
		// cast.
		b[offset] = (byte) (((byte) (type & 31)) | ((byte) version << 6)); 
		
		// pack the width, first byte and nibble
		tmpVal = ((width / SIZE_MULTIPLIER) - 1);	
		b[offset + 1] = (byte) ((tmpVal >>> 4) & 0xFF);
		b[offset + 2] = (byte) (tmpVal << 4 & 0xF0);
		
		// pack the height, second nibble and second byte
		tmpVal = ((height / SIZE_MULTIPLIER) - 1);	
		// Byte 2 holds the width's low nibble and the height's high nibble, so this must OR after
		// line 79 assigns it.
		b[offset + 2] |= (byte) ((tmpVal >> 8) & 0xf);
		b[offset + 3] = (byte) (tmpVal & 0xff);
		
		// total length is 4, no matter what
		return 4;
	}

	public boolean matches(FrameHeader fh) {
		
		if (fh == null) {
			return false;
		}
		
		return ((version == fh.version) 
				&& (type == fh.type) 
				&& (width == fh.width) 
				&& (height == fh.height));
		
	}
	
	public String toString() {
		return new String("v=" + version 
				+ " type=" + type 
				+ " width=" + width 
				+ " " 
				+ " height=" + height);
	}
	
	public static final void roundTripDemo(String[] args) {
		FrameHeader frameHeader = new FrameHeader();
		frameHeader.setVersion(2);
		frameHeader.setType(14);
		frameHeader.setWidth(640);
		frameHeader.setHeight(304);
		
		System.out.println(frameHeader);
		
		byte[] barr = new byte[4];
		
		frameHeader.write(barr, 0);
		
		FrameHeader p2 = new FrameHeader();
		p2.read(barr, 0);
		System.out.println(p2);
	}

}
