package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Plays a VCR (recorded stream) from file<br>.
 * This class schedules outgoing RTP packets and reads the VCR file.
 */
public class VcrPlayer implements Runnable, EventHandler, RecorderControl
{
	/**
	 * Shared by every player instance and handed to each Connection, so all receivers synchronize
	 * on the same monitor.
	 */
	private final static Object lock=new Object();

	/** Last time any activity was seen */
	public long lastActivityTime;

	/** Socket to use for packet transmission */
	public RtpSession channel;

	public int streamPort;

	/** Stream id derived from the player name */
	public int streamId;

	/** (Archived) Data file */
	public RandomAccessFile dataFile;

	/** Playthread. Can be null! */
	public Thread playThread=null;

	/** Running flag */
	public boolean running=true;

	/** Recording to play */
	public PlaybackSettings recording;

	/** Session setup and control */
	public PlaybackSession timeline;

	/** (Archived) Index file */
	public FileIndex indexFile;

	/** Name of this player */
	public String name;

	/** Header read from the start of the recording file */
	public DataHeader dataHeader;

	/** Set when a cipher specification is given */
	private boolean cipherEnabled=false;

	/** Cipher specification set for playback */
	private CipherSpec cipher;

	/** Log pointer */
	public Log log;

	/** Offset in file at which play will start */
	public long startOffset=0;

	public long mediaStartTime=0;

	/** Offset in file at which play will stop */
	public long endOffset=0;

	public long bufferedTime=0;

	/** Media time of the last packet found when scanning the file */
	public long currentTime=0;

	/** Current seek target */
	public long seekTarget=0;

	/** If true, a seek starts at the first packet after the target time */
	public boolean seekExact;

	/** Lock for pause/resume waits */
	public final Object waitLock=new Object();

	/** Waiting for something - start, resume */
	public boolean paused;

	/** Lock object for internal state <code>seeking</code> */
	public final Object stateLock=new Object();

	/** Waiting for seek to be executed */
	public boolean seeking;

	/** Own SSRC, left untranslated */
	public int ownSsrc;


	/** Decrypts encrypted media */
	public Cipher2 decryptor;

	/** For receiving Commands */
	public Connection receiver;

	/** Replay RTCP - reports */
	public PacketBuffer2 rtcpBuilder;

	/** RTCP report carrying the own SSRC */
	public RtcpPacket report;

	/** Map of SSRC numbers to next sequence number */
	public Hashtable sequenceCounters;

	/** Title of the application for logging */
	public String title="unknown";

	/**
	 * Constructor of the play thread<br>
	 */
	public VcrPlayer(PlaybackSession timeline, RtpSession channel, PlaybackSettings recording, String name) throws IOException, IllegalArgumentException
	{
		this.timeline=timeline;
		this.channel=channel;
		this.name=name;
		streamId=Constants2.getStreamType(name);
		ownSsrc=channel.ssrc;
		log=channel.logger;
		Vector channels=NetControl.getSessions();
		if (channels.size()>0)
		{
			RtpSession a=(RtpSession)channels.firstElement();
			title=a.logger.displayName;
		}
		log.setSdes(2, "VCR play ("+title+")");
		channel.setReceiving(true);
		if (channel.destination.isMulticastAddress())
		{
			channel.setMulticast(true);
		}
		openRecording(recording);
	}

	private void openRecording(PlaybackSettings recording) throws IOException
	{
		this.recording=recording;
		// The recording is read-only; the data file is the recording name plus ".rtp", and the
		// index uses the same name plus ".idx".
		dataFile=new RandomAccessFile(recording.fileName+".rtp", "r");
		dataHeader=new DataHeader();
		if (dataHeader.read(dataFile)==-1)
		{
			dataFile.close();
			throw new IOException(name+"-Play: Error reading datafile");
		}
		// Packets start right after the header, so seeks are never allowed to land before this
		// offset.
		startOffset=dataFile.getFilePointer();

		indexFile=new FileIndex(recording.fileName+".idx");
		// scanFile needs startOffset and indexFile to be set up first.
		scanFile();
		// The port is kept within 16..255: a negative value becomes 16, a value above 255 becomes
		// 255, and 0..255 stay as they are.
		recording.port=recording.port<0?16:recording.port;
		recording.port=recording.port>255?255:recording.port;

		receiver=new Connection(this, lock, channel.socket);
		recording.vcrId.registerStream(name, recording.fileName, channel.getId(), channel.port, recording.port);

		rtcpBuilder=new PacketBuffer2(null, ownSsrc);
		rtcpBuilder.setDestination(channel.destination, channel.port);
		sequenceCounters=new Hashtable();
		report=new RtcpPacket();
		report.ssrc=ownSsrc;
		lastActivityTime=System.currentTimeMillis();
		if (recording.transport!=null)
		{
			try
			{
				decryptor=CipherFactory.create(recording.transport);
				decryptor.init(202);
			}
			catch (Exception e)
			{
				System.err.println("Error setting up encryption! <"+e+">");
				receiver.close();
				dataFile.close();
				throw new IOException(name+"-Play: Error setting up encryption <"+e+">");
			}
		}
	}
	
