/*
 * Binds Java to native audio routines in the mAudioProxy library. Decoders are added by sample
 * rate and later named by integer id. Packets are fed in with their sample rate, channel count and
 * encoding, and mix fills a byte buffer supplied by the caller.
 */
package prineto.nativeinterface;

public class AudioProxyNative {
    public native int getCurrentAmplitude(int id, int msPerFrame);
    public native int init();
    public native int addDecoder(int samplerate);
    public native void removeDecoder(int id, int sock);
    public native void receive(Object packet, int len, int id, int offset, int samplerate, int channels, int encoding);
    public native boolean mix(byte[] linbuffer,int msPerFrame, int linbuffersize);
    public native void linear162pcm(byte[] linearBuffer, int linearOffset, byte[] pcmBuffer, int pcmOffset, int msPerFrame, int channels);
    public native void deallocate(int pid);
    
    /**
     * Set by the static initializer. Check it before any native call, because after a failed load
     * every native method here throws UnsatisfiedLinkError.
     */
    public static boolean loaded=false;
    
    static {
        try {
            System.loadLibrary("mAudioProxy");
            loaded=true;
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Error loading mAudioProxy library.");
            e.printStackTrace();
            loaded=false;
        } 
    }
}
