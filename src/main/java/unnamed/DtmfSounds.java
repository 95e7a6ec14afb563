package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Vector;

/**
 * Maintains and plays the DTMF touch-tone sounds. Sounds are read from
 * the Java resource files specified in <b>SOUND_FILES</b>. Each sound
 * represents the corresponding DTMF character from the <b>DTMF_CHARS</b>
 * array.
 */
public class DtmfSounds {

	/**
	 * The path to the DTMF sound files. The path has to be rooted.
	 */
	public static final String SOUND_PATH = "/prineto/sounds/";
	
	/** Used to index the DTMF token 0. */
	public static final int KEY_0 = 0;

	/** Used to index the DTMF token 1. */
	public static final int KEY_1 = 1;

	/** Used to index the DTMF token 2. */
	public static final int KEY_2 = 2;

	/** Used to index the DTMF token 3. */
	public static final int KEY_3 = 3;

	/** Used to index the DTMF token 4. */
	public static final int KEY_4 = 4;

	/** Used to index the DTMF token 5. */
	public static final int KEY_5 = 5;

	/** Used to index the DTMF token 6. */
	public static final int KEY_6 = 6;

	/** Used to index the DTMF token 7. */
	public static final int KEY_7 = 7;

	/** Used to index the DTMF token 8. */
	public static final int KEY_8 = 8;

	/** Used to index the DTMF token 9. */
	public static final int KEY_9 = 9;

	/** Used to index the DTMF token A. */
	public static final int KEY_A = 10;

	/** Used to index the DTMF token B. */
	public static final int KEY_B = 11;

	/** Used to index the DTMF token C. */
	public static final int KEY_C = 12;

	/** Used to index the DTMF token D. */
	public static final int KEY_D = 13;

	/** Used to index the DTMF token *. */
	public static final int KEY_STAR = 14;

	/** Used to index the DTMF token #. */
	public static final int KEY_HASH = 15;
	
	/** The number of defined DTMF tones. */
	public static final int TONE_COUNT = 16;
	
	/**
	 * The list of resource files for each DTMF tone. The indices correspond
	 * to the indices in the <b>DTMF_CHARS</b> array.
	 */
	public static final String SOUND_FILES[] = {
			"zero.au",
			"one.au",
			"two.au",
			"three.au",
			"four.au",
			"five.au",
			"six.au",
			"seven.au",
			"eight.au",
			"nine.au",
			"A.au",
			"B.au",
			"C.au",
			"D.au",
			"star.au",
			"hash.au"
	};
	
	/**
	 * The DTMF tones corresponding to each DTMF sound.
	 */
	public static final char[] DTMF_CHARS = {
			'0',
			'1',
			'2',
			'3',
			'4',
			'5',
			'6',
			'7',
			'8',
			'9',
			'A',
			'B',
			'C',
			'D',
			'*',
			'#'
	};
		
	/** The standard size of an Au file header. */
	public static final int AU_HEADER_SIZE = 24;
	
	/** The size of the DTMF packets. */
	private static final int PACKET_SIZE = 640;
	
	public int sampleRate;
	
	/** A packetizer for creating correct sequences of packets. */
	public PacketBuffer2 packetizer;
	
	/** The audio bytes for each of the DTMF tones. */
	public byte[][] tones;
	
	/** Used as filled to indicate silence. */
	public byte[] silence;
	
	/** Just used to get the next timestamp. */
	public long lastTimestamp;

	/**
	 * Constructor, loads and parses the DTMF sound files.
	 * @throws IOException if any of the sound files could not be loaded.
	 */
	public DtmfSounds() throws IOException {
	  this(NetControl.randomSsrc());
	};
	
	/**
	 * The given int is stored in sampleRate and passed to PacketBuffer2. Every sound file must be
	 * at least AU_HEADER_SIZE bytes long, or the allocation fails with a negative size.
	 */
	public DtmfSounds(int randomSSRC) throws IOException {
		this.sampleRate = randomSSRC;
		tones = new byte[TONE_COUNT][];
		
		try {
	
			// iterate over the 16 DTMF tones
			for (int i=0; i<TONE_COUNT; i++) {
				
				// read the entire sound file
				byte[] fileContent = NetUtil3.readResourceBytes(SOUND_PATH + SOUND_FILES[i]);
		
				// allocate array for the audio bytes (leaving out AU header)
				int audioBytes = fileContent.length-AU_HEADER_SIZE;
				tones[i] = new byte[audioBytes];
				
				// copy the audio data from the AU file to the final DTMF sound storage.
				System.arraycopy(fileContent, AU_HEADER_SIZE,
						tones[i], 0, audioBytes);
			};
	
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		};
		
		// intialise the silence array
		silence = new byte[tones[0].length];
		
		// silence is sized from tones[0], and createPacketSequence reads PACKET_SIZE bytes from it
		// just as it does from a tone.
		for (int idx=0; idx<silence.length; idx++)
			silence[idx] = (byte)0x7F;
		
		packetizer = new PacketBuffer2(Constants2.AUDIO, sampleRate);
	};
	
	
	/**
	 * Gets a DTMF tone as a byte array of audio data.
	 * @param token an constant that identifies the token to get.
	 * @return a byte array containing the audio data of the tone.
	 */
	public byte[] getTone(int token) {
		// Returns the stored array itself, so caller changes alter the tone used in later packets.
		// token must be 0 to 15.
		return tones[token];
	};
		

