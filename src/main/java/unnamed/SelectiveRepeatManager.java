/*
 * Manages NACK-based retransmission for a session's streams. receivePacket, detectLoss and
 * handleNack record gaps and requests as PendingPacket entries in table, keyed by stream and
 * sequence. The run thread walks table: it sends NACKs for lost packets with exponential back-off,
 * sends repairs after a delay (from sendBuffer for the own stream, from recentBuffer for others),
 * and expires finished entries. sequenceMap holds a two-element sequence array per stream, used to
 * find gaps. wakeFlag, guarded by this object's monitor, cuts the timer's scan or sleep short
 * whenever new entries arrive.
 */
package unnamed;

import java.net.DatagramPacket;

public class SelectiveRepeatManager implements Runnable {
  
  public boolean debug = false;

  /**
   * Finished entries are dropped REQUEST_TIMEOUT_MS after completion, or SHORT_TIMEOUT_MS (300 s)
   * after completion if they were ignored.
   */
  public static final int SHORT_TIMEOUT_MS = 300000;
  public static final int REQUEST_TIMEOUT_MS = 3000;
  public static final int MTU = 1500;
  
  public static final int ACTION_NACK = 0;
  public static final int ACTION_REPAIR = 1;  
  
  public static final int BUFFER_SIZE = 3*2048*1024;
  
  public static LoggerFactory loggerFactory;
  public EventLogger logger;
  
  public KeyedTable2 table;
  public KeyedTable sequenceMap;
  public PacketBuffer sendBuffer, recentBuffer;
  
  public int streamId;
  public boolean wakeFlag;
  public Thread thread;
  public Session session;  

  public boolean aimdEnabled = false;
  public NackSuppressor suppressor;
  public int pendingSeq;
  public AimdRateController rateController;

  public static void setLoggerFactory(LoggerFactory loggerFactory) {
    SelectiveRepeatManager.loggerFactory = loggerFactory;
  }

