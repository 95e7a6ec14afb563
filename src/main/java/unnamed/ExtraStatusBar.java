package unnamed;

import javax.swing.JPanel;

/**
 * A status bar a tool window may offer for other tools' fields. The browser window offers none.
 */
public class ExtraStatusBar extends JPanel {
}
