package unnamed;

import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Bandwidth management class. Singleton managing allocation and limits on
 * bandwidths for various media types.
 */
public class BandwidthManager {
   public static final int DEFAULT_FLOOR_UNUSED_A = 0;
   public static final int DEFAULT_FLOOR_UNUSED_B = 0;
   public static final double DEFAULT_CC_FLOOR = .3;
   public static final int DEFAULT_MINIMUM_BW = 1000;

   /**
    * default sdp bandwidth code. This is used if there is no session description.
    **/
   private static final int DEFAULT_BW_CODE = 127;
   private static final int DEFAULT_RECHECK_INTERVAL = 10000;

   /**
    * Guards only the lazy creation of the singleton. No other state in this class is synchronized
    * on it.
    */
   private static final Object LOCK = new Object();

   private static final int AUDIO_INDEX = 0;
   private static final int VIDEO_INDEX = 1;
   private static final int CONTROL_INDEX = 2;
   private static final int WEB_INDEX = 3;
   private static final int RELIABLE_INDEX = 4;
   private static final int BEST_EFFORT_INDEX = 5;
   /**
    * The per-media arrays are sized MEDIA_TYPE_COUNT + 1, so valid indexes run 0 through
    * MEDIA_TYPE_COUNT, one slot for each of the six entries in MEDIA_NAMES and MEDIA_WEIGHTS.
    */
   private static final int MEDIA_TYPE_COUNT = 5;
   private static final String[] MEDIA_NAMES =
   {
      Constants2.AUDIO, Constants2.VIDEO, Constants2.CONTROL, Constants2.WEB, Constants2.RELIABLE, Constants2.BEST_EFFORT
   };
   /**
    * Default weights, parallel to MEDIA_NAMES by index. They sum to 1.0, but only their ratios
    * matter: allocateBandwidth divides each by the total weight of the managers that are active.
    * reset() replaces each one with the property mstar.uplink.weight.<name> when that parses.
    */
   private static final double[] MEDIA_WEIGHTS =
   { .1, .05, .5, .1, .125, .125 };

   private static BandwidthManager instance;

   // ------------------------------ NON-STATIC----------------------------------------------

   // ---------------------------- fields---------------------------------------------------
   private Hashtable mediaManagers; //the per-media channel managers

   private SessionDescription session;

   /**
    * The bandwidth requested by the current session.
    **/
   private int bandwidthCode;

   private boolean bypass; //keeps track of whether bw management is active

   /**
    * The bandwidth allocated to each media type.
    **/
   private final int[] allocatedBps = new int[MEDIA_TYPE_COUNT + 1];

   /**
    * The weights used to compute bandwidth shares among the different media
    * types. The names of the media types have to be the fixed strings used
    * to register the various managers in the getMediaManager call.
    **/
   private final double[] weights = new double[MEDIA_TYPE_COUNT + 1]; //contains weights for each media type
   private int sendCapacity = 0;
   private int refreshInterval;
   private long lastAllocationTime;

   //-------------------------- CONSTRUCTORS -----------------------------
   private BandwidthManager() {

      // Must exist before reset(), which enumerates the media managers.
      mediaManagers = new Hashtable();
      reset();
   } //constructor

   //-----------------STATIC METHODS--------------------------------------------

   /**
    * Looks for the unique instance and creates it if it does not exist.
    *@return the unique instance of the bwmanager
    **/
   public static BandwidthManager getInstance() {

      BandwidthManager result = null;

      // Creation happens under LOCK so that concurrent first calls all get the same instance.
      synchronized (LOCK) {
         if (instance == null)
            instance = new BandwidthManager();
         result = instance;
      } //synchronized

      return result;
   } //getInstance

   /**
    * Bandwidth limits are extracted from the SDP parameter.
    *@param sdp a new sdp description to use to drive behaviour.
    **/
   public void setSession(SessionDescription sdp) {

      session = sdp;
      // bypass depends on both the session and the code, so it is recomputed whenever either one
      // changes.
      bypass = computeBypass();
   } //setSession

