package unnamed;

import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the HTML pages of a table of documents (CacheEntry2s by URL: the web cache, or the files
 * a recording replays) for what shared browsing sends along with a page: its frames (getFrames:
 * row 0 the frames' names, row 1 their URLs) and every URL needed to show it (getRelatedUrls: the
 * page itself first, then its frames, images, scripts, style sheets and backgrounds). URLs are
 * made absolute against the page (or its BASE), without fragment. A page that is not in the
 * table, or not HTML, has no frames and needs only itself.
 */
public class FrameDecoder {
    private static final Pattern TAG = Pattern.compile(
        "<\\s*(base|frame|iframe|img|script|embed|input|link|body|table|td|th)\\b([^>]*)>",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile(
        "([\\w-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    private Hashtable documents;

    public FrameDecoder(Hashtable documents) {
        this.documents = documents;
    }

    public String[][] getFrames(String url) {
        Vector names = new Vector();
        Vector urls = new Vector();
        String page = readPage(url);
        if (page != null) {
            URL base = baseOf(url, page);
            Matcher tag = TAG.matcher(page);
            while (tag.find()) {
                String name = tag.group(1).toLowerCase();
                if (!name.equals("frame") && !name.equals("iframe"))
                    continue;
                Hashtable attributes = attributes(tag.group(2));
                String frameName = (String)attributes.get("name");
                String src = resolve(base, (String)attributes.get("src"));
                if (frameName != null && frameName.length() > 0 && frameName.indexOf(' ') == -1
                    && src != null) {
                    names.addElement(frameName);
                    urls.addElement(src);
                }
            }
        }
        String[][] frames = new String[2][names.size()];
        names.copyInto(frames[0]);
        urls.copyInto(frames[1]);
        return frames;
    }

    public String[] getRelatedUrls(String url) {
        Vector related = new Vector();
        related.addElement(url);
        String page = readPage(url);
        if (page != null) {
            URL base = baseOf(url, page);
            Matcher tag = TAG.matcher(page);
            while (tag.find()) {
                String name = tag.group(1).toLowerCase();
                Hashtable attributes = attributes(tag.group(2));
                String link = null;
                if (name.equals("link")) {
                    String rel = (String)attributes.get("rel");
                    if (rel != null && rel.toLowerCase().indexOf("stylesheet") != -1)
                        link = (String)attributes.get("href");
                } else if (name.equals("body") || name.startsWith("t")) {
                    link = (String)attributes.get("background");
                } else if (name.equals("input")) {
                    if ("image".equalsIgnoreCase((String)attributes.get("type")))
                        link = (String)attributes.get("src");
                } else if (!name.equals("base")) {
                    link = (String)attributes.get("src");
                }
                link = resolve(base, link);
                if (link != null && !related.contains(link))
                    related.addElement(link);
            }
        }
        String[] urls = new String[related.size()];
        related.copyInto(urls);
        return urls;
    }

    /** The page's text after the HTTP headers, or null if the document is missing or not HTML. */
    private String readPage(String url) {
        Object o = url == null ? null : documents.get(url);
        if (!(o instanceof CacheEntry2))
            return null;
        CacheEntry2 entry = (CacheEntry2)o;
        byte[] data = entry.data;
        if (data == null)
            return null;
        String text;
        try {
            text = new String(data, "ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException e) {
            text = new String(data);
        }
        if (text.startsWith("HTTP/")) {
            int end = text.indexOf("\r\n\r\n");
            String headers = end == -1 ? text : text.substring(0, end);
            String type = header(headers, "content-type");
            if (type != null && type.toLowerCase().indexOf("html") == -1)
                return null;
            text = end == -1 ? "" : text.substring(end + 4);
        } else if (entry.mimeType != null && entry.mimeType.toLowerCase().indexOf("html") == -1) {
            return null;
        }
        return text;
    }

    private static String header(String headers, String name) {
        String[] lines = headers.split("\r\n");
        for (int i = 0; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon != -1 && lines[i].substring(0, colon).trim().equalsIgnoreCase(name))
                return lines[i].substring(colon + 1).trim();
        }
        return null;
    }

    private static URL baseOf(String url, String page) {
        URL base = null;
        try {
            base = new URL(url);
        } catch (Exception e) {
            return null;
        }
        Matcher tag = TAG.matcher(page);
        while (tag.find()) {
            if (tag.group(1).equalsIgnoreCase("base")) {
                String href = (String)attributes(tag.group(2)).get("href");
                if (href != null) {
                    try {
                        return new URL(base, href);
                    } catch (Exception e) {
                        // keep the page's own URL
                    }
                }
                break;
            }
        }
        return base;
    }

    private static Hashtable attributes(String text) {
        Hashtable attributes = new Hashtable();
        Matcher a = ATTRIBUTE.matcher(text);
        while (a.find()) {
            String value = a.group(3) != null ? a.group(3) : a.group(4) != null ? a.group(4) : a.group(5);
            attributes.put(a.group(1).toLowerCase(), value.trim());
        }
        return attributes;
    }

    private static String resolve(URL base, String link) {
        if (link == null || link.length() == 0 || link.startsWith("#")
            || link.toLowerCase().startsWith("javascript:"))
            return null;
        try {
            String url = (base != null ? new URL(base, link) : new URL(link)).toString();
            int hash = url.indexOf('#');
            return hash == -1 ? url : url.substring(0, hash);
        } catch (Exception e) {
            return null;
        }
    }
}
