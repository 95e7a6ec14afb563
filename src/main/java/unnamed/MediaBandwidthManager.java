package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Bandwidth enforcer for all bandwidth requirements of a given media. Controls
 * and limits reception rates to take into account congestion control commands
 * etc..
 */
public class MediaBandwidthManager {
   //~ Instance fields ....................................................................................................

   private static final boolean DEBUG = false;
   private int refreshIntervalMs;
   private String mediaName;
   private int minPriority = Integer.MAX_VALUE;
   private boolean ccEnabled;
   private double ccFloor;
   private int baseBandwidth;
   private Vector listeners;
   private boolean hasListeners;
   private int reducedBandwidth;
   private long lastComputeTime;
   private int allocatedBandwidth;
   private int minimumBandwidth;
   private int defaultBandwidth;

   private static final int DEFAULT_TIMEOUT_MS = 10000;

   /**
    * Resolved when the class is initialized, which creates the singleton if it does not exist yet.
    */
   private static BandwidthManager manager = BandwidthManager.getInstance();

   private ControlBus controlVariable;
   private RtpSession connection;
   private boolean initialized;

   private boolean active;
   private long activeSince;

   //limits on the sending side
   private Hashtable requests;

   //---------------------------- CONSTRUCTOR -------------------------------------------
   /**
    *@param mediaName the media associated with this manager.
    **/
   public MediaBandwidthManager(String mediaName) {

      this.mediaName = mediaName;
      registerControls();
   } //constructor

   /**
    * Reloads config information for the media bandwidth manager from properties
    **/
   public void reloadConfig() {

      //getProperties and activate or not
      if ("true".equalsIgnoreCase(System.getProperty("mstar." + mediaName + ".cc_enable")))
         ccEnabled = true;
      else
         ccEnabled = false; //value defaults to false

      //get floor
      String floor = System.getProperty("mstar." + mediaName + ".cc_floor");

      try {
         ccFloor = Double.parseDouble(floor);
      } //try
      catch (Exception e) {
         ccFloor = BandwidthManager.DEFAULT_CC_FLOOR;
      } //catch

      //set minimum bandwidth
      String bw = System.getProperty("mstar." + mediaName + ".minimum_bw");

      // The media-specific minimum is tried first, then the general one, then DEFAULT_MINIMUM_BW
      // (1000). A non-numeric value also falls back to the default.
      if (bw == null)
         bw = System.getProperty("mstar.minimum_bw"); //revert to general one

      try {
         minimumBandwidth = Integer.parseInt(bw);
      } //try
      catch (Exception e) {
         minimumBandwidth = BandwidthManager.DEFAULT_MINIMUM_BW;
      } //catch

      //get bandwidth from bandwidth manager
      defaultBandwidth = manager.getMaxSdpBandwidth(mediaName);
      // Congestion-control scaling starts again from the SDP value.
      baseBandwidth = defaultBandwidth;

      if (hasListeners) {
         for (int i = 0; i < listeners.size(); i++)
            ((BandwidthListener) listeners.elementAt(i)).setDefaultBandwidth(defaultBandwidth);
      } //if

      // Zero forces getCurrentBandwidth to recompute on its next call.
      lastComputeTime = 0;
      refreshIntervalMs = DEFAULT_TIMEOUT_MS;

      initialized = true;
   } //reloadConfig

   /**
    * @return the media name
    **/
   public String getMediaName() {

      // Interned because BandwidthManager compares media names by identity.
      return mediaName.intern();
   } //getMediaName

   /**
    * Adds a listener for bandwidth-related events
    **/
   public synchronized void addListener(BandwidthListener l) {

      if (listeners == null)
         listeners = new Vector();

      listeners.addElement(l);
      // A new listener is told the default bandwidth right away.
      l.setDefaultBandwidth(defaultBandwidth);
      // hasListeners becomes true only after the vector exists, so loops guarded by it never see a
      // null vector.
      hasListeners = true;
   } //addListener

