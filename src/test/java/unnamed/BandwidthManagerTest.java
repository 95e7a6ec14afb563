package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * The bandwidth manager with a session description: each medium's bandwidth from its b= line or
 * the TTL of its c= line, and the uplink shared among the active media by their weights.
 */
public class BandwidthManagerTest {

    private static final String SDP = "v=0\no=- 1 1 IN IP4 127.0.0.1\ns=split\nc=IN IP4 127.0.0.1/127\nt=0 0\n"
            + "m=audio 5004 RTP/AVP 0\n"
            + "m=video 5006 RTP/AVP 31\nc=IN IP4 127.0.0.1/15\n"
            + "m=application 5008 SRRTP mstarcontrol\nb=AS:64\n";

    @After
    public void tearDown() {
        BandwidthManager manager = BandwidthManager.getInstance();
        manager.getMediaManager(Constants2.AUDIO).clearPriority(this);
        manager.getMediaManager(Constants2.AUDIO).setActive(false);
        manager.getMediaManager(Constants2.CONTROL).setActive(false);
        manager.setSendCapacity(0);
        System.clearProperty("mstar.uplink.weight.audio");
        manager.reset();
    }

    /**
     * Audio takes the session's TTL 127, video its own TTL 15, control its b=AS. Of an uplink of
     * 1000 bps (85% used) audio (weight .1) and control (.5) get 1/6 and 5/6; a limit of 100 on
     * audio hands the rest to control; with the audio weight set to .5 they share evenly.
     */
    @Test
    public void splitFollowsTtlAndWeights() throws Exception {
        BandwidthManager manager = BandwidthManager.getInstance();
        manager.reset();
        manager.setSession(new SessionDescription(SDP));
        assertEquals(128000, manager.getMaxSdpBandwidth(Constants2.AUDIO));
        assertEquals(1000000, manager.getMaxSdpBandwidth(Constants2.VIDEO));
        assertEquals(64000, manager.getMaxSdpBandwidth(Constants2.CONTROL));

        manager.setSendCapacity(1000);
        MediaBandwidthManager audio = manager.getMediaManager(Constants2.AUDIO);
        audio.setActive(true);
        manager.getMediaManager(Constants2.CONTROL).setActive(true);
        assertEquals(142, manager.getAllowedBps(Constants2.AUDIO));
        assertEquals(708, manager.getAllowedBps(Constants2.CONTROL));
        assertEquals(0, manager.getAllowedBps(Constants2.VIDEO));

        audio.setPriority(this, 100);
        assertEquals(100, manager.getAllowedBps(Constants2.AUDIO));
        assertEquals(750, manager.getAllowedBps(Constants2.CONTROL));
        audio.clearPriority(this);

        System.setProperty("mstar.uplink.weight.audio", "0.5");
        manager.reset();
        assertEquals(425, manager.getAllowedBps(Constants2.AUDIO));
        assertEquals(425, manager.getAllowedBps(Constants2.CONTROL));
    }
}
