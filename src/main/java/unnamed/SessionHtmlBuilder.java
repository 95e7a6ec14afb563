package unnamed;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Builds HTML for session list pages and single-session pages. An instance collects one list page
 * in body through addSessionEntry and finishPage. The static methods build whole pages or page
 * parts on their own, and session fields pass through escapeHtml before they are appended.
 */
public class SessionHtmlBuilder
{	
	private static final String publicSessionsHeader;
	private static final String privateSessionsHeader;
	private static final String currentSessionHeader;
	private static final String portalsHeader;
	private static final String oneSessionUpdated;
	private static final String manySessionsUpdated;
	private static final String currentlyAvailableSessionsHeader;
	private static final String storedSessionsMessage;
	private static final String storedSessionsHeader;
	private static final String clickToJoinMessage;
	private static final String noSessionMessage;
	private static final String sessionInfoMessage;
	private static final String sessionInfoHeader;
	private static final String joinSessionHeader;
	private static final String joinSessionAllMediaButtonName;
	private static final String sessionDescHeader;
	private static final String externalReferencesHeader;
	private static final String contactInfoHeader;
	private static final String emailHeader;
	private static final String phoneHeader;
	private static final String sessionActiveHeader;
	private static final String sessionBandwidthLimit;
	private static final String applicationBandwidthLimit;
	private static final String conferenceBandwidthLimit;
	private static final String mediaConnectionsHeader;
	private static final String portalInformationHeader;
	private static final String announcedUsingHeader;
	private static final String lastHeardFromHeader;
	private static final String lastHeardFromMessage;
	private static final String lastHeardFromUnknownMessage;
	private static final String lastHeardFromLocalMessage;
	private static final String bwLimitCellHeader;
	private static final String mediaCellHeader;
	private static final String encodingCellHeader;
	private static final String addressCellHeader;
	private static final String encryptionCellHeader;
	private static final String joinCellHeader;
	private static final String joinSessionSelectedMediaButtonName;
	private static final String permSessionMessage;
	private static final String activeUntilMessage;
	private static final String activeFromMessage;
	private static final String activeDuringMessage;
	private static final String moreInfoHeader;
	private static final String detailedInfoHeader;
	private static final String invalidSpecMessage;
	private static final String algorithmNameDes;
	private static final String algorithmNameNone;
	private static final String joinLinkText;
	private static final String infoLinkText;
	
	static {
		// Every label is read once here. A key missing from either bundle makes getString throw,
		// and the class then fails to initialise. Some key strings differ from the field names and
		// must stay as the bundles spell them.
		ResourceBundle sdesc = Messages.getSessionBundle();
		ResourceBundle global = Messages.getGlobalBundle();
		joinLinkText = sdesc.getString("joinLinkText");
		infoLinkText = sdesc.getString("infoLinkText");
		algorithmNameDes = global.getString("algorithmNameDes");
		algorithmNameNone = global.getString("algorithmNameNone");
		
		publicSessionsHeader = sdesc.getString("publicSessionsHeader");
		privateSessionsHeader = sdesc.getString("privateSessionsHeader");
		currentSessionHeader = sdesc.getString("currentSessionHeader");
		portalsHeader = sdesc.getString("portalsHeader");
		oneSessionUpdated = sdesc.getString("oneSessionUpdated");
		manySessionsUpdated = sdesc.getString("manySessionsUpdated");
		currentlyAvailableSessionsHeader = sdesc.getString("currentlyAvailableSessionsHeader");
		storedSessionsMessage = sdesc.getString("storedSessionsMessage");
		storedSessionsHeader = sdesc.getString("storedSessionsHeader");
		clickToJoinMessage = sdesc.getString("clickToJoinMessage");
		noSessionMessage = sdesc.getString("noSessionMessage");
		sessionInfoMessage = sdesc.getString("sessionInfoMessage");
		sessionInfoHeader = sdesc.getString("sessionInfoHeader");
		joinSessionHeader = sdesc.getString("joinSessionHeader");
		joinSessionAllMediaButtonName = sdesc.getString("joinSessionAllMediaButtonName");
		sessionDescHeader = sdesc.getString("sessionDescHeader");
		externalReferencesHeader = sdesc.getString("externalReferencesHeader");
		contactInfoHeader = sdesc.getString("contactInfoHeader");
		emailHeader = sdesc.getString("emailHeader");
		phoneHeader = sdesc.getString("phoneHeader");
		sessionActiveHeader = sdesc.getString("sessionActiveHeader");
		sessionBandwidthLimit = sdesc.getString("sessionBandwidthLimit");
		applicationBandwidthLimit = sdesc.getString("applicationBandwidthLimit");
		conferenceBandwidthLimit = sdesc.getString("confecerenceBandwidthLimit");
		mediaConnectionsHeader = sdesc.getString("mediaConnectionsHeader");
		portalInformationHeader = sdesc.getString("portalInformationHeader");
		announcedUsingHeader = sdesc.getString("announcedUsingHeader");
		lastHeardFromHeader = sdesc.getString("lastHearedFromHeader");
		lastHeardFromMessage = sdesc.getString("lastHearedFromMessage");
		lastHeardFromUnknownMessage = sdesc.getString("lastHearedFromUnknownMessage");
		lastHeardFromLocalMessage = sdesc.getString("lastHearedFromLocalMessage");
		bwLimitCellHeader = sdesc.getString("bwLimitCellHeader");
		mediaCellHeader = sdesc.getString("mediaCellHeader");
		encodingCellHeader = sdesc.getString("encodingCellHeader");
		addressCellHeader = sdesc.getString("addressCellHeader");
		encryptionCellHeader = sdesc.getString("encryptionCellHeader");
		joinCellHeader = sdesc.getString("joinCellHeader");
		joinSessionSelectedMediaButtonName = sdesc.getString("joinSessionSelectedMediaButtonName");
		permSessionMessage = sdesc.getString("permSessionMessage");
		activeUntilMessage = sdesc.getString("activeUntilMessage");
		activeFromMessage = sdesc.getString("activeFromMessage");
		activeDuringMessage = sdesc.getString("activeDuringMessage");
		moreInfoHeader = sdesc.getString("moreInfoHeader");
		detailedInfoHeader = sdesc.getString("detailedInfoHeader");
		invalidSpecMessage = sdesc.getString("invalidSpec");
	}
	
