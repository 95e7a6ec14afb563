package unnamed;

import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.WrappedPlainView;

/**
 * Text area look that always wraps lines at word boundaries within the area's width, whatever the
 * area's own line-wrap setting.
 */
public class WrapTextAreaUI extends BasicTextAreaUI {

    public View create(Element elem) {
        return new WrappedPlainView(elem, true);
    }
}
