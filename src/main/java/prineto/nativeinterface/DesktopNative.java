/*
 * Loads the mDesktop native library once when the class initializes and exposes its static calls.
 * nativeLibraryLoaded tells whether loading worked.
 */
package prineto.nativeinterface;

public class DesktopNative {
    
    /**
     * Protected, so outside code reaches it through Desktop, which calls it only when
     * nativeLibraryLoaded is true and returns 0 otherwise.
     */
    protected static native int notifyUser(int flags, boolean resetLastInput);
    public static native void setApplicationIcon(byte[] iconData);
    
    public static boolean nativeLibraryLoaded=false;
    
    static {
        try {
            if(!nativeLibraryLoaded) {
                System.loadLibrary("mDesktop");
                nativeLibraryLoaded=true;
            }
        } catch (UnsatisfiedLinkError e) {
            System.out.println("Failed to to load mDesktop library.");
            nativeLibraryLoaded=false;
            e.printStackTrace();
        } 
    }
}