	/**
	 * body holds the whole page from the header on; listItems gathers the list entries, which
	 * reach body only in finishPage.
	 */
	private StringBuffer body;
	private StringBuffer listItems;
	private  int sessionCount;
	private  boolean storedMode = false;
	
	/**
	 * Shared by all pages: buildSessionPage writes logoLinkHtml, then logoHtml, then a closing
	 * anchor tag.
	 */
	private static String logoHtml = "<A HREF=\"http://www.vendor.example/\"><IMG SRC=\"/images/vendor_logo_100_green.gif\" BORDER=0 ALIGN=\"middle\" WIDTH=100 HEIGHT=84></A>";
	private static String logoLinkHtml = "<A HREF=\"http://www.vendor.example/\">";
	/**
	 * Specifies the new logo to use in generated portal HTML. The separate
	 * logo link prefix is cleared.
	 * @param html new HTML for the portal logo.
	 */
	public static void setLogoHtml(String html)
	{
		// This is static state, so the change applies to every page built afterwards by any
		// instance.
		logoHtml = html;
		logoLinkHtml = "";
	}	
	
	/**
	 * buildNavBar tests only VIEW_PORTALS and VIEW_CURRENT; any other value is handled as neither.
	 */
	public static final int VIEW_NONE    = 0;
	public static final int VIEW_PUBLIC  = 1;
	public static final int VIEW_PORTALS = 2;
	public static final int VIEW_CURRENT = 3;
	
	/**
	 * Constructor for a session list page, optionally for stored sessions.
	 * @param header the page header text produced so far
	 */
	public SessionHtmlBuilder(String header, boolean stored)
	{
		// When stored is true, finishPage writes the stored-session count and header pattern
		// instead of the dated summary.
		this.storedMode = stored;
		body = new StringBuffer(100*1024); // initial size = 100k
		body.append(header);
		listItems = new StringBuffer(2*1024); // initial size = 2k
		listItems.append("<UL>\n");
		sessionCount = 0;
	}
	
	/**
	 * This behaves like the two-argument constructor with stored set to false.
	 */
	public SessionHtmlBuilder(String header){
		body = new StringBuffer(100*1024); // initial size = 100k
		body.append(header);
		listItems = new StringBuffer(2*1024); // initial size = 2k
		listItems.append("<UL>\n");
		sessionCount = 0;
		storedMode = false;
	}
	
	/**
	 * Closes BODY and HTML; use finishPage(false) to keep appending after the list.
	 */
	public void finish()
	{
		finishPage(true);
	}
	
	/**
	 * Call this once, after the last addSessionEntry, because each call appends the count and the
	 * list to body again. The "<UL>" opened in the constructor is closed here. Pass false to leave
	 * BODY and HTML open for more content.
	 */
	public void finishPage(boolean closeStructure)
	{
		String startText = "";
		
		if (!storedMode) {
			// Pattern argument 0 is the session count and argument 1 is the time the page is
			// built.
			Vector s = new Vector();
			s.add(new Integer(sessionCount));
			s.add(Messages.formatDate(new java.util.Date(), 3,1));
			
			// Zero sessions also use the singular pattern.
			if (sessionCount <= 1) {
				startText = Messages.format(oneSessionUpdated,s);		
			} 
			else {
				startText = Messages.format(manySessionsUpdated,s);
			}
			
			body.append(startText);
			body.append("<BR></BR>");
			body.append(currentlyAvailableSessionsHeader);
			body.append(listItems.toString()).append("</UL>");
		} 
		else {
			startText = Messages.format(storedSessionsMessage,sessionCount);
			body.append(startText);
			body.append("<BR></BR>");
			// In stored mode the list reaches the page only as the argument of the
			// storedSessionsHeader pattern.
			startText = Messages.format(storedSessionsHeader,listItems.toString());
			body.append(startText).append("</UL>");
		}
		
		if (true == closeStructure)
		{
			body.append("\n</BODY>\n</HTML>\n");
		} // if
	}
	