   /**
    * Returns the session handled by the bandwidth manager.
    **/
   public SessionDescription getSession() {

      return session;
   } //getSession

   /**
    * Sets the bandwidth code - it is only valid when no sdp is available.
    *@param bandwidth bandwidiht code to use to set allowed maxima.
    **/
   public void setBandwidthCode(int bandwidth) {

      // Keeps only the low 8 bits. For example, 300 becomes 44 and -1 becomes 255.
      bandwidthCode = bandwidth & 0xFF; //make sure it's in the 0..255 range

      //bypass is true when bwmanager is in dummy mode and simulates unlimited capacity
      bypass = computeBypass();
   } //setBandwidthCode

   /**
    * Returns the bandwidth code - it is only valid when no sdp is available and
    * the bypass property has already been computed
    *@return the bandwidth code
    **/
   public int getBandwidthCode() {

      return bandwidthCode;
   } //getBandwidthCode

   /**
    * Returns the bandwidth of the web channel, which the browser's pages and streams share, in
    * bits per second: from the session description, else from the bandwidth code.
    **/
   public int getBandwidth() {

      return getMaxSdpBandwidth(Constants2.WEB);
   } //getBandwidth

   /**
    * Returns true if the limiter is currently detached (simulates infinite
    * bandwitdh).
    *@return true or false depending on whether the manager has a session
    * attached.
    **/
   public boolean isDetached() {

      return (session == null);
   } //isDetached

   /**
    * Checks whether the bandwidth manager is in dummy mode.
    * bandwidthCode==0
    **/
   private boolean computeBypass() {

      // Bypass applies when there is no session and the code is 0 (which getBandwidthForCode also
      // maps to unlimited), or when an attached session reports bypass itself.
      return (((session == null) && (bandwidthCode == 0)) ||
         ((session != null) && session.isBypass()));
   } //computeBypass

   /**
    * The bandwidth for send is set globally. Each channel gets a portion of the
    * available bandwidth based on its weight.
    **/
   public void setSendCapacity(int bandwidth) {

      //only 85% of the given bandwidth is used
      sendCapacity = (int) Math.round((double) bandwidth * .85);
   } //setSendCapacity

   /**
    * Resets the manager and its media managers to their defaults and reloads
    * the per-media weights from the properties.
    **/
   public void reset() {

      try {
         session = null;
         bandwidthCode = DEFAULT_BW_CODE;
         bypass = computeBypass();
         lastAllocationTime = 0;
         refreshInterval = DEFAULT_RECHECK_INTERVAL;

         for (Enumeration e = mediaManagers.elements();
                 e.hasMoreElements(); ) {
            MediaBandwidthManager m = (MediaBandwidthManager) e.nextElement();
            // reset2 clears the manager's initialized flag, so the next getMediaManager call
            // reloads its configuration.
            m.reset2();
         } //for

         //populate the arrays of bandwidth weights.
         for (int i = 0; i < MEDIA_NAMES.length; i++) {
            allocatedBps[i] = 0;

            double weight = MEDIA_WEIGHTS[i];

            try {
               // An absent property yields null and a non-numeric one fails to parse. Either
               // exception is swallowed and the default weight is kept.
               weight = Double.parseDouble(System.getProperty("mstar.uplink.weight." + MEDIA_NAMES[i]));
            } //try
            catch (Exception e) {}

            weights[i] = weight;
         } //for
      } //try
      catch (Exception e) {
         // Failures are reported only when DebugFlags.debug is set; otherwise reset ends quietly.
         if (DebugFlags.debug)
         {
            System.err.println(
               "Error when resetting BWManager system. <" + e + ">"
               );
            e.printStackTrace();
         } // if
      } //catch
   } //reset

