package unnamed;

/**
 * What a session group tells its NetworkEventListeners: the group, which of its sockets (0 the RTP
 * socket, 1 the RTCP socket) and the error a link of that socket's chain raised.
 */
public class NetworkEvent {
    public Session source;
    public int streamType;
    public Exception error;

    public NetworkEvent(Session source, int streamType, Exception error) {
        this.source = source;
        this.streamType = streamType;
        this.error = error;
    }

    public String toString() {
        return "NetworkEvent[" + (source != null ? source.cname + " " + source.address + "/" + source.port : "?")
                + (streamType == 0 ? " rtp" : " rtcp") + ": " + error + "]";
    }
}