	public void addSessionEntry(CacheEntry cacheEntry, String key)
	{
		// The session id is escaped because it sits inside an HREF attribute.
		listItems.append("<LI><A HREF=\"/join/")
		.append(escapeHtml(cacheEntry.session.getId()))
		.append("\"><SMALL>")
		.append(joinLinkText)
		.append("</SMALL></A>&nbsp;&nbsp;<A HREF=\"/info/")
		.append(escapeHtml(cacheEntry.session.getId()))
		.append("\"><SMALL>")
		.append(infoLinkText)
		.append("</SMALL></A> - ")
		.append(escapeHtml(cacheEntry.session.name))
		.append("</LI>\n");
		// This count selects singular or plural text in finishPage.
		sessionCount++;
	}
	
	/**
	 * Builds HTML to link to the media of a session via a portal.
	 * @return a string enclosed in a DD tag, or an empty string if the
	 * session has no media.
	 */
	public String buildMediaLinks(SessionDescription sdesc, String key)
	{
			// No media gives an empty string, not an empty DD.
			if ((null == sdesc.media) || (0 == sdesc.media.length)) {
			return "";
			}
		
			boolean havePlayer = false;
			String mPlayer = "";
			String prinetoText = "";
			// The key must end in a four-character suffix such as ".sdp", which is cut off; a key
			// shorter than four characters throws. For example, "abc.sdp" gives "abc" and the link
			// "abc.html".
			String baseName = key.substring(0,key.length() - ".sdp".length());
			StringBuffer buff;
		
			// we might have an mPlayer representation of a session.
			if(1 <= sdesc.media.length) {	
			  havePlayer = true;
			  mPlayer = "<TD ALIGN=CENTER><A HREF=\"" + escapeHtml(baseName + htmlSuffix) + "\">"
				+ "<IMG SRC=\"/images/mPlayer.jpg\""
				+ " ALIGN=\"center\">" + "</A></TD>\n";
			  prinetoText = "<TD ALIGN=center><B>Vendor</B></TD>\n";
			}
			
			buff = new StringBuffer();
			
			buff.append("<BR><DT><I><B>").append(clickToJoinMessage).append("</B></I></DT>\n<DD>\n");
			
			buff.append("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=5>\n<TR>\n");
			
			// add link to mPlayer if available
			if (true == havePlayer) {
			buff.append(mPlayer).append("<TR>\n").append(prinetoText).append("\n");
		}
		
		buff.append("</TABLE></DD>\n");
		
		return buff.toString();
	}
	
	/**
	 * The page is built from static text only, with no navigation bar, since emptyNavBar returns
	 * nothing.
	 */
	public static String notInSessionPage() {
		return "<HTML>\n"
			+ "<HEAD>\n"
			+ "<TITLE>"
			+noSessionMessage
			+ "</TITLE>\n"
			+ "</HEAD>\n"
			+ "\n"
			+ "<BODY>\n"
			+ "<CENTER>"
			+logoHtml
			+ "<BR></BR>"
			+ SessionHtmlBuilder.emptyNavBar(-1, false)
			+ "<P>\n"
			+ "<FONT SIZE=\"+3\"><B>Currently not in a session.</B><BR></BR></FONT></P>\n"
			+ "</CENTER>\n"
			+ "</BODY>\n"
			+ "</HTML>\n";
	}

	public static String sessionPage(CacheEntry cacheEntry) {
		return buildSessionPage(cacheEntry, false, true);
	}
	
