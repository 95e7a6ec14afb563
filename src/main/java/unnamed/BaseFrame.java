package unnamed;

import javax.swing.JFrame;

/**
 * The plain frame the client builds its windows on, and the stand-in owner of dialogs and option
 * panes shown without a window of their own.
 */
public class BaseFrame extends JFrame {

    public BaseFrame() {
        super();
    }

    public BaseFrame(String title) {
        super(title);
    }
}
