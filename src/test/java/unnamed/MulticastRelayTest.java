package unnamed;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

/**
 * The relay on loopback: one timer tick expires every peer that has gone quiet.
 */
public class MulticastRelayTest {

    @Test
    public void oneTickExpiresEveryQuietPeer() throws Exception {
        DatagramSocket probe = new DatagramSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        MulticastRelay relay = new MulticastRelay("239.255.77.77", port + 2, port, 0, "relay",
                1, true, 3600, 1);
        try {
            // registered as the relay's unicast receiver does, without sending: on one host the
            // relay's forwarding would reach itself
            for (int n = 1; n <= 3; n++)
                relay.registerPeer(new DatagramPacket(new byte[4], 4,
                        InetAddress.getByName("127.0.0." + n), 5000));
            assertEquals(3, relay.peers.size());

            for (int i = 0; i < relay.peerArray.length; i++)
                relay.peerArray[i].lastSeen = 0;
            relay.handleEvent(null, MulticastRelay.timerTick);
            assertEquals(0, relay.peers.size());
            assertEquals(0, relay.peerArray.length);
        } finally {
            relay.close3();
        }
    }
}