	/**
	 * Builds HTML for a page describing a particular session. Most text 
	 * used in the page comes from resource bundles.
	 */
	public static String buildSessionPage(CacheEntry cacheEntry, boolean participating, boolean showCurrent)
	{
		// desc.media must not be null, since its length is read without a check. When
		// participating, the join form is left out and the media rows have no checkboxes. Sections
		// with missing data are skipped, but the contact and active-time headings always appear.
		StringBuffer buff = new StringBuffer(400);
		SessionDescription desc = cacheEntry.session;
		String text = Messages.format(sessionInfoMessage, escapeHtml(desc.name)); 
		
		buff.append("<HTML>\n"
			+ "<HEAD>\n"
			+ "<TITLE>").append(text);
		buff.append("</TITLE>\n"
			+ "</HEAD>\n"
			+ "\n"
			+ "<BODY>\n");
			
		// append name of the session
		text = Messages.format(sessionInfoHeader, escapeHtml(desc.name));
		buff.append("<CENTER>\n");
		buff.append(logoLinkHtml).append(logoHtml).append("</A>");
		buff.append("<BR></BR><FONT SIZE=\"+3\"><B>").append(text);
		buff.append("</B></FONT><BR></BR>");
		
		// append navigation toolbar
		buff.append(SessionHtmlBuilder.emptyNavBar(participating?SessionHtmlBuilder.VIEW_CURRENT:
			-1, showCurrent));
		
		buff.append("</CENTER>\n"
			+ "<P>\n"
			+ "<DL>\n");
		// list links to join sessions
		if ((desc.media.length >= 1) && (!participating)) {
			if ("Vendor" != null) {
				buff.append("<P><DT><B>").append(joinSessionHeader).append("</B></DT>\n<DD>");
				// generate simple form joining all media
				buff.append("<FORM METHOD=GET ACTION=\"/join/").append(escapeHtml(desc.getId())).append("\">\n");
				buff.append("<INPUT TYPE=\"submit\" VALUE=\"").append(joinSessionAllMediaButtonName).append("\">\n</FORM>");
			}
			
			buff.append("</DD>\n</P>\n");
		}
		
		if (null != desc.information) {
			buff.append("<P><DT><B>").append(sessionDescHeader).append("</B></DT>\n<DD>");
			buff.append(linkifyText(desc.information));
			buff.append("</DD>\n</P>\n");
		
		} // if

		if (null != desc.uri) {
			try {
				// The URL object only checks that the text parses. Any exception, not only a
				// malformed URL, leaves out the whole external-references section.
				URL url = new URL(desc.uri);
				buff.append("<P><DT><B>").append(externalReferencesHeader).append("</B></DT>\n<DD>");
				buff.append("<A HREF=\"").append(escapeHtml(desc.uri)).append("\">");
				buff.append(escapeHtml(desc.uri)).append("</A>");
				buff.append("</DD>\n</P>\n");
			}
			
			catch (Exception e) {
				//the URI cannot be parsed, so swallow the exception
			}
		}
		
		buff.append("<P><DT><B>").append(contactInfoHeader).append("</B></DT>\n");
		
		if (null != desc.emails && desc.emails.length > 0) {
			int len = desc.emails.length;
			
			for ( int i = 0; i < len; i++) {
				text = Messages.format(emailHeader, escapeHtml(desc.emails[i]));
				buff.append("<DD>").append(text).append("<BR></BR>\n");
			}
			
			buff.append("</DD>\n");
		}
		
		if (null != desc.phones && desc.phones.length > 0) {
			int len = desc.phones.length;
			
			for ( int i = 0; i < len; i++) {
				text = Messages.format(phoneHeader, escapeHtml(desc.phones[i]));
				buff.append("<DD>").append(text).append("<BR></BR>\n");
			}
			buff.append("</DD>\n");
		}
		
		buff.append("</P>\n");
		
		// add lines to show time/date session is active
		buff.append("<P><DT><B>").append(sessionActiveHeader).append("</B></DT>\n");
		appendTimes(desc, buff);
		buff.append("</P>\n");
		
		
		TimeDescription t = desc.timing;
		// print the session-global bandwith values if available
		if (null != t && (("AS" == t.type.intern()) ||("CT" == t.type.intern()) ) ) { 
			buff.append("<P><DT><B>").append(sessionBandwidthLimit).append("</B></DT>\n<DD>");
			if ("AS" == t.type.intern()) {
				buff.append(Messages.format(applicationBandwidthLimit,t.value));
			}
			
			else {
				buff.append(Messages.format(conferenceBandwidthLimit,t.value));
			}
			
			buff.append("</DD>\n</P>\n");
		}
		
		// print the portal attribute if available
		String pa = desc.getAttribute("portalinfo");
		
		if (null != pa) {
			buff.append("<P><DT><B>");
			buff.append(SessionHtmlBuilder.portalInformationHeader).append("</B></DT>\n<DD>");
			buff.append(escapeHtml(pa)).append("</DD>\n</P>\n");
		}
		
		buff.append("<P><DT><B>").append(mediaConnectionsHeader).append("</B></DT>\n");
		appendMediaTable(desc, buff, participating);
		buff.append("</P>\n");
		
		// Tool and last-heard-from lines appear only for dirty entries.
		if (cacheEntry.dirty) {
		// display the announcing tool and last-heard-from information
			String[] s = SessionDescription.getAttributeValues(desc.attributes, "tool");
			
			// The first five characters of the tool value are skipped, so it must be longer than
			// five to show anything; a 12-character value shows its last 7.
			if(null != s && s.length > 0 && null != s[0] && s[0].length() > 5) {
			buff.append("<P><DT><B>").append(announcedUsingHeader).append("</B></DT>\n<DD>")
				.append(escapeHtml(s[0].substring(5))).append("</DD>\n</P>\n");
			}
			
			// print last heard from information
			buff.append("<P><DT><B>").append(lastHeardFromHeader).append("</B></DT>\n<DD>");		
			
			String ascii;
			// In all three messages the time shown is the time the page is built.
			if (null != cacheEntry.hostAddress) {
				Vector s2 = new Vector();
				s2.add(cacheEntry.hostAddress);
				s2.add(Messages.formatDate(new java.util.Date(), 3,1));
				ascii = Messages.format(lastHeardFromMessage, s2);
			}
			
			else {
				if (cacheEntry.persistent) {
					ascii = Messages.format(lastHeardFromLocalMessage, Messages.formatDate(new java.util.Date(), 3,1));
				}
		  
				else {
					ascii = Messages.format(lastHeardFromUnknownMessage, Messages.formatDate(new java.util.Date(), 3, 1));
				}
			}
			
			buff.append(ascii).append("</DD>\n</P>\n");
		}
		
		buff.append("</DL>\n"
			+ "</P>\n"
			+ "</BODY>\n"
			+ "</HTML>\n");
		
		return buff.toString();
	}