	/**
	 * Start the actual playback<br>
	 */
	public void start()
	{

		// A configured recording starts paused, so the thread waits for resume() or a seek;
		// otherwise it plays at once.
		if (recording.configured)
			pause();
		channel.setSending(true);
		// Only one play thread is ever created, so calling start() again does not add a reader.
		if (playThread==null)
		{
			playThread=ThreadUtil.createThread(this, "mStar - Play vcr for "+name);
			playThread.start();
		}
	}

	/**
	 * Media time of the last packet found when scanning the file<br>
	 * @return time of the last packet in the recording
	 */
	public long getCurrentTime()
	{
		return currentTime;
	}

	/**
	 * Look to seek last data packet and calculate aproximate length of recording<br>
	 */
	public void scanFile()
	{
		// Scanning starts at the second-last index entry and falls back to the first packet when
		// the index returns 0.
		long pos=indexFile.getSecondLast();
		if (pos==0L)
		{
			pos=startOffset;
		}
		currentTime=0;
		byte[] buf=new byte[PacketHeader.getSize()];
		PacketHeader header=new PacketHeader();
		try
		{
			try
			{
				while (true)
				{
					dataFile.seek(pos);
					if (dataFile.read(buf, 0, PacketHeader.getSize())==-1)
					{
						break;
					}
					header.readFrom(buf, 0);
					if (header.timeDelta<currentTime)
					{
						// Time went backwards, stop scanning
						break;
					}
					pos+=header.length+PacketHeader.getSize();
					// Lengths above the 8192-byte play buffer end the scan.
					if (header.length>8192)
					{
						break;
					}
					currentTime=header.timeDelta;
				}
			}
			catch (EOFException eof)
			{ /* We know this */
			}
			dataFile.seek(startOffset);
			// endOffset is the index of the last byte, not the file length.
			endOffset=dataFile.length()-1;
		}
		catch (Exception e)
		{
			System.err.println(name+"-Play: Error getting length <"+e+">");
		}
	}

	/**
	 * Pause playback,  run() reacts on paused state<br>
	 */
	public void pause()
	{
		synchronized (waitLock)
		{
			paused=true;
			log.setSdes(2, "VCR play ("+title+")");
		}
		channel.setSending(false);
	}

	/**
	 * Resume playback if paused, run() reacts on paused state<br>
	 */
	public void resume()
	{
		synchronized (waitLock)
		{
			paused=false;
			log.setSdes(2, "VCR PLAY ("+title+")");
			waitLock.notifyAll();
		}
		channel.setSending(true);
	}

	/**
	 * Rewind and pause the stream<br>
	 */
	public void rewind()
	{
		synchronized (waitLock)
		{
			// waitLock is reentrant, so pause() and the seek's notify can run while it is held
			// here.
			requestSeek(0, false);
			pause();
		}
	}

	/**
	 * EventHandler interface method<br>
	 * Records the time of the latest activity<br>
	 */
	public Object handleEvent(final Object source, final Object value)
	{
		lastActivityTime=System.currentTimeMillis();
		if (recording.enabled)
		{
			System.out.print("r");
			System.out.flush();
		}
		return null;
	}

	/**
	 * Stop playback, close stream<br>
	 */
	public void stop()
	{
		// The flag is cleared before notifying, so every wait loop in run() sees it and exits. The
		// join waits at most 10 s.
		running=false;
		synchronized (waitLock)
		{
			waitLock.notifyAll();
		}
		if (playThread!=null)
		{
			try
			{
				playThread.join(10000);
			}
			catch (Exception e)
			{
			}
			playThread=null;
		}
		receiver.close();
		// End packets have to go out before the channel is closed below.
		sendEndOfPlayback();
		channel.close();
		try
		{
			dataFile.close();
		}
		catch (Exception e)
		{
			System.err.println(name+"Play: Error closing datafile <"+e+">");
		}
		indexFile.clear();
	}

