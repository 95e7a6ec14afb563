package unnamed;

import java.io.IOException;

/**
 * Raised from a chain link's receive when the relay server behind it has stopped answering;
 * UdpSocketHandler passes it on to its PacketHandler's handleError.
 */
public class PacketError extends IOException {

    public PacketError(String message) {
        super(message);
    }
}
