/*
 * Runs a background thread that adjusts a sending rate by additive increase and multiplicative
 * decrease once per wait period, driven by loss and ack flags that other threads set through
 * onLoss and onAck. start2 sets the starting rate and its cap and starts the thread. Each new rate
 * is pushed to the MediaBandwidthManager as its base bandwidth. The thread suspends after a run of
 * idle periods, onAck wakes it again, and stop ends it.
 */
package unnamed;

public class AimdRateController implements Runnable {
  private static final boolean DEBUG = false;
  private String name;
  
  private static final int IDLE_LIMIT = 13;   
  private int increase, maxRate, rate;
  private long waitTime;
  private MediaBandwidthManager rateTracker;
  private boolean running;
  private boolean lossDetected;
  private boolean ackReceived;
  private boolean suspended;

  public AimdRateController(String mediumName, int waitTime) {
    this.name = mediumName;

    setWaitTime(waitTime);

    rateTracker = BandwidthManager.getInstance().getMediaManager(name);
    // Each loss-free period adds 8 MTUs; with an MTU of 1500 the rate grows by 12000, up to
    // maxRate.
    increase = 8*BandwidthManager.getMtu(name);
  }

  public void run() {
    int idleSince = 0;
    while(running) {
      // Flags are read and cleared together after the wait, so each event counts in exactly one period.
      boolean loss = false, acked = false;
      try {
 	synchronized (this) {
	  if (suspended)
	    wait();
	  else
	    wait(waitTime);

	  if (!running)
	    break;
	  loss = lossDetected;
	  lossDetected = false;
	  acked = ackReceived;
	  ackReceived = false; //retransmission sent ("acked")
	}
      } catch (Exception e) {}

      int newRate = rate;

      if (loss) {
	// Halves the rate but never below 8 MTUs; with an MTU of 1500, 48000 becomes 24000 and 20000
	// becomes 12000.
	newRate = Math.max(rate/2, 8*BandwidthManager.getMtu(name));
      } else {
	if (acked)
	  idleSince = 0;
        else
	  if (++idleSince >= IDLE_LIMIT) {
	    // After IDLE_LIMIT periods in a row with no loss and no ack, the thread waits with no
	    // timeout unless an ack arrived meanwhile; continue also skips this period's increase.
	    synchronized (this) {
	      if (!ackReceived)
		suspended = true;
	    }
	    continue;
	  }

	if (rate < maxRate)
	  newRate = Math.min(rate + increase, maxRate);
      }

      if (newRate != rate) {
	rate = newRate;
	rateTracker.setBaseBandwidth(rate);
	int reducedRate = rateTracker.getReducedBandwidth();

	// The rate used for the next step is floored at the tracker's reduced bandwidth, which is read
	// after the new base is set.
	if (rate < reducedRate)
	  rate = reducedRate;
      } 
    }
  }

  /** Called by SRM when a NACK for an own packet arrives
   */
  public synchronized void onLoss() {
    lossDetected = true;
  }

  /** Called by SRM after sending a repair of an own packet
   */
  public synchronized void onAck() {
    ackReceived = true;
    if (suspended) {
      synchronized (this) {
	suspended = false;
	notifyAll();
      }
    }
  }


  public void setWaitTime(long waitTime) { 
    // Periods shorter than 10 ms are raised to 10.
    this.waitTime = Math.max(waitTime, 10);
  }

  public synchronized void start2() {
    if(running) return;
    running = true;

    this.maxRate = BandwidthManager.getInstance().getMaxSdpBandwidth(name);
    this.rate = 8*BandwidthManager.getMtu(name);

    ackReceived = false;
    lossDetected = false;

    ThreadUtil.createThread(this, "mStar - AIMD "+name).start();
  }

  public synchronized void stop() {
    running = false;
    notifyAll();
  }

  public void setRate(int rate) {
    rateTracker.propagateRate(rate);
  }

}
