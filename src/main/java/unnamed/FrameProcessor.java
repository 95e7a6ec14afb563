package unnamed;

import java.awt.Component;

/**
 * What the video display asks of the chain that turns one source's packets into pictures
 * (CodecChain): it is handed each packet, shows its pictures in a component and is closed when
 * the source goes.
 */
public interface FrameProcessor {

    /**
     * @param lastPartInFrame the packets of the picture before this one are all in: it is drawn
     * @param forcedSync      the packet is to be taken at once, without waiting for its time
     */
    public int processFrame(ControlPacket rtp, boolean lastPartInFrame, boolean forcedSync);

    public Component getComponent();

    public void setShowing(boolean on);

    public void close2();
}
