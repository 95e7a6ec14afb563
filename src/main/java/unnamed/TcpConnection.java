package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * One object serves one request at a time, and each request() call discards the previous result.
 */
public class TcpConnection {

	private String host;
	private int port;
	private String protocol;

	private URLConnection connection = null;

	private byte[] resposeData = null;

	private int contentLength = -1;
	
	private boolean completed = false;

	/*
	 * Construct a tcp connection object.
	 * 
	 * Parameters:
	 * 
	 * protocol, e.g. http or https. Host name of host to connect to.
	 * port As a string host port number.
	 */
	public TcpConnection(String protocol, String host, String port) {
		this.protocol = protocol;
		this.host = host;
		// A non-numeric port throws NumberFormatException; only ports 1 to 65535 are accepted.
		this.port = Integer.parseInt(port);
		if (this.port <= 0 || this.port > 0xffff)
			throw new IllegalArgumentException("TCPConnect invalid port "
					+ port);
		reset();
	}

	/*
	 * Reset the connection.
	 */

	private void reset() {
		connection = null;
		completed = false;
		resposeData = null;
		contentLength = -1;
	}
	/*
	 * Opens a connection to the given path on the webserver, sends the
	 * provided headers and content and reads the response data.
	 * 
	 * @param path The path to request
	 * 
	 * @param headers Header lines on the form "name:value", possibly null
	 * 
	 * @param content The content to be sent, possibly null
	 * 
	 * @return the http response code, -1 if not available, 500 on failure
	 */

	public int request(String path, String[] headers, byte[] content) {

		InputStream stream = null;

		// Cleared first so a failed request never leaves the old response visible.
		reset();

		try {
			connection = new URL(protocol, host, port, path)
					.openConnection();

			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			connection.setIfModifiedSince(0);
			if (headers != null)
				for (int i = 0; i < headers.length; i++) {
					// Splits at the first colon. A line with no colon, or one starting with a
					// colon, is dropped, and the value is not trimmed.
					int j = headers[i].indexOf(':');
					if (j > 0)
						connection.setRequestProperty(headers[i]
								.substring(0, j), headers[i]
								.substring(j + 1));
				}
			if (content != null && content.length > 0) {
				connection.setDoOutput(true);
				OutputStream os = connection.getOutputStream();
				try {
					connection.connect();
					os.write(content);
					os.flush();
				} finally {
					os.close();
				}
			} else {
				connection.connect();
			}

			// This is -1 when the server sends no length, which selects the growing-buffer path
			// below.
			contentLength = connection.getContentLength();
			int code = -1;
			if (connection instanceof HttpURLConnection) {
				code = ((HttpURLConnection) connection)
						.getResponseCode();
			}
			stream = code >= 400 ? ((HttpURLConnection) connection)
					.getErrorStream() : connection.getInputStream();
			if (contentLength == 0) {
				resposeData = new byte[0];
			} else if (contentLength > 0 && stream != null) {
				int l;
				int p = 0;
				resposeData = new byte[contentLength];

				// If the stream ends early, the array keeps its full size but contentLength drops
				// to the bytes actually read.
				while (p < contentLength
						&& (l = stream.read(resposeData, p,
								contentLength - p)) != -1)
					p += l;
				contentLength = p;
			} else {
				if (stream != null) {
					int s = 8192;
					int p = 0;
					int l;
					resposeData = new byte[s];
					// Reads one byte per call. When the next byte would reach the end, the buffer
					// grows to s + p + s. For example, at p = 8191 with s = 8192 it becomes 24575.
					while ((l = stream.read(resposeData, p, 1)) != -1) {
						if (p + l >= s) {
							byte[] d = new byte[s + p + s];
							System.arraycopy(resposeData, 0, d, 0,
									resposeData.length);
							resposeData = d;
							s = resposeData.length;
						}
						p += l;
					}
					contentLength = p;
					// Trimmed so the array length equals the number of bytes read.
					byte[] t = new byte[p];
					System.arraycopy(resposeData, 0, t, 0, p);
					resposeData = t;
				}
			}
			if (stream != null)
				stream.close();
		} catch (Exception e) {
			System.err.println("TCPConnect <" + e + ">");
			if (DebugFlags.debug)
				e.printStackTrace();

			try {
				if (stream != null)
					stream.close();
			} catch (Exception iioe) {
				System.err.println("TCPConnect Closing inputstream "
						+ iioe);
			}
			// Any failure returns 500 and leaves completed false, so the getters return null or
			// -1.
			return 500;
		}
		completed = true;
		// For a connection that is not HTTP this is -1.
		return getResponseCode2();
	}

	public int getResponseCode2() {

		int code = -1;
		if (completed && connection != null)
			if (connection instanceof HttpURLConnection) {
				try {
					code = ((HttpURLConnection) connection)
							.getResponseCode();
				} catch (IOException e) {/* ignored */
				}
			} else {
				// No http response code available.
			}
		return code;
	}

	public String getResponseMessage2() {
		String r = null;
		if (completed && connection != null)
			if (connection instanceof HttpURLConnection) {
				try {
					r = ((HttpURLConnection) connection)
							.getResponseMessage();
				} catch (Exception e) {/* ignored */
				}
			} else {
				// No http response message available.
			}
		return r;
	}

	/*
	 * Returns the value of the named header field, or null if there is
	 * no such field in the response
	 * 
	 * @param name Header field
	 * 
	 * @return String Value for header field or null
	 */
	public String getHeaderField(String s) {
		String p = null;
		if (completed && connection != null) {
			if (s != null)
				try {
					p = connection.getHeaderField(s);
				} catch (Exception e) {/* ignored */
				}
		} else {
			// No http headers available.
		}
		return p;
	}

	/*
	 * Returns the key for the field.
	 * 
	 * @param index Index of headerfield
	 * 
	 * @return String Key for header field or null
	 */
	public String getHeaderFieldKey(int i) {
		String p = null;
		if (completed && connection != null) {
			if (i >= 0)
				try {
					// For HttpURLConnection, index 0 is the status line, whose key is null.
					p = connection.getHeaderFieldKey(i);
				} catch (Exception e) {/* ignored */
				}
		} else {
			// No http headers available.
		}
		return p;
	}

	/*
	 * Returns the value for the field.
	 * 
	 * @param index Index of headerfield
	 * 
	 * @return String Value for header field or null
	 */
	public String getHeaderFieldValue(int i) {
		String p = null;
		if (completed && connection != null) {
			if (i >= 0)
				try {
					p = connection.getHeaderField(i);
				} catch (Exception e) {/* ignored */
				}
		} else {
			// No http headers available.
		}
		return p;
	}

	/*
	 * Returns the full data returned from webserver in response to http
	 * request.
	 * 
	 * @return The response data, a byte array (possibly 0 length) or
	 * null if the request has not been completed or the data is not available.
	 */
	public byte[] getResponseData() {
		// Null until a request completes, including after a failed one.
		if (!completed)
			return null;
		return resposeData;
	}

	/*
	 * Returns the length of the content of the response.
	 * 
	 * Returns: Negative if unable to parse the content length or the
	 * request is not completed else the length of the response data
	 */
	public int getContentLength() {
		if (!completed)
			return -1;
		return contentLength;
	}

}
