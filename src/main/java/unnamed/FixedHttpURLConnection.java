package unnamed;

import ice.net.HttpURLConnection;

import java.io.IOException;
import java.net.URL;

/**
 * This class is a subclass of the ice.net.HttpURLConnection class.
 * <p>
 * It will override the broken functionality in the superclass to support
 * method getResponseCode().
 *
 * @see ice.net.HttpURLConnection
 */
public class FixedHttpURLConnection extends HttpURLConnection {

	public FixedHttpURLConnection(URL url) {
		super(url);
	}

	public int getResponseCode() throws IOException {
		int tmp = super.getResponseCode();
		if (tmp != -1)
			return tmp;

		// The inherited responseCode field can already be set even though the superclass method
		// returned -1.
		if (this.responseCode != -1)
			return this.responseCode;

		// otherwise it is as bad as before, attempt to connect
		try {
			// Forces the connection and the reading of headers. A failure here may still have
			// filled in responseCode.
			getInputStream();
		}
		catch (IOException e) {
			if (this.responseCode != -1)
				return this.responseCode;
			System.err.println("HttpURLConnectionFixed <"+e+">");
			throw e;
		}
		
		// and the getResponseCode() method still returns -1, we
		// manually set it.'First header field' of the http response
		// will look like this: HTTP/1.0 200 OK <CR><LF>
		String head = getHeaderField(0);
		try {
			// For "HTTP/1.0 200 OK" this skips to "200" and takes "OK" as the message. Any parse
			// failure, including a null header, returns the current responseCode, which may be -1.
			int offset = head.indexOf(' ');
			while (head.charAt(offset) == ' ') offset++;
			this.responseCode = Integer.parseInt(head.substring(offset, offset+3));
			this.responseMessage = head.substring(offset+4).trim();
			return this.responseCode;
		} catch (Exception ignore) {
			return this.responseCode;
		}
	}
}
