package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Opens the web sessions' connections to the servers they fetch from, directly or through the
 * HTTP proxy of the browser settings (not for the local host). Through the proxy, http requests
 * go to the proxy itself (the session then names the absolute URL) and https ones through a
 * CONNECT tunnel, TLS being started inside it. The sockets themselves come from the callbacks,
 * which check the servers' certificates.
 */
public class ConnectionFactory {
    private PortalPreferences prefs;
    private SessionCallbacks callbacks;

    public ConnectionFactory(PortalPreferences prefs, SessionCallbacks callbacks) {
        this.prefs = prefs;
        this.callbacks = callbacks;
    }

    public boolean isHttpProxied(String host, int port) {
        return prefs.getProxyHost() != null && !NetUtil3.isLoopbackName(host);
    }

    public boolean isHttpsProxied(String host, int port) {
        return isHttpProxied(host, port);
    }

    public Socket openHttpSocket(String host, int port) throws IOException {
        if (isHttpProxied(host, port))
            return callbacks.openSocket(prefs.getProxyHost(), prefs.getProxyPort());
        return callbacks.openSocket(host, port);
    }

    public Socket openHttpsSocket(String host, int port) throws IOException {
        if (!isHttpsProxied(host, port))
            return callbacks.openSslSocket(host, port);
        Socket tunnel = callbacks.openSocket(prefs.getProxyHost(), prefs.getProxyPort());
        try {
            OutputStream out = tunnel.getOutputStream();
            out.write(("CONNECT " + host + ":" + port + " HTTP/1.0\r\n"
                       + "Host: " + host + ":" + port + "\r\n\r\n").getBytes());
            out.flush();
            String status = readHead(tunnel.getInputStream());
            int space = status.indexOf(' ');
            if (space == -1 || !status.startsWith("200", space + 1))
                throw new IOException("Proxy refused tunnel to " + host + ":" + port + ": " + status);
        } catch (IOException e) {
            tunnel.close();
            throw e;
        }
        return callbacks.wrapSslSocket(tunnel, host, port);
    }

    /** Reads the proxy's answer up to the empty line, byte by byte; gives its status line. */
    private static String readHead(InputStream in) throws IOException {
        StringBuffer head = new StringBuffer();
        int c;
        while ((c = in.read()) != -1) {
            head.append((char)c);
            int n = head.length();
            if (n >= 4 && head.charAt(n - 1) == '\n' && head.charAt(n - 3) == '\n')
                break;
        }
        if (c == -1)
            throw new IOException("Proxy closed the connection");
        int end = head.toString().indexOf('\r');
        return end == -1 ? head.toString() : head.substring(0, end);
    }
}
