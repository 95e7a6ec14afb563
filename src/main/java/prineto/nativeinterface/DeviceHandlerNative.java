/*
 * Binds Java to the mVideo native library for video capture devices. It enumerates devices and
 * their input ports, opens one with an encoding and codec id, and starts and stops capture. It
 * grabs encoded, JPEG or raw frames and adjusts picture settings such as hue, brightness, contrast
 * and label. CodecInfo and GrabberInfo objects come back from native code through getGrabberInfo.
 * A load failure shows an error dialog and leaves loaded false.
 */
package prineto.nativeinterface;

import prineto.util.ErrorMessage;

public class DeviceHandlerNative {
    /**
     * Codec type numbers. They overlap the id numbering below (JPEG and VIC_JPEG are both 2), so a
     * value from one set must not be read as the other.
     */
    public final static int H261 = 1;
    public final static int JPEG = 2;
    public final static int MPEG4 = 3;
    public final static int H264 = 4;
    
    /**
     * A separate numbering in which each id names a capture source together with a codec.
     */
    public final static int VIC_H261 = 1;
    public final static int VIC_JPEG = 2;
    public final static int OSPREY_H261 = 3;
    public final static int OSPREY_JPEG = 4;
    public final static int VCM_MPEG4 = 5;
    public final static int VSS_H264 = 6;
    
    public static boolean loaded=false;
   
    /**
     * Inner, non-static classes, so an instance needs an enclosing DeviceHandlerNative. toString
     * returns only codecName, so a list that calls toString shows just the name.
     */
    public class CodecInfo {
        public String codecName;
        public int codecId;
        public boolean isHardwareCodec;
        public int codecType;
        public String toString() {
            return codecName;
        }
    }
    
    /**
     * Pairs a device name with the codecs it offers.
     */
    public class GrabberInfo {
        public String grabberName;
        public CodecInfo [] codecs;
    }
   
    protected native String getDevice();
    public native String getDeviceAt(int index);
    public native int getNrOfDevices();
    /**
     * Declares the two checked exceptions from this package, so callers of start must handle
     * device and format failures.
     */
    protected native void start() throws VideoDeviceException, VideoFormatException;
	protected native void stop();
	public native void close();
	public native void open(int deviceId, String encoding, int codecId, int cpuusage, boolean autoOpenNextDevice);
	protected native int grab(Buffer frame);
	protected native int grabjpegwithframing(int width, int height, int quality, Buffer frame);
	protected native byte[] grabjpeg(int width,int height,int quality);
	protected native int grabraw(byte[] decodedBits, int width, int height, int bpp, boolean forceUpdate);
    protected native void setdecimate(int decimate);
    protected native void setquality(int quality);
    protected native int getquality();
    protected native int getmaxfps();
    protected native void setframerate(int fps);
    protected native void setbitrate(int bitrate);
    protected native void forceUpdate();
    
    public native GrabberInfo getGrabberInfo(int index);
    public native void showvideosourcedialog();
    public native void showvideoformatdialog();
    public native void preview();
    public native void setPreviewWindow(int npeer)throws VideoDeviceException, NoPreviewException;
    public native int getWidth();
    public native int getHeight();
    public native void setUseScaling(boolean useScaling);
    
    protected native long mediats();

    // Input port getters and setters
    protected native int getinputport();
    protected native void setinputport(int inputPort);

    /**
     * The String array is passed in, so the caller allocates it. The matching getnumber methods
     * give a count that can size it.
     */
    protected native int getinputportnames(String[] comboboxArray);
    protected native int getnumberinputports();
    protected native int getinputportnamesfordevice(int deviceId,
                                                    String[] comboboxArray);
    protected native int getnumberinputportsfordevice(int deviceId);

    // Label and invert
    protected native void setinvert(int invert);
    protected native int getinvert();
    protected native void setlabel(byte[] itemArray);

    // Video capture settings
    protected native void sethue(int hue);
    protected native void setbrightness(int brightness);
    protected native void setcontrast(int contrast);
    protected native void setsaturation(int saturation);
    protected native void setcolorstandard(int standard);

    // DirectShow stuff
    public native boolean directShowSupported();
    public native void setUseDirectShow(boolean flag);
    public static native boolean yuvRenderingSupported();
    protected native byte[] getVideoSettings();
    protected native void setVideoSettings(byte[] settings, int packetSize);
    
	static {
		// Catches Throwable, not only UnsatisfiedLinkError, so any load failure shows a dialog
		// instead of failing class initialization.
		try {
			// VideoDecoderNative loads the same mVideo library.
			System.loadLibrary("mVideo");
			loaded = true;

		} catch (Throwable e) {
			ErrorMessage.showErrorMessage(null, "Video Grabbing Error",
                                                "Video grabbing library not found!", "");
			e.printStackTrace();
		} 
	}
}
