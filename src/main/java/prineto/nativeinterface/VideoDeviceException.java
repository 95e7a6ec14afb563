/*
 * Checked exception declared by DeviceHandlerNative start and setPreviewWindow, with an optional
 * message.
 */
package prineto.nativeinterface;

public class VideoDeviceException extends Exception {
	public VideoDeviceException() {
		super();
	}

	public VideoDeviceException(String msg) {
		super(msg);
	}
}