  public SelectiveRepeatManager(Session session) {
    this.session = session;
    // The send buffer holds BUFFER_SIZE bytes' worth of packets; with an MTU of 1500 that is
    // 6291456/1500 = 4194 slots.
    int bufSize = BUFFER_SIZE/BandwidthManager.getMtu(session.cname);
    sendBuffer = new PacketBuffer(bufSize);
    recentBuffer = new PacketBuffer(2048);
    setWakeFlag(false);
    table = new KeyedTable2();
    sequenceMap = new KeyedTable();
    suppressor = new NackSuppressor();

    String prop = System.getProperty("mstar.srmdebug");
    if(prop != null && prop.indexOf("tty") != -1) {
      debug = true;
    }

    if(loggerFactory != null) {
      this.logger = loggerFactory.createLogger(session.cname);
    }
  }
  
  
  public void run() {
    // The loop ends once stop() clears thread. Each pass records in nextDelta the shortest time
    // until some entry is due.
    while(thread != null) {
      try {
	int i;
	long delta;
	long nextDelta = Long.MAX_VALUE;

	Object[] v = table.values();
	// The scan stops early when wakeFlag is set, so new entries are taken up by a fresh pass.
	for(i = 0; i < v.length && !wakeFlag; i++) {
	  PendingPacket data = (PendingPacket)v[i];
	  if(data.done) {
	    delta = System.currentTimeMillis() - data.timestamp;

	    int delta2 = (data.ignored ? SHORT_TIMEOUT_MS : REQUEST_TIMEOUT_MS);
	    
	    if(delta > delta2) {
	      if(logger != null) {
		logger.log(data.streamId + ":" + data.seq, 8); // timeout
	      }
	      table.remove(data.streamId, data.seq);
	    } else {
	      // The added 1 makes the wait end just after the timeout, not on it.
	      nextDelta = Math.min(delta2 - delta + 1, nextDelta);
	    }
	  } else if(data.nack) {
	    // After 40 NACKs the entry is marked done, so it is dropped REQUEST_TIMEOUT_MS later, and
	    // the session is told through onQuit.
	    if (data.attempts >= 40) {
	      // give up on this packet
	      data.done = true;
	      data.timestamp = System.currentTimeMillis();
 	      if(debug) System.out.println("++SRM QUIT  " + data.streamId + ":" + + data.seq);
 	      if(logger != null) {
 		logger.log(data.streamId + ":" + data.seq, 7); // quit
 	      }
	      if (session != null)
 		session.onQuit(data.streamId, data.seq);
	    } else {
	      int i0 = 4; 
	      // With delay 0.5 and 2 attempts, the next NACK is due round(500*(0.5+4)) = 2250 ms after
	      // the last one.
	      int attempts = (data.attempts > i0 ? i0 : data.attempts);
	      double delay = data.delay;
	      // For streams in the suppressor, AIMD mode leaves out the delay term, so only the
	      // back-off remains.
	      if(aimdEnabled && suppressor.contains(data.streamId)) {
		delay = 0;
	      } 
	      // exponential back-off, capped at 2^4
	      delta = Math.round(500*(delay + Math.pow(2, attempts)))
		- (System.currentTimeMillis() - data.timestamp);

	      if(debug) 
		System.out.println("++SRM NACK, delta = " + delta + "  " + data.streamId + ":" + + data.seq);
	      if(delta <= 0) {
		sendNack(data.streamId, data.seq);
		data.attempts++;
		data.timestamp = System.currentTimeMillis();
		if(logger != null) {
		  logger.log(data.streamId + ":" + data.seq, 3); // NACK sent
		}
		
		// The 50 ms pause spaces out consecutive sends within one pass.
		try { Thread.sleep(50); } catch (Exception e) {}
	      } else {
		nextDelta = Math.min(delta, nextDelta);
	      }
	    }
	  } else {
	    // Entries that are neither done nor nack come from NACKs by others; the repair is due
	    // round(delay*500) ms after the entry's timestamp.
	    delta = Math.round(data.delay*500) - (System.currentTimeMillis() - data.timestamp);
	    if(debug) 
	      System.out.println("++SRM repair, delta = " + delta + " seq = "+data.seq);
	    if(delta <= 0) {
	      sendRepair(data.streamId, data.seq);

	      // Marking the entry done stops further repairs; handleNack clears done again if another
	      // NACK for it arrives.
	      data.done = true;
	      data.timestamp = System.currentTimeMillis();
	      if(logger != null) {
		logger.log(data.streamId + ":" + data.seq, 4); // repair sent
	      }

	      try { Thread.sleep(50); } catch (Exception e) {}
	    } else {
	      nextDelta = Math.min(delta, nextDelta);
	    }
	  }
	}
	
	synchronized(this) {
	  if(!wakeFlag) {
	    if(debug) System.currentTimeMillis();

	    long howMuchToSleep = nextDelta;
	    // The timer sleeps until the earliest due entry but never more than 2000 ms, and does not
	    // wait at all when something is already due.
	    int ict = 2000;
	    if (howMuchToSleep > ict)
	      howMuchToSleep = ict;

	    try {
	      if(howMuchToSleep > 0) wait(howMuchToSleep);
	    } catch (Exception e) { 
	      System.err.println("SRM.wait trouble " + e);
	    }
	    if(debug) System.currentTimeMillis();
	  }
	  // The flag is cleared under the monitor after the wait, so a wake during the scan or the
	  // wait is used up exactly here.
	  setWakeFlag(false);
	}
      } catch (Exception e) {
	e.printStackTrace();
      }
    }
  }
  
  public synchronized void setWakeFlag(boolean wake) {
    wakeFlag = wake;
    notifyAll();
  }

  public void setStreamId(int streamId) {
    this.streamId = streamId;
  }

  /**
   * If s1 is the own stream, s0 leaves the suppressor. If s0 is the own stream, s1 becomes
   * pendingSeq, which handleNack compares with a NACK's origin. Otherwise s0 joins the suppressor.
   */
  public void noteSequence(int s0, int s1) {
    if (s1 == streamId)
      suppressor.remove(s0);
    else
      if (s0 == streamId)
	pendingSeq = s1;
      else
	suppressor.add(s0);
  }

  public void setRateController(AimdRateController rateController) {
    this.rateController = rateController;
  }

  public void setAimdEnabled(boolean enabled) {
    aimdEnabled = enabled;
  }