	/**
	 * Appends an HTML TABLE to show the media information for the specified
	 * session. This shows the media type, bandwidth limit (if available), 
	 * encoding protocol, IP address and encryption mode. If there is no media
	 * information, this method will do nothing.
	 */
	public static void appendMediaTable(SessionDescription sdesc, StringBuffer buff, boolean participating) {
		// A null or empty media array appends nothing at all, not even the DD.
		if (null == sdesc.media || 0 == sdesc.media.length) {
			return;
		}
		
		// build the media info table
		boolean doBwHeader = false;
		String bwCell = "";
		String mediaInfo = "";
		
		// check whether any medium has a bandwidth limit
		for ( int i = 0; i < sdesc.media.length; i++) {
		if (null != sdesc.media[i].timing) {
			doBwHeader = true;
			break;
			}
		}
		
		for ( int i = 0; i < sdesc.media.length; i++) {
				// The first whitespace-separated token of the media line is the media type; a
				// blank line throws NoSuchElementException.
				StringTokenizer mediaTok = new StringTokenizer(sdesc.media[i].mediaLine);
				String media = escapeHtml(mediaTok.nextToken());
				// Three address parts are read from this array, so getAddressParts must return at
				// least three.
				String addr[] = escapeHtml(SessionDescription.getAddressParts(sdesc, i, false));
				String ep = escapeHtml(SessionDescription.getEncoding(sdesc, i));
				String encryption = escapeHtml(getAlgorithmName(sdesc, sdesc.media[i]));
				
				if (true == doBwHeader) {
				if (null != sdesc.media[i].timing) {
					bwCell = "<TD>" + escapeHtml(String.valueOf(sdesc.media[i].timing.value)) + "</TD>";
				}
				
				else {
					// This keeps the column count equal for media without a limit.
					bwCell = "<TD>&nbsp;</TD>";
				}
			}
			
			
			if (true == participating) {	
			// list the media state
					mediaInfo+="<TR><TD>"
					+media
					+"</TD>"+"<TD>"
					+ep
					+"</TD>"+"<TD>"
					+addr[0]
					+"/"+addr[1]+"/"+addr[2]
					+"</TD>"+"<TD>"
					+ encryption +"</TD>"
					+bwCell +"</TR>\n";
			}
			
			else {
					// The checkbox is named by the whole media line and starts checked, so
					// submitting the form unchanged selects every medium.
					mediaInfo +=
					"<TR><TD><INPUT TYPE=\"checkbox\" NAME=\""
					+escapeHtml(sdesc.media[i].mediaLine)
					+"\" VALUE=\"on\" CHECKED></TD>"
					+"<TD>"
					+media
					+"</TD>"+"<TD>"
					+ep
					+"</TD>"+"<TD>"
					+addr[0]
					+"/"+addr[1]+"/"+addr[2]
					+"</TD>"+"<TD>"
					+encryption
					+"</TD>"+bwCell
					+"</TR>\n";
			}
		}
		
			String cgapHeader = "";
		if (true == doBwHeader) {
			cgapHeader = "<TH><B>" + bwLimitCellHeader + "</B></TH>";
		}
		
		/*
		* with media state info
		*/
		String mediaHeader;	
		if (true == participating) {
			mediaHeader = "<TR><TH><B>"+mediaCellHeader+"</B></TH>"
			+"<TH><B>"+encodingCellHeader+"</B></TH>"
			+"<TH><B>"+addressCellHeader+"</B></TH>"
			+"<TH><B>"+encryptionCellHeader
				+"</B></TH>"
				+ cgapHeader
				+"</TR>\n";
		} 
		
		else {
			mediaHeader = "<TR><TH><B>"
			+ joinCellHeader
			+"</B></TH><TH><B>"
			+ mediaCellHeader
			+"</B></TH>"
			+"<TH><B>"
			+encodingCellHeader
			+"</B></TH>"
			+"<TH><B>"
			+addressCellHeader
			+"</B></TH><TH><B>"
			+encryptionCellHeader
			+"</B></TH>"
			+ cgapHeader
			+"</TR>\n";
		}

		buff.append("<DD>");

		if (!participating) {
			// non-participating sites get a form to join selected media
			buff.append("<FORM METHOD=GET ACTION=\"/join/").append(escapeHtml(sdesc.getId())).append("\">\n");
			// This marks the request as a per-medium selection, unlike the all-media form on the
			// session page.
			buff.append("<INPUT TYPE=\"hidden\" NAME=\"selectmedia\" VALUE=\"true\">\n");
		}

		buff.append("<TABLE BORDER=2 CELLSPACING=0 CELLPADDING=5>\n");
		
		buff.append(mediaHeader)
		.append(mediaInfo);
		buff.append("</TABLE>\n");

		if (!participating) {
			buff.append("<P></P>\n<INPUT TYPE=\"submit\" VALUE=\"")
				.append(joinSessionSelectedMediaButtonName)
				.append("\">\n");

			buff.append("</FORM>\n");
		}
		
		buff.append("</DD>\n");
	}
		
