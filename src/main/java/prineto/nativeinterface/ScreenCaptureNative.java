/*
 * Binds Java to the mScreenCapture native library for windows named by int handles. It captures a
 * window as JPEG bytes at a given quality and queries visibility, title and focus. It also changes
 * stacking order, focus and selection.
 */
package prineto.nativeinterface;

public class ScreenCaptureNative {
    private final static String LIBRARY_NAME="mScreenCapture";
     public native byte []getWindowAsJpeg(int handle,int jpegQuality);
     public native int setCaptureWindow(int handle,int flags);
     public native boolean isWindowShowing(int handle);
     public native void setWindowOnTop(int handle,boolean topMost);
     public static native String getWindowTitle(int handle);
     public static native void toFront(int handle,int desktop);
     public static native void toBack(int handle);
     public static native int getFocusedWindow();
     public static native void setFocus(int handle);
     public static native int getWindowHandle(int desktop,int windowNr);
     public static native void selectWindow(int handle,boolean select);
     public static native void setWindowTopmost(int handle,boolean topmost);
    
     /**
      * Protected, unlike the public flags in the other wrappers, so only this package and
      * subclasses can check it. After a failed load the stack trace is printed and native calls
      * throw UnsatisfiedLinkError.
      */
     protected static boolean loaded=false;
    
    static {
        try {
            System.loadLibrary(LIBRARY_NAME);
            loaded=true;
        } catch (UnsatisfiedLinkError e) {
            loaded=false;
            e.printStackTrace();
        } 
    }
}
