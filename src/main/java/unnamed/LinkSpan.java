package unnamed;

import java.util.Arrays;

/**
 * A web address or e-mail address found in a text (see TextLinkFinder): its place, from start up
 * to end, the address to open and the text as written.
 */
public class LinkSpan {

    /** Prefixes that start an address wherever they stand. */
    public static final String[] urlMarkers = {"http://", "https://", "ftp://", "mailto:"};

    /** Endings that make a word with dots a host name, in String order for binary search. */
    public static final String[] topLevelDomains = {
        ".at", ".au", ".be", ".biz", ".br", ".ca", ".ch", ".cn", ".com", ".cz", ".de", ".dk",
        ".edu", ".es", ".eu", ".fi", ".fr", ".gov", ".ie", ".in", ".info", ".int", ".io", ".is",
        ".it", ".jp", ".mil", ".net", ".nl", ".no", ".nz", ".org", ".pl", ".pt", ".ru", ".se",
        ".uk", ".us"};

    static {
        Arrays.sort(topLevelDomains);
    }

    public int start;
    public int end;
    public String uri;
    public String text;

    public LinkSpan(int start, int end, String uri, String text) {
        this.start = start;
        this.end = end;
        this.uri = uri;
        this.text = text;
    }
}
