/*
 * Reads probe targets and optional probing settings from a session description's attributes and
 * runs a ProbeClient with them in one blocking call. runProbe starts the client, then waits on a
 * private lock until at least one result exists or a time limit passes; close then collects the
 * sorted results and stops the client. stop, which may come from another thread, clears the client
 * field so the wait loop ends at its next check.
 */
package unnamed;

import java.util.Vector;

/** Gets SDP attributes and has methods to make probes.
  * The actual probing happens in ProbeClient.
  */
public class ProbeTool implements Stoppable {
    private String[] probes = null;
    private ProbeClient probeClient = null;
    private Vector results = null;
    private Object lock = null;
    private boolean finished = false;
    private int waitMillis;


    public ProbeTool(SessionDescription sd, ProbeTask probeTask) {
      this.probes = SessionDescription.getAttributeValues(sd.attributes, "probe:");
      
      // Without probe attributes no client or lock is created, and runProbe returns null.
      if (probes == null || probes.length == 0) {
        return;
      }
      lock = new Object();
      
 // The id is a random non-negative int below Integer.MAX_VALUE >> 3.
 int probeId = (int)(Math.random() * (double)(Integer.MAX_VALUE >> 3));
      int retries = 5;
      int sleep = 200;
      int policy = ProbeClient.POLICY_DEFAULT;
      
      try {
        String atts[] = SessionDescription.getAttributeValues(sd.attributes, "probingretries:");
        if (atts != null && atts.length > 0) {
          try {
        // The attribute name is cut off before parsing, so "probingretries: 8" gives 8; a value
        // that does not parse keeps the default.
        retries = Integer.parseInt(atts[0].substring("probingretries:".length()).trim());
          } catch (NumberFormatException nfe) {
            System.err.println("Parsing probeRetries " + nfe);
          }
        }
        atts = SessionDescription.getAttributeValues(sd.attributes, "probingsleep:");
        if (atts != null && atts.length > 0) {
          try {
            sleep = Integer.parseInt(atts[0].substring("probingsleep:".length()).trim());
          } catch (NumberFormatException nfe) {
            System.err.println("Parsing probeSleep " + nfe);
          }
        }
        atts = SessionDescription.getAttributeValues(sd.attributes, "probingpolicy:");
        if (atts != null && atts.length > 0) {
          try {
            policy = Integer.parseInt(atts[0].substring("probingpolicy:".length()).trim());
          } catch (NumberFormatException nfe) {
            System.err.println("Parsing probePolicy " + nfe);
          }
        }
        // With the defaults of 5 retries and 200 ms this is 1000 ms, the interval between checks
        // in runProbe, which gives up once more than ten times that has passed.
        waitMillis = retries * sleep;
        // probeTask receives the progress reports. If anything above throws, probeClient stays
        // null while lock is set, so runProbe returns null.
        probeClient = new ProbeClient(probeId, sleep, retries, policy, probes, probeTask);
      } catch (Exception e) {
        System.err.println("ProbeTool Error probing " + e);
        e.printStackTrace();
      }
    }
    
    public ProbeTool(String[] probes) {
      if (probes == null || probes.length == 0) {
        return;
      }
      this.probes = probes;
      lock = new Object();
      
      // Uses the same defaults as the other constructor, but with no progress listener.
      int probeId = (int)(Math.random() * (double)(Integer.MAX_VALUE >> 3));
      int retries = 5;
      int sleep = 200;
      int policy = ProbeClient.POLICY_DEFAULT;

      waitMillis = retries * sleep;
      probeClient = new ProbeClient(probeId, sleep, retries, policy,
              probes, null); 
    }

    public Vector runProbe() {
      if (probeClient == null) {
        return null;
      }
      try {
	probeClient.start();
        long start = System.currentTimeMillis();

        synchronized (lock) {
          // Each check calls getResults, which also raises and reports the client's progress
          // counter. A notifyAll from close ends a wait early.
          while (probeClient != null && probeClient.getResults(false).size() == 0) {
            try {
              lock.wait(waitMillis);
              if ((System.currentTimeMillis()-start) > waitMillis*10) {
                break;
              }
            } catch (Exception e) {
	      System.err.println("resultLock.wait " + e);
            }
          }
        }
      } catch (Exception e) {
        System.err.println("getPreferredHost " + e);
	e.printStackTrace();
      }
      // If stop cleared the client before this point, close skips collecting and null is returned.
      close();
      return results;
    }

    public void close() {
      // Without probe attributes there is nothing to stop.
      if (lock == null) {
        return;
      }
      // Stop the probing and collect results.
      synchronized (lock) {
        if (probeClient != null) {
          results = probeClient.getSortedResults();
          // Just to be sure, stop the thread if it's still running...
          probeClient.stop();
        }
        finished = true;
        lock.notifyAll();
      }
    }

    public void stop() {
      if (probeClient != null) {
        probeClient.stop();
      }
      // Cleared so the wait loop in runProbe exits at its next check.
      probeClient = null;
    }
}