	/**
	 * appends HTML media-selector form to buff
	 */
	private static void appendSelectMediaForm(SessionDescription sdesc, StringBuffer buff) {
		if (null == sdesc.media || 0 == sdesc.media.length) {
			return;
		}
		
		// build the media info table
		String	bwCell = "";
		String	mediaInfo = "";
		String mediaHeader; 

		// fill the table with table data
		for ( int i = 0; i < sdesc.media.length; i++) {
			StringTokenizer mediaTok = new StringTokenizer(sdesc.media[i].mediaLine);
			String media = escapeHtml(mediaTok.nextToken());
			String addr[] = escapeHtml(SessionDescription.getAddressParts(sdesc, i, false));
			String ep = escapeHtml(SessionDescription.getEncoding(sdesc, i));
			
			// fill in the checkboxes for media choice
			mediaInfo +="<TR><TD><INPUT TYPE=\"checkbox\" NAME=\""
					+escapeHtml(sdesc.media[i].mediaLine)
					+"\" VALUE=\"on\" CHECKED></TD>"
					+"<TD>"+media+"</TD>"		+"<TD>"
					+ep+"</TD>"+"<TD>"+addr[0]
					+"/"+addr[1]+"/"+addr[2]
					+"</TD>"
					+bwCell +"</TR>\n";
		} // for

		// write the table headers
		mediaHeader = "<TR><TH><B>" +joinCellHeader + "</B></TH><TH><B>"
					+ mediaCellHeader +"</B></TH>"
					+"<TH><B>" +encodingCellHeader +"</B></TH>"
					+"<TH><B>" +addressCellHeader +"</B></TH></TR>"
					+"<TH><B>" +encryptionCellHeader +"</B></TH>\n";

		buff.append("<DD>");
		// propose all possible session links for the session page
		buff.append("<FORM METHOD=GET ACTION=\"/join/").append(escapeHtml(sdesc.getId())).append("\">\n");
		buff.append("<INPUT TYPE=\"hidden\" NAME=\"selectmedia\" VALUE=\"true\">\n");
		buff.append("<TABLE BORDER=2 CELLSPACING=0 CELLPADDING=5>\n");
		buff.append(mediaHeader).append(mediaInfo);
		buff.append("</TABLE>\n<P></P>\n");
		buff.append("<INPUT TYPE=\"submit\" VALUE=")
								.append(joinSessionSelectedMediaButtonName)
								.append(">\n");
		buff.append("</FORM></DD>\n");
	} // appendSelectMediaForm

	/**
	 * appends to buff various strings describing the begin and ending times for the session.
	 */
	public static void appendTimes(SessionDescription sdesc, StringBuffer buff) {
		Vector dateList = new Vector();
		
		// Each entry is "start stop" in NTP seconds, separated by one space. An entry without a
		// space, or with a non-numeric part, throws. A null times array throws, and an empty one
		// appends nothing. Ranges with both ends non-zero are collected. The first entry with a
		// zero end prints one message and ends the loop.
		for (int i = 0; i < sdesc.times.length;) {
			String encryption = null,
			media = null;
			long stop = 0,
				start = 0;
			String te = sdesc.times[i]; // time element
			int sep = te.indexOf(' ');
			String d = te.substring(0,sep).trim(); // begin time (seconds)
			start = Long.parseLong(d);
			d = te.substring(sep+1).trim(); // end time
			stop = Long.parseLong(d);
			
			// For example, start 2208992400 minus 2208988800 is 3600 Unix seconds, which is
			// 3,600,000 ms, one hour after the Unix epoch.
			if ((0 != start) && (0 != stop)) {
				// show start and end times (NTP seconds converted to Unix time)
				d = Messages.formatDate(new java.util.Date((start - 2208988800L)*1000), 3, 3);			
				d = "<TR><TD><B><I>" + d + "</I></B></TD><TD>&nbsp;&nbsp;-&nbsp;&nbsp;</TD>";
			
				te = Messages.formatDate(new java.util.Date((stop - 2208988800L)*1000), 3, 3);
				te = "<TD><B><I>" + te + "</I></B></TD></TR>\n";
				dateList.addElement(d + te); // add the start-end dates to the 'During' list
			
				i++;
				continue;
			} // if
		
			// Ranges collected from earlier entries are dropped, so only the open-ended or
			// permanent message is shown.
			dateList.removeAllElements();
			
			if ((0 == start) && (0 == stop)) {
				buff.append("<DD>").append(permSessionMessage).append("</DD>");
			}
		
			else {
				if (0 == start) {
					// ends, but no start time
					d = Messages.formatDate(new java.util.Date((stop - 2208988800L)*1000), 3, 3);
					d = Messages.format(activeUntilMessage,d);
					buff.append("<DD>").append(d).append("</DD>");
				}
			
				else {
					// there is a start time, but no end
					d = Messages.formatDate(new java.util.Date((start - 2208988800L)*1000), 3, 3);
					d = Messages.format(activeFromMessage,d);
					buff.append("<DD>").append(d).append("</DD>");
				}
			} // if (start == 0) and stopTime == 0
			break;
		}

		if (false == dateList.isEmpty())
		{
			buff.append("<DD>").append(activeDuringMessage);
			buff.append("<BR></BR>\n<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0>\n");
			
			for ( int i = 0; i < dateList.size(); i++) {
				buff.append(dateList.elementAt(i)); 
			}
			
			buff.append("</TABLE></DD>\n");
		}  
	}

