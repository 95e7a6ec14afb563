package unnamed;

/**
 * A markup tag found in a text (see TextLinkFinder): its place, from start up to end, which of
 * markupTags it is, and the tag as written.
 */
public class MarkupSpan {

    public static final String[] markupTags = {
        "<br>", "<b>", "</b>", "<i>", "</i>", "<u>", "</u>", "<quote>", "</quote>"};

    public int start;
    public int end;
    public int tag;
    public String text;

    public MarkupSpan(int start, int end, int tag, String text) {
        this.start = start;
        this.end = end;
        this.tag = tag;
        this.text = text;
    }
}
