package unnamed;

/**
 * The highest loss reported for one source in RTCP receiver reports, and who reported it.
 */
public class LossEntry {
    /** The reporting member. */
    public int ssrc;
    /** Fraction of packets lost, 0 to 1. */
    public double lossRate;
}
