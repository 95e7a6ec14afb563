package unnamed;

/**
 * A session description can't be built or changed as asked: a media without
 * an m= line, an attribute for a media that isn't there, an SDP file that
 * can't be read. Unchecked.
 */
public class SdpParseException extends RuntimeException {

	public SdpParseException(String message) {
		super(message);
	}
}
