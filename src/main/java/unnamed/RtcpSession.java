package unnamed;

import java.net.DatagramPacket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Tracks remote members from data and control packets, schedules report intervals, and passes loss
 * reports to the congestion control limiters.
 */
public class RtcpSession implements EventHandler
{
  // =================================================================== //
  // instance variables
  // =================================================================== //

  // member table
  public Hashtable members;

  // info about the local session
  public SelectiveRepeatManager controller;
  public ControlBus netAgent;	// local network agent
  public Session listener;
   public int sendMode;
  public String address;
  public int dataPort;
  public int ttl;
  public String name;

  // internal state variables
  public int memberCount = 1;		// active members in table
  public int pendingCount = 0;		// members pending in this report interval
  public double bandwidth = 0.0;	// in octets/sec
  public int sequence = 0;
  public int avgPacketSize = 0;		// in bytes
  private boolean firstRound = true;
  /**
   * Stays Integer.MAX_VALUE until computeInterval first runs.
   */
  public int reportInterval = Integer.MAX_VALUE;
  private boolean secure = false;

  // check if congestion control is on or off
  private boolean ccEnabled;

  // congestion control
  private AimdRateController rateLimiter;	// rate limiter from controller
  private RateFallback fallback;			// rate limiter for regular receiver
  private KeyedTable lossTable;				// table of best loss rates (reg. recv only)
  private int bestSsrc = 0;					// best sender ssrc (reg. recv only)
  /**
   * Starts at -1 so any real loss rate replaces it on the first report.
   */
  private double bestLoss = -1.0;			// best loss fraction (reg. recv only)
  /**
   * In ms; a best sender silent for more than twice this can be replaced.
   */
  private long bestDelay = 1000;			// best sender delay estimate (reg. recv only)

  // =================================================================== //
  // scheduling events
  // =================================================================== //

  // dispatch tokens
  //
  private static final Object syncToken = new Object ();
  /**
   * Delay in ms for the member sync timer scheduled in activate.
   */
  private static final int timeoutMillis = 10000;
  private static final Object lockToken = new Object ();
  private static final Object agentToken = new Object ();

  // the timer handle for rtcp scheduler
  public Object timerHandle;

  // member sleeper timer agent
  public TimerAgent sleeper;

  // =================================================================== //
  // supported control commands
  // =================================================================== //

  /**
   * Initialize parameters and set default values.
   */
  private void initParameters ()
  {
    // local net agent
    netAgent = new ControlBus (this, agentToken, "net", hashCode (),
        "This is the network agent that handles incoming and outgoing messages. "+
        "It parses and composes RTP and RTPC packets.");
    CommandRegistry netAgentRegistry = new CommandRegistry ();
    CommandBuilder builder;
    class TtlParam implements CommandHandler {
      private final RtcpSession owner;
      public TtlParam (RtcpSession session) {
        this.owner = session;
      }
      public String getValue (Message2 msg) {
        return owner.getTtl ();
      }
      public void setValue (Message2 msg, String value []) {
        // Only value[0] is read.
        owner.setTtl (value [0]);
      }
    }
    builder = new CommandBuilder ();
    builder.define ("TTL", "The current TTL used.", new TtlParam (this), 1, "0-255");
    netAgentRegistry.add (builder);

    class AddressParam implements CommandHandler {
      private final RtcpSession owner;
      public AddressParam (RtcpSession session) {
        this.owner = session;
      }
      public String getValue (Message2 msg) {
        return owner.getAddress2 ();
      }
      /**
       * Writes are ignored here and for both ports; only TTL can be set through the agent.
       */
      public void setValue (Message2 msg, String value []) {
        // NOP
      }
    }
    builder = new CommandBuilder ();
    builder.define ("Address", "The current network address used.", new AddressParam (this), 0, "IP-address");
    netAgentRegistry.add (builder);

    class DataPortParam implements CommandHandler {
      private final RtcpSession owner;
      public DataPortParam (RtcpSession session) {
        this.owner = session;
      }
      public String getValue (Message2 msg) {
        return owner.getDataPort ();
      }
      public void setValue (Message2 msg, String value []) {
        // NOP
      }
    }
    builder = new CommandBuilder ();
    builder.define ("DataPort", "The current data network port used.", new DataPortParam (this), 0, "0-65535");
    netAgentRegistry.add (builder);

    class ControlPortParam implements CommandHandler {
      private final RtcpSession owner;
      public ControlPortParam (RtcpSession session) {
        this.owner = session;
      }
      public String getValue (Message2 msg) {
      return owner.getControlPort ();
      }
      public void setValue (Message2 msg, String value []) {
        // NOP
      }
    }
    builder = new CommandBuilder ();
    builder.define ("ControlPort", "The current control network port used.", new ControlPortParam (this), 0, "0-65535");
    netAgentRegistry.add (builder);

    netAgent.setCommands (netAgentRegistry);
  }

  /**
   * Set the local TTL for this member and update the bandwidth.
   */
  public void setTtl (int ttl)
  {
    // Only the low 8 bits are kept: 256 becomes 0 and -1 becomes 255.
    this.ttl = ttl & 0xFF;
    updateBandwidth (this.ttl);
  }

