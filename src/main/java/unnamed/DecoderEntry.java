package unnamed;

/**
 * The decoder that an AudioRtpProxy keeps for one source (SSRC): its id in the DecoderPool, when
 * it was first heard, and how many packets it gave.
 */
public class DecoderEntry {

    public Integer id;
    public int ssrc;
    public int lastSeen;
    public int packetCount;
    public int sampleCount;

    public DecoderEntry(Integer id, int packetCount, int ssrc) {
        this.id = id;
        this.packetCount = packetCount;
        this.ssrc = ssrc;
    }
}