	/**
	 * Send "End of playback" packets for the streams seen recently<br>
	 */
	private void sendEndOfPlayback()
	{
		long timeNow=System.currentTimeMillis();
		SourceStats[] list=timeline.getStreams();
		// Each end packet carries at most 31 ids. For example, 70 recent streams give packets of
		// 31, 31 and 8 ids.
		int[] idList=new int[31];
		int idIndex=0;
		for (int i=0; i<list.length; i++)
		{
			// Only streams whose time under this player's name is within the last 120000 ms (two
			// minutes) are counted.
			if (timeNow-list[i].getTime(name)<120000)
			{
				idList[idIndex]=list[i].getId();
				if (++idIndex==idList.length)
				{
					DatagramPacket pkt=PacketBuffer2.buildEndPacket(idList, "End of playback");
					channel.sendPacket(pkt, Integer.MIN_VALUE);
					idIndex=0;
				}
			}
		}
		if (idIndex>0)
		{
			int[] tmp=new int[idIndex];
			System.arraycopy(idList, 0, tmp, 0, idIndex);
			DatagramPacket pkt=PacketBuffer2.buildEndPacket(tmp, "End of playback");
			channel.sendPacket(pkt, Integer.MIN_VALUE);
		}
	}

	/**
	 * Seek to a new time in the recorded stream<br>
	 * Unless the seek is exact, moves back to the packet before the new time<br>
	 * @param oldTime Not used
	 * @param newTime New time to seek to
	 * @return The new time, not less than zero
	 */
	public long computeSeekOffset(long oldTime, long newTime)
	{
		PacketHeader header=new PacketHeader();
		int headerSize=PacketHeader.getSize();
		byte[] buf=new byte[headerSize];

		// Negative times are clamped to 0, and that clamped value is returned.
		if (newTime<0)
		{
			newTime=0;
		}
		long last;
		long start=indexFile.findPrev(newTime);
		long end=indexFile.findNext(newTime);

		// A result of -1 means there is no index entry, so the search falls back to the whole
		// packet range.
		if (start==-1)
		{
			start=startOffset;
		}
		if (end==-1)
		{
			end=endOffset;
		}
		last=start;
		long offset=start;
		try
		{
			// The loop walks packet by packet, moving each step by the payload length plus the
			// header size.
			for (; offset<end; offset+=header.length+headerSize)
			{
				dataFile.seek(offset);
				dataFile.read(buf, 0, headerSize);
				header.readFrom(buf, 0);
				if (header.timeDelta>newTime)
				{
					if (!seekExact)
					{
						// With packets at times 0, 40 and 80 and a target of 50, a non-exact seek
						// lands on the packet at 40 and an exact seek lands on the packet at 80.
						offset=last; // Rewind to the previous packet
					}
					break;
				}
				last=offset;
			}
		}
		catch (Exception e)
		{
			System.err.println(name+"-Play: Error calculating new offset in seek <"+e+">");
		}
		// The offset is never placed inside the file header.
		if (offset<startOffset)
		{
			offset=startOffset;
		}
		try
		{
			dataFile.seek(offset);
		}
		catch (Exception e)
		{
			System.err.println(name+"-Play: Error seeking to new offset <"+e+">");
		}
		// This returns the requested time, not the time of the packet that was found.
		return newTime;
	}

	/**
	 * Request a seek, which the play loop carries out<br>
	 * @param time New time to seek in the recoding
	 * @param exact If true, playback starts at the first packet after the time instead of the one before
	 */
	public void requestSeek(long time, boolean exact)
	{
		// The order is stateLock first and waitLock second; the notify wakes the play loop from a
		// pause or a timed wait.
		synchronized (stateLock)
		{
			setSeeking(true);
			seekExact=exact;
			seekTarget=time;
		}
		synchronized (waitLock)
		{
			waitLock.notifyAll();
		}
	}

	/**
	 * Test if seeking is active<br>
	 */
	public boolean isSeeking()
	{
		synchronized (stateLock)
		{
			return seeking;
		}
	}

	/**
	 * Do whatever is needed to set the seek state<br>
	 */
	public void setSeeking(boolean state)
	{
		synchronized (stateLock)
		{
			seeking=state;
		}
	}

