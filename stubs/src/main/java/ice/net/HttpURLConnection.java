package ice.net;

import ice.util.net.URLStreamHandlerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the browser engine's HTTP connection (the engine itself is not in this tree). The
 * request goes out on the JDK's own HTTP(S) connection, with what the engine's managers add: the
 * cookies for the site (and those it sets are kept), a Basic answer when the site asks for a
 * password, the proxy, and the cache switch. Redirects are followed here, so that cookies set on
 * the way are kept too. A request body is sent when the answer is first asked for.
 */
public class HttpURLConnection extends java.net.HttpURLConnection {

    private static final int MAX_REDIRECTS = 10;

    private static final int MAX_AUTH_TRIES = 3;

    private static CacheManager cacheManager;

    private static CookieManager cookieManager;

    private static AuthenticationManager authenticationManager;

    private static ProxyManager proxyManager;

    /** The JDK connection that gave the final answer, once there is one. */
    private java.net.HttpURLConnection answer;

    private Map requestHeaders;

    private ByteArrayOutputStream body;

    public HttpURLConnection(URL url) {
        super(url);
    }

    public static void setCacheManager(CacheManager mgr) {
        cacheManager = mgr;
    }

    public static void setCookieManager(CookieManager mgr) {
        cookieManager = mgr;
    }

    public static void setAuthenticationManager(AuthenticationManager mgr) {
        authenticationManager = mgr;
    }

    public static void setProxyManager(ProxyManager mgr) {
        proxyManager = mgr;
    }

    /** Fixes the request headers; the request itself is made when its answer is first needed. */
    public void connect() throws IOException {
        if (!connected) {
            requestHeaders = getRequestProperties();
            connected = true;
        }
    }

    public OutputStream getOutputStream() throws IOException {
        if (!doOutput) {
            throw new ProtocolException("doOutput is not set");
        }
        if (answer != null) {
            throw new ProtocolException("the request has been sent");
        }
        connect();
        if (body == null) {
            body = new ByteArrayOutputStream();
            if ("GET".equals(method)) {
                method = "POST";
            }
        }
        return body;
    }

    public InputStream getInputStream() throws IOException {
        answer();
        return answer.getInputStream();
    }

    public InputStream getErrorStream() {
        return answer == null ? null : answer.getErrorStream();
    }

    public int getResponseCode() throws IOException {
        answer();
        return responseCode;
    }

    public String getHeaderField(String name) {
        return answered() ? answer.getHeaderField(name) : null;
    }

    public String getHeaderField(int n) {
        return answered() ? answer.getHeaderField(n) : null;
    }

    public String getHeaderFieldKey(int n) {
        return answered() ? answer.getHeaderFieldKey(n) : null;
    }

    public Map getHeaderFields() {
        return answered() ? answer.getHeaderFields() : super.getHeaderFields();
    }

    public boolean usingProxy() {
        return answer != null && answer.usingProxy();
    }

    public void disconnect() {
        if (answer != null) {
            answer.disconnect();
        }
    }

    private boolean answered() {
        try {
            answer();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private synchronized void answer() throws IOException {
        if (answer != null) {
            return;
        }
        connect();
        URL target = url;
        String verb = method;
        byte[] data = body == null ? null : body.toByteArray();
        String authorization = authenticationManager == null ? null : authenticationManager.getAuthorization(target);
        int redirects = 0;
        int authTries = 0;
        while (true) {
            java.net.HttpURLConnection c = request(target, verb, authorization);
            if (data != null) {
                c.setDoOutput(true);
                OutputStream out = c.getOutputStream();
                out.write(data);
                out.close();
            }
            int code = c.getResponseCode();
            if (cookieManager != null) {
                for (int i = 1; c.getHeaderField(i) != null; i++) {
                    if ("Set-Cookie".equalsIgnoreCase(c.getHeaderFieldKey(i))) {
                        cookieManager.setCookie(target, c.getHeaderField(i));
                    }
                }
            }
            if (code == HTTP_UNAUTHORIZED && authenticationManager != null && authTries < MAX_AUTH_TRIES) {
                String given = authenticationManager.authenticate(target, realm(c.getHeaderField("WWW-Authenticate")));
                if (given != null) {
                    authorization = given;
                    authTries++;
                    c.disconnect();
                    continue;
                }
            }
            String location = c.getHeaderField("Location");
            boolean redirect = code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
            if (redirect && location != null && getInstanceFollowRedirects() && redirects < MAX_REDIRECTS) {
                URL next = new URL(target, location);
                if (next.getProtocol().startsWith("http")) {
                    if (code != 307 && code != 308 && !"HEAD".equals(verb)) {
                        verb = "GET";
                        data = null;
                    }
                    if (!next.getAuthority().equalsIgnoreCase(target.getAuthority())) {
                        authorization = authenticationManager == null ? null : authenticationManager.getAuthorization(next);
                    }
                    target = next;
                    redirects++;
                    c.disconnect();
                    continue;
                }
            }
            answer = c;
            url = target;
            responseCode = code;
            responseMessage = c.getResponseMessage();
            return;
        }
    }

    /** A JDK connection to target carrying this request's headers and what the managers add. */
    private java.net.HttpURLConnection request(URL target, String verb, String authorization) throws IOException {
        URL plain = URLStreamHandlerFactory.systemURL(target);
        Proxy proxy = proxyManager == null ? null : proxyManager.getProxy(target);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) (proxy == null ? plain.openConnection() : plain.openConnection(proxy));
        c.setRequestMethod(verb);
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(getConnectTimeout());
        c.setReadTimeout(getReadTimeout());
        c.setIfModifiedSince(getIfModifiedSince());
        for (Iterator i = requestHeaders.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            List values = (List) e.getValue();
            for (int k = 0; e.getKey() != null && k < values.size(); k++) {
                c.addRequestProperty((String) e.getKey(), (String) values.get(k));
            }
        }
        boolean cache = cacheManager == null || cacheManager.isUsed();
        c.setUseCaches(useCaches && cache);
        if (!cache) {
            c.setRequestProperty("Pragma", "no-cache");
            c.setRequestProperty("Cache-Control", "no-cache");
        }
        String cookies = cookieManager == null ? null : cookieManager.getCookieHeader(target);
        if (cookies != null) {
            c.setRequestProperty("Cookie", cookies);
        }
        if (authorization != null) {
            c.setRequestProperty("Authorization", authorization);
        }
        return c;
    }

    /** The realm named in a WWW-Authenticate header, or null. */
    private static String realm(String challenge) {
        int at = challenge == null ? -1 : challenge.toLowerCase().indexOf("realm=\"");
        if (at < 0) {
            return null;
        }
        int end = challenge.indexOf('"', at + 7);
        return end < 0 ? challenge.substring(at + 7) : challenge.substring(at + 7, end);
    }
}
