package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The AIMD controller of a medium under congestion control drives the medium's bandwidth manager,
 * whose listener sees each new rate (with a floor of 0, the congestion-control rate is the
 * controller's). The medium has a net-less session, which the manager reads its rates from. As
 * NetControl is one per program, the scenario runs in a program of its own.
 */
public class AimdRateControllerTest {

    private static final String MEDIUM = Constants2.BEST_EFFORT;

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * While repairs of its own packets go out (acks) the rate climbs; a NACK for an own packet
     * halves it; with no acks for a while it stops climbing, and the next ack starts it again.
     */
    @Test
    public void backsOffOnLossAndGrowsOnAcks() throws Exception {
        File said = home.newFile("said");
        Process scenario = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home.getRoot().getPath(), "-Dmstar." + MEDIUM + ".cc_enable=true",
                "-Dmstar." + MEDIUM + ".cc_floor=0", "-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", Scenario.class.getName())
                .redirectErrorStream(true).redirectOutput(said).start();
        boolean ended = scenario.waitFor(10, TimeUnit.SECONDS);
        scenario.destroy();
        assertTrue(new String(Files.readAllBytes(said.toPath())), ended && scenario.exitValue() == 0);
    }

    /** The scenario, run by JUnit in the program of its own. */
    public static class Scenario {
        @Test
        public void backsOffOnLossAndGrowsOnAcks() throws Exception {
            BandwidthManager bandwidth = BandwidthManager.getInstance();
            // 1 Mbit/s for the medium: room to grow
            bandwidth.setBandwidthCode(10);
            NetControl.getInstance().createSession(new MessageQueue(), new MessageQueue(), "127.0.0.1", 0, 0, 0,
                    0, 0, MEDIUM, false, false, true, null, null);
            Rates rates = new Rates();
            bandwidth.getMediaManager(MEDIUM).addListener(rates);

            AimdRateController aimd = new AimdRateController(MEDIUM, 20);
            aimd.start2();
            while (rates.last() < 100000) {
                aimd.onAck();
                Thread.sleep(5);
            }

            int seen = rates.size();
            while (rates.drop(seen) < 0) {
                aimd.onLoss();
                Thread.sleep(5);
            }
            int drop = rates.drop(seen);
            assertEquals(rates.at(drop - 1) / 2, rates.at(drop));

            // no acks: after a few more steps the rate stays where it is
            for (int count = -1; count != rates.size();) {
                count = rates.size();
                Thread.sleep(300);
            }
            int idle = rates.last();
            assertTrue("no acks, yet " + idle, idle < rates.at(drop) + 13 * 8 * BandwidthManager.getMtu(MEDIUM));
            aimd.onAck();
            while (rates.last() == idle)
                Thread.sleep(5);
            assertTrue(rates.last() > idle);
            aimd.stop();
        }
    }

    /** What the manager says of the congestion-control rate, in order. */
    private static class Rates implements BandwidthListener {
        private Vector rates = new Vector();

        synchronized int size() {
            return rates.size();
        }

        synchronized int at(int i) {
            return ((Integer) rates.elementAt(i)).intValue();
        }

        synchronized int last() {
            return rates.isEmpty() ? 0 : at(rates.size() - 1);
        }

        /** The index of the first rate below the one before it, from index from on; -1 if none. */
        synchronized int drop(int from) {
            for (int i = Math.max(from, 1); i < rates.size(); i++)
                if (at(i) < at(i - 1))
                    return i;
            return -1;
        }

        public synchronized void setCcRate(int bps) {
            rates.addElement(new Integer(bps));
        }

        public void setDefaultBandwidth(int bps) {
        }

        public void reset() {
        }

        public void setPrimaryRate(int bps) {
        }

        public void setOtherRate(int bps) {
        }

        public void setPerStreamShare(int bps) {
        }

        public void setMaxAllowed(int bps) {
        }

        public void setPriorityLimit(int bps) {
        }

        public void setScale(double fraction) {
        }

        public void setOwnOutRate(int bps) {
        }

        public void setAllocated(int bps) {
        }

        public void setRate(int ssrc) {
        }
    }
}