  public void handleAction(int type, int strm, short seq, int origin) {
    switch(type) {
    case ACTION_NACK:
      handleNack(strm, seq, origin);
      break;
    case ACTION_REPAIR:
      detectLoss(strm, seq);
      break;
    }
  }

  /**
   * A stream seen for the first time gets one random sequence in both slots.
   */
  public synchronized short getFirstSeq(int strm) {
    short[] s = (short[])sequenceMap.get(strm);
    
    if(s==null){
      s = new short[2];
      s[0]=s[1]=NetUtil3.randomShort();
      sequenceMap.put(strm, s);
    }
    
    return s[0];
  }

  public synchronized void setLastSeq(int strm, short seq) {
    short[] s = (short[])sequenceMap.get(strm);      
    if(s==null){
      s = new short[2];
      s[0]=s[1]=seq;
      sequenceMap.put(strm, s);
    }
    s[1]=seq;
  }

  /**
   * Called for repair actions. s[1] moves forward to seq only if seq is more recent.
   */
  public synchronized void detectLoss(int strm, short seq) {
    short[] s = (short[])sequenceMap.get(strm);
      
    if(s==null) {
      s = new short[2];
      s[0]=s[1]=seq;
      sequenceMap.put(strm, s);
    }
    
    short os = s[1];
    if (NetUtil3.isRecentShort(s[1], seq))
      s[1]=seq;
    
    // tspan is the smaller of unsignedShortDiff from s[0] and from the old s[1], and marking ends
    // at the new s[1]; with s[1]=15 and tspan 3, sequences 13, 14 and 15 are marked.
    long tspan = NetUtil3.unsignedShortDiff(s[0], s[1]);
    
    if (tspan < 3000) {      
      tspan = Math.min(tspan, NetUtil3.unsignedShortDiff(os, s[1]));
      if (tspan > 0)
	markLostRange(strm, (short)(s[1] - tspan + 1), tspan);
    }
  }
  
  public synchronized void storeSentPacket(int strm, short seq, DatagramPacket packet) {
    if (strm == streamId) {
      sendBuffer.store(strm, seq, packet);
      short[] s = (short[])sequenceMap.get(strm);
      if(s==null) {
	s = new short[2];
	s[1]=s[0]=(short)0;
	sequenceMap.put(strm, s);
      }
      s[0]=seq;
    }
  }
  
