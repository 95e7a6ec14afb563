package ice.net;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * Stand-in for the browser engine's proxy manager (the engine itself is not in this tree): the
 * HTTP proxy named by the system properties http.proxyHost and http.proxyPort (https.proxyHost and
 * https.proxyPort for https) when it is made; none when they are unset.
 */
public class ProxyManager {

    private Proxy http = proxy("http", 80);
    private Proxy https = proxy("https", 443);

    Proxy getProxy(URL url) {
        return "https".equalsIgnoreCase(url.getProtocol()) ? https : http;
    }

    private static Proxy proxy(String protocol, int defaultPort) {
        String host = System.getProperty(protocol + ".proxyHost");
        if (host == null || host.trim().length() == 0) {
            return Proxy.NO_PROXY;
        }
        int port = defaultPort;
        try {
            port = Integer.parseInt(System.getProperty(protocol + ".proxyPort", "").trim());
        } catch (NumberFormatException e) {
        }
        return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host.trim(), port));
    }
}