  /**
   * Set the local TTL for this member.
   *
   * @param	ttl	the ttl as string
   */
  public void setTtl (String ttl)
  {
    // A value that fails to parse leaves the TTL and bandwidth unchanged.
    try {
      setTtl (Integer.parseInt (ttl));
    } catch (Exception e) {
      // do nothing
    }
  }

  /**
   * Return the active TTL for this member.
   */
  public String getTtl ()
  {
    return String.valueOf (ttl);
  }

  /**
   * Return the current multicast address in use.
   */
  public String getAddress2 ()
  {
    return address;
  }

  /**
   * Return the current data port in use.
   */
  public String getDataPort ()
  {
    return String.valueOf (dataPort);
  }

  /**
   * Return the current control port in use (data port + 1).
   */
  public String getControlPort ()
  {
    // The control port is always the data port + 1, so 5004 gives 5005.
    return String.valueOf (dataPort + 1);
  }

  /**
   * Address changes are ignored.
   */
  public void setAddress (String address)
  {
    // NOP
  }

  /**
   * Return the name given to this session.
   */
  public String getName ()
  {
    return name;
  }

  /**
   * Return the current number of pending members.
   */
  public int getPendingCount ()
  {
    return pendingCount;
  }

  // =================================================================== //
  // constructors
  // =================================================================== //

  /**
   * Construct a new session control object.
   *
   * @param listener	reference to the actual listener
   * @param members	the table of known remote session members
   */
  public RtcpSession (Session listener, Hashtable members)
  {
    this.listener = listener;
    this.members = members;
    this.lossTable = new KeyedTable ();
    // The sleeper gets the members table and reports sleep, dead and starved events back through
    // handleEvent.
    this.sleeper = new TimerAgent (this, this, "Sleep", this.members);
    initParameters ();
  }

  // =================================================================== //
  // packet parsing & field updates
  // =================================================================== //

  public synchronized boolean onControlPacket (ControlPacket packet)
  {
    // disregard empty packets
    if (packet.length < 2)
      return false;

    // get the current time
    long now = System.currentTimeMillis ();

    // notify the rate limiter of packets from the local source
    if (ccEnabled && (rateLimiter != null) && (packet.ssrc == NetControl.ssrc)) {
      // Packets carrying the local ssrc count as acknowledgements for the rate limiter.
      rateLimiter.onAck ();
    }

    // let the controller classify the packet
    int status = -1;
    if (controller != null) {
      packet.controller = controller;
      status = controller.receivePacket (packet.ssrc, packet.sequence, packet.datagram);
    }

    /**
     * If recieved a valid unordered packet, then parse
     * and attempt to update a member structure.
     */
    Log member;
    boolean sequence = true;
    if (!members.containsKey (new Integer (packet.ssrc)))
    {
      // construct member info
      member = new Log ();
      member.init (packet.ssrc, DataUtil.unsignedShort (packet.sequence));
      listener.initSource (packet.ssrc, packet.sequence);
      logNewMember (member, false);

      // possible heuristic extended sequencing
      member.maxSeq = DataUtil.unsignedShort (packet.sequence);
      member.address = packet.datagram.getAddress ();

      // save this member
      members.put (new Integer (member.ssrc), member);
    }

    /**
     * The remote member has attempted to send us a payload within
     * the same scope before the local member has received a control
     * packet.  Here we are trying to compensate for that omission.
     */
    else
    {
      member = (Log)members.get (new Integer (packet.ssrc));
      // Members first created from control packets start at sequence 0 with no packets counted.
      // The first data packet re-bases them on its own sequence and is taken as in order.
      if (member.packetCount == 0) {
        // heuristic source probing
        member.init (packet.ssrc, DataUtil.unsignedShort (packet.sequence));
        listener.initSource (packet.ssrc, packet.sequence);
      }

      // here we routinely check for sequence gaps
      else
        sequence = checkSequence (member, packet.sequence);
    }

    /**
     * Mark the member as pending for the current report interval
     * and count it once.
     */
    if (!member.pending) {
      // Each member adds to pendingCount once, until computeInterval clears the flags.
      pendingCount++;
      member.pending = true;
    }

    // save the upstream packet time
    member.lastPacketTime = now;

    // check if first update since sleep state
    if (member.lastDataTime == 0)
      member.firstDataTime = now;
    // This is set after the check above, which relies on lastDataTime still being 0 for the first
    // data packet.
    member.lastDataTime = member.lastPacketTime;

    // turn off starved host info
    member.starved = false;

    // updated rtp jitter information
    updateJitter (packet, member, now);

    // count marked packets
    if (packet.marker) {
      member.markerCount += 1;
    }

    // check the payload encapsulation
    if ((packet.payloadType == 127) && (packet.encapsulated) && packet.inner != null) {
      // Payload types 99 and 13 never replace the recorded type. For an encapsulated type 127
      // packet, the inner type is used instead.
      if (packet.inner.payloadType != 99 && packet.inner.payloadType != 13)
        member.payloadType = packet.inner.payloadType;
    } else {
      if (packet.payloadType != 99 && packet.payloadType != 13)
        member.payloadType = packet.payloadType;
    }

    // update octet count
    member.octetCount += packet.payloadLength;

    // check if waking member
    if (member.sleeping) {
      // set state flag and put a log entry
      member.sleeping = false;
      logMessage (memberTag (name) + " awake " +member.ssrc + " ");
    }

    // controller is available
    if (controller != null) {
      switch (status) {
        case 0: {
          // Only status 0 also counts toward acceptedCount; statuses 1 and 2 are rejected without
          // counting.
          member.packetCount += 1;
          member.acceptedCount += 1;
          return true;
        }
        case 1: return false;
        case 2: return false;
        // accept all other packets
        default: {
          // For any other status, the result of checkSequence decides.
          if (sequence) {
            member.packetCount += 1;
            return true;
          }
          return false;
        }
      }
    }

    // no controller
    else {
      // Without a controller, every packet is counted and accepted, even one that checkSequence
      // rejected.
      member.packetCount += 1;
      return true;
    }

  }

