package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Helper class with SDP related utility methods.
 */
public class SdpUtils {

	/**
	 * Tries to parse SDP data from the string sdpData. Then it rewrites some 
	 * important parts of the SDP (the session-id etc ) and returns it. 
	 * @param sdpData SDP data.
	 * @param myName fully qualified domain name of the user who issued this request.
	 * @param hostname ip address.
	 * @return SDP object or null on error.
	 * @throws ProtocolException on SDP parsing error.
	 */
	public static SessionDescription rewriteSdp(String sdpData, String myName, String hostname) throws ProtocolException {
		SessionDescription sdp;
		// Parsing errors reach the caller as ProtocolException. An invalid but parsed SDP gives
		// null.
		sdp = new SessionDescription(sdpData); // Will not swallow any exceptions
		return rewriteSdpConnection(sdp, myName, hostname);
	}

	/**
	 * Rewrites some parts of an SDP session description, such as session-id.
	 * The SDP is cloned first, so the input parameter is not altered.
	 * Use this on an inbound request (such as an invite) to generate a response.
	 * @param myName fully qualified domain name of the user who issued this request.
	 * @param hostname ip address. 
	 * @return new SDP object or null on SDP error.
	 */
	public static SessionDescription rewriteSdpConnection(SessionDescription s, String myName, String hostname) {
		// Works on a clone, so the caller's object is untouched even when null is returned.
		s = (SessionDescription)s.clone();
		
		if (!s.isValid())
			return null;
			
		s.origin.username = myName;
		// The mask clears the sign bit, so the ids print as non-negative decimals; -5 becomes
		// 2147483643.
		s.origin.sessionId = String.valueOf(NetUtil3.randomInt() & 0x7FFFFFFF);
		s.origin.sessionVersion = String.valueOf(NetUtil3.randomInt() & 0x7FFFFFFF);
		s.origin.address = hostname;
		// Regenerated so the origin text matches the edited fields.
		s.originLine = s.origin.toString();			

		// The session connection is replaced only if present. Every media line then gets the same
		// address.
		if (s.connection != null)
			s.connection = "IN IP4 " + hostname;

		if (s.media != null) {
			for (int k=0; k < s.media.length; ++k) {
				s.media[k].connection = "IN IP4 " + hostname;
				// Every media line, audio included, gets a fresh random even port from the video
				// range.
				s.media[k].setPort(String.valueOf(NetAddressUtils.randomEvenVideoPort()));
			}
		}
		return s;
	}


    /**
     * Takes two sdp and returns a copy of s1 that keeps only the media also offered
     * in s2, with the connection info of s2.
     * @return the merged sdp
     */
	public static SessionDescription mergeSdp(SessionDescription s1, SessionDescription s2) {
		return mergeSdpWithPorts(s1, s2, null);
	}

	public static SessionDescription mergeSdpWithPorts(SessionDescription s1, SessionDescription s2, PortManager pm) {
		if (SipAgent.isDebug()) 
			System.err.println("MergeSDP merging:\n-----------------------------\n" + s1
				+ "-----------------------------\n" + s2 + "-----------------------------");
		SessionDescription newS = (SessionDescription) s1.clone();
		int nbrDeleted = 0;

		// Bara s1 info och s2 mediainfo
		for (int mSessCounter = s1.media.length; mSessCounter > 0; --mSessCounter) {
			String meds1 = SessionDescription.getMediaTypeAt(s1, mSessCounter-1).toUpperCase();
			int mpcounts;
			boolean foundIt = false;
			boolean isApplication = false;
			if (meds1.compareTo("APPLICATION") == 0)
	        	isApplication = true;			
			for (mpcounts = s2.media.length; mpcounts > 0; --mpcounts) {
				String meds2 = SessionDescription.getMediaTypeAt(s2, mpcounts-1).toUpperCase();
				if (meds2.compareTo(meds1) == 0 && s2.media[mpcounts-1].getPortText().compareTo("0") != 0) {
					if (!isApplication) {
			        	foundIt = true;
			        	break;
					} else {
						if (s1.media[mSessCounter-1].getFormatName().compareTo(
							s2.media[mpcounts-1].getFormatName()) == 0) {
							foundIt = true;
							break;
						}
					}
				}
			}
			
			if (foundIt) {
				// s2's per-media connection wins; otherwise its session connection is used.
				if (s2.media[mpcounts-1].connection != null &&
				    s2.media[mpcounts-1].connection.length() != 0) {
					newS.media[mSessCounter-1].connection = s2.media[mpcounts-1].connection;
				} else {
					newS.media[mSessCounter-1].connection = s2.connection;
				}
					if (s2.media[mpcounts-1].getPortText().compareTo("0") != 0)
						newS.addMediaAttribute("sendport:"+s2.media[mpcounts-1].getPortText(), mSessCounter-1);
			} else {
				// Unmatched slots are nulled here and removed after the loop.
				newS.media[mSessCounter-1] = null;
				nbrDeleted++;
			}
		}
	    if (nbrDeleted > 0) {
			MediaDescription2 tempReference[] =
				new MediaDescription2[newS.media.length-nbrDeleted];
			int j = 0;

			for (int ii = 1; ii <= newS.media.length; ++ii) {
				if (newS.media[ii-1] != null) {
					tempReference[j++] = (MediaDescription2)
						newS.media[ii-1].clone();
				}
			}
			newS.media = tempReference;
		}
		return newS;
	}

