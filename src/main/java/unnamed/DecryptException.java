package unnamed;

/**
 * A recording can't be played back: it can't be read, or its packets are not valid RTP or
 * RTCP once decrypted (PlaybackSession.verifyFile).
 */

public class DecryptException extends Exception
{
	
	public DecryptException(String message)
	{
		super(message);
	}
}