  /** Updates state for a just received packet with the given stream
   *  and sequence number.
   * 
   *@return -1 for new, 0 for repair, 1 for duplicate, 2 for ignored
   */
  public synchronized int receivePacket(int strm, short seq, DatagramPacket packet) {
    int rv = -1;
    
    // For the own stream, a packet already in sendBuffer is counted as retransmitted bytes;
    // otherwise it is stored as sent.
    if (strm == streamId) {
      Object dg = sendBuffer.get(strm, seq);
      
      if(dg == null) {
	storeSentPacket(strm, seq, packet);
      } else 
	countRetransmitBytes(strm, packet);
    } else {
      // Removing and then storing keeps the packet buffered, and a non-null removed entry shows it
      // was already received.
      Object dg = recentBuffer.remove(strm, seq);
      
      recentBuffer.store(strm, seq, packet);

      // check recent buffer to see duplicates
      if(dg != null) {
	rv = 1; //duplicate
	if(debug) 
	  System.out.println ("  ++ SRM duplicate1 "+ strm+":"+seq);
      } else {
	short[] s = (short[])sequenceMap.get(strm);
      
	short[] s0 = {seq,seq};
	if(s==null) {
	  s=s0;
	  sequenceMap.put(strm, s);
	}
      
	short os = s[0];
	if (NetUtil3.isRecentShort(s[0], seq))
	  s[0]=s0[0];

	// s[0] holds the highest sequence received; if unsignedShortDiff gives 4, tspan is 3 and os+1
	// to os+3 are marked lost. An older seq leaves s[0] unchanged, so tspan is -1 and nothing is
	// marked.
	long tspan = NetUtil3.unsignedShortDiff(os, s[0])-1;
      
	if(tspan>0 && tspan < 3000) {
	  markLostRange(strm, (short)(os + 1), tspan);
	}
      }
    }

    // Packets with an entry in table decide the result from that entry; any other packet returns
    // the value found above.
    PendingPacket data = (PendingPacket)table.get(strm, seq);
    
    if(debug) System.out.print("Got packet " + strm + ":" + seq);

    if(data == null) {
      if(debug) System.out.println(" unknown");
      return rv;
    } 

    if(data.done) {
      if(data.ignored) {
	if(debug) System.out.println(" ignore (SRM req ignored " + strm + ":" + seq + ")");
	return 2; //ignored packet
      } else {
	if(debug) System.out.println(" ignore (SRM duplicate2 " + strm + ":" + seq + ")");
	return 1; //duplicate
      }
    }
    
    data.timestamp = System.currentTimeMillis();
    data.done = true;

    if(logger != null) {
      logger.log(data.streamId + ":" + data.seq, 5); // repair received
    }

    if(debug) System.out.println(" repair");
    // Marking done also cancels this member's own pending repair, because run repairs only entries
    // that are not done; arriving data for a request-only entry therefore counts as a duplicate.
    if(data.nack)
      rv = 0;
    else {
      if(debug) System.out.println("  ++ SRM duplicate3 " + strm + ":" + seq);
      rv = 1;
    }
    return rv;
  }
  
  
  /**
   * Adds a NACK entry for each sequence in the range that has no entry yet, waking the timer. seq0
   * + i is cast to short, so a range can wrap past 32767.
   */
  public synchronized void markLostRange(final int strm, short seq0, long l) {

    if(debug) System.out.println("Lost packets: " + strm + ":" +  seq0
				 + " - " + l);
    // Ranges longer than 3000 are dropped whole.
    if (l > 3000)
      return;

    for(int i = 0; i < l; i++) {
      int ia = seq0 + i;
      short seq = (short)ia;
      
      if(table.get(strm, seq) == null) {
	PendingPacket data = new PendingPacket();
	data.attempts = 0;
	data.done = false;
	data.nack = true;
	data.timestamp = System.currentTimeMillis();
	data.streamId=strm;
	data.seq = seq;
	table.put(strm,seq,data);
	setWakeFlag(true);
	if(logger != null) {
	  logger.log(strm + ":" +  seq, 0); // loss detected
	}
      }
    }
  }

  /**
   * The session can veto the range. New entries start done and ignored, so receivePacket returns 2
   * for them and they expire after SHORT_TIMEOUT_MS; existing entries are left unchanged.
   */
  public synchronized boolean ignoreRange(final int seq0, int l, int time_ms_unused, int strm) {

    if (session != null && !session.allowIgnore(seq0, l, time_ms_unused, strm))
      return false;

    if(debug) System.out.println("Set ignore: " + strm + ":" + seq0 + " - " + l );

    for(int i = 0; i < l; i++) {
      int ia = seq0 + i;
      short seq = (short)ia;
      
      if(table.get(strm, seq) == null) {
	PendingPacket data = new PendingPacket();
	data.attempts = 0;
	data.done = true;
	data.ignored = true;
	data.nack = false;
	data.timestamp = System.currentTimeMillis();
	data.streamId=strm;
	data.seq = seq;
	table.put(strm,seq,data);
	setWakeFlag(true);
	if(logger != null) {
	  logger.log(strm + ":" + seq, 6); // ignored
	}
      }
    }

    return true;
  }
  