	public static SessionDescription createEmptySdp() {
		return createSdp(null, false, true, true, null, null, null);
	}

	public static SessionDescription createProxySdp(SessionDescription s, boolean copyPortals) {
		return createSdp(s, copyPortals, true, true, null, null, null);
	}

	/**
	 * This thing creates an SDP
	 * @param myInfo If true, copies the session info of s.
	 * @param address if non-null, it assumes that this application is proxying the sdp
	 * and takes the ports from ram.
	 * @return the SDP or null if the ports could not be allocated.
	 */
	public static SessionDescription createSdp(SessionDescription s, boolean myInfo, boolean audio, boolean video, String address, PortManager ram, String address2) {
		String ip = null;
		boolean proxy = false;
		// address switches on proxy mode and ram ports; address2 only sets the IP; otherwise the
		// local address is used.
		if (address != null) {
			ip = address;
			proxy = true;
		} else if (address2 != null)
			ip = address2;
		else 
			ip = HostInfo.getLocalHostAddress();

		SessionDescription newSDP = new SessionDescription();
		// Create a session description.
		newSDP.version = 0;
		newSDP.originLine = "- 0 0 IN IP4 " + ip;
		newSDP.name = "SIP Call";
		newSDP.connection = "IN IP4 " + ip;
		newSDP.times = new String[] {"0 0"};
		
		MediaDescription2 md = null;
		int port = -1;
		Vector audioPorts = new Vector();
		try {
			// One media line per audio or video entry in s, in s's order; other types are skipped,
			// and a null s gives no media.
			for (int i=0; s != null && i < s.media.length; ++i) {
				String type = s.media[i].getMediaType();		
				if (type != null) {						
					if (Constants2.AUDIO.equals(type) && audio) {
						md = new MediaDescription2();
						if (proxy) {
							port = ram.getPortPair();
							
							// Recorded so the pairs can be returned if parsing fails.
							audioPorts.add(new Integer(port));
						} else {
							port = NetAddressUtils.randomEvenVideoPort();
						}
						md.mediaLine =  "audio " + port + " RTP/AVP 0";				            
						newSDP.addMedia(md);
					} else	if (Constants2.VIDEO.equals(type) && video) {
						md = new MediaDescription2();
						if (proxy) {
							port = ram.getPortPair();
							audioPorts.add(new Integer(port));
						} else {
							port = NetAddressUtils.randomEvenVideoPort();
						}
			            md.mediaLine = "video " + port + " RTP/AVP 31";
						newSDP.addMedia(md);
						// Applied to the media line just added, which is the last one.
						newSDP.addMediaAttribute("rtpmap:31 H261/90000", newSDP.media.length-1);
					}
				}
			}
		} catch (SdpParseException e) {
			e.printStackTrace();
			// Give back the allocated ports.
			for (Enumeration vEnum = audioPorts.elements(); vEnum.hasMoreElements();) {
				ram.returnPortPair((Integer)vEnum.nextElement());
			}
			return null;
		}
		SessionDescription tmp = new SessionDescription();
		try {
			// The text round trip builds a parsed object; a parse error is only printed, leaving
			// tmp partly filled.
			tmp.parse(newSDP.toString());
		} catch (ProtocolException e) {
			e.printStackTrace();
		}
		// Copies session-level fields only; any failure, such as a null origin, is logged and the
		// rest is kept.
		if (myInfo && s != null) {
			try {
				tmp.version = s.version;
				tmp.originLine = s.originLine;
				tmp.origin = (Origin)s.origin.clone();
				tmp.name = s.name;
				tmp.information = s.information;
				tmp.uri = s.uri;
				tmp.emails = s.emails;
				tmp.phones = s.phones;
			} catch (Exception e) {
				System.err.println("Error copying session info for proxy SDP.");
			}
		} 
		
		SessionDescription tmp2 = new SessionDescription();
		String strThread;
		strThread = tmp.toString();
		try {
			// If conversion fails, the unconverted text is parsed instead.
			strThread = NetUtil3.toAscii(strThread);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			System.err.println("continuing anyhow...");
		}
		
		try {
			tmp2.parse(strThread);
		} catch (ProtocolException e2) {
			e2.printStackTrace();
		}
		return tmp2;
	}

