/*
 * Records outgoing control packets and, while paused, keeps the latest display and subframe
 * commands so they can be resent when recording resumes. handleEvent parses each written
 * ControlPacket into a Message2. For display or display-subframe commands, it stores the message
 * both as the current one, which drainMessages hands out and clears, and as the pending one, which
 * idle re-encodes and writes. lock2 guards all four message fields. encode stamps each message
 * with the next value of sequence, so every send gets a new id, and the constructor sends a
 * "current" state message at once.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Vector;

public class OutgoingChannel extends StreamRecorder {
	
	
	/**
	 * Counter for message ids: encode uses it post-increment, so the first message gets id 0 and
	 * the counter then reads 1, while buildMessage only reads it.
	 */
	public int sequence = 0;
	
	public Message2 displayMessage;
	
	public Message2 subframeMessage;
	
	public Message2 pendingDisplay;
	public Message2 pendingSubframe;
	
	public Object lock2 = new Object();
	
	
	
	public OutgoingChannel(RecordingSession owner, RtpSession session, 
			PlaybackSettings sessionConfig, String type) 
			throws IOException 
	{
		super(owner, session, sessionConfig, type);
		
		// Ensure state is sent
		sendCurrentState();
	}
	
	
	
	public void resume() {
	}
	
	
	
	public void idle() {
		
		if (paused) {
			
			flushQueue();
			
			byte[] payloadBytes;
			DatagramPacket displayPacket;
			QueueEntry displayEntry;
			
			// Only the newest pending display and subframe are sent, each once; both are cleared
			// afterwards, even when encode returned null.
			synchronized (lock2) {
				
				// Ensure pending display object
				if (pendingDisplay != null) {
					
					if ((payloadBytes = encode(pendingDisplay)) != null) {
						
						// create data packet
						displayPacket = new DatagramPacket(
										payloadBytes, 
										payloadBytes.length, 
										super.address, 
										port);
						
						// create queue entry
						displayEntry = new QueueEntry((ControlPacket) null, displayPacket, true);
						// The entry is stamped with the recording time at resume, not the time the
						// command was seen.
						displayEntry.time = owner.getRecordedTime();
						writePacket(displayEntry);
					}
				}
				
				// Ensure pending subframe object
				if (pendingSubframe != null) {
					
					if ((payloadBytes = encode(pendingSubframe)) != null) {
						
						// create data packet
						displayPacket = new DatagramPacket(
										payloadBytes, 
										payloadBytes.length, 
										super.address, 
										port);
						
						// create queue entry
						displayEntry = new QueueEntry((ControlPacket) null, displayPacket, true);
						displayEntry.time = owner.getRecordedTime();
						writePacket(displayEntry);
					}
				}
				
				pendingDisplay = null;
				pendingSubframe = null;
			}
		}
		
		super.resume();
	}
	
	
	
	public Object handleEvent(Object an, Object key) {
		
		// Messages are captured only while paused; otherwise the packet just passes to the
		// superclass.
		if ((key == WRITE_TOKEN) && (an instanceof ControlPacket) && paused) {
			
			Message2 message = null;
			ControlPacket packet = (ControlPacket) an;
			
			try {
				// The message is the payload, and the packet's sequence number is
				// attached.
				message = new Message2(packet.payload.getData(),
									packet.payload.getOffset(), 
									packet.payload.getLength(), 
									owner.getRecordedTime(), new Integer( packet.sequence));
				
				// Handle display commands
				if (message.command != null) {
					
					if (message.command.equals( "display")) {
						
						synchronized (lock2) {
						
							// Set message as current display
							displayMessage = message; 
							
							// Enqueue pending display
							pendingDisplay = message;
						}
					
					} else if ( message.command.equals( "display-subframe")) {
						
						synchronized (lock2) {
						
							// Set message as current subframe
							subframeMessage = message; 
							
							// Enqueue pending subframe
							pendingSubframe = message;
						}
					}
				}
				
			} catch (Exception e) {
				
				// A payload that fails to parse is logged, and the packet is still passed on
				// below.
				System.err.println("Error parsing message " + e);
			}
		}
		
		return super.handleEvent(an, key);
	}
	
	
	
	public byte[] encode(Message2 message) {
		
		if (message != null) {
			message.messageId = String.valueOf(sequence++);
			message.rebuild();

			byte[] payloadBytes = message.toBytes();
			if (packetBuffer != null) {
				
				// Wraps the payload with payload type 90, the same value DisplayChannel uses for
				// its packets.
				return packetBuffer.buildPacket(payloadBytes, 0, payloadBytes.length, 90).getData();
			}
		}
		
		return null;
	}
	
	
	
	public void sendCurrentState() {
		// If packetBuffer is null or the message cannot be built, encode() returns null and
		// payloadBytes.length throws NullPointerException.
		byte[] payloadBytes = encode(buildMessage("mWeb", "current"));
		sendPacket(payloadBytes, payloadBytes.length);
	}
	
	
	
	private Message2 buildMessage( String source, String data) {
		
		Message2 msg = null;
		String context, uri, seq;
		
		context = NetUtil3.getLocalHostName( ) + "/" + ssrc + "/" + source + "/" + hashCode( ) + " ";
		uri = "*/*/" + source + "/* " ;
		seq = String.valueOf( sequence ) + " ";

		try {
			msg = new Message2(context + uri + seq + data);
	
		} catch (Exception e) {
			
			System.err.println("Error parsing outgoing message!");
			e.printStackTrace( System.err );
		}
		
		return msg;
	}
	
	
	
	public Message2[] drainMessages() {
		
		Vector v = new Vector();
		
		synchronized (lock2) {
		
			if (displayMessage != null) {
				// The display message, if any, comes first, then the subframe; the result may be
				// empty but is never null.
				v.insertElementAt(displayMessage, 0);
			}
			
			if (subframeMessage != null) {
				v.addElement(subframeMessage);
			}
		
			displayMessage = null;
			subframeMessage = null;
		}
		
		Message2[] messages = new Message2[v.size()];
		v.copyInto(messages);
		
		return messages;
	}
}