	/**
	 * The main play loop reads data from a file and possibly sends it to the media socket<br>
	 */
	public void run()
	{
		int len=8192;
		byte[] buf=new byte[len];
		long delta=0;
		long now=-1;
		long oldTime=-1;
		long targetTime=0;
		long hdrTime=0;
		PacketHeader header=new PacketHeader();

		synchronized (waitLock)
		{
			// Before the first packet, the thread waits until a seek is requested, playback is
			// unpaused, or the player is stopped.
			while (!isSeeking()&&paused&&running)
			{
				try
				{
					waitLock.wait();
				}
				catch (InterruptedException ie)
				{
				}
			}
		}
		while (running)
		{
			boolean valid=false;
			try
			{
				try
				{
					// Handle any pending seek requests
					long seekTime=-1;
					// Requests are checked and cleared under stateLock, so one that arrives during
					// computeSeekOffset is handled on the next pass. onSeekDone then reports only
					// the last target.
					while (true)
					{
						synchronized (stateLock)
						{
							if (!isSeeking())
							{
								break;
							}
							setSeeking(false);
							seekTime=seekTarget;
						}
						now=computeSeekOffset(now, seekTime);
					}
					// seekTime is -1 when there is no seeking at hand
					if (seekTime!=-1)
					{
						timeline.onSeekDone(seekTime);
					}
					int res=dataFile.read(buf, 0, PacketHeader.getSize());
					if (res==-1)
					{
						throw new EOFException();
					}
					header.readFrom(buf, 0);
					long prev=now;
					hdrTime=header.timeDelta;
					if (header.length>8192||header.length<=0)
					{
						// Invalid length: skip 20 seconds ahead
						System.err.println(name+"-Play: Warning, invalid length "+header.length+" current time "+now);
						// The skip is counted from the last timeline position, not from the bad
						// header's time.
						requestSeek(prev+20000, true);
						continue; // Skip the current packet
					}
					if (dataFile.read(buf, 0, header.length)==-1)
					{
						throw new EOFException();
					}
					valid=true;
				}
				catch (EOFException eof)
				{
					// At end of file, playback pauses and the position is set to the scanned end
					// time. The wait below then blocks until a resume or a seek.
					pause();
					timeline.checkEof();
					now=currentTime;
					if (recording.enabled)
					{
						System.out.println(name+"-Play: End of file");
					}
				}
				catch (Exception e)
				{
					System.err.println(name+"-Play: Error reading file <"+e+">");
					e.printStackTrace();
				}

				synchronized (waitLock)
				{
					targetTime=timeline.getPosition();
					// The thread waits while paused or until the timeline reaches the packet time.
					// A packet is sent when it is at most 10 time units early.
					while (!isSeeking()&&running&&(paused||targetTime<hdrTime))
					{
						try
						{
							if (paused)
							{
								waitLock.wait();
							}
							else
							{
								long pause=hdrTime-targetTime;
								if (pause>0)
								{
									waitLock.wait(pause);
								}
							}
						}
						catch (Exception e)
						{
							System.err.println(name+"-Play: Error in wait <"+e+">");
						}
						targetTime=timeline.getPosition();
						if (hdrTime-targetTime<=10)
						{
							break;
						}
					}
					// A pending seek or a stop drops the packet that was just read.
					if (!isSeeking()&&running&&valid)
					{
						// Flagged entries update the timeline and are not sent
						if ((header.channel&0x80)!=0)
						{
							timeline.seekTo(header.timeDelta, true);
							continue;
						}
					}
					else
					{
						continue;
					}
				}
				now=targetTime;
				sendPacket(decrypt(buf, header), header);
			}
			catch (Throwable e)
			{
				System.err.println(name+"-Play: Error in run. <"+e+">");
			}
		}
	}

	/**
	 * Sequence number for a stream<br>
	 * 
	 * @param ssrc
	 *            SSRC of the stream
	 * @param generate
	 *            If true, next sequence number to use is generated, otherwise the old sequence number is returned
	 */
	public short nextSequence(int ssrc, boolean generate)
	{
		// Counters are stored as short[1] so they can be incremented in place. A new SSRC starts
		// at a random value, and the counter wraps from 32767 to -32768.
		Integer num=new Integer(ssrc);
		short[] counter=(short[])sequenceCounters.get(num);
		if (counter==null) // New stream
		{
			counter=new short[1];
			counter[0]=NetUtil3.randomShort();
			sequenceCounters.put(num, counter);
		}
		if (generate)
		{
			counter[0]++;
		}
		return counter[0];
	}

