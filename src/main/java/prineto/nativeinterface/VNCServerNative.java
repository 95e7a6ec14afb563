/*
 * Binds Java to a native VNC server in mVNC. initServer takes port, compression level, JPEG
 * quality, image buffer size, key timer and password. startServer takes a Java image buffer with
 * its size and clipboard text.
 */
package prineto.nativeinterface;

import prineto.util.OS;

public class VNCServerNative {

public native boolean initServer(int port, int zipCompressionLevel, int jpegQuality,
				int imageBufferSize, int keyTimer, String password);
public native void setWindow(int winX);
public native boolean startServer(byte[] imgBufferFromJava, int imgBufferFromJavaSize,
				  byte[] clipText);
public native boolean stopServer();
public native boolean closeServer();
	
public static boolean loaded=false;

static {
try {
// On Windows, mSelection loads first. If it fails, the catch skips mVNC as well, so loaded stays
// false.
if (OS.isWindows()) {
System.loadLibrary("mSelection");
}
System.loadLibrary("mVNC");
loaded=true;
} catch (UnsatisfiedLinkError e) {
System.err.println("Failed to to load mVNC library.");
e.printStackTrace();
} 
}

}