  public synchronized RtcpPacket parsePackets (byte buffer [],
      int bufferLen, int offset, DatagramPacket packet, boolean realTime)
  {
    // watch minimum received
    if ((bufferLen - offset) < 8)
      return null;

    // get the current time
    long now = System.currentTimeMillis ();

    /**
     * Update the average packet size with the
     * received length.
     */
    if (realTime) {
      // Only real-time packets feed the average size that computeInterval uses.
      int length = bufferLen - offset;
      smoothPacketSize (length);
    }

    // parse the compound packet
    RtcpPacket pkt = new RtcpPacket ();
    pkt.parse (buffer, bufferLen, offset);
    // first is returned and also names the reporting ssrc in the loss and control updates below.
    RtcpPacket first = pkt;
    // member is not reset between packets, so APP and control packets can use the member found by
    // an earlier packet of the same compound.
    Log member = null;
    boolean firstReport = true;
    while (pkt != null)
    {
      switch (pkt.packetType)
      {
        case RtcpPacket.RTCP_SR:	// sender report
        case RtcpPacket.RTCP_RR:	// receiver report
        {
          // see if we know this sender
          if (!members.containsKey (new Integer (pkt.ssrc))) {
            member = new Log (pkt.ssrc);
            member.init (pkt.ssrc, 0);
            member.address = packet.getAddress ();
            members.put (new Integer (pkt.ssrc), member);
            logNewMember (member, false);
          }
          else
            member = (Log)members.get (new Integer (pkt.ssrc));

          // record report arrival times
          if (member.lastReportTime == 0)
            member.firstReportTime = now;
          member.lastReportTime = now;

          // if sender report, update
          if (pkt.packetType == RtcpPacket.RTCP_SR) {
            member.lastSrTime = member.lastReportTime;
            member.isSender = true;
            member.srNtpTimestamp = pkt.senderInfo.ntpTimestamp;
            member.srRtpTimestamp = pkt.senderInfo.rtpTimestamp;
          }
          else if (firstReport)
            member.reportCount = 0;

          // Process any receiver report blocks
          if (pkt.packetType == RtcpPacket.RTCP_RR
              || pkt.packetType == RtcpPacket.RTCP_SR)
          {
            for (ReceiverReport next = pkt.receiverReports; next != null; next = next.nextReport)
            {
              // check if we are the sender
              if (next.ssrc == NetControl.ssrc) {

                // determine the last report interval if needed
                long inter = 1000;
                // inter is the time between this member's last two reports that covered the local
                // source, 1000 ms for the first. It becomes bestDelay when the table is updated.
                if (member.lastRrTime != 0)
                  inter = member.lastReportTime - member.lastRrTime;

                // record recieved valued
                member.lastRrTime = member.lastReportTime;
                // Masked to 0-255 before it is divided by 256 below.
                member.fractionLost = (next.fractionLost & 0xFF);
                member.cumulativeLost = next.cumulativeLost;
                member.extendedSeq = next.extendedSeqNum;
                member.rrJitter = next.jitter;
                member.lastSr = next.lastSr;
                member.delaySinceLastSr = next.delaySinceLastSr;

                // get the senders info
                Log sender = (Log)members.get (
                    new Integer (next.ssrc));
                if (sender != null) {

                  // see if this echo is for the right sender report
                  long rep = sender.srNtpTimestamp;
                  // The echoed lastSr must equal the middle 32 bits of the NTP timestamp of the
                  // sender report; only then does the delay belong to that report. A zero lastSr
                  // means no report was echoed.
                  if (member.lastSr != 0 &&
                      member.lastSr == (int)((rep >> 16) & 0x00000000FFFFFFFFL))
                  {
                    // get the instantaneous delay
                    long dly = Math.round ((member.delaySinceLastSr * 1000.0) / 65536.0);
                    // The round trip is now, minus the time of the sender report, minus the
                    // receiver's holding delay. It is floored at 1 so it never reaches zero or
                    // goes negative.
                    member.roundTrip = Math.max (
                      (now - DataUtil.fromNtpTimestamp (rep)) - dly, 1);
                  }
                }

                // check if we should update the table
                if (ccEnabled && this.name != null &&
                    this.name != Constants2.UNNAMED)
                {
                  // compute decimal loss rate
                  double rate = (double)(member.fractionLost) / 256.0;

                  // determine if table needs update
                  boolean table = false;
                  Log bestSender = (Log)members.get (
                      new Integer (bestSsrc));
                  // The best entry is replaced when this loss is strictly higher, when the best
                  // sender has left the table, when the report comes from the current best, or
                  // when the best has been silent for more than twice bestDelay.
                  if (rate > bestLoss)
                    table = true;
                  else if (bestSender == null)
                    table = true;

                  // check if best sender
                  else if (first.ssrc == bestSsrc) {
                    table = true;
                  }

                  // check if table timed out
                  else if ((now - bestSender.lastRrTime) > (2 * bestDelay)) {
                    table = true;
                  }

                  // update the table
                  if (table) {

                    // update peak values
                    bestLoss = rate;
                    bestSsrc = first.ssrc;
                    bestDelay = inter;

                    // set the rate control parameters
                    if (controller != null) {
                      rateLimiter.setWaitTime (member.roundTrip);
                      controller.noteSequence ( next.ssrc, first.ssrc );
                      rateLimiter.setRate (first.ssrc);
                    }
                    else {
                      fallback.setLossRate (rate);
                      fallback.setSource (first.ssrc);
                    }
                  }
                }
              }
              // someone else reporting their loss
              else if (ccEnabled && this.name != null &&
                  this.name != Constants2.UNNAMED)
              {
                // check if we have any report
                LossEntry entry = (LossEntry)
                  lossTable.get (next.ssrc);
                // For reports about other sources, lossTable keeps the highest loss seen for each
                // reported ssrc and who reported it.
                double rate = (double)(next.fractionLost & 0xFF) / 256.0;
                // no report, so add this one
                if (entry == null) {
                  entry = new LossEntry ();
                  entry.ssrc = first.ssrc;
                  entry.lossRate = rate;
                  lossTable.put (next.ssrc, entry);

                  // set the sequence source
                  if (controller != null) {
                    controller.noteSequence (next.ssrc, first.ssrc);
                  }
                }

                // there was another report so udpate
                else {
                  // Equal or higher loss replaces the entry, so on a tie the latest reporter
                  // becomes the noted source. Lower loss leaves the entry untouched.
                  if (entry.lossRate <= rate) {
                    entry = new LossEntry ();
                    entry.ssrc = first.ssrc;
                    entry.lossRate = rate;
                    lossTable.put (next.ssrc, entry);

                    // set the sequence source
                    if (controller != null) {
                      controller.noteSequence (next.ssrc, first.ssrc);
                    }
                  }
                }
              }
            }
          }

          // check if member currently waking
          if (member.sleeping)
          {
            // set state flag and put a log entry
            member.sleeping = false;
            logMessage (memberTag (name) + " awake " +
              member.ssrc + " ");
          }
          break;
        }

        case RtcpPacket.RTCP_SDES:	// source description
        {
          // tag and attribute values understood
          for (SdesChunk chunk = pkt.sdesChunks;
               chunk != null; chunk = chunk.next)
          {
            // see if we already know this member via ssrc
            if (!members.containsKey (new Integer (chunk.ssrc))) {
              member = new Log (chunk.ssrc);
              member.init (chunk.ssrc, 0);
              member.address = packet.getAddress ();
              members.put (new Integer (member.ssrc), member);
              logNewMember (member, false);
            }
            else
              member = (Log)members.get (new Integer (chunk.ssrc));
            for (SdesItem item = chunk.attribute; item != null; item = item.next)
            {
              // update member structure (type 8 carries a prefix)
              boolean done = false;
              // Type 8 items are stored together with their prefix name.
              if (item.type != 8)
                done = member.setSdes (item.type, item.data);
              else
                done = member.setPrivateSdes (item.type, item.data, item.prefixName);

              // type 1 is the canonical name
              if (done && item.type == 1) {
                // The cname clash search runs for each accepted type 1 item and stops at the first
                // match. A clash is logged only when it involves the local ssrc in a named
                // session.
                Enumeration keys = members.elements ();
                while (keys.hasMoreElements ()) {
                  Log test = (Log)keys.nextElement ();
                  if (test.cname != null &&
                      test.cname.compareTo (member.cname) == 0 &&
                      test.ssrc != member.ssrc)
                  {
                    // check if this is a local duplicate
                    if (test.ssrc == NetControl.ssrc &&
                      name != null && name != Constants2.UNNAMED)
                    {
                      StringBuffer dup = new StringBuffer ();
                      dup.append ("member_");
                      dup.append (name);
                      dup.append (" duplicate ");
                      dup.append (member.ssrc);
                      dup.append (' ');
                      dup.append (member.cname);
                      logMessage (dup.toString ());
                    }
                    break;
                  }
                }
              }

              // Every item the member accepted is logged as a change, not only the cname.
              if (done)
                logMemberChange (member);
            }
          }
          break;
        }

        case RtcpPacket.RTCP_BYE:	// goodbye
        {
          // log member exit and remove
          for (int i = 0; i < pkt.count; i++)
          {
            // The cname is read before removal so another member with the same cname can be
            // re-announced. Removal comes first so the departing member is not the one picked.
            String out = memberTag (name) + " left ";
            member = (Log)members.get (
                new Integer (pkt.byePacket.ssrcs [i]));
            if (member != null && member.displayName != null)
              out += pkt.byePacket.ssrcs [i] + " (" +
                member.displayName + ")";
            else if (packet.getAddress () != null)
              out += pkt.byePacket.ssrcs [i] + " /" +
                DataUtil.bytesToIpAddress (
                    packet.getAddress ().getAddress ());
            else
              out += pkt.byePacket.ssrcs [i] + " /0.0.0.0";
            String cname = null;
            if (member != null)
              cname = member.cname;
            members.remove (new Integer (pkt.byePacket.ssrcs [i]));
            if (member != null && !member.local && memberCount > 1)
              memberCount--;
            logMessage (out);
            if (cname != null)
              refreshMemberByName (cname);
            // Ssrcs that are not in the table are still removed and reported to the listener.
            if (listener != null)
              listener.removeSource (pkt.byePacket.ssrcs [i]);
          }
          break;
        }

        case RtcpPacket.RTCP_APP:	// application defined
        {
          // check if this packet applies to us
          if (pkt.appPacket.name.compareTo ("mStr") != 0)
            break;
          else {
            // update according to subtype
            boolean sign = false;
            switch (pkt.appPacket.subtype) {
              case 0: {
                // check if member unknown
                if (member == null)
                  member = (Log)members.get (new Integer (pkt.appPacket.ssrc));
                if (member != null) {
                  // name value
                  String test = new String (pkt.appPacket.payload);
                  // appName is changed and logged only when the text differs from the stored one.
                  if (member.appName == null) {
                    member.appName = test;
                    sign = true;
                  }
                  else if (test.compareTo (member.appName) != 0) {
                    member.appName = test;
                    sign = true;
                  }
                }
                break;
              }
            }
            if (sign) {
              logMemberChange (member);
            }
          }
          break;
        }

        case RtcpPacket.RTCP_RTPFB:	// control commands
        {
          // loop through all command chunks
          for (ControlCommand srm = pkt.srmItems;
              srm != null && this.controller != null; srm = srm.next)
          {
            // The same carry-over applies here: commandSeq goes to the member from an earlier
            // packet when one was found.
            if (member == null)
              member = (Log)members.get (new Integer (srm.ssrc));
            if (member != null)
              member.commandSeq = srm.seq;
            controller.handleAction (srm.command, srm.ssrc, srm.seq, first.ssrc);
          }
          break;
        }
      }

      /**
       * Advance to the next packet in the compound packet.
       */
      pkt = pkt.nextPacket;
      firstReport = false;
    }

    return first;
  }

