package unnamed;

import java.net.InetAddress;

/**
 * What a session knows of one source (SSRC), local or remote: its RTCP source description items,
 * the sequence and loss state of its data packets (RFC 3550 appendix A.1 and A.3), its
 * interarrival jitter, what its sender and receiver reports said, and its in and out rates.
 * RtcpSession fills the records of remote members; the local record carries the user's own items.
 */
public class Log {

    /** SDES item types (RFC 3550 section 6.5); 9 is the nickname this program adds. */
    public static final int CNAME = 1;
    public static final int NAME = 2;
    public static final int EMAIL = 3;
    public static final int PHONE = 4;
    public static final int LOC = 5;
    public static final int TOOL = 6;
    public static final int NOTE = 7;
    public static final int PRIV = 8;
    public static final int NICKNAME = 9;

    public int ssrc;
    /** True for the record of a local source. */
    public boolean local;
    public InetAddress address;
    public InetAddress localAddress;

    // source description
    public String cname;
    public String displayName;
    public String email;
    public String phone;
    public String location;
    public String tool;
    public String note;
    public String privatePrefix;
    public String privateValue;
    public String nickname;
    /** Put in front of every item value set on this record, e.g. "ctrl " for a control stream. */
    public String prefix;
    /** The name given by a "mStr" APP packet. */
    public String appName;

    // data packets
    public int baseSeq;
    public int maxSeq;
    /** Sequence number cycles, counted in steps of 65536. */
    public int seqCycles;
    public int packetCount;
    public int acceptedCount;
    public int markerCount;
    public long octetCount;
    /** Bytes sent for this source, retransmissions included. */
    public long bytes;
    public byte payloadType = -1;
    public short commandSeq;
    public int expectedPrior;
    public int receivedPrior;
    /** Fraction of the packets lost in the last update interval, in 256ths. */
    public int intervalLoss;

    // jitter, in milliseconds
    public long lastTransit;
    public double jitter;

    // times, in milliseconds
    public long lastPacketTime;
    public long firstDataTime;
    public long lastDataTime;
    public long firstReportTime;
    public long lastReportTime;
    public long lastSrTime;
    public long lastRrTime;
    public long roundTrip;

    // state
    public boolean pending;
    public boolean sleeping;
    public boolean starved;
    public boolean isSender;
    public int reportCount;
    /**
     * For a local source: its session takes data in (its receiving switch is on) and some came;
     * lastReceived is when the last data packet came, in Clock.now() milliseconds.
     */
    public boolean receiving;
    public long lastReceived;

    // the last sender report of this source
    public long srNtpTimestamp;
    public int srRtpTimestamp;

    // the last report block this source sent about the local source
    public int fractionLost;
    public int cumulativeLost;
    public int extendedSeq;
    public int rrJitter;
    public int lastSr;
    public int delaySinceLastSr;

    /** Received and sent rates in bits per second, brought up to date by refresh. */
    public ExponentialAverage inRate = new ExponentialAverage();
    public ExponentialAverage outRate = new ExponentialAverage();

    public Log() {
    }

    public Log(int ssrc) {
        this.ssrc = ssrc;
    }

    public Log(int ssrc, boolean local) {
        this.ssrc = ssrc;
        this.local = local;
    }

    /**
     * Starts the sequence state over at the given sequence number (RFC 3550 A.1 init_seq).
     */
    public void init(int ssrc, int seq) {
        this.ssrc = ssrc;
        baseSeq = seq & 0xffff;
        maxSeq = baseSeq;
        seqCycles = 0;
        packetCount = 0;
        expectedPrior = 0;
        receivedPrior = 0;
    }

    /**
     * Sets a source description item; returns true when the value changed. Item 8 (PRIV) needs
     * its prefix: see setPrivateSdes.
     */
    public boolean setSdes(int type, String value) {
        if (value != null && prefix != null)
            value = prefix + value;
        String old;
        switch (type) {
        case CNAME: old = cname; cname = value; break;
        case NAME: old = displayName; displayName = value; break;
        case EMAIL: old = email; email = value; break;
        case PHONE: old = phone; phone = value; break;
        case LOC: old = location; location = value; break;
        case TOOL: old = tool; tool = value; break;
        case NOTE: old = note; note = value; break;
        case NICKNAME: old = nickname; nickname = value; break;
        default: return false;
        }
        return value == null ? old != null : !value.equals(old);
    }

    /**
     * Sets the PRIV item (type 8) with its prefix; returns true when either changed.
     */
    public boolean setPrivateSdes(int type, String value, String prefix) {
        if (type != PRIV)
            return setSdes(type, value);
        boolean changed = (value == null ? privateValue != null : !value.equals(privateValue))
            || (prefix == null ? privatePrefix != null : !prefix.equals(privatePrefix));
        privateValue = value;
        privatePrefix = prefix;
        return changed;
    }

    /** Packets expected from the first to the highest sequence number received. */
    public int getExpected() {
        return seqCycles + maxSeq - baseSeq + 1;
    }

    /** Packets lost since the start (RFC 3550 A.3): expected less received; negative for duplicates. */
    public int getLost() {
        return getExpected() - packetCount;
    }

    /**
     * Closes a loss interval: intervalLoss becomes the fraction of the packets expected since the
     * last call that did not arrive (RFC 3550 A.3).
     */
    public void update() {
        int expected = getExpected();
        int expectedInterval = expected - expectedPrior;
        int receivedInterval = packetCount - receivedPrior;
        expectedPrior = expected;
        receivedPrior = packetCount;
        int lostInterval = expectedInterval - receivedInterval;
        if (expectedInterval == 0 || lostInterval <= 0)
            intervalLoss = 0;
        else
            intervalLoss = (lostInterval << 8) / expectedInterval;
    }

    /**
     * Brings the rates up to date: inRate from the octets received, outRate from the bytes sent.
     */
    public void refresh() {
        inRate.update((int)(octetCount * 8));
        outRate.update((int)(bytes * 8));
    }
}