   /**
    * Issues a refresh to each managers to get the new values in the properties
    * for per-media configuration.
    **/
   public void refreshAll() {

      for (Enumeration e = mediaManagers.elements(); e.hasMoreElements(); ) {
         MediaBandwidthManager m = (MediaBandwidthManager) e.nextElement();
         // Each manager re-reads its properties and its SDP bandwidth.
         m.reloadConfig();
      } //for
   } //refreshAll

   /**
    * Returns the bandwitdth to be used by the socket layer.
    *@param typeMedia a media string identifying the channel ("chat", "audio",
    * "video", or "web"). it must be a constant referenced from Constants.java (interned?)<br>
    *@return the bandwidth.
    **/
   public int getMaxSdpBandwidth(String typeMedia) {

      int bw = -1;
      int defaultCode = bandwidthCode;
      // Media types are compared by identity with the Constants2 values below, so the argument is
      // interned first. A null argument throws here.
      String mediaType = typeMedia.intern();

      if (session != null) {
         try {
            MediaDescription2 mediaSelected = null;

            //try to use the media line first, but if it does't exist, go to the global connection lines
            MediaDescription2[] mediaDescriptions = session.media;

            if (mediaType == Constants2.AUDIO) {
               // Every search runs from the last description backward, so the last matching media
               // line wins. Audio and video match on the line's prefix; the other types match on
               // its suffix.
               for (int i = mediaDescriptions.length - 1; i >= 0; i--)
                  if (mediaDescriptions[i].mediaLine.toLowerCase().startsWith("audio")) {
                     mediaSelected = mediaDescriptions[i];

                     break;
                  } //if
            } else if ((mediaType == Constants2.VIDEO) || (mediaType == Constants2.VIDEO_ALT)) {
               for (int i = mediaDescriptions.length - 1; i >= 0; i--)
                  if (mediaDescriptions[i].mediaLine.toLowerCase().startsWith("video")) {
                     mediaSelected = mediaDescriptions[i];

                     break;
                  } //if
            } else if (mediaType == Constants2.CONTROL) {
               for (int i = mediaDescriptions.length - 1; i >= 0; i--)
                  if (mediaDescriptions[i].mediaLine.toLowerCase().endsWith("mstarcontrol")) {
                     mediaSelected = mediaDescriptions[i];

                     break;
                  } //if
            } else if (mediaType == Constants2.WEB) {
               for (int i = mediaDescriptions.length - 1; i >= 0; i--)
                  if (mediaDescriptions[i].mediaLine.toLowerCase().endsWith("web")) {
                     mediaSelected = mediaDescriptions[i];

                     break;
                  } //if
            } else if (mediaType == Constants2.BEST_EFFORT) {
               for (int i = mediaDescriptions.length - 1; i >= 0; i--)
                  if (mediaDescriptions[i].mediaLine.toLowerCase().endsWith("wbbesteffort")) {
                     mediaSelected = mediaDescriptions[i];

                     break;
                  } //if
            } else if (mediaType == Constants2.RELIABLE) {
               for (int i = mediaDescriptions.length - 1; i >= 0; i--)
                  if (mediaDescriptions[i].mediaLine.toLowerCase().endsWith("wbreliable")) {
                     mediaSelected = mediaDescriptions[i];

                     break;
                  } //if
            } else if (mediaType == Constants2.CHAT) {
               // Both this throw and the unknown-media throw are caught at the end of the try. The
               // method then falls back to the bandwidth code and never lets the exception out.
               System.err.println("BWManager.getMaxSDPBandwidth got a request for chat media but chat doesn't have its own channel!!");
               ProtocolException pe = new ProtocolException("Chat request not allowed");
               pe.printStackTrace();
               throw pe;
            } else {
               System.err.println("BWManager.getMaxSDPBandwidth got request for unknown media: " +
                  mediaType);
               ProtocolException pe = new ProtocolException("Request for unknown media");
               pe.printStackTrace();
               throw pe;
            } // else

            if (mediaSelected != null) {
               //ok this is the media. next see if the application declared timing parameters inthe media or in the session at large
               TimeDescription timing = mediaSelected.timing;

               // Media-level timing takes precedence; session-level timing is used only when the
               // media has none.
               if (timing == null)
                  timing = session.timing;

               if ((timing != null) && ((timing.type.intern() == "AS") || (timing.type.intern() == "CT"))) {
                  // AS and CT values are scaled by 1000. For example, 64 gives 64000.
                  bw = timing.value * 1000;
               } // if
               else {
                  //no timing parameters. look for BW info in the connection line. try media level first, then session level if not available at media level
                  String connection = mediaSelected.connection;

                  if (connection == null)
                     connection = session.connection;

                  if (connection != null) {
                     //may be bandwitdth code here...must parse correctly.
                     //separator is slash.
                     try {
                        int index = connection.lastIndexOf('/');
                        // Requires at least one character after the last slash. For example,
                        // ".../127" parses as code 127, which gives 128000.
                        if ((index > -1) && (index <= (connection.length() - 2))) {
                           defaultCode = new Integer(connection.substring(index + 1)).intValue();
                        }
                     }
                     catch (Exception anyEx) { //parsing xception
                        // The parse failure is caught below, so defaultCode keeps the manager's
                        // bandwidthCode.
                        ProtocolException pe = new ProtocolException("illegal connection string" + ": " + connection);
                        pe.printStackTrace();
                        throw pe;
                     } // catch
                  } //if
               } //else
            } //if
         } //try
         catch (ProtocolException e) {
            bw = -1;
         } //catch
      } //if

      //might be -1 here so use default
      if (bw == -1)
         bw = BandwidthManager.getBandwidthForCode(defaultCode);

      return bw;
   } //getMaxSdpBandwidth