	public void appendSessionDetails(CacheEntry cacheEntry, String key,
		StringBuffer buff)
	{
		SessionDescription desc = cacheEntry.session;
		
		String id;
		if (key != null) {
			// The id keeps the characters from index 9 up to length minus 4, so the key must be at
			// least 13 characters long.
			id = key.substring(9, key.length() - htmlSuffix.length() + 1); // isolate private name
		} else {
			id = desc.name;
		}
		
		buff.append("<HR><A NAME=\"").append(escapeHtml(desc.getId())).append("\">\n<STRONG>").append(escapeHtml(desc.name)).append("</STRONG>\n<DL>");
		buff.append("<DT><B>").append(sessionDescHeader).append("</B></DT>\n<DD>");
		
		if (desc.information != null) {
			buff.append(linkifyText(desc.information));
		}
		
		if (desc.uri != null && isLinkableUri(desc.uri)) {
			buff.append(" (<A HREF=\"").append(escapeHtml(desc.uri)).append("\">").append(moreInfoHeader).append("</A>) ");
		}
		
		// append link to info page
		buff.append(" (<A HREF=\"/info").append(escapeHtml(id)).append("\">").append(detailedInfoHeader).append("</A>)");
		buff.append("</DD>\n<DT><B>").append(contactInfoHeader).append("</B></DT>\n");
		
		if (null != desc.emails && desc.emails.length > 0) {
			int len = desc.emails.length;
			
			for ( int i = 0; i < len; i++) {
				String text = Messages.format(emailHeader, escapeHtml(desc.emails[i]));
				buff.append("<DD>").append(text).append("<BR></BR>\n");
			}
			
			buff.append("</DD>");
		}
		
		if (null != desc.phones && desc.phones.length > 0) {
			int len = desc.phones.length;
			
			for ( int i = 0; i < len; i++) {
				String text = Messages.format(phoneHeader, escapeHtml(desc.phones[i]));
				buff.append("<DD>").append(text).append("<BR></BR>\n");
			}
			
			buff.append("</DD>");	
		}

		if (key != null) {
			// only show links if there's a key
			buff.append(buildMediaLinks(desc, key));
		}

		buff.append("</DL>");
	}
  
	/**
	 * Returns the HTML built by this object.
	 */
	public String getHtml()
	{
		// Returns what has been appended so far; call finishPage first to get a complete page.
		return body.toString();
	}

	// escapes angle brackets in order to display embedded URI's in client side popups
	public static String escapeAngleBrackets(String spec) {
		// Null returns null, and text without both '<' and '>' is returned unchanged.
		if (null == spec)
		return spec;
		String rs = "";
		int start = spec.indexOf('<'), stop = spec.indexOf('>', start + 1);
		
		if ((-1 == start) || (-1 == stop)) {
			return spec;
		}
		
		return spec.substring(0,start) + "&lt;" + spec.substring(start+1,stop) + "&gt;" + spec.substring(stop+1);
	} // escapeAngleBrackets

