package unnamed;

import java.text.ParseException;
import java.util.ListIterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

/** This class implements digest authentication, except for
  * Quality of Protection (QOP). Instances have a list of Credentials for
  * lookup of credentials matching a given realm.
  *
  */
public class CredentialManager {

  /* List of Credential objects bound to a specific realm */
  private Vector users;
  /**
   * Credentials whose realm was null or "*". The first one answers any realm that has no exact
   * match.
   */
  private Vector wildcardUsers;
  private SipEventListener owner;

  /** Constructor. */
  public CredentialManager(SipEventListener owner, Properties props) {
    this.owner = owner;
    users = new Vector();
    wildcardUsers = new Vector();
    if (props != null) {
      loadProperties(props);
    }
  }

  /** Return true if a credential for the realm exists, or any wildcard credential.
    */
  
  public boolean hasCredential(String realm) {
    // Stored realms are trimmed before comparing, but the realm argument is not.
    for (int i = 0; i < users.size(); i++) {
      String r = ((Credential)users.elementAt(i)).getRealm();
      if (r!=null && r.trim().equals(realm)) {
        return true;
      }
    }
    // Any wildcard entry makes every realm count as known.
    if (wildcardUsers.size() > 0) {
      return true;
    }
    return false;
  }
  
  
  /** Return the username entry from the list whose realm matches the provided realm
   * returns null if a user name for a given realm is nonexistant.
   */
  public String getUsername(String realm) {
    for (int i = 0; i < users.size(); i++) {
      Credential u = (Credential)users.elementAt(i);
      String r = u.getRealm();
      if (r!=null && r.trim().equals(realm)) {
        return u.getUsername();
      }
    }
    if (wildcardUsers.size() > 0) {
      // Only the first wildcard credential is ever used.
      return ((Credential)wildcardUsers.firstElement()).getUsername();
    }
    return null;
  }

  /** Report back the password of the relevant user with the 
    * provided realm.
    */
  public String getPassword(String realm) {
    for (int i = 0; i < users.size(); i++) {
      Credential u = (Credential)users.elementAt(i);
      String r = u.getRealm();
      if (r!=null && r.trim().equals(realm)) {
        return (u.getPassword());
      }
    }
    if (wildcardUsers.size() > 0) {
      return ((Credential)wildcardUsers.firstElement()).getPassword();
    }
    return null;
  }

  /** Add a set of credentials to the table.*/
  public void addCredential(String username, String password, String realm) {
    Credential u = new Credential();
    u.setUsername(username);
    u.setRealm(realm);
    u.setPassword(password);
    // A null or "*" realm makes this a wildcard credential.
    if (realm == null || realm.compareTo("*") == 0) {
      wildcardUsers.addElement(u);
    } else {
      users.addElement(u);
    }
  }

  /** Handle a challenge from a remote server.*/
  public Request handleChallenge(Response challenge,
	Request request, HeaderFactory hf) {
    /* Work on a copy of the original request. */
    Request challengeResponse = (Request) ((Message) request).clone();
    boolean proxyAuthentication = false;
    ListIterator authenticationHeaders = null;

    // A null challenge fails here. The clone leaves the caller's request unchanged.
    if (challenge == null || challengeResponse == null) {
      throw new NullPointerException
	("A null argument was passed to handle challenge.");
    }

    CallIdHeader callIdHeader = (CallIdHeader)
		challenge.getHeader(CallIdHeader.NAME);

    // Only 401 and 407 carry challenges. Any other status leaves the iterator null and ends in the
    // SecurityException below.
    if (challenge.getStatusCode()  ==
		 Response.UNAUTHORIZED) {
      authenticationHeaders = challenge.getHeaders
	    		(WWWAuthenticateHeader.NAME);
    } else if (challenge.getStatusCode()
	   == Response.PROXY_AUTHENTICATION_REQUIRED) {
      authenticationHeaders = challenge.getHeaders
	    		(ProxyAuthenticateHeader.NAME);
      proxyAuthentication = true;
    }

    if (authenticationHeaders == null) {
      throw new SecurityException
		    ("Could not find WWWAuthenticate or ProxyAuthenticate headers");
    }

    /* Remove all the authorization headers from the request */
    challengeResponse.removeHeader(AuthorizationHeader.NAME);
    challengeResponse.removeHeader(ProxyAuthorizationHeader.NAME);

    // Starts true, so a response with no challenge headers throws at the end. It is rechecked per
    // challenge only while still true, and the first realm without an already correct digest in
    // the original request clears it for good.
    boolean invalidCredentials = true;
    AuthorizationHeader authHeader = null;
    while (authenticationHeaders.hasNext()) {
      // The cast also covers Proxy-Authenticate headers, because ProxyAuthenticateHeader extends
      // WWWAuthenticateHeader in JAIN SIP.
      WWWAuthenticateHeader wwwAuthHeader =
		(WWWAuthenticateHeader) authenticationHeaders.next();

      String realm = wwwAuthHeader.getRealm();

      String uri = challengeResponse.getRequestURI().toString();

      String method = challengeResponse.getMethod();

      String userName = null;

      String password = null;

      String nonce = wwwAuthHeader.getParameter("nonce");

      /** The client nonce */
      String cnonce = wwwAuthHeader.getParameter("cnonce");

      // Without a credential, username and password stay null and the digest is still computed
      // with them.
      if (hasCredential(realm))
      {
        userName = getUsername(realm);
        password = getPassword(realm);
      } else {
        /* The user is not asked to supply credentials yet. */
        System.err.println("Credentials for realm: " + realm + " not found " +
                "and we cannot ask the user (not done yet).");
      }

      DigestCalculator digestCalculator = new DigestCalculator();
      String response = null;
      try {
        digestCalculator.compute(realm,
	  				userName, uri, nonce, password,
					method, cnonce, "MD5");

      } catch (Exception ex) {
			ex.printStackTrace();
			// A failed digest computation abandons the whole answer and returns null.
			return null;
      }
      response = digestCalculator.getDigest();
      // Checks the original request, not the copy, because the copy's authorization headers were
      // removed above.
      if (invalidCredentials) {
        // credentials already sent correctly but challenged again are invalid
        invalidCredentials =
          verifyAuthorization(request,proxyAuthentication,
            realm,uri,userName,password,method);

      }

      try {
        AuthorizationHeader authorization = null;
        // A 401 is answered with Authorization, a 407 with Proxy-Authorization.
        if (!proxyAuthentication) {
          authorization = (AuthorizationHeader)
            hf.createAuthorizationHeader("Digest");
        } else {
          authorization = (AuthorizationHeader)
            hf.createProxyAuthorizationHeader("Digest");
        }

        authorization.setParameter("username", userName);
        authorization.setParameter("realm", realm);
        authorization.setParameter("uri", uri);
        authorization.setParameter("algorithm", "MD5");
        String opaque = wwwAuthHeader.getParameter("opaque");
        authorization.setParameter("opaque", opaque != null ? opaque : "");
        authorization.setParameter("nonce", nonce);
        authorization.setParameter("response", response);

        // One header is added per challenge, so several realms give several headers.
        challengeResponse.addHeader(authorization);

      } catch (ParseException ex) {
        ex.printStackTrace();
        return null;
      }
    }
    // Thrown when every challenged realm already had a correct digest in the sent request, so the
    // same credentials were challenged again.
    if (invalidCredentials) {
        throw new SecurityException("Invalid credentials!");
    }
    return challengeResponse;
  }