   /**
    * Interface for use by active endsystems to allocate bandwidth.
    **/
   public int getAllowedBps(String typeMedia) {

      int result;

      // Integer.MAX_VALUE means no limit applies.
      if (bypass || (sendCapacity == 0))
         result = java.lang.Integer.MAX_VALUE; //bandwidth unlimited
      else {
         int index = getMediaIndex(typeMedia);

         // An unknown media type gets 0, not the unlimited value.
         if ((index < 0) || (index > MEDIA_TYPE_COUNT)) {
            System.err.println("BWManager: Unknown media '" + typeMedia + "'");
            result = 0;
         } //if
         else {
            // The allocation is refreshed lazily once it is older than refreshInterval, in
            // Clock.now() units.
            if ((Clock.now() - lastAllocationTime) > refreshInterval)
               allocateBandwidth();

            result = allocatedBps[index];
         } //else
      } //else
      return result;
   } //getAllowedBps

   /**
    * Distributes the send capacity among the active media managers according
    * to their weights, capping each media channel at its priority limit.
    **/
   public void allocateBandwidth() {

      if (bypass || (sendCapacity == 0)) {
         return;
      } // if

      // A fresh array each run, so inactive media end with 0.
      int[] allocated = new int[allocatedBps.length];
      double totalWeight = 0;

      //populate the vector of still unsatisfiable managers

      Vector haveLeft = new Vector();

      for (Enumeration e = mediaManagers.elements(); e.hasMoreElements(); ) {
         MediaBandwidthManager currManager = (MediaBandwidthManager) e.nextElement();

         if (currManager.isActive()) {
            haveLeft.addElement(currManager);
            totalWeight += weights[getMediaIndex(currManager.getMediaName())];
         } //if
      } //for

      //now we have all active managers so we can get down to business of doling out the bandwidth
      int capacityPool = sendCapacity;

      // Water-filling. Example: capacity 1000 with audio (.1) and control (.5) active gives a
      // total weight of .6 and shares of 167 and 833. If audio's limit is 100, it is capped at 100
      // and 67 is left over. Round two gives control all 67, for 900. The loop ends because each
      // round either removes a capped manager or leaves nothing over.
      while ((capacityPool > 0) && !haveLeft.isEmpty()) {
         double newTotal = 0;
         int leftOvers = 0;

         //for each active stream not on the satisfied list
         for (int i = haveLeft.size() - 1; i >= 0; i--) {
            MediaBandwidthManager currentManager = (MediaBandwidthManager) haveLeft.elementAt(i);
            int index = getMediaIndex(currentManager.getMediaName());

            //compute my fair share of whatever is left in manage

            /**
             * QUICK FIX, FORCES TO INTEGER
             **/
            int newShare = (int) Math.round((weights[index] / totalWeight) *
               capacityPool);
            int newValue = allocated[index] + newShare;

            //now see if the manager cannot use the extra bandwidth (from the quote allocated to it if any)
            int myLimit = currentManager.getMinPriority();

            if (newValue > myLimit) {
               //it cannot use all bandwidth, give it just what it needs and remove it from the pool of managers, and calculate what's left from the pool
               allocated[index] = myLimit;
               //Deduct the part of the share that is not to be used from capacityPool to be redistributed
               leftOvers += newValue - myLimit;

               //Won't need to apportion any of the capacityPool to this manager
               //in the next iteration since it consumes its full priority
               haveLeft.removeElementAt(i);
               //newTotal stays the same since this one leaves (so only the others count)
            } //if
            else {
               //it can use it all, accept the new allocation and reset the newtotal weight
               allocated[index] += newShare;
               newTotal += weights[index];
            } //else
         } //for

         //next round will use the new totals and will apportion whatever is left in the capacitypoor pro-rated
         //to the streams still unsatisified
         totalWeight = newTotal;
         // The rounds stop when no manager was capped, because leftOvers is then 0.
         capacityPool = leftOvers; //left holds any undistributed bandwidth from stream that exceeded their requests
      } //while

      //set the fields
      for (int i = 0; i < allocatedBps.length; i++) {
         allocatedBps[i] = allocated[i];
      } //for

      // getAllowedBps compares against this time to decide when to reallocate.
      lastAllocationTime = Clock.now();
   } //allocateBandwidth

