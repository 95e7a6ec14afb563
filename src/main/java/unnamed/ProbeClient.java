/*
 * Probes a list of host and port targets on a background thread and reports which ones answered.
 * start runs runProbes on a new thread. Each round it sends a ProbePacket per target, reusing the
 * ProbeHandler whose matches accepts the packet or adding a new one, then sleeps and reports
 * progress to the listener. getResults gathers the responses of all handlers, merges equal entries
 * into one carrying the best and summed round trips, and can sort them. stop clears the thread
 * field, which every loop in runProbes checks, and stops all handlers.
 */
package unnamed;

import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

/** Tries to find suitable media hosts for media destinations
  * from a list of host and port combinations.
  *
  */
public class ProbeClient implements Runnable {

  public static final boolean DEBUG = false;
  // default probing policy
  public static final int POLICY_DEFAULT = 0;
  // codes reported to the progress listener
  public static final int RESULT_STARTED = 1;
  public static final int RESULT_PROGRESS = 2;
  public static final int RESULT_COMPLETE = 3;

  private Thread probeThread = null;
  private Vector pending;
  private ProgressListener listener;
  private Vector probers;
  private int probeId;
  private int sleepMillis;
  /**
   * retries and policy are static, so each constructor call overwrites the values that every
   * instance reads.
   */
  public static int retries;
  private String[] probeTargets;
  public static int policy;
  private Vector foundHosts = null;
  private int progress;

  public ProbeClient(int probeId, int sleepMillis, int retries,
	int policy, String[] probeTargets, ProgressListener listener) {
    this.probeId = probeId;
    this.sleepMillis = sleepMillis;
    ProbeClient.retries = retries;
    ProbeClient.policy = policy;
    this.probeTargets = probeTargets;
    this.listener = listener;
    probers = new Vector();

    pending = new Vector();
    foundHosts = new Vector();

    StringBuffer sb = new StringBuffer();
    sb.append("*** Probing [ ");
    for (int i = 0; i < probeTargets.length; i++) {
      if (i != 0) {
        sb.append(", ");
      }
      // Targets may carry the six-character "probe:" prefix, which is dropped only in this printed
      // line; the array itself is left unchanged.
      if (probeTargets[i].startsWith("probe:")) {
        sb.append(probeTargets[i].substring(6));
      } else {
        sb.append(probeTargets[i]);
      }
    }
    sb.append(" ]");
    System.out.println(sb.toString());
  }

  public void start() {
    // A second call while the thread field is set starts nothing; after stop, a call starts a new
    // thread.
    if (probeThread == null) {
      probeThread = ThreadUtil.createThread(this, "mStar - ProbeClient");
      probeThread.start();
    }
  }

  public void stop() {
    probeThread = null;
    for (int i=0; i < probers.size(); i++) {
      ProbeHandler ph = (ProbeHandler) probers.elementAt(i);
      ph.stop();
    }
  }

  private void runProbes(String[] ps) throws IOException {
    boolean dup;
    int done = 0;

    // Each round walks all targets, and a null thread field ends both loops early, at the next
    // target or the next round.
    for (int j=0; probeThread != null && j<retries; j++) {
      for (int i=0; probeThread != null && i<ps.length; i++) {
        // Check for existing probers
        ProbePacket pp = new ProbePacket(ps[i], probeId);
        dup = false;
        for (int k = 0; k < probers.size(); k++) {
          ProbeHandler ph = (ProbeHandler) probers.elementAt(k);
          if (ph.matches(pp)) {
            ph.probe(pp);
            dup = true;
            break;
          }
        }

        // If creating the handler fails, nothing is added, so the next round tries that target
        // again with a new handler.
        if (!dup) {
          try {
            ProbeHandler ph = new ProbeHandler(pp);
            probers.addElement(ph);
            ph.probe(pp);
          } catch (Exception e) {
            System.err.println("Probe : " + e.getMessage());
          }
        }
      }

      // Sleep a little before continueing probing
      try {
        if (probeThread != null) {
          Thread.sleep(sleepMillis);
        }
      } catch (Exception e) {
        System.err.println("Interrupted probing " + e);
      }

      // Notify the listeners.
      if (j < retries - 1) {
        if (listener != null) {
          // Progress runs on a 0 to 10 scale and is sent for every round but the last: with 5
          // retries, rounds 0 to 3 report 0, 2, 4 and 6. getResults also raises and reports this
          // same counter.
          progress = j * 10 / retries;
          listener.onProgress(RESULT_PROGRESS, progress);
        }
      }
      if (listener != null) {
        // Each round reports the number of distinct hosts found so far under RESULT_STARTED, and
        // the final number follows under RESULT_COMPLETE.
        listener.onProgress(RESULT_STARTED, getResults(false).size());
      }
    }

    if (listener != null) {
      listener.onProgress(RESULT_COMPLETE, getResults(false).size());
    }
  }

  public Vector getSortedResults() {
    return getResults(true);
  }

  /**
   * Synchronized so two callers cannot rebuild the shared foundHosts list at the same time.
   */
  public synchronized Vector getResults(boolean sort) {
    progress++;
    if (listener != null) {
      listener.onProgress(RESULT_PROGRESS, progress);
    }

    foundHosts.clear();
    for (int i = 0; i < probers.size(); i++) {
      ProbeHandler ph = (ProbeHandler) probers.elementAt(i);
      // foundHosts is rebuilt from every handler's responses, and compacting the combined list
      // merges the repeats.
      foundHosts.addAll(ph.getResponses());
    }
    Vector result = compactResults(foundHosts);
    if (sort)
      Collections.sort(result);
    return result;
  }

  private Vector compactResults(Vector openHosts) {
    Vector result = new Vector();
    ProbePacket [] hosts = new ProbePacket[openHosts.size()];
    openHosts.copyInto(hosts);
    for (int i = 0; i < hosts.length; i++) {
      mergeDuplicates(hosts, i);
    }
    for (int i = 0; i < hosts.length; i++) {
      // Surviving entries keep their first position in the combined list.
      if (hosts[i] != null) 
        result.addElement(hosts[i]);
    }
    return result;
  }

  private void mergeDuplicates(ProbePacket[] hosts, int x) {
    if (hosts[x] == null) {
      return;
    }
    ProbePacket p = hosts[x];
    // Merging changes the first packet in place: index gets the shortest round trip, totalTime the
    // sum, and count one plus one per duplicate. Round trips of 30, 10 and 20 give index 10,
    // totalTime 60, and count 3.
    p.totalTime = p.getRoundTrip();
    p.index = p.totalTime;
    p.count = 1;
    // Only later entries are compared, and each merged one is nulled so that compactResults skips
    // it. Because the fields above are reset first, a later call to getResults recomputes the
    // totals instead of adding to earlier ones.
    for (int i = x+1; i < hosts.length; i++) {
      if (p.equals(hosts[i])) {
        // Keep the shortest roundtrip
        if ((p.index) > hosts[i].getRoundTrip()) {
          p.index = hosts[i].getRoundTrip();
        }
        // Sum up roundtrip time
        p.totalTime += hosts[i].getRoundTrip();
        p.count++;
        hosts[i] = null;
      }
    }
  }

  /**
   * Any exception ends probing with a printed trace, and the listener then gets no
   * RESULT_COMPLETE.
   */
  public void run() {
    try {
      runProbes(probeTargets);
    } catch (Exception e) {
        System.err.println("ProbeClient.run " + e);
	e.printStackTrace();
    }
  }
}