  /**
   * Checks to see if the transmitter has rolled over to another cycle
   * or jumped far enough to require a reset.
   *
   * @param member	the member structure
   * @param seq		the RTP header sequence
   */
  public boolean checkSequence (Log member, short seq)
  {
    // extract the smallest 16 bits
    int lastSeq = (int)(member.maxSeq & 0x0000FFFF);
    // Only the low 16 bits are compared, so a negative short such as -1 is read as 65535.
    int sequence = seq & 0x0000FFFF;
    // The difference is folded into -32768..32767 so a counter wrap looks like a small step.
    // Example: max 65534 and seq 2 give 2 - 65534 = -65532, folded to +4; max 3 and seq 65533 give
    // 65530, folded to -6, a late packet.
    long diff = sequence - lastSeq;

    // have negative wrap around
    if (diff > 32767)
      diff = diff - 65536;
    // wrapped to the zero point
    else if (diff < -32768)
      diff = diff + 65536;

    //
    // normal reliance on regular sequencing
    //

    if (diff > 0)
    {
      // possible packet loss or skew
      if (diff < 3000)
      {
        // check if we have increased the sequence
        if (sequence > lastSeq)
          member.maxSeq = sequence;

        // sequence or max must have rolled
        else
        {
          // A forward step with a smaller raw value means the 16-bit counter wrapped, as in the
          // 65534 to 2 case; seqCycles grows by 65536 for each wrap.
          member.seqCycles += 65536;
          member.maxSeq = sequence;
        }
        return true;
      }
      else
      {
        // reset smallest 16 bits
        System.err.println (
          "RTPControl (" + name + ") reset " + member.ssrc +
          " (seq=" + sequence + ", max=" + member.maxSeq + ")");
        // A forward jump of 3000 or more is treated as a restarted source. The member, the
        // listener and the controller are all reset to this sequence, and the packet is accepted.
        member.init (member.ssrc, sequence);
        listener.initSource (member.ssrc, seq);

        // if controller, reset state
        if (controller != null)
          controller.resetMember (member.ssrc, seq);
        return true;
      }
    }

    //
    // large backwards jump
    //

    else if (-diff < 3000)
    {
      // A repeat of the highest sequence (diff 0) or a step back of under 3000 is rejected as a
      // duplicate or late packet, and maxSeq is left alone.
      return false;
    }
    else
    {
      // reset smallest 16 bits
      System.err.println ("RTPControl (" + name + ") reset " + member.ssrc +
        " (seq=" + sequence + ", max=" + member.maxSeq + ")");
      // A backward jump of 3000 or more also resets the source and accepts the packet.
      member.init (member.ssrc, sequence);
      listener.initSource (member.ssrc, seq);

      // if controller, reset state
      if (controller != null)
        controller.resetMember (member.ssrc, seq);
    }

    // always say packet OK
    return true;
  }

