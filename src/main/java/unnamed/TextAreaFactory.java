package unnamed;

import java.awt.Font;
import java.awt.KeyboardFocusManager;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Makes the text areas that dialogs use to show messages: in the label font, and Tab moves the
 * focus on instead of typing a tab.
 */
public class TextAreaFactory {

    public static JTextArea createTextArea() {
        JTextArea textArea = new JTextArea();
        Font font = UIManager.getFont("Label.font");
        if (font != null)
            textArea.setFont(font);
        // null: the traversal keys of the container apply, so Tab and Shift-Tab leave the area.
        textArea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        textArea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
        return textArea;
    }
}
