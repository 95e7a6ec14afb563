package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * A session reached through a portal web server. The portal hands the user an .sdx file: an SDP
 * whose first m= line is the portal itself, for example
 * <pre>
 * v=0
 * o=- 1 1 IN IP4 127.0.0.1
 * s=Portal name (the label)
 * u=http://127.0.0.1:8080/ (the portal's page for the session; optional)
 * a=session_cookie:portal=... (sent as Cookie on every request, and by the browser)
 * a=rights:lockroom,kickuser (what the user may do as moderator; optional)
 * a=reconnectcmd:/reconnect (where to log in again after a network change; optional)
 * a=probe:... (nodes to probe before connecting; optional)
 * m=application 8080 http portal
 * c=IN IP4 127.0.0.1
 * </pre>
 * The exchanges with the portal are plain HTTP GETs carrying the cookie: /connect (with node,
 * mode and value when a node was probed) answers the session's SDP, which names with a=risp the
 * relay server its media go through (its RISP mode, then the entries of
 * NetControl.setRispSettings, "-" for none; the media's destination is the server); /disconnect
 * ends the connection; the reconnectcmd path (with agent when one is given) answers a fresh .sdx, marked
 * reconnect_sdx, to join again.
 */
public class PortalSession {

    private static final String PORTAL_FORMAT = "portal";
    private static final int TIMEOUT = 10000;

    private SessionDescription sdx;
    private String host;
    private int port;
    private String cookie;

    private String nodeAddress;
    private String nodeMode;
    private String nodeValue;

    private boolean connected;
    private boolean active;

    /** True when sdp is a portal's .sdx, not the SDP of a session. */
    public static boolean isPortal(SessionDescription sdp) {
        return sdp != null && sdp.media.length > 0
            && PORTAL_FORMAT.equals(sdp.media[0].getMediaType());
    }

    /** Takes the portal's address, port and cookie from an .sdx. */
    public void loadSdx(SessionDescription sdx) throws Exception {
        if (!isPortal(sdx))
            throw new ProtocolException("Not a portal description");
        String address = sdx.media[0].getAddress();
        int httpPort = sdx.media[0].getPort();
        if (address == null || httpPort <= 0)
            throw new ProtocolException("No portal address in " + sdx.media[0]);
        this.sdx = sdx;
        host = address;
        port = httpPort;
        cookie = sdx.getAttribute("session_cookie");
        nodeAddress = nodeMode = nodeValue = null;
        connected = active = false;
    }

    /** The probed node to connect through, its mode ("multicast" or "unicast") and value. */
    public void setNode(String address, String mode, String value) {
        nodeAddress = address;
        nodeMode = mode;
        nodeValue = value;
    }

    /** The portal's name (the .sdx's s= line), else its host and port; null before loadSdx. */
    public String getLabel() {
        if (sdx == null)
            return null;
        return (sdx.name != null && sdx.name.length() > 0) ? sdx.name : host + ":" + port;
    }

    /** The portal's page for the current session, or null when its portal is not active. */
    public String getUrl() {
        if (sdx == null || !active)
            return null;
        return (sdx.uri != null) ? sdx.uri : "http://" + host + ":" + port + "/";
    }

    public boolean canLockRoom() {
        return hasRight("lockroom");
    }

    public boolean canKickUser() {
        return hasRight("kickuser");
    }

    private boolean hasRight(String right) {
        String rights = (sdx == null) ? null : sdx.getAttribute("rights");
        return rights != null && ("," + rights.replace(' ', ',') + ",").indexOf("," + right + ",") >= 0;
    }

    /**
     * Logs in to the portal and returns the SDP of its session.
     *
     * @throws PortalConnectException if no portal is loaded, it can't be reached, or it
     *         answers with other than an SDP.
     */
    public SessionDescription connect() throws PortalConnectException {
        if (sdx == null)
            throw new PortalConnectException("No portal loaded");
        String path = "/connect";
        if (nodeAddress != null) {
            path += "?node=" + encode(nodeAddress) + "&mode=" + encode(nodeMode);
            if (nodeValue != null)
                path += "&value=" + encode(nodeValue);
        }
        try {
            SessionDescription session = new SessionDescription(request(path));
            String risp = session.getAttribute("risp");
            if (risp != null) {
                String[] entries = risp.split(" ");
                String[] settings = new String[8];
                for (int i = 0; i < settings.length && i + 1 < entries.length; i++)
                    settings[i] = "-".equals(entries[i + 1]) ? null : entries[i + 1];
                NetControl.setRispSettings(settings, Integer.parseInt(entries[0]));
            }
            connected = true;
            return session;
        } catch (IOException e) {
            throw new PortalConnectException("Portal " + getLabel() + ": " + e.getMessage());
        }
    }

    /** Makes this the portal of the current session (after connect, or again after a failed relogin). */
    public void activate() {
        active = true;
    }

    /** Ends the connection to the portal; the .sdx is kept, for relogin. */
    public void disconnect() {
        if (connected) {
            try {
                request("/disconnect");
            } catch (IOException e) {
                System.err.println("PortalSession: disconnect from " + getLabel() + " failed <" + e + ">");
            }
        }
        connected = false;
        active = false;
    }

    /**
     * Asks the portal, by its reconnectcmd, for an .sdx to join again; agent, when not null, is
     * passed on to it. Null when the portal has no reconnect command or gives no .sdx.
     */
    public SessionDescription relogin(String agent) {
        String cmd = (sdx == null) ? null : sdx.getAttribute("reconnectcmd");
        if (cmd == null)
            return null;
        if (agent != null)
            cmd += (cmd.indexOf('?') < 0 ? "?" : "&") + "agent=" + encode(agent);
        try {
            SessionDescription next = new SessionDescription(request(cmd));
            return isPortal(next) ? next : null;
        } catch (IOException e) {
            System.err.println("PortalSession: relogin to " + getLabel() + " failed <" + e + ">");
            return null;
        }
    }

    /** Forgets the portal; logout first ends the connection to it. */
    public void close(boolean logout) {
        if (logout)
            disconnect();
        sdx = null;
        host = cookie = null;
        nodeAddress = nodeMode = nodeValue = null;
        connected = active = false;
    }

    /** GETs a path of the portal with the cookie; the body of a 200 answer, as text. */
    private String request(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http", host, port, path).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setUseCaches(false);
        if (cookie != null)
            conn.setRequestProperty("Cookie", cookie);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + path);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                body.write(buf, 0, n);
            in.close();
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