  /**
   * Log a new member and increment the session total unless
   * the member is only being re-announced.
   *
   * @param member	the info structure for member;
   */
  public void logNewMember (Log member, boolean local)
  {
    // local=true marks a re-announcement and leaves memberCount unchanged.
    String out = memberTag (name) + " new " +
      member.ssrc + " ";

    // append the display name if known
    if (member.displayName != null)
      out += "(" + member.displayName + ")";
    logMessage (out);

    // member count update
    if (!local)
      memberCount++;
  }

  /**
   * Log a change in a tracked field value of a known member.
   *
   * @param member	the info structure for member
   */
  public void logMemberChange (Log member)
  {
    // Changes for members no longer in the table are not logged.
    if (!members.containsKey (new Integer (member.ssrc)))
      return;
    String out = memberTag (name) + " changed " +
      member.ssrc + " ";
    if (member.displayName != null)
      out += "(" + member.displayName + ")";
    logMessage (out);
  }

  /**
   * Sampling hook for subclasses; does nothing here.
   */
  public void onMemberSample (Log member, long packet, long rtcp)
  {
    // NO OP
  }

  // =================================================================== //
  // event handler interface
  // =================================================================== //

  /**
   * Receive time based event callbacks: periodic member
   * synchronization and sleep, dead and starved member events.
   */

