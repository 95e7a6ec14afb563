package ice.util.net;

import ice.net.HttpURLConnection;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Hashtable;

/**
 * Stand-in for the browser engine's URL stream handler factory (the engine itself is not in this
 * tree). Installed with URL.setURLStreamHandlerFactory, it makes http and https connections
 * {@link HttpURLConnection}s, so that the engine's cookie, authentication, proxy and cache managers
 * take part. A protocol may be given its own handler class by name ({@link #addStreamHandler}):
 * the name of a URLStreamHandler subclass, or of a package holding <i>protocol</i>.Handler as the
 * JDK's handler packages do; a name that loads neither leaves the protocol as it was. Other
 * protocols keep the JDK's handlers.
 */
public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory {

    /** Marks a protocol served by the engine's own handler. */
    private static final String ENGINE = "";

    private static Hashtable handlers = new Hashtable();

    /** URLs on the JDK's own handlers, taken before any factory is installed. */
    private static URL systemHttp;

    private static URL systemHttps;

    static {
        handlers.put("http", ENGINE);
        handlers.put("https", ENGINE);
        try {
            systemHttp = new URL("http://localhost/");
            systemHttps = new URL("https://localhost/");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** The protocol is no longer served by this factory. */
    public static void removeStreamHandler(String protocol) {
        handlers.remove(protocol);
    }

    /** The protocol is served by the named handler class or handler package. */
    public static void addStreamHandler(String protocol, String handlerName) {
        handlers.put(protocol, handlerName);
    }

    /**
     * The same http or https URL on the JDK's own handler, whatever factory is installed; other
     * URLs as they are.
     */
    public static URL systemURL(URL url) throws MalformedURLException {
        String protocol = url.getProtocol();
        URL base = "http".equals(protocol) ? systemHttp : "https".equals(protocol) ? systemHttps : null;
        return base == null ? url : new URL(base, url.toExternalForm());
    }

    public URLStreamHandler createURLStreamHandler(String protocol) {
        String name = (String) handlers.get(protocol);
        if (name == null) {
            return null;
        }
        if (name != ENGINE) {
            URLStreamHandler named = load(name);
            if (named == null) {
                named = load(name + "." + protocol + ".Handler");
            }
            if (named != null) {
                return named;
            }
        }
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            return null;
        }
        final int port = "https".equals(protocol) ? 443 : 80;
        return new URLStreamHandler() {
            protected URLConnection openConnection(URL u) throws IOException {
                return new HttpURLConnection(u);
            }

            protected int getDefaultPort() {
                return port;
            }
        };
    }

    private static URLStreamHandler load(String className) {
        try {
            Class c = Class.forName(className);
            if (URLStreamHandler.class.isAssignableFrom(c)) {
                return (URLStreamHandler) c.getDeclaredConstructor().newInstance();
            }
        } catch (Exception e) {
        } catch (LinkageError e) {
        }
        return null;
    }
}