	/**
	 * Translate the SSRC at the given position in the buffer in place<br>
	 */
	public int remapSsrc(byte[] buf, int position)
	{
		int ssrc=DataUtil.readInt(buf, position);
		if (ssrc!=ownSsrc)
		{
			ssrc=mapSsrc(ssrc);
			DataUtil.writeInt(ssrc, buf, position);
		}
		return ssrc;
	}

	/**
	 * Translate SSRC to stream ID<br>
	 */
	public int mapSsrc(int id)
	{
		if (id!=ownSsrc)
		{
			SourceStats stats=timeline.getStream(id);
			if (stats!=null)
			{
				stats.setTime(name, System.currentTimeMillis());
				return stats.getId();
			}
		}
		return id;
	}

	/**
	 * Release an SSRC from use<br>
	 */
	public void releaseSsrc(int id)
	{
		if (id!=ownSsrc)
		{
			SourceStats stats=timeline.getStream(id);
			if (stats!=null)
			{
				stats.setTime(name, 0);
			}
		}
	}

	/**
	 * Translate all RTP send's<br>
	 * SSRC is translated and a new sequence number is set<br>
	 * @param buf RTP packet data
	 * @param length Length of the buffer
	 */
	public synchronized void sendRtp(byte[] buf, int length)
	{
		// Re-set SSRC and sequence number
		short seq=nextSequence(remapSsrc(buf, 8), true);
		DataUtil.writeShort(seq, buf, 2);
		if (streamId>0)
		{
			byte[] tmp=new byte[length];
			System.arraycopy(buf, 0, tmp, 0, length);
			buf=tmp;
		}

		DatagramPacket pkt=new DatagramPacket(buf, length);
		channel.sendPacketTo(pkt, -1, Integer.MIN_VALUE);
	}

	/**
	 * Translate all RTCP send's<br>
	 * SSRCs are translated and the current sequence number is written into type 205 packets<br>
	 * @param buf RTCP packet data
	 * @param length Length of the buffer
	 */
	public synchronized void sendRtcp(byte[] buf, int length)
	{
		// The input length must not exceed 2048 bytes. translateRtcp rewrites the copy and may
		// return a different length.
		byte[] tmp=new byte[2048];
		System.arraycopy(buf, 0, tmp, 0, length);
		length=translateRtcp(tmp, length);
		// This uses the current sequence number of the first packet's SSRC (bytes 4-7) without
		// advancing it.
		remapRtcpBlocks(tmp, length, 0, nextSequence(DataUtil.readInt(tmp, 4), false));
		DatagramPacket pkt=new DatagramPacket(tmp, length);
		channel.sendPacket(pkt, Integer.MIN_VALUE);
	}

	/**
	 * Translate all RTCP packets in a compound packet<br>
	 * All SSRC's are translated unless the packet carries the own SSRC<br>
	 * @param buf RTCP packet data
	 * @param length Length of the buffer
	 */
	public int translateRtcp(byte[] buf, int length)
	{
		RtcpPacket rtcp=new RtcpPacket();
		rtcp.parse(buf, length, 0);
		// Packets carrying the own SSRC are passed on unchanged.
		if (rtcp.ssrc==ownSsrc)
		{
			return length; // Packet carries the own SSRC
		}
		// Map all the fields that carry an SSRC
		RtcpPacket current=rtcp;
		while (current!=null)
		{
			switch (current.packetType)
			{
			// Sender reports (200) deliberately fall through to receiver reports (201), because
			// both carry a sender SSRC and report blocks.
			case RtcpPacket.RTCP_SR:
				current.senderInfo.ssrc=mapSsrc(current.senderInfo.ssrc);
			case RtcpPacket.RTCP_RR:
				current.ssrc=mapSsrc(current.ssrc);
				ReceiverReport rr=current.receiverReports;
				for (int i=0; i<current.count; i++)
				{
					rr.ssrc=mapSsrc(rr.ssrc);
					rr=rr.nextReport;
				}
				break;
			case RtcpPacket.RTCP_SDES:
				SdesChunk sdes=current.sdesChunks;
				for (int i=0; i<current.count; i++)
				{
					sdes.ssrc=mapSsrc(sdes.ssrc);
					sdes=sdes.next;
				}
				break;
			case RtcpPacket.RTCP_BYE:
				for (int i=0; i<current.count; i++)
				{
					int bye=current.byePacket.ssrcs[i];
					current.byePacket.ssrcs[i]=mapSsrc(bye);
					// Releasing the original SSRC sets its time to 0, so sendEndOfPlayback no
					// longer counts that stream as recent.
					releaseSsrc(bye);
				}
				break;
			case RtcpPacket.RTCP_APP:
				current.appPacket.ssrc=mapSsrc(current.appPacket.ssrc);
				current.ssrc=mapSsrc(current.ssrc);
				break;
			case RtcpPacket.RTCP_RTPFB:
				ControlCommand cmd=current.srmItems;
				for (int i=0; i<current.count; i++)
				{
					cmd.ssrc=mapSsrc(cmd.ssrc);
					cmd=cmd.next;
				}
				break;
			default:
				if (recording.enabled)
				{
					System.out.println("Unhandled RTCP packet type: "+current.packetType);
				}
				break;
			}
			current=current.nextPacket;
		}
		// All SSRC's now translated, re-construct report packet
		return rtcp.write(buf, 0);
	}

