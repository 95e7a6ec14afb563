package unnamed;

/**
 * Names of the session's media, as getMediaType() reads them off the SDP
 * m= lines, and the helpers that go with them. The names are interned string
 * literals, so callers may compare them with ==.
 */
public class Constants2 {

    // The media of a session, one m= line each.
    public static final String AUDIO = "audio";
    public static final String VIDEO = "video";
    public static final String MSTAR_CONTROL = "mstarcontrol";
    public static final String WEB = "web";
    public static final String WB_RELIABLE = "wbreliable";
    public static final String WB_BEST_EFFORT = "wbbesteffort";

    /** Video from a second device; it has no m= line of its own. */
    public static final String VIDEO_ALT = "video2";
    /** Chat; it travels on the control media. */
    public static final String CHAT = "chat";

    // The media in the bandwidth manager's terms.
    public static final String CONTROL = MSTAR_CONTROL;
    public static final String RELIABLE = WB_RELIABLE;
    public static final String BEST_EFFORT = WB_BEST_EFFORT;

    // The media that each tool's agent is registered for with the launcher.
    public static final String CHAT_MEDIA = MSTAR_CONTROL;
    public static final String BROWSER_MEDIA = WEB;
    public static final String WHITEBOARD_MEDIA = WB_RELIABLE;
    public static final String WHITEBOARD_SYNC_MEDIA = WB_BEST_EFFORT;

    // Session names (cname) of the sessions the tools open themselves.
    public static final String netOption = WEB;
    public static final String SESSION_PROFILE = MSTAR_CONTROL;
    /** The media whose bandwidth share the VNC relay takes. */
    public static final String DEFAULT_NAME = WB_RELIABLE;
    /** The media that file distribution sends on. */
    public static final String DEFAULT_GROUP = WEB;
    public static final String DISTRIBUTOR_SETTING = WEB;
    /** Sessions under these names get no RISP part; this one also no multicast loopback. */
    public static final String DIRECT_SESSION = "direct";
    public static final String NO_LOOPBACK_SESSION = "noloopback";

    // Recording and playback: each media is stored in a file named by its type.
    public static final String DISPLAY_TYPE = WEB;
    public static final String OUTGOING_TYPE = MSTAR_CONTROL;
    public static final String AUDIO_TYPE = AUDIO;
    public static final String VIDEO_TYPE = VIDEO;
    public static final String OUTGOING_PREFIX = "ctrl";
    /** Record channels: 1 for RTCP packets, 0 for RTP data. */
    public static final int PAYLOAD_PRIMARY = 1;
    public static final int PAYLOAD_SECONDARY = 0;

    /** The payload type of the audio the client sends: PCMU. */
    public static final int AUDIO_FORMAT = 0;

    /** The name of a member that sent no SDES name. */
    public static final String UNNAMED = "unnamed";

    // Keys of the times kept for each source.
    public static final String LAST_SEEN_KEY = "lastSeen";
    public static final String LAST_ACK_KEY = "lastAck";
    public static final String LAST_NACK_KEY = "lastNack";
    public static final String LAST_RECV_KEY = "lastRecv";
    public static final String LAST_SR_KEY = "lastSr";
    public static final String LAST_RR_KEY = "lastRr";

    /**
     * Returns 1 for the media that travel reliably (SRRTP: control, web and
     * the reliable whiteboard), 0 for the others.
     */
    public static int getStreamType(String media) {
        if (MSTAR_CONTROL.equals(media) || WEB.equals(media) || WB_RELIABLE.equals(media))
            return 1;
        return 0;
    }

    /**
     * RTP clock ticks per millisecond of a payload type: 8 for the 8 kHz
     * audio types, 90 for video.
     */
    public static int clockRate(int payloadType) {
        switch (payloadType) {
        case 25: case 26: case 28: case 31: case 32: case 33: case 34:
            return 90;
        default:
            return 8;
        }
    }

    /** The encoding name of a static RTP payload type. */
    public static String formatName(int payloadType) {
        switch (payloadType) {
        case 0: return "PCMU";
        case 3: return "GSM";
        case 4: return "G723";
        case 5: return "DVI4";
        case 8: return "PCMA";
        case 9: return "G722";
        case 18: return "G729";
        case 26: return "JPEG";
        case 31: return "H261";
        case 32: return "MPV";
        case 34: return "H263";
        default: return String.valueOf(payloadType);
        }
    }
}