   /**
    * Removes a listener for bandwidth-related events
    **/
   public synchronized void removeListener(BandwidthListener l) {

      if (listeners != null) {
         listeners.remove(l);

         if (listeners.isEmpty())
            hasListeners = false;
      } //if
   } //removeListener

   /**
    * Sets the manager to be reset.
    **/
   public void reset2() {

      try {
         // Clearing these makes the next getMediaManager reload the configuration and makes
         // findConnection search for a session again.
         initialized = false;
         connection = null;
         baseBandwidth = defaultBandwidth;

         if (requests != null)
            requests.clear();

         // With the requests cleared, no limit applies until setPriority is called again.
         minPriority = java.lang.Integer.MAX_VALUE;

         if (hasListeners) {
            for (int i = 0; i < listeners.size(); i++)
               ((BandwidthListener) listeners.elementAt(i)).reset();
         } //if
      } //try
      catch (Exception e) {
         if (DebugFlags.debug) {
            System.err.println("BWManager-" + mediaName + ".reset() - error <" +
               e + ">");
            e.printStackTrace();
         } //if
      } //catch
   } //reset2

   /**
    *@return true if the bandwidth manager has been initialized in the reloadConfig() method.
    **/
   public boolean isInitialized() {

      return initialized;
   } //isInitialized

   /**
    * Changes the refresh interval.
    **/
   public void setRefreshInterval(int msTime) {

      refreshIntervalMs = msTime;
   } //setRefreshInterval

   /**
    * Sets whether the manager is active or not.
    **/
   public void setActive(boolean act) {

      boolean oldValue = active;

      if (act) {
         // activeSince starts at the primary log's last receive time, so only data that arrives
         // later counts in isActive.
         findConnection();

         if (connection != null)
            activeSince = connection.logger.lastReceived;
         else
            activeSince = Clock.now();
      } //if

      active = act;

      // Global reallocation happens only on an actual change of state.
      if (oldValue != active)
         manager.allocateBandwidth();
   } //setActive

   /**
    * Actively verifies that the media is still active. Simply alters the
    * current status if data has been received since the last time.
    **/
   public boolean isActive() {

      if (!active)
         return false;

      // Calling isActive has a side effect: once the primary log is receiving and has received
      // data since activation, the manager deactivates and reallocation is triggered.
      if ((connection != null) && connection.logger.receiving && (connection.logger.lastReceived > activeSince))
         setActive(false);

      return active;
   } //isActive

   /**
    * Returns the current bandwidth for receiving this media type. The
    * bandwidth is only recomputed when the last value is older than the
    * refresh interval.
    *@return the maximum number of bits per second that should be received.
    **/
   public int getCurrentBandwidth() {

      // Within the refresh interval, the cached allocation is returned without recomputing.
      if (Clock.now() - lastComputeTime > refreshIntervalMs)
         return computeBandwidth();
      else
         return allocatedBandwidth;
   } //getCurrentBandwidth