  public synchronized Object handleEvent (Object state, Object data) {
    // check if there's a request to sync with the agent
    if (data == agentToken) {
      return null;
    }

    // check to see if data tokens match
    else if (data == syncToken)
    {
      // synchronize all members
      Enumeration keys = members.elements ();
      // syncToken is the token passed to the timer in activate.
      while (keys.hasMoreElements ())
        ((Log)keys.nextElement ()).update ();
      return null;
    }

    // parse the parameters passed
    Integer type = (Integer)((Object [])state) [0];
    Log member = (Log)((Object [])state) [1];

    // check for a sleep event
    if (type.equals (TimerAgent.SLEEP_EVENT))
    {
      // update the sleeping member that she is sleeping
      if (!member.sleeping)
      {
        String out = memberTag (name) + " sleeping " +
          member.ssrc + " ";
        if (member.displayName != null)
          out += "(" + member.displayName + ")";
        logMessage (out);
      }
      // Sleep is logged only on the transition; repeated events just keep the flag set.
      member.sleeping = true;
      return null;
    }

    // check for a kill event
    else if (type.equals (TimerAgent.DEAD_EVENT))
    {
      // update log that we are killing
      String out = memberTag (name) + " dead " +
        member.ssrc + " ";
      if (member.displayName != null)
        out += "(" + member.displayName + ")";
      // The cname is read before removal for the refresh below.
      String cname = member.cname;
      members.remove (new Integer (member.ssrc));
      logMessage (out);

      // check if we need to notify the session manager
      if (listener != null)
        listener.removeSource (member.ssrc);
      // memberCount never drops below 1.
      memberCount--;
      if (memberCount < 1)
        memberCount++;

      // refresh the given name
      refreshMemberByName (cname);
      return null;
    }

    // check for a starvation event
    else if (type.equals (TimerAgent.STARVED_EVENT))
    {
      // update log that the member is starved
      if (!member.starved)
        logMessage (memberTag (name) + " starved " + member.ssrc + " ");
      member.starved = true;
      return null;
    }

    return null;
  }

  /**
   * Re-announce the first remaining member with the given
   * canonical name.
   *
   * @param name	the canonical name of the member
   */
  public void refreshMemberByName (String name)
  {
    // check if we know anyone with this cname
    if (name != null)
    {
      // refresh the first member with this name
      Enumeration empty = members.elements ();
      // Only the first remaining match is re-announced. local=true keeps memberCount from rising
      // again.
      Log other;
      while (true)
      {
        // check if there are any other members left
        if (!empty.hasMoreElements ())
          break;
        other = (Log)empty.nextElement ();
        if (other.cname != null &&
          other.cname.compareTo (name) == 0)
        {
          logNewMember (other, true);
          logMemberChange (other);
          break;
        }
      }
    }
  }

