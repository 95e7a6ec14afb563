package unnamed;

import javax.swing.JToolBar;

/**
 * A toolbar a tool window may offer for other tools' buttons. The browser window offers none.
 */
public class ExtraToolbar extends JToolBar {
}
