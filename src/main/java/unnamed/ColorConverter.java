package unnamed;

import prineto.nativeinterface.VideoDecoderNative;

/**
 * The H.261 decoder of CodecChain, on the native decoder of the mVideo library: it decodes each
 * RTP packet (RFC 4587) into the picture of the source and converts the last whole picture into
 * the renderers' RGB (with the renderer's masks) or YUV buffers.
 */
public class ColorConverter extends VideoDecoderNative implements FrameDecoder2 {
    private static final int H261_PAYLOAD = 31;

    private final int payloadType;
    /** The renderer wants red in the low byte (masks 0xff, 0xff00, 0xff0000). */
    private final boolean redLow;
    private int decoderId;
    private int width = 352;
    private int height = 288;

    public ColorConverter(int redMask, int greenMask, int blueMask, int payloadType) {
        this.payloadType = payloadType;
        redLow = redMask == 0xff && blueMask == 0xff0000;
        if (loaded)
            decoderId = initialize(width, height, 32, width * height, RGB32);
    }

    public synchronized int decode(ControlPacket rtp) {
        if (decoderId <= 0 || payloadType != H261_PAYLOAD || rtp.payloadType != H261_PAYLOAD)
            return DECODE_ERROR;
        int result = decode(false, rtp.payload.getData(), rtp.payload.getOffset(), rtp.payloadLength,
                            decoderId, rtp.sequence, rtp.timestamp);
        if (result == DECODE_RESIZE) {
            width = getFrameWidth(decoderId);
            height = getFrameHeight(decoderId);
        }
        return result;
    }

    public synchronized void decodeRgb(Object data, int decimate, int bitsPerPixel) {
        if (decoderId <= 0 || bitsPerPixel != 32 || !(data instanceof int[]))
            return;
        getRGBFrame(data, 0, 352 / decimate, decoderId);
        if (redLow) {
            int[] pixels = (int[]) data;
            for (int i = 0; i < pixels.length; i++) {
                int p = pixels[i];
                pixels[i] = ((p & 0xff) << 16) | (p & 0xff00) | ((p >> 16) & 0xff);
            }
        }
    }

    public synchronized void decodeYuv(Object data, int decimate, int yuvType) {
        if (decoderId <= 0 || !(data instanceof byte[]))
            return;
        byte[] full = new byte[width * height * 3 / 2];
        getYUVFrame(full, decoderId);
        // nearest sample of the picture for each sample of the 352 / decimate wide buffer
        int w = 352 / decimate, h = 288 / decimate;
        byte[] out = (byte[]) data;
        for (int plane = 0; plane < 3; plane++) {
            int div = plane == 0 ? 1 : 2;
            int inW = width / div, inH = height / div, outW = w / div, outH = h / div;
            int inBase = plane == 0 ? 0 : plane == 1 ? width * height : width * height * 5 / 4;
            int outBase = plane == 0 ? 0 : plane == 1 ? w * h : w * h * 5 / 4;
            for (int y = 0; y < outH; y++)
                for (int x = 0; x < outW && outBase + y * outW + x < out.length; x++)
                    out[outBase + y * outW + x] = full[inBase + (y * inH / outH) * inW + x * inW / outW];
        }
    }

    public synchronized void copyYuv(Object data) {
        if (decoderId > 0 && data instanceof byte[])
            getYUVFrame(data, decoderId);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPendingFrames() {
        return 0;
    }

    public synchronized int getTimestamp() {
        return decoderId > 0 ? getTimestamp(decoderId) : 0;
    }

    public synchronized void close() {
        if (decoderId > 0)
            remove(decoderId);
        decoderId = 0;
    }
}
