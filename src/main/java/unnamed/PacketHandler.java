package unnamed;

import java.net.DatagramPacket;

/**
 * Takes the datagrams that a UdpSocketHandler receives, tagged with its stream type. handlePacket
 * returns non-null when it keeps the packet (so a bufferless handler allocates a fresh buffer for
 * the next one); handleError gets the PacketError a chain link raised (an unresponsive server).
 */
public interface PacketHandler {

    Object handlePacket(int streamType, DatagramPacket packet);

    Object handleError(int streamType, Exception error);
}