  // =================================================================== //
  // rtp jitter calculation
  // =================================================================== //

  /**
   * Update the member's interarrival jitter feild.  Packets
   * with payload types 99 and 13 are not counted.
   *
   * @param packet	the packet to update
   * @param member	the log to update
   * @param now		the arrival time of the packet
   */
  private void updateJitter (ControlPacket packet, Log member, long now)
  {
    // valid payload types
    byte type = packet.payloadType;
    // Types 99 and 13 are skipped outright. An encapsulated 127 packet uses its inner type unless
    // that type is 99.
    if (type != 99 && type != 13)
    {
      // account for all optional payload types
      if ((type == 127) && (packet.encapsulated) && packet.inner != null)
      {
        // invalid type
        if (packet.inner.payloadType == 99)
          return;
        type = packet.inner.payloadType;
      }

      // compute the arrival time relative to the media clock
      long arrival = now - Math.round (
          (double)(packet.timestamp) / Constants2.clockRate (type));
      // A lastTransit of 0 means there is no earlier sample, so the first packet only records its
      // arrival.
      if (member.lastTransit == 0) {
        member.lastTransit = arrival;
        return;
      }

      // calculate interarrival
      long d = Math.abs (arrival - member.lastTransit);
      // Jitter then moves 1/16 of the way toward the new difference: from 0 with d = 16, it
      // becomes 1.
      member.lastTransit = arrival;

      // smooth the jitter estimate
      member.jitter += (1.0 / 16.0) * (d - member.jitter);
    }

    return;
  }

  // =================================================================== //
  // private utility methods
  // =================================================================== //

  private void logMessage (String s)
  {
    netAgent.sendToApp (s);
  }

  /**
   * The average moves 1/16 of the way toward the length plus 28, the IPv4 and UDP header bytes.
   * avgPacketSize is an int, so the compound assignment truncates. From 128, a packet of 100 gives
   * 128 + 0/16 = 128, and one of 110 gives 128.625, stored as 128.
   */
  public void smoothPacketSize (int length)
  {
    avgPacketSize += (1.0 / 16.0) *
      ((length + 28) - avgPacketSize);
  }

  /**
   * lookupBandwidth gives bits per second. RTCP gets 5% of that, in octets per second, so 128000
   * becomes 800.
   */
  public void updateBandwidth (int ttl)
  {
    // returns b/sec for session
    bandwidth = lookupBandwidth ();

    // octets/sec for RTCP (5% of session)
    bandwidth = (bandwidth * 0.05) / 8.0;
  }

  /**
   * Returns the next report delay in milliseconds and clears every pending flag, so each call
   * closes a report interval.
   */
  public int computeInterval (int length, Log member)
  {
    // see how long we should wait between reports
    double minInterval = 5.0;
    // The first call halves the 5 s minimum and seeds the average packet size at 128 bytes.
    if (firstRound) {
      minInterval /= 2.0;
      avgPacketSize = 128;
      firstRound = false;
    }

    /**
     * When only a few members are pending, pending members
     * share a quarter of the bandwidth and the others the rest.
     */
    int members = this.memberCount;
    double bandwidth = this.bandwidth;
    // The split applies only when some, but fewer than a quarter, of the members are pending. With
    // 20 members and 3 pending, a pending member shares a quarter of the bandwidth among 3, and
    // the others share three quarters among 17.
    if (pendingCount > 0 &&
        pendingCount < (this.memberCount * 0.25))
    {
      if (member.pending)
      {
        members = pendingCount;
        bandwidth = bandwidth * 0.25;
      }
      else
      {
        members = members - pendingCount;
        bandwidth = bandwidth * 0.75;
      }
    }

    // first adjust the packet size and then compute interval
    smoothPacketSize (length);
    // In seconds: an average of 128 bytes, 10 members and 800 octets/sec give 1.6, which is raised
    // to the minimum. A bandwidth of 0 makes the interval infinite, and the int cast then yields
    // Integer.MAX_VALUE.
    double interval = (avgPacketSize * members) / bandwidth;
    if (interval < minInterval)
      interval = minInterval;

    // reset all member pens
    Enumeration e = this.members.elements ();
    while (e.hasMoreElements ())
      ((Log)e.nextElement ()).pending = false;
    // Cleared only after the split above has used pendingCount.
    pendingCount = 0;

    // randomize interval between 0.5 and 1.5 times its value
    reportInterval = (int)(interval *
      (Math.random () + 0.5) * 1000.0);
    // The stored delay is 0.5 to 1.5 times the interval in ms, so a 5 s interval gives 2500 to
    // 7500.
    return reportInterval;
  }

  public int getInterval ()
  {
    return reportInterval;
  }

