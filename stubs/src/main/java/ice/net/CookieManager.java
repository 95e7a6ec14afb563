package ice.net;

import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.net.HttpCookie;
import java.net.URL;
import java.util.List;
import java.util.Vector;

/**
 * Stand-in for the browser engine's cookie manager (the engine itself is not in this tree). It
 * keeps the cookies that servers set and sends them back with later requests. Before a cookie is
 * kept, its vetoable-change listeners get a "Cookie" event whose new value is the Set-Cookie text;
 * a veto drops the cookie.
 */
public class CookieManager {

    /** One cookie as kept, written as it is by writeCookies. */
    private static class Cookie implements Serializable {
        private static final long serialVersionUID = 1L;
        String name;
        String value;
        String domain;
        boolean hostOnly;
        String path;
        long expires; // -1: ends with the session
        boolean secure;

        boolean isExpired(long now) {
            return expires != -1 && expires <= now;
        }

        boolean sameAs(Cookie c) {
            return name.equals(c.name) && domain.equalsIgnoreCase(c.domain) && path.equals(c.path);
        }

        boolean matches(URL url) {
            boolean hostOk = hostOnly ? url.getHost().equalsIgnoreCase(domain) : inDomain(url.getHost(), domain);
            String p = url.getPath().length() == 0 ? "/" : url.getPath();
            return hostOk && p.startsWith(path) && (!secure || "https".equalsIgnoreCase(url.getProtocol()));
        }
    }

    private Vector cookies = new Vector();

    /** Whether host is domain or lies below it. */
    private static boolean inDomain(String host, String domain) {
        return host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain.toLowerCase());
    }

    private VetoableChangeSupport vetoes = new VetoableChangeSupport(this);

    public void addVetoableChangeListener(VetoableChangeListener l) {
        vetoes.addVetoableChangeListener(l);
    }

    /** Adds the cookies written by writeCookies. */
    public void readCookies(ObjectInput in) throws IOException, ClassNotFoundException {
        Vector read = (Vector) in.readObject();
        for (int i = 0; i < read.size(); i++) {
            keep((Cookie) read.elementAt(i));
        }
    }

    public synchronized void writeCookies(ObjectOutput out) throws IOException {
        out.writeObject(new Vector(cookies));
    }

    public synchronized void removeAllExpiredCookies() {
        long now = System.currentTimeMillis();
        for (int i = cookies.size(); --i >= 0;) {
            if (((Cookie) cookies.elementAt(i)).isExpired(now)) {
                cookies.removeElementAt(i);
            }
        }
    }

    public synchronized void removeAllSessionCookies() {
        for (int i = cookies.size(); --i >= 0;) {
            if (((Cookie) cookies.elementAt(i)).expires == -1) {
                cookies.removeElementAt(i);
            }
        }
    }

    /** Takes a Set-Cookie header that url's server sent. */
    void setCookie(URL url, String header) {
        List parsed;
        try {
            parsed = HttpCookie.parse(header);
        } catch (IllegalArgumentException e) {
            return;
        }
        for (int i = 0; i < parsed.size(); i++) {
            HttpCookie hc = (HttpCookie) parsed.get(i);
            Cookie c = new Cookie();
            c.name = hc.getName();
            c.value = hc.getValue();
            c.hostOnly = hc.getDomain() == null;
            c.domain = c.hostOnly ? url.getHost() : hc.getDomain().replaceFirst("^\\.", "");
            c.path = hc.getPath();
            if (c.path == null) {
                String p = url.getPath();
                c.path = p.lastIndexOf('/') > 0 ? p.substring(0, p.lastIndexOf('/')) : "/";
            }
            c.expires = hc.getMaxAge() == -1 ? -1 : System.currentTimeMillis() + hc.getMaxAge() * 1000;
            c.secure = hc.getSecure();
            if (!c.hostOnly && !inDomain(url.getHost(), c.domain)) {
                continue; // a server may not set cookies for another domain
            }
            if (c.isExpired(System.currentTimeMillis())) {
                forget(c); // a server removes a cookie by setting it expired
                continue;
            }
            try {
                vetoes.fireVetoableChange("Cookie", null, header);
            } catch (PropertyVetoException e) {
                continue;
            }
            keep(c);
        }
    }

    /** The Cookie header value for a request to url, or null when no cookie goes there. */
    synchronized String getCookieHeader(URL url) {
        StringBuffer sb = new StringBuffer();
        long now = System.currentTimeMillis();
        for (int i = 0; i < cookies.size(); i++) {
            Cookie c = (Cookie) cookies.elementAt(i);
            if (!c.isExpired(now) && c.matches(url)) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(c.name).append('=').append(c.value);
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private synchronized void keep(Cookie c) {
        forget(c);
        cookies.addElement(c);
    }

    private synchronized void forget(Cookie c) {
        for (int i = cookies.size(); --i >= 0;) {
            if (((Cookie) cookies.elementAt(i)).sameAs(c)) {
                cookies.removeElementAt(i);
            }
        }
    }
}
