package ice.storm;

import java.io.InputStream;
import java.net.URL;

/**
 * Stand-in for the browser engine's content loader (the engine itself is not in this tree): a
 * document's stream with its location and content type, handed to the pilot that shows it.
 */
public class ContentLoader {

    URL url;

    private InputStream in;

    private String contentType;

    /** The charset named in the content type, or null. */
    String charset;

    /**
     * @param url where the content comes from, or null
     * @param contentType its MIME type; parameters other than the charset are dropped
     */
    public ContentLoader(URL url, InputStream in, String contentType) {
        this.url = url;
        this.in = in;
        String type = contentType == null ? "" : contentType;
        int semi = type.indexOf(';');
        this.contentType = (semi < 0 ? type : type.substring(0, semi)).trim().toLowerCase();
        int at = type.toLowerCase().indexOf("charset=");
        if (at >= 0) {
            charset = type.substring(at + 8).split(";")[0].replace('"', ' ').trim();
        }
    }

    /** The MIME type without parameters, in lower case. */
    public String getContentType() {
        return contentType;
    }

    /** The location as text, or null. */
    public String getLocation() {
        return url == null ? null : url.toString();
    }

    public InputStream getInputStream() {
        return in;
    }
}
