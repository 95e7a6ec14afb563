package ice.pilots.text;

import ice.storm.ContentLoader;
import ice.storm.Pilot;

import java.awt.Component;
import java.awt.Font;
import java.io.IOException;
import java.io.Reader;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Stand-in for the browser engine's plain-text pilot (the engine itself is not in this tree):
 * shows text/plain in a read-only JTextArea.
 */
public class ThePilot extends Pilot {

    private StringBuffer text = new StringBuffer();

    private JTextArea area;

    public void parse(ContentLoader loader) throws IOException {
        Reader in = openReader(loader);
        try {
            char[] buf = new char[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                text.append(buf, 0, n);
            }
        } finally {
            in.close();
        }
    }

    public Component createComponent() {
        area = new JTextArea(text.toString());
        area.setEditable(false);
        area.setFont(new Font("Monospaced", Font.PLAIN, area.getFont().getSize()));
        area.setCaretPosition(0);
        return new JScrollPane(area);
    }

    public String getSelectedText() {
        return area == null ? null : area.getSelectedText();
    }

    public void clearSelection() {
        if (area != null) {
            area.select(area.getCaretPosition(), area.getCaretPosition());
        }
    }
}
