package unnamed;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The browser's handler for http, https and mailto URLs (registered with the browser engine's
 * URL stream handler factory). Web requests go out on the engine's connection, which takes them
 * through the proxy the browser set (the local web proxy), carrying the browser's id in the
 * BrowserId header: the proxy serves only requests with the id of its browser. A mailto URL is
 * handed to the desktop's mail program.
 */
public class BrowserUrlStreamHandler extends URLStreamHandler {

    private static String sessionToken = ""; //$NON-NLS-1$

    /** The browser's id, sent with every request. */
    public static void setSessionToken(String token) {
        sessionToken = token;
    }

    protected URLConnection openConnection(URL u) throws IOException {
        if ("mailto".equals(u.getProtocol())) { //$NON-NLS-1$
            ConferenceController browser = ConferenceController.getInstance();
            if (browser != null) {
                browser.openExternal("mailto", u.toExternalForm()); //$NON-NLS-1$
            }
            throw new IOException("Opened outside the browser: " + u); //$NON-NLS-1$
        }
        URLConnection c = new ice.net.HttpURLConnection(u);
        c.setRequestProperty("BrowserId", sessionToken); //$NON-NLS-1$
        return c;
    }
}