   /**
    * Returns the bandwidth for the given code
    **/
   public static int getBandwidthForCode(int code) {

      int bw = java.lang.Integer.MAX_VALUE;

      // Codes map to bandwidth as follows: 0 is unlimited, 1 to 64 give 1000000, up to 128 gives
      // 128000 (so the default 127 gives 128000), up to 192 gives 53000, and anything higher gives
      // 32000.
      if (code == 0)
         bw = java.lang.Integer.MAX_VALUE;
      else if (code <= 16)
         bw = 1000000;
      else if (code <= 64)
         bw = 1000000;
      else if (code <= 128)
         bw = 128000;
      else if (code <= 192)
         bw = 53000;
      else
         bw = 32000;

      return bw;
   } //getBandwidthForCode

   /**
    * Returns the user-defined MTU value for the given network.
    * Returns 1200 if no value was specified.
    **/
   public static int getMtu(String networkId) {

      int result = 0;

      try {
         // The network-specific property is tried first, then mstar.mtu, then 1200. A non-numeric
         // value falls through exactly like an absent one.
         result = Integer.parseInt(System.getProperty("mstar.mtu." + networkId));
      } //try
      catch (Exception e) {
         //no properties are set/available
         try {
            result = Integer.parseInt(System.getProperty("mstar.mtu"));
         } //try
         catch (Exception e2) {
            //default value
            result = 1200;
         } //catch
      } //catch

      return result;
   } //getMtu