  /**
   * Return the session bandwidth for this channel's name,
   * falling back to the TTL based value.
   */
  public int lookupBandwidth ()
  {
    // A null name is looked up from the address and port. An unnamed session, or any exception,
    // falls back to the TTL-based value.
    String name = this.name;
    try {
      if (name == null)
        name = BandwidthManager.getInstance ().findMediaType (
            address, dataPort);
      if (name == null || Constants2.UNNAMED.equals (
          name)) {
        BandwidthManager.getInstance ();
        return BandwidthManager.getBandwidthForCode (ttl);
      }
      return BandwidthManager.getInstance ().getMaxSdpBandwidth (
          name);
    } catch (Exception e) {
      e.printStackTrace ();
      BandwidthManager.getInstance ();
      return BandwidthManager.getBandwidthForCode (ttl);
    }
  }

  // =================================================================== //
  // public control methods
  // =================================================================== //

  /**
   * Stop the scheduler and shut down the network agent.
   */
  public void start ()
  {
    stop ();
    if (netAgent != null)
      netAgent.shutdown ();
  }

  public void stop ()
  {
    if (sleeper != null)
      sleeper.stop ();
    if (controller != null)
      controller.stop ();
    if (rateLimiter != null)
      rateLimiter.stop ();
    if (fallback != null)
      fallback.stop ();
    if (timerHandle != null) {
      SharedTimer.getInstance ().cancel (timerHandle);
      timerHandle = null;
    }
  }

  /**
   * Reset all internal sequencing mechanisms.
   */
  public void reset ()
  {
    // reset subsystems
    if (controller != null)
      controller.clear ();
    if (lossTable != null)
      lossTable.clear ();

    // reset rate state
    bestSsrc = 0;
    bestLoss = -1.0;
    bestDelay = 1000;

    // internal state variables
    memberCount = 1;
    pendingCount = 0;
    bandwidth = 0.0;
    sequence = 0;
    avgPacketSize = 0;
    // The next computeInterval again uses the halved minimum and the 128-byte seed.
    firstRound = true;
  }

  /**
   * Configure this RTCP scheduler for the given port
   * range and TTL.
   * <p>
   * A positive <code>state</code> creates and configures the
   * controller; otherwise a fallback rate limiter is used when
   * congestion control is enabled.
   *
   * @param address	the multicast address
   * @param dataPort	the base data port
   * @param ttl		the assumed TTL for this session
   * @param name	the assumed name for this channel
   * @param state	the state of the channel
   * @param encrypted	set to true if there is encryption
   */
  public void configure (String address, int dataPort,
      int ttl, String name, int state, boolean encrypted)
  {
    // binding information
    this.address = address;
    this.dataPort = dataPort;
    this.ttl = ttl & 0xFF;
    this.name = name;
    this.sendMode = state;
    this.secure = encrypted;
    // Bandwidth is recomputed only after name, address, port and ttl are set, because
    // lookupBandwidth reads them.
    updateBandwidth (ttl);

    // determine the congestion control state
    String property = "mstar." + this.name + ".cc_enable";
    // Only the value true, in any case, enables congestion control. With a null name, the property
    // read is mstar.null.cc_enable.
    if ("true".equalsIgnoreCase (System.getProperty (property)))
      ccEnabled = true;
    else
      ccEnabled = false;

    // set the state and the controller
    if (state > 0) {
      // create the controller if not already defined
      if (controller == null)
        controller = new SelectiveRepeatManager (listener);
      // set the stream identifier and CC mode
      controller.setStreamId (NetControl.ssrc);
      controller.setAimdEnabled (ccEnabled);
      if (ccEnabled) {
        if (rateLimiter == null) {
          rateLimiter = new AimdRateController (
              this.name, 25);
          fallback = null;
        }
        controller.setRateController (rateLimiter);
      }
      else {
        controller.setRateController ((AimdRateController)null);
      }
    }

    else {
      // check for rate limiting occuring
      if (ccEnabled && fallback == null) {
        fallback = new RateFallback (this.name);
        rateLimiter = null;
      }
    }
  }

  /**
   * Activate the RTCP scheduler and start doing what an
   * RTCP scheduler should.
   */
  public void activate ()
  {
    // activate sleep timer
    if (sleeper != null)
      sleeper.start ();

    // if there is a controller, start that
    if (controller != null && sendMode > 0)
      controller.start ();

    // start congestion control if enabled
    if (rateLimiter != null && ccEnabled && sendMode > 0)
      rateLimiter.start2 ();
    // The fallback starts only when sendMode is exactly 0, so a negative mode starts neither
    // limiter nor the controller.
    if (fallback != null && ccEnabled && sendMode == 0)
      fallback.start ();

    // schedule periodic member synchronization
    if (timerHandle == null) {
      // Scheduled only when no handle is held; stop clears the handle so a later activate can
      // schedule again.
      timerHandle = SharedTimer.getInstance ().schedule (
        this, syncToken, timeoutMillis);
    }
  }

  // =================================================================== //
  // private utility methods
  // =================================================================== //

  private String memberTag (String name)
  {
    // Gives member, or member_ followed by the name for a named session; every log line starts
    // with it.
    StringBuffer buf = new StringBuffer ();
    buf.append ("member");
    if (name != null && !Constants2.UNNAMED.equals (name)) {
      buf.append ('_');
      buf.append (name);
    }
    return buf.toString ();
  }

}
