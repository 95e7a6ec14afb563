/*
 * Checked exception declared by DeviceHandlerNative.start, with an optional message.
 */
package prineto.nativeinterface;

public class VideoFormatException extends Exception {
	public VideoFormatException() {
		super();
	}

	public VideoFormatException(String msg) {
		super(msg);
	}
}
