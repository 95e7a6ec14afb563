package unnamed;

/**
 * Told by a MediaBandwidthManager the figures behind each bandwidth it computes for its media, all
 * in bits per second unless said otherwise (BandwidthInfoFrame shows them).
 */
public interface BandwidthListener {

    /** The media's bandwidth from the session description (or its bandwidth code). */
    void setDefaultBandwidth(int bps);

    /** The manager was reset: the figures are gone. */
    void reset();

    /** What the session's own source receives. */
    void setPrimaryRate(int bps);

    /** What the other sources leave of the session's bandwidth. */
    void setOtherRate(int bps);

    /** An equal share of the session's bandwidth among the sources that send. */
    void setPerStreamShare(int bps);

    /** The media's part of the uplink (BandwidthManager.getAllowedBps). */
    void setMaxAllowed(int bps);

    /** The lowest limit that the media's users asked for (MaxBPS). */
    void setPriorityLimit(int bps);

    /** Congestion control's rate as a fraction of what would be allowed without it (0 to 1). */
    void setScale(double fraction);

    /** The rate that congestion control allows. */
    void setCcRate(int bps);

    /** What the session's own source sends, repairs included. */
    void setOwnOutRate(int bps);

    /** The bandwidth computed in the end. */
    void setAllocated(int bps);

    /** The rate controller's news: the ssrc of the member whose loss reports drive the rate. */
    void setRate(int ssrc);
}