  /**
   * Verifies if there exist valid response elements in the request.
   * @param request The request on which the verification should be made
   * @param proxyAuthentication if true then it will look for Proxy-Authorization
   * @param realm used to make the challenge
   * @returns true if the credentials are valid
   **/
  private boolean verifyAuthorization(Request request, boolean proxyAuthentication,
          String realm, String uri, String username, String password, String method) {
    String response;
    ListIterator it;

    // Reads the header kind matching the challenge. The cast works because
    // ProxyAuthorizationHeader extends AuthorizationHeader.
    it = request.getHeaders((proxyAuthentication?ProxyAuthorizationHeader.NAME:AuthorizationHeader.NAME));
    while (it.hasNext()) {
      AuthorizationHeader h = (AuthorizationHeader)it.next();
      // Only headers for this realm count. Nonce and cnonce come from the sent header, so the
      // digest is recomputed the way it was sent.
      if (realm.equals(h.getParameter("realm"))) {
        try {
          String nonce = h.getParameter("nonce");
          String cnonce = h.getParameter("cnonce");
          response = h.getParameter("response");
          DigestCalculator dc = new DigestCalculator();
          dc.compute(realm,username,uri,nonce,password,method,cnonce,"MD5");
          if (!response.equals(dc.getDigest())) {
            continue;
          } else {
            return true;
          }
        } catch (Exception e) {
          // A header that fails to compute is skipped and the next one is tried.
          e.printStackTrace();
        }
      }
    }
    return false;
  }

  /**
   * Parses the credentials contained in the formatted string
   * and stores the credentials in the credentials manager
   */
  public void parseCredentials(String creds) {
    String name;
    String realm;
    String passwd;
    if (creds != null) {
      // Entries are split by ";" and fields by ",". StringTokenizer drops empty tokens, so "a,,r"
      // has two tokens and is skipped.
      StringTokenizer user_list = new StringTokenizer(creds,";");
      while (user_list.hasMoreElements()) {
        String user_entry = user_list.nextToken();
        StringTokenizer user_entry_st = new StringTokenizer(user_entry,",");
        if (user_entry_st.countTokens() != 3) {
          System.err.println("Wrong amount of elements in credential. Found " +
                  user_entry_st.countTokens() + ", should be 3.");
          continue;
        }
        // The text lists username, password, realm, which matches addCredential's parameter order.
        name = user_entry_st.nextToken().trim();
        passwd = user_entry_st.nextToken().trim();
        realm = user_entry_st.nextToken().trim();
        addCredential(name,passwd,realm);
        
        if (SipAgent.isDebug())
        {
            System.out.println(
	        	"Added user credentials: " +
		    name + " " + 
		    "******" + " " + realm);
        }
      }
    }
  }

  /**
   * Loads credentials from given properties. The properties must have the property
   * prineto.sip.credentials and be on the format:
   * <username>,<password>,<realm>;<username>,<password>,<realm>
   * espacially not allowing , or ; inside of the usernames, passwords or realms.
   */
  public void loadProperties(Properties props) {
    // Nothing is loaded when the property is missing or empty.
    String creds = props.getProperty("prineto.sip.credentials");
    if (creds != null && creds.length() > 0) {
      parseCredentials(creds);
    }
  }
}