	/**
	 * Send a packet as RTCP or RTP according to its header<br>
	 */
	public void sendPacket(byte[] buf, PacketHeader header)
	{
		// The low 7 bits of the channel select the kind of packet, with 1 meaning RTCP. The top
		// bit is the flag handled in run().
		if ((header.channel&0x7f)==1)
		{
			sendRtcp(buf, header.length);
		}
		else
		{
			sendRtp(buf, header.length);
		}
	}

	/**
	 * Write the sequence number into the items of each type 205 packet of a compound RTCP packet<br>
	 */
	public void remapRtcpBlocks(byte[] buf, int decodeLen, int offset, short seqNum)
	{
		int realOffset=offset;
		byte itemCount=(byte)(buf[realOffset]&0x1f);
		int packetType=buf[realOffset+1]&0xff;
		// RTCP length is in 32-bit words minus one. A value of 7 means a 32-byte packet (7*4+4).
		int length=((buf[realOffset+2]<<8)&0xff00)|(buf[realOffset+3]&0xff);

		if (packetType==RtcpPacket.RTCP_RTPFB)
		{ // Write the sequence number into items of type 1
			realOffset+=4;
			for (int i=0; i<itemCount; i++)
			{
				// Items are 8 bytes each. Byte 4 holds the item type, and the sequence number goes
				// into bytes 5-6.
				if (buf[realOffset+4]==0x01)
				{
					DataUtil.writeShort(seqNum, buf, realOffset+5);
				}
				realOffset+=8;
			}
			// The offset is reset so the step below counts from the start of this packet.
			realOffset=offset; // Reset offset for the next packet
		}
		realOffset+=(length*4+4);
		// The function recurses once for each packet in the compound.
		if (realOffset<decodeLen)
		{
			remapRtcpBlocks(buf, decodeLen, realOffset, seqNum);
		}
	}

	/**
	 * Handle decrypting encrypted media data<br>
	 */
	public byte[] decrypt(byte[] data, PacketHeader header)
	{
		if (decryptor==null)
		{
			return data;
		}
		byte[] tmp=new byte[header.length];
		int length=decryptor.process(data, 0, tmp, 0, header.length);
		// Decrypted RTCP carries a 4-byte prefix that is stripped here. header.length is updated
		// so senders use the decrypted size.
		if ((header.channel&0x7f)==1)
		{
			if (length>4)
			{
				byte[] rtcp=new byte[length-4];
				System.arraycopy(tmp, 4, rtcp, 0, length-4);
				header.length=length-4;
				return rtcp;
			}
			System.err.println("Encryption error RTCP. Cipher.doFinal(): "+length);
			return null;
		}
		if (length>0)
		{
			header.length=length;
			return tmp;
		}
		System.err.println("Encryption error RTP. Cipher.doFinal(): "+length);
		return null;
	}

	/**
	 * Enable playing a cipher stream<br>
	 */
	public void setCipherEnabled(boolean state)
	{
		cipherEnabled=state;
	}

	/**
	 * Set the cipher specification used when playing back<br>
	 */
	public void setCipher(CipherSpec cipher)
	{
		// Setting a specification also enables cipher playback.
		cipherEnabled=true;
		this.cipher=cipher;
	}

	/**
	 * Fetch the cipher specification being used<br>
	 */
	public CipherSpec getCipher()
	{
		return cipher;
	}
}
