package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class WindowCloseAdapter extends WindowAdapter {
    
    public void windowClosing(final WindowEvent windowEvent) {
        // Only Frame2 windows are removed from the app; others are ignored.
        if (windowEvent.getWindow() instanceof Frame2) {
            WhiteboardApp.removeFrame((Frame2) windowEvent.getWindow());
        }
    }
    
}
