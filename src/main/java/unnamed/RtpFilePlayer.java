/*
 * Plays a recording from "<fileName>.rtp" on top of VcrPlayer, collecting control messages as
 * records pass. processRecord advances filePointer and timestamp to the furthest record read and
 * gives control-channel records to storeMessage, which keeps display and non-private chat
 * messages. computeSeekOffset reads ahead to a seek target and replays skipped chat.
 * getDisplayMessages blocks until reading reaches a requested time, and both meet on the
 * displayMessages monitor. sendMessage and sendDisplay build packets with payload type 90 and a
 * shared message counter.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.util.Vector;

public class RtpFilePlayer extends VcrPlayer
{
	/**
	 * Display messages in file order; also the monitor for waits on reading progress.
	 */
	public final Vector displayMessages = new Vector();
	public final Vector chatMessages = new Vector();
	public RandomAccessFile dataFile3;
	/**
	 * Time of the furthest record read; Long.MAX_VALUE once the end of the file is reached.
	 */
	public long timestamp;
	public int sequence;
	/**
	 * File offset just after the furthest record read; processRecord treats only records beyond it
	 * as new.
	 */
	public long filePointer;

	public static final byte DEFAULT_PAYLOAD_TYPE = (byte) 90;

	public RtpFilePlayer(PlaybackSession timeline, RtpSession rtpSession, PlaybackSettings config, String name) throws IOException
	{
		super(timeline, rtpSession, config, name);
		openRecording(config);
	}

	public void openRecording(PlaybackSettings config) throws IOException
	{
		dataFile3 = new RandomAccessFile(config.fileName+".rtp", "r");
		filePointer = startOffset;
	}

	/**
	 * Both message lists are cleared; playing the recording again refills them from the file.
	 */
	public void stop()
	{
		super.stop();
		displayMessages.removeAllElements();
		chatMessages.removeAllElements();
		try
		{
			dataFile3.close();
		}
		catch (Exception e)
		{
			System.err.println("MstarControlPlay: Error closing datafile <"+e+">");
		}
	}

	public long computeSeekOffset(long currentTime, long seekTime)
	{
		// Wakes any getDisplayMessages waiter so it rechecks the seek position before this read
		// starts.
		synchronized (displayMessages)
		{
			displayMessages.notifyAll();
		}

		super.computeSeekOffset(currentTime, seekTime);

		byte[] readBuf = new byte[8192];
		PacketHeader header = new PacketHeader();
		try
		{
			// Resumes from the furthest point already read, since earlier records are already in
			// the lists.
			dataFile3.seek(filePointer);
			while(seekTime >= timestamp)
			{
				int bytesRead = dataFile3.read(readBuf, 0, PacketHeader.getSize());
					if (bytesRead == -1)
						throw new EOFException ();

				header.readFrom(readBuf, 0);

				// A length outside 1..8192 cannot be read into readBuf, and where the next record
				// starts is unknown, so reading stops here; the play loop skips the bad record.
				if (header.length > readBuf.length ||
					header.length <= 0)
				{
					System.err.println(name+": Warning, invalid length "+header.length);
					break;
				}
				else
				{
					// A record past the target ends the read-ahead.
					if (seekTime >= header.timeDelta)
					{
						bytesRead = dataFile3.read(readBuf, 0, header.length);
						if (bytesRead == -1)
							throw new EOFException ();

						byte[] data = decrypt(readBuf, header);

						processRecord(data, header, dataFile3);

						// A new seek began while reading; the old time is returned and the rest is
						// left to that seek.
						if (isSeeking())
						{
							synchronized (displayMessages)
							{
								displayMessages.notifyAll();
							}
							return currentTime;
						}
					}
					else
					{
						break;
					}
				}
			}
		}
		catch (EOFException e)
		{
			System.err.println("MstarControl handleSeek eof "+e);
			// Long.MAX_VALUE makes later seeks skip the read loop and lets getDisplayMessages
			// waiters through.
			timestamp = Long.MAX_VALUE;
		}
		catch (Exception e)
		{
			System.err.println("MstarControl handleSeek "+e);
		}

		synchronized (displayMessages)
		{
			displayMessages.notifyAll();
		}

		// Only forward seeks replay chat: messages with currentTime < timestamp < seekTime are
		// sent in list order, stopping at the first at or past seekTime.
		if (seekTime > currentTime)
		{
			for (int i=0; i<chatMessages.size(); i++)
			{
				Message2 m = (Message2)chatMessages.elementAt(i);
				if (m.timestamp > currentTime)
				{
					if (m.timestamp >= seekTime)
					{
						break;
					}
					else
					{
						if (m != null && rtcpBuilder != null)
						{
							m.messageId = String.valueOf(sequence++);
							m.rebuild();
							byte[] data = m.toBytes();
							DatagramPacket dp;

							dp = rtcpBuilder.buildPacket(data, 0, data.length, DEFAULT_PAYLOAD_TYPE);

							// The recorded id, taken from the control packet's ssrc in
							// storeMessage, is written as an int at byte 8 of the built packet.
							if (m.sequence != null)
							{
								DataUtil.writeInt(m.sequence.intValue(), dp.getData(), 8);
							}
							sendRtp(dp.getData(), dp.getLength());
						}
					}
				}
			}
		}

		return seekTime;
	}

	public void sendMessage(Message2 m)
	{
		if (m != null && rtcpBuilder != null)
		{
			m.messageId = String.valueOf(sequence++);
			m.rebuild();
			byte[] data = m.toBytes();
			DatagramPacket dp;

			dp = rtcpBuilder.buildPacket(data, 0, data.length, DEFAULT_PAYLOAD_TYPE);

			sendRtp(dp.getData(), dp.getLength());
		}
	}

	public void sendDisplay(Message2 template, String subFrameId, String content)
	{
		Message2 m = null;
		if (template == null || content == null || rtcpBuilder == null)
			return;

		try
		{
			m = (Message2)template.clone();
		}
		catch (Exception e)
		{
			System.err.println("Clone failed "+e);
			return;
		}
		if (subFrameId == null)
		{
			m.command = "display";
			m.argument1 = content;
			m.argument2 = null;
		}
		else
		{
			m.command = "display-subframe";
			m.argument1 = subFrameId;
			m.argument2 = content;
		}
		m.messageId = String.valueOf(sequence++);
		m.rebuild();
		byte[] data = m.toBytes();
		DatagramPacket dp = rtcpBuilder.buildPacket(data, 0, data.length, DEFAULT_PAYLOAD_TYPE);

		sendRtp(dp.getData(), dp.getLength());
	}


	/**
	 * Blocks while the requested time is beyond what has been read, and returns an empty array if
	 * the seek position moves. The result holds the latest display message at or before that time
	 * first, then later display-subframe messages, newest first: display A at 1, subframes B at 2
	 * and C at 3, display D at 5, request 4 gives [A, C, B].
	 */
	public Message2[] getDisplayMessages(long requestedTime)
	{
		// If time has changed, ignore call
		if (timeline.getSeekPosition() != requestedTime)
			return new Message2[0];

		synchronized (displayMessages)
		{
			while (requestedTime > timestamp &&
				   timeline.getSeekPosition() == requestedTime)
			{
				try
				{
					displayMessages.wait();
				}
				catch(Exception e)
				{
				}
			}
		}

		// If time has changed, ignore call
		if (timeline.getSeekPosition() != requestedTime)
			return new Message2[0];

		Vector v = new Vector();
		for (int i=displayMessages.size()-1; i>=0; i--)
		{
			Message2 msg = (Message2)displayMessages.elementAt(i);
			if (msg.timestamp <= requestedTime)
			{
				if ("display".equals(msg.command))
				{
					v.insertElementAt(msg, 0);
					break;
				}
				if ("display-subframe".equals(msg.command))
					v.addElement(msg);
			}
		}
		Message2[] mArr = new Message2[v.size()];
		v.copyInto(mArr);
		return mArr;
	}

	/**
	 * Called after the record's bytes are read, so the file position is the end of that record.
	 */
	public boolean processRecord(byte[] data, PacketHeader header, RandomAccessFile file)
	{
		long beforePos = 0;
		try {
			beforePos = file.getFilePointer();
		} catch (Exception e) {
			System.err.println(" "+e);
		}

		boolean ret = true;

		boolean isNew = false;
		if (beforePos > filePointer)
		{
			// A record beyond the furthest position read so far is new;
			// remember that position and the record's time.
			filePointer = beforePos;
			timestamp = header.timeDelta;
			isNew = true;
		}
		// Channel 0, ignoring the top bit, carries control packets; any other channel returns
		// true.
		if ((header.channel&0x7f) == 0)
		{
			ControlPacket cp = new ControlPacket();
			cp.readFrom(data, header.length);
			ret = storeMessage(cp, header.timeDelta, isNew);
		}
		if (isNew==true)
		{
			synchronized (displayMessages)
			{
				displayMessages.notifyAll();
			}
		}

		return ret;
	}


	/**
	 * Control messages that storeMessage rejects, such as private chat, are not passed to
	 * super.sendPacket.
	 */
	public void sendPacket(byte[] data, PacketHeader header)
	{
		if (processRecord(data, header, dataFile) == true)
			super.sendPacket(data, header);
	}

	public boolean storeMessage(ControlPacket msg, long timestamp, boolean isNew)
	{
	try
	{
		// The payload is parsed from byte 12; a chat message with a null argument1 throws, is
		// caught, and returns false.
		Message2 m = new Message2(msg.payload.getData(), 12, msg.payloadLength, timestamp);
			m.sequence = new Integer(msg.ssrc);

		if (m.command == null)
			return false;
		// Messages are stored only when new, so re-reading a record does not add it twice;
		// "display-filedist" is stored but never returned by getDisplayMessages.
		if (m.command.equals("display") || m.command.equals("display-subframe") || m.command.equals("display-filedist"))
		{
			if (isNew)
				displayMessages.addElement(m);
			return true;
		}
		else if (m.command.equals("chat") && !m.argument1.equals("private"))
		{
			if (isNew)
				chatMessages.addElement(m);
			return true;
		}

	}
	catch (Exception e)
	{
		System.err.println("MstarControlPlay: Storing message <"+e+">");

	}
		return false;
	}
}
