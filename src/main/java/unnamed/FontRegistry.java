package unnamed;

import java.awt.Font;
import java.util.Hashtable;

/**
 * The fonts whiteboard texts use, made once for each name, style and size. A text sends its font
 * by the name given here, and the receiver makes it from that name.
 */
public class FontRegistry {

    private static final FontRegistry instance = new FontRegistry();

    private final Hashtable fonts = new Hashtable();

    public static FontRegistry getInstance() {
        return instance;
    }

    public synchronized Font getFont(String name, int style, int size) {
        String id = name + '-' + style + '-' + size;
        Font font = (Font)fonts.get(id);
        if (font == null) {
            font = new Font(name, style, size);
            fonts.put(id, font);
        }
        return font;
    }

    /** The name the font was made with, which getFont takes back. */
    public String getName(Font font) {
        return font.getName();
    }
}
