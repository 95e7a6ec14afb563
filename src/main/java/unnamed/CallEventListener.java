package unnamed;

/**
 * Told by an RTP proxy about the members of its call: a source left (an RTCP BYE), so its decoder
 * is closed.
 */
public interface CallEventListener {

    void onDecoderClosed(CallEvent event);
}
