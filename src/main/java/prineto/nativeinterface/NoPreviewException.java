/*
 * Checked exception declared by DeviceHandlerNative.setPreviewWindow, with an optional message.
 */
package prineto.nativeinterface;

public class NoPreviewException extends Exception {
	public NoPreviewException() {
		super();
	}

	public NoPreviewException(String msg) {
		super(msg);
	}
}
