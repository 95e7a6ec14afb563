package unnamed;

/**
 * A video decoder as CodecChain uses it: it takes the RTP packets of one source and gives the
 * last whole picture, as RGB or YUV, to the buffers of the renderers.
 */
public interface FrameDecoder2 {

    /**
     * Decodes one packet. Returns 0 (decoded), 1 (the picture size changed) or 2 (not decodable).
     */
    public int decode(ControlPacket rtp);

    /** The last whole picture as RGB pixels, 352 / decimate wide, into data (int[] for 32 bits). */
    public void decodeRgb(Object data, int decimate, int bitsPerPixel);

    /** The last whole picture as planar YUV 4:2:0, 352 / decimate wide, into data (byte[]). */
    public void decodeYuv(Object data, int decimate, int yuvType);

    /** The last whole picture as planar YUV 4:2:0 at its own size, into data (byte[]). */
    public void copyYuv(Object data);

    public int getWidth();

    public int getHeight();

    /** Decoded pictures still to be fetched (0 for a codec that gives one picture at a time). */
    public int getPendingFrames();

    /** The RTP timestamp of the last whole picture. */
    public int getTimestamp();

    public void close();
}