	/**
	 * This escapes the five characters that matter in element text and in single- or double-quoted
	 * attributes; null comes back as null. The extra 16 characters of capacity leave room for a
	 * few entities before the buffer grows.
	 */
	private static String escapeHtml(String s) {
		if (null == s) {
			return s;
		}
		StringBuffer out = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * A null array comes back as null, and null elements stay null. The input array is not
	 * changed.
	 */
	private static String[] escapeHtml(String[] parts) {
		if (null == parts) {
			return parts;
		}
		String[] out = new String[parts.length];
		for (int i = 0; i < parts.length; i++) {
			out[i] = escapeHtml(parts[i]);
		}
		return out;
	}

	/**
	 * Only MalformedURLException is caught, which also covers an unknown protocol.
	 */
	private static boolean isLinkableUri(String uri) {
		try {
			new URL(uri);
			return true;
		}
		catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Creates a HTML link from a text string. The markup &lt;A HREF=\"" 
	 * is added to the beginning and the end of the string, and &lt;/A&gt; is added
	 * at the end of the string. If the first or last characters are not part of 
	 * the string that will be used as the link text, they are excluded and 
	 * returned in their original location.
	 * @param str the string that holds both link text and some other text
	 * @return    string that holds one link and the original text if it
	 *            was not part of the link text.
	 */

	public static String makeLink(String str)
	{
		boolean alphastartFlag = false,
			alphaendFlag = false;
		char firstChar = str.substring(0, 1).toLowerCase().charAt(0),
			lastChar = str.substring(str.length() - 1, str.length()).toLowerCase().charAt(0);

		if ((firstChar < 'a') || (firstChar > 'z'))
		{
			alphastartFlag =true;
		}

		if ((lastChar < 'a') || (lastChar > 'z'))
		{
			alphaendFlag =true;
		}

		if ((alphastartFlag == false) && (alphaendFlag == false))
		{
			return "<A HREF=\"" + str + "\">" + str + "</A>";
		}

		else if ((alphastartFlag == true) && (alphaendFlag == false))
		{
			return str.substring(0, 1) + "<A HREF=\"" + str.substring(1, str.length()) +
							"\">" + str.substring(1, str.length()) + "</A>";
		}

		else if ((alphastartFlag == false) && (alphaendFlag == true))
		{
			return "<A HREF=\"" + str.substring(0, str.length() - 1) + "\">" + str.substring(0,
							str.length() - 1) + "</A>" + str.substring(str.length() - 1, str.length());
		}
		
		else if ((alphastartFlag == true) && (alphaendFlag == true))
		{
			return str.substring(0, 1) + "<A HREF=\"" + str.substring(1, str.length() - 1) +
							"\">" + str.substring(1, str.length() - 1) + "</A>" +
							str.substring(str.length() - 1, str.length());
		}
		
		return null;
	}
	/**
	 * Prefixes are tried in this order. The first one found anywhere in a word starts the link,
	 * and the rest of that word belongs to the link.
	 */
	private static final String[] schemePrefixes = {
		"http://",
		"https://",
		"ftp://",
		"mailto:",
		"gopher://"
	};

	/**
	 * Processes a block of text and replaces URLs with HTML links to those URLs.
	 * @param text a string containing URLs
	 */
	public static String linkifyText(String text) {
		StringBuffer j = new StringBuffer(text.length()); 
		StringTokenizer st = new StringTokenizer(text);
		
		while (st.hasMoreTokens()) {
			String word = st.nextToken();
			boolean htmlEmitted = false;

			prefixLoop:
			for ( int i = 0; i < schemePrefixes.length; i++) {
				int i2 = word.indexOf(schemePrefixes[i]);
				if (i2 == -1) {
							continue;
				}
				// Found URL prefix
				j.append(' ').append(escapeHtml(word.substring(0,i2)));
				// The URL is escaped once and used for both the HREF and the link text.
				String url = escapeHtml(word.substring(i2));
				j.append("<A HREF=\"").append(url);
				j.append("\">").append(url).append("</A>");
				htmlEmitted = true;
				break prefixLoop;
			}
			if (!htmlEmitted) {
				// Not the start of a URL, so emit it as is
				j.append(' ').append(escapeHtml(word));
			}
		}
		return j.toString();
	}
	
	/**
	 * Returns the algorithm name for encrypted media. The DES label is
	 * returned if a key is given without an algorithm attribute.
	 * 
	 * @param desc       the session description that holds the medium with algorithm info
	 * @param mediaWatch the medium that carries the algorithm info
	 */
	public static String getAlgorithmName(SessionDescription desc, MediaDescription2 mediaWatch) {
		// A cipher attribute on the medium wins over one on the session; the empty if-blocks exist
		// only for their assignments. With a "/" present, the name lies between the first ":" and
		// the first "/", so "x:abc/def" gives "abc". Without a ":", the name starts at index 0,
		// and a "/" before the ":" throws.
		String la;
		// name the algorithm based on the first mention at medium or session level
		if (null != (la = mediaWatch.getCipher())) {
		} // if
		else if (null != (la = desc.getCipher())) {
		} // if alg

		// get the algorithm name from the attribute line
		if (null != la) {
			int p,
				mark = la.indexOf(":") + 1;
			int mark2 = la.indexOf("/");

			if (mark2 >= 0) {
				la = la.substring(mark,mark2); 
			} // if key=prompt-uri
			else if ((p = la.indexOf("alg=")) >= 0) { 
				// MIKEY
				la = la.substring(p + 4);
				// The name runs from after "alg=" to the next comma, so "k alg=AES,x" gives "AES";
				// with no comma it runs to the end.
				mark2 = la.indexOf(",");
				if (mark2 >= 0) {
					la = la.substring(0, mark2);
				}
			} // if alg
			else { 
				// unrecognised specification
				la = new String(invalidSpecMessage);
			}
		}

		// no algorithm attribute; DES if a key is given at media or session level
		else if ((null != mediaWatch.encryptionKey) || (null != desc.encryptionKey)) {
			la = new String(algorithmNameDes);
		}
		
		else { 
			// no encryption
			if (null == la) {
				la = new String(algorithmNameNone);
			}
		}
		return la;
	}
	public static final String mediaNames[] = {
		"mPlayer", "audio", "video", "mdesk"
	};

	public static final String logoFiles[] = {
		"vendor_logo_100_green.gif"
	};

	public static final String htmlSuffix = ".html";

	/**
	 * This always returns an empty string and ignores both arguments; the pages built here call it
	 * instead of buildNavBar.
	 */
	public static String emptyNavBar(int from, boolean path) {
		return "";
	}
	
	/**
	 * The entry for the current view is plain text rather than a link. The current-session link
	 * appears only when path is true and from is not VIEW_CURRENT.
	 */
	public static String buildNavBar(int from, boolean path) {
			StringBuffer buf = new StringBuffer();
			buf.append("<SMALL>");
			
			if (from == VIEW_PORTALS) {
				buf.append("[ ").append(portalsHeader).append(" ]");
			}
			
		else {
			  buf.append("[ <A HREF=\"/portals/\">").append(portalsHeader).append("</A> ]");
			}
			
			buf.append("&nbsp;&nbsp;");
				
			if (path && from != VIEW_CURRENT) {
				buf.append("[ <A HREF=\"/current/\">").append(currentSessionHeader).append("</A> ]");
			}
				
			else {
				buf.append("[ ").append(currentSessionHeader).append(" ]");
			}
			
			buf.append("</SMALL>\n");
			return buf.toString();
	}
} // SessionHtmlBuilder
