package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/**
 * RtcpSession turns received data packets into a member's loss and jitter figures.
 */
public class RtcpSessionTest {

    @Test
    public void lossAndJitterFromDataPackets() {
        Hashtable members = new Hashtable();
        RtcpSession rtcp = new RtcpSession(new Session(new Hashtable(), 0, false, true), members);
        PacketBuffer2 sender = new PacketBuffer2(Constants2.AUDIO, 7);
        sender.setSource(7, 65530);
        byte[] audio = new byte[160];
        // twelve 20 ms packets sent at once, the sequence wrapping; the 4th and the 9th are lost
        for (int i = 0; i < 12; i++) {
            java.net.DatagramPacket dp = sender.createPacket(audio, 0, audio.length, 0, null, false,
                                                             160L * i, 0, true, null);
            if (i == 3 || i == 8)
                continue;
            ControlPacket cp = new ControlPacket();
            cp.readFrom(dp);
            assertTrue(rtcp.onControlPacket(cp));
        }
        Log member = (Log)members.get(new Integer(7));
        assertEquals(10, member.packetCount);
        assertEquals(65536, member.seqCycles);
        assertEquals(12, member.getExpected());
        assertEquals(2, member.getLost());
        member.update();
        assertEquals(2 * 256 / 12, member.intervalLoss);
        // arrivals 20 ms closer together than their timestamps: the jitter climbs toward 20 ms
        assertTrue("jitter " + member.jitter, member.jitter > 5.0 && member.jitter < 20.0);
    }
}
