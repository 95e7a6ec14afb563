package unnamed;

import prineto.nativeinterface.AudioProxyNative;

/**
 * The decoders of one mixing proxy on the native library mAudioProxy: one G.711 decoder for each
 * source, whose received packets are queued as 8 kHz 16-bit samples; fill mixes 10 ms of all of
 * them (with clipping) into a buffer, and copyInto encodes mixed samples back to mu-law.
 */
public class DecoderPool {

    private static final int SAMPLE_RATE = 8000;
    /** Milliseconds that one fill mixes. */
    private static final int FRAME_MS = 10;
    /** Bytes of 16-bit samples in a millisecond. */
    private static final int BYTES_PER_MS = 2 * SAMPLE_RATE / 1000;

    private AudioProxyNative codec = new AudioProxyNative();
    private int pool = -1;
    private byte[] frame = new byte[FRAME_MS * BYTES_PER_MS];

    public void init() {
        pool = codec.init();
    }

    /** A new decoder's id, or -1 when none is left. */
    public int allocate() {
        return codec.addDecoder(SAMPLE_RATE);
    }

    public void release(int id) {
        codec.removeDecoder(id, pool);
    }

    public void releaseAll() {
        if (pool >= 0)
            codec.deallocate(pool);
        pool = -1;
    }

    /**
     * Queues the payload (from offset to length) of an RTP packet for decoder id. The decoders
     * play packets in the order they come, so the arrival timestamp is not handed on.
     */
    public void submitPacket(byte[] data, int length, int offset, int timestamp,
            int payloadType, int id) {
        codec.receive(data, length, id, offset, SAMPLE_RATE, 1, payloadType);
    }

    /**
     * Mixes the next 10 ms of every decoder into buffer at offset (160 bytes); false, with buffer
     * untouched, when no decoder had anything.
     */
    public boolean fill(byte[] buffer, int offset) {
        if (!codec.mix(frame, FRAME_MS, frame.length))
            return false;
        System.arraycopy(frame, 0, buffer, offset, frame.length);
        return true;
    }

    /** Encodes length bytes of mixed samples to mu-law, one byte a sample, at pcmOffset. */
    public void copyInto(byte[] linear, int offset, byte[] pcm, int pcmOffset, int length) {
        codec.linear162pcm(linear, offset, pcm, pcmOffset, length / BYTES_PER_MS, 1);
    }
}
