package unnamed;

import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;

/**
 * Font metrics that hand on to a base metrics object and keep the widths of the first 256
 * characters once asked, so a text area measuring the same text again and again doesn't. Carries
 * the render context of the graphics it was last painted with.
 */
public class CachedFontMetrics extends FontMetrics {

    private FontMetrics base;
    private FontRenderContext renderContext;
    private int[] widths = new int[256];

    public CachedFontMetrics() {
        super(null);
    }

    public void setBaseMetrics(FontMetrics metrics) {
        base = metrics;
        font = metrics.getFont();
        widths = new int[256];
    }

    public void setRenderContext(FontRenderContext context) {
        renderContext = context;
    }

    public FontRenderContext getFontRenderContext() {
        return renderContext != null ? renderContext : base.getFontRenderContext();
    }

    public int getAscent() {
        return base.getAscent();
    }

    public int getDescent() {
        return base.getDescent();
    }

    public int getLeading() {
        return base.getLeading();
    }

    public int getMaxAdvance() {
        return base.getMaxAdvance();
    }

    public int charWidth(char c) {
        if (c >= widths.length)
            return base.charWidth(c);
        // 0 marks a width not looked up yet; a zero width is looked up each time.
        if (widths[c] == 0)
            widths[c] = base.charWidth(c);
        return widths[c];
    }

    public int charWidth(int codePoint) {
        return codePoint < widths.length ? charWidth((char) codePoint) : base.charWidth(codePoint);
    }

    public int charsWidth(char[] data, int off, int len) {
        int width = 0;
        for (int i = off; i < off + len; i++)
            width += charWidth(data[i]);
        return width;
    }

    public int stringWidth(String s) {
        return charsWidth(s.toCharArray(), 0, s.length());
    }

    public int[] getWidths() {
        return base.getWidths();
    }
}
