package unnamed;

/**
 * PortManager has no free port pair left, so the session description that needs one can't be
 * built (callers of SdpUtils.createSdp get null).
 */
public class NoFreePortException extends SdpParseException {

    public NoFreePortException() {
        super("No free port pair");
    }
}