	/**
	 * This thing creates an SDP file based on address & port info for the video and audio modules.
	 * Fields that are not applicable are represented by -1.
	 * @return the SDP or null if neither port is given.
	 */
	public static SessionDescription createSdpForAddresses(
		String videoAddr, int videoPort,
		String audioAddr, int audioPort) {
		SessionDescription newSDP = null;
		String origAddr = null;
		// -1 marks an absent stream. The origin and session address come from audio when present,
		// else from video.
		if (audioPort != -1)
			origAddr = audioAddr;
		else if (videoPort != -1)
			origAddr = videoAddr;
		else {
			System.err.println("createSDPFileFromAddressInfo: neither audio nor video active!!");
			return newSDP;
		}
		newSDP = new SessionDescription();
		newSDP.version = 0;
		newSDP.originLine = "- 0 0 IN IP4 " + origAddr;
		newSDP.name = "SIP Call";
		newSDP.connection = "IN IP4 " + origAddr;
		newSDP.times = new String[] {"0 0"};
		MediaDescription2 md;

		if (audioPort != -1) {
			md = new MediaDescription2();
			md.mediaLine = "audio " + audioPort + " RTP/AVP 0";
			md.connection = "IN IP4 " + audioAddr;
			newSDP.addMedia(md);
		}

		if (videoPort != -1) {
			md = new MediaDescription2();
			md.mediaLine = "video " + videoPort + " RTP/AVP 31";
			md.connection = "IN IP4 " + videoAddr;
			newSDP.addMedia(md);
		}

		return newSDP;
	}
	

	/**
	 * Adds attribute "sip_call_via_rtpproxy" to the Session Description
	 * to denote that this SDP has been proxied via rtpproxy.
	 * @param sdp Will be modified in-place.
	 * @return The SDP with attribute added.
	 */
	public static SessionDescription markViaRtpProxy(SessionDescription sdp) {
			sdp.addAttribute("sip_call_via_rtpproxy");
			return sdp;		
	}

	/**
	 * True if SDP has been marked with "sip_call_via_rtpproxy".
	 * @param sdp the session description.
	 * @return true if the attribute is present.
	 */
	public static boolean isViaRtpProxy(SessionDescription sdp) {
		if ((sdp == null) || (sdp.attributes == null))
			return false;

		for (int k=0; k < sdp.attributes.length; ++k) {
			// A prefix match, so the attribute also counts when it carries a value.
			if (sdp.attributes[k].startsWith("sip_call_via_rtpproxy")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds attribute "sip_call_from_portal" to the Session Description
	 * to denote that this SDP has been generated by a portal.
	 * @param sdp the session description.
	 * @return The SDP with attribute added.
	 */
	public static SessionDescription markFromPortal(SessionDescription sdp) {
			sdp.addAttribute("sip_call_from_portal");
			return sdp;		
	}

	/**
	 * True if SDP has been marked with "sip_call_from_portal",
	 * @param sdp the session description.
	 * @return true if the attribute is present.
	 */
	public static boolean isFromPortal(SessionDescription sdp) {
		if ((sdp == null) || (sdp.attributes == null))
			return false;

		for (int k=0; k < sdp.attributes.length; ++k) {
			if (sdp.attributes[k].startsWith("sip_call_from_portal")) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Adds the user's name, nickname and phone attributes to the SDP.
	 * @param userLogin the value used for all three attributes.
	 * @param sdp the session description, will be modified in-place.
	 * @return The SDP with attribute added.
	 */
	public static SessionDescription addUserInfo(
		String userLogin, SessionDescription sdp) {
		// The same login is used for name, nickname and phone.
		sdp.addAttribute("prineto.user.name:"+userLogin);
		sdp.addAttribute("prineto.user.nickname:"+userLogin);
		sdp.addAttribute("prineto.user.phone:"+userLogin);	
		return sdp;		
	}
}
