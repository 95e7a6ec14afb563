/*
 * Binds Java to native video decoding in the mVideo library. initialize creates a decoder and
 * returns an int id, which every decode, frame-fetch, size and remove call takes. The constants
 * give result codes and rgbformat flags, and getRGBFormat maps a bit depth to its flag.
 */
package prineto.nativeinterface;

import prineto.util.ErrorMessage;

public class VideoDecoderNative {
    /**
     * Static and synchronized on the class, so decoder creation is serialized across threads.
     */
    protected static synchronized native int initialize(int width, int height, int bitsPerPixel, int pixels, int rgbformat, boolean fastDecode);
    protected native void remove(int decoderId);
    protected native int decode(boolean black, byte [] data, int dataOffset, int dataLength, int decoderId, short frame, int timestamp);
    protected native int decode2(boolean black, Object data, int dataOffset, int dataLength, int decoderId, short frame, int timestamp);
    protected native int decodelist(byte [][] data, int[] dataOffset, int[] dataLength, int listLength, int decoderId, int frame, int timestamp);
    protected native int getFrame(Object rgbData, int rgbOffset, int rgbBitsPerPixel, int decoderId);
	protected native int getRGBFrame(Object rgbData, int rgbOffset, int rgbScanline, int decoderId);
	protected native int getRGBFrame2(Object rgbData, int rgbOffset, int rgbScanline, int decoderId);
	protected native int getMacFrame(Object rgbData, int rgbOffset, int decoderId);
	protected native int getYUVFrame(Object yuvData, int decoderId);
	protected native int getTimestamp(int decoderId);
    protected native int nextFrame(int decoderId);
    public    native int getFrameWidth(int decoderId);
    public    native int getFrameHeight(int decoderId);
    protected native int recodeFrameIntoH261(Buffer buffer, boolean black, int decoderId);
    
    /**
     * Maps 16, 24 or 32 bits per pixel to RGB16, RGB24 or RGB32. Any other depth, such as 8,
     * prints a message and returns -1, which matches no flag.
     */
    public int getRGBFormat(int bitsPerPixel) {
    	int format=-1;
    	switch (bitsPerPixel) {
        	case 16:
        		format=RGB16;
        		break;
        	case 24:
        		format=RGB24;
        		break;
        	case 32:
        		format=RGB32;
        		break;
        	default:
    	        System.out.println("Unknown RGB format, bpp: "+bitsPerPixel);
    	}
    	return format;
    }
    
    public static boolean loaded=false;
    
    /**
     * Passes true for fastDecode. It is synchronized on the same class lock as the native version.
     */
    protected static synchronized int initialize(int width, int height, int bitsPerPixel, int pixels, int rgbformat) {
        return initialize(width, height, bitsPerPixel, pixels, rgbformat, true);
    }
    
    public static final int DECODE_OK=0;
    public static final int DECODE_RESIZE=1;
    public static final int DECODE_ERROR=2;
    
    /** Flags for the rgbformat variable **/
    public static final int RGB16=1;
    public static final int RGB24=2;
    public static final int RGB32=3;
    /**
     * getRGBFormat never yields the YUV flags, so they must be passed directly.
     */
    public static final int YUV411=4;
    public static final int YUV422_QT=5;
    
    static {
        // Catches Throwable, so a load failure shows an error dialog and leaves loaded false
        // rather than failing class initialization.
        try {
            System.loadLibrary("mVideo");
            loaded=true;
        } catch (Throwable e) {
            ErrorMessage.showErrorMessage(null,"Video Decoder Error","Video decoder library not found!",""); 
            e.printStackTrace();
        } 
    }
}