   /**
    * Returns the current allocation and updates to obey both local
    * priority requests and external BW capping (from bandwidth manager).
    **/
   public int computeBandwidth() {

      findConnection();

      if (connection == null) {
         if (manager.getSession() != null) {
            System.err.println("MediaBWManager: No connection found for " + mediaName);
         }

         // Returns early without updating allocatedBandwidth or lastComputeTime, so every call
         // retries the connection search.
         return minimumBandwidth;
      } // if

      int totalRate = 0;
      int sources = 0;
      int mySourceRate = 0;
      boolean myRateNull = false;

      Enumeration en = connection.getLogs();

      while (en.hasMoreElements()) {
         Log current = (Log) en.nextElement();
         current.refresh();

         // totalRate holds the in and out rates of every log except the primary one.
         if (current != connection.logger) {
            totalRate += (int) current.inRate.getAverage() +
               (int) current.outRate.getAverage();
         } // if
         else {
            myRateNull = (current.inRate.getAverage() == 0);

            // An idle primary log still counts as one source. A log with a positive in-rate is
            // counted at line 896 instead.
            if (myRateNull)
               sources++;

            if (hasListeners) {
               for (int i = 0; i < listeners.size(); i++) {
                  ((BandwidthListener) listeners.elementAt(i)).setPrimaryRate((int) current.inRate.getAverage());
               } //for
            } //if
         } //else

         if ((int) current.inRate.getAverage() > 0)
            sources++;
      } // while

      int cap = defaultBandwidth;
      int toReturn = cap - totalRate;

      if (hasListeners) {
         for (int i = 0; i < listeners.size(); i++) {
            ((BandwidthListener) listeners.elementAt(i)).setOtherRate(defaultBandwidth - totalRate);
         } //for
      } //if

      if (myRateNull) { //if we open the play button our rate will be null but we should be slowly opening up if the rest of the system is ready
         // Starts at a tenth of the cap, or at whatever the other logs leave if that is more.
         // Example: cap 128000 with others using 120000 leaves 8000, so the result is 12800.
         toReturn = cap / 10;

         if (toReturn < (cap - totalRate)) {
            toReturn = (cap - totalRate);
         } // if
      } // if
      else {
         // Guarantees at least an equal share. Example: cap 128000 with 4 sources gives 32000 even
         // if little remains.
         int myShare = (sources > 0) ? cap / sources : 0;

         if (hasListeners) {
            for (int i = 0; i < listeners.size(); i++) {
               ((BandwidthListener) listeners.elementAt(i)).setPerStreamShare(myShare
               );
            } //for
         } //if

         if (toReturn < myShare)
            toReturn = myShare;
      } // else

      // The global allocation caps the value first, then the priority limit does.
      int maxAllowed = manager.getAllowedBps(mediaName);

      if (maxAllowed < toReturn)
         toReturn = maxAllowed;

      if (hasListeners) {
         for (int i = 0; i < listeners.size(); i++) {
            ((BandwidthListener) listeners.elementAt(i)).setMaxAllowed(maxAllowed
            );
         } //for
      } //if

      // limit by priority
      if (minPriority < toReturn)
         toReturn = minPriority;

      if (hasListeners) {
         for (int i = 0; i < listeners.size(); i++) {
            ((BandwidthListener) listeners.elementAt(i)).setPriorityLimit(minPriority
            );
         } //for
      } //if

      //now look at whether congestion control is activated or not and whether
      //we cap the priority if so.
      if (ccEnabled) {
         //setup congestion-control related stuff for progress meters and such
         double scale = (double) baseBandwidth / Math.max(toReturn, 1);

         if (hasListeners) {
            double result = 1.0;

            if (scale < 1.0) {
               // The scale shown to listeners is clamped to the range from ccFloor to 1.
               result = (scale > ccFloor) ? scale : ccFloor;
            } //if

            for (int i = 0; i < listeners.size(); i++) {
               ((BandwidthListener) listeners.elementAt(i)).setScale(result);
            } //for
         } //if

         if (hasListeners) {
            int result = baseBandwidth;

            if (scale < ccFloor) {
               result = (int) (toReturn * ccFloor);
            }

            for (int i = 0; i < listeners.size(); i++) {
               ((BandwidthListener) listeners.elementAt(i)).setCcRate(result);
            } //for
         } //if

         //check if em..we have minPriority but no baseBandwidth..then what
         //should we use basebw or toReturn? do we propagate to log the full bandwidth...?
         if (baseBandwidth < toReturn) {
            // Example with toReturn 100000 and ccFloor .3: a base of 20000 gives scale .2, below
            // the floor, so the result is 30000. A base of 50000 gives 50000.
            if (scale < ccFloor) {
               toReturn = (int) (toReturn * ccFloor);
               reducedBandwidth = toReturn;
            } //if
            else {
               toReturn = baseBandwidth;
               reducedBandwidth = baseBandwidth;
            } //else
         } //if
      } //if

      //now try to make it slightly more stable by substracting our own rate for the moment
      int outRate = (int) connection.logger.outRate.getAverage();
      // Subtracting the own out-rate can push the value below zero. The floor that follows
      // restores it.
      toReturn -= outRate;

      if (hasListeners) {
         for (int i = 0; i < listeners.size(); i++) {
            ((BandwidthListener) listeners.elementAt(i)).setOwnOutRate(outRate);
         } //for
      } //if

      //if we are still 0 then make sure we will at least allow some data through
      if (toReturn < minimumBandwidth)
         toReturn = minimumBandwidth; //will let at least the minimum bandwidth through

      this.allocatedBandwidth = toReturn;

      lastComputeTime = Clock.now();

      if (hasListeners) {
         for (int i = 0; i < listeners.size(); i++) {
            ((BandwidthListener) listeners.elementAt(i)).setAllocated(allocatedBandwidth);
         } //for
      } //if

      return allocatedBandwidth;
   } //computeBandwidth

