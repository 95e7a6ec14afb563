package unnamed;

/**
 * Makes the link that a chain socket holds before it is linked into a chain: a NetlessSocket,
 * which sends nowhere and binds no port, so a link made apart from a chain (RispSocket with a
 * null delegate) is safe to use until NetControl sets its real next link.
 */
public class SocketFactory {

    public static ChainSocket createDefaultSocket() {
        return new NetlessSocket();
    }
}
