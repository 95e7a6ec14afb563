package ice.net;

import java.net.URL;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the browser engine's authentication manager (the engine itself is not in this
 * tree). When a site asks for a password, its listeners are asked; the answer is sent as HTTP Basic
 * authorization and, once given, sent to that site again with later requests.
 */
public class AuthenticationManager {

    private Vector listeners = new Vector();

    /** Authorization header values by host:port. */
    private Hashtable answers = new Hashtable();

    public void addAuthenticationListener(AuthenticationListener l) {
        listeners.addElement(l);
    }

    /** The authorization last given for url's site, or null. */
    String getAuthorization(URL url) {
        return (String) answers.get(site(url));
    }

    /**
     * Asks the listeners for a user name and password for realm at url's site. Returns the
     * Authorization header value, or null when they give up or give no user name.
     */
    String authenticate(URL url, String realm) {
        String site = site(url);
        Authentication auth = new Authentication(site, realm);
        AuthenticationEvent event = new AuthenticationEvent(this, auth);
        Vector copy = (Vector) listeners.clone();
        for (int i = 0; i < copy.size() && !auth.giveUp && auth.userName == null; i++) {
            ((AuthenticationListener) copy.elementAt(i)).onAuthenticationEvent(event);
        }
        if (auth.giveUp || auth.userName == null) {
            return null;
        }
        String pair = auth.userName + ":" + (auth.password == null ? "" : auth.password);
        String answer = "Basic " + Base64.getEncoder().encodeToString(pair.getBytes());
        answers.put(site, answer);
        return answer;
    }

    private static String site(URL url) {
        return url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort();
    }
}