   //---------------- NON-STATIC METHODS ----------------------------------------------------
   /**
    * Returns a mediatype for the given address and port unless the address and
    * port are not associated with any media - then it returns null.
    *@param address the address where message is going
    *@param port the port where the message is going
    **/
   public String findMediaType(String address, int port) {

      try {
         if (session == null)
            return null;

         //port text
         String portText = (port + "") + "";

         MediaDescription2[] mediaDescriptions = session.media;
         MediaDescription2 mediaSelected = null;

         //get the media associated with this destination and port combination.
         for (int i = mediaDescriptions.length - 1; i >= 0; i--) {
            MediaDescription2 current = mediaDescriptions[i];

            // Address and port text are compared case-insensitively. The last matching description
            // wins.
            if ((current.getAddress().compareToIgnoreCase(address) == 0) &&
                    (current.getPortText().compareToIgnoreCase(portText) == 0)) {
               mediaSelected = current;

               break;
            } // if
         } // for

         if (mediaSelected != null) {
            String mediaLine = mediaSelected.mediaLine.toLowerCase();

            // The prefix checks come before the suffix checks, so a line starting with audio or
            // video is classified by its prefix.
            if (mediaLine.startsWith("audio"))
               return Constants2.AUDIO;
            else if (mediaLine.startsWith("video"))
               return Constants2.VIDEO;
            else if (mediaLine.endsWith("web"))
               return Constants2.WEB;
            else if (mediaLine.endsWith("mstarcontrol"))
               return Constants2.CONTROL;
            else if (mediaLine.endsWith("wbreliable"))
               return Constants2.RELIABLE;
            else if (mediaLine.endsWith("wbbesteffort"))
               return Constants2.BEST_EFFORT;
            else
               return null;
         } //if
         else
            return null;
      } //try
      catch (Exception e) {
         if (DebugFlags.debug)
            e.printStackTrace();
         // Any exception, including null fields in the session, is reported as "no media".
         return null;
      } //catch
   } //findMediaType

   /**
    * Checks whether the given type string is recognized by the current manager configuration
    **/
   private boolean isKnownMedia(String mediaType) {

      // Identity comparison: only the Constants2 values themselves, or interned equal strings, are
      // accepted. VIDEO_ALT and CHAT are not, so no manager is ever created for them.
      return ((mediaType == Constants2.AUDIO) || (mediaType == Constants2.CONTROL) ||
         (mediaType == Constants2.VIDEO) || (mediaType == Constants2.RELIABLE) ||
         (mediaType == Constants2.BEST_EFFORT) || (mediaType == Constants2.WEB));
   } //isKnownMedia

   //private method used to translate string to index
   private int getMediaIndex(String mediaType) {

      // Returns -1 for anything outside the six indexed types, including VIDEO_ALT and CHAT.
      String type = mediaType.intern();

      if (type == Constants2.AUDIO)
         return AUDIO_INDEX;
      else if (type == Constants2.VIDEO)
         return VIDEO_INDEX;
      else if (type == Constants2.CONTROL)
         return CONTROL_INDEX;
      else if (type == Constants2.WEB)
         return WEB_INDEX;
      else if (type == Constants2.RELIABLE)
         return RELIABLE_INDEX;
      else if (type == Constants2.BEST_EFFORT)
         return BEST_EFFORT_INDEX;
      else
         return -1;
   } //getMediaIndex

   /**
    * Get the manager for a channel of media. A new manager is created for a
    * known media type if none exists yet; its configuration is loaded if it
    * has not been initialized.
    * @param mediaType the constant string used to access the media limits
    * @return The Manager object, or null for an unknown media type.
    **/
   public MediaBandwidthManager getMediaManager(String mediaType) {

      // The table is looked up by string equality, but creation is gated by the identity check in
      // isKnownMedia.
      MediaBandwidthManager m = (MediaBandwidthManager) mediaManagers.get(mediaType);

      if (m == null) { //create new one only if known..otherwise return null.

         //make sure it's a known media type first.
         if (isKnownMedia(mediaType)) {
            m = new MediaBandwidthManager(mediaType);
            mediaManagers.put(mediaType, m);
         } //if
         else
            return null;
      } //if

      // Reloads lazily after construction or after reset2.
      if (!m.isInitialized())
         m.reloadConfig();

      return m;
   } //getMediaManager
} //BandwidthManager