  public synchronized void handleNack(int strm, short seq, int origin) {
    if(debug) System.out.println("NACK " + strm + ":" +  seq);
    PendingPacket p = (PendingPacket)table.get(strm, seq);
    // A NACK for a packet with no entry schedules a repair only if the packet is still buffered.
    // For the own stream with AIMD enabled, a NACK whose origin equals pendingSeq also reports
    // loss to the rate controller.
    if(p == null) {
      DatagramPacket d;
      if (strm != streamId)
	d = (DatagramPacket)recentBuffer.get(strm, seq);
      else {
	d = (DatagramPacket)sendBuffer.get(strm, seq);
	if (d != null && aimdEnabled) {
	  if (origin == pendingSeq) {
	    rateController.onLoss();
	  }
	}
      }
      if (d == null) return;
      
      p = new PendingPacket();
      p.attempts = 0;
      p.timestamp = System.currentTimeMillis();
      p.done = false;
      p.nack = false; 
      // nack is set to true only for packets seen as possibly lost, see markLostRange
      p.streamId=strm;
      p.seq = seq;
      table.put(strm,seq,p);
      setWakeFlag(true);
      if(logger != null) {
	logger.log(strm + ":" + seq, 1); // NACK received
      }
    } else { // p != null      
      // Another member asked for a packet this member has also lost: raising attempts and
      // resetting the timestamp lengthens and restarts this member's own back-off.
      if(p.nack) {
	if(!p.done) {
	  if(debug) System.out.println("Suppression of NACK");
	  if(logger != null) {
	    logger.log(strm + ":" +  seq, 2); // NACK suppressed
	  }
	}
	
	p.attempts++;
	p.timestamp = System.currentTimeMillis(); 
      } else { 
	// A repair already sent is armed again by a new NACK.
	if(p.done) {
	p.done = false;
	p.timestamp = System.currentTimeMillis();
	}
      }
    }
  }
  
  public void sendNack(int strm, short seq) {
    DatagramPacket p = PacketBuffer2.createNackPacket(streamId, strm, seq);
    session.sendNack(p, Integer.MIN_VALUE);
  }
  
  /**
   * Bytes are counted for own packets, or for all packets if the session counts everything. Own
   * repairs also call onAck on the rate controller, and any exception is dropped.
   */
  public void sendRepair(int strm, short seq) {
    DatagramPacket p;
    boolean own = (strm == streamId);

    if(own) 
      p = (DatagramPacket)sendBuffer.get(strm, seq);
    else
      p = (DatagramPacket)recentBuffer.get(strm, seq);

    try {
      if(p != null) {
	if (session.countAllBytes || own)
	  countRetransmitBytes(strm, p);
	session.sendRepair(p, Integer.MIN_VALUE);
	if (own && rateController != null)
	  rateController.onAck();
      }
    } catch (Exception e) {}
  }

  /**
   * Adds each packet's length minus 12 to the stream's log, if that stream has one.
   */
  private void countRetransmitBytes(int streamId, DatagramPacket p) {
    Log packetLog = ((Log)session.logs.get(new Integer(streamId)));
    if(packetLog != null) {
      packetLog.bytes += p.getLength() - 12;
    }
  }
  
  /**
   * Drops every table entry and every buffered recent packet of stream g, then sets both sequence
   * slots to seq0.
   */
  synchronized public void resetMember(int g, short seq0) {
    setWakeFlag(true);
    
    Object kv[] = table.values();
    for(int i = 0; i < kv.length; i++)
      if(kv[i] != null && ((PendingPacket)kv[i]).streamId == g) 
	table.remove(((PendingPacket)kv[i]).streamId, ((PendingPacket)kv[i]).seq);
    
    // keys() is read as flat pairs of stream and sequence, hence the step of 2.
    int ckv[] = recentBuffer.keys();
    for(int i = 0; i + 1 < ckv.length; i+= 2) {
      if(ckv[i] == g)
	recentBuffer.remove(ckv[i], ckv[i + 1]);
    }
    
    short[] s = (short[])sequenceMap.get(g);
      
    if(s != null) {
      s[0]=seq0;
      s[1]=seq0;
    } else
      System.err.println("SRM reset of non-existing member ("+g+")!");
  }
  
  /**
   * Clearing thread ends run after its current pass; the wake keeps it from sleeping first.
   */
  public void stop() {
    this.thread = null;
    setWakeFlag(true);
  }
  
  public void clear() {
    if(table != null)
      table.clear();
    
    if(sequenceMap != null)
      sequenceMap.clear();
    
    if(sendBuffer != null)
      sendBuffer.clear();
    
    if(recentBuffer != null)
      recentBuffer.clear();
    if(suppressor != null)
      suppressor.clear();
  }
  
  /**
   * Does nothing while a thread is set, so repeated calls start only one timer.
   */
  public void start() {
    if(thread != null) {
      return;
    }
    
    thread = ThreadUtil.createThread(this);
    thread.setName("mStar - SRM - " + session.cname);
    thread.start();
  }
}