   /**
    * Conversion of size of block to time for us to be allowed to send it without
    * exceeding the current limit.
    *@param size the size of data, in bytes.
    *@return the number of msec to wait.
    **/
   public int getSendDuration(int size) {

      // Milliseconds are 8000 * bytes / bps. Example: 1200 bytes at 96000 bps gives 100. The
      // product is int, so size must stay below 268436.
      return (8000 * size) / getCurrentBandwidth();
   } //getSendDuration

   /**
    * Conversion of size of block to time for us to be allowed to send it without
    * exceeding the current limit.
    *@return the number of msec to wait.
    **/
   public int getSendDurationNow(int size) {

      // Same as getSendDuration but always recomputes, bypassing the cache.
      return (8000 * size) / computeBandwidth();
   } //getSendDurationNow

   /**
    * Conversion of size of block to time for us to be allowed to send it without
    * exceeding the current limit.
    *@param size the size of data, in bytes.
    *@return the number of nanoseconds to wait.
    **/
   public long getSendDurationNanos(int size) {

      // Computed in long. Example: 1200 bytes at 96000 bps gives 100000000 ns.
      return (8000000000L * (long) size) / getCurrentBandwidth();
   } //getSendDurationNanos

   /**
    * Conversion of size of block to time for us to be allowed to send it without
    * exceeding the current limit.
    *@return the number of nanoseconds to wait.
    **/
   public long getSendDurationNanosNow(int size) {

      return (8000000000L * (long) size) / computeBandwidth();
   } //getSendDurationNanosNow

   /**
    * Causes the bandwidth manager to update its internal rate to the new value.
    *@param newBase the new reference value.
    **/
   public void setBaseBandwidth(int newBase) {

      // Kept at least 1.
      baseBandwidth = Math.max(newBase, 1);

      //call computeBandwidth so that callbacks can fire if needed!
      computeBandwidth();
   } //setBaseBandwidth

   /**
    * Returns the last bandwidth value in force when congestion control was
    * activated.
    *@return the width to be as low as.
    **/
   public int getReducedBandwidth() {

      return reducedBandwidth;
   } //getReducedBandwidth

   /**
    * Sets the rate for progress-bars and other user-info bandwidth widgets
    **/
   public void propagateRate(int rate) {

      // Rates are forwarded only when congestion control is enabled.
      if (hasListeners && ccEnabled) {
         for (int i = 0; i < listeners.size(); i++) {
            ((BandwidthListener) listeners.elementAt(i)).setRate(rate);
         } //for
      } //if
   } //propagateRate