	public byte[] getSilence() {
		return silence;
	};

	
	/**
	 * Generates an Rtp packet with the specified DTMF tone audio. The
	 * timestamp is incremented with the same amount. This is done relative
	 * to the system clock.
	 * @param token an constant that identifies the token to get.
	 * @return a newly created Rtp packet with the audio data for the specified
	 * token.
	 */
	public DatagramPacket createTonePacket(int token) {
		// Each tone packet advances the timestamp by PACKET_SIZE, so consecutive packets are 640
		// units apart even when built in the same millisecond.
		long timestamp = nextTimestamp(PACKET_SIZE);
		return packetizer.createPacket(
				tones[token], 0, PACKET_SIZE, 0,
				null, true, timestamp, 0, true, null);
	};


	/**
	 * Generates an array of Rtp packets with the specified DTMF tones audio.
	 * @param tokens an array with token identification constants.
	 * @param insertSilence inserts silence packets after each tone if true
	 * @param silenceDelay the amount of milliseconds the timestamp is advanced
	 * after each tone, or zero.
	 * @return an array of Rtp packets with the audio data for the specified
	 * tokens.
	 */
	public DatagramPacket[] createPacketSequence(int[] tokens,
			boolean insertSilence, int silenceDelay) {

		Vector vector = new Vector();
		
		for (int idx=0; idx<tokens.length; idx++) {
			vector.addElement(createTonePacket(tokens[idx]));

			if (insertSilence) {
				long timestamp = nextTimestamp(PACKET_SIZE);
				vector.addElement(packetizer.createPacket(
						silence, 0, PACKET_SIZE, 0,
						null, true, timestamp, 0, true, null));
			}
			
			// The gap adds silenceDelay*8 timestamp units, so 100 ms adds 800. No packet is
			// created for it.
			if (silenceDelay>0) {
				nextTimestamp(silenceDelay*8);
			}
		};
		
		DatagramPacket[] packetSequence = new DatagramPacket[vector.size()];
		vector.copyInto(packetSequence);
		
		return packetSequence;
	};
	
	
	/**
	 * Increments and obtains the next timestamp. The new timestamp
	 * is based on the system time and the increment.
	 * @param increment the time that the timestamp will be incremented by.
	 * @return the new timestamp.
	 */
	private synchronized long nextTimestamp(int increment) {

		// get the timestamp from the system clock
		long timestamp = System.currentTimeMillis() *  Constants2.clockRate(Constants2.AUDIO_FORMAT);
		
		// but make sure that every new timestamp is higher than the previous
		if (timestamp<lastTimestamp)
			timestamp=lastTimestamp;
		else
			lastTimestamp=timestamp;
		
		// increment the timestamp
		lastTimestamp+=increment;
		
		// Returns max(clock, lastTimestamp), then lastTimestamp holds that plus increment.
		// Example: with the clock at T above lastTimestamp, a call with 640 returns T and leaves
		// T+640, and an immediate second call returns T+640. The method is synchronized so
		// concurrent callers do not interleave this update.
		return timestamp;
	};

	
	/**
	 * Parses DTMF token to key events (int identifies).
	 * @param dtmfString DTMF tones as a String, use the same char set as are
	 * provided by DtmfSounds.
	 * @return integer array of key events, use with getTone to get the
	 * corresponding tone.
	 */
	public int[] parseDtmf(String dtmfString) {
		// Sized for every character matching and trimmed to index below. A null string throws
		// NullPointerException. Example: "1x#" gives {1, 15}, and 'x' is reported and skipped.
		int[] events = new int[dtmfString.length()];
		int index = 0;
		
		// ensure uppercase characters
		dtmfString = dtmfString.toUpperCase();
		
		// Upper-casing lets 'a' to 'd' map to KEY_A to KEY_D.
		for (int idx=0; idx<dtmfString.length(); idx++) {
			char dtmfChar = dtmfString.charAt(idx);
			int token = 0;
			
			boolean charFound = false;
			
			// find the corresponding DTMF token
			for (int j=0; j<DTMF_CHARS.length; j++) {
				if (dtmfChar==DTMF_CHARS[j]) {
					charFound = true;
					token=j;
					break;
				}
			}
			
			// if a character could not be mapped to a DTMF token, write error
			if (!charFound) {
				System.err.println("DTMF: cannot find DTMF character for '"+dtmfChar+
						"'. Ignoring.");
			} else {
				events[index++]=token;
			}
		};
		
		// copy the events into an array of the correct size
		int[] fixedEvents = new int[index];
		System.arraycopy(events, 0, fixedEvents, 0, index);
		
		return fixedEvents;
	};
	
	/**
	 * Returns a DTMF string for an array of key-events.
	 * @param keyEvents An array of key events to convert to dtmf tones.
	 * The keys are reference with their int values in DtmfSounds.
	 * @return DTMF tone string.
	 */
	
	public String toDtmfString(int[] keyEvents){
		
		// Each key event must be 0 to 15, as returned by parseDtmf; any other value throws
		// ArrayIndexOutOfBoundsException.
		StringBuffer dtmfBuffer = new StringBuffer();
		
		for(int ix = 0; ix < keyEvents.length; ix++)
			dtmfBuffer.append(DTMF_CHARS[keyEvents[ix]]);
		
		return dtmfBuffer.toString();
	}
};
