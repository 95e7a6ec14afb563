package unnamed;

import java.awt.Color;
import java.awt.Font;

/**
 * What new whiteboard items are drawn with (colour, stroke width, font), the type of the tool
 * chosen, and this client's stamp, which marks the operations it makes and the keys of its items.
 */
public class PaintState {

    /** This client's stamp; operations made here carry it (Operation.stamp). */
    public static int localStamp = NetUtil3.randomInt();

    private static Color color = Color.black;
    private static byte strokeWidth = 1;
    private static Font font = FontRegistry.getInstance().getFont("SansSerif", Font.PLAIN, 14);
    private static int selectedType;

    private PaintState() {
    }

    public static Color getColor() {
        return color;
    }

    public static void setColor(Color c) {
        color = c;
    }

    public static byte getStrokeWidth() {
        return strokeWidth;
    }

    public static void setStrokeWidth(byte width) {
        strokeWidth = width;
    }

    public static Font getFont() {
        return font;
    }

    public static void setFont(Font f) {
        font = f;
    }

    public static String getFontName() {
        return FontRegistry.getInstance().getName(font);
    }

    public static int getFontStyle() {
        return font.getStyle();
    }

    public static int getFontSize() {
        return font.getSize();
    }

    /** The type of the item the chosen tool makes (BoardItem.getType). */
    public static int getSelectedType() {
        return selectedType;
    }

    public static void setSelectedType(int type) {
        selectedType = type;
    }
}
