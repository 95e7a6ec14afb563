package unnamed;

import java.awt.Frame;
import java.io.File;

import javax.swing.JOptionPane;

/**
 * Asks for a web address or a file to open in the browser.
 */
public class OpenLocationDialog {

    private Frame owner;

    private String title;

    public OpenLocationDialog(Frame owner, String title) {
        this.owner = owner;
        this.title = title;
    }

    /**
     * The text the user entered (the path of a file as a file: URL), or null when the dialog was
     * cancelled or left empty.
     */
    public String showDialog() {
        String text = (String) JOptionPane.showInputDialog(owner, Messages.text("browser.openLocationText"), title, //$NON-NLS-1$
                JOptionPane.PLAIN_MESSAGE, null, null, ""); //$NON-NLS-1$
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        File file = new File(text.trim());
        return file.isAbsolute() && file.exists() ? "file:" + file.getPath() : text; //$NON-NLS-1$
    }
}
