package unnamed;

import javax.swing.JTextArea;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.View;
import javax.swing.text.WrappedPlainView;

/**
 * Text area look that wraps lines at word boundaries within the area's width when the area wraps
 * lines at all. A whiteboard text breaks its lines itself, with newlines that every copy of it
 * gets, so it is laid out as written, as wide as its longest line.
 */
public class WrapTextAreaUI extends BasicTextAreaUI {

    public View create(Element elem) {
        if (getComponent() instanceof JTextArea && !((JTextArea)getComponent()).getLineWrap())
            return new PlainView(elem);
        return new WrappedPlainView(elem, true);
    }
}
