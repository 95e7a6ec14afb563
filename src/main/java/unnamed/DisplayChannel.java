/*
 * Records a display stream and, while paused, replays the cached frames that the latest display
 * commands point to. Complete files arriving under the FDid key are cached in framesById by URL,
 * and frameStore shares that same table. On idle, the display and subframe messages drained from
 * the paired OutgoingChannel are mapped to related URLs. Each cached frame is pushed through a
 * FileDistributor into the codec queue, which hands back byte chunks under the Qid key. Those
 * chunks are wrapped as packets and written with the recording time taken at idle, so setOutgoing
 * must be called before any replay happens.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public class DisplayChannel extends StreamRecorder {

	
	public Hashtable framesById = new Hashtable();
	public FileDistributor displayRequest = new FileDistributor( this, FDID_KEY, new MessageQueue(), 90, Constants2.DISTRIBUTOR_SETTING );
	public FrameDecoder frameStore = new FrameDecoder( framesById );
	public MessageQueue codec = new MessageQueue();
	
	public QueueEntry pendingMessage;
	
	public OutgoingChannel outgoing;
	
	private static final String QID_KEY = "Qid";
	private static final String FDID_KEY = "FDid";
	
	
	
	public DisplayChannel(RecordingSession owner, RtpSession session, 
			PlaybackSettings sessionConfig, String type) 
			throws IOException 
	{
		super(owner, session, sessionConfig, type);
		
		codec.setCallback( this, QID_KEY);
		codec.setDirect(true);
		
		// A single entry is reused for every codec packet: idle sets its time, and each Qid event
		// replaces its packet before writing it.
		pendingMessage = new QueueEntry((ControlPacket) null, null, true);
	}
	
	
	
	public void setOutgoing( OutgoingChannel out ) {
		
		outgoing = out;
	}
	
	
	
	public void resume() {
	}
	
	
	
	public void idle() {
		
		if (paused) {
			
			flushQueue();
			
			if (outgoing != null) {
				
				pendingMessage.time = owner.getRecordedTime();
				
				Message2 message;
				Message2[] msgs = outgoing.drainMessages();
				for (int i = 0; i < msgs.length; i++) {
					message = msgs[i];
					
					if (message.command.equals( "display")) {
						requestFrames( frameStore.getRelatedUrls( message.argument1));
					
					} else if ( message.command.equals( "display-subframe")) {
						requestFrames( frameStore.getRelatedUrls( message.argument2 ));
					}
				}
			}
		}
		
		// Resuming goes through the superclass here, since this class's own resume() does nothing.
		super.resume();
	}
	
	
	
	/**
	 * Runs each cached frame named in <i>frames</i> through the codec queue.
	 * 
	 * @param frames  frame ids to look up in the cache
	 */
	public void requestFrames(String[] frames) {
		
		// Ensure
		if (frames == null)
			return;
		
		CacheEntry2 drawing;
		int limit = frames.length;
		for (int i = 0; i < limit; i++) {
		
			// Ids that have no complete cached entry are skipped without notice.
			if ((drawing = (CacheEntry2) framesById.get( frames[ i ])) != null) {

				(new FileDistributor(
						drawing.data, 0, drawing.data.length, 
						frames[i], drawing.mimeType, 90, 
						codec, 10000, null, null, false,
						Constants2.DISTRIBUTOR_SETTING)).run();
			}
		}
	}
	
	
	
	public Object handleEvent( Object an, Object key ) {
		
		// store cache entries as they become available
		if (FDID_KEY.equals(key) && (an instanceof CacheEntry2)) {
			
			CacheEntry2 file = (CacheEntry2) an;
			
			// Only keep cached files
			if (file.isComplete()) {
				// Entries are keyed by file.url; a later entry with the same key replaces the
				// earlier one.
				framesById.put(file.url, file);
			}
			
			return null;
			
		} else if (key == WRITE_TOKEN) {
			
			if (an instanceof ControlPacket) {
				
				// Control packets being written go to displayRequest, which was built with this
				// object and FDID_KEY.
				displayRequest.handleEvent(an, key);
			}
			
		} else if (QID_KEY.equals(key)) {
			
			byte[] buffer = (byte[]) an;
			
			pendingMessage.packet = packetBuffer.buildPacket(buffer, 0, buffer.length, 90);
			pendingMessage.ready = true;
			
			writePacket(pendingMessage);
			
			return null;
			
		}
		
		return super.handleEvent(an, key);
	}
}
