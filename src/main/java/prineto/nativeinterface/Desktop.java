package prineto.nativeinterface;

public class Desktop extends DesktopNative{

    /**
     * Returns 0 when mDesktop is not loaded or when the native call throws an Exception.
     */
    public static int notifyUser(int flags, boolean resetLastInput) {
        // Do we even need to catch Exceptions in this scenario?
        int value=0;
        if (nativeLibraryLoaded) {
            try {
                value = DesktopNative.notifyUser(flags,resetLastInput);
            } catch (Exception e) {
                System.out.println("notifyUser failed, exception: "+e);
            }
        }
        return value;
    }
}
