package unnamed;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * The UrlInfo class contains methods for parsing URLs and dynamically
 * reading conference parameters from URLs.
 *
 */
public class UrlInfo {
	
	// the URL that has been parsed
	private URL url;
	
	// the parsed parameters
	private String conferenceId;
	private int port;
	private int channel;


	public UrlInfo() {
	};
	
	public UrlInfo(URL url) {
		this.parseUrl(url);
	};

	public UrlInfo(String url) throws MalformedURLException {
		this(new URL(url));
	};
	
	/**
	 * 
	 * Parses a URL into the parameters of this UrlInfo object.
	 * (I.e. UrlInfo_obj.conferenceId, UrlInfo_obj.port and
	 * UrlInfo_obj.channel)	 
	 * @param url the URL to parse
	 */
	public void parseUrl(URL url) {
		
		// assign current URL
		this.url = url;
		
		// parse URL
		StringTokenizer tokenizer = new StringTokenizer(url.getFile(), "/");
		
		// The path needs at least three '/'-separated segments, conference id, port and channel,
		// or StringTokenizer throws NoSuchElementException. Example: "/conf/5000/3" gives conf,
		// 5000 and 3.
		String authToken = tokenizer.nextToken();
		String _port = tokenizer.nextToken();
		String _channel = tokenizer.nextToken();
		
		// A segment that is not an integer leaves port or channel at -1.
		this.port = -1;
		try {
			this.port = new Integer(_port).intValue();
		} catch (NumberFormatException e) {
			//OOPS.. some error occured when parsing the port number
			//TODO: add fault-tolerance
			e.printStackTrace();
			this.port = -1;
		};
		
		this.channel = -1;
		try {
			this.channel = new Integer(_channel).intValue();
		} catch (NumberFormatException e) {
			//OOPS.. some error occured when parsing the channel number
			//TODO: add fault-tolerance
			e.printStackTrace();
			this.channel = -1;
		};
		
		this.conferenceId = authToken;
			
	};
	
	
	/**
	 * Returns the conference id from the currently parsed URL
	 * @return conference id of current URL
	 */	
	public String getConferenceId() {
		return conferenceId;
	};

	
	/**
	 * Returns the host of the currently parsed URL
	 * @return host of current URL
	 */
	public String getHost() {
		return url.getHost();
	}


	/**
	 * Returns the port number from the currently parsed URL
	 * @return port number of current URL
	 */	
	public int getPort() {
		return port;
	};
	
	
	/**
	 * Returns the broadcast channel number from the currently parsed URL
	 * @return broadcast channel number of current URL
	 */	
	public int getChannel() {
		return channel;
	};
	
	
	/**
	 * Returns a URL with the same base as the current URL but
	 * with the port number incremented by one.
	 * @param currentUrl the URL to start from.
	 * @return a URL with the port number incremented by one.
	 */
	public static URL nextChannel(URL currentUrl) {
	  
	  return UrlInfo.offsetChannel(currentUrl, 1);
	};	
	
	
	/**
	 * offset is added to the second segment, which parseUrl reads as the port: "/conf/5000/3" with
	 * offset 1 becomes "/conf/5001/3". A non-numeric port becomes -1 in the path. Segments after
	 * the third are dropped. If the new URL cannot be built, currentUrl is returned unchanged.
	 */
	public static URL offsetChannel(URL currentUrl, int offset) {
	  
	  // parse URL and append dynamic parameters
	  StringTokenizer tokenizer = new StringTokenizer(currentUrl.getFile(), "/");
	  
	  String conferenceId = tokenizer.nextToken();
	  String _port = tokenizer.nextToken();

	  int port = -1;
	  try {
	    port = new Integer(_port).intValue()+offset;
	  } catch (NumberFormatException e) {
	    // something went wrong
	    e.printStackTrace();
	    port = -1;
	  };
	  
	  String _channel = tokenizer.nextToken();
	  
	  String path =  "/"+conferenceId+
	  			     "/"+port+
	  			     "/"+_channel;

	  try {
		currentUrl = new URL(currentUrl.getProtocol(), 
		             		 currentUrl.getHost(),
		             		 currentUrl.getPort(),
		             		 path);
	  } catch (MalformedURLException e) {
	    e.printStackTrace();
	  };
	  
	  return currentUrl; 
	};
};