   /**
    * Sets the priority limit requested by the object whose reference is
    * passed in.
    *@param reference the object setting up the request
    *@param priority the priority to set for it.
    **/
   public void setPriority(Object reference, int priority) {

      //create the table of requests if needed
      if (requests == null)
         requests = new Hashtable();

      // A later request from the same reference replaces its earlier one.
      requests.put(reference, new Integer(priority));

      //now we need to know what our minimum is
      //iterate over the list and find out what's the minimum limit required by all
      //this is done in order to minimize re-computation in computeBandwidth calls, and avoid having a complex
      //hashtable.

      //unsophisticated sort of min..might be smarter to implement a sortable list
      updateMinPriority();

      manager.allocateBandwidth();

      computeBandwidth();
   } //setPriority

   /**
    * Removes the priority limit for the object whose reference is given.
    *@param reference the object whose limit should be lifted.
    **/
   public void clearPriority(Object reference) {

      // If no request was ever made, updateMinPriority leaves minPriority unchanged.
      if (requests != null)
         requests.remove(reference);

      updateMinPriority();
      manager.allocateBandwidth();
      computeBandwidth();
   } //clearPriority

   /**
    * Returns the current minimum limit.
    **/
   public int getMinPriority() {

      return minPriority;
   } //getMinPriority

   //safe update of the minPriority.
   private void updateMinPriority() {

      if (requests != null) {
         // An empty table yields Integer.MAX_VALUE, meaning no limit.
         int minLimit = Integer.MAX_VALUE;

         for (Enumeration e = requests.keys(); e.hasMoreElements(); ) {
            Object ref = e.nextElement();
            Integer localVal = (Integer) requests.get(ref);

            if (localVal != null) {
               int prio = localVal.intValue();

               if (prio < minLimit)
                  minLimit = prio;
            } //if
         } //for

         minPriority = minLimit;
      } //if
   } //updateMinPriority

   private void findConnection() {

      //if no connection..try to get one
      if (connection == null) {
         Vector v = NetControl.findSessions(mediaName);

         if ((v != null) && !v.isEmpty()) {
            // The first session found is kept until reset2 clears it.
            connection = (RtpSession) v.firstElement();
         }
      }
   } //findConnection

   private void registerControls() {

      // register a command for control bus
      controlVariable = new ControlBus(null, null,
            "BWManager - " + mediaName, hashCode(),
            "Bandwidth manager for " + mediaName);

      //create a command for changing the max allowed dynamically
      //this command allows an application to set or remove a limit on this channel's capacity.
      CommandBuilder builder = new CommandBuilder();

      class MaxBpsCallback implements CommandHandler {
         //~ Instance fields ..............................................................................................

         private final MediaBandwidthManager owner;

         //~ Constructors .................................................................................................

         public MaxBpsCallback(MediaBandwidthManager owner) {
            super();
            this.owner = owner;
         } //MaxBpsCallback

         //~ Methods ......................................................................................................

         public String getValue(Message2 refToMessage) {
            return null;
         }

         public void setValue(Message2 refToMessage, String[] currentParameters) {
            try {
               int bps = Integer.parseInt(currentParameters[0]);

               // -1 lifts this sender's limit. Limits are keyed by the message's fromPath, so each
               // sender has its own.
               if (bps == -1)
                  owner.clearPriority(refToMessage.fromPath);
               else
                  owner.setPriority(refToMessage.fromPath, bps);
            } //try
            catch (Exception problem) {
               // A missing or non-numeric parameter is reported and otherwise ignored.
               System.err.println("Invalid CBAccess call to setMaxBPS. <" + problem + ">");
            } //catch
         } //setValue
      }

      // Declare the set async command
      builder.define("MaxBPS",
         "The current max allowed BPS to send with in " + mediaName + ". Set -1 to remove limit.",
         new MaxBpsCallback(this), 1, "bps >= -1");

      //Use the builder
      CommandRegistry registry = new CommandRegistry();
      registry.add(builder);
      controlVariable.setCommands(registry);
   }
}
